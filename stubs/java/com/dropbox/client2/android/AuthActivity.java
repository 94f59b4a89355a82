// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.android.AuthActivity, the sign-in screen:
// signing in always succeeds, so it closes at once and the app resumes to finish authentication.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
