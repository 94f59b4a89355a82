/*
 * Shows a web page inside a fragment of the main activity, with back, forward, refresh and share
 * actions in the action bar. The page name and a tokenized URL arrive as arguments. onCreateView
 * swaps the action bar title to the page name, and initializePage resolves the URL's tokens, sets
 * up the WebView and loads it unless the network is unreachable. The mWebViewDownloadInProgress
 * flag ties the action bar progress indicator to page loading across initializePage, the
 * page-finished callback, menu preparation and onDestroy. On detach the previous title comes back
 * and the drawer indicator is switched on again, as it also is on home or back.
 */
package com.eltatia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.eltatia.mi_master.R;

//-------------------------------
public class MINViewerWebFragment extends Fragment
{
    private final String TAG = this.getClass().getSimpleName();

    //===================
    private View pageView;
    /**
     * Set in onAttach, which runs before onCreateView, so initializePage can already use it. It is
     * cleared in onDetach, and each use checks for null.
     */
    private ActionBarActivity mActionBarActivity;
    private ActionBar mActionBar;
    /**
     * Title captured when the view is created and put back in onDetach.
     */
    private String prevTitle;
    private ShareActionProvider mWebViewActionProvider;

    //==================================================
    private String pageName;
    private String viewerURL;
    /**
     * URL with its tokens replaced. It is kept so refresh can load it again when the WebView has
     * no current URL.
     */
    private String detokenizedURL;
    private WebView webView;

    //==================================================
    private boolean mWebViewDownloadInProgress = false;

    //==================================================
    public static final String kPageName = "PageName";
    /**
     * Together with kPageName, these are the argument keys. onCreateView reads both from
     * getArguments() without a null check, so the arguments bundle must be set.
     */
    public static final String kViewerURL = "ViewerURL";

    //==================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps its fields across configuration changes. onCreateView, and
        // with it initializePage, still runs again for each new view and loads the page anew.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        pageView = inflater.inflate(R.layout.viewer_webview_fragment, container, false);

        //read the page name and the viewer URL from the arguments
        pageName = this.getArguments().getString(kPageName);
        viewerURL = this.getArguments().getString(kViewerURL);

        //-------------------
        //setup the action bar and set the title to the page name
        mActionBar = MINMainActivity.getSharedInstance().getSupportActionBar();

        // Expects the action bar to already have a title, since toString is called on it directly.
        prevTitle = mActionBar.getTitle().toString();

        mActionBar.setTitle(pageName);

        //-------------------
        initializePage();

        //-------------------
        return pageView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActionBarActivity = (ActionBarActivity) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // mActionBar is set only in onCreateView. It is used below to put the previous title back,
        // so the view must have been created before detach.
        mActionBarActivity = null;

