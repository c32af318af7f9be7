/*
 * Hosts four bottom-bar sections (spends, accounts, friends, payments) in one fragment, each built
 * by a layout object that supplies a bottom view for the fragment's frame, a top view and a
 * toolbar view for the activity's toolbar container. onCreateView builds all four hidden, then
 * replays the bottom bar's current tab through mMenuTabClickListener, which crossfades top views
 * and calls onHide/onShow so only one layout is active. mPosition records the selected tab and is
 * shared by the tab listener, the back listener and notifyLayouts. Active promotions are shown as
 * cards inside a layout or as a dialog whose action chains through the verification,
 * gift-selection and contact-picker activities via onActivityResult request codes.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Promotion;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PrePaymentActivity;
import com.evdevio.walnut.app.views.Help;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.roughike.bottombar.OnMenuTabClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class OverviewFragment extends Fragment implements WalnutApp.WalnutConnectionCallbacks {
    private final static String TAG = OverviewFragment.class.getSimpleName();
    /**
     * Set by setBudgetAction and consumed, then cleared, the next time the spends tab is selected.
     */
    boolean mIsSetBudgetAction;
    int mIntentSetTab;

    private LayoutInflater inflater;
    private ViewGroup container;
    private MainActivity parentActivity;

    private View mSpendsBottomView;
    private View mSpendsTopView;
    private View mSpendsToolbarView;
    private SpendsLayout mSpendsLayout;

    private View mAccountsBottomView;
    private View mAccountsTopView;
    private View mAccountsToolbarView;
    private AccountsLayout mAccountsLayout;

    private View mFriendsBottomView;
    private View mFriendsTopView;
    private View mFriendsToolbarView;
    private FriendsLayout mFriendsLayout;
    private View mPaymentBottomView;
    private View mPaymentTopView;
    private View mPaymentToolbarView;
    private PaymentLayout mPaymentLayout;
    private ArrayList<Account> accounts;

    private DBHelper dbHelper;
    private Help mBarHelp, mTabHelp, mPaymentHelp;
    private SharedPreferences sp;
    /**
     * Index of the selected tab: 0 spends, 1 accounts, 2 friends, 3 payments; the back listener
     * and notifyLayouts branch on it.
     */
    private int mPosition;
    /**
     * Kept so the dialog's action button can dismiss it after starting the next activity.
     */
    private AlertDialog mPromotionDialog;

    public OverviewFragment() {
        mIsSetBudgetAction = false;
        mIntentSetTab = -1;
        mPosition = 0;
    }

    public interface ReloadMonth {
    }

    public static OverviewFragment newInstance() {
        return new OverviewFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "---------- OnAttach -----------");
        // The cast means the host activity must be a MainActivity, otherwise attaching throws
        // ClassCastException.
        parentActivity = ((MainActivity) activity);
        dbHelper = WalnutApp.getInstance().getDbHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "---------- OnCreateView -----------" + savedInstanceState);

        this.inflater = inflater;
        this.container = container;

        accounts = WalnutApp.getInstance().getAccounts();
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Intent intent = getActivity().getIntent();
        if(intent != null) {
            mIntentSetTab = intent.getIntExtra("ShowTab", -1);
        }

        parentActivity.onSectionAttached("");

        // The frame is not attached to container here; the framework adds the returned view
        // itself.
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_overview, container,
                false);

        View statusContainer = getActivity().findViewById(R.id.status_bar_container);
        statusContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        FrameLayout toolbarContainer = (FrameLayout) parentActivity.findViewById(
                R.id.toolbar_container);

        // A recreated view would otherwise leave the previous four toolbar views in the activity's
        // toolbar container next to the new ones.
        toolbarContainer.removeView(mSpendsToolbarView);
        toolbarContainer.removeView(mAccountsToolbarView);
        toolbarContainer.removeView(mFriendsToolbarView);
        toolbarContainer.removeView(mPaymentToolbarView);

        // Each setup call creates its layout and leaves it hidden, so nothing shows until a tab is
        // selected below.
        setupSpendsView();
        setupAccountsView();
        setupFriendsView();
        setupPaymentsView();

        view.addView(mSpendsBottomView);
        view.addView(mAccountsBottomView);
        view.addView(mFriendsBottomView);
        view.addView(mPaymentBottomView);
        toolbarContainer.addView(mSpendsToolbarView);
        toolbarContainer.addView(mAccountsToolbarView);
        toolbarContainer.addView(mFriendsToolbarView);
        toolbarContainer.addView(mPaymentToolbarView);

        // Replays the selection through the tab listener: position 0 selects spends, 1 accounts, 2
        // friends and any other value payments, so the shown section matches the bar after
        // recreation.
        int position = parentActivity.mBottomBar.getCurrentTabPosition();
        if(position == 0)
            mMenuTabClickListener.onMenuTabSelected(R.id.bb_menu_spends);
        else if(position == 1)
            mMenuTabClickListener.onMenuTabSelected(R.id.bb_menu_accounts);
        else if(position == 2)
            mMenuTabClickListener.onMenuTabSelected(R.id.bb_menu_friends);
        else
            mMenuTabClickListener.onMenuTabSelected(R.id.bb_menu_payment);

        Log.d(TAG, "Reading Active Promotions " + WalnutApp.getInstance().getActivePromotions());
        // UUIDs the user already dismissed are skipped; showPromotionDialog's dismiss listener
        // adds them to this set.
        HashSet<String> promotionSet = (HashSet<String>) sp.getStringSet("Pref-CancelledPromotionsSet", null);
        if(WalnutApp.getInstance().getActivePromotions() != null) {
            for (Promotion promotion : WalnutApp.getInstance().getActivePromotions()) {
                if (promotionSet != null && promotionSet.contains(promotion.getPromotionUUID())) {
                    Log.d(TAG, "Cancelled promotion");
                    continue;
                }
                // Card promotions go to the one layout named by their popup position, and dialog
                // promotions open a dialog; unsupported types or a null popup are ignored.
                if(promotion.isSupportedPromotionType() && promotion.getPromotionPopup() != null && promotion.getPromotionPopup().isSupportedPopupType()) {
                    if(promotion.getPromotionPopup().isPopupCardType()) {
                        if(promotion.getPromotionPopup().isPopupPositionSpends()) {
                            mSpendsLayout.onShowPromotion(promotion);
                        } else if(promotion.getPromotionPopup().isPopupPositionAccounts()) {
                            mAccountsLayout.onShowPromotion(promotion);
                        } else if(promotion.getPromotionPopup().isPopupPositionFriends()) {
                            mFriendsLayout.onShowPromotion(promotion);
                        } else if(promotion.getPromotionPopup().isPopupPositionPayments()) {
                            mPaymentLayout.onShowPromotion(promotion);
                        }
                    } else if(promotion.getPromotionPopup().isPopupDialogType()) {
                        showPromotionDialog(promotion);
                    }
                }
            }
        }

        Tracker t = ((WalnutApp) getActivity().getApplication()).getTracker();
        t.setScreenName(TAG);
        boolean duplicateSmsHidden = sp.getBoolean(getString(R.string.txn_sms_hidden), false);
        boolean walnutNotifications = sp.getBoolean(getString(R.string.walnut_notifications), true);
        // Dimension 2 encodes notification settings: "0" when notifications are off, "2" when they
        // are on and duplicate SMS are hidden, "1" when they are on and not hidden.
        String dimensionValue;
        if(!walnutNotifications)
            dimensionValue = "0";
        else if (duplicateSmsHidden)
            dimensionValue = "2";
        else
            dimensionValue = "1";
        // Metric 1 carries the count of parsed SMS from the database helper.
        t.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(2,dimensionValue)
                .setCustomMetric(1,WalnutApp.getInstance().getDbHelper().getSmsParsedCount())
                .build());

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(TAG, "------- onCreateOptionsMenu------- ");
        super.onCreateOptionsMenu(menu, inflater);

        // Both items are looked up by id and shown only if the activity's menu contains them.
        MenuItem item = menu.findItem(R.id.search);
        if(item != null)
            item.setVisible(true);
        MenuItem itemSearch = menu.findItem(R.id.action_search);
        if(itemSearch != null)
            itemSearch.setVisible(true);
    }

    private void setupSpendsView() {
        mSpendsLayout = new SpendsLayout(getActivity(), inflater, dbHelper, null);
        mSpendsBottomView = mSpendsLayout.getBottomView();
        mSpendsTopView = mSpendsLayout.getTopView();
        mSpendsToolbarView = mSpendsLayout.getToolbarView();

        mSpendsLayout.onHide();
    }

    private void setupAccountsView() {
        Calendar nowCal = Calendar.getInstance();
        // nowCal is moved to the start of the current month, and startCal is a separate Calendar
        // holding that same instant, passed to the accounts layout.
        Util.DateTimeUtil.setTimeToBeginningOfMonth(nowCal);

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(nowCal.getTime());
        startCal.add(Calendar.MONTH, 0);

        mAccountsLayout = new AccountsLayout(getActivity(), inflater, dbHelper, startCal, accounts);
        mAccountsBottomView = mAccountsLayout.getBottomView();
        mAccountsTopView = mAccountsLayout.getTopView();
        mAccountsToolbarView = mAccountsLayout.getToolbarView();

        mAccountsLayout.onHide();
    }

    private void setupFriendsView() {
        mFriendsLayout = new FriendsLayout(parentActivity, inflater);
        mFriendsBottomView = mFriendsLayout.getBottomView();
        mFriendsTopView = mFriendsLayout.getTopView();
        mFriendsToolbarView = mFriendsLayout.getToolbarView();

        mFriendsLayout.onHide();
    }

    private void setupPaymentsView() {
        mPaymentLayout = new PaymentLayout(parentActivity, inflater);
        mPaymentBottomView = mPaymentLayout.getBottomView();
        mPaymentTopView = mPaymentLayout.getTopView();
        mPaymentToolbarView = mPaymentLayout.getToolbarView();

        mPaymentLayout.onHide();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i(TAG, "---------- OnStart -----------");
        // Runs on every start, so returning to the fragment refreshes all four layouts.
        notifyLayouts();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "---------- OnResume -----------");

        // Registered in onResume and cleared in onPause, so the activity only routes back presses
        // here while the fragment is in the foreground.
        parentActivity.setOnBackPressedListener(mBackListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "---------- OnActivityCreated -----------");
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu below to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            // Result of the gift-selection activity started with 4485 in showPromotionDialog or
            // the 4486 case. Both UUIDs must be present and the promotion still active; the
            // contact picker then starts with 4473 carrying the promotional extras.
            case 4485:
                if(resultCode == Activity.RESULT_OK) {
                    String promotionUUID = intent.getStringExtra("PromotionUUID");
                    String promotionMessage = intent.getStringExtra("PromotionMessage");

                    String gifUUID = intent.getStringExtra("GIFUUID");
                    String gifUrl = intent.getStringExtra("GIFURL");

                    Log.d(TAG, "promotionUUID " + promotionUUID + " gifUUID "
                            + gifUUID);

                    // Returning here ends onActivityResult early, which is harmless because no
                    // other case runs for this request code.
                    if(TextUtils.isEmpty(promotionUUID) ||
                            TextUtils.isEmpty(gifUUID) || WalnutApp.getInstance().getActivePromotions() == null)
                        return;

                    Promotion promotion = null;
                    for(Promotion prom : WalnutApp.getInstance().getActivePromotions()) {
                        if(TextUtils.equals(promotionUUID, prom.getPromotionUUID())) {
                            promotion = prom;
                            break;
                        }
                    }

                    if(promotion != null && promotion.isDirectPayPromotion()) {
                        if(!Otp.isVerificationRequired(getActivity())) {
                            Intent pickContactIntent = PickContactActivity.launchSendMoneyIntent(getActivity());
                            PrePaymentActivity.addPromotionalData(pickContactIntent, promotionUUID, gifUUID, gifUrl, promotionMessage);
                            getActivity().startActivityForResult(pickContactIntent, 4473);
                        }
                    }
                }
                break;
            // Result of the verification screen started with 4486 in showPromotionDialog; on
            // success the same promotion continues to gift selection under 4485.
            case 4486:
                if(resultCode == Activity.RESULT_OK) {
                    String promotionUUID = intent.getStringExtra("PromotionUUID");
                    Log.d(TAG, "promotionUUID " + promotionUUID);

                    if(TextUtils.isEmpty(promotionUUID))
                        return;

                    Promotion promotion = null;
                    for(Promotion prom : WalnutApp.getInstance().getActivePromotions()) {
                        if(TextUtils.equals(promotionUUID, prom.getPromotionUUID())) {
                            promotion = prom;
                            break;
                        }
                    }

                    if(promotion != null && promotion.isDirectPayPromotion()) {
                        if(!Otp.isVerificationRequired(getActivity())) {
                            Intent selectGifterIntent = SelectGifActivity.launchIntent(getActivity(), promotion);
                            getActivity().startActivityForResult(selectGifterIntent, 4485);
                        }
                    }
                }
                break;
            // These request codes belong to the spends section, so the result is passed through
            // unchanged, including non-OK results.
            case 4451:
            case 4455:
            case 4476:
            {
                mSpendsLayout.onActivityResult(requestCode, resultCode, intent);
                break;
            }
            case 4459: {
                mSpendsLayout.onActivityResult(requestCode, resultCode, intent);
                break;
            }
            // The friends list reloads only when the result is OK and the returned intent's action
            // is "ReloadData".
            case 4467:
            case 4478:
            {
                if(resultCode == Activity.RESULT_OK) {
                    if(TextUtils.equals(intent.getAction(), "ReloadData"))
                        mFriendsLayout.onNewDataAvailable(null);
                }
                break;
            }
            // Same check as 4467/4478, but the spends layout is reloaded as well.
            case 4477: {
                if(resultCode == Activity.RESULT_OK) {
                    if(TextUtils.equals(intent.getAction(), "ReloadData")) {
                        mFriendsLayout.onNewDataAvailable(null);
                        mSpendsLayout.onNewDataAvailable();
                    }
                }
                break;
            }
            case 4492: {
                mSpendsLayout.onActivityResult(requestCode, resultCode, intent);
                break;
            }
            // Passed to the accounts layout, which handles its own result codes.
            case 4506: {
                mAccountsLayout.onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }

    @Override
    public void onNewDataAvailable(ArrayList<Account> accounts) {
        Log.i(TAG, "******** onNewDataAvailable -----------");
        this.accounts = accounts;

        mSpendsLayout.onNewDataAvailable();
        mSpendsLayout.notifyDataSetChanged();
        mAccountsLayout.onNewDataAvailable(accounts);
        mAccountsLayout.notifyDataSetChanged();
        mFriendsLayout.onNewDataAvailable(accounts);
        mFriendsLayout.notifyDataSetChanged();
    }

    /**
     * Keeps the selected top view and layout across calls. The first call (both null) hides all
     * four layouts and just makes the chosen top view visible; later calls crossfade from the old
     * top view and call onHide on the old layout before onShow on the new one.
     */
    public OnMenuTabClickListener mMenuTabClickListener = new OnMenuTabClickListener() {
        private View mCurrentlySelectedView = null;
        private MainActivity.BottomBarLayouts mCurrentlySelectedLayout = null;
        // mCurrentColor is only initialised to white and is never read inside this listener.
        private int mCurrentColor = Color.WHITE;

        @Override
        public void onMenuTabSelected(int menuItemId) {
            if(mCurrentlySelectedLayout == null) {
                mSpendsLayout.onHide();
                mAccountsLayout.onHide();
                mPaymentLayout.onHide();
                mFriendsLayout.onHide();
            }

            // Example: selecting accounts after spends crossfades mAccountsTopView in against
            // mSpendsTopView, hides the spends layout, shows the accounts layout and sets
            // mPosition to 1. Selecting the current tab again skips both transitions.
            if (menuItemId == R.id.bb_menu_spends) {
                mSpendsLayout.notifyDataSetChanged();

                if(mCurrentlySelectedView != mSpendsTopView) {
                    if (mCurrentlySelectedView != null)
                        Util.crossfade(mSpendsTopView, mCurrentlySelectedView);
                    else
                        mSpendsTopView.setVisibility(View.VISIBLE);
                }
                mCurrentlySelectedView = mSpendsTopView;

                if(mCurrentlySelectedLayout != mSpendsLayout) {
                    if(mCurrentlySelectedLayout != null)
                        mCurrentlySelectedLayout.onHide();
                    mCurrentlySelectedLayout = mSpendsLayout;
                    mCurrentlySelectedLayout.onShow();
                }

                // A budget request made by setBudgetAction before the spends tab was shown is
                // applied now and then cleared, so it runs only once.
                if(mIsSetBudgetAction) {
                    mSpendsLayout.notificationActionSetBudget();
                    mIsSetBudgetAction = false;
                }
                mPosition = 0;
            } else if (menuItemId == R.id.bb_menu_accounts) {
                mAccountsLayout.notifyDataSetChanged();

                if(mCurrentlySelectedView != mAccountsTopView) {
                    if (mCurrentlySelectedView != null)
                        Util.crossfade(mAccountsTopView, mCurrentlySelectedView);
                    else
                        mAccountsTopView.setVisibility(View.VISIBLE);
                }
                mCurrentlySelectedView = mAccountsTopView;

                if(mCurrentlySelectedLayout != mAccountsLayout) {
                    if(mCurrentlySelectedLayout != null)
                        mCurrentlySelectedLayout.onHide();
                    mCurrentlySelectedLayout = mAccountsLayout;
                    mCurrentlySelectedLayout.onShow();
                }
                mPosition = 1;
            } else if (menuItemId == R.id.bb_menu_friends) {
                mFriendsLayout.notifyDataSetChanged();
                // Queues the one-time friends tip before the top view changes; it appears only
                // after the next layout pass.
                showFriendsTabDetailsTip();

                if(mCurrentlySelectedView != mFriendsTopView) {
                    if (mCurrentlySelectedView != null)
                        Util.crossfade(mFriendsTopView, mCurrentlySelectedView);
                    else
                        mFriendsTopView.setVisibility(View.VISIBLE);
                }
                mCurrentlySelectedView = mFriendsTopView;

                if(mCurrentlySelectedLayout != mFriendsLayout) {
                    if(mCurrentlySelectedLayout != null)
                        mCurrentlySelectedLayout.onHide();
                    mCurrentlySelectedLayout = mFriendsLayout;
                    mCurrentlySelectedLayout.onShow();
                }
                mPosition = 2;
            } else if (menuItemId == R.id.bb_menu_payment) {
                // Opening payments section so update time in shared prefs
                long unreadPTTime = sp.getLong("Pref-UnreadPaymentTransactionsTime", 0);
                // The read marker takes the unread time, with 0 when it was never stored.
                sp.edit().putLong("Pref-ReadPaymentTransactionsTime", unreadPTTime).apply();
                mPaymentLayout.notifyDataSetChanged();

                if(mCurrentlySelectedView != mPaymentTopView) {
                    if (mCurrentlySelectedView != null)
                        Util.crossfade(mPaymentTopView, mCurrentlySelectedView);
                    else
                        mPaymentTopView.setVisibility(View.VISIBLE);
                }
                mCurrentlySelectedView = mPaymentTopView;

                if(mCurrentlySelectedLayout != mPaymentLayout) {
                    if(mCurrentlySelectedLayout != null)
                        mCurrentlySelectedLayout.onHide();
                    mCurrentlySelectedLayout = mPaymentLayout;
                    mCurrentlySelectedLayout.onShow();
                }
                mPosition = 3;

                // Any payment help tip is dismissed once the payments tab is open.
                if(mPaymentHelp != null)
                    mPaymentHelp.dismiss();
            }
        }

        @Override
        public void onMenuTabReSelected(int menuItemId) { }
    };

    /**
     * Dismisses the friends tip if shown. From any tab other than spends it moves the bar back to
     * tab 0 without animation and returns 1; on the spends tab it returns -1.
     */
    private MainActivity.OnBackPressedListener mBackListener = new MainActivity.OnBackPressedListener() {
        @Override
        public int doBack() {
            int what = -1;

            if(mTabHelp != null) {
                mTabHelp.dismiss();
                mTabHelp = null;
            }

            if(mPosition != 0) {
                parentActivity.mBottomBar.selectTabAtPosition(0, false);
                what = 1;
            }

            return what;
        }
    };

    /**
     * Fires after the friends top view is laid out, so its size and screen location are valid. It
     * removes itself first, using the pre-JELLY_BEAN method name on older devices, so it runs once
     * per registration.
     */
    ViewTreeObserver.OnGlobalLayoutListener tipsListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                mFriendsLayout.getTopView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            else
                mFriendsLayout.getTopView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

            Log.d(TAG, "-- OnGlobalLayoutListener --");
            // Stored before showing so the tip is not queued again by showFriendsTabDetailsTip.
            sp.edit().putBoolean("tip_friendsTabDetails", true).apply();

            if(mTabHelp == null) {
                // The tip's anchor is the top view's left edge and its bottom minus 20dp converted
                // to pixels; with density 2.0 that is 40px above the bottom edge.
                int bottomOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

                int[] monthChartLocOnScreen = new int[2];
                mFriendsLayout.getTopView().getLocationOnScreen(monthChartLocOnScreen);

                mTabHelp = Help.make(container, monthChartLocOnScreen[0], monthChartLocOnScreen[1] + mFriendsLayout.getTopView().getHeight() - bottomOffset, getString(R.string.textTapOnGraphcsDetails))
                        .setPosition(true, false).setTopTipEnabled(true).setTopCalloutGravity(Gravity.RIGHT).setHorizontallyCentered(true)
                        .setNextButtonVisibility(false)
                        .setDismissListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dismiss listener removes the tip from the activity's list of
                                // showing tips and clears the field, so the next tip can be shown.
                                parentActivity.mCurrentlyShowingTip.remove(mTabHelp);
                                mTabHelp = null;
                            }
                        });
                mTabHelp.show();
                parentActivity.mCurrentlyShowingTip.add(mTabHelp);
            }
        }
    };

    /**
     * The visible tab's layout refreshes right away, while the other three are posted to the main
     * thread queue through mSpendsBottomView and refresh after the current work, so the shown
     * section updates first.
     */
    private void notifyLayouts() {
        if(mPosition == 0) {
            notifySpendsLayout();
            mSpendsBottomView.post(new Runnable() {
                @Override
                public void run() {
                    notifyAccountLayout();
                    notifyGroupLayout();
                    notifyPaymentLayout();
                }
            });
        } else if(mPosition == 1) {
            notifyAccountLayout();
            mSpendsBottomView.post(new Runnable() {
                @Override
                public void run() {
                    notifySpendsLayout();
                    notifyGroupLayout();
                    notifyPaymentLayout();
                }
            });
        } else if(mPosition == 2) {
            notifyGroupLayout();
            mSpendsBottomView.post(new Runnable() {
                @Override
                public void run() {
                    notifySpendsLayout();
                    notifyAccountLayout();
                    notifyPaymentLayout();
                }
            });
        } else if(mPosition == 3) {
            notifyPaymentLayout();
            mSpendsBottomView.post(new Runnable() {
                @Override
                public void run() {
                    notifySpendsLayout();
                    notifyAccountLayout();
                    notifyGroupLayout();
                }
            });
        }
    }

    private void notifySpendsLayout() {
        mSpendsLayout.notifyDataSetChanged();
    }

    private void notifyAccountLayout() {
        mAccountsLayout.notifyDataSetChanged();
    }

    public void notifyGroupLayout() {
        mFriendsLayout.notifyDataSetChanged();
    }

    public void notifyPaymentLayout() {
        mPaymentLayout.notifyDataSetChanged();
    }

    public void showBarClickTip(final Help.OnActionCompleteListener actionCompleteListener) {
        // Returns without showing anything once the fragment is no longer attached to an activity,
        // since resources and location lookups need it.
        if (!isAdded() || isDetached())
            return;

        // Anchor is the spends top view's bottom edge moved up 90dp, so the tip sits over the
        // chart rather than below it.
        int bottomOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());

        int[] monthChartLocOnScreen = new int[2];
        mSpendsTopView.getLocationOnScreen(monthChartLocOnScreen);

        // Marks the tooltip as shown before display, so it counts as seen even if the app is
        // closed while it is open.
        sp.edit().putBoolean("Pref-Tooltip-v1", true).apply();

        mBarHelp = Help.make(container, monthChartLocOnScreen[0], monthChartLocOnScreen[1] + mSpendsTopView.getHeight() - bottomOffset, getString(R.string.textTapOnBarDetails))
                .setPosition(true, false)
                .setHorizontallyCentered(true)
                .setDismissListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The caller's listener runs first, then the tip is unregistered from the
                        // activity and the field cleared.
                        actionCompleteListener.onActionComplete();
                        parentActivity.mCurrentlyShowingTip.remove(mBarHelp);
                        mBarHelp = null;
                    }
                }).show();
        parentActivity.mCurrentlyShowingTip.add(mBarHelp);
    }

    public void showFriendsTabDetailsTip() {
        if (!isAdded() || isDetached())
            return;

        // Only a verified owner who has not yet seen the tip gets it; the tip waits for the next
        // layout pass via tipsListener.
        Boolean verified = sp.getBoolean("Pref-OwnerVerified", false);
        if(verified && !sp.getBoolean("tip_friendsTabDetails", false)) {
            mFriendsLayout.getTopView().getViewTreeObserver().addOnGlobalLayoutListener(tipsListener);
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "------- onPause------- ");

        // An open friends tip is removed on pause, and the field cleared, so it is not left
        // pointing at a hidden view.
        if(mTabHelp != null) {
            mTabHelp.dismiss();
            mTabHelp = null;
        }

        parentActivity.setOnBackPressedListener(null);

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "------- onStop------- ");
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.i(TAG, "Saving Instance");
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "------- onDestroyView------- ");
        super.onDestroyView();


    }

    @Override
    public void onDetach() {
        Log.i(TAG, "------- onDetach------- ");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();

        // Null checks cover a fragment destroyed before onCreateView created the layouts.
        if(mSpendsLayout != null)
            mSpendsLayout.onDestroy();

        if(mAccountsLayout != null)
            mAccountsLayout.onDestroy();

        if(mFriendsLayout != null)
            mFriendsLayout.onDestroy();

        if(mPaymentLayout != null)
            mPaymentLayout.onDestroy();
    }

    /**
     * Only records the request; mMenuTabClickListener applies it when the spends tab is next
     * selected.
     */
    public void setBudgetAction() {
        mIsSetBudgetAction = true;
    }

    /**
     * Shows card-type promotions in their layouts again, like onCreateView, but without the
     * cancelled-UUID check and without opening dialog-type promotions.
     */
    public void reloadPromotions() {
        if(WalnutApp.getInstance().getActivePromotions() != null) {
            for (Promotion promotion : WalnutApp.getInstance().getActivePromotions()) {
                if(promotion.isSupportedPromotionType() && promotion.getPromotionPopup() != null && promotion.getPromotionPopup().isSupportedPopupType()) {
                    if(promotion.getPromotionPopup().isPopupCardType()) {
                        if(promotion.getPromotionPopup().isPopupPositionSpends()) {
                            mSpendsLayout.onShowPromotion(promotion);
                        } else if(promotion.getPromotionPopup().isPopupPositionAccounts()) {
                            mAccountsLayout.onShowPromotion(promotion);
                        } else if(promotion.getPromotionPopup().isPopupPositionFriends()) {
                            mFriendsLayout.onShowPromotion(promotion);
                        } else if(promotion.getPromotionPopup().isPopupPositionPayments()) {
                            mPaymentLayout.onShowPromotion(promotion);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the dialog from promotion_card_big, filling title, body, button text and image from
     * the promotion's popup, with the pay view hidden.
     */
    public void showPromotionDialog(final Promotion promotion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_App_AlertDialog);
        final View mPromotionView = LayoutInflater.from(getActivity()).inflate(R.layout.promotion_card_big, null);
        builder.setView(mPromotionView);

        ((TextView)mPromotionView.findViewById(R.id.txt_title)).setText(promotion.getPromotionPopup().getTitle());
        ((TextView)mPromotionView.findViewById(R.id.txt_body)).setText(promotion.getPromotionPopup().getText());
        ((TextView)mPromotionView.findViewById(R.id.txt_action)).setText(promotion.getPromotionPopup().getButtonText());

        Glide.with(getActivity())
                .load(promotion.getPromotionPopup().getImageUrl())
                .into((ImageView) mPromotionView.findViewById(R.id.image_promotion));

        mPromotionView.findViewById(R.id.pay).setVisibility(View.GONE);
        mPromotionView.findViewById(R.id.txt_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When verification is required the OTP screen runs first with the UUID and code
                // 4486; otherwise gift selection starts directly with 4485. Both results come back
                // through onActivityResult.
                if(Otp.isVerificationRequired(getActivity())) {
                    Intent intent = new Intent(getActivity(), OtpActivity.class);
                    intent.putExtra("PromotionUUID", promotion.getPromotionUUID());
                    getActivity().startActivityForResult(intent, 4486);
                } else {
                    Intent selectGifterIntent = SelectGifActivity.launchIntent(getActivity(), promotion);
                    getActivity().startActivityForResult(selectGifterIntent, 4485);
                }
                // Dismissing here also fires the dismiss listener below.
                mPromotionDialog.dismiss();
            }
        });

        // Every dismissal records the UUID as cancelled, whether the user tapped the action or
        // closed the dialog, so onCreateView skips this promotion from then on.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Promotion.addToCancelledPromotions(sp, promotion.getPromotionUUID());
            }
        });

        // Show returns the dialog, which is kept so the action handler can dismiss it.
        mPromotionDialog = builder.show();
    }
}
