/*
 * Finds candidate merchants for one transaction's POS name and delivers them through
 * WalnutSearchCallbacks. With autoCheckin left true, start builds a single-merchant request
 * holding the lower-cased POS name, UPI flags and the transaction's location. It sends that
 * request to the Walnut backend's hybridSearch on an AsyncTask and converts the reply into
 * LocalMerchant entries with distances. With autoCheckin false it queries Google Places nearby
 * search by name instead and, if that finds nothing, repeats the query by keyword. setApiKey must
 * be called before start, and cancel stops only the backend task.
 */
package com.evdevio.walnut.app.network;

import android.location.Location;
import android.os.AsyncTask;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchants;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Transaction;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class HybridMerchantSearch {
    private static final String TAG = HybridMerchantSearch.class.getSimpleName();
    private WalnutSearchCallbacks callbacks;
    private String apiKey;
    private Transaction txn;

    /**
     * Set only on the backend path; cancel uses it.
     */
    AsyncTask<Void, Void, String> findMerchant;
    private boolean autoCheckin = true;
    private boolean dummy = false;
    private boolean overridePos = false;

    public HybridMerchantSearch(Transaction txn, WalnutSearchCallbacks callbacks) {
        this.callbacks = callbacks;
        this.txn = txn;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAutoCheckin(boolean autoCheckin) {
        this.autoCheckin = autoCheckin;
    }

    public boolean isAutoCheckin() {
        return autoCheckin;
    }

    public boolean isOverridePos() {
        return overridePos;
    }

    public void setOverridePos(boolean overridePos) {
        this.overridePos = overridePos;
    }

    /**
     * Without an api key nothing is searched and no callback fires, on either path.
     */
    public void start() {
        if (apiKey == null) {
            Log.e(TAG, "APIKey not set !");
            return;
        }

        if (!autoCheckin) {
            searchGooglePlaces();
            return;
        } else {
            findMerchant = new AsyncTask<Void, Void, String>() {
                WalnutMMerchants walnutMMerchants;
                // Filled by doInBackground on the worker thread and read by onPostExecute on the
                // main thread; null marks a failed call.
                ArrayList<LocalMerchant> resultList;

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected String doInBackground(Void... params) {
                    Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();

                    try {
                        WalnutMMerchants requestPojo = new WalnutMMerchants();
                        ArrayList<WalnutMMerchant> merchantsList = new ArrayList<WalnutMMerchant>(1);
                        WalnutMMerchant merchant = new WalnutMMerchant();

                        merchant.setPosname(txn.getPos().toLowerCase());
                        // Type 18 transactions are flagged for UPI lookups: merchant transactions
                        // as Walnut UPI and all others as UPI POS.
                        if (txn.getTxnType() == 18) {
                            if (txn.isMerchantTxn()) {
                                merchant.setIsWalnutUpiTxn(true);
                                Log.i(TAG, "request search for VPA");
                            } else {
                                merchant.setIsUpiTxn(true);
                                Log.i(TAG, "request search for UPI POS");
                            }
                        }
                        // Without a location the request carries only the name and flags, and no
                        // distances are computed below.
                        if (txn.getLocation() != null) {
                            merchant.setLat(txn.getLocation().getLatitude());
                            merchant.setLon(txn.getLocation().getLongitude());
                            merchant.setAccuracy((double)txn.getLocation().getAccuracy());
                        }
                        merchantsList.add(merchant);
                        requestPojo.setMerchants(merchantsList);

                        // execute() blocks the worker thread until the backend answers or fails;
                        // its IOExceptions are handled by the catch blocks below.
                        walnutMMerchants = walnutApiService.merchant().hybridSearch(requestPojo).execute();
                        Log.d(TAG, "Response from Walnut: " + walnutMMerchants.toPrettyString());

                        resultList = new ArrayList<>();
                        if (walnutMMerchants.getMerchants() != null) {
                            // Responses that convertFromBackendResponse turns into null are
                            // skipped.
                            for (WalnutMMerchant variable: walnutMMerchants.getMerchants()) {
                                LocalMerchant merchant1 = LocalMerchant.convertFromBackendResponse(variable);
                                if (merchant1 != null) {
                                    if (txn.getLocation() != null) {
                                        float results[] = new float[3];
                                        // Uses the backend's coordinates rather than the converted
                                        // merchant's; results[0] is the distance in metres.
                                        Location.distanceBetween(txn.getLocation().getLatitude(), txn.getLocation().getLongitude(),
                                                variable.getLat(), variable.getLon(), results);
                                        merchant1.setDistance(results[0]);
                                    }

                                    resultList.add(merchant1);
                                }
                            }
                        }
                        // An empty string means success, but onPostExecute decides by resultList,
                        // not by this value.
                        return "";
                    } catch (InterruptedIOException e) {
                        Log.i(TAG, "InterruptedIOException : Cancelled? ");
                        resultList = null;
                        return e.getLocalizedMessage();
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Exception during API call ", e);
                        resultList = null;
                        return "Could not connect, try again later...";
                    } catch (IOException e) {
                        Log.e(TAG, "Exception during API call : " + e.getCause(), e);
                        resultList = null;
                        return "Could not connect, try again later...";
                    } catch (SecurityException e) {
                        Log.i(TAG, "SecurityException " + e);
                        resultList = null;
                        return e.getLocalizedMessage();
                    }
                }

                @Override
                protected void onPostExecute(String error) {
                    if (isCancelled()) {
                        Log.i(TAG, "isCancelled");
                        callbacks.onError(HybridMerchantSearch.this, txn, error);
                        return;
                    }
                    if (resultList == null) {
                        callbacks.onError(HybridMerchantSearch.this, txn, error);
                        return;
                    }

                    // An empty list is passed on as null, which matches GooglePlacesSearch's
                    // convention for no results.
                    if (resultList.size() == 0)
                        callbacks.onResults(HybridMerchantSearch.this, txn, null);
                    else
                        callbacks.onResults(HybridMerchantSearch.this, txn, resultList);
                }
            };

            Log.d(TAG, "Trying Walnut Merchant search for: " + txn.getPos().toLowerCase() + ", LOC: " + txn.getLocation());
            // AsyncTask.execute must be invoked on the main thread, so on this path start must be
            // called there as well.
            findMerchant.execute((Void) null);
        }
    }

    /**
     * Google localsearch API, source : name
     */
    private void searchGooglePlaces()
    {
        // Example: with location 12.9,77.6 and POS "Big Bazaar", the name query ends in
        // &location=12.9,77.6&radius=2000&types=establishment&rankBy=distance&name=Big+Bazaar, and
        // the keyword query ends the same way but with &keyword=Big+Bazaar instead.
        StringBuilder second = new StringBuilder("https://maps.googleapis.com/maps/api/place/nearbysearch/json?key=" + apiKey);
        Location location = txn.getLocation();
        if (location != null) {
            second.append("&location="); second.append(location.getLatitude()); second.append(",");
            second.append(location.getLongitude()); second.append("&radius=2000");
        }
        second.append("&types=");
        // A POS name containing "petro" in any letter case searches fuel and car service place
        // types instead of all establishments.
        if (txn.getPos().toLowerCase().contains("petro"))
            second.append("gas_station|car_repair|car_wash");
        else
            second.append("establishment");

        second.append("&rankBy=distance");

        String pos = txn.getPos();
        String firstSearchQuery;
        // firstSearchQuery is copied from the builder before &name= is appended, so it holds the
        // keyword form while second ends up with the name form; without a POS both urls are
        // identical.
        if (txn.hasPos()) {
            try {
                firstSearchQuery = second.toString().concat("&keyword=" + URLEncoder.encode(pos, "utf8"));
                second.append("&name="); second.append(URLEncoder.encode(pos, "utf8"));
            } catch (UnsupportedEncodingException e) {
                // can never happen
                Log.e(TAG, "Error in URLEncode : " + e, e);
                // This fallback escapes only spaces, leaving other characters of the POS name as
                // they are.
                firstSearchQuery = second.toString().concat("&keyword=" + pos.replaceAll(" ", "%20"));
                second.append("&name=");
                second.append(pos.replaceAll(" ", "%20"));
            }
        } else
            firstSearchQuery = second.toString();

        String queryByKeyword = firstSearchQuery;
        String queryByName = second.toString();

        // Search by name first, fall back to the keyword query when nothing is found
        GooglePlacesSearch googlePlacesSearch = new GooglePlacesSearch(txn, new GooglePlacesSearch.GooglePlacesSearchCallbacks() {
            @Override
            public void onResults(ArrayList<LocalMerchant> merchants) {
                if (merchants == null)
                    placeFirstSearchFailed(queryByKeyword);
                else
                    callbacks.onResults(HybridMerchantSearch.this, txn, merchants);
            }

            @Override
            public void onError(Throwable t) {
                callbacks.onError(HybridMerchantSearch.this, txn, "Could not connect, try again later...");
            }
        });
        googlePlacesSearch.query(queryByName);
    }

    /**
     * Runs the keyword query and passes its result on unchanged, including null when nothing
     * matched.
     */
    private void placeFirstSearchFailed(String firstSearchQuery) {
        GooglePlacesSearch googlePlacesSearch = new GooglePlacesSearch(txn, new GooglePlacesSearch.GooglePlacesSearchCallbacks() {
            @Override
            public void onResults(ArrayList<LocalMerchant> merchants) {
                callbacks.onResults(HybridMerchantSearch.this, txn, merchants);
            }

            @Override
            public void onError(Throwable t) {
                callbacks.onError(HybridMerchantSearch.this, txn, "Could not connect, try again later...");
            }
        });
        googlePlacesSearch.query(firstSearchQuery);
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    public boolean isDummy() {
        return dummy;
    }

    /**
     * Cancels only the backend AsyncTask; a Google Places search already in flight still delivers
     * its callback.
     */
    public void cancel() {
        if (findMerchant != null)
            findMerchant.cancel(true);
    }

    /**
     * Both methods pass the search object and its transaction along with the outcome; results is
     * null when nothing was found.
     */
    public interface WalnutSearchCallbacks {
        void onResults(HybridMerchantSearch hybridMerchantSearch, Transaction txn, ArrayList<LocalMerchant> results);
        void onError(HybridMerchantSearch hybridMerchantSearch, Transaction txn, String error);
    }
}
