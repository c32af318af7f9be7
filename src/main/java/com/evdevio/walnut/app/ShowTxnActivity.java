/*
 * Shows one stored transaction on a detail screen and lets the user edit it. The transaction is
 * loaded by id from the launch intent or from saved state; some launch actions change it in the
 * database at once, and onCreate then binds the views and calls setupView. setupView fills the
 * amount, account, place, category, tags, note, photo, SMS, split, bill, payment and recurrence
 * sections from the in-memory txn, and it runs again whenever a broadcast or activity result
 * reloads the data. Most edits change txn and view state and set the saveTxn flag, and
 * saveAndUpdateTxn writes them back when the user leaves; a few edits write at once. Place data
 * comes from a merchant search started by doTxnCheckin, whose callbacks hand merchants to
 * WalnutCheckin, and from a Places details lookup that feeds the map and the menu.
 */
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
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import android.animation.LayoutTransition;
import android.app.NotificationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import com.evdevio.walnut.app.adapters.ImageArrayAdapter;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.util.Locale;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import com.evdevio.walnut.app.components.Cluster;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.ImageApi;
import com.evdevio.walnut.app.components.StoragePermissionModel;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;
import java.text.DecimalFormat;
import java.util.Iterator;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.evdevio.walnut.app.components.ContactsPermissionModel;
import com.evdevio.walnut.app.loc.views.LOCDrawDownActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.RotateAnimation;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant;
import com.evdevio.walnut.app.components.GoogleApiInterface;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.network.GooglePlacesSearch;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import android.content.ContentValues;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import com.evdevio.walnut.app.views.ShareHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.DatePicker;
import android.widget.TimePicker;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMConversionRate;
import com.evdevio.walnut.app.components.CameraPermissionModel;
import com.evdevio.walnut.app.components.PermissionModel;
import com.google.android.gms.maps.MapsInitializer;
import java.util.List;

/**
 * Implements four callback interfaces: dialog cancellation (onCancel), merchant search results
 * (onResults, onError), map readiness (onMapReady) and data refresh (onNewDataAvailable). The
 * search and data callbacks rebuild parts of the screen from txn, so they assume onCreate has
 * already bound every view.
 */
