/*
 * Shows one monthly-budget dialog in which a text field and a slider mirror each other, and saves
 * the confirmed amount to the default shared preferences under "Pref-Credit-Limit".
 * showBudgetDialog reuses one static instance and does nothing while mIsBudgetDialogShown is set;
 * dismissing the dialog clears the flag. Both widgets are written through setValue, whose bit
 * flags choose which of them to update. isValueSetByCode keeps a change made by code from being
 * passed back into setValue by the text watcher. On confirm, the field is parsed, stored, handed
 * to the listener and sent as an app stats hit.
 */
package com.evdevio.walnut.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;

import java.text.NumberFormat;

public class BudgetDialog{

    private static final String TAG = "BudgetDialog";
    private EditText valueET;
    private SeekBar valueSB;
    private NumberFormat nf;
    private SharedPreferences sp;
    private BudgetSetListener mListener;

    /**
     * Created on first use by showBudgetDialog and never cleared, so every caller shares its
     * listener and its shown flag.
     */
    private static BudgetDialog sInstance;
    /**
     * Set at the start of showUserBudgetDialog and cleared on dismiss, or at once if the dialog
     * could not be shown; while it is true, showBudgetDialog returns without doing anything.
     */
    private boolean mIsBudgetDialogShown = false;

    /**
     * Set by setValue just before it writes the text field, so onTextChanged knows the change came
     * from code and does not move the slider again; the watcher resets it after every change.
     */
    boolean isValueSetByCode = false;

    public interface BudgetSetListener{
        void onBudgetSet(int budget);
    }
    private void showUserBudgetDialog(final Activity activity) {
        mIsBudgetDialogShown = true;
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to 0 when no budget was saved, and setValue turns that into an empty field and
        // slider position 0.
        final int userBudget = sp.getInt("Pref-Credit-Limit", 0);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.Walnut_Theme_AlertDialog);
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.new_budget_dialog, null);
        LinearLayout budgetLayout = dialogLayout.findViewById(R.id.budget);
        LinearLayout incomeLayout = dialogLayout.findViewById(R.id.income);
        TextView setValue = dialogLayout.findViewById(R.id.txt_set_budget);
        TextView rs_1k = dialogLayout.findViewById(R.id.rs_1k);
        TextView hint = dialogLayout.findViewById(R.id.txt_budget_hint);
        TextView set_income_budget = dialogLayout.findViewById(R.id.txt_set_income_budget);

        set_income_budget.setText("Monthly Budget");

        valueET = dialogLayout.findViewById(R.id.value_text);
        // Tag 1 marks budget mode; setValue reads the tag only from the slider.
        valueET.setTag(1);
        final Activity activityToFocus = activity;
        final BudgetDialog dialog = this;
        // Asks for the soft keyboard 200 ms later rather than at once, which gives the dialog time
        // to appear before the field requests input.
        valueET.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager)
                    activityToFocus.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(dialog.valueET, 0);
        }, 200);
        valueET.addTextChangedListener(new ValueChangeListener(valueET));
        valueSB = dialogLayout.findViewById(R.id.seekBarThousand);
        valueSB.setTag(1);
        // Each slider step stands for 1000, so 200 steps cover budgets from 0 to 200000.
        int max = 200;
        valueSB.setMax(max);
        incomeLayout.setVisibility(View.GONE);
        budgetLayout.setVisibility(View.VISIBLE);
        hint.setVisibility(View.GONE);
        valueSB.setOnSeekBarChangeListener(mValueSeekbarListener);
        // Update type 0 writes both widgets: a saved 25000 with no stored income shows "25000" and
        // progress 25. A progress set from code reports fromUser as false, so the seek listener
        // does not feed it back.
        setValue(userBudget,0);

        alertDialogBuilder.setView(dialogLayout);

