/*
 * Tests the RSS page at drawer position 3. feedShowing opens the page and waits until three rows
 * are laid out, and the tests call it again to wait for the list after a change. The first test
 * checks the first row's texts, its thumbnail download, the placeholder image on the third row,
 * the web viewer opened by a tap and the return with Up. The second test checks that refresh
 * builds a new adapter and that the share intent carries the feed's address as plain text.
 */
package com.eltatia.common;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltatia.mi_master.R;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** The "News" RSS page of the sample market: three entries of feeds/news.xml, two with a thumbnail. */
public class RSSPageTest extends PageRun {

    /**
     * showPage only waits for the fragment's view; the rows come later, once the feed is in, so
     * the count of laid-out children is polled.
     */
    private ListView feedShowing() throws Exception {
        final ListView list = (ListView) showPage(3).getView().findViewById(R.id.page_rss_feed_listview);
        runUntil("three entries listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 3;
            }
        });
        return list;
    }

    @Test
    public void listsEntriesAndOpensOneInTheWebViewer() throws Exception {
        launchToFirstPage();
        final ListView list = feedShowing();
        View first = list.getChildAt(0);
        assertEquals("New market opened", ((TextView) first.findViewById(R.id.textViewRSSFeed)).getText().toString());
        assertEquals("Mon, 15 Jan 2024 09:00:00 GMT", ((TextView) first.findViewById(R.id.textViewRSSFeed2)).getText().toString());
        final ImageView thumbnail = (ImageView) first.findViewById(R.id.imageViewRSSFeed);
        // The thumbnail arrives after the row is drawn; until then its drawable is not a
        // BitmapDrawable.
        runUntil("thumbnail downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnail.getDrawable() instanceof BitmapDrawable;
            }
        });
        ImageView noThumbnail = (ImageView) list.getChildAt(2).findViewById(R.id.imageViewRSSFeed);
        // The third entry has no thumbnail, so its image must come from the logo_rss_feed
        // resource.
        assertEquals(R.drawable.logo_rss_feed, shadowOf(noThumbnail.getDrawable()).getCreatedFromResId());

        list.performItemClick(first, 0, 0);
        runUntil("web viewer shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MINViewerWebFragment;
            }
        });
        View viewer = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The base URL comes from the running test server, so the expected address follows
        // whatever port it uses.
        assertEquals(server.getBaseURL() + "/web/news.html?story=1",
                shadowOf((WebView) viewer.findViewById(R.id.viewer_webview)).getLastLoadedUrl());
        // While the viewer is shown, the title is the entry's title, not the page name.
        assertEquals("New market opened", activity.getSupportActionBar().getTitle());

        // Up closes the viewer and gives the page its title back.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Waits again for page 3 with its three rows, since Up rebuilds what is shown.
        feedShowing();
        assertEquals("News", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void refreshReloadsTheFeedAndShareSendsItsAddress() throws Exception {
        launchToFirstPage();
        ListView list = feedShowing();
        // The adapter is kept to compare by identity: a refresh that reused the same adapter
        // object would fail assertNotSame.
        Object adapter = list.getAdapter();
        clickMenuItem(R.id.refreshRSSFeed);
        feedShowing();
        assertNotSame(adapter, list.getAdapter());
        // The shared text is the webview_share_content string, a space, then the feed's URL.
        assertEquals(activity.getString(R.string.webview_share_content) + " " + server.getBaseURL() + "/feeds/news.xml", shareText());
        assertEquals("text/plain", shareIntent().getType());
    }
}
