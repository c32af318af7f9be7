package com.evdevio.walnut.app.summary;

import summaryactions.DialogCallback;
import summaryactions.EditorActionListener;
import summaryactions.ErrorHandler;
import summaryactions.LoanDrawdownSupplier;
import summaryactions.PayClickListener;
import summaryactions.ScreenEventListener;
import summaryactions.ScreenLifecycleListener;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import summarycards.BillsCardBinding;
import summarycards.BudgetCardBinding;
import summarycards.CashFlowCardBinding;
import summarycards.CategoryCardBinding;
import summarycards.CreditCardBinding;
import summarycards.DrawdownCardBinding;
import summarycards.IncomeCardBinding;
import summarycards.LargestTxnCardBinding;
import summarycards.MerchantMapCardBinding;
import summarycards.OffersCardBinding;
import summarycards.RecentTxnCardBinding;
import summarycards.RemindersCardBinding;
import summarycards.SpendGraphCardBinding;
import summarycards.SummaryHeaderBinding;

import logging.AppLogger;

import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.adapters.RecurringTxnAdapter;
import com.evdevio.walnut.app.api.MerchantSearch;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.customviews.ArcProgressBar;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.dialogs.SmsDialogs;
import com.evdevio.walnut.app.loc.views.LOCTopupEMIActivity;
import com.evdevio.walnut.app.pfm.CategoryTxnListActivity;
import com.evdevio.walnut.app.pfm.MerchantTxnListActivity;
import com.evdevio.walnut.app.pfm.TxnListActivity;
import com.evdevio.walnut.app.pfm.budget.BudgetCategoryActivity;
import com.evdevio.walnut.app.pfm.manualtxnscreen.PFMManualTxnActivity;
import com.evdevio.walnut.app.pfm.reminder.BillReviewActivity;
import com.evdevio.walnut.app.pfm.reminder.reminderviewscreen.ReminderViewActivity;
import com.evdevio.walnut.app.pfm.services.WalnutService;
import com.evdevio.walnut.app.repository.CategoryColors;
import com.evdevio.walnut.app.resourcefactory.ViewToBitmap;
import com.evdevio.walnut.app.utility.AppUtils;
import com.evdevio.walnut.app.utility.ShareHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.linearlistview.LinearListView;

import callbacks.ItemCallback;
import callbacks.PermissionCallback;

import consumers.SummaryConsumer;

import bindings.LinkAmountDialogBinding;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import utils.TextUtils2;

import formatting.AmountFormatter;

import actions.ContinueClickListener;

import clicks.CategoryOnClickListener;

import listeners.DataSetChangedListener;
import listeners.ItemSelectListener;

import analytics.EventsManager;

import loanadapters.EmiAdapter;

import loanitems.EmiItem;
import loanitems.EmiTag;

public class SummaryActivity extends AppCompatActivity implements MerchantSearch.MerchantSearchCallback, DialogInterface.OnCancelListener {

    /**
     * A per-merchant aggregate. count is read as the visit count when sharing, and transaction
     * supplies the rating, category, colour and place name.
     */
    public static final class CategoryTotal {
        public String merchantName;
        public double amount;
        public int count;
        public String category;
        public Transaction transaction;

        public CategoryTotal() {
        }

        public CategoryTotal(String merchantName, double amount, int count,
                             String category, Transaction transaction) {
            this.merchantName = merchantName;
            this.amount = amount;
            this.count = count;
            this.category = category;
            this.transaction = transaction;
        }
    }

