/*
 * Looks up an address with the Google Maps Geocoding web service on a background thread and hands
 * the raw reply text to a delegate. The address and delegate come from the constructor.
 * doInBackground builds the request URL, reads the whole response into mJsonString and sets
 * mSuccess. onPostExecute then runs on the UI thread and passes both values to
 * delegate.googleMapsCallFinished. The task must be started with no parameters.
 */
package com.eltatia.common;

import android.os.AsyncTask;

import com.eltatia.mi_master.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MINGoogleMapsGEOCodingAsyncTask extends AsyncTask<String, Void, Boolean>
{

    private final String TAG = this.getClass().getSimpleName();
    public AsyncGoogleMapsResponse delegate = null;

    protected String mJsonString = "";
    protected boolean mSuccess = false;
    protected String mAddress;


    public MINGoogleMapsGEOCodingAsyncTask(String address, AsyncGoogleMapsResponse responseDelegate)
    {
        this.mAddress = address;
        this.delegate = responseDelegate;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        // Only a call with no parameters runs the request, since the address comes from the
        // constructor; any parameter ends the task with mSuccess false and an empty mJsonString.
        if (params.length != 0)
        {
            return false;

        }

        HttpClient client = new DefaultHttpClient();
        try
        {
            // URLEncoder turns an address such as "a b&c" into "a+b%26c", so spaces and ampersands
            // cannot break the query string.
            String encodedAddress = URLEncoder.encode(mAddress, "utf-8");
            String geocodingURL = MINApplication.getSharedInstance().getResources().getString(R.string.google_maps_base_url) + "/maps/api/geocode/json?address=" + encodedAddress + "&sensor=false";
            HttpGet httpGet = new HttpGet(geocodingURL);
            StringBuilder stringBuilder = new StringBuilder();
            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream responseStream = entity.getContent();
            // The response is UTF-8 JSON, so it is read as characters, not one byte at a time.
            InputStreamReader responseReader = new InputStreamReader(responseStream, "utf-8");

            int charRead;

            while ((charRead = responseReader.read()) != -1)
            {
                stringBuilder.append((char) charRead);

            }
            responseReader.close();

            mJsonString = stringBuilder.toString();
            mSuccess = true;

        }
        catch (UnsupportedEncodingException e)
        {
            // An unsupported encoding leaves mJsonString empty and mSuccess false.
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            // ClientProtocolException is a subclass of IOException, so it must be caught first;
            // either way the delegate receives the exception's text with mSuccess false.
            e.printStackTrace();
            mJsonString = e.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            mJsonString = e.toString();
        }
        finally
        {
            // Closes the connection whether or not the response was read.
            client.getConnectionManager().shutdown();
        }

        // The outcome is reported through mSuccess in onPostExecute
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean)
    {
        super.onPostExecute(aBoolean);

        if (delegate != null)
        {
            // On failure the second argument is the exception text or an empty string, not JSON.
            delegate.googleMapsCallFinished(mSuccess, mJsonString);
        }
    }
}
