/*
 * Robolectric tests of the account menu, run on the app launched by StartChainRun. To open the
 * menu, a test opens the drawer and selects the action bar's account item, then taps a button of
 * the "AccountInfo" dialog. Results are checked through dialog fragments found by tag, started
 * activities and the MINPreferences initialization state. openPreferences and leavePreferences
 * share the preferencesStarted and preferencesScreen fields, so they are used in pairs. The
 * preferences screen runs as a separate activity built from the started intent, and its result is
 * fed back to the main activity. The app info test polls until the server's splash image has
 * loaded.
 */
package com.eltatia.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatia.mi_master.R;
import com.urbanairship.InboxActivity;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7, 8 and 10: the account menu of the action bar, each of its buttons, the preferences screen it opens
 * (a change that requires it resets the app) and the app info screen.
 */
public class AccountMenuTest extends StartChainRun {

    private MenuItem accountItem() {
        // The toolbar that appcompat uses as the action bar holds the menu.
        Toolbar actionBar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return actionBar.getMenu().findItem(R.id.menu_account_info);
    }

    /** Opens the drawer as a swipe does (the callback comes once it has settled) and taps a button of the account menu. */
    private void tapInAccountMenu(int buttonId) throws Exception {
        // Opens the drawer without animation, so it is open at once.
        activity.mDrawerLayout.openDrawer(activity.mDrawerList, false);
        assertTrue("account item shown while the drawer is open", accountItem().isVisible());
        // Calls the handler directly instead of clicking the toolbar item.
        activity.onOptionsItemSelected(accountItem());
        shown("AccountInfo").getView().findViewById(buttonId).performClick();
    }

