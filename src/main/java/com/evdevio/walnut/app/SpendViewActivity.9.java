package com.evdevio.walnut.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import java.util.HashMap;

public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {

    private DBHelper mDbHelper;

    private Account mAccount;
    private int mColor;
    private int mAccountIds[];

    private int mFilterType;
    private String mFilterValue;
    private TextView mBillCycleDescTV;

    private AlertDialog mSettingsDialog;
    private boolean mIsExpenseAccount;
    private String mTitle;

    /**
     * Builds the account (or category) settings dialog, shows only the options that apply
     * to the current account and wires their actions.
     */
    private void showAccountSettingsDialog(final boolean showAccountExpenseOnly) {
        // Nothing is built or shown once the activity is finishing, so no dialog gets attached to
        // a window that is going away.
        if(!isFinishing()) {
            View view = LayoutInflater.from(this).inflate(2130968606, null);
            // The dialog is kept in a field so the delete-category confirmation can dismiss it
            // after the category is removed.
            mSettingsDialog = new AlertDialog.Builder(this, 2131427395).setView(view).create();

            final TextView titleTV = (TextView) view.findViewById(R.id.settings_screen_title);
            final ImageView expenseIconIV = (ImageView) view.findViewById(R.id.account_more_expense_iv);
            final TextView expenseTitleTV = (TextView) view.findViewById(R.id.account_more_expense_title_tv);
            final TextView expenseDesc2TV = (TextView) view.findViewById(R.id.account_more_expense_desc_tv);
            final TextView editAccountDescTV = (TextView) view.findViewById(R.id.account_more_edit_desc_tv);
            // The bill-cycle text view is stored in a field rather than a local, so it stays
            // reachable after this method returns.
            mBillCycleDescTV = (TextView) view.findViewById(R.id.account_more_bill_cycle_desc_tv);
            final ImageView hideAccountIV = (ImageView) view.findViewById(R.id.account_more_hide_iv);
            final ImageView changeAccountColorIV = (ImageView) view.findViewById(R.id.account_more_change_color_iv);
            final ImageView changeCategoryColorIV = (ImageView) view.findViewById(R.id.account_more_change_category_color_iv);

            final RelativeLayout accountExpenseRL = (RelativeLayout) view.findViewById(R.id.account_more_expense_rl);
            final RelativeLayout billCycleRL = (RelativeLayout) view.findViewById(R.id.account_more_bill_cycle_rl);
            final RelativeLayout changeColorRL = (RelativeLayout) view.findViewById(R.id.account_more_change_color_rl);
            final RelativeLayout changeCategoryColorRL = (RelativeLayout) view.findViewById(R.id.account_more_change_category_color_rl);
            final RelativeLayout editAccountRL = (RelativeLayout) view.findViewById(R.id.account_more_edit_rl);
            final RelativeLayout deleteCategoryRL = (RelativeLayout) view.findViewById(R.id.account_more_delete_category_rl);
            final RelativeLayout deleteAccountRL = (RelativeLayout) view.findViewById(R.id.account_more_delete_account_rl);
            final RelativeLayout hideRL = (RelativeLayout) view.findViewById(R.id.account_more_hide_rl);

            // Wrapping and then mutating before tinting keeps the tint off the constant state that
            // other drawables from the same resource share.
            Drawable drawable = getResources().getDrawable(2130837749);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), mColor);
            changeCategoryColorIV.setImageDrawable(drawable);
            // Both icons hold this one drawable instance, so a later tint on it would recolour
            // both; the colour callbacks below each build a fresh drawable instead.
            changeAccountColorIV.setImageDrawable(drawable);

            // Options and listeners are only set up when an account is loaded; otherwise the
            // dialog is never shown and only a toast appears.
            if(mAccount != null) {
                // The bill-cycle row shows only for type 3 accounts, and never when the screen is
                // filtered by category (mFilterType 1).
                if (mFilterType != 1 && mAccount.getType() == 3) {
                    mBillCycleDescTV.setText(getString(2131296344,
                            Util.DateTimeUtil.getDayNumberWithSuffix(mAccount.getBillCycleDay())));
                    billCycleRL.setVisibility(View.VISIBLE);
                }

                // Types 11, 12 and 13 get a delete row; the edit row's text differs for 13, for 11
                // and 12, and for every other type.
                if (mAccount.getType() == 11 ||
                        mAccount.getType() == 12 ||
                        mAccount.getType() == 13) {
                    deleteAccountRL.setVisibility(View.VISIBLE);

                    if (mAccount.getType() == 13)
                        editAccountDescTV.setText(getResources().getString(2131296632));
                    else
                        editAccountDescTV.setText(getResources().getString(2131296621));

                } else
                    editAccountDescTV.setText(getResources().getString(2131296627));

                // In category mode mFilterValue is the category key; only custom categories can be
                // deleted, while any category can change colour.
                if (mFilterType == 1) {
                    titleTV.setText(getResources().getString(2131296544));

                    CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(this, mFilterValue);
                    changeCategoryColorRL.setVisibility(View.VISIBLE);
                    if (categoryInfo.isCustomCategory())
                        deleteCategoryRL.setVisibility(View.VISIBLE);
                }

                // The colour and expense rows need one of the listed types and a non-category
                // view; type 7 gets colour and expense but not edit or hide.
                if (mFilterType != 1 &&
                        (mAccount.getType() == 2 ||
                                mAccount.getType() == 3 ||
                                mAccount.getType() == 1 ||
                                mAccount.getType() == 4 ||
                                mAccount.getType() == 7 ||
                                mAccount.getType() == 11 ||
                                mAccount.getType() == 12 ||
                                mAccount.getType() == 17  ||
                                mAccount.getType() == 18)) {
                    changeColorRL.setVisibility(View.VISIBLE);
                    if(mAccount.getType() != 7) {
                        editAccountRL.setVisibility(View.VISIBLE);
                        hideRL.setVisibility(View.VISIBLE);
                    }
                    accountExpenseRL.setVisibility(View.VISIBLE);
                    // The account counts as an expense account while flag bit 0x10 is clear. The
                    // click handler toggles this cached value instead of rereading the flags, so
                    // it must be set before the dialog shows.
                    mIsExpenseAccount = (mAccount.getFlags() & 0x10) == 0;
                    expenseIconIV.setImageResource(mIsExpenseAccount?
                            2130837781 : 2130837820);
                    expenseTitleTV.setText(mIsExpenseAccount?
                            2131296655 : 2131296821);
                    expenseDesc2TV.setText(mIsExpenseAccount?
                            2131296656 : 2131296817);

                    hideAccountIV.setImageResource(mAccount.isEnabled()?
                            2130837863 : 2130837794);
                }

                // This runs after every visibility decision above so it overrides them, leaving
                // only the expense row visible.
                if(showAccountExpenseOnly) {
                    accountExpenseRL.setVisibility(View.VISIBLE);
                    billCycleRL.setVisibility(View.GONE);
                    changeColorRL.setVisibility(View.GONE);
                    changeCategoryColorRL.setVisibility(View.GONE);
                    editAccountRL.setVisibility(View.GONE);
                    deleteCategoryRL.setVisibility(View.GONE);
                    deleteAccountRL.setVisibility(View.GONE);
                    hideRL.setVisibility(View.GONE);
                }

                accountExpenseRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While flag bit 1 is set, this and the other handlers refuse changes and
                        // show a toast instead.
                        if(mAccount != null && (mAccount.getFlags() & 1) != 0)
                            Toast.makeText(SpendViewActivity.this, 2131296608, Toast.LENGTH_SHORT).show();
                        else {
                            // The local state flips first, so the persisted value and the three
                            // refreshed views all match the new state.
                            mIsExpenseAccount = !mIsExpenseAccount;
                            setAccountExpense(mIsExpenseAccount);
                            expenseTitleTV.setText(mIsExpenseAccount? 2131296655 : 2131296821);
                            expenseDesc2TV.setText(mIsExpenseAccount? 2131296656 : 2131296817);
                            expenseIconIV.setImageResource(mIsExpenseAccount?
                                    2130837781 : 2130837820);
                        }
                    }
                });

                billCycleRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mAccount != null && (mAccount.getFlags() & 1) != 0)
                            Toast.makeText(SpendViewActivity.this, 2131296608, Toast.LENGTH_SHORT).show();
                        else
                            setAccountInfo(mAccount, true);
                    }
                });

                changeColorRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WalnutResourceFactory.showColorPickerDialog((SpendViewActivity.this), mAccount.getColorIndex(),
                                new WalnutResourceFactory.OnColorIndexChangeListener() {
                            @Override
                            public void OnColorIndexCHange(int colorIndex) {
                                // The stored index is the picked index plus one; for example,
                                // picking 4 stores 5 in both the database and the in-memory
                                // account.
                                mDbHelper.updateAccountSetColor(mAccount.get_id(), colorIndex + 1);
                                mDbHelper.updateAccountToBackup(mAccount);

                                mAccount.setColorIndex(colorIndex + 1);
                                setupAccount(true);
                                setupAddTxnFab();

                                // The tint reads mColor after setupAccount and setupAddTxnFab have
                                // run, so the icon shows whatever colour those calls leave in
                                // mColor.
                                Drawable drawable = getResources().getDrawable(2130837749);
                                drawable = DrawableCompat.wrap(drawable);
                                DrawableCompat.setTint(drawable.mutate(), mColor);
                                changeAccountColorIV.setImageDrawable(drawable);
                                // The "ReloadData" result with RESULT_OK tells the calling screen
                                // to reload, as the other change handlers here do.
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("ReloadData");
                                setResultInfo(resultIntent, RESULT_OK);
                            }
                        });
                    }
                });

                editAccountRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mAccount != null) {
                            if((mAccount.getFlags() & 1) != 0)
                                Toast.makeText(SpendViewActivity.this, 2131296608, Toast.LENGTH_SHORT).show();
                            else if (mAccount.getType() == 11 || mAccount.getType() == 12) {
                                // Types 11 and 12 are edited in KiranaAccountActivity, and type 13
                                // in NewReminderActivity.
                                Intent reminderIntent = new Intent(SpendViewActivity.this, KiranaAccountActivity.class);
                                // The id is cast to long, so the receiving activity has to read it
                                // as a long extra.
                                reminderIntent.putExtra("AccountId", (long) mAccount.get_id());
                                startActivity(reminderIntent);
                            } else if (mAccount.getType() == 13) {
                                Intent reminderIntent = new Intent(SpendViewActivity.this, NewReminderActivity.class);
                                reminderIntent.putExtra("AccountId", (long) mAccount.get_id());
                                startActivity(reminderIntent);
                            } else if (mAccount.getType() != 7)
                                showAccountEditDialog();
                        }
                    }
                });

                deleteAccountRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mAccount != null && (mAccount.getFlags() & 1) != 0)
                            Toast.makeText(SpendViewActivity.this, 2131296342, Toast.LENGTH_SHORT).show();
                        else {
                            new AlertDialog.Builder(SpendViewActivity.this, 2131427395).
                                    setMessage(getString(2131296589) + " "
                                            + mAccount.getDisplayName() + " " +
                                            getString(2131296349))
                                    .setPositiveButton(getString(2131297229), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Setting flag bit 1 on the in-memory account makes
                                            // the other handlers in this still-open dialog refuse
                                            // further changes to the deleted account.
                                            mAccount.setFlags(mAccount.getFlags() | 1);
                                            mDbHelper.getAccountTable().deleteAccount(mAccount.get_id());

                                            if (mAccount.getType() == 11 || mAccount.getType() == 12) {
                                                WalnutApp.getInstance().sendAppStatsHit("KiranaAccountAdded",
                                                        mAccount.getName(), -1L);
                                            } else {
                                                WalnutApp.getInstance().sendAppStatsHit("UserCreatedBillAdded",
                                                        mAccount.getName(), -1L);
                                            }
                                            // This local broadcast lets other screens in the app
                                            // refresh their data.
                                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));

                                            Intent resultIntent = new Intent();
                                            resultIntent.setAction("ReloadData");
                                            setResultInfo(resultIntent, RESULT_OK);
                                        }
                                    })
                                    .setNegativeButton(getString(2131296796), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    }
                });

                // Hiding asks for confirmation first; enabling a hidden account applies at once in
                // the else branch.
                hideRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mAccount != null && (mAccount.getFlags() & 1) != 0)
                            Toast.makeText(SpendViewActivity.this, 2131296608, Toast.LENGTH_SHORT).show();
                        else if(mAccount.isEnabled()) {
                            //Alert Dialog to confirm disable
                            final SpannableStringBuilder sb = new SpannableStringBuilder();
                            sb.append(getString(2131296708)).append(" ");
                            // The start offset is taken before appending, so the colour and bold
                            // spans cover only the account name.
                            int start = sb.length();
                            sb.append(mAccount.getDisplayName());
                            // EXCLUSIVE_EXCLUSIVE spans do not stretch over text appended after
                            // them, so the trailing text stays unstyled.
                            sb.setSpan(new ForegroundColorSpan(getResources().getColor(2131623966)),
                                    start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.append(" ").append(getString(2131296685)).append("\n");
                            // The second start offset limits the italic and 0.8 size spans to the
                            // last line only.
                            start = sb.length();
                            sb.append(getString(2131296707));
                            sb.setSpan(new StyleSpan(Typeface.ITALIC), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new RelativeSizeSpan(0.8f), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            new AlertDialog.Builder(SpendViewActivity.this, 2131427395)
                                    .setTitle(getString(2131296705))
                                    .setMessage(sb)
                                    .setPositiveButton(getString(2131297229), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The toggle runs before the updates so isEnabled()
                                            // passes the new state; this branch is only reached
                                            // when the account is enabled, so it disables it.
                                            mAccount.setEnabled(!mAccount.isEnabled());

                                            // Accounts and transactions both take their new state
                                            // from the id query built from this account's id.
                                            String childAccounts = mDbHelper.getAccountTable().
                                                    getHierarchicalChildAccountIdQuery(new int[]{mAccount.get_id()}, false);
                                            mDbHelper.updateAccountsEnableState(childAccounts, mAccount.isEnabled());
                                            mDbHelper.updateTransactionAccountEnabled(childAccounts, mAccount.isEnabled());

                                            hideAccountIV.setImageResource(mAccount.isEnabled()?
                                                    2130837863 : 2130837794);
                                            Toast.makeText(SpendViewActivity.this, getString(2131296347), Toast.LENGTH_SHORT).show();
                                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));

                                            Intent resultIntent = new Intent();
                                            resultIntent.setAction("ReloadData");
                                            setResultInfo(resultIntent, RESULT_OK);
                                        }
                                    })
                                    .setNegativeButton(getString(2131296796), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        } else {
                            // The same toggle and updates as in the confirmed path, but with no
                            // prompt.
                            mAccount.setEnabled(!mAccount.isEnabled());

                            String childAccounts = mDbHelper.getAccountTable().
                                    getHierarchicalChildAccountIdQuery(new int[]{mAccount.get_id()}, false);
                            mDbHelper.updateAccountsEnableState(childAccounts, mAccount.isEnabled());
                            mDbHelper.updateTransactionAccountEnabled(childAccounts, mAccount.isEnabled());
                            Toast.makeText(SpendViewActivity.this, getString(2131296351), Toast.LENGTH_SHORT).show();
                            hideAccountIV.setImageResource(mAccount.isEnabled()?
                                    2130837863 : 2130837794);
                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));
                        }
                    }
                });

                changeCategoryColorRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WalnutResourceFactory.showCategoryColorPickerDialog((SpendViewActivity.this), mFilterValue,
                                new WalnutResourceFactory.OnCategoryColorChangeListener() {
                            @Override
                            public void OnCategoryColorChange(int color) {
                                // The whole category map is reloaded, one entry is changed, and
                                // the full map is saved back.
                                HashMap<String, CategoryInfo> categoryInfoMap = WalnutApp.getInstance().
                                        loadAllCategories();
                                CategoryInfo catInfo = categoryInfoMap.get(mFilterValue);
                                catInfo.setColor(color);
                                WalnutApp.getInstance().saveCustomCategoriesFromPref(categoryInfoMap);
                                WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));

                                Drawable drawable = getResources().getDrawable(2130837749);
                                drawable = DrawableCompat.wrap(drawable);
                                // The icon is tinted with the chosen colour directly rather than
                                // mColor.
                                DrawableCompat.setTint(drawable.mutate(), color);
                                changeCategoryColorIV.setImageDrawable(drawable);

                                Intent resultIntent = new Intent();
                                resultIntent.setAction("ReloadData");
                                setResultInfo(resultIntent, RESULT_OK);
                            }
                        });
                    }
                });

                deleteCategoryRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(SpendViewActivity.this, 2131427395)
                                .setMessage(getString(2131296934, mTitle))
                                .setPositiveButton(getString(2131296589), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The category is removed from the map and its
                                        // transactions are updated before the map is saved.
                                        HashMap<String, CategoryInfo> categoryInfoMap = WalnutApp.getInstance().
                                                loadAllCategories();
                                        categoryInfoMap.remove(mTitle);

                                        mDbHelper.updateTransactionCategoryDeleted(mTitle);
                                        WalnutApp.getInstance().saveCustomCategoriesFromPref(categoryInfoMap);
                                        // The filter switches to "other" so this screen no longer
                                        // points at the removed category.
                                        mFilterValue = "other";
                                        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));

                                        Intent resultIntent = new Intent();
                                        resultIntent.setAction("ReloadData");
                                        setResultInfo(resultIntent, RESULT_OK);
                                        // The settings dialog is closed because its options still
                                        // refer to the deleted category.
                                        mSettingsDialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getString(2131296495), null)
                                .show();
                    }
                });
                // The dialog is shown only after every row's visibility and listener has been set.
                mSettingsDialog.show();
            } else
                Toast.makeText(this, "Account not found", Toast.LENGTH_SHORT).show();
        }

    }
}
