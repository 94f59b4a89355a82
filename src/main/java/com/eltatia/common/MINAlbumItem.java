/*
 * Holds one album entry's metadata and converts it to and from JSON. The metadata covers names
 * with per-language translations, local and server file locations, type, version, and download and
 * library status. fromDictionary and toDictionary are the two directions of that conversion, and
 * other members lean on them: the copy constructor rebuilds map data through its dictionary form,
 * and copyAlbumItemMetaData round-trips the whole source item through JSON. Local files are
 * resolved against the shared MINAppConfiguration's content or custom-content directory, chosen by
 * itemCustomContent. The server file URL is blanked for several types by its setter, which reads
 * itemType and itemCustomContent and so needs both set first.
 */
package com.eltatia.common;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.BrinoRa.BrinoRaMetadata;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MINAlbumItem {
    //____________________________________________________________________
    private final String TAG = this.getClass().getSimpleName();

    //________________________________________________________________________________
    // Download Status of MINAlbumItem's Thumb or FileContent
    public static final int kDownloadStatus_None = 0;
    public static final int kDownloadStatus_Queued = 1;
    public static final int kDownloadStatus_Downloading = 2;
    public static final int kDownloadStatus_Not_Downloaded = 3;
    public static final int kDownloadStatus_Downloaded = 4;

    /**
     * volatile makes a status written on one thread visible to others that read it; it holds one
     * of the kDownloadStatus_ values and is 0 (None) until set.
     */
    public volatile int downloadStatus;
    /**
     * Not written by toDictionary and not copied by the copy constructor, so it stays local to
     * this instance.
     */
    public UUID jobGUID;

    //____________________________________________________________________
    // Keys to save attributes of this album item
    public static final String kItemGUID = "ItemGUID";
    public static final String kItemURL = "ItemURL";
    public static final String kItemThumbnailURL = "ItemThumbnailURL";
    public static final String kItemFileName = "ItemFileName";
    public static final String kItemFileIsLocal = "ItemFileIsLocal";
    public static final String kItemThumbnailImageName = "ItemThumbnailImageName";
    public static final String kItemThumbnailImageIsLocal = "ItemThumbnailImageIsLocal";
    public static final String kItemCreationDate = "ItemCreationDate";
    public static final String kItemLastModificationDate = "ItemLastModificationDate";
    public static final String kItemType = "ItemType";
    public static final String kItemDownloadedFileSuccessfully = "ItemDownloadedFileSuccessfully";
    public static final String kItemDownloadedThumbnailSuccessfully = "ItemDownloadedThumbnailSuccessfully";
    public static final String kItemVersion = "ItemVersion";
    public static final String kItemFileURLOnServer = "ItemFileURLOnServer";
    public static final String kItemThumbURLOnServer = "ItemThumbURLOnServer";
    public static final String kItemHTML_FileName = "ItemHTML_FileName";
    public static final String kItemHTML_URL = "ItemHTML_URL";
    public static final String kItemCustomContent = "ItemCustomContent";
    public static final String kItemDownloadAlways = "ItemDownloadAlways";
    /**
     * Key of the nested map-data object, written only when mapData is non-null.
     */
    public static final String kMappingFields = "MappingFields";
    
    /**
     * Both translation keys hold nested objects that map a language code to text; toDictionary
     * always writes them, even when empty.
     */
    public static final String kItemNameTranslations = "ItemNameTranslations";
    public static final String kItemDescriptionTranslations = "ItemDescriptionTranslations";

    //____________________________________________________________________
    // Possible values of item type
    public static final String kTYPE_PHOTO = "TYPE_PHOTO";
    public static final String kTYPE_AUDIO = "TYPE_AUDIO";
    public static final String kTYPE_VIDEO = "TYPE_VIDEO";
    public static final String kTYPE_PDF = "TYPE_PDF";
    public static final String kTYPE_WORD = "TYPE_WORD";
    public static final String kTYPE_POWERPOINT = "TYPE_POWERPOINT";
    public static final String kTYPE_HTML = "TYPE_HTML";
    public static final String kTYPE_EXCEL = "TYPE_EXCEL";
    public static final String kTYPE_WHITEBOARD = "TYPE_WHITEBOARD";
    public static final String kTYPE_NAVIGATE_TO_PAGE = "TYPE_NAVIGATE_TO_PAGE";
    public static final String kTYPE_SHORTCUT = "TYPE_SHORTCUT";
    public static final String kTYPE_DUMMY = "TYPE_DUMMY";
    public static final String kTYPE_MAP = "TYPE_MAP";
    
    //____________________________________________________________________
    // Possible Item Library Status
    public static final int kLibraryStatus_Unknown = 0;
    public static final int kLibraryStatus_NewItem = 1;
    public static final int kLibraryStatus_Duplicate = 2;
    public static final int kLibraryStatus_NewerVersionAvailable = 3;
    public static final int kLibraryStatus_Delete = 4;

    public static final String kLibraryStatus = "LibraryStatus";
    /**
     * fromDictionary falls back to kLibraryStatus_Unknown when the key is absent.
     */
    public int itemLibraryStatus;                           // one of the kLibraryStatus values defined in this class
    /**
     * Keyed by language code; setItemName and the edit dialog write the current language's entry,
     * and toDictionary emits every entry.
     */
    public Map<String, String> itemNameTranslationDictionary = new HashMap<String, String>();
    public Map<String, String> itemDescriptionTranslationDictionary = new HashMap<String, String>();

    //____________________________________________________________________
    // Properties
    public String itemGUID;                                 // GUID of album item
    /**
     * Private so that changes made through setItemName also reach the translation dictionary;
     * fromDictionary assigns it from the translations instead.
     */
    private String itemName;
    public String itemURL;
    public String itemThumbnailURL;
    public String itemDescription;
    public String itemThumbnailImageName;                   // Clean only the name of the thumbnail file stored locally
    public boolean itemThumbnailImageIsLocal;
    public String itemFileName;                             // Clean only the name of the content file stored locally
    public boolean itemFileIsLocal;
    public String itemCreationDate;
    public String itemLastModificationDate;
    public String itemType;                                 // One of the kTYPE_ strings defined in this class
    public boolean itemDownloadedFileSuccessfully;
    public boolean itemDownloadedThumbnailSuccessfully;
    public int itemVersion;                                  // Version of the album item
    public boolean itemCustomContent;                       // If True, album item files are taken from the custom content directory

    private String itemFileURLOnServer;   // "" if custom content or HTML, Map, Shortcut, Whiteboard or NavigateTo type
    public String itemThumbURLOnServer;
    public String itemHTML_FileName;
    public String itemHTML_URL;

    public boolean itemDownloadAlways;
    
    /**
     * Null unless the JSON carried MappingFields; copies get a new MINMapData rebuilt from its
     * dictionary form.
     */
    public MINMapData mapData;
    /**
     * Filled only when the JSON has a nested metadata object under its key; the copy constructor
     * does not carry it over.
     */
    public BrinoRaMetadata dropboxMetadata;

    //_____________________________________________________________________
    // init default
    public MINAlbumItem()
    {
        Log.d(TAG, "Default constructor");
        // Gives a new item its own random GUID; loading later through fromDictionary replaces it
        // with the JSON value.
        itemGUID = java.util.UUID.randomUUID().toString();

    }

    /**
     * Field-by-field copy. The translation maps are copied into new HashMaps, so edits to one
     * item's translations do not show in the other. mapData becomes a new MINMapData rebuilt from
     * the source's dictionary. downloadStatus, jobGUID and the BrinoRaMetadata field keep their
     * defaults.
     */
    public MINAlbumItem(MINAlbumItem item)
    {
        itemGUID = item.itemGUID;
        itemName = item.itemName;
        itemURL = item.itemURL;
        itemThumbnailURL = item.itemThumbnailURL;
        itemDescription = item.itemDescription;
        itemThumbnailImageName = item.itemThumbnailImageName;
        itemThumbnailImageIsLocal = item.itemThumbnailImageIsLocal;
        itemFileName = item.itemFileName;
        itemFileIsLocal = item.itemFileIsLocal;
        itemCreationDate = item.itemCreationDate;
        itemLastModificationDate = item.itemLastModificationDate;
        itemType = item.itemType;
        itemDownloadedFileSuccessfully = item.itemDownloadedFileSuccessfully;
        itemDownloadedThumbnailSuccessfully = item.itemDownloadedThumbnailSuccessfully;
        itemVersion = item.itemVersion;
        itemFileURLOnServer = item.itemFileURLOnServer;
        itemThumbURLOnServer = item.itemThumbURLOnServer;
        itemHTML_FileName = item.itemHTML_FileName;
        itemHTML_URL = item.itemHTML_URL;
        itemCustomContent = item.itemCustomContent;
        itemDownloadAlways = item.itemDownloadAlways;
        itemLibraryStatus = item.itemLibraryStatus;

        itemNameTranslationDictionary = new HashMap<String, String>(item.itemNameTranslationDictionary);
        itemDescriptionTranslationDictionary = new HashMap<String, String>(item.itemDescriptionTranslationDictionary);

        if (item.mapData != null)
        {
            JSONObject jsonObject = item.mapData.toDictionary();
            mapData = new MINMapData(jsonObject);
        }
    }



    //_____________________________________________________________________
    // Web album item init with basic info
    public MINAlbumItem(String itemName, String pathToFile, String pathToThumb, String type) {
        // Builds an item for files already on the device: the thumbnail is marked local and both
        // download flags start true. Only bare names go into the file-name fields, so a path like
        // /a/b/photo.jpg gives itemFileName photo.jpg while itemURL keeps the full path. type must
        // be non-null, since it is compared below.
        itemGUID = java.util.UUID.randomUUID().toString();
        // The field initializers have already created the translation map, so the name lands there
        // under the current language code.
        setItemName(itemName);
        // A null or blank file path leaves itemFileName null.
        if (!StringUtils.isNullOrBlank(pathToFile))
        {
            itemFileName = FilenameUtils.getName(pathToFile);
        }
        itemThumbnailImageName = FilenameUtils.getName(pathToThumb);
        itemThumbnailImageIsLocal = true;
        itemDownloadedFileSuccessfully = true;
        itemDownloadedThumbnailSuccessfully = true;
        itemURL = pathToFile;
        itemThumbnailURL = pathToThumb;
        itemType = type;
        // For these three types, both dates are stamped with the current time as Date.toString()
        // text.
        if (type.equalsIgnoreCase(kTYPE_WHITEBOARD) || type.equalsIgnoreCase(kTYPE_SHORTCUT) || type.equalsIgnoreCase(kTYPE_NAVIGATE_TO_PAGE))
        {
            Date now = new Date();
            itemCreationDate = now.toString();
            itemLastModificationDate = now.toString();
            itemDownloadedFileSuccessfully = true;
            itemDownloadedThumbnailSuccessfully = true;
        }
    }


    //_____________________________________________________________________
    // Json album item init
    public MINAlbumItem(JSONObject responseObject) throws JSONException
    {
        // Assign a new GUID before loading the json object
        itemGUID = java.util.UUID.randomUUID().toString();
        // Declared to throw JSONException, yet fromDictionary has no throws clause and catches
        // every getJSONObject failure itself.
        fromDictionary(responseObject);
    }

    //_____________________________________________________________________
    // Load object info from a dictionary / json object
    public void fromDictionary(JSONObject responseObject) {
        // Used only to build a default server file URL below.
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        // Read all the different keys of this object
        itemGUID = responseObject.optString(kItemGUID);
        itemURL = responseObject.optString(kItemURL);
        itemThumbnailURL = responseObject.optString(kItemThumbnailURL);
        itemThumbnailImageName = responseObject.optString(kItemThumbnailImageName);
        itemThumbnailImageIsLocal = responseObject.optBoolean(kItemThumbnailImageIsLocal);
        itemFileName = responseObject.optString(kItemFileName);
        itemFileIsLocal = responseObject.optBoolean(kItemFileIsLocal);
        itemCreationDate = responseObject.optString(kItemCreationDate);
        itemLastModificationDate = responseObject.optString(kItemLastModificationDate);
        itemType = responseObject.optString(kItemType);
        itemDownloadedFileSuccessfully = responseObject.optBoolean(kItemDownloadedFileSuccessfully);
        itemDownloadedThumbnailSuccessfully = responseObject.optBoolean(kItemDownloadedThumbnailSuccessfully);
        itemVersion = responseObject.optInt(kItemVersion);
        itemFileURLOnServer = responseObject.optString(kItemFileURLOnServer);
        itemThumbURLOnServer = responseObject.optString(kItemThumbURLOnServer);
        itemHTML_FileName = responseObject.optString(kItemHTML_FileName);
        itemHTML_URL = responseObject.optString(kItemHTML_URL);
        itemCustomContent = responseObject.optBoolean(kItemCustomContent);
        itemDownloadAlways = responseObject.optBoolean(kItemDownloadAlways);

        itemLibraryStatus = responseObject.optInt(kLibraryStatus, kLibraryStatus_Unknown);

        try{
            // getJSONObject throws when the key is missing or not an object. The empty catch then
            // leaves itemName and its dictionary as they were.
            JSONObject translations = responseObject.getJSONObject(kItemNameTranslations);
            itemName = MINLocalizationUtils.getTranslatedName(translations, itemNameTranslationDictionary);
        }catch (JSONException e){}
        try{
            JSONObject translations = responseObject.getJSONObject(kItemDescriptionTranslations);
            itemDescription = MINLocalizationUtils.getTranslatedName(translations, itemDescriptionTranslationDictionary);
        }catch (JSONException e){}

        // This has to run after itemType and itemCustomContent are read, because the setter uses
        // them. For a non-custom item with no server URL in the JSON, the URL is built from the
        // market's server content path and itemFileName. The setter still blanks it for HTML, map,
        // navigate, shortcut and whiteboard types. A URL present in the JSON is kept as given,
        // without that type check.
        if (!itemCustomContent && (itemFileURLOnServer == null || itemFileURLOnServer.length() == 0)) {
            setItemFileURLOnServer(MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnServer, itemFileName));
        }

        // Both download flags are forced true for these four types, whatever the JSON stored.
        if (itemType.equalsIgnoreCase(kTYPE_WHITEBOARD) || itemType.equalsIgnoreCase(kTYPE_NAVIGATE_TO_PAGE) || itemType.equalsIgnoreCase(kTYPE_SHORTCUT) || itemType.equalsIgnoreCase(kTYPE_MAP))
        {
            itemDownloadedFileSuccessfully = true;
            itemDownloadedThumbnailSuccessfully = true;
        }
        try {
            // A missing MappingFields key throws and is swallowed, leaving mapData as it was; a
            // caller that wants it cleared must null it first, as copyAlbumItemMetaData does.
            JSONObject mappingInfo = responseObject.getJSONObject(kMappingFields);
            if (mappingInfo != null) {
                mapData = new MINMapData(mappingInfo, itemGUID);
            }
        }catch(JSONException E){}
        try{
            // Same handling as map data: without the key, the existing metadata object stays in
            // place.
            JSONObject dropboxInfo = responseObject.getJSONObject("DropboxMetadata");
            if (dropboxInfo != null)
            {
                dropboxMetadata = new BrinoRaMetadata(dropboxInfo);
            }
        }catch(JSONException E){}
    }

    //_____________________________________________________________________
    // Save object to a dictionary / json object
    public JSONObject toDictionary() throws JSONException
    {
        // org.json's put drops the key when the value is null, so an unset string field such as
        // itemHTML_URL is left out and read back by fromDictionary as an empty string.
        JSONObject responseObject = new JSONObject();

        // Insert all the different keys of this object
        responseObject.put(kItemGUID, itemGUID);
        responseObject.put(kItemURL, itemURL);
        responseObject.put(kItemThumbnailURL, itemThumbnailURL);
        responseObject.put(kItemThumbnailImageName, itemThumbnailImageName);
        responseObject.put(kItemThumbnailImageIsLocal, itemThumbnailImageIsLocal);
        responseObject.put(kItemFileName, itemFileName);
        responseObject.put(kItemFileIsLocal, itemFileIsLocal);
        responseObject.put(kItemCreationDate, itemCreationDate);
        responseObject.put(kItemLastModificationDate, itemLastModificationDate);
        responseObject.put(kItemType, itemType);
        responseObject.put(kItemDownloadedFileSuccessfully, itemDownloadedFileSuccessfully);
        responseObject.put(kItemDownloadedThumbnailSuccessfully, itemDownloadedThumbnailSuccessfully);
        responseObject.put(kItemVersion, itemVersion);
        responseObject.put(kItemFileURLOnServer, itemFileURLOnServer);
        responseObject.put(kItemThumbURLOnServer, itemThumbURLOnServer);
        responseObject.put(kItemHTML_FileName, itemHTML_FileName);
        responseObject.put(kItemHTML_URL, itemHTML_URL);
        responseObject.put(kItemCustomContent, itemCustomContent);
        responseObject.put(kItemDownloadAlways, itemDownloadAlways);

        responseObject.put(kLibraryStatus, itemLibraryStatus);

        // Name translations are written as a nested object from language code to text, present
        // even when the map is empty.
        JSONObject translations = new JSONObject();
        Iterator it = itemNameTranslationDictionary.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry pairs = (Map.Entry)it.next();
            String key = (String)pairs.getKey();
            String value = (String)pairs.getValue();
            translations.put(key, value);
        }
        responseObject.put(kItemNameTranslations, translations);

        // The iterator is reused for the description map, written the same way.
        translations = new JSONObject();
        it = itemDescriptionTranslationDictionary.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            String key = (String)pairs.getKey();
            String value = (String)pairs.getValue();
            translations.put(key, value);
        }
        responseObject.put(kItemDescriptionTranslations, translations);

        // Optional objects are written only when set, which matches fromDictionary's tolerance of
        // their absence.
        if (mapData != null)
        {
            JSONObject mappingInfo = mapData.toDictionary();
            responseObject.put(kMappingFields, mappingInfo);
        }
        if (dropboxMetadata != null) {
            JSONObject dropboxInfo = dropboxMetadata.toDictionary();
            responseObject.put("DropboxMetadata", dropboxInfo);
        }
        return responseObject;
    }

    //____________________________________________________________________
    // Copy Meta Data of a given album item into this album item
    public void copyAlbumItemMetaData(MINAlbumItem fromAlbumItem)
    {
        // The JSON round trip copies every serialized field, GUID included, and rebuilds mapData
        // and the metadata object as new instances. Only toDictionary throws the checked
        // exception, and it does so before anything here changes, so on failure this item is left
        // as it was.
        try {
            JSONObject itemJsonObject = fromAlbumItem.toDictionary();
            // fromDictionary sets these only when the source has them.
            this.mapData = null;
            this.dropboxMetadata = null;
            this.fromDictionary(itemJsonObject);
            itemLibraryStatus = fromAlbumItem.itemLibraryStatus;
            // downloadStatus is not part of the JSON, so it is copied directly.
            this.downloadStatus = fromAlbumItem.downloadStatus;

        }catch(JSONException E) {}

    }

    //_________________________________________________________________________
    // Return the file for a given item
    public File getFile()
    {
        // The directory is read from the shared configuration at each call, so the same item
        // resolves to another path once the current market changes. The file is not checked for
        // existence.
        File albumItemFile = null;
        if (this.itemCustomContent)
        {
            albumItemFile = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, this.itemFileName);
        }else   {
            albumItemFile = new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, this.itemFileName);
        }
        return albumItemFile;
    }

    //_________________________________________________________________________
    // Return the thumb for a given album item
    public File getThumbnail()  {
        // Same directory choice as getFile, applied to the thumbnail name.
        File albumItemFile = null;
        if (this.itemCustomContent)
        {
            albumItemFile = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, this.itemThumbnailImageName);
        }else{
            albumItemFile = new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, this.itemThumbnailImageName);
        }
        return albumItemFile;
    }

    //_________________________________________________________________________
    // Return the thumb drawable for a given album item
    public Drawable getThumbnailDrawable()  {
        // Resolves the same path as getThumbnail, then loads it through
        // Utils.GetDrawableWithDefaultSize.
        File albumItemFile = null;
        if (this.itemCustomContent == false)
        {
            albumItemFile = new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, this.itemThumbnailImageName);
        }else{
            albumItemFile = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, this.itemThumbnailImageName);
        }
        Drawable thumbnailDrawable = null;
        if (albumItemFile != null)
        {
            thumbnailDrawable = Utils.getSharedInstance().GetDrawableWithDefaultSize(albumItemFile);
        }
        return thumbnailDrawable;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
        // Only the current language's entry is replaced; entries for other language codes stay
        // untouched.
        itemNameTranslationDictionary.put(MINAppConfiguration.getSharedInstance().languageCode,this.itemName);
    }

    public String getItemFileURLOnServer() {
        return itemFileURLOnServer;
    }

    public void setItemFileURLOnServer(String itemFileURLOnServer) {
        // The URL is stored only for non-custom items whose type is not HTML, map,
        // navigate-to-page, shortcut or whiteboard; any other item stores an empty string. For
        // example, a TYPE_PDF item keeps the given URL and a TYPE_HTML item gets an empty one. The
        // comparison is case-sensitive, unlike the equalsIgnoreCase checks elsewhere, and itemType
        // must be non-null.
        if (!itemCustomContent && !itemType.equals(kTYPE_HTML) && !itemType.equals(kTYPE_MAP) && !itemType.equals(kTYPE_NAVIGATE_TO_PAGE) &&
                !itemType.equals(kTYPE_SHORTCUT) && !itemType.equals(kTYPE_WHITEBOARD))
        {
            this.itemFileURLOnServer = itemFileURLOnServer;
        } else {
            this.itemFileURLOnServer = "";
        }
    }

}
