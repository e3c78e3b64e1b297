/*
 * Builds a confirmation dialog from a custom layout with a title, a message and up to two buttons,
 * all driven by fragment arguments that the factory methods write. onCreateDialog reads those
 * arguments, and the button clicks, cancel and back events are all reported to the host activity
 * through OnDialogClickListener as (tag, cancel flag, which button). onAttach requires the host to
 * implement that interface, and onDetach drops the reference so events after detach are ignored.
 */
package ch.icare.smartpics.activities.elements;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ch.icare.smartpics.R;

public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener {

    private OnDialogClickListener listener;
    private Dialog dialog;

    /**
     * Title and message come from resource ids; pos or neg set to 0 hides that button, and cancel
     * controls both back-press and outside-touch dismissal.
     */
    public static ConfirmDialogFragment newResourceDialog(int titleId, int msgId, int pos, int neg, boolean cancel) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("msg", msgId);
        args.putBoolean("cancel", cancel);
        args.putInt("pos", pos);
        args.putInt("neg", neg);
        f.setArguments(args);
        // Retaining the instance keeps this fragment and its arguments across configuration
        // changes.
        f.setRetainInstance(true);
        return f;
    }

    /**
     * The literal message is stored under "msg_string", which takes precedence over any "msg" id
     * in onCreateDialog.
     */
    public static ConfirmDialogFragment newStringMessageDialog(int titleId, String msg, int pos, int neg, boolean cancel) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putString("msg_string", msg);
        args.putBoolean("cancel", cancel);
        args.putInt("pos", pos);
        args.putInt("neg", neg);
        f.setArguments(args);
        f.setRetainInstance(true);
        return f;
    }

    /**
     * No "title" id is stored, so getInt gives 0 and onCreateDialog falls back to "title_string".
     */
    public static ConfirmDialogFragment newStringTitleDialog(String title, int msgId, int pos, int neg, boolean cancel) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("title_string", title);
        args.putInt("msg", msgId);
        args.putBoolean("cancel", cancel);
        args.putInt("pos", pos);
        args.putInt("neg", neg);
        f.setArguments(args);
        f.setRetainInstance(true);
        return f;
    }

    /**
     * A single OK button, because neg is 0, and the dialog can be cancelled.
     */
    public static ConfirmDialogFragment newNetworkErrorDialog() {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", R.string.dialog_network_error_title);
        args.putInt("msg", R.string.dialog_network_error_msg);
        args.putBoolean("cancel", true);
        args.putInt("pos", R.string.button_ok);
        args.putInt("neg", 0);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing int arguments read as 0, which onCreateDialog takes to mean "not set".
        int titleId = getArguments().getInt("title");
        int msgId = getArguments().getInt("msg");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View     contentView = inflater.inflate(R.layout.dialog_custom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(getArguments().getBoolean("cancel"));
        builder.setView(contentView);
        TextView title = contentView.findViewById(R.id.textView_title);
        TextView message = contentView.findViewById(R.id.textView_message);
        Button ok = contentView.findViewById(R.id.button_ok);
        Button cancel = contentView.findViewById(R.id.button_cancel);
        // Both buttons go to onClick(View), which tells them apart by view id.
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        cancel.setBackgroundColor(Color.TRANSPARENT);
        cancel.setTextColor(getContext().getResources().getColor(R.color.nielsen_black_t));
        cancel.setPaintFlags(cancel.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);

        if (getArguments().getInt("pos") != 0) {
            ok.setText(getArguments().getInt("pos"));
        } else ok.setVisibility(View.GONE);
        if (getArguments().getInt("neg") != 0) {
            cancel.setText(getArguments().getInt("neg"));
        }else cancel.setVisibility(View.GONE);

        // Title order: resource id, then literal string, and if neither is set the title view is
        // hidden.
        if (titleId != 0) {
            title.setText(titleId);
        } else {
            if (getArguments().getString("title_string") != null) {
                title.setText(getArguments().getString("title_string"));
            } else title.setVisibility(View.GONE);
        }
        if (getArguments().getString("msg_string") != null) {
            message.setText(getArguments().getString("msg_string"));
        } else {
            message.setText(msgId);
        }
        // Kept in a field because onClick(View) has to dismiss it.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("cancel"));
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // If showing throws IllegalStateException, the dialog is simply not shown and nothing is
        // reported.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        try {
            // The host activity must implement OnDialogClickListener; otherwise the attach fails
            // with a ClassCastException that names the context.
            listener = (OnDialogClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDialogClickListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.listener != null) {
            this.listener.onDialogClick(getTag(), true, 0);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only BUTTON_NEGATIVE counts as cancel; any other button value is reported with
        // cancel=false.
        boolean isCancel = which == DialogInterface.BUTTON_NEGATIVE;
        if (this.listener != null) {
            this.listener.onDialogClick(getTag(), isCancel, which);
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        boolean isCancel = false;
        int which = DialogInterface.BUTTON_POSITIVE;
        if (v.getId() == R.id.button_cancel) {
            isCancel =true;
            which = DialogInterface.BUTTON_NEGATIVE;
        }
        if (this.listener != null) {
            this.listener.onDialogClick(getTag(), isCancel, which);
        }
    }
}