public class ShowTxnActivity extends AppCompatActivity implements
        DialogInterface.OnCancelListener,
        HybridMerchantSearch.WalnutSearchCallbacks,
        OnMapReadyCallback, WalnutApp.WalnutConnectionCallbacks {
    /**
     * Also used as the analytics screen name, as the prefix of GA_Origin and as the label of the
     * tag-added analytics hit, so renaming the class changes those reported values.
     */
    private static final String TAG = ShowTxnActivity.class.getSimpleName();

    /**
     * Bill-payment row; it is shown by setupView only while mLinkedBill is non-null, and clicking
     * its cancel button unlinks the bill.
     */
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
    /**
     * Holds one TextView per tag. Each view's tag is its Tag object, which the click and
     * long-click listeners read back. Selected tags come first, and refreshTagOptionContainer caps
     * the container at seven children while it is collapsed.
     */
    private FlowLayout mTagOptionsContainer;
    private TextView mASTVTagTV;
    private TextView mAddPhotoTV;
    private TextView mDownloadPhotoTV;
    private EditText mNewTagET;
    private RelativeLayout mAddNewTagLL;
    private ProgressBar mDownloadPhotoProgress;
    private Spinner mGallerySpinner;

    /**
     * Receives the data-update broadcasts between onStart and onStop, and is also used by the note
     * listener to send the one-time "Pref-SearchDateTapTarget" broadcast.
     */
    private LocalBroadcastManager localBroadcastManager;

    private DBHelper mDBHelper;
    private SharedPreferences sp;
    /**
     * Holds the subscription of the Places details lookup made by searchPlaces; onDestroy disposes
     * it so a late response cannot touch a destroyed screen.
     */
    public CompositeDisposable mDisposable;
    private Resources mResources;
    private Snackbar mSnackbar;
    /**
     * Edit dialog built by showTxnEditDialog. While it is showing, setupView does not start the
     * merchant check-in; it sets mShowCheckinDialog so a later call can do that instead.
     */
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
    /**
     * Account that groups this transaction's recurring cluster. It is looked up once in onCreate
     * from mRecurringAccountUUID, which comes from saved state, from the "AccountUUID" extra of a
     * "recurringTxn" launch, or from the transaction itself.
     */
    private Account mRecurringAccount;
    private String mRecurringAccountUUID;
    /**
     * Set only when the transaction has no tags: tapping the "add tag" prompt swaps it for the
     * full tag editor.
     */
    private View.OnClickListener mTagTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mTagTextContainer.setVisibility(View.GONE);
            mTagContainer.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Transaction on screen. A null value after loading makes onCreate show a toast and finish. It
     * is replaced by a fresh database read in onNewDataAvailable and onNewIntent, and by the value
     * that Cluster.updateClusterTxns returns after a recurrence result.
     */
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
     * autoCategorizing is set just before setupView clicks a category tile in code, so the click
     * listener skips the "CategoryUserSetAdded" hit that is meant for user taps; the listener
     * clears it again on every click.
     */
    boolean catFound = false, autoCategorizing = false;
    /**
     * Result returned to the caller. Its action is set to "ReloadData" whenever something changed
     * that the calling list has to reload.
     */
    private Intent mReturnIntent;
    /**
     * Launch action, taken from the intent or restored from saved state. It decides the launch
     * behaviour: for "NewReminder" it opens a reminder, for "StaAddConversionRate" it defers the
     * check-in and stores the rate per currency, and for "ShowSms" it expands the SMS text.
     */
    private String mAction;
    private String mName;
    private String mPhonenumber;
    /**
     * Category chosen on screen. saveAndUpdateTxn writes it into txn and compares it with
     * mTxnOriginalCategory to decide whether to offer the change to similar transactions.
     */
    private String mCategory;
    private String mTxnOriginalCategory;
    private int mCycle;
    private Otp mOtp;
    private Random mRandom;
    /**
     * A linked SMS whose spam probability is at or above this threshold opens in the SMS screen
     * with spam flag 2 instead of 0.
     */
    private float mSpamThreshold;
    private boolean mShowSms;
    /**
     * mTags holds every tag in the database. mSelectedTag holds the tags applied to this
     * transaction, and its order is the order in which they are joined when saved.
     */
    private ArrayList<Tag> mTags;
    private ArrayList<Tag> mSelectedTag;
    private EditText mNewCategoryET;
    /**
     * Set when one of the transaction's tags equals the tag_online string. It keeps the map hidden
     * and is passed on to the manual merchant entry in addSmsMerchantEntry.
     */
    private boolean isTxnOnline = false;
    private TextView mSplitGroupName;
    private FrameLayout mSplitFabParentContainer;
    private Group mSplitGroup;
    private HybridMerchantSearch merchantSearch;
    private WalnutCheckin walnutCheckin;
    private LinearLayout mSmsContainer;
    /**
     * Set in onStop and cleared in onStart. Search callbacks that arrive while it is set do not
     * open check-in dialogs on a screen the user has left.
     */
    private boolean isStopped;
    private int mDialogCount;

    /**
     * Visit statistics computed by updateVisitCountAndDate. setupView shows them in the visit row,
     * and share uses them for the message and the image.
     */
    private int similarTxnCount = 0;
    private long firstSimilarTxnDate = 0L;
    private double similarTxnAmount = 0.0;
    /**
     * Set whenever an edit is waiting to be saved. Back and home call saveAndUpdateTxn only when
     * it is set, and it is kept in the instance state so the save still happens after a restore.
     */
    private boolean saveTxn = false;

    /**
     * Keeps repeated taps from starting a second photo download while one is running.
     */
    private boolean mDownloadInProgress = false;
    /**
     * File the camera writes into. It is kept in the instance state because the camera result may
     * arrive with no data, and onActivityResult then builds the URI from this file.
     */
    private File mPhotoFile;
    /**
     * Bill statement linked to this transaction through its UUID. It is looked up in onCreate and
     * cleared by the cancel button.
     */
    private Statement mLinkedBill = null;
    /**
     * Origin label passed to RecentGroupsActivity and GroupViewActivity during the split flow. It
     * is set by the FAB click or by the "StaTxnSplit" launch.
     */
    String GA_Origin = null;
    /**
     * Both flags start true, so the first onItemSelected of each spinner is ignored. A Spinner
     * reports its initial selection once it is laid out, and that report must not open the camera
     * or a reminder.
     */
    private boolean mGalleryCliked = true;
    private boolean mRecurringTxnSpinnerClicked = true;
    /**
     * Lets the merchant search run at most once until something re-arms it. doTxnCheckin clears it
     * after starting a search, and tapping the place name or a deferred launch sets it again.
     */
    private boolean mShowCheckinDialog = true;
    /**
     * Set for a "StaAddConversionRate" launch. The check-in is then held back until the edit
     * dialog is dismissed, so the two dialogs do not open together.
     */
    private boolean mDoTxnCheckinLater = false;

    private TextView.OnEditorActionListener mNewCategoryEditorActionListener;
    private TextView.OnEditorActionListener mNewTagEditorActionListener;

    /**
     * Toggles the new-category editor. The visible state is kept as a Boolean tag on
     * mNewCategoryET, where null counts as hidden; refreshNewCategory resets the tag to false so
     * the next tap opens the editor again.
     */
    private View.OnClickListener mNewCatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
                mNewCategoryET.requestFocus();
                mInputMethodManager.showSoftInput(mNewCategoryET, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };
    /**
     * Runs when a category tile is tapped, and is also called in code by setupView and
     * createNewCategory. The tile's CategoryHolder tag supplies the category key and name.
     * mSelector remembers the selected tile so only one tile is drawn filled.
     */
    private View.OnClickListener mCategoryClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            LinearLayout layout = (LinearLayout) view;
            CategoryView.CategoryHolder categoryHolder = (CategoryView.CategoryHolder) layout.getTag(R.id.categoryHolder);
            mCategory = categoryHolder.categoryInfo.getCategory();
            mCatName.setText(categoryHolder.categoryInfo.getCategoryName());

            // Puts the ring icon back on the previously selected tile before the new tile is drawn
            // filled.
            if(mSelector != null){
                CategoryView.CategoryHolder selectorCategoryHolder=
                        (CategoryView.CategoryHolder)mSelector.getTag(R.id.categoryHolder);
                selectorCategoryHolder.categoryIcon.setImageDrawable(
                        selectorCategoryHolder.categoryInfo.getDrawableRing(ShowTxnActivity.this));
            }

            // Only a category different from the one stored on txn marks the screen dirty. Tapping
            // the current category again leaves saveTxn as it was.
            if(!TextUtils.equals(txn.getTxnCategories(), mCategory)) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_done);
                saveTxn = true;
                if(!autoCategorizing)
                    WalnutApp.getInstance().sendAppStatsHit("CategoryUserSetAdded", "Activity", 0L);
            }

            // Cleared here so that only the single programmatic click made by setupView is exempt
            // from the analytics hit.
            autoCategorizing = false;
            mSelector = layout;
            categoryHolder.categoryIcon.setImageDrawable(categoryHolder.categoryInfo
                    .getDrawableFilled(ShowTxnActivity.this));
            mSelected.setImageDrawable(categoryHolder.categoryInfo
                    .getNewDrawableFilled(ShowTxnActivity.this));
            // The picker closes after every choice; the selected icon shown above it reopens it.
            mCategorySuperContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so updates are only applied while the
     * screen is visible. A data update reloads the whole transaction; the loan broadcasts only
     * refresh the EMI offer row.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                Log.d(TAG, "mWalnutReceiver : walnut.app.WALNUT_UPDATE");
                onNewDataAvailable(null);
            } else if(TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_APPLICATION") ||
                    TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN") ){
                setupPrimeContainer();
            }
        }
    };

    /**
     * The expand button's Boolean tag records whether every tag is shown: true means expanded,
     * false or null means collapsed to seven. A tap flips the tag, rebuilds the tag list in the
     * new mode and rotates the arrow.
     */
    View.OnClickListener mTagExpandListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Boolean clicked = (Boolean) view.getTag();
            // refreshTagOptionContainer only appends views, so the container must be emptied first
            // or every tag would appear twice.
            mTagOptionsContainer.removeAllViews();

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

    /**
     * Toggles one tag on this transaction. Selection is matched by tag text, because the stored
     * Tag and the view's Tag may be different objects. Either way the screen is marked dirty.
     */
    private View.OnClickListener mTagOptionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView textView = (TextView) view;
            Tag tag = (Tag) textView.getTag();
            boolean isRed = false;
            for(Tag selectedTag : mSelectedTag){
                if(TextUtils.equals(selectedTag.getTag(), tag.getTag())){
                    isRed = true;
                    break;
                }
            }

            if(isRed){
                textView.setBackgroundResource(R.drawable.white_border_rectangle);
                textView.setTextColor(getResources().getColor(R.color.lighter_text_color));
                mSelectedTag.remove(tag);
            }else{
                textView.setBackgroundResource(R.drawable.red_rectangle);
                textView.setTextColor(getResources().getColor(R.color.white_color));
                mSelectedTag.add(tag);
            }

            if(getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_done);
            saveTxn = true;
        }
    };

    /**
     * Long-pressing a category tile offers to delete it, but only for custom categories; built-in
     * ones get no dialog. The tile's view tag is the category key. It returns true either way, so
     * the long press never falls through to a click.
     */
    private View.OnLongClickListener mCategoryDeleteClickListener = new View.OnLongClickListener(){

        @Override
        public boolean onLongClick(final View view) {
            final String category = (String) view.getTag();
            if(category != null){
                CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(ShowTxnActivity.this, category);
                if(categoryInfo.isCustomCategory()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShowTxnActivity.this, R.style.AlertDialogTheme);
                    builder.setMessage(getString(R.string.delete_user_category, category));
                    builder.setPositiveButton(getString(R.string.ok) ,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // If the category being deleted is the one selected, the screen falls
                            // back to "other" first, so the save cannot write a category that no
                            // longer exists.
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
                            // Custom categories are kept in preferences as a map keyed by
                            // category; the deleted key is removed and the map is saved back.
                            HashMap<String, CategoryInfo> categoryInfoHashMap =
                                    walnutApp.loadAllCategories();
                            categoryInfoHashMap.remove(category);
                            walnutApp.saveCustomCategoriesFromPref(categoryInfoHashMap);
                            walnutApp.sendAppStatsHit("CategoryAdded", category, -1L);

                            // Also asks the database helper to update the transactions filed under
                            // the deleted category, since they are not on this screen.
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

    /**
     * Long-pressing a tag offers to delete it from the database for every transaction, except for
     * the protected tag checked below.
     */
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
                    // Deleting a tag changes other transactions too, so the caller is asked to
                    // reload when this screen returns.
                    mReturnIntent.setAction("ReloadData");

                    // The expanded state is read before the button is changed below, so the list
                    // is rebuilt in the mode the user was looking at.
                    Boolean clicked = (Boolean) mTagExpandBtn.getTag();
                    mDBHelper.deleteTag(tag.getTag());
                    mTags.remove(tag);
                    // The expand button is needed only while there are more than seven tags. When
                    // it hides and the list was collapsed, its tag and arrow animation are reset
                    // so a later tap starts from the collapsed state.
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

                    // The selected entry is found by text rather than by identity, for the same
                    // reason as in the tag click listener.
                    Tag deleteTag = null;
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
            return false;
        }
    };

    /**
     * Removes this transaction from its split group after a confirmation. The remote delete runs
     * through SplitApi, an indefinite snackbar is shown while it runs, and the callback dismisses
     * that snackbar before it handles the result.
     */
    View.OnClickListener mDeleteSplitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.d(TAG, "Trying to delete " + txn);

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
                                    if(mSnackbar != null && mSnackbar.isShown()) {
                                        mSnackbar.dismiss();
                                    }
                                    // Result code 0 is success. The split row is hidden, the flags
                                    // are reread from the database, the caller is asked to reload,
                                    // and the split FAB comes back when the expense switch is on
                                    // or the type is 7.
                                    if(resultCode == 0) {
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
                                    } else {
                                        // When the remote delete fails, the split is still dropped
                                        // locally if a local split record exists with type 13 or 8
                                        // and an updated-on time of zero. Every other failure only
                                        // shows "Split delete failed".
                                        SplitTransaction splitTxn = mDBHelper.getSplitTransactionsByTxnID(txn.get_id());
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

                            SplitApi.deleteSplitTransaction(ShowTxnActivity.this, txn, delSplitCB);
                            mSnackbar = Snackbar.make(mSplitContainer,
                                    "Deleting Split...",
                                    Snackbar.LENGTH_INDEFINITE);
                            mSnackbar.show();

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
    /**
     * Unlinks the bill by clearing the statement's transaction UUID and saving it. The row is
     * hidden and mLinkedBill is cleared, so further taps do nothing.
     */
    private View.OnClickListener mCancelBillPaymentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mLinkedBill != null) {
                mLinkedBill.setTxnUUID(null);

                mDBHelper.updateStatementPaymentDateTxnAmountAndFlags(mLinkedBill);
                mLinkedBill = null;
                mBillPaymentContainer.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Opens the bill review screen at the linked bill's due date and account. Request 4455 has no
     * case of its own in onActivityResult and only reaches the logging default.
     */
    private View.OnClickListener mBillPaymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mLinkedBill != null) {
                Intent stmtIntent = new Intent(ShowTxnActivity.this, BillReviewActivity.class);
                stmtIntent.putExtra("startPoint", mLinkedBill.getDueDate().getTime());
                stmtIntent.putExtra("accountID", mLinkedBill.getAccountId());
                startActivityForResult(stmtIntent, 4455);
            }
        }
    };

    /**
     * Starts the EMI offer flow with the most recent loan application and this transaction's UUID,
     * and records the click.
     */
    private View.OnClickListener mPrimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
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
        Rect r = new Rect();
                @Override
                public void onGlobalLayout() {
                    mRootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = mRootView.getRootView().getHeight();
                    // Height left over once the visible frame and the action bar are taken away.
                    // For example, a root of 1920 px, a visible frame of 1100 px and a bar of 150
                    // px give 670, which is over 100, so the keyboard is taken to be open.
                    int heightDiff = screenHeight - (r.bottom - r.top) - getSupportActionBar().getHeight();
                    if (heightDiff > 100) {
                        mSplitFabContainer.setVisibility(View.GONE);
                    } else {
                        // When the keyboard closes, the FAB comes back only under the usual rule:
                        // an expense or type 7 that is not yet split.
                        if((mExpenseSC.isChecked()
                                || txn.getTxnType() == 7) && !txn.isTxnSplit()) {
                            // Shown again after 100 ms rather than at once, so it does not appear
                            // while the keyboard is still collapsing.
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

    // Lets the user pick a new date and then a new time for the transaction being edited
    View.OnClickListener mEditDateTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new DatePickerDialog(ShowTxnActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    // The chosen day goes into txnCal before the time dialog opens, and the field
                    // text is refreshed only after a time is set. txnCal is the calendar that the
                    // Done button reads.
                    txnCal.set(year, month, dayOfMonth);
                    new TimePickerDialog(ShowTxnActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            txnCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            txnCal.set(Calendar.MINUTE, minute);
                            txnDateTimeET.setText(Util.DateTimeUtil.getTxnFormattedDate(txnCal));
                        }
                    }, txnCal.get(Calendar.HOUR_OF_DAY), txnCal.get(Calendar.MINUTE), false).show();
                }
            }, txnCal.get(Calendar.YEAR), txnCal.get(Calendar.MONTH), txnCal.get(Calendar.DAY_OF_MONTH)).show();
        }
    };
    /**
     * Only the most recent permission request is tracked. Each new check replaces this listener,
     * and onRequestPermissionsResult forwards to whatever is held here.
     */
    protected RequestPermissionResultListener mPermissionResultListener = null;

    /**
     * Request codes for activity results. The literals 4448, 4455, 4481, 4516 and 4529 are also
     * used; 4448 and 4516 have cases in onActivityResult, while the others reach the logging
     * default.
     */
    private static final int RECURRENCE_REQUEST = 4446;
    public static final int TRANSFER_TO_GROUP_REQUEST = 4450;
    public static final int GROUP_ACTIVITY_REQUEST = 4452;
    private static final int PHOTO_REQUEST_TAKE_CAMERA = 4508;
    public static final int VIEW_LOC_DRAWDOWN = 4519;

    /**
     * The "StaTxnId" extra is read back by onCreate and onNewIntent; the other launch paths in
     * this class add an action to the intent as well.
     */
    public static final Intent launchIntent(Context context, long txnId) {
        Intent intent = new Intent(context, ShowTxnActivity.class);
        intent.putExtra("StaTxnId", txnId);
        return intent;
    }

    /**
     * A restored instance takes its transaction id and flags from the saved bundle, while a fresh
     * launch reads the intent and applies its action. Then the views are bound, the spinners and
     * recurrence section are set up, setupView runs, and the launch counter may show a tip. The
     * action effects run only on a fresh launch, so a rotation does not repeat the database
     * changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_txn);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setSaveEnabled(false);

        mReturnIntent = new Intent();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mSpamThreshold = ShortSms.getSpamThreshold(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());

        mResources = getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_dark));
        }

        // txn is always null in a new instance, so this branch restores everything that
        // onSaveInstanceState wrote: the transaction id, the unsaved-edit flag with its check
        // icon, the camera file, the recurring account UUID and the action.
        if (savedInstanceState != null) {
            Log.i(TAG, " ------ onCreate --------- with savedInstance");
            if (txn == null) {
                long saveTxnId = savedInstanceState.getLong("StaTxnId");
                // -1 is the "no transaction" value written when no id was known; the transaction
                // then stays null and onCreate finishes.
                if (saveTxnId != -1) {
                    txn = WalnutApp.getInstance().getDbHelper().getTransaction(saveTxnId);
                }
                saveTxn = savedInstanceState.getBoolean("StaSaveTxnStateId");
                if (saveTxn) {
                    toolbar.setNavigationIcon(R.drawable.ic_check_white_24dp);
                }
                String photoFilePath = savedInstanceState.getString("PhotoFilePath");
                if (photoFilePath != null) {
                    mPhotoFile = new File(photoFilePath);
                }
                mRecurringAccountUUID = savedInstanceState.getString("AccountUUID");
                mAction = savedInstanceState.getString("Action");
            }
        } else {
            Log.i(TAG, " ------ onCreate ---------");
            // The notification for this transaction uses the transaction id, cast to int, as its
            // notification id.
            long txnId = getIntent().getLongExtra("StaTxnId", -1);
            int notificationId = (int) txnId;
            if (txnId != -1) {
                DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
                txn = dbHelper.getTransaction(txnId);

                mAction = getIntent().getAction();
                // These launch actions come from notification buttons. Each writes its change to
                // the database before the screen is drawn, so the change holds even if the user
                // leaves without saving.
                if (mAction != null && txn != null) {
                    // "Not a bill" sets the unspecified category and makes the transaction an
                    // expense unless its type is 5, 4 or 18. The statement named by "StaStmtId" is
                    // marked unpaid and unlinked, and for statement type 7 on an account with no
                    // PAN its amount is set to 0.
                    if (mAction.equals("StaTxnNotBill")) {
                        txn.setTxnCategories(getResources().getString(R.string.category_unspecified));

                        WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "notBill", 1L);
                        if (txn.getTxnType() != 5
                                && txn.getTxnType() != 4
                                && txn.getTxnType() != 18) {
                            txn.setIsExpense();
                        } else {
                            txn.setIsNotAnExpense();
                        }
                        dbHelper.updateTransactionDetails(txn);

                        long statementId = getIntent().getLongExtra("StaStmtId", -1);
                        Log.d(TAG, "Intent Action: " + "StaTxnNotBill" + " : " + txnId + "/" + statementId + "/" + notificationId);
                        if (statementId != -1) {
                            Statement statement = dbHelper.getStatement(statementId);
                            if (statement != null) {
                                statement.setPaid(false);
                                statement.setTxnUUID(null);
                                if (statement.getStmtType() == 7) {
                                    Account account = dbHelper.getAccountById(statement.getAccountId());
                                    if (account != null && TextUtils.isEmpty(account.getPan())) {
                                        statement.setAmount(0.0);
                                    }
                                }
                                dbHelper.updateStatementPaymentDateTxnAmountAndFlags(statement);
                            }
                        }
                    } else if (mAction.equals("StaTxnAsAnExpense")) {

                        WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "notExpense", 1L);
                        txn.setIsExpense();
                        dbHelper.updateTransactionDetails(txn);

                    } else if (mAction.equals("StaTxnAsNotAnExpense")) {

                        WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "Expense", 1L);
                        txn.setIsNotAnExpense();
                        dbHelper.updateTransactionDetails(txn);

                    } else if (mAction.equals("StaTxnNotDuplicate")) {

                        WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "notDuplicate", 1L);
                        txn.setDuplicate(false);
                        txn.setIsExpense();
                        dbHelper.updateTransactionDetails(txn);

                    } else if(mAction.equals("StaAddConversionRate")) {
                        mDoTxnCheckinLater = true;
                        showTxnEditDialog(true);

                    } else if(mAction.equals("ShowSms")) {
                        mShowSms = true;

                    }
                }
                // Clears the notification posted for this transaction, matched by the transaction
                // body as tag and the id as number.
                if (notificationId != -1 && txn != null) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(txn.getBody(), notificationId);
                }

                // A "recurringTxn" launch names the cluster account in the intent; every other
                // launch takes it from the transaction.
                if (mAction != null && mAction.equalsIgnoreCase("recurringTxn")) {
                    mRecurringAccountUUID = getIntent().getStringExtra("AccountUUID");
                } else if (txn != null){
                    mRecurringAccountUUID = txn.getRecursionAccountUUID();
                }
            }
        }

        mInflater = LayoutInflater.from(this);
        mDisposable = new CompositeDisposable();

        mDBHelper = DBHelper.getInstance(this);

        mRootView = (LinearLayout) findViewById(R.id.st_full_container);
        mDateTV = (TextView) findViewById(R.id.show_txn_date);
        mCatName = (TextView) findViewById(R.id.show_txn_category_name);
        mPosTV = (TextView) findViewById(R.id.st_pos);
        mAmountTV = (TextView) findViewById(R.id.show_txn_amount);
        mCurrencyAmountTV = (TextView) findViewById(R.id.show_txn_currency_amt);
        mAccountDetailsTV = (TextView) findViewById(R.id.show_txn_account_name_pan);
        mTypeIV = (ImageView) findViewById(R.id.st_type_iv);
        mTopConatiner = (LinearLayout) findViewById(R.id.show_txn_top_container);
        mAccountIcon = (ImageView) findViewById(R.id.show_txn_account_icon);
        mNotAnExpenseAccount = (FrameLayout) findViewById(R.id.show_txn_not_an_expense_flag_container);
        mNotExpenseCrossIcon = (ImageView) findViewById(R.id.st_not_expense_cross_icon);

        mPosVisitContainer = (LinearLayout) findViewById(R.id.st_visit_container);
        mPosContTV = (TextView) findViewById(R.id.st_pos_tv);
        mVisitAmountTV = (TextView) findViewById(R.id.st_visit_amt);
        mSharePosIV = (ImageView) findViewById(R.id.st_share_pos_iv);
        mVisitDetails = (ImageView) findViewById(R.id.st_pos_history_iv);
        mVisitCrown = (ImageView) findViewById(R.id.st_visit_crown_icon);
        mCategorySuperContainer = (LinearLayout) findViewById(R.id.show_txn_category_container);
        mCategoryContainer = (FlowLayout) findViewById(R.id.st_category_view_container);
        mSelected = (ImageView) findViewById(R.id.st_selected_iv);

        mNewCategoryET = (EditText) findViewById(R.id.st_new_category_name);
        mNewCategorySave = (ImageButton) findViewById(R.id.st_new_category_save);
        mNewCategoryCancel = (ImageButton) findViewById(R.id.st_new_category_cancel);
        mCatPB = (ProgressBar) findViewById(R.id.st_category_pb);

        mExpenseSC = (SwitchCompat) findViewById(R.id.st_expense_sc);
        mExpenseTV = (TextView) findViewById(R.id.st_expense_toggle_tv);
        mExpenseSubTV = (TextView) findViewById(R.id.st_expense_toggle_sub_tv);

        mSpendsLL = (LinearLayout) findViewById(R.id.st_spends_ll);
        mSpendsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExpenseSC.performClick();
            }
        });

        //set all categories
        CategoryView.inflateAllCategoryView(this, mCategoryContainer, mCategoryClickListener, mCategoryDeleteClickListener, R.layout.category_item);
        mRandom = new Random();

        // A random accent colour for the ring of the "new category" tile. createNewCategory picks
        // a different colour after each new category, so the next one looks different.
        mNewCatColor = getResources().getColor(WalnutResourceFactory.accented_colors[mRandom.nextInt(WalnutResourceFactory.accented_colors.length)]);
        CategoryInfo category = CategoryInfo.newInstanceNewCategory(this,
                WalnutResourceFactory.getRingDrawable(this, R.drawable.ic_category_add_ring, mNewCatColor, false));
        // The "new category" tile uses mNewCatClickListener and no long-press handler, so it opens
        // the editor and cannot be deleted. Its holder is kept so its ring can be recoloured.
        View view = CategoryView.inflateCategoryView(this, mInflater, mCategoryContainer, category,
                                                    mNewCatClickListener,
                                                    null,
                                                    false,
                                                    R.layout.category_item);
        mNewCategoryHolder = (CategoryView.CategoryHolder) view.getTag(R.id.categoryHolder);

        mNotAnExpenseCross = (ImageView) findViewById(R.id.st_not_an_expense_icon);
        mExpenseIcon = (ImageView) findViewById(R.id.st_expense_notification_icon);

        // do spinner
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.gallery_spinner_options, R.layout.spinner_text_item);
        // The icon index matches the spinner position: 0 is the empty placeholder row (-1), 1 is
        // the camera and 2 is the gallery.
        int[] galleryIcons = {-1,
                              R.drawable.ic_camera,
                              R.drawable.ic_gallery};

        String[] galleryTitles = getResources().getStringArray(R.array.photo_source_options);
        mGallerySpinner = (Spinner) findViewById(R.id.st_gallery_spinner);
        adapter = new ImageArrayAdapter(this, galleryIcons, galleryTitles);

        // Set click on spinner
        mGallerySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the first report is ignored, because of the initial mGalleryCliked value;
                // every later selection of row 1 or 2 opens its picker.
                boolean ignore = mGalleryCliked;
                mGalleryCliked = false;
                if (!ignore) {
                    if (position == 1) {
                        launchCameraIntent();
                    } else if (position == 2) {
                        launchGalleryIntent();
                    }
                }
                // A Spinner does not report a reselected position, so it is put back on the
                // placeholder row 0 every time. That way camera or gallery can be chosen again.
                // Row 0 is not set again (a spinner that reports every setSelection would loop).
                if (position != 0) {
                    mGallerySpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mGallerySpinner.setAdapter(adapter);
        mGallerySpinner.setSelection(0);

        mSelectedTag = new ArrayList<>();

        mAddNewTagLL = (RelativeLayout) findViewById(R.id.st_add_new_tag_ll);

        mSaveTagBtn = (ImageButton) findViewById(R.id.st_save_new_tag);
        mCancelTagBtn = (ImageButton) findViewById(R.id.st_cancel_new_tag);
        mTagExpandBtn = (ImageButton) findViewById(R.id.st_expand_tag_options);
        mAddTagBtn = (ImageButton) findViewById(R.id.st_add_tag_btn);

        mTagOptionsContainer = (FlowLayout) findViewById(R.id.st_tag_options);
        // Tag views are rebuilt often, so their add and remove animations are switched off. On
        // older releases the transitions are removed entirely. The save-tag handler turns
        // CHANGE_APPEARING on for a moment to animate a new tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.APPEARING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);
        } else {
            mTopConatiner.setLayoutTransition(null);
            mTagOptionsContainer.setLayoutTransition(null);
        }

        mNewTagET = (EditText) findViewById(R.id.st_new_tag_name);
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mNoteContainer = (LinearLayout) findViewById(R.id.st_note_container);
        mNoteET = (EditText) findViewById(R.id.st_note_et);

        mMapView = (MapView) findViewById(R.id.st_map_view);
        Bundle mapViewSaveState = null;
        // The MapView keeps its state in its own nested bundle, written by onSaveInstanceState
        // under the same key.
        if (savedInstanceState != null) {
            mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
        }
        // If the map view can't be created because of a missing native library, drop it
        try {
            mMapView.onCreate(mapViewSaveState);
        } catch (UnsatisfiedLinkError e) {
            mMapView = null;
        }

        mMapContainer = (LinearLayout) findViewById(R.id.st_map_container);
        mMapVicinity = (TextView) findViewById(R.id.st_map_vicinity);

        //Photo
        mPhoto = (ImageView) findViewById(R.id.st_photo);
        mPhotoContainer = (LinearLayout) findViewById(R.id.st_photo_container);
        mAddPhotoTV = (TextView) findViewById(R.id.st_add_photo);
        mDownloadPhotoTV = (TextView) findViewById(R.id.st_try_again);
        mDownloadPhotoProgress = (ProgressBar) findViewById(R.id.st_download_photo_progress_bar);
        mASTVPhotoRemove = (ImageView) findViewById(R.id.st_delete_photo);

        mSmsTV = (TextView) findViewById(R.id.st_expand_sms);
        mSmsContainer = (LinearLayout) findViewById(R.id.st_sms_container);
        mShowSmsTV = (TextView) findViewById(R.id.st_show_all_links);

        mSplitFabParentContainer = (FrameLayout) findViewById(R.id.st_split_fab_ll);
        mSplitFab = (FloatingActionButton) findViewById(R.id.st_split_fab);
        mSplitFabContainer = (LinearLayout) findViewById(R.id.st_split_fab_container);

        mSplitContainer = (LinearLayout) findViewById(R.id.st_split_ll);
        mSplitGroupName = (TextView) findViewById(R.id.st_split_group_name);
        mSplitCancel = (ImageButton) findViewById(R.id.st_cancel_split);

        mBillPaymentContainer = findViewById(R.id.st_bill_payment_container);
        mBillPaymentText = (TextView) findViewById(R.id.st_bill_payment_tv);
        mBillPaymentCancel = (ImageButton) findViewById(R.id.st_bill_payment_cancel);

        // A bill statement can point at this transaction by UUID; when one does, setupView shows
        // the bill-payment row.
        if (txn != null && txn.getUUID() != null) {
            mLinkedBill = mDBHelper.getStatementByLinkedTxnUUID(txn.getUUID());
        }
        mBillPaymentCancel.setOnClickListener(mCancelBillPaymentListener);
        mBillPaymentContainer.setOnClickListener(mBillPaymentClickListener);

        mRecurringAccount = mDBHelper.getAccountByUUID(mRecurringAccountUUID, false);

        mRecurringTxnContainer = (LinearLayout) findViewById(R.id.st_recurring_txn_ll);
        mRecurringSpendType = (TextView) findViewById(R.id.st_recurring_spend_type);
        mIsRecurringTxnContainer = (LinearLayout) findViewById(R.id.txn_recurrence_container);
        mIsRecurringSpendType = (TextView) findViewById(R.id.txn_recurrence_spend_type);
        mRecurringTxnSpinner = (Spinner) findViewById(R.id.st_recurring_spinner);
        String[] recurringOptions = getResources().getStringArray(R.array.recurring_txn_options);
        // Positions match the icons: 0 is the placeholder, 1 sets a reminder and 2 marks the spend
        // as not recurring.
        adapter = new ImageArrayAdapter(this, new int[]{-1, R.drawable.ic_set_reminder, R.drawable.ic_not_recurring}, recurringOptions);

        // Set click on spinner
        mRecurringTxnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner is put back on row 0 before the choice is handled, so the same
                // option can be picked again later. The ignore flag skips only the initial report
                // made after setup.
                boolean ignore = mRecurringTxnSpinnerClicked;
                mRecurringTxnSpinnerClicked = false;
                if (position != 0) {
                    mRecurringTxnSpinner.setSelection(0);
                }
                if (ignore) {
                    return;
                } else if (position == 1) {
                    // The reminder is prefilled with this amount, the cluster's day cycle, the
                    // cluster account id and, when there is a point of sale, the place name; the
                    // result comes back under RECURRENCE_REQUEST.
                    Intent intent = new Intent(getBaseContext(), NewReminderActivity.class);
                    intent.putExtra("clusterAmount", txn.getAmount());
                    mCycle = mRecurringAccount.getClusterCycle();
                    intent.putExtra("dayCycle", mCycle);
                    intent.putExtra("AccountId", (long) mRecurringAccount.get_id());
                    if (txn.hasPos()) {
                        intent.putExtra("recurringTxnReminderName", txn.getPlaceNameOrPos());
                    }
                    intent.setAction("recurringTxn");
                    startActivityForResult(intent, RECURRENCE_REQUEST);
                } else if(position == 2) {
                    // "Not recurring" asks for confirmation and then writes recursion flag 0 for
                    // the account.
                    updateRecurringTxns(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mRecurringTxnSpinner.setAdapter(adapter);
        mRecurringTxnSpinner.setSelection(0);

        // A "NewReminder" launch for a cluster whose recursion flag is not 2 opens the reminder
        // screen at once. The intent's amount is passed on only when it equals this transaction's
        // amount exactly.
        if (TextUtils.equals(mAction, "NewReminder") && mRecurringAccount != null && mRecurringAccount.getRecursionFlag() != 2) {
            double amount = getIntent().getDoubleExtra("clusterAmount", 0.0);
            mCycle = getIntent().getIntExtra("dayCycle", 0);
            Intent intent = new Intent(this, NewReminderActivity.class);
            if (amount == txn.getAmount()) {
                intent.putExtra("clusterAmount", amount);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("dayCycle", mCycle);
            intent.putExtra("AccountId", (long) mRecurringAccount.get_id());
            if (txn.hasPos()) {
                intent.putExtra("recurringTxnReminderName", txn.getPlaceNameOrPos());
            }
            intent.setAction("recurringTxn");
            startActivityForResult(intent, RECURRENCE_REQUEST);
        } else if (mRecurringAccount != null && txn != null && !TextUtils.isEmpty(txn.getRecursionAccountUUID())) {
            mCycle = mRecurringAccount.getClusterCycle();
            if (mRecurringAccount.getRecursionFlag() == 2) {
                showRecurringTxns();
            } else if (mRecurringAccount.getRecursionFlag() == 1) {
                showIsRecurringTxns();
            }
        }

        mSmsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShortSms.copyToClipboard(ShowTxnActivity.this, txn);
            }
        });

        // Opens the account's transaction list for the current period. For an account of type 3,
        // the billing day comes from preferences under "name-pan" (default day 1). With day 15 on
        // 10 March the period runs from 15 February to 14 March; on 20 March it runs from 15 March
        // to 14 April.
        mAccountDetailsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account account = mDBHelper.getParentAccount(txn.getAccountId());
                if (account != null) {
                    String accountName = account.getDisplayFullName();

                    String stmtStarDate;
                    Calendar startC = Calendar.getInstance();
                    Calendar endC = Calendar.getInstance();
                    if (account.getType() == 3) {
                        String key = account.getName() + "-" + account.getPan();
                        account.setBillCycleDay(sp.getInt(key, 1));
                        if (endC.get(Calendar.DATE) < account.getBillCycleDay()) {
                            endC.set(Calendar.DATE, account.getBillCycleDay());
                            endC.add(Calendar.DATE, -1);
                            startC.add(Calendar.MONTH, -1);
                            startC.set(Calendar.DATE, account.getBillCycleDay());
                        } else {
                            endC.set(Calendar.DATE, account.getBillCycleDay());
                            endC.add(Calendar.MONTH, 1);
                            endC.add(Calendar.DATE, -1);
                            startC.set(Calendar.DATE, account.getBillCycleDay());
                        }
                        Util.DateTimeUtil.setTimeToBeginningOfDay(startC);
                        Util.DateTimeUtil.setTimeToEndofDay(endC);

                        stmtStarDate = String.valueOf(startC.get(Calendar.DATE)) + " " + startC.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " - " + String.valueOf(endC.get(Calendar.DATE)) + " " + endC.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                    } else {
                        Util.DateTimeUtil.setTimeToBeginningOfMonth(startC);
                        stmtStarDate = startC.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                    }

                    // Only the start time is passed; the end stays -1, and the computed end date
                    // appears only in the label.
                    startActivityForResult(TxnListActivity.launchIntent(
                            ShowTxnActivity.this,
                            account.get_id(),
                            startC.getTimeInMillis(),
                            -1L,
                            accountName,
                            stmtStarDate), 4448);
                }
            }
        });

        // The vicinity text shows or hides the map under it. It does nothing when the map could
        // not be created.
        mMapVicinity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMapView != null) {
                    if (mMapView.getVisibility() == View.GONE) {
                        mMapView.setVisibility(View.VISIBLE);
                    } else {
                        mMapView.setVisibility(View.GONE);
                    }
                }
            }
        });

        mPrimeContainer = (LinearLayout) findViewById(R.id.st_txn_prime_container);
        mPrimeMessage = (TextView) findViewById(R.id.st_txn_prime_message);
        mPrimeMessage.setOnClickListener(mPrimeClickListener);
        mPrimeContainer.setOnClickListener(mPrimeClickListener);

        // Paired with the removal in onDestroy. mViewTree reads mSplitFabContainer and txn, so it
        // must not outlive the activity.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mViewTree);

        if (txn != null) {
            // The visit row needs a point of sale and a positive amount; setupView may hide it
            // again for cash accounts.
            mPosVisitContainer.setVisibility(
                    (txn.hasPos() && txn.getAmount() > 0.0)? View.VISIBLE : View.GONE);

            updateVisitCountAndDate();
            // Snapshots taken before any edit. saveAndUpdateTxn compares against them to decide
            // whether similar transactions should be offered the same category or name.
            mTxnOriginalCategory = txn.getTxnCategories();
            mOriginalePlaceName = getPlaceName();

            if (mMapView != null) {
                // The map is drawn later in onMapReady, which either starts a Places details
                // lookup or marks the stored location.
                mMapView.getMapAsync(this);
            }
            setupView();

            // A split notification starts the split flow straight away and records the
            // notification as the origin.
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("StaTxnSplit")){
                Log.d(TAG, "Requesting for split");
                GA_Origin = TAG+"Notification";
                SplitTransaction();
            }

            String action = getIntent()!=null?getIntent().getAction():null;
            if(action!=null && action.equals("StaTxnShare")){
                share();
            }
        } else {
            Toast.makeText(this, "Transaction not found", Toast.LENGTH_SHORT).show();
            finish();
        }

        // A "ShowSms" launch clears mAction, opens the SMS text and skips the tips. mAction is
        // cleared so that later checks against it do not see this action.
        if (mShowSms) {
            mAction = null;
            showSMS();
        } else {
            // Counts every ordinary open of this screen. The 4th open tries the note tip and the
            // 8th tries the split tip. A tip that cannot be shown stores the count minus one, so
            // the next open reaches the same number and tries again.
            int launchCount = sp.getInt("Pref-ShowTxnLaunchCount", 0) + 1;
            sp.edit().putInt("Pref-ShowTxnLaunchCount", launchCount).apply();

            if (launchCount == 8) {
                showTapTargetForSplit(launchCount);
            }
            if (launchCount == 4) {
                showTapTargetForNote(launchCount);
            }
        }

        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }





    /**
     * Shows the EMI offer for this transaction when Transaction.showEmiOption allows it for the
     * newest loan application. The message is HTML with a link movement method so its links can be
     * tapped. It is rerun after edits, expense toggles and loan broadcasts.
     */
    private void setupPrimeContainer(){
        mLoanApplication = mDBHelper.getMostRecentLoanApplication();
        if (txn.showEmiOption(this, mLoanApplication)) {
            mPrimeMessage.setMovementMethod(LinkMovementMethod.getInstance());
            mPrimeMessage.setText(Html.fromHtml(mLoanApplication.getPrimeTxnMessage(this)),
                    TextView.BufferType.SPANNABLE);
            mPrimeContainer.setVisibility(View.VISIBLE);
        }else {
            mPrimeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The split tip is skipped for an unknown ("other") category, when tips are turned off, when
     * phone verification is pending, while a check-in is still due, for a conversion-rate launch,
     * or when the split FAB is not visible.
     */
    private void showTapTargetForSplit(final int launchCount){
        if(txn == null || "other".equalsIgnoreCase(txn.getTxnCategories()) || !Util.shouldShowTapTarget(this) || mSplitFab == null ||
            Otp.isVerificationRequired(getBaseContext()) || !mShowCheckinDialog|| TextUtils.equals(mAction,"StaAddConversionRate")
            || mSplitFabContainer.getVisibility() != View.VISIBLE){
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
                        // Tapping the highlighted target behaves like tapping the split FAB
                        // itself.
                        mSplitFab.callOnClick();
                    }

                });
    }

    /**
     * The note tip has the same rules as the split tip, except that it does not need the FAB.
     */
    private void showTapTargetForNote(final int launchCount){
        if(txn == null || "other".equalsIgnoreCase(txn.getTxnCategories()) || !Util.shouldShowTapTarget(this) || !mShowCheckinDialog || TextUtils.equals(mAction,"StaAddConversionRate")){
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
                        mNoteContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // On the first layout after the tip is tapped, the note field gets
                                // focus and the count is moved to 5. The next open then stores 6,
                                // so the 8th-open split tip is still reached later.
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

    /**
     * Shows the "recurring spend" row for the cluster's day cycle. When Cluster.ClusterRecursion
     * has no name for that cycle, nothing is shown.
     */
    private void showRecurringTxns(){
        if(Cluster.ClusterRecursion.getRecursionType(mCycle) == null){
            return;
        }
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

    /**
     * Lists the transactions at this place from the start of this transaction's month; -1 stands
     * for no end time.
     */
    private Intent launchRecurringSpendIntent(){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(txn.getTxnDate().getTime());
        Util.DateTimeUtil.setTimeToBeginningOfMonth(c);
        return MerchantTxnListActivity.launchIntent(this,c.getTimeInMillis(),-1l,txn.getPlaceNameOrPos());
    }

    /**
     * Asks whether the spend recurs. Tapping the question opens the recurrence spinner, and the
     * choice is handled by the spinner listener set up in onCreate.
     */
    private void showIsRecurringTxns(){
        if(Cluster.ClusterRecursion.getRecursionType(mCycle) == null){
            return;
        }
        mIsRecurringSpendType.setText("Is this a "+Cluster.ClusterRecursion.getRecursionType(mCycle)+" recurring spend ?");
        mIsRecurringTxnContainer.setVisibility(View.VISIBLE);
        mIsRecurringTxnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is reset to the placeholder and opened in code, so even the option
                // used last time raises a selection.
                mRecurringTxnSpinner.setVisibility(View.VISIBLE);
                mRecurringTxnSpinner.setSelection(0);
                mRecurringTxnSpinner.performClick();
            }
        });
    }

    /**
     * The flag is written only after the user confirms, and Cancel leaves everything as it was. It
     * is called here with 0 only, which also queues the account for backup through
     * setRecursionFlag.
     */
    private void updateRecurringTxns(final int txnRecursionFlag){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CountryLetterDialogStyle);

        builder.setPositiveButton(getString(R.string.continuelabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                setRecursionFlag(mRecurringAccountUUID,txnRecursionFlag);
                mIsRecurringTxnContainer.setVisibility(View.GONE);
            }
        }).setTitle(getString(R.string.updatelabel)).
                setNegativeButton(getString(R.string.cancel), null).setMessage(R.string.recurring_spend_update_dialog);
        builder.show();

    }

    /**
     * Fills every section from txn. It is called from onCreate, onNewDataAvailable and
     * onNewIntent, so it may run many times: it adds listeners and views again each run, and it
     * merges the stored tags into mSelectedTag without clearing it.
     */
    public void setupView() {

        if (txn.hasPos()) {
            String contText;

            // The count text and the crown follow similarTxnCount: 1 gives "1st visit" and silver,
            // 2 to 5 bronze, 6 to 10 gold, above 10 diamond. A count of 0 reads "0 visits" with
            // bronze.
            if (similarTxnCount == 1)
                contText = "1st visit";
            else
                contText = similarTxnCount + " visits";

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
                    Calendar calendar = Calendar.getInstance();
                    String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                    // Opens this place's transaction history labelled with the current month.
                    // Request 4529 reaches the logging default of onActivityResult.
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
            // For a type-7 transaction whose account is also of type 7, the visit row is hidden.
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
        // The crown sits outside the visit row, so it is hidden separately.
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
        // A foreign-currency transaction also shows the original amount with two decimals, for
        // example "USD 12.50" beside the converted amount.
        if (txn.isForeignCurrencyTxn() && !TextUtils.isEmpty(txn.getCurrencySymbol())) {
            DecimalFormat df = new DecimalFormat("0.00");
            mCurrencyAmountTV.setText(txn.getCurrencySymbol() + " " + df.format(txn.getCurrencyAmount()));
            mCurrencyAmountTV.setVisibility(View.VISIBLE);
        } else {
            mCurrencyAmountTV.setVisibility(View.GONE);
        }

        SpannableString ss;
        String accountNameNo;
        // The account label uses the display name, or the category when there is none, and adds
        // the PAN unless it is "unknown" or "messages". It is underlined because tapping it opens
        // the account's transactions. Without a category the label is the PAN alone.
        if(txn.getCategory()!=null) {
            if (TextUtils.isEmpty(txn.getAccountDisplayName())) {
                accountNameNo = txn.getCategory();
            } else
                accountNameNo = txn.getAccountDisplayName();

            if (!"unknown".equalsIgnoreCase(txn.getPanNo()) && !"messages".equalsIgnoreCase(txn.getPanNo())) {
                ss = new SpannableString(accountNameNo.toUpperCase() + " " + txn.getPanNo().toUpperCase());
            } else {
                ss = new SpannableString(accountNameNo.toUpperCase());
            }

            mAccountDetailsTV.setPaintFlags(mAccountDetailsTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mAccountDetailsTV.setText(ss);
        }else {
            accountNameNo = txn.getPanNo().toUpperCase();
            mAccountDetailsTV.setText(accountNameNo);
        }

        Account account = mDBHelper.getAccountById(txn.getAccountId(),false);

        // A known bank icon is used when the account name matches one; otherwise a generic icon
        // for the account type is used. The two cases use different "not an expense" markers.
        Integer bankIconResId = Util.getBankIconFromName(txn.getAccountName().trim().toUpperCase(),account.getType());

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

        // The drawable chosen here is tinted and set on mTypeIV after the switch, which replaces
        // any image set inside a case. Types with no case of their own, such as 18, keep the
        // card-swipe default.
        int txnTypeRes = R.drawable.ic_txn_card_swipe;
        switch (txn.getTxnType()) {
            case 7:
            case 14:
                txnTypeRes = R.drawable.ic_txn_cash;
                break;

            case 10:
                txnTypeRes = R.drawable.ic_txn_bank_transfer;
                mTypeIV.setImageResource(R.drawable.ic_txn_bank_transfer);
                break;

            case 18:
                mTypeIV.setImageResource(R.drawable.ic_txn_card_swipe);
                break;

            case 1:
            case 2:
            case 3:
            case 15:
                txnTypeRes = R.drawable.ic_card_white;
                break;

            case 16:
                txnTypeRes = R.drawable.ic_txn_payment;
                mTypeIV.setImageResource(R.drawable.ic_txn_payment);
                break;

            default:
                txnTypeRes = R.drawable.ic_txn_default;
                mTypeIV.setImageResource(R.drawable.ic_txn_default);
                break;
        }

        Drawable typeDrawable = DrawableCompat.wrap(getResources().getDrawable(txnTypeRes));
        DrawableCompat.setTint(typeDrawable.mutate(), getResources().getColor(R.color.md_grey_50));
        mTypeIV.setImageDrawable(typeDrawable);

        // The stored tags are a comma-separated string of tag names. Each name is matched exactly
        // against the known tags, and names with no match are dropped. Matches are added to
        // mSelectedTag unless a tag with the same text, ignoring case, is already there, so a
        // rerun of setupView adds nothing twice.
        mTags = mDBHelper.getAllTags();
        String txnTagString = txn.getTxnTags();
        Tag txnTag;
        if (txnTagString != null) {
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
        // A transaction with no tags shows only the "add tag" prompt; the full editor opens when
        // the prompt is tapped.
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
        // The add button slides 500 px to the right to reveal the new-tag field, and save or
        // cancel slides it back by the same distance.
        mAddTagBtn.setOnClickListener(view -> {
            mAddTagBtn.animate().translationXBy(500).setDuration(300).start();
            mAddNewTagLL.setVisibility(View.VISIBLE);
            mNewTagET.requestFocus();
        });

        mTagOptionsContainer.removeAllViews();

        // The expanded state is read from the button tag, so a rerun of setupView keeps the mode
        // the user chose.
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

        // Commits the typed tag. Spaces and commas are removed, since commas separate tags in
        // storage, and then the leading "#" that the text watcher adds is dropped: "#Road Trip,"
        // becomes "RoadTrip". A name that matches an existing tag, ignoring case, is not added and
        // not selected.
        mSaveTagBtn.setOnClickListener(view -> {
            mAddTagBtn.animate().translationXBy(-500).setDuration(300).start();
            String newTag = mNewTagET.getText().toString();
            mAddNewTagLL.setVisibility(View.GONE);
            mNewTagET.setText("");
            mNewTagET.clearFocus();
            mNewTagET.setTag(false);
            mInputMethodManager.hideSoftInputFromWindow(mNewTagET.getApplicationWindowToken(), 0);
            boolean newTagAdded = false;
            if (!TextUtils.isEmpty(newTag)) {
                newTag = newTag.replace(" ", "");
                newTag = newTag.replace(",", "");
                // Remove first "#"
                newTag = newTag.substring(1);

                if (!TextUtils.isEmpty(newTag)) {
                    boolean found = false;
                    for (Tag t :
                            mTags) {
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

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mTagOptionsContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_APPEARING);
                        } else {
                            mTagOptionsContainer.setLayoutTransition(new LayoutTransition());
                        }

                        // After 300 ms the new view is added with its appear animation, and the
                        // animation is switched off again. In collapsed mode the last view is then
                        // removed, so the list keeps showing seven.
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
            // A new tag can push the count past seven, so the expand button may be needed now.
            if (mTags.size() > 7)
                mTagExpandBtn.setVisibility(View.VISIBLE);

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
        // Tapping or focusing the new-tag field opens the keyboard and marks the screen dirty.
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
        // Keeps the field starting with "#". The setText call fires this watcher again, but the
        // text then starts with "#", so the loop stops after one pass.
        mNewTagET.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence chrSeq, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence chrSeq, int start, int before, int count) {
                if (!TextUtils.isEmpty(chrSeq)) {
                    if(!chrSeq.toString().startsWith("#") ){
                        mNewTagET.setText("#" + mNewTagET.getText());
                        mNewTagET.setSelection(mNewTagET.length());
                    }
                }
            }
        });

        mNewTagET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    NewTagListener.onClick(view);
                }
            }
        });

        // For types 1, 2, 18 and 16 with a non-payment point of sale, or for merchant
        // transactions, the place name is underlined. Tapping it re-arms and runs the merchant
        // check-in.
        if (((txn.getTxnType() == 1) || (txn.getTxnType() == 2) ||
              (txn.getTxnType() == 18) || (txn.getTxnType() == 16))
                && ((txn.hasPos() && !txn.isTxnPayment()) || txn.isMerchantTxn())) {
            SpannableString placeSS = new SpannableString(Util.toCamelCase(getPlaceName()));
            placeSS.setSpan(new UnderlineSpan(), 0, getPlaceName().length(), 0);
            mPosTV.setText(placeSS);
            mPosTV.setOnClickListener(null);
            mPosTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mShowCheckinDialog = true;
                    doTxnCheckin(txn, false);
                }
            });

        } else {
            mPosTV.setText(Util.toCamelCase(getPlaceName()));
        }

        // For these types each stored category is tried in turn. The first one with a tile in the
        // picker is selected through the click listener. A category with no tile opens the picker,
        // shows its own icon and name, and may start a check-in.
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
                    View cView = mCategoryContainer.findViewWithTag(cat);
                    if (cView != null) {
                        autoCategorizing = true;
                        mCategoryClickListener.onClick(cView);
                        mCategorySuperContainer.setVisibility(View.GONE);

                        catFound = true;
                        break;
                    }

                    showCategoryView();
                    mSelected.setImageDrawable(ciOri.getNewDrawableFilled(this));
                    mCatName.setText(ciOri.getCategoryName());

                    // The check-in is skipped only for the payment category on a type-7
                    // transaction.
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
            mSelected.setImageDrawable(WalnutResourceFactory.getFilledATMDrawable(this));
            mCatName.setText("ATM");
            mCategorySuperContainer.setVisibility(View.GONE);
            mSelected.setOnClickListener(null);
            catFound = true;
        }else {
            showCategoryView();
        }

        // For every other type, the selected icon opens and closes the picker.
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

        // The cursor goes to the end of an existing note, so typing continues it.
        if (txn.getTxnNote() != null) {
            mNoteET.setText(txn.getTxnNote());
            mNoteET.setVisibility(View.VISIBLE);
            mNoteET.setSelection(mNoteET.getText().length());
        }

        // Focusing or tapping the note opens the keyboard and marks the screen dirty. The first
        // time, it also broadcasts "Pref-SearchDateTapTarget" and moves that preference from any
        // state other than SHOWN to SHOW.
        View.OnClickListener noteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNoteET.requestFocus();
                mInputMethodManager.showSoftInput(mNoteET, InputMethodManager.SHOW_IMPLICIT);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                saveTxn = true;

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

        // The Done key only closes the keyboard and marks the note as edited; the text itself is
        // read by saveAndUpdateTxn.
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

        // While the download link shows and no download is running, a tap fetches the server copy
        // of the photo. While the add link shows, a tap first makes sure there is storage
        // permission and then opens the photo source picker.
        mPhotoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDownloadPhotoTV.getVisibility() == View.VISIBLE && !mDownloadInProgress) {
                    String deviceTxnId = mDBHelper.getTransactionUUIDByID(txn.get_id());
                    mDownloadPhotoProgress.setVisibility(View.VISIBLE);
                    mDownloadInProgress = true;
                    mDownloadPhotoTV.setText("Downloading...");
                    // The file is saved in the external media folder under the server path as its
                    // name, and the callback receives the saved path, or null on failure.
                    ImageApi.downloadImageAsync(txn.getTxnPhotoServerPath(), deviceTxnId, getOutputMediaFile(txn.getTxnPhotoServerPath()).getPath(),
                            new ImageApi.OnDownloadCompleteListener() {

                                @Override
                                public void OnDownloadComplete(String path, Bitmap bitmap) {
                                    mDownloadPhotoTV.setText("Download photo");
                                    mDownloadPhotoProgress.setVisibility(View.GONE);
                                    mDownloadInProgress = false;


                                    // On success the local path goes on txn and the screen is
                                    // marked dirty. The photo is drawn at once when storage
                                    // permission exists, and otherwise after it is granted.
                                    if (path != null) {
                                        mDownloadPhotoTV.setVisibility(View.GONE);
                                        mPhotoFile = new File(path);
                                        txn.setTxnPhoto(path);
                                        if (getSupportActionBar() != null)
                                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                                        saveTxn = true;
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
                        // The picker opens only when no camera file is pending.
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
        // Removing a photo clears both the local and the server path on txn after a confirmation,
        // and restores the add-photo controls.
        mASTVPhotoRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder deleteTxnBuilder = new AlertDialog.Builder(ShowTxnActivity.this, R.style.AlertDialogCustom);
                deleteTxnBuilder.setMessage(R.string.remove_photo);
                deleteTxnBuilder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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

        // Photos under the app's folder in external storage, named by the app_name string, are
        // shared through this app's FileProvider. Other files are opened through a media content
        // URI from WalnutResourceFactory. Both grant read access to the viewer.
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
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

        // Waits for the first layout because showPhoto sizes the bitmap from the header's width,
        // which is zero before layout. The listener removes itself so it runs only once.
        mPhoto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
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
                        mAddPhotoTV.setText("Storage permission required to view bill/photos");
                        mPermissionResultListener = checkStoragePermission(ShowTxnActivity.this, txn);

                    }
                }else
                    mPhoto.setVisibility(View.GONE);
            }
        });

        // Types 7 and 14 have no SMS section.
        if((txn.getTxnType() == 7) || (txn.getTxnType() == 14)) {
            mSmsContainer.setVisibility(View.GONE);
        }
        else {
            mSmsContainer.setVisibility(View.VISIBLE);
            // When this app is the default SMS app, the tap opens the conversation with the spam
            // flag. Otherwise it either opens an intro dialog or expands the SMS text.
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
                        // The counter is kept in preferences and grows only on taps while the text
                        // is collapsed. Counts 0 and 2 open the dialog; 1, 3 and anything from 4
                        // on toggle the text directly, so the dialog is shown twice at most.
                        mDialogCount = sp.getInt("Pref-CleanSMSIntroDialogCnt", 0);
                        if ((mDialogCount % 2 == 0) &&
                                (mDialogCount < 4) &&
                                ((smsSenderIntentShown == null) || !smsSenderIntentShown)) {
                            showCleanSMSIntroDialog();
                        } else {
                            showSMS();
                        }
                        if ((smsSenderIntentShown == null) || !smsSenderIntentShown) {
                            mDialogCount++;
                            sp.edit().putInt("Pref-CleanSMSIntroDialogCnt", mDialogCount).apply();
                        }
                    }
                }
            });

            // Builds the text of the whole SMS chain, from this message back through each
            // previous-UUID link until a lookup returns nothing. Each message becomes "[number]
            // body", with a blank line between messages and empty bodies skipped; if nothing is
            // left the section is hidden.
            ShortSms sms = mDBHelper.getSmsById(txn.getSmsId());
            StringBuilder smsText = new StringBuilder();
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

        // A suspected duplicate shows that label in place of the expense wording, and keeps the
        // sub-label.
        if (txn.isDuplicate()) {
            mExpenseTV.setText(getString(R.string.suspected_duplicate));
        } else {
            mExpenseSubTV.setVisibility(View.GONE);

            String payment = getString(txn.isNotAnExpense() ? R.string.not_expense
                    : R.string.contains_expense);
            mExpenseSubTV.setText(payment);
        }
        mExpenseSC.setChecked((txn.isNotAnExpense()) ? false : true);
        mExpenseIcon.setImageDrawable(getResources().getDrawable((mExpenseSC.isChecked()) ? R.drawable.ic_cart : R.drawable.ic_wallet));

        // The listener is attached after setChecked, so filling in the switch does not count as a
        // user change.
        mExpenseSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mExpenseIcon.setImageDrawable(getResources().getDrawable((b) ? R.drawable.ic_cart : R.drawable.ic_wallet));
                mExpenseSubTV.setVisibility(View.VISIBLE);
                mExpenseSubTV.setText(getString((b) ? R.string.contains_expense : R.string.not_expense));
                // The split FAB hides when the transaction is already split, or when the switch is
                // off on a type other than 7.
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

        // A split transaction shows its group row. If no group is found for it, the split FAB is
        // offered again under the usual expense-or-type-7 rule.
        if(txn.isTxnSplit()){
            // This is a split transaction
            mSplitGroup = mDBHelper.getGroupByTxnId(txn.get_id());
            if(mSplitGroup!=null){
                Log.d(TAG, "Group found to be " + mSplitGroup);
                //Show the split group details
                mSplitContainer.setVisibility(View.VISIBLE);
                mSplitFabContainer.setVisibility(View.GONE);

                // For a SELF group the row lists the members other than the user; for other groups
                // it shows the group name.
                if(mSplitGroup.getType()==Group.Type.SELF){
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
                if (mSplitGroup != null) {
                    Intent intent = new Intent(ShowTxnActivity.this, GroupViewActivity.class);
                    intent.putExtra("GroupID", mSplitGroup.get_id());
                    startActivityForResult(intent, GROUP_ACTIVITY_REQUEST);
                }
            }
        });
        mSplitCancel.setOnClickListener(mDeleteSplitClickListener);

        if (mLinkedBill != null) {
            mBillPaymentContainer.setVisibility(View.VISIBLE);
            String accountDetails = "";
            if (!TextUtils.isEmpty(mLinkedBill.getDisplayPan()) && !TextUtils.equals(mLinkedBill.getDisplayPan(), "Unknown")) {
                accountDetails = " (" + mLinkedBill.getDisplayPan() + ")";
            }
            mBillPaymentText.setText("Bill Payment for " + mLinkedBill.getAccountDisplayName() + accountDetails);
        } else {
            mBillPaymentContainer.setVisibility(View.GONE);
        }


        // When a UPI payment record points at this transaction's UUID, its contact name is shown.
        // The payment UUID is kept as the view tag for the details screen.
        View paymentContainer = findViewById(R.id.paymentContainer);
        TextView paymentName = (TextView) findViewById(R.id.contact_info);
        paymentContainer.setOnClickListener(v -> {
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

        // The FAB records its own origin before it starts the split flow.
        mSplitFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GA_Origin = TAG + "SplitFab";
                SplitTransaction();
            }
        });
    }

    /**
     * Toggles the full SMS text. Expanded state is kept as a Boolean tag on mSmsContainer, where
     * null counts as collapsed.
     */
    private void showSMS() {
        Boolean smsVisible = (Boolean)mSmsContainer.getTag();
        if(smsVisible != null && smsVisible == true) {
            mSmsContainer.setTag(false);
            mSmsTV.setVisibility(View.GONE);
            mShowSmsTV.setVisibility(View.VISIBLE);
        } else {
            mSmsContainer.setTag(true);
            mSmsTV.setVisibility(View.VISIBLE);
            mShowSmsTV.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the user about the SMS inbox feature. "Later" expands the SMS text; "Try now" opens
     * the main screen on the inbox tab.
     */
    private void showCleanSMSIntroDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShowTxnActivity.this, R.style.CustomWalnutDialogTheme);
        View introView = LayoutInflater.from(ShowTxnActivity.this).inflate(R.layout.clean_inbox_intro_layout, null);

        ImageView cleanSMSToggleNo = (ImageView)introView.findViewById(R.id.clean_sms_toggle_no);
        cleanSMSToggleNo.setVisibility(View.VISIBLE);
        ImageView cleanSMSToggleYes = (ImageView)introView.findViewById(R.id.clean_sms_toggle_yes);
        cleanSMSToggleYes.setVisibility(View.GONE);

        ImageView cleanSMSPerson = (ImageView)introView.findViewById(R.id.clean_sms_person_img);
        cleanSMSPerson.setVisibility(View.GONE);

        TextView cleanSMSTitle = (TextView)introView.findViewById(R.id.clean_sms_title);
        cleanSMSTitle.setIncludeFontPadding(false);
        TextView cleanSMSText = (TextView)introView.findViewById(R.id.clean_sms_body1);

        TextView cleanSMSBody2 = (TextView)introView.findViewById(R.id.clean_sms_body2);
        cleanSMSBody2.setVisibility(View.GONE);

        TextView cleanSMSLater = (TextView)introView.findViewById(R.id.clean_sms_later);
        TextView cleanSMSTryNow = (TextView)introView.findViewById(R.id.clean_sms_try_now);

        cleanSMSTitle.setText(getResources().getString(R.string.clean_sms_hidden_title));
        cleanSMSText.setText(getResources().getString(R.string.clean_sms_hidden_body1));
        dialogBuilder.setView(introView);

        cleanSMSLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIntroDialog.dismiss();
                mSmsContainer.setTag(true);
                mSmsTV.setVisibility(View.VISIBLE);
                mShowSmsTV.setVisibility(View.GONE);
                WalnutApp.getInstance().sendAppStatsHit("ShowSms", "Later", 0);
            }
        });

        cleanSMSTryNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIntroDialog.dismiss();
                WalnutApp.getInstance().sendAppStatsHit("ShowSms", "TryNow", 0);
                Intent mainActivity = new Intent(ShowTxnActivity.this, MainActivity.class);
                mainActivity.setAction("ActionCleanSmsShowSMS");
                mainActivity.putExtra("TabName", "inbox");
                startActivity(mainActivity);
            }
        });

        mIntroDialog = dialogBuilder.show();
        // However the dialog closes, the SMS text ends up expanded when this app is not the
        // default SMS app.
        mIntroDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!SmsUtil.isDefaultSmsApp(ShowTxnActivity.this)) {
                    Boolean smsVisible = (Boolean) mSmsContainer.getTag();
                    if (smsVisible == null || smsVisible == false) {
                        mSmsContainer.setTag(true);
                        mSmsTV.setVisibility(View.VISIBLE);
                        mShowSmsTV.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Plays the show or hide animation for 250 ms; visibility itself is set by the callers.
     */
    private void animateFab(boolean show) {
        if(mSplitFab != null) {
            Animation anim = AnimationUtils.loadAnimation(this, show ?
                    R.anim.anim_fab_show : R.anim.anim_fab_hide);
            anim.setDuration(250);
            mSplitFabContainer.startAnimation(anim);
        }
    }

    /**
     * Saves pending edits first, so the split uses the current amount and details. It then checks
     * phone verification (result 4481 only reaches the logging default) and contacts permission.
     * Only a positive amount opens the group picker; 0 or less shows a toast.
     */
    private void SplitTransaction() {
        if (saveTxn) {
            saveAndUpdateTxn();
            saveTxn = false;
        }
        if(Otp.isVerificationRequired(this)) {
            if(mOtp == null)
                mOtp = new Otp();
            Intent otpActivity = OtpActivity.launchIntentForPhoneVerification(this, "VerifyForSplit");
            startActivityForResult(otpActivity, 4481);
        } else {
            if (!ContactsPermissionModel.getInstance().hasContactsPermission(this))
                checkContactsPermission();
            else if (txn.getAmount() > 0) {
                Intent recents = new Intent(this, RecentGroupsActivity.class);
                recents.setAction("SplitTxnIntoGroup");
                recents.putExtra("TransactionId", txn.get_id());
                recents.putExtra("Origin", GA_Origin);
                startActivityForResult(recents, TRANSFER_TO_GROUP_REQUEST);
            } else
                Toast.makeText(this, getString(R.string.no_split), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On grant the split flow starts again from the top; on denial only a toast is shown.
     */
    private void checkContactsPermission() {
        mPermissionResultListener = ContactsPermissionModel.getInstance().checkContactsPermission(this,
            "Walnut needs access to your contacts to create a new group or split a transaction.",
            new PermissionModel.PermissionsGrantedListenerHelper() {
                @Override
                public void OnPermissionsGranted() {
                    SplitTransaction();
                }

                @Override
                public void OnPermissionsDenied() {
                    Toast.makeText(ShowTxnActivity.this, "Contacts access denied!", Toast.LENGTH_LONG).show();
                }
            }
        );
    }

    /**
     * Hides and clears the new-category editor and its buttons. It sets the Boolean tag to false,
     * so the next tap on the "new category" tile opens the editor.
     */
    private void refreshNewCategory() {

        mInputMethodManager.hideSoftInputFromWindow(mNewCategoryET.getApplicationWindowToken(), 0);
        mNewCategoryET.setText("");
        mNewCategoryET.clearFocus();
        mNewCategoryET.setVisibility(View.GONE);
        mNewCategorySave.setVisibility(View.GONE);
        mNewCategoryCancel.setVisibility(View.GONE);
        mNewCategoryET.setTag(false);

    }

    /**
     * Reads the text before refreshNewCategory clears it. Input that is all spaces trims to empty
     * and is ignored; "  Pets " becomes "Pets". It is stored with the current ring colour, gets
     * its own deletable tile, and is then selected as if tapped.
     */
    private void createNewCategory() {

        String newCategory = mNewCategoryET.getText().toString();
        refreshNewCategory();

        if(!TextUtils.isEmpty(newCategory))
            newCategory = newCategory.trim();
        if(!TextUtils.isEmpty(newCategory)) {
            WalnutApp.getInstance().sendAppStatsHit("CategoryAdded", newCategory, 1);
            CategoryInfo ci = WalnutApp.getInstance().addNewCategoryToPref(newCategory, mNewCatColor);
            View newCategoryView = CategoryView.inflateCategoryView(this, mInflater,
                    mCategoryContainer, ci, mCategoryClickListener,
                    mCategoryDeleteClickListener, true, R.layout.card_category_view);
            int catColor = 0;
            // Pick a random accent colour for the next new category, different from the current one
            do {
                catColor = getResources().getColor(WalnutResourceFactory.accented_colors[mRandom.nextInt(WalnutResourceFactory.accented_colors.length)]);
            } while(mNewCatColor == catColor);
            mNewCatColor = catColor;
            Drawable circle = WalnutResourceFactory.getRingDrawable(this, R.drawable.circle, mNewCatColor, false);
            mNewCategoryHolder.categoryInfo.setDrawableRing(circle);
            mNewCategoryHolder.categoryIcon.setImageDrawable(circle);
            mCategoryClickListener.onClick(newCategoryView);
        }

    }

    /**
     * Shows the category picker after the next layout pass plus 200 ms. It returns early when the
     * picker is already visible.
     */
    private void showCategoryView() {

        if(mCategorySuperContainer.getVisibility() == View.VISIBLE)
            return;

        mCategorySuperContainer.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        mCategorySuperContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        mCategorySuperContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    mCategorySuperContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCategorySuperContainer.setVisibility(View.VISIBLE);
                        }
                    }, 200);

                }
            });

    }

    /**
     * Counts the earlier transactions at the same place: by place name when there is one,
     * otherwise by point of sale. Duplicates and amounts of 0 or less are skipped, and
     * not-an-expense amounts are counted but left out of the total. For 500 (expense), 200 (not an
     * expense) and 0 the result is 2 visits and a total of 500. With no matches the old values are
     * kept.
     */
    private void updateVisitCountAndDate() {

        ArrayList<ShortSms> sameTxns = null;
        if (!TextUtils.isEmpty(txn.getPlaceName())) {
            sameTxns = DBHelper.getInstance(this).getTransactions(null, null, null, null, true, txn.getPlaceName());
        } else {
            sameTxns = DBHelper.getInstance(this).getTransactions(null, null, txn.getPos(), null, null, true);
        }
        if(sameTxns != null && sameTxns.size() >= 1) {

            double total = 0;
            similarTxnCount = 0;
            // The first-visit date comes from the first row returned; a zero date there is
            // replaced by the first counted transaction's date.
            firstSimilarTxnDate = ((Transaction) sameTxns.get(0)).getTxnDate().getTime();

            for(ShortSms sms : sameTxns) {
                Transaction similarTxn = (Transaction) sms;
                if(!similarTxn.isDuplicate() && similarTxn.getAmount() > 0) {
                    if(firstSimilarTxnDate == 0)
                        firstSimilarTxnDate = similarTxn.getTxnDate().getTime();
                    similarTxnCount += 1;
                    if(!similarTxn.isNotAnExpense())
                        total += similarTxn.getAmount();
                }
            }
            similarTxnAmount = total;

        }

    }

    /**
     * Returns a file in the external-storage media folder, creating the folder when needed, or
     * null when it cannot be created. With no name given it builds "IMG_" plus a yyyyMMdd_HHmmss
     * timestamp and ".jpg".
     */
    private File getOutputMediaFile(String fileName){
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Walnut");
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.i(TAG, "failed to create directory");
                return null;
            }
        }

        if(fileName != null) {
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);
            return mediaFile;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        return mediaFile;
    }

    /**
     * Handles results by request code. The camera and the gallery share PHOTO_REQUEST_TAKE_CAMERA,
     * so both come through the same photo branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int rc, Intent intent) {
        Uri photoUri;
        switch(requestCode) {
            // A chosen group opens the group screen for this transaction; when that returns OK the
            // transaction is reloaded.
            case TRANSFER_TO_GROUP_REQUEST:
                if(rc == RESULT_OK) {
                    long groupId = intent.getLongExtra("GroupId", -1);
                    if(groupId >= 0) {
                        Intent viewGroup = GroupViewActivity.launchIntent(this, groupId,
                                                                            txn.get_id(),
                                                                            GA_Origin);
                        startActivityForResult(viewGroup, GROUP_ACTIVITY_REQUEST);
                    }
                }
            break;
            case GROUP_ACTIVITY_REQUEST:
                if(rc == RESULT_OK)
                    onNewDataAvailable(null);
                break;
            // The loan flow returns the new application's UUID, which opens the drawdown for this
            // transaction. The drawdown result in turn refreshes the EMI offer row.
            case 4516:
                if(rc == RESULT_OK) {
                    String locUUID = intent.getStringExtra("uuid");
                    if(!TextUtils.isEmpty(locUUID)) {
                        startActivityForResult(LOCDrawDownActivity.launchTxnDrawdownIntent(this,
                                locUUID, txn.getUUID()), VIEW_LOC_DRAWDOWN);
                    }
                }
                break;
            case VIEW_LOC_DRAWDOWN:
                setupPrimeContainer();
                break;
            case RECURRENCE_REQUEST:
                // A check-in that was deferred for the reminder screen runs first, whatever the
                // result.
                if(mShowCheckinDialog) {
                    doTxnCheckin(txn, true);
                }
                if(rc == AppCompatActivity.RESULT_OK) {
                    int recurringAccountId = intent.getIntExtra("recurringTxnAccountID", -1);
                    int cycle = intent.getIntExtra("dayCycle", -1);
                    // A positive cycle re-clusters the matching transactions and replaces txn with
                    // the returned one. A cycle of 0 or less clears the account's recursion flag.
                    // A cancel re-shows the question when the flag is still 1.
                    if (cycle > 0) {
                        mCycle = cycle;
                        txn = Cluster.updateClusterTxns(this, txn, mCycle,
                                                        Cluster.CLUSTER_AMOUNT_VARIATION_FACTOR,
                                                        Cluster.ClusterRecursion.getRecursionDeltaByType(mCycle),
                                                        true, recurringAccountId);
                        if(txn != null && !TextUtils.isEmpty(txn.getRecursionAccountUUID())) {
                            showRecurringTxns();
                            CategoryInfo catInfo = WalnutResourceFactory.getCategoryInfo(ShowTxnActivity.this, txn.getTxnCategories());
                            mSelected.setImageDrawable(catInfo.getNewDrawableFilled(ShowTxnActivity.this));
                            mCatName.setText(catInfo.getCategoryName());
                            saveTxn = true;
                        }

                    } else {
                        setRecursionFlag(mRecurringAccountUUID, 0);
                    }
                }
                else if(rc == AppCompatActivity.RESULT_CANCELED) {
                    if(mRecurringAccount.getRecursionFlag() == 1) {
                        showIsRecurringTxns();
                    }
                }
                break;
            // Both the account list and the recurring spends list return "ReloadData" after
            // changes. That is passed up to the caller, and the screen reloads.
            case 4448:
                if(intent != null && TextUtils.equals(intent.getAction(), "ReloadData")) {
                    saveTxn = true;
                    mReturnIntent.setAction("ReloadData");
                    setResult(RESULT_OK, mReturnIntent);
                    onNewDataAvailable(null);
                }
                break;
            case PHOTO_REQUEST_TAKE_CAMERA:
                // A cancelled pick brings back the add-photo controls unless a photo is already
                // attached.
                if(rc != RESULT_OK) {
                    if(txn.getTxnPhoto() == null) {
                        mAddPhotoTV.setVisibility(View.VISIBLE);
                        mGallerySpinner.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                // The gallery returns the image URI in the result data. The camera may return
                // none, and then the file given to it in launchCameraIntent is used.
                if(intent != null && intent.getData() != null)
                    photoUri = intent.getData();
                else
                    photoUri = mPhotoFile != null ? Uri.fromFile(mPhotoFile) : null;
                String imageFilePath = null;
                if(photoUri != null) {
                    Log.d(TAG, "URI " + photoUri);
                    // A file URI gives its path directly. A content URI is looked up through its
                    // DATA column. If reading the cursor throws and the URI belongs to this app's
                    // file provider, the path is rebuilt from the external-storage root plus the
                    // URI path.
                    if (TextUtils.equals(photoUri.getScheme(), "file")) {
                        imageFilePath = photoUri.getPath();
                    } else if (TextUtils.equals(photoUri.getScheme(), "content")) {
                        try {
                            Cursor cursor = getContentResolver().query(photoUri,
                                    new String[]{MediaStore.Images.ImageColumns.DATA},
                                    null, null, null);
                            if (cursor != null) {
                                cursor.moveToFirst();
                                if (cursor.getCount() > 0) {
                                    imageFilePath = cursor.getString(0);
                                }
                                cursor.close();
                            }
                        } catch (CursorIndexOutOfBoundsException ex) {
                            String authority = photoUri.getAuthority();
                            if (TextUtils.equals(authority, getApplicationContext().getPackageName() + ".fileprovider")) {
                                imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + photoUri.getPath();
                                Log.d(TAG, "imageFilePath " + imageFilePath);
                            }
                        }
                    } else {
                        Log.i(TAG, "Unknown file type");
                    }


                    if(imageFilePath != null) {
                        txn.setTxnPhoto(imageFilePath);
                        WalnutApp.getInstance().sendAppStatsHit("PhotoAdded", "Photo", 0);
                        if(getSupportActionBar() != null)
                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_done_white_24dp);
                        saveTxn = true;
                        if(StoragePermissionModel.getInstance().hasStoragePermission(this))
                            showPhoto(txn);
                        else
                            mPermissionResultListener = checkStoragePermission(this, txn);
                    }
                }

                if(txn.getTxnPhoto() == null) {
                    mAddPhotoTV.setVisibility(View.VISIBLE);
                    mGallerySpinner.setVisibility(View.VISIBLE);
                }

                // After a photo result, users with photo sync on (default true) who have not been
                // asked yet, and whose sync interval is "manual" (default monthly), are asked once
                // about photo backup. The flag is written before the dialog so it is never asked
                // again.
                if(sp.getBoolean(getResources().getString(R.string.sync_photos), true) &&
                        !sp.getBoolean(getResources().getString(R.string.asked_user_photo_backup), false)) {
                    // Ask users if they want photos of future transactions backed up
                    if(TextUtils.equals(sp.getString(getResources().getString(R.string.account_sync_inteval),
                                    getResources().getString(R.string.monthly)),
                            getResources().getString(R.string.manual))) {
                        sp.edit().putBoolean(getResources().getString(R.string.asked_user_photo_backup), true).apply();
                        showAskForPhotoBackupDialog();
                    }
                }
                break;

            default:
                Log.i(TAG, getString(R.string.res_request_in, requestCode));
                break;
        }
    }

    /**
     * Writes the account's recursion flag. Flag 0 also queues the account for backup and marks the
     * screen dirty.
     */
    public void setRecursionFlag(String accountUUID, int flag) {
        mDBHelper.setRecursionFlag(accountUUID, flag);
        if(flag == 0) {
            mDBHelper.updateAccountToBackup(mRecurringAccount);
            saveTxn = true;
        }
    }

    /**
     * Draws the stored photo scaled down to the header width, or offers a download when the local
     * file is gone.
     */
    private void showPhoto(Transaction imagetxn) {
		String txnPhoto = imagetxn.getTxnPhoto();
		boolean fileExists = new File(txnPhoto).exists();
		if (fileExists) { // Exists in local storage
			mPhoto.setVisibility(View.VISIBLE);
			View pictureLayout = findViewById(R.id.txn_header_container);
			// The header's width is the size the photo is scaled down to, which is why showPhoto
			// only runs after layout.
			int requiredHeight = pictureLayout.getWidth();

			// Stays -1 when the EXIF data cannot be read, and then no rotation is applied.
			int orientation = -1;
			try {
				ExifInterface exif = new ExifInterface(txnPhoto);
				int tempOri =
						exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				orientation = tempOri;
			} catch (IOException e) {
				e.printStackTrace();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the size, so no pixels are loaded until the sample size
			// is known.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(txnPhoto, options);

			int rotationAngle = 0;
			if (options.outHeight > options.outWidth)
				rotationAngle = 90;

			// A height of 0 means the bounds could not be read, and then the photo is decoded at
			// full size.
			if (options.outHeight != 0) {
				int requiredWidth = requiredHeight * options.outWidth / options.outHeight;
				// InSampleSize rings only to powers of 2, so this shirinks it to just that much
				if (rotationAngle != 90 && orientation != ExifInterface.ORIENTATION_ROTATE_90 && orientation != ExifInterface.ORIENTATION_ROTATE_270) {
					int t = requiredWidth;
					requiredWidth = requiredHeight;
					requiredHeight = t;
				}
				int i = 0;
				while (options.outHeight >> i > requiredHeight || options.outWidth >> i > requiredWidth)
					i++;
				options.inSampleSize = 1 << i; // The actual sample size
			} else
				options.inSampleSize = 1;

			options.inJustDecodeBounds = false;
			Bitmap src = BitmapFactory.decodeFile(txnPhoto, options);
			Bitmap photo = src;

			// Photos tagged ROTATE_90 or ROTATE_270 are turned through rotateBitmap after
			// decoding.
			if(orientation ==  ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
				photo = rotateBitmap(src, 90);

			mPhoto.setImageBitmap(photo);
			mASTVPhotoRemove.setVisibility(View.VISIBLE);

			// The file is handed to the media scanner so gallery apps can list it.
			MediaScannerConnection.scanFile(getApplicationContext(), new String[] {txnPhoto}, null, new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.i(TAG, "Scanned " + path);
				}
			});
		} else { // Does not exist in local storage
			// A photo that exists only on the server becomes a download offer when auto-sync is on
			// (default true). Otherwise the stale path is dropped and the screen is marked dirty
			// so the change is saved.
			if (imagetxn.getTxnPhotoServerPath() != null && sp.getBoolean(getResources().getString(R.string.prefs_com_walnut_autosync),true)) {
				mDownloadPhotoTV.setVisibility(View.VISIBLE);
				mAddPhotoTV.setVisibility(View.GONE);
				mGallerySpinner.setVisibility(View.GONE);
			} else {
				txn.setTxnPhoto(null);
				mPhoto.setVisibility(View.GONE);
				mAddPhotoTV.setVisibility(View.VISIBLE);
				mGallerySpinner.setVisibility(View.GONE);
				mASTVPhotoRemove.setVisibility(View.GONE);
                saveTxn = true;
			}
		}
	}

    /**
     * Returns a new bitmap rotated about its origin, with filtering on; the source bitmap is left
     * as it was.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Registration here is paired with the unregister in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, " ------ onStart ---------");

        localBroadcastManager.registerReceiver(mWalnutReceiver, makeWalnutUpdatesIntentFilter());
        isStopped = false;
    }

    private static IntentFilter makeWalnutUpdatesIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
        return intentFilter;
    }

    /**
     * Starts the merchant search for a non-payment point-of-sale or merchant transaction while
     * mShowCheckinDialog allows it. The search starts only when WalnutApp's check-in lock returns
     * this transaction's id. The lock is released right after start, and the flag is cleared so
     * the search does not run again.
     */
    private void doTxnCheckin(Transaction transaction, boolean isAutoCheckin) {

        if ((transaction.hasPos() && !transaction.isTxnPayment()) || transaction.isMerchantTxn()) {

            // Need to check if we already have a UI for this one
            if (mShowCheckinDialog) {

                long showing = WalnutApp.checkAndSetCheckinLock(transaction.get_id());
                if (showing == transaction.get_id()) {

                    String apiKey = getResources().getString(R.string.key_google_places);
                    // The progress bar stays until onResults, onError or onNewDataAvailable hides
                    // it; every branch that starts nothing hides it at once.
                    mCatPB.setVisibility(View.VISIBLE);
                    merchantSearch = new HybridMerchantSearch(transaction, this);
                    merchantSearch.setApiKey(apiKey);
                    merchantSearch.setAutoCheckin(isAutoCheckin);
                    merchantSearch.start();
                    WalnutApp.releaseCheckinlock();
                    mShowCheckinDialog = false;
                }else{
                    mCatPB.setVisibility(View.GONE);
                }
            } else {
                mCatPB.setVisibility(View.GONE);
            }
        }else {
            mCatPB.setVisibility(View.GONE);
        }
    }

    /**
     * Cancelling the check-in dialog on an uncategorised transaction opens the category picker, so
     * a category can still be chosen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (txn.isNotCategorised())
            mCategorySuperContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the check-in dialog from the search results, and may add a manual entry named from
     * the transaction itself. Results that arrive after onStop are dropped.
     */
    @Override
    public void onResults(HybridMerchantSearch merchantSearch, Transaction txn, ArrayList<LocalMerchant> merchants) {
        Log.d(TAG, "onResults");
        mCatPB.setVisibility(View.GONE);
        if(!isStopped) {
            walnutCheckin = new WalnutCheckin(this, txn, merchantSearch.isAutoCheckin(), this);
            boolean showSms = false;
            boolean hasPlace = hasPLace(merchants);
            Log.d(TAG, " hasPlace : "+hasPlace);
            Log.d(TAG,"above alt : "+txn.getPlaceAlternateName() +" place : "+ txn.getPlaceName() +" pos : "+txn.getPos());
            if (merchants != null) {
                // The entry is added when no result matches the transaction's names and it has a
                // place name that differs from its point of sale, ignoring case.
                if (!hasPlace && !TextUtils.isEmpty(txn.getPlaceName())
                        && !TextUtils.equals(txn.getPos().toLowerCase(), txn.getPlaceName().toLowerCase())) {
                    showSms = addSmsMerchantEntry(merchants);
                }
            } else {
                if (!hasPlace) {
                    if(merchants==null){
                        merchants = new ArrayList<>();
                    }
                    showSms = addSmsMerchantEntry(merchants);
                }
            }
            if(merchants != null)
                Log.d("sdfsff", " merchants size : " + merchants.size());

            walnutCheckin.handle(merchants, "", showSms, this);
        }
    }

    /**
     * Adds a manual merchant entry built from the transaction. When the place name equals the
     * point of sale, the entry is named after the alternate name (if that differs and is not
     * empty); otherwise it is named after the point of sale. It goes in second when the list has
     * items, so the top result stays first. Returns whether an entry was added.
     */
    private boolean addSmsMerchantEntry(ArrayList<LocalMerchant> merchants) {
        WalnutMMerchant m = new WalnutMMerchant();

        if (isPlacePosEquals()) {
            if (!isPlaceAltPlaceEquals() && !TextUtils.isEmpty(txn.getPlaceAlternateName())) {
                m.setName(txn.getPlaceAlternateName().toUpperCase());
            }
        } else if (!isPlacePosEquals()) {
            m.setName(txn.getPos().toUpperCase());
        } else if (!isPlaceAltPlaceEquals()) {
            m.setName(txn.getPlaceAlternateName().toUpperCase());
        }
        Log.d(TAG," alt : "+txn.getPlaceAlternateName() +" place : "+ txn.getPlaceName() +" pos : "+txn.getPos() + " name : "+m.getName());

        boolean showSms =false;
        if (!TextUtils.isEmpty(m.getName())) {
            m.setOnline(isTxnOnline);
            m.setPosname(txn.getPos());
            m.setSource("walnutdb");
            m.setCategories(new ArrayList<>());
            LocalMerchant lm1 = new LocalMerchant(m);
            lm1.setDistance(0);
            lm1.setTransaction(txn);
            if (merchants.size() > 0) {
                merchants.add(1, lm1);
            } else {
                merchants.add(lm1);
            }

            showSms = true;
        }
        return showSms;
    }

    /**
     * Compares ignoring case; an empty point of sale or an empty place name counts as not equal.
     */
    private boolean isPlacePosEquals() {
        if (!TextUtils.isEmpty(txn.getPos()) && !TextUtils.isEmpty(txn.getPlaceName()) && TextUtils
                .equals(txn.getPos().toLowerCase(),
                        txn.getPlaceName().toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Like isPlacePosEquals, but trims both names before comparing.
     */
    private boolean isPlaceAltPlaceEquals() {
        if (!TextUtils.isEmpty(txn.getPlaceName()) && !TextUtils.isEmpty(txn.getPlaceAlternateName()) && TextUtils
                .equals(txn.getPlaceName().trim().toLowerCase(), txn.getPlaceAlternateName().trim().toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when a result's name equals the place name, ignoring case, while the place name
     * also equals the point of sale, or when a result's name equals the alternate name. A null or
     * empty list gives false. A place name equal to the alternate name gives false as soon as any
     * result is looked at.
     */
    private boolean hasPLace(ArrayList<LocalMerchant> merchants) {
        if(merchants==null)
            return false;
        for(LocalMerchant m : merchants ){
            Log.d(TAG," name : "+m.name +" > "+getPlaceName());
            if (!TextUtils.isEmpty(txn.getPlaceName()) && !TextUtils.isEmpty((txn.getPlaceAlternateName()))
                    && TextUtils.equals(txn.getPlaceName().toLowerCase(),txn.getPlaceAlternateName().toLowerCase())){
                Log.d(TAG," has place 1 false");
                return false;
            }
            else if (!TextUtils.isEmpty(txn.getPlaceName()) &&
                    TextUtils.equals(txn.getPlaceName().toLowerCase(),m.name.toLowerCase()) ) {
                if (!TextUtils.equals(txn.getPlaceName().toLowerCase(),txn.getPos().toLowerCase())){
                    Log.d(TAG," has place 2 false");
                    return false;
                }

                Log.d(TAG," has place 2 true");
                return true;
            }else if (!TextUtils.isEmpty(txn.getPlaceAlternateName()) &&
                    TextUtils.equals(txn.getPlaceAlternateName().toLowerCase(),m.name.toLowerCase()) ){
                Log.d(TAG," has place 3 true");
                return true;
            }
        }

        Log.d(TAG," has place 4 false");
        return false;
    }

    /**
     * A failed search still opens the check-in dialog with the error text and only the manual
     * entry, and it opens the picker for an uncategorised transaction.
     */
    @Override
    public void onError(HybridMerchantSearch merchantSearch, Transaction txn, String errorString) {
        Log.d(TAG, "onError");
        mCatPB.setVisibility(View.GONE);
        if(!isStopped) {
            walnutCheckin = new WalnutCheckin(this, txn, merchantSearch.isAutoCheckin(), this);

            ArrayList<LocalMerchant> merchants = new ArrayList<>();
            boolean showSms = addSmsMerchantEntry(merchants);
            walnutCheckin.handle(merchants, errorString, showSms, this);
            if (txn.isNotCategorised())
                mCategorySuperContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rereads txn from the database by id, recomputes the visit statistics and rebuilds the
     * screen. The list of updated accounts is not used. The screen is marked dirty, so leaving it
     * returns a reload to the caller.
     */
    @Override
    public void onNewDataAvailable(ArrayList<Account> updatedAccounts) {
        Log.i(TAG, "******** onNewDataAvailable -----------");
        txn = WalnutApp.getInstance().getDbHelper().getTransaction(txn.get_id());
        updateVisitCountAndDate();

        mCatPB.setVisibility(View.GONE);

        if(getSupportActionBar()!=null)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_back_holo_light_am);

        saveTxn = true;
        setupView();
    }

    /**
     * MapView needs the activity's lifecycle calls passed on to it; each forward checks for null
     * because the map is dropped when its native library is missing.
     */
    @Override
    public void onResume(){
        super.onResume();

        Log.i(TAG,"---------- OnResume -----------");
        if(mMapView != null) {
            mMapView.onResume();
        }

    }
    @Override
    public void onPause(){
        Log.i(TAG,"------- onPause------- ");
        if(mMapView != null) {
            mMapView.onPause();
        }

        super.onPause();
    }

    /**
     * Cancels the running merchant search and closes check-in dialogs before unregistering the
     * receiver, so no callback acts on a screen that is no longer visible.
     */
    @Override
    public void onStop() {
        Log.i(TAG,"------- onStop------- ");

        isStopped = true;
        if(merchantSearch != null){
            merchantSearch.cancel();
        }
        if(walnutCheckin != null)
            walnutCheckin.dismissDialogs();

        localBroadcastManager.unregisterReceiver(mWalnutReceiver);

        super.onStop();
    }

    /**
     * Only the transaction id of a new intent is used; its action is not applied as onCreate
     * would.
     */
    @Override
    public void onNewIntent(Intent intent){
        Log.i(TAG," --------- onNewIntent --------- : "+intent);
        long StaTxnId = intent.getLongExtra("StaTxnId",-1);
        if(StaTxnId != -1){
            txn = WalnutApp.getInstance().getDbHelper().getTransaction(StaTxnId);
            updateVisitCountAndDate();
            setupView();
        }

    }

    @Override
    public void onLowMemory(){
        if(mMapView!=null)
            mMapView.onLowMemory();
    }


    /**
     * Removes the keyboard listener added in onCreate, releases the map and loan views, and
     * disposes the Places subscription.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        if(mMapView != null)
            mMapView.onDestroy();

		if (mRootView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mViewTree);
			} else {
				mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mViewTree);
			}
		}

        if(mLoanSpendsLayout != null){
            mLoanSpendsLayout.OnDestroy();
        }

        if(mDisposable != null)
            mDisposable.dispose();

        super.onDestroy();
    }

    /**
     * Rotates the button half a turn over 300 ms and flips its selected state at the end. The
     * rotation does not persist after the animation ends.
     */
    public void expandAnimate(final ImageButton iButton) {

        RotateAnimation anim = new RotateAnimation(0.0f, 180.0f , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(300);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                iButton.setSelected(!iButton.isSelected());
            }
            @Override
            public void onAnimationRepeat(Animation animation) {    }
            @Override
            public void onAnimationStart(Animation animation) {    }
        });
        iButton.startAnimation(anim);
    }

	/**
	 * Adds one tag view, 33 dp high with 5 px margins. In the tag list it shows "#name" and
	 * carries its Tag object. Selected tags are drawn green straight away, except a new one, which
	 * is put first and turns green after 600 ms so the change can be seen.
	 */
	private void addTagToView(FlowLayout layout, Tag tag, View.OnClickListener listener, View.OnLongClickListener onLongClickListener, boolean isNew) {
        TextView textToAdd = (TextView) mInflater.inflate(R.layout.tag_item,null);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getResources().getDisplayMetrics()));
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(5,5,5,5);

        boolean matched = false;
        if(layout == mTagOptionsContainer){
            textToAdd.setText("#"+tag.getTag());
            textToAdd.setTag(tag);
            textToAdd.setTextColor(getResources().getColor(R.color.tag_normal_text_color));
            textToAdd.setTextSize(16);
            for(Tag t: mSelectedTag){
                if(TextUtils.equals(t.getTag(),tag.getTag())) {
                    if(!isNew){
                        textToAdd.setBackgroundResource(R.drawable.green_tag_shape);
                        textToAdd.setTextColor(getResources().getColor(R.color.tag_selected_text_color));
                    }
                    matched = true;
                }
            }
        }

        if(matched && isNew) {
            layout.addView(textToAdd,0, params);
            textToAdd.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            textToAdd.setBackgroundResource(R.drawable.green_tag_shape);
                            textToAdd.setTextColor(getResources().getColor(R.color.tag_selected_text_color));
                        }
                    },600);
        }else {
            layout.addView(textToAdd, params);
        }

        if(listener != null)
            textToAdd.setOnClickListener(listener);

        if(onLongClickListener != null)
            textToAdd.setOnLongClickListener(onLongClickListener);
	}

	/**
	 * Records the analytics hit and stores the tag; the Tag returned by the database helper is the
	 * one added to both lists.
	 */
	private Tag addNewUserTag(String tag) {
        WalnutApp.getInstance().sendAppStatsHit("TagAdded", TAG, 1);
		return mDBHelper.addTag(tag);
	}

    /**
     * The literal id "WalnutDummyPlaceId" is treated like having no place id, so onMapReady falls
     * back to the stored coordinates.
     */
    private String getPlaceId() {

        if(txn != null) {
            if(!TextUtils.equals(txn.getPlaceId(), "WalnutDummyPlaceId")) {
                return txn.getPlaceId();
            } else
                return null;
        }
        return null;
    }

    /**
     * Sends the Places details lookup as a Retrofit call wrapped in an Observable and records the
     * subscription in mDisposable. onMapReady passes a full details URL, which goes to
     * GoogleApiInterface.googlePlaces.
     */
    private void searchPlaces(String placeId) {

        String webUrl = "https://maps.googleapis.com/";

        // Bridges the Retrofit callback into an Observable. A response emits its body, and a
        // failure goes to the error handler, which only logs it.
        mDisposable.add(Observable.create(e -> new Retrofit.Builder()
                        .baseUrl(webUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(GoogleApiInterface.class)
                        .googlePlaces(placeId)
                        .enqueue(new GooglePlacesCallback(this, e)))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response instanceof GooglePlacesSearch.GooglePlacesResults) {

                        GooglePlacesSearch.GooglePlacesResults results = (GooglePlacesSearch.GooglePlacesResults) response;
                        Log.d(TAG, ">>> Response " + results.toString());
                        // Only an "ok" status, in any case, is used. It fills the name, the phone
                        // number, the vicinity and a location, which falls back to the
                        // transaction's coordinates when the result has no geometry. It then
                        // invalidates the menu so onPrepareOptionsMenu can draw the map and offer
                        // dialling.
                        if (results.status != null && TextUtils.equals(results.status.toLowerCase(), "ok")) {

                            mName = results.merchant.name;
                            mPhonenumber = results.merchant.internationlPhoneNumber;
                            mVicinity = results.merchant.vicinity;
                            mLocation = new Location("WalnutLocation");
                            if (results.merchant.geometry != null && results.merchant.geometry.location != null) {
                                mLocation.setLatitude(results.merchant.geometry.location.lat);
                                mLocation.setLongitude(results.merchant.geometry.location.lng);
                            } else {
                                mLocation.setLatitude(getLatitude());
                                mLocation.setLongitude(getLongitude());
                            }

                            invalidateOptionsMenu();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                }));
    }

    /**
     * Uses the place name when set and the point of sale otherwise; it returns null only when
     * there is no transaction.
     */
    private String getPlaceName() {

        if(txn != null) {
            if(txn.getPlaceName() != null) {
                return txn.getPlaceName();
            } else
                return txn.getPos();
        }
        return null;
    }
    private double getLatitude() {

        if(txn != null) {
            if(txn.getPlaceLocation() != null) {
                return txn.getPlaceLocation().getLatitude();
            } else if(txn.getLocation() != null){
                return txn.getLocation().getLatitude();
            }
        }
        // Falls back to 90 + 270, which is 360, the same value getLongitude uses when there is no
        // location.
        return 90+270;
    }

    /**
     * Same order as getLatitude: the place's location, then the transaction's, then 360.0.
     */
    private double getLongitude() {
        return txn != null
                ? txn.getPlaceLocation() != null
                ? txn.getPlaceLocation().getLongitude()
                : txn.getLocation() != null
                ? txn.getLocation().getLongitude()
                : 360.0
                : 360.0;
    }

    /**
     * The keys written here are the ones the restore branch of onCreate reads. The map's state
     * goes in a separate bundle under "mapViewSaveState".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "------onSaveInstanceState-----");
        if (mMapView != null) {
            Bundle mapViewSaveState = new Bundle(outState);
            mMapView.onSaveInstanceState(mapViewSaveState);
            outState.putBundle("mapViewSaveState", mapViewSaveState);
        }
        outState.putLong("StaTxnId", txn.get_id());
        outState.putBoolean("StaSaveTxnStateId", saveTxn);
        outState.putString("AccountUUID", mRecurringAccountUUID);
        outState.putString("Action", getIntent().getAction());

        if (mPhotoFile != null) {
            outState.putString("PhotoFilePath", mPhotoFile.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks before deleting. For a split transaction, "delete group too" deletes the split remotely
     * first and removes the local row only on success. The positive button deletes the local row
     * directly. Both paths adjust the statement, ask the caller to reload and finish.
     */
    public void deleteEntry(final Transaction txn) {
        Log.i(TAG, "Deleting TXN" + txn.get_id());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        String formattedName = "";
        if (txn.isTxnSplit() && mSplitGroup != null) {
            formattedName = mSplitGroup.getFormattedGroupName(this);
        }
        String message = txn.isTxnSplit() && mSplitGroup != null
                ? getString(R.string.delete_split_txn_dialog_message, formattedName, formattedName)
                : getString(R.string.delete_txn_dialog_message);
        // set title and message
        alertDialogBuilder.setTitle(R.string.delete_txn_dialog_title).setMessage(message);
        if (txn.isTxnSplit()) {
            alertDialogBuilder.setNeutralButton(R.string.cancel, null);
            alertDialogBuilder.setNegativeButton(R.string.delete_group_too, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (txn.isTxnSplit()) {
                        SplitApi.deleteSplitTransaction(ShowTxnActivity.this, txn, new SplitApi.OnCompleteListenerHelper() {
                            @Override
                            public void OnComplete(int results, Bundle bundle) {
                                if (results == 0) {
                                    DBHelper mDBHelper = DBHelper.getInstance(ShowTxnActivity.this);
                                    mDBHelper.deleteTransaction(txn.get_id());
                                    updateStatementOnTxnDelete(txn);
                                    mReturnIntent.setAction("ReloadData");
                                    setResult(RESULT_OK, mReturnIntent);
                                    finish();
                                } else
                                    Snackbar.make(mSplitContainer, "Split delete failed", Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } else {
            alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        }
        alertDialogBuilder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Hiding FAB and showing container");
                DBHelper mDBHelper = DBHelper.getInstance(ShowTxnActivity.this);
                mDBHelper.deleteTransaction(txn.get_id());
                updateStatementOnTxnDelete(txn);
                mReturnIntent.setAction("ReloadData");
                setResult(RESULT_OK, mReturnIntent);
                finish();
            }
        });
        alertDialogBuilder.create();
        // show it
        alertDialogBuilder.show();
    }

    /**
     * Deleting a transaction from an account of type 11 or 12 takes its amount off the matching
     * unpaid statement, of type 5 or 6 respectively. For example, 5000 minus 1200 leaves 3800.
     * Paid statements are left alone.
     */
    private void updateStatementOnTxnDelete(Transaction txn) {
        Account account = mDBHelper.getAccountById(txn.getAccountId(), true);
        if (account != null && (account.getType() == 11 || account.getType() == 12)) {
            int statementType = account.getType() == 11 ? 5 : 6;
            ArrayList<ShortSms> arrayList = mDBHelper.getStatements(new int[]{txn.getAccountId()},
                    new int[]{statementType}, null, null, false);
            Statement statement = findStatement(txn.getTxnDate().getTime(), arrayList);
            if (statement != null && !statement.isPaid()) {
                ContentValues values = new ContentValues();
                statement.setAmount(statement.getAmount() - txn.getAmount());
                values.put("amount", statement.getAmount());
                mDBHelper.updateStatement(statement, values);
            }
        }
    }

    /**
     * Returns the first statement, in the order given, whose due date is at or before the given
     * time, or null when none qualifies or the list is null or empty.
     */
    private Statement findStatement(long relevantTime, ArrayList<ShortSms> arrayList) {
        ShortSms result = null;
        // returns the first statement on this list whose due date is not after the given time
        ArrayList<ShortSms> statements = arrayList;
        if (statements != null && !statements.isEmpty()) {
            for (ShortSms statement : statements) {
                Statement state = (Statement) statement;
                if (state.getDueDate().getTime() <= relevantTime) {
                    result = state;
                    break;
                }
            }
        }
        return (Statement) result;
    }


    /**
     * Shows dial when the Places lookup returned a phone number. When a location is known, the
     * transaction is not online and the map is ready, it draws a fixed map at zoom 14 with a
     * marker and the vicinity, or a "getting vicinity" text until the vicinity arrives.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (!TextUtils.isEmpty(mPhonenumber)) {
            menu.findItem(R.id.action_dial).setVisible(true);
        }
        if (mLocation != null && !isTxnOnline && mMap != null) {
            mMap.clear();

            menu.findItem(R.id.action_navigate_loc).setVisible(true);
            mMapContainer.setVisibility(View.VISIBLE);
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setAllGesturesEnabled(false);

            LatLng current = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(current, 14));
            MarkerOptions marker = new MarkerOptions();
            marker.position(current);
            mMap.addMarker(marker);
            if (mVicinity != null) {
                mMapVicinity.setText(mVicinity);
            } else {
                mMapVicinity.setText(R.string.getting_vicinity_with_dots);
            }
            mMapVicinity.setVisibility(View.VISIBLE);
        } else {
            mMapContainer.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details, menu);
        return true;
    }

    /**
     * When saveAndUpdateTxn returns false, the similar-transactions dialog is open and its buttons
     * finish the screen, so nothing is done here.
     */
    @Override
    public void onBackPressed() {
        if (saveTxn) {
            if (saveAndUpdateTxn()) {
                mReturnIntent.setAction("ReloadData");
                setResult(RESULT_OK, mReturnIntent);
                finish();
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    /**
     * Writes the screen's edits into txn and the database: the joined tags, the category, the
     * trimmed note (null when empty), and the expense switch. It returns false only after opening
     * the dialog that offers the same change to other transactions at this point of sale; that
     * dialog finishes the activity itself.
     */
    public boolean saveAndUpdateTxn() {
        String tags = null;
        // Tags are joined with commas in selection order: [Food, Trip] becomes "Food,Trip", and no
        // tags gives null. Each tag is also updated in the database.
        for (Tag tag : mSelectedTag) {
            if (tag != null) {
                if (tags == null) {
                    tags = tag.getTag();
                } else {
                    tags += "," + tag.getTag();
                }
                mDBHelper.updateTag(tag);
            }
        }
        txn.setTxnTags(tags);
        DBHelper mDBHelper = DBHelper.getInstance(this);

        txn.setTxnCategories(mCategory);
        String notes = mNoteET.getText().toString().trim();
        if (TextUtils.isEmpty(notes) || notes.length() <= 0) {
            txn.setTxnNote(null);
        } else {
            txn.setTxnNote(notes);
            WalnutApp.getInstance().sendAppStatsHit("NoteAdded", null, 0);
        }

        // Switching a not-an-expense transaction back to an expense also clears the duplicate
        // mark.
        if (txn.isNotAnExpense() && mExpenseSC.isChecked()) {
            txn.setIsExpense();
            txn.setDuplicate(false);
            WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "toggle", 1);
        } else if (!txn.isNotAnExpense() && !mExpenseSC.isChecked()) {
            txn.setIsNotAnExpense();
            WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "toggle", 0);
        }
        mDBHelper.updateTransactionDetails(txn);
        mReturnIntent.setAction("ReloadData");
        // The offer is made only for types 1, 2 and 16 with a point of sale, and only when the
        // category changed to a non-null value or the place name changed, ignoring case.
        if ((txn.getTxnType() == 1 || txn.getTxnType() == 2
                || txn.getTxnType() == 16) && txn.hasPos() &&
                (!TextUtils.equals(mTxnOriginalCategory, mCategory) && mCategory != null || (!TextUtils.isEmpty(mOriginalePlaceName) && !TextUtils.isEmpty(txn.getPlaceName())) &&
                        !TextUtils.equals(mOriginalePlaceName.toLowerCase(), txn.getPlaceName().toLowerCase()))) {
            final ArrayList<ShortSms> similarTxnList;
            final ArrayList<Transaction> finalSimilarTxnList = new ArrayList<>();
            // Candidates are the other transactions of types 1, 2 and 16 with the same point of
            // sale; this transaction is left out by UUID.
            similarTxnList = mDBHelper.getTransactions(null,
                    new int[]{1, 2, 16}, txn.getPos(),
                    null, null, true);
            Log.d(TAG, " txncat : " + txn.getTxnCategories() + " mTxnOriginalCategory : " + mTxnOriginalCategory + " mCategory : " + mCategory);
            final boolean catChanged = (!TextUtils.isEmpty(txn.getTxnCategories()) && !TextUtils.equals(txn.getTxnCategories(), mTxnOriginalCategory));
            final boolean posNameChanged = !TextUtils.isEmpty(txn.getPlaceName()) && !TextUtils.equals(mOriginalePlaceName.toLowerCase(), getPlaceName().toLowerCase());
            Log.d(TAG, " mOriginalePlaceName : " + mOriginalePlaceName + " place  : " + getPlaceName());
            Log.d(TAG, " categoryChanged : " + catChanged + " posChanged : " + posNameChanged);
            for (ShortSms sms : similarTxnList) {
                Transaction similarTxn = (Transaction) sms;
                if (!TextUtils.equals(similarTxn.getUUID(), txn.getUUID())) {
                    // On a category change, transactions that already have the new category are
                    // left out. On a name change every other transaction qualifies.
                    if (catChanged && !TextUtils.equals(similarTxn.getTxnCategories(), mCategory)) {
                        finalSimilarTxnList.add(similarTxn);
                    } else if (posNameChanged) {
                        finalSimilarTxnList.add(similarTxn);
                    }
                }
            }
            if (finalSimilarTxnList.size() >= 1) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append("\n");
                // The wording follows the count: 1 gives "Found 1 other transaction at" and 3
                // gives "Found 3 other transactions at". The names in the message are tinted with
                // the primary colour.
                spannableStringBuilder.append("Found " + (finalSimilarTxnList.size()) + " other transaction" + (finalSimilarTxnList.size() == 1 ? " " : "s ") + "at ");
                if (catChanged && posNameChanged) {
                    int lastSpan = spannableStringBuilder.length();
                    spannableStringBuilder.append(txn.getPos().toUpperCase());
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), lastSpan, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(" , do you wish to change their name & category too?");
                } else if (posNameChanged) {
                    spannableStringBuilder.append("this merchant, do you wish to change their name to ");
                    int lastSpan = spannableStringBuilder.length();
                    spannableStringBuilder.append(txn.getPlaceName().toUpperCase());
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), lastSpan, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(" ?");
                } else {
                    int lastSpan = spannableStringBuilder.length();
                    spannableStringBuilder.append(txn.getPos().toUpperCase());
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), lastSpan, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(" , do you wish to change their category to ");
                    lastSpan = spannableStringBuilder.length();
                    spannableStringBuilder.append(WalnutApp.getCategoryName(this, mCategory));
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), lastSpan, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(" too?");
                }
                spannableStringBuilder.append("\n");
                Log.d(TAG, " catChanged : " + catChanged + " posNameChanged : " + posNameChanged);
                alertDialogBuilder.setMessage(spannableStringBuilder);
                // "Yes" copies the new category and/or the place and alternate names onto every
                // candidate. Both buttons finish with a reload result, and the dialog cannot be
                // cancelled, so the user has to choose.
                alertDialogBuilder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DBHelper dbHelper = DBHelper.getInstance(ShowTxnActivity.this);
                        for (final Transaction fTxn : finalSimilarTxnList) {
                            if (catChanged) {
                                fTxn.setTxnCategories(mCategory);
                            }
                            if (posNameChanged) {
                                fTxn.setPlaceName(txn.getPlaceName());
                                fTxn.setPlaceAlternateName(txn.getPlaceAlternateName());
                            }
                            dbHelper.updateTransactionDetails(fTxn);
                        }
                        dialogInterface.dismiss();
                        setResult(RESULT_OK, mReturnIntent);
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        setResult(RESULT_OK, mReturnIntent);
                        finish();
                    }
                });
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        switch (id) {
            case android.R.id.home:
                // Home behaves like back: it saves when there are edits and otherwise finishes
                // with RESULT_CANCELED.
                if (saveTxn) {
                    if (saveAndUpdateTxn()) {
                        mReturnIntent.setAction("ReloadData");
                        setResult(RESULT_OK, mReturnIntent);
                        finish();
                    }
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case R.id.action_dial:
                WalnutApp.getInstance().sendAppStatsHit("TxnActions", "TxnDial", 1);
                // Spaces are removed from the number, and the dialler opens only when some app can
                // handle the intent.
                String numberToDial = "tel:" + mPhonenumber.replace(" ", "");
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(numberToDial));
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                }
                break;
            case R.id.action_edit_details:
                showTxnEditDialog(false);
                break;
            // Marks the transaction as unknown: its category becomes "other" and the database
            // helper clears its merchant.
            case R.id.action_unknown_txn:
                txn.setTxnCategories("other");
                mDBHelper.clearTransactionMerchant(txn);
                mSelected.setImageDrawable(WalnutResourceFactory.getCategoryDrawableFilled(this, "other"));
                mCatName.setText("Unknown");
                mCategory = "other";
                break;
            case R.id.action_copy:
                ShortSms.copyToClipboard(this, txn);
                break;
            case R.id.action_navigate_loc:
                // With no location the URL has no destination, and the maps app opens without one.
                String uri = "";
                if (mLocation != null) {
                    uri = "daddr=" + mLocation.getLatitude() + "," + mLocation.getLongitude();
                }
                WalnutApp.getInstance().sendAppStatsHit("TxnActions", "TxnNavigation", 1);
                intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?" + uri));
                startActivity(intent);
                break;
            case R.id.action_delete:
                deleteEntry(txn);
                break;
        }
        return true;
    }


    /**
     * Shares a visit message and an image built from the place name, the visit count and the
     * first-visit date. The share choice, or the absence of one, is reported with the visit count.
     */
    private void share() {
        String text = Util.getPlaceVisitMessage(ShowTxnActivity.this, getPlaceName(), similarTxnCount);
        String subject = getString(R.string.pov_visits_title);
        Bitmap bitmap = WalnutResourceFactory.getNthVisitImage(ShowTxnActivity.this, similarTxnCount, getPlaceName(), firstSimilarTxnDate);
        ShareHelper share = new ShareHelper(ShowTxnActivity.this, subject, bitmap, text, text, text,
                new ShareHelper.ShareHelperCallbacks() {
                    @Override
                    public void onItemSelected(String option) {
                        if (option == null) {
                            WalnutApp.getInstance().sendAppStatsHit("TxnVisitsShareSelected", "nothing", similarTxnCount);
                        } else {
                            WalnutApp.getInstance().sendAppStatsHit("TxnVisitsShareSelected", option, similarTxnCount);
                        }
                    }
                });
        WalnutApp.getInstance().sendAppStatsHit("TxnActions", "TxnShare", 1);
        share.share();
    }


    /**
     * Appends tag views: selected tags first, then unselected ones (matched ignoring case). With
     * maxSeven set, it stops adding once the container holds seven children. Callers empty the
     * container first.
     */
    private void refreshTagOptionContainer(boolean maxSeven) {
        boolean found = false;
        // selected tags first, then the remaining tags that are not selected
        for (Tag selected : mSelectedTag) {
            if (!maxSeven || (maxSeven && mTagOptionsContainer.getChildCount() < 7)) {
                addTagToView(mTagOptionsContainer, selected, mTagOptionsClickListener, mTagDeleteClickListener, false);
            }
        }
        for (Tag tag : mTags) {
            found = false;
            for (Tag selected : mSelectedTag) {
                if (selected.getTag().equalsIgnoreCase(tag.getTag())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (!maxSeven || (maxSeven && mTagOptionsContainer.getChildCount() < 7)) {
                    addTagToView(mTagOptionsContainer, tag, mTagOptionsClickListener, mTagDeleteClickListener, false);
                }

            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map for onPrepareOptionsMenu, which redraws it when the Places lookup returns.
        mMap = googleMap;
        MapsInitializer.initialize(this);

        // With a place id, the details lookup fills the map later. Otherwise the place's location
        // is used, then the device-recorded one; a location whose latitude and longitude are both
        // 90.0 is skipped.
        if (getPlaceId() != null) {
            String mapApiKey = this.getResources().getString(R.string.google_places_api_key);
            StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/details/json?key=" + mapApiKey);

            sb.append("&placeid=").append(getPlaceId());
            searchPlaces(sb.toString());
        } else {
            if (txn.getPlaceLocation() != null && (txn.getPlaceLocation().getLatitude() != 90.0 || txn.getPlaceLocation().getLongitude() != 90.0)) {
                mLocation = txn.getPlaceLocation();
            } else if (txn.getLocation() != null && (txn.getLocation().getLatitude() != 90.0 || txn.getLocation().getLongitude() != 90.0)) {
                mLocation = txn.getLocation();
            }

            // The map is a fixed preview: my-location and gestures are off and the camera sits at
            // zoom 14 on one marker. Online transactions get no map.
            if (mLocation != null && !isTxnOnline) {
                mMap.clear();
                mMapContainer.setVisibility(View.VISIBLE);
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setAllGesturesEnabled(false);

                LatLng latlng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14.0f));
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latlng);
                mMap.addMarker(markerOptions);
            } else {
                mMapContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the edit dialog for place name, amount, conversion rate and date. A non-zero foreign
     * amount is edited in its own currency and converted with the rate. The total under the fields
     * follows each keystroke.
     */
    private void showTxnEditDialog(final boolean focusConversionRate) {
        View txnEditDialog = LayoutInflater.from(ShowTxnActivity.this).inflate(R.layout.txn_edit_dialog, null);
        mPosNameET = (EditText) txnEditDialog.findViewById(R.id.txneditdlg_posname_et);
        amountET = (EditText) txnEditDialog.findViewById(R.id.txneditdlg_amount_et);
        amtConversionRate = (EditText) txnEditDialog.findViewById(R.id.txneditdlg_convertrate_et);
        totalAmountTv = (TextView) txnEditDialog.findViewById(R.id.txneditdlg_amount);
        cancelBtn = (Button) txnEditDialog.findViewById(R.id.txneditdlg_cancel_btn);
        doneBtn = (Button) txnEditDialog.findViewById(R.id.txneditdlg_done_btn);
        amountTIL = (TextInputLayout) txnEditDialog.findViewById(R.id.txneditdlg_amount_til);

        txnDateTimeContainerLL = (LinearLayout) txnEditDialog.findViewById(R.id.txneditdlg_txn_date_time_container);
        txnDateTimeET = (EditText) txnEditDialog.findViewById(R.id.txneditdlg_txn_date_time_et);

        // txnCal is a field so the date listener and the Done button share the date the user
        // picked.
        txnCal = Calendar.getInstance();
        txnCal.setTime(txn.getTxnDate());

        Calendar txnCalEditDisplay = Calendar.getInstance();
        txnCalEditDisplay.setTime(txn.getTxnDate());
        txnDateTimeET.setText(Util.DateTimeUtil.getTxnFormattedDate(txnCalEditDisplay));

        txnDateTimeET.setOnClickListener(mEditDateTimeClickListener);
        txnDateTimeContainerLL.setOnClickListener(mEditDateTimeClickListener);

        mPosNameET.setText(getPlaceName());
        mPosNameET.setSelection(getPlaceName().length());

        if (txn.getCurrencyAmount() != 0.0) {
            if (txn.isForeignCurrencyTxn() && !TextUtils.isEmpty(txn.getCurrencySymbol())) {
                amountTIL.setHint("Amount (" + txn.getCurrencySymbol() + ")");
            }
            amountET.setText(String.format("%.2f", txn.getCurrencyAmount()));
        } else {
            amountET.setText(String.format("%.2f", txn.getAmount()));
        }

        amtConversionRate.setText(String.format("%.4f", txn.getConversionRate()));
        totalAmountTv.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(txn.getAmount()));

        if (focusConversionRate) {
            amtConversionRate.requestFocus();
        }

        // Keeps at most two decimals: typing "12.345" resets the field to "12.34" and moves the
        // cursor back one place. A trailing "." is left alone so the user can keep typing. The
        // total is recomputed as amount times rate.
        TextWatcher amountTW = new TextWatcher() {

            double amount = 0, conversionRate = 1.0, total = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean maxTwoDecimalPlaces = false;

                String text = s.toString().trim();
                int cursorPosition = 0;
                String integerPart = "", decimalPart = "";

                if (text.endsWith(".")) {

                } else {
                    if (text.contains(".")) {
                        String split[] = text.split("\\.");
                        integerPart = split[0];
                        decimalPart = split[1];

                        if (decimalPart.length() > 2) {
                            decimalPart = decimalPart.substring(0, 2);
                            maxTwoDecimalPlaces = true;
                        }

                        text = integerPart + "." + decimalPart;
                        cursorPosition = amountET.getSelectionEnd();

                        if (cursorPosition >= (integerPart.length() + decimalPart.length() + 2)) {
                            cursorPosition--;
                        }
                    }
                }

                if (maxTwoDecimalPlaces) {
                    amountET.setText(text);
                    if (cursorPosition < amountET.length()) {
                        amountET.setSelection(cursorPosition);
                    } else {
                        amountET.setSelection(amountET.length());
                    }
                }

                amount = getAmount(text);
                conversionRate = getConversionRate(amtConversionRate.getText().toString());
                total = amount * conversionRate;
                totalAmountTv.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(total));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // Keeps the rate to at most three integer digits and four decimals. "1234" becomes "123",
        // "12.34567" becomes "12.3456" and "1234." becomes "123.".
        TextWatcher conversionRateTW = new TextWatcher() {

            double amount = 0, conversionRate = 1.0, total = 0;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean textModified = false;

                String text = s.toString().trim();
                int cursorPosition = 0;
                String integerPart = "", decimalPart = "";

                // At most three integer digits and four decimal places
                if (!text.endsWith(".") && text.contains(".")) {
                    String split[] = text.split("\\.");
                    integerPart = split[0];
                    decimalPart = split[1];

                    if (decimalPart.length() > 4) {
                        decimalPart = decimalPart.substring(0, 4);
                        textModified = true;
                    }

                    if (integerPart.length() > 3) {
                        integerPart = integerPart.substring(0, 3);
                        textModified = true;
                    }

                    text = integerPart + "." + decimalPart;
                    cursorPosition = amtConversionRate.getSelectionEnd();

                    if (cursorPosition >= (integerPart.length() + decimalPart.length() + 2)) {
                        cursorPosition--;
                    }
                } else if (text.length() > 3) {
                    if (text.endsWith(".")) {
                        if (text.split("\\.")[0].length() > 3) {
                            text = text.substring(0, 3) + ".";
                            cursorPosition = amtConversionRate.getSelectionStart();
                            textModified = true;
                        }
                    } else {
                        cursorPosition = amtConversionRate.getSelectionStart() - 1;
                        text = text.substring(0, 3);
                        textModified = true;
                    }
                }

                if (textModified) {
                    amtConversionRate.setText(text);
                    if (cursorPosition < text.length()) {
                        amtConversionRate.setSelection(cursorPosition);
                    } else {
                        amtConversionRate.setSelection(text.length() - 1);
                    }
                }

                amount = getAmount(text);
                conversionRate = getConversionRate(amtConversionRate.getText().toString());
                total = amount * conversionRate;
                totalAmountTv.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(total));
            }

            public void afterTextChanged(Editable s) {
            }
        };

        amountET.addTextChangedListener(amountTW);
        amtConversionRate.addTextChangedListener(conversionRateTW);

        AlertDialog.Builder builder = new AlertDialog.Builder(ShowTxnActivity.this, R.style.WalnutDialog);
        builder.setView(txnEditDialog);
        mEditDialog = builder.show();
        // Runs the check-in deferred by a conversion-rate launch once the dialog closes, by any
        // button or by dismissal.
        mEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mDoTxnCheckinLater) {
                    doTxnCheckin(txn, true);
                    mDoTxnCheckinLater = false;
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditDialog.dismiss();
            }
        });

        // Checks run in order: place name, amount and rate present; amount not 0; rate not 0;
        // amount at most 9999999.99; rate at most 999.9999. The first failure sets the error on
        // its field and keeps the dialog open.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPlaceName = mPosNameET.getText().toString().trim();

                if (newPlaceName.isEmpty()) {
                    mPosNameET.setError("Enter place name");
                } else if (amountET.getText().toString().isEmpty()) {
                    amountET.setError("Enter amount");
                } else if (amtConversionRate.getText().toString().isEmpty()) {
                    amtConversionRate.setError("Should be greater than 0");
                } else {
                    double amount = getAmount(amountET.getText().toString());
                    double conversionRate = getConversionRate(amtConversionRate.getText().toString());

                    if (amount == 0) {
                        amountET.setError("Invalid amount 0");
                    } else if (conversionRate == 0) {
                        amtConversionRate.setError("Should be greater than 0");
                    } else if (amount > 9999999.99) {
                        amountET.setError("Should be less than 10000000");
                    } else if (conversionRate > 999.9999) {
                        amtConversionRate.setError("Should be less than 1000");
                    } else {
                        if (amount != 0) {
                            updateTransactionData(newPlaceName, amount, txnCal.getTime(), conversionRate);

                            if (focusConversionRate) {
                                WalnutApp.getInstance().sendAppStatsHit("ForeignConversionRateAdded",
                                        txn.getCurrencySymbol(),
                                        (long) conversionRate);
                            }

                            mEditDialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns 0 for empty text or when parsing throws NumberFormatException.
     */
    private double getAmount(String amount) {
        try {
            if (!TextUtils.isEmpty(amount)) {
                return Double.valueOf(amountET.getText().toString());
            }
        } catch (NumberFormatException nfe) {
        }

        return 0;
    }

    /**
     * Returns 0 for empty text or unparsable input, so the Done button reports it as a rate that
     * must be greater than 0.
     */
    private double getConversionRate(String conversionRate) {
        try {
            if (!TextUtils.isEmpty(conversionRate)) {
                return Double.valueOf(amtConversionRate.getText().toString());
            }
        } catch (NumberFormatException e) {
        }

        return 0;
    }

    /**
     * Applies the dialog's values to txn and the screen and writes them to the database at once.
     * The previous name is kept as the alternate name: the point of sale when it differs from the
     * old place name, otherwise the old place name.
     */
    private void updateTransactionData(String posNameStr, double currencyAmount, Date txnDate, double conversionRate) {
        String placeName = txn.getPlaceName();
        if (!TextUtils.equals(txn.getPos(), placeName)) {
            txn.setPlaceAlternateName(txn.getPos());
        } else {
            txn.setPlaceAlternateName(placeName);
        }

        txn.setPlaceName(posNameStr);
        if ((txn.getTxnType() == 1
                || txn.getTxnType() == 2
                || txn.getTxnType() == 16) && txn.hasPos()) {
            SpannableString content = new SpannableString(Util.toCamelCase(getPlaceName()));
            content.setSpan(new UnderlineSpan(), 0, getPlaceName().length(), 0);
            mPosTV.setText(content);
        } else {
            mPosTV.setText(Util.toCamelCase(getPlaceName()));
        }

        DecimalFormat twoDecimalPlcsFormat = new DecimalFormat("0.00");

        double amount;

        // Foreign transactions, or any rate other than 1.0, store the typed amount as the currency
        // amount and the product as the amount: 50 at 82.5 gives 4125.
        if (txn.isForeignCurrencyTxn() || conversionRate != 1.0) {
            amount = currencyAmount * conversionRate;
            txn.setCurrencyAmount(currencyAmount);

            if (txn.isForeignCurrencyTxn() && !TextUtils.isEmpty(txn.getCurrencySymbol())) {
                mCurrencyAmountTV.setText(txn.getCurrencySymbol() + " " + twoDecimalPlcsFormat.format(currencyAmount));
            }
        } else {
            amount = currencyAmount;
        }

        txn.setAmount(amount);
        mAmountTV.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(txn.getAmount()));

        txn.setTxnDate(txnDate);
        Calendar txnCal = Calendar.getInstance();
        txnCal.setTime(txn.getTxnDate());

        mDateTV.setText(Util.DateTimeUtil.getTxnFormattedDate(txnCal));
        txn.setConversionRate(conversionRate);

        // A conversion-rate launch also stores the rate for the transaction's currency through the
        // database helper.
        if (TextUtils.equals(mAction, "StaAddConversionRate")) {
            WalnutMConversionRate walnutMConversionRate = new WalnutMConversionRate();
            walnutMConversionRate.setRate(conversionRate);
            walnutMConversionRate.setCurrency(txn.getCurrencySymbol());
            mDBHelper.addOrUpdateConversionRate(walnutMConversionRate);
        }

        setupPrimeContainer();

        saveTxn = true;
        mDBHelper.updateTransactionDetails(txn);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        }
    }

    /**
     * The Turn On button opens the app settings with the "EnablePhotoBackup" action.
     */
    private void showAskForPhotoBackupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.WalnutDialog);

        builder.setTitle("Please note");
        builder.setMessage("Photo backup is turned off");
        builder.setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(ShowTxnActivity.this, AppSettingsActivity.class).setAction("EnablePhotoBackup"));
            }
        });
        builder.setNegativeButton("Cancel", null);

        builder.show();
    }

    /**
     * True when at least one activity matches the intent as a default action.
     */
    public boolean isAvailable(Intent intent) {
        final PackageManager mgr = getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * The camera writes into a new file shared through this app's FileProvider with read and write
     * grants. The camera permission is requested first when missing, then storage, and only then
     * is the camera started under PHOTO_REQUEST_TAKE_CAMERA.
     */
    private void launchCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        mPhotoFile = getOutputMediaFile(null);
        if (mPhotoFile != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ShowTxnActivity.this, getApplicationContext().getPackageName() + ".fileprovider", mPhotoFile));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        if (isAvailable(takePictureIntent)) {
            if (!CameraPermissionModel.getInstance().hasCameraPermission(this)) {
                requestCameraPermission(takePictureIntent);
            } else {
                mPermissionResultListener = checkStoragePermission(ShowTxnActivity.this, takePictureIntent, PHOTO_REQUEST_TAKE_CAMERA);
            }
        } else {
            Toast.makeText(this, "No Activity found", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestCameraPermission(final Intent takePhotoIntent) {
        CameraPermissionModel cameraPermissionModel = CameraPermissionModel.getInstance();
        mPermissionResultListener = cameraPermissionModel.exitOnDeny(false).checkCameraPermission(ShowTxnActivity.this, getString(R.string.reason_camera_permission_denied), new PermissionModel.PermissionsGrantedListenerHelper() {
            @Override
            public void OnPermissionsGranted() {
                mPermissionResultListener = checkStoragePermission(ShowTxnActivity.this, takePhotoIntent, PHOTO_REQUEST_TAKE_CAMERA);
            }
        });
    }

    /**
     * The gallery result uses the camera's request code, so both go through the same photo branch
     * of onActivityResult.
     */
    private void launchGalleryIntent() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhotoIntent.setType("image/*");
        if (isAvailable(pickPhotoIntent)) {
            mPermissionResultListener = checkStoragePermission(ShowTxnActivity.this, pickPhotoIntent, PHOTO_REQUEST_TAKE_CAMERA);
        } else {
            Toast.makeText(this, "No Activity found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the given intent for a result once storage permission is granted. The returned
     * listener must be stored in mPermissionResultListener so the permission callback reaches it.
     */
    public RequestPermissionResultListener checkStoragePermission(final Activity activity, final Intent intent, final int requestCode) {
        return StoragePermissionModel.getInstance().checkStoragePermission(activity, getResources().getString(R.string.reason_photo_permission_denied), new PermissionModel.PermissionsGrantedListenerHelper() {
            @Override
            public void OnPermissionsGranted() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * Once storage permission is granted, the photo is drawn, and the backup prompt is shown once
     * if backup is enabled (default true) and the prompt is still pending.
     */
    private RequestPermissionResultListener checkStoragePermission(final Activity activity, final Transaction txn) {
        return StoragePermissionModel.getInstance().checkStoragePermission(activity, getResources().getString(R.string.reason_show_photo_permission_denied), new PermissionModel.PermissionsGrantedListenerHelper() {
            @Override
            public void OnPermissionsGranted() {
                showPhoto(txn);
                if (sp.getBoolean(getResources().getString(R.string.photo_backup_enable_state), true)
                        && sp.getBoolean(getResources().getString(R.string.show_txn_needs_to_ask_for_photo_backup), false)) {
                    showAskForPhotoBackupDialog();
                    sp.edit().putBoolean(getResources().getString(R.string.show_txn_needs_to_ask_for_photo_backup), false).apply();
                }
            }
        });
    }

    /**
     * Forwards to the most recent permission flow; results that arrive when none is held are
     * dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mPermissionResultListener != null) {
            mPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
