/*
 * Keeps the app's settings in one shared instance whose fields mirror keys in the default
 * SharedPreferences. init stores a Context, reads every key into fields through updatePreferences,
 * and on that instance's first init writes them back with apply, so each key is stored with its
 * default. Every setter changes one field and then calls apply, which rewrites all mirrored keys
 * in one batch. The load method is kept as both a stored string and an int ID, and the two are
 * translated in updatePreferences and setSettings_loadMethod_ID. resetToDefaults writes defaults
 * straight into a given SharedPreferences and then rebuilds the shared instance from them.
 */
package com.eltatia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eltatia.mi_master.R;

import java.util.HashSet;
import java.util.Set;

public class MINPreferences {

    /**
     * Key whose stored value is one of the six load method strings below.
     */
    public static final String kLoadMethod                  = "LoadMethod";
    /**
     * Each string here pairs with the int ID of the same suffix below, and the stored form is
     * always the string, never the ID.
     */
    public static final String kQueryAppListForAppID        = "QueryAppListForAppID";
    public static final String kQueryServiceForAppID        = "QueryServiceForAppID";
    public static final String kQueryAppListForAppGroup     = "QueryAppListForAppGroup";
    public static final String kQueryServiceForAppGroup     = "QueryServiceForAppGroup";
    public static final String kQueryUserForAppIDInAppList  = "QueryUserForAppIDInAppList";
    public static final String kQueryUserForAppIDInService  = "QueryUserForAppIDInService";

    /**
     * IDs 0 to 5 used in memory; for example ID 2 corresponds to the stored string
     * QueryAppListForAppGroup in both directions.
     */
    public static final int kLoadMethod_QueryAppListForAppID        = 0;
    public static final int kLoadMethod_QueryServiceForAppID        = 1;
    public static final int kLoadMethod_QueryAppListForAppGroup     = 2;
    public static final int kLoadMethod_QueryServiceForAppGroup     = 3;
    public static final int kLoadMethod_QueryUserForAppIDInAppList  = 4;
    public static final int kLoadMethod_QueryUserForAppIDInService  = 5;

    /**
     * SharedPreferences keys for the plain string and boolean settings mirrored by the fields
     * below.
     */
    public static final String kAppID                   = "AppID";
    public static final String kAppGroupID              = "AppGroupID";
    public static final String kAppListDirOnServer      = "AppListDirOnServer";
    public static final String kAppFlags                = "AppFlags";
    public static final String kResetContent            = "ResetContent";
    public static final String kAppCategoryID           = "AppCategoryID";
    public static final String kAppMarketID             = "AppMarketID";
    public static final String kMarketCategoryID        = "MarketCategoryID";

    /**
     * The value under this key is a string set, read with getStringSet and written with
     * putStringSet, not a single string.
     */
    public static final String kLastAppVersionToUpdateAssets    = "LastAppVersionToUpdateAssets";

    public static final String kMISystemUsername        = "MISystemUsername";
    public static final String kMISystemPassword        = "MISystemPassword";
    public static final String kCurrentAppDirOnServer   = "CurrentAppDirOnServer";
    public static final String kDropboxAccessToken      = "DropboxAccessToken";

    /**
     * The value is stored as the enum constant's name and read back through toInitializationState.
     */
    public static final String kInitializationState     = "InitializationState";

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Returned by getSharedInstance; resetToDefaults replaces it, so a reference taken before a
     * reset keeps the old field values.
     */
    protected static MINPreferences sharedInstance = null;
    public  Context                 mContext;
    public  SharedPreferences       mSharedPreferences;

    /**
     * Never read from storage directly; updatePreferences derives it from settings_loadMethod. If
     * the stored string matches none of the six names, such as the empty default, it keeps its
     * previous value, which is 0 on a fresh instance.
     */
    private int     settings_loadMethod_ID;
    private String  settings_loadMethod;
    private String  settings_appID;
    private String  settings_appGroupID;
    private String  settings_appListDirOnServer;
    private String  settings_appFlags;
    private boolean settings_resetContent;

    private String  appCategoryID;
    private String  appMarketID;
    private String  marketCategoryID;

    private Set<String> lastAppVersionToUpdateAssetsSet;

