/*
 * Holds one app's configuration, read from a JSON document that has top-level AppID and
 * ResetNumber values, nested app-info, user-settings and partner-settings objects, and arrays of
 * market categories, global categories and REST requests. Either constructor fills the fields
 * through fromDictionary, directly or after loadFromDevice reads appList.json from a directory. It
 * then flattens every market definition into a private market list, which getMarketWithGUID
 * searches. toDictionary rebuilds the same JSON shape from the fields, and writeToDevice stores it
 * as appList.json, so a written file can be read back by the directory constructor.
 * downloadBackgroundImages fetches and unpacks a zip of login backgrounds into the app directory.
 */
package com.eltatia.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The k constants are the JSON key names that fromDictionary reads and toDictionary writes, so
 * changing one changes the stored file format and breaks reading files written before.
 */
public class MINAppInfo {
	public static final String kAppID = "AppID";
	public static final String kResetNumber = "ResetNumber";
	public static final String kAppInfo_Android = "AppInfo_Android";
	public static final String kAppDisabled = "AppDisabled";
	public static final String kAppStatus = "AppStatus";
	public static final String kRootDirectoryOnServer = "RootDirectoryOnServer";
	public static final String kAppIcon = "AppIcon";
	public static final String kAppNameTranslations = "AppNameTranslations";
	public static final String kAppDescriptionTranslations = "AppDescriptionTranslations";
	public static final String kVersionUpdateURL = "VersionUpdateURL";
	public static final String kGlobalCategories = "GlobalCategories";
	public static final String kBackgroundImagesOnServer = "BackgroundImagesOnServer";
	public static final String kRootDirectoryUsername = "RootDirectoryUsername";
	public static final String kRootDirectoryPassword = "RootDirectoryPassword";
	
	// User Settings keys
	public static final String kUserSettings = "UserSettings";
	public static final String kUserAuthType = "UserAuthType";
	public static final String kUserAuthUsernameRequired = "UserAuthUsernameRequired";
	public static final String kUserAuthPasswordRequired = "UserAuthPasswordRequired";
	public static final String kUserAuthUsernameAndPasswordRequired = "UserAuthUsernameAndPasswordRequired";
	public static final String kUserNoAuthenticationRequired = "UserAuthNoAuthenticationRequired";
	public static final String kDefaultMarketGUID = "DefaultMarketGUID";
	public static final String kUserStatusCheckIntervalInMinutes = "UserStatusCheckIntervalInMinutes";
	public static final String kAllowPasswordReset = "AllowPasswordReset";
	public static final String kRESTRequestGUIDForPasswordReset = "RESTRequestGUIDForPasswordReset";
	public static final String kRESTRequestGUIDForUserAuth = "RESTRequestGUIDForUserAuth";
	public static final String kRESTRequestGUIDForTempPasswordChange = "RESTRequestGUIDForTempPasswordChange";
	public static final String kRESTRequestGUIDForUserStatusCheck = "RESTRequestGUIDForUserStatusCheck";
	public static final String kApplicationWideUsername = "ApplicationWideUsername";
	public static final String kApplicationWidePassword = "ApplicationWidePassword";
	public static final String kUsernameInputHintTranslations = "UsernameInputHintTranslations";
	public static final String kLoginMessageTranslations = "LoginMessageTranslations";
	
	// Partner Settings keys
	public static final String kPartnerSettings = "PartnerSettings";
	public static final String kFlurryID_Android = "FlurryID_Android";
	public static final String kUAEnabled = "UAEnabled";
	public static final String kUADevelopmentAppKey = "UADevelopmentAppKey";
	public static final String kUADevelopmentAppSecret = "UADevelopmentAppSecret";
	public static final String kUAProductionAppKey = "UAProductionAppKey";
	public static final String kUAProductionAppSecret = "UAProductionAppSecret";
	
	// Other keys
	public static final String kDev = "Dev";
	public static final String kBeta = "Beta";
	public static final String kMarketCategories = "MarketCategories";
	public static final String kRESTRequests = "RESTRequests";

	// app info fields
	public String appID;
	public int resetNumber;
	public boolean appDisabled;
	public String appStatus;
	public String rootDirectoryOnServer;
	public String appName;
	public String appDescription;
	public String appIcon;
	public String versionUpdateURL;
	public boolean backgroundImagesOnServer;
	public String rootDirectoryUsername;
	public String rootDirectoryPassword;
	
