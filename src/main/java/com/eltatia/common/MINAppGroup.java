/*
 * Builds an app group from a JSON object and writes it back out: ID, icon, two translated strings
 * each with its own translation map, and a list of MINAppCategory entries. Parsing cascades
 * downward, since each category in turn builds its MINAppInfo list. toDictionary mirrors that by
 * nesting each category's own output. Both translation blocks are optional, while the categories
 * array is required for fromDictionary to report success.
 */
package com.eltatia.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINAppGroup {

	public static final String kAppGroupID = "AppGroupID";
	public static final String kAppGroupIcon = "AppGroupIcon";
	public static final String kAppSelectionTitleTranslations = "AppSelectionTitleTranslations";
	public static final String kAppGroupTranslations = "AppGroupTranslations";
	public static final String kAppCategories = "AppCategories";
	
	public String appGroupID;
	public String appGroupIcon;
	public String appSelectionTitle;			// This is actually a translated name
	public Map<String, String> appSelectionTitleTranslationDictionary;
	public String appGroupName; 				// This is actually a translated name
	public Map<String, String> appGroupTranslationDictionary;
	public ArrayList<MINAppCategory> appCategoriesArray;
	
	/**
	 * The collections must exist before fromDictionary runs, because it adds to them. Its boolean
	 * result is not kept, so callers cannot tell a partial parse from a full one.
	 */
	public MINAppGroup(JSONObject dictionary) {
		this.appSelectionTitleTranslationDictionary = new HashMap<String, String>();
		this.appGroupTranslationDictionary = new HashMap<String, String>();
		this.appCategoriesArray = new ArrayList<MINAppCategory>();
		this.fromDictionary(dictionary);
	}
	
	public boolean fromDictionary(JSONObject dictionary) {
		boolean bSuccess = false;
		try {
			JSONObject translationDictionary;			
			
			// optString gives an empty string for absent keys, so ID and icon are never null after
			// parsing.
			this.appGroupID = dictionary.optString(kAppGroupID);
			
			this.appGroupIcon = dictionary.optString(kAppGroupIcon);
			
			// Each translation block has its own catch, so a missing selection title does not stop
			// the group name from being read, and the reverse.
			try {
				translationDictionary = dictionary.getJSONObject(kAppSelectionTitleTranslations);
				this.appSelectionTitle = MINLocalizationUtils.getTranslatedName(translationDictionary, this.appSelectionTitleTranslationDictionary);
			}
			catch (JSONException e) {
			}
			
			try {
				translationDictionary = dictionary.getJSONObject(kAppGroupTranslations);
				this.appGroupName = MINLocalizationUtils.getTranslatedName(translationDictionary, this.appGroupTranslationDictionary);
			}
			catch (JSONException e) {
			}
			
			// the Categories array is an array of MINAppCategory dictionaries
			JSONArray categoriesArray = dictionary.getJSONArray(kAppCategories);
			// A missing AppCategories key throws before this loop and returns false, with ID, icon
			// and names already set. Each category's constructor swallows its own parse failures,
			// so a malformed category object still lands in the list.
			for (int i = 0; i < categoriesArray.length(); i++) {
				this.appCategoriesArray.add(new MINAppCategory(categoriesArray.getJSONObject(i)));
			}
			
			bSuccess = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	public JSONObject toDictionary() {
		JSONObject dictionary = new JSONObject();
		try {
			dictionary.put(kAppGroupID, this.appGroupID);
			dictionary.put(kAppGroupIcon, this.appGroupIcon);

			// Each translation map is copied entry by entry into a fresh JSON object, so an empty
			// map is written as an empty object rather than omitted.
			JSONObject appSelectionDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : this.appSelectionTitleTranslationDictionary.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				appSelectionDictionary.put(key, value);
			}
			dictionary.put(kAppSelectionTitleTranslations, appSelectionDictionary);
			
			JSONObject appGroupDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : this.appGroupTranslationDictionary.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				appGroupDictionary.put(key, value);
			}
			dictionary.put(kAppGroupTranslations, appGroupDictionary);
			
			JSONArray categoriesArray = new JSONArray();
			// Each category serialises its own apps, so the whole tree ends up nested under this
			// array.
			for (MINAppCategory category : this.appCategoriesArray) {
				categoriesArray.put(category.toDictionary());
			}
			dictionary.put(kAppCategories, categoriesArray);
		} catch (JSONException e) {
			// Any JSONException discards everything built so far, and null is returned.
			dictionary = null;
			e.printStackTrace();
		}
		
		return dictionary;
	}
}
