/*
 * Sends a new password, and optionally a temporary one, to the set-password endpoint on a
 * background thread. After a reply below 400, the body is parsed as JSON, and if its result flag
 * is true the stored app state becomes PWDSET before the body is returned. Any failure, including
 * a body that is not valid JSON, comes back as the exception half of the Pair. onPostExecute
 * passes the Pair to the fragment when it still exists and implements ResultCallback.
 */
package ch.icare.smartpics.activities.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.fragment.app.Fragment;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * creates a task which calls the server endpoint to set the password ; when the server accepts the new password,
 * the new app state is persisted
 */
public class SetPasswordTask extends AsyncTask<String, Integer, Pair<String, Exception>>
{
    /**
     * The fragment is held weakly so the task does not keep it alive after it is gone.
     */
    private WeakReference<Fragment> fragmentRef;

    public SetPasswordTask(Fragment fragment)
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
        // register the fact we have changed password and this value has been accepted by the server
        JSONObject jobj = new JSONObject(result.first);
        // getBoolean throws if the field is missing or is not a boolean, and doInBackground turns
        // that into an error result even though the server replied.
        boolean isSuccess = jobj.getBoolean(AppUtils.ServerField.RESULT.key);
        if (isSuccess)
        {
            // The preferences are reached through the fragment's activity; the varargs param is
            // never read.
            Context context = fragmentRef.get().getActivity();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // The ordinal is stored, so the order of the AppState constants decides which number
            // is saved.
            editor.putInt(AppUtils.PrefKey.STATE.name(), AppUtils.AppState.PWDSET.ordinal());
            // apply updates the in-memory preferences at once but writes to disk asynchronously.
            editor.apply();
        }
    }

    @Override
    protected Pair<String, Exception> doInBackground(String... params)
    {

        try
        {
            // params : the new pwd, optionally the temporary pwd
            String pwd = params[0];
            // params[0] is required. For example, execute("new") sends only PWD, while
            // execute("new", "tmp") also sends PWD_TMP.
            String pwdtmp = params.length > 1 ? params[1] : null;
            // http request params
            ArrayList<BasicNameValuePair> encodedParams = new ArrayList<>();
            encodedParams.add(new BasicNameValuePair(AppUtils.RequestParam.PWD.key, pwd));
            if (pwdtmp != null)
            {
                encodedParams.add(new BasicNameValuePair(AppUtils.RequestParam.PWD_TMP.key, pwdtmp));
            }
            HttpClient httpClient = AppUtils.createHttpClient();
            String reqUrl = AppUtils.Endpoint.SETPWD.buildUrl();
            // call http endpoint
            HttpResponse response = httpClient.execute(AppUtils.buildRequest(reqUrl, null,
                    new UrlEncodedFormEntity(encodedParams, "UTF-8"), fragmentRef.get().getActivity()), AppUtils.createAuthContext());
            // Here the connection is shut down before throwing, because the catch block below does
            // no shutdown.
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
                while ((inputStr = reader.readLine()) != null)
                {
                    stringBuilder.append(inputStr);
                }
                reader.close();
                // closing connection
                httpClient.getConnectionManager().shutdown();
                // update app state
                Pair<String, Exception> result = new Pair<>(stringBuilder.toString(), null);
                // The state is persisted on the background thread before returning, so it is
                // already recorded when the callback receives the result.
                persistState(result);
                return result;
            }
        }
        catch (Exception ex)
        {
            // A rejected status, a read error or a JSON error all arrive here and are returned
            // with a null body.
            return new Pair<>(null, ex);
        }
    }

    @Override
    protected void onPostExecute(Pair<String, Exception> result)
    {
        Fragment fragment = fragmentRef.get();
        // If the fragment was collected or does not implement ResultCallback, the result is
        // silently dropped.
        if ((fragment != null) && (fragment instanceof ResultCallback))
        {
            ((ResultCallback) fragment).onResult(result);
        }
    }
}
