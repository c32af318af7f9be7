package com.evdevio.walnut.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.evdevio.walnut.app.components.Cluster;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.Calendar;

public class ShowTxnActivity extends AppCompatActivity  implements DialogInterface.OnCancelListener,
                                                                    WalnutApp.WalnutConnectionCallbacks,
                                                                    HybridMerchantSearch.WalnutSearchCallbacks,
                                                                    OnMapReadyCallback {


    Transaction txn = null;
    private SharedPreferences sp;

    private DBHelper mDBHelper;
    private String mAction;
    private String mRecurringAccountUUID;

    // Recurring spend containers
    private LinearLayout mIsRecurringTxnContainer;
    private TextView mIsRecurringSpendType;
    private Spinner mRecurringTxnSpinner;



    private LinearLayout mRecurringTxnContainer;
    private TextView mRecurringSpendType;
    private int mCycle;


    // Prime components
    private LinearLayout mPrimeContainer;
    private TextView mPrimeMessage;
    private LoanApplication mLoanApplication;

    // Notes
    private LinearLayout mNoteContainer;
    private EditText mNoteET;
    private FloatingActionButton mSplitFab;
    private LinearLayout mSplitFabContainer;

    private boolean mShowCheckinDialog = true;





    private void setupPrimeContainer(){
        mLoanApplication = mDBHelper.getMostRecentLoanApplication();
        // The prime container is hidden whenever the transaction does not offer the EMI option for
        // the latest loan application.
        if (txn.showEmiOption(this, mLoanApplication)) {
            // Without a link movement method, links in the HTML message would not respond to taps.
            mPrimeMessage.setMovementMethod(LinkMovementMethod.getInstance());
            mPrimeMessage.setText(Html.fromHtml(mLoanApplication.getPrimeTxnMessage(this)),
                    TextView.BufferType.SPANNABLE);
            mPrimeContainer.setVisibility(View.VISIBLE);
        }else {
            mPrimeContainer.setVisibility(View.GONE);
        }
    }

    private void showTapTargetForSplit(final int launchCount){
        // The split hint is skipped when the transaction is missing or has the category "other",
        // when tap targets are turned off, when OTP verification is pending, when check-in dialogs
        // are suppressed, when the action is "StaAddConversionRate", or when the split button is
        // absent or its container is hidden, since the circle is drawn around that button.
        if(txn == null || "other".equalsIgnoreCase(txn.getTxnCategories()) || !Util.shouldShowTapTarget(this) || mSplitFab == null ||
            Otp.isVerificationRequired(getBaseContext()) || !mShowCheckinDialog|| TextUtils.equals(mAction,"StaAddConversionRate")
            || mSplitFabContainer.getVisibility() != View.VISIBLE){
            // Writes launchCount minus one and shows nothing. A launch count of 5 stores 4 under
            // "Pref-ShowTxnLaunchCount".
            sp.edit().putInt("Pref-ShowTxnLaunchCount",launchCount-1).apply();
            return;
        }

        TapTargetView.showFor(this,
                TapTarget.forView(mSplitFab, "Split bills with friends", "Split, settle & pay - All on Walnut")
                        .outerCircleColor(R.color.main_font_color)      // Specify a color for the outer circle
                        .targetCircleColor(R.color.blue_theme_500)     // Specify a color for the target circle
                        .transparentTarget(true),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(final TapTargetView view) {
                        super.onTargetClick(view);
                        // Tapping the highlighted target acts as a real press of the split button.
                        mSplitFab.callOnClick();
                    }

                });
    }

    private void showTapTargetForNote(final int launchCount){
        if(txn == null || "other".equalsIgnoreCase(txn.getTxnCategories()) || !Util.shouldShowTapTarget(this) || !mShowCheckinDialog || TextUtils.equals(mAction,"StaAddConversionRate")){
            // Writes launchCount minus one and returns under the same rules as the split hint. The
            // note hint has no visibility check.
            sp.edit().putInt("Pref-ShowTxnLaunchCount",launchCount-1).apply();
            return;
        }

        TapTargetView.showFor(this,
                TapTarget.forView(findViewById(R.id.note_container), "Add a note", "Remember what you spent on\nEx. Bought a new phone 😃")
                        .outerCircleColor(R.color.main_font_color)      // Specify a color for the outer circle
                        .targetCircleColor(R.color.blue_theme_500),     // Specify a color for the target circle
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(final TapTargetView view) {
                        super.onTargetClick(view);
                        // Focus is requested on the next layout pass of the note container, after
                        // the hint has been dismissed.
                        mNoteContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Only at launch count 4 does the note field take focus and the
                                // count advance to 5. Other counts just remove the listener.
                                if(launchCount == 4){
                                    mNoteET.requestFocus();
                                    sp.edit().putInt("Pref-ShowTxnLaunchCount",launchCount+1).apply();
                                }

                                // Only the first layout pass is handled
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    mNoteContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                else
                                    mNoteContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        });
                    }

                });
    }

    private void showRecurringTxns(){
        // A cycle with no recursion type leaves both recurring containers as they were.
        if(Cluster.ClusterRecursion.getRecursionType(mCycle) == null){
            return;
        }
        // The "is this recurring" prompt and the recurring-spend label are never shown together.
        mIsRecurringTxnContainer.setVisibility(View.GONE);
        mRecurringSpendType.setText(Cluster.ClusterRecursion.getRecursionType(mCycle)+" recurring spend");
        mRecurringTxnContainer.setVisibility(View.VISIBLE);
        mRecurringTxnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // request code for the recurring spends list
                startActivityForResult(launchRecurringSpendIntent(), 4448);
            }
        });
    }

    private Intent launchRecurringSpendIntent(){
        Calendar c = Calendar.getInstance();
        // The list starts at the beginning of the month that holds the transaction date.
        c.setTimeInMillis(txn.getTxnDate().getTime());
        Util.DateTimeUtil.setTimeToBeginningOfMonth(c);
        return MerchantTxnListActivity.launchIntent(this,c.getTimeInMillis(),-1l,txn.getPlaceNameOrPos());
    }

    private void showIsRecurringTxns(){
        // A cycle with no recursion type leaves the prompt and its click handler untouched.
        if(Cluster.ClusterRecursion.getRecursionType(mCycle) == null){
            return;
        }
        mIsRecurringSpendType.setText("Is this a "+Cluster.ClusterRecursion.getRecursionType(mCycle)+" recurring spend ?");
        mIsRecurringTxnContainer.setVisibility(View.VISIBLE);
        mIsRecurringTxnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecurringTxnSpinner.setVisibility(View.VISIBLE);
                // Resets to the first entry before opening, so each tap starts from the same
                // choice.
                mRecurringTxnSpinner.setSelection(0);
                mRecurringTxnSpinner.performClick();
            }
        });
    }

    private void updateRecurringTxns(final int txnRecursionFlag){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CountryLetterDialogStyle);

        builder.setPositiveButton(getString(R.string.continuelabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The flag is written only on "continue". Cancel has no listener and only closes
                // the dialog.
                setRecursionFlag(mRecurringAccountUUID,txnRecursionFlag);
                mIsRecurringTxnContainer.setVisibility(View.GONE);
            }
        }).setTitle(getString(R.string.updatelabel)).
                setNegativeButton(getString(R.string.cancel), null).setMessage(R.string.recurring_spend_update_dialog);
        builder.show();

    }


}