    private DialogFragment shown(final String tag) throws Exception {
        runUntil(tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                // Done only once the fragment is added and its dialog exists and is showing.
                return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
            }
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        // An app chosen from a group, so that the menu offers to change it.
        preferences().edit().putString("LoadMethod", "QueryAppListForAppGroup").putString("AppGroupID", "sample_group").commit();
        launch();
        MINAppSelectionDialog selection = shown(MINAppSelectionDialog.class);
        // Checks the app and installs it, which leads to the login.
        inRow(selection, "Sample App", R.id.appCheckBox).performClick();
        selection.getView().findViewById(R.id.installAppButton).performClick();
        logIn(R.string.enter_username_and_password, "demo", "demo123");
        runUntilFirstPage();
        activity.mDrawerLayout.closeDrawer(activity.mDrawerList, false);
        assertFalse("account item hidden while the drawer is closed", accountItem().isVisible());

        tapInAccountMenu(R.id.button_view_profile);
        // Each screen is dismissed, so the next tap starts from the first page.
        shown("Global Fields Fragment").dismiss();
        tapInAccountMenu(R.id.button_change_market);
        shown("Markets Activity").dismiss();

        tapInAccountMenu(R.id.button_view_inbox);
        assertEquals(InboxActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tapInAccountMenu(R.id.button_logout);
        // Logging out goes back to the state before login, and the login dialog appears again.
        assertEquals(MINPreferences.InitializationState.STATE_RETRIEVED_APP_INFO, MINPreferences.getSharedInstance().getInitializationState());
        logIn(R.string.enter_username_and_password, "demo", "demo123");
        runUntilFirstPage();

        tapInAccountMenu(R.id.button_change_app);
        // The app change is done through a fragment transaction, so it is run before the checks.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(MINPreferences.InitializationState.STATE_RESET, MINPreferences.getSharedInstance().getInitializationState());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("StartupScreen").isAdded());
        // A new selection dialog appears, not the earlier instance.
        assertTrue(shown(MINAppSelectionDialog.class) != selection);
    }

    @Test
    public void anotherUserLoggingInAfterLogoutGetsTheirOwnDefaultMarket() throws Exception {
        launchToFirstPage();
        tapInAccountMenu(R.id.button_logout);
        logIn(R.string.enter_username_and_password, "jo", "jo123");
        runUntilState(MINPreferences.InitializationState.STATE_INITIALIZATION_COMPLETE);
        // The second user gets "market_two" as their default market, not the market of the user
        // before them.
        assertEquals("market_two", MINAppConfiguration.getSharedInstance().currentMarket.marketDefinition.marketGUID);
    }

    /**
     * Set by openPreferences and used by leavePreferences to end that screen and return its
     * result.
     */
    private IntentForResult preferencesStarted;
    private ActivityController<FragmentPreferences> preferencesScreen;

    /** The preferences screen the account menu starts. */
    private UserPreferenceFragment openPreferences() throws Exception {
        tapInAccountMenu(R.id.button_preferences);
        preferencesStarted = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FragmentPreferences.class.getName(), preferencesStarted.intent.getComponent().getClassName());
        // Started for a result with request code 1.
        assertEquals(1, preferencesStarted.requestCode);
        // Cleared so that a later getNextStartedActivity sees only a relaunch by the app.
        shadowOf(activity).clearNextStartedActivities();
        preferencesScreen = Robolectric.buildActivity(FragmentPreferences.class, preferencesStarted.intent).setup();
        // The preferences fragment sits in the screen's content view.
        return (UserPreferenceFragment) preferencesScreen.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Back from the preferences screen to the app, which gets its result. */
    private void leavePreferences() {
        preferencesScreen.pause().stop().destroy();
        // The screen returns RESULT_CANCELED with no data, so any reset comes from what the app
        // saved, not from the result.
        shadowOf(activity).receiveResult(preferencesStarted.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void aPreferenceChangeResetsTheAppOnlyWhenItRequiresIt() throws Exception {
        // On the shipped defaults, as a new user: a change of the push setting alone keeps the app as it is.
        launchToFirstPage();

        ((CheckBoxPreference) openPreferences().findPreference("push_enabled")).setChecked(false);
        leavePreferences();
        // A push setting change starts no activity.
        assertNull("no relaunch, so no login asked again", shadowOf(activity).getNextStartedActivity());
        assertEquals(MINPreferences.InitializationState.STATE_INITIALIZATION_COMPLETE, MINPreferences.getSharedInstance().getInitializationState());

        ((EditTextPreference) openPreferences().findPreference("AppID")).setText("sample_app_two");
        leavePreferences();
        // A changed AppID makes the app relaunch MINMainActivity and reset its state.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MINMainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(MINPreferences.InitializationState.STATE_RESET, MINPreferences.getSharedInstance().getInitializationState());

        controller.pause().stop().destroy();
        // The relaunched activity replaces the test's controller and activity.
        controller = Robolectric.buildActivity(MINMainActivity.class, relaunch).setup();
        activity = controller.get();
        // After the reset the login is asked again.
        dialogTitled(R.string.enter_username_and_password, null);
        assertEquals("sample_app_two", MINAppConfiguration.getSharedInstance().currentAppInfo.appID);
    }

    @Test
    public void appInfoShowsNameVersionAndSplashImage() throws Exception {
        launchToFirstPage();
        tapInAccountMenu(R.id.button_info);
        final DialogFragment appInfo = shown("App Info Fragment");
        final ImageView image = (ImageView) appInfo.getView().findViewById(R.id.appInfoImageView);
        runUntil("splash image from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Volley hands loaded images over in batches, 100 ms apart.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // A width of 200 tells the server's image apart from what the view showed before
                // it loaded.
                return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 200;
            }
        });
        // The version text is the app name, its version and the number in parentheses.
        assertEquals("Sample App version 1.0 (1)", ((TextView) appInfo.getView().findViewById(R.id.versionText)).getText().toString());
        assertEquals("Push ID: " + PushManager.shared().getAPID(), ((TextView) appInfo.getView().findViewById(R.id.pushNotificationID)).getText().toString());
    }
}
