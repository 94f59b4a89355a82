/*
 * Robolectric tests that drive the launched app from AppRun, using its activity, controller,
 * preferences, runUntil and dialogTitled. Before each test, stubs/dropbox is copied into a
 * temporary folder and the "dropbox.root" property is pointed at the copy. Tests add, delete or
 * change files in the copy to stand for changes made in Dropbox. openBrowserWithStoredToken stores
 * a token, taps Import → Dropbox and builds the browser activity from the started intent. rows and
 * tapRow read and drive its list, and waitForListing polls its progress bar. album and
 * waitForImportedItem read the first album of the "m1_grid" fragment. After each test the property
 * is cleared and the browser, if still open, is torn down.
 */
package com.BrinoRa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;
import com.eltatia.common.AppRun;
import com.eltatia.common.MINAlbumItem;
import com.eltatia.common.MINAppConfiguration;
import com.eltatia.common.MINPageTypeGridFragment;
import com.eltatia.mi_master.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dropbox on the sample market's first page "Library": linking from an album's import button, browsing,
 * searching, importing a file into the album and re-syncing it, against a copy of stubs/dropbox.
 */
public class DropboxTest extends AppRun {

    /**
     * The per-test copy of stubs/dropbox, so changes made by one test never reach the stubs or
     * another test.
     */
    private File dropbox;
    /**
     * Null until openBrowserWithStoredToken runs. A test that destroys the browser itself sets it
     * back to null, so closeBrowser does not destroy it again.
     */
    private ActivityController<BrinoRaBrowserActivity> browserController;
    private BrinoRaBrowserActivity browser;

    @Before
    public void copyDropbox() throws Exception {
        dropbox = temporaryFolder.newFolder("dropbox");
        FileUtils.copyDirectory(new File("stubs/dropbox"), dropbox);
        System.setProperty("dropbox.root", dropbox.getPath());
    }

    @After
    public void closeBrowser() throws Exception {
        // Cleared so the folder of this test does not carry over to the next.
        System.clearProperty("dropbox.root");
        endAppTasks();
        if (browserController != null)
            browserController.pause().stop().destroy();
    }

    @Test
    public void importButtonLinksDropboxOnceAndThenOpensTheBrowser() throws Exception {
        launchToFirstPage();
        AlertDialog importDialog = chooseDropboxFromImportButton();
        // With no token, Dropbox first shows a notice; its positive button starts the sign-in
        // activity.
        AlertDialog notice = dialogTitled(R.string.dropbox_init_title, importDialog);
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No token is stored yet when the sign-in screen opens.
        assertEquals("", preferences().getString("DropboxAccessToken", ""));

        // The token is expected to be stored once the main activity resumes.
        controller.pause().resume();   // back from the sign-in screen
        String token = preferences().getString("DropboxAccessToken", "");
        assertNotEquals("", token);
        assertEquals(token, BrinoRa.getSharedInstance().mDBApi.getSession().getOAuth2AccessToken());

        // The second time Import → Dropbox skips the notice and starts the browser, passing the
        // page and the album index.
        chooseDropboxFromImportButton();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrinoRaBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("m1_grid", browse.getStringExtra("PageGUID"));
        assertEquals(0, browse.getIntExtra("AlbumIndex", -1));
    }