    private String  miSystemUsername;
    private String  miSystemPassword;
    private String  currentAppDirOnServer;

    private String  dropboxAccessToken;

    /**
     * Makes init write back only once per instance, so later init calls reload the fields without
     * rewriting them.
     */
    private boolean bDoneWithInitialLoad = false;

    private InitializationState   initializationState;

    /**
     * Start-up stages, persisted by constant name under kInitializationState.
     */
    public enum InitializationState {
        STATE_RESET,
        STATE_RETRIEVED_APP_INFO,
        STATE_RETRIEVED_USER_INFO,
        STATE_INITIALIZED_GLOBAL_VALUES,
        STATE_INITIALIZED_ANALYTICS_AND_PUSH,
        STATE_LOADED_INITIAL_MARKET,
        STATE_INITIALIZATION_COMPLETE;

        /**
         * Any failure from valueOf, such as an unknown name or a null string, gives STATE_RESET
         * instead of an exception.
         */
        public static InitializationState toInitializationState(String initializationStateString) {
            InitializationState initializationState = null;
            try {
                initializationState = InitializationState.valueOf(initializationStateString);
            } catch(Exception e) {
                initializationState = STATE_RESET;
            }
            return initializationState;
        }
    }

    private MINPreferences() {
        //UNSUPPORTED - USE SHARED INSTANCE METHOD INSTEAD
    }

