/*
 * Runs a camera screen that takes a selfie, photographs an Aadhaar card and reads the card's QR
 * code for a loan application. Each saved image is recorded on the loan application in the
 * database, and its file path goes back to the caller in a result intent. An integer state chosen
 * from the launch action decides which camera, overlay and frame size are shown: 1 selfie, 2
 * card-type selection, 3 front, 4 back, 5 QR-only scan. The capture button focuses and shoots, the
 * picture is cropped to the on-screen frame, and the image preview's Done callback saves it and
 * moves the state on. In states 3–5 a barcode callback also runs and keeps valid QR text, which
 * lets later steps skip the QR-only stage. Result extras build up in one shared intent that is
 * handed back when finishActivity runs.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.CameraPermissionModel;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.StorageManager;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutExceptions;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.AadharData;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.SourceData;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.journeyapps.barcodescanner.camera.PreviewCallback;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Scans the Aadhaar card QR code and captures photos of the
 *  Aadhaar card and the user's selfie for a loan application.
 * */
public class LOCPickDocumentActivity extends AppCompatActivity implements LOCImagePreview.LOCImagePreviewInterface{

    /**
     * Used as the log tag and as the screen name sent to the analytics tracker in onCreate.
     */
    private static final String TAG = LOCPickDocumentActivity.class.getSimpleName();

    /**
     * These action strings are compared with the launch or restored action in processIntent to
     * choose the first state, and again in OnActionDone to choose how each confirmed photo is
     * handled.
     */
    public static String ACTION_PICK_SELFIE = "PickSelfie";
    public static String ACTION_PICK_AADHAR = "PickAadhar";
    public static String ACTION_PICK_AADHAR_FRONT = "PickAadharFront";
    public static String ACTION_PICK_AADHAR_BACK = "PickAadharBack";
    public static String ACTION_PICK_LOAN_DOCUMENT = "LoanDocument";

    /**
     * Read from the launch intent or from saved state; it stays fixed for the whole screen, while
     * mState changes step by step.
     */
    public String mAction;

    /**
     * Key used to load mLoanApplication; when it is null or empty the application is not loaded
     * and mState stays 0.
     */
    private String mApplicationUUID;
    private LoanApplication mLoanApplication;
    private DBHelper mDbhelper;

    /**
     * Shared result: setResultExtra and the barcode callback add to this intent. finishActivity
     * returns it with mResultCode, which stays 0 (RESULT_CANCELED) until a setResultExtra call
     * sets RESULT_OK.
     */
    private Intent mResultIntent;
    private int mResultCode;

    private ImageView mCaptureIV;
    private TextView mDescriptionTV;
    private TextView mAadharConsent;

    private View mSkipQR;
    private RelativeLayout mSkipQRRL;
    private View mGalleryView;

    /**
     * Camera preview with the viewfinder overlay; it does both QR decoding and photo capture, so
     * every state change goes through it.
     */
    private LOCBarcodeScannerView mBarcodeScannerView;
    private LOCImagePreview mImagePreview;

    /**
     * Settings object of the barcode view, changed in place before the camera is resumed to switch
     * camera id, scanner line and QR rectangle.
     */
    private LOCCameraSettings mCameraSettings;
    /**
     * Current step: 1 selfie, 2 choosing the card type, 3 card front, 4 card back, 5 QR-only scan.
     * It is not saved in instance state; processIntent works it out again from the action.
     */
    private int mState;
    /**
     * The capture click ignores taps while this is true; showPhotoPreview and onPreviewError clear
     * it.
     */
    private boolean mSaving;

    private TextView mWaitingText;
    /**
     * Seconds counted by mWaitTimeRunnable during the QR-only scan, running 0 to 10 and reset to 0
     * once it reaches 10.
     */
    private int waitTimeCounter = 0;

    private View mAadharSelectionView;
    private View mFBAadharView;
    private View mFullAadharView;
    private View mAadharDetails;
    private RadioButton mAadharFB;
    private RadioButton mAadharFull;
    private View mAadharFBContainer;
    private View mAadharFullContainer;
    private View mAadharFrontTopView;

    private View mAadharFrontChangeLayout;
    private View mAadharBackChangeLayout;
    private View mAadharQRChangeLayout;
    private View mSelfieTopView;
    private View mAadharBackTopView;
    private View mAadhaarQRTopView;
    /**
     * The overlay now shown, kept so that setupTopView can hide it before showing the next one.
     */
    private View mSelectedTopView;

    private FrameLayout mDoneAadhar;
    private ImageView mAadharFrontRetake;
    /**
     * 0 until the user picks a type, then 1 for front and back or 2 for full card plus QR. It is
     * saved in instance state and returned as the ExtraAadharFull extra.
     */
    private int mAadharCardType = 0;
    private BeepManager beepManager;

    private ImageView mAadharSampleImage;
    private ProgressBar mCaptureProgress;

    /**
     * Built through the ZXing IntentIntegrator so the intent carries the scanner's configuration
     * extras limited to QR codes. The action is then replaced so that processIntent starts in
     * state 2, the card-type selection.
     */
    public static Intent launchPickAadharIntent(Activity activity, String uuid) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(LOCPickDocumentActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        Intent newIntent = integrator.createScanIntent();
        newIntent.setAction(ACTION_PICK_AADHAR);
        newIntent.putExtra("LOCAppUuid",uuid);
        return newIntent;
    }

    /**
     * Starts in state 1 with the front camera; confirming the photo stores it and finishes the
     * screen at once.
     */
    public static Intent launchPickSelfieIntent(Context context, String uuid){
        Intent intent = new Intent(context, LOCPickDocumentActivity.class);
        intent.setAction(ACTION_PICK_SELFIE);
        intent.putExtra("LOCAppUuid",uuid);
        return intent;
    }

