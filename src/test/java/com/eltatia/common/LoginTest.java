/*
 * Covers the login step of the start-up chain for apps of each sign-in kind, chosen by storing an
 * app ID in preferences before launch. The tests type credentials into the login dialog and follow
 * the alerts that a wrong password, a disabled user or a mismatched retyped password bring up.
 * After a successful login they check the stored user name and system password. A temporary
 * password must first be changed through a change dialog, after which only the new password logs
 * in.
 */
package com.eltatia.common;

import android.app.AlertDialog;
import android.widget.EditText;

import com.eltatia.mi_master.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Job 3: logging in with each kind of sign-in, and the ways a login is refused or must change the password. */
public class LoginTest extends StartChainRun {

    private void launchApp(String appID) {
        // commit writes the app ID synchronously, so it is stored before launch starts the chain
        // that loads that app.
        preferences().edit().putString("AppID", appID).commit();
        launch();
    }

    @Test
    public void userNameOnlyIsSentWithTheAppsPassword() throws Exception {
        launchApp("sample_app_username");
        AlertDialog login = dialogTitled(R.string.enter_username, null);
        // A user-name-only app shows no password field. The system password stored after login is
        // the app's own, not one the user typed.
        assertNull(login.findViewById(R.id.password));
        logIn(R.string.enter_username, "ann", null);
        runUntilFirstPage();
        assertEquals("ann", MINAppConfiguration.getSharedInstance().userInfo.username);
        assertEquals("team-pass", MINPreferences.getSharedInstance().getMiSystemPassword());
    }

    @Test
    public void noAuthenticationLogsInWithTheAppsAccount() throws Exception {
        launchApp("sample_app_open");
        runUntilFirstPage();
        assertEquals("guest", MINAppConfiguration.getSharedInstance().userInfo.username);
    }

    @Test
    public void wrongPasswordAndDisabledUserGoBackToLogin() throws Exception {
        launchApp("sample_app");
        logIn(R.string.enter_username_and_password, "demo", "wrong");
        AlertDialog failed = dialogTitled(R.string.login_failed, null);
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        logIn(R.string.enter_username_and_password, "locked", "locked123");
        // The second argument names the dialog the new one must follow, so the disabled-user alert
        // is proved to be a new dialog and not the earlier failure alert.
        AlertDialog unable = dialogTitled(R.string.unable_to_authenticate, failed);
        unable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        dialogTitled(R.string.enter_username_and_password, unable);
        // After both refusals the saved initialization state is still the app-info state, which
        // means no login was recorded.
        assertEquals(MINPreferences.InitializationState.STATE_RETRIEVED_APP_INFO,
                MINPreferences.getSharedInstance().getInitializationState());
    }

    @Test
    public void temporaryPasswordIsChangedThenUsed() throws Exception {
        launchApp("sample_app");
        logIn(R.string.enter_username_and_password, "temp", "temp123");

        AlertDialog change = changePassword(null, "fresh456", "fresh457");
        // Different entries raise a mismatch alert. Once it is dismissed, the change dialog must
        // appear again for a second attempt.
        AlertDialog mismatch = dialogTitled(R.string.passwords_dont_match, change);
        mismatch.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        changePassword(mismatch, "fresh456", "fresh456");

        // Back at login: the temporary password no longer works, the new one does.
        logIn(R.string.enter_username_and_password, "temp", "temp123");
        // The temporary password is refused once it has been changed.
        AlertDialog failed = dialogTitled(R.string.login_failed, null);
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        logIn(R.string.enter_username_and_password, "temp", "fresh456");
        runUntilFirstPage();
        // The user status is empty once the login with the changed password succeeds.
        assertEquals("", MINAppConfiguration.getSharedInstance().userInfo.userStatus);
    }

    /** Types the new password twice into the change dialog that follows the given dialog. */
    private AlertDialog changePassword(AlertDialog after, String newPassword, String retyped) throws Exception {
        AlertDialog change = dialogTitled(R.string.enter_password, after);
        EditText newField = (EditText) change.findViewById(R.id.new_password);
        // Checks for the field before use, so a change dialog without it fails with an assertion
        // instead of a null error.
        assertNotNull(newField);
        newField.setText(newPassword);
        ((EditText) change.findViewById(R.id.retyped_password)).setText(retyped);
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return change;
    }
}
