/*
 * Runs a full-screen camera screen that takes photos for one product, whose content URI comes from
 * the launching intent's data. onResume opens the camera, builds the preview, starts an
 * orientation listener and loads sounds, and onPause releases all of them again. A shot follows
 * this path: takePhoto, then an optional autofocus, then takePictureNow, the shutter and picture
 * callbacks, and an ImageSaver thread that writes the JPEG and a thumbnail and inserts a photo
 * row. CameraHandler then restarts the preview on the main thread and re-arms the capture button.
 * The capturing, focusing and focusReady flags keep taps, keys and callbacks from overlapping. Two
 * loaders supply the photo count and the product code used in file names.
 */
package ch.icare.smartpics.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.icare.smartpics.R;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.activities.elements.CameraPreview;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;
import ch.icare.smartpics.activities.elements.SoundPlayer;
import ch.icare.smartpics.db.PhotosContract;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Loader callbacks: loader 0 counts the product's photos and loader 1 reads its code, both keyed
 * on productUri.
 */
public class PhotoActivity extends SecureActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = PhotoActivity.class.getSimpleName();

    private final static int LOADER_PHOTO_COUNT = 0;
    private final static int LOADER_PRODUCT = 1;

    private final static int MSG_UPDATE_UI = 0;
    private final static int MSG_SAVE_ERROR = 2;
    private final static int MSG_SAVE_COMPLETE = 1;
    private final static int MSG_PAUSE_ROTATION = 3;

    /**
     * Index values start at 1, so the default value 1 of rotationIndex and lastRotationIndex means
     * ROT_0.
     */
    private final static int ROT_0 = 1;
    private final static int ROT_90 = 2;
    private final static int ROT_180 = 3;
    private final static int ROT_270 = 4;

    private FirebaseCrashlytics crashlytics;
    private OrientationEventListener orientationListener;

    private Uri productUri;
    private String productCode;
    /**
     * Raw listener angle of the last accepted orientation event, used to ignore jitter below 15
     * degrees.
     */
    private int lastOrientation = 0;

    private int rotationIndex = 1; //this rotation index value is associated with the last emitted OrientationEvent
    // can be ROT_0, ROT_90, ROT_180 or ROT_270
    private int lastRotationIndex = 1;

    /**
     * Sensor mount angle from Camera.CameraInfo, set in setCameraDisplayOrientation and added to
     * the device angle to get pictureRotation.
     */
    private int cameraOrientation;
    // The JPEG rotation last set by the orientation listener, kept over each re-read of the
    // camera parameters.
    private int pictureRotation;
    /**
     * Current zoom step, kept between 0 and maxZoom by applyZoom.
     */
    private int zoomLevel = 0;
    private int maxZoom;

    private boolean streamMuted;
    private boolean focusing;
    /**
     * True once a tap-to-focus succeeds, so the next shot can skip focusing; CameraHandler clears
     * it after each shot.
     */
    protected boolean focusReady;
    /**
     * Set while a shot is in flight, from takePhoto until CameraHandler or a failed focus resets
     * it; it blocks flash, zoom and tap-focus.
     */
    boolean capturing;

    private Handler handler;
    private Camera camera;
    private Camera.Parameters cameraParameters;

    private CameraPreview cameraPreview;
    private SoundPlayer soundPlayer;

    /**
     * Views that rotateViews turns together so their text and icons follow the device orientation
     * while the activity layout stays fixed.
     */
    private List<View> rotatableViews;
    private TextView countView, galleryLink, focusTipView;
    private Button flashButton, zoomInButton, zoomOutButton;
    ImageButton captureButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();

        // requestWindowFeature has to run before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Check for Camera permission to begin with
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission the activity finishes at once and skips all view and
            // loader setup.
            finish();
            crashlytics.log("E/TAG: No permission for Camera");
            Toast.makeText(this, "No permission for Camera", Toast.LENGTH_SHORT).show();
            return;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photo);

        productUri = getIntent().getData();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            openGallery();
            return;
        }

        // Both loaders read productUri, so they can only start after it is taken from the intent.
        getSupportLoaderManager().initLoader(LOADER_PHOTO_COUNT, null, this);
        getSupportLoaderManager().initLoader(LOADER_PRODUCT, null, this);

        findViewById(R.id.camera_preview)
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        captureButton = (ImageButton) findViewById(R.id.button_capture);
        captureButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                takePhoto();
            }
        });

        galleryLink = (TextView) findViewById(R.id.textView_gallery);
        galleryLink.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                openGallery();
            }
        });

        focusTipView = (TextView) findViewById(R.id.textView_focustip);

        flashButton = (Button) findViewById(R.id.button_flash_mode);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flash changes are refused mid-focus or mid-shot because both paths reuse
                // cameraParameters.
                if (focusing || capturing || !cameraPreview.flashAvailable) {
                    return;
                }
                // Parameters are re-read from the camera, which drops the rotation set by the
                // orientation listener, so pictureRotation is put back before applying them.
                cameraParameters = camera.getParameters();
                cameraParameters.setRotation(pictureRotation);
                String mode = cameraParameters.getFlashMode();
                // Cycles auto to on, on to off, off to auto, and updates the icon to match; any
                // other mode leaves both unchanged.
                switch (mode) {
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        flashButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.photo_flash_on, 0, 0);
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        break;
                    case Camera.Parameters.FLASH_MODE_ON:
                        flashButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.photo_flash_off, 0, 0);
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        break;
                    case Camera.Parameters.FLASH_MODE_OFF:
                        flashButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.photo_flash_auto, 0, 0);
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        break;
                }
                camera.setParameters(cameraParameters);
            }
        });

        zoomInButton = (Button) findViewById(R.id.button_zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (focusing || capturing) return;
                zoomIn();
            }
        });

        zoomOutButton = (Button) findViewById(R.id.button_zoom_out);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (focusing || capturing) return;
                zoomOut();
            }
        });

        countView = (TextView) findViewById(R.id.textView_count);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // make the focus tip as high as the screen is wide
        focusTipView.getLayoutParams().height = size.x;

        rotatableViews = Arrays.asList(countView, galleryLink, captureButton, flashButton, zoomInButton, zoomOutButton, focusTipView);
    }

    /**
     * Camera.open() with no arguments opens the first back-facing camera; any failure is logged
     * and yields null, which initCamera turns into a toast and finish.
     */
    public static Camera openCamera() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception e) {
            crashlytics.log("E/TAG: " + e.toString());
            Log.e(TAG, "unable to open camera");
            e.printStackTrace();
        }
        return camera;
    }

    private void openGallery() {
        Intent intent = new Intent(PhotoActivity.this, PhotoListActivity.class);
        intent.putExtra(AppUtils.ProgressField.GOTOPREV.name(), true);
        intent.setData(productUri);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the camera, sets display orientation, then builds a CameraPreview whose
     * flashAvailable, autoFocus and zoomSupported flags decide which controls stay visible; on
     * failure the activity closes.
     */
    private void initCamera() {
        Log.d(TAG, "initCamera()");
        // Releasing first keeps a second open from failing when a camera is still held.
        releaseCamera();

        camera = openCamera();
        if (camera != null) {

            cameraParameters = camera.getParameters();
            setCameraDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK, camera);

            cameraPreview = new CameraPreview(this, camera);
            cameraPreview.setVisibility(View.VISIBLE);
            // Tap-to-focus: a touch down starts autofocus only when supported and no shot or focus
            // is running; the shared autoFocusCallback then sets focusReady.
            cameraPreview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (cameraPreview.autoFocus) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (!capturing && !focusing) {
                                focusing = true;
                                camera.autoFocus(autoFocusCallback);
                            }
                        }
                    }
                    v.performClick();
                    // Returning true consumes every touch on the preview.
                    return true;
                }
            });

            // disable flash icon if not supported
            if (!cameraPreview.flashAvailable) {
                flashButton.setVisibility(View.GONE);
            }

            // disable focus icon if not supported
            if (!cameraPreview.autoFocus) {
                focusTipView.setVisibility(View.GONE);
            }

            // disable zoom icon if not supported
            if (!cameraPreview.zoomSupported) {
                zoomInButton.setVisibility(View.GONE);
                zoomOutButton.setVisibility(View.GONE);
            } else {
                // maxZoom is read here so zoomIn and zoomOut can size their steps and applyZoom
                // can clamp.
                cameraParameters = camera.getParameters();
                maxZoom = cameraParameters.getMaxZoom();
            }
            FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
            preview.addView(cameraPreview);
        } else {
            Toast.makeText(this, R.string.camera_bug_message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shows the shutter view and fades it from opaque to clear over 300 ms, then hides it when the
     * animation ends.
     */
    private void showShutterEffect() {
        final View shutterView = findViewById(R.id.view_shutter);
        shutterView.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        shutterView.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                shutterView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    // releases the camera if it is open
    private void releaseCamera() {
        try {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            crashlytics.log("E/TAG: " + e.toString());
            Log.e(TAG, "Unable to release camera");
            e.printStackTrace();
        }
    }

    /**
     * Applies the angle for the current rotationIndex to every view in rotatableViews.
     */
    private void rotateViews() {
        int rotation = orientationToRotation(rotationIndex);
        for (View rotableView : rotatableViews) {
            rotableView.setRotation(rotation);
        }
    }

    /**
     * Maps ROT_90, ROT_180 and ROT_270 to degrees; ROT_0 and any other value give 0.
     */
    private int orientationToRotation(int rotationIndex) {
        switch (rotationIndex) {
            case ROT_90:
                return 90;
            case ROT_180:
                return 180;
            case ROT_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Turns sensor angles into both the JPEG rotation and the on-screen rotation of the controls,
     * then pauses itself for 1500 ms after each rotation change.
     */
    private class OrientationChangeListener extends OrientationEventListener {

        public OrientationChangeListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            if (camera == null) {
                return;
            }
            // ignore small changes of the orientation
            if (Math.abs(lastOrientation - orientation) < 15) {
                return;
            }
            lastOrientation = orientation;
            // Rounds to the nearest quarter turn: 100 gives 145 / 90 = 1, so 90; 330 gives 375 /
            // 90 = 4, so 360, which the default case treats as 0.
            int orientationSteps = ((orientation + 45) / 90) * 90;
            // With a sensor mounted at 90 and the device at 100 degrees, the steps are 90 and
            // pictureRotation is (90 + 90) % 360 = 180.
            pictureRotation = (cameraOrientation + orientationSteps) % 360;
            // Only the cached parameter object is changed here; the camera gets it when
            // takePictureNow or a flash or zoom change applies parameters.
            cameraParameters.setRotation(pictureRotation);
            // Views turn opposite to the device, so a 90 degree device turn rotates the controls
            // by 270 and they stay upright for the user.
            switch (orientationSteps) {
                case 90:
                    rotationIndex = ROT_270;
                    break;
                case 180:
                    rotationIndex = ROT_180;
                    break;
                case 270:
                    rotationIndex = ROT_90;
                    break;
                default:
                    rotationIndex = ROT_0;
                    break;
            }

            if (lastRotationIndex != rotationIndex) {
                // Disabling the listener and re-enabling it through MSG_PAUSE_ROTATION after 1500
                // ms stops the controls from flickering near a 45 degree boundary.
                orientationListener.disable();
                rotateViews();
                lastRotationIndex = rotationIndex;
                handler.sendMessageDelayed(handler.obtainMessage(MSG_PAUSE_ROTATION), 1500);
            }
        }
    }

    /**
     * Stores the sensor orientation in cameraOrientation and turns the preview so it matches the
     * current display rotation.
     */
    private void setCameraDisplayOrientation(int cameraID, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, info);
        cameraOrientation = info.orientation;

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {  // back-facing
            // Back camera example: sensor 90, display ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    /**
     * Clamps zoomLevel to 0..maxZoom, then applies it on fresh parameters with pictureRotation
     * restored; without zoom support nothing changes.
     */
    private void applyZoom() {
        if (cameraPreview.zoomSupported) {
            if (zoomLevel < 0) {
                zoomLevel = 0;
            } else if (zoomLevel > maxZoom) {
                zoomLevel = maxZoom;
            }
            cameraParameters = camera.getParameters();
            cameraParameters.setRotation(pictureRotation);
            cameraParameters.setZoom(zoomLevel);
            camera.setParameters(cameraParameters);
        }
    }

    /**
     * Removing the click listener and setting capturing blocks repeat shots until CameraHandler or
     * a failed focus re-arms the button.
     */
    final synchronized void takePhoto() {
        if (capturing || camera == null) return;
        if (isFinishing()) return;
        captureButton.setOnClickListener(null);
        capturing = true;
        if (cameraPreview.autoFocus) {
            // When a tap-focus is already running, nothing more is started; its callback sees
            // capturing and takes the picture on success.
            if (!focusing) {
                // A successful earlier tap-focus lets the shot go straight away without focusing
                // again.
                if (focusReady) {
                    takePictureNow();
                } else {
                    focusing = true;
                    camera.autoFocus(autoFocusCallback);
                }
            }
        } else {
            takePictureNow();
        }
    }

    /**
     * On success plays the focus sound and, if a shot is waiting, takes it; on failure it cancels
     * the shot and re-arms the capture button. Both paths clear focusing.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera cam) {
            if (success) {
                soundPlayer.play(R.raw.camera_focus);
                focusReady = success;
                if (capturing) {
                    takePictureNow();
                }
            } else {
                capturing = false;
                captureButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        takePhoto();
                    }
                });
            }
            focusing = false;
        }
    };

    /**
     * Applies the cached parameters, which hold the latest rotation and zoom, then takes the
     * picture with the shutter sound silenced.
     */
    private void takePictureNow() {
        try {
            camera.setParameters(cameraParameters);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Where the camera refuses to turn off its own shutter sound, the system stream is
                // muted instead and streamMuted tells the shutter callback to unmute it.
                if (!camera.enableShutterSound(false)) {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    try {
                        audio.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        streamMuted = true;
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                streamMuted = true;
            }
            camera.takePicture(shutterCallback, null, pictureCallback);
        } catch (RuntimeException e) {
            crashlytics.log("E/TAG: " + e.toString());
            Log.e(TAG, "RuntimeException on takePicture() : " + e.getMessage());
            e.printStackTrace();
            // A failed takePicture goes through the same error path as a failed save, so the
            // preview restarts and capture is re-armed.
            handler.sendEmptyMessage(MSG_SAVE_ERROR);
        }
    }

    /**
     * Unmutes the system stream if it was muted, then plays the app's own shutter sound and the
     * fade effect.
     */
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // restore the system stream if it was muted for the shutter
            if (streamMuted) {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                try {
                    audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            soundPlayer.play(R.raw.camera_shutter);
            showShutterEffect();
        }
    };

    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cameraNew) {
            // Saving runs off the main thread while MSG_UPDATE_UI restarts the preview at once,
            // without waiting for the file to be written.
            new Thread(new ImageSaver(data)).start();
            handler.sendEmptyMessage(MSG_UPDATE_UI);
        }
    };

    /**
     * Writes one captured JPEG to the external cache, rewrites it through AppUtils as an oriented
     * image, adds a thumbnail beside it and records it in PhotosContract.
     */
    private final class ImageSaver implements Runnable {
        final byte[] jpegData;

        public ImageSaver(byte[] jpeg) {
            jpegData = jpeg;
        }

        private File createOutputFile() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoActivity.this);
            // The country falls back to "ZZ" when the preference is not set.
            String countryCode = prefs.getString(AppUtils.PrefKey.COUNTRY.name(), "ZZ");
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            Random random = new Random();
            // nextInt(499) + 500 gives a value from 500 to 998, appended after the timestamp to
            // tell apart two shots in the same second.
            int randomNumber = random.nextInt(999 - 500) + 500;
            // productCode is right-aligned in 13 characters and the spaces become zeros, so
            // "12345" becomes "0000000012345"; before the product loader finishes it formats as
            // "null".
            String filename = countryCode + "_" + (String.format("%13s", productCode)).replace(' ', '0')
                    + "_" + "00000_C100_C_" + timeStamp + randomNumber + ".jpg";

            File cacheDir = getExternalCacheDir();
            cacheDir.mkdirs();

            return new File(cacheDir, filename);
        }

        @Override
        public void run() {
            try {
                File file = createOutputFile();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // The raw bytes are written first so that ExifInterface can read the
                    // orientation tag from the file.
                    fos.write(jpegData);
                }

                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                int imageSize = 720;
                Bitmap img = AppUtils.decodeSampledBytes(jpegData, imageSize);
                Bitmap oriented = AppUtils.orientBitmap(img, orientation, imageSize);
                // The decoded bitmap is passed through orientBitmap with the EXIF orientation and
                // written back over the same file, passing 720 as size and 92 as quality.
                AppUtils.saveJpeg(oriented, file, 92);

                // The thumbnail is read from the rewritten file and stored under the same path
                // with ".tmb" appended.
                Bitmap thumb = AppUtils.decodeSampledFile(file.getAbsolutePath(), 150);
                AppUtils.saveJpeg(thumb, new File(file.getAbsolutePath() + ".tmb"), 75);

                ContentValues values = new ContentValues();
                values.put("filename", file.getAbsolutePath());
                // product_id is the last segment of productUri, the same value the photo-count
                // loader filters on.
                values.put("product_id", productUri.getLastPathSegment());
                getContentResolver().insert(PhotosContract.CONTENT_URI, values);

                handler.sendEmptyMessage(MSG_SAVE_COMPLETE);

            } catch (Exception e) {
                crashlytics.log("E/TAG: " + e.toString());
                Log.e(TAG, "Error on background image saving thread");
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_SAVE_ERROR);
            }
        }
    }

    /**
     * A static class with a weak reference, so pending delayed messages do not keep a finished
     * activity alive; messages are dropped once the activity is gone or its camera was released.
     */
    static class CameraHandler extends Handler {
        private final WeakReference<PhotoActivity> activityRef;

        public CameraHandler(PhotoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final PhotoActivity activity = activityRef.get();

            if (null == activity || activity.camera == null) {
                return;
            }

            switch (msg.what) {
                case MSG_PAUSE_ROTATION:
                    activity.orientationListener.enable();
                    break;
                // After the error toast the case falls through to MSG_UPDATE_UI, so a failed shot
                // also restarts the preview and re-arms capture.
                case MSG_SAVE_ERROR:
                    Toast.makeText(activity, R.string.unknown, Toast.LENGTH_SHORT).show();
                case MSG_UPDATE_UI:
                    activity.camera.startPreview();
                    // The 200 ms delay keeps a fresh tap from landing before the restarted preview
                    // is running; it then clears capturing and focusReady and puts back the
                    // capture listener.
                    activity.cameraPreview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.capturing = false;
                            activity.focusReady = false;
                            activity.captureButton.setOnClickListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View v) {
                                    activity.takePhoto();
                                }
                            });
                        }
                    }, 200L);
                    break;
            }
        }
    }

    private void zoomIn() {
        // Splits the zoom range into about seven steps with a minimum of one: maxZoom 30 gives 4,
        // so the eighth press from 0 is clamped at 30; maxZoom 5 gives 1.
        int step = maxZoom / 7;
        if (step == 0) step = 1;
        zoomLevel += step;
        applyZoom();
    }

    private void zoomOut() {
        int step = maxZoom / 7;
        if (step == 0) step = 1;
        zoomLevel -= step;
        applyZoom();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                zoomIn();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                zoomOut();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:
                takePhoto();
                return true;
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Photo count loader shows the number of rows for this product; product loader stores the
        // "code" column of the first row for file names.
        if (c.isClosed()) return;
        switch (loader.getId()) {
            case LOADER_PHOTO_COUNT:
                countView.setText(String.valueOf(c.getCount()));
                break;

            case LOADER_PRODUCT:
                if (c.moveToFirst()) {
                    productCode = c.getString(c.getColumnIndex("code"));
                }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_PHOTO_COUNT:
                return new CursorLoader(this,
                        PhotosContract.CONTENT_URI,
                        new String[]{"_id"},
                        "product_id=?",
                        new String[]{productUri.getLastPathSegment()},
                        null);
            case LOADER_PRODUCT:
                return new CursorLoader(this,
                        productUri,
                        new String[]{"code"},
                        null,
                        null,
                        null);
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // openGallery starts the photo list and finishes this activity before the default back
        // handling runs.
        openGallery();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending rotation re-enables and preview restarts are dropped, since the camera is about
        // to go away.
        handler.removeCallbacksAndMessages(null);
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if (camera != null) {
            // The camera is released on every pause so others can use it; onResume opens it again
            // through initCamera.
            camera.release();
            camera = null;
            // Removing the preview keeps a stale surface from staying in the layout after the
            // camera it showed is released.
            cameraPreview.setVisibility(View.INVISIBLE);
            // onResume adds a new preview for the reopened camera.
            ((FrameLayout) findViewById(R.id.camera_preview)).removeView(cameraPreview);
        }
        if (soundPlayer != null) {
            // The sound player is released on every pause; onResume creates and loads a new one.
            soundPlayer.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After any pause camera is null, so a resume always reopens it and builds a new preview.
        if (camera == null) {
            initCamera();
        }
        // A new handler is made on each resume; pending messages of the old one were cleared in
        // onPause.
        handler = new CameraHandler(this);
        if (orientationListener == null) {
            orientationListener = new OrientationChangeListener(this, SensorManager.SENSOR_DELAY_UI);
        }
        // The listener is made once and reused, and is only enabled when the device can report
        // orientation.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        soundPlayer = new SoundPlayer(this);
        soundPlayer.init();
        soundPlayer.load(R.raw.camera_focus);
        soundPlayer.load(R.raw.camera_shutter);
    }
}
