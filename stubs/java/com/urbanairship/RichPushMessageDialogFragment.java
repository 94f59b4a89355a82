// Stand-in for the rich push message dialog the app takes from Urban Airship's samples: shows the message
// with the given id from the rich push user's inbox (or says that the inbox does not hold it).
package com.urbanairship;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.urbanairship.richpush.RichPushManager;

public class RichPushMessageDialogFragment extends DialogFragment
{
    private static final String MESSAGE_ID_KEY = "messageId";

    public static RichPushMessageDialogFragment newInstance(String messageId)
    {
        RichPushMessageDialogFragment fragment = new RichPushMessageDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(MESSAGE_ID_KEY, messageId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String messageId = getArguments().getString(MESSAGE_ID_KEY);
        String text = RichPushManager.shared().getRichPushUser().getMessages().get(messageId);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Message " + messageId)
                .setMessage(text != null ? text : "This message is not in the inbox.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
