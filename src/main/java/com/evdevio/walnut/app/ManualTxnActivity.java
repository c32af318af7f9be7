/*
 * Records one spend entered by hand. It takes an amount, which may be an arithmetic expression,
 * plus a place name, date and time, category, tags, a note and an optional photo. It writes a
 * Transaction through DBHelper and returns the new id to the caller. onCreate resolves the target
 * account from the saved state or the launching intent, then binds the views and wires the
 * listeners; after that the listeners drive the screen through shared fields such as mAccount,
 * mCategory, mSelectedTag, mImageFilePath and mTxnCalendar. Typing a place name starts a debounced
 * background search for an earlier categorised transaction, whose category is preselected and
 * whose place data is copied on save. One dropdown picks the spending group member in group mode
 * or the account otherwise, and photos arrive from the camera or gallery behind permission checks
 * under a single request code.
 */
package com.evdevio.walnut.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.ContactAdapter;
import com.evdevio.walnut.app.adapters.ImageArrayAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.CameraPermissionModel;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.StoragePermissionModel;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.CategoryView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.linearlistview.LinearListView;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Callers read the outcome through setResult. RESULT_OK carries the long extra TransactionId and,
 * when a group member other than the user was chosen, the string extra AddedByNumber. A zero or
 * blank amount sets RESULT_CANCELED and leaves the screen open.
 */
public class ManualTxnActivity extends AppCompatActivity
{
    private static final String TAG = ManualTxnActivity.class.getSimpleName();

    /**
     * Horizontal distance in pixels that the add-tag button slides right when the new-tag editor
     * opens. Every close path slides it back by minus the same value, so opening and closing must
     * stay paired or the button drifts off its place.
     */
    private final int DIST = 500;
    /**
     * Number of tag chips shown while the tag list is collapsed; the expand button appears only
     * when more tags than this exist. With 10 tags and the list collapsed, 7 chips are drawn.
     */
    private final int FULL_TAG_VISIBLE_COUNT = 7;

    private String GA_Origin;
    private DBHelper dbHelper;
    private TextView mAMTTagTV;
    private Account mAccount;
    private ImageView mAccountIcon;
    private LinearLayout mAccountPickerLayout;
    private TextView mAccountPickerTitle;
    private TextView mAccountTitle;
    private ArrayList<Account> mAccounts;
    private Button mAddAnotherBtn;
    private RelativeLayout mAddNewTagLL;
    private TextView mAddPhotoTV;
    private ImageButton mAddTagBtn;
    private LinearLayout mAmountContainer;
    private TextView mAmountResult;
    private EditText mAmountET;
    private Calendar mCalendarToday;
    private ImageButton mCancelTagBtn;
    private TextView mCashSpendTitle;
    private FlowLayout mCategoryContainer;
    private LinearLayout mCategoryHeader;
    private NestedScrollView mCategoryScroller;
    private SwitchCompat mCountInExpense;
    private LinearLayout mDateContainer;
    TextView mDateTV;
    private TextView mDefaultCategoryTitle;
    private View mDetailsContainer;
    private Button mDoneBtn;
    private ImageView mDropDownIcon;
    private LinearLayout mExpenseContainer;
    private ImageView mExpenseIcon;
    private Spinner mGallerySpinner;
    /**
     * Latest place-name lookup. It is replaced on each debounced edit and cancelled in onDestroy.
     */
    private GetSimilarTxn mGetSimilarTxnTask;
    private Group mGroup;
    private ArrayList<Group.GroupMember> mGroupMembers;
    private String mImageFilePath;
    private LayoutInflater mInflater;
    private InputMethodManager mInputMethodManager;
    private String mIntentAction;
    /**
     * Updated on every layout pass by CustomOnGlobalLayoutListener. The done handler reads it to
     * decide whether to hide the keyboard first.
     */
    private boolean mKeyboardShown;
    private View mMemberListContainer;
    private LinearListView mMemberListView;
    private int mNewCatColor;
    private ImageButton mNewCategoryCancel;
    private EditText mNewCategoryET;
    private TextView.OnEditorActionListener mNewCategoryEditorActionListener;
    /**
     * Holder of the fixed add-category item. Its ring drawable is recoloured after each new
     * category so the next one offered gets a different colour.
     */
    private CategoryView.CategoryHolder mNewCategoryHolder;
    private ImageButton mNewCategorySave;
    private EditText mNewTagET;
    private TextView.OnEditorActionListener mNewTagEditorActionListener;
    private LinearLayout mNoteContainer;
    private EditText mNoteET;
    private ImageView mPhoto;
    private LinearLayout mPhotoContainer;
    /**
     * Camera output file. onActivityResult falls back to it when the camera returns no data URI,
     * and onCreate rebuilds it from a restored photo path.
     */
    private File mPhotoFile;
    private ImageView mPhotoRemoveIV;
    private LinearLayout mPosContainer;
    private EditText mPosET;
    private Random mRandom;
    private Resources mResources;
    /**
     * Reused for every save. putExtra overwrites TransactionId, so after several add-another saves
     * the caller sees the id of the last one.
     */
    private Intent mReturnIntent;
    private ImageButton mSaveTagBtn;
    private int mScrollViewHeight;
    private Group.GroupMember mSelectedGroupMember;
    /**
     * Tags chosen for the current entry, in display order; new tags are inserted at the front.
     * refreshTagOptionContainer always draws these before the rest.
     */
    private ArrayList<Tag> mSelectedTag;
    private LinearLayout mSelector;
    private TextView mSpendBy;
    private LinearLayout mSpendsLL;
    private TextView mSpendsSubTitleTV;
    private TextView mSpendsTitleTV;
    private RelativeLayout mSuperContainer;
    private LinearLayout mTagContainer;
    private ImageButton mTagExpandBtn;
    private FlowLayout mTagOptionsContainer;
    private LinearLayout mTagTextContainer;
    /**
     * All tags from the database, with tags created here inserted at the front. Matches against
     * mSelectedTag are made by tag text, ignoring case in refreshTagOptionContainer.
     */
    private ArrayList<Tag> mTags;
    private Timer mTimer;
    private NestedScrollView mTopScrollView;
    private float mTouchX;
    /**
     * Date and time of the transaction. It is package-visible and is replaced with a fresh
     * instance by resetViews.
     */
    Calendar mTxnCalendar;
    /**
     * Earlier transaction found by GetSimilarTxn for the typed place name. On save, its place id,
     * place name, location and merchant id override what was typed.
     */
    private Transaction mTxnSimilar;
    private SharedPreferences sp;
    private int mSwipeDownThreshold = 12;
    /**
     * Last parsed amount. It is a boxed Double, so the != 0.0 checks unbox it before comparing.
     */
    private Double mAmount = 0.0;
    /**
     * Category key of the current selection, matched against the String tags on the category
     * items. null means no category is chosen.
     */
    private String mCategory = null;
    /**
     * Transaction type passed to Transaction.setTransaction. It is 7 unless the intent or saved
     * state gives another, and onCreate forces it to 14 for accounts whose type is not 7, 11 or
     * 12.
     */
    private int txnType = 7;
    private int mColor = -1;
    private int listHeight = 0;
    /**
     * True until the spinner reports its first selection. That first callback comes from the
     * adapter being attached, not from a user choice, and is swallowed.
     */
    private boolean mGalleryClicked = true;

