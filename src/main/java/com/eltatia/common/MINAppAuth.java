/*
 * Reads and writes an app identifier plus a MINRESTRequest as the JSON file appAuth.json in a
 * given root directory. loadFromDevice parses the file and hands the result to fromDictionary, and
 * writeToDevice serializes through toDictionary. Each reports success as a boolean, prints the
 * stack trace of any error it catches, and treats an empty directory string as failure.
 */
package com.eltatia.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MINAppAuth {

    public static final String kAppAuth_JSON = "appAuth.json";

    public static final String kAppID = "AppID";
    public static final String kRESTRequest = "RESTRequest";

    public String appID;
    public MINRESTRequest appAuthRESTRequest;


    //_____________________________________________________________________________
    public MINAppAuth(String rootDirectoryOnDevice) {
        // The load result is dropped, so when the file is missing or unreadable the object can be
        // left with null fields.
        loadFromDevice(rootDirectoryOnDevice);
    }

    public MINAppAuth(JSONObject appAuthJSONObject) {
        this.fromDictionary(appAuthJSONObject);
    }

    //_____________________________________________________________________________
    // Write the Local JSON Asset on Device
    public boolean writeToDevice(String rootDirectoryOnDevice)
    {
        boolean bSuccessful = false;
        if (rootDirectoryOnDevice.isEmpty() == false) {
            JSONObject appAuthDictionary = this.toDictionary();
            // toDictionary returns null on a JSON error, which skips the write and returns false.
            if (appAuthDictionary != null) {
                try {
                    File jsonFile = new File(rootDirectoryOnDevice, kAppAuth_JSON);
                    FileWriter writer = new FileWriter(jsonFile);
                    try {
                        writer.write(appAuthDictionary.toString());
                        writer.flush();
                    } finally {
                        // The finally block closes the writer even when the write fails; the
                        // IOException then reaches the catch and the method returns false.
                        writer.close();
                    }
                    // Success is judged only by the file existing after the write.
                    bSuccessful = jsonFile.exists();
                }   catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return bSuccessful;

    }

    //_____________________________________________________________________________
    // Load the Local JSON Asset on Device
    public boolean loadFromDevice(String rootDirectoryOnDevice)
    {
        boolean bLoadSuccessful = false;
        if (rootDirectoryOnDevice.isEmpty() == false) {
            JSONObject appAuthDictionary = null;
            File appAuthFile = new File(rootDirectoryOnDevice, kAppAuth_JSON);
            // A missing file returns false and leaves the fields untouched.
            if (appAuthFile.exists() == true) {
                try {
                    appAuthDictionary = new JSONObject(LoadData.GetFileAsString(appAuthFile));
                    bLoadSuccessful = this.fromDictionary(appAuthDictionary);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bLoadSuccessful;
    }

    //_____________________________________________________________________________
    // Return true if File is present, false if not present
    public static boolean fileOnDevice(String rootDirectoryOnDevice)
    {
        boolean bFileFound = false;
        if (rootDirectoryOnDevice.isEmpty() == false) {
            File appAuthFile = new File(rootDirectoryOnDevice, kAppAuth_JSON);
            bFileFound = appAuthFile.exists();
        }
        return bFileFound;
    }

    //_____________________________________________________________________________
    // Load object info from a dictionary / json object
    public boolean fromDictionary(JSONObject appAuthJSONObject) {
        boolean bSuccess = false;
        try {
            // appID is assigned before the request is read. So {"AppID":"x"} with no RESTRequest
            // key sets appID to x, leaves appAuthRESTRequest as it was, and returns false.
            this.appID = appAuthJSONObject.optString(kAppID, "");
            JSONObject responseObject = appAuthJSONObject.getJSONObject(kRESTRequest);
            this.appAuthRESTRequest = new MINRESTRequest(responseObject);
            bSuccess = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bSuccess;
    }


    //_____________________________________________________________________________
    // Save object info to a dictionary / json object
    public JSONObject toDictionary() {
        JSONObject appAuthJSONObject = new JSONObject();
        try {
            appAuthJSONObject.put(kAppID, this.appID);
            JSONObject restRequestJSONObject = this.appAuthRESTRequest.toDictionary();
            // A null request dictionary leaves the key out; fromDictionary on that output then
            // fails at getJSONObject.
            if (restRequestJSONObject != null) {
                appAuthJSONObject.put(kRESTRequest, restRequestJSONObject);
            }
        } catch (JSONException e) {
            // Returning null signals failure to writeToDevice, which checks for it before writing.
            appAuthJSONObject = null;
            e.printStackTrace();
        }
        return appAuthJSONObject;
    }
}
