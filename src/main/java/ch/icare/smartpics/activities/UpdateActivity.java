package ch.icare.smartpics.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.icare.smartpics.R;
import ch.icare.smartpics.UpdateService;
import ch.icare.smartpics.activities.elements.ConfirmDialogFragment;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;
import ch.icare.smartpics.activities.elements.OnDialogClickListener;
import ch.icare.smartpics.activities.elements.ProgressFragment;
import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.AppUtils.AppState;
import ch.icare.smartpics.util.AppUtils.FileKind;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.smartpics.util.AppUtils.ProgressField;
import ch.icare.smartpics.util.AppUtils.Endpoint;
import ch.icare.smartpics.util.AppUtils.ServerField;
import ch.icare.smartpics.util.AppUtils.UpdateError;
import ch.icare.smartpics.util.AppUtils.UpdateStage;
import ch.icare.smartpics.util.AppUtils.UpdateType;
import ch.icare.smartpics.util.UpdateProgress;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Offers an incremental and/or full update, binds to UpdateService only while resumed and follows
 * its progress through local broadcasts on "intent_update". The service is also started with
 * startService, so it keeps running across unbinds.
 */
public class UpdateActivity extends AppCompatActivity implements OnDialogClickListener, ResultCallback {

	// update variables
	private UpdateType updateType;
	private long lastUpdateId;
	private long nextIncUpdateId;
	private int totalIncSize, fullUpdateSize, nextIncUpdateSize;
	private int filesAmount;
	private boolean incremental;
	private long cellMaxSize;

	// status variables
	private boolean bound        = false,
	                updating     = false,
	                clickPending,
	                finished     = false,
	                finishOnConnect = false;
	private UpdateService updateService;
	private int           currentFile    = 1;

	// The cache directory chosen for the update files
	private String storagePath;

	// UI components

	private Button      incButton, fullButton;
	private TextView    incInfo, fullInfo;
	private ProgressBar incProgressBar, fullProgressBar;
	private View        incLayout, fullLayout;


