package com.eltatia.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.BrinoRa.BrinoRa;
import com.flurry.android.FlurryAgent;
import com.eltatia.common.MINPreferences.InitializationState;
import com.eltatia.mi_master.R;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.log.CustomLogger;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the navigation drawer and the page fragments, and drives the startup chain through
 * goToInitializationState. onCreate publishes the instance through getSharedInstance(), and
 * background callbacks reach the activity that way.
 */
public class MINMainActivity extends ActionBarActivity implements MINAppSelectionDialog.OnAppSelectedListener {

	public static interface NavigationDrawerFragmentListener {
        /**
         * Callback for when the drawer is opened.
         */
        public void onDrawerOpened();

        /**
         * Callback for when the drawer is closed.
         */
        public void onDrawerClosed();
    }

	private final String TAG = getClass().getSimpleName();
	public static final String DATA_CHANGED = "DATA_CHANGED";

	/**
	 * Logs heap and native heap figures at verbose level; it has no other effect.
	 */
	public void logMemoryMaxInfo()
	{
		// Access memory (Heap Size) info 
	    Runtime rt = Runtime.getRuntime(); 
	    // Bytes.
	    long maxMemory = rt.maxMemory(); 
	
	    Log.v("logMemoryMaxInfo", "maxMemory:" + NumberFormat.getNumberInstance(Locale.US).format(maxMemory));
	 
	    // another way 
	    ActivityManager am = (ActivityManager)  this.getSystemService(Context.ACTIVITY_SERVICE);
	    // Megabytes, unlike the byte figures around it.
	    int memoryClass = am.getMemoryClass();
	    Log.v("logMemoryMaxInfo", "memoryClass:" + NumberFormat.getNumberInstance(Locale.US).format(memoryClass));
	
	    // access memory (Native Size) info 
	    
	    long maxNativeHeap = Debug.getNativeHeapSize();
	    Log.v("logMemoryMaxInfo", "maxNativeHeap:" + NumberFormat.getNumberInstance(Locale.US).format(maxNativeHeap));
	    
	    long allocatedNativeHeap = Debug.getNativeHeapAllocatedSize();
	    Log.v("logMemoryMaxInfo", "allocatedNativeHeap:" + NumberFormat.getNumberInstance(Locale.US).format(allocatedNativeHeap));
	    
	    long freeNativeHeap = Debug.getNativeHeapFreeSize();
	    Log.v("logMemoryMaxInfo", "freeNativeHeap:" + NumberFormat.getNumberInstance(Locale.US).format(freeNativeHeap));
	}
	
	private MINPageDefinitionAdapter mMINPageDefinitionAdapter;
    private CharSequence mDrawerTitle;

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerList;
	public ActionBarDrawerToggle mDrawerToggle;
	public NavigationDrawerFragmentListener navigationDrawerFragmentListener;
	
	public volatile boolean isDrawerOpen = false;
   	
	private int mDrawerPosition;
	private long currentPageID;
	private View mMainView;
	
	private Drawable mAccountInfoDrawable = null;
	private Drawable mInfoDrawable = null;
	
	private Menu mMenu;

	private static MINMainActivity sharedInstance = null;
	
	 private Timer statusTimer;
	 private static final int CHECK_FOR_NEW_APP = 0;
	 private static final int CHECK_FOR_UPDATED_JSON = 1;
	 private static final int CHECK_FOR_USER_STATUS_CHANGE = 2;
	 private static final int CHECK_FOR_UPDATED_APP_INFO = 3;
	 private int statusCheckItem;
	 private volatile boolean bPerformingCheck;
	 
	 public static final int TIME_INTERVAL_CHECK_APP_UPDATE = 60000;	//How often things are checked in ms
	 public static final int TIME_INTERVAL_CHECK_APP_UPDATE_DELAY = 0;	//How long the timer is delayed from app startup in ms
	
	 private static final String kVersionString = "VersionString";
	 private static final String kVersionNumber = "VersionNumber";
	 private static final String kWhatsNew = "WhatsNew";
	 private static final String kAPKFileURL = "APKFileURL";
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
		super.onCreate(savedInstanceState);
	  
		// Supported to show progress when starting up fragments.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	
		// -1 means no page shown yet. onItemSelected and onDrawerClosed treat it as page 0.
		currentPageID = -1;
	
		// Load a view to be the main view - and replace later based on determining if a user is authenticated properly or not.
		LayoutInflater inflater = getLayoutInflater();
		// Inflated into a field so setCustomAttributes can colour it before it becomes the content
		// view.
		mMainView = inflater.inflate(R.layout.mimaster_drawer_layout, null);
		this.setCustomAttributes();
		setContentView(mMainView);
		
		logMemoryMaxInfo();
		
		// Access the shared instance of the app configuration class.
		MINAppConfiguration.getSharedInstance();
		
		mDrawerTitle = getDrawerTitle();

		//Get a reference to the drawer layout and drawer list.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

	    // Set a background drawable for the shadow which rolls under the action bar.
	    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

	    // We indicate that the action bar will have a way to go 'up', but not
	    // as a way to close the drawer until it's opened so as to save screen
	    // real estate.
	    // We load the primary title at start, but vary between the app name and
	    // page name after that.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(false);    
	    getSupportActionBar().setDisplayUseLogoEnabled(false);
	    getSupportActionBar().setTitle(mDrawerTitle);
	    getSupportActionBar().setIcon(null);
	
	    // Has to be set before showStartupScreen and init, which reach this activity through
	    // getSharedInstance().
	    MINMainActivity.sharedInstance = this;
		
