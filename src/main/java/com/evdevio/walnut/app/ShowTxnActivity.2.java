package com.evdevio.walnut.app;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Shows one transaction, its split state and any linked bill payment.
 */
public class ShowTxnActivity extends AppCompatActivity
        implements DialogInterface.OnCancelListener, WalnutApp.WalnutConnectionCallbacks,
        HybridMerchantSearch.WalnutSearchCallbacks, OnMapReadyCallback {
    private static final String TAG = "ShowTxnActivity";

    LinearLayout mRootView;
    private LinearLayout mSplitContainer;
    private LinearLayout mSplitFabContainer;
    private SwitchCompat mExpenseSC;

    private DBHelper mDBHelper;
    Transaction txn = null;
    private boolean saveTxn = false;
    private Intent mReturnIntent;

    private View mBillPaymentContainer;
    private Statement mLinkedBill = null;
    private Group mSplitGroup;
    private Snackbar mSnackbar;

    /**
     * Split deletion always asks for confirmation first. Cancel just closes the dialog.
     */
    View.OnClickListener mDeleteSplitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.d(TAG, "Trying to delete " + txn);

            // Needs mSplitGroup to be set before the click. The name fills both placeholders of
            // the confirm message.
            String groupName = mSplitGroup.getFormattedGroupName(ShowTxnActivity.this);
            AlertDialog.Builder builder = new AlertDialog.Builder(ShowTxnActivity.this, R.style.MyAlertDialogStyle);
            builder.setMessage(getString(R.string.delete_split_confirm, groupName, groupName));
            builder.setPositiveButton(getString(R.string.user_action_delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {

                            SplitApi.OnCompleteListenerHelper delSplitCB = new SplitApi.OnCompleteListenerHelper() {
                                @Override
                                public void OnComplete(int resultCode, Bundle intentExtras) {
                                    boolean showDelSplitFailed = false;
                                    // Clears the indefinite "Deleting Split..." snackbar before
                                    // either outcome is shown.
                                    if(mSnackbar != null && mSnackbar.isShown()) {
                                        mSnackbar.dismiss();
                                    }
                                    if(resultCode == 0) {
                                        mSplitContainer.setVisibility(View.GONE);
                                        // Only the flags are re-read from the database, so other
                                        // in-memory edits to txn are kept.
                                        txn.setFlags(mDBHelper.getTransaction(txn.get_id()).getFlags());
                                        if (getSupportActionBar() != null) {
                                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                                        }
                                        // Marks the transaction for saving and tags the return
                                        // intent with "ReloadData".
                                        saveTxn = true;
                                        mReturnIntent.setAction("ReloadData");
                                        // Same visibility rule as the keyboard listener, applied
                                        // now that the transaction is no longer split.
                                        mSplitFabContainer.setVisibility(
                                                (mExpenseSC.isChecked()
                                                        || txn.getTxnType() == 7)
                                                        ? View.VISIBLE : View.GONE);
                                        animateFab(mExpenseSC.isChecked());
                                    } else {
                                        SplitTransaction splitTxn = mDBHelper.getSplitTransactionsByTxnID(txn.get_id());
                                        // When the server delete fails, the split is removed
                                        // locally only if its type is 13 or 8 and its updated-on
                                        // time is 0. Any other case, or no split row at all,
                                        // reports failure and leaves the split in place.
                                        if(splitTxn == null
                                                || (splitTxn.getType() != 13
                                                && splitTxn.getType() != 8)
                                                || splitTxn.getUpdatedOnDate().getTime() != 0L) {
                                            showDelSplitFailed = true;
                                        } else {
                                            txn.setIsTxnSplit(false);
                                            mDBHelper.updateTransactionDetails(txn);
                                            mDBHelper.deleteSplitTransactionByUUID(splitTxn.getUUID());
                                            mSplitContainer.setVisibility(View.GONE);
                                            txn.setFlags(mDBHelper.getTransaction(txn.get_id()).getFlags());
                                            if (getSupportActionBar() != null) {
                                                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                                            }
                                            saveTxn = true;
                                            mReturnIntent.setAction("ReloadData");
                                            mSplitFabContainer.setVisibility(
                                                    (mExpenseSC.isChecked()
                                                            || txn.getTxnType() == 7)
                                                            ? View.VISIBLE : View.GONE);
                                            animateFab(mExpenseSC.isChecked());

                                        }
                                        if(showDelSplitFailed) {
                                            Snackbar.make(mSplitContainer,
                                                    "Split delete failed",
                                                    Snackbar.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                }
                            };

                            // The delete runs asynchronously. The indefinite snackbar stays up
                            // until delSplitCB dismisses it.
                            SplitApi.deleteSplitTransaction(ShowTxnActivity.this, txn, delSplitCB);
                            mSnackbar = Snackbar.make(mSplitContainer,
                                    "Deleting Split...",
                                    Snackbar.LENGTH_INDEFINITE);
                            mSnackbar.show();

                            // The dialog closes right after the request starts, without waiting
                            // for the result.
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(getString(R.string.button_text_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    };
    private View.OnClickListener mCancelBillPaymentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Unlinks the bill by clearing its transaction UUID, saves that, then hides the bill
            // row. Does nothing when no bill is linked.
            if (mLinkedBill != null) {
                mLinkedBill.setTxnUUID(null);

                mDBHelper.updateStatementPaymentDateTxnAmountAndFlags(mLinkedBill);
                mLinkedBill = null;
                mBillPaymentContainer.setVisibility(View.GONE);
            }
        }
    };
    private View.OnClickListener mBillPaymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mLinkedBill != null) {
                Intent stmtIntent = new Intent(ShowTxnActivity.this, BillReviewActivity.class);
                // BillReviewActivity is opened at the bill's due date in epoch milliseconds, under
                // request code 4455.
                stmtIntent.putExtra("startPoint", mLinkedBill.getDueDate().getTime());
                stmtIntent.putExtra("accountID", mLinkedBill.getAccountId());
                startActivityForResult(stmtIntent, 4455);
            }
        }
    };

    private View.OnClickListener mPrimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The most recent loan application and this transaction's UUID are handed to LOCUtil,
            // and the click is logged as a stats hit.
            LoanApplication locApplication = WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();
            LOCUtil.triggerPrime(ShowTxnActivity.this,
                    locApplication, txn.getUUID(), null, TAG);
            WalnutApp.getInstance().sendAppStatsHit("LOCGetEmiOptionClicked", "TxnDetails", 0L);
        }
    };
    boolean test = false;

    // Hides the split FAB while the soft keyboard takes up the screen
    private ViewTreeObserver.OnGlobalLayoutListener mViewTree =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        // One Rect is reused on every layout pass.
        Rect r = new Rect();
                @Override
                public void onGlobalLayout() {
                    mRootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = mRootView.getRootView().getHeight();
                    // Space hidden from the window, net of the action bar. For example, a 1920
                    // screen with an 1000-tall visible frame and a 168 action bar gives 752.
                    // Anything above 100 hides the split FAB.
                    int heightDiff = screenHeight - (r.bottom - r.top) - getSupportActionBar().getHeight();
                    if (heightDiff > 100) {
                        mSplitFabContainer.setVisibility(View.GONE);
                    } else {
                        // The FAB comes back only for a transaction that is not yet split and is
                        // either marked as an expense or has type 7.
                        if((mExpenseSC.isChecked()
                                || txn.getTxnType() == 7) && !txn.isTxnSplit()) {
                            // Re-shown 100 ms later rather than in the same layout pass.
                            mSplitFabContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mSplitFabContainer.setVisibility(View.VISIBLE);
                                }
                            }, 100L);
                        }
                    }
                }
            };
    View.OnClickListener mEditDateTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
    protected RequestPermissionResultListener mPermissionResultListener = null;

    /**
     * Builds the intent that opens this screen, with the transaction id stored under "StaTxnId".
     */
    public static final Intent launchIntent(Context context, long txnId) {
        Intent intent = new Intent(context, ShowTxnActivity.class);
        intent.putExtra("StaTxnId", txnId);
        return intent;
    }
}