    public static final int DEFAULT_SUMMARY_TYPE;
    public TextView cashText;
    public TextView billsText;
    public Transaction selectedTransaction;
    public TextView savingsText;
    public TextView statsTitleText;
    public AlertDialog dialog;
    public LinearLayout incomeLayout;
    public TextView linkAmountText;
    public LinearLayout spendLayout;
    public SpendGraphCardBinding spendGraphBinding;
    public LinearLayout cashLayout;
    public CardView spendGraphCard;
    public LinearLayout billsLayout;
    public LinearLayout spendGraphLegend;
    public ImageView savingsIcon;
    public BarChart spendChart;
    public TextView savingsLabelText;
    public TextView totalSpendText;
    public CashFlowCardBinding cashFlowBinding;
    public TextView spendPeriodText;
    public CardView cashFlowCard;
    public TextView avgSpendText;
    public IncomeCardBinding incomeBinding;
    public TextView spendChangeText;
    public CardView incomeCard;
    public TextView spendComparisonText;
    public BillsCardBinding billsBinding;
    public ImageView budgetIcon;
    public CardView billsCard;
    public BudgetCardBinding budgetBinding;
    public CardView creditCard;
    public CardView budgetCard;
    public CreditCardBinding creditBinding;
    public TextView budgetTitleText;
    public OffersCardBinding offersBinding;
    public gq.a_2 disposables;
    public TextView budgetSpentText;
    public CardView offersCard;
    public WalnutDatabase database;
    public TextView budgetLeftText;
    public TextView offersTitleText;
    public NumberFormat currencyFormat;
    public TextView budgetDaysLeftText;
    public View backgroundView;
    public NumberFormat amountFormat;
    public LinearLayout budgetContainer;
    public Toolbar toolbar;
    public NumberFormat decimalFormat;
    public ArcProgressBar budgetProgress;
    public SummaryHeaderBinding headerBinding;
    public SharedPreferences prefs;
    public AmountFormatter amountFormatter;
    public EventsManager analytics;
    public Calendar startCalendar;
    public Calendar endCalendar;
    public j4.a_2 broadcastManager;
    public LinearLayout categoryList;
    public Boolean refreshPending;
    public CategoryCardBinding categoryBinding;
    public SummaryLoadTask summaryTask;
    public CardView categoryCard;
    public ScrollView scrollView;
    public CardView merchantsCard;
    public MerchantTxnAdapter merchantAdapter;
    public long selectedTime;
    public ArrayList<Transaction> merchantTxns;
    public String periodLabel;
    public ArrayList<Transaction> mapTxns;
    public int[] chartColors;
    public MapView mapView;
    public LinearLayout topCategoriesLayout;
    public RelativeLayout mapContainer;
    public AlertDialog alertDialog;
    public MerchantMapCardBinding mapBinding;
    public ImageView shareButton;
    public CardView largestTxnsCard;
    public String analyticsScreenName;
    public MerchantTxnAdapter largestTxnAdapter;
    public String sourceScreen;
    public ArrayList<Transaction> largestTxns;
    public RemindersCardBinding remindersBinding;
    public LargestTxnCardBinding largestTxnBinding;
    public CardView remindersCard;
    public CardView recentTxnsCard;
    public RecyclerView reminderList;
    public MerchantTxnAdapter recentTxnAdapter;
    public RecurringTxnAdapter reminderAdapter;
    public ArrayList<Transaction> recentTxns;
    public LinearLayout remindersEmptyView;
    public RecentTxnCardBinding recentTxnBinding;
    public ArrayList<ShortSms> smsList;
    public CardView cashCard;
    public th.c_2 googleMap;
    public Dialog smsDialog;
    public ImageView incomeIcon;
    public DrawdownCardBinding drawdownBinding;
    public ImageView spendIcon;
    public CardView drawdownSection;
    public ImageView cashIcon;
    public EmiAdapter drawdownAdapter;
    public ImageView billsIcon;
    public ArrayList<EmiItem> drawdownItems;
    public TextView incomeText;
    public EditText amountInput;
    public TextView spendText;
    /**
     * 1 selects the week range label in the uncategorised listener.
     */
    public int viewMode = 1;
    /**
     * Starts TRUE, so the first data load can be told apart from later refreshes.
     */
    public Boolean firstLoad = Boolean.TRUE;
    public Boolean canZeroAmount = Boolean.FALSE;
    public boolean loadedFlag = false;
    public boolean mapLoaded = false;
    public int scrollY = 0;

    public final View.OnClickListener merchantShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag must be a CategoryTotal with a non-null transaction and merchantName. All
            // three are dereferenced without checks.
            CategoryTotal categoryTotal = (CategoryTotal) view.getTag();
            String shareTitle = "";
            String shareMessage = "";
            String merchantName = categoryTotal.merchantName;
            Transaction transaction = categoryTotal.transaction;
            int visitCount = categoryTotal.count;

