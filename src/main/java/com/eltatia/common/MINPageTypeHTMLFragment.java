/*
 * Shows an HTML page in a WebView, either from a shortcut URL held by an album item or from a zip
 * archive that is downloaded, unpacked under the market content folder and opened from the device.
 * onCreateView resolves the page definition and calls initializePage, which builds the paths and
 * either loads at once or starts a background thread that downloads through
 * MINDownloadFileAsyncTask and unzips, after which loadURL runs on the UI thread. The
 * mWebViewDownloadInProgress flag and the activity's indeterminate progress bar are shared by the
 * loading steps, the WebViewClient callbacks and the options-menu code, which hides the web view
 * menu group while the navigation drawer is open. Each page view is a timed Flurry event that
 * starts in onCreateView and ends in onDetach.
 */
package com.eltatia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.eltatia.mi_master.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the main activity's drawer listener in onAttach, so opening or closing the drawer
 * refreshes this fragment's menu.
 */
public class MINPageTypeHTMLFragment extends Fragment implements MINMainActivity.NavigationDrawerFragmentListener {
    private final String TAG = getClass().getSimpleName();
    private MINPageDefinition pageDefinition;
    /**
     * When set before the view is created, the page is built from this item instead of from the
     * market page array, and its itemType picks the shortcut or zip path.
     */
    public MINAlbumItem albumItem;
    private View pageView;
    private WebView webView;

    private String viewerURL;

    private String zipFileName;
    private String zipFileURL;
    /**
     * Home file name inside the archive, read from the album item or from the page config JSON.
     */
    private String homeFileName;
    private String homeFileURL;
    /**
     * Folder the archive is unpacked into; isHTMLZipFileExpanded and unzipFile both depend on it
     * and on homeFileURL agreeing.
     */
    private String homeFileDirectory;

    private ActionBarActivity mActionBarActivity;

    private ProgressDialog progressDialog;

    private boolean bPageLoaded;

    private Menu mMenu;

    private ShareActionProvider mWebViewActionProvider;

    /**
     * True from the start of initializePage or loadURL until onPageFinished; setOptionMenuItems
     * reads it to bring the spinner back after the drawer closes.
     */
    private boolean mWebViewDownloadInProgress;

    // Keys that make up the config objects
    public static final String kHTMLView = "HTMLView";
    /**
     * Key names read from the page's JSON config file in initializePage.
     */
    public static final String kHomeFileName = "HomeFileName";
    public static final String kZipFileName = "ZipFileName";

    public MINPageTypeHTMLFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps pageDefinition and albumItem across activity re-creation, so
        // onCreateView skips resolving the definition again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.pageView = inflater.inflate(R.layout.page_htmlview_fragment, container, false);

        if (pageDefinition == null) {
            // Check and see if this is being called from an albumItem
            if (albumItem == null) {

                // get the pageName from the bundle
                if (getArguments().containsKey("item_id")) {
                    // The "item_id" argument is a string index into the current market's
                    // pageArray, so "3" selects pageArray.get(3).
                    pageDefinition = MINAppConfiguration.getSharedInstance().currentMarket.pageArray.get(Integer.valueOf(getArguments().getString("item_id")));
                }

                // The definition holds only a weak reference back to this fragment, so it does not
                // keep the fragment alive.
                pageDefinition.weakFragment = new WeakReference(this);
            } else {
                // Album item pages get a fresh definition carrying only the item name, used for
                // the Flurry event names.
                pageDefinition = new MINPageDefinition();
                pageDefinition.pageName = albumItem.getItemName();
            }
        }

        initializePage();

        // Flurry Event
        WeakHashMap<String, String> paramsMap = new WeakHashMap();
        paramsMap.put("Page Name", pageDefinition.pageName);
        // The event name includes the page name; onDetach must build the same name to end this
        // timed event.
        FlurryAgent.logEvent("Page View - " + pageDefinition.pageName, paramsMap, true);

