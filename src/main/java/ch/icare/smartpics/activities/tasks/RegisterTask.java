/*
 * Registers a login with a registration key on the server and, when accepted, stores the login and
 * resulting app state in default preferences. doInBackground sends the login as a header and the
 * key as a form field, then applyRegisterResult interprets the reply on the worker thread before
 * onPostExecute hands the raw text or exception to the fragment.
 */
package ch.icare.smartpics.activities.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.AppUtils.AppState;
import ch.icare.smartpics.util.AppUtils.Endpoint;
import ch.icare.smartpics.util.AppUtils.ErrorCode;
import ch.icare.smartpics.util.AppUtils.HeaderName;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.smartpics.util.AppUtils.RequestParam;
import ch.icare.smartpics.util.AppUtils.ServerField;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends AsyncTask<String, Integer, Pair<String, Exception>> {

    private WeakReference<Fragment> fragmentRef;

    public RegisterTask(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected Pair<String, Exception> doInBackground(String... params) {
        try {
            // Expects params[0] as the login and params[1] as the registration key.
            String login = params[0];
            String regKey = params[1];
            ArrayList<Header> headers = new ArrayList<>();
            // The login travels in a request header while the key is posted as a UTF-8 form field.
            headers.add(new BasicHeader(HeaderName.LOGIN.key, login));
            ArrayList<BasicNameValuePair> nvps = new ArrayList<>();
            nvps.add(new BasicNameValuePair(RequestParam.REG.key, regKey));
            HttpClient httpClient = AppUtils.createHttpClient();
            HttpResponse resp = httpClient.execute(AppUtils.buildRequest(Endpoint.REGISTER.buildUrl(), headers,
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
            // Parsing runs before returning, so a reply that is not valid JSON or lacks RESULT or
            // STATE replaces the response with an error pair.
            applyRegisterResult(result, params);
            return result;
        } catch (Exception e) {
            return new Pair<>(null, e);
        }
    }

    /**
     * The saved login is the one passed in params[0], not a value from the reply.
     */
    private void applyRegisterResult(Pair<String, Exception> result, String... params) throws JSONException {
        JSONObject json = new JSONObject(result.first);
        if (json.getBoolean(ServerField.RESULT.key)) {
            String state = json.getString(ServerField.STATE.key);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(fragmentRef.get().getActivity()).edit();
            // REG sets REGISTERED and ACT sets PWDSET; any other state writes nothing, so the
            // login is stored only alongside a recognised state. Stored values are AppState
            // ordinals, so the constants' order must stay stable.
            if (state.equals(ErrorCode.REG.name())) {
                editor.putInt(PrefKey.STATE.name(), AppState.REGISTERED.ordinal());
                editor.putString(PrefKey.LOGIN.name(), params[0]);
            }
            else if (state.equals(ErrorCode.ACT.name())) {
                editor.putInt(PrefKey.STATE.name(), AppState.PWDSET.ordinal());
                editor.putString(PrefKey.LOGIN.name(), params[0]);
            }
            editor.apply();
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
