package com.evdevio.walnut.app.components;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Groups transactions that repeat every cycle (31, 93 or 366 days) around one anchor transaction.
 * It keeps a running average of amount and day of month, and later candidates are matched against
 * these averages.
 */
public class Cluster {

    private static final String TAG = "Cluster";

    public static int CLUSTER_MIN_CHECK = 1;       //minimum number of matches needed to form a cluster
    public static int CLUSTER_MAX_CHECK = 2;       //number of cycles to look back

    /**
     * prepareCluster tolerates one counted mismatch. A second one ends the scan, and getCluster
     * then rejects the cluster.
     */
    private static int OUT_OF_CYCLE_THRESHOLD = 1;

    //amount factor CLUSTER_AMOUNT_VARIATION_FACTOR percentage
    public static double CLUSTER_AMOUNT_VARIATION_FACTOR = 10;
    /**
     * Absolute margin added on either side of the average amount. It is shared by every cluster;
     * fetchData queries with 0 instead for an anchor without a POS.
     */
    public static double VARIATION_AMOUNT = 100;
    /**
     * 24 * 60 * 60 * 1000 milliseconds.
     */
    private static long DAY_IN_MILLIS = 86400000;

    /**
     * Match mode passed to getTransactionsByAmountDelta; the mode queried last is kept in
     * mPlaceNameOrPosInt.
     */
    public static int GET_CLUSTER_BY_PLACENAME = 2;
    public static int GET_CLUSTER_BY_POS = 1;



    private Context mContext;

    private DBHelper mDbHelper;
    private Transaction mTransaction;   //Anchor txn
    private String mName;               //place name

    private int mOutOfCycle = 0;

    /**
     * Starts at the anchor amount, so the anchor always counts as one sample beside the mCount
     * matches.
     */
    private double mClusterAmount;      //avg amount of cluster, this will be updated as txns are added to cluster
    private int mCycle;                 //cycle eg, 31
    /**
     * Truncated integer mean of the anchor's day and the matched days; isTxnInCluster compares
     * candidates to it.
     */
    private int mDateOfMonth;           //eg, 6(6th of month)
    private int mCount;                 //no of matched txns in cluster

    /**
     * Below this average, isTxnInCluster demands an exact amount instead of a range.
     */
    public static int MIN_AMOUNT_TO_TRACK = 500;

    private ArrayList<ClusterPeriod> mTxnPeriod = new ArrayList<ClusterPeriod>();

    private int recursionTime;

    // recursion type of the cluster;
    // possible values are:
    // Monthly, Quarterly,Yearly
    private String recursionType;


    // RecursionAccountUUID also known as virtual account
    private String mAccountUUID;

    private int mVariationDays = 0;

    private int mPlaceNameOrPosInt;

    /**
     * The anchor is not counted in mCount and never sits in mTxnPeriod by itself; it enters only
     * as the end of each matched period.
     */
    public Cluster(Context context, Transaction txn, int cycle, double amount, int numOfDays){
        this.mContext = context;
        this.mCycle = cycle;
        this.mTransaction = txn;
        // Date.getDate() is the day of month, 1 to 31, in the default time zone.
        this.mDateOfMonth = this.mTransaction.getTxnDate().getDate();
        this.mVariationDays = numOfDays;
        this.mName = mTransaction.getPlaceNameOrPos();
        this.mDbHelper = DBHelper.getInstance(mContext);
        this.mTxnPeriod = new ArrayList<ClusterPeriod>();
        this.mClusterAmount = txn.getAmount();
        this.mCount = 0;
    }

    public static class ClusterPeriod{

        public Transaction endTxn;
        public Transaction startTxn;
    }

    public interface ClustersCreatedListener {
        void clustersCreated();
    }

    public double getClusterAmount(){
        return this.mClusterAmount;
    }

    // type of recursion of the cluster;
    // possible values are:
    // 31, 93,366
    public int getRecursionTime() {
        return recursionTime;
    }

    public String getRecursionType() {
        return recursionType;
    }


    public void setRecursionTime(int cycles) {
        this.recursionTime = cycles;
    }

    public void setRecursionType(String type) {
        this.recursionType = type;
    }

    private void setClusterPlaceNameOrPosInteger(int type){
        this.mPlaceNameOrPosInt = type;
    }

    // Set uuid of virtual account created corresponding to this
    // recursive cluster
    public void setRecursionAccountUUID(String uuid) {
        this.mAccountUUID = uuid;
    }

    public String getRecursionAccountUUID() {
        return mAccountUUID;
    }


