/*
 * Holds one market's runtime state (version, assets zip name, visual elements, installed flag and
 * page definitions) and moves it between JSON, a JSON file on the device and a download from the
 * server. The constructor takes a MINMarketDefinition and, when the market's directory exists,
 * fills the fields through loadFromFileOnDevice, which parses the file and hands the result to
 * fromDictionary; writeToDevice runs the reverse path through toDictionary. loadFromFileOnServer
 * registers the object on the default EventBus and queues a download job tagged with a fresh UUID.
 * The two onEventMainThread handlers forward only events carrying that UUID to the delegate, and
 * unregister once the download finishes. uninstallMarket deletes the market directory and rewrites
 * the JSON file with the flag cleared.
 */
package com.eltatia.common;

import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINMarket
{
    /**
     * getClass() is the runtime class, so a subclass gets its own simple name here.
     */
    private final String TAG = this.getClass().getSimpleName();

    public int marketVersion;
    public String marketAssetsZipFile;
    public MINMarketVisualElements marketVisualElements;

    public MINMarketDefinition marketDefinition;
    public boolean marketIsInstalled;
    public ArrayList<MINPageDefinition> pageArray = new ArrayList<MINPageDefinition>();

    /**
     * Id of the job queued by the latest loadFromFileOnServer call; the event handlers compare
     * against it. While it is still null, equals never matches, so every event is ignored.
     */
    private UUID jobGUID;

    /**
     * Receives the progress and completion callbacks for the download; set by
     * loadFromFileOnServer.
     */
    protected JobFileDownloadResponse delegate;
    /**
     * Job manager taken from the main activity in the constructor; loadFromFileOnServer queues its
     * download job on it.
     */
    public JobManager miscUseFileDownloadJobManager;

    /**
     * Keys of the market JSON document, shared by toDictionary and fromDictionary.
     */
    public static final String kMarketVersion	        =	"MarketVersion";
    public static final String kMarketAssetsZipFile     =   "MarketAssetsZipFile";
    public static final String kMarketVisualElements    =   "MarketVisualElements";
    public static final String kMarketIsInstalled       =   "MarketIsInstalled";
    public static final String kMarketPages             =   "MarketPages";
    public static final String kMarketContent           =   "marketContent";
    public static final String kMarketCustomContent     =   "marketCustomContent";
    public static final String kMarketAssets            =   "marketAssets";

    // -------------------------------------------------
    // Constructor
    // -------------------------------------------------
    public MINMarket(MINMarketDefinition currentMarketDefinition, String appID)
    {
        // Save off an instance of the details for the particular market
        this.marketDefinition = currentMarketDefinition;
        // Starts as not installed; only a successful load below can change it, to the flag stored
        // in the JSON file.
        marketIsInstalled = false;

        MINAppConfiguration currentAppConfig = MINAppConfiguration.getSharedInstance();

        // Find out if the directory exists for the market
        File appDirFile = new File(currentAppConfig.rootDirectoryOnDevice, appID);
        // Market directory is rootDirectoryOnDevice/appID/marketModifier, and its presence decides
        // whether to load. For example, modifier "shop" under app "A1" is looked up at
        // root/A1/shop.
        File marketDirFile = new File(appDirFile, currentMarketDefinition.marketModifier);

        // If this directory exists - meaning the market has been installed

        if (marketDirFile.isDirectory())
        {
            // Read in the market JSON file into a JSON Object
            File marketJSONFile = new File(currentAppConfig.appDirectoryOnDevice, currentMarketDefinition.marketJSONFileName);
            // The JSON file lives in appDirectoryOnDevice, not in the market directory. A missing
            // or unparsable file leaves the defaults (version 0, null strings, empty page list),
            // and the constructor carries on whatever the load returns.
            this.loadFromFileOnDevice(marketJSONFile.getPath());
        }

        // Set after loading, which does not need it; this line dereferences the main activity's
        // shared instance.
        miscUseFileDownloadJobManager = MINMainActivity.getSharedInstance().miscUseFileDownloadJobManager;
    }

    // -------------------------------------------------
    // -------------------------------------------------
    public JSONObject toDictionary()
    {
    	// Builds the object that fromDictionary reads back. On any JSONException the whole result
    	// becomes null, which writeToDevice treats as nothing to write.
    	JSONObject result = new JSONObject();
    	
    	JSONObject json = null;
        try
        {
            // Keys in the Market object
            // MarketVersion
            // MarketAssetsZipFile
            // MarketIsInstalled
            // MarketVisualElements
            // MarketPages
            result.put(kMarketVersion, this.marketVersion);
            result.put(kMarketAssetsZipFile, this.marketAssetsZipFile);
            result.put(kMarketIsInstalled, this.marketIsInstalled);

            // Each page serialises itself through its own toDictionary; this local shadows the
            // field only inside the try block.
            JSONArray pageArray = new JSONArray();

            for (MINPageDefinition page: this.pageArray)
            {
                pageArray.put(page.toDictionary());
            }

            result.put(kMarketPages, pageArray);

            // Visual elements are added only when their toDictionary returns non-null, so this key
            // can be absent from the output.
            json = marketVisualElements.toDictionary();

            if (json != null)
                result.put(kMarketVisualElements, json);
        }
        catch (JSONException ex)
        {
            result = null;
            ex.printStackTrace();
        }
    	
    	return result;
    }
    
    // -------------------------------------------------
    // -------------------------------------------------
    public boolean fromDictionary(JSONObject aDict)
    {
    	// True only when both the pages array and the visual elements object are present. The
    	// scalar keys use opt getters, so missing ones become 0, an empty string or false without
    	// failing.
    	boolean result = false;

        try
        {
            // Keys in the Market object
            // MarketVersion
            // MarketAssetsZipFile
            // MarketIsInstalled
            // MarketVisualElements
            // MarketPages

            // Get values from the JSON Object
            this.marketVersion = aDict.optInt(MINMarket.kMarketVersion);
            this.marketAssetsZipFile = aDict.optString(MINMarket.kMarketAssetsZipFile);
            this.marketIsInstalled = aDict.optBoolean(MINMarket.kMarketIsInstalled);

            // JSONArray of pages
            pageArray = new ArrayList<MINPageDefinition>();
            // getJSONArray throws when the key is missing or not an array, which jumps to the
            // catch with the result still false.
            JSONArray jsonPageArray = aDict.getJSONArray(MINMarket.kMarketPages);
            for (int i=0; i<jsonPageArray.length(); i++)
                pageArray.add(new MINPageDefinition(jsonPageArray.getJSONObject(i)));

            // Visual Elements
            JSONObject jsonVisualElements = aDict.getJSONObject(MINMarket.kMarketVisualElements);
            this.marketVisualElements = new MINMarketVisualElements(jsonVisualElements);

            result = true;
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }

    	return result;
    }

    // -------------------------------------------------
    // -------------------------------------------------
    public void loadFromFileOnServer(JobFileDownloadResponse delegate)
    {
        // Registers before the job is queued, so events the job posts find a subscriber; the
        // matching unregister is in the finished handler.
        EventBus.getDefault().register(this);
        this.delegate = delegate;

        // The same zip file name is used on both sides: the server copy under the current app
        // directory on the server, the local copy in the app directory on the device.
        File marketZipFileOnServer = new File(MINPreferences.getSharedInstance().getCurrentAppDirOnServer(),
                marketDefinition.marketZipFileName);
        File marketZipFileOnDevice = new File(MINAppConfiguration.getSharedInstance().appDirectoryOnDevice,
                marketDefinition.marketZipFileName);

        String path2Server = MINFileUtils.getStringFromHTTPAddress(marketZipFileOnServer);
        String path2Device = marketZipFileOnDevice.getAbsolutePath();

        // A fresh id for each call. After a second call, only the newer job's events reach the
        // delegate.
        this.jobGUID = UUID.randomUUID();
        miscUseFileDownloadJobManager.addJobInBackground(new MINDownloadFileJob(this.jobGUID, "",
                marketDefinition.marketZipFileName, path2Server, path2Device));
    }

    // -------------------------------------------------
    // Uninstalls the current market
    // Removes the market directory from the device and saves the updated market JSON file
    // -------------------------------------------------
    public boolean uninstallMarket()
    {
        MINAppConfiguration currentAppConfig = MINAppConfiguration.getSharedInstance();

        // Uninstall the market - first, delete the directory for the market
        String marketDirOnDeviceString = MINFileUtils.stringByDeletingPathExtension(marketDefinition.marketJSONFileName);
        marketDirOnDeviceString = MINFileUtils.stringByAppendingPathComponent(currentAppConfig.appDirectoryOnDevice, marketDirOnDeviceString);
        File fileMarketDirOnDevice = new File(marketDirOnDeviceString);

        // When no such directory exists, nothing changes and the current flag is returned as it
        // is.
        if (fileMarketDirOnDevice.isDirectory())
        {
            try {
                // If deleting throws, neither the flag nor the JSON file is changed, and the
                // method returns the flag as it was.
                FileUtils.deleteDirectory(fileMarketDirOnDevice);
                this.marketIsInstalled = false;
                // Persists the cleared flag so that a later load of the JSON file sees it; the
                // result of the write is not checked here.
                this.writeToDevice();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Return the status of the install flag
        return this.marketIsInstalled;
    }

    // -------------------------------------------------
    // -------------------------------------------------
    public boolean loadFromFileOnDevice(String filenameWithPath)
    {
        // Returns false when the file is absent, when its text is not a JSON object, or when
        // fromDictionary rejects it.
        boolean loadSuccessful = false;

        File currentFile = new File(filenameWithPath);

        if(currentFile.exists())
        {
            // Read the file into a string
            String jsonString = LoadData.GetFileAsString(currentFile);
            try
            {
                // Convert the JSON string to a JSONObject
                JSONObject rootJsonObject = new JSONObject(jsonString);

                loadSuccessful = fromDictionary(rootJsonObject);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return loadSuccessful;
    }

    // -------------------------------------------------
    // -------------------------------------------------
    public boolean writeToDevice()
    {
        boolean writeSuccessful = false;

        // Returns false when serialising yields null or when writing throws; each call rewrites
        // the whole file.
        JSONObject marketJSONObject = this.toDictionary();
        if (marketJSONObject != null)
        {
            try
            {
                MINAppConfiguration currentAppConfig = MINAppConfiguration.getSharedInstance();

                // Write the JSON Object to the correct filename on the application directory on the device
                File outputFile = new File(currentAppConfig.appDirectoryOnDevice,
                        marketDefinition.marketJSONFileName);
                // FileWriter replaces any existing file and encodes with the platform default
                // charset.
                FileWriter fileWriter = new FileWriter(outputFile);
                fileWriter.write(marketJSONObject.toString());
                fileWriter.flush();
                fileWriter.close();

                // Done, return true if the file exists
                writeSuccessful = outputFile.exists();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        return writeSuccessful;
    }

    // -------------------------------------------------
    // -------------------------------------------------
    public void onEventMainThread(EventFileDownloadProgress event)
    {
        // Progress events for other download jobs on the shared bus are ignored; matching ones are
        // forwarded on the main thread.
        if (event.downloadFileJob.jobGUID.equals(this.jobGUID))
            delegate.fileDownloadProgress(event.downloadFileJob);
    }

    // -------------------------------------------------
// -------------------------------------------------
    public void onEventMainThread(EventFileDownloadFinished event)
    {
        // Only the finish of this object's current job ends the subscription. After that, no more
        // events reach this object until another download is started.
        if (event.downloadFileJob.jobGUID.equals(this.jobGUID))
        {
            delegate.fileDownloadFinished(event.downloadFileJob);
            EventBus.getDefault().unregister(this);
        }
    }
}
