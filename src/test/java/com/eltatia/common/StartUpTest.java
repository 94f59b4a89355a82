/*
 * Tests the start-up chain. The first test runs on default settings to the first page and checks
 * the download layout, the drawer's pages, the first fragment and the stored globals. The second
 * switches the load method to an app group through preferences before launch. It uninstalls one
 * listed app, then installs another that asks only for a password. The third points at an unknown
 * group and checks that its alert is shown once until the user answers it. appDirectory and
 * dialogsTitled feed the file and dialog checks.
 */
package com.eltatia.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.eltatia.mi_master.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the start-up chain to the first page, by app ID and by choosing an app of the group. */
public class StartUpTest extends StartChainRun {

    /**
     * For example, appDirectory("sample_app") is <filesDir>/com.eltatia/sample_app.
     */
    private File appDirectory(String appID) {
        return new File(activity.getFilesDir(), "com.eltatia/" + appID);
    }

    @Test
    public void startsToFirstPageOfDefaultMarket() throws Exception {
        launchToFirstPage();
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        assertEquals(MINPreferences.InitializationState.STATE_INITIALIZATION_COMPLETE,
                MINPreferences.getSharedInstance().getInitializationState());
        // The default market was downloaded, unzipped beside its JSON, and the zip removed.
        File appDir = appDirectory("sample_app");
        // This file under marketAssets is the evidence that the zip was unpacked.
        assertTrue(new File(appDir, "market_one/marketAssets/button_account.png").isFile());
        assertTrue(new File(appDir, "market_one.json").isFile());
        assertFalse(new File(appDir, "market_one.zip").exists());
        assertEquals("market_one", appConfig.currentMarket.marketDefinition.marketGUID);

        // The drawer lists the market's pages; page 0's fragment fills the content frame.
        ListAdapter pages = activity.mDrawerList.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < pages.getCount(); i++)
            names.add(((MINPageDefinition) pages.getItem(i)).pageName);
        // List equality compares order too, so this fixes each page's drawer position, with
        // Library at 0.
        assertEquals(Arrays.asList("Library", "Brochure", "Welcome", "News", "Social", "Places"), names);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof MINPageTypeGridFragment);
        // The fragment is tagged with page 0's GUID, m1_grid.
        assertEquals("m1_grid", shown.getTag());

        // A reset start runs the RunAfterReset request (profile) only, and stores its globals.
        assertEquals("demo@example.com", appConfig.globalValuesDictionary.get("email"));
        assertEquals("New York", appConfig.globalValuesDictionary.get("city"));
        assertEquals("Sales", appConfig.globalValuesDictionary.get("department"));
        // A null here shows that no global from any request other than the profile request was
        // stored.
        assertNull(appConfig.globalValuesDictionary.get("visit_count"));
        String saved = LoadData.GetFileAsString(new File(appDir, MINAppConfiguration.kGlobalValues_JSON));
        // The file's content is the failure message, so a failing run prints what was saved.
        assertTrue(saved, saved.contains("demo@example.com"));
    }

    @Test
    public void appOfTheGroupIsChosenInstalledAndUninstalled() throws Exception {
        // Both preferences are committed before launch() so the start loads by group.
        preferences().edit().putString("LoadMethod", "QueryAppListForAppGroup").putString("AppGroupID", "sample_group").commit();
        launch();
        MINAppSelectionDialog dialog = shown(MINAppSelectionDialog.class);

        // Every app of the group is listed.
        for (String name : Arrays.asList("Sample App", "Sample App Two", "User Name Only", "Password Only", "Open App"))
            inRow(dialog, name, R.id.appCheckBox);

        // Uninstall takes an installed app's folder away.
        File installed = appDirectory("sample_app_two");
        // Making the folder by hand is what makes Sample App Two count as installed in the dialog.
        installed.mkdirs();
        inRow(dialog, "Sample App Two", R.id.appCheckBox).performClick();
        assertEquals(activity.getString(R.string.app_installed), ((TextView) inRow(dialog, "Sample App Two", R.id.appStatusLabel)).getText().toString());
        dialog.getView().findViewById(R.id.uninstallAppButton).performClick();
        assertFalse(installed.exists());
        // After uninstalling, the status label is empty again.
        assertEquals("", ((TextView) inRow(dialog, "Sample App Two", R.id.appStatusLabel)).getText().toString());

        // Install goes on with the chosen app: its login, then its first page.
        inRow(dialog, "Password Only", R.id.appCheckBox).performClick();
        dialog.getView().findViewById(R.id.installAppButton).performClick();
        // The user name is null because this app asks only for a password (enter_password).
        logIn(R.string.enter_password, null, "kiosk123");
        runUntilFirstPage();
        assertEquals("sample_app_password", MINPreferences.getSharedInstance().getSettings_appID());
        // The user name is kiosk although none was typed, so it does not come from the login
        // input.
        assertEquals("kiosk", MINAppConfiguration.getSharedInstance().userInfo.username);
        assertTrue(new File(appDirectory("sample_app_password"), "market_one/marketAssets").isDirectory());
    }

    @Test
    public void unknownAppGroupIsReportedOnce() throws Exception {
        preferences().edit().putString("LoadMethod", "QueryAppListForAppGroup").putString("AppGroupID", "no_such_group").commit();
        launch();
        AlertDialog notFound = dialogTitled(R.string.unable_to_find_app_group, null);
        // Only Back starts over: no second download and dialog behind the user's back.
        endAppTasks();
        assertEquals(1, dialogsTitled(R.string.unable_to_find_app_group));
        notFound.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button, the test waits again for a dialog with this title, this time
        // passing the first dialog as the second argument.
        dialogTitled(R.string.unable_to_find_app_group, notFound);
    }

    /**
     * Counts the AlertDialogs Robolectric recorded as shown whose title equals the resource
     * string; String.valueOf turns a missing title into "null", so untitled dialogs do not match.
     */
    private int dialogsTitled(int titleId) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && activity.getString(titleId).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                count++;
        return count;
    }
}
