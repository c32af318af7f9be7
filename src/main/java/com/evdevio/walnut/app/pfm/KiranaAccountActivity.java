/*
 * Edits an existing account or creates a new one, with a name, a business-or-person type, a
 * default category and an expense flag. onCreate takes the account id from saved state or the
 * intent and loads that account from WalnutDatabase. It then builds the category chips through
 * CategoryViews and wires the listeners. Those listeners keep isBusiness, defaultCategory and
 * keyboardVisible in fields, which doneClickListener reads when it saves. Tapping the done button,
 * a fast downward fling and the back-press dialog all reach that same save-and-finish path.
 */
package com.evdevio.walnut.app.pfm;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GestureDetectorCompat;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.DebitCategoryInfo;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.google.android.gms.internal.measurement.d9_2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.wefika.flowlayout.FlowLayout;

import databinding.ActivityKiranaAccountBinding;
import logging.AppLogger;
import manager.ContextManager;

@Deprecated
public class KiranaAccountActivity extends AppCompatActivity 
{
    /**
     * Created in onCreate and fed from onTouchEvent, so gestures count only when no child view
     * consumes the touch.
     */
    public GestureDetectorCompat gestureDetector;
    public RelativeLayout topContainer;
    /**
     * Multiplied by the top container's height to get the fling velocity limits: a 200px container
     * gives 2400 px/s.
     */
    public final int flingFactor = 12;
    public ImageView personIcon;
    public ImageView businessIcon;
    public TextView personTitle;

    public ActivityKiranaAccountBinding binding;
    public TextView businessTitle;
    public SwitchCompat expenseSwitch;
    public TextView expenseStatusView;

    public final static int DEFAULT_INT = 0;
    private static final String TAG = "KiranaAccountActivity";

    /**
     * -1 means no account id, so the screen creates a new account instead of editing one.
     */
    public long accountId = -1;
    public Account account = null;
    public WalnutDatabase database;
    public EditText nameEditText;
    public FloatingActionButton doneButton;
    public TextView categoryNameView;
    public LinearLayout selectedCategoryLayout;
    public TextInputLayout nameInputLayout;
    public boolean keyboardVisible;
    public InputMethodManager inputMethodManager;
    public FlowLayout categoryFlowLayout;
    public String defaultCategory = null;
    public RelativeLayout rootContainer;
    /**
     * Defaults to business; onCreate replaces it with the saved state or the loaded account's
     * type.
     */
    public boolean isBusiness = true;

    @Override
    public final void finish() {
        // The same slide animation is set in onCreate, so the screen slides in and out the same
        // way.
        super.finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override 
        public final boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) 
        {
            // A 500px top container gives a limit of 40px of vertical scroll before the keyboard
            // is hidden.
            double distanceByFactor = 0.08;
            if(Math.abs(distanceY) > (topContainer.getHeight() * distanceByFactor)) 
            {
                inputMethodManager.hideSoftInputFromWindow(nameEditText.getApplicationWindowToken(), 0);
                return true;
            }
            return false;
        }