//          Set custom view to the dialog title
        View customTitleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
        TextView alertTitle = customTitleView.findViewById(R.id.txt_dialog_title);
        alertTitle.setText(activity.getString(R.string.current_budget));
        alertDialogBuilder.setCustomTitle(customTitleView)
                .setPositiveButton(R.string.NEW_USER_PROFILE_NEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        double value = 0.0;
                        try {
                            // Commas are stripped before parsing, text that still fails to parse
                            // is stored as 0, and the cast truncates, so "1,500.75" is saved as
                            // 1500.
                            value = Double.parseDouble(BudgetDialog.this.valueET.getText().toString().replace(",",""));
                        } catch (NumberFormatException nfe) {
                            Log.d(TAG, "Invalid number " + BudgetDialog.this.valueET.getText());
                        }
                        sp.edit().putInt("Pref-Credit-Limit", (int)value).apply();
                        if(mListener != null){
                            mListener.onBudgetSet((int)value);
                        }
                        WalnutApp.getInstance().sendAppStatsHit("BudgetAdded", "SpendViewBudgetAdded",(long) value);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                setDialogColor(activity, alertDialog);
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mIsBudgetDialogShown = false;
            }
        });
        // A finishing activity never shows the dialog, so the dismiss listener would never run;
        // the flag is cleared here so later calls are not blocked.
        if(!activity.isFinishing())
            alertDialog.show();
        else
            mIsBudgetDialogShown = false;
    }

    private void setDialogColor(Activity activity, AlertDialog dialog){
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity,R.color.custom_blue));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity,R.color.custom_blue));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(activity,R.color.custom_blue));
    }

    private SeekBar.OnSeekBarChangeListener mValueSeekbarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only user drags write the field, and type 1 leaves the slider alone during the drag;
            // progress 45 puts 45000 in the field when no income from 1 to 999 is stored.
            if(fromUser)
                setValue(progress * 1000,1);
        }
    };

    /**
     * Bit 0x2 in updateType skips the text field and bit 0x1 skips the slider, so 0 updates both,
     * 1 only the field and 2 only the slider. When the stored "Pref-User-Income" is from 1 to 999,
     * type 1 shows value / 1000 in the field, and the slider takes the raw value instead of value
     * / 1000. Always returns true.
     */
    public boolean setValue(int value, int updateType){
        if((updateType & 0x2) == 0){
            isValueSetByCode = true;
            if (value > 0) {
                if ((Integer) valueSB.getTag() == 1 && updateType != 0) {    // 1 = Budget
                    int lastIncome = sp.getInt("Pref-User-Income", 0);
                    if (lastIncome <= 0 || lastIncome >= 1000) {
                        valueET.setText(String.valueOf(value));
                    } else {
                        valueET.setText(String.valueOf(value / 1000));
                    }
                } else {
                    valueET.setText(String.valueOf(value));
                }
                valueET.setSelection(valueET.getText().length());
            }else {
                valueET.setText("");
                valueET.setSelection(valueET.getText().length());
            }
        }
        if((updateType & 0x1) == 0) {
            if ((Integer) valueSB.getTag() == 1) {   // 1 = Budget
                int lastUserIncome = sp.getInt("Pref-User-Income", 0);
                if(lastUserIncome >= 1000 || lastUserIncome == 0) {
                    valueSB.setProgress(value / 1000);
                }else{
                    valueSB.setProgress(value);
                }
            } else {
                valueSB.setProgress(value / 1000);
            }
        }
        return true;
    }

    private class ValueChangeListener implements TextWatcher {
        EditText editText;
        String beforeString;
        public ValueChangeListener(EditText editText) {
            this.editText = editText;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            beforeString = charSequence.toString();
        }

        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            double charValue = 0.0;
            try {
                charValue = Double.parseDouble(charSequence.toString().replace(",",""));
            } catch (NumberFormatException nfe) {
                Log.d(TAG, "Invalid number " + charSequence);
            }
            // Above 999999 the previous text is restored through setValue type 1. That nested
            // setText runs this method again with the flag set, which clears it, so the lines
            // below then move the slider to the restored value; typing a seventh 9 after "999999"
            // brings back "999999".
            if (charValue > 999999.0) {
                try {
                    charValue = Double.parseDouble(beforeString.replace(",",""));
                } catch (NumberFormatException nfe) {
                    charValue = 0.0;
                    Log.d(TAG, "Invalid number " + charSequence);
                }
                setValue((int) charValue,1);
            }
            // A user edit moves only the slider (type 2): "12500" gives progress 12 when no income
            // from 1 to 999 is stored.
            if(!isValueSetByCode) {
                BudgetDialog.this.setValue((int) charValue, 2);
            }
            isValueSetByCode = false;
        }

        public void afterTextChanged(Editable editable) {
        }
    }


    public static void showBudgetDialog(Activity activity, BudgetSetListener listener){
        if(sInstance == null)
            sInstance = new BudgetDialog();

        if(sInstance.mIsBudgetDialogShown)
            return;

        sInstance.mListener = listener;
        sInstance.showUserBudgetDialog(activity);
    }
}
