package com.pritavan.ypp.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdevio.walnut.app.network.AxioApiFactory;
import com.pritavan.ypp.sdk.callback.ApiCallback;

import retrofit2.Call;
import retrofit2.Retrofit;

/** The SDK's server client: Retrofit at the app's API setting (AxioApiFactory's). */
public final class ApiClient {
    private ApiClient() {
    }

    public static Retrofit getRetrofit(Context context) {
        return AxioApiFactory.getRetrofit(context);
    }

    /** Sends the call, or tells the callback at once that there is no network. */
    public static <T> void enqueue(Context context, Call<T> call, ApiCallback<T> callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            callback.onServerUnreachable();
        } else {
            call.enqueue(callback);
        }
    }
}
