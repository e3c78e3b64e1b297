package ch.icare.smartpics.activities.elements;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import ch.icare.smartpics.util.AppUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * this element drives a bluebird scanner with the various methods required to set it up
 */
public class BluebirdDecoder implements LifecycleObserver, Decoder
{
    // bluebird decoder specific values
    private static final String ACTION_PREFIX = "kr.co.bluebird.android.bbapi.action.";
    /**
     * each action is ACTION_PREFIX plus one of these suffixes; the receiver switch and the intent
     * filter must use the same combinations
     */
    private static final String SET_PARAM_SUFFIX = "BARCODE_SET_PARAMETER";
    private static final String BARCODE_CB_REQSUCC_SUFFIX = "BARCODE_CALLBACK_REQUEST_SUCCESS";
    private static final String BARCODE_CB_REQERR_SUFFIX = "BARCODE_CALLBACK_REQUEST_FAILED";
    private static final String BARCODE_CB_DATA_SUFFIX = "BARCODE_CALLBACK_DECODING_DATA";
    private static final String BARCODE_OPEN_SUFFIX = "BARCODE_OPEN";
    private static final String BARCODE_CLOSE_SUFFIX = "BARCODE_CLOSE";
    private static final String BARCODE_SET_TRIGGER_SUFFIX = "BARCODE_SET_TRIGGER";

    private static final String TAG = "BluebirdDecoder";

