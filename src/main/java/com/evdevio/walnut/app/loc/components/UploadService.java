/*
 * Uploads the user photo and the Aadhar front and back images of the most recent loan application
 * to Firebase Storage from a started service. Each start request becomes a message on a background
 * HandlerThread. The handler reads the application from the database and gathers the documents
 * that still need uploading and are not already in flight. It then starts one Firebase upload per
 * document. Per-document listeners route Firebase callbacks to UploadDocument, which saves the
 * server URL, broadcasts progress and results, and counts completions; at zero it requests a
 * loan-application sync and calls stopSelf with that request's start id.
 */
package com.evdevio.walnut.app.loc.components;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LoanApplication.Document;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class UploadService extends Service {
    private static final String TAG = "UploadService";

    /**
     * LocalBinder declares no methods, so a bound client gets only a handle; uploads are driven
     * solely by start requests.
     */
    private final IBinder mBinder = new LocalBinder();

    private WalnutApp mWalnutApp;
    private SharedPreferences mSP;
    private DBHelper mDBHelper;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Created in onCreate, so onStartCommand and onDestroy rely on it existing; every upload
     * request is serialized through this one handler and its thread.
     */
    private LOCServiceHandler mDocumentServiceHandler;

    /**
     * The action string must match the one checked in onStartCommand, or the request is ignored
     * with START_NOT_STICKY.
     */
    public static void startServiceToUploadDocuments(Context context) {
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction("walnut.payment.service.UPLOAD_LOAN_DOCUMENT");
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "---- onCreate ---- ");
        super.onCreate();

        mWalnutApp = WalnutApp.getInstance();
        mSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mDBHelper = mWalnutApp.getDbHelper();

        // Background priority keeps the database read and upload setup off the main thread; the
        // thread lives until MSG_DESTROY quits its looper.
        HandlerThread thread = new HandlerThread("LOCDocumentThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper mServiceLooper = thread.getLooper();
        mDocumentServiceHandler = new LOCServiceHandler(mServiceLooper, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "----- Service starting - startId : "+startId);

        if(intent == null || intent.getAction() == null) {
            Log.i(TAG, "Null Intent or Action");
            return Service.START_NOT_STICKY;
        }

        Log.i(TAG, "-------onStartCommand ------ " + intent.getAction());
        if (intent.getAction().equals("walnut.payment.service.UPLOAD_LOAN_DOCUMENT")) {
            // For each start request, send a message to start a job and deliver the
            // start ID so we know which request we're stopping when we finish the job
            Message msg = mDocumentServiceHandler.obtainMessage();
            // The start id travels in arg1 so the matching UploadDocument can later call
            // stopSelf(startId); stopSelf with an id only stops the service when that id is the
            // latest start, so a finishing older job does not end a newer request.
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = LOCServiceHandler.MSG_UPLOAD_DOCS_TO_SERVER;
            mDocumentServiceHandler.sendMessage(msg);
            // If we get killed, after returning from here, restart
            return START_REDELIVER_INTENT;
        } else {
            return START_NOT_STICKY;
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

        // Sent as a message rather than quitting directly, so upload messages already queued ahead
        // of it are still handled before the looper stops.
        Message m = mDocumentServiceHandler.obtainMessage();
        m.what = LOCServiceHandler.MSG_DESTROY;
        mDocumentServiceHandler.sendMessage(m);
    }

    public class LocalBinder extends Binder {
    }

    private class LOCServiceHandler extends Handler {
        private static final int MSG_DESTROY = 99;
        private static final int MSG_UPLOAD_DOCS_TO_SERVER = 0x01;

        private UploadService service;
        /**
         * Keyed by local file path and kept for the handler's lifetime across start requests, so a
         * document whose upload is still running is not queued again by a later request; entries
         * are removed in OnSuccess and OnFailure.
         */
        private HashMap<String, LoanApplication.Document> mDocumentsInProcess;

        public LOCServiceHandler(Looper looper, UploadService service) {
            super(looper);
            this.service = service;
            this.mDocumentsInProcess = new HashMap<>();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_DOCS_TO_SERVER:
                    uploadLoanDocuments(msg.arg1, (Intent) msg.obj);
                    break;
                case MSG_DESTROY:
                    Log.i(TAG,"Stopping Handler Thread");
                    // Quitting the looper lets the HandlerThread's run loop return, ending the
                    // thread.
                    this.getLooper().quit();
                    break;
            }
        }

        private void uploadLoanDocuments(int startId, Intent intent) {
            Log.d(TAG,"----uploadLoanDocuments-----");
            upload(service, startId);
        }

        /**
         * When there is no loan application, nothing is queued and the method just returns.
         */
        public void upload(Context context, int id) {
            LoanApplication loanApplication = WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();
            if (loanApplication != null) {
                String uploadBucket = LOCUtil.getUploadBucket(context);
                // A missing bucket logs whether the preference key exists and its stored value,
                // reports UploadBucketMissingException, and uploads nothing.
                if(uploadBucket == null || TextUtils.isEmpty(uploadBucket)) {
                    Log.e(TAG, "Upload Bucket ["+uploadBucket+"] is present in pref "+mSP.contains("Pref-LoanUploadBucket") + " in Pref ["+mSP.getString("Pref-LoanUploadBucket", null)+"]");
                    Log.logCrashlyticsException(new UploadBucketMissingException());
                    return;
                }
                Log.i(TAG, "Using Bucket "+uploadBucket);
                StorageReference storageRef;
                // getReferenceFromUrl throws IllegalArgumentException for a malformed bucket URL;
                // the fallback is the root of the default bucket, so uploads still proceed.
                try {
                    storageRef = FirebaseStorage.getInstance().getReferenceFromUrl(uploadBucket);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.logCrashlyticsException(e);
                    storageRef = FirebaseStorage.getInstance().getReference();
                }
                // One UploadDocument per request collects just the documents this request starts,
                // with its own completion count and start id.
                UploadDocument uploadDocument = new UploadDocument(context, storageRef, loanApplication, id);
                LoanApplication.Document document = loanApplication.getUserPhoto();
                if(document != null && document.uploadRequired()) {
                    if(!mDocumentsInProcess.containsKey(document.getLocalUrl())) {
                        // mType selects the database column in updateDocument and the server
                        // file-name prefix: 0 for the user photo, 1 for Aadhar front, 2 for Aadhar
                        // back.
                        document.mType = 0;
                        uploadDocument.addDocument(document);
                        mDocumentsInProcess.put(document.getLocalUrl(), document);
                    }
                }

                document = loanApplication.getAadharBack();
                if(document != null && document.uploadRequired()) {
                    if(!mDocumentsInProcess.containsKey(document.getLocalUrl())) {
                        document.mType = 2;
                        uploadDocument.addDocument(document);
                        mDocumentsInProcess.put(document.getLocalUrl(), document);
                    }
                }
                document = loanApplication.getAadharFront();
                if(document != null && document.uploadRequired()) {
                    if(!mDocumentsInProcess.containsKey(document.getLocalUrl())) {
                        document.mType = 1;
                        uploadDocument.addDocument(document);
                        mDocumentsInProcess.put(document.getLocalUrl(), document);
                    }
                }
                // Called even when no document was added, so start can decide whether the service
                // may stop.
                uploadDocument.start();
            }
        }

        private class UploadDocument implements LOCApi.OnCompleteListener {
            /**
             * mUploadFileCount is the number of added documents whose upload has not yet
             * completed.
             */
            private int mUploadFileCount = 0, mStopSelfId;
            /**
             * Callbacks check membership in this map, so results only affect documents that this
             * instance added.
             */
            private HashMap<Document, UploadDocumentListener> mMap = null;
            private StorageReference mStorageRef;
            private Context mContext;
            private LoanApplication mLoanApplication;

            public UploadDocument(Context context, StorageReference storageRef, LoanApplication loanApplication, int startId) {
                mStorageRef = storageRef;
                mContext = context;
                mLoanApplication = loanApplication;
                mMap = new HashMap<>();
                mStopSelfId = startId;
            }

            public void addDocument(Document document) {
                Log.d(TAG, "Adding document "+document);
                // Adding the same document twice neither creates a second listener nor raises the
                // count.
                if(!mMap.containsKey(document)) {
                    UploadDocumentListener uploadDocumentListener = new UploadDocumentListener(document, this);
                    mUploadFileCount++;
                    mMap.put(document, uploadDocumentListener);
                }
            }

            public void start() {
                if(!mMap.isEmpty()) {
                    for (Document document : mMap.keySet()) {
                        uploadFile(document, mMap.get(document));
                    }
                } else {
                    // With nothing to upload, the service stops only when no earlier request still
                    // has a document in flight. For example, if request 1 is uploading the photo
                    // and request 2 finds nothing new, request 2 returns without stopping and
                    // request 1 stops the service when it finishes.
                    if(mDocumentsInProcess.isEmpty()) {
                        Log.i(TAG, "Stopping self for id "+mStopSelfId);
                        service.stopSelf(mStopSelfId);
                    }
                }
            }

            @Override
            public void OnComplete(int status, Object data) {
                Log.d(TAG,"OnComplete document "+data);
                mUploadFileCount--;
                if (mUploadFileCount == 0) {
                    try {
                        LOCService.startServiceToSyncLoanApplication(mContext, "Upload Document Post Execute");
                    } catch (IllegalStateException e) {
                        Log.i(TAG, e.getMessage());
                    }
                    Log.d(TAG,"stopSelf for id "+mStopSelfId);
                    service.stopSelf(mStopSelfId);
                }
            }

            public void OnSuccess(Document document, UploadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG,"OnSuccess "+document);
                if(mMap.containsKey(document)) {
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                    // A success without a download URL is treated as a failed completion: no
                    // database write or broadcast, but the count still drops and the path leaves
                    // the in-flight map.
                    if(downloadUrl == null || downloadUrl.toString() == null) {
                        OnComplete(1, document);
                        mDocumentsInProcess.remove(document.getLocalUrl());
                        return;
                    }
                    Log.d(TAG, "onSuccess for "+document.mType+" Server URL " + downloadUrl.toString());
                    document.setServerUrl(downloadUrl.toString());
                    // Status 2 is written with the server URL as the document's JSON into the
                    // column chosen by mType, before the success broadcast and completion.
                    document.setStatus(2);
                    Log.d(TAG, "Writing "+document.mType+" "+(new Gson().toJson(document)));
                    WalnutApp.getInstance().getDbHelper().updateDocument(mLoanApplication.getUUID(), document.mType, (new Gson()).toJson(document));
                    // Byte counts are long in the snapshot and are narrowed to int for the
                    // broadcast.
                    int total = (int) taskSnapshot.getTotalByteCount();
                    int count = (int) taskSnapshot.getBytesTransferred();
                    // The second argument is the broadcast kind: 0 success here, 1 progress in
                    // OnProgress, 2 failure in OnFailure.
                    WalnutApp.broadcastUpdateDocumentUpload(mLocalBroadcastManager, 0, document.mType, count, total);
                    OnComplete(0, document);
                    mDocumentsInProcess.remove(document.getLocalUrl());
                }
            }

            public void OnProgress(Document document, UploadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG,"OnProgress "+document);
                if(mMap.containsKey(document)) {
                    Log.d(TAG, "onProgress for "+document.mType+" " + taskSnapshot.getBytesTransferred() + " " + taskSnapshot.getTotalByteCount());
                    int total = (int) taskSnapshot.getTotalByteCount();
                    int count = (int) taskSnapshot.getBytesTransferred();
                    WalnutApp.broadcastUpdateDocumentUpload(mLocalBroadcastManager, 1, document.mType, count, total);
                }
            }

            public void OnFailure(Document document, Exception e) {
                Log.e(TAG,"OnFailure "+document+" Exception "+e);
                if(mMap.containsKey(document)) {
                    // A failure broadcasts zero byte counts, since no snapshot is available.
                    WalnutApp.broadcastUpdateDocumentUpload(mLocalBroadcastManager, 2, document.mType, 0, 0);
                    OnComplete(1, document);
                    e.printStackTrace();
                    mDocumentsInProcess.remove(document.getLocalUrl());
                }
            }

            /**
             * The storage path is <UUID>/<server type>_<current millis>.jpeg, so repeated uploads
             * of the same document type get distinct names. For example, the user photo becomes
             * that type's server name followed by _ and the millisecond timestamp, with .jpeg.
             */
            private void uploadFile(Document document, UploadDocumentListener listener) {
                File file = new File(document.getLocalUrl());
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    StorageReference fileRef = mStorageRef.child(mLoanApplication.getUUID() + "/" + LoanApplication.Document.getServerDocumentType(document.mType) + '_' + System.currentTimeMillis() + ".jpeg");
                    UploadTask uploadTask = fileRef.putFile(uri);
                    uploadTask
                            .addOnFailureListener(listener)
                            .addOnSuccessListener(listener)
                            .addOnProgressListener(listener);
                } else {
                    // A missing local file is reported through the same failure path,
                    // synchronously, so the completion count and in-flight map stay consistent.
                    listener.onFailure(new FileNotFoundException());
                }
            }
        }

        /**
         * Binds one document to the three Firebase task callbacks and forwards each result to its
         * UploadDocument.
         */
        private class UploadDocumentListener implements OnFailureListener, OnSuccessListener<UploadTask.TaskSnapshot>, OnProgressListener<UploadTask.TaskSnapshot> {
            private Document mDocument;
            private UploadDocument mListener;

            public UploadDocumentListener(Document document, UploadDocument listener) {
                mDocument = document;
                mListener = listener;
            }

            @Override
            public void onFailure(Exception e) {
                mListener.OnFailure(mDocument, e);
            }

            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                mListener.OnSuccess(mDocument, taskSnapshot);
            }

            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                mListener.OnProgress(mDocument, taskSnapshot);
            }
        }

        /**
         * Reported to Crashlytics when no upload bucket is configured; it is never thrown.
         */
        private class UploadBucketMissingException extends RuntimeException {

        }
    }
}
