/*
 * Runs a four-page draw-down flow for one stored loan application, using a non-swipeable pager of
 * four view objects that all receive the same LoanApplication and LoanDrawDown. Each view calls
 * back through LOCRegistrationParentInterface to show, label and enable the shared action button
 * and to hand over Rx disposables. Each view also calls OnActionDone when its step is finished,
 * which moves the pager forward. PageChangeListener then makes the selected page's view current
 * and calls its OnShow. A local broadcast reloads both records from the database and refreshes the
 * last two views, while back presses move backward or finish depending on the page and the
 * draw-down status.
 */
package com.evdevio.walnut.app.loc.views;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.NumberFormat;
import java.util.ArrayList;

public class LOCDrawDownActivity  extends AppCompatActivity
        implements LOCRegistrationParentInterface
{
    private static final String TAG = LOCDrawDownActivity.class.getSimpleName();

    private NumberFormat nf;
    private SharedPreferences sp;

    private String mUUID;
    private LoanApplication mLoanApplication;

    private String mTxnUUID;
    private String mStmtUUID;
    private LoanDrawDown mLoanDrawDown;

    private ImageButton mHome;

    private NonSwipeableViewPager mViewPager;
    private SimplePagerAdapter mPagerAdapter;
    private ArrayList<View> mViews;
    private PageChangeListener mPageChangeListener;
    /**
     * Index of the page on screen, 0 to 3. It selects the current view object in process() and
     * decides how back presses are handled.
     */
    private int mShowing = 0;

    private LOCDrawDownView mLOCDrawDownView;
    private LOCDAmountView mLOCDAmountView;
    private LOCDTransferView mLOCDTransferView;
    private LOCDEmiInfoView mLOCDEmiInfoView;
    /**
     * Kept in pager order, so a pager position can be used directly as an index into this list.
     */
    private ArrayList<LOCDrawDownViewInterface> mViewsObjects;
    /**
     * The view whose OnAction the action button triggers and which receives onActivityResult. It
     * is reassigned only by PageChangeListener.process().
     */
    private LOCDrawDownViewInterface mCurrentViewObject;

    private View mActionContainer;
    private TextView mAction;

    private CompositeDisposable mDisposable;

    private DBHelper mDBHelper;

    /**
     * Starts the flow with only the application id, so the draw-down begins with no amount or
     * source message filled in.
     */
    public static Intent launchIntent(Context context, String UUID)
    {
        Intent i = new Intent(context, LOCDrawDownActivity.class);
        i.putExtra("uuid", UUID);

        return i;
    }

    /**
     * Adds a transaction id, which onCreate uses to prefill the draw-down. If a statement id were
     * also present, the transaction would win.
     */
    public static Intent launchTxnDrawdownIntent(Context context, String UUID, String firstTxnUUID)
    {
        Intent i = new Intent(context, LOCDrawDownActivity.class);
        i.putExtra("uuid", UUID);
        i.putExtra("TxnUUID", firstTxnUUID);

        return i;
    }

    /**
     * Adds a statement id, which onCreate uses to prefill the draw-down when no transaction id is
     * present.
     */
    public static Intent launchBillDrawdownIntent(Context context, String UUID, String firstStmtUUID)
    {
        Intent i = new Intent(context, LOCDrawDownActivity.class);
        i.putExtra("uuid", UUID);
        i.putExtra("StmtUUID", firstStmtUUID);

        return i;
    }

    private View.OnClickListener mHomeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            onBackPressed();
        }
    };

    /**
     * Registered only when the application was found. Both update actions are subscribed, but only
     * the draw-down update action is acted on. The refresh happens only when the draw-down already
     * has a uuid and both reloads return non-null records.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "OnBroadcast receive action " + intent.getAction());

            // Updates that arrive while the activity is closing are dropped, so views are not
            // refreshed during teardown.
            if(isFinishing()) return;

            if(TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN"))
            {
                mLoanApplication = mDBHelper.getLoanApplicationByUUID(mLoanApplication.getUUID());

                if(!TextUtils.isEmpty(mLoanDrawDown.getUUID())) {
                    LoanDrawDown loanDrawDown = mDBHelper.getDrawDownByUUID(mLoanDrawDown.getUUID());
                    if (loanDrawDown != null) {
                        mLoanDrawDown = loanDrawDown;
                        if(mLoanApplication != null) {
                            mLOCDTransferView.OnRefresh(mLoanApplication, mLoanDrawDown);
                            mLOCDEmiInfoView.OnRefresh(mLoanApplication, mLoanDrawDown);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loc_drawdown_activity);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Ids come from the launch intent the first time and from saved state after recreation.
        // Only the ids are kept, so the draw-down itself is rebuilt from scratch below.
        if (savedInstanceState == null)
        {
            mUUID = getIntent().getStringExtra("uuid");
            mTxnUUID = getIntent().getStringExtra("TxnUUID");
            mStmtUUID = getIntent().getStringExtra("StmtUUID");
        }
        else
        {
            mUUID = savedInstanceState.getString("uuid");
            mTxnUUID = savedInstanceState.getString("TxnUUID");
            mStmtUUID = savedInstanceState.getString("StmtUUID");
        }

        Util.adjustCutoutDisplay((LinearLayout)findViewById(R.id.footer));
        Util.adjustCutoutDisplay((ImageView)findViewById(R.id.home_divider));
        Util.adjustCutoutDisplay((LinearLayout)findViewById(R.id.header));

        mHome = (ImageButton)findViewById(R.id.home_button);
        mHome.setOnClickListener(mHomeClickListener);

        mActionContainer = findViewById(R.id.action_container);
        mAction = (TextView)findViewById(R.id.action_text);

        mDBHelper = WalnutApp.getInstance().getDbHelper();

        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mDisposable = new CompositeDisposable();

        mLoanApplication = mDBHelper.getLoanApplicationByUUID(mUUID);
        // The same instance is passed to all four views, so a value set on one page is visible to
        // the pages after it.
        mLoanDrawDown = new LoanDrawDown();

        if(mLoanApplication != null)
        {
            mViewsObjects = new ArrayList<>();
            mViews = new ArrayList<>();

            Log.d(TAG, " mTxnUUID : " + mTxnUUID +
                    " mStmtUUID : " + mStmtUUID);

            // The prefilled amount is capped by the available limit. For example, with 5000
            // available and a 7349.6 message, the amount becomes min(5000, 7350) = 5000; with a
            // 1200.4 message it becomes 1200.
            if(!TextUtils.isEmpty(mTxnUUID)) {
                Transaction sms = mDBHelper.getTransactionByUUID(mTxnUUID);

                if(sms != null) {
                    mLoanDrawDown.setShortSms(sms);
                    mLoanDrawDown.setAmount(
                            Math.min(mLoanApplication.getAvailableAmount(),
                                    Math.round(sms.getAmount())));
                }
            }
            else if(!TextUtils.isEmpty(mStmtUUID)) {
                Statement sms = mDBHelper.getStatementByUUID(mStmtUUID);

                if(sms != null) {
                    mLoanDrawDown.setShortSms(sms);
                    mLoanDrawDown.setAmount(
                            Math.min(mLoanApplication.getAvailableAmount(),
                                    Math.round(sms.getAmount())));
                }
            }

            mLOCDrawDownView = new LOCDrawDownView(this, mLoanApplication, mLoanDrawDown, this);
            mLOCDAmountView = new LOCDAmountView(this, mLoanApplication, mLoanDrawDown, this);
            mLOCDTransferView = new LOCDTransferView(this, mLoanApplication, mLoanDrawDown, this);
            mLOCDEmiInfoView = new LOCDEmiInfoView(this, mLoanApplication, mLoanDrawDown, this);

            mViewsObjects.add(mLOCDrawDownView);
            mViewsObjects.add(mLOCDAmountView);
            mViewsObjects.add(mLOCDTransferView);
            mViewsObjects.add(mLOCDEmiInfoView);

            mViews.add(mLOCDrawDownView.GetView());
            mViews.add(mLOCDAmountView.GetView());
            mViews.add(mLOCDTransferView.GetView());
            mViews.add(mLOCDEmiInfoView.GetView());

            // A draw-down that already carries EMIs opens directly on the last page instead of the
            // first.
            if(mLoanDrawDown.getLoanEmiList() != null && !mLoanDrawDown.getLoanEmiList().isEmpty())
                mShowing = 3;

            mActionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCurrentViewObject.OnAction();
                }
            });

            mViewPager = (NonSwipeableViewPager)findViewById(R.id.view_pager);
            // Keeps pages within two positions of the current one alive, so neighbouring views
            // keep their state while the user moves between steps.
            mViewPager.setOffscreenPageLimit(2);
            mPagerAdapter = new SimplePagerAdapter(mViews);
            mViewPager.setAdapter(mPagerAdapter);

            mPageChangeListener = new PageChangeListener();
            mViewPager.addOnPageChangeListener(mPageChangeListener);
            // process() is called explicitly so that mCurrentViewObject is set and shown even when
            // the starting page produces no selection callback.
            mViewPager.setCurrentItem(mShowing);
            mPageChangeListener.process();


            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
            intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
            LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver, intentFilter);
        } else {
            // The activity stays open with no pager and no receiver registered.
            Toast.makeText(this, "Could not find loan application", Toast.LENGTH_SHORT).show();
        }

        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void showLocationPermissionDialog()
    {
        // Request code 10003 is the value that onRequestPermissionsResult matches on.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10003);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if(requestCode == 10003)
        {
            // An empty result array, as happens when the request is interrupted, takes the denial
            // branch and stores "NO". A grant enables location search on the transfer view and
            // stores "LATER".
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                mLOCDTransferView.setupLocationSearch();
                sp.edit().putString("Pref-LocationPermGiven", "LATER").apply();
            }
            else
            {
                sp.edit().putString("Pref-LocationPermGiven", "NO").apply();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the current page's view is told about the result.
        mCurrentViewObject.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Called by a view when its step is done. It hides that view and advances one page, and the
     * last page closes the activity.
     */
    @Override
    public void OnActionDone()
    {
        mCurrentViewObject.OnHide();
        if (mCurrentViewObject == mLOCDrawDownView)
        {
            mViewPager.setCurrentItem(1);
        }
        else if (mCurrentViewObject == mLOCDAmountView)
        {
            // The permission request does not block the transition: the pager moves to the
            // transfer page immediately, and location search is set up later, once the permission
            // is granted.
            if(PermissionModel.isLocationPermissionRequired(this))
            {
                showLocationPermissionDialog();
            }
            mViewPager.setCurrentItem(2);
        }
        else if (mCurrentViewObject == mLOCDTransferView)
        {
            mViewPager.setCurrentItem(3);
        }
        else if (mCurrentViewObject == mLOCDEmiInfoView)
        {
            finish();
        }
    }

    @Override
    public void EnableActionText(boolean enable)
    {
        // A disabled button is dimmed to 40% opacity and stops receiving clicks.
        if(enable) {
            mActionContainer.setAlpha(1.0f);
            mActionContainer.setEnabled(true);
        }
        else {
            mActionContainer.setAlpha(0.4f);
            mActionContainer.setEnabled(false);
        }
    }

    @Override
    public void ShowActionText(boolean show, String text)
    {
        if(show)
            mActionContainer.setVisibility(View.VISIBLE);
        else
            mActionContainer.setVisibility(View.GONE);

        // The text is updated even when the container is hidden, so it is already correct when the
        // container is shown again.
        mAction.setText(text);
    }

    @Override
    public void AddToDisposable(Disposable disposable)
    {
        // Everything collected here is disposed together in onDestroy.
        mDisposable.add(disposable);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Log.d(TAG, "------ onSaveInstanceState -------");
        outState.putString("uuid", mUUID);
        outState.putString("TxnUUID", mTxnUUID);
        outState.putString("StmtUUID", mStmtUUID);
    }

    /**
     * Page 0 or page 3 always finishes. Status 1 on any middle page, or status 2 on page 2,
     * swallows the press. Status 0 or 2 otherwise steps back one page. For example, status 0 on
     * page 2 hides the transfer view and selects page 1. Any other status finishes.
     */
    @Override
    public void onBackPressed()
    {
        if(mShowing == 0 || mShowing == 3)
        {
            // The EMI view's draw-down call is made before the activity closes.
            if(mShowing == 3 && mCurrentViewObject instanceof LOCDEmiInfoView) {
                ((LOCDEmiInfoView)mCurrentViewObject).getDrawDown();
            }
            finish();
            return;
        }

        if (mLoanDrawDown.getStatus() == 1 ||
                (mLoanDrawDown.getStatus() == 2
                        && mShowing == 2)) {

            return;
        }

        if (mLoanDrawDown.getStatus() == 0 ||
                mLoanDrawDown.getStatus() == 2) {
            if (mLoanDrawDown.getStatus() == 8 &&
                    mShowing == 2) {
                finish();
            } else {
                mCurrentViewObject.OnHide();
                mViewPager.setCurrentItem(mShowing - 1);
            }
        }
        else {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);

        // The list is null when the application was not found, because no views were created then.
        if(mViewsObjects != null)
        {
            for(LOCDrawDownViewInterface viewObject : mViewsObjects)
            {
                viewObject.OnDestroy();
            }
        }

        if(mDisposable != null)
            mDisposable.dispose();
    }

    /**
     * Calling process() is deferred until scrolling is idle, so a view's OnShow runs after the
     * page has settled rather than mid-animation. process() may therefore run more than once for
     * the same page.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        private int state = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void process() {
            // Relies on mViewsObjects being in pager order, so that position 2, for example, maps
            // to mLOCDTransferView.
            mCurrentViewObject = mViewsObjects.get(mShowing);
            mCurrentViewObject.OnShow();
        }

        @Override
        public void onPageSelected(int position)
        {
            Log.d(TAG, "onPageSelected " + position);
            mShowing = position;
            if (state == ViewPager.SCROLL_STATE_IDLE)
            {
                process();
            }
        }

        @Override
        public void onPageScrollStateChanged(int s)
        {
            state = s;
            if (state == ViewPager.SCROLL_STATE_IDLE)
            {
                process();
            }
        }
    }
}
