/*
 * Shows a review screen for one account: a six-bar chart of statement amounts above a sectioned
 * list holding the selected statement, its linked payments and the transactions of its period.
 * onCreate resolves the account from the intent, picks a Bill subclass by account type through
 * BillFactory, and starts ReadDBTask, which loads statements and transactions off the main thread
 * and hands them to that Bill. The Bill then decides the month index, the bars and the period's
 * transactions, which setupStatementGraph and setupTransactionListView render; tapping a bar moves
 * selectedPoint and reruns both. A settings dialog edits the account, and each edit marks a reload
 * result and broadcasts an update that the local receiver answers by reloading. finish() returns
 * mResultCode and mResultIntent to the caller.
 */
package com.evdevio.walnut.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.PaymentTransactionAdapter;
import com.evdevio.walnut.app.adapters.ReminderAdapterRecycler;
import com.evdevio.walnut.app.adapters.SectionAdapter;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.adapters.TxnAdapter;
import com.evdevio.walnut.app.adapters.TxnAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.views.LOCDrawDownActivity;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.views.CategoryView;
import com.evdevio.walnut.app.views.GraphValueFormatter;
import com.evdevio.walnut.app.views.StrippedCalendarView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BillReviewActivity extends AppCompatActivity
{
	/**
	 * Used both as the log tag and as the screen name sent to the analytics tracker in onCreate.
	 */
	private static final String TAG = BillReviewActivity.class.getSimpleName();

	/**
	 * Header block above the list; the scroll listener translates it upward as the list scrolls
	 * and resetTopViews puts it back at 0.
	 */
	private View mTopView;
	/**
	 * Container of the graph pager; its height is the reference point when the scroll listener
	 * computes the graph shadow's alpha.
	 */
	private View mPagerView;

	/**
	 * Millis from the intent or the saved state; when nonzero it seeds selectedPoint, so the
	 * screen opens on that month instead of the newest statement.
	 */
	private long startPoint;
	/**
	 * Statement whose notification is cancelled on entry; -1 means there is none.
	 */
	private long stmtId;
	private int accountId;

	/**
	 * One-element array holding the account id, passed as the single vararg to ReadDBTask.
	 */
	int[] mAccountIds;
	/**
	 * Backing list of mTxnAdapter; setupTransactionListView clears and refills this same instance,
	 * so the adapter keeps its reference.
	 */
	private ArrayList<ShortSms> mTxnList;
	private TxnAdapterRecycler mTxnAdapter;
	private RecyclerView mTxnListView;
	/**
	 * Wraps mTxnAdapter and inserts the header, statement and payment sections around its rows.
	 */
	private SectionAdapter mSectionedAdapter;

	private SharedPreferences sp;
	private Toolbar mToolbar;
	private BillFactory mBillFactory;

	/**
	 * mDbHelper must be set before handleIntent because handleIntent reads the account from it.
	 * handleIntent may call finish() when the account is missing, yet this method still sends the
	 * tracker hit and registers the receiver, which onDestroy unregisters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(TAG, "---------- OnCreate-----------");

		setContentView(R.layout.activity_bill_review);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		Util.adjustCutoutDisplay(mToolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mDbHelper = WalnutApp.getInstance().getDbHelper();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		walnutApp = WalnutApp.getInstance();
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		Intent intent = getIntent();
		// Also builds the header and the list and starts the first data load.
		handleIntent(intent, savedInstanceState);

		Tracker tracker = ((WalnutApp) getApplication()).getTracker();
		tracker.setScreenName(TAG);
		tracker.send(new HitBuilders.AppViewBuilder().build());

		// Paired with the unregister in onDestroy, and in the delete confirmation that unregisters
		// before finishing.
		mLocalBroadcastManager.registerReceiver(mWalnutReceiver, makeWalnutUpdatesIntentFilter());

	}

	/**
	 * Holds the general update action and the two loan actions; the receiver reloads the screen
	 * for each of them.
	 */
	public static IntentFilter makeWalnutUpdatesIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("walnut.app.WALNUT_UPDATE");
		intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
		intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");

		return intentFilter;
	}

	/**
	 * Launch action, written to the saved state under "actionToPerform" so it survives recreation.
	 */
	private String mAction;
	/**
	 * The extras are read once up front. On a fresh start startPoint, accountId and the action are
	 * read from the intent again, with accountId defaulting to 0. After recreation they come from
	 * the saved bundle. Only then is the account loaded, and without an account nothing else runs.
	 */
	private void handleIntent(Intent intent, Bundle savedInstanceState)
	{
		startPoint = intent.getLongExtra("startPoint", 0);
		accountId = intent.getIntExtra("accountID", -1);
		stmtId = intent.getLongExtra("stmtID", -1);
		String action = intent.getAction();

		// Uses the stmtID extra even after recreation, since the saved bundle does not store it.
		cancelNotification(stmtId);
		//if null it means we didnt recreate and we r starting for the first time
		if (savedInstanceState == null)
		{
			startPoint = intent.getLongExtra("startPoint", 0);
			accountId = intent.getIntExtra("accountID", 0);
			mAction = intent.getAction();
		} else
		{
			startPoint = savedInstanceState.getLong("startPoint", 0);
			accountId = savedInstanceState.getInt("accountID", 0);
			mAction = savedInstanceState.getString("actionToPerform");
		}
		// When startPoint is 0, selectedPoint stays 0 and ReadDBTask.onPostExecute later picks the
		// due date of the first loaded statement.
		if (startPoint != 0)
			selectedPoint = startPoint;

		// An intent action of "LaunchSettings" sets openSettings.
		if(TextUtils.equals(mAction, "LaunchSettings"))
			openSettings = true;
		Log.i(TAG, "Start point: " + new Date(startPoint));

		Log.i(TAG, "startPoint:" + this.startPoint);
		Log.i(TAG, "accountId:" + this.accountId);
		// mNf and mTf must exist before setupView, because getStmtBarChart passes mNf to its value
		// formatter and applies mTf to the X axis.
		mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
		mTf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

		mBillFactory = new BillFactory();
		// A missing account shows a toast and finishes before any view or data setup, so later
		// code may dereference account and mBill.
		account = mDbHelper.getAccountById(accountId, false);
		if(account == null)
		{
			Toast.makeText(this, getResources().getString(R.string.account_not_found), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Chooses the subclass that decides how months, bars and periods are derived for this
		// account type.
		mBill = mBillFactory.getBill(account);
		mAccountIds = new int[]{account.get_id()};

		// Must run before setupView, because setupView reads mColor when it builds the chart, and
		// setupHeaderView is what sets mColor.
		setupHeaderView();
		setupView();
		// Starts the asynchronous load; the graph and list stay empty until
		// ReadDBTask.onPostExecute runs.
		readData();
	}

	/**
	 * The notification is cancelled by tag and id: the tag is the stored statement's body, or null
	 * when no statement is found, and the id is stmtId narrowed to int.
	 */
	private void cancelNotification(long stmtId)
	{
		if (stmtId != -1)
		{
			Statement statement = DBHelper.getInstance(this).getStatement(stmtId);
			String notificationTag = statement != null ? statement.getBody() : null;
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationTag, (int) stmtId);
		}
	}

	private String mTitle;

	/**
	 * Wires views and adapters only; no data is shown until ReadDBTask delivers.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void setupView()
	{
		mTopView = findViewById(R.id.top_ll);
		mPagerView = findViewById(R.id.pager_rl);
		mTxnListView = (RecyclerView) findViewById(R.id.txn_list);
		mSpendPager = (ViewPager) findViewById(R.id.spend_pager);
		mToolbarShadow = findViewById(R.id.toolbar_shadow);
		mGraphShadow = findViewById(R.id.graph_shadow);
		noData = (TextView) findViewById(R.id.no_data_tv);

		// The chart is created in code rather than inflated; setupStatementGraph later adds it to
		// mViews, which is what makes it a page of the pager.
		mStmtChart = getStmtBarChart(mColor);
		// Runs the Y animation once, after the chart's first layout, when it has a size. The
		// listener removes itself first so later layout passes do not replay the animation. Below
		// API 16 the older method name is the only one available.
		mStmtChart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					mStmtChart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					mStmtChart.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				mStmtChart.animateY(Constants.BAR_GRAPH_ANIM_DURATION, Constants.EasingOptionBar);
			}
		});

		// The adapter shares mViews, which is empty at this point; setupStatementGraph adds the
		// chart and calls notifyDataSetChanged.
		SimplePagerAdapter adapter = new SimplePagerAdapter(mViews);
		mSpendPager.setAdapter(adapter);

		mPagerView.setBackgroundColor(getResources().getColor(R.color.transaction_list_background));

		// noData is padded by the header height so its text appears below the header that overlays
		// the list.
		mParallaxHeight = getResources().getDimensionPixelSize(R.dimen.parallax_height);
		noData.setPadding(0, mParallaxHeight, 0, 0);
		noData.setText("No Spends");

		/* TXN List */
		mTxnListView.setBackgroundColor(getResources().getColor(R.color.transaction_list_background));
        /*
        PaddingView & EmptyView have to have a full height of the parallaxHeight.
        so that the buttons displayed while clicking on an item is shown fully.
        if the height of the paddingView& EmptyView is lower then the parallelheight
        then the buttons are shown partially and also a scroll is applied
        to fully show the buttons
         */
		View paddingView = new View(this);
		// Sits in the adapter as the list's top spacer with the height of the header, so the first
		// real row starts below the overlaid graph; being clickable, it takes taps that land on
		// it.
		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, mParallaxHeight);
		paddingView.setLayoutParams(params);
		paddingView.setMinimumHeight(mParallaxHeight);
		paddingView.setClickable(true);

		// Zero-height view handed to the adapter alongside the spacer.
		View emptyView = new View(this);
		RecyclerView.LayoutParams params1 = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0);
		emptyView.setLayoutParams(params1);
		emptyView.setMinimumHeight(0);


		mTxnList = new ArrayList<ShortSms>();
		// Row taps go to TxnListListener and category taps to mCategoryClickListener.
		mTxnAdapter = new TxnAdapterRecycler(this, mTxnList, paddingView, emptyView,
				new TxnListListener(),
				mCategoryClickListener);
		mTxnAdapter.showDivider(true);
		mTxnAdapter.setHeaderVisible(false);
		mSectionedAdapter = new SectionAdapter(this, R.layout.section_header, mTxnAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mTxnListView.setLayoutManager(layoutManager);
		mTxnListView.setAdapter(mSectionedAdapter);
		mTxnListView.setHasFixedSize(true);
		// Any touch on the list clears mIgnoreScrolling so the scroll listener resumes moving the
		// header; returning false lets the RecyclerView still process the event.
		mTxnListView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mIgnoreScrolling = false;
				return false;
			}
		});
		mTxnListView.addOnScrollListener(mListScrollListener);
	}

	/**
	 * Zoom, pinch, double-tap and drag highlighting are all turned off, so the only interaction
	 * left is tapping a bar, which BarClickListener handles. Both Y axes draw neither lines nor
	 * labels; bar values are drawn above the bars instead. The color passed in tints the axes, and
	 * setupStatementGraph re-tints them with mColor on every redraw.
	 */
	@SuppressLint({"ClickableViewAccessibility", "NewApi"})
	public BarChart getStmtBarChart(final int color)
	{
		final GraphValueFormatter vf = new GraphValueFormatter(mNf);
		BarChart barChart = new BarChart(this);

		barChart.setRoundedBarEnabled(true);
		barChart.setDrawValueAboveBar(true);
		barChart.setDrawBarShadow(true);
		barChart.setDrawGridBackground(false);
		barChart.setDescription("");

		Legend legend = barChart.getLegend();
		legend.setEnabled(false);
		barChart.setPinchZoom(false);
		barChart.setScaleEnabled(false);
		barChart.setDoubleTapToZoomEnabled(false);
		barChart.setHighlightPerDragEnabled(false);

		barChart.setOnChartValueSelectedListener(new BarClickListener());

		XAxis xAxis = barChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(5);
		xAxis.setLabelsToSkip(0);
		xAxis.setAxisLineWidth(1f);
		xAxis.setAxisLineColor(color);
		xAxis.setTextSize(12f);
		xAxis.setTextColor(color);
		xAxis.setTypeface(mTf);

		YAxis yLeft = barChart.getAxisLeft();
		yLeft.setDrawGridLines(false);
		yLeft.setDrawAxisLine(false);
		yLeft.setDrawLabels(false);
		yLeft.setAxisLineColor(color);
		yLeft.setTextColor(color);
		yLeft.setValueFormatter(vf);

		YAxis yRight = barChart.getAxisRight();
		yRight.setDrawGridLines(false);
		yRight.setDrawAxisLine(false);
		yRight.setDrawLabels(false);
		yRight.setAxisLineColor(color);
		yRight.setTextColor(color);
		yRight.setValueFormatter(vf);

		return barChart;
	}

	/**
	 * Sets the toolbar's title and subtitle views when the layout has them, and colors the
	 * toolbar. An empty subtitle hides its view; nothing here shows it again.
	 */
	public void onSectionAttached(String sectionTitle, String actionbarTitle, int color)
	{
		TextView toolbarTitle = (TextView) mToolbar.findViewById(R.id.title);
		if (toolbarTitle != null)
		{
			toolbarTitle.setText(sectionTitle);
		}
		TextView toolbarSubTitle = (TextView) mToolbar.findViewById(R.id.subtitle);
		if (toolbarSubTitle != null)
		{
			toolbarSubTitle.setText(actionbarTitle);
			if (TextUtils.isEmpty(actionbarTitle))
			{
				toolbarSubTitle.setVisibility(View.GONE);
			}
		}
		mToolbar.setBackgroundColor(color);
	}

	@Override
	public void onStart()
	{
		Log.i(TAG, "---------- onStart -----------");
		super.onStart();
	}

	@Override
	public void onResume()
	{
		Log.i(TAG, "---------- onResume -----------");
		super.onResume();
	}

	@Override
	public void onStop()
	{
		Log.i(TAG, "------- onStop------- ");
		super.onStop();
	}

	/**
	 * mSpendPager is null when handleIntent finished early before setupView, hence the check.
	 * mViews is cleared and the adapter notified before the pager's views are removed, so the
	 * adapter never reports a page that no longer exists. Cancelling the pending read task makes
	 * its onPostExecute return without touching views.
	 */
	@Override
	public void onDestroy()
	{
		Log.i(TAG, "------- onDestroy------- ");
		super.onDestroy();
		if(mSpendPager != null)
		{
			mViews.clear();
			mSpendPager.getAdapter().notifyDataSetChanged();
			mSpendPager.removeAllViews();
		}

		if(mReadDbTask != null)
			mReadDbTask.cancel(true);

		mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.i(TAG, "------- onCreateOptionsMenu------- ");
		getMenuInflater().inflate(R.menu.bill_review, menu);
		return true;
	}

	/**
	 * Settings opens the account dialog; home finishes and returns true at once; any other item
	 * finishes and then falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch(id)
		{
			case R.id.action_settings:
				showBillReviewSettingsDialog();
				break;

			case android.R.id.home:
				finish();
				return true;
			default:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A new task is created on every call and run on the thread-pool executor, so loads can
	 * overlap. mReadDbTask keeps only the newest one, and that is the only task onDestroy cancels.
	 */
	private void readData()
	{
		mReadDbTask = new ReadDBTask(this);
		mReadDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAccountIds);
	}

	/**
	 * Re-reads the account row first, so edits made elsewhere show in the header before the data
	 * reload.
	 */
	private void onNewDataAvailable() {
		Log.i(TAG, "---------- onNewDataAvailable -----------");
		if(account != null)
		{
			account = mDbHelper.getAccountById(account.get_id(), false);
			setupHeaderView();
			readData();
		}
	}

	/**
	 * 4449 comes from the transaction screens started by this activity and 4451 from the link
	 * button of the bill amount dialog; the other codes are handled but not started here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
			case 4449:
			case 4532:
				if(resultCode == RESULT_OK)
				{
					// Keeps RESULT_OK so finish() reports a change to the caller.
					mResultCode = resultCode;
					onNewDataAvailable();
				}
				break;
			// Fills the open bill amount dialog with the chosen transaction's amount and a "Linked
			// to" label. The watcher is added after the text is set, so the prefill itself does
			// not clear the link; any later edit hides the label and sets mIsLinkedToTransaction
			// false, so Done then records a manual payment instead.
			case 4451:
				if(resultCode != RESULT_OK)
					return;
				long txnId = data.getLongExtra("TransactionId", -1);
				mTransaction = mDbHelper.getTransaction(txnId);
				if(mAmountET != null && mTransaction != null && mDateTv != null)
				{
					mAmountET.setText(String.valueOf(mTransaction.getAmount()));
					// Two single quotes are a literal quote in SimpleDateFormat, so a date formats
					// like 05'Mar.
					SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM", Locale.US);
					CharSequence d = sdf.format(mTransaction.getTxnDate().getTime());

					String s = "Linked to " + mTransaction.getPlaceName() + " (" + d.toString() + ")";
					mDateTv.setText(s);
					mDateTv.setVisibility(View.VISIBLE);
					mIsLinkedToTransaction = true;
					mAmountET.addTextChangedListener(new TextWatcher()
					{
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
							mDateTv.setVisibility(View.INVISIBLE);
							mIsLinkedToTransaction = false;
						}

						@Override
						public void afterTextChanged(Editable s)
						{

						}
					});
				}
				mResultIntent = new Intent();
				mResultIntent.setAction("ReloadData");
				mResultCode = RESULT_OK;
				break;
			case 4459:
				if(resultCode == RESULT_OK)
				{
					String uuid = data.getStringExtra("PaymentTxnUUID");
					if(uuid != null)
						readData();
				}
				break;
			// Opens the drawdown screen only when the returned uuid is non-empty and ReturnData
			// exists, passing the statement UUID when there is one.
			case 4516:
				if(resultCode == RESULT_OK)
				{
					String uuid = data.getStringExtra("uuid");
					if(!TextUtils.isEmpty(uuid))
					{
						final Bundle extras = data.getBundleExtra("ReturnData");
						if (extras != null)
						{
							String stmtUUID = extras.getString("StmtUUID");
							if(!TextUtils.isEmpty(stmtUUID))
							{
								startActivity(LOCDrawDownActivity.launchBillDrawdownIntent(this, uuid, stmtUUID));
							}
							else
							{
								startActivity(LOCDrawDownActivity.launchIntent(this, uuid));
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Same path as onNewDataAvailable; the receiver calls it after setReloadData.
	 */
	private void reloadData()
	{
		Log.i(TAG, "**** Reloading data ***");
		onNewDataAvailable();
	}

	private AlertDialog mSettingsDialog;
	private WalnutApp walnutApp;
	/**
	 * Builds the settings dialog, shows rows according to account type, and wires each row. Every
	 * editing handler except the color row first refuses with a toast when flag bit 1 is set; the
	 * delete confirmation sets that bit. Most handlers end by calling setReloadData and
	 * broadcasting an update so other screens refresh.
	 */
	private void showBillReviewSettingsDialog()
	{
		if (isFinishing())
			return;
		View v = LayoutInflater.from(this).inflate(R.layout.bill_review_settings, null);
		mSettingsDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
				.setView(v)
				.create();

		final ImageView hideAccountIV = (ImageView) v.findViewById(R.id.hide_icon);
		final ImageView changeColorIV = (ImageView) v.findViewById(R.id.color_coin);
		final ImageView expenseIconIV = (ImageView) v.findViewById(R.id.exp_icon);
		final TextView expenseTitleTV = (TextView) v.findViewById(R.id.exp_title_tv);
		final TextView expenseDescTV = (TextView) v.findViewById(R.id.exp_desc_tv);

		final ImageView stopReminderImage = (ImageView) v.findViewById(R.id.stop_reminder_image);
		final TextView stopReminderTitle = (TextView) v.findViewById(R.id.stop_reminder_title);
		final TextView stopReminderDesc = (TextView) v.findViewById(R.id.stop_reminder_desc);
		mBillCycleDescTV = (TextView) v.findViewById(R.id.billcycle_desc_tv);
		RelativeLayout billCycleRow = (RelativeLayout) v.findViewById(R.id.billcycle_container);
		RelativeLayout changeColorRow = (RelativeLayout) v.findViewById(R.id.color_container);
		RelativeLayout hideAccountRow = (RelativeLayout) v.findViewById(R.id.hide_container);
		RelativeLayout deleteAccountRow = (RelativeLayout) v.findViewById(R.id.delete_container);
		TextView deleteAccountDescTV = (TextView) v.findViewById(R.id.delete_desc_tv);
		RelativeLayout editAccountRow = (RelativeLayout) v.findViewById(R.id.edit_name_container);
		RelativeLayout expenseAccountRow = (RelativeLayout) v.findViewById(R.id.expense_container);
		RelativeLayout reminderRow = (RelativeLayout) v.findViewById(R.id.reminder_container);

		// The icon and both texts describe the action a tap will perform, so they show "start"
		// while reminders are stopped.
		stopReminderImage.setImageResource(account.isReminderStopped()? R.drawable.ic_reminders_created:R.drawable.ic_stop_reminders);
		stopReminderTitle.setText(getString(account.isReminderStopped()? R.string.start_reminder_title: R.string.stop_reminder_title));
		stopReminderDesc.setText(getString(account.isReminderStopped()? R.string.start_reminder_desc: R.string.stop_reminder_desc));

		Resources resources = getResources();
		// Wrapped and mutated so the tint applies to this drawable only and not to other users of
		// the same resource.
		Drawable changeColorDrawable = DrawableCompat.wrap(resources.getDrawable(R.drawable.colour_circle));
		Drawable changeColorDrawableWrapped = changeColorDrawable.mutate();
		DrawableCompat.setTint(changeColorDrawableWrapped, mColor);
		changeColorIV.setImageDrawable(changeColorDrawable);

		if(account != null)
		{
			changeColorRow.setVisibility(View.VISIBLE);
			// Types 11, 12 and 13 get a delete row, and type 13 also the reminder row; every other
			// type keeps its delete row hidden and gets the hide-bill description text.
			if(account.getType() == 11
					|| account.getType() == 12
					|| account.getType() == 13)
			{
				deleteAccountRow.setVisibility(View.VISIBLE);
				if(account.getType() == 13)
				{
					deleteAccountDescTV.setText(getResources().getString(R.string.reminder_delete_desc));
					reminderRow.setVisibility(View.VISIBLE);
				}
				else
				{
					deleteAccountDescTV.setText(getResources().getString(R.string.bill_delete_desc));
				}
			}
			else
			{
				deleteAccountDescTV.setText(getResources().getString(R.string.hide_bill_desc));
			}
			editAccountRow.setVisibility(View.VISIBLE);
			// For type 3 the bill cycle day comes from preferences under the key name + "-" + pan,
			// defaulting to 1, and is shown with its ordinal suffix.
			if(account.getType() == 3)
			{
				String key = account.getName() + "-" + account.getPan();
				int bcDate = sp.getInt(key, 1);
				account.setBillCycleDay(bcDate);
				mBillCycleDescTV.setText(getString(R.string.bill_cycle_settings_tv,
						Util.DateTimeUtil.getDayNumberWithSuffix(
								account.getBillCycleDay())));
				billCycleRow.setVisibility(View.VISIBLE);
			}
			if(account.getType() == 3
					|| account.getType() == 11
					|| account.getType() == 12)
			{
				expenseAccountRow.setVisibility(View.VISIBLE);
				// Flag bit 0x10 marks an account as not an expense, so mIsExpenseAccount is true
				// when the bit is clear. The row then offers the opposite action.
				mIsExpenseAccount = ((account.getFlags() & 0x10) == 0); //inverted
				expenseIconIV.setImageResource(mIsExpenseAccount ? R.drawable.ic_not_expense : R.drawable.ic_expense);
				expenseTitleTV.setText(mIsExpenseAccount ? R.string.not_an_expense_title : R.string.expense_title);
				expenseDescTV.setText(mIsExpenseAccount ? R.string.not_an_expense_desc : R.string.expense_desc);
			}
			hideAccountRow.setVisibility(View.VISIBLE);
			hideAccountIV.setImageResource(account.isEnabled()?R.drawable.ic_visible:R.drawable.ic_hide);
			billCycleRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(account != null && (account.getFlags() & 1) != 0)
					{
						Toast.makeText(BillReviewActivity.this, R.string.invalid_operation_msg, Toast.LENGTH_SHORT).show();
						return;
					}
					updateBillCycleDate(account, true);
				}
			});
			expenseAccountRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(account != null && (account.getFlags() & 1) != 0)
					{
						Toast.makeText(BillReviewActivity.this, R.string.invalid_operation_msg, Toast.LENGTH_SHORT).show();
						return;
					}
					// Flips the local state, writes it to this account and its child accounts,
					// then redraws the row texts for the new state.
					mIsExpenseAccount = !mIsExpenseAccount;
					setAccountExpense(mIsExpenseAccount);
					setReloadData();
					WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(BillReviewActivity.this));
					expenseTitleTV.setText(mIsExpenseAccount ? R.string.not_an_expense_title : R.string.expense_title);
					expenseDescTV.setText(mIsExpenseAccount ? R.string.not_an_expense_desc : R.string.expense_desc);
					expenseIconIV.setImageResource(mIsExpenseAccount ? R.drawable.ic_not_expense : R.drawable.ic_expense);
				}
			});
			editAccountRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(account != null)
					{
						if((account.getFlags() & 1) != 0)
						{
							Toast.makeText(BillReviewActivity.this, R.string.invalid_operation_msg, Toast.LENGTH_SHORT).show();
							return;
						}

						// Types 11 and 12 open KiranaAccountActivity, type 13 opens
						// NewReminderActivity, any other type except 7 gets the inline edit
						// dialog, and type 7 does nothing.
						if(account.getType() == 11 || account.getType() == 12)
						{
							Intent intent = new Intent(BillReviewActivity.this, KiranaAccountActivity.class);
							intent.putExtra("AccountId", (long) account.get_id());
							startActivity(intent);
						}
						else if(account.getType() == 13)
						{
							Intent intent = new Intent(BillReviewActivity.this, NewReminderActivity.class);
							intent.putExtra("AccountId", (long) account.get_id());
							startActivity(intent);
						}
						else if(account.getType() != 7)
						{
							showAccountEditDialog();
						}
					}
				}
			});
			changeColorRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The picker reports a zero-based index while the stored index is one-based:
					// picking index 2 stores 3. After saving, setupHeaderView recomputes mColor,
					// the graph and the list are redrawn in it, and the swatch is re-tinted with
					// the new mColor.
					WalnutResourceFactory.showColorPickerDialog(BillReviewActivity.this, account.getColorIndex(),
							new WalnutResourceFactory.OnColorIndexChangeListener()
					{
						@Override
						public void OnColorIndexCHange(int colorIndex)
						{
							mDbHelper.updateAccountSetColor(account.get_id(), colorIndex + 1);
							account.setColorIndex(colorIndex + 1);
							setupHeaderView();
							// update list items
							setupStatementGraph();
							for (ShortSms shortSms : mBill.getStmtList())
							{
								shortSms.setAccountColorIndex(colorIndex + 1);
							}
							setupTransactionListView();
							Resources resources = getResources();
							Drawable changeColorDrawable = DrawableCompat.wrap(resources.getDrawable(R.drawable.colour_circle));
							Drawable changeColorDrawableWrapped = changeColorDrawable.mutate();
							DrawableCompat.setTint(changeColorDrawableWrapped, mColor);
							changeColorIV.setImageDrawable(changeColorDrawable);
							setReloadData();
							WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(BillReviewActivity.this));
						}
					});
				}
			});
			hideAccountRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//hide or unhide action
					if(account != null && (account.getFlags() & 1) != 0)
					{
						Toast.makeText(BillReviewActivity.this, R.string.invalid_operation_msg, Toast.LENGTH_SHORT).show();
						return;
					}

					// Hiding asks for confirmation first; unhiding happens at once. Both paths
					// apply the new enabled state to the account, its child accounts and their
					// transactions through the same hierarchical id query.
					if(account.isEnabled())
					{
						// The account name is set in bold black and the undo hint on its own line
						// in italics at 80% size.
						SpannableStringBuilder builder = new SpannableStringBuilder();
						builder.append(getString(R.string.hide_account)).append(" ");
						int ss = builder.length();
						builder.append(account.getDisplayName());
						builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), ss, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.setSpan(new StyleSpan(Typeface.BOLD), ss, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.append(" ").append(getString(R.string.smsReminder_action)).append("\n");
						ss = builder.length();
						builder.append(getString(R.string.account_action_undo));
						builder.setSpan(new StyleSpan(Typeface.ITALIC), ss, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.setSpan(new RelativeSizeSpan(0.8f), ss, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						new AlertDialog.Builder(BillReviewActivity.this, R.style.AppCompatAlertDialogStyle)
								.setTitle(getString(R.string.are_you_sure))
								.setMessage(builder)
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										account.setEnabled(!account.isEnabled());
										updateAccount(account);
										String accountIdQuery = mDbHelper.getHierarchicalChildAccountIdQuery(new int[]{account.get_id()}, false);
										mDbHelper.updateAccountsEnableState(accountIdQuery, account.isEnabled());
										mDbHelper.updateTransactionAccountEnabled(accountIdQuery, account.isEnabled());
										hideAccountIV.setImageResource(account.isEnabled() ? R.drawable.ic_visible : R.drawable.ic_hide);
										Toast.makeText(BillReviewActivity.this, getString(R.string.account_hidden_text), Toast.LENGTH_SHORT).show();
										setReloadData();
										WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(BillReviewActivity.this));
									}
								})
								.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{

									}
								}).show();
					}
					else
					{
						account.setEnabled(!account.isEnabled());
						updateAccount(account);
						String accountIdQuery = mDbHelper.getHierarchicalChildAccountIdQuery(new int[]{account.get_id()}, false);
						mDbHelper.updateAccountsEnableState(accountIdQuery, account.isEnabled());
						mDbHelper.updateTransactionAccountEnabled(accountIdQuery, account.isEnabled());
						Toast.makeText(BillReviewActivity.this, getString(R.string.account_shown_text), Toast.LENGTH_SHORT).show();
						hideAccountIV.setImageResource(account.isEnabled() ? R.drawable.ic_visible : R.drawable.ic_hide);
						setReloadData();
						WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(BillReviewActivity.this));
					}
				}
			});
			deleteAccountRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// mDeleting stays true once a delete is confirmed, so further taps are refused
					// as well.
					if((account != null && (account.getFlags() & 1) != 0) || mDeleting)
					{
						Toast.makeText(BillReviewActivity.this, R.string.invalid_delete_operation_msg, Toast.LENGTH_SHORT).show();
						return;
					}
					new AlertDialog.Builder(BillReviewActivity.this, R.style.AppCompatAlertDialogStyle)
							.setMessage(getString(R.string.delete_account) + " " + account.getDisplayName() + " " + getString(R.string.delete_account_ack))
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									mDeleting = true;
									if((mSettingsDialog != null) && (mSettingsDialog.isShowing()) && !isFinishing())
										mSettingsDialog.dismiss();

									// Bit 1 is set on the in-memory account, which makes the other
									// settings handlers refuse if they run again before the screen
									// closes.
									account.setFlags(account.getFlags() | 1);
									mDbHelper.deleteAccount(account.get_id());

									// The analytics event name depends on the type: 11 and 12 send
									// one name, all other types the other.
									if(account.getType() != 11
											&& account.getType() != 12)
										WalnutApp.getInstance().sendAppStatsHit("UserCreatedBillAdded", account.getName(), -1);
									else
										WalnutApp.getInstance().sendAppStatsHit("KiranaAccountAdded", account.getName(), -1);
									setReloadData();
									// Unregistered before broadcasting, so the broadcast does not
									// run reloadData here on the account just deleted; finish()
									// follows.
									mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
									WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(BillReviewActivity.this));
									finish();
								}
							})
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{

								}
							}).show();
				}
			});

			reminderRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(account != null && (account.getFlags() & 1) != 0)
					{
						Toast.makeText(BillReviewActivity.this, R.string.invalid_operation_msg, Toast.LENGTH_SHORT).show();
						return;
					}
					// The toast describes the toggle about to happen, based on the state before
					// the flip.
					if(account.isReminderStopped())
					{
						Toast.makeText(BillReviewActivity.this, "This will re-start walnut from creating future reminders", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(BillReviewActivity.this, "This will stop walnut from creating future reminders", Toast.LENGTH_SHORT).show();
					}
					account.stopReminders(!account.isReminderStopped());
					updateAccount(account);
					mDbHelper.updateAccountFlags(account);
					stopReminderImage.setImageResource(account.isReminderStopped() ? R.drawable.ic_reminders_created : R.drawable.ic_stop_reminders);
					stopReminderTitle.setText(getString(account.isReminderStopped() ? R.string.start_reminder_title : R.string.stop_reminder_title));
					stopReminderDesc.setText(getString(account.isReminderStopped() ? R.string.start_reminder_desc : R.string.stop_reminder_desc));
				}
			});
			// Shown only when the account exists; otherwise only a toast appears.
			mSettingsDialog.show();
		}
		else
			Toast.makeText(this, "Account not found", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Title is the display name, plus " - " and the display pan when the pan is non-empty and not
	 * "Unknown": name Card with pan 1234 gives "Card - 1234". mSelectedColor is the same color at
	 * alpha 150 of 255.
	 */
	private void setupHeaderView()
	{
		mTitle = "" + account.getDisplayName() + (!TextUtils.isEmpty(account.getDisplayPan())
				&& !account.getDisplayPan().equals("Unknown") ? " - " + account.getDisplayPan() : "");
		int color = WalnutResourceFactory.getAccountColor(this, account);
		mSelectedColor = Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));
		mColor = color;
		onSectionAttached(getResources().getString(R.string.bill_review), mTitle, mColor);
	}

	/**
	 * Skipped while finishing; otherwise updates the in-memory account, then stores the expense
	 * state for the account and all its child accounts.
	 */
	private void setAccountExpense(boolean isExpense)
	{
		if(isFinishing())
			return;
		if(isExpense)
		{
			account.setAsExpenseAccount();
		}
		else
		{
			account.setAsNotAnExpenseAccount();
		}
		String accountIdQuery = mDbHelper.getHierarchicalChildAccountIdQuery(new int[]{account.get_id()}, false);
		mDbHelper.updateAccountsExpenseState(accountIdQuery, isExpense);
	}

	/**
	 * Shared between updateBillCycleDate and its calendar callback, which compares the picked day
	 * against it.
	 */
	int billCycleDate = 1;
	private TextView mBillCycleDescTV;

	/**
	 * With nothing saved, or with reset true, a day picker opens; otherwise the saved day is
	 * applied to the account. reset true with a saved day preselects that day. With nothing saved,
	 * the suggestion is the day before the first "Bills" entry's date, for example day 14 when
	 * that entry's date falls on day 15, or 1 when the account has no "Bills" list.
	 */
	private void updateBillCycleDate(final Account account, boolean reset)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		final String key = account.getName() + "-" + account.getPan();
		int savedDate = sp.getInt(key, -1);
		if(savedDate == -1 || reset)
		{
			billCycleDate = savedDate;
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.bill_cycle_date_dialog);
			if(billCycleDate == -1)
			{
				// No saved date: suggest the day before the latest bill was received
				ArrayList<ShortSms> stmtList = account.getSmsMap().get("Bills");
				if(stmtList != null && stmtList.size() > 0)
				{
					ShortSms stmt = stmtList.get(0);
					if(stmt != null)
					{
						Date stmtRcvdDate = stmt.getDate();
						Calendar cal = Calendar.getInstance();
						cal.setTime(stmtRcvdDate);
						cal.add(Calendar.DATE, -1);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						billCycleDate = cal.get(Calendar.DATE);
						// The extra explanation row is shown only when a suggestion came from a
						// received bill.
						dialog.findViewById(R.id.stmt_layout).setVisibility(View.VISIBLE);
					}
				}
				else
				{
					billCycleDate = 1;
				}
			}
			StrippedCalendarView scv = (StrippedCalendarView) dialog.findViewById(R.id.strippedCalendar);
			// The pick is written to preferences every time. Only a different day updates the
			// account, the open settings text and broadcasts: with 14 preselected, picking 14
			// saves and closes without a broadcast.
			scv.setOnItemClickListener(date -> {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BillReviewActivity.this);
				sharedPrefs.edit().putInt(key, date).apply();
				if (billCycleDate != date)
				{
					billCycleDate = date;
					BillReviewActivity.this.account.setBillCycleDay(billCycleDate);
					if ((mSettingsDialog != null) && mSettingsDialog.isShowing() && (mBillCycleDescTV != null))
						mBillCycleDescTV.setText(getString(R.string.bill_cycle_settings_tv,
								Util.DateTimeUtil.getDayNumberWithSuffix(BillReviewActivity.this.account.getBillCycleDay())));
					WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(BillReviewActivity.this));
				}
				dialog.dismiss();
			}).setSelectedDayOfMonth(billCycleDate);
			dialog.setCancelable(true);
			dialog.show();
		}
		else
		{
			account.setBillCycleDay(savedDate);
		}
	}

	private void updateAccount(Account account)
	{
		account.setFlags(account.getFlags());
		account.setEnabled(account.isEnabled());
	}

	/**
	 * The pan row is hidden when the display pan equals "unknown" in any case, or when the account
	 * type is 4; && binds tighter than ||.
	 */
	private void showAccountEditDialog()
	{
		if(isFinishing())
			return;
		View dialogView = LayoutInflater.from(this).inflate(R.layout.edit_account_dialog, null);
		final EditText displayNameET = (EditText) dialogView.findViewById(R.id.name);
		final EditText displayPanET = (EditText) dialogView.findViewById(R.id.pan);
		final LinearLayout panContainer = (LinearLayout) dialogView.findViewById(R.id.pan_container);
		final View divider = dialogView.findViewById(R.id.divider);
		Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel_btn);
		Button resetBtn = (Button) dialogView.findViewById(R.id.reset_btn);
		Button okBtn = (Button) dialogView.findViewById(R.id.ok_btn);
		displayNameET.setText(account.getDisplayName());
		displayNameET.requestFocus();
		displayNameET.setSelection(account.getDisplayName().length());
		displayPanET.setText(account.getFormatedPan());

		if (account.getDisplayPan() != null && "unknown".equalsIgnoreCase(account.getDisplayPan()) || account.getType() == 4)
		{
			panContainer.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BillReviewActivity.this, R.style.AppCompatAlertDialogStyle);
		alertDialogBuilder.setView(dialogView);
		// The buttons come from the inflated layout rather than the dialog builder, so each
		// handler dismisses the dialog itself.
		final AlertDialog dialog = alertDialogBuilder.show();

		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(displayNameET.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		// Restores the stored name and formatted pan and clears any validation errors.
		resetBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				displayNameET.setError(null);
				displayPanET.setError(null);
				displayNameET.setText(account.getDisplayName().trim());
				displayNameET.requestFocus();
				displayNameET.setSelection(account.getDisplayName().trim().length());
				displayPanET.setText(account.getFormatedPan());
			}
		});
		// Both fields are trimmed; an empty name or an empty pan shows an error on that field and
		// keeps the dialog open. Otherwise the formatted pan is stored, both values are written to
		// the account row and to the backup, and the keyboard is hidden before dismissing.
		okBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name = displayNameET.getText().toString().trim();
				String pan = displayPanET.getText().toString().trim();
				if (TextUtils.isEmpty(name))
				{
					displayNameET.setText(name);
					displayNameET.setError("Enter Account Name");
				} else if (TextUtils.isEmpty(pan))
				{
					displayPanET.setText(pan);
					displayPanET.setError("Enter Account Number");
				} else
				{
					account.setDisplayName(name);
					account.setDisplayPan(account.getFormatedDisplayPan(pan));
					mDbHelper.updateAccountDisplayNameAndPan(account);
					mDbHelper.updateAccountToBackup(account);
					setReloadData();
					WalnutApp.broadcastUpdate( LocalBroadcastManager.getInstance(BillReviewActivity.this));
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(displayNameET.getWindowToken(), 0);
					dialog.dismiss();
				}

			}
		});

	}

	/**
	 * Statement/Bill Related Code
	 */
	private BarChart mStmtChart;
	/**
	 * Shown instead of the list when there is nothing to display; setupView pads it below the
	 * header.
	 */
	private TextView noData;
	/**
	 * Pages come from mViews; the only view added to it here is the chart.
	 */
	private ViewPager mSpendPager;
	/**
	 * Pages of the spend pager; setupStatementGraph adds the chart once and onDestroy clears it.
	 */
	private ArrayList<View> mViews = new ArrayList<>();
	private Typeface mTf;
	private int mColor;
	/**
	 * Created once in handleIntent; its data is replaced on every load through setData.
	 */
	private Bill mBill;
	private NumberFormat mNf;
	/**
	 * Millis of the selected month's statement or bar; 0 until a start point or the first
	 * statement supplies one. It is kept across reloads, so a reload stays on the same month.
	 */
	private long selectedPoint;
	/**
	 * Account color at alpha 150, set by setupHeaderView.
	 */
	private int mSelectedColor;
	/**
	 * Result of Bill.getMonthIndex; its absolute value is the highlighted bar, so -5 highlights
	 * bar 5, the rightmost of six.
	 */
	private int mMonthIndex;
	/**
	 * Transaction chosen through the link flow; onLinkTxnDoneClick uses it only while
	 * mIsLinkedToTransaction is true.
	 */
	private Transaction mTransaction;

	/**
	 * The scroll listener ignores movement while this is true; touches and the idle scroll state
	 * reset it to false.
	 */
	private boolean mIgnoreScrolling = false;

	/**
	 * Uses index 0, the same statement Bill treats as lastStmtDate; an empty or null list leaves
	 * selectedPoint unchanged.
	 */
	private void setSelectedPoint(ArrayList<ShortSms> stmts)
	{
		if (stmts != null && !stmts.isEmpty())
		{
			selectedPoint = ((Statement)stmts.get(0)).getDueDate().getTime();
		}
	}

	/**
	 * Result of ReadDBTask.doInBackground, carried to onPostExecute on the main thread.
	 */
	private class StatementData
	{
		ArrayList<ShortSms> txnList = new ArrayList<ShortSms>();
		ArrayList<ShortSms> stmtList = new ArrayList<ShortSms>();
	}

	private DBHelper mDbHelper;
	private Account account;

	private int mParallaxHeight;
	private boolean openSettings;

	/**
	 * Shows the dialog described by the JSON in the "upi_credit_card_payment_suspended_message"
	 * string when it is non-empty, otherwise the fixed rbi_alert texts. JSON that fails to parse
	 * is only printed and no dialog appears.
	 */
	private View.OnClickListener payClickListener = v -> {

		try
		{
			String message = UPIStrings.get(BillReviewActivity.this, "upi_credit_card_payment_suspended_message");
			if(!TextUtils.isEmpty(message))
			{
				JSONObject object = new JSONObject(message);
				Util.showAlertDialog(BillReviewActivity.this, object);
			}
			else
			{
				Util.showAlertDialog(BillReviewActivity.this, getString(R.string.rbi_alert), getString(R.string.rbi_alert_msg));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	};

	/**
	 * Only an unpaid statement of type 7 whose amount is 0 opens the amount dialog; taps on any
	 * other statement do nothing.
	 */
	private View.OnClickListener billClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Statement stmt = ((ReminderAdapterRecycler.StmtHolder) view.getTag()).stmt;
			if (!stmt.isPaid() && stmt.getStmtType() == 7 && stmt.getAmount() == 0.0)
			{
				showBillAmountDialog(stmt);
			}
		}
	};

	/**
	 * Opens the payment details screen by UUID when the tapped row holds a payment.
	 */
	private View.OnClickListener mPaymentItemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(view.getTag() instanceof PaymentTransactionAdapter.TxnHolder)
			{
				PaymentTransactionAdapter.TxnHolder holder = (PaymentTransactionAdapter.TxnHolder) view.getTag();
				if(holder.paymentTxn != null)
					startActivity(UPIPaymentDetailsActivity.launchIntent(BillReviewActivity.this, holder.paymentTxn.getUUID()));
			}
		}
	};

	/**
	 * Uses request code 4449, so an OK result from the details screen reloads this screen.
	 */
	private View.OnClickListener mTxnItemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(view.getTag() instanceof TxnAdapter.TxnHolder)
			{
				TxnAdapter.TxnHolder holder = (TxnAdapter.TxnHolder) view.getTag();
				if(holder.sms != null)
				{
					Intent intent = new Intent(BillReviewActivity.this, ShowTxnActivity.class);
					intent.putExtra("StaTxnId", holder.sms.get_id());
					startActivityForResult(intent, 4449);
				}
			}
		}
	};

	/**
	 * finish() passes both fields to setResult. Until setReloadData runs they are null and 0, the
	 * value of RESULT_CANCELED.
	 */
	private Intent mResultIntent;
	private int mResultCode;

	/**
	 * Moves the header and fades the two shadows as the list scrolls. The graph shadow alpha is
	 * 0.01 times the distance between the second attached child's top and the pager height: a top
	 * of 300 against a pager 400 tall gives 1.0, a top of 350 gives 0.5.
	 */
	private RecyclerView.OnScrollListener mListScrollListener = new RecyclerView.OnScrollListener()
	{
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			super.onScrolled(recyclerView, dx, dy);

			if ((dy != 0) && !mIgnoreScrolling) // up and down
			{
				boolean scrollHandled = false;
				View childView = mTxnListView.getLayoutManager().getChildAt(1);
				if (childView != null)
				{
					float alpha = 0.01f * Math.abs(childView.getTop() - mPagerView.getHeight());
					AnimateShadowOnScroll(mGraphShadow, alpha);

					// Near the top of the list, scrolling back (dy < 0) while that child sits at
					// or below the chart's bottom moves the header down by the full scroll
					// distance, capped at 0. With the header at -40 and dy -10, newY is -30 and
					// the toolbar shadow alpha is 0.6.
					if ((((LinearLayoutManager) mTxnListView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() <= 1) && (dy < 0) && (childView.getTop() >= mStmtChart.getHeight() + mTopView.getY()))
					{
						// list is at the top and scrolled back while its header is below the chart:
						// move the top view back down
						float newY = mTopView.getY() - dy;

						AnimateShadowOnScroll(mToolbarShadow, -0.020f * newY);
						mTopView.setTranslationY(getFloat(newY, -Float.MAX_VALUE, 0f));
						scrollHandled = true;
					}
				}

				// In every other case the header moves at half the scroll speed, never below 0:
				// from 0 with dy 40 it goes to -20. The toolbar shadow uses the position from
				// before this move.
				if (!scrollHandled)
				{
					float newY = mTopView.getY();
					AnimateShadowOnScroll(mToolbarShadow, -0.020f * newY);
					mTopView.setTranslationY(getFloat(newY - dy / 2.0f, -Float.MAX_VALUE, 0f));
				}
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState)
		{
			super.onScrollStateChanged(recyclerView, newState);
			// Once scrolling settles, the header may follow the list again on the next scroll.
			if (newState == RecyclerView.SCROLL_STATE_IDLE)
				mIgnoreScrolling = false;
		}
	};

	private View mGraphShadow;
	private View mToolbarShadow;

	/**
	 * Sets the alpha directly, with no animation, and skips the call when the value is unchanged.
	 */
	private void AnimateShadowOnScroll(View view, float alpha)
	{
		float a = view.getAlpha();
		if (a != alpha)
		{
			view.setAlpha(alpha);
		}
	}

	/**
	 * Clamps num into [min, max]: getFloat(5, -Float.MAX_VALUE, 0) returns 0 and getFloat(-20,
	 * -Float.MAX_VALUE, 0) returns -20.
	 */
	public static float getFloat(float num, float min, float max)
	{
		return Math.min(max, Math.max(min, num));
	}

	private ReadDBTask mReadDbTask;
	/**
	 * The month index must be computed first, because setupStatementGraph highlights bar
	 * |mMonthIndex|, and KiranaBill.getMonthIndex also sets the indices its getBarList, getTxnList
	 * and getSelectedStmt read.
	 */
	private void setupMonthBarSelection()
	{
		if(mBill != null)
		{
			mMonthIndex = mBill.getMonthIndex();
			setupStatementGraph();
			setupTransactionListView();
		}
	}

	/**
	 * Each bar carries its millis as entry data. A bar with millis 0 is a placeholder, either a
	 * month before the first statement or an empty Kirana slot, so the previous bar is
	 * re-highlighted and nothing reloads.
	 */
	private class BarClickListener implements OnChartValueSelectedListener
	{

		@Override
		public void onValueSelected(Entry e, int dataSetIndex, Highlight h)
		{
			WalnutApp.getInstance().sendAppStatsHit("BillReviewBarchartClicked", "", 1);
			long time = (long)e.getData(); // if 0 it means there is no data
			if (time != 0)
			{
				selectedPoint = time;
				mBill.setSelectedMonthCal(selectedPoint);
				setupMonthBarSelection();
			} else
			{
				mStmtChart.highlightValue(Math.abs(mMonthIndex), 0);
				return;
			}
		}

		@Override
		public void onNothingSelected()
		{
			// Tapping away or on the already selected bar clears the selection, so the current
			// month's bar is highlighted again.
			mStmtChart.highlightValue(Math.abs(mMonthIndex), 0);
		}
	}

	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * General and loan updates mark a reload result and reload the account and data. The payment
	 * branch only re-links payments to the loaded statements and refreshes the list, without a
	 * database reload.
	 */
	private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction()))
			{
				Log.d(TAG, "mWalnutReceiver : walnut.app.WALNUT_UPDATE");
				setReloadData();
				reloadData();
			}
			else
			if ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction()))
			{
				PaymentTransaction.linkPaymentTxnsToStmts(mDbHelper, mBill.getStmtList());
				mSectionedAdapter.notifyDataSetChanged();
			}
			else
			if(TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_APPLICATION")
					|| TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN"))
			{
				setReloadData();
				reloadData();
			}
		}
	};

	 /* Graph related*/

	public abstract class Bill
	{
		protected ArrayList<ShortSms> txnList = new ArrayList<>();
		protected ArrayList<ShortSms> stmtList = new ArrayList<ShortSms>();
		protected Calendar start;
		protected Calendar end;
		protected SimpleDateFormat sdfDayMonthYear = new SimpleDateFormat("dd MMM yy", Locale.US);
		protected SimpleDateFormat sdfDayMonth = new SimpleDateFormat("dd MMM", Locale.US);
		protected SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM", Locale.US);
		protected Calendar selectedMonthCal;
		protected Calendar firstStmtDate;
		protected Calendar lastStmtDate;
		protected Account account;

		public Bill(Account account)
		{
			this.account = account;
		}

		/**
		 * Replaces both lists and recomputes the first and last due dates; with an empty list both
		 * become the current time.
		 */
		public void setData(ArrayList<ShortSms> txnList, ArrayList<ShortSms> stmtList)
		{
			this.txnList = txnList;
			this.stmtList = stmtList;
			firstStmtDate = getFirstStatementDate(stmtList);
			lastStmtDate = getLastStatementDate(stmtList);
		}

		private Calendar getFirstStatementDate(ArrayList<ShortSms> stmtList)
		{
			Calendar cal = Calendar.getInstance();
			if (stmtList != null && !stmtList.isEmpty())
			{
				cal.setTimeInMillis(((Statement) stmtList.get(stmtList.size() - 1)).getDueDate().getTime());
			}
			return cal;
		}

		private Calendar getLastStatementDate(ArrayList<ShortSms> stmtList)
		{
			Calendar cal = Calendar.getInstance();
			if (stmtList != null && !stmtList.isEmpty())
			{
				cal.setTimeInMillis(((Statement) stmtList.get(0)).getDueDate().getTime());
			}
			return cal;
		}

		/**
		 * Must run before getMonthIndex, getTxnList and getSelectedStmt, which all read
		 * selectedMonthCal.
		 */
		public void setSelectedMonthCal(long timeInMillis)
		{
			selectedMonthCal = Calendar.getInstance();
			selectedMonthCal.setTimeInMillis(timeInMillis);
		}

		/**
		 * Returns the month offset, zero or negative, from the selected month to the first of six
		 * bars; its absolute value is the selected bar. For a history longer than five months:
		 * endIndexOffset 0 gives -5 (selected bar last), endIndexOffset 1 gives -4,
		 * startIndexOffset 1 gives -1, and otherwise -2 centres the selection. For a history of
		 * five months or less the result is -5 + endIndexOffset: with endIndexOffset 2 it is -3,
		 * so the last statement's month lands on the sixth bar.
		 */
		public int getMonthIndex()
		{
			int barNo = 5;
			int index = (int) Math.floor(barNo / 2); //additional month
			int endIndexOffset = Util.DateTimeUtil.monthsBetween(selectedMonthCal, lastStmtDate);
			int startIndexOffset = Util.DateTimeUtil.monthsBetween(firstStmtDate, selectedMonthCal);
			int monthDifference = Util.DateTimeUtil.monthsBetween(firstStmtDate, lastStmtDate);
			monthDifference = (monthDifference <= 5) ? 5 : monthDifference; //index of last month considering the fact that there are min 6 bars

			if (monthDifference <= 5)
			{
				return -5 + endIndexOffset;
			} else if (endIndexOffset <= index)
			{
				return endIndexOffset - 5;
			} else if (startIndexOffset <= index)
			{
				return -startIndexOffset;
			} else
			{
				return -index;
			}
		}

		/**
		 * Takes the calendar month of the selected time. The end is exclusive in getTxnBetween,
		 * and start and end stay in fields for getBillPeriod, so that call must come after this
		 * one.
		 */
		public ArrayList<Transaction> getTxnList()
		{
			long time = selectedMonthCal.getTimeInMillis();
			start = Calendar.getInstance();
			start.setTimeInMillis(time);
			Util.DateTimeUtil.setTimeToBeginningOfMonth(start);
			end = Calendar.getInstance();
			end.setTimeInMillis(start.getTimeInMillis());
			Util.DateTimeUtil.setTimeToEndOfMonth(end);

			return getTxnBetween(start, end);
		}

		public ArrayList<ShortSms> getStmtList()
		{
			return stmtList;
		}

		public Statement getSelectedStmt()
		{
			return findStatement(selectedMonthCal, stmtList);
		}

		/**
		 * Start is inclusive and end exclusive; every entry in txnList is cast to Transaction.
		 */
		protected ArrayList<Transaction> getTxnBetween(Calendar start, Calendar end)
		{
			ArrayList<Transaction> list = new ArrayList<Transaction>();
			for (ShortSms sms : txnList)
			{
				Transaction txn = (Transaction) sms;
				if (txn.getTxnDate().getTime() >= start.getTime().getTime() && txn.getTxnDate().getTime() < end.getTime().getTime())
				{
					list.add(txn);
				}
			}
			return list;
		}

		/**
		 * Returns the first statement whose due date falls in the same month and year as cal, or
		 * null when none does.
		 */
		protected Statement findStatement(Calendar cal, ArrayList<ShortSms> list)
		{
			Calendar temp = Calendar.getInstance();
			for (ShortSms sms : list)
			{
				Statement stmt = (Statement) sms;
				temp.setTime(stmt.getDueDate());
				if ((temp.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) && (temp.get(Calendar.YEAR) == cal.get(Calendar.YEAR)))
				{
					return stmt;
				}
			}

			return null;
		}

		/**
		 * Starts from the first day of selectedPoint's month, shifted back by the month index, and
		 * builds six monthly bars from there.
		 */
		public ArrayList<SpendBarData> getBarList()
		{
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(selectedPoint);
			start.set(Calendar.DAY_OF_MONTH, 1);
			Util.DateTimeUtil.setTimeToBeginningOfDay(start);
			start.add(Calendar.MONTH, getMonthIndex());
			return prepareBarData(start);
		}

		/**
		 * Short month name of start, with the year appended only when start is not in the current
		 * year.
		 */
		public String getBillPeriod()
		{
			if (start.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR))
			{
				return start.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + start.get(Calendar.YEAR);
			}
			return start.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
		}

		/**
		 * Walks six consecutive months from start, which it modifies. A month with a statement
		 * gets that statement's due-date label, amount and millis; a month without one gets amount
		 * 0 and its first-day millis, or 0 when it lies before the first statement, so
		 * BarClickListener ignores a tap on it. No statements returns null and the graph keeps its
		 * old data.
		 */
		protected ArrayList<SpendBarData> prepareBarData(Calendar start)
		{
			if (stmtList != null && !stmtList.isEmpty())
			{
				ArrayList<SpendBarData> barList = new ArrayList<SpendBarData>();
				for (int i = 0; i < 6; i++)
				{
					Statement stmt = findStatement(start, stmtList);
					if (stmt != null)
					{
						String date = getDateFormat(stmt.getDueDate());
						long millis = stmt.getDueDate().getTime();
						barList.add(new SpendBarData(date, stmt.getAmount(), millis));
					} else
					{
						//if stmt date is before the first statement date then set millis as 0
						long millis = (start.getTime().before(firstStmtDate.getTime())) ? 0 : start.getTime().getTime();
						String date = getDateFormat(start.getTime());
						barList.add(new SpendBarData(date, 0, millis));
					}
					start.add(Calendar.MONTH, 1);
				}

				return barList;
			}

			return null;
		}

		/**
		 * Formats as "dd MMM", for example 05 Mar, within the current year, and adds a two-digit
		 * year otherwise.
		 */
		private String getDateFormat(Date d)
		{
			String str;
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			if (Util.DateTimeUtil.isSameYear(cal, Calendar.getInstance()))
			{
				str = sdfDayMonth.format(cal.getTime());
			} else
			{
				str = sdfDayMonthYear.format(cal.getTime());
			}
			return str;
		}
	}

	/**
	 * Used for every account type the factory does not map elsewhere, with the calendar-month
	 * behavior of Bill.
	 */
	public class AccountBill extends Bill
	{

		public AccountBill(Account account)
		{
			super(account);
		}
	}

	/**
	 * Uses Kirana's statement-index graph, but lists no transactions and has a blank period, so
	 * the list holds only the statement and payment sections.
	 */
	public class DTHBill extends KiranaBill
	{

		public DTHBill(Account account)
		{
			super(account);
		}

		@Override
		public ArrayList<Transaction> getTxnList()
		{
			ArrayList<Transaction> list = new ArrayList<Transaction>();
			return list;
		}

		@Override
		public String getBillPeriod()
		{
			return "";
		}
	}

	/**
	 * Periods run from the account's bill cycle day instead of the first of the month; the cycle
	 * day comes from preferences under name + "-" + pan with default 1.
	 */
	public class CreditCardBill extends Bill
	{
		private Calendar now;

		public CreditCardBill(Account account)
		{
			super(account);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BillReviewActivity.this);
			int bcDate = sp.getInt(account.getName() + "-" + account.getPan(), 1);
			account.setBillCycleDay(bcDate);
		}

		// The period starts on the bill cycle day and ends on the day before the next one
		@Override
		public ArrayList<Transaction> getTxnList()
		{
			long billCycleMillis = getBillCycleDate(selectedMonthCal.getTimeInMillis());
			now = Calendar.getInstance();
			now.setTimeInMillis(billCycleMillis);
			Util.DateTimeUtil.setTimeToBeginningOfDay(now);

			start = Calendar.getInstance();
			start.setTimeInMillis(billCycleMillis);
			start.set(Calendar.DATE, account.getBillCycleDay());
			if (now.compareTo(start) < 0)
			{
				start.add(Calendar.MONTH, -1);
			}
			Util.DateTimeUtil.setTimeToBeginningOfDay(start);

			end = Calendar.getInstance();
			end.setTime(start.getTime());
			end.add(Calendar.MONTH, 1);
			end.add(Calendar.DATE, -1);
			Util.DateTimeUtil.setTimeToEndofDay(end);

			return getTxnBetween(start, end);
		}

		/**
		 * Rereads the cycle day from preferences so a new pick takes effect, and relies on now,
		 * start and end from getTxnList. In the cycle-15 example now's day 14 is below 15, so the
		 * result is "15 <start month> - 14 <now's month>"; cycle day 1 gives only now's month
		 * name.
		 */
		@Override
		public String getBillPeriod()
		{
			String key = account.getName() + "-" + account.getPan();
			int bcDate = sp.getInt(key, 1);
			account.setBillCycleDay(bcDate);
			int billCycleDay = account.getBillCycleDay();
			String billPeriod;
			SimpleDateFormat yearFormat = new SimpleDateFormat("yy", Locale.US);

			if (billCycleDay == 1)
			{
				if (now.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR))
				{
					billPeriod = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + now.get(Calendar.YEAR);
				} else
				{
					billPeriod = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
				}
			} else if (now.get(Calendar.DATE) < billCycleDay)
			{
				String tillDate = billCycleDay - 1 + " " + Util.DateTimeUtil.getShortMonth(now);
				String fromDate = billCycleDay + " " + Util.DateTimeUtil.getShortMonth(start);
				if (start.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR))
				{
					billPeriod = fromDate + " " + yearFormat.format(start.getTime()) + " - " +
							tillDate + " " + yearFormat.format(now.getTime());
				} else
				{
					billPeriod = fromDate + " - " + tillDate;
				}
			} else
			{
				String fromDate = billCycleDay + " " + Util.DateTimeUtil.getShortMonth(now);
				String tillDate = billCycleDay - 1 + " " + Util.DateTimeUtil.getShortMonth(end);
				if (end.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR))
				{
					billPeriod = fromDate + " " + yearFormat.format(now.getTime()) + " - " +
							tillDate + " " + yearFormat.format(end.getTime());
				} else
				{
					billPeriod = fromDate + " - " + tillDate;
				}
			}

			return billPeriod;
		}
		
		/**
		 * The same window as Bill.getBarList, except that a selected point before the first
		 * statement is moved to the first statement's month and year.
		 */
		@Override
		public ArrayList<SpendBarData> getBarList()
		{
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(selectedPoint);
			start.set(Calendar.DAY_OF_MONTH, 1);
			Util.DateTimeUtil.setTimeToBeginningOfDay(start);

			//Don't show graph bars before first statement date
			if (firstStmtDate.after(start))
			{
				start.set(Calendar.MONTH, firstStmtDate.get(Calendar.MONTH));
				start.set(Calendar.YEAR, firstStmtDate.get(Calendar.YEAR));
			}

			start.add(Calendar.MONTH, getMonthIndex());
			return prepareBarData(start);
		}

		/**
		 * Returns one millisecond before the latest occurrence of the cycle day on or before
		 * millis: cycle day 15 and day 20 give the end of day 14 of that month, while day 10 goes
		 * to the previous month first.
		 */
		private long getBillCycleDate(long millis)
		{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(millis);

			if (c.get(Calendar.DATE) < account.getBillCycleDay())
			{
				c.add(Calendar.MONTH, -1);
			}
			c.set(Calendar.DATE, account.getBillCycleDay());
			c.add(Calendar.MILLISECOND, -1);
			return c.getTimeInMillis();
		}
	}

	/**
	 * Indexes by position in the statement list rather than by calendar month. getMonthIndex sets
	 * currentStmtIndex and currentGraphIndex, which getTxnList, getBarList and getSelectedStmt
	 * then read, so it has to run first.
	 */
	public class KiranaBill extends Bill
	{
		protected int currentGraphIndex = 0;
		protected int currentStmtIndex = 0;

		public KiranaBill(Account account)
		{
			super(account);
		}

		/**
		 * The selected statement is found by an exact due-date match (0 when none matches). With 3
		 * statements and index 1 the result is -4, and the bar reversal in getBarList puts
		 * statement 1 on bar 4. With 10 statements: index 0 gives -5 (bar 5), index 8 gives
		 * endIndexOffset 1 and -1 (bar 1), and index 4 gives -2 with currentGraphIndex 6.
		 */
		@Override
		public int getMonthIndex()
		{
			int barNo = 5;
			int index = (int) Math.floor(barNo / 2); //additional month
			currentStmtIndex = findStatementIndex(selectedMonthCal, stmtList);
			int baseIndex = stmtList.size() - 1;
			int endIndexOffset = Math.abs(currentStmtIndex - baseIndex);
			int monthToSelect = -1;

			if (stmtList.size() <= 5)
			{
				int negativeOffset = 5;
				currentGraphIndex = Math.abs(currentStmtIndex - negativeOffset);
				//index of last month considering the fact that there are min 6 bars
				monthToSelect = -negativeOffset + currentStmtIndex;
			}
			else
			{
				if(currentStmtIndex <= index)
				{
					monthToSelect = currentStmtIndex - 5;
				}
				else if(endIndexOffset <= index)
				{
					monthToSelect = -endIndexOffset;
				}
				else
					monthToSelect = -index;

				currentGraphIndex = Math.abs(currentStmtIndex - monthToSelect);
			}
			return monthToSelect;
		}

		/**
		 * Covers the selected statement's due date up to the due date of the entry just before it
		 * in the list; for index 0 the end is the current time. No statements returns null, which
		 * leaves the list empty.
		 */
		@Override
		public ArrayList<Transaction> getTxnList()
		{
			if (stmtList == null || stmtList.size() <= 0) return null;
			Statement tempStmt = (Statement) stmtList.get(currentStmtIndex);
			Statement prevTemp = ((currentStmtIndex - 1) >= 0 && (currentStmtIndex - 1) < stmtList.size()) ? (Statement) stmtList.get(currentStmtIndex - 1) : null;
			start = Calendar.getInstance();
			if (tempStmt != null)
				start.setTime(tempStmt.getDueDate());
			end = Calendar.getInstance();
			if (prevTemp != null)
				end.setTime(prevTemp.getDueDate());

			return getTxnBetween(start, end);
		}

		/**
		 * Takes six statements from currentGraphIndex - 5 (0 for five or fewer), fills missing
		 * slots with "-" bars whose millis is 0, and reverses them so lower indices end on the
		 * right. With 10 statements and currentGraphIndex 6, statements 1 to 6 are drawn and
		 * statement 4 lands on bar 2.
		 */
		@Override
		public ArrayList<SpendBarData> getBarList()
		{
			if (stmtList != null && stmtList.size() > 0)
			{
				ArrayList<SpendBarData> graphBarList = new ArrayList<>();
				int startIndex = 0;
				//GET THE START INDEX FROM THE LIST BASED ON THE GRAPH SIZE
				if (stmtList.size() > 5)
				{
					startIndex = currentGraphIndex - 5;
				}
				for (int i = startIndex; i < startIndex+6; i++)
				{
					Statement tempStmt = (stmtList.size() > i) ? (Statement) stmtList.get(i) : null;
					if (tempStmt != null)
					{
						String monthString = sdfDayMonth.format(tempStmt.getDueDate());
						SpendBarData data = new SpendBarData(monthString, tempStmt.getAmount(), tempStmt.getDueDate().getTime());
						graphBarList.add(data);
					} else
					{
						graphBarList.add(new SpendBarData("-", 0, 0));
					}
				}
				Collections.reverse(graphBarList);
				return graphBarList;
			} else
			{
				return null;
			}
		}

		@Override
		public Statement getSelectedStmt()
		{
			return (Statement) stmtList.get(currentStmtIndex);
		}

		/**
		 * Only an exact millis match counts, so a start point that is not a statement's due date
		 * selects index 0.
		 */
		private int findStatementIndex(Calendar cal, ArrayList<ShortSms> list)
		{
			for (int i = 0; i < list.size(); i++)
			{
				Statement stmt = (Statement) list.get(i);
				if ((stmt.getDueDate().getTime()) == (cal.getTime().getTime()))
				{
					return i;
				}
			}
			return 0;
		}

		/**
		 * A same-day range shows the time as well, a range across years shows the year, and
		 * otherwise day and month only.
		 */
		@Override
		public String getBillPeriod()
		{
			final SimpleDateFormat sdf;
			if (isSameDay())
				sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.US);
			else if (!isSameYear())
				sdf = sdfDayMonthYear;
			else
				sdf = sdfDayMonth;
			String dateStr = sdf.format(start.getTime()) + " - " + sdf.format(end.getTime());
			return dateStr;
		}

		private boolean isSameDay()
		{
			if ((start.get(Calendar.DATE) == end.get(Calendar.DATE)) &&
					(start.get(Calendar.MONTH) == end.get(Calendar.MONTH)) &&
					(start.get(Calendar.YEAR) == end.get(Calendar.YEAR)))
			{
				return true;
			}
			return false;
		}

		private boolean isSameYear()
		{
			if (start.get(Calendar.YEAR) == end.get(Calendar.YEAR))
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Types 11, 12 and 13 get KiranaBill, 3 CreditCardBill, 18 DTHBill, and every other type
	 * AccountBill.
	 */
	public class BillFactory
	{
		public Bill getBill(Account account)
		{
			if (account.getType() == 12
					|| account.getType() == 11
					|| account.getType() == 13)
			{
				return new KiranaBill(account);
			} else if (account.getType() == 3)
			{
				return new CreditCardBill(account);
			} else if (account.getType() == 18)
			{
				return new DTHBill(account);
			} else
			{
				return new AccountBill(account);
			}
		}
	}

	/**
	 * doInBackground runs on a worker thread and touches only the database; onPostExecute applies
	 * the result on the main thread.
	 */
	private class ReadDBTask extends AsyncTask<int[], Void, StatementData>
	{

		private StatementData stmtData;
		private int[][] accIds = null;
		private Context mContext;

		public ReadDBTask(Context context)
		{
			mContext = context;
		}

		@Override
		protected StatementData doInBackground(int[]... arg0)
		{
			accIds = arg0;
			stmtData = new StatementData();


			stmtData.stmtList = mDbHelper.getStatements(arg0[0], null, null, null, false);

			for (ShortSms sms : stmtData.stmtList)
			{
				Statement tempStmt = (Statement) sms;
				// Statements of types 5, 6 and 7 take their due date as their date.
				if (tempStmt.getStmtType() == 5 || tempStmt.getStmtType() == 6 || tempStmt.getStmtType() == 7)
					tempStmt.setDate(tempStmt.getDueDate());
				// Each statement with a transaction UUID gets that transaction attached, which
				// becomes the single-entry payment section of the list.
				if(!TextUtils.isEmpty(tempStmt.getTxnUUID()))
					tempStmt.mLinkedTxn = mDbHelper.getTransactionByUUID(tempStmt.getTxnUUID());
			}

			PaymentTransaction.linkPaymentTxnsToStmts(mDbHelper, stmtData.stmtList);

			stmtData.txnList = mDbHelper.getTransactions(arg0[0], null, null, null, null, false);

			return stmtData;
		}

		/**
		 * Returns without effect when cancelled or when the activity is finishing. selectedPoint
		 * is chosen from the first statement only while it is still 0, so reloads keep the current
		 * month.
		 */
		@Override
		protected void onPostExecute(StatementData data)
		{
			if (isCancelled()) return;
			if (isFinishing()) return;

			Log.i(TAG, " stmt size : " + data.stmtList.size());
			if (mBill != null)
			{
				mBill.setData(data.txnList, data.stmtList);
				if(selectedPoint == 0)
					setSelectedPoint(data.stmtList);
				mBill.setSelectedMonthCal(selectedPoint);
				setupMonthBarSelection();
			}
		}
	}

	/**
	 * Rebuilds the list for the selected period. With more than five transactions, the five
	 * largest by amount come first, followed by all transactions in their original order, so those
	 * five appear twice. Sections are added in order: the bill and its statement, the linked
	 * payments, then the top-spends header and the month header. With 8 transactions mTxnList has
	 * 13 rows and the month header is created with shownMax + 1 = 6; with 3 transactions it has 3
	 * rows and that value is 1.
	 */
	private void setupTransactionListView()
	{
		ArrayList<Transaction> txnList = mBill.getTxnList();
		mTxnList.clear();
		if(txnList == null)
			return;

		boolean selectHighAmount = txnList.size() > 5 ? true : false;
		int shownMax = 0;
		if(selectHighAmount)
		{
			shownMax = txnList.size() > 5 ? 5 : txnList.size();
			ArrayList<ShortSms> sortedList = (ArrayList<ShortSms>) txnList.clone();
			Collections.sort(sortedList, new Comparator<ShortSms>()
			{
				@Override
				public int compare(ShortSms lhs, ShortSms rhs)
				{
					Double dCompare1 = ((Transaction) lhs).getAmount();
					Double dCompare2 = ((Transaction) rhs).getAmount();
					return dCompare2.compareTo(dCompare1);
				}
			});

			List<ShortSms> topTxns = sortedList.subList(0, shownMax);
			mTxnList.addAll(topTxns);
		}

		mTxnList.addAll(txnList);
		List<SectionAdapter.Section> sections = new ArrayList<SectionAdapter.Section>();
		// Zero-length array used only as the type for toArray, which allocates one of the right
		// size.
		SectionAdapter.Section[] dummy = new SectionAdapter.Section[sections.size()];

		ArrayList<ShortSms> linkedTxns = new ArrayList<>();
		Statement selectedStmt = mBill.getSelectedStmt();
		if(selectedStmt != null)
		{
			linkedTxns.add(mBill.getSelectedStmt());
			sections.add(new SectionAdapter.HeaderSection(1, "Bill", "", ""));
			sections.add(new SectionAdapter.StmtSection(1, linkedTxns, billClickListener, payClickListener));

			// The statement is put in a new list so the payments linked to it land in its
			// mLinkedPaymentTxns field.
			linkedTxns = new ArrayList<>();
			linkedTxns.add(selectedStmt);
			PaymentTransaction.linkPaymentTxnsToStmts(mDbHelper, linkedTxns);

			if(selectedStmt.mLinkedPaymentTxns != null && selectedStmt.mLinkedPaymentTxns.size() > 0)
			{
				sections.add(new SectionAdapter.HeaderSection(1, "Payments", "", ""));
				sections.add(new SectionAdapter.PaymentSection(1, selectedStmt.mLinkedPaymentTxns,
						mDbHelper.getCardsMap(), mPaymentItemClickListener));
			}

			if(selectedStmt.mLinkedTxn != null)
			{
				sections.add(new SectionAdapter.HeaderSection(1, "Payments", "", ""));
				ArrayList<Transaction> txn = new ArrayList<>();
				txn.add(selectedStmt.mLinkedTxn);
				sections.add(new SectionAdapter.TxnSection(1, txn, mTxnItemClickListener));
			}
		}

		if(txnList.size() > 0)
		{
			String billPeriod = mBill.getBillPeriod();
			mTxnListView.setVisibility(View.VISIBLE);
			if (selectHighAmount)
			{
				String header = getResources().getString(R.string.top_spends);
				sections.add(new SectionAdapter.HeaderSection(1, header, "", billPeriod));
			}

			// Sums only transactions not marked as not-an-expense and rounds the result: 120.4 and
			// 79.7 give 200.
			String total = mNf.format(Math.round(getTotal(txnList)));
			String txnsHeader = getResources().getString(R.string.txns_of_month);
			sections.add(new SectionAdapter.HeaderSection(shownMax + 1, txnsHeader, total, billPeriod));
		}


		mSectionedAdapter.setSections(sections.toArray(dummy));
		mSectionedAdapter.notifyDataSetChanged();

		// The content has been replaced, so the header returns to 0 and both shadows fade out.
		resetTopViews();
	}

	private void resetTopViews()
	{
		mTopView.setTranslationY(0);
		mToolbarShadow.animate().alpha(0);
		mGraphShadow.animate().alpha(0);
	}

	private double getTotal(ArrayList<Transaction> list)
	{
		double deb = 0;
		if (list != null && !list.isEmpty())
		{
			for (ShortSms sms : list)
			{
				Transaction txn = (Transaction) sms;
				if(!txn.isNotAnExpense())
				{
					deb += txn.getAmount();
				}
			}
		}

		return deb;
	}

	private AlertDialog mDialog;
	/**
	 * Runs from the amount dialog's Done button or the keyboard's done action; mAmountET and
	 * mDialog must already be set by showBillAmountDialog. Every branch dismisses the dialog
	 * but an amount that can't be parsed, which leaves it open and changes nothing.
	 */
	public void onLinkTxnDoneClick(Statement statement)
	{
		if(!TextUtils.isEmpty(mAmountET.getText()))
		{
			try
			{
				Double.parseDouble(mAmountET.getText().toString());
			} catch (NumberFormatException e)
			{
				return;
			}
		}
		// Type 7 statements are marked paid now and saved. Each readData call in this method
		// starts a separate load.
		int stmtType = statement.getStmtType();
		if(stmtType == 7)
		{
			// SET THE STMT AS PAID AND UPDATE THE PAYMENT DATE
			//BILL PAID CASE
			statement.setPaid(true);
			Date currentDate = Calendar.getInstance().getTime();
			statement.setPaymentDate(currentDate);

			//UPDATE THE PAYMENT STATUS AND UPDATE THE DATABASE
			mDbHelper.updateStatementPaymentDateAndFlags(statement);
			Toast.makeText(BillReviewActivity.this, R.string.bill_paid, Toast.LENGTH_SHORT).show();
			readData();

			WalnutApp.getInstance().sendAppStatsHit("BillPaidAdded", "BillReview", 0);
		}

		if(!TextUtils.isEmpty(mAmountET.getText()))
		{
			statement.setAmount(Double.valueOf(Double.parseDouble(mAmountET.getText().toString())));
			mDbHelper.updateStatementAmount(statement);
			readData();
		}

		// A kept link stores the transaction's UUID and replaces the payment date with the
		// transaction's date. Otherwise a non-empty amount writes a new "Spends" transaction,
		// flagged as not an expense, to the first account of type 7, or account id 0 when there is
		// none.
		if(mTransaction != null && mIsLinkedToTransaction)
		{
			statement.setTxnUUID(mTransaction.getUUID());
			statement.setPaymentDate(mTransaction.getTxnDate());
			mDbHelper.updateStatementLinkedTxnUUID(statement);
			readData();
			mIsLinkedToTransaction = false;
		}
		else
		{
			String amountStr = mAmountET.getText().toString();
			// Nothing to record; the dialog closes.
			if (TextUtils.isEmpty(amountStr))
			{
				mDialog.dismiss();
				return;
			} else
			{
				Double amount = Double.parseDouble(amountStr);
				statement.setAmount(amount);
				Transaction txn = new Transaction(null, null, null);
				int accountId = 0;
				ArrayList<Account> money = mDbHelper.getAccountByType(7);
				if (money != null && money.size() > 0)
				{
					accountId = money.get(0).get_id();
				}
				String placeName = "Payment for " + statement.getAccountDisplayName();
				txn.setTransaction("Spends", amount, new Date(System.currentTimeMillis()), placeName, 7);
				txn.setIsNotAnExpense();
				txn.setPlaceName(placeName);
				txn.setAccountId(accountId);
				txn.setTxnCategories(getResources().getString(R.string.Unknown));
				long txnId = mDbHelper.writeTransactionToDb(txn);
				txn.set_id(txnId);
			}
		}
		mDialog.dismiss();
	}

	private TextView mDateTv;
	private EditText mAmountET;
	private boolean mIsLinkedToTransaction = false;

	private boolean mIsExpenseAccount;
	private boolean mDeleting = false;

	/**
	 * The amount field, the date label and the dialog are kept in fields so onActivityResult and
	 * onLinkTxnDoneClick can reach them. The Done button and the keyboard's done action run the
	 * same handler; the link button opens SelectTxnActivity with request code 4451.
	 */
	private void showBillAmountDialog(final Statement statement)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BillReviewActivity.this, R.style.AppCompatAlertDialogStyle);
		View dialogView = LayoutInflater.from(BillReviewActivity.this).inflate(R.layout.bill_amount_dialog, null);
		mAmountET = (EditText) dialogView.findViewById(R.id.amount_et);
		mAmountET.addTextChangedListener(new Util.AmountChangeListener(mAmountET, 7, 2));
		Button cancel = (Button) dialogView.findViewById(R.id.bill_amount_cancel_btn);
		Button done = (Button) dialogView.findViewById(R.id.done_btn);
		Button link = (Button) dialogView.findViewById(R.id.link_btn);

		mDateTv = (TextView) dialogView.findViewById(R.id.date_tv);

		alertDialogBuilder.setView(dialogView);
		mDialog = alertDialogBuilder.show();

		mAmountET.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					onLinkTxnDoneClick(statement);
					return true;
				}
				return false;
			}
		});

		done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onLinkTxnDoneClick(statement);
			}
		});

		link.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String account = statement.getAccountDisplayName();
				Intent intent = new Intent(BillReviewActivity.this, SelectTxnActivity.class);
				intent.setAction("SelectTxnToLink");
				intent.putExtra("AccountName", account);
				startActivityForResult(intent, 4451);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mDialog.dismiss();
			}
		});
	}

	/**
	 * Re-tints the axes with mColor, then turns each SpendBarData into a bar whose entry data is
	 * its millis, read back by BarClickListener. Negative amounts are drawn as 0. When getBarList
	 * returns nothing the chart keeps its previous data. The chart joins the pager only once and
	 * ends with bar |mMonthIndex| highlighted.
	 */
	private void setupStatementGraph()
	{

		/* Set the UI of graph and plot the data */
		XAxis xAxis = mStmtChart.getXAxis();
		xAxis.setAxisLineColor(mColor);
		xAxis.setTextColor(mColor);

		YAxis yLeft = mStmtChart.getAxisLeft();
		yLeft.setAxisLineColor(mColor);
		yLeft.setTextColor(mColor);

		YAxis yRight = mStmtChart.getAxisRight();
		yRight.setAxisLineColor(mColor);
		yRight.setTextColor(mColor);

		ArrayList<SpendBarData> barList = mBill.getBarList();

		if (barList == null || barList.size() == 0) return;


		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<BarEntry> dataEntries = new ArrayList<BarEntry>();
		// When the account's end date equals 4, bars with real millis are labeled as the short
		// month name, a space, an apostrophe and the two-digit year instead of the bar key.
		boolean isKiranaOnward = account != null && account.getEndDate() == 4;

		for (int i = 0; i < barList.size(); i++)
		{
			SpendBarData spendBarData = barList.get(i);
			if(isKiranaOnward && spendBarData.millis > 0)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(spendBarData.millis);
				SimpleDateFormat yearFormat = new SimpleDateFormat("yy");
				String year = yearFormat.format(cal.getTime());
				String monthStr = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
				String date = monthStr + " '" + year;
				xVals.add(date);
			}
			else
				xVals.add(spendBarData.key);
			float amt = (spendBarData.amount < 0) ? 0 : (float) spendBarData.amount;
			BarEntry dataEntry = new BarEntry(amt, i, spendBarData.millis);
			dataEntries.add(dataEntry);
		}

		GraphValueFormatter vf = new GraphValueFormatter(mNf);
		BarDataSet dataSet = new BarDataSet(dataEntries, "");
		dataSet.setBarShadowColor(mColor);


		dataSet.setColor(mColor);
		int highlightColor = Util.ColorUtil.overlay(mColor, getResources().getColor(R.color.clsm_highlight_overlay));
		dataSet.setHighLightColor(highlightColor);
		dataSet.setBarSpacePercent(45f);
		dataSet.setValueTypeface(mTf);
		dataSet.setHighLightAlpha(255);

		ArrayList<BarDataSet> barDataSets = new ArrayList<BarDataSet>();
		barDataSets.add(dataSet);

		BarData data = new BarData(xVals, barDataSets);
		data.setValueFormatter(vf);
		data.setValueTextColor(mColor);

		// The bar list is kept as the chart's tag alongside the chart data.
		mStmtChart.setTag(barList);
		mStmtChart.setData(data);
		data.setValueTextSize(14f);
		mStmtChart.setDrawBarShadow(false);
		mStmtChart.resetHighlight();
		if (!mViews.contains(mStmtChart))
		{
			mViews.add(mStmtChart);
			mSpendPager.getAdapter().notifyDataSetChanged();
		}
		mStmtChart.highlightValue(Math.abs(mMonthIndex), 0);
	}

	/**
	 * Makes finish() report RESULT_OK with a "ReloadData" intent, so the caller can refresh.
	 */
	private void setReloadData()
	{
		mResultIntent = new Intent();
		mResultIntent.setAction("ReloadData");
		mResultCode = RESULT_OK;
	}

	/**
	 * Writes the same keys that handleIntent reads after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("startPoint", startPoint);
		outState.putInt("accountID", accountId);
		outState.putString("actionToPerform", mAction);
	}

	/**
	 * Sets the result on every finish path, including the early finish when the account is
	 * missing.
	 */
	@Override
	public void finish()
	{
		setResult(mResultCode, mResultIntent);
		super.finish();
	}

	private TxnAdapterRecycler.TxnHolder mSelectedTxnholder = null;
	/**
	 * Hands the tapped row to CategoryView, which returns the holder that now has its category
	 * overlay open; that reference is kept for the next tap. Choosing a category updates the
	 * transaction, closes the overlay and reloads the data.
	 */
	private View.OnClickListener mCategoryClickListener = view -> {
		if( view.getTag() != null && view.getTag() instanceof TxnAdapterRecycler.TxnHolder)
		{
			mSelectedTxnholder = CategoryView.forTxnAdapterRecycler_TxnHolder(BillReviewActivity.this,
					(TxnAdapterRecycler.TxnHolder)view.getTag(),
					mSelectedTxnholder, touchedView -> {
						mSelectedTxnholder = null;
						TxnAdapterRecycler.TxnHolder holder = (TxnAdapterRecycler.TxnHolder)view.getTag();
						CategoryView.updateCategory(BillReviewActivity.this, (Transaction) holder.sms, touchedView);
						CategoryView.animateCategoryOverlay(holder.mCategoryScrollView, holder.mParentLL,
								holder.catImg, false, () -> readData());
					}, () -> readData());
		}
	};

	/**
	 * Only entries of sms type 3 open the transaction details, with request code 4449.
	 */
	private class TxnListListener implements TxnAdapterRecycler.TxnItemListener
	{

		@Override
		public void onItemClickListener(ShortSms selSms)
		{
			if (selSms == null) return;

			Intent intent;
			Transaction txn;
			if (selSms.getSmsType() == 3)
			{
				txn = (Transaction) selSms;
				intent = new Intent(BillReviewActivity.this, ShowTxnActivity.class);
				intent.putExtra("StaTxnId", txn.get_id());
				startActivityForResult(intent, 4449);
			}
		}

		@Override
		public void onCategoryClicked(ShortSms sms)
		{
			if (sms == null) return;
			Transaction txn;
			if (sms.getSmsType() == 3)
			{
				txn = (Transaction) sms;
			}
		}
	}
}
