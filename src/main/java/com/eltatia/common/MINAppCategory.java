/*
 * Builds a category from a JSON object and writes it back out: an ID, a translated name with its
 * translation map, and a list of MINAppInfo entries parsed one per array element. fromDictionary
 * and toDictionary mirror each other over the same three keys. Each app entry does its own parsing
 * and serialising through MINAppInfo.
 */
package com.eltatia.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINAppCategory {
	
	public static final String kAppCategoryID = "AppCategoryID";
	public static final String kAppCategoryTranslations = "AppCategoryTranslations";
	public static final String kApps = "Apps";	
	
	public String appCategoryID;
	public String appCategoryName;	// This is actually a translated name
	public Map<String, String> appCategoryTranslationDictionary;
	
	public ArrayList<MINAppInfo> appsArray;
	
	/**
	 * The map and list are created before parsing because fromDictionary adds to them. The success
	 * flag it returns is dropped here.
	 */
	public MINAppCategory(JSONObject dictionary) {
		this.appCategoryTranslationDictionary = new HashMap<String, String>();
		this.appsArray = new ArrayList<MINAppInfo>();
		this.fromDictionary(dictionary);
	}
	
	public boolean fromDictionary(JSONObject dictionary) {
		boolean bSuccess = false;
		try {
			JSONObject translationDictionary;			
			
			// optString yields an empty string when the key is absent, so the ID is set even for
			// incomplete input.
			this.appCategoryID = dictionary.optString(kAppCategoryID);
			
			// A missing or non-object translations entry is swallowed here. The name stays null
			// and parsing goes on to the apps.
			try {
				translationDictionary = dictionary.getJSONObject(kAppCategoryTranslations);
				this.appCategoryName = MINLocalizationUtils.getTranslatedName(translationDictionary, this.appCategoryTranslationDictionary);
			}
			catch (JSONException e) {
			}
			
			// the Apps array is an array of MINAppInfo dictionaries
			JSONArray appsArray = dictionary.getJSONArray(kApps);
			// A missing Apps key throws before this loop, and the method returns false. A
			// non-object element stops the loop partway and keeps the entries already appended.
			// Entries are appended rather than replaced, so a second call adds to the existing
			// list.
			for (int i = 0; i < appsArray.length(); i++) {
				this.appsArray.add(new MINAppInfo(appsArray.getJSONObject(i)));
			}
			
			bSuccess = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * On any JSONException the whole result is null rather than a partial object.
	 */
	public JSONObject toDictionary() {
		JSONObject dictionary = new JSONObject();
		try {
			dictionary.put(kAppCategoryID, this.appCategoryID);
			
			JSONObject categoryDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : this.appCategoryTranslationDictionary.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				categoryDictionary.put(key, value);
			}
			dictionary.put(kAppCategoryTranslations, categoryDictionary);
			
			JSONArray appsArray = new JSONArray();
			for (MINAppInfo app : this.appsArray) {
				appsArray.put(app.toDictionary());
			}
			dictionary.put(kApps, appsArray);
		} catch (JSONException e) {
			dictionary = null;
			e.printStackTrace();
		}
		
		return dictionary;
	}
}
