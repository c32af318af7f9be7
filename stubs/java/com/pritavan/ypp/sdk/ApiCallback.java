// Stand-in for the YPP SDK's ApiCallback (com.pritavan.ypp.sdk): the outcome of a call to the SIM-binding server.
package com.pritavan.ypp.sdk;

import retrofit2.Call;
import retrofit2.Response;

public interface ApiCallback<T> {

    /** The device has no network, so the call was not made. */
    void onServerUnreachable();

    void onResponse(Call<T> call, Response<T> response);

    void onFailure(Call<T> call, Throwable t);
}
