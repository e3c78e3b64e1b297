/*
 * Lists all products and lets the user open one, start a new one, or send every ready product at
 * once, while showing upload progress in the list rows. A cursor loader feeds
 * ProductCursorAdapter. After each load, getReadyProductUris checks whether any unsent product has
 * enough photos, and that decides whether the send button is shown. Confirming the send dialog
 * marks each ready product done and starts UploadService for it. Between onResume and onPause a
 * broadcast receiver listens for upload progress intents and rewrites the message text of the
 * matching visible row.
 */
package ch.icare.smartpics.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.icare.smartpics.R;
import ch.icare.smartpics.UploadService;
import ch.icare.smartpics.activities.elements.ConfirmDialogFragment;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;
import ch.icare.smartpics.activities.elements.OnDialogClickListener;
import ch.icare.smartpics.activities.elements.ProductCursorAdapter;
import ch.icare.smartpics.db.PhotosContract;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils.AppState;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.smartpics.util.AppUtils.ProgressField;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ProductsActivity extends SecureActivity implements LoaderManager.LoaderCallbacks<Cursor>, OnDialogClickListener {
	private ProductCursorAdapter productAdapter;
	private ListView listView;
	private static final String[] PROJECTION = { "_id", "code", "done" };
	private long lastClickTime = 0;
	/**
	 * Created on the first resume, registered on every resume and unregistered on every pause.
	 */
	private ProductsActivity.ProgressReceiver receiver;

	// Get all products not sent yet which have enough photos
	private List<Uri> getReadyProductUris() {
		List<Uri> list = new ArrayList<>();
		// Only products with done = "0" are considered. For each, a second query counts its photos
		// against MINPHOTO (default 5); with products holding 5 and 3 photos, only the first is
		// returned.
		Cursor cursor = this.getContentResolver().query(ProductsContract.CONTENT_URI, PROJECTION, "done=?", new String[] { "0" }, "_id ASC");
		if (cursor == null) {
			return list;
		}
		// A closed or empty cursor yields an empty list.
		if (cursor.isClosed() || !cursor.moveToFirst()) {
			cursor.close();
			return list;
		}
		do {
			String productID = cursor.getString(cursor.getColumnIndex("_id"));
			Cursor count = this.getContentResolver().query(PhotosContract.CONTENT_URI, new String[] { "_id" }, "product_id=?", new String[] { productID }, null);
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			if (count.getCount() >= sharedPref.getInt(PrefKey.MINPHOTO.name(), 5)) {
				Uri to_upload = Uri.withAppendedPath(ProductsContract.CONTENT_URI, productID);
				list.add(to_upload);
			}
			count.close();
		} while (cursor.moveToNext());
		cursor.close();

		return list;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor.isClosed())
			return;
		// An empty product list finishes the activity; otherwise the list is bound and the send
		// button is re-evaluated.
		if (cursor.moveToFirst()) {
			productAdapter.swapCursor(cursor);
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			AppState state = AppState.values()[sharedPrefs.getInt(PrefKey.STATE.name(), AppState.PWDSET.ordinal())];
			findViewById(R.id.fab_send).setVisibility(getReadyProductUris().size() > 0 && state != AppState.OUTAGE ? View.VISIBLE : View.GONE);
		} else
			finish();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		productAdapter.swapCursor(null);
	}

	@Override
	public void onDialogClick(String tag, boolean cancel, int which) {
		// The tag is not checked; the only dialog this activity shows is the send-all
		// confirmation.
		if (which == Dialog.BUTTON_POSITIVE) {
			// The ready list is computed again when the user confirms, not taken from when the
			// button was shown.
			List<Uri> to_upload = getReadyProductUris();
			for (Uri uri : to_upload) {
				ContentValues values = new ContentValues();
				values.put("done", "1");
				values.put("sent_at", Calendar.getInstance().getTimeInMillis());
				// The product is marked done before its service starts, so a second confirmation
				// does not pick it up again.
				this.getContentResolver().update(uri, values, null, null);
				// The upload itself runs in the upload service
				Intent serviceIntent = new Intent(ProductsActivity.this, UploadService.class);
				serviceIntent.setData(uri);
				startService(serviceIntent);
			}

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Lists every product, sent or not, unlike the filtered query in getReadyProductUris.
		return new CursorLoader(this, ProductsContract.CONTENT_URI, PROJECTION, null, null, "_id ASC");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Direct check for any product before the UI is built; the cursor is closed on every path.
		Cursor cursor = getContentResolver().query(ProductsContract.CONTENT_URI, PROJECTION, null, null, null);
		// Only a non-null, empty cursor redirects; if neither flag is set, the list is built and
		// the first empty load finishes the activity.
		if (cursor != null && !cursor.moveToFirst()) {
			boolean gonext = getIntent().getBooleanExtra(ProgressField.GOTONEXT.name(), false);
			// No products yet: go straight on to the decoder for a new product
			if (gonext) {
				cursor.close();

				Intent intent = new Intent(ProductsActivity.this, DecoderActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				return;
			}
			boolean goprev = getIntent().getBooleanExtra(ProgressField.GOTOPREV.name(), false);
			if (goprev) {
				cursor.close();
				// Go back to the start window.
				Intent intent = new Intent(ProductsActivity.this, StartActivity.class);
				// CLEAR_TOP removes activities above an existing StartActivity instance instead of
				// stacking a new one on them.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return;
			}
		}
		if (cursor != null)
			cursor.close();

		// Prepare the Loader. Either re-connect with an existing one, or start a new one.
		LoaderManager.getInstance(this).initLoader(0, null, this);

		setContentView(R.layout.activity_products);

		// Create an adapter that when requested, will return a view representing this key
		this.productAdapter = new ProductCursorAdapter(this, null, 0);

		this.listView = findViewById(android.R.id.list);
		this.listView.setAdapter(productAdapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Rows whose view is disabled do not respond to taps.
				if (!v.isEnabled())
					return;
				Intent intent = new Intent(ProductsActivity.this, PhotoListActivity.class);
				// The adapter id is the product's _id. GOTONEXT makes a product without photos go
				// straight to PhotoActivity.
				Uri u = Uri.withAppendedPath(ProductsContract.ITEM_URI_BASE, String.valueOf(id));
				intent.setData(u);
				intent.putExtra(ProgressField.GOTONEXT.name(), true);
				startActivity(intent);
				finish();
			}
		});

		final FloatingActionButton fab = findViewById(R.id.fab_send);
		fab.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				ConfirmDialogFragment newDialog = ConfirmDialogFragment.newStringMessageDialog(0, getString(R.string.dialog_sendall_msg), R.string.button_ok, R.string.button_cancel, true);
				newDialog.show(getSupportFragmentManager(), "sendall_fragment");
			}
		});


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_products, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Detect fast double clicks
		long curClickTime = System.currentTimeMillis();
		// Same one-second debounce as in the photo grid: a click within 1000 ms of the last one is
		// ignored.
		if ((curClickTime - lastClickTime) < 1000) {
			lastClickTime = curClickTime;
			return true;
		}
		lastClickTime = curClickTime;

		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.new_product) {
			Intent intent = new Intent(ProductsActivity.this, DecoderActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			return true;
		}

		return false;
	}

	/**
	 * On pause we don't listen to messages anymore.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is null only if onPause runs before the first onResume.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * On resume we listen to messages.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (receiver == null) {
			receiver = new ProductsActivity.ProgressReceiver();
		}
		// Only broadcasts with this action and the product item MIME type reach the receiver.
		IntentFilter filter = new IntentFilter("ch.icare.smartpics.UploadProgress");
		try {
			filter.addDataType("vnd.android.cursor.item/vnd.ch.icare.smartpics.products");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// A malformed MIME type is only logged, and the receiver is registered anyway.
			e.printStackTrace();
		}
		registerReceiver(receiver, filter);
	}

	private class ProgressReceiver extends BroadcastReceiver {
		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent
		 * broadcast.
		 * @param context   The Context in which the receiver is running.
		 * @param intent    The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals("ch.icare.smartpics.UploadProgress")) {
				return;
			}
			Uri productUri = intent.getData();
			boolean hasError = intent.getBooleanExtra(ProgressField.ERROR.name(), false);
			int progress = intent.getIntExtra(ProgressField.COUNT.name(), 0);
			int total = intent.getIntExtra(ProgressField.TOTAL.name(), 0);

			// Without a total or an error there is nothing to show.
			if (total == 0 && !hasError)
				return;
			// Only rows currently on screen are checked; rows scrolled out of view are not touched
			// here.
			int startPos = listView.getFirstVisiblePosition();
			for (int i = startPos; i <= listView.getLastVisiblePosition(); i++) {
				// The row id is compared with the product id parsed from the last segment of the
				// broadcast URI.
				if (listView.getItemIdAtPosition(i) == Long.parseLong(productUri.getLastPathSegment())) {
					// Child views are indexed from the first visible row, hence the offset.
					View v = listView.getChildAt(i - startPos);
					// Rebinds the row through the adapter, then sets the text on the view it
					// returns.
					v = listView.getAdapter().getView(i, v, listView);
					TextView textView = v.findViewById(R.id.textView_msg);
					if (hasError) {
						textView.setText(R.string.error);
					} else {
						// Shows the photo being sent, one past those done, capped at the total:
						// progress 2 of 5 shows 3/5, and progress 5 shows 5/5.
						int val = progress >= total ? total : progress + 1;
						textView.setText(getString(R.string.progress, val, total));
					}
				}
			}
		}
	}
}
