/*
 * Runs priority-inbox sync jobs: it fetches server config and thresholds, a full words file, paged
 * word-probability deltas and regex deltas, storing data through DBHelper and progress in default
 * SharedPreferences. The static start helpers send intents, and onStartCommand turns each action
 * into a numbered message for a handler on one background HandlerThread, so jobs run one at a time
 * in arrival order. The config job chains into the others: on first sync it downloads the words
 * file and then the regex delta, and otherwise it runs the word and regex deltas. Chained calls
 * pass -1 so that only the outer job calls stopSelf. Outcomes are reported through local
 * broadcasts and fetch-status preferences.
 */
package com.evdevio.walnut.app.prioritysms.services;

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

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPRegexList;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPWordProbabilities;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.PrioritySmsRegex;
import com.evdevio.walnut.app.prioritysms.components.SmsInboxApiInterface;
import com.evdevio.walnut.app.prioritysms.components.WordsList;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SmsInboxApiService extends Service {
    private static final String TAG = SmsInboxApiService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();

    private SmsInboxApiServiceHandler mServiceHandler;
    private WalnutApp mWalnutApp;
    private SharedPreferences mSP;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Cleared when a word-delta run starts and set only after every page has been stored. It is
     * static, so all instances in the process share it.
     */
    static private boolean mAllCallsComplete;
    /**
     * Retrofit client built lazily by getApiService and then reused through this static field.
     */
    static private SmsInboxApiInterface mService;
    private DBHelper mDBHelper;

    private static final String ACTION_GET_PRIORITY_INBOX_CONFIG = "walnut.prioritysms.service.PRIORITY_INBOX_CONFIG";
    private static final String ACTION_GET_WORD_DELTA = "walnut.prioritysms.service.WORD_DELTA";
    private static final String ACTION_GET_REGEX_DELTA = "walnut.prioritysms.service.REGEX_DELTA";
    private static final String ACTION_RESET_STATUS = "walnut.prioritysms.service.RESET_WORDS_REGEX_FETCH_STATUS";

    // Handler that receives messages from the thread
    private final class SmsInboxApiServiceHandler extends Handler {
        private final String TAG = SmsInboxApiServiceHandler.class.getSimpleName();

        private SmsInboxApiService service;


        public SmsInboxApiServiceHandler(Looper looper, SmsInboxApiService service) {
            super(looper);
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes mirror onStartCommand: 1 is config, 2 is word delta, 3 is regex delta and 4 is
            // status reset. Code 99 comes from onDestroy and quits the looper, which ends the
            // background thread and drops any messages still queued. arg1 carries the start id
            // each job passes to stopSelf.
            switch (msg.what) {
                case 99:
                    getLooper().quit();
                    break;

                case 1:
                    getPriorityInboxConfig(msg.arg1, (Intent) msg.obj);
                    break;

                case 2:
                    getWordsDelta(msg.arg1);
                    break;

                case 3:
                    getRegexDelta(msg.arg1);
                    break;

                case 4:
                    resetWordsRegexFetchStatus(msg.arg1);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returned from onBind but declares no methods, so a bound client gets nothing beyond the
     * binder itself.
     */
    public class LocalBinder extends Binder {

    }

    public static void startServiceToGetPriorityConfig(Context context) {
        Intent intent = new Intent(context, SmsInboxApiService.class);
        intent.setAction(ACTION_GET_PRIORITY_INBOX_CONFIG);
        context.startService(intent);

    }

    public static void startServiceToGetWordDelta(Context context) {
        Intent intent = new Intent(context, SmsInboxApiService.class);
        intent.setAction(ACTION_GET_WORD_DELTA);
        context.startService(intent);

    }

    public static void startServiceToGetRegexDelta(Context context) {
        Intent intent = new Intent(context, SmsInboxApiService.class);
        intent.setAction(ACTION_GET_REGEX_DELTA);
        context.startService(intent);

    }

    public static void startServiceToResetWordsRegexFetchStatus(Context context) {
        Intent intent = new Intent(context, SmsInboxApiService.class);
        intent.setAction(ACTION_RESET_STATUS);
        context.startService(intent);

    }

    @Override
    public void onCreate() {
        Log.i(TAG,"---- onCreate ---- ");
        super.onCreate();
        mWalnutApp = WalnutApp.getInstance();
        mSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mDBHelper = mWalnutApp.getDbHelper();

        // Every job does blocking network and database calls, so they run on this
        // background-priority thread rather than on the main thread, where onStartCommand is
        // called.
        HandlerThread thread = new HandlerThread("SmsInboxApiHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper looper = thread.getLooper();
        mServiceHandler = new SmsInboxApiServiceHandler(looper, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "----- Service starting - startId : " + startId);
        // A restarted service can be handed a null intent. Such starts, and unknown actions below,
        // queue no work.
        if (intent == null || intent.getAction() == null) {
            Log.i(TAG,"Null Intent or Action");
            return START_NOT_STICKY;
        }
        Log.i(TAG,"-------onStartCommand ------ "+intent.getAction());
        // Known actions end by returning START_REDELIVER_INTENT, so the intent is delivered again
        // if the process dies before stopSelf is reached for this start id.
        if( intent.getAction().equals(ACTION_GET_PRIORITY_INBOX_CONFIG) ) {
            // For each start request, send a message to start a job and deliver the
            // start ID so we know which request we're stopping when we finish the job
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 1;
            mServiceHandler.sendMessage(msg);
        } else if( intent.getAction().equals(ACTION_GET_WORD_DELTA) ) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 2;
            mServiceHandler.sendMessage(msg);
        }
        else if (intent.getAction().equals(ACTION_GET_REGEX_DELTA)){
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 3;
            mServiceHandler.sendMessage(msg);
        }
        else if (intent.getAction().equals(ACTION_RESET_STATUS)){
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 4;
            mServiceHandler.sendMessage(msg);
        }
        else {
            return START_NOT_STICKY;
        }

        // We want this service to continue running until it is explicitly
        // stopped
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }


    /**
     * Asks the backend for config and requests the words file only when no word sync time is
     * stored yet. Each caught failure sets words status 3, broadcasts a failed update and stops
     * this start id.
     */
    private void getPriorityInboxConfig(int startId, Intent intent){
        Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            Walnut.Priority.Config config  = walnutService.priority().config();
            long lastWordProbability = sharedPreferences.getLong("Pref-WordProbability",0);
            // Zero means getWords and getWordsDelta have never stored a sync time in this key.
            if(0 == lastWordProbability) {
                config.setGetWordsFile(true);
            }
            config.setAppVersion(String.valueOf(417));

            // Finally, execute the request and print out the result
            WalnutMPConfig configValue = config.execute();
            Log.e(TAG,"returned "+configValue.toPrettyString());

            // Set up the config values to ShortSMS from here onwards
            ShortSms.setCleanSMSStrings(this, configValue.getStrings());
            // Server thresholds replace the stored ones. Where one is missing, the defaults are
            // 0.5 upper, -0.5 lower and -2.0 super-spam.
            ShortSms.setPriorityThreshold(this, configValue.getUpperThreshold() != null
                    ? configValue.getUpperThreshold().floatValue() : 0.5f);
            ShortSms.setSpamThreshold(this, configValue.getLowerThreshold() != null
                    ? configValue.getLowerThreshold().floatValue() : -0.5f);
            ShortSms.setSuperSpamThreshold(this, configValue.getSuperSpamThreshold() != null
                    ? configValue.getSuperSpamThreshold().floatValue() : -2.0f);
            Log.e(TAG, "Currently getting lower threshold as " + configValue.getLowerThreshold() +
                    " And upper threshold as " + configValue.getUpperThreshold());
            String wordsFileUrl = configValue.getWordsFileUrl();
            // The full file is fetched only on first sync and only if the server sent a URL.
            // Without a URL, the delta APIs run from time zero instead.
            if((0 == lastWordProbability) && null != wordsFileUrl) {
                Log.e(TAG,"WordsFileUrl "+wordsFileUrl);
                getWords(this, wordsFileUrl, startId);

            }
            else {
                // Fetch the word and regex deltas
                getWordsDelta(-1);
                // The regex delta still runs when the word delta fails, because getWordsDelta
                // catches its own listed errors.
                getRegexDelta(-1);
                stopSelf(startId);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Status 3 marks a failed words fetch. getWords and the reset job also write this
            // value.
            sharedPreferences.edit().putInt("Pref-PriorityWordsFetched", 3).apply();
            WalnutApp.broadcastUpdatePrioritySMS(LocalBroadcastManager.getInstance(this),false);
            stopSelf(startId);
        } catch (IOException e) {
            e.printStackTrace();
            sharedPreferences.edit().putInt("Pref-PriorityWordsFetched", 3).apply();
            WalnutApp.broadcastUpdatePrioritySMS(LocalBroadcastManager.getInstance(this),false);
            stopSelf(startId);
        } catch (SecurityException e) {
            e.printStackTrace();
            sharedPreferences.edit().putInt("Pref-PriorityWordsFetched", 3).apply();
            WalnutApp.broadcastUpdatePrioritySMS(LocalBroadcastManager.getInstance(this),false);
            stopSelf(startId);
        } catch (AssertionError e) {
            e.printStackTrace();
            sharedPreferences.edit().putInt("Pref-PriorityWordsFetched", 3).apply();
            WalnutApp.broadcastUpdatePrioritySMS(LocalBroadcastManager.getInstance(this),false);
            stopSelf(startId);
        }


    }

    public static SmsInboxApiInterface getApiService() {
        if(mService == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = httpClient.build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://storage.googleapis.com")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            mService = retrofit.create(SmsInboxApiInterface.class);
        }
        return mService;

    }


    /**
     * Downloads and stores the full word list, setting words status to 1 before the request, 2 on
     * success and 3 on failure. The file's update time is saved as the starting point for later
     * word deltas.
     */
    private void getWords(Context context, String wordsFileUrl, int startId){

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("Pref-PriorityWordsFetched", 1).apply();

        Log.e(TAG,"Fetching words file "+wordsFileUrl);
        try {
            Call<WordsList> call = getApiService().getWordsList(wordsFileUrl);
            Response<WordsList> response = call.execute();
            WordsList wordsList = response.body();
            // Retrofit leaves the body null for an unsuccessful response. Raising an IOException
            // sends that case down the same failure path as a network error.
            if (wordsList == null) {
                throw new IOException("Words file request failed with status " + response.code());
            }
            Log.e(TAG, "Got the wordsList of size " + wordsList.words.size());

            WalnutApp.getInstance().getDbHelper().createOrUpdateWordList(wordsList.words);

            Log.d(TAG, "Adding words " + wordsList.words.size());

            sharedPreferences.edit().putInt("Pref-PriorityWordsFetched", 2)
                    .putLong("Pref-WordProbability", wordsList.fileUpdatedOn).apply();
            WalnutApp.broadcastUpdatePrioritySMS(LocalBroadcastManager.getInstance(context),true);

            // The words file takes the place of the first word delta, but regex rules still need
            // their own fetch before this start id is stopped.
            getRegexDelta(-1);
            this.stopSelf(startId);

        } catch (IOException e) {
            e.printStackTrace();
            sharedPreferences.edit().putInt("Pref-PriorityWordsFetched", 3).apply();
            WalnutApp.broadcastUpdatePrioritySMS(LocalBroadcastManager.getInstance(context),false);
            this.stopSelf(startId);
        }
    }

    /**
     * Pages through word-probability changes since the stored sync time, following the server's
     * cursor until it reports no more pages. A startId of -1 means the caller owns the stop, so
     * stopSelf is skipped here.
     */
    private void getWordsDelta(final int startId){
        mAllCallsComplete = false;

        Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
        try {

            long lastWordProbability = mSP.getLong("Pref-WordProbability",0);
            WalnutMPWordProbabilities probabilities;
            // An empty cursor asks for the first page, and each response supplies the cursor for
            // the next one.
            String cursorVal = "";
            do {
                // lastWordProbability is read once before the loop, so every page uses the same
                // starting time while the cursor moves through the results.
                Walnut.Priority.Probability probability  = walnutService.priority().probability(lastWordProbability);
                probability.setCursor(cursorVal);

                // Finally, execute the request
                Log.d(TAG,"Sending values "+probability.toString());
                probabilities = probability.execute();
                cursorVal = probabilities.getCursor();
                if (probabilities.getWords() != null) {
                    final List words = probabilities.getWords();
                    // Each page is written on its own new thread, and the loop waits for the write,
                    // so pages are stored in order before the sync time advances.
                    Throwable writeError = Observable.fromCallable(() -> {
                        mDBHelper.createOrUpdateWordList2(words);
                        return true;
                    }).subscribeOn(Schedulers.newThread())
                            .ignoreElements()
                            .blockingGet();
                    // A failed write becomes an IOException, so the loop stops before the sync
                    // time moves past words that were not stored.
                    if (writeError != null) {
                        throw new IOException(writeError);
                    }
                }
                // Saved after each page, so if a later page fails, the next run reads this newer
                // value as its starting time.
                mSP.edit().putLong("Pref-WordProbability", probabilities.getLastSyncTime()).apply();
            }while (probabilities.getMore() != null && probabilities.getMore());

            mAllCallsComplete = true;
            // Unlike getWords, this job leaves the words fetch-status preference untouched and
            // only broadcasts the outcome.
            WalnutApp.broadcastUpdatePrioritySMS(mLocalBroadcastManager,true);
            if(startId >= 0) {
                stopSelf(startId);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            WalnutApp.broadcastUpdatePrioritySMS(mLocalBroadcastManager,false);
            if(startId >= 0) {
                stopSelf(startId);
            }
        } catch (IOException e) {
            e.printStackTrace();
            WalnutApp.broadcastUpdatePrioritySMS(mLocalBroadcastManager,false);
            if(startId >= 0) {
                stopSelf(startId);
            }
        } catch (AssertionError e) {
            e.printStackTrace();
            WalnutApp.broadcastUpdatePrioritySMS(mLocalBroadcastManager,false);
            if(startId >= 0) {
                stopSelf(startId);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            WalnutApp.broadcastUpdatePrioritySMS(mLocalBroadcastManager,false);
            if(startId >= 0) {
                stopSelf(startId);
            }
        }
    }

    /**
     * Fetches regex rules changed since the stored regex sync time in a single request. It stores
     * each converted rule, then saves the new sync time with status 2; a caught failure leaves the
     * sync time unchanged and sets status 3. Status 1 is written first so the reset job can detect
     * an interrupted run.
     */
    private void getRegexDelta(int startId){

        mSP.edit().putInt("Pref-PriorityRegexFetched", 1).apply();

        Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
        try {
            long lastRegexProbability = mSP.getLong("Pref-Regex", 0);
            Walnut.Priority.Regex regex = walnutService.priority().regex(lastRegexProbability);
            Log.d(TAG,"Calling regex API");
            WalnutMPRegexList regexList = regex.execute();
            Log.d(TAG,"regexList values "+regexList.toPrettyString());

            // With no list, no rules are written, but the returned sync time is still stored
            // below.
            if (regexList.getRegexList() != null) {
                List<PrioritySmsRegex> regexs = PrioritySmsRegex.convertToRegexList(regexList.getRegexList());
                for(PrioritySmsRegex prioritySmsRegex: regexs) {
                    mDBHelper.createOrUpdatePrioritySmsRegex(prioritySmsRegex);
                }
            }
            mSP.edit()
                    .putLong("Pref-Regex", regexList.getLastSyncTime())
                    .putInt("Pref-PriorityRegexFetched", 2).apply();
            WalnutApp.broadcastUpdatePriorityRegex(mLocalBroadcastManager,true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mSP.edit().putInt("Pref-PriorityRegexFetched", 3).apply();
            WalnutApp.broadcastUpdatePriorityRegex(mLocalBroadcastManager,false);
        } catch (IOException e) {
            e.printStackTrace();
            mSP.edit().putInt("Pref-PriorityRegexFetched", 3).apply();
            WalnutApp.broadcastUpdatePriorityRegex(mLocalBroadcastManager,false);
        } catch (SecurityException e) {
            e.printStackTrace();
            mSP.edit().putInt("Pref-PriorityRegexFetched", 3).apply();
            WalnutApp.broadcastUpdatePriorityRegex(mLocalBroadcastManager,false);
        }catch (AssertionError e) {
            e.printStackTrace();
            mSP.edit().putInt("Pref-PriorityRegexFetched", 3).apply();
            WalnutApp.broadcastUpdatePriorityRegex(mLocalBroadcastManager,false);
        }

        // Reached after both success and caught failures. The stop is skipped for -1, where the
        // config or words job stops its own start id.
        if(startId >= 0) {
            stopSelf(startId);
        }
    }

    /**
     * Jobs run one at a time on the handler thread, so a status still at 1 here was left by a
     * fetch that never reached its end. It is marked failed (3), and statuses 0, 2 and 3 are left
     * as they are.
     */
    private void resetWordsRegexFetchStatus(int startId) {
        if(mSP.getInt("Pref-PriorityRegexFetched", 0) == 1){
            mSP.edit().putInt("Pref-PriorityRegexFetched", 3).apply();
        }
        if(mSP.getInt("Pref-PriorityWordsFetched", 0) == 1){
            mSP.edit().putInt("Pref-PriorityWordsFetched", 3).apply();
        }
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"Service destroyed");

        super.onDestroy();
        // Jobs queued before this message still run on the handler thread, and then its looper
        // quits.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 99;
        mServiceHandler.sendMessage(msg);
    }

}
