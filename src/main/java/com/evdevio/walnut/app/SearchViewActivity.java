/*
 * Search screen with three tabbed lists (Spends, Sms and Events). Each list has its own
 * SuperAdapter, and every one is filtered by the text typed into the animated search bar. onCreate
 * builds the three list views into a ViewPager and attaches adapters created with flags 1, 8 and
 * 4. It picks the starting tab from the intent's "SearchName" or "SearchFlag" extras, or from
 * saved state, and reveals the search bar once it has been laid out. Typing three or more trimmed
 * characters sends the query to all adapters through reloadData. Tapping a transaction opens
 * ShowTxnActivity for a result, and back or the home button runs the hide animation, which
 * finishes the activity.
 */
package com.evdevio.walnut.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.adapters.SuperAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchViewActivity extends AppCompatActivity {

    private static final String TAG = SearchViewActivity.class.getSimpleName();

    private StickyListHeadersListView mListView;
    private EditText mSearchET;
    /**
     * Last query passed to reloadData; null means no filter. It is reused to refresh the lists
     * after a transaction screen returns RESULT_OK.
     */
    private String mQuery = null;
    private ImageButton mCancelSearchIB;
    private ImageButton mHomeIB;
    /**
     * Item last tapped in any list, set by SearchListListener before it decides which screen to
     * open.
     */
    private ShortSms selectedSms;

    private SuperAdapter mSmsAdapterTxn, mSmsAdapterEvents, mSmsAdapterSms;
    private InputMethodManager mInputMethodManager;
    private DBHelper mDBHelper;
    private LinearLayout mSearchBar;
    /**
     * Makes sure the "KeywordSearched" stats hit is sent at most once per activity instance,
     * however many queries are typed.
     */
    private boolean mGAEventSent = false;
    /**
     * Category flag (1, 2, 4 or 8) that picks the starting tab through getPageNumber; it is
     * written in onSaveInstanceState and read back in onCreate.
     */
    public int searchFlag =  1;
    /**
     * SMS whose probability is at or above this value open in mode 2 (spam inbox) instead of mode
     * 0.
     */
    private float mSpamThreshold;

    /**
     * Set only on the SMS adapter for taps on a message body; the tapped view's tag carries the
     * ShortSms. Nothing happens unless this app is the default SMS app.
     */
    private View.OnClickListener mSmsTextBodyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShortSms shortSms = (ShortSms) view.getTag();
            if(shortSms != null) {
                if(SmsUtil.isDefaultSmsApp(SearchViewActivity.this)) {
                    // The parent account's uuid identifies the conversation that SmsSenderActivity
                    // opens, together with the message id.
                    Account account = mDBHelper.getParentAccount(shortSms.getAccountId());
                    // 2 opens the spam inbox, 0 the regular inbox
                    int mode = (shortSms.getProbability() >= mSpamThreshold) ? 2 : 0;
                    Intent smsSenderIntent = SmsSenderActivity.launchIntent(SearchViewActivity.this, account.getUuid(), mode, shortSms.get_id());
                    startActivity(smsSenderIntent);
                }
            }
        }
    };
    /**
     * Stores the query and hands it to the filter of each adapter that exists; passing null clears
     * filtering. Android Filter work runs off the UI thread, so the lists update after this
     * returns.
     */
    private void reloadData(String query) {
        mQuery = query;
        if(mSmsAdapterEvents != null) {
            mSmsAdapterEvents.getFilter().filter(mQuery);
        }
        if(mSmsAdapterTxn != null) {
            mSmsAdapterTxn.getFilter().filter(mQuery);
        }
        if(mSmsAdapterSms != null) {
            mSmsAdapterSms.getFilter().filter(mQuery);
        }
    }

    private ViewPager mViewPager;
    private SimplePagerAdapter mPagerAdapter;
    /**
     * Holds the three list views in page order Spends (0), Sms (1), Events (2); getPageNumber and
     * the adapter wiring in onCreate rely on this order.
     */
    private ArrayList<View> mViews;
    /**
     * Inflates the search layout but returns the list view found inside it, not the inflated root.
     * That list view is what onCreate tags, pages and casts to StickyListHeadersListView.
     */
    private View getSearchListView(LayoutInflater inflater, ViewGroup parent){
        View view = inflater.inflate(R.layout.content_search_view, parent, false);
        mListView = (StickyListHeadersListView) view.findViewById(R.id.search_view_listview);
        mListView.setDivider(null);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ShortSms shortSms = (ShortSms) parent.getAdapter().getItem(position);
                if(shortSms != null){
                    ShortSms.copyToClipboard(SearchViewActivity.this, shortSms);
                }
                // Returning true consumes the long press, so the item-click listener does not also
                // fire after copying.
                return true;
            }
        });
        return mListView;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, " ------ onCreate ---------");
        setContentView(R.layout.activity_search_view);

        // On Lollipop and later, paints the status bar solid in the primary colour instead of
        // leaving it translucent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mSpamThreshold = ShortSms.getSpamThreshold(this);

        String searchText = null, searchParent = null;
        // When restoring, only the flag is taken from saved state; the intent's text and name
        // extras are read only on a fresh start.
        if (savedInstanceState != null){
            searchFlag =  savedInstanceState.getInt("SearchFlag", 1);
        }else {
            searchFlag =  getIntent().getIntExtra("SearchFlag", 1);
            searchText = getIntent().getStringExtra("SearchText");
            searchParent = getIntent().getStringExtra("SearchName");
        }

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mHomeIB = (ImageButton) findViewById(R.id.ib_search_tool_home);
        mCancelSearchIB = (ImageButton) findViewById(R.id.ib_search_tool_cancel);
        mSearchBar = (LinearLayout) findViewById(R.id.search_bar_container);
        mSearchET = (EditText) findViewById(R.id.edittext_search);

        mSearchET.addTextChangedListener(mTextWatcher);
        // The field stays unfocusable until animateSearchBar(true) finishes, so the keyboard
        // cannot appear before the bar is revealed.
        mSearchET.setFocusableInTouchMode(false);
        mSearchET.setFocusable(false);

        mHomeIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateSearchBar(false);
            }
        });

        mCancelSearchIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchViewActivity.this.resetSearchBar();
            }
        });

        // The pager does not save or restore its own page; the page is always derived from
        // searchFlag below.
        mViewPager.setSaveEnabled(false);
        mViews = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);

        View spendsView = getSearchListView(inflater, mViewPager);
        spendsView.setTag("Spends");
        mViews.add(spendsView);
        View smsView = getSearchListView(inflater, mViewPager);
        smsView.setTag("Sms");
        mViews.add(smsView);
        View eventsView = getSearchListView(inflater, mViewPager);
        eventsView.setTag("Events");
        mViews.add(eventsView);

        mPagerAdapter = new SimplePagerAdapter(mViews);
        mViewPager.setAdapter(mPagerAdapter);
        // A limit of 5 is more than the three pages, so every list stays created and keeps its
        // filtered contents while swiping.
        mViewPager.setOffscreenPageLimit(5);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.grey_light), ContextCompat.getColor(this, R.color.white));
        tabLayout.setupWithViewPager(mViewPager);

        // Flags: 1 = transactions, 4 = events, 8 = sms
        mSmsAdapterTxn = new SuperAdapter(this, R.layout.stmnt_group_header, R.layout.search_view_cell, R.layout.search_stmt_row,
                R.layout.search_event_row, 1, null);
        mSmsAdapterTxn.showHeader(false);

        mSmsAdapterEvents = new SuperAdapter(this, R.layout.stmnt_group_header, R.layout.search_view_cell, R.layout.search_stmt_row,
                R.layout.search_event_row, 4, null);
        mSmsAdapterEvents.showHeader(false);

        mSmsAdapterSms = new SuperAdapter(this, R.layout.stmnt_group_header, R.layout.search_view_cell, R.layout.search_stmt_row,
                R.layout.search_event_row, 8, null);
        mSmsAdapterSms.showHeader(false);
        // Only the SMS tab reacts to taps on the message text; the other adapters get no body
        // listener.
        mSmsAdapterSms.setSMSCellTextClickListener(mSmsTextBodyClickListener);

        ((StickyListHeadersListView) mViews.get(0)).setAdapter(mSmsAdapterTxn);
        ((StickyListHeadersListView) mViews.get(0)).setOnItemClickListener(new SearchListListener());
        ((StickyListHeadersListView) mViews.get(1)).setAdapter(mSmsAdapterSms);
        ((StickyListHeadersListView) mViews.get(1)).setOnItemClickListener(new SearchListListener());
        ((StickyListHeadersListView) mViews.get(2)).setAdapter(mSmsAdapterEvents);
        ((StickyListHeadersListView) mViews.get(2)).setOnItemClickListener(new SearchListListener());

        // Setting the text fires mTextWatcher, which filters all lists at once when the trimmed
        // text has at least three characters.
        if (!TextUtils.isEmpty(searchText)) {
            mSearchET.setText(searchText);
            mSearchET.setSelection(mSearchET.getText().length());
        }
        // A "SearchName" extra overrides the numeric flag, e.g. "sms" gives flag 8, which
        // getPageNumber turns into page 1.
        if (!TextUtils.isEmpty(searchParent)){
            searchFlag = getSearchFlagPosition(searchParent);
        }
        // Flag 2 ("statements") has no case in getPageNumber and falls to the default, page 0.
        int viewPagerPosition = getPageNumber(searchFlag);
        mViewPager.setCurrentItem(viewPagerPosition, true);

        // The bar's width and height are zero before layout, and the reveal radius and centre
        // depend on them. The listener removes itself first so the reveal runs only once.
        mSearchBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mSearchBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mSearchBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                SearchViewActivity.this.animateSearchBar(true);
            }
        });

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    //region Result Handling
    //======================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 4449 is the request code used by SearchListListener when it opens ShowTxnActivity.
            case 4449:
                if (resultCode == RESULT_OK) {
                    // Re-running the stored query refreshes the lists with the edited transaction;
                    // the "ReloadData" result tells the caller to refresh as well.
                    reloadData(mQuery);
                    SearchViewActivity.this.setResult(RESULT_OK, new Intent("ReloadData"));
                }
                break;
        }
    }
    //endregion

    //region Life cycle
    //=================
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, " ------ onStart ---------");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, " ------ onPause ---------");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, " ------ onResume ---------");
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        Log.i(TAG, "-------onSaveInstanceState-------");
        super.onSaveInstanceState(outState);
        outState.putInt("SearchFlag", searchFlag);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, " ------ onStop ---------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, " ------ onDestroy ---------");
    }

    @Override
    public void onBackPressed() {
        // super is not called; the activity closes through animateSearchBar(false), which finishes
        // it after the hide animation on Lollipop and later.
        animateSearchBar(false);
    }
    //endregion

    //region SearchView
    //=================
    private void animateSearchBar(final boolean show) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (show) {
                mSearchET.setFocusable(true);
                mSearchET.setFocusableInTouchMode(true);
                mSearchET.requestFocus();
                mInputMethodManager.showSoftInput(mSearchET, 0);
            } else {
                SearchViewActivity.this.finish();
            }
        } else {
            float startRadius = 0.0f, endRadius = 0.0f;
            if (show) {
                // The reveal grows from the bar's centre out to half its width; e.g. a 720 px wide
                // bar animates radius 0 to 360. Hiding reverses this from 360 to 0.
                endRadius = (mSearchBar.getWidth() / 2);
            } else {
                startRadius = (mSearchBar.getWidth() / 2);
                // When hiding, the bar is set to GONE at once, and the activity finishes when the
                // animator reports its end.
                mSearchBar.setVisibility(View.GONE);
            }
            Animator animator = ViewAnimationUtils.createCircularReveal(mSearchBar, mSearchBar.getWidth() / 2, mSearchBar.getHeight() / 2, startRadius, endRadius);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (show) {
                        mSearchET.setFocusable(true);
                        mSearchET.setFocusableInTouchMode(true);
                        mSearchET.requestFocus();
                        mInputMethodManager.showSoftInput(mSearchET, 0);
                    } else {
                        SearchViewActivity.this.finish();
                    }
                }

                @Override
                public void onAnimationStart(Animator animator) {

                }
            });
            animator.setDuration(300);
            animator.start();
        }
    }

    /**
     * Zooms the cancel button in or out. It is made VISIBLE at the start in both directions so the
     * zoom-out is seen, and becomes INVISIBLE only after a zoom-out ends.
     */
    private void animateCancelSearchButton(final boolean appear) {
        Animation animation =  AnimationUtils.loadAnimation(this,
                appear ? R.anim.scale_zoom_in : R.anim.scale_zoom_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mCancelSearchIB.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!appear) {
                    mCancelSearchIB.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The 250 ms set here overrides whatever duration the loaded animation resource specifies.
        animation.setDuration(250);
        mCancelSearchIB.startAnimation(animation);
    }

    /**
     * Clears the typed text, drops focus, hides the keyboard and removes every list filter. The
     * cancel button zooms out only if it is still showing.
     */
    private void resetSearchBar(){
        mSearchET.setText(null);
        mSearchET.clearFocus();
        if (mCancelSearchIB.getVisibility() == View.VISIBLE) {
            animateCancelSearchButton(false);
        }
        mInputMethodManager.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
        reloadData(null);
    }
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming means a query of spaces only counts as empty, hides the cancel button and
            // clears the filters.
            String str = s.toString().trim();
            if (str.length() > 0) {
                // The cancel button only toggles between VISIBLE and INVISIBLE, never GONE, so
                // these checks cover both of its states.
                if (mCancelSearchIB.getVisibility() == View.INVISIBLE) {
                    animateCancelSearchButton(true);
                }
            } else {
                if (mCancelSearchIB.getVisibility() == View.VISIBLE) {
                    animateCancelSearchButton(false);
                }
            }
            // Queries shorter than three characters clear filtering instead of narrowing it. For
            // example, "ab" shows everything, while "abc" filters all three tabs and sends the
            // stats hit the first time.
            if (str.length() >= 3){
                if(!mGAEventSent) {
                    mGAEventSent = true;
                    WalnutApp.getInstance().sendAppStatsHit("KeywordSearched", null, 0);
                }
                reloadData(str);
            } else {
                reloadData(null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    //endregion

    //region SearchView
    //=================
    private class SearchListListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items are cast to ShortSms; type 3 items are Transactions and open the transaction
            // screen, type 99 is a plain SMS, and any other type does nothing.
            selectedSms = (ShortSms)parent.getAdapter().getItem(position);
            // 3 = transaction, 99 = plain sms
            if (selectedSms.getSmsType() == 3) {
                Transaction transaction = (Transaction) selectedSms;
                Intent intent = new Intent(SearchViewActivity.this, ShowTxnActivity.class);
                intent.putExtra("StaTxnId", transaction.get_id());
                // Started for a result so onActivityResult can refresh the lists when the
                // transaction screen returns RESULT_OK.
                SearchViewActivity.this.startActivityForResult(intent, 4449);
            } else if(selectedSms.getSmsType() == 99) {
                // Mirrors the body-text listener: the SMS opens only when this app is the default
                // SMS app, in spam or regular mode by probability.
                if(SmsUtil.isDefaultSmsApp(SearchViewActivity.this)) {
                    Account account = mDBHelper.getParentAccount(selectedSms.getAccountId());
                    int mode = (selectedSms.getProbability() >= mSpamThreshold) ?
                            2 : 0;
                    Intent smsSenderIntent = SmsSenderActivity.launchIntent(SearchViewActivity.this, account.getUuid(), mode, selectedSms.get_id());
                    startActivity(smsSenderIntent);
                }
            }
        }
    }
    /**
     * Maps a category name to its flag: "transactions" 1, "statements" 2, "events" 4, "sms" 8.
     * Empty or unknown names give 1.
     */
    private int getSearchFlagPosition(String searchParent) {
        if (!TextUtils.isEmpty(searchParent)) {
            if(TextUtils.equals(searchParent, "transactions")) {
                return 1;
            } else if(TextUtils.equals(searchParent, "statements")) {
                return 2;
            } else if(TextUtils.equals(searchParent, "events")) {
                return 4;
            } else if(TextUtils.equals(searchParent, "sms")) {
                return 8;
            }
        }
        return 1;
    }
    /**
     * Maps a flag to a pager index that must match the order of mViews: 8 gives 1, 4 gives 2, and
     * 1 or any other value gives 0.
     */
    private int getPageNumber(int searchFlag) {
        switch (searchFlag) {
            default:
            case 1:
                return 0;
            case 8:
                return 1;
            case 4:
                return 2;
        }
    }
    //endregion
}
