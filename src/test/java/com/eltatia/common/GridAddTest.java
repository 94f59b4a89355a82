/*
 * Adds to the grid page the way a user does and checks the results: it taps header buttons and
 * menu items, fills in the dialogs, and plays the camera, video camera, whiteboard and gallery
 * apps by handing results back to the activity. Each test then checks three things: the page file
 * saved on the device (savedPage), the items the grid shows, and the files written to the market's
 * custom content folder. Native graphics mode makes Bitmap compress and decode produce real
 * pixels, which the whiteboard and picture checks rely on.
 */
package com.eltatia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eltatia.mi_master.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding to the grid page: sections, web shortcuts, whiteboard drawings, camera photos and videos, gallery photos. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridAddTest extends GridEditRun {

    /** Taps the header's button and picks the entry of the list it shows. */
    private void choose(String albumName, int buttonId, int which) {
        // header scrolls the album's header into sight, and its button opens a list dialog. In
        // these tests, entry 0 of the add list starts the camera, 1 the video camera, 2 the
        // whiteboard and 3 the shortcut dialog.
        header(albumName).findViewById(buttonId).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /**
     * Pictures, videos and thumbnails of custom items are written to this folder.
     */
    private static File customFile(String name) {
        return new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, name);
    }

    /**
     * Writes a solid blue 64 by 48 JPEG and closes the stream before the result is delivered, so
     * the app reads a complete file.
     */
    private static void writePicture(OutputStream out) throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void addSectionAndTrashAnAlbum() throws Exception {
        openGrid();
        clickMenuItem(R.id.MenuItemAddSection);
        AlertDialog dialog = dialogTitled(R.string.gridView_add_section, null);
        ((EditText) shadowOf(dialog).getView()).setText("Trips");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(header("Trips"));
        // The new section is appended as the fifth album, so the page held four albums before.
        MINAlbum trips = savedPage().albumsArray.get(4);
        assertEquals("Trips", trips.getAlbumName());
        // A new section is custom content and starts with no items.
        assertTrue(trips.albumCustomContent && trips.albumItemsArray.isEmpty());

        header("Places").findViewById(R.id.buttonTrashAlbum).performClick();
        // Passing the add-section dialog as after keeps it from being taken for the confirmation
        // if it is still the latest dialog.
        dialogTitled(R.string.verify_deletion, dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // m1_showroom, an item of Places, leaves the grid along with its album.
        assertFalse(shows("m1_showroom"));
        assertEquals(4, savedPage().albumsArray.size());
        // The page is back to four albums, and My items moves from index 3 (where the other tests
        // find it) to 2, so Places came before it.
        assertEquals("My items", savedPage().albumsArray.get(2).getAlbumName());
    }

    @Test
    public void addWebShortcut() throws Exception {
        openGrid();
        // An edit first, which reloads the page's albums from the saved file
        editDetails("m1_navigate", "Go to the map", "", "m1_map");
        // Entry 3 of the add list opens the new shortcut dialog.
        choose("Pages and links", R.id.buttonAddItem, 3);
        AlertDialog dialog = dialogTitled(R.string.new_shortcut_title, null);
        ((EditText) dialog.findViewById(R.id.shortcutName)).setText("Docs");
        ((EditText) dialog.findViewById(R.id.shortcutWebsiteAddress)).setText("example.com/docs");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The shortcut is saved asynchronously, so the test polls the saved file until album 1
        // holds five items: its four plus the new one.
        runUntil("shortcut saved", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return savedPage().albumsArray.get(1).albumItemsArray.size() == 5;
            }
        });
        MINAlbumItem shortcut = savedPage().albumsArray.get(1).albumItemsArray.get(4);
        assertEquals("Docs", shortcut.getItemName());
        assertEquals("TYPE_SHORTCUT", shortcut.itemType);
        assertEquals("http://example.com/docs", shortcut.itemHTML_URL);
        assertTrue(customFile(shortcut.itemThumbnailImageName).exists());
        assertTrue(shows(shortcut.itemGUID));
        // The earlier edit survives the add, so the save starts from data that already holds it.
        assertEquals("Go to the map", savedPage().albumsArray.get(1).albumItemsArray.get(1).getItemName());
    }

    @Test
    public void drawNewWhiteboard() throws Exception {
        openGrid();
        choose("My items", R.id.buttonAddItem, 2);
        // Robolectric only records the started activity; the test builds the whiteboard itself
        // from the same intent.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MINWhiteboardActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<MINWhiteboardActivity> whiteboard = Robolectric.buildActivity(MINWhiteboardActivity.class, started.intent).setup();
        // Child 0 of the layout is the drawing board, and child 1 is a button bar whose second
        // button finishes the whiteboard.
        ViewGroup layout = (ViewGroup) ((ViewGroup) whiteboard.get().findViewById(android.R.id.content)).getChildAt(0);
        View board = layout.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // One stroke from (10,10) through (60,60) to (100,100).
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 60, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        ((ViewGroup) layout.getChildAt(1)).getChildAt(1).performClick();
        assertTrue(whiteboard.get().isFinishing());
        // Hands the whiteboard's result code and intent back to the main activity, as the system
        // would.
        shadowOf(activity).receiveResult(started.intent, shadowOf(whiteboard.get()).getResultCode(), shadowOf(whiteboard.get()).getResultIntent());

        MINAlbumItem drawing = item("Whiteboard_0.png");
        assertEquals("TYPE_WHITEBOARD", drawing.itemType);
        assertEquals("Whiteboard_0", drawing.getItemName());
        // in the cell that held the empty album's placeholder
        assertEquals(View.VISIBLE, views("Whiteboard_0.png").optionButton.getVisibility());
        // Pixel (60,60) lies on the stroke, so it is drawn black.
        assertEquals(Color.BLACK, BitmapFactory.decodeFile(customFile("Whiteboard_0.png").getPath()).getPixel(60, 60));
        // The thumbnail is scaled to the grid's cell width.
        assertEquals(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellWidth,
                BitmapFactory.decodeFile(customFile("Whiteboard_0_thumb.png").getPath()).getWidth());
        // My items held no items before, so the drawing is its only one.
        assertEquals(Collections.singletonList("Whiteboard_0.png"), itemGUIDs(savedPage().albumsArray.get(3)));
    }

    @Test
    public void addCameraPhotoAndVideoAndGalleryPhoto() throws Exception {
        // Registers a fake MediaStore provider so that the media content addresses used below can
        // be inserted, written and read.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        openGrid();
        // The camera writes the photo where EXTRA_OUTPUT says and answers without data
        choose("My items", R.id.buttonAddItem, 0);
        // The result carries no data, so the app must read the photo at the address it gave in
        // EXTRA_OUTPUT.
        IntentForResult photo = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        writePicture(activity.getContentResolver().openOutputStream((Uri) photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null);
        assertEquals("TYPE_PHOTO", item("Photo_0.jpeg").itemType);
        assertTrue(customFile("Photo_0.jpeg").exists() && customFile("Photo_0_thumb.jpeg").exists());

        // A video camera writes the video where EXTRA_OUTPUT says and answers with its address
        choose("My items", R.id.buttonAddItem, 1);
        IntentForResult video = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        // This EXTRA_OUTPUT is a file address; an empty file stands for the recording.
        Uri recorded = video.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        new FileOutputStream(recorded.getPath()).close();
        // what the device's decoder finds in it
        ShadowMediaMetadataRetriever.addMetadata(recorded.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(recorded.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(recorded.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(recorded.getPath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(recorded));
        assertEquals("TYPE_VIDEO", item("Video_0.mp4").itemType);
        assertTrue(customFile("Video_0.mp4").exists() && customFile("Video_0_thumb.jpeg").exists());
        // Once the app holds its copy as Video_0.mp4, the recording is gone from its first path.
        assertFalse(new File(recorded.getPath()).exists());

        // The gallery answers with the content address of a picture
        choose("My items", R.id.buttonImport, 0);
        // Entry 0 of the import list opens the system document picker.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The inserted row's display name, beach.jpg, becomes the item's GUID and file name.
        Uri beach = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        writePicture(activity.getContentResolver().openOutputStream(beach));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(beach));
        // The gallery import completes asynchronously, so the test polls until the grid shows it.
        runUntil("gallery photo added", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows("beach.jpg");
            }
        });
        // The thumbnail name puts _thumb before the source's own extension: beach_thumb.jpg here,
        // Photo_0_thumb.jpeg for the camera photo.
        assertTrue(customFile("beach.jpg").exists() && customFile("beach_thumb.jpg").exists());
        // Items are kept in the order they were added.
        assertEquals(Arrays.asList("Photo_0.jpeg", "Video_0.mp4", "beach.jpg"), itemGUIDs(savedPage().albumsArray.get(3)));
    }
}
