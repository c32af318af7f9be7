/*
 * Runs the friends pane of the main screen's bottom bar, which shows the user's split groups and
 * two totals: what the user owes and what the user is owed. The first notifyDataSetChanged starts
 * a background FetchTask. It reads groups from the local database, sorts them, computes per-friend
 * balances and each group's latest message, then replaces mGroups and mFriendSettlements on the UI
 * thread. After that, local broadcasts about a single group patch the list in place and recompute
 * the totals. What is visible depends on "Pref-OwnerVerified" and "Pref-GroupsFetchStatus" in
 * shared preferences, and the tab badge compares a stored unread time with the read time written
 * by onShow and onHide. The receiver registered in the constructor stays registered until
 * onDestroy is called.
 */
package com.evdevio.walnut.app;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBalance;
import com.bumptech.glide.Glide;
import com.evdevio.walnut.app.adapters.GroupAdapter;
import com.evdevio.walnut.app.adapters.SettlementContactAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Promotion;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.views.Info;
import com.linearlistview.LinearListView;
import com.roughike.bottombar.BottomBarTab;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The host drives this pane through the BottomBarLayouts calls: it takes the three views, calls
 * onShow and onHide when the tab changes, and forwards data and promotion events.
 */
public class FriendsLayout implements MainActivity.BottomBarLayouts {
    private static final String TAG = FriendsLayout.class.getSimpleName();

    private MainActivity            mActivity;
    private SharedPreferences sp;
    /**
     * Non-null only while a load is running, so onNewDataAvailable can drop overlapping requests.
     */
    private FetchTask mFetchTask = null;
    /**
     * Text colours for the totals: the owe and get colours are used only when the matching total
     * is above zero, otherwise the default grey.
     */
    private int                     mYouOweColor;
    private int                     mYouGetColor;
    private int                     mDefaultColor;
    private NumberFormat nf;
    private View                     rootView;
    private View                     mFriendsLayoutToolbar;
    private View                     shadow;
    private NestedScrollView mNestedScrollView;
    private CardView mGroupContainerCV;
    private ProgressBar mFetchingGroupsPB;
    private Info                mUnverifiedUserInfo;
    private ImageView                mEmptyStateImage;
    private Info                mNoGroupInfo;
    /**
     * Net balance per friend across all groups: negative means the user owes that friend, positive
     * means the friend owes the user. A friend can appear twice, once for private groups and once
     * for the rest.
     */
    private ArrayList<Contact>           mFriendSettlements;
    /**
     * This same list object is handed to GroupAdapter below, and the code only changes it in place
     * (clear, addAll, add, remove) before a notify call.
     */
    public ArrayList<Group> mGroups;
    private LinearListView mGroupList;
    private GroupAdapter mGroupAdapter;
    private View                     mTopView;
    private CardView                 mYouGetCV;
    private CardView                 mYouOweCV;
    private TextView                 mYouOwe;
    private View                     mYouOweContainer;
    private TextView                 mYouGet;
    private View                     mYouGetContainer;
    private TextView                 mAddNewGroup;
    private LocalBroadcastManager    mLocalBroadcastManager;
    /**
     * Set once the first FetchTask has finished; the receiver uses it so the empty state is not
     * shown before local data has been loaded.
     */
    private boolean mGroupsFetched = false;
    private DBHelper mDBHelper;
    private CardView mPromotionContainer;
    private LinearLayout mPromotionView;
    /**
     * Stays -1 until the first load is requested; notifyDataSetChanged uses it to start that load
     * exactly once.
     */
    private int mDataFlag = -1;
    /**
     * While true, setGroupUnreadInTab removes the badge instead of showing it.
     */
    private boolean isShowing = false;

