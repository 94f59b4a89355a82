// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.android.AndroidAuthSession: a plain sign-in
// stand-in. Starting authentication succeeds at once with a new access token and shows the sign-in
// screen (AuthActivity), which closes; when the app resumes, finishAuthentication takes the token.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {

    private String accessToken;
    private String newAccessToken;  // set by a sign-in that has not been finished yet

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void startOAuth2Authentication(Context context) {
        newAccessToken = UUID.randomUUID().toString();
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public boolean authenticationSuccessful() {
        return newAccessToken != null;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (newAccessToken == null) {
            throw new IllegalStateException("No sign-in to finish");
        }
        accessToken = newAccessToken;
        newAccessToken = null;
    }
}
