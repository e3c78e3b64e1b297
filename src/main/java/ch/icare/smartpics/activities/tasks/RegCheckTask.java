/*
 * Asks the server's registration check endpoint, without a form body, for the current status and
 * records the returned login and app state in default preferences. doInBackground performs the
 * request and applyRegCheck parses and stores the reply on the worker thread, so preferences are
 * updated before onPostExecute passes the raw text or the exception to the fragment.
 */
package ch.icare.smartpics.activities.tasks;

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
import ch.icare.smartpics.util.AppUtils.AppState;
import ch.icare.smartpics.util.AppUtils.Endpoint;
import ch.icare.smartpics.util.AppUtils.ErrorCode;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.smartpics.util.AppUtils.ServerField;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class RegCheckTask extends AsyncTask<Void, Integer, Pair<String, Exception>> {

    private WeakReference<Fragment> fragmentRef;

    public RegCheckTask(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected Pair<String, Exception> doInBackground(Void... params) {
        try {
            HttpClient httpClient = AppUtils.createHttpClient();
            HttpResponse resp = httpClient.execute(AppUtils.buildRequest(Endpoint.REGCHECK.buildUrl(), null, null, fragmentRef.get().getActivity()), AppUtils.createAuthContext());
            // Statuses of 400 or above throw with the status line and the response's string form
            // in the message; the catch turns that into an error pair.
            if (resp.getStatusLine().getStatusCode() >= 400) {
                httpClient.getConnectionManager().shutdown();
                throw new HttpResponseException(resp.getStatusLine().getStatusCode(),
                        "Http response error " + resp.getStatusLine().toString() + " Headers: " + resp.toString());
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
            applyRegCheck(result);
            return result;
        } catch (Exception e) {
            return new Pair<>(null, e);
        }
    }

    /**
     * Unlike LoginTask, getBoolean and getString throw when RESULT, STATE or LOGIN is missing, so
     * an incomplete reply becomes an error pair.
     */
    private void applyRegCheck(Pair<String, Exception> result) throws JSONException {
        JSONObject json = new JSONObject(result.first);
        if (json.getBoolean(ServerField.RESULT.key)) {
            String state = json.getString(ServerField.STATE.key);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(fragmentRef.get().getActivity());
            String login = json.getString(ServerField.LOGIN.key);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The login is stored whenever RESULT is true, even when the state matches none of the
            // cases below.
            editor.putString(PrefKey.LOGIN.name(), login);
            // State codes map to AppState: ACT to PWDSET, REG to REGISTERED, RST to PWDRESET; any
            // other code leaves the stored state unchanged. The ordinal is stored, so reordering
            // AppState constants changes what saved values mean.
            if (state.equals(ErrorCode.ACT.name())) {
                editor.putInt(PrefKey.STATE.name(), AppState.PWDSET.ordinal());
            }
            else if (state.equals(ErrorCode.REG.name())) {
                editor.putInt(PrefKey.STATE.name(), AppState.REGISTERED.ordinal());
            }
            else if (state.equals(ErrorCode.RST.name())) {
                editor.putInt(PrefKey.STATE.name(), AppState.PWDRESET.ordinal());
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