	// user settings fields
	public boolean localAuthenticationONLY;
	public String userAuthType;
	public String defaultMarketGUID;
	public int userStatusCheckIntervalInMinutes;
	public boolean allowPasswordReset;
	public String applicationWideUsername;
	public String applicationWidePassword;
	public String usernameInputHint;
	public String loginMessage;
	public String restRequestGUIDForPasswordReset;
	public String restRequestGUIDForTempPasswordChange;
	public String restRequestGUIDForUserStatusCheck;
	public String restRequestGUIDForUserAuth;
	
	// partner settings fields
	public String flurryID_Android;
	public boolean uaEnabled;
	public String uaDevelopmentAppKey;
	public String uaDevelopmentAppSecret;
	public String uaProductionAppKey;
	public String uaProductionAppSecret;
	
	// main arrays
	public ArrayList<MINMarketCategory> marketCategoriesArray;
	public ArrayList<MINGlobalCategory> globalCategoriesArray;
	public ArrayList<MINRESTRequest> restRequestArray;
	
	// derived arrays
	private ArrayList<MINMarket> marketArray;

	/**
	 * Each map is passed to MINLocalizationUtils.getTranslatedName while loading, and toDictionary
	 * writes back whatever that call left in it, so these maps, not the single translated strings,
	 * are what survive a save and reload.
	 */
	public Map<String, String> appNameTranslationDictionary;
	public Map<String, String> appDescriptionTranslationDictionary;
	public Map<String, String> loginMessageTranslationDictionary;
	public Map<String, String> usernameInputHintTranslationDictionary;

	/**
	 * The lists and maps are created before loading so that the count and search methods work even
	 * when loading fails. The result of loadFromDevice is ignored, so an empty directory string or
	 * a missing or malformed appList.json leaves defaults and empty lists. A null string throws a
	 * NullPointerException from isEmpty.
	 */
	public MINAppInfo(String appInfoDirectoryOnDevice) {
		marketCategoriesArray = new ArrayList<MINMarketCategory>();
		globalCategoriesArray = new ArrayList<MINGlobalCategory>();
		restRequestArray = new ArrayList<MINRESTRequest>();
		appNameTranslationDictionary = new HashMap<String, String>();
		appDescriptionTranslationDictionary = new HashMap<String, String>();
		loginMessageTranslationDictionary = new HashMap<String, String>();
		usernameInputHintTranslationDictionary = new HashMap<String, String>();
		loadFromDevice(appInfoDirectoryOnDevice);
		initializeMarketArray();
	}

	/**
	 * Same setup as the directory constructor, but from an object that is already parsed. If
	 * fromDictionary fails partway, fields read before the failure keep their values, and the
	 * market list is built from whatever categories were parsed by then.
	 */
	public MINAppInfo(JSONObject object) {
		marketCategoriesArray = new ArrayList<MINMarketCategory>();
		globalCategoriesArray = new ArrayList<MINGlobalCategory>();
		restRequestArray = new ArrayList<MINRESTRequest>();
		appNameTranslationDictionary = new HashMap<String, String>();
		appDescriptionTranslationDictionary = new HashMap<String, String>();
		loginMessageTranslationDictionary = new HashMap<String, String>();
		usernameInputHintTranslationDictionary = new HashMap<String, String>();
		fromDictionary(object);
		initializeMarketArray();
	}

