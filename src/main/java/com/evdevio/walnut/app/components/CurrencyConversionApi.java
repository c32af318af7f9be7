/*
 * Fetches a currency's forex rate from the Walnut backend on a background pool and writes it,
 * along with any top INR rates in the reply, into the local database. getConversionRate builds a
 * task whose doInBackground makes the network call. Its onPostExecute then runs on the main
 * thread: it stores the rates, stamps the sync time and reports to the listener. Caught failures
 * collapse into a null result, which the listener sees as code 1.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMConversionRate;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMForexRate;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CurrencyConversionApi
{
    /**
     * Created lazily by getThreadPoolExecutor and rebuilt if it has been shut down; every
     * conversion task in the process shares it.
     */
    private static ExecutorService mConversionRateApiThreadPool;
    public interface OnCompleteListener {
        public abstract void OnComplete(int retCode, Bundle values);
    }

    private static final String TAG = CurrencyConversionApi.class.getSimpleName();
    private static AsyncTask mGetAndUpdateConversionRatesTask;
    /**
     * A cached pool starts threads on demand and reuses idle ones, and executeOnExecutor with it
     * lets several lookups run at once instead of queuing on AsyncTask's default serial executor.
     */
    public static Executor getThreadPoolExecutor() {
        if (mConversionRateApiThreadPool == null || mConversionRateApiThreadPool.isShutdown())
            mConversionRateApiThreadPool = Executors.newCachedThreadPool();
        return mConversionRateApiThreadPool;
    }

    /**
     * Must be called on the main thread, as AsyncTask requires; the constructor also fetches the
     * DB helper and preferences on this caller thread. The result comes back only through
     * listener, so with a null listener the rates are still stored but nobody is told.
     */
    public static void getConversionRate(Context context, String symbol, OnCompleteListener listener) {

        getAndUpdateConversionRatesTask mGetAndUpdateConversionRatesTask = new getAndUpdateConversionRatesTask(context, symbol, listener);
        mGetAndUpdateConversionRatesTask.executeOnExecutor(getThreadPoolExecutor());
    }

    /* Fetches the forex rate for a currency and stores it, along with the top INR rates, as conversion rates */
    private static class getAndUpdateConversionRatesTask extends AsyncTask<Void, Void, WalnutMForexRate> {

        private Context mContext;
        private String mCurrencySymbol;
        private OnCompleteListener mListener;
        private DBHelper mDBHelper;
        private SharedPreferences sp;

        public getAndUpdateConversionRatesTask(Context context, String currencySymbol, OnCompleteListener listener) {
            mContext = context;
            mListener = listener;
            mCurrencySymbol = currencySymbol;
            mDBHelper = WalnutApp.getInstance().getDbHelper();
            sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        }

        /**
         * Only IllegalArgumentException, IOException and SecurityException are caught and turned
         * into null; any other exception from the call escapes the task.
         */
        @Override
        protected WalnutMForexRate doInBackground(Void... params) {
            // Call the Walnut API

            Log.d(TAG, "doInBackground getAndUpdateConversionRatesTask symbol" + mCurrencySymbol);
            try {
                WalnutMForexRate result = WalnutApp.getInstance().getWalnutApiService().forexRate().get(mCurrencySymbol).execute();
                return result;
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "Error Getting conversion rate ", iae);
            } catch (IOException ioe) {
                Log.e(TAG, "Error Getting conversion rate ", ioe);
            } catch (SecurityException se) {
                Log.e(TAG, "Error Getting conversion rate ", se);
            }
            return null;
        }

        @Override
        protected void onPostExecute(WalnutMForexRate forexRate) {
            super.onPostExecute(forexRate);
            Log.d(TAG, "onPostExecute getAndUpdateConversionRatesTask");
            mGetAndUpdateConversionRatesTask = null;
            if (this.isCancelled()) {
                return;
            }

            // A non-null reply always gives retCode 0, even when inrRate is null; in that case the
            // Bundle handed to the listener has no conversionRate key, and only the top rates, if
            // any, are stored.
            if (forexRate != null) {
                Bundle values = new Bundle();
                if(forexRate.getInrRate() != null) {
                    Log.d(TAG, "onPostExecute update returned " + forexRate.getCurrency() + " " + forexRate.getInrRate());
                    values.putDouble("conversionRate", forexRate.getInrRate());
                    WalnutMConversionRate conversionRate = new WalnutMConversionRate();
                    // The single rate's currency is upper-cased before storing, while the top
                    // rates below are stored exactly as returned.
                    conversionRate.setCurrency(forexRate.getCurrency().toUpperCase());
                    conversionRate.setRate(forexRate.getInrRate());
                    mDBHelper.addOrUpdateConversionRate(conversionRate);
                }
                // The sync timestamp is written only when top rates are present, so a reply that
                // carries just inrRate leaves the last-synced time unchanged.
                if(forexRate.getTopInrRates()!=null) {
                    for (WalnutMConversionRate conversionRate: forexRate.getTopInrRates()) {
                        mDBHelper.addOrUpdateConversionRate(conversionRate);
                    }
                    // Update the last synced time
                    sp.edit().putLong("Pref-LastSyncedConversionRate", System.currentTimeMillis()).apply();
                }
                if(mListener!=null)
                    mListener.OnComplete(0, values);
            }
            else {
                // Reached when doInBackground caught an exception; the listener then gets code 1
                // and no Bundle.
                Log.e(TAG, "Error Getting conversion rate ");
                if(mListener!=null)
                    mListener.OnComplete(1, null);
            }
        }
    }
}