            // Title tiers by visit count. One visit picks text by rating. Counts up to 5 use the
            // top-5 text, 6 to 10 the top-10 text, and above 10 the frequent text. Any count of 0
            // or less also falls into the top-5 tier.
            if (visitCount == 1) {
                if (transaction.isRateLoved()) {
                    shareTitle = getResources().getString(R.string.summary_merchant_share_first_visit_loved, merchantName.toUpperCase());
                }
                else if (transaction.isRateHappy()) {
                    shareTitle = getResources().getString(R.string.summary_merchant_share_first_visit_happy, merchantName.toUpperCase());
                }
                else if (transaction.isRateSad()) {

                }
            }
            else if (visitCount <= 5) {
                shareTitle = getResources().getString(R.string.summary_merchant_share_top_5_visits, String.valueOf(visitCount), merchantName.toUpperCase());
            }
            else if (visitCount <= 10) {
                shareTitle = getResources().getString(R.string.summary_merchant_share_top_10_visits, String.valueOf(visitCount), merchantName.toUpperCase());
            }
            else {
                shareTitle = getResources().getString(R.string.summary_merchant_share_more_frequent_visits, String.valueOf(visitCount), merchantName.toUpperCase());
            }

            shareMessage = visitCount + " visits";
            // The message defaults to the visit count, so 7 visits gives "7 visits". Only a single
            // visit with a rating replaces it with a rating phrase.
            if (visitCount == 1) {
                if (transaction.isRateLoved()) {
                    shareMessage = "Loved it!";
                }
                else if (transaction.isRateHappy()) {
                    shareMessage = "Decent!";
                }
                else if (transaction.isRateSad()) {
                    shareMessage = "Sad!";
                }
            }

            View shareView = LayoutInflater.from(SummaryActivity.this).inflate(com.evdevio.walnut.app.resourcefactory.R.layout.nth_visit_share_image_new_layout, null, false);

            // Stays -1 when the transaction category matches none of the four categories checked.
            // TextUtils.equals also treats a null category as no match.
            int category = -1;
            String transactionCategories = transaction.getTxnCategories();
            if (TextUtils.equals(transactionCategories, getResources().getString(R.string.cat_shopping)))
                category = R.drawable.ic_shopping;
            else if (TextUtils.equals(transactionCategories, getResources().getString(R.string.cat_food))) {
                String serviceType = null;
                if (TextUtils.equals(serviceType, "Cafe")) {
                    category = R.drawable.ic_cafe;
                } else if (TextUtils.equals(serviceType, "Restaurant")) {
                    category = R.drawable.ic_restaurant;
                } else {
                    category = R.drawable.ic_restaurant;
                }
            } else if (TextUtils.equals(transactionCategories, getResources().getString(R.string.cat_travel)))
                category = R.drawable.ic_travel;
            else if (TextUtils.equals(transactionCategories, getResources().getString(R.string.cat_entertainment)))
                category = R.drawable.ic_popcorn;

            getString(R.string.checking_title);
            String titleText = transaction.getPlaceNameOrPos();
            int backgroundColor = CategoryColors.getCategoryColor(SummaryActivity.this, transaction.getTxnCategories());

            // Binds the share layout's views, failing the same way a generated view binding does
            int viewId = com.evdevio.walnut.app.resourcefactory.R.id.shareIcon;
            ImageView shareIcon = (ImageView) km.b_2.e(shareView, viewId);
            if (shareIcon != null) {
                viewId = com.evdevio.walnut.app.resourcefactory.R.id.shareMessage;
                TextView shareMessageView = (TextView) km.b_2.e(shareView, viewId);
                if (shareMessageView != null) {
                    viewId = com.evdevio.walnut.app.resourcefactory.R.id.shareTitle;
                    TextView shareTitleView = (TextView) km.b_2.e(shareView, viewId);
                    if (shareTitleView != null) {
                        FrameLayout shareRoot = (FrameLayout) shareView;
                        shareRoot.setBackgroundColor(backgroundColor);
                        shareTitleView.setText(titleText);
                        if (TextUtils.isEmpty(shareMessage)) {
                            shareMessageView.setVisibility(View.INVISIBLE);
                        }
                        else {
                            shareMessageView.setText(shareMessage);
                        }
                        shareIcon.setImageResource(category);

                        Bitmap image = ViewToBitmap.capture(SummaryActivity.this, shareRoot);
                        ShareHelper shareHelper = new ShareHelper(SummaryActivity.this, image, shareTitle, shareTitle, new NthVisitCallback());
                        shareHelper.dynamicLink = "https://app.example/share";
                        shareHelper.share();
                        // This return is the only way out once all three views are found, so
                        // reaching the throw below means one of them was absent from the inflated
                        // layout.
                        return;
                    }
                }
            }
            // viewId always holds the ID of the first lookup that came back null, because each
            // nested branch moves it on only after the previous view was found. For example, if
            // shareIcon exists but shareMessage does not, the exception names shareMessage, not
            // shareTitle.
            String resourceName = shareView.getResources().getResourceName(viewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
    };

