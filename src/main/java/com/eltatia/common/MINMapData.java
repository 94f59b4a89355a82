package com.eltatia.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map settings of a MappingView page config or of an album item's MappingFields: center, zoom,
 * map type, the places search, the grid pages searched for album item points, and the points to
 * show.
 */
public class MINMapData
{
    // Start fields for this regular class
    public int radius;                                      // places search radius in meters, 0 = default
    public float zoomFactor;
    public String mapType;                                  // MAP_TYPE_NORMAL, _SATELLITE, _TERRAIN or _HYBRID
    public double centerLat;
    public double centerLng;
    public boolean useCurrentLocation;
    public boolean loadAllPages;                            // search every GridView page, not only pageGUIDArray
    public boolean includeInMappingSearch;                  // album item: show its points on map pages
    public List<String> placesFilterArray;                  // Google Places types searched by default
    public List<String> pageGUIDArray;
    public List<MINGoogleMapResult> configFileResultsArray;
    // End fields for this regular class

    // Start JSON keys
    public static final String kRadius = "Radius";
    public static final String kZoomFactor = "ZoomFactor";
    public static final String kMapType = "MapType";
    public static final String kCenterLat = "CenterLat";
    public static final String kCenterLng = "CenterLng";
    public static final String kUseCurrentLocation = "UseCurrentLocation";
    public static final String kLoadAllPages = "LoadAllPages";
    public static final String kIncludeInMappingSearch = "IncludeInMappingSearch";
    public static final String kPlacesFilter = "PlacesFilter";
    public static final String kPageGUIDs = "PageGUIDs";
    public static final String kResults = "Results";
    // End JSON keys

    public MINMapData(JSONObject dictionary)
    {
        // Deserialize the object
        this.fromDictionary(dictionary);
    }

    /**
     * An album item's MappingFields: every point is linked to the item.
     */
    public MINMapData(JSONObject dictionary, String itemGUID)
    {
        this.fromDictionary(dictionary);

        for (MINGoogleMapResult result : this.configFileResultsArray)
        {
            result.albumItemGUID = itemGUID;
        }
    }

    /**
     * Missing keys give 0, "", false or an empty list, never null.
     */
    public void fromDictionary(JSONObject dictionary)
    {
        this.radius = dictionary.optInt(kRadius);
        this.zoomFactor = (float) dictionary.optDouble(kZoomFactor, 0);
        this.mapType = dictionary.optString(kMapType);
        this.centerLat = dictionary.optDouble(kCenterLat, 0);
        this.centerLng = dictionary.optDouble(kCenterLng, 0);
        this.useCurrentLocation = dictionary.optBoolean(kUseCurrentLocation);
        this.loadAllPages = dictionary.optBoolean(kLoadAllPages);
        this.includeInMappingSearch = dictionary.optBoolean(kIncludeInMappingSearch);

        // 1. Places filter
        try
        {
            this.placesFilterArray = new ArrayList<String>();
            JSONArray array_Places = dictionary.getJSONArray(kPlacesFilter);
            for (int i = 0; i < array_Places.length(); i++)
            {
                this.placesFilterArray.add(array_Places.getString(i));
            }
        }
        catch (JSONException e)
        {
            // Do nothing. Field doesn't exist.
        }

        // 2. Page GUIDs
        try
        {
            this.pageGUIDArray = new ArrayList<String>();
            JSONArray array_Pages = dictionary.getJSONArray(kPageGUIDs);
            for (int i = 0; i < array_Pages.length(); i++)
            {
                this.pageGUIDArray.add(array_Pages.getString(i));
            }
        }
        catch (JSONException e)
        {
            // Do nothing. Field doesn't exist.
        }

        // 3. Results
        try
        {
            this.configFileResultsArray = new ArrayList<MINGoogleMapResult>();
            JSONArray array_Results = dictionary.getJSONArray(kResults);
            for (int i = 0; i < array_Results.length(); i++)
            {
                this.configFileResultsArray.add(new MINGoogleMapResult(array_Results.getJSONObject(i)));
            }
        }
        catch (JSONException e)
        {
            // Do nothing. Field doesn't exist.
        }
    }

    public JSONObject toDictionary()
    {
        JSONObject dictionary = new JSONObject();

        try
        {
            dictionary.put(kRadius, this.radius);
            dictionary.put(kZoomFactor, this.zoomFactor);
            dictionary.put(kMapType, this.mapType);
            dictionary.put(kCenterLat, this.centerLat);
            dictionary.put(kCenterLng, this.centerLng);
            dictionary.put(kUseCurrentLocation, this.useCurrentLocation);
            dictionary.put(kLoadAllPages, this.loadAllPages);
            dictionary.put(kIncludeInMappingSearch, this.includeInMappingSearch);
            dictionary.put(kPlacesFilter, new JSONArray(this.placesFilterArray));
            dictionary.put(kPageGUIDs, new JSONArray(this.pageGUIDArray));

            JSONArray array_Results = new JSONArray();
            for (MINGoogleMapResult result : this.configFileResultsArray)
            {
                array_Results.put(result.toDictionary());
            }
            dictionary.put(kResults, array_Results);
        }
        catch (JSONException e)
        {
            // Serialization stops at the first failing value
        }

        return dictionary;
    }
}
