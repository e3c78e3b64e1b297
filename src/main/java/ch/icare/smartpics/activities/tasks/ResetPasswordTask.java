package ch.icare.smartpics.activities.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.HttpResponse;

import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.util.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * creates a task which calls the server endpoint to reset the password ; when the server accepts the reset, the
 * new app state is persisted
 */
public class ResetPasswordTask extends AsyncTask<Void, Integer, Pair<String, Exception>>
{
    /**
     * held weakly so a running request does not keep the fragment alive; once it is collected the
     * result is dropped in onPostExecute
     */
    private WeakReference<Fragment> fragmentRef;

    public ResetPasswordTask(Fragment fragment)
    {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * in some cases, persist the app state we are in because server agreed to our change of state
     *
     * @throws JSONException : could not query json
     */
    private void persistState(Pair<String, Exception> result, String... param) throws JSONException
    {
        // register the fact we have reset the password and this has been accepted by the server
        JSONObject jobj = new JSONObject(result.first);
        // getBoolean throws JSONException when the field is missing or not a boolean;
        // doInBackground catches it and returns it as the error, even though the body was read
        boolean isSuccess = jobj.getBoolean(AppUtils.ServerField.RESULT.key);
        if (isSuccess)
        {
            // the fragment must still be reachable here, because this runs on the background
            // thread before onPostExecute
            Context context = fragmentRef.get().getActivity();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // stores the enum ordinal, so reordering AppState changes what saved values mean
            editor.putInt(AppUtils.PrefKey.STATE.name(), AppUtils.AppState.PWDRESET.ordinal());
            // apply writes to disk asynchronously, but the in-memory preferences are updated at
            // once, so the callback already sees the new state
            editor.apply();
        }
    }

    /**
     * runs off the main thread and never throws; every outcome comes back as (body, null) or
     * (null, exception)
     */
    @Override
    protected Pair<String, Exception> doInBackground(Void... params)
    {
        try
        {
            // params : none
            // http request params : none
            HttpClient httpClient = AppUtils.createHttpClient();
            // this endpoint takes no request parameters, so the request is built with null in both
            // parameter slots
            String reqUrl = AppUtils.Endpoint.RESETPWD.buildUrl();
            // call http endpoint
            HttpResponse response = httpClient.execute(AppUtils.buildRequest(reqUrl, null, null, fragmentRef.get().getActivity()),
                    AppUtils.createAuthContext());
            // a value of 400 or above is turned into an exception, which the catch below returns
            // as the error pair
            if (response.getStatusLine().getStatusCode() >= 400)
            {
                httpClient.getConnectionManager().shutdown();
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Http response error " + response.getStatusLine().toString());
            }
            else
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder stringBuilder = new StringBuilder();
                String inputStr;
                // readLine strips line breaks, so a multi-line body is joined without separators;
                // this is harmless for JSON
                while ((inputStr = reader.readLine()) != null)
                {
                    stringBuilder.append(inputStr);
                }
                reader.close();
                // closing connection
                httpClient.getConnectionManager().shutdown();
                // update app state
                Pair<String, Exception> result = new Pair<>(stringBuilder.toString(), null);
                // the state is stored before returning, so a body without a boolean result field
                // makes the whole call fail
                persistState(result);
                return result;
            }
        }
        catch (Exception ex)
        {
            return new Pair<>(null, ex);
        }
    }

    @Override
    protected void onPostExecute(Pair<String, Exception> result)
    {
        Fragment fragment = fragmentRef.get();
        // a null fragment also fails instanceof; a fragment that does not implement ResultCallback
        // gets no result
        if ((fragment != null) && (fragment instanceof ResultCallback))
        {
            ((ResultCallback) fragment).onResult(result);
        }
    }
}
