/*
 * Posts a username and password as a URL-encoded form to a configured URL on a background thread
 * and reports the outcome to delegate on the main thread. doInBackground records success in
 * mAuthenticationSuccessful, which is true only for an HTTP 200 response. onPostExecute passes
 * that field, not the task's Boolean result, to authenticationFinished. Field names and values are
 * fixed in the constructor, and delegate must be set before execute to receive the result.
 */
package com.eltatia.common;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Background Async Task that posts user credentials to the authentication URL
 * */
public class ValidateAuthentication extends AsyncTask<String, Void, Boolean> {
    private final String TAG = this.getClass().getSimpleName();

    public AsyncAuthenticationResponse delegate = null;

    /**
     * Stays false when the request throws, because the catch blocks leave it unchanged.
     */
    protected boolean mAuthenticationSuccessful = false;
    protected String mAuthenticationURL, mUserNameField, mUserName, mPasswordField, mPassword;

    public ValidateAuthentication(String authenticationURL, String userNameField, String userName, String passwordField, String password) {
        mAuthenticationURL = authenticationURL;
        mUserNameField = userNameField;
        mUserName = userName;
        mPasswordField = passwordField;
        mPassword = password;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        // The request is sent only when execute is called with no arguments. With any argument the
        // method returns at once and the flag stays false.
        if( args.length != 0 ) {
            return false;
        }

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mAuthenticationURL);

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        // For example, fields "user" and "pass" with values "ann" and "pw1" produce the body
        // user=ann&pass=pw1.
        postParameters.add(new BasicNameValuePair(mUserNameField, mUserName));
        postParameters.add(new BasicNameValuePair(mPasswordField, mPassword));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(postParameters));
            Log.d(TAG, "Execute http POST");
            HttpResponse response = httpclient.execute(httppost);
            Log.d(TAG, "Execute http POST   response: " + response.toString());

            int statusCode = response.getStatusLine().getStatusCode();

            String resultsString = "Status code = " + Integer.toString(statusCode);
            Log.d(TAG, resultsString);

            mAuthenticationSuccessful = true;
            // Any other status, such as 302 or 401, counts as failure.
            if( statusCode == 200 ) {
                // OK:  Complete success -- the authentication was matched
                mAuthenticationSuccessful = true;
            }
            else {
                mAuthenticationSuccessful = false;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The returned Boolean is always false, so the outcome reaches callers only through
        // delegate.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Runs on the main thread after doInBackground finishes, so delegate may update views.
        super.onPostExecute(aBoolean);

        // Returns information back to the activity that the authentication has been finished
        if( delegate != null) {
            delegate.authenticationFinished(mAuthenticationSuccessful);
        }
    }

}
