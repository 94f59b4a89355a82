/*
 * Holds one shared Dropbox client for the app and lets only one of its four remote operations run
 * at a time. Callers first go through notifyUserAndInitializeDropbox or initializeDropbox. These
 * build a session from the app key and secret in resources and reuse a token saved in preferences.
 * Without a token, OAuth2 starts, and authenticationResult must be called later to finish it and
 * save the new token. Listing, download, upload and search each start one async task guarded by a
 * shared busy flag, and each task's completion clears that flag before passing on the result.
 */
package com.BrinoRa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.StringUtils;
import com.eltatia.mi_master.R;

import java.util.ArrayList;

public class BrinoRa {

	private final String TAG = this.getClass().getSimpleName();

	
	protected static BrinoRa sharedInstance = null;
	
	public DropboxAPI<AndroidAuthSession> mDBApi;
	/**
	 * Set only by loadAuth: true when a stored token was placed on the session, which lets
	 * initializeDropbox skip the OAuth2 flow.
	 */
	private boolean bLoggedIn; 
	private Context mContext;
	private String dropboxAccessToken; 
	private boolean isInitialized;
	/**
	 * Busy flag shared by the four operations. It is set when one starts and cleared by that
	 * operation's wrapped callback.
	 */
	public boolean isPerformingOperation; 
	



	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BrinoRa getSharedInstance() {
		if(sharedInstance==null)
		{
			sharedInstance=new BrinoRa();
		}
		return sharedInstance;
	}
	
	private BrinoRa() //must use getSharedInstance() instead
	{
		// The token is read once here; after that only authenticationResult updates this field.
		dropboxAccessToken = MINPreferences.getSharedInstance().getDropboxAccessToken();
	}
	
	public void notifyUserAndInitializeDropbox(Activity callingActivity)
	{
		if(isInitialized==true || !StringUtils.isNullOrBlank(dropboxAccessToken))
		{
			//If the object is already initialized or the we already have a valid access token, there is no need to show this notice again
			initializeDropbox();
		}
		else
		{
				// Shown only on first use with no saved token. Initialization waits for the
				// continue button, so closing the dialog any other way leaves nothing initialized.
				AlertDialog.Builder builder = 
						new AlertDialog.Builder(callingActivity)
							.setTitle(R.string.dropbox_init_title)
							.setMessage(R.string.dropbox_init_description)
							.setPositiveButton(R.string.continue_button,
							new DialogInterface.OnClickListener() 
							{
									public void onClick(DialogInterface dialog, int which) 
									{
										initializeDropbox();
									}
							});  
				builder.show();	
		}
		
	}
	
	
	public void initializeDropbox()
	{
		if(isInitialized==false)
		{
			mContext = MINApplication.getAppContext();
			
			final String APP_KEY = mContext.getString(R.string.dropbox_app_key);
			final String APP_SECRET = mContext.getString(R.string.dropbox_app_secret);
			
			AndroidAuthSession session = buildSession(APP_KEY, APP_SECRET);
			mDBApi = new DropboxAPI<AndroidAuthSession>(session);
			 
			// Without a stored token, the OAuth2 flow starts from the main activity, and
			// authenticationResult must then complete it.
			if (bLoggedIn == false) 
			{
				mDBApi.getSession().startOAuth2Authentication(MINMainActivity.getSharedInstance());
			}
		}		
		// Set even on repeated calls and before OAuth2 has finished, so later calls never rebuild
		// the session and authenticationResult can already proceed.
		isInitialized=true;
	}
	
	
	
	public boolean isInitialized()
	{
		return this.isInitialized;
	}
	
	
	private AndroidAuthSession buildSession(String APP_KEY, String APP_SECRET) 
	{
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
		loadAuth(session);
		return session;
	}


	private void loadAuth(AndroidAuthSession session) 
	{
		// Reads preferences rather than the dropboxAccessToken field; a blank or null value leaves
		// the session without a token.
		String key = MINPreferences.getSharedInstance().getDropboxAccessToken();
		if (StringUtils.isNullOrBlank(key)) 
		{
			bLoggedIn=false;
		}	
		else
		{
			session.setOAuth2AccessToken(key);
			bLoggedIn=true;
		}
	}


