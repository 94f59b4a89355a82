/*
 * Holds one album of items, with its GUID, a custom-content flag and its name in several
 * languages, and converts it to and from JSON using the key constants below. The JSON constructor
 * reads the same four keys that toDictionary writes. The copy constructor makes new lists and maps
 * for items and translations, while copyAlbumMetaData copies everything except the items.
 */
package com.eltatia.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINAlbum {
    public static final String kAlbumGUID = "AlbumGUID";
    public static final String kAlbumCustomContent = "AlbumCustomContent";
    public static final String kAlbumNameTranslations = "AlbumNameTranslations";
    public static final String kAlbumItems = "AlbumItems";

    public boolean bAlbumRemovedOnUpdate;

    public MINAlbum() {
        albumItemsArray = new ArrayList<MINAlbumItem>();
    }
    /**
     * The item list and translation map are new objects, each item copied through MINAlbumItem's
     * copy constructor, so adding or removing items or translations on one album does not change
     * the other.
     */
    public MINAlbum(MINAlbum fromAlbum) {
        albumGUID = fromAlbum.albumGUID;
        albumName = fromAlbum.albumName;
        albumItemsArray = new ArrayList<MINAlbumItem>();
        albumCustomContent = fromAlbum.albumCustomContent;
        albumNameTranslationDictionary = new HashMap<String, String>(fromAlbum.albumNameTranslationDictionary);

        for (MINAlbumItem anItem : fromAlbum.albumItemsArray) {
            albumItemsArray.add(new MINAlbumItem(anItem));
        }
    }

    /**
     * A missing GUID becomes "" through optString. A missing or malformed translations object
     * leaves the name unset. A missing AlbumItems array throws JSONException.
     */
    public MINAlbum(JSONObject albumDictionary) throws JSONException {

        MINAppConfiguration.getSharedInstance();

        albumGUID = albumDictionary.optString(kAlbumGUID);

        albumItemsArray = new ArrayList<MINAlbumItem>();
        albumCustomContent = albumDictionary.optBoolean(kAlbumCustomContent);

        try {
            JSONObject myAlbumNameTranslations = albumDictionary.getJSONObject(kAlbumNameTranslations);
            albumName = MINLocalizationUtils.getTranslatedName(myAlbumNameTranslations, albumNameTranslationDictionary);
        } catch (JSONException e) {
            // do nothing
        }

        JSONArray theMINAlbumItems = albumDictionary.getJSONArray(kAlbumItems);
        for (int i = 0; i < theMINAlbumItems.length(); i++) {
            MINAlbumItem anItem = new MINAlbumItem(theMINAlbumItems.getJSONObject(i));
            albumItemsArray.add(anItem);
        }

    }

    /**
     * Returns false only for a null item. An index of -1 appends, and any other index inserts at
     * that position, throwing IndexOutOfBoundsException if out of range. If the list is null, a
     * new list is created and the index is ignored.
     */
    public boolean addItemToAlbum(MINAlbumItem itemToAdd, int index) {
        boolean returnCode = false;
        if (itemToAdd != null) {
            if (albumItemsArray == null) {
				albumItemsArray = new ArrayList<MINAlbumItem>();
				albumItemsArray.add(itemToAdd);
				returnCode = true;
			} else {
				if (index == -1)
					albumItemsArray.add(itemToAdd);
				else
					albumItemsArray.add(index, itemToAdd);
				returnCode = true;
			}
		}
		return returnCode;
	}

	/**
	 * Also stores the name under the app's current language code, so toDictionary saves it.
	 */
	public void setAlbumName(String name) {
        albumName = name;
        albumNameTranslationDictionary.put(MINAppConfiguration.getSharedInstance().languageCode, name);
    }

    public String getAlbumName() {
        return albumName;
    }

    /**
     * Items are left untouched; only identity, flag and translations are replaced.
     */
    public void copyAlbumMetaData(MINAlbum fromAlbum) {
        albumGUID = fromAlbum.albumGUID;
        albumName = fromAlbum.albumName;
        albumCustomContent = fromAlbum.albumCustomContent;
        albumNameTranslationDictionary = new HashMap<String, String>(fromAlbum.albumNameTranslationDictionary);
    }

    /**
     * The name is written only through the translation map, so a name not present in the map is
     * not saved.
     */
    public JSONObject toDictionary() throws JSONException {
        JSONObject dictionary = new JSONObject();
        dictionary.put(kAlbumGUID, albumGUID);
        dictionary.put(kAlbumCustomContent, albumCustomContent);
        JSONObject albumNameTranslationDictionaryJSONObject = new JSONObject();

        {
			for (Map.Entry<String, String> entry : albumNameTranslationDictionary.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				albumNameTranslationDictionaryJSONObject.put(key, value);
			}
		}

        dictionary.put(kAlbumNameTranslations, albumNameTranslationDictionaryJSONObject);

        JSONArray MINAlbumItemsArrayJSONArray = new JSONArray();
        {
            for (MINAlbumItem theItem : albumItemsArray) {
                MINAlbumItemsArrayJSONArray.put(theItem.toDictionary());
            }
        }
        dictionary.put(kAlbumItems, MINAlbumItemsArrayJSONArray);
        return dictionary;
    }

    public Map<String, String> albumNameTranslationDictionary = new HashMap<String, String>();
    public List<MINAlbumItem> albumItemsArray;
    private String albumName;
    public String albumGUID;
    public boolean albumCustomContent;
}
