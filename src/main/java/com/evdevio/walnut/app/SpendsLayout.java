/*
 * Builds and runs the spends tab of the main screen. The tab has a scrolling body with recent
 * transactions, upcoming bills and events, insight cards, promotion cards and a
 * location-permission card. Above it sits a pager of spend charts: a cumulative daily line against
 * an average, a 7-day or 30-day view, and a six-month bar chart. The public constructor inflates
 * the body and wires its listeners, and getTopView builds the chart pages. onNewDataAvailable
 * starts a FetchTask that loads data off the main thread, publishes transactions early so the
 * lists and graphs redraw, then fills the reminder list. mDataFlag lets that task and
 * notifyDataSetChanged agree on which of them creates or refreshes the reminder adapter, and a
 * private constructor lets getNotificationView reuse the average-day chart without any body views.
 */
package com.evdevio.walnut.app;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evdevio.walnut.app.adapters.InsightsCarousalAdapter;
import com.evdevio.walnut.app.adapters.ReminderAdapter;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.adapters.TxnAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PaymentUtil;
import com.evdevio.walnut.app.components.Promotion;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.views.CarousalStream;
import com.evdevio.walnut.app.views.GraphValueAmountFormatter;
import com.evdevio.walnut.app.views.Info;
import com.evdevio.walnut.app.views.InkPageIndicator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartLongPressedListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Implements the bottom-bar callbacks (onShow, onHide, resetScrollview) so the host activity can
 * switch this tab in and out; the host must also forward onActivityResult, the permission result
 * listener and onDestroy for the flows below to finish.
 */
public class SpendsLayout implements MainActivity.BottomBarLayouts {
	private static final String TAG = SpendsLayout.class.getSimpleName();
	/**
	 * Milliseconds a chart waits after its first layout before it animates, used only while no top
	 * chart has animated yet; once mIsTopSpendAnimated is true, later redraws animate with no
	 * delay.
	 */
	private static int START_ANIMATION_DELAY = 500 ;
	/**
	 * Category codes passed to addDummyData to choose which dummy-data resource array fills the
	 * bars when there are no transactions; anything other than month or 30-day falls through to
	 * the 7-day array.
	 */
	private static int MONTH_BAR = 1;
	private static int WEEK_BAR = 2;
	private static int DAYS_30BAR = 3;

	/**
	 * Aspect ratio of an insight card. setupInsightsCarousal computes height = width * 563 / 1000
	 * in integer math, so a 1080 px wide screen at 0.75 coverage gives width 810 and height 456.
	 */
	public static int assumedWidth = 1000;
	public static int assumedHeight = 563;

	/**
	 * Bar charts shown in the top pager: the month chart is page 2, and the 30-day chart shares
	 * the day page with the 7-day line chart, swapped in by setupDaySpendGraph.
	 */
	public BarChart mMonthSpendChart,mWeekSpendChart,m30DaySpendChart;

	/**
	 * mNowCal is the start of today; mStartCal is the focused month, mEndCal one month later and
	 * mPrevCal one month earlier. All four are set by adjustCalendar and read by
	 * FetchTask.doInBackground to decide which statements become reminders.
	 */
	public Calendar mNowCal,mStartCal, mEndCal, mPrevCal;
	private View mRootView;

	private WalnutActivity mActivity;
	private Context mContext;
	private DBHelper mDBHelper;
	private NumberFormat nf;
	private SharedPreferences sp;
	private Typeface mTf;
	private InputMethodManager mInputMethodManager;
	private ArrayAdapter<String> mMonthAdapter,mAverageAdapter;
	private ArrayList<String> mMonths, mAverages;
	private FrameLayout mDayChartContainer;
	private View mMonthSelectorContainer,mDayContainer;
	private Spinner mMonthSelector,mAverageSelector,mDaySelector;
	private LinearLayout mNoReminderEmptyState;
	private TextView mTvBillsTotal , mNoPendingBillsTV ,  mDate, mDayDate,mDayAmount;
	private LinearLayout mBillsLayout;
	private LinearListView mReminderListView;
	private ReminderAdapter mReminderAdapter;
	private CardView mTransactionLayoutCV, mRemainingTxnLayoutCV;
	private LinearLayout mTxnLayout, mRemainingTxnLayout;
	/**
	 * mTxnList holds up to three newest transactions for the first card and mRemainingTxnList the
	 * rest of the 13 fetched. mReminderList is the same list object the ReminderAdapter shows, so
	 * code mutates it in place and then notifies the adapter.
	 */
	private ArrayList<ShortSms> mTxnList, mRemainingTxnList,mReminderList;
	private TxnAdapter mTxnAdapter,mRemainingTxnAdapter;
	private CardView mNoLocationPermCard;
	private CarousalStream mInsightsCarousal ;
	private ValueFormatter mCustomFormatter;
	private GraphValueAmountFormatter mGraphValueFormatter;
	private View mSpendsLayoutToolbarView;
	private TextView mAvgSpendChartAmount,mBudget,mDelta;
	private ImageView mDeltaIcon;
	private CardView mPromotionContainer,mATMFeaturePromotionContainer;
	private LinearLayout mPromotionView;
	private FrameLayout mATMPromotionView;
	private TextView mDateTv;
	private View mShadow;
	private ViewPager mGraphPager;
	private InkPageIndicator mGraphIndicator;
	private ArrayList<View> mGraphs ;
	private SimplePagerAdapter mGraphAdapter;
    /**
     * Non-null while an event dialog is open; the reminder click listener opens a new one only
     * when this is null, and the dismiss listener clears it.
     */
    private Dialog mEventDialog;
	public LineChart mAvgDaySpendChart,m7DaySpendChart;
	private Calendar mCurrentlySelectedDay, mCurrentlySelectedMonth, mFirstTxnDate;
	private NestedScrollView mNestedScrollView;
	/**
	 * Hand-off state between FetchTask and notifyDataSetChanged: -1 means nothing has run yet, 1
	 * means a fetch started after a refresh, 2 means that fetch finished first, 3 means
	 * notifyDataSetChanged ran first, and 0 means settled. Whichever side finishes second builds
	 * or refreshes the reminder adapter. For example, from 0 onNewDataAvailable sets 1; if the
	 * fetch ends first it sets 2, and the next notifyDataSetChanged refreshes the adapter and
	 * returns to 0.
	 */
	private int mDataFlag = -1;
	private ImageView mNoTxnEmptyStateImage;
	private Info mNoSpendInfo;
	/**
	 * Cached transaction count read by every graph setup to choose dummy or real data;
	 * redrawGraphs refreshes it before redrawing and the notification constructor reads it once.
	 */
	private long mTxnCount;

	private AlertDialog mDialog;
	private EditText mAmountET;
	private Transaction mTransaction;
	/**
	 * True after the user picks an existing transaction in the bill-amount dialog, until they edit
	 * the amount; onLinkTxnDoneClick then links that transaction instead of creating one.
	 */
	private boolean mIsLinkedToTransaction = false;
	/**
	 * mUndoTxnBoolean tells the snackbar undo whether it may delete the statement's linked
	 * transaction (true only when onLinkTxnDoneClick just created one); mFreshPaidStmt marks a
	 * type 7 bill that had amount 0, so undo resets its amount to 0.
	 */
	private Boolean mUndoTxnBoolean = true, mFreshPaidStmt = false;
	/**
	 * isNotificationView suppresses the first-click toast in the notification copy;
	 * mLaunchMapATMActivity blocks a second map launch until request 4492 returns through
	 * onActivityResult.
	 */
	private boolean isNotificationView = false, mLaunchMapATMActivity = true;
	/**
	 * Non-null while a fetch is running, so onNewDataAvailable never starts a second one;
	 * onPostExecute clears it first so a later call can start a new fetch.
	 */
	private FetchTask mFetchTask = null;

	/**
	 * Opens the detail screen of the tapped transaction, found by position in whichever
	 * transaction list fired; both transaction cards share this listener.
	 */
	private LinearListView.OnItemClickListener mTxnClickListener = new LinearListView.OnItemClickListener() {

		public void onItemClick(LinearListView l, View v, int position, long id) {
			Transaction txn = (Transaction) l.getAdapter().getItem(position);
			Intent intent = new Intent(mActivity, ShowTxnActivity.class);
			intent.putExtra("StaTxnId", txn.get_id());
			mActivity.startActivityForResult(intent, 4449);
		}
	};

