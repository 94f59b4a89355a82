package com.eltatia.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINVolume {

	// Constants
	public static final String kVolumeName = "VolumeName";
	public static final String kAlbums = "Albums";

	// Member variable
	public String volumeName;
	public List<MINAlbum> albumsArray;
	public boolean bChangesOnUpdate;
	public String volumeFileURL;

	// Private variables
	final private static Object syncObject = new Object();

	public MINVolume()
	{
		super();
		this.albumsArray = new ArrayList<MINAlbum>();
	}

	public MINVolume(File configFileOnDevice) throws JSONException
	{
		super();
		// If the file is missing, loadFromDevice never reaches fromDictionary and the volume
		// stays empty.
		this.albumsArray = new ArrayList<MINAlbum>();
		this.volumeFileURL = configFileOnDevice.getAbsolutePath();
		loadFromDevice(configFileOnDevice);
	}

	public boolean fromDictionary(JSONObject volume)
	{
		boolean bSuccess = false;
		
		try {
			// optString yields "" when the key is missing.
			this.volumeName = volume.optString(kVolumeName);
			
			// albumsArray is replaced before parsing. A missing Albums key leaves it empty. A bad
			// entry leaves the albums read before it.
			albumsArray = new ArrayList<MINAlbum>();
			JSONArray albumArray = volume.getJSONArray(kAlbums);
			for (int i=0; i<albumArray.length(); ++i) {
				JSONObject albumObj = albumArray.getJSONObject(i);
				albumsArray.add(new MINAlbum(albumObj));
			}
			bSuccess = true;
		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return bSuccess;
	}

	public JSONObject toDictionary() throws JSONException
	{
		JSONObject volumeJsonObj = new JSONObject();
		// With org.json, putting a null volumeName removes the key, so it is absent from the
		// output.
		volumeJsonObj.put(kVolumeName, volumeName);
		JSONArray albumsJsonArray = new JSONArray();
		for(MINAlbum album : albumsArray) {
			albumsJsonArray.put(album.toDictionary());
		}
		volumeJsonObj.put(kAlbums,albumsJsonArray);
		return volumeJsonObj;
	}
	
	// Copies an item (and, if needed, its album) into this volume.
	// Most of the properties can be directly copied. But properties like itemDownloadedFileSuccessfully , itemThumbnailImageIsLocal and
	// downloadStatus are set here depending on the item.

	// itemDownloadStatusUnknown              =  0,
	// itemFailedPermanentError                = 1,
	// itemFailedRetryWarning                 =  2,
	// itemCurrentlyDownloading               =  3,
	// itemDownloadedSuccessfully = 4,

	// itemFileOwnedByServer = 1,
	// itemFileLocallyDownloaded = 2,
	// itemFileOwnedByIOS = 4,

	public MINAlbum addNewItem(MINAlbum refAlbum,MINAlbumItem refAlbumItem, int index) {
		
		MINAlbum targetAlbum = null;

		// Albums are matched by GUID ignoring case. A new album copies the reference metadata and
		// is appended at the end.
		for (MINAlbum albumToRef : this.albumsArray) {
			if (albumToRef.albumGUID.equalsIgnoreCase(refAlbum.albumGUID)) {
				targetAlbum = albumToRef;
				break;
			}
		}

		if (targetAlbum == null) {
			targetAlbum = new MINAlbum();
			targetAlbum.copyAlbumMetaData(refAlbum);
			addAlbumToVolume(targetAlbum,-1);
		}

		MINAlbumItem itemCopy = new MINAlbumItem();
		itemCopy.copyAlbumItemMetaData(refAlbumItem);

		//Evaluating the downloadStatus and setting it accordingly
		
		if (refAlbumItem.itemThumbnailImageIsLocal) {
			itemCopy.itemDownloadedFileSuccessfully = false;
			itemCopy.downloadStatus = MINAlbumItem.kDownloadStatus_Not_Downloaded;
			itemCopy.itemThumbnailImageIsLocal = true;
		}
		
		if (refAlbumItem.itemLibraryStatus == MINAlbumItem.kLibraryStatus_Delete) {
			itemCopy.itemDownloadedFileSuccessfully = true;
			itemCopy.itemDownloadedThumbnailSuccessfully = true;
			itemCopy.downloadStatus = MINAlbumItem.kDownloadStatus_Downloaded;
			itemCopy.itemThumbnailImageIsLocal = true;
		}
		
		// Placeholder types have no media to fetch, so they are marked downloaded (4) whatever the
		// two checks above set.
		if (itemCopy.itemType.equalsIgnoreCase("TYPE_DUMMY") || itemCopy.itemType.equalsIgnoreCase("TYPE_MAP")  || itemCopy.itemType.equalsIgnoreCase("TYPE_NAVIGATE_TO_PAGE")  || itemCopy.itemType.equalsIgnoreCase("TYPE_SHORTCUT") )
		{
			// Update downloadStatus for icons which have no media files
			itemCopy.itemDownloadedFileSuccessfully = true;
			itemCopy.itemDownloadedThumbnailSuccessfully = true;
			itemCopy.downloadStatus = MINAlbumItem.kDownloadStatus_Downloaded;
		}

		// The item is added to the matched or newly created album at index; the album, not the
		// item, is returned.
		targetAlbum.addItemToAlbum(itemCopy, index);

		return targetAlbum;
	}


	public boolean addAlbumToVolume(MINAlbum albumToBAdded, int index)
	{
		boolean bSuccess = false;
		
		if (albumToBAdded != null) {
			if (albumsArray == null) {
				albumsArray = new ArrayList<MINAlbum>();
				albumsArray.add(albumToBAdded);
			}
			else {
				// -1 means append. Any other index goes to List.add(index, e) and must lie between
				// 0 and size, or IndexOutOfBoundsException is thrown.
				if (index == -1) {
					this.albumsArray.add(albumToBAdded);
				}
				else {
					this.albumsArray.add(index, albumToBAdded);
				}
				bSuccess = true;
			}
		}
		
		return bSuccess;
	}


	public static boolean doesAlbumAlreadyExistOnDevice(MINAlbum albumAsk, MINVolume curVolume) {
		boolean bExists = false;
		for (MINAlbum albumCheck : curVolume.albumsArray) {
			// Albums with a null or blank GUID are skipped, so they never count as a match.
			if (StringUtils.isNullOrBlank(albumCheck.albumGUID) == false) {
				if (albumCheck.albumGUID.equalsIgnoreCase(albumAsk.albumGUID)) {
					bExists = true;
					break;
				}
			}
		}
		
		return bExists;
	}
	

	public void replaceItemWithNewerVersion(MINAlbum refAlbum, MINAlbumItem refAlbumItem) {

		MINAlbum targetAlbum = null;

		for (MINAlbum albumToRef : this.albumsArray) {
			if (albumToRef.albumGUID.equalsIgnoreCase(refAlbum.albumGUID)) {
				targetAlbum = albumToRef;
				break;
			}
		}

		if (targetAlbum == null) {
			targetAlbum = new MINAlbum();
			targetAlbum.copyAlbumMetaData(refAlbum);
			addAlbumToVolume(targetAlbum,-1);
		}

		MINAlbumItem itemCopy = new MINAlbumItem();
		itemCopy.copyAlbumItemMetaData(refAlbumItem);

		boolean bMatchFound = false;
		
		// Nothing is replaced unless the reference item's thumbnail is local and an item with the
		// same GUID (ignoring case) exists. The album may still have been created above.
		if (refAlbumItem.itemThumbnailImageIsLocal == true) {

			int n;
			for (n = 0; n < targetAlbum.albumItemsArray.size(); n++) {
				MINAlbumItem albumItem = targetAlbum.albumItemsArray.get(n);
				if (albumItem.itemGUID.equalsIgnoreCase(refAlbumItem.itemGUID)) {
					bMatchFound = true;
					break;
				}
			}

			if (bMatchFound == true) {
				
				// The copy goes into the slot of the old item, so the item keeps its position in
				// the album.
				targetAlbum.albumItemsArray.set(n, itemCopy);
				List <String> itemFileNamesArray = new ArrayList<String>();
				List <String> customItemFileNamesArray = new ArrayList<String>();

				if ((refAlbumItem != null) && (refAlbumItem.itemThumbnailImageName != null) && (refAlbumItem.itemFileName != null))
				{
					if (refAlbumItem.itemCustomContent) {
						customItemFileNamesArray.add(refAlbumItem.itemThumbnailImageName);
						customItemFileNamesArray.add(refAlbumItem.itemFileName);
					} else {
						itemFileNamesArray.add(refAlbumItem.itemThumbnailImageName);
						itemFileNamesArray.add(refAlbumItem.itemFileName);
					}

					deleteUnreferencedFiles(itemFileNamesArray, customItemFileNamesArray);
				}


				if ((refAlbumItem != null) && (refAlbumItem.itemFileName != null))
				{
					if (refAlbumItem.itemType.equals("TYPE_HTML"))
					{ 
						// The item could have been made from a .zip file which would have resulted in a directory with the extracted contents
						// Get the local directory name where the file contents would have gone
						//
						File file = null;
						
						// Select the correct folder to use
						File folder = null;
						if (refAlbumItem.itemCustomContent)
						{
							folder = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, "");
							file = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, refAlbumItem.itemFileName);
						}
						else
						{
							folder = new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, "");
							file = new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, refAlbumItem.itemFileName);
						}
												
						String expandedHTMLDirectoryOnDevice = file.getAbsolutePath();
						// Strips the extension to get the folder the archive was unpacked
						// into, e.g. ".../content/page.zip" becomes ".../content/page".
						expandedHTMLDirectoryOnDevice = MINFileUtils.stringByDeletingPathExtension(expandedHTMLDirectoryOnDevice);
						File htmlDirectory = new File(expandedHTMLDirectoryOnDevice);
						
						// Delete the expanded directory with its files
						if (isInsideFolder(folder, htmlDirectory)) {
							MINFileUtils.deleteFiles(expandedHTMLDirectoryOnDevice);
						}
					}
					
					File localItemFile = new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, itemCopy.itemFileName);
					if (isInsideFolder(new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, ""), localItemFile)) {
						localItemFile.delete();
					}
				}

				// These flags are set after the copy is stored in the list, so they change the
				// stored item directly.
				if (itemCopy.itemType.equalsIgnoreCase("TYPE_DUMMY") || itemCopy.itemType.equalsIgnoreCase("TYPE_MAP")  || itemCopy.itemType.equalsIgnoreCase("TYPE_NAVIGATE_TO_PAGE")  || itemCopy.itemType.equalsIgnoreCase("TYPE_SHORTCUT") )
				{
					// Update downloadStatus for icons which have no media files
					itemCopy.itemDownloadedFileSuccessfully = true;
					itemCopy.itemDownloadedThumbnailSuccessfully = true;
					itemCopy.downloadStatus = MINAlbumItem.kDownloadStatus_Downloaded;
				}
				else {
					// Update downloadStatus for media files
					itemCopy.itemDownloadedFileSuccessfully = false;
					itemCopy.downloadStatus = MINAlbumItem.kDownloadStatus_Not_Downloaded;
					itemCopy.itemThumbnailImageIsLocal = true;
				}
			}
		}
	}


	public void removeAllAlbums()
	{
		// The albums leave the volume first, so that their files are no longer referenced.
		List<MINAlbum> removedAlbums = this.albumsArray;
		this.albumsArray = new ArrayList<MINAlbum>();
		for(MINAlbum removeAlbum : removedAlbums) {
			for(MINAlbumItem removeAlbumItem : removeAlbum.albumItemsArray) {
				deleteAlbumItemFiles(removeAlbumItem);
			}
		}

		// After this call albumsArray is null. Of the methods here, only addAlbumToVolume
		// recreates it; the others iterate it directly.
		this.albumsArray = null;
	}


	public void removeAlbumFromVolume(MINAlbum albumToRemove) {

		// Find the album to be removed in internal array
		MINAlbum deleteAlbum = null;
		for(MINAlbum album : this.albumsArray) {

			// Unlike addNewItem, this match is case-sensitive.
			if (album.albumGUID.equals(albumToRemove.albumGUID)) {
				deleteAlbum = album;
				break;
			}
		}  // for each

		//Remove the album from the internal array
		if (deleteAlbum != null) {
			this.albumsArray.remove(deleteAlbum);

			// then delete the files of its items that no other album references
			for(MINAlbumItem itemToRemove : deleteAlbum.albumItemsArray) {
				deleteAlbumItemFiles(itemToRemove);
			}
		}
	}


	private void deleteAlbumItemFiles(MINAlbumItem itemToRemove) {
		// now delete the unreferenced files
		List <String> itemFileNamesArray = new ArrayList<String>();
		List <String> customItemFileNamesArray = new ArrayList<String>();

		if ((itemToRemove != null) && (itemToRemove.itemThumbnailImageName != null) && (itemToRemove.itemFileName != null))
		{
			if (itemToRemove.itemCustomContent) {
				customItemFileNamesArray.add(itemToRemove.itemThumbnailImageName);
				customItemFileNamesArray.add(itemToRemove.itemFileName);
			} else {
				itemFileNamesArray.add(itemToRemove.itemThumbnailImageName);
				itemFileNamesArray.add(itemToRemove.itemFileName);
			}

			deleteUnreferencedFiles(itemFileNamesArray, customItemFileNamesArray);
		}


		if ((itemToRemove != null) && (itemToRemove.itemFileName != null))
		{
			if (itemToRemove.itemType.equals("TYPE_HTML"))
			{ 
				// The item could have been made from a .zip file which would have resulted in a directory with the extracted contents
				// Get the local directory name where the file contents would have gone
				//
				File file = null;
				
				// Select the correct folder to use
				File folder = null;
				if (itemToRemove.itemCustomContent)
				{
					folder = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, "");
					file = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, itemToRemove.itemFileName);
				}
				else
				{
					folder = new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, "");
					file = new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, itemToRemove.itemFileName);
				}
										
				String expandedHTMLDirectoryOnDevice = file.getAbsolutePath();
				// Strips the extension to get the unpacked folder, e.g.
				// ".../content/page.zip" becomes ".../content/page".
				expandedHTMLDirectoryOnDevice = MINFileUtils.stringByDeletingPathExtension(expandedHTMLDirectoryOnDevice);
				File htmlDirectory = new File(expandedHTMLDirectoryOnDevice);
				
				// Delete the expanded directory with its files
				if (isInsideFolder(folder, htmlDirectory)) {
					MINFileUtils.deleteFiles(expandedHTMLDirectoryOnDevice);
				}
			}
		}
	}

	/**
	 * Appending the separator stops a sibling folder passing the prefix test, e.g. "/data/content"
	 * must not match "/data/content2/a.png". Canonical paths resolve ".." and symbolic links
	 * first. Any IOException returns false, so the caller skips the delete.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	// Removes the first item with a matching GUID from each album and deletes its files.
	public void removeAlbumItemFromVolume(MINAlbumItem itemToRemove) {
		for (MINAlbum album : this.albumsArray) {
			for (MINAlbumItem item : album.albumItemsArray) {
				// Unlike album lookup, item GUIDs are compared case-sensitively here.
				if (item.itemGUID.equals(itemToRemove.itemGUID)) {
					album.albumItemsArray.remove(item);
					deleteAlbumItemFiles(item);
					break;
				}
			}
		}
	}

	// Deletes the given files unless an item in this volume still references them.
	public void deleteUnreferencedFiles(List <String> itemFileNamesArray,List <String> customItemFileNamesArray) {
		
		// A name is kept while any item in any album still uses it, either as thumbnail or as file
		// name. The cost is names × items.
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		boolean bFound = false;
		for (String item : itemFileNamesArray) {
			bFound = false;			
			for (MINAlbum albumLoop : this.albumsArray  ) {
				for (MINAlbumItem albumItemLoop : albumLoop.albumItemsArray ) {
					if ((item.equals(albumItemLoop.itemThumbnailImageName)) || (item.equals(albumItemLoop.itemFileName))) {
						bFound = true;
						break;
					}
				}
				if (bFound)
					break;
			}
			
			// Delete the item if not found in list of referenced item files
			if (bFound == false) 
			{
				File file = null;

				// Regular names are resolved against the market content folder. Names that resolve
				// outside it are skipped, not deleted.
				file = new File(appConfig.currentMarketContentOnDevice, item);
				if (!isInsideFolder(new File(appConfig.currentMarketContentOnDevice, ""), file))
					continue;
												
				file.delete();
			}
		}

		for (String item : customItemFileNamesArray) {
			bFound = false;
			for (MINAlbum albumLoop : this.albumsArray  ) {
				for (MINAlbumItem albumItemLoop : albumLoop.albumItemsArray ) {
					if ((item.equals(albumItemLoop.itemThumbnailImageName)) || (item.equals(albumItemLoop.itemFileName))) {
						bFound = true;
						break;
					}
				}
				if (bFound)
					break;
			}

			// Delete the item if not found in list of referenced item files
			if (bFound == false) 
			{
				File file = null;

				// Custom names are resolved against the custom content folder and checked against
				// that folder.
				file = new File(appConfig.currentMarketCustomContentOnDevice, item);
				if (!isInsideFolder(new File(appConfig.currentMarketCustomContentOnDevice, ""), file))
					continue;
												
				file.delete();
			}
		}

	}
	

	public boolean writeToDevice()
	{
		// Write the volume as JSON to volumeFileURL, synchronised on syncObject.

		boolean bSuccessful = false;
		
		try {

			// syncObject is static, so writes and loads are serialized across every MINVolume
			// instance.
			synchronized (syncObject) {
				JSONObject json = toDictionary();
				if (json != null) {
					File file = new File(volumeFileURL);
					FileWriter fileWriter = new FileWriter(file);
					//Write JSONObject to file
					fileWriter.write(json.toString());
					fileWriter.flush();
					fileWriter.close();
					File opened = new File(volumeFileURL);
					// Success here only means the file exists after writing. It does not check the
					// contents.
					bSuccessful = opened.exists();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bSuccessful;
	}


	public boolean loadFromDevice(File configFileOnDevice)
	{

		//Read back into a JSONObject from a File
		boolean bLoadSuccessful = false;
		
		//check if the file exists. 
		if (configFileOnDevice.exists()) {
			try {
				synchronized(syncObject){
					JSONObject json = new JSONObject(LoadData.GetFileAsString(configFileOnDevice));
					bLoadSuccessful = fromDictionary(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return bLoadSuccessful;
	}
}
