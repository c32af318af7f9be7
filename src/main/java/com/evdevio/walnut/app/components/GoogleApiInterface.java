/*
 * Retrofit interface whose single call fetches Google Places search results from a full request
 * URL.
 */
package com.evdevio.walnut.app.components;

import com.evdevio.walnut.app.network.GooglePlacesSearch;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface GoogleApiInterface {
    @GET
    Call<GooglePlacesSearch.GooglePlacesResults> googlePlaces(@Url String url);
}
