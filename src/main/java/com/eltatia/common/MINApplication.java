/*
 * An Application subclass that keeps static references to itself and its context, writes default
 * preference values and reports crashes. The constructor saves whichever default
 * uncaught-exception handler already exists. onCreate then installs this object in its place, so
 * uncaughtException logs the error to Flurry and passes it on to the saved handler.
 */
package com.eltatia.common;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.eltatia.mi_master.R;

public class MINApplication extends Application implements Thread.UncaughtExceptionHandler {
	
	private final String TAG = this.getClass().getSimpleName();

	private final Thread.UncaughtExceptionHandler previousExceptionHandler;

	private static MINApplication sharedInstance = null;

    public static final String MESSAGE_ID_RECEIVED_KEY = "com.eltatia.mi_master.MESSAGE_ID_RECEIVED";
    private static Context context;
    
    public MINApplication(){ 
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

	public void onCreate(){
        super.onCreate();  
        // With false, the defaults are written only the first time, so values the user has changed
        // stay as they are.
        PreferenceManager.setDefaultValues(this, R.xml.userpreferences, false);
        sharedInstance = this;
        
        // Register our uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(this);
        
        Log.d(TAG, "onCreate of MINApplication");
        
        MINApplication.context = getApplicationContext();
    }  
    
    /**
     * Returns null until onCreate has run.
     */
    public static MINApplication getSharedInstance()
    {
    	return sharedInstance;
    }
    
    /**
     * Also null until onCreate has stored the application context.
     */
    public static Context getAppContext() {
        return MINApplication.context;
    }
    
	public void onLowMemory(){
        super.onLowMemory();  
        Log.d(TAG, "WARNING: onLowMemory of MINApplication");
    } 
	
	public void uncaughtException(Thread t, Throwable e)
	{
		try
		{
		    FlurryAgent.onError("Uncaught", "Crash!",e);
		    
			if (previousExceptionHandler != null)
				previousExceptionHandler.uncaughtException(t, e);
		}
		catch(Exception ex) { 
			}
		}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
