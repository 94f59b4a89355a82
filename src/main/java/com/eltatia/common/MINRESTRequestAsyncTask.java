/*
 * Resolves a MINRESTRequest's "<<token>>"s into a URL, headers, named parameters and an optional
 * Basic credential when the task is built, then sends one HTTP request in the background and hands
 * the outcome to a delegate. The constructor fills the m-prefixed request fields on the caller's
 * thread. doInBackground reads them, puts the parameters either in the query string or in a form
 * or JSON body, and stores the code, message and body text in the response fields. onPostExecute
 * then passes those three fields on, so the response fields are meant to be read only after
 * doInBackground has finished.
 */
package com.eltatia.common;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Runs one MINRESTRequest and reports the response code, its description and the body to the
 * delegate on the UI thread. A request that fails with an exception reports -1, the exception
 * text and a null body. Call execute() with no arguments.
 */
public class MINRESTRequestAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * The tag is the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Left null, the task still runs the request, but onPostExecute reports nothing.
     */
    public AsyncRESTRequestResponse delegate = null;

    protected MINRESTRequest mRequest;
    protected String mRequestURL;
    protected String mAuthorization;
    /**
     * HashMaps, so the order in which headers are set and parameters are encoded follows hashing,
     * not the order of the request's dictionaries.
     */
    protected Map<String, String> mHeaderParameters = new HashMap<String, String>();
    protected Map<String, String> mParameters = new HashMap<String, String>();

    /**
     * Written by doInBackground, on success or failure, and read by onPostExecute.
     */
    protected int mResponseCode;
    protected String mResponseCodeDescription;
    protected String mResponse;

    /**
     * The "<<token>>"s of the URL, headers, parameters and credentials are replaced here, on the
     * caller's thread, with the values they have now.
     */
    public MINRESTRequestAsyncTask(MINRESTRequest request, AsyncRESTRequestResponse responseDelegate) {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        this.mRequest = request;
        this.delegate = responseDelegate;

        mRequestURL = appConfig.convertTokenizedString(request.requestURL);
        for (Map.Entry<String, String> entry : request.headerParametersDictionary.entrySet()) {
            mHeaderParameters.put(entry.getKey(), appConfig.convertTokenizedString(entry.getValue()));
        }
        for (Map.Entry<String, String> entry : request.parametersDictionary.entrySet()) {
            // NO_KEY stands for an empty name, as in the web page's SSO post.
            String name = entry.getKey().equalsIgnoreCase(MINRESTRequest.NO_KEY) ? "" : entry.getKey();
            mParameters.put(name, appConfig.convertTokenizedString(entry.getValue()));
        }
        // With a blank username no Authorization header is sent, even if a password is set.
        if (!StringUtils.isNullOrBlank(request.authUsername)) {
            String credentials = appConfig.convertTokenizedString(request.authUsername) + ":" + appConfig.convertTokenizedString(request.authPassword);
            // Example: "user" and "pw" give "user:pw" and so "Basic dXNlcjpwdw==". NO_WRAP keeps
            // line breaks out of the header value.
            mAuthorization = "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            // Upper-cased with a fixed locale so the result does not depend on the device
            // language. An unknown method name makes setRequestMethod throw, which is reported as
            // -1.
            String method = mRequest.requestType.toUpperCase(Locale.US);
            // JSON affects only a body; parameters in a query string are always form-encoded.
            boolean bJSON = mRequest.formEncoding.equalsIgnoreCase(MINRESTRequest.kApplication_JSON);
            String url = mRequestURL;
            String body = null;

            // GET, HEAD and DELETE carry the parameters in the query string, the others in the body.
            if (method.equals(MINRESTRequest.kREST_GET) || method.equals(MINRESTRequest.kREST_HEAD) || method.equals(MINRESTRequest.kREST_DELETE)) {
                String query = formEncode(mParameters);
                if (!query.isEmpty()) {
                    url += (url.contains("?") ? "&" : "?") + query;
                }
            } else {
                // An empty map still gives a non-null body ("{}" or ""), so a POST with no
                // parameters still sends a Content-Type and writes a body.
                body = bJSON ? new JSONObject(mParameters).toString() : formEncode(mParameters);
            }
            // Logs the URL as configured, before token replacement and without the added query.
            Log.d(TAG, method + " " + mRequest.requestURL);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (mAuthorization != null) {
                connection.setRequestProperty("Authorization", mAuthorization);
            }
            if (body != null) {
                // Set before the request's own headers, so a header of the same name in the
                // request replaces this value (setRequestProperty overwrites).
                connection.setRequestProperty("Content-Type", bJSON ? MINRESTRequest.kApplication_JSON : MINRESTRequest.kApplication_URLENCODED);
            }
            for (Map.Entry<String, String> entry : mHeaderParameters.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            if (body != null) {
                // Output must be enabled before getOutputStream. It is enabled only when there is
                // a body, because asking a GET connection for its output stream would turn it into
                // a POST.
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                outputStream.close();
            }

            // Sends the request if it has not gone out yet. A network failure throws here and ends
            // in the catch.
            mResponseCode = connection.getResponseCode();
            mResponseCodeDescription = connection.getResponseMessage();
            // For codes of 400 and above, getInputStream throws, so the body is read from the
            // error stream. That stream can be null when the server sent no body, which gives "".
            InputStream inputStream = (mResponseCode < 400) ? connection.getInputStream() : connection.getErrorStream();
            mResponse = (inputStream == null) ? "" : IOUtils.toString(inputStream, "UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "REST request failed: " + e.toString());
            // Any exception, from a bad URL, JSON building, I/O or the method name, gives code -1
            // and a null body.
            mResponseCode = -1;
            mResponseCodeDescription = e.toString();
            mResponse = null;
        } finally {
            if (connection != null) {
                // Runs on both paths, so the connection is released even after a failure.
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (delegate != null) {
            // Runs on the UI thread after doInBackground, so the delegate can update views
            // directly.
            delegate.requestFinished(mResponseCode, mResponseCodeDescription, mResponse);
        }
    }

    /**
     * Example: {a: "1 2", b: "&"} gives "a=1+2&b=%26" (in map order).
     */
    private static String formEncode(Map<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Puts '&' only between pairs, so an empty map gives "".
            if (stringBuilder.length() > 0) {
                stringBuilder.append('&');
            }
            // URLEncoder encodes a space as '+' and reserved characters as %XX of their UTF-8
            // bytes.
            stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return stringBuilder.toString();
    }
}
