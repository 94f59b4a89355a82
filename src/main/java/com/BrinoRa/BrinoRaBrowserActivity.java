package com.BrinoRa;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.eltatia.common.MINAppConfiguration;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPageTypeGridFragment;
import com.eltatia.common.StringUtils;
import com.eltatia.mi_master.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class BrinoRaBrowserActivity extends ActionBarActivity
{
	private ListView listView; 
	private DropboxFileArrayAdapter adapter;
	private ArrayList<DropboxAPI.Entry> dropboxEntries = new ArrayList<DropboxAPI.Entry>();
	private String currentDropboxPath = "/"; //initialize in root directory
	private ArrayList<String> allowedFileTypes = new ArrayList<String>(); 
	private ProgressBar progressBar;
	private ActionBar actionBar;
	
	private String pageGUID;
	private int targetAlbumIndex;	
	
	//need help detecting when the menu search item has been pressed and knowing whether the action view is open
	private boolean isSearchViewVisible;
	private boolean isSearchOperationActive;  //true when waiting to receive a response from a Dropbox search
	
	private TextView titleView;
	private MenuItem searchItem;
	private SearchView searchView;
	
	
	public interface OnImportDropboxFileListener
	{
		public void onImportDropboxFile(DropboxAPI.Entry selectedDropboxEntry);
	}
	
	public MINPageTypeGridFragment gridFragment;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set, so this call has to stay ahead
        // of setContentView.
        showAsPopup(this);  
        setContentView(R.layout.activity_browse_dropbox);

        // AlbumIndex falls back to 0 when the launching intent does not supply it.
        pageGUID = getIntent().getExtras().getString("PageGUID"); //get the page GUID to import the asset to
        targetAlbumIndex = getIntent().getExtras().getInt("AlbumIndex");
      
        final ListView listview = (ListView) findViewById(R.id.listView);   
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
     
        addAllowedFileTypes();  //initialize an array of file types allowed
        // The adapter is assigned only after this call, and the success branch of the callback
        // dereferences it, so the listing must never complete with success during this call.
        updateDirectoryListing();

        adapter = new DropboxFileArrayAdapter(this, dropboxEntries);
        listview.setAdapter(adapter); //populate listview
        
        // Clicking on a (sub) directory browses to that directory. Clicking on a supported file imports that file into the indicated page
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        	{
        		DropboxAPI.Entry entry = (DropboxAPI.Entry) parent.getItemAtPosition(position);
        		if(entry.isDir==true)  
        		{
        			//browse to a new directory 
        			currentDropboxPath = entry.path;
        			updateDirectoryListing();
        		}
        		else
        		{
        			//import the dropbox file into the grid fragment of the original page
        			MINPageTypeGridFragment gridFragment = (MINPageTypeGridFragment) MINMainActivity.getSharedInstance().getSupportFragmentManager().findFragmentByTag(pageGUID);
        			if(gridFragment !=null)
        			{
        				gridFragment.addDropboxFile(BrinoRaBrowserActivity.this, entry, targetAlbumIndex); 
        			}
        		}
        	}
        });
        
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
  	    actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.tbTopBackgroundColor));
      

    }
    
    
    // Inflate the menu; this adds items to the action bar if it is present.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	getMenuInflater().inflate(R.menu.dropbox_browser_menu, menu);
    	
    	searchItem = menu.findItem(R.id.dropbox_search_file);
    	SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Get the SearchView and set the searchable configuration
        searchView = (SearchView) menu.findItem(R.id.dropbox_search_file).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        
        // Expanding and collapsing both empty the list. After a search, the search response
        // refills it.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
            	isSearchViewVisible=true; 
            	dropboxEntries.clear();
            	adapter.notifyDataSetChanged();
                return true;  // Return true to expand action view
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) 
            {
            	isSearchViewVisible=false;
            	dropboxEntries.clear();
            	adapter.notifyDataSetChanged();
            	// Posting defers the toggle until the collapse has finished, so the Up button is
            	// restored afterwards.
            	new Handler().post(new Runnable() {
       			 public void run() {
       				//force the action bar to restore the Up navigation button
       				actionBar.setDisplayHomeAsUpEnabled(false);
        			actionBar.setDisplayHomeAsUpEnabled(true);
       			 }
       			 });
                return true;  // Return true to collapse action view
            }
        });
        
        return true;  
       
    }
    
    
    

    
    @Override
    public void onNewIntent(Intent intent) 
    {
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) 
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))   //always arrives here whenever a search button is pressed
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearch(query); //run the query
        }
    }
    
  
    private void doSearch(String query)
    {
        progressBar.setVisibility(View.VISIBLE);
    	//text from the search view has been submitted
        if(isSearchViewVisible==true && searchItem !=null)
        {
        	// This is set before the request so that getView labels the synthetic entry as "exit
        	// search". updateDirectoryListing resets it.
        	isSearchOperationActive=true; 
        	// Collapsing runs onMenuItemActionCollapse, which clears the list and resets
        	// isSearchViewVisible. That is why the visibility check comes before it.
        	MenuItemCompat.collapseActionView(searchItem);
        	BrinoRa dropbox = BrinoRa.getSharedInstance();
         	dropbox.search(MINApplication.getAppContext(),currentDropboxPath, query, new AsyncDropboxDirectoryListingResponse()
   		     {
   			public void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> dBEntries, String errorString)
   				{
   					if(success==true)
   					{
   						dropboxEntries.clear();
   						//add a link to exit search and return to the current folder
   						DropboxAPI.Entry exitSearchEntry = new DropboxAPI.Entry();
   						exitSearchEntry.isDir = true;
   						// The exit entry points at the folder being searched, so clicking it
   						// re-lists that folder and leaves search mode.
   						exitSearchEntry.path = currentDropboxPath;
   						exitSearchEntry.icon = "previous_directory";    //icon
   						dropboxEntries.add(exitSearchEntry);
   						
   						for(int i=0; i<dBEntries.size(); i++)
   						{
   							DropboxAPI.Entry entry = dBEntries.get(i); 
   							// Folders are always kept. Files are kept when their extension,
   							// ignoring case, is an allowed one, so "a.jpg" and "a.JPG" are listed.
   							if(entry.isDir==true || allowedFileTypes.contains(FilenameUtils.getExtension(entry.fileName()).toLowerCase()))
   							{
   								dropboxEntries.add(entry);
   							}
   						}
   						adapter.notifyDataSetChanged();
        		        progressBar.setVisibility(View.GONE);
   					}
   					else
   					{
   						progressBar.setVisibility(View.GONE);
   						Toast.makeText(BrinoRaBrowserActivity.this, errorString, Toast.LENGTH_LONG).show();
   					}
   				}
   			});
        }
    }
    
    @Override
    public void onBackPressed()
    {
	    // Back closes an open search first and leaves the activity only when no search is open.
	    if(isSearchViewVisible==true && searchItem !=null )
	    {
	    	MenuItemCompat.collapseActionView(searchItem);
	    	
	    	 
	    }
	    else
	    {
	    	super.onBackPressed();
	    }
    } 
    
   
   
    
    @Override
    public android.content.Intent getSupportParentActivityIntent()
    {
    	//close this activity when navigating up
    	finish();
    	return super.getSupportParentActivityIntent();
    }
    
    @Override
    public void finish()
    {
    	super.finish();
    }
  
    private void showAsPopup(Activity activity)
    {
    	
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
       
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;  
        params.dimAmount = 80.0f;  // amount of dimming 
        activity.getWindow().setAttributes(params);
        
        Display display = getWindowManager().getDefaultDisplay(); 
        // Width is screen width minus 100, capped at 850, and height is screen height minus 200.
        // For 1080x1920 that gives 980, capped to 850, by 1720. For 720 wide it gives 620.
        int screenWidth = display.getWidth();  
        int screenHeight = display.getHeight();  
        
        int maxWidth = 850;
        int topBottomOffset=200;
        int leftRightOffset=100;
        
        int width = screenWidth-leftRightOffset;
        if(width>maxWidth)
        {
        	width=maxWidth;  //cap the max width
        }
        int height = screenHeight-topBottomOffset;
        activity.getWindow().setLayout(width, height);

      
    }
    
    private void addAllowedFileTypes()
    {
    	// Extensions are lowercase and written without the dot; the listings compare
    	// FilenameUtils.getExtension in lowercase.
    	allowedFileTypes.add("pdf");
        allowedFileTypes.add("mp3");
        allowedFileTypes.add("mp4");
        allowedFileTypes.add("jpg");
        allowedFileTypes.add("jpeg");
        allowedFileTypes.add("png");
    }
    
	  private void updateDirectoryListing()
	  {
		 progressBar.setVisibility(View.VISIBLE);
		 BrinoRa dropbox = BrinoRa.getSharedInstance();
		 // Leaving search mode before listing makes getView go back to the ".." labelling.
		 isSearchOperationActive=false; 
		 dropbox.getDirectoryListing(MINApplication.getAppContext(),currentDropboxPath, new AsyncDropboxDirectoryListingResponse()
		     {
			public void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> dBEntries, String errorString)
				{
					if(success==true)
					{
						dropboxEntries.clear();
						DropboxAPI.Entry prevDirectoryEntry = null;
						
						// The root folder gets no back entry.
						if(!currentDropboxPath.equalsIgnoreCase("/"))//add a "back" button (i.e. the previous folder) to the return Array list
						{
							prevDirectoryEntry = new DropboxAPI.Entry();
							prevDirectoryEntry.isDir = true;
						}
						
						// The back entry's path comes from the listed folder, so an empty folder
						// gets its ".." row too.
						if(prevDirectoryEntry !=null)
						{
							//add a link to the previous folder (unless you are in the root directory already)
							String prevDir = currentDropboxPath.endsWith("/") ? currentDropboxPath : currentDropboxPath + "/";
							// This drops the trailing "/" and keeps everything up to and
							// including the previous "/". For a folder "/a/b/" this gives
							// "/a/b", then lastIndex 2, then "/a/".
							prevDir = prevDir.substring(0, prevDir.length()-1);
							int lastIndex = prevDir.lastIndexOf("/");
							prevDir = prevDir.substring(0, lastIndex+1);
							prevDirectoryEntry.path = prevDir;
							prevDirectoryEntry.icon = "previous_directory";   
							dropboxEntries.add(prevDirectoryEntry);
						}
						for(int i=0; i<dBEntries.size(); i++)
						{
							DropboxAPI.Entry entry = dBEntries.get(i); 
							if(entry.isDir==true || allowedFileTypes.contains(FilenameUtils.getExtension(entry.fileName()).toLowerCase()))
							{
								dropboxEntries.add(entry);
							}
						}
						adapter.notifyDataSetChanged();
		        		 progressBar.setVisibility(View.GONE);
					}
					else
					{
						progressBar.setVisibility(View.GONE);
						Toast.makeText(BrinoRaBrowserActivity.this, errorString, Toast.LENGTH_LONG).show();
					}
				}
		     }
		 );
		 
	  }
    
    
    private class DropboxFileArrayAdapter extends ArrayAdapter<DropboxAPI.Entry> 
    {  
    	private Context mContext;
    	ArrayList<DropboxAPI.Entry> dropboxEntries;
    	
    	Resources res = MINApplication.getAppContext().getResources();
    	
    	
        public DropboxFileArrayAdapter(Context context, ArrayList<DropboxAPI.Entry> entries) 
        {
            super(context, R.layout.dropbox_item_layout, entries);
            this.mContext = context;
            this.dropboxEntries = entries;
           
        }

      
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is never reused.
            View rowView = inflater.inflate(R.layout.dropbox_item_layout, parent, false);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            TextView fileNameTextView = (TextView) rowView.findViewById(R.id.fileName);
            TextView fileDescriptionTextView = (TextView) rowView.findViewById(R.id.fileDescription);
       
            
            DropboxAPI.Entry entry = dropboxEntries.get(position);

            
            //get file name
            String entryName = entry.fileName();
            // During a search, the exit entry is the one whose path is currentDropboxPath; it is
            // labelled "exit search", as is an entry with a blank name.
            if(isSearchOperationActive==true)
            {
            	if(entry.path.equals(currentDropboxPath) || StringUtils.isNullOrBlank(entryName))
            	{
            		entryName = getString(R.string.dropbox_exit_search); //"exit search"
            	}
            }
            else
            {
            	// When browsing, the back entry has no file name of its own.
            	if(StringUtils.isNullOrBlank(entryName) && entry.isDir==true)
            	{
            		//if the entry is a directory but no name is returned, i.e. this is the special entry "..", then just outset ".." as as label name
            		entryName = "..";
            	}
            }
            
            //get file description
            
            String entryDescription;
            if(entry.isDir==true)
            {
            	entryDescription="";
            }
            else
            {
          	   DecimalFormat decimalFormatter = new DecimalFormat("#,###");
          	   // The byte count is grouped by thousands, e.g. 1234567 becomes "1,234,567".
          	   String sizeHumanReadable = decimalFormatter.format(entry.bytes);
          	   entryDescription =sizeHumanReadable+", "+ getString(R.string.modified)+" "+entry.modified;
            }
            
            //get image icon
            Drawable drawable = getIcon(entry.icon);
            
            imageView.setImageDrawable(drawable);
            fileNameTextView.setText(entryName);
            fileDescriptionTextView.setText(entryDescription); 
          
            return rowView;
        }
        
        /**
         * An icon name is resolved to a drawable in this package, tried in order: the exact name,
         * then "package_dropbox" for "package", then page_white.
         */
        private Drawable getIcon(String icon)
        {
        	Drawable drawable = null;
        	
        	
        	if(StringUtils.isNullOrBlank(icon))
         	{
        		 icon = "page_white";  //a default icon
         	}
         	
        	int resourceID = res.getIdentifier(icon, "drawable", mContext.getPackageName());
         	// getIdentifier returns 0 when no drawable has that name.
         	if(resourceID>0)
         	{
         		drawable =res.getDrawable(resourceID);
         	}
         	else
         	{
         		//no icon found matching the name provided by Dropbox
         		if(icon.equals("package"))
         		{
         			//Dropbox will return "package" for .zip files but there is not icon called "package" 
         			//so instead, if icon="package", then use "package_dropbox" instead to use a Dropbox logo branded graphic
         			resourceID = res.getIdentifier("package_dropbox", "drawable", mContext.getPackageName());
         			if(resourceID>0)
         			{
         				drawable =res.getDrawable(resourceID);
         			}
         		}
         	}
         	
         	
         	if(drawable == null)
         	{
         		drawable = res.getDrawable(R.drawable.page_white);
         	}
        	
   
       	 
        	return drawable;
        }
        
       
    }

   
}
