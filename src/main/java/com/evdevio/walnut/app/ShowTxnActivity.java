package com.evdevio.walnut.app;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanSpendsLayout;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.evdevio.walnut.app.views.CategoryView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.wefika.flowlayout.FlowLayout;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

/**
 * Screen for viewing and editing one transaction: category, tags, note, photo, place and split. It
 * also acts as the merchant search, map and connection callback target.
 */
public class ShowTxnActivity extends AppCompatActivity implements
        DialogInterface.OnCancelListener,
        HybridMerchantSearch.WalnutSearchCallbacks,
        OnMapReadyCallback, WalnutApp.WalnutConnectionCallbacks {
    private static final String TAG;

    private View mBillPaymentContainer;
    private TextView mBillPaymentText;
    private ImageButton mBillPaymentCancel;

    private ImageButton mAddTagBtn;
    private ImageButton mCancelTagBtn;
    private ImageButton mSaveTagBtn;
    private ImageButton mTagExpandBtn;
    private ImageView mASTVPhotoRemove;
    private LinearLayout mTagContainer;
    private LinearLayout mTagTextContainer;
    private LinearLayout mPhotoContainer;
    private FlowLayout mTagOptionsContainer;
    private TextView mASTVTagTV;
    private TextView mAddPhotoTV;
    private TextView mDownloadPhotoTV;
    private EditText mNewTagET;
    private RelativeLayout mAddNewTagLL;
    private ProgressBar mDownloadPhotoProgress;
    private Spinner mGallerySpinner;

    private LocalBroadcastManager localBroadcastManager;

    private DBHelper mDBHelper;
    private SharedPreferences sp;
    public CompositeDisposable mDisposable;
    private Resources mResources;
    private Snackbar mSnackbar;
    private AlertDialog mEditDialog;
    private AlertDialog mIntroDialog;
    private FrameLayout mNotAnExpenseAccount;
    private ImageView mNotAnExpenseCross;
    private ImageView mNotExpenseCrossIcon;
    private ImageView mAccountIcon;
    private ImageButton mNewCategoryCancel;
    private ImageButton mNewCategorySave;
    private TextView mShowSmsTV;
    private TextView mRecurringSpendType;
    private Spinner mRecurringTxnSpinner;
    private TextView mIsRecurringSpendType;
    private LinearLayout mRecurringTxnContainer;
    private LinearLayout mIsRecurringTxnContainer;
    private Account mRecurringAccount;
    private String mRecurringAccountUUID;
    /**
     * Tapping the tag summary text swaps it for the editable tag container.
     */
    private View.OnClickListener mTagTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mTagTextContainer.setVisibility(View.GONE);
            mTagContainer.setVisibility(View.VISIBLE);
        }
    };


    Transaction txn = null;
    private FlowLayout mCategoryContainer;
    private TextView mCatName;
    private ProgressBar mCatPB;
    private TextView mAmountTV;
    private TextView mCurrencyAmountTV;
    private TextView mDateTV;
    private TextView mAccountDetailsTV;
    private TextView mSmsTV;
    private ImageView mTypeIV;
    private FloatingActionButton mSplitFab;
    private ImageView mExpenseIcon;
    private TextView mExpenseTV;
    private TextView mExpenseSubTV;
    private EditText mNoteET;
    private TextView mPosTV;
    private TextView mMapVicinity;
    private TextView mPosContTV;
    private EditText mPosNameET;

    private MapView mMapView;
    private LinearLayout mMapContainer;
    private LinearLayout mPosVisitContainer;
    private ImageView mVisitCrown;
    private ImageView mVisitDetails;

    private ImageView mSharePosIV;
    private ImageView mPhoto;
    private ImageView mSelected;

    private TextView mVisitAmountTV;
    private TextView totalAmountTv;

    private EditText amountET;
    private EditText amtConversionRate;
    private LinearLayout txnDateTimeContainerLL;
    private SwitchCompat mExpenseSC;

    private Button doneBtn;
    private Button cancelBtn;
    private TextInputLayout amountTIL;

    EditText txnDateTimeET;
    Calendar txnCal;
    private InputMethodManager mInputMethodManager;
    private LayoutInflater mInflater;
    private LoanApplication mLoanApplication;

    private LinearLayout mSelector;
    private int mNewCatColor;

    private LinearLayout mPrimeContainer;
    private TextView mPrimeMessage;

    LinearLayout mRootView;
    private LinearLayout mNoteContainer;
    private LinearLayout mSpendsLL;
    private LinearLayout mSplitContainer;
    private LinearLayout mSplitFabContainer;
    private LinearLayout mCategorySuperContainer;
    private LinearLayout mTopConatiner;
    private ImageButton mSplitCancel;
    private GoogleMap mMap;
    private CategoryView.CategoryHolder mNewCategoryHolder;
    private Location mLocation;
    private String mVicinity = null;
    private String mOriginalePlaceName;
    private LoanSpendsLayout mLoanSpendsLayout = null;
    /**
     * autoCategorizing marks a category selection made by code rather than by a user tap.
     */
    boolean catFound = false, autoCategorizing = false;
    private Intent mReturnIntent;
    private String mAction;
    private String mName;
    private String mPhonenumber;
    private String mCategory;
    private String mTxnOriginalCategory;
    private int mCycle;
    private Otp mOtp;
    private Random mRandom;
    private float mSpamThreshold;
    private boolean mShowSms;
    private ArrayList<Tag> mTags;
    private ArrayList<Tag> mSelectedTag;
    private EditText mNewCategoryET;
    private boolean isTxnOnline = false;
    private TextView mSplitGroupName;
    private FrameLayout mSplitFabParentContainer;
    private Group mSplitGroup;
    private HybridMerchantSearch merchantSearch;
    private WalnutCheckin walnutCheckin;
    private LinearLayout mSmsContainer;
    private boolean isStopped;
    private int mDialogCount;

    private int similarTxnCount = 0;
    private long firstSimilarTxnDate = 0L;
    private double similarTxnAmount = 0.0;
    /**
     * Set by every user edit, together with the done icon on the home button.
     */
    private boolean saveTxn = false;

    private boolean mDownloadInProgress = false;
    private File mPhotoFile;
    private Statement mLinkedBill = null;
    String GA_Origin = null;
    private boolean mGalleryCliked = true;
    private boolean mRecurringTxnSpinnerClicked = true;
    private boolean mShowCheckinDialog = true;
    private boolean mDoTxnCheckinLater = false;

    private TextView.OnEditorActionListener mNewCategoryEditorActionListener;
    private TextView.OnEditorActionListener mNewTagEditorActionListener;

    private View.OnClickListener mNewCatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The edit field's Boolean tag records whether the new-category row is shown, with
            // null meaning hidden. Each click flips it.
            Boolean enabled = (Boolean) mNewCategoryET.getTag();
            if(enabled != null && enabled == true){
                mNewCategoryET.setTag(false);
                mNewCategoryET.setVisibility(View.GONE);
                mNewCategorySave.setVisibility(View.GONE);
                mNewCategoryCancel.setVisibility(View.GONE);
            }else{
                mNewCategoryET.setTag(true);
                mNewCategoryET.setVisibility(View.VISIBLE);
                mNewCategorySave.setVisibility(View.VISIBLE);
                mNewCategoryCancel.setVisibility(View.VISIBLE);
                // Focus is requested before showSoftInput, which targets the focused view.
                mNewCategoryET.requestFocus();
                mInputMethodManager.showSoftInput(mNewCategoryET, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };
    private View.OnClickListener mCategoryClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            LinearLayout layout = (LinearLayout) view;
            // Each category view carries its CategoryHolder under the R.id.category_image1 tag
            // key. A view without it would fail here.
            CategoryView.CategoryHolder categoryHolder = (CategoryView.CategoryHolder) layout.getTag(R.id.category_image1);
            mCategory = categoryHolder.categoryInfo.getCategory();
            mCatName.setText(categoryHolder.categoryInfo.getCategoryName());

            // The previously selected category shows the filled icon. Put its ring back before the
            // new one is filled, so only one looks selected.
            if(mSelector != null){
                CategoryView.CategoryHolder selectorCategoryHolder=
                        (CategoryView.CategoryHolder)mSelector.getTag(R.id.category_image1);
                selectorCategoryHolder.categoryIcon.setImageDrawable(
                        selectorCategoryHolder.categoryInfo.getDrawableRing(ShowTxnActivity.this));
            }

            // Only a change from the category stored on the transaction counts as an edit.
            // Re-selecting the same category leaves saveTxn untouched.
            if(!TextUtils.equals(txn.getTxnCategories(), mCategory)) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_done);
                saveTxn = true;
                // While autoCategorizing is set, the selection came from code rather than the
                // user, so no user-set stats hit is sent.
                if(!autoCategorizing)
                    WalnutApp.getInstance().sendAppStatsHit("CategoryUserSetAdded", "Activity", 0L);
            }

            // The flag is cleared on every click, so it exempts only the one programmatic
            // selection that set it.
            autoCategorizing = false;
            mSelector = layout;
            categoryHolder.categoryIcon.setImageDrawable(categoryHolder.categoryInfo
                    .getDrawableFilled(ShowTxnActivity.this));
            mSelected.setImageDrawable(categoryHolder.categoryInfo
                    .getNewDrawableFilled(ShowTxnActivity.this));
            mCategorySuperContainer.setVisibility(View.GONE);
        }
    };

    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A general update reloads the transaction data. Loan application and draw-down
            // updates only refresh the prime container.
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                Log.d(TAG, "mWalnutReceiver : walnut.app.WALNUT_UPDATE");
                onNewDataAvailable(null);
            } else if(TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_APPLICATION") ||
                    TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN") ){
                setupPrimeContainer();
            }
        }
    };

    View.OnClickListener mTagExpandListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Boolean clicked = (Boolean) view.getTag();
            // The options are cleared first so refreshTagOptionContainer always rebuilds from an
            // empty container.
            mTagOptionsContainer.removeAllViews();

            // The button's Boolean tag holds the expand state, with null treated as false. Each
            // click flips it and refreshes with the opposite of the new value.
            if(clicked != null && clicked){
                view.setTag(false);
                refreshTagOptionContainer(true);
            }else{
                view.setTag(true);
                refreshTagOptionContainer(false);
            }

            expandAnimate(mTagExpandBtn);
        }
    };

    private View.OnClickListener mTagOptionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView textView = (TextView) view;
            Tag tag = (Tag) textView.getTag();
            boolean isRed = false;
            // Selection is decided by comparing tag text, not object identity.
            for(Tag selectedTag : mSelectedTag){
                if(TextUtils.equals(selectedTag.getTag(), tag.getTag())){
                    isRed = true;
                    break;
                }
            }

            // A selected tag is deselected and shown unhighlighted; an unselected one is added and
            // shown in red.
            if(isRed){
                textView.setBackgroundResource(R.drawable.white_border_rectangle);
                textView.setTextColor(getResources().getColor(R.color.lighter_text_color));
                mSelectedTag.remove(tag);
            }else{
                textView.setBackgroundResource(R.drawable.red_rectangle);
                textView.setTextColor(getResources().getColor(R.color.white_color));
                mSelectedTag.add(tag);
            }

            // Any tag toggle marks the transaction dirty and swaps the home indicator to the done
            // icon.
            if(getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_done);
            saveTxn = true;
        }
    };

    private View.OnLongClickListener mCategoryDeleteClickListener = new View.OnLongClickListener(){

        @Override
        public boolean onLongClick(final View view) {
            // The view tag holds the category key. Views without one, and non-custom categories,
            // get no dialog, but the long press is still consumed.
            final String category = (String) view.getTag();
            if(category != null){
                CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(ShowTxnActivity.this, category);
                if(categoryInfo.isCustomCategory()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShowTxnActivity.this, R.style.AlertDialogTheme);
                    builder.setMessage(getString(R.string.delete_user_category, category));
                    builder.setPositiveButton(getString(R.string.ok) ,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // If the deleted category is the current choice, fall back to "other".
                            // Clearing mSelector keeps the next selection from restyling the
                            // removed view.
                            if(mCategory != null &&
                                    TextUtils.equals(mCategory, category)){
                                mSelected.setImageDrawable(
                                        WalnutResourceFactory.getCategoryDrawableFilled(ShowTxnActivity.this,
                                                "other"));
                                txn.setTxnCategories("other");
                                mCatName.setText("Unknown");
                                mCategory = "other";
                                mSelector = null;
                            }

                            mCategoryContainer.removeView(view);
                            WalnutApp walnutApp = WalnutApp.getInstance();
                            // Deletion goes through the full category map. The key is removed and
                            // the remainder saved back as the custom category set.
                            HashMap<String, CategoryInfo> categoryInfoHashMap =
                                    walnutApp.loadAllCategories();
                            categoryInfoHashMap.remove(category);
                            walnutApp.saveCustomCategoriesFromPref(categoryInfoHashMap);
                            walnutApp.sendAppStatsHit("CategoryAdded", category, -1L);

                            // Transactions stored with this category are updated in the database
                            // too, not just this screen.
                            mDBHelper.updateTransactionCategoryDeleted(category);

                            if(getSupportActionBar() != null)
                                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_done);
                            saveTxn = true;
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
            return true;
        }
    };

    private View.OnLongClickListener mTagDeleteClickListener = new View.OnLongClickListener(){

        @Override
        public boolean onLongClick(View view) {
            final Tag tag = (Tag) view.getTag();
            // The "Online" tag cannot be deleted
            if(!TextUtils.isEmpty(tag.getTag()) && TextUtils.equals(tag.getTag(), "Online")){
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ShowTxnActivity.this, R.style.AlertDialogTheme);
            builder.setMessage(getString(R.string.delete_user_tag, "#" + tag.getTag()));
            builder.setPositiveButton(getString(R.string.ok) ,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if(getSupportActionBar() != null)
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_done);
                    saveTxn = true;
                    // The result intent is marked ReloadData because a deleted tag is gone from
                    // the database, not only from this transaction.
                    mReturnIntent.setAction("ReloadData");

                    // The expand state is read before the container is rebuilt, so the rebuild
                    // below can restore the same view.
                    Boolean clicked = (Boolean) mTagExpandBtn.getTag();
                    mDBHelper.deleteTag(tag.getTag());
                    mTags.remove(tag);
                    // The expand button appears only with more than 7 tags. With 7 or fewer it is
                    // hidden, and a collapsed state is reset to false with its animation cleared.
                    if(mTags.size() > 7)
                        mTagExpandBtn.setVisibility(View.VISIBLE);
                    else{
                        mTagExpandBtn.setVisibility(View.INVISIBLE);
                        if(!(clicked != null && clicked)){
                            mTagExpandBtn.setTag(false);
                            mTagExpandBtn.clearAnimation();
                        }
                    }
                    mTagOptionsContainer.removeAllViews();

                    Tag deleteTag = null;
                    // Selected tags are matched by tag text, skipping null entries, because the
                    // selected list may hold a different Tag object with the same text.
                    for(Tag selectedTag : mSelectedTag){
                        if(selectedTag != null &&
                                TextUtils.equals(selectedTag.getTag(),
                                        tag.getTag())){
                            deleteTag = selectedTag;
                            break;
                        }
                    }

                    if(deleteTag != null)
                        mSelectedTag.remove(deleteTag);

                    // Same mapping as mTagExpandListener: a true tag refreshes with false, and a
                    // false or null tag with true.
                    if(clicked != null && clicked) {
                        refreshTagOptionContainer(false);
                    }else {
                        refreshTagOptionContainer(true);
                    }

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            // Returning false leaves the long press unconsumed, so Android also delivers the
            // view's regular click on release, unlike the category long press, which returns true.
            return false;
        }
    };

}
