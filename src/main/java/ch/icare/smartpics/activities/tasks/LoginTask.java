/*
 * Sends the entered password to the login endpoint on a worker thread and, when the server reports
 * success, saves the returned settings before the fragment is notified. The raw response text, or
 * the exception that stopped the process, is handed to the fragment through ResultCallback.
 */
package ch.icare.smartpics.activities.tasks;

import android.os.AsyncTask;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.AppUtils.Endpoint;
import ch.icare.smartpics.util.AppUtils.RequestParam;
import ch.icare.smartpics.util.AppUtils.ServerField;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Integer, Pair<String, Exception>> {

    private WeakReference<Fragment> fragmentRef;

    public LoginTask(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected Pair<String, Exception> doInBackground(String... params) {
        try {
            ArrayList<BasicNameValuePair> nvps = new ArrayList<>();
            // params[0] is the password, sent as a UTF-8 form field and later passed on to
            // saveSettings.
            nvps.add(new BasicNameValuePair(RequestParam.PWD.key, params[0]));
            HttpClient httpClient = AppUtils.createHttpClient();
            HttpResponse resp = httpClient.execute(AppUtils.buildRequest(Endpoint.LOGIN.buildUrl(), null,
                    new UrlEncodedFormEntity(nvps, "UTF-8"), fragmentRef.get().getActivity()), AppUtils.createAuthContext());
            // Statuses of 400 or above throw, and the catch below turns that into an error pair.
            if (resp.getStatusLine().getStatusCode() >= 400) {
                httpClient.getConnectionManager().shutdown();
                throw new HttpResponseException(resp.getStatusLine().getStatusCode(),
                        "Http response error " + resp.getStatusLine().toString());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            StringBuilder respBuilder = new StringBuilder();
            String respLine;
            while ((respLine = in.readLine()) != null) {
                respBuilder.append(respLine);
            }
            in.close();
            httpClient.getConnectionManager().shutdown();
            Pair<String, Exception> result = new Pair<>(respBuilder.toString(), null);
            // Settings are applied on the worker thread, so saveSettings is called before
            // onPostExecute runs; a reply that is not valid JSON makes applyLogin throw and the
            // whole result becomes an error pair.
            applyLogin(result, params);
            return result;
        } catch (Exception e) {
            return new Pair<>(null, e);
        }
    }

    private void applyLogin(Pair<String, Exception> result, String... params) throws JSONException {
        JSONObject json = new JSONObject(result.first);
        // A missing RESULT field counts as failure; nothing is saved then, but the response text
        // is still returned.
        boolean succ = json.optBoolean(ServerField.RESULT.key, false);
        if (succ) {
            AppUtils.saveSettings(fragmentRef.get().getActivity(), json, params[0]);
            AppUtils.updateLastActivity(fragmentRef.get().getActivity());
        }
    }

    @Override
    protected void onPostExecute(Pair<String, Exception> result) {
        Fragment fragment = fragmentRef.get();
        // The result is dropped if the fragment is gone or does not implement ResultCallback.
        if (fragment != null && fragment instanceof ResultCallback) {
            ((ResultCallback)fragment).onResult(result);
        }
    }
}
