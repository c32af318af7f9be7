/*
 * Screen for creating or editing an account of type person (11) or business (12), with a name, a
 * default category and an expense flag. onCreate takes the account id from saved state or the
 * intent, loads the account, and then shows its values in the form. Person and business clicks,
 * category clicks and the expense switch change fields that mDoneClickListener reads to update or
 * create the account, send a broadcast and finish. A global layout listener keeps mKeyboardShown
 * current. Done and back first check that flag and the name field. Swipe gestures hide the
 * keyboard or trigger done.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.CategoryView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.wefika.flowlayout.FlowLayout;

public class KiranaAccountActivity extends AppCompatActivity {

    private static final String TAG = KiranaAccountActivity.class.getSimpleName();

    private EditText mAccountName;
    private TextInputLayout mAccountNameTIL;
    private ImageView mAccountTypePerson, mAccountTypeBusiness;
    private TextView mAccountTypePersonTitle, mAccountTypeBusinessTitle, mExpenseStatusTV;
    private SwitchCompat mCountAsExpenseAccount;
    private TextView mDefaultCategoryTitle;
    private FlowLayout mCategoryContainer;
    private FloatingActionButton mDoneTV;

    /**
     * Written by CustomOnGlobalLayoutListener on each layout pass. mDoneClickListener reads it, so
     * the first done tap while the keyboard is up only hides the keyboard.
     */
    private boolean mKeyboardShown;
    private Resources mResources;
    private InputMethodManager mInputMethodManager;
    private RelativeLayout mSuperContainer;
    private RelativeLayout mTopContainer;
    /**
     * The category view that is currently highlighted, or null before any category is picked.
     */
    private LinearLayout mSelector;
    /**
     * -1 means a new account. Any other value is a row id to load and update.
     */
    private long mAccountId = -1;
    private Account mAccount = null;
    private DBHelper mDbHelper;
    private GestureDetectorCompat mDetector;
    /**
     * Multiplier on the top container height, giving a fling speed in px/s. For a height of 500
     * px, a swipe down must pass 6000 px/s.
     */
    private int mSwipeDownThreshold = 12;

    /**
     * Category key, compared with the category views' string tags and turned into a display name
     * on save.
     */
    private String mCategory = null;
    /**
     * Defaults to business, so a new account starts with the business option highlighted.
     */
    private boolean isBusiness = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "------- onCreate------- ");

        setContentView(R.layout.activity_kirana_account);

        mDetector = new GestureDetectorCompat(this, new GestureListener());

        mDbHelper = WalnutApp.getInstance().getDbHelper();

        if (savedInstanceState != null) {
            isBusiness = savedInstanceState.getBoolean("isBusiness", true);
            mCategory = savedInstanceState.getString("defaultCategory");
            // The key is stored only when the id is not -1, so a new account restores the default
            // -1.
            mAccountId = savedInstanceState.getLong("AccountId", -1);
            Log.i(TAG, "isBusiness " + isBusiness + "  mCategory" + mCategory);
        }else if (getIntent() != null) {
            mAccountId = getIntent().getLongExtra("AccountId", -1);
        }

        if (mAccountId != -1) {
            mAccount = mDbHelper.getAccountById((int) mAccountId, false);
            // Finishing and returning here skips all view setup, so none of the view fields are
            // assigned for this instance.
            if (mAccount == null) {
                finish();
                Toast.makeText(this, "Account not found", Toast.LENGTH_SHORT).show();
                return;
            }
            // A category restored from saved state takes priority over the one derived from the
            // account's stored pan.
            if (mCategory == null && !TextUtils.isEmpty(mAccount.getPan())) {
                mCategory = WalnutApp.getCategoryByName(this, mAccount.getPan());
            }
            // 11 = person account, 12 = business account
            if (mAccount.getType() == 11) {
                isBusiness = false;
            } else if (mAccount.getType() == 12) {
                isBusiness = true;
            }
        }

        overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_slide_down);

        mResources = getResources();
        mSuperContainer = (RelativeLayout) findViewById(R.id.reportContainer);
        mSuperContainer.getViewTreeObserver().addOnGlobalLayoutListener(new
                CustomOnGlobalLayoutListener());
        mTopContainer = (RelativeLayout) findViewById(R.id.topContainer);

        mAccountTypePerson = (ImageView) findViewById(R.id.person_account_select);
        mAccountTypeBusiness = (ImageView) findViewById(R.id.business_account_select);
        mAccountTypePersonTitle = (TextView) findViewById(R.id.person_title);
        mAccountTypeBusinessTitle = (TextView) findViewById(R.id.business_title);

        mCountAsExpenseAccount = (SwitchCompat) findViewById(R.id.if_expense_account);
        mExpenseStatusTV = (TextView) findViewById(R.id.expense_status);

        View.OnClickListener mPersonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isBusiness = false;
                mAccountTypePerson.setAlpha(1f);
                mAccountTypePersonTitle.setAlpha(1f);
                mAccountTypeBusiness.setAlpha(0.6f);
                mAccountTypeBusinessTitle.setAlpha(0.6f);
                mAccountNameTIL.setHint(getString(R.string.hint_contact_name));
            }
        };

        View.OnClickListener mBusinessClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isBusiness = true;
                mAccountTypeBusiness.setAlpha(1f);
                mAccountTypeBusinessTitle.setAlpha(1f);
                mAccountTypePerson.setAlpha(0.6f);
                mAccountTypePersonTitle.setAlpha(0.6f);
                mAccountNameTIL.setHint(getString(R.string.hint_business_name));
            }
        };

        // The switch is set before its listener is attached, so the status text must be set here
        // as well. Accounts with no record default to counting as expense.
        if (mAccount != null && mAccount.isNotAnExpenseAccount()) {
            mCountAsExpenseAccount.setChecked(false);
            mExpenseStatusTV.setText(getString(R.string.not_expense_txt));
        } else {
            mCountAsExpenseAccount.setChecked(true);
            mExpenseStatusTV.setText(getString(R.string.expense_status));
        }
        mCountAsExpenseAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mExpenseStatusTV.setText(isChecked ? getString(R.string.expense_status) : getString(R.string.not_expense_txt));
            }
        });

        mAccountTypePersonTitle.setOnClickListener(mPersonClickListener);
        mAccountTypePerson.setOnClickListener(mPersonClickListener);
        mAccountTypeBusiness.setOnClickListener(mBusinessClickListener);
        mAccountTypeBusinessTitle.setOnClickListener(mBusinessClickListener);

        mDefaultCategoryTitle = (TextView) findViewById(R.id.default_category_title);
        mCategoryContainer = (FlowLayout) findViewById(R.id.category_container);
        // Fills the flow layout with one view per category. Each view carries its category key as
        // a tag and its holder under R.id.categoryHolder, which the selection loop below and the
        // click listener rely on.
        CategoryView.inflateAllCategoryView(this, mCategoryContainer, mCategoryClickListener, null, R.layout.sub_category_view);

        mDoneTV = (FloatingActionButton) findViewById(R.id.done_btn);
        mAccountName = (EditText) findViewById(R.id.account_name);
        mAccountNameTIL = (TextInputLayout) findViewById(R.id.account_name_layout);
        // This hint is replaced right away by the init click below, which sets it from isBusiness.
        mAccountNameTIL.setHint(getResources().getString(R.string.hint_business_name));

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mAccountName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mTopContainer.requestFocus();
                    mInputMethodManager.hideSoftInputFromWindow(mAccountName.getApplicationWindowToken(), 0);
                }
                // Returning false lets the editor's default handling run after the keyboard is
                // hidden.
                return false;
            }
        });

        mDoneTV.setOnClickListener(mDoneClickListener);

        // Init
        if (isBusiness) {
            mBusinessClickListener.onClick(null);
        } else {
            mPersonClickListener.onClick(null);
        }
        if (mAccount != null) {
            mAccountName.setText(mAccount.getDisplayName());
        }

        if (mCategory != null) {
            // Selects the category view whose tag equals mCategory by sending it a click. The
            // views are not attached to the window yet, which is why the listener checks
            // isAttachedToWindow before animating.
            int count = mCategoryContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = mCategoryContainer.getChildAt(i);
                if (view instanceof LinearLayout) {
                    Object tag = view.getTag();
                    if (tag != null && TextUtils.equals((String)tag, mCategory)) {
                        mCategoryClickListener.onClick(view);
                        break;
                    }
                }
            }
        }

        Tracker tracker = ((WalnutApp) getApplication()).getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_slide_down);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "------- onSaveInstanceState------- ");
        super.onSaveInstanceState(outState);
        outState.putBoolean("isBusiness", isBusiness);
        // Keys match the ones read in onCreate. The id is left out when it is -1, so a new account
        // restores as new.
        if (mAccountId != -1) {
            outState.putLong("AccountId", mAccountId);
        }
        if (mCategory != null) {
            outState.putString("defaultCategory", mCategory);
        }
    }

    @Override
    public void onBackPressed() {
        // Avoids showing a dialog on an activity that is already closing.
        if (isFinishing()) {
            return;
        }
        // A non-empty trimmed name asks whether to save. Save goes through the same path as the
        // done button. An empty name simply closes the screen.
        if (!TextUtils.isEmpty(mAccountName.getText().toString().trim())) {
            new AlertDialog.Builder(KiranaAccountActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setMessage(getString(R.string.dialog_message_save) +
                            " " + mAccountName.getText().toString().trim()
                            + " " + getString(R.string.dialof_message_question))
                    .setPositiveButton(getString(R.string.dialog_save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mDoneClickListener.onClick(null);
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_discard), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .show();
        } else {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity only receives touches that no child view consumed, so gestures are detected
        // on those alone.
        this.mDetector.onTouchEvent(event);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The scroll counts once one step moves more than 8% of the top container height. For
            // a height of 500 px, that is 40 px.
            if (Math.abs(distanceY) > (mTopContainer.getHeight() * 0.08)) {
                mInputMethodManager.hideSoftInputFromWindow(mAccountName.getApplicationWindowToken(), 0);
                return true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // velocity is negative if fling is up
            if (velocityY > (mSwipeDownThreshold * mTopContainer.getHeight()) && (e1.getY() < mTopContainer.getBottom())) {
                // Swipe Down
                mDoneClickListener.onClick(null);
                return true;
            } else if (velocityY > (-mSwipeDownThreshold * mTopContainer.getHeight())) {
                mInputMethodManager.hideSoftInputFromWindow(mAccountName.getApplicationWindowToken(), 0);
                return true;
            }
            return false;
        }

    }

    public class CustomOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Keyboard threshold in dp: 128, plus 48 from Lollipop on, giving 176 there.
         */
        private int EstimatedKeyboardDP = 0 + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
        private Rect visibleFrame = null;

        CustomOnGlobalLayoutListener() {
            EstimatedKeyboardDP = EstimatedKeyboardDP + 128;
            visibleFrame = new Rect();
        }

        @Override
        public void onGlobalLayout() {
            // Turns the dp threshold into pixels for this screen. At density 3.0, 176 dp becomes
            // 528 px.
            final int estimatedKeyboardHeight = (int) TypedValue.
                    applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP,
                            mSuperContainer.getResources().getDisplayMetrics());
            mSuperContainer.getWindowVisibleDisplayFrame(visibleFrame);
            // Height hidden below or above the visible frame. With a root height of 1920 px and a
            // visible height of 1100 px, the difference is 820 px, which is above 528 px, so the
            // keyboard counts as shown.
            final int heightDiff = mSuperContainer.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
            mKeyboardShown = heightDiff > estimatedKeyboardHeight;
        }
    }

    private android.view.View.OnClickListener mCategoryClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LinearLayout selector = (LinearLayout) v;
            // Tapping the category that is already selected changes nothing.
            if (mSelector != null && mSelector == selector) {
                return;
            }
            // Clearing focus moves it off the name field when a category is picked.
            mAccountName.clearFocus();

            CategoryView.CategoryHolder holder = (CategoryView.CategoryHolder) selector.getTag(R.id.categoryHolder);
            mCategory = holder.categoryInfo.getCategory();

            CategoryView.CategoryHolder selectedHolder;
            // The previous selection goes back to its ring icon, with a circular reveal from
            // Lollipop on.
            if (mSelector != null) {
                selectedHolder = (CategoryView.CategoryHolder) mSelector.getTag(R.id.categoryHolder);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ViewAnimationUtils.createCircularReveal(mSelector, mSelector.getWidth() / 2, mSelector.getHeight() / 2, 0, mSelector.getHeight()).start();
                }
                selectedHolder.categoryIcon.setImageDrawable(selectedHolder.categoryInfo.getDrawableRing(KiranaAccountActivity.this));
            }

            mSelector = selector;
            // A circular reveal cannot run on a detached view, as in the initial selection from
            // onCreate. In that case only the icon is swapped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSelector.isAttachedToWindow()) {
                ViewAnimationUtils.createCircularReveal(mSelector, mSelector.getWidth() / 2, mSelector.getHeight() / 2, 0, mSelector.getHeight()).start();
            }
            holder.categoryIcon.setImageDrawable(holder.categoryInfo.getDrawableFilled(KiranaAccountActivity.this));

            mDefaultCategoryTitle.setText(holder.categoryInfo.getCategoryName());
        }
    };

    private View.OnClickListener mDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // While the keyboard is up, this tap only hides it and does not save or close.
            if (mKeyboardShown) {
                mInputMethodManager.hideSoftInputFromWindow(mAccountName.getApplicationWindowToken(), 0);
                return;
            }

            String name = mAccountName.getText().toString().trim();
            // An empty trimmed name skips saving, and the screen still closes below.
            if (!TextUtils.isEmpty(name)) {
                // With no category picked, the account's pan is stored as "other".
                String subcategory = "other";
                if (mCategory != null) {
                    subcategory = WalnutApp.getCategoryName(KiranaAccountActivity.this, mCategory);
                }
                if (mAccount != null) {
                    mAccount.setName(name);
                    mAccount.setDisplayName(name);
                    mAccount.setPan(subcategory);
                    mAccount.setDisplayPan(subcategory);
                    // Uses the same 11 and 12 codes that onCreate reads back.
                    mAccount.setType(isBusiness ? 12 : 11);
                    if (mCountAsExpenseAccount.isChecked()) {
                        mAccount.setAsExpenseAccount();
                    } else {
                        mAccount.setAsNotAnExpenseAccount();
                    }
                    WalnutApp.getInstance().getDbHelper().updateAccountAndStatements(mAccount);
                } else {
                    // A new account is created with the chosen name, category, type and expense
                    // flag, and a stats hit records its name and kind.
                    Account account = WalnutApp.getInstance().getDbHelper().createAccount(name, subcategory, (isBusiness ? 12 : 11), mCountAsExpenseAccount.isChecked(), null);
                    Log.i(TAG, "Account created " + account);
                    WalnutApp.getInstance().sendAppStatsHit("KiranaAccountAdded",
                            name + " " + (isBusiness ? "Business" : "Person"), 1L);
                }
                // Sent after the update or the creation so that other screens reload the account
                // data.
                WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(KiranaAccountActivity.this));
            }
            finish();
        }
    };

}
