/*
 * Drives the activity's periodic status check against a served copy of the sample, whose files
 * each test edits on disk while the app runs. After launch, takeOverTheTimer waits until
 * statusCheckItem reads 1 and then cancels the activity's Timer. From then on each tick() call
 * waits for bPerformingCheck to drop, calls checkStatusOnTimerInterval itself and waits for
 * statusCheckItem to change, so each call starts the next check in turn. The tests read the
 * timer's private fields by reflection, and they change served files with servedJSON and serve
 * before the tick that should see the change.
 */
package com.eltatia.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListAdapter;

import com.eltatia.mi_master.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the checks of the status timer, against a copy of the sample whose files change while the app runs.
 * The test takes the timer's part: after the first tick it stops the timer and runs each later tick itself.
 */
public class StatusTimerTest extends PageRun {

    /**
     * Path of the market JSON inside the folder that the market zip is made from; editing it here
     * changes both the zip and the file served beside it.
     */
    private static final String MARKET = "apps/sample/market_one.zip.d/market_one.json";
    /**
     * Folder of market one's page config files inside the same zip folder; a config file name is
     * appended to it.
     */
    private static final String PAGES = "apps/sample/market_one.zip.d/market_one/";

    /**
     * Serves a copy rather than the sample itself, so the files these tests rewrite change only
     * this run's copy.
     */
    @Override
    protected Path serverRoot() throws Exception {
        return servedCopy();
    }

