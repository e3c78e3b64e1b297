// Stand-in for the Bluebird device's scanner service, which BluebirdDecoder drives by broadcasts:
// it answers open with a handle, parameters and close with success, and a trigger with the
// decoding data of the code a caller placed on it (or a timeout when there is none). A run
// registers it on the app's context.
package ch.icare.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluebirdService extends BroadcastReceiver {
    private static final String PREFIX = "kr.co.bluebird.android.bbapi.action.";
    private static final int HANDLE = 7;
    private String code;
    private int typeId;
    private boolean open;

    public void install(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"BARCODE_OPEN", "BARCODE_CLOSE", "BARCODE_SET_PARAMETER", "BARCODE_SET_TRIGGER"}) {
            filter.addAction(PREFIX + action);
        }
        context.registerReceiver(this, filter);
    }

    /** The code the next trigger reads, with the service's type id for it. */
    public void placeCode(String code, int typeId) {
        this.code = code;
        this.typeId = typeId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int seq = intent.getIntExtra("EXTRA_INT_DATA3", 0);
        switch (intent.getAction().substring(PREFIX.length())) {
            case "BARCODE_OPEN":
                open = true;
                answer(context, "BARCODE_CALLBACK_REQUEST_SUCCESS", seq);
                break;
            case "BARCODE_CLOSE":
                open = false;
                answer(context, "BARCODE_CALLBACK_REQUEST_SUCCESS", seq);
                break;
            case "BARCODE_SET_PARAMETER":
                answer(context, open ? "BARCODE_CALLBACK_REQUEST_SUCCESS" : "BARCODE_CALLBACK_REQUEST_FAILED", seq);
                break;
            default:
                if (!open || intent.getIntExtra("EXTRA_HANDLE", 0) != HANDLE || code == null) {
                    context.sendBroadcast(new Intent(PREFIX + "BARCODE_CALLBACK_REQUEST_FAILED")
                            .putExtra("EXTRA_HANDLE", HANDLE).putExtra("EXTRA_INT_DATA2", -6).putExtra("EXTRA_INT_DATA3", seq));
                } else {
                    context.sendBroadcast(new Intent(PREFIX + "BARCODE_CALLBACK_DECODING_DATA").putExtra("EXTRA_HANDLE", HANDLE)
                            .putExtra("EXTRA_BARCODE_DECODING_DATA", code.getBytes()).putExtra("EXTRA_INT_DATA2", typeId)
                            .putExtra("EXTRA_INT_DATA3", seq));
                    code = null;
                }
        }
    }

    private static void answer(Context context, String action, int seq) {
        context.sendBroadcast(new Intent(PREFIX + action).putExtra("EXTRA_HANDLE", HANDLE).putExtra("EXTRA_INT_DATA3", seq));
    }
}
