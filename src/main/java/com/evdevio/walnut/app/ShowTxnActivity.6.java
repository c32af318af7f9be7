package com.evdevio.walnut.app;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Cluster;
import com.evdevio.walnut.app.components.ContactsPermissionModel;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.StoragePermissionModel;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.views.LOCDrawDownActivity;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.views.CategoryView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class ShowTxnActivity extends AppCompatActivity  implements DialogInterface.OnCancelListener, WalnutApp.WalnutConnectionCallbacks, HybridMerchantSearch.WalnutSearchCallbacks, OnMapReadyCallback {
    private static final String TAG = Constants.BASE_TAG + ".ShowTxnActivity";

    private static final int RECURRENCE_REQUEST = 4446;
    public static final int TRANSFER_TO_GROUP_REQUEST = 4450;
    public static final int GROUP_ACTIVITY_REQUEST = 4452;
    private static final int PHOTO_REQUEST_TAKE_CAMERA = 4508;
    public static final int VIEW_LOC_DRAWDOWN = 4519;

    private DBHelper mDBHelper;
    private InputMethodManager mInputMethodManager;
    private LayoutInflater mInflater;
    private SharedPreferences sp;
    private ImageView mSelected;
    private ImageButton mNewCategorySave;
    private ImageButton mNewCategoryCancel;
    private EditText mNewCategoryET;
    private CategoryView.CategoryHolder mNewCategoryHolder;
    private FlowLayout mCategoryContainer;
    private LinearLayout mCategorySuperContainer;
    private TextView mCatName;
    private Random mRandom;

    private LinearLayout mSmsContainer;
    private TextView mSmsTV;
    private TextView mShowSmsTV;

    private FloatingActionButton mSplitFab;
    private LinearLayout mSplitFabContainer;

    private int mCycle;
    private Account mRecurringAccount;
    private String mRecurringAccountUUID;
    private boolean mShowCheckinDialog = true;

    private Intent mReturnIntent;

    Transaction txn = null;

    private int similarTxnCount = 0;
    private long firstSimilarTxnDate = 0l;
    private double similarTxnAmount = 0;
    private boolean saveTxn = false;

    private Otp mOtp;
    String GA_Origin = null;

    private AlertDialog mIntroDialog;

    private void showSMS() {
        // The container's tag stores whether the SMS text is shown. A null tag counts as hidden,
        // so the first call shows it.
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
        // The listener is attached after show(), so it covers every later dismissal, including the
        // back key and both buttons.
        mIntroDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When this app is not the default SMS app, the SMS text ends up visible however
                // the dialog closed.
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

    private void animateFab(boolean show) {
        // This does nothing until the split FAB exists. The 250 ms set here overrides the duration
        // in the animation resource.
        if(mSplitFab != null) {
            Animation anim = AnimationUtils.loadAnimation(this, show ?
                    R.anim.anim_fab_show : R.anim.anim_fab_hide);
            anim.setDuration(250);
            mSplitFabContainer.startAnimation(anim);
        }
    }

    /**
     * Pending edits are saved before anything is launched, so the screens opened here see the
     * current state. OTP verification comes first, then contacts permission. Only positive amounts
     * can be split.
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
            // Without contacts permission, only the permission request is made and the split
            // screen is not opened from this call.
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


    protected RequestPermissionResultListener mPermissionResultListener = null;

    private void checkContactsPermission() {
        // The same field also holds the storage permission listener from onActivityResult, so only
        // the latest request's listener is kept.
        mPermissionResultListener = ContactsPermissionModel.getInstance().checkContactsPermission(this,
            "Walnut needs access to your contacts to create a new group or split a transaction.",
            new RequestPermissionResultListener() {
                @Override
                public void permissionGranted(Intent transition) {
                    startActivity(transition);
                }

                @Override
                public void permissionRefused() {
                    Toast.makeText(ShowTxnActivity.this, "Contacts access denied!", Toast.LENGTH_LONG).show();
                }
            }
        );
    }

    private int mNewCatColor;

    private void refreshNewCategory() {

        // The keyboard is hidden while the field is still attached, before it goes GONE. Setting
        // the tag to false marks the editor as closed.
        mInputMethodManager.hideSoftInputFromWindow(mNewCategoryET.getApplicationWindowToken(), 0);
        mNewCategoryET.setText("");
        mNewCategoryET.clearFocus();
        mNewCategoryET.setVisibility(View.GONE);
        mNewCategorySave.setVisibility(View.GONE);
        mNewCategoryCancel.setVisibility(View.GONE);
        mNewCategoryET.setTag(false);

    }

    private void createNewCategory() {

        // The text is read before refreshNewCategory(), because that call clears the field.
        String newCategory = mNewCategoryET.getText().toString();
        refreshNewCategory();

        // Whitespace-only input trims to empty, so no category is added and no stats hit is sent.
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
                // This loop ends only on a colour different from mNewCatColor, so accented_colors
                // must hold at least two distinct colours. Changing it here keeps two categories
                // created in a row from sharing a colour.
                catColor = getResources().getColor(WalnutResourceFactory.accented_colors[mRandom.nextInt(WalnutResourceFactory.accented_colors.length)]);
            } while(mNewCatColor == catColor);
            mNewCatColor = catColor;
            Drawable circle = WalnutResourceFactory.getRingDrawable(this, R.drawable.circle, mNewCatColor, false);
            mNewCategoryHolder.categoryInfo.setDrawableRing(circle);
            mNewCategoryHolder.categoryIcon.setImageDrawable(circle);
            // Simulating a click on the new view makes it the selected category, as if the user
            // had tapped it.
            mCategoryClickListener.onClick(newCategoryView);
        }

    }

    private void showCategoryView() {

        // An early return keeps a second layout listener from being added while the view is
        // already shown.
        if(mCategorySuperContainer.getVisibility() == View.VISIBLE)
            return;

        mCategorySuperContainer.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // The listener removes itself on the first layout pass. The method was renamed
                    // in API 16, so older devices need the deprecated name.
                    if (Build.VERSION.SDK_INT >= 16)
                        mCategorySuperContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        mCategorySuperContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // The container is shown 200 ms after layout, not at once.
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
     * Similar transactions are matched by place name when one is set, otherwise by POS.
     */
    private void updateVisitCountAndDate() {

        ArrayList<ShortSms> sameTxns = null;
        if (!TextUtils.isEmpty(txn.getPlaceName())) {
            sameTxns = DBHelper.getInstance(this).getTransactions(null, null, null, null, true, txn.getPlaceName());
        } else {
            sameTxns = DBHelper.getInstance(this).getTransactions(null, null, txn.getPos(), null, null, true);
        }
        // A null or empty result leaves the previous count, date and amount unchanged.
        if(sameTxns != null && sameTxns.size() >= 1) {

            double total = 0;
            similarTxnCount = 0;
            // This is seeded from the first row even when that row is filtered out below. It is
            // replaced only if that date is 0.
            firstSimilarTxnDate = ((Transaction) sameTxns.get(0)).getTxnDate().getTime();

            // Duplicates and zero or negative amounts are not counted. Not-an-expense rows are
            // counted but kept out of the total. Example: rows of 100, 50 (not an expense) and 0
            // give count 2 and total 100.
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

    // Photo related methods

    private File mPhotoFile;
    private TextView mAddPhotoTV;
    private Spinner mGallerySpinner;

    private File getOutputMediaFile(String fileName){
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Walnut");
        // A null return means the directory could not be created. A given fileName is used as is
        // inside that directory.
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
        // Locale.US keeps the digits ASCII on any device locale. The name looks like
        // IMG_yyyyMMdd_HHmmss.jpg, so two calls within the same second give the same file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        return mediaFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int rc, Intent intent) {
        Uri photoUri;
        switch(requestCode) {
            case TRANSFER_TO_GROUP_REQUEST:
                if(rc == RESULT_OK) {
                    long groupId = intent.getLongExtra("GroupId", -1);
                    // A missing GroupId defaults to -1, so only real ids open the group view.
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
                // The prime section is refreshed after the drawdown screen whatever its result
                // code.
                setupPrimeContainer();
                break;
            case RECURRENCE_REQUEST:
                // The check-in runs before the result is read, whatever the result code.
                if(mShowCheckinDialog) {
                    doTxnCheckin(txn, true);
                }
                if(rc == AppCompatActivity.RESULT_OK) {
                    int recurringAccountId = intent.getIntExtra("recurringTxnAccountID", -1);
                    int cycle = intent.getIntExtra("dayCycle", -1);
                    // A missing dayCycle reads as -1 and, like 0, clears the recursion flag
                    // instead of clustering.
                    if (cycle > 0) {
                        mCycle = cycle;
                        // The update can return null, which replaces txn. The UI is refreshed only
                        // when a recursion account was actually set.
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
            case 4448:
                // Only a "ReloadData" action counts. It is passed on to this activity's caller
                // through setResult.
                if(intent != null && TextUtils.equals(intent.getAction(), "ReloadData")) {
                    saveTxn = true;
                    mReturnIntent.setAction("ReloadData");
                    setResult(RESULT_OK, mReturnIntent);
                    onNewDataAvailable(null);
                }
                break;
            case PHOTO_REQUEST_TAKE_CAMERA:
                // On cancel or failure the add-photo controls come back only when the transaction
                // has no photo yet.
                if(rc != RESULT_OK) {
                    if(txn.getTxnPhoto() == null) {
                        mAddPhotoTV.setVisibility(View.VISIBLE);
                        mGallerySpinner.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                // The camera may return a content or file URI in the result, or only write to
                // mPhotoFile. The intent's URI wins when present.
                if(intent != null && intent.getData() != null)
                    photoUri = intent.getData();
                else
                    photoUri = mPhotoFile != null ? Uri.fromFile(mPhotoFile) : null;
                String imageFilePath = null;
                if(photoUri != null) {
                    Log.d(TAG, "URI " + photoUri);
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
                        // Showing the photo needs storage permission. Otherwise the permission is
                        // requested, and the listener is kept so the result can reach it.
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

                if(sp.getBoolean(getResources().getString(R.string.sync_photos), true) &&
                        !sp.getBoolean(getResources().getString(R.string.asked_user_photo_backup), false)) {
                    // Ask users if they want photos of future transactions backed up
                    if(TextUtils.equals(sp.getString(getResources().getString(R.string.account_sync_inteval),
                                    getResources().getString(R.string.monthly)),
                            getResources().getString(R.string.manual))) {
                        // The asked flag is written before the dialog is shown, so the prompt
                        // appears at most once. It appears only when photo sync is on and the sync
                        // interval is manual.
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

    public void setRecursionFlag(String accountUUID, int flag) {
        mDBHelper.setRecursionFlag(accountUUID, flag);
        if(flag == 0) {
            // Clearing the flag backs up mRecurringAccount, not an account looked up by
            // accountUUID, so callers pass that account's UUID. Setting saveTxn marks the
            // transaction to be saved later.
            mDBHelper.updateAccountToBackup(mRecurringAccount);
            saveTxn = true;
        }
    }

}
