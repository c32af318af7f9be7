package com.evdevio.walnut.app;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.ImageApi;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.StoragePermissionModel;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * Screen for one transaction. It shows the amount, account, place, SMS, photo, tags, category,
 * note, expense switch, split and linked bill or payment, and lets the user edit most of them. An
 * edit raises saveTxn so the change can be stored later.
 */
public class ShowTxnActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, WalnutApp.WalnutConnectionCallbacks,
        HybridMerchantSearch.WalnutSearchCallbacks, OnMapReadyCallback {

    private static final String TAG;

    private DBHelper mDBHelper;

    private ImageView mTypeIV, mPhoto, mASTVPhotoRemove, mSelected, mNotAnExpenseCross, mAccountIcon, mNotExpenseCrossIcon, mExpenseIcon, mVisitCrown;
    private ImageView mVisitDetails, mSharePosIV;

    private LinearLayout mNoteContainer, mCategorySuperContainer;
    private FlowLayout mCategoryContainer;
    private LinearLayout mPhotoContainer, mPosVisitContainer;

    private TextView mDateTV, mPosTV, mPosContTV, mVisitAmountTV;

    /** Views relevant to category */
    private TextView mCatName;

    /** Views relevant to Note */
    private EditText mNoteET;

    private ProgressBar mDownloadPhotoProgress;
    private TextView mSmsTV, mAccountDetailsTV, mAmountTV, mExpenseTV, mExpenseSubTV, mDownloadPhotoTV, mAddPhotoTV, mCurrencyAmountTV;

    private LinearLayout mSmsContainer, mSplitContainer;

    private TextView mSplitGroupName;
    private FloatingActionButton mSplitFab;
    private LinearLayout mSplitFabContainer;

    private boolean mDownloadInProgress = false;
    private ImageButton mCancelTagBtn, mSplitCancel;
    private ImageButton mSaveTagBtn;
    private ImageButton mTagExpandBtn;
    private ImageButton mAddTagBtn;
    private LinearLayout mTagContainer;
    private LinearLayout mTagTextContainer;
    private TextView mASTVTagTV;
    private Group mSplitGroup;
    private ArrayList<Tag> mSelectedTag;
    private RelativeLayout mAddNewTagLL;
    private FrameLayout mNotAnExpenseAccount;
    private FlowLayout mTagOptionsContainer;
    private EditText mNewTagET;
    private TextView.OnEditorActionListener mNewTagEditorActionListener;
    private InputMethodManager mInputMethodManager;
    private ArrayList<Tag> mTags;

    private EditText mNewCategoryET;
    private ImageButton mNewCategorySave, mNewCategoryCancel;
    private SwitchCompat mExpenseSC;
    private TextView.OnEditorActionListener mNewCategoryEditorActionListener;
    private View mBillPaymentContainer;
    private TextView mBillPaymentText;
    private FrameLayout mSplitFabParentContainer;


    private File mPhotoFile;
    private Spinner mGallerySpinner;

    private LocalBroadcastManager localBroadcastManager;


    Transaction txn = null;
    private int similarTxnCount = 0;
    private double similarTxnAmount = 0;

    private boolean saveTxn = false;
    boolean catFound = false;

    boolean autoCategorizing = false;
    private boolean isTxnOnline = false;

    private String mAction;
    private float mSpamThreshold;
    private int mDialogCount;

    private Statement mLinkedBill = null;

    /* GA Tracking */
    String GA_Origin = null;

    private AlertDialog mEditDialog;

    private Resources mResources;

    private boolean mShowCheckinDialog = true;

    private SharedPreferences sp;

    /**
     * Tapping the tag placeholder text swaps it for the full tag editor. Nothing else changes
     * until a tag is actually added.
     */
    private View.OnClickListener mTagTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mTagTextContainer.setVisibility(View.GONE);
            mTagContainer.setVisibility(View.VISIBLE);
        }
    };
    protected RequestPermissionResultListener mPermissionResultListener = null;

    /**
     * Fills every section from txn. txn, mDBHelper, mSelectedTag, sp, mResources and the views
     * used here must already be set. mSelectedTag is a field that outlives this call, so tags are
     * only added to it when not already present.
     */
    public void setupView() {

        if (txn.hasPos()) {
            String contText;

            // A count of 1 reads "1st visit" and any other count reads "N visits", so 0 reads "0
            // visits".
            if (similarTxnCount == 1)
                contText = "1st visit";
            else
                contText = similarTxnCount + " visits";

            // Crown tiers: exactly 1 is silver, 2 to 5 bronze, 6 to 10 gold, above 10 diamond. A
            // count of 0 or below also lands in bronze.
            if (similarTxnCount == 1)
                mVisitCrown.setImageResource(R.drawable.shape_silver);
            else if (similarTxnCount <= 5)
                mVisitCrown.setImageResource(R.drawable.shape_bronze);
            else if (similarTxnCount <= 10)
                mVisitCrown.setImageResource(R.drawable.shape_gold);
            else
                mVisitCrown.setImageResource(R.drawable.shape_diamond);

            mPosContTV.setText(contText);

            mVisitAmountTV.setText("Total " + WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat().format(similarTxnAmount));

            mVisitDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The month passed on is the current month in English short form, for example
                    // "Mar", not the month of this transaction.
                    Calendar calendar = Calendar.getInstance();
                    String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                    Intent intent = MerchantTxnListActivity.launchIntent(ShowTxnActivity.this, -1, 0L, -1L, month, getPlaceName().trim());
                    startActivityForResult(intent, 4529);
                }
            });

            mPosContTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mVisitDetails.callOnClick();
                }
            });
            mSharePosIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
            // For type 7 the visit section is hidden only when the matching cached account also
            // has type 7. If no cached account matches the id, it stays as laid out.
            if (txn.getTxnType() == 7) {
                Account mAccount = null;
                for (Account acc : WalnutApp.getInstance().getAccounts()) {
                    if (acc.get_id() == txn.getAccountId()) {
                        mAccount = acc;
                        break;
                    }
                }
                if (mAccount != null) {
                    if (mAccount.getType() == 7) {
                        mPosVisitContainer.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The crown goes with the visit section, whether that section was hidden just above or
        // already hidden before this call.
        if (mPosVisitContainer.getVisibility() == View.GONE) {
            mVisitCrown.setVisibility(View.GONE);
        }

        Calendar txnCal = Calendar.getInstance();
        txnCal.setTime(txn.getTxnDate());
        String txnDate = Util.DateTimeUtil.getTxnFormattedDate(txnCal);
        mDateTV.setText(txnDate);

        if (txn.isExpenseAccount()) {
            mNotAnExpenseCross.setVisibility(View.GONE);

        } else {
            Drawable crossDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_close_circle));
            DrawableCompat.setTint(crossDrawable.mutate(), getResources().getColor(R.color.walnut_red_500));
            mNotAnExpenseCross.setImageDrawable(crossDrawable);
            mNotAnExpenseCross.setVisibility(View.VISIBLE);
        }

        mAmountTV.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(txn.getAmount()));
        if (txn.isForeignCurrencyTxn() && !TextUtils.isEmpty(txn.getCurrencySymbol())) {
            // Always two decimals, for example 12.5 becomes "12.50".
            DecimalFormat df = new DecimalFormat("0.00");
            mCurrencyAmountTV.setText(txn.getCurrencySymbol() + " " + df.format(txn.getCurrencyAmount()));
            mCurrencyAmountTV.setVisibility(View.VISIBLE);
        } else {
            mCurrencyAmountTV.setVisibility(View.GONE);
        }

        SpannableString ss;
        String accountNameNo;
        if(txn.getCategory()!=null) {
            // The display name falls back to the category text when empty. The PAN is appended
            // unless it is "unknown" or "messages", in any case.
            if (TextUtils.isEmpty(txn.getAccountDisplayName())) {
                accountNameNo = txn.getCategory();
            } else
                accountNameNo = txn.getAccountDisplayName();

            if (!"unknown".equalsIgnoreCase(txn.getPanNo()) && !"messages".equalsIgnoreCase(txn.getPanNo())) {
                ss = new SpannableString(accountNameNo.toUpperCase() + " " + txn.getPanNo().toUpperCase());
            } else {
                ss = new SpannableString(accountNameNo.toUpperCase());
            }

            // The underline is added only in this branch. Without a category the PAN alone is
            // shown as plain text, so getPanNo must not be null there.
            mAccountDetailsTV.setPaintFlags(mAccountDetailsTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mAccountDetailsTV.setText(ss);
        }else {
            accountNameNo = txn.getPanNo().toUpperCase();
            mAccountDetailsTV.setText(accountNameNo);
        }

        // The account must exist, because getType is called on it without a check.
        Account account = mDBHelper.getAccountById(txn.getAccountId(),false);

        Integer bankIconResId = Util.getBankIconFromName(txn.getAccountName().trim().toUpperCase(),account.getType());

        // With no bank icon the generic account image is used with its own not-expense overlay. A
        // bank icon gets 2dp padding and the other overlay.
        if (bankIconResId == null) {
            int accountResId = Account.getResourceId(account);
            mAccountIcon.setImageResource(accountResId);
            if (!txn.isExpenseAccount())
                mNotExpenseCrossIcon.setVisibility(View.VISIBLE);
        } else {
            int imgPadding = (int) Util.dpToPx(this, 2);
            mAccountIcon.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
            mAccountIcon.setImageResource(bankIconResId);
            if (!txn.isExpenseAccount())
                mNotAnExpenseAccount.setVisibility(View.VISIBLE);
        }

        // The initial value stays in effect for type 18, since that case does not assign
        // txnTypeRes. Images set on mTypeIV inside the cases are replaced by the tinted drawable
        // built from txnTypeRes after the switch.
        int txnTypeRes = 2131231233;
        switch (txn.getTxnType()) {
            case 7:
            case 14:
                txnTypeRes = 2131231017;
                break;

            case 10:
                txnTypeRes = 2131231022;
                mTypeIV.setImageResource(2131231022);
                break;

            case 18:
                mTypeIV.setImageResource(2131231233);
                break;

            case 1:
            case 2:
            case 3:
            case 15:
                txnTypeRes = 2131231014;
                break;

            case 16:
                txnTypeRes = 2131231129;
                mTypeIV.setImageResource(2131231129);
                break;

            default:
                txnTypeRes = 2131231029;
                mTypeIV.setImageResource(2131231029);
                break;
        }

        // mutate keeps the tint on this drawable instance instead of the shared resource state.
        Drawable typeDrawable = DrawableCompat.wrap(getResources().getDrawable(txnTypeRes));
        DrawableCompat.setTint(typeDrawable.mutate(), getResources().getColor(R.color.md_grey_50));
        mTypeIV.setImageDrawable(typeDrawable);

        mTags = mDBHelper.getAllTags();
        String txnTagString = txn.getTxnTags();
        Tag txnTag;
        if (txnTagString != null) {
            // Tags are one comma-separated string. Names are matched exactly against all stored
            // tags, and names with no stored tag are dropped.
            String[] txnTagStringArr = txnTagString.split(",");
            for (String tString : txnTagStringArr) {
                txnTag = null;
                for (Tag t: mTags) {
                    if (TextUtils.equals(t.getTag(), tString)) {
                        txnTag = t;
                        break;
                    }
                }
                if (txnTag != null) {
                    if (TextUtils.equals(txnTag.getTag(),
                            getResources().getString(R.string.tag_online))){
                        isTxnOnline = true;
                    }
                    boolean found = false;
                    // A case-insensitive check keeps a repeated call from adding the same tag
                    // twice.
                    for (Tag st :
                            mSelectedTag) {
                        if (st.getTag().equalsIgnoreCase( txnTag.getTag())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        mSelectedTag.add(txnTag);
                }
            }
        }
        mTagTextContainer = (LinearLayout)findViewById(R.id.ll_txt_tag);
        mTagContainer = (LinearLayout)findViewById(R.id.ll_tags);
        // Only a null tag string shows the placeholder. An empty string still opens the tag
        // editor.
        if(txnTagString == null){
            mTagTextContainer.setVisibility(View.VISIBLE);
            mTagContainer.setVisibility(View.GONE);
            mASTVTagTV = (TextView) findViewById(R.id.tv_auto_txn_tag);
            mASTVTagTV.setOnClickListener(mTagTextClickListener);
        }else{
            mTagTextContainer.setVisibility(View.GONE);
            mTagContainer.setVisibility(View.VISIBLE);
        }
        mTagExpandBtn.setOnClickListener(mTagExpandListener);
        mAddTagBtn.setOnClickListener(view -> {
            // The add button slides 500px right here. Save and cancel slide it back 500px, so
            // every open must be matched by exactly one close or the button drifts.
            mAddTagBtn.animate().translationXBy(500).setDuration(300).start();
            mAddNewTagLL.setVisibility(View.VISIBLE);
            mNewTagET.requestFocus();
        });

        mTagOptionsContainer.removeAllViews();

        // The expand state lives in the button's view tag, and null counts as collapsed. More than
        // 7 tags is the point where expanding is offered, matching the 7 kept visible when a tag
        // is added.
        Boolean expandedTag = (Boolean)mTagExpandBtn.getTag();
        if (mTags.size() > 7) {
            mTagExpandBtn.setVisibility(View.VISIBLE);
        } else {
            mTagExpandBtn.setVisibility(View.INVISIBLE);
            if (expandedTag == null || !expandedTag) {
                mTagExpandBtn.setTag(false);
                mTagExpandBtn.clearAnimation();
            }
        }
        if (expandedTag != null && expandedTag) {
            refreshTagOptionContainer(false);
        } else {
            refreshTagOptionContainer(true);
        }

        mSaveTagBtn.setOnClickListener(view -> {
            mAddTagBtn.animate().translationXBy(-500).setDuration(300).start();
            String newTag = mNewTagET.getText().toString();
            mAddNewTagLL.setVisibility(View.GONE);
            mNewTagET.setText("");
            mNewTagET.clearFocus();
            // The view tag on mNewTagET marks whether tag entry is active: true when opened, false
            // on save or cancel.
            mNewTagET.setTag(false);
            mInputMethodManager.hideSoftInputFromWindow(mNewTagET.getApplicationWindowToken(), 0);
            boolean newTagAdded = false;
            if (!TextUtils.isEmpty(newTag)) {
                // Spaces and commas are removed because the tags are kept as one comma-separated
                // string. A comma inside a name would split it into two tags on the next load. For
                // example "#my tag," becomes "#mytag", then "mytag".
                newTag = newTag.replace(" ", "");
                newTag = newTag.replace(",", "");
                // Remove first "#"
                newTag = newTag.substring(1);

                if (!TextUtils.isEmpty(newTag)) {
                    boolean found = false;
                    for (Tag t :
                            mTags) {
                        // A name that already exists, in any case, is neither created nor
                        // selected. A new tag goes to the front of both the selected list and the
                        // full list.
                        if (t.getTag().equalsIgnoreCase(newTag)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        //create tag
                        Tag createNewTag = addNewUserTag(newTag);
                        mSelectedTag.add(0, createNewTag);
                        mTags.add(0, createNewTag);

                        // If Tags view is in partial state, we must keep it so after new Tag is added.
                        Boolean partial = (Boolean) mTagExpandBtn.getTag();

                        // The appear transition is enabled only for this one insert and turned off
                        // again once the view is added, so other changes to the container are not
                        // animated.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mTagOptionsContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_APPEARING);
                        } else {
                            mTagOptionsContainer.setLayoutTransition(new LayoutTransition());
                        }

                        // The 300ms delay matches the slide-back of the add button.
                        mTagOptionsContainer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addTagToView(mTagOptionsContainer, createNewTag,
                                        mTagOptionsClickListener, mTagDeleteClickListener, true);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_APPEARING);
                                } else {
                                    mTagOptionsContainer.setLayoutTransition(null);
                                }

                                // Not in partial state: drop the last tag so that only 7 stay shown
                                if (((partial == null) || !partial) && mTagOptionsContainer.getChildCount() > 7) {
                                    mTagOptionsContainer.removeViewAt(mTagOptionsContainer.getChildCount() - 1);
                                }
                            }
                        }, 300);

                        newTagAdded = true;
                    } // if (tag does not exist)
                }
            }
            if (mTags.size() > 7)
                mTagExpandBtn.setVisibility(View.VISIBLE);

            // Swapping the home indicator and setting saveTxn is how every edit on this screen
            // marks the transaction as changed.
            if (newTagAdded) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                saveTxn = true;
            }
        });

        mCancelTagBtn.setOnClickListener(view -> {
            mAddTagBtn.animate().translationXBy(-500).setDuration(300).start();
            mAddNewTagLL.setVisibility(View.GONE);
            mNewTagET.setText("");
            mNewTagET.clearFocus();
            mNewTagET.setTag(false);
            mInputMethodManager.hideSoftInputFromWindow(mNewTagET.getApplicationWindowToken(), 0);
        });
        View.OnClickListener NewTagListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNewTagET.requestFocus();
                mNewTagET.setTag(true);
                mInputMethodManager.showSoftInput(mNewTagET, InputMethodManager.SHOW_IMPLICIT);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                saveTxn = true;
            }
        };

        mNewTagET.clearFocus();
        mNewTagET.setOnClickListener(NewTagListener);
        mNewTagEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mSaveTagBtn.performClick();
                }
                return false;
            }
        };
        mNewTagET.setOnEditorActionListener(mNewTagEditorActionListener);
        mNewTagET.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence chrSeq, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence chrSeq, int start, int before, int count) {
                // Keeps the text starting with "#", which the save step relies on when it drops
                // the first character. Calling setText here fires this watcher again, but the new
                // text starts with "#", so it stops. The cursor is then moved to the end.
                if (!TextUtils.isEmpty(chrSeq)) {
                    if(!chrSeq.toString().startsWith("#") ){
                        mNewTagET.setText("#" + mNewTagET.getText());
                        mNewTagET.setSelection(mNewTagET.length());
                    }
                }
            }
        });

        // Just focusing the field counts as an edit and sets saveTxn, even if nothing is typed.
        mNewTagET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    NewTagListener.onClick(view);
                }
            }
        });

        // Only these types with a POS that is not a payment, or merchant transactions, get an
        // underlined, tappable place name.
        if (((txn.getTxnType() == 1) || (txn.getTxnType() == 2) ||
              (txn.getTxnType() == 18) || (txn.getTxnType() == 16))
                && ((txn.hasPos() && !txn.isTxnPayment()) || txn.isMerchantTxn())) {
            SpannableString placeSS = new SpannableString(Util.toCamelCase(getPlaceName()));
            // The span length comes from the raw place name, so the camel-cased text must be the
            // same length.
            placeSS.setSpan(new UnderlineSpan(), 0, getPlaceName().length(), 0);
            mPosTV.setText(placeSS);
            mPosTV.setOnClickListener(null);
            mPosTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the place always asks for the check-in dialog, whatever an earlier
                    // call left in the flag.
                    mShowCheckinDialog = true;
                    doTxnCheckin(txn, false);
                }
            });

        } else {
            mPosTV.setText(Util.toCamelCase(getPlaceName()));
        }

        if ((txn.getTxnType() == 1) || (txn.getTxnType() == 2) || (txn.getTxnType() == 7) ||
                (txn.getTxnType() == 4) || (txn.getTxnType() == 5) || (txn.getTxnType() == 9) ||
                (txn.getTxnType() == 6) || (txn.getTxnType() == 10) || (txn.getTxnType() == 13) ||
                (txn.getTxnType() == 14) || (txn.getTxnType() == 16) || (txn.getTxnType() == 18)) {
            String categories = txn.getTxnCategories();
            if((categories!=null) && (categories.isEmpty()==false)) {
                String[] catArray = categories.split(",", 0);
                for (String cat : catArray) {
                    // Merchant sync category is not shown
                    if (TextUtils.equals(cat, mResources.getString(R.string.merchant_sync_category))) {
                        continue;
                    }
                    CategoryInfo ciOri = WalnutResourceFactory.getCategoryInfo(this, cat);
                    // The first category with a matching chip in the container is applied by
                    // clicking that chip, with autoCategorizing raised, and ends the loop.
                    View cView = mCategoryContainer.findViewWithTag(cat);
                    if (cView != null) {
                        autoCategorizing = true;
                        mCategoryClickListener.onClick(cView);
                        mCategorySuperContainer.setVisibility(View.GONE);

                        catFound = true;
                        break;
                    }

                    // Without a chip, each remaining category overwrites the displayed one, so the
                    // last one wins.
                    showCategoryView();
                    mSelected.setImageDrawable(ciOri.getNewDrawableFilled(this));
                    mCatName.setText(ciOri.getCategoryName());

                    // A payment category on a type 7 transaction does no check-in. While the edit
                    // dialog is showing, or for the "NewReminder" action, the check-in is only
                    // marked for later.
                    if (!TextUtils.equals(cat, getResources().getString(R.string.category_name_payment)) || txn.getTxnType() != 7) {
                        // If the category is set
                        if ((mEditDialog != null && mEditDialog.isShowing()) || TextUtils.equals(mAction, "NewReminder"))
                            mShowCheckinDialog = true;
                        else {
                            doTxnCheckin(txn, mShowCheckinDialog);
                        }
                    }
                }
            }
        }else if((txn.getTxnType() == 3) || (txn.getTxnType() == 15)){
            // Types 3 and 15 are fixed to ATM and cannot be recategorised. The click listener
            // below is skipped for them so this stays disabled.
            mSelected.setImageDrawable(WalnutResourceFactory.getFilledATMDrawable(this));
            mCatName.setText("ATM");
            mCategorySuperContainer.setVisibility(View.GONE);
            mSelected.setOnClickListener(null);
            catFound = true;
        }else {
            showCategoryView();
        }

        if (!((txn.getTxnType() == 3) || (txn.getTxnType() == 15))) {
            mSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCategorySuperContainer.getVisibility() == View.VISIBLE) {
                        mCategorySuperContainer.setVisibility(View.GONE);
                    } else {
                        mCategorySuperContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        mNewCategoryEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    createNewCategory();
                }
                return false;
            }
        };
        mNewCategoryET.setOnEditorActionListener(mNewCategoryEditorActionListener);
        mNewCategorySave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewCategory();
            }
        });
        mNewCategoryCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshNewCategory();
            }
        });

        if (txn.getTxnNote() != null) {
            mNoteET.setText(txn.getTxnNote());
            mNoteET.setVisibility(View.VISIBLE);
            mNoteET.setSelection(mNoteET.getText().length());
        }

        View.OnClickListener noteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNoteET.requestFocus();
                mInputMethodManager.showSoftInput(mNoteET, InputMethodManager.SHOW_IMPLICIT);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                saveTxn = true;

                // Until the preference reads SHOWN, the first note tap broadcasts the tap-target
                // action and stores SHOW. An unset preference reads as 0, which is the state with
                // ordinal 0.
                if (sp.getInt("Pref-SearchDateTapTarget", 0)
                        != Constants.SearchTapTargetStates.SHOWN.ordinal()) {
                    Intent intent = new Intent();
                    intent.setAction("Pref-SearchDateTapTarget");
                    localBroadcastManager.sendBroadcast(intent);

                    sp.edit().putInt("Pref-SearchDateTapTarget",
                            Constants.SearchTapTargetStates.SHOW.ordinal()).apply();
                }
            }
        };

        mNoteContainer.setOnClickListener(noteListener);

        mNoteET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    noteListener.onClick(view);
                }
            }
        });

        mNoteET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mNoteET.clearFocus();
                    mNoteET.getText().toString().isEmpty();


                    mInputMethodManager.hideSoftInputFromWindow(mNoteET.getApplicationWindowToken(), 0);
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                    saveTxn = true;
                }
                return false;
            }
        });

        mPhotoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mDownloadInProgress blocks a second download while one is running. The label and
                // spinner are reset on every completion, whether it succeeded or failed.
                if (mDownloadPhotoTV.getVisibility() == View.VISIBLE && !mDownloadInProgress) {
                    String deviceTxnId = mDBHelper.getTransactionUUIDByID(txn.get_id());
                    mDownloadPhotoProgress.setVisibility(View.VISIBLE);
                    mDownloadInProgress = true;
                    mDownloadPhotoTV.setText("Downloading...");
                    ImageApi.downloadImageAsync(txn.getTxnPhotoServerPath(), deviceTxnId, getOutputMediaFile(txn.getTxnPhotoServerPath()).getPath(),
                            new ImageApi.OnDownloadCompleteListener() {

                                @Override
                                public void OnDownloadComplete(String path, Bitmap bitmap) {
                                    mDownloadPhotoTV.setText("Download photo");
                                    mDownloadPhotoProgress.setVisibility(View.GONE);
                                    mDownloadInProgress = false;


                                    // A null path means the download failed. The remove icon is
                                    // then shown so the user can drop the server photo.
                                    if (path != null) {
                                        mDownloadPhotoTV.setVisibility(View.GONE);
                                        mPhotoFile = new File(path);
                                        txn.setTxnPhoto(path);
                                        if (getSupportActionBar() != null)
                                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                                        saveTxn = true;
                                        // Without storage permission the photo is not drawn yet.
                                        // The returned listener is kept so a later permission
                                        // result can show it.
                                        if (StoragePermissionModel.getInstance().hasStoragePermission(ShowTxnActivity.this)) {
                                            showPhoto(txn);
                                        } else {
                                            mPermissionResultListener = checkStoragePermission(ShowTxnActivity.this, txn);
                                        }
                                    }else{
                                        mASTVPhotoRemove.setVisibility(View.VISIBLE);
                                        Snackbar.make(mASTVPhotoRemove, "Download Failed, Please try again", Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } else if (mAddPhotoTV.getVisibility() == View.VISIBLE) {
                    if (!StoragePermissionModel.getInstance().hasStoragePermission(ShowTxnActivity.this)) {
                        StoragePermissionModel.getInstance().showStoragePermissionDialog(ShowTxnActivity.this,
                                getResources().getString(R.string.attach_photo_permission_warning));
                    } else {
                        // The gallery spinner is reset to its first entry and opened only when no
                        // photo file has been picked yet.
                        if (mPhotoFile == null) {
                            mGallerySpinner.setSelection(0);
                            mGallerySpinner.performClick();
                            mAddPhotoTV.setText(getResources().getString(R.string.add_photo));
                            mAddPhotoTV.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        mASTVPhotoRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder deleteTxnBuilder = new AlertDialog.Builder(ShowTxnActivity.this, R.style.AlertDialogCustom);
                deleteTxnBuilder.setMessage(R.string.remove_photo);
                deleteTxnBuilder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the local and the server path are cleared, so the download option
                        // does not come back.
                        txn.setTxnPhoto(null);
                        txn.setTxnPhotoServerPath(null);
                        mPhoto.setImageBitmap(null);
                        mPhoto.setVisibility(View.GONE);

                        mAddPhotoTV.setText(getResources().getString(R.string.add_photo));
                        mAddPhotoTV.setVisibility(View.VISIBLE);
                        mGallerySpinner.setVisibility(View.VISIBLE);
                        mDownloadPhotoTV.setVisibility(View.GONE);
                        mASTVPhotoRemove.setVisibility(View.GONE);


                        if (getSupportActionBar() != null)
                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                        saveTxn = true;
                    }
                });
                deleteTxnBuilder.setNegativeButton("Cancel", null);
                deleteTxnBuilder.show();

            }
        });

        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // The read grant lets the viewing app open the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Files under the app-named folder in external storage are shared through the
                // FileProvider with authority "<package>.fileprovider". Other paths go through a
                // media content URI.
                if (txn.getTxnPhoto().startsWith(Environment.getExternalStorageDirectory()
                        + "/" + getString(org.npci.upi.security.pinactivitycomponent.R.string.app_name))) {
                    intent.setDataAndType(FileProvider.getUriForFile(ShowTxnActivity.this,
                            getApplicationContext().getPackageName() + ".fileprovider",
                            new File(txn.getTxnPhoto())), "image/*");
                } else {
                    intent.setDataAndType(WalnutResourceFactory.
                            getImageContentUri(ShowTxnActivity.this, new File(txn.getTxnPhoto())), "image/*");
                }
                ShowTxnActivity.this.startActivity(intent);
            }
        });

        // A one-shot listener removes itself first so it runs only once. Below API 16 only the
        // older method name exists.
        mPhoto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    mPhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mPhoto.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                if (txn.getTxnPhoto() != null) {
                    mAddPhotoTV.setVisibility(View.VISIBLE);
                    mGallerySpinner.setVisibility(View.GONE);
                    if (StoragePermissionModel.getInstance().hasStoragePermission(ShowTxnActivity.this)) {
                        showPhoto(txn);
                    } else {
                        // With a photo but no permission, the add-photo label carries the
                        // permission message instead.
                        mAddPhotoTV.setText("Storage permission required to view bill/photos");
                        mPermissionResultListener = checkStoragePermission(ShowTxnActivity.this, txn);

                    }
                }else
                    mPhoto.setVisibility(View.GONE);
            }
        });

        // Types 7 and 14 never show the SMS section.
        if((txn.getTxnType() == 7) || (txn.getTxnType() == 14)) {
            mSmsContainer.setVisibility(View.GONE);
        }
        else {
            mSmsContainer.setVisibility(View.VISIBLE);
            mSmsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    /*
                     * If app is default sms app, start message read activity
                     * Otherwise, pop-up dialog
                     */
                    ShortSms sms = mDBHelper.getSmsById(txn.getSmsId());
                    if (SmsUtil.isDefaultSmsApp(ShowTxnActivity.this)) {
                        if (sms != null) {
                            Account account = mDBHelper.getParentAccount(sms.getAccountId());
                            // A probability at or above mSpamThreshold passes 2, otherwise 0.
                            int isSpam =
                                    (sms.getProbability() >= mSpamThreshold) ? 2 : 0;
                            Intent intent = SmsSenderActivity.launchIntent(
                                    ShowTxnActivity.this,
                                    account.getUuid(),
                                    isSpam,
                                    txn.getSmsId());
                            startActivity(intent);
                        } else {
                            Toast.makeText(ShowTxnActivity.this, "SMS not found", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Dialog shown 1st time and every 2nd time from then on
                        Boolean smsSenderIntentShown = (Boolean) mSmsContainer.getTag();
                        mDialogCount = sp.getInt("Pref-CleanSMSIntroDialogCnt", 0);
                        if ((mDialogCount % 2 == 0) &&
                                (mDialogCount < 4) &&
                                ((smsSenderIntentShown == null) || !smsSenderIntentShown)) {
                            showCleanSMSIntroDialog();
                        } else {
                            showSMS();
                        }
                        // The counter is not advanced once the container's tag is true. A true tag
                        // also keeps the dialog from showing.
                        if ((smsSenderIntentShown == null) || !smsSenderIntentShown) {
                            mDialogCount++;
                            sp.edit().putInt("Pref-CleanSMSIntroDialogCnt", mDialogCount).apply();
                        }
                    }
                }
            });

            ShortSms sms = mDBHelper.getSmsById(txn.getSmsId());
            StringBuilder smsText = new StringBuilder();
            // Walks from the transaction's SMS back through each previous UUID. Messages are
            // joined by a blank line as "[number] body". Empty bodies are skipped but their chain
            // is still followed, and the section is hidden if no text is found.
            while (sms != null) {
                if (!TextUtils.isEmpty(sms.getBody())) {
                    if (!TextUtils.isEmpty(smsText)) {
                        smsText.append("\n\n");
                    }
                    smsText.append("[");
                    smsText.append(sms.getNumber());
                    smsText.append("] ");
                    smsText.append(sms.getBody());
                }
                sms = mDBHelper.getSmsByUUID(sms.getSmsPreviousUUID());
            }
            if (!TextUtils.isEmpty(smsText)) {
                mSmsTV.setText(smsText);
            } else {
                mSmsContainer.setVisibility(View.GONE);
            }
        }

        // A duplicate only replaces the headline. Otherwise the sub-text is hidden but filled in,
        // ready for when the switch is toggled.
        if (txn.isDuplicate()) {
            mExpenseTV.setText(getString(R.string.suspected_duplicate));
        } else {
            mExpenseSubTV.setVisibility(View.GONE);

            String payment = getString(txn.isNotAnExpense() ? R.string.not_expense
                    : R.string.contains_expense);
            mExpenseSubTV.setText(payment);
        }
        // Checked means expense. It is set before the listener is attached so this initial value
        // does not mark the transaction as changed.
        mExpenseSC.setChecked((txn.isNotAnExpense()) ? false : true);
        mExpenseIcon.setImageDrawable(getResources().getDrawable((mExpenseSC.isChecked()) ? R.drawable.ic_cart : R.drawable.ic_wallet));

        mExpenseSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mExpenseIcon.setImageDrawable(getResources().getDrawable((b) ? R.drawable.ic_cart : R.drawable.ic_wallet));
                mExpenseSubTV.setVisibility(View.VISIBLE);
                mExpenseSubTV.setText(getString((b) ? R.string.contains_expense : R.string.not_expense));
                // The split button is hidden when the transaction is not an expense and is not
                // type 7, or when it is already split.
                mSplitFabContainer.setVisibility((!mExpenseSC.isChecked() && (txn.getTxnType() != 7)) || txn.isTxnSplit() ? View.GONE : View.VISIBLE);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                saveTxn = true;

                if(!txn.isTxnSplit() && (txn.getTxnType() != 7))
                    animateFab(mExpenseSC.isChecked());
                setupPrimeContainer();

            }
        });
        setupPrimeContainer();

        /*Check if otp verification is required*/

        if(Otp.isVerificationRequired(getBaseContext()) == false){
            Log.d(TAG, "Split feature enabled");
            mSplitFabParentContainer.setVisibility(View.VISIBLE);
        }
        else {
            mSplitFabParentContainer.setVisibility(View.GONE);
        }

        // A split transaction with its group shows that group. Type 1 groups list the members
        // other than the user, and other groups show their name. If the group is missing, the
        // split option is offered again under the same expense rule as an unsplit transaction.
        if(txn.isTxnSplit()){
            // This is a split transaction
            mSplitGroup = mDBHelper.getGroupByTxnId(txn.get_id());
            if(mSplitGroup!=null){
                Log.d(TAG, "Group found to be " + mSplitGroup);
                //Show the split group details
                mSplitContainer.setVisibility(View.VISIBLE);
                mSplitFabContainer.setVisibility(View.GONE);

                if(mSplitGroup.getType()==1){
                    mSplitGroupName.setText("Split with " + mSplitGroup.getFormattedMemberNamesWithoutSelf(this,-1));
                }else {
                    mSplitGroupName.setText("Split with " + mSplitGroup.getName());
                }
            }
            else {
                // Group not found inspite of txn being marked as split
                // Lets show split with options!
                if ((txn.isNotAnExpense() == false) || (txn.getTxnType()==7)){
                    mSplitFabContainer.setVisibility(View.VISIBLE);
                    animateFab(true);
                }
                mSplitContainer.setVisibility(View.GONE);
            }
        }
        else {
            // This is NOT a split transaction
            if ((txn.isNotAnExpense() == false) ||(txn.getTxnType()==7)) {
                mSplitFabContainer.setVisibility(View.VISIBLE);
                animateFab(true);
            }

            mSplitContainer.setVisibility(View.GONE);
        }
        mSplitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The container only opens a group when one was found. 4452 is the request code.
                if (mSplitGroup != null) {
                    Intent intent = new Intent(ShowTxnActivity.this, GroupViewActivity.class);
                    intent.putExtra("GroupID", mSplitGroup.get_id());
                    startActivityForResult(intent, 4452);
                }
            }
        });
        mSplitCancel.setOnClickListener(mDeleteSplitClickListener);

        if (mLinkedBill != null) {
            mBillPaymentContainer.setVisibility(View.VISIBLE);
            String accountDetails = "";
            // The PAN is added in brackets unless it is empty or exactly "Unknown".
            if (!TextUtils.isEmpty(mLinkedBill.getDisplayPan()) && !TextUtils.equals(mLinkedBill.getDisplayPan(), "Unknown")) {
                accountDetails = " (" + mLinkedBill.getDisplayPan() + ")";
            }
            mBillPaymentText.setText("Bill Payment for " + mLinkedBill.getAccountDisplayName() + accountDetails);
        } else {
            mBillPaymentContainer.setVisibility(View.GONE);
        }


        View paymentContainer = findViewById(R.id.paymentContainer);
        TextView paymentName = (TextView) findViewById(R.id.contact_info);
        paymentContainer.setOnClickListener(v -> {
            // The view tag holds the payment UUID, so a tap does nothing when no payment
            // transaction is linked.
            String id = (String) v.getTag();
            if(id !=null){
                startActivity(UPIPaymentDetailsActivity.launchIntent(ShowTxnActivity.this, id));
            }
        });
        PaymentTransaction pt = null;
        if(txn.getUUID() != null){
            pt = mDBHelper.getPaymentTxnsByWalnutTxnUUID(txn.getUUID());
        }
        Log.d("asdggg", " paymentTxn "+pt);
        if(pt!=null){
            paymentContainer.setTag(pt.getUUID());
            paymentContainer.setVisibility(View.VISIBLE);
            paymentName.setText(pt.getUPIContactInfo(this).getDisplayNameWithPrefix());
        }else {
            paymentContainer.setVisibility(View.GONE);
        }

        mSplitFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA_Origin is set before the split flow starts so the flow can record where it
                // came from.
                GA_Origin = TAG + "SplitFab";
                SplitTransaction();
            }
        });
    }
}
