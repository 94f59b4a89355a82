/*
 * Holds the app-wide configuration as a lazily created singleton. On construction it reads saved
 * preferences and creates the on-device folder tree; init() then sets up the image cache and loads
 * app info, auth, user info and global values from those folders, or falls back to the bundled
 * appAuth.json asset. Global values live in globalValuesDictionary: the REST helpers fill it from
 * server replies, convertTokenizedString reads it to expand <<...>> tokens, and the load and write
 * methods persist it with password globals encrypted. The expected order is constructor, init,
 * then a market load and setCurrentMarket before any asset, page or album call, since those read
 * fields the earlier steps set.
 */
package com.eltatia.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.util.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.eltatia.mi_master.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class  MINAppConfiguration
{
    /**
     * Class simple name, used as the log tag for the Log.d calls below.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Name of the root folder created under the app's private files directory; every app, temp and
     * market folder on the device sits beneath it.
     */
    public static final String kMIDistinguishedName = "com.eltatia";
    /**
     * Passed as the first argument to every encrypt and decrypt call in this class, so what
     * writeGlobalValuesToDevice stores is read back by loadGlobalValuesFromDevice with the same
     * value.
     */
    public static final String kSalt = "MobilityInitiativeIsNumber1";
    /**
     * Name of the temp subfolder made both under the root folder and under each app folder.
     */
    public static final String kTempDirectory = "temp";
    /**
     * File in the app folder that holds the persisted global values as one flat JSON object of
     * string pairs.
     */
    public static final String kGlobalValues_JSON = "globalValues.json";
    public static final String kLogin_Backgrounds_ZIP = "login_backgrounds.zip";

    public static final int NARROW_BUTTON_WIDTH = 50;
    public static final int STANDARD_BUTTON_WIDTH = 20;

    //region Properties
    public Context mContext = MINApplication.getAppContext();

    /**
     * Starts as an empty MINUserInfo from the constructor and is replaced by the saved copy when
     * configureFromDevice finds one in the app folder; setCurrentMarket writes it back with the
     * chosen market's GUID.
     */
    public MINUserInfo userInfo;
    /**
     * Maps a global's GUID, or a key such as SystemPassword, to its current value. Values are kept
     * in plain text in memory; only the copy written to globalValues.json has password entries
     * encrypted.
     */
    public Map<String, String> globalValuesDictionary;
    /**
     * Loaded from the root folder by configureFromDevice; the REST, token, globals and market
     * methods read it, most of them without a null check, so it must be set before they run.
     */
    public MINAppInfo currentAppInfo;
    /**
     * Either loaded from the app folder or built from the bundled appAuth.json asset;
     * requestAppInfo runs its REST request.
     */
    public MINAppAuth appAuth;

    /**
     * Set by loadAppGroupsFromFile to the group whose ID matches the saved group ID.
     */
    public MINAppGroup currentAppGroup;

    /**
     * The market chosen by setCurrentMarket; the asset download and version-tracking methods key
     * off its definition's GUID and asset zip name.
     */
    public MINMarket currentMarket;
    /**
     * Server-side market folder, built from the app's server root plus the market modifier; the
     * content and assets server paths below extend it.
     */
    public String currentMarketDirectoryOnServer;
    /**
     * Device-side market folder, appDirectoryOnDevice plus the market modifier; downloaded asset
     * zips are unzipped here.
     */
    public String currentMarketDirectoryOnDevice;
    public String currentMarketContentOnServer;
    public String currentMarketContentOnDevice;
    public String currentMarketAssetsOnServer;
    public String currentMarketAssetsOnDevice;
    public String currentMarketCustomContentOnDevice;
    public MINMarketDefinition currentMarketDefinition;
    /**
     * Starts empty so the album search methods can loop before any market is set without a null
     * check; setCurrentMarket replaces it with the market's own page list.
     */
    public ArrayList<MINPageDefinition> currentPageArray = new ArrayList<> ();
    public MINMarketVisualElements currentMarketVisualElements;
    /**
     * Built from the bundled defaultVisualElements.json; loadDefaultMarketVisualElements also
     * makes it the current set until setCurrentMarket swaps in the market's own.
     */
    public MINMarketVisualElements defaultMarketVisualElements;

    /**
     * Absolute root path under the files directory, set by setRootDirectoriesOnDeviceWithReset;
     * app folders are named after the app ID beneath it.
     */
    public String rootDirectoryOnDevice;
    public String rootTempDirectoryOnDevice;
    /**
     * Folder for the selected app, set by setAppDirectories. It stays null if no app ID and server
     * folder were saved, which sends configureFromDevice down its asset fallback.
     */
    public String appDirectoryOnDevice;
    public String appTempDirectoryOnDevice;

    /**
     * App ID handed to requestAppInfo; convertTokenizedString substitutes it for the <<AppID>>
     * token.
     */
    public String submittedAppID;

    public MINPreferences preferences;

    public ImageLoader mImageLoader;

    /**
     * Guards registerWithPartnerLibraries so the analytics session is started once per instance;
     * setFlurryAndUrbanAirshipUsernameInfo does nothing while it is false.
     */
    public boolean hasRegisteredWithPartnerLibraries;

    public boolean bGlobalsBeingViewed;

    public boolean mAppConfigDataIsComplete;

    public boolean loadingVolumeInformation;

    /**
     * Language code of the device's default locale, captured once at construction; later locale
     * changes are not picked up by this instance.
     */
    public String languageCode;

    public MINPageTypeInitializationFragment currentInitializationFragment;

    //endregion

    //region Singleton
    private static MINAppConfiguration sharedInstance = null;

    /**
     * Creates the instance on first call without calling init(), so the first caller must call
     * init() itself before the image loader or the loaded configuration are used;
     * resetSharedInstance does both steps.
     */
    public static MINAppConfiguration getSharedInstance()
    {
        if( sharedInstance == null)
        {
            sharedInstance = new MINAppConfiguration();
        }

        return sharedInstance;
    }


    /**
     * Sets the reset flag and clears the saved server folder before building the new instance,
     * because the constructor's loadUserDefaults reads those preferences. With the flag set and
     * initialization complete, it deletes the whole root folder and moves the state to
     * STATE_RESET. References other code still holds to the old instance keep the old state.
     */
    public static MINAppConfiguration resetSharedInstance()
    {
        MINPreferences.getSharedInstance().setSettings_resetContent(true);
        MINPreferences.getSharedInstance().setCurrentAppDirOnServer("");
        sharedInstance = null;
        sharedInstance = new MINAppConfiguration();
        sharedInstance.init();
        return sharedInstance;
    }

    /**
     * Scans every group and category of the app list file for an entry whose appID matches. The
     * loop does not stop at a match, so with duplicates the last one wins, both as the return
     * value and as the category ID saved in preferences. Returns null when the file is missing or
     * no entry matches.
     */
    public MINAppInfo getAppFromFile(String appListFilePath, String appID){

        //Declare return variable
        MINAppInfo app = null;

        //Open the file
        File appListFileOnDevice = new File(appListFilePath);

        if (appListFileOnDevice.exists()) {

            MINAppList appList = new MINAppList(appListFilePath);

            //for each app, check if GUIDs match
            //will check all groups and categories

            for (MINAppGroup group : appList.appGroupsArray) {
                for (MINAppCategory category : group.appCategoriesArray) {
                    for (MINAppInfo thisApp : category.appsArray) {
                        // equals is called on the list entry, so a null search ID does not throw
                        // but matches nothing.
                        if (thisApp.appID.equals(appID)) {
                            // Records the matching entry's category ID in preferences as a side
                            // effect of the lookup.
                            preferences.getSharedInstance().setAppCategoryID(category.appCategoryID);
                            app = thisApp;
                        }
                    }
                }
            }
        }
            return app;
    }


    /**
     * Private, so instances come only from getSharedInstance or resetSharedInstance.
     * loadUserDefaults runs first because it sets the root and app folder paths everything else
     * builds on; the globals map and user info then stay empty until init() loads saved data.
     */
    private MINAppConfiguration()
    {
        loadUserDefaults();
        globalValuesDictionary = new HashMap<>();
        languageCode = Locale.getDefault().getLanguage();
        userInfo = new MINUserInfo();
    }


    /**
     * Second construction stage: sets up the image loader with a cache in the files directory,
     * clears that cache, initializes the Utils helper with the main activity, then loads
     * configuration from disk. MINMainActivity's shared instance must already exist.
     */
    public void init()
    {
        // Initialize Image Loader
        mImageLoader = new ImageLoader(mContext);
        // The cache is emptied on each init, so no images cached before this call are reused.
        mImageLoader.addImageCache( MINMainActivity.getSharedInstance(), mContext.getFilesDir() + "" );
        mImageLoader.clearCache();

        Utils.getSharedInstance().init(MINMainActivity.getSharedInstance());

        configureFromDevice();
    }


    //region Persisted State

    public void loadUserDefaults()
    {
        // Preferences are initialized here, before any read below, since every later step reads
        // from them.
        preferences = MINPreferences.getSharedInstance();
        preferences.init(MINApplication.getAppContext());

        // The root folder is deleted only when the reset flag is set and the last run finished
        // initialization; the state then moves to STATE_RESET. In every other case the folders are
        // only created if absent.
        if ( MINPreferences.getSharedInstance().getSettings_resetContent() && MINPreferences.getSharedInstance().getInitializationState() == MINPreferences.InitializationState.STATE_INITIALIZATION_COMPLETE )
        {
            setRootDirectoriesOnDeviceWithReset(true);
            MINPreferences.getSharedInstance().setInitializationState(MINPreferences.InitializationState.STATE_RESET);
        }
        else
        {
            setRootDirectoriesOnDeviceWithReset(false);
        }

        // App folders are set only when both an app ID and a server folder were saved earlier;
        // reset is false here, so an existing app folder is kept.
        if  ( ! StringUtils.isNullOrBlank( MINPreferences.getSharedInstance().getSettings_appID() ) &&
              ! StringUtils.isNullOrBlank( MINPreferences.getSharedInstance().getCurrentAppDirOnServer() ) )
        {
            setAppDirectories(MINPreferences.getSharedInstance().getSettings_appID(), MINPreferences.getSharedInstance().getCurrentAppDirOnServer(), false );
        }
    }

    /**
     * Builds the root path as the app files directory plus kMIDistinguishedName and its temp
     * subfolder, creating both if absent. With reset true the root is deleted first, wiping every
     * installed app; a failed delete is only printed, and the method carries on with whatever
     * remains.
     */
    public void setRootDirectoriesOnDeviceWithReset(boolean reset)
    {
        File rootDirOnDevice = new File(MINApplication.getAppContext().getFilesDir().getPath(), kMIDistinguishedName );

        if (reset)
        {
            try
            {
                FileUtils.deleteDirectory(new File(rootDirOnDevice.getPath()));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if ( ! rootDirOnDevice.isDirectory() )
            rootDirOnDevice.mkdirs();

        // Set only after the folder is ensured, since setAppDirectories and isAppInstalled build
        // their paths from this field.
        rootDirectoryOnDevice = rootDirOnDevice.getPath();
        File tempDirOnDevice = new File(rootDirectoryOnDevice, kTempDirectory);
        if ( ! tempDirOnDevice.isDirectory() )
            tempDirOnDevice.mkdirs();

        rootTempDirectoryOnDevice = tempDirOnDevice.getPath();
   }

    /**
     * Persists the app ID and server folder before touching the disk, so they are saved even if
     * folder creation fails. The app folder is the root plus the app ID; for example, root
     * .../files/com.eltatia and ID app42 give .../files/com.eltatia/app42, with a temp folder
     * inside. rootDirectoryOnDevice must already be set; reset true deletes the app folder first.
     */
    public void setAppDirectories( String appID, String appDirectoryOnServer, boolean reset )
    {
        MINPreferences.getSharedInstance().setSettings_appID( appID );
        MINPreferences.getSharedInstance().setCurrentAppDirOnServer(appDirectoryOnServer);

        appDirectoryOnDevice = MINFileUtils.stringByAppendingPathComponent(rootDirectoryOnDevice, appID);
        File fileAppDirOnDevice = new File(appDirectoryOnDevice );
        if (reset)
        {
            try
            {
                FileUtils.deleteDirectory(new File(appDirectoryOnDevice));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if ( ! fileAppDirOnDevice.isDirectory() )
            fileAppDirOnDevice.mkdirs();

        File tempDirOnDevice = new File(appDirectoryOnDevice, kTempDirectory);
        appTempDirectoryOnDevice = tempDirOnDevice.getAbsolutePath();
        if ( ! tempDirOnDevice.isDirectory() )
            tempDirOnDevice.mkdirs();
    }

    //endregion Persisted State
    //region Utility Functions

    public boolean isNetworkReachable()
    {
        // Reachable means the system reports an active network that is connected; no host is
        // contacted, so a connected network without internet access still counts.
        boolean bNetworkAvailable = false;

        ConnectivityManager mgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = mgr.getActiveNetworkInfo();

        if ( (ni != null) && ni.isConnected() )
            bNetworkAvailable = true;

        return bNetworkAvailable;
    }
    //endregion Utility Functions

    //region Apps

    public boolean isAppInstalled( MINAppInfo app )
    {
        // An app counts as installed when a folder named after its ID exists under the root,
        // whatever the folder holds.
        boolean bAppInstalled = false;

        String strURLOnDevice = MINFileUtils.stringByAppendingPathComponent(rootDirectoryOnDevice, app.appID);
        File fileAppDirOnDevice = new File(strURLOnDevice);
        if (fileAppDirOnDevice.isDirectory())
            bAppInstalled = true;

        return bAppInstalled;
    }


    public boolean uninstallApp( MINAppInfo app )
    {
        // Returns true only if the app folder existed and its recursive delete finished without an
        // IOException; a missing folder returns false.
        boolean bAppUninstalled = false;

        String strURLOnDevice = MINFileUtils.stringByAppendingPathComponent(rootDirectoryOnDevice, app.appID);
        File fileAppDirOnDevice = new File(strURLOnDevice);
        if (fileAppDirOnDevice.isDirectory())
        {
            try
            {
                FileUtils.deleteDirectory(fileAppDirOnDevice);
                bAppUninstalled = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return bAppUninstalled;
    }

    //endregion Apps
    //region Configuration

    public void configureFromDevice()
    {
        // Starts from an empty globals map so no values carry over from a previous app or call.
        globalValuesDictionary = new HashMap<>();
        // Saved files are loaded only when both the app folder path and the saved server folder
        // are non-blank; otherwise only the bundled appAuth.json is read.
        if ( ! StringUtils.isNullOrBlank(appDirectoryOnDevice) && ! StringUtils.isNullOrBlank(MINPreferences.getSharedInstance().getCurrentAppDirOnServer()) )
        {
            // App info is read from the root folder, while auth and user info below come from the
            // app folder. Each file is loaded only if present, so a missing one leaves the
            // previous object in place.
            if (MINAppInfo.fileOnDevice(rootDirectoryOnDevice))
            {
                currentAppInfo = new MINAppInfo(rootDirectoryOnDevice);
            }

            if (MINAppAuth.fileOnDevice(appDirectoryOnDevice))
            {
                appAuth = new MINAppAuth(appDirectoryOnDevice);
            }

            if (MINUserInfo.fileOnDevice(appDirectoryOnDevice))
            {
                userInfo = new MINUserInfo(appDirectoryOnDevice);
            }

            // Runs last because it needs currentAppInfo to know which globals are passwords;
            // without app info it loads nothing.
            loadGlobalValuesFromDevice();
        }
        else
        {
            String jsonStr = null;
            try
            {
                // Read and parse failures are printed and swallowed, leaving appAuth as it was,
                // possibly null.
                jsonStr = MINFileUtils.getStringFromInputStream(MINApplication.getAppContext().getResources().getAssets().open("appAuth.json"));
                JSONObject jsonAppAuth = new JSONObject( jsonStr );
                appAuth = new MINAppAuth(jsonAppAuth);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    }


    /**
     * Seeds missing globals with their initial values, picks the app's REST requests whose flag
     * matches the event, and starts them all at once. Each successful reply is mapped into globals
     * through the request's response key paths. A shared counter tracks outstanding replies, and
     * the caller is told once when it reaches zero. Only one batch may run at a time, because a
     * second call resets the counter.
     */
    public void executeRESTRequestsOnEvent( MINRESTRequest.RequestRunTimeEvent event, final AsyncRESTRequestArrayRunResults asyncRESTRequestArrayRunResults)
    {
        //give globals without a value their initial value
        for ( MINGlobalCategory globalCategory : currentAppInfo.globalCategoriesArray )
        {
            for (MINGlobal global : globalCategory.globalFieldArray)
            {
                // Only globals that have an initial value are seeded, and a non-blank value
                // already present is never overwritten; a saved value stays, while a blank one
                // gets the initial value.
                if ( ! StringUtils.isNullOrBlank(global.globalInitialValue) )
                {
                    String value = globalValuesDictionary.get(global.globalGUID);
                    if ( StringUtils.isNullOrBlank(value) )
                    {
                        globalValuesDictionary.put(global.globalGUID, global.globalInitialValue);
                    }
                }
            }
        }

        final ArrayList<MINRESTRequest> requestRunArray = new ArrayList<> ();

        switch (event)
        {
            case RUN_REQUEST_AFTER_RESET:
                for ( MINRESTRequest request : currentAppInfo.restRequestArray )
                {
                    if (request.runAfterReset)
                    {
                        requestRunArray.add(request);
                    }
                }
                break;

            case RUN_REQUEST_WHEN_APP_LOADS:
                for ( MINRESTRequest request : currentAppInfo.restRequestArray )
                {
                    if (request.runWhenAppLoads)
                    {
                        requestRunArray.add(request);
                    }
                }
                break;

            case RUN_REQUEST_ON_GLOBALS_CHANGE:
                for ( MINRESTRequest request : currentAppInfo.restRequestArray )
                {
                    if (request.runOnGlobalsChange)
                    {
                        requestRunArray.add(request);
                    }
                }
                break;
        }

        // The counter is an instance field so the reply callbacks, which run later, can share it.
        this.numRESTRequests = requestRunArray.size();

        // With no matching requests the caller is told at once with an empty list, and the loop
        // below does nothing.
        if ( this.numRESTRequests == 0 )
            asyncRESTRequestArrayRunResults.allRequestsFinished(requestRunArray, true);

        for ( final MINRESTRequest request : requestRunArray )
        {
            request.executeRESTRequest(new AsyncRESTRequestResponse()
            {
                @Override
                public void requestFinished(int responseCode, String responseCodeDescription, String response)
                {
                    // Only HTTP 200 replies update globals. Other codes and unparsable JSON still
                    // count toward completion below, so the final callback fires once all replies
                    // arrive, and it always passes true.
                    if (responseCode == HttpURLConnection.HTTP_OK)
                    {
                        try
                        {
                            JSONObject json = new JSONObject(response);
                            // Maps each global key to the value found in the reply at the key path
                            // the request defines; entries go into the map of whichever instance
                            // getSharedInstance returns when the reply arrives.
                            Map<String, String> results = JSONUtils.valueForKeyPathWithIndexes(json, request.responseDictionary);

                            for (Map.Entry<String, String> entry : results.entrySet()) {
                                String globalName = entry.getKey();
                                String value = entry.getValue();

                                getSharedInstance().globalValuesDictionary.put(globalName, value);
                            }

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Each reply decrements the counter; with three requests, for example, the
                    // callback fires on the third reply, whatever order they come back in.
                    numRESTRequests--;
                    if ( numRESTRequests == 0 )
                        asyncRESTRequestArrayRunResults.allRequestsFinished( requestRunArray, true);
                }
            } );
        }
    }


    /**
     * Merges globalValues.json from the app folder into the current map, overwriting keys it
     * contains but keeping others, then decrypts every TYPE_PASSWORD global and the SystemPassword
     * entry in place. Returns true only if the file exists, app info is loaded and parsing
     * finished; a JSONException part way through leaves the keys read so far in the map.
     */
    public boolean loadGlobalValuesFromDevice()
    {
        boolean bLoadSuccessful = false;
        File fileUserConfigOnDevice = new File(appDirectoryOnDevice, kGlobalValues_JSON );

        if ( fileUserConfigOnDevice.exists() && currentAppInfo != null )
        {
            try
            {
                JSONObject json = new JSONObject( LoadData.GetFileAsString(fileUserConfigOnDevice) );
                Iterator<String> globalsKeys = json.keys();

                while(globalsKeys.hasNext())
                {
                    String key = globalsKeys.next();
                    // Each value is cast to String, so the file must hold only string values, as
                    // writeGlobalValuesToDevice produces.
                    String value = (String) json.get(key);
                    globalValuesDictionary.put(key, value);
                }

                Encryption encryption = new Encryption();

                for ( MINGlobalCategory category : currentAppInfo.globalCategoriesArray )
                {
                    for (MINGlobal global : category.globalFieldArray)
                    {
                        // Password globals are found through the app info, which is why
                        // currentAppInfo must be loaded; blank stored values are left as they are.
                        if ( global.globalType.equalsIgnoreCase("TYPE_PASSWORD") )
                        {
                            String encryptedPassword = globalValuesDictionary.get(global.globalGUID);
                            if ( ! StringUtils.isNullOrBlank(encryptedPassword) )
                            {
                                String decryptedPassword = encryption.decrypt( MINAppConfiguration.kSalt, encryptedPassword );
                                globalValuesDictionary.put(global.globalGUID, decryptedPassword);
                            }
                        }
                    }
                }


                // Decrypt System Password
                String systemPassword = globalValuesDictionary.get("SystemPassword");
                // SystemPassword is not a defined global but is stored in the same map and
                // encrypted the same way, so it is handled separately by key.
                if ( ! StringUtils.isNullOrBlank(systemPassword) )
                {
                    String decryptedPassword = encryption.decrypt( MINAppConfiguration.kSalt, systemPassword );
                    globalValuesDictionary.put("SystemPassword", decryptedPassword);
                }


                bLoadSuccessful = true;

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return bLoadSuccessful;
    }


    /**
     * Mirror of loadGlobalValuesFromDevice: encrypts password globals and SystemPassword in a copy
     * of the map, so in-memory values stay plain, and writes the copy as JSON over
     * globalValues.json in the app folder. Returns true when the file exists after writing; IO
     * errors are printed and give false. currentAppInfo must be loaded.
     */
    public boolean writeGlobalValuesToDevice()
    {
        Map<String, String> dictionaryWithEncryptedPasswords = new HashMap<>();
        dictionaryWithEncryptedPasswords.putAll( globalValuesDictionary );
        Encryption encryption = new Encryption();

        for ( MINGlobalCategory category : currentAppInfo.globalCategoriesArray )
        {
            for (MINGlobal global : category.globalFieldArray)
            {
                if ( global.globalType.equalsIgnoreCase("TYPE_PASSWORD") )
                {
                    String password = dictionaryWithEncryptedPasswords.get(global.globalGUID);
                    if ( ! StringUtils.isNullOrBlank(password) )
                    {
                        String encryptedPassword = encryption.encrypt( MINAppConfiguration.kSalt, password );

                        dictionaryWithEncryptedPasswords.put(global.globalGUID, encryptedPassword);
                    }
                }
            }
        }

        // Encrypt System Password
        String systemPassword = dictionaryWithEncryptedPasswords.get("SystemPassword");
        if ( ! StringUtils.isNullOrBlank(systemPassword) )
        {
            String encryptedPassword = encryption.encrypt( MINAppConfiguration.kSalt, systemPassword );

            dictionaryWithEncryptedPasswords.put("SystemPassword", encryptedPassword);
        }


        JSONObject json = new JSONObject( dictionaryWithEncryptedPasswords );

        boolean bSuccessful = false;

        if ( json != null )
        {
            try
            {
                File file = new File(appDirectoryOnDevice, kGlobalValues_JSON);
                // FileWriter replaces any earlier file contents; the writer is closed in finally
                // even if writing fails, and the outer catch then reports failure.
                FileWriter fileWriter = new FileWriter(file);
                try
                {
                    fileWriter.write(json.toString());
                    fileWriter.flush();
                }
                finally
                {
                    fileWriter.close();
                }

                bSuccessful = file.exists();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        return bSuccessful;
    }
    //endregion Configuration
    //region Market Visual Elements

    public void loadDefaultMarketVisualElements()
    {
        // Builds the default visual elements from the bundled defaultVisualElements.json, loads
        // their local assets and makes them current, so both fields point at the same object. Read
        // or parse errors are printed and leave both fields unchanged.
        String jsonStr = null;
        try
        {
            jsonStr = MINFileUtils.getStringFromInputStream(MINApplication.getAppContext().getResources().getAssets().open("defaultVisualElements.json"));
            JSONObject jsonMarketVisualElements = new JSONObject( jsonStr );
            defaultMarketVisualElements = new MINMarketVisualElements(jsonMarketVisualElements);

            defaultMarketVisualElements.loadMarketVisualElementsFromLocalAssets();
            currentMarketVisualElements = defaultMarketVisualElements;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //endregion Market Visual Elements

    //region Markets
    public void loadMarket(String marketGUID, final AsyncLoadMarketResponse asyncLoadMarketResponse)
    {
        // Reports through the callback in one of four ways. Not found gives null, false and -1;
        // already installed gives the market, false and 0; a finished download gives the market,
        // true and 0; any download, unzip or parse failure gives null, false and -1 with a
        // message. So the second argument is true only when the market was just downloaded.
        MINMarket targetMarket = null;

        // A blank GUID skips the lookup and is reported as not found.
        if ( ! StringUtils.isNullOrBlank(marketGUID) )
        {
            targetMarket = currentAppInfo.getMarketWithGUID(marketGUID);
        }

        if ( targetMarket == null )
        {
            asyncLoadMarketResponse.marketLoadResponse( null, false, -1, "Failed to find market with GUID: " + marketGUID);
        }
        else if ( targetMarket.marketIsInstalled )
        {
            asyncLoadMarketResponse.marketLoadResponse( targetMarket, false, 0, null);
        }
        else
        {
            // The non-cancelable dialog holds the user until the download ends; it uses the main
            // activity as its window context.
            final ProgressDialog progressDialog = new ProgressDialog( MINMainActivity.getSharedInstance() );
            progressDialog.setTitle(MINMainActivity.getSharedInstance().getString(R.string.downloading_market_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();

            final MINMarket marketRef = targetMarket;
            targetMarket.loadFromFileOnServer(new JobFileDownloadResponse()
            {
                @Override
                public void fileDownloadProgress(MINDownloadFileJob downloadFileJob)
                {
                    // Percent of the download done: 512 of 2048 bytes gives 100*512/2048 = 25. A
                    // total of -1 means the size is unknown, and the bar switches to indeterminate
                    // instead.
                    long dl_progress = (100 * downloadFileJob.bytes_downloaded / downloadFileJob.bytes_total );

                    if ( downloadFileJob.bytes_total == -1 )
                        progressDialog.setIndeterminate(true);
                    else
                    {
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgress((int) dl_progress);
                    }
                }

                @Override
                public void fileDownloadFinished(MINDownloadFileJob downloadFileJob)
                {
                    if ( downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FINISHED )
                    {
                        //Unzip the market zip file
                        try
                        {
                            // The zip is unpacked into the app folder and then deleted; the
                            // market's JSON file, named by its definition, must be among the
                            // unzipped files.
                            MINFileUtils.unzipFile( downloadFileJob.fileOnDevice, getSharedInstance().appDirectoryOnDevice );
                            File zipFile = new File( downloadFileJob.fileOnDevice );
                            zipFile.delete();

                            // The market is filled from its JSON and marked installed before
                            // writeToDevice, so the saved copy records the install and the next
                            // loadMarket call takes the already-installed branch.
                            File configFile = new File(appDirectoryOnDevice, marketRef.marketDefinition.marketJSONFileName);
                            JSONObject json = new JSONObject( LoadData.GetFileAsString(configFile) );
                            marketRef.fromDictionary(json);
                            marketRef.marketIsInstalled = true;
                            marketRef.writeToDevice();
                            // Creates the empty marketContent and marketCustomContent folders
                            // under the app folder plus the market modifier, the same paths
                            // setCurrentMarket computes.
                            File marketDirectoryOnDevice = new File ( appDirectoryOnDevice, marketRef.marketDefinition.marketModifier);
                            File marketContentOnDevice = new File ( marketDirectoryOnDevice, "marketContent");
                            File marketCustomContentOnDevice = new File ( marketDirectoryOnDevice, "marketCustomContent");
                            marketContentOnDevice.mkdirs();
                            marketCustomContentOnDevice.mkdirs();

                            // The dialog is dismissed on every branch before the callback, so the
                            // caller never sees it still showing.
                            if ( progressDialog.isShowing() )
                            progressDialog.dismiss();

                            asyncLoadMarketResponse.marketLoadResponse( marketRef, true, 0, null);

                        }
                        catch (IOException e)
                        {
                            if ( progressDialog.isShowing() )
                                progressDialog.dismiss();
                            asyncLoadMarketResponse.marketLoadResponse( null, false, -1, "Unable to unzip file: " + downloadFileJob.fileOnDevice);
                            e.printStackTrace();
                        }
                        catch (JSONException e)
                        {
                            if ( progressDialog.isShowing() )
                                progressDialog.dismiss();
                            asyncLoadMarketResponse.marketLoadResponse( null, false, -1, "Unable to load market file: " + downloadFileJob.fileOnDevice);
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        if ( progressDialog.isShowing() )
                            progressDialog.dismiss();
                        asyncLoadMarketResponse.marketLoadResponse( null, false, -1, "Unable to download market file: " + downloadFileJob.fileOnServer);
                    }
                }
            });
        }
    }

    /**
     * Wraps downloadMarketAssets in a horizontal progress dialog and reports only the download
     * flag to the delegate; that flag reflects the download, not whether the later unzip
     * succeeded.
     */
    public void updateMarketAssets (final AsyncMarketAssetsUpdateResponse responseDelegate)
    {

        final ProgressDialog progressDialog = new ProgressDialog( MINMainActivity.getSharedInstance() );
        progressDialog.setTitle(MINMainActivity.getSharedInstance().getString(R.string.updating_market_assets));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        downloadMarketAssets(new AsyncFileDownloadResponse() {
            @Override
            public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {

                if ( totalBytes == -1 )
                    progressDialog.setIndeterminate(true);
                else
                {
                    // Same percent formula as in loadMarket: 3000 of 12000 bytes gives 25. It is
                    // computed only after the -1 unknown-size case is ruled out.
                    long dl_progress = (100 * bytesDownloaded / totalBytes );
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgress((int) dl_progress);
                }

            }

            @Override
            public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {
                Log.d ( TAG, "Market Assets updated as part of app upgrade.  Assets File: " + currentMarket.marketAssetsZipFile);
                if ( progressDialog.isShowing() )
                    progressDialog.dismiss();

                responseDelegate.assetsUpdated(bDownloadedSuccessfully);
            }
        });
    }

    /**
     * Needs a current market with an asset zip name and a device assets path, which
     * setCurrentMarket provides; otherwise it reports failure at once with a null job ID and null
     * paths. The zip is fetched from the app's server folder into the market's assets folder, then
     * unpacked into the market folder and deleted.
     */
    public void downloadMarketAssets (final AsyncFileDownloadResponse responseDelegate)
    {
        if (currentMarket == null ||
                StringUtils.isNullOrBlank(currentMarket.marketAssetsZipFile) ||
                StringUtils.isNullOrBlank(currentMarketAssetsOnDevice)) {

            responseDelegate.fileDownloadFinished(null, false, null, null);

        } else {

            // Assets path .../app42/us/marketAssets and zip name assets.zip give
            // .../app42/us/marketAssets/assets.zip; the server path joins the saved app server
            // folder with the same zip name.
            String fileOnDevice = FilenameUtils.concat(currentMarketAssetsOnDevice, currentMarket.marketAssetsZipFile);
            String fileOnServer = MINFileUtils.stringByAppendingPathComponent(preferences.getSharedInstance().getCurrentAppDirOnServer(), currentMarket.marketAssetsZipFile);
            UUID zipFileGUID = UUID.randomUUID();

            MINDownloadFileAsyncTask downloadZipFileAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), zipFileGUID, fileOnServer, fileOnDevice, new AsyncFileDownloadResponse() {
                @Override
                public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {
                    responseDelegate.fileDownloadProgress(jobGUID, bytesDownloaded, totalBytes);
                }

                @Override
                public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {
                    if (bDownloadedSuccessfully) {
                        try
                        {
                            MINFileUtils.unzipFile(fileOnDevice, getSharedInstance().currentMarketDirectoryOnDevice);
                            File zipFile = new File( fileOnDevice );
                            zipFile.delete();

                            // The app version is recorded only after a successful unzip, so after
                            // a failed unzip shouldAssetsBeUpdated still returns true.
                            setLastAppVersionToUpdateAssets();

                            responseDelegate.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // The unzip error is printed, but the delegate still gets the download
                            // flag, which is true here.
                            responseDelegate.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
                        }
                    } else {
                        responseDelegate.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
                    }
                }
            });

            // Starts the background task; results reach the delegate through the callbacks above.
            downloadZipFileAsyncTask.execute();
        }
    }


    /**
     * Compares the versionCode stored for the current market with the installed one. Entries have
     * the form GUID$$version: GUID m1 stored with 12 and installed versionCode 13 gives true,
     * while a stored 13 gives false. A market with no entry also gives true. Matching uses
     * contains, so the first entry whose text holds the GUID anywhere decides. currentMarket must
     * be set.
     */
    public boolean shouldAssetsBeUpdated()
    {
        boolean bShouldBeUpdated = false;
        try
        {
            Context context = MINApplication.getAppContext();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            int currentVersionNumber = info.versionCode;

            Set<String> lastAppVersionToUpdateAssetsSet = preferences.getSharedInstance().getLastAppVersionToUpdateAssetsSet();
            boolean bFoundMatchingInstance = false;

            String currentMarketGUID = currentMarket.marketDefinition.marketGUID;

            for ( String instance : lastAppVersionToUpdateAssetsSet )
            {
                if ( instance.contains(currentMarketGUID) )
                {
                    bFoundMatchingInstance = true;
                    int index = instance.indexOf("$$");
                    // The text after the first $$ is parsed as the version; a non-numeric part
                    // throws NumberFormatException, which is not caught here.
                    String buildString = instance.substring(index + 2);

                    int versionStoredInSettings = Integer.parseInt(buildString);

                    if ( versionStoredInSettings < currentVersionNumber )
                    {
                        bShouldBeUpdated = true;
                    }
                    break;
                }
            }

            if ( ! bFoundMatchingInstance )
            {
                bShouldBeUpdated = true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return bShouldBeUpdated;
    }

    /**
     * Rebuilds the preference set from every entry that does not mention the current market's
     * GUID, plus one new GUID$$versionCode entry, so each market keeps a single entry: m1$$12
     * becomes m1$$13 under versionCode 13. A new set is built rather than the stored one being
     * edited in place.
     */
    public void setLastAppVersionToUpdateAssets()
    {
        try
        {
            Context context = MINApplication.getAppContext();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            int currentVersionNumber = info.versionCode;

            Set<String> lastAppVersionToUpdateAssetsSet = preferences.getSharedInstance().getLastAppVersionToUpdateAssetsSet();
            Set<String> newAssetsSet = new HashSet<>();

            String currentMarketGUID = currentMarket.marketDefinition.marketGUID;

            for ( String instance : lastAppVersionToUpdateAssetsSet )
            {
                if ( ! instance.contains(currentMarketGUID) )
                {
                    newAssetsSet.add(instance);
                }
            }

            String newSettingsInstance = currentMarketGUID + "$$" + currentVersionNumber;
            newAssetsSet.add(newSettingsInstance);

            preferences.getSharedInstance().setLastAppVersionToUpdateAssetsSet(newAssetsSet);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Derives every current-market path from the market modifier: the server folder from the app's
     * server root, the device folder from the app folder, and marketContent, marketAssets and
     * marketCustomContent beneath them. App folder .../app42 and modifier us give
     * .../app42/us/marketAssets. It then swaps visual elements and saves the market GUID.
     * currentAppInfo and appDirectoryOnDevice must be set.
     */
    public void setCurrentMarket(MINMarket market)
    {
        currentMarket = market;
        String modifier = currentMarket.marketDefinition.marketModifier;
        File fullBaseServerURL  = new File( currentAppInfo.rootDirectoryOnServer, modifier );
        File fullBaseDeviceURL  = new File( appDirectoryOnDevice, modifier );

        currentMarketDirectoryOnServer = MINFileUtils.getStringFromHTTPAddress(fullBaseServerURL);
        currentMarketDirectoryOnDevice = fullBaseDeviceURL.getAbsolutePath();

        currentMarketContentOnServer = MINFileUtils.stringByAppendingPathComponent(currentMarketDirectoryOnServer,"marketContent");
        currentMarketContentOnDevice = MINFileUtils.stringByAppendingPathComponent(currentMarketDirectoryOnDevice,"marketContent");

        currentMarketAssetsOnServer = MINFileUtils.stringByAppendingPathComponent(currentMarketDirectoryOnServer,"marketAssets");
        currentMarketAssetsOnDevice = MINFileUtils.stringByAppendingPathComponent(currentMarketDirectoryOnDevice, "marketAssets");

        currentMarketCustomContentOnDevice = MINFileUtils.stringByAppendingPathComponent(currentMarketDirectoryOnDevice,"marketCustomContent");

        currentMarketDefinition = currentMarket.marketDefinition;

        currentPageArray = currentMarket.pageArray;

        // The previous market's visual elements are unloaded before the new ones load from the
        // assets folder; the null check covers the first call.
        if (currentMarketVisualElements != null)
            currentMarketVisualElements.unloadMarketVisualElements();

        currentMarketVisualElements = currentMarket.marketVisualElements;
        currentMarketVisualElements.loadMarketVisualElements(currentMarketAssetsOnDevice);

        // The choice is stored both in the user info file in the app folder and in preferences.
        userInfo.defaultMarketGUID = currentMarket.marketDefinition.marketGUID;
        userInfo.writeToDevice(appDirectoryOnDevice);

        preferences.getSharedInstance().setAppMarketID(market.marketDefinition.marketGUID);
    }

    public void initializeAllVolumes()
    {
    }

    /**
     * Sets currentAppGroup to the group whose ID equals the saved group ID. With duplicates the
     * last one wins; if none match, or the path is blank or missing, the field keeps its old
     * value.
     */
    public void loadAppGroupsFromFile(String appListPath){

        if (!StringUtils.isNullOrBlank(appListPath)){

            File appListFileOnDevice = new File(appListPath);

            if (appListFileOnDevice.exists()){

                MINAppList appList = new MINAppList(appListPath);
                if (appList != null){
                 //search the app groups for the one with the appgroupID set in the settings

                        for (MINAppGroup group : appList.appGroupsArray){
                            //Load current app group
                            if (group.appGroupID.equals(preferences.getSharedInstance().getSettings_appGroupID()))
                            {
                                currentAppGroup = group;
                            }
                        }
                }
            }
        }
    }

    //endregion Markets
    //region Requests

    private int numRESTRequests;

    /**
     * Remembers the app ID for the <<AppID>> token, then runs the auth request and passes its
     * result straight through. If appAuth has no request, the callback is never called; appAuth
     * itself must be set.
     */
    public void requestAppInfo(String appID, final AsyncRESTRequestResponse asyncRESTRequestResponse)
    {
        if (appAuth.appAuthRESTRequest != null)
        {
            submittedAppID = appID;
            appAuth.appAuthRESTRequest.executeRESTRequest(new AsyncRESTRequestResponse()
            {
                @Override
                public void requestFinished(int responseCode, String responseCodeDescription, String response) {

                    asyncRESTRequestResponse.requestFinished(responseCode, responseCodeDescription, response);
                }
            });
        }
    }


    /**
     * Replaces <<GUID>> tokens with global values, then the <<MISystemUsername>>,
     * <<MISystemPassword>> and <<AppID>> tokens from preferences and submittedAppID. For example,
     * "id=<<g1>>&u=<<MISystemUsername>>", with g1 mapped to 7 and username ann, becomes
     * "id=7&u=ann". Tokens whose value is blank or unknown stay in the text. The input must not be
     * null.
     */
    public String convertTokenizedString(String stringWithTokens)
    {

        String modifiedString = stringWithTokens;
        // Global tokens are looked for only when app info is loaded and the text contains <<; the
        // three fixed tokens below are checked either way.
        if (currentAppInfo != null && stringWithTokens.contains("<<"))
        {
            for (MINGlobalCategory category : currentAppInfo.globalCategoriesArray)
            {
                for (MINGlobal global : category.globalFieldArray)
                {
                    String searchString = "<<" + global.globalGUID + ">>";
                    int subStringIndex = modifiedString.indexOf(searchString);

                    if (subStringIndex != -1)
                    {
                        String value = globalValuesDictionary.get(global.globalGUID);
                        if (!StringUtils.isNullOrBlank(value))
                        {
                            // replace swaps every occurrence of the token, not only the first one
                            // found by indexOf.
                            modifiedString = modifiedString.replace(searchString, value);
                        }
                    }
                }
            }
        }

        String searchString = "<<MISystemUsername>>";
        int subStringIndex = modifiedString.indexOf(searchString);

        if (subStringIndex != -1)
        {
            String value = preferences.getSharedInstance().getMiSystemUsername();
            if (!StringUtils.isNullOrBlank(value))
            {
                modifiedString = modifiedString.replace(searchString, value);
            }
        }

        searchString = "<<MISystemPassword>>";
        subStringIndex = modifiedString.indexOf(searchString);

        if (subStringIndex != -1)
        {
            String value = preferences.getSharedInstance().getMiSystemPassword();
            if (!StringUtils.isNullOrBlank(value))
            {
                modifiedString = modifiedString.replace(searchString, value);
            }
        }

        searchString = "<<AppID>>";
        subStringIndex = modifiedString.indexOf(searchString);

        if (subStringIndex != -1)
        {
            String value = submittedAppID;
            if (!StringUtils.isNullOrBlank(value))
            {
                modifiedString = modifiedString.replace(searchString, value);
            }
        }

        return modifiedString;
    }


    /**
     * Returns false at the first required global with a blank or missing value, and true
     * otherwise, including when no globals are defined.
     */
    public Boolean allRequiredGlobalsAreInitialized()
    {
        boolean bAllRequiredGlobalsInitialized = true;

        for ( MINGlobalCategory category : currentAppInfo.globalCategoriesArray )
        {
            for (MINGlobal global : category.globalFieldArray)
            {
                String globalValue = globalValuesDictionary.get( global.globalGUID );

                if ( global.globalIsRequired && StringUtils.isNullOrBlank(globalValue) )
                {
                    bAllRequiredGlobalsInitialized = false;
                    break;
                }
            }

            if ( ! bAllRequiredGlobalsInitialized )
                break;
        }
        return bAllRequiredGlobalsInitialized;
    }


    /**
     * Matches the GUID ignoring case and returns the first match, or null if none matches or the
     * GUID is null.
     */
    public MINRESTRequest getRESTRequestByGUID(String requestGUID)
    {
        MINRESTRequest currentRequest = null;
        for ( MINRESTRequest request : currentAppInfo.restRequestArray )
        {
            if ( request.requestGUID.equalsIgnoreCase(requestGUID) )
            {
                currentRequest = request;
                break;
            }
        }

        return currentRequest;
    }



    /**
     * Runs the app's user auth request, found by the GUID in app info, and passes its result
     * through; a missing GUID or unknown request is reported at once with code -1.
     */
    public void requestUserInfo(String username, String password, final AsyncRESTRequestResponse asyncRESTRequestResponse)
    {
        if ( currentAppInfo.restRequestGUIDForUserAuth != null && ! currentAppInfo.restRequestGUIDForUserAuth.isEmpty() )
        {
            MINRESTRequest userInfoRequest = getRESTRequestByGUID(currentAppInfo.restRequestGUIDForUserAuth);

            if ( userInfoRequest == null )
            {
                asyncRESTRequestResponse.requestFinished(-1, "Could not find REST request in appConfig.json for user authentication", null);
            }
            else
            {
                userInfoRequest.executeRESTRequest(new AsyncRESTRequestResponse()
                {
                    @Override
                    public void requestFinished(int responseCode, String responseCodeDescription, String response)
                    {
                        asyncRESTRequestResponse.requestFinished(responseCode, responseCodeDescription, response);
                    }
                });
            }
        }
        else
        {
            asyncRESTRequestResponse.requestFinished(-1, "No REST request GUID found in appConfig.json", null);
        }
    }


    /**
     * Like requestUserInfo but for the status check request; a null or unknown GUID ends in the -1
     * callback, since getRESTRequestByGUID then returns null.
     */
    public void checkUserStatus(final AsyncRESTRequestResponse asyncRESTRequestResponse)
    {
        MINRESTRequest userStatusCheckRequest = getRESTRequestByGUID(currentAppInfo.restRequestGUIDForUserStatusCheck);

        if ( userStatusCheckRequest == null )
        {
            Log.d(TAG, "checkUserStatus: Could not find REST request currentAppInfo.json: " + currentAppInfo.restRequestGUIDForUserStatusCheck);
            asyncRESTRequestResponse.requestFinished(-1, "No REST request GUID found in appConfig.json", null);
        }
        else
        {
            userStatusCheckRequest.executeRESTRequest(new AsyncRESTRequestResponse()
            {
                @Override
                public void requestFinished(int responseCode, String responseCodeDescription, String response)
                {
                    asyncRESTRequestResponse.requestFinished( responseCode, responseCodeDescription, response );
                }
            });
        }
    }

    //endregion Requests

    //region Third Party Libraries Support

    public void initializeAnalytics()
    {
        registerWithPartnerLibraries();
    }


    /**
     * Starts the analytics session once, using the Android ID from app info, and sets the flag
     * afterwards; without app info nothing happens, and a later call can try again.
     */
    public void registerWithPartnerLibraries()
    {
        if ( ! hasRegisteredWithPartnerLibraries && currentAppInfo != null )
        {
            {
                String flurryID = currentAppInfo.flurryID_Android;
                FlurryAgent.onStartSession(MINMainActivity.getSharedInstance(), flurryID);
                Log.d("Flurry - Start Session: ", flurryID);
            }

            setFlurryAndUrbanAirshipUsernameInfo();

            hasRegisteredWithPartnerLibraries = true;
        }
    }


    /**
     * Acts only after registration and with a non-blank saved username, setting that name as the
     * analytics user ID and the push alias.
     */
    public void setFlurryAndUrbanAirshipUsernameInfo()
    {
        if ( hasRegisteredWithPartnerLibraries )
        {
            String currentUsername = preferences.getSharedInstance().getMiSystemUsername();
            if (! StringUtils.isNullOrBlank(currentUsername))
            {
                FlurryAgent.setUserId(currentUsername);
                MINUrbanAirship.getSharedInstance().setAlias(currentUsername);
            }
        }
    }

    //endregion Third Party Libraries Support


    // Reset

    private static boolean deleteDataFiles(File path)
    {
        // Deletes a folder tree depth first and returns whether the top path itself was deleted; a
        // missing path returns false. When listFiles gives null, as for a plain file, it returns
        // true without deleting anything. Results of the inner deletes are ignored.
        if(path.exists())
        {
            File[] files = path.listFiles();
            if (files == null)
            {
                return true;
            }
            for(int i=0; i<files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    deleteDataFiles( files[i] );
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }


    /**
     * Sends a HEAD request and returns true only for HTTP 200; other codes are logged, and any
     * exception, such as a bad URL or no network, gives false. The call blocks, so it must run off
     * the main thread.
     */
    public boolean fileExistsOnWebServer(String URLName)
    {
        boolean bFileExists = false;

        try
        {

            // This setting is static and turns off redirect following for all later
            // HttpURLConnection instances in the process, so here a redirect counts as missing.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =  (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");

            int responseCode =  con.getResponseCode();

            if ( responseCode == HttpURLConnection.HTTP_OK )
                bFileExists = true;
            else
                Log.d(TAG, "Error in file verification: " + Integer.toString( responseCode ));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bFileExists;
    }

    /**
     * Finds the volumes whose albums hold this exact item object, compared by reference rather
     * than by GUID, and saves each such volume to the device.
     */
    public void changeToAlbumItem( MINAlbumItem changedAlbumItem )
    {
        for ( MINPageDefinition pageDefinition : currentPageArray )
        {
            MINVolume volume = pageDefinition.getVolume();

            if ( volume != null && volume.albumsArray != null )
            {
                boolean bMatchFound = false;

                for (MINAlbum album : volume.albumsArray)
                {
                    for (MINAlbumItem albumItem : album.albumItemsArray)
                    {
                        if ( albumItem == changedAlbumItem )
                        {
                            bMatchFound = true;
                            break;
                        }
                    }
                    if ( bMatchFound )
                        break;
                }
                if ( bMatchFound )
                    volume.writeToDevice();
            }
        }
    }

    /**
     * Searches the current pages' volumes in order and returns the first album item whose GUID
     * equals the argument, or null; the flag lets a match break out of all three loops.
     */
    public MINAlbumItem findAlbumItemByGUID( String albumItemGUID )
    {
        MINAlbumItem returnedAlbumItem = null;

        boolean bMatchFound = false;

        for ( MINPageDefinition pageDefinition : currentPageArray )
        {

            MINVolume volume = pageDefinition.getVolume();

            if ( volume != null && volume.albumsArray != null )
            {
                for (MINAlbum album : volume.albumsArray)
                {
                    for (MINAlbumItem albumItem : album.albumItemsArray)
                    {
                        if ( albumItem.itemGUID.equals( albumItemGUID ) )
                        {
                            bMatchFound = true;
                            returnedAlbumItem = albumItem;
                            break;
                        }
                    }
                    if ( bMatchFound )
                        break;
                }
                if ( bMatchFound )
                    break;
            }
        }

        return returnedAlbumItem;
    }

}
