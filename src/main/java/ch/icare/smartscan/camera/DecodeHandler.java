/*
 * Reads barcodes from camera preview frames on a background thread of its own and hands each hit
 * to CameraScanner on the main thread. The constructor turns the scanner's decode-mode bitmask
 * into ZXing's format hints, starts the preview and queues the first decode request. From then on
 * each miss requests one more frame, so decoding runs as a loop of one frame at a time. A decoding
 * flag gates frames, and quit stops the preview and ends the thread.
 */
package ch.icare.smartscan.camera;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import ch.icare.smartscan.CameraScanner;
import ch.icare.smartscan.ScanResult;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes preview frames on its own thread. Message 7 asks the camera for the next frame and
 * decodes it, 9 keeps the preview running without decoding. A found code reaches the scanner on
 * the main thread; a miss asks for the next frame.
 */
public final class DecodeHandler extends Handler {
    public static final int MSG_DECODE = 7;
    public static final int MSG_PREVIEW = 9;
    private static final int MSG_FRAME = 1;
    /** Decode-mode bits and the formats they stand for. */
    private static final int[] MODE_BITS = {8192, 16384, 32768, 65536, 131072, 262144};
    /**
     * MODE_FORMATS[i] pairs with MODE_BITS[i], so both arrays must keep the same length and order;
     * the constructor and decode index them together.
     */
    private static final BarcodeFormat[] MODE_FORMATS = {BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.UPC_E, BarcodeFormat.UPC_A, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128};

    private final CameraScanner scanner;
    private final CameraManager cameraManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Set by MSG_DECODE; cleared by MSG_PREVIEW, by a hit and by quit.
     */
    private boolean decoding;

    public DecodeHandler(CameraScanner scanner, CameraManager cameraManager) {
        // super needs the looper before any field can be set, so a static helper starts the thread
        // inside the constructor call; the thread lives until quit.
        super(startThread());
        this.scanner = scanner;
        this.cameraManager = cameraManager;
        int decodeMode = scanner.getDecodeMode();
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < MODE_BITS.length; i++) {
            // For example, a mode of 8192 | 32768 selects EAN_13 and UPC_E; bits outside MODE_BITS
            // are ignored.
            if ((decodeMode & MODE_BITS[i]) != 0) {
                formats.add(MODE_FORMATS[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
        cameraManager.startPreview();
        // Queued only after the preview has started, so the camera has frames to deliver.
        sendEmptyMessage(MSG_DECODE);
    }

    private static Looper startThread() {
        HandlerThread thread = new HandlerThread("DecodeHandler");
        thread.start();
        return thread.getLooper();
    }

    public String getDecoderInfo() {
        return "ZXing MultiFormatReader";
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DECODE:
                decoding = true;
                cameraManager.requestPreviewFrame(this, MSG_FRAME);
                break;
            case MSG_PREVIEW:
                decoding = false;
                break;
            case MSG_FRAME:
                // A frame requested before MSG_PREVIEW or quit can still arrive; it is dropped and
                // no new frame is requested, which ends the loop.
                if (!decoding) {
                    return;
                }
                final ScanResult result = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                if (result != null) {
                    // Cleared before posting so no further frame is requested; the scanner must
                    // send MSG_DECODE to scan again.
                    decoding = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scanner.handleDecode(result);
                        }
                    });
                } else {
                    cameraManager.requestPreviewFrame(this, MSG_FRAME);
                }
                break;
            default:
                break;
        }
    }

    /** Decodes the framing rectangle of an NV21 frame; null when no code is found. */
    private ScanResult decode(byte[] data, int width, int height) {
        Rect rect = cameraManager.getFramingRectInPreview();
        // Falls back to the whole frame when there is no framing rectangle, when it reaches
        // outside the frame or when it is empty. For example, a 1280x720 frame with a rectangle of
        // (1200,0,1400,200) is decoded whole.
        if (rect == null || !new Rect(0, 0, width, height).contains(rect) || rect.isEmpty()) {
            rect = new Rect(0, 0, width, height);
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                rect.left, rect.top, rect.width(), rect.height(), false);
        try {
            Result found = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // A result whose format is not in MODE_FORMATS counts as a miss.
            for (int i = 0; i < MODE_FORMATS.length; i++) {
                if (MODE_FORMATS[i] == found.getBarcodeFormat()) {
                    return new ScanResult(found.getText(), MODE_BITS[i]);
                }
            }
            return null;
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs after a hit, a miss or an exception alike, so the reader starts each frame
            // fresh.
            reader.reset();
        }
    }

    /** Stops decoding and the preview, and ends the thread. */
    public void quit() {
        decoding = false;
        // Drops any pending decode or frame message before the preview stops and the looper quits.
        removeCallbacksAndMessages(null);
        cameraManager.stopPreview();
        getLooper().quit();
    }
}
