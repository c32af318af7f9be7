/*
 * Manages the device owner's phone-number identity: a cached owner record backed by default shared
 * preferences, plus background tasks that ask the backend to send, validate and verify OTPs, look
 * up the number behind an OTP, and check referral codes. Each public start method launches its
 * task only when that task's static slot is null, and the task clears the slot in onPostExecute,
 * so a call made while one is in flight is silently dropped. Results reach callers through
 * OnVerifyListener with 0 for success and 1 for failure, sometimes with a Bundle holding a name
 * and number or an error text. A successful validation stores the owner through setSelf,
 * reconciles UPI state and starts payment syncs, while a failed one clears UPI state. Error texts
 * are pulled out of exception messages by getErrorMessage, with fixed fallback strings when that
 * yields nothing.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMobileNumber;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMReferralInfo;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.services.UPIApiService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Otp {
	private static final String TAG = "Otp";
	/**
	 * Shared callback for every task: result 0 means success, 1 means failure, and the bundle is
	 * null unless the task attaches a name and number or a ResultExtra message.
	 */
	public interface OnVerifyListener {
		void onVerified(int result, Bundle bundle);
	}

	/**
	 * Empty implementation that ignores every result; callers can subclass it and override only
	 * what they need.
	 */
	public static class OnVerifyListenerHelper implements OnVerifyListener {
		public void onVerified(int result, Bundle bundle){
		}
	}


    /**
     * In-memory owner shared by all static methods; null means no verified owner is held. readSelf
     * and setSelf fill it, and clearSelf empties it.
     */
    private static Group.GroupMember mSelf = null;
	/**
	 * Reads preferences only while the cache is null, and fills it only when the verified flag is
	 * true, so an unverified stored number still yields null. Once filled, later preference edits
	 * are not reread here.
	 */
	public static Group.GroupMember readSelf(Context ctx){
		if(mSelf == null){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
			String number = sp.getString("Pref-Owner-Set-By-OTP", null);
			boolean verified = sp.getBoolean("Pref-OwnerVerified", false);
			// The fallback name joins manufacturer and model with a space and applies only when no
			// name preference exists.
			String name = sp.getString("Pref-Owner-Name",
					android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL );
			if(verified){
				mSelf = new Group.GroupMember(name, number);
			}
		}
		return mSelf;
	}

	/**
	 * Returns the cache without reading preferences, so it stays null until readSelf or setSelf
	 * has run in this process.
	 */
	public static Group.GroupMember getSelf(){
		return mSelf;
	}

	/**
	 * The owner as a Contact, or null while there is none.
	 */
	public static Contact getSelfContact(){
		return (mSelf != null) ? new Contact(mSelf.number, mSelf.name) : null;
	}

	/**
	 * Writes the owner and resets the pending SMS OTP, its rule id and the group fetch markers,
	 * then wipes the OTP user time and payment tables so no data tied to an earlier owner remains.
	 * The cache is updated only when verified is true; otherwise it keeps whatever it held before.
	 */
	public static void setSelf(Context context, String name, String number, boolean verified){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("Pref-Owner-Set-By-OTP", number)
                    .putString("Pref-Owner-Name", name)
                    .putBoolean("Pref-OwnerVerified", verified)
                    .putString("Pref-OTP-By-Sms", null)
                    .putLong("Pref-OTP-Rule-Id", 0)
                    .remove("Pref-LST-Get-Groups")
                    .remove("Pref-GroupsFetchStatus")
                    .apply();
		WalnutApp.getInstance().getDbHelper().cleanOtpUserTimeTables();
		WalnutApp.getInstance().getDbHelper().cleanPaymentTables();
		if(verified) {
			mSelf = new Group.GroupMember(name, number);
		}

    }

	/**
	 * Drops the cache and the verified flag and zeros both payment timestamps, so the next
	 * readSelf returns null; the stored number and name are left in place.
	 */
	public static void clearSelf(Context context) {
		mSelf = null;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("Pref-OwnerVerified", false).apply();
		// Clear Payment Timestamps
		sp.edit().putLong("paymentTxnTime", 0)
				.putLong("paymentCardsTime", 0).apply();
		WalnutApp.getInstance().getDbHelper().cleanOtpUserTimeTables();
		WalnutApp.getInstance().getDbHelper().cleanPaymentTables();
	}

	/**
	 * readSelf is called for its side effect of filling the cache from preferences before the null
	 * check.
	 */
	public static boolean isVerificationRequired(Context context){
        readSelf(context);
		Log.i(TAG,"User verified: " + (mSelf != null));
        return mSelf == null;
    }

	/**
	 * Asks the backend which mobile number belongs to the given OTP and reports it, with a contact
	 * name looked up on the device.
	 */
	private static class RequestNumberTask extends AsyncTask<Void, Void, WalnutMMobileNumber> {
		private Context mContext;
		private String otp;
		private String mNumber;
		private String mName;
		OnVerifyListener mListener;

		public RequestNumberTask(Context context, String otp, OnVerifyListener listener) {
			mContext = context;
			this.otp = otp;
			mListener = listener;
		}

		@Override
		protected WalnutMMobileNumber doInBackground(Void... params) {
			try {
				Log.d(TAG, "Requesting Number");
				// Any of the three caught exceptions is logged and leads to a null result, which
				// onPostExecute treats as failure.
				Walnut.Number.Get get = WalnutApp.getInstance().getWalnutApiService().number().get(otp);
				WalnutMMobileNumber response = get.execute();
				return response;
			} catch (IllegalArgumentException ie) {
				Log.e(TAG, "Error requesting Number ", ie);
			} catch (IOException ie) {
				Log.e(TAG, "Error requesting Number ", ie);
			} catch (SecurityException se) {
				Log.e(TAG, "Error requesting Number ", se);
			}
			return null;
		}

		@Override
		protected void onPostExecute(WalnutMMobileNumber otpDetails) {
			super.onPostExecute(otpDetails);
			// The slot is cleared before the cancel check, so a cancelled task still lets
			// requestNumber start a new one.
			mRequestNumberTask = null;
			Log.d(TAG, " onPostExecute Result: " + otpDetails);
			if (isCancelled()) return;
			boolean otpValidNumber = false;

			if (otpDetails != null) {
				String serverNumber = otpDetails.getMobileNumber();
				Log.d(TAG, " valid : " + otpDetails.getValid() + " serverNumber : " + serverNumber);

				// getValid returns a Boolean, so the null check must come before unboxing it.
				if (otpDetails.getValid() != null && otpDetails.getValid()
						&& !TextUtils.isEmpty(serverNumber)) {
					otpValidNumber = true;
					// Example: "+9112345" becomes "12345", while a number without the prefix is
					// kept whole; the lookup below adds +91 back for the contact search.
					mNumber = (serverNumber.startsWith("+91")) ? serverNumber.substring("+91".length())
							: serverNumber;
					mName = ContactsUtil.contactNameLookup(mContext, "+91" + mNumber);
				}

			}

			if (!otpValidNumber) {
				if (mListener != null) {
					// A failure carries no bundle, so the listener gets no reason text.
					mListener.onVerified(1, null);
				}
			} else {
				if (mListener != null) {
					Bundle bundle = new Bundle();
					bundle.putString("NameExtra", mName);
					bundle.putString("NumberExtra", mNumber);

					mListener.onVerified(0, bundle);
				}
			}
		}
	}

	/**
	 * Guard slot: non-null exactly while a number lookup is in flight.
	 */
	private static RequestNumberTask mRequestNumberTask = null;

	/**
	 * When a lookup is already running, this call does nothing and the new listener is never
	 * invoked.
	 */
	public static void requestNumber(Context context, String otp, OnVerifyListener listener){
		if (mRequestNumberTask == null) {
			mRequestNumberTask = new RequestNumberTask(context, otp, listener);
			mRequestNumberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Asks the backend to send an OTP to the number, passing the name, referral code and voice
	 * flag. The String result is null on success and an error text otherwise.
	 */
	private static class RequestOTPTask extends AsyncTask<Void, Void, String> {
		private String name;
		private String number;
		private String referralCode;
		private boolean otpOverPhone;
		OnVerifyListener mListener;

		public RequestOTPTask(String name, String number, boolean otpOverPhone, OnVerifyListener listener, String referralCode) {
			this.name = name;
			// The +91 prefix is always added, so callers pass the number without it.
			this.number = "+91" + number;
			this.otpOverPhone = otpOverPhone;
			mListener = listener;
			this.referralCode = referralCode;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				Log.d(TAG, "Requesting OTP for number : " + number);

				Walnut.Otp.Get get = WalnutApp.getInstance().getWalnutApiService().otp().get(name, number);
				get.setReferralCode(referralCode);
				get.setVoice(otpOverPhone);
				get.execute();

				return null;
			} catch (IllegalArgumentException ie) {
				Log.e(TAG, "Error requesting OTP ", ie);
				// When getErrorMessage yields null or an empty string, control falls through to
				// the generic text returned at the end.
				String message = getErrorMessage(ie.getMessage());
				if(!TextUtils.isEmpty(message)){
					return message;
				}
			} catch (IOException ie) {
				Log.e(TAG, "Error requesting OTP ", ie);
				String message = getErrorMessage(ie.getMessage());
				if(!TextUtils.isEmpty(message)){
					return message;
				}
			} catch (SecurityException se) {
				Log.e(TAG, "Error requesting OTP ", se);
				String message = getErrorMessage(se.getMessage());
				if(!TextUtils.isEmpty(message)){
					return message;
				}
			}
			// Reached only after a caught exception whose text held no parsable Error value.
			return "Requesting OTP failed. Try again..";
		}

		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
			mRequestOTPTask = null;
			if (isCancelled()) return;

			// A non-null message means failure, and the text is handed over as ResultExtra.
			if (message != null) {
				if (mListener != null) {
					Bundle bundle = new Bundle();
					bundle.putString("ResultExtra", message);
					mListener.onVerified(1, bundle);
				}
			} else {
				if (mListener != null) {
					mListener.onVerified(0, null);
				}
			}
		}
	}

	private static RequestOTPTask mRequestOTPTask = null;

	public static void requestOTP(String name, String joinedGroupName, String number,
								  boolean otpOverPhone, OnVerifyListener listener,
								  String referralCode) {
		// Starts the send task unless one is already running, in which case the call and its
		// listener are ignored.
		if (mRequestOTPTask == null) {
			// Format Number Prefix and Request OTP

			mRequestOTPTask = new RequestOTPTask(name, number, otpOverPhone, listener, referralCode);
			mRequestOTPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Validates the OTP together with the device id and name on the OTP API service; on success
	 * the returned number becomes the verified owner and payment data is resynced.
	 */
	private static class ValidateOTPTask extends AsyncTask<Void, Void, WalnutMMobileNumber> {
		private String deviceUUID;
		private String otp;
		private String name;
		private String number;
		private SharedPreferences sp;
		private String referralCode;
		private Context mContext;
		OnVerifyListener mListener;

		public ValidateOTPTask(Context context, String deviceUUID, String otp, String name,
							   String number, OnVerifyListener listener, String referralCode) {
			this.deviceUUID = deviceUUID;
			this.otp = otp;
			this.name = name;
			this.mContext = context;
			this.number = "+91" + number;
			this.sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			this.mListener = listener;
			this.referralCode = referralCode;
		}

		@Override
		protected WalnutMMobileNumber doInBackground(Void... unused) {
			WalnutMMobileNumber response = null;
			try {
				// clearSelf runs before the call, so the owner counts as unverified while
				// validation is pending and remains so unless the success path calls setSelf.
				clearSelf(mContext);
				Walnut.Otp.Validate validate = WalnutApp.getInstance().getOTPWalnutApiService().otp().validate(otp, number, deviceUUID, name);
				validate.setReferralCode(referralCode);
				response = validate.execute();
			} catch (IllegalArgumentException ie) {
				Log.e(TAG, "Error validating OTP ", ie);
			} catch (IOException ie) {
				Log.e(TAG, "Error validating OTP ", ie);
			} catch (SecurityException se) {
				Log.e(TAG, "Error validating OTP ", se);
			}
			return response;
		}

		@Override
		protected void onPostExecute(WalnutMMobileNumber response) {
			super.onPostExecute(response);
			mValidateOTPTask = null;
			// Even when cancelled, UPI state is reconciled: a completed registration is cleared,
			// otherwise accounts not onboarded are deleted, and then the UPI profile is fetched
			// again.
			if (isCancelled()) {
				if (UPIUtil.isUPIRegistrationComplete(mContext)) {
					UPIUtil.clearUPI(mContext);
				} else {
					WalnutApp.getInstance().getDbHelper().deleteAllNotOnboardedUPIAccounts();
				}
				UPIApiService.startServiceToGetUPIProfile(mContext, TAG);
				return;
			}

			// Boolean.TRUE.equals treats a null valid flag as failure without unboxing.
			if (response != null && Boolean.TRUE.equals(response.getValid())) {
				sp.edit().putString("Pref-OTP-By-Sms", null).apply();
				sp.edit().putLong("Pref-OTP-Rule-Id", 0).apply();
				// The owner number stored is the one the server returned, not the locally prefixed
				// number.
				setSelf(mContext, name, response.getMobileNumber(), true);

				if(UPIUtil.isUPIRegistrationComplete(mContext)) {
					// A completed UPI registration survives only when its verified number equals
					// the newly verified one; any mismatch, including one side being null, clears
					// it.
					if (!TextUtils.equals(UPIUtil.getUPIVerifiedPhoneNumber(mContext), response.getMobileNumber())) {
						Log.e(TAG, "Clearing UPI : " + UPIUtil.getUPIVerifiedPhoneNumber(mContext) + " " + response.getMobileNumber());
						UPIUtil.clearUPI(mContext);
					}
				} else {
					WalnutApp.getInstance().getDbHelper().deleteAllNotOnboardedUPIAccounts();
				}
				UPIApiService.startServiceToGetUPIProfile(mContext, TAG);

				WalnutMPaymentConfig success = response.getPaymentConfig();
				WalnutMReferralInfo referralInfo = response.getReferralInfo();
				// Referral details are saved only when a payment config came back and the referral
				// code is non-empty; referral info without a payment config is not stored.
				if (success != null) {
					try {
						Log.d(TAG, "paynimoConfig " + success.toPrettyString());
					} catch (IOException e) {
						e.printStackTrace();
					}
					SharedPreferences.Editor editor = sp.edit();
					if (referralInfo != null && !TextUtils.isEmpty(referralInfo.getReferralCode())) {
						Log.d(TAG, "Referral Code: " + referralInfo.getReferralCode());
						Log.d(TAG, "Referral Info: " + referralInfo.getReferralCodeInformation());
						Log.d(TAG, "Referral ShareInfo: " + referralInfo.getReferralCodeShareInformation());

						editor.putString("Pref-ReferralCode", referralInfo.getReferralCode())
								.putString("Pref-ReferralCodeInfo", referralInfo.getReferralCodeInformation())
								.putString("Pref-ReferralCodeShareInfo", referralInfo.getReferralCodeShareInformation())
								.apply();
					}
				}
				Log.d(TAG, "Calling getGroups from Validate OTP call");
				// IllegalStateException from starting the sync services is caught so the listener
				// still receives its success callback.
				try {
					PaymentService.startServiceToSyncGroups(mContext, true);
					PaymentService.startServiceToSyncCards(mContext, true);
					PaymentService.startServiceToSyncPayments(mContext, TAG, true);
				} catch(IllegalStateException e){
					e.printStackTrace();
				}
				if (mListener != null) {
					mListener.onVerified(0, null);
				}
			} else {
				if(UPIUtil.isUPIRegistrationComplete(mContext)) {
					UPIUtil.clearUPI(mContext);
				} else {
					WalnutApp.getInstance().getDbHelper().deleteAllNotOnboardedUPIAccounts();
				}
				UPIApiService.startServiceToGetUPIProfile(mContext, TAG);

				if (mListener != null) {
					mListener.onVerified(1, null);
                }
				// The local update broadcast is sent only on this failure path, after the listener
				// has been called.
				WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(mContext));
			}
		}
	}


	private static ValidateOTPTask mValidateOTPTask = null;

	public static void validateOTP(Context context, String deviceUUID, String otp,
								   String name, String number, OnVerifyListener listener,
								   String referralCode){
		// Same single-flight guard: a second call while validation runs is dropped.
		if (mValidateOTPTask == null) {
			mValidateOTPTask = new ValidateOTPTask(context, deviceUUID, otp, name, number, listener, referralCode);
			mValidateOTPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Checks a referral code against the prefixed number with the backend; the String result is
	 * null when the code is accepted and an error text otherwise.
	 */
	private static class VerifyReferralCodeTask extends AsyncTask<Void, Void, String> {
		private String deviceUUID;
		private String otp;
		private String name;
		private String number;
		private String prefixNumber;
		private String referralCode;
		private Context mContext;
		OnVerifyListener mListener;

		public VerifyReferralCodeTask(Context context, String deviceUUID, String otp, String name, String number,
						   String referralCode, OnVerifyListener listener) {
			this.name = name;
			this.number = number;
			this.prefixNumber = "+91" + number;
			this.referralCode = referralCode;
			this.deviceUUID = deviceUUID;
			this.otp = otp;
			this.mContext = context;
			this.mListener = listener;
		}

		@Override
		protected String doInBackground(Void... unused) {
			try {
				Log.d(TAG, "Verifying referral code for number : " + prefixNumber + " referralCode " + referralCode);
				// Only the prefixed number and the referral code are sent to the backend.
				Walnut.Referral.Validate validate = WalnutApp.getInstance().getWalnutApiService().referral().validate(prefixNumber, referralCode);
				validate.execute();
				return null;
			} catch (IllegalArgumentException ie) {
				Log.e(TAG, "Error verifying referral code ", ie);
				String message = getErrorMessage(ie.getMessage());
				if(!TextUtils.isEmpty(message)){
					return message;
				}

			} catch (IOException ie) {
				Log.e(TAG, "Error verifying referral code ", ie);
				String message = getErrorMessage(ie.getMessage());
				if(!TextUtils.isEmpty(message)){
					return message;
				}
			}
			return "Error verifying referral code. Try again..";
		}

		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
			// Clearing the slot first lets a new check start even if this one was cancelled.
			mVerifyReferralCodeTask = null;
			if (isCancelled()) return;

			if (message != null) {
				if (mListener != null) {
					Bundle bundle = new Bundle();
					bundle.putString("ResultExtra", message);
					mListener.onVerified(1, bundle);
				}
			} else {
				if (mListener != null) {
					mListener.onVerified(0, null);
				}
			}
		}
	}

	private static VerifyReferralCodeTask mVerifyReferralCodeTask = null;

	public static void verifyReferralCode(Context context, String deviceUUID, String otp,
								   String name, String number, String referralCode, OnVerifyListener listener){
		if (mVerifyReferralCodeTask == null) {
			mVerifyReferralCodeTask = new VerifyReferralCodeTask(context, deviceUUID, otp, name, number, referralCode, listener);
			mVerifyReferralCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Asks the backend to send a fresh OTP through its send endpoint, passing an app version
	 * string and the voice flag.
	 */
	private static class RequestNewOTPTask extends AsyncTask<Void, Void, String> {
		private String number;
		private boolean otpOverPhone;
		OnVerifyListener mListener;

		public RequestNewOTPTask(String number, boolean otpOverPhone, OnVerifyListener listener) {
			this.number = "+91" + number;
			this.otpOverPhone = otpOverPhone;
			mListener = listener;
		}

		@Override
		protected String doInBackground(Void... unused) {
			try {
				Log.d(TAG, "Requesting new OTP for number : " + number);

				Walnut.Otp.Send send = WalnutApp.getInstance().getWalnutApiService().otp().send(number);
				send.setAppVersion(String.valueOf(417));
				send.setVoice(otpOverPhone);
				send.execute();
				return null;
			} catch (IllegalArgumentException ie) {
				Log.e(TAG, "Error requesting new OTP ", ie);
				String message = getErrorMessage(ie.getMessage());
				if(!TextUtils.isEmpty(message)){
					return message;
				}
			} catch (IOException ie) {
				Log.e(TAG, "Error requesting new OTP ", ie);
				String message = getErrorMessage(ie.getMessage());
				if(!TextUtils.isEmpty(message)){
					return message;
				}
			} catch (SecurityException se) {
				Log.e(TAG, "Error requesting new OTP ", se);
				String message = getErrorMessage(se.getMessage());
				if(!TextUtils.isEmpty(message)){
					return message;
				}
			}
			// Same fallback text as RequestOTPTask, used when the exception text gives no Error
			// value.
			return "Requesting OTP failed. Try again..";
		}

		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
			// The slot is reset before the cancel check, so cancellation never blocks later
			// requests.
			mRequestNewOTPTask = null;
			if (isCancelled()) return;

			if (message != null) {
				if (mListener != null) {
					Bundle bundle = new Bundle();
					bundle.putString("ResultExtra", message);
					mListener.onVerified(1, bundle);
				}
			} else {
				if (mListener != null) {
					mListener.onVerified(0, null);
				}
			}
		}
	}

	private static RequestNewOTPTask mRequestNewOTPTask = null;

	/**
	 * Ignored when a send request is already running; the number is passed without the +91 prefix.
	 */
	public static void requestNewOTP(String number, boolean otpOverPhone, OnVerifyListener listener) {
		if (mRequestNewOTPTask == null) {
			// Format Number Prefix and Request OTP

			mRequestNewOTPTask = new RequestNewOTPTask(number, otpOverPhone, listener);
			mRequestNewOTPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Verifies an OTP for a number without touching the owner record; success only clears the
	 * pending SMS OTP preferences.
	 */
	private static class VerifyNewOTPTask extends AsyncTask<Void, Void, WalnutMMobileNumber> {
		private String otp;
		private Context mContext;
		private String number;
		private SharedPreferences sp;

		private OnVerifyListener mListener;

		public VerifyNewOTPTask(Context context, String otp, String number, OnVerifyListener listener) {
			this.otp = otp;
			this.mContext = context;
			this.number = "+91" + number;
			this.sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			this.mListener = listener;
		}

		@Override
		protected WalnutMMobileNumber doInBackground(Void... unused) {
			WalnutMMobileNumber response = null;
			try {
				// Uses the OTP API service and sends just the OTP and the prefixed number, with no
				// device id or name.
				Walnut.Otp.Verify verify = WalnutApp.getInstance().getOTPWalnutApiService().otp().verify(otp, number);
				response = verify.execute();
			} catch (IllegalArgumentException ie) {
				Log.e(TAG, "Error validating OTP ", ie);
			} catch (IOException ie) {
				Log.e(TAG, "Error validating OTP ", ie);
			} catch (SecurityException se) {
				Log.e(TAG, "Error validating OTP ", se);
			}
			return response;
		}

		@Override
		protected void onPostExecute(WalnutMMobileNumber response) {
			super.onPostExecute(response);
			mVerifyNewOTPTask = null;
			if (isCancelled()) return;

			// Unlike ValidateOTPTask, neither success nor failure changes the owner, UPI state or
			// payment syncs.
			if (response != null && Boolean.TRUE.equals(response.getValid())) {
				sp.edit().putString("Pref-OTP-By-Sms", null).apply();
				sp.edit().putLong("Pref-OTP-Rule-Id", 0).apply();
				if (mListener != null) {
					mListener.onVerified(0, null);
				}
			} else {
				if (mListener != null) {
					mListener.onVerified(1, null);
				}
			}
		}
	}

	/**
	 * Guard slot for verifyNewOTP; non-null while a verification is in flight.
	 */
	private static VerifyNewOTPTask mVerifyNewOTPTask = null;

	public static void verifyNewOTP(Context context, String otp, String number, OnVerifyListener listener
									){
		// A call made while verification runs is dropped and its listener never hears back.
		if (mVerifyNewOTPTask == null) {
			mVerifyNewOTPTask = new VerifyNewOTPTask(context, otp, number, listener);
			mVerifyNewOTPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/*
		Extracts the "Error" value from the JSON-encoded "message" field of the
		JSON body embedded in the exception text; null if it cannot be parsed.
	 */
	private static String getErrorMessage(String exception){
		String message = null;
		if(!TextUtils.isEmpty(exception)){
			// Parsing starts at the first brace, so a status line before the body is skipped.
			// Example: a text of Bad Request followed by a body whose message field holds the
			// string {"Error":"Invalid number"} yields Invalid number after two parses. A text
			// without a brace, a missing key or any parse failure gives null.
			int index = exception.indexOf("{");
			if(index >= 0){
				String remaining = exception.substring(index);
				try {
					JSONObject jsonObject = new JSONObject(remaining);
					message = jsonObject.getString("message");
					jsonObject = new JSONObject(message);
					message = jsonObject.getString("Error");
				} catch (JSONException e) {
					message = null;
				}
			}
		}
		return message;
	}
}