	// Binding to Service
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			UpdateService.LocalBinder binder = (UpdateService.LocalBinder) service;
			updateService = binder.getService();
			// Any stage other than WAITING or FINISHED means an update is already running, for
			// example after the activity was recreated. The updating flag and the mode are then
			// restored from the service instead of a button click.
			if (updateService.status != UpdateStage.WAITING && updateService.status != UpdateStage.FINISHED) {
				updating = true;
				if (updateService.updateMode == FileKind.INC) {
					incremental = true;
				}
			}
			// Leave only if the session expired, no update runs and no result dialog is pending.
			// finishOnConnect keeps onPause from refreshing the last activity for this closing
			// pass.
			if (!AppUtils.isSessionActive(UpdateActivity.this) && !finished && !updating) {
				finishOnConnect = true;
				finish();
			} else {
				AppUtils.updateLastActivity(UpdateActivity.this);
			}
			updateLayout();
			updateButtons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	@Override // implements OnDialogClickListener
	public void onDialogClick(final String tag, final boolean cancel,
							  final int buttonNum) {
		clickPending = false;
		// Local state is reset at once, without waiting for the service's FINISHED broadcast. If
		// the service is not connected, only the local flags change.
		if (tag.equals("update_abort_fragment")) {
			if (buttonNum == Dialog.BUTTON_POSITIVE) {
				// Read here, since onPause clears the field while the thread may still start.
				final UpdateService service = updateService;
				if (service != null) {

					// cancel running update.
					Thread t = new Thread() {
						@Override
						public void run() {
							service.cancel();
						}
					};
					t.start();
				}

				updating = false;
				finished = false;
				// no longer block
				getWindow().clearFlags(
						android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} else if (tag.equals("update_success_fragment")) {
			// Done: continue loading
			ProgressFragment f = ProgressFragment.newInstanceWithTitle(
					Endpoint.CATGETLOCKEDPRODUCTS, getString(R.string.dialog_recent_products_title), false, getString(R.string.dialog_wait_msg), "1");
			// fire task in fragment
			f.show(getSupportFragmentManager(), "get_locked_products_fragment");
		}
	}

	/**
	 * The result pair is ignored: the state always becomes PWDSET and ProductsActivity is started.
	 * onBackPressed also calls this directly with an empty pair.
	 */
	@Override // implements ResultCallback
	public void onResult(Pair<String, Exception> result) {
		// remove progress dialog
		AppUtils.removeFragment(UpdateActivity.this, "get_locked_products_fragment");
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(UpdateActivity.this);

		// set state to PWDSET
		SharedPreferences.Editor edit = pref.edit();
		// The state is stored as an enum ordinal, so reordering AppState changes what stored
		// values mean.
		edit.putInt(PrefKey.STATE.name(), AppState.PWDSET.ordinal());
		edit.apply();



		// Go to Products
		Intent intent = new Intent(UpdateActivity.this, ProductsActivity.class);
		intent.putExtra(ProgressField.GOTONEXT.name(), true);
		startActivity(intent);
		overridePendingTransition(0, android.R.anim.fade_out);
		finish();
	}

	@Override // implements ResultCallback
	public void onFinished() {
		// nothing to do here
	}

	@Override
	public void onBackPressed() {
		// While updating, back asks to confirm an abort instead of leaving. The answer arrives in
		// onDialogClick under "update_abort_fragment".
		if (updating) {
			ConfirmDialogFragment frag = ConfirmDialogFragment
					.newResourceDialog(R.string.dialog_abort_title,
							R.string.dialog_switchoffline_msg,
							R.string.button_ok, R.string.button_cancel,
							true);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(frag, "update_abort_fragment");
			transaction.commit();

		} else {
			// User is leaving the activity, continue with
			// ProductsActivity

			boolean status = AppUtils.isCatalogReady(this);
			if (status) {
				ProgressFragment f = ProgressFragment.newInstanceCancelable(
						Endpoint.CATGETLOCKEDPRODUCTS, false,
						getString(R.string.dialog_wait_msg), "1");
				f.show(getSupportFragmentManager(), "get_locked_products_fragment");
			} else {
				// Catalog not ready: skip loading locked products and go straight on.
				onResult(new Pair<>(null, null));
			}
		}
	}


	@Override // inherits AppCompatActivity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// view
		setContentView(R.layout.activity_update);

		// update parameters passed by the caller
		Intent i = getIntent();
		// A missing extra defaults to FULL. Any status other than the FULL code offers both
		// options.
		int status = i.getIntExtra(ServerField.UPDATESTATUS.name(), UpdateType.FULL.code);
		updateType = status == UpdateType.FULL.code ? UpdateType.FULL : UpdateType.FULLORINC;
		lastUpdateId = i.getLongExtra(ServerField.LASTUPDATEID.name(), 1L);
		nextIncUpdateId = i.getLongExtra(ServerField.NEXTINCUPDATEID.name(),
				1L);
		fullUpdateSize = i.getIntExtra(ServerField.FULLUPDATESIZE.name(), 0);
		totalIncSize = i.getIntExtra(ServerField.TOTALINCSIZE.name(), 0);
		nextIncUpdateSize = i
				.getIntExtra(ServerField.NEXTINCUPDATESIZE.name(), 0);
		filesAmount = i.getIntExtra(ServerField.FILESAMOUNT.name(), 1);
		// cellMaxSize is compared directly with the update size in isNetworkAllowed, so it must
		// share that unit.
		cellMaxSize = i.getLongExtra(ServerField.UPDATECELLMAXSIZE.name(), 2048L);

		// Park update buttons
		incButton = (Button) findViewById(R.id.button_incupdate);
		incButton.setOnClickListener(clickListener);

		fullButton = (Button) findViewById(R.id.button_fullupdate);
		fullButton.setOnClickListener(clickListener);

		// Park update button texts
		incInfo = (TextView) findViewById(R.id.textView_incinfo);
		fullInfo = (TextView) findViewById(R.id.textView_fullinfo);

		// Park update progress bars
		incProgressBar = (ProgressBar) findViewById(R.id.progressBar_inc);
		fullProgressBar = (ProgressBar) findViewById(R.id.progressBar_full);
		fullProgressBar.setMax(100);

		// Layouts
		incLayout = findViewById(R.id.layout_incupdate);
		fullLayout = findViewById(R.id.layout_fullupdate);
		// Before the service connects this shows the choice layout. onServiceConnected revises it
		// if an update is running.
		updateLayout();

		// Register to local broadcast manager
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(receiver, new IntentFilter("intent_update"));
	}

	@Override // inherits AppCompatActivity
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(receiver);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Skipped when finish() came from an expired session on connect.
		if (!finishOnConnect) {
			AppUtils.updateLastActivity(this);
		}
		if (bound) {
			// Unbinding does not stop the started service. onResume binds again and
			// onServiceConnected restores the state.
			unbindService(serviceConnection);
			bound = false;
			updateService = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset so a later pause refreshes the last activity again.
		finishOnConnect = false;

		// Update information
		updateInfoTexts(filesAmount);

		// bind to service
		Intent i = new Intent(this, UpdateService.class);
		bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		// Records the bind request so onPause unbinds it. updateService stays null until
		// onServiceConnected runs.
		bound = true;
	}

	/**
	 * Starts the {@link UpdateService}, sets default, etc.
	 */
	private void startUpdateService() {
		// block screen
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// set capability to updating
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		// Stored before the service starts, as an ordinal like in onResult.
		edit.putInt(PrefKey.STATE.name(), AppState.UPDATING.ordinal());
		edit.apply();

		clickPending = false;
		updating = true;
		updateButtons();
		updateLayout();
		// Indeterminate until the first progress broadcast arrives.
		updateProgressBar(-1);

		// pass the server's reply data to the service
		Intent serviceIntent = new Intent(this, UpdateService.class);

		serviceIntent.putExtra(ProgressField.STORAGEPATH.name(), storagePath);
		serviceIntent.putExtra(ServerField.LASTUPDATEID.name(), lastUpdateId);
		// Starts at 1. An ENDING broadcast advances it, so a restart continues at the recorded
		// file.
		serviceIntent
				.putExtra(ProgressField.CURRENTFILE.name(), currentFile);

		if (incremental) {
			serviceIntent.putExtra(ProgressField.UPDATEMODE.name(),
					FileKind.INC.name());
			serviceIntent.putExtra(ServerField.TOTALINCSIZE.name(),
					totalIncSize);
			serviceIntent.putExtra(ServerField.NEXTINCUPDATEID.name(),
					nextIncUpdateId);
			serviceIntent.putExtra(ServerField.NEXTINCUPDATESIZE.name(),
					nextIncUpdateSize);
			serviceIntent
					.putExtra(ServerField.FILESAMOUNT.name(), filesAmount);
		} else {
			serviceIntent.putExtra(ProgressField.UPDATEMODE.name(),
					FileKind.FULL.name());
			serviceIntent.putExtra(ServerField.FULLUPDATESIZE.name(),
					fullUpdateSize);
			// A full update is always a single file.
			serviceIntent.putExtra(ServerField.FILESAMOUNT.name(), 1);
		}
		// start service
		startService(serviceIntent);
	}

	/**
	 * Returns available kB on given path.
	 */
	private long availableSpaceKb(String path) {
		@SuppressWarnings("deprecation")
		StatFs stat = new StatFs(path);
		long availableBlocks, blockSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			availableBlocks = stat.getAvailableBlocksLong();
			blockSize = stat.getBlockSizeLong();
		} else {
			availableBlocks = stat.getAvailableBlocks();
			@SuppressWarnings("deprecation")
			long bs = stat.getBlockSize();
			blockSize = bs;
		}

		// answer in kB
		return (availableBlocks * blockSize) / 1024;
	}

