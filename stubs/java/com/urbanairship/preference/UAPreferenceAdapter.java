// Stand-in for Urban Airship's UAPreferenceAdapter (old 3.x API): shows the PushManager stand-in's state in the
// screen's "push_enabled" check box, and applies the box to it (enables or disables push) when asked.
package com.urbanairship.preference;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.urbanairship.push.PushManager;

public class UAPreferenceAdapter
{
    private static final String KEY_PUSH_ENABLED = "push_enabled";

    private final CheckBoxPreference pushEnabled;

    public UAPreferenceAdapter(PreferenceScreen screen)
    {
        pushEnabled = (CheckBoxPreference) screen.findPreference(KEY_PUSH_ENABLED);
        pushEnabled.setChecked(PushManager.shared().isPushEnabled());
    }

    public void applyUrbanAirshipPreferences()
    {
        if (pushEnabled.isChecked())
            PushManager.enablePush();
        else
            PushManager.disablePush();
    }
}
