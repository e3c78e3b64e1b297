/*
 * Shows the thumbnails of one product's photos in a grid and routes the user on: a tap opens the
 * detail pager at that photo, the menu item opens PhotoActivity, and the send button marks the
 * product done and starts its upload. Before any view is built, onCreate checks directly whether
 * the product has photos. With none, it either goes straight on to PhotoActivity (GOTONEXT) or
 * deletes the empty product and returns to the product list (GOTOPREV). Otherwise a cursor loader
 * keeps the grid adapter filled, and each load decides whether the send button is shown.
 */
package ch.icare.smartpics.activities;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import ch.icare.smartpics.R;
import ch.icare.smartpics.UploadService;
import ch.icare.smartpics.activities.elements.BitmapMemoryCache;
import ch.icare.smartpics.activities.elements.ConfirmDialogFragment;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;
import ch.icare.smartpics.activities.elements.OnDialogClickListener;
import ch.icare.smartpics.activities.tasks.BitmapLoadTask;
import ch.icare.smartpics.db.PhotosContract;
import ch.icare.smartpics.util.AppUtils.AppState;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.smartpics.util.AppUtils.ProgressField;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;

public class PhotoListActivity extends SecureActivity implements OnDialogClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Time of the last handled or ignored options-menu click, used for the one-second debounce.
	 */
	private long lastClickTime = 0;
	/**
	 * Product URI from the intent data; its last path segment is the product id used in every
	 * query.
	 */
	private Uri productUri;
	private SimpleCursorAdapter adapter;
	private static final String[] PROJECTION = { "_id", "filename", "created_at" };
	private BitmapMemoryCache imageLoader;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor.isClosed())
			return;

		// An empty product finishes the activity, but the code still goes on to bind the empty
		// cursor.
		if (!cursor.moveToFirst()) {
			finish();
		}

		this.adapter.swapCursor(cursor);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Sending needs at least MINPHOTO photos (default 5) and a state other than OUTAGE; with
		// the default, 4 photos keep the button hidden.
		boolean doneCount = cursor.getCount() >= sharedPref.getInt(PrefKey.MINPHOTO.name(), 5);
		// The state is stored as an enum ordinal, with PWDSET as the default.
		AppState state = AppState.values()[sharedPref.getInt(PrefKey.STATE.name(), AppState.PWDSET.ordinal())];
		findViewById(R.id.fab_send).setVisibility(doneCount && state != AppState.OUTAGE ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor that is about to be closed.
		this.adapter.swapCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, PhotosContract.CONTENT_URI, PROJECTION, "product_id=?", new String[] { productUri.getLastPathSegment() }, "_id ASC");
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(PhotoListActivity.this, ProductsActivity.class);
		intent.putExtra(ProgressField.GOTOPREV.name(), true);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		productUri = getIntent().getData();
		// One-off check of whether the product has photos; the cursor is closed on every path
		// below.
		Cursor photoCursor = getContentResolver().query(PhotosContract.CONTENT_URI, PROJECTION, "product_id=?", new String[] { this.productUri.getLastPathSegment() }, "_id ASC");
		// Only a non-null, empty cursor redirects; if neither flag is set, the empty grid is shown
		// and the first load then finishes the activity.
		if (photoCursor != null && !photoCursor.moveToFirst()) {
			boolean gonext = getIntent().getBooleanExtra(ProgressField.GOTONEXT.name(), false);
			if (gonext) {
				Intent intent = new Intent(this, PhotoActivity.class);
				intent.setData(productUri);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				photoCursor.close();
				return;
			}
			boolean goprev = getIntent().getBooleanExtra(ProgressField.GOTOPREV.name(), false);
			// The product has no photos left, so it is deleted.
			if (goprev) {
				// Deletes the product row itself, since it has no photos left.
				this.getContentResolver().delete(productUri, null, null);
				Intent intent = new Intent(PhotoListActivity.this, ProductsActivity.class);
				intent.putExtra(ProgressField.GOTOPREV.name(), true);
				startActivity(intent);
				overridePendingTransition(0, android.R.anim.fade_out);
				finish();
				photoCursor.close();
				return;
			}
		}
		if (photoCursor != null)
			photoCursor.close();

		setContentView(R.layout.activity_photolist);

		this.imageLoader = new BitmapMemoryCache(this);

		GridView gridview = findViewById(R.id.gridview);

		String[] uiBindFrom = { "filename" };
		int[] uiBindTo = { R.id.imageView_photo };

		// Binds the "filename" column to the image view; setViewImage is overridden so images load
		// in a task rather than from the raw path.
		this.adapter = new SimpleCursorAdapter(
		  getApplicationContext(), R.layout.item_photo, null, uiBindFrom, uiBindTo, 0) {
			@Override
			public void setViewImage(ImageView imageView, String filename) {
				// Thumbnails are stored beside each photo with a ".tmb" suffix, the same file
				// PhotoDetailActivity removes on delete.
				filename += ".tmb";
				// Clears a recycled view so it does not show the previous thumbnail while loading.
				imageView.setImageBitmap(null);
				BitmapLoadTask task = new BitmapLoadTask(PhotoListActivity.this, imageLoader, imageView, filename);
				task.execute();
			}
		};

		gridview.setAdapter(this.adapter);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The grid position equals the row index in the detail query, since both sort by
				// _id ascending. This activity finishes, and the detail view reopens it on return.
				Intent intent = new Intent(PhotoListActivity.this, PhotoDetailActivity.class);
				intent.setData(productUri);
				intent.putExtra("extra_image", position);
				startActivity(intent);
				finish();
			}
		});

		invalidateOptionsMenu();

		// Prepare the Loader. Either re-connect with an existing one, or start a new one.
		LoaderManager.getInstance(this).initLoader(0, null, this);

		final FloatingActionButton fab = findViewById(R.id.fab_send);
		fab.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// The answer comes back through onDialogClick with the tag
				// "confirmupload_fragment".
				ConfirmDialogFragment newDialog = ConfirmDialogFragment.newResourceDialog(0, R.string.dialog_send_msg, R.string.button_ok, R.string.button_cancel, true);
				newDialog.show(getSupportFragmentManager(), "confirmupload_fragment");
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_photolist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Detect fast double clicks
		long curClickTime = System.currentTimeMillis();
		// A click within 1000 ms of the previous one is ignored, and its time is still recorded.
		// Clicks at 0, 800 and 1700 ms: only the first is handled, because 1700 is only 900 after
		// 800.
		if ((curClickTime - lastClickTime) < 1000) {
			lastClickTime = curClickTime;
			return true;
		}
		lastClickTime = curClickTime;

		// Handle the action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.pic) {
			Intent intent = new Intent(PhotoListActivity.this, PhotoActivity.class);
			intent.setData(productUri);
			startActivity(intent);
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onDialogClick(String tag, boolean cancel, int which) {
		if (tag.equals("confirmupload_fragment") && which == Dialog.BUTTON_POSITIVE) {
			ContentValues values = new ContentValues();
			// Marks the product done with a millisecond send time before the service starts;
			// products with done=1 no longer count as ready in ProductsActivity.
			values.put("done", "1");
			values.put("sent_at", Calendar.getInstance().getTimeInMillis());
			this.getContentResolver().update(productUri, values, null, null);
			// The upload itself runs in the upload service

			Intent serviceIntent = new Intent(PhotoListActivity.this, UploadService.class);
			// The service is given the product URI as its data.
			serviceIntent.setData(productUri);
			startService(serviceIntent);
			Intent intent = new Intent(PhotoListActivity.this, ProductsActivity.class);
			intent.putExtra(ProgressField.GOTOPREV.name(), true);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			finish();
		}
	}
}