    /**
     * Also starts in state 1, but after the selfie is confirmed OnActionDone goes on to the
     * Aadhaar card-type selection instead of finishing.
     */
    public static Intent launchPickLoanDocumentIntent(Context context, String uuid){
        Intent intent = new Intent(context, LOCPickDocumentActivity.class);
        intent.setAction(ACTION_PICK_LOAN_DOCUMENT);
        intent.putExtra("LOCAppUuid", uuid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loc_scan_document_activity);

        // The light status bar flag and setStatusBarColor exist only from API 23, so older devices
        // keep the theme's default status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // Slide-up entry, paired with the slide-down exit applied in finish().
        overridePendingTransition(R.anim.enter_slide_up, R.anim.hold_still);
        // Created before any listener can run, since every capture path adds its extras to this
        // single intent.
        mResultIntent = new Intent();

        mDbhelper = WalnutApp.getInstance().getDbHelper();

        mCaptureIV = findViewById(R.id.capture_image);
        mCaptureIV.setOnClickListener(mCaptureClickListener);

        mCaptureProgress = findViewById(R.id.capture_image_progress);

        // All views and listeners are bound before the permission check, because onResume and
        // onPause use mBarcodeScannerView even while permission is still pending.
        mAadharSelectionView = getAadhaarSelectionView();
        mBarcodeScannerView = getBarcodeScannerView();
        mImagePreview = getImagePreview();

        // Without camera permission, processIntent and setupView are put off until the grant
        // callback. Until then mState is 0 and no camera overlay is set up.
        if(!CameraPermissionModel.getInstance().hasCameraPermission(this)){
            requestCameraPermission(savedInstanceState);
        } else {
            processIntent(savedInstanceState);
            setupView();
        }

        // Keeps the display on while the user lines up a card or waits for the QR scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The listener returned here is stored so onRequestPermissionsResult can pass the system's
     * answer to it. On grant it runs the same two steps as the already-granted path in onCreate.
     */
    private void requestCameraPermission(final Bundle savedInstanceState) {
        mPermissionResultListener = CameraPermissionModel.getInstance().checkCameraPermission(this,
                getString(R.string.loc_camera_permission_rationale),
                new PermissionModel.PermissionsGrantedListenerHelper() {
                    @Override
                    public void OnPermissionsGranted() {
                        processIntent(savedInstanceState);
                        setupView();
                    }
                });
    }



    /**
     * Saved state wins over the launch intent because only saved state also carries the chosen
     * card type; a fresh launch leaves mAadharCardType at 0. Selfie and loan-document actions both
     * start at state 1, and an action that matches none of the branches leaves mState at 0.
     */
    private void processIntent(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            mAction = savedInstanceState.getString("Action");
            mApplicationUUID = savedInstanceState.getString("LOCAppUuid");
            mAadharCardType = savedInstanceState.getInt("LOCAadharType");
        } else {
            mAction = getIntent().getAction();
            mApplicationUUID = getIntent().getStringExtra("LOCAppUuid");
        }

        // The isEmpty check already covers null; if either fails, mLoanApplication stays null and
        // no state is chosen.
        if(mApplicationUUID != null && !TextUtils.isEmpty(mApplicationUUID)) {
            mLoanApplication = mDbhelper.getLoanApplicationByUUID(mApplicationUUID);
            Log.d(TAG, " mAadharCardType : " + mAadharCardType + " mAction : " + mAction);
            if(TextUtils.equals(mAction, ACTION_PICK_LOAN_DOCUMENT)) {
                mState = 1;
            } else if(TextUtils.equals(mAction, ACTION_PICK_AADHAR)) {
                mState = 2;
            } else if (TextUtils.equals(mAction, ACTION_PICK_AADHAR_FRONT)) {
                mState = 3;
            } else if(TextUtils.equals(mAction, ACTION_PICK_AADHAR_BACK)) {
                mState = 4;
            } else if (TextUtils.equals(mAction, ACTION_PICK_SELFIE)) {
                mState = 1;
            }
        }
    }

    /**
     * Finds the camera overlays and buttons and attaches their listeners. The library's own
     * auto-focus is turned off and continuous focus mode is set; the capture click later switches
     * the camera to FOCUS_MODE_AUTO for each shot.
     */
    private LOCBarcodeScannerView getBarcodeScannerView() {
        mBarcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        mAadharFrontTopView = findViewById(R.id.aadhar_front_top_view);
        mAadharBackTopView = findViewById(R.id.aadhar_back_top_view);
        mSelfieTopView = findViewById(R.id.selfie_top_view);
        mAadhaarQRTopView = findViewById(R.id.aadhar_qr_top_view);
        mGalleryView = findViewById(R.id.pick_from_gallery_button);
        mSkipQRRL = findViewById(R.id.skip_qr_rl);
        mWaitingText = findViewById(R.id.waiting_text);
        mSkipQR = findViewById(R.id.skip_qr);
        mSkipQR.setOnClickListener(mSkipQRClickListener);
        mAadharSampleImage = findViewById(R.id.aadhar_sample);
        mAadharFrontChangeLayout = findViewById(R.id.aadhar_front_change_layout);
        mAadharBackChangeLayout = findViewById(R.id.aadhar_back_change_layout);
        mAadharQRChangeLayout = findViewById(R.id.aadhar_qr_change_layout);

        mAadharFrontChangeLayout.setOnClickListener(mChangeLayoutClickListener);
        mAadharBackChangeLayout.setOnClickListener(mChangeLayoutClickListener);
        mAadharQRChangeLayout.setOnClickListener(mChangeLayoutClickListener);
        mAadharFrontRetake = findViewById(R.id.aadhar_front_retake);
        mAadharFrontRetake.setOnClickListener(mAadharFrontRetakeClickListener);
        mGalleryView.setOnClickListener(mGalleryClickListener);

        // The settings object is held, not copied, so later changes through mCameraSettings reach
        // the barcode view the next time it resumes.
        mCameraSettings = mBarcodeScannerView.getBarcodeView().getCameraSettings();
        mCameraSettings.setAutoFocusEnabled(false);
        mCameraSettings.setFocusMode(CameraSettings.FocusMode.CONTINUOUS);

        beepManager = new BeepManager(this);
        return mBarcodeScannerView;
    }

    /**
     * Wraps the preview layout; the user's Done and Retake choices come back through OnActionDone
     * and OnActionRetake on this activity.
     */
    private LOCImagePreview getImagePreview() {
        View previewView = findViewById(R.id.loc_image_preview_view);
        LOCImagePreview preview = new LOCImagePreview(this, previewView);
        preview.setImagePreviewInterface(this);
        return preview;
    }

    /**
     * Picks front and back: this radio is checked and the other cleared by hand so that only one
     * is ever checked, then the details panel and the Done button are enabled.
     */
    private View.OnClickListener mAadharFBContainerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAadharFB.setChecked(true);
            mAadharFull.setChecked(false);
            mDoneAadhar.setEnabled(true);

            mAadharDetails.setVisibility(View.VISIBLE);
            mFBAadharView.setVisibility(View.VISIBLE);
            mFullAadharView.setVisibility(View.GONE);

            enablePhotoAction(true);

