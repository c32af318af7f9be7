/*
 * Adapts one asynchronous Retrofit call for Google Places search results into an RxJava
 * ObservableEmitter. A response body goes to onNext and a transport failure goes to onError.
 * Emission happens only while the subscriber is not disposed, and onComplete is never called.
 */
package com.evdevio.walnut.app;

import com.evdevio.walnut.app.network.GooglePlacesSearch;

import io.reactivex.ObservableEmitter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GooglePlacesCallback implements Callback<GooglePlacesSearch.GooglePlacesResults>{
    final ShowTxnActivity activity;
    final ObservableEmitter subscriber;

    GooglePlacesCallback(ShowTxnActivity activity, ObservableEmitter subscriber){
        this.activity = activity;
        this.subscriber = subscriber;
    }

    @Override
    public void onResponse(Call<GooglePlacesSearch.GooglePlacesResults> call,
                           Response<GooglePlacesSearch.GooglePlacesResults> response) {

        // Retrofit routes HTTP error statuses here too, not to onFailure; for those, body() is
        // null.
        GooglePlacesSearch.GooglePlacesResults results = response.body();
        if(!subscriber.isDisposed()) {
            subscriber.onNext(results);
        }
    }

    @Override
    public void onFailure(Call<GooglePlacesSearch.GooglePlacesResults> call, Throwable t) {
        // RxJava would hand an error emitted after disposal to its global error handler, so the
        // check keeps late failures from surfacing there.
        if(!subscriber.isDisposed()) {
            subscriber.onError(t);
        }
    }

}