	/**
	 * Returns true only when the three settings objects and the three arrays are all present.
	 * Those are read with get calls that throw JSONException when a key is missing, and the catch
	 * at the end turns the result false. Scalar values use opt calls, so a missing one becomes an
	 * empty string, 0 or false instead of failing. Nothing is reset first, so on failure the
	 * assignments made before it stay in place.
	 */
	public boolean fromDictionary(JSONObject object) {
		boolean bSuccess = false;
		
		MINAppConfiguration.getSharedInstance();
		
		try {
			appID = object.optString(kAppID);
			resetNumber = object.optInt(kResetNumber);
			JSONObject appInfo = object.getJSONObject(kAppInfo_Android);
			appDisabled = appInfo.optBoolean(kAppDisabled);
			appStatus = appInfo.optString(kAppStatus);
			rootDirectoryOnServer = appInfo.optString(kRootDirectoryOnServer);
			appIcon = appInfo.optString(kAppIcon);
			versionUpdateURL = appInfo.optString(kVersionUpdateURL);
			
			// default to false if this field cannot be found
			backgroundImagesOnServer = appInfo.optBoolean(kBackgroundImagesOnServer, false);
			
			// root directory credentials
			rootDirectoryUsername = appInfo.optString(kRootDirectoryUsername);
			rootDirectoryPassword = appInfo.optString(kRootDirectoryPassword);

			// see if we can get the localized name here
			try {
				// Each translation block has its own try, so a missing translations object leaves
				// appName and its dictionary unchanged without stopping the rest of the load.
				JSONObject nameDict = appInfo.getJSONObject(kAppNameTranslations);
				appName = MINLocalizationUtils.getTranslatedName(nameDict, appNameTranslationDictionary);
			}
			catch (JSONException jsonException) {
			}

			// see if we can get the localized description here
			try {
				JSONObject descriptionDict = appInfo.getJSONObject(kAppDescriptionTranslations);
				appDescription = MINLocalizationUtils.getTranslatedName(descriptionDict, appDescriptionTranslationDictionary);
			}
			catch (JSONException jsonException) {
			}

			JSONObject userSettings = object.getJSONObject(kUserSettings);
			defaultMarketGUID = userSettings.optString(kDefaultMarketGUID);
			userAuthType = userSettings.optString(kUserAuthType);
			userStatusCheckIntervalInMinutes = userSettings.optInt(kUserStatusCheckIntervalInMinutes);
			allowPasswordReset = userSettings.optBoolean(kAllowPasswordReset);
			applicationWideUsername = userSettings.optString(kApplicationWideUsername);
			applicationWidePassword = userSettings.optString(kApplicationWidePassword);
			
			// REST Request GUIDs
			restRequestGUIDForPasswordReset = userSettings.optString(kRESTRequestGUIDForPasswordReset);
			restRequestGUIDForTempPasswordChange = userSettings.optString(kRESTRequestGUIDForTempPasswordChange);
			restRequestGUIDForUserStatusCheck = userSettings.optString(kRESTRequestGUIDForUserStatusCheck);
			restRequestGUIDForUserAuth = userSettings.optString(kRESTRequestGUIDForUserAuth);
			// optString returns an empty string rather than null for a missing key, so isEmpty is
			// safe here. An absent user-auth request GUID means local authentication only. This
			// flag is not written by toDictionary; it is derived again on every load.
			if (restRequestGUIDForUserAuth.isEmpty() == false) {
				localAuthenticationONLY = false;
			}
			else {
				localAuthenticationONLY = true;
			}
			
			try {
				JSONObject loginMessageDict = userSettings.getJSONObject(kLoginMessageTranslations);
				loginMessage = MINLocalizationUtils.getTranslatedName(loginMessageDict, loginMessageTranslationDictionary);
			}
			catch (JSONException jsonException) {
			}
			
			try {
				 JSONObject usernameInputHintDict = userSettings.getJSONObject(kUsernameInputHintTranslations);
				 usernameInputHint = MINLocalizationUtils.getTranslatedName(usernameInputHintDict, usernameInputHintTranslationDictionary);
			}
			catch (JSONException jsonException) {
			}

			JSONObject partnerSettings = object.getJSONObject(kPartnerSettings);
			flurryID_Android = partnerSettings.optString(kFlurryID_Android);
			uaEnabled = partnerSettings.optBoolean(kUAEnabled);
			uaDevelopmentAppKey = partnerSettings.optString(kUADevelopmentAppKey);
			uaDevelopmentAppSecret = partnerSettings.optString(kUADevelopmentAppSecret);
			uaProductionAppKey = partnerSettings.optString(kUAProductionAppKey);
			uaProductionAppSecret = partnerSettings.optString(kUAProductionAppSecret);

			// The lists are replaced rather than appended to, so loading twice does not duplicate
			// entries. marketArray is not rebuilt here; only the constructors call
			// initializeMarketArray.
			marketCategoriesArray = new ArrayList<MINMarketCategory>();
			JSONArray marketCategoriesJSONArray = object.getJSONArray(kMarketCategories);
			for (int i = 0; i < marketCategoriesJSONArray.length(); i++) {
				JSONObject marketCategoryDictionary = marketCategoriesJSONArray.getJSONObject(i);
				MINMarketCategory marketCategory = new MINMarketCategory(marketCategoryDictionary);
				marketCategoriesArray.add(marketCategory);
			}
			
			globalCategoriesArray = new ArrayList<MINGlobalCategory>();
			JSONArray globalCategoriesJSONArray = object.getJSONArray(kGlobalCategories);
			for (int i = 0; i < globalCategoriesJSONArray.length(); i++) {
				JSONObject globalCategoryDictionary = globalCategoriesJSONArray.getJSONObject(i);
				MINGlobalCategory globalCategory = new MINGlobalCategory(globalCategoryDictionary);
				globalCategoriesArray.add(globalCategory);
			}
			
			restRequestArray = new ArrayList<MINRESTRequest>();
			JSONArray restRequestsJSONArray = object.getJSONArray(kRESTRequests);
			for (int i = 0; i < restRequestsJSONArray.length(); i++) {
				JSONObject restRequestDictionary = restRequestsJSONArray.getJSONObject(i);
				MINRESTRequest restRequest = new MINRESTRequest(restRequestDictionary);
				restRequestArray.add(restRequest);
			}
			bSuccess = true;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}

		return bSuccess;
	}

