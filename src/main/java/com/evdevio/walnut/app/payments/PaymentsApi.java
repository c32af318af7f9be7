/*
 * Static entry points for payment backend work. getTxns starts a sync service and waits for its
 * local broadcast. getDiscount and uploadPaymentRequest run their backend call on a shared, lazily
 * created cached pool and post the outcome back through a main-thread Handler. searchIFSCCode
 * calls the backend on the caller's own thread. Listeners get 0 for success and 1 for failure.
 */
package com.evdevio.walnut.app.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIFSCSearchResults;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearch;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscounts;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransaction;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransactions;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PaymentsApi {
	private static final String TAG = "PaymentsApi";

	/**
	 * Created on first use by getThreadPool and shared by every pooled request in this class.
	 */
	private static ExecutorService mPaymentsThreadPool;

	/**
	 * The receiver is registered before the service starts, so the completion broadcast cannot
	 * arrive unheard. It matches on the "TagValue" extra, so concurrent syncs with different tags
	 * each get only their own result.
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
				if (TextUtils.equals(tag, tag1)) {
					// Unregistering on the first matching broadcast makes the listener fire at
					// most once; broadcasts with other tags leave the receiver in place.
					localBroadcastManager.unregisterReceiver(this);
					// A missing Status defaults to 2, which counts as failure; only 1 means
					// success.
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

		localBroadcastManager.registerReceiver(broadcastRcvr, new IntentFilter("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS"));
		// The tag handed to the service here is the value the receiver waits for in TagValue.
		PaymentService.startServiceToSyncPayments(context, tag, false);
	}

	/**
	 * Fetches the discounts offered for a payment type, or those of one coupon when couponCode is
	 * given. The listener gets 0 and the WalnutMPaymentDiscounts on the main thread, or 1 and null
	 * when the request fails.
	 */
	public static void getDiscount(Context context, final String paymentType, final String couponCode, final OnCompleteListenerHelper listener) {
		// An unset device id is sent as an empty string, whereas uploadPaymentRequest passes null.
		final String deviceUuid = PreferenceManager.getDefaultSharedPreferences(context).getString("Pref-Device-Uuid", "");
		final Handler handler = new Handler(Looper.getMainLooper());
		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				WalnutMPaymentDiscounts discounts = null;
				try {
					Walnut.Payment.Discount request = WalnutApp.getInstance().getPaymentWalnutApiService().payment().discount(deviceUuid, paymentType);
					if (!TextUtils.isEmpty(couponCode)) {
						request.setCouponCode(couponCode);
					}
					discounts = request.execute();
				} catch (IOException | IllegalArgumentException e) {
					Log.e(TAG, "getDiscount failed " + e);
				}
				final WalnutMPaymentDiscounts result = discounts;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The cast picks the Object overload, so only listeners that override
						// OnComplete(int, Object) see the discounts.
						listener.OnComplete(result != null ? 0 : 1, (Object) result);
					}
				});
			}
		});
	}

	/**
	 * Sends a money request to the backend and keeps it, with the status the server gives it, in
	 * the local database. The listener gets 0 on the main thread once the server has it, else 1.
	 */
	public static void uploadPaymentRequest(final Context context, final PaymentTransaction paymentTxn, final OnCompleteListener listener) {
		final String deviceUuid = PreferenceManager.getDefaultSharedPreferences(context).getString("Pref-Device-Uuid", null);
		final Handler handler = new Handler(Looper.getMainLooper());
		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// Stays 1 unless every step, the database write included, finishes without an
				// IOException or IllegalArgumentException.
				int status = 1;
				try {
					WalnutMUPIPaymentTransaction walnutPaymentTxn = paymentTxn.toWalnutMPaymentTransaction(context);
					walnutPaymentTxn.setDeviceUuid(deviceUuid);
					WalnutMUPIPaymentTransactions response = WalnutApp.getInstance().getPaymentWalnutApiService().upi().transactionAdd(walnutPaymentTxn).execute();
					if (response != null && response.getTransactions() != null && response.getTransactions().size() > 0) {
						// Only the first returned transaction's status is applied. A null or empty
						// response keeps the local status, yet the transaction is still saved and
						// reported as success.
						paymentTxn.setTxnStatus(PaymentTransaction.serverStatusToStatus(response.getTransactions().get(0).getStatus()));
					}
					WalnutApp.getInstance().getDbHelper().addOrUpdatePaymentTransaction(paymentTxn);
					status = 0;
				} catch (IOException | IllegalArgumentException e) {
					Log.e(TAG, "uploadPaymentRequest failed " + e);
				}
				final int result = status;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.OnComplete(result, null);
					}
				});
			}
		});
	}

	/**
	 * synchronized, so two first callers on different threads cannot create two pools; the cached
	 * pool reuses idle threads and adds new ones as needed.
	 */
	private static synchronized ExecutorService getThreadPool() {
		if (mPaymentsThreadPool == null) {
			mPaymentsThreadPool = Executors.newCachedThreadPool();
		}
		return mPaymentsThreadPool;
	}

	/**
	 * A no-op listener for callers that ignore the result. getDiscount hands its result to the
	 * Object form.
	 */
	public static class OnCompleteListenerHelper implements OnCompleteListener {
		@Override
		public void OnComplete(int status, Bundle bundle) {

		}

		public void OnComplete(int status, Object data) {

		}
	}
	public interface OnCompleteListener {
		public void OnComplete(int status, Bundle bundle);
	}

	/**
	 * Blocks the calling thread until the backend answers and passes its exceptions on to the
	 * caller, unlike the pooled calls above.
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
