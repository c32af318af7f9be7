package com.evdevio.walnut.app.api;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.Transaction;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Each instance holds one transaction and its callback, while all instances share one static
 * Retrofit service.
 */
public final class GooglePlacesSearch {

    public interface PlacesCallback {

    }

    public static GoogleApiInterface apiService;
    public final Transaction transaction;
    public final PlacesCallback callback;

    /**
     * The handler is stored as a PlacesCallback, so PlacesResultHandler must be assignable to it.
     */
    public GooglePlacesSearch(Transaction transaction, @NonNull final PlacesResultHandler callback) {
        this.callback = callback;
        this.transaction = transaction;

        // Built only on the first construction; later instances reuse the same service.
        if(apiService == null) {
            // Create the shared Places API service once.
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl("https://maps.googleapis.com/")
                    .addConverterFactory(GsonConverterFactory.create());
            Retrofit retrofit = builder.build();
            apiService = retrofit.create(GoogleApiInterface.class);
        }
    }

    /**
     * Kept from shrinking because Gson fills these fields by reflection.
     */
    @Keep
    public static class GooglePlacesResults {
        /**
         * Both list keys map here: nearby search returns "results", and find-place returns
         * "candidates".
         */
        @SerializedName(value="results", alternate={"candidates"})
        public ArrayList<LocalMerchant> merchants;
        @SerializedName("result")
        public LocalMerchant merchant;
        @SerializedName("status")
        public String status;

        @NonNull
        @Override
        public String toString() {
            return "GooglePlacesResults{" +
                    "merchants=" + merchants +
                    ", merchant=" + merchant +
                    ", status='" + status + '\'' +
                    '}';
        }
    }
}
