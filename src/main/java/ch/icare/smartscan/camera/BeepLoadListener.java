/*
 * Marks the owning BeepManager's sound as loaded once the SoundPool reports completion, whatever
 * status it reports.
 */
package ch.icare.smartscan.camera;

import android.media.SoundPool;

class BeepLoadListener implements SoundPool.OnLoadCompleteListener {
    final BeepManager manager;

    BeepLoadListener(BeepManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        manager.beepLoaded = true;
    }
}
