package com.evdevio.walnut.app.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIFSCSearchResults;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearch;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Static entry points for payment syncing and IFSC lookup.
 */
public class PaymentsApi {
	private static final String TAG = "PaymentsApi";

	private static ExecutorService mPaymentsThreadPool;

	/**
	 * The listener receives 0 when the broadcast carries Status 1, and 1 with the intent extras
	 * for any other status.
	 */
	public static void getTxns(Context context, String tag, OnCompleteListener listener) {

		Log.i(TAG, "getTxns");
		final String tag1 = tag;
		final OnCompleteListener listener1 = listener;
		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

		BroadcastReceiver broadcastRcvr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String tag = intent.getStringExtra("TagValue");
				// Broadcasts with another tag are ignored, so concurrent calls with distinct tags
				// each see only their own result. The receiver stays registered until a matching
				// tag arrives.
				if (TextUtils.equals(tag, tag1)) {
					localBroadcastManager.unregisterReceiver(this);
					// A missing Status extra reads as 2 and is reported as failure.
					int status = intent.getIntExtra("Status", 2);
					if (status == 1) {

						// 0 = success
						listener1.OnComplete(0, null);

					} else {

						// 1 = failure, extras carry the details
						listener1.OnComplete(1, intent.getExtras());
					}
				}
			}
		};

		// The receiver is registered before the service starts so that a fast reply is not missed.
		localBroadcastManager.registerReceiver(broadcastRcvr, new IntentFilter("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS"));
		PaymentService.startServiceToSyncPayments(context, tag, false);
	}

	/**
	 * A no-op listener for callers that ignore the result.
	 */
	public static class OnCompleteListenerHelper implements OnCompleteListener {
		@Override
		public void OnComplete(int status, Bundle bundle) {

		}
	}
	public interface OnCompleteListener {
		public void OnComplete(int status, Bundle bundle);
	}

	/**
	 * A blocking backend call that runs on the calling thread and throws IOException when the
	 * request fails.
	 */
	public static WalnutMIFSCSearchResults searchIFSCCode(String IFSCcode) throws IOException, IllegalArgumentException {

		Walnut walnutAPIService = WalnutApp.getInstance().getIFSCSearchWalnutApiService();

		WalnutMIfscSearch search = new WalnutMIfscSearch();
		search.setSearchString(IFSCcode);

		Walnut.Search apiSearch = walnutAPIService.search();
		Walnut.Search.Ifsc searchifsc = apiSearch.ifsc(search);
		return searchifsc.execute();
	}

}
