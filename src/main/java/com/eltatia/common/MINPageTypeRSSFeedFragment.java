/*
 * Shows a page of the current market as a list of feed entries and opens a tapped entry in a web
 * viewer page. onCreateView resolves the page definition from the "item_id" argument and calls
 * initializePage, which binds a new RSSFeedAdapter to the list view and shows the progress
 * indicator. loadFinished is the counterpart that hides the indicator again and points the share
 * intent at the feed URL. The fragment registers itself with the main activity for drawer events,
 * shows or hides the refresh item to match the drawer state, and opens a timed analytics event in
 * onCreateView that it closes in onDetach.
 */
package com.eltatia.common;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.eltatia.mi_master.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

//noinspection UnusedDeclaration
public class MINPageTypeRSSFeedFragment extends Fragment implements MINMainActivity.NavigationDrawerFragmentListener {

    //============================================================================================
	// region Constants
	//============================================================================================

    private final String TAG = getClass().getSimpleName();

	// endregion

    //============================================================================================
    // region Fields & Properties
    //============================================================================================

    private ActionBarActivity mActionBarActivity;
    /**
     * Captured in onCreateOptionsMenu; setOptionMenuItems dereferences it without a null check, so
     * that method relies on the menu having been created first.
     */
    private Menu mMenu;

    /**
     * Taken from the webview_share item of the inflated menu; until the menu exists it is null and
     * setWebViewShareIntent does nothing.
     */
    private ShareActionProvider mWebViewActionProvider;

    /**
     * Root view from onCreateView; initializePage finds the list view inside it, so a refresh
     * depends on this view having been created.
     */
    private View pageView;

    /**
     * Resolved only while null; because the instance is retained, a view recreated later reuses
     * the same definition instead of looking it up again.
     */
    private MINPageDefinition pageDefinition;

    // endregion

    //============================================================================================
    // region Lifecycle
    //============================================================================================

    public MINPageTypeRSSFeedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields across activity recreation, while onAttach still
        // runs with the new activity and replaces mActionBarActivity.
        setRetainInstance(true);
        // Without this flag the framework would not call onCreateOptionsMenu and
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the root view
        pageView = inflater.inflate(R.layout.page_rssfeedview_fragment, container,false);

        if (pageDefinition == null) {
            // The id arrives as a string and is parsed with Integer.valueOf, so "3" looks up entry
            // 3 of the market's pageArray; a non-numeric value throws NumberFormatException.
            if (getArguments().containsKey("item_id")) {
                pageDefinition = MINAppConfiguration.getSharedInstance().currentMarket.pageArray.get(Integer.valueOf(
                        getArguments().getString("item_id")));
            }
            // A weak reference lets the shared page definition reach this fragment without keeping
            // it alive after the fragment is gone.
            pageDefinition.weakFragment = new WeakReference<Fragment>(this);
        }

        // Runs on every view creation, so each new view gets a fresh adapter and the feed is
        // loaded again.
        initializePage();

        WeakHashMap<String, String> params = new WeakHashMap<String, String>();
        params.put("Page Name", pageDefinition.pageName);
        // Passing true starts a timed event; onDetach ends it under the same "Page View - " name,
        // so both places must build the name identically.
        FlurryAgent.logEvent("Page View - " + pageDefinition.pageName, params, true);

        return pageView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not an ActionBarActivity; the
        // next statement makes this fragment the activity's drawer listener.
        mActionBarActivity = (ActionBarActivity)activity;
        // we listen for navigationDrawer events
        MINMainActivity.getSharedInstance().navigationDrawerFragmentListener = this;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that callbacks arriving after detach skip the progress indicator, since every
        // use of this field checks for null.
        mActionBarActivity = null;

