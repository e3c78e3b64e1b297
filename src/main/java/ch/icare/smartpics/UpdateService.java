/*
 * Runs a catalogue update on the IntentService worker thread. For each file it asks the server to
 * prepare the file, downloads it below the storage path and gunzips it into nppcat.db. It then
 * either swaps that in as the whole database or applies its lines to the nppcatalog table, and
 * finally reports the outcome to the server. The status and error fields carry state across these
 * stages and are copied into every local progress broadcast; cancel(), reached by bound clients
 * through LocalBinder, sets error to ABORTED. Each stage runs only while error is still NONE, so
 * the first failure skips the remaining stages and is what gets reported.
 */
package ch.icare.smartpics;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import ch.icare.smartpics.db.DatabaseHelper;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.UpdateProgress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles catalogue update process.
 */
public class UpdateService extends IntentService {
    private static final String TAG = UpdateService.class.getSimpleName();

    /* Auxiliary variables for current update */
    public AppUtils.FileKind updateMode;
    /**
     * currentUpdateId is the last applied update as kept in preferences. lastUpdateId is the id a
     * full update requests, and nextIncUpdateId is the id an incremental update requests; the
     * latter is refreshed from each end response.
     */
    private long currentUpdateId, lastUpdateId, nextIncUpdateId;
    private int fullUpdateSize, nextIncUpdateSize;
    /**
     * These are public so a bound client can read the current stage and error; both are reset at
     * the start of each onHandleIntent.
     */
    public AppUtils.UpdateStage status = AppUtils.UpdateStage.WAITING;
    public AppUtils.UpdateError error = AppUtils.UpdateError.NONE;
    /**
     * One-based index of the file being processed, compared with fileAmount by the updater loop.
     */
    private int currentFile = 1;
    private int fileAmount;

    /**
     * Kept in fields so cancel() can shut down the client of an ongoing request or download.
     */
    private DefaultHttpClient httpClient;
    private HttpGet currentRequest;

    private String storagePath;

    private final IBinder binder = new LocalBinder();

    /**
     * Returned from onBind, so a client in the same process gets this service object and can call
     * cancel() or read its public fields.
     */
    public class LocalBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    public UpdateService() {
        super("update service");
    }

    /**
     * Copies a file from source to target
     * @param source source file
     * @param target target file
     * @throws IOException error copying the file
     */
    private void copyFile(File source, File target) throws IOException {
        RandomAccessFile src = new RandomAccessFile(source, "r");
        try {
            RandomAccessFile trgt = new RandomAccessFile(target, "rw");
            try {
                // A longer old file would otherwise keep its tail behind the copy.
                trgt.setLength(0);
                FileChannel inChannel = src.getChannel();
                FileChannel outChannel = trgt.getChannel();

                long count = src.length();

                long offset = 0;
                long bytesWritten;
                // transferTo may move fewer bytes than asked, so the loop advances offset until
                // count reaches zero; a 3000000-byte source moved as 2000000 and then 1000000
                // bytes takes two passes.
                while (count > 0) {
                    bytesWritten = inChannel.transferTo(offset, count, outChannel);
                    offset += bytesWritten;
                    count -= bytesWritten;
                }
            } finally {
                trgt.close();
            }
        } finally {
            src.close();
        }
    }

