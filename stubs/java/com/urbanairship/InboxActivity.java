// Stand-in for the rich push inbox screen the app takes from Urban Airship's samples: lists the messages
// of the rich push user's inbox, or says that there are none. The UI is built in code.
package com.urbanairship;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.urbanairship.richpush.RichPushManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InboxActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("Inbox");

        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, String> message : RichPushManager.shared().getRichPushUser().getMessages().entrySet())
            rows.add(message.getKey() + ": " + message.getValue());

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        TextView empty = new TextView(this);
        empty.setText("There are no messages.");
        empty.setPadding(32, 32, 32, 32);
        list.setEmptyView(empty);

        FrameLayout content = new FrameLayout(this);
        content.addView(list);
        content.addView(empty);
        setContentView(content);
    }
}