        @Override 
        public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) 
        {
            // A fast downward fling that starts above the bottom of the top container saves the account
            if(velocityY > (topContainer.getHeight() * flingFactor) && motionEvent.getY() < topContainer.getBottom()) 
            {
                doneClickListener.onClick(null);
                return true;
            }
            else if(velocityY > (-topContainer.getHeight() * flingFactor)) 
            {
                inputMethodManager.hideSoftInputFromWindow(nameEditText.getApplicationWindowToken(), 0);
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) 
    {
        // The detector's result is ignored, so the touch still goes on to the default handling.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * 176dp. At a density of 2.0 this becomes 352px, and a 1920px root with a 1200px visible
         * frame gives 720px, so the keyboard counts as visible.
         */
        public int keyboardThresholdDp = 128 + 48;
        /**
         * Reused on every layout pass so that no new Rect is allocated each time.
         */
        public Rect visibleFrame = null;

        public KeyboardVisibilityListener() {
            visibleFrame = new Rect();
        }

        @Override
        public final void onGlobalLayout() 
        {
            // The keyboard counts as shown when the visible frame is shorter than the root view by more than the threshold
            int keyboardThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, keyboardThresholdDp, rootContainer.getResources().getDisplayMetrics());
            rootContainer.getWindowVisibleDisplayFrame(visibleFrame);
            int visibleFrameHeight = visibleFrame.bottom - visibleFrame.top;
            int keyboardHeight = rootContainer.getRootView().getHeight() - visibleFrameHeight;
            boolean visible = keyboardHeight > keyboardThreshold;
            KiranaAccountActivity.this.keyboardVisible = visible;
        }
    }

    public final View.OnClickListener doneClickListener = new View.OnClickListener() 
    {
        @Override 
        public final void onClick(View v) 
        {
            // While the keyboard is up, the first tap only hides it, and a second tap is needed to
            // save.
            if(keyboardVisible)
            {
                inputMethodManager.hideSoftInputFromWindow(nameEditText.getApplicationWindowToken(), 0);
                return;
            }
            String name = nameEditText.getText().toString().trim();
            // An empty or whitespace-only name saves nothing, but the screen still finishes below.
            if(!TextUtils.isEmpty(name)) 
            {
                // The category name is stored in the account's pan fields, and onCreate turns it
                // back into a category with getCategoryByName.
                String category = "other";
                if(defaultCategory != null)
                {
                    category = DebitCategoryInfo.Companion.getCategoryNameFromCategory(KiranaAccountActivity.this, defaultCategory);
                }
                if(account != null) 
                {
                    account.setName(name);
                    account.setDisplayName(name);
                    account.setPan(category);
                    account.setDisplayPan(category);
                    // 12 is a business account, 11 a person
                    account.setType(isBusiness ? 12 : 11);
                    if(expenseSwitch.isChecked()){
                        account.setAsExpenseAccount();
                    }
                    else {
                        account.setAsNotAnExpenseAccount();
                    }
                    // Only the fields set above change on the existing record; the new-account
                    // branch passes null as the last argument instead.
                    database.accountTable.updateAccount(account);
                }
                else 
                {
                    Account acct = database.createAccount(name, category, !isBusiness ? 11 : 12, expenseSwitch.isChecked(), null);
                    AppLogger.log(TAG, "Account created " + acct);
                }
                // Runs after either the update or the create, and is skipped when the name is
                // empty.
                d9_2.e(ContextManager.getInstance(KiranaAccountActivity.this));
            }
            KiranaAccountActivity.this.finish();
        }
    };

    public final View.OnClickListener categoryClickListener = new View.OnClickListener() 
    {
        @Override public final void onClick(View v) 
        {
            // Tapping the chip that is already selected does nothing, which avoids replaying its
            // animation.
            if (selectedCategoryLayout != null && selectedCategoryLayout == v) 
            {
                return;
            }

            nameEditText.clearFocus();

            LinearLayout view = (LinearLayout)v;
            // Each chip carries its CategoryHolder under the category_holder tag key. The plain
            // tag, without a key, holds the category string that onCreate matches against.
            CategoryViews.CategoryHolder viewHolder = (CategoryViews.CategoryHolder)view.getTag(R.id.category_holder);
            defaultCategory = viewHolder.categoryInfo.getCategory();

            if(selectedCategoryLayout != null) 
            {
                CategoryViews.CategoryHolder selectedViewHolder = (CategoryViews.CategoryHolder) selectedCategoryLayout.getTag(R.id.category_holder);
                // The reveal grows from the chip's centre out to a radius equal to its height,
                // replaying on the chip being deselected before its highlight is cleared.
                ViewAnimationUtils.createCircularReveal(selectedCategoryLayout, selectedCategoryLayout.getWidth() / 2,
                        selectedCategoryLayout.getHeight() / 2,
                        0,
                        selectedCategoryLayout.getHeight())
                                  .start();
                selectedViewHolder.backgroundView.setBackgroundResource(0);
            }
            selectedCategoryLayout = view;
            // createCircularReveal throws on a detached view, and during onCreate the chips are
            // not attached yet, so the preselection in onCreate highlights without animating.
            if(selectedCategoryLayout.isAttachedToWindow()) 
            {
                ViewAnimationUtils.createCircularReveal(selectedCategoryLayout, selectedCategoryLayout.getWidth() / 2,
                        selectedCategoryLayout.getHeight() / 2,
                        0,
                        selectedCategoryLayout.getHeight())
                                  .start();

            }
            viewHolder.backgroundView.setBackgroundResource(R.drawable.cat_background);
            categoryNameView.setText(viewHolder.categoryInfo.getCategoryName());
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        AppLogger.log(TAG, "------- onCreate------- ");
        binding = ActivityKiranaAccountBinding.bind(LayoutInflater.from(this).inflate(R.layout.activity_kirana_account, null, false));
        setContentView(binding.root);
        gestureDetector = new GestureDetectorCompat(this, new GestureListener());
        // Must be ready before the account lookup below.
        database = WalnutDatabase.getInstance(this);
        // Saved state takes priority over the intent, so after a rotation the id comes from the
        // bundle.
        if (savedInstanceState != null) 
        {
            isBusiness = savedInstanceState.getBoolean("isBusiness", true);
            defaultCategory = savedInstanceState.getString("defaultCategory");
            accountId = savedInstanceState.getLong("AccountId", -1L);
            AppLogger.log(TAG, "isBusiness " + isBusiness + "  mCategory" + defaultCategory);
        }
        else if (getIntent() != null) 
        {
            accountId = getIntent().getLongExtra("AccountId", -1L);
        }
        if (accountId != -1) 
        {
            // The long id is cast to int for the lookup.
            account = database.getAccount((int)accountId, false);
            if (account == null) 
            {
                // Returns before any view or listener is set up, so the rest of onCreate never
                // runs for a missing account.
                finish();
                Toast.makeText(KiranaAccountActivity.this, "Account not found", Toast.LENGTH_SHORT).show();
                return;
            }
            // A category restored from saved state wins over the one stored in the account.
            if(defaultCategory == null && !TextUtils.isEmpty(account.getPan()))
            {
                defaultCategory = DebitCategoryInfo.Companion.getCategoryByName(KiranaAccountActivity.this, account.getPan());
            }
            // Type 11 or 12 overrides a restored isBusiness, and any other type leaves it
            // unchanged.
            if(account.getType() == 11) {
                isBusiness = false;
            }
            else if(account.getType() == 12) {
                isBusiness = true;
            }
        }
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);

        Resources resources = getResources();

        rootContainer = binding.mainContainer;
        // Updates keyboardVisible on every layout pass of the root container, which the done and
        // gesture handlers read.
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener());

        topContainer = binding.topContainer;

        personIcon = binding.accountTypePerson;
        businessIcon = binding.accountTypeBusiness;
        personTitle = binding.accountTypePersonTitle;
        businessTitle = binding.accountTypeBusinessTitle;
        expenseSwitch = binding.spendsSwitch;
        expenseStatusView = binding.expenseStatus;

        // Besides handling taps, this and the business listener are called with a null view
        // further down to apply the starting type. The chosen type is drawn at full opacity and
        // the other at 0.6, and the hint is switched.
        final View.OnClickListener personTVClickListener = new View.OnClickListener() 
        {
            @Override public final void onClick(View v) 
            {
                isBusiness = false;
                personIcon.setAlpha(1f);
                personTitle.setAlpha(1f);
                businessIcon.setAlpha(0.6f);
                businessTitle.setAlpha(0.6f);
                nameInputLayout.setHint(getString(R.string.aka_hint_person));
            }
        };

        final View.OnClickListener businessTVClickListener = new View.OnClickListener() 
        {
            @Override public final void onClick(View v) 
            {
                isBusiness = true;
                businessIcon.setAlpha(1f);
                businessTitle.setAlpha(1f);
                personIcon.setAlpha(0.6f);
                personTitle.setAlpha(0.6f);
                nameInputLayout.setHint(getString(R.string.aka_hint_store));
            }
        };

        // New accounts start as expense accounts, and existing ones show their stored flag.
        if(account == null || !account.isNotAnExpenseAccount())
        {
            expenseSwitch.setChecked(true);
            expenseStatusView.setText(getString(R.string.expense));
        }
        else
        {
            expenseSwitch.setChecked(false);
            expenseStatusView.setText(getString(R.string.not_expense));
        }

        expenseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                expenseStatusView.setText(getString(isChecked ? R.string.expense : R.string.not_expense));
            }
        });

        personTitle.setOnClickListener(personTVClickListener);
        personIcon.setOnClickListener(personTVClickListener);
        businessIcon.setOnClickListener(businessTVClickListener);
        businessTitle.setOnClickListener(businessTVClickListener);

        categoryNameView = binding.defaultCategoryTitle;
        categoryFlowLayout = binding.categoryContainer.root;

        // Fills the flow layout with one single_category_layout chip per category, each wired to
        // categoryClickListener.
        CategoryViews.addCategoryViews(this, categoryFlowLayout, categoryClickListener, R.layout.single_category_layout);

        doneButton = binding.fabDone;

        nameEditText = binding.accountName;
        nameInputLayout = binding.accountNameLayout;
        // Replaced right away by whichever type listener runs at the end of onCreate.
        nameInputLayout.setHint(resources.getString( R.string.aka_hint_store));
        inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            @Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                if (actionId == EditorInfo.IME_ACTION_DONE) 
                {
                    // Moves focus off the name field so that the field loses focus once the
                    // keyboard is hidden.
                    topContainer.requestFocus();
                    inputMethodManager.hideSoftInputFromWindow(nameEditText.getApplicationWindowToken(), 0);
                }
                // Returning false leaves the editor's own handling of the action in place.
                return false;
            }
        });

        doneButton.setOnClickListener(doneClickListener);

        // Runs after nameInputLayout is assigned, because both listeners set its hint.
        if (isBusiness) 
        {
            businessTVClickListener.onClick(null);
        }
        else 
        {
            personTVClickListener.onClick(null);
        }
        if (account != null) 
        {
            nameEditText.setText(account.getDisplayName());
        }
        // Finds the chip whose plain tag equals the stored category and selects it through the
        // normal click path, so the highlight and the title update. Without a match, nothing is
        // selected.
        if(defaultCategory != null)
        {
            int childCount = categoryFlowLayout.getChildCount();
            for(int i = 0; i < childCount; i++)
            {
                View child = categoryFlowLayout.getChildAt(i);
                if( child instanceof LinearLayout &&
                        child.getTag()  != null && 
                        TextUtils.equals((String) child.getTag(), defaultCategory))
                {
                    categoryClickListener.onClick(child);
                    break;
                }
            }
        }
    }


    @Override public final void onSaveInstanceState(Bundle outState) 
    {
        AppLogger.log(TAG, "------- onSaveInstanceState------- ");
        super.onSaveInstanceState(outState);
        // Keys must match the ones read in onCreate, and absent keys fall back there to -1 and
        // null.
        outState.putBoolean("isBusiness", isBusiness);
        if (accountId != -1) 
        {
            outState.putLong("AccountId", accountId);
        }
        if(defaultCategory != null)
        {
            outState.putString("defaultCategory", defaultCategory);
        }
    }

    @Override public final void onPause() 
    {
        super.onPause();
    }

    @Override public final void onResume() 
    {
        super.onResume();
    }

    @Override public final void onStop() 
    {
        super.onStop();
    }

    @Override public final void onDestroy() 
    {
        super.onDestroy();
    }

    @Override public final void onBackPressed() 
    {
        // Ignores back presses that arrive while the activity is already closing.
        if (isFinishing()) 
        {
            return;
        }

        String name = nameEditText.getText().toString().trim();
        // With a name typed, the user is asked whether to save it; with an empty name the screen
        // simply closes.
        if (!TextUtils.isEmpty(name)) 
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(KiranaAccountActivity.this, R.style.AppCompatAlertDialogStyle);
            builder.a.f = getString(R.string.save) + " " +
                    nameEditText.getText().toString().trim() + " " + getString(R.string.account_question);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
            {
                @Override
                public final void onClick(DialogInterface dialog, int which) 
                {
                    // Goes through the same save path as the done button, so if keyboardVisible is
                    // still true, this call only hides the keyboard and the screen stays open.
                    doneClickListener.onClick(null);
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
            {
                @Override public final void onClick(DialogInterface dialog, int which) 
                {
                    // Closes without saving anything.
                    finish();
                }
            });

            builder.show();
        }
        else 
        {
            finish();
        }
    }
}