	/**
	 * Builds the same layout fromDictionary reads and returns null if any put throws. appName,
	 * appDescription, loginMessage, usernameInputHint and localAuthenticationONLY are not written.
	 * On reload they come back from the translation maps and the auth GUID.
	 */
	public JSONObject toDictionary() {
		JSONObject returnValue = new JSONObject();

		try {
			// top-level
			returnValue.put(kAppID, appID);
			returnValue.put(kResetNumber, resetNumber);
	
			// app info dictionary
			JSONObject appInfo = new JSONObject();
			appInfo.put(kAppDisabled, appDisabled);
			appInfo.put(kAppStatus, appStatus);
			appInfo.put(kRootDirectoryOnServer, rootDirectoryOnServer);
			appInfo.put(kAppIcon, appIcon);
			appInfo.put(kVersionUpdateURL, versionUpdateURL);
			appInfo.put(kBackgroundImagesOnServer, backgroundImagesOnServer);
			
			appInfo.put(kRootDirectoryUsername, rootDirectoryUsername);
			appInfo.put(kRootDirectoryPassword, rootDirectoryPassword);
			
			JSONObject appNameDictionary = new JSONObject();
			// Each map is copied entry by entry into a fresh object, so an empty map still
			// produces an empty object under the key, and the reader's getJSONObject finds it.
			for (Map.Entry<String, String> entry : appNameTranslationDictionary.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    
			    appNameDictionary.put(key, value);
			}
			
			appInfo.put(kAppNameTranslations, appNameDictionary);
			
			JSONObject appDescriptionDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : appDescriptionTranslationDictionary.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    
			    appDescriptionDictionary.put(key, value);
			}
			
			appInfo.put(kAppDescriptionTranslations, appDescriptionDictionary);
					
			returnValue.put(kAppInfo_Android, appInfo);
	
			// user settings dictionary
			JSONObject userSettings = new JSONObject();
			userSettings.put(kDefaultMarketGUID, defaultMarketGUID);
			userSettings.put(kUserAuthType, userAuthType);
			userSettings.put(kUserStatusCheckIntervalInMinutes, userStatusCheckIntervalInMinutes);
			userSettings.put(kAllowPasswordReset, allowPasswordReset);
			userSettings.put(kApplicationWideUsername, applicationWideUsername);
			userSettings.put(kApplicationWidePassword, applicationWidePassword);
			userSettings.put(kRESTRequestGUIDForPasswordReset, restRequestGUIDForPasswordReset);
			userSettings.put(kRESTRequestGUIDForTempPasswordChange, restRequestGUIDForTempPasswordChange);
			userSettings.put(kRESTRequestGUIDForUserAuth, restRequestGUIDForUserAuth);
			userSettings.put(kRESTRequestGUIDForUserStatusCheck, restRequestGUIDForUserStatusCheck);
	
			JSONObject loginMessageDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : loginMessageTranslationDictionary.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    
			    loginMessageDictionary.put(key, value);
			}
			userSettings.put(kLoginMessageTranslations, loginMessageDictionary);
	