    @Test
    public void browserListsFoldersAndShownTypesAndSearches() throws Exception {
        openBrowserWithStoredToken();
        // At the root there is no ".." row.
        List<String> root = Arrays.asList("Documents", "Media", "Photos", "Welcome.pdf");
        assertEquals(root, rows());
        tapRow("Photos");
        // Inside a folder ".." comes first, then the folder's entries.
        assertEquals(Arrays.asList("..", "2015", "beach.jpg", "sunset.png"), rows());
        tapRow("2015");
        assertEquals(Arrays.asList("..", "trip.jpg"), rows());
        tapRow("..");
        // Two ".." taps lead from Photos/2015 back to the root.
        tapRow("..");
        assertEquals(root, rows());

        // the search covers sub-folders and keeps folders and the shown types: not Documents/readme.txt
        browser.findViewById(R.id.dropbox_search_file).performClick();
        // Delivers the search as the search dialog would, by a new ACTION_SEARCH intent with the
        // query.
        browserController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "me"));
        waitForListing();
        String exit = browser.getString(R.string.dropbox_exit_search);
        // "Media" matches "me", so the match ignores case. The exit-search row comes first.
        assertEquals(Arrays.asList(exit, "Documents", "Media", "Welcome.pdf"), rows());
        // Leaving the search restores the folder that was listed before it.
        tapRow(exit);
        assertEquals(root, rows());
    }

    @Test
    public void browserListsUpperCaseTypesAndEmptyFoldersAndEndsAFailedListing() throws Exception {
        // An empty folder and an upper-case copy of a photo are added before the browser opens.
        new File(dropbox, "Photos/Empty").mkdir();
        FileUtils.copyFile(new File(dropbox, "Photos/beach.jpg"), new File(dropbox, "Photos/PARTY.JPG"));
        openBrowserWithStoredToken();
        tapRow("Photos");
        // In the expected order upper-case names come before lower-case ones.
        assertEquals(Arrays.asList("..", "2015", "Empty", "PARTY.JPG", "beach.jpg", "sunset.png"), rows());
        tapRow("Empty");
        // An empty folder lists only "..".
        assertEquals(Arrays.asList(".."), rows());
        tapRow("..");
        browser.findViewById(R.id.dropbox_search_file).performClick();
        browserController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "a"));
        waitForListing();
        String exit = browser.getString(R.string.dropbox_exit_search);
        // The search starts from Photos and reaches its sub-folders, yet only names with "a" show.
        // "PARTY.JPG" matches "a", so case is ignored here too.
        assertEquals(Arrays.asList(exit, "PARTY.JPG", "beach.jpg"), rows());
        tapRow(exit);

        // folders removed in Dropbox meanwhile: the listing and the search end with a message
        FileUtils.deleteDirectory(new File(dropbox, "Photos/2015"));
        // The row is still listed; listing it now fails and ends with a toast.
        tapRow("2015");
        assertNotNull(ShadowToast.getLatestToast());
        FileUtils.deleteDirectory(new File(dropbox, "Photos"));
        browser.findViewById(R.id.dropbox_search_file).performClick();
        browserController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "a"));
        waitForListing();
        // The second failure, the search in the deleted Photos folder, makes the toast count 2.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void importedFileBecomesAnItemAndAnExistingNameAsksFirst() throws Exception {
        openBrowserWithStoredToken();
        tapRow("Photos");
        tapRow("beach.jpg");
        // The download shows a progress dialog titled with the downloading text.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.downloading_dropbox_file), shadowOf(progress).getTitle().toString());
        // The album held 4 items before, so the import is the fifth, at index 4.
        MINAlbumItem item = waitForImportedItem("/Photos/beach.jpg");
        assertFalse(progress.isShowing());
        assertEquals(100, progress.getProgress());
        assertEquals(MINAlbumItem.kTYPE_PHOTO, item.itemType);
        // The item name is the file name without its extension.
        assertEquals("beach", item.getItemName());
        assertArrayEquals(FileUtils.readFileToByteArray(new File(dropbox, "Photos/beach.jpg")),
                FileUtils.readFileToByteArray(new File(item.itemURL)));
        // The thumbnail goes into the market's custom content folder, named after the file with
        // "_thumb.jpeg".
        assertEquals(new File(customContent(), "beach_thumb.jpeg").getPath(), item.itemThumbnailURL);
        assertTrue(new File(item.itemThumbnailURL).exists());
        // The grid is saved to grid.json, where the fifth item of the first album carries the
        // item's GUID and its Dropbox path.
        JSONObject saved = new JSONObject(FileUtils.readFileToString(new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, "grid.json")))
                .getJSONArray("Albums").getJSONObject(0).getJSONArray("AlbumItems").getJSONObject(4);
        assertEquals(item.itemGUID, saved.getString("ItemGUID"));
        assertEquals("/Photos/beach.jpg", saved.getJSONObject("DropboxMetadata").getString(BrinoRaMetadata.kPath));
        assertTrue(gridShows(item));

        // importing the same name again asks first, in the browser's window; Cancel leaves all as it was
        tapRow("beach.jpg");
        // The question is a new dialog, titled with the file name, that comes after the progress
        // dialog.
        AlertDialog ask = dialogTitled("beach.jpg", progress);
        // The dialog's base context is the browser, so it shows in the browser's window.
        assertEquals(browser, ((ContextWrapper) ask.getContext()).getBaseContext());
        assertEquals("beach.jpg" + browser.getString(R.string.dropbox_file_conflict_local_file_newer),
                shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel opens no further dialog.
        assertEquals(ask, ShadowDialog.getLatestDialog());
        assertEquals(5, album(0).size());

        // OK replaces the local file with the Dropbox file as it is now
        final byte[] changed = changeDropboxFile("Photos/beach.jpg");
        tapRow("beach.jpg");
        dialogTitled("beach.jpg", ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK the test waits until the album holds six entries. Only then does the first
        // imported item's file hold the new bytes.
        runUntil("the replaced file", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album(0).size() == 6;
            }
        });
        assertArrayEquals(changed, FileUtils.readFileToByteArray(new File(item.itemURL)));
    }

    @Test
    public void changedDropboxFileIsFetchedAgainAfterTheGridLoads() throws Exception {
        openBrowserWithStoredToken();
        tapRow("Media");
        tapRow("song.mp3");
        final MINAlbumItem item = waitForImportedItem("/Media/song.mp3");
        assertEquals(MINAlbumItem.kTYPE_AUDIO, item.itemType);
        // An audio file gets the market's default thumbnail, named after the file with
        // "_thumb.png".
        assertEquals(new File(customContent(), "song_thumb.png").getPath(), item.itemThumbnailURL);   // the market's default
        assertTrue(new File(item.itemThumbnailURL).exists());
        // The browser is closed here, so the grid can be reloaded in the main activity.
        browserController.pause().stop().destroy();
        browserController = null;

        final byte[] changed = changeDropboxFile("Media/song.mp3");
        // Choosing the second drawer entry and then the first loads the grid page again. Because
        // the Dropbox copy is newer, the reload fetches the file again.
        activity.mDrawerList.performItemClick(null, 1, 1);
        activity.mDrawerList.performItemClick(null, 0, 0);
        runUntil("the Dropbox file fetched again", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Arrays.equals(changed, FileUtils.readFileToByteArray(new File(item.itemURL)));
            }
        });
    }

    /** Taps the first album's import button and chooses Dropbox; returns the import dialog. */
    private AlertDialog chooseDropboxFromImportButton() throws Exception {
        // The grid fragment of the first page is found by its tag "m1_grid".
        final MINPageTypeGridFragment grid = (MINPageTypeGridFragment) activity.getSupportFragmentManager().findFragmentByTag("m1_grid");
        runUntil("the album headers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.gridView.getChildCount() > 0;
            }
        });
        // Remembered so that dialogTitled looks only at a dialog shown after this one.
        Dialog before = ShadowDialog.getLatestDialog();
        // The album header view is kept as the tag of the first child of the grid's first cell.
        View header = (View) ((ViewGroup) grid.gridView.getChildAt(0)).getChildAt(0).getTag();
        header.findViewById(R.id.buttonImport).performClick();
        AlertDialog importDialog = dialogTitled(R.string.import_title, before);
        // The third entry of the import list is Dropbox.
        shadowOf(importDialog).clickOnItem(2);
        return importDialog;
    }

    /** The token of an earlier sign-in is in the preferences: Import → Dropbox opens the browser at once. */
    private void openBrowserWithStoredToken() throws Exception {
        // commit writes the token at once, so the app reads it on launch and skips the sign-in
        // notice.
        preferences().edit().putString("DropboxAccessToken", "stored-token").commit();
        launchToFirstPage();
        chooseDropboxFromImportButton();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrinoRaBrowserActivity.class.getName(), browse.getComponent().getClassName());
        // setup takes the browser through create, start and resume, which begins the root listing.
        browserController = Robolectric.buildActivity(BrinoRaBrowserActivity.class, browse).setup();
        browser = browserController.get();
        waitForListing();
    }

    private void waitForListing() throws Exception {
        runUntil("the Dropbox listing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress bar is gone once a listing, or a failed one, has ended.
                return browser.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
    }

    private ListView list() {
        return (ListView) browser.findViewById(R.id.listView);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(((TextView) adapter.getView(i, null, list()).findViewById(R.id.fileName)).getText().toString());
        return rows;
    }

    /** Taps the row; a folder row waits for its listing. */
    private void tapRow(String name) throws Exception {
        int position = rows().indexOf(name);
        // Fails with the missing name in the message.
        assertTrue(name + " listed", position >= 0);
        list().performItemClick(null, position, position);
        // Only a folder tap shows the progress bar, so a file tap returns without waiting.
        if (browser.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE)
            waitForListing();
    }

    private List<MINAlbumItem> album(int index) {
        MINPageTypeGridFragment grid = (MINPageTypeGridFragment) activity.getSupportFragmentManager().findFragmentByTag("m1_grid");
        // The live item list of the album at index in the grid's volume.
        return grid.pageDefinition.getVolume().albumsArray.get(index).albumItemsArray;
    }

    private MINAlbumItem waitForImportedItem(final String path) throws Exception {
        runUntil("the imported item", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album(0).size() == 5;
            }
        });
        MINAlbumItem item = album(0).get(4);
        assertEquals(path, item.dropboxMetadata.path);
        return item;
    }

    private boolean gridShows(MINAlbumItem item) {
        MINPageTypeGridFragment grid = (MINPageTypeGridFragment) activity.getSupportFragmentManager().findFragmentByTag("m1_grid");
        ListAdapter cells = grid.gridView.getAdapter();
        for (int i = 0; i < cells.getCount(); i++)
            if (cells.getItem(i) == item)
                return true;
        return false;
    }

    private static File customContent() {
        return new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice);
    }

    /** New bytes for a file in the Dropbox folder, dated a minute after now. */
    private byte[] changeDropboxFile(String path) throws Exception {
        File file = new File(dropbox, path);
        // ISO-8859-1 maps each byte to one character and back, so the file's bytes are kept as
        // they are and 7 bytes are appended. For example, a 3-byte file becomes 10 bytes.
        byte[] changed = (FileUtils.readFileToString(file, "ISO-8859-1") + "changed").getBytes("ISO-8859-1");
        FileUtils.writeByteArrayToFile(file, changed);
        // One minute ahead, so the Dropbox copy counts as newer than the local file.
        assertTrue(file.setLastModified(System.currentTimeMillis() + 60000));
        return changed;
    }
}
