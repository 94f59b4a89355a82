/*
 * Shows one page of the app as a grid, with the page's volume supplying albums as section headers
 * and album items as cells. onCreateView resolves the page definition, builds the adapter over the
 * volume and installs tap listeners according to currentMode. It also starts a timer that merges
 * server updates into the volume and a delayed check of Dropbox-linked items. A tap either queues
 * a download through the shared job queue or opens a viewer that fits the item type. Download
 * progress and completion return as EventBus events that redraw the visible cells and mark the
 * items. Every change to the volume is written back with writeToDevice and redrawn with
 * reloadView. Results from the whiteboard, camera and import activities become new items in the
 * album at currentAlbumIndex.
 */
package com.eltatia.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.text.InputType;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnDragListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BrinoRa.AsyncDropboxDirectoryListingResponse;
import com.BrinoRa.AsyncDropboxFileDownloadResponse;
import com.BrinoRa.BrinoRa;
import com.BrinoRa.BrinoRaMetadata;
import com.dropbox.client2.DropboxAPI;
import com.flurry.android.FlurryAgent;
import com.eltatia.mi_master.R;
import com.mupdf.MuPDFActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter.GridItemViews;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawer callbacks from the main activity and refreshItem from IUpdateItem both lead back into
 * this fragment, so the fragment must stay registered with them while it is attached.
 */
public class MINPageTypeGridFragment extends Fragment implements MINMainActivity.NavigationDrawerFragmentListener, IUpdateItem {
    /**
     * Derived from the runtime class, so every Log call in this fragment is tagged with the
     * class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Request codes given to startActivityForResult; onActivityResult branches on them, so each
     * value must stay distinct from the others.
     */
    public static final int WHITEBOARD_REQUEST_CODE = 11;
    public static final int VIDEO_REQUEST_CODE = 12;
    public static final int PHOTO_REQUEST_CODE = 13;
    public static final int ALBUM_REQUEST_CODE = 14;
    public static final int IMPORT_PHOTO_REQUEST_CODE = 15;
    public static final int IMPORT_VIDEO_REQUEST_CODE = 16;
    public static final int PHOTO_VIEWER_REQUEST_CODE = 17;
    public static final int PDF_VIEWER_REQUEST_CODE = 18;
    public static final int DROPBOX_BROWSE_CODE = 19;
    /**
     * Set from the "PhotoUri" extra in LaunchIntent and read by the PHOTO_REQUEST_CODE result,
     * which resolves it to a file path through getPath.
     */
    private Uri photoUri;
    public Context mContext;
    private MINVolume currentVolume = null;
    /**
     * currentFile and currentThumbnail are the destinations that results from the whiteboard,
     * video and photo activities are copied into. They must be set, by a whiteboard tap or by
     * LaunchIntent, before the matching result arrives.
     */
    private File currentFile = null;
    private File currentThumbnail = null;
    private Menu mMenu;
    
    public StickyGridHeadersGridView gridView;
    public ShareActionProvider mShareActionProvider;
    public MINPageDefinition pageDefinition;
    public LayoutInflater mLayoutInflater;
    public ViewGroup mViewGroup;
    /**
     * Filled from the adapter's volumeJSONPath on a whiteboard tap, or from the "VolumeJSON" extra
     * in LaunchIntent.
     */
    private String currentVolumeJSON = "";
    /**
     * Index into currentVolume.albumsArray of the album that receives items created by activity
     * results. It stays -1 until a whiteboard tap or the "AlbumIndex" extra sets it.
     */
    private int currentAlbumIndex = -1;
    /**
     * Multiplied by 1000 when the timer is scheduled, which gives a period of 60000 ms.
     */
    private static final int GRIDVIEW_TIMER_UPDATE_INTERVAL_IN_SECONDS = 60;
    Timer checkForItemUpdatesTimer;
    
    public ActionMode mActionMode;
	public MINAlbum currentAlbum;
	public MINAlbumItem currentAlbumItem;
	/**
	 * Read by setGridViewListeners and by the action mode callback to choose which listeners and
	 * which contextual menu apply; one of the three MODE_ constants below.
	 */
	public int currentMode;
    public static final int MODE_STANDARD = 0;
    public static final int MODE_EDIT_SINGLE_ITEM = 1;
    public static final int MODE_EDIT_MULTIPLE_ITEMS = 2;
    
    /**
     * Count of download jobs queued by this fragment that have not yet finished. It rises in
     * addDownloadJobToQueue and falls in the finished-event handler, both under
     * downloadSyncObject. It is volatile because the update thread polls it without taking the
     * lock, and a non-zero value blocks edit mode and the server merge.
     */
    private volatile int jobQueueCounter;
    /**
     * Maps each job GUID queued here to its job, so the bus handlers can ignore events for jobs
     * that other screens queued.
     */
    private Map<UUID, MINDownloadFileJob> jobDictionary = new HashMap<UUID, MINDownloadFileJob>();
    /**
     * Static, so every instance of the fragment shares this one lock.
     */
    private static final Object downloadSyncObject = new Object();
    private ActionBarActivity mActionBarActivity;
    
