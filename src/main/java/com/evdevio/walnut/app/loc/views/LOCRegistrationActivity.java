/*
 * Hosts a multi-step loan registration flow in a pager whose pages are eight view objects kept in
 * a fixed order: intro, PAN details, registration confirmation, document scan, personal details,
 * bank, appointment and accepted. On start it loads a stored loan application, asks a background
 * service to sync it, and waits for a local broadcast tagged with this class's tag before choosing
 * a page with getNextScreen from the application's status fields. Pages report back through the
 * parent interface (OnActionDone, ShowActionText, EnableActionText, AddToDisposable), and the
 * activity moves the pager. A page-change listener keeps the shared index mShowing and the current
 * page object in step with the pager and updates the header's step indicators. Later update
 * broadcasts refresh every page in place without changing the page.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.SimpleStatePagerAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.DownloadService;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Pager indices used throughout this class follow the order of mViewsObjects built in onCreate, so
 * 2 is the confirmation page and 3 is the document scan page, not the order the page objects are
 * constructed in.
 */
public class LOCRegistrationActivity extends AppCompatActivity
        implements LOCRegistrationParentInterface {
    private static final String TAG = "LOCRegistrationActivity";
    /**
     * Replaced with a fresh database copy after each sync broadcast and after request 4517, so
     * pages are refreshed with the new object through OnRefresh.
     */
    private LoanApplication mLoanApplication;
    private DBHelper mDBHelper;
    private NonSwipeableViewPager mViewPager;

    private ImageButton mHome;
    private ImageButton mClose;

    /**
     * Order of this list is the page order for both the adapter and every numeric page index in
     * this class.
     */
    private ArrayList<LOCRegistrationViewInterface> mViewsObjects;
    private SimpleStatePagerAdapter mPagerAdapter;

    private PageChangeListener mPageChangeListener;

    private LOCIntroView mLOCIntroView = null;
    private LOCConfirmRegistrationView mLOCConfirmRegistrationView = null;
    private LOCPanDetailsView mLOCPancardView = null;
    private LOCScanCardsView mLOCScanCardView = null;
    private LOCPersonalDetailsView mLOCPersonalDetailsView = null;
    private LOCBankView mLOCBankView = null;
    private LOCAppointmentView mLOCAppointmentView = null;
    private LOCApplicationAcceptedView mLOCApplicationAcceptedView = null;

    private ImageView mLOCBgImageView;

    /**
     * Index of the page the flow is on. It is written by processLoan, OnActionDone and
     * onPageSelected, and read by the close, back and header handlers.
     */
    private int mShowing = 0;

    private View mActionContainer;
    private TextView mAction;
    private ProgressBar mProgress;
    private ImageView mPrimeLogo;
    private TopContainerView mTopContainerView = null;

    private TextView mTitle;
    private CompositeDisposable mDisposable = null;

    private NumberFormat nf;

    /**
     * Page object that receives action clicks, back handling and activity results. It is null
     * until the first page settles in PageChangeListener.process.
     */
    private LOCRegistrationViewInterface mCurrentViewObject;

    private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On the first page the close button opens feedback only once no sync is in flight.
            // During a fetch the chain falls through to finish().
            boolean notInterested = (mShowing == 0) && !mFetching;

            if(notInterested) {
                LOCUtil.showLOCFeedbackDialog(LOCRegistrationActivity.this, "ProductDescScreen", false);
            }else if(mShowing == 1) {
                LOCUtil.showLOCFeedbackDialog(LOCRegistrationActivity.this, "PANDetailsScreen", false);
            }else if(mShowing == 2 && mLoanApplication.getOfferStatus() != 5) {
                if(mCurrentViewObject instanceof LOCConfirmRegistrationView) {
                    LOCConfirmRegistrationView locConfirmRegistrationView = (LOCConfirmRegistrationView) mCurrentViewObject;
                    // The third argument is the negation of the view's offer-in-progress state, so
                    // a feedback dialog opened mid-offer gets false.
                    LOCUtil.showLOCFeedbackDialog(LOCRegistrationActivity.this, locConfirmRegistrationView.getScreenName(), !locConfirmRegistrationView.isOfferInProgress());
                }
            }else if(mShowing == 3) {
                LOCUtil.showLOCFeedbackDialog(LOCRegistrationActivity.this, "DocumentScreen", true);
            }else if(mShowing == 4) {
                LOCUtil.showLOCFeedbackDialog(LOCRegistrationActivity.this, "PersonallDetailsScreen", true);
            }else if(mShowing == 5) {
                LOCUtil.showLOCFeedbackDialog(LOCRegistrationActivity.this, "BankDetailsScreen", true);
            }else if(mShowing == 6) {
                LOCUtil.showLOCFeedbackDialog(LOCRegistrationActivity.this, "AppointmentScreen", true);
            }else {
                finish();
            }
        }
    };

    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Stays false until a sync reply with Status 0 arrives. Until then the action button retries
     * the sync instead of forwarding to a page.
     */
    private boolean mFetchedLatestLoanConfig = false;
    /**
     * Guards against overlapping sync requests. It is set in getLatestLOCConfiguration and cleared
     * only by this activity's own sync reply in mUpdateReceiver.
     */
    private boolean mFetching = false;

    private View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After a failed sync the receiver shows a RETRY label on this button, and this branch
            // performs the retry.
            if(!mFetchedLatestLoanConfig) {
                getLatestLOCConfiguration();
            }else if(mCurrentViewObject != null) {
                mCurrentViewObject.OnAction();
            }
        }
    };

    /**
     * The uuid extra is read back in onCreate on a fresh start. A null or empty uuid makes
     * onCreate load the most recent application instead.
     */
    public static Intent launchIntent(Context context, String loanApplicationUUID) {
        Intent intent = new Intent(context, LOCRegistrationActivity.class);
        intent.putExtra("uuid", loanApplicationUUID);
        return intent;
    }

    /**
     * The action makes the first getNextScreen call return the intro page once, whatever the
     * application's status.
     */
    public static Intent launchIntentForLOCIntro(Context context, String loanApplicationUUID) {
        Intent intent = new Intent(context, LOCRegistrationActivity.class);
        intent.setAction(LOCRegistrationActivity.KEY_LOC_INTRO_SCREEN);
        intent.putExtra("uuid", loanApplicationUUID);
        return intent;
    }

    /**
     * Compared against the launch intent's action in getNextScreen and cleared there after first
     * use.
     */
    static final String KEY_LOC_INTRO_SCREEN = "LocIntro";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loc_registration_new);
        // A recreated activity takes the uuid written in onSaveInstanceState, so it reloads the
        // same application rather than the newest one.
        String uuid = null;
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            uuid = intent.getStringExtra("uuid");
        } else {
            uuid = savedInstanceState.getString("uuid");
        }

        mDisposable = new CompositeDisposable();

        FrameLayout flContainer = (FrameLayout) findViewById(R.id.flContainer);

        // The three cutout adjustments all use the same outer frame as parent, for the top menu,
        // the background image and the content column.
        Util.adjustCutoutDisplayFromParent(flContainer,(LinearLayout)findViewById(R.id.top_menu));

        mHome = (ImageButton) findViewById(R.id.home);
        mHome.setOnClickListener(mBackClickListener);

        mClose = (ImageButton) findViewById(R.id.close);
        mClose.setOnClickListener(mHomeClickListener);

        mActionContainer = findViewById(R.id.action_container);
        mLOCBgImageView = (ImageView) findViewById(R.id.loc_image_bg);
        Util.adjustCutoutDisplayFromParent(flContainer,mLOCBgImageView);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.loc_registration_content);
        Util.adjustCutoutDisplayFromParent(flContainer, contentLayout);

        mPrimeLogo = (ImageView) findViewById(R.id.prime_logo);
        mAction = (TextView) findViewById(R.id.action_text);
        mProgress = (ProgressBar) findViewById(R.id.loader);
        mTitle = (TextView) findViewById(R.id.title);

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        // TextUtils.isEmpty covers both null and "", so either falls back to the most recent
        // stored application.
        if (!TextUtils.isEmpty(uuid)) {
            mLoanApplication = mDBHelper.getLoanApplicationByUUID(uuid);
        } else {
            mLoanApplication = mDBHelper.getMostRecentLoanApplication();
        }

        if (mLoanApplication != null) {
            // Statuses 1, 2, 3 and 10 set the offer-interest flag. Any other status leaves it as
            // it was.
            if(mLoanApplication.getStatus() == 1 || mLoanApplication.getStatus() == 2 || mLoanApplication.getStatus() == 3 ||
                    mLoanApplication.getStatus() == 10)
                LOCUtil.setOfferInterestFlag(this, true);

            // Opening this screen clears an opt-out. The cleared flag is written to the database
            // before the sync service is started so the sync sees it.
            if(mLoanApplication.isOptedOut()){
                mLoanApplication.setOptedOut(false);
                WalnutApp.getInstance().getDbHelper().updateLOCOptedOut(mLoanApplication);
                LOCService.startServiceToSyncLoanApplication(this, TAG);
            }

            // Must be built after mLoanApplication is set, because its constructor reads the
            // status to decide whether step details are ever shown.
            mTopContainerView = new TopContainerView(findViewById(R.id.header_container));

            mViewsObjects = new ArrayList<>();
            mLOCIntroView = new LOCIntroView(this, mLoanApplication, this);
            mLOCPancardView = new LOCPanDetailsView(this, mLoanApplication, this);
            mLOCScanCardView = new LOCScanCardsView(this, mLoanApplication, this);
            mLOCPersonalDetailsView = new LOCPersonalDetailsView(this, mLoanApplication, this);
            mLOCBankView = new LOCBankView(this, mLoanApplication, this);
            mLOCConfirmRegistrationView = new LOCConfirmRegistrationView(this, mLoanApplication, this);
            mLOCAppointmentView = new LOCAppointmentView(this, mLoanApplication, this);

            mLOCApplicationAcceptedView = new LOCApplicationAcceptedView(this, mLoanApplication, this);
            // Add order defines page indices 0–7. The confirmation view goes in at index 2, ahead
            // of the scan view, though it is constructed later.
            mViewsObjects.add(mLOCIntroView);
            mViewsObjects.add(mLOCPancardView);
            mViewsObjects.add(mLOCConfirmRegistrationView);
            mViewsObjects.add(mLOCScanCardView);
            mViewsObjects.add(mLOCPersonalDetailsView);
            mViewsObjects.add(mLOCBankView);
            mViewsObjects.add(mLOCAppointmentView);
            mViewsObjects.add(mLOCApplicationAcceptedView);
            mActionContainer.setOnClickListener(mActionClickListener);
            mViewPager = (NonSwipeableViewPager) findViewById(R.id.loc_registration_viewpager);
            // Keeps two pages on each side alive, so neighbouring page views are retained while
            // the user moves one step back or forward.
            mViewPager.setOffscreenPageLimit(2);
            mPagerAdapter = new SimpleStatePagerAdapter(mViewsObjects);
            mViewPager.setAdapter(mPagerAdapter);
            mPageChangeListener = new PageChangeListener();
            mViewPager.addOnPageChangeListener(mPageChangeListener);
            // Page 0 is selected here, but mShowing and mCurrentViewObject are only set once the
            // listener processes a settled page.
            mViewPager.setCurrentItem(0);


            // The pager is hidden until the sync reply arrives, and processLoan then picks the
            // real starting page.
            getLatestLOCConfiguration();


            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
            intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
            // Registered only when an application was found. Replies from the sync service and
            // later updates both arrive through this receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver, intentFilter);
        }else{
            // Without an application only a toast is shown. No pages, header, receiver or sync are
            // set up, and the activity stays open.
            Toast.makeText(this,"Could not find loan application",Toast.LENGTH_SHORT).show();
        }

        // A screen-view hit named with this class's tag is sent on every creation, including
        // recreation after state restore.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void getLatestLOCConfiguration() {

        // A second call while a sync is pending returns at once, so repeated RETRY taps start one
        // service request.
        if(mFetching)
            return;

        mFetching = true;


        // Hides the action button and shows the loader and logo while hiding the pager. The
        // receiver reverses this when the reply comes in.
        ShowActionText(false, null);
        mProgress.setVisibility(View.VISIBLE);
        mTitle.setText("");
        mPrimeLogo.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the pager laid out, so it can be shown again without
        // re-measuring.
        mViewPager.setVisibility(View.INVISIBLE);
        mLOCBgImageView.setVisibility(View.GONE);

        // Passing TAG as the key lets mUpdateReceiver tell this activity's own reply apart from
        // other update broadcasts.
        LOCService.startServiceToSyncLoanApplicationWithStatus(this, TAG, TAG);

        if (mLoanApplication != null && mLoanApplication.isDocumentDownloadRequired()) {
            DownloadService.startServiceToDownloadDocuments(this);
        }
    }

    /**
     * Runs after a successful sync to jump straight to the furthest page the application qualifies
     * for.
     */
    private void processLoan() {
        mShowing = getNextScreen();
        if(mShowing == 7){
            // Page 7 is the accepted page. Rescheduling there is enabled only when the flow lands
            // on it through a sync.
            mLOCApplicationAcceptedView.rescheduleEnable(true);
        }
        // setCurrentItem fires no selection event when the item is already current, so the direct
        // onPageSelected call below makes sure the page is processed either way.
        if(mViewPager.getCurrentItem() != mShowing)
            mViewPager.setCurrentItem(mShowing);
        mPageChangeListener.onPageSelected(mShowing);
    }

    /**
     * A header step is reachable only up to the furthest page the application qualifies for. For
     * example, with next screen 4 a tap on bank (5) or appointment (6) is ignored.
     */
    private boolean canShowScreen(int requestedScreen){
        return (requestedScreen <= getNextScreen());
    }

    /**
     * Returns the furthest page index 0–7 the application qualifies for, checking each step's data
     * in order. Statuses other than 3–7 always give 0. Calling it has a side effect: the first
     * call after an intro launch clears the intent action and returns 0, so later calls, including
     * those from canShowScreen, use the status checks.
     */
    private int getNextScreen(){
        Log.d(TAG, "---- mLoanApplication.getStatus() : " + mLoanApplication.getStatus());
        Intent intent = getIntent();
        if (intent != null && TextUtils.equals(getIntent().getAction(), KEY_LOC_INTRO_SCREEN)) {
            // Intro launch shows the intro screen only once
            intent.setAction(null);
        }else if(mLoanApplication.getStatus() == 3 ||
                mLoanApplication.getStatus() == 4 ||
                mLoanApplication.getStatus() == 5 ||
                mLoanApplication.getStatus() == 6 ||
                mLoanApplication.getStatus() == 7){
            Log.d(TAG, "---- mLoanApplication.getPanStatus() : " + mLoanApplication.getPanStatus());
            // Page 1 (PAN) is chosen when the phone number is empty and OTP verification is
            // required, for any status 3–7. It is also chosen when city, PAN or offer data is
            // incomplete, but only for status 3, since statuses 4–7 skip that part.
            if((TextUtils.isEmpty(mLoanApplication.getPhoneNo()) && Otp.isVerificationRequired(this)) ||
                    ((TextUtils.isEmpty(mLoanApplication.getCustomerCity()) || TextUtils.equals(mLoanApplication.getCustomerCity(), "Other") ||
                    mLoanApplication.getPanStatus() != 2 || TextUtils.isEmpty(mLoanApplication.getPanCardName()) ||
                    (mLoanApplication.getOfferStatus() != 3 &&
                            mLoanApplication.getOfferStatus() != 4)) &&
                            mLoanApplication.getStatus() != 4 &&
                            mLoanApplication.getStatus() != 5 &&
                            mLoanApplication.getStatus() != 6 &&
                            mLoanApplication.getStatus() != 7)){
                // Example: status 3, phone present, city "Other" gives 1. Status 5 with the same
                // city passes on to the later checks.
                return 1;
            }else if(!mLoanApplication.isPhoneNoVerified() &&
                    mLoanApplication.getStatus() != 4 &&
                    mLoanApplication.getStatus() != 5 &&
                    mLoanApplication.getStatus() != 6 &&
                    mLoanApplication.getStatus() != 7){
                // An unverified phone sends status 3 back to the confirmation page, which handles
                // phone verification in OnActionDone.
                return 2;
            }else if(LoanApplication.exists(mLoanApplication.getUserPhoto()) && !LoanApplication.isInvalidDocument(mLoanApplication.getUserPhoto()) &&
                    ((mLoanApplication.getAadharType() == 2 &&
                    LoanApplication.exists(mLoanApplication.getAadharFront()) && !LoanApplication.isInvalidDocument(mLoanApplication.getAadharFront())) ||
                    (mLoanApplication.getAadharType() == 1 &&
                    LoanApplication.exists(mLoanApplication.getAadharFront()) && LoanApplication.exists(mLoanApplication.getAadharBack()) &&
                            !LoanApplication.isInvalidDocument(mLoanApplication.getAadharFront()) && !LoanApplication.isInvalidDocument(mLoanApplication.getAadharBack())))){

                // Documents are complete when the user photo exists and is valid and either type 2
                // has a valid front, or type 1 has valid front and back. Otherwise page 3 is
                // chosen.
                if(mLoanApplication.getFormattedDOB() == null ||
                        mLoanApplication.getPermanentAddress() == null || mLoanApplication.getName() == null ||
                        mLoanApplication.getCurrentAddress() == null ||
                        mLoanApplication.getCurrentAddress().getICPincodeStatus() != 2){
                    // Personal details also need the current address's pincode status to equal 2.
                    // Any other value keeps the user on page 4.
                    return 4;
                }else if(TextUtils.isEmpty(mLoanApplication.getBankAccNo()) || mLoanApplication.getBankStatus() != 2){
                    return 5;
                }else if((mLoanApplication.getStatus() == 4 ||
                        mLoanApplication.getStatus() == 5 ||
                        mLoanApplication.getStatus() == 6 ||
                        mLoanApplication.getStatus() == 7) &&
                        (mLoanApplication.getAppointmentStatus() == 3 ||
                                mLoanApplication.getAppointmentStatus() == 5 ||
                                mLoanApplication.getAppointmentStatus() == 6 ||
                                mLoanApplication.getAppointmentStatus() == 2)){
                    // Example: status 6, bank verified, appointment status 5 gives 7. The same
                    // data with status 3 or appointment status 1 gives 6, the appointment page.
                    return 7;
                } else {
                    return 6;
                }
            }else{
                return 3;
            }
        }
        return 0;
    }

    /**
     * Moves the pager after the current page finishes its action. Only onPageSelected writes
     * mShowing, so until the new page is selected mShowing still names the old page.
     */
    @Override
    public void OnActionDone() {
        // The confirmation page is excluded here because it may stay on screen for a second
        // registration step, and it hides itself below only when it moves on.
        if(mCurrentViewObject != mLOCConfirmRegistrationView) {
            mCurrentViewObject.OnHide();
        }
        if (mCurrentViewObject == mLOCIntroView) {
            mShowing = getNextScreen();
            mViewPager.setCurrentItem(mShowing);
        }else if (mCurrentViewObject == mLOCPancardView) {
            // PAN, scan, personal-details and bank pages each move to a fixed next index. Scan
            // skips index 3's neighbour at 2 and goes to 4.
            mViewPager.setCurrentItem(2);
        }else if(mCurrentViewObject == mLOCScanCardView) {
            mViewPager.setCurrentItem(4);
        }else if(mCurrentViewObject == mLOCPersonalDetailsView) {
            mViewPager.setCurrentItem(5);
        }else if(mCurrentViewObject == mLOCBankView) {
            mViewPager.setCurrentItem(6);
        }else if(mCurrentViewObject == mLOCConfirmRegistrationView) {

            // Registration status 1 with an unverified phone switches the same page to status 2
            // and re-shows it. With a verified phone it moves to the computed next page.
            if(mLOCConfirmRegistrationView.getRegistrationStatus() == 1) {
                if(!mLoanApplication.isPhoneNoVerified()) {
                    mLOCConfirmRegistrationView.setRegistrationStatus(2);
                    mLOCConfirmRegistrationView.OnShow();
                }else {
                    mShowing = getNextScreen();
                    mViewPager.setCurrentItem(mShowing);
                    mCurrentViewObject.OnHide();
                }
            }else if(mLOCConfirmRegistrationView.getRegistrationStatus() == 2){
                // In registration status 2 the page stays put until the phone is verified, so
                // repeated actions do nothing until then.
                if(mLoanApplication.isPhoneNoVerified()) {
                    mShowing = getNextScreen();
                    mViewPager.setCurrentItem(mShowing);
                    mCurrentViewObject.OnHide();
                }
            }
        }  else if(mCurrentViewObject == mLOCAppointmentView) {
            // Header step taps are disabled while on the accepted page and re-enabled when that
            // page completes.
            mTopContainerView.setEnabled(false);
            mViewPager.setCurrentItem(7);
        } else if(mCurrentViewObject == mLOCApplicationAcceptedView) {
            mTopContainerView.setEnabled(true);
            // While documents still need uploading the accepted page stays open with a notice.
            // Otherwise the activity closes.
            if(mLoanApplication.isDocumentUploadRequired()) {
                Toast.makeText(this, "Hang on uploading documents", Toast.LENGTH_SHORT).show();
            }else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first page always exits. Statuses 4–8, and status 3 with appointment status 1, 2 or
        // 3, also exit instead of stepping back.
        if(mShowing == 0){
            finish();
        }else if(mLoanApplication.getStatus() == 4 ||
                mLoanApplication.getStatus() == 5 ||
                mLoanApplication.getStatus() == 6 ||
                mLoanApplication.getStatus() == 7 ||
                mLoanApplication.getStatus() == 8){
            finish();
        }else if(mLoanApplication.getStatus() == 3 &&
                (mLoanApplication.getAppointmentStatus() == 3 || mLoanApplication.getAppointmentStatus() == 2 || mLoanApplication.getAppointmentStatus() == 1)){
            finish();
        }else {
            // Otherwise steps back one page. For example, on the bank page (5) with status 3 and
            // no appointment it goes to 4. This depends on mShowing and mCurrentViewObject already
            // set by a settled page.
            mCurrentViewObject.OnHide();
            mViewPager.setCurrentItem(mShowing - 1);
        }
    }

    @Override
    public void EnableActionText(boolean enabled) {
        // A disabled container ignores clicks, and alpha 0.4 dims it so the state is visible.
        if(enabled) {
            mActionContainer.setAlpha(1.0f);
            mActionContainer.setEnabled(true);
        } else {
            mActionContainer.setAlpha(0.4f);
            mActionContainer.setEnabled(false);
        }
    }

    @Override
    public void ShowActionText(boolean show, String text) {
        if (show)
            mActionContainer.setVisibility(View.VISIBLE);
        else
            mActionContainer.setVisibility(View.GONE);

        // The text is set even when hiding, so passing null clears any earlier label such as
        // RETRY.
        mAction.setText(text);
    }

    @Override
    public void AddToDisposable(Disposable disposable) {
        // Subscriptions handed in by pages are all disposed together in onDestroy.
        mDisposable.add(disposable);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "------ onSaveInstanceState -------");
        // Stored under the same key onCreate reads on recreation. With no application nothing is
        // saved, and recreation then loads the most recent one.
        if(mLoanApplication != null)
            outState.putString("uuid", mLoanApplication.getUUID());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request 4517 the result is not forwarded to a page's onActivityResult. The newest
        // application is reloaded instead, and status 10 or no application closes the flow.
        if (requestCode == 4517) {
            mLoanApplication = mDBHelper.getMostRecentLoanApplication();
            if (mLoanApplication == null || mLoanApplication.getStatus() == 10) {
                finish();
            }else{
                mCurrentViewObject.OnRefresh(mLoanApplication, data);
            }
        } else {
            // All other results go to the current page, if one has settled.
            if(mCurrentViewObject != null) {
                mCurrentViewObject.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver first, so no update reaches pages after they receive OnDestroy
        // below.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);

        if(mViewsObjects != null) {
            // Every page gets OnDestroy, not only the one on screen.
            for (LOCRegistrationViewInterface locrvi : mViewsObjects)
                locrvi.OnDestroy();
        }

        // Disposes every subscription pages registered through AddToDisposable.
        if(mDisposable != null)
            mDisposable.dispose();
    }

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String receiverString = intent.getAction();

            Log.d(TAG, "OnBroadcast receive action " + receiverString);

            // Broadcasts that arrive while the activity is finishing are dropped, so pages are not
            // refreshed during teardown.
            if(isFinishing()) {
                return;
            }

            if (TextUtils.equals(receiverString, "walnut.app.WALNUT_UPDATE_LOAN_APPLICATION") || TextUtils.equals(receiverString, "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN")) {
                String key = intent.getStringExtra("key");
                // A key equal to TAG marks the reply to getLatestLOCConfiguration. Any other key,
                // or none, is treated as an outside update.
                if(key != null && TextUtils.equals(key, TAG)) {

                    // A missing Status extra defaults to 1 and is treated as failure. Only 0
                    // counts as success.
                    int fetchflag = intent.getIntExtra("Status", 1);
                    // Cleared on both success and failure so the RETRY button can start a new
                    // sync.
                    mFetching = false;
                    mProgress.setVisibility(View.INVISIBLE);
                    if(fetchflag == 0) {
                        mPrimeLogo.setVisibility(View.GONE);
                        mViewPager.setVisibility(View.VISIBLE);
                        mLOCBgImageView.setVisibility(View.VISIBLE);
                        // Even when launched with a uuid, the application is reloaded as the most
                        // recent one after a sync.
                        mLoanApplication = mDBHelper.getMostRecentLoanApplication();
                        if(mLoanApplication == null) {
                            finish();
                            return;
                        }
                        mLOCIntroView.OnRefresh(mLoanApplication, intent);
                        mLOCPancardView.OnRefresh(mLoanApplication, intent);
                        mLOCScanCardView.OnRefresh(mLoanApplication, intent);
                        mLOCPersonalDetailsView.OnRefresh(mLoanApplication, intent);
                        mLOCBankView.OnRefresh(mLoanApplication, intent);
                        mLOCAppointmentView.OnRefresh(mLoanApplication, intent);
                        mLOCConfirmRegistrationView.OnRefresh(mLoanApplication, intent);
                        mLOCApplicationAcceptedView.OnRefresh(mLoanApplication, intent);

                        // Pages are refreshed before processLoan so the page chosen by
                        // getNextScreen shows the new data in OnShow.
                        processLoan();
                        // From here on action clicks go to the current page instead of re-syncing.
                        mFetchedLatestLoanConfig = true;
                    }else{
                        mLOCBgImageView.setVisibility(View.GONE);
                        // The logo stays visible and the pager hidden. With
                        // mFetchedLatestLoanConfig still false, the RETRY button calls
                        // getLatestLOCConfiguration.
                        mTitle.setText("Please check your network settings and retry");
                        ShowActionText(true, "RETRY");
                    }
                }else{

                    mLoanApplication = mDBHelper.getMostRecentLoanApplication();

                    // Outside updates close the flow when the application is gone or has reached
                    // status 10.
                    if(mLoanApplication == null || mLoanApplication.getStatus() == 10) {
                        finish();
                        return;
                    }

                    mLOCIntroView.OnRefresh(mLoanApplication, intent);
                    mLOCPancardView.OnRefresh(mLoanApplication, intent);
                    mLOCScanCardView.OnRefresh(mLoanApplication, intent);
                    mLOCPersonalDetailsView.OnRefresh(mLoanApplication, intent);
                    mLOCBankView.OnRefresh(mLoanApplication, intent);
                    mLOCAppointmentView.OnRefresh(mLoanApplication, intent);
                    mLOCConfirmRegistrationView.OnRefresh(mLoanApplication, intent);
                    mLOCApplicationAcceptedView.OnRefresh(mLoanApplication, intent);

                    // The page is re-shown only when the current object matches the page at
                    // mShowing, so the refresh does not act on a page whose selection has not been
                    // processed yet. The pager itself is not moved here.
                    if (mCurrentViewObject != null && mCurrentViewObject == mViewsObjects.get(mShowing))
                        mCurrentViewObject.OnShow();
                }
            }
        }
    };

    /**
     * Keeps mShowing and mCurrentViewObject in step with the pager and runs process only once
     * scrolling has stopped.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Last scroll state seen. ViewPager reports 0 for idle, so a page picked mid-scroll waits
         * for the idle callback.
         */
        private int state = 0;

        public void process()
        {
            // Must be set before OnShow below, because actions, back presses and activity results
            // are all sent to this object.
            mCurrentViewObject = mViewsObjects.get(mShowing);
            // Pages 0–2 show the intro header. Pages 3–7 show the step details with the index
            // passed as the highlighted step.
            if (mShowing == 0) {
                mTopContainerView.showIntroView();
            } else if (mShowing == 1) {
                mTopContainerView.showIntroView();
            } else if (mShowing == 3) {
                mTopContainerView.showDetailsView(mShowing);
            } else if (mShowing == 4) {
                mTopContainerView.showDetailsView(mShowing);
            } else if (mShowing == 5) {
                mTopContainerView.showDetailsView(mShowing);
            } else if (mShowing == 6) {
                mTopContainerView.showDetailsView(mShowing);
            } else if (mShowing == 2) {
                mTopContainerView.showIntroView();
            } else if (mShowing == 7) {
                mTopContainerView.showDetailsView(mShowing);
            }
            mCurrentViewObject.OnShow();
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            Log.d(TAG, "onPageSelected " + i + " State " + state);
            // mShowing is updated at once even mid-scroll, so back and close handlers see the new
            // page before it is processed.
            mShowing = i;
            // When a page is selected while idle, as with processLoan's direct call, it is
            // processed at once.
            if(state == 0) {
                Log.d(TAG, "onPageSelected " + i);
                process();
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            state = i;
            // Settling to idle after an animated change runs process for the page stored by
            // onPageSelected.
            if(state == 0)
                process();
        }
    }

    /**
     * Header above the pager. It shows either an intro block or three step indicators (documents,
     * bank, appointment), and tapping a step jumps the pager to it.
     */
    private class TopContainerView {
        private View mContainerView;

        private View mIntroContainer;

        private View mDetailsContainer;
        private View mDocumentContainer;
        private View mBankContainer;
        private View mAppointmentContainer;

        private TextView mDocumentNumber;
        private TextView mBankNumber;
        private TextView mAppointmentNumber;

        private ImageView mDocumentTick;
        private ImageView mBankTick;
        private ImageView mAppointmentTick;

        /**
         * Fixed at construction from the status. A later status change through a sync does not
         * update it.
         */
        private boolean mDontShowDetails = false;

        private View.OnClickListener mDocumentContainerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step taps work only while status is 2 or 3. The document step has no
                // canShowScreen check, so it can be opened from any page.
                if(mLoanApplication.getStatus() == 3 ||
                        mLoanApplication.getStatus() == 2) {
                    mViewPager.setCurrentItem(3);
                    showDetailsView(3);
                }
            }
        };

        private View.OnClickListener mBankContainerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mLoanApplication.getStatus() == 3 ||
                        mLoanApplication.getStatus() == 2) {
                    // The bank step opens only when getNextScreen is 5 or more.
                    if(canShowScreen(5)) {
                        mViewPager.setCurrentItem(5);
                        showDetailsView(5);
                    }
                }
            }
        };

        private View.OnClickListener mAppointmentContainerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mLoanApplication.getStatus() == 3 ||
                        mLoanApplication.getStatus() == 2) {
                    // The appointment step needs getNextScreen to be at least 6.
                    if(canShowScreen(6)) {
                        mViewPager.setCurrentItem(6);
                        showDetailsView(6);
                    }
                }
            }
        };

        /**
         * Reads mLoanApplication from the activity, so it must be built after the application is
         * loaded.
         */
        public TopContainerView(View containerView) {
            mContainerView = containerView;

            mIntroContainer = mContainerView.findViewById(R.id.intro_container);
            mDetailsContainer = mContainerView.findViewById(R.id.details_container);

            mDocumentContainer = mContainerView.findViewById(R.id.document_container);
            mBankContainer = mContainerView.findViewById(R.id.bank_container);
            mAppointmentContainer = mContainerView.findViewById(R.id.appointment_container);

            mDocumentNumber = (TextView) mContainerView.findViewById(R.id.document_number);
            mBankNumber = (TextView) mContainerView.findViewById(R.id.bank_number);
            mAppointmentNumber = (TextView) mContainerView.findViewById(R.id.appointment_number);

            mDocumentTick = (ImageView) mContainerView.findViewById(R.id.document_tick);
            mBankTick = (ImageView) mContainerView.findViewById(R.id.bank_tick);
            mAppointmentTick = (ImageView) mContainerView.findViewById(R.id.appointment_tick);

            mDocumentContainer.setOnClickListener(mDocumentContainerClickListener);
            mBankContainer.setOnClickListener(mBankContainerClickListener);
            mAppointmentContainer.setOnClickListener(mAppointmentContainerClickListener);

            // Statuses 4–8 hide the step details for the life of this header. showDetailsView then
            // only hides the intro block.
            if(mLoanApplication.getStatus() == 4 ||
                    mLoanApplication.getStatus() == 5 ||
                    mLoanApplication.getStatus() == 6 ||
                    mLoanApplication.getStatus() == 7 ||
                    mLoanApplication.getStatus() == 8) {

                mDontShowDetails = true;
            }
        }

        /**
         * Disabled views ignore clicks, so this blocks the three step listeners without removing
         * them.
         */
        public void setEnabled(boolean enabled) {
            mDocumentContainer.setEnabled(enabled);
            mBankContainer.setEnabled(enabled);
            mAppointmentContainer.setEnabled(enabled);
        }

        public void showIntroView() {
            mIntroContainer.setVisibility(View.VISIBLE);
            mDetailsContainer.setVisibility(View.GONE);
        }

        /**
         * Each step is green-bordered when it is the page shown, ticked when its data is present,
         * and red-bordered otherwise. For example, on page 5 with Aadhaar front stored for type 2,
         * a current address and an appointment set, documents and appointment show ticks and bank
         * shows a green number.
         */
        public void showDetailsView(int show) {
            mIntroContainer.setVisibility(View.GONE);
            if(mDontShowDetails) {
                mDetailsContainer.setVisibility(View.GONE);
                return;
            }
            mDetailsContainer.setVisibility(View.VISIBLE);

            //Show document step details
            if(show == 3 || show == 4) {
                mDocumentNumber.setVisibility(View.VISIBLE);
                mDocumentNumber.setBackgroundResource(R.drawable.loc_circle_green_border);
                mDocumentTick.setVisibility(View.GONE);
            } else if(((mLoanApplication.getAadharType() == 2 && LoanApplication.exists(mLoanApplication.getAadharFront())) ||
                    (mLoanApplication.getAadharType() == 1 && LoanApplication.exists(mLoanApplication.getAadharFront())
                            && LoanApplication.exists(mLoanApplication.getAadharBack())))
                    && (mLoanApplication.getCurrentAddress() != null)) {
                mDocumentTick.setVisibility(View.VISIBLE);
                mDocumentNumber.setVisibility(View.GONE);
            } else {
                mDocumentTick.setVisibility(View.GONE);
                mDocumentNumber.setVisibility(View.VISIBLE);
                mDocumentNumber.setBackgroundResource(R.drawable.loc_circle_red_border);
            }


            if(show == 5) {
                mBankNumber.setVisibility(View.VISIBLE);
                mBankNumber.setBackgroundResource(R.drawable.loc_circle_green_border);
                mBankTick.setVisibility(View.GONE);
            } else if(!TextUtils.isEmpty(mLoanApplication.getBankAccNo())) {
                mBankTick.setVisibility(View.VISIBLE);
                mBankNumber.setVisibility(View.GONE);
            } else {
                mBankTick.setVisibility(View.GONE);
                mBankNumber.setVisibility(View.VISIBLE);
                mBankNumber.setBackgroundResource(R.drawable.loc_circle_red_border);
            }


            //Show appointment step details
            if(show == 6) {
                mAppointmentNumber.setVisibility(View.VISIBLE);
                mAppointmentNumber.setBackgroundResource(R.drawable.loc_circle_green_border);
                mAppointmentTick.setVisibility(View.GONE);
            } else if(mLoanApplication.getAppointmentDate() != 0 && mLoanApplication.getAppointmentSlot() != null) {
                mAppointmentTick.setVisibility(View.VISIBLE);
                mAppointmentNumber.setVisibility(View.GONE);
            } else {
                mAppointmentTick.setVisibility(View.GONE);
                mAppointmentNumber.setVisibility(View.VISIBLE);
                mAppointmentNumber.setBackgroundResource(R.drawable.loc_circle_red_border);
            }
        }
    }
}
