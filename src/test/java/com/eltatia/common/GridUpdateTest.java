package com.eltatia.common;

import android.app.AlertDialog;
import android.widget.EditText;

import com.eltatia.mi_master.R;

import org.junit.Test;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The grid page's background check: a page file changed on the server is merged into the open grid. */
public class GridUpdateTest extends GridEditRun {

    /** Runs the page's server check as its timer does, without waiting the timer's minute. */
    private void runServerCheck() throws Exception {
        grid.checkForItemUpdatesTimer.cancel();
        Method checkForItemUpdates = MINPageTypeGridFragment.class.getDeclaredMethod("checkForItemUpdates");
        checkForItemUpdates.setAccessible(true);
        checkForItemUpdates.invoke(grid);
    }

    @Test
    public void serverChangesReachTheOpenGrid() throws Exception {
        openGrid();
        // The timer's first run finds the page unchanged
        runServerCheck();
        final MINAlbumItem photo = grid.pageDefinition.getVolume().albumsArray.get(0).albumItemsArray.get(0);
        runUntil("a check of the unchanged page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.itemLibraryStatus == MINAlbumItem.kLibraryStatus_Duplicate;
            }
        });
        // Meanwhile the user adds a section and copies the photo into another album
        clickMenuItem(R.id.MenuItemAddSection);
        AlertDialog dialog = dialogTitled(R.string.gridView_add_section, null);
        ((EditText) shadowOf(dialog).getView()).setText("Trips");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drag("m1_photo", "m1_html");

        // On the server the audio item gives way to a new one
        Path page = served.resolve("apps/sample/market_one.zip.d/market_one/grid.json");
        Files.write(page, new String(Files.readAllBytes(page), StandardCharsets.UTF_8)
                .replace("m1_audio", "m1_new").replace("song_thumb.png", "new_thumb.png").getBytes(StandardCharsets.UTF_8));
        Files.copy(served.resolve("apps/sample/market_one.zip.d/market_one/marketContent/song_thumb.png"), servedContent("new_thumb.png"));
        runServerCheck();
        runUntil("the new item shown and the removed one gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows("m1_new") && !shows("m1_audio");
            }
        });
        assertEquals(Arrays.asList("m1_photo", "m1_video", "m1_new", "m1_pdf"), itemGUIDs(savedPage().albumsArray.get(0)));
        assertEquals("m1_photo", savedPage().albumsArray.get(1).albumItemsArray.get(0).itemGUID);
        assertEquals("Trips", savedPage().albumsArray.get(4).getAlbumName());
        assertTrue(contentFile("new_thumb.png").exists());
    }
}
