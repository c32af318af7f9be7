/*
 * Shows the user's UPI bank accounts and virtual payment addresses (VPAs) from the local database
 * and runs every change to them through UPIApi Rx calls: add, delete and set a default bank,
 * change or reset the PIN, check a balance, add, enable, disable or choose a primary VPA, block or
 * unblock a VPA, and deregister the profile. Every subscription goes into mDisposable, and most
 * actions are guarded by the shared mIsProcessing busy flag. After a server call succeeds, the
 * database and in-memory lists are updated. Then syncAccounts or syncVpas starts the background
 * service, which reports back by local broadcast. PIN-based actions first run initUPI and then
 * build a CredentialsBuilder, whose result receiver fires the server call once the PIN is
 * captured.
 */
package com.evdevio.walnut.app.upi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.AllPaynimoInstrumentsActivity;
import com.evdevio.walnut.app.BlockedVPAListActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.UPIBankAdapter;
import com.evdevio.walnut.app.adapters.UPIVpaAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.PhoneStatePermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.SimUtil;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.CredsAllowed;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.Vpa;
import com.evdevio.walnut.app.upi.Views.AddVpaDialog;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.evdevio.walnut.app.views.WalnutBottomSheet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.rxbinding2.view.RxView;
import com.garvanix.upisdk.PNBPaymentActivity;
import com.garvanix.upisdk.components.CredentialsBuilder;
import com.garvanix.upisdk.components.UPIResultReceiver;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class UPISettingsActivity extends AppCompatActivity {

	/**
	 * Also passed as the tag with every sync service request and compared against the broadcast's
	 * TagValue extra, so the receiver only reacts to syncs this screen started.
	 */
	static final String TAG = "UPISettingsActivity";

	public static boolean FIXME_FLAG_SHOW_SCAN_QR = false;
	/**
	 * When true, onCreateOptionsMenu reveals the block_vpa menu item; being static, the value is
	 * shared by every instance of this screen.
	 */
	public static boolean FIXME_FLAG_SHOW_BLOCKED_VPA = false;
	/**
	 * When true, onCreateOptionsMenu reveals the unblock_vpa menu item.
	 */
	public static boolean FIXME_FLAG_SHOW_UNBLOCK_VPA = false;
	public static boolean FIXME_FLAG_SHOW_REFRESH_BALANCE = false;
	/**
	 * When true, onCreate shows the add-VPA entry even if the remote setting from UPIUtil is off;
	 * the VPA count limit still applies.
	 */
	public static boolean FIXME_FLAG_SHOW_ADD_VPA = false;
	/**
	 * When true, balanceInquiry first asks for the phone state permission and checks for a SIM
	 * before opening PIN entry; when false it goes straight to upiBalanceInquiry.
	 */
	private static boolean CHECK_SIM_PRESENT_FOR_BALANCE_ENQUIRY = true;

	TextView mAddNewVPA;

	private TextView mTitle;
	private TextView mCardTitle;
	private TextView mAddBankTV;
	private TextView mDeleteProfile;

	private RecyclerView mVpaRecycler;
	FrameLayout mMainContainer;

	/**
	 * The VPA currently marked primary and selected in mVPAList; assigned by fetchUPIVpaData and
	 * replaced when the user taps another VPA.
	 */
	private Vpa mSelectedVpa = null;
	/**
	 * The default bank account in mAccounts; when another account becomes default, its credit and
	 * debit flags are reset to "N" in memory.
	 */
	private UPIAccount mSelectedUPIAccount = null;
	/**
	 * Busy flag shared by nearly every action. Each action sets it before its async step, and its
	 * error, completion and cancel paths clear it. Handlers that see it set return at once, so a
	 * path that fails to clear it leaves all guarded buttons ignoring taps.
	 */
	boolean mIsProcessing = false;
	private ProgressBar mDeleteProfileProgress;

	private RecyclerView mUPIBankRecycler;
	private UPIBankAdapter mUPIBankAdapter;
	private UPIVpaAdapter mVpaAdapter;
	/**
	 * Backing lists for the two adapters. They are refilled in place with clear and addAll, so
	 * each adapter keeps the same list reference.
	 */
	private ArrayList<UPIAccount> mAccounts;
	private ArrayList<Vpa> mVPAList;

	private int mTestCount;
	DBHelper mDBHelper;
	NumberFormat nf;

	CompositeDisposable mDisposable;
	WalnutBottomSheet mWalnutBottomSheet;
	AddVpaDialog mAddVpaDialog;

	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Set when a sync is requested while one of the same kind is running. The receiver replays it
	 * once on completion, so three requests during one running sync cause just one extra sync.
	 */
	private boolean mUPIAccountsNeedsSyncing = false;
	private boolean mUPIVpasNeedsSyncing = false;
	/**
	 * True from the moment a sync service request starts until the matching completion broadcast
	 * arrives.
	 */
	private boolean mSyncingAccounts = false;
	private boolean mSyncingVpas = false;

	/**
	 * "Initializing.." dialog shared by the change-PIN and balance flows. It is set back to null
	 * after dismissal so the next initUPI emission can create a new one.
	 */
	private AlertDialog mProgressDialog = null;
	private AlertDialog mDeleteBankProgressDialog = null;

	/**
	 * Opens the add-bank screen with request code 4542. mIsProcessing stays true until
	 * onActivityResult handles that code.
	 */
	private View.OnClickListener mAddBankClickListener = view -> {
		if (mIsProcessing) return;
		mIsProcessing = true;

		Intent addBankIntent = AddUPIBankActivity.launchIntent(UPISettingsActivity.this);
		startActivityForResult(addBankIntent, 4542);
	};

	private View.OnClickListener mResetPinClickListener = view -> {
		if (mIsProcessing) return;
		mIsProcessing = true;

		// The adapter stores each row's holder as the clicked view's tag; the holder carries the
		// UPIAccount for that row.
		UPIBankAdapter.UPIBankHolder viewTag = (UPIBankAdapter.UPIBankHolder) view.getTag();
		UPIAccount account = viewTag.upiAccount;
		Intent resetPinIntent = SetUPIPinActivity.launchForgetPinIntent(UPISettingsActivity.this,
				account.getUUID());
		// Request code 4560 is matched in onActivityResult, which clears the busy flag and reloads
		// accounts on success.
		startActivityForResult(resetPinIntent, 4560);
	};

	private View.OnClickListener mChangePinClickListener = view -> {
		if (mIsProcessing) return;
		mIsProcessing = true;

		UPIBankAdapter.UPIBankHolder holder = (UPIBankAdapter.UPIBankHolder) view.getTag();
		// initUPI may emit several times. The null check keeps just one progress dialog, and the
		// PIN screen opens only on completion. changeMPIN leaves mIsProcessing set until its PIN
		// capture or server call ends.
		mDisposable.add(UPIApi.initUPI(UPISettingsActivity.this, false).subscribe(integer -> {
			if (mProgressDialog == null) {
				mProgressDialog = Util.showProgressDialog(UPISettingsActivity.this, R.color.colorPrimaryDark, "Initializing..");
			}
		}, throwable -> {
			Toast.makeText(UPISettingsActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
			mIsProcessing = false;

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}, () -> {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			changeMPIN(UPISettingsActivity.this, holder);
		}));
	};

	/**
	 * Delete-bank flow. A confirmation dialog leads to deleteBankAccount. On success the onNext
	 * handler flags the row deleted in the database, and the completion handler removes it from
	 * the list and starts an account sync.
	 */
	private View.OnClickListener mDeleteBankClickListener = view -> {
		if (mIsProcessing) return;
		mIsProcessing = true;

		UPIBankAdapter.UPIBankHolder holder = (UPIBankAdapter.UPIBankHolder) view.getTag();
		UPIAccount account = holder.upiAccount;
		holder.mProgressBar.setVisibility(View.VISIBLE);

		new AlertDialog.Builder(this, R.style.AlertDialogStyle)
				.setTitle("Confirm")
				.setMessage("Are you sure you want to delete this bank?")
				.setPositiveButton("Yes", (dialog, which) -> {
					// The row's delete button stays disabled until the request ends, and a
					// blocking progress dialog covers the screen.
					holder.deleteBank.setEnabled(false);
					showDeleteBankProgressDialog();

					mDisposable.add(UPIApi.deleteBankAccount(UPISettingsActivity.this, account.getAccRefNumber(),
							account.getIfsc()).subscribe(upiResponse -> {
						if (upiResponse != null && upiResponse.success) {
							mDBHelper.updateUPIAccountDeleteFlag(account.getUUID());
						} else {
							// RxJava routes an exception thrown inside onNext to the onError
							// handler below, so a response without success is reported the same
							// way as a network error.
							throw new Exception("Unable to delete bank account " + account.toString());
						}
					}, throwable -> {
						String message = throwable.getMessage();
						if (throwable instanceof ApiErrorException) {
							ApiErrorException upiException = (ApiErrorException) throwable;
							// Only for errors W004 and W005 is the message rebuilt as errorMsg
							// followed by the response code in parentheses; for example errorMsg
							// "X" with response "Y" shows "X(Y)". Other errors show the
							// throwable's own message.
							if (TextUtils.equals(upiException.errorCode, "W004")
									|| TextUtils.equals(upiException.errorCode, "W005")) {
								message = upiException.errorMsg + "(" + upiException.response.response + ")";
							}
						}
						new AlertDialog.Builder(UPISettingsActivity.this, R.style.AlertDialogStyle).setMessage(message)
								.setPositiveButton("OK", (dialog1, which1) -> {

								}).setCancelable(false).show();
						holder.mProgressBar.setVisibility(View.GONE);
						holder.deleteBank.setEnabled(true);
						mIsProcessing = false;

						if(mDeleteBankProgressDialog.isShowing() && !isFinishing()) {
							mDeleteBankProgressDialog.dismiss();
							mDeleteBankProgressDialog = null;
						}
					}, () -> {
						holder.mProgressBar.setVisibility(View.GONE);
						holder.deleteBank.setEnabled(true);
						// The account is removed from memory only after completion. A failed
						// delete therefore leaves the row in place with its button re-enabled.
						mAccounts.remove(account);
						mUPIBankAdapter.notifyDataSetChanged();
						mIsProcessing = false;

						if(mDeleteBankProgressDialog.isShowing() && !isFinishing()) {
							mDeleteBankProgressDialog.dismiss();
							mDeleteBankProgressDialog = null;
						}

						syncAccounts();

						Toast.makeText(UPISettingsActivity.this, "Deleted bank account", Toast.LENGTH_SHORT).show();
					}));
				})
				.setNegativeButton("No", (dialog, which) -> {
					dialog.dismiss();
					mIsProcessing = false;
				}).setOnDismissListener(dialog -> {
					holder.mProgressBar.setVisibility(View.GONE);
					mIsProcessing = false;
				}
		).show();
	};

	/**
	 * Set-default flow. An account that is already default returns before the busy check, so
	 * tapping it does nothing. Otherwise the server call runs, the database default is updated in
	 * onNext, and the in-memory flags are swapped on completion.
	 */
	private View.OnClickListener mMakeDefaultClickListener = view -> {
		UPIBankAdapter.UPIBankHolder holder = (UPIBankAdapter.UPIBankHolder) view.getTag();
		final UPIAccount upiAccount = holder.upiAccount;
		if (upiAccount.isDefaultAccount()) return;

		if (mIsProcessing) return;
		holder.mProgressBar.setVisibility(View.VISIBLE);
		mIsProcessing = true;

		mDisposable.add(UPIApi.setDefaultAccountRx(UPISettingsActivity.this, upiAccount.getAccRefNumber(), upiAccount.getIfsc()).subscribe(upiResponse -> {
			Log.p(TAG, "setDefaultAccountRx");
			if (upiResponse != null && upiResponse.success) {
				mDBHelper.setDefaultAccount(upiAccount.getUUID());
			} else if (upiResponse != null) {
				// A failed response carries the server's message into onError; a null response
				// uses a fixed message instead.
				throw new Exception(upiResponse.message);
			} else {
				throw new Exception("changePrimaryAccount failed");
			}
		}, throwable -> {
			mIsProcessing = false;
			holder.mProgressBar.setVisibility(View.GONE);

			String message = throwable.getMessage();
			if (throwable instanceof ApiErrorException) {
				ApiErrorException upiException = (ApiErrorException) throwable;
				if (TextUtils.equals(upiException.errorCode, "W004")
						|| TextUtils.equals(upiException.errorCode, "W005")) {
					message = upiException.errorMsg + "(" + upiException.response.response + ")";
				}
			}

			Toast.makeText(UPISettingsActivity.this, message,
					Toast.LENGTH_SHORT).show();
		}, () -> {
			holder.mProgressBar.setVisibility(View.GONE);

			// Swapping the flags in memory keeps the displayed list in step with the database
			// without reloading it: the old default gets "N" and the new one "D".
			if (mSelectedUPIAccount != null) {
				mSelectedUPIAccount.setDefaultDebit("N");
				mSelectedUPIAccount.setDefaultCredit("N");
			}
			upiAccount.setDefaultCredit("D");
			upiAccount.setDefaultDebit("D");
			mSelectedUPIAccount = upiAccount;

			mUPIBankAdapter.notifyDataSetChanged();
			mIsProcessing = false;

			syncAccounts();
		}));
	};

	private View.OnClickListener mRequestBalanceClickListener = view -> {
		if (mIsProcessing) return;
		mIsProcessing = true;

		UPIBankAdapter.UPIBankHolder holder = (UPIBankAdapter.UPIBankHolder) view.getTag();
		// Same initUPI step as the change-PIN listener; on completion the SIM and permission
		// checks in balanceInquiry run before PIN entry.
		mDisposable.add(UPIApi.initUPI(UPISettingsActivity.this, false).subscribe(integer -> {
			if (mProgressDialog == null) {
				mProgressDialog = Util.showProgressDialog(UPISettingsActivity.this, R.color.colorPrimaryDark, "Initializing..");
			}
		}, throwable -> {
			Toast.makeText(UPISettingsActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
			mIsProcessing = false;
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}, () -> {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			balanceInquiry(holder);
		}));
	};

	/**
	 * Opens the add-VPA dialog only while the database holds fewer VPAs than UPIUtil's limit. The
	 * non-null check on mAddVpaDialog keeps a second dialog from opening. For example, with limit
	 * 3 and count 2 the dialog opens; after an add the count is 3, which is at least 3, so the
	 * entry is hidden.
	 */
	private View.OnClickListener mAddNewVPAClickListener = view -> {
		long allowedLimit = UPIUtil.getVPALimit(UPISettingsActivity.this);
		int vpaCount = mDBHelper.getVPACount();
		if (vpaCount < allowedLimit) {
			if (mAddVpaDialog == null) {
				mAddVpaDialog = new AddVpaDialog(UPISettingsActivity.this,
						new AddVpaDialog.AddVpaDialogActionListener() {
							@Override
							public void onVpaAdded(Vpa vpa) {
								fetchUPIVpaData();
								if(mDBHelper.getVPACount() >= UPIUtil.getVPALimit(UPISettingsActivity.this)) {
									mAddNewVPA.setVisibility(View.GONE);
								}
								syncVpas();
								// The dialog reference is cleared on both add and cancel, so a
								// later tap can open a fresh dialog.
								mAddVpaDialog = null;
							}

							@Override
							public void onCancel() {
								mAddVpaDialog = null;
							}
						});
				mAddVpaDialog.show();
			}

		} else {
			Toast.makeText(UPISettingsActivity.this, "You cannot create more than " + vpaCount + " VPAs.", Toast.LENGTH_SHORT).show();
		}
	};

	private AlertDialog mDeleteProfileProgressDialog = null;

	/**
	 * Makes the tapped VPA primary. The database is updated first, then the selected and primary
	 * flags move from the old VPA to the new one, and a VPA sync starts. Status 2, the value this
	 * class assigns after a successful disable, blocks the change.
	 */
	private View.OnClickListener mVPAClickListener = view -> {
		if (mIsProcessing) return;
		mIsProcessing = true;

		UPIVpaAdapter.VPAHolder holder = (UPIVpaAdapter.VPAHolder) view.getTag();

		if (holder.vpa.getStatus() == 2) {
			Toast.makeText(this, "Cannot make disabled vpa default", Toast.LENGTH_SHORT).show();
			mIsProcessing = false;
		} else {
			mDBHelper.updatePrimaryVpa(holder.vpa);
			mSelectedVpa.setSelected(false);
			mSelectedVpa.setPrimary(0);

			holder.vpa.setPrimary(1);
			holder.vpa.setSelected(true);
			mSelectedVpa = holder.vpa;

			mVpaAdapter.notifyDataSetChanged();

			mIsProcessing = false;

			syncVpas();
		}
	};

	private View.OnClickListener mQRClickListener = view -> {
		UPIVpaAdapter.VPAHolder holder = (UPIVpaAdapter.VPAHolder) view.getTag();
		// Rows without a holder, without a VPA or with an empty address are ignored, so the QR
		// screen always receives an address.
		if(holder == null
				|| holder.vpa == null
				|| TextUtils.isEmpty(holder.vpa.getVirtualAddress())) {
			return;
		}

		startActivity(UPIQrGeneratorActivity.launchIntent(this, holder.vpa.getVirtualAddress()));
	};

	/**
	 * Action button on a VPA row. Status 2 re-enables the VPA, and status 0 starts the disable
	 * flow; any other status does nothing. The only-VPA and primary-VPA checks run before the busy
	 * guard, so their toasts show even while another action runs.
	 */
	private View.OnClickListener mVpaActionClickListener = view -> {
		UPIVpaAdapter.VPAHolder holder = (UPIVpaAdapter.VPAHolder) view.getTag();

		if (holder.vpa.getStatus() == 2) {
			enableVPA(holder);
		} else if (holder.vpa.getStatus() == 0) {
			if (mVPAList.size() == 1) {
				Toast.makeText(UPISettingsActivity.this, "Can't delete the only VPA configured", Toast.LENGTH_SHORT).show();
				return;
			}

			if (holder.vpa.isPrimary()) {
				Toast.makeText(this, "Can't delete the primary VPA configured", Toast.LENGTH_SHORT).show();
				return;
			}

			if (mIsProcessing) return;
			mIsProcessing = true;

			// The dialog is not cancelable, so it closes only through Yes or No, and each path
			// handles the busy flag.
			new AlertDialog.Builder(this, R.style.AlertDialogStyle)
					.setCancelable(false)
					.setTitle("Confirm")
					.setMessage("Are you sure you want to disable this vpa?")
					.setPositiveButton("Yes", (dialog, which) -> {
						// While the request runs, a spinner replaces the action button; both error
						// and completion put the button back.
						holder.progress.setVisibility(View.VISIBLE);
						holder.action.setVisibility(View.GONE);
						mDisposable.add(UPIApi.disableVpa(UPISettingsActivity.this,
								holder.vpa.getVirtualAddress()).subscribe(upiResponse -> {
							if (upiResponse != null && upiResponse.success) {
								// onNext marks the VPA disabled in the database and starts an
								// account sync; completion sets status 2 in memory and starts a
								// VPA sync.
								mDBHelper.disableUPIVpa(holder.vpa.getVirtualAddress());
								syncAccounts();
							} else if (upiResponse != null) {
								throw new Exception(upiResponse.message);
							} else {
								throw new Exception("Could not delete VPA");
							}

						}, throwable -> {
									holder.progress.setVisibility(View.GONE);
									holder.action.setVisibility(View.VISIBLE);

									String message = throwable.getMessage();
									if (throwable instanceof ApiErrorException) {
										ApiErrorException upiException = (ApiErrorException) throwable;
										if (TextUtils.equals(upiException.errorCode, "W004")
												|| TextUtils.equals(upiException.errorCode, "W005")) {
											message = upiException.errorMsg + "(" + upiException.response.response + ")";
										}
									}
									new AlertDialog.Builder(UPISettingsActivity.this, R.style.AlertDialogStyle).setMessage(message)
											.setPositiveButton("OK", (dialog1, which1) -> {

											}).setCancelable(false).show();
									mIsProcessing = false;
								}
								, () -> {
									holder.progress.setVisibility(View.GONE);
									holder.action.setVisibility(View.VISIBLE);
									holder.vpa.setStatus(2);
									mVpaAdapter.notifyDataSetChanged();
									syncVpas();
									mIsProcessing = false;
								}));
					})
					.setNegativeButton("No", (dialog, which) -> mIsProcessing = false).show();
		}
	};

	/**
	 * Receives the sync service's completion broadcasts. It acts only when the action matches and
	 * TagValue equals TAG. It clears the matching syncing flag and, if another request arrived
	 * meanwhile, starts one more sync. The Status extra is only logged.
	 */
	private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String tag = intent.getStringExtra("TagValue");
			boolean status = intent.getBooleanExtra("Status", false);

			if (TextUtils.equals("walnut.app.WALNUT_UPI_SYNC_ACCOUNTS_UPDATE", intent.getAction())
					&& TextUtils.equals(tag, TAG)) {

				Log.p(TAG, "onComplete " + status);
				mSyncingAccounts = false;

				// A sync was requested while this one was running, sync again
				if (mUPIAccountsNeedsSyncing) {
					Log.p(TAG, "Needs syncing. Will begin syncing now");
					mUPIAccountsNeedsSyncing = false;
					syncAccounts();
				}

			} else if (TextUtils.equals("walnut.app.WALNUT_UPI_SYNC_VPAS_UPDATE", intent.getAction())
					&& TextUtils.equals(tag, TAG)) {

				Log.p(TAG, "onComplete " + status);
				mSyncingVpas = false;

				// A sync was requested while this one was running, sync again
				if (mUPIVpasNeedsSyncing) {
					Log.p(TAG, "Needs syncing. Will begin syncing now");
					mUPIVpasNeedsSyncing = false;
					syncVpas();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views and click listeners are wired first. If UPI registration is incomplete, the
		// activity finishes before the adapters, data load and receiver are set up. That is why
		// mLocalBroadcastManager can still be null in onDestroy.
		super.onCreate(savedInstanceState);

		Log.p(TAG, "------- onCreate --------");
		setContentView(R.layout.activity_upi_settings);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
		}

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Shared database helper and currency formatter from the application object; nf formats
		// balances in upiBalanceInquiry.
		this.mDBHelper = WalnutApp.getInstance().getDbHelper();
		this.nf = WalnutApp.getInstance().getCurrencyNumberFormat();

		mMainContainer = (FrameLayout) findViewById(R.id.upi_main_container);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mCardTitle = (TextView) findViewById(R.id.card_title);
		mAddBankTV = (TextView) findViewById(R.id.add_bank_tv);
		mAddBankTV.setOnClickListener(mAddBankClickListener);
		this.mTestCount = 0;

		mDisposable = new CompositeDisposable();

		mDeleteProfileProgress = (ProgressBar) findViewById(R.id.upi_settings_delete_progress);
		mDeleteProfileProgress.getIndeterminateDrawable().setColorFilter(
				ContextCompat.getColor(this, R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_ATOP);

		mAddNewVPA = (TextView) findViewById(R.id.add_new_vpa);
		// The add-VPA entry shows only when the flag or remote setting allows it and the stored
		// VPA count is below the limit.
		if (FIXME_FLAG_SHOW_ADD_VPA
				|| UPIUtil.getUPIUpiEnableAddVpa(this)) {
			long allowedLimit = UPIUtil.getVPALimit(UPISettingsActivity.this);
			int vpaCount = mDBHelper.getVPACount();
			if (vpaCount >= allowedLimit) {
				mAddNewVPA.setVisibility(View.GONE);
			}
		} else {
			mAddNewVPA.setVisibility(View.GONE);
		}
		mAddNewVPA.setOnClickListener(mAddNewVPAClickListener);

		mDeleteProfile = (TextView) findViewById(R.id.upi_settings_delete_text);
		// Taps on the delete-profile text open the confirmation dialog; the subscription lives in
		// mDisposable, so onDestroy disposes it.
		mDisposable.add(RxView.clicks(mDeleteProfile).skipWhile(unit -> mIsProcessing).subscribe(unit -> {
			showDeleteProfileDialog();
		}));

		boolean isUPIRegComplete = UPIUtil.isUPIRegistrationComplete(this);
		if (isUPIRegComplete == false) {
			Toast.makeText(this, "UPI Registration not completed", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// A suspended payment state takes precedence over the update prompt. The update prompt
		// appears only when an update is requested and the reported minimum app version is above
		// 417.
		if (!UPIUtil.isUPIPaymentEnabled(this)) {
			showSuspendedAlertDialog();
		} else if (UPIUtil.getUPIUpdateApp(this)
				&& UPIUtil.getUPIMinAppVersion(this) > 417L) {
			showAppUpdateAlertDialog();
		}

		mVpaRecycler = (RecyclerView) findViewById(R.id.upi_vpas_recyclerview);
		mVPAList = new ArrayList<>();
		mVpaAdapter = new UPIVpaAdapter(this, mVPAList, mVPAClickListener);
		mVpaAdapter.addActionClickListener(mVpaActionClickListener);
		mVpaAdapter.addQRClickListener(mQRClickListener);

		final LinearLayoutManager vpaLayoutManager = new LinearLayoutManager(this);
		vpaLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		mVpaRecycler.setNestedScrollingEnabled(false);
		mVpaRecycler.setLayoutManager(vpaLayoutManager);
		mVpaRecycler.setAdapter(mVpaAdapter);

		mUPIBankRecycler = (RecyclerView) findViewById(R.id.upi_account_recyclerview);
		mAccounts = new ArrayList<>();
		mUPIBankAdapter = new UPIBankAdapter(this, mAccounts);
		mUPIBankAdapter.addPinListeners(mChangePinClickListener, mResetPinClickListener, mRequestBalanceClickListener);
		mUPIBankAdapter.addSetDefaultClickListener(mMakeDefaultClickListener);
		mUPIBankAdapter.addDeleteClickListener(mDeleteBankClickListener);

		final LinearLayoutManager bankLayoutManager = new LinearLayoutManager(this);
		bankLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		mUPIBankRecycler.setNestedScrollingEnabled(false);
		mUPIBankRecycler.setLayoutManager(bankLayoutManager);
		mUPIBankRecycler.setAdapter(mUPIBankAdapter);

		// The account list loads through an Rx stream and fills in on completion, while the VPA
		// list loads synchronously.
		fetchUPIAccountData();
		fetchUPIVpaData();

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter upiMgrFilter = new IntentFilter("walnut.app.WALNUT_UPI_SYNC_ACCOUNTS_UPDATE");
		upiMgrFilter.addAction("walnut.app.WALNUT_UPI_SYNC_VPAS_UPDATE");
		// One receiver handles both sync actions; onDestroy unregisters it.
		mLocalBroadcastManager.registerReceiver(mWalnutReceiver, upiMgrFilter);

		Tracker t = ((WalnutApp) getApplication()).getTracker();
		t.setScreenName(TAG);
		// Records a screen view on the application's analytics tracker under TAG.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Non-cancelable update prompt. A non-empty "upi_app_update_req_message" from UPIStrings
	 * replaces the default resource text. Both buttons finish the activity, and the update button
	 * first calls Util.updateApp. The dialog is skipped if the activity is already finishing.
	 */
	private void showAppUpdateAlertDialog() {
		final String defAppUpdateMessage = getString(R.string.upi_app_update_message);
		final String appUpdateTitle = getString(R.string.upi_app_update_title);
		final String appUpdateMessage = TextUtils.isEmpty(UPIStrings.get(this, "upi_app_update_req_message"))
				? defAppUpdateMessage : UPIStrings.get(this, "upi_app_update_req_message");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		alertDialog.setTitle(appUpdateTitle)
				.setMessage(appUpdateMessage)
				.setCancelable(false)
				.setPositiveButton(R.string.update_now, (dialog, which) -> {
					Util.updateApp(UPISettingsActivity.this);
					finish();
				})
				.setNegativeButton(R.string.close, (dialog, which) -> {
					finish();
				});

		if (!isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Non-cancelable notice that payments are unavailable; a non-empty message from UPIUtil
	 * replaces the resource text, and its only button finishes the activity.
	 */
	private void showSuspendedAlertDialog() {
		final String upiPaymentSuspendedMsg = UPIUtil.getUPIPaymentSuspendedMsg(this);
		final String defSuspendedMsg = TextUtils.isEmpty(upiPaymentSuspendedMsg)
				? getString(R.string.upi_payment_suspended_message) : upiPaymentSuspendedMsg;
		final String appUpdateTitle = "Payment Unavailable";
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		alertDialog.setTitle(appUpdateTitle)
				.setMessage(defSuspendedMsg)
				.setCancelable(false)
				.setPositiveButton(R.string.close, (dialog, which) -> {
					finish();
				});

		if (!isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Streams every stored account into a temporary list and remembers the default one. mAccounts
	 * is swapped only on completion, so the adapter never shows a half-filled list. An error is
	 * only logged and leaves the current list unchanged.
	 */
	private void fetchUPIAccountData() {
		final ArrayList<UPIAccount> upiAccounts = new ArrayList<>();
		mDisposable.add(Observable.fromIterable(mDBHelper.getAllUPIAccounts())
				.compose(UPIApi.applySchedulers())
				.subscribe(account -> {
					UPIAccount upiAccount = (UPIAccount) account;
					if (upiAccount.isDefaultAccount()) {
						mSelectedUPIAccount = upiAccount;
					}
					upiAccounts.add(upiAccount);
				}, throwable -> {
					Log.p(TAG, "fetchUPIAccountData t = " + throwable.toString());
				}, () -> {
					mAccounts.clear();
					mAccounts.addAll(upiAccounts);
					mUPIBankAdapter.notifyDataSetChanged();
				}));
	}

	/**
	 * Reloads VPAs from the database synchronously and marks the primary one selected. If several
	 * are primary the last one wins; if none is, mSelectedVpa keeps its previous value.
	 */
	final void fetchUPIVpaData() {
		mVPAList.clear();
		mVPAList.addAll(mDBHelper.getAllUPIVPAs());

		for (Iterator<Vpa> iterator = mVPAList.iterator(); iterator.hasNext(); ) {
			Vpa value = iterator.next();
			if (value.isPrimary()) {
				value.setSelected(true);
				mSelectedVpa = value;
			}
		}
		mVpaAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens PIN capture for a PIN change. It picks the account's PIN/MPIN credential format,
	 * falling back to numeric length 4 if none is listed. It asks for two entries in that format:
	 * the current PIN (MPIN) and the new one (NMPIN). The pay info shown is the account provider
	 * followed by the last four account digits. build(this) launches capture, and the result
	 * receiver sends both PINs to changeMPIN on the server.
	 */
	private void changeMPIN(Context context, UPIBankAdapter.UPIBankHolder holder) {
		final UPIAccount account = holder.upiAccount;
		Vpa defaultVpa = mDBHelper.getDefaultVpa();
		String accToken = UPIUtil.getToken(context);
		// A new sequence number is drawn on each call, so a retry from the failure sheet uses a
		// fresh transaction id.
		final String txnId = UPIUtil.getNextSeqNo(context);

		CredsAllowed.Creds mpinCreds = null;
		if (account.getCredsAllowed() != null) {
			// The loop keeps going after a match, so if several PIN/MPIN entries exist the last
			// one is used.
			for (CredsAllowed.Creds cred : account.getCredsAllowed()) {
				if (TextUtils.equals(cred.getType(), CredsAllowed.Creds.TYPE_PIN)
						&& TextUtils.equals(cred.getSubtype(), CredsAllowed.Creds.SUBTYPE_MPIN)) {
					mpinCreds = cred;
				}
			}
		}
		// default creds
		if (mpinCreds == null) {
			mpinCreds = new CredsAllowed.Creds(CredsAllowed.Creds.TYPE_PIN,
					CredsAllowed.Creds.SUBTYPE_MPIN, "Numeric", "4");
		}

		final String mDeviceId = UPIUtil.getDeviceId(context);
		final String mApp = UPIUtil.getAppId(context);
		final String mMobile = UPIUtil.getUPIVerifiedPhoneNumberStripped(this);
		CredentialsBuilder credentialsBuilder = new CredentialsBuilder(mDeviceId, mApp, mMobile);

		credentialsBuilder.addCreds(mpinCreds.getType(),
				mpinCreds.getSubtype(), mpinCreds.getdType(), mpinCreds.getdLength());

		credentialsBuilder.addCreds(mpinCreds.getType(),
				CredsAllowed.Creds.SUBTYPE_NMPIN, mpinCreds.getdType(), mpinCreds.getdLength());

		credentialsBuilder.addKey(UPIUtil.getKey(context)).addToken(accToken).addTxnId(txnId)
				.addPayInfo("account", account.getAccountProvider() +
						account.getLastNDigitsOfAccount(4));
		credentialsBuilder.setResultReceiver(new UPIResultReceiver() {
			@Override
			public void OnResult(String errorCode, String errorMsg,
								 String newMpin, String reserved3, String mpin, String reserved5) {

				// A null value in the third argument, named newMpin, is treated as capture ending
				// without a PIN: only the busy flag is cleared. Otherwise the third argument goes
				// to the server as the new PIN and the fifth as the current one.
				if (newMpin == null) {

					mIsProcessing = false;
				} else {
					Log.p(TAG, "changeMPIN errorCode : " + errorCode + " errorMsg : " + errorMsg);
					Log.p(TAG, "mDeviceId " + mDeviceId
							+ " mMobile " + mMobile
							+ " txnId " + txnId
							+ " provider.getId() " + account.getAccountProviderId()
							+ " account.getIfsc() " + account.getIfsc()
							+ " account.getAccount() " + account.getAccount()
							+ " VPA " + defaultVpa.getVirtualAddress());

					mDisposable.add(UPIApi.changeMPIN(context, account, txnId, mpin,
							newMpin, defaultVpa.getVirtualAddress())
							.subscribe(response -> {
								// A success snackbar shows only when isTrueSuccess holds; any
								// other non-error response ends silently, and completion clears
								// the busy flag.
								if (response.isTrueSuccess()) {
									Snackbar.make(mMainContainer, "BHIM UPI PIN is changed successfully", Snackbar.LENGTH_SHORT).show();
								}
							}, throwable -> {
								String message = throwable.getMessage();
								if (throwable instanceof ApiErrorException) {
									ApiErrorException upiException = (ApiErrorException) throwable;
									// Unlike the other handlers, every ApiErrorException here is
									// shown as errorMsg with the response code in parentheses, not
									// only W004 and W005.
									message = upiException.errorMsg + "(" + upiException.response.response + ")";
								}
								throwable.printStackTrace();
								mWalnutBottomSheet =
										WalnutBottomSheet.make(mMainContainer,
												getBottomSheetView("Failed to set UPI PIN", message, holder))
												.onShow();

								Log.p(TAG, "throwable.getMessage() = " + throwable.getMessage());
								mIsProcessing = false;
							}, () -> {
								mIsProcessing = false;
							}));
				}
			}
		}).build(this);
	}

	/**
	 * Builds the failure bottom sheet. Retry dismisses it and runs changeMPIN again for the same
	 * row; close only dismisses. The null check on mWalnutBottomSheet makes a second tap on either
	 * button do nothing.
	 */
	final View getBottomSheetView(final String title, final String message,
	                              final UPIBankAdapter.UPIBankHolder holder) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.bottom_sheet, null);
		TextView bottomSheetTitle = (TextView) view.findViewById(R.id.m_bottom_title);
		TextView bottomSheetMessage = (TextView) view.findViewById(R.id.m_bottom_message);
		ImageView headerView = (ImageView) view.findViewById(R.id.m_top_header);
		ImageView closeBottomSheet = (ImageView) view.findViewById(R.id.m_close_bottom_sheet);

		FrameLayout reviewPanelOK = (FrameLayout) view.findViewById(R.id.m_review_transfer_panel);

		reviewPanelOK.setVisibility(View.VISIBLE);
		reviewPanelOK.setOnClickListener((view1) -> {
			if (mWalnutBottomSheet != null) {
				mWalnutBottomSheet.dismiss(true);
				mWalnutBottomSheet = null;
				changeMPIN(this, holder);
			}
		});

		TextView reviewTransferTextView = (TextView) view.findViewById(R.id.m_review_transfer_text_view);

		closeBottomSheet.setOnClickListener((view1) -> {
			if (mWalnutBottomSheet != null) {
				mWalnutBottomSheet.dismiss(true);
				mWalnutBottomSheet = null;
			}
		});

		headerView.setVisibility(View.VISIBLE);
		bottomSheetTitle.setText(title);
		bottomSheetMessage.setText(message);
		reviewTransferTextView.setText("RETRY");

		return view;
	}

	/**
	 * Non-cancelable progress dialog for bank deletion, kept in mDeleteBankProgressDialog so the
	 * delete callbacks can dismiss it.
	 */
	private void showDeleteBankProgressDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		View progressView = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
		ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progress_bar);
		TextView progressTextView = (TextView) progressView.findViewById(R.id.progress_text);
		progressTextView.setText("Deleting bank account");
		progressBar.getIndeterminateDrawable().setColorFilter(
				ContextCompat.getColor(this, R.color.bottomSheetBg), android.graphics.PorterDuff.Mode.SRC_ATOP);

		alertBuilder.setView(progressView);
		alertBuilder.setCancelable(false);

		mDeleteBankProgressDialog = alertBuilder.show();
	}

	/**
	 * Listener returned by the last permission check in balanceInquiry; permission results are
	 * forwarded to it and dropped while it is null.
	 */
	private RequestPermissionResultListener mPhoneStatePermissionResultListener;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (mPhoneStatePermissionResultListener != null) {
			mPhoneStatePermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Starts a balance check. With the SIM check on, it asks for the phone state permission; if
	 * granted and a SIM is present it continues to upiBalanceInquiry. Every other outcome clears
	 * the busy flag and tells the user why, and a permanent denial offers a link to settings.
	 */
	private void balanceInquiry(final UPIBankAdapter.UPIBankHolder holder) {

		if (CHECK_SIM_PRESENT_FOR_BALANCE_ENQUIRY) {
			mPhoneStatePermissionResultListener = PhoneStatePermissionModel.getInstance()
					.checkPhoneStatePermission(this, getResources().getString(R.string.no_phone_state_for_sim_request), new PhoneStatePermissionModel.PermissionsGrantedListener() {
				@Override
				public void OnPermissionsGranted() {
					boolean simPresent = SimUtil.isSimPresent(UPISettingsActivity.this);
					if (simPresent) {
						upiBalanceInquiry(holder);

					} else {
						mIsProcessing = false;
						Log.p(TAG, "No sim present");
						Toast.makeText(UPISettingsActivity.this, "This operation can not be performed without sim ", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void OnPermissionsDenied() {
					Log.p(TAG, "Phone state permission denied");
					mIsProcessing = false;
					Toast.makeText(UPISettingsActivity.this, "Operation can not be performed without phone state permission", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void OnPermissionsDeniedForever() {
					mIsProcessing = false;
					showPhoneStatePermissionDeniedDialog();
				}
			});

		} else {
			upiBalanceInquiry(holder);
		}

	}

	/**
	 * The Allow button opens this app's details page in system settings. If no activity handles
	 * that, it opens the general settings screen, and if neither resolves it does nothing.
	 */
	private void showPhoneStatePermissionDeniedDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

		alertDialogBuilder.setTitle("Request for phone state Permission");
		alertDialogBuilder.setMessage(getString(R.string.no_phone_state_for_sim));
		alertDialogBuilder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				if (getPackageManager().resolveActivity(intent, 0) != null) {
					startActivity(intent);
				} else {
					intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					if (getPackageManager().resolveActivity(intent, 0) != null) {
						startActivity(intent);
					}
				}
			}
		}).setNegativeButton(R.string.cancel, null).setCancelable(false);
		alertDialogBuilder.show();
	}

	/**
	 * Balance check with a single MPIN entry, built the same way as the change-PIN credentials. A
	 * null PIN from capture just clears the busy flag. Otherwise the row shows a spinner in place
	 * of the refresh control while balanceInquiry runs on the server.
	 */
	private void upiBalanceInquiry(final UPIBankAdapter.UPIBankHolder holder) {
		Vpa defaultVpa = mDBHelper.getDefaultVpa();
		final UPIAccount account = holder.upiAccount;
		final String txnId = UPIUtil.getNextSeqNo(this);
		String accToken = UPIUtil.getToken(this);

		String deviceID = UPIUtil.getDeviceId(this);
		final String app = UPIUtil.getAppId(this);
		final String mobileNo = UPIUtil.getUPIVerifiedPhoneNumber(this);

		CredentialsBuilder credentialsBuilder = new CredentialsBuilder(deviceID, app, mobileNo);

		CredsAllowed.Creds mpinCreds = null;
		if (account.getCredsAllowed() != null) {
			for (CredsAllowed.Creds cred : account.getCredsAllowed()) {
				if (TextUtils.equals(cred.getType(), CredsAllowed.Creds.TYPE_PIN)
						&& TextUtils.equals(cred.getSubtype(), CredsAllowed.Creds.SUBTYPE_MPIN)) {
					mpinCreds = cred;
				}
			}
		}
		// default creds
		if (mpinCreds == null) {
			mpinCreds = new CredsAllowed.Creds(CredsAllowed.Creds.TYPE_PIN,
					CredsAllowed.Creds.SUBTYPE_MPIN, "Numeric", "4");
		}

		credentialsBuilder.addCreds(mpinCreds.getType(),
				mpinCreds.getSubtype(), mpinCreds.getdType(), mpinCreds.getdLength());
		credentialsBuilder.addKey(UPIUtil.getKey(this)).addToken(accToken).addTxnId(txnId)
				.addPayInfo("account", account.getAccountProvider() +
						account.getLastNDigitsOfAccount(4));
		credentialsBuilder.setResultReceiver(new UPIResultReceiver() {
			@Override
			public void OnResult(String errorCode, String errorMsg, String mpin, String reserved3,
								 String reserved4, String reserved5) {
				if (mpin == null) {
					mIsProcessing = false;
				} else {

					Log.p(TAG, "deviceID " + deviceID
							+ " mobileNo " + mobileNo
							+ " txnId " + txnId
							+ " provider.getId() " + account.getAccountProviderId()
							+ " account.getIfsc() " + account.getIfsc()
							+ " account.getAccount() " + account.getAccount()
							+ " VPA " + defaultVpa.getVirtualAddress());

					holder.mBalanceProgress.setVisibility(View.VISIBLE);
					holder.refreshBalance.setVisibility(View.GONE);

					mDisposable.add(UPIApi.balanceInquiry(UPISettingsActivity.this, account, txnId,
							mpin, defaultVpa.getVirtualAddress())
							.subscribe(upiResponse -> {
								// The response data is expected to look like
								// "SUCCESS,Balance=1250.50": the prefix is removed, leaving
								// "1250.50", which is parsed and shown through the currency
								// formatter. Text that does not parse as a number shows a toast,
								// and the completion handler still restores the row.
								String balance = upiResponse.getData().replace("SUCCESS,Balance=","");
								try {
									holder.bankBalance.setText(nf.format(Double.parseDouble(balance)));
								} catch (NumberFormatException t) {
									Toast.makeText(UPISettingsActivity.this, "Balance enquiry failed", Toast.LENGTH_SHORT).show();
								}
							}, throwable -> {
								String message = throwable.getMessage();
								if (throwable instanceof ApiErrorException) {
									ApiErrorException upiException = (ApiErrorException) throwable;
									message = upiException.errorMsg + "(" + upiException.response.response + ")";
								}
								throwable.printStackTrace();

								new AlertDialog.Builder(UPISettingsActivity.this, R.style.AlertDialogStyle)
										.setMessage(message)
										.setPositiveButton("Ok", null).show();
								Log.p(TAG, "throwable.getMessage() = " + throwable.getMessage());
								holder.mBalanceProgress.setVisibility(View.GONE);
								holder.refreshBalance.setVisibility(View.VISIBLE);
								mIsProcessing = false;
							}, () -> {
								holder.mBalanceProgress.setVisibility(View.GONE);
								holder.refreshBalance.setVisibility(View.VISIBLE);
								mIsProcessing = false;
								// An app stats hit is sent only after a completed balance request,
								// not after an error.
								WalnutApp.getInstance().sendAppStatsHit("UPIBalanceRequested", TAG, 1);
							}));
				}
			}
		}).build(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.p(TAG, "onActivityResult resultCode = " + resultCode + " requestCode = " + requestCode + " data = " + data);
		// Both request codes clear the busy flag whatever the result. Only RESULT_OK reloads
		// accounts and starts a sync; a cancelled add or reset changes nothing.
		switch (requestCode) {
			case 4542:
				mIsProcessing = false;
				if (resultCode == Activity.RESULT_OK) {
					fetchUPIAccountData();
					syncAccounts();
				}
				break;
			case 4560:
				mIsProcessing = false;
				if (resultCode == Activity.RESULT_OK) {
					Snackbar.make(mMainContainer, "BHIM UPI PIN is set successfully", Snackbar.LENGTH_SHORT).show();
					fetchUPIAccountData();
					syncAccounts();
				}
				break;
		}
	}

	/**
	 * Confirmation for deregistering. It sets the busy flag, which No clears; Yes hands off to
	 * deleteProfile, whose callbacks clear it. With registration incomplete it only shows a toast.
	 */
	private void showDeleteProfileDialog() {
		boolean isUPIRegComplete = UPIUtil.isUPIRegistrationComplete(this);
		if (isUPIRegComplete == true) {
			mIsProcessing = true;
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
			alertBuilder.setTitle(getString(R.string.upi_delete_title));
			alertBuilder.setMessage(getString(R.string.upi_delete_message));

			alertBuilder.setPositiveButton("Yes", (dialog, which) -> {
				deleteProfile();
			});
			alertBuilder.setNegativeButton("No", (dialog, which) -> {
				mIsProcessing = false;
			});
			alertBuilder.setCancelable(false);
			alertBuilder.show();
		} else {
			Toast.makeText(this, "Enable upi first", Toast.LENGTH_SHORT).show();
		}
	}

	private void showDeleteProfileProgressDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		View progressView = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
		ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progress_bar);
		TextView progressTextView = (TextView) progressView.findViewById(R.id.progress_text);
		progressTextView.setText(getString(R.string.upi_delete_progress));
		progressBar.getIndeterminateDrawable().setColorFilter(
				ContextCompat.getColor(this, R.color.bottomSheetBg), android.graphics.PorterDuff.Mode.SRC_ATOP);

		alertBuilder.setView(progressView);
		alertBuilder.setCancelable(false);

		mDeleteProfileProgressDialog = alertBuilder.show();
	}

	/**
	 * Deregisters the profile on the server. A response passing isTrueSuccess clears all local UPI
	 * data and closes the screen. Any other response shows a toast and keeps the data.
	 */
	private void deleteProfile() {
		mDeleteProfileProgress.setVisibility(View.VISIBLE);
		showDeleteProfileProgressDialog();

		mDisposable.add(UPIApi.deregisterProfile(this, null, false).subscribe(upiResponse -> {

			mIsProcessing = false;
			if(mDeleteProfileProgressDialog.isShowing() && !isFinishing()) {
				mDeleteProfileProgressDialog.dismiss();
			}

			if (upiResponse.isTrueSuccess()) {
				clearUPIData();
				finish();
			} else {
				Toast.makeText(this, "Cannot delete profile", Toast.LENGTH_SHORT).show();
			}
			WalnutApp.getInstance().sendAppStatsHit("UPIDeleteProfile", TAG, 1);
		}, throwable -> {
			mIsProcessing = false;
			String message = throwable.getMessage();
			if (throwable instanceof ApiErrorException) {
				ApiErrorException upiException = (ApiErrorException) throwable;
				String errorCode = upiException.errorCode;
				// W004 and W005 get the combined message. Response codes "36" and "10" are treated
				// like success: local data is cleared and the screen closes without a toast.
				if (TextUtils.equals(errorCode, "W004")
						|| TextUtils.equals(errorCode, "W005")) {
					message = upiException.errorMsg + "(" + upiException.response.response + ")";
				} else if (TextUtils.equals(upiException.response.response, "36")
						|| TextUtils.equals(upiException.response.response, "10")) {

					clearUPIData();
					finish();
					return;
				}
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			if(mDeleteProfileProgressDialog.isShowing() && !isFinishing()) {
				mDeleteProfileProgressDialog.dismiss();
			}
		}, () -> {

		}));

	}

	/**
	 * Re-enables a disabled VPA by adding it again under the default account's name. A successful
	 * response sets status 0 and saves the VPA; a response without success only shows a toast.
	 */
	public void enableVPA(UPIVpaAdapter.VPAHolder holder) {
		// The default account is read before the busy check, and its name is sent with the
		// request.
		final UPIAccount defUPIAccount = mDBHelper.getDefaultUPIAccount();
		holder.progress.setVisibility(View.VISIBLE);
		holder.action.setVisibility(View.GONE);

		if (mIsProcessing) return;
		mIsProcessing = true;

		mDisposable.add(UPIApi.addVpaRx(UPISettingsActivity.this, defUPIAccount.getName(), holder.vpa.getVirtualAddress(), false).subscribe(upiResponse -> {
			if (upiResponse != null && upiResponse.success) {
				holder.vpa.setStatus(0);
				mDBHelper.createOrUpdateVpa(holder.vpa);
				holder.progress.setVisibility(View.GONE);
				holder.action.setVisibility(View.VISIBLE);
				mVpaAdapter.notifyDataSetChanged();

				WalnutApp.getInstance().sendAppStatsHit("UPIVpaAdded", "Enabled", 1);

			} else {
				holder.progress.setVisibility(View.GONE);
				holder.action.setVisibility(View.VISIBLE);
				Toast.makeText(UPISettingsActivity.this, "Enabling VPA Failed", Toast.LENGTH_SHORT).show();
			}
		}, throwable -> {
			holder.progress.setVisibility(View.GONE);
			holder.action.setVisibility(View.VISIBLE);
			String message = "Enabling VPA Failed";
			if (throwable instanceof ApiErrorException) {
				ApiErrorException upiException = (ApiErrorException) throwable;
				if (TextUtils.equals(upiException.errorCode, "W004")
						|| TextUtils.equals(upiException.errorCode, "W005")) {
					message = upiException.errorMsg + "(" + upiException.response.response + ")";
				}
			}
			Toast.makeText(UPISettingsActivity.this, message, Toast.LENGTH_SHORT).show();
			mIsProcessing = false;
		}, () -> {
			mIsProcessing = false;
		}));
	}

	/**
	 * Starts at most one account sync at a time. A call made while one is running only sets
	 * mUPIAccountsNeedsSyncing, which the receiver replays. The loop only logs the modified
	 * accounts. The service is given TAG so its completion broadcast can be matched.
	 */
	private void syncAccounts() {
		if (mSyncingAccounts) {
			mUPIAccountsNeedsSyncing = true;
			Log.p(TAG, "syncingAccounts currently, will sync again once done");
			return;
		}
		mSyncingAccounts = true;

		Log.p(TAG, "All modified UPI Accounts at end");
		for (UPIAccount account : WalnutApp.getInstance().getDbHelper().getModifiedUPIAccount()) {
			Log.p(TAG, "Account " + account);
		}

		UPIApiService.startServiceToSyncAccounts(this, TAG);
	}

	/**
	 * VPA counterpart of syncAccounts, using mSyncingVpas and mUPIVpasNeedsSyncing in the same
	 * way.
	 */
	final void syncVpas() {
		if (mSyncingVpas) {
			mUPIVpasNeedsSyncing = true;
			Log.p(TAG, "syncingVpas currently, will sync again once done");
			return;
		}
		mSyncingVpas = true;

		Log.p(TAG, "All UPI Vpas at end");
		for (Vpa account : WalnutApp.getInstance().getDbHelper().getAllUPIVPAs()) {
			Log.p(TAG, "Account " + account);
		}

		UPIApiService.startServiceToSyncVPAs(this, TAG);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.p(TAG, "------- onCreateOptionsMenu------- ");
		// onCreate can finish the activity early, so the menu is not inflated in that case.
		if (isFinishing()) return super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.upi_settings_menu, menu);

		// The all_instruments item is shown only when the database returns at least one card for
		// getCards(3).
		if (mDBHelper.getCards(3).size() > 0) {

			MenuItem mAllInstruments = menu.findItem(R.id.all_instruments);
			if (mAllInstruments != null) {
				mAllInstruments.setVisible(true);
			}
		}

		if (FIXME_FLAG_SHOW_BLOCKED_VPA) {
			MenuItem blockVPA = menu.findItem(R.id.block_vpa);
			if (blockVPA != null) {
				blockVPA.setVisible(true);
			}
		}
		if (FIXME_FLAG_SHOW_UNBLOCK_VPA) {
			MenuItem unblockVPA = menu.findItem(R.id.unblock_vpa);
			if (unblockVPA != null) {
				unblockVPA.setVisible(true);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.all_instruments:
				intent = AllPaynimoInstrumentsActivity.launchIntent(this, null);
				startActivity(intent);
				break;

			case R.id.unregister_profile:
				showDeleteProfileDialog();
				break;

			case R.id.upi_qr_scanner:
				startActivity(new Intent(UPISettingsActivity.this, UPIQrGeneratorActivity.class));
				break;
			case R.id.block_vpa:
				blockVpa();
				break;

			case R.id.blocked_v_p_a_list:
				intent = BlockedVPAListActivity.launchIntent(UPISettingsActivity.this);
				startActivity(intent);
				break;

			case R.id.unblock_vpa:
				unblockVpa();
				break;

			// Home finishes the screen and returns true; every other case falls through to the
			// superclass.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Blocks the default VPA with remarks typed by the user, passed through the Util.AllSmall
	 * input filter. Empty remarks send nothing and just clear the busy flag. The dismiss listener
	 * clears the flag whenever the dialog closes. The request reads the default VPA from the
	 * database at the moment Block is pressed.
	 */
	private void blockVpa() {
		boolean isUPIRegComplete = UPIUtil.isUPIRegistrationComplete(this);
		if (isUPIRegComplete == true) {
			if (mIsProcessing) return;
			mIsProcessing = true;

			View alertView = LayoutInflater.from(this).inflate(R.layout.upi_block_vpa_layout, null);
			EditText remarks = (EditText) alertView.findViewById(R.id.reason_remarks);
			remarks.setFilters(new InputFilter[]{new Util.AllSmall()});
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
			alertDialog.setView(alertView).setPositiveButton("Block", (dialog, which) -> {
				if (!TextUtils.isEmpty(remarks.getText().toString())) {
					mDisposable.add(UPIApi.blockVpa(UPISettingsActivity.this,
							WalnutApp.getInstance().getDbHelper().getDefaultVpa().getVirtualAddress(),
							remarks.getText().toString()).subscribe(upiResponse -> {
						Log.p(TAG, "upiResponse = " + upiResponse.toPrettyString());
						Toast.makeText(UPISettingsActivity.this, "VPA blocked successfully",
								Toast.LENGTH_SHORT).show();

					}, throwable -> {
						Log.p(TAG, "throwable = " + throwable.getMessage());

						String message = throwable.getMessage();
						if (throwable instanceof ApiErrorException) {
							ApiErrorException upiException = (ApiErrorException) throwable;
							if (TextUtils.equals(upiException.errorCode, "W004")
									|| TextUtils.equals(upiException.errorCode, "W005")) {
								message = upiException.errorMsg + "(" + upiException.response.response + ")";
							}
						}
						Toast.makeText(UPISettingsActivity.this, message, Toast.LENGTH_SHORT).show();
						mIsProcessing = false;
					}, () -> {
						Log.p(TAG, "onComplete");
						mIsProcessing = false;

						WalnutApp.getInstance().sendAppStatsHit("UPIBlockUnblockVPA", "BlockVPA", 1);
					}));
				} else {
					mIsProcessing = false;
				}
			});
			alertDialog.setOnDismissListener(dialog -> {
				mIsProcessing = false;
			});
			AlertDialog dialog = alertDialog.create();

			// show the keyboard along with the dialog
			if (dialog.getWindow() != null) {
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}

			dialog.show();
		} else {
			Toast.makeText(this, "Enable upi first", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mirror of blockVpa that calls unblockVpa with the same remarks rules, busy handling and
	 * error message format.
	 */
	private void unblockVpa() {
		boolean isUPIRegComplete = UPIUtil.isUPIRegistrationComplete(this);
		if (isUPIRegComplete == true) {
			if (mIsProcessing) return;
			mIsProcessing = true;

			View view = LayoutInflater.from(this).inflate(R.layout.upi_block_vpa_layout, null);
			EditText remarks = (EditText) view.findViewById(R.id.reason_remarks);
			remarks.setFilters(new InputFilter[]{new Util.AllSmall()});
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
			alertDialog.setView(view).setPositiveButton("Unblock", (dialog, which) -> {
				if (!TextUtils.isEmpty(remarks.getText().toString())) {
					mDisposable.add(UPIApi.unblockVpa(UPISettingsActivity.this,
							WalnutApp.getInstance().getDbHelper().getDefaultVpa().getVirtualAddress(),
							remarks.getText().toString()).subscribe(upiResponse -> {
						Log.p(TAG, "upiResponse = " + upiResponse.toPrettyString());
						Toast.makeText(UPISettingsActivity.this, "VPA un-blocked successfully",
								Toast.LENGTH_SHORT).show();

					}, throwable -> {
						Log.p(TAG, "throwable = " + throwable.getMessage());
						String message = throwable.getMessage();
						if (throwable instanceof ApiErrorException) {
							ApiErrorException upiException = (ApiErrorException) throwable;
							if (TextUtils.equals(upiException.errorCode, "W004")
									|| TextUtils.equals(upiException.errorCode, "W005")) {
								message = upiException.errorMsg + "(" + upiException.response.response + ")";
							}
						}
						Toast.makeText(UPISettingsActivity.this, message, Toast.LENGTH_SHORT).show();
						mIsProcessing = false;
					}, () -> {
						Log.p(TAG, "onComplete");
						mIsProcessing = false;
						WalnutApp.getInstance().sendAppStatsHit("UPIBlockUnblockVPA", "UnblockVPA", 1);
					}));
				} else {
					mIsProcessing = false;
				}
			});
			alertDialog.setOnDismissListener(dialog -> {
				mIsProcessing = false;
			});
			AlertDialog dialog = alertDialog.create();

			// show the keyboard along with the dialog
			if (dialog.getWindow() != null) {
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}

			dialog.show();
		} else {
			Toast.makeText(this, "Enable upi first", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes local UPI state. updateUPIAccountDeleteFlag is called with null here, whereas the
	 * delete-bank path passes one account's UUID. The VPA and instrument tables are cleared, and
	 * both last-update preference timestamps are set to 0. The SDK payment activity component is
	 * then disabled with DONT_KILL_APP, so the running process keeps going.
	 */
	private void clearUPIData() {
		mDBHelper.updateUPIAccountDeleteFlag(null);
		mDBHelper.clearUPIVpaTable();
		mDBHelper.clearUPIInstrumentTable();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UPISettingsActivity.this);
		prefs.edit().putLong("Pref-Upi-AccountLastUpdateTime", 0)
				.putLong("Pref-Upi-InstrumentLastUpdateTime", 0)
				.apply();

		// The account sync follows the database changes so the service sees the flagged accounts.
		syncAccounts();

		// Clean up UPI related variables
		UPIUtil.resetUPI(this);

		// Disable PNB activity
		PackageManager pm = getPackageManager();
		ComponentName pnbCN = new ComponentName(getPackageName(), PNBPaymentActivity.class.getCanonicalName());
		pm.setComponentEnabledSetting(pnbCN, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	@Override
	protected void onDestroy() {
		// Disposing mDisposable stops every pending UPIApi callback from touching views or dialogs
		// after destruction. The receiver is unregistered only if onCreate got far enough to
		// obtain the broadcast manager.
		super.onDestroy();

		if (!mDisposable.isDisposed()) {
			mDisposable.dispose();
		}

		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
		}
	}
}
