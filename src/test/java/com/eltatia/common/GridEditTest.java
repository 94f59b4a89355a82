/*
 * Robolectric tests for editing items on the grid page. Each test opens the grid through the
 * inherited harness and acts on cells in one of three ways: a cell's option button and the
 * action-mode menu it opens, the edit-items menu for choosing several cells, or drag events sent
 * to the grid view. Each test then checks both the redrawn cells and the page JSON saved on the
 * device, so a change has to reach the view and the stored volume alike.
 */
package com.eltatia.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.DragEvent;

import com.eltatia.mi_master.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Editing the grid page: item details, share, delete, several items at once, drag to move and to copy. */
public class GridEditTest extends GridEditRun {

    @Test
    public void editItemDetails() throws Exception {
        openGrid();
        // The assertions read the saved JSON, not the grid's in-memory item, so the edit must be
        // written to disk as well as shown in the cell caption.
        editDetails("m1_whiteboard", "Floor plan", "Ground floor", "http://example.com/plan");
        MINAlbumItem saved = savedItem("m1_whiteboard");
        assertEquals("Floor plan", saved.getItemName());
        assertEquals("Ground floor", saved.itemDescription);
        assertEquals("http://example.com/plan", saved.itemHTML_URL);
        assertEquals("Floor plan", views("m1_whiteboard").captionTextView.getText().toString());
    }