    public final View.OnClickListener merchantTxnListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows without a tag are ignored.
            if (v.getTag() != null) {
                CategoryTotal categoryTotal = (CategoryTotal) v.getTag();

                java.util.Calendar startCalendar = java.util.Calendar.getInstance();
                // Works on a copy of endCalendar, so normalizing it here leaves the summary period
                // untouched. The merchant list opens at the end of that period.
                startCalendar.setTimeInMillis(SummaryActivity.this.endCalendar.getTimeInMillis());
                AppUtils.CalendarHelper.normalize(startCalendar);
                // Request code 4448 is shared with the uncategorised and all-transactions
                // listeners below, so their results arrive under the same code.
                startActivityForResult(MerchantTxnListActivity.createValueIntent(SummaryActivity.this, startCalendar.getTimeInMillis(), categoryTotal.merchantName), 4448);
            }
        }
    };

    public final CategoryOnClickListener categoryOnClickHelper = new CategoryOnClickListener(6, this);

    public final ContinueClickListener categoryClickListener = new ContinueClickListener(9, this);

    public final View.OnClickListener statementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            // instanceof is false for null, so a view without a tag falls through both branches.
            if (tag != null && view.getTag() instanceof RecurringTxnAdapter.StatementHolder) {
                RecurringTxnAdapter.StatementHolder statementHolder = (RecurringTxnAdapter.StatementHolder) view.getTag();
                Statement statement = statementHolder.statement;

                // Only these statement types open bill review. Any other type, or a statement
                // whose account is not found, leaves the tap with no effect.
                if (statement.getStmtType() == 3 ||
                        statement.getStmtType() == 5 ||
                        statement.getStmtType() == 6 ||
                        statement.getStmtType() == 4 ||
                        statement.getStmtType() == 7 ||
                        statement.getStmtType() == 17 ||
                        statement.getStmtType() == 1 ||
                        statement.getStmtType() == 9 ||
                        statement.getStmtType() == 10 ||
                        statement.getStmtType() == 11 ||
                        statement.getStmtType() == 13 ||
                        statement.getStmtType() == 12 ||
                        statement.getStmtType() == 14 ||
                        statement.getStmtType() == 18) {

                    Account account = database.getAccount(statement.getAccountId());

                    if (account != null) {
                        Intent intent = new Intent(SummaryActivity.this, BillReviewActivity.class);
                        // The statement must have a due date here, because its time is read
                        // without a null check.
                        intent.putExtra("StartPoint", statement.getDueDate().getTime());
                        intent.putExtra("AccountID", account.get_id());
                        startActivityForResult(intent, 4455);
                    }
                }
            } else if (view.getTag() != null && view.getTag() instanceof RecurringTxnAdapter.SmsHolder) {
                RecurringTxnAdapter.SmsHolder smsHolder = (RecurringTxnAdapter.SmsHolder) view.getTag();

                // A non-null smsDialog means one is already showing, so a second tap does nothing.
                // The dismiss listener below sets it back to null, and that is what lets the next
                // tap open a dialog again.
                if (smsDialog != null || smsHolder.transaction == null) {
                    return;
                }

                // Joins the SMS chain, newest first, into one message body
                StringBuilder smsBody = new StringBuilder();
                ShortSms shortSms = database.getShortSms(smsHolder.transaction.getSmsId());
                // Walks the SMS chain through each message's previous UUID until getPreviousSms
                // returns null. Messages with an empty body are skipped, and the blank-line
                // separator goes only between kept entries. Two messages give "[n1] b1\n\n[n2]
                // b2".
                while (shortSms != null) {
                    if (!TextUtils.isEmpty(shortSms.getBody())) {
                        if (!TextUtils.isEmpty(smsBody)) {
                            smsBody.append("\n\n");
                        }
                        smsBody.append("[").append(shortSms.getNumber()).append("] ").append(shortSms.getBody());
                    }

                    shortSms = database.getPreviousSms(shortSms.getSmsPreviousUUID());
                }

                smsDialog = SmsDialogs.create(SummaryActivity.this, smsHolder.transaction, mapReadyListener, smsBody.toString());
                smsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        smsDialog = null;
                    }
                });
            }
        }
    };

    public final PermissionCallback mapReadyListener = new PermissionCallback(9, this);

    public final View.OnClickListener reminderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivityForResult(new Intent(SummaryActivity.this, ReminderViewActivity.class), 4476);
        }
    };

    public final LinearListView.c_2 drawdownItemListener = new LinearListView.c_2() {
        @Override
        public void a(View v, int position) {
            // A row without an EmiTag is ignored rather than opening the top-up screen with no ID.
            EmiTag emiTag = (EmiTag) v.getTag();
            if (emiTag == null) {
                return;
            }

            final String emiId = emiTag.emiId;
            startActivity(LOCTopupEMIActivity.createIntent(SummaryActivity.this, emiId));
        }
    };

    public final View.OnClickListener statementLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {
                RecurringTxnAdapter.StatementHolder statementHolder = (RecurringTxnAdapter.StatementHolder) v.getTag();
                Statement statement = statementHolder.statement;

                Date statDate = statement.getDate();
                Calendar.getInstance().setTime(statDate);
                AppUtils.CalendarHelper.normalize(Calendar.getInstance());

                SummaryActivity activity = SummaryActivity.this;
                if (!statement.isPaid()) {
                    // Statements of types other than 7 and 17 always get the link confirmation,
                    // whatever their amount. Types 7 and 17 get it only when the amount is not
                    // exactly 0.0.
                    if ((statement.getStmtType() != 7 &&
                            statement.getStmtType() != 17) ||
                            (statement.getAmount() != 0.0)) {
                        TextUtils2.showDialog(activity, null, getString(R.string.do_you_wish_link_transaction), getString(R.string.link),
                                getString(R.string.no), true, true, new DialogCallback(activity, statement));
                    } else {
                        // Zero-amount statement: ask for the amount before linking
                        canZeroAmount = Boolean.TRUE;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                        LinkAmountDialogBinding dialogBinding = LinkAmountDialogBinding.inflate(LayoutInflater.from(activity));
                        EditText amountEdit = dialogBinding.amountInput;
                        // The field is set before show(), because the editor listener below is
                        // attached through this field rather than through the local variable.
                        SummaryActivity.this.amountInput = amountEdit;
                        amountEdit.addTextChangedListener(new AppUtils.AmountTextWatcher(amountEdit, 7, 2));

                        // The error text view is also kept on the activity, so it stays reachable
                        // after this method returns.
                        SummaryActivity.this.linkAmountText = dialogBinding.amountErrorText;
                        builder.setView(dialogBinding.getRoot());
                        Button linkButton = dialogBinding.linkButton;
                        // Type 17 uses the "received" wording and link-a-transaction label. The
                        // other type that reaches this branch, 7, uses the "paid" wording.
                        if (statement.getStmtType() == 17) {
                            dialogBinding.amountInputLayout.setHint(getString(R.string.enter_amount_received));
                            linkButton.setText(R.string.link_a_txn);
                        } else {
                            dialogBinding.amountInputLayout.setHint(getString(R.string.enter_amount_paid));
                            linkButton.setText(R.string.link);
                        }

                        // The dialog's listeners are attached after show() returns. The dialog is
                        // kept in the dialog field.
                        dialog = builder.show();
                        amountInput.setOnEditorActionListener(new EditorActionListener(activity, statement));
                        ScreenLifecycleListener dialogCancel = new ScreenLifecycleListener(activity, statement);
                        dialogBinding.cancelButton.setOnClickListener(dialogCancel);

                        dialogBinding.closeButton.setOnClickListener(new ScreenEventListener(activity));

                        linkButton.setOnClickListener(new PayClickListener(activity, statement));
                    }
                } else {
                    // Tapping an already paid statement un-links it. The paid and manual flags,
                    // both transaction UUIDs and the payment date are all cleared before the
                    // statement is written back.
                    statement.setPaid(false);
                    statement.setMarkedAsPaidManually(false);
                    statement.setTxnUUID(null);
                    statement.setCreditTxnUUID(null);
                    statement.setPaymentDate(null);
                    database.updateStatement(statement);

                    database.clearStatementLinks(statement);
                    // The reminder list must already have its adapter set. The list redraws right
                    // after the links are cleared, before the statement is saved again and the
                    // service refresh is requested.
                    reminderList.getAdapter().notifyDataSetChanged();

                    database.saveStatement(statement);

                    WalnutService.refresh(activity);
                }
            }
        }
    };

    public Statement selectedStatement = null;

    public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            AppLogger.d("SummaryActivity", "--------> Data set changed ");
            // Exactly one of the card and the empty view is visible after every change. An empty
            // smsList shows only the empty view.
            if (smsList.isEmpty()) {
                remindersCard.setVisibility(View.GONE);
                remindersEmptyView.setVisibility(View.VISIBLE);
                return;
            }

            remindersCard.setVisibility(View.VISIBLE);
            remindersEmptyView.setVisibility(View.GONE);
        }
    };

    public final DataSetObserver drawdownObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            AppLogger.d("SummaryActivity", "--------> drawdown Data set changed ");
            // The drawdown section is shown only while there is at least one item and is hidden
            // again as soon as the list empties.
            if (drawdownItems.isEmpty()) {
                drawdownSection.setVisibility(View.GONE);
                return;
            }

            drawdownSection.setVisibility(View.VISIBLE);
        }
    };

    public final View.OnClickListener addCashListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SummaryActivity.this, PFMManualTxnActivity.class);
            // The action string and Origin extra tell the manual transaction screen that it was
            // opened to add a cash expense from this screen.
            intent.setAction("AddCashExpense");
            intent.putExtra("Origin", analyticsScreenName);
            startActivityForResult(intent, 4445);
        }
    };

    public final View.OnClickListener budgetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Application application = getApplication();
            startActivityForResult(new Intent(application, BudgetCategoryActivity.class), 4806);
        }
    };

    public final View.OnClickListener uncategorisedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // viewMode 1, the default, labels the range as a week. Any other mode uses a
            // single-day label.
            String dateRangeLabel = viewMode == 1 ? getWeekRangeLabel() : getDayLabel();

            startActivityForResult(CategoryTxnListActivity.newContextIntent(SummaryActivity.this,
                    startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), dateRangeLabel,
                    getResources().getString(R.string.cat_uncategorised)), 4448);
        }
    };

    public MerchantTxnAdapter.TxnViewHolder drawdownAdapterListener = null;

    public final ItemCallback itemCallback = new ItemCallback(11, this);

    public final DataSetChangedListener dataSetChangedListener = new DataSetChangedListener(6, this);

    public final View.OnClickListener txnListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the uncategorised listener, the label here does not depend on viewMode.
            String dateRangeLabel = SummaryActivity.getDateRangeLabel(SummaryActivity.this);

            startActivityForResult(TxnListActivity.newTxnIntent(SummaryActivity.this, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), dateRangeLabel, "All Transactions", 1),
                    4448);
        }
    };

    public final ItemSelectListener itemSelectListener = new ItemSelectListener(8, this);

    public final th.f_2 onMapReadyCallback = new th.f_2() {
        @Override
        public void a(th.c_2 map) {
            // The map is stored before the UI settings are changed, so updateMap below and later
            // callers see the same instance.
            googleMap = map;
            th.g_2 uiSettings = map.c();
            try {
                ((uh.e_2) uiSettings.a).l1(false);
            } catch (RemoteException e) {
                // The remote call's checked RemoteException is rethrown unchecked, so a failure
                // here stops the callback before updateMap runs.
                throw new RuntimeRemoteException(e);
            }
            th.g_2 uiSettings2 = googleMap.c();
            try {
                ((uh.e_2) uiSettings2.a).c0();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
            th.g_2 uiSettings3 = googleMap.c();
            try {
                ((uh.e_2) uiSettings3.a).a1(false);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
            updateMap();
        }
    };

    public final BroadcastReceiver walnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.d("SummaryActivity", "mWalnutReceiver : " + intent.getAction());
            // Only these two actions are handled. Any other action is only logged.
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                refreshData();
            } else if ("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN".equals(intent.getAction())) {
                // Reloads the drawdown list in the background and delivers it on the main thread
                disposables.c(dq.l_2.fromCallable(new LoanDrawdownSupplier(0, SummaryActivity.this)).subscribeOn(zq.a_2.d).observeOn(fq.a_2.a())
                        .subscribe(new SummaryConsumer(SummaryActivity.this), new ErrorHandler()));
            }
        }
    };
}
