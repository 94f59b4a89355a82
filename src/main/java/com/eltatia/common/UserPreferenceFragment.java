/*
 * Shows and edits the user settings from two preference XML resources. It keeps each summary
 * showing its stored value and enables only the id field that the chosen load method uses.
 * onCreate builds the screen, fills the summaries, applies the load-method state and sets the
 * reset-content checkbox from MINPreferences. Between onResume and onPause, every
 * shared-preference change refreshes the summaries, and a change to the load method also reapplies
 * the enabled state. onStop hands the screen's values to UAPreferenceAdapter.
 */
package com.eltatia.common;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.eltatia.mi_master.R;
import com.urbanairship.preference.UAPreferenceAdapter;

@SuppressLint("NewApi")
public class UserPreferenceFragment extends PreferenceFragment
                                    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * These keys must match the keys in the preference XML, because findPreference and getString
     * look them up by these exact strings.
     */
    public static final String KEY_APP_ID                   = "AppID";
    public static final String KEY_APP_GROUP_ID             = "AppGroupID";
    public static final String KEY_APP_LIST_DIR_ON_SERVER   = "AppListDirOnServer";
    public static final String KEY_APP_FLAGS                = "AppFlags";
    public static final String KEY_LOAD_METHOD              = "LoadMethod";
    public static final String KEY_RESET_CONTENT            = "ResetContent";

    private boolean currentResetContentState;

    private UAPreferenceAdapter preferenceAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.userpreferences);
        addPreferencesFromResource(R.xml.push_preferences);

        // The adapter is built after both XML resources are added, so it is given the screen
        // holding the preferences from both.
        preferenceAdapter = new UAPreferenceAdapter(getPreferenceScreen());
        setSummaries();
        setPreferenceState();

        // The reset checkbox is set from MINPreferences' value, overriding whatever state the
        // preference screen loaded.
        boolean resetState = MINPreferences.getSharedInstance().getSettings_resetContent();
        CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference(KEY_RESET_CONTENT);
        if( resetState ) {
            checkBoxPref.setChecked(true);
        } else {
            checkBoxPref.setChecked(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed, and onPause removes it,
        // so changes made while the fragment is paused do not touch its views.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passes the values gathered by the adapter on to its library when the fragment stops, so
        // changes are applied only after leaving the screen.
        preferenceAdapter.applyUrbanAirshipPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Summaries are refreshed for any key. Only the load method reapplies the enabled state,
        // since it alone decides which id field applies.
        setSummaries();
        if( key.equals(KEY_LOAD_METHOD) ) {
            setPreferenceState();
        }
    }

    /**
     * Compares the stored load method with six string resources. The two app-list modes enable one
     * id field and clear the other (the app-id mode clears AppGroupID, the app-group mode clears
     * AppID). The two service modes only toggle enabling. The two user modes disable both fields.
     * An empty or unmatched value changes nothing.
     */
    protected void setPreferenceState() {
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        String stringValue = sharedPreferences.getString(KEY_LOAD_METHOD, "");

        if( stringValue.equals( getResources().getString(R.string.load_method_query_app_list_for_app_id) ) ) {
            Preference pref = findPreference(KEY_APP_ID);
            pref.setEnabled(true);
            pref = findPreference(KEY_APP_GROUP_ID);
            pref.setEnabled(false);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if( editor != null ) {
                // Writing this while the listener is registered fires onSharedPreferenceChanged
                // for AppGroupID. That refreshes the summaries but does not re-enter this method,
                // because the key is not LoadMethod.
                editor.putString(KEY_APP_GROUP_ID, "");
                editor.apply();
            }
        }
        else if( stringValue.equals( getResources().getString(R.string.load_method_query_service_for_app_id) ) ) {
            Preference pref = findPreference(KEY_APP_ID);
            pref.setEnabled(true);
            pref = findPreference(KEY_APP_GROUP_ID);
            pref.setEnabled(false);
        }
        else if( stringValue.equals( getResources().getString(R.string.load_method_query_app_list_for_app_group) ) ) {
            Preference pref = findPreference(KEY_APP_ID);
            pref.setEnabled(false);
            pref = findPreference(KEY_APP_GROUP_ID);
            pref.setEnabled(true);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if( editor != null ) {
                // As above, clearing AppID refreshes the summaries through the listener without
                // re-entering this method.
                editor.putString(KEY_APP_ID, "");
                editor.apply();
            }
        }
        else if( stringValue.equals( getResources().getString(R.string.load_method_query_service_for_app_group) ) ) {
            Preference pref = findPreference(KEY_APP_ID);
            pref.setEnabled(false);
            pref = findPreference(KEY_APP_GROUP_ID);
            pref.setEnabled(true);
        }
        else if( stringValue.equals( getResources().getString(R.string.load_method_query_user_for_app_id_in_app_list) ) ) {
            Preference pref = findPreference(KEY_APP_ID);
            pref.setEnabled(false);
            pref = findPreference(KEY_APP_GROUP_ID);
            pref.setEnabled(false);
        }
        else if( stringValue.equals( getResources().getString(R.string.load_method_query_user_for_app_id_in_service) ) ) {
            Preference pref = findPreference(KEY_APP_ID);
            pref.setEnabled(false);
            pref = findPreference(KEY_APP_GROUP_ID);
            pref.setEnabled(false);
        }
    }

    /**
     * The load-method summary shows the raw stored value. Each of the other four falls back to its
     * help string when the stored value is null, empty or whitespace. For example, an AppID of "
     * " shows R.string.pref_app_id_summary, while "42" shows 42.
     */
    protected void setSummaries() {
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        Preference pref;
        String stringValue;

        pref = findPreference(KEY_LOAD_METHOD);
        stringValue = sharedPreferences.getString(KEY_LOAD_METHOD, "");
        pref.setSummary(stringValue);

        pref = findPreference(KEY_APP_ID);
        stringValue = sharedPreferences.getString(KEY_APP_ID, "");
        if( StringUtils.isNullOrBlank(stringValue) ) {
            pref.setSummary( R.string.pref_app_id_summary );
        } else {
            pref.setSummary(stringValue);
        }

        pref = findPreference(KEY_APP_GROUP_ID);
        stringValue = sharedPreferences.getString(KEY_APP_GROUP_ID, "");
        if( StringUtils.isNullOrBlank(stringValue) ) {
            pref.setSummary( R.string.pref_app_group_id_summary );
        } else {
            pref.setSummary(stringValue);
        }

        pref = findPreference(KEY_APP_LIST_DIR_ON_SERVER);
        stringValue = sharedPreferences.getString(KEY_APP_LIST_DIR_ON_SERVER, "");
        if( StringUtils.isNullOrBlank(stringValue) ) {
            pref.setSummary( R.string.pref_app_list_dir_summary );
        } else {
            pref.setSummary(stringValue);
        }

        pref = findPreference(KEY_APP_FLAGS);
        stringValue = sharedPreferences.getString(KEY_APP_FLAGS, "");
        if( StringUtils.isNullOrBlank(stringValue) ) {
            pref.setSummary( R.string.pref_app_flags_summary );
        } else {
            pref.setSummary(stringValue);
        }
    }
}
