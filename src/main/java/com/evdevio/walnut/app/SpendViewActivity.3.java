package com.evdevio.walnut.app;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.CalendarView;
import com.google.android.gms.appindexing.Action;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows spending for one account in a pager, with a right-side drawer that holds start and end
 * date pickers to filter the data.
 */
public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {
    private static final String TAG = SpendViewActivity.class.getSimpleName();

    private static final Uri BASE_APP_URI = Uri.parse("android-app://com.evdevio.walnut.app/walnut/account/accountUUID/");

    private WalnutApp mWalnutApp;
    private SharedPreferences mSp;

    /**
     * Reference time in millis. Month selection reads its month, and reset rebuilds the filter
     * dates around it.
     */
    private long mStartPoint;

    private Account mAccount;

    private boolean mIsDateFiltersOn;

    private boolean mToDataResetFlag;

    private ReadDBTask mReadDbTask;
    private DBHelper mDbHelper;
    private ArrayList<ShortSms> mTxnList;

    private String mAppIndexTitle;

    private RelativeLayout endDateContainer;
    private RelativeLayout startDateContainer;
    private CalendarView mSDCalendarView;
    private CalendarView mEDCalendarView;
    private String datePattern;
    private String displayDatePattern;

    private SimpleDateFormat mDisplayDateFormat;

    private SimpleDateFormat mDateformat;
    private Calendar mSDcalendar;
    private Calendar mEDcalendar;
    private int mYear;
    private int mMonthOfYear;
    private int mDayOfMonth;

    private ImageView startDatePrev;
    private ImageView startDateNext;
    private ImageView endDateNext;
    private ImageView endDatePrev;

    /**
     * Selection mode used by reset: day, else week, else month.
     */
    private boolean mDaySelection;
    private boolean mWeekSelection;
    private boolean mMonthSelection;

    private int mFilterType;


    private int[] mAccountIds;

    private DrawerLayout mDrawerLayout;
    private MenuItem mReportReviewMi;
    private View mSliderLeftView;
    private ViewPager mSpendPager;
    private View mToolbarShadow;
    private View mTopView;
    private ArrayList<View> mViews;
    View.OnClickListener mStartDateArrowClickListener;
    View.OnClickListener mEndDateArrowClickListener;

    @Override
    public void onNewDataAvailable(ArrayList<Account> accounts) {
        Log.i(TAG, "******** onNewDataAvailable -----------");
        // Replaces mAccount with the fresh instance that has the same id. Types 11, 12 and 13
        // match on id alone; other types also need the same type and name. The old cycle-month map
        // is carried over to the new instance. mAccount must be non-null here.
        for (Account acc : mWalnutApp.getAccounts()) {

            if (mAccount.get_id() == acc.get_id()) {
                if (acc.getType() == 13 ||
                    acc.getType() == 12 ||
                    acc.getType() == 11) {
                    acc.setCycleMonthMap(mAccount.getCycleMonthMap());
                    mAccount = acc;

                } else if (mAccount.getType() == acc.getType() &&
                  TextUtils.equals(acc.getName(), mAccount.getName())) {
                    acc.setCycleMonthMap(mAccount.getCycleMonthMap());
                    mAccount = acc;
                }
            }
        }

        setupAccount(false);

        // For type 3, a bill cycle day stored under the key name-pan overrides the account's own;
        // -1 means none is stored.
        if (mAccount.getType() == 3) {
            String billDayKey;
            int billDatePref;
            SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(this);
            billDayKey = mAccount.getName() + "-" + mAccount.getPan();
            billDatePref = mSp.getInt(billDayKey, -1);
            if (billDatePref != -1) {
                mAccount.setBillCycleDay(billDatePref);
            }
        }
        if(!mSp.getBoolean("tip_accountSettings", false)) {
            mSp.edit().putBoolean("tip_accountSettings", false).apply();
        }
        // Reads only after the account and its bill day are settled, since readData uses mAccount.
        readData();
    }

    private void readData() {
        // An applied date filter wins over month selection. The month helpers widen the range to
        // whole months, so a filter of 10 Mar to 20 Apr reads from the start of March to the end
        // of April.
        if (mIsDateFiltersOn) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(mSDcalendar.getTimeInMillis());
            Log.i(TAG, "START onDate-->>" + start.getTime());
            Util.DateTimeUtil.setTimeToBeginningOfMonth(start);

            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(mEDcalendar.getTimeInMillis());
            Log.i(TAG, "END onDate-->>" + end.getTime());
            Util.DateTimeUtil.setTimeToEndOfMonth(end);

            mReadDbTask = new ReadDBTask(this, start.getTime(), end.getTime());
        } else if (mMonthSelection) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(mStartPoint);
            Util.DateTimeUtil.setTimeToBeginningOfMonth(start);

            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(mStartPoint);
            Util.DateTimeUtil.setTimeToEndOfMonth(end);

            mReadDbTask = new ReadDBTask(this, start.getTime(), end.getTime());
        } else {
            // With no filter and no month selection, the task gets no date bounds.
            mReadDbTask = new ReadDBTask(this);
        }

        ArrayList<ShortSms> statements = null;
        // Statements are read only for accounts whose type is not 0, and only when ids are set.
        // Otherwise setupBillMenuItem receives null.
        if (mAccount != null && mAccount.getType() != 0 && mAccountIds != null) {
            statements = mDbHelper.getStatements(mAccountIds, null, null, null, true);
        }

        setupBillMenuItem(statements);

        // Runs on the thread pool executor, so it is not queued behind other AsyncTasks on the
        // default serial executor.
        mReadDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
          mAccountIds);
    }


    /**
     * Shows at most one tip per call, and the account settings tip comes before the export tip.
     * Nothing is shown once the activity is finishing.
     */
    private void showNextToolTip() {
        if (isFinishing()) return;
        if(!mSp.getBoolean("tip_accountSettings", false) && settingTipVisibilityFlag()) {
            showAccountSettingsTip();
        }else if(!mSp.getBoolean("tip_exportSettings", false) && exportTipVisibilityFlag()){
            showAccountExportTip();
        }
    }

    private void setUpFilterView() {
        if (1 == mFilterType || 2 == mFilterType
          || 4 == mFilterType) {
            // No date filter for these views: keep the drawer locked closed
            if (null != mReportReviewMi) {
                mReportReviewMi.setVisible(false);
            }
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDateformat = new SimpleDateFormat(datePattern);
            mDisplayDateFormat = new SimpleDateFormat(displayDatePattern);
            final TextView startDateTV = (TextView) mSliderLeftView.findViewById(R.id.start_date);
            final TextView EndDateTV = (TextView) mSliderLeftView.findViewById(R.id.end_date);

            startDatePrev = (ImageView) mSliderLeftView.findViewById(R.id.start_date_prev);
            startDateNext = (ImageView) mSliderLeftView.findViewById(R.id.start_date_next);

            startDatePrev.setTag(0);
            startDateNext.setTag(1);
            startDatePrev.setOnClickListener(mStartDateArrowClickListener);
            startDateNext.setOnClickListener(mStartDateArrowClickListener);

            endDatePrev = (ImageView) mSliderLeftView.findViewById(R.id.end_date_prev);
            endDateNext = (ImageView) mSliderLeftView.findViewById(R.id.end_date_next);

            endDatePrev.setTag(0);
            endDateNext.setTag(1);
            endDatePrev.setOnClickListener(mEndDateArrowClickListener);
            endDateNext.setOnClickListener(mEndDateArrowClickListener);

            Button reviewBtn = (Button) mSliderLeftView.findViewById(R.id.review_btn);
            Button exportBtn = (Button) mSliderLeftView.findViewById(R.id.export_btn);
            final ImageView resetBtn = (ImageView) mSliderLeftView.findViewById(R.id.reset_btn);


            final View startNavigator = mSliderLeftView.findViewById(R.id.start_date_navi);
            final View endNavigator = mSliderLeftView.findViewById(R.id.end_date_navi);

            final RelativeLayout SDCalendarViewContainer = (RelativeLayout) mSliderLeftView.findViewById(R.id.calendar_view_container);
            final RelativeLayout EDCalendarViewContainer = (RelativeLayout) mSliderLeftView.findViewById(R.id.end_date_calendar_view_container);

            mSDCalendarView = (CalendarView) mSliderLeftView.findViewById(R.id.calendar_view);
            mEDCalendarView = (CalendarView) mSliderLeftView.findViewById(R.id.end_date_calendar_view);

            startDateContainer = (RelativeLayout) mSliderLeftView.findViewById(R.id.start_date_container);
            endDateContainer = (RelativeLayout) mSliderLeftView.findViewById(R.id.end_date_container);
            // The filter controls are wired only when there is at least one transaction. A null or
            // empty list hides the review item and locks the drawer closed.
            if (mTxnList != null && mTxnList.size() > 0) {

                if (null != mReportReviewMi) {
                    mReportReviewMi.setVisible(true);
                }

                long min;
                // The last entry is taken as the oldest, so mTxnList is expected newest first.
                // That entry must be a Transaction or the cast fails.
                Transaction startobj = (Transaction) mTxnList.get(mTxnList.size() - 1);

                Calendar minDate = Calendar.getInstance();
                minDate.setTime(startobj.getTxnDate());
                Util.DateTimeUtil.setTimeToBeginningOfMonth(minDate);

                Calendar maxDate = Calendar.getInstance();
                Util.DateTimeUtil.setTimeToEndOfMonth(maxDate);

                // The lower bound is the earlier of the current start date and the start of the
                // oldest transaction's month. A start date set before that month therefore stays
                // selectable.
                if (mSDcalendar.before(minDate)) {
                    min = mSDcalendar.getTimeInMillis();
                } else {
                    min = minDate.getTimeInMillis();
                }

                minDate = Calendar.getInstance();
                minDate.setTimeInMillis(min);
                Util.DateTimeUtil.setTimeToBeginningOfDay(minDate);

                mSDCalendarView.setMinDate(minDate.getTimeInMillis());
                mEDCalendarView.setMinDate(minDate.getTimeInMillis());

                long l;

                // The upper bound is the later of the current end date and the end of the current
                // month. Both pickers share these bounds.
                if (mEDcalendar.after(maxDate)) {
                    l = mEDcalendar.getTimeInMillis();
                } else {
                    l = maxDate.getTimeInMillis();
                }

                maxDate = Calendar.getInstance();
                maxDate.setTimeInMillis(l);
                Util.DateTimeUtil.setTimeToEndofDay(maxDate);

                mSDCalendarView.setMaxDate(maxDate.getTimeInMillis());

                mEDCalendarView.setMaxDate(maxDate.getTimeInMillis());

                Log.i(TAG, "MINDATE -" + minDate.getTime());
                Log.i(TAG, "MAXDATE -" + maxDate.getTime());

                Log.i(TAG, "start date -" + mSDcalendar.getTime());
                Log.i(TAG, "end date -" + mEDcalendar.getTime());

                startDateTV.setText(getDisplayDate(mSDcalendar));
                // The start calendar container is shown while its date is set and hidden again
                // afterwards, so the picker begins collapsed.
                SDCalendarViewContainer.setVisibility(View.VISIBLE);

                mSDCalendarView.setDate(mSDcalendar.getTimeInMillis(), false, true);
                SDCalendarViewContainer.setVisibility(View.GONE);

                EndDateTV.setText(getDisplayDate(mEDcalendar));
                mEDCalendarView.setDate(mEDcalendar.getTimeInMillis(), false, true);

                setupStartDateIndicator();
                setupEndDateIndicator();
                // The two pickers exclude each other: opening one closes the other. The container
                // tag records whether a tap opened this picker, and the date change listeners read
                // it.
                final View.OnClickListener mSDCalendarClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (EDCalendarViewContainer.getVisibility() == View.VISIBLE) {
                            EDCalendarViewContainer.setVisibility(View.GONE);
                            endNavigator.setVisibility(View.GONE);
                        }

                        if (SDCalendarViewContainer.getVisibility() == View.GONE) {
                            startDateContainer.setTag(true);
                            SDCalendarViewContainer.setVisibility(View.VISIBLE);
                            startNavigator.setVisibility(View.VISIBLE);
                        } else {
                            startDateContainer.setTag(false);
                            SDCalendarViewContainer.setVisibility(View.GONE);
                            startNavigator.setVisibility(View.GONE);
                        }
                    }
                };

                final View.OnClickListener mEDCalendarClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (SDCalendarViewContainer.getVisibility() == View.VISIBLE) {
                            SDCalendarViewContainer.setVisibility(View.GONE);
                            startNavigator.setVisibility(View.GONE);
                        }

                        if (EDCalendarViewContainer.getVisibility() == View.GONE) {
                            endDateContainer.setTag(true);
                            EDCalendarViewContainer.setVisibility(View.VISIBLE);
                            endNavigator.setVisibility(View.VISIBLE);
                        } else {
                            endDateContainer.setTag(false);
                            EDCalendarViewContainer.setVisibility(View.GONE);
                            endNavigator.setVisibility(View.GONE);
                        }
                    }
                };

                exportBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With nothing to export, show a toast and leave the drawer open.
                        if (getexportTransactionCount() == 0) {

                            Toast.makeText(SpendViewActivity.this,
                              SpendViewActivity.this.getString(R.string.export_zero_transactions),
                              Toast.LENGTH_LONG).show();
                        } else {
                            enableBackup();
                            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                            }
                        }
                    }
                });


                reviewBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mToDataResetFlag marks that a filter was applied, and the reset button
                        // checks it before restoring anything. Pages are cleared and the adapter
                        // notified before reading, so the pager does not keep pages from the
                        // previous range.
                        mIsDateFiltersOn = true;
                        mToDataResetFlag = true;
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                        mViews.clear();
                        mSpendPager.getAdapter().notifyDataSetChanged();
                        mTopView.setTranslationY(0.0f);
                        mToolbarShadow.animate().alpha(0.0f);
                        readData();
                    }
                });

                resetBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reset changes the data only after a filter was applied. It rebuilds both
                        // calendars around mStartPoint for the current selection mode, with month
                        // as the fallback, then reads again with the filter off.
                        if (mToDataResetFlag) {
                            mSDcalendar.setTime(new Date(mStartPoint));
                            mEDcalendar.setTime(new Date(mStartPoint));
                            if (mDaySelection) {
                                Util.DateTimeUtil.setTimeToBeginningOfDay(mSDcalendar);
                                Util.DateTimeUtil.setTimeToEndofDay(mEDcalendar);
                            } else if (mWeekSelection) {
                                Util.DateTimeUtil.setTimeToBeginningOfWeek(mSDcalendar);
                                Util.DateTimeUtil.setTimeToEndOfWeek(mEDcalendar);
                            } else {
                                Util.DateTimeUtil.setTimeToBeginningOfMonth(mSDcalendar);
                                Util.DateTimeUtil.setTimeToEndOfMonth(mEDcalendar);
                            }
                            mToDataResetFlag = false;
                            mIsDateFiltersOn = false;
                            mViews.clear();
                            mSpendPager.getAdapter().notifyDataSetChanged();
                            readData();
                            setupAccount(false);
                        }
                        if (EDCalendarViewContainer.getVisibility() == View.VISIBLE) {
                            EDCalendarViewContainer.setVisibility(View.GONE);
                        }
                        if (SDCalendarViewContainer.getVisibility() == View.VISIBLE) {
                            SDCalendarViewContainer.setVisibility(View.GONE);
                        }
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    }
                });


                final CalendarView.OnDateChangeListener mEndDateChangeListener = new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
                        mYear = year;
                        mMonthOfYear = monthOfYear;
                        mDayOfMonth = dayOfMonth;
                        Calendar c = Calendar.getInstance();
                        c.set(mYear, mMonthOfYear, mDayOfMonth);

                        //Compare dates
                        int compare = c.compareTo(mSDcalendar);
                        // c keeps the current time of day, not midnight. So when mSDcalendar sits
                        // at the start of its day, picking that same day still compares greater.
                        // For example, a start of 5 Mar 00:00 and a pick of 5 Mar made at 14:30
                        // gives 5 Mar 14:30, which is accepted.
                        if (compare > 0) {
                            //set value
                            mEDcalendar.setTimeInMillis(c.getTimeInMillis());
                            Util.DateTimeUtil.setTimeToEndofDay(mEDcalendar);
                            // The label uses US month names, while the initial label comes from
                            // getDisplayDate.
                            EndDateTV.setText(String.valueOf(mDayOfMonth) + " " +
                              c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " +
                              String.valueOf(mYear));
                            setupEndDateIndicator();
                        } else {
                            //Toast, "End date must be greater than start date"
                            view.setDate(view.getDate());
                            Toast.makeText(SpendViewActivity.this, "End date must be greater than start date", Toast.LENGTH_LONG).show();
                        }
                        // A false tag means the date was moved by the month arrows in
                        // updateFilterDate, and then the picker stays open. Any other change
                        // collapses the picker if a tap opened it. The tag goes back to true for
                        // the next change.
                        boolean isShown = true;
                        if (view.getTag() != null) {
                            isShown = (Boolean) view.getTag();
                        }

                        if (endDateContainer.getTag() != null) {
                            boolean isVisible = (Boolean) endDateContainer.getTag();
                            if (isVisible) {
                                if (isShown) {
                                    mEDCalendarClickListener.onClick(null);
                                }
                            }
                        }
                        view.setTag(true);
                    }
                };


                final CalendarView.OnDateChangeListener mStartDateChangeListener = new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
                        mYear = year;
                        mMonthOfYear = monthOfYear;
                        mDayOfMonth = dayOfMonth;

                        Calendar c = Calendar.getInstance();
                        c.set(mYear, mMonthOfYear, mDayOfMonth);

                        //Compare dates
                        int compare = c.compareTo(mEDcalendar);
                        // Same effect as the end-date check: c carries the current time of day, so
                        // the end date's own day passes when mEDcalendar sits at the end of that
                        // day.
                        if (compare < 0) {
                            //set value
                            mSDcalendar.setTimeInMillis(c.getTimeInMillis());
                            Util.DateTimeUtil.setTimeToBeginningOfDay(mSDcalendar);
                            startDateTV.setText(String.valueOf(mDayOfMonth) + " " +
                              c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " +
                              String.valueOf(mYear));

                            setupStartDateIndicator();
                        } else {
                            //Toast, Start date must be less than end date
                            view.setDate(view.getDate());
                            Toast.makeText(SpendViewActivity.this, "Start date must be less than end date", Toast.LENGTH_LONG).show();
                        }
                        // Same rule as the end picker: changes driven by the arrows leave the
                        // start picker open.
                        boolean isShown = true;
                        if (view.getTag() != null) {
                            isShown = (Boolean) view.getTag();
                        }

                        if (startDateContainer.getTag() != null) {
                            boolean isVisible = (Boolean) startDateContainer.getTag();
                            if (isVisible) {
                                if (isShown) {
                                    mSDCalendarClickListener.onClick(null);
                                }
                            }
                        }
                        view.setTag(true);
                    }
                };


                startDateContainer.setOnClickListener(mSDCalendarClickListener);
                mSDCalendarView.setOnDateChangeListener(mStartDateChangeListener);

                endDateContainer.setOnClickListener(mEDCalendarClickListener);
                mEDCalendarView.setOnDateChangeListener(mEndDateChangeListener);
            } else {
                if (null != mReportReviewMi) {
                    mReportReviewMi.setVisible(false);
                }
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }


    /**
     * Steps the given calendar one month back (tag 0) or forward (tag 1), matching the tags set on
     * the prev and next arrows. The step is skipped when hasPrev or hasNext rules it out against
     * the view's min or max date. Any other tag does nothing.
     */
    private void updateFilterDate(int tag, CalendarView calendarView, long currDate) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(currDate);
        if (tag == 0) {
            if (hasPrev(currentDate.getTimeInMillis(), calendarView.getMinDate())) {
                currentDate.add(Calendar.MONTH, -1);
                // Clearing the tag before setDate tells the date change listener that this move
                // came from an arrow, so it does not collapse the open picker.
                calendarView.setTag(false);
                calendarView.setDate(currentDate.getTimeInMillis(), true, true);
            }
        }
        if (tag == 1) {
            if (hasNext(currentDate.getTimeInMillis(), calendarView.getMaxDate())) {
                currentDate.add(Calendar.MONTH, 1);
                calendarView.setTag(false);
                calendarView.setDate(currentDate.getTimeInMillis(), true, true);
            }
        }
    }



    /**
     * Deep link for app indexing: the account UUID is appended as one path segment under
     * BASE_APP_URI. Needs mAccount to be set.
     */
    private Action getAppIndexAction() {
        Uri APP_URI = BASE_APP_URI.buildUpon().appendPath(
          String.valueOf(mAccount.getUuid())).build();
        return Action.newAction(
          "http://schema.org/ViewAction",
          mAppIndexTitle,
          APP_URI
        );
    }
}
