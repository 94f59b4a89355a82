package com.eltatia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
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
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.eltatia.mi_master.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map page that shows markers from the page config, from other album items' mapping data, and from
 * Google Places searches around the user or a configured center. It also tracks the device
 * location.
 */
public class MINPageTypeMappingFragment extends Fragment implements
        MINMainActivity.NavigationDrawerFragmentListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnMyLocationButtonClickListener,
        LocationListener {

    private ActionBarActivity mActionBarActivity;
    private ShareActionProvider mShareActionProvider;
    private Menu mMenu;

    private GoogleMap googleMap;
    private LocationManager locationManager;
    private String provider;

    private Location defaultLocation;
    private Location myLocation;
    private Location centerLocation;
    private int currentRadius;
    private Marker myMarker;

    private BitmapDescriptor customMarkerBitmapDescriptor;
    private HashMap<String, BitmapDescriptor> placesIconDictionary;
    private HashMap<String, MINGoogleMapPlacesResult> placesResultMarkerDictionary;
    private HashMap<String, MINGoogleMapResult> mapResultMarkerDictionary;

    private ProgressDialog progressDialog;

    private MINPageDefinition pageDefinition;
    public MINAlbumItem albumItem;
    private String albumItemGUIDOwner;
    private MINMapData mapData;
    private List<String> googlePlacesTypes;
    private List<MINGoogleMapPlacesResult> placesResultsArray;
    private List<MINGoogleMapResult> pageResultsArray;
    private List<String> placesFilterArray;
    private List<String> pageGUIDArray;

    public static final String kResults = "results";
    /**
     * Search radius until loadResults replaces it with mapData.radius.
     */
    public static final int DEFAULT_RADIUS = 5000;
    public static final int LOCATION_UPDATE_INTERVAL = 5000;
    private final String TAG = getClass().getSimpleName();

    /**
     * The dictionaries exist from construction, so marker lookups work before the map is set up.
     */
    public MINPageTypeMappingFragment() {
        this.currentRadius = DEFAULT_RADIUS;
        this.placesIconDictionary = new HashMap<String, BitmapDescriptor>();
        this.placesResultMarkerDictionary = new HashMap<String, MINGoogleMapPlacesResult>();
        this.mapResultMarkerDictionary = new HashMap<String, MINGoogleMapResult>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps pageDefinition, mapData and the result lists across
        // configuration changes, which is why onCreateView only resolves pageDefinition while it
        // is still null.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Album item pages show the item name as the action bar title.
        if (this.albumItem != null) {
            MINMainActivity.getSharedInstance().getSupportActionBar().setTitle(this.albumItem.getItemName());
        }

        // The map must be set up first: startLocationServices does nothing while googleMap is
        // null, and it relies on setUpMap having created locationManager.
        setUpMapIfNeeded();
        startLocationServices();
    }

    @Override
    public void onPause() {
        stopLocationServices();
        // Clearing the field makes the next onResume fetch the map again through setUpMapIfNeeded,
        // which reruns setUpMap and so loadResults.
        this.googleMap = null;
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pageView = inflater.inflate(R.layout.page_mapping_fragment, container, false);

        if (this.pageDefinition == null) {
            if (this.albumItem == null) {
                //get the page # and load the array from the MINAppConfiguration class
                if (getArguments().containsKey("item_id")) {
                    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                    String itemID = getArguments().getString("item_id");
                    // item_id carries the page index as a decimal string, e.g. "2" selects
                    // pageArray.get(2). A non-numeric value throws NumberFormatException.
                    int pageNumber = Integer.valueOf(itemID);
                    this.pageDefinition = appConfig.currentMarket.pageArray.get(pageNumber);
                }
                // The weak reference lets the page definition reach this fragment without keeping
                // it alive.
                this.pageDefinition.weakFragment = new WeakReference<>(this);
            }
            else {
                // An album item gets a minimal page definition holding only its name for
                // analytics. It has no pageConfigFileName, and loadResults takes the albumItem
                // branch whenever albumItem is set.
                this.pageDefinition = new MINPageDefinition();
                this.pageDefinition.pageName = this.albumItem.getItemName();
            }
        }

        setUpMapIfNeeded();

        WeakHashMap<String,String> map = new WeakHashMap<String,String>();
        map.put("Page Name", this.pageDefinition.pageName);
        // Timed event. onDetach ends it under the same name, so pageName must not change in
        // between.
        FlurryAgent.logEvent("Page View - " + this.pageDefinition.pageName, map, true);

        return pageView;
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);

        this.mActionBarActivity = (ActionBarActivity)activity;
        MINMainActivity.getSharedInstance().navigationDrawerFragmentListener = this;

        // Album item pages swap the drawer icon for Up. onDetach and the Home handler turn the
        // drawer indicator back on.
        if (this.albumItem != null) {
            //have the ActionBar show the custom button
            MINMainActivity.getSharedInstance().mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mActionBarActivity = null;

        WeakHashMap<String,String> map = new WeakHashMap<String,String>();
        map.put("Page Name", this.pageDefinition.pageName);
        // Requires pageDefinition, which is set in onCreateView.
        FlurryAgent.endTimedEvent("Page View - " + this.pageDefinition.pageName, map);

        if (this.albumItem != null) {
            //have the ActionBar show the drawer indicator again
            MINMainActivity.getSharedInstance().mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        if (this.mActionBarActivity != null) {
            // Hides the indeterminate progress indicator shown in the action bar.
            this.mActionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
        }
        super.onDestroy();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        // nextAnim 0 means no transition resource, and returning null keeps the default behaviour.
        if (nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The drawer is closed only once the transition animation has finished.
                    if (MINMainActivity.getSharedInstance().mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        MINMainActivity.getSharedInstance().mDrawerLayout.closeDrawer(MINMainActivity.getSharedInstance().mDrawerList);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return anim;
    }

    public void onDrawerOpened() {
        //hide options menu items when the drawer is opened
        setOptionMenuItems();
    }

    public void onDrawerClosed() {
        //show options menu items is the drawer is closed
        setOptionMenuItems();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // mMenu is set only here. setOptionMenuItems dereferences it, so drawer callbacks must not
        // arrive before the menu exists.
        mMenu = menu;
        inflater.inflate(R.menu.mapview_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        setOptionMenuItems();

        // Get the market's visual elements for this
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        //set the menu button images
        MenuItem mapTypeMenuItem = menu.findItem(R.id.mapmenu_mapType);
        MenuItem mapPlacesMenuItem = menu.findItem(R.id.mapmenu_places);
        MenuItem mapReloadMenuItem = menu.findItem(R.id.mapmenu_reloadMap);

        // These three items are expected to exist in R.menu.mapview_menu; findItem would return
        // null otherwise.
        mapTypeMenuItem.setIcon(appConfig.currentMarketVisualElements.mapTypeButtonImage);
        mapPlacesMenuItem.setIcon(appConfig.currentMarketVisualElements.mapPlacesButtonImage);
        mapReloadMenuItem.setIcon(appConfig.currentMarketVisualElements.mapReloadButtonImage);

        super.onPrepareOptionsMenu(menu);
    }

    private void setOptionMenuItems() {
        // The whole map option group is hidden while the drawer is open and shown again when it
        // closes.
        if( MINMainActivity.getSharedInstance().isDrawerOpen == true ){
            mMenu.setGroupVisible( R.id.option_group_mapview, false );
        }
        else {
            mMenu.setGroupVisible( R.id.option_group_mapview, true );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:    // Respond to the action bar's Up/Home button
                // Home only navigates back on album item pages, where onAttach hid the drawer
                // indicator.
                if (this.albumItem != null) {
                    MINMainActivity.getSharedInstance().mDrawerToggle.setDrawerIndicatorEnabled(true);
                    this.getActivity().onBackPressed();
                }
                break;

            case R.id.mapmenu_mapType:
                selectMapType();
                break;
            case R.id.mapmenu_places:
                selectPlaces();
                break;
            case R.id.mapmenu_reloadMap:
                loadResults();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }


    /*
        GOOGLE MAP METHODS
     */

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (this.googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            FragmentManager fm = getChildFragmentManager();
            // The map lives in a child fragment. A newly created one is added with an asynchronous
            // commit(), so getMap() can still return null; setUpMap then runs on a later call such
            // as the next onResume.
            SupportMapFragment supportMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
            if (supportMapFragment == null) {
                supportMapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.map, supportMapFragment).commit();
            }

            // Always non-null here, either found or just created.
            if (supportMapFragment != null) {
                this.googleMap = supportMapFragment.getMap();
                // Check if we were successful in obtaining the map.
                if (this.googleMap != null) {
                    setUpMap();
                }
            }
        } else {
            // Already set up: only the camera and map type are reapplied, and results are not
            // reloaded.
            drawMap();
        }
    }

    /**
     * Configures the map, loads the places types and the location provider, then loads the results.
     * <p/>
     * This should only be called once and when we are sure that {@link #googleMap} is not null.
     */
    private void setUpMap() {
        try {
            //enable myLocation layer
            //  The blue dot will mark my location
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            this.googleMap.getUiSettings().setCompassEnabled(true);

            this.googlePlacesTypes = new ArrayList<String>();

            //load the google places types
            AssetManager assetManager = MINApplication.getAppContext().getResources().getAssets();
            // The types list is loaded before loadPlacesTypesBitmaps, which iterates it, and
            // MapsInitializer runs before BitmapDescriptorFactory is used there. The asset must
            // hold {"types": [...]} with one string per entry.
            InputStream inputStream = assetManager.open("googleMapPlacesTypes.json");
            String jsonString = MINFileUtils.getStringFromInputStream(inputStream);

            JSONObject jsonTypesDictionary = new JSONObject(jsonString);
            JSONArray jsonArray_types = jsonTypesDictionary.getJSONArray("types");

            for (int i = 0; i < jsonArray_types.length(); i++) {
                String placeType = jsonArray_types.getString(i);
                this.googlePlacesTypes.add(placeType);
            }

            //Initialize the Maps API to retrieve our map markers
            MapsInitializer.initialize(MINApplication.getAppContext());

            //create an array of bitmap descriptors to be used for the map markers for the google places results
            loadPlacesTypesBitmaps();

            //SETUP LOCATION MANAGER
            //I just create it, I don't turn it on yet
            this.locationManager = (LocationManager) MINMainActivity.getSharedInstance().getSystemService(Context.LOCATION_SERVICE);

            // Define the criteria how to select the locatioin provider
            Criteria criteria = new Criteria();

            // get the best provider (GPS or Network)
            // so we can ask it for the current location
            this.provider = this.locationManager.getBestProvider(criteria, false);

            // getBestProvider was asked with enabledOnly false, so the provider may be disabled.
            // getLastKnownLocation can return null, which onLocationChanged ignores. This seeds
            // myLocation before any update arrives.
            onLocationChanged(this.locationManager.getLastKnownLocation(this.provider));

            // Get an instance of the MINAppConfiguration class to get some resources
            MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

            //get the current market's map custom marker image path; if specified, create the bitmap descriptor
            if (!StringUtils.isNullOrBlank(appConfig.currentMarketVisualElements.mapCustomMarkerImagePath)) {
                //determine if the file exists
                File file = new File(appConfig.currentMarketVisualElements.mapCustomMarkerImagePath);
                // customMarkerBitmapDescriptor stays null unless the file exists and decodes to a
                // bitmap.
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(appConfig.currentMarketVisualElements.mapCustomMarkerImagePath);
                    if (bitmap != null) {
                        this.customMarkerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                    }
                }
            }

        } catch (IOException e) {
            // If the asset can't be read or parsed, every step after the failing one is skipped
            // (icons, location manager, custom marker), but loadResults below still runs.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadResults();
    }

    /* LOCATION MANAGER METHODS */

    protected void startLocationServices() {

        //check to make sure the google map has been initialized
        if (this.googleMap != null) {
            //set all of the listeners
            this.googleMap.setOnMarkerClickListener(this);
            // Listeners are set only while a map exists; stopLocationServices removes them on
            // pause.
            this.googleMap.setOnMapLoadedCallback(this);
            this.googleMap.setOnMyLocationButtonClickListener(this);

            enableLocationManagerUpdates(true);
        }
    }

    protected void stopLocationServices() {
        //check to make sure the google map has been initialized
        if (this.googleMap != null) {
            //remove all of the listeners
            this.googleMap.setOnMarkerClickListener(null);
            this.googleMap.setOnMapLoadedCallback(null);

            enableLocationManagerUpdates(false);
        }
    }

    protected void enableLocationManagerUpdates(final boolean enable) {

        if (this.locationManager != null) {

            // Registration goes through a Handler on the main looper, so listener callbacks arrive
            // on the main thread whichever thread calls this. Posts run in order, so a stop queued
            // after a start is applied after it.
            Handler locationManagerHandler = new Handler(MINApplication.getAppContext().getMainLooper());
            Runnable locationManagerRunnable = new Runnable() {
                @Override
                public void run() {

                    if (enable) {
                        // Updates come at most every LOCATION_UPDATE_INTERVAL ms (5000 ms, i.e. 5
                        // s) and only after a move of at least 1 meter.
                        MINPageTypeMappingFragment.this.locationManager.requestLocationUpdates(MINPageTypeMappingFragment.this.provider, LOCATION_UPDATE_INTERVAL, 1, MINPageTypeMappingFragment.this);
                    }
                    else {
                        MINPageTypeMappingFragment.this.locationManager.removeUpdates(MINPageTypeMappingFragment.this);
                    }
                }
            };
            locationManagerHandler.post(locationManagerRunnable);
        }
    }

    protected void loadPlacesTypesBitmaps() {
        // Rebuilt from scratch each time, so icons for removed types do not linger.
        this.placesIconDictionary = new HashMap<String, BitmapDescriptor>();

        //loop through the google places types and create their bitmap descriptors...I'm keeping this around to avoid creating them everytime
        for (String type : this.googlePlacesTypes) {

            // Each type string doubles as a drawable name, e.g. type "bank" looks up
            // R.drawable.bank. Types without such a drawable get no entry, and their markers fall
            // back to the azure default.
            int resourceID = getResources().getIdentifier(type, "drawable", MINApplication.getSharedInstance().getPackageName());
            if (resourceID != 0) {
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resourceID);
                if (bitmapDescriptor != null) {
                    this.placesIconDictionary.put(type, bitmapDescriptor);
                }
            }
        }
    }

    /**
     * Sets the center location to myLocation or to the default location
     */
    private void centerOnMe(boolean bCenterOnMe) {

        // With bCenterOnMe and no fix yet, myLocation is null, so the default location stays
        // the center until a fix arrives.
        if (bCenterOnMe && (this.myLocation != null)) {
            this.centerLocation = this.myLocation;
        } else {
            this.centerLocation = this.defaultLocation;
        }
    }

    /* UI ACTION HANDLERS */

    public void selectPlaces () {

        // Get an instance of the MINAppConfiguration class to get some resources
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        if (!appConfig.isNetworkReachable()) {
            Context context = MINApplication.getAppContext().getApplicationContext();
            String text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        else {
            final List<Number> selectedItems = new ArrayList<Number>();
            // checkedItems is sized and ordered by googlePlacesTypes, but the dialog labels come
            // from R.array.google_map_places. Both must have the same length and order, because
            // the dialog index is used as an index into googlePlacesTypes when OK is pressed.
            final boolean[] checkedItems = new boolean[this.googlePlacesTypes.size()];
            int index = 0;
            for (String typeValue : this.googlePlacesTypes) {
                //now see if this type is already selected by default
                if (this.placesFilterArray.contains(typeValue)) {
                    checkedItems[index] = true;
                    selectedItems.add(index);
                }

                index++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance());
            builder.setTitle(R.string.select_places)

                    .setMultiChoiceItems(R.array.google_map_places, checkedItems,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                                    // Indices are autoboxed to Integer, so contains() and the
                                    // remove(Integer.valueOf(...)) below compare by value. Passing
                                    // the bare int to remove would pick the List.remove(int)
                                    // overload and drop an element by position instead.
                                    if (isChecked) {
                                        // If the user checked the item, add it to the selected items
                                        selectedItems.add(indexSelected);
                                    } else if (selectedItems.contains(indexSelected)) {
                                        // Else, if the item is already in the array, remove it
                                        selectedItems.remove(Integer.valueOf(indexSelected));
                                    }
                                }
                            })
                    // Set the action buttons
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The filter is rebuilt in the order boxes were checked. A type is
                            // added once on check and removed on uncheck, so none appears twice.
                            MINPageTypeMappingFragment.this.placesFilterArray = new ArrayList<String>();

                            for (Number typeIndex : selectedItems) {
                                String typeValue = MINPageTypeMappingFragment.this.googlePlacesTypes.get(typeIndex.intValue());
                                MINPageTypeMappingFragment.this.placesFilterArray.add(typeValue);
                            }

                            resetMap();

                        }
                    })
                    .setNeutralButton(R.string.remove_all, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // handled by the listener set on the button after the dialog is shown
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            final AlertDialog dialog = builder.create();

            // getButton() only returns the button after the dialog has been shown, so the Remove
            // All listener is attached after show(). Replacing the button's own click listener
            // keeps the dialog open on that button.
            dialog.show();

            // OnClickListener class for the neutral (Remove All) button, just clears selection,
            // doesn't dismiss, changes selections such that no locations are selected
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        selectedItems.clear();
                        for (int i = 0; i < checkedItems.length; i++) {
                                // Change state of all checkboxes
                            checkedItems[i] = false;
                            // Both the backing array and the ListView's checked state are cleared,
                            // so the boxes and selectedItems agree and OK then yields an empty
                            // filter.
                            dialog.getListView().setItemChecked(i, false);
                            }
                }
            });
        }
    }

    public void selectMapType() {

        // -1 leaves no item checked when mapType holds an unknown value. Indices 0–3 must follow
        // the order of R.array.google_map_types.
        int currentTypeIndex = -1;
        if (this.mapData.mapType.equals("MAP_TYPE_NORMAL"))
            currentTypeIndex = 0;
        else if (this.mapData.mapType.equals("MAP_TYPE_SATELLITE"))
            currentTypeIndex = 1;
        else if (this.mapData.mapType.equals("MAP_TYPE_TERRAIN"))
            currentTypeIndex = 2;
        else if (this.mapData.mapType.equals("MAP_TYPE_HYBRID"))
            currentTypeIndex = 3;

        AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance());
        builder.setTitle(R.string.select_map_type)
                .setSingleChoiceItems(R.array.google_map_types, currentTypeIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The choice is written to mapData at once, and only OK redraws.
                        // Dismissing with Back keeps the new type, which shows at the next
                        // drawMap.
                        switch (item) {
                            case 0:
                                MINPageTypeMappingFragment.this.mapData.mapType = "MAP_TYPE_NORMAL";
                                break;
                            case 1:
                                MINPageTypeMappingFragment.this.mapData.mapType = "MAP_TYPE_SATELLITE";
                                break;
                            case 2:
                                MINPageTypeMappingFragment.this.mapData.mapType = "MAP_TYPE_TERRAIN";
                                break;
                            case 3:
                                MINPageTypeMappingFragment.this.mapData.mapType = "MAP_TYPE_HYBRID";
                                break;
                            default:
                                break;
                        }
                    }
                })
                // Set the action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetMap();
                    }
                });

        builder.show();

    }

    /* SHARE INTENT */

    private void setShareIntent(String urlString) {
        if (mShareActionProvider != null) {
            if (this.mActionBarActivity != null) {
            }
        }
    }

    private void drawMap() {
        // Get an instance of the MINAppConfiguration class to get some resources
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        if (appConfig.isNetworkReachable()) {
            if (this.mapData != null) {

                // Needs a non-null centerLocation whenever mapData is set.
                LatLng latLng = new LatLng(this.centerLocation.getLatitude(), this.centerLocation.getLongitude());

                // Move the camera to the center location with the configured zoom
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, this.mapData.zoomFactor));

                // An unrecognised mapType leaves the map's current type unchanged.
                if (this.mapData.mapType.equals("MAP_TYPE_NORMAL"))
                    this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                else if (this.mapData.mapType.equals("MAP_TYPE_SATELLITE"))
                    this.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                else if (this.mapData.mapType.equals("MAP_TYPE_TERRAIN"))
                    this.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                else if (this.mapData.mapType.equals("MAP_TYPE_HYBRID"))
                    this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        }
    }

    private void updateMyLocation() {

        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    private void displayResultMarker(MINGoogleMapResult mapResult) {
        // Any non-null geometry is drawn directly, including 0,0. The geocoding branch runs only
        // when geometry is null or the map is gone, and it needs a non-null formattedAddress.
        if ((mapResult.geometry != null) && (this.googleMap != null)) {
            String locTitle = mapResult.name;
            LatLng latLng = new LatLng(mapResult.geometry.lat, mapResult.geometry.lng);

            Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).title(locTitle).icon(this.customMarkerBitmapDescriptor));

            // The marker id maps back to the result so onMarkerClick can identify the tap.
            if (marker != null)
                this.mapResultMarkerDictionary.put(marker.getId(), mapResult);
        }
        else if (((mapResult.geometry == null) || ((mapResult.geometry.lat == 0.0d) && (mapResult.geometry.lng == 0.0d))) && (!mapResult.formattedAddress.isEmpty())) {
            // The callback may come much later and reads the googleMap field at that moment. If
            // the fragment has paused meanwhile, no marker is added.
            MINGoogleMapsUtils.getLatLngFromAddress(mapResult.formattedAddress, new AsyncGoogleMapsResponse() {
                @Override
                public void googleMapsCallUpdate(int status, String description) {
                }

                @Override
                public void googleMapsCallFinished(boolean success, String jsonString) {
                    if (!success) {
                        Log.d(TAG, "Unable to convert address to lat/lng <" + mapResult.formattedAddress);
                    }
                    else {
                        try {
                            JSONObject jsonDictionary = new JSONObject(jsonString);
                            JSONArray jsonResultsArray = jsonDictionary.getJSONArray(kResults);

                            if (jsonResultsArray != null) {
                                if ((jsonResultsArray.length() > 0) && (mapResult.geometry == null)) {
                                    // Only the first geocoding match is used. The original result
                                    // is updated in place, so later redraws of the same object
                                    // take the direct branch, and the answer to a second request
                                    // made before the first came back adds no second marker.
                                    JSONObject jsonResult = jsonResultsArray.getJSONObject(0);

                                    //create the MINGoogleMapResult object
                                    MINGoogleMapResult newMapResult = new MINGoogleMapResult(jsonResult);

                                    //copy the data from the new lat/lng search result to the original result that only had an address string
                                    mapResult.copyMapResultAfterAddressConversion(newMapResult);

                                    if ((mapResult != null) && (googleMap != null)) {
                                        String locTitle = mapResult.name;
                                        LatLng latLng = new LatLng(mapResult.geometry.lat, mapResult.geometry.lng);

                                        Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).title(locTitle).icon(customMarkerBitmapDescriptor));

                                        if (marker != null)
                                            mapResultMarkerDictionary.put(marker.getId(), mapResult);
                                    }
                                    else {
                                        if (mapResult == null)
                                            Log.d(TAG, "Unable to add marker because mapResult == null");
                                        if (googleMap == null)
                                            Log.d(TAG, "Unable to add marker because googleMap == null");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }
    }

    private void displayPlaceMarker(MINGoogleMapPlacesResult placeResult) {
        if ((placeResult.geometry != null) && (this.googleMap != null)) {
            LatLng latLng = new LatLng(placeResult.geometry.lat, placeResult.geometry.lng);
            String locTitle = placeResult.vicinity;

            BitmapDescriptor bitmapDescriptor = null;

            //get the marker icon from this result's types list; the idea is the user will only add a particular type to their list, but just in case they add multiple types to the list, we'll just use the first type in the list
            if ((placeResult.typesArray != null) && (!placeResult.typesArray.isEmpty())) {
                String type = placeResult.typesArray.get(0);

                // Only the first type picks the icon.
                bitmapDescriptor = this.placesIconDictionary.get(type);
            }

            //if a type image wasn't found, use the default marker image
            if (bitmapDescriptor == null)
                bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);

            //create the marker
            Marker marker = this.googleMap.addMarker(new MarkerOptions().position(latLng).title(locTitle).icon(bitmapDescriptor));

            //add the place result to the marker dictionary so when the user taps on it, the algorithm knows what was tapped
            if (marker != null)
                this.placesResultMarkerDictionary.put(marker.getId(), placeResult);
        }
    }

    /**
     * Callers include worker threads and network callbacks, so the map work is posted to the UI
     * thread.
     */
    private synchronized void addMarkersClearingExistingMarkers(final boolean clearMarkers) {

        //runs on the UI thread
        MINMainActivity.getSharedInstance().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Every run clears the map and redraws all three sources in order: config
                        // results, page results, then places. Calling it again after more results
                        // arrive repaints the complete set.
                        if (MINPageTypeMappingFragment.this.googleMap != null) {
                            //clear the map
                            MINPageTypeMappingFragment.this.googleMap.clear();
                            // The removed markers leave the dictionaries too: a map made anew
                            // (on return to the page) gives its markers the same ids again.
                            MINPageTypeMappingFragment.this.placesResultMarkerDictionary.clear();
                            MINPageTypeMappingFragment.this.mapResultMarkerDictionary.clear();

                            //display any map results in the config file
                            if (MINPageTypeMappingFragment.this.mapData.configFileResultsArray != null) {
                                for (MINGoogleMapResult mapResult : MINPageTypeMappingFragment.this.mapData.configFileResultsArray) {
                                    displayResultMarker(mapResult);
                                }
                            }

                            //display any page results from the markets configuration defined search criteria
                            if (MINPageTypeMappingFragment.this.pageResultsArray != null) {
                                for (MINGoogleMapResult mapResult : MINPageTypeMappingFragment.this.pageResultsArray) {
                                    displayResultMarker(mapResult);
                                }
                            }

                            //display any places results from the google places API
                            if (MINPageTypeMappingFragment.this.placesResultsArray != null) {
                                for (MINGoogleMapPlacesResult placeResult : MINPageTypeMappingFragment.this.placesResultsArray) {
                                    displayPlaceMarker(placeResult);
                                }
                            }

                            updateMyLocation();

                        }

                    }
                });
    }

    public void loadResults() {

        if (this.albumItem != null) {
            this.albumItemGUIDOwner = this.albumItem.itemGUID;
            // mapData is the album item's own object, so map type changes from selectMapType stay
            // with that item. The page branch below parses a fresh MINMapData from the config file
            // on every reload, discarding such changes.
            this.mapData = this.albumItem.mapData;

            this.currentRadius = this.mapData.radius;
            // The filter is copied, so dialog edits never touch mapData.placesFilterArray. Each
            // reload resets the filter to those defaults.
            setDefaultPlaces(this.mapData);
            this.defaultLocation = new Location("");
            this.defaultLocation.setLatitude(this.mapData.centerLat);
            this.defaultLocation.setLongitude(this.mapData.centerLng);

            // If useCurrentLocation is set but no fix has arrived yet, the default location is
            // the center.
            centerOnMe(this.mapData.useCurrentLocation);

            resetMap();
        }
        else {
            // The page's config file is read from the current market's directory on the device.
            File file = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, this.pageDefinition.pageConfigFileName);
            JSONObject json = null;

            try {
                json = new JSONObject(LoadData.GetFileAsString(file));

                this.mapData = new MINMapData(json);

                this.currentRadius = this.mapData.radius;
                setDefaultPlaces(this.mapData);
                this.defaultLocation = new Location("");
                this.defaultLocation.setLatitude(this.mapData.centerLat);
                this.defaultLocation.setLongitude(this.mapData.centerLng);

                centerOnMe(this.mapData.useCurrentLocation);

                resetMap();
            } catch (JSONException e) {
                // Only JSON errors are caught. On failure mapData keeps its previous value and the
                // map is not reset.
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws at once with config and page results while the places query runs on its own thread,
     * which redraws when it finishes. searchForPageResults is synchronous, so pageResultsArray is
     * ready before the first draw.
     */
    private void resetMap() {

        // Get an instance of the MINAppConfiguration class to get some resources
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        // Offline, only a toast is shown and the existing markers stay as they are.
        if (!appConfig.isNetworkReachable()) {
            Context context = MINApplication.getAppContext().getApplicationContext();
            String text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        else {

            //reset the zoom factor and map type
            drawMap();

            //run the place search
            searchForPlaces();

            //collect the page search results
            searchForPageResults();

            //add the markers
            addMarkersClearingExistingMarkers(true);
        }
    }

    private void setDefaultPlaces(MINMapData data) {
        this.placesFilterArray = new ArrayList<String>();

        // data.placesFilterArray must be non-null.
        for (String place : data.placesFilterArray) {
            this.placesFilterArray.add(place);
        }
    }

    public void searchForPlaces() {
        // Get an instance of the MINAppConfiguration class to get some resources
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        //skip the processing if the share network is unreachable or if the center location is null
        if (appConfig.isNetworkReachable() && (this.centerLocation != null)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Double centerLat = MINPageTypeMappingFragment.this.centerLocation.getLatitude();
                    Double centerLng = MINPageTypeMappingFragment.this.centerLocation.getLongitude();

                    // A fresh list replaces the previous places before the query, so a redraw
                    // during the query shows no places.
                    MINPageTypeMappingFragment.this.placesResultsArray = new ArrayList<MINGoogleMapPlacesResult>();

                    // The query is skipped with an empty filter or a center of exactly 0.0, 0.0,
                    // which is treated as unset. For example, a defaultLocation built from
                    // centerLat 0 and centerLng 0 gives no query. The map is still redrawn.
                    if ((!MINPageTypeMappingFragment.this.placesFilterArray.isEmpty()) && ((centerLat != 0.0d) || (centerLng != 0.0d))) {
                        MINGoogleMapsUtils.searchPlaces(MINPageTypeMappingFragment.this.centerLocation, MINPageTypeMappingFragment.this.currentRadius, MINPageTypeMappingFragment.this.placesFilterArray, new AsyncGoogleMapsResponse() {
                            @Override
                            public void googleMapsCallUpdate(int status, String description) { }

                            @Override
                            public void googleMapsCallFinished(boolean success, String jsonString) {

                                // On failure the map is redrawn with config and page results only.
                                if (!success) {
                                    String errorString = "Error retrieving places";
                                    Log.d(TAG, errorString);

                                    addMarkersClearingExistingMarkers(false);
                                }
                                else {
                                    try {
                                        JSONObject jsonSearchResults = new JSONObject(jsonString);

                                        String status = jsonSearchResults.optString("status");
                                        String nextPageToken = jsonSearchResults.optString("next_page_token");

                                        // Any status other than "OK", such as "ZERO_RESULTS", goes
                                        // to the error path and redraws without new places.
                                        if (status.equals("OK")) {
                                            JSONArray jsonResultsArray = jsonSearchResults.getJSONArray(kResults);

                                            for (int i = 0; i < jsonResultsArray.length(); i++) {
                                                JSONObject jsonResult = jsonResultsArray.getJSONObject(i);

                                                //create the MINGoogleMapResult object
                                                MINGoogleMapPlacesResult placesResult = new MINGoogleMapPlacesResult(jsonResult);

                                                //add it to the results array
                                                MINPageTypeMappingFragment.this.placesResultsArray.add(placesResult);
                                            }

                                            //refresh the map to display the new markers we just received
                                            addMarkersClearingExistingMarkers(true);

                                            //if there are more results on another page, get those as well
                                            if (!nextPageToken.isEmpty()) {
                                                // Further pages are appended to the same
                                                // placesResultsArray. finished fires once the chain
                                                // ends and triggers the last redraw.
                                                searchForAdditionalPlaces(nextPageToken, new AsyncMINMapsResponse() {
                                                    @Override
                                                    public void update(int status, String description) {}

                                                    @Override
                                                    public void finished(boolean success, String description) {
                                                        addMarkersClearingExistingMarkers(false);
                                                    }
                                                });
                                            }
                                        }
                                        else {
                                            String errorString = "Error retrieving places";
                                            Log.d(TAG, errorString);

                                            addMarkersClearingExistingMarkers(false);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                        addMarkersClearingExistingMarkers(false);
                                    }
                                }
                            }
                        });
                    }
                    else {
                        //no need to perform the places query; just load the markers
                        addMarkersClearingExistingMarkers(true);
                    }
                }
            }).start();
        }
    }

    /**
     * Recurses while responses carry a next_page_token, since the Places API does not accept that
     * token right away. The 2 s sleep blocks whichever thread delivered the previous callback.
     * When the network is unreachable, neither update nor finished is called, so the caller gets
     * no final redraw.
     */
    private void searchForAdditionalPlaces(String pageToken, final AsyncMINMapsResponse asyncMINMapsResponse) {
        // Get an instance of the MINAppConfiguration class to get some resources
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        //Ensure the network is still reachable (things may have changed since the completion block was queued up)
        if (appConfig.isNetworkReachable()) {

            //need to wait about 2 seconds
            SystemClock.sleep(2000);

            MINGoogleMapsUtils.searchPlaces(pageToken, new AsyncGoogleMapsResponse() {
                @Override
                public void googleMapsCallUpdate(int status, String description) {
                    asyncMINMapsResponse.update(status, description);
                }

                @Override
                public void googleMapsCallFinished(boolean success, String jsonString) {
                    if (!success) {
                        String errorString = "Error retrieving additional places";
                        Log.d(TAG, errorString);

                        asyncMINMapsResponse.finished(false, errorString);
                    } else {
                        try {
                            JSONObject jsonSearchResults = new JSONObject(jsonString);

                            String status = jsonSearchResults.optString("status");
                            String nextPageToken = jsonSearchResults.optString("next_page_token");

                            if (status.equals("OK")) {
                                JSONArray jsonResultsArray = jsonSearchResults.getJSONArray(kResults);

                                for (int i = 0; i < jsonResultsArray.length(); i++) {
                                    JSONObject jsonResult = jsonResultsArray.getJSONObject(i);

                                    //create the MINGoogleMapResult object
                                    MINGoogleMapPlacesResult placesResult = new MINGoogleMapPlacesResult(jsonResult);

                                    //add it to the results array
                                    MINPageTypeMappingFragment.this.placesResultsArray.add(placesResult);
                                }

                                //if there are more results on another page, get those as well
                                if (nextPageToken.isEmpty()) {
                                    asyncMINMapsResponse.finished(true, null);
                                } else {
                                    // Shows the pages gathered so far before fetching the next
                                    // one.
                                    addMarkersClearingExistingMarkers(false);

                                    searchForAdditionalPlaces(nextPageToken, new AsyncMINMapsResponse() {
                                        @Override
                                        public void update(int status, String description) {
                                            asyncMINMapsResponse.update(status, description);
                                        }

                                        @Override
                                        public void finished(boolean success, String description) {
                                            asyncMINMapsResponse.finished(success, description);
                                        }
                                    });
                                }
                            } else {
                                String errorString = "Error retrieving additional places";
                                Log.d(TAG, errorString);

                                asyncMINMapsResponse.finished(false, errorString);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            String errorString = e.toString();
                            Log.d(TAG, errorString);

                            asyncMINMapsResponse.finished(false, errorString);
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds pageResultsArray from album items on the selected GridView pages whose mapData has
     * includeInMappingSearch set.
     */
    private void searchForPageResults() {

        // Get an instance of the MINAppConfiguration class to get some resources
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        if ((appConfig.isNetworkReachable()) && (this.mapData != null)) {
            this.pageResultsArray = new ArrayList<MINGoogleMapResult>();

            // loadAllPages searches every GridView page; otherwise the config's own GUID list is
            // used.
            if (this.mapData.loadAllPages == true) {
                this.pageGUIDArray = new ArrayList<String>();

                //load ALL the page guid's into the pageGUIDArray
                for (MINPageDefinition pageDefinition : MINAppConfiguration.getSharedInstance().currentPageArray) {
                    //skip pages that are not volumes
                    if (pageDefinition.pageType.equals("GridView"))
                        this.pageGUIDArray.add(pageDefinition.pageGUID);
                }
            }
            else {
                this.pageGUIDArray = this.mapData.pageGUIDArray;
            }

            //iterate through the pageArray and find any page that matches the array of page guid's needing to be searched
            for (MINPageDefinition pageDefinition : MINAppConfiguration.getSharedInstance().currentPageArray) {

                if (pageDefinition.pageType.equals("GridView")) {
                    if (pageGUIDArray.contains(pageDefinition.pageGUID)) {
                        MINVolume volume = pageDefinition.getVolume();

                        //iterate through the albums
                        for (MINAlbum album : volume.albumsArray) {

                            //iterate through the album items
                            for (MINAlbumItem albumItem : album.albumItemsArray) {
                                if (albumItem.mapData != null) {
                                    if (albumItem.mapData.includeInMappingSearch == true) {

                                        boolean processItem = false;
                                        // This fragment's own album item is skipped; its results
                                        // already come from mapData.configFileResultsArray and
                                        // would be drawn twice.
                                        if (this.albumItemGUIDOwner == null) {
                                            processItem = true;
                                        } else if (this.albumItemGUIDOwner != null) {
                                            if (this.albumItemGUIDOwner.equals(albumItem.itemGUID) == false) {
                                                processItem = true;
                                            }
                                        }

                                        //don't include this albumItem if it is the same as this fragment's albumItem; otherwise, its coordinates will duplicate
                                        if ((processItem == true) && (albumItem.mapData.configFileResultsArray != null) && (!albumItem.mapData.configFileResultsArray.isEmpty())) {

                                            //add the result to the pageResultsArray
                                            for (MINGoogleMapResult result : albumItem.mapData.configFileResultsArray) {
                                                // New result objects are stored, so geocoding in
                                                // displayResultMarker updates these rather than the
                                                // album items' lists. They are rebuilt on every
                                                // reset.
                                                MINGoogleMapResult copyOfResult = new MINGoogleMapResult();
                                                copyOfResult.copyResult(result);

                                                this.pageResultsArray.add(copyOfResult);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /* GOOGLE PLACES INTERFACE METHODS */

    @Override
    public boolean onMarkerClick(Marker marker) {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        // Offline taps show nothing but still consume the event.
        if (appConfig.isNetworkReachable()) {
            // Each marker is stored in only one of the two dictionaries, so places are checked
            // first and then config and page results.
            MINGoogleMapPlacesResult placesResult = this.placesResultMarkerDictionary.get(marker.getId());
            if (placesResult != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        MINMainActivity.getSharedInstance())
                         .setMessage(placesResult.name + "\n" + placesResult.vicinity + placesResult.formattedAddress)
                         .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {}
                             }
                         );

                builder.show();
            } else {
                MINGoogleMapResult mapResult = this.mapResultMarkerDictionary.get(marker.getId());
                if (mapResult != null) {
                    String albumItemName = "";
                    // Results tied to an album item get a View button. Others show only name and
                    // address.
                    if (!StringUtils.isNullOrBlank(mapResult.albumItemGUID)) {
                        //get the albumItem name
                        MINAlbumItem albumItem = MINAppConfiguration.getSharedInstance().findAlbumItemByGUID(mapResult.albumItemGUID);
                        if (albumItem != null) {
                            albumItemName = albumItem.getItemName();
                        }

                        String message = albumItemName + "\n" + mapResult.formattedAddress;

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                MINMainActivity.getSharedInstance())
                                .setMessage(message)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setNegativeButton(R.string.view_item, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The viewer opens only for downloaded items of type
                                        // video, photo or PDF. Other types, and an item no
                                        // longer found, do nothing.
                                        if (albumItem == null)
                                            return;
                                        if (albumItem.itemDownloadedFileSuccessfully) {
                                            if (albumItem.itemType.equals("TYPE_VIDEO")) {
                                                MINPageTypeGridFragment.launchVideoViewer(MINPageTypeMappingFragment.this, albumItem);
                                            } else if (albumItem.itemType.equals("TYPE_PHOTO")) {
                                                MINPageTypeGridFragment.launchPhotoViewer(MINPageTypeMappingFragment.this, albumItem, "", "");
                                            } else if (albumItem.itemType.equals("TYPE_PDF")) {
                                                MINPageTypeGridFragment.launchPDFViewer(MINPageTypeMappingFragment.this, albumItem);
                                            }
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    MINMainActivity.getSharedInstance())
                                                    .setMessage(R.string.download_file_first)
                                                    .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });

                                            builder.show();
                                        }
                                    }
                                });

                        builder.show();
                    } else {
                        String message = null;

                        if (mapResult.name != null)
                            message = mapResult.name + "\n" + mapResult.formattedAddress;
                        else
                            message = mapResult.formattedAddress;

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                MINMainActivity.getSharedInstance())
                                .setMessage(message)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {  }
                                });

                        builder.show();
                    }
                }
            }
        }

        // We return true to indicate that we have consumed the event and that we do not wish
        // for the default behavior to occur (which is for the camera to move such that the
        // marker is centered and for the marker's info window to open, if it has one).
        return true;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Recenters the search on the latest fix and reruns it. Returning false below lets the map
        // also animate the camera to the user.
        centerOnMe(true);

        resetMap();

        //return false to indicate that we didn't consume the event and that we still wish
        //for the default behavior to occur (which is for the camera to move such that the
        //user's location is in the center of the map).
        return false;
    }

    @Override
    public void onMapLoaded() {
        // Map is ready
    }

    /* LOCATION MANAGER INTERFACE METHODS */

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Only the stored fix changes. The map center moves to it only when centerOnMe(true)
            // runs, from loadResults or the my-location button.
            this.myLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
