/*
 * Wraps the Urban Airship push SDK as a lazily created singleton that the rest of the app drives.
 * initUrbanAirship must run first. It takes off the SDK with keys from the current app
 * configuration, turns on push, and caches the device's push ID and rich push user. Every other
 * method that touches the SDK checks uaInitialized and does nothing before that point. After
 * setup, callers set the device alias, rebuild the tag list from locale, preferences and published
 * globals, report activity start and stop to analytics, and show a rich push message whose ID
 * arrives as an intent extra.
 */
package com.eltatia.common;

import android.content.Context;
import android.util.Log;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.PushReceiver;
import com.urbanairship.RichNotificationBuilder;
import com.urbanairship.RichPushMessageDialogFragment;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushUser;
import com.urbanairship.util.UAStringUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class MINUrbanAirship
{
    private final String TAG = this.getClass().getSimpleName();

    //============
    private static MINUrbanAirship sharedInstance = null;

    //============
    private static Context mContext;
    protected RichPushUser richPushUser;
    /**
     * True once initUrbanAirship has begun. Every SDK-facing method here checks it, so calls made
     * before setup return without effect.
     */
    public boolean uaInitialized;
    /**
     * Push ID cached from the SDK. It is null until setup, and getPushNotificationID asks for it
     * again while it stays null.
     */
    protected String urbanAirshipID;

    private MINUrbanAirship()
    {
    }

    //==========================================================

    public static MINUrbanAirship getSharedInstance()
    {
        // Created on the first call and reused afterwards, so every caller shares the same
        // uaInitialized flag, push ID and rich push user.
        if (sharedInstance == null)
            sharedInstance = new MINUrbanAirship();
        return sharedInstance;
    }

    public void initUrbanAirship()
    {
        if (!uaInitialized)
        {
            // Set before the setup steps run, so a second call returns at once even if an earlier
            // one stopped partway.
            uaInitialized = true;

            //--------------
            MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

            mContext = MINApplication.getAppContext();

            //--------------
            Log.d(TAG, "UAirship.takeOff - called");
            //Load the default AirshipConfigOptions, then override the keys and secrets
            //with the ones from the current app configuration

            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(mContext);
            // The four key and secret fields are copied over the defaults loaded from the app's
            // config. appConfig.currentAppInfo must already be loaded here, or the field access
            // throws.
            options.developmentAppKey = appConfig.currentAppInfo.uaDevelopmentAppKey;
            options.developmentAppSecret = appConfig.currentAppInfo.uaDevelopmentAppSecret;
            options.productionAppKey = appConfig.currentAppInfo.uaProductionAppKey;
            options.productionAppSecret = appConfig.currentAppInfo.uaProductionAppSecret;
            // With inProduction false the SDK selects the development key and secret. The
            // production pair set above is carried in the options but is not the one in use.
            options.inProduction = false;

            // takeOff must come before the PushManager.shared and RichPushManager.shared calls
            // below, since those read the state it sets up.
            UAirship.takeOff(MINApplication.getSharedInstance(), options);

            // Set the notification intent receiver for processing push notifications
            PushManager.shared().setIntentReceiver(PushReceiver.class);

            // Set a notification builder to create notifications from push messages
            PushManager.shared().setNotificationBuilder(new RichNotificationBuilder());

            // Enable push notifications
            PushManager.enablePush();

            //get the push ID of this device
            urbanAirshipID = PushManager.shared().getAPID();

            //get a pointer to the current rich push user data
            this.richPushUser = RichPushManager.shared().getRichPushUser();

            // If the SDK has no push ID yet, the field stays null here and getPushNotificationID
            // asks for it again later.
            Log.d(TAG, "UrbanAirship AppID: " + urbanAirshipID);
        }
    }

    public String getPushNotificationID()
    {
        if (uaInitialized)
        {
            // Before setup this returns null. After setup, a null cached ID triggers a fresh
            // getAPID call on each request until one returns a value.
            if (this.urbanAirshipID == null)
            {
                this.urbanAirshipID = PushManager.shared().getAPID();
                Log.d(TAG, "UrbanAirship AppID: " + urbanAirshipID);
            } else
            {
                Log.d(TAG, "UrbanAirship AppID: " + urbanAirshipID);
            }
        }
        return urbanAirshipID;
    }

    public void setAlias(String currentUsername)
    {
        //use the username as the alias for this device's push registration
        if (uaInitialized)
        {
            // Ties this device's registration to the given username. The push ID is then read
            // again, so the cached value matches the SDK after the change.
            PushManager.shared().setAlias(currentUsername);

            this.urbanAirshipID = PushManager.shared().getAPID();

            Log.d(TAG, "UrbanAirship AppID: " + urbanAirshipID);
        }
    }

    public void updateUrbanAirshipTags()
    {
        if (uaInitialized)
        {
            // A HashSet, so repeated values collapse to one tag; for example, an app ID equal to
            // the group ID yields a single tag.
            Set<String> tags = new HashSet<>();
            // This first setTags pushes the set while it is still empty. The full set built below
            // is pushed again at the end.
            PushManager.shared().setTags(tags);

            //------------------------
            TimeZone timeZone = TimeZone.getDefault();
            //add the current timezone to the filter list
            String timeZoneString = timeZone.getDisplayName();
            // getDisplayName gives the zone's long name in the default locale, not a zone ID.
            tags.add(timeZoneString);

            //put the currently selected language into the tag list
            String locale = "language_" + Locale.getDefault().getLanguage();
            // With an English default locale this adds "language_en". The country tag below adds,
            // for example, "country_US", taken from the app resources' locale, which can differ
            // from Locale.getDefault().
            tags.add(locale);

            //put the currently selected country into the tag list
            String country = "country_" + MINApplication.getAppContext().getResources().getConfiguration().locale.getCountry();
            tags.add(country);

            //-----------------
            tags.add("Android");

            //add the values of globals that are published as tags
            MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
            // Globals flagged globalPublishAsTag add their current value from
            // globalValuesDictionary, looked up by GUID. Missing or empty values are skipped, and
            // a null currentAppInfo or category array skips this whole step.
            if (appConfig.currentAppInfo != null)
                if (appConfig.currentAppInfo.globalCategoriesArray != null)
                {
                    for (MINGlobalCategory globalCategory : appConfig.currentAppInfo.globalCategoriesArray)
                    {
                        for (MINGlobal global : globalCategory.globalFieldArray)
                        {
                            if (global.globalPublishAsTag)
                            {
                                String tag = appConfig.globalValuesDictionary.get(global.globalGUID);
                                if (tag != null && !tag.isEmpty())
                                {
                                    tags.add(tag);
                                }
                            }
                        }
                    }
                }
            //insert properties into the UrbanAirship tag list
            //------------
            {
                // Each preference ID below is added only when it is non-blank, so unset
                // preferences leave no empty tag.
                String appCategoryID = MINPreferences.getSharedInstance().getAppCategoryID();
                if (!StringUtils.isNullOrBlank(appCategoryID))
                    tags.add(appCategoryID);
            }

            //------------
            {
                String appGroupID = MINPreferences.getSharedInstance().getSettings_appGroupID();
                if (!StringUtils.isNullOrBlank(appGroupID))
                    tags.add(appGroupID);
            }

            //------------
            {
                String appID = MINPreferences.getSharedInstance().getSettings_appID();
                if (!StringUtils.isNullOrBlank(appID))
                    tags.add(appID);
            }

            //------------
            {
                String marketCategoryID = MINPreferences.getSharedInstance().getMarketCategoryID();
                if (!StringUtils.isNullOrBlank(marketCategoryID))
                    tags.add(marketCategoryID);
            }

            //------------
            {
                String marketID = MINPreferences.getSharedInstance().getAppMarketID();
                if (!StringUtils.isNullOrBlank(marketID))
                    tags.add(marketID);
            }

            // Sends the finished set in place of the empty one pushed at the start.
            PushManager.shared().setTags(tags);
        }
    }

    public RichPushUser getRichTextUser()
    {
        return richPushUser;
    }

    //==========================================================
    // Report the start of the activity to the Urban Airship analytics

    public void startAnalytics(MINMainActivity activity)
    {
        // UAirship.shared() is only reached after takeOff has run; before that the analytics call
        // is skipped.
        if (uaInitialized)
            UAirship.shared().getAnalytics().activityStarted(activity);
    }

    //==========================================================
    // Report the stop of the activity to the Urban Airship analytics

    public void stopAnalytics(MINMainActivity activity)
    {
        if (uaInitialized)
            UAirship.shared().getAnalytics().activityStopped(activity);
    }

    //==========================================================

    public void showRichPushMessageIfPresent(MINMainActivity activity)
    {
        if (uaInitialized)
        {
            // Grab the message out of the incoming intent if it is present
            // and display it
            String messageId = activity.getIntent().getStringExtra("com.eltatia.mi_master.MESSAGE_ID_RECEIVED");
            // Nothing is shown when the extra is absent or empty.
            if (!UAStringUtil.isEmpty(messageId))
            {
                // The extra is removed before the dialog opens, so a later call with the same
                // intent does not open the message a second time.
                activity.getIntent().removeExtra("com.eltatia.mi_master.MESSAGE_ID_RECEIVED");
                showRichPushMessage(activity, messageId);
            }
        }
    }

    private void showRichPushMessage(MINMainActivity activity, String messageId)
    {
        // Display a dialog fragment for the rich push message
        RichPushMessageDialogFragment message = RichPushMessageDialogFragment.newInstance(messageId);
        // The dialog fragment is attached under the tag "message" through the activity's support
        // fragment manager.
        message.show(activity.getSupportFragmentManager(), "message");
    }
}