    /**
     * Reads a served file as it is on disk, so any {{SERVER}} token is still unreplaced; the
     * server replaces tokens only when it answers a request.
     */
    private JSONObject servedJSON(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(served.resolve(path)), StandardCharsets.UTF_8));
    }

    /**
     * Overwrites a served file with content's toString() in UTF-8; the next request for that path
     * answers the new content.
     */
    private void serve(String path, Object content) throws Exception {
        Files.write(served.resolve(path), content.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a private field of the MINMainActivity under test by reflection; a renamed field fails
     * here with NoSuchFieldException.
     */
    private Object timerField(String name) throws Exception {
        Field field = MINMainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /** Once the timer's first tick has run its check, stops the timer: the test ticks from here on. */
    private void takeOverTheTimer() throws Exception {
        // Cancelling stops only the Timer's later ticks; a check already under way goes on, and
        // the next tick() waits for it to end.
        runUntil("the first tick", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (Integer) timerField("statusCheckItem") == 1;
            }
        });
        ((Timer) timerField("statusTimer")).cancel();
    }

    /** What a tick of the timer does once the check before it has ended: the next check in turn. */
    private void tick() throws Exception {
        // Waits first, so a new check is never started while bPerformingCheck shows that one is
        // still under way.
        runUntil("the check before to end", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !(Boolean) timerField("bPerformingCheck");
            }
        });
        // The value before the call; the new check has started once statusCheckItem differs from
        // it, say 1 before the call and another value after it.
        final Object item = timerField("statusCheckItem");
        // Runs the timer's callback directly, in place of the cancelled Timer.
        activity.checkStatusOnTimerInterval();
        runUntil("the check to start", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // equals compares the boxed values; == on two boxed Integers could compare their
                // identities instead.
                return !item.equals(timerField("statusCheckItem"));
            }
        });
    }

    @Test
    public void newerVersionFetchesTheApkAndDeletesOneThatIsNoSignedUpdate() throws Exception {
        // Sets VersionNumber to 2 in the served version.json, so the app's version check sees that
        // number.
        serve("apps/sample/version.json", servedJSON("apps/sample/version.json").put("VersionNumber", 2));
        // The served APK is plain text, so the downloaded file cannot match the app's own package.
        serve("apps/sample/mi_master.apk", "not a package of this app");
        launchToFirstPage();
        // The activity logs this message under its tag when the downloaded APK does not match;
        // ShadowLog keeps that message for the test to find.
        runUntil("the APK checked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MINMainActivity"))
                    if (item.msg.startsWith("Downloaded apk file does not match"))
                        return true;
                return false;
            }
        });
        // After the mismatch the downloaded file is gone from the temp folder, no install activity
        // has been started, and the check flag is down again.
        assertFalse(new File(MINAppConfiguration.getSharedInstance().rootTempDirectoryOnDevice, "mi_master.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse((Boolean) timerField("bPerformingCheck"));
    }

    @Test
    public void changedMarketIsMergedAndAHigherResetNumberAsksToReset() throws Exception {
        launchToFirstPage();
        takeOverTheTimer();

        // On the server: the Social page goes, the Welcome page gets a new version, a Visit page comes.
        JSONObject market = servedJSON(MARKET);
        JSONArray pages = market.getJSONArray("MarketPages");
        // The sample order is Library, Brochure, Welcome, News, Social, Places, so remove(4) takes
        // out Social and Welcome stays at index 2.
        pages.remove(4);
        // put returns the same object, so the new version and name land in market itself.
        JSONObject welcome = pages.getJSONObject(2).put("PageVersion", 2).put("PageNameTranslations", new JSONObject().put("en", "Welcome back"));
        // The Visit page is a copy made through toString, so its changes leave Welcome untouched;
        // it gets its own GUID, version 1 and its own config file.
        pages.put(new JSONObject(welcome.toString()).put("PageGUID", "m1_visit").put("PageVersion", 1)
                .put("PageNameTranslations", new JSONObject().put("en", "Visit")).put("PageConfigFileName", "visit.json"));
        serve(MARKET, market);
        // {{SERVER}} stays in the file; the server replaces it with its base URL when it answers,
        // which is why the assertion below replaces it too.
        JSONObject newWeb = new JSONObject().put("PageURL", "{{SERVER}}/web/welcome.html?again=yes").put("SSO_RESTRequestGUID", "");
        serve(PAGES + "web.json", newWeb);
        serve(PAGES + "visit.json", newWeb);

        // This tick's check finds the changed market, and confirming the redraw dialog redraws the
        // drawer.
        tick();
        dialogTitled(R.string.updated_json_redraw_title, null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<String> drawer = new ArrayList<String>();
        // Reads the drawer's page names in order: Social is gone, Welcome is renamed in place, and
        // Visit is appended at the end.
        ListAdapter adapter = activity.mDrawerList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            drawer.add(((MINPageDefinition) adapter.getItem(i)).pageName);
        assertEquals(Arrays.asList("Library", "Brochure", "Welcome back", "News", "Places", "Visit"), drawer);
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        // The device copy of web.json equals the served one once the token is replaced, so the
        // changed page config was fetched again.
        assertEquals(newWeb.toString().replace("{{SERVER}}", server.getBaseURL()),
                new String(Files.readAllBytes(new File(appConfig.currentMarketDirectoryOnDevice, "web.json").toPath()), StandardCharsets.UTF_8));
        // twitter.json, the file of the removed Social page, goes from the device's market folder
        // along with the page.
        assertFalse(new File(appConfig.currentMarketDirectoryOnDevice, "twitter.json").exists());

        tick();
        // Raises ResetNumber from 0 to 1 by a string replace on the raw file, so the rest of
        // appList.json stays byte for byte; the match needs the exact spacing of the sample file.
        serve("appList.json", new String(Files.readAllBytes(served.resolve("appList.json")), StandardCharsets.UTF_8)
                .replaceFirst("\"ResetNumber\": 0", "\"ResetNumber\": 1"));
        tick();
        AlertDialog reset = dialogTitled(R.string.updated_json_reset_title, null);
        // The check also reruns the requests the app runs when it loads; the user answers once they are done.
        runUntil("the load requests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MINAppConfiguration.getSharedInstance().globalValuesDictionary.get("visit_count") != null;
            }
        });
        // Confirming the reset and then idling the main looper runs what the click posted: the
        // state becomes STATE_RESET and MINMainActivity is started again.
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MINPreferences.InitializationState.STATE_RESET, MINPreferences.getSharedInstance().getInitializationState());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MINMainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void pagesRemovedOnTheServerTakeTheirFiles() throws Exception {
        launchToFirstPage();
        // Page 1 is the Brochure; showing it unpacks its content into the site folder, which this
        // test waits for.
        showPage(1);
        final File site = new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, "site");
        runUntil("the Brochure unpacked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(site, "index.html").exists();
            }
        });
        // The timer is taken over only after the unpack, so the files that must be removed exist
        // first.
        takeOverTheTimer();
        File thumbnail = new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, "photo_thumb.png");
        assertTrue(thumbnail.exists());
        // On the server: the Library and Brochure pages go.
        JSONObject market = servedJSON(MARKET);
        // Index 1 is removed before index 0; in the other order Brochure would shift to index 0
        // and Welcome would be removed instead.
        market.getJSONArray("MarketPages").remove(1);
        market.getJSONArray("MarketPages").remove(0);
        serve(MARKET, market);

        tick();
        runUntil("the page gone from the drawer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The six sample pages less the two removed ones leave four in the drawer.
                return activity.mDrawerList.getAdapter().getCount() == 4;
            }
        });
        assertFalse(thumbnail.exists());
        assertFalse(site.exists());
    }

    @Test
    public void appInfoCheckKeepsTheAppsServerFolderAndSavesTheUpdatedInfo() throws Exception {
        launchToFirstPage();
        takeOverTheTimer();
        // On the server: the app is renamed, and the last app of the list gets a folder of its own.
        JSONObject list = servedJSON("appList.json");
        // The first app of the first category of the first group is renamed.
        JSONArray categories = list.getJSONArray("AppGroups").getJSONObject(0).getJSONArray("AppCategories");
        categories.getJSONObject(0).getJSONArray("Apps").getJSONObject(0).getJSONObject("AppInfo_Android")
                .put("AppNameTranslations", new JSONObject().put("en", "Sample App Renewed"));
        // The last app of the last category gets a RootDirectoryOnServer of its own, under the
        // served base URL.
        JSONArray lastApps = categories.getJSONObject(categories.length() - 1).getJSONArray("Apps");
        lastApps.getJSONObject(lastApps.length() - 1).getJSONObject("AppInfo_Android").put("RootDirectoryOnServer", "{{SERVER}}/apps/other");
        serve("appList.json", list);

        // Three ticks start three checks in turn; the wait below lets the load requests that the
        // check reruns finish before the assertions.
        tick();
        tick();
        tick();
        runUntil("the load requests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MINAppConfiguration.getSharedInstance().globalValuesDictionary.get("visit_count") != null;
            }
        });
        // The app's server folder stays /apps/sample; the folder given to another app of the list
        // does not replace it.
        assertEquals(server.getBaseURL() + "/apps/sample", MINPreferences.getSharedInstance().getCurrentAppDirOnServer());
        // What the next start reads as the app.
        assertEquals("Sample App Renewed", new MINAppInfo(MINAppConfiguration.getSharedInstance().rootDirectoryOnDevice).appName);
    }

    @Test
    public void pageAndAppGoneFromTheServerAreTakenWithoutACrash() throws Exception {
        // The Brochure page's config names no zip file.
        JSONObject html = servedJSON(PAGES + "html.json");
        // html.json is edited before launch, so the app reads the Brochure config without a zip
        // name from the start.
        html.remove("ZipFileName");
        serve(PAGES + "html.json", html);
        launchToFirstPage();
        takeOverTheTimer();

        // On the server: the Brochure page goes from the market, then the app from the app list.
        JSONObject market = servedJSON(MARKET);
        // remove(1) takes out the Brochure, so after the redraw Welcome moves up to drawer index
        // 1.
        market.getJSONArray("MarketPages").remove(1);
        serve(MARKET, market);
        tick();
        dialogTitled(R.string.updated_json_redraw_title, null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Welcome", ((MINPageDefinition) activity.mDrawerList.getAdapter().getItem(1)).pageName);

        // Renaming the AppID leaves the list with no entry for sample_app, the app that is
        // running.
        serve("appList.json", new String(Files.readAllBytes(served.resolve("appList.json")), StandardCharsets.UTF_8)
                .replaceFirst("\"AppID\": \"sample_app\"", "\"AppID\": \"sample_app_gone\""));
        tick();
        tick();
        // The test waits for the check to end instead of for a dialog: it passes if there is no
        // crash and the current app is still sample_app.
        runUntil("the app info check to end", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !(Boolean) timerField("bPerformingCheck");
            }
        });
        assertEquals("sample_app", MINAppConfiguration.getSharedInstance().currentAppInfo.appID);
    }

    @Test
    public void newerVisualElementsAloneAreLoaded() throws Exception {
        launchToFirstPage();
        takeOverTheTimer();
        JSONObject market = servedJSON(MARKET);
        // Only the version and one colour change, so the other elements, such as
        // accountInfoGraphic, must still be there after the merge.
        market.getJSONObject("MarketVisualElements").put("MarketVisualElementsVersion", 2).put("CVE_PageBackgroundColor", "#FFEEDD");
        serve(MARKET, market);

        tick();
        // The dialog is only looked for and never answered; the new elements are already in the
        // configuration.
        dialogTitled(R.string.updated_json_redraw_title, null);
        MINMarketVisualElements elements = MINAppConfiguration.getSharedInstance().currentMarketVisualElements;
        assertEquals(Color.parseColor("#FFEEDD"), elements.pageBackgroundColor);
        assertNotNull(elements.accountInfoGraphic);
    }

    @Test
    public void higherMarketVersionAsksToResetAndLoadsTheMarketAgain() throws Exception {
        launchToFirstPage();
        takeOverTheTimer();
        // Raising MarketVersion brings the reset dialog, not the redraw dialog that a page change
        // brings.
        serve(MARKET, servedJSON(MARKET).put("MarketVersion", 2));

        tick();
        // Confirming the reset turns on the content reset setting, and the app then asks for a
        // login again before it loads the market.
        dialogTitled(R.string.updated_json_reset_title, null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MINPreferences.getSharedInstance().getSettings_resetContent());
        logIn(R.string.enter_username_and_password, "demo", "demo123");
        // The reload is done when initialization is complete and the configuration's market has
        // version 2.
        runUntil("market version 2 shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MINPreferences.getSharedInstance().getInitializationState() == MINPreferences.InitializationState.STATE_INITIALIZATION_COMPLETE
                        && MINAppConfiguration.getSharedInstance().currentMarket.marketVersion == 2;
            }
        });
    }
}
