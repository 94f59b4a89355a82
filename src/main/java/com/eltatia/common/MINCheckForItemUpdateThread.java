package com.eltatia.common;

import android.util.Log;

import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class MINCheckForItemUpdateThread implements Callable<MINVolume> {
    private final String TAG = getClass().getSimpleName();
    public JobManager miscUseFileDownloadJobManager;

    private MINPageDefinition pageDefinition;
    private UUID jobGUID;
    private volatile boolean bDownloadingConfigFile;

    private EventFileDownloadFinished eventFileDownloadFinished;
    private MINVolume existingVolume;
    private MINVolume newVolumeFromServer;

    private static final Object downloadSyncObject = new Object();
    private volatile int jobQueueCounter;
    private volatile boolean bDownloadingThumbnails;

    private Map<UUID, MINDownloadFileJob> jobDictionary = new HashMap<UUID, MINDownloadFileJob>();

    public MINCheckForItemUpdateThread(MINPageDefinition pageDefinition, MINVolume existingVolume) {
        this.pageDefinition = pageDefinition;
        this.existingVolume = existingVolume;
        this.jobGUID = UUID.randomUUID();
        EventBus.getDefault().register(this);
    }

    @Override
    public MINVolume call() throws Exception {

        newVolumeFromServer = null;

        //download the config file to the temp directory
        bDownloadingConfigFile = true;
        downloadConfigFileToTempDirectory();
        while (bDownloadingConfigFile) {
            Thread.sleep(2000);
        }
        if (eventFileDownloadFinished != null) {
            if (eventFileDownloadFinished.downloadFileJob.jobStatus== MINDownloadFileJob.JobStatus.STATUS_FINISHED) {
                //compare the albums and items to what is currently in the old volume file
                File volumeFile = new File(eventFileDownloadFinished.downloadFileJob.fileOnDevice);
                newVolumeFromServer = new MINVolume(volumeFile);
                if (newVolumeFromServer != null) {
                    newVolumeFromServer.bChangesOnUpdate = false;
                    markFilesAlreadyOnDevice(newVolumeFromServer);
                    //changes found - add the thumbnails of new and updated items to the download queue
                    if (newVolumeFromServer.bChangesOnUpdate) {
                        MINDownloadFileJob downloadFileJob;
                        for (MINAlbum album : newVolumeFromServer.albumsArray) {
                            for (MINAlbumItem albumItem : album.albumItemsArray) {
                                if ((albumItem.itemLibraryStatus == MINAlbumItem.kLibraryStatus_NewItem) || (albumItem.itemLibraryStatus == MINAlbumItem.kLibraryStatus_NewerVersionAvailable)) {
                                    //if this is a new item or if the item has been updated, add a new thumbnail to the queue
                                    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                                    String thumbOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, albumItem.itemThumbnailImageName);
                                    String thumbOnServer = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketContentOnServer, albumItem.itemThumbnailImageName);
                                    UUID jobGUID = UUID.randomUUID();
                                    downloadFileJob = new MINDownloadFileJob(jobGUID, albumItem.itemGUID, albumItem.itemThumbnailImageName, thumbOnServer, thumbOnDevice);
                                    bDownloadingThumbnails = true;
                                    addDownloadJobToQueue(downloadFileJob);
                                }
                            }
                        }
                    }
                    while (bDownloadingThumbnails) {
                        Thread.sleep(2000);
                    }
                    Log.d(TAG, "Finished MINCheckForItemUpdateThread");
                }
            } else {
                Log.d(TAG, "Error downloading config file: " + pageDefinition.pageConfigFileName);
            }
        }
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        return newVolumeFromServer;
    }

    private void addDownloadJobToQueue(MINDownloadFileJob downloadFileJob) {

        Log.d(TAG, "BEGINNING volume update thread MINGridViewDownloadJobQueue: " + downloadFileJob.fileName);
        try {
            //sync thread for adding to the dictionary and adding to the job queue counter
            synchronized (downloadSyncObject) {
                jobDictionary.put(downloadFileJob.jobGUID, downloadFileJob);
                jobQueueCounter++;
            }
            //put job in the queue
            MINGridViewDownloadJobQueue.getSharedInstance().addJob(downloadFileJob);

        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        Log.d(TAG, "EXITING volume thread MINGridViewDownloadJobQueue: " + downloadFileJob.fileName);
    }

    public void onEventMainThread(EventFileDownloadProgress event) {
        if (event.downloadFileJob.jobGUID.equals(this.jobGUID)) {
            //download progress is not used
        }
    }

    public void onEventMainThread(EventFileDownloadFinished event) {
        if (event.downloadFileJob.jobGUID.equals(this.jobGUID)) {
            //singular config file for the volume has been downloaded
            eventFileDownloadFinished = event;
            bDownloadingConfigFile = false;
        } else if (jobDictionary.containsKey(event.downloadFileJob.jobGUID)) {
            //this is part of our job dictionary - pull item from dictionary and mark "downloaded"
            synchronized (downloadSyncObject) {
                jobQueueCounter--;
                jobDictionary.remove(event.downloadFileJob.jobGUID);
                boolean bItemFound = false;
                for (MINAlbum album : newVolumeFromServer.albumsArray) {
                    for (MINAlbumItem albumItem:album.albumItemsArray) {
                        if (albumItem.itemGUID.equals(event.downloadFileJob.itemGUID)) {
                            if (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FINISHED) {
                                albumItem.itemDownloadedThumbnailSuccessfully = true;
                                albumItem.itemThumbnailImageIsLocal = true;
                                albumItem.itemThumbnailURL = MINFileUtils.stringByAppendingPathComponent(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice,
                                        albumItem.itemThumbnailImageName);
                                albumItem.itemThumbURLOnServer = MINFileUtils.stringByAppendingPathComponent(MINAppConfiguration.getSharedInstance().currentMarketContentOnServer,
                                        albumItem.itemThumbnailImageName);
                            }
                            bItemFound = true;
                            break;
                        }
                    }
                    if (bItemFound)
                        break;
                }
                if (jobQueueCounter == 0) {
                    bDownloadingThumbnails = false;
                    EventBus.getDefault().unregister(this);
                }
            }
            Log.d(TAG, "GridView Download Job FINISHED - GUID: " + event.downloadFileJob.jobGUID + "    FileOnServer: " + event.downloadFileJob.fileOnServer +
                    "    FileOnDevice: " + event.downloadFileJob.fileOnDevice);
        }
    }

    private void downloadConfigFileToTempDirectory() {

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        String fileOnServer = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketDirectoryOnServer, pageDefinition.pageConfigFileName);
        String fileOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.rootTempDirectoryOnDevice, pageDefinition.pageConfigFileName);

        miscUseFileDownloadJobManager = MINMainActivity.getSharedInstance().miscUseFileDownloadJobManager;
        miscUseFileDownloadJobManager.addJobInBackground(new MINDownloadFileJob(jobGUID, pageDefinition.pageConfigFileName, pageDefinition.pageConfigFileName, fileOnServer, fileOnDevice));
    }

    private void markFilesAlreadyOnDevice(MINVolume newVolumeFromServer) {

        if (newVolumeFromServer == null) {
            Log.d(TAG, "ERROR: Volume in markFilesAlreadyOnDevice is NULL");
        } else {
            //an earlier check without changes left its statuses on the existing items - start from unknown
            for (MINAlbum existingAlbum : existingVolume.albumsArray) {
                for (MINAlbumItem existingItem : existingAlbum.albumItemsArray) {
                    existingItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_Unknown;
                }
            }
            //this volume in memory could be the result of an UPDATE, so see if changes have been made to it
            for (MINAlbum newAlbum : newVolumeFromServer.albumsArray) {
                for (MINAlbumItem newItem : newAlbum.albumItemsArray) {
                    //determine the library status of every new item
                    determineNewItemStatus(newItem, newAlbum.albumGUID);
                }
            }
            if (existingVolume.bChangesOnUpdate) {
                newVolumeFromServer.bChangesOnUpdate = true;
            }

            //now go through existing volume and look for items not represented in the newVolumeFromServer - mark them and associated albums for deletion...
            if ((newVolumeFromServer.albumsArray != null) && (!newVolumeFromServer.albumsArray.isEmpty())) {
                //newVolumeFromServer.albumsArray is an arraylist of albums

                for (MINAlbum existingAlbum : existingVolume.albumsArray) {
                    boolean bAlbumFound = false;
                    for (MINAlbum newAlbum : newVolumeFromServer.albumsArray) {
                        if (newAlbum.albumGUID.equals(existingAlbum.albumGUID)) {
                            bAlbumFound = true;
                            existingAlbum.bAlbumRemovedOnUpdate = false;
                            break;
                        }
                    }
                    if (bAlbumFound) {
                        //we've found the correct album - nothing left to do
                    } else {
                        //no matching album has been found - so divide and conquer...
                        if (!existingAlbum.albumCustomContent) {
                            //the entire album is not custom content, so check all of its items...
                            boolean bCustomItemsFound = false;
                            for (MINAlbumItem item : existingAlbum.albumItemsArray) {
                                if (item.itemCustomContent) {
                                    //we found a custom content item - keep the album...
                                    bCustomItemsFound = true;
                                    break;
                                }
                            }

                            if (bCustomItemsFound) {
                                //we found a custom item, so keep the album around...
                            } else {
                                //no matching items have been found - album has disappeared...
                                existingAlbum.bAlbumRemovedOnUpdate = true;
                            }
                        } else {
                            //the entire album is custom content - leave it alone and check out the next album
                        }
                    }
                }
            } else {
                //NO ALBUMS FOUND IN DOWNLOADED CATALOG - check to see if all existing items are custom content items, if not - blow them away...
                for (MINAlbum album : existingVolume.albumsArray) {
                    if (!album.albumCustomContent) {
                        boolean bCustomItemsFound = false;
                        for (MINAlbumItem item : album.albumItemsArray) {
                            if (item.itemCustomContent) {
                                //we found a custom content item - keep it
                                bCustomItemsFound = true;
                                break;
                            }
                        }
                        if (!bCustomItemsFound) {
                            album.bAlbumRemovedOnUpdate = true;
                        }
                    } else {
                        //the entire album is custom - leave all of its items alone...
                    }
                }
            }
            for (MINAlbum existingAlbum : existingVolume.albumsArray) {
                for (MINAlbumItem existingItem : existingAlbum.albumItemsArray) {
                    if (existingItem.itemLibraryStatus == MINAlbumItem.kLibraryStatus_Unknown) {
                        if (!existingItem.itemCustomContent) {
                            //a copy dragged into another album keeps the GUID of its item on the server
                            if (!(existingItem.itemType.equals("TYPE_DUMMY")) && !isOnServer(existingItem)) {
                                //this item has been deleted
                                existingItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_Delete;
                                //copy it to the new album
                                newVolumeFromServer.addNewItem(existingAlbum, existingItem, -1);
                                existingVolume.bChangesOnUpdate = true;
                                newVolumeFromServer.bChangesOnUpdate = true;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isOnServer(MINAlbumItem existingItem) {
        for (MINAlbum newAlbum : newVolumeFromServer.albumsArray) {
            for (MINAlbumItem newItem : newAlbum.albumItemsArray) {
                if (newItem.itemGUID.equalsIgnoreCase(existingItem.itemGUID)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void determineNewItemStatus(MINAlbumItem newItem, String newAlbumGUID) {

        boolean bMatchingGUIDFound = false;

        //now lets go through the existing volume and see what items have changed...
        for (MINAlbum album : existingVolume.albumsArray) {
            if (album.albumGUID.equals(newAlbumGUID)) {
                //lets see if our old version of the item is present in the existing volume
                for (MINAlbumItem albumItem : album.albumItemsArray) {
                    if (albumItem.itemGUID.equalsIgnoreCase(newItem.itemGUID)) {
                        // we have match...
                        bMatchingGUIDFound = true;
                        if (albumItem.itemVersion < newItem.itemVersion) {
                            //new item has a later version - it's been updated...
                            newItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_NewerVersionAvailable;
                            albumItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_NewerVersionAvailable;
                            existingVolume.bChangesOnUpdate = true;
                        } else {
                            //the additional item is already present in the library - we have the data already locally...
                            newItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_Duplicate;
                            albumItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_Duplicate;
                        }
                        break;
                    }
                }
            }
            if (bMatchingGUIDFound) {
                break;
            }
        }
        if (!bMatchingGUIDFound) {
            //we didn't find a matching item or album in the existing library, so this appears to be a new item...
            newItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_NewItem;
            existingVolume.bChangesOnUpdate = true;
        }
    }


}
