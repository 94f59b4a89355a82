package com.BrinoRa;

import com.dropbox.client2.DropboxAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an album item keeps of the Dropbox entry it was imported from, so it can be synced later.
 */
public class BrinoRaMetadata {

    public static final String kPath = "Path";

    public String path;

    public BrinoRaMetadata(DropboxAPI.Entry entry) {
        path = entry.path;
    }

    public BrinoRaMetadata(JSONObject dictionary) throws JSONException {
        path = dictionary.getString(kPath);
    }

    public JSONObject toDictionary() throws JSONException {
        JSONObject dictionary = new JSONObject();
        dictionary.put(kPath, path);
        return dictionary;
    }
}
