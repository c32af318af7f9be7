/*
 * Builds and runs one bottom-bar layout of the main activity for a single calendar month at a
 * time. It inflates its own views and takes over the month arrows, title and spend total in the
 * activity's top view, then shows account cards, a tag list with per-tag spend and an optional
 * promotion card. Changing the month, or passing a new account list to onNewDataAvailable, starts
 * a FetchTask; the task computes totals off the main thread, and its onPostExecute refills
 * shownAccounts and tagsList. The dataFlag field pairs each fetch with a notifyDataSetChanged
 * call, so the account adapter is refreshed only after both have happened. Viewing a balance can
 * require a Lock verification, whose outcome arrives through onActivityResult or local broadcasts
 * that the constructor registers and onDestroy removes.
 */
package com.evdevio.walnut.app;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdevio.walnut.app.adapters.AccountAdapter;
import com.evdevio.walnut.app.adapters.TagAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Promotion;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentActivity;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * The host activity drives this through the BottomBarLayouts calls. getToolbarView must be called
 * before onShow or onHide, because both dereference the view it creates.
 */
public class AccountsLayout implements MainActivity.BottomBarLayouts {
    private final static String TAG = AccountsLayout.class.getSimpleName();
    private Activity mActivity;
    private View rootView, mAccountsLayoutToolbar;
    private LinearListView cardsListView, tagsListView;
    private LinearLayout tagContainer, mPromotionView;
    private CardView mPromotionContainer, mTagsContainerCV;
    private ArrayList<Account> shownAccounts;
    private ArrayList<Tag> tagsList;
    public ArrayList<Account> accounts;
    private AccountAdapter accountAdapter;
    private TagAdapter tagAdapter;
    private DBHelper mDBHelper;
    private SharedPreferences sp;
    private NumberFormat nf;
    private View shadow;
    private View mTopView;
    private View mSavedCardsDivider;
    private TextView mSpends, mAccountsEdit , mTagsEdit;
    private SeekBar valueSB;
    private EditText valueET;
    /**
     * The value is -1 until the first notifyDataSetChanged. After that, 0 is idle, 1 means a fetch
     * started from idle, 2 means a fetch finished and waits for a notify, and 3 means a notify
     * arrived and waits for a fetch.
     */
    private int dataFlag = -1;
    private Button mSavedCards;
    private ImageView mPrevMonth, mNextMonth;
    /**
     * startCal is the first instant of the shown month, endCal is one month later and prevCal one
     * month earlier. Every query here uses the range from startCal to endCal, and adjustCalendar
     * replaces all of these with new objects.
     */
    public Calendar startCal, endCal, prevCal, nowCal;
    /**
     * These are the navigation bounds, both truncated to month start: the month of the earliest
     * transaction and the current month.
     */
    private Calendar mFirstMonth, mLastMonth;
    private TextView mMonthTitle;
    private int balSpendFilter = AccountAdapter.FILTER_SPENDS;
    /**
     * setValue sets this whenever it writes the text field.
     */
    boolean isValueSetByCode = false;
    private LocalBroadcastManager mLocalBroadcastManager;
    private NestedScrollView mNestedScrollView;
    private InputMethodManager mInputMethodManager;

