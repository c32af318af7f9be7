/*
 * Runs a Google Places HTTP query for a transaction and turns the returned places into
 * LocalMerchant entries tagged for that transaction. The constructor stores the transaction and
 * callbacks and lazily builds one Retrofit service that every instance shares. query wraps the
 * asynchronous Retrofit call in an RxJava Observable and handles the result on the Android main
 * thread. It normalises each merchant and hands the list to GooglePlacesSearchCallbacks, or null
 * when no places came back.
 */
package com.evdevio.walnut.app.network;

import android.location.Location;

import com.evdevio.walnut.app.components.GoogleApiInterface;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.Transaction;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GooglePlacesSearch {
    /**
     * Static, so the Retrofit client is built once by the first constructor call and then reused;
     * query relies on it being set.
     */
    private static GoogleApiInterface mApiService;
    private GooglePlacesSearchCallbacks callbacks;
    private Transaction txn;

    private static final String TAG = GooglePlacesSearch.class.getSimpleName();

    public GooglePlacesSearch(Transaction txn, GooglePlacesSearchCallbacks callbacks)
    {
        this.callbacks = callbacks;
        this.txn = txn;

        // init retrofit API service singleton
        if (mApiService == null) {
            // Gson maps the JSON response body onto GooglePlacesResults through its SerializedName
            // annotations.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://maps.googleapis.com/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            mApiService = retrofit.create(GoogleApiInterface.class);
        }
    }

    public void query(String url)
    {
        // Api call with RxJava Observer
        Observable
                .create((ObservableOnSubscribe<Object>) emitter -> mApiService.googlePlaces(url).enqueue(new Callback<GooglePlacesResults>() {
                    @Override
                    public void onResponse(Call<GooglePlacesResults> call, Response<GooglePlacesResults> response) {
                        GooglePlacesResults places = response.body();
                        emitter.onNext(places);
                    }

                    @Override
                    public void onFailure(Call<GooglePlacesResults> call, Throwable t) {
                        // Network or conversion failures end the stream and reach
                        // callbacks.onError through the second subscribe handler.
                        emitter.onError(t);
                    }
                }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // Anything other than a non-null GooglePlacesResults is reported as no
                    // results.
                    if ((o != null) && (o instanceof GooglePlacesResults)) {
                        GooglePlacesResults places = (GooglePlacesResults) o;
                        // An absent or empty result list is reported as null rather than an empty
                        // list; HybridMerchantSearch uses that null as its cue to run the keyword
                        // fallback.
                        if ((places.merchants == null) || (places.merchants.size() == 0))
                            callbacks.onResults(null);
                        else {
                            // Save the results
                            for (LocalMerchant merchant : places.merchants) {
                                // The generic "establishment" type is removed from the categories
                                // before they are translated.
                                if (merchant.categories != null)
                                    merchant.categories.remove("establishment");
                                // Marks the entry as a Google name-search result with no backend
                                // merchant id and as not online.
                                merchant.merchantId = 0L;
                                merchant.online = false;
                                merchant.source = "google_name";
                                LocalMerchant.translateCategories(merchant);

                                merchant.setPosName(txn.getPos());
                                // Distance is set only when the transaction has a location;
                                // results[0] receives the distance in metres from the
                                // transaction's position to the place.
                                if (txn.getLocation() != null) {
                                    float results[] = new float[3];
                                    Location.distanceBetween(txn.getLocation().getLatitude(), txn.getLocation().getLongitude(),
                                            merchant.geometry.location.lat, merchant.geometry.location.lng, results);
                                    merchant.setDistance(results[0]);
                                }
                            }
                            callbacks.onResults(places.merchants);
                        }
                    } else
                        callbacks.onResults(null);
                }, throwable -> callbacks.onError(throwable));
    }

    /**
     * Both methods run on the Android main thread because of observeOn.
     */
    public interface GooglePlacesSearchCallbacks {
        void onResults(ArrayList<LocalMerchant> merchants);
        void onError(Throwable t);
    }

    /**
     * Google Places API, designed as both object and data model.
     */
    public static class GooglePlacesResults {
        /**
         * Nearby and text search responses put places under "results" and autocomplete under
         * "predictions"; either one fills this list.
         */
        @SerializedName(value = "results", alternate = {"predictions"})
        @Expose
        public ArrayList<LocalMerchant> merchants;

        /**
         * Filled by single-place responses; query does not read it.
         */
        @SerializedName("result")
        @Expose
        public LocalMerchant merchant;

        @SerializedName("status")
        @Expose
        public String status;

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
