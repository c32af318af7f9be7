/*
 * Runs a four-page UPI registration wizard in a non-swipeable pager. The pages are intro, bank,
 * SIM and final, at positions 0 to 3, and mShowing holds the current position. onCreate restores
 * or builds a RegistrationData, builds the page objects around it and picks the starting page from
 * the account and the "action" extra. Pages report completion through onActionDone, which advances
 * mShowing under per-page conditions and moves the pager. PageChangeListener then calls onHide on
 * the old page and onShow on the new one while the pager is idle. Each toolbar click subscription
 * is kept in mData.disposables and disposed in onDestroy.
 */
package com.evdevio.walnut.app.upi.Views;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.PickUPIInstrumentActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.loc.views.NonSwipeableViewPager;
import com.evdevio.walnut.app.upi.Components.RegistrationData;
import com.evdevio.walnut.app.upi.Components.UPIAccountProvider;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.UPIRegistrationParentViewInterface;
import com.evdevio.walnut.app.upi.UPIRegistrationViewInterface;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.rxbinding2.view.RxView;

import java.util.ArrayList;

public class UPIRegistrationActivity extends AppCompatActivity implements UPIRegistrationParentViewInterface {

    private final static String TAG = UPIRegistrationActivity.class.getSimpleName();

    public static boolean MOCKED_REG_FLOW_WITH_MERCHANT = false;
    private PageChangeListener mPageChangeListener;
    /**
     * Current page position: 0 intro, 1 bank, 2 SIM, 3 final. It is the same order as mViewObjects
     * and mViews, so one index addresses both the pager page and its controller.
     */
    private int mShowing = 0;
    private RegistrationData mData = null;
    private ArrayList<View> mViews;
    private SimplePagerAdapter mPagerAdapter;
    private NonSwipeableViewPager mViewPager;
    /**
     * While true, onActionDone and onBackPressed return at once without acting.
     */
    private boolean mSettingUpProfile = false;
    private TextView mAction;
    private View mActionContainer;

    private UPIIntroView mUPIIntroView = null;
    private UPISimView mUPISimView = null;
    private UPIBankView mUPIBankView = null;
    private UPIFinalView mUPIFinalView = null;
    private ArrayList<UPIRegistrationViewInterface> mViewObjects;

    /**
     * Page whose onShow was last called by process(); toolbar action clicks are forwarded to its
     * onAction.
     */
    private UPIRegistrationViewInterface mCurrentView;

    public static Intent launchIntent(Context context) {
        return new Intent(context, UPIRegistrationActivity.class);
    }

    /**
     * actionInt becomes mData.mActionInt: 3 starts on the bank page and 4 on the SIM page. After
     * the final page, 1 opens the send-money picker and 2 the request-money picker.
     */
    public static Intent launchIntent(Context context, int actionInt) {
        Intent intent = new Intent(context, UPIRegistrationActivity.class);
        intent.putExtra("action", actionInt);
        return intent;
    }

