/*
 * Shows a web page in a WebView, taking its address from the "AlternativeURL" field of the page's
 * JSON config file after token conversion. initializePage reads that file, installs a
 * WebViewClient and loads the address unless the network is unreachable. While a load runs,
 * mWebViewDownloadInProgress stays true, so setOptionMenuItems can restore the progress indicator
 * when the drawer closes, and each finished page updates the share intent to its URL. The options
 * menu offers back, forward and refresh for the web view. As drawer listener the fragment hides
 * the whole web view menu group while the drawer is open, and it times a page view event from view
 * creation to detach.
 */
package com.eltatia.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.eltatia.mi_master.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

//noinspection UnusedDeclaration
public class MINPageTypeTwitterFragment extends Fragment implements MINMainActivity.NavigationDrawerFragmentListener {

    //============================================================================================
	// region Constants
	//============================================================================================

    private final String TAG = getClass().getSimpleName();

    /**
     * Config key holding the address; optString returns "" when the key is missing.
     */
    private final static String kAlternativeURL = "AlternativeURL";
	// endregion

    //============================================================================================
    // region Fields & Properties
    //============================================================================================

    private ActionBarActivity mActionBarActivity;
    /**
     * Set when initializePage starts a load and cleared when a page finishes, when the network is
     * unreachable, or on destroy; only setOptionMenuItems reads it.
     */
    private boolean mWebViewDownloadInProgress;
    private Menu mMenu;

    private ShareActionProvider mWebViewActionProvider;

    private View pageView;
    /**
     * Found in initializePage, so the menu handlers check it for null in case they run before any
     * view exists.
     */
    private WebView webView;

    /**
     * Kept so refresh can load the configured address again when the web view holds no URL.
     */
    private String detokenizedURL;
    private boolean postCompleted;

    /**
     * Resolved only while null, so the retained instance reuses it when its view is recreated.
     */
    private MINPageDefinition pageDefinition;

    // endregion

    //============================================================================================
    // region Lifecycle
    //============================================================================================

    public MINPageTypeTwitterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the web view reference and the URL fields across activity
        // recreation.
        setRetainInstance(true);
        // Needed for the framework to call this fragment's menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the root view
        pageView = inflater.inflate(R.layout.page_twitterview_fragment,container,false);

        if (pageDefinition == null) {
            // The string id is parsed with Integer.valueOf before the lookup, e.g. "2" reaches
            // entry 2 of pageArray; non-numeric input throws NumberFormatException.
            if (getArguments().containsKey("item_id")) {
                pageDefinition = MINAppConfiguration.getSharedInstance().currentMarket.pageArray.get(Integer.valueOf(
                        getArguments().getString("item_id")));

            }
            // A weak reference lets the page definition point back here without keeping the
            // fragment alive.
            pageDefinition.weakFragment = new WeakReference<Fragment>(this);
        }

        // Runs on every view creation, so each recreated view reads the config again and reloads
        // the page.
        initializePage();


        WeakHashMap<String, String> params = new WeakHashMap<String, String>();
        params.put("Page Name", pageDefinition.pageName);
        // A timed event; onDetach ends it under the same name built from pageName.
        FlurryAgent.logEvent("Page View - " + pageDefinition.pageName, params, true);

        return pageView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException for a host that is not an ActionBarActivity; the next
        // statement registers this fragment for drawer events.
        mActionBarActivity = (ActionBarActivity)activity;
        // we listen for navigationDrawer events
        MINMainActivity.getSharedInstance().navigationDrawerFragmentListener = this;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Later callbacks see null and skip the progress indicator.
        mActionBarActivity = null;