    /**
     * Inflates the pane, wires every listener, sets the first verified or unverified state, and
     * registers the broadcast receiver. The activity's content view must already contain
     * friends_toolbar, because the totals cards are looked up there.
     */
    public FriendsLayout(MainActivity activity, LayoutInflater inflater){
        Log.d(TAG, "---------- onCreate --------");
        mActivity = activity;
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mDBHelper = DBHelper.getInstance(mActivity);
        mYouOweColor = ContextCompat.getColor(activity, R.color.turkish_red);
        mYouGetColor = ContextCompat.getColor(activity, R.color.dark_electric_blue);
        mDefaultColor = ContextCompat.getColor(activity, R.color.dark_grey_two);
        rootView = inflater.inflate(R.layout.friends_layout, null);
        // Tagging the root view with this object lets code that only holds the view reach its
        // controller.
        rootView.setTag(this);

        shadow = rootView.findViewById(R.id.shadow);
        mNestedScrollView = (NestedScrollView)rootView.findViewById(R.id.scrollView);
        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The shadow fades in with scroll and reaches alpha 1.0 at 100 pixels; for
                // example, scrollY 40 gives 0.4.
                float alpha = ((float)scrollY) * 0.01f;
                AnimateShadowOnScroll(shadow, alpha);
            }
        });

        mGroupContainerCV = (CardView)rootView.findViewById(R.id.groups_container);
        mFetchingGroupsPB = (ProgressBar)rootView.findViewById(R.id.fetching_groups);
        mUnverifiedUserInfo = (Info)rootView.findViewById(R.id.number_verify_info);
        mEmptyStateImage = (ImageView)rootView.findViewById(R.id.no_group_img);
        mNoGroupInfo = (Info)rootView.findViewById(R.id.no_group_info);
        mNoGroupInfo.SetOnActionClickListener(new Info.OnActionClickListener(){
            @Override
            public void OnActionClick(View view) {
                Intent intent = new Intent(mActivity,SelectGroupMembersActivity.class);
                intent.setAction("CreateGroup");
                intent.putExtra("Origin", MainActivity.class.getSimpleName());
                mActivity.startActivityForResult(intent, 4454);
            }
        });
        mFriendSettlements = new ArrayList<>();
        mGroups = new ArrayList<>();
        mGroupList = (LinearListView)rootView.findViewById(R.id.group_linearlist);
        Boolean verified = sp.getBoolean("Pref-OwnerVerified", false);
        mUnverifiedUserInfo.SetOnActionClickListener(new Info.OnActionClickListener(){
            @Override
            public void OnActionClick(View v){
                Intent intent = OtpActivity.launchIntentForPhoneVerification(mActivity, "VerifyForSplit");
                mActivity.startActivityForResult(intent, 4481);
            }
        });
        // When unverified, the verify prompt replaces the group card, and the list is left empty
        // until a verified load fills it.
        if(!verified){
            mEmptyStateImage.setVisibility(View.VISIBLE);
            mUnverifiedUserInfo.setVisibility(View.VISIBLE);
            mGroupContainerCV.setVisibility(View.GONE);
            //dont set group data before verification
            mGroups.clear();
        }else{
            mEmptyStateImage.setVisibility(View.GONE);
            mUnverifiedUserInfo.setVisibility(View.GONE);
            mGroupList.setVisibility(View.VISIBLE);
            mGroupContainerCV.setVisibility(View.VISIBLE);
        }
        // The adapter is built over mGroups itself, so later in-place changes show up after a
        // notify call.
        mGroupAdapter = new GroupAdapter(activity, mGroups, mGroupList);
        mGroupList.setAdapter(mGroupAdapter);

        mGroupAdapter.setOnFriendClickListener(mFriendClickListener);
        mGroupList.setOnItemClickListener(mGroupClickListener);

        // Looked up on the activity rather than on rootView, because the owe and get cards belong
        // to the activity's toolbar area.
        mTopView = activity.findViewById(R.id.friends_toolbar);
        mYouGetCV = (CardView) mTopView.findViewById(R.id.you_get_card);
        mYouOweCV = (CardView) mTopView.findViewById(R.id.you_owe_card);
        mYouOwe = (TextView) mTopView.findViewById(R.id.you_owe);
        mYouOweContainer = mTopView.findViewById(R.id.you_owe_layout);
        mYouGet = (TextView) mTopView.findViewById(R.id.you_get);
        mYouGetContainer = mTopView.findViewById(R.id.you_get_layout);

        mYouOweContainer.setOnClickListener(mYouOweClickListener);
        mYouGetContainer.setOnClickListener(mYouGetClickListener);

        mAddNewGroup = (TextView)rootView.findViewById(R.id.add_new_group);
        mAddNewGroup.setOnClickListener(mAddGroupListener);

        // Both actions go to mWalnutReceiver; onDestroy must unregister it, or it keeps this pane
        // and the activity alive.
        mLocalBroadcastManager =  LocalBroadcastManager.getInstance(mActivity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_GROUP");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_GROUP_IN_PROGRESS");

        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);
    }

    public View getBottomView() {
        return rootView;
    }

    /**
     * Creates a new empty placeholder on every call and keeps the latest one. This must be called
     * before onShow or onHide, which change its visibility.
     */
    public View getToolbarView() {
        mFriendsLayoutToolbar = new View(mActivity);
        return mFriendsLayoutToolbar;
    }

    public View getTopView() {
        return mTopView;
    }

    /**
     * The accounts argument is ignored. A load starts on the activity's thread pool only when none
     * is running, so a call made during a load is dropped, not queued.
     */
    public void onNewDataAvailable(ArrayList<Account> accs){
        Log.d(TAG, "------onNewDataAvailable-------");
        if(mFetchTask == null) {
            mDataFlag = 0;
            mFetchTask = new FetchTask(mActivity);
            mFetchTask.executeOnExecutor(mActivity.getThreadPoolExecutor());
        }
    }

    /**
     * Re-applies the verification state to the visible views. Only the very first call also starts
     * a data load.
     */
    public void notifyDataSetChanged() {
        Log.d(TAG, "------notifyDataSetChanged------- mActivity : " + mActivity);
        Boolean verified = sp.getBoolean("Pref-OwnerVerified", false);
        if(!verified) {
            mEmptyStateImage.setVisibility(View.VISIBLE);
            mUnverifiedUserInfo.setVisibility(View.VISIBLE);
            mGroupList.setVisibility(View.GONE);
            mGroupContainerCV.setVisibility(View.GONE);
            mYouOwe.setTextColor(mDefaultColor);
            mYouGet.setTextColor(mDefaultColor);
            mYouOwe.setText(nf.format(0));
            mYouGet.setText(nf.format(0));
        }else{
            mUnverifiedUserInfo.setVisibility(View.GONE);
        }
        // first call loads the data
        if(mDataFlag == -1){
            // onNewDataAvailable sets the flag as well; either way it leaves -1, so later calls do
            // not reload.
            mDataFlag = 0;
            onNewDataAvailable(null);
        }
    }

    @Override
    public void onShow() {
        displayShadow(true);
        rootView.setVisibility(View.VISIBLE);
        mFriendsLayoutToolbar.setVisibility(View.VISIBLE);
        if(sp.getInt("Pref-GroupsFetchStatus", 0) == 3){
            PaymentService.startServiceToSyncGroups(mActivity, true);
        }else{
            ArrayList<String> groupUUIDs = new ArrayList<String>();
            for(Group group : mGroups){
                if(group.isGroupUnfetched()){
                    groupUUIDs.add(group.getUUID());
                }
            }
            if(groupUUIDs.size()>0){
                SplitApi.getGroupTransactions(mActivity, groupUUIDs, mDBHelper, mLocalBroadcastManager, null, true);
            }
        }
        // Must be set before setGroupUnreadInTab so that call removes the badge rather than
        // showing it.
        isShowing = true;
        // Milliseconds times 1000; setGroupUnreadInTab compares this with "Pref-UnreadGroupsTime",
        // so that value must be on the same scale.
        sp.edit().putLong("Pref-ReadGroupsTime", System.currentTimeMillis()*1000).apply();
        setGroupUnreadInTab();
    }

    @Override
    public void onHide() {
        rootView.setVisibility(View.GONE);
        mFriendsLayoutToolbar.setVisibility(View.GONE);
        displayShadow(false);
        isShowing = false;
        // Writing the read time again on hide means updates seen while the pane was open do not
        // raise the badge afterwards.
        sp.edit().putLong("Pref-ReadGroupsTime", System.currentTimeMillis()*1000).apply();
    }

    @Override
    public void resetScrollview() {
        // Scrolling back to the top also brings the shadow alpha back to zero through the scroll
        // listener.
        mNestedScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Rebuilds the promotion card from scratch on each call (old children are removed), filling it
     * from the promotion's popup data.
     */
    public void onShowPromotion(final Promotion promotion){
        mPromotionContainer = (CardView)rootView.findViewById(R.id.promotion);
        mPromotionContainer.removeAllViews();
        mPromotionContainer.setVisibility(View.VISIBLE);
        mPromotionView = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.promotion_layout, null);
        ((TextView)mPromotionView.findViewById(R.id.title)).setText(promotion.getPromotionPopup().getTitle());
        ((TextView)mPromotionView.findViewById(R.id.text)).setText(promotion.getPromotionPopup().getText());
        ((TextView)mPromotionView.findViewById(R.id.promotion_action)).setText(promotion.getPromotionPopup().getButtonText());
        Glide.with(mActivity).load(promotion.getPromotionPopup().getImageUrl()).into(((ImageView)mPromotionView.findViewById(R.id.avatar)));
        // The close button appears only for cancellable promotions; closing hides the card and
        // records the promotion UUID as cancelled in preferences.
        if(promotion.getPromotionPopup().isCancellable()) {
            mPromotionView.findViewById(R.id.close_promotion).setVisibility(View.VISIBLE);
            mPromotionView.findViewById(R.id.close_promotion).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPromotionContainer.setVisibility(View.GONE);
                    Promotion.addToCancelledPromotions(sp, promotion.getPromotionUUID());
                }
            });
        } else{
            mPromotionView.findViewById(R.id.close_promotion).setVisibility(View.GONE);
        }
        mPromotionView.findViewById(R.id.promotion_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users who still need phone verification go through OTP first (request 4486);
                // otherwise the GIF picker opens directly (request 4485).
                if(Otp.isVerificationRequired(mActivity)){
                    Intent intent = OtpActivity.launchIntentForPromotionPhoneVerification(mActivity, promotion.getPromotionUUID());
                    mActivity.startActivityForResult(intent, 4486);
                }else{
                    mActivity.startActivityForResult(SelectGifActivity.launchIntent(mActivity, promotion), 4485);
                }
            }
        });
        mPromotionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the card reuses the action button's listener, so both paths
                // stay the same.
                mPromotionView.findViewById(R.id.promotion_action).callOnClick();
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mPromotionContainer.addView(mPromotionView, params);
    }

    /**
     * Fetches the group's split transactions with the arguments "1" and true and uses element 0 as
     * the latest. Type 1 gives "<owner formatted name> split <amount>", types 2 and 5 use the
     * note, 3 describes a settlement, and 4 is "Group settled ". Any other type sets the message
     * to null, while an empty or null result leaves the old message in place.
     */
    private void setGroupLatestMessage(Group group){
        ArrayList<SplitTransaction> splitTxns = mDBHelper.getSplitTransactionsByGroupUUID(group.getUUID(), "1", true);
        if(splitTxns != null && !splitTxns.isEmpty()){
            SplitTransaction splitTxn = splitTxns.get(0);
            String message = null;
            if(1 == splitTxn.getType()){
                // For example, an owner whose formatted name is N and an amount of 250 gives "N
                // split " followed by 250 in nf's currency format.
                message = splitTxn.getOwner().getFormattedName() + " split " + nf.format(splitTxn.getAmount());
            }else if(2 == splitTxn.getType() || 5 == splitTxn.getType()){
                message = splitTxn.getNote();
            }else if(3 == splitTxn.getType()){
                // Settlement messages use the owner's raw name, or the phone number when the name
                // is null, instead of the formatted name used for type 1.
                String name;
                if(splitTxn.getOwner().name == null)
                    name = splitTxn.getOwner().number;
                else
                    name =splitTxn.getOwner().name;
                String settledWith;
                // The counterparty is the receiver's formatted name, else the transaction's pos
                // string, else the literal "Unknown".
                if(splitTxn.getReceiver() != null)
                    settledWith = splitTxn.getReceiver().getFormattedName();
                else if (splitTxn.getPos() != null)
                    settledWith = splitTxn.getPos();
                else
                    settledWith = "Unknown";
                message = name + " settled with " + settledWith;
            }else if(4 == splitTxn.getType()){
                message = "Group settled ";
            }
            group.setMessage(message);
        }
    }

    /**
     * Fills in messages for every group; a null or empty list is a no-op.
     */
    private void setGroupsLatestMessage(ArrayList<Group> groups){
        if(groups != null && !groups.isEmpty()){
            for(Group group : groups){
                setGroupLatestMessage(group);
            }
        }
    }


    /**
     * Skips setAlpha when the value has not changed, since scroll events arrive often.
     */
    private void AnimateShadowOnScroll(View view, float alpha) {
        if (view.getAlpha() != alpha)
            view.setAlpha(alpha);
    }

    /**
     * Showing fades the shadow to the alpha that matches the current scroll. Hiding fades it to 0
     * and sets it GONE only when that fade ends.
     */
    public void displayShadow(boolean display){
        if(display) {
            float alpha = ((float)mNestedScrollView.getScrollY()) * 0.01f;
            // Clearing the listener first stops an unfinished hide fade from setting the shadow
            // GONE after it has been shown again.
            shadow.animate().setListener(null);
            shadow.animate().alpha(alpha);
            shadow.setVisibility(View.VISIBLE);
        }else{
            shadow.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    shadow.setVisibility(View.GONE);
                    // The one-shot listener removes itself so later show animations do not hide
                    // the shadow.
                    shadow.animate().setListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            shadow.animate().alpha(0.0f);
        }
    }

    /**
     * Status 2 shows the fetching spinner, and 1 or 3 hide it while keeping its space (INVISIBLE).
     * Any other value, including the default 0, leaves the spinner as it is.
     */
    private void updateGroupFetchStatus(){
        switch (sp.getInt("Pref-GroupsFetchStatus", 0)){
            case 2 :
                mFetchingGroupsPB.setVisibility(View.VISIBLE);
                break;
            case 1 : case 3 :
                mFetchingGroupsPB.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Must be called when the host is destroyed to release the receiver registered in the
     * constructor.
     */
    public void onDestroy(){
        if(mLocalBroadcastManager != null){
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
    }

    /**
     * Loads groups and settlements off the main thread. doInBackground returns a two-element list,
     * [groups, friend settlements], that onPostExecute unpacks on the UI thread by index.
     */
    private class FetchTask extends AsyncTask<Void, Object, ArrayList> {
        private Context mContext;
        public FetchTask(Context context){
            mContext = context;
        }

        @Override
        protected ArrayList doInBackground(Void... params) {

            ArrayList<Group> groups = mDBHelper.getGroups();
            // Newest first by last sync time: the comparator returns 1 when the first is older.
            // For example, times 100, 300, 200 sort to 300, 200, 100.
            Collections.sort(groups, new Comparator<Group>() {
                public int compare(Group group1, Group group2) {
                    long val1 = group1.getLastSyncTime();
                    long val2 = group2.getLastSyncTime();
                    return (val1 == val2) ? 0 : (val1 < val2) ? 1 : -1;
                }
            });
            ArrayList<ArrayList> data = new ArrayList<>();
            data.add(groups);
            // Besides returning friend totals, this rebuilds each group's mySettlements as a side
            // effect.
            ArrayList<Contact> friendLevelSettlements = setupAndGetFriendLevelSettlements(mContext, groups);
            data.add(friendLevelSettlements);
            // Messages are set here on groups the UI cannot see yet, so no view reads them while
            // they are written.
            setGroupsLatestMessage(groups);
            return data;
        }

        @Override
        protected void onPostExecute(ArrayList data) {
            super.onPostExecute(data);

            // Cleared first, so a later onNewDataAvailable can start a fresh load whatever happens
            // below.
            mFetchTask = null;
            mGroupsFetched = true;
            Boolean verified = sp.getBoolean("Pref-OwnerVerified", false);
            // Unverified: the loaded data is thrown away and both totals show a formatted zero.
            if(!verified){
                mGroupList.setVisibility(View.GONE);
                mEmptyStateImage.setVisibility(View.VISIBLE);
                mUnverifiedUserInfo.setVisibility(View.VISIBLE);
                mGroupContainerCV.setVisibility(View.GONE);
                mYouOwe.setTextColor(mDefaultColor);
                mYouGet.setTextColor(mDefaultColor);
                mYouOwe.setText(nf.format(0));
                mYouGet.setText(nf.format(0));
            }else{
                mUnverifiedUserInfo.setVisibility(View.GONE);
                mGroupList.setVisibility(View.VISIBLE);
                mGroupContainerCV.setVisibility(View.VISIBLE);

                updateGroupFetchStatus();

                // Replaced in place, because the adapter holds this same list.
                mGroups.clear();
                if(data.get(0) != null && data.get(0) instanceof ArrayList) {
                    mGroups.addAll((ArrayList<Group>) data.get(0));
                    mGroupAdapter.notifyDataSetChanged();
                }
                setGroupUnreadInTab();

                // The empty state appears only when the fetch status is 1; with any other status
                // an empty list still shows the group card, for example while a fetch is running.
                if(mGroups.isEmpty() && sp.getInt("Pref-GroupsFetchStatus", 0) == 1) {
                    mEmptyStateImage.setVisibility(View.VISIBLE);
                    mNoGroupInfo.setVisibility(View.VISIBLE);
                    mGroupContainerCV.setVisibility(View.GONE);
                }else{
                    mEmptyStateImage.setVisibility(View.GONE);
                    mNoGroupInfo.setVisibility(View.GONE);
                    mGroupContainerCV.setVisibility(View.VISIBLE);
                }
                mFriendSettlements.clear();
                // Guards against a result without the settlements slot; in that case the totals
                // keep their previous text.
                if (data.size() >= 2) {
                    if (data.get(1) != null) {
                        mFriendSettlements.addAll((ArrayList<Contact>) data.get(1));
                        // Negative amounts add, sign-flipped, to youOwe, positive ones to youGet,
                        // and zeros are skipped. For example, -30, 50 and -20 give owe 50 and get
                        // 50.
                        double youOwe = 0;
                        double youGet = 0;
                        for (Contact contact : mFriendSettlements) {
                            if (contact.amount < 0) {
                                youOwe += -contact.amount;
                            } else if (contact.amount > 0) {
                                youGet += contact.amount;
                            }
                        }
                        mYouOwe.setTextColor(youOwe > 0 ? mYouOweColor : mDefaultColor);
                        mYouGet.setTextColor(youGet > 0 ? mYouGetColor : mDefaultColor);
                        mYouOwe.setText(nf.format(youOwe));
                        mYouGet.setText(nf.format(youGet));
                    }
                }
            }
        }
    }


    /**
     * Handles two actions. WALNUT_UPDATE_GROUP with a UUID reloads that one group and moves it
     * into place; without a UUID it only refreshes the spinner and empty state.
     * WALNUT_UPDATE_GROUP_IN_PROGRESS marks a matching group as fetching.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive" + intent + " " + intent.getExtras());

            if("walnut.app.WALNUT_UPDATE_GROUP".equals(intent.getAction())){
                String groupUUID = intent.getStringExtra("walnut.app.WALNUT_UPDATE_GROUP_UUID");
                if(groupUUID != null) {
                    Group selectedGroup = null;
                    int index = 0;
                    int selectedIndex = 0;
                    long oldGroupTime = intent.getLongExtra("GroupUpdateTime", -1);
                    // Clears the group's fetching flag. After the loop, index is the group's
                    // position, or mGroups.size() if it was not found.
                    for (Group group : mGroups) {
                        if (TextUtils.equals(group.getUUID(), groupUUID)) {
                            group.fetching = false;
                            selectedGroup = group;
                            mGroupAdapter.notifyItemChanged(index);
                            break;
                        }
                        index++;
                    }
                    // Kept for notifyItemRemoved in case the group no longer exists in the
                    // database.
                    int oldIndex = index;
                    if(selectedGroup != null)
                        mGroups.remove(selectedGroup);
                    // Settlements are rebuilt from all groups below rather than adjusted for just
                    // this one.
                    mFriendSettlements.clear();
                    Group updatedGroup = mDBHelper.getGroupByUUID(groupUUID);
                    if(updatedGroup != null) {
                        // Set from the stored sync time so the insert position below compares like
                        // with like.
                        updatedGroup.updatedTime = updatedGroup.getLastSyncTime();
                        // Counts the leading groups with a strictly newer updatedTime and stops at
                        // the first that is not newer. For example, times 500, 400, 100 with the
                        // group at 300 give index 2. Without a GroupUpdateTime extra (-1) the
                        // count stays 0 and the group goes to the top.
                        for (Group group : mGroups) {
                            if (group.updatedTime > updatedGroup.updatedTime && oldGroupTime != -1)
                                selectedIndex++;
                            else
                                break;
                        }
                        setGroupLatestMessage(updatedGroup);
                        mGroups.add(selectedIndex, updatedGroup);
                        // Recomputing over every group also rebuilds each group's mySettlements.
                        mFriendSettlements.addAll(setupAndGetFriendLevelSettlements(context, mGroups));
                        mGroupAdapter.notifyDataSetChanged();
                    }else {
                        // The group is gone from the database, so only its removal is reported to
                        // the adapter at its old position.
                        mFriendSettlements.addAll(setupAndGetFriendLevelSettlements(context, mGroups));
                        mGroupAdapter.notifyItemRemoved(oldIndex);
                    }
                    // Same totals rule as in FetchTask.onPostExecute: negatives go to owe,
                    // positives to get.
                    double youOwe = 0;
                    double youGet = 0;
                    for (Contact contact : mFriendSettlements) {
                        if (contact.amount < 0) {
                            youOwe += -contact.amount;
                        } else if (contact.amount > 0) {
                            youGet += contact.amount;
                        }
                    }
                    mYouOwe.setTextColor(youOwe > 0 ? mYouOweColor : mDefaultColor);
                    mYouGet.setTextColor(youGet > 0 ? mYouGetColor : mDefaultColor);
                    mYouOwe.setText(nf.format(youOwe));
                    mYouGet.setText(nf.format(youGet));
                    // This only clears the empty state when groups exist; it does not bring the
                    // empty state back if the list has just become empty.
                    if(!mGroups.isEmpty()) {
                        mEmptyStateImage.setVisibility(View.GONE);
                        mNoGroupInfo.setVisibility(View.GONE);
                        mGroupContainerCV.setVisibility(View.VISIBLE);
                    }

                    setGroupUnreadInTab();
                }else{
                    // A broadcast without a UUID reports a change in overall fetch status rather
                    // than in one group.
                    updateGroupFetchStatus();
                    Boolean verified = sp.getBoolean("Pref-OwnerVerified", false);
                    if(verified) {
                        // The empty state needs both a finished first load and a status of 1 or 3,
                        // so an empty list is not reported while a fetch is still running.
                        if (mGroups.isEmpty() && mGroupsFetched && (sp.getInt("Pref-GroupsFetchStatus", 0) == 1 || sp.getInt("Pref-GroupsFetchStatus", 0) == 3)) {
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
            }
            else if("walnut.app.WALNUT_UPDATE_GROUP_IN_PROGRESS".equals(intent.getAction())){
                // Marks the group as fetching only when its local updatedTime is older than the
                // broadcast's GroupUpdateTime, so groups already up to date do not show as
                // loading.
                int index = 0;
                String groupUUID = intent.getStringExtra("walnut.app.WALNUT_UPDATE_GROUP_UUID");
                long oldGroupTime = intent.getLongExtra("GroupUpdateTime", -1);
                updateGroupFetchStatus();
                if(groupUUID != null) {
                    for (Group group : mGroups) {
                        if (TextUtils.equals(group.getUUID(), groupUUID) && group.updatedTime < oldGroupTime) {
                            group.fetching = true;
                            mGroupAdapter.notifyItemChanged(index);
                            break;
                        }
                        index++;
                    }
                }
            }
        }
    };

    /**
     * For every group that has member balances, rebuilds group.mySettlements as per-friend nets
     * inside that group. It also adds to friend-level entries keyed by phone number plus the
     * group's private flag. Balances where the user is neither payer nor payee are skipped, and
     * groups with null balances keep their old mySettlements.
     */
    public static ArrayList<Contact> setupAndGetFriendLevelSettlements(Context context, ArrayList<Group> groups){
        ArrayList<Contact> friendLevelSettlements = new ArrayList<>();
        for(Group group : groups) {
            if(group.getMemberBalances() != null) {
                group.mySettlements = new ArrayList<>();
                for (WalnutMBalance balance : group.getMemberBalances()) {
                    boolean contactFound = false;
                    // When Otp.getSelf() is null, nothing is added, but mySettlements has already
                    // been reset to an empty list.
                    if(Otp.getSelf() != null) {
                        // The user as payer adds a negative amount, because they owe mTo. For
                        // example, the user paying 100 to F and F paying 40 to the user leaves F
                        // at -60 in that group.
                        if (Otp.getSelf().equals(balance.getMFrom())) {
                            for (Contact contact : group.mySettlements) {
                                if (TextUtils.equals(contact.getPhoneNo(), balance.getMTo().getMobileNumber())) {
                                    contact.amount = contact.amount + -balance.getAmount();
                                    contactFound = true;
                                }
                            }
                            if (!contactFound)
                                group.mySettlements.add(Contact.newInstance(context, balance.getMTo(), -balance.getAmount().doubleValue()));

                            contactFound = false;
                            for (Contact contact : friendLevelSettlements) {
                                if (TextUtils.equals(contact.getPhoneNo(), balance.getMTo().getMobileNumber())) {
                                    // Entries are merged only within the same private flag, so the
                                    // same phone number can hold one private total and one
                                    // non-private total.
                                    if (contact.isPrivateGroup == group.isPrivateGroup()) {
                                        contact.amount = contact.amount + -balance.getAmount();
                                        contactFound = true;
                                    }
                                }
                            }
                            if (!contactFound)
                                friendLevelSettlements.add(Contact.newInstance(context, balance.getMTo(), -balance.getAmount().doubleValue(), group.isPrivateGroup()));

                        } else if (Otp.getSelf().equals(balance.getMTo())) {
                            // The user as payee adds a positive amount, because mFrom owes them.
                            for (Contact contact : group.mySettlements) {
                                if (TextUtils.equals(contact.getPhoneNo(), balance.getMFrom().getMobileNumber())) {
                                    contact.amount = contact.amount + balance.getAmount();
                                    contactFound = true;
                                }
                            }
                            if (!contactFound)
                                group.mySettlements.add(Contact.newInstance(context, balance.getMFrom(), balance.getAmount().doubleValue()));

                            contactFound = false;
                            for (Contact contact : friendLevelSettlements) {
                                if (TextUtils.equals(contact.getPhoneNo(), balance.getMFrom().getMobileNumber())) {
                                    if (contact.isPrivateGroup == group.isPrivateGroup()) {
                                        contact.amount = contact.amount + balance.getAmount();
                                        contactFound = true;
                                    }
                                }
                            }
                            if (!contactFound)
                                friendLevelSettlements.add(Contact.newInstance(context, balance.getMFrom(), balance.getAmount().doubleValue(), group.isPrivateGroup()));
                        }
                    }
                }
            }
        }
        return friendLevelSettlements;
    }

    /**
     * Reads the Group from the row's tag holder and opens its detail screen by database id
     * (request 4477); rows whose holder has no group do nothing.
     */
    public LinearListView.OnItemClickListener mGroupClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {
            GroupAdapter.GroupHolder holder = (GroupAdapter.GroupHolder)view.getTag();
            Group group = holder.group;
            if(group != null) {
                Intent groupViewIntent = new Intent(mActivity, GroupViewActivity.class);
                groupViewIntent.putExtra("GroupID", group.get_id());
                mActivity.startActivityForResult(groupViewIntent, 4477);
            }
        }
    };

    /**
     * Opens the settlement screen for one tapped contact, with mode 3 and request code 4467.
     */
    private LinearListView.OnItemClickListener mFriendClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {
            SettlementContactAdapter.ContactHolder holder = (SettlementContactAdapter.ContactHolder)view.getTag();
            if(holder != null) {
                ArrayList<Contact> friend = new ArrayList<>();
                friend.add(holder.contact);
                Intent intent = FriendsSettlementActivity.launchIntent(mActivity, friend, 3);
                mActivity.startActivityForResult(intent, 4467);
            }
        }
    };

    /**
     * Shows an empty red badge (count 0) when the unread time is newer than the read time and the
     * pane is hidden; otherwise removes it. For example, unread 2000 and read 1500 while hidden
     * shows the badge.
     */
    private void setGroupUnreadInTab(){
        long unreadGroupTime = sp.getLong("Pref-UnreadGroupsTime", 0);
        long readGroupTime = sp.getLong("Pref-ReadGroupsTime", 0);
        Log.d(TAG, "unreadGroupTime "+ unreadGroupTime + " readGroupTime" + readGroupTime + " isShowing "+ isShowing);
        if(unreadGroupTime > readGroupTime && !isShowing){
            BottomBarTab friendsTab = mActivity.mBottomBar.getTabWithId(R.id.friends_pane);
            friendsTab.setBadgeBackgroundColor(ContextCompat.getColor(mActivity,R.color.red));
            friendsTab.setBadgeCount(0);
        }else {
            BottomBarTab friendsTab = mActivity.mBottomBar.getTabWithId(R.id.friends_pane);
            friendsTab.removeBadge();
        }

    }

    /**
     * Removes duplicates by phone number and keeps the first entry for each number, so a friend
     * listed for both private and non-private groups is passed once, with that first entry's
     * amount. It opens the settlement list in mode 1.
     */
    private View.OnClickListener mYouOweClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<Contact> uniqueFriends = new ArrayList<>();
            for(Contact friend : mFriendSettlements){
                boolean isFound = false;
                for(Contact existingFriend : uniqueFriends){
                    if(TextUtils.equals(existingFriend.getPhoneNo(), friend.getPhoneNo())) {
                        isFound = true;
                        break;
                    }
                }
                if(!isFound)
                    uniqueFriends.add(friend);
            }
            mActivity.startActivityForResult(FriendsSettlementActivity.launchIntent(mActivity, uniqueFriends, 1), 4478);
        }
    };

    /**
     * Same de-duplication as the owe listener, but it opens the settlement list in mode 2 with the
     * same request code 4478.
     */
    private View.OnClickListener mYouGetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<Contact> uniqueFriends = new ArrayList<>();
            for(Contact friend : mFriendSettlements){
                boolean isFound = false;
                for(Contact existingFriend : uniqueFriends){
                    if(TextUtils.equals(existingFriend.getPhoneNo(), friend.getPhoneNo())) {
                        isFound = true;
                        break;
                    }
                }
                if(!isFound)
                    uniqueFriends.add(friend);
            }
            mActivity.startActivityForResult(FriendsSettlementActivity.launchIntent(mActivity, uniqueFriends, 2), 4478);
        }
    };

    private View.OnClickListener mVerifyUserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.reverifyEmailAndUser();
        }
    };

    /**
     * Starts group creation with the same intent as the empty-state action, including the origin
     * extra and request 4454.
     */
    View.OnClickListener mAddGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mActivity,SelectGroupMembersActivity.class);
            intent.setAction("CreateGroup");
            intent.putExtra("Origin", MainActivity.class.getSimpleName());
            mActivity.startActivityForResult(intent, 4454);
        }
    };
}
