/*
 * Hosts a three-step help flow in a pager: options, then payment details, then confirmation. Each
 * step implements LOCNeedHelpInterface. The activity serves as their parent: steps set the toolbar
 * action button's label and enabled state, and call OnActionDone to advance. A PageChangeListener
 * calls the current step's OnShow once the pager is idle. The email options and footer come from
 * the launch intent and are saved across recreation. The two static strings let steps share a
 * selection and an acknowledgement number.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.loc.components.LOCNeedHelpInterface;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class LOCNeedHelpActivity extends AppCompatActivity implements LOCRegistrationParentInterface {

    /**
     * The extra keys here must match those read in onCreate and written in onSaveInstanceState.
     */
    public static Intent launchIntent(Context context, ArrayList<String> emailHelpOptions, String emailFooter){
        Intent intentNeedHelp = new Intent(context, LOCNeedHelpActivity.class);
        intentNeedHelp.putExtra("emailOptions",emailHelpOptions);
        intentNeedHelp.putExtra("emailFooter",emailFooter);
        return intentNeedHelp;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "------ onSaveInstanceState -------");
        // The step index mShowing is not saved, so a recreated activity gets back its options and
        // footer but starts again at the first step.
        outState.putStringArrayList("emailOptions",mEmailOptionsList);
        outState.putString("emailFooter",mEmailFooter);
    }

    private static final String TAG = "LOCNeedHelpActivity";

    /**
     * Static, so these values are shared by every step and outlive any one activity instance; the
     * confirm step reads userAcknowledgementNo and the options step writes
     * userEmailOptionSelection.
     */
    public static String userAcknowledgementNo;

    public static String userEmailOptionSelection;

    private LOCNeedHelpOptionsView mLOCNeedHelpOptionsView = null;
    private LOCNeedHelpPaymentDetailsView mLOCNeedHelpPaymentDetailsView = null;
    private LOCNeedHelpConfirmView mLOCNeedHelpConfirmView = null;

    private NonSwipeableViewPager mViewPager;

    private ArrayList<LOCNeedHelpInterface> mViewsObjects;
    private LOCNeedHelpInterface mCurrentViewObject;

    private View mActionContainer;
    private TextView mAction;

    private CompositeDisposable mDisposable = null;

    /**
     * Pager position 0 to 2, matching the order in which the steps are added to mViewsObjects;
     * back handling and the page listener both read it.
     */
    private int mShowing = 0;

    private ArrayList<String> mEmailOptionsList = new ArrayList<>();
    private String mEmailFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_need_help_layout);

        // A fresh launch reads from the intent, and a recreation reads from the saved bundle.
        if (savedInstanceState == null) {
            mEmailOptionsList = getIntent().getStringArrayListExtra("emailOptions") ;
            mEmailFooter = getIntent().getStringExtra("emailFooter");
        } else {
            mEmailOptionsList = savedInstanceState.getStringArrayList("emailOptions") ;
            mEmailFooter = savedInstanceState.getString("emailFooter");
        }

        Util.adjustCutoutDisplay((LinearLayout) findViewById(R.id.toolbar_action_container));
        Util.adjustCutoutDisplay((LinearLayout) findViewById(R.id.toolbar_container));
        Util.adjustCutoutDisplay((ImageView) findViewById(R.id.logo));

        mDisposable = new CompositeDisposable();

        ImageButton backButton = findViewById(R.id.back_button);
        mActionContainer = findViewById(R.id.toolbar_next_container);
        mAction = findViewById(R.id.toolbar_next_text);

        backButton.setOnClickListener(v -> onBackPressed());

        mLOCNeedHelpOptionsView = new LOCNeedHelpOptionsView(LOCNeedHelpActivity.this,mEmailOptionsList, mEmailFooter, LOCNeedHelpActivity.this);
        mLOCNeedHelpPaymentDetailsView = new LOCNeedHelpPaymentDetailsView(LOCNeedHelpActivity.this, LOCNeedHelpActivity.this);
        mLOCNeedHelpConfirmView = new LOCNeedHelpConfirmView(LOCNeedHelpActivity.this, LOCNeedHelpActivity.this);

        // This list and the views list below must keep the same order, because process() looks up
        // the step object by pager position.
        mViewsObjects = new ArrayList<>();
        mViewsObjects.add(mLOCNeedHelpOptionsView);
        mViewsObjects.add(mLOCNeedHelpPaymentDetailsView);
        mViewsObjects.add(mLOCNeedHelpConfirmView);

        ArrayList<View> views = new ArrayList<>();
        views.add(mLOCNeedHelpOptionsView.GetView());
        views.add(mLOCNeedHelpPaymentDetailsView.GetView());
        views.add(mLOCNeedHelpConfirmView.GetView());

        // Toolbar taps are forwarded to whichever step process() last made current.
        mActionContainer.setOnClickListener(view -> {
            if(mCurrentViewObject != null)
                mCurrentViewObject.OnAction();
        });

        mViewPager = findViewById(R.id.need_help_pager);
        // With three pages, a limit of 2 keeps every page attached whichever one is shown.
        mViewPager.setOffscreenPageLimit(2);
        SimplePagerAdapter pagerAdapter = new SimplePagerAdapter(views);
        mViewPager.setAdapter(pagerAdapter);

        PageChangeListener pageChangeListener = new PageChangeListener();
        mViewPager.addOnPageChangeListener(pageChangeListener);

        // Selecting the page that is already current fires no onPageSelected, so process() is
        // called directly to show the first step.
        mViewPager.setCurrentItem(mShowing);
        pageChangeListener.process();

        Tracker mTracker = ((WalnutApp)getApplication()).getTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Calls OnShow on a step only when the pager is idle, so a step is shown once scrolling
     * settles rather than in the middle of the animation.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        private int state = 0;

        public void process() {
            mCurrentViewObject = mViewsObjects.get(mShowing);
            mCurrentViewObject.OnShow();
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected " + position + " State " + state);
            // mShowing is updated at once, but while the pager settles state is non-zero and
            // process() waits for the idle report. For example, OnActionDone on step 0 calls
            // setCurrentItem(1), settling starts, onPageSelected(1) sets mShowing to 1, and the
            // return to idle then shows step 1.
            mShowing = position;
            if(state == 0) {
                Log.d(TAG, "onPageSelected " + position);
                process();
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) { }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            state = arg0;
            // Any return to idle calls process(), even when the page did not change, so the
            // current step's OnShow can run again.
            if(state == ViewPager.SCROLL_STATE_IDLE) {
                process();
            }
        }
    }

    @Override
    public void OnActionDone() {
        // The current step is hidden before the pager moves, and the next step is shown later
        // through the page listener; the confirm step's action ends the activity.
        mCurrentViewObject.OnHide();

        if(mCurrentViewObject == mLOCNeedHelpOptionsView) {
            mViewPager.setCurrentItem(1);
        } else if(mCurrentViewObject == mLOCNeedHelpPaymentDetailsView) {
            mViewPager.setCurrentItem(2);
        } else if(mCurrentViewObject == mLOCNeedHelpConfirmView) {
            finish();
        }
    }

    @Override
    public void ShowActionText(boolean show, String text) {
        if(show) {
            mActionContainer.setVisibility(View.VISIBLE);
        } else {
            mActionContainer.setVisibility(View.GONE);
        }
        // The label is set even when the container is hidden.
        mAction.setText(text);
    }

    @Override
    public void EnableActionText(boolean enable) {
        // When disabled, the container is dimmed to 40% opacity and ignores clicks, so the current
        // step's OnAction cannot be reached through it.
        if(enable) {
            mActionContainer.setAlpha(1.0f);
            mActionContainer.setEnabled(true);
        } else {
            mActionContainer.setAlpha(0.4f);
            mActionContainer.setEnabled(false);
        }
    }

    @Override
    public void AddToDisposable(Disposable disposable) {
        // Subscriptions registered by the steps are disposed together in onDestroy.
        mDisposable.add(disposable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each step is notified first, then all registered subscriptions are disposed.
        if(mViewsObjects != null) {
            for(LOCNeedHelpInterface view : mViewsObjects) {
                view.OnDestroy();
            }
        }

        if(mDisposable != null)
            mDisposable.dispose();
    }

    @Override
    public void onBackPressed() {
        // Back from the options or confirm step closes the activity; from payment details it hides
        // that step and returns to the options page, whose OnShow runs when the pager settles.
        if(mShowing == 0 || mShowing == 2) {
            finish();
        } else {
            mCurrentViewObject.OnHide();
            mViewPager.setCurrentItem(mShowing-1);
        }
    }
}
