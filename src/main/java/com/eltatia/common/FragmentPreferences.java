package com.eltatia.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows UserPreferenceFragment. The account menu starts it for result 1; MINMainActivity then
 * compares the preferences with those cached before and resets the app if needed.
 */
public class FragmentPreferences extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new UserPreferenceFragment()).commit();
    }
}
