package ch.icare.smartpics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import ch.icare.smartpics.db.PhotosContract;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UploadService extends Service {

	/** active Looper. */
	private Looper looper;

	/** active Handler. */
	private UploadHandler handler;

	/** upload queue. */
	private List<Uri> pendingUris;

	private class ProductUpload {
		private final String[] productColumns = {
			"_id",
			"code",
			"type",
			"done",
			"flow",
			"reason",
			"checkmode",
			"bypass"
		};

		private final String[] photoColumns = {
			"_id",
			"filename",
			"product_id",
			"completion",
			"sent",
		};

		/** Uri of the target Product. (PK). */
		Uri productUri;

		/** ID of the target Product. (PK). */
		String productId;

		/** Count of uploaded Photos in db. */
		int sentCount = 0;

		/** EAN barcode of this Product. */
		String ean;

		/** @see AppUtils.BarcodeType. */
		AppUtils.BarcodeType productType;

		/** reason code of this Product. */
		String reason;

		/** flow code of this Product. */
		String flow;

		/** current flowid of this Product. */
		String flowId;

		/** @see AppUtils.ConnectivityMode. */
		AppUtils.ConnectivityMode checkMode;

		/** @see AppUtils.YesNo. */
		AppUtils.YesNo bypassMode;

		/** Photo files to upload. */
		List<PhotoUpload> photos = new ArrayList<PhotoUpload>(8);

		/**
		 * Constructor.
		 * @param productUri
		 */
		public ProductUpload(Uri productUri) {
			this.productUri = productUri;
		}

		/**
		 * Add a PhotoUpload to this ProductUpload and link it back.
		 * @param photo
		 */
		private void addPhoto(PhotoUpload photo) {
			photos.add(photo);
			photo.product = this;
		}

		/**
		 * Release photos of this product.
		 * @param flush if true photo files and rows are deleted.
		 */
		private void releasePhotos(boolean flush) {
			if (flush) {
				for (PhotoUpload photo : photos) {
					photo.discard();
				}
			}

			// After this the photo list is null, so no photo operation may follow on this
			// ProductUpload.
			photos = null;
		}

		/**
		 * Send a progress intent on Photo completion.
		 */
		private void broadcastProgress() {
			UploadService.this.sendBroadcast(
				new Intent("ch.icare.smartpics.UploadProgress")
					.setData(Uri.withAppendedPath(ProductsContract.CONTENT_URI, productId))
					.putExtra(AppUtils.ProgressField.TOTAL.name(), photos.size())
					.putExtra(AppUtils.ProgressField.COUNT.name(), sentCount)
			);
		}

		/**
		 * Delete a Product and, if flush is set, all Photos for it.
		 * @return true if ok.
		 */
		public boolean deleteProduct(boolean flush) {
			boolean ok = true;

			if (flush) {
				releasePhotos(true);
			}

			// Success means exactly one row was deleted.
			ok = UploadService.this.getContentResolver().delete(productUri, null, null) == 1;

			return ok;
		}

		/**
		 * Discards Photos with a missing file from the upload queue.
		 * @return count of discarded Photos
		 */
		public int discardUnavailablePhotos() {
			ArrayList<PhotoUpload> discarded = new ArrayList<PhotoUpload>();

			// if storage is unavailable, ignore potentially missing files
			for (PhotoUpload photo : photos) {
				// While storage is unmounted no file can be seen, so nothing is discarded rather
				// than every photo.
				if (AppUtils.isStorageMounted() && !photo.fileExists()) {
					// Keeps photos.size() - sentCount equal to the number of unsent photos once
					// this photo leaves the list.
					if (photo.sent == 1) {
						sentCount--;
					}
					discarded.add(photo);
					photo.discard();
				}
			}

			photos.removeAll(discarded);
			return discarded.size();
		}

		/**
		 * Issues a HTTP request for a new product flow.
		 */
		public void startFlow() throws Exception {
			List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();

			form.add(new BasicNameValuePair(AppUtils.RequestParam.PIC_TN.key, flow));
			form.add(new BasicNameValuePair(AppUtils.RequestParam.PIC_BC.key, ean));
			form.add(new BasicNameValuePair(AppUtils.RequestParam.PIC_CODETYPE.key, productType.name()));
			form.add(new BasicNameValuePair(AppUtils.RequestParam.PIC_R.key, reason));
			// Announces only the photos still to send, for example 5 photos with 2 sent gives 2
			// versus 3.
			form.add(new BasicNameValuePair(AppUtils.RequestParam.PIC_A.key, "" + (photos.size() - sentCount)));
			form.add(new BasicNameValuePair(AppUtils.RequestParam.PIC_CHECKMODE.key, "" + checkMode.code));
			form.add(new BasicNameValuePair(AppUtils.RequestParam.PIC_BYPASS.key, "" + bypassMode.code));

			HttpResponse response = httpClient.execute(
				AppUtils.buildRequest(
					AppUtils.Endpoint.STARTFLOW.buildUrl(),
					null,
					new UrlEncodedFormEntity(form, "UTF-8"),
					UploadService.this.getApplicationContext()
				),
				AppUtils.createAuthContext()
			);

			// The response body is only read for status codes below 400.
			if (response.getStatusLine().getStatusCode() >= 400) {
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Flowstart request Http response error " + response.getStatusLine().toString());
			} else {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				reader.close();

				String json = sb.toString();

				JSONObject rootObj = new JSONObject(json);
				boolean status = rootObj.getBoolean(AppUtils.ServerField.RESULT.key);

				// On success the flow is set to RESTART both in the row and in memory. The
				// returned flowId is sent in every chunk header of this attempt.
				if (status == true) {
					// replace flow by new value
					ContentValues values = new ContentValues();

					values.put("flow", "RESTART");
					UploadService.this.getContentResolver().update(productUri, values, null, null);

					flow = "RESTART";
					flowId = rootObj.getString(AppUtils.ServerField.FLOW_ID.key);
				} else {
					throw new Exception("Flowstart request failure");
				}
			}
		}

		/**
		 * loads product from db into this.
		 * @return
		 */
		public boolean loadProduct() {
			boolean ok = true;
			Cursor cursor = UploadService.this.getContentResolver().query(
				productUri, productColumns, null, null,
				"_id ASC"
			);

			if (cursor != null && cursor.moveToFirst()) {
				productId = cursor.getString(cursor.getColumnIndex("_id"));
				ean = cursor.getString(cursor.getColumnIndex("code"));
				reason = cursor.getString(cursor.getColumnIndex("reason"));
				flow = cursor.getString(cursor.getColumnIndex("flow"));
				// The stored type must match a BarcodeType constant name exactly, or valueOf
				// throws.
				productType = AppUtils.BarcodeType.valueOf(cursor.getString(
					cursor.getColumnIndex("type")
				));
				// checkmode and bypass are stored as enum ordinals. Reordering those constants
				// changes what stored rows mean, and an out-of-range value throws.
				checkMode = AppUtils.ConnectivityMode.values()[cursor.getInt(
					cursor.getColumnIndex("checkmode")
				)];
				bypassMode = AppUtils.YesNo.values()[cursor.getInt(
					cursor.getColumnIndex("bypass")
				)];
			} else {
				Log.e("UploadService", "No product in db matching " + productUri);
				ok = false;
			}

			if (cursor != null) {
				cursor.close();
			}

			return ok;
		}

		/**
		 * loads photos for this product from db into this.
		 * @return
		 */
		public boolean loadPhotos() {
			boolean ok = true;
			String photoId = "", filename = "";
			int completion = 0, sent = 0;

			Cursor cursor = UploadService.this.getContentResolver().query(
				PhotosContract.CONTENT_URI, photoColumns,
				"product_id=?", new String[] { productId },
				"_id ASC"
			);

			if (cursor != null && cursor.moveToFirst()) {
				// moveToFirst() only tests for at least one row. Rewinding makes the first
				// moveToNext() land on row 0 again, so the first photo is not skipped.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					photoId = cursor.getString(cursor.getColumnIndex("_id"));
					filename = cursor.getString(cursor.getColumnIndex("filename"));
					completion = cursor.getInt(cursor.getColumnIndex("completion"));
					sent = cursor.getInt(cursor.getColumnIndex("sent"));
					addPhoto(new PhotoUpload(photoId, completion, filename, sent));
					if (sent == 1) {
						sentCount++;
					}
				}
			} else {
				ok = false;

				// this product is ill and should be deleted with its stuff
				Log.e("UploadService", "No photo in db for this product, deleting it " + productUri);
				// A product without photo rows is removed here, so the caller only has to move on.
				UploadService.this.getContentResolver().delete(productUri, null, null);
			}

			if (cursor != null) {
				cursor.close();
			}

			return ok;
		}

		/**
		 * Send every Photos in turn.
		 * @return false if an error occurs.
		 */
		public boolean sendPhotos() {
			boolean ok = true;

			for (PhotoUpload photo : photos) {
				if (photo.sent == 0) {
					Log.i("UploadService", "Sending photo... " + photo.photoId);
					if (photo.upload()) {
						Log.i("UploadService", "Sending photo OK " + photo.photoId);
						sentCount++;
						broadcastProgress();
					} else {
						Log.e("UploadService", "Sending photo ERROR " + photo.photoId);
						ok = false;
						// Stops at the first failed photo, so later photos are not tried.
						// sentCount still counts those finished before it.
						break;
					}
				}
			}

			return ok;
		}
	}

	private class PhotoUpload {
		/** Reference to the owner ProductUpload. */
		ProductUpload product;

		/** ID of the target Photo. (PK). */
		String photoId;

		/** indicates which chunk has not been sucessfully transferred yet. (initial, recover). */
		int completion;

		/** chunk count. */
		int chunkCount;

		/** source image file path. */
		String filePath;

		/** transfer completion status. */
		int sent;

		/** static size of a chunk (Bytes). */
		private static final int CHUNK_LEN = 65536;

		/**
		 * Constructor.
		 * @param photoId target photo.
		 * @param completion index of the next chunk to send.
		 * @param filePath full path to the photo file.
		 * @param sent transfer completion status.
		 */
		public PhotoUpload(String photoId, int completion, String filePath, int sent) {
			this.photoId = photoId;
			this.completion = completion;
			// Chunk count rounds up, so a 150000-byte file gives 3 chunks (65536 + 65536 + 18928).
			// An empty or absent file gives 0 chunks, and upload() then marks the photo sent
			// without any request.
			this.chunkCount = (int) Math.ceil(((double) new File(filePath).length()) / CHUNK_LEN);
			this.filePath = filePath;
			this.sent = sent;
		}

		/**
		 * Sends 1 chunk.
		 * @return true once the chunk was accepted, throws otherwise.
		 */
		private boolean sendChunk() throws IOException {
			boolean continu = true;
			// build the request
			HttpPost chunk = buildChunkRequest();

			HttpResponse chunkResponse = UploadService.this.httpClient.execute(chunk, AppUtils.createAuthContext());

			final int status = chunkResponse.getStatusLine().getStatusCode();

			chunkResponse.getEntity().consumeContent();

			if (status >= 400) {
				throw new HttpResponseException(status, "Error while sending chunk " + completion);
			}

			return continu;
		}

		/**
		 * Prepare the HTTP POST request for this chunk.
		 * @return chunk POST request.
		 * @throws IOException
		 */
		private HttpPost buildChunkRequest() throws IOException {
			File file = new File(filePath);
			InputStream in = new FileInputStream(file);
			byte[] buffer = null;

			// Resumes at the chunk index kept in completion. For example, completion 2 skips
			// 131072 bytes.
			in.skip(completion * CHUNK_LEN);
			buffer = new byte[CHUNK_LEN];
			final int read = in.read(buffer);

			AbstractHttpEntity body = null;
			// Only the last chunk is shorter than CHUNK_LEN. The body is trimmed to the bytes
			// read, so the 150000-byte file sends 18928 bytes as chunk 2.
			if (read < CHUNK_LEN) {
				// end of file reached - resize accordingly
				byte[] tmp = new byte[read];
				System.arraycopy(buffer, 0, tmp, 0, read);
				body = new ByteArrayEntity(tmp);
			} else {
				body = new ByteArrayEntity(buffer);
			}
			body.setContentType("application/octet-stream");
			body.setChunked(false);

			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("flowid", product.flowId));
			headers.add(new BasicHeader("filename", file.getName()));
			// number is the zero-based chunk index, and total is chunkCount. Both are sent with
			// every chunk.
			headers.add(new BasicHeader("number", String.valueOf(completion)));
			headers.add(new BasicHeader("ean", product.ean));
			headers.add(new BasicHeader("total", String.valueOf(chunkCount)));
			headers.add(new BasicHeader("chunksize", String.valueOf(CHUNK_LEN)));
			headers.add(new BasicHeader("filesize", String.valueOf(file.length())));

			in.close();

			return AppUtils.buildRequest(
				AppUtils.Endpoint.UPLOAD.buildUrl(),
				headers,
				body,
				UploadService.this.getApplication()
			);
		}

		/**
		 * Deletes image file and delete photo row in db.
		 */
		public boolean discard() {
			File image = new File(filePath);
			File thumbnail = new File(filePath + ".tmb");

			image.delete();
			thumbnail.delete();
			boolean ok = UploadService.this.getContentResolver().delete(
				Uri.withAppendedPath(PhotosContract.CONTENT_URI, photoId),
				null, null
			) == 1;
			return ok;
		}

		/**
		 * Sign of life.
		 * @return true if the photo file is still there.
		 */
		public boolean fileExists() {
			return new File(filePath).exists();
		}

		/**
		 * Save sending progress.
		 * @return true if ok.
		 */
		public boolean saveProgress() {
			boolean ok = true;
			ContentValues values = new ContentValues();
			values.put("sent", sent);
			values.put("completion", completion);
			ok = UploadService.this.getContentResolver().update(
				Uri.withAppendedPath(PhotosContract.CONTENT_URI, photoId),
				values, null, null ) == 1;
			return ok;
		}

		/**
		 * Sends all chunks.
		 * @return false if an error occurred and the upload should stop, true otherwise.
		 */
		public boolean upload() {
			// A photo already marked sent is skipped, which makes reruns after a partial product
			// upload cheap.
			if (sent == 1) {
				return true;
			}

			while (completion < chunkCount) {
				Log.i("UploadService", "Sending chunk... " + completion);
				try {
					if (sendChunk()) {
						Log.i("UploadService", "Sending chunk OK " + completion);
						// completion is advanced before it is saved, so a later run resumes at the
						// next unsent chunk.
						completion++;
						saveProgress();
					} else { // failure communicated
						Log.e("UploadService", "Sending chunk ERROR " + completion);
						return false;
					}
				} catch (Exception e) {
					Log.e("UploadService", "Sending chunk ERROR " + completion);
					e.printStackTrace();
					return false;
				}
			}
			// sent is set only after every chunk went through. The result of storing it is what
			// upload() reports.
			sent = 1;
			return this.saveProgress();
		}
	}

	private final class UploadHandler extends Handler {
		/** current target for the worker thread. */
		private Uri currentUri;

		public UploadHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Schedule a retry broadcast in 600s.
		 */
		private void scheduleRetry() {
			// A fixed request code and the same intent with FLAG_CANCEL_CURRENT keep at most one
			// pending retry alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
				UploadService.this.getApplication(),
				42,
				new Intent(UploadService.this.getApplication(), AlarmReceiver.class),
				PendingIntent.FLAG_CANCEL_CURRENT
			);

			AlarmManager alarmManager = (AlarmManager) UploadService.this.getApplication()
				.getSystemService(Service.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);

			Calendar cal = Calendar.getInstance();
			// 10*60 = 600 seconds.
			cal.add(Calendar.SECOND, 10*60);
			// use RTC_WAKEUP to wake up the CPU just for that
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		}

		private void finish(boolean requireRetry) {
			if (requireRetry) {
				// tell UI to update progress
				UploadService.this.sendBroadcast(
					new Intent("ch.icare.smartpics.UploadProgress")
						.setData(currentUri)
						.putExtra(AppUtils.ProgressField.ERROR.name(), true)
				);

				// Storage is checked before network. Only one retry path is armed per failure:
				// storage receiver, alarm, or network receiver.
				if (!AppUtils.isStorageMounted()) {
					Log.w("UploadService", "No storage, will listen for storage changes");
					AppUtils.setReceiverEnabled(UploadService.this.getApplicationContext(), StorageStateReceiver.class, true);
				} else if (AppUtils.isNetworkConnected(UploadService.this.getApplicationContext())) {
					Log.w("UploadService", "Network still/again there, will retry upload in 600s");
					scheduleRetry();
				} else {
					Log.w("UploadService", "No network, will listen for connectivity changes");
					AppUtils.setReceiverEnabled(UploadService.this.getApplicationContext(), NetworkStateReceiver.class, true);
				}
			}

			// The current product leaves the queue whether it succeeded, failed or was deleted.
			pendingUris.remove(currentUri);

			// A retry drops all queued messages and stops the service. Their products stay in the
			// database and need a new start command.
			if (pendingUris.isEmpty() || requireRetry) {
				// remove other queued requests since we can’t pass anyway
				this.removeCallbacksAndMessages(null);
				pendingUris.clear();
				UploadService.this.stopSelf();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Storage and network are checked before loading anything. Failing either ends the
			// whole queue with a retry.
			if (!AppUtils.isStorageMounted()) {
				Log.e("UploadService", "Storage is not accessible. Stop and retry");
				finish(true);
				return;
			}

			if (!AppUtils.isNetworkConnected(UploadService.this.getApplicationContext())) {
				Log.e("UploadService", "No network. Stop and retry");
				finish(true);
				return;
			}

			currentUri = (Uri) msg.obj;

			// Product upload context if loaded
			ProductUpload product = new ProductUpload(currentUri);

			if (product.loadProduct() && product.loadPhotos()) {
				// The left size() is evaluated before discardUnavailablePhotos() removes entries,
				// so equality means every photo was discarded. For example, 3 photos and 3
				// discarded. The second test sees the reduced list: 3 photos, 1 discarded, 2
				// already sent gives 2 - 2 = 0.
				if (product.photos.size() == product.discardUnavailablePhotos() || product.photos.size() - product.sentCount <= 0) {
					Log.w("UploadService", "All photo files are missing or nothing more to send, deleting product " + currentUri.toString());
					product.deleteProduct(true);
					// go to the next one (if any)
					finish(false);
					return;
				}

				Log.i("UploadService", "Product and Photos loaded OK " + currentUri.toString());
			} else {
				Log.e("UploadService", "There was a problem during loading of product and/or photos " + currentUri.toString());
				// go to the next one (if any)
				finish(false);
				return;
			}

			/*
			 * flowstart
			 */
			try {
				Log.i("UploadService", "Flowstart... " + currentUri.toString());
				product.startFlow();
				Log.i("UploadService", "Flowstart OK " + currentUri.toString());
			} catch (Exception e) {
				Log.e("UploadService", "Flowstart ERROR " + currentUri.toString() + ". Stop and retry.");
				e.printStackTrace();
				finish(true);
				return;
			}

			/*
			 * Sending
			 */
			Log.i("UploadService", "Sending... " + currentUri.toString());
			if (product.sendPhotos()) {
				Log.i("UploadService", "Sending OK " + currentUri.toString());
				// Once all photos are sent, the product row, photo rows and photo files are
				// removed.
				product.deleteProduct(true);
				Log.i("UploadService", "All photos were uploaded, data structure cleaned for product " + currentUri.toString());
			} else {
				Log.w("UploadService", "NOT all photos were uploaded for product " + currentUri.toString() + ". Stop and retry.");
				finish(true);
				return;
			}

			finish(false);
		}
	}

	/** dedicated HTTP client. */
	private HttpClient httpClient;

	/** Broadcast listener for Network connectivity changes. */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				// onReceive runs on the main thread, so the client calls are moved to a separate
				// thread.
				new Thread(new Runnable() {
					public void run() {
						if (httpClient != null) {
							httpClient.getConnectionManager().closeExpiredConnections();
							httpClient.getConnectionManager().closeIdleConnections(5, TimeUnit.SECONDS);
							httpClient.getConnectionManager().shutdown();
							// A shut down client takes no more requests: later products get a new one.
							httpClient = AppUtils.createHttpClient();
						}
					}
				}).start();
			}
		}
	};

	/**
	 * Puts uri in queue.
	 * @param uri
	 * @return true if uri was enqueued.
	 */
	private boolean enqueue(Uri uri) {
		// A URI already queued is not queued twice, so no second message is posted for it.
		if (pendingUris.contains(uri)) {
			return false;
		}
		return pendingUris.add(uri);
	}

	@Override
	public void onCreate() {
		// onStartCommand runs on the main thread while the handler runs on the worker thread. Both
		// touch this list.
		pendingUris = Collections.synchronizedList(new ArrayList<Uri>());
		// One worker thread handles products one message at a time, in arrival order.
		HandlerThread handlerThread = new HandlerThread("ServiceHandlerThread", Process.THREAD_PRIORITY_DEFAULT);
		handlerThread.start();
		looper = handlerThread.getLooper();
		handler = new UploadHandler(looper);
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		httpClient = AppUtils.createHttpClient();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(connectivityReceiver);
		// Ends the worker thread once its current message is handled.
		looper.quit();
		new Thread(new Runnable() {
			public void run() {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// retrieve param
		Uri uri = intent.getData();

		Log.i("UploadService", "Received request for uploading " + uri);

		// Intents without data are ignored.
		if (uri != null && enqueue(uri)) {
			Log.i("UploadService", "Put in job queue : " + uri.toString());
			// schedule the job
			Message msg = handler.obtainMessage();
			msg.obj = uri;
			handler.sendMessage(msg);
		}

		// The service is not restarted after being killed. Retries come from the alarm or the
		// enabled receivers.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
