package com.evdevio.walnut.app.summary;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import ads.AdsErrorConsumer;
import ads.AdsResultConsumer;
import ads.GetAdsCallable;

import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.adapters.PendingSmsAdapter;
import com.evdevio.walnut.app.api.MerchantSearch;
import com.evdevio.walnut.app.components.CategoryInfoBase;
import com.evdevio.walnut.app.components.DebitCategoryInfo;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.repository.CategoryInfoProvider;
import com.evdevio.walnut.app.resources.DrawableUtils;
import com.evdevio.walnut.app.utility.AppUtils;
import com.google.android.gms.maps.MapView;

import dq.t_2;

import drawing.CategoryBarDrawables;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import listeners.ContinueClickListener;

import logging.AppLogger;

import offers.Offer;

import sorting.EntryComparator;

import summarycards.HeaderBinder;
import summarycards.MapCardBinder;
import summarycards.PendingTxnBinder;
import summarycards.PlaceCardsBinder;

public class SummaryActivity extends AppCompatActivity
        implements MerchantSearch.MerchantSearchCallback,
        DialogInterface.OnCancelListener {
    public TextView categoryAmountThird;
    public TextView categoryLegend1CategoryTextView;
    public TextView categoryLegend2CategoryTextView;
    public TextView categoryLegend3CategoryTextView;
    public LinearLayout topCategoryTrendStatusLayout;
    public LinearLayout categoryLegend1Layout;
    public LinearLayout categoryLegend2Layout;
    public LinearLayout categoryLegend3Layout;
    public ImageView categoryIcon;
    public TextView lastWeekMessageTextView;
    public CardView rateAppCard;
    public CardView updateAppCard;
    public CardView hiddenCard;
    public CardView backupCard;
    public gq.a_2 disposables;
    public CardView lastWeekCard;
    public WalnutDatabase database;
    public TextView spendTotalTextView;
    public NumberFormat currencyFormat;
    public SharedPreferences prefs;
    public Calendar startCalendar;
    public j4.a_2 localBroadcastManager;
    public LinearLayout placeCardsLayout;
    public PlaceCardsBinder placeCardsBinder;
    public LoadSummaryTask loadTask;
    public CardView debitCard;
    public MerchantTxnAdapter debitAdapter;
    public ArrayList<Transaction> debitTransactions;
    public ArrayList<Transaction> topDebitTransactions;
    public MapView mapView;
    public RelativeLayout mapContainer;
    public MapCardBinder mapCardBinder;
    public ImageView headerImageView;
    public CardView creditCard;
    public String analyticsScreenName;
    public MerchantTxnAdapter creditAdapter;
    public ArrayList<Transaction> creditTransactions;
    public HeaderBinder headerBinder;
    public CardView timelineContainer;
    public CardView pendingTxnContainer;
    public MerchantTxnAdapter pendingTxnAdapter;
    public PendingSmsAdapter smsAdapter;
    public ArrayList<Transaction> selectedTransactions;
    public PendingTxnBinder pendingTxnBinder;
    public ArrayList<ShortSms> smsList;
    public CardView categoryCard;
    public th.c_2 map;
    public ImageView categoryBar1View;
    public ImageView categoryBar2View;
    public ImageView categoryBar3View;
    public ImageView categoryBarLargeView;
    public TextView categoryAmountFirst;
    public TextView categoryAmountSecond;
    /**
     * Mode 1 enables the weekly trend line and the rate card.
     */
    public int viewMode = 1;
    public final ContinueClickListener continueClickListener = new ContinueClickListener(9, this);
    public Statement pendingStatement = null;

    /**
     * Results collected by LoadSummaryTask and read once in onPostExecute. Every collection starts
     * empty and never null, so the isEmpty checks there are enough.
     */
    public final class SummaryData {
        public double totalSpend;
        public final ArrayList<ShortSms> smsList = new ArrayList<>();
        public ArrayList<Offer> offers = new ArrayList<>();
        public final ArrayList<Transaction> debitTransactions;
        public final ArrayList<Transaction> creditTransactions;
        public final ArrayList<Transaction> creditTransactions2;
        public final ArrayList<Transaction> otherTxns;
        public final HashMap<String, Double> categoryTotals;
        public final HashMap<String, Double> lastWeekCategoryTotals;
        public final HashMap<String, Double> accountTotals;
        public final HashMap<String, CategoryTotal> categoryGroupsA;
        public final HashMap<String, CategoryTotal> accountStatements;

        public SummaryData() {
            new ArrayList<>();
            debitTransactions = new ArrayList<>();
            creditTransactions = new ArrayList<>();
            creditTransactions2 = new ArrayList<>();
            otherTxns = new ArrayList<>();
            categoryTotals = new HashMap<>();
            lastWeekCategoryTotals = new HashMap<>();
            accountTotals = new HashMap<>();
            categoryGroupsA = new HashMap<>();
            accountStatements = new HashMap<>();
        }
    }

    /**
     * Aggregate for one group key: a total amount, how many transactions went into it, their
     * category and one representative transaction. The count decides which place card slot a group
     * can fill.
     */
    public static final class CategoryTotal {
        public String merchantName;
        public double amount;
        public int count;
        public String category;
        public Transaction transaction;

        public CategoryTotal(String merchant, double amount, int count, String category, Transaction txn) {
            this.merchantName = merchant;
            this.amount = amount;
            this.count = count;
            this.category = category;
            this.transaction = txn;
        }

        public CategoryTotal() {
        }
    }

    /**
     * Week-over-week change for one category, as filled in onPostExecute: amount is a percentage,
     * averageValue the baseline and previousAmount this week's total.
     */
    public final class CategorySummary {
        public CategorySummary(String category, double amount, double avg, double prev) {
            this.category = category;
            this.amount = amount;
            this.previousAmount = prev;
            this.averageValue = avg;
        }

        public final String category;
        public final double amount;
        public final double previousAmount;
        public final double averageValue;
    }

    /**
     * Runs the summary load. onPostExecute runs on the UI thread and copies the SummaryData into
     * the activity's lists and views, showing or hiding each card.
     */
    public final class LoadSummaryTask extends AsyncTask {
        public Date startDate = null;
        public Date endDate = null;
        public final SummaryData summaryData = new SummaryData();

        @Override
        public final void onPostExecute(Object result) {
            SummaryData data = (SummaryData) result;
            // On cancel or finish nothing is applied, and loadTask keeps pointing at this task.
            if (isCancelled() || isFinishing())
                return;

            // loadTask is cleared only once results are actually being applied.
            loadTask = null;

            // The timeline list is replaced as a whole, and the card is shown only when there are
            // messages.
            if (!data.smsList.isEmpty()) {
                smsList.clear();
                smsList.addAll(data.smsList);
                smsAdapter.h();
                timelineContainer.setVisibility(View.VISIBLE);
            } else {
                timelineContainer.setVisibility(View.GONE);
            }

            updateOffers(data);
            animateProgressOnLayout();

            if (!data.debitTransactions.isEmpty()) {
                ArrayList<Transaction> transactions = data.debitTransactions;
                ArrayList<Transaction> topTransactions = new ArrayList<>();
                // Takes at most the first three in data order, so a list of two yields two.
                for (int i = 0; i < 3; i++) {
                    if (i < transactions.size()) {
                        topTransactions.add(transactions.get(i));
                    }
                }
                topDebitTransactions.clear();
                topDebitTransactions.addAll(topTransactions);
                debitTransactions.clear();
                debitTransactions.addAll(data.debitTransactions);
                debitCard.setVisibility(View.VISIBLE);
                debitAdapter.h();
                // Markers are refreshed only once the map is available.
                if (map != null) {
                    updateMapMarkers();
                }
            } else {
                debitCard.setVisibility(View.GONE);
            }

            if (!data.creditTransactions.isEmpty()) {
                ArrayList<Transaction> topTransactions = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    if (i < data.creditTransactions.size()) {
                        topTransactions.add(data.creditTransactions.get(i));
                    }
                }
                // Unlike the debit list, the credit field receives only the top three
                // transactions, not the full list.
                creditTransactions.clear();
                creditTransactions.addAll(topTransactions);
                creditCard.setVisibility(View.VISIBLE);
                creditAdapter.h();
            } else {
                creditCard.setVisibility(View.GONE);
            }

            // Place cards are cleared on every load. The layout is made visible only when groups
            // exist and is never hidden here.
            placeCardsLayout.removeAllViews();
            List<CategoryTotal> singleTransactions = new ArrayList<>();
            List<CategoryTotal> moreThanOne = new ArrayList<>();
            List<CategoryTotal> otherStatements = new ArrayList<>();
            CategoryTotal food = null, foodSingles = null;
            CategoryTotal shopping = null, shoppingSingles = null;
            CategoryTotal entertainment = null, entertainSingles = null;
            HashMap<String, CategoryTotal> groupMap = data.categoryGroupsA;
            if (!groupMap.isEmpty()) {
                Iterator<String> merchantItr = groupMap.keySet().iterator();
                while (merchantItr.hasNext()) {
                    String categoryTotalKey = merchantItr.next();
                    CategoryTotal total = groupMap.get(categoryTotalKey);
                    // With a count of 1 the group is a single-transaction candidate. If several
                    // food, shopping or entertainment groups exist, the last one reached in
                    // HashMap order wins.
                    if (total.count == 1) {
                        if (TextUtils.equals(total.category, getString(R.string.cat_food))) {
                            food = total;
                        } else if (TextUtils.equals(total.category, getString(R.string.cat_shopping))) {
                            shopping = total;
                        } else if (TextUtils.equals(total.category, getString(R.string.cat_entertainment))) {
                            entertainment = total;
                        } else {
                            singleTransactions.add(total);
                        }
                    } else {
                        boolean bCatFound = false;
                        // Groups with more than one transaction count only when the count is
                        // exactly 5, 10, 20, 50 or 100. Any other count, such as 6, is dropped
                        // from every place card.
                        if ((total.count == 5) || (total.count == 10) || (total.count == 20) || (total.count == 50) || (total.count == 100)) {
                            bCatFound = true;
                        }
                        if (bCatFound) { // several transactions in a category
                            if (TextUtils.equals(total.category, getString(R.string.cat_food))) {
                                foodSingles = total;
                            } else if (TextUtils.equals(total.category, getString(R.string.cat_shopping))) {
                                shoppingSingles = total;
                            } else if (TextUtils.equals(total.category, getString(R.string.cat_entertainment))) {
                                entertainSingles = total;
                            } else {
                                moreThanOne.add(total);
                            }
                        }
                    }
                }
                placeCardsLayout.setVisibility(View.VISIBLE);
            }

            // Slot 2 shows one single-transaction group, preferring food, then shopping, then
            // entertainment, then the first other group in HashMap order.
            if (food != null) {
                bindPlaceView(food, 2);
            } else if (shopping != null) {
                bindPlaceView(shopping, 2);
            } else if (entertainment != null) {
                bindPlaceView(entertainment, 2);
            } else if (!singleTransactions.isEmpty()) {
                bindPlaceView(singleTransactions.get(0), 2);
            }

            boolean bViewBound = false;
            // The list is sorted before get(0) so the multi-transaction fallback follows
            // CategoryTotalComparator order, not HashMap order.
            Collections.sort(moreThanOne, new CategoryTotalComparator());
            // Slot 1 uses the same food, shopping, entertainment priority for the
            // multi-transaction groups.
            if (foodSingles != null) {
                bindPlaceView(foodSingles, 1);
                bViewBound = true;
            } else if (shoppingSingles != null) {
                bindPlaceView(shoppingSingles, 1);
                bViewBound = true;
            } else if (entertainSingles != null) {
                bindPlaceView(entertainSingles, 1);
                bViewBound = true;
            } else if (!moreThanOne.isEmpty()) {
                bindPlaceView(moreThanOne.get(0), 1);
                bViewBound = true;
            }

            CategoryTotal footerStatement = null;
            HashMap<String, CategoryTotal> stmts = data.accountStatements;
            // These locals are reused for the statement pick and reset first, so the
            // single-transaction choices cannot leak into the footer slot.
            food = null;
            shopping = null;
            entertainment = null;

            // The slot 3 statement card is considered only when slot 1 stayed empty.
            if (!bViewBound) {
                if (!stmts.isEmpty()) {
                    Iterator<String> statementItr = stmts.keySet().iterator();
                    CategoryTotal stmt;
                    while (statementItr.hasNext()) {
                        stmt = stmts.get(statementItr.next());
                        // only the first statement with at least four transactions is considered
                        if (stmt.count >= 4) {
                            if (TextUtils.equals(stmt.category, getString(R.string.cat_food))) {
                                food = stmt;
                            } else if (TextUtils.equals(stmt.category, getString(R.string.cat_shopping))) {
                                shopping = stmt;
                            } else if (TextUtils.equals(stmt.category, getString(R.string.cat_entertainment))) {
                                entertainment = stmt;
                            } else {
                                otherStatements.add(stmt);
                            }
                            // Because of this break, otherStatements never holds more than one
                            // entry, so the random pick below always takes index 0.
                            break;
                        }
                    }
                }
            }
            if (food != null) {
                footerStatement = food;
            } else if (shopping != null) {
                footerStatement = shopping;
            } else if (entertainment != null) {
                footerStatement = entertainment;
            } else if (!otherStatements.isEmpty()) {
                footerStatement = otherStatements.get(new Random().nextInt(otherStatements.size()));
            }
            if (footerStatement != null) {
                bindPlaceView(footerStatement, 3);
            }

            // When the tag is TRUE and a selection already exists, the current list and visibility
            // are kept and only the tag is reset. The pending list is rebuilt on the next load.
            Boolean hidePendingTxnsTag = ((Boolean) pendingTxnContainer.getTag());
            if (hidePendingTxnsTag != null && hidePendingTxnsTag && !selectedTransactions.isEmpty()) {
                pendingTxnContainer.setTag(Boolean.FALSE);
            } else if (!data.otherTxns.isEmpty()) {
                pendingTxnContainer.setVisibility(View.VISIBLE);

                selectedTransactions.clear();
                selectedTransactions.addAll(data.otherTxns);
                for (ShortSms sms : selectedTransactions) {
                    Transaction txn = (Transaction) sms;
                    // Type 7 is listed and then excluded, so searches run only for types 1, 2, 4,
                    // 5, 6, 9, 10, 13, 14, 16 and 18.
                    if ((txn.getTxnType() == 1 ||
                            txn.getTxnType() == 2 ||
                            txn.getTxnType() == 7 ||
                            txn.getTxnType() == 4 ||
                            txn.getTxnType() == 5 ||
                            txn.getTxnType() == 9 ||
                            txn.getTxnType() == 6 ||
                            txn.getTxnType() == 10 ||
                            txn.getTxnType() == 13 ||
                            txn.getTxnType() == 14 ||
                            txn.getTxnType() == 16 ||
                            txn.getTxnType() == 18) &&
                            txn.getTxnType() != 7) {
                        // The merchant search runs under MerchantSearch.lock. Only transactions
                        // whose pos is present and not made of digits alone are searched.
                        synchronized (MerchantSearch.lock) {
                            if (txn.hasPos() && !TextUtils.isDigitsOnly(txn.getPos())) {
                                String apiKey = getResources().getString(R.string.http_api_key);
                                MerchantSearch merchantSearch = new MerchantSearch(txn, SummaryActivity.this);
                                merchantSearch.apiKey = apiKey;
                                merchantSearch.deleteMerchant = true;
                                merchantSearch.search(SummaryActivity.this);
                            }
                        }
                    }
                }

                pendingTxnContainer.setVisibility(View.VISIBLE);
                pendingTxnAdapter.h();
            } else {
                pendingTxnContainer.setVisibility(View.GONE);
            }

            HashMap<String, Double> categoryTotals = data.categoryTotals;
            if (categoryTotals.isEmpty()) {
                categoryCard.setVisibility(View.GONE);
            } else {
                List<Map.Entry<String, Double>> list = new LinkedList<>(categoryTotals.entrySet());
                Collections.sort(list, new EntryComparator());

                List<Map.Entry<String, Double>> filteredList = new ArrayList<>();
                for (Map.Entry<String, Double> entry : list) {
                    // Non-positive totals are dropped. The test uses the float value, so a
                    // positive double too small for a float also reads as 0 and is dropped.
                    if (entry.getValue().floatValue() > 0) {
                        filteredList.add(entry);
                    }
                }

                // If every total was non-positive, the card is hidden in the else branch below.
                if (filteredList.size() >= 1) {
                    // hide views first
                    categoryBar1View.setVisibility(View.GONE);
                    categoryBar2View.setVisibility(View.GONE);
                    categoryBar3View.setVisibility(View.GONE);
                    categoryBarLargeView.setVisibility(View.GONE);
                    categoryBar1View.clearAnimation();
                    categoryBar2View.clearAnimation();
                    categoryBar3View.clearAnimation();
                    categoryBarLargeView.clearAnimation();
                    categoryBar1View.setTag(null);
                    categoryBar2View.setTag(null);
                    categoryBar3View.setTag(null);
                    categoryBarLargeView.setTag(null);

                    categoryLegend1Layout.setVisibility(View.GONE);
                    categoryLegend2Layout.setVisibility(View.GONE);
                    categoryLegend3Layout.setVisibility(View.GONE);
                    categoryLegend1Layout.setTag(null);
                    categoryLegend2Layout.setTag(null);
                    categoryLegend3Layout.setTag(null);

                    // i starts at -1 and is raised before use, so slots 0, 1 and 2 are filled and
                    // the loop stops after the third category.
                    int i = -1;
                    for (Map.Entry<String, Double> me : filteredList) {
                        if (i == 2) {
                            break;
                        }
                        i++;

                        int colorValue = CategoryInfoProvider.getCategoryColor(SummaryActivity.this, me.getKey());
                        String categoryName = DebitCategoryInfo.Companion.getCategoryNameFromCategory(SummaryActivity.this, me.getKey());

                        CategoryInfoBase categoryInfo = CategoryInfoProvider.getCategoryInfo(SummaryActivity.this, me.getKey());
                        int categoryType = categoryInfo.isCustomCategory() ? 2 : 1;
                        DebitCategoryInfo categoryInfoBase = new DebitCategoryInfo(categoryInfo.getCategory(), categoryInfo.getCategoryName(), categoryInfo.getColor(), categoryType);
                        // Despite the name, this is the category's total from categoryTotals and
                        // is shown through currencyFormat.
                        float percentageFloat = me.getValue().floatValue();
                        View.OnClickListener categoryClickListener = SummaryActivity.this.categoryClickListener;
                        LayerDrawable catLayerDrawable = null;
                        if (i == 0) {
                            // With only one or two categories, the first one uses the large bar
                            // instead of bar 1.
                            if (filteredList.size() <= 2) {
                                categoryBarLargeView.setTag(me.getKey());
                                categoryBarLargeView.setOnClickListener(categoryClickListener);
                                catLayerDrawable = CategoryBarDrawables.createBarDrawable(SummaryActivity.this, categoryInfoBase, 30);
                                categoryBarLargeView.setBackgroundDrawable(catLayerDrawable);
                                // Bars are left INVISIBLE rather than VISIBLE, so they take up
                                // layout space without being drawn yet.
                                categoryBarLargeView.setVisibility(View.INVISIBLE);
                            } else {
                                categoryBar1View.setTag(me.getKey());
                                categoryBar1View.setOnClickListener(categoryClickListener);
                                catLayerDrawable = CategoryBarDrawables.createBarDrawable(SummaryActivity.this, categoryInfoBase, 30);
                                categoryBar1View.setBackgroundDrawable(catLayerDrawable);
                                categoryBar1View.setVisibility(View.INVISIBLE);
                            }
                            categoryAmountFirst.setText(currencyFormat.format(percentageFloat));
                            categoryLegend1CategoryTextView.setText(categoryName);
                            categoryLegend1CategoryTextView.setTextColor(colorValue);
                            categoryLegend1Layout.setVisibility(View.VISIBLE);
                            categoryLegend1Layout.setTag(me.getKey());
                            categoryLegend1Layout.setOnClickListener(categoryClickListener);
                        } else if (i == 1) {
                            categoryBar2View.setTag(me.getKey());
                            categoryBar2View.setOnClickListener(categoryClickListener);
                            catLayerDrawable = CategoryBarDrawables.createBarDrawable(SummaryActivity.this, categoryInfoBase, 20);
                            categoryBar2View.setBackgroundDrawable(catLayerDrawable);
                            categoryAmountSecond.setText(currencyFormat.format(percentageFloat));
                            categoryLegend2CategoryTextView.setText(categoryName);
                            categoryLegend2CategoryTextView.setTextColor(colorValue);
                            categoryLegend2Layout.setVisibility(View.VISIBLE);
                            categoryLegend2Layout.setTag(me.getKey());
                            categoryLegend2Layout.setOnClickListener(categoryClickListener);
                            categoryBar2View.setVisibility(View.INVISIBLE);
                        } else {
                            categoryBar3View.setTag(me.getKey());
                            categoryBar3View.setOnClickListener(categoryClickListener);
                            catLayerDrawable = CategoryBarDrawables.createBarDrawable(SummaryActivity.this, categoryInfoBase, 14);
                            categoryBar3View.setBackgroundDrawable(catLayerDrawable);
                            categoryAmountThird.setText(currencyFormat.format(percentageFloat));
                            categoryLegend3CategoryTextView.setText(categoryName);
                            categoryLegend3CategoryTextView.setTextColor(colorValue);
                            categoryLegend3Layout.setVisibility(View.VISIBLE);
                            categoryLegend3Layout.setTag(me.getKey());
                            categoryLegend3Layout.setOnClickListener(categoryClickListener);
                            categoryBar3View.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The weekly trend line is computed only in view mode 1.
                    if (viewMode == 1) {
                        ArrayList<CategorySummary> summaries = new ArrayList<>();
                        HashMap<String, Double> categories2 = data.lastWeekCategoryTotals;
                        if (!categories2.isEmpty()) {
                            Iterator<String> itr = categories2.keySet().iterator();
                            while (itr.hasNext()) {
                                String category = itr.next();
                                Double amount = categories2.get(category);
                                Double average = data.accountTotals.get(category);
                                double percent;
                                // Percent change against the stored average. For example, 1500
                                // this week against an average of 1000 gives 50. A null or
                                // negative average counts as 0 with a flat 100 percent. An average
                                // of exactly 0 divides by zero, giving infinity for a positive
                                // amount, which the 700 cap below drops.
                                if ((average != null) && !(average < 0)) {
                                    percent = (amount - average) / average * 100;
                                } else {
                                    average = 0d;
                                    percent = 100d;
                                }
                                if (amount > 0) {
                                    // Only positive totals whose change is between 5 and 700
                                    // percent in size become candidates.
                                    if ((Math.abs(percent) >= 5) && (Math.abs(percent) <= 700)) {
                                        // Argument order matters: the percent change goes into the
                                        // amount slot and this week's total into previousAmount,
                                        // so below summary.amount is a percentage and
                                        // previousAmount a currency value.
                                        CategorySummary summary = new CategorySummary(category, percent, average, amount);
                                        summaries.add(summary);
                                    }

                                }
                            }
                        }
                        // A candidate also needs an absolute change of at least this much. The bar
                        // drops to 500 when total spend is under 30000, so an average of 800
                        // against 1200 this week (a change of 400) is still skipped.
                        double diffOfAmount = 1000;
                        if (data.totalSpend < 30000) {
                            diffOfAmount = 500;
                        }

                        if (!summaries.isEmpty()) {
                            CategorySummary summary = null;
                            for (CategorySummary s : summaries) {
                                if (Math.abs(s.averageValue - s.previousAmount) >= diffOfAmount) {
                                    // The largest percentage change wins. On a tie the earlier
                                    // candidate stays, since the comparison is strict, and HashMap
                                    // iteration makes that order unspecified.
                                    if ((summary == null) || (Math.abs(s.amount) > Math.abs(summary.amount))) {
                                        summary = s;
                                    }
                                }
                            }
                            if (summary != null) {
                                topCategoryTrendStatusLayout.setVisibility(View.VISIBLE);
                                topCategoryTrendStatusLayout.setTag(summary);
                                CategoryInfoBase categoryInfo = CategoryInfoProvider.getCategoryInfo(SummaryActivity.this, summary.category);
                                int categoryType = categoryInfo.isCustomCategory() ? 2 : 1;
                                DebitCategoryInfo categoryInfoBase = new DebitCategoryInfo(categoryInfo.getCategory(), categoryInfo.getCategoryName(), categoryInfo.getColor(), categoryType);

                                ImageView iconView = categoryIcon;
                                Drawable categoryDrawable;
                                // Type 1 (built-in categories) gets a tinted resource icon. Custom
                                // categories get a generated drawable.
                                if (categoryInfoBase.getType() == 1) {
                                    int textColor = AppUtils.getTextColor(SummaryActivity.this);
                                    Drawable tintedDrawable = DrawableUtils.tint(categoryInfoBase.getCategoryDrawable(getResources()), SummaryActivity.this, textColor);
                                    int colorAccent = categoryInfoBase.getColor();
                                    categoryDrawable = g3.a_2.g(tintedDrawable);
                                    g3.a_2.b_2.g(categoryDrawable.mutate(), colorAccent);
                                } else {
                                    categoryDrawable = DrawableUtils.createCategoryDrawable(SummaryActivity.this, categoryInfoBase.getColor(), categoryInfoBase.getCategory(), 12f);
                                }
                                iconView.setImageDrawable(categoryDrawable);

                                // An average of 0 only comes from the fallback path, where the
                                // percent is a fixed 100, so no number is shown. Otherwise the
                                // rounded size is shown, so -25.4 reads as "down 25%".
                                if (summary.amount > 0) {
                                    if (summary.averageValue == 0) {
                                        lastWeekMessageTextView.setText(categoryInfo.getCategoryName() + " spends up this week.");
                                    } else {
                                        lastWeekMessageTextView.setText(categoryInfo.getCategoryName() + " spends up " +
                                                Math.round(Math.abs(summary.amount)) + "% this week.");
                                    }
                                } else {
                                    lastWeekMessageTextView.setText(categoryInfo.getCategoryName() + " spends down " +
                                            Math.round(Math.abs(summary.amount)) + "% this week.");
                                }

                            } else {
                                topCategoryTrendStatusLayout.setVisibility(View.GONE);
                            }
                        } else {
                            topCategoryTrendStatusLayout.setVisibility(View.GONE);
                        }

                    }

                    categoryCard.setVisibility(View.VISIBLE);
                    categoryCard.setTag(null);

                    ViewTreeObserver vto = categoryCard.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new CategoryChartLayoutListener(SummaryActivity.this));
                } else {
                    // No categories found
                    categoryCard.setVisibility(View.GONE);
                }
            }

            // The week-start setting is applied before setTime because setTime keeps a Calendar's
            // first day of week, so the period helpers below use the user's week start.
            Calendar startCal = Calendar.getInstance(Locale.US);
            AppUtils.CalendarHelper.applyWeekStart(prefs, startCal);
            // startCal is moved to one day before startCalendar and passed to moveToPeriodEnd.
            // endCal copies it and is passed to moveToPeriodStart. Despite the names, endCal is
            // the first date given to getTotalSpend and startCal the second.
            startCal.setTime(startCalendar.getTime());
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            AppUtils.CalendarHelper.moveToPeriodEnd(startCal);

            Calendar endCal = Calendar.getInstance(Locale.US);
            AppUtils.CalendarHelper.applyWeekStart(prefs, endCal);
            endCal.setTime(startCal.getTime());
            AppUtils.CalendarHelper.moveToPeriodStart(endCal);

            double total = database.getTotalSpend(null, Transaction.getAllExpenseTypes(), endCal.getTime(), startCal.getTime());
            spendTotalTextView.setText(getString(R.string.spent_total, currencyFormat.format(total)));
            lastWeekCard.setVisibility(View.VISIBLE);

            // The rate card first appears at a launch count of 6, and only if it was not turned
            // off and the view mode is 1.
            boolean toShowAlert = prefs.getBoolean("Pref-DontShowRateDialog", false);
            int count = prefs.getInt("Pref-AppLaunchCount", 0);
            if (count > 5 && !toShowAlert && viewMode == 1) {
                rateAppCard.setVisibility(View.VISIBLE);
            } else {
                rateAppCard.setVisibility(View.GONE);
            }

            int latestAppVersion = prefs.getInt("Pref-LatestAppVersion", -1);
            // The update card is shown only above 860 and only if a market details intent
            // resolves. When nothing resolves, its visibility is left as it was.
            if (latestAppVersion > 860) {
                String packageName = getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    updateAppCard.setVisibility(View.VISIBLE);
                }
            } else {
                updateAppCard.setVisibility(View.GONE);
            }

            hiddenCard.setVisibility(View.GONE);

            // Defaults to true, so the backup card appears only when the preference is explicitly
            // false.
            boolean walnutBackup = prefs.getBoolean("Pref-Backup-Restore", true);
            AppLogger.info("SummaryActivity", " walnutBackup : " + walnutBackup);
            if (!walnutBackup) {
                backupCard.setVisibility(View.VISIBLE);
                backupCard.setOnClickListener(enableBackupClickListener);
            } else {
                backupCard.setVisibility(View.GONE);
            }

            SummaryActivity.this.animateProgressOnLayout();

            gq.a_2 compositeDisposable = disposables;
            GetAdsCallable adsCallable = new GetAdsCallable(0, SummaryActivity.this);
            mq.c_2 fromCallable = new mq.c_2(adsCallable);
            t_2 ioScheduler = zq.a_2.b;
            // An explicit null check fails fast with a message before the chain is built.
            if (ioScheduler == null) {
                throw new NullPointerException("scheduler is null");
            }
            mq.e_2 subscribeOn = new mq.e_2(fromCallable, ioScheduler);
            t_2 mainScheduler = fq.a_2.a();
            dq.b_2 observeOn = new mq.d_2(subscribeOn, mainScheduler);
            AdsErrorConsumer errorConsumer = new AdsErrorConsumer();
            AdsResultConsumer resultConsumer = new AdsResultConsumer();
            lq.i_2 observer = new lq.i_2(resultConsumer, errorConsumer);
            observeOn.b(observer);
            compositeDisposable.c(observer);
        }
    }
}
