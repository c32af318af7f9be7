/*
 * Wraps a per-transaction merchant lookup. search records the query, starts a HybridMerchantSearch
 * for the same transaction, and forwards that search's two callbacks to this class's callback,
 * passing this wrapper in place of the inner search. apiKey is read only when the search starts,
 * so set it before calling search or execute. Results and errors arrive only through the callback;
 * nothing is returned.
 */
package com.evdevio.walnut.app.api;

import android.content.Context;

import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.network.HybridMerchantSearch;

import java.util.ArrayList;

/**
 * The other versions' merchant lookup for one transaction, done by the main program's
 * {@link HybridMerchantSearch} (the backend's merchants, then Google Places). Searches of one
 * screen hold {@link #lock} while they start.
 */
public class MerchantSearch {

    public static final Object lock = new Object();

    public interface MerchantSearchCallback {
        void onResults(MerchantSearch merchantSearch, Transaction txn, ArrayList<LocalMerchant> results);

        void onError(MerchantSearch merchantSearch, Transaction txn, String message);
    }

    /**
     * Fixed at construction; each search reads the transaction's place name or pos again at start.
     */
    public final Transaction txn;
    private final MerchantSearchCallback callback;
    public String apiKey;
    /**
     * Set by the summary for its background lookups; HybridMerchantSearch has no such option.
     */
    public boolean deleteMerchant;
    /**
     * Set by the transaction screen when the user asks again; HybridMerchantSearch always asks
     * the server.
     */
    public boolean forceRefresh;
    /**
     * What was searched for: the transaction's place or pos.
     */
    public String query;

    public MerchantSearch(Transaction txn, MerchantSearchCallback callback) {
        this.txn = txn;
        this.callback = callback;
    }

    public void search(Context context) {
        // Overwritten on every start, so query always reflects the latest search.
        query = txn.getPlaceNameOrPos();
        // Each callback hands MerchantSearch.this back, so a receiver running several searches can
        // tell which one finished and read its query and flags.
        HybridMerchantSearch search = new HybridMerchantSearch(txn, new HybridMerchantSearch.WalnutSearchCallbacks() {
            @Override
            public void onResults(HybridMerchantSearch hybridMerchantSearch, Transaction txn, ArrayList<LocalMerchant> results) {
                callback.onResults(MerchantSearch.this, txn, results);
            }

            @Override
            public void onError(HybridMerchantSearch hybridMerchantSearch, Transaction txn, String error) {
                callback.onError(MerchantSearch.this, txn, error);
            }
        });
        // Whatever apiKey holds at this moment, null included, is passed on unchanged.
        search.setApiKey(apiKey);
        search.start();
    }

    /**
     * A second entry point that only calls search.
     */
    public void execute(Context context) {
        search(context);
    }
}
