/*
 * Holds one page's metadata as read from a JSON page entry, and writes it back under the same keys
 * through toDictionary. Paths to the page's config and image files are built from the shared
 * MINAppConfiguration's current market directories. downloadPageDef copies both files from the
 * server market directory into the device market directory. The parsed config file is kept as a
 * MINVolume, built on the first getVolume call and cached until setVolume replaces it.
 */
package com.eltatia.common;

import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MINPageDefinition {

	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * JSON keys read by fromDictionary and written by toDictionary, so changing one changes both
	 * formats at once.
	 */
	public static final String kPageGUID = "PageGUID";
	public static final String kPageVersion = "PageVersion";
	public static final String kPageNameTranslations = "PageNameTranslations";
	public static final String kPageDescriptionTranslations = "PageDescriptionTranslations";
	public static final String kPageImageName = "PageImageName";
	public static final String kPageType = "PageType";
	public static final String kPageConfigFileName = "PageConfigFileName";

	public static final String kPages = "Pages";

	// View types
	public static final String kTwitterView = "TwitterView";
	public static final String kRSSView = "RSSFeedView";
	public static final String kHTMLView = "HTMLView";
	public static final String kGridView = "GridView";
	public static final String kWebView = "WebView";
	public static final String kMappingView = "MappingView";

	public static final String ARG_ITEM_ID = "item_id";	
	
	
	public String pageGUID;
	public int pageVersion;
	public String pageName;
	public String pageDescription;
	public String pageImageName;
	public String pageType;
	public String pageConfigFileName;
	public Map<String, String> pageNameTranslationDictionary;
	public Map<String, String> pageDescriptionTranslationDictionary;
	private MINVolume volume;
	public boolean downloadedConfigFileSuccessfully;
	public boolean downloadedThumbnailSuccessfully;

	// Does this need to be a weak reference
	public WeakReference<Fragment> weakFragment;
	
	/**
	 * Both constructors create the translation maps, which toDictionary iterates and
	 * copyMetaDataFromPageDef copies, so they are non-null on a new instance.
	 */
	public MINPageDefinition() {
		this.pageNameTranslationDictionary = new HashMap<String, String>();
		this.pageDescriptionTranslationDictionary = new HashMap<String, String>();		
	}

	public MINPageDefinition(JSONObject pageDefinition) {
		this.pageNameTranslationDictionary = new HashMap<String, String>();
		this.pageDescriptionTranslationDictionary = new HashMap<String, String>();		
		this.fromDictionary(pageDefinition);
	}

	/**
	 * Missing scalar keys do not fail: optString yields an empty string and optInt yields 0, so a
	 * missing PageVersion reads as version 0. The download flags are reset to false on every call,
	 * and the method always returns true.
	 */
	public boolean fromDictionary(JSONObject dictionary) {
		MINAppConfiguration config = MINAppConfiguration.getSharedInstance();
		
		this.pageGUID = dictionary.optString(MINPageDefinition.kPageGUID);
		this.pageVersion = dictionary.optInt(MINPageDefinition.kPageVersion);
		this.pageImageName = dictionary.optString(MINPageDefinition.kPageImageName);
		this.pageType = dictionary.optString(MINPageDefinition.kPageType);
		this.pageConfigFileName = dictionary.optString(MINPageDefinition.kPageConfigFileName);
		
		// Initialize these to false
		this.downloadedConfigFileSuccessfully = false;
		this.downloadedThumbnailSuccessfully = false;
		
		// Do we have a translation for this page name?
		JSONObject jsonDictionary;
		// A missing or non-object translations entry throws JSONException, which is swallowed and
		// leaves pageName as it was (null on a new instance). Otherwise the translations object
		// and this instance's map go to MINLocalizationUtils.getTranslatedName, whose result
		// becomes pageName.
		try {
			jsonDictionary = dictionary.getJSONObject(MINPageDefinition.kPageNameTranslations);
			this.pageName =  MINLocalizationUtils.getTranslatedName(jsonDictionary, this.pageNameTranslationDictionary);
		} catch (JSONException e) {			
			// Don't care about this error
		}
		
		// Do we have a translation for this page description?
		try {
			// Same handling as the name: when the entry is absent, pageDescription keeps its
			// previous value.
			jsonDictionary = dictionary
					.getJSONObject(MINPageDefinition.kPageDescriptionTranslations);
			this.pageDescription = MINLocalizationUtils.getTranslatedName(jsonDictionary,
					this.pageDescriptionTranslationDictionary);
		} catch (JSONException e) {
			// Don't care about this error
		}

		return true;
	}

	/**
	 * Returns null if any put throws JSONException. Because org.json drops a key whose value is
	 * null, an unset pageGUID or pageType is simply absent from the result.
	 */
	public JSONObject toDictionary() {
		JSONObject dictionary = new JSONObject();
		
		try {
			dictionary.put(MINPageDefinition.kPageGUID, this.pageGUID);
			dictionary.put(MINPageDefinition.kPageVersion, this.pageVersion);
			dictionary.put(MINPageDefinition.kPageImageName, this.pageImageName);
			dictionary.put(MINPageDefinition.kPageType, this.pageType);
			dictionary.put(MINPageDefinition.kPageConfigFileName, this.pageConfigFileName);
			
			// Each translation map becomes a nested object of language to text, e.g. a map of en
			// to News gives PageNameTranslations {"en":"News"}, the shape fromDictionary reads
			// back.
			JSONObject pageNameDictionary = new JSONObject();
			Iterator it = this.pageNameTranslationDictionary.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry pairs = (Map.Entry)it.next();
			    String language = (String) pairs.getKey();
			    String pageName = (String) pairs.getValue();			    
			    pageNameDictionary.put(language, pageName);
			}			
			dictionary.put(MINPageDefinition.kPageNameTranslations, pageNameDictionary);
			
			JSONObject pageDescriptionDictionary = new JSONObject();
			it = this.pageDescriptionTranslationDictionary.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry pairs = (Map.Entry)it.next();
			    String language = (String) pairs.getKey();
			    String pageDescription = (String) pairs.getValue();
			    pageDescriptionDictionary.put(language, pageDescription);
			}			
			dictionary.put(MINPageDefinition.kPageDescriptionTranslations, pageDescriptionDictionary);
			
		} catch (JSONException e) {
			dictionary = null;
			e.printStackTrace();
		}
		
		return dictionary;
	}
	
	/**
	 * Copies metadata only; volume, the download flags and weakFragment keep this instance's
	 * values. The translation maps go into new HashMaps, so later edits to either page's maps do
	 * not reach the other.
	 */
	public void copyMetaDataFromPageDef(MINPageDefinition otherPageDef) {
		this.pageGUID = otherPageDef.pageGUID;
		this.pageVersion = otherPageDef.pageVersion;
		this.pageName = otherPageDef.pageName;
		this.pageDescription = otherPageDef.pageDescription;
		this.pageImageName = otherPageDef.pageImageName;
		this.pageType = otherPageDef.pageType;
		this.pageConfigFileName = otherPageDef.pageConfigFileName;
		this.pageNameTranslationDictionary = new HashMap<String, String>(otherPageDef.pageNameTranslationDictionary);
		this.pageDescriptionTranslationDictionary = new HashMap<String, String>(otherPageDef.pageDescriptionTranslationDictionary);
	}
	
	/**
	 * Gives a device file path, e.g. a market directory of /data/m and a config name of page1.json
	 * yield /data/m/page1.json.
	 */
	public String getPageConfigFileURL() {
		MINAppConfiguration config = MINAppConfiguration.getSharedInstance();		
		File jsonFile = new File(config.currentMarketDirectoryOnDevice, this.pageConfigFileName);
		return jsonFile.getPath();
	}
	
	/**
	 * Resolves against currentMarketAssetsOnDevice, not the market directory used for the config
	 * file.
	 */
	public String getPageImageFileURL() {
		MINAppConfiguration config = MINAppConfiguration.getSharedInstance();		
		File pageImage = new File(config.currentMarketAssetsOnDevice, this.pageImageName);
		return pageImage.getPath();
	}
	
	
	/**
	 * Runs two chained MINDownloadFileAsyncTask jobs, and the image job starts only after the
	 * config job reports success. The delegate gets a null job GUID: true with the config file's
	 * paths when both downloads succeed, false with the failing file's paths otherwise. Progress
	 * reports are ignored, and this page's downloaded flags are not set here.
	 */
	static void downloadPageDef(MINPageDefinition pageDefinition, AsyncFileDownloadResponse callback) {
		
		final MINAppConfiguration config = MINAppConfiguration.getSharedInstance();
		// Each call reports to its own callback, also while other page downloads run.
		final AsyncFileDownloadResponse delegate = callback;

		final String jsonFileName = pageDefinition.pageConfigFileName;
		final String graphicFileName = pageDefinition.pageImageName;
		final String jsonFileOnServer = MINFileUtils.stringByAppendingPathComponent(config.currentMarketDirectoryOnServer, jsonFileName);
		final String jsonFileOnDevice = MINFileUtils.stringByAppendingPathComponent(config.currentMarketDirectoryOnDevice, jsonFileName);
		
		// Both names are checked before any task starts. A name that would resolve outside the
		// device market directory fails at once, and the callback is invoked synchronously on the
		// calling thread with the config file's paths.
		if (!isInsideDirectory(config.currentMarketDirectoryOnDevice, jsonFileName)
				|| !isInsideDirectory(config.currentMarketDirectoryOnDevice, graphicFileName)) {
			Log.d("MINPageDefinition", "Not able to download page def: " + jsonFileName);
			delegate.fileDownloadFinished(null, false, jsonFileOnServer, jsonFileOnDevice);
			return;
		}
		
		// This will call back to us once single JSON download is complete,
		// indicating success or failure.
		// If successful we will initiate graphic download, otherwise we return this result to the delegate.
		UUID jsonFileGUID = UUID.randomUUID();
		MINDownloadFileAsyncTask downloadJSONFileAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), 
				jsonFileGUID, jsonFileOnServer, jsonFileOnDevice, new AsyncFileDownloadResponse() {
					
					@Override
					public void fileDownloadFinished(UUID jobGUID,
							boolean bDownloadedSuccessfully, String fileOnServer,
							String fileOnDevice) {
						
						if (!bDownloadedSuccessfully) {
    						Log.d("MINPageDefinition", "Not able to download page def: " + jsonFileName);
							delegate.fileDownloadFinished(null, false, fileOnServer, fileOnDevice);
						}
						else {
							// Need to download image file
							final String graphicFileOnServer = MINFileUtils.stringByAppendingPathComponent(config.currentMarketDirectoryOnServer, graphicFileName);
							final String graphicFileOnDevice = MINFileUtils.stringByAppendingPathComponent(config.currentMarketDirectoryOnDevice, graphicFileName);
							
							UUID graphicFileGUID = UUID.randomUUID(); 
							MINDownloadFileAsyncTask downloadGraphicFileAsyncTask = new MINDownloadFileAsyncTask
									(MINApplication.getAppContext(), graphicFileGUID, 
									graphicFileOnServer, graphicFileOnDevice, new AsyncFileDownloadResponse() {
								
								@Override
								public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully,
										String fileOnServer, String fileOnDevice) {
									// An image failure reports the image's paths, while a config
									// failure reports the config paths, so the receiver can tell
									// which download failed.
									if (!bDownloadedSuccessfully) {
										delegate.fileDownloadFinished(null, false, fileOnServer, fileOnDevice);
									}
									else {
										delegate.fileDownloadFinished(null, true, jsonFileOnServer, jsonFileOnDevice);										
									}

								}
								
								@Override
								public void fileDownloadProgress(UUID jobGUID,
										long bytesDownloaded, long totalBytes) {
								}
							});
							downloadGraphicFileAsyncTask.execute();
						}						
						
					}
					
					@Override
					public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {
					}
				});

		downloadJSONFileAsyncTask.execute();
	}
	
	
	// Lazily parse the page's config file into a volume
	public MINVolume getVolume() {
		// A JSONException from MINVolume leaves volume null, so this returns null and the next
		// call parses the file again.
		if (this.volume == null) {
			try {
				File file = new File(this.getPageConfigFileURL());
				this.volume = new MINVolume(file);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return this.volume;
	}
	

	/**
	 * Passing null makes the next getVolume reparse the config file.
	 */
	public void setVolume(MINVolume volume) {
		this.volume = volume;
	}

	/**
	 * Both paths are made canonical, resolving .. segments and symbolic links, before the prefix
	 * test. Example: directory /d/m and name ../x.json give target /d/x.json, which does not start
	 * with /d/m/, so the result is false. The added separator stops /d/m from matching a sibling
	 * such as /d/mx/f. An empty name resolves to the directory itself and is rejected. A null
	 * directory is read as the empty path, which canonicalizes to the working directory.
	 */
	private static boolean isInsideDirectory(String directory, String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			File base = new File(directory == null ? "" : directory).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			String basePath = base.getPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