        WeakHashMap<String, String> params = new WeakHashMap<String, String>();
        params.put("Page Name", pageDefinition.pageName);
        FlurryAgent.endTimedEvent("Page View - " + pageDefinition.pageName, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // endregion

    //============================================================================================
    // region Navigation Events
    //============================================================================================

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim = null;

        // A zero resource id means no transition animation was requested, and returning null
        // leaves the framework default in place.
        if (nextAnim == 0) {
            anim = null;
        } else {
            // The listener below closes the drawer only after the page transition ends, so the
            // drawer does not slide shut during the transition.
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
        // Both drawer callbacks defer to the shared isDrawerOpen flag rather than to which
        // callback fired.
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
        // Kept so setOptionMenuItems can change item visibility later, when drawer events arrive
        // outside the menu callbacks.
        mMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.rss_feed_menu, menu);
        mWebViewActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.webview_share));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        setOptionMenuItems();

        super.onPrepareOptionsMenu(menu);
    }

    private void setOptionMenuItems() {
        // While the drawer is open the progress indicator and the refresh item are hidden; once it
        // closes the refresh item reappears, but the indicator is not restored.
        if (MINMainActivity.getSharedInstance().isDrawerOpen)
        {
            if (mActionBarActivity != null)
                mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);

            // findItem returns null when the inflated menu has no refresh item, hence the check in
            // both branches.
            MenuItem refreshMenuItem = mMenu.findItem(R.id.refreshRSSFeed);
            if (refreshMenuItem != null) {
                refreshMenuItem.setVisible(false);
            }
        }
        else {
            MenuItem refreshMenuItem = mMenu.findItem(R.id.refreshRSSFeed);
            if (refreshMenuItem != null) {
                refreshMenuItem.setVisible(true);
            }
        }
    }

    /**
     * Handle menu selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refreshRSSFeed:
                // A refresh reruns initializePage, which replaces the list adapter instead of
                // updating the existing one.
                initializePage();
                break;
        }
        // Every item, handled or not, falls through to the superclass and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the share intent of the share action provider to the given URL.
     */
    private void setWebViewShareIntent(String urlString) {

        // Needs both the provider, which exists after onCreateOptionsMenu, and an attached
        // activity for the subject string.
        if (mWebViewActionProvider != null && mActionBarActivity != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mActionBarActivity.getString(R.string.webview_share_subject));

            // The shared text is the configured content string, one space, then the URL.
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

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        // When offline only a toast is shown: the list keeps whatever adapter it had and no
        // progress indicator appears.
        if (appConfig.isNetworkReachable() == false) {
            // The toast uses the application context, so it does not depend on this fragment still
            // having an activity.
            Toast toast = Toast.makeText(MINApplication.getAppContext().getApplicationContext(), MINMainActivity.getSharedInstance().getString(R.string.network_unreachable),
                    Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            if (mActionBarActivity != null)
                mActionBarActivity.setSupportProgressBarIndeterminateVisibility(true);

            final ListView listView = (ListView)pageView.findViewById(R.id.page_rss_feed_listview);
            // The adapter receives this fragment, the page's config file name and the activity.
            listView.setAdapter(new RSSFeedAdapter(this, pageDefinition.pageConfigFileName, getActivity()));

            // ListView Clicked item index
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // Getting adapter
                    RSSFeedAdapter rssFeedAdapter = (RSSFeedAdapter)parent.getAdapter();

                    // The click position is used directly as the index into the adapter's
                    // mMessages.
                    Entry entry = rssFeedAdapter.mMessages.get(position);

                    // The drawer indicator is turned off before the detail page is pushed.
                    MINMainActivity.getSharedInstance().mDrawerToggle.setDrawerIndicatorEnabled(false);

                    // Show The Detail Page
                    Bundle arguments = new Bundle();
                    // The detail page receives the entry title as its name and the entry link as
                    // the URL to show.
                    arguments.putString("PageName", entry.title);
                    arguments.putString("ViewerURL", entry.link);

                    MINViewerWebFragment webFragment = new MINViewerWebFragment();
                    webFragment.setArguments(arguments);

                    // Replacing content_frame and adding to the back stack lets Back return to
                    // this list.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, webFragment)
                            .addToBackStack(null)
                            .commit();

                }
            });
        }
    }

    /**
     * Public so it can be called from outside this class; it ends the loading state that
     * initializePage started.
     */
    public void loadFinished(String rssFeedURL) {
        if (mActionBarActivity != null)
            mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
        // The share intent is set only here, so sharing offers the feed URL once a load has
        // finished.
        setWebViewShareIntent(rssFeedURL);

    }

    // endregion
}
