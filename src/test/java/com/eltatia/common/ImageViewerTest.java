/*
 * Exercises the photo viewer activity that the grid page starts for a result on a downloaded
 * photo. The served content is first altered so that the first album holds two photos. A helper
 * downloads both photos through taps on the grid, builds the viewer from the intent the grid
 * started, and keeps that request so the viewer's result can be fed back to the grid. The tests
 * cover double-tap zoom, swiping to the next photo, the gallery strip, sharing, renaming through
 * the edit fragment, the notice shown when the viewer has no album to save into, and falling back
 * to the tapped photo when the page file is truncated.
 */
package com.eltatia.common;

import android.app.AlertDialog;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.imagezoom.ImageViewTouch;
import com.eltatia.mi_master.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo viewer the grid opens on a downloaded photo, over an album of two photos. */
public class ImageViewerTest extends GridRun {

    /** The grid's request that opened the viewer. */
    private IntentForResult opened;

    /** The sample with a second photo in the first album, after the first one. */
    @Override
    protected Path serverRoot() throws Exception {
        Path root = super.serverRoot();
        // The second photo is a byte copy of the first, so it downloads and decodes the same way.
        Files.copy(servedContent("photo.png"), servedContent("photo_two.png"));
        Path page = root.resolve("apps/sample/market_one.zip.d/market_one/grid.json");
        JSONObject volume = new JSONObject(new String(Files.readAllBytes(page), StandardCharsets.UTF_8));
        JSONArray items = volume.getJSONArray("Albums").getJSONObject(0).getJSONArray("AlbumItems");
        // The new item is cloned from the first item through its JSON text, so every other field
        // matches. Only its GUID, file name and English name differ.
        JSONObject second = new JSONObject(items.getJSONObject(0).toString())
                .put("ItemGUID", "m1_photo_two").put("ItemFileName", "photo_two.png")
                .put("ItemNameTranslations", new JSONObject().put("en", "Photo two"));
        // Shifts every item from index 1 onward up one place, walking down from the end so nothing
        // is overwritten. With three items, index 3 gets index 2's item, then index 2 gets index
        // 1's, which frees index 1 for the new photo. With one item the loop does not run and the
        // new photo is appended.
        for (int i = items.length(); i > 1; i--)
            items.put(i, items.get(i - 1));
        items.put(1, second);
        Files.write(page, volume.toString().getBytes(StandardCharsets.UTF_8));
        return root;
    }

    @Test
    public void zoomsSwipesToTheNextPhotoShowsTheStripAndShares() throws Exception {
        MINImageViewerActivity viewer = viewerOnTheFirstPhoto();
        assertEquals("Photo", viewer.getSupportActionBar().getTitle());
        assertEquals(2, viewer.gallery.getCount());
        assertTrue(shareText().contains(MINAppConfiguration.getSharedInstance().currentMarketContentOnServer + "/photo.png"));

        ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.image);
        // The x scale of the fitted image is the baseline. Two taps 100 ms apart make a double tap
        // that doubles it, and a second double tap 800 ms later brings it back to the fitted
        // scale.
        float fitted = scale(image);
        tap(image, 100);
        tap(image, 200);
        assertEquals(2 * fitted, scale(image), 0.001f);
        tap(image, 1000);
        tap(image, 1100);
        assertEquals(fitted, scale(image), 0.001f);

