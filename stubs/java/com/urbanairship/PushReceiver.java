// Stand-in for the push receiver the app takes from Urban Airship's samples: on a push it opens
// MINMainActivity with the push's rich message id, which MINUrbanAirship shows on resume.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.eltatia.common.MINApplication;
import com.eltatia.common.MINMainActivity;
import com.urbanairship.push.PushManager;

public class PushReceiver extends BroadcastReceiver
{
    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String messageId = intent.getStringExtra(PushManager.EXTRA_MESSAGE_ID);
        Log.d(TAG, "push received, message id: " + messageId);

        Intent launch = new Intent(context, MINMainActivity.class);
        launch.putExtra(MINApplication.MESSAGE_ID_RECEIVED_KEY, messageId);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launch);
    }
}
