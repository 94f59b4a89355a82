package com.eltatia.common;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.eltatia.mi_master.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: global values from the REST answers, the global fields dialog, and the saved values on the next launch. */
public class GlobalValuesTest extends StartChainRun {

    @Test
    public void missingRequiredFieldIsAskedForSavedAndReadOnTheNextLaunch() throws Exception {
        preferences().edit().putString("AppID", "sample_app").commit();
        launch();
        logIn(R.string.enter_username_and_password, "jo", "jo123");
        runUntilFirstPage();
        Map<String, String> globals = MINAppConfiguration.getSharedInstance().globalValuesDictionary;
        assertEquals("Boston", globals.get("city"));

        // jo has no department: the fields dialog asks for it and will not close without it.
        final MINGlobalFieldsActivity fields = shown(MINGlobalFieldsActivity.class);
        fields.getView().findViewById(R.id.okButton).performClick();
        dialogTitled(R.string.userDefinedFields_MissingFieldsTitle, null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        edit(fields, "Department", "Legal");
        edit(fields, "Mail password", "s3cret");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MINGlobalFieldsActivity"))
            assertFalse("password in the log: " + item.msg, item.msg.contains("s3cret"));
        assertEquals("never", globals.get("last_sync"));
        fields.getView().findViewById(R.id.okButton).performClick();
        runUntil("fields saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fields.getDialog() == null || !fields.getDialog().isShowing();
            }
        });

        // The RunOnGlobalsChange request sent the fields; its answer maps the server's time of the change.
        assertFalse("never".equals(globals.get("last_sync")));
        File appDir = new File(MINAppConfiguration.getSharedInstance().appDirectoryOnDevice);
        JSONObject saved = new JSONObject(LoadData.GetFileAsString(new File(appDir, MINAppConfiguration.kGlobalValues_JSON)));
        assertEquals("Legal", saved.getString("department"));
        assertFalse(saved.getString("mail_password").isEmpty() || saved.getString("mail_password").equals("s3cret"));

        // The next launch skips the login, reads the saved values back in plain, and runs the RunWhenAppLoads request.
        relaunch();
        runUntilFirstPage();
        globals = MINAppConfiguration.getSharedInstance().globalValuesDictionary;
        assertEquals("s3cret", globals.get("mail_password"));
        assertEquals("Legal", globals.get("department"));
        assertEquals("1", globals.get("visit_count"));
    }

    /** Types a new value for the field through its row's edit button. */
    private void edit(MINGlobalFieldsActivity fields, String name, String value) throws Exception {
        inRow(fields, name, R.id.editButton).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText(value);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