    @Test
    public void shareAndDeleteItem() throws Exception {
        openGrid();
        // The option button starts an action mode for this one cell, and its menu is used for both
        // sharing and deleting.
        cell("m1_whiteboard").findViewById(R.id.optionButton).performClick();
        Intent sent = shareThrough(grid.mActionMode.getMenu());
        assertNull("picking the mail app ends the item's mode", grid.mActionMode);
        // As the mail app receives it, in its own process
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel; without this, createFromParcel would read from the
        // end of the written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, received.getAction());
        assertEquals(activity.getString(R.string.gridView_shareSubject), received.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(received.getStringExtra(Intent.EXTRA_TEXT).contains("Whiteboard"));
        assertTrue(received.getStringExtra(Intent.EXTRA_TEXT).contains("A drawing to edit"));
        List<Uri> streams = received.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first stream is compared by content with board.png rather than by path, so the
        // shared file may be a copy of the whiteboard's drawing.
        assertArrayEquals(FileUtils.readFileToByteArray(contentFile("board.png")), FileUtils.readFileToByteArray(new File(streams.get(0).getPath())));

        cell("m1_shortcut").findViewById(R.id.optionButton).performClick();
        grid.mActionMode.getMenu().performIdentifierAction(R.id.MenuItemDelete, 0);
        // Nothing is removed until the positive button of the confirmation dialog is clicked; the
        // checks after it cover the cell, the saved album at index 1, and the item's thumbnail
        // file.
        dialogTitled(R.string.verify_deletion, null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(shows("m1_shortcut"));
        assertFalse(itemGUIDs(savedPage().albumsArray.get(1)).contains("m1_shortcut"));
        assertFalse(contentFile("shortcut_thumb.png").exists());
    }

    @Test
    public void deletedHTMLItemTakesItsUnpackedFolder() throws Exception {
        openGrid();
        // The first tap only downloads the HTML item; the second tap opens it, which unpacks the
        // archive into brochure/.
        tap("m1_html");
        runUntilSavedAsDownloaded("m1_html");
        tap("m1_html");
        runUntil("brochure unpacked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contentFile("brochure/index.html").exists();
            }
        });
        // The grid fragment must be back in the content frame, with the cell laid out, before
        // cell() can find its option button.
        activity.getSupportFragmentManager().popBackStackImmediate();
        runUntil("grid shown again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) == grid && shows("m1_html");
            }
        });
        cell("m1_html").findViewById(R.id.optionButton).performClick();
        grid.mActionMode.getMenu().performIdentifierAction(R.id.MenuItemDelete, 0);
        dialogTitled(R.string.verify_deletion, null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(shows("m1_html"));
        // Deleting an HTML item must remove its unpacked folder, not just the downloaded archive.
        assertFalse(contentFile("brochure").exists());
    }

    @Test
    public void shareAndDeleteSeveralItems() throws Exception {
        openGrid();
        // In edit-items mode, a tap adds a cell to the selection instead of opening it.
        clickMenuItem(R.id.MenuItemEditItems);
        tap("m1_photo");
        tap("m1_shortcut");
        String text = shareThrough(grid.mActionMode.getMenu()).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Photo") && text.contains("/marketContent/photo.png"));
        assertTrue(text.contains("Welcome page") && text.contains("/web/welcome.html"));

        // The same two cells are chosen again from a fresh edit-items mode before deleting.
        clickMenuItem(R.id.MenuItemEditItems);
        tap("m1_photo");
        tap("m1_shortcut");
        grid.mActionMode.getMenu().performIdentifierAction(R.id.MenuItemDelete, 0);
        dialogTitled(R.string.verify_deletion, null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing several items is waited for rather than checked at once.
        runUntil("items deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shows("m1_photo") && !shows("m1_shortcut");
            }
        });
        // Album 0 started as photo, video, audio, pdf, so only the photo has gone; album 1 loses
        // only the shortcut.
        assertEquals(Arrays.asList("m1_video", "m1_audio", "m1_pdf"), itemGUIDs(savedPage().albumsArray.get(0)));
        assertEquals(Arrays.asList("m1_html", "m1_navigate", "m1_whiteboard"), itemGUIDs(savedPage().albumsArray.get(1)));
        assertTrue(shows("m1_video") && shows("m1_whiteboard"));
    }

    @Test
    public void dragMovesWithinAlbumAndCopiesToAnother() throws Exception {
        openGrid();
        // Dropping the video on the pdf moves it inside its own album to just after the target:
        // photo, video, audio, pdf becomes photo, audio, pdf, video.
        drag("m1_video", "m1_pdf");
        assertEquals(Arrays.asList("m1_photo", "m1_audio", "m1_pdf", "m1_video"), itemGUIDs(savedPage().albumsArray.get(0)));

        // Dropping on a cell of another album copies instead of moving: album 0 stays as it was,
        // and the photo is put before the target html in album 1.
        drag("m1_photo", "m1_html");
        assertEquals(Arrays.asList("m1_photo", "m1_audio", "m1_pdf", "m1_video"), itemGUIDs(savedPage().albumsArray.get(0)));
        assertEquals(Arrays.asList("m1_photo", "m1_html", "m1_navigate", "m1_shortcut", "m1_whiteboard"), itemGUIDs(savedPage().albumsArray.get(1)));
        // positionOf returns the first match, which for m1_photo is the original in album 0, so
        // the copy is found as the cell just before m1_html.
        assertEquals("m1_photo", ((MINAlbumItem) gridView().getItemAtPosition(positionOf("m1_html") - 1)).itemGUID);
    }

    /** The threads running a loop of the grid page (the edge scroll's among them, and any left by other tests). */
    private int scrollThreads() {
        // Counts each stack frame that is a run method of an inner class of the grid fragment, so
        // the result can include threads left running by earlier tests.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (StackTraceElement frame : thread.getStackTrace())
                if (frame.getClassName().startsWith(MINPageTypeGridFragment.class.getName() + "$") && frame.getMethodName().equals("run"))
                    count++;
        return count;
    }

    /** Each drag location in the edge zone replaces the scrolling thread; the replaced one has to stop. */
    @Test
    public void dragHeldAtTheBottomEdgeScrollsOnOneThread() throws Exception {
        openGrid();
        // The cell's GridState tag is used as the drag's local state, as a drag started from that
        // cell would carry it.
        Object dragged = cell("m1_photo").getTag(R.string.GridState);
        // A baseline is taken because threads from earlier tests may still be running; only the
        // increase is asserted.
        int running = scrollThreads();
        gridView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(dragged).build());
        // Five locations from 10 to 14 pixels above the bottom edge all fall in the edge zone, so
        // each one restarts the edge scroll.
        for (int i = 0; i < 5; i++)
            gridView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
                    .setX(10).setY(gridView().getHeight() - 10 - i).setLocalState(dragged).build());
        Thread.sleep(300);
        // After the wait, exactly one more scroll thread than the baseline must remain, however
        // many locations were sent.
        assertEquals(running + 1, scrollThreads());
        gridView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(dragged).build());
    }
}