	public void authenticationResult()
	{
		// The isInitialized check guarantees mDBApi was built, because initializeDropbox assigns
		// it before setting the flag.
		if (isInitialized && mDBApi.getSession().authenticationSuccessful()) 
		{
			try 
			{
				// MANDATORY call to complete auth.
				// Sets the access token on the session
				mDBApi.getSession().finishAuthentication();
				dropboxAccessToken = mDBApi.getSession().getOAuth2AccessToken();
				MINPreferences.getSharedInstance().setDropboxAccessToken(dropboxAccessToken);
				Log.i(TAG, "Dropbox authentication successful");
			} 
			catch (IllegalStateException e) 
			{
				// On failure, neither the field nor the saved preference changes, so the next
				// initialization still finds no token.
				Log.i(TAG, "Error authenticating into Dropbox", e);
			}
		}
		
	}
	
	public String getDropboxAccessToken()
	{
		return dropboxAccessToken;
	}
	
	
	public void getDirectoryListing(Context context, final String pathToDirectoryInDropbox, final AsyncDropboxDirectoryListingResponse responseDelegate)
	{
		if(isPerformingOperation==true)
		{
			// Rejected at once with a null list and nothing started; the flag stays set for the
			// running operation.
			responseDelegate.directoryListing(false, null, "Already performing opt");
		
		}
		else
		{
			isPerformingOperation=true;
			BrinoRaDirectoryListingAsyncTask listing = new BrinoRaDirectoryListingAsyncTask(context, pathToDirectoryInDropbox, new AsyncDropboxDirectoryListingResponse()
			{
				public void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> directoryEntries, String errorString)
				{
					// Cleared before forwarding, so the caller's delegate may start the next
					// operation from inside this callback.
					isPerformingOperation=false; 
					responseDelegate.directoryListing(success, directoryEntries, errorString);
				}
			}
			);
			listing.execute();
		}
	}
	
	
	
	public void downloadFile(Context context, final String pathToFileInDropbox, final AsyncDropboxFileDownloadResponse responseDelegate)
	{
		if(isPerformingOperation)
		{
			// Same rejection as a busy listing: no task, null file paths and the same error text.
			responseDelegate.fileDownloadFinished(false, null, null, "Already performing opt");
		}
		else
		{
			isPerformingOperation=true;
			BrinoRaDownloadFileAsyncTask download = new BrinoRaDownloadFileAsyncTask(context, pathToFileInDropbox, new AsyncDropboxFileDownloadResponse()
			{
				public void progressUpdate(long progress, long total)
				{
					// Progress is passed straight through and does not touch the busy flag; only
					// the finish callback releases it.
					responseDelegate.progressUpdate(progress, total);
				}
				public void fileDownloadFinished(boolean success, String fileOnDevice, String thumbOnDevice, String errorString)
				{
					isPerformingOperation=false;
					responseDelegate.fileDownloadFinished(success, fileOnDevice, thumbOnDevice, errorString);
				}
			
			}
			);
			download.execute();
		}
	}
	
	
	public void uploadFile(Context context, final String pathToFileInDropbox, final String localPathToFile, final AsyncDropboxFileUploadResponse responseDelegate)
	{
		if(isPerformingOperation)
		{
			// A busy upload is refused in the same way, with only the success flag and error text.
			responseDelegate.fileUploadFinished(false, "Already performing opt");
		}
		else
		{
			isPerformingOperation=true;
			BrinoRaUploadFileAsyncTask upload = new BrinoRaUploadFileAsyncTask(context, pathToFileInDropbox, localPathToFile, new AsyncDropboxFileUploadResponse()
			{
				public void progressUpdate(long progress, long total)
				{
					responseDelegate.progressUpdate(progress, total);
				}
				public void fileUploadFinished(boolean success, String errorString)
				{
					isPerformingOperation=false; 
					responseDelegate.fileUploadFinished(success, errorString);
				}
			
			}
			);
			upload.execute();
		}
	}
	

	
	public void search(Context context, String pathToDirectoryInDropbox, String searchString, final AsyncDropboxDirectoryListingResponse responseDelegate)
	{
		if(isPerformingOperation)
		{
			// Search shares the busy flag with the other operations, so a pending listing or
			// transfer blocks it.
			responseDelegate.directoryListing(false, null, "Already performing opt");
		
		}
		else
		{
			isPerformingOperation=true;
			BrinoRaSearchAsyncTask searchTask = new BrinoRaSearchAsyncTask(context, pathToDirectoryInDropbox, searchString, new AsyncDropboxDirectoryListingResponse()
			{
				public void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> directoryEntries, String errorString)
				{
					isPerformingOperation=false;
					responseDelegate.directoryListing(success, directoryEntries, errorString);
				}
			}
			);
			// The search task receives the wrapped delegate, so the flag is cleared on both
			// success and failure before the caller sees the result.
			searchTask.execute();
		}
		
		
	}
	
}
