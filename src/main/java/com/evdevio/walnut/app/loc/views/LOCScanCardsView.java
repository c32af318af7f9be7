/*
 * Runs the signup step where the applicant supplies a selfie and an Aadhaar card, both sides or,
 * for card type 2, the front only. The class acts as one page behind LOCRegistrationViewInterface.
 * GetView builds the layout once, wires the click listeners and registers a local broadcast
 * receiver that mirrors upload and download progress; OnDestroy unregisters that receiver. Taps
 * and OnAction launch LOCPickDocumentActivity for a result. onActivityResult copies the returned
 * documents and QR data into the shared LoanApplication, saves them through DBHelper, redraws the
 * thumbnails and starts UploadService, while verifyAllDone picks the parent's action label from
 * which documents exist.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.StorageManager;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.AadharData;
import com.evdevio.walnut.app.loc.components.DocumentIntentResult;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.UploadService;

/**
 * No views exist until GetView runs, and every setup method dereferences the view fields, so none
 * of them may be called before GetView.
 */
public class LOCScanCardsView implements LOCRegistrationViewInterface {

	/**
	 * Besides logging, TAG is the Bundle key in saveState and restoreState, and it is the key that
	 * OnRefresh compares against the refresh intent; its value is "LOCScanCardsView".
	 */
	private static final String TAG = LOCScanCardsView.class.getSimpleName();

	private FrameLayout 					mRootView;
	private TextView 						mHeaderTV;
	private TextView						mAadharText;
	private TextView						mSelfieText;
	private View							mSelfieContainer;
	private View 							mAadharContainer;
	private LayoutInflater 					mInflater;
	private LoanApplication					mLoanApplication;
	/**
	 * Held as an Activity rather than a plain Context because the pickers are started with
	 * startActivityForResult and the results come back through onActivityResult.
	 */
	private Activity 						mContext;
	private LOCRegistrationParentInterface 	mParent;
	private boolean							mFetching = false;
	private ImageView						mSelfieIV;
	private ImageView						mSelfieInvalidIV;
	private ImageView						mAadharFrontIV;
	private ImageView						mAadharFrontInvalidIV;
	private ImageView						mAadharBackIV;
	private ImageView						mAadharBackInvalidIV;
	private ImageView						mSelfieDone;
	private ImageView						mAadharDone;
	private TextView						mFaqView;
	private TextView						mHelpView;
	/**
	 * Assigned only inside GetView, yet setAadharData and onActivityResult write through it, so
	 * those paths rely on GetView having built the view first.
	 */
	private DBHelper						mDbhelper;
	private InputMethodManager 				mInputMethodManager;

	private View mSelfieProgressContainer;
	private ProgressBar mSelfieProgress;

	private View mAadhaarProgressContainer;
	private ProgressBar mAadharFrontProgress;

	private TextView mSelfieStatus;
	private TextView mAadhaarStatus;

