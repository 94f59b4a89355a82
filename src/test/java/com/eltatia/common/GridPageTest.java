/*
 * Robolectric tests of the sample market's grid page, each starting from launchToFirstPage and
 * working through GridRun's helpers, which scroll a cell into sight before reading or tapping it.
 * They cover how albums and cells are drawn, downloads from the served copy (including a missing
 * file), and the activity or fragment each item type opens. They also cover the whiteboard's
 * result being written back, and how the page ends its timer and event registration once it is
 * left. Downloaded and saved state is read from the device's market directories, and opened
 * screens from the started intents or the fragment in the content frame.
 */
package com.eltatia.common;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.eltatia.mi_master.R;
import com.mupdf.MuPDFActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter.GridItemViews;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The grid page of the sample market ("Library"): its albums and cells, downloads, and opening items by type. */
public class GridPageTest extends GridRun {

    @Test
    public void showsAlbumHeadersAndItemCells() throws Exception {
        launchToFirstPage();
        StickyGridHeadersGridView grid = gridView();
        List<String> headers = new ArrayList<String>();
        // Header rows take grid positions of their own; those positions report item id -1.
        for (int p = 0; p < grid.getCount(); p++) {
            if (grid.getItemIdAtPosition(p) == -1) {
                // The filler is scrolled into view first because childAt only reaches laid-out
                // children; the header's text view is reached through the tag of the filler's
                // first child.
                View filler = childAt(scrollTo(p));
                headers.add(((TextView) ((View) ((ViewGroup) filler).getChildAt(0).getTag()).findViewById(R.id.textViewAlbum)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("MEDIA", "PAGES AND LINKS", "PLACES", "MY ITEMS"), headers);

        MINMarketVisualElements look = MINAppConfiguration.getSharedInstance().currentMarketVisualElements;
        // Each row holds the GUID, the expected caption, the expected type badge, and whether the
        // item still has to be downloaded; the badge is checked with assertSame, so the cell must
        // use the very drawable held by the visual elements.
        Object[][] cells = {
                {"m1_photo", "Photo", look.gvCellWatermarkPhotoImage, true},
                {"m1_video", "Video", look.gvCellWatermarkVideoImage, true},
                {"m1_audio", "Audio", look.gvCellWatermarkAudioImage, true},
                {"m1_pdf", "Guide", look.gvCellWatermarkPDFImage, true},
                {"m1_html", "Brochure", look.gvCellWatermarkHTMLImage, true},
                {"m1_navigate", "Go to Places", look.gvCellWatermarkNavigateToPageImage, false},
                {"m1_shortcut", "Welcome page", look.gvCellWatermarkShortcutImage, false},
                {"m1_whiteboard", "Whiteboard", look.gvCellWatermarkWhiteboardImage, false},
                {"m1_showroom", "Showroom", look.gvCellWatermarkMapImage, false}};
        for (Object[] cell : cells) {
            GridItemViews views = views((String) cell[0]);
            assertEquals(cell[1], views.captionTextView.getText().toString());
            assertNotNull(cell[0] + " thumbnail", views.thumbnailImageView.getDrawable());
            assertSame(cell[0] + " badge", cell[2], views.itemTypeWatermark.getDrawable());
            boolean toDownload = (Boolean) cell[3];
            assertEquals(cell[0] + " download watermark", toDownload, views.downloadWatermark.getVisibility() == View.VISIBLE);
            // Cells still to download draw their thumbnail at alpha 0.5; all other cells draw it
            // at 1.
            assertEquals(cell[0] + " thumbnail alpha", toDownload ? 0.5f : 1f, views.thumbnailImageView.getAlpha(), 0.01f);
        }
        // The empty custom album keeps its header above an invisible placeholder
        View placeholder = childAt(scrollTo(grid.getCount() - 2));
        assertEquals(0f, ((ViewGroup) placeholder).getChildAt(0).getAlpha(), 0f);
    }

    @Test
    public void tappedItemDownloadsWithProgressAndDownloadAllFetchesTheRest() throws Exception {
        launchToFirstPage();
        tap("m1_photo");
        // A one-element array lets the anonymous Callable record a flag; the |= keeps it true once
        // any poll saw the progress bar.
        final boolean[] progressShown = {false};
        runUntil("photo downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                progressShown[0] |= views("m1_photo").progressBar.getVisibility() == View.VISIBLE;
                // The wait ends only when the saved JSON, not the in-memory item, marks the photo
                // as downloaded.
                return savedItem("m1_photo").itemDownloadedFileSuccessfully;
            }
        });
        assertTrue("progress shown", progressShown[0]);
        assertArrayEquals(Files.readAllBytes(servedContent("photo.png")),
                Files.readAllBytes(contentFile("photo.png").toPath()));
        GridItemViews photo = views("m1_photo");
        assertEquals("Photo", photo.captionTextView.getText().toString());
        assertFalse(photo.downloadWatermark.getVisibility() == View.VISIBLE);
        assertEquals(1f, photo.thumbnailImageView.getAlpha(), 0f);

        clickMenuItem(R.id.MenuItemDownloadAll);
        // Scrolled down to the last album: most cells downloading are out of sight
        scrollTo(gridView().getCount() - 1);
        String[] rest = {"m1_video", "m1_audio", "m1_pdf", "m1_html"};
        runUntilSavedAsDownloaded(rest);
        for (String name : new String[] {"clip.mp4", "song.mp3", "guide.pdf", "brochure.zip"})
            assertTrue(name, contentFile(name).isFile());
        for (String guid : rest)
            assertFalse(guid, views(guid).downloadWatermark.getVisibility() == View.VISIBLE);
    }

    @Test
    public void downloadOfAFileMissingOnTheServerFailsAndTheGridStaysUsable() throws Exception {
        launchToFirstPage();
        // Removing the served file makes the audio download fail.
        Files.delete(servedContent("song.mp3"));
        tap("m1_audio");
        runUntil("download ended", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The wait ends when the grid's item reports downloadStatus 0 again.
                return item("m1_audio").downloadStatus == 0;
            }
        });
        GridItemViews audio = views("m1_audio");
        assertEquals("Audio", audio.captionTextView.getText().toString());
        assertEquals(View.VISIBLE, audio.downloadWatermark.getVisibility());
        assertFalse(audio.progressBar.getVisibility() == View.VISIBLE);
        // A failed download must leave no partial file and must not mark the saved item as
        // downloaded.
        assertFalse(contentFile("song.mp3").exists());
        assertFalse(savedItem("m1_audio").itemDownloadedFileSuccessfully);
        // No download is counted as pending: edit mode opens
        clickMenuItem(R.id.MenuItemEditItems);
        assertNotNull(MINPageTypeGridFragment.getSharedInstance().mActionMode);
    }

    @Test
    public void downloadedItemsOpenByType() throws Exception {
        launchToFirstPage();
        clickMenuItem(R.id.MenuItemDownloadAll);
        runUntilSavedAsDownloaded("m1_photo", "m1_video", "m1_audio", "m1_pdf", "m1_html");
        String server = MINAppConfiguration.getSharedInstance().currentMarketContentOnServer;

        tap("m1_photo");
        IntentForResult photo = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MINImageViewerActivity.class.getName(), photo.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, because a request started from a support fragment
        // carries the fragment's index in the upper bits.
        assertEquals(MINPageTypeGridFragment.PHOTO_VIEWER_REQUEST_CODE, photo.requestCode & 0xffff);
        assertEquals("m1_photo", photo.intent.getStringExtra("CurrentItemGUIDExtra"));
        assertEquals("m1_media", photo.intent.getStringExtra("CurrentAlbumGUIDExtra"));
        assertEquals("grid.json", photo.intent.getStringExtra("PageConfigFileNameExtra"));

        // Video and audio both open PlayVideoActivity; each row is the GUID, the content file name
        // and the expected title, and the player is built to check that its VideoView got the same
        // path.
        for (String[] media : new String[][] {{"m1_video", "clip.mp4", "Video"}, {"m1_audio", "song.mp3", "Audio"}}) {
            tap(media[0]);
            Intent player = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayVideoActivity.class.getName(), player.getComponent().getClassName());
            assertEquals(contentFile(media[1]).getPath(), player.getStringExtra("path"));
            assertEquals(media[2], player.getStringExtra("itemName"));
            PlayVideoActivity playing = Robolectric.buildActivity(PlayVideoActivity.class, player).setup().get();
            assertEquals(media[2], playing.getTitle().toString());
            VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) playing.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            assertEquals(contentFile(media[1]).getPath(), shadowOf(video).getVideoPath());
        }

        tap("m1_pdf");
        IntentForResult pdf = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MuPDFActivity.class.getName(), pdf.intent.getComponent().getClassName());
        assertEquals(contentFile("guide.pdf").getPath(), pdf.intent.getData().getPath());
        assertEquals("Guide", pdf.intent.getStringExtra(MINPageTypeGridFragment.EXTRA_PDF_NAME));
        // The server path is the market's content URL on the server with "/guide.pdf" appended.
        assertEquals(server + "/guide.pdf", pdf.intent.getStringExtra(MINPageTypeGridFragment.EXTRA_PDF_PATH_ON_SERVER));

        tap("m1_html");
        // An HTML item opens as a fragment in the content frame, and the page it loads is the
        // index.html of the folder unpacked from brochure.zip.
        MINPageTypeHTMLFragment html = (MINPageTypeHTMLFragment) shownInContentFrame(MINPageTypeHTMLFragment.class);
        assertEquals("m1_html", html.albumItem.itemGUID);
        final WebView brochure = (WebView) html.getView().findViewById(R.id.viewer_webview);
        runUntil("brochure shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(shadowOf(brochure).getLastLoadedUrl()).endsWith("/marketContent/brochure/index.html");
            }
        });
        back();

        String shortcutURL = item("m1_shortcut").itemHTML_URL;
        tap("m1_shortcut");
        MINViewerWebFragment web = (MINViewerWebFragment) shownInContentFrame(MINViewerWebFragment.class);
        assertEquals(shortcutURL, web.getArguments().getString("ViewerURL"));
        assertEquals("Welcome page", web.getArguments().getString("PageName"));
        back();

        tap("m1_showroom");
        MINPageTypeMappingFragment map = (MINPageTypeMappingFragment) shownInContentFrame(MINPageTypeMappingFragment.class);
        assertEquals("m1_showroom", map.albumItem.itemGUID);
        assertEquals(40.7033, map.albumItem.mapData.centerLat, 1e-6);
        back();

        tap("m1_navigate");
        shownInContentFrame(MINPageTypeMappingFragment.class);
        // Following the navigate item switches to the page tagged m1_map and moves the drawer's
        // checked entry to the page named Places.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("m1_map"));
        assertEquals("Places", ((MINPageDefinition) activity.mDrawerList.getItemAtPosition(activity.mDrawerList.getCheckedItemPosition())).pageName);
    }

    @Test
    public void whiteboardOpensOnItsBoardAndTheDrawingIsSavedBack() throws Exception {
        launchToFirstPage();
        // The thumbnail bytes are kept from before the edit so the test can show afterwards that
        // it was redrawn.
        byte[] thumbnail = Files.readAllBytes(contentFile("board_thumb.png").toPath());
        tap("m1_whiteboard");
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MINPageTypeGridFragment.WHITEBOARD_REQUEST_CODE, opened.requestCode & 0xffff);
        assertEquals(contentFile("board.png").getPath(), opened.intent.getStringExtra("WhiteboardURL"));
        MINWhiteboardActivity whiteboard = Robolectric.buildActivity(MINWhiteboardActivity.class, opened.intent).setup().get();
        assertEquals("Whiteboard", whiteboard.getTitle().toString());
        ViewGroup layout = (ViewGroup) ((ViewGroup) whiteboard.findViewById(android.R.id.content)).getChildAt(0);
        View board = layout.getChildAt(0);
        // A down, move and up at 0, 10 and 20 ms draws one stroke from (10,10) through (100,100)
        // to (150,60).
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 60, 0));
        ((ViewGroup) layout.getChildAt(1)).getChildAt(1).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(whiteboard).getResultCode());
        Intent result = shadowOf(whiteboard).getResultIntent();
        assertFalse(result.getBooleanExtra("WhiteboardNew", true));
        File drawing = new File(result.getStringExtra("WhiteboardURL"));
        // The activity returns its drawing in a file other than board.png.
        assertFalse(drawing.equals(contentFile("board.png")));
        // Passing the result back to the grid activity must copy the drawing's bytes into
        // board.png and rewrite the thumbnail.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
        assertArrayEquals(Files.readAllBytes(drawing.toPath()), Files.readAllBytes(contentFile("board.png").toPath()));
        assertFalse(Arrays.equals(thumbnail, Files.readAllBytes(contentFile("board_thumb.png").toPath())));
    }

    /** The threads of the app's timers, the grid page's server check among them. */
    private static int timerThreads() throws Exception {
        Thread.sleep(200); // a cancelled timer's thread takes a moment to end
        int count = 0;
        // java.util.Timer names its threads "Timer-" followed by a serial number, so this counts
        // every timer thread in the JVM, not only the grid's.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
                count++;
        return count;
    }

    @Test
    public void leftGridPageEndsItsServerCheckAndDownloadEventsOnceItsDownloadsEnd() throws Exception {
        launchToFirstPage();
        final MINPageTypeGridFragment grid = MINPageTypeGridFragment.getSharedInstance();
        // Only changes from this baseline are asserted, because timers from other code may exist.
        int timers = timerThreads();
        // A shortcut opens over the grid; back on the grid, its view is made again
        tap("m1_shortcut");
        back();
        assertEquals(timers, timerThreads());

        // Another page chosen while a download of the grid runs
        tap("m1_photo");
        // Showing page 1 while the photo is still downloading leaves the grid page with a download
        // running.
        showPage(1);
        runUntilSavedAsDownloaded("m1_photo");
        // Once that download ends, the left grid must be unregistered from the EventBus and its
        // timer's thread must be gone, leaving one timer fewer than the baseline.
        assertFalse(EventBus.getDefault().isRegistered(grid));
        assertEquals(timers - 1, timerThreads());
    }

    private Object shownInContentFrame(final Class<?> type) throws Exception {
        // Polls until the content frame holds a fragment of the given type, then returns that
        // fragment.
        runUntil(type.getSimpleName() + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            }
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void back() throws Exception {
        // Pops the back stack at once, then waits until the grid fragment is back in the content
        // frame.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shownInContentFrame(MINPageTypeGridFragment.class);
    }
}
