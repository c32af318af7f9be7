package com.evdevio.walnut.app;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import com.evdevio.walnut.app.adapters.TxnAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {
    private static final String TAG = SpendViewActivity.class.getSimpleName();

    private long mStartPoint;

    private List<String> mLinkedAccountIds;

    private TxnAdapterRecycler mTxnAdapter;

    private HashMap<String, SpendBarData> mSpendMap;

    private DBHelper mDbHelper;
    private Account
            mAccount;

    private ArrayList<ShortSms> mTxnList;

    private boolean mIsDateFiltersOn;
    private Calendar mSDcalendar;
    private Calendar mEDcalendar;

    private String mFilterValue;
    /**
     * 0 means account list, 1 category, 2 POS, 3 tag, 4 type and 5 recurring. Any other value
     * takes the six-month totals path.
     */
    private int mFilterType;
    private boolean mMonthSelection;
    private int mTypeValue;

    public interface OnBackPressedListener {
        int doBack();
    }

    private class ReadDBTask extends AsyncTask<int[], Void, SpendData> {
        Context mContext;

        private Date startDate = null;
        private Date endDate = null;

        int[][] accIds = null;

        @Override
        protected SpendData doInBackground(int[]... params) {
            mContext = SpendViewActivity.this;
            SpendData spenData = new SpendData();

            // Only the first array passed to execute is used, as accIds[0].
            accIds = params;

            // Order matters. setCycleDate fills startDate and endDate, which the month-selection
            // check in updateMerchantCategoryMap reads, and that method walks the list built by
            // updateSpendData.
            setCycleDate();
            updateSpendData(spenData);
            updateMerchantCategoryMap(spenData);
            return spenData;
        }

        private void setCycleDate() {
            Calendar vTempCal = Calendar.getInstance();
            vTempCal.setTimeInMillis(mStartPoint);
            Calendar firstDayCal  = Calendar.getInstance();
            firstDayCal.setTimeInMillis(System.currentTimeMillis());
            firstDayCal.set(Calendar.HOUR_OF_DAY, 0);
            firstDayCal.set(Calendar.MINUTE, 0);
            firstDayCal.set(Calendar.SECOND, 0);
            firstDayCal.set(Calendar.MILLISECOND, 0);
            Calendar startCreditCycle = Calendar.getInstance();
            startCreditCycle.setTime(vTempCal.getTime());
            // Calendar is lenient here, so a bill day past the month's length rolls into the next
            // month. For a 30-day month with bill day 31, the date lands on the 1st of the next
            // month.
            startCreditCycle.set(Calendar.DATE, mAccount.getBillCycleDay());
            Log.d(TAG, "---- today : "+firstDayCal.getTime()+" startCreditCycle : "+startCreditCycle.getTime());
            // The cycle is the month ending on the bill day of mStartPoint's month. With
            // mStartPoint on 20 Mar and bill day 5, the cycle runs from 5 Feb to 5 Mar.
            startCreditCycle.add(Calendar.MONTH, -1);
            Calendar endCreditCycle = Calendar.getInstance();
            endCreditCycle.setTime(startCreditCycle.getTime());
            endCreditCycle.add(Calendar.MONTH, 1);
            startDate = startCreditCycle.getTime();
            endDate = endCreditCycle.getTime();

            Log.d(TAG, "startCreditCycle : " + startCreditCycle.getTime() + " endCreditCycle : " + endCreditCycle.getTime());
            mTxnAdapter.setHeaderDayOfMonth(mAccount.getBillCycleDay());
        }

        private void updateSpendData(SpendData spendData) {
            ArrayList<ShortSms> newList = new ArrayList<>();
            mSpendMap = new HashMap<>();
            ArrayList<ShortSms> smsList;

            Calendar calendar = Calendar.getInstance();
            if(mIsDateFiltersOn){
                smsList = mDbHelper.getTransactions(accIds[0], null, null, mSDcalendar.getTime(),
                        mEDcalendar.getTime(), false);
            }else{
                smsList = mDbHelper.getTransactions(accIds[0], null, null, null,
                        null, false);
            }
            switch (mFilterType) {
                case 0:
                    // With no account ids, control falls through to the six-month totals below.
                    if (accIds[0] != null) {
                        for (ShortSms sms : smsList) {
                            Transaction txn = (Transaction) sms;

                            newList.add(sms);

                            if(Transaction.isSpendType(txn.getTxnType()))
                                addToSpendMap(txn);
                        }
                        break;
                    }
                    // falls through when no account ids are given

                default:
                    Log.d(TAG, "No Filter");

                    if (!smsList.isEmpty()) {
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        calendar.set(Calendar.DATE, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // Start at the 1st of the month five months back, so the six bars end with
                        // the current month. On 14 Jun the bars are Jan to Jun.
                        calendar.add(Calendar.MONTH, -5);

                        // totals for the last six months
                        Calendar monthEndCal = Calendar.getInstance();
                        for (int i = 0; i < 6; i++) {
                            // monthEndCal holds the start of the month being totalled, and
                            // calendar is advanced to the start of the next one. Each total covers
                            // [month start, next month start), and millis is set to that next
                            // month start.
                            monthEndCal.setTime(calendar.getTime());

                            calendar.add(Calendar.MONTH, 1);

                            SpendBarData data = new SpendBarData();
                            data.amount = mDbHelper.getTotalSpends(accIds[0], monthEndCal.getTime(), calendar.getTime());
                            data.millis = calendar.getTimeInMillis();
                            data.key = monthEndCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());

                            mSpendMap.put(getKeyFromKeyAndCalendarInstance(data.key, monthEndCal), data);
                        }
                    }
                    newList = smsList;
                    break;

                case 1: // category filtering
                    Log.d(TAG, "Filtering by category");
                    for (ShortSms sms : smsList) {
                        Transaction txn = (Transaction) sms;

                        if (TextUtils.equals(txn.getTxnCategories(),Transaction.getCategoryByName(mContext, mFilterValue))) {
                            // Under the transfer category, types 3 and 15 are left out of both the
                            // list and the bars.
                            if (TextUtils.equals(mFilterValue, mContext.getString(R.string.transfer_category))
                                    && (txn.getTxnType() == 3 || txn.getTxnType() == 15)) {
                                // ignore for income transfers
                            } else {
                                if (Transaction.isSpendType(txn.getTxnType()))
                                    addToSpendMap(txn);
                                newList.add(sms);
                            }
                        }
                    }
                    break;

                case 2: // POS
                    // mFilterValue must be non-null here. The place name is preferred over the
                    // POS, and the match is case-insensitive.
                    String vPos = mFilterValue.toLowerCase();
                    for (ShortSms sms : smsList) {
                        String vMerchantName;
                        Transaction txn = (Transaction) sms;

                        if (txn.getPlaceName() != null) {
                            vMerchantName = txn.getPlaceName();
                        } else {
                            vMerchantName = txn.getPos();
                        }

                        if (vMerchantName != null && vMerchantName.toLowerCase().equals(vPos)) {
                            newList.add(sms);
                            // Every POS match feeds the bars, whatever its transaction type.
                            addToSpendMap(txn);
                        }
                    }
                    break;
                case 3: // Tag
                    if (smsList.size()>0){
                        for (ShortSms sms : smsList) {
                            Transaction txn = (Transaction) sms;
                            if (!TextUtils.isEmpty(txn.getTxnTags())) {
                                // Tags are split on commas with no trimming, so " food" does not
                                // match "food".
                                List<String> tagList = new ArrayList<>(Arrays.asList(txn.getTxnTags().split(",")));
                                if(tagList.contains(mFilterValue)) {
                                    newList.add(sms);
                                    if(Transaction.isSpendType(txn.getTxnType()))
                                        addToSpendMap(txn);
                                }
                            }
                        }
                    }

                    break;
                case 4: // Type
                    for (ShortSms sms : smsList) {
                        Transaction txn = (Transaction) sms;
                        // As with POS, every transaction of the chosen type feeds the bars, spend
                        // or not.
                        if (txn.getTxnType() == mTypeValue) {
                            newList.add(sms);
                            addToSpendMap(txn);
                        }
                    }
                    break;

                case 5: // Recurring Transactions
                    // The recurring list ignores the date-filtered query and loads by the intent's
                    // account UUID. A missing or empty extra leaves the list empty.
                    newList.clear();
                    if (!TextUtils.isEmpty(getIntent().getStringExtra("recurringTxnAccountUUID"))) {
                        ArrayList<Transaction> vAllTxnsList =
                                mDbHelper.getTransactionsByRecursionAccountUUID(getIntent()
                                        .getStringExtra("recurringTxnAccountUUID"), false);

                        for (Transaction txn : vAllTxnsList) {
                            newList.add(txn);
                            addToSpendMap(txn);
                        }
                    }
                    break;
            }

            spendData.smsListArrayList = newList;
            addTotalSpends(spendData.smsListArrayList);
            Log.d(TAG, "Read " + smsList.size() + " Transactions from DB for Account " + mAccount.getKey());
        }

        private void addToSpendMap(Transaction txn) {
            Calendar smsTimeCal = Calendar.getInstance();

            smsTimeCal.setTime(txn.getTxnDate());
            String key = SpendViewActivity.this.getKeyFromCalendarInstance(smsTimeCal);

            // account type 3: bars follow the bill cycle
            if (mAccount.getType() == 3) {
                if (smsTimeCal.get(Calendar.DATE) < mAccount.getBillCycleDay()) {
                    smsTimeCal.set(Calendar.DATE, mAccount.getBillCycleDay());
                    smsTimeCal.add(Calendar.DATE, -1);
                } else {
                    smsTimeCal.set(Calendar.DATE, mAccount.getBillCycleDay());
                    smsTimeCal.add(Calendar.MONTH, 1);
                    smsTimeCal.add(Calendar.DATE, -1);
                }
            }
            SpendBarData spendBarData = mSpendMap.get(getKeyFromKeyAndCalendarInstance(key, smsTimeCal));
            if(spendBarData == null)
                spendBarData = new SpendBarData(key);

            // Only expenses on expense or linked accounts add to the bar. Other transactions still
            // create a bar, which may have zero amount, and can advance its millis.
            if (!txn.isNotAnExpense() && txn.isExpenseAccount() || ((!txn.isNotAnExpense()) && mLinkedAccountIds.contains(String.valueOf(txn.getAccountId())))) {
                spendBarData.addAmount(txn.getAmount());
            } else if (mFilterType == 2 && !txn.isNotAnExpense()) {
                // Show transfer if POS transactions are filtered
                spendBarData.addAmount(txn.getAmount());
            }

            // millis ends up as the latest transaction date in the bar.
            if(txn.getTxnDate().getTime() > spendBarData.millis)
                spendBarData.millis = txn.getTxnDate().getTime();

            mSpendMap.put(getKeyFromKeyAndCalendarInstance(key, smsTimeCal), spendBarData);
        }

        private void updateMerchantCategoryMap(SpendData spenData) {

            ArrayList<ShortSms> mTxnList = spenData.smsListArrayList;

            for (ShortSms sms : mTxnList) {
                Transaction txn = (Transaction) sms;

                Date txnDate = txn.getTxnDate();

                // skip transactions outside the selected range
                if (mIsDateFiltersOn) {
                    // Both bounds are exclusive, so a transaction stamped exactly at the start or
                    // end instant is skipped.
                    if (mSDcalendar != null && mEDcalendar != null
                            && (!txnDate.after(mSDcalendar.getTime()) || !txnDate.before(mEDcalendar.getTime()))) {
                        continue;
                    }
                } else {
                    // Month selection reuses the cycle bounds from setCycleDate, also exclusive at
                    // both ends.
                    if (mMonthSelection && startDate != null && endDate != null
                            && (!txnDate.after(startDate) || !txnDate.before(endDate))) {
                        continue;
                    }
                }

                // Category totals are skipped under the category filter, and types 3 and 15 never
                // count toward them.
                if (mFilterType != 1 && Transaction.isSpendType(txn.getTxnType()) && txn.getTxnType() != 3 && txn.getTxnType() != 15) {
                    String catName = txn.getTxnCategories();

                    if (catName == null || catName.isEmpty())
                        catName = "other";

                    // Type 7 counts toward its category even when it fails the expense-account
                    // checks.
                    if (!txn.isNotAnExpense() && txn.isExpenseAccount() || ((!txn.isNotAnExpense())
                            && mLinkedAccountIds.contains(String.valueOf(txn.getAccountId()))) || txn.getTxnType() == 7) {
                        if (spenData.posCategorySpendMap.containsKey(catName)) {
                            double prevAmt = spenData.posCategorySpendMap.get(catName);
                            spenData.posCategorySpendMap.put(catName, prevAmt + txn.getAmount());
                        } else {
                            spenData.posCategorySpendMap.put(catName, txn.getAmount());
                        }
                    } else if (mFilterType == 2 && !txn.isNotAnExpense()) {
                        // Show transfer if POS transactions are filtered

                        if (spenData.posCategorySpendMap.containsKey(catName)) {
                            double prevAmt = spenData.posCategorySpendMap.get(catName);
                            spenData.posCategorySpendMap.put(catName, prevAmt + txn.getAmount());
                        } else {
                            spenData.posCategorySpendMap.put(catName, txn.getAmount());
                        }
                    }
                }

                if (mFilterType != 2 && Transaction.isMerchantCardType(txn.getTxnType()) && !txn.isNotAnExpense()) // show only card type txns
                {
                    if (txn.isExpenseAccount() || mLinkedAccountIds.contains(String.valueOf(txn.getAccountId()))) {
                        if (txn.hasPos()) {
                            String pos;
                            if (txn.getPlaceName() != null) {
                                 // Names are lower-cased, so case variants of one merchant share
                                 // one total and count.
                                 pos = txn.getPlaceName().toLowerCase();
                            } else {
                                 pos = txn.getPos().toLowerCase();
                            }

                            if (spenData.posMerchantSpendMap.containsKey(pos)) {
                                double prevAmt = spenData.posMerchantSpendMap.get(pos);
                                spenData.posMerchantSpendMap.put(pos, prevAmt + txn.getAmount());

                                // Unboxing relies on the count map always being updated together
                                // with the amount map, so both always hold the same keys.
                                int currCount = spenData.posMerchantSpendCountMap.get(pos);
                                spenData.posMerchantSpendCountMap.put(pos, currCount + 1);
                            } else {
                                spenData.posMerchantSpendMap.put(pos, txn.getAmount());
                                spenData.posMerchantSpendCountMap.put(pos, 1);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Results of one background read: the transaction list, category totals, and merchant totals
     * with their transaction counts.
     */
    private class SpendData {
        HashMap<String, Double> posCategorySpendMap;
        HashMap<String, Double> posMerchantSpendMap;
        HashMap<String, Integer> posMerchantSpendCountMap;
        ArrayList<ShortSms> smsListArrayList;

        public SpendData() {
            smsListArrayList = new ArrayList<>();
            posCategorySpendMap = new HashMap<>();
            posMerchantSpendMap = new HashMap<>();
            posMerchantSpendCountMap = new HashMap<>();
        }
    }

}
