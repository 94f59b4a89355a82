/*
 * Drives the sample market's HTML page through the shared page harness. On the first visit the
 * page downloads the site's zip, expands it into a site folder beside the download and deletes the
 * archive, and the WebView then loads the index page. The menu items act on the WebView's history,
 * reload it and share its current URL, and later visits reuse the expanded folder. The second test
 * stops the content server before the visit, checks the failure alert, and then restarts the
 * server on the same port so the next visit downloads the site.
 */
package com.eltatia.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;

import com.eltatia.mi_master.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "Brochure" HTML page of the sample market: its zip site.zip holds index.html and about.html. */
public class HTMLPageTest extends PageRun {

    @Test
    public void firstVisitDownloadsAndUnzipsThenBackForwardRefreshAndShare() throws Exception {
        launchToFirstPage();
        showPage(1);
        // Keeps the download's progress dialog. Later checks compare against this same instance to
        // prove that no second download started.
        Dialog progress = dialogTitled(R.string.downloading_html_file, null);
        // The zip expands into a folder named site under the market's content directory on the
        // device, and the zip itself must be gone afterwards.
        String site = MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice + "/site";
        WebView webView = webViewShowing(1, R.id.viewer_webview, "file:" + site + "/index.html");
        assertFalse(progress.isShowing());
        assertTrue(new File(site, "about.html").exists());
        assertFalse(new File(site + ".zip").exists());

        // The user follows a link to about.html (the WebView's part), then uses the menu.
        shadowOf(webView).pushEntryToHistory("file:" + site + "/index.html");
        // Pushing both entries gives the WebView a history to go back over. finishLoading then
        // makes about.html the current URL, which the share text must end with.
        shadowOf(webView).pushEntryToHistory("file:" + site + "/about.html");
        finishLoading(webView, "file:" + site + "/about.html");
        clickMenuItem(R.id.webview_back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        clickMenuItem(R.id.webview_forward);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        clickMenuItem(R.id.webview_refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(shareText().endsWith(" file:" + site + "/about.html"));
        assertEquals("text/plain", shareIntent().getType());

        // A later visit shows the expanded site without downloading it again.
        showPage(0);
        // Leaving for page 0 and coming back makes the page load again. The latest dialog is still
        // the first progress dialog, which shows that none was shown this time.
        showPage(1);
        webViewShowing(1, R.id.viewer_webview, "file:" + site + "/index.html");
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedDownloadIsReportedAndPageStaysUsable() throws Exception {
        launchToFirstPage();
        // With the server stopped, the download request cannot connect.
        server.stop();
        showPage(1);
        Dialog progress = dialogTitled(R.string.downloading_html_file, null);
        final String message = activity.getString(R.string.unable_to_download_html_file);
        // The failure arrives asynchronously, so the test polls until an alert is showing with the
        // expected message.
        runUntil("download failure reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest instanceof AlertDialog && latest.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) latest).getMessage()));
            }
        });
        assertFalse(progress.isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Once the server answers again, the next visit of the page downloads it.
        server = ContentServer.start(java.net.URI.create(server.getBaseURL()).getPort(), serverRoot());
        // The server was restarted on the port parsed from its old base URL, so the URLs the app
        // already holds reach it again. Leaving and returning makes the page try the download
        // again.
        showPage(0);
        showPage(1);
        webViewShowing(1, R.id.viewer_webview,
                "file:" + MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice + "/site/index.html");
    }
}