	/**
	 * Retrieves available space (internal or external) and returns the correct
	 * location for cache, or <strong>null</strong> if not enough space
	 * available for update.
	 */
	private String chooseCacheDir(long updateSize) {
		// internal cache
		// estimate: the update file plus 5x its size unzipped
		// if external storage is used instead: the cache must still hold 5x
		// the file size minus the db size
		File dbFile = getDatabasePath("nppcat.db");
		long dbSize = dbFile.length() / 1024;
		double avail_kb = availableSpaceKb(getCacheDir().getPath());
		double extracted = 5.0 * updateSize;
		double estimated = updateSize + extracted;
		if (avail_kb >= estimated) {
			return getCacheDir().getPath() + "/";

			// external storage
		} else if (isExternalStorageMounted() && availableSpaceKb(Environment.getExternalStorageDirectory()
					.getPath()) >= estimated && avail_kb >= (extracted - dbSize)) {
			return getExternalFilesDir(null) + "/cache/";
		}
		// Not enough space
		return null;
	}

	/**
	 * Fires actual update process.
	 */
	private void startUpdate() {
		// reset finished flag
		finished = false;

		// Get update parameters
		long updateSize = incremental ? totalIncSize
				: fullUpdateSize;

		// check if there is enough space to download update file(s)
		storagePath = chooseCacheDir(updateSize);
		// clickPending stays set until onDialogClick runs for the shown dialog, which blocks
		// further button clicks.
		if (storagePath == null) {
			ConfirmDialogFragment popup = ConfirmDialogFragment.newResourceDialog(0,
					R.string.dialog_notenoughspace_title,
					R.string.button_ok, 0, true);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(popup, "not_enough_space_fragment");
			transaction.commit();

		// allowed to update on the current connection?
		} else if (isNetworkAllowed()) {
			startUpdateService();
		} else {
			ConfirmDialogFragment popup = ConfirmDialogFragment.newResourceDialog(0,
					R.string.dialog_connunsuited_title,
					R.string.button_ok, 0, true);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(popup, "connection_unsuited_fragment");
			transaction.commit();
		}
	}

