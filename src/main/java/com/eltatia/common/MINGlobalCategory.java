/*
 * Groups MINGlobal entries under one category with a GUID and translated name, and reads and
 * writes the group as JSON, delegating each entry to MINGlobal's own fromDictionary and
 * toDictionary.
 */
package com.eltatia.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINGlobalCategory {
	public static final String kGlobalCategoryGUID = "GlobalCategoryGUID";
	public static final String kGlobalCategoryTranslations = "GlobalCategoryTranslations";	
	public static final String kGlobalCategories = "GlobalCategories";
	public static final String kGlobals = "Globals";
		
	public String globalCategoryGUID = "";
	public String globalCategoryName;
	public String globalCategoryName_LocalizeKey;
	public ArrayList<MINGlobal> globalFieldArray = new ArrayList<MINGlobal>();
	public Map<String, String> globalCategoryTranslationDictionary = new HashMap<String, String>();

	public MINGlobalCategory() {}
	
	public MINGlobalCategory(JSONObject json) {
		fromDictionary(json);
	}
	
	public boolean fromDictionary(JSONObject json) {	
		boolean bSuccess = false;
		
		try {
			// optString runs before the throwing lookup, so the GUID is kept even when the
			// translations object is missing.
			this.globalCategoryGUID = json.optString(kGlobalCategoryGUID);
			
			JSONObject jsonNamesDictionary = json.getJSONObject(kGlobalCategoryTranslations);
			this.globalCategoryName = MINLocalizationUtils.getTranslatedName(jsonNamesDictionary, this.globalCategoryTranslationDictionary);
		}
		catch(JSONException e) { }
		
		// Reset so a second call replaces the globals instead of appending.
		globalFieldArray = new ArrayList<MINGlobal>();
		
		try {
			// Success needs a Globals array of objects: an empty array gives true with no globals,
			// while a non-object element throws after earlier elements were added, and false is
			// returned.
			JSONArray globalItems = json.getJSONArray(kGlobals);		

			for(int i = 0; i < globalItems.length(); i++) {
				globalFieldArray.add(new MINGlobal(globalItems.getJSONObject(i)));
			}		
			bSuccess = true;
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		
		return bSuccess;
	}
	
	public JSONObject toDictionary() {
		JSONObject json = new JSONObject();
		try {
			json.put(kGlobalCategoryGUID, this.globalCategoryGUID);
			
			JSONObject jsonNameDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : this.globalCategoryTranslationDictionary.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    jsonNameDictionary.put(key, value);
			}		
			json.put(kGlobalCategoryTranslations, jsonNameDictionary);	
			
			JSONArray globalItems = new JSONArray();
			
			// Each global is written as a nested object in list order, so fromDictionary rebuilds
			// the same order.
			for(MINGlobal global : this.globalFieldArray) {
				globalItems.put(global.toDictionary());
			}
			
			json.put(kGlobals, globalItems);
		}
		catch(JSONException e) {
			// A JSONException returns null rather than a partial object.
			json = null;
			e.printStackTrace();
		}		
		
		return json;
	}
	

}
