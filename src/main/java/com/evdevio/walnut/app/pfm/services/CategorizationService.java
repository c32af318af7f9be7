/*
 * Runs transaction categorisation jobs as a started service on one background HandlerThread.
 * onStartCommand turns each recognised start intent into a Handler message that carries its
 * startId, so jobs run one at a time in arrival order. Message 1 runs a PfmEffect through
 * CategorizationTask. Message 2 gathers the POS names of matching deposit transactions and hands
 * them to a RemitterCategorizer. CategorizationCallback and the empty-result path end a start with
 * stopSelf(startId), which stops the service only once the latest start has been handled.
 * onDestroy queues a quit message, so the looper ends after the messages ahead of it.
 */
package com.evdevio.walnut.app.pfm.services;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import android.support.v4.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.evdevio.walnut.app.apimodels.ApiPfmMRemitter;
import com.evdevio.walnut.app.database.TransactionDao;
import com.evdevio.walnut.app.database.WalnutDatabase;

import com.evdevio.walnut.app.utility.AppDispatchers;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.Pair;
import kotlinx.coroutines.CoroutineScopeKt;

import com.evdevio.walnut.app.utility.AppLogger;

public class CategorizationService extends Service {
    /**
     * Alias for the service instance, used as the Context for the broadcast manager and inside the
     * handler.
     */
    public final CategorizationService self = this;

    /**
     * Created in onCreate; CategorizationCallback sends its ready and update broadcasts through
     * it.
     */
    public LocalBroadcastManager dataManager;
    /**
     * Bound to the background thread's looper in onCreate, which Android runs before
     * onStartCommand and onDestroy can use it.
     */
    public CategorizationHandler serviceHandler;
    public static final int ACTION_TYPE_NONE = 0;

    public CategorizationService() {
    }