			JSONObject usernameHintDictionary = new JSONObject();
			for (Map.Entry<String, String> entry : usernameInputHintTranslationDictionary.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    
			    usernameHintDictionary.put(key, value);
			}
			userSettings.put(kUsernameInputHintTranslations, usernameHintDictionary);
			
			returnValue.put(kUserSettings, userSettings);
	
			// partner settings dictionary
			JSONObject partnerSettings = new JSONObject();
			partnerSettings.put(kFlurryID_Android, flurryID_Android);
			partnerSettings.put(kUAEnabled, uaEnabled);
			partnerSettings.put(kUADevelopmentAppKey, uaDevelopmentAppKey);
			partnerSettings.put(kUADevelopmentAppSecret, uaDevelopmentAppSecret);
			partnerSettings.put(kUAProductionAppKey, uaProductionAppKey);
			partnerSettings.put(kUAProductionAppSecret, uaProductionAppSecret);
	
			returnValue.put(kPartnerSettings, partnerSettings);
	
			// market categories array
			JSONArray marketCategoriesArray = new JSONArray();
			for (MINMarketCategory marketCategory : this.marketCategoriesArray) {
				marketCategoriesArray.put(marketCategory.toDictionary());
			}
			returnValue.put(kMarketCategories, marketCategoriesArray);
	
			// global categories array
			JSONArray globalCategoriesArray = new JSONArray();
			for (MINGlobalCategory globalCategory : this.globalCategoriesArray) {
				globalCategoriesArray.put(globalCategory.toDictionary());
			}
			returnValue.put(kGlobalCategories, globalCategoriesArray);
	
