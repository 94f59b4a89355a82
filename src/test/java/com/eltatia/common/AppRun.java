package com.eltatia.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.BrinoRa.BrinoRa;
import com.eltatia.mi_master.R;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import stubs.server.ContentServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does: the replacement content server on this machine, the app's settings pointed at
 * it, MINMainActivity started through Robolectric. The app's shared instances live in static fields, which
 * outlive a Robolectric test, so each run starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    private static final Class<?>[] SHARED = { MINAppConfiguration.class, MINPreferences.class, MINMainActivity.class,
            MINUrbanAirship.class, VolleyStore.class, MINGridViewDownloadJobQueue.class, Utils.class, BrinoRa.class,
            MINPageTypeGridFragment.class, UAirship.class, PushManager.class, EventBus.class };

    protected ContentServer server;
    protected ActivityController<MINMainActivity> controller;
    protected MINMainActivity activity;
    protected final List<Throwable> crashes = new ArrayList<Throwable>();

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    /** The copy of the sample that the server serves, when a test serves one. */
    protected Path served;

    @Before
    public void startServer() throws Exception {
        if (Boolean.getBoolean("log"))
            ShadowLog.stream = System.out;
        resetSharedInstances();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                crashes.add(e);
            }
        });
        server = ContentServer.start(serverPort(), serverRoot());
        preferences().edit().putString("AppListDirOnServer", server.getBaseURL() + "/").commit();
    }

    @After
    public void stopApp() throws Exception {
        try {
            if (controller != null) {
                endAppTasks();
                controller.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
        if (!crashes.isEmpty())
            throw new AssertionError("a thread of the app crashed", crashes.get(0));
    }

    private static void resetSharedInstances() throws Exception {
        for (Class<?> shared : SHARED) {
            for (Field field : shared.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                        && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * The app's AsyncTasks (the status timer's first check among them) outlive the activity: a download ending
     * after the test would wait for good for its broadcast on the next test's looper, and hold AsyncTask's
     * serial executor. Lets them end within the test.
     */
    protected void endAppTasks() throws Exception {
        final AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        runUntil("the app's tasks end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return last.getStatus() == AsyncTask.Status.FINISHED
                        && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            }
        });
    }

    /** Any free port; the map page's requests go to the port its google_maps_base_url names. */
    protected int serverPort() {
        return 0;
    }

    /** The folder the server serves; a test that changes the server's content serves servedCopy(). */
    protected Path serverRoot() throws Exception {
        return Paths.get("stubs/server/sample");
    }

    /** A copy of the sample (its links kept as links) in a temporary folder, to be changed by the test. */
    protected Path servedCopy() throws Exception {
        Path sample = Paths.get("stubs/server/sample");
        served = temporaryFolder.getRoot().toPath().resolve("sample");
        try (Stream<Path> paths = Files.walk(sample)) {
            for (Iterator<Path> each = paths.iterator(); each.hasNext(); ) {
                Path path = each.next();
                Files.copy(path, served.resolve(sample.relativize(path).toString()), LinkOption.NOFOLLOW_LINKS);
            }
        }
        return served;
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app the way the launcher does. */
    protected MINMainActivity launch() {
        controller = Robolectric.buildActivity(MINMainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Ends the app and starts it again as a new process does: shared instances afresh, preferences and files kept. */
    protected MINMainActivity relaunch() throws Exception {
        endAppTasks();
        controller.pause().stop().destroy();
        resetSharedInstances();
        return launch();
    }

    /** Lets the main looper and the app's threads run until the condition holds. */
    protected void runUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!crashes.isEmpty())
                throw new AssertionError("a thread of the app crashed", crashes.get(0));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for: " + what);
    }

    protected void runUntilState(final MINPreferences.InitializationState state) throws Exception {
        runUntil("state " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MINPreferences.getSharedInstance().getInitializationState() == state;
            }
        });
    }

    /** Waits for a new dialog with the given title, shown after the one given (null: any). */
    protected AlertDialog dialogTitled(int titleId, Dialog after) throws Exception {
        return dialogTitled(activity.getString(titleId), after);
    }

    protected AlertDialog dialogTitled(final String title, final Dialog after) throws Exception {
        runUntil("dialog " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != after && latest instanceof AlertDialog && latest.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) latest).getTitle()));
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the login dialog the app shows, and logs in. */
    protected void logIn(int titleId, String username, String password) throws Exception {
        AlertDialog login = dialogTitled(titleId, null);
        EditText usernameField = (EditText) login.findViewById(R.id.username);
        EditText passwordField = (EditText) login.findViewById(R.id.password);
        if (usernameField != null)
            usernameField.setText(username);
        if (passwordField != null)
            passwordField.setText(password);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Starts the default app and logs in as the sample's demo user, to the first page. */
    protected MINMainActivity launchToFirstPage() throws Exception {
        preferences().edit().putString("AppID", "sample_app").commit();
        launch();
        logIn(R.string.enter_username_and_password, "demo", "demo123");
        runUntilFirstPage();
        return activity;
    }

    protected void runUntilFirstPage() throws Exception {
        runUntil("page 0 shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                return appConfig.mAppConfigDataIsComplete && appConfig.currentPageArray != null
                        && !appConfig.currentPageArray.isEmpty()
                        && activity.getSupportFragmentManager().findFragmentByTag(appConfig.currentPageArray.get(0).pageGUID) != null;
            }
        });
    }
}