	/**
	 * Both branches of the check launch the same Aadhaar picker, so a tap on the container opens
	 * it whatever the card type and whichever sides already exist.
	 */
	private View.OnClickListener mAadharClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (mLoanApplication.getAadharType() != 0
					&& (LoanApplication.exists(mLoanApplication.getAadharFront()) || LoanApplication.exists
					(mLoanApplication.getAadharBack()) || mLoanApplication.getAadharType() == 2)) {
				scanAadharDocument();
			} else {
				scanAadharDocument();
			}
		}
	};

	private View.OnClickListener mSelfieContainerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			takeSelfie();
		}
	};
	/**
	 * The help link opens a support email through LOCUtil, passing the current application and the
	 * "pre_appointment" label.
	 */
	private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LOCUtil.launchLOCEmailIntent(mContext, mLoanApplication, "pre_appointment");
		}
	};
	private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = LOCInformationActivity.launchLOCFAQIntent(mContext);
			mContext.startActivity(intent);
		}
	};
	/**
	 * Receives the two actions registered in GetView. The type extra picks which thumbnail row to
	 * update, and the Status extra picks the state shown.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "OnBroadcast receive action " + intent.getAction());
			if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_DOCUMENT_UPLOAD") ||
					TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_DOCUMENT_DOWNLOAD")){
				// Each extra defaults to -1 when absent, so an intent with no Status falls into
				// the failure branch of whichever type it names.
				int status = intent.getIntExtra("Status", -1);
				int type =  intent.getIntExtra("type", -1);
				int progress = intent.getIntExtra("progress", -1);
				int total = intent.getIntExtra("total", -1);
				Log.d(TAG, "status " + status + "type " + type + " " + progress + " " + total);
				// type 0: selfie, 1: aadhaar front, 2: aadhaar back
				if (type == 0) {
					// During a download the selfie container and image are disabled so no new
					// selfie can be started; they are enabled again on success or failure.
					if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_DOCUMENT_DOWNLOAD")) {
						mSelfieStatus.setText("Downloading");
						mSelfieContainer.setEnabled(false);
					    mSelfieIV.setEnabled(false);
					} else {
						mSelfieStatus.setText("Uploading");
					}
					// status 0: done, 1: in progress, otherwise failed
					if (status == 0) {
						mSelfieProgressContainer.setVisibility(View.INVISIBLE);
						mSelfieContainer.setEnabled(true);
						mSelfieIV.setEnabled(true);
					} else if (status == 1) {
						mSelfieProgressContainer.setVisibility(View.VISIBLE);
						// Integer percentage of the bar. For example, progress 30 of total 120
						// gives 3000 / 120 = 25, and 1 of 3 truncates to 33.
						mSelfieProgress.setProgress((progress * 100) / total);
					} else {
						mSelfieProgressContainer.setVisibility(View.INVISIBLE);
						mSelfieContainer.setEnabled(true);
						mSelfieIV.setEnabled(true);
						// On failure the thumbnail falls back to the portrait placeholder.
						mSelfieIV.setImageResource(R.drawable.portrait);
					}

				} else if (type == 1) {
					// Front and back share one status text, one progress container and one
					// progress bar, so their updates overwrite each other.
					if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_DOCUMENT_DOWNLOAD")) {
						mAadhaarStatus.setText("Downloading");
						mAadharContainer.setEnabled(false);
					} else {
						mAadhaarStatus.setText("Uploading");
					}

					if (status == 0) {
						mAadhaarProgressContainer.setVisibility(View.INVISIBLE);
						mAadharContainer.setEnabled(true);
					} else if (status == 1){
						mAadhaarProgressContainer.setVisibility(View.VISIBLE);
						mAadharFrontProgress.setProgress((progress * 100) / total);
					} else {
						mAadhaarProgressContainer.setVisibility(View.INVISIBLE);
						mAadharContainer.setEnabled(true);
						// On failure the front thumbnail is redrawn from what LoanApplication
						// currently holds.
						setupAadharFront();
					}
				} else if (type == 2) {
					if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_DOCUMENT_DOWNLOAD")) {
						mAadhaarStatus.setText("Downloading");
						mAadharContainer.setEnabled(false);
					} else {
						mAadhaarStatus.setText("Uploading");
					}
					if (status == 0) {
						mAadhaarProgressContainer.setVisibility(View.INVISIBLE);
						mAadharContainer.setEnabled(true);
					} else if (status == 1){
						mAadhaarProgressContainer.setVisibility(View.VISIBLE);
						// The back side's progress drives the same bar as the front.
						mAadharFrontProgress.setProgress((progress* 100)/total);
					} else {
						mAadhaarProgressContainer.setVisibility(View.INVISIBLE);
						mAadharContainer.setEnabled(true);
						// On failure the back thumbnail is redrawn from the stored application
						// state.
						setupAadharBack();
					}
				}
			}
		}
	};
	/**
	 * Set by OnShow and cleared by OnHide; OnRefresh redraws only while this is true.
	 */
	private boolean mIsShowing = false;

	/**
	 * Only stores references; inflating the layout and looking up the DB helper wait for GetView.
	 */
	public LOCScanCardsView(Activity context, LoanApplication loanApplication, LOCRegistrationParentInterface parent) {
		mContext = context;
		mLoanApplication = loanApplication;
		mParent = parent;
	}

	/**
	 * Fills the application's identity fields from decoded QR data. It returns without changes for
	 * null, and otherwise calls resetAadhaarData before copying anything.
	 */
	private void setAadharData(AadharData data) {
		if (data == null) {
			return;
		}

		mLoanApplication.resetAadhaarData();

		// An empty uid means the scan yielded no Aadhaar number, which is recorded as no QR
		// scanned.
		if (!TextUtils.isEmpty(data.uid)) {
			mLoanApplication.setNoAadhaarQRScanned(false);
		} else {
			mLoanApplication.setNoAadhaarQRScanned(true);
		}

		if (!TextUtils.isEmpty(data.uidLastDigits)) {
			// This is a static field, so it is shared by all LoanApplication instances. It is
			// overwritten only when the scan carries digits, so an earlier value survives a scan
			// without them.
			LoanApplication.mAadharLastDigits = data.uidLastDigits;
		}

		mLoanApplication.setName(data.name);
		mLoanApplication.setAadharRawData(data.rawString);
		mLoanApplication.setAadharNo(data.uid);
		mLoanApplication.setGender(data.gender);

		mLoanApplication.setDOB(data.getDateOfBirth());
		// A null date of birth raises the NoDOB flag, and the year of birth is still stored on the
		// next step.
		if (data.getDateOfBirth() == null) {
			mLoanApplication.setNoDOB(true);
		}

		mLoanApplication.setYOB(data.getYearOfBirth());

		// If a current address exists and matches the permanent one, it follows the new Aadhaar
		// address and is saved at once. A different current address is left untouched, and the
		// permanent address is replaced in every case.
		if (mLoanApplication.getCurrentAddress() != null
				&& LoanApplication.isSameAddress(mLoanApplication.getPermanentAddress(), mLoanApplication.getCurrentAddress())) {
			mLoanApplication.setCurrentAddress(data.getAddress());
			mDbhelper.updateCurrentAddress(mLoanApplication);
		}
		mLoanApplication.setPermanentAddress(data.getAddress());
	}

	/**
	 * Draws one of three selfie states. An invalid photo (status 5) gets an overlay and the
	 * invalid marker, a valid one gets a rounded thumbnail or placeholder, and a missing one gets
	 * the button_circle badge.
	 */
	public void setupUserPhoto() {
		LoanApplication.Document doc = mLoanApplication.getUserPhoto();
		mSelfieInvalidIV.setVisibility(View.GONE);
		if (LoanApplication.exists(doc)) {
			// status 5: document marked invalid
			if (doc.getStatus() == 5) {
				// The record can exist without a local file; in that case the placeholder image
				// gets the invalid overlay instead.
				if (StorageManager.exists(doc.getLocalUrl())) {
					BitmapDrawable image = new BitmapDrawable(mContext.getResources(), StorageManager.getImageBitmap(doc.getLocalUrl()));
					Drawable overlayImage = WalnutResourceFactory.getOverlayDrawable(mContext, image);
					mSelfieIV.setImageDrawable(overlayImage);
				} else {
					Drawable image = mContext.getResources().getDrawable(R.drawable.portrait_0);
					Drawable overlayImage = WalnutResourceFactory.getOverlayDrawable(mContext, image);
					mSelfieIV.setImageDrawable(overlayImage);
				}
				mSelfieInvalidIV.setVisibility(View.VISIBLE);
			} else {
				if (StorageManager.exists(doc.getLocalUrl())) {
					// The gray badge marks the selfie as supplied, and button_circle marks it as
					// still missing.
					mSelfieDone.setBackgroundResource(R.drawable.button_circle_gray);
					Bitmap image = StorageManager.getImageBitmap(doc.getLocalUrl());
					mSelfieIV.setImageDrawable(Util.BitmapUtil.getRoundedCornerBitmap(image, mContext.getResources()));
				} else {
					mSelfieDone.setBackgroundResource(R.drawable.button_circle_gray);
					mSelfieIV.setImageResource(R.drawable.portrait);
				}
			}
		} else {
			mSelfieDone.setBackgroundResource(R.drawable.button_circle);
		}
	}

	/**
	 * Draws both card sides; each side's setup also refreshes the done badge.
	 */
	public void setupAadharCard() {
		setupAadharFront();
		setupAadharBack();
	}


	/**
	 * Shows the front thumbnail only when a front document exists, and hides the slot otherwise.
	 * Status 5 draws an overlay and the invalid marker.
	 */
	public void setupAadharFront() {
		LoanApplication.Document doc = mLoanApplication.getAadharFront();

		if (LoanApplication.exists(doc)) {
			mAadharFrontIV.setVisibility(View.VISIBLE);
			mAadharFrontInvalidIV.setVisibility(View.GONE);
			if (doc.getStatus() == 5) {
				if (StorageManager.exists(doc.getLocalUrl())) {
					BitmapDrawable image = new BitmapDrawable(mContext.getResources(), StorageManager.getImageBitmap(doc.getLocalUrl()));
					Drawable overlayImage = WalnutResourceFactory.getOverlayDrawable(mContext, image);
					mAadharFrontIV.setImageDrawable(overlayImage);
				} else {
					Drawable image = mContext.getResources().getDrawable(R.drawable.aadhaar_card_front);
					Drawable overlayImage = WalnutResourceFactory.getOverlayDrawable(mContext, image);
					mAadharFrontIV.setImageDrawable(overlayImage);
				}
				mAadharFrontInvalidIV.setVisibility(View.VISIBLE);
			} else {
				if (StorageManager.exists(doc.getLocalUrl())) {
					Bitmap image = StorageManager.getImageBitmap(doc.getLocalUrl());
					mAadharFrontIV.setImageBitmap(image);
					// The front's progress bar stays visible while the document still reports that
					// an upload is required.
					mAadharFrontProgress.setVisibility(doc.uploadRequired() ? View.VISIBLE : View.GONE);
				} else {
					// aadhaar type 2: masked card, front side only
					int resId = mLoanApplication.getAadharType() == 2
							? R.drawable.aadhaar_card_full
							: R.drawable.aadhaar_card_front;
					mAadharFrontIV.setImageResource(resId);
				}
			}
			// A type 2 card has no back side, so the back slot is hidden once a front exists.
			if (mLoanApplication.getAadharType() == 2) {
				mAadharBackIV.setVisibility(View.GONE);
			}
		} else {
			mAadharFrontIV.setVisibility(View.GONE);
		}
		// Called after each side is drawn so the badge reflects whichever side just changed.
		setupAadharDone();
	}

	/**
	 * Mirrors setupAadharFront for the back side, but sets the scale type explicitly because the
	 * empty state uses CENTER.
	 */
	public void setupAadharBack() {
		LoanApplication.Document doc = mLoanApplication.getAadharBack();
		if (LoanApplication.exists(doc)) {
			mAadharBackIV.setVisibility(View.VISIBLE);
			mAadharBackInvalidIV.setVisibility(View.GONE);
			if (doc.getStatus() == 5) {
				if (StorageManager.exists(doc.getLocalUrl())) {
					BitmapDrawable image = new BitmapDrawable(mContext.getResources(), StorageManager.getImageBitmap(doc.getLocalUrl()));
					Drawable overlayImage = WalnutResourceFactory.getOverlayDrawable(mContext, image);
					mAadharBackIV.setImageDrawable(overlayImage);
					mAadharBackIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					Drawable image = mContext.getResources().getDrawable(R.drawable.aadhaar_card_back);
					Drawable overlayImage = WalnutResourceFactory.getOverlayDrawable(mContext, image);
					mAadharBackIV.setImageDrawable(overlayImage);
					mAadharBackIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				mAadharBackInvalidIV.setVisibility(View.VISIBLE);
			} else {
				if (StorageManager.exists(doc.getLocalUrl())) {
					Bitmap image = StorageManager.getImageBitmap(doc.getLocalUrl());
					mAadharBackIV.setImageBitmap(image);
					mAadharBackIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					mAadharBackIV.setImageResource(R.drawable.aadhaar_card_back);
					mAadharBackIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}
		} else if (LoanApplication.exists(mLoanApplication.getAadharFront()) && mLoanApplication.getAadharType() == 2) {
			// A masked card that already has its front needs no back, so the slot is hidden.
			mAadharBackIV.setVisibility(View.GONE);
		} else {
			// With no back and no completed masked front, the slot shows the portrait placeholder
			// centered at its own size.
			mAadharBackIV.setImageResource(R.drawable.portrait);
			mAadharBackIV.setScaleType(ImageView.ScaleType.CENTER);
		}
		setupAadharDone();
	}

	/**
	 * The badge turns gray when type 2 has a front, or when type 1 has both sides. For example,
	 * type 1 with only a front, or any type 0 card, keeps button_circle.
	 */
	private void setupAadharDone() {

		if (mLoanApplication.getAadharType() == 2 && LoanApplication.exists(mLoanApplication
				.getAadharFront())) {
			mAadharDone.setBackgroundResource(R.drawable.button_circle_gray);
		} else if (mLoanApplication.getAadharType() == 1 && LoanApplication.exists(mLoanApplication
				.getAadharFront()) && LoanApplication.exists(mLoanApplication.getAadharBack())) {
			mAadharDone.setBackgroundResource(R.drawable.button_circle_gray);
		} else {
			mAadharDone.setBackgroundResource(R.drawable.button_circle);
		}
	}

	/**
	 * Sets the header, then redraws the selfie and both card sides from the current
	 * LoanApplication.
	 */
	public void setupViews(boolean clear) {
		if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mScanCardHeader)) {
			// The movement method lets links inside the HTML header respond to taps.
			mHeaderTV.setMovementMethod(LinkMovementMethod.getInstance());
			mHeaderTV.setText(Html.fromHtml(LOCStrings.getInstance(mContext).mScanCardHeader), TextView.BufferType.SPANNABLE);
		} else {
			mHeaderTV.setText("Complete the signup to activate Prime");
		}
		setupUserPhoto();
		setupAadharFront();
		setupAadharBack();
	}

	/**
	 * Request code 4514 matches the selfie case in onActivityResult.
	 */
	private void takeSelfie() {
		Intent documentIntent = LOCPickDocumentActivity.launchPickSelfieIntent(mContext, mLoanApplication.getUUID());
		mContext.startActivityForResult(documentIntent, 4514);
	}

	/**
	 * Request code 4511 matches the Aadhaar case in onActivityResult.
	 */
	private void scanAadharDocument() {
		Intent documentIntent = LOCPickDocumentActivity.launchPickAadharIntent(mContext, mLoanApplication.getUUID());
		mContext.startActivityForResult(documentIntent, 4511);
	}

	/**
	 * Request code 4510 matches the combined case, which returns the selfie and both card sides
	 * together.
	 */
	private void scanAllDocument() {
		Intent documentIntent = LOCPickDocumentActivity.launchPickLoanDocumentIntent(mContext, mLoanApplication.getUUID());
		mContext.startActivityForResult(documentIntent, 4510);
	}

	/**
	 * Builds the view only on the first call; later calls return the same root. The receiver is
	 * registered only in that first build, and OnDestroy is its counterpart.
	 */
	@Override
	public View GetView() {
		if(mRootView == null) {
			mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			mDbhelper = WalnutApp.getInstance().getDbHelper();
			mInflater = LayoutInflater.from(mContext);
			mRootView = (FrameLayout)mInflater.inflate(R.layout.loc_scan_card_layout, null);
			mRootView.setTag("ScanCard");
			mHeaderTV = (TextView) mRootView.findViewById(R.id.loc_detail_header);
			mAadharText = (TextView) mRootView.findViewById(R.id.scan_aadhaar_text);
			mSelfieText = (TextView) mRootView.findViewById(R.id.selfie_text);
			mSelfieContainer = mRootView.findViewById(R.id.take_selfie_container);
			mAadharContainer = mRootView.findViewById(R.id.aadhaar_container);
			mSelfieDone = (ImageView) mRootView.findViewById(R.id.selfie_done);
			mAadharDone = (ImageView) mRootView.findViewById(R.id.aadhaar_done);
			mFaqView = (TextView) mRootView.findViewById(R.id.loc_info_faq);
			mHelpView = (TextView) mRootView.findViewById(R.id.loc_info_help);
			mFaqView.setOnClickListener(mFaqClickListener);
			mHelpView.setOnClickListener(mSupportEmailClickListener);
			mSelfieIV = (ImageView) mRootView.findViewById(R.id.take_selfie);
			mSelfieInvalidIV = (ImageView) mRootView.findViewById(R.id.take_selfie_invalid);
			mAadharFrontIV = (ImageView) mRootView.findViewById(R.id.aadhaar_card_front);
			mAadharFrontInvalidIV = (ImageView) mRootView.findViewById(R.id.aadhaar_card_front_invalid);
			mAadharBackIV = (ImageView) mRootView.findViewById(R.id.aadhaar_card_back);
			mAadharBackInvalidIV = (ImageView) mRootView.findViewById(R.id.aadhaar_card_back_invalid);
			mSelfieProgressContainer = mRootView.findViewById(R.id.selfie_progress_container);
			mSelfieProgress = (ProgressBar) mRootView.findViewById(R.id.selfie_progress);
			// Tints the progress fill azure with SRC_ATOP, so the track keeps its own color.
			mSelfieProgress.getProgressDrawable().setColorFilter(
					ContextCompat.getColor(mContext, R.color.azure), android.graphics.PorterDuff.Mode.SRC_ATOP);
			mAadhaarProgressContainer = mRootView.findViewById(R.id.aadhaar_front_progress_container);
			mAadharFrontProgress = (ProgressBar) mRootView.findViewById(R.id.aadhaar_front_progress);
			mAadharFrontProgress.getProgressDrawable().setColorFilter(
					ContextCompat.getColor(mContext, R.color.azure), android.graphics.PorterDuff.Mode.SRC_ATOP);
			mSelfieStatus = (TextView) mRootView.findViewById(R.id.selfie_upload_status);
			mAadhaarStatus = (TextView) mRootView.findViewById(R.id.aadhaar_upload_status);

			mSelfieIV.setOnClickListener(mSelfieContainerClickListener);
			mSelfieContainer.setOnClickListener(mSelfieContainerClickListener);
			mAadharContainer.setOnClickListener(mAadharClickListener);


			// The first draw happens before the receiver is registered, so it reflects stored
			// state only.
			setupViews(false);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("walnut.app.WALNUT_UPDATE_DOCUMENT_UPLOAD");
			intentFilter.addAction("walnut.app.WALNUT_UPDATE_DOCUMENT_DOWNLOAD");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mUpdateReceiver, intentFilter);
		}
		return mRootView;
	}

	/**
	 * Checks in order: nothing at all, then no card sides on a non-masked card, then no front,
	 * then no back on a non-masked card, then no selfie. For example, type 1 with a front but no
	 * back opens the Aadhaar picker, and type 2 with a front but no selfie opens the selfie
	 * picker.
	 */
	@Override
	public void OnAction() {
		// check for anything missing
		if (!LoanApplication.exists(mLoanApplication.getAadharFront())
				&& !LoanApplication.exists(mLoanApplication.getAadharBack())
				&& !LoanApplication.exists(mLoanApplication.getUserPhoto())) {
			scanAllDocument();
		} else
		if (!LoanApplication.exists(mLoanApplication.getAadharFront())
				&& !LoanApplication.exists(mLoanApplication.getAadharBack())
				&& mLoanApplication.getAadharType() != 2) {
			scanAadharDocument();
		} else if (!LoanApplication.exists(mLoanApplication.getAadharFront())) {
			scanAadharDocument();
		} else if (!LoanApplication.exists(mLoanApplication.getAadharBack())
				&& mLoanApplication.getAadharType() != 2) {
			scanAadharDocument();
		} else if (!LoanApplication.exists(mLoanApplication.getUserPhoto())){
			takeSelfie();
		} else {
			// With everything present, this starts uploads and a sync tagged with TAG, the value
			// that OnRefresh checks the intent key against, and then lets the parent move on.
			UploadService.startServiceToUploadDocuments(mContext);
			LOCService.startServiceToSyncLoanApplicationWithStatus(mContext, TAG, TAG);
			mParent.OnActionDone();
		}
	}

	/**
	 * Updates the parent's action label before redrawing, and marks the page as showing last.
	 */
	@Override
	public void OnShow() {
		verifyAllDone();
		setupViews(false);
		mIsShowing = true;
	}

	@Override
	public void OnDestroy() {
		// Pairs with the registration done in GetView's first build.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mUpdateReceiver);
	}

	@Override
	public void OnHide() {
		mIsShowing = false;
	}

	/**
	 * The application reference is always replaced, but the redraw and the toast happen only while
	 * the page is showing.
	 */
	@Override
	public void OnRefresh(LoanApplication loanApplication, Intent intent) {
		Log.d(TAG, "OnRefresh called");
		mLoanApplication = loanApplication;
		if (mIsShowing) {
			mFetching = false;
			setupViews(true);

			if (intent != null) {
				String key = intent.getStringExtra("key");
				// Status defaults to 1 here, so a refresh carrying this page's key but no Status
				// still shows the network toast.
				int status = intent.getIntExtra("Status", 1);
				if (status == 1 && TextUtils.equals(key, TAG)) {
					Toast.makeText(mContext, "Please check your network settings and retry", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Parses the picker result and dispatches on request code. Each case acts only on RESULT_OK,
	 * then saves, redraws and starts uploading.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, " requestCode : " + requestCode + " resultCode : " + resultCode);
		DocumentIntentResult result = DocumentIntentResult.parseActivityResult(data);

		// A null parse returns before verifyAllDone, so the action label is left as it was.
		if (result == null) {
			return;
		}
		Log.d(TAG, "intent " + data.getExtras());
		Log.d(TAG, " result : " + result);
		switch (requestCode) {

			case 4511 : {
				if(resultCode == Activity.RESULT_OK) {
					AadharData aadhaarData = result.getAadharData();
					if (aadhaarData != null) {
						WalnutApp.getInstance().sendAppStatsHit("LOCAadhaarTaken", "WithQR", 0L);
						setAadharData(aadhaarData);
					} else {
						WalnutApp.getInstance().sendAppStatsHit("LOCAadhaarTaken", "WithoutQR", 0L);
						mLoanApplication.resetAadhaarData();
						mLoanApplication.setNoAadhaarQRScanned(true);
					}
					// The card type is overwritten only by a positive value, so a result without a
					// type keeps the previous one.
					if (result.getAadharCardType() > 0) {
						mLoanApplication.setAadharType(result.getAadharCardType());
					}
					// The type is set first because setAadharFront and setAadharBack branch on
					// getAadharType: type 1 also deletes the back file, and type 2 may null the
					// back.
					setAadharFront(result.getAadharFrontDocument());
					setAadharBack(result.getAadharBackDocument());
					// Saved before the redraw and before the upload service starts, so both work
					// from the stored state.
					mDbhelper.updateAadharAndUserPhoto(mLoanApplication);
					setupAadharCard();
					UploadService.startServiceToUploadDocuments(mContext);
				}
				break;
			}

			// The combined picker returns both card sides and the selfie in one result.
			case 4510: {

				if (resultCode == Activity.RESULT_OK) {
					AadharData aadhaarData = result.getAadharData();
					if (aadhaarData != null) {
						setAadharData(aadhaarData);
						WalnutApp.getInstance().sendAppStatsHit("LOCAadhaarTaken", "WithQR", 0L);
					} else {
						WalnutApp.getInstance().sendAppStatsHit("LOCAadhaarTaken", "WithoutQR", 0L);
						mLoanApplication.resetAadhaarData();
						mLoanApplication.setNoAadhaarQRScanned(true);
					}
					WalnutApp.getInstance().sendAppStatsHit("LOCSelfieTaken");
					setUserPhoto(result.getUserPhoto());
					if (result.getAadharCardType() > 0) {
						mLoanApplication.setAadharType(result.getAadharCardType());
					}
					setAadharFront(result.getAadharFrontDocument());
					setAadharBack(result.getAadharBackDocument());

					mDbhelper.updateAadharAndUserPhoto(mLoanApplication);

					setupViews(false);
					UploadService.startServiceToUploadDocuments(mContext);
				}
				break;
			}

			// The selfie-only result touches the user photo alone, then redraws that thumbnail.
			case 4514 : {
				if(resultCode == Activity.RESULT_OK) {
					WalnutApp.getInstance().sendAppStatsHit("LOCSelfieTaken");
					setUserPhoto(result.getUserPhoto());
					mDbhelper.updateAadharAndUserPhoto(mLoanApplication);
					setupUserPhoto();
					UploadService.startServiceToUploadDocuments(mContext);
				}
				break;
			}
		}
		// Runs after every non-null result, including cancelled ones, to refresh the action label.
		verifyAllDone();
	}

	/**
	 * Deletes the previous local file whenever a photo record exists, and replaces the record only
	 * when doc exists.
	 */
	private void setUserPhoto(LoanApplication.Document doc) {
		if (mLoanApplication.getUserPhoto() != null) {
			StorageManager.delete(mLoanApplication.getUserPhoto().getLocalUrl());
		}
		if (LoanApplication.exists(doc)) {
			mLoanApplication.setUserPhoto(doc);
		}
	}

	/**
	 * Deletes the old front file and, for a type 1 card, the old back file too, before storing doc
	 * if it exists.
	 */
	private void setAadharFront(LoanApplication.Document doc) {
		if (mLoanApplication.getAadharFront() != null) {
			StorageManager.delete(mLoanApplication.getAadharFront().getLocalUrl());
		}
		if (mLoanApplication.getAadharType() == 1 &&
				mLoanApplication.getAadharBack() != null) {
			StorageManager.delete(mLoanApplication.getAadharBack().getLocalUrl());
		}
		if (LoanApplication.exists(doc)) {
			mLoanApplication.setAadharFront(doc);
		}
	}

	/**
	 * Deletes the old back file. When no new back arrives for a type 2 card that has a front, the
	 * back record is cleared to null.
	 */
	private void setAadharBack(LoanApplication.Document doc) {
		if (mLoanApplication.getAadharBack() != null) {
			StorageManager.delete(mLoanApplication.getAadharBack().getLocalUrl());
		}
		if (LoanApplication.exists(doc)) {
			mLoanApplication.setAadharBack(doc);
		} else if (mLoanApplication.getAadharType() == 2 &&
				mLoanApplication.getAadharFront() != null) {
			mLoanApplication.setAadharBack(null);
		}
	}

	/**
	 * The button is always enabled; only the label changes. A PAN status other than 2 gives
	 * "VERIFY". With that status, type 1 needs both sides and a selfie for "NEXT", type 2 needs
	 * the front and a selfie, and any other case gives "TAKE PHOTO".
	 */
	private void verifyAllDone(){
		if (mLoanApplication.getPanStatus() != 2) {
			mParent.EnableActionText(true);
			mParent.ShowActionText(true, "VERIFY");
		} else if(LoanApplication.exists(mLoanApplication.getAadharFront())
				&& LoanApplication.exists(mLoanApplication.getAadharBack())
				&& LoanApplication.exists(mLoanApplication.getUserPhoto())) {
			mParent.EnableActionText(true);
			mParent.ShowActionText(true, "NEXT");
		} else if(LoanApplication.exists(mLoanApplication.getAadharFront())
				&& mLoanApplication.getAadharType() == 2
				&& LoanApplication.exists(mLoanApplication.getUserPhoto())) {
			mParent.EnableActionText(true);
			mParent.ShowActionText(true, "NEXT");
		} else {
			mParent.EnableActionText(true);
			mParent.ShowActionText(true, "TAKE PHOTO");
		}
	}

	@Override
	public void saveState(Bundle bundle) {
		// Records only whether the view was built, not any field values.
		if (mRootView != null) {
			bundle.putBoolean(TAG, true);
		}
	}

	@Override
	public void restoreState(Bundle bundle) {
		// A missing key reads as false, so the view is rebuilt only if saveState saw it built.
		boolean stateShown = bundle.getBoolean(TAG);
		if (stateShown) {
			GetView();
		}
	}
}
