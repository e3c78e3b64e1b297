package ch.icare.smartpics.activities.elements;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapMemoryCache extends LruCache<String, Bitmap> {
    public BitmapMemoryCache(Context context) {
        super(memoryCacheSize(context));
    }

    /**
     * How many bytes can be used for caching, based on the app's memory class
     *
     * @param context a Context
     * @return Number of bytes for caching
     */
    public static int memoryCacheSize(Context context) {
        // The memory class is in megabytes. For example, 256 gives 268,435,456 bytes, so the cache
        // holds 26,843,545 bytes.
        int maxMemory = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getMemoryClass() * 1024 * 1024;
        // Use a tenth of the memory class for caching
        return (maxMemory / 10);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Sizes are counted in bytes to match the byte limit passed to the constructor.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
