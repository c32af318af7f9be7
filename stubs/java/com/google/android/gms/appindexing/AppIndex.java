// Stand-in for Play services app indexing's AppIndex (com.google.android.gms.appindexing): API is a
// GoogleApiClient API whose client binds to Play services like the others (under Robolectric the
// connection fails); AppIndexApi only logs.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class AppIndex {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API",
            new Api.AbstractClientBuilder<AppIndexClient, Api.ApiOptions.NoOptions>() {
                @Override
                public AppIndexClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new AppIndexClient(context, looper, settings, callbacks, failedListener);
                }
            }, new Api.ClientKey<AppIndexClient>());

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    static final class AppIndexClient extends GmsClient<IInterface> {

        AppIndexClient(Context context, Looper looper, ClientSettings settings,
                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
            super(context, looper, 0, settings, callbacks, failedListener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.appindexing.service.START";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.appindexing.internal.IAppIndexService";
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            // The binder is wrapped as it is, not turned into a service proxy as a library client
            // does.
            return () -> binder;
        }
    }
}