        WeakHashMap<String, String> params = new WeakHashMap<String, String>();
        params.put("Page Name", pageDefinition.pageName);
        // Closes the timed event opened in onCreateView.
        FlurryAgent.endTimedEvent("Page View - " + pageDefinition.pageName, params);
    }

    @Override
    public void onDestroy() {
        // Hides the indicator and clears the flag so a load cut short by destruction leaves no
        // spinner behind.
        if (mActionBarActivity != null)
            mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);

        mWebViewDownloadInProgress = false;
        super.onDestroy();
    }

    // endregion

    //============================================================================================
    // region Navigation Events
    //============================================================================================

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim = null;

        // With no animation resource, null keeps the framework default.
        if (nextAnim == 0) {
            anim = null;
        } else {
            // The listener closes an open drawer only once the transition ends.
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // close the drawer once the page transition has finished
                    if (MINMainActivity.getSharedInstance().mDrawerLayout.isDrawerOpen(Gravity.START) ) {
                        MINMainActivity.getSharedInstance().mDrawerLayout.closeDrawer(MINMainActivity.getSharedInstance().mDrawerList);
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
        }
        return anim;
    }

    @Override
    public void onDrawerOpened() {
        // Menu state is derived from the shared isDrawerOpen flag in both drawer callbacks.
        setOptionMenuItems();
    }

    @Override
    public void onDrawerClosed() {
        setOptionMenuItems();
    }

    // endregion

    //============================================================================================
    // region OptionMenu
    //============================================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored for setOptionMenuItems, which drawer events call outside the menu callbacks.
        mMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.webview_menu, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem webViewShareMenuItem = menu.findItem(R.id.webview_share);
        // Fetch and store ShareActionProvider
        mWebViewActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(webViewShareMenuItem);

        // set an initial share intent with an empty URL
        setWebViewShareIntent("");

        // At this point the placeholder intent carries the content string followed by a single
        // space.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Reapplies the drawer-dependent visibility each time the menu is prepared.
        setOptionMenuItems();

        super.onPrepareOptionsMenu(menu);
    }

    private void setOptionMenuItems() {
        // Open drawer: the indicator is hidden and the whole web view group disappears; closed
        // drawer: the group returns and the indicator is shown again only while a load is still
        // running.
        if (MINMainActivity.getSharedInstance().isDrawerOpen)
        {
            if (mActionBarActivity != null)
                mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);

            mMenu.setGroupVisible(R.id.option_group_webview, false);
        }
        else {
            if (mWebViewDownloadInProgress && mActionBarActivity != null)
                mActionBarActivity.setSupportProgressBarIndeterminateVisibility(true);

            mMenu.setGroupVisible(R.id.option_group_webview, true);
        }
    }

    /**
     * Handle menu selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // The share provider handles the item itself with the intent set earlier, so nothing
            // happens here.
            case R.id.MenuItemShare:
                // a share intent is set per default, so we do nothing here
                break;
            case R.id.webview_back:
                // Back and forward check for a web view because the menu may be used before
                // initializePage has found one.
                if (webView != null) {
                    webView.goBack();
                }
                break;
            case R.id.webview_forward:
                if (webView != null) {
                    webView.goForward();
                }
                break;
            case R.id.webview_refresh:
                if (webView != null) {
                    // WebView.getUrl returns null when nothing has loaded, for example after the
                    // offline path in initializePage; then the configured address is loaded
                    // instead of reloading an empty view.
                    String currentURL = webView.getUrl();

                    if (StringUtils.isNullOrBlank(currentURL) ) {
                        webView.loadUrl(detokenizedURL);
                    } else {
                        webView.reload();
                    }
                }
                break;
            default:
                // Unhandled items return the superclass result directly, and handled items return
                // that same result after their own action.
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the share intent of the share action provider to the given URL.
     */
    private void setWebViewShareIntent(String urlString) {

        // Requires a provider, which exists once the menu is created, and an attached activity for
        // the subject string.
        if (mWebViewActionProvider != null && mActionBarActivity != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mActionBarActivity.getString(R.string.webview_share_subject));

            String contentString = getString(R.string.webview_share_content) + " " + urlString;

            intent.putExtra(Intent.EXTRA_TEXT, contentString);
            mWebViewActionProvider.setShareIntent(intent);

            Log.d(TAG, "setWebViewShareIntent: " + contentString);
        }
    }

    // endregion

    //============================================================================================
    // region Initialize Page
    //============================================================================================

    private void initializePage() {

        // Looked up on each call, so the field always refers to the web view of the current page
        // view.
        webView = (WebView) pageView.findViewById(R.id.webview);

        // the current attribute values from the json file
        File currentJsonFile = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, pageDefinition.pageConfigFileName);

        try {
            // If the file is not valid JSON, the catch below prints the trace and nothing else in
            // this method runs: no client is set, no address is loaded and the progress indicator
            // stays off.
            JSONObject configJSON = new JSONObject(LoadData.GetFileAsString(currentJsonFile));

            String alternativeURL = configJSON.optString(kAlternativeURL, "");

            if (mActionBarActivity != null)
                mActionBarActivity.setSupportProgressBarIndeterminateVisibility(true);

            // Set before the load starts so that a drawer closing mid-load brings the progress
            // indicator back.
            mWebViewDownloadInProgress = true;

            // set detokenized URL that is also used in the refresh function
            detokenizedURL = MINAppConfiguration.getSharedInstance().convertTokenizedString(alternativeURL);

            // we open the links clicked inside the webview, not in an external application

            webView.setWebViewClient(new WebViewClient(){
                // Returning false lets the web view load tapped links itself.
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    return false;
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Each finished page hides the indicator, clears the in-progress flag and
                    // makes the share intent carry the page's own URL, so sharing follows back and
                    // forward navigation too.
                    if (mActionBarActivity != null)
                        mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);

                    mWebViewDownloadInProgress = false;

                    setWebViewShareIntent(url);
                }
            });

            WebSettings webSettings = webView.getSettings();
            // Pages that need scripts only work with JavaScript enabled.
            webSettings.setJavaScriptEnabled(true);

            MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
            // Offline, the progress state set above is undone and only a toast appears; since
            // nothing is loaded, a later refresh falls back to detokenizedURL.
            if (appConfig.isNetworkReachable() == false) {
                if (mActionBarActivity != null)
                    mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);

                mWebViewDownloadInProgress = false;

                Toast toast = Toast.makeText(MINApplication.getAppContext().getApplicationContext(), MINMainActivity.getSharedInstance().getString(R.string.network_unreachable),
                        Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                webView.loadUrl(detokenizedURL);
            }

        } catch (JSONException e) {
            // Only config parsing errors are caught here; other exceptions propagate to the
            // caller.
            e.printStackTrace();
        }
    }

    // endregion
}
