package ch.icare.smartpics.activities.elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartscan.CameraScanner;
import ch.icare.smartscan.CanvasDrawer;
import ch.icare.smartscan.ErrorListener;
import ch.icare.smartscan.ResultListener;
import ch.icare.smartscan.ScanRegionListener;
import ch.icare.smartscan.ScanResult;

/**
 * this element drives a cmos scanner with the various methods required to set it up
 */
public class IcareDecoder implements LifecycleObserver, ResultListener, Decoder
{
    // information and constants needed to drive cmos decoder
    private ScanListener listener;
    private Context context;
    private CameraScanner scanner;
    private CanvasDrawer canvasDrawer;
    private SurfaceView surfaceView;

    /**
     * constructor for the icare decoder
     *
     * @param context       : the listener context
     * @param listener      : the listener in charge of the event catching
     * @param canvasDrawer: the drawer to draw a barcode rectancle around found barcodes
     * @param surfaceView   : the cmos (camera) view to display
     */
    public IcareDecoder(Context context, ScanListener listener, CanvasDrawer canvasDrawer, SurfaceView surfaceView)
    {
        this.context = context;
        this.listener = listener;
        this.canvasDrawer = canvasDrawer;
        this.surfaceView = surfaceView;
    }

    /**
     * when a code is detected, look at the code name type
     *
     * @param scanResult : the detected code and its type id
     */
    @Override
    public void onResult(ScanResult scanResult)
    {
        // three ids are mapped directly; any other id falls back to detecting the type from the
        // text
        int codeDetect = scanResult.getCodeId();
        AppUtils.BarcodeType codeType;
        switch (codeDetect)
        {

            case 16384:
                codeType = AppUtils.BarcodeType.EAN8;
                break;
            case 32768:
                codeType = AppUtils.BarcodeType.UPCE;
                break;
            case 131072:
                codeType = AppUtils.BarcodeType.COD39;
                break;

            default:
                codeType = AppUtils.detectBarcodeType(scanResult.getText());
                break;
        }
        // unlike BluebirdDecoder, every code is forwarded, including OTHER types
        listener.onProductSelected(codeType, scanResult.getText());
    }

    /**
     * notifies the scanner to request scanning of the next frame
     *
     * @param delay : not used by this decoder
     */
    @Override
    public void restartDecoding(int delay)
    {
        // Let's try the next frame.
        scanner.requestDecode();
    }

    /**
     * creates and configures the camera scanner
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void init()
    {
        Log.d("IcareDecoder", "init()");
        scanner = new CameraScanner(context);
        Log.d("Decoder Version", scanner.getDecoderName());
        scanner.setVibrate(false);
        // the mode value is passed through unchanged
        scanner.setDecodeMode(188416);
        // set the canvas drawer for the barcode detected rectancle
        float strokeWidthDP = 4;
        // converts 4 dp to pixels for the screen density, e.g. 8 px at density 2.0
        float strokeWidthPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthDP, context.getResources().getDisplayMetrics());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidthPixels);
        paint.setColor(Color.GREEN);
        paint.setAntiAlias(true);
        canvasDrawer.setTargetPaint(paint);
        // size of screen measurement to adapt the cmos view detection
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // a square of 80% of the screen width, capped at 640 px, e.g. 640 on a 1080 px wide screen
        // and 576 on a 720 px one
        int scanCaptureArea = Math.min(640, (int) (0.8 * width));
        int offtX = (width - scanCaptureArea) / 2;
        // centres the square, e.g. on 1080x1920 the rect is (220, 640, 860, 1280)
        int offtY = (height - scanCaptureArea) / 2;
        scanner.setFramingRect(new Rect(offtX, offtY, scanCaptureArea + offtX, scanCaptureArea + offtY));
        scanner.setScanContinuously(false);
        scanner.setRegionListener(canvasDrawer);
        scanner.setSurfaceView(surfaceView);
        scanner.setResultListener(this);
        scanner.setErrorListener(new ErrorListener()
        {
            @Override
            public void onError()
            {
                listener.onDecoderError();
            }
        });

        scanner.setScanRegionListener(new ScanRegionListener()
        {
            @Override
            public void onScanRegion(Rect rect)
            {
                listener.onDecoderReady();
            }
        });
    }

    /**
     * stops the decoding by going back to the preview
     */
    @Override
    public void stopDecoding()
    {
        // requires init to have created the scanner
        scanner.requestPreview();
    }

    /**
     * restarts the decoding
     */
    @Override
    public void resumeDecoding()
    {
        scanner.requestDecode();
    }

    /**
     * called on state listening ; start camera scanning
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void start()
    {
        // skips starting when init has not run yet
        if (scanner != null)
        {
            scanner.startCamera();
        }
    }

    /**
     * called on state listening ; stop camera scanning
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void teardown()
    {
        Log.d("IcareDecoder", "teardown()");
        if (scanner != null)
        {
            scanner.stopCamera();
        }
    }
}