    /**
     * Creates the instance on the first call; it has no Context or preferences until init is
     * called.
     */
    public static MINPreferences getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MINPreferences();
        }
        return sharedInstance;
    }


    /**
     * Binds the Context and loads all fields. On this instance's first call it also saves them, so
     * missing keys are written with their defaults; for example, an absent ResetContent is stored
     * as true.
     */
    public void init(Context context) {
        mContext = context;
        updatePreferences();
        if(bDoneWithInitialLoad == false) {
            apply();
            bDoneWithInitialLoad = true;
        }
    }

    public void updatePreferences() {
        // Fetched again on each call, so the Context given to the latest init is the one used.
        mSharedPreferences          = PreferenceManager.getDefaultSharedPreferences(mContext);
        // When the key is absent, the default is STATE_RESET's name, which parses back to
        // STATE_RESET.
        String initializationStateString  = mSharedPreferences.getString(kInitializationState,
                                                                                InitializationState.STATE_RESET.toString());
        initializationState         = InitializationState.toInitializationState(initializationStateString);

        settings_loadMethod         = mSharedPreferences.getString(kLoadMethod, "");
        settings_appID              = mSharedPreferences.getString(kAppID, "");
        settings_appGroupID         = mSharedPreferences.getString(kAppGroupID, "");
        settings_appListDirOnServer = mSharedPreferences.getString(kAppListDirOnServer, "");
        settings_appFlags           = mSharedPreferences.getString(kAppFlags, "");
        // Defaults to true when absent, unlike the string keys, which default to empty.
        settings_resetContent       = mSharedPreferences.getBoolean(kResetContent, true);

        appCategoryID               = mSharedPreferences.getString(kAppCategoryID, "");
        appMarketID                 = mSharedPreferences.getString(kAppMarketID, "");
        marketCategoryID            = mSharedPreferences.getString(kMarketCategoryID, "");

        // The set returned here is kept as the field and is the same reference that
        // getLastAppVersionToUpdateAssetsSet hands out.
        lastAppVersionToUpdateAssetsSet = mSharedPreferences.getStringSet(kLastAppVersionToUpdateAssets, new HashSet<String>());

        miSystemUsername            = mSharedPreferences.getString(kMISystemUsername, "");
        miSystemPassword            = mSharedPreferences.getString(kMISystemPassword, "");
        currentAppDirOnServer       = mSharedPreferences.getString(kCurrentAppDirOnServer, "");

        dropboxAccessToken          = mSharedPreferences.getString(kDropboxAccessToken, "");

        // Maps the stored string to its ID; for example, "QueryServiceForAppGroup" sets the ID to
        // 3.
        if(settings_loadMethod.equals(kQueryAppListForAppID)) {
            settings_loadMethod_ID = kLoadMethod_QueryAppListForAppID;
        }
        else if(settings_loadMethod.equals(kQueryServiceForAppID)) {
            settings_loadMethod_ID = kLoadMethod_QueryServiceForAppID;
        }
        else if(settings_loadMethod.equals(kQueryAppListForAppGroup)) {
            settings_loadMethod_ID = kLoadMethod_QueryAppListForAppGroup;
        }
        else if(settings_loadMethod.equals(kQueryServiceForAppGroup)) {
            settings_loadMethod_ID = kLoadMethod_QueryServiceForAppGroup;
        }
        else if(settings_loadMethod.equals(kQueryUserForAppIDInAppList)) {
            settings_loadMethod_ID = kLoadMethod_QueryUserForAppIDInAppList;
        }
        else if(settings_loadMethod.equals(kQueryUserForAppIDInService)) {
            settings_loadMethod_ID = kLoadMethod_QueryUserForAppIDInService;
        }

    }

    /**
     * Does nothing until updatePreferences has set mSharedPreferences. It writes every mirrored
     * field, but only the string form of the load method, not its ID.
     */
    public void apply() {
        if(mSharedPreferences != null)
        {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(kLoadMethod, settings_loadMethod);
                editor.putString(kAppID, settings_appID);
                editor.putString(kAppGroupID, settings_appGroupID);
                editor.putString(kAppListDirOnServer, settings_appListDirOnServer);
                editor.putString(kAppFlags, settings_appFlags);
                editor.putBoolean(kResetContent, settings_resetContent);

                editor.putString(kAppCategoryID, appCategoryID);
                editor.putString(kAppMarketID, appMarketID);
                editor.putString(kMarketCategoryID, marketCategoryID);

                editor.putStringSet(kLastAppVersionToUpdateAssets, lastAppVersionToUpdateAssetsSet);

                editor.putString(kMISystemUsername, miSystemUsername);
                editor.putString(kMISystemPassword, miSystemPassword);
                editor.putString(kCurrentAppDirOnServer, currentAppDirOnServer);

                // toString is called here, so initializationState must be non-null whenever apply
                // runs.
                editor.putString(kInitializationState, initializationState.toString());

                editor.putString(kDropboxAccessToken, dropboxAccessToken);

                // The in-memory preferences change at once, and the disk write happens in the
                // background.
                editor.apply();
            }
        }
    }

    /**
     * Takes the load method, app ID, group ID, list dir and flags from string resources through
     * MINMainActivity's shared instance and blanks the other strings. LastAppVersionToUpdateAssets
     * is not written, so its stored set survives a reset.
     */
    public static void resetToDefaults(Context context, SharedPreferences sharedPreferences) {
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(kLoadMethod, MINMainActivity.getSharedInstance().getString(R.string.load_method));
                editor.putString(kAppID, MINMainActivity.getSharedInstance().getString(R.string.app_id));
                editor.putString(kAppGroupID, MINMainActivity.getSharedInstance().getString(R.string.app_group_id));
                editor.putString(kAppListDirOnServer, MINMainActivity.getSharedInstance().getString(R.string.app_list_dir_on_server));
                editor.putString(kAppFlags, MINMainActivity.getSharedInstance().getString(R.string.app_flags));
                editor.putBoolean(kResetContent, true);

                editor.putString(kAppCategoryID, "");
                editor.putString(kAppMarketID, "");
                editor.putString(kMarketCategoryID, "");

                editor.putString(kMISystemUsername, "");
                editor.putString(kMISystemPassword, "");
                editor.putString(kCurrentAppDirOnServer, "");

                editor.putString(kInitializationState, InitializationState.STATE_RESET.toString());

                editor.putString(kDropboxAccessToken, "");

                editor.apply();

                //recreate the shared instance from scratch and reload it from the reset preferences
                sharedInstance = null;
                sharedInstance = new MINPreferences();
                // init on the fresh instance reloads the values just written and, as its first
                // init, writes them back once more.
                sharedInstance.init(context);
            }
        }
    }

    public int getSettings_loadMethod_ID() {
        return settings_loadMethod_ID;
    }

    /**
     * Sets the ID, then its string form, then saves. An ID outside 0 to 5 matches no case, so the
     * string keeps its old value while the ID field holds the new number, and only the string is
     * persisted.
     */
    public void setSettings_loadMethod_ID(int loadMethod_ID) {
        settings_loadMethod_ID = loadMethod_ID;

        switch (settings_loadMethod_ID) {
            case kLoadMethod_QueryAppListForAppID:
                settings_loadMethod = kQueryAppListForAppID;
                break;
            case kLoadMethod_QueryServiceForAppID:
                settings_loadMethod = kQueryServiceForAppID;
                break;
            case kLoadMethod_QueryAppListForAppGroup:
                settings_loadMethod = kQueryAppListForAppGroup;
                break;
            case kLoadMethod_QueryServiceForAppGroup:
                settings_loadMethod = kQueryServiceForAppGroup;
                break;
            case kLoadMethod_QueryUserForAppIDInAppList:
                settings_loadMethod = kQueryUserForAppIDInAppList;
                break;
            case kLoadMethod_QueryUserForAppIDInService:
                settings_loadMethod = kQueryUserForAppIDInService;
                break;
        }
        apply();
    }

    public String getSettings_appID() { return settings_appID; }

    /**
     * Like every setter here, it updates the field and then calls apply, which rewrites all
     * mirrored keys, not just this one.
     */
    public void setSettings_appID(String appID) {
        settings_appID = appID;
        apply();
    }

    public String getSettings_appGroupID() {

        return settings_appGroupID;
    }

    public void setSettings_appGroupID(String appGroupID) {
        settings_appGroupID = appGroupID;
        apply();
    }

    public String getSettings_appListDirOnServer() {
        return settings_appListDirOnServer;
    }

    public void setSettings_appListDirOnServer(String appListDirOnServer) {
        settings_appListDirOnServer = appListDirOnServer;
        apply();
    }

    public String getSettings_appFlags() {

        return settings_appFlags;
    }

    public void setSettings_appFlags(String appFlags) {
        settings_appFlags = appFlags;
        apply();
    }

    public boolean getSettings_resetContent() {
        return settings_resetContent;
    }

    public void setSettings_resetContent(boolean newState) {
        settings_resetContent = newState;
        apply();
    }

    /**
     * Returns the field's own set reference, not a copy.
     */
    public Set<String> getLastAppVersionToUpdateAssetsSet() {
        return lastAppVersionToUpdateAssetsSet;
    }

    /**
     * Keeps the caller's set as the field before saving, so the caller and this object share that
     * set.
     */
    public void setLastAppVersionToUpdateAssetsSet(Set<String> newState) {
        lastAppVersionToUpdateAssetsSet = newState;
        apply();
    }

    public String getMiSystemUsername() {
        return miSystemUsername;
    }

    public void setMISystemUsername(String username) {
        miSystemUsername = username;
        apply();
    }

    public String getMiSystemPassword() {
        return miSystemPassword;
    }

    /**
     * Saved through apply as a plain string under kMISystemPassword, like the other settings.
     */
    public void setMISystemPassword(String password) {
        miSystemPassword = password;
        apply();
    }

    public String getCurrentAppDirOnServer() {
        return currentAppDirOnServer;
    }

    public void setCurrentAppDirOnServer(String appDirOnServer) {
        currentAppDirOnServer = appDirOnServer;
        apply();
    }

    /**
     * Gives STATE_RESET when the stored name was missing or not a known constant, through
     * toInitializationState.
     */
    public InitializationState getInitializationState() {
        return initializationState;
    }

    /**
     * Passing null here makes the following apply fail when it calls toString on the state.
     */
    public void setInitializationState(InitializationState initializationState) {
        this.initializationState = initializationState;
        apply();
    }

    public String getDropboxAccessToken() {
        return dropboxAccessToken;
    }

    public void setDropboxAccessToken(String accessToken) {
        dropboxAccessToken = accessToken;
        apply();
    }

    public String getAppCategoryID() {

        return appCategoryID;
    }

    public void setAppCategoryID(String categoryID) {
        appCategoryID = categoryID;
        apply();
    }

    public String getAppMarketID() {
        return appMarketID;
    }

    public void setAppMarketID(String marketID) {
        appMarketID = marketID;
        apply();
    }

    public String getMarketCategoryID() {
        return marketCategoryID;
    }

    public void setMarketCategoryID(String categoryID) {
        marketCategoryID = categoryID;
        apply();
    }


}    // end MINPreferences class