	    // The ActionBarDrawerToggle provides an icon which alternates between the 'open' symbol and the 'close' symbol
	    // and also provides a way to activate the navigation drawer by pressing this icon (we load it below).
	    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,	R.string.drawer_open, R.string.close) 
	    {

		     //Called when a drawer has settled in a completely open state.
		     @Override
		     public void onDrawerOpened(View view) 
		     {
		    	 Log.d(TAG, "onDrawerOpened");
		    	 
		    	 isDrawerOpen = true;
		                 
		    	 getSupportActionBar().setTitle(getDrawerTitle());
		    	 // mMenu is set in onCreateOptionsMenu. The account item shows only while the
		    	 // drawer is open, the same rule onPrepareOptionsMenu applies.
		    	 mMenu.findItem(R.id.menu_account_info).setVisible(true);
		    	 
		    	 if (navigationDrawerFragmentListener != null) 
		    	 {
	                 navigationDrawerFragmentListener.onDrawerOpened();
	             }
		         
		         mDrawerList.setItemChecked(mDrawerPosition, true);
		     }
		
		     //Called when a drawer has settled in a completely closed state.
		     @Override
		     public void onDrawerClosed(View view) 
		     {
		    	 Log.d(TAG, "onDrawerClosed");
		    	 
		    	 isDrawerOpen = false;
		    	 
		    	 // If we closed the drawer without choosing an item, make it so the first item is chosen.
		    	 if (currentPageID == -1) 
		    		 currentPageID = 0;

		    	 MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		    	 if (appConfig.currentPageArray != null) 
		    	 {
		    		 // currentPageID is used as an index into currentPageArray, so it must stay
		    		 // below that list's size.
		    		 MINPageDefinition item = appConfig.currentPageArray.get((int) currentPageID);
		    		 getSupportActionBar().setDisplayShowTitleEnabled(true);
		    		 getSupportActionBar().setTitle(item.pageName);  
		    		 getSupportActionBar().setDisplayUseLogoEnabled(false);
		    	 }
		         
		    	 mMenu.findItem(R.id.menu_account_info).setVisible(false);
		    	 
		    	 if (navigationDrawerFragmentListener != null) 
		    	 {
		    		 navigationDrawerFragmentListener.onDrawerClosed();
	             }
		     }
	    };

	    // Set the drawer toggle as the DrawerListener
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
	    mDrawerLayout.setScrimColor(Color.TRANSPARENT);
	
	    // Set up the drawer's list view with items and click listener
	    mMINPageDefinitionAdapter = new MINPageDefinitionAdapter(this, MINAppConfiguration.getSharedInstance().currentPageArray);
	    mDrawerList.setAdapter(mMINPageDefinitionAdapter);
	
	    mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Update the UI based on our selection, and then activate the selected item.
				mDrawerList.setItemChecked(position, true);
		         
				// onItemSelected uses id, not position, as the index into currentPageArray.
				onItemSelected(position, id);
			}
	    });
		
     	showStartupScreen();
	
	    // Actually do our initialization.
	    init();
	}

	 	 
	 /**
	  * Load static strings for app name; set up persistent drawer title.
	  */
	 public String getDrawerTitle() 
	 {
			MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
	        // The title is empty when there is no app info or the app name is blank.
	        String str = "";
	        if (appConfig.currentAppInfo != null && !StringUtils.isNullOrBlank(appConfig.currentAppInfo.appName)) 
	        	str = appConfig.currentAppInfo.appName;
	        
	        return str;
	   }
   
     
     /**
      * This is called at app startup.  First, we try to go through the process of initializing values (getting the app
      * information from the specified app list, and retrieving user information).
      */
     private void init() 
     {
    	    	 
    	 MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    	 
    	 this.configureFileDownloadJobManager();
    	 
    	 VolleyStore.init(this);

    	 //Initialize app configuration (e.g., download zip files to device, etc.)
    	 appConfig.init();
    	
    	 MINPreferences.getSharedInstance().getInitializationState();
    	
    	 // If a content reset was requested, or initialization never reached COMPLETE, startup
    	 // resumes from whatever state was stored.
    	 if (MINPreferences.getSharedInstance().getSettings_resetContent()) 
    	 {
    		 this.goToInitializationState();    		 
    	 } 
    	 else if (!MINPreferences.getSharedInstance().getInitializationState().equals(InitializationState.STATE_INITIALIZATION_COMPLETE)) 
    	 {
    		 this.goToInitializationState(); 
    	 } 
    	 else 
    	 {
    		 appConfig.initializeAnalytics();	
    			
    		 //Check the last status check date and bring the user back to log-in if the status is old!
    		 boolean bLogin = false;
    			
    		 // A completed app goes back through login once nextRequiredStatusCheckDate has
    		 // passed. Otherwise it restarts at the global values step. A null date never forces a
    		 // login.
    		 if (appConfig.userInfo.nextRequiredStatusCheckDate != null) 
    		 {
    			 Date currentDate = new Date(System.currentTimeMillis());
    	                
    			 bLogin = appConfig.userInfo.nextRequiredStatusCheckDate.before(currentDate);
    		 }
    			
    		 if (bLogin) 
    		 {
    			 MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
    		     this.goToInitializationState();
    		 }
    		 else 
    		 {
    			 MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_USER_INFO);
    		     this.goToInitializationState();
    		 }		                    
      	 }
    
     }

    
    
    /**
     * Used to sync the toggle state after onCreate() has occurred.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        
        // Syncing after the saved state is restored keeps the toggle icon in step with the drawer.
        if (mDrawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }
    
    /**
     * Closes the drawer, hides the action bar (runApp shows it again) and puts the startup
     * fragment in content_frame. An existing fragment tagged "StartupScreen" is reused. This uses
     * commit(), which throws IllegalStateException once the activity has saved its state.
     */
    private void showStartupScreen() 
    {
    	if (mDrawerLayout != null) 
    		mDrawerLayout.closeDrawers();
    	
    	getSupportActionBar().hide();
    	
    	MINPageTypeInitializationFragment initFragment;
    	initFragment = (MINPageTypeInitializationFragment) getSupportFragmentManager().findFragmentByTag("StartupScreen");
    	
    	if (initFragment == null) 
    	{
    		initFragment = new MINPageTypeInitializationFragment();
    	}

		FragmentTransaction ft = MINMainActivity.getSharedInstance().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, initFragment, "StartupScreen");
		ft.commit();
    }
    

    /**
     * STATE_RETRIEVED_APP_INFO leads to getLoginCredentials. The app info already loaded is kept.
     */
    public void logout() 
    {
    	this.showStartupScreen();
    	
    	MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
    	MINMainActivity.getSharedInstance().goToInitializationState(); 
    }
    
    /**
     * STATE_RESET leads back to choosing the app ID.
     */
    public void changeApp() 
    {
    	this.showStartupScreen();
    	
    	MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
    	MINMainActivity.getSharedInstance().goToInitializationState(); 
    }
    
    
    @Override
	 public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }  

    
    public static MINMainActivity getSharedInstance() 
    {
		return sharedInstance;
	}

    
    @SuppressLint("NewApi")
	public void resetMainActivity() 
	{		
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    
		// -1 makes the later onItemSelected(0, 0) from loadVolumes differ from the current page.
		// The fragment is then replaced, not just the drawer closed.
		currentPageID = -1;
    
		appConfig.registerWithPartnerLibraries();
    
		this.loadVolumes();
    
		//If any required user defined fields aren't initialized, this pops up a window letting the user enter data.
		this.showGlobalFieldsActivityIfRequired();
    
    
    
		//Start an async timer that does things like:
	   	// check for newer version of Android app
    	//	check for updated JSON files
    	//	check for user status change
    	//  check for updated app info JSON file

		//Start the timer if the app is not in reset mode!
		if (!MINPreferences.getSharedInstance().getSettings_resetContent()) 
		{
			this.startTimer();
		}   	

		return;
	}

    public void loadVolumes() 
    {
    	// Background thread. It first asks the UI thread to rebuild the drawer adapter and open
    	// the drawer, then parses each GridView page's volume file. loadingVolumeInformation is
    	// true while parsing.
    	Thread thread = new Thread(new Runnable()
    	{
			@Override
			public void run() 
			{
		    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		    	// We load the tables once so that we can get the images for the header icons.
		    	// These are loaded and displayed AFTER the page is loaded and the tables are loaded.
		    	MINMainActivity.this.runOnUiThread(new Runnable() 
		    	{
					@Override
					public void run() 
					{
				  		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

				    	mMINPageDefinitionAdapter = new MINPageDefinitionAdapter(MINMainActivity.this, appConfig.currentPageArray);
			    		mDrawerList.setAdapter(mMINPageDefinitionAdapter);
			    		
			    		mDrawerLayout.openDrawer(mDrawerList);
			    	}
		    	});
		
		    	//We have already loaded marketVisualElements.JSON when we loaded the market.  This
		    	//has provided us with URLs for perhaps a couple of image files for each page type that we use
		    	//for the ActionBar navigation.  They have already been downloaded.  Next, we need to load the actual volume
		    	//configuration files - which determines all of the specific albums in each category listed to
		    	//a given volume.  These were already downloaded when we loaded the current market.
			    //So basically we load the volume related stuff - but we don't initialize the images

		        appConfig.loadingVolumeInformation = true;
		        // pageCounter counts down once per page of any type. The page that brings it to 0
		        // clears loadingVolumeInformation and selects page 0 on the UI thread. With an
		        // empty page array the loop never runs, so the flag stays set and no page is
		        // selected.
		        int pageCounter = appConfig.currentPageArray.size();
		    	for (MINPageDefinition pageDefinition : appConfig.currentPageArray)
		    	{
		    		if (pageDefinition.pageType.equalsIgnoreCase("GridView")) 
		    		{
		    			File configFile = new File(pageDefinition.getPageConfigFileURL());
		    			try 
		    			{
							MINVolume volume = new MINVolume(configFile);
			    			pageDefinition.setVolume(volume);
						} 
		    			catch (JSONException e) 
		    			{
							// A volume file that fails to parse leaves that page without a volume.
							// The countdown carries on.
							e.printStackTrace();
						}
		    			
		    		    if (--pageCounter == 0) 
				    	{
				    		appConfig.loadingVolumeInformation = false;
				    		
				    		//We got our volumes - so select the first page to redraw (and therefore show the appropriate images)
				    		MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() 
				    		{
								@Override
								public void run() 
								{
									MINMainActivity.this.onItemSelected(0, 0);
								}
				    		});
				    	}
		    			
		    		} 
		    		else
		    		{
			    		if (--pageCounter == 0) 
				    	{
				    		appConfig.loadingVolumeInformation = false;
				    		
				    		//We got our volumes - so select the first page to redraw (and therefore show the appropriate images)
				    		MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() 
				    		{
								@Override
								public void run() 
								{
									MINMainActivity.this.onItemSelected(0, 0);
								}
				    		});
				    	}
		    		}
		    	}
		    }
		});
		
		thread.start();
		
    	return;
	}

    
    public void reinitializeView() 
    {
    	this.setCustomAttributes();
    	
    	// If page 0 is already shown, the onItemSelected(0, 0) below only closes the drawer and
    	// keeps the current fragment.
    	mMINPageDefinitionAdapter.notifyDataSetChanged();

    	//Note we could be within onResume of MINMainActivity - but this works perfectly fine.
    	this.onItemSelected(0, 0);
    }
    
    
    /**
    * Shows the page selected in the navigation drawer on the left side of the main live view.
    */
    public void onItemSelected(int position, long id) 
    {
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

    	Bundle arguments = new Bundle();
    	arguments.putString("item_id", String.valueOf(id));
       	
    	//If the user clicks on the item they are already in, just close the drawer!
    	if (currentPageID == id) 
    		mDrawerLayout.closeDrawer(mDrawerList);
    	else 
    	{
    		// Only a different page gets here. Re-selecting the current page only closes the
    		// drawer and leaves mDrawerPosition as it was.
    		currentPageID = id;
    	
    		// UPDATE THE MAIN CONTENT BY REPLACING FRAGMENTS
    		Fragment pageFragment = null;
    		   	
    		if (currentPageID == -1) 
    			currentPageID = 0;
        	
    		// id is the index into currentPageArray and must be below its size.
    		MINPageDefinition pageDefinition = appConfig.currentPageArray.get((int) currentPageID);
    		if (pageDefinition.pageType.equalsIgnoreCase("GridView")) 
    		{
    			// A fragment still reachable through the page's weak reference is reused with the
    			// arguments it was created with. Once it has been collected, a new one is built
    			// with item_id set to id.
    			if (pageDefinition.weakFragment != null) 
    				pageFragment = pageDefinition.weakFragment.get();
    			
    			if (pageFragment == null) 
    			{
    				pageFragment = new MINPageTypeGridFragment();
    				pageFragment.setArguments(arguments);
    			}
    		}
    		else if (pageDefinition.pageType.equalsIgnoreCase("WebView")) 
    		{
    			if (pageDefinition.weakFragment != null) 
    				pageFragment = pageDefinition.weakFragment.get();
    			
    			if (pageFragment == null) 
    			{
	    			pageFragment = new MINPageTypeWebViewFragment();
	    			pageFragment.setArguments(arguments);
    			}
    		}
    		else if (pageDefinition.pageType.equalsIgnoreCase("HTMLView")) 
    		{
    			if (pageDefinition.weakFragment != null) 
    				pageFragment = pageDefinition.weakFragment.get();
    			
    			if (pageFragment == null) 
    			{
    				pageFragment = new MINPageTypeHTMLFragment();
    				pageFragment.setArguments(arguments);
    			}
    		}
    		else if (pageDefinition.pageType.equalsIgnoreCase("RSSFeedView")) 
    		{
    			if (pageDefinition.weakFragment != null) 
    				pageFragment = pageDefinition.weakFragment.get();
    			
    			if (pageFragment == null) 
    			{
    				pageFragment = new MINPageTypeRSSFeedFragment();
    				pageFragment.setArguments(arguments);
    			}
    		}
    		else if (pageDefinition.pageType.equalsIgnoreCase("TwitterView")) 
    		{
    			if (pageDefinition.weakFragment != null) 
    				pageFragment = pageDefinition.weakFragment.get();
    			
    			if (pageFragment == null) 
    			{
	    			pageFragment = new MINPageTypeTwitterFragment();
	    	    	pageFragment.setArguments(arguments);
    			}
    		}
    		else if (pageDefinition.pageType.equalsIgnoreCase("MappingView")) 
    		{
    			if (pageDefinition.weakFragment != null) 
    				pageFragment = pageDefinition.weakFragment.get();
    			
    			if (pageFragment == null) 
    			{
    				pageFragment = new MINPageTypeMappingFragment();
	    			pageFragment.setArguments(arguments);
    			}
    		}
    	
    		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
    		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
    		// The fragment is tagged with the page GUID.
    		ft.replace(R.id.content_frame, pageFragment, pageDefinition.pageGUID);
    		// commitAllowingStateLoss lets this run after the activity has saved its state, where
    		// commit() would throw IllegalStateException. The transaction may then be lost if the
    		// activity is restored.
    		ft.commitAllowingStateLoss();
			
    		mDrawerPosition = position;
	    
    		//Makes the selected item in the list 'selected' (so that it changes color as needed).
    		mDrawerList.setItemChecked(mDrawerPosition, true);
	    
    		getSupportActionBar().setDisplayShowTitleEnabled(true);
    		getSupportActionBar().setTitle(pageDefinition.pageName);
    	}
    }
    

    private void setCustomAttributes() 
    {
    	// Does nothing until a market's visual elements are loaded. It clears the cached menu
    	// icons, so the next onCreateOptionsMenu resizes them again.
    	if (MINAppConfiguration.getSharedInstance().currentMarketVisualElements != null)
    	{
    		View view = this.findViewById(android.R.id.content);
    		view.setBackgroundColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.pageTableBackgroundColor);

    		ActionBar actionBar = getSupportActionBar();
    		actionBar.setDisplayHomeAsUpEnabled(true);

    		actionBar.setBackgroundDrawable(new ColorDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.tbTopBackgroundColor));

    		mAccountInfoDrawable = null;
    		mInfoDrawable = null;

    		mMainView.setBackgroundColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.pageTableBackgroundColor);    		
    	}
    }
    
    

	@Override
	protected void onNewIntent(Intent intent) {
	    // Without setIntent, getIntent() would keep returning the intent the activity was first
	    // started with.
	    setIntent(intent);
	}
		
    
	@Override
	protected void onStart() 
	{
	    super.onStart();
		 
	    // The Flurry session, Urban Airship analytics and the timer start only outside reset mode.
	    // onStop uses the same test to end the first two, but stops the timer in every case.
	    if (!MINPreferences.getSharedInstance().getSettings_resetContent()) 
	    {
			// currentAppInfo must be non-null here.
			Log.d("Flurry - Start Session: ", MINAppConfiguration.getSharedInstance().currentAppInfo.flurryID_Android);
			FlurryAgent.onStartSession(this, MINAppConfiguration.getSharedInstance().currentAppInfo.flurryID_Android);
			
			MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
			appConfig.setFlurryAndUrbanAirshipUsernameInfo();
			
			// Start analytics for Urban Airship
			MINUrbanAirship.getSharedInstance().startAnalytics(this);
			
			// Start the timer.
			startTimer();
	    }
	 }

	 @Override
	 protected void onStop() 
	 {
		 super.onStop();
		 
	     if (!MINPreferences.getSharedInstance().getSettings_resetContent()) 
		 {
		     Log.d("Flurry - End Session: ", MINAppConfiguration.getSharedInstance().currentAppInfo.flurryID_Android);
		     FlurryAgent.onEndSession(this);
	
		     // Stop analytics for Urban Airship
		     MINUrbanAirship.getSharedInstance().stopAnalytics(this);   
		 }
	     
	     //Stop the timer.
	     stopTimer();
	 }

     @Override
     protected void onResume() 
     {
       	 super.onResume();
       	 
       	 MINAppConfiguration.getSharedInstance();
       	  
         if (!MINPreferences.getSharedInstance().getSettings_resetContent()) 
         {
        	 //Listen for data changes
        	 final IntentFilter dataChangedFilter = new IntentFilter(DATA_CHANGED);
	         // The receiver is registered only outside reset mode. onPause unregisters it in every
	         // case.
	         LocalBroadcastManager.getInstance(this).registerReceiver(onDataChanged, dataChangedFilter);
	
	         //If any required user defined fields aren't initialized, this pops up a window letting the user enter data.
	         showGlobalFieldsActivityIfRequired();
		      			 
	         // If a new message has been posted in Urban Airship - GO TO IT!
	         MINUrbanAirship.getSharedInstance().showRichPushMessageIfPresent(this);
         }
         
         //Dropbox
        if (BrinoRa.getSharedInstance().isInitialized()) {
			BrinoRa.getSharedInstance().authenticationResult();
		}
        
     }

    /**
     * A DATA_CHANGED broadcast reapplies colours, shows page 0 again, and opens the global fields
     * dialog if it is still needed.
     */
    private BroadcastReceiver onDataChanged = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            MINMainActivity.this.reinitializeView();
            
            MINMainActivity.this.showGlobalFieldsActivityIfRequired();
         }
    };
   
     @Override
     protected void onPause() 
     {
       	 super.onPause();
       	 
       	 LocalBroadcastManager.getInstance(this).unregisterReceiver(onDataChanged);
       	 
      }  

     
    public void showGlobalFieldsActivityIfRequired() {
        MINAppConfiguration appConfiguration = MINAppConfiguration.getSharedInstance();
        // Opens only after runApp has marked the configuration complete, and only while some
        // required global is unset.
        if (!appConfiguration.allRequiredGlobalsAreInitialized() && appConfiguration.mAppConfigDataIsComplete) {
            this.loadGlobalFieldsActivity();
        }
    }
     
     
     public void loadGlobalFieldsActivity()
     {	
     	FragmentManager fm = this.getSupportFragmentManager();
        MINGlobalFieldsActivity globalFieldsActivity = new MINGlobalFieldsActivity();
        globalFieldsActivity.mainActivity = this;
	   	globalFieldsActivity.setRetainInstance(true);  //Allows the dialog to stick on orientation changes! Important!!
	   	globalFieldsActivity.show(fm, "User Defined Fields Fragment");
        globalFieldsActivity.setCancelable(false);
      
        // Suspends the timer checks while the dialog is open. checkStatusOnTimerInterval tests
        // this flag.
        MINAppConfiguration.getSharedInstance().bGlobalsBeingViewed = true;
     }
     
     
     @Override
     public boolean onCreateOptionsMenu(Menu menu) 
     {
    	 this.mMenu = menu;
    	 
    	 MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    	 
         // Inflate the menu; this adds items to the action bar if it is present.
         getMenuInflater().inflate(R.menu.activity_main, menu);
         
         // Returning false keeps the menu from being shown. It becomes true once market visual
         // elements exist.
         boolean bResult = false;
         
         if (appConfig.currentMarketVisualElements != null) 
         {
             MenuItem menuItemAccountInfo = menu.findItem(R.id.menu_account_info);

             if (mAccountInfoDrawable == null) 
            	 mAccountInfoDrawable = resizeMenuIcon(appConfig.currentMarketVisualElements.accountInfoGraphic);
             
             if (mAccountInfoDrawable != null) {
                 menuItemAccountInfo.setIcon(mAccountInfoDrawable);
             }         
             menuItemAccountInfo.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

             // bResult is first used for the item's visibility, then set to true as the method's
             // return value.
             bResult = !MINPreferences.getSharedInstance().getSettings_resetContent();
             menuItemAccountInfo.setVisible(bResult);
             
             bResult = true;
         }
     
         return bResult;
     }
 
     
     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
         // The account item shows only outside reset mode and while the drawer is open.
         if (MINPreferences.getSharedInstance().getSettings_resetContent()) {
             menu.findItem(R.id.menu_account_info).setVisible(false);
         } else {
             menu.findItem(R.id.menu_account_info).setVisible(this.isDrawerOpen);
         }
         
         return super.onPrepareOptionsMenu(menu);
     }
     
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         boolean result = true;

         // The drawer toggle handles the home/up press first. Other items are handled only when it
         // does not.
         if (!this.mDrawerToggle.onOptionsItemSelected(item)) {
             this.getSupportFragmentManager();

             switch (item.getItemId()) {
             
                 case R.id.menu_account_info:
                     MINAccountInfoDialogFragment accountInfoDialogFragment = new MINAccountInfoDialogFragment();
                     accountInfoDialogFragment.show(this.getSupportFragmentManager(), "AccountInfo");
                     break;
         
                 default:
                     result = super.onOptionsItemSelected(item);
             }
         }
         
         return result;
     }
 
     
     /**
      * Gives the icons a default size because they are usually significantly oversized.
      */
     private Drawable resizeMenuIcon(File iconFile) 
     {
         // Target edge in px by density bucket: ldpi 18, mdpi 24, hdpi 36, xhdpi 48, xxhdpi and
         // xxxhdpi 64, anything else 36. Scaling ignores aspect ratio, so a non-square icon comes
         // out square. The drawable must be a BitmapDrawable or the cast throws
         // ClassCastException.
         Drawable d = Drawable.createFromPath(iconFile.getAbsolutePath());
         Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
  

  	   	DisplayMetrics dm = new DisplayMetrics();
  	   	WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
  	   	wm.getDefaultDisplay().getMetrics(dm);
         
  	   	Bitmap bitmapResized; 
  	   	
  	   	// Only the exact bucket constants match. Other densities, such as DENSITY_TV, fall to the
  	   	// default 36.
  	   	switch (dm.densityDpi) {
	   		case DisplayMetrics.DENSITY_LOW:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 18, 18, false);
		   		break;   		
	   		case DisplayMetrics.DENSITY_MEDIUM:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 24, 24, false);
		   		break;
		   	case DisplayMetrics.DENSITY_HIGH:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 36, 36, false);
		   		break;
		   	case DisplayMetrics.DENSITY_XHIGH:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 48, 48, false);
		   		break;
		   	case DisplayMetrics.DENSITY_XXHIGH:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 64, 64, false);
		   		break;
		   	case DisplayMetrics.DENSITY_XXXHIGH:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 64, 64, false);
		   		break;
		   	default:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 36, 36, false);
  		}   		
  	   		   	
  	   	return new BitmapDrawable(getResources(), bitmapResized);
     }
 
     
     private Drawable resizeMenuIcon(Drawable drawable) 
     {
         Bitmap bitmapOrg = ((BitmapDrawable) drawable).getBitmap();
  	   	DisplayMetrics dm = new DisplayMetrics();
  	   	WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
  	   	wm.getDefaultDisplay().getMetrics(dm);
         
  	   	Bitmap bitmapResized; 
  	   	
  	   	switch (dm.densityDpi) {
	   		case DisplayMetrics.DENSITY_LOW:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 18, 18, false);
		   		break;   		
	   		case DisplayMetrics.DENSITY_MEDIUM:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 24, 24, false);
		   		break;
		   	case DisplayMetrics.DENSITY_HIGH:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 36, 36, false);
		   		break;
		   	case DisplayMetrics.DENSITY_XHIGH:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 48, 48, false);
		   		break;
		   	case DisplayMetrics.DENSITY_XXHIGH:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 64, 64, false);
		   		break;
		   	case DisplayMetrics.DENSITY_XXXHIGH:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 64, 64, false);
		   		break;
		   	default:
		   		bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, 36, 36, false);
  		}   		
  	   		   	
  	   	return new BitmapDrawable(getResources(), bitmapResized);
     }
 
    
 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
 	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is checked. The comparison is against the values saved by
		// cacheCurrentPreferences, so that must run before the request-1 activity starts.
		if (requestCode == MINAccountInfoDialogFragment.SHOW_PREFERENCES) 
		{
			if (this.preferencesCache.changeRequiresReset()) 
			{
				MINAppConfiguration.getSharedInstance();
				MINAppConfiguration.resetSharedInstance();
				this.resetApp();
			}			
		}

	}

	
	public PreferencesCache preferencesCache = new PreferencesCache();
	
	/**
	 * Snapshot of the preferences that decide which app is loaded. changeRequiresReset reloads the
	 * preferences and compares them with it.
	 */
	class PreferencesCache
	{
		public int settings_loadMethod;
		public String settings_appID;
		public String settings_appGroupID;
		public String settings_appListDirOnServer;
		public String settings_appFlags;
		public boolean settings_resetContent;
		
		public void cacheCurrentPreferences() 
		{
			settings_loadMethod = MINPreferences.getSharedInstance().getSettings_loadMethod_ID();
			settings_appID = MINPreferences.getSharedInstance().getSettings_appID();
			settings_appGroupID = MINPreferences.getSharedInstance().getSettings_appGroupID();
			settings_appListDirOnServer = MINPreferences.getSharedInstance().getSettings_appListDirOnServer();
			settings_appFlags = MINPreferences.getSharedInstance().getSettings_appFlags();
			settings_resetContent = MINPreferences.getSharedInstance().getSettings_resetContent();
		}
		
		public boolean changeRequiresReset() 
		{
			MINPreferences pref = MINPreferences.getSharedInstance();
			
			pref.updatePreferences();
			
			boolean bReset = false;
			
			// The reset flag alone forces a reset. Otherwise any difference in load method, app
			// ID, group ID, app list directory or app flags does. A cached null never equals the
			// current value.
			if ((pref.getSettings_resetContent() == true) ||												//Reset stuff is true
				(pref.getSettings_loadMethod_ID() != settings_loadMethod) ||								//load methods are different
				(!pref.getSettings_appID().equals(settings_appID)) ||										//app ID's are different
				(!pref.getSettings_appGroupID().equals(settings_appGroupID)) ||								//app group ID's are different
				(!pref.getSettings_appListDirOnServer().equals(settings_appListDirOnServer)) ||				//app list directories are different
				(!pref.getSettings_appFlags().equals(settings_appFlags))) 									//app flags are different
			{
				bReset = true;
			}
			
			return bReset;
		}
	}
	
	/**
	 * Stops the timer, clears the static page list and the shared configuration, then relaunches
	 * the package's launch activity with CLEAR_TOP. The package must have a launch intent, or i is
	 * null.
	 */
	public void resetApp() 
	{
		this.stopTimer();
		
		//Reset the app to initial startup configuration!		
		currentPageID = -1;
		mMINPageDefinitionAdapter.pageDefinitionArray = new ArrayList<MINPageDefinition>();		
		MINAppConfiguration.resetSharedInstance();

		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
	}
	
	
	//Timer related calls
	private void startTimer()
    {
        // The null check means the calls from onStart and resetMainActivity start at most one
        // timer. stopTimer nulls the field so the next start builds a new Timer; a cancelled Timer
        // cannot be scheduled again.
        if (statusTimer == null)
        {
            //set a new Timer
        	statusTimer = new Timer();
 
            TimerTask doAsynchronousCheckTask = new TimerTask() 
            {
                @Override
                public void run() 
                {
                	checkStatusOnTimerInterval();
                }

           };
 
           // A delay of 0 runs the first check at once, then one every
           // TIME_INTERVAL_CHECK_APP_UPDATE ms (60000, one minute). Timer.schedule keeps a fixed
           // delay between the end of one run and the start of the next, not a fixed rate.
           statusTimer.schedule(doAsynchronousCheckTask, TIME_INTERVAL_CHECK_APP_UPDATE_DELAY, TIME_INTERVAL_CHECK_APP_UPDATE); // Interval
        }
    }
    
    /**
     * Cancels pending and future ticks. A check thread already started keeps running.
     */
    private void stopTimer()
    {
        if (statusTimer != null)
        {
        	statusTimer.cancel();
        	statusTimer = null;
        }
    }
    
    
    /**
     * Runs the next status check in turn on each timer interval: checking for a new version of the app,
     * for an updated market JSON file, for a change of the user's status, or for updated app info.
     */
	public void checkStatusOnTimerInterval() 
    {   
		//If the user is on the reset screen, don't try to check for stuff!
		if (MINPreferences.getSharedInstance().getSettings_resetContent()) return;

		// Ticks are skipped while bGlobalsBeingViewed is set. loadGlobalFieldsActivity sets it
		// when the global fields dialog opens.
		if (MINAppConfiguration.getSharedInstance().bGlobalsBeingViewed) return;
		
		Thread thread = new Thread(new Runnable()
    	{
			@Override
			public void run() 
			{
		    	MINAppConfiguration.getSharedInstance();

		    	// Only one status check runs at a time. The flag is set here on the check thread
		    	// and cleared by whichever callback finishes that check. Every exit path of a
		    	// check method therefore has to clear it, or every later tick skips its check.
		    	if (!bPerformingCheck) 
		    	{
		    		bPerformingCheck = true;
		    		
		    		//Log
        			Time today = new Time(Time.getCurrentTimezone());
                    today.setToNow();
                    Log.d(MINMainActivity.this.TAG, "Status Check: " + today);

		    		switch (statusCheckItem)
		    		{
			    		case CHECK_FOR_NEW_APP:
			    			MINMainActivity.this.checkForNewVersionOfApp();   			
			    			break;
			    		case CHECK_FOR_UPDATED_JSON:
			    			MINMainActivity.this.checkCurrentMarketJSONFileForUpdates();
			    			break;
			    		case CHECK_FOR_USER_STATUS_CHANGE:
			    			MINMainActivity.this.checkUserStatusIfRequired();
			    			break;
			    		case CHECK_FOR_UPDATED_APP_INFO:
			    			MINMainActivity.this.checkForUpdatedAppInfo();
			    			break;
			    		default:
			    			break;
			    			
		    		}
		    		
		    		// The next tick runs the next check. The counter wraps to 0 after 3, so with
		    		// the 60000 ms interval each item comes round once every four minutes. It
		    		// only advances when a check started here.
		    		statusCheckItem ++;
		    		
		    		if (statusCheckItem > CHECK_FOR_UPDATED_APP_INFO) statusCheckItem = 0;
            	}
			}
		}); 		  

		thread.start();
		
		return;
         
	}

	/**
	 * Downloads the version JSON named by versionUpdateURL. When it reports a higher
	 * VersionNumber, downloads the APK named by APKFileURL and opens it for installation.
	 */
	public void checkForNewVersionOfApp() 
    {
		  try 
		  {		
			 Context context = MINApplication.getAppContext();
			 PackageManager manager = context.getPackageManager();
			 PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			 int currentVersionNumber = info.versionCode;
		
		     MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
	         String fileOnServer = appConfig.currentAppInfo.versionUpdateURL;
	
	         // Without a versionUpdateURL there is nothing to download. The flag is cleared here
	         // because no download callback will run.
	         if (fileOnServer == null || fileOnServer.isEmpty())
	         {
	        	 bPerformingCheck = false;
	        	 return;
	         }
	         
	         File file = new File(fileOnServer);
	         String fileName = file.getName();
	         
	         String fileOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.rootTempDirectoryOnDevice, fileName);
	         
	         UUID jsonFileGUID = UUID.randomUUID();
			 MINDownloadFileAsyncTask downloadJSONFileAsyncTask = new MINDownloadFileAsyncTask(context, jsonFileGUID, fileOnServer, fileOnDevice, new AsyncFileDownloadResponse() 
			 {
			     @Override
			     public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) 
			     {
			    	 Log.d(TAG, "Downloading app version JSON file - " + bytesDownloaded + " of " + totalBytes);
			     }
			
			     @Override
			     public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer,String fileOnDevice) 
			     {
			    	//If the server has a newer version, download its APK and open it for installation.
				    if (!bDownloadedSuccessfully) 
				    {
				    	Log.d(TAG, "Unable to donwload app version json file: " + fileName);
				    	bPerformingCheck = false;
					} 
				    else 
				    {
					    try 
					    {				
						    File jsonFileOnDevice = new File(fileOnDevice);
						
						    JSONObject jsonObject = new JSONObject(LoadData.GetFileAsString(jsonFileOnDevice));   
						
						    String newVersionString = jsonObject.optString(kVersionString, "");
						    int newVersionNumber = jsonObject.optInt(kVersionNumber, 0);
						    jsonObject.optString(kWhatsNew, "");
						    String apkFileURL = jsonObject.optString(kAPKFileURL, "");
						
						    // Updates only when the server's VersionNumber is strictly greater
						    // than the installed versionCode. A file without VersionNumber reads
						    // as 0 and never triggers a download.
						    if (newVersionNumber > currentVersionNumber) 
						    {
							
							    //We need this file!							
							    File apkFilePath = new File(apkFileURL);
							    String apkFileName = apkFilePath.getName();

								// The file deleted is one of the same name in the public Downloads
								// directory. The APK itself is downloaded below into
								// rootTempDirectoryOnDevice.
								File apkDownloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkFileName);

								//Delete the apk file if it exists - so that we don't get a conflict regarding a pre-existing download if the
						        //package name doesn't exist.
						        apkDownloadFile.delete();	

								
								String apkFileOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.rootTempDirectoryOnDevice, apkFileName);
								
						    	UUID apkFileGUID = UUID.randomUUID();
								MINDownloadFileAsyncTask downloadAPKFileAsyncTask = new MINDownloadFileAsyncTask(context, apkFileGUID, apkFileURL, apkFileOnDevice, new AsyncFileDownloadResponse() 
								{
								     @Override
								     public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) 
								     {
								    	 Log.d(TAG, "Downloading apk file - " + bytesDownloaded + " of " + totalBytes);
								     }
								
								     @Override
								     public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer,String fileOnDevice) 
								     {
								    	 //Install the new APK File!
								    	 if (bDownloadedSuccessfully)
								    	 {
								    		 try 
								    		 {
								    			 // The APK is opened for installation only when its
								    			 // package name matches this app and its signing
								    			 // certificates equal the installed ones. Otherwise
								    			 // the file is deleted and the check ends.
								    			 if (!isSignedUpdateOfThisApp(context, fileOnDevice))
								    			 {
								    				 Log.d(TAG, "Downloaded apk file does not match the package and signature of the installed app.");
								    				 new File(fileOnDevice).delete();
								    				 bPerformingCheck = false;
								    				 return;
								    			 }
								    			 
								    			 Intent intent = new Intent(Intent.ACTION_VIEW);
								    			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								    			 Uri intentUri = android.net.Uri.fromFile(new File(fileOnDevice));
								    			 intent.setDataAndType(intentUri, "application/vnd.android.package-archive");							    	 
								    			 MINMainActivity.this.startActivity(intent);
								    			
								    			 //we need to reset the flag here so that we don't interfere with stuff while the user decides whether they want to install the app or not.
								    			 bPerformingCheck = false;
								    		 } 
								    		 catch (Exception e) 
								    		 {
								    			 //The APK could not be opened for installation.
								    			 bPerformingCheck = false;
								    		 }
								    	 }
								    	 else
								    	 {
								    		 Log.d(TAG, "Downloading apk file was UNSUCCESSFUL!");
								    		 bPerformingCheck = false;
								    	 }										    	 
								     }
								});
								
								downloadAPKFileAsyncTask.execute();
						    }
						    else
						    {
						    	//PREVENT THE TIMER FROM OVERLAPPING AND CALLING THIS OVER AND OVER AGAIN INFINITELY!
						    	Log.d(TAG, "No new version of app. Current version on server: " + newVersionString + " (" + newVersionNumber + ")");
						    	bPerformingCheck = false;
							}
						    
						    // The version JSON is deleted once read, whether or not a newer
						    // version was found.
						    jsonFileOnDevice.delete();
		
					    } 
					    catch (JSONException e) 
					    {
					    	// A malformed version file ends this check. It is retried when the
					    	// item comes round again.
					    	bPerformingCheck = false;	
							e.printStackTrace();
						}
				    }
				    
			     }
			            
			    });
			
			    downloadJSONFileAsyncTask.execute();
	        } 
		  	catch (Exception e)
		  	{
		  		bPerformingCheck = false;
		  	}
  	}	
	
	
	
	/**
	 * Sends the user status request only once nextRequiredStatusCheckDate has passed; that date
	 * must be non-null. Both branches clear the status-check flag.
	 */
	public void checkUserStatusIfRequired() 
    {
		//If the number of days since the last update is new enough - skip to the next check!
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    
		//Tell the config class to go and check the user's status (which will then check and download new JSON files if required).
        //This will only send out the status check query if we are sufficiently close to the next required date for status checking,
        //so it's not a big issue - unless the user requires a really rapid user status check!	    	
		Date currentDate = new Date(System.currentTimeMillis());
        
		if (appConfig.userInfo.nextRequiredStatusCheckDate.before(currentDate)) 
		{
             		    	
        	appConfig.checkUserStatus(new AsyncRESTRequestResponse() 
	        {
				
				@Override
				public void requestFinished(int responseCode, String responseCodeDescription, String response) 
	            {
					if (responseCode == HttpURLConnection.HTTP_OK) 
	                {
	                	Log.d(TAG, "SUCCESSFULLY communicated with server on user status check");		                	
	                } 
	                else 
	                {
	                	Log.d(TAG, "FAILED to communicate with server on user status check");
	                }    
					
					bPerformingCheck = false;
				}
       	
	        });
		} else {bPerformingCheck = false;} 
  	}	
	
	
	/**
	 * Re-downloads the current market's JSON and merges it into the live market. A newer market
	 * version requires a full reset. Otherwise newer visual elements, removed pages, new or
	 * updated pages and page order are applied, and the interface is redrawn.
	 */
	public void checkCurrentMarketJSONFileForUpdates() 
    {
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        Context context = MINApplication.getAppContext();
            
         
        // The market file comes from the current app's server directory and is saved under
        // appTempDirectoryOnDevice with the same file name.
        String fileOnServer = MINFileUtils.stringByAppendingPathComponent(MINPreferences.getSharedInstance().getCurrentAppDirOnServer(), appConfig.currentMarket.marketDefinition.marketJSONFileName);
    	String fileOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.appTempDirectoryOnDevice, appConfig.currentMarket.marketDefinition.marketJSONFileName);
         
    	UUID marketJSONFileGUID = UUID.randomUUID();
        MINDownloadFileAsyncTask downloadJSONFileAsyncTask = new MINDownloadFileAsyncTask(context, marketJSONFileGUID, fileOnServer, fileOnDevice, new AsyncFileDownloadResponse() 
        {
               @Override
               public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) 
               {
               }

               @Override
               public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer,String fileOnDevice) 
               {
            	   boolean bRedrawRequired = false;
            	   boolean bDownloadMarketAssets = false;
            	   
            	   //Download was successful, so let's valid the JSON file...
                   if (!bDownloadedSuccessfully) 
                   {
                	   //The download failed - so delete the file!
                	   File file = new File(fileOnDevice);
                	   file.delete();
                	   
                	   //Reset the flag so that the next check can run.
             		   bPerformingCheck = false;
                	   
                   } 
                   else 
                   {
                	   try 
                	   {
				    	    File jsonFileOnDevice;
				    	    jsonFileOnDevice = new File(fileOnDevice);
				        	JSONObject jsonObject;
				       		
                			jsonObject = new JSONObject(LoadData.GetFileAsString(jsonFileOnDevice));

                			// A fresh market is built from the current definition and GUID, then
                			// filled from the downloaded JSON below. The live market is compared
                			// against it, not overwritten by it.
                			MINMarket tempMarket  = new MINMarket(appConfig.currentMarket.marketDefinition, appConfig.currentMarket.marketDefinition.marketGUID);
				               	
                			if (tempMarket == null) 
				        	{
                				//It may be that the preferences have updated to another market - in which case we ignore this update
                				bPerformingCheck = false;

                				//This is fine - it just means that the preferences were updated.  Anyway, we don't want to
                				//pop-up a dialog indicating an updated market - so just exit out of dialog.
				        	}
				          	else 
				          	{
				          		tempMarket.fromDictionary(jsonObject);

				          		//The appID is the same - but the marketGUID (or number or version) might have changed!
				        		//First, check the version number of the market to make sure that it's actually updated!
				        		if (tempMarket.marketVersion > appConfig.currentMarket.marketVersion) 
				        		{
					          		// A higher market version is not merged in place. On Continue,
					          		// the configuration is reset (the content on the device is
					          		// wiped), the reset flag and STATE_RESET are stored and the chain
					          		// restarts from the app ID. The flag is cleared first because
					          		// this path returns before the end of the method.
					          		bPerformingCheck = false;

					          		//Updated market - reset is required...
									new AlertDialog.Builder(MINMainActivity.getSharedInstance())
											.setTitle(R.string.updated_json_reset_title)
											.setMessage(R.string.updated_json_reset_message)
											.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener()
											{
										public void onClick(DialogInterface dialog, int which) 
										{
											MINAppConfiguration.getSharedInstance();
											
											//Let's just reset the app as if they had selected [Reset] manually!
											MINAppConfiguration.resetSharedInstance();
											MINPreferences.getSharedInstance().setSettings_resetContent(true);
											MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
											
											MINMainActivity.this.goToInitializationState();
										}
										
									})
									.show();
				        			
				        			// Returns before any page or asset change below touches the
				        			// current market.
				        			return;

		                		}			
				        		
			        			//Check it's visual elements
				        		if (tempMarket.marketVisualElements.marketVisualElementsVersion > appConfig.currentMarket.marketVisualElements.marketVisualElementsVersion) 
				        		{
				        			//Update the visual elements JSON!
			        				appConfig.currentMarket.marketVisualElements = tempMarket.marketVisualElements;
			        				// The market and appConfig now share the new visual elements.
			        				// bDownloadMarketAssets defers the asset download until the
			        				// page work is done.
			        				appConfig.currentMarketVisualElements = appConfig.currentMarket.marketVisualElements;

			        				bDownloadMarketAssets = true;
			        				bRedrawRequired = true;
				        		}
				        		
				        		//Remove Page Definitions that no longer exist in the market
				        	    ArrayList<MINPageDefinition> pagesToRemove = new ArrayList<MINPageDefinition>();
				        	    // Pages whose GUID, ignoring case, is missing from the downloaded
				        	    // market are collected first and removed after the loop. Removing
				        	    // from the ArrayList while iterating it would throw
				        	    // ConcurrentModificationException.
				        	    for (MINPageDefinition currentPageDef : appConfig.currentMarket.pageArray) {
				        	    	boolean bPageFound = false;
				        	    	
				        	    	for (MINPageDefinition tempPageDef : tempMarket.pageArray) {
				        	    		if (currentPageDef.pageGUID.equalsIgnoreCase(tempPageDef.pageGUID)) {
				        	    			bPageFound = true;
				        	    			break;
				        	    		}	
				        	    	}
				        	    	
				        	    	if (!bPageFound) {
				        	    		pagesToRemove.add(currentPageDef);
				        	    		bRedrawRequired = true;
				        	    	}
				        	    }
			        			
			        			//Delete all of the pages marked to delete.
				        	    if (!pagesToRemove.isEmpty()) 
				        	    {
				        	    	for (MINPageDefinition pageDef : pagesToRemove) 
				        	    	{
				        	    		// A GridView page drops its albums through the volume read
				        	    		// from its config file. A config file that fails to parse
				        	    		// is logged and its albums stay.
				        	    		if (pageDef.pageType.equalsIgnoreCase("GridView")) {
				        	    			//Delete all of the content
				        	    			try 
					        	    		{
				        	    				MINVolume volume = new MINVolume((new File(pageDef.getPageConfigFileURL())));
				        	    				volume.removeAllAlbums();
					        	    		} 
				        	    			catch (JSONException e) 
				        	    			{
					        	    			e.printStackTrace();
					        	    		}
				        	    		} 
				        	    		else if (pageDef.pageType.equalsIgnoreCase("HTMLView")) {
				        	    			//Get the zip file's URL and delete it (if it exists)
				        	    	    	String htmlPageFileURL = pageDef.getPageConfigFileURL();
				        	    	    	// A JSONException here lands in the outer catch, which
				        	    	    	// abandons the rest of this update.
				        	    	    	JSONObject jsonForHTMLObject = new JSONObject(LoadData.GetFileAsString(new File(htmlPageFileURL)));
				        	    	    	
				        	    	    	String zipFileName = jsonForHTMLObject.optString("ZipFileName");
				        	    	    	// The HTML content directory is the zip file name
				        	    	    	// without its extension, under
				        	    	    	// currentMarketContentOnDevice: "Guide.zip" gives
				        	    	    	// ".../Guide". A ZipFileName with no '.', including
				        	    	    	// the "" that optString returns when the key is
				        	    	    	// missing, names no content directory, so nothing is
				        	    	    	// deleted for it.
				        	    	    	if (zipFileName.lastIndexOf('.') > 0) {
				        	    	    		String homeFileDirectory = zipFileName.substring(0, zipFileName.lastIndexOf('.'));
				        	    	    		homeFileDirectory = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, homeFileDirectory);

				        	    	    		File file = new File(homeFileDirectory);						        	    	    	
				        	    	    		MINFileUtils.deleteFiles(file.getPath());
				        	    	    	}
				        	    		}
				        	    		
				        	    		//Delete the page definition file!		
				        	    		String pageURL = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketDirectoryOnDevice, pageDef.pageConfigFileName);
				        	    		// The page definition file is deleted for every removed
				        	    		// page, whatever its type.
				        	    		File file = new File(pageURL);
				        	    		file.delete();						        	    	
				        	    	}
				        	    	
				        	    	appConfig.currentMarket.pageArray.removeAll(pagesToRemove);	
		        	    			bRedrawRequired = true;
				        	    }
				        	    
			        			//Check for pages that have an older version number
				        	    ArrayList<MINPageDefinition> downloadPageDefArray = new ArrayList<MINPageDefinition>();
				        	    // For each downloaded page: a known GUID with a higher pageVersion
				        	    // has the new metadata copied onto the existing object and is
				        	    // queued for download. Copying keeps its position in the list. An
				        	    // unknown GUID is appended and queued. Equal or lower versions are
				        	    // left alone.
				        	    for (MINPageDefinition tempPageDef : tempMarket.pageArray) {
				        	    	boolean bMatchFound = false;
				        	    	
				        	    	for (MINPageDefinition currentPageDef : appConfig.currentMarket.pageArray) {
				        	    		if (currentPageDef.pageGUID.equalsIgnoreCase(tempPageDef.pageGUID)) {
				        	    			bMatchFound = true;

				        	    			// Only a strictly higher pageVersion counts as an
				        	    			// update.
				        	    			if (tempPageDef.pageVersion > currentPageDef.pageVersion) {
				        	    				currentPageDef.copyMetaDataFromPageDef(tempPageDef);
				        	    				downloadPageDefArray.add(tempPageDef);
		        	    						bRedrawRequired = true;
				        	    			}	
				        	    			
				        	    			break;
				        	    		}
				        	    	}
				        	    	
				        	    	if (!bMatchFound) {
				        	    		//This is a new page (since appConfig.currentMarket.pageArray didn't have a page definition that matched).  So we download and add it.
				        	    		appConfig.currentMarket.pageArray.add(tempPageDef);	
				        	    		downloadPageDefArray.add(tempPageDef);
		        	    				bRedrawRequired = true;
				        	    	}
				        	    }
				        	    
				        	    //Download updated or new page definitions
				        	    //then write the new JSON to disk and redraw!
				        	    if (!downloadPageDefArray.isEmpty()) {
	        	    				final boolean bFinalDownloadMarketAssets = bDownloadMarketAssets;
		        	    			int totalPageDefs = downloadPageDefArray.size();
				        	    	MINMainActivity.this.downloadPageDefArray(downloadPageDefArray, new AsyncFileDownloadResponse(){
				        	    		// Counts down once per finished page download, successful
				        	    		// or not, starting from downloadPageDefArray.size().
				        	    		// Sorting, writing and redrawing wait for the last report.
				        	    		int numStillDownloading = totalPageDefs;
		
				        				@Override
				        				public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {
				        				
				        				}
				        				   
				        				@Override
				        				public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {
				        					numStillDownloading--;
				        					
					        	    		// Sorting runs after the adds and removals, so pages
					        	    		// appended at the end move to their place in the
					        	    		// downloaded order.
					        	    		if (numStillDownloading == 0) {
						        	    		//Go through the market pages array and ensure that the order of the actual page array is correct!
						        	    		MINMainActivity.this.sortMarketPages(tempMarket);
						        	    		
						        	    		//OK - write the updated market (some of its pages, possibly)
						        	    		appConfig.currentMarket.writeToDevice();							        	    			
						        	    		
						        	    		
						        	    		// When the visual elements changed too, assets are
						        	    		// downloaded and loaded from
						        	    		// currentMarketAssetsOnDevice before the redraw.
						        	    		if (bFinalDownloadMarketAssets) {
						        	    			appConfig.downloadMarketAssets(new AsyncFileDownloadResponse()
												    {
													    @Override
													    public void fileDownloadProgress(UUID jobGUID,long bytesDownloaded, long totalBytes) 
													    {
													    	
													    }
		
													     @Override
													     public void fileDownloadFinished(UUID jobGUID,boolean bDownloadedSuccessfully, String fileOnServer,String fileOnDevice)
													     {										    	
												        	 //Load any/all of the new assets (being careful to download and add those that are missing (without destroying existing ones)
												         	 appConfig.currentMarketVisualElements.loadMarketVisualElements(appConfig.currentMarketAssetsOnDevice);
													    	
												         	 MINMainActivity.this.alertToRedraw();
													    }
											    	});
						        	    		} else {
								        	    	MINMainActivity.this.alertToRedraw();
						        	    		}
					        	    		}

				        				}
				        				   
				        	    	});	
				        	    	
				        	    } else {
				        	    	//Even if we don't have to download any new stuff, we might have to change the order of sections!
				        	    	if (MINMainActivity.this.sortMarketPages(tempMarket)) 
				        	    		bRedrawRequired = true;							
				        	    	
				        	    	// With nothing to download, the market is still rewritten,
				        	    	// since removals or a new order may have changed it.
				        	    	appConfig.currentMarket.writeToDevice();
				        	    	
				        	    	if (bDownloadMarketAssets) {
				        	    		appConfig.downloadMarketAssets(new AsyncFileDownloadResponse()
									    {
										    @Override
										    public void fileDownloadProgress(UUID jobGUID,long bytesDownloaded, long totalBytes) 
										    {
										    	
										    }
										    
										    @Override
										    public void fileDownloadFinished(UUID jobGUID,	boolean bDownloadedSuccessfully, String fileOnServer,String fileOnDevice) 
										    {										    	
									        	appConfig.currentMarketVisualElements.loadMarketVisualElements(appConfig.currentMarketAssetsOnDevice);
									        	MINMainActivity.this.alertToRedraw();
										    }
								    	});
				        	    	} else {
				        	    		//Redraw if anything changed, and allow the checker to run again.
					        	    	if (bRedrawRequired) 
				        	    			MINMainActivity.this.alertToRedraw();
				        	    		
				        	    		// On the other paths here, alertToRedraw clears the flag.
				        	    		bPerformingCheck = false;
				        	    	}
				        	    }					        				        	  
				          	} 					
                		
                		} 
                	   catch (JSONException e) 
	                	   {
                		   bPerformingCheck = false;
                		   e.printStackTrace();
	                	   }
                	   
                	   // Every path above that does not return reaches here. The flag is therefore
                	   // cleared even while page or asset downloads started above are still
                	   // running.
                	   bPerformingCheck = false;
                	   
                   }	
               }
              
        });

        downloadJSONFileAsyncTask.execute();
    }
	
	/**
	 * Returns true only when all of these hold: the archive can be parsed, it carries at least one
	 * signature, it has this app's package name, and its signature set equals the installed
	 * package's set. Any missing piece, or a NameNotFoundException, gives false.
	 */
	private boolean isSignedUpdateOfThisApp(Context context, String apkPath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) return false;
			if (!context.getPackageName().equals(archiveInfo.packageName)) return false;
			PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null || installedInfo.signatures.length == 0) return false;
			// Sets make the comparison independent of certificate order and collapse duplicates. A
			// proper subset or superset on either side gives false.
			Set<Signature> installed = new HashSet<Signature>(Arrays.asList(installedInfo.signatures));
			Set<Signature> archive = new HashSet<Signature>(Arrays.asList(archiveInfo.signatures));
			return installed.equals(archive);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Shows an informational dialog and reloads the interface at once. The Continue button does
	 * nothing, so the reload does not wait for the user. Also clears the status-check flag.
	 */
	public void alertToRedraw() {
    	new AlertDialog.Builder(MINMainActivity.getSharedInstance())
		.setTitle(R.string.updated_json_redraw_title)
		.setMessage(R.string.updated_json_redraw_message)
		.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener()
		{
		public void onClick(DialogInterface dialog, int which) 
		{
		}				
		})
		.show();
    	
    	// Also starts the timer again if it was stopped. startTimer does nothing while a timer
    	// runs.
    	this.resetMainActivity();
    	bPerformingCheck = false;
    }
	
	 /**
	  * Starts every page download at once and forwards each completion unchanged to
	  * responseDelegate. The delegate gets one call per page and does its own counting. An empty
	  * list produces no call.
	  */
	 private void downloadPageDefArray(ArrayList<MINPageDefinition> pageDefArray, final AsyncFileDownloadResponse responseDelegate) 
   {
        for (MINPageDefinition pageDefinition : pageDefArray) 
        {
             MINPageDefinition.downloadPageDef(pageDefinition, new AsyncFileDownloadResponse() {
                  @Override
                  public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {
                 
                   }
                 
                   @Override
                   public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {
                       
                	   responseDelegate.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
                   }
              });
         }	 
    }

	
	/**
     * Sort is based on 2 arrays - the new array - and the old array.  The new array is the array with the desired order of elements in it,
     * and the old array is the array that needs to get its elements sorted to match how the elements of the new array are ordered.
     * 
     * @return Returns TRUE if order changed, FALSE otherwise
     */
    public boolean sortMarketPages(MINMarket newMarket) 
    {
    	boolean bOrderChanged = false;
    	
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

    	ArrayList<MINPageDefinition> currentPageArray = appConfig.currentMarket.pageArray;
    	ArrayList<MINPageDefinition> newPageArray = newMarket.pageArray;
    	
    	// Reorders the current page array in place to match the new array. For each position x in
    	// the new order, the page with the same GUID is found in the current array and swapped
    	// into x. Example: current [A,B,C], new [C,A,B]. At x=0, C is swapped in from 2, giving
    	// [C,B,A]. At x=1, A is swapped in from 2, giving [C,A,B]. At x=2, B is already in place.
    	// GUIDs have to be unique within each array so a match is never found among the positions
    	// already settled.
    	for (int x=0; x<newPageArray.size(); x++)
    	{
    		MINPageDefinition newPageDef = newPageArray.get(x);
    		
    		String newPageGUID = newPageDef.pageGUID;
    	
    		for (int y=0; y<currentPageArray.size(); y++) 
    		{
	    		MINPageDefinition currentPageDef = currentPageArray.get(y);
	    		
	    		String currentPageGUID = currentPageDef.pageGUID;
	    		
	    		// GUIDs are compared case-sensitively here. The add and remove passes in
	    		// checkCurrentMarketJSONFileForUpdates match them ignoring case.
	    		if (currentPageGUID.equals(newPageGUID))
	    		{
	    			if (x != y) 
	    			{
	    				Collections.swap(currentPageArray, x, y);
	    			
	    				bOrderChanged = true;
	    			}
	    			
	    			break;
	    		}
    		}
    	}
    	
    	return bOrderChanged;
    }

	/**
	 * Re-reads appList.json on its own thread to see whether the running app must be reset.
	 */
	public void checkForUpdatedAppInfo() {
		Thread thread = new Thread(new Runnable() {
	        @Override
	        public void run() {
			    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
			    Context context = MINApplication.getAppContext();
			           
			    // appList.json is read from the configured app list directory and saved in
			    // appTempDirectoryOnDevice.
			    String fileOnServer = MINFileUtils.stringByAppendingPathComponent(MINPreferences.getSharedInstance().getSettings_appListDirOnServer(),
			                                                                      "appList.json");
			    String fileOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.appTempDirectoryOnDevice,
			                                                                      "appList.json");
			         
			    UUID appListGUID = UUID.randomUUID();
			    MINDownloadFileAsyncTask downloadJSONFileAsyncTask = new MINDownloadFileAsyncTask(context, appListGUID, fileOnServer, fileOnDevice, new AsyncFileDownloadResponse() {
			        @Override
			        public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {

			        }
			
			        @Override
			        public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {
			            //Download was successful, so let's valid the JSON file...
			            if (!bDownloadedSuccessfully) {
			            	Log.d(TAG, "Unable to download currentAppInfo.json: " + fileOnServer);
			
			            } else {
			                // We successfully downloaded.  Know we check to see if we need to reset the app.
			
			                boolean bResetRequired = false;
		                	
		                	 MINAppInfo currentAppInfo = appConfig.currentAppInfo;
			
			                 MINAppInfo updatedAppInfo = appConfig.getAppFromFile(fileOnDevice, MINPreferences.getSharedInstance().getSettings_appID());
			
			                 // An app no longer in the list has no updated info to compare or save.
			                 if (updatedAppInfo == null) {
			                	 bPerformingCheck = false;
			                	 return;
			                 }
			
			                 // A reset is required when the server's resetNumber for this app has
			                 // grown, or when its rootDirectoryOnServer has changed.
			                 if (updatedAppInfo.resetNumber > appConfig.currentAppInfo.resetNumber) {
			                	 bResetRequired = true;
			                 }
	                	
		     	        	 if (!updatedAppInfo.rootDirectoryOnServer.equals(currentAppInfo.rootDirectoryOnServer)) {
		     	        		//App server URL (i.e., app ID) has changed - so reset!
		     	        		bResetRequired = true;
		     	        	}
		                	 
			                 //Perform initializing all global user-defined fields and any other tasks that relate to loading stuff 
			                 MINMainActivity.this.initializeGlobalValues(false);
		                	
			                 // initializeGlobalValues(false) above runs its REST requests without
			                 // a progress dialog. Its completion callback stores a state and
			                 // re-enters goToInitializationState, as at startup. The updated info
			                 // is stored and written before the user is asked about a reset.
			                 appConfig.currentAppInfo = updatedAppInfo;
			                 appConfig.currentAppInfo.writeToDevice(appConfig.rootDirectoryOnDevice);
		                	
			                 if (bResetRequired) {
			                	 MINMainActivity.this.runOnUiThread(new Runnable() {
			                         @Override
			                         public void run() {		
			                             new AlertDialog.Builder(MINMainActivity.getSharedInstance())
			                                 .setTitle(R.string.updated_json_reset_title)
			                                 .setMessage(R.string.updated_json_reset_message)
			                                 .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
			                                     public void onClick(DialogInterface dialog, int which) {
			                                     	MINAppConfiguration.getSharedInstance();
			
			                                     	//Let's reset the app as if they had selected [Reset] manually!
			                                     	MINAppConfiguration.resetSharedInstance();
			                                         
			                                     	// Stops the timer, clears the shared configuration
			                                     	// and relaunches the launch activity.
			                                     	MINMainActivity.this.resetApp();
			                                     }
			                                 }).show();
			                         }
			                     });
			                 }
			            }
			            bPerformingCheck = false;
			        }
			    });
			
			    downloadJSONFileAsyncTask.execute();
			}
		});
		
		thread.start();

    }
	
	
	/**
	 * Dispatches on the stored InitializationState. Each step ends by storing the next state and
	 * calling back in here. The order is RESET → app ID, RETRIEVED_APP_INFO → login,
	 * RETRIEVED_USER_INFO → global values, INITIALIZED_GLOBAL_VALUES → analytics,
	 * INITIALIZED_ANALYTICS_AND_PUSH → initial market, LOADED_INITIAL_MARKET → finish,
	 * INITIALIZATION_COMPLETE → run. The state is kept in preferences, so init resumes from it on
	 * the next launch. Any other state does nothing.
	 */
	public void goToInitializationState() 
	{
		switch (MINPreferences.getSharedInstance().getInitializationState()) 
		{
			case STATE_RESET:
				this.getAppID();
				break;
			case STATE_RETRIEVED_APP_INFO:
				this.getLoginCredentials();
				break;
			case STATE_RETRIEVED_USER_INFO:
				this.initializeGlobalValues(true);
				break;
			case STATE_INITIALIZED_GLOBAL_VALUES:
				this.initializeAnalyticsAndPush();
				break;
			case STATE_INITIALIZED_ANALYTICS_AND_PUSH:
				this.loadInitialMarket();
				break;
			case STATE_LOADED_INITIAL_MARKET:
				this.finishInitialization();
				break;
			case STATE_INITIALIZATION_COMPLETE:
				this.runApp();
				break;
			default:
				break;
		}
	}
	
	
	public void getAppID() 
	{
		MINAppConfiguration.getSharedInstance();
		
		// Load method 0 loads a single app by ID. Method 2 lets the user choose from an app group.
		// Both also need the app list directory. Any other value does nothing and the chain stays
		// where it is.
		switch (MINPreferences.getSharedInstance().getSettings_loadMethod_ID()) 
		{
			case MINPreferences.kLoadMethod_QueryAppListForAppID:
				//Load a single app by its app ID
				if (!StringUtils.isNullOrBlank(MINPreferences.getSharedInstance().getSettings_appID()) 
						&& !StringUtils.isNullOrBlank(MINPreferences.getSharedInstance().getSettings_appListDirOnServer())) 
				{
					this.getAppInfoFromFile();
				}
				else 
				{
					this.alertOnConfigurationProblem(MINPreferences.getSharedInstance().getSettings_loadMethod_ID());
				}
				break;
			case MINPreferences.kLoadMethod_QueryAppListForAppGroup:
				//Let the user pick an app from the app group
				if (!StringUtils.isNullOrBlank(MINPreferences.getSharedInstance().getSettings_appGroupID()) 
						&& !StringUtils.isNullOrBlank(MINPreferences.getSharedInstance().getSettings_appListDirOnServer())) 
				{
					this.getAppListFromFile();
				}
				else 
				{
					this.alertOnConfigurationProblem(MINPreferences.getSharedInstance().getSettings_loadMethod_ID());
				}
				break;
			default:
				break;
		}
	}
	
	
	public void alertOnConfigurationProblem(int loadMethod) 
	{
		String message;
		
		// Methods 1 and 3 share the messages of 0 and 2. Any other value shows an empty message.
		switch (loadMethod) 
		{
			case MINPreferences.kLoadMethod_QueryAppListForAppID:
			case MINPreferences.kLoadMethod_QueryServiceForAppID:
				message = getString(R.string.config_err_no_app_id_or_app_list_dir);
				break;
			case MINPreferences.kLoadMethod_QueryAppListForAppGroup:
			case MINPreferences.kLoadMethod_QueryServiceForAppGroup:
				message = getString(R.string.config_err_no_app_group_id_or_app_list_dir);
				break;
			default:
				message = "";
				break;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
				.setTitle(getString(R.string.configuration_error))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.continue_button), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
						
						// Continue retries from STATE_RESET with the same preferences. Reset
						// restores default preferences and relaunches.
						MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
						MINMainActivity.this.goToInitializationState();
					}
				})
				.setNegativeButton(getString(R.string.reset), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
						
						//Go back to the default preferences and restart the app
						MINPreferences.getSharedInstance();
						MINPreferences.resetToDefaults(MINPreferences.getSharedInstance().mContext, MINPreferences.getSharedInstance().mSharedPreferences);
						MINAppConfiguration.resetSharedInstance();
						MINMainActivity.this.resetApp();
					}
				});
		
		alert.show();
	}
	
	
	public void initializeGlobalValues(boolean showProgressDialog) 
	{	        
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    	MINRESTRequest.RequestRunTimeEvent event;
    	
    	// The reset flag picks which REST requests run: the after-reset set or the on-load set.
    	if (MINPreferences.getSharedInstance().getSettings_resetContent()) 
    	{
        	event = MINRESTRequest.RequestRunTimeEvent.RUN_REQUEST_AFTER_RESET;
    	} 
    	else 
    	{
        	event = MINRESTRequest.RequestRunTimeEvent.RUN_REQUEST_WHEN_APP_LOADS;
    	}
    	
	    // The dialog is always built but shown only when asked for. Dismissal is guarded by
	    // isShowing, so both cases share one callback.
	    ProgressDialog progressDialog;
	    progressDialog = new ProgressDialog(MINMainActivity.this);
	    progressDialog.setMessage(MINMainActivity.this.getString(R.string.configuring_app));
	    progressDialog.setCancelable(false);
	    progressDialog.setIndeterminate(true);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	    if (showProgressDialog) 
			progressDialog.show();

	    appConfig.executeRESTRequestsOnEvent(event, new AsyncRESTRequestArrayRunResults() 
	    {		
			@Override
			public void allRequestsFinished(ArrayList<MINRESTRequest> requestRunArray, boolean success)
			{	
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				
	    		// Globals are written only when at least one request ran. Any failed request sends
	    		// the user back to login.
	    		if (success) 
	    		{	
		    		//Save all of the updated user-defined fields
	    			if (requestRunArray.size() != 0)
	    				MINAppConfiguration.getSharedInstance().writeGlobalValuesToDevice();
		    		
    	    		MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_INITIALIZED_GLOBAL_VALUES);
        	    	MINMainActivity.this.goToInitializationState(); 
	    		} 
	    		else 
	    		{
	    			//Go back to logging in
    	    		MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
        	    	MINMainActivity.this.goToInitializationState();             	    		
	    		}			
			}
	    });
	}

	
	public void initializeAnalyticsAndPush() 
	{
		//UrbanAirship and Flurry
        MINAppConfiguration.getSharedInstance().initializeAnalytics();
	   
    	MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_INITIALIZED_ANALYTICS_AND_PUSH);
    	this.goToInitializationState(); 
	}
	

	//TODO: Move this over in to MINAppConfiguration
	public void loadInitialMarket() 
	{
		String loadInitialMarketGUID = null;
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
	
   		// The user's default market GUID takes precedence over the app's. Its category is looked
   		// up so that the stored category ID belongs to the market being loaded.
   		if (appConfig.userInfo != null && !StringUtils.isNullOrBlank(appConfig.userInfo.defaultMarketGUID)) 
   		{
   			loadInitialMarketGUID = appConfig.userInfo.defaultMarketGUID; 
	    		
   			//If the category ID for the current market category isn't the one given by the load Initial Market Case, then we need to find the category that matches that load initial
   			//market guid, and set the current preference category ID to that market.
			MINMarketCategory categoryForLoadInitialGUID = null;
			for (MINMarketCategory category : appConfig.currentAppInfo.marketCategoriesArray) 
			{
				for (MINMarketDefinition marketDef : category.marketDefinitionsArray) 
				{
					if (marketDef.marketGUID.equals(loadInitialMarketGUID)) 
					{
						categoryForLoadInitialGUID = category;
						MINPreferences.getSharedInstance().setMarketCategoryID(category.marketCategoryGUID);					
						// This break leaves only the inner loop. The outer loop stops through
						// categoryForLoadInitialGUID.
						break;
					}
				}
				
				if (categoryForLoadInitialGUID != null) break;
			}
			
			//What if we couldn't find the load initial market GUID in the categories?  In that case there is some kind of integrity issue.  Maybe I should let a MessageDialogFragment handle this?
   		} 
   		else if (appConfig.currentAppInfo != null && !StringUtils.isNullOrBlank(appConfig.currentAppInfo.defaultMarketGUID)) 
   		{
   			loadInitialMarketGUID = appConfig.currentAppInfo.defaultMarketGUID; 
	    		
   			//If the category ID for the current market category isn't the one given by the load Initial Market Case, then we need to find the category that matches that load initial
   			//market guid, and set the current preference category ID to that market.
			MINMarketCategory categoryForLoadInitialGUID = null;
			for (MINMarketCategory category : appConfig.currentAppInfo.marketCategoriesArray) 
			{
				for (MINMarketDefinition marketDef : category.marketDefinitionsArray) 
				{
					if (marketDef.marketGUID.equals(loadInitialMarketGUID)) 
					{
						categoryForLoadInitialGUID = category;
						MINPreferences.getSharedInstance().setMarketCategoryID(category.marketCategoryGUID);					
						break;
					}
				}
				
				if (categoryForLoadInitialGUID != null) break;
			}
		
			//What if we couldn't find the load initial market GUID in the categories?  In that case there is some kind of integrity issue.  Maybe I should let a MessageDialogFragment handle this?
   		} 
   		
		
		//Most of this is for the case where for some reason we don't have an initial market guid
		if (!StringUtils.isNullOrBlank(loadInitialMarketGUID)) 
		{	
			//Load the initial market
			this.loadMarket(loadInitialMarketGUID);
		}
		else
		{		    
			//Let the user select the market
	    	FragmentManager fm = this.getSupportFragmentManager();
	    	// Without any default GUID the user picks a market from this dialog, which cannot be
	    	// cancelled.
	    	MINMarketSelectionDialog marketSelectionDialog = new MINMarketSelectionDialog();
	   		marketSelectionDialog.setRetainInstance(true);  //Allows the dialog to stick on orientation changes! Important!!
	   		marketSelectionDialog.show(fm, "App Info Fragment");
	   		marketSelectionDialog.setCancelable(false);
		}
	}
	

	/**
	 * Loads the market by GUID. Any non-zero error sends the user back to login. Success stores
	 * the market and moves the chain on.
	 */
	public void loadMarket(String marketGUID) 
	{
		//Load the initial market
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		appConfig.loadMarket(marketGUID, new AsyncLoadMarketResponse() {

			@Override
			public void marketLoadResponse(MINMarket market, boolean marketDownloaded, int error, String errorDescription) {
				if (error != 0) {
					new AlertDialog.Builder(MINMainActivity.getSharedInstance())
					.setTitle(R.string.error)
					.setMessage(R.string.load_market_error)
					.setCancelable(false)
					.setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {
		                	 dialog.dismiss(); 
		     
		                	 MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
		                	 MINMainActivity.this.goToInitializationState();   
		                 }    			                     					                 
					})
				    .show();
				} else {
					appConfig.setCurrentMarket(market);
				
					if (marketDownloaded) {
						// The asset version is recorded only when the market was freshly
						// downloaded.
						appConfig.setLastAppVersionToUpdateAssets();
				    }
					
				   // The new market's colours are applied before the chain moves on.
				   MINMainActivity.this.setCustomAttributes();
				
	    	    MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_LOADED_INITIAL_MARKET);
	    	    MINMainActivity.this.goToInitializationState(); 
				}
				
			}
    	});		
	}

	
	public void finishInitialization()
	{
		MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_INITIALIZATION_COMPLETE);
		this.goToInitializationState();
	}
	
	  
	public void runApp() 
	{
		//Show the action bar (since it's hidden for the startup screen)
		getSupportActionBar().show();
		
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		
	    // Cleared before resetMainActivity so that it starts the timer. mAppConfigDataIsComplete
	    // is set before it too, so the global fields check can pass.
	    MINPreferences.getSharedInstance().setSettings_resetContent(false);
		
	    //We have completed our configuration...
	    appConfig.mAppConfigDataIsComplete = true;
	    
        //Reload everything in our interface...
        this.resetMainActivity();
        
		MINUrbanAirship urbanAirship = MINUrbanAirship.getSharedInstance();
	    urbanAirship.initUrbanAirship();
	    urbanAirship.updateUrbanAirshipTags();
        	
	    appConfig.setFlurryAndUrbanAirshipUsernameInfo();
        
	    //If the market assets need to be updated, update them and then reload the interface.
	    if (appConfig.shouldAssetsBeUpdated()) 
	    {
		    // When assets need updating, the interface is rebuilt again once the update reports
		    // back, whatever the result.
		    appConfig.updateMarketAssets(new AsyncMarketAssetsUpdateResponse() 
		    {
				
	    		@Override
				public void assetsUpdated(boolean bSuccessful) 
	    		{
			       MINMainActivity.this.resetMainActivity();
				}
	    	});
	    }        
	}
	
	
	/**
	 * Asks for a new password twice. Mismatched entries reopen this dialog.
	 */
	public void changeTemporaryPassword() 
	{
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance());
		LayoutInflater inflater = getLayoutInflater();
		  
		builder.setView(inflater.inflate(R.layout.dialog_change_temporary_password, null))
				.setTitle(R.string.enter_password)  
				.setCancelable(false)
				.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int id) 
			    {
			    Dialog changePasswordDialog = (Dialog)dialog;

			    String newPassword = ((EditText)changePasswordDialog.findViewById(R.id.new_password)).getText().toString();
			    String retypedPassword = ((EditText)changePasswordDialog.findViewById(R.id.retyped_password)).getText().toString();
                    
			    // The two entries must match exactly before any request is sent.
			    if (!newPassword.equals(retypedPassword)) 
			    {
			    	//The passwords don't match - let the user enter them again.
			        new AlertDialog.Builder(MINMainActivity.getSharedInstance())
			        .setTitle(R.string.passwords_dont_match)
		       		.setCancelable(false)
			        .setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() 
			        {
			      		public void onClick(DialogInterface dialog, int which) 
			      		{
			      			dialog.dismiss(); 
			      	
			      			//Show the password dialog again!
			      			MINMainActivity.this.changeTemporaryPassword();
			     		}
			        })
			        .show();
			    } 
			    else 
			    {
			    	//Connect to the appropriate tempPasswordChangeRequest REST call
			    	MINRESTRequest restRequest = appConfig.getRESTRequestByGUID(appConfig.currentAppInfo.restRequestGUIDForTempPasswordChange);
			    	//If we can't find the REST request in our app config files, just log it.
			    	  if (restRequest == null) 
					  {
			    		  // Without a configured request only a log entry is written, and the
			    		  // chain stays where it is.
			    		  Log.d(TAG, "Unable to find REST request GUID for temporary password chage");
					  } 
					  else 
					  {
						  //Run the REST call to change the password, then go back to logging in.
						  // Its parameters send the new password as <<MISystemPassword>>.
						  MINPreferences.getSharedInstance().setMISystemPassword(newPassword);
			    		  restRequest.executeRESTRequest(new AsyncRESTRequestResponse() 
			    		  {
    							@Override
    							public void requestFinished(int responseCode, String responseCodeDescription, String response) 
    							{			                
			    					// Returns to login whether or not the change succeeded.
			    					if (responseCode != HttpURLConnection.HTTP_OK) 
			                        {
			                        	Log.d(TAG, "Error in tempPasswordChangeRequest request: " + responseCodeDescription);
			                        }
	
			    					MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
			    					MINMainActivity.this.goToInitializationState(); 
    							}
       	
    						});
					  }
			    }
			            }
			        })
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			        // User cancelled the dialog
			    	MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
			    	MINMainActivity.this.goToInitializationState(); 
			    }
		});
		
		builder.show();
		
		return;
		
	}
	
	
	 /**
     * Downloads the app list JSON file and loads the info for the configured app ID from it.
     */
    public void getAppInfoFromFile() 
    {	
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    	
    	// appList.json is saved in rootDirectoryOnDevice, not the temp directory.
    	String fileOnDevice = FilenameUtils.concat(appConfig.rootDirectoryOnDevice, "appList.json");
   	 	String fileOnServer = FilenameUtils.concat(MINPreferences.getSharedInstance().getSettings_appListDirOnServer(), "appList.json");
   	 	
   	 	UUID appListGUID = UUID.randomUUID();
    	MINDownloadFileAsyncTask downloadAppListAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), appListGUID, fileOnServer, fileOnDevice, new AsyncFileDownloadResponse()
	    {
		     @Override
		     public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) 
		     {
		     
		     }
		
		     @Override
		     public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer,String fileOnDevice) 
		     {			    		
		    	 //If the download failed, go back to the start.
				 if (!bDownloadedSuccessfully) 
				 {
					 new AlertDialog.Builder(MINMainActivity.getSharedInstance())
					 .setTitle(R.string.unable_to_download_app_list)
					 .setCancelable(false)
					 .setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() 
					 {
					 	public void onClick(DialogInterface dialog, int which) 
					  	{
							dialog.dismiss(); 
						   
							MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
				   	        MINMainActivity.this.goToInitializationState(); 
						}
					 }).show();
				 } 
				 else 
				 {
					 MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    
				 	 MINAppInfo appInfo = appConfig.getAppFromFile(fileOnDevice, MINPreferences.getSharedInstance().getSettings_appID());
				
				 	 // A missing app, or one without rootDirectoryOnServer, sends the user back to
				 	 // STATE_RESET after the dialog.
				 	 if (appInfo == null || StringUtils.isNullOrBlank(appInfo.rootDirectoryOnServer)) 
				 	 {
				 		 AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
				 												.setTitle(R.string.app_not_in_app_list) 
				 		       									.setCancelable(false)
				 		       									.setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() 
				 		       									{
				 									            	public void onClick(DialogInterface dialog, int which) 
				 									            	{
				 	            									  	 MINAppConfiguration.getSharedInstance();
				 	            									  	 dialog.dismiss(); 
				 	              		                                 
				 	            									  	 MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
				 							   	        	             MINMainActivity.this.goToInitializationState(); 
				 									            	}
				 		       									});

				 		 builder.show();
				 	} 
				 	else if (appInfo.appDisabled) 
				 	{
				 		// A disabled app is still stored and written before the alert. The user is
				 		// then sent back to STATE_RESET.
				 		appConfig.currentAppInfo = appInfo;
				    	appConfig.currentAppInfo.writeToDevice(appConfig.rootDirectoryOnDevice);
				    	
				 		AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
				 												.setTitle(R.string.app_disabled) 
				 		       									.setCancelable(false)
				 		       									.setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() 
				 		       									{
				 									            	public void onClick(DialogInterface dialog, int which) 
				 									            	{
				 	            									 MINAppConfiguration.getSharedInstance();
				 	          		                                 dialog.dismiss(); 
				 	          		                                 
				 	        									  	 MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
				 							   	        	         MINMainActivity.this.goToInitializationState(); 
				 									            	}
				 		       									});

				 		builder.show();
				 	} 
				 	else 
				 	{    				 	
				    	appConfig.currentAppInfo = appInfo;
				    	appConfig.currentAppInfo.writeToDevice(appConfig.rootDirectoryOnDevice);
						
				    	//We don't do as much of 'success' here since we have more things to do - like retrieving the login message still.
						appConfig.setAppDirectories(appInfo.appID, appInfo.rootDirectoryOnServer, MINPreferences.getSharedInstance().getSettings_resetContent());
						
						downloadAdditionalAppInfo();    						
					}
				 }
		     }        
		});
			
    	downloadAppListAsyncTask.execute();		
    }
    
	
    /**
     * Downloads appList.json and lets the user choose an app from the configured group. The chain
     * continues in onAppSelected.
     */
    public void getAppListFromFile() 
    {
    	ProgressDialog progressDialog;
	    progressDialog = new ProgressDialog(MINMainActivity.this);
	    progressDialog.setMessage(MINMainActivity.this.getString(R.string.retrieving_app_list));
	    progressDialog.setCancelable(false);
	    progressDialog.setIndeterminate(true);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.show();
	    
	    
	    
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    	
    	String fileOnDevice = FilenameUtils.concat(appConfig.rootDirectoryOnDevice, "appList.json");
   	 	String fileOnServer = FilenameUtils.concat(MINPreferences.getSharedInstance().getSettings_appListDirOnServer(), "appList.json");
   	 	
   	 	UUID appListGUID = UUID.randomUUID();
    	MINDownloadFileAsyncTask downloadAppListAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), appListGUID, fileOnServer, fileOnDevice, new AsyncFileDownloadResponse()
	    {
		     @Override
		     public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) 
		     {
		    	 
		     }
		
		     @Override
		     public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer,String fileOnDevice) 
		     {			    		
		    	 if (progressDialog.isShowing())
		    		 progressDialog.dismiss();
		    	 
		    	//If the download failed, go back to the start.
				if (!bDownloadedSuccessfully) 
				{
					new AlertDialog.Builder(MINMainActivity.getSharedInstance())
					.setTitle(R.string.unable_to_download_app_list)
					.setCancelable(false)
					.setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() 
					{
					 	public void onClick(DialogInterface dialog, int which) 
					  	{
							dialog.dismiss(); 
						   
							MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
							MINMainActivity.this.goToInitializationState(); 
						}
					 }).show();
				} 
				else 
				{
					MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    
				    appConfig.loadAppGroupsFromFile(fileOnDevice);
				    
				    if (appConfig.currentAppGroup == null) 
				    {
						new AlertDialog.Builder(MINMainActivity.getSharedInstance())
						.setTitle(R.string.unable_to_find_app_group)
						.setCancelable(false)
						.setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() 
						{
						 	public void onClick(DialogInterface dialog, int which) 
						  	{
								dialog.dismiss(); 
							 
								MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
								MINMainActivity.this.goToInitializationState(); 
							}
						 }).show();
				    } 
				    else 
				    {
				    	FragmentManager fm = MINMainActivity.getSharedInstance().getSupportFragmentManager();
				    	MINAppSelectionDialog appSelectionDialog = new MINAppSelectionDialog();
				   		appSelectionDialog.setRetainInstance(true);  //Allows the dialog to stick on orientation changes! Important!!
				   		appSelectionDialog.show(fm, "App Selection Dialog");
				   		appSelectionDialog.setCancelable(false);
				   		
						//We let the showing of the app selection dialog method 'handle' the rest of the work...
				    }
				}
		     }
		});
			
		downloadAppListAsyncTask.execute();
    }
	   
     
    @Override
    public void onAppSelected(MINAppCategory appCategory, MINAppInfo appInfo) 
    { 
    	// A null appInfo does nothing, and the chain stays where it is.
    	if (appInfo != null) 
    	{
    		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    		
			MINPreferences.getSharedInstance().setAppCategoryID(appCategory.appCategoryID);
		    		
			appConfig.currentAppInfo = appInfo;
	    	appConfig.currentAppInfo.writeToDevice(appConfig.rootDirectoryOnDevice);
			
	    	//We don't do as much of 'success' here since we have more things to do - like retrieving the login message still.
			appConfig.setAppDirectories(appInfo.appID, appInfo.rootDirectoryOnServer, MINPreferences.getSharedInstance().getSettings_resetContent());
			
			this.downloadAdditionalAppInfo();    		
    	}
    }
    
    
    public void downloadAdditionalAppInfo() 
    {
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    	
    	// The app ID is written into appAuth on every path.
    	appConfig.appAuth.appID = appConfig.currentAppInfo.appID;
    	appConfig.appAuth.writeToDevice(appConfig.appDirectoryOnDevice);
    	
    	// In reset mode the user always goes to login, after the background images when the app
    	// has them on the server.
    	if (MINPreferences.getSharedInstance().getSettings_resetContent()) 
    	{
    		//Download the app's background images if the app has them on the server.
	    	if (appConfig.currentAppInfo.backgroundImagesOnServer) 
	    	{
		    	
		    	ProgressDialog progressDialog;
			    progressDialog = new ProgressDialog(MINMainActivity.this);
			    progressDialog.setMessage(MINMainActivity.this.getString(R.string.retrieving_app_background_images));
			    progressDialog.setCancelable(false);
			    progressDialog.setIndeterminate(true);
			    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    progressDialog.show();
    		    		
		    	appConfig.currentAppInfo.downloadBackgroundImages(new AsyncFileDownloadResponse() 
		    	{
					@Override
					public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) 
					{
								    					
					}
	    	
					@Override
					public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) 
					{
						MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

						if (appConfig.currentInitializationFragment != null) {
							appConfig.currentInitializationFragment.loadImage();
						}
						
						// Dismisses the dialog and moves on to login even if the image download
						// failed.
						if (progressDialog.isShowing())
				    		 progressDialog.dismiss();
						
			    	    MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
				    	MINMainActivity.this.goToInitializationState();  
					}
		    	});
    		} else {
		    	MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
		    	this.goToInitializationState();   
    		}
    	} 
    	else 
    	{
    		boolean bLogin = false;
            Date now = new Date();
            
    		// Login is required when the user has never logged in, or when nextRequiredLoginDate
    		// is now or past. A last login with no next required date skips login.
    		if (appConfig.userInfo.lastLoginDate == null) 
    		{
                bLogin = true;
            } else if (appConfig.userInfo.nextRequiredLoginDate != null) {
                if (appConfig.userInfo.nextRequiredLoginDate.compareTo(now) <= 0) {
                        bLogin = true;
                } else {
                	bLogin = false;
                }
            }
    		
    		if (bLogin) 
    		{
        		MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
            	this.goToInitializationState();   
            } 
    		else 
    		{
    			MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_USER_INFO);
            	this.goToInitializationState();   
            }	
    	}
    }    
    
    
    /**
     * Builds the login dialog for the app's userAuthType.
     */
    public void getLoginCredentials() 
    {
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    	
    	// NoAuth sends the app-wide username and password. Username-only pairs the typed name with
    	// the app-wide password. Password-only pairs the app-wide username with the typed
    	// password. Any other type shows nothing and the chain stops here.
    	if (appConfig.currentAppInfo.userAuthType.equalsIgnoreCase("UserAuthNoAuthenticationRequired")) 
    	{
    		// We should already have an app wide username/password whenever we *don't* require authentication.
    		this.requestUserInfo(appConfig.currentAppInfo.applicationWideUsername, appConfig.currentAppInfo.applicationWidePassword);
		} 
    	else 
    	{
			//Set up fields to go along with the login request.
			String loginMessage = appConfig.currentAppInfo.loginMessage;
			if (StringUtils.isNullOrBlank(loginMessage)) loginMessage = "";
		
			String usernameHint = appConfig.currentAppInfo.usernameInputHint;
			if (usernameHint == null || usernameHint.isEmpty()) usernameHint = MINMainActivity.this.getResources().getString(R.string.enter_username);

			boolean bAddBackButton = false;
			// A Back button, returning to STATE_RESET, is added only when an app group ID is
			// configured.
			if (!StringUtils.isNullOrBlank(MINPreferences.getSharedInstance().getSettings_appGroupID())) 
			{
				bAddBackButton = true;
			}
			
			boolean bAddResetPasswordButton = appConfig.currentAppInfo.allowPasswordReset;
         
			if (appConfig.currentAppInfo.userAuthType.equalsIgnoreCase("UserAuthUsernameAndPasswordRequired")) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance());
		        LayoutInflater inflater = this.getLayoutInflater();
		       
		        builder.setView(inflater.inflate(R.layout.dialog_login_username_and_password, null))
		               .setTitle(R.string.enter_username_and_password)
		               .setMessage(loginMessage)
		               .setCancelable(false)
		               .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() 
		               {
		                   public void onClick(DialogInterface dialog, int id) 
		                   {
		                   		dialog.dismiss(); 
		                   		
		                   		Dialog loginDialog = (Dialog)dialog;
		                   		
		                   		String username = ((EditText)loginDialog.findViewById(R.id.username)).getText().toString();
		                   		String password = ((EditText)loginDialog.findViewById(R.id.password)).getText().toString();
		                   		
		                   		MINMainActivity.this.requestUserInfo(username, password);
		                   }
		               });

		        if (bAddResetPasswordButton) {
			    	//We are allowing password resets
		            builder.setNeutralButton(R.string.reset_password, new DialogInterface.OnClickListener() 
		            {
		                 // Shows a notice only, then returns to login.
		                 public void onClick(DialogInterface dialog, int id) 
		                 {
		                	 //For now - just an OK dialog.
		                     AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
								.setTitle(R.string.password_reset) 
								.setCancelable(false)
		           	            .setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() 
		           	            {
		           	                 public void onClick(DialogInterface dialog, int which) 
		           	                 { 		 			            		                     
		           	                	 dialog.dismiss(); 
		           	            	  	 
		           	                	 MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
		           	                	 MINMainActivity.this.goToInitializationState();          
		           	                 }

		         		             });

		     		        builder.show();
		                 }
		             });
	            }
		        
		        
		        if (bAddBackButton) {
		        	//Allow going back to the app selection.
			        builder.setNegativeButton(R.string.back_button, new DialogInterface.OnClickListener() 
			        {
			              public void onClick(DialogInterface dialog, int id) 
			              {
			            	MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
			            	MINMainActivity.this.goToInitializationState();     
			              }
			        });
		        }

		       
		        builder.show();
	        } 
			else if (appConfig.currentAppInfo.userAuthType.equalsIgnoreCase("UserAuthUsernameRequired")) 
	    	    {
				AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance());
			    LayoutInflater inflater = this.getLayoutInflater();
			       
			    builder.setView(inflater.inflate(R.layout.dialog_login_username_only, null))
			           .setTitle(R.string.enter_username)
			           .setMessage(loginMessage)
			           .setCancelable(false)
			           .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() 
			           {
		                   public void onClick(DialogInterface dialog, int id) 
		                   {
		                   		dialog.dismiss(); 
		                   
		                   		String username = ((EditText)((Dialog)dialog).findViewById(R.id.username)).getText().toString();
		                   	 	String password = appConfig.currentAppInfo.applicationWidePassword;
		                   		
		                   		MINMainActivity.this.requestUserInfo(username, password);
		                   }
		               });
			    
			    if (bAddBackButton) {
			    	builder.setNegativeButton(R.string.back_button, new DialogInterface.OnClickListener() 
	                   {
	                       public void onClick(DialogInterface dialog, int id) 
	                       {
	                           dialog.dismiss();
					   	       MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
					       	   MINMainActivity.this.goToInitializationState(); 
	                       }
	                   });
			    }
	
			    builder.show();
	    	    } 
			else if (appConfig.currentAppInfo.userAuthType.equalsIgnoreCase("UserAuthPasswordRequired"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance());
				LayoutInflater inflater = this.getLayoutInflater();
	        
				builder.setView(inflater.inflate(R.layout.dialog_login_password_only, null))
				       .setTitle(R.string.enter_password)
				       .setMessage(loginMessage)
				       .setCancelable(false)
			    	   .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() 
			    	   {
			    		   public void onClick(DialogInterface dialog, int id) 
			    		   {
			    			   dialog.dismiss(); 
				                
			    			   Dialog loginDialog = (Dialog)dialog;

			    			   String username = appConfig.currentAppInfo.applicationWideUsername;
	                   		   String password = ((EditText)loginDialog.findViewById(R.id.password)).getText().toString();   
	                   		
			    			   MINMainActivity.this.requestUserInfo(username, password);
				
			    			   return;		                    
			    		   }
			    	   });
	           
				if (bAddBackButton) {
		    	   builder.setNegativeButton(R.string.back_button, new DialogInterface.OnClickListener() 
		    	   {
	                   public void onClick(DialogInterface dialog, int id) 
	                   {
	                       dialog.dismiss();
		                   //Go back to the initial state when they back out of logging in.
					   	   MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RESET);
					       MINMainActivity.this.goToInitializationState(); 
					       return;
	                   }
	               });
				}

		       builder.show();
			}
	    }
    }
    

	/**
	 * Stores the credentials and retrieves the user's info from the server (unless the app uses local authentication only).
	 *
	 * @param username				Uniquely identifies a given user.
	 * @param password				Authenticates a given user
	 */
    public void requestUserInfo(String username, String password) 
    {
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    	
    	// The credentials are stored before any request, so a failed login leaves them stored too.
    	MINPreferences.getSharedInstance().setMISystemUsername(username);
    	MINPreferences.getSharedInstance().setMISystemPassword(password);
    	
    	// Local-only apps skip the server and go straight to the global values step.
    	if (appConfig.currentAppInfo.localAuthenticationONLY) 
    	{
       		MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_USER_INFO);
       		this.goToInitializationState();            	    		
    	}
    	else 
    	{
		    ProgressDialog progressDialog; 
		    progressDialog = new ProgressDialog(MINMainActivity.this);
		    progressDialog.setMessage(MINMainActivity.this.getString(R.string.retrieving_user_info));
		    progressDialog.setCancelable(false);
		    progressDialog.setIndeterminate(true);
		    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    progressDialog.show();
		    
    		appConfig.requestUserInfo(username, password, new AsyncRESTRequestResponse() 
    		{
				@Override
				public void requestFinished(int responseCode,	String responseCodeDescription, String response) 
				{
					if (responseCode != HttpURLConnection.HTTP_OK) 
					{
				        if (progressDialog.isShowing())
				    	   progressDialog.dismiss();
				        
						AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
		         								 .setTitle(R.string.login_failed) 
		         								 .setCancelable(false)
		         								 .setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() 
		         								 {
		         									 public void onClick(DialogInterface dialog, int which) 
		         									 {
		         	            					 	 dialog.dismiss(); 
				
		         	            					 	 MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
		         			                    	 	 MINMainActivity.this.goToInitializationState(); 
		         			       
		         			                    	 	 return;
		         									 }
		         								 });
				
						builder.show();
				
					} 
					else 
					{
						// A 200 with an empty body counts as a failed authentication.
						if (response.isEmpty())
						{
					        if (progressDialog.isShowing())
						    	progressDialog.dismiss();
					        
							AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
			 												  			.setTitle(R.string.unable_to_authenticate) 
			 												  			.setCancelable(false)
			 												    		.setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() 
			 												    		{
			 												    			public void onClick(DialogInterface dialog, int which) 
			 												    			{
			 												                 	 	dialog.dismiss(); 
			 												    			            
			 														    	 	MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_APP_INFO);
			 												    			 	MINMainActivity.this.goToInitializationState(); 
			 												    		       
			 												    			 	return;
			 												    			}
			 	
			 												    		});

							builder.show();
						}
						else
						{
							//If this is potentially a different user than what we last retrieved - store the current market guid so that we can re-use it for this user        						
        					String currentMarketGUID = null;
        					
	        				// The earlier user info's default market GUID is kept when that user info
	        				// belongs to the username given.
	        				if ((appConfig.userInfo != null) && (username.equals(appConfig.userInfo.username))) 
		        			{
		        				if ((appConfig.userInfo.defaultMarketGUID != null) && (!appConfig.userInfo.defaultMarketGUID.isEmpty()))     				
		        					currentMarketGUID = appConfig.userInfo.defaultMarketGUID;
		        			}
	        				
    						try 
						    {		        					
					        	 	JSONObject json = new JSONObject(response); 
					        	 	appConfig.userInfo = new MINUserInfo(json);
							    } 
							    catch (JSONException e)	{
					        	 	// A body that does not parse still yields user info, holding
					        	 	// only the username.
					        	 	appConfig.userInfo = new MINUserInfo();
					        	 	appConfig.userInfo.username = username;
							    }     
							    
							    // Priority for the default market: the GUID kept above, then the
							    // one from the response, then the app's default.
							    if ((currentMarketGUID != null) && (!currentMarketGUID.isEmpty())) 
							    {
							    	appConfig.userInfo.defaultMarketGUID = currentMarketGUID;
							    }
							    else if (((appConfig.userInfo.defaultMarketGUID == null) || (appConfig.userInfo.defaultMarketGUID.isEmpty())) && ((appConfig.currentAppInfo.defaultMarketGUID != null) && (!appConfig.currentAppInfo.defaultMarketGUID.isEmpty())))
							    {
							    	appConfig.userInfo.defaultMarketGUID = appConfig.currentAppInfo.defaultMarketGUID;
							    }
	        					       			        					
					        	 	appConfig.userInfo.writeToDevice(appConfig.appDirectoryOnDevice);
					        	 							        	 	
							    
						        if (progressDialog.isShowing())
							    	progressDialog.dismiss();
						        
	    						// userStatus must be non-null. "UserStatus_ChangePassword" diverts
	    						// to the temporary password dialog.
	    						if (appConfig.userInfo.userStatus.equalsIgnoreCase("UserStatus_ChangePassword")) 
	    						{
	    							MINMainActivity.this.changeTemporaryPassword();          
	    						} 
	    						else 
	    						{
	    				    		MINPreferences.getSharedInstance().setInitializationState(InitializationState.STATE_RETRIEVED_USER_INFO);
	    				    		MINMainActivity.this.goToInitializationState();            	    		
	    						}
						}
					}          	 	
				}
    		});
    	}
	}
    
    
	
    private void configureFileDownloadJobManager() 
    {
	    // Every job manager message is logged at debug level.
	    com.path.android.jobqueue.config.Configuration configuration = new com.path.android.jobqueue.config.Configuration.Builder(this).customLogger(new CustomLogger() {
            private static final String TAG = "JOBS";
            @Override
            public boolean isDebugEnabled() {
                return true;
            }
 
            @Override
            public void d(String text, Object... args) {
                Log.d(TAG, String.format(text, args));
            }
 
            @Override
            public void e(Throwable t, String text, Object... args) {
                Log.e(TAG, String.format(text, args), t);
            }
 
            @Override
            public void e(String text, Object... args) {
                Log.e(TAG, String.format(text, args));
            }
        })
                .minConsumerCount(1)//always keep at least one consumer alive
                .maxConsumerCount(2)//up to 2 consumers at a time
                .loadFactor(1)//1 jobs per consumer
                .consumerKeepAlive(120)//wait 2 minutes
                .build();
        miscUseFileDownloadJobManager = new JobManager(this, configuration);
    }
    
    public JobManager miscUseFileDownloadJobManager;
     
}
