/*
 * Plays a short beep through a SoundPool and an optional 150 ms vibration when CameraScanner
 * reports a decode. loadBeep and releaseSoundPool bracket each camera session.
 */
package ch.icare.smartscan.camera;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

@SuppressWarnings("deprecation")
public final class BeepManager {
    boolean beepLoaded;
    private Context context;
    private boolean playable;
    private SoundPool soundPool;
    private int beepStreamId;
    private boolean vibrate;
    private int beepResId = -1;

    public BeepManager(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public void loadBeep() {
        // Nothing is loaded while no beep resource is set.
        if (beepResId == -1) {
            return;
        }
        // Any previous pool is released first, and beepLoaded is reset until the load callback
        // fires.
        if (soundPool != null) {
            releaseSoundPool();
        }
        beepLoaded = false;

        soundPool = new SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0);
        soundPool.setOnLoadCompleteListener(new BeepLoadListener(this));
        beepStreamId = soundPool.load(context, beepResId, 1);
        playable = true;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void playBeepAndVibrate() {
        // The beep plays only after loading has completed, while vibration works on its own
        // whether or not a sound is loaded.
        if ((beepLoaded) && (soundPool != null) && (playable)) {
            soundPool.play(beepStreamId, 0.3F, 0.3F, 1, 0, 1.0F);
        }

        if (vibrate) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150L);
        }
    }

    /**
     * Clearing beepLoaded prevents a later play call on a released pool.
     */
    public void releaseSoundPool() {
        beepLoaded = false;
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = null;
    }
}
