/*
 * Retrofit declarations for four line-of-credit viewer endpoints: approve, reset draw-downs, reset
 * the application by type, and prepay a draw-down. Each takes its ids as query parameters and
 * returns an untyped body.
 */
package com.evdevio.walnut.app.loc.components;

import retrofit2.Call;
import retrofit2.http.HTTP;
import retrofit2.http.Query;

public interface LOCApiInterface {
    @HTTP(method = "GET", path = "/viewer/loc/approve_loc/")
    Call<Object> approveLOC(
            @Query("uuid") String uuid
    );

    /**
     * hasBody is set on the DELETE calls, though no body parameter is declared.
     */
    @HTTP(method = "DELETE", path = "/viewer/loc/reset_lms/", hasBody = true)
    Call<Object> deleteDrawDowns(
            @Query("uuid") String uuid
    );

    @HTTP(method = "DELETE", path = "/viewer/loc/reset_application/", hasBody = true)
    Call<Object> deleteLOC(
            @Query("uuid") String uuid,
            @Query("reset_type") String resetType
    );

    @HTTP(method = "GET", path = "/viewer/loc/prepay/")
    Call<Object> prepayDrawDown(
            @Query("drawdown_uuid") String uuid,
            @Query("amount") long amount
    );

}