        //restore the previous title
        mActionBar.setTitle(prevTitle);
        //show the top drawer icon when this fragment is exited
        MINMainActivity.getSharedInstance().mDrawerToggle.setDrawerIndicatorEnabled(true);

    }

    @Override
    public void onDestroy()
    {
        if (mActionBarActivity != null)
            mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
        mWebViewDownloadInProgress = false;
        super.onDestroy();
    }

    //==================================================
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation anim = null;

        // A zero resource ID means no custom animation, and null lets the framework use its
        // default.
        if (nextAnim == 0)
            return anim;
        else
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            // Once the transition animation ends, a drawer still open on the start edge is closed.
            @Override
            public void onAnimationEnd(Animation animation)
            {
                //close the drawer if it is still open once the animation has ended
                if (MINMainActivity.getSharedInstance().mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    MINMainActivity.getSharedInstance().mDrawerLayout.closeDrawer(MINMainActivity.getSharedInstance().mDrawerList);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        return anim;
    }

    //==================================================
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.webview_menu, menu);
        MenuItem webViewShareMenuItem = menu.findItem(R.id.webview_share);

        mWebViewActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(webViewShareMenuItem);
        // Starts with an empty URL, so until a page finishes the shared text is the share content
        // string followed by a space. onPageFinished later replaces it with the loaded URL.
        setWebViewShareIntent("");

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MINMainActivity activity = (MINMainActivity) getActivity();
        // The host activity must be MINMainActivity, or this cast fails.
        boolean drawerIsOpen = activity.mDrawerLayout.isDrawerOpen(activity.mDrawerList);

        // While the drawer is open, all four web actions and the progress indicator are hidden.
        // Closing it shows the actions again and brings the indicator back only if a load is still
        // running.
        if (drawerIsOpen)
        {
            menu.findItem(R.id.webview_back).setVisible(false);
            menu.findItem(R.id.webview_forward).setVisible(false);
            menu.findItem(R.id.webview_refresh).setVisible(false);
            menu.findItem(R.id.webview_share).setVisible(false);
            //hide the progress indicator while the drawer is open
            if (mActionBarActivity != null)
                mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
        } else
        {
            menu.findItem(R.id.webview_back).setVisible(true);
            menu.findItem(R.id.webview_forward).setVisible(true);
            menu.findItem(R.id.webview_refresh).setVisible(true);
            menu.findItem(R.id.webview_share).setVisible(true);
            //show the progress indicator again if the page is still loading
            if (mWebViewDownloadInProgress)
            {
                if (mActionBarActivity != null)
                    mActionBarActivity.setSupportProgressBarIndeterminateVisibility(true);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                //capture the home action and process as if the hardware back button was pressed
                MINMainActivity.getSharedInstance().mDrawerToggle.setDrawerIndicatorEnabled(true);
                // Home is treated like the hardware back button: after the drawer indicator is
                // re-enabled, control passes to the activity's back handling.
                getActivity().onBackPressed();
                break;
            //--------------------
            case R.id.webview_back:
                if (webView != null)
                    webView.goBack();
                break;
            //--------------------
            case R.id.webview_forward:
                if (webView != null)
                    webView.goForward();
                break;
            //--------------------
            case R.id.webview_refresh:
                if (webView != null)
                {
                    String currentURL = webView.getUrl();
                    // Without a current URL, as after starting offline when nothing was loaded,
                    // refresh loads the resolved URL instead of reloading.
                    if (StringUtils.isNullOrBlank(currentURL))
                        webView.loadUrl(detokenizedURL);
                    else
                        webView.reload();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Not a Fragment override. It re-enables the drawer indicator and always returns true.
     */
    public boolean onBackPressed()
    {
        //make the top drawer icon be shown when this fragment is exiting
        MINMainActivity.getSharedInstance().mDrawerToggle.setDrawerIndicatorEnabled(true);
        return true;
    }

    private void setWebViewShareIntent(String urlString)
    {
        // Does nothing until the share action provider exists and the fragment is attached. Both
        // menu creation and a finished page call this, in whichever order they happen.
        if (mWebViewActionProvider != null && mActionBarActivity != null)
        {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, mActionBarActivity.getString(R.string.webview_share_subject));
            String contentString = getString(R.string.webview_share_content) + " " + urlString;
            intent.putExtra(Intent.EXTRA_TEXT, contentString);

            mWebViewActionProvider.setShareIntent(intent);

            Log.d(TAG, "setWebViewShareIntent: " + contentString);
        }
    }

    //==================================================
    private void initializePage()
    {
        webView = (WebView) pageView.findViewById(R.id.viewer_webview);

        //show the progress indicator while the page loads
        if (mActionBarActivity != null)
            mActionBarActivity.setSupportProgressBarIndeterminateVisibility(true);
        // The flag is raised before the load begins, so onPrepareOptionsMenu can restore the
        // indicator if the drawer opens and closes mid-load. The URL is then resolved through
        // convertTokenizedString, and the result is both loaded and kept for refresh.
        mWebViewDownloadInProgress = true;

        //de-tokenize the viewerURL string
        //this will make sure that all of the global variables get properly changed into their stored string values
        detokenizedURL = MINAppConfiguration.getSharedInstance().convertTokenizedString(viewerURL);

        //keep navigation inside the web view and update the share intent when a page has loaded
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false lets the WebView load each clicked link itself instead of
                // passing it to another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                if (mActionBarActivity != null)
                    mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
                // Clears the flag and points the share intent at the URL just loaded.
                // onPageStarted only calls the superclass, so later navigations within the WebView
                // do not raise the indicator or the flag again.
                mWebViewDownloadInProgress = false;

                setWebViewShareIntent(url);
            }
        });
        // JavaScript is turned on for the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);

        //if network is not reachable, indicate this to the user
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        // When offline, the progress state is cleared, a long toast shows the network-unreachable
        // message, and no URL is loaded. The WebView stays empty until refresh loads the resolved
        // URL.
        if (!appConfig.isNetworkReachable())
        {
            if (mActionBarActivity != null)
                mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
            mWebViewDownloadInProgress = false;
            Context context = MINApplication.getAppContext().getApplicationContext();
            String text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        } else
            webView.loadUrl(detokenizedURL);
    }
}
