package com.eltatia.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The page-type tests' part of the harness: pages chosen as the drawer does, the action bar's menu, the share. */
public abstract class PageRun extends AppRun {

    protected Fragment page(int position) {
        String tag = MINAppConfiguration.getSharedInstance().currentPageArray.get(position).pageGUID;
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Chooses the page in the drawer and waits until its fragment shows. */
    protected Fragment showPage(final int position) throws Exception {
        activity.onItemSelected(position, position);
        runUntil("page " + position + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(position) != null && page(position).getView() != null;
            }
        });
        return page(position);
    }

    /** Waits until the WebView of the page shown at the position has been told to load the URL. */
    protected WebView webViewShowing(final int position, final int webViewId, final String url) throws Exception {
        runUntil("web view loads " + url, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                WebView webView = (WebView) page(position).getView().findViewById(webViewId);
                return url.equals(shadowOf(webView).getLastLoadedUrl());
            }
        });
        return (WebView) page(position).getView().findViewById(webViewId);
    }

    /** The WebView's part: Robolectric's WebView loads nothing, so the test tells its client a page finished. */
    protected void finishLoading(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    protected Menu actionBarMenu() {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Taps the item of the action bar's menu once the shown page has put it there. */
    protected void clickMenuItem(final int itemId) throws Exception {
        runUntil("menu item " + itemId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MenuItem item = actionBarMenu().findItem(itemId);
                return item != null && item.isVisible();
            }
        });
        actionBarMenu().performIdentifierAction(itemId, 0);
    }

    /** The intent the share item of the action bar would send (kept by the support library's non-public model). */
    protected Intent shareIntent() throws Exception {
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        return ReflectionHelpers.<Intent>callInstanceMethod(model, "getIntent");
    }

    /** The text the share item of the action bar would send. */
    protected String shareText() throws Exception {
        return shareIntent().getStringExtra(Intent.EXTRA_TEXT);
    }
}