    /**
     * Steps back one month, then starts a fetch. From idle, onNewDataAvailable moves dataFlag to 1
     * and notifyDataSetChanged moves it to 3, so the adapter is updated to the new month when that
     * fetch ends.
     */
    private View.OnClickListener mPrevMonthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            adjustCalendar(prevCal);
            onNewDataAvailable(accounts);
            notifyDataSetChanged();
        }
    };

    /**
     * endCal already holds the first instant of the next month, so passing it advances the view by
     * exactly one month.
     */
    private View.OnClickListener mNextMonthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            adjustCalendar(endCal);
            onNewDataAvailable(accounts);
            notifyDataSetChanged();
        }
    };

    /**
     * Rebuilds the three range calendars from the given month start, then sets the title and arrow
     * visibility. For a start in month M, endCal is M+1 and prevCal is M-1. The bounds are
     * compared by exact millis, so the argument must be at month start, as mFirstMonth and
     * mLastMonth are, for an arrow ever to hide.
     */
    private void adjustCalendar(Calendar calendar) {
        // New instances are created because the argument is usually prevCal or endCal itself,
        // which is reassigned below.
        startCal = Calendar.getInstance();
        startCal.setTime(calendar.getTime());

        endCal = Calendar.getInstance();
        endCal.setTime(startCal.getTime());
        endCal.add(Calendar.MONTH, 1);

        prevCal = Calendar.getInstance();
        prevCal.setTime(startCal.getTime());
        prevCal.add(Calendar.MONTH, -1);

        nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(System.currentTimeMillis());
        nowCal.set(Calendar.HOUR_OF_DAY, 0);
        nowCal.set(Calendar.MINUTE, 0);
        nowCal.set(Calendar.SECOND, 0);
        nowCal.set(Calendar.MILLISECOND, 0);

        // The year is added only outside the current year: the long English month name, then an
        // apostrophe, then the year.
        if (Util.DateTimeUtil.isCurrentYear(startCal.getTimeInMillis()))
            mMonthTitle.setText("Spends for " + startCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH));
        else
            mMonthTitle.setText("Spends for " + startCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + "\'" + startCal.get(Calendar.YEAR));

        // Both arrows are reset first, so leaving a bound shows the arrow that was hidden there.
        mPrevMonth.setVisibility(View.VISIBLE);
        mNextMonth.setVisibility(View.VISIBLE);

        if(startCal.getTimeInMillis() == mFirstMonth.getTimeInMillis()) {
            mPrevMonth.setVisibility(View.GONE);
        }

        if(startCal.getTimeInMillis() == mLastMonth.getTimeInMillis()) {
            mNextMonth.setVisibility(View.GONE);
        }
    }

    /**
     * sC is the first month to show, and accs becomes the list that fetches read. The activity's
     * layout must already contain top_view_store, because the month controls and the spend total
     * are looked up there.
     */
    public AccountsLayout(Activity activity, LayoutInflater inflater, DBHelper dbh, Calendar sC, ArrayList<Account> accs ) {
        Log.d(TAG, "---------- onCreate --------");

        mActivity = activity;
        mDBHelper = dbh;
        accounts = accs;
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        //Main View
        rootView = inflater.inflate(R.layout.layout_accountslayout, null);
        // Storing the instance as the root view's tag lets code that holds only the view reach
        // this object.
        rootView.setTag(this);

        //Cards ListView
        cardsListView = (LinearListView) rootView.findViewById(R.id.cards);

        //Tags list
        tagContainer = (LinearLayout) rootView.findViewById(R.id.tag_container);
        tagsListView = (LinearListView) rootView.findViewById(R.id.tags);
        shadow = rootView.findViewById(R.id.shadow);

        //Scroll shadow on scroll
        mNestedScrollView = (NestedScrollView) rootView.findViewById(R.id.scrollView);
        // The shadow alpha grows with scroll: scrollY 50 gives 0.5 and scrollY 100 gives 1.0.
        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                float alpha= scrollY * 0.01f;
                AnimateShadowOnScroll(shadow, alpha);
            }
        });

        // Both bounds are cut to month start so that adjustCalendar can match them against
        // startCal by millis.
        mFirstMonth = mDBHelper.getFirstTransactionDate();
        Util.DateTimeUtil.setTimeToBeginningOfMonth(mFirstMonth);

        mLastMonth = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToBeginningOfMonth(mLastMonth);

        //Top View Setup
        mTopView = activity.findViewById(R.id.top_view_store);
        mMonthTitle = (TextView) mTopView.findViewById(R.id.current_month_title);
        mPrevMonth = (ImageView) mTopView.findViewById(R.id.previous_month);
        mPrevMonth.setOnClickListener(mPrevMonthClickListener);
        mNextMonth = (ImageView) mTopView.findViewById(R.id.next_month);
        mNextMonth.setOnClickListener(mNextMonthClickListener);

        // This must come after the top-view widgets and both bounds are set, because it writes the
        // title and the arrow visibility.
        adjustCalendar(sC);

        // These two lists are handed to the adapters. onPostExecute clears and refills the same
        // list objects instead of replacing them.
        shownAccounts = new ArrayList<>();
        tagsList = new ArrayList<>();
        tagAdapter = new TagAdapter(mActivity, R.layout.layout_tag_grid_item, tagsList);
        tagsListView.setAdapter(tagAdapter);
        tagsListView.setOnItemClickListener(mTagClickListener);
        cardsListView.setOnItemClickListener(AccountClickListener);

        //Setup TopView
        mSpends = (TextView) mTopView.findViewById(R.id.amount_spent);
        mSpends.setOnClickListener(mAccountTopViewClickListener);

        mAccountsEdit = (TextView) rootView.findViewById(R.id.header_cards);
        mAccountsEdit.setOnClickListener(mAccountEditClickListener);

        mSavedCardsDivider = rootView.findViewById(R.id.saved_cards_divider);
        mSavedCards = (Button) rootView.findViewById(R.id.saved_cards);
        mSavedCards.setOnClickListener(mSavedCardsListener);

        // Saved cards start hidden when no payment option is enabled. Otherwise onPostExecute
        // decides, once the fetched cards are known.
        if(!WalnutApp.getInstance().isAnyPaymentEnabled()) {
            mSavedCards.setVisibility(View.GONE);
            mSavedCardsDivider.setVisibility(View.GONE);
        }

        mTagsContainerCV = (CardView) rootView.findViewById(R.id.tagsContainerCV);
        mTagsEdit = (TextView) rootView.findViewById(R.id.header_tags);
        mTagsEdit.setOnClickListener(mTagsEditClickListener);

        // The receiver handles the security and hide-balance actions and stays registered until
        // onDestroy.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter intentFilter = new IntentFilter("walnut.app.WALNUT_SECURITY_CHANGED");
        intentFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED_FORCE");
        intentFilter.addAction("walnut.app.WALNUT_HIDE_BALANCE");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);
    }

    public View getBottomView() {
        return rootView;
    }

    /**
     * Each call creates a new empty view and keeps it in the field, so onShow and onHide act on
     * the latest one returned.
     */
    public View getToolbarView() {
        mAccountsLayoutToolbar = new View(mActivity);
        return mAccountsLayoutToolbar;
    }

    public View getTopView() {
        return mTopView;
    }

    @Override
    public void onShow() {
        // Brings the shadow back at the current scroll-based alpha before the views are shown.
        displayShadow(true);
        rootView.setVisibility(View.VISIBLE);
        mAccountsLayoutToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHide() {
        // Fades the shadow out and hides it once the fade ends; see displayShadow.
        displayShadow(false);
        rootView.setVisibility(View.GONE);
        mAccountsLayoutToolbar.setVisibility(View.GONE);
    }

    @Override
    public void resetScrollview() {
        mNestedScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Clears the container and rebuilds it from the promotion's popup data, so each call replaces
     * the previous promotion. Glide loads the image into the card.
     */
    public void onShowPromotion(final Promotion promotion) {
        mPromotionContainer = (CardView) rootView.findViewById(R.id.promotionContainer);
        mPromotionContainer.removeAllViews();
        mPromotionContainer.setVisibility(View.VISIBLE);

        mPromotionView = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.layout_promotion_item, null);
        final String title = promotion.getPromotionPopup().getTitle();
        ((TextView)mPromotionView.findViewById(R.id.promotionTitle)).setText(title);

        final String text = promotion.getPromotionPopup().getText();
        ((TextView)mPromotionView.findViewById(R.id.promotionText)).setText(text);

        final String buttonText = promotion.getPromotionPopup().getButtonText();
        ((TextView)mPromotionView.findViewById(R.id.promotionButton)).setText(buttonText);

        String imageUrl = promotion.getPromotionPopup().getImageUrl();
        Glide.with(mActivity).load(imageUrl).into((ImageView) mPromotionView.findViewById(R.id.promotionImage));

        // The close button appears only when the popup is cancellable. Closing hides the card and
        // records the promotion UUID in preferences through Promotion.
        if(promotion.getPromotionPopup().isCancellable()) {
            mPromotionView.findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
            mPromotionView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPromotionContainer.setVisibility(View.GONE);
                    Promotion.addToCancelledPromotions(sp, promotion.getPromotionUUID());
                }
            });
        } else {
            mPromotionView.findViewById(R.id.closeButton).setVisibility(View.GONE);
        }

        mPromotionView.findViewById(R.id.promotionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Phone verification comes first whenever Otp says it is required, launched with
                // request code 4486. Otherwise the selection screen is launched with 4485, and the
                // host activity receives both results.
                if(Otp.isVerificationRequired(mActivity)) {
                    Intent intent = OtpActivity.launchIntentForPromotionPhoneVerification(mActivity, promotion.getPromotionUUID());
                    mActivity.startActivityForResult(intent, 4486);
                }
                else {
                    //start gif selection activity
                    mActivity.startActivityForResult(SelectGifActivity.launchIntent(mActivity, promotion), 4485);
                }
            }
        });

        // A tap anywhere on the card runs the same handler as the button.
        mPromotionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPromotionView.findViewById(R.id.promotionButton).callOnClick();
            }
        });

        // The card content fills the container in both directions.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mPromotionContainer.addView(mPromotionView, layoutParams);
    }

    /**
     * Computes the month's figures off the main thread and returns a list with three slots. Index
     * 0 holds the accounts to show, index 1 the saved cards or null, and index 2 the sorted tags.
     * onPostExecute reads these slots by position, so their order must not change.
     */
    private class FetchTask extends AsyncTask<Void, Object, ArrayList> {

        private Context mContext;

        public FetchTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "------onPreExecute------");
        }

        @Override
        protected ArrayList doInBackground(Void... voids) {
            Log.d(TAG, "------doInBackground------");
            ArrayList<Account> localAllAccounts = new ArrayList<Account>();

            // Works directly on the Account objects in accounts, storing totals keyed by startCal
            // millis. Only types named in the switch are copied to the result; any other type is
            // left out of the cards list.
            for(Account acc : accounts) {
                switch (acc.getType()) {
                    // Types 2 and 4 get the month total. Their withdrawal count is stored only
                    // when at least one linked account has type 1.
                    case 2:
                    case 4: {
                        double accTotal = mDBHelper.getTransactionsTotal(new int[]{acc.get_id()}, null, startCal.getTime(), endCal.getTime());
                        acc.setTotal(startCal.getTimeInMillis(), accTotal);
                        int atmWithdrawCount = mDBHelper.getATMWithdrawalCount(new int[]{acc.get_id()}, startCal.getTime(), endCal.getTime());

                        boolean hasDebitCardLinked = false;

                        ArrayList<Account> linkedAccounts = mDBHelper.getLinkedAccounts(acc.get_id());
                        for(Account linkedAccount: linkedAccounts) {
                            if(linkedAccount.getType() == 1)
                                hasDebitCardLinked = true;
                        }

                        if(hasDebitCardLinked)
                            acc.setTxnCount(startCal.getTimeInMillis(), atmWithdrawCount);

                        localAllAccounts.add(acc);
                    } break;
                    // Type 1 stores both the month total and the withdrawal count.
                    case 1: {
                        double accTotal = mDBHelper.getTransactionsTotal(new int[]{acc.get_id()}, null, startCal.getTime(), endCal.getTime());
                        acc.setTotal(startCal.getTimeInMillis(), accTotal);
                        int atmWithdrawCount = mDBHelper.getATMWithdrawalCount(new int[]{acc.get_id()}, startCal.getTime(), endCal.getTime());
                        acc.setTxnCount(startCal.getTimeInMillis(), atmWithdrawCount);

                        localAllAccounts.add(acc);
                    } break;
                    // These types, like 7 and 13 below, store only the month total.
                    case 11:
                    case 12:
                    case 17:
                    case 18: {
                        double accTotal = mDBHelper.getTransactionsTotal(new int[]{acc.get_id()}, null, startCal.getTime(), endCal.getTime());
                        acc.setTotal(startCal.getTimeInMillis(), accTotal);

                        localAllAccounts.add(acc);
                    } break;
                    case 3: {
                        // Totals follow the card's bill cycle rather than the calendar month
                        String key = acc.getName() + "-" + acc.getPan();
                        // The bill day comes from a preference keyed by name and pan, with 1 as
                        // the default. It is also kept on the account, where the click handler
                        // reads it.
                        int billDatePref = sp.getInt(key, 1);
                        acc.setBillCycleDay(billDatePref);

                        Calendar todayCal = Calendar.getInstance();
                        todayCal.setTimeInMillis(System.currentTimeMillis());
                        todayCal.set(Calendar.HOUR_OF_DAY, 0);
                        todayCal.set(Calendar.MINUTE, 0);
                        todayCal.set(Calendar.SECOND, 0);
                        todayCal.set(Calendar.MILLISECOND, 0);

                        // The cycle starts on the bill day within the shown month, moved back one
                        // month if that day is still ahead of today. Example: bill day 15, the
                        // shown month is the current one and today is the 10th, so the cycle
                        // starts on the 15th of the previous month.
                        Calendar startMonthCalendar = Calendar.getInstance();
                        startMonthCalendar.setTime(startCal.getTime());
                        startMonthCalendar.set(Calendar.DAY_OF_MONTH, acc.getBillCycleDay());

                        if(todayCal.compareTo(startMonthCalendar) < 0)
                            startMonthCalendar.add(Calendar.MONTH, -1);

                        // The cycle ends at the end of the day before the same day one month
                        // later. In the example that is the 14th of the current month.
                        Calendar endMonthCalendar = Calendar.getInstance();
                        endMonthCalendar.setTime(startMonthCalendar.getTime());
                        endMonthCalendar.add(Calendar.DAY_OF_MONTH, -1);
                        endMonthCalendar.add(Calendar.MONTH, 1);
                        Util.DateTimeUtil.setTimeToEndofDay(endMonthCalendar);

                        // The pattern prints the day, a literal apostrophe and then the short
                        // month name.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd\'\'MMM");

                        // A cycle that is still open is labelled with "now" instead of its end
                        // date. In the example, the 10th falls before the 14th, so the label ends
                        // in " - now".
                        if(todayCal.compareTo(endMonthCalendar) < 0)
                            acc.setCycleMonth(startCal.getTimeInMillis(), sdf.format(startMonthCalendar.getTime()) + " - now");
                        else
                            acc.setCycleMonth(startCal.getTimeInMillis(), sdf.format(startMonthCalendar.getTime()) + " - " + sdf.format(endMonthCalendar.getTime()));

                        // The total covers the cycle range rather than startCal to endCal, but it
                        // is stored under the shown month's key.
                        double accTotal = mDBHelper.getTransactionsTotal(new int[]{acc.get_id()}, null, startMonthCalendar.getTime(), endMonthCalendar.getTime());
                        acc.setTotal(startCal.getTimeInMillis(), accTotal);

                        localAllAccounts.add(acc);
                    } break;
                    case 7: {
                        double accTotal = mDBHelper.getTransactionsTotal(new int[]{acc.get_id()}, null, startCal.getTime(), endCal.getTime());
                        acc.setTotal(startCal.getTimeInMillis(), accTotal);

                        localAllAccounts.add(acc);
                    }break;
                    case 13: {
                        double accTotal = mDBHelper.getTransactionsTotal(new int[]{acc.get_id()}, null, startCal.getTime(), endCal.getTime());
                        acc.setTotal(startCal.getTimeInMillis(), accTotal);

                        localAllAccounts.add(acc);
                    }break;
                }
            }

            ArrayList<ArrayList> data = new ArrayList<>();
            data.add(localAllAccounts);

            // Storing null when payments are off keeps the tags at index 2.
            if(WalnutApp.getInstance().isAnyPaymentEnabled()) {
                data.add(mDBHelper.getCards(3));
            }
            else {
                data.add(null);
            }

            // The month's transactions and the tag strings from the database go to prepareTags.
            ArrayList<ShortSms> localAllTransactions = mDBHelper.getTransactions(null, null, null,
                    startCal.getTime(), endCal.getTime(), false);
            ArrayList<String> localAllTags = mDBHelper.getUniqueTags();
            ArrayList<Tag> localTags = prepareTags(localAllTransactions, localAllTags);

            data.add(localTags);

            return data;
        }

        @Override
        protected void onPostExecute(ArrayList data) {
            Log.d(TAG, "------onPostExecute------");

            // The field is cleared first, so a later onNewDataAvailable starts a new task instead
            // of cancelling a finished one.
            mFetchTask = null;

            if (!isCancelled()) {
                Log.d(TAG, "Data loaded");
                // The same list objects are refilled so that the adapters reading them see the new
                // contents.
                shownAccounts.clear();
                shownAccounts.addAll((ArrayList<Account>)data.get(0));

                tagsList.clear();
                tagsList.addAll((ArrayList<Tag>) data.get(2));
                tagAdapter.notifyDataSetChanged();

                // The tags card is hidden when the month has no tags to show.
                mTagsContainerCV.setVisibility(tagsList.isEmpty()? View.GONE : View.VISIBLE);

                Boolean isVerified = sp.getBoolean("Pref-OwnerVerified", false);

                // Saved cards are shown only when the fetched card list is non-empty, payments are
                // enabled and the owner-verified preference is true.
                if(data.size() >= 2 && data.get(1) != null && !((ArrayList) data.get(1)).isEmpty() && WalnutApp.getInstance().isAnyPaymentEnabled() && isVerified) {
                    mSavedCards.setVisibility(View.VISIBLE);
                    mSavedCardsDivider.setVisibility(View.VISIBLE);
                } else {
                    mSavedCards.setVisibility(View.GONE);
                    mSavedCardsDivider.setVisibility(View.GONE);
                }

                // State 3 means notifyDataSetChanged has already run for this data, so the adapter
                // is built on first use or moved to the new month and redrawn. In state 1 the
                // adapter is left alone and the state becomes 2, for notifyDataSetChanged to
                // finish. Any other state is left unchanged.
                if(dataFlag == 3) {
                    if (accountAdapter == null) {
                        accountAdapter = new AccountAdapter(mActivity, R.layout.layout_single_card, shownAccounts, startCal.getTimeInMillis(), mRefreshClickListener);
                        accountAdapter.setBalanceContainerClickListener(mBalanceContainerClickListener);
                        cardsListView.setAdapter(accountAdapter);
                    } else {
                        accountAdapter.updateMonth(startCal.getTimeInMillis());
                        accountAdapter.updateHideBalance(false);
                        accountAdapter.notifyDataSetChanged();
                    }
                }

                if(dataFlag == 1) {
                    dataFlag = 2;
                } else if(dataFlag == 3){
                    dataFlag = 0;
                }

                //Set top view stuff
                setupTopView();
            }
        }

        // Runs instead of onPostExecute for a task that onNewDataAvailable marked stale. Its
        // result is dropped and the fetch starts again for the current month and account list.
        @Override
        protected void onCancelled() {
            mFetchTask = null;
            onNewDataAvailable(accounts);
        }
    }

    /**
     * Opens the spend view for the tapped account and shown month, with request code 4448. The
     * account's position is found by counting through the app-wide account list until id, type and
     * display name all match. If none matches, nothing is launched.
     */
    private LinearListView.OnItemClickListener AccountClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView linearListView, View view, int i, long l) {
            Account acc = (Account) linearListView.getAdapter().getItem(i);
            Intent intent = new Intent(mActivity, SpendViewActivity.class);
            intent.putExtra("startPoint", 0L);
            int position = 0;
            boolean foundAcc = false;
            // Type 8 skips the lookup and opens a filtered view with filterType 4, typeValue 3 and
            // position 0.
            if(8 != acc.getType()) {
                for(Account a : WalnutApp.getInstance().getAccounts()) {
                    if (a.get_id() == acc.get_id() && acc.getType() == a.getType() &&
                            TextUtils.equals(a.getDisplayName(), acc.getDisplayName())) {
                        foundAcc = true;
                        break;
                    }
                    position++;
                }

                if (foundAcc) {
                    // For type 3, startPoint is the next bill date after a reference day. The
                    // reference is today when the current month is shown, and otherwise the shown
                    // month's last day. Example: bill day 15 and today the 20th gives 15 <= 20, so
                    // the 15th of next month; if today is the 10th, the 15th of this month is
                    // kept.
                    if(3 == acc.getType()) {
                        Calendar billCal = Calendar.getInstance();
                        if(billCal.get(Calendar.MONTH) != startCal.get(Calendar.MONTH) || billCal.get(Calendar.YEAR) != startCal.get(Calendar.YEAR)) {
                            billCal.setTime(startCal.getTime());
                            Util.DateTimeUtil.setTimeToEndOfMonth(billCal);
                        }

                        if(acc.getBillCycleDay() <= billCal.get(Calendar.DAY_OF_MONTH)) {
                            billCal.add(Calendar.MONTH, 1);
                        }

                        billCal.set(Calendar.DAY_OF_MONTH, acc.getBillCycleDay());
                        Util.DateTimeUtil.setTimeToBeginningOfDay(billCal);

                        intent.putExtra("startPoint", billCal.getTime().getTime());
                        // The shown month goes in a separate extra because startPoint here holds a
                        // bill date rather than a month start.
                        intent.putExtra("selectedMonth", startCal.getTime().getTime());
                    } else {
                        intent.putExtra("startPoint", startCal.getTimeInMillis());
                    }
                    intent.putExtra("accountPosition", position);
                    intent.putExtra("monthSelection", true);
                    mActivity.startActivityForResult(intent, 4448);
                }
            } else {
                intent.putExtra("filterType", 4);
                intent.putExtra("typeValue", 3);
                intent.putExtra("accountPosition", position);
                intent.putExtra("startPoint", startCal.getTimeInMillis());
                intent.putExtra("monthSelection", true);
                mActivity.startActivityForResult(intent, 4448);
            }
        }
    };

    private LinearListView.OnItemClickListener mTagClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView gridView, View view, int position, long l) {
            // The position indexes tagsList directly, which is the list the tag adapter displays.
            Tag tag = tagsList.get(position);
            Intent intent = new Intent(mActivity, SpendViewActivity.class);
            // Filters the spend view by the tapped tag's name for the shown month.
            intent.putExtra("filterType", 3);
            intent.putExtra("filterValue", tag.getTag());
            intent.putExtra("accountPosition", 0);
            intent.putExtra("startPoint", startCal.getTimeInMillis());
            intent.putExtra("monthSelection", true);
            mActivity.startActivityForResult(intent, 4448);
        }
    };

    private FetchTask mFetchTask = null;
    /**
     * Stores the list for the next fetch and starts one. The fetch uses whatever month startCal
     * holds when doInBackground runs.
     */
    public void onNewDataAvailable(ArrayList<Account> accs) {
        Log.d(TAG, "------onNewDataAvailable-------");
        accounts = accs;

        // At most one fetch runs at a time. A call made while one is running cancels it, and its
        // onCancelled starts the fetch again once it ends, as the running task may have read the
        // old account list or month.
        if(mFetchTask != null) {
            mFetchTask.cancel(false);
        } else {
            // From idle, the state moves to 1, so onPostExecute will set 2 and wait for
            // notifyDataSetChanged. Other states keep their meaning.
            if (dataFlag == 0)
                dataFlag = 1;

            mFetchTask = new FetchTask(mActivity);
            // Uses the activity's thread pool when the host is MainActivity, and AsyncTask's
            // default executor otherwise.
            if(mActivity instanceof MainActivity)
                mFetchTask.executeOnExecutor(((MainActivity) mActivity).getThreadPoolExecutor());
            else
                mFetchTask.execute();
        }
    }

    View.OnClickListener mSavedCardsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mActivity.startActivity(PaymentActivity.launchIntentForShowCards(mActivity, false));
        }
    };

    /**
     * Only user drags write back. Progress is multiplied by 1000 and sent with flag 1, which
     * updates the text field but not the seek bar; for example, progress 7 writes 7000.
     */
    private SeekBar.OnSeekBarChangeListener mValueSeekbarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            if(b) {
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

    /**
     * Reads the total spends for the range from startCal to endCal on the calling thread, and
     * shows them with the app's absolute currency format.
     */
    private void setupTopView() {
        double spends = mDBHelper.getTotalSpends(startCal.getTime(), endCal.getTime());
        mSpends.setText(nf.format(spends));
    }

    /**
     * The spend total opens the spend view for the shown month at position 0, with no filter
     * extras.
     */
    private View.OnClickListener mAccountTopViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mActivity, SpendViewActivity.class);
            intent.putExtra("startPoint", startCal.getTimeInMillis());
            intent.putExtra("accountPosition", 0);
            intent.putExtra("monthSelection", true);
            mActivity.startActivityForResult(intent, 4448);
        }
    };

    /**
     * Account management is launched for a result with request code 4447; the tag editor below is
     * launched without one.
     */
    private View.OnClickListener mAccountEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(mActivity, AppPrefActivity.class);
            i.setAction("ManageAccounts");
            mActivity.startActivityForResult(i, 4447);
        }
    };

    private View.OnClickListener mTagsEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(mActivity, AppPrefActivity.class);
            i.setAction("NewTag");
            mActivity.startActivity(i);
        }
    };

    /**
     * Completes the handshake with onPostExecute. In state 2, where data is waiting, it builds or
     * redraws the adapter and returns to idle. In states 0 and 1 it sets 3, so the next completed
     * fetch redraws the adapter. On the very first call, state -1, it sets 3 and starts the first
     * fetch. State 3 is left unchanged.
     */
    public void notifyDataSetChanged() {
        if (dataFlag == 2) {
            if(accountAdapter == null) {
                accountAdapter = new AccountAdapter(mActivity, R.layout.layout_single_card, shownAccounts, startCal.getTimeInMillis(), mRefreshClickListener);
                accountAdapter.setBalanceContainerClickListener(mBalanceContainerClickListener);
                cardsListView.setAdapter(accountAdapter);
            } else {
                accountAdapter.updateHideBalance(false);
                accountAdapter.notifyDataSetChanged();
            }
            dataFlag = 0;
        } else if (dataFlag == 0 || dataFlag == 1) {
            dataFlag = 3;
        } else if(dataFlag == -1) {
            dataFlag = 3;
            onNewDataAvailable(accounts);
        }

        // Once the device no longer has any security set up, a forced balance hide is lifted.
        if(!Lock.doesDeviceHaveSecuritySetup(mActivity) && accountAdapter != null && accountAdapter.getForceHideBalance()) {
            accountAdapter.forceHideBalance(false);
            accountAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Alpha is written only when it changes, because this runs on every scroll step.
     */
    private void AnimateShadowOnScroll(View view, float alpha) {
        if(view.getAlpha() != alpha) {
            view.setAlpha(alpha);
        }
    }

    public void displayShadow(boolean shouldDisplay) {
        if(shouldDisplay) {
            float alpha= mNestedScrollView.getScrollY() * 0.01f;
            // Clearing the listener stops an earlier fade-out from hiding the shadow after it has
            // been shown again.
            shadow.animate().setListener(null);
            shadow.animate().alpha(alpha);
            shadow.setVisibility(View.VISIBLE);
        } else {
            //Fade out the shadow, then hide it
            shadow.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The listener removes itself, so later alpha animations, such as the one in
                    // the branch above, never hide the view.
                    shadow.setVisibility(View.GONE);
                    shadow.animate().setListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).alpha(0.0f);
        }
    }

    /**
     * When bit 2 of flag is clear, the text field is written; when bit 1 is clear, the seek bar is
     * written. A value of zero or less clears the text, and the method returns true in every case.
     */
    public boolean setValue(int value, int flag) {
        if ((flag & 2) == 0) {
            isValueSetByCode = true;
            if (value > 0) {
                // The seek bar's tag selects a mode. In mode 2, with a non-zero flag and an income
                // preference between 1 and 999, the text shows thousands: value 7000 shows "7".
                int container = (Integer) valueSB.getTag();
                if (container == 2 && flag != 0) {
                    int potentialCeiling = sp.getInt("Pref-User-Income", 0);
                    if (potentialCeiling > 0 && potentialCeiling < 1000) {
                        valueET.setText(String.valueOf(value / 1000));
                    } else {
                        valueET.setText(String.valueOf(value));
                    }
                } else {
                    valueET.setText(String.valueOf(value));
                }
                valueET.setSelection(valueET.getText().length());
            } else {
                valueET.setText("");
                valueET.setSelection(valueET.getText().length());
            }
        }
        if ((flag & 1) == 0) {
            // Progress is normally counted in thousands, so 7000 gives 7. In mode 2, with the
            // income preference non-zero and below 1000, the value is used unscaled.
            int container = (Integer) valueSB.getTag();
            if (container == 2) {
                int potentialCeiling = sp.getInt("Pref-User-Income", 0);
                if (potentialCeiling < 1000 && potentialCeiling != 0) {
                    valueSB.setProgress(value);
                } else {
                    valueSB.setProgress(value / 1000);
                }
            } else {
                valueSB.setProgress(value / 1000);
            }
        }
        return true;
    }

    /**
     * Creates one Tag per distinct name in the comma-separated strings, kept in first-seen order,
     * then adds up the month's transactions into them. Returns an empty list when there are no tag
     * strings.
     */
    private ArrayList<Tag> prepareTags(ArrayList<ShortSms> txnList, ArrayList<String> tagsList) {
        ArrayList<Tag> list = new ArrayList<Tag>();
        if(tagsList != null && !tagsList.isEmpty()) {
            HashMap<String, Tag> map = new HashMap<String, Tag>();
            for(String csvString:tagsList) {
                String[] tags = csvString.split(",");
                for(String eachTag:tags) {
                    // The map removes duplicates across strings and holds the same Tag objects as
                    // the list, so totals added through the map appear in the returned list.
                    if(!map.containsKey(eachTag)) {
                        Tag t = new Tag();
                        t.setTag(eachTag);
                        map.put(eachTag, t);
                        list.add(t);
                    }
                }
            }

            if(txnList != null) {
                for (ShortSms shortSms : txnList) {
                    if(shortSms == null)
                        continue;
                    // Every non-null entry is cast to Transaction, so the list must contain only
                    // that type.
                    Transaction txn = (Transaction) shortSms;
                    if (!TextUtils.isEmpty(txn.getTxnTags())) {
                        String[] eachTags = txn.getTxnTags().split(",");
                        for (String t : eachTags) {
                            // Names that are not in the stored set are skipped.
                            Tag tagTxn = map.get(t);
                            if (tagTxn != null) {
                                Double tagTxnTotal = tagTxn.getAmount();
                                // Every tagged transaction adds to the count, but only expenses
                                // (isExpenseAccount and not isNotAnExpense) add to the amount. A
                                // name repeated in one transaction's string is counted once for
                                // each time it appears.
                                if (!txn.isNotAnExpense() && txn.isExpenseAccount()) {
                                    tagTxnTotal += txn.getAmount();
                                    tagTxn.setAmount(tagTxnTotal);
                                }

                                int tagTxnCount = tagTxn.getCount();
                                tagTxnCount += 1;
                                tagTxn.setCount(tagTxnCount);
                            }
                        }
                    }
                }

                // An ascending sort followed by a reverse puts the highest amount first. Because
                // the sort is stable, ties come out in reverse first-seen order. With a null
                // transaction list the tags stay unsorted.
                Collections.sort(list, new Comparator<Tag>() {
                    @Override
                    public int compare(Tag tag1, Tag tag2) {
                        return Double.compare(tag1.getAmount(), tag2.getAmount());
                    }
                });

                Collections.reverse(list);
            }
        }
        return list;
    }

    private View.OnClickListener mRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The card's view tag carries its Account.
            Account acc = (Account) view.getTag();
            if(!mAccountUpdateBalanceShown && acc != null) {
                //Check security first
                if (Lock.getLockType(mActivity, sp) == 1 &&
                        Lock.getInstance(mActivity).getLockVerified() != 2) {
                    // Under lock type 1, when the state is not 2 (the value set after an OK
                    // verification result), verification is launched only once. State 3 marks it
                    // as pending, so repeated taps do not launch it again.
                    if (Lock.getInstance(mActivity).getLockVerified() != 3) {
                        Lock.getInstance(mActivity).setLockVerified(3);
                        mActivity.startActivityForResult(Lock.getVerifySecuritySetupIntent(mActivity, mActivity.getString(R.string.view_account_balance)), 4506);
                    }
                    // The account is kept even while verification is pending, so the receiver
                    // reopens the dialog for the most recently tapped account.
                    mRefreshBalAcc = acc;
                } else {
                    mAccountUpdateBalanceShown = true;
                    showAccountBalanceUpdateDialog(acc);
                }
            }
        }
    };

    /**
     * True while a balance dialog is open, which stops a second one from opening; the dialog's
     * dismiss listener clears it.
     */
    private boolean mAccountUpdateBalanceShown = false;
    /**
     * An account whose dialog waits for verification. It is cleared when the dialog finally opens.
     */
    private Account mRefreshBalAcc = null;
    /**
     * Offers call and SMS ways to fetch the account's balance, using the balance contact info for
     * the account's type. A row is made visible only when its contact exists.
     */
    private void showAccountBalanceUpdateDialog(final Account account) {

        // A dialog is not shown over a finishing activity; the broadcast receiver can call this
        // after a delay.
        if(mActivity.isFinishing())
            return;

        mRefreshBalAcc = null;
        //Different views depending on the type of account
        View mBalRefreshDialogContent = LayoutInflater.from(mActivity).inflate(R.layout.dialog_refresh_balance, null);
        TextView dialogTitle = (TextView) mBalRefreshDialogContent.findViewById(R.id.title);
        // The display pan is added after " - " unless it is empty or "unknown".
        String extraDet = (TextUtils.isEmpty(account.getDisplayPan()) || "unknown".equalsIgnoreCase(account.getDisplayPan())) ? "" : " - " + account.getDisplayPan();
        String title = account.getDisplayName() + extraDet;
        dialogTitle.setText("Balance for " + title);
        dialogTitle.setBackgroundColor(WalnutResourceFactory.getAccountColor(mActivity, account));

        AccountMiscInfo accountMiscInfo = account.getMiscInfo();
        final ArrayList<Account> linkedAccounts = mDBHelper.getLinkedAccounts(account.get_id());

        View phoneCallLayout = mBalRefreshDialogContent.findViewById(R.id.phoneCalLayout);
        View bottomStrip = mBalRefreshDialogContent.findViewById(R.id.bottomDividerView);
        View smsLayout = mBalRefreshDialogContent.findViewById(R.id.smsLayout);
        TextView balRefreshText = (TextView) mBalRefreshDialogContent.findViewById(R.id.btnRefreshBalance);
        TextView smsBalRefreshHeader = (TextView) mBalRefreshDialogContent.findViewById(R.id.smsBalRefreshHeader);
        View smsBalRefreshTextLayout = mBalRefreshDialogContent.findViewById(R.id.textLayout);
        final EditText lastcardDigits = (EditText) mBalRefreshDialogContent.findViewById(R.id.last_4_digits);
        TextInputLayout lastcardDigitsLayout = (TextInputLayout) mBalRefreshDialogContent.findViewById(R.id.last_4_digits_parent);
        final Button btnSend = (Button) mBalRefreshDialogContent.findViewById(R.id.boxSendSMS);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme_Walnut_RoundDialog);
        builder.setView(mBalRefreshDialogContent);

        final AlertDialog dialog = builder.create();
        dialog.show();
        // Dismissal by any path, including the actions below, allows the refresh tap again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mAccountUpdateBalanceShown = false;
            }
        });

        AccountMiscInfo.GetBalanceInfo getBalInfo = accountMiscInfo.getGetBalanceInfo(account.getType());
        // Contact 1 feeds the call row and contact 0 the SMS row. Both are null when the account
        // has no balance info for its type.
        final AccountMiscInfo.BalanceContactInfo phoneContact = (getBalInfo != null) ? getBalInfo.getBalanceContactInfo(1) : null;
        final AccountMiscInfo.BalanceContactInfo smsContact = (getBalInfo != null) ? getBalInfo.getBalanceContactInfo(0) : null;

        final String smsFormatText = (smsContact!= null) ? smsContact.getContactSmsFormat() : null;

        final boolean hasLinkedAcc = linkedAccounts != null && linkedAccounts.size() > 0 ? true : false;

        // Used only when the SMS format has no XXXX placeholder. It sends the format unchanged, or
        // just closes the dialog when the format is empty.
        View.OnClickListener smsLayoutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(smsFormatText)) {
                    Util.launchSmsIntent(smsContact.getPrimaryContact(), smsFormatText.trim(), mActivity);
                }
                dialog.dismiss();
            }
        };

        // Puts the typed digits in place of XXXX, remembers them per name and pan for the next
        // prefill, then opens the SMS app. With empty input nothing happens and the dialog stays
        // open.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String last4Digits = lastcardDigits.getText().toString();
                if(!TextUtils.isEmpty(last4Digits) && !TextUtils.isEmpty(smsFormatText)) {
                    String modSmsFormatText = smsFormatText.replace("XXXX", last4Digits);

                    String SPKey = "Pref-AccountPreferredLastDigits-" + account.getName() + "-" + account.getPan();
                    sp.edit().putString(SPKey, last4Digits).apply();

                    Util.launchSmsIntent(smsContact.getPrimaryContact(), modSmsFormatText.trim(), mActivity);
                    dialog.dismiss();
                }
            }
        });

        // The divider is shown only when both rows are available.
        bottomStrip.setVisibility((phoneContact != null && smsContact != null) ? View.VISIBLE :View.GONE);
        if(phoneContact != null) {
            balRefreshText.setText(mActivity.getString(R.string.call_balance_number, phoneContact.getPrimaryContact()));

            String contactInfo = phoneContact.getPrimaryContact();
            phoneCallLayout.setVisibility(View.VISIBLE);
            phoneCallLayout.setTag(contactInfo);
            // The dialer opens only if some activity resolves the tel: intent. The dialog is
            // dismissed and the stats hit is sent in either case.
            phoneCallLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String contactInfo = (String) view.getTag();
                    String uri = "tel:" + contactInfo;
                    Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    if (mActivity.getPackageManager().resolveActivity(intentCall, 0) != null) {
                        mActivity.startActivity(intentCall);
                    }
                    dialog.dismiss();
                    WalnutApp.getInstance().sendAppStatsHit("AccountBalanceRefreshed", "RefreshedByCall", 1L);
                }
            });
        }

        if(smsContact != null) {
            smsBalRefreshHeader.setText("SMS To " + smsContact.getPrimaryContact());
            smsLayout.setVisibility(View.VISIBLE);

            // A placeholder means the user must supply digits. The input row appears, the SMS row
            // gets no click handler, and the Send button sends the message.
            if(!TextUtils.isEmpty(smsFormatText) && smsFormatText.contains("XXXX")) {
                smsBalRefreshTextLayout.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(smsContact.getBalRefreshText()))
                    lastcardDigitsLayout.setHint(smsContact.getBalRefreshText());

                String SPKey = "Pref-AccountPreferredLastDigits-" + account.getName() + "-" + account.getPan();
                String preferredLastDigits = sp.getString(SPKey, null);

                if(!TextUtils.isEmpty(smsFormatText) && smsFormatText.contains("XXXX")) {
                    // For types 3 and 2 the field is filled with the remembered digits, or with
                    // the account's pan if none are stored, and the cursor goes to the end.
                    if(account.getType() == 3 || account.getType() == 2) {
                        if(preferredLastDigits != null)
                            lastcardDigits.setText(preferredLastDigits);
                        else
                            lastcardDigits.setText(account.getPan());
                        lastcardDigits.setSelection(lastcardDigits.length());
                    }
                } else if(hasLinkedAcc) {
                    if(preferredLastDigits != null)
                        lastcardDigits.setText(preferredLastDigits);
                    else {
                        Account preferredAcc = getFirstDebitCardAccount(linkedAccounts);
                        if (preferredAcc != null)
                            lastcardDigits.setText(preferredAcc.getPan());
                    }
                    lastcardDigits.setSelection(lastcardDigits.length());
                }
            } else {
                // Without a placeholder, a tap on the whole SMS row sends the message.
                smsLayout.setOnClickListener(smsLayoutClickListener);
            }
        }
    }

    /**
     * Returns the first linked account of type 1, otherwise the first element; returns null for a
     * null list.
     */
    private Account getFirstDebitCardAccount(ArrayList<Account> linkedAccounts) {
        if(linkedAccounts != null) {
            for(Account acc: linkedAccounts) {
                if(acc.getType() == 1) {
                    return acc;
                }
            }

            return linkedAccounts.get(0);
        }
        return null;
    }

    /**
     * A tap on a card's balance area launches verification once under lock type 1, unless the
     * state is already verified (2) or pending (3).
     */
    private View.OnClickListener mBalanceContainerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Lock.getLockType(mActivity, sp) == 1 &&
                    Lock.getInstance(mActivity).getLockVerified() != 2 &&
                    Lock.getInstance(mActivity).getLockVerified() != 3) {
                Lock.getInstance(mActivity).setLockVerified(3);
                mActivity.startActivityForResult(Lock.getVerifySecuritySetupIntent(mActivity, mActivity.getString(R.string.view_account_balance)), 4506);
            }
        }
    };

    /**
     * The host must forward results for request 4506 here. Cancel sets the lock state to 1 and OK
     * sets it to 2; other result codes leave it as it is. In every case a forced balance hide is
     * then lifted.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4506:
                if (resultCode == Activity.RESULT_CANCELED) {
                    Lock.getInstance(mActivity).setLockVerified(1);
                } else if (resultCode == Activity.RESULT_OK) {
                    Lock.getInstance(mActivity).setLockVerified(2);
                }
                if(accountAdapter != null) {
                    accountAdapter.forceHideBalance(false);
                    accountAdapter.notifyDataSetChanged();
                }
            break;
            default:
                break;
        }
    }

    /**
     * Handles three local actions, each only after the account adapter exists. Adapter redraws are
     * posted 500 ms later and skipped if the activity is finishing.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive" + intent + " bundle " + intent.getExtras());

            // FORCE redraws the adapter and reopens a waiting balance dialog without checking the
            // lock state.
            if("walnut.app.WALNUT_SECURITY_CHANGED_FORCE".equals(intent.getAction())) {
                if(accountAdapter != null) {
                    cardsListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mActivity.isFinishing()) {
                                accountAdapter.updateHideBalance(false);
                                accountAdapter.notifyDataSetChanged();
                            }
                        }
                    }, 500);

                    if(mRefreshBalAcc != null) {
                        mAccountUpdateBalanceShown = true;
                        showAccountBalanceUpdateDialog(mRefreshBalAcc);
                    }
                }
            } else if("walnut.app.WALNUT_SECURITY_CHANGED".equals(intent.getAction())) {
                // The plain action acts only under lock type 1, and reopens a waiting dialog only
                // once the state is 2.
                if(accountAdapter != null) {
                    if (Lock.getLockType(context, sp) == 1) {
                        //Refresh balance visibility and show any pending balance dialog
                        cardsListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mActivity.isFinishing()) {
                                    accountAdapter.updateHideBalance(false);
                                    accountAdapter.notifyDataSetChanged();
                                }
                            }
                        }, 500);

                        if ((mRefreshBalAcc != null) &&
                                (Lock.getInstance(context).getLockVerified() == 2)) {
                            mAccountUpdateBalanceShown = true;
                            showAccountBalanceUpdateDialog(mRefreshBalAcc);
                        }
                    }
                }
            } else if ("walnut.app.WALNUT_HIDE_BALANCE".equals(intent.getAction())) {
                if(accountAdapter != null) {
                    // When the extra is missing, balances are hidden.
                    accountAdapter.forceHideBalance(intent.getBooleanExtra("HideBalance", true));
                    accountAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Undoes the registration made in the constructor; without this call the receiver stays
     * registered.
     */
    public void onDestroy() {
        if(mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
    }
}
