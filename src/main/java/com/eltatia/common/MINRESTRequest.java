/*
 * Models one configurable REST request as public fields and converts it to and from a JSONObject.
 * fromDictionary fills the scalar fields with defaults for missing keys and rebuilds the three
 * string maps for header parameters, parameters and response. toDictionary does the reverse and
 * replaces any empty map key with NO_KEY. executeRESTRequest passes this object to
 * MINRESTRequestAsyncTask and forwards that task's completion to the caller's callback.
 */
package com.eltatia.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MINRESTRequest {

    /**
     * JSON keys read by fromDictionary and written by toDictionary.
     */
    public static final String kRequestVersion          = "RequestVersion";
    public static final String kRequestGUID             = "RequestGUID";
    public static final String kEnabled                 = "Enabled";
    public static final String kRunAfterReset           = "RunAfterReset";
    public static final String kRunWhenAppLoads         = "RunWhenAppLoads";
    public static final String kRunOnGlobalsChange      = "RunOnGlobalsChange";
    public static final String kRunIntervalInMinutes    = "RunIntervalInMinutes";
    public static final String kLastRunTime             = "LastRunTime";
    public static final String kRequestURL              = "RequestURL";
    public static final String kRequestType             = "RequestType";
    public static final String kFormEncoding            = "FormEncoding";
    public static final String kAuthUsername            = "AuthUsername";
    public static final String kAuthPassword            = "AuthPassword";
    public static final String kHeaderParameters        = "HeaderParameters";
    public static final String kParameters              = "Parameters";
    public static final String kResponse                = "Response";

    /**
     * Key names and form encoding MIME types for request data; nothing else in this class reads
     * them.
     */
    public static final String kRESTRequests                    = "RESTRequests";
    public static final String kRESTRequest                     = "RESTRequest";
    public static final String kDictionaryKey                   = "DictionaryKey";
    public static final String kDictionaryValue                 = "DictionaryValue";
    public static final String kApplication_URLENCODED          = "application/x-www-form-urlencoded";
    public static final String kApplication_JSON                = "application/json";

    /**
     * HTTP method names as plain strings.
     */
    public static final String kREST_GET        = "GET";
    public static final String kREST_HEAD       = "HEAD";
    public static final String kREST_PUT        = "PUT";
    public static final String kREST_POST       = "POST";
    public static final String kREST_DELETE     = "DELETE";
    public static final String kREST_PATCH      = "PATCH";

    public static final String kAuthorizationHeaderWithUsername = "AuthorizationHeaderWithUsername";

    /**
     * toDictionary writes empty map keys under this name, and fromDictionary does not map it back,
     * so after a round trip an empty key comes back as "NO_KEY".
     */
    public static final String NO_KEY = "NO_KEY";

    /**
     * Trigger events whose names parallel the runAfterReset, runWhenAppLoads and
     * runOnGlobalsChange flags.
     */
    public enum RequestRunTimeEvent {
        RUN_REQUEST_AFTER_RESET,
        RUN_REQUEST_WHEN_APP_LOADS,
        RUN_REQUEST_ON_GLOBALS_CHANGE;

        /**
         * Any failure from valueOf, whether an unknown name or a null string, gives
         * RUN_REQUEST_AFTER_RESET.
         */
        public static RequestRunTimeEvent toRequestRunTimeEvent(String requestRunTimeEventString) {
            RequestRunTimeEvent requestRunTimeEvent = null;
            try {
                requestRunTimeEvent = RequestRunTimeEvent.valueOf(requestRunTimeEventString);
            } catch(Exception e) {
                requestRunTimeEvent = RUN_REQUEST_AFTER_RESET;
            }
            return requestRunTimeEvent;
        }
    }

    public int      requestVersion;
    public String   requestGUID;
    public boolean  enabled;
    public boolean  runAfterReset;
    public boolean  runWhenAppLoads;
    public boolean  runOnGlobalsChange;
    public int      runIntervalInMinutes;
    public String   lastRunTime;

    public String   requestURL;
    public String   requestType;
    public String   formEncoding;
    public String   authUsername;
    public String   authPassword;

    /**
     * Start empty. fromDictionary replaces each map in order, so if an earlier section fails, the
     * maps after it keep their previous contents.
     */
    public Map<String, String> headerParametersDictionary   = new HashMap<String, String>();
    public Map<String, String> parametersDictionary         = new HashMap<String, String>();
    public Map<String, String> responseDictionary           = new HashMap<String, String>();

    /**
     * The boolean result of fromDictionary is dropped, so a failed parse leaves a partly filled
     * object.
     */
    public MINRESTRequest(JSONObject requestDictionary) {
        fromDictionary(requestDictionary);
    }

    /**
     * Returns true only if all three nested objects are present and parsed. On a JSONException it
     * prints the trace and returns false, and the fields already assigned keep their new values.
     */
    public boolean fromDictionary(JSONObject requestDictionary) {
        boolean bSuccess = false;

        try {
            // The opt getters give 0, false or the empty string for missing keys; enabled alone
            // defaults to true.
            requestVersion          = requestDictionary.optInt(kRequestVersion);
            requestGUID             = requestDictionary.optString(kRequestGUID, "");
            enabled                 = requestDictionary.optBoolean(kEnabled, true);
            runAfterReset           = requestDictionary.optBoolean(kRunAfterReset);
            runWhenAppLoads         = requestDictionary.optBoolean(kRunWhenAppLoads);
            runOnGlobalsChange      = requestDictionary.optBoolean(kRunOnGlobalsChange);
            runIntervalInMinutes    = requestDictionary.optInt(kRunIntervalInMinutes);
            lastRunTime             = requestDictionary.optString(kLastRunTime, "");

            requestURL              = requestDictionary.optString(kRequestURL, "");
            requestType             = requestDictionary.optString(kRequestType, "");
            formEncoding            = requestDictionary.optString(kFormEncoding, "");
            authUsername            = requestDictionary.optString(kAuthUsername, "");
            authPassword            = requestDictionary.optString(kAuthPassword, "");


            // getJSONObject throws JSONException when this key is missing or not an object, so the
            // three nested sections are required, unlike the scalars above.
            JSONObject jsonHeaderParametersDictionary = requestDictionary.getJSONObject(kHeaderParameters);
            headerParametersDictionary = new HashMap<String, String>();
            for(Iterator<String> iter = jsonHeaderParametersDictionary.keys();iter.hasNext();) {
                String key = iter.next();
                // The cast requires every value to be a JSON string. A numeric value such as 5
                // throws ClassCastException, which is not a JSONException, so it is not caught
                // here and reaches the caller.
                String value = (String)jsonHeaderParametersDictionary.get(key);
                headerParametersDictionary.put(key, value);
            }

            JSONObject jsonParametersDictionary = requestDictionary.getJSONObject(kParameters);
            parametersDictionary = new HashMap<String, String>();
            for(Iterator<String> iter = jsonParametersDictionary.keys();iter.hasNext();) {
                String key = iter.next();
                String value = (String)jsonParametersDictionary.get(key);
                parametersDictionary.put(key, value);
            }

            JSONObject jsonResponseDictionary = requestDictionary.getJSONObject(kResponse);
            responseDictionary = new HashMap<String, String>();
            for(Iterator<String> iter = jsonResponseDictionary.keys();iter.hasNext();) {
                String key = iter.next();
                String value = (String)jsonResponseDictionary.get(key);
                responseDictionary.put(key, value);
            }

            bSuccess = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bSuccess;
    }
    
    /**
     * Builds the JSON form and returns null if any put throws JSONException.
     */
    public JSONObject toDictionary() {
    	JSONObject requestDictionary = new JSONObject();
    	
    	try {
	    	requestDictionary.put(kRequestVersion, requestVersion);
	    	requestDictionary.put(kRequestGUID, requestGUID);
	    	requestDictionary.put(kEnabled, enabled);
	    	requestDictionary.put(kRunAfterReset, runAfterReset);
	    	requestDictionary.put(kRunWhenAppLoads, runWhenAppLoads);
	    	requestDictionary.put(kRunOnGlobalsChange, runOnGlobalsChange);
	    	requestDictionary.put(kRunIntervalInMinutes, runIntervalInMinutes);
	    	requestDictionary.put(kLastRunTime, lastRunTime);
	    	requestDictionary.put(kRequestURL, requestURL);
	    	requestDictionary.put(kRequestType, requestType);
	    	requestDictionary.put(kFormEncoding, formEncoding);
	    	requestDictionary.put(kAuthUsername, authUsername);
	    	requestDictionary.put(kAuthPassword, authPassword);

			JSONObject jsonHeaderParametersDictionary = new JSONObject();
        	for (Map.Entry<String, String> entry : headerParametersDictionary.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    // An empty key is written as NO_KEY. If the map also holds a literal "NO_KEY"
			    // entry, whichever entry the HashMap iterates later overwrites the other in the
			    // output.
			    if(key.isEmpty()) {
			        key = NO_KEY;
                }
			    jsonHeaderParametersDictionary.put(key, value);
			}
			requestDictionary.put(kHeaderParameters, jsonHeaderParametersDictionary);
			
			JSONObject jsonParametersDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : parametersDictionary.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
                if(key.isEmpty()) {
                    key = NO_KEY;
                }
                jsonParametersDictionary.put(key, value);
			}
			requestDictionary.put(kParameters, jsonParametersDictionary);
			
			JSONObject jsonResponseDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : responseDictionary.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
                if(key.isEmpty()) {
                    key = NO_KEY;
                }
                jsonResponseDictionary.put(key, value);
			}
			requestDictionary.put(kResponse, jsonResponseDictionary);
    	} catch (JSONException e) {
            requestDictionary = null;
            e.printStackTrace();
        }

    	return(requestDictionary);
    }

    /**
     * Starts MINRESTRequestAsyncTask with this request and a wrapper callback that passes the
     * response code, its description and the body unchanged to the given callback. The result
     * comes back only through that callback.
     */
    public void executeRESTRequest(final AsyncRESTRequestResponse asyncRESTRequestResponse) {
        MINRESTRequestAsyncTask restRequestAsyncTask = new MINRESTRequestAsyncTask(this,
                                                                                            new AsyncRESTRequestResponse() {
            @Override
            public void requestFinished(int responseCode, String responseCodeDescription, String response) {
                asyncRESTRequestResponse.requestFinished(responseCode, responseCodeDescription, response);
            }
        });
        restRequestAsyncTask.execute();

    }
}