    /**
     * Downloads new catalogue file, wether incremental or full. Inform progress and gives cancel ability.
     * @param filename file name in repository
     * @param destination destination file in device
     * @throws IOException unexpected error during copy
     */
    private void downloadFile(String filename, File destination) throws IOException {
        // A fresh client is made for each download and stored in httpClient, so cancel() can shut
        // down its connections mid-transfer.
        httpClient = AppUtils.createHttpClient();
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY), new UsernamePasswordCredentials("<update-user>", "<update-password>"));
        currentRequest = new HttpGet(AppUtils.Endpoint.UPDATESDOWNLOAD.buildUrl() + "/" + filename);
        HttpResponse response = httpClient.execute(currentRequest, AppUtils.createAuthContext());
        // Codes of 400 and up end the download with an HttpResponseException after shutting the
        // client down; onHandleIntent maps that to NETWORK.
        if (response.getStatusLine().getStatusCode() >= 400) { // error
            httpClient.getConnectionManager().shutdown();
            throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Http response error " + response.getStatusLine().toString());
        } else {
            int bufferSize = updateMode == AppUtils.FileKind.FULL ? 524288 : 8; // minimal buffering in incremental updates
            InputStream input = new BufferedInputStream(response.getEntity().getContent(), bufferSize);
            OutputStream output = new BufferedOutputStream(new FileOutputStream(destination), bufferSize);

            long estFileSize = response.getEntity().getContentLength(), total = 0;
            // The read buffer matches the stream buffers: up to 524288 bytes per read for FULL, 8
            // bytes for incremental files.
            byte data[] = new byte[bufferSize];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                total += count;
                // A server that sends no length gets only the final 100.
                if (estFileSize > 0) {
                    // Example: 262144 of 1048576 bytes gives 262144*100/1048576 = 25. The product
                    // is computed in long, so large files do not overflow.
                    broadcastProgress((int)(total*100/estFileSize));
                }
            }
            broadcastProgress(100);

            output.flush();
            output.close();
            input.close();
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Decompresses the downloaded file. Consumes all storage if needed. Gives information of progress and cancel ability.
     * @param in zipped file in device
     * @param out output database file
     * @throws Exception decompression error (zip, db file error, not enough space, user abortion)
     */
    private void decompress(File in, File out) throws Exception {
        // A 131072-byte buffer is used both on the gzip stream and in the copy loop.
        GZIPInputStream bin = new GZIPInputStream(new FileInputStream(in), 131072);
        OutputStream output = new FileOutputStream(out);

        try {
            // The unpacked size is guessed as 4.2 times the compressed size, so 1000000 bytes
            // gives 4200000. The percents sent during the loop are therefore estimates, and the
            // closing 100 is sent once the stream ends.
            long estFileSize = (long)(in.length()*4.2);
            long total = 0;
            byte buffer[] = new byte[131072];
            int count;
            while ((count = bin.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                total += count;
                broadcastProgress((int)(total*100/estFileSize));
                // Checked after each chunk, so a cancel() stops extraction within one 128 KiB
                // write; onHandleIntent matches the message text aborted to keep the ABORTED
                // error.
                if (error == AppUtils.UpdateError.ABORTED) {
                    throw new Exception("aborted");
                }
            }
            broadcastProgress(100);
        } finally { // close streams in any case
            output.flush();
            output.close();
            bin.close();
        }
    }

    /**
     * Resolves a file name below the storage path and makes sure it does not leave the storage folder.
     * @param name file name relative to the storage path
     * @return file inside the storage folder
     * @throws IOException the name points outside the storage folder
     */
    private File resolveInStorage(String name) throws IOException {
        // storagePath is joined to the name by plain concatenation, so it is expected to end with
        // a separator.
        File target = new File(storagePath + name);
        // The base is the canonical parent of storagePath plus nppcat.db, with links and dot
        // segments resolved.
        String base = new File(storagePath + "nppcat.db").getCanonicalFile().getParent();
        if (base == null) {
            throw new IOException("Invalid file name " + name);
        }
        // The trailing separator stops a sibling such as /data/store2 from passing as inside
        // /data/store.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        // Example: storagePath /sdcard/npp/ with name ../x.gz resolves to /sdcard/x.gz. That does
        // not start with /sdcard/npp/, so the name is rejected and onHandleIntent records NETWORK.
        if (!target.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name " + name);
        }
        return target;
    }

    /**
     * Formats the current local time. A null or empty pattern falls back to yyyy-MM-dd HH:mm:ss,
     * and Locale.US keeps digits and names independent of the device language.
     */
    private static String formatNow(String format) {
        if (format == null || format.equals("")) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(now.getTime());
    }

    /**
     * Sends the snapshot as a local broadcast with action intent_update, so only receivers
     * registered in this process through LocalBroadcastManager get it.
     */
    private void broadcastProgress(int value) {
        // The percent goes in progress; the other fields copy the service's state.
        UpdateProgress record = new UpdateProgress();
        record.stage = status;
        record.error = error;
        record.progress = value;
        record.currentFile = currentFile;
        record.fileAmount = fileAmount;
        record.nextIncUpdateId = nextIncUpdateId;
        record.nextIncUpdateSize = nextIncUpdateSize;

        Intent intent = new Intent("intent_update");
        intent.putExtra(AppUtils.ProgressField.UPDATESTATE.name(), record);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Moves the extracted file over the live nppcat.db and returns false only if the fallback copy
     * fails. A rename is tried first; if it fails, as it does across file systems, the bytes are
     * copied and the extracted file is deleted whether or not the copy worked.
     */
    private boolean replaceDatabase(File newDB) {
        File actualDB = getDatabasePath("nppcat.db");
        if (newDB.renameTo(actualDB)) {
            return true;
        } else {
            try {
                copyFile(newDB, actualDB);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                newDB.delete();
            }
            return true;
        }
    }

    /**
     * Applies a semicolon-separated change list to nppcatalog inside one transaction, so either
     * all lines of the file take effect or none do. Field 3 selects the action: AB12;1;5;1
     * replaces the row for AB12 with photo 1, cause 5 and status 1, while AB12;0;0;0 deletes AB12.
     * Any other value in field 3 leaves the table untouched.
     */
    private void applyIncrementalUpdate(File incFile) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(incFile));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath("nppcat.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);

        // REPLACE INTO inserts a row, or replaces one that clashes on a unique constraint; both
        // statements are compiled once and rebound for each line.
        SQLiteStatement insertStmt = db.compileStatement("REPLACE INTO nppcatalog (ExternalCode, PhotoNeeded, Cause, UpdateStatus) VALUES (?, ?, ?, ?)");
        SQLiteStatement deleteStmt = db.compileStatement("DELETE FROM nppcatalog WHERE ExternalCode=?");

        db.beginTransaction();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                String[] code = line.split(";");
                if (code[3].equals("1")) { // insert or replace record
                    insertStmt.clearBindings();
                    insertStmt.bindString(1, code[0]); // code
                    // A non-numeric field throws NumberFormatException, which ends the transaction
                    // without success and is reported as a DB error.
                    insertStmt.bindLong(2, Long.parseLong(code[1])); // photo
                    insertStmt.bindLong(3, Long.parseLong(code[2])); // cause
                    insertStmt.bindLong(4, Long.parseLong(code[3])); // status
                    insertStmt.execute();
                } else if (code[3].equals("0")) { // remove record
                    deleteStmt.clearBindings();
                    deleteStmt.bindString(1, code[0]); // code
                    deleteStmt.execute();
                }
                // An abort throws before setTransactionSuccessful, so endTransaction rolls back
                // every line already applied from this file.
                if (error == AppUtils.UpdateError.ABORTED) {
                    throw new Exception("aborted");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached; the database
            // and reader are closed on every path.
            db.endTransaction();
            db.close();
            br.close();
        }
    }

    /**
     * Reports server the result of the update process.
     * @param followUpId follow up id for this update
     * @param startDate start date-time of the update
     * @param endDate end date-time of the update
     * @param result last update error code
     * @return JSONObject representation of the result
     * @throws IOException connection error
     * @throws JSONException JSON response parse error
     */
    private JSONObject sendUpdateEnd(long followUpId, String startDate, String endDate, int result) throws IOException, JSONException {
        // The end report sends the mode, the stored update id (already advanced if this file
        // succeeded), the server's follow-up id, the two timestamps and error.code as the fail
        // cause.
        List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_UPDATEMODE.key, "" + updateMode.code));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_CURRENTUPDID.key, "" + currentUpdateId));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_UPDFOLLOWUPID.key, "" + followUpId));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_LOADSTARTDATE.key, startDate));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_LOADENDDATE.key, endDate));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_UPDFAILCAUSE.key, "" + result));

        HttpClient httpClient = AppUtils.createHttpClient();
        HttpResponse response = httpClient.execute(AppUtils.buildRequest(AppUtils.Endpoint.CATUPDATEEND.buildUrl(), null,
                new UrlEncodedFormEntity(nameValuePairs, "UTF-8"), getApplicationContext()), AppUtils.createAuthContext());
        if (response.getStatusLine().getStatusCode() >= 400) { // error
            httpClient.getConnectionManager().shutdown();
            throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Http response error " + response.getStatusLine().toString());
        } else {
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuilder stringBuf = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                stringBuf.append(line);
            }
            rd.close();
            httpClient.getConnectionManager().shutdown();

            // The whole body, joined line by line without separators, must form one JSON object,
            // or JSONException is thrown.
            return new JSONObject(stringBuf.toString());
        }
    }

    /**
     * Starts the transfer by requesting server to prepare the update.
     * @param index number of the requested file
     * @return JSONObject containing follow up id and filename to download.
     * @throws IOException connection error
     * @throws JSONException JSON response parse error
     */
    private JSONObject requestUpdate(int index) throws IOException, JSONException {
        // The requested id and size come from the full-update fields in FULL mode and from the
        // next-incremental fields otherwise. A full update always announces one file.
        List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_UPDATEMODE.key, "" + updateMode.code));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_CURRENTUPDID.key, "" + currentUpdateId));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_REQUPDID.key, (updateMode == AppUtils.FileKind.FULL ? lastUpdateId : nextIncUpdateId) + ""));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_UPDSTARTDATE.key, formatNow("yyyy-MM-dd HH:mm:ss")));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_FILESIZE.key, (updateMode == AppUtils.FileKind.FULL ? fullUpdateSize : nextIncUpdateSize) + ""));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_FILENUMBER.key, index +""));
        nameValuePairs.add(new BasicNameValuePair(AppUtils.RequestParam.CAT_FILESAMOUNT.key, updateMode == AppUtils.FileKind.FULL ? "1" : fileAmount + ""));

        httpClient = AppUtils.createHttpClient();
        HttpResponse response = httpClient.execute(AppUtils.buildRequest(AppUtils.Endpoint.CATUPDATESTART.buildUrl(), null,
                new UrlEncodedFormEntity(nameValuePairs, "UTF-8"), getApplicationContext()), AppUtils.createAuthContext());

        if (response.getStatusLine().getStatusCode() >= 400) { // error
            httpClient.getConnectionManager().shutdown();
            throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Http response error " + response.getStatusLine().toString());
        } else {
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuilder stringBuf = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                stringBuf.append(line);
            }
            rd.close();
            httpClient.getConnectionManager().shutdown();

            return new JSONObject(stringBuf.toString());
        }
    }

    /**
     * A bound client can call this while onHandleIntent runs. Shutting the client breaks an open
     * request or download. The ABORTED value is then seen by the decompression and incremental
     * loops, by the exception handlers that keep it, and by the updater loop condition.
     */
    public void cancel() {
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
        error = AppUtils.UpdateError.ABORTED;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Initialize update variables
        Log.i(TAG, "Starting update cycle");
        // Each intent restarts from WAITING with no error, so an ABORTED left from an earlier run
        // does not block this one.
        status = AppUtils.UpdateStage.WAITING;
        error = AppUtils.UpdateError.NONE;
        // Enum.valueOf throws if the mode extra is missing or is not a FileKind name.
        updateMode = AppUtils.FileKind.valueOf(intent.getStringExtra(AppUtils.ProgressField.UPDATEMODE.name()));
        lastUpdateId = intent.getLongExtra(AppUtils.ServerField.LASTUPDATEID.name(), 0);
        nextIncUpdateId = intent.getLongExtra(AppUtils.ServerField.NEXTINCUPDATEID.name(), 0);
        fullUpdateSize = intent.getIntExtra(AppUtils.ServerField.FULLUPDATESIZE.name(), 0);
        nextIncUpdateSize = intent.getIntExtra(AppUtils.ServerField.NEXTINCUPDATESIZE.name(), 0);
        // Without these extras a run covers one file, starting at file 1; passing CURRENTFILE lets
        // it start at a later file.
        fileAmount = intent.getIntExtra(AppUtils.ServerField.FILESAMOUNT.name(), 1);
        storagePath = intent.getStringExtra(AppUtils.ProgressField.STORAGEPATH.name());
        currentFile = intent.getIntExtra(AppUtils.ProgressField.CURRENTFILE.name(), 1);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        currentUpdateId = sp.getLong(AppUtils.PrefKey.CURRENTUPDATEID.name(), 0);

        File downloadDir = new File(storagePath);
        File databasePath = getDatabasePath("nppcat.db");
        File databaseParent = databasePath.getParentFile();
        // create storage directories
        downloadDir.mkdirs();
        databaseParent.mkdirs();

        // create db file
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        // applyIncrementalUpdate opens nppcat.db with OPEN_READWRITE and no create flag, so the
        // file has to exist before the loop.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.close();

        // initiate updater loop; a cancel between two files stops it too
        while (currentFile <= fileAmount && error != AppUtils.UpdateError.ABORTED) {
            error = AppUtils.UpdateError.NONE;
            // STAGE - Request new file
            status = AppUtils.UpdateStage.STARTING;
            broadcastProgress(0);
            long updFollowUpId = 0;
            String updFileName = "";
            try {
                JSONObject jResponse = requestUpdate(currentFile);
                // A JSON reply whose result flag is false stops this file as REMOTE before any
                // download.
                if (!jResponse.getBoolean(AppUtils.ServerField.RESULT.key)) { // its a fail response
                    error = AppUtils.UpdateError.REMOTE;
                } else {
                    updFollowUpId = jResponse.getLong(AppUtils.ServerField.UPDATEFOLLOWUPID.key);
                    updFileName = jResponse.getString(AppUtils.ServerField.FILENAME.key);
                }
            } catch (Exception e) {
                // Any other exception, including a JSON parse failure or a missing key, counts as
                // NETWORK unless the message says aborted.
                if (e.getMessage() != null && e.getMessage().contains("aborted")) {
                    error = AppUtils.UpdateError.ABORTED;
                } else if (error != AppUtils.UpdateError.ABORTED) { // keeps an abort by cancel()
                    error = AppUtils.UpdateError.NETWORK;
                }
                e.printStackTrace();
            }
            // This start time is the moment after the request. It is taken again when extraction
            // begins, so a successful file reports extraction and processing time only.
            String updStartDate = formatNow("yyyy-MM-dd HH:mm:ss");

            // STAGE - Download file
            File fileToDecompress = null;
            if (error == AppUtils.UpdateError.NONE) {
                status = AppUtils.UpdateStage.DOWNLOADING;
                broadcastProgress(0);
                try {
                    // A name that resolves outside the storage folder throws here and is recorded
                    // as NETWORK, like a failed download.
                    fileToDecompress = resolveInStorage(updFileName);
                    downloadFile(updFileName, fileToDecompress);
                } catch (Exception e) {
                    if (error != AppUtils.UpdateError.ABORTED) {
                        error = AppUtils.UpdateError.NETWORK;
                    }
                    e.printStackTrace();
                }
            }

            // STAGE - Decompress & check
            File fileToProcess = null;
            if (error == AppUtils.UpdateError.NONE && fileToDecompress != null) {
                status = AppUtils.UpdateStage.EXTRACTING;
                broadcastProgress(0);
                updStartDate = formatNow("yyyy-MM-dd HH:mm:ss");
                try {
                    // Every file is extracted to nppcat.db in the storage folder, overwriting the
                    // previous file's output.
                    fileToProcess = new File(storagePath + "nppcat.db");
                    decompress(fileToDecompress, fileToProcess);
                } catch (ZipException e) {
                    error = AppUtils.UpdateError.CORRUPTED;
                    e.printStackTrace();
                } catch (Exception e) {
                    // The failure kind is read from the exception text: a disk-full message gives
                    // SPACE, the abort message gives ABORTED and anything else gives UNKNOWN. The
                    // partial output is then deleted.
                    if (e.getMessage() != null && e.getMessage().contains("not enough space on the disk")) {
                        error = AppUtils.UpdateError.SPACE;
                    } else if (e.getMessage() != null && e.getMessage().contains("aborted")) {
                        error = AppUtils.UpdateError.ABORTED;
                    } else {
                        error = AppUtils.UpdateError.UNKNOWN;
                    }
                    fileToProcess.delete();
                    e.printStackTrace();
                } finally {
                    fileToDecompress.delete(); // clear always after operation
                }
            }

            // STAGE - Process File
            if (error == AppUtils.UpdateError.NONE && fileToProcess != null) {
                status = AppUtils.UpdateStage.PROCESSING;
                broadcastProgress(0);
                try {
                    // FULL swaps the extracted file in as the live database; any other mode treats
                    // it as a change list for the existing database.
                    if (updateMode == AppUtils.FileKind.FULL) {
                        if (!replaceDatabase(fileToProcess)) {
                            error = AppUtils.UpdateError.DB;
                        }
                    } else {
                        applyIncrementalUpdate(fileToProcess);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fileToProcess.delete();
                    // An abort inside the incremental loop maps to ABORTED and any other failure
                    // to DB; the extracted file is removed either way.
                    if (e.getMessage().contains("aborted")) {
                        error = AppUtils.UpdateError.ABORTED;
                    } else {
                        error = AppUtils.UpdateError.DB;
                    }
                }
            }

            // STAGE - Report to server
            status = AppUtils.UpdateStage.ENDING;
            broadcastProgress(0);

            // exit condition for the cycle
            if (error == AppUtils.UpdateError.ABORTED) {
                break;
            }

            // store the latest update id in shared preferences
            if (error == AppUtils.UpdateError.NONE) {
                // Only a fully successful file moves the stored id forward, to the id that was
                // just requested; a failed file leaves it unchanged.
                currentUpdateId = updateMode == AppUtils.FileKind.FULL ? lastUpdateId : nextIncUpdateId;
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong(AppUtils.PrefKey.CURRENTUPDATEID.name(), currentUpdateId);
                editor.apply();
            }

            try {
                // The end report is sent for failed files too, with error.code telling the server
                // the cause.
                JSONObject jResponse = sendUpdateEnd(updFollowUpId, updStartDate, formatNow("yyyy-MM-dd HH:mm:ss"), error.code);

                // The reply names the next incremental update; missing keys read as 0.
                nextIncUpdateId = jResponse.optLong(AppUtils.ServerField.NEXTUPDATEID.key, 0);
                nextIncUpdateSize = jResponse.optInt(AppUtils.ServerField.NEXTUPDATEFILESIZE.key, 0);
                // A false result sets UPDATEEND only if nothing failed earlier, so the first error
                // is the one kept.
                if (!jResponse.getBoolean(AppUtils.ServerField.RESULT.key) && error == AppUtils.UpdateError.NONE) {
                    error = AppUtils.UpdateError.UPDATEEND;
                }

                // no further update available
                if (nextIncUpdateId == 0 && nextIncUpdateSize == 0) {
                    break;
                }
            } catch (Exception e) {
                if (error == AppUtils.UpdateError.NONE) {
                    error = AppUtils.UpdateError.UPDATEEND;
                }
                e.printStackTrace();
            } finally {
                // UPDATEEND means only the end report failed, so the file still counts as done.
                if (error == AppUtils.UpdateError.NONE || error == AppUtils.UpdateError.UPDATEEND) {
                    currentFile++;
                    broadcastProgress(0);
                }
                // Any error, including UPDATEEND, stops the run after the current file.
                if (error != AppUtils.UpdateError.NONE) {
                    Log.w(TAG, "There was an error during update process. Exit");
                    break;
                }
            }
        }

        // The FINISHED broadcast carries the last error, so listeners learn how the run ended.
        status = AppUtils.UpdateStage.FINISHED;
        broadcastProgress(0);
        Log.i(TAG, "Finished update cycle with error " + error.name());
    }
}