        long time = SystemClock.uptimeMillis();
        // A drag from right to left across the view, lifted near its left edge, is the swipe that
        // moves to the next photo.
        image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 280, 200, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 180, 200, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 40, 200, 0));
        assertEquals("Photo two", viewer.getSupportActionBar().getTitle());
        assertEquals(1, viewer.gallery.getSelectedItemPosition());
        assertTrue(shareText().contains("/photo_two.png"));

        // Clicking the first gallery cell goes back to the first photo and its title.
        viewer.gallery.performItemClick(null, 0, 0);
        assertEquals("Photo", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void editRenamesThePhotoAndTheGridShowsItOrTellsItCannotBeEdited() throws Exception {
        MINImageViewerActivity viewer = viewerOnTheFirstPhoto();
        // The edit item opens the item details fragment. Idling the main looper lets the fragment
        // transaction commit before the fragment is looked up by its tag.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.imageViewer_edit));
        shadowOf(getMainLooper()).idle();
        MINAlbumItemFragment details = (MINAlbumItemFragment) viewer.getSupportFragmentManager().findFragmentByTag("AlbumItemDetailsFragment");
        ((EditText) details.getView().findViewById(R.id.itemName)).setText("Renamed photo");
        details.getView().findViewById(R.id.saveButton).performClick();
        assertEquals("Renamed photo", viewer.getSupportActionBar().getTitle());
        viewer.finish();
        // The viewer's result code and intent are delivered to the grid activity by hand, as the
        // system does after a started-for-result activity finishes, so the grid can update the
        // caption.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals("Renamed photo", views("m1_photo").captionTextView.getText().toString());

        // As the map page's marker opens it: no album, no page to save to
        MINPageTypeGridFragment.launchPhotoViewer(MINPageTypeGridFragment.getSharedInstance(), item("m1_photo"), "", "");
        MINImageViewerActivity alone = Robolectric.buildActivity(MINImageViewerActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(1, alone.gallery.getCount());
        // This viewer was launched with empty album and page strings and has a one-item gallery,
        // so edit shows a notice instead of the details fragment.
        alone.onOptionsItemSelected(new RoboMenuItem(R.id.imageViewer_edit));
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(alone.getString(R.string.cannot_edit_here), shadowOf(notice).getMessage().toString());
        assertTrue(notice.isShowing());
        // in the viewer's window, in front of the user
        assertSame(alone.getWindow().getAttributes().token, notice.getWindow().getAttributes().token);
    }

    /** The page file cut short (as a save that fails part way leaves it): the viewer shows the tapped photo. */
    @Test
    public void showsTheTappedPhotoWhenItsPageFileCannotBeRead() throws Exception {
        launchToFirstPage();
        // The first tap downloads the photo. Once the download is saved, the second tap opens the
        // viewer.
        tap("m1_photo");
        runUntilSavedAsDownloaded("m1_photo");
        Path page = Paths.get(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, "grid.json");
        // Keeping only the first 100 bytes leaves JSON that cannot be parsed. The viewer must
        // still show the photo it was opened on, in a one-item gallery.
        Files.write(page, Arrays.copyOf(Files.readAllBytes(page), 100));
        tap("m1_photo");
        MINImageViewerActivity viewer = Robolectric.buildActivity(MINImageViewerActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Photo", viewer.getSupportActionBar().getTitle());
        assertEquals(1, viewer.gallery.getCount());
        assertTrue(shareText().contains("/photo.png"));
    }

    /**
     * Both photos are downloaded before the viewer opens so that its gallery lists two. The final
     * tap on the first photo is the one that starts the viewer, and its request is kept in opened.
     */
    private MINImageViewerActivity viewerOnTheFirstPhoto() throws Exception {
        launchToFirstPage();
        tap("m1_photo");
        tap("m1_photo_two");
        runUntilSavedAsDownloaded("m1_photo", "m1_photo_two");
        tap("m1_photo");
        opened = shadowOf(activity).getNextStartedActivityForResult();
        MINImageViewerActivity viewer = Robolectric.buildActivity(MINImageViewerActivity.class, opened.intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return viewer;
    }

    /**
     * Reads the horizontal scale factor out of the nine values of the view's image matrix.
     */
    private static float scale(ImageViewTouch image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** A tap at the middle of the view, at the given time after the last one. */
    private static void tap(View view, long after) {
        // Both events share one position, so the view sees a tap and not a drag. Calls spaced
        // closer than the double-tap timeout pair up into a double tap.
        long time = SystemClock.uptimeMillis() + after;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 150, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 150, 200, 0));
    }
}