	/**
	 * Statements open the bill review screen through showBillDetails. Events open a dialog only
	 * when no event dialog is already open, and the dismiss listener clears the reference so the
	 * next tap can open one again.
	 */
	private LinearListView.OnItemClickListener mReminderClickListener = new LinearListView.OnItemClickListener() {

		public void onItemClick(LinearListView l, View v, int position,	long id) {

			if(l.getAdapter().getItem(position) instanceof Statement){
				Statement stmt = (Statement) l.getAdapter().getItem(position);
				showBillDetails(stmt);
			}else if(l.getAdapter().getItem(position) instanceof Event){
				Event event = (Event) l.getAdapter().getItem(position);

				if(mEventDialog == null && event != null) {
					mEventDialog = Event.showEventDialog(mContext, event, mCopyToClipBoard);
					mEventDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							mEventDialog = null;
						}
					});
				}
			}
		}
	};

	/**
	 * The view's tag is the row holder set by ReminderAdapter, from which the statement comes;
	 * only unpaid type 3 statements react. If phone verification is still required, the
	 * verify-dialog preference is reset so the host's OTP flow shows it, otherwise card payment
	 * starts when enabled or a toast explains it is off.
	 */
	private View.OnClickListener mPayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v != null){
				ReminderAdapter.StmtHolder holder = (ReminderAdapter.StmtHolder) v.getTag();
				Statement paidStmt = holder.sms;

				if(!paidStmt.isPaid() && paidStmt.getStmtType() == 3){
					if(Otp.isVerificationRequired(mActivity)){
						sp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();
						((MainActivity)mActivity).verifyOTP(false);
					}else{
						if(WalnutApp.getInstance().isCardPaymentEnabled()) {
							PaymentUtil.initiateWalnutCreditCardPayment(mActivity, paidStmt, TAG);
						} else{
							Toast.makeText(mActivity, mActivity.getResources().getString(R.string.credit_card_disabled_toast), Toast.LENGTH_SHORT).show();
						}
					}
				}

			}
		}
	};

	/**
	 * Toggles the paid state of a statement row. Unpaid bills are marked paid, removed from the
	 * list, saved with their payment date and confirmed by a snackbar with undo, except that a
	 * type 7 bill at amount 0 first asks for its amount. Paid bills are marked unpaid in place and
	 * only their flags are saved.
	 */
	private View.OnClickListener mMarkAsPaidClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v != null && v.getTag() != null){
				ReminderAdapter.StmtHolder holder = (ReminderAdapter.StmtHolder) v.getTag();
				final Statement paidStmt = holder.sms;
				Date date = paidStmt.getDate();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				Calendar compCalDate = Calendar.getInstance();
				compCalDate.setTimeInMillis(System.currentTimeMillis());
				compCalDate.set(Calendar.DAY_OF_MONTH, 1);
				Util.DateTimeUtil.setTimeToBeginningOfDay(compCalDate);


				if(!paidStmt.isPaid()){
					// A zero-amount bill of type 7 asks for its amount first
					if (paidStmt.getStmtType() == 7 && paidStmt.getAmount() == 0){
						mFreshPaidStmt = true;
						showBillAmountDialog(paidStmt);
					}else{
						// The statement is updated before the list change and adapter notify, so
						// mBillDataSetObserver's recomputed total already excludes it.
						paidStmt.setPaid(true);
						paidStmt.setPaymentDate(Calendar.getInstance().getTime());
						mReminderList.remove(paidStmt);
						((ReminderAdapter)mReminderListView.getAdapter()).notifyDataSetChanged();
						mDBHelper.updateStatementPaymentDateAndFlags(paidStmt);
						mFreshPaidStmt = false;
						// No transaction is created on this path, so undo must not delete whatever
						// transaction the statement may already be linked to.
						mUndoTxnBoolean = false;
						showBillPaidSnackBar(paidStmt);
					}
				}
				else {
					paidStmt.setPaid(false);
					((ReminderAdapter)mReminderListView.getAdapter()).notifyDataSetChanged();
					mDBHelper.updateStatementFlags(paidStmt);
				}

				// Alarms are rebuilt after either toggle so reminders follow the new paid state;
				// the analytics hit is sent only when the bill ended up paid.
				WalnutApp.startServiceToSetupAlarms();

				if(paidStmt.isPaid()) {
					WalnutApp.getInstance().sendAppStatsHit("BillPaidAdded", "Overview", 0);
				}

			}
		}
	};

	/**
	 * Types 5 and 6 get an "entry added for category" message. Other types show category, then the
	 * card number in parentheses unless the type is 7 or the number reads "Unknown" in any case,
	 * then the paid text; for example category "Card" with number "1234" yields "Card(1234)"
	 * followed by that text.
	 */
	private void showBillPaidSnackBar(final Statement stmt){
		String message;
		if (stmt.getStmtType() == 5 || stmt.getStmtType() == 6) {
			message = mActivity.getString(R.string.entry_added) + " for " +  stmt.getCategory();
		} else {
			String pan = "";
			if(stmt.getStmtType() == 7 || (stmt.getPanNo() != null && stmt.getPanNo().equalsIgnoreCase("Unknown"))){}
			else{
				pan = "(" + stmt.getPanNo() + ")";
			}
			message = stmt.getCategory()+ pan + " " + mActivity.getString(R.string.paid_snackbar_txt);
		}
		// Undo deletes the linked transaction only when mUndoTxnBoolean allows it, then clears the
		// flag so a repeated undo can't delete again. It marks the bill unpaid, restores amount 0
		// for a fresh type 7 bill, reverts the statement's transaction link, reloads the recent
		// transaction lists, saves the flags and puts the bill back at the top if it was removed.
		Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG)
				.setAction(R.string.undo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String txnUUID = stmt.getTxnUUID();
						Transaction txn = mDBHelper.getTransactionByUUID(txnUUID);
						if (txn != null) {
							if (mUndoTxnBoolean) {
								mDBHelper.deleteTransaction(txn.get_id());
								mUndoTxnBoolean = false;
							}
						}
						stmt.setPaid(false);
						if (stmt.getStmtType() == 7 && mFreshPaidStmt) {
							stmt.setAmount(0);
							mDBHelper.updateStatementAmount(stmt);

						}
						mDBHelper.undoTxnFromStatement(stmt);
						refreshSpends();
						mDBHelper.updateStatementFlags(stmt);
						if (!mReminderList.contains(stmt)) {
							mReminderList.add(0, stmt);
						}
						((ReminderAdapter) mReminderListView.getAdapter()).notifyDataSetChanged();
						WalnutApp.startServiceToSetupAlarms();
					}
				}).show();
	}

	/**
	 * Runs on every ReminderAdapter notify. It totals the amounts of unpaid statements only
	 * (events add nothing), shows the total when it is above zero, and for an empty list shows "no
	 * pending bills" unless the full empty state applies because there are no statements or events
	 * at all.
	 */
	private DataSetObserver mBillDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			com.evdevio.walnut.app.components.Log.d(TAG, "--------> Data set changed ");
			int billsTotal = 0;
			for(ShortSms sms : mReminderList){

				if(sms instanceof  Statement && !((Statement) sms).isPaid()){
					Statement stmt = (Statement) sms;
					billsTotal += stmt.getAmount();
				}
			}

			if (mReminderList.isEmpty() && billsTotal == 0) {

				mTvBillsTotal.setVisibility(View.INVISIBLE);
				if(showReminderEmptyState()){

				}else{
					mNoPendingBillsTV.setVisibility(View.VISIBLE);
				}

			} else {

				mNoPendingBillsTV.setVisibility(View.GONE);
				if (billsTotal > 0) {
					mTvBillsTotal.setVisibility(View.VISIBLE);
					mTvBillsTotal.setText(nf.format(billsTotal));
				} else {
					mTvBillsTotal.setVisibility(View.INVISIBLE);
				}
			}

		}
	};

	/**
	 * Opens the spends screen for all accounts (position 0); both transaction cards' "see all"
	 * buttons share this listener.
	 */
	private View.OnClickListener mTxnSeeAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, SpendViewActivity.class);
			intent.putExtra("accountPosition", 0);
			mActivity.startActivityForResult(intent, 4448);
		}
	};

	/**
	 * Opens the spends screen filtered to the month that starts at the first instant of the
	 * current month, passed as epoch milliseconds with monthSelection set.
	 */
	private View.OnClickListener mTxnSeeCurrentMonthListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Calendar currentMonth = Calendar.getInstance();
			Util.DateTimeUtil.setTimeToBeginningOfMonth(currentMonth);

			Intent intent = new Intent(mActivity, SpendViewActivity.class);
			intent.putExtra("startPoint", currentMonth.getTime().getTime());
			intent.putExtra("accountPosition", 0);
			intent.putExtra("monthSelection", true);
			mActivity.startActivityForResult(intent,4448);

		}
	};

	/**
	 * Same as the current-month button, but the start point is moved back one month before being
	 * set to the month's beginning.
	 */
	private View.OnClickListener mTxnSeePrevMonthListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Calendar currentMonth = Calendar.getInstance();
			currentMonth.add(Calendar.MONTH, -1);
			Util.DateTimeUtil.setTimeToBeginningOfMonth(currentMonth);

			Intent intent = new Intent(mActivity, SpendViewActivity.class);
			intent.putExtra("startPoint", currentMonth.getTime().getTime());
			intent.putExtra("accountPosition", 0);
			intent.putExtra("monthSelection", true);
			mActivity.startActivityForResult(intent,4448);
		}
	};

	private View.OnClickListener mReminderSeeAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, ReminderViewActivity.class);
			mActivity.startActivityForResult(intent,4476);

		}
	};

	/**
	 * Registered for two local broadcasts in the constructor and removed in onDestroy. A payment
	 * update relinks payment transactions to the statements already in mReminderList and redraws
	 * them, which happens only once the adapter exists; an insights update rebuilds the carousel.
	 */
	private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			com.evdevio.walnut.app.components.Log.d(TAG, "onReceive" + intent);
			if ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction())) {
				if(mReminderAdapter != null) {
						PaymentTransaction.linkPaymentTxnsToStmts(mDBHelper, mReminderList);
					mReminderAdapter.notifyDataSetChanged();
				}
			}else if(TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_INSIGHTS")){
				setupInsightsCarousal();
			}
		}
	};


	/**
	 * Looks through the app's accounts for the first one of type 7 and opens manual entry with the
	 * AddCashExpense action. The account extras are added only when one is found, so the entry
	 * screen still opens without them.
	 */
	Info.OnActionClickListener mAddCashAction = new Info.OnActionClickListener() {
		@Override
		public void OnActionClick(View view) {
			Account cashAccount = null;
			ArrayList<Account> accounts = WalnutApp.getInstance().getAccounts();
			for (Account acc : accounts) {
				if (acc.getType() == 7) {
					cashAccount = acc;
					break;
				}
			}
			Intent intent = new Intent(mActivity, ManualTxnActivity.class);
			intent.setAction("AddCashExpense");
			if (cashAccount != null) {
				intent.putExtra("AccountType", cashAccount.getType());
				intent.putExtra("AtmAccountId", (long) cashAccount.get_id());
			}
			mActivity.startActivityForResult(intent,4445);
		}
	};

	private View.OnClickListener mNewReminderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(mActivity, NewReminderActivity.class);
			mActivity.startActivityForResult(intent, 4446);

		}
	};

	/**
	 * Unlike mAddCashAction, this asks the database for type 7 accounts and opens manual entry
	 * only when at least one exists; with none, the tap does nothing.
	 */
	private View.OnClickListener mNewCashClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(mActivity, ManualTxnActivity.class);
			ArrayList<Account> accs = mDBHelper.getAccountByType(7);
			if (accs != null && accs.size() > 0) {
				Account acc = accs.get(0);
				intent.setAction("AddCashExpense");
				intent.putExtra("AccountType", acc.getType());
				intent.putExtra("AtmAccountId", (long) acc.get_id());
				mActivity.startActivityForResult(intent,4445);
			}
		}
	};

	/**
	 * Replays the matching chart animation whenever a page is selected: 0 is the average line, 1
	 * the day page (7-day line when mDaySelectPosition is 0, else 30-day bars), 2 the month bars.
	 * The index is saved to preferences so setCurrentItem reopens the same page.
	 */
	private ViewPager.OnPageChangeListener mTopPagerChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if(position == 0){
				mAvgDaySpendChart.animateX(Constants.LINE_CHART_ANIM_DURATION,Constants.EasingOptionLine);
			}else if(position == 2){
				mMonthSpendChart.animateY(Constants.BAR_GRAPH_ANIM_DURATION,Constants.EasingOptionBar);
			}
			else if(position == 3) {
				mWeekSpendChart.animateY(Constants.BAR_GRAPH_ANIM_DURATION, Constants.EasingOptionBar);
			}
			else if(position == 1) {
				if(mDaySelectPosition == 0)
				m7DaySpendChart.animateY(Constants.LINE_CHART_ANIM_DURATION, Constants.EasingOptionBar);
				else
				m30DaySpendChart.animateY(Constants.BAR_GRAPH_ANIM_DURATION, Constants.EasingOptionBar);
			}

			sp.edit().putInt("Pref-Month-Week-Day-Filter",position).commit();
		}
	};

	/**
	 * Opens the spends screen for mCurrentlySelectedDay, which the chart selection listeners and
	 * graph setups keep current; the long-press listeners call this with a null view right after
	 * selecting a point.
	 */
	View.OnClickListener mDayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(mActivity, SpendViewActivity.class);
			intent.putExtra("startPoint", mCurrentlySelectedDay.getTimeInMillis());
			intent.putExtra("daySelection", true);
			intent.putExtra("accountPosition", 0);
			intent.setAction("DaySelection");
			mActivity.startActivityForResult(intent,4448);
		}
	};

	/**
	 * Index chosen in the day spinner: 0 shows the 7-day line chart, anything else the 30-day bar
	 * chart; restored from preferences in setCurrentItem.
	 */
	private int mDaySelectPosition = 0;
	/**
	 * A null spinner tag marks the spinner's first callback, which is skipped and the tag set.
	 * Later callbacks redraw only when the position really changes, save it to preferences and
	 * animate the swapped chart.
	 */
	private AdapterView.OnItemSelectedListener mSpendChartDaySelector = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			boolean firstTime = false;
			if (mDaySelector.getTag() == null) {
				firstTime = true;
			}
			if (firstTime) {
				mDaySelector.setTag(false);
			}

			if(mDaySelectPosition != position && !firstTime)
			{
				mDaySelectPosition = position;
				sp.edit().putInt("Total-Days-Filter", mDaySelectPosition).commit();
				setupDaySpendGraph(true);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Index in the month spinner, matching mMonths: 0 is this month, 1 the previous one and 2 the
	 * one before.
	 */
	private int mMonthSelectPosition = 0;

	/**
	 * Past months are moved to their last instant because setupAvgDaySpendGraph plots days only up
	 * to the given calendar's day of month. On the 10th, position 0 plots 10 days so far, while
	 * position 1 plots every day of last month.
	 */
	private AdapterView.OnItemSelectedListener mAvgSpendChartMonthSelector = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			if(mMonthSelectPosition != position) {
				mMonthSelectPosition = position;
				mCurrentlySelectedMonth = Calendar.getInstance();
				if (position == 0) {
					setupAvgDaySpendGraph(mCurrentlySelectedMonth, mAverageSelectPosition,true);
				} else if (position == 1) {
					mCurrentlySelectedMonth.add(Calendar.MONTH, -1);
					Util.DateTimeUtil.setTimeToEndOfMonth(mCurrentlySelectedMonth);
					setupAvgDaySpendGraph(mCurrentlySelectedMonth, mAverageSelectPosition,true);
				} else if (position == 2) {
					mCurrentlySelectedMonth.add(Calendar.MONTH, -2);
					Util.DateTimeUtil.setTimeToEndOfMonth(mCurrentlySelectedMonth);
					setupAvgDaySpendGraph(mCurrentlySelectedMonth, mAverageSelectPosition,true);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Index of the comparison series: 0 is the 3-month average, 1 the previous month and 2 the
	 * same month a year earlier, matching the entries built by calculateAverageOptions.
	 */
	private int mAverageSelectPosition = 0;

	/**
	 * Skips the spinner's first callback, marked by a still-null tag, then redraws the average
	 * line for the current month choice and saves the new comparison type to preferences.
	 */
	private AdapterView.OnItemSelectedListener mAvgSpendChartAverageSelector = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			boolean firstTime = false;
			if (mAverageSelector.getTag() == null) {
				firstTime = true;
			}
			if (firstTime) {
				mAverageSelector.setTag(false);
			}

			if (mAverageSelectPosition != position && !firstTime) {
				mAverageSelectPosition = position;
				setupAvgDaySpendGraph(mCurrentlySelectedMonth, mAverageSelectPosition,true);
				sp.edit().putInt("Avg-Day-Compare-To-Filter", position).apply();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};


	/**
	 * A long press sends its own analytics hit, vibrates, runs the normal selection with the
	 * short-press hit turned off, then jumps to that day's spends.
	 */
	private OnChartLongPressedListener mAvgSpendChartLongPressListener = new OnChartLongPressedListener() {
		@Override
		public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
			WalnutApp.getInstance().sendAppStatsHit("LinechartClicked", "Long", 1);
			vibrateOnLongClick();
			mAvgSpendChartValueSelector.onValueSelected(e, dataSetIndex, h, false);
			mDayClickListener.onClick(null);
		}
	};

	/**
	 * Updates the toolbar for the tapped day. The value is the current month's running total at
	 * that index, and the delta is its ratio to the comparison line; for example 12000 against
	 * 10000 gives 20% with a red up arrow, and 8000 against 10000 gives 20% with a blue down
	 * arrow. The delta is hidden when the comparison value is zero or only one data set exists.
	 */
	private OnChartValueSelectedListenerHelper mAvgSpendChartValueSelector = new OnChartValueSelectedListenerHelper() {

		@Override
		void onValueSelected(Entry e, int dataSetIndex, Highlight h, boolean ga) {

			if(ga) {
				WalnutApp.getInstance().sendAppStatsHit("LinechartClicked", "Short", 1);
			}

			int xIndex = e.getXIndex();
			LineData lineData = mAvgDaySpendChart.getLineData();

			Calendar cal = Calendar.getInstance();
			// The hint toast is offered only when the tapped index is not today's day of month and
			// this is the on-screen chart, not the notification copy.
			if(cal.get(Calendar.DATE) != (xIndex+1)) {
				if(!isNotificationView) {
					showFirstTimeClickedToast();
				}
			}
			
			// The last data set is the current month. Indexes past its final point, such as future
			// days of this month, are only highlighted and leave the toolbar unchanged.
			LineDataSet currDataSet = lineData.getDataSetByIndex(lineData.getDataSetCount() - 1);
			if (currDataSet.getYVals().size() > xIndex){
				currDataSet.showCircleOnlyForIndex(xIndex);

				double currValue = (double) currDataSet.getYVals().get(xIndex).getActualVal();

				if (lineData.getDataSetCount() == 2) {
					mDeltaIcon.setVisibility(View.VISIBLE);
					mDelta.setVisibility(View.VISIBLE);
					LineDataSet avgDataSet = lineData.getDataSetByIndex(0);
					if (avgDataSet.getYVals().size() > xIndex) {
						double avgValue = (double) avgDataSet.getYVals().get(xIndex).getActualVal();
						if (avgValue > 0) {
							double percent = (currValue - avgValue) / avgValue;
							// Ratios of 10 or more, which would print as 1000% or more, are
							// replaced by a fixed capped text.
							if ((percent * 100) < 1000)
								mDelta.setText(WalnutApp.getInstance().getPercentNumberFormat().format(Math.abs(percent)));
							else {
								if (percent > 0)
									mDelta.setText("> 1000% ");
								else
									mDelta.setText("< 1000% ");
							}

							if (percent >= 0) {
								Drawable mDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_arrow_drop_up_48px);
								mDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.WalnutRedVibrant), PorterDuff.Mode.MULTIPLY));
								mDeltaIcon.setImageDrawable(mDrawable);
							} else {
								Drawable mDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_arrow_drop_down_48px);
								mDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.WalnutBlueVibrant), PorterDuff.Mode.MULTIPLY));
								mDeltaIcon.setImageDrawable(mDrawable);
							}
						} else {
							mDeltaIcon.setVisibility(View.GONE);
							mDelta.setVisibility(View.GONE);
						}
					}
				} else {
					mDeltaIcon.setVisibility(View.GONE);
					mDelta.setVisibility(View.GONE);
				}

				// The selected day is built from the shown month with its date set to index + 1,
				// so index 4 means the 5th; mDayClickListener later opens this day.
				mCurrentlySelectedDay = Calendar.getInstance();
				mCurrentlySelectedDay.setTimeInMillis(mCurrentlySelectedMonth.getTimeInMillis());
				mCurrentlySelectedDay.set(Calendar.DATE, xIndex + 1);

				// Amounts below 1000 use the graph formatter's output alone, while larger ones get
				// the currency symbol string put in front of the formatted value.
				if (currValue < 1000){
					mAvgSpendChartAmount.setText(mGraphValueFormatter.getFormattedValue((float) currValue));
				} else {
					mAvgSpendChartAmount.setText(mContext.getResources().getString(R.string.rupee_symbol) + mGraphValueFormatter.getFormattedValue((float) currValue));
				}
				mDate.setText(Util.DateTimeUtil.getDayNumberWithSuffix(xIndex+1) + " "+ mCurrentlySelectedMonth.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
			}

			// Highlights the tapped index on data set 1, the current month line.
			mAvgDaySpendChart.highlightValue(xIndex, 1);
		}

		@Override
		public void onNothingSelected() {

		}

	};

	/**
	 * Long press on a 30-day bar: separate analytics hit, vibration, the selection without its
	 * short-press hit, then the day's spends screen.
	 */
	private OnChartLongPressedListener m30DayChartLongClickListener = new OnChartLongPressedListener() {
		@Override
		public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
			WalnutApp.getInstance().sendAppStatsHit("DaychartClicked", "Long", 1);
			vibrateOnLongClick();
			m30DayBarValueSelectedListener.onValueSelected(e,dataSetIndex,h,false);
			mDayClickListener.onClick(null);
		}
	};
	/**
	 * Index of the highlighted 30-day bar. onNothingSelected re-highlights it, so tapping the same
	 * bar again keeps a bar selected, and setup30DaySpendGraph leaves it on the last bar (today).
	 */
	int mLastBarSelectedIndex = 0;
	/**
	 * The chart's tag holds the SpendBarData list built with the bars, so the x index finds that
	 * day's start millis and amount, which feed mCurrentlySelectedDay and the day header.
	 */
	private OnChartValueSelectedListenerHelper m30DayBarValueSelectedListener = new OnChartValueSelectedListenerHelper() {

		@Override
		void onValueSelected(Entry e, int dataSetIndex, Highlight h, boolean ga) {

			if(ga) {
				WalnutApp.getInstance().sendAppStatsHit("DaychartClicked", "Short", 1);
			}
			showFirstTimeClickedToast();
			mLastBarSelectedIndex = e.getXIndex();
			m30DaySpendChart.highlightValue(mLastBarSelectedIndex, 0);
			ArrayList<SpendBarData> spendBarDataArrayList = (ArrayList) m30DaySpendChart.getTag();
			SpendBarData data = spendBarDataArrayList.get(e.getXIndex());
			mCurrentlySelectedDay = Calendar.getInstance();
			mCurrentlySelectedDay.setTimeInMillis(data.millis);
			setupDayView(mCurrentlySelectedDay, data.amount);
		}

		@Override
		public void onNothingSelected() {
			m30DaySpendChart.highlightValue(mLastBarSelectedIndex, 0);
		}
	};

	/**
	 * Long press on the 7-day chart mirrors the 30-day one and goes through mDayBarClickListener.
	 */
	private OnChartLongPressedListener m7DayChartLongClickListener = new OnChartLongPressedListener() {
		@Override
		public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
			WalnutApp.getInstance().sendAppStatsHit("DaychartClicked", "Long", 1);
			vibrateOnLongClick();
			mDayBarClickListener.onValueSelected(e,dataSetIndex,h,false);
			mDayClickListener.onClick(null);
		}
	};
	/**
	 * Reads the SpendBarData stored as the 7-day chart's tag at the tapped index to update the
	 * selected day and the header; unlike the 30-day chart, no highlight is kept.
	 */
	private OnChartValueSelectedListenerHelper mDayBarClickListener = new OnChartValueSelectedListenerHelper() {

		@Override
		void onValueSelected(Entry e, int dataSetIndex, Highlight h, boolean ga) {

			if(ga) {
				WalnutApp.getInstance().sendAppStatsHit("DaychartClicked", "Short", 1);
			}
            showFirstTimeClickedToast();
			ArrayList<SpendBarData> spendBarDataArrayList = (ArrayList) m7DaySpendChart.getTag();
			SpendBarData data = spendBarDataArrayList.get(e.getXIndex());
			mCurrentlySelectedDay = Calendar.getInstance();
			mCurrentlySelectedDay.setTimeInMillis(data.millis);
			setupDayView(mCurrentlySelectedDay, data.amount);
		}

		@Override
		public void onNothingSelected() {

		}
	};

	/**
	 * mIsBudgetDialogShown stops the budget label from opening a second dialog and is cleared on
	 * dismiss. isValueSetByCode is true while setValue writes the text field, so
	 * ValueChangeListener does not push that text back to the seek bar.
	 */
	private boolean mIsBudgetDialogShown = false;
	boolean isValueSetByCode = false;

	/**
	 * Each seek bar step stands for 1000. A user drag to 25 calls setValue(25000, 1), which
	 * updates only the text field; changes made by code are ignored.
	 */
	private SeekBar.OnSeekBarChangeListener mValueSeekbarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			if (fromUser) {
				setValue(progress * 1000, 1);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	private EditText valueET;
	private SeekBar valueSB;

	/**
	 * Keeps the budget text field and seek bar in step. Text is parsed with commas removed, and
	 * unparseable text counts as 0. A value above 999999 is replaced with the text from before the
	 * edit. Unless the change came from setValue, the parsed value is pushed to the seek bar only,
	 * so typing 1500 moves the bar to step 1.
	 */
	private class ValueChangeListener implements TextWatcher {

		String beforeString;
		EditText editText;

		public ValueChangeListener(EditText et) {
			this.editText = et;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			// Snapshot of the text before each edit, used to roll back an amount that is too
			// large.
			beforeString = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			double amt = 0;
			try {
				amt = Double.parseDouble(s.toString().replace(",", ""));
			} catch (NumberFormatException ex) {
				com.evdevio.walnut.app.components.Log.d(TAG, "Invalid number " + s);
			}
			if (amt > 999999) {
				// Too large: restore the previous value
				try {
					amt = Double.parseDouble(beforeString.replace(",", ""));
				} catch (NumberFormatException ex) {
					com.evdevio.walnut.app.components.Log.d(TAG, "Invalid number " + s);
				}
				// Rewrites the field with the previous amount; setValue marks the write as
				// code-made, so the nested text change does not loop.
				setValue((int) amt, 1);
			}

			if (!isValueSetByCode) {

				setValue((int) amt, 2);
			}

			// Cleared after every change so the next edit made by the user is handled again.
			isValueSetByCode = false;

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	//Insights carousal Stuff
	private InsightsCarousalAdapter mCarousalAdapter = null;
	/**
	 * Share of screen width one insight card covers; the rest is split into side padding, so a
	 * 1080 px screen gets (1080 * 0.25) / 2 = 135 px on each side.
	 */
	private float assumedCoverage = 0.75f;
	/**
	 * Insights shown in the carousel; the same list is handed to the adapter, so removing an item
	 * here and notifying updates the carousel.
	 */
	private ArrayList<Notification> mNotifications = null;

	/**
	 * Opens the notifications screen with the tapped insight highlighted; the tag is the adapter's
	 * row holder, and null holders or notifications are ignored.
	 */
	private View.OnClickListener mInsightsItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			InsightsCarousalAdapter.InsightsHolder holder = (InsightsCarousalAdapter.InsightsHolder)view.getTag();
			if(holder != null && holder.notification != null) {
				mActivity.startActivity(NotificationsActivity.launchIntentWithHighlight(mActivity, holder.notification));
			}

		}
	};
	/**
	 * Dismisses an insight for the main screen: the flag is set on the object and saved, the item
	 * leaves the shared list, and the carousel hides once the list is empty.
	 */
	private View.OnClickListener mInsightsCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			InsightsCarousalAdapter.InsightsHolder holder = (InsightsCarousalAdapter.InsightsHolder)view.getTag();
			if(holder != null && holder.notification != null) {
				holder.notification.setDismissedOnMainScreen(true);
				mDBHelper.setDismissOnMainScreenNotification(holder.notification);
				mNotifications.remove(holder.notification);
				mCarousalAdapter.notifyDataSetChanged();
				if(mNotifications.size() == 0){
					mInsightsCarousal.setVisibility(View.GONE);
				}
			}
		}
	};


	/**
	 * The tapped view's tag carries the text to copy; used by event dialogs.
	 */
	private View.OnClickListener mCopyToClipBoard = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String text = (String) view.getTag();
			Util.copyTextToClipboard(mContext,text,mContext.getResources().getString(R.string.copy_txt_clipboard));
		}
	};

    //
    // CONSTRUCTOR :
    //
    public SpendsLayout(Activity activity, LayoutInflater inflater, DBHelper dbh, ViewGroup container) {
		// The activity must be the app's base activity type, because of the cast here, and the
		// main activity, because several listeners cast it to that. The month-start calendar built
		// next labels the month buttons and becomes the focused month in adjustCalendar.
		com.evdevio.walnut.app.components.Log.d(TAG, "---------- onCreate --------");
        mActivity = (WalnutActivity) activity;
        mContext  = activity;
        mDBHelper = dbh;

		Calendar nowCal = Calendar.getInstance();
		Util.DateTimeUtil.setTimeToBeginningOfMonth(nowCal);

		nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
		sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
		mTf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
		// With a non-null container, inflate attaches the layout and returns the container itself,
		// so mRootView and its tag refer to the container.
		mRootView = inflater.inflate(R.layout.activity_main_fragment, container);
        mRootView.setTag(this);
		mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mNoReminderEmptyState = (LinearLayout) mRootView.findViewById(R.id.no_stmt_layout);
		mNoPendingBillsTV = (TextView) mRootView.findViewById(R.id.no_pending_bills_txt);
		mTvBillsTotal = (TextView) mRootView.findViewById(R.id.tv_bills_total);
		mBillsLayout = (LinearLayout) mRootView.findViewById(R.id.llBills);

        mReminderListView = (LinearListView) mRootView.findViewById(R.id.ll_statements);

		mShadow = mRootView.findViewById(R.id.shadow_anchor);
		mNestedScrollView = (NestedScrollView) mRootView.findViewById(android.support.design.R.id.scrollView);
		mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				// Shadow opacity grows with scroll: 0 at the top and 1 after 100 pixels, which
				// makes the shadow appear as soon as content slides under it.
				float alpha  = 0.01f * scrollY;
				AnimateShadowOnScroll(mShadow, alpha);
			}
		});

        //For empty state
		mNoTxnEmptyStateImage = (ImageView) mRootView.findViewById(R.id.iv_empty_state);
		mNoSpendInfo = (Info) mRootView.findViewById(R.id.txt_empty_state);
		// If the user has already chosen cash entries, the empty-state card just offers ADD, which
		// opens a cash expense. Otherwise its first action finds the first type 7 account, marks
		// it as counting toward expenses both in memory and in the database, saves both
		// preferences, switches the card to the ADD form and broadcasts an update.
		if(sp.getBoolean("Pref-UserOptedCashEntries", false)){
			mNoSpendInfo.setTitle(mActivity.getResources()
					.getString(com.evdevio.walnut.app.R.string.no_spends_after_granting_permission), false);
			mNoSpendInfo.setMessage(mActivity.getResources()
					.getString(R.string.no_spends_after_granting_permission_msg), false);

			mNoSpendInfo.setActionText("ADD");
			mNoSpendInfo.SetOnActionClickListener(mAddCashAction);
		}else{
			mNoSpendInfo.SetOnActionClickListener(new Info.OnActionClickListener() {
				@Override
				public void OnActionClick(View view) {
					Account cashAccount = null;
					ArrayList<Account> accounts = WalnutApp.getInstance().getAccounts();
					for (Account acc : accounts) {
						if (acc.getType() == 7) {
							cashAccount = acc;
							break;
						}
					}

					sp.edit().putBoolean("Pref-Count-In-Expense", true).apply();
					sp.edit().putBoolean("Pref-UserOptedCashEntries", true).apply();

					if (cashAccount != null) {
						cashAccount.setAsExpenseAccount();
						mDBHelper.updateAccountsExpenseState(String.valueOf(cashAccount.get_id()), true);
						mDBHelper.updateAccountToBackup(cashAccount);
					}

					mNoSpendInfo.setTitle(mActivity.getResources()
							.getString(com.evdevio.walnut.app.R.string.no_spends_after_granting_permission), true);
					mNoSpendInfo.setMessage(mActivity.getResources()
							.getString(R.string.no_spends_after_granting_permission_msg), true);

					mNoSpendInfo.setActionText("ADD");
					mNoSpendInfo.SetOnActionClickListener(mAddCashAction);

					WalnutApp.getInstance().sendAppStatsHit("DontHaveABankAccount","",1);
					WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(mActivity));
				}
			});
		}


		mTransactionLayoutCV = (CardView) mRootView.findViewById(R.id.cv_transactions);
		mTxnLayout = (LinearLayout) mRootView.findViewById(R.id.ll_layout_transactions);
		// The first card shows up to three recent transactions and the remaining-transactions card
		// the rest; both lists start empty and are filled by FetchTask or refreshSpends.
		LinearListView txnListView = (LinearListView) mRootView.findViewById(R.id.txn_view_7days);
		mTxnList = new ArrayList<ShortSms>();
		mTxnAdapter = new TxnAdapter(mActivity, R.layout.txn_row_item, mTxnList, null);
		txnListView.setAdapter(mTxnAdapter);
		txnListView.setOnItemClickListener(mTxnClickListener);
		mReminderList = new ArrayList<>();
		mReminderListView.setOnItemClickListener(mReminderClickListener);

		TextView newCashBtn = (TextView) mRootView.findViewById(R.id.spends_new_cash_btn);
		newCashBtn.setOnClickListener(mNewCashClickListener);
		Button txnSeeAll = (Button) mRootView.findViewById(R.id.spends_txn_see_all);
		txnSeeAll.setOnClickListener(mTxnSeeAllListener);
		TextView newReminder = (TextView) mRootView.findViewById(R.id.new_reminder);
        newReminder.setOnClickListener(mNewReminderClickListener);
		Button reminderSeeAll = (Button)mRootView.findViewById(R.id.reminder_see_all);
		reminderSeeAll.setOnClickListener(mReminderSeeAllListener);

		Button txnCurrentMonth = (Button) mRootView.findViewById(R.id.btn_currentmonth_txn);
		txnCurrentMonth.setText(nowCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
		txnCurrentMonth.setOnClickListener(mTxnSeeCurrentMonthListener);

        //Find the date of this first transaction and show "See prev month" accordingly
		Calendar firstTransactionDate = mDBHelper.getFirstTransactionDate();
		Util.DateTimeUtil.setTimeToBeginningOfMonth(firstTransactionDate);

		Calendar time = Calendar.getInstance();
		Util.DateTimeUtil.setTimeToBeginningOfMonth(time);

		Button txnPrevMonth = (Button) mRootView.findViewById(R.id.btn_prevmonth_txn);
		Button remainingTxnPrevMonth = (Button) mRootView.findViewById(R.id.btn_prevmonth_remaining_txn);
		if (firstTransactionDate.before(time)){
			time.add(Calendar.MONTH, -1);
			if (Util.DateTimeUtil.isCurrentYear(time.getTimeInMillis())) {
				txnPrevMonth.setText(time.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
				remainingTxnPrevMonth.setText(time.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yy");
				String formattedYear = sdf.format(time.getTime());
				txnPrevMonth.setText(time.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "'"+ formattedYear);
				remainingTxnPrevMonth.setText(time.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "'" + formattedYear);
			}
			txnPrevMonth.setOnClickListener(mTxnSeePrevMonthListener);
			remainingTxnPrevMonth.setOnClickListener(mTxnSeePrevMonthListener);
		}else{
			txnPrevMonth.setVisibility(View.GONE);
			remainingTxnPrevMonth.setVisibility(View.GONE);
		}


		mRemainingTxnLayoutCV = (CardView) mRootView.findViewById(R.id.cv_remaining_transactions);
		mRemainingTxnLayout = (LinearLayout) mRootView.findViewById(R.id.ll_remaining_transactions);
		LinearListView remainingTxnListView = (LinearListView) mRootView.findViewById(R.id.remaining_txn_view);
		mRemainingTxnList = new ArrayList<ShortSms>();
		mRemainingTxnAdapter = new TxnAdapter(mActivity, R.layout.txn_row_item, mRemainingTxnList, null);
		remainingTxnListView.setAdapter(mRemainingTxnAdapter);
		remainingTxnListView.setOnItemClickListener(mTxnClickListener);
		Button remainingTxnCurrentMonth = (Button) mRootView.findViewById(R.id.btn_currentmonth_remaining_txn);
		remainingTxnCurrentMonth.setText(nowCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
		remainingTxnCurrentMonth.setOnClickListener(mTxnSeeCurrentMonthListener);
		Button remainingTxnSeeAll = (Button) mRootView.findViewById(R.id.btn_seeall_remaining_txn);
		remainingTxnSeeAll.setOnClickListener(mTxnSeeAllListener);

		// Runs before any fetch, so both lists are empty and the transaction cards hide; the
		// no-spend card is left as laid out because mDataFlag is still -1.
		adjustCalendar(nowCal);

		mNoLocationPermCard = (CardView) mRootView.findViewById(R.id.no_loc_perm_card);

		// The permission card shows while location permission is still needed and the preference
		// set by "later" or a grant is false; notifyDataSetChanged and onShow repeat this check.
		if(mActivity.mPermissionModel.isLocationPermissionRequired(mActivity)
				&& !sp.getBoolean("Pref-NoLocPermDenied", false))
		{
			mNoLocationPermCard.setVisibility(View.VISIBLE);
			showLocationPermBanner();
		}else
		{
			mNoLocationPermCard.setVisibility(View.GONE);
		}

        // Must run before setupInsightsCarousal, which hides the ATM card whenever insights exist.
        showATMFeaturePromotion();

		mInsightsCarousal = (CarousalStream) mRootView.findViewById(R.id.insights_carousal);
		setupInsightsCarousal();
		// Must exist before getTopView builds the bar charts, which install it as their axis and
		// value formatter.
		mCustomFormatter = new GraphValueAmountFormatter(nf);

		// Listens for the two local broadcasts handled by mWalnutReceiver until onDestroy
		// unregisters it.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
		intentFilter.addAction("walnut.app.WALNUT_UPDATE_INSIGHTS");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);
    }

    private LocalBroadcastManager mLocalBroadcastManager;

    //Constructor to handle usage of this same class during getView of Notifications.
	private SpendsLayout(Context context, DBHelper dbh){
		// Used only by getNotificationView, so no body views or activity are set up. mNoSpendData
		// is a detached view so graph setup can toggle it, and mIsTopSpendAnimated is preset so a
		// non-animated redraw shows the chart at once.
		mContext = context;
		mDBHelper = dbh;
		mTxnCount = mDBHelper.getTransactionCount();
		nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		mCurrentlySelectedMonth = Calendar.getInstance();
		mNoSpendData = new TextView(context);
		mIsTopSpendAnimated = true;
	}


	/**
	 * Derives the month window from the given calendar and today's start, then shows each
	 * transaction card only when its list has rows. The no-spend card appears only once a fetch
	 * has been requested (mDataFlag not -1).
	 */
	public void adjustCalendar(Calendar selectedCal){
			mStartCal = Calendar.getInstance();
			mStartCal.setTime(selectedCal.getTime());

			mEndCal = Calendar.getInstance();
			mEndCal.setTime(mStartCal.getTime());
			mEndCal.add(Calendar.MONTH, +1);

			mPrevCal = Calendar.getInstance();
			mPrevCal.setTime(mStartCal.getTime());
			mPrevCal.add(Calendar.MONTH, -1);

			mNowCal = Calendar.getInstance();
			Util.DateTimeUtil.setTimeToBeginningOfDay(mNowCal);

		if (mRemainingTxnList.size() > 0) {
			mRemainingTxnLayout.setVisibility(View.VISIBLE);
			mRemainingTxnLayoutCV.setVisibility(View.VISIBLE);
		} else {
			mRemainingTxnLayout.setVisibility(View.GONE);
			mRemainingTxnLayoutCV.setVisibility(View.GONE);
		}

		if (mTxnList.size() > 0) {
			mTxnLayout.setVisibility(View.VISIBLE);
			mTransactionLayoutCV.setVisibility(View.VISIBLE);
			mNoSpendInfo.setVisibility(View.GONE);
			mNoTxnEmptyStateImage.setVisibility(View.GONE);
		} else if (mDataFlag != -1) {
			mTxnLayout.setVisibility(View.GONE);
			mTransactionLayoutCV.setVisibility(View.GONE);
			mNoSpendInfo.setVisibility(View.VISIBLE);
			mNoTxnEmptyStateImage.setVisibility(View.VISIBLE);
		}
	}

	public View getBottomView() {
		return mRootView;
	}

	/**
	 * Main-thread entry point for reloading. Calls are ignored while a fetch runs. A settled flag
	 * 0 becomes 1 to record that the fetch started after a refresh, and the fetch runs on the
	 * host's thread pool.
	 */
	public void onNewDataAvailable() {
        com.evdevio.walnut.app.components.Log.d(TAG, "------onNewDataAvailable-------");

		if (mFetchTask == null) {
			if(mDataFlag == 0)
				mDataFlag = 1;

			mFetchTask = new FetchTask(mActivity);
			mFetchTask.executeOnExecutor(((MainActivity)mActivity).getThreadPoolExecutor());
		}
	}

	/**
	 * Reloads the transaction cards on the calling thread: 13 newest transactions are split into
	 * three for the first card and the rest for the second, so 13 rows give 3 and 10 and 2 rows
	 * give 2 and 0. The second list is replaced only when something remains for it.
	 */
	private void refreshSpends() {

		ArrayList<ShortSms> remainingList = mDBHelper.getTransactions(
				null, Transaction.getAllTypes(), null, null, null, false, 13);
        ArrayList<ShortSms> list = new ArrayList<ShortSms>();
        for (int i = 0; i < 3; i++) {
            if (remainingList.size() != 0) {
                list.add(remainingList.remove(0));
            }
        }
        mTxnList.clear();
        mTxnList.addAll(list);
        mTxnAdapter.notifyDataSetChanged();
        if (remainingList.size() > 0) {
            mRemainingTxnList.clear();
            mRemainingTxnList.addAll(remainingList);
            mRemainingTxnAdapter.notifyDataSetChanged();
        }

	}

	/**
	 * Called when the host refreshes the tab. From 2 it builds or refreshes the reminder adapter
	 * and settles at 0; from 0 or 1 it records that the refresh came first (3); the first call
	 * ever (-1) also starts the first fetch.
	 */
	public void notifyDataSetChanged() {

		if(mDataFlag == 2){
			if(mReminderAdapter == null) {
				mReminderAdapter = new ReminderAdapter(mActivity, R.layout.reminder_row_item,R.layout.reminder_header_item, mReminderList);
				mReminderAdapter.setPayClickListener(mPayClickListener);
				mReminderAdapter.setMarkAsPaidClickListener(mMarkAsPaidClickListener);
				mReminderAdapter.registerDataSetObserver(mBillDataSetObserver);
				mReminderListView.setAdapter(mReminderAdapter);
			}else{
				mReminderAdapter.notifyDataSetChanged();
			}
			mDataFlag = 0;
		}else if(mDataFlag == 0 || mDataFlag == 1){
			mDataFlag = 3;
		}else if(mDataFlag == -1){
			mDataFlag = 3;
			onNewDataAvailable();
		}

		//Add or modify budget horizontal line as needed
		if(mDBHelper.getTransactionCount() > 0){
			redrawBudgetLine();
		}

		if(mActivity.mPermissionModel.isLocationPermissionRequired(mActivity)
				&& !sp.getBoolean("Pref-NoLocPermDenied", false))
		{
			mNoLocationPermCard.setVisibility(View.VISIBLE);
		}else
		{
			mNoLocationPermCard.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the saved budget, updates its label and clears old limit lines. A positive budget on a
	 * chart with data raises the axis to 1.2 times the larger of the budget and the data maximum:
	 * with data at 40000 and budget 30000 the axis tops at 48000, with budget 50000 it tops at
	 * 60000. The line drawn here has no label text.
	 */
	private void redrawBudgetLine(){
		float budget = sp.getInt("Pref-Credit-Limit", 0);

		updateBudget((int) budget);

		YAxis yAxisLeft = mAvgDaySpendChart.getAxisLeft();
		yAxisLeft.removeAllLimitLines();

		if (budget > 0 && !mAvgDaySpendChart.isEmpty()){

			//Now update the max value if budget is larger
			float yMax = mAvgDaySpendChart.getYMax();
			yAxisLeft.setAxisMaxValue((float) ((yMax > budget) ? (1.2 * yMax) : (1.2 * budget)));

			//Add new budget line
			LimitLine limitLine = new LimitLine(budget);
			limitLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);
			int colorWhiteTrans = ContextCompat.getColor(mActivity, R.color.white_30p);
			limitLine.setTextSize(12);
			limitLine.setLineWidth(1.5f);
			limitLine.setLineColor(colorWhiteTrans);
			limitLine.setTextColor(colorWhiteTrans);
			limitLine.enableDashedLine(20, 8, 0);
			yAxisLeft.addLimitLine(limitLine);
		}

		mAvgDaySpendChart.notifyDataSetChanged();

	}


	/**
	 * Only the listed statement types open a screen; it reviews the statement's parent account at
	 * its due date. When no parent account is found, the tap does nothing. Request 4455 returning
	 * OK triggers a reload in onActivityResult.
	 */
	private void showBillDetails(Statement stmt){

		if(stmt.getStmtType() == 3
				|| stmt.getStmtType() == 5
				|| stmt.getStmtType() == 6
				|| stmt.getStmtType() == 4
				|| stmt.getStmtType() == 7
				|| stmt.getStmtType() == 1
				|| stmt.getStmtType() == 9
				|| stmt.getStmtType() == 10
				|| stmt.getStmtType() == 11
				|| stmt.getStmtType() == 13
				|| stmt.getStmtType() == 12
				|| stmt.getStmtType() == 14) {

			Account stmtAccount = mDBHelper.getAccountTable().getParentAccount(stmt.getAccountId());

			if(stmtAccount != null) {
				Intent intent = new Intent(mActivity, BillReviewActivity.class);
				intent.putExtra("startPoint", stmt.getDueDate().getTime());
				intent.putExtra("accountID", stmtAccount.get_id());
				mActivity.startActivityForResult(intent, 4455);
			}
		}
	}


	/**
	 * The host must forward results here. 4455 OK reloads data, 4492 allows the ATM map to open
	 * again, 4451 links the transaction the user picked to the open amount dialog, and 4459 OK
	 * reloads the payment links of the statement named in the returned bundle.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case 4455:
				if(resultCode == Activity.RESULT_OK) {
					onNewDataAvailable();
				}
				break;
			case 4492:
				mLaunchMapATMActivity = true;
				break;
			case 4451:
				switch (resultCode) {
					case Activity.RESULT_OK:
						long txnID = data.getLongExtra("TransactionId", -1);
						mTransaction = mDBHelper.getTransaction(txnID);

						if(mAmountET != null && mTransaction != null && mDateTv != null)
						{
							// The amount is filled before the watcher below is added, so this
							// setText does not immediately undo the link.
							mAmountET.setText(String.valueOf(mTransaction.getAmount()));

							// The quoted apostrophe prints literally, so the date shows as
							// two-digit day, apostrophe, short month.
							SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM", Locale.US);
							CharSequence dueDateString = sdf.format(mTransaction.getTxnDate().getTime());

							mDateTv.setText("Linked to " + mTransaction.getPlaceName() + " ("+ dueDateString.toString()+")");
							mDateTv.setVisibility(View.VISIBLE);
							mIsLinkedToTransaction = true;

							// Any later edit of the amount hides the "Linked to" text and drops
							// the link, so a changed amount creates a new transaction instead.
							mAmountET.addTextChangedListener(new TextWatcher() {
								@Override
								public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

								}

								@Override
								public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
									mDateTv.setVisibility(View.INVISIBLE);
									mIsLinkedToTransaction = false;
								}

								@Override
								public void afterTextChanged(Editable editable) {
								}
							});

						}
						break;
				}
				break;
			case 4459:
				switch (resultCode) {
					case Activity.RESULT_OK:
						String paymentTxnUUID = data.getStringExtra("PaymentTxnUUID");

						if(paymentTxnUUID != null) {
							Bundle dataBundle = data.getBundleExtra("ReturnData");
							long stmtId = dataBundle.getLong("StmtId");
							if (stmtId != 0) {
								Statement stmt = mDBHelper.getStatement(stmtId);
								stmt.readLinkedPaymentTxns(mDBHelper);
							}
						}
						break;
				}
				break;

		}
	}

	/**
	 * Needs showBillAmountDialog to have run, since it uses mAmountET and mDialog. A type 7 bill
	 * is marked paid and removed first. A typed amount is saved on the statement. Then either the
	 * picked transaction is linked, or a new non-expense transaction is written for the entered
	 * amount. Every path ends with the dialog dismissed and the paid snackbar.
	 */
	public void onLinkTxnDoneClick(final Statement statement){

		if(statement.getStmtType() == 7){
			statement.setPaid(true);
			statement.setPaymentDate(Calendar.getInstance().getTime());
			mReminderList.remove(statement);
			((ReminderAdapter)mReminderListView.getAdapter()).notifyDataSetChanged();
			mDBHelper.updateStatementPaymentDateAndFlags(statement);
			WalnutApp.getInstance().sendAppStatsHit("BillPaidAdded", "Overview", 0);
		}

		Double amount = 0.0;

		if(!TextUtils.isEmpty(mAmountET.getText())){
			try {
				amount = Double.parseDouble(mAmountET.getText().toString());
			} catch (NumberFormatException e) {
				// Text that can't be parsed is handled like an empty amount.
				mDialog.dismiss();
				showBillPaidSnackBar(statement);
				return;
			}
			statement.setAmount(amount);
			mDBHelper.updateStatementAmount(statement);
		}

		// A picked transaction provides the payment date and link; undo must not delete it,
		// because the user chose an existing record.
		if(mTransaction != null && mIsLinkedToTransaction)
		{
			statement.setPaymentDate(mTransaction.getTxnDate());
			statement.setTxnUUID(mTransaction.getUUID());
			mDBHelper.updateStatementLinkedTxnUUID(statement);
			mIsLinkedToTransaction = false;
			mUndoTxnBoolean = false;

		}
		else
		{
			// With nothing typed and nothing linked, no transaction is written; the bill stays
			// paid with its old amount.
			if(TextUtils.isEmpty(mAmountET.getText())){
				mDialog.dismiss();
				showBillPaidSnackBar(statement);
				return;
			}

			Transaction txn = new Transaction(null, null, null);

			// The new transaction goes to the first type 7 account; with none, the account id
			// stays 0.
			ArrayList<Account> account = WalnutApp.getInstance().getAccounts();
			int accId = 0;
			for (Account acc : account) {
				if (acc.getType() == 7) {
					accId = acc.get_id();
					break;
				}
			}
			String placeName = "Payment for " + statement.getAccountDisplayName();

			Date d = new Date(System.currentTimeMillis());

			// The transaction is named after the bill's account and dated now. It is marked not an
			// expense, so the payment does not count as spending, and it gets the unknown
			// category.
			txn.setTransaction("Spends", amount, d, placeName, 7);


			txn.setIsNotAnExpense();
			txn.setPlaceName(placeName);
			txn.setAccountId(accId);
			txn.setTxnCategories(mActivity.getResources().getString(R.string.unknown_category));

			long txnId = mDBHelper.getTransactionTable().writeTransactionToDb(txn);
			txn.set_id(txnId);

			statement.setTxnUUID(txn.getUUID());
			statement.setPaymentDate(txn.getTxnDate());
			mDBHelper.updateStatementLinkedTxnUUID(statement);
			// Reloads the transaction cards so the new payment appears; undo may now delete it,
			// since this code created it.
			refreshSpends();
			mUndoTxnBoolean = true;
		}

		mDialog.dismiss();
		showBillPaidSnackBar(statement);
	}

	/**
	 * Builds the dialog that asks for a bill's amount. Done on the keyboard or the Done button
	 * calls onLinkTxnDoneClick, Cancel only dismisses, and Link opens the transaction picker
	 * filtered by account name, whose result comes back through onActivityResult under 4451. The
	 * amount field and date view are kept in fields for that result.
	 */
	private void showBillAmountDialog(final Statement statement) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View view = inflater.inflate(R.layout.dialog_link_txn_new_reminder, null);
		mAmountET = (EditText) view.findViewById(R.id.et_txn_amount);
		mAmountET.addTextChangedListener(new Util.AmountChangeListener(mAmountET, 7, 2));
		mDateTv = (TextView) view.findViewById(R.id.tv_date);
		Button mCancel = (Button) view.findViewById(R.id.btn_cancel_date_picker_dialog);
		Button mDone = (Button) view.findViewById(R.id.btn_done_date_picker_dialog);
        final Button mLink = (Button) view.findViewById(R.id.btn_link_txn);

		builder.setView(view);

        mDialog = builder.show();

		mAmountET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

				if (i == EditorInfo.IME_ACTION_DONE) {

					onLinkTxnDoneClick(statement);
					return true;
				}
				return false;
			}
		});

		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLinkTxnDoneClick(statement);
			}

		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mDialog.dismiss();
			}
		});

        mLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String accName = statement.getAccountName();
                Intent selectTxnIntent = new Intent(mActivity, SelectTxnActivity.class);
                selectTxnIntent.setAction("SelectTxnToLink");
                selectTxnIntent.putExtra("AccountName", accName);
                mActivity.startActivityForResult(selectTxnIntent, 4451);
            }
        });

	}
	/**
	 * Skips setAlpha when the value is unchanged, since scroll events arrive often.
	 */
	private void AnimateShadowOnScroll(View view, float alpha){
		if(view.getAlpha() != alpha ){
			view.setAlpha(alpha);	//supports api level 11
		}
	}

	/**
	 * Showing clears any hide listener first, so a fade-out still running cannot set the shadow to
	 * GONE afterwards, then fades to the opacity the current scroll implies. Hiding fades to 0,
	 * sets GONE at the end and removes its own listener.
	 */
	public void displayShadow(boolean display){

		if(display) {
			float alpha = 0.01f * mNestedScrollView.getScrollY();
			mShadow.animate().setListener(null);
			mShadow.animate().alpha(alpha);
			mShadow.setVisibility(View.VISIBLE);
		}
		else{
			mShadow.animate().setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation){

				}
				@Override
				public void onAnimationEnd(Animator animation) {
					mShadow.setVisibility(View.GONE);
					mShadow.animate().setListener(null);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			}).alpha(0.0f);
		}
	}

	/**
	 * Unregisters the broadcast receiver; the notification instance never registers one, so the
	 * null check covers it.
	 */
	public void onDestroy(){
		if(mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
		}
	}

	/**
	 * Returns the toolbar row that getAvgDaySpendChart inflates, so it is null until getTopView
	 * has run.
	 */
	public View getToolbarView() {
		return mSpendsLayoutToolbarView;
	}

	/**
	 * Needs the host layout to contain the spends top view. The chart pages are added in the order
	 * 0 average line, 1 day view, 2 month bars, which the page listener and getGraphPosition rely
	 * on. setCurrentItem comes last because it uses the spinners the builders create.
	 */
	public View getTopView() {
		View view = mActivity.findViewById(R.id.spends_top_view);
		mNoSpendData = (TextView) view.findViewById(R.id.spends_no_data_tv);
		mGraphPager = (ViewPager) view.findViewById(R.id.spends_graph_pager);
		mGraphIndicator = (InkPageIndicator) view.findViewById(R.id.spends_graph_indicator);
		mGraphs = new ArrayList<View>();
		mGraphAdapter = new SimplePagerAdapter(mGraphs);
		mGraphPager.setAdapter(mGraphAdapter);
		mGraphPager.addOnPageChangeListener(mTopPagerChangeListener);
		mGraphIndicator.setViewPager(mGraphPager);
		mMonthSpendChart = getSpendChart();
		View avgDaySpendChartContainer = getAvgDaySpendChart();
		View daySpendContainer = getDaySpendView();
		mCurrentlySelectedMonth = Calendar.getInstance();
		mGraphs.add(avgDaySpendChartContainer);
		mGraphs.add(daySpendContainer);
		mGraphs.add(mMonthSpendChart);
		mGraphAdapter.notifyDataSetChanged();
		setCurrentItem();
		return view;
	}


	/**
	 * Loads transactions and reminders off the main thread. doInBackground publishes the
	 * transactions first so onProgressUpdate can fill the cards and redraw all graphs early, then
	 * builds, links and sorts the reminder list that onPostExecute puts in place.
	 */
	private class FetchTask extends AsyncTask<Void, ArrayList, ArrayList> {
		private Context mContext;
		private boolean mShowEmptyState;
        public FetchTask(Context context) {
            mContext = context;
        }

		@Override
        protected void onProgressUpdate(ArrayList... values) {
            super.onProgressUpdate(values);
            // values[0] is the list doInBackground published. It is split like refreshSpends,
            // three rows for the first card and the rest for the second, and card visibility is
            // then decided from the resulting lists.
            if (values != null && values[0] != null) {
				ArrayList<ShortSms> remainingList = values[0];
                ArrayList<ShortSms> list = new ArrayList<ShortSms>();
                for (int i = 0; i < 3; i++) {
                    if (remainingList.size() != 0) {
                        list.add(remainingList.remove(0));
                    }
                }
                mTxnList.clear();
                mTxnList.addAll(list);
                mTxnAdapter.notifyDataSetChanged();
                if (remainingList.size() > 0) {
                    mRemainingTxnList.clear();
                    mRemainingTxnList.addAll(remainingList);
                    mRemainingTxnAdapter.notifyDataSetChanged();
                }

				if (mRemainingTxnList.size() > 0) {
					mRemainingTxnLayout.setVisibility(View.VISIBLE);
					mRemainingTxnLayoutCV.setVisibility(View.VISIBLE);
				} else {
					mRemainingTxnLayout.setVisibility(View.GONE);
					mRemainingTxnLayoutCV.setVisibility(View.GONE);
				}
				if (mTxnList.size() > 0) {
					mTxnLayout.setVisibility(View.VISIBLE);
					mTransactionLayoutCV.setVisibility(View.VISIBLE);
					mNoSpendInfo.setVisibility(View.GONE);
					mNoTxnEmptyStateImage.setVisibility(View.GONE);
				} else {
					mTxnLayout.setVisibility(View.GONE);
					mTransactionLayoutCV.setVisibility(View.GONE);
					mNoSpendInfo.setVisibility(View.VISIBLE);
					mNoTxnEmptyStateImage.setVisibility(View.VISIBLE);
				}
            }

			redrawGraphs();
        }

        @Override
        protected ArrayList doInBackground(Void... params) {
            com.evdevio.walnut.app.components.Log.d(TAG, "------doInBackground------");
            ArrayList<ShortSms> localStmtList = null;
			// Counting statements and events needs the database, so it is done here and the result
			// is used in onPostExecute.
			mShowEmptyState = showReminderEmptyState();
            ArrayList<ShortSms> remainingList = mDBHelper.getTransactions(
                    null, Transaction.getAllTypes(), null, null, null, false, 13);
            publishProgress(remainingList);

			//Load statements for the focused month
			ArrayList<ShortSms> fullStmtList = mDBHelper.getStatements(null, null, null, null, true);
			localStmtList = new ArrayList<ShortSms>();
			for(ShortSms shortSms : fullStmtList){
				Statement stmt = (Statement)shortSms;

				// For types 5, 6 and 7 the statement's date is overwritten with its due date, so
				// the filters below and later screens see that date.
				if (stmt.getStmtType() == 5 ||
						stmt.getStmtType() == 6 || stmt.getStmtType() == 7)
					stmt.setDate(stmt.getDueDate());

				// The month check uses the payment date for paid bills and the bill date
				// otherwise. calDue, reduced to the start of its day, uses the payment date or the
				// due date and decides whether the bill is due today.
				Calendar cal = Calendar.getInstance();
				if (stmt.isPaid())
					cal.setTime(stmt.getPaymentDate());
				else
					cal.setTime(stmt.getDate());

				Calendar calDue = Calendar.getInstance();
				if (stmt.isPaid())
					calDue.setTime(stmt.getPaymentDate());
				else
					calDue.setTime(stmt.getDueDate());
				Util.DateTimeUtil.setTimeToBeginningOfDay(calDue);


				// Unpaid bills dated in the focused month are included, and those due today go to
				// the front.
				if (cal.get(Calendar.MONTH) == mStartCal.get(Calendar.MONTH)
						&& cal.get(Calendar.YEAR) == mStartCal.get(Calendar.YEAR)) {
					//Add this to reminder list
					if (!stmt.isPaid()) {

						if (mNowCal.getTimeInMillis() == calDue.getTimeInMillis())
							localStmtList.add(0, shortSms);
						else
							localStmtList.add(shortSms);
					}

				}else if (mStartCal.get(Calendar.MONTH) == mNowCal.get(Calendar.MONTH)
						&& mStartCal.get(Calendar.YEAR) == mNowCal.get(Calendar.YEAR)) {


					if (stmt.getStmtType() == 5 ||
							stmt.getStmtType() == 6) {
						if (!stmt.isPaid())
							localStmtList.add(shortSms);
					} else {
						Calendar futureCal = Calendar.getInstance();
						futureCal.setTime(new Date(System.currentTimeMillis()));
						futureCal.add(Calendar.MONTH, 1);
						futureCal.add(Calendar.DATE, -1);
						if (((cal.before(futureCal) && cal.after(mNowCal))
								|| (cal.get(Calendar.MONTH) == (mPrevCal.get(Calendar.MONTH))
								&& cal.get(Calendar.YEAR) == mPrevCal.get(Calendar.YEAR)))
								&& !stmt.isPaid()) {
							if (mNowCal.getTimeInMillis() == calDue.getTimeInMillis())
								localStmtList.add(0, shortSms);
							else
								localStmtList.add(shortSms);
						}

					}
				}
			}

			// Attaches any payment transactions to the chosen statements before they are shown.
			PaymentTransaction.linkPaymentTxnsToStmts(mDBHelper, localStmtList);

			// Events load only for the current month, looking one month ahead. Their window starts
			// three hours ago when that is still today, otherwise at today's start: at 14:00 it
			// starts at 11:00, at 01:00 it starts at midnight.
			ArrayList<ShortSms> localEventList = null;
			if (mStartCal.get(Calendar.MONTH) == mNowCal.get(Calendar.MONTH)
					&& mStartCal.get(Calendar.YEAR) == mNowCal.get(Calendar.YEAR)) {

				Calendar futureCal = Calendar.getInstance();
				futureCal.setTime(new Date(System.currentTimeMillis()));
				futureCal.add(Calendar.MONTH, 1);

				//adding this so that if event has passed but is of relevance, then should be allowed to show
				Calendar pastCal = Calendar.getInstance();
				pastCal.setTime(new Date(System.currentTimeMillis()));
				pastCal.add(Calendar.HOUR, -3);

				if ((pastCal.get(Calendar.MONTH) == mNowCal.get(Calendar.MONTH)
						&& pastCal.get(Calendar.YEAR) == mNowCal.get(Calendar.YEAR)
						&& pastCal.get(Calendar.DATE) == mNowCal.get(Calendar.DATE))) {
					//If pastcal and nowcal are on the same day, then do nothing
				} else {

					//otherwise start from the beginning of today
					pastCal.add(Calendar.HOUR, 3);
					Util.DateTimeUtil.setTimeToBeginningOfDay(pastCal);
				}
				localEventList = mDBHelper.getEvents(null, null, pastCal.getTime(), futureCal.getTime(), true);
			}

			if(localEventList != null) {
				localStmtList.addAll(localEventList);
			}

            // Keys are the due date for events and unpaid bills and the payment date for paid
            // bills. An unpaid bill sorts before any event or paid bill, and before anything else
            // when it is due today; the remaining pairs sort by date, earliest first.
            Collections.sort(localStmtList, new Comparator<ShortSms>() {
                public int compare(ShortSms txn1, ShortSms txn2) {
                    Date val1, val2;

                    if(txn1 instanceof Event){
                        val1 = ((Event)txn1).getDueDate();
                    }else if (((Statement) txn1).isPaid()) {
						val1 = ((Statement) txn1).getPaymentDate();
					} else {
						val1 = ((Statement) txn1).getDueDate();

						Calendar calDue = Calendar.getInstance();
						calDue.setTime(val1);
						Util.DateTimeUtil.setTimeToBeginningOfDay(calDue);

						if (!(txn2 instanceof Statement) || ((Statement) txn2).isPaid()
								|| mNowCal.getTimeInMillis() == calDue.getTimeInMillis())
							return -1;
					}

                    if(txn2 instanceof Event){
                        val2 = ((Event)txn2).getDueDate();
                    }else if (((Statement) txn2).isPaid()) {
						val2 = ((Statement) txn2).getPaymentDate();
					} else {
						val2 = ((Statement) txn2).getDueDate();

						Calendar calDue = Calendar.getInstance();
						calDue.setTime(val2);
						Util.DateTimeUtil.setTimeToBeginningOfDay(calDue);

						if (!(txn1 instanceof Statement) || ((Statement) txn1).isPaid()
								|| mNowCal.getTimeInMillis() == calDue.getTimeInMillis())
							return 1;
					}
                    return val1.compareTo(val2);
                }
            });
			return localStmtList;
        }

		/**
		 * Clears mFetchTask first so a new reload can start. It then replaces the contents of the
		 * shared reminder list, recomputes the unpaid total and empty states, and, when
		 * notifyDataSetChanged ran first (flag 3), builds or refreshes the adapter before stepping
		 * the flag on.
		 */
		protected void onPostExecute(ArrayList data) {
            com.evdevio.walnut.app.components.Log.d(TAG, "------onPostExecute------");
			mFetchTask = null;

			if (!isCancelled()) {
                com.evdevio.walnut.app.components.Log.d(TAG, "Data loaded");
                mReminderList.clear();
                mReminderList.addAll(data);
				mBillsLayout.setVisibility(View.VISIBLE);

                int billsTotal = 0;
                for (ShortSms sms : mReminderList) {

                    if (sms instanceof Statement && !((Statement) sms).isPaid()) {
                        Statement stmt = (Statement) sms;
                        billsTotal += stmt.getAmount();
                    }
                }

                if (mShowEmptyState) {
                    mNoReminderEmptyState.setVisibility(View.VISIBLE);
                } else {
                    mNoReminderEmptyState.setVisibility(View.GONE);
                }

                if (mReminderList.isEmpty() && billsTotal == 0) {

                    mTvBillsTotal.setVisibility(View.INVISIBLE);
                    if (mShowEmptyState) {

                    } else {
                        mNoPendingBillsTV.setVisibility(View.VISIBLE);
                    }

                } else {

                    mNoPendingBillsTV.setVisibility(View.GONE);
                    if (billsTotal > 0) {
                        mTvBillsTotal.setVisibility(View.VISIBLE);
                        mTvBillsTotal.setText(nf.format(billsTotal));
                    } else {
                        mTvBillsTotal.setVisibility(View.INVISIBLE);
                    }
                }

                if (mDataFlag == 3) {
					if (mReminderAdapter == null) {
						mReminderAdapter = new ReminderAdapter(mActivity, R.layout.reminder_row_item, R.layout.reminder_header_item, mReminderList);
						mReminderAdapter.setPayClickListener(mPayClickListener);
						mReminderAdapter.setMarkAsPaidClickListener(mMarkAsPaidClickListener);
						mReminderAdapter.registerDataSetObserver(mBillDataSetObserver);
						mReminderListView.setAdapter(mReminderAdapter);
					} else {
						mReminderAdapter.notifyDataSetChanged();
					}
				}

				// A fetch that finished before the next refresh leaves 2, so notifyDataSetChanged
				// performs the adapter update; after handling 3 here it settles at 0.
				if (mDataFlag == 1){
					mDataFlag = 2;
				}
				else if (mDataFlag == 3){
					mDataFlag = 0;
				}
			}
		}
	}

	/**
	 * Needs getTopView to have run, since the toolbar view comes from the chart builder; it
	 * repeats the location-card check because the permission may have changed while the tab was
	 * hidden.
	 */
	@Override
	public void onShow() {
		displayShadow(true);
		mSpendsLayoutToolbarView.setVisibility(View.VISIBLE);
		mRootView.setVisibility(View.VISIBLE);
		if(mActivity.mPermissionModel.isLocationPermissionRequired(mActivity)
				&& !sp.getBoolean("Pref-NoLocPermDenied", false))
		{
			mNoLocationPermCard.setVisibility(View.VISIBLE);
		}else
		{
			mNoLocationPermCard.setVisibility(View.GONE);
		}
	}

	/**
	 * Fades the shadow out and hides the toolbar row and the body together.
	 */
	@Override
	public void onHide() {
		displayShadow(false);
		mSpendsLayoutToolbarView.setVisibility(View.GONE);
		mRootView.setVisibility(View.GONE);
	}

	@Override
	public void resetScrollview() {
		mNestedScrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Rebuilds the promotion card on every call. The close icon, shown only for cancellable
	 * promotions, hides the card and records the promotion as cancelled. The button starts phone
	 * verification (4486) when still required, otherwise the GIF picker (4485), and tapping
	 * anywhere on the card does the same as the button.
	 */
	public void onShowPromotion(final Promotion promotion) {
		mPromotionContainer = (CardView) mRootView.findViewById(R.id.cv_promotion);
		mPromotionContainer.removeAllViews();
		mPromotionContainer.setVisibility(View.VISIBLE);
		mPromotionView = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.item_gif_page_v2, null);

		((TextView) mPromotionView.findViewById(R.id.row_left_tv)).setText(promotion.getPromotionPopup().getTitle());

		((TextView) mPromotionView.findViewById(R.id.row_detail_tv1)).setText(promotion.getPromotionPopup().getText());
		((TextView) mPromotionView.findViewById(R.id.row_detail_tv2)).setText(promotion.getPromotionPopup().getButtonText());
		Glide.with(mActivity).load(promotion.getPromotionPopup().getImageUrl()).into((ImageView) mPromotionView.findViewById(R.id.row_iv));

		if(promotion.getPromotionPopup().isCancellable()){

			mPromotionView.findViewById(R.id.row_right_iv).setVisibility(View.VISIBLE);
			mPromotionView.findViewById(R.id.row_right_iv).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPromotionContainer.setVisibility(View.GONE);
					Promotion.addToCancelledPromotions(sp, promotion.getPromotionUUID());
				}
			});

		}else{
			mPromotionView.findViewById(R.id.row_right_iv).setVisibility(View.GONE);
		}
		mPromotionView.findViewById(R.id.row_detail_tv2)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (Otp.isVerificationRequired(mActivity)) {
							Intent intent = OtpActivity.launchIntentForPromotionPhoneVerification(mActivity, promotion.getPromotionUUID());
							mActivity.startActivityForResult(intent, 4486);
						} else {
							mActivity.startActivityForResult(SelectGifActivity.launchIntent(mActivity, promotion), 4485);
						}
					}
				});
		mPromotionContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPromotionView.findViewById(R.id.row_detail_tv2).callOnClick();
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPromotionContainer.addView(mPromotionView, params);

	}

	/**
	 * Shown until the user closes it, which saves the preference and points to the drawer. The map
	 * link is blocked after one launch until request 4492 returns, so double taps can't open two
	 * map screens.
	 */
	private void showATMFeaturePromotion(){
		if (!sp.getBoolean("Pref-ATMOnMapPromotionShown", false)) {
			mATMFeaturePromotionContainer = (CardView) mRootView.findViewById(R.id.cv_atm_feature_promotion);
			mATMFeaturePromotionContainer.removeAllViews();
			mATMFeaturePromotionContainer.setVisibility(View.VISIBLE);

			mATMPromotionView = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.item_atmmap_promotion, null);
			mATMPromotionView.findViewById(R.id.ll_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mATMFeaturePromotionContainer.setVisibility(View.GONE);
					sp.edit().putBoolean("Pref-ATMOnMapPromotionShown", true).apply();
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
					builder.setMessage("You can find this feature in Left drawer");
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
				}
			});

			mATMPromotionView.findViewById(R.id.tv_show_diff_map).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(mLaunchMapATMActivity){
						mLaunchMapATMActivity = false;
						mActivity.startActivityForResult(MapATMActivity.launchIntent(mActivity), 4492);
					}
				}
			});

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mATMFeaturePromotionContainer.addView(mATMPromotionView, params);
		}
	}

	/**
	 * Builds the day page with both the 7-day line chart and the 30-day bar chart;
	 * setupDaySpendGraph puts only one of them into the container at a time, chosen by the
	 * spinner.
	 */
	private View getDaySpendView() {
		View dayView = LayoutInflater.from(mActivity).inflate(R.layout.avg_chart_item, null);
		mDayChartContainer = (FrameLayout) dayView.findViewById(R.id.weekavsavg_layout_chart);
		mDayContainer = dayView.findViewById(R.id.day_container);
		mDaySelector = (Spinner) dayView.findViewById(R.id.day_selector);
		mDayDate = (TextView)dayView.findViewById(R.id.txt_day_month);
		mDayAmount = (TextView)dayView.findViewById(R.id.txt_day_amount);
		String[] totalDaysArray = mActivity.getResources().getStringArray(
				R.array.total_days_array);
		ArrayAdapter dayAdapter = new ArrayAdapter(mActivity, R.layout.spinner_item,
				android.support.design.R.id.text, totalDaysArray);
		mDaySelector.setAdapter(dayAdapter);
		mDaySelector.setTag(true);
		mDaySelector.setOnItemSelectedListener(mSpendChartDaySelector);
		mDayContainer.setOnClickListener(mDayClickListener);
		m7DaySpendChart = get7DaySpendChart();
		m30DaySpendChart = getSpendChart();
		return dayView;
	}

	/**
	 * Creates the 7-day chart hidden, with touch scaling, dragging and highlight lines off and no
	 * y labels. Its offsets are dp values converted with rounding; at density 2.0, 20 dp becomes
	 * (int)(40 + 0.5) = 40 px.
	 */
	private LineChart get7DaySpendChart(){
		LineChart lineChart = new LineChart(mActivity);
		lineChart.setHighlightEnabled(false);

		lineChart.setDescription("");
		XAxis xAxis = lineChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(5);
		xAxis.setLabelsToSkip(0);
		xAxis.setAxisLineWidth(2f);
		xAxis.setTextSize(12f);
		xAxis.setTextColor(mActivity.getResources().getColor(R.color.white));
		xAxis.setTypeface(mTf);
		xAxis.setDrawAxisLine(false);
		xAxis.setDrawLabels(true);

		lineChart.setDoubleTapToZoomEnabled(false);
		lineChart.setDrawGridBackground(false);
		lineChart.setDragEnabled(false);
		lineChart.setScaleEnabled(false);
		lineChart.setHighlightIndicatorEnabled(false);
		lineChart.setHighlightPerDragEnabled(false);
		lineChart.setPinchZoom(false);
		lineChart.setBackgroundColor(Color.TRANSPARENT);

		final float scale = mActivity.getResources().getDisplayMetrics().density;
		int paddingLeft = (int) (20 * scale + 0.5f);
		int paddingTop = (int) (10 * scale + 0.5f);
		int paddingRight = (int) (20 * scale + 0.5f);
		int paddingBottom = (int) (20 * scale + 0.5f);
		lineChart.setViewPortOffsets(paddingLeft, paddingTop, paddingRight, paddingBottom);



		lineChart.getAxisRight().setEnabled(false);
		YAxis leftAxis = lineChart.getAxisLeft();
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawAxisLine(false);
		leftAxis.setDrawLabels(false);

		leftAxis.setGridColor(ContextCompat.getColor(mActivity, R.color.white));
		leftAxis.enableGridDashedLine(10f, 5f, 0);
		leftAxis.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
		leftAxis.setValueFormatter(new GraphValueAmountFormatter(nf));


		lineChart.setVisibility(View.GONE);
		return lineChart;
	}

	/**
	 * Shared builder for the month and 30-day bar charts, both hidden until their setup shows or
	 * animates them; labels use mCustomFormatter, so the constructor must have created it.
	 */
	private BarChart getSpendChart() {
		BarChart monthSpendChart = new BarChart(mActivity);
		monthSpendChart.setDrawValueAboveBar(true);
		monthSpendChart.setDrawValuesForWholeStack(false);
		monthSpendChart.setDrawBarShadow(false);
		monthSpendChart.setDrawGridBackground(false);
        monthSpendChart.setRoundedBarEnabled(true);
        monthSpendChart.setHighlightEnabled(false);

		monthSpendChart.setDescription("");
		Legend l = monthSpendChart.getLegend();
		l.setEnabled(false);

		monthSpendChart.setPinchZoom(false);
		monthSpendChart.setScaleEnabled(false);
		monthSpendChart.setDoubleTapToZoomEnabled(false);
		monthSpendChart.setLimitLineClipEnabled(false);
        monthSpendChart.setHighlightPerDragEnabled(false);

		XAxis xAxis = monthSpendChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(5);
		xAxis.setLabelsToSkip(0);
		xAxis.setAxisLineWidth(0f);
		xAxis.setAxisLineColor(mActivity.getResources().getColor(R.color.WalnutGraphBarColor80Alpha));
		xAxis.setTextSize(12f);
		xAxis.setTextColor(mActivity.getResources().getColor(R.color.white));
		xAxis.setTypeface(mTf);
		xAxis.setDrawAxisLine(false);

		YAxis leftAxis = monthSpendChart.getAxisLeft();
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawAxisLine(false);
		leftAxis.setDrawLabels(false);

		leftAxis.setGridColor(ContextCompat.getColor(mActivity, R.color.white));
		leftAxis.enableGridDashedLine(10f, 5f, 0);
		leftAxis.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
		leftAxis.setValueFormatter(mCustomFormatter);

		YAxis rightAxis = monthSpendChart.getAxisRight();
		rightAxis.setDrawGridLines(false);
		rightAxis.setDrawAxisLine(false);
		rightAxis.setDrawLabels(false);
		rightAxis.setValueFormatter(mCustomFormatter);


		monthSpendChart.setVisibility(View.GONE);
		return monthSpendChart;
	}

	/**
	 * Restores the saved page, comparison type and day view. The day index is applied only when
	 * the spinner has that many entries. The page is set last, so its change listener animates the
	 * chart already configured.
	 */
	public void setCurrentItem(){
		int currentTypePosition = sp.getInt("Pref-Month-Week-Day-Filter", 0);
		mAverageSelectPosition = sp.getInt("Avg-Day-Compare-To-Filter", 0);
		mDaySelectPosition = sp.getInt("Total-Days-Filter", 0);
		mAverageSelector.setSelection(mAverageSelectPosition);
		if(mDaySelectPosition < mDaySelector.getCount()) {
			mDaySelector.setSelection(mDaySelectPosition);
		}

		mGraphPager.setCurrentItem(currentTypePosition);
	}

	/**
	 * Maps a graph name to its pager index; empty or unknown names give page 0, the average line.
	 */
	public int getGraphPosition(String graphName){
		int index = 0;
		if(TextUtils.isEmpty(graphName))
			index = 0;
		else{
			if(TextUtils.equals(graphName, "dayAvgGraph"))
				index = 0;
			else if(TextUtils.equals(graphName,"dayGraph"))
				index = 1;
			else if(TextUtils.equals(graphName,"monthGraph"))
				index = 2;
			else if(TextUtils.equals(graphName,"weekGraph"))
				index = 3;
		}

		return index;
	}

    /**
     * Maps a day-graph name to the day spinner index; empty or unknown names give 0, the 7-day
     * chart.
     */
    public int getDayGraphPosition(String dayGraphName){
        int index = 0;
        if(TextUtils.isEmpty(dayGraphName))
            index = 0;
        else{
            if(TextUtils.equals(dayGraphName, "7DayGraph"))
                index = 0;
            else if(TextUtils.equals(dayGraphName,"30DayGraph"))
                index = 1;
        }
        return index;
    }

	/**
	 * Builds the average-line page and the toolbar row. The month spinner starts with this month
	 * and adds the previous and the one before only while the first transaction lies before each
	 * month's end, so its positions match mAvgSpendChartMonthSelector. The chart and the budget
	 * line start from the saved budget, and the chart stays hidden until setupAvgDaySpendGraph
	 * runs.
	 */
	public View getAvgDaySpendChart(){

		int colorWhite = ContextCompat.getColor(mContext, R.color.white);
		int colorWhiteTransp = ContextCompat.getColor(mContext, R.color.white_50p);
		mGraphValueFormatter = new GraphValueAmountFormatter(nf);

		View view = LayoutInflater.from(mContext).inflate(R.layout.chart_line_layout, null);
		mMonthSelectorContainer = view.findViewById(R.id.month_selector_layout);
		mBudget = (TextView) view.findViewById(R.id.budget_text);
		mBudget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!mIsBudgetDialogShown) {
					mIsBudgetDialogShown = true;
					showUserBudgetDialog();
				}
			}
		});
		int goal = sp.getInt("Pref-Credit-Limit", 0);
		updateBudget(goal);

		mSpendsLayoutToolbarView = 	LayoutInflater.from(mContext).inflate(R.layout.toolbar_spends_layout, null);
		mAvgSpendChartAmount = (TextView) mSpendsLayoutToolbarView.findViewById(R.id.amount_text);
		mDelta = (TextView) mSpendsLayoutToolbarView.findViewById(R.id.delta_text);
		mDeltaIcon = (ImageView) mSpendsLayoutToolbarView.findViewById(R.id.delta);
		mDate = (TextView) mSpendsLayoutToolbarView.findViewById(R.id.date_text);

		mMonthSelector = (Spinner) view.findViewById(R.id.weekavgavg_selector);
		mMonths = new ArrayList<String>();
		mFirstTxnDate = mDBHelper.getFirstTransactionDate();
		Calendar cal = Calendar.getInstance();
		Util.DateTimeUtil.setTimeToEndOfMonth(cal);
		mMonths.add(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
		cal.add(Calendar.MONTH,-1);

		mMonthSelectorContainer.setVisibility(View.GONE);
		// Without history before the end of last month there is only one choice, so the month
		// selector stays hidden; setupAvgDaySpendGraph adds the entries later if older data
		// appears.
		if (mFirstTxnDate.before(cal)){

			mMonthSelectorContainer.setVisibility(View.VISIBLE);
			mMonths.add(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
			cal.add(Calendar.MONTH, -1);
			if (mFirstTxnDate.before(cal))
				mMonths.add(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));

		}

		mMonthAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item,
				android.support.design.R.id.text, mMonths);

		mMonthSelector.setAdapter(mMonthAdapter);
		mMonthSelector.setOnItemSelectedListener(mAvgSpendChartMonthSelector);

		mAverageSelector = (Spinner) view.findViewById(R.id.avg_selector);
		mAverages = new ArrayList<String>();
		mAverageAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item1,
				android.support.design.R.id.text, mAverages);
		mAverageSelector.setAdapter(mAverageAdapter);
		mAverageSelector.setOnItemSelectedListener(mAvgSpendChartAverageSelector);
		calculateAverageOptions(Calendar.getInstance());


		LineChart lineChart = (LineChart) view.findViewById(R.id.avgavg_chart);
		lineChart.setBackgroundColor(Color.TRANSPARENT);
		lineChart.setTouchEnabled(true);
		lineChart.setDoubleTapToZoomEnabled(false);
		lineChart.setDragEnabled(false);
		lineChart.setHighlightEnabled(true);
		lineChart.setPinchZoom(false);
		lineChart.setScaleEnabled(false);
		lineChart.setDescription(null);
		lineChart.setHighlightIndicatorEnabled(false);
		lineChart.setDrawGridBackground(false);

		XAxis xAxis = lineChart.getXAxis();
		xAxis.setTextColor(colorWhite);
		xAxis.setTypeface(mTf);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawAxisLine(false);
		xAxis.setDrawLabels(false);
		xAxis.setDrawGridLines(false);
		xAxis.setLabelsToSkip(0);
		xAxis.setAxisLineWidth(.5f);
		xAxis.setAxisLineColor(colorWhiteTransp);

		YAxis leftAxis = lineChart.getAxisLeft();
		leftAxis.setDrawGridLines(false);
		leftAxis.setTextColor(colorWhiteTransp);
		leftAxis.setValueFormatter(mGraphValueFormatter);
		leftAxis.setDrawAxisLine(false);

		YAxis rightAxis = lineChart.getAxisRight();
		rightAxis.setDrawAxisLine(false);
		rightAxis.setDrawLabels(false);
		rightAxis.setDrawGridLines(false);

		// The first budget line carries a label with the formatted amount; redrawBudgetLine later
		// replaces it with an unlabelled line.
		if (goal > 0) {
			LimitLine limitLine = new LimitLine(goal, "Budget (" + mGraphValueFormatter.getFormattedValue(goal) + ")");
			limitLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);
			int colorWhiteTrans = ContextCompat.getColor(mContext, R.color.white_30p);
			limitLine.setTextSize(12);
			limitLine.setLineWidth(1.5f);
			limitLine.setLineColor(colorWhiteTrans);
			limitLine.setTextColor(colorWhiteTrans);
			limitLine.enableDashedLine(20, 8, 0);
			leftAxis.addLimitLine(limitLine);
			leftAxis.setDrawLimitLinesBehindData(true);
		}

		Legend l = lineChart.getLegend();
		l.setEnabled(false);

		mAvgDaySpendChart = lineChart;
		mAvgDaySpendChart.setVisibility(View.GONE);
        return view;
	}

	/**
	 * "3m Avg" is always offered. The previous month is added only if the first transaction
	 * precedes its end, and the same month a year before (labelled with an apostrophe and
	 * two-digit year) only if the first transaction also precedes that one. The order matches
	 * averageType 0, 1 and 2 in setupAvgDaySpendGraph.
	 */
	private void calculateAverageOptions(Calendar selectedMonth){
		mAverages.clear();
		mAverages.add("3m Avg");
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(selectedMonth.getTimeInMillis());
		cal2.add(Calendar.MONTH, -1);
		Util.DateTimeUtil.setTimeToEndOfMonth(cal2);
		if (mFirstTxnDate.before(cal2)) {
			mAverages.add(cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
			cal2.add(Calendar.MONTH, 1);
			cal2.add(Calendar.YEAR, -1);
			if (mFirstTxnDate.before(cal2)) {
				mAverages.add(cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + "'" + String.valueOf(cal2.get(Calendar.YEAR)).substring(2));
			}
		}
		mAverageAdapter.notifyDataSetChanged();
	}

    /**
     * The resource pattern is an int array, but the vibrator takes longs, so it is copied element
     * by element; repeat index -1 plays it once. Any failure, such as a missing service, is only
     * logged.
     */
    private void vibrateOnLongClick(){
		try{
	        Vibrator vb = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
	        int[] defaultPattern = mActivity.getResources().getIntArray(R.array.default_vibrate_pattern);
	        long[] vibratePattern = new long[defaultPattern.length];
	        for(int i = 0 ; i < defaultPattern.length; i++){
	            vibratePattern[i] = defaultPattern[i];
	        }
	        vb.vibrate(vibratePattern,-1);
		}catch (Exception e){
			com.evdevio.walnut.app.components.Log.d(TAG,"Exceptio : " + e);
		}
    }

	private TextView mNoSpendData;
	private boolean mIsTopSpendAnimated;

	/**
	 * Draws two cumulative lines over 31 x slots. Each point is the running total, so daily spends
	 * 100, 0, 50 give 100, 100, 150. The comparison series comes from the 3-month average, the
	 * previous month or the same month last year. The current month runs from the later of the
	 * month start and the first transaction, up to the given calendar's day of month. With no
	 * transactions, random dummy lines appear and taps do nothing.
	 */
	public void setupAvgDaySpendGraph(Calendar month, int averageType,boolean animate) {

		DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
		long txnCount = mTxnCount;

		ArrayList<Entry> entriesAvg = null, entries;
		ArrayList<LineDataSet> data = new ArrayList<LineDataSet>();

		LineDataSet avgMonthDataset, currentMonthDataset;
		entries = new ArrayList<Entry>();
		ArrayList<String> labelsAvg = new ArrayList<String>(31);

		for (int i =0 ; i < 31; i++){
			labelsAvg.add("");
		}

		double maxAvg =0 , maxMonthly = 0;
		if (txnCount == 0) {
			int max = addLineChartDummyData(data);
			avgMonthDataset = data.get(0);
			currentMonthDataset = data.get(1);
			mAvgDaySpendChart.getAxisLeft().setAxisMaxValue(max*(float)1.1);
			mAvgDaySpendChart.setOnChartValueSelectedListener(null);
		} else {

			double sum = 0;
			double dailyAvg[] = null;
			int averageOfNMonths = 3;
			if (averageType == 0) { //3m avg
				dailyAvg = dbHelper.calculateAvgTotalSpends(month, averageOfNMonths);
			}else if(averageType == 1){ // previous month
				Calendar cal1 = Calendar.getInstance();
				cal1.setTimeInMillis(month.getTimeInMillis());
				cal1.add(Calendar.MONTH,-1);
				Util.DateTimeUtil.setTimeToBeginningOfMonth(cal1);
				Calendar cal2 = Calendar.getInstance();
				cal2.setTimeInMillis(cal1.getTimeInMillis());
				Util.DateTimeUtil.setTimeToEndOfMonth(cal2);
				dailyAvg = dbHelper.calculateDailyTotalSpends(cal1,cal2,1);
			}else if(averageType == 2){ // same month last year
				Calendar cal1 = Calendar.getInstance();
				cal1.setTimeInMillis(month.getTimeInMillis());
				cal1.add(Calendar.YEAR,-1);
				Util.DateTimeUtil.setTimeToBeginningOfMonth(cal1);
				Calendar cal2 = Calendar.getInstance();
				cal2.setTimeInMillis(cal1.getTimeInMillis());
				Util.DateTimeUtil.setTimeToEndOfMonth(cal2);
				dailyAvg = dbHelper.calculateDailyTotalSpends(cal1,cal2,1);
			}

			if(dailyAvg != null) {
				entriesAvg = new ArrayList<Entry>();
				for (int i = 0; i < 31; i++) {
					sum += dailyAvg[i];
					entriesAvg.add(new Entry((long) sum, i));
				}
			}
			maxAvg = sum;
			sum = 0;

			Calendar currentMonth = Calendar.getInstance();
			currentMonth.setTimeInMillis(month.getTimeInMillis());
			Calendar currentMonthDate = Calendar.getInstance();
			currentMonthDate.setTimeInMillis(month.getTimeInMillis());
			Util.DateTimeUtil.setTimeToBeginningOfMonth(currentMonthDate);
			Calendar dayStart = Calendar.getInstance();
			dayStart.setTimeInMillis(month.getTimeInMillis());
			// The first-transaction date is read again, and the month spinner gains its older
			// entries if history has grown since the chart was built and it still holds only one.
			mFirstTxnDate = dbHelper.getFirstTransactionDate();
			if (mFirstTxnDate.before(currentMonthDate)) {
				dayStart.setTimeInMillis(currentMonthDate.getTimeInMillis());
			}else {
				dayStart.setTimeInMillis(mFirstTxnDate.getTimeInMillis());
			}

			Calendar cal = Calendar.getInstance();
			Util.DateTimeUtil.setTimeToEndOfMonth(cal);
			cal.add(Calendar.MONTH,-1);
			if (mFirstTxnDate.before(cal) && mMonths.size() == 1){
				mMonthSelectorContainer.setVisibility(View.VISIBLE);
				mMonths.add(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
				cal.add(Calendar.MONTH, -1);
				if (mFirstTxnDate.before(cal))
					mMonths.add(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
			}


			Calendar monthEnd = Calendar.getInstance();
			monthEnd.setTimeInMillis(dayStart.getTimeInMillis());
			Util.DateTimeUtil.setTimeToEndOfMonth(monthEnd);
			// Rebuilds the comparison options for the shown month so they reflect its own previous
			// month and year.
			calculateAverageOptions(month);
			double currentMonthDaily[] = dbHelper.calculateDailyTotalSpends(dayStart, monthEnd,1);
			for (int i = 0; i < currentMonthDaily.length && i < currentMonth.get(Calendar.DAY_OF_MONTH); i++) {
				sum += currentMonthDaily[i];
				entries.add(new Entry((float) sum, i));
			}

			maxMonthly = sum;

			currentMonthDataset = new LineDataSet(entries, "Spends for this month");
			avgMonthDataset = new LineDataSet(entriesAvg, "Average Spends");

			data.add(avgMonthDataset);
			data.add(currentMonthDataset);

			// Only the last point, the latest day plotted, gets a circle.
			currentMonthDataset.showCircleOnlyForIndex(entries.size() - 1);
			mAvgDaySpendChart.clear();


			int goal = sp.getInt("Pref-Credit-Limit", 0);
			// The axis top is the largest of 1000, 1.2 times the budget and 1.1 times the higher
			// final total. With no budget, an average of 20000 and this month at 15000 give 22000;
			// a budget of 30000 raises it to 36000.
			mAvgDaySpendChart.getAxisLeft().setAxisMaxValue((int)Math.max(1000, Math.max((goal*1.2), Math.max(maxAvg, maxMonthly)*1.1)));
			mAvgDaySpendChart.setOnChartValueSelectedListener(mAvgSpendChartValueSelector);
			mAvgDaySpendChart.setOnChartLongPressedListener(mAvgSpendChartLongPressListener);
		}


		avgMonthDataset.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
		avgMonthDataset.setDrawCircles(false);
		avgMonthDataset.setDrawCircleHole(false);
		avgMonthDataset.setLineWidth(3.5f);
		avgMonthDataset.setColor(mContext.getResources().getColor(R.color.white_50p));
		avgMonthDataset.setDrawValues(false);


		currentMonthDataset.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
		currentMonthDataset.setDrawCircles(true);
		currentMonthDataset.setDrawCircleHole(true);
		currentMonthDataset.setCircleSize(8f);
		currentMonthDataset.setCircleColor(mContext.getResources().getColor(R.color.white_50p));
		currentMonthDataset.setCircleColorHole(mContext.getResources().getColor(R.color.white));
		currentMonthDataset.setLineWidth(3.5f);
		currentMonthDataset.setColor(mContext.getResources().getColor(R.color.white));
		currentMonthDataset.setDrawValues(false);

		LineData d = new LineData(labelsAvg, data);
		mAvgDaySpendChart.setData(d);

		// A chart already animated and redrawn without animation is just shown. Otherwise it is
		// hidden until its first layout pass, and then made visible and animated, delayed by
		// START_ANIMATION_DELAY only when nothing has animated yet. The layout listener removes
		// itself, so it fires once.
		if (mIsTopSpendAnimated && !animate){
			mAvgDaySpendChart.setVisibility(View.VISIBLE);
		}else {
			mAvgDaySpendChart.setVisibility(View.GONE);
			mAvgDaySpendChart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override

				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mAvgDaySpendChart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						mAvgDaySpendChart.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					int delay = mIsTopSpendAnimated ? 0 : START_ANIMATION_DELAY;

					mGraphPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							mAvgDaySpendChart.setVisibility(View.VISIBLE);
							mAvgDaySpendChart.animateX(Constants.LINE_CHART_ANIM_DURATION, Constants.EasingOptionLine);
						}
					}, delay);

					mIsTopSpendAnimated = true;
				}
			});
		}

		mAvgDaySpendChart.setExtraRightOffset(20f);

		// With data, the last current-month point is selected without an analytics hit, which
		// fills the toolbar amount, delta and date; with dummy data the toolbar text is cleared
		// and the dummy line is dimmed.
		if (txnCount > 0) {
			Calendar cal = Calendar.getInstance();
			int today = cal.get(Calendar.DATE);
			int maxPoint = Math.min(currentMonthDataset.getYVals().size(), today);
			mAvgSpendChartValueSelector.onValueSelected(currentMonthDataset.getYVals().get(currentMonthDataset.getYVals().size()-1), 1, null, false);

			mNoSpendData.setVisibility(View.GONE);
		} else {
			mDate.setText("");
			mAvgSpendChartAmount.setText("");
			currentMonthDataset.showCircleOnlyForIndex(29);

			currentMonthDataset.setColor(mContext.getResources().getColor(R.color.white_80));
			currentMonthDataset.setCircleColor(mContext.getResources().getColor(R.color.white_50p));
			currentMonthDataset.setCircleColorHole(mContext.getResources().getColor(R.color.white_50p));
		}
	}



	/**
	 * Six monthly bars running from five months ago to this month, with totals from the database
	 * indexed 0 to 5. Each bar stores the last millisecond of its month, which BarClickListener
	 * opens. Labels gain an apostrophe and two-digit year outside the current year, negative
	 * totals draw as 0, and the view scrolls to the newest bar.
	 */
	private void setupMonthSpendGraph(boolean animate){
		ArrayList<SpendBarData> monthSpendBars = new ArrayList<SpendBarData>();
		long txnCount = mTxnCount;
		Calendar monthEnd = Calendar.getInstance();

		monthEnd.add(Calendar.MONTH,-5);
		Util.DateTimeUtil.setTimeToBeginningOfMonth(monthEnd);
		Calendar monthStart = Calendar.getInstance();
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

		Calendar startMonth = Calendar.getInstance();
		startMonth.add(Calendar.MONTH,-5);
		Util.DateTimeUtil.setTimeToBeginningOfMonth(startMonth);
		com.evdevio.walnut.app.components.Log.d(TAG, "no of weeks :" + Util.DateTimeUtil.weeksBetween(startMonth, Calendar.getInstance()));
		double[] months = mDBHelper.calculateMonthSpends(startMonth, Calendar.getInstance());

		SimpleDateFormat sdf = new SimpleDateFormat("yy");
		for (int i=0;i<6;i++){
			monthStart.setTime(monthEnd.getTime());
			monthEnd.add(Calendar.MONTH,1);

			SpendBarData data = new SpendBarData();
			data.amount = months[i];
			data.key = monthStart.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
			data.millis = monthEnd.getTimeInMillis() - 1;
			boolean isCurrentYear = false;
			String formattedyear = sdf.format(monthStart.getTime());
			if (monthStart.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
				isCurrentYear = true;

			xVals.add(data.key + (isCurrentYear?"":"'"+formattedyear));
			float val = (float) (data.amount < 0 ? 0 : data.amount);
			yVals1.add(new BarEntry(val, i));
			monthSpendBars.add(data);
		}

		// With no transactions, the real totals are replaced with dummy bars scaled to the budget
		// and taps are turned off; otherwise a bar tap opens that month's spends.
		if (txnCount == 0){
			addDummyData(monthSpendBars, yVals1, MONTH_BAR);
			mMonthSpendChart.setOnChartValueSelectedListener(null);
		}else
		{
			mMonthSpendChart.setOnChartValueSelectedListener(new BarClickListener());
		}

		BarDataSet set1;

		set1 = new BarDataSet(yVals1, "");
		set1.setDrawValues(true);

		int color = Color.argb(80, 255,255, 255);
		if (txnCount == 0){
			set1.setBarShadowColor(mActivity.getResources().getColor(R.color.WalnutGraphBarColor80Alpha));
			set1.setColor(color);
			set1.setHighLightColor(color);
			XAxis xAxis = mMonthSpendChart.getXAxis();
			xAxis.setTextColor(color);
			xAxis.setAxisLineColor(color);
			set1.setHighLightAlpha(0);
		}else{
			set1.setBarShadowColor(mActivity.getResources().getColor(R.color.WalnutGraphBarColor80Alpha));
			set1.setColor(mActivity.getResources().getColor(R.color.white));
			XAxis xAxis = mMonthSpendChart.getXAxis();
			xAxis.setTextColor(mActivity.getResources().getColor(R.color.white));
			xAxis.setAxisLineColor(mActivity.getResources().getColor(R.color.white));
			set1.setHighLightAlpha(0);
			mNoSpendData.setVisibility(View.GONE);
		}
		set1.setBarSpacePercent(45f);
		set1.setValueTypeface(mTf);

		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set1);

		BarData data = new BarData(xVals, dataSets);
		data.setValueFormatter(mCustomFormatter);
		data.setValueTextColor(txnCount == 0? mActivity.getResources().getColor(R.color.WalnuttxtBlueTrans24) : mActivity.getResources().getColor(R.color.white));
		mMonthSpendChart.setTag(monthSpendBars);

		mMonthSpendChart.setData(data);
		mMonthSpendChart.setVisibleXRange(6);
		data.setValueTextSize(12);
		mMonthSpendChart.moveViewToX(mMonthSpendChart.getXValCount());

		if (mIsTopSpendAnimated && !animate){
			mMonthSpendChart.setVisibility(View.VISIBLE);
		}else {
			mMonthSpendChart.setVisibility(View.GONE);
			mMonthSpendChart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mMonthSpendChart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						mMonthSpendChart.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					int delay = mIsTopSpendAnimated ? 0 : START_ANIMATION_DELAY;

					mGraphPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							mMonthSpendChart.setVisibility(View.VISIBLE);
							mMonthSpendChart.animateY(Constants.BAR_GRAPH_ANIM_DURATION, Constants.EasingOptionBar);
						}
					}, delay);

					mIsTopSpendAnimated = true;
				}
			});
		}

	}

	/**
	 * Builds one bar per day from 29 days ago through today, giving 30 bars. Each iteration resets
	 * the day to its start and adds a day, so the loop ends after today's start. Each bar uses the
	 * database value at its index and keeps the day's start millis; the last bar is highlighted
	 * and fills the day header.
	 */
	private void setup30DaySpendGraph(boolean animate) {

		ArrayList<SpendBarData> daySpendBars = new ArrayList<SpendBarData>();
		int totalDays = 29;
		long txnCount = mTxnCount;
		Calendar currentMonth = Calendar.getInstance();

		m30DaySpendChart.setRoundedBarEnabled(false);
		m30DaySpendChart.setDragEnabled(false);
        m30DaySpendChart.setHighlightEnabled(true);

		Calendar dayStart = Calendar.getInstance();
		dayStart.add(Calendar.DAY_OF_YEAR,-totalDays);
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
		SimpleDateFormat sdf = new SimpleDateFormat("yy");
		Calendar startDay = Calendar.getInstance();
		startDay.add(Calendar.DAY_OF_YEAR, -totalDays);
		Util.DateTimeUtil.setTimeToBeginningOfDay(startDay);
		double[] days = mDBHelper.calculateDaySpendsForNoOfDays(startDay, Calendar.getInstance());
		int i = 0;
		SpendBarData lastData=null;
		while (dayStart.before(currentMonth)){
			Util.DateTimeUtil.setTimeToBeginningOfDay(dayStart);

			Calendar dayEnd = Calendar.getInstance();
			dayEnd.setTime(dayStart.getTime());
			Util.DateTimeUtil.setTimeToEndofDay(dayEnd);
			SpendBarData data = new SpendBarData();

			data.amount = days[i];
			data.key = sdf.format(dayStart.getTime());
			data.millis = dayStart.getTimeInMillis();

			xVals.add(data.key);
			float val = (float) (data.amount < 0 ? 0 : data.amount);
			yVals1.add(new BarEntry(val,i));

			daySpendBars.add(data);
			dayStart.add(Calendar.DATE, 1 );
			lastData=data;
			mLastBarSelectedIndex = i;
			i++;
		}

		// With no transactions, dummy bars replace the values, selection is off and the day header
		// is hidden but still takes space.
		if (txnCount == 0) {
			addDummyData(daySpendBars, yVals1, DAYS_30BAR);
			m30DaySpendChart.setOnChartValueSelectedListener(null);
			mDayContainer.setVisibility(View.INVISIBLE);
		} else {
			mDayContainer.setVisibility(View.VISIBLE);
			m30DaySpendChart.setOnChartValueSelectedListener(m30DayBarValueSelectedListener);
			m30DaySpendChart.setOnChartLongPressedListener(m30DayChartLongClickListener);
		}

		BarDataSet set1;

		set1 = new BarDataSet(yVals1, "");
		set1.setDrawValues(false);

		YAxis leftAxis = m30DaySpendChart.getAxisLeft();
		leftAxis.setDrawGridLines(true);
		leftAxis.setDrawAxisLine(false);
		leftAxis.setDrawLabels(true);

		int color = Color.argb(80, 255,255, 255);
		leftAxis.setTextColor(mActivity.getResources().getColor(R.color.white_50p));

		if (txnCount == 0) {
			set1.setBarShadowColor(mActivity.getResources().getColor(R.color.WalnutGraphBarColor80Alpha));
			set1.setColor(color);
			set1.setHighLightColor(color);
			XAxis xAxis = m30DaySpendChart.getXAxis();
			xAxis.setDrawLabels(false);
			xAxis.setTextColor(color);
			xAxis.setAxisLineColor(color);
			xAxis.setDrawAxisLine(true);
			set1.setHighLightAlpha(0);
			mNoSpendData.setVisibility(View.GONE);
		} else {
			set1.setBarShadowColor(mActivity.getResources().getColor(R.color.WalnutGraphBarColor80Alpha));
			set1.setColor(mActivity.getResources().getColor(R.color.white_80));
			XAxis xAxis = m30DaySpendChart.getXAxis();
			xAxis.setDrawLabels(false);
			xAxis.setDrawAxisLine(true);
			xAxis.setTextColor(mActivity.getResources().getColor(R.color.white));
			xAxis.setAxisLineColor(mActivity.getResources().getColor(R.color.white_50p));

			set1.setHighLightColor(mActivity.getResources().getColor(R.color.white));
			mNoSpendData.setVisibility(View.GONE);
		}
		set1.setBarSpacePercent(70f);
		set1.setValueTypeface(mTf);

		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set1);

		if(lastData != null) {
			mCurrentlySelectedDay = Calendar.getInstance();
			mCurrentlySelectedDay.setTimeInMillis(lastData.millis);
			setupDayView(mCurrentlySelectedDay, lastData.amount);
		}

		BarData data = new BarData(xVals, dataSets);
		data.setValueFormatter(mCustomFormatter);
		data.setValueTextColor(txnCount == 0? mActivity.getResources().getColor(R.color.WalnuttxtBlueTrans24) : mActivity.getResources().getColor(R.color.white));

		m30DaySpendChart.setTag(daySpendBars);
		m30DaySpendChart.setData(data);
		m30DaySpendChart.setVisibleXRange(totalDays);
		data.setValueTextSize(12);
		m30DaySpendChart.moveViewToX(m30DaySpendChart.getXValCount());
		m30DaySpendChart.highlightValue(mLastBarSelectedIndex, 0);

		if (mIsTopSpendAnimated && !animate){
			m30DaySpendChart.setVisibility(View.VISIBLE);
		}else {
			m30DaySpendChart.setVisibility(View.GONE);
			m30DaySpendChart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						m30DaySpendChart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						m30DaySpendChart.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					int delay = mIsTopSpendAnimated ? 0 : START_ANIMATION_DELAY;

					mGraphPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							m30DaySpendChart.setVisibility(View.VISIBLE);
							m30DaySpendChart.animateY(Constants.BAR_GRAPH_ANIM_DURATION, Constants.EasingOptionBar);
						}
					}, delay);

					mIsTopSpendAnimated = true;
				}
			});
		}
	}


	/**
	 * Swaps the chart in the day container to match mDaySelectPosition, then fills it; the other
	 * chart is detached but keeps its data.
	 */
	private void setupDaySpendGraph(boolean animate){
		mDayChartContainer.removeAllViews();
		if (mDaySelectPosition == 0) {
			mDayChartContainer.addView(m7DaySpendChart);
			setup7DaySpendGraph(animate);
		}
		else{
			mDayChartContainer.addView(m30DaySpendChart);
			setup30DaySpendGraph(animate);
		}
	}
	/**
	 * Same day walk as the 30-day chart but over 6 days back, giving 7 points from six days ago to
	 * today, labelled as two-digit day, apostrophe and short month. The points are drawn as a
	 * filled line, and the last day fills the header.
	 */
	private void setup7DaySpendGraph(boolean animate) {
		long txnCount = mTxnCount;
		ArrayList<SpendBarData> daySpendBars = new ArrayList<SpendBarData>();
        int totalDays = 6;
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM",Locale.US);
		Calendar currentMonth = Calendar.getInstance();
		Calendar dayStart = Calendar.getInstance();
		dayStart.add(Calendar.DAY_OF_YEAR, -(totalDays));
		SpendBarData lastData=null;
		Calendar startDay = Calendar.getInstance();
		startDay.add(Calendar.DAY_OF_YEAR, -totalDays);
		Util.DateTimeUtil.setTimeToBeginningOfDay(startDay);
		double[] days = mDBHelper.calculateDaySpendsForNoOfDays(startDay, Calendar.getInstance());
		int i=0;
		while (dayStart.before(currentMonth)) {
			Util.DateTimeUtil.setTimeToBeginningOfDay(dayStart);

			Calendar dayEnd = Calendar.getInstance();
			dayEnd.setTime(dayStart.getTime());
			Util.DateTimeUtil.setTimeToEndofDay(dayEnd);

			SpendBarData data = new SpendBarData();
			data.amount = days[i];
			data.key = sdf.format(dayStart.getTime());
			data.millis = dayStart.getTimeInMillis();

			xVals.add(data.key);
			float val = (float) (data.amount < 0 ? 0 : data.amount);
			yVals1.add(new BarEntry(val, i));

			daySpendBars.add(data);

			dayStart.add(Calendar.DATE, 1);
			lastData=data;
			i++;
		}
        if (txnCount == 0) {
            addDummyDayData(daySpendBars, yVals1);
            m7DaySpendChart.setOnChartValueSelectedListener(null);
			mDayContainer.setVisibility(View.INVISIBLE);
        } else {
            m7DaySpendChart.setOnChartValueSelectedListener(mDayBarClickListener);
			m7DaySpendChart.setOnChartLongPressedListener(m7DayChartLongClickListener);
			mDayContainer.setVisibility(View.VISIBLE);
        }

        LineDataSet set1 = new LineDataSet(yVals1, "DataSet 1");
        set1.setDrawValues(true);

        set1.setFillColor(mActivity.getResources().getColor(R.color.WalnutGraphBarColor80Alpha));
        set1.setDrawFilled(true);
        set1.setDrawCubic(false);
        set1.setLineWidth(0.1f);
        set1.setCircleSize(2f);
        set1.setValueTypeface(mTf);
        set1.setValueTextSize(12f);
		int color = Color.argb(80,255,255,255);
        if (txnCount == 0) {
            set1.setFillAlpha(85);
            set1.setColor(color);
            set1.setHighLightColor(color);
            set1.setDrawValues(false);
			set1.setValueTextColor(color);
            set1.setCircleColorHole(color);
            set1.setCircleColor(color);
            XAxis xAxis = m7DaySpendChart.getXAxis();
            xAxis.setTextColor(color);
			mNoSpendData.setVisibility(View.GONE);
        } else {
            set1.setFillAlpha(255);
            set1.setColor(mActivity.getResources().getColor(R.color.white));
            set1.setHighLightColor(mActivity.getResources().getColor(R.color.white));

			set1.setValueTextColor(mActivity.getResources().getColor(R.color.white));

            set1.setCircleColorHole(mActivity.getResources().getColor(R.color.white));
            set1.setCircleColor(mActivity.getResources().getColor(R.color.white));

			XAxis xAxis = m7DaySpendChart.getXAxis();
            xAxis.setTextColor(mActivity.getResources().getColor(R.color.white));
			mNoSpendData.setVisibility(View.GONE);
        }

        YAxis leftAxis = m7DaySpendChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawLabels(false);

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(set1); // add the datasets

        LineData data = new LineData(xVals, dataSets);
        data.setValueFormatter(mGraphValueFormatter);

        m7DaySpendChart.setTag(daySpendBars);
        m7DaySpendChart.setData(data);
        m7DaySpendChart.getXAxis().setValues(xVals);
        m7DaySpendChart.setVisibleXRange(totalDays);
        m7DaySpendChart.getXAxis().setDrawLabels(true);

		if(lastData != null) {
			mCurrentlySelectedDay = Calendar.getInstance();
			mCurrentlySelectedDay.setTimeInMillis(lastData.millis);
			setupDayView(mCurrentlySelectedDay, lastData.amount);
		}
        Legend l = m7DaySpendChart.getLegend();
        l.setEnabled(false);

		m7DaySpendChart.moveViewToX(m7DaySpendChart.getXValCount());

		if (mIsTopSpendAnimated && !animate){
			m7DaySpendChart.setVisibility(View.VISIBLE);
			m7DaySpendChart.animateY(1, Constants.EasingOptionBar);
		}else {
			m7DaySpendChart.setVisibility(View.GONE);
			m7DaySpendChart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						m7DaySpendChart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						m7DaySpendChart.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					int delay = mIsTopSpendAnimated ? 0 : START_ANIMATION_DELAY;

					mGraphPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							m7DaySpendChart.setVisibility(View.VISIBLE);
							m7DaySpendChart.animateY(Constants.BAR_GRAPH_ANIM_DURATION, Constants.EasingOptionBar);
						}
					}, delay);

					mIsTopSpendAnimated = true;
				}
			});
		}
	}

	/**
	 * Header text is the short weekday, day number with suffix and short month, followed by the
	 * amount formatted by the graph formatter.
	 */
	private void setupDayView(Calendar cal, double amount){
    	mDayDate.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) +
							", " + Util.DateTimeUtil.getDayNumberWithSuffix(cal.get(Calendar.DATE))
							+ " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
		mDayAmount.setText(mGraphValueFormatter.getFormattedValue((float)amount));
	}

	/**
	 * Replaces bar values with a dummy shape scaled to the budget, using a floor of 1000: each bar
	 * is spends[i] * budget / 100 in integer math. A value of 40 with a budget of 25000 gives
	 * 10000, and with no budget gives 400. The resource array must have at least as many entries
	 * as there are bars.
	 */
	private void addDummyData(ArrayList<SpendBarData> monthSpendBars, ArrayList<BarEntry> yVals, int category) {

		int spends[];
		if (category==DAYS_30BAR)
			spends = mActivity.getResources().getIntArray(R.array.spendchart_30days_dummydata);
		else if (category==MONTH_BAR)
			spends = mActivity.getResources().getIntArray(R.array.spendchart_month_dummydata);
		else
			spends = mActivity.getResources().getIntArray(R.array.spendchart_7days_dummydata);

		int goal = sp.getInt("Pref-Credit-Limit", 0);
		if (goal < 1000) {
			goal = 1000;
		}

		for (int i = 0; i < monthSpendBars.size(); i++) {
			SpendBarData data = new SpendBarData();
			data.amount = (spends[i]*goal)/100;

			BarEntry entry = yVals.get(i);
			entry.setVal((spends[i]*goal)/100);
		}
	}


	/**
	 * Puts the raw dummy values onto the 7-day points without scaling; the array must cover every
	 * point.
	 */
	private void addDummyDayData(ArrayList<SpendBarData> spendBars, ArrayList<Entry> yVals) {
		int spends[] = mActivity.getResources().getIntArray(R.array.spendchart_7days_dummydata);

		for (int i = 0; i < spendBars.size(); i++) {
			SpendBarData data = new SpendBarData();
			data.amount = spends[i];

			Entry entry = yVals.get(i);
			entry.setVal(spends[i]);
		}
	}

	/**
	 * Builds two random cumulative lines of 30 points; each day adds a value below 5000 with a
	 * one-in-four chance, so the shape changes on every redraw. Returns the larger final total,
	 * which the caller uses to scale the axis.
	 */
	private int addLineChartDummyData(ArrayList<LineDataSet> dataSetArrayList)
	{

		ArrayList<Entry> avgDay = new ArrayList<Entry>();

		ArrayList<Entry> currentMonthDay = new ArrayList<Entry>();

		Random r = new Random();


		int sum1 = 0;
		int sum2 = 0;
		for (int i =0; i < 30;i++)
		{
			if (r.nextInt(4)%4==0)
				sum1 += r.nextInt(5000);
			if (r.nextInt(4)%4==0)
				sum2 += r.nextInt(5000);

			avgDay.add(i, new Entry(sum1, i));
			currentMonthDay.add(i, new Entry(sum2, i));

		}

		LineDataSet avgMonthDataset, currentMonthDataSet;

		avgMonthDataset = new LineDataSet(avgDay, "Avg values");
		currentMonthDataSet = new LineDataSet(currentMonthDay, "Current values");

		dataSetArrayList.add(avgMonthDataset);
		dataSetArrayList.add(currentMonthDataSet);

		return Math.max(sum1,sum2);
	}

    /**
     *  Forwards library selection callbacks to the four-argument variant with analytics enabled.
     */
    private abstract class OnChartValueSelectedListenerHelper implements OnChartValueSelectedListener {
        @Override
        public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
            onValueSelected(e,dataSetIndex, h, true);
        }

        @Override
        public void onNothingSelected() {
        }

        /**
         * Long-press paths call this directly with false, so a long press sends only its own
         * analytics hit rather than the short-press one as well.
         */
        abstract void onValueSelected(Entry e, int dataSetIndex, Highlight h, boolean generateAnalytics);
    }

	/**
	 * Opens the spends screen for the tapped month using the end millis stored on its bar, and
	 * clears the highlight so the bar does not stay selected after returning.
	 */
	private class BarClickListener implements OnChartValueSelectedListener{

		@Override
		public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
			WalnutApp.getInstance().sendAppStatsHit("BarchartClicked","Short",1);
			ArrayList<SpendBarData> spendBarDataArrayList;
			spendBarDataArrayList = (ArrayList) mMonthSpendChart.getTag();

			if (mMonthSpendChart != null)
				mMonthSpendChart.resetHighlight();

			SpendBarData data = spendBarDataArrayList.get(e.getXIndex());
			if (data != null) {
				Intent intent = new Intent(mActivity, SpendViewActivity.class);
				intent.putExtra("startPoint", data.millis);
				intent.putExtra("accountPosition", 0);
				intent.putExtra("monthSelection", true);
				mActivity.startActivityForResult(intent, 4448);
			}
		}

		@Override
		public void onNothingSelected() {

		}
	}

	/**
	 * Shows the press-and-hold hint once. The preference is set only when the toast actually
	 * shows, so while the OTP dialog is up the hint waits for a later tap.
	 */
	private void showFirstTimeClickedToast(){
		boolean isFirstTimeClick = sp.getBoolean("Pref-FirstTimeGraphClicked",false);
		if(!isFirstTimeClick){

			if (mActivity != null && !((MainActivity)mActivity).isOtpDialogShown()) {
				sp.edit().putBoolean("Pref-FirstTimeGraphClicked", true).apply();
				Toast.makeText(mActivity, "Press and hold to jump to spends", Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * The count is refreshed first so every setup picks real or dummy data consistently. The
	 * budget line follows the average chart because it uses the chart's new maximum to size the
	 * axis.
	 */
	private void redrawGraphs(){
		mTxnCount = mDBHelper.getTransactionCount();
		setupAvgDaySpendGraph(mCurrentlySelectedMonth, mAverageSelectPosition, false);
		redrawBudgetLine();
		setupMonthSpendGraph(false);
		setupDaySpendGraph(false);
	}


	/**
	 * Builds a standalone copy of the average-line chart for a notification. The heading compares
	 * this month with a 3-month or 2-month average, or with the previous month, depending on how
	 * far history goes back. The budget label and the selectors are hidden, and only the last
	 * point of the current month shows its value.
	 */
	public static View getNotificationView(Context context, DBHelper dbh){

		SpendsLayout spendsLayout = new SpendsLayout(context, dbh);
		spendsLayout.isNotificationView = true;

		LinearLayout container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.container_spends_notification , null);
		Calendar cal = Calendar.getInstance();
		String thisMonth = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
		Util.DateTimeUtil.setTimeToEndOfMonth(cal);
		// The history span is measured from the end of the first transaction's month to about the
		// end of last month, divided by 30 days and rounded. Data starting four months back gives
		// about 92 days, so 3; three months back gives about 61 days, so 2; two months back gives
		// about 30 days, so 1 and the previous month's name.
		cal.add(Calendar.MONTH, -2);
		Calendar mFirstTxnDate = dbh.getFirstTransactionDate();
		if (mFirstTxnDate.before(cal)){

			Util.DateTimeUtil.setTimeToEndOfMonth(mFirstTxnDate);
			cal.add(Calendar.MONTH, 1);

			double days30 = 30.0*24*60*60*1000;

			int actualAverageOfMonths = (int) Math.round((cal.getTimeInMillis() - mFirstTxnDate.getTimeInMillis())/days30);

			if (actualAverageOfMonths >= 3)
			((TextView)container.findViewById(R.id.tv_summary_details)).setText(thisMonth+" vs. 3 Month Average");
			else if(actualAverageOfMonths == 2)
				((TextView)container.findViewById(R.id.tv_summary_details)).setText(thisMonth+" vs. 2 Month Average");
			else
				((TextView)container.findViewById(R.id.tv_summary_details)).setText(thisMonth+" vs. " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH));
		}else {
			((TextView) container.findViewById(R.id.tv_summary_details)).setText(thisMonth);
		}

		int dp5 = (int) Util.dpToPx(context, 5);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			container.setPadding(dp5, dp5, dp5, dp5);
		}
		else {
			container.setPadding(dp5, dp5, dp5, (int) Util.dpToPx(context, 45));
		}
		View view =  spendsLayout.getAvgDaySpendChart();
		view.findViewById(R.id.avg_container).setVisibility(View.GONE);
		view.findViewById(R.id.budget_text).setVisibility(View.GONE);
		spendsLayout.setupAvgDaySpendGraph(Calendar.getInstance(), 0,false);
		float yMax = spendsLayout.mAvgDaySpendChart.getYMax();
		// The axis is reset to 18% above the data maximum, replacing the scale
		// setupAvgDaySpendGraph chose.
		spendsLayout.mAvgDaySpendChart.getAxisLeft().setAxisMaxValue((float)(yMax*1.18));
		container.addView(view);

		LineData lineData = ((LineChart)view.findViewById(R.id.avgavg_chart)).getLineData();
		LineDataSet currDataSet = lineData.getDataSetByIndex(lineData.getDataSetCount() - 1);
		currDataSet.setDrawValues(true);
		currDataSet.setValueTextColor(ContextCompat.getColor(context,R.color.white));
		currDataSet.setValueTextSize(12f);
		currDataSet.showValueOnlyForIndex(currDataSet.getYVals().size()-1);
		return container;
	}

    /**
     * Fills the permission card. Allow installs a one-shot listener on the host activity, which
     * the host must call for request 10003, and then asks for fine location. A grant hides the
     * card for good and records the preference and an analytics user property; a denial records
     * "NO" and leaves the card. Later hides the card and offers a snackbar that opens system
     * settings, but only if such a screen resolves.
     */
    private void showLocationPermBanner(){
        mNoLocationPermCard.removeAllViews();
        mNoLocationPermCard.setVisibility(View.VISIBLE);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_card_request_permission, null);

        view.findViewById(R.id.tv_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

				mActivity.mSpendsLayoutPermissionResultListener = new RequestPermissionResultListener() {
					@Override
					public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
						mActivity.mSpendsLayoutPermissionResultListener = null;
						if (requestCode == 10003) {
							if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								sp.edit().putBoolean("Pref-NoLocPermDenied", true).apply();
								mNoLocationPermCard.removeAllViews();
								mNoLocationPermCard.setVisibility(View.GONE);
								sp.edit().putString("Pref-LocationPermGiven", "LATER").apply();
								FirebaseAnalytics.getInstance(mActivity).setUserProperty("LocationPermission", "LATER");

							} else {
								sp.edit().putString("Pref-LocationPermGiven", "NO").apply();
								FirebaseAnalytics.getInstance(mActivity).setUserProperty("LocationPermission", "NO");
							}
						}
						return true;
					}
				};
                 ActivityCompat.requestPermissions(mActivity,
                         new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                         10003);
            }
        });

        view.findViewById(R.id.tv_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp.edit().putBoolean("Pref-NoLocPermDenied", true).apply();
                mNoLocationPermCard.removeAllViews();
                mNoLocationPermCard.setVisibility(View.GONE);
				Snackbar.make(mNoLocationPermCard, "You can still enable Location permission from settings", Snackbar.LENGTH_LONG)
						.setAction("Settings", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
								if (mActivity.getPackageManager().resolveActivity(intent, 0) != null)
									mActivity.startActivity(intent);
							}
						}).show();
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mNoLocationPermCard.addView(view, params);
    }


	/**
	 * Opens the monthly budget dialog. With income at 0, the seek bar spans 200 steps of 1000, up
	 * to 200000, and the generic markers show instead of the income ones. setValue fills both
	 * controls from the saved budget. Save parses the text with commas removed; unparseable text
	 * counts as 0, which stores no budget.
	 */
	private void showUserBudgetDialog() {

		int budget = sp.getInt("Pref-Credit-Limit", 0);
		int income = 0;

		AlertDialog.Builder builder  = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View view = inflater.inflate(R.layout.breakup_dialog, null);
		LinearLayout markerLL = (LinearLayout) view.findViewById(R.id.marker_ll);
		LinearLayout customMarkerLL = (LinearLayout) view.findViewById(R.id.marker_ll_custom);
		TextView midMarker = (TextView) view.findViewById(R.id.midmarker);
		TextView maxMarker = (TextView) view.findViewById(R.id.maxmarker);
		TextView budgetSuggestion = (TextView)view.findViewById(R.id.breakup_infotext);
		TextView budgetInfo = (TextView)view.findViewById(R.id.base_infotext);
		budgetInfo.setText("Monthly Budget");
		valueET = (EditText) view.findViewById(R.id.value_edittext);
		valueET.setTag(1);

		// The keyboard request is posted 200 ms later so the field is attached and can take focus
		// by then.
		valueET.postDelayed(new Runnable() {
			@Override
			public void run() {
				mInputMethodManager.showSoftInput(valueET,0);
			}
		}, 200);

		valueET.addTextChangedListener(new ValueChangeListener(valueET));
		valueSB = (SeekBar) view.findViewById(R.id.seekBar2);
		valueSB.setTag(1);

		float slab = 0.8f;
		if(income > 50000) slab = 0.7f;

		if (income > 0) {
			if (income < 1000) {
				valueSB.setMax(income);
			} else {
				valueSB.setMax(Math.round(income / 1000.0f));
			}

			String suggestion = mActivity.getString(R.string.user_budget_suggestion, nf.format((int)(slab*income)));
			if(budget > income) suggestion += "\n" + mActivity.getString(R.string.should_reduce_spends);
			budgetSuggestion.setText(suggestion);
			budgetSuggestion.setVisibility(View.VISIBLE);
			float midIncome = 0;
			if (midIncome < 1000) {
				midMarker.setVisibility(View.INVISIBLE);
			} else if (midIncome > 99999) {
				midMarker.setText(String.format("%.2f", midIncome / 100000f) + "L");
			} else {
				midMarker.setText(String.format("%.2f", midIncome / 1000f) + "K");
			}
			if (income < 1000) {
				maxMarker.setText(String.valueOf(income));
			} else if (income > 99999) {
				maxMarker.setText(String.format("%.2f", income / 100000f) + "L");
			} else {
				maxMarker.setText(String.format("%.2f", income / 1000f) + "K");
			}
			customMarkerLL.setVisibility(View.VISIBLE);
			markerLL.setVisibility(View.GONE);
		} else {
			valueSB.setMax(200);
			customMarkerLL.setVisibility(View.GONE);
			markerLL.setVisibility(View.VISIBLE);
			budgetSuggestion.setVisibility(View.GONE);
		}
		valueSB.setOnSeekBarChangeListener(mValueSeekbarListener);
		if (!(income > 0 && budget == 0)) setValue(budget, 0);
		builder.setView(view);

		LayoutInflater titleInflater = mActivity.getLayoutInflater();
		View titleView = titleInflater.inflate(R.layout.dialog_title_view, null);
		TextView mDialogTitle = (TextView) titleView.findViewById(R.id.title_text);
		mDialogTitle.setText(mActivity.getString(R.string.set_monthly_budget_title));

		builder.setCustomTitle(titleView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						double budget = 0;
						try {
							budget = Double.parseDouble(valueET.getText().toString().replace(",", ""));
						} catch (NumberFormatException ex) {
							Log.d(TAG, "Invalid number " + valueET.getText());
						}

						sp.edit().putInt("Pref-Credit-Limit", (int)budget).apply();
						updateBudget((int)budget);
						redrawBudgetLine();
						WalnutApp.getInstance().sendAppStatsHit("BudgetAdded","Budget",(long)budget);
					}
				})
                .setNegativeButton(R.string.cancel, null);

        // Colors are applied in the show listener because the buttons exist only once the dialog
        // is shown; dismissing it in any way lets the budget label open it again.
        final AlertDialog mDialog = builder.create();

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setDialogColor(mDialog);
            }
        });

		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mIsBudgetDialogShown = false;
			}
		});
		if (mActivity != null && !mActivity.isFinishing()){
			mDialog.show();
		}

	}

	/**
	 * Must run after show, when getButton returns the dialog's buttons.
	 */
	private void setDialogColor(AlertDialog dialog){

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.WalnutNameColor));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.WalnutNameColor));
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mActivity, R.color.WalnutNameColor));
	}

	/**
	 * excludeFlag is a bit mask: bit 2 leaves the text alone and bit 1 the seek bar, so 0 updates
	 * both. Positive values fill the text with the cursor at the end, and 0 or less clears it. The
	 * seek bar takes value / 1000, except for a saved income between 1 and 999, where it takes the
	 * raw value. For example, setValue(25000, 0) shows "25000" and step 25. Always returns true.
	 */
	public boolean setValue(int progress, int excludeFlag){
		if ((excludeFlag & 2) == 0) {
			isValueSetByCode = true;
			if (progress > 0) {
				int info = (Integer)valueSB.getTag();
				if (info == 1 && excludeFlag != 0) {
					int income = sp.getInt("Pref-User-Income", 0);
					if (income > 0 && income < 1000)
						valueET.setText(String.valueOf(progress / 1000));
					else
						valueET.setText(String.valueOf(progress));
				} else
					valueET.setText(String.valueOf(progress));
				valueET.setSelection(valueET.getText().length());
			} else {
				valueET.setText("");
				valueET.setSelection(valueET.getText().length());
			}
		}
		if ((excludeFlag & 1) == 0) {
			int info = (Integer)valueSB.getTag();
			if (info == 1) {
				int income = sp.getInt("Pref-User-Income", 0);
				if (income < 1000 && income != 0)
					valueSB.setProgress(progress);
				else
					valueSB.setProgress(progress/1000);
			} else {
				valueSB.setProgress(progress/1000);
			}
		}
		return true;
	}
	/**
	 * Shows the saved budget or the prompt to set one; skipped when there is no activity, which is
	 * the case in the notification instance.
	 */
	private void updateBudget(int budget){

		if(mActivity != null){
			if (budget > 0){
				mBudget.setText("Budget " + nf.format(budget));
			}else {
				mBudget.setText(mActivity.getString(R.string.set_monthly_budget_text));
			}
		}
	}

	/**
	 * Simulates a tap on the budget label, opening the budget dialog unless one is already open.
	 */
	public void notificationActionSetBudget() {
		mBudget.performClick();
	}

	/**
	 * Loads the insights meant for the main screen and shows them only when there are some and the
	 * activity is not finishing. Card width is 75% of the screen, height follows the 1000 by 563
	 * ratio, and the side padding is half the remaining width. When insights show, the ATM
	 * promotion card is hidden.
	 */
	private void setupInsightsCarousal() {
		mNotifications = mDBHelper.getNotificationsForMainScreen();
		if(mNotifications != null && mNotifications.size() > 0 &&
				!mActivity.isFinishing()) {
			mInsightsCarousal.setVisibility(View.VISIBLE);
			DisplayMetrics metrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = (int) (metrics.widthPixels * assumedCoverage);
			int height = width * assumedHeight / assumedWidth;
			int padding = (int) (metrics.widthPixels * (1 - assumedCoverage)) / 2;
			mInsightsCarousal.setPadding(padding);
			mInsightsCarousal.setHeight(height);

			mCarousalAdapter = new InsightsCarousalAdapter(mActivity, mNotifications);
			mCarousalAdapter.setViewWidthHeight(width, height);
			mCarousalAdapter.setOnItemClickListener(mInsightsItemClickListener);
			mCarousalAdapter.setOnCancelClickListener(mInsightsCancelClickListener);
			mInsightsCarousal.setAdapter(mCarousalAdapter);

			if(mATMFeaturePromotionContainer != null) {
				mATMFeaturePromotionContainer.setVisibility(View.GONE);
			}
		} else {
			mInsightsCarousal.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the database holds no statements and no events at all; then the full reminder
	 * empty state replaces the "no pending bills" text.
	 */
	private boolean showReminderEmptyState(){

		long stmtCnt = mDBHelper.getStatementTable().getStatementCount();
		long eventCnt = mDBHelper.getEventTable().getCount();

		return (stmtCnt == 0 && eventCnt == 0);
	}


}
