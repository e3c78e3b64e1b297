/*
 * Binds one product row per cursor position: it shows the product code, a thumbnail and a status
 * message drawn from that product's rows in the photos provider. Each bind runs its own photo
 * queries and starts a BitmapLoadTask that shares the adapter's BitmapMemoryCache. The context
 * must be a ProductsActivity, because it is cast for the load task.
 */
package ch.icare.smartpics.activities.elements;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import ch.icare.smartpics.R;
import ch.icare.smartpics.activities.ProductsActivity;
import ch.icare.smartpics.activities.tasks.BitmapLoadTask;
import ch.icare.smartpics.db.PhotosContract;
import ch.icare.smartpics.util.AppUtils.PrefKey;

public class ProductCursorAdapter extends CursorAdapter {

    private BitmapMemoryCache thumbnailCache;

    public ProductCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        // One cache per adapter, sized at a tenth of the app's memory class.
        this.thumbnailCache = new BitmapMemoryCache(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        view.setTag(cursor.getString(cursor.getColumnIndex("_id")));
        TextView code = view.findViewById(R.id.textView_code);
        TextView msg = view.findViewById(R.id.textView_msg);
        ImageView photo = view.findViewById(R.id.imageView_photo);
        ImageView caret = view.findViewById(R.id.imageView_caret);
        String pId = cursor.getString(cursor.getColumnIndex("_id"));
        boolean done = cursor.getInt(cursor.getColumnIndex("done")) != 0;
        // Photos are ordered by created_at, so the thumbnail is that of the earliest photo.
        Cursor photos = context.getContentResolver().query(
                PhotosContract.CONTENT_URI,
                new String[]{"_id", "filename"},
                "product_id=?",
                new String[]{pId},
                "created_at"
        );
        int pictures = 0;
        String path = "";
        if (photos != null) {
            if(photos.moveToFirst()) {
                // A product without photos leaves the path "" and the count 0.
                path = photos.getString(photos.getColumnIndex("filename"))+".tmb";
                pictures = photos.getCount();
            }
            photos.close();
        }
        code.setText(cursor.getString(cursor.getColumnIndex("code")));
        // Clears the bitmap the recycled row still shows before the asynchronous load fills it in.
        photo.setImageBitmap(null);
        BitmapLoadTask task = new BitmapLoadTask((ProductsActivity) context, thumbnailCache, photo, path);
        task.execute();
        if(done){
            view.setEnabled(false);
            caret.setVisibility(View.INVISIBLE);
            // Done rows are disabled and show sending progress: with 6 pictures and 2 sent, the
            // arguments are (3, 6), and when all 6 are sent they stay (6, 6).
            Cursor sentPhotos = context.getContentResolver().query(
                    PhotosContract.CONTENT_URI,
                    new String[]{"_id", "filename"},
                    "product_id=? AND sent=?",
                    new String[]{pId, "1"},
                    null
            );
            String progress = context.getString(
                    R.string.progress,
                    (sentPhotos.getCount() < pictures) ? sentPhotos.getCount() + 1 : pictures,
                    pictures);
            msg.setText(progress);
            sentPhotos.close();
        } else {
            view.setEnabled(true);
            caret.setVisibility(View.VISIBLE);
            // The minimum photo count comes from shared preferences and defaults to 5; below it
            // the row turns red with a "not enough" message.
            int min = PreferenceManager.getDefaultSharedPreferences(context).getInt(PrefKey.MINPHOTO.name(),5);
            if(pictures < min) {
                msg.setTextColor(ContextCompat.getColor(context,R.color.nielsen_red));
                msg.setText(context.getString(R.string.not_enough, pictures));
            } else {
                msg.setTextColor(ContextCompat.getColor(context,R.color.nielsen_black_t));
                msg.setText(context.getString(R.string.ready_to_send, pictures));
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_product, parent, false);
    }
}