    /**
     * Action 4 starts on the SIM page, and both completing and going back there finish the
     * activity without reaching the final page.
     */
    public static Intent launchIntentForVerifyAccount(Context context) {
        Intent intent = new Intent(context, UPIRegistrationActivity.class);
        intent.putExtra("action", 4);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.p(TAG, "------- onCreate --------" + savedInstanceState);

        setContentView(R.layout.activity_upi_reg);

        // A recreated activity reuses the parcelled data saved in onSaveInstanceState. A fresh one
        // reads the intent, where a missing "action" extra gives -1 and so the default intro
        // start.
        if(savedInstanceState != null) {
            mData = savedInstanceState.getParcelable("RegistrationData");
        } else {
            mData = new RegistrationData();
            mData.mActionInt = getIntent().getIntExtra("action", -1);
            mData.account = getIntent().getParcelableExtra("account");
        }

        LinearLayout rootView = findViewById(R.id.baseLayout);
        LinearLayout top = findViewById(R.id.upi_reg_top_layout);
        RelativeLayout cardView = findViewById(R.id.card_view_image);
        Util.adjustCutoutDisplayFromParent(rootView, top);

        View textView = findViewById(R.id.upi_reg_funds_transfer_text);

        // On API levels above O_MR1, the text's top margin becomes 32dp plus the system window top
        // inset. For example, at density 2 with a 72px inset that is 64 + 72 = 136px.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            textView.setOnApplyWindowInsetsListener((v, windowInsets) -> {
                windowInsets = windowInsets.consumeStableInsets();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
                layoutParams.topMargin = (int) Util.dpToPx(UPIRegistrationActivity.this, 32) + windowInsets.getSystemWindowInsetTop();
                textView.setLayoutParams(layoutParams);
                return windowInsets.consumeStableInsets();
            });
        }

        Util.adjustCutoutDisplayFromParent(rootView, cardView);

        ImageButton backButton = (ImageButton) findViewById(R.id.main_toolbar_back);
        mData.disposables.add(RxView.clicks(backButton).subscribe(o -> onBackPressed()));

        ImageButton closeButton = (ImageButton) findViewById(R.id.main_toolbar_cancel);
        // On the final page, close just finishes; on any other page the user must confirm
        // cancelling.
        mData.disposables.add(RxView.clicks(closeButton).subscribe(o -> {
            if(mShowing == 3) {
                finish();
            } else {
                showCancelRegistrationDialog();
            }
        }));

        mAction = (TextView) findViewById(R.id.main_toolbar_action);
        mActionContainer = findViewById(R.id.main_toolbar_actionContainer);
        // Relies on mCurrentView having been set by process() at the end of onCreate.
        mData.disposables.add(RxView.clicks(mActionContainer)
                .subscribe(o -> mCurrentView.onAction()));

        // Must be added in the same order as mViews below, because process() looks up mViewObjects
        // by pager position.
        mViewObjects = new ArrayList<>();
        mUPIIntroView = new UPIIntroView(this, this);

        mUPIBankView = new UPIBankView(this, mData, this);
        mUPISimView = new UPISimView(this, mData, this);
        mUPIFinalView = new UPIFinalView(this, mData, this);
        mUPIFinalView.setActionText(mData.mActionInt);

        mViewObjects.add(mUPIIntroView);
        mViewObjects.add(mUPIBankView);
        mViewObjects.add(mUPISimView);
        mViewObjects.add(mUPIFinalView);

        mViews = new ArrayList<>();
        mViews.add(mUPIIntroView.getView());
        mViews.add(mUPIBankView.getView());
        mViews.add(mUPISimView.getView());
        mViews.add(mUPIFinalView.getView());

        mViewPager = (NonSwipeableViewPager) findViewById(R.id.viewPager);
        // Pages within two positions of the current one stay attached, so from position 1 all four
        // pages are kept.
        mViewPager.setOffscreenPageLimit(2);
        mPagerAdapter = new SimplePagerAdapter(mViews);
        mViewPager.setAdapter(mPagerAdapter);

        mPageChangeListener = new PageChangeListener();
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        // A not-yet-onboarded account that maps to a walnutAccount jumps to the SIM page. For
        // example, if the mapping gives null and the action is 3, the bank page is shown instead,
        // and otherwise the intro page.
        if (mData.account != null && mData.account.isNotOnboarded()) {
            mData.walnutAccount = UPIAccountProvider.fromUPIAccount(mData.account);
            if(mData.walnutAccount != null) {
                mShowing = 2;
            } else if (mData.mActionInt == 3) {
                mShowing = 1;
            } else {
                mShowing = 0;
            }
        } else if (mData.mActionInt == 3) {
            /*
             * SHOW BANK_VIEW
             */
            mShowing = 1;
        } else if (mData.mActionInt == 4) {
            /*
             * SHOW SIM_VIEW
             */
            mShowing = 2;
        } else {
            mShowing = 0;
        }

        mViewPager.setCurrentItem(mShowing);

        // Called directly so the starting page gets onShow even when no page-change callback
        // arrives, as when the pager stays at position 0.
        mPageChangeListener.process();

        // Obtain tracker object up in Activity for eventual tracking
        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onActionDone() {
        Log.p(TAG, "************onActionDone*************" + mShowing + " mSettingUpProfile = " + mSettingUpProfile + " mData >> " + mData);
        if (mSettingUpProfile) return;

        // The intro page always advances to the bank page.
        if (mShowing == 0) {
            /*
             * SHOW BANK_VIEW
             */
            mShowing = 1;

        } else if(mShowing == 1) {
            // Without a walnutAccount the bank page stays, and the setCurrentItem below re-selects
            // the same position.
            if (mData.walnutAccount != null) {
                /*
                 * SHOW SIM_VIEW
                 */
                mShowing = 2;
            }
        } else if(mShowing == 2) {
            // In the verify-account flow (action 4), finishing the SIM step ends the activity with
            // RESULT_OK instead of showing the final page.
            if (mData.mActionInt == 4) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            // The SIM page advances only when UPIUtil reports registration complete; otherwise the
            // same page is set again.
            if (UPIUtil.isUPIRegistrationComplete(this)) {
                mShowing = 3;
            }
        } else if(mShowing == 3) {
            Log.p(TAG, "************ in SHOWING_FINAL_VIEW ");
            // From the final page the activity always finishes, first opening a picker for action
            // 1 or 2, or returning RESULT_OK otherwise.
            if(mData.mActionInt == 1) {
                startActivity(PickUPIInstrumentActivity.launchIntentForSendMoney(this));
            } else if (mData.mActionInt == 2) {
                startActivity(PickUPIInstrumentActivity.launchIntentForRequestMoney(this));
            } else {
                setResult(RESULT_OK);
            }
            finish();
            return;
        }

        Log.p(TAG, "************setting item : " + mShowing);
        mViewPager.setCurrentItem(mShowing);
    }

    @Override
    public void setActionText(String text) {
        mAction.setText(text);
    }

    @Override
    public void enableActionText(boolean enabled) {
        // Toggles enabled state as well as background, so a disabled container takes no clicks and
        // onAction is not forwarded.
        if (enabled) {
            mActionContainer.setBackgroundResource(R.drawable.rounded_corner_upi_action);
            mActionContainer.setEnabled(true);
        } else {
            mActionContainer.setBackgroundResource(R.drawable.rounded_corner_upi_action_disabled);
            mActionContainer.setEnabled(false);
        }
    }

    @Override
    public void requestToGoBack() {
        onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Permission results go only to the SIM page; super is not called.
        if (mUPISimView != null) {
            mUPISimView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these three request codes are passed on to the SIM page; any other result is left
        // to super alone.
        if(requestCode == 4539 || requestCode == 4549 || requestCode == 4570) {
            mUPISimView.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item finishes the activity; the default branch then also lets super handle
        // it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                finish();
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The intro page gets no onDestroy call here; the other three are released before the
        // shared click subscriptions are disposed.
        mUPISimView.onDestroy();
        mUPIBankView.onDestroy();
        mUPIFinalView.onDestroy();

        if(mData != null) {
            mData.disposables.dispose();
        }
    }

    @Override
    public void onBackPressed() {
        if (mSettingUpProfile) return;

        // On the SIM page, action 4 finishes at once. Otherwise the SIM view may consume back
        // itself, and if not the pager returns to the bank page.
        if(mShowing == 2) {
            if (mData.mActionInt == 4) {
                finish();
            } else {
                if (!mUPISimView.backPressHandled()) {
                    mViewPager.setCurrentItem(mShowing - 1);
                }
            }
        } else if (mShowing == 1) {
            // On the bank page, back never leaves silently: the view may consume it, else a cancel
            // confirmation is shown.
            if (!mUPIBankView.backPressedHandled()) {
                showCancelRegistrationDialog();
            }

        } else {
            super.onBackPressed();
        }
    }

    private void showCancelRegistrationDialog() {
        // "Yes" finishes with RESULT_CANCELED; the negative button has no listener, so it only
        // dismisses the dialog.
        new AlertDialog.Builder(this, R.style.WalnutTheme_AlertDialogStyle)
                .setMessage("Do you wish to cancel UPI registration ?")
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                }).setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps mData across recreation, including the account and action read from the launch
        // intent.
        outState.putParcelable("RegistrationData", mData);
        super.onSaveInstanceState(outState);
    }

    /**
     * Defers page show/hide work until scrolling is idle, so onShow runs after the pager settles
     * rather than mid-animation.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Last scroll state reported by the pager; 0 is the idle state.
         */
        private int state = 0;

        @Override
        public void onPageScrollStateChanged(int state) {
            this.state = state;
            if(this.state == 0) {
                // A scroll that ends idle processes the page already stored in mShowing by
                // onPageSelected.
                process();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.p(TAG, "onPageSelected " + position);
            // mShowing is updated even while scrolling, so onActionDone and onBackPressed see the
            // new position before process() runs.
            mShowing = position;
            if(state == 0) {
                process();
            }
        }

        /**
         * If the same page is processed again, it receives onHide and then onShow on the same
         * object.
         */
        public void process() {
            if(mCurrentView != null) {
                mCurrentView.onHide();
            }
            mCurrentView = mViewObjects.get(mShowing);
            mCurrentView.onShow();
            Log.p(TAG, "************process mShowing : " + mShowing);
        }
    }

}