	private boolean isOnWifi() {
		ConnectivityManager cm = (ConnectivityManager) UpdateActivity
				.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null
				&& activeNetwork.isConnected()
				&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Returns wheter we want to update on wifi or if it's fine to do it on
	 * mobile network.<br>
	 */
	private boolean isNetworkAllowed() {
		long updateSize = incremental ? totalIncSize : fullUpdateSize;
		// wifi or mobile network?
		return updateSize < cellMaxSize || isOnWifi();
	}

	/**
	 * Returns whether SD-card is writable.
	 */
	private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Formats given {@link Long} number with grouping separators.
	 */
	private static String formatSize(long size) {
		// Uses the default locale, e.g. 1234567 becomes "1,234,567" in English locales.
		NumberFormat format = new DecimalFormat();
		format.setGroupingUsed(true);
		return format.format(size);
	}

	/**
	 * Assigns update info-texts to the update buttons. (e.g. Update (10 files),
	 * etc)
	 */
	private void updateInfoTexts(int filesAmount) {
		// The plural form follows filesAmount. The full update always uses quantity 1.
		incInfo.setText(getResources()
				.getQuantityString(R.plurals.update_info, filesAmount,
						filesAmount, formatSize(totalIncSize)));
		fullInfo.setText(getResources()
				.getQuantityString(R.plurals.update_info, 1, 1,
						formatSize(fullUpdateSize)));
	}

	/**
	 * Checks state flags and shows the incremental / full Update layout.
	 */
	private void updateLayout() {
		if (updating) {
			if (incremental) {
				// Show incremental update
				fullLayout.setVisibility(View.GONE);
				incLayout.setVisibility(View.VISIBLE);
			} else {
				// Show full update
				fullLayout.setVisibility(View.VISIBLE);
				incLayout.setVisibility(View.GONE);
			}
		} else {
			// With no update running, the incremental option is hidden when only a full update is
			// offered.
			incLayout.setVisibility(updateType == UpdateType.FULL ? View.GONE : View.VISIBLE);
			// Show both updates
			fullLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets incremental or full progressbar progress.
	 */
	private void updateProgressBar(int progress) {
		// The bar follows the incremental flag, so that flag must be set before any progress call.
		ProgressBar bar = incremental ? incProgressBar : fullProgressBar;
		// progress may be -1 (=indeterminate)
		if (progress < 0) {
			bar.setIndeterminate(true);
		} else {
			bar.setIndeterminate(false);
			bar.setProgress(progress);
		}
	}

	/**
	 * Assings a update progress text to the incremental or full text button.
	 */
	private void updateProgressText(AppUtils.UpdateStage stage, int left, int total) {
		TextView text = incremental ? incInfo : fullInfo;
		text.setText(getString(stage == UpdateStage.DOWNLOADING ? R.string.download_progress
				: R.string.update_progress, left, total));
	}

	private void updateButtons() {
		// While updating only the running mode's button is disabled.
		if (updating) {
			if (incremental) {
				incButton.setEnabled(false);
			} else {
				fullButton.setEnabled(false);
			}
		} else {
			incButton.setEnabled(true);
			fullButton.setEnabled(true);
		}
	}

	private final DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onSafeClick(View view) {
			// prevent double-click, while waiting for a dialog's reply
			if (clickPending) {
				return;
			}
			clickPending = true;

			// incremental button chosen, otherwise full update
			incremental = view.getId() == R.id.button_incupdate;
			startUpdate();
		}
	};

	/**
	 * Handler for {@link Intent}s send by {@link UpdateService}.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdateProgress record = intent.getParcelableExtra(ProgressField.UPDATESTATE
					.name());
			// ainit/default state is ignored
			if (record == null || record.stage == null) {
				return;
			}
			// file download progress
			switch (record.stage) {
				case STARTING:
					// indeterminate until the download reports progress
					updateProgressBar(-1);
					// STARTING shows record.fileAmount as the total, while the later stages use
					// filesAmount.
					updateProgressText(UpdateStage.DOWNLOADING, record.currentFile, record.fileAmount);
					break;

				case DOWNLOADING:
					// progress is used directly as the bar value. The full bar's maximum is
					// 100.
					updateProgressBar(record.progress);
					updateProgressText(record.stage,
							record.currentFile, filesAmount);
					break;

				case PROCESSING:
					updateProgressBar(-1);
					updateProgressText(record.stage,
							record.currentFile, filesAmount);
					break;

				case EXTRACTING:
					updateProgressBar(record.progress);
					updateProgressText(record.stage, record.currentFile, filesAmount);
					break;

				case ENDING:
					// one file done: remember the next one
					currentFile = record.currentFile;
					nextIncUpdateId = record.nextIncUpdateId;
					nextIncUpdateSize = record.nextIncUpdateSize;
					updateProgressBar(-1);  // = indeterminate
					break;

				case FINISHED:
					// set finished! show dialog conform error
					updating = false;
					updateProgressBar(0);

					// no longer block
					getWindow().clearFlags(
							android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					// remove ongoing abort dialog (if any)
					AppUtils.removeFragment(UpdateActivity.this, "update_abort_fragment");

					// NONE and UPDATEEND both count as success.
					if (record.error != UpdateError.NONE
							&& record.error != UpdateError.UPDATEEND) {
						// A user abort leaves finished false and shows no dialog.
						if (record.error == UpdateError.ABORTED) {
							// Do not show dialog: update aborted.
							// updateinfo remains
							updateButtons();
							updateInfoTexts(filesAmount);
							updateLayout();
							break;
						}

						// Abort not triggered manually: general error
						finished = true;
						updateButtons();
						updateInfoTexts(filesAmount);
						updateLayout();
						ConfirmDialogFragment consumationPopup;

						switch (record.error) {
							case NETWORK:
								consumationPopup = ConfirmDialogFragment.newStringMessageDialog(
										R.string.dialog_failed_title,
										getString(R.string.update_failure_network),
										R.string.button_ok, 0, true);
								break;

							case CORRUPTED:
								consumationPopup = ConfirmDialogFragment.newStringMessageDialog(
										R.string.dialog_failed_title,
										getString(R.string.update_failure_corrupted),
										R.string.button_ok, 0, true);
								break;

							case SPACE:
								consumationPopup = ConfirmDialogFragment.newStringMessageDialog(
										R.string.dialog_failed_title,
										getString(R.string.update_failure_space),
										R.string.button_ok, 0, true);
								break;

							case DB:
								consumationPopup = ConfirmDialogFragment.newStringMessageDialog(
										R.string.dialog_failed_title,
										getString(R.string.update_failure_db),
										R.string.button_ok, 0, true);
								break;

							case REMOTE:
								consumationPopup = ConfirmDialogFragment.newStringMessageDialog(
										R.string.dialog_failed_title,
										getString(R.string.error),
										R.string.button_ok, 0, true);
								break;

							default:
								consumationPopup = ConfirmDialogFragment.newStringMessageDialog(
										R.string.dialog_failed_title,
										getString(R.string.unknown),
										R.string.button_ok, 0, true);
								break;
						}

						// show dialogfragment
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.add(consumationPopup,
								"update_error_fragment");
						transaction.commit();

					} else {
						// The success dialog's OK is handled in onDialogClick under
						// "update_success_fragment", which loads locked products and then leaves.
						finished = true;
						// Update finished, success! show dialog conform success
						ConfirmDialogFragment infopanel = ConfirmDialogFragment
								.newStringMessageDialog(
										0,
										getString(R.string.dialog_completed_title),
										R.string.button_ok, 0, true);
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction
								.add(infopanel, "update_success_fragment");
						transaction.commit();
					}
					break;
				default:
					break;
			}
		}
	};
}
