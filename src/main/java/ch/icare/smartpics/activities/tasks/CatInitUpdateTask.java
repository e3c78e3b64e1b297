/*
 * Fetches catalog updates on a background thread. doInBackground reads the stored current update
 * id, posts it as a form parameter to the update endpoint and returns either the response body or
 * the caught exception as a Pair, with exactly one side non-null. onPostExecute then hands that
 * Pair to the context, but only if the context still exists and implements ResultCallback.
 */
package ch.icare.smartpics.activities.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Pair;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.util.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * creates a task which calls the server endpoint to request the catalog updates following the current update id
 * stored in the preferences
 */
public class CatInitUpdateTask extends AsyncTask<Void, Void, Pair<String, Exception>>
{
    /**
     * The context is held weakly so the task does not keep it alive; either method may find it
     * already collected.
     */
    private WeakReference<Context> contextRef;

    public CatInitUpdateTask(Context context)
    {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Pair<String, Exception> doInBackground(Void... voids)
    {
        // params : the current update id
        Context context = contextRef.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When the key is absent, the id defaults to 0 and the request carries the string "0".
        long curUpdateId = prefs.getLong(AppUtils.PrefKey.CURRENTUPDATEID.name(), 0);
        // http request params
        ArrayList<BasicNameValuePair> encodedParams = new ArrayList<>();
        encodedParams.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_CURRENTUPDATEID.key, curUpdateId + ""));
        HttpClient httpClient = AppUtils.createHttpClient();
        try
        {
            // call http endpoint
            String reqUrl = AppUtils.Endpoint.CATINITUPDATE.buildUrl();
            HttpResponse response = httpClient.execute(AppUtils.buildRequest(reqUrl, null,
                    new UrlEncodedFormEntity(encodedParams, "UTF-8"), context), AppUtils.createAuthContext());
            // Any status from 400 up becomes an HttpResponseException, so it leaves through the
            // catch below and reaches the caller as the exception half of the Pair.
            if (response.getStatusLine().getStatusCode() >= 400)
            {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Http response error " + response.getStatusLine().toString());
            }
            else
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder stringBuilder = new StringBuilder();
                String inputStr;
                // readLine strips line breaks, so a body of several lines is joined into one
                // string without separators.
                while ((inputStr = reader.readLine()) != null)
                {
                    stringBuilder.append(inputStr);
                }
                reader.close();
                // closing connection
                httpClient.getConnectionManager().shutdown();
                return new Pair<>(stringBuilder.toString(), null);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // The success path shuts the connection manager down itself; when an exception is
            // thrown, that shutdown is skipped and happens here instead.
            httpClient.getConnectionManager().shutdown();
            return new Pair<>(null, ex);
        }
    }

    @Override
    protected void onPostExecute(Pair<String, Exception> result)
    {
        Context context = contextRef.get();
        // If the context was collected or does not implement ResultCallback, the result is dropped
        // and nothing is notified.
        if ((context != null) && (context instanceof ResultCallback))
        {
            ((ResultCallback) context).onResult(result);
        }
    }
}