    /**
     * Starts the service with the credit action, which onStartCommand routes to handler message 2.
     */
    public static void startCreditCategorization(ContextWrapper contextWrapper) {
        Intent i = new Intent(contextWrapper, CategorizationService.class);
        i.setAction("com.walnut.app.service.CATEGORIZE_CREDIT_TXNS");
        try {
            contextWrapper.startService(i);
        } catch (IllegalStateException e) {
            // startService throws IllegalStateException when the platform refuses to start a
            // service from the background; the request is then dropped after the trace is printed.
            e.printStackTrace();
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Started-only service: returning null refuses any binding.
        return null;
    }

    @Override
    public final void onCreate() {
        AppLogger.info("CategorizationService","---- onCreate ---- ");
        super.onCreate();

        dataManager = LocalBroadcastManager.getInstance(self);
        /* Since service is not launched in separate processes a new thread
         * is required which will run in background to handle intent extras
         */
        // An Android handler thread internally operates on a looper.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        Looper serviceLooper = thread.getLooper();
        serviceHandler = new CategorizationHandler(serviceLooper);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.info("CategorizationService", "----- Service starting - startId : "+startId);
        // A null intent or action carries no job, so nothing is queued and the system is told not
        // to recreate the service for it.
        if(intent == null || intent.getAction() == null) {
            AppLogger.info("CategorizationService", "Null Intent or Action");
            return Service.START_NOT_STICKY;
        }

        AppLogger.info("CategorizationService","-------onStartCommand ------ "+intent.getAction());

        // arg1 carries the startId and obj carries the intent, so the handler can later stop the
        // service for exactly this start.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;

        if(intent.getAction().equals("com.walnut.app.service.CATEGORIZE")) {
            // what 1 selects the PfmEffect categorisation in handleMessage.
            msg.what = 1;
            serviceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;          // To make sure this intent runs to completion
        } if(intent.getAction().equals("com.walnut.app.service.CATEGORIZE_CREDIT_TXNS")) {
            // what 2 selects the deposit remitter categorisation, which has no named constant in
            // the handler.
            msg.what = 2;
            serviceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;          // To make sure this intent runs to completion
        }

        // Any other action leaves the obtained message unsent and asks for no restart.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy () {
        AppLogger.info("CategorizationService","Service destroyed");
        super.onDestroy();

        /* The workerLooper copy of messages in the serviceMsgQueue will also be destroyed when
         * the handlerThread quits */
        Message msg = serviceHandler.obtainMessage();
        // The quit is queued behind any pending jobs instead of running at once, so earlier
        // messages are still handled before the looper stops.
        msg.what = CategorizationHandler.WHAT_QUIT_SELF;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }

    /**
     * Runs on the HandlerThread's looper, so each job below holds up the next one until it
     * returns.
     */
    public final class CategorizationHandler extends Handler {
        public static final int WHAT_QUIT_SELF = 3;
        public static final int WHAT_CATEGORIZATION = 1;

        public CategorizationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            Context context = self;
            switch(msg.what)  {
                case WHAT_CATEGORIZATION:
                    final int startId = msg.arg1;

                    // The callback keeps the startId, so finishing this run stops the service for
                    // this start only.
                    PfmEffect pfmEffect = new PfmEffect(context, new CategorizationCallback(startId));
                    AsyncTask<Void, Float, String> categorizeTask = new CategorizationTask(pfmEffect);

                    try {
                        // get blocks this handler thread for up to 100 seconds. If the wait is
                        // interrupted, the task throws, or the time runs out, the job is reported
                        // as failed through the same callback.
                        categorizeTask.execute(new Void[]{null})
                                .get(100, TimeUnit.SECONDS);
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        e.printStackTrace();
                        pfmEffect.callback.onTaskFinished(false);
                    }
                    break;
                case 2:
                    final int startId2 = msg.arg1;

                    WalnutDatabase db = WalnutDatabase.getInstance(self);
                    Context bContext = self;
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(bContext.getApplicationContext());

                    ArrayList<ApiPfmMRemitter> remitters = new ArrayList<>();
                    // Stored cut-off id, 0 when absent; only rows with a larger _id are queried.
                    long lastIndex = sharedPreferences.getInt("Pref-LastCategorisedDepositTxnId", 0);
                    TransactionDao transactionDao = db.transactionDao;
                    ArrayList<String> posNames = new ArrayList<>();
                    // POS names of matching deposit transactions after the last processed id,
                    // together with the highest id among them
                    String selection = "_id > " + lastIndex
                            + " AND (depositTxnCategorisedBy = 0 OR depositTxnCategorisedBy = 2 )  AND walnutTransactions.type = 17 AND walnutTransactions.flags & 1 = 0  AND walnutTransactions.flags & 16 = 0  AND walnutTransactions.flags & 8 = 0  AND walnutTransactions.flags & 128 = 0 ";
                    // Grouping by pos gives one row per distinct POS name, holding the highest _id
                    // in that group. For example, with the stored id at 4 and rows A(5), B(7) and
                    // A(9), the loop collects A and B and a maxId of 9.
                    Cursor cursor = transactionDao.database.query("walnutTransactions", new String[]{"pos", "MAX(_id)"}, selection, null, "pos",
                            null, null);
                    int maxId = 0;
                    if (cursor != null) {
                        // On an empty result moveToFirst fails and isAfterLast is already true, so
                        // the loop does not run and maxId stays 0.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            posNames.add(cursor.getString(cursor.getColumnIndexOrThrow("pos")));
                            // Column 1 is MAX(_id) from the projection.
                            maxId = Math.max(maxId, cursor.getInt(1));
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                    // The names and the highest id go together to the result callback.
                    Pair<ArrayList<String>, Integer> repno = new Pair<>(posNames, maxId);

                    for (String eachRemitter : posNames) {
                        ApiPfmMRemitter apiPfmMRemitter = new ApiPfmMRemitter();
                        apiPfmMRemitter.setPosname(eachRemitter);
                        remitters.add(apiPfmMRemitter);
                    }
                    if(remitters.size() > 0) {
                        // Categorisation runs in a coroutine on the background dispatcher, so this
                        // case returns at once and the next message can start before the result
                        // arrives.
                        RemitterCategorizer rc = new RemitterCategorizer(remitters, bContext, new CategorizationResultCallback(this,db,sharedPreferences,repno,startId2), null);
                        rc.launchIn(CoroutineScopeKt.CoroutineScope(AppDispatchers.background));
                    }  else {
                        // With nothing to categorise, this start is finished at once through the
                        // enclosing service.
                        stopSelf(startId2);
                    }
                    break;
                case WHAT_QUIT_SELF:
                    // Stops this handler's looper and ends the HandlerThread; messages queued
                    // after this one are not handled.
                    getLooper().quit();
                    break;
            }
        }

        /**
         * Ends a what-1 job: it always broadcasts readiness, broadcasts an update only on success,
         * then stops the service for its own startId.
         */
        public final class CategorizationCallback implements PfmEffect.CategoryListClicked {
            public final int startId;

            public CategorizationCallback(int startId) {
                this.startId = startId;
            }

            @Override
            public final void onTaskFinished(boolean success) {
                CategorizationService service = getService();
                Broadcaster.send("walnut.app.WALNUT_READY", service.dataManager);

                if (success) {
                    Broadcaster.send("walnut.app.WALNUT_UPDATE", service.dataManager);
                }
                AppLogger.debug("CategorizationServiceHandler" , "Categorization Failed");
                // Stop the service using the startId, so that we don't stop
                // the service in the middle of handling another job
                service.stopSelf(startId);
            }
        }

        /**
         * Gives the nested callback the enclosing service instance.
         */
        final CategorizationService getService() {
            return CategorizationService.this;
        }
    }
}