            mDescriptionTV.setText(getResources().getString(R.string.aadhar_only_front));

        }
    };

    /**
     * Same as the front-and-back container, but selects the full-card layout and its description
     * text.
     */
    private View.OnClickListener mAadharFullContainerCliclListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAadharFB.setChecked(false);
            mAadharFull.setChecked(true);
            mDoneAadhar.setEnabled(true);

            mAadharDetails.setVisibility(View.VISIBLE);
            mFBAadharView.setVisibility(View.GONE);
            mFullAadharView.setVisibility(View.VISIBLE);

            enablePhotoAction(true);

            mDescriptionTV.setText(getResources().getString(R.string.aadhar_full));
        }
    };


    /**
     * Confirms the chosen card type. Both choices clear earlier Aadhaar data, move to state 3 and
     * open the back camera; they differ only in mAadharCardType, which changes the QR rectangle,
     * the frame size and the sample image.
     */
    private View.OnClickListener mDoneAadharClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps while the selection panel is hidden are ignored, so the camera cannot be
            // restarted from outside the selection step.
            if(mAadharSelectionView.getVisibility() == View.GONE){
                return;
            }
            // If neither radio is checked, only a toast is shown and mState stays 2.
            if (mAadharFB.isChecked()) {
                showInfoDialog();
                mLoanApplication.resetAadhaarData();
                mState = 3;
                mAadharCardType = 1; // For Front + Back
                hideAadharSelection();
                openBackCamera();
            } else if (mAadharFull.isChecked()) {
                showInfoDialog();
                mLoanApplication.resetAadhaarData();
                mState = 3;
                mAadharCardType = 2; // For Full+QR
                hideAadharSelection();
                openBackCamera();
            } else {
                Toast.makeText(LOCPickDocumentActivity.this,"Select Aadhaar card type", Toast.LENGTH_SHORT).show();
            }

            // Runs after every branch so that the overlay follows whatever mState now is.
            setupTopView();
        }
    };

    /**
     * Hides the previous overlay and shows the one for mState. In state 3 the sample image shows
     * the split layout for card type 2, and the full image for type 1 or no type.
     */
    private void setupTopView() {
        if(mSelectedTopView != null){
            mSelectedTopView.setVisibility(View.GONE);
        }

        if(mState == 3){
            mSelectedTopView =  mAadharFrontTopView;
            // Example: with type 2 the front overlay shows aadhar_sample_split, and with type 1 it
            // shows aadhar_sample_full.
            mAadharSampleImage.setImageResource(mAadharCardType == 2 ? R.drawable.aadhar_sample_split : R.drawable.aadhar_sample_full);
        } else if(mState == 4){
            mSelectedTopView = mAadharBackTopView;
        } else if(mState == 1) {
            mSelectedTopView = mSelfieTopView;
        } else if(mState == 5){
            mSelectedTopView = mAadhaarQRTopView;
        }
        if(mSelectedTopView != null) {
            mSelectedTopView.setVisibility(View.VISIBLE);
        }

        // Disable retake if state is AadharBack
        if(mState == 4){
            mAadharFrontRetake.setVisibility(View.GONE);
        }
    }

    /**
     * All three "change" links return to the animated type selection; mState is not changed here,
     * so the next Done tap sets it again.
     */
    private View.OnClickListener mChangeLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showAadharSelection(true);
        }
    };

    /**
     * Goes back to the front step. openBackCamera sees state 3, clears the last QR text and starts
     * a fresh single decode, so the front's QR can be read again.
     */
    private View.OnClickListener mAadharFrontRetakeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mState = 3;
            openBackCamera();
            setupTopView();
        }
    };

    /**
     * Opens the system content picker for images; request code 4515 is matched in
     * onActivityResult.
     */
    private View.OnClickListener mGalleryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,"Select Aadhaar card"), 4515);

        }
    };

    /**
     * Only states 1 and 2 set up the screen here. State 1 shows the info dialog, the selfie
     * overlay and the front camera; state 2 shows the card-type selection without animation.
     */
    private void setupView(){

        if(mState == 1) {
            showInfoDialog();
            setupTopView();
            openFrontCamera();
        } else if (mState == 2){
            showAadharSelection(false);
        }
    }

    /**
     * Binds the selection panel and its radio containers. The consent text is shown as HTML with
     * LinkMovementMethod so its links can be tapped; when the text is empty the layout's own text
     * stays.
     */
    private View getAadhaarSelectionView() {
        View view = findViewById(R.id.aadhar_selection_view);

        mAadharFBContainer = findViewById(R.id.aadhar_fb_container);
        mAadharFullContainer = findViewById(R.id.aadhar_full_container);
        mAadharDetails = findViewById(R.id.aadhar_detail_view);
        mDescriptionTV = findViewById(R.id.description_tv);
        mFBAadharView = findViewById(R.id.aadfar_fb_view);
        mFullAadharView = findViewById(R.id.aadfar_full_view);

        mAadharConsent = findViewById(R.id.aadhar_consent);
        mDoneAadhar = findViewById(R.id.done_aadhar);
        mDoneAadhar.setOnClickListener(mDoneAadharClickListener);
        mAadharFB = findViewById(R.id.aadhar_back_front_selection);
        mAadharFull = findViewById(R.id.aadhar_full_selection);

        mAadharFBContainer.setOnClickListener(mAadharFBContainerClickListener);
        mAadharFullContainer.setOnClickListener(mAadharFullContainerCliclListener);

        if(!TextUtils.isEmpty(LOCStrings.getInstance(this).mAadharConsentMessage)) {
            mAadharConsent.setMovementMethod(LinkMovementMethod.getInstance());
            mAadharConsent.setText(Html.fromHtml(LOCStrings.getInstance(this).mAadharConsentMessage), TextView.BufferType.SPANNABLE);
        }

        return view;
    }

    /**
     * Hides the camera and viewfinder and clears both radios. The Done button is dimmed and
     * disabled until a type is tapped again. The animation is used only when coming back from the
     * camera.
     */
    private void showAadharSelection(boolean animate) {
        if(animate) {
            Animation aadharAnimtion = AnimationUtils.loadAnimation(this, R.anim.view_enter);
            mAadharSelectionView.setAnimation(aadharAnimtion);
        }
        mBarcodeScannerView.setVisibility(View.GONE);
        mBarcodeScannerView.getViewFinder().setVisibility(View.GONE);
        mAadharDetails.setVisibility(View.GONE);
        mAadharSelectionView.setVisibility(View.VISIBLE);
        mAadharFB.setChecked(false);
        mAadharFull.setChecked(false);
        enablePhotoAction(false);
    }

    /**
     * Selfie setup: no scanner line and no QR rectangle, a white square frame sized by
     * calculateFrameSizeByDocument for state 1, and the torch switched off.
     */
    private void openFrontCamera(){
        mBarcodeScannerView.setVisibility(View.VISIBLE);
        mCaptureIV.setVisibility(View.VISIBLE);
        mCameraSettings.setScannerLineEnabled(false);
        mCameraSettings.setQRScanRectEnabled(false);

        mBarcodeScannerView.getBarcodeView().setFrameRectColor(Color.WHITE);
        mBarcodeScannerView.getBarcodeView().setFramingRectSize(calculateFrameSizeByDocument());
        mBarcodeScannerView.getViewFinder().setVisibility(View.VISIBLE);

        // Unlike openBackCamera, this does not pause and resume the view around the camera id
        // change.
        mCameraSettings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        mBarcodeScannerView.setTorchOff();
    }

    /**
     * Pausing first lets the changed camera id, scanner line and QR rectangle take effect on the
     * resume below. The scanner line shows in states 3 and 5; the small QR rectangle shows only
     * for card type 1 on the front.
     */
    private void openBackCamera() {
        mBarcodeScannerView.setVisibility(View.VISIBLE);
        mBarcodeScannerView.pause();

        mCameraSettings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        mCameraSettings.setScannerLineEnabled((mState == 3 || mState == 5)); // Enable line only during Qr scanning
        mCameraSettings.setQRScanRectEnabled((mAadharCardType == 1 && mState == 3));

        // Both frame colours are reset to white so that green from an earlier successful scan does
        // not carry over to the new step.
        mBarcodeScannerView.getBarcodeView().setSmallFrameRectColor(Color.WHITE);
        mBarcodeScannerView.getBarcodeView().setFrameRectColor(Color.WHITE);
        mBarcodeScannerView.getBarcodeView().setFramingRectSize(calculateFrameSizeByDocument());
        mBarcodeScannerView.getViewFinder().setVisibility(View.VISIBLE);

        mBarcodeScannerView.resume();

        // Entering the front step clears mLastBarText, so a QR from an earlier attempt no longer
        // counts, and starts one decode pass.
        if(mState == 3)
        {
            mLastBarText = null;
            mBarcodeScannerView.decodeSingle(mBarcodeResult);
            mCaptureIV.setVisibility(View.VISIBLE);
        }

        // The QR-only step has no photo, so the capture button is hidden and the countdown
        // runnable starts on the skip layout's queue.
        if(mState == 5){
            mCaptureIV.setVisibility(View.GONE);
            mSkipQRRL.setVisibility(View.VISIBLE);
            mSkipQRRL.post(mWaitTimeRunnable);
        } else {
            mSkipQRRL.setVisibility(View.GONE);
        }

    }

    /**
     * Reposts itself every second and shows a countdown from 10 to 1. Trace: counter 0 shows 10
     * and becomes 1, and so on until counter 9 shows 1 and becomes 10. The next run, about ten
     * seconds after the start, reveals Skip (if still in state 5) and resets the counter. If the
     * activity is finishing before then, neither branch runs and the reposting stops.
     */
    private Runnable mWaitTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mWaitingText.setVisibility(View.VISIBLE);
            if(!isFinishing() && waitTimeCounter < 10) {
                mSkipQRRL.postDelayed(this, 1000);
                int time = 10 - waitTimeCounter;
                mWaitingText.setText("Scanning QR, please wait... "+time);
                waitTimeCounter++;
            } else if(waitTimeCounter >= 10) {
                if(mState == 5) {
                    mSkipQR.setVisibility(View.VISIBLE);
                    mWaitingText.setVisibility(View.INVISIBLE);
                }
                // Reset Waittime counter
                waitTimeCounter = 0;
            }
        }
    };


    /**
     * Text of the last valid QR read in this capture. Null means no valid QR yet, and OnActionDone
     * then sends the flow to the QR-only state 5.
     */
    private String mLastBarText;
    /**
     * Called by decodeSingle, which gives one result per call, so the decode has to be started
     * again whenever a result is rejected.
     */
    private BarcodeCallback mBarcodeResult = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Log.d(TAG, "barcodeResult called "+result);
            if (result.getText() == null || TextUtils.equals(result.getText(), mLastBarText)) {
                // Prevent duplicate scans
                return;
            }
            // Results in state 1 are dropped and no new decode is started, so scanning stops
            // during the selfie step.
            if (mState == 3 || mState == 4 || mState == 5) {
                mLastBarText = result.getText();
                Log.d(TAG, "mLastBarText "+mLastBarText);
                // Invalid text is cleared and a new decode is posted to the view's queue, rather
                // than started inside this callback, so scanning goes on until a valid Aadhaar QR
                // is seen.
                AadharData data = new AadharData(mLastBarText);
                Log.d(TAG, "Aadhaar Data "+data);
                if (!data.isValidAadhar()) {
                    // Not a valid Aadhaar QR code, keep scanning.
                    mLastBarText = null;
                    mBarcodeScannerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mBarcodeScannerView.decodeSingle(mBarcodeResult);
                        }
                    });
                    return;
                }

                beepManager.playBeepSoundAndVibrate();
                // Turns the frame green as feedback: the whole frame for a full card (type 2), and
                // only the small QR rectangle for front and back (type 1). The viewfinder is
                // invalidated so the new colour is drawn.
                if (mAadharCardType == 2) {
                    mBarcodeScannerView.getBarcodeView().setFrameRectColor(ContextCompat.getColor(LOCPickDocumentActivity.this, R.color.my_green));
                } else if (mAadharCardType == 1) {
                    mBarcodeScannerView.getBarcodeView().setSmallFrameRectColor(ContextCompat.getColor(LOCPickDocumentActivity.this, R.color.my_green));
                }

                mBarcodeScannerView.getViewFinder().invalidate();

                // In states 3 and 4 the result is only stored; the activity finishes later, when
                // the photo is done. In state 5 reading the code ends the flow.
                if (mState == 3 || mState == 4) {
                    // CaptureManager.resultIntent builds the scanner's standard result extras;
                    // putExtras merges them into the shared intent next to the photo paths.
                    mResultIntent.putExtras(CaptureManager.resultIntent(result, null));
                } else if(mState == 5){
                    mResultIntent.putExtras(CaptureManager.resultIntent(result, null));
                    finishActivity();
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    /**
     * Skip is offered only in state 5. It finishes with the photos already stored but with no QR
     * extras.
     */
    private View.OnClickListener mSkipQRClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mState == 5) {
                // Finish View
                finishActivity();
            }
        }
    };

    /**
     * Camera and preview callbacks may call this off the UI thread, so the preview update is
     * posted to the UI thread. The vibration runs at once on the calling thread.
     */
    private void showPhotoPreview(Bitmap bitmap){
        // Launch Image Preview;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCaptureProgress.setVisibility(View.GONE);
                // The selfie comes from the front camera and is passed through flipVerticle before
                // preview; all card photos are shown as taken.
                if(mState == 1) {
                    mImagePreview.showPreview(mState, Util.BitmapUtil.flipVerticle(bitmap),0);
                } else if (mState == 3 && mAadharCardType == 2){
                    mImagePreview.showPreview(mState,bitmap,0);
                } else {
                    mImagePreview.showPreview(mState,bitmap,0);
                }
                // Cleared only after the preview is shown, so the capture click stays ignored
                // until then.
                mSaving = false;
            }
        });
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    /**
     * takePicture stops the camera preview on Android, so pausing and resuming the barcode view
     * restarts the live image for another shot.
     */
    @Override
    public void OnActionRetake(int returnFlag, Bitmap bitmap) {
        mBarcodeScannerView.getBarcodeView().pause();
        mBarcodeScannerView.getBarcodeView().resume();
    }

    /**
     * Moves the flow on after the user accepts a photo. It returns false only after the front of a
     * front-and-back card is stored; the flip dialog then takes over and resets the preview itself
     * when its OK is pressed. Every other path returns true.
     */
    @Override
    public boolean OnActionDone(int returnFlag, Bitmap bitmap) {
        Log.d(TAG," ACTION : "+mAction+" TYPE : "+returnFlag+" mAadharCardType "+mAadharCardType+" mState "+mState);
        // Loan-document flow: the selfie is stored without finishing, then the animated card-type
        // selection opens and mState becomes 2.
        if(TextUtils.equals(mAction, ACTION_PICK_LOAN_DOCUMENT)) {
            if(mState == 1) {
                storeUserPhoto(bitmap,false);
                showAadharSelection(true);
                mState = 2;
            } else if (mState == 3) {
                    if(mAadharCardType == 2) {
                        if(mLastBarText != null) {
                            storeAadharFront(bitmap,true);
                        } else {
                            storeAadharFront(bitmap, false);
                            mState = 5;
                            openBackCamera();
                            setupTopView();
                        }
                    } else {
                        storeAadharFront(bitmap,false);
                        mState = 4;
                        showAadhaarFlipAnimationThenProceed();
                        return false; // Return with false;
                    }
            } else if (mState == 4) {
                if(mLastBarText != null) {
                    storeAadharBack(bitmap,true);
                } else {
                    storeAadharBack(bitmap, false);
                    mState = 5;
                    openBackCamera();
                    setupTopView();
                }
            }

        } else if (TextUtils.equals(mAction, ACTION_PICK_AADHAR)) {
            if(mState == 3) {
                if(mAadharCardType == 2) {
                    if(mLastBarText != null) {
                        storeAadharFront(bitmap,true);
                    } else {
                        storeAadharFront(bitmap, false);
                        mState = 5;
                        openBackCamera();
                        setupTopView();
                    }
                } else {
                    mState = 4;
                    storeAadharFront(bitmap,false);
                    showAadhaarFlipAnimationThenProceed();
                    return false;
                }
            } else if (mState == 4) {
                if(mLastBarText != null) {
                    storeAadharBack(bitmap,true);
                } else {
                    storeAadharBack(bitmap, false);
                    mState = 5;
                    openBackCamera();
                    setupTopView();
                }
            }
        } else if (TextUtils.equals(mAction, ACTION_PICK_AADHAR_FRONT)) {
            if(mState == 3) {
                if(mLastBarText != null) {
                    storeAadharFront(bitmap,true);
                } else {
                    storeAadharFront(bitmap, false);
                    mState = 5;
                    openBackCamera();
                    setupTopView();
                }
            }
        } else if (TextUtils.equals(mAction,ACTION_PICK_AADHAR_BACK)){
            if(mState == 4) {
                if(mLastBarText != null) {
                    storeAadharBack(bitmap,true);
                } else {
                    storeAadharBack(bitmap, false);
                    mState = 5;
                    openBackCamera();
                    setupTopView();
                }
            }
        } else if (TextUtils.equals(mAction, ACTION_PICK_SELFIE)) {
            if(mState == 1) {
                storeUserPhoto(bitmap,true);
            }
        }

        return true;
    }

    /**
     * Shows a blocking dialog that animates a sample card turning from front to back. On first
     * layout the image's camera distance is multiplied by the display density, so the 3D rotation
     * is not clipped on dense screens. After 500 ms the image turns to -90°, switches to the back
     * image at 90° and turns back to 0°, each half taking 800 ms. Before Jelly Bean the image is
     * just swapped.
     */
    private void showAadhaarFlipAnimationThenProceed() {
        View view = LayoutInflater.from(this).inflate(R.layout.loc_aadhaar_flip_layout, null);
        final ImageView imageViewAadharFlip = view.findViewById(R.id.iv_animate_aadhaar_flip);
        // While finishing, no layout listener is added and the back image is set directly.
        if (!isFinishing()) {
            imageViewAadharFlip.setImageResource(R.drawable.aadhar_sample_full);
            imageViewAadharFlip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageViewAadharFlip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        float distance = getApplicationContext().getResources().getDisplayMetrics().density;
                        float cameraDistance = imageViewAadharFlip.getCameraDistance() * distance;
                        imageViewAadharFlip.setCameraDistance(cameraDistance);
                    } else {
                        imageViewAadharFlip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    imageViewAadharFlip.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                imageViewAadharFlip.animate().withLayer().rotationY(-90).setDuration(800).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageViewAadharFlip.setImageResource(R.drawable.aadhar_sample_back);
                                        imageViewAadharFlip.setRotationY(90);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            imageViewAadharFlip.animate().withLayer().rotationY(0).setDuration(800).start();
                                        }
                                    }
                                }).start();
                            } else {
                                imageViewAadharFlip.setImageResource(R.drawable.aadhar_sample_back);
                            }
                        }
                    }, 500);
                }
            });
        } else {
            imageViewAadharFlip.setImageResource(R.drawable.aadhar_sample_back);
        }

        // Makes the first occurrence of the localized "front" word bold inside the turn-card
        // message.
        String cardMessage = getString(R.string.aadhaar_turn_card);
        String front = getString(R.string.front);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(cardMessage);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), cardMessage.indexOf(front), cardMessage.indexOf(front) + front.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Not cancelable, so only OK goes on. OK opens the back camera for state 4, swaps the
        // overlay (which hides front retake) and resets the preview.
        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setMessage(spannableStringBuilder)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.loc_action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBackCamera();
                        setupTopView();
                        mImagePreview.resetView();
                        dialog.dismiss();

                    }
                }).create();
        // The positive button exists only once the dialog is shown, so its colour is set in the
        // show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alertDialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(LOCPickDocumentActivity.this, R.color.colorAccent));
            }
        });
        alertDialog.show();
    }

    /**
     * Deletes the earlier selfie file if the application has one, saves the new one, puts its path
     * in the result, then updates the database. Finishing is optional, so the loan-document flow
     * can go on to the card.
     */
    private void storeUserPhoto(Bitmap bitmap, boolean finish){
        if(LoanApplication.exists(mLoanApplication.getUserPhoto())) {
            StorageManager.delete(mLoanApplication.getUserPhoto().getLocalUrl());
        }
        File saveFile = StorageManager.saveSelfie(this,bitmap);
        setResultExtra("ExtraUserPhoto", saveFile.getPath());
        updateAadharAndUserPhoto(0, saveFile, bitmap);
        if(finish){
            finishActivity();
        }
    }

    /**
     * Works like storeUserPhoto for the card front, and also returns the current card type under
     * ExtraAadharFull so the caller knows which layout was used.
     */
    private void storeAadharFront(Bitmap bitmap, boolean finish){
        if(LoanApplication.exists(mLoanApplication.getAadharFront())){
            StorageManager.delete(mLoanApplication.getAadharFront().getLocalUrl());
        }
        File saveFile = StorageManager.saveAadharFront(this, bitmap);
        setResultExtra("ExtraAadharFront", saveFile.getPath());
        setResultExtra("ExtraAadharFull", mAadharCardType);
        updateAadharAndUserPhoto(1, saveFile, bitmap);
        if(finish){
            finishActivity();
        }
    }

    /**
     * Works like storeAadharFront for the card back, which also returns the card type.
     */
    private void storeAadharBack(Bitmap bitmap, boolean finish){
        if(LoanApplication.exists(mLoanApplication.getAadharBack())){
            StorageManager.delete(mLoanApplication.getAadharBack().getLocalUrl());
        }
        File saveFile = StorageManager.saveAadharBack(this, bitmap);
        setResultExtra("ExtraAadharBack", saveFile.getPath());
        setResultExtra("ExtraAadharFull", mAadharCardType);
        updateAadharAndUserPhoto(2, saveFile, bitmap);
        if(finish) {
            finishActivity();
        }
    }

    /**
     * Wraps the file path in a Document with status 1 and sets it on the slot chosen by type: 0
     * selfie, 1 front, 2 back. Any other type changes no slot but still writes the application to
     * the database.
     */
    private void updateAadharAndUserPhoto(int type, File file, Bitmap bitmap){
        LoanApplication.Document doc = new LoanApplication.Document();
        doc.setLocalUrl(file.getPath());
        doc.setStatus(1);
        if(type == 0 ) {
            mLoanApplication.setUserPhoto(doc);
        }

        if (type == 1){
            mLoanApplication.setAadharFront(doc);
        }

        if( type == 2){
            mLoanApplication.setAadharBack(doc);
        }

        mDbhelper.updateAadharAndUserPhoto(mLoanApplication);
    }

    /**
     * Sizes the viewfinder frame from the display pixels. Card states with type 2 get a tall
     * frame, 1.9363636 times as high as wide. Type 1 gets a wide frame, 0.627907 times as high as
     * wide. Selfie and QR-only states get a square. If no case matches, for example type 0 outside
     * states 1 and 5, the full display size is returned.
     */
    private Size calculateFrameSizeByDocument() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        float aspectRatio = height/width;

        int margin = (int) Util.dpToPx(this, 20);

        if (mState != 1 && mState != 5 && mAadharCardType == 2) {
            // Example for type 2: width 1080 px with a 20 dp margin at density 3 (60 px) gives
            // width 1020 and height (int) (1020 × 1.9363636) = 1975. The other branch instead
            // takes 108 dp off the height for the top overlay and derives the width from it.
            if(aspectRatio < 1.9363636f) {
                height = height - (int ) Util.dpToPx(this, 108); // Remove top view
                width = (int) (height / 1.9363636f);
            } else {
                width = width - margin;
                height = (int) (width * 1.9363636f);
            }
        } else if (mState != 1 && mState != 5 && mAadharCardType == 1) {
            // Example for type 1: 1080 − 60 = 1020 wide and (int) (1020 × 0.627907) = 640 high.
            // Both branches do the same.
            if (aspectRatio < 0.627907f){
                width = width - margin;
                height = (int) (width*0.627907f);
            } else {
                width = width - margin;
                height = (int) (width*0.627907f);
            }
        } else if (mState == 1 || mState == 5){
            if (aspectRatio < 1) {
                width = height - margin;
            } else {
                width = width - margin;
            }
            height = width;
        }
        return new Size(width,height);
    }

    /**
     * Plays the exit animation and hides the selection panel and its details together.
     */
    private void hideAadharSelection(){
        Animation aadharAnimtion = AnimationUtils.loadAnimation(this, R.anim.view_exit);
        mAadharSelectionView.setAnimation(aadharAnimtion);
        mAadharDetails.setVisibility(View.GONE);
        mAadharSelectionView.setVisibility(View.GONE);
    }

    /**
     * A disabled Done button is dimmed to 40% alpha; enabling it brings full alpha back.
     */
    private void enablePhotoAction(boolean enable) {
        if (enable) {
            mDoneAadhar.setAlpha(1f);
            mDoneAadhar.setEnabled(true);
        } else {
            mDoneAadhar.setAlpha(0.4f);
            mDoneAadhar.setEnabled(false);
        }

    }

    /**
     * Stays null when camera permission was already held, since requestCameraPermission is then
     * never called.
     */
    private RequestPermissionResultListener mPermissionResultListener;

    /**
     * Passes the system's permission answer to the camera permission model's listener, which calls
     * OnPermissionsGranted on success.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mPermissionResultListener != null)
            mPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Opens the scanner's camera with the activity and releases it in onPause, so leaving the
     * screen frees the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mBarcodeScannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBarcodeScannerView.pause();
    }

    /**
     * Clears the capture flags and hides the progress spinner, so a capture cut short by leaving
     * the screen does not block the next tap.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(mCaptureInProgress){
            mCaptureInProgress = false;
        }

        if(mDetected) {
            mDetected = false;
        }
        mCaptureProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the action, the application key and the card type are saved; processIntent recomputes
     * mState from the action, so a recreated screen starts again at that action's first step.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Action", mAction);
        outState.putString("LOCAppUuid", mApplicationUUID);
        outState.putInt("LOCAadharType", mAadharCardType);
    }


    /**
     * The scanner view gets the key first; only keys it does not handle reach the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mBarcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * In the front or back step, Back returns to the card-type selection and replaces the front
     * and back paths with null. Because setResultExtra is used, this also sets RESULT_OK. In other
     * states the screen finishes with whatever result has been built so far.
     */
    @Override
    public void onBackPressed() {
        if(mState == 3 || mState == 4){
            mState = 2;
            setResultExtra("ExtraAadharFront", null);
            setResultExtra("ExtraAadharBack", null);
            showAadharSelection(false);
        } else {
            finishActivity();
        }
    }

    /**
     * Every way of finishing gets the slide-down exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.exit_slide_down);
    }

    /**
     * Returns the shared result intent with RESULT_OK if any extra was set through setResultExtra,
     * otherwise with the initial code 0.
     */
    private void finishActivity(){
        setResult(mResultCode, mResultIntent);
        finish();
    }

    /**
     * Handles only the gallery request 4515 when it returns OK with a content URI; reading the
     * image may throw IOException, which is printed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 4515 && resultCode == RESULT_OK)
        {
            if(data != null && data.getData() != null) {
                Uri selectedImage = data.getData();

                try
                {
                    MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                    Log.d(TAG, String.valueOf(selectedImage.getPath()));
                }
                catch (IOException e)
                {

                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * Any extra set this way also marks the result as RESULT_OK.
     */
    public void setResultExtra(String tag, String value){
        mResultCode = RESULT_OK;
        mResultIntent.putExtra(tag, value);
    }

    public void setResultExtra(String tag, int value) {
        mResultCode = RESULT_OK;
        mResultIntent.putExtra(tag, value);
    }

    /**
     * mDetected makes sure the shot runs once per tap, whether the autofocus callback or the 2 s
     * fallback comes first. mCaptureInProgress blocks a second capture while one is pending.
     * heightSize holds the picture size chosen on the last tap.
     */
    private boolean mDetected = false;
    private boolean mCaptureInProgress = false;
    private Camera.Size heightSize = null;
    /**
     * Starts a still capture. It checks that no save is pending, that this is not the QR-only
     * step, that a camera exists and that no preview is open. It then sets the largest picture
     * size and auto focus, and fires the focus callback either from autofocus or from a 2 s
     * fallback.
     */
    private View.OnClickListener mCaptureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mSaving || mCaptureProgress.getVisibility() == View.VISIBLE) {
                return;
            }
            if (mState == 5){
                Toast.makeText(LOCPickDocumentActivity.this, "Place Aadhaar Card QR Code in box", Toast.LENGTH_SHORT).show();
                return;
            }

            // The camera instance is null until the barcode view has opened the camera, for
            // example while permission is pending or after onPause.
            if(mBarcodeScannerView.getBarcodeView().getCameraInstance() == null){
                return;
            }

            if(mImagePreview.getView() != null && mImagePreview.getView().getVisibility() == View.VISIBLE ){
                // Already a picture is taken, the action is on the image preview
                return;
            }

            final Camera camera = mBarcodeScannerView.getBarcodeView().getCameraInstance().getCameraManager().getCamera();
            if(camera != null) {
                Camera.Parameters params = camera.getParameters();
                List<Camera.Size> sizes = params.getSupportedPictureSizes();
                heightSize = null;
                if (sizes != null) {
                    // A size replaces the current choice when either side is larger. For example,
                    // after 4000×2250, a later 3000×3000 replaces it because its height is larger,
                    // while 3264×2448 after 4000×3000 does not.
                    for (Camera.Size size : sizes) {
                        if (heightSize == null || size.width > heightSize.width ||
                                size.height > heightSize.height) {
                            // Keep the larger picture size
                            heightSize = size;
                        }
                    }
                }
                if (heightSize != null) {
                    Log.i(TAG, "Setting Picture size width " + heightSize.width + " height " + heightSize.height);
                    params.setPictureSize(heightSize.width, heightSize.height);
                }

                // In Camera.Area coordinates, −1000 to 1000 covers the whole sensor view, so focus
                // is asked for the full image with weight 1. Auto mode and the area are set only
                // when the device lists FOCUS_MODE_AUTO.
                Rect focusRect = new Rect(-1000,-1000, 1000, 1000);
                List<Camera.Area> exposureFocus = Collections.singletonList(new Camera.Area(focusRect, 1));
                boolean focused = false;
                List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
                if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    focused = true;
                }

                if (focused) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    params.setFocusAreas(exposureFocus);
                }
                // setRotation(90) makes the driver either rotate the JPEG or write an EXIF
                // orientation tag, which is why the picture callback reads EXIF before cropping.
                params.setJpegQuality(100);
                params.setRotation(90);
                camera.setParameters(params);

                // First lets get the focus done ...
                mDetected = false;
                // If autofocus has not answered within 2 s, the focus callback is called directly
                // with success true so the shot still happens. If the camera is gone by then, only
                // the spinner is hidden.
                mBarcodeScannerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "mBarcodeScannerView postDelayed called mDetected " + mDetected + " Camera Instance " + mBarcodeScannerView.getBarcodeView().getCameraInstance());
                        if (!mDetected && mBarcodeScannerView.getBarcodeView().getCameraInstance() != null) {
                            mFocusCallback.onAutoFocus(true, mBarcodeScannerView.getBarcodeView().getCameraInstance().getCameraManager().getCamera());
                        } else if(!mDetected) {
                            mCaptureProgress.setVisibility(View.GONE);
                        }

                    }
                }, 2000);
                mCaptureProgress.setVisibility(View.VISIBLE);
                Toast.makeText(LOCPickDocumentActivity.this, "Taking a picture", Toast.LENGTH_SHORT).show();
                camera.autoFocus(mFocusCallback);
            } else {
                Toast.makeText(LOCPickDocumentActivity.this, "Failed to open Camera", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private int inSampleSize = 1;
    /**
     * Runs once per tap, guarded by mDetected; the focus success flag is ignored. It uses
     * takePicture when the chosen picture size is larger than the preview in both sides; otherwise
     * it grabs one preview frame through requestPreview.
     */
    private Camera.AutoFocusCallback mFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if(!mDetected) {
                mDetected = true;
                if (!mCaptureInProgress) {
                    mCaptureInProgress = true;
                    Size size1 = mBarcodeScannerView.getBarcodeView().getPreviewSize();
                    // Example: a 4000×3000 picture size against a 1920×1080 preview uses
                    // takePicture, while a 1280×720 picture size falls back to the preview frame.
                    if (heightSize != null && heightSize.width > size1.width && heightSize.height > size1.height) {
                        Log.i(TAG, "Using takePicture ");
                        inSampleSize = 1;
                        camera.takePicture(null, null, new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] data, Camera camera) {
                                mCaptureInProgress = false;
                                // The focus callback is cleared from the camera instance once the
                                // picture arrives.
                                mBarcodeScannerView.getBarcodeView().getCameraInstance().setFocusCallback(null);

                                // The raw JPEG is written to a temporary file because
                                // ExifInterface here reads the orientation tag from a file path.
                                final File saveFile = StorageManager.saveRawJpeg(LOCPickDocumentActivity.this, data, "Temp.jpeg");
                                Bitmap bitmap = null;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Starts at 1 for full resolution; the out-of-memory handler below
                                // raises it.
                                options.inSampleSize = inSampleSize;
                                Log.i(TAG, "InSampleSize " + inSampleSize + " data.length : " + data.length);
                                try {
                                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                    Log.i(TAG, "Original Bitmap - in memory size: " + bitmap.getByteCount());

                                    Log.i(TAG, "Picture file for ExIf Tag " + saveFile);
                                    if (saveFile != null) {
                                        try {
                                            ExifInterface exifInterface = new ExifInterface(saveFile.toString());
                                            Log.d(TAG, "ExIf value " + exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
                                            // The tag is compared as a string with each rotation
                                            // constant; for normal, missing or mirrored values the
                                            // bitmap is left as it is.
                                            if (("" + ExifInterface.ORIENTATION_ROTATE_90).equalsIgnoreCase(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                                                bitmap = Util.BitmapUtil.rotateBitmap(bitmap, 90);
                                            } else if (("" + ExifInterface.ORIENTATION_ROTATE_270).equalsIgnoreCase(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                                                bitmap = Util.BitmapUtil.rotateBitmap(bitmap, 270);
                                            } else if (("" + ExifInterface.ORIENTATION_ROTATE_180).equalsIgnoreCase(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                                                bitmap = Util.BitmapUtil.rotateBitmap(bitmap, 180);
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (bitmap == null) return;
                                    Log.i(TAG, "Bitmap Size " + bitmap.getWidth() + " x " + bitmap.getHeight());
                                    // The crop area is the on-screen framing rectangle, in view
                                    // pixels, widened by 10 dp on each side.
                                    Rect previewSize = mBarcodeScannerView.getBarcodeView().getFramingRect();
                                    int margin = Math.round(Util.dpToPx(LOCPickDocumentActivity.this, 10));
                                    previewSize.left -= margin;
                                    previewSize.right += margin;
                                    previewSize.top -= margin;
                                    previewSize.bottom += margin;

                                    // Calculate the actual margins, by using the scaling factor.
                                    float scaleFactor = bitmap.getWidth() / (float) (previewSize.left + previewSize.right);
                                    float altScaleFactor = bitmap.getHeight() / (float) (previewSize.top + previewSize.bottom);

                                    if (scaleFactor > altScaleFactor) {
                                        scaleFactor = altScaleFactor;
                                    }
                                    // When scale is less than 1 the values goes beyond the photo width or height. So the fix.
                                    if (scaleFactor < 1.0f) {
                                        scaleFactor = 1.0f;
                                    }

                                    Log.i(TAG, "Scale factor used > " + scaleFactor + " FramingRect " + previewSize);

                                    // Centring offset plus the scaled left edge, minus the
                                    // unscaled margin. Continuing the example with margin 30: x =
                                    // 375 + 63 − 30 = 408, width = 2125 + 60 = 2185, y = 0 + 563 −
                                    // 30 = 533, height = 2875 + 60 = 2935.
                                    int x = Math.round((bitmap.getWidth() - (previewSize.left + previewSize.right) * scaleFactor) / 2.0f) + Math.round(previewSize.left * scaleFactor) - margin;
                                    int width = Math.round(previewSize.width() * scaleFactor) + margin * 2;

                                    int y = Math.round((bitmap.getHeight() - (previewSize.top + previewSize.bottom) * scaleFactor) / 2.0f) + Math.round(previewSize.top * scaleFactor) - margin;
                                    int height = Math.round(previewSize.height() * scaleFactor) + margin * 2;

                                    Log.i(TAG, "Margin " + margin + " left " + x + " top " + y + " width " + width + " height " + height);

                                    // Each clamp keeps the crop inside the bitmap so createBitmap
                                    // does not throw, and records a non-fatal report.
                                    if (x < 0) {
                                        Log.i(TAG, "Possible x must be >= 0");
                                        x = 0;
                                        Crashlytics.logException(new Exception("x must be >= 0"));
                                    }

                                    if (y < 0) {
                                        Log.i(TAG, "Possible y must be >= 0");
                                        y = 0;
                                        Crashlytics.logException(new Exception("y must be >= 0"));
                                    }

                                    if (x + width > bitmap.getWidth()) {
                                        Log.i(TAG, "Possible x + width < bmp.width");
                                        width = bitmap.getWidth() - x;
                                        Crashlytics.logException(new Exception("x + width must be < bmp.width"));
                                    }

                                    if (y + height > bitmap.getHeight()) {
                                        Log.i(TAG, "Possible y + height < bmp.height");
                                        height = bitmap.getHeight() - y;
                                        Crashlytics.logException(new Exception(" y + height must be < bmp.height"));
                                    }

                                    bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
                                    Log.i(TAG, "New Bitmap - in memory size: " + bitmap.getByteCount());

                                    Log.i(TAG, "Preview Width " + previewSize.width() + " height " + previewSize.height() +
                                            "\nPhoto Width " + bitmap.getWidth() + " height " + bitmap.getHeight()
                                    );

                                    showPhotoPreview(bitmap);

                                } catch (OutOfMemoryError error) {
                                    error.printStackTrace();
                                    Crashlytics.logException(error);
                                    if (inSampleSize < 8) {
                                        inSampleSize *= 2;
                                        if (bitmap != null) {
                                            bitmap.recycle();
                                        }
                                        onPictureTaken(data, camera);
                                    } else {
                                        Crashlytics.logException(new WalnutExceptions.BitmapSamplingException(" inSampleSize : " + inSampleSize + " and error : " + error.toString()));
                                    }

                                }

                            }
                        });
                    } else {
                        // No picture size larger than the preview was found, so the current
                        // preview frame is used as the photo.
                        Log.d(TAG, "Using requestPreview ");
                        mBarcodeScannerView.getBarcodeView().getCameraInstance().requestPreview(mPreviewCallback);
                    }
                }
            }
        }
    };

    /**
     * The preview frame is cropped to the framing rectangle in preview coordinates before it is
     * turned into a bitmap. The result then goes through the same showPhotoPreview path as a full
     * picture.
     */
    private PreviewCallback mPreviewCallback = new PreviewCallback() {
        @Override
        public void onPreview(SourceData sourceData) {
            mCaptureInProgress = false;
            mBarcodeScannerView.getBarcodeView().getCameraInstance().setFocusCallback(null);
            sourceData.setCropRect(mBarcodeScannerView.getBarcodeView().getPreviewFramingRect());

            Bitmap bitmap = sourceData.getBitmap();
            showPhotoPreview(bitmap);
        }

        // Clears both flags so the next tap can capture, hides the spinner on the UI thread, then
        // tells the user with a toast and a 200 ms vibration.
        @Override
        public void onPreviewError(Exception e) {
            mSaving = false;
            mCaptureInProgress = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCaptureProgress.setVisibility(View.GONE);
                }
            });
            Toast.makeText(LOCPickDocumentActivity.this,"Unable to capture", Toast.LENGTH_SHORT).show();
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    };

    /**
     * Shows the photo-quality tip at most once every 30 minutes. The time is saved only when GOT
     * IT is tapped. The default of 0 lies far before the threshold, so the first call shows it.
     * Example: tapped 10 minutes ago, the threshold (now minus 30 minutes) is before that time, so
     * it returns without showing.
     */
    private void showInfoDialog() {
        long timeInMillis = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getLong("Pref-PrimePhotoDialogShownTime", 0L);
        Calendar thresholdTime = Calendar.getInstance();
        thresholdTime.add(Calendar.MINUTE, -30);
        Calendar lastShownTime = Calendar.getInstance();
        lastShownTime.setTimeInMillis(timeInMillis);
        if(thresholdTime.before(lastShownTime)) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).create();
        alertDialog.setMessage("Please make sure the photos are clear, readable and full");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "GOT IT",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit().putLong("Pref-PrimePhotoDialogShownTime",
                                Calendar.getInstance().getTimeInMillis()).apply();
                        dialog.dismiss();
                    }
                });
        // Skipped while finishing, since a dialog cannot be shown on a window that is going away.
        if (!isFinishing())
            alertDialog.show();
    }
}
