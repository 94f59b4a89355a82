package com.eltatia.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One point of a map page: from a page config, an album item's mapping fields or a geocoding
 * answer. It uses the keys of a Google result, plus the GUID of the album item it belongs to.
 * A point without coordinates keeps geometry null, and the map page geocodes its address.
 */
public class MINGoogleMapResult
{
    // Start fields for this regular class
    public String name;
    public String formattedAddress;
    public String albumItemGUID;
    public MapGeometry geometry;
    // End fields for this regular class

    // Start JSON keys
    public static final String kName = "name";
    public static final String kFormatted_Address = "formatted_address";
    public static final String kAlbum_Item_GUID = "album_item_guid";
    public static final String kGeometry = "geometry";
    public static final String kLocation = "location";
    public static final String kLat = "lat";
    public static final String kLng = "lng";
    // End JSON keys

    public MINGoogleMapResult()
    {
        // Default constructor
    }

    public MINGoogleMapResult(JSONObject dictionary)
    {
        // Deserialize the object
        this.fromDictionary(dictionary);
    }

    /**
     * A missing name stays null; a missing address or album item GUID becomes "".
     */
    public void fromDictionary(JSONObject dictionary)
    {
        this.name = dictionary.optString(kName, null);
        this.formattedAddress = dictionary.optString(kFormatted_Address);
        this.albumItemGUID = dictionary.optString(kAlbum_Item_GUID);

        try
        {
            JSONObject dic_Location = dictionary.getJSONObject(kGeometry).getJSONObject(kLocation);
            this.geometry = new MapGeometry(dic_Location.getDouble(kLat), dic_Location.getDouble(kLng));
        }
        catch (JSONException e)
        {
            // No coordinates: geometry stays null
        }
    }

    public void copyResult(MINGoogleMapResult result)
    {
        this.name = result.name;
        this.formattedAddress = result.formattedAddress;
        this.albumItemGUID = result.albumItemGUID;
        this.geometry = result.geometry;
    }

    /**
     * Takes the coordinates and the address found by geocoding this point's address. The name and
     * the album item link stay.
     */
    public void copyMapResultAfterAddressConversion(MINGoogleMapResult result)
    {
        this.formattedAddress = result.formattedAddress;
        this.geometry = result.geometry;
    }

    public JSONObject toDictionary()
    {
        JSONObject dictionary = new JSONObject();

        try
        {
            dictionary.put(kName, this.name);
            dictionary.put(kFormatted_Address, this.formattedAddress);
            dictionary.put(kAlbum_Item_GUID, this.albumItemGUID);

            if (this.geometry != null)
            {
                JSONObject dic_Location = new JSONObject();
                dic_Location.put(kLat, this.geometry.lat);
                dic_Location.put(kLng, this.geometry.lng);

                JSONObject dic_Geometry = new JSONObject();
                dic_Geometry.put(kLocation, dic_Location);
                dictionary.put(kGeometry, dic_Geometry);
            }
        }
        catch (JSONException e)
        {
            // Serialization stops at the first failing value
        }

        return dictionary;
    }

    /**
     * Coordinates of a point. Shared between copies, so it never changes.
     */
    public static class MapGeometry
    {
        public final double lat;
        public final double lng;

        public MapGeometry(double lat, double lng)
        {
            this.lat = lat;
            this.lng = lng;
        }
    }
}
