/*
 * Runs the screen that creates a bill reminder or edits an existing one, storing it as an account
 * of type 13 plus a statement. onCreate calls initData, which reads the saved bundle or the
 * launching intent and then loads the account and its statements from DBHelper; only after that
 * does initViews bind the widgets and setupViews fill them from those fields. The spinner and
 * date-picker listeners write into the shared fields billType, mRepeatCount and the three date
 * parts, and updateDate redraws the date label from them. The done listener checks the name, then
 * updates the account or creates a new one, writes a statement, schedules alarms and broadcasts an
 * update.
 */
package com.evdevio.walnut.app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.ImageArrayAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NewReminderActivity extends AppCompatActivity {
    private final static String TAG = NewReminderActivity.class.getSimpleName();
    /**
     * Position in the bill_repetition spinner, also stored as the account's end date; updateDate
     * reads 1 as monthly, 2 as quarterly, 3 as half-yearly, 4 as yearly and any other value as a
     * single date.
     */
    private int      mRepeatCount     = 0;
    /**
     * -1 means no account to edit, so saving creates a new one.
     */
    private long    mAccountId        = -1;
    private Account mAccount          = null;
    /**
     * Bill type codes 1, 3 and 2 match type spinner positions 0, 1 and 2; originalbillType keeps
     * the loaded value so a type change can be detected.
     */
    private int     billType          = 1;
    private int     originalbillType  = 1;
    /**
     * Set only from the bundle or the account in initData and from the amount field in the done
     * listener, not while the user types.
     */
    private Double   mAmount= 0.0;
    private EditText mAmountEditText;

    private EditText            mReminderName;
    private TextView            mDateTextView;
    private Spinner             mTypeSpinner;
    private Spinner             mRepeatSpinner;
    /**
     * Date parts in Calendar form, so mMonthOfYear is zero-based (0 is January).
     */
    private int                 mYear;
    private int                 mMonthOfYear;
    private int                 mDayOfMonth;
    private Resources           mResources;
    /**
     * Used by updateDate to leave out the year when the chosen date falls in the current year.
     */
    private Calendar            mCalendarToday;
    /**
     * The value "recurringTxn" switches the done listener to its result-returning path.
     */
    private String              mAction;
    private DBHelper               dbHelper;
    /**
     * Tint passed to the type spinner's adapter.
     */
    private int                mAccountColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "------- onCreate------- ");
        setContentView(R.layout.activity_add_reminder);
        mResources = getResources();
        dbHelper=WalnutApp.getInstance().getDbHelper();
        setupToolbar();

        // initData must run before initViews, because setupViews reads mAccount, billType,
        // mRepeatCount, mAmount and mAccountColor.
        initData(savedInstanceState);
        initViews();
        Tracker mTracker = ((WalnutApp) getApplication()).getTracker();
        mTracker.setScreenName(NewReminderActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // setStatusBarColor only exists from Lollipop, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.theme_green_dark));
        }
    }

    /**
     * Fills the date, amount, action and account fields, then the bill type, repeat count and
     * color from the database row for mAccountId.
     */
    private void initData(Bundle savedInstanceState) {
        mCalendarToday = Calendar.getInstance();
        if (savedInstanceState != null) {
            // getDouble gives 0.0 when the key is missing, which the check below treats as no
            // amount.
            mAmount=savedInstanceState.getDouble("Amount");
            mDayOfMonth=savedInstanceState.getInt("DateDay");
            mMonthOfYear = savedInstanceState.getInt("DateMonth");
            mYear = savedInstanceState.getInt("DateYear");
            mAccountId = savedInstanceState.getLong("AccountId", -1);
            mAction = savedInstanceState.getString("Action", null);

        } else {
            // A new reminder defaults to today's date.
            mYear = mCalendarToday.get(Calendar.YEAR);
            mMonthOfYear = mCalendarToday.get(Calendar.MONTH);
            mDayOfMonth = mCalendarToday.get(Calendar.DATE);
            if(getIntent()!=null){
                mAction = getIntent().getAction();
                mAccountId = getIntent().getLongExtra("AccountId",-1);
            }
        }
        // This runs both on a fresh start and after a restore. For an existing account, its stored
        // repeat count is loaded, and its start date is used only on a fresh start.
        if(mAccountId !=-1) {
            mAccount = dbHelper.getAccountById((int) mAccountId, false);

            if (mAccount != null) {
                // The bill type comes from the first statement returned for this account; with no
                // statements it stays 1.
                ArrayList<ShortSms> statements=dbHelper.getStatements(new int[]{(int) mAccountId},null,null, null, false);
                if(statements!=null&&statements.size()>0){
                    billType=((Statement)statements.get(0)).getBillType();
                    originalbillType=billType;
                }
                // A restored non-zero amount wins over the stored one; the pan field holds the
                // amount as the whole number written by the done listener.
                if(mAmount==0.0&&!TextUtils.isEmpty(mAccount.getPan()))
                    mAmount=Double.parseDouble(mAccount.getPan());
                Calendar cal = Calendar.getInstance();
                // The start date is stored in seconds; the 1000L keeps the product in long,
                // because e.g. 1,600,000,000 × 1000 overflows int.
                cal.setTimeInMillis((mAccount.getStartDate() * 1000L));
                if (savedInstanceState == null) {
                    mYear = cal.get(Calendar.YEAR);
                    mMonthOfYear = cal.get(Calendar.MONTH);
                    mDayOfMonth = cal.get(Calendar.DATE);
                }
                mRepeatCount=mAccount.getEndDate();
            }
        }
        // Stored color indexes start at 1 (see colorIndex + 1 when creating), hence the -1; the
        // modulo wraps, so with 8 colors index 9 gives (9-1)%8 = 0.
        int[] colors = getResources().getIntArray(R.array.account_colors);
        if (mAccount != null) {
            mAccountColor = colors[(mAccount.getColorIndex() - 1) % colors.length];
        } else {

            // A new reminder is shown in the color from getNextColorIndexDummy; the index that is
            // stored is taken only at save time from getNextColorIndex.
            mAccountColor = colors[WalnutResourceFactory.getNextColorIndexDummy(this) % colors.length];
        }
    }

    /**
     * Opens the picker at the currently chosen date; the picked date comes back through
     * mOnDateSetListener.
     */
    private View.OnClickListener mDateClickListener = view -> {
            Calendar mCalendarSelected = Calendar.getInstance();
            mCalendarSelected.set(mYear, mMonthOfYear, mDayOfMonth);
            Util.showDatePickerDialog(NewReminderActivity.this, mCalendarSelected, null, null, NewReminderActivity.this.mOnDateSetListener);
    };
    /**
     * Saves the form. An edit either stops early when nothing changed, or updates only the account
     * when just name or type changed; otherwise it also writes a new statement dated at noon of
     * the chosen day.
     */
    private View.OnClickListener mDoneClickListener = view -> {
            if(TextUtils.isEmpty(mReminderName.getText())){
                mReminderName.setError("Enter name of reminder");
                mReminderName.requestFocus();
            }else {
                Toast.makeText(NewReminderActivity.this, "Reminder Added", Toast.LENGTH_SHORT).show();
                // The amount is read from the field only here; an empty field counts as 0.0.
                mAmount=TextUtils.isEmpty(mAmountEditText.getText())?0.0: Double.parseDouble(mAmountEditText.getText().toString());
                String name = mReminderName.getText().toString().trim();
                // Raw text made only of spaces passes the check above but trims to empty, so
                // nothing is saved and the screen still finishes.
                if (!TextUtils.isEmpty(name)) {
                    Calendar cal = Calendar.getInstance();
                    // Noon with zero milliseconds matches getCurrentDate, so the stored seconds
                    // compare equal in isModified and isOnlyNameTypeChanged.
                    cal.set(mYear, mMonthOfYear, mDayOfMonth, 12, 0, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    Date dateObject = new Date(cal.getTimeInMillis());
                    if (mAccount != null) {
                        // Computed before the setters below overwrite the account's fields with
                        // the form values.
                        boolean isNameTypeChanged = isOnlyNameTypeChanged(mAccount);
                        // For a recurring transaction the 0x40 flag bit is cleared, the full save
                        // path is forced, the caller gets the account id and cycle as the result,
                        // and the new statement is marked paid.
                        if (TextUtils.equals(mAction, "recurringTxn")) {
                            mAccount.setFlags(mAccount.getFlags() & ~0x40);
                            mAccount.setEndDate(mRepeatCount);
                            isNameTypeChanged = false;
                            Intent intent = new Intent();
                            intent.setAction("recurringTxn");
                            intent.putExtra("recurringTxnAccountID",(int)mAccountId);
                            intent.putExtra("dayCycle",mAccount.getClusterCycle());
                            setResult(RESULT_OK,intent);
                        } else if (!isModified(mAccount)) {
                            finish();
                            return;
                        }
                        mAccount.setName(name);
                        // The amount is stored rounded as text, e.g. 1249.6 becomes "1250"; zero
                        // is stored as an empty string.
                        mAccount.setPan((mAmount!= 0.0) ? "" + Math.round(mAmount) : "");
                        mAccount.setDisplayName(name);
                        mAccount.setDisplayPan((mAmount != 0.0) ? "" + Math.round(mAmount) : "");
                        mAccount.setType(13);
                        mAccount.setStartDate((int) (dateObject.getTime() / 1000));
                        mAccount.setEndDate(mRepeatCount);
                        mAccount.setBillType(billType);
                        // When only name or type changed, the account and its statements are
                        // updated together and no new statement is written.
                        if (isNameTypeChanged) {
                            dbHelper.updateAccountAndStatements(mAccount);
                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(NewReminderActivity.this));
                            finish();
                            return;
                        } else {
                            dbHelper.updateReminderAccount(mAccount);
                        }
                    } else {
                        // The stored index is one more than the returned one, matching the -1
                        // applied in initData.
                        int colorIndex = WalnutResourceFactory.getNextColorIndex(this);
                        Account account = new Account(name, (mAmount!= 0.0) ? "" + Math.round(mAmount) : "", 13);
                        account.setStartDate((int) (dateObject.getTime() / 1000));
                        account.setEndDate(mRepeatCount);
                        account.setColorIndex(colorIndex + 1);
                        account.setBillType(billType);
                        account=WalnutApp.getInstance().getDbHelper().createAccount(account);
                        // The returned account is forced to enabled with flag bit 1 cleared, and
                        // the change is written back.
                        if((account.getFlags()& 1)!=0||!account.isEnabled()){
                            account.setEnabled(true);
                            account.setFlags(account.getFlags()& ~1);
                            dbHelper.updateAccountFlags(account);
                        }
                        Log.i(TAG, "Account created " + account);
                        mAccount=account;
                    }
                    Statement statement = new Statement(null, null, null);
                    // The statement is tied to the account id and bill type, and dated at noon of
                    // the chosen day.
                    statement.setStatement(mAccount.getPan(), mAmount, dateObject, 7);
                    statement.setAccountId(mAccount.get_id());
                    statement.setBillType(billType);
                    if (TextUtils.equals(mAction, "recurringTxn"))
                        statement.setPaid(true);
                    dbHelper.writeStatementToDb(statement);
                    Log.i(TAG, "Statement created " + statement);
                    //create future statement
                    if (mRepeatCount > 0) {
                        // A future statement is created only when a repeat interval is chosen.
                        Account.createNextStatement(dbHelper, mAccount);
                    }
                    WalnutApp.startServiceToSetupAlarms();
                    WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(NewReminderActivity.this));
                    // Label for the analytics hit; a repeat count of 0 leaves it empty.
                    String billRepeatStr="";
                    if(mRepeatCount==1)
                        billRepeatStr="Monthly";
                    else if(mRepeatCount==2)
                        billRepeatStr="Quarterly";
                    else if(mRepeatCount==3)
                        billRepeatStr="Half-Yearly";
                    else if(mRepeatCount==4)
                        billRepeatStr="Yearly";
                    // The last hit value is 0 when the screen was opened from ReminderViewActivity
                    // and 1 otherwise.
                    if(TextUtils.equals(
                            getIntent()!=null? getIntent().getStringExtra("Origin"):null,
                            ReminderViewActivity.class.getSimpleName()))
                        WalnutApp.getInstance().sendAppStatsHit("UserCreatedBillAdded",name+" "+billRepeatStr,0);
                    else
                        WalnutApp.getInstance().sendAppStatsHit("UserCreatedBillAdded",name+" "+billRepeatStr,1);
                }
                // Also reached when the trimmed name is empty.
                finish();
            }
    };

    /**
     * Stores the picked date (month zero-based) and redraws the label in the current repeat
     * format.
     */
    private DatePickerDialog.OnDateSetListener mOnDateSetListener = (datePicker, year, month, day) -> {
        mYear = year;
        mMonthOfYear = month;
        mDayOfMonth = day;
        updateDate();
    };

    private AdapterView.OnItemSelectedListener mTypeSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Positions map to codes that are not in order: 1 → 3 and 2 → 2; setupViews applies
            // the reverse mapping.
            switch (position) {
                case 0:
                    billType=1;
                    break;
                case 1:
                    billType=3;
                    break;
                case 2:
                    billType=2;
                    break;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener mRepeatCountSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position is used directly as the repeat count, and the label is redrawn
            // in the new format.
            mRepeatCount=position;
            updateDate();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void setupViews() {
        int[] icons = {R.drawable.ic_notifications_white, R.drawable.ic_account_balance_wallet_white, R.drawable.ic_arrow_downward_white};
        String[] label = getResources().getStringArray(R.array.bill_options);
        ImageArrayAdapter mTypeSpinnerAdapter = new ImageArrayAdapter(getApplicationContext(), icons, label, mAccountColor);
        mTypeSpinner.setAdapter(mTypeSpinnerAdapter);
        // Reverse of mTypeSelectListener's mapping, so the loaded bill type shows at its spinner
        // position.
        switch (billType) {
            case 1:
                mTypeSpinner.setSelection(0);
                break;
            case 2:
                mTypeSpinner.setSelection(2);
                break;
            case 3:
                mTypeSpinner.setSelection(1);
                break;
        }

        // Only an edit fills the name; a new reminder starts blank.
        if (mAccount != null) mReminderName.setText(mAccount.getDisplayName());
        mAmountEditText.setHintTextColor(getResources().getColor(R.color.tint_dark_grey));
        updateAmount();

        ArrayAdapter<CharSequence> adaptor = ArrayAdapter.createFromResource(this, R.array.bill_repetition,R.layout.spinner_layout_white);

        mRepeatSpinner.setAdapter(adaptor);
        // mRepeatCount doubles as the spinner index, so it must lie within the bill_repetition
        // entries.
        mRepeatSpinner.setSelection(mRepeatCount);
        updateDate();
    }

    private void initViews() {
        mTypeSpinner = findViewById(R.id.newTransactionType);
        mReminderName = findViewById(R.id.newTransactionName);
        mAmountEditText = findViewById(R.id.newTransactionAmount);
        mDateTextView = findViewById(R.id.newTransactionDate);
        mRepeatSpinner = findViewById(R.id.newTransactionRepeat);
        setupViews();
        // Listeners are attached after setupViews has set the initial selections.
        mTypeSpinner.setOnItemSelectedListener(mTypeSelectListener);
        mRepeatSpinner.setOnItemSelectedListener(mRepeatCountSelectListener);

        findViewById(R.id.pickDate).setOnClickListener(mDateClickListener);
        findViewById(R.id.newTransactionDone).setOnClickListener(mDoneClickListener);
        findViewById(R.id.cancel).setOnClickListener(view -> finish());
    }
    /**
     * True when any form value differs from the stored account. The done listener calls it after
     * reading the amount field, so mAmount is current; e.g. a stored "1250" and a typed 1249.6
     * round to the same text and count as equal.
     */
    private boolean isModified(Account account){
        return account==null
                || !TextUtils.equals(account.getName(), mReminderName.getText().toString().trim())
                || !TextUtils.equals(account.getPan(), String.valueOf(Math.round(mAmount)))
                || account.getStartDate() != getCurrentDate() / 1000
                || account.getEndDate() != mRepeatCount
                || billType != originalbillType;
    }

    /**
     * True only when the name or bill type changed while the amount, start date and repeat count
     * did not; a null account gives false.
     */
    private boolean isOnlyNameTypeChanged(Account account) {
        boolean nameOrTypeChanged=false;
        boolean otherChanges=false;
        if(account!=null) {
            nameOrTypeChanged = !TextUtils.equals(account.getName(), mReminderName.getText().toString().trim())
                    || originalbillType != billType;
            otherChanges = !TextUtils.equals(account.getPan(), String.valueOf(Math.round(mAmount)))
                    || account.getStartDate() != getCurrentDate() / 1000
                    || account.getEndDate() != mRepeatCount;

        }
        // The same as nameOrTypeChanged && !otherChanges.
        return (!nameOrTypeChanged || otherChanges)?false:true;
    }

    /**
     * Milliseconds at noon local time of the chosen day, the same value the done listener stores
     * (divided by 1000) as the start date.
     */
    private long getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonthOfYear, mDayOfMonth, 12, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date date = new Date(cal.getTimeInMillis());
        return date.getTime();
    }

    /**
     * Shows the chosen day in the current repeat format, listing every month the bill falls in.
     */
    private void updateDate(){
        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonthOfYear, mDayOfMonth);
        switch (mRepeatCount){
            default:
                // Single date: e.g. "5 March", with the year added only when it differs from the
                // current one.
                if(mYear==mCalendarToday.get(Calendar.YEAR))
                    mDateTextView.setText(mDayOfMonth + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
                else
                    mDateTextView.setText(mDayOfMonth + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mYear);
                break;
            case 1:
                mDateTextView.setText(mDayOfMonth + " - " + mResources.getString(R.string.monthly));
                break;
            case 2:{
                // Quarterly: the month plus three more at 3-month steps modulo 12; November (10)
                // gives 13%12=1 February, 16%12=4 May, 19%12=7 August.
                StringBuffer quarterlyMonths=new StringBuffer();
                quarterlyMonths.append(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
                for(int r=1;r<=4-1;r++){
                    cal.set(Calendar.MONTH, (mMonthOfYear+3*r)%12);
                    quarterlyMonths.append(", "+cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
                }
                mDateTextView.setText(mDayOfMonth + " ( " + quarterlyMonths + " )");
                break;
            }
            case 3:{
                StringBuffer quarterlyMonths=new StringBuffer().append(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
                // Half-yearly: the month plus the one 6 months later, e.g. April (3) → (3+6)%12 =
                // 9, October.
                cal.set(Calendar.MONTH, (mMonthOfYear + 6) %12);
                quarterlyMonths.append(", "+cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
                mDateTextView.setText(mDayOfMonth + " ( " + quarterlyMonths + " )");
                break;
            }
            case 4:
                mDateTextView.setText(mDayOfMonth + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " - " + mResources.getString(R.string.annualy));
                break;
        }
    }

    private void updateAmount() {
        // Only the whole-number part is shown, and only when it is non-zero, so 0 leaves the hint
        // visible.
        if(mAmount.intValue()!=0.0) {
            String text = String.valueOf(mAmount.intValue());
            mAmountEditText.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        // A non-blank name asks whether to save; OK runs the done listener with a null view, which
        // it never reads, and Cancel discards the form.
        if (!TextUtils.isEmpty(mReminderName.getText().toString().trim())) {
            new AlertDialog.Builder(this,R.style.AlertDialogTheme)
                    .setMessage(getString(R.string.add_bill) + " " + mReminderName.getText().toString().trim() + " " + getString(R.string._add_enter_ok_false))
                    .setPositiveButton(getString(R.string.ok_true), (dialogInterface, i) -> {
                        mDoneClickListener.onClick(null);
                    })
                    .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> {
                        finish();
                    })
                    .show();
        } else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "------- onSaveInstanceState------- ");
        super.onSaveInstanceState(outState);
        // mAmount is the loaded or last saved value, not what is in the field; billType and
        // mRepeatCount are not saved and are reloaded from the account.
        outState.putDouble("Amount", mAmount);
        outState.putInt("DateDay", mDayOfMonth);
        outState.putInt("DateMonth", mMonthOfYear);
        outState.putInt("DateYear", mYear);
        outState.putString("Action", mAction);
        // Written only when set; on restore getLong falls back to -1.
        if (mAccountId != -1) outState.putLong("AccountId", mAccountId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes at once, without the save prompt that back shows.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
