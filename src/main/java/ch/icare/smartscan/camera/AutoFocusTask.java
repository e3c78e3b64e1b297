/*
 * Runs on a background thread: it waits about one second, then, holding the manager's lock,
 * restarts focusing only if the manager is still active.
 */
package ch.icare.smartscan.camera;

import android.os.AsyncTask;

@SuppressWarnings("ALL")
final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
  final AutoFocusManager manager;

  AutoFocusTask(AutoFocusManager manager) {
    this.manager = manager;
  }

  @Override
  protected Object doInBackground(Object... voids) {
    try {
      Thread.sleep(1000L);
    } catch (InterruptedException e) {
      // continue
    }
    synchronized (manager) {
      if (manager.active) {
        manager.start();
      }
    }
    return null;
  }
}