    /* ************************************ */
    // Tag section.
    /* ************************************ */
    View.OnClickListener mTagExpandListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The button's Boolean tag records whether the list is expanded, where true means
            // every tag is shown and null counts as collapsed, so the first click expands. The
            // container is emptied first because refreshTagOptionContainer only appends.
            Boolean tag = (Boolean)v.getTag();
            mTagOptionsContainer.removeAllViews();
            if (tag != null && tag == true)
            {
                v.setTag(false);
                // Collapsing redraws with the 7-chip limit; the else branch redraws every tag.
                refreshTagOptionContainer(true);
            } else
            {
                v.setTag(true);
                refreshTagOptionContainer(false);
            }
            // The arrow flips on every click, whichever way the list moved.
            expandAnimate(mTagExpandBtn);
        }
    };
    /**
     * Toggles a chip in or out of mSelectedTag and restyles it in place instead of redrawing the
     * list. Membership is found by comparing tag text case-sensitively. Selected chips use
     * tag_chip_bg with white text and unselected ones tag_chip_bg_selected with blue text, the
     * same pairing addTagToView applies.
     */
    private View.OnClickListener mTagOptionsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            boolean tagSelected = false;
            TextView tagTV = (TextView)v;
            Tag mtag = (Tag)tagTV.getTag();
            for (Tag tag : mSelectedTag)
            {
                tagSelected = TextUtils.equals(tag.getTag(), mtag.getTag());
                if (tagSelected)
                {
                    break;
                }
            }
            if (tagSelected)
            {
                tagTV.setBackgroundResource(R.drawable.tag_chip_bg_selected);
                tagTV.setTextColor(getResources().getColor(R.color.link_text_blue));
                mSelectedTag.remove(mtag);
            } else
            {
                tagTV.setBackgroundResource(R.drawable.tag_chip_bg);
                tagTV.setTextColor(getResources().getColor(R.color.white));
                mSelectedTag.add(mtag);
            }
        }
    };
    /**
     * A long press offers to delete a tag from the database. A tag whose text is exactly Online is
     * refused and the press is consumed; every other tag gets a confirmation dialog.
     */
    private View.OnLongClickListener mTagDeleteClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            final Tag tag = (Tag)v.getTag();
            if (TextUtils.isEmpty(tag.getTag()) == false && TextUtils.equals(tag.getTag(), "Online"))
            {
                return true;
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ManualTxnActivity.this, R.style.AlertDialogTheme);
            alertDialog.setMessage(getString(R.string.delete_tag_confirm, "#"+tag.getTag()));
            alertDialog.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The expanded state is read before the list changes, so the rebuilt list
                    // keeps the same expanded or collapsed form.
                    Boolean tag1 = (Boolean)mTagExpandBtn.getTag();
                    dbHelper.deleteTag(tag.getTag());
                    ManualTxnActivity.this.mTags.remove(tag);
                    // Once the count drops to the limit or below, the expand button is hidden. If
                    // the list was collapsed, its state is pinned to false and any running
                    // rotation is cleared.
                    if (ManualTxnActivity.this.mTags.size() > FULL_TAG_VISIBLE_COUNT)
                    {
                        mTagExpandBtn.setVisibility(View.VISIBLE);
                    } else
                    {
                        mTagExpandBtn.setVisibility(View.INVISIBLE);
                        if (tag1 == null || tag1 == false)
                        {
                            mTagExpandBtn.setTag(false);
                            mTagExpandBtn.clearAnimation();
                        }
                    }
                    mTagOptionsContainer.removeAllViews();
                    Tag selectedTag = null;
                    // The deleted tag is also dropped from the current selection, matched by text,
                    // so it is neither saved with this entry nor drawn again.
                    for (Tag selectTag : mSelectedTag)
                    {
                        if (selectTag != null && TextUtils.equals(selectTag.getTag(), tag.getTag()))
                        {
                            selectedTag = selectTag;
                            break;
                        }
                    }
                    if (selectedTag != null)
                    {
                        mSelectedTag.remove(selectedTag);
                    }

                    // Rebuild in the remembered form: expanded shows all tags, collapsed applies
                    // the limit.
                    if (tag1 != null && tag1 == true)
                    {
                        refreshTagOptionContainer(false);
                    }
                    else
                    {
                        refreshTagOptionContainer(true);
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }
    };

    /**
     * Validates the amount and saves the transaction. The view argument is never read, so
     * add-another, the back prompt and auto-save call it with null. A zero or blank amount shows
     * an error on the field and sets RESULT_CANCELED. A negative amount, or one above 9999999.99,
     * shows an error and returns without touching the result.
     */
    private View.OnClickListener mDoneClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mKeyboardShown)
            {
                mInputMethodManager.hideSoftInputFromWindow(mPosET.getApplicationWindowToken(), 0);
                mInputMethodManager.hideSoftInputFromWindow(mNoteET.getApplicationWindowToken(), 0);
            }

            // A pending expression result, such as 150.00 for 100+50, replaces the typed text
            // before parsing, so the evaluated value is what gets saved. Setting the text re-runs
            // AmountChangeListener, and the result label is hidden here.
            String amountResult = mAmountResult.getText().toString();
            if (TextUtils.isEmpty(amountResult) == false)
            {
                mAmountET.setText(amountResult);
                mAmountET.clearFocus();
                mAmountResult.setVisibility(View.GONE);
            }
            try
            {
                // Commas become points, so 12,50 parses as 12.5. Text that does not parse leaves
                // mAmount unchanged from its last value.
                mAmount = Double.parseDouble(mAmountET.getText().toString().replace(",", "."));
            } catch (NumberFormatException e)
            {

            }

            if (mAmount != 0.0)
            {
                if (mAmount < 0)
                {
                    mAmountET.requestFocus();
                    mAmountET.setError("Should be greater than 0");
                    return;
                } else if (mAmount > 9999999.99)
                {
                    mAmountET.requestFocus();
                    mAmountET.setError("Should be less than 10000000");
                    return;
                }

                String name = mPosET.getText().toString();
                // With no account, a new one is created with the manual cash account name and type
                // 7, and it is used from here on.
                if (mAccount == null)
                {
                    mAccount = dbHelper.createAccount(getResources().getString(R.string.manual_cash_account_name), getResources().getString(R.string.manual_txn_source), 7);
                }
                Date txnDate = mTxnCalendar.getTime();
                Transaction txn = new Transaction(null,null,null);

                // A blank or whitespace-only place name falls back to the default manual
                // transaction name. The name is trimmed for both the transaction text and the
                // place name.
                if (name == null || (name != null && TextUtils.isEmpty(name.trim())))
                {
                    name = mResources.getString(R.string.manual_txn_default_name);
                }
                txn.setTransaction(mResources.getString(R.string.manual_txn_source), mAmount, txnDate, name.trim(), txnType);
                txn.setPlaceName(name.trim());
                // The switch decides whether the spend counts as an expense; onCreate sets its
                // initial state from preferences.
                if (mCountInExpense.isChecked())
                {
                    txn.setIsExpense();
                } else
                {
                    txn.setIsNotAnExpense();
                }
                txn.setTxnCategories(mCategory);
                txn.setAccountId(mAccount.get_id());

                // Only a non-empty photo path is stored; an empty one leaves the transaction photo
                // unset.
                if (TextUtils.isEmpty(mImageFilePath) == false)
                {
                    txn.setTxnPhoto(mImageFilePath);
                }

                String note = mNoteET.getText().toString().trim();
                if (TextUtils.isEmpty(note) == false && note.length() > 0)
                {
                    txn.setTxnNote(note);
                    WalnutApp.getInstance().sendAppStatsHit("NoteAdded", null, 0L);
                } else
                {
                    txn.setTxnNote(null);
                }

                // Selected tags are joined with commas in selection order, so food and trip give
                // food,trip; with none selected the tags stay null. Each selected tag is also
                // passed to updateTag. Tags created on this screen have their commas stripped, so
                // the separator stays unambiguous for them.
                String tag = null;
                for (Tag mtag : mSelectedTag)
                {
                    if (mtag != null)
                    {
                        if (tag == null)
                        {
                            tag = mtag.getTag();
                        } else
                        {
                            tag = tag + "," + mtag.getTag();
                        }
                        dbHelper. updateTag(mtag);
                    }
                }
                txn.setTxnTags(tag);

                // Flag transactions added to a disabled account
                if (!mAccount.isEnabled())
                {
                    // ORs 8 into the existing flags so the other bits survive.
                    int flag = txn.getFlags();
                    flag = flag | 8;
                    txn.setFlags(flag);
                }

                // When a group member other than the user was picked, bit 0x10 is set. The same
                // check below adds that member's number to the result intent.
                if (mSelectedGroupMember != null && TextUtils.equals(mSelectedGroupMember.number, Otp.getSelf().number) == false)
                {
                    txn.setFlags(txn.getFlags() | 0x10);
                }

                // if the similar txn is not null then put place id, merchantId
                if (mTxnSimilar != null)
                {
                    txn.setPlaceId(mTxnSimilar.getPlaceId());
                    txn.setPlaceName(mTxnSimilar.getPlaceName());
                    txn.setPlaceLocation(mTxnSimilar.getPlaceLocation());
                    txn.setMerchantId(mTxnSimilar.getMerchantId());
                }

                // The id returned here is the one sent back to the caller.
                long txnId = dbHelper.writeTransactionToDb(txn);

                // For account types 11 and 12, the spend is also added to a statement of type 5 or
                // 6 respectively. Only the first statement returned is examined. If it is unpaid,
                // its amount grows by this spend, so an unpaid 500 plus 200 becomes 700. If it is
                // paid or none exists, a new statement is written with this amount and date.
                if (mAccount.getType() == 11 || mAccount.getType() == 12)
                {
                    int type;
                    if (mAccount.getType() == 11)
                    {
                        type = 5;
                    } else
                    {
                        type = 6;
                    }
                    ArrayList<ShortSms> stmts = dbHelper.getStatements(new int[]{mAccount.get_id()}, new int[]{type}, null,null, false);

                    Statement stmtToUpdate = null;
                    if (stmts != null && stmts.size() >= 1 && ((Statement)stmts.get(0)).isPaid() == false)
                    {
                        stmtToUpdate = (Statement)stmts.get(0);
                    }

                    if (stmtToUpdate == null)
                    {
                        stmtToUpdate = new Statement(null,null,null);
                        stmtToUpdate.setStatement(mAccount.getPan(), mAmount, txnDate, type);
                        stmtToUpdate.setAccountId(mAccount.get_id());
                        dbHelper.writeStatementToDb(stmtToUpdate);
                    } else
                    {
                        ContentValues updateValues = new ContentValues();
                        stmtToUpdate.setAmount(stmtToUpdate.getAmount() + mAmount);
                        updateValues.put("amount", stmtToUpdate.getAmount());
                        dbHelper.updateStatement(stmtToUpdate, updateValues);
                    }
                }

                // For account types other than 7, 8, 11, 12 and 13, flags 4 and 8 are ORed into
                // the account when AccountBalance.isLatest finds the transaction latest against
                // the balance and outstanding-balance sync dates. With no balance info, both bits
                // are set. updatedTime is written together with the flags.
                if (mAccount.getType() != 11 && mAccount.getType() != 12
                        && mAccount.getType() != 13 && mAccount.getType() != 7
                        && mAccount.getType() != 8)
                {
                    int accountFlags = mAccount.getFlags();
                    boolean balLatestCB = true;
                    boolean outbalLatestCB = true;
                    if (mAccount.getBalanceInfo() != null)
                    {
                        balLatestCB = AccountBalance.isLatest(txn.getTxnDate(), mAccount.getBalanceInfo().getBalSyncDate());
                        outbalLatestCB = AccountBalance.isLatest(txn.getTxnDate(), mAccount.getBalanceInfo().getOutbalSyncdate());
                    }
                    if (balLatestCB)
                    {
                        accountFlags |= 4;
                    }
                    if (outbalLatestCB)
                    {
                        accountFlags |= 8;
                    }
                    mAccount.setFlags(accountFlags);
                    ContentValues values = new ContentValues();
                    values.put("updatedTime", System.currentTimeMillis());
                    values.put("flags", accountFlags);
                    dbHelper.updateAccount(mAccount, values);
                }

                // A local broadcast lets other screens reload after the write.
                WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(ManualTxnActivity.this));

                // Send GA
                String eventLabel = "Cash";
                // The analytics label follows the account type: Cash by default, Person for 11 and
                // Business for 12. The launch Origin replaces it only for type-7 accounts. The
                // value sent is the amount truncated to a long, so 99.99 is sent as 99.
                if (mAccount.getType() == 11)
                {
                    eventLabel = "Person";
                } else if (mAccount.getType() == 12)
                {
                    eventLabel = "Business";
                }
                if (!TextUtils.isEmpty(GA_Origin) && mAccount.getType() == 7)
                {
                    eventLabel = GA_Origin;
                }

                // Adding GA for Cash added
                WalnutApp.getInstance().sendAppStatsHit("CashByAccountAdded", eventLabel, mAmount.longValue());

                mReturnIntent.putExtra("TransactionId", txnId);

                if (mSelectedGroupMember != null && TextUtils.equals(mSelectedGroupMember.number, Otp.getSelf().number) == false)
                {
                    mReturnIntent.putExtra("AddedByNumber", mSelectedGroupMember.number);
                }

                // RESULT_OK is set before finishing or resetting. With add-another the activity
                // stays open and each later save overwrites TransactionId in the same intent.
                setResult(Activity.RESULT_OK, mReturnIntent);
                // mAddAnother is true only during mAddAnotherClickListener's call, so a normal
                // Done finishes.
                if (mAddAnother == false)
                {
                    finish();
                }
                else
                {
                    resetViews();
                }
            } else
            {
                // Focus goes back to the field so the error is visible. A blank field and a zero
                // value get different messages.
                mAmountET.requestFocus();
                if (TextUtils.isEmpty(mAmountET.getText().toString().trim()))
                {
                    mAmountET.setError("Amount can't be empty");
                } else
                {
                    mAmountET.setError("Should be greater than 0");
                }

                setResult(Activity.RESULT_CANCELED);
            }
        }
    };
    /**
     * Any touch on the top scroll view records its x position and closes an open member or account
     * dropdown. Returning false leaves the event to the scroll view, so scrolling still works.
     */
    private View.OnTouchListener mScrollTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            mTouchX = event.getX();
            if (mMemberListContainer.getVisibility() == View.VISIBLE)
            {
                animateMemberList(false);
            }
            return false;
        }
    };
    /**
     * Records the touch x position without consuming the event.
     */
    private View.OnTouchListener mGenericTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            mTouchX = event.getX();
            return false;
        }
    };
    /**
     * Selects a category item, and is also called directly to preselect a category from saved
     * state, a similar transaction or a newly created category. A second tap on the current item
     * is ignored. The previous item goes back to its ring icon and the new one gets a filled icon.
     * Both play a circular reveal from their centre on Lollipop and later, only while attached to
     * a window, because that animator cannot start on a detached view.
     */
    private View.OnClickListener mCategoryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            LinearLayout layout = (LinearLayout)v;
            if (mSelector != null && mSelector == layout)
            {
                return;
            }
            CategoryView.CategoryHolder holder = (CategoryView.CategoryHolder)layout.getTag(R.id.categoryHolder);
            // mCategory is set before the visual changes, so the saved category follows the tap
            // even when the animation is skipped.
            mCategory = holder.categoryInfo.getCategory();
            if (mSelector != null)
            {
                CategoryView.CategoryHolder oldHolder = (CategoryView.CategoryHolder)mSelector.getTag(R.id.categoryHolder);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        mSelector.isAttachedToWindow())
                {
                    Animator anim = ViewAnimationUtils.createCircularReveal(mSelector, mSelector.getWidth() / 2, mSelector.getHeight() / 2, 0, mSelector.getHeight());
                    anim.start();
                }
                // The old item is restyled before mSelector moves, while its holder is still
                // reachable through mSelector.
                oldHolder.categoryIcon.setImageDrawable(oldHolder.categoryInfo.getDrawableRing(ManualTxnActivity.this));
            }
            mSelector = layout;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    mSelector.isAttachedToWindow())
            {
                Animator anim = ViewAnimationUtils.createCircularReveal(mSelector, mSelector.getWidth() / 2, mSelector.getHeight() / 2, 0, mSelector.getHeight());
                anim.start();
            }
            holder.categoryIcon.setImageDrawable(holder.categoryInfo.getDrawableFilled(ManualTxnActivity.this));
            mDefaultCategoryTitle.setText(holder.categoryInfo.getCategoryName());
        }
    };

    /* ************************************ */
    // Group section.
    /* ************************************ */
    private LinearListView.OnItemClickListener mMemberItemClickListener = new LinearListView.OnItemClickListener()
    {
        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id)
        {
            // The dropdown serves two modes. With a group, position indexes mGroupMembers, which
            // onCreate built in the same order as the adapter's contacts. Without a group,
            // position indexes mAccounts, built the same way. A row with no ContactHolder tag is
            // ignored.
            ContactAdapter.ContactHolder holder = (ContactAdapter.ContactHolder)view.getTag();
            if (holder != null)
            {
                if (mGroup != null)
                {
                    mSelectedGroupMember = mGroupMembers.get(position);

                    animateMemberList(false);

                    // The user's own number is shown as You; others are shown by display name, or
                    // by phone number when the name is empty.
                    if (TextUtils.equals(holder.contact.getPhoneNo(), Otp.getSelf().number))
                    {
                        mSpendBy.setText(getResources().getString(R.string.spent_by,"You"));
                    }
                    else
                    {
                        String name = holder.contact.getDisplayName();
                        if (TextUtils.isEmpty(name))
                        {
                            name = holder.contact.getPhoneNo();
                        }
                        mSpendBy.setText(getResources().getString(R.string.spent_by,name));
                    }

                    // Choosing the user brings back the collapsed details row and the category
                    // picker while hiding the expanded detail sections. Choosing anyone else hides
                    // details and categories entirely, so only the amount, name and date remain.
                    if (TextUtils.equals(holder.contact.getPhoneNo(), Otp.getSelf().number))
                    {
                        mDetailsContainer.setVisibility(View.VISIBLE);
                        mCategoryScroller.setVisibility(View.VISIBLE);
                        mCategoryHeader.setVisibility(View.VISIBLE);
                        mTagTextContainer.setVisibility(View.GONE);
                        mExpenseContainer.setVisibility(View.GONE);
                        mNoteContainer.setVisibility(View.GONE);
                        mPhotoContainer.setVisibility(View.GONE);
                    }
                    else
                    {
                        mDetailsContainer.setVisibility(View.GONE);
                        mCategoryScroller.setVisibility(View.GONE);
                        mCategoryHeader.setVisibility(View.GONE);
                        mTagTextContainer.setVisibility(View.GONE);
                        mExpenseContainer.setVisibility(View.GONE);
                        mNoteContainer.setVisibility(View.GONE);
                        mPhotoContainer.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // A null entry keeps the previous account. The title then reflects whether the
                    // chosen account has type 7.
                    Account account = mAccounts.get(position);
                    if (account != null)
                    {
                        mAccount = account;
                    }

                    if (mAccount.getType() == 7)
                    {
                        mCashSpendTitle.setText("Add a cash spend");
                    }
                    else
                    {
                        mCashSpendTitle.setText("Add a missing spend");
                    }

                    animateMemberList(false);

                    // The header icon comes from the tapped row's contact, which shares its
                    // position with the account just chosen.
                    mAccountIcon.setImageDrawable(holder.contact.getThumbnail());
                    mAccountPickerTitle.setText(mAccount.getDisplayFullName());
                }
            }
        }
    };
    /**
     * Expands the optional section, replacing the details row with the expense switch, note, tag
     * text and photo sections. The tag text view is found and wired here rather than in onCreate.
     * The view argument is not read, so onCreate calls this with null to show a restored photo.
     */
    private View.OnClickListener mDetailsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mDetailsContainer.setVisibility(View.GONE);
            mExpenseContainer.setVisibility(View.VISIBLE);
            mNoteContainer.setVisibility(View.VISIBLE);
            mTagTextContainer.setVisibility(View.VISIBLE);
            mPhotoContainer.setVisibility(View.VISIBLE);
            mAMTTagTV = (TextView)findViewById(R.id.tag);
            mAMTTagTV.setOnClickListener(mTagTextClickListener);
        }
    };
    /**
     * Swaps the tag summary text for the full tag picker.
     */
    private View.OnClickListener mTagTextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mTagTextContainer.setVisibility(View.GONE);
            mTagContainer.setVisibility(View.VISIBLE);
        }
    };
    /**
     * True only while mAddAnotherClickListener runs the save, so the done handler resets the form
     * instead of finishing.
     */
    private boolean mAddAnother = false;
    /**
     * Saves through the done handler with add-another set, then clears the flag. If validation
     * fails the form stays as it is, and the flag is still cleared.
     */
    private View.OnClickListener mAddAnotherClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            mAddAnother = true;
            mDoneClickListener.onClick(null);
            mAddAnother = false;
        }
    };
    // Lets the user pick the date and then the time of the transaction
    View.OnClickListener mEditDateTimeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            new DatePickerDialog(ManualTxnActivity.this, new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
                {
                    // DatePicker months are 0-based like Calendar's, so they pass straight
                    // through. The date is stored and shown before the time dialog opens, so
                    // cancelling the time dialog keeps the new date with the old time.
                    mTxnCalendar.set(year, month, dayOfMonth);
                    mDateTV.setText(Util.DateTimeUtil.getTxnFormattedDate(mTxnCalendar));
                    // The final false opens the time picker in 12-hour mode, starting from the
                    // stored hour and minute.
                    new TimePickerDialog(ManualTxnActivity.this, new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
                        {
                            mTxnCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            mTxnCalendar.set(Calendar.MINUTE, minute);
                            mDateTV.setText(Util.DateTimeUtil.getTxnFormattedDate(mTxnCalendar));
                        }
                    }, mTxnCalendar.get(Calendar.HOUR_OF_DAY), mTxnCalendar.get(Calendar.MINUTE), false).show();
                }
            }, mTxnCalendar.get(Calendar.YEAR), mTxnCalendar.get(Calendar.MONTH), mTxnCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    };
    /**
     * Toggles the new-category editor, using a Boolean tag on the edit text to record whether it
     * is open; null counts as closed. Opening shows the field with its save and cancel buttons,
     * focuses it and asks for the keyboard.
     */
    private View.OnClickListener mNewCatClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Boolean tag = (Boolean)mNewCategoryET.getTag();
            if(tag != null && tag)
            {
                mNewCategoryET.setTag(false);
                mNewCategoryET.setVisibility(View.GONE);
                mNewCategorySave.setVisibility(View.GONE);
                mNewCategoryCancel.setVisibility(View.GONE);
            }
            else
            {
                mNewCategoryET.setTag(true);
                mNewCategoryET.setVisibility(View.VISIBLE);
                mNewCategorySave.setVisibility(View.VISIBLE);
                mNewCategoryCancel.setVisibility(View.VISIBLE);
                mNewCategoryET.requestFocus();
                mInputMethodManager.showSoftInput(mNewCategoryET, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };
    /**
     * Listener from the most recent permission request, which onRequestPermissionsResult forwards
     * to. Each new request replaces it, so only the latest request receives a result.
     */
    protected RequestPermissionResultListener mPermissionResultListener = null;

    /**
     * Builds the screen in a fixed order: window styling, state from the saved bundle or the
     * intent, account resolution, then view binding and listeners. The account must resolve before
     * any view is touched; when it cannot be found the activity finishes and returns early.
     * Several views are finished in one-shot layout listeners, because their sizes, and the
     * category items they look for, exist only after the first layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_txn);
        Toolbar toolbar = (Toolbar)findViewById(R.id.manual_txn_toolbar);
        setSupportActionBar(toolbar);

        toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg_dark));
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_dark));
        }
        // mTxnCalendar starts at the current time, and a saved date replaces it below.
        mCalendarToday = Calendar.getInstance();
        mTxnCalendar = Calendar.getInstance();

        overridePendingTransition(R.anim.enter_slide_up, R.anim.exit_slide_down);

        mResources = getResources();

        long accountId = -1;
        long groupId = -1;
        int accountType = 0;
        mReturnIntent = new Intent();
        dbHelper = WalnutApp.getInstance().getDbHelper();
        mInflater = LayoutInflater.from(this);

        // Saved state wins over the intent. The key names differ between the two: the intent uses
        // AtmAccountId and GroupId, while the bundle uses AccountId and GroupID, as written by
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            Log.i(TAG, "------- onCreate------- with savedInstance State");
            accountId = savedInstanceState.getLong("AccountId", -1);
            // onSaveInstanceState writes neither AccountType nor TxnType, so after recreation both
            // take the default 7. An account of another type is then found through getAccountById
            // below.
            accountType = savedInstanceState.getInt("AccountType", 7);
            txnType = savedInstanceState.getInt("TxnType", 7);
            mAmount = savedInstanceState.getDouble("Amount");
            mCategory = savedInstanceState.getString("Category", null);
            mIntentAction = savedInstanceState.getString("ActionAddMoreCash");
            mColor = savedInstanceState.getInt("Color", -1);
            groupId = savedInstanceState.getLong("GroupID", -1);
            mTxnCalendar.setTimeInMillis(savedInstanceState.getLong("Date", System.currentTimeMillis()));
            mImageFilePath = savedInstanceState.getString("PhotoPath");
            // The camera file is rebuilt from the path so onActivityResult can still fall back to
            // it.
            if (mImageFilePath != null)
            {
                mPhotoFile = new File(mImageFilePath);
            }
            GA_Origin = savedInstanceState.getString("Origin", null);
        } else
        {
            Log.i(TAG, "------- onCreate------- without savedInstance");
            groupId = getIntent().getLongExtra("GroupId",-1);
            accountId = getIntent().getLongExtra("AtmAccountId", -1);
            accountType = getIntent().getIntExtra("AccountType", 7);
            txnType = getIntent().getIntExtra("TxnType", 7);
            mColor = getIntent().getIntExtra("Color", -1);
            mIntentAction = getIntent().getAction();
            GA_Origin = getIntent().getStringExtra("Origin");
        }

        boolean success = false;
        // The cached account list is searched for a match on both id and type. A type mismatch
        // falls through to the database lookup by id.
        if (accountId != -1)
        {
            for (Account account : WalnutApp.getInstance().getAccounts())
            {
                if ((account.get_id() == accountId) && account.getType() == accountType)
                {
                    mAccount = account;
                    success = true;
                    break;
                }
            }
        }

        if (!success)
        {
            // An accountId of -1 is cast and passed as it is. A null result ends the activity, and
            // the return stops onCreate before it uses views that were never bound.
            Account account = dbHelper.getAccountById((int)accountId, false);
            if (account == null)
            {
                Toast.makeText(this, "Account not found " + accountId, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            mAccount = account;
        }

        mSuperContainer = (RelativeLayout)findViewById(R.id.super_container);
        // Keyboard visibility is tracked on every layout of the root container.
        mSuperContainer.getViewTreeObserver().addOnGlobalLayoutListener(new CustomOnGlobalLayoutListener());
        mSpendsTitleTV = (TextView)findViewById(R.id.spends_tv);
        mSpendsSubTitleTV = (TextView)findViewById(R.id.spends_sub_tv);
        mSpendsLL = (LinearLayout)findViewById(R.id.spends_linear_layout);
        mExpenseIcon = (ImageView)findViewById(R.id.spend_icon);
        mSpendBy = (TextView)findViewById(R.id.spend_by);
        final View spendByLayout = findViewById(R.id.spend_by_layout);
        mDropDownIcon = (ImageView)findViewById(R.id.drop_down);
        mExpenseContainer = (LinearLayout)findViewById(R.id.expense_container);
        mMemberListView = (LinearListView)findViewById(R.id.phoneNoList);
        mMemberListView.setOnItemClickListener(mMemberItemClickListener);
        mMemberListContainer = findViewById(R.id.member_list_container);
        // The dropdown is laid out visible once so its full height can be measured into
        // listHeight, then it is hidden; animateMemberList grows it from 0 to that height. The
        // listener removes itself, using the older method name before Jelly Bean.
        mMemberListContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        listHeight = mMemberListContainer.getMeasuredHeight();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            mMemberListContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else
                        {
                            mMemberListContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        mMemberListContainer.setVisibility(View.GONE);
                    }
                }
        );

        mCashSpendTitle = (TextView)findViewById(R.id.txnTitle);
        mAccountTitle = (TextView)findViewById(R.id.cash_spend_tv);

        mPosET = (EditText)findViewById(R.id.pos_et);
        // Each edit of the place name schedules the similar-transaction lookup.
        mPosET.addTextChangedListener(new POSNameChangeListener());
        mTagTextContainer = (LinearLayout)findViewById(R.id.tag_text_container);
        mTagContainer = (LinearLayout)findViewById(R.id.tag_options_layout);
        mTagContainer.setVisibility(View.GONE);

        // Gaining focus opens the keyboard.
        mPosET.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    mPosET.requestFocus();
                    mInputMethodManager.showSoftInput(mPosET, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        mPhotoContainer = (LinearLayout)findViewById(R.id.photo_container);
        mAddPhotoTV = (TextView)findViewById(R.id.add_photo);
        mPhotoRemoveIV = (ImageView)findViewById(R.id.remove_photo);
        mPhoto = (ImageView)findViewById(R.id.photo);

        // Row 0 has no icon (-1) and starts no action, row 1 launches the camera and row 2 the
        // gallery. The string array supplies the labels in the same order.
        int[] iconArray = {-1, R.drawable.ic_camera, R.drawable.ic_gallery};
        final String[] itemsArray = getResources().getStringArray(R.array.photo_source_options);
        mGallerySpinner = (Spinner) findViewById(R.id.gallery_spinner);
        ImageArrayAdapter imageArrayAdapter = new ImageArrayAdapter(ManualTxnActivity.this, iconArray, itemsArray);
        mGallerySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The first callback, caused by attaching the adapter, is skipped through
                // mGalleryClicked. After that, row 1 launches the camera and row 2 the gallery.
                boolean ignore = mGalleryClicked;
                mGalleryClicked = false;
                if (!ignore)
                {
                    if (position == 1)
                    {
                        launchCameraIntent();
                    }
                    else if (position == 2)
                    {
                        launchGalleryIntent();
                    }
                }
                // Resetting to 0 lets the same option be picked again, because a Spinner reports
                // nothing when the selection does not change. Row 0 is not set again (a spinner
                // that reports every setSelection would loop).
                if (position != 0)
                {
                    mGallerySpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        // The listener is attached before the adapter, so the first selection callback arrives
        // while mGalleryClicked is still true and is ignored.
        mGallerySpinner.setAdapter(imageArrayAdapter);
        mGallerySpinner.setSelection(0);

        // Tapping the photo area acts only while the add-photo text shows. Without storage
        // permission it shows the rationale dialog; with permission, and only while no camera file
        // exists, it opens the source spinner.
        mPhotoContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mAddPhotoTV.getVisibility() == View.VISIBLE)
                {
                    if (StoragePermissionModel.getInstance().hasStoragePermission(ManualTxnActivity.this) == false)
                    {
                        StoragePermissionModel.getInstance().showStoragePermissionDialog(ManualTxnActivity.this, getResources().getString(R.string.storage_permission_rationale_photo));
                    }
                    else if (mPhotoFile == null)
                    {
                        mGallerySpinner.setSelection(0);
                        mGallerySpinner.performClick();
                        mAddPhotoTV.setText(getResources().getString(R.string.add_photo));
                        mAddPhotoTV.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Removal asks for confirmation and then clears the on-screen photo and its path; the file
        // on disk is left in place.
        mPhotoRemoveIV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ManualTxnActivity.this, R.style.AlertDialogTheme);
                alertDialog.setMessage(R.string.remove_photo_confirm);
                alertDialog.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        resetPhotoContainer();
                    }
                });
                alertDialog.setNegativeButton("Cancel", null);
                alertDialog.show();
            }
        });

        // Opens the photo in an outside viewer. Files in the app's folder on external storage are
        // shared through the package's .fileprovider authority, and other paths go through a media
        // content URI from WalnutResourceFactory. The read grant flag lets the viewer open the
        // URI.
        mPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (TextUtils.isEmpty(mImageFilePath))
                {
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String prefix = Environment.getExternalStorageDirectory() + "/" + getString(org.npci.upi.security.pinactivitycomponent.R.string.app_name);
                if (mImageFilePath.startsWith(prefix))
                {
                    intent.setDataAndType(FileProvider.getUriForFile(ManualTxnActivity.this, getApplicationContext().getPackageName() + ".fileprovider", new File(mImageFilePath)), "image/*");
                }
                else
                {
                    intent.setDataAndType(WalnutResourceFactory.getImageContentUri(ManualTxnActivity.this, new File(mImageFilePath)), "image/*");
                }
                startActivity(intent);
            }
        });

        // Runs once after the first layout, when photo_frame has the width showPhoto needs for
        // scaling. A restored path is shown straight away if storage permission is held. Otherwise
        // the add-photo text explains the need and a permission request starts, which shows the
        // photo once granted.
        mPhoto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    mPhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else
                {
                    mPhoto.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                if (mImageFilePath != null)
                {
                    mAddPhotoTV.setVisibility(View.VISIBLE);
                    mGallerySpinner.setVisibility(View.GONE);
                    if (StoragePermissionModel.getInstance().hasStoragePermission(ManualTxnActivity.this))
                    {
                        showPhoto(mImageFilePath);
                    }
                    else
                    {
                        mAddPhotoTV.setText("Storage permission required to view bill/photos");
                        mPermissionResultListener = checkStoragePermission(ManualTxnActivity.this, mImageFilePath);
                    }
                }
                else
                {
                    mPhoto.setVisibility(View.GONE);
                }
            }
        });

        mNoteContainer = (LinearLayout)findViewById(R.id.note_container);
        mNoteET = (EditText)findViewById(R.id.note_et);
        // The note wraps onto as many lines as it needs instead of scrolling sideways.
        mNoteET.setHorizontallyScrolling(false);
        mNoteET.setMaxLines(Integer.MAX_VALUE);

        mAccountPickerLayout = (LinearLayout)findViewById(R.id.cash_spend_account_et);
        mAccountIcon = (ImageView)findViewById(R.id.cash_spend_account_icon);
        mAccountPickerTitle = (TextView)findViewById(R.id.cash_spend_account_title);

        // A groupId of -1 is cast and passed as it is; a null group puts the screen in account
        // mode below.
        mGroup = dbHelper.getGroupById((int)groupId);

        ArrayList<Contact>temp = new ArrayList<>();
        if (mGroup != null)
        {
            ArrayList<String>names = new ArrayList<>();
            if (mGroup != null && mGroup.getMembers() != null)
            {
                // The member list is taken straight from the group. Removing the user relies on
                // GroupMember equality, and the user is added at index 0 even if not found.
                // Contacts are built in this order so dropdown positions index mGroupMembers.
                mGroupMembers = mGroup.getMembers();
                // put self at the top of the members
                mGroupMembers.remove(Otp.getSelf());
                mGroupMembers.add(0, Otp.getSelf());

                for (Group.GroupMember member : mGroupMembers)
                {
                    names.add(member.name);
                    temp.add(Contact.newInstance(this, member, 0.0));
                }
            }

            spendByLayout.setVisibility(View.VISIBLE);
            // Positions the dropdown just under the spent-by row. Its top is the row's bottom
            // inside the scroll view, shifted by the scroll view's own offset, minus 5dp of
            // overlap and the current scroll. At density 2, a row at y 300 with height 100, a
            // scroll view at y 56 and no scroll gives 300 + 100 + 56 - 10 - 0 = 446. All keyboards
            // are hidden first, then the list toggles.
            spendByLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int marginLeft = (int)mMemberListContainer.getX();
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int margin = (int)(displayMetrics.density * 5.0f);
                    int marginTop = (int)(spendByLayout.getY() + spendByLayout.getHeight() + mTopScrollView.getY() - margin - mTopScrollView.getScrollY());
                    mMemberListContainer.setX(marginLeft);
                    mMemberListContainer.setY(marginTop);
                    mInputMethodManager.hideSoftInputFromWindow(mPosET.getApplicationWindowToken(), 0);
                    mInputMethodManager.hideSoftInputFromWindow(mNoteET.getApplicationWindowToken(), 0);
                    mInputMethodManager.hideSoftInputFromWindow(mAmountET.getApplicationWindowToken(), 0);
                    animateMemberList(mMemberListContainer.getVisibility() != View.VISIBLE);
                }
            });
        } else
        {
            // Account mode lists the accounts that take a manual spend. Each becomes a Contact
            // with a bank icon when one matches its name and type, or else a drawable in the
            // account colour. A pan of unknown, in any case, is shown as none.
            mAccounts = getAccounts();
            if (mAccount == null)
            {
                mAccount = dbHelper.getAccountByType(7).get(0);
            }

            for (Account ac : mAccounts)
            {
                String pan = null;
                if ("unknown".equalsIgnoreCase(ac.getDisplayPan()) == false)
                {
                    pan = ac.getDisplayPan();
                }
                Contact contact = new Contact(pan, ac.getDisplayName());
                Integer icon = Util.getBankIconFromName(ac.getName().trim().toUpperCase(), ac.getType());
                if (icon == null)
                {
                    contact.setThumbnail(Account.getDrawable(this, ac, WalnutResourceFactory.getAccountColor(this, ac)));
                }
                else
                {
                    contact.setThumbnail(ContextCompat.getDrawable(this, icon));
                }
                temp.add(contact);

                // The current account's icon and full name are copied into the picker header while
                // the list is built.
                if (mAccount != null && mAccount.get_id() == ac.get_id())
                {
                    mAccountIcon.setImageDrawable(contact.getThumbnail());
                    mAccountPickerTitle.setText(mAccount.getDisplayFullName());
                }
            }
            mAccountPickerLayout.setVisibility(View.VISIBLE);
            // Places the dropdown the same way as in the group case, measured from the account
            // picker.
            mAccountPickerLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int marginLeft = (int)mMemberListContainer.getX();
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int margin = (int)(displayMetrics.density * 5.0f);
                    int marginTop = (int)(mAccountPickerLayout.getY() + mAccountPickerLayout.getHeight() + mTopScrollView.getY() - margin - mTopScrollView.getScrollY());
                    mMemberListContainer.setX(marginLeft);
                    mMemberListContainer.setY(marginTop);
                    mInputMethodManager.hideSoftInputFromWindow(mPosET.getApplicationWindowToken(), 0);
                    mInputMethodManager.hideSoftInputFromWindow(mNoteET.getApplicationWindowToken(), 0);
                    mInputMethodManager.hideSoftInputFromWindow(mAmountET.getApplicationWindowToken(), 0);
                    animateMemberList(mMemberListContainer.getVisibility() != View.VISIBLE);
                }
            });
        }

        // One adapter serves both modes, and its rows keep the order of temp.
        ContactAdapter contactsInstance = ContactAdapter.getContactsInstance(this, R.layout.contact_list_row, temp, null);
        mMemberListView.setAdapter(contactsInstance);

        View.OnClickListener noteContainerClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mNoteET.requestFocus();
                mInputMethodManager.showSoftInput(mNoteET, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        mNoteContainer.setOnClickListener(noteContainerClickListener);
        mNoteET.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    mNoteET.clearFocus();
                    mInputMethodManager.hideSoftInputFromWindow(mNoteET.getApplicationWindowToken(), 0);
                }
                return false;
            }
        });
        // Touches on the note are swallowed while the amount container's tag is Boolean true; a
        // null or false tag lets them through.
        mNoteET.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (mAmountContainer.getTag() != null && (boolean)mAmountContainer.getTag() == true)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        // Titles, hints and the default category follow the account type. Types 11 and 12 take
        // their default category from the account pan through getCategoryByName, and type 7 hides
        // the account title. Any other type switches txnType to 14 and shows the account name,
        // plus the pan unless it is unknown.
        if (mAccount != null && mAccount.getType() == 11)
        {
            mCashSpendTitle.setText("Add a missing spend");
            mAccountTitle.setText(mAccount.getDisplayName());
            mCategory = WalnutApp.getCategoryByName(this, mAccount.getPan());
            mPosET.setHint(getResources().getString(R.string.manual_txn_hint_missing_spend));

        } else if (mAccount != null && mAccount.getType() == 12)
        {
            mCashSpendTitle.setText("Add a missing spend");
            mAccountTitle.setText(mAccount.getDisplayName());
            mCategory = WalnutApp.getCategoryByName(this, mAccount.getPan());
            mPosET.setHint(getResources().getString(R.string.manual_txn_hint_missing_payment));

        } else if (mAccount != null && mAccount.getType() == 7)
        {
            mCashSpendTitle.setText("Add a cash spend");
            mAccountTitle.setVisibility(View.GONE);
            mPosET.setHint(getResources().getString(R.string.manual_txn_hint_cash));

        } else
        {
            txnType = 14;
            mPosET.setHint(getResources().getString(R.string.manual_txn_hint_cash));

            if ("unknown".equalsIgnoreCase(mAccount.getDisplayPan()))
            {
                mAccountTitle.setText(mAccount.getDisplayName());
            } else
            {
                mAccountTitle.setText(mAccount.getDisplayName() + " - " + mAccount.getDisplayPan());
            }
            if (mGroup != null)
            {
                mCashSpendTitle.setText("Add a missing spend");
            }else
            {
                mCashSpendTitle.setText("Add a missing spend");
            }
        }
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mCountInExpense = (SwitchCompat) findViewById(R.id.enable);

        // Sets the switch's initial state. txnType 14 always counts as an expense. Types 11 and 12
        // read Pref-Account-Count-In-Expense, default off, and every other type reads
        // Pref-Count-In-Expense, default on. In any other case the switch stays unchecked.
        if (txnType == 14)
        {
            mCountInExpense.setChecked(true);
        } else
        {
            if (mAccount.getType() == 11 || mAccount.getType() == 12)
            {
                // account settings
                if (sp.getBoolean("Pref-Account-Count-In-Expense", false) == true)
                {
                    mCountInExpense.setChecked(true);
                }
            } else if (sp.getBoolean("Pref-Count-In-Expense", true) == true)
            {
                mCountInExpense.setChecked(true);
            }
        }
        mSpendsSubTitleTV.setText(getString(mCountInExpense.isChecked() ? R.string.counted_in_expenses : R.string.not_counted_in_expenses));
        // Tapping the whole row toggles the switch through performClick, so the change listener
        // runs.
        mSpendsLL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mCountInExpense.performClick();
            }
        });
        mExpenseIcon.setImageDrawable(getResources().getDrawable(mCountInExpense.isChecked() ? R.drawable.ic_expense_on : R.drawable.ic_expense_off));

        // The listener is attached after the initial setChecked, so setup writes no preference.
        // Each later toggle stores the new value under the same key the initial state was read
        // from.
        mCountInExpense.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mExpenseIcon.setImageDrawable(getResources().getDrawable(isChecked ? R.drawable.ic_expense_on : R.drawable.ic_expense_off));
                mSpendsSubTitleTV.setText(ManualTxnActivity.this.getString(isChecked ? R.string.counted_in_expenses : R.string.not_counted_in_expenses));
                if (mAccount.getType() == 11 || mAccount.getType() == 12)
                {
                    sp.edit().putBoolean("Pref-Account-Count-In-Expense", mCountInExpense.isChecked()).apply();
                } else
                {
                    sp.edit().putBoolean("Pref-Count-In-Expense", mCountInExpense.isChecked()).apply();
                }
            }
        });

        // Listeners set above use this manager, and they run only on user input after onCreate
        // returns.
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mPosContainer = (LinearLayout)findViewById(R.id.pos_container);
        mPosET.setHorizontallyScrolling(false);
        mPosET.setMaxLines(Integer.MAX_VALUE);

        View.OnClickListener posContainerClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPosET.requestFocus();
                mInputMethodManager.showSoftInput(mPosET, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        mPosContainer.setOnClickListener(posContainerClickListener);
        mPosET.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    mPosET.clearFocus();
                    mInputMethodManager.hideSoftInputFromWindow(mPosET.getApplicationWindowToken(), 0);
                }
                return false;
            }
        });

        mAmountContainer = (LinearLayout)findViewById(R.id.amount_et_container);
        mAmountET = (EditText)findViewById(R.id.amount_et);
        mAmountResult = (TextView)findViewById(R.id.amt_result);
        mDefaultCategoryTitle = (TextView)findViewById(R.id.default_category_title);
        mCategoryContainer = (FlowLayout)findViewById(R.id.category_container);
        mCategoryScroller = (NestedScrollView)findViewById(R.id.category_scroller);
        mNewCategoryET = (EditText)findViewById(R.id.et_new_cat);
        mNewCategorySave = (ImageButton)findViewById(R.id.new_cat_save);
        mNewCategoryCancel = (ImageButton)findViewById(R.id.new_cat_cancel);
        mCategoryHeader = (LinearLayout)findViewById(R.id.category_header);

        // Scrolling the category list closes an open dropdown.
        mCategoryScroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
        {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                if (mMemberListContainer.getVisibility() == View.VISIBLE)
                {
                    animateMemberList(false);
                }
            }
        });

        // The preselection code and GetSimilarTxn read each inflated item's tag as a String
        // category key and compare it with mCategory.
        CategoryView.inflateAllCategoryView(this, mCategoryContainer, mCategoryClickListener, null, R.layout.category_item);

        mRandom = new Random();
        // A random accent colour is chosen for the add-category ring and for the next category the
        // user creates.
        mNewCatColor = getResources().getColor(WalnutResourceFactory.accented_colors[mRandom.nextInt(WalnutResourceFactory.accented_colors.length)]);

        CategoryInfo newCategoryInfo = CategoryInfo.newInstanceNewCategory(this, WalnutResourceFactory.getRingDrawable(this, R.drawable.ic_category_add_ring, mNewCatColor, false));
        View newCategoryLayout = CategoryView.inflateCategoryView(this, mInflater, mCategoryContainer, newCategoryInfo, mNewCatClickListener, null, false, R.layout.category_item);
        // The holder of the add-category item is kept so createNewCategory can recolour it later.
        mNewCategoryHolder = (CategoryView.CategoryHolder)newCategoryLayout.getTag(R.id.categoryHolder);

        // Keyboard Done creates the category; returning false leaves the default handling in
        // place.
        mNewCategoryEditorActionListener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    createNewCategory();
                }
                return false;
            }
        };
        mNewCategoryET.setOnEditorActionListener(mNewCategoryEditorActionListener);
        mNewCategorySave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createNewCategory();
            }
        });

        mNewCategoryCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel closes the editor and discards the typed name.
                refreshNewCategory();
            }
        });

        mDateContainer = (LinearLayout)findViewById(R.id.date_container);
        mTopScrollView = (NestedScrollView)findViewById(R.id.top_scrollview);
        mDateTV = (TextView)findViewById(R.id.date_tv);
        mDateContainer.setOnClickListener(mEditDateTimeClickListener);

        mTopScrollView.setOnTouchListener(mScrollTouchListener);
        // Captures the height of the top scroll view once, after the first layout.
        mTopScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    mTopScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else
                {
                    mTopScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                mScrollViewHeight = mTopScrollView.getHeight();
            }
        });
        mDoneBtn = (Button)findViewById(R.id.done_btn);
        mDoneBtn.setOnClickListener(mDoneClickListener);

        mAddAnotherBtn = (Button)findViewById(R.id.add_another_btn);
        // Only launches with the action AddCashExpense get an add-another button; otherwise Done
        // is relabelled SPLIT.
        if (hasMoreCashEntries())
        {
            mAddAnotherBtn.setVisibility(View.VISIBLE);
            mAddAnotherBtn.setOnClickListener(mAddAnotherClickListener);
        }
        else
        {
            mAddAnotherBtn.setVisibility(View.GONE);
            mDoneBtn.setText("SPLIT");
        }

        // Evaluates arithmetic in the amount field as it is typed.
        mAmountET.addTextChangedListener(new AmountChangeListener(mAmountET));
        mAmountET.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Keyboard Done accepts a shown expression result, replacing the text. When no
                    // result is pending, the action is consumed and nothing happens.
                    String amountResult = mAmountResult.getText().toString();
                    if (TextUtils.isEmpty(amountResult) == false)
                    {
                        mAmountET.setText(amountResult);
                        mAmountET.clearFocus();
                        mAmountResult.setVisibility(View.GONE);
                    } else
                    {
                        return true;
                    }
                }
                return false;
            }
        });

        // Must exist before setupTagsView draws any tags.
        mSelectedTag = new ArrayList<>();
        mAddNewTagLL = (RelativeLayout)findViewById(R.id.add_tag_ll);
        mSaveTagBtn = (ImageButton)findViewById(R.id.btn_save_tag);
        mCancelTagBtn = (ImageButton)findViewById(R.id.btn_cancel_tag);
        mTagExpandBtn = (ImageButton)findViewById(R.id.tag_expand_btn);
        mAddTagBtn = (ImageButton)findViewById(R.id.btn_add_tag);
        mTagOptionsContainer = (FlowLayout)findViewById(R.id.tags_options_container);

        // Every layout-change animation on the tag container is disabled so redraws are instant;
        // saving a new tag enables CHANGE_APPEARING for a moment. On releases before Jelly Bean,
        // the transition object is removed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.APPEARING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);
        }
        else
        {
            mTagOptionsContainer.setLayoutTransition(null);
        }
        mNewTagET = (EditText)findViewById(R.id.et_new_tag);

        // Set up tags
        setupTagsView();

        // One-shot. After the first layout the category items exist, so a category from saved
        // state or the account is preselected by matching item tags, and the date label is filled
        // in.
        mAmountContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    mAmountContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else
                {
                    mAmountContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                if (mCategory != null)
                {
                    int childCount = mCategoryContainer.getChildCount();
                    for (int i = 0; i < childCount; i++)
                    {
                        View childAt = mCategoryContainer.getChildAt(i);
                        if (childAt instanceof LinearLayout)
                        {
                            if (childAt.getTag() != null && TextUtils.equals((String)childAt.getTag(), mCategory) == true)
                            {
                                mCategoryClickListener.onClick(childAt);
                                break;
                            }
                        }
                    }
                }
                mDateTV.setText(Util.DateTimeUtil.getTxnFormattedDate(mTxnCalendar));
            }
        });
        // Focus on the amount field opens the keyboard.
        mAmountET.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    mAmountET.requestFocus();
                    mInputMethodManager.showSoftInput(mAmountET, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        mDetailsContainer = findViewById(R.id.details_container);
        mDetailsContainer.setOnClickListener(mDetailsClickListener);

        // A restored photo path expands the details section so the photo container is visible.
        if (!TextUtils.isEmpty(mImageFilePath))
        {
            mDetailsClickListener.onClick(null);
        }
        // First-run hint for cash accounts outside a group. It shows only while
        // Pref-Count-In-Expense has never been stored and the hint flag is absent. The flag is
        // written before the dialog opens, so the hint appears once.
        if (mAccount != null && mAccount.getType() == 7)
        {
            if (mGroup == null &&
                    sp.contains("Pref-Count-In-Expense") == false &&
                    sp.contains("Pref-Show-Count-In-Expense-Info") == false)
            {
                sp.edit().putBoolean("Pref-Show-Count-In-Expense-Info",true).apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setMessage(getString(R.string.count_in_expense_info))
                        .setPositiveButton(getString(R.string.got_it), null)
                        .show();
            }
        }

        // Sends a screen-view hit with the class name as the screen name.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Both branches finish the activity; other items also reach the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                finish();
                return super.onOptionsItemSelected(item);
        }
    }

    // Accounts a spend can be added to
    private ArrayList<Account> getAccounts()
    {
        // Reads the accounts from the app and keeps types 1, 2, 3, 7, 17 and 18 in their original
        // order, which becomes the dropdown order.
        ArrayList<Account> accounts = WalnutApp.getInstance().readAccounts();
        ArrayList<Account> filtered = new ArrayList<>();
        for (Account account : accounts)
        {
            switch (account.getType())
            {
                case 1:
                case 2:
                case 3:
                case 7:
                case 17:
                case 18:
                    filtered.add(account);
                    break;
                default:
                    break;
            }
        }
        return filtered;
    }

    /**
     * Redraws the tag chips from mTags and mSelectedTag, keeping the expanded or collapsed state
     * stored as a Boolean on the expand button. The button shows only above the 7-tag limit. At or
     * below it, a collapsed or unset state is pinned to false and any rotation is cleared.
     */
    private void refreshTagContainer()
    {
        mTagOptionsContainer.removeAllViews();
        Boolean tag = (Boolean)mTagExpandBtn.getTag();
        if(mTags.size() > FULL_TAG_VISIBLE_COUNT)
        {
            mTagExpandBtn.setVisibility(View.VISIBLE);
        } else
        {
            mTagExpandBtn.setVisibility(View.INVISIBLE);
            if (tag == null || tag == false)
            {
                mTagExpandBtn.setTag(false);
                mTagExpandBtn.clearAnimation();
            }
        }

        if (tag != null && tag == true)
        {
            refreshTagOptionContainer(false);
        }
        else
        {
            refreshTagOptionContainer(true);
        }
    }

    /**
     * Loads all tags, draws them and wires the add, save and cancel buttons and the new-tag field.
     * The add button slides right by DIST to reveal the editor, and every close path slides it
     * back.
     */
    private void setupTagsView()
    {
        mTags = dbHelper.getAllTags();
        mTagExpandBtn.setOnClickListener(mTagExpandListener);
        mAddTagBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAddTagBtn.animate().translationXBy(DIST).setDuration(300).start();
                mAddNewTagLL.setVisibility(View.VISIBLE);
                mNewTagET.requestFocus();
            }
        });

        refreshTagContainer();
        mSaveTagBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAddTagBtn.animate().translationXBy(-DIST).setDuration(300).start();
                String newTag = mNewTagET.getText().toString();
                mAddNewTagLL.setVisibility(View.GONE);
                mNewTagET.setText("");
                mNewTagET.clearFocus();
                mNewTagET.setTag(false);
                mInputMethodManager.hideSoftInputFromWindow(mNewTagET.getApplicationWindowToken(), 0);

                // strip spaces, commas and the leading '#', then skip tags that already exist
                boolean tagSimilar = false;
                if (!TextUtils.isEmpty(newTag))
                {
                    // removing only space and comma
                    newTag = newTag.replace(" ", "").replace(",","");
                    // The text watcher keeps a leading #, so dropping the first character leaves
                    // the bare tag: #Road trip becomes #Roadtrip and then Roadtrip. Input of only
                    // # or spaces ends up empty and adds nothing.
                    newTag = newTag.substring(1);

                    if (!TextUtils.isEmpty(newTag))
                    {
                        Tag newtag = null;
                        // Duplicates are checked against all tags, ignoring case; a match adds
                        // nothing and leaves the selection as it was.
                        for (Tag tag : mTags)
                        {
                            tagSimilar = tag.getTag().equalsIgnoreCase(newTag);
                            if (tagSimilar)
                            {
                                break;
                            }
                        }
                        if (tagSimilar == false)
                        {
                            // A new tag is stored, selected, and placed at the front of both
                            // lists.
                            newtag = addNewUserTag(newTag);
                            mSelectedTag.add(0, newtag);
                            mTags.add(0, newtag);
                            final Boolean tag = (Boolean)mTagExpandBtn.getTag();
                            final Tag finalNewtag = newtag;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            {
                                mTagOptionsContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_APPEARING);
                            }
                            else
                            {
                                mTagOptionsContainer.setLayoutTransition(new LayoutTransition());
                            }
                            // The chip appears after 300 ms, the same length as the button's
                            // slide, with only CHANGE_APPEARING enabled so neighbouring chips
                            // shift; the transition is disabled again afterwards. When collapsed
                            // and over the 7-chip limit, the last chip is removed so the count
                            // stays at the limit.
                            mTagOptionsContainer.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    addTagToView(mTagOptionsContainer, finalNewtag, mTagOptionsClickListener, mTagDeleteClickListener,true);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    {
                                        mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_APPEARING);
                                    }
                                    else
                                    {
                                        mTagOptionsContainer.setLayoutTransition(null);
                                    }
                                    if ((tag == null || tag == false) && mTagOptionsContainer.getChildCount() > FULL_TAG_VISIBLE_COUNT) {
                                        mTagOptionsContainer.removeViewAt(mTagOptionsContainer.getChildCount() - 1);
                                    }
                                }
                            }, 300);
                        }
                    }
                }

                // The expand button appears once the tag count passes the limit.
                if (mTags.size() > FULL_TAG_VISIBLE_COUNT)
                {
                    mTagExpandBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        mCancelTagBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAddTagBtn.animate().translationXBy(-DIST).setDuration(300).start();
                mAddNewTagLL.setVisibility(View.GONE);
                mNewTagET.setText("");
                mNewTagET.clearFocus();
                mNewTagET.setTag(false);
                mInputMethodManager.hideSoftInputFromWindow(mNewTagET.getApplicationWindowToken(), 0);
            }
        });


        // Tapping or focusing the new-tag field marks it active through its tag and shows the
        // keyboard.
        final View.OnClickListener NewTagListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mNewTagET.requestFocus();
                mNewTagET.setTag(true);
                mInputMethodManager.showSoftInput(mNewTagET, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        mNewTagET.clearFocus();
        mNewTagET.setOnClickListener(NewTagListener);
        mNewTagEditorActionListener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Keyboard Done runs the same path as the save button.
                    mSaveTagBtn.performClick();
                }
                return false;
            }
        };
        mNewTagET.setOnEditorActionListener(mNewTagEditorActionListener);

        mNewTagET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each non-empty edit without a leading # gets one prefixed, and the cursor moves
                // to the end. Setting the text re-enters this callback, which then finds the # and
                // stops.
                if (!TextUtils.isEmpty(s))
                {
                    String str = s.toString();
                    if (!str.startsWith("#"))
                    {
                        mNewTagET.setText("#" + mNewTagET.getText());
                        mNewTagET.setSelection(mNewTagET.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        mNewTagET.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    NewTagListener.onClick(v);
                }
            }
        });

    }

    /**
     * Appends chips to the container, which callers empty first. Selected tags come first, then
     * the remaining tags whose text matches no selected tag, ignoring case. With limit set, a chip
     * is added only while fewer than 7 exist: with 2 selected and 10 others, the 2 selected and
     * the first 5 others are shown. Without limit every tag is shown.
     */
    private void refreshTagOptionContainer(boolean limit)
    {

        // should always add selected tags
        for (Tag tag : mSelectedTag)
        {
            if ((limit && mTagOptionsContainer.getChildCount() < FULL_TAG_VISIBLE_COUNT) || !limit)
            {
                addTagToView(mTagOptionsContainer, tag, mTagOptionsClickListener, mTagDeleteClickListener, false);
            }
        }

        // now add other tags from tags pane
        for (Tag tag : mTags)
        {
            boolean exist = false;
            for (Tag selectTag : mSelectedTag)
            {
                if (selectTag.getTag().equalsIgnoreCase(tag.getTag()))
                {
                    exist = true;
                    break;
                }
            }
            if (!exist && ((limit && mTagOptionsContainer.getChildCount() < FULL_TAG_VISIBLE_COUNT) || !limit))
            {
                addTagToView(mTagOptionsContainer, tag, mTagOptionsClickListener, mTagDeleteClickListener, false);
            }
        }
    }

    /**
     * Implementation of rotate animation
     */
    public void expandAnimate(final ImageButton v)
    {
        RotateAnimation anim = new RotateAnimation(0.0f, 180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                v.setSelected(!v.isSelected());
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        v.startAnimation(anim);
    }

    /**
     * Sends an analytics hit and inserts the tag, returning the Tag built by dbHelper.addTag.
     */
    private Tag addNewUserTag(String newTag)
    {
        WalnutApp.getInstance().sendAppStatsHit("TagAdded", TAG, 1L);
        return dbHelper.addTag(newTag);
    }

    /**
     * Inflates one chip 33dp high with 5-pixel margins. Only in the options container does it get
     * # text, the Tag object as its view tag and selected styling. A chip matching a selected tag
     * is styled at once unless animate is set; with animate it goes to index 0 and is styled 600
     * ms later. Any other chip is appended.
     */
    private void addTagToView(FlowLayout layout, Tag tag, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener, boolean animate)
    {
        final TextView tagTV = (TextView)mInflater.inflate(R.layout.tag_item, null);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33.0f, getResources().getDisplayMetrics()));
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(5, 5, 5, 5);
        boolean selected = false;
        if (layout == mTagOptionsContainer)
        {
            tagTV.setText("#" + tag.getTag());
            tagTV.setTag(tag);
            tagTV.setTextColor(getResources().getColor(R.color.link_text_blue));
            tagTV.setTextSize(16.0f);
            for (Tag selectTag : mSelectedTag)
            {
                if (TextUtils.equals(selectTag.getTag(), tag.getTag()))
                {
                    if (!animate)
                    {
                        tagTV.setBackgroundResource(R.drawable.tag_chip_bg);
                        tagTV.setTextColor(getResources().getColor(R.color.white));
                    }
                    selected = true;
                }
            }
        }
        if (selected && animate)
        {
            // newly added selected tag goes first and is highlighted after a delay
            layout.addView(tagTV, 0, params);
            tagTV.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    tagTV.setBackgroundResource(R.drawable.tag_chip_bg);
                    tagTV.setTextColor(getResources().getColor(R.color.white));
                }
            }, 600);
        }
        else
        {
            layout.addView(tagTV, params);
        }
        if (clickListener != null)
        {
            tagTV.setOnClickListener(clickListener);
        }
        if (longClickListener != null)
        {
            tagTV.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Uses the same slide animation pair on exit as onCreate uses on entry.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.enter_slide_up, R.anim.exit_slide_down);
    }

    /**
     * Saves what onCreate reads back under the same keys: account id, amount, date, category,
     * intent action, group id, photo path, colour and origin. Null or empty values are skipped, so
     * onCreate's defaults apply to them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.i(TAG, "------- onSaveInstanceState------- ");
        super.onSaveInstanceState(outState);

        if (mAccount != null)
        {
            outState.putLong("AccountId", mAccount.get_id());
        }
        outState.putDouble("Amount", mAmount);
        outState.putLong("Date", mTxnCalendar.getTimeInMillis());
        if (mCategory != null)
        {
            outState.putString("Category", mCategory);
        }
        if (TextUtils.isEmpty(mIntentAction) == false)
        {
            outState.putString("ActionAddMoreCash", mIntentAction);
        }
        if (mGroup != null)
        {
            outState.putLong("GroupID", mGroup.get_id());
        }
        if (TextUtils.isEmpty(mImageFilePath) == false)
        {
            outState.putString("PhotoPath", mImageFilePath);
        }
        outState.putInt("Color",mColor);
        outState.putString("Origin", GA_Origin);
    }

    /**
     * Back first closes an open dropdown. Otherwise a non-zero amount leads to saving. With
     * Pref-Auto-Save off, a dialog offers yes, no (finish without saving) or always save, which
     * stores the preference and then saves; with it on, the save happens at once. An amount that
     * does not parse counts as 0, and the activity simply finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (mMemberListContainer.getVisibility() == View.VISIBLE)
        {
            animateMemberList(false);
        } else
        {
            if (TextUtils.isEmpty(mAmountET.getText().toString()) == false)
            {
                try
                {
                    mAmount = Double.parseDouble(mAmountET.getText().toString().replace(",", "."));
                } catch (NumberFormatException e)
                {
                    mAmount = 0.0;
                }
            }
            if (mAmount != 0.0)
            {
                if (sp.getBoolean("Pref-Auto-Save", false) == false)
                {
                    new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                            .setMessage(getString(R.string.save_changes_prompt))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    mDoneClickListener.onClick(null);
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            })
                            .setNeutralButton(getString(R.string.always_save), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    sp.edit().putBoolean("Pref-Auto-Save", true).apply();
                                    mDoneClickListener.onClick(null);
                                }
                            })
                            .show();
                } else
                {
                    mDoneClickListener.onClick(null);
                }
            } else
            {
                finish();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cancels a running lookup; onPostExecute also checks isFinishing before touching views.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "------- onDestroy------- ");
        if (mGetSimilarTxnTask != null)
        {
            mGetSimilarTxnTask.cancel(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Clears the photo path and image and brings back the add-photo text and the source spinner.
     * mPhotoFile is left as it was.
     */
    private void resetPhotoContainer()
    {
        mImageFilePath = null;
        mPhoto.setImageBitmap(null);
        mPhoto.setVisibility(View.GONE);
        mAddPhotoTV.setText(getResources().getString(R.string.add_photo));
        mAddPhotoTV.setVisibility(View.VISIBLE);
        mGallerySpinner.setVisibility(View.VISIBLE);
        mPhotoRemoveIV.setVisibility(View.GONE);
    }

    /**
     * Clears the form for another entry after a save: photo, tags, new-tag editor, note, name,
     * amount, category selection, new-category editor and category scroll, with the date set back
     * to now. The account, the expense switch and the chosen group member stay, so the next entry
     * uses them.
     */
    private void resetViews()
    {
        resetPhotoContainer();

        resetTagContainer();
        mNewTagET.setText(null);

        // The add-tag button slides back only if the editor was open, which keeps the slides
        // paired.
        if (mAddNewTagLL.getVisibility()== View.VISIBLE)
        {
            mAddTagBtn.animate().translationXBy(-DIST).setDuration(300).start();
            mAddNewTagLL.setVisibility(View.GONE);
        }

        mNoteET.setText(null);
        mPosET.setText("");
        mPosET.requestFocus();
        mAmount = 0.0;
        mAmountET.setText(null);
        mCalendarToday = Calendar.getInstance();
        mTxnCalendar = Calendar.getInstance();
        mDateTV.setText(Util.DateTimeUtil.getTxnFormattedDate(mTxnCalendar));
        mCategory = null;
        mDefaultCategoryTitle.setText(getString(R.string.choose_category));

        if (mSelector != null)
        {
            CategoryView.CategoryHolder holder = (CategoryView.CategoryHolder)mSelector.getTag(R.id.categoryHolder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    mSelector.isAttachedToWindow())
            {
                Animator anim = ViewAnimationUtils.createCircularReveal(mSelector, mSelector.getWidth() / 2, mSelector.getHeight() / 2, 0, mSelector.getHeight());
                anim.start();
            }
            holder.categoryIcon.setImageDrawable(holder.categoryInfo.getDrawableRing(ManualTxnActivity.this));
            mSelector = null;
        }

        refreshNewCategory();
        mCategoryScroller.scrollTo(0,0);
    }

    private void resetTagContainer()
    {
        mSelectedTag.clear();
        refreshTagContainer();
    }


    /**
     * True only when the launching intent's action was AddCashExpense.
     */
    private boolean hasMoreCashEntries()
    {
        if (TextUtils.equals(mIntentAction,"AddCashExpense") == true)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Animates the dropdown's height between 0 and listHeight over 250 ms. Showing makes it
     * visible as the animation starts, and hiding sets it GONE at the end. A show request while
     * visible, or a hide request while gone, returns early. The arrow rotation starts each time,
     * and the animator is stored as the view's tag.
     */
    private void animateMemberList(boolean show)
    {
        ValueAnimator animator;
        if (show)
        {
            if (mMemberListContainer.getVisibility() == View.VISIBLE)
            {
                return;
            }
            animator = ValueAnimator.ofInt(0, listHeight);
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);
                    mMemberListContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                }
            });
        }
        else
        {
            if (mMemberListContainer.getVisibility() == View.GONE)
            {
                return;
            }
            animator = ValueAnimator.ofInt(listHeight, 0);
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    mMemberListContainer.setVisibility(View.GONE);
                }
            });
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                mMemberListContainer.getLayoutParams().height = ((Integer)valueAnimator.getAnimatedValue());
                mMemberListContainer.requestLayout();
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(250L);
        animator.start();
        rotateDropDownArrow(show);
        mMemberListContainer.setTag(animator);
    }

    /**
     * Turns the arrow to 180 degrees when opening and back to 0 when closing, over 400 ms.
     * fillAfter keeps the final angle after the animation ends.
     */
    public void rotateDropDownArrow(boolean show)
    {
        if (show)
        {
            final RotateAnimation rotateDropDown = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateDropDown.setFillAfter(true);
            rotateDropDown.setDuration(400);
            mDropDownIcon.startAnimation(rotateDropDown);
        }
        else
        {
            final RotateAnimation rotateDropDown = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateDropDown.setFillAfter(true);
            rotateDropDown.setDuration(400);
            mDropDownIcon.startAnimation(rotateDropDown);
        }
    }

    /**
     * Hides and empties the new-category editor and hides the keyboard. The Boolean tag goes to
     * false, so the next tap on the add item opens the editor again.
     */
    private void refreshNewCategory()
    {
        mInputMethodManager.hideSoftInputFromWindow(mNewCategoryET.getApplicationWindowToken(), 0);
        mNewCategoryET.setText("");
        mNewCategoryET.clearFocus();
        mNewCategoryET.setVisibility(View.GONE);
        mNewCategorySave.setVisibility(View.GONE);
        mNewCategoryCancel.setVisibility(View.GONE);
        mNewCategoryET.setTag(false);
    }

    /**
     * The text is read before refreshNewCategory empties the field. Whitespace-only input trims to
     * empty and is ignored. A valid name is stored with the current colour, inflated as a new item
     * and selected.
     */
    private void createNewCategory()
    {
        String category = mNewCategoryET.getText().toString();

        refreshNewCategory();

        if (!TextUtils.isEmpty(category))
        {
            category = category.trim();
        }
        if (!TextUtils.isEmpty(category))
        {
            WalnutApp.getInstance().sendAppStatsHit("CategoryAdded", category, 1L);
            CategoryInfo categoryInfo = WalnutApp.getInstance().addNewCategoryToPref(category, mNewCatColor);

            View selectedLayout = CategoryView.inflateCategoryView(this, mInflater, mCategoryContainer, categoryInfo, mCategoryClickListener, null, true, R.layout.category_item);

            // pick a different colour for the next new category
            int color = getResources().getColor(WalnutResourceFactory.accented_colors[mRandom.nextInt(WalnutResourceFactory.accented_colors.length)]);
            // Draws again until the colour differs from the one just used. The loop ends only if
            // accented_colors holds at least two distinct colours.
            while (mNewCatColor == color)
            {
                color = getResources().getColor(WalnutResourceFactory.accented_colors[mRandom.nextInt(WalnutResourceFactory.accented_colors.length)]);
            }
            mNewCatColor = color;

            Drawable drawable1 = WalnutResourceFactory.getRingDrawable(ManualTxnActivity.this, R.drawable.ic_category_add_ring, mNewCatColor, false);

            // Both the stored ring and the visible icon of the add item take the new colour.
            mNewCategoryHolder.categoryInfo.setDrawableRing(drawable1);
            mNewCategoryHolder.categoryIcon.setImageDrawable(drawable1);

            mCategoryClickListener.onClick(selectedLayout);
        }
    }

    /**
     * Handles request 4508, which both the camera and the gallery use. A returned data URI is
     * preferred; when the camera returns none, the file passed as its output is used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 4508)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String imageFilePath = null;
                Uri imageURI = null;
                // In case take photo intent finishes with no data (so photo was
                // passed through file) then use the photo file uri instead of
                // querying the gallery for that picture's file path.
                if (data != null && data.getData() != null)
                {
                    imageURI = data.getData();
                }
                else if (mPhotoFile != null)
                {
                    imageURI = Uri.fromFile(mPhotoFile);
                }
                if (imageURI != null)
                {
                    Log.d(TAG, "URI " + imageURI);

                    // A file URI gives the path directly. A content URI is looked up in the media
                    // store's DATA column, and when rows come back the first row's value is the
                    // path.
                    if (TextUtils.equals(imageURI.getScheme(), "file"))
                    {
                        imageFilePath = imageURI.getPath();
                    }
                    else if (TextUtils.equals(imageURI.getScheme(), "content"))
                    {
                        try
                        {
                            Cursor cursor = getContentResolver().query(imageURI, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                            if (cursor != null)
                            {
                                cursor.moveToFirst();
                                if (cursor.getCount() > 0)
                                {
                                    int columnIndex = 0;
                                    imageFilePath = cursor.getString(columnIndex);
                                }
                                cursor.close();
                            }
                        }
                        catch (CursorIndexOutOfBoundsException e)
                        {
                            // This happens when authorities is .fileprovider
                            if (TextUtils.equals(imageURI.getAuthority(),getApplicationContext().getPackageName() + ".fileprovider"))
                            {
                                // Appends the FileProvider URI's path to the external storage root
                                // to rebuild a file path.
                                imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + imageURI.getPath();
                                Log.d(TAG, "imageFilePath " + imageFilePath);
                            }
                        }
                    }
                    else
                    {
                        Log.i(TAG, "Unknown file type");
                    }

                    // A found path replaces the current photo. It is shown at once with storage
                    // permission, or after permission is granted.
                    if (imageFilePath != null)
                    {
                        mImageFilePath = imageFilePath;
                        WalnutApp.getInstance().sendAppStatsHit("PhotoAdded","Photo",0L);
                        if (StoragePermissionModel.getInstance().hasStoragePermission(ManualTxnActivity.this))
                        {
                            showPhoto(mImageFilePath);
                        }
                        else
                        {
                            mPermissionResultListener = checkStoragePermission(this, mImageFilePath);
                        }
                    }
                }
                // With no photo, the add controls are shown again; the cancelled-pick branch below
                // does the same.
                if (mImageFilePath == null)
                {
                    mAddPhotoTV.setVisibility(View.VISIBLE);
                    mGallerySpinner.setVisibility(View.VISIBLE);
                }

                // The photo-backup hint shows once: photo sync must be on, the user not yet asked,
                // and the backup setting equal to its disable value. The asked flag is stored
                // before the dialog opens.
                if (   sp.getBoolean(getResources().getString(R.string.sync_photos), true)
                        && sp.getBoolean(getResources().getString(R.string.asked_user_photo_backup), false) == false
                        && TextUtils.equals(sp.getString(getResources().getString(R.string.pref_backup_photos_spec), getResources().getString(R.string.pref_backup_photos_default_spec)), getResources().getString(R.string.pref_backup_photos_disable)))
                {
                    sp.edit().putBoolean(getResources().getString(R.string.asked_user_photo_backup), true).apply();
                    showAskForPhotoBackupDialog();
                }
            }
            else
            {
                if (mImageFilePath == null)
                {
                    mAddPhotoTV.setVisibility(View.VISIBLE);
                    mGallerySpinner.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            Log.i(TAG, getString(R.string.unknown_request_code, requestCode));
        }
    }

    /**
     * Offers to open the settings screen with the action EnablePhotoBackup.
     */
    private void showAskForPhotoBackupDialog()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ManualTxnActivity.this, R.style.AlertDialogTheme);
        alertDialog.setTitle("Please note");
        alertDialog.setMessage("Photo backup is turned off");
        alertDialog.setPositiveButton("Turn On", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(ManualTxnActivity.this, AppSettingsActivity.class).setAction("EnablePhotoBackup"));
            }
        });
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.show();
    }

    /**
     * Returns a file in a folder named by the app_name string on external storage, creating the
     * folder if needed, and returns null if it cannot be created. Without a name, the file is
     * called IMG_ plus a yyyyMMdd_HHmmss timestamp formatted in the US locale, ending in .jpg.
     * Only the path is built; no file is created.
     */
    private File getOutputMediaFile(String fileName)
    {
        // External sdcard location
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(org.npci.upi.security.pinactivitycomponent.R.string.app_name));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
        {
            Log.i(TAG, "failed to create directory");
            return null;
        }

        // Create a media file name
        if (fileName != null)
        {
            return new File(mediaStorageDir.getPath() + File.separator + fileName);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    /**
     * True when at least one activity can handle the intent as a default action.
     */
    public boolean isAvailable(Intent intent)
    {
        final PackageManager mgr = getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * Decodes the image and shows it scaled to the photo frame width, corrected for EXIF rotation.
     * It needs a prior layout so the frame has a width. A missing file clears the path and hides
     * the photo, the spinner and the remove button.
     */
    private void showPhoto(String imageFilePath)
    {
        File file = new File(imageFilePath);
        if (file.exists())
        {
            mPhoto.setVisibility(View.VISIBLE);
            int viewWidth = findViewById(R.id.photo_frame).getWidth();

            // EXIF orientations 6 and 8 are the 90- and 270-degree rotations. A read error leaves
            // -1, which matches neither.
            int orientation = -1;
            try
            {
                ExifInterface exifInterface = new ExifInterface(imageFilePath);
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            } catch (IOException e)
            {
                e.printStackTrace();
            }
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first pass decodes only the bounds into outWidth and outHeight.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath, bmOptions);
            int angle = 0;
            if (bmOptions.outHeight > bmOptions.outWidth)
            {
                angle = 90;
            }
            if (bmOptions.outHeight != 0)
            {
                // scaleValue is the frame width stretched by the image's aspect ratio. For a
                // 4000x3000 image in a 1000-pixel frame with normal orientation, scaleValue is
                // 1333, width 1333 and height 1000. The loop compares the source height with width
                // and the source width with height, halving both until neither is over: shift 2
                // gives 750 and 1000, so inSampleSize is 4 and the bitmap decodes at 1000x750.
                int scaleValue = bmOptions.outWidth * viewWidth / bmOptions.outHeight;
                int width = viewWidth;
                int height = scaleValue;
                if (angle != 90 && orientation != 6 && orientation != 8)
                {
                    width = scaleValue;
                    height = viewWidth;
                }
                int scaleBy = 0;
                while ((bmOptions.outHeight >> scaleBy) > width || (bmOptions.outWidth >> scaleBy) > height)
                {
                    scaleBy++;
                }
                bmOptions.inSampleSize = 1 << scaleBy;
            } else
            {
                // A zero height means no bounds were read, and the full decode then uses sample
                // size 1.
                bmOptions.inSampleSize = 1;
            }
            bmOptions.inJustDecodeBounds = false;
            Bitmap imageBitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
            // Images tagged 6 or 8 are turned by 90 degrees after decoding.
            if (orientation == 6 || orientation == 8)
            {
                imageBitmap = rotateBitmap(imageBitmap, 90);
            }
            mPhoto.setImageBitmap(imageBitmap);

            mPhotoRemoveIV.setVisibility(View.VISIBLE);
            // Registers the file with the media scanner; the callback only logs the path.
            MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{imageFilePath}, null, new MediaScannerConnection.OnScanCompletedListener()
            {
                @Override
                public void onScanCompleted(String path, Uri uri)
                {
                    Log.i(TAG, "Scanned " + path);
                }
            });
        }
        else
        {
            mImageFilePath = null;
            mPhoto.setVisibility(View.GONE);
            mAddPhotoTV.setVisibility(View.VISIBLE);
            mGallerySpinner.setVisibility(View.GONE);
            mPhotoRemoveIV.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a new bitmap rotated by angle with filtering. The source bitmap is left as it is.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Prepares a camera intent that writes to a new file shared through FileProvider, and launches
     * it after the camera and storage permissions are held. If the file cannot be made, the intent
     * has no output, and onActivityResult relies on the returned data.
     */
    private void launchCameraIntent()
    {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Output file for captured image
        mPhotoFile = getOutputMediaFile(null);
        if (mPhotoFile != null)
        {
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", mPhotoFile));
        }
        if (isAvailable(takePhotoIntent))
        {
            if (CameraPermissionModel.getInstance().hasCameraPermission(ManualTxnActivity.this) == false)
            {
                requestCameraPermission(takePhotoIntent);
            }
            else
            {
                mPermissionResultListener = checkStoragePermission(this, takePhotoIntent, 4508);
            }
        }
        else
        {
            Toast.makeText(this, "No Activity found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for camera permission without ending the activity on denial. Once granted, the storage
     * check runs and launches the camera.
     */
    private void requestCameraPermission(final Intent takePhotoIntent)
    {
        mPermissionResultListener = CameraPermissionModel.getInstance().exitOnDeny(false).checkCameraPermission(this, getString(R.string.camera_permission_rationale),
                new PermissionModel.PermissionsGrantedListenerHelper()
                {
                    @Override
                    public void OnPermissionsGranted()
                    {
                        mPermissionResultListener = checkStoragePermission(ManualTxnActivity.this, takePhotoIntent, 4508);
                    }
                });
    }

    /**
     * Picks an image from the external media store after storage permission is held.
     */
    private void launchGalleryIntent()
    {
        // Pick media file here
        Intent pickContactsIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickContactsIntent.setType("image/*");
        if (isAvailable(pickContactsIntent))
        {
            mPermissionResultListener = checkStoragePermission(this, pickContactsIntent, 4508);
        }
        else
        {
            Toast.makeText(this, "No Activity found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On grant, shows the photo. The backup hint here runs when the asked flag is true, and the
     * flag is then cleared.
     */
    private RequestPermissionResultListener checkStoragePermission(Activity activity, final String imageFilePath)
    {
        return StoragePermissionModel.getInstance().checkStoragePermission(activity, getResources().getString(R.string.storage_permission_rationale_photo),
                new PermissionModel.PermissionsGrantedListenerHelper()
                {
                    @Override
                    public void OnPermissionsGranted()
                    {
                        showPhoto(imageFilePath);

                        if (   sp.getBoolean(getResources().getString(R.string.sync_photos), true)
                                && sp.getBoolean(getResources().getString(R.string.asked_user_photo_backup), false))
                        {
                            showAskForPhotoBackupDialog();
                            sp.edit().putBoolean(getResources().getString(R.string.asked_user_photo_backup), false).apply();
                        }
                    }
                });
    }

    /**
     * On grant, starts the intent for a result under the given request code.
     */
    public RequestPermissionResultListener checkStoragePermission(final Activity activity, final Intent intent, final int requestCode)
    {
        return StoragePermissionModel.getInstance().checkStoragePermission(activity, getResources().getString(R.string.storage_permission_rationale_gallery),
                new PermissionModel.PermissionsGrantedListenerHelper()
                {
                    @Override
                    public void OnPermissionsGranted()
                    {
                        activity.startActivityForResult(intent, requestCode);
                    }
                });
    }

    /**
     * Forwards the result to the listener from the latest request; with no listener, results are
     * dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (mPermissionResultListener != null)
        {
            mPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Evaluates the amount as an arithmetic expression and shows the result
    private class AmountChangeListener implements TextWatcher
    {
        private EditText amount;
        private DecimalFormat decimalFormat;

        /**
         * The 0.00 format uses the default locale, so its decimal separator decides how commas are
         * treated.
         */
        public AmountChangeListener(EditText amount)
        {
            this.amount = amount;
            decimalFormat = new DecimalFormat("0.00");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The field may hold an arithmetic expression. Where the decimal separator is a comma,
            // commas become points before parsing; elsewhere they are dropped, so "1,200+50"
            // evaluates to 1250 and shows "1250.00".
            String str = s.toString().trim();
            // Three outcomes set the result label. A valid expression shows its value. Text with
            // no digit counts as valid with 0. Text with digits that does not parse is invalid and
            // leaves the label unchanged.
            boolean hasOperator = true;
            double result;
            boolean valid;
            if (!TextUtils.isEmpty(str))
            {
                try
                {
                    boolean commaDecimal = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator() == ',';
                    Expression expression = new ExpressionBuilder(commaDecimal ? str.replace(",", ".") : str.replace(",", "")).build();
                    // 100+50 validates, evaluates to 150 and turns the text the valid colour.
                    if (expression.validate().isValid())
                    {
                        amount.setTextColor(getResources().getColor(R.color.amount_valid_text));
                        result = expression.evaluate();
                        valid = true;
                    }
                    else
                    {
                        amount.setTextColor(getResources().getColor(R.color.category_color_other));
                        result = 0.0;
                        // Invalid input with no digit, such as abc, still counts as valid with 0,
                        // so the label becomes 0.00. Input with digits, such as 12+, is invalid
                        // and keeps its previous label.
                        valid = !str.matches(".*\\d+.*");
                    }
                }
                catch (Exception e)
                {
                    amount.setTextColor(getResources().getColor(R.color.category_color_other));
                    result = 0.0;
                    valid = !str.matches(".*\\d+.*");
                }
                // Text with no operator or bracket is a plain number, so no result label is
                // needed.
                if (!str.contains("+") && !str.contains("-") && !str.contains("*") && !str.contains("/")
                        && !str.contains("(") && !str.contains(")"))
                {
                    hasOperator = false;
                }
            }
            else
            {
                result = 0.0;
                valid = true;
                hasOperator = false;
            }

            // The label shows only for non-empty text that contains an operator. For 100+50 it
            // reads 150.00; for 250 its text becomes 250.00 but it stays hidden.
            if ((valid && result == 0.0 && TextUtils.isEmpty(str)) || !hasOperator)
            {
                mAmountResult.setVisibility(View.GONE);
            }
            else
            {
                mAmountResult.setVisibility(View.VISIBLE);
            }
            if (valid)
            {
                mAmountResult.setText(decimalFormat.format(result));
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }
    }

    /**
     * Debounces the similar-transaction lookup. Each change cancels the pending timer and lookup,
     * and afterTextChanged schedules a new one 600 ms later. Names of 2 characters or fewer search
     * with an empty string.
     */
    private class POSNameChangeListener implements TextWatcher
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (mTimer != null)
            {
                mTimer.cancel();
            }
            if (mGetSimilarTxnTask != null)
            {
                mGetSimilarTxnTask.cancel(true);
                mGetSimilarTxnTask = null;
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            final String posName = s.toString().trim();
            // A new Timer is made for each edit, and its task runs on that timer's own thread
            // rather than the main thread.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    String name = "";
                    if (posName.length() > 2)
                    {
                        name = posName;
                    }
                    if (mGetSimilarTxnTask == null)
                    {
                        mGetSimilarTxnTask = new GetSimilarTxn();
                        mGetSimilarTxnTask.execute(name);
                    } else
                    {
                        mGetSimilarTxnTask.cancel(true);
                        mGetSimilarTxnTask = null;
                        mGetSimilarTxnTask = new GetSimilarTxn();
                        mGetSimilarTxnTask.execute(name);
                    }
                }
            }, 600);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }
    }

    /**
     * Finds the first transaction for the given place name that has a category and is not marked
     * uncategorised. A hit selects its category and is kept in mTxnSimilar for its place data at
     * save time. No hit clears the category title and selection. Cancelling clears mTxnSimilar.
     */
    private class GetSimilarTxn extends AsyncTask<String, Void, Transaction>
    {
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            mTxnSimilar = null;
        }

        @Override
        protected Transaction doInBackground(String... params)
        {
            // A task cancelled before it starts returns without querying.
            if (isCancelled())
            {
                return null;
            }
            String pos = params[0];
            // Searches with pos as the place filter; the order of the returned list decides which
            // match wins.
            ArrayList<ShortSms> smses = dbHelper.getTransactions(null, null, pos, null, null, false);
            for (ShortSms sms : smses)
            {
                Transaction txn = (Transaction)sms;
                if (!TextUtils.isEmpty(txn.getTxnCategories()) && !txn.isNotCategorised())
                {
                    return txn;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Transaction txn)
        {
            // No UI changes once the activity is finishing.
            if (isFinishing())
            {
                return;
            }
            mTxnSimilar = txn;
            // Each category item whose tag equals the found category is clicked, which also sets
            // mCategory.
            if (txn != null && !isCancelled())
            {
                int childCount = mCategoryContainer.getChildCount();
                for (int i = 0; i < childCount; i++)
                {
                    View childAt = mCategoryContainer.getChildAt(i);
                    if (childAt instanceof LinearLayout)
                    {
                        if (childAt.getTag() != null && TextUtils.equals((String)childAt.getTag(), txn.getTxnCategories()) == true)
                        {
                            mCategory = txn.getTxnCategories();
                            mCategoryClickListener.onClick(childAt);
                        }
                    }
                }
            }
            else
            {
                // With no match, the title goes back to its prompt and the previous selection
                // loses its filled icon.
                mDefaultCategoryTitle.setText(getString(R.string.choose_category));
                if (mSelector != null)
                {
                    CategoryView.CategoryHolder holder = (CategoryView.CategoryHolder)mSelector.getTag(R.id.categoryHolder);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                            mSelector.isAttachedToWindow())
                    {
                        Animator anim = ViewAnimationUtils.createCircularReveal(mSelector, mSelector.getWidth() / 2, mSelector.getHeight() / 2, 0, mSelector.getHeight());
                        anim.start();
                    }
                    holder.categoryIcon.setImageDrawable(holder.categoryInfo.getDrawableRing(ManualTxnActivity.this));
                    mSelector = null;
                }
            }
        }
    }

    // Detects whether the soft keyboard is shown from the visible window height
    public class CustomOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private int EstimatedKeyboardDP = 0;
        private Rect r = null;

        CustomOnGlobalLayoutListener()
        {
            // The threshold is 128dp, plus 48dp from Lollipop on, giving 176dp there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                EstimatedKeyboardDP += 48;
            }
            EstimatedKeyboardDP += 128;
            r = new Rect();
        }

        @Override
        public void onGlobalLayout()
        {
            DisplayMetrics metrics = mSuperContainer.getResources().getDisplayMetrics();
            int estimatedKeyboardHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, metrics);
            mSuperContainer.getWindowVisibleDisplayFrame(r);
            // Compares the root height with the visible frame height. At density 3 the 176dp
            // threshold is 528 px, so a 1920 px root with a 1200 px visible frame gives a
            // difference of 720, over 528, and the keyboard counts as shown.
            int heightDiff = mSuperContainer.getRootView().getHeight() - (r.bottom - r.top);

            mKeyboardShown = (heightDiff > estimatedKeyboardHeight);
        }
    }
}
