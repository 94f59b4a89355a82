/*
 * Holds one place from a Google Maps Places JSON reply and converts it both ways with org.json.
 * fromDictionary fills the plain string and number fields with opt lookups, which do not throw on
 * missing keys. It then reads opening hours, geometry, types, photos, alternate IDs and events,
 * each in its own try block, so a missing or malformed section leaves only that part at its
 * default. The inner classes PlacesGeometry, AlternateIDs, Photos and PlacesEvent follow the same
 * fromDictionary and toDictionary pattern for the nested parts. toDictionary writes everything
 * back under the same key constants.
 */
package com.eltatia.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINGoogleMapPlacesResult
{
    // Start fields for this regular class
    public String formattedAddress;
    public String vicinity;
    public String icon;
    public String id;
    public String name;
    public String place_id;
    public String scope;
    public String reference;
    /**
     * Falls back to 0 through optInt when the reply has no numeric price_level.
     */
    public int price_level;
    public double rating;
    /**
     * Read from the nested opening_hours object; stays false on a new object whose reply lacks
     * that object.
     */
    public boolean open_now;
    /**
     * Null when the reply has no geometry object.
     */
    public PlacesGeometry geometry;
    /**
     * This list, photosArray, alternateIDsArray and placesEventArray are each created anew on
     * every fromDictionary call before their key is looked up, so after that call a missing key
     * leaves an empty list rather than null.
     */
    public List<String> typesArray;
    public List<Photos> photosArray;
    public String photo_reference;
    public int height;
    public int width;
    public List<AlternateIDs> alternateIDsArray;
    public List<PlacesEvent> placesEventArray;
    // End fields for this regular class

    // Start JSON keys
    public static final String kResults = "results";

    public static final String kFormatted_Address = "formatted_address";
    public static final String kVicinity = "vicinity";
    public static final String kIcon = "icon";
    public static final String kID = "id";
    public static final String kName = "name";
    public static final String kPlace_ID = "place_id";
    public static final String kScope = "scope";
    public static final String kReference = "reference";
    public static final String kRating = "rating";
    public static final String kOpen_Now = "open_now";
    public static final String kGeometry = "geometry";
    public static final String kTypes = "types";
    // End JSON keys

    // Start misc data (statuses, notifications, etc.)
    private final String TAG = this.getClass().getSimpleName();
    // End misc data

    public MINGoogleMapPlacesResult()
    {
        // Default constructor
    }

    /**
     * Builds the object from one place's JSON object, with every part parsed as fromDictionary
     * describes.
     */
    public MINGoogleMapPlacesResult(JSONObject dictionary) throws JSONException
    {
        // Deserialize the object
        this.fromDictionary(dictionary);
    }

    public void fromDictionary(JSONObject dictionary)
    {
        // optString returns an empty string for a missing key, so a reply without vicinity, for
        // example, gives vicinity as an empty string.
        this.formattedAddress = dictionary.optString(kFormatted_Address);
        this.vicinity = dictionary.optString(kVicinity);
        this.icon = dictionary.optString(kIcon);
        this.id = dictionary.optString(kID);
        this.name = dictionary.optString(kName);
        this.place_id = dictionary.optString(kPlace_ID);
        this.scope = dictionary.optString(kScope);
        this.reference = dictionary.optString(kReference);
        this.price_level = dictionary.optInt(kPrice_Level);
        // A missing rating becomes 0, as a missing price_level does: JSONObject.put rejects the
        // NaN that optDouble would give, which would stop toDictionary right after price_level.
        this.rating = dictionary.optDouble(kRating, 0);

        // 1. Opening Hours
        try
        {
            // getJSONObject throws when opening_hours is absent or not an object, so open_now
            // keeps whatever value it had before, which is false on a new object.
            JSONObject dic_Hours = dictionary.getJSONObject(kOpening_Hours);
            this.open_now = dic_Hours.optBoolean(kOpen_Now);
        }
        catch (JSONException e)
        {
            // Do nothing. Field doesn't exist.
        }

        // 2. Geometry
        try
        {
            JSONObject dic_Geometry = dictionary.getJSONObject(kGeometry);
            // PlacesGeometry is an inner class, so it is created through this instance; a missing
            // geometry leaves the field unchanged.
            this.geometry = new PlacesGeometry(dic_Geometry);
        }
        catch (JSONException e)
        {
            // Do nothing. Field doesn't exist.
        }

        // 3. Types array
        try
        {
            // For "types": ["cafe", "food"] this yields the list [cafe, food]; an element that
            // fails to read ends the loop but keeps the elements already added.
            this.typesArray = new ArrayList<String>();
            JSONArray array_Types = dictionary.getJSONArray(kTypes);
            for (int i = 0; i < array_Types.length(); i++)
            {
                String typeValue = array_Types.getString(i);
                this.typesArray.add(typeValue);
            }
        }
        catch (JSONException e)
        {
            // Do nothing. Field doesn't exist.
        }

        // 4. Photos array
        try
        {
            this.photosArray = new ArrayList<Photos>();
            // For one photo {"width": 400, "height": 300, "photo_reference": "p1"} this adds a
            // Photos with width 400, height 300 and reference p1; a non-object element stops the
            // loop and keeps the photos read before it.
            JSONArray array_Photos = dictionary.getJSONArray(kPhotos);
            for (int i = 0; i < array_Photos.length(); i++)
            {
                JSONObject dic_Photos = array_Photos.getJSONObject(i);
                Photos obj = new Photos(dic_Photos);
                this.photosArray.add(obj);
            }
        }
        catch (JSONException e)
        {
            // Do nothing. Field doesn't exist.
        }

        // 5. Alternate IDs array
        try
        {
            this.alternateIDsArray = new ArrayList<AlternateIDs>();
            // Entries sit under alt_ids, and each carries its own place_id and scope.
            JSONArray array_Altids = dictionary.getJSONArray(kAlt_IDs);
            for (int i = 0; i < array_Altids.length(); i++)
            {
                JSONObject dic_Altids = array_Altids.getJSONObject(i);
                AlternateIDs altID = new AlternateIDs(dic_Altids);
                this.alternateIDsArray.add(altID);
            }
        }
        catch (JSONException e)
        {
            // Do nothing. Field doesn't exist.
        }

        // 6. Places Events array
        try
        {
            this.placesEventArray = new ArrayList<PlacesEvent>();
            // Events sit under the events key; each becomes a PlacesEvent with empty strings for
            // absent keys.
            JSONArray array_PlacesEvent = dictionary.getJSONArray(kEvents);
            for (int i = 0; i < array_PlacesEvent.length(); i++)
            {
                JSONObject dic_PlacesEvent = array_PlacesEvent.getJSONObject(i);
                PlacesEvent placesEvent = new PlacesEvent(dic_PlacesEvent);
                this.placesEventArray.add(placesEvent);
            }
        }
        catch (JSONException e)
        {
            // Do nothing. Field doesn't exist.
        }

    }

    /**
     * Writes keys in the order fromDictionary reads them. The first JSONException from a put ends
     * the writing, and the object comes back with only the keys put before it. Unless that happens
     * earlier, opening_hours is written even when the reply had none, holding open_now false, and
     * each list is written as a JSON array, empty if the list is.
     */
    public JSONObject toDictionary() throws JSONException
    {
        JSONObject dictionary = new JSONObject();

        try
        {
            // org.json's put removes the key when the value is null, so a string field left null,
            // as after the no-argument constructor, leaves its key out.
            dictionary.put(kFormatted_Address, this.formattedAddress);
            dictionary.put(kVicinity, this.vicinity);
            dictionary.put(kIcon, this.icon);
            dictionary.put(kID, this.id);
            dictionary.put(kName, this.name);
            dictionary.put(kPlace_ID, this.place_id);
            dictionary.put(kScope, this.scope);
            dictionary.put(kReference, this.reference);
            dictionary.put(kPrice_Level, this.price_level);
            dictionary.put(kRating, this.rating);

            // 1. Opening Hours
            JSONObject dic_Hours = new JSONObject();
            dic_Hours.put(kOpen_Now, this.open_now);
            dictionary.put(kOpening_Hours, dic_Hours);

            // 2. Geometry
            dictionary.put(kGeometry, this.geometry.toDictionary());

            // 3. Types Array
            JSONArray array_Types = new JSONArray();
            // These loops rely on the lists being non-null, which fromDictionary ensures by
            // creating each one before reading it.
            for (String typeValue : this.typesArray)
            {
                array_Types.put(typeValue);
            }
            dictionary.put(kTypes, array_Types);

            // 4. Photos Array
            JSONArray array_Photos = new JSONArray();
            for (Photos photo : this.photosArray)
            {
                // Each element's own toDictionary builds its JSON object, so the nested key names
                // are the ones its inner class writes.
                JSONObject dic_Photos = photo.toDictionary();
                array_Photos.put(dic_Photos);
            }
            dictionary.put(kPhotos, array_Photos);

            // 5. AltIDs Array
            JSONArray array_Alt_IDs = new JSONArray();
            for (AlternateIDs altID : this.alternateIDsArray)
            {
                JSONObject dic_AltID = altID.toDictionary();
                array_Alt_IDs.put(dic_AltID);
            }
            dictionary.put(kAlt_IDs, array_Alt_IDs);

            // 6. Places Event Array
            JSONArray array_Events = new JSONArray();
            for (PlacesEvent placesEvent : this.placesEventArray)
            {
                JSONObject dic_Events = placesEvent.toDictionary();
                array_Events.put(dic_Events);
            }
            dictionary.put(kEvents, array_Events);

        }
        catch (JSONException e)
        {
            // Serialization stops at the first failing value
        }

        return dictionary;

    }

    /**
     * Holds the coordinates found under geometry.location; the boxed fields stay null when
     * location is absent.
     */
    public class PlacesGeometry
    {
        public Double lat;
        public Double lng;

        public PlacesGeometry(JSONObject dictionary) throws JSONException
        {
            // Deserialize the object
            this.fromDictionary(dictionary);
        }

        public void fromDictionary(JSONObject dictionary)
        {
            try
            {
                JSONObject dic_Locations = dictionary.getJSONObject(kLocation);

                // optDouble gives NaN for a missing lat or lng; for {"location": {"lat": 1.5,
                // "lng": -2.25}} it reads lat 1.5 and lng -2.25.
                this.lat = dic_Locations.optDouble(kLat);
                this.lng = dic_Locations.optDouble(kLng);

            }
            catch (JSONException e)
            {
                // No locations in the Google Maps Places dictionary.
            }
        }

        /**
         * Rebuilds the same location nesting that fromDictionary reads, with lat and lng inside
         * it.
         */
        public JSONObject toDictionary()
        {
            JSONObject dictionary = new JSONObject();

            try
            {
                JSONObject dic_Location = new JSONObject();
                dic_Location.put(kLat, this.lat);
                dic_Location.put(kLng, this.lng);

                dictionary.put(kLocation, dic_Location);
            }
            catch (JSONException e)
            {
                // Serialization stops at the first failing value
            }
            return dictionary;
        }

    }

    /**
     * One entry of the alt_ids array, read with the same place_id and scope keys as the outer
     * result; absent keys give empty strings.
     */
    public class AlternateIDs
    {
        public String place_id;
        public String scope;

        public AlternateIDs(JSONObject dictionary) throws JSONException
        {
            // Deserialize the object
            this.fromDictionary(dictionary);
        }

        public void fromDictionary(JSONObject dictionary)
        {
            this.place_id = dictionary.optString(MINGoogleMapPlacesResult.kPlace_ID);
            this.scope = dictionary.optString(MINGoogleMapPlacesResult.kScope);
        }

        public JSONObject toDictionary()
        {
            JSONObject dictionary = new JSONObject();

            try
            {
                dictionary.put(kPlace_ID, this.place_id);
                dictionary.put(kScope, this.scope);
            }
            catch (JSONException e)
            {
                // Serialization stops at the first failing value
            }
            return dictionary;
        }
    }

    /**
     * One entry of the photos array; optInt turns a missing width or height into 0.
     */
    public class Photos
    {
        public int height;
        public int width;
        public String photo_reference;

        public Photos(JSONObject dictionary) throws JSONException
        {
            // Deserialize the object
            this.fromDictionary(dictionary);

        }

        public void fromDictionary(JSONObject dictionary)
        {
            this.width = dictionary.optInt(MINGoogleMapPlacesResult.kWidth);
            this.height = dictionary.optInt(MINGoogleMapPlacesResult.kHeight);
            this.photo_reference = dictionary.optString(MINGoogleMapPlacesResult.kPhoto_Reference);
        }

        public JSONObject toDictionary()
        {
            JSONObject dictionary = new JSONObject();

            try
            {
                dictionary.put(kWidth, this.width);
                dictionary.put(kHeight, this.height);
                dictionary.put(kPhoto_Reference, this.photo_reference);
            }
            catch (JSONException e)
            {
                // Serialization stops at the first failing value
            }
            return dictionary;
        }

    }

    /**
     * One entry of the events array; event_id, summary and url become empty strings when absent.
     */
    public class PlacesEvent
    {
        public String event_id;
        public String summary;
        public String url;

        public PlacesEvent(JSONObject dictionary) throws JSONException
        {
            // Deserialize the object
            this.fromDictionary(dictionary);
        }

        public void fromDictionary(JSONObject dictionary)
        {
            this.event_id = dictionary.optString(MINGoogleMapPlacesResult.kEvent_ID);
            this.summary = dictionary.optString(MINGoogleMapPlacesResult.kSummary);
            this.url = dictionary.optString(MINGoogleMapPlacesResult.kURL);

        }

        public JSONObject toDictionary()
        {
            JSONObject dictionary = new JSONObject();

            try
            {
                dictionary.put(kEvent_ID, this.event_id);
                dictionary.put(kSummary, this.summary);
                dictionary.put(kURL, this.url);
            }
            catch (JSONException e)
            {
                // Serialization stops at the first failing value
            }

            return dictionary;
        }

    }

    // Start more JSON keys
    public static final String kPrice_Level = "price_level";
    /**
     * These keys are used above their declaration, which Java allows because static final String
     * fields with literal values are compile-time constants.
     */
    public static final String kOpening_Hours = "opening_hours";
    public static final String kPhotos = "photos";
    public static final String kHeight = "height";
    public static final String kWidth = "width";
    public static final String kPhoto_Reference = "photo_reference";
    public static final String kAlt_IDs = "alt_ids";
    public static final String kEvent_ID = "event_id";
    public static final String kSummary = "summary";
    public static final String kURL = "url";
    public static final String kEvents = "events";

    // Misc. Geometry
    public static final String kLocation = "location";
    public static final String kLat = "lat";
    public static final String kLng = "lng";

    // Misc.
    public static final String kStatus = "status";

    public static final String kNext_Page_Token = "next_page_token";
    // End more JSON keys

}
