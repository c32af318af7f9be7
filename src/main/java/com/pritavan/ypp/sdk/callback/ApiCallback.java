package com.pritavan.ypp.sdk.callback;

import retrofit2.Callback;

/** A Retrofit callback that is also told when the device has no network to reach the server. */
public interface ApiCallback<T> extends Callback<T> {
    void onServerUnreachable();
}
