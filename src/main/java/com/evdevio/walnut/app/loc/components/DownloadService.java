/*
 * Downloads the identity documents of the most recent loan application from Firebase Storage into
 * local files, saves each finished document to the database and reports progress by local
 * broadcast. A start intent with the download action becomes a message on a background
 * HandlerThread. There the handler queues the user photo and both Aadhaar sides that need
 * downloading into one DownloadDocument batch and starts one storage download per file. Storage
 * callbacks are posted back to that same thread, so the batch counters and the in-process map are
 * only touched from it. When a batch ends, the service stops itself for that start id and, if any
 * file succeeded, asks LOCService to sync the application.
 */
package com.evdevio.walnut.app.loc.components;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.StorageManager;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.concurrent.Executor;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    /**
     * Binding returns this empty binder, which exposes no methods; downloads only begin through
     * onStartCommand.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    private WalnutApp mWalnutApp;
    private SharedPreferences mSP;
    private LocalBroadcastManager mLocalBroadcastManager;
    private DBHelper mDBHelper;
    /**
     * Handler on the background looper made in onCreate; every download step and every storage
     * callback runs on its thread.
     */
    private LOCServiceHandler mDocumentServiceHandler;

    /**
     * Starts the service with the only action onStartCommand turns into work; each call is queued,
     * and documents already downloading from an earlier call are skipped.
     */
    public static void startServiceToDownloadDocuments(Context context) {
        Intent i = new Intent(context, DownloadService.class);
        i.setAction("walnut.payment.service.DOWNLOAD_LOAN_DOCUMENT");
        context.startService(i);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "---- onCreate ---- ");
        super.onCreate();
        mWalnutApp = WalnutApp.getInstance();
        mSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mDBHelper = mWalnutApp.getDbHelper();

        // A dedicated background-priority thread keeps database reads and storage callbacks off
        // the main thread; its looper is quit by message 99 from onDestroy.
        HandlerThread thread = new HandlerThread("LOCDocumentThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        mDocumentServiceHandler = new LOCServiceHandler(serviceLooper, this);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        Log.i(TAG, "----- Service starting - startId : " + startId);
        // With no intent or action there is nothing to do, so no restart is requested.
        if (i == null || i.getAction() == null) {
            Log.i(TAG, "Null Intent or Action");
            return Service.START_NOT_STICKY;
        } else {
            Log.i(TAG, "-------onStartCommand ------ " + i.getAction());
            if (i.getAction().equals("walnut.payment.service.DOWNLOAD_LOAN_DOCUMENT")) {
                // arg1 carries the start id that the batch later passes to stopSelf, and what 1
                // selects the download case. START_REDELIVER_INTENT has the system resend this
                // intent if the process dies before stopSelf is called for this id.
                Message msg = mDocumentServiceHandler.obtainMessage();
                msg.arg1 = startId;
                msg.obj = i;
                msg.what = 1;
                mDocumentServiceHandler.sendMessage(msg);
                return Service.START_REDELIVER_INTENT;
            } else {
                return Service.START_NOT_STICKY;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
        super.onDestroy();
        // The quit request is queued like any other message, so messages already ahead of it are
        // handled first.
        Message msg = mDocumentServiceHandler.obtainMessage();
        msg.what = 99;
        mDocumentServiceHandler.sendMessage(msg);
    }

    private class LOCServiceHandler extends Handler {

        private DownloadService service;
        /**
         * Documents downloading in any batch, keyed by the local url they had when queued; a later
         * start skips them so a file is not fetched twice at once.
         */
        private HashMap<String, LoanApplication.Document> mDocumentsInProcess;

        public LOCServiceHandler(Looper looper, DownloadService service) {
            super(looper);
            this.service = service;
            this.mDocumentsInProcess = new HashMap<>();
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    downloadLoanDocuments(msg.arg1, (Intent) msg.obj);
                    break;

                case 99:
                    Log.i(TAG, "Stopping Handler Thread");
                    getLooper().quit();
                    break;
            }
        }

        private void downloadLoanDocuments(int startId, Intent intent) {
            Log.d(TAG, "----downloadLoanDocuments-----");
            downloadDocument(service, startId);
        }

        /**
         * Queues each of the photo and the two Aadhaar sides that reports downloadRequired and is
         * not already in progress. The type code set on each (0 photo, 1 front, 2 back) selects
         * the target file, the database update and the broadcast tag. start() runs even with
         * nothing queued, so the service can stop itself for this id.
         */
        public void downloadDocument(Context context, int startId) {
            Log.d(TAG, "----downloadDocument-----");
            LoanApplication loanApplication = mDBHelper.getMostRecentLoanApplication();
            if (loanApplication != null) {
                Log.d(TAG, "----downloadDocument found loan application -----");
                DownloadDocument downloadDocument = new DownloadDocument(context, loanApplication, startId);
                LoanApplication.Document document = loanApplication.getUserPhoto();
                if (document != null && document.downloadRequired() && !mDocumentsInProcess.containsKey(document.getLocalUrl())) {
                    Log.d(TAG, "----downloadDocument adding user photo -----");
                    document.mType = 0;
                    downloadDocument.addDocument(document);
                    mDocumentsInProcess.put(document.getLocalUrl(), document);
                }
                document = loanApplication.getAadharBack();
                if (document != null && document.downloadRequired() && !mDocumentsInProcess.containsKey(document.getLocalUrl())) {
                    Log.d(TAG, "----downloadDocument adding aadhaar back -----");
                    document.mType = 2;
                    downloadDocument.addDocument(document);
                    mDocumentsInProcess.put(document.getLocalUrl(), document);
                }
                document = loanApplication.getAadharFront();
                if (document != null && document.downloadRequired() && !mDocumentsInProcess.containsKey(document.getLocalUrl())) {
                    Log.d(TAG, "----downloadDocument adding aadhaar front -----");
                    document.mType = 1;
                    downloadDocument.addDocument(document);
                    mDocumentsInProcess.put(document.getLocalUrl(), document);
                }
                downloadDocument.start();
            }
        }

        /**
         * One batch tied to one start id: it keeps a listener per document and counts the
         * downloads still pending and the documents not yet succeeded. On the last completion it
         * decides whether to sync and then stops the service for its id.
         */
        private class DownloadDocument implements LOCApi.OnCompleteListener {
            private Context mContext;
            private HashMap<LoanApplication.Document, DownloadDocumentListener> mMap = null;
            private LoanApplication mLoanApplication;
            private int mStopSelfId;
            /**
             * mDownloadFileCount counts downloads not yet completed; mFailedDocumentCount starts
             * equal to it and drops only on success, so at the end it holds the number that
             * failed.
             */
            private int mDownloadFileCount = 0;
            private int mFailedDocumentCount = 0;

            public DownloadDocument(Context context, LoanApplication loanApplication, int startId) {
                mContext = context;
                mLoanApplication = loanApplication;
                mMap = new HashMap<>();
                mStopSelfId = startId;
            }

            public void addDocument(LoanApplication.Document document) {
                Log.d(TAG, "Adding document " + document);
                // A document already in the batch, by the Document's own equality, is ignored, so
                // each file is counted and downloaded once.
                if (!mMap.containsKey(document)) {
                    DownloadDocumentListener downloadDocumentListener = new DownloadDocumentListener(document, this);
                    mDownloadFileCount += 1;
                    mFailedDocumentCount += 1;
                    mMap.put(document, downloadDocumentListener);
                }
            }

            public void start() {
                if (!mMap.isEmpty()) {
                    Log.d(TAG, "Start document map not empty");
                    // The bucket comes from LOCUtil; without one no storage path can be built.
                    String bucket = LOCUtil.getUploadBucket(mContext);
                    if (!TextUtils.isEmpty(bucket)) {
                        for (LoanApplication.Document document : mMap.keySet()) {
                            String trimmedBucket = bucket.trim();
                            // Only the last path segment of the server url is kept. For example, a
                            // server url ending "x/y/photo.jpg" gives "photo.jpg", and the url
                            // becomes the trimmed bucket, then "/", the application UUID, and
                            // "/photo.jpg".
                            String[] tokens = document.getServerUrl().split("/");
                            String url = trimmedBucket + "/" + mLoanApplication.getUUID() + "/" + tokens[tokens.length - 1];
                            Log.d(TAG, "Start document bucket " + url);
                            StorageReference storageReference;
                            // A malformed url makes getReferenceFromUrl throw
                            // IllegalArgumentException; it is logged and the root reference is
                            // used instead, so every queued document still gets a download
                            // attempt.
                            try {
                                storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(url);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                Log.logCrashlyticsException(e);
                                storageReference = FirebaseStorage.getInstance().getReference();
                            }
                            downloadFile(document, mMap.get(document), storageReference);
                        }
                    } else {
                        // Without a bucket the whole batch is dropped: its documents leave the
                        // in-process map so a later start can retry them, and the service stops
                        // for this id.
                        Log.e(TAG, "Bucket [" + bucket + "] is present in pref " + mSP.contains("Pref-LoanUploadBucket") + " in Pref [" + mSP.getString("Pref-LoanUploadBucket", null) + "]");
                        Log.logCrashlyticsException(new BucketMissingException());
                        for (LoanApplication.Document document : mMap.keySet()) {
                            mDocumentsInProcess.remove(document.getLocalUrl());
                        }
                        DownloadService.this.stopSelf(mStopSelfId);
                    }
                } else {
                    // Nothing new to fetch: stop only when no earlier batch is still downloading,
                    // since otherwise that batch's own completion does the stopping.
                    if (mDocumentsInProcess.isEmpty()) {
                        Log.d(TAG, "Start document map empty");
                        Log.i(TAG, "Stopping self for id " + mStopSelfId);
                        DownloadService.this.stopSelf(mStopSelfId);
                    }
                }
            }

            // result 1 means the download failed
            @Override
            public void OnComplete(int result, Object data) {
                Log.d(TAG, "mDownloadFileCount " + mDownloadFileCount + " status " + result + " OnComplete document " + data + " mFailedDocumentCount " + mFailedDocumentCount + " " + mMap.size());
                // Every completion lowers the pending count, and only a success lowers the
                // not-succeeded count. Example with three documents, two succeeding: pending goes
                // from 3 to 0 and not-succeeded from 3 to 1, and 1 differs from the map size 3, so
                // a sync starts.
                mDownloadFileCount += -1;
                if (result != 1) {
                    mFailedDocumentCount -= 1;
                }
                if (mDownloadFileCount == 0) {
                    // The sync runs only if at least one document succeeded; a batch where all
                    // failed just stops.
                    if (mFailedDocumentCount != mMap.size()) {
                        try {
                            LOCService.startServiceToSyncLoanApplication(mContext, "Download Document Post Execute");
                        } catch (IllegalStateException e) {
                            Log.i(TAG, e.getMessage());
                        }
                    }
                    Log.d(TAG, "stopSelf for id " + mStopSelfId);
                    DownloadService.this.stopSelf(mStopSelfId);
                }
            }

            /**
             * downloadFile already pointed the document's local url at the target file. When that
             * path is not empty, the document is saved as JSON under its type, a status 0
             * broadcast reports the final byte counts, and the batch records a success.
             */
            public void OnSuccess(LoanApplication.Document document, FileDownloadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG, "OnSuccess " + document);
                if (mMap.containsKey(document)) {
                    String path = document.getLocalUrl();
                    if (!TextUtils.isEmpty(path)) {
                        Log.d(TAG, "OnSuccess setLocalUrl " + path);
                        document.setLocalUrl(path);
                        Log.d(TAG, "Writing " + document.mType + " " + new Gson().toJson(document));
                        mDBHelper.updateDocument(mLoanApplication.getUUID(), document.mType, new Gson().toJson(document));
                        WalnutApp.broadcastUpdateDocumentDownload(mLocalBroadcastManager, 0, document.mType, (int) taskSnapshot.getBytesTransferred(), (int) taskSnapshot.getTotalByteCount());
                        OnComplete(0, document);
                    } else {
                        OnComplete(1, document);
                    }
                    // Removed by value because the map key is the local url from before
                    // downloadFile reset it.
                    mDocumentsInProcess.values().remove(document);
                }
            }

            /**
             * Status 1 broadcasts carry the bytes so far and the total for the document's type.
             */
            public void OnProgress(LoanApplication.Document document, FileDownloadTask.TaskSnapshot taskSnapshot) {
                if (mMap.containsKey(document)) {
                    WalnutApp.broadcastUpdateDocumentDownload(mLocalBroadcastManager, 1, document.mType, (int) taskSnapshot.getBytesTransferred(), (int) taskSnapshot.getTotalByteCount());
                }
            }

            /**
             * A status 2 broadcast with zero byte counts reports the failure. The batch counts a
             * failed completion, and the document leaves the in-process map so a later start can
             * retry it.
             */
            public void OnFailure(LoanApplication.Document document, Exception e) {
                Log.e(TAG, "OnFailure " + document + " Exception " + e);
                if (mMap.containsKey(document)) {
                    WalnutApp.broadcastUpdateDocumentDownload(mLocalBroadcastManager, 2, document.mType, 0, 0);
                    OnComplete(1, document);
                    e.printStackTrace();
                    mDocumentsInProcess.values().remove(document);
                }
            }

            /**
             * Points the document at the local file for its type before the download starts. The
             * executor posts callbacks to this handler, so they run on the service thread like the
             * rest of the batch state. With no target file, the failure callback is called
             * directly so the batch still completes.
             */
            private void downloadFile(LoanApplication.Document document, DownloadDocumentListener downloadDocumentListener, StorageReference reference) {
                Log.d(TAG, "downloadFile");
                File file = StorageManager.restoreDocumentLocation(mContext, document.mType);
                if (file != null) {
                    Log.d(TAG, "downloadFile setLocalUrl " + file.getPath());
                    document.setLocalUrl(file.getPath());
                    Executor handlerExecutor = new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            LOCServiceHandler.this.post(command);
                        }
                    };
                    reference.getFile(file)
                            .addOnFailureListener(handlerExecutor, downloadDocumentListener)
                            .addOnSuccessListener(handlerExecutor, downloadDocumentListener)
                            .addOnProgressListener(handlerExecutor, downloadDocumentListener);
                } else {
                    downloadDocumentListener.onFailure(new FileNotFoundException());
                }
            }

        }

        /**
         * Adapts the three storage callbacks to the batch, adding the document each one concerns.
         */
        private class DownloadDocumentListener implements OnFailureListener, OnSuccessListener<FileDownloadTask.TaskSnapshot>, OnProgressListener<FileDownloadTask.TaskSnapshot> {
            private LoanApplication.Document mDocument;
            private DownloadDocument mListener;

            public DownloadDocumentListener(LoanApplication.Document document, DownloadDocument listener) {
                mDocument = document;
                mListener = listener;
            }

            @Override
            public void onFailure(Exception e) {
                mListener.OnFailure(mDocument, e);
            }

            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                mListener.OnSuccess(mDocument, taskSnapshot);
            }

            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                mListener.OnProgress(mDocument, taskSnapshot);
            }

        }
        /**
         * Built only to log a missing upload bucket to Crashlytics; it is never thrown.
         */
        private class BucketMissingException extends RuntimeException {}

    }
}
