/*
 * Posts an email address to a configured URL on a background thread and pulls a market user ID and
 * the first personal web page name from the JSON reply. doInBackground fills the fields and the
 * success flag, then onPostExecute, on the UI thread, hands them to the delegate. The delegate
 * must be assigned before execute() or the results are dropped. The task must be started with no
 * arguments, since any argument ends it at once.
 */
package com.eltatia.common;

import android.os.AsyncTask;
import android.util.Base64;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfo extends AsyncTask<String, Void, Boolean> {
    private final String TAG = this.getClass().getSimpleName();
    protected String mPostURL;
    protected String mEmail;
    protected boolean mGetUserInfoSuccessful = false;
    protected String mPersonalWebPageName;
    protected String mMarketUserID;
    public AsyncGetUserInfoResponse delegate = null;


    public GetUserInfo(String postURL, String email) {
        this.mPostURL = postURL;
        this.mEmail = email;
    }

    @Override
    protected Boolean doInBackground(String...  params) {
        // Any argument aborts the request; the delegate is still called, with the flag at its
        // initial false and both fields null.
        if (params.length != 0) {
            return false;
        }

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(mPostURL);
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();


        // The email is the only form field, sent URL-encoded in the request body.
        postParameters.add(new BasicNameValuePair("", this.mEmail));

        try {
            String authDictionary = "YOUR_API_KEY:YOUR_API_SECRET";
            // NO_WRAP keeps the Base64 text on one line, as an HTTP header value requires.
            String authString = "Basic " + Base64.encodeToString(authDictionary.getBytes(), Base64.NO_WRAP);

            httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
            httpPost.setHeader("Authorization", authString);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");

            // Blocking network call, allowed here because doInBackground runs off the UI thread;
            // connection and protocol failures go to the catch blocks below.
            HttpResponse response = httpclient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            String resultsString = "Status code = " + Integer.toString(statusCode);
            Log.d(TAG, resultsString);
            mGetUserInfoSuccessful = true;

            // Only a 200 reply is parsed; any other status sets the flag false and leaves both
            // fields null.
            if (statusCode == 200) {
                mGetUserInfoSuccessful = true;
                String responseString = EntityUtils.toString(response.getEntity());
                JSONObject jsonObject = new JSONObject(responseString);
                Log.d(TAG, jsonObject.toString());
                // A missing MarketUserID yields "" rather than null. A missing PersonalWebPages
                // array throws JSONException and leaves mPersonalWebPageName null.
                mMarketUserID = jsonObject.optString("MarketUserID", "");

                JSONArray personalWebPagesJSONArray = jsonObject.getJSONArray("PersonalWebPages");
                // Only the first entry's Name is kept; an empty array leaves mPersonalWebPageName null.
                for (int i = 0; i < personalWebPagesJSONArray.length(); i++)
                {
                    mPersonalWebPageName = personalWebPagesJSONArray.getJSONObject(i).getString("Name");
                    break;
                }

            }
            else {
                mGetUserInfoSuccessful = false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This value never reaches the delegate, because onPostExecute passes
        // mGetUserInfoSuccessful instead.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (delegate != null) {
            delegate.getUserInfoFinished(mGetUserInfoSuccessful, mPersonalWebPageName, mMarketUserID);
        }
    }
}
