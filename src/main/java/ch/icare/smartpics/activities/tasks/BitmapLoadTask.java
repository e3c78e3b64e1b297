/*
 * Loads an image file into an ImageView off the main thread, backed by a shared in-memory bitmap
 * cache. The view's tag records which path it should show: the constructor sets it, onPreExecute
 * serves a cached bitmap and cancels the load, doInBackground decodes and optionally rotates the
 * file, and onPostExecute caches and displays the result only if the tag still matches.
 */
package ch.icare.smartpics.activities.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.ImageView;

import ch.icare.smartpics.activities.elements.BitmapMemoryCache;
import ch.icare.smartpics.util.AppUtils;

public class BitmapLoadTask extends AsyncTask<Void, Void, Pair<Bitmap, Exception>> {

    private Activity activity;
    private BitmapMemoryCache cache;
    private ImageView imageView;
    private String imagePath;
    private boolean rotateToPortrait;

    public BitmapLoadTask(Activity activity, BitmapMemoryCache cache, ImageView imageView, String imagePath) {
        this(activity, cache, imageView, imagePath, false);
    }

    public BitmapLoadTask(Activity activity, BitmapMemoryCache cache, ImageView imageView, String imagePath, boolean rotateToPortrait) {
        this.activity = activity;
        this.rotateToPortrait = rotateToPortrait;
        this.cache = cache;
        this.imageView = imageView;
        this.imagePath = imagePath;
        // Tagging the view with the path lets onPostExecute ignore a result once a later task has
        // retagged the same view.
        imageView.setTag(imagePath);
    }

    @Override
    protected Pair<Bitmap, Exception> doInBackground(Void... params) {
        // Returns null when cancelled, such as after a cache hit in onPreExecute.
        if (isCancelled()) {
            return null;
        }
        try {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // The target size is the screen's longer side, e.g. 1920 on a 1080x1920 display, so
            // the image fits in either orientation.
            Bitmap bitmap = AppUtils.decodeSampledFile(imagePath, Math.max(dm.widthPixels, dm.heightPixels));
            // Only landscape bitmaps are turned, e.g. 4000x3000 but not 3000x4000.
            if (rotateToPortrait && bitmap.getWidth() > bitmap.getHeight()) {
                bitmap = AppUtils.rotate90(bitmap);
            }
            return new Pair<Bitmap, Exception>(bitmap, null);
        } catch (Exception e) {
            return new Pair<Bitmap, Exception>(null, e);
        }
    }

    /*
     * Finish loading the bitmap
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Pair<Bitmap, Exception> result) {
        if (result == null) {
            return;
        }
        // Decoding errors are only logged; the view keeps what it showed before.
        if (result.second != null) {
            result.second.printStackTrace();
        }
        if (result.first != null && imagePath.equals(imageView.getTag())) {
            cache.put(imagePath, result.first);
            imageView.setImageBitmap(result.first);
        }
    }

    /*
     * Get previously cached bitmap if it is available and
     * set it to the layout
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        Bitmap bitmap = cache.get(imagePath);
        if (bitmap != null) {
            cancel(false);
            imageView.setImageBitmap(bitmap);
        }
    }
}
