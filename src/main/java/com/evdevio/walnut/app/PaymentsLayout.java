/*
 * Builds and runs the payments tab: the group list, the totals of what the user owes and is owed,
 * and shortcuts for sending money, requesting money and viewing history. Group data is read from
 * the local database on a background thread by getGroups, then sorted, labelled and applied to
 * views on the main thread. Per-friend balances are derived from each group's member balances by
 * setupAndGetFriendLevelSettlements. A local broadcast receiver patches single groups and the
 * fetch spinner as sync events arrive. The constructor registers that receiver and onDestroy
 * unregisters it, and onShow and onHide keep the visibility flag and the read time that drive the
 * tab badge.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBalance;
import com.evdevio.walnut.app.adapters.GroupAdapter;
import com.evdevio.walnut.app.adapters.SettlementContactAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactsPermissionModel;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentHistoryActivity;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;
import com.evdevio.walnut.app.views.Info;
import com.jakewharton.rxbinding2.view.RxView;
import com.linearlistview.LinearListView;
import com.roughike.bottombar.BottomBarTab;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Plugs into MainActivity as a bottom-bar page. The activity calls onShow and onHide as tabs
 * switch, and forwards its activity results here for the UPI registration flows.
 */
public class PaymentsLayout implements MainActivity.BottomBarLayouts {
    private static final String TAG = PaymentsLayout.class.getSimpleName();
    /**
     * Host activity. It supplies the disposable container, the bottom bar and the
     * startActivityForResult calls used throughout.
     */
    MainActivity mActivity;
    View mRootView;
    /**
     * nf formats every owe/get total and split amount shown here; nf2 is assigned but is not read
     * in this class.
     */
    private NumberFormat nf, nf2;
    private SharedPreferences sp;
    private LinearListView mGroupList;
    /**
     * The same list instance is handed to GroupAdapter, so every change to it must be followed by
     * a notify call on mGroupAdapter for the list to redraw.
     */
    public ArrayList<Group> mGroups;
    /**
     * Per-friend balances, where negative means the user owes that friend. The owe/get click
     * listeners read it, and it can hold two entries for one phone number when that friend has
     * both private and non-private groups.
     */
    private ArrayList<Contact> mFriendSettlements;
    private DBHelper mDBHelper;
    private View mTopView;
    private LinearLayout mReceiveMoney, mSendMoney, mAllTransation;
    private TextView mTxnCountTV, mNewTxnBadge;
    private TextView mYouOwe, mYouGet;
    private ProgressBar mFetchingGroupsPB;
    private ImageView mEmptyStateImage;
    /**
     * Set only after the first successful getGroups load. notifyDataSetChanged uses it to skip a
     * reload, and the receiver uses it so the no-group state is not shown before any data has
     * arrived.
     */
    private boolean mGroupsFetched = false;

    private LocalBroadcastManager mLocalBroadcastManager;
    protected RequestPermissionResultListener mPermissionResultListener = null;
    private RelativeLayout mYouOweRL, mYouGetRL;
    private GroupAdapter mGroupAdapter;
    private ScrollView mNestedScrollView;
    /**
     * Created lazily and reused by every notifyDataSetChanged call. A PublishSubject replays
     * nothing, so callers must subscribe before it emits.
     */
    PublishSubject<Integer> mSubject = null;

    private PromotionLayout mPromotionLayout;
    /**
     * True between onShow and onHide. It gates scroll forwarding, the read-time write in onHide,
     * and whether the tab badge is shown.
     */
    private boolean isShowing = false;

    private Info mUnverifiedUserInfo, mNoGroupInfo;
    private CardView mGroupContainerCV;