    /**
     * State of the drag auto-scroll: thread is the current scroll worker, isDragging is its loop
     * flag, and scrollTo follows the intended offset in steps of 5.
     */
    Thread thread;
    boolean isDragging;
    float scrollTo;
    private int corePoolSize = 1;
    /**
     * Runs MINCheckForItemUpdateThread, and the timer's worker thread blocks on its result; with
     * one core thread, checks never run side by side here.
     */
    private ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(corePoolSize);
    /**
     * Set while a server check and merge run, so a timer tick that arrives meanwhile skips its
     * turn.
     */
    private boolean bUpdateInProgress;
    /**
     * One fair permit makes Dropbox item checks run one at a time. Each worker acquires the permit
     * before listing its item, and the asynchronous callbacks release it.
     */
    private final Semaphore dropboxUpdateSemaphore = new Semaphore(1, true);

    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps pageDefinition, the volume, the download bookkeeping and the
        // timer across a configuration change. sharedInstance then points at whichever instance
        // was created last.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
        sharedInstance = this;
    }

    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The inflated layout root is the grid itself, and that grid is what this method returns
    	// as the fragment's view.
    	gridView = (StickyGridHeadersGridView) inflater.inflate(R.layout.page_gridview_fragment, container, false);
    	// pageDefinition is null only the first time; a retained instance keeps it. The "item_id"
    	// argument is parsed as an integer index into the current market's pageArray, and the page
    	// gets a weak back-reference so it does not keep the fragment alive.
    	if (this.pageDefinition == null) {
    		if (getArguments().containsKey("item_id")) {
                this.pageDefinition = MINAppConfiguration.getSharedInstance().currentMarket.pageArray.get(Integer.valueOf(getArguments().getString("item_id")));
    		}
    		this.pageDefinition.weakFragment = new WeakReference<>(this);
    	}
    	// initializeGridView must run before the two checks, because it sets currentVolume, and
    	// both checks walk its albums.
    	initializeGridView(inflater, container);
        checkForItemUpdates();
        checkForItemUpdatesOnDropbox();

    	Map<String, String> articleParams = new WeakHashMap<String, String>();
    	articleParams.put("Page Name", pageDefinition.pageName);
    	// Starts a timed event that onDetach ends under the same "Page View - " name.
    	FlurryAgent.logEvent("Page View - " + this.pageDefinition.pageName, articleParams, true);
        return gridView;
    }
    
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cleared in onDetach; a null value tells the download-finished handler that the fragment
        // has left the screen and may unregister from the bus.
        this.mActionBarActivity = (ActionBarActivity) activity;
        // Registration is skipped if the fragment is still registered, which happens when
        // downloads outlived an earlier detach.
        this.registerForDownloadEvents();
        // Makes this fragment the receiver of drawer open and close events, which recompute the
        // menu.
        MINMainActivity.getSharedInstance().navigationDrawerFragmentListener = this;
    }

    
    
    @Override
    public void onDetach() {
        super.onDetach();      
        this.mActionBarActivity = null;
        // Downloads still running keep the fragment registered, to mark their items when they end;
        // the last of them unregisters it.
        if (jobQueueCounter == 0) {
        	this.unRegisterForDownloadEvents();
        }
        // Stops the periodic server check once the fragment leaves its activity;
        // checkForItemUpdates makes a new timer when a view is created again.
        if (checkForItemUpdatesTimer != null) {
        	checkForItemUpdatesTimer.cancel();
        	checkForItemUpdatesTimer = null;
        }
    	
    	// Ends the timed page view that onCreateView started, using the same event name.
    	Map<String, String> articleParams = new WeakHashMap<String, String>();
    	articleParams.put("Page Name", pageDefinition.pageName);
    	FlurryAgent.endTimedEvent("Page View - " + this.pageDefinition.pageName, articleParams);
    }
    
    
    
    @Override
    public void onResume() {
    	// Resets the action bar each time the page comes to the front, including when the user
    	// returns from a fragment this page pushed onto the back stack.
    	MINMainActivity.getSharedInstance().getSupportActionBar().show();
    	MINMainActivity.getSharedInstance().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
    	MINMainActivity.getSharedInstance().getSupportActionBar().setTitle(pageDefinition.pageName);
        super.onResume();
    }

    
    
    @Override
    public void onDestroy() {
    	// Turns off the indeterminate progress spinner in case it was left showing while this page
    	// was active.
    	if (mActionBarActivity != null) mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
        super.onDestroy();
    }
    
    
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        Animation anim = null;
        // A zero resource means no animation was requested; returning null lets the Fragment
        // framework use its default behavior.
        if (nextAnim == 0) {
            return anim;
        }
        anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) { 
            	/*  This is to ensure that if the animation ends with the drawer open, the
            	 *  drawer is immediately closed.
            	 */
            	if (MINMainActivity.getSharedInstance().mDrawerLayout.isDrawerOpen(Gravity.START)) {
					MINMainActivity.getSharedInstance().mDrawerLayout.closeDrawer(MINMainActivity.getSharedInstance().mDrawerList);
				}
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
            
        });
        
        return anim;
    }
    
    
    
    /**
     * Assigned in onCreate; when several instances exist, this holds the last one created.
     */
    private static MINPageTypeGridFragment sharedInstance = null;
    public static MINPageTypeGridFragment getSharedInstance() {
        return sharedInstance;
    }

    
    
	/**
	 * Both drawer events recompute the visibility of the default menu group from the activity's
	 * isDrawerOpen flag.
	 */
	public void onDrawerOpened() {
		this.setOptionMenuItems();
	}
	public void onDrawerClosed() {
		this.setOptionMenuItems();
	}
	
    
    
    /*
     * Menu Handling
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Kept so setOptionMenuItems can toggle the group later; before this runs, mMenu is null
    	// and that method does nothing.
    	mMenu = menu;
    	inflater.inflate(R.menu.gridview_menu, menu);
        // Locate MenuItem with ShareActionProvider
        MenuItem shareItem = menu.findItem(R.id.MenuItemShare);
        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        // Set the share intent
        this.setGridViewShareIntent(null);
        // Can safely call super after adding items to menu
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	this.setOptionMenuItems();
	    super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * While the drawer is open, the default group is hidden and the activity spinner is turned
     * off; once it closes, the group is shown again.
     */
    private void setOptionMenuItems() {
		if (mMenu != null) {
	    	if (MINMainActivity.getSharedInstance().isDrawerOpen) {
	    		if (mActionBarActivity != null) mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
	    		mMenu.setGroupVisible(R.id.group_default_mode, false);
	    	}
	    	else {
	    		mMenu.setGroupVisible(R.id.group_default_mode, true);
	    	}
		}
    }
	
	
	
	/**
	 * Asks for confirmation and then deletes either the single item passed in, when album and
	 * albumItem are both non-null, or every item selected in the adapter. The volume is saved
	 * after either kind of deletion.
	 */
	public static void deleteItem(final MINPageTypeGridFragment gridFragment, final MINAlbum album, final MINAlbumItem albumItem) {
		// The grid is found by id in the fragment's view, so the fragment must have a view when
		// this is called.
		final StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) gridFragment.getView().findViewById(R.id.linearLayoutGridView);
		String message;
		if (album != null && albumItem != null) {
			message = MINMainActivity.getSharedInstance().getString(R.string.confirm_item_delete);
		}
		else {
			message = MINMainActivity.getSharedInstance().getString(R.string.confirm_items_delete);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(gridFragment.getActivity())
				.setTitle(R.string.verify_deletion)
				.setMessage(message)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/* Do nothing */
					}
				})
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (album != null && albumItem != null) {
							// The item is removed from the volume and the volume saved before the
							// adapter is told its data changed.
							gridFragment.currentVolume.removeAlbumItemFromVolume(albumItem);
							gridFragment.currentVolume.writeToDevice();
	            	    	// The grid's adapter is a base wrapper around a simple wrapper around
	            	    	// the array adapter; the last layer is reached by reflection in
	            	    	// getDelegate.
	            	    	StickyGridHeadersSimpleAdapterWrapper gridAdapterWrapper = (StickyGridHeadersSimpleAdapterWrapper) ((StickyGridHeadersBaseAdapterWrapper) gridView.getAdapter()).getWrappedAdapter();
	            	    	final StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) getDelegate(gridAdapterWrapper);
	            	    	gridFragment.getActivity().runOnUiThread(new Runnable() {
	        					public void run() {
	        						adapter.notifyDataSetChanged();
              			        }
	        				});
              			       
	                	    // Ends the contextual action bar and returns to standard mode and
	                	    // standard listeners.
	                	    if (gridFragment.mActionMode != null) {	
	                	    	gridFragment.currentMode = MODE_STANDARD;
	                	    	gridFragment.clearSelectedItems();	                	    	
	                	    	gridFragment.mActionMode.finish();
	                	    	gridFragment.mActionMode = null;
	                	    }
						}
						else {
							// The spinner dialog cannot be cancelled and is dismissed at the end
							// of the posted deletion.
							final ProgressDialog progressDialog = new ProgressDialog(MINMainActivity.getSharedInstance());
							progressDialog.setMessage(gridFragment.getString(R.string.deleting_items));
			                progressDialog.setCancelable(false);
			                progressDialog.setIndeterminate(true);
			                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.show();

							// The volume, the adapter and the menu are the UI thread's, so the
							// deletion is posted to it, to run after the progress dialog is shown.
							final Runnable deletion = new Runnable() {
				    	         @SuppressWarnings("unchecked")
								public void run() {
				    	       	 	gridFragment.currentMode = MODE_STANDARD; 
				    	       	 	gridFragment.setOptionMenuItems();
				    	       	 	// All selected items are looked up before any is removed, so
				    	       	 	// removals cannot shift the album indices that later lookups
				    	       	 	// depend on.
				    	       	 	HashMap<Integer, MINAlbumItem> itemsToDelete = new HashMap<Integer, MINAlbumItem>();
				    	       	 	StickyGridHeadersSimpleAdapterWrapper gridAdapterWrapper = (StickyGridHeadersSimpleAdapterWrapper) ((StickyGridHeadersBaseAdapterWrapper) gridView.getAdapter()).getWrappedAdapter();
	                	    	 	final StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) getDelegate(gridAdapterWrapper);
	                	    	 
	                	    	 	Iterator<Integer> it = adapter.mSelectedItems.iterator();		                	 			     
				                    while (it.hasNext()) {
				                    	Integer currentItem = it.next();
				                    	// The header item id gives the album's index, and
				                    	// mRealPositions maps the grid position to the index
				                    	// inside that album. For example, position 7 with header
				                    	// id 1 and real position 2 resolves to
				                    	// albumsArray[1].albumItemsArray[2].
				                    	MINAlbumItem albumItem = gridFragment.currentVolume.albumsArray.get(adapter.getHeaderItemId(currentItem)).albumItemsArray.get(adapter.mRealPositions.get(currentItem));
				                    	itemsToDelete.put(currentItem, albumItem);
				                    }
				                    
				                    for (Integer item : itemsToDelete.keySet()) {
				                    	MINAlbumItem albumItem = itemsToDelete.get(item);
				                    	gridFragment.currentVolume.removeAlbumItemFromVolume(albumItem);
				                    }
				                    gridFragment.currentVolume.writeToDevice();
				                    // The selection is cleared and the adapter is pointed at the
				                    // volume's album list again before it is told to redraw.
				                    adapter.mSelectedItems.clear();
				                    adapter.mItems = gridFragment.currentVolume.albumsArray;
				                    gridFragment.getActivity().runOnUiThread(new Runnable() {
				            	         public void run() {
	                	    				if (gridFragment.mActionMode != null) {	
	                	    					gridFragment.currentMode = MODE_STANDARD;
	                	    					gridFragment.clearSelectedItems();
	                	    					gridFragment.mActionMode.finish();
	                	    					gridFragment.mActionMode = null;
	                	    				}
	                	    				adapter.notifyDataSetChanged();
	                	    			}
				                    });
								// Dismissed only after the posted runnable has queued the UI
								// refresh.
								if (progressDialog.isShowing()) progressDialog.dismiss();
				    	       }};
				    	       new Handler().post(deletion);
						}
					}
				});
		builder.show();
	}
	
	
	/**
	 * Builds an ACTION_SEND_MULTIPLE intent whose text lists each item's name, its description
	 * when present, and a link or note. An item with a server URL is shared as that link. Local
	 * files of the listed types are copied to external storage and attached as stream Uris. A null
	 * list yields only the subject and an empty text.
	 */
	public Intent Share(List<MINAlbumItem> items) {
	    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);  
		shareIntent.setType("*/*");             
	    ArrayList<Uri> uris = new ArrayList<Uri>();
	    ArrayList<String> links = new ArrayList<String>();
	    if (items != null) {
		    for(MINAlbumItem item : items)
		    {
		    	// Each entry starts with a newline and the localized name label in angle brackets;
		    	// the description is appended the same way only when it is non-empty.
		    	String linkString = "\n<" + this.getString(R.string.share_file_name) + " " + item.getItemName() + ">";
		    	if (item.itemDescription != null && item.itemDescription.length() > 0) {
		    		linkString += "\n<" + this.getString(R.string.share_file_description) +" " + item.itemDescription + ">";
		    	}
		    	// A non-blank server URL takes precedence, so such an item is shared as text even
		    	// when its file exists on the device.
		    	if (!StringUtils.isNullOrBlank(item.getItemFileURLOnServer())) {
		    		linkString += "\n" + item.getItemFileURLOnServer();
		    		links.add(linkString);
		    	}
		    	else if (item.itemType.equalsIgnoreCase("TYPE_PHOTO") || 
		    			item.itemType.equalsIgnoreCase("TYPE_VIDEO") ||  
		    			item.itemType.equalsIgnoreCase("TYPE_AUDIO") ||			    	
		    			item.itemType.equalsIgnoreCase("TYPE_POWERPOINT") ||
		    			item.itemType.equalsIgnoreCase("TYPE_WORD") ||
		    			item.itemType.equalsIgnoreCase("TYPE_EXCEL") ||
		    			item.itemType.equalsIgnoreCase("TYPE_PDF") ||
		    			item.itemType.equalsIgnoreCase("TYPE_WHITEBOARD")) {
		    				// The file is copied into the external storage root under the item's
		    				// file name, replacing any file of that name there, and the copy's
		    				// file Uri is attached. Any exception is swallowed, which leaves that
		    				// item out of both the text and the attachments.
		    				try {
		    					File sd = Environment.getExternalStorageDirectory();
		    					// If external storage is not writable, or the file does not exist,
		    					// the item adds nothing at all.
		    					if (sd.canWrite()) {
		    						File currentFile = item.getFile();
		    						File backupFile = new File(sd, item.itemFileName);
		    						if (currentFile.exists()) {
		    							FileChannel src = new FileInputStream(currentFile).getChannel();
		    							FileChannel dst = new FileOutputStream(backupFile).getChannel();
		    							dst.transferFrom(src, 0, src.size());
		    							src.close();
		    							dst.close();
		    							Uri uri = Uri.fromFile(backupFile);
		    							uris.add(uri);
		    							links.add(linkString);
		    						}
		    					}
		    				} catch (Exception e) {
		    				}
		    	}
		    	else if (item.itemType.equalsIgnoreCase("TYPE_SHORTCUT")) {
		    		// Shortcuts are shared as their HTML URL.
		    		linkString += "\n" + item.itemHTML_URL;
		    		links.add(linkString);
		    	}
		    	else if (item.itemType.equalsIgnoreCase("TYPE_HTML") ||
		        			item.itemType.equalsIgnoreCase("TYPE_MAP") ||
		        			item.itemType.equalsIgnoreCase("TYPE_NAVIGATE_TO_PAGE")) {
		    		String notSupported = this.getString(R.string.share_item_type_not_supported);
		    		linkString += "\n" + notSupported;
		    		links.add(linkString);
		    	}
		    }
	    }

	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.gridView_shareSubject));
	    // The entries are joined with an extra leading newline each, so entries are separated by a
	    // blank line.
	    String linkString = "";
	    for (String item : links)
	    {	linkString += "\n" + item;
	    }
	    shareIntent.putExtra(Intent.EXTRA_TEXT, linkString);
	    // EXTRA_STREAM is set only when at least one file copy succeeded.
	    if (uris.size() > 0) {
	    	shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
	    }
	    return shareIntent;
	}

	
	
	/**
	 * Returns the grid to standard mode: it resets the mode, reinstalls the listeners for that
	 * mode, hides the selection watermark on cells now on screen and empties the adapter's
	 * selection set. It requires the fragment's view to exist.
	 */
	protected void clearSelectedItems() {
		currentMode = MODE_STANDARD;
		this.setOptionMenuItems();
        StickyGridHeadersGridView view = (StickyGridHeadersGridView) this.getView().findViewById(R.id.linearLayoutGridView);
		// The old listeners are dropped before setGridViewListeners installs the ones for the
		// current mode, which is now standard.
		view.setOnItemClickListener(null);
		view.setOnItemLongClickListener(null);
		this.setGridViewListeners(view);
		// getTouchables covers only cells currently laid out. Cells scrolled off screen are drawn
		// again by the adapter, which can read the cleared selection set.
		for (View v : view.getTouchables())
		{
			View gridItem = v.findViewById(R.id.itemSelectedWatermark);
			if (gridItem != null)
			{
				gridItem.setVisibility(View.INVISIBLE);
			}
		}
		StickyGridHeadersSimpleAdapterWrapper gridAdapterWrapper = (StickyGridHeadersSimpleAdapterWrapper) ((StickyGridHeadersBaseAdapterWrapper) view.getAdapter()).getWrappedAdapter();
    	StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) getDelegate(gridAdapterWrapper); 
		adapter.mSelectedItems.clear();
	}
	
	
	/**
	 * Handles the page menu: edit mode, adding a section, and downloading every item. Each case
	 * still calls super and returns its result.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.MenuItemEditItems:
        	// Edit mode is refused while this fragment has downloads pending; the dialog's OK
        	// button only resets the mode.
        	if (this.jobQueueCounter > 0) {
            	final StickyGridHeadersGridView view = (StickyGridHeadersGridView) this.getView().findViewById(R.id.linearLayoutGridView);
        		new AlertDialog.Builder(this.getActivity())
    				.setTitle(R.string.file_being_downloaded)
    				.setMessage(R.string.no_edit_mode_while_downloading)
    				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            	        @Override
            	        public void onClick(DialogInterface dialog, int which) {
        		        	MINPageTypeGridFragment.this.currentMode = MODE_STANDARD;
            	        }
            	    }).show();
            }
            else {
            	// The mode is set first because freezeGridView installs listeners and
            	// onCreateActionMode chooses its menu according to currentMode.
            	currentMode = MODE_EDIT_MULTIPLE_ITEMS;
            	this.freezeGridView();
                mActionMode = MINMainActivity.getSharedInstance().startSupportActionMode(mActionModeCallback);
            }
            return super.onOptionsItemSelected(item);
            
        // Prompts for a name and appends a new empty album with a random GUID, marked as custom
        // content, to the end of the volume; the volume is then saved and the grid reloaded.
        case R.id.MenuItemAddSection:
        	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    		alert.setTitle(this.getString(R.string.gridView_add_section));
        	// Set an EditText view to get user input 
    		final EditText input = new EditText(getActivity());
    		input.setHint(this.getString(R.string.new_section_name));
    		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    		alert.setView(input);

    		alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
		        String value = String.valueOf(input.getText());
		        value = value.trim();
		        Log.d(TAG, "New value: " + value);
		        try {
		        	MINAlbum album = new MINAlbum();
		        	album.albumGUID = UUID.randomUUID().toString();
		        	album.setAlbumName(value);	
		        	album.albumItemsArray = new ArrayList<MINAlbumItem>();
		        	album.albumCustomContent = true;
                    currentVolume.albumsArray.add(album);
                    currentVolume.writeToDevice();
                    reloadView();
                    //Log add album successful
                	Map<String, String> articleParams = new WeakHashMap<String, String>();
                	articleParams.put("New Album Created", album.getAlbumName());
                	articleParams.put("New Album Creation Status", "Success");
                	FlurryAgent.logEvent("Create New Album", articleParams);
		        } 
		        catch (Exception e) {
                    // On any exception the failure is logged and the success event is not sent;
                    // the album may already have been appended.
                    Log.d(TAG, e.toString());
		        }
		      }
    		});

    		alert.setNegativeButton(this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

    		alert.show();
        	return super.onOptionsItemSelected(item);
            
        // Queues a download for every item that is neither downloaded nor already downloading,
        // then saves the volume once after the loop.
        case R.id.MenuItemDownloadAll:
            final StickyGridHeadersGridView view = (StickyGridHeadersGridView) getView().findViewById(R.id.linearLayoutGridView); 
            // Listeners are reinstalled for the current mode before the jobs are queued.
            view.setOnItemClickListener(null);
            view.setOnItemLongClickListener(null);
        	this.setGridViewListeners(view);
            for (MINAlbum album : currentVolume.albumsArray) {
            	for (MINAlbumItem albumItem : album.albumItemsArray) {
            		if (!albumItem.itemDownloadedFileSuccessfully && albumItem.downloadStatus != MINAlbumItem.kDownloadStatus_Downloading) {
            			String fileName = albumItem.itemFileName;
            			// The server and device paths both join the market content root with the
            			// item's file name.
            			String fileOnServer = MINFileUtils.stringByAppendingPathComponent(MINAppConfiguration.getSharedInstance().currentMarketContentOnServer, albumItem.itemFileName);
            			String fileOnDevice = MINFileUtils.stringByAppendingPathComponent(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, albumItem.itemFileName);
            			
            			// Each job gets a new GUID that is stored on the item, so the finished
            			// event can find the item again in the volume.
            			UUID jobGUID = UUID.randomUUID();
        				albumItem.jobGUID = jobGUID;
        				albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Queued;
        				MINDownloadFileJob downloadFileJob = new MINDownloadFileJob(jobGUID, albumItem.itemGUID, fileName, fileOnServer, fileOnDevice);
        				this.addDownloadJobToQueue(downloadFileJob);
        				this.changeAlbumItemNameToQueued(albumItem);
            		}
            	}
            }
            // Persists the queued status of every item changed in the loop in a single write.
            currentVolume.writeToDevice();
            return super.onOptionsItemSelected(item);
            
        default:
            return super.onOptionsItemSelected(item);
        }
    }

		
	
	
    /*
     * GridView Handling
     */
	public void freezeGridView() {
        final StickyGridHeadersGridView view = (StickyGridHeadersGridView) this.getView().findViewById(R.id.linearLayoutGridView);
	  	view.setOnItemClickListener(null);
	     view.setOnItemLongClickListener(null);
	     this.setGridViewListeners(view);
	}
	
    
	
    /**
     * Runs on the UI thread and points the adapter at the current volume, which refreshItem or a
     * viewer result may have replaced. It then notifies both the wrapper and the inner adapter and
     * relayouts the grid, so it needs an attached activity and an existing view.
     */
    public void reloadView() {
    	getActivity().runOnUiThread(new Runnable() {      
	         public void run() {
	       	  StickyGridHeadersGridView view = (StickyGridHeadersGridView) getView().findViewById(R.id.linearLayoutGridView);  	  
	    	  StickyGridHeadersSimpleAdapterWrapper gridAdapterWrapper = (StickyGridHeadersSimpleAdapterWrapper) ((StickyGridHeadersBaseAdapterWrapper) view.getAdapter()).getWrappedAdapter();
	    	  StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) getDelegate(gridAdapterWrapper);  	  	
       		  adapter.mItems = currentVolume.albumsArray;
       		  adapter.mVolume = currentVolume;
       		  ((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
       		  adapter.notifyDataSetChanged();
       		  view.requestLayout();
       		  view.invalidateViews();
	         }
	      });
    }
    
    
    
    @SuppressWarnings("unchecked")
	public void setGridViewListeners(GridView view) {
   	 	StickyGridHeadersSimpleAdapterWrapper gridAdapterWrapper = (StickyGridHeadersSimpleAdapterWrapper) ((StickyGridHeadersBaseAdapterWrapper) view.getAdapter()).getWrappedAdapter();
    	final StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) getDelegate(gridAdapterWrapper);  	  	
    	
    	/* Nothing to set up if there are no items in the grid. */
    	if (adapter.getCount() != 0) {
    	 	switch (currentMode) {
    	 	
    	 		case MODE_STANDARD:
		            // A long press starts a drag whose local state is the cell's GridState tag, so
		            // a drop target can tell which item is being moved; the ClipData is empty.
		            view.setOnItemLongClickListener(new OnItemLongClickListener() {
						@Override
						@SuppressWarnings("static-access")
						public boolean onItemLongClick(AdapterView<?> arg0, View v,	int arg2, long arg3) {
							ClipData.Item item = new ClipData.Item("");
					        ClipData dragData = new ClipData("", new String[] { "" }, item);
					        DragShadowBuilder shadow = new DragShadowBuilder(v);
					        
					        if (shadow != null)
					        {
					            v.startDrag(dragData, shadow, v.getTag(R.string.GridState), 0);
					        }		
							return true;
						}}
		            );
		        
		            view.setOnItemClickListener(new OnItemClickListener() {
						@SuppressLint("DefaultLocale")
						public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
				            // In standard mode, a tap on an item that is not downloaded queues its
				            // download, a tap during a download does nothing, and a tap on a
				            // downloaded item opens it according to its type. A null item does
				            // nothing.
				            MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();							
							StickyGridHeadersSimpleAdapterWrapper gridAdapterWrapper = (StickyGridHeadersSimpleAdapterWrapper) ((StickyGridHeadersBaseAdapterWrapper) parent.getAdapter()).getWrappedAdapter();
				    	  	StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) getDelegate(gridAdapterWrapper);
				    		MINAlbumItem albumItem = adapter.getItem(position);
				    		MINAlbum album = adapter.getHeaderItem(position);
				    		if (albumItem != null) {
				    			String pathToAlbumItem;
				    			String pathToAlbumItemThumb;
				    			String contentDirectoryOnDevice;
				    			// Custom content lives in its own device directory, separate from
				    			// the market content directory; the paths for the item and its
				    			// thumbnail follow that choice.
				    			if (albumItem.itemCustomContent) {
				    				contentDirectoryOnDevice = appConfig.currentMarketCustomContentOnDevice;
				    				pathToAlbumItem = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketCustomContentOnDevice, albumItem.itemFileName);
				    				pathToAlbumItemThumb = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketCustomContentOnDevice, albumItem.itemThumbnailImageName);
				    			}
				    			else {
				    				contentDirectoryOnDevice = appConfig.currentMarketContentOnDevice;
				    				pathToAlbumItem = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, albumItem.itemFileName);
				    				pathToAlbumItemThumb = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, albumItem.itemThumbnailImageName);
				    			}
				    			if (!albumItem.itemDownloadedFileSuccessfully && albumItem.downloadStatus != MINAlbumItem.kDownloadStatus_Downloading) {
				    				// Without a network, the user gets a long toast and nothing is
				    				// queued.
				    				if (!appConfig.isNetworkReachable()) {
				    					Context context = MINApplication.getAppContext().getApplicationContext();
				    					CharSequence text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
				    					int duration = Toast.LENGTH_LONG;

				    					Toast toast = Toast.makeText(context, text, duration);
				    					toast.show();
				    				}
				    				else {
				    					String fileName = albumItem.itemFileName;
				    					String fileOnServer = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnServer, albumItem.itemFileName);
				    					String fileOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, albumItem.itemFileName);
				    					UUID jobGUID = UUID.randomUUID();
				    					albumItem.jobGUID = jobGUID;
				    					albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Queued;
				    					// A missing server URL, or one shorter than two
				    					// characters, is replaced with the market server root
				    					// joined with the file name; Share uses this value as the
				    					// item's link.
				    					if (albumItem.getItemFileURLOnServer() == null || albumItem.getItemFileURLOnServer().length() < 2) {
				    						albumItem.setItemFileURLOnServer(MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnServer, albumItem.itemFileName));
				    					}
				    					MINDownloadFileJob downloadFileJob = new MINDownloadFileJob(jobGUID, albumItem.itemGUID, fileName, fileOnServer, fileOnDevice);
				    					MINPageTypeGridFragment.this.addDownloadJobToQueue(downloadFileJob);
				    					changeAlbumItemNameToQueued(albumItem);
				    					// Saves the queued status right away, so it persists even
				    					// if the app stops before the download starts.
				    					currentVolume.writeToDevice();
				    				}
				    			} 
				    			else if (albumItem.itemDownloadedFileSuccessfully) {
				    				// Audio is opened in the same player activity as video.
				    				if (albumItem.itemType.equalsIgnoreCase("TYPE_VIDEO") || albumItem.itemType.equalsIgnoreCase("TYPE_AUDIO")) {
				    					launchVideoViewer(MINPageTypeGridFragment.this, albumItem);				    								    	
				    				}
				    				else if ((albumItem.itemType.equalsIgnoreCase("TYPE_PHOTO"))) {
				    					// The viewer gets the item, album and page configuration
				    					// names as extras and reports back through
				    					// PHOTO_VIEWER_REQUEST_CODE.
				    					String albumGUID = adapter.getHeaderItem(position).albumGUID;
				    					launchPhotoViewer(MINPageTypeGridFragment.this, albumItem, albumGUID, adapter.mPageItem.pageConfigFileName);
				    				}
				    				else if ((albumItem.itemType.equalsIgnoreCase("TYPE_PDF"))) {
				    					launchPDFViewer(MINPageTypeGridFragment.this, albumItem);
				    				}
				    				else if ((albumItem.itemType.equalsIgnoreCase("TYPE_WHITEBOARD"))) {
		            					// The target file, thumbnail, album index and volume path
		            					// are stored before launching, because the
		            					// WHITEBOARD_REQUEST_CODE result copies the drawing over
		            					// currentFile and, for a new board, appends it to that
		            					// album.
		            					currentFile = new File(pathToAlbumItem);
		            					currentThumbnail = new File(pathToAlbumItemThumb);
		            					currentAlbumIndex = adapter.getHeaderItemId(position);
		            					currentVolumeJSON = adapter.volumeJSONPath;
										Intent whiteboardIntent = new Intent(getActivity(), MINWhiteboardActivity.class);
										whiteboardIntent.putExtra("WhiteboardURL", pathToAlbumItem);
										whiteboardIntent.putExtra("itemName", albumItem.getItemName());
										MINPageTypeGridFragment.this.startActivityForResult(whiteboardIntent, WHITEBOARD_REQUEST_CODE);
				    				}
				    				else if (albumItem.itemType.equalsIgnoreCase("TYPE_HTML")) {
				    					MINPageTypeHTMLFragment fragment = new MINPageTypeHTMLFragment();   
				    					fragment.albumItem = albumItem;
				    					MINPageTypeGridFragment.this.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
				    				}
				    				else if (albumItem.itemType.equalsIgnoreCase("TYPE_NAVIGATE_TO_PAGE")) {
				    					String pageGUID = albumItem.itemHTML_URL; //the HTML_URL field is used for TYPE_NAVIGATE_TO_PAGE
				    					boolean bFound = false;
				    					int location = 0;
				    					// A linear search by page GUID; location ends up as the
				    					// index of the first match in currentPageArray.
				    					for (MINPageDefinition item : appConfig.currentPageArray) {
				    						if (item.pageGUID.equals(pageGUID)) {
				    							bFound = true;
				    							break;
				    						}
				    						location++;
		    		                	}
				    					if (bFound) {
				    						/* The page's drawer row is its index too */
				    						MINMainActivity.getSharedInstance().onItemSelected(location, location);
				    					}
				    				}
				    				else if (albumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT")) {
				    					/* This prevents the "up" button from showing in the actionbar */
				    					MINMainActivity.getSharedInstance().mDrawerToggle.setDrawerIndicatorEnabled(false);
				    					// The shortcut opens in a web fragment that gets the item
				    					// name as its title and itemHTML_URL as the page to load;
				    					// it is pushed onto the back stack.
				    					Bundle arguments = new Bundle();
	    			                    arguments.putString("PageName", albumItem.getItemName());
	    			                    arguments.putString("ViewerURL", albumItem.itemHTML_URL);
	    			                    MINViewerWebFragment fragment = new MINViewerWebFragment();
	    			                    fragment.setArguments(arguments);
	    				                MINPageTypeGridFragment.this.getFragmentManager().beginTransaction()
	    				                	.replace(R.id.content_frame, fragment)
	                		        		.addToBackStack(null)
	                		        		.commit();
				    				}
				    				else if (albumItem.itemType.equalsIgnoreCase("TYPE_MAP")) {
				    					// Map items open in a mapping fragment that replaces the
				    					// content frame and can be undone with Back.
				    					MINPageTypeMappingFragment fragment = new MINPageTypeMappingFragment();
				    					fragment.albumItem = albumItem;
				                		MINPageTypeGridFragment.this.getFragmentManager().beginTransaction()
				                			.replace(R.id.content_frame, fragment)
				                			.addToBackStack(null)
				                			.commit();
				                	}
				    			}	    			
							}
				    	}
				    });
		    		break;
    	 	
		    	// In multi-edit mode, a tap toggles the cell's watermark and adds its grid
		    	// position to, or removes it from, mSelectedItems. The share intent is then
		    	// rebuilt from all positions selected so far.
		    	case MODE_EDIT_MULTIPLE_ITEMS:
                    view.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View itemView,	int position, long id) {
							StickyGridHeadersSimpleAdapterWrapper gridAdapterWrapper = (StickyGridHeadersSimpleAdapterWrapper) ((StickyGridHeadersBaseAdapterWrapper) parent.getAdapter()).getWrappedAdapter();
							StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) getDelegate(gridAdapterWrapper);

							ImageView selectedView = (ImageView) itemView.findViewById(R.id.itemSelectedWatermark);
							if (selectedView != null) {
								if (selectedView.getVisibility() == View.VISIBLE) {
									selectedView.setVisibility(View.INVISIBLE);
									adapter.mSelectedItems.remove(position);
								}
								else {
									selectedView.setVisibility(View.VISIBLE);
									adapter.mSelectedItems.add(position);
								}
							}		
							
							List<MINAlbumItem> items = new ArrayList<MINAlbumItem>();
							long shareLength = 0;
			                Iterator<Integer> it = adapter.mSelectedItems.iterator();		                 			     
						    while (it.hasNext()) {
						    	Integer currentItem = it.next();
						    	MINAlbumItem albumItem = adapter.getItem(currentItem);
						    	items.add(albumItem);
		            			File file = albumItem.getFile();
			    				if (file.exists() && albumItem.itemCustomContent) {
			    					shareLength += file.getTotalSpace();
			    				}
						    }
						    // Every tap rebuilds the share intent, so the share button always
						    // reflects the selection as it is right now.
						    mShareActionProvider.setShareIntent(Share(items));
						}}
		            );
		            
                    // A long press on an item opens its detail dialog, which also ends the action
                    // mode. Returning false for a null item leaves the event unconsumed.
                    view.setOnItemLongClickListener(new OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent, View v,	int position, long id) {
							StickyGridHeadersSimpleAdapterWrapper gridAdapterWrapper = (StickyGridHeadersSimpleAdapterWrapper) ((StickyGridHeadersBaseAdapterWrapper) parent.getAdapter()).getWrappedAdapter();
							StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) getDelegate(gridAdapterWrapper);

							MINAlbumItem albumItem = adapter.getItem(position);
							if (albumItem == null)
								return false;
							else {
								launchAlbumItemDetails(MINPageTypeGridFragment.this, albumItem, MINPageTypeGridFragment.this.pageDefinition.pageConfigFileName);
								return true;
							}
						}
		            });

		            break;
		        
		    	// In single-item mode, taps do nothing and long presses are not consumed.
		    	case MODE_EDIT_SINGLE_ITEM: 
		    		view.setOnItemClickListener(new OnItemClickListener() {
		    			public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
		    				// Do nothing
		    			}});
	            	view.setOnItemLongClickListener(new OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> arg0, View v,	int arg2, long arg3) {
							return false;
						}}
						);
		            break;
		    	
		    	default:
		    		break;
    	 	}
    	}
	}
	
	/**
	 * Shows the item detail dialog with this fragment as its delegate. The dialog is retained
	 * across configuration changes, cannot be cancelled and has no title. An active action mode is
	 * ended after the dialog is shown.
	 */
	public static void launchAlbumItemDetails(MINPageTypeGridFragment pageTypeGridFragment, MINAlbumItem albumItem, String pageConfigFileName) {
		FragmentManager fm = MINMainActivity.getSharedInstance().getSupportFragmentManager();
		MINAlbumItemFragment fragment = new MINAlbumItemFragment();
		fragment.delegate = pageTypeGridFragment;
		fragment.mItem = albumItem;
		fragment.pageConfigFileName = pageConfigFileName;
		fragment.setRetainInstance(true);
		fragment.setCancelable(false);
		fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		fragment.show(fm, "AlbumItemDetailsFragment");
		if (pageTypeGridFragment.mActionMode != null) {	
			pageTypeGridFragment.currentMode = MODE_STANDARD;
			pageTypeGridFragment.clearSelectedItems();
			pageTypeGridFragment.mActionMode.finish();
			pageTypeGridFragment.mActionMode = null;
		}
	}
	
	/**
	 * Plays the item from the custom content directory or the market content directory, passing
	 * the path and the display name as extras.
	 */
	public static void launchVideoViewer(Fragment parentFragment, MINAlbumItem albumItem) {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        String pathToAlbumItem;
		if (albumItem.itemCustomContent) {
			pathToAlbumItem = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketCustomContentOnDevice, albumItem.itemFileName);
		}
		else {
			pathToAlbumItem = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, albumItem.itemFileName);
		}
    	Intent videoIntent = new Intent(MINMainActivity.getSharedInstance(), PlayVideoActivity.class);
		videoIntent.putExtra("path", pathToAlbumItem);
		videoIntent.putExtra("itemName", albumItem.getItemName());

    	Map<String, String> articleParams = new WeakHashMap<String, String>();
    	articleParams.put("Item Name", albumItem.getItemName());
    	articleParams.put("Item File Name", albumItem.itemFileName);
    	// Starts a timed event for the player; nothing in this file ends it.
    	FlurryAgent.logEvent("Page View - Audio-Video Player - " + albumItem.getItemName(), articleParams, true);
    	
		parentFragment.startActivity(videoIntent);
	}
	
	public static void launchPhotoViewer(Fragment parentFragment, MINAlbumItem albumItem, String albumGUID, String configFileName) {
		Intent imageViewerIntent = new Intent(MINMainActivity.getSharedInstance(), MINImageViewerActivity.class);
		imageViewerIntent.putExtra("CurrentItemGUIDExtra", albumItem.itemGUID);
		imageViewerIntent.putExtra("CurrentAlbumGUIDExtra", albumGUID);
		imageViewerIntent.putExtra("PageConfigFileNameExtra", configFileName);
		parentFragment.startActivityForResult(imageViewerIntent, PHOTO_VIEWER_REQUEST_CODE);	
	}
	
	/**
	 * The PDF path is passed as the intent's data with ACTION_VIEW, and the server URL and name go
	 * in extras under the two keys below; the result returns with PDF_VIEWER_REQUEST_CODE.
	 */
	public static void launchPDFViewer(Fragment parentFragment, MINAlbumItem albumItem) {
		String path;
		if (albumItem.itemCustomContent) {
			path = MINFileUtils.stringByAppendingPathComponent(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, albumItem.itemFileName);
		}
		else {
			path = MINFileUtils.stringByAppendingPathComponent(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, albumItem.itemFileName);
		}
	    
	    Intent pdfIntent = new Intent(MINMainActivity.getSharedInstance(), MuPDFActivity.class);
        Bundle extras = new Bundle();
        pdfIntent.setAction(Intent.ACTION_VIEW);
        pdfIntent.setData(Uri.parse(path));
        extras.putString(EXTRA_PDF_PATH_ON_SERVER, albumItem.getItemFileURLOnServer());
        extras.putString(EXTRA_PDF_NAME, albumItem.getItemName());
        pdfIntent.putExtras(extras);
	    parentFragment.startActivityForResult(pdfIntent, PDF_VIEWER_REQUEST_CODE);
	}
	
	/**
	 * Extra keys that the PDF activity reads; they must match the keys that activity uses.
	 */
	public final static String EXTRA_PDF_PATH_ON_SERVER = "EXTRA_PDF_PATH_ON_SERVER";
	public final static String EXTRA_PDF_NAME = "EXTRA_PDF_NAME";
	
	/*
	 * Contextual Action Bar Handling
	 */
	public ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The contextual menu depends on currentMode: single-item mode shares
            // currentAlbumItem, multi-item mode starts with an empty share, and standard mode
            // inflates nothing.
            List<MINAlbumItem> items;
            MenuItem shareMenuItem;
        	switch (currentMode) {
        	
        		case MODE_EDIT_SINGLE_ITEM:
                    // Inflate menu resource and add in this Contextual Action Bar
                    mode.getMenuInflater().inflate(R.menu.gridview_edit_menu_single_item, menu);
                    items = new ArrayList<MINAlbumItem>();
                    items.add(currentAlbumItem);
                    // Locate MenuItem with ShareActionProvider
                    shareMenuItem = menu.findItem(R.id.MenuItemShare);
                    // Fetch and store ShareActionProvider
                    mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
                    mShareActionProvider.setShareIntent(Share(items));

                    // Picking a share target ends the action mode. Returning false lets the
                    // provider start the chosen activity as usual.
                    mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {	
        	    		public boolean onShareTargetSelected(ShareActionProvider arg0,
        	    				Intent arg1) {	
        	    			if (mActionMode != null) {	
        	    				currentMode = MODE_STANDARD;
        	    				clearSelectedItems();
        	    				mActionMode.finish();
        	    				mActionMode = null;
        	    			}
        			        return false;
        	    		}});
	            	break;
	            	
        		case MODE_EDIT_MULTIPLE_ITEMS:
        			// Clearing these sends a later Delete into deleteItem's multi-selection
        			// branch, and Edit receives a null item.
        			currentAlbum = null;
        			currentAlbumItem = null;
                    mode.getMenuInflater().inflate(R.menu.gridview_edit_menu, menu);
		    		// Locate MenuItem with ShareActionProvider
                    shareMenuItem = menu.findItem(R.id.MenuItemShare);
                    // Fetch and store ShareActionProvider
                    mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
                    // Starts with an empty share; taps on cells replace the intent as the
                    // selection changes.
                    mShareActionProvider.setShareIntent(Share(null));
				    mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {	
				    	public boolean onShareTargetSelected(ShareActionProvider arg0, Intent arg1) {
						if (mActionMode != null)
						{	
							currentMode = MODE_STANDARD;
							clearSelectedItems();
							mActionMode.finish();
							mActionMode = null;
						}
				        return false;
				    	}});
                    break;
                    
        		case MODE_STANDARD:
        			break;
        	}
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Nothing is updated when the mode is refreshed.
                return false; // Return false if nothing is done
        }
        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.MenuItemDelete:
            	// In single-item mode, currentAlbum and currentAlbumItem name the item to delete;
            	// in multi-item mode they are null, so the selected items are deleted instead.
            	deleteItem(MINPageTypeGridFragment.this, currentAlbum, currentAlbumItem);
                return true;

            case R.id.MenuItemEdit:
    			MINPageTypeGridFragment.launchAlbumItemDetails(MINPageTypeGridFragment.this, currentAlbumItem, pageDefinition.pageConfigFileName);
                return true;
            
            default:
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// Whichever way the action bar closes, mode, listeners and selection are reset.
        	clearSelectedItems();
        }
    };
	
    
    
    /**
     * Sets the share intent behind the page menu's share button. Custom items are copied from the
     * custom content directory to the external storage root and attached; other items add the
     * localized prefix followed by their server URL. It does nothing until the menu has created
     * the provider.
     */
    private void setGridViewShareIntent(List<MINAlbumItem> items) {
		if (mShareActionProvider != null)
		{
		    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);  
			shareIntent.setType("*/*");             
		    ArrayList<Uri> uris = new ArrayList<Uri>();
		    ArrayList<String> links = new ArrayList<String>();
		    if (items != null) {
			    for(MINAlbumItem item : items)
			    {
			    	if (item.itemCustomContent) {	    			
	    				try {
	    					File sd = Environment.getExternalStorageDirectory();
	    					if (sd.canWrite()) {
	    						File currentFile = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, item.itemFileName);
	    						File backupFile = new File(sd, item.itemFileName);
	    						if (currentFile.exists()) {
	    							FileChannel src = new FileInputStream(currentFile).getChannel();
	    							FileChannel dst = new FileOutputStream(backupFile).getChannel();				
	    							dst.transferFrom(src, 0, src.size());
	    							src.close();
	    							dst.close();
	    							Uri uri = Uri.fromFile(backupFile);
	    							uris.add(uri);
	    						}
	    					}
	    				} catch (Exception e) {
	    				}
			    	}
			    	else links.add(this.getString(R.string.imageViewer_contentText) + item.getItemFileURLOnServer());
			    }
		    }

		    shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.gridView_shareSubject));
		    String linkString = "";
		    for (String item : links)
		    {	linkString += "\n" + item;
		    }
		    shareIntent.putExtra(Intent.EXTRA_TEXT, linkString);
		   	if (uris.size() > 0) {
		    	shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
		    }
		    
		    mShareActionProvider.setShareIntent(shareIntent);
		    // The listener returns false, so the provider itself starts the chosen target.
		    mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {	
	    		public boolean onShareTargetSelected(ShareActionProvider arg0,
	    				Intent arg1) {	
			        return false;
	    		}});
		}
	}
    
    
    
    /* Initialize grid */
    private void initializeGridView(LayoutInflater inflater, ViewGroup container) {
        // Keeps the inflater, container and application context for later use; mContext also
        // serves the Dropbox downloads.
        mLayoutInflater = inflater;
        mViewGroup = container;
        this.mContext = getActivity().getApplicationContext();
        MINAppConfiguration configuration = MINAppConfiguration.getSharedInstance();
        // The path of the page's volume file, built from the market directory and the page's
        // config file name, is given to the adapter along with the volume.
        String volumePath = MINFileUtils.stringByAppendingPathComponent(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice,pageDefinition.pageConfigFileName);
        
        // The volume comes from the page definition, so this fragment and the definition share the
        // same in-memory instance.
        currentVolume = pageDefinition.getVolume();
        
        /* Scrolls the grid while an item is dragged near its top or bottom edge */
        this.gridView.setOnDragListener(new OnDragListener()
		{
			@Override
			public boolean onDrag(View v, DragEvent event)
			{
				// Auto-scroll uses three zones on the drag's y coordinate: within 35 px of the
				// bottom it scrolls down, within 35 px of the top it scrolls up, and anywhere else
				// it stops.
				final GridView scrollView = (GridView) v;
				
                // Checks if the item is dropped
                if (event.getAction() == DragEvent.ACTION_DROP)
                {
                	isDragging = false;
                }
                
                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION)
                {
                	final float y = event.getY();
                	
                	// Bottom zone. For example, with a measured height of 800, y = 770 gives 805,
                	// which exceeds 800, so the grid scrolls down.
                	if (scrollView.getMeasuredHeight() < y + 35)
                	{
                		 
                		// Each location event in this zone interrupts the previous worker, whose
                		// sleep then throws and ends its loop, and starts a new one.
                		scrollTo = scrollView.getScrollY() + 5;
                		isDragging = false;
                		
                		if (thread != null)
                		{
                			 thread.interrupt();
                		}
                		
                		isDragging = true;
                		
                		thread = new Thread(new Runnable() {
                			 public void run()
                			 {
                     		 // While isDragging holds, the worker posts a 10 px scrollListBy to
                     		 // the UI thread every 100 ms; an interrupt during the sleep ends it
                     		 // at once.
                     		 while(isDragging)
	                		 {
                				 mActionBarActivity.runOnUiThread(new Runnable() {
                					 @TargetApi(Build.VERSION_CODES.KITKAT)
                					 public void run()
                					 {
                						 scrollView.scrollListBy(10);
                						 }
                				 }); 
                				 scrollTo += 5;
                				 try
                				 {
                					 Thread.sleep(100);
                				 }
                				 catch (Exception e)
                				 {
                					 return;
                				 }
	                		 }
                			 }
                		 });
                		
                		 thread.start();
                     }
                     else if (y <= 35)
                     {
                         scrollTo = scrollView.getScrollY() - 5;
                         isDragging = false;
             			
              			if (thread != null)
              			{
               			 thread.interrupt();
              			}
               		
               		thread = null;
               		isDragging = true;
               		
               		
               		thread = new Thread(new Runnable() {
               			 public void run()
               			 {
                    		 while(isDragging)
	                		 {
               				 mActionBarActivity.runOnUiThread(new Runnable() {
               					 @TargetApi(Build.VERSION_CODES.KITKAT)
               					 public void run()
               					 {
               						 scrollView.scrollListBy(-10);
               						 }
               				 });
               				 
         					 scrollTo -= 5;
                				 try
                				 {
                					 Thread.sleep(100);
                				 }
                				 catch (Exception e)
                				 {
                					 return;
                				 }
	                		 }
               			 }
                		 });
               		
               		 thread.start();
                	}
                	else
                	{
                                 
                   	 // In the middle zone, the flag and the interrupt both stop any running
                   	 // worker.
                   	 isDragging = false;
               			
               	        if (thread != null)
              			{
             			   thread.interrupt();
              			}
                       thread = null;
                	}	
                }
	                
                // Leaving the grid or ending the drag clears the flag, so the worker stops after
                // its current step.
                if (event.getAction() == DragEvent.ACTION_DRAG_EXITED || event.getAction() == DragEvent.ACTION_DRAG_ENDED)
                {
                	isDragging = false;
                }
				
				// Returning true keeps the grid receiving every later event of the drag.
				return true;
			}
			
		});
        
        // The adapter gets both the volume and its file path, plus this fragment, the activity and
        // the page definition.
        gridView.setAdapter(new StickyGridHeadersSimpleArrayAdapter<MINAlbum>(mContext, currentVolume, this, getActivity(), pageDefinition, volumePath));
        
        gridView.setColumnWidth(configuration.currentMarketVisualElements.cellWidth);
        // Section headers scroll away with their items instead of sticking to the top of the grid.
        gridView.setAreHeadersSticky(false);

        // Listeners are set only after the adapter, because setGridViewListeners reads the
        // adapter's item count.
        this.setGridViewListeners(gridView);
		gridView.setBackgroundColor(configuration.currentMarketVisualElements.gvBackgroundColor);
    }
    
    
    
    /**
     * Copies the result-related extras into fields before starting the activity, so
     * onActivityResult knows where to save the result and which album to add it to. Missing extras
     * keep the fields' earlier values, and AlbumIndex falls back to 0 only if the extra exists but
     * holds no int.
     */
    public void LaunchIntent(Intent intent, int requestCode) {
        if (intent.getStringExtra("CurrentPath") != null) 
        	currentFile = new File(intent.getStringExtra("CurrentPath"));
        if (intent.getStringExtra("CurrentThumbPath") != null)
        	currentThumbnail = new File(intent.getStringExtra("CurrentThumbPath"));
        if (intent.getParcelableExtra("PhotoUri") != null)
        	photoUri = intent.getParcelableExtra("PhotoUri");
        if (intent.getStringExtra("VolumeJSON") != null)
        	currentVolumeJSON = intent.getStringExtra("VolumeJSON");
     	if (intent.hasExtra("AlbumIndex")) 
     		currentAlbumIndex = intent.getIntExtra("AlbumIndex", 0);
     	
     	this.startActivityForResult(intent, requestCode);
    }

    
    
	/**
	 * If a file of the same name already exists in the custom content directory, its modification
	 * time is compared with the Dropbox entry's date and the user confirms before anything is
	 * downloaded. Otherwise the download starts at once.
	 */
	public void addDropboxFile(final Activity activity, final DropboxAPI.Entry entry, final int targetAlbumIndex) {
	    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
	    String marketContentPath = appConfig.currentMarketCustomContentOnDevice;
		String localFilePath = FilenameUtils.concat(marketContentPath, entry.fileName());
		File file = new File(localFilePath);
		if (file.exists()) {
			Date localFileDate = new Date(file.lastModified());
			// The pattern parses dates such as "Tue, 3 Jun 2014 10:15:00 +0000". A date that fails
			// to parse is only logged, and no dialog appears.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
			try {
				Date dropBoxFileDate = sdf.parse(entry.modified);
				String conflictMessage;
				if (localFileDate.after(dropBoxFileDate)) {
					// The message tells whether the local copy is newer than, older than or as new
					// as the Dropbox copy; OK replaces it in every case.
					conflictMessage = entry.fileName() + this.getString(R.string.dropbox_file_conflict_local_file_newer);
				}
				else if (localFileDate.before(dropBoxFileDate)) {
					conflictMessage = entry.fileName() + this.getString(R.string.dropbox_file_conflict_local_file_older);
				}
				else {
					conflictMessage = entry.fileName() + this.getString(R.string.dropbox_file_conflict_local_file_same);
				}
		    	AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle(entry.fileName());
				alert.setMessage(conflictMessage);

				alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
			        addDropboxFileToGridview(activity, entry, targetAlbumIndex);
				}});

				alert.setNegativeButton(this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	//Do nothing
		            }});
				alert.show();
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else {
			this.addDropboxFileToGridview(activity, entry, targetAlbumIndex);
		}
	}
	
	private void addDropboxFileToGridview(final Activity activity, final DropboxAPI.Entry entry, final int targetAlbumIndex) {
		// A horizontal progress dialog that cannot be cancelled stays up until the download
		// callback reports the end.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(MINMainActivity.getSharedInstance().getString(R.string.downloading_dropbox_file));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
		
		BrinoRa dropbox = BrinoRa.getSharedInstance();
		dropbox.downloadFile(mContext, entry.path, new AsyncDropboxFileDownloadResponse() {
			@Override
			public void progressUpdate(long bytes_downloaded, long bytes_total) {
				// Percent of the download done. For example, 512 of 2048 bytes gives 51200 / 2048
				// = 25; the 100L keeps the product in long range for large files.
				long dl_progress = (100L * bytes_downloaded) / bytes_total;
				// A total of -1 means the size is unknown, so the bar switches to indeterminate.
				if (bytes_total == -1) {
					progressDialog.setIndeterminate(true);
				}
				else {
					progressDialog.setIndeterminate(false);
					progressDialog.setProgress((int)dl_progress);
				}
			}

			@Override
			public void fileDownloadFinished(boolean success, String fileOnDevice, String thumbOnDevice, String errorString) {
				// The dialog closes whatever the outcome. The item type is then chosen from the
				// file extension, and any other extension adds no item.
				if (progressDialog.isShowing()) progressDialog.dismiss();
				String fileType = FilenameUtils.getExtension(entry.fileName());
				String itemName = FilenameUtils.getName(entry.fileName());
				// Both calls strip the directory part, and getBaseName also drops the extension,
				// so "/docs/Report.pdf" becomes "Report".
				itemName = FilenameUtils.getBaseName(itemName);
				MINAlbumItem newItem = null;
				BrinoRaMetadata dropboxMetadata = new BrinoRaMetadata(entry);
				String pathToThumb = thumbOnDevice;
				if (fileType.equalsIgnoreCase("pdf")) {
					// When the download produced no thumbnail, a copy of the market's default
					// graphic for that type is used.
					if (StringUtils.isNullOrBlank(pathToThumb)) {
						pathToThumb = makeDefaultThumbnail("CVE_GVCellThumbDefaultPDFImage", itemName);
					}
					newItem = new MINAlbumItem(itemName, fileOnDevice, pathToThumb, "TYPE_PDF");
				}
				else if (fileType.equalsIgnoreCase("mp3")) {
					if (StringUtils.isNullOrBlank(pathToThumb)) {
						pathToThumb = makeDefaultThumbnail("CVE_GVCellThumbDefaultAudioImage", itemName);
					}
					newItem = new MINAlbumItem(itemName, fileOnDevice, pathToThumb, "TYPE_AUDIO");
				}
				else if (fileType.equalsIgnoreCase("mp4")) {
					if (StringUtils.isNullOrBlank(pathToThumb)) {
						pathToThumb = makeDefaultThumbnail("CVE_GVCellThumbDefaultVideoImage", itemName);
					}
					newItem = new MINAlbumItem(itemName, fileOnDevice, pathToThumb, "TYPE_VIDEO");
				}
				else if (fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg") || fileType.equalsIgnoreCase("png")) {
					if (StringUtils.isNullOrBlank(pathToThumb)) {
						pathToThumb = makeDefaultThumbnail("CVE_GVCellThumbDefaultPhotoImage", itemName);
					}
					newItem = new MINAlbumItem(itemName, fileOnDevice, pathToThumb, "TYPE_PHOTO");
				}
				if (newItem != null) {
					// Marked as custom content and linked to its Dropbox entry, so the later sync
					// checks can find it.
					newItem.itemCustomContent = true;
					newItem.dropboxMetadata = dropboxMetadata;
					// The item goes into the album chosen by the caller, then the volume is saved
					// and the grid reloaded.
					currentVolume.albumsArray.get(targetAlbumIndex).addItemToAlbum(newItem, -1);
					currentVolume.writeToDevice();
					reloadView();
				}
			}
		});
	}
	
	/**
	 * Copies the market asset named by graphicKey into the custom content directory as
	 * "<itemName>_thumb.<ext>". For example, "Report" with a png asset becomes "Report_thumb.png".
	 * It returns the new path, or null if the copy fails.
	 */
	private String makeDefaultThumbnail(String graphicKey, String itemName) {
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		String newThumbnail = null;
		String graphicURL = FilenameUtils.concat(appConfig.currentMarketAssetsOnDevice, appConfig.currentMarketVisualElements.marketVisualElementsDictionary.get(graphicKey));
		String extType = FilenameUtils.getExtension(graphicURL);
		String thumbnailFilename = itemName + "_thumb." + extType;
		String localThumbPath = FilenameUtils.concat(appConfig.currentMarketCustomContentOnDevice, thumbnailFilename);
		try {
			FileUtils.copyFile(new File(graphicURL), new File(localThumbPath));
			newThumbnail = localThumbPath;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return newThumbnail;
	}
	
	
	private void checkForItemUpdatesOnDropbox() {
		
        //Check to see if there are any items in the volume that need to be checked on Dropbox.
        boolean bItemsToSync = false;
        // The break leaves only the inner loop, so Dropbox is initialized once for each album
        // holding at least one linked item.
        for (MINAlbum album : currentVolume.albumsArray) {
        	for (MINAlbumItem albumItem : album.albumItemsArray) {
        		if (albumItem.dropboxMetadata != null) {
        			bItemsToSync = true;
        			BrinoRa dropbox = BrinoRa.getSharedInstance();
        			// Without a stored access token, the user is told and Dropbox setup is
        			// started; otherwise the existing token is used.
        			if (StringUtils.isNullOrBlank(MINPreferences.getSharedInstance().getDropboxAccessToken())) {
        				dropbox.notifyUserAndInitializeDropbox(mActionBarActivity);
        			}
        			else {
        				dropbox.initializeDropbox();
        			}
        			break;
        		}
        	}
        }
        if (bItemsToSync) {		//If there are items to sync, start the sync process 10 seconds after the page loads.
    		// A new one-thread executor runs the sync once, 10 seconds later, and only if a token
    		// exists by then.
    		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    		executor.schedule(new Runnable() {
				@Override
				public void run() {
					if (!StringUtils.isNullOrBlank(BrinoRa.getSharedInstance().getDropboxAccessToken())) {
						addAllDropboxSynchedFiles();
					}
				}
    		}, 10, TimeUnit.SECONDS);
        }
	}
    
	private void addAllDropboxSynchedFiles() {
		BrinoRa dropbox = BrinoRa.getSharedInstance();
		// One update worker is started for each Dropbox-linked item; the semaphore then makes them
		// run one at a time.
		if (dropbox.isInitialized()) {
	        for (MINAlbum album : currentVolume.albumsArray) {
	            for (MINAlbumItem albumItem : album.albumItemsArray) {
	            	if (albumItem.dropboxMetadata != null) {
	            		BrinoRa.getSharedInstance().initializeDropbox();
	            		addItemToDropboxUpdateQueue(albumItem);
	            	}
	            }		
	        }
		}
	}
	
	private void addItemToDropboxUpdateQueue(final MINAlbumItem albumItem) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The permit is held across the asynchronous listing and any download, and
					// each path in the callbacks releases it exactly once, so the next item's
					// check waits until this one is done.
					dropboxUpdateSemaphore.acquire();
		    		Log.d(TAG, ">>>> Starting Dropbox update for file: " + albumItem.itemFileName);
					// itemURL is used as the local file path; a missing local file releases the
					// permit and is skipped.
					final File file = new File(albumItem.itemURL);
					if (file.exists()) {
						BrinoRa dropbox = BrinoRa.getSharedInstance();
						dropbox.getDirectoryListing(MINApplication.getAppContext(), albumItem.dropboxMetadata.path, new AsyncDropboxDirectoryListingResponse() {
							@Override
							public void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> directoryEntries, String errorString) {
								if (success) {
									if (directoryEntries != null && directoryEntries.size() > 0) {
										// Only the first entry of the listing is compared.
										DropboxAPI.Entry entry = directoryEntries.get(0);
										if (entry != null) {
											Date localFileDate = new Date(file.lastModified());
											SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
											try {
												Date dropBoxFileDate = sdf.parse(entry.modified);
												// Only a strictly older local file is downloaded
												// again; an equal or newer one releases the permit
												// at once.
												if (localFileDate.before(dropBoxFileDate)) {
								            		Log.d(TAG, ">>>> ****Local file is older: " + albumItem.itemFileName);
								            		updateFileFromDropbox(albumItem);						            	
												}
												else {
								            		Log.d(TAG, ">>>> ****Local file is same or newer: " + albumItem.itemFileName);
								            		Log.d(TAG, ">>>> Ending update: %@" + albumItem.itemFileName);
								            		dropboxUpdateSemaphore.release();
												}
											} catch (ParseException e) {
												e.printStackTrace();
												dropboxUpdateSemaphore.release();
											}
										}
										else {
						            		Log.d(TAG, ">>>> Ending update: %@" + albumItem.itemFileName);
						            		dropboxUpdateSemaphore.release();
										}
									}
									else {
					            		Log.d(TAG, ">>>> Ending update: %@" + albumItem.itemFileName);
					            		dropboxUpdateSemaphore.release();
									}
				            	}
				            	else {
				            		Log.d(TAG, ">>>> Unable to find file in Dropbox: " + albumItem.itemFileName);
				            		dropboxUpdateSemaphore.release();
				            	}
							}
						});
					}
					else {
	            		dropboxUpdateSemaphore.release();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();	
	}
	
	
	private void updateFileFromDropbox(final MINAlbumItem albumItem) {
		// Downloads the linked file again; the finish callback releases the sync permit and
		// reloads the grid whether or not the download succeeded.
		Log.d(TAG, ">>>> ****Updating file: " + albumItem.itemFileName);
		
		BrinoRa dropbox = BrinoRa.getSharedInstance();
		String dropboxFilePath = albumItem.dropboxMetadata.path;
		
		dropbox.downloadFile(MINApplication.getAppContext(), dropboxFilePath, new AsyncDropboxFileDownloadResponse() {
			@Override
			public void progressUpdate(long bytes_downloaded, long bytes_total) {
				// do nothing
			}
			@Override
			public void fileDownloadFinished(boolean success, String fileOnDevice, String thumbOnDevice, String errorString) {
				Log.d(TAG, ">>>> ****Successfully updated Dropbox file: " + albumItem.itemFileName);
				dropboxUpdateSemaphore.release();
				reloadView();
			}
		});
	}
    
    
    
    /**
     * Unique to the camera roll import. Dump's the metadata for the imported image.
     * @return the filename of the imported image
     */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public String dumpImageMetaData(Uri uri) {
    	
    	// The query, since it only applies to a single document, will only return
    	// one row. There's no need to filter, sort, or select fields,
    	// since we want all fields for one document.
    	String displayName = "";
    	// Returns the content provider's display name for the Uri, or an empty string when the
    	// query yields no row. The import code uses this name as the file name on the device.
    	Cursor cursor = this.getActivity().getContentResolver().query(uri, null, null, null, null, null);
    	
    	try {
    	    // moveToFirst() returns false if the cursor has 0 rows.
    	    if (cursor != null && cursor.moveToFirst()) {

    	        // Note it's called "Display Name".  This is
    	        // provider-specific, and might not necessarily be the file name.
    	        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
    	        Log.i(TAG, "Display Name: " + displayName);

    	        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
    	        // If the size is unknown, the value stored is null.
    	        String size;
    	        if (!cursor.isNull(sizeIndex)) {
    	            // Technically the column stores an int, but cursor.getString()
    	            // will do the conversion automatically.
    	            size = cursor.getString(sizeIndex);
    	        } else {
    	            size = "Unknown";
    	        }
    	        Log.i(TAG, "Size: " + size);
    	    }
    	} finally {
    	    cursor.close();
    	}
		return displayName;
    }
	
	
	
    public String getPath(Uri uri, int requestCode) {
       // The projection asks for the MediaStore data column: the image column for
       // PHOTO_REQUEST_CODE, and the video column for any other code.
       String[] projection;
    	 switch(requestCode) {
    	 case PHOTO_REQUEST_CODE:
    		 projection = new String[] {MediaStore.Images.Media.DATA};
    		 break;
    	 default:
    		 projection = new String[] { MediaStore.Video.Media.DATA };
    		 break;
    	 }
    	 CursorLoader loader = new CursorLoader(this.getActivity(), uri, projection, null, null, null);
    	 // loadInBackground runs the query on the calling thread, and the path comes from the
    	 // first row.
    	 Cursor cursor = loader.loadInBackground();
    	 int column_index;
    	 if(requestCode == PHOTO_REQUEST_CODE){
    		 column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);    	  
   		 }
    	 else column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);      
    	 cursor.moveToFirst();
    	 return cursor.getString(column_index);
    }
    
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code has its own branch. Most branches act only on RESULT_OK, and each one
        // that creates or reloads items saves or replaces the volume and reloads the grid.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WHITEBOARD_REQUEST_CODE) {
    		if (resultCode == getActivity().RESULT_OK) {
    			// The whiteboard reports the file it wrote and whether the board is new; the
    			// drawing is copied over currentFile, which the tap or LaunchIntent set.
    			String whiteboardURL = data.getStringExtra("WhiteboardURL");
    			boolean bNewWhiteboard = data.getBooleanExtra("WhiteboardNew", false);
                File whiteboardFile = new File(whiteboardURL);
                if (whiteboardFile.exists()) {
                	LoadData.CopyFileToFile(whiteboardFile, currentFile);
					// The thumbnail is cut to the market's cell width and height and written to
					// currentThumbnail as PNG; if decoding fails, no thumbnail is written.
					Bitmap whiteboardThumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(currentFile.getAbsolutePath()), MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellWidth, MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellHeight);   
					OutputStream outStream = null;
					if (whiteboardThumbnail != null) {
						try {
							outStream = new FileOutputStream(currentThumbnail);
							whiteboardThumbnail.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						finally {
							if (outStream != null) try{
								outStream.flush();
								outStream.close();
								outStream = null;
							}
							catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// A new board becomes an item in the album at currentAlbumIndex. For
					// "board1.png", the display name is "board1", and the file name doubles as the
					// item GUID.
					if (bNewWhiteboard) {
						final String whiteboardName = Uri.fromFile(currentFile).getLastPathSegment();
						int idx = whiteboardName.lastIndexOf('.');
						String whiteboardDisplayName = whiteboardName.substring(0, idx);
						MINAlbumItem albumItem = new MINAlbumItem();
						albumItem.itemFileName = whiteboardName;
						albumItem.setItemName(whiteboardDisplayName);
						if (whiteboardThumbnail != null) {
							albumItem.itemThumbnailImageName = Uri.fromFile(currentThumbnail).getLastPathSegment();
						}
						albumItem.itemType = "TYPE_WHITEBOARD";
						albumItem.itemDownloadedFileSuccessfully = true;
						albumItem.itemDownloadedThumbnailSuccessfully = true;
						albumItem.itemCustomContent = true;
						albumItem.itemGUID = albumItem.itemFileName;
						currentVolume.albumsArray.get(currentAlbumIndex).albumItemsArray.add(albumItem); 
					}
					currentVolume.writeToDevice();
					reloadView();
                }
    		}
    	} else if (requestCode == PHOTO_VIEWER_REQUEST_CODE) {
    		if (resultCode == getActivity().RESULT_OK) {  
        		// The viewer returns the string "true" when it changed items; the volume is then
        		// read again from its file and replaces the copy held here and in the page
        		// definition.
        		String changesToItems = data.getStringExtra("ImageItemChange");
        		if (changesToItems.equalsIgnoreCase("true")) {
        			try {
        				String volumePath = MINFileUtils.stringByAppendingPathComponent(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, pageDefinition.pageConfigFileName);
        				File volumeFile = new File(volumePath);
        				MINVolume volume = new MINVolume(volumeFile);
        				currentVolume = volume;
        				pageDefinition.setVolume(volume);
        				this.reloadView();
        			} catch (JSONException e) {
        				e.printStackTrace();
        			}
                }
    		}
    	} else if (requestCode == IMPORT_PHOTO_REQUEST_CODE) {  	  
    		if (resultCode == getActivity().RESULT_OK) {
    			// The import runs on a background thread; the dialog stays up until the copy is
    			// done or the file type is rejected.
    			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
    			progressDialog.setIndeterminate(true);
    			progressDialog.setMessage(this.getString(R.string.PageDefinitionDetailFrag_importing_photo));
                progressDialog.show();
                Thread importThread = new Thread(new Runnable() {
    	            // The Handler is created while onActivityResult runs on the UI thread, so
    	            // handleMessage and its toast run there too.
    	            private final Handler handler = new Handler() {

    	                @Override
						public void handleMessage(Message msg) {
    	                    // process incoming messages here
    	                    String aResponse = msg.getData().getString("message");
    		        	    // Only the failure message produces a toast; the success message
    		        	    // arrives and is ignored.
    		        	    if (aResponse.equalsIgnoreCase(MINPageTypeGridFragment.this.getString(R.string.PageDefinitionDetailFrag_import_failure))) {
    		        	        int duration = Toast.LENGTH_LONG;
    		        	        Toast toast = Toast.makeText(MINPageTypeGridFragment.this.getActivity(), R.string.PageDefinitionDetailFrag_incompatible_file_type, duration);
    		        	        toast.show();
    		        	    }
    					}
    	            };

    	            @Override
					public void run() {
    	            	try {
    			            Uri importFileUri = data.getData();
    			            // The display name is split at its last dot. For example, "IMG_1.JPG"
    			            // gives extension "JPG", base "IMG_1" and thumbnail "IMG_1_thumb.jpg".
    			            // A name without a dot throws in substring, and the outer catch logs
    			            // it.
    			            String fullFileName = FilenameUtils.getName(MINPageTypeGridFragment.this.dumpImageMetaData(importFileUri));
    			            int idx = fullFileName.lastIndexOf('.');
    			            String fileExtension = fullFileName.substring(idx + 1, fullFileName.length());
    			            String fileNameWithoutExt = fullFileName.substring(0, idx);
    			            String thumbFileName = fileNameWithoutExt + "_thumb" + "." + "jpg";
    			            
    		                // Only jpg, jpeg, png and bmp are accepted, compared without regard to
    		                // case; anything else shows the failure toast.
    		                if (!fileExtension.equalsIgnoreCase("jpg") && !fileExtension.equalsIgnoreCase("jpeg") &&
    		                		!fileExtension.equalsIgnoreCase("png") && !fileExtension.equalsIgnoreCase("bmp")) {
    			    			threadMsg(MINPageTypeGridFragment.this.getString(R.string.PageDefinitionDetailFrag_import_failure));
    					if (progressDialog.isShowing()) progressDialog.dismiss();
    					return;
    		                }

    		                try {
    		                	InputStream inputStream = MINPageTypeGridFragment.this.getActivity().getContentResolver().openInputStream(importFileUri);
    		                	File outputFile = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, fullFileName);
    		                	FileOutputStream outputStream = new FileOutputStream(outputFile);
    		                	// The content stream is copied in 1 KB chunks into the custom
    		                	// content directory under the original file name.
    		                	byte[] buf = new byte[1024];
    		                	int bytesRead;
    		                	while ((bytesRead = inputStream.read(buf)) > 0) {
    		                		outputStream.write(buf, 0, bytesRead);
    		                	}
    		                	inputStream.close();
    		                	outputStream.close();
    		                	// An item is created only when the copy exists and is non-empty.
    		                	if (outputFile.exists() && outputFile.length() > 0) {
    			            	// The thumbnail is scaled to cell size and saved as a quality-100
    			            	// JPEG; if decoding fails, no thumbnail file is written.
    			            	Bitmap imageThumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(outputFile.getAbsolutePath()), MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellWidth, MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellHeight); 
    			            	if (imageThumbnail != null) {
    			            		File thumbFile = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, thumbFileName);
    				            	OutputStream thumbOutStream = null;
    								try{
    									thumbOutStream = new FileOutputStream(thumbFile);
    									imageThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, thumbOutStream);
    								} catch (FileNotFoundException e) {
    									e.printStackTrace();
    								}
    								finally {
    									if (thumbOutStream != null) try{
    										thumbOutStream.flush();
    										thumbOutStream.close();
    										thumbOutStream = null;
    									}
    									catch (IOException e) {
    										e.printStackTrace();
    									}
    								}
    			            	}
    			                
    			            	MINAlbumItem albumItem = new MINAlbumItem();
    			            	albumItem.itemFileName = fullFileName;
    			            	albumItem.setItemName(fileNameWithoutExt);
    			            	//Check to see if the thumb exists
    			            	if (imageThumbnail != null) {
    			            		albumItem.itemThumbnailImageName = thumbFileName;
    			            	}
    			            	albumItem.itemThumbnailImageName = thumbFileName;
    			            	albumItem.itemType = "TYPE_PHOTO";
    			            	albumItem.itemDownloadedFileSuccessfully = true;
    			            	albumItem.itemDownloadedThumbnailSuccessfully = true;
    			            	albumItem.itemCustomContent = true;
    			            	albumItem.itemGUID = albumItem.itemFileName;
    			            	// The item is appended to the album at currentAlbumIndex, which
    			            	// must be set before the picker returns.
    			            	MINPageTypeGridFragment.this.currentVolume.albumsArray.get(currentAlbumIndex).albumItemsArray.add(albumItem);

    	                    	Map<String, String> articleParams = new WeakHashMap<String, String>();
    	                    	articleParams.put("Import Status", "Number of Items Imported: 1");
    	                    	// Ends the camera roll import's timed event with a count of one.
    	                    	FlurryAgent.endTimedEvent("Page View - Camera Roll Import", articleParams);

    			                MINPageTypeGridFragment.this.currentVolume.writeToDevice();
    			                MINPageTypeGridFragment.this.reloadView();
    		                }
    		                else Log.d(MINPageTypeGridFragment.this.TAG, "File was not copied correctly");
    		                } catch (FileNotFoundException e) {
    		                	e.printStackTrace();
    		                } catch (IOException e) {
    						e.printStackTrace();
    					}
    	    	}
    	    	catch (Throwable t)
    	    	{
    	    		Log.d(MINPageTypeGridFragment.this.TAG, t.toString());
    	    	}
    	    	if (progressDialog.isShowing()) progressDialog.dismiss();
                // Sent after every path that does not return early; the handler ignores it.
                threadMsg(MINPageTypeGridFragment.this.getString(R.string.PageDefinitionDetailFrag_import_success));
    		}

    	            // Hands a message to the UI-thread handler; an empty string sends nothing.
    	            private void threadMsg(String msg) {
    		        	if (!msg.equals(null) && !msg.equals("")) {
    	                    Message msgObj = handler.obtainMessage();
    	                    Bundle b = new Bundle();
    	                    b.putString("message", msg);
    	                    msgObj.setData(b);
    	                    handler.sendMessage(msgObj);
    		        	}
    	            }
    	        });
    	        importThread.start();
    		}
    		else {
    	    	Map<String, String> articleParams = new WeakHashMap<String, String>();
    	    	articleParams.put("Import Status", "Cancelled Import");
    	    	FlurryAgent.endTimedEvent("Page View - Camera Roll Import", articleParams);
        	}
		}
    	else if (requestCode == IMPORT_VIDEO_REQUEST_CODE) {
    		if (resultCode == getActivity().RESULT_OK) {
    			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
    			progressDialog.setIndeterminate(true);
    			progressDialog.setMessage(this.getString(R.string.PageDefinitionDetailFrag_importing_video));
                progressDialog.show();
                Thread importThread = new Thread(new Runnable() {
   	            private final Handler handler = new Handler() {
   	                @Override
					public void handleMessage(Message msg) {
   	                    // process incoming messages here
   	                    String aResponse = msg.getData().getString("message");
   		        	    if (aResponse.equalsIgnoreCase(MINPageTypeGridFragment.this.getString(R.string.PageDefinitionDetailFrag_import_failure))) {
   		        	        int duration = Toast.LENGTH_LONG;
   		        	        Toast toast = Toast.makeText(MINPageTypeGridFragment.this.getActivity(), R.string.PageDefinitionDetailFrag_incompatible_file_type, duration);
   		        	        toast.show();
   		        	    }
   					}
   	            };

	            	@Override
					public void run() {
	            		try {
			            	Uri importFileUri = data.getData();
			            	String fullFileName = FilenameUtils.getName(MINPageTypeGridFragment.this.dumpImageMetaData(importFileUri));
			            	int idx = fullFileName.lastIndexOf('.');
			            	String fileExtension = fullFileName.substring(idx + 1, fullFileName.length());
			            	String fileNameWithoutExt = fullFileName.substring(0, idx);
			            	String thumbFileName = fileNameWithoutExt + "_thumb" + "." + "jpg"; 
			            	// Only mp4 files are imported; anything else gets the failure toast.
			            	if (!fileExtension.equalsIgnoreCase("mp4")) {
			            		threadMsg(MINPageTypeGridFragment.this.getString(R.string.PageDefinitionDetailFrag_import_failure));
		    					if (progressDialog.isShowing()) progressDialog.dismiss();
		    					return;
			                }

			                try {
			                	InputStream inputStream = MINPageTypeGridFragment.this.getActivity().getContentResolver().openInputStream(importFileUri);
			                	File outputFile = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, fullFileName);
			                	FileOutputStream outputStream = new FileOutputStream(outputFile);
			                	byte[] buf = new byte[1024];
			                	int bytesRead;
			                	while ((bytesRead = inputStream.read(buf)) > 0) {
			                		outputStream.write(buf, 0, bytesRead);
			                	}
			                	inputStream.close();
			                	outputStream.close();
			                	if (outputFile.exists() && outputFile.length() > 0) {
				            	// A frame from the video serves as the thumbnail. If none can be
				            	// taken, the market's empty_item.png asset, scaled to cell size,
				            	// is used instead.
				            	Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(outputFile.getAbsolutePath(), Thumbnails.MINI_KIND);
				            	if (videoThumbnail == null) {
				            		videoThumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(new File(MINAppConfiguration.getSharedInstance().currentMarketAssetsOnDevice, "empty_item.png").getAbsolutePath()), MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellWidth, MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellHeight); 
				            	}
								if (videoThumbnail != null) {
									File thumbFile = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, thumbFileName);
									OutputStream thumbOutStream = null;
									try{
										thumbOutStream = new FileOutputStream(thumbFile);
										videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, thumbOutStream);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
									finally {
										if (thumbOutStream != null) try{
											thumbOutStream.flush();
											thumbOutStream.close();
											thumbOutStream = null;
										}
										catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
								
			                	MINAlbumItem albumItem = new MINAlbumItem();
			                	albumItem.itemFileName = fullFileName;
			                	albumItem.setItemName(fileNameWithoutExt);
			                	//Check to see if the thumb exists
			                	if (videoThumbnail != null) {
				                	albumItem.itemThumbnailImageName = thumbFileName;
			                	}
			                	albumItem.itemType="TYPE_VIDEO";
			                	albumItem.itemDownloadedFileSuccessfully = true;
			                	albumItem.itemCustomContent = true;
			                	albumItem.itemGUID = albumItem.itemFileName;
			                	MINPageTypeGridFragment.this.currentVolume.albumsArray.get(currentAlbumIndex).albumItemsArray.add(albumItem);

	                	        Map<String, String> articleParams = new WeakHashMap<String, String>();
	                	        articleParams.put("Import Status", "Number of Items Imported: 1");
	                	        FlurryAgent.endTimedEvent("Page View - Camera Roll Import", articleParams);

				                MINPageTypeGridFragment.this.currentVolume.writeToDevice();
				                MINPageTypeGridFragment.this.reloadView();
				                
			                } 
			                else Log.d(MINPageTypeGridFragment.this.TAG, "File was not copied correctly");
		                } catch (FileNotFoundException e) {
		                	e.printStackTrace();
		                } catch (IOException e) {
						e.printStackTrace();
					}
	            	}
	            	catch (Throwable t)
	            	{
	            		Log.d(MINPageTypeGridFragment.this.TAG, t.toString());
	            	}
	            	if (progressDialog.isShowing()) progressDialog.dismiss();
	                threadMsg(MINPageTypeGridFragment.this.getString(R.string.PageDefinitionDetailFrag_import_success));
	            }
   	            private void threadMsg(String msg) {
   		        	if (!msg.equals(null) && !msg.equals("")) {
   	                    Message msgObj = handler.obtainMessage();
   	                    Bundle b = new Bundle();
   	                    b.putString("message", msg);
   	                    msgObj.setData(b);
   	                    handler.sendMessage(msgObj);
   		        	}
   	            }
   	        });
   	        importThread.start();
    		}
    		else {
    	    	Map<String, String> articleParams = new WeakHashMap<String, String>();
    	    	articleParams.put("Import Status", "Cancelled Import");
    	    	FlurryAgent.endTimedEvent("Page View - Camera Roll Import", articleParams);
        	}
    	}
		else if (requestCode == ALBUM_REQUEST_CODE) {
    		if (resultCode == getActivity().RESULT_OK) {
	       	 	// The returned album JSON is parsed into a MINAlbum with an empty item list and
	       	 	// the view is invalidated; any exception is swallowed.
	       	 	String albumJSON = data.getStringExtra("Album");
	       	 	try {
	       	 		MINAlbum album = new MINAlbum(new JSONObject(albumJSON));
	    			album.albumItemsArray = new ArrayList<MINAlbumItem>();
	    			getView().invalidate();
	    		} catch (Exception e) {
	    		}
    		}
       } else if (requestCode == VIDEO_REQUEST_CODE) { 
    	   if (resultCode == getActivity().RESULT_OK) { 
    		   // The recorded video is copied to currentFile, a thumbnail frame is written to
    		   // currentThumbnail, and the source file is deleted.
    		   String videoPath = data.getData().getPath();
    		   File videoFile = new File(videoPath);
    		   if (videoFile.exists()) {
	    		   LoadData.CopyFileToFile(videoFile, currentFile);
    			   Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, Thumbnails.MINI_KIND); 
    			   OutputStream outStream = null;
    			   try {
	    			   outStream = new FileOutputStream(currentThumbnail);
	   			   	   videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
	   			   } catch (FileNotFoundException e) {
	   				   e.printStackTrace();
	   			   }
	   			   finally {
					   if (outStream != null) try{
						   outStream.flush();
	    				   outStream.close();
	    				   outStream = null;
	    				}
	    				catch (IOException e) {
	    				   e.printStackTrace();
	    			   }
    			   }
				   videoFile.delete(); 
				   final String videoName = Uri.fromFile(currentFile).getLastPathSegment();   
                   int idx = videoName.lastIndexOf('.');  
			       // The display name is the file name without its extension, and the file name
			       // doubles as the item GUID.
			       String videoDisplayName = videoName.substring(0, idx);  
				   MINAlbumItem albumItem = new MINAlbumItem();  
				   albumItem.setItemName(videoDisplayName);  
				   albumItem.itemFileName = videoName;
				   albumItem.itemThumbnailImageName = Uri.fromFile(currentThumbnail).getLastPathSegment();
				   albumItem.itemType = "TYPE_VIDEO";
				   albumItem.itemCustomContent = true;
				   albumItem.itemDownloadedFileSuccessfully = true;
				   albumItem.itemDownloadedThumbnailSuccessfully = true;
				   albumItem.itemGUID = albumItem.itemFileName;
				   currentVolume.albumsArray.get(currentAlbumIndex).albumItemsArray.add(albumItem);    
				   currentVolume.writeToDevice();  
				   reloadView();
	           }
    	   }
	   } else if (requestCode == PHOTO_REQUEST_CODE) {  
		   if (resultCode == getActivity().RESULT_OK) { 
			   // The camera photo's Uri is resolved to a file path through MediaStore, copied to
			   // currentFile, and the source file is deleted.
			   String imagePath = getPath(photoUri, requestCode);
			   File photoFile = new File(imagePath);
			   if (photoFile.exists()) {
				   LoadData.CopyFileToFile(photoFile, currentFile);
				   photoFile.delete(); 
		           int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		           int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		           // The thumbnail is sized from the display's width and height and written to
		           // currentThumbnail as JPEG.
		           final Bitmap imageThumbnail = Utils.getSharedInstance().GetBitmapWithSize(currentFile, width, height);
				   OutputStream outStream = null;
				   try {
				       outStream = new FileOutputStream(currentThumbnail);
				       imageThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		   		   } catch (FileNotFoundException e) {
		   			   e.printStackTrace();
		   		   }
		   		   finally {
				       if (outStream != null) try{
					       outStream.flush();
		    			   outStream.close();
		    			   outStream = null;
			    		}
			    		catch (IOException e) {
					       e.printStackTrace();
				   		}
	   			   }
				   // The bitmap's pixels are released once the JPEG has been written.
				   imageThumbnail.recycle();
				   final String photoName = Uri.fromFile(currentFile).getLastPathSegment();
				   int idx = photoName.lastIndexOf('.');  
				   String photoDisplayName = photoName.substring(0, idx); 
				   final MINAlbumItem albumItem = new MINAlbumItem(); 
				   albumItem.setItemName(photoDisplayName); 
				   albumItem.itemFileName = photoName;
				   albumItem.itemThumbnailImageName = Uri.fromFile(currentThumbnail).getLastPathSegment();
				   albumItem.itemType = "TYPE_PHOTO";
				   albumItem.itemCustomContent = true;
				   albumItem.itemDownloadedFileSuccessfully = true;
				   albumItem.itemDownloadedThumbnailSuccessfully = true;
				   albumItem.itemGUID = albumItem.itemFileName;
				   // The new photo is appended to the album at currentAlbumIndex, then the volume
				   // is saved and the grid reloaded.
				   currentVolume.albumsArray.get(currentAlbumIndex).albumItemsArray.add(albumItem);
				   currentVolume.writeToDevice();
				   reloadView();
			   }
		   }
	   }
    }
    
    
    
    /*
     * Periodic check on the server for updated items of this page
     */
    private void checkForItemUpdates() {
    	// A view made again (back from a fragment on the back stack) replaces the timer of the last one
    	if (checkForItemUpdatesTimer != null) {
    		checkForItemUpdatesTimer.cancel();
    	}
    	// The first check runs after 5000 ms, then every 60000 ms, on the Timer's own thread.
    	checkForItemUpdatesTimer = new Timer();
    	TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Each tick starts its own thread, because the check blocks on the executor's
				// result and on polling sleeps.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
						// A tick is skipped while content reset is set, while the globals are
						// being viewed, while another check is running, or while this fragment has
						// downloads pending.
						if (!MINPreferences.getSharedInstance().getSettings_resetContent() &&
								!MINAppConfiguration.getSharedInstance().bGlobalsBeingViewed &&
								!bUpdateInProgress &&
								jobQueueCounter == 0) {
							try {
								bUpdateInProgress = true;
								Log.d(TAG, "STARTING - CHECK_FOR_ITEM_UPDATES");
								// The market's GUID is recorded before the check so that results
								// can be discarded if the user switches markets meanwhile.
								String startingMarketGUID = appConfig.currentMarket.marketDefinition.marketGUID;
								// The check is scheduled with no delay, and get() blocks this
								// thread until it returns the volume with updates.
								ScheduledFuture<MINVolume> sf = threadPoolExecutor.schedule(new MINCheckForItemUpdateThread(pageDefinition, currentVolume), 0, TimeUnit.SECONDS);
								MINVolume volumeWithUpdates = sf.get();
								// Only apply the updates if the market did not change during the check
								if (volumeWithUpdates != null && volumeWithUpdates.bChangesOnUpdate && startingMarketGUID.equals(appConfig.currentMarket.marketDefinition.marketGUID)) {
									// Wait until all running downloads are finished
									while (jobQueueCounter != 0) {
										// Downloads queued after the check started are awaited by
										// polling every two seconds before the merge runs.
										Thread.sleep(2000);
									}
									// The merge changes the volume that the grid shows and edits, so
									// it runs on the UI thread; this thread waits until it is done.
									FutureTask<Void> merge = new FutureTask<Void>(new Runnable() {
										public void run() {
											// albumIndex and itemIndex follow the positions in the
											// update volume, so new albums and items are inserted
											// where the server lists them.
											int albumIndex = 0;
											for (MINAlbum updateAlbum : volumeWithUpdates.albumsArray) {
												boolean albumAlreadyExists = MINVolume.doesAlbumAlreadyExistOnDevice(updateAlbum, currentVolume);
												if (!albumAlreadyExists) {
													MINAlbum newAlbum = new MINAlbum();
													newAlbum.copyAlbumMetaData(updateAlbum);
													currentVolume.addAlbumToVolume(newAlbum, albumIndex);
												}
												int itemIndex = 0;
												for (MINAlbumItem updateItem : updateAlbum.albumItemsArray) {
													// 1: new item, 3: newer version, 4: removed item
													switch (updateItem.itemLibraryStatus) {
														case MINAlbumItem.kLibraryStatus_NewItem:
															currentVolume.addNewItem(updateAlbum, updateItem, itemIndex);
															break;
														case MINAlbumItem.kLibraryStatus_NewerVersionAvailable:
															currentVolume.replaceItemWithNewerVersion(updateAlbum, updateItem);
															break;
														case MINAlbumItem.kLibraryStatus_Delete:
															currentVolume.removeAlbumItemFromVolume(updateItem);
															break;
														default:
															break;
													}
													itemIndex++;
												}
												albumIndex++;
											}
									
											// Remove the albums that were removed on the server
											boolean bRemovingAlbums = true;
											// The scan starts over after each removal, since
											// removing an album inside the for-each loop would
											// invalidate its iterator.
											while (bRemovingAlbums) {
												boolean bMatchFound = false;
												for (MINAlbum album : currentVolume.albumsArray) {
													if (album.bAlbumRemovedOnUpdate) {
														currentVolume.removeAlbumFromVolume(album);
														bMatchFound = true;
														break;
													}
												}
												if (!bMatchFound) {
													bRemovingAlbums = false;
												}
											}
									
											for (MINAlbum album : currentVolume.albumsArray) {
												for (MINAlbumItem albumItem : album.albumItemsArray) {
													// Statuses are reset so the next check starts from a
													// clean state.
													albumItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_Unknown;
												}
											}
											currentVolume.writeToDevice();
											// reloadView needs getActivity() and getView(). So the grid
											// is only redrawn while the fragment is visible; the saved
											// volume is picked up on the next reload.
											if (MINPageTypeGridFragment.this.isVisible()) {
												reloadView();
											}
										}
									}, null);
									// Posting to the main looper and then calling get() makes this
									// thread wait until the merge has run; an exception in the
									// merge arrives here as ExecutionException.
									new Handler(Looper.getMainLooper()).post(merge);
									merge.get();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							} finally {
								// The flag is cleared even after a failure, so later ticks can
								// run.
								bUpdateInProgress = false;
								Log.d(TAG, "ENDING - CHECK_FOR_ITEM_UPDATES");
							}
						}
					}
				});
				thread.start();
			}
    	};
    	checkForItemUpdatesTimer.scheduleAtFixedRate(task, 5000, GRIDVIEW_TIMER_UPDATE_INTERVAL_IN_SECONDS * 1000);
    }
    
    @Override
	public void refreshItem(MINAlbumItem item) {
		try {
			String volumePath = MINFileUtils.stringByAppendingPathComponent(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, pageDefinition.pageConfigFileName);
			File volumeFile = new File(volumePath);
			MINVolume volume = new MINVolume(volumeFile);
			currentVolume = volume;
			pageDefinition.setVolume(volume);
			this.reloadView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
	
	
    /*
     * Synchronous Downloading - Implements File Download Jobs
     * 
     */
    private void registerForDownloadEvents() {
        // Registering twice would throw, and the fragment may still be registered from before its
        // last detach.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
    
    
    
    private void unRegisterForDownloadEvents() {
    	EventBus.getDefault().unregister(this);
    }
    
    
    
    /**
     * addJob may block and can be interrupted; the job is counted and recorded only after it was
     * added.
     */
    private void addDownloadJobToQueue(MINDownloadFileJob downloadFileJob) {
    	Log.d(TAG, "BEGINNING thread MINGridViewDownloadJobQueue: " + downloadFileJob.fileName);
    	try {
			MINGridViewDownloadJobQueue.getSharedInstance().addJob(downloadFileJob);
			synchronized (downloadSyncObject) {
    			jobDictionary.put(downloadFileJob.jobGUID, downloadFileJob);
    			jobQueueCounter += 1;
    		}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	Log.d(TAG, "EXITING thread MINGridViewDownloadJobQueue: " + downloadFileJob.fileName);
    }
    
    
    
    /**
     * EventBus calls onEventMainThread methods on the UI thread, and the dictionary check ignores
     * jobs that other screens queued.
     */
    public void onEventMainThread(EventFileDownloadStarted event) {
    	if (jobDictionary.containsKey(event.downloadFileJob.jobGUID)) {
    		Log.d(TAG, "GridView Download Job STARTED - GUID: " + event.downloadFileJob.jobGUID + 
    			"    FileOnServer: " + event.downloadFileJob.fileOnServer + 
    			"    FileOnDevice: " + event.downloadFileJob.fileOnDevice);
    	}
    }
    
    
    
    public void onEventMainThread(EventFileDownloadProgress event) {
    	if (jobDictionary.containsKey(event.downloadFileJob.jobGUID)) {
    		// Progress is drawn only for this fragment's own jobs.
    		this.updateDownloadStatusProgress(event);
    	}
    }
    
    
    
    /**
     * The counter and dictionary change under the shared lock. When the last job ends after the
     * fragment has detached, it unregisters here instead of in onDetach.
     */
    public void onEventMainThread(EventFileDownloadFinished event) {
    	if (jobDictionary.containsKey(event.downloadFileJob.jobGUID)) {
        	synchronized(downloadSyncObject) {
        		jobQueueCounter -= 1;
        		jobDictionary.remove(event.downloadFileJob.jobGUID);
        		this.updateDownloadStatusFinished(event);
        		if (jobQueueCounter == 0 && mActionBarActivity == null) {
        			this.unRegisterForDownloadEvents();
        		}
	    	}
	    	Log.d(TAG, "GridView Download Job FINISHED - GUID: " + event.downloadFileJob.jobGUID + 
	    			"    FileOnServer: " + event.downloadFileJob.fileOnServer + 
	    			"    FileOnDevice: " + event.downloadFileJob.fileOnDevice);
    	}
    }
	
	
	
	private void updateDownloadStatusProgress(EventFileDownloadProgress event) {
        // getTouchables returns only item views currently on screen. Off-screen items are marked
        // when their download finishes, and their cells are drawn from them.
        for (View view : gridView.getTouchables()) {
        	// Each cell carries its subviews under the GridViews tag and its item under the
        	// GridState tag; cells without the first tag are skipped.
        	GridItemViews gridItemViews = (GridItemViews)view.getTag(R.string.GridViews);
        	if (gridItemViews != null) {
	        	ImageView watermarkView = gridItemViews.itemTypeWatermark;
	        	ImageView imageView = gridItemViews.thumbnailImageView;
	        	ProgressBar progressView = gridItemViews.progressBar;
	        	ImageView downloadingView = gridItemViews.downloadWatermark;
	        	TextView captionTextView = gridItemViews.captionTextView;
	        	if (watermarkView != null) {
		        	GridViewState state = (GridViewState)view.getTag(R.string.GridState);
		        	MINAlbumItem albumItem = state.item;
		        	// A cell matches on the job GUID or on the item GUID, so every visible cell of
		        	// the same item is updated.
		        	if (albumItem != null && (event.downloadFileJob.jobGUID.equals(albumItem.jobGUID) || event.downloadFileJob.itemGUID.equals(albumItem.itemGUID))) {
		        		//Set item caption
		        		captionTextView.setText(albumItem.getItemName());
			        	if (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_DOWNLOADING) {
			        		// The volume is written only on the first progress event of a
			        		// download, not on every update.
			        		if (albumItem.downloadStatus != MINAlbumItem.kDownloadStatus_Downloading) {
				            	albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Downloading;
				            	currentVolume.writeToDevice();
			            	}
				        	// Percent done. For example, 300 of 1200 bytes gives 25; a total of -1
				        	// makes the bar indeterminate.
				        	long dl_progress = (100L * event.downloadFileJob.bytes_downloaded ) / event.downloadFileJob.bytes_total;
				        	progressView.setProgress((int) dl_progress);
				        	progressView.setVisibility(View.VISIBLE);
				        	imageView.setAlpha(.5f);
					        downloadingView.setVisibility(View.GONE);
				        	if (event.downloadFileJob.bytes_total == -1) {
				        		progressView.setIndeterminate(true);
				        	}
				        	else {
				        		progressView.setIndeterminate(false);
				        	}
			        	}
			        	else if (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FAILED) {
			        		// A failed job resets the item so that a later tap queues it again,
			        		// and dims the cell with the download watermark.
			        		albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_None;
			        		albumItem.itemDownloadedFileSuccessfully = false;
				        	progressView.setVisibility(View.INVISIBLE);
					        imageView.setAlpha(.5f);
					        downloadingView.setVisibility(View.VISIBLE);
			        		progressView.setIndeterminate(false);
			        		currentVolume.writeToDevice();
			        	}
			        	view.requestLayout();
		        	}
	        	}
        	}
        }
	}
	
	
	
	
	
	private void updateDownloadStatusFinished(EventFileDownloadFinished event) {
		// The job's items are marked here, as a cell out of sight has no view below; its cell is
		// drawn from its item when it comes back into sight.
		for (MINAlbum album : currentVolume.albumsArray) {
			for (MINAlbumItem item : album.albumItemsArray) {
				if (event.downloadFileJob.jobGUID.equals(item.jobGUID)) {
					item.downloadStatus = MINAlbumItem.kDownloadStatus_None;
					// Only STATUS_FINISHED counts as success; any other status leaves the item not
					// downloaded.
					item.itemDownloadedFileSuccessfully = (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FINISHED);
				}
			}
		}
		currentVolume.writeToDevice();
        for (View view : gridView.getTouchables()) {
        	GridItemViews gridItemViews = (GridItemViews)view.getTag(R.string.GridViews);
        	if (gridItemViews != null) {
	        	ImageView watermarkView = gridItemViews.itemTypeWatermark;
	        	ImageView imageView = gridItemViews.thumbnailImageView;
	        	ProgressBar progressView = gridItemViews.progressBar;
	        	ImageView downloadingView = gridItemViews.downloadWatermark;
	        	TextView captionTextView = gridItemViews.captionTextView;
	        	if (watermarkView != null) {
		        	GridViewState state = (GridViewState)view.getTag(R.string.GridState);
		        	MINAlbumItem albumItem = state.item;
		        	if (albumItem != null && (event.downloadFileJob.jobGUID.equals(albumItem.jobGUID) || event.downloadFileJob.itemGUID.equals(albumItem.itemGUID))) {
		        		if (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FINISHED) {
		        			//Set item caption
		        			captionTextView.setText(albumItem.getItemName());
		        			
			        		albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_None;
			        		albumItem.itemDownloadedFileSuccessfully = true;
				        	progressView.setVisibility(View.INVISIBLE);
					        imageView.setAlpha(1f);
					        downloadingView.setVisibility(View.GONE);
			        		progressView.setIndeterminate(false);
			        		
			        		//Reset all of the other equivalent items
			        		boolean otherItemsUpdated = false;
			        		// Items with the same file name refer to the same file on the device,
			        		// so they are marked downloaded as well.
			        		for (MINAlbum album : currentVolume.albumsArray) {
			        			for (MINAlbumItem item : album.albumItemsArray) {
			        				if (item.itemFileName.equals(albumItem.itemFileName)) {
					        			item.downloadStatus = MINAlbumItem.kDownloadStatus_None;
							        	item.itemDownloadedFileSuccessfully = true;
						        		otherItemsUpdated = true;
			        				}
				        		}
			        		}
			        		if (otherItemsUpdated) {
			        			// invalidate may be called only on the UI thread; from any other
			        			// thread, postInvalidate is used.
			        			if  (Looper.myLooper() == Looper.getMainLooper()) {
			        				gridView.invalidate();
				        		}
			        			else gridView.postInvalidate();
			        		}
			        		// Saves the marks made on the matching items.
			        		currentVolume.writeToDevice();
			        	}
			        	else if (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FAILED) {
			        		albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_None;
			        		albumItem.itemDownloadedFileSuccessfully = false;
				        	progressView.setVisibility(View.INVISIBLE);
					        imageView.setAlpha(.5f);
					        downloadingView.setVisibility(View.VISIBLE);
			        		progressView.setIndeterminate(false);
			        		currentVolume.writeToDevice();
			        	}
			        	view.requestLayout();
		        	}
	        	}
        	}
        }
	}
    
    
    
    private void changeAlbumItemNameToQueued(MINAlbumItem albumItemToChange) {
    	// Only cells on screen can show the queued caption; the first cell whose item GUID matches
    	// gets it.
    	for (View view : gridView.getTouchables()) {
    	    GridItemViews gridItemViews = (GridItemViews)view.getTag(R.string.GridViews);
    	    if (gridItemViews == null) continue;
    	    TextView captionTextView = gridItemViews.captionTextView;
    	    if (captionTextView == null) continue;
    		GridViewState state = (GridViewState) view.getTag(R.string.GridState);
    	    MINAlbumItem albumItem = state.item;
    	    if (albumItem != null && albumItem.itemGUID.equals(albumItemToChange.itemGUID)) {
        	    captionTextView.setText(R.string.queued_for_download);
        	    break;
    	    }
    	}
    }
    
    
    
    // The served StickyGridHeadersSimpleAdapterWrapper keeps the adapter it wraps in a private field.
    private static Object getDelegate(StickyGridHeadersSimpleAdapterWrapper gridAdapterWrapper) {
    	try {
    		// The field is looked up by name, so if the library renames it, the lookup fails and
    		// IllegalStateException is thrown.
    		Field delegateField = StickyGridHeadersSimpleAdapterWrapper.class.getDeclaredField("mDelegate");
    		delegateField.setAccessible(true);
    		return delegateField.get(gridAdapterWrapper);
    	} catch (ReflectiveOperationException e) {
    		throw new IllegalStateException(e);
    	}
    }
}