    // information and constants needed to drive bluebird decoder
    private ScanListener listener;
    private Context context;
    /**
     * requests carry a sequence number in EXTRA_INT_DATA3 that comes back in the callback: 100 for
     * open, 200 for close, parameter id plus 1000 for settings, 400 for trigger
     */
    private BroadcastReceiver callbackReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // retrieve parameters
            String action = intent.getAction();
            // replies without a handle extra read as 0
            int handle = intent.getIntExtra("EXTRA_HANDLE", 0);
            int seq = intent.getIntExtra("EXTRA_INT_DATA3", 0);
            Log.d(TAG, "BroadcastReceiver called action " + action + " handle " + handle + " seq " + seq);
            // detect callback type and process accordingly
            switch (action)
            {
                case ACTION_PREFIX + BARCODE_CB_DATA_SUFFIX:
                {
                    // the extra is read as raw bytes and turned into text with the platform
                    // default charset
                    byte[] decodedData = intent.getByteArrayExtra("EXTRA_BARCODE_DECODING_DATA");
                    Log.d(TAG, "received data " + new String(decodedData));
                    if (decodedData.length > 0)
                    {
                        // data tagged with a handle other than the one stored from the open reply
                        // is ignored
                        if (handle == BluebirdDecoder.this.handle) // we have a valid handle
                        {
                            int codeID = intent.getIntExtra("EXTRA_INT_DATA2", 0);
                            AppUtils.BarcodeType type;
                            // for ids 0x01 and 0x05 the type is detected from the text; ids not
                            // listed become OTHER
                            switch (codeID)
                            {
                                case 0x01:
                                case 0x05:
                                    type = AppUtils.detectBarcodeType(new String(decodedData));
                                    break;
                                case 0x02:
                                    type = AppUtils.BarcodeType.UPCE;
                                    break;
                                case 0x04:
                                    type = AppUtils.BarcodeType.EAN8;
                                    break;
                                case 0x08:
                                    type = AppUtils.BarcodeType.COD39;
                                    break;
                                case 0x06:
                                    type = AppUtils.BarcodeType.EAN13;
                                    break;
                                default:
                                    type = AppUtils.BarcodeType.OTHER;
                                    break;
                            }
                            // OTHER codes are never passed to the listener
                            if (type != AppUtils.BarcodeType.OTHER)
                            {
                                listener.onProductSelected(type, new String(decodedData));
                            }
                        }
                    }
                    break;
                }
                case ACTION_PREFIX + BARCODE_CB_REQSUCC_SUFFIX:
                {
                    Log.d(TAG, " success");
                    // reply to open(); the handle it carries is stored before anything else so
                    // later requests use it
                    if ((seq == 100) && (handle != 100))
                    {
                        // must be set before setAimer and applyDefaultParams, which send the
                        // current handle
                        BluebirdDecoder.this.handle = handle;
                        // opening the device
                        Log.d(TAG, " seq_open");
                        // configuration is sent once per open; open() resets the flag
                        if (configured.compareAndSet(false, true))
                        {
                            // makes it possible to set up configuration
                            setAimer(false);
                            // set up default tasks
                            applyDefaultParams();
                        }
                        // request initialization of scanning loop
                        listener.onDecoderReady();
                    }
                    else if (seq >= 1000)
                    {
                        // replies to setParameter, whose sequence is the parameter id plus 1000,
                        // e.g. 0x01F6 gives 1502
                        Log.d(TAG, "seq_set");
                    }
                    else if (seq == 200)
                    {
                        // closing the device
                        Log.d(TAG, "seq_close");
                    }
                    else
                    {
                        // any other sequence, e.g. 400 from triggerScan, also refreshes the stored
                        // handle
                        BluebirdDecoder.this.handle = handle;
                    }
                    break;
                }
                case ACTION_PREFIX + BARCODE_CB_REQERR_SUFFIX:
                {
                    // error
                    int errorCode = intent.getIntExtra("EXTRA_INT_DATA2", 0);
                    // errors are only logged; no retry or state change happens here
                    if (errorCode == -6)
                    {
                        Log.w(TAG, "decoding timeout");
                    }
                    else if (errorCode == -2)
                    {
                        Log.e(TAG, "not supported");
                    }
                    else if (errorCode == -7)
                    {
                        Log.e(TAG, "error use timeout");
                    }
                    else
                    {
                        Log.e(TAG, "error " + errorCode);
                    }
                    break;
                }
            }
        }
    };
    // uses the laser or cmos
    private boolean useLaser;

    /**
     * these flags are created in init, so init must run before any other method that uses them
     */
    private AtomicBoolean configured;
    private AtomicBoolean receiverRegistered;
    private AtomicBoolean opened;
    /**
     * 0 until the first open reply arrives
     */
    private int handle;

    /**
     * the bluebird decoder needs appropriate setups
     *
     * @param context  : the context of this decoder
     * @param listener : the listener for the result of the decoder
     */
    public BluebirdDecoder(Context context, ScanListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    /**
     * closes the bluebird decoding
     */
    private void close()
    {
        // compareAndSet makes repeated or concurrent close calls send the broadcasts only once
        if (opened.compareAndSet(true, false))
        {
            // enable aimer on close
            setAimer(true);
            // the aimer request goes out before close, while the handle is still open
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + BARCODE_CLOSE_SUFFIX);
            intent.putExtra("EXTRA_HANDLE", handle);
            // 0xC8 is 200, the sequence the success callback treats as the close reply
            intent.putExtra("EXTRA_INT_DATA3", 0xC8);
            context.sendBroadcast(intent);
        }
    }

    /**
     * enables the barcode types to be recognised by the bluebird scanner
     */
    private void applyDefaultParams()
    {
        // each id is enabled with value 1; the replies come back with sequences 1001 to 1044
        int[] codes = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x08, 0x2C};
        for (int code : codes)
        {
            setParameterFlag(code, true);
        }
    }

    /**
     * turns the aimer parameter on or off
     *
     * @param useAimer:general aimer activation
     */
    private void setAimer(boolean useAimer)
    {
        setParameter(0x01F6, useAimer ? 1 : 0);
    }

    /**
     * starts the bluebird decoding
     */
    private void open()
    {
        // may run on a Timer thread from restartDecoding; compareAndSet keeps a second open from being
        // sent while already opened
        Log.d(TAG, "open()");
        // setting up the open on boolean compare and set
        if (opened.compareAndSet(false, true))
        {
            // configuration is applied again once the device is opened
            configured.set(false);
            // opened is set when the request is sent, not when the device confirms it
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + BARCODE_OPEN_SUFFIX);
            // 0x64 is 100, the sequence the success callback treats as the open reply
            intent.putExtra("EXTRA_INT_DATA3", 0x64);
            context.sendBroadcast(intent);
        }
    }

    /**
     * register the callback receiver which drives the bluebird decoder
     */
    private void registerCallbacks()
    {
        // setting up receiver on a boolean compare and set
        if (receiverRegistered.compareAndSet(false, true))
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_PREFIX + BARCODE_CB_DATA_SUFFIX);
            intentFilter.addAction(ACTION_PREFIX + BARCODE_CB_REQSUCC_SUFFIX);
            intentFilter.addAction(ACTION_PREFIX + BARCODE_CB_REQERR_SUFFIX);
            // the compareAndSet above keeps the same receiver from being registered twice
            context.registerReceiver(callbackReceiver, intentFilter);
        }
    }

    /**
     * driver specific; set a bluebird decoder parameter
     *
     * @param valuecode  : the code name for the value to set
     * @param valueToSet : the actual value to set
     */
    private void setParameter(int valuecode, int valueToSet)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + SET_PARAM_SUFFIX);
        intent.putExtra("EXTRA_HANDLE", handle);
        intent.putExtra("EXTRA_STR_DATA1", String.valueOf(valueToSet));
        intent.putExtra("EXTRA_INT_DATA2", valuecode); // parameter id
        // the +1000 offset keeps setting replies at 1000 or above, apart from the open and close
        // sequences 100 and 200
        intent.putExtra("EXTRA_INT_DATA3", valuecode + 1000); // sequence number, returned in the callback
        context.sendBroadcast(intent);
    }

    /**
     * selects which kind of barcode is used and will be recognised by bluebird decoder
     *
     * @param codeNamePreset : any given barcode name
     * @param enable         : should be enabled
     */
    private void setParameterFlag(int codeNamePreset, boolean enable)
    {
        setParameter(codeNamePreset, enable ? 1 : 0);
    }

    /**
     * unregister the bluebird decoder callback receiver
     */
    private void unregisterCallbacks()
    {
        // unregister receiver
        if (receiverRegistered.compareAndSet(true, false))
        {
            context.unregisterReceiver(callbackReceiver);
        }
    }

    /**
     * schedules a new opening of the bluebird decoder
     *
     * @param delay : the delay in milliseconds before opening
     */
    @Override
    public void restartDecoding(int delay)
    {
        // every call creates a new Timer, ended by its task
        final Timer timer = new Timer();
        // reopen the decoder for a new trial
        TimerTask task = new TimerTask()
        {
            // runs on the timer thread, not the main thread
            public void run()
            {
                Log.d(TAG, "restartDecoding()");
                open();
                timer.cancel();
            }
        };
        // run it after the given delay
        timer.schedule(task, delay);
    }

    /**
     * reads the laser setting and resets the decoder state flags
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void init()
    {
        Log.d(TAG, "init()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // read only once per ON_CREATE, so a changed setting applies after the owner is recreated
        useLaser = prefs.getBoolean(AppUtils.PrefKey.USELASER.name(), false);
        configured = new AtomicBoolean(false);
        receiverRegistered = new AtomicBoolean(false);
        opened = new AtomicBoolean(false);
    }

    /**
     * stops the decoding by closing the device
     */
    @Override
    public void stopDecoding()
    {
        Log.d(TAG, "stopDecoding()");
        // this decoder closes the device here; reopening goes through restartDecoding
        close();
    }

    /**
     * decoding resume request ; the device stays open, nothing to do for this decoder
     */
    @Override
    public void resumeDecoding()
    {
        Log.d(TAG, "resumeDecoding()");
    }

    /**
     * start the bluebird decoder
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void start()
    {
        Log.d(TAG, "start()");
        // with the laser setting off, the receiver is never registered and the device is never
        // opened
        if (useLaser)
        {
            this.registerCallbacks();
            // the receiver is registered first so the open reply with sequence 100 is not missed
            this.open();
        }
    }

    /**
     * close the bluebird decoder and unregister its callback receiver
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void teardown()
    {
        Log.d(TAG, "teardown()");
        if (useLaser)
        {
            // close goes first so its broadcasts still use the stored handle; replies that arrive
            // after unregistering are not received
            this.close();
            this.unregisterCallbacks();
        }
    }

    /**
     * this methods works when the device is ready and configured
     */
    public void triggerScan()
    {
        // trigger a scan only when the device is opened and when the receiver is registered
        if (opened.get() && receiverRegistered.get())
        {
            // the trigger carries the handle from the latest reply; before any reply this is 0
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + BARCODE_SET_TRIGGER_SUFFIX);
            // require a scanning
            intent.putExtra("EXTRA_HANDLE", handle);
            intent.putExtra("EXTRA_INT_DATA2", 0x01);
            // 0x190 is 400, which the success callback handles in its last branch
            intent.putExtra("EXTRA_INT_DATA3", 0x190);
            context.sendBroadcast(intent);
        }
    }
}
