/*
 * Holds one configurable global value with its version, GUID, type, initial value and flags, plus
 * per-language display names and descriptions, and converts it to and from a JSON object.
 * fromDictionary and toDictionary use the same key constants, so an object written by toDictionary
 * can be read back. The display name and description themselves aren't written, only their
 * translation maps, and fromDictionary derives them again through
 * MINLocalizationUtils.getTranslatedName. The copy constructor gives the copy its own translation
 * maps.
 */
package com.eltatia.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MINGlobal {
	public int globalVersion;
	public String globalGUID;
	public String globalDisplayName;
	public String globalDescription;
	public String globalType;
	public String globalInitialValue;
	public boolean globalPublishAsTag;
	public boolean globalIsRequired;
	public boolean globalIsHidden; /* Flag to check if field should be hidden */
	public boolean globalIsReadOnly; /* Flag to check if field is read only */
	/**
	 * Created at declaration, so both maps exist before any constructor body runs and
	 * fromDictionary can hand them to getTranslatedName.
	 */
	public Map<String, String> globalDisplayNameTranslationDictionary = new HashMap<String, String>();
	public Map<String, String> globalDescriptionTranslationDictionary = new HashMap<String, String>();
	
	
	/**
	 * JSON keys shared by fromDictionary and toDictionary; changing one stops data written under
	 * the old key from being read.
	 */
	public static final String kGlobalVersion = "GlobalVersion";
	public static final String kGlobalGUID = "GlobalGUID";
	public static final String kGlobalType = "GlobalType";
	public static final String kGlobalInitialValue = "GlobalInitialValue";
	public static final String kGlobalPublishAsTag = "GlobalPublishAsTag";
	public static final String kGlobalIsRequired = "GlobalIsRequired";
	public static final String kGlobalIsHidden = "GlobalIsHidden";
	public static final String kGlobalIsReadOnly = "GlobalIsReadOnly";
	public static final String kGlobalDisplayNameTranslations = "GlobalDisplayNameTranslations";
	public static final String kGlobalDescriptionTranslations = "GlobalDescriptionTranslations";	

	public static final String FIELD_TYPE_TEXT = "TYPE_TEXT";
	public static final String FIELD_TYPE_PASSWORD = "TYPE_PASSWORD";
	public static final String FIELD_TYPE_NUMBER = "TYPE_NUMBER";	
	
	public static final String MIN_TOKEN_START_IDENTIFIER = "<<";
	public static final String MIN_TOKEN_END_IDENTIFIER = ">>";
	
	public static final String kSystemUsername = "SystemUsername";
	public static final String kSystemPassword = "SystemPassword";
	public static final String kUserEmail = "UserEmail";
	
	public MINGlobal(MINGlobal global) {
		this.globalVersion = global.globalVersion;
		this.globalGUID = global.globalGUID;
		this.globalDisplayName = global.globalDisplayName;
		this.globalDescription = global.globalDescription;
		this.globalType = global.globalType;
		this.globalInitialValue = global.globalInitialValue;
		this.globalPublishAsTag = global.globalPublishAsTag;
		this.globalIsRequired = global.globalIsRequired;
		this.globalIsHidden = global.globalIsHidden;
		this.globalIsReadOnly = global.globalIsReadOnly;
		// New HashMaps, so editing the copy's translations leaves the source's maps untouched; the
		// String keys and values themselves are shared.
		this.globalDisplayNameTranslationDictionary = new HashMap<String, String>(global.globalDisplayNameTranslationDictionary);
		this.globalDescriptionTranslationDictionary = new HashMap<String, String>(global.globalDescriptionTranslationDictionary);
	}

	public MINGlobal(JSONObject json) {
		fromDictionary(json);
	}
	
	public boolean fromDictionary(JSONObject json) {
		MINAppConfiguration.getSharedInstance();
		
		// Missing keys fall back to the opt defaults of org.json: 0, empty string and false, so
		// JSON without GlobalGUID gives an empty GUID rather than null.
		this.globalVersion = json.optInt(kGlobalVersion);
		this.globalGUID = json.optString(kGlobalGUID);
		this.globalType = json.optString(kGlobalType);
		this.globalInitialValue = json.optString(kGlobalInitialValue);
		this.globalPublishAsTag = json.optBoolean(kGlobalPublishAsTag);
		this.globalIsRequired = json.optBoolean(kGlobalIsRequired);
		this.globalIsHidden = json.optBoolean(kGlobalIsHidden);
		this.globalIsReadOnly = json.optBoolean(kGlobalIsReadOnly);		
		
		try {
			// getJSONObject throws when the key is absent or not an object; the catch then leaves
			// globalDisplayName and its map as they were, which on a new object means null and
			// empty.
			JSONObject jsonNamesDictionary = json.getJSONObject(kGlobalDisplayNameTranslations);
			this.globalDisplayName = MINLocalizationUtils.getTranslatedName(jsonNamesDictionary, this.globalDisplayNameTranslationDictionary);
		}
		catch(JSONException e) { }
		
		try {
			JSONObject jsonDescriptionDictionary = json.getJSONObject(kGlobalDescriptionTranslations);
			this.globalDescription = MINLocalizationUtils.getTranslatedName(jsonDescriptionDictionary, this.globalDescriptionTranslationDictionary);
		}
		catch(JSONException e) { }
		
		// Returns true whatever was missing, so callers can't detect absent fields from the
		// result.
		return true;
	}
	
	public JSONObject toDictionary() {
		JSONObject json = new JSONObject();
		try {
			// Only the translation maps stand for the name and description; a copy read back gets
			// them from getTranslatedName.
			json.put(kGlobalVersion, this.globalVersion);
			json.put(kGlobalGUID, this.globalGUID);
			json.put(kGlobalType, this.globalType);
			json.put(kGlobalInitialValue, this.globalInitialValue);
			json.put(kGlobalPublishAsTag, this.globalPublishAsTag);
			json.put(kGlobalIsRequired, this.globalIsRequired);
			json.put(kGlobalIsHidden, this.globalIsHidden);
			json.put(kGlobalIsReadOnly, this.globalIsReadOnly);
			
			JSONObject jsonNameDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : this.globalDisplayNameTranslationDictionary.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    jsonNameDictionary.put(key, value);
			}		
			json.put(kGlobalDisplayNameTranslations, jsonNameDictionary);
			
			JSONObject jsonDescriptionDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : this.globalDescriptionTranslationDictionary.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    jsonDescriptionDictionary.put(key, value);
			}			
			json.put(kGlobalDescriptionTranslations, jsonDescriptionDictionary);			
		}
		catch (JSONException e) {
			// Any JSONException discards the partly built object and returns null, so callers need
			// a null check.
			json = null;
			e.printStackTrace();
		}
		
		return json;
	}
	

}
