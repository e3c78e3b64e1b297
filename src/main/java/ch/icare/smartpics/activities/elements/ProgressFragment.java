/*
 * Shows a modal progress dialog while one background task, chosen by an Endpoint route, runs, and
 * relays that task's result and completion to the hosting activity. A factory method packs the
 * route, message, parameters and optional title and cancel flag into the arguments bundle.
 * onCreate reads them back and starts the task, and onCreateDialog builds the dialog from the same
 * bundle. The host must implement ResultCallback, which onAttach enforces. onResult and onFinished
 * forward to the host only while attached, and cancelling the dialog cancels a running task before
 * completion is signalled.
 */
package ch.icare.smartpics.activities.elements;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ch.icare.smartpics.R;
import ch.icare.smartpics.activities.tasks.BarcodeLookupTask;
import ch.icare.smartpics.activities.tasks.CatInitUpdateTask;
import ch.icare.smartpics.activities.tasks.CatalogSyncTask;
import ch.icare.smartpics.activities.tasks.LoginTask;
import ch.icare.smartpics.activities.tasks.RegCheckTask;
import ch.icare.smartpics.activities.tasks.RegisterTask;
import ch.icare.smartpics.activities.tasks.ResetPasswordTask;
import ch.icare.smartpics.activities.tasks.SetPasswordTask;
import ch.icare.smartpics.util.AppUtils.Endpoint;

import java.lang.ref.WeakReference;

/**
 * The fragment that shows the progress dialog.
 * It starts the various tasks to run asynchronously.
 */
public class ProgressFragment extends DialogFragment implements ResultCallback, DialogInterface.OnCancelListener {

    private static final String TAG = "ProgressFragment";
    /**
     * Route of the most recent startTask call that got a non-null step, set before the task is
     * launched.
     */
    public Endpoint route;

    private ResultCallback listener;
    /**
     * Holds the AsyncTask returned by execute only weakly, so it may read as null later; it stays
     * null when no task was started.
     */
    private WeakReference<? extends AsyncTask> task;

    /**
     * Chains through newInstanceCancelable and newInstance, then adds the title key that
     * onCreateDialog turns into a visible title view.
     */
    public static ProgressFragment newInstanceWithTitle(Endpoint step, String title, boolean cancelable, String msg, String... params) {
        ProgressFragment progressFragment = ProgressFragment.newInstanceCancelable(step, cancelable, msg, params);
        Bundle args = progressFragment.getArguments();
        args.putString("title", title);
        progressFragment.setArguments(args);
        return progressFragment;
    }

    /**
     * No cancelable key is stored here, so getBoolean later yields false and a dialog made by this
     * method alone cannot be dismissed by back press or outside touch. A retained instance keeps
     * the fragment and its task across activity re-creation without onCreate running again, so the
     * task starts once.
     */
    public static ProgressFragment newInstance(Endpoint step, String msg, String... params) {
        ProgressFragment progressFragment = new ProgressFragment();

        Bundle args = new Bundle();
        args.putSerializable("params", params);
        args.putSerializable("route", step);
        args.putString("msg", msg);

        progressFragment.setArguments(args);
        progressFragment.setRetainInstance(true);
        return progressFragment;
    }

    public static ProgressFragment newInstanceCancelable(Endpoint step, boolean cancelable, String msg, String... params) {
        ProgressFragment progressFragment = ProgressFragment.newInstance(step, msg, params);
        Bundle args = progressFragment.getArguments();
        args.putBoolean("cancelable", cancelable);
        progressFragment.setArguments(args);
        return progressFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Nielsen_AlertDialogTheme);
        dialog.setContentView(R.layout.dialog_progress);
        final TextView dialog_msg = (TextView) dialog.findViewById(R.id.message);

        if (getArguments() != null && getArguments().getString("title") != null) {
            TextView title = (TextView) dialog.findViewById(R.id.title);
            title.setText(getArguments().getString("title"));
            title.setVisibility(View.VISIBLE);
        }

        // A missing or null msg falls back to the generic wait string.
        if (getArguments() != null && getArguments().getString("msg") != null) {
            dialog_msg.setText(getArguments().getString("msg"));
        } else {
            dialog_msg.setText(getString(R.string.dialog_wait_msg));
        }

        // One flag drives both the fragment's and the dialog's cancel behaviour, including touches
        // outside the dialog.
        setCancelable(getArguments().getBoolean("cancelable"));
        dialog.setCancelable(getArguments().getBoolean("cancelable"));
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("cancelable"));

        return dialog;
    }

    /**
     * Task Starter
     */
    public void startTask(Endpoint step, String... params) {
        // A null route is reported to the host as finished at once so it is not left waiting; the
        // listener is already set because onAttach runs before onCreate.
        if (step == null) {
            Log.w(TAG, "Route not defined");
            onFinished();
            return;
        }

        Log.i(TAG, "starting task for route " + step.name());
        this.route = step;

        // REGCHECK, RESETPWD and CATINITUPDATE ignore params. The first five routes pass this
        // fragment to the task as its callback, and the last three pass getActivity() instead.
        switch (step) {
            case REGISTER:
                task = new WeakReference<>(new RegisterTask(this).execute(params));
                break;
            case REGCHECK:
                task = new WeakReference<>(new RegCheckTask(this).execute());
                break;
            case LOGIN:
                task = new WeakReference<>(new LoginTask(this).execute(params));
                break;
            case RESETPWD:
                task = new WeakReference<>(new ResetPasswordTask(this).execute());
                break;
            case SETPWD:
                task = new WeakReference<>(new SetPasswordTask(this).execute(params));
                break;
            case LOOKUP:
                task = new WeakReference<>(new BarcodeLookupTask(getActivity()).execute(params));
                break;
            case CATINITUPDATE:
                task = new WeakReference<>(new CatInitUpdateTask(getActivity()).execute());
                break;
            case CATGETLOCKEDPRODUCTS:
                task = new WeakReference<>(new CatalogSyncTask(getActivity()).execute(params));
                break;
            default:
                Log.w(TAG, "Route not defined");
                onFinished();
        }
    }

    @Override
    public void onResult(Pair<String, Exception> payload) {
        // Results arriving after onDetach has cleared the listener are dropped.
        if (listener != null) {
            listener.onResult(payload);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is the only receiver of results; a host that does not implement
            // ResultCallback fails here with a ClassCastException naming the context.
            listener = (ResultCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnProgressListener");
        }
    }

    /**
     * Runs when the user cancels the dialog. A live, unfinished task is cancelled with
     * interruption, and the host is then told the work finished whether or not a task was running.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (task != null && task.get() != null && !task.get().getStatus().equals(AsyncTask.Status.FINISHED)) {
            task.get().cancel(true);
        }
        onFinished();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Route and params come back as the factory stored them; params is an empty array when the
        // factory got no varargs.
        startTask((Endpoint) getArguments().getSerializable("route"), (String[]) getArguments().getSerializable("params"));
    }

    @Override
    public void onFinished() {
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onDestroyView() {
        // Clear the dialog's dismiss message before the view goes away.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Dropping the reference keeps a detached activity from being called, while a retained
        // fragment outlives it.
        listener = null;
        super.onDetach();
    }
}