			// rest requests array
			JSONArray restRequestsArray = new JSONArray();
			for (MINRESTRequest restRequest : this.restRequestArray) {
				restRequestsArray.put(restRequest.toDictionary());
			}
			returnValue.put(kRESTRequests, restRequestsArray);
		} catch (JSONException jsonException) {
			returnValue = null;
			jsonException.printStackTrace();
		}

		return returnValue;
	}
	
	/**
	 * Flattens the categories and their definitions into one list in category order, tagging each
	 * market with appID. It runs after loading, so appID is already set. For example, categories
	 * holding 3 and 2 definitions give 5 markets.
	 */
	private void initializeMarketArray() {
		marketArray = new ArrayList<MINMarket>();
		for (MINMarketCategory marketCategory : marketCategoriesArray) {
			for (MINMarketDefinition marketDefinition : marketCategory.marketDefinitionsArray) {
				MINMarket market = new MINMarket(marketDefinition, appID);
				marketArray.add(market);
			}
		}
	}
	
	/**
	 * Linear search that compares case-insensitively and returns the first match. It returns null
	 * when nothing matches or GUID is null, since equalsIgnoreCase(null) is false. It searches the
	 * list built at construction.
	 */
	public MINMarket getMarketWithGUID(String GUID) {
		
		// iterate through the markets to find the correct one
		MINMarket returnValue = null;
		for (MINMarket market : marketArray) {
			if (market.marketDefinition.marketGUID.equalsIgnoreCase(GUID)) {
				returnValue = market;
				break; // from the for loop
			}
		}

		return returnValue;
	}
	
	/**
	 * Counts straight from the categories rather than from marketArray, skipping null definitions.
	 * For example, categories with 3 and 2 definitions, one of them null, give 4.
	 */
	public int numberOfMarkets() {
		int returnValue = 0;
		
		for (MINMarketCategory marketCategory : marketCategoriesArray) {
			for (MINMarketDefinition marketDefinition : marketCategory.marketDefinitionsArray) {
				if (marketDefinition != null)
					returnValue++;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Counts globals whose globalIsHidden is false across all categories. For example, a category
	 * with 4 globals, one of them hidden, plus a category with 2 visible globals gives 5.
	 */
	public int numberOfViewableGlobals() {
		int returnValue = 0;
		
		for (MINGlobalCategory globalCategory : globalCategoriesArray) {
			for (MINGlobal global : globalCategory.globalFieldArray) {
				if (global.globalIsHidden == false)
					returnValue++;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Downloads login_backgrounds.zip from the current app's server directory into the app
	 * directory on the device. On success it unzips the file there and deletes the zip. Every
	 * progress and finish callback is passed on to responseDelegate.
	 */
	public void downloadBackgroundImages(final AsyncFileDownloadResponse responseDelegate) {
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		
		// download file from server
		String fileOnServer = MINFileUtils.stringByAppendingPathComponent(MINPreferences.getSharedInstance().getCurrentAppDirOnServer(), 
				"login_backgrounds.zip");
		String fileOnDevice = FilenameUtils.concat(appConfig.appDirectoryOnDevice, "login_backgrounds.zip");

		// The random UUID is the job id handed back in every callback, so the delegate can tell
		// this download apart from others.
		UUID zipFileGUID = UUID.randomUUID();
		
		MINDownloadFileAsyncTask downloadZipFileAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), zipFileGUID, fileOnServer, fileOnDevice, 
				new AsyncFileDownloadResponse() {
			@Override
			public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {
				responseDelegate.fileDownloadProgress(jobGUID, bytesDownloaded, totalBytes);
			}
			
			@Override
			public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {
				if (bDownloadedSuccessfully) {
					// unzip file into directory
					try {
						// The unzip target is the same appDirectoryOnDevice that the zip was
						// downloaded into, so the images land beside the other app files.
						MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
						MINFileUtils.unzipFile(fileOnDevice, appConfig.appDirectoryOnDevice);
						
						// delete the zip file
						File zipFile = new File(fileOnDevice);
						// Removing the zip after extraction leaves only the unpacked images
						// behind; the result of delete is not checked.
						zipFile.delete();
						
						responseDelegate.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
					} catch (IOException e) {
						e.printStackTrace();
						// The flag passed on reports the download only, so the delegate still
						// receives true when unzipping throws.
						responseDelegate.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
					}
				}
				else {
					responseDelegate.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
				}
			}
		});

		// Nothing is fetched until execute is called.
		downloadZipFileAsyncTask.execute();
	}
	
	/**
	 * Returns true only when the directory string is non-empty, appList.json exists in it, the
	 * text parses as JSON, and fromDictionary succeeds. Any other case returns false and leaves
	 * the fields as they were.
	 */
	public boolean loadFromDevice(String appInfoDirectoryOnDevice) {
		boolean bLoadSuccessful = false;
		
		if (appInfoDirectoryOnDevice.isEmpty() == false) {
			File appListFile = new File(appInfoDirectoryOnDevice, "appList.json");
			if (appListFile.exists()) {
				// load from existing file
				try {
					JSONObject appInput = new JSONObject(LoadData.GetFileAsString(appListFile));
					bLoadSuccessful = this.fromDictionary(appInput); // see if it loads successfully
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
				}
			}
		}

		return bLoadSuccessful;
	}
	
	/**
	 * Serializes through toDictionary and writes compact JSON to appList.json. It returns false
	 * for an empty directory string, a null result from toDictionary, or an IOException.
	 */
	public boolean writeToDevice(String rootDirectoryOnDevice) {
		boolean bSuccessful = false;
		
		if (rootDirectoryOnDevice.isEmpty() == false) {
			JSONObject appListObject = this.toDictionary();
			
			// if object creation was successful
			if (appListObject != null) {
				try {
					File appListFile = new File(rootDirectoryOnDevice, "appList.json");
					// FileWriter replaces any existing appList.json, and the finally block closes
					// it even if the write throws.
					FileWriter fileWriter = new FileWriter(appListFile);
					try {
						fileWriter.write(appListObject.toString());
						fileWriter.flush();
					} finally {
						fileWriter.close();
					}
					
					// Success is judged only by the file existing after the close, not by
					// comparing what was written.
					bSuccessful = appListFile.exists();
				} catch (IOException ioException) {
					// opening the file may not work
					ioException.printStackTrace();
				}
			}
		}
		
		return bSuccessful;
	}
	
	/**
	 * Checks only that appList.json exists in the directory; it does not check that the contents
	 * parse. A null argument throws from isEmpty.
	 */
	public static boolean fileOnDevice(String rootDirectoryOnDevice) {
		boolean bFileFound = false;
		
		if (rootDirectoryOnDevice.isEmpty() == false) {
			File appListFile = new File(rootDirectoryOnDevice, "appList.json");
			bFileFound = appListFile.exists();
		}
		
		return bFileFound;
	}
}
