package com.evdevio.walnut.app;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import com.evdevio.walnut.app.adapters.TxnAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks
{
    private ArrayList<ShortSms> mTxnList;
	private HashMap<String, SpendBarData> mSpendMap;
	private ArrayList<Account> mLinkedAccounts;
	private List<String> mLinkedAccountIds;
	private Account mAccount;
	private AccountMiscInfo mAccountMiscInfo;
	private DBHelper mDbHelper;
	private View mTopView;
	private View mToolbarShadow;
	private View mGraphShadow;
	private View mPagerView;
	private BarChart monthSpendChart;
	private PieChart mPieChart;
	private ArrayList<View> mViews;
	private RecyclerView tListView;
	private DrawerLayout mDrawerLayout;
	private FloatingActionButton mAddTxnFAB;
	private TxnAdapterRecycler mTxnAdapter;
	private ViewPager mSpendPager;
	private SharedPreferences mSp;
	private Calendar mSDcalendar;
	private Calendar mEDcalendar;
	private String mTitle;
	private int mColor;
	private int mAccountExpenseState;
	private boolean mIsDateFiltersOn;
	private boolean mOpenExportReportDrawer;

	private int mLastBarSelectedIndex;
	private int txnViewHeight;
	private int txnHeaderHeight;
	private int mParallaxHeight;
	private int mScrollToPosition;
	private boolean ignoreScrolling;

	private class BarClickListener implements OnChartValueSelectedListener
	{
		@Override
		public void onValueSelected(Entry e, int dataSetIndex, Highlight h)
		{
			WalnutApp.getInstance().sendAppStatsHit("AccountviewBarchartClicked", "", 1L);
			mLastBarSelectedIndex = e.getXIndex();
			ArrayList<SpendBarData>  spendBarDataArrayList = (ArrayList<SpendBarData>)monthSpendChart.getTag();
			SpendBarData data = spendBarDataArrayList.get(mLastBarSelectedIndex);

			if(data != null) {
				// Finds the first transaction dated on or before the bar's millis, so the list
				// must be ordered newest first. If none matches, the index ends at the list size.
				for (mScrollToPosition = 0; mScrollToPosition < mTxnList.size(); mScrollToPosition++)
				{
					Transaction txn = (Transaction) mTxnList.get(mScrollToPosition);
					long millis = txn.getTxnDate().getTime();
					if (millis <= data.millis)
					{
						break;
					}
				}
				// Adapter positions are one ahead of list indices, because mItems is read at
				// position minus one below. Position 1 is the first transaction.
				mScrollToPosition++;
				// The top view's translation is zero or negative as it collapses. The offset keeps
				// the target row just below the visible part of the header, and it never goes
				// below zero.
				float animTo = (mParallaxHeight + mTopView.getTranslationY());
				if (animTo < 0)
				{
					animTo = 0;
				}

				float alpha = (mScrollToPosition == 1) ? 0 : 1;
				AnimateShadowOnScroll(mGraphShadow, alpha);

				alpha = mTopView.getTranslationY() * -0.02f;
				AnimateShadowOnScroll(mToolbarShadow, alpha);

				int lastVisiblePosition = findFirstCompletelyVisibleItemPosition();
				if (lastVisiblePosition < mScrollToPosition)
				{
					final int shiftDiff;
					// Jumps to within four rows of the target and then smooth-scrolls the rest.
					// The animation stays short however far away the bar's date is. For a target
					// at 20 with row 3 visible, it jumps to 16 and scrolls four rows.
					if (mScrollToPosition - lastVisiblePosition > 4)
					{
						shiftDiff = 4;
					} else
					{
						shiftDiff = mScrollToPosition - lastVisiblePosition;
					}

					((LinearLayoutManager) tListView.getLayoutManager()).scrollToPositionWithOffset(mScrollToPosition - shiftDiff, (int) animTo);
					final int fSTP = mScrollToPosition;

					// Heights are read after the jump has been laid out. A row that still has no
					// view counts as txnViewHeight.
					tListView.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isFinishing())
							{
								int totalHeight = 0;

								for (int i = 0; i < shiftDiff; i++)
								{
									View v = tListView.getLayoutManager().findViewByPosition(fSTP - shiftDiff + i);
									totalHeight = totalHeight + (v != null ? v.getHeight() : txnViewHeight);
								}
								ignoreScrolling = true;

								tListView.smoothScrollBy(0, totalHeight);
							}
						}
					});

				} else if (lastVisiblePosition > mScrollToPosition)
				{
					final int shiftDiff;
					if (lastVisiblePosition - mScrollToPosition > 4)
					{
						shiftDiff = 4;
					} else
					{
						shiftDiff = lastVisiblePosition - mScrollToPosition;
					}

					((LinearLayoutManager) tListView.getLayoutManager()).scrollToPositionWithOffset(mScrollToPosition + shiftDiff, (int) animTo);
					final int fSTP = mScrollToPosition;

					tListView.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isFinishing())
							{
								int totalHeight = 0;

								// Sums the rows between the jump position and the target, going
								// back toward the target. That sum is the upward distance for the
								// scroll below.
								for (int i = 1; i <= shiftDiff; i++)
								{
									View v = tListView.getLayoutManager().findViewByPosition(fSTP + shiftDiff - i);
									if (v != null)
									{
										totalHeight = totalHeight + v.getHeight();
									}
									else
									{
										// Row is not laid out yet: estimate its height from the item and its date header
										totalHeight = totalHeight + txnViewHeight;
										// k is the list index of the adapter position fSTP +
										// shiftDiff - i.
										int k = fSTP + shiftDiff - i - 1;
										Transaction txn = (Transaction) ((TxnAdapterRecycler) tListView.getAdapter()).mItems.get(k);
										if(!TextUtils.isEmpty(txn.getTxnTags()) || !TextUtils.isEmpty(txn.getTxnNote()))
										{
											int tagNoteHeight = mTxnAdapter.getTagNoteContainerHeight();
											// The tag/note container is shorter than its full
											// height by 10dp when a note is present and by 14dp
											// when there are only tags. At density 2 those are
											// 20px and 28px.
											int b = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

											if(TextUtils.isEmpty(txn.getTxnNote()))
											{
												b = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
											}
											tagNoteHeight = tagNoteHeight - b;
											totalHeight = totalHeight + tagNoteHeight;
										}
										
										boolean isSeparatorRequired;
										// The first transaction always starts with a date header.
										// Later ones need one only when their date differs from
										// the previous row's date, as the adapter decides.
										if (fSTP + shiftDiff - i - 1 == 0)
										{
											isSeparatorRequired = true;
										} else
										{
											Transaction prevTxn = (Transaction) ((TxnAdapterRecycler) tListView.getAdapter()).mItems.get(fSTP + shiftDiff - i - 2);
											isSeparatorRequired = ((TxnAdapterRecycler) tListView.getAdapter()).isSeparatorRequired(txn.getTxnDate(), prevTxn.getTxnDate());
										}
										if (isSeparatorRequired)
										{
											totalHeight = totalHeight + txnHeaderHeight;
										}
									}
								}
								ignoreScrolling = true;
								tListView.smoothScrollBy(0, -totalHeight);
							}
						}
					});
				} else
				{
					((LinearLayoutManager) tListView.getLayoutManager()).scrollToPositionWithOffset(mScrollToPosition, (int)animTo);
				}
				// The runnables captured fSTP, so resetting here does not affect the pending
				// scroll.
				mScrollToPosition=0;
			}
		}

		@Override
		public void onNothingSelected()
		{
			// Tapping the selected bar again clears the selection, so the last bar is highlighted
			// again.
			monthSpendChart.highlightValue(mLastBarSelectedIndex, 0);
		}
	}

	private class SpendData
	{
		ArrayList<ShortSms> smsListArrayList;
		HashMap<String, Double> posCategorySpendMap;
		HashMap<String, Double> posMerchantSpendMap;
		HashMap<String, Integer> posMerchantSpendCountMap;

		private SpendData()
		{
			smsListArrayList = new ArrayList<ShortSms>();
			posCategorySpendMap = new HashMap<String, Double>();
			posMerchantSpendMap = new HashMap<String, Double>();
			posMerchantSpendCountMap = new HashMap<String, Integer>();
		}
	}

	private class ReadDBTask extends AsyncTask<int[], Void, SpendData>
	{
		private Date startDate=null;
		private Date endDate=null;
		int[][] accIds = null;
		SpendData spendData;
		Context mContext;

		public ReadDBTask(Context context)
		{
			super();
			spendData = new SpendData();
			mContext = context;
		}

		public ReadDBTask(Context context, Date startDate, Date endDate){
			super();
			mContext = context;
			spendData = new SpendData();
			this.startDate = startDate;
			this.endDate = endDate;
		}

		@Override
		protected SpendData doInBackground(int[]... ops)
		{
			accIds = ops;

			mAccountMiscInfo = mAccount.getMiscInfo();

			String accountIdList = mDbHelper.getAccountTable().getHierarchicalChildAccountIdQuery(new int[]{mAccount.get_id()}, false);
			mLinkedAccountIds = Arrays.asList(accountIdList.split(","));
			mLinkedAccounts = mDbHelper.getLinkedAccounts(mAccount.get_id());
			if (mAccount.getType() == 3)
			{
				setCycleDate();
				if (!mIsDateFiltersOn)
				{
					// With no date filter, the task's dates bound the range. The end date is moved
					// back one day to its start, so an end of 1 March shows as 28 February 00:00.
					mSDcalendar.setTime(startDate);
					mEDcalendar.setTime(endDate);
					mEDcalendar.add(Calendar.DATE, -1);
					Util.DateTimeUtil.setTimeToBeginningOfDay(mEDcalendar);
				}
			}

			updateSpendData(spendData);

			// Shows the transaction list before the merchant and category maps are built. The
			// charts wait for onPostExecute.
			publishProgress();

			updateMerchantCategoryMap(spendData);
			return spendData;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			setupAddTxnFab();
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			super.onProgressUpdate(values);
			if (!isCancelled() && !isFinishing())
			{
				setupView(spendData.smsListArrayList);
			}
		}

		@Override
		protected void onPostExecute(SpendData spendData)
		{
			if (!isCancelled() && !isFinishing())
			{
				// Both branches run the same setups in a different order. Keep them matched when
				// adding a view.
				if (getPreferenceOffset(Constants.ViewType.CATEGORY_CHART, mAccount.getType()) == 0)
				{
					setupCategoryGraph(spendData.posCategorySpendMap);
					setupMerchantBarChartView(spendData.posMerchantSpendMap, spendData.posMerchantSpendCountMap);
					setupSpendGraph(mSpendMap);
					setupAccountTotalView();
					setupAccountInfoView();
				}
				else
				{
					setupAccountTotalView();
					setupAccountInfoView();
					setupSpendGraph(mSpendMap);
					setupCategoryGraph(spendData.posCategorySpendMap);
					setupMerchantBarChartView(spendData.posMerchantSpendMap, spendData.posMerchantSpendCountMap);
				}

				mAddTxnFAB.animate().alpha(1.0f);

				// If no view made it into the pager but there are transactions, the pie chart is
				// added as the only page.
				if (mSpendPager.getAdapter().getCount() == 0 && spendData.smsListArrayList.size() != 0)
				{
					addIntoPager(mPieChart, Constants.ViewType.CATEGORY_CHART);
					animateChart(mPieChart);
				}
				else if(mAccount.getType() == 0 && mSpendPager.getAdapter().getCount() > 1){
					showDragAnimation();
				}
				// Page 0 is used while a date filter is on. Otherwise page 1 is used, and
				// ViewPager clamps it when only one page exists.
				if(mSpendPager.getAdapter().getCount() >= 1){
				    if(mIsDateFiltersOn){
						mSpendPager.setCurrentItem(0, false);
				    } else {
						mSpendPager.setCurrentItem(1, false);
				    }
				}

				// The date filter flag applies to one load only. It is cleared here after the
				// title is updated.
				if(mIsDateFiltersOn){
					mIsDateFiltersOn = false;
					updateTitleOnDateChange();
				} else {
					setUpFilterView();
				}

				if (mOpenExportReportDrawer && mTxnList != null && mTxnList.size() > 0)
				{
					mOpenExportReportDrawer = false;
					if (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
					{
						mDrawerLayout.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								mDrawerLayout.openDrawer(Gravity.RIGHT);
							}
						}, 800);

					}
				}

				showNextToolTip();
			}
		}

		private void showDragAnimation(){
			// The drag hint plays once, and the flag is written synchronously with commit right
			// after.
			boolean isAnimated = mSp.getBoolean("Pref-BounceAnimation", false);
			if (!isAnimated)
			{
				mSpendPager.beginFakeDrag();
				Handler handler = new Handler();
				int duration = Constants.BAR_GRAPH_ANIM_DURATION;
				// The drag starts only after the second page's chart animation could finish.
				if (mViews.get(1) instanceof PieChart)
				{
					duration = Constants.PIE_CHART_ANIM_DURATION;
				}
				handler.postDelayed(new PageDrager(handler, mSpendPager), duration);
				mSp.edit().putBoolean("Pref-BounceAnimation", true).commit();
			}
		}

		private void updateTitleOnDateChange(){

			String title;

			// The title widens with the span: one date inside a month, a range otherwise. The last
			// argument changes only when the years differ.
			if(Util.DateTimeUtil.isSameMonthYear(mSDcalendar,mEDcalendar)){
				title = getDisplayDate(mEDcalendar.getTimeInMillis(), SimpleDateFormat.MEDIUM, false);
			} else if(Util.DateTimeUtil.isSameYear(mSDcalendar, mEDcalendar)){
				title = getDisplayDate(mSDcalendar.getTimeInMillis(), SimpleDateFormat.LONG, false)
						+ " - " + getDisplayDate(mEDcalendar.getTimeInMillis(), SimpleDateFormat.LONG, false);
			} else {
				title = getDisplayDate(mSDcalendar.getTimeInMillis(), SimpleDateFormat.LONG, true)
						+ " - " + getDisplayDate(mEDcalendar.getTimeInMillis(), SimpleDateFormat.LONG, true);
			}

			onSectionAttached(title, mTitle, mColor, mAccountExpenseState);
			mPagerView.setBackgroundColor(mColor);
		}
	}

}
