/*
 * Categorises stored transactions in bulk using the Walnut backend's merchant search. start
 * creates an AsyncTask that reads the last categorised transaction id from shared preferences and
 * loads the POS names of uncategorised transactions after it. It sends them in batches of 25 to
 * hybridSearch and applies each matched merchant to every still-uncategorised transaction with
 * that POS name. Progress is reported per batch, and the new watermark id is saved only when every
 * batch succeeds. The outcome reaches WalnutCategoriseCallbacks with a flag saying whether any
 * transaction changed.
 */
package com.evdevio.walnut.app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchants;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.TxnMerchantInfo;
import com.evdevio.walnut.app.db.DBHelper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WalnutCategorise {
    private static final String TAG = WalnutCategorise.class.getSimpleName();
    private WalnutCategoriseCallbacks callbacks;

    private AsyncTask<Void, Float, String> findMerchant;
    private boolean autoCheckin = true;
    private DBHelper dbHelper;
    private Context context;

    public WalnutCategorise(Context context, WalnutCategoriseCallbacks callbacks) {
        this.callbacks = callbacks;
        this.context = context;
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * @param async sync call returns when found, async in a separate thread and callback
     */
    public void start(boolean async)
    {
        findMerchant = new AsyncTask<Void, Float, String>() {
            WalnutMMerchants walnutMMerchants;

            SharedPreferences sp;
            long categorisedId;
            long newCategorisedId;
            boolean updated = false;
            int count = 0;

            @Override
            protected void onPreExecute() {
                sp = PreferenceManager.getDefaultSharedPreferences(context);
                // -1 is the value used when no watermark has been saved yet.
                categorisedId = sp.getLong("Pref-LastCategorisedTxn", -1);
            }

            @Override
            protected String doInBackground(Void... params) {
                Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();
                ArrayList<TxnMerchantInfo> merchants = new ArrayList<>();

                // Fills merchants with the uncategorised POS entries after categorisedId; the
                // return value is what gets saved as the new watermark on success.
                newCategorisedId = dbHelper.getUncategorisedPosNamesAfter(merchants, categorisedId);
                long uncategorisedCount = dbHelper.getUncategorisedCount(categorisedId);
                // Example: 60 POS entries give batches 0-25, 25-50 and 50-60, with progress
                // published at start 0, 25 and 50 and a final call reporting 60 of 60.
                int start = 0, increment = 25;
                while (start < merchants.size()) {
                    int end = start + increment;
                    if (end > merchants.size())
                        end = merchants.size();
                    // Progress values travel as floats because the task's progress type is Float;
                    // onProgressUpdate unpacks them in this order.
                    publishProgress((float)newCategorisedId, (float)start, (float)merchants.size(), (float)uncategorisedCount);
                    // subList is a view of merchants, which stays valid because merchants is not
                    // modified during the loop.
                    List<TxnMerchantInfo> merchantsSlice = merchants.subList(start, end);

                    Log.d(TAG, "Trying PosNames: " + start + "-" + end + "/" + merchants.size() + " : " + merchantsSlice);
                    try {
                        WalnutMMerchants requestPojo = new WalnutMMerchants();
                        ArrayList<WalnutMMerchant> pojoList = new ArrayList<>(merchantsSlice.size());

                        for (TxnMerchantInfo merchantInfo : merchantsSlice) {
                            WalnutMMerchant merchant = new WalnutMMerchant();

                            merchant.setPosname(merchantInfo.getPos().toLowerCase());
                            // Type 18 entries are marked as Walnut UPI lookups when they are UPI
                            // merchants and as UPI POS lookups otherwise.
                            if (merchantInfo.getTxnType() == 18) {
                                if (merchantInfo.isUPIMerchant()) {
                                    merchant.setIsWalnutUpiTxn(true);
                                    Log.i(TAG, "request search for VPA");
                                } else {
                                    merchant.setIsUpiTxn(true);
                                    Log.i(TAG, "request search for UPI POS");
                                }
                            }

                            pojoList.add(merchant);
                        }
                        requestPojo.setMerchants(pojoList);

                        walnutMMerchants = walnutApiService.merchant().hybridSearch(requestPojo).execute();

                        if (walnutMMerchants.getMerchants() != null) {
                            Log.d(TAG, "Walnut Backend category responses: " + walnutMMerchants.getMerchants().size());
                            for (WalnutMMerchant variable: walnutMMerchants.getMerchants()) {
                                /*
                                 * Update multi type txns with this posname
                                 */
                                LocalMerchant merchant1 = LocalMerchant.convertFromBackendResponse(variable);
                                if (merchant1 != null) {
                                    // Looks up every auto-categorisable transaction with the
                                    // returned POS name, so one backend match can update several
                                    // transactions.
                                    for (ShortSms shortSms : dbHelper.getTransactions(null,
                                            Transaction.getAllAutoCategoriseTypes(), variable.getPosname(), null, null,true)) {
                                        Transaction txn = (Transaction) shortSms;
                                        // Only uncategorised transactions that have a POS name or
                                        // are merchant transactions are changed; count tallies
                                        // them for the log.
                                        if(txn.isNotCategorised() && (txn.hasPos() || txn.isMerchantTxn())) {
                                            txn.updateFromMerchant(dbHelper, merchant1, false, true);
                                            updated = true;
                                            count++;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (InterruptedIOException e) {
                        Log.e(TAG, "InterruptedIOException : Cancelled? ", e);
                        return e.getLocalizedMessage();
                    } catch (SecurityException e) {
                        Log.e(TAG, "SecurityException : Non-playservice device ", e);
                        return e.getLocalizedMessage();
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Exception during API call ", e);
                        return "Could not connect, try again later...";
                    } catch (IOException e) {
                        Log.e(TAG, "Exception during API call : " + e.getCause(), e);
                        return "Could not connect, try again later...";
                    }

                    start = end;
                }
                // The final progress update shows completion and is skipped when there was nothing
                // to categorise.
                if (merchants.size() > 0)
                    publishProgress((float)newCategorisedId, (float)merchants.size(), (float)merchants.size(), (float)uncategorisedCount);
                return "";
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                // values[3] is unboxed to float and then cast to long for the last parameter.
                callbacks.onProgress(values[0], values[1], values[2], (long)(float)values[3]);
            }

            @Override
            protected void onPostExecute(String error)
            {
                if (isCancelled()){
                    Log.i(TAG, "isCancelled");
                    callbacks.onError(WalnutCategorise.this, updated, error);
                    return;
                }

                // A non-empty string from doInBackground is an error message; updated can still be
                // true because earlier batches already wrote their changes.
                if (!error.isEmpty())
                    callbacks.onError(WalnutCategorise.this, updated, error);
                else {
                    Log.d(TAG, "Categorised " + count + " txns");
                    // The saved watermark only moves forward.
                    if (newCategorisedId > categorisedId) {
                        Log.d(TAG, "Saving categorised TxnID: " + newCategorisedId);
                        sp.edit().putLong("Pref-LastCategorisedTxn", newCategorisedId).apply();
                    }

                    callbacks.onResults(WalnutCategorise.this, updated);
                }
            }
        };

        if (async) {
            findMerchant.execute((Void) null);
        } else {
            // The caller waits up to 100 seconds for the task; a timeout, interruption or
            // execution failure is reported through onError with updated false.
            try {
                findMerchant.execute((Void) null).get(100, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
                callbacks.onError(this, false, "Error");
            }
        }
    }

    /**
     * onProgress receives the watermark id, the batch start index, the number of POS entries and
     * the uncategorised count, in the order doInBackground publishes them.
     */
    public interface WalnutCategoriseCallbacks {
        void onResults(WalnutCategorise hybridMerchantSearch, boolean updated);
        void onError(WalnutCategorise hybridMerchantSearch, boolean updated, String error);
        void onProgress(float lastCategorisedId, float count, float uncategorisedCount,
                        long uncategorisedCount1);
    }
}