        return pageView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be an ActionBarActivity, or this cast throws; the reference
        // drives the title-bar spinner until onDetach clears it.
        mActionBarActivity = (ActionBarActivity) activity;
        // Only one listener is held, so the most recently attached fragment receives drawer
        // callbacks.
        MINMainActivity.getSharedInstance().navigationDrawerFragmentListener = this;
    }

    @Override
    public void onDetach() {
        // Turns the spinner off so it does not keep running after this page has left.
        if (mActionBarActivity != null)
            mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
        mWebViewDownloadInProgress = false;
        super.onDetach();
        mActionBarActivity = null;

        // Allow toggle as hamburger icon
        MINMainActivity.getSharedInstance().mDrawerToggle.setDrawerIndicatorEnabled(true);


        // Flurry Event
        WeakHashMap<String, String> paramsMap = new WeakHashMap();
        paramsMap.put("Page Name", pageDefinition.pageName);
        // Ends the timed event started in onCreateView under the matching name.
        FlurryAgent.endTimedEvent("Page View - " + pageDefinition.pageName, paramsMap);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;

        // A zero nextAnim means no transition resource was given, so null keeps the default
        // behaviour.
        if (nextAnim == 0) {
            anim = null;
        } else {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                // The drawer is closed only once the incoming page has finished animating in.
                public void onAnimationEnd(Animation animation) {
                    // If the nav drawer is open, close it.
                    if (MINMainActivity.getSharedInstance().mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        MINMainActivity.getSharedInstance().mDrawerLayout.closeDrawer(MINMainActivity.getSharedInstance().mDrawerList);
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        return anim;
    }

    /**
     * Works out homeFileURL for one of three sources (shortcut item, HTML album item or page
     * config file), then loads at once if nothing needs fetching, or shows a progress dialog and
     * downloads or unzips in the background before loading.
     */
    private void initializePage() {

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        // Get the view elements
        this.webView = (WebView) pageView.findViewById(R.id.viewer_webview);

        // onAttach runs before onCreateView, so the activity is normally set here and the spinner
        // shows while the page is prepared.
        if (mActionBarActivity != null)
            mActionBarActivity.setSupportProgressBarIndeterminateVisibility(true);
        mWebViewDownloadInProgress = true;

        try {

            String fileOnDevice = "";
            String fileOnServer = "";

            // A shortcut item carries a full URL, so no archive paths are built and nothing is
            // downloaded.
            if ((albumItem != null) && albumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT")) {
                this.homeFileURL = this.albumItem.itemHTML_URL;
            } else if ((albumItem != null) && albumItem.itemType.equalsIgnoreCase("TYPE_HTML")) {
                this.homeFileName = this.albumItem.itemHTML_FileName;
                this.zipFileName = this.albumItem.itemFileName;

                // The archive is unpacked into a folder under the device content directory whose
                // name comes from zipFileName with its extension removed, and homeFileURL is that
                // folder plus the home file name.
                String zipFileDirName = MINFileUtils.stringByDeletingPathExtension(this.zipFileName);
                this.zipFileURL = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, this.homeFileName);
                this.homeFileDirectory = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, zipFileDirName);
                this.homeFileURL = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, zipFileDirName);
                this.homeFileURL = MINFileUtils.stringByAppendingPathComponent(this.homeFileURL, this.homeFileName);

                // The archive keeps the same file name on the server and on the device; only the
                // base directory differs.
                fileOnServer = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnServer, this.zipFileName);
                fileOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, this.zipFileName);
            } else {
                // Build a configFile URL
                File configFile = new File(appConfig.currentMarketDirectoryOnDevice, pageDefinition.pageConfigFileName);

                // Now read this file
                JSONObject viewJSONObject = new JSONObject(LoadData.GetFileAsString(configFile));
                // optString with an empty default means a missing key yields an empty name instead
                // of throwing; a malformed config file throws JSONException, which is caught at
                // the end of this method.
                this.homeFileName = viewJSONObject.optString(kHomeFileName, "");
                this.zipFileName = viewJSONObject.optString(kZipFileName, "");

                String zipFileDirName = MINFileUtils.stringByDeletingPathExtension(this.zipFileName);
                this.zipFileURL = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, this.homeFileName);
                this.homeFileDirectory = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, zipFileDirName);
                this.homeFileURL = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, zipFileDirName);
                this.homeFileURL = MINFileUtils.stringByAppendingPathComponent(this.homeFileURL, this.homeFileName);

                fileOnServer = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnServer, this.zipFileName);
                fileOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, this.zipFileName);
            }


            this.bPageLoaded = false;

            // Check to see if the zip file has already been expanded
            if (((albumItem != null) && albumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT")) || isHTMLZipFileExpanded()) {
                // A shortcut, or an archive whose home file already exists, loads straight away
                // with no dialog.
                loadURL();
            } else {

                // Configure the progress dialog
                this.progressDialog = new ProgressDialog(MINMainActivity.getSharedInstance());
                this.progressDialog.setTitle(MINMainActivity.getSharedInstance().getString(R.string.downloading_html_file));
                // The dialog cannot be cancelled by the user; it closes only when unpacking ends
                // or the download fails.
                this.progressDialog.setCancelable(false);
                this.progressDialog.setIndeterminate(false);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                this.progressDialog.show();

                // Final copies so the anonymous Runnable below can capture them.
                final String finalFileOnDevice = fileOnDevice;
                final String finalFileOnServer = fileOnServer;

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        File file = new File(finalFileOnDevice);
                        // An archive already on the device is unpacked without downloading again.
                        if (file.exists()) {
                            // Check to see if we can unzip it
                            unzipFile(finalFileOnDevice);
                        } else {
                            // A fresh UUID tags this download job in the callbacks.
                            UUID zipDownloadGUID = UUID.randomUUID();
                            MINDownloadFileAsyncTask downloadZipFileAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), zipDownloadGUID, finalFileOnServer, finalFileOnDevice, new AsyncFileDownloadResponse() {
                                @Override
                                public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {
                                    // Integer percentage, for example 512000 of 2048000 bytes
                                    // gives 25; a total of -1 means the size is unknown, and the
                                    // bar switches to indeterminate.
                                    final long dl_progress = (100 * bytesDownloaded) / totalBytes;

                                    if (totalBytes == -1) {
                                        progressDialog.setIndeterminate(true);
                                    } else {
                                        progressDialog.setIndeterminate(false);
                                        progressDialog.setProgress((int) dl_progress);
                                    }
                                }

                                @Override
                                public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {
                                    // On failure the dialog closes and an alert is shown whose
                                    // button only dismisses it, so no page is loaded.
                                    if (!bDownloadedSuccessfully) {
                                        Log.d(TAG, "Unable to download zip file: " + fileOnServer);
                                        progressDialog.dismiss();
                                        new AlertDialog.Builder(MINMainActivity.getSharedInstance()).setMessage(R.string.unable_to_download_html_file).setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                                    } else {
                                        // On success the downloaded archive path is handed to
                                        // unzipFile, which loads the page once the files are
                                        // unpacked.
                                        unzipFile(fileOnDevice);
                                    }
                                }
                            });
                            downloadZipFileAsyncTask.execute();
                        }
                    }
                }).start();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the dialog to an indeterminate "expanding" state, unpacks fileOnDevice into
     * homeFileDirectory on a new thread, then loads the page on the UI thread and dismisses the
     * dialog.
     */
    private void unzipFile(final String fileOnDevice) {
        // Called from a background thread when the zip is already on the device, so the dialog is
        // changed on the UI thread.
        MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.setMessage(MINMainActivity.getSharedInstance().getString(R.string.downloading_expanding_files));
                    progressDialog.setIndeterminate(true);
                    // Setting 100 shows the download step as complete while unpacking runs.
                    progressDialog.setProgress(100);
                }
            }
        });

        // Unpacking runs off the UI thread because it is file I/O of unknown size.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Attempting to unzip HTML file download: " + new File(fileOnDevice).getName());
                    // Unzip the file into the right directory

                    MINFileUtils.unzipFile(fileOnDevice, homeFileDirectory);

                    // Load the URL on the UI thread
                    MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // WebView calls must run on the UI thread, so the load is posted
                            // there.
                            loadURL();
                        }
                    });

                    // Delete the zipfile if it is a page file and not an item
                    if ((albumItem == null)) {
                        // Archives for config-file pages are removed once unpacked, while album
                        // item archives stay on disk.
                        File zipFile = new File(fileOnDevice);
                        zipFile.delete();
                    }

                } catch (IOException e) {
                    // If unpacking fails, loadURL is never posted and the dialog is still
                    // dismissed below.
                    e.printStackTrace();
                }

                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        }).start();

    }

    /**
     * Configures the WebView and loads homeFileURL; the client clears the spinner and the
     * in-progress flag and updates the share intent once a page finishes.
     */
    private void loadURL() {
        if (mActionBarActivity != null)
            mActionBarActivity.setSupportProgressBarIndeterminateVisibility(true);
        mWebViewDownloadInProgress = true;

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps links loading inside this WebView instead of passing them
                // to another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (mActionBarActivity != null)
                    mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
                mWebViewDownloadInProgress = false;

                // The share text is updated with the URL of each finished page, including pages
                // reached through links.
                setWebViewShareIntent(url);
            }
        };
        webView.setWebViewClient(webViewClient);

        // JavaScript and DOM storage are enabled so packaged pages that rely on scripts and web
        // storage work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A shortcut URL is loaded as given, while an unpacked page is a local path that needs the
        // "file:" scheme, for example "/d/guide/index.html" becomes "file:/d/guide/index.html".
        if ((albumItem != null) && albumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT")) {
            webView.loadUrl(homeFileURL);
        } else {
            webView.loadUrl("file:" + homeFileURL);
        }
    }

    /**
     * Treats the archive as unpacked exactly when the home file exists at homeFileURL.
     */
    private boolean isHTMLZipFileExpanded() {

        // See if the home file exists
        File homeFile = new File(this.homeFileURL);
        return (homeFile.exists());
    }

    /**
     * Puts the hamburger icon back and returns true in every case.
     */
    public boolean onBackPressed() {
        // Allow toggle as hamburger icon
        MINMainActivity.getSharedInstance().mDrawerToggle.setDrawerIndicatorEnabled(true);
        return true;
    }

    // Implements NavigationDrawerFragmentListener
    public void onDrawerOpened() {
        // Opening and closing the drawer both rerun the same menu and spinner visibility logic.
        setOptionMenuItems();
    }

    public void onDrawerClosed() {
        setOptionMenuItems();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Save the menu reference
        mMenu = menu;

        // The share item's action provider from this menu is kept so setWebViewShareIntent can
        // update it later.
        inflater.inflate(R.menu.webview_menu, menu);

        // Get the WebView sharing menu item
        MenuItem webViewShareMenuItem = menu.findItem(R.id.webview_share);
        mWebViewActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(webViewShareMenuItem);

        // Before any page finishes, the share text is only the content string followed by a space.
        setWebViewShareIntent("");

        super.onCreateOptionsMenu(menu, inflater);
    }

    // Hide the web view options while the nav drawer is open
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        setOptionMenuItems();
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the menu saved by onCreateOptionsMenu, and hides or shows the web view group to match
     * the drawer state.
     */
    private void setOptionMenuItems() {
        if (MINMainActivity.getSharedInstance().isDrawerOpen) {
            if (mActionBarActivity != null)
                mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
            // While the drawer is open, the spinner and the web view actions are both hidden.
            mMenu.setGroupVisible(R.id.option_group_webview, false);
        } else {
            // The spinner comes back only if a load started and has not yet finished.
            if (mWebViewDownloadInProgress) {
                if (mActionBarActivity != null) {
                    mActionBarActivity.setSupportProgressBarIndeterminateVisibility(true);
                }
            }
            mMenu.setGroupVisible(R.id.option_group_webview, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back, forward and refresh act on the WebView when it exists, and sharing is handled by
        // the action provider; every case still passes the item to the superclass.
        switch (item.getItemId()) {
            case R.id.webview_back:
                if (this.webView != null) {
                    this.webView.goBack();
                }
                break;
            case R.id.webview_forward:
                if (this.webView != null) {
                    this.webView.goForward();
                }
                break;
            case R.id.webview_refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }
                break;
            case R.id.MenuItemShare:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void setWebViewShareIntent(String urlString) {

        // Does nothing before the menu has created the provider or while no activity is attached.
        if ((mWebViewActionProvider != null)
                && (mActionBarActivity != null)) {
            // Set the intent that will be used when sharing is executed.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, mActionBarActivity.getString(R.string.webview_share_subject));

            // The shared text is the content string resource, a space, then the URL.
            String contentString = this.getString(R.string.webview_share_content) + " " + urlString;

            shareIntent.putExtra(Intent.EXTRA_TEXT, contentString);
            mWebViewActionProvider.setShareIntent(shareIntent);
            Log.d(TAG, "setWebViewShareIntent: " + contentString);
        }
    }

}
