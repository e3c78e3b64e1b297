/*
 * Shows the photos of one product in a swipeable pager, one full-size image per page, and lets the
 * user delete the current photo or return to the grid. The product comes from the intent data URI.
 * A cursor loader queries that product's photos in id order and hands each result to the pager
 * adapter, which builds one fragment per row. The page index is kept in currentPosition and copied
 * into the "extra_image" extra, so a later onCreate reading the same intent starts on that page.
 * Deleting needs a confirm dialog, whose positive answer removes the current row and its files.
 */
package ch.icare.smartpics.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.icare.smartpics.R;
import ch.icare.smartpics.activities.elements.BitmapMemoryCache;
import ch.icare.smartpics.activities.elements.ConfirmDialogFragment;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;
import ch.icare.smartpics.activities.elements.ExtendedViewPager;
import ch.icare.smartpics.activities.elements.OnDialogClickListener;
import ch.icare.smartpics.activities.elements.PhotoDetailFragment;
import ch.icare.smartpics.activities.tasks.BitmapLoadTask;
import ch.icare.smartpics.db.PhotosContract;
import ch.icare.smartpics.util.AppUtils.ProgressField;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

public class PhotoDetailActivity extends SecureActivity implements LoaderManager.LoaderCallbacks<Cursor>, OnDialogClickListener, ExtendedViewPager.PageChangeListener {

	/**
	 * Bitmap cache created in onCreate and passed to every BitmapLoadTask that loadImage starts.
	 */
	private BitmapMemoryCache imageLoader;
	private ExtendedViewPager viewPager;
	private PhotoPagerAdapter pagerAdapter;
	/**
	 * Last cursor delivered by the loader; onDialogClick reads the current row from it, and
	 * onLoaderReset clears it so a cursor being closed is not read.
	 */
	private Cursor cursor;
	/**
	 * Index of the shown page; onLoadFinished treats -1 as "the last page".
	 */
	public int currentPosition = 0;
	private static final String[] PROJECTION = {"_id", "filename", "created_at"};

	/**
	 * Builds a PhotoDetailFragment on demand from the cursor row at each page position; until a
	 * cursor is swapped in there are no pages.
	 */
	public static class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		private Cursor cursor;

		public PhotoPagerAdapter(FragmentManager fragmentManager, Cursor cursor) {
			super(fragmentManager);
			this.cursor = cursor;
		}

		@Override
		public int getCount() {
			return cursor == null ? 0 : cursor.getCount();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The cast requires the pager to be an ExtendedViewPager; it records the visible
			// fragment there, and super is not called.
			ExtendedViewPager pager = (ExtendedViewPager) container;
			pager.currentFragment = (PhotoDetailFragment) object;
		}

		@Override
		public Fragment getItem(int position) {
			// An out-of-range position makes moveToPosition return false, so no fragment is built.
			if (cursor == null || !cursor.moveToPosition(position))
				return null;
			String filename = cursor.getString(cursor.getColumnIndex("filename"));
			String photoID = cursor.getString(cursor.getColumnIndex("_id"));
			return PhotoDetailFragment.newInstance(filename, photoID);
		}