    /**
     * Inflates the layout, chooses the unverified or group view from the stored verification flag,
     * wires the adapter and click handlers, and registers the broadcast receiver. The receiver
     * stays registered until onDestroy is called.
     */
    public PaymentsLayout(MainActivity activity, LayoutInflater inflater) {

        Log.d(TAG, "---------- onCreate --------");

        mActivity = activity;
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        nf2 = WalnutApp.getInstance().getAbsoluteAmountFormat();
        sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mDBHelper = DBHelper.getInstance(mActivity);

        mRootView = inflater.inflate(R.layout.payments_layout, null);
        mNestedScrollView = (ScrollView) mRootView.findViewById(R.id.ll_fragment_container);
        mRootView.setTag(this);
        // Scroll changes are forwarded to the activity only while this tab is visible, so a hidden
        // page cannot move shared chrome.
        mNestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (isShowing) {
                    int scrollY = mNestedScrollView.getScrollY();
                    mActivity.OnBottomViewScrolled(scrollY);
                }

            }
        });

        mGroupContainerCV = (CardView) mRootView.findViewById(R.id.group_container_cv);

        mFetchingGroupsPB = (ProgressBar) mRootView.findViewById(R.id.pb_fetching_groups);

        // The 20dp icon size and 3dp gap are converted to pixels for the spannable message's
        // inline drawable.
        int drawableWH = (int) Util.dpToPx(mActivity, 20);
        int drawableMarginRight = (int) Util.dpToPx(mActivity, 3);
        // The message ends in two spaces, and the span range is its last character (length minus
        // one to length). This places the arrow drawable after the text without covering any of
        // its words.
        String message = mActivity.getString(R.string.empty_payment_tab_verify_text) + "  ";
        int message_len = message.length();
        SpannableString msg = WalnutResourceFactory.getSpannableString(mActivity, R.drawable.ic_upload_contacts, mActivity.getResources().getColor(R.color.black_50), drawableWH, drawableMarginRight, message, message_len - 1, message_len, R.drawable.ic_arrow_forward_white_24dp);
        mUnverifiedUserInfo = (Info) mRootView.findViewById(R.id.info_unverified_user);
        mUnverifiedUserInfo.setMessage(msg, false);
        mEmptyStateImage = (ImageView) mRootView.findViewById(R.id.iv_empty_state_image);

        mNoGroupInfo = (Info) mRootView.findViewById(R.id.info_no_group);
        mNoGroupInfo.setMessage(msg, false);
        mNoGroupInfo.setButtonBackgroundColor(ContextCompat.getColor(mActivity, R.color.button_background));
        mUnverifiedUserInfo.setButtonBackgroundColor(ContextCompat.getColor(mActivity, R.color.button_background));

        // The empty-group card and the FAB both start group creation with the same action, origin
        // extra and request code 4454.
        mNoGroupInfo.SetOnActionClickListener(new Info.OnActionClickListener() {
            @Override
            public void OnActionClick(View v) {
                Intent intent = new Intent(mActivity, SelectGroupMembersActivity.class);
                intent.setAction("CreateGroup");
                intent.putExtra("Origin", MainActivity.class.getSimpleName());
                mActivity.startActivityForResult(intent, 4454);

            }
        });
        mFriendSettlements = new ArrayList<Contact>();
        mGroups = new ArrayList<Group>();
        mGroupList = (LinearListView) mRootView.findViewById(R.id.groups_container);

        // The ownership verification flag is false by default, so a missing preference shows the
        // verify prompt and hides the group card.
        Boolean ownerVerified = sp.getBoolean("Pref-OwnerVerified", false);
        mUnverifiedUserInfo.SetOnActionClickListener(new Info.OnActionClickListener() {
            @Override
            public void OnActionClick(View v) {
                Intent intent = OtpActivity.launchIntentForPhoneVerification(mActivity, "VerifyForSplit");
                mActivity.startActivityForResult(intent, 4481);
            }
        });

        // The unverified branch also clears mGroups, so the adapter created next starts empty.
        if (!ownerVerified) {
            mEmptyStateImage.setVisibility(View.VISIBLE);
            mUnverifiedUserInfo.setVisibility(View.VISIBLE);
            mGroupContainerCV.setVisibility(View.GONE);
            mGroups.clear();
        } else {
            mEmptyStateImage.setVisibility(View.GONE);
            mUnverifiedUserInfo.setVisibility(View.GONE);
            mGroupList.setVisibility(View.VISIBLE);
            mGroupContainerCV.setVisibility(View.VISIBLE);
        }

        // The adapter gets the shared mGroups list and the list view. Friend clicks inside a group
        // row go to mFriendClickListener, while row clicks go to mGroupClickListener.
        mGroupAdapter = new GroupAdapter(mActivity, mGroups, mGroupList);
        mGroupList.setAdapter(mGroupAdapter);
        mGroupAdapter.setOnFriendClickListener(mFriendClickListener);

        mGroupList.setOnItemClickListener(mGroupClickListener);

        mTopView = mRootView.findViewById(R.id.ll_top_part);

        mYouOweRL = (RelativeLayout) mRootView.findViewById(R.id.rl_you_owe);
        mYouGetRL = (RelativeLayout) mRootView.findViewById(R.id.rl_you_get);

        mYouOwe = (TextView) mRootView.findViewById(R.id.tv_you_owe_amount);
        mYouGet = (TextView) mRootView.findViewById(R.id.tv_you_get_amount);

        mYouOweRL.setOnClickListener(mYouOweClickListener);
        mYouGetRL.setOnClickListener(mYouGetClickListener);

        // The local copy of this is captured by the lambdas below. They call the activity through
        // it when starting registration for a result.
        PaymentsLayout layout = this;
        mReceiveMoney = (LinearLayout) mTopView.findViewById(R.id.ll_request_money);
        // If UPI registration is complete, the request screen opens directly. Otherwise
        // registration starts with request code 4548, and onActivityResult opens the request
        // screen only when it returns RESULT_OK.
        RxView.clicks(mReceiveMoney).subscribe(o -> {
            if (UPIUtil.isUPIRegistrationComplete(mActivity)) {
                mActivity.startActivity(PickUPIInstrumentActivity.launchIntentForRequestMoney(mActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else {
                layout.mActivity.startActivityForResult(UPIRegistrationActivity.launchIntent(mActivity, 2)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 4548);
            }
        });

        mSendMoney = (LinearLayout) mTopView.findViewById(R.id.ll_send_money);
        // The same pattern as request money, but with request code 4547 and the send-money screen
        // as the follow-up in onActivityResult.
        RxView.clicks(mSendMoney).subscribe(o -> {
            if (UPIUtil.isUPIRegistrationComplete(mActivity)) {
                mActivity.startActivity(PickUPIInstrumentActivity.launchIntentForSendMoney(mActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else {
                layout.mActivity.startActivityForResult(UPIRegistrationActivity.launchIntent(mActivity, 1)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 4547);
            }
        });

        mAllTransation = (LinearLayout) mTopView.findViewById(R.id.ll_all_transaction);
        // The history screen opens unconditionally, with no registration check.
        RxView.clicks(mAllTransation).subscribe(o -> {
            mActivity.startActivity(PaymentHistoryActivity.launchIntent(mActivity));
        });

        mNewTxnBadge = (TextView) mTopView.findViewById(R.id.tv_txn_badge);
        mTxnCountTV = (TextView) mTopView.findViewById(R.id.tv_txn_count);

        // The receiver handles three actions: a single group updated, a group fetch in progress,
        // and payment transaction sync start or finish. It is unregistered in onDestroy.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter filter = new IntentFilter();
        filter.addAction("walnut.app.WALNUT_UPDATE_GROUP");
        filter.addAction("walnut.app.WALNUT_UPDATE_GROUP_IN_PROGRESS");
        filter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, filter);

        Log.d(TAG, "---------- onCreate -------- END");
    }

    public View getBottomView() {
        return mRootView;
    }

    /**
     * Reloads groups only when phone verification is not required. The returned signal is ignored
     * because the UI updates happen inside getGroups.
     */
    public void onNewDataAvailable() {
        Log.d(TAG, "------onNewDataAvailable-------");
        if (!Otp.isVerificationRequired(mActivity)) {
            getGroups().subscribe();
        }
    }

    /**
     * Refreshes the verified or unverified state and returns a signal that emits 1 once the tab is
     * ready. When unverified, the totals are reset to the formatted zero and the group views are
     * hidden.
     */
    public Observable notifyDataSetChanged() {
        Log.d(TAG, "------notifyDataSetChanged------- mActivity : " +mActivity);
        Boolean ownerVerified = sp.getBoolean("Pref-OwnerVerified", false);
        if (!ownerVerified) {
            mEmptyStateImage.setVisibility(View.VISIBLE);
            mUnverifiedUserInfo.setVisibility(View.VISIBLE);
            mGroupList.setVisibility(View.GONE);
            mGroupContainerCV.setVisibility(View.GONE);

            mYouOwe.setText(nf.format(0));
            mYouGet.setText(nf.format(0));
        } else {
            mUnverifiedUserInfo.setVisibility(View.GONE);
        }
        // Created only once, so repeated calls return the same subject. Each call adds one more
        // emission to it.
        if (mSubject == null)
            mSubject = PublishSubject.create();

        if (ownerVerified) {
            if (!mGroupsFetched) {
                PaymentsLayout layout = this;
                // A DB load is done only when groups have not been fetched yet. Otherwise the
                // signal fires on the next main-thread pass.
                getGroups().subscribe(integer -> layout.mSubject.onNext(1));
            } else {
                // Groups are already loaded, so nothing is reloaded. The emission is posted to the
                // main thread so it happens after the caller has subscribed to the returned
                // subject; an immediate onNext would reach no subscriber.
                AndroidSchedulers.mainThread().scheduleDirect(() -> mSubject.onNext(1));

            }
        }else {
            // Unverified users get no data load, but the signal is still posted so callers waiting
            // on it carry on.
            AndroidSchedulers.mainThread().scheduleDirect(() -> mSubject.onNext(1));
        }
        return mSubject;
    }

    @Override
    public void onShow() {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their current
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().setStatusBarColor(ContextCompat.getColor(mActivity, R.color.button_background));
        }

        mRootView.setVisibility(View.VISIBLE);

        // A stored fetch status of 3 triggers a full group sync through PaymentService. For any
        // other status, only groups flagged as unfetched have their transactions requested.
        if (sp.getInt("Pref-GroupsFetchStatus", 0) == 3) {
            PaymentService.startServiceToSyncGroups(mActivity, false);
        } else {
            // For example, three groups with one of them unfetched send a single-UUID list to
            // SplitApi. If none are unfetched, no request is made.
            ArrayList<String> unfetchedGroupUUIDs = new ArrayList<String>();
            for (Group group : mGroups) {
                if (group.isGroupUnfetched()) {
                    unfetchedGroupUUIDs.add(group.getUUID());
                }
            }
            if (unfetchedGroupUUIDs.size() > 0) {
                SplitApi.getGroupTransactions(mActivity, unfetchedGroupUUIDs, mDBHelper, mLocalBroadcastManager, null, true);
            }
        }
        // The promotion view, if one was set up, recomputes its own visibility each time the tab
        // is shown or hidden.
        if (mPromotionLayout != null)
            mPromotionLayout.setVisibility();

        // The flag is set before the badge update below, so setGroupUnreadInTab clears the tab
        // badge while the tab is visible.
        isShowing = true;
        Log.d(TAG, "OnShow ::  READ group time set as " + System.currentTimeMillis() * 1000);
        // The read time is stored as currentTimeMillis times 1000. setGroupUnreadInTab compares it
        // with Pref-UnreadGroupsTime, so both must use the same scale.
        sp.edit().putLong("Pref-ReadGroupsTime", System.currentTimeMillis() * 1000).apply();

        setGroupUnreadInTab();

    }

    @Override
    public void onHide() {
        // The read time is written only when the tab had been visible, so hiding a tab that was
        // never shown does not mark groups as read.
        mRootView.setVisibility(View.GONE);
        if (isShowing == true) {
            Log.d(TAG, "OnHide :: READ group time set as " + System.currentTimeMillis() * 1000);
            sp.edit().putLong("Pref-ReadGroupsTime", System.currentTimeMillis() * 1000).apply();
            isShowing = false;
        }
        if (mPromotionLayout != null)
            mPromotionLayout.setVisibility();
        setGroupUnreadInTab();
    }

    /**
     * Shows the promotion container and replaces any earlier promotion card with a new
     * PromotionLayout view for the notification. onShow and onHide then toggle it through
     * mPromotionLayout.
     */
    public void setupPromotionPopup(Notification notification) {
        CoordinatorLayout coordinatorLayout;
        CardView promotionCV;

        coordinatorLayout = (CoordinatorLayout) mRootView.findViewById(R.id.friend_coordinatorLayout);
        coordinatorLayout.setVisibility(View.VISIBLE);
        promotionCV = (CardView) mRootView.findViewById(R.id.friend_promotion_cv);
        // Old children are removed first so that repeated calls leave only one promotion view in
        // the card.
        promotionCV.removeAllViews();
        mPromotionLayout = new PromotionLayout(mActivity, promotionCV, coordinatorLayout, mRootView, mActivity.findViewById(R.id.group_container_cv), 12);
        LinearLayout linearLayout = (LinearLayout) mPromotionLayout.getView(notification);
        promotionCV.addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));


    }

    /**
     * The database read, sort and message labelling run on a new thread, and the views are updated
     * on the main thread. The returned subject emits 1 only after the list, visibility and totals
     * have been applied. Callers subscribe right after this returns, which is before the
     * background load can finish.
     */
    private Observable<Integer> getGroups() {

        // This is a fresh subject for each call, unlike mSubject, so each caller gets its own
        // completion signal.
        PublishSubject subject = PublishSubject.create();
        PaymentsLayout layout = this;
        // The subscription is added to the activity's disposable container, which allows the
        // activity to dispose it.
        mActivity.mDisposable.add(Observable.fromCallable(() -> {
            ArrayList<Group> groups = layout.mDBHelper.getGroups();
            // newest sync time first
            Collections.sort(groups, (lhs, rhs) -> {
                long lhsMessageDate = lhs.getLastSyncTime();
                long rhsMessageDate = rhs.getLastSyncTime();
                if (lhsMessageDate == rhsMessageDate)
                    return 0;
                // The comparator returns 1 when lhs is older. For example, sync times 100 and 200
                // end up ordered 200 then 100, and equal times keep their relative order because
                // the sort is stable.
                return (lhsMessageDate < rhsMessageDate) ? 1 : -1;
            });

            // Labelling is done here on the background thread because it runs one transaction
            // query per group.
            layout.setGroupsLatestMessage(groups);
            return groups;
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(groups -> {
                    // This is set even when the user is unverified, so a later
                    // notifyDataSetChanged will not reload.
                    layout.mGroupsFetched = true;

                    // The verification flag is read again because it may have changed while the
                    // load was running.
                    Boolean ownerVerified = layout.sp.getBoolean("Pref-OwnerVerified", false);

                    if (!ownerVerified) {
                        layout.mGroupList.setVisibility(View.GONE);
                        layout.mEmptyStateImage.setVisibility(View.VISIBLE);
                        layout.mUnverifiedUserInfo.setVisibility(View.VISIBLE);
                        layout.mGroupContainerCV.setVisibility(View.GONE);

                        layout.mYouOwe.setText(layout.nf.format(0));
                        layout.mYouGet.setText(layout.nf.format(0));
                    } else {
                        layout.mUnverifiedUserInfo.setVisibility(View.GONE);
                        layout.mGroupList.setVisibility(View.VISIBLE);
                        layout.mGroupContainerCV.setVisibility(View.VISIBLE);

                        // The spinner is updated from the stored fetch status before the list is
                        // replaced.
                        layout.updateGroupFetchStatus();

                        // The shared list is cleared and refilled in place rather than replaced,
                        // because the adapter holds this same instance.
                        layout.mGroups.clear();
                        if (groups != null) {
                            layout.mGroups.addAll(groups);
                            layout.mGroupAdapter.notifyDataSetChanged();

                        }

                        layout.setGroupUnreadInTab();

                        // The no-group prompt appears only when the list is empty and the stored
                        // fetch status is 1. With any other status an empty list still shows the
                        // group card.
                        if (layout.mGroups.isEmpty() && layout.sp.getInt("Pref-GroupsFetchStatus", 0) == 1) {
                            layout.mEmptyStateImage.setVisibility(View.VISIBLE);
                            layout.mNoGroupInfo.setVisibility(View.VISIBLE);
                            layout.mGroupContainerCV.setVisibility(View.GONE);
                        } else {

                            layout.mEmptyStateImage.setVisibility(View.GONE);
                            layout.mNoGroupInfo.setVisibility(View.GONE);
                            layout.mGroupContainerCV.setVisibility(View.VISIBLE);
                        }
                    }
                    // fromCallable has no scheduler here, so the settlements are computed
                    // synchronously on the main thread during subscribe. The totals are therefore
                    // set before subject.onNext below fires.
                    layout.mActivity.mDisposable.add(Observable.fromCallable(() -> {
                        return setupAndGetFriendLevelSettlements(layout.mActivity, groups);
                    }).subscribe(contacts -> {
                        layout.mFriendSettlements.clear();
                        if (contacts != null) {
                            layout.mFriendSettlements.addAll(contacts);
                            double toOwe = 0;
                            double toGet = 0;

                            // Amounts are split by sign, with zero balances ignored. For example,
                            // friend amounts of -40, 25 and -10 give owe 50 and get 25.
                            for (Contact contact : layout.mFriendSettlements) {
                                if (contact.amount < 0)
                                    toOwe += -contact.amount;
                                else if (contact.amount > 0)
                                    toGet += contact.amount;
                            }

                            layout.mYouOwe.setText(layout.nf.format(toOwe));
                            layout.mYouGet.setText(layout.nf.format(toGet));

                            // The adapter is notified again because computing the settlements also
                            // filled each group's mySettlements, which the rows may show.
                            layout.mGroupAdapter.notifyDataSetChanged();
                        }
                    }));
                    // The signal is sent last, after both the list and the totals have been
                    // applied.
                    subject.onNext(1);
                }));
        return subject;
    }

    /**
     * Labels a group with its newest split transaction, taking the first element of a one-row
     * query. Type 1 gives "<owner> split <amount>", types 2 and 5 give the note, type 3 gives a
     * settled-with line, and type 4 gives a fixed text. A group with no transactions keeps its
     * current message.
     */
    private void setGroupLatestMessage(Group group) {

        ArrayList<SplitTransaction> trans = mDBHelper.getSplitTransactionsByGroupUUID(group.getUUID(), "1", true);
        if (trans != null && !trans.isEmpty()) {
            SplitTransaction txn = trans.get(0);
            String message = null;
            if (1 == txn.getType()) {
                message = txn.getOwner().getFormattedName() + " split " + nf.format(txn.getAmount());
            } else if (2 == txn.getType() || 5 == txn.getType()) {
                message = txn.getNote();
            } else if (3 == txn.getType()) {
                // The payer is shown by name, or by number when the name is null. The payee is the
                // receiver's formatted name, then the POS value, then "Unknown".
                message = (txn.getOwner().name == null ? txn.getOwner().number : txn.getOwner().name) + " settled with " + (txn.getReceiver() != null ? txn.getReceiver().getFormattedName() : txn.getPos() != null ? txn.getPos() : "Unknown");
            } else if (4 == txn.getType()) {
                message = "Group settled ";
            }
            group.setMessage(message);
        }
    }


    private void setVirtualGroupLatestMessage(Group group) {
        group.setMessage("FIXME");
    }

    /**
     * Group types 5, 6 and 7 go to the virtual-group labeller, and all other types get a label
     * from their transactions. A null or empty list is skipped.
     */
    private void setGroupsLatestMessage(ArrayList<Group> groups) {

        if (groups == null || groups.isEmpty())
            return;

        for (Group group : groups) {
            if (6 == group.getType() || 7 == group.getType() || 5 == group.getType()) {
                setVirtualGroupLatestMessage(group);
            } else {
                setGroupLatestMessage(group);
            }
        }
    }

    /**
     * Opens the group screen with request code 4477. SELF and MULTI_USER groups are opened by
     * database id, and other types are launched with the Group object itself.
     */
    public LinearListView.OnItemClickListener mGroupClickListener = new LinearListView.OnItemClickListener() {

        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {

            // The row's tag is expected to be a GroupHolder set by GroupAdapter. Holders with a
            // null group are ignored.
            GroupAdapter.GroupHolder holder = (GroupAdapter.GroupHolder) view.getTag();
            Group group = holder.group;

            Intent intent;

            if (group != null) {

                if (group.getType() == Group.Type.SELF || group.getType() == Group.Type.MULTI_USER) {
                    intent = GroupViewActivity.launchIntent(mActivity, group.get_id(), -1, "Payments Layout");
                    mActivity.startActivityForResult(intent, 4477);
                } else {
                    intent = GroupViewActivity.launchIntentForVirtualGroups(mActivity, group, "Payments Layout");
                    mActivity.startActivityForResult(intent, 4477);
                }
            }

        }

    };

    /**
     * Maps the stored fetch status to spinner visibility. Status 2 shows the spinner, and 1 and 3
     * hide it. Any other value, including the default 0, leaves the spinner as it is.
     */
    private void updateGroupFetchStatus() {
        switch (sp.getInt("Pref-GroupsFetchStatus", 0)) {
            case 1:
                mFetchingGroupsPB.setVisibility(View.INVISIBLE);
                break;
            case 2:
                mFetchingGroupsPB.setVisibility(View.VISIBLE);
                break;
            case 3:
                mFetchingGroupsPB.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Runs on the main thread through LocalBroadcastManager, so it changes mGroups and the views
     * directly. It also queries the database inline for single-group updates.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "onReceive" + intent + " " + intent.getExtras());
            // With a UUID, the matching group is reloaded from the database and moved to its
            // sorted position. Without one, only the spinner and the empty or group visibility are
            // refreshed.
            if ("walnut.app.WALNUT_UPDATE_GROUP".equals(intent.getAction())) {
                // Show if the current group is fetched
                String groupUUID = intent.getStringExtra("walnut.app.WALNUT_UPDATE_GROUP_UUID");
                if (groupUUID != null) {
                    // A GroupUpdateTime of -1 means the extra was absent. In that case the
                    // insertion loop below stops at once and the group goes to the top.
                    long groupTime = intent.getLongExtra("GroupUpdateTime", -1);
                    Group currentGroup = null;
                    int index = 0;
                    // The first group with a matching UUID has its fetching flag cleared and its
                    // row refreshed. index keeps its value afterwards and is used again if the
                    // group turns out to be deleted.
                    for (Group group : mGroups) {
                        if (TextUtils.equals(group.getUUID(), groupUUID)) {
                            currentGroup = group;
                            currentGroup.fetching = false;
                            mGroupAdapter.notifyItemChanged(index);
                            break;
                        }
                        index++;
                    }

                    if (currentGroup != null)
                        mGroups.remove(currentGroup);
                    // Friend settlements are cleared and rebuilt from all groups, because one
                    // group's balances can change several friends' totals.
                    mFriendSettlements.clear();

                    Group ngroup = mDBHelper.getGroupByUUID(groupUUID);
                    if (ngroup != null) {
                        // updatedTime is seeded from the database sync time, and the insertion
                        // loop compares these values.
                        ngroup.updatedTime = ngroup.getLastSyncTime();
                        // The group is inserted after every leading group with a newer
                        // updatedTime. For example, with existing times 300, 200, 100 and a new
                        // value of 250, indx becomes 1. An equal time stops the loop, so the
                        // updated group goes above groups with the same time.
                        int indx = 0;
                        for (Group mgroup : mGroups) {
                            // In case of same group time, the updated one should go on top always
                            if (mgroup.updatedTime > ngroup.updatedTime && groupTime != -1) {
                                indx++;
                            } else {
                                break;
                            }
                        }
                        // The label is set here because this group bypasses getGroups. Unlike in
                        // getGroups, this call is not routed by group type.
                        setGroupLatestMessage(ngroup);
                        mGroups.add(indx, ngroup);
                        mFriendSettlements.addAll(setupAndGetFriendLevelSettlements(context, mGroups));
                        mGroupAdapter.notifyDataSetChanged();
                    } else {
                        // If the group no longer exists
                        mFriendSettlements.addAll(setupAndGetFriendLevelSettlements(context, mGroups));
                        // The group is no longer in the database, so its old position is reported
                        // as removed. The group was already dropped from mGroups above.
                        mGroupAdapter.notifyItemRemoved(index);
                    }

                    // Totals are recomputed with the same sign rule as in getGroups. For example,
                    // -30 and 45 give owe 30 and get 45.
                    double toOwe = 0;
                    double toGet = 0;

                    for (Contact contact : mFriendSettlements) {
                        if (contact.amount < 0)
                            toOwe += -contact.amount;
                        else if (contact.amount > 0)
                            toGet += contact.amount;
                    }

                    mYouOwe.setText(nf.format(toOwe));
                    mYouGet.setText(nf.format(toGet));
                    // Only a non-empty list hides the prompts here. An empty list leaves the
                    // current empty state unchanged.
                    if (!mGroups.isEmpty()) {
                        mUnverifiedUserInfo.setVisibility(View.GONE);
                        mEmptyStateImage.setVisibility(View.GONE);
                        mNoGroupInfo.setVisibility(View.GONE);
                        mGroupContainerCV.setVisibility(View.VISIBLE);
                    }
                    setGroupUnreadInTab();
                } else {
                    updateGroupFetchStatus();
                    if (Boolean.valueOf(sp.getBoolean("Pref-OwnerVerified", false))) {
                        mUnverifiedUserInfo.setVisibility(View.GONE);
                        // The no-group prompt needs three things: an empty list, a load that has
                        // already finished, and a fetch status of 1 or 3. Before the first load,
                        // the group card stays visible.
                        if (mGroups.isEmpty() && mGroupsFetched && (sp.getInt("Pref-GroupsFetchStatus", 0) == 1 || (sp.getInt("Pref-GroupsFetchStatus", 0) == 3))) {
                            mEmptyStateImage.setVisibility(View.VISIBLE);
                            mNoGroupInfo.setVisibility(View.VISIBLE);
                            mGroupContainerCV.setVisibility(View.GONE);

                        } else {
                            mEmptyStateImage.setVisibility(View.GONE);
                            mNoGroupInfo.setVisibility(View.GONE);
                            mGroupContainerCV.setVisibility(View.VISIBLE);
                        }

                    }
                }
                return;
            } else if ("walnut.app.WALNUT_UPDATE_GROUP_IN_PROGRESS".equals(intent.getAction())) {
                // Show group is being fetched
                String groupUUID = intent.getStringExtra("walnut.app.WALNUT_UPDATE_GROUP_UUID");
                // A missing time defaults to -1, which no stored updatedTime is below, so no row
                // is marked as fetching.
                long groupTime = intent.getLongExtra("GroupUpdateTime", -1);

                updateGroupFetchStatus();
                if (Boolean.valueOf(sp.getBoolean("Pref-OwnerVerified", false))) {
                    mUnverifiedUserInfo.setVisibility(View.GONE);
                }
                if (groupUUID != null) {
                    int index = 0;
                    for (Group group : mGroups) {
                        // A row is marked as fetching only if its stored time is older than the
                        // announced update. Rows that are already current do not show progress
                        // again.
                        if (TextUtils.equals(group.getUUID(), groupUUID) && group.updatedTime < groupTime) {
                            group.fetching = true;
                            mGroupAdapter.notifyItemChanged(index);
                            break;
                        }
                        index++;
                    }
                }
            } else if ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction())) {
                // The Started extra defaults to false, so a broadcast without it is handled as a
                // finished sync.
                if (intent.getBooleanExtra("Started", false)) {
                    mFetchingGroupsPB.setVisibility(View.VISIBLE);
                } else {
                    mFetchingGroupsPB.setVisibility(View.INVISIBLE);
                    // Once transaction sync finishes, the whole group list is reloaded from the
                    // database.
                    getGroups().subscribe();
                }
            }
        }
    };

    /**
     * Opens the settlement screen for the one friend whose row was tapped inside a group, with
     * mode 3 and request code 4478. A row without a holder tag is ignored.
     */
    private LinearListView.OnItemClickListener mFriendClickListener = new LinearListView.OnItemClickListener() {

        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {

            SettlementContactAdapter.ContactHolder holder = (SettlementContactAdapter.ContactHolder) view.getTag();

            if (holder != null) {
                ArrayList<Contact> contacts = new ArrayList<Contact>();
                contacts.add(holder.contact);
                mActivity.startActivityForResult(FriendsSettlementActivity.launchIntent(mActivity, contacts, 3), 4467);
            }
        }
    };


    /**
     * Passes the friend settlements to the settlement screen with mode 1 and request code 4478.
     * The list is first deduplicated by phone number.
     */
    private View.OnClickListener mYouOweClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Only the first entry per phone number is kept. For example, a friend with a private
            // entry of -20 and a non-private entry of 10 passes on only the one that comes first
            // in mFriendSettlements.
            ArrayList<Contact> distinctFriendSettlements = new ArrayList<Contact>();
            for (Contact contact : mFriendSettlements) {
                boolean found = false;
                for (Contact distinctContact : distinctFriendSettlements) {
                    if (TextUtils.equals(distinctContact.getPhoneNo(), contact.getPhoneNo())) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    distinctFriendSettlements.add(contact);
            }
            mActivity.startActivityForResult(FriendsSettlementActivity.launchIntent(mActivity, distinctFriendSettlements, 1), 4478);
        }
    };

    /**
     * Passes the same first-per-phone deduplicated list as the owe handler, but with mode 2.
     */
    private View.OnClickListener mYouGetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ArrayList<Contact> distinctFriendSettlements = new ArrayList<Contact>();
            for (Contact contact : mFriendSettlements) {
                boolean found = false;
                for (Contact distinctContact : distinctFriendSettlements) {
                    if (TextUtils.equals(distinctContact.getPhoneNo(), contact.getPhoneNo())) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    distinctFriendSettlements.add(contact);
            }

            mActivity.startActivityForResult(FriendsSettlementActivity.launchIntent(mActivity, distinctFriendSettlements, 2), 4478);
        }
    };


    /**
     * Pairs with the registration in the constructor. If it is not called, the receiver keeps a
     * reference to this layout and its views.
     */
    public void onDestroy() {
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
    }

    /**
     * Turns each group's member balances into per-friend amounts from the user's point of view.
     * When the user is the payer, the amount is negated (owed); when the user is the payee, it is
     * positive (to get). Balances not involving the user are skipped. As a side effect, this
     * replaces every group's mySettlements list.
     */
    public static ArrayList<Contact> setupAndGetFriendLevelSettlements(Context context, ArrayList<Group> groups) {
        ArrayList<Contact> friendSettlements = new ArrayList<Contact>();
        for (Group group : groups) {
            // Groups with null member balances are skipped and keep their existing mySettlements.
            if (group.getMemberBalances() != null) {
                group.mySettlements = new ArrayList<Contact>();
                for (WalnutMBalance mBalance : group.getMemberBalances()) {
                    // If Otp.getSelf() is null, no balance matches, so the result is empty and
                    // every mySettlements list stays empty.
                    if (Otp.getSelf() != null && Otp.getSelf().equals(mBalance.getMFrom())) {
                        boolean found = false;
                        for (Contact c : group.mySettlements) {
                            if (TextUtils.equals(c.getPhoneNo(), mBalance.getMTo().getMobileNumber())) {
                                // Each matching entry is updated, not just the first. For example,
                                // a 50 payment from the user to B, added to B's earlier -20, gives
                                // B -70 in this group.
                                c.amount += -mBalance.getAmount();
                                found = true;
                            }
                        }
                        if (!found)
                            group.mySettlements.add(Contact.newInstance(context, mBalance.getMTo(), -mBalance.getAmount()));
                        found = false;
                        for (Contact c : friendSettlements) {
                            // for private contacts whose balance can be -ve , and the upstream conact could be positive, so we need both in the list ,
                            // if the groups associated with them are of different types: private/non-private
                            if (TextUtils.equals(c.getPhoneNo(), mBalance.getMTo().getMobileNumber()) && (c.isPrivateGroup == group.isPrivateGroup())) {
                                c.amount += -mBalance.getAmount();
                                found = true;
                            }
                        }
                        if (!found)
                            friendSettlements.add(Contact.newInstance(context, mBalance.getMTo(), -mBalance.getAmount(), group.isPrivateGroup()));
                    } else if (Otp.getSelf() != null && Otp.getSelf().equals(mBalance.getMTo())) {
                        // The mirrored case: the payer becomes the contact and the amount keeps
                        // its sign. For example, C paying the user 30 gives C +30.
                        boolean found = false;
                        for (Contact c : group.mySettlements) {
                            if (TextUtils.equals(c.getPhoneNo(), mBalance.getMFrom().getMobileNumber())) {
                                c.amount += mBalance.getAmount();
                                found = true;
                            }
                        }
                        if (!found)
                            group.mySettlements.add(Contact.newInstance(context, mBalance.getMFrom(), mBalance.getAmount()));
                        found = false;
                        for (Contact c : friendSettlements) {
                            // for private contacts whose balance can be -ve , and the upstream conact could be positive, so we need both in the list ,
                            // if the groups associated with them are of different types: private/non-private
                            if (TextUtils.equals(c.getPhoneNo(), mBalance.getMFrom().getMobileNumber()) && (c.isPrivateGroup == group.isPrivateGroup())) {
                                c.amount += mBalance.getAmount();
                                found = true;
                            }
                        }
                        if (!found)
                            friendSettlements.add(Contact.newInstance(context, mBalance.getMFrom(), mBalance.getAmount(), group.isPrivateGroup()));
                    }
                }
            }
        }
        return friendSettlements;
    }

    /**
     * Refreshes the transactions counter text and the tab badge. The badge shows only while the
     * tab is hidden and there are unread payment transactions or the unread group time is later
     * than the read time. Otherwise it is cleared with -1.
     */
    private void setGroupUnreadInTab() {
        long unreadCount = sp.getLong("Pref-UnreadPaymentTransactionsCount", 0);
        Log.d(TAG, "unreadCount : " + unreadCount);
        if (unreadCount > 0) {
            mTxnCountTV.setText("Transactions(" + unreadCount + ")");
            mNewTxnBadge.setVisibility(View.VISIBLE);
        } else {
            mTxnCountTV.setText("Transactions");
            mNewTxnBadge.setVisibility(View.GONE);
        }
        // Both times default to 0, so with neither preference set, only the unread transaction
        // count can raise the badge.
        long unreadGroupTime = sp.getLong("Pref-UnreadGroupsTime", 0);
        long readGroupTime = sp.getLong("Pref-ReadGroupsTime", 0);
        Log.d(TAG, "unreadGroupTime " + unreadGroupTime + " readGroupTime" + readGroupTime + " isShowing " + isShowing);
        // For example, an unread time of 5000 and a read time of 4000 with the tab hidden set the
        // badge colour and count 0, then return before the clearing call below.
        if ((unreadGroupTime > readGroupTime) || (unreadCount > 0)) {
            if (!isShowing) {
                BottomBarTab tab = mActivity.mBottomBar.getTabWithId(R.id.bb_payments_layout);
                tab.setBadgeBackgroundColor(ContextCompat.getColor(mActivity, R.color.badge_background));
                tab.setBadgeCount(0, false);
                return;
            }
        }
        // Reached when nothing is unread, or when the tab is visible.
        BottomBarTab tab = mActivity.mBottomBar.getTabWithId(R.id.bb_payments_layout);
        tab.setBadgeCount(-1, false);


    }

    /**
     * Scrolls the page back to the top with animation. The scroll listener forwards the changing
     * offsets to the activity while the tab is visible.
     */
    @Override
    public void resetScrollview() {
        mNestedScrollView.smoothScrollTo(0, 0);
    }


    /**
     * Starts group creation directly when contacts permission is already granted. Otherwise it
     * requests the permission and keeps the returned listener in mPermissionResultListener.
     */
    public void onFabSelected() {
        if (ContactsPermissionModel.getInstance().hasContactsPermission(mActivity)) {

            Intent intent = new Intent(mActivity, SelectGroupMembersActivity.class);
            intent.setAction("CreateGroup");
            intent.putExtra("Origin", MainActivity.class.getSimpleName());
            mActivity.startActivityForResult(intent, 4454);


        } else {
            // Does not have permissions fetch contacts permission
            mPermissionResultListener = ContactsPermissionModel.getInstance().checkContactsPermission(mActivity, "Walnut needs access to your contacts to create a new group.", new PermissionModel.PermissionsGrantedListenerHelper() {
                @Override
                public void OnPermissionsGranted() {
                    // Calls this method again after the grant. The permission check now passes, so
                    // it goes straight to group creation.
                    onFabSelected();
                }

                @Override
                public void OnPermissionsDeniedForever() {
                    // The permission can no longer be requested, so a snackbar offers a Settings
                    // action instead.
                    Snackbar.make(mRootView,
                            "Contacts permission needed. Please enable it from Settings",
                            Snackbar.LENGTH_LONG)
                            .setAction("Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
                                    // The app details screen is tried first. If no activity
                                    // resolves it, general settings are opened, and if neither
                                    // resolves, nothing happens.
                                    if (mActivity.getPackageManager().resolveActivity(intent, 0) != null)
                                        mActivity.startActivity(intent);
                                    else {
                                        intent = new Intent(Settings.ACTION_SETTINGS);
                                        if (mActivity.getPackageManager().resolveActivity(intent, 0) != null)
                                            mActivity.startActivity(intent);
                                    }
                                }
                            }).show();

                }
            });
        }
    }

    /**
     * Continues the UPI flows started by the send and request buttons. Only codes 4547 and 4548
     * with RESULT_OK are handled, so a cancelled registration opens nothing. Unlike the buttons,
     * these launches add no intent flags.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
        switch (requestCode) {
            case 4547:
                if (resultCode == Activity.RESULT_OK) {
                    mActivity.startActivity(PickUPIInstrumentActivity.launchIntentForSendMoney(mActivity));
                }
                break;
            case 4548:
                if (resultCode == Activity.RESULT_OK) {
                    mActivity.startActivity(PickUPIInstrumentActivity.launchIntentForRequestMoney(mActivity));
                }
                break;
        }
    }

}
