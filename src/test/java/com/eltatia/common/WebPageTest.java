/*
 * Checks the web pages of the sample markets under Robolectric: each test launches, shows a page,
 * waits for its WebView to load the expected URL and then checks the share text or the login
 * steps. The SSO test swaps in ShadowPostingWebView to record what WebView.postUrl posts. It
 * restarts the content server on the same port over a copy with an edited users table and logs in
 * as a market two user. That page stays INVISIBLE while the login form is posted and becomes
 * VISIBLE once the page URL has loaded after it.
 */
package com.eltatia.common;

import android.view.View;
import android.webkit.WebView;

import com.eltatia.mi_master.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;

/** The web pages of the sample markets: "Welcome" and "Social" of market one, "Portal" (with SSO) of market two. */
public class WebPageTest extends PageRun {

    /** Robolectric's WebView shadow keeps no record of a POST: this one keeps the last. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * URL of the last postUrl call on this WebView, null until one is made.
         */
        String postedURL;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedURL = url;
            // Decoded with the default charset; a URL-encoded form body is plain ASCII.
            postedData = new String(postData);
        }
    }

    @Test
    public void webPageLoadsPageURLWithTheUsersValuesAndSharesItAsText() throws Exception {
        launchToFirstPage();
        showPage(2);
        // Expected URL for user demo, with the space in the city value left as it is.
        String url = server.getBaseURL() + "/web/welcome.html?user=demo&city=New York";
        finishLoading(webViewShowing(2, R.id.page_webview, url), url);
        // The share text is the localized prefix, a space and the URL.
        assertEquals(activity.getString(R.string.webview_share_content) + " " + url, shareText());
        assertEquals("text/plain", shareIntent().getType());
    }

    @Test
    public void twitterPageShowsItsAlternativeURLAndSharesItAsText() throws Exception {
        launchToFirstPage();
        // Page 4 is the Social page, whose WebView has the id webview, not page_webview.
        showPage(4);
        String url = server.getBaseURL() + "/web/social.html";
        finishLoading(webViewShowing(4, R.id.webview, url), url);
        assertEquals(activity.getString(R.string.webview_share_content) + " " + url, shareText());
        assertEquals("text/plain", shareIntent().getType());
    }

    @Test
    @Config(shadows = ShadowPostingWebView.class)
    public void webPageWithSSOPostsTheLoginFormFirst() throws Exception {
        // Jo's password holds characters that a form body must encode
        Path users = servedCopy().resolve("data/users.json");
        // Changes jo's stored password in the copy's users table before a new server is started
        // over that copy.
        Files.write(users, new String(Files.readAllBytes(users), StandardCharsets.UTF_8)
                .replace("\"jo123\"", "\"jo&co 123\"").getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The new server uses the old port, so the base URL that the app and the assertions use
        // stays the same.
        server = ContentServer.start(URI.create(server.getBaseURL()).getPort(), served);
        // Sets AppID before launch, so the app starts on sample_app without asking.
        preferences().edit().putString("AppID", "sample_app").commit();
        launch();
        logIn(R.string.enter_username_and_password, "jo", "jo&co 123");
        runUntilFirstPage();
        assertEquals("market_two", MINAppConfiguration.getSharedInstance().currentMarket.marketDefinition.marketGUID);

        showPage(2);
        WebView webView = (WebView) page(2).getView().findViewById(R.id.page_webview);
        ShadowPostingWebView shadow = Shadow.extract(webView);
        // The fields are compared as sets because their order in the body is not fixed; form
        // encoding turns & into %26 and the space into +.
        assertEquals(server.getBaseURL() + "/api/login", shadow.postedURL);
        assertEquals(new HashSet<String>(Arrays.asList("username=jo", "password=jo%26co+123")),
                new HashSet<String>(Arrays.asList(shadow.postedData.split("&"))));
        // The view stays hidden until the login POST and the page after it have both loaded.
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Finishing the POST's load makes the app load jo's page URL, and finishing that load
        // shows the view.
        finishLoading(webView, shadow.postedURL);
        String pageURL = server.getBaseURL() + "/web/welcome.html?user=jo";
        assertEquals(pageURL, shadow.getLastLoadedUrl());
        finishLoading(webView, pageURL);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
