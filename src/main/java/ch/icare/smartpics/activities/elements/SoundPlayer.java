package ch.icare.smartpics.activities.elements;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A sound player.
 */
public class SoundPlayer {
    /** The associated activity. */
    private final Reference<Activity> activity;
    /** The sound pool. */
    private SoundPool soundPool;
    /** The list of loaded sound file ids. */
    private List<Integer> loadedSounds;
    /** The correspondences between sound resources and sound ids. */
    private SparseIntArray soundIds;

    /**
     * Default constructor.
     * @param activity the associated activity
     */
    public SoundPlayer(final Activity activity) {
        // Weak so the player does not keep the activity alive. activity.get() may be null once the
        // activity is gone.
        this.activity = new WeakReference<>(activity);
        loadedSounds = new ArrayList<>(4);
        soundIds = new SparseIntArray(4);
    }

    /**
     * Loads a new sound to the pool.
     * @param resId the resource file id
     * @return the sound id
     */
    public int load(final int resId) {
        // Before init or after release nothing is loaded, and -1 is returned.
        if (soundPool == null) {
            return -1;
        }

        int soundId = soundPool.load(activity.get(), resId, 1);
        // Loading the same resId again replaces its mapping with the new sound id.
        soundIds.append(resId, soundId);
        return soundId;
    }

    /**
     * Initializes the sound pool.
     * @return true if the initialization was performed, false otherwise
     */
    public boolean init() {
        // A second init leaves the existing pool and its loaded sounds untouched.
        if (soundPool != null) {
            return false;
        }

        // At most 4 streams play at once, on the ring stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_RING, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Only loads that succeed (status 0) become playable. play ignores a sound until
                // this callback has run for it.
                if (status == 0) {
                    loadedSounds.add(sampleId);
                }
            }
        });

        return true;
    }

    /**
     * Plays the given sound.
     * @param resId the resource file id
     */
    public void play(final int resId) {
        // An unknown resId reads as 0 from the SparseIntArray. After release loadedSounds is
        // empty, so the null soundPool is never touched.
        int soundId = soundIds.get(resId);
        try {
            if (loadedSounds.contains(soundId)) {
                // Full volume on both channels, priority 1, no loop, normal rate.
                soundPool.play(soundId, 1, 1, 1, 0, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees all resources from sound player.
     */
    public void release() {
        if (soundPool == null) {
            return;
        }

        soundPool.release();
        loadedSounds.clear();
        soundIds.clear();
        soundPool = null;
    }
}
