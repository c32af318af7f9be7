package com.evdevio.walnut.app.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit service for the Places web API; each method returns a Call that runs only on execute or
 * enqueue.
 */
public interface GoogleApiInterface {

    /**
     * The leading slash resolves the path against the host root of the base URL. Retrofit omits
     * query parameters passed as null.
     */
    @GET("/maps/api/place/findplacefromtext/json?")
    Call<GooglePlacesSearch.GooglePlacesResults> googlePlaces(@Query("key") String key,
                                     @Query("input") String input,
                                     @Query("inputtype") String inputtype,
                                     @Query("fields") String fields,
                                     @Query("locationbias") String locationbias);


    @GET("/maps/api/place/nearbysearch/json?")
    Call<GooglePlacesSearch.GooglePlacesResults> nearbySearch(@Query("key") String key,
                                                              @Query("location") String location,
                                                              @Query("radius") long radius,
                                                              @Query("keyword") String keyword);

    /**
     * The given URL replaces the base URL and the fixed paths above.
     */
    @GET
    Call<GooglePlacesSearch.GooglePlacesResults> googlePlaces(@Url String path);
}