		// Always report the page as changed so that the pages are recreated when the data changes
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * The previous cursor is only replaced, not closed, because the loader that produced it
		 * owns it.
		 */
		public void swapCursor(Cursor cursor) {
			this.cursor = cursor;
			notifyDataSetChanged();
		}
	}

	/**
	 * Reopens the grid for the same product with GOTOPREV set; if the product has no photos left,
	 * the grid activity then deletes it and moves on to the product list. The slide animation runs
	 * right, the reverse of moving forward.
	 */
	private void goBackToList() {

		Intent intent = new Intent(PhotoDetailActivity.this, PhotoListActivity.class);
		intent.putExtra(ProgressField.GOTOPREV.name(), true);
		intent.setData(getIntent().getData());
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		finish();

	}

	/**
	 * Clears the view first so a reused PhotoView does not show the previous photo while the task
	 * loads the new one.
	 */
	public void loadImage(String filename, PhotoView photoView) {
		photoView.setImageBitmap(null);
		BitmapLoadTask task = new BitmapLoadTask(this, imageLoader, photoView, filename, true);
		task.execute();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The last path segment of the product URI is its id; the query and order (_id ASC) match
		// the grid's, so a grid position passed as "extra_image" selects the same photo here.
		Uri productUri = getIntent().getData();
		return new CursorLoader(this, PhotosContract.CONTENT_URI, PROJECTION, "product_id=?", new String[] { productUri.getLastPathSegment() }, "_id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A cursor that is already closed cannot be bound, so the result is ignored.
		if (data.isClosed())
			return;
		// An empty result, for example after deleting the last photo, returns to the grid; the
		// code still goes on to swap in the empty cursor.
		if (!data.moveToFirst()) {
			goBackToList();
			finish();
		}
		this.cursor = data;
		pagerAdapter.swapCursor(data);
		// -1 selects the last page: with 4 photos the position becomes 3.
		if (currentPosition == -1)
			currentPosition = pagerAdapter.getCount() - 1;
		viewPager.setCurrentItem(currentPosition, true);
		// Reruns onPrepareOptionsMenu so the "n of m" counter reflects the new count.
		invalidateOptionsMenu();

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		cursor = null;
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
	}

	/**
	 * Stores the page and writes it back into the launching intent as "extra_image".
	 */
	public void setCurrentPosition(int position) {
		if (position == -1)
			currentPosition = 0;
		currentPosition = position;
		getIntent().putExtra("extra_image", position);
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentPosition(position);
		// Refreshes the counter for the newly selected page.
		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// goBackToList already finishes this activity before the default back handling runs.
		goBackToList();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoaderManager.getInstance(this).initLoader(0, null, this);

		// init the content view
		setContentView(R.layout.pager_imagedetail);

		imageLoader = new BitmapMemoryCache(this);

		// Starts with a null cursor, so the pager is empty until onLoadFinished swaps one in.
		this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), null);
		this.viewPager = findViewById(R.id.viewpager_photodetails);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// Opens on the position chosen in the grid, or on the first photo if none was given.
		setCurrentPosition(getIntent().getIntExtra("extra_image", 0));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The counter lives in the custom action bar view and is null until onCreateOptionsMenu
		// has inflated it. Page index 0 of 5 photos passes 1 and 5 to the "keep" string.
		TextView tv = findViewById(R.id.textView_keep);
		if (tv != null) {
			tv.setText(getString(R.string.keep, currentPosition + 1, pagerAdapter.getCount()));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Update the action bar with the buttons to close the view and to delete this photo.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Get ActionBar and set the custom view with its done and discard buttons.
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);

		@SuppressLint("InflateParams") View viewActionBar = LayoutInflater.from(this).inflate(R.layout.actionbar_custom_photodetail, null);
		bar.setCustomView(viewActionBar);
		bar.setDisplayShowCustomEnabled(true);
		// Assumes the action bar is a Toolbar; zero insets let the custom view span the full
		// width.
		final Toolbar parent = (Toolbar) viewActionBar.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		final View done = viewActionBar.findViewById(R.id.actionbar_done);
		done.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Close the activity
				goBackToList();
				finish();
			}
		});

		final View discard = viewActionBar.findViewById(R.id.actionbar_discard);
		discard.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				// The answer comes back through onDialogClick with the tag "delete_dialog".
				ConfirmDialogFragment newDialog = ConfirmDialogFragment.newResourceDialog(0, R.string.dialog_delete_msg, R.string.button_delete, R.string.button_cancel, true);
				newDialog.show(getSupportFragmentManager(), "delete_dialog");
			}

		});

		// Set custom title in order to center it in the custom layout
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		// Sets the view again with MATCH_PARENT params so the custom layout fills the whole bar.
		bar.setCustomView(viewActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		return true;
	}

	@Override
	public void onDialogClick(String tag, boolean cancel, int which) {
		if ("delete_dialog".equals(tag) && which == Dialog.BUTTON_POSITIVE) {
			// Uses the row of the visible page; nothing is deleted when there is no cursor or the
			// position is out of range.
			if (cursor != null && cursor.moveToPosition(currentPosition)) {
				String photoID = cursor.getString(cursor.getColumnIndex("_id"));
				String filename = cursor.getString(cursor.getColumnIndex("filename"));
				// Removes the provider row by id, then the photo file and its ".tmb" thumbnail;
				// the results of File.delete are not checked.
				this.getContentResolver().delete(Uri.withAppendedPath(PhotosContract.CONTENT_URI, photoID), null, null);
				(new File(filename)).delete();
				(new File(filename + ".tmb")).delete();
			}
		}
	}

}