    //returns the distinct txns of the cluster sorted by date
    public ArrayList<Transaction> getSortedTransactions(){

        ArrayList<Transaction> sortedTxnPeriod = new ArrayList<>();
        for(int i=0; i<mTxnPeriod.size(); i++){
            if(!sortedTxnPeriod.contains(mTxnPeriod.get(i).startTxn)){
                sortedTxnPeriod.add(mTxnPeriod.get(i).startTxn);
            }

            if(!sortedTxnPeriod.contains(mTxnPeriod.get(i).endTxn)){
                sortedTxnPeriod.add(mTxnPeriod.get(i).endTxn);
            }
        }

        //sort them in descending order
        Collections.sort(sortedTxnPeriod, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction lhs, Transaction rhs) {
                // Arguments reversed for descending order; the last element is the oldest
                // transaction.
                return rhs.getTxnDate().compareTo(lhs.getTxnDate());
            }
        });

        return sortedTxnPeriod;
    }


    /**
     * check all txns between period limits
     *
     * @param periods        no of periods to check, 1 means all txns within single multiple of mCycle, 2 means all txns in 2 consecutive, -1 means no date limits
     * @param txnTransactions date from which this clustering starts
     */
    private ArrayList<Transaction> fetchData(int periods, Date txnTransactions) {
        ArrayList<Transaction> transactions = null;
        Calendar startLimit = null;
        Calendar endLimit = null;
        if (periods != -1) {
            startLimit = Calendar.getInstance();
            startLimit.setTimeInMillis(txnTransactions.getTime());
            startLimit.add(Calendar.DAY_OF_YEAR, -(periods * mCycle) - mVariationDays);
            endLimit = Calendar.getInstance();
        }
        transactions = new ArrayList<Transaction>();
        double variationAmount = VARIATION_AMOUNT;
        if(!mTransaction.hasPos()){
            variationAmount = 0;
        }
        if (mName != null) {
            transactions = mDbHelper.getTransactionsByAmountDelta(mTransaction.getAmount(), variationAmount, mName, GET_CLUSTER_BY_PLACENAME, startLimit, endLimit, false);
            setClusterPlaceNameOrPosInteger(GET_CLUSTER_BY_PLACENAME);
        }
        if (transactions.size() == 0) {
            if (mTransaction.hasPos()) {
                transactions = mDbHelper.getTransactionsByAmountDelta(mTransaction.getAmount(), variationAmount, mName, GET_CLUSTER_BY_POS, startLimit, endLimit, false);
                setClusterPlaceNameOrPosInteger(GET_CLUSTER_BY_POS);
            }
        }

        return transactions;
    }


    /**
     * For each period from 1 to maxPeriods, takes the first candidate whose month gap to mainTxn
     * equals the cycle's month delta times period. It folds that candidate into the averages and
     * moves to the next period. mOutOfCycle accumulates over all periods, not per period.
     */
    private void prepareCluster(ArrayList<Transaction> transactions, Transaction mainTxn, int maxPeriods, int maxCheck){
        int startIndex = 0;

        for(int period = 1; period <= maxPeriods; period++){
            for (int i = startIndex; i < transactions.size(); i++) {
                Transaction firstTxn = transactions.get(i);
                // Whole days between candidate and mainTxn, divided by period. It is only tested
                // against zero, so a mismatch fewer than period days from mainTxn, such as mainTxn
                // itself, is not counted.
                int days = (int) Math.abs((firstTxn.getTxnDate().getTime() - mainTxn.getTxnDate().getTime()) / DAY_IN_MILLIS);

                days /= period; //also have to make sure that days are also equal to nth period

                ClusterPeriod clusterPeriod = new ClusterPeriod();
                clusterPeriod.startTxn = firstTxn;
                clusterPeriod.endTxn = mainTxn;


                if (!isTxnInCluster(firstTxn, mainTxn, ClusterRecursion.getRecursionDeltaInMonths(this.mCycle) * period)) {
                    if (days != 0) {
                        mOutOfCycle++;
                    }

                    if (mOutOfCycle <= OUT_OF_CYCLE_THRESHOLD) {

                        //continue. this txn could be going to next cycle rather than matching prev cycle
                        continue;
                    } else {

                        //this can be dereferenced to lower cycle, exit this one
                        return;
                    }
                }

                // Weighted mean over mCount + 1 earlier samples, anchor included. Anchor 1000 with
                // a match of 1100 gives (1000 * 1 + 1100) / 2 = 1050; a second match of 1200 gives
                // (1050 * 2 + 1200) / 3 = 1100.
                mClusterAmount = ((mClusterAmount * (mCount + 1)) + firstTxn.getAmount()) / (mCount + 1 + 1);
                // Same weighting in integer arithmetic: days 6 and 9 give (6 + 9) / 2 = 7.
                mDateOfMonth = (mDateOfMonth * (mCount + 1) + firstTxn.getTxnDate().getDate()) / (mCount + 1 + 1);
                mCount++;
                mTxnPeriod.add(clusterPeriod);

                if (mCount >= maxCheck) {
                    return;
                }

                // The next period resumes after this index, so the matched candidate is not tested
                // again against the larger month gap.
                startIndex = i + 1;
                break;
            }
        }
    }

    /**
     * Returns null for a zero amount, for transaction types 15 and 3, when no candidates are
     * found, or when fewer than maxCheck matches were made or too many mismatches were counted.
     * periods bounds both the search window and the number of periods tried.
     */
    public static Cluster getCluster(Context context, Transaction txn, int cycle, double amount, int numOfDays, int periods, int maxCheck) {

        if (txn.getAmount() == 0 || txn.getTxnType() == 15 || txn.getTxnType() == 3) {
            return null;
        }

        Cluster cluster = new Cluster(context, txn, cycle, amount, numOfDays);
        ArrayList<Transaction> transactions = cluster.fetchData(periods, txn.getTxnDate());
        if (transactions.size() == 0) {
            return null;
        }

        cluster.prepareCluster(transactions, txn, periods, maxCheck);

        if (cluster.mCount >= maxCheck && cluster.mOutOfCycle <= OUT_OF_CYCLE_THRESHOLD) {
            cluster.setRecursionTime(cycle);
            cluster.setRecursionType(ClusterRecursion.getRecursionType(cycle));
            return cluster;
        }

        return null;
    }


    /**
     * finds similar transaction for given txn and its category is changed to what is currently being used or created new one
     *
     * @param context         context used for db access
     * @param txn             anchor txn
     * @param cycle           period cycle, eg 31 days
     * @param amount          factor of variation on txn amount
     * @param numOfDays       no of days +- for checking all records
     * @param createStatement if create statements corresponding to recurring txns
     * @param accountId       virtual account for corresponding recurring txns
     * @return the anchor txn, updated with recursion account and category when statements are created
     */
    public static Transaction updateClusterTxns(Context context, Transaction txn, int cycle, double amount, int numOfDays, boolean createStatement, int accountId) {

        Cluster cluster = new Cluster(context, txn, cycle, amount, numOfDays);
        ArrayList<Transaction> transactions = cluster.fetchData(-1, txn.getTxnDate());
        // Using the candidate count for both limits gives every candidate a possible period and
        // never stops early.
        cluster.prepareCluster(transactions, cluster.mTransaction, transactions.size(), transactions.size());
        transactions = cluster.getSortedTransactions();
        Account account = cluster.mDbHelper.getAccountById(accountId, true);

        // Keeps the list non-empty so compareTxns still drops the anchor from the old list.
        if (transactions.size() == 0) {
            transactions.add(txn);
        }
        ArrayList<Transaction> oldTransactions = cluster.mDbHelper.getTransactionsByRecursionAccountUUID(account.getUuid(), false);
        // The diff runs only when the sizes differ.
        if (oldTransactions != null && transactions.size() != oldTransactions.size()) {

            final long txnId = txn.get_id();

            // old txns that are no longer part of the cluster get their recursion cleared
            ArrayList<Transaction> updatedTransactions = compareTxns(transactions, oldTransactions, txnId);
            cluster.mDbHelper.updateTransactionsForRecursion(updatedTransactions, null);
        }

        if (createStatement) {
            cluster.createStmts(transactions, account);
            txn = cluster.updateTransactions(account.getUuid(), transactions, txn);

        }
        WalnutApp.getInstance().sendAppStatsHit(
                "ReminderAddedForRecurringTxn",
                ClusterRecursion.getRecursionType(cycle) + "-" + Util.toCamelCase(txn.getPlaceNameOrPos()),
                (long) txn.getAmount());

        return txn;
    }

    /**
     * Removes from oldTxns, in place, every entry whose id matches a new transaction or txnId, and
     * returns that same list. With an empty tmpSortedTxns nothing is removed, not even txnId.
     */
    public static ArrayList<Transaction> compareTxns(ArrayList<Transaction> tmpSortedTxns, ArrayList<Transaction> oldTxns, long txnId) {

        for (int i = 0; i < tmpSortedTxns.size(); i++) {
            Transaction newTxn = tmpSortedTxns.get(i);
            // Walks backwards so removals do not shift entries still to be visited.
            for (int j = oldTxns.size() - 1; j >= 0; j--) {
                Transaction txn = oldTxns.get(j);
                if (newTxn.get_id() == txn.get_id() || txnId == txn.get_id()) {
                    oldTxns.remove(txn);
                }
            }
        }

        return oldTxns;
    }

    /**
     * Skips index 0, the newest transaction in the descending list. It writes one paid statement
     * per older transaction, oldest first.
     */
    private void createStmts(ArrayList<Transaction> txns, Account account) {
        for (int i = txns.size() - 1; i > 0; i--) {

            Statement statement = new Statement(null, null, null);
            Calendar cal = Calendar.getInstance();
            cal.setTime(txns.get(i).getTxnDate());
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 12, 0, 0); //for making common statements with account
            statement.setStatement(account.getPan(), txns.get(i).getAmount(), cal.getTime(), 7);
            statement.setAccountId(account.get_id());
            statement.setBillType(account.getBillType());
            statement.setTxnUUID(txns.get(i).getUUID());
            statement.setPaid(true);
            mDbHelper.writeStatementToDb(statement);
        }
    }

    private Transaction updateTransactions(String macthCriteria, ArrayList<Transaction> transactions, Transaction txnSms) {

        String category;
        if (transactions.size() > 1) {
            // In the date-descending list this is the second-oldest transaction; with exactly two
            // it is the newest.
            Transaction trans = transactions.get(transactions.size() - 2);
            category = trans.getTxnCategories();
        } else {
            category = mContext.getString(R.string.txn_category_others);
        }
        mDbHelper.setRecursionFlag(macthCriteria, 2);
        mDbHelper.updateTransactionCategory(category, txnSms.get_id());
        txnSms.setRecursionAccountUUID(macthCriteria);
        txnSms.setTxnCategories(category);
        return txnSms;
    }


    /**
     * matches days,number of days to add,amount
     *
     * @param txn1        txn to check
     * @param txn2        txn it is compared against
     * @param numOfMonths expected month difference between the two txns
     * @return true if month, date of month and amount all match
     */
    private boolean isTxnInCluster(Transaction txn1, Transaction txn2, int numOfMonths) {

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(txn1.getTxnDate().getTime());

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(txn2.getTxnDate().getTime());

        boolean month = false;

        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {

            if ((cal2.get(Calendar.MONTH) - cal1.get(Calendar.MONTH)) == numOfMonths) {
                month = true;
            }

        } else if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)
                && (Math.abs(cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR)) * 12) + cal2.get(Calendar.MONTH) - cal1.get(Calendar.MONTH) == numOfMonths) {
            month = true;
        }

        // Average day 6 with 2 variation days accepts days 4 to 8; there is no wrap across month
        // ends.
        boolean date = (mDateOfMonth <= (cal1.get(Calendar.DATE) + mVariationDays) && mDateOfMonth >= (cal1.get(Calendar.DATE) - mVariationDays));

        double amount1 = txn1.getAmount();
        // Below MIN_AMOUNT_TO_TRACK the amount must equal the rounded-up average, so 499.5 needs
        // exactly 500. Otherwise the range is floor(avg - VARIATION_AMOUNT) to ceil(avg +
        // VARIATION_AMOUNT): average 1050 with 100 allows 950 to 1150.
        boolean amount = (mClusterAmount < MIN_AMOUNT_TO_TRACK) ? (amount1 == Math.ceil(mClusterAmount)) : (amount1 <= Math.ceil(mClusterAmount + VARIATION_AMOUNT) && amount1 >= Math.floor(mClusterAmount - VARIATION_AMOUNT));
        return (amount && date && month);
    }

    /**
     * Runs the scan off the main thread. callBack is invoked on the main thread when it finishes
     * and must not be null.
     */
    public static void checkTxnsForRecursion(DBHelper dbHelper, Activity activity, ClustersCreatedListener callBack) {

        new CheckTxnsForRecursion(dbHelper, activity, callBack).execute();
    }

    private static class CheckTxnsForRecursion extends AsyncTask<Void, Void, Void> {

        private Activity mActivity;
        private DBHelper mDBHelper;
        private ClustersCreatedListener mClusterCreatedListener;

        CheckTxnsForRecursion(DBHelper dbHelper, Activity activity, ClustersCreatedListener callBack) {

            this.mActivity = activity;
            this.mDBHelper = dbHelper;
            this.mClusterCreatedListener = callBack;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Calendar startCal = Calendar.getInstance();
            startCal.add(Calendar.MONTH, -1);

            Calendar endCal = Calendar.getInstance();

            // Transactions from one month ago until now. Each entry is cast to Transaction, so the
            // query must return only Transaction instances.
            ArrayList<ShortSms> shortSms = mDBHelper.getTransactions(null, null, null, startCal.getTime(), endCal.getTime(), false);

            for (int i = 0; i < shortSms.size(); i++) {

                Transaction txn = (Transaction) shortSms.get(i);
                if (txn.getTxnType() == 7) {
                    continue;
                }

                // Same threshold value as MIN_AMOUNT_TO_TRACK.
                if (txn.getAmount() < 500) {
                    continue;
                }

                if (txn.getRecursionAccountUUID() != null) {
                    continue;
                }

                for (int j = 0; j < ClusterRecursion.RECURSION_TIME.length; j++) {

                    // CLUSTER_MAX_CHECK is passed as the look-back periods and CLUSTER_MIN_CHECK
                    // as the required match count: look back two cycles, stop at one match.
                    Cluster cluster = Cluster.getCluster(mActivity, txn, ClusterRecursion.RECURSION_TIME[j], Cluster.CLUSTER_AMOUNT_VARIATION_FACTOR,
                            ClusterRecursion.getRecursionDeltaByType(ClusterRecursion.RECURSION_TIME[j]),
                            Cluster.CLUSTER_MAX_CHECK,
                            Cluster.CLUSTER_MIN_CHECK);

                    if (cluster != null) {


                        ArrayList<Transaction> clusterList = cluster.getSortedTransactions();

                        // Last entry is the oldest transaction of the cluster.
                        String uuid = clusterList.get(clusterList.size() - 1).getRecursionAccountUUID();

                        // -1 means no account exists for this uuid yet
                        if (mDBHelper.getRecursionFlag(uuid) == -1) {

                            String virtualAccountUUID = Util.createRecurringUserCreatedAccount(txn.getPlaceNameOrPos(), cluster.getClusterAmount(), cluster.getRecursionTime(), mActivity, txn.getTxnDate());

                            cluster.setRecursionAccountUUID(virtualAccountUUID);

                            mDBHelper.updateTransactionsForRecursion(clusterList, cluster.getRecursionAccountUUID());
                            break;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mClusterCreatedListener.clustersCreated();
        }
    }

    public static class ClusterRecursion {

        /**
         * Order matters: the background scan tries these shortest first and stops at the first
         * cycle that creates an account.
         */
        public static final int[] RECURSION_TIME = {31, 93, 366};


        /**
         * Unknown cycles map to 0, which makes isTxnInCluster require the same calendar month.
         */
        public static int getRecursionDeltaInMonths(int cycles) {

            int type;
            switch (cycles) {
                case 31:
                    // monthly case, txns 1 month apart
                    type = 1;
                    break;
                case 93:
                    // quarterly case, txns 3 months apart
                    type = 3;
                    break;
                case 366:
                    // yearly case, txns 12 months apart
                    type = 12;
                    break;
                default:
                    type = 0;
            }

            return type;
        }

        // Depending on the parameter returns number of days to check for
        // when searching for similar transaction to check for recurrence
        public static int getRecursionDeltaByType(int cycles) {

            int type;
            switch (cycles) {
                case 31:
                    // monthly case, check for 2 days forward and backward
                    type = 2;
                    break;
                case 93:
                    // quarterly case, check for 3 days forward and backward
                    type = 3;
                    break;
                case 366:
                    // yearly case, check for 3 days forward and backward
                    type = 3;
                    break;
                default:
                    type = 0;
            }

            return type;
        }

        // Depending on the parameter returns number of days to check for
        // when searching for similar transaction to check for recurrence
        public static int getRecursionDeltaByAccountEndDate(int statementType) {

            int type;
            switch (statementType) {

                case 1:
                    // check for 2 days forward and backward
                    type = 2;
                    break;
                case 2:
                    // check for 3 days forward and backward
                    type = 3;
                    break;
                case 4:
                    // check for 3 days forward and backward
                    type = 3;
                    break;
                default:
                    type = 0;
            }

            return type;
        }

        /**
         * Unknown cycles return null.
         */
        public static String getRecursionType(int cycles) {

            String type = null;
            switch (cycles) {
                case 31:
                    // monthly case
                    type = "Monthly";
                    break;
                case 93:
                    // quarterly case
                    type = "Quarterly";
                    break;
                case 366:
                    // yearly case
                    type = "Yearly";
                    break;
            }

            return type;
        }

        public static String getRecursionTypeForNotification(int cycles) {

            String type = null;
            switch (cycles) {
                case 31:
                    // monthly case
                    type = "month";
                    break;
                case 93:
                    // quarterly case
                    type = "quarter";
                    break;
                case 366:
                    // yearly case
                    type = "year";
                    break;
            }

            return type;
        }
    }
}
