/*
 * Shows the message thread of one sender account and lets the user read, search, recategorize,
 * report, delete, copy and send SMS in it. onCreate resolves the account from the intent or saved
 * state, builds the toolbar and the adapter, then updateSmsList loads the messages on a background
 * thread and reverses them into mSmsList with a tip header as the last element. Long-press starts
 * a multi-selection that drives the action bar; recategorizing rewrites probabilities, stores a
 * regex rule for similar messages and offers undo. Actions that need this app to be the default
 * SMS app set a pending flag and are resumed in onActivityResult. Local broadcasts add newly
 * received messages and report send and delivery results for outgoing ones.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPReportedSMS;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPReportedSMSList;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMReportedSms;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.SmsRecyclerAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.ParseSms;
import com.evdevio.walnut.app.components.PhoneStatePermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.SenderMap;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SimUtil;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.PersonalSms;
import com.evdevio.walnut.app.prioritysms.components.PrioritySmsRegex;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.prioritysms.components.UserSmsRegex;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.util.DateTime;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class SmsSenderActivity extends AppCompatActivity implements View.OnCreateContextMenuListener {
    final static String TAG = SmsSenderActivity.class.getSimpleName();

    private LinearLayout mToolbarLL;
    LinearLayout mHeadingContainer;
    RecyclerView mList;
    private LinearLayout mSendContainer;
    private LinearLayout mSearchResultLL;
    private TextView mSearchResultTV;
    private ImageView mSearchResultScrollBackIV;
    private ImageView mSearchResultScrollForwardIV;
    EditText mSmsET;
    TextView mSmsRemainingCount;

    private FrameLayout mSimFL;
    private TextView mSimNumber;
    private ImageView mSimIcon;
    private ImageView mIcon, mSendBtn, mAddToContacts, mCall, mDropDown, mClearSearchIV, mCloseSearchIV;
    private TextView mTitle, mNumber, mMultiCnt;
    Account mAccount;
    /**
     * Pattern for the message being recategorized, filled by setRegex and then saved as a user
     * rule by updateUserSMSPreference; null when setRegex could not build one.
     */
    String mRegex;
    /**
     * SIM used for outgoing messages; stays null until setupSendContainer, the SIM chip or the
     * multi-SIM send path picks one, so other send paths may pass null to SmsUtil.sendSms.
     */
    SimUtil.SIM mSelectedSim;
    private int senderColor;
    private Drawable drawable;
    private Integer resId;
    private Snackbar mSnackbar;
    private Snackbar snackBar;

    PersonalSms sms;
    /**
     * Draft text from the "Body" extra; onCreate puts it into the compose box, which also fires
     * the compose watcher.
     */
    String smsBody;
    SmsRecyclerAdapter mSmsAdapter;
    /**
     * Backing list shared with mSmsAdapter. After each load it holds the queried messages in
     * reverse order with the tip header as the last element, so new messages are inserted at
     * size() - 1, just before the header, and size() > 1 means at least one real message.
     */
    ArrayList<ShortSms> mSmsList;

    DBHelper mDBHelper;
    SharedPreferences mSp;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Collects the subscriptions of list loads and message reports made by this screen.
     */
    CompositeDisposable mDisposable;

    private ImageView mMultiCancel, mMultiDelete, mMultiMarkAsPriority, mMultiMarkAsLowPriority, mMultiMarkAsSpam, mMultiCopyToClipboard,
            mPriorityDetails, mReportSMS;
    private EditText mSearchET;
    LinearLayout mSearchContainerLL;

    /**
     * Which change-bucket hint is on screen: -1 for none, otherwise 2, 1 or 0, the same codes used
     * for important, not important and spam elsewhere in this class.
     */
    private int mShowingTapTarget = -1;
    private View mChangeBucketTapTargetView;
    private String mChangeBucketTapTargetTitle, mChangeBucketTapTargetSubtitle;

    /**
     * mShowing is true between onStart and onStop and decides whether incoming messages are marked
     * read at once; mTapTargetClicked tells a hint's dismiss handler that the user tapped the
     * target rather than closing it.
     */
    private boolean mTapTargetClicked, mShowing;

    private InputMethodManager mInputMethodManager;

    /**
     * Handles to the progress dialogs opened by showProgressDialog and showDeleteThreadDialog,
     * kept so the running deletion can close them.
     */
    AlertDialog mDialog;
    AlertDialog mDialogDeleteThread;
    /**
     * Pending actions: each is set when the user picks an action before this app is the default
     * SMS app, and onActivityResult resumes or clears it once the system prompt returns.
     */
    private boolean mDeleteThread;
    private boolean mMarkAsDelete;
    private boolean mMarkAsPriority, mMarkAsLowPriority, mMarkAsSpam;

    /**
     * Probability of the first selected message before the latest recategorization, sent to the
     * server as the old value by reportPrioritySwitch.
     */
    private double oldPriority;
    /**
     * Copy of the messages changed by the latest recategorization; the undo action walks it and
     * the snackbar dismiss callback drops it.
     */
    private ArrayList<ShortSms> selectedSms;
    /**
     * Chooses the message query in updateSmsList: 2, 1 or any other value, with 1 as the default
     * when the extra is missing; recategorizing in views 0, 1 and 2 also removes the moved
     * messages from the list.
     */
    int mProbabilityType = 1;

    /**
     * Search state: mQuery is the trimmed search text or null, mIndex holds the mSmsList positions
     * of messages that contain it, and mCurrentPos is the position in mIndex shown in the "n/m"
     * counter, -1 when no match is selected.
     */
    private String mQuery = null;
    private int mCurrentPos = -1;
    ArrayList<Integer> mIndex = new ArrayList<>();

    /**
     * Set from the "OpenCompose" extra or a "Reply" action; setupSendContainer consumes it once by
     * focusing the compose box and opening the keyboard.
     */
    private boolean mOpenCompose = false;
    /**
     * True when the contact thumbnail is used as the icon; updateSmsList then skips the sender
     * image and name lookup.
     */
    private boolean isLocalImageAvailable = false;
    private Drawable fallBackDrawable = null;
    /**
     * The clear button only empties the query and keeps the search bar open; mCloseSearchContainer
     * below closes the bar as well.
     */
    private View.OnClickListener mCancelSearchContainer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetSearchContainer();
        }
    };
    private View.OnClickListener mCloseSearchContainer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeSearchContainer();
        }
    };
    /**
     * Live search: attached in setupSearchView and detached in closeSearchContainer, so it runs
     * only while the search bar is open.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String searchString = s.toString().trim();
            // Shows the clear button when text appears and hides it when the box empties; the
            // visibility checks stop the animation from replaying on each keystroke.
            if (searchString.length() > 0) {
                if (mClearSearchIV.getVisibility() == View.INVISIBLE) {
                    animateCancelSearchButton(true);
                }
            } else {
                if (mClearSearchIV.getVisibility() == View.VISIBLE) {
                    animateCancelSearchButton(false);
                }
            }
            // Whitespace-only input counts as empty, so "  " clears the query instead of searching
            // for spaces.
            if (searchString.length() > 0) {
                mQuery = searchString;
            } else if (!TextUtils.isEmpty(mQuery)) {
                mQuery = null;
            }
            // The match positions must be recomputed before the counter and scroll position are
            // set.
            getSearchResultCount();
            if (mIndex.size() > 0) {
                mSearchResultLL.setVisibility(View.VISIBLE);
                // Starts at the last match, the one nearest the bottom of the list. Example:
                // matches at positions 3, 7 and 12 give mCurrentPos 2, the text "3/3 result count"
                // and a scroll to 12.
                mCurrentPos = mIndex.size() - 1;
                String searchResultCount = (mCurrentPos + 1) + "/" + mIndex.size()
                        + " result count";
                mSearchResultTV.setText(searchResultCount);
                mList.scrollToPosition(mIndex.get(mCurrentPos));
            } else {
                // With no match the counter bar is hidden, which also keeps the back and forward
                // buttons, which index mIndex, out of reach.
                mSearchResultLL.setVisibility(View.GONE);
                mSearchResultTV.setText(null);
            }
            // The adapter receives the same query, which may be null, and every row is rebound.
            mSmsAdapter.setQuery(mQuery);
            mSmsAdapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Scales the clear button up when cancel is true and down otherwise. The button is made
     * visible when the animation starts, so the scale-up is seen, and hidden only when the
     * scale-down ends.
     */
    private void animateCancelSearchButton(final boolean cancel) {
        Animation clearSearchAnim = AnimationUtils.loadAnimation(this, cancel ? R.anim.scale_up : R.anim.scale_down);
        clearSearchAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mClearSearchIV.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!cancel) {
                    mClearSearchIV.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        clearSearchAnim.setDuration(250);
        // Starting an animation on a finishing activity is skipped; the listener then never runs,
        // so visibility is left unchanged.
        if (!isFinishing()) {
            mClearSearchIV.startAnimation(clearSearchAnim);
        }
    }
    /**
     * Opens the search bar over the heading. The watcher is added on each open and removed in
     * closeSearchContainer, so it is registered once per open session; the text is cleared before
     * attaching it so old text does not trigger a search.
     */
    private void setupSearchView() {
        mSearchET.setText(null);
        mSearchET.addTextChangedListener(mTextWatcher);
        mHeadingContainer.setVisibility(View.GONE);
        mSearchContainerLL.setVisibility(View.VISIBLE);
        // Focus and the keyboard are requested 300 ms later, after the search bar has become
        // visible.
        mSearchContainerLL.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchET.requestFocus();
                mInputMethodManager.showSoftInput(mSearchET, 0);
            }
        }, 300);
        mQuery = null;
        mSmsAdapter.setQuery(mQuery);
        mSmsAdapter.notifyDataSetChanged();
    }
    /**
     * Detaches the watcher first, so the setText(null) inside resetSearchContainer does not run a
     * search, then swaps the search bar back for the heading and hides the counter bar.
     */
    private void closeSearchContainer() {
        mSearchET.removeTextChangedListener(mTextWatcher);
        mSearchET.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
        mSearchContainerLL.setVisibility(View.GONE);
        mHeadingContainer.setVisibility(View.VISIBLE);
        resetSearchContainer();
        mSearchResultLL.setVisibility(View.GONE);
    }
    /**
     * Clears the query, matches and counter. When it is called from the clear button the watcher
     * is still attached, so setText(null) also runs onTextChanged, which hides the counter bar and
     * the clear button.
     */
    private void resetSearchContainer() {
        mQuery = null;
        mSearchET.setText(null);
        mIndex.clear();
        mCurrentPos = -1;
        mSmsAdapter.setQuery(mQuery);
        mSmsAdapter.notifyDataSetChanged();
        mSearchResultTV.setText(null);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        Log.d(TAG, " isShown " + (mSnackbar != null ? mSnackbar.isShown() : null));
        if (mMultiSelectMode) {
            mMultiSelectMode = false;
            for (ShortSms sms : mMultiSelectedSms) {
                sms.selected = false;
            }
            mMultiSelectedSms.clear();
            mMultiContainer.setVisibility(View.GONE);
            mHeadingContainer.setVisibility(View.VISIBLE);
            mSmsAdapter.notifyDataSetChanged();
            return;
        } else if (mSearchContainerLL.getVisibility() == View.VISIBLE) {
            closeSearchContainer();
        } else {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Rebuilds mIndex with the positions of all non-header messages whose body contains mQuery,
     * ignoring case. Example: the query "OTP" matches a body "your otp is ready". A null or blank
     * query leaves mIndex empty.
     */
    private void getSearchResultCount() {
        mIndex.clear();
        if (mQuery != null && !TextUtils.isEmpty(mQuery.trim())) {
            for (int i = 0; i < mSmsList.size(); i++) {
                ShortSms tempSms = mSmsList.get(i);
                if (!tempSms.isHeader) {
                    String body = tempSms.getBody();
                    String query = mQuery.toLowerCase();
                    if (body.toLowerCase().contains(query)) {
                        mIndex.add(i);
                    }
                }
            }
        }
    }

    /**
     * Overflow menu from the drop-down arrow: search opens the search bar, and delete thread
     * either confirms at once or first asks to become the default SMS app.
     */
    private View.OnClickListener mDropDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popupMenu = new PopupMenu(SmsSenderActivity.this, v);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_search: {
                            setupSearchView();
                            break;
                        }
                        case R.id.action_delete_thread: {
                            if (SmsUtil.isDefaultSmsApp(SmsSenderActivity.this)) {
                                showDeleteThreadDialog();
                            } else {
                                // The request is remembered in mDeleteThread; onActivityResult
                                // does not resume it, so the user has to pick delete again after
                                // accepting.
                                mDeleteThread = true;
                                SmsUtil.askToBeDefaultSmsApp(SmsSenderActivity.this);
                            }
                            break;
                        }
                        default:
                            return false;
                    }
                    return true;
                }
            });
            popupMenu.inflate(R.menu.menu_sms_sender);
            popupMenu.show();
        }
    };

    /**
     * Confirms deletion of the whole thread. On confirm it clears the pending flag, shows the
     * non-cancelable progress dialog and runs DeleteThreadTask for this account.
     */
    private void showDeleteThreadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SmsSenderActivity.this, R.style.AlertDialogTheme);
        builder.setTitle("Delete All?")
                .setMessage("This action cannot be undone")
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDeleteThread) {
                            mDeleteThread = false;
                        }
                        showProgressDialogDeleteThread();
                        new DeleteThreadTask(SmsSenderActivity.this, mAccount).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Reloads the list and re-evaluates the tip and send containers.
     */
    private void refreshView() {
        updateSmsList(true);
    }

    /**
     * Runs the database query and the read-marking on a new thread, then rebuilds mSmsList on the
     * main thread. showContainer false is used after undo, where only the list contents change.
     */
    private void updateSmsList(final boolean showContainer) {
        SmsSenderActivity activity = this;
        Observable<ArrayList<ShortSms>> observable = Observable.fromCallable(() -> {
            Log.d(TAG, "mProbabilityType " + mProbabilityType);
            // The adapter learns the current view type before the rows are rebound.
            mSmsAdapter.setProbability(mProbabilityType);
            boolean isDefaultSMS = SmsUtil.isDefaultSmsApp(SmsSenderActivity.this);
            ArrayList<ShortSms> smsList = null;
            // Each view type calls getAllMessagesOfAccountWithProbability with a different pair of
            // bounds: type 2 passes -1 and true flags, type 1 passes the spam threshold as the
            // first bound, and other types pass it as the second bound.
            if (mProbabilityType == 2) {
                smsList = mDBHelper
                        .getAllMessagesOfAccountWithProbability(mAccount, -1f, null, true,
                                true, isDefaultSMS);
            } else if (mProbabilityType == 1) {
                smsList = mDBHelper
                        .getAllMessagesOfAccountWithProbability(mAccount, ShortSms.getSpamThreshold
                                        (SmsSenderActivity.this), null, false, false,
                                isDefaultSMS);
            } else {
                smsList = mDBHelper
                        .getAllMessagesOfAccountWithProbability(mAccount, null, ShortSms.getSpamThreshold
                                        (SmsSenderActivity.this), false,
                                false, isDefaultSMS);
            }
            // Each unread message loaded here is marked read in the local database and in the
            // system SMS store when it has a URI, and the notification whose id equals the message
            // row id is cancelled.
            if (smsList != null) {
                for (ShortSms sms : smsList) {
                    if (sms.isUnread()) {
                        sms.setUnread(false);
                        cancelNotificationById((int) sms.get_id());
                        mDBHelper.markSmsAsRead(sms);
                        if (sms.getUri() != null) {
                            SmsUtil.markSmsAsRead(SmsSenderActivity.this, sms);
                        }
                    }
                }
            }
            return smsList;
        });
        mDisposable.add(observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(smsList -> {
                    // Unread counts changed during the load, so listeners are told before the list
                    // is shown.
                    WalnutApp.broadcastUnreadSmsUpdate(LocalBroadcastManager.getInstance(activity));
                    // The header is inserted at index 0 and the list is then reversed, which moves
                    // it to the end. Example: [H, a, b, c] becomes [c, b, a, H].
                    ShortSms tempSms = new ShortSms(null, null, null);
                    tempSms.isHeader = true;
                    smsList.add(0, tempSms);
                    Collections.reverse(smsList);
                    mSmsList.clear();
                    mSmsList.addAll(smsList);
                    mSmsAdapter.notifyDataSetChanged();
                    // A message id from the launch intent is looked up once; mSmsId is reset to -1
                    // on a match so later reloads do not search again, while pos keeps the index
                    // and later reloads scroll to that same index.
                    if (mSmsId != -1) {
                        for (int i = 0; i < mSmsList.size(); i++) {
                            ShortSms sms = smsList.get(i);
                            if (sms.get_id() != -1 && sms.get_id() == mSmsId) {
                                pos = i;
                                mSmsId = -1;
                                break;
                            }
                        }
                    }
                    if (pos != -1) {
                        // Posting the scroll waits until the RecyclerView has processed the data
                        // change.
                        mList.post(new Runnable() {
                            @Override
                            public void run() {
                                mList.scrollToPosition(pos);
                            }
                        });
                    } else {
                        // Without a target the list scrolls to its last index, the tip header.
                        mList.scrollToPosition(mSmsList.size() - 1);
                    }
                    if (showContainer) {
                        refreshContainers();
                        // size() - 2 is the last message before the trailing header. Its sender is
                        // parsed into a group, used to fetch a merchant image and to look up a
                        // saved sender name for the title.
                        if (!isLocalImageAvailable && mSmsList.size() > 1) {
                            String senderID = mSmsList.get(mSmsList.size() - 2).getNumber();
                            String group = ParseSms.ParseSender(senderID);
                            if (!TextUtils.isEmpty(group)) {
                                Util.getMerchantImageUrl(SmsSenderActivity.this, group);
                                SenderMap senderMap = mDBHelper.getSenderMapForSenderId(group.toLowerCase());
                                if (senderMap != null) {
                                    mTitle.setText(senderMap.getSenderName());
                                }
                            }
                        }
                    }
                }, Throwable::printStackTrace));
    }

    /**
     * The tips are refreshed only when at least one real message exists. The compose bar is
     * offered for personal threads or accounts named by a phone number, after both permission
     * checks pass; otherwise the send-disabled notice is shown.
     */
    private void refreshContainers() {
        if (mSmsList.size() > 1) {
            mTipHeaderViewCreator.refreshView();
        } else {
            mTipHeaderViewCreator.hideTapTip();
            mTipHeaderViewCreator.hideLongPressTip();
        }

        if ((mSmsList.size() > 1 && mSmsList.get(1).isPersonal())) {
            // Both checks request a missing permission as a side effect; when one is granted
            // later, setupSendContainer is called from the permission callbacks.
            if (hasSMSPermission() && hasPhoneStatePermission()) {
                setupSendContainer();
            }
        } else if (Util.isPhoneNo(mAccount.getName())) {
            if (hasSMSPermission() && hasPhoneStatePermission()) {
                setupSendContainer();
            }
        } else {
            mSendContainer.setVisibility(View.GONE);
            mTipHeaderViewCreator.showSendDisableContainer(true);
        }
    }

    /**
     * Shows the compose bar and prepares the SIM chip. It may run several times, from refreshes
     * and permission callbacks, so receiver registration is guarded by receiverRegistered.
     */
    private void setupSendContainer() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            // These local actions carry the "Id" and "resultCode" extras read by the two receivers
            // below.
            mLocalBroadcastManager.registerReceiver(mSmsSentReceiver, new IntentFilter("InboxSmsSentLocal"));
            mLocalBroadcastManager.registerReceiver(mSmsDeliveredReceiver, new IntentFilter("InboxSmsDeliveredLocal"));
        }
        mTipHeaderViewCreator.showSendDisableContainer(false);
        mSendContainer.setVisibility(View.VISIBLE);
        mSimFL.setVisibility(View.GONE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // On API 22+ multi-SIM phones with no SIM chosen, the default SMS subscription (known
            // from API 24) is tried first, then the first active subscription.
            if (mSelectedSim == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && SimUtil.doesSupportMultipleSIM(SmsSenderActivity.this)) {
                int subscriptionID = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? SmsManager.getDefaultSmsSubscriptionId() : -1;
                if (subscriptionID != -1) {
                    mSelectedSim = SimUtil.getSimInfoForSubscriptionId(SmsSenderActivity.this, subscriptionID);
                } else {
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(SmsSenderActivity.this);
                    List<SubscriptionInfo> subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptionInfo != null) {
                        if (subscriptionInfo.size() > 0) {
                            mSelectedSim = SimUtil.getSimInfoForSubscriptionId(SmsSenderActivity.this,
                                    subscriptionInfo.get(0).getSubscriptionId());
                        }
                    }
                }
                if (mSelectedSim != null && !TextUtils.isEmpty(mSelectedSim.mCarrierName)) {
                    String carrierName = mSelectedSim.mCarrierName.toLowerCase();
                    // getTelecomOperatorEasy returns -1 for an unknown carrier, which falls back
                    // to the grey SIM icon.
                    int resId = SimUtil.getTelecomOperatorEasy(carrierName);
                    if (resId == -1) {
                        resId = R.drawable.ic_sim_card_grey;
                    }
                    mSimIcon.setImageResource(resId);
                    // Slot ids start at 0, so the chip shows 1 for slot 0 and 2 for slot 1.
                    mSimNumber.setText("" + (mSelectedSim.mSlotId + 1));
                    mSimFL.setVisibility(View.VISIBLE);
                }
            } else if (mSelectedSim != null) {
                mSimFL.setVisibility(View.VISIBLE);
            }
        }
        Log.d(TAG, "mOpenCompose " + mOpenCompose);
        // The compose request is honoured once and then cleared, so later refreshes do not pop up
        // the keyboard again.
        if (mOpenCompose) {
            mSmsET.requestFocus();
            mInputMethodManager.showSoftInput(mSmsET, 0);
            mOpenCompose = false;
        }
    }

    /**
     * Listener returned by PhoneStatePermissionModel for the current phone-state request;
     * onRequestPermissionsResult passes every result to it.
     */
    private RequestPermissionResultListener mPhoneStatePermissionListener = null;

    /**
     * Handles the new-SMS update action: it loads the message by the "smsUUID" extra and, if it
     * belongs to this account, inserts it just before the trailing header and scrolls to the
     * bottom.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_NEW_SMS")) {
                final String smsUUID = intent.getStringExtra("smsUUID");
                Log.d(TAG, "uuid " + smsUUID);
                if (smsUUID != null) {
                    ShortSms sms = mDBHelper.getSmsByUUID(smsUUID);
                    Log.d(TAG, "sms " + sms);
                    if (sms != null) {
                        if (mAccount.get_id() == sms.getAccountId()) {
                            // For a list [c, b, a, H] the index is 3, so the new message lands
                            // before H; an empty list uses index 0.
                            int index = mSmsList.size() > 0 ? mSmsList.size() - 1 : 0;
                            mSmsList.add(index, sms);
                            mSmsAdapter.notifyDataSetChanged();
                            // While the screen is visible every unread message in the list is
                            // marked read and its notification cancelled; when hidden, onStart
                            // does this later.
                            if (mShowing) {
                                cancelNotificationById((int) sms.get_id());
                                for (ShortSms shortSms : mSmsList) {
                                    if (shortSms.isUnread()) {
                                        shortSms.setUnread(false);
                                        cancelNotificationById((int) shortSms.get_id());
                                        mDBHelper.markSmsAsRead(shortSms);
                                        if (shortSms.getUri() != null) {
                                            SmsUtil.markSmsAsRead(context, shortSms);
                                        }
                                    }
                                }
                            }
                            mList.scrollToPosition(mSmsList.size() - 1);
                        }
                    }
                }
            }
        }
    };

    /**
     * The tips header: tap tip, long-press tip and the send-disabled notice.
     */
    SmsRecyclerAdapter.HeaderViewCreator mTipHeaderViewCreator = new SmsSenderActivity$28(this);

    /**
     * Builds the launch intent; onCreate reads "uuid" with getAccountByUUID and "probabilityType"
     * as the view type, defaulting to 1.
     */
    public static Intent launchIntent(Context context, String uuid, int type) {
        Intent intent = new Intent(context, SmsSenderActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("probabilityType", type);
        return intent;
    }

    /**
     * Adds a draft body that onCreate places in the compose box.
     */
    public static Intent addBody(Intent intent, String body) {
        intent.putExtra("Body", body);
        return intent;
    }

    /**
     * Asks the screen to focus the compose box once the send bar is set up.
     */
    public static Intent openCompose(Intent intent) {
        intent.putExtra("OpenCompose", true);
        return intent;
    }

    /**
     * Row id of a message to scroll to, from the "Id" extra; -1 means none.
     */
    private long mSmsId;

    /**
     * Same as the three-argument form plus the "Id" extra used to scroll to one message after the
     * first load.
     */
    public static Intent launchIntent(Context context, String uuid, int type, long id) {
        Intent intent = new Intent(context, SmsSenderActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("probabilityType", type);
        intent.putExtra("Id", id);
        return intent;
    }

    /**
     * Reads the launch parameters, resolves the account, sets up header, icon and list, prompts
     * about the default SMS app, then starts the first load and registers the new-SMS receiver.
     * refreshView must come after the views and adapter are bound because its result handler uses
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_sender);
        String accountUUID;
        // Only the account uuid and view type survive recreation, through onSaveInstanceState; the
        // body, compose and message id extras are read on a fresh launch only.
        if (savedInstanceState == null) {
            accountUUID = getIntent().getStringExtra("uuid");
            mProbabilityType = getIntent().getIntExtra("probabilityType", 1);
            mOpenCompose = getIntent().getBooleanExtra("OpenCompose", false);
            smsBody = getIntent().getStringExtra("Body");
            mSmsId = getIntent().getLongExtra("Id", -1);
        } else {
            accountUUID = savedInstanceState.getString("uuid");
            mProbabilityType = savedInstanceState.getInt("probabilityType");
        }
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        mInputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mAccount = mDBHelper.getAccountByUUID(accountUUID, false);
        mDisposable = new CompositeDisposable();
        // For type 98 accounts the name is looked up in the contacts. A contact name that differs
        // from both the raw name and the stored display name is saved as the display pan and
        // persisted before being shown.
        if (mAccount.getType() == 98) {
            ContactInfo contactInfo = ContactInfo.getInstance(SmsSenderActivity.this, mAccount.getName());
            if (!TextUtils.equals(contactInfo.displayName, mAccount.getName()) &&
                    !TextUtils.equals(contactInfo.displayName, mAccount.getDisplayName())) {
                mAccount.setDisplayPan(contactInfo.displayName);
                mDBHelper.updateAccountDisplayNameAndPan(mAccount);
                mAccount.setDisplayName(contactInfo.displayName);
            } else {
                mAccount.setDisplayName(contactInfo.displayName);
            }
            // The first code point of the name seeds the color, so the same sender always gets the
            // same color; an empty name uses seed 0. Example: "+9198..." seeds with '+', code
            // point 43.
            int colorSeed = TextUtils.isEmpty(mAccount.getName()) ? 0 : mAccount.getName().codePointAt(0);
            senderColor = WalnutResourceFactory.getRandomColor(SmsSenderActivity.this, colorSeed);
            if (contactInfo.isThumbnailPresent) {
                drawable = contactInfo.thumbnail;
            }
        } else {
            int colorSeed = TextUtils.isEmpty(mAccount.getName()) ? 0 : mAccount.getName().codePointAt(0);
            senderColor = WalnutResourceFactory.getRandomColor(SmsSenderActivity.this, colorSeed);
            // Other accounts try a bank icon from the trimmed, upper-cased name; without one a
            // filled badge is drawn from the name at size 14, with " " for an empty name.
            resId = Util.getBankIconFromName(mAccount.getName().trim().toUpperCase(), mAccount.getType());
            if (resId == null) {
                drawable = CategoryInfo.getCustomCategoryFilledDrawableWithSize(SmsSenderActivity.this, senderColor,
                        !TextUtils.isEmpty(mAccount.getName()) ? mAccount.getName() : " ", 14);
            }
        }
        // A leading '+' is dropped before the phone-number test, so "+919876543210" is tested as
        // "919876543210".
        String pan = mAccount.getName();
        if (pan.startsWith("+")) {
            pan = pan.substring(1);
        }
        mSmsList = new ArrayList<>();
        // On API 21+ the status bar takes the sender color, which needs the translucent flag
        // cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(senderColor);
        }
        mToolbarLL = findViewById(R.id.smssender_toolbarll);
        mHeadingContainer = findViewById(R.id.heading_container);
        mAddToContacts = findViewById(R.id.addtocontacts);
        mTitle = findViewById(R.id.title);
        mTitle.setText(mAccount.getDisplayName());
        mNumber = findViewById(R.id.number);
        mCall = findViewById(R.id.call);
        mDropDown = findViewById(R.id.drop_down);
        mDropDown.setOnClickListener(mDropDownClickListener);
        // ACTION_DIAL only opens the dialer with the number filled in; resolveActivity guards
        // against devices without one. Spaces are removed from the number first.
        RxView.clicks(findViewById(R.id.call))
                .subscribe(v -> {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mAccount.getName().replace(" ", "")));
                    if (getPackageManager().resolveActivity(callIntent, 0) != null) {
                        startActivity(callIntent);
                    }
                });
        // Request 4530 brings the user back to onActivityResult, which reloads the contact name,
        // icon and action buttons.
        RxView.clicks(mAddToContacts)
                .subscribe(o -> {
                    Intent addContactsIntent = new Intent(Intent.ACTION_INSERT);
                    addContactsIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                    addContactsIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mAccount.getName());
                    startActivityForResult(addContactsIntent, 4530);
                });
        // A phone number already matched to a contact name shows only the call button; an unknown
        // number also offers add-to-contacts; other senders get neither. The number text stays
        // hidden in all three cases.
        if (Util.isPhoneNo(pan) && !TextUtils.equals(mAccount.getDisplayName(), mAccount.getName())) {
            mNumber.setVisibility(View.GONE);
            mCall.setVisibility(View.VISIBLE);
            mAddToContacts.setVisibility(View.GONE);
        } else if (Util.isPhoneNo(pan)) {
            mNumber.setVisibility(View.GONE);
            mCall.setVisibility(View.VISIBLE);
            mAddToContacts.setVisibility(View.VISIBLE);
        } else {
            mNumber.setVisibility(View.GONE);
            mCall.setVisibility(View.GONE);
            mAddToContacts.setVisibility(View.GONE);
        }
        mIcon = findViewById(R.id.icon);
        // Without a bank icon: a contact thumbnail is used if found, names over nine characters
        // that are not type 9 get the person badge, and the rest get the bank badge, all tinted
        // with the sender color.
        if (resId == null) {
            if (mAccount.getType() == 98) {
                if (drawable != null) {
                    mIcon.setImageDrawable(drawable);
                    isLocalImageAvailable = true;
                } else {
                    fallBackDrawable = WalnutResourceFactory
                            .getFilledDrawable(SmsSenderActivity.this, R.drawable.ic_person_white_24dp,
                                    senderColor);
                    mIcon.setImageDrawable(fallBackDrawable);
                }
            } else if (mAccount.getName().length() > 9 && mAccount.getType() != 9) {
                fallBackDrawable = WalnutResourceFactory
                        .getFilledDrawable(SmsSenderActivity.this, R.drawable.ic_person_white_24dp,
                                senderColor);
                mIcon.setImageDrawable(fallBackDrawable);
            } else {
                fallBackDrawable = WalnutResourceFactory
                        .getFilledDrawable(SmsSenderActivity.this, R.drawable.ic_account_balance_nickel_24dp, senderColor);
                mIcon.setImageDrawable(fallBackDrawable);
            }
        } else {
            // With a bank icon the title shows the trimmed raw name instead of the display name.
            mIcon.setImageResource(resId);
            mTitle.setText(mAccount.getName().trim());
        }
        mToolbarLL.setBackgroundColor(senderColor);
        mList = findViewById(R.id.list);
        // One snackbar is created up front and reused by reportMessage for its progress and result
        // text.
        snackBar = Snackbar.make(mList, R.string.sms_report_success, Snackbar.LENGTH_LONG);
        mSmsAdapter = new SmsRecyclerAdapter(SmsSenderActivity.this, mSmsList,
                resId, drawable, senderColor, ContextCompat.getColor(SmsSenderActivity.this, R.color.white),
                mItemClickListener);
        mList.setAdapter(mSmsAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest rows and the trailing header at the bottom, near
        // the compose bar.
        llm.setStackFromEnd(true);
        llm.setAutoMeasureEnabled(true);
        mList.setLayoutManager(llm);
        mSmsAdapter.setHeaderView(mTipHeaderViewCreator.getView(mList));
        mSmsAdapter.setOnLongClickListener(mItemLongClickListener);
        mSmsAdapter.setOnSelectedLongClickListener(mSelectedItemLongClickListener);
        mSendContainer = findViewById(R.id.sendcontainer);
        mSmsET = findViewById(R.id.smsBody);
        mSmsRemainingCount = findViewById(R.id.smsRemainingTextCount);
        mSendBtn = findViewById(R.id.sendBtn);
        mSendBtn.setOnClickListener(mSendSms);
        mSimFL = findViewById(R.id.siminfoll);
        mSimNumber = findViewById(R.id.siminfo);
        mSimIcon = findViewById(R.id.operatorIcon);
        mSimFL.setOnClickListener(mSimIconClickListener);
        mSmsET.addTextChangedListener(mSmsBodyTextWatcher);
        // The compose watcher is attached just above, so the draft immediately sets the send
        // button tint and the counter.
        mSmsET.setText(smsBody);
        mSearchResultLL = findViewById(R.id.search_result_info_ll);
        mSearchResultTV = findViewById(R.id.search_result_tv);
        mSearchResultScrollBackIV = findViewById(R.id.search_result_back_iv);
        // Steps to the previous match and wraps from the first to the last. Example: with 3
        // matches and mCurrentPos 0 it moves to 2 and shows "3/3 result count".
        mSearchResultScrollBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentPos >= 1 && mCurrentPos < mIndex.size()) {
                    mCurrentPos--;
                } else {
                    mCurrentPos = mIndex.size() - 1;
                }
                String searchResultCount = (mCurrentPos + 1) + "/" + mIndex.size()
                        + " result count";
                mSearchResultTV.setText(searchResultCount);
                mList.scrollToPosition(mIndex.get(mCurrentPos));
            }
        });
        mSearchResultScrollForwardIV = findViewById(R.id.search_result_forward_iv);
        // Steps to the next match and wraps from the last back to the first. Example: with 3
        // matches and mCurrentPos 2 it moves to 0 and shows "1/3 result count".
        mSearchResultScrollForwardIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentPos >= 0 && mCurrentPos < (mIndex.size() - 1)) {
                    mCurrentPos++;
                } else {
                    mCurrentPos = 0;
                }
                String searchResultCount = (mCurrentPos + 1) + "/" + mIndex.size()
                        + " result count";
                mSearchResultTV.setText(searchResultCount);
                mList.scrollToPosition(mIndex.get(mCurrentPos));
            }
        });
        mSearchContainerLL = findViewById(R.id.search_container_rl);
        mCloseSearchIV = findViewById(R.id.closesearch);
        mCloseSearchIV.setOnClickListener(mCloseSearchContainer);
        mClearSearchIV = findViewById(R.id.clearsearch);
        mClearSearchIV.setOnClickListener(mCancelSearchContainer);
        mSearchET = findViewById(R.id.search_et);
        // When this app is not the default SMS app, the system prompt is shown the first time and
        // later only a snackbar offers it. As the default app, a "Reply" action opens the compose
        // box.
        if (!SmsUtil.isDefaultSmsApp(this)) {
            if (!SmsUtil.isDefaultSmsAppDialogShown(SmsSenderActivity.this)) {
                SmsUtil.askToBeDefaultSmsApp(SmsSenderActivity.this);
            } else {
                Snackbar.make(mList, "Make Walnut as default SMS App for better experience", Snackbar.LENGTH_LONG)
                        .setAction("Yes", view -> SmsUtil.askToBeDefaultSmsApp(SmsSenderActivity.this)).show();
            }
        } else {
            Log.e(TAG, "getIntent " + getIntent());
            if (getIntent() != null) {
                String action = getIntent().getAction();
                Log.e(TAG, "action " + action);
                if (TextUtils.equals(action, "Reply")) {
                    mOpenCompose = true;
                }
            }
        }

        refreshView();
        // Cancels the notification named by the "NotificationId" extra, if any.
        cancelNotification();

        RxView.clicks(findViewById(R.id.back_bt))
                .subscribe(o -> onBackPressed());

        // Registered for the whole lifetime of the activity and unregistered in onDestroy.
        IntentFilter wFilter = new IntentFilter();
        wFilter.addAction("walnut.app.WALNUT_UPDATE_NEW_SMS");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, wFilter);


        // The result is set once to RESULT_OK so the caller receives it whichever way the screen
        // is closed.
        setResult(Activity.RESULT_OK);

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * True while the sent and delivered receivers are registered; it guards against registering
     * them twice.
     */
    private boolean receiverRegistered;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("uuid", mAccount.getUuid());
        outState.putInt("probabilityType", mProbabilityType);
    }

    /**
     * Non-cancelable "Deleting" dialog with a tinted spinner, kept in mDialog so the deletion can
     * close it.
     */
    final void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SmsSenderActivity.this, R.style.AlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View progressDialogView = inflater.inflate(R.layout.dialog_delete_progress, null);
        ProgressBar progress = progressDialogView.findViewById(R.id.selectprogress);
        TextView titleTV = progressDialogView.findViewById(R.id.dialogtitle);
        titleTV.setText("Deleting");
        progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(SmsSenderActivity.this, R.color.status_bar_dark), PorterDuff.Mode.SRC_ATOP);
        builder.setView(progressDialogView);
        builder.setCancelable(false);
        mDialog = builder.show();
    }

    /**
     * Confirms deletion of the selected messages. It clears the pending delete flag, uses a plural
     * title (3 selected gives "Delete 3 messages?"), and releases mOptionsActionInProgress
     * whenever the dialog closes, whichever button is used.
     */
    private void showDeleteSeletedSMSDialog() {
        if (mMultiSelectedSms == null) {
            return;
        }
        mMarkAsDelete = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(SmsSenderActivity.this, R.style.AlertDialogTheme);
        String title = mMultiSelectedSms.size() > 1 ? "Delete " + mMultiSelectedSms.size() + " messages?" : "Delete this message?";
        builder.setTitle(title)
                .setMessage("This action cannot be undone")
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DeleteSMSTask task = new DeleteSMSTask(SmsSenderActivity.this);
                        task.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> mOptionsActionInProgress = false);
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * A tap closes an open search bar and, in multi-select mode only, toggles the tapped message.
     * The view tag is the sent or received view holder, which carries the message; other tags
     * leave sms null and only rebind.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSearchContainerLL.getVisibility() == View.VISIBLE) {
                closeSearchContainer();
            }
            ShortSms sms = null;
            if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.SmsSentViewHolder) {
                sms = ((SmsRecyclerAdapter.SmsSentViewHolder) v.getTag()).sms;
            } else if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.SmsReceivedViewHolder) {
                sms = ((SmsRecyclerAdapter.SmsReceivedViewHolder) v.getTag()).sms;
            }
            if (mMultiSelectMode) {
                if (sms != null) {
                    sms.selected = !sms.selected;
                    if (sms.selected) {
                        mMultiSelectedSms.add(sms);
                    } else {
                        mMultiSelectedSms.remove(sms);
                        // Deselecting the last message leaves multi-select mode and nulls the
                        // list; setupMultiSelectActions then hides the action bar.
                        if (mMultiSelectedSms.size() == 0) {
                            mMultiSelectedSms = null;
                            mMultiSelectMode = false;
                        }
                    }
                }
                mSmsAdapter.notifyDataSetChanged();
                setupMultiSelectActions();
            }
        }
    };
    boolean mMultiSelectMode = false;
    ArrayList<ShortSms> mMultiSelectedSms = null;
    LinearLayout mMultiContainer;

    /**
     * A long-press selects or deselects a message and starts multi-select mode if needed; it
     * always consumes the event.
     */
    private View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mSearchContainerLL.getVisibility() == View.VISIBLE) {
                closeSearchContainer();
            }
            // The long-press tip is hidden and turned off for good after the first use.
            if (mSp.getBoolean("Pref-ShowSMSLongPressTip", true)) {
                mTipHeaderViewCreator.hideLongPressTip();
                mSp.edit().putBoolean("Pref-ShowSMSLongPressTip", false).apply();
            }
            ShortSms sms = null;
            if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.SmsSentViewHolder) {
                sms = ((SmsRecyclerAdapter.SmsSentViewHolder) v.getTag()).sms;
            } else if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.SmsReceivedViewHolder) {
                sms = ((SmsRecyclerAdapter.SmsReceivedViewHolder) v.getTag()).sms;
            }
            if (!mMultiSelectMode) {
                mMultiSelectMode = true;
                mMultiSelectedSms = new ArrayList<>();
            }
            if (sms != null) {
                sms.selected = !sms.selected;
                if (sms.selected) {
                    mMultiSelectedSms.add(sms);
                } else {
                    mMultiSelectedSms.remove(sms);
                    if (mMultiSelectedSms.size() == 0) {
                        mMultiSelectedSms = null;
                        mMultiSelectMode = false;
                    }
                }
            }
            mSmsAdapter.notifyDataSetChanged();
            setupMultiSelectActions();
            // With exactly one message selected, a hint for the matching recategorize button may
            // be shown.
            if (mMultiSelectMode && mMultiSelectedSms != null && mMultiSelectedSms.size() == 1) {
                showChangeBucketTapTarget(mMultiSelectedSms.get(0));
            }
            return true;
        }
    };

    /**
     * Long-press on an already selected row: it toggles like a tap in multi-select mode and does
     * nothing outside it.
     */
    private View.OnLongClickListener mSelectedItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mSearchContainerLL.getVisibility() == View.VISIBLE) {
                closeSearchContainer();
            }
            ShortSms sms = null;
            if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.SmsSentViewHolder) {
                sms = ((SmsRecyclerAdapter.SmsSentViewHolder) v.getTag()).sms;
            } else if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.SmsReceivedViewHolder) {
                sms = ((SmsRecyclerAdapter.SmsReceivedViewHolder) v.getTag()).sms;
            }
            if (mMultiSelectMode) {
                if (sms != null) {
                    sms.selected = !sms.selected;
                    if (sms.selected) {
                        mMultiSelectedSms.add(sms);
                    } else {
                        mMultiSelectedSms.remove(sms);
                        if (mMultiSelectedSms.size() == 0) {
                            mMultiSelectedSms = null;
                            mMultiSelectMode = false;
                        }
                    }
                }
                mSmsAdapter.notifyDataSetChanged();
                setupMultiSelectActions();
            }
            return true;
        }
    };

    /**
     * Shows or hides the action bar for the current selection. Views and click handlers are bound
     * only on the first call, when mMultiContainer is still null; later calls only update
     * visibility and the counter.
     */
    final void setupMultiSelectActions() {
        if (mMultiContainer == null) {
            mMultiContainer = findViewById(R.id.selectcontainer);
            mMultiCancel = findViewById(R.id.multicancel);
            mMultiCnt = findViewById(R.id.multicnt);
            mMultiDelete = findViewById(R.id.multidelete);
            mMultiMarkAsPriority = findViewById(R.id.multimarkaspriority);
            mMultiMarkAsLowPriority = findViewById(R.id.multimarkaslowpriority);
            mMultiMarkAsSpam = findViewById(R.id.multimarkasspam);
            mMultiCopyToClipboard = findViewById(R.id.multicopy);
            mPriorityDetails = findViewById(R.id.prioritydetails);
            mReportSMS = findViewById(R.id.report_sms);
            // Each handler first checks mOptionsActionInProgress, so repeated clicks are ignored
            // while a dialog, prompt or report is pending; every path clears it again when done.
            RxView.clicks(mReportSMS)
                    .subscribe(o -> {
                        if (mOptionsActionInProgress) {
                            return;
                        }
                        mOptionsActionInProgress = true;
                        reportMessage(mMultiSelectedSms.get(0));
                    });

            // Cancel deselects all messages and returns to the heading without touching the data.
            RxView.clicks(mMultiCancel)
                    .subscribe(o -> {
                        if (mOptionsActionInProgress) {
                            return;
                        }
                        mOptionsActionInProgress = true;
                        mMultiSelectMode = false;
                        for (ShortSms sms : mMultiSelectedSms) {
                            sms.selected = false;
                        }
                        mMultiSelectedSms.clear();
                        mMultiContainer.setVisibility(View.GONE);
                        mHeadingContainer.setVisibility(View.VISIBLE);
                        mSmsAdapter.notifyDataSetChanged();
                        mOptionsActionInProgress = false;
                    });
            // Deleting needs the default SMS app: otherwise it asks for it and leaves
            // mMarkAsDelete for onActivityResult to resume.
            RxView.clicks(mMultiDelete)
                    .subscribe(o -> {
                        if (mOptionsActionInProgress) {
                            return;
                        }
                        mOptionsActionInProgress = true;
                        if (!SmsUtil.isDefaultSmsApp(SmsSenderActivity.this)) {
                            SmsUtil.askToBeDefaultSmsApp(SmsSenderActivity.this);
                            mMarkAsDelete = true;
                        } else {
                            showDeleteSeletedSMSDialog();
                        }
                    });
            // A single selection first looks for similar messages with type 2; several selected
            // messages are marked at once with a regex built from the first of them.
            RxView.clicks(mMultiMarkAsPriority)
                    .subscribe(o -> {
                        if (mOptionsActionInProgress) {
                            return;
                        }
                        mOptionsActionInProgress = true;
                        if (!SmsUtil.isDefaultSmsApp(SmsSenderActivity.this)) {
                            SmsUtil.askToBeDefaultSmsApp(SmsSenderActivity.this);
                            mMarkAsPriority = true;
                        } else {
                            if (mMultiSelectedSms.size() == 1) {
                                checkSimilarSmsAndShowDialog(2, mMultiSelectedSms.get(0));
                            } else {
                                setRegex();
                                markAsPriority();
                                mOptionsActionInProgress = false;
                            }
                        }
                    });
            // Same flow as mark as important, with type 1.
            RxView.clicks(mMultiMarkAsLowPriority)
                    .subscribe(o -> {
                        if (mOptionsActionInProgress) {
                            return;
                        }
                        mOptionsActionInProgress = true;
                        if (!SmsUtil.isDefaultSmsApp(SmsSenderActivity.this)) {
                            SmsUtil.askToBeDefaultSmsApp(SmsSenderActivity.this);
                            mMarkAsLowPriority = true;
                        } else {
                            if (mMultiSelectedSms.size() == 1) {
                                checkSimilarSmsAndShowDialog(1, mMultiSelectedSms.get(0));
                            } else {
                                setRegex();
                                markAsLowPriority();
                                mOptionsActionInProgress = false;
                            }
                        }
                    });
            // Same flow as mark as important, with type 0.
            RxView.clicks(mMultiMarkAsSpam)
                    .subscribe(o -> {
                        if (mOptionsActionInProgress) {
                            return;
                        }
                        mOptionsActionInProgress = true;
                        if (!SmsUtil.isDefaultSmsApp(SmsSenderActivity.this)) {
                            SmsUtil.askToBeDefaultSmsApp(SmsSenderActivity.this);
                            mMarkAsSpam = true;
                        } else {
                            if (mMultiSelectedSms.size() == 1) {
                                checkSimilarSmsAndShowDialog(0, mMultiSelectedSms.get(0));
                            } else {
                                setRegex();
                                markAsSpam();
                                mOptionsActionInProgress = false;
                            }
                        }
                    });
            // Copies the selection as "[number] body" lines and leaves multi-select mode.
            RxView.clicks(mMultiCopyToClipboard)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            if (mOptionsActionInProgress) {
                                return;
                            }
                            mOptionsActionInProgress = true;
                            mMultiSelectMode = false;
                            StringBuilder s = new StringBuilder();
                            // first starts false and turns true after the first message, so a
                            // newline goes before every entry except the first. Example: two
                            // messages give "[A] x\n[B] y".
                            boolean first = false;
                            for (ShortSms sms : mMultiSelectedSms) {
                                if (first) {
                                    s.append("\n");
                                }
                                // Outgoing messages are labelled with the user's own number when
                                // Otp.getSelf() provides one, else with the message number.
                                if (sms.isOutgoing() && Otp.getSelf() != null) {
                                    s.append("[").append(Otp.getSelf().number)
                                            .append("] ").append(sms.getBody());
                                } else {
                                    s.append("[").append(sms.getNumber())
                                            .append("] ").append(sms.getBody());
                                }
                                sms.selected = false;
                                first = true;
                            }
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("SMS", s.toString());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(SmsSenderActivity.this, "SMS copied to clipboard", Toast.LENGTH_LONG).show();
                            mMultiSelectedSms.clear();
                            mMultiContainer.setVisibility(View.GONE);
                            mHeadingContainer.setVisibility(View.VISIBLE);
                            mSmsAdapter.notifyDataSetChanged();
                            mOptionsActionInProgress = false;
                        }
                    });
            mPriorityDetails.setVisibility(View.GONE);
        }
        // A null or empty selection hides the bar and shows the heading again.
        if (mMultiSelectedSms == null || mMultiSelectedSms.size() <= 0) {
            mMultiContainer.setVisibility(View.GONE);
            mHeadingContainer.setVisibility(View.VISIBLE);
        } else {
            boolean hasReceivedSms = false;
            mMultiContainer.setVisibility(View.VISIBLE);
            mHeadingContainer.setVisibility(View.GONE);
            mMultiCnt.setText("(" + mMultiSelectedSms.size() + ")");
            mMultiMarkAsPriority.setVisibility(View.GONE);
            mMultiMarkAsLowPriority.setVisibility(View.GONE);
            mMultiMarkAsSpam.setVisibility(View.GONE);
            // The recategorize buttons shown are the union over the selection of the buckets each
            // message can move to. At or above the priority threshold: not important and spam; at
            // or above the spam threshold: important and spam; below it: important and not
            // important.
            for (ShortSms sms : mMultiSelectedSms) {
                if (sms.isPersonal() || sms.isOutgoing()) {
                    hasReceivedSms = true;
                    continue;
                }
                if (sms.getProbability() >= ShortSms.getPriorityThreshold(this)) {
                    mMultiMarkAsLowPriority.setVisibility(View.VISIBLE);
                    mMultiMarkAsSpam.setVisibility(View.VISIBLE);
                } else if (sms.getProbability() >= ShortSms.getSpamThreshold(this)) {
                    mMultiMarkAsPriority.setVisibility(View.VISIBLE);
                    mMultiMarkAsSpam.setVisibility(View.VISIBLE);
                } else {
                    mMultiMarkAsPriority.setVisibility(View.VISIBLE);
                    mMultiMarkAsLowPriority.setVisibility(View.VISIBLE);
                }
            }
            // Any personal or outgoing message in the selection hides all three recategorize
            // buttons.
            if (hasReceivedSms) {
                mMultiMarkAsPriority.setVisibility(View.GONE);
                mMultiMarkAsLowPriority.setVisibility(View.GONE);
                mMultiMarkAsSpam.setVisibility(View.GONE);
            }
            // Report is offered only for exactly one unparsed message whose flag has none of the
            // bits 1, 0x80 and 0x20; reportMessage sets bit 1 after a successful report, so a
            // message cannot be reported twice.
            if (mMultiSelectedSms.size() != 1 || mMultiSelectedSms.get(0).isParsed() ||
                    (mMultiSelectedSms.get(0).getSmsFlag() & 1) != 0 ||
                    (mMultiSelectedSms.get(0).getSmsFlag() & 0x80) != 0 ||
                    (mMultiSelectedSms.get(0).getSmsFlag() & 0x20) != 0) {
                mReportSMS.setVisibility(View.GONE);
            } else {
                mReportSMS.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills mRegex from the first selected message. The caller must have a non-empty
     * mMultiSelectedSms.
     */
    private void setRegex() {
        mRegex = null;
        // Strip the known type-2 patterns from the body and build a regex from the first seven
        // remaining words; without such patterns, fall back to the SMS's own regex.
        ArrayList<PrioritySmsRegex> prioritySmsRegexList = mDBHelper.getAllPrioritySmsRegexesByType(2);
        if ((prioritySmsRegexList != null && prioritySmsRegexList.size() > 0)) {
            String body = mMultiSelectedSms.get(0).getBody();
            for (PrioritySmsRegex prioritySmsRegex : prioritySmsRegexList) {
                body = body.replaceAll(prioritySmsRegex.regex, " ");
            }
            String[] words = body.trim().split(" ");
            if (words.length > 0) {
                StringBuilder sb = new StringBuilder(".*");
                for (int i = 0; i < 7 && i < words.length; i++) {
                    // Regex metacharacters in each word are escaped with a backslash. Example:
                    // with no pattern matching, "Pay Rs.500 now" gives ".*Pay.*Rs\.500.*now.*".
                    // Splitting on single spaces turns double spaces into empty words, which add
                    // only ".*".
                    sb.append(words[i].replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0")).append(".*");
                }
                mRegex = sb.toString();
            }
        } else {
            // getRegEx may return null, in which case callers skip the similar-message search.
            mRegex = mMultiSelectedSms.get(0).getRegEx();
        }
    }

    /**
     * Set by every action button and cleared when its action or dialog finishes; it keeps two
     * actions from overlapping.
     */
    boolean mOptionsActionInProgress;
    /**
     * Probability of each message before its latest recategorization, keyed by the message object;
     * undo reads it. It is never cleared, so an undo finds the values written by the last change.
     */
    private HashMap<ShortSms, Double> mOldProbabilityMap = null;
    boolean sendSmsInProgress = false;

    /**
     * Moves the selection to important: the probability is set to 3.0 and flagged as a user
     * choice. The steps are: update the list, save a regex rule, persist each message, report the
     * change, then show undo.
     */
    private void markAsPriority() {
        mMarkAsPriority = false;
        mMultiSelectMode = false;
        // Keep a copy of the selection for undo
        selectedSms = (ArrayList<ShortSms>) mMultiSelectedSms.clone();
        ArrayList<ShortSms> remove = new ArrayList<>();
        // Only the first message's old value is reported, because reportPrioritySwitch sends one
        // message.
        oldPriority = mMultiSelectedSms.get(0).getProbability();
        if (mOldProbabilityMap == null) {
            mOldProbabilityMap = new HashMap<>();
        }
        for (ShortSms sms : mMultiSelectedSms) {
            mOldProbabilityMap.put(sms, sms.getProbability());
            sms.setProbability(3.0);
            sms.setPrioritizedByUser(true);
            // In view type 0 the moved messages are removed from the list. mMultiSelectedSms is
            // cleared below anyway; selectedSms keeps the copy for persisting and undo.
            if (mProbabilityType == 0) {
                remove.add(sms);
            }
            sms.selected = false;
        }
        WalnutApp.getInstance().sendAppStatsHit("SmsRecategorized", "Priority",
                mMultiSelectedSms.size());
        mMultiSelectedSms.removeAll(remove);
        mSmsList.removeAll(remove);
        mSmsAdapter.notifyDataSetChanged();
        mMultiSelectedSms.clear();
        mMultiContainer.setVisibility(View.GONE);
        mHeadingContainer.setVisibility(View.VISIBLE);
        // Stores the regex with probability 3 so that later similar messages can take the same
        // bucket.
        updateUserSMSPreference(mRegex, 2);
        for (ShortSms sms : selectedSms) {
            mDBHelper.updateSmsFlagAndProbability(sms);
        }
        reportPrioritySwitch(selectedSms.get(0), oldPriority);
        // A newer change replaces the visible snackbar; its undo then covers only the latest
        // selection.
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
        mSnackbar = Snackbar.make(mList, "Marked as Important ⭐", Snackbar.LENGTH_LONG);
        // Undo restores each saved probability, clears the user flag, persists, then reloads the
        // list without touching the containers.
        mSnackbar.setAction("Undo", view -> {
            Log.d(TAG, " ------ markAsPriority undoClicked ");
            if (selectedSms != null && !selectedSms.isEmpty()) {
                for (ShortSms updateSms : selectedSms) {
                    if (mOldProbabilityMap.containsKey(updateSms)) {
                        updateSms.setProbability(mOldProbabilityMap.get(updateSms));
                        updateSms.setPrioritizedByUser(false);
                        mDBHelper.updateSmsFlagAndProbability(updateSms);
                    }
                }
            }
            updateSmsList(false);
        }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (selectedSms != null) {
                    selectedSms = null;
                }
            }
        });
        mSnackbar.show();
    }

    /**
     * Moves the selection to not important: personal messages lose that flag and every message
     * gets the midpoint probability. The rest follows markAsPriority, with rule type 1.
     */
    private void markAsLowPriority() {
        mMultiSelectMode = false;
        mMarkAsLowPriority = false;
        // Keep a copy of the selection for undo
        selectedSms = (ArrayList<ShortSms>) mMultiSelectedSms.clone();
        ArrayList<ShortSms> remove = new ArrayList<>();
        oldPriority = mMultiSelectedSms.get(0).getProbability();
        if (mOldProbabilityMap == null) {
            mOldProbabilityMap = new HashMap<>();
        }
        // The midpoint between the two thresholds falls inside the not-important band. Example:
        // thresholds 1.0 and -1.0 give 0.0.
        double newProbability = (ShortSms.getPriorityThreshold(this)
                + ShortSms.getSpamThreshold(this)) / 2;
        for (ShortSms sms : mMultiSelectedSms) {
            if (sms.isPersonal()) {
                sms.setPersonal(false);
            }
            mOldProbabilityMap.put(sms, sms.getProbability());
            sms.setProbability(newProbability);
            sms.setPrioritizedByUser(true);
            if (mProbabilityType == 0) {
                remove.add(sms);
            }
            sms.selected = false;
        }
        WalnutApp.getInstance().sendAppStatsHit("SmsRecategorized", "LowPriority",
                mMultiSelectedSms.size());
        mMultiSelectedSms.removeAll(remove);
        mSmsList.removeAll(remove);
        mSmsAdapter.notifyDataSetChanged();
        mMultiSelectedSms.clear();
        mMultiContainer.setVisibility(View.GONE);
        mHeadingContainer.setVisibility(View.VISIBLE);
        updateUserSMSPreference(mRegex, 1);
        for (ShortSms sms : selectedSms) {
            mDBHelper.updateSmsFlagAndProbability(sms);
        }
        reportPrioritySwitch(selectedSms.get(0), oldPriority);
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
        mSnackbar = Snackbar.make(mList, "Marked as Not Important \uD83D\uDE4C", Snackbar.LENGTH_LONG);
        mSnackbar.setAction("Undo", view -> {
            Log.d(TAG, " ------ markAsLowPriority undoClicked ");
            if (selectedSms != null && !selectedSms.isEmpty()) {
                for (ShortSms updateSms : selectedSms) {
                    if (mOldProbabilityMap.containsKey(updateSms)) {
                        updateSms.setProbability(mOldProbabilityMap.get(updateSms));
                        updateSms.setPrioritizedByUser(false);
                        mDBHelper.updateSmsFlagAndProbability(updateSms);
                    }
                }
            }
            updateSmsList(false);
        }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (selectedSms != null) {
                    selectedSms = null;
                }
            }
        });
        mSnackbar.show();
    }

    /**
     * Moves the selection to spam with probability -3.0 and rule type 0; in view types 2 and 1 the
     * messages are removed from the list.
     */
    private void markAsSpam() {
        mMultiSelectMode = false;
        mMarkAsSpam = false;
        // Keep a copy of the selection for undo
        selectedSms = (ArrayList<ShortSms>) mMultiSelectedSms.clone();
        ArrayList<ShortSms> mShortSmsArrayList = new ArrayList<>();
        oldPriority = mMultiSelectedSms.get(0).getProbability();
        if (mOldProbabilityMap == null) {
            mOldProbabilityMap = new HashMap<>();
        }
        for (ShortSms sms : mMultiSelectedSms) {
            // As the default SMS app, senders whose number ends in ten digits plus optional
            // whitespace lose the personal flag. Example: "+919876543210" matches, while "AX-BANK"
            // does not.
            if (SmsUtil.isDefaultSmsApp(SmsSenderActivity.this) &&
                    sms.getNumber().matches("(?i).*[0-9]{10}\\s*")) {
                sms.setPersonal(false);
            }
            mOldProbabilityMap.put(sms, sms.getProbability());
            sms.setProbability(-3.0);
            sms.setPrioritizedByUser(true);
            if (mProbabilityType == 2) {
                mShortSmsArrayList.add(sms);
                // removeAll runs on every pass with the growing list; repeated removals of the
                // same objects change nothing.
                mSmsList.removeAll(mShortSmsArrayList);
            } else if (mProbabilityType == 1) {
                mShortSmsArrayList.add(sms);
                mSmsList.removeAll(mShortSmsArrayList);
            }
            sms.selected = false;
        }
        mSmsAdapter.notifyDataSetChanged();
        WalnutApp.getInstance().sendAppStatsHit("SmsRecategorized", "Spam",
                mMultiSelectedSms.size());
        mMultiSelectedSms.removeAll(mShortSmsArrayList);
        mMultiSelectedSms.clear();
        mMultiContainer.setVisibility(View.GONE);
        mHeadingContainer.setVisibility(View.VISIBLE);
        updateUserSMSPreference(mRegex, 0);
        for (ShortSms sms : selectedSms) {
            mDBHelper.updateSmsFlagAndProbability(sms);
        }
        reportPrioritySwitch(selectedSms.get(0), oldPriority);
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
        mSnackbar = Snackbar.make(mList, "Moved to Spam \uD83D\uDC4D", Snackbar.LENGTH_LONG);
        mSnackbar.setAction("Undo", view -> {
            Log.d(TAG, " ------ markAsSpam undoClicked ");
            if (selectedSms != null && !selectedSms.isEmpty()) {
                for (ShortSms updateSms : selectedSms) {
                    if (mOldProbabilityMap.containsKey(updateSms)) {
                        updateSms.setProbability(mOldProbabilityMap.get(updateSms));
                        updateSms.setPrioritizedByUser(false);
                        mDBHelper.updateSmsFlagAndProbability(updateSms);
                    }
                }
            }
            updateSmsList(false);
        }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (selectedSms != null) {
                    selectedSms = null;
                }
            }
        });
        mSnackbar.show();
    }

    /**
     * Sends the compose text to the thread. Blank text does nothing. The recipient is the number
     * of the message at index 1 when it is personal, else the account name when it is a phone
     * number; otherwise nothing is sent.
     */
    private View.OnClickListener mSendSms = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String number;
            if (TextUtils.isEmpty(mSmsET.getText().toString().trim())) {
                return;
            }
            if (mSmsList.size() > 1 && mSmsList.get(1).isPersonal()) {
                number = mSmsList.get(1).getNumber();
            } else {
                if (!Util.isPhoneNo(mAccount.getName())) {
                    return;
                }
                number = mAccount.getName();
            }
            // Three paths share the same steps: write the outgoing message to the database with
            // sending set, insert it before the header, clear the box and hand it to
            // SmsUtil.sendSms. The database id is what the sent and delivered receivers later
            // match through their "Id" extra.
            if (mSimFL.getVisibility() == View.VISIBLE) {
                String message = mSmsET.getText().toString();
                ShortSms sms = new ShortSms(null, number, new DateTime(true, System.currentTimeMillis(), 0), message, null, null, 0d);
                sms.setType(ShortSms.SMS_OUTGOING);
                sms.setSending(true);
                sms.set_id(mDBHelper.writeSmsToDb(SmsSenderActivity.this, mAccount, sms, false));
                mSmsList.add(mSmsList.size() - 1, sms);
                mSmsAdapter.notifyDataSetChanged();
                mList.scrollToPosition(mSmsList.size() - 1);
                mSmsET.setText(null);
                SmsUtil.sendSms(mSelectedSim, number, message, sms);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || !SimUtil.doesSupportMultipleSIM(SmsSenderActivity.this)) {
                String message = mSmsET.getText().toString();
                ShortSms sms = new ShortSms(null, number, new DateTime(true, System.currentTimeMillis(), 0), message, null, null, 0d);
                sms.setType(ShortSms.SMS_OUTGOING);
                sms.setSending(true);
                sms.set_id(mDBHelper.writeSmsToDb(SmsSenderActivity.this, mAccount, sms, false));
                mSmsList.add(mSmsList.size() - 1, sms);
                mSmsAdapter.notifyDataSetChanged();
                mList.scrollToPosition(mSmsList.size() - 1);
                mSmsET.setText(null);
                SmsUtil.sendSms(mSelectedSim, number, message, sms);
            } else {
                // On multi-SIM phones without a chosen SIM the phone-state permission is needed;
                // when missing it is requested and the text stays in the box.
                if (hasPhoneStatePermission()) {
                    String message = mSmsET.getText().toString();
                    ShortSms sms = new ShortSms(null, number, new DateTime(true, System.currentTimeMillis(), 0), message, null, null, 0d);
                    sms.setType(ShortSms.SMS_OUTGOING);
                    sms.setSending(true);
                    sms.set_id(mDBHelper.writeSmsToDb(SmsSenderActivity.this, mAccount, sms, false));
                    mSmsList.add(mSmsList.size() - 1, sms);
                    mSmsAdapter.notifyDataSetChanged();
                    mList.scrollToPosition(mSmsList.size() - 1);
                    mSmsET.setText(null);
                    // SIM order: the one saved for this number, then the default SMS subscription
                    // on API 24+, then the first active subscription.
                    mSelectedSim = SimUtil.getSimSelectedForNumber(SmsSenderActivity.this, sms.getNumber());
                    if (mSelectedSim == null) {
                        int subscriptionID = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? SmsManager.getDefaultSmsSubscriptionId() : -1;
                        if (subscriptionID != -1) {
                            mSelectedSim = SimUtil.getSimInfoForSubscriptionId(SmsSenderActivity.this, subscriptionID);
                        } else {
                            SubscriptionManager subscriptionManager = SubscriptionManager.from(SmsSenderActivity.this);
                            List<SubscriptionInfo> subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoList();
                            if (subscriptionInfo != null) {
                                if (subscriptionInfo.size() > 0) {
                                    mSelectedSim = SimUtil.getSimInfoForSubscriptionId(SmsSenderActivity.this,
                                            subscriptionInfo.get(0).getSubscriptionId());
                                }
                            }
                        }
                    }
                    SmsUtil.sendSms(mSelectedSim, number, message, sms);
                }
            }
        }
    };

    /**
     * Handles the result of a send. The message is matched by "Id": when several entries match,
     * the last one found in the list wins, and a message not in the list is loaded from the
     * database if the id is positive.
     */
    private BroadcastReceiver mSmsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Log.d(TAG, " mSmsSentReceiver " + intent.getIntExtra("resultCode", 0) + " intent " + intent);
            sendSmsInProgress = false;
            ShortSms tempSms = null;
            long id = intent.getLongExtra("Id", -1);
            for (ShortSms sms : mSmsList) {
                if (sms.get_id() == id) {
                    tempSms = sms;
                }
            }
            if (tempSms == null && id > 0) {
                tempSms = mDBHelper.getSmsById(id);
            }
            if (tempSms != null) {
                // RESULT_OK reloads the list so the stored state of the message is shown; every
                // error code, known or not, clears the sending state through sendingSmsFailed.
                switch (intent.getIntExtra("resultCode", 0)) {
                    case Activity.RESULT_OK:
                        refreshView();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.e(TAG, "Generic failure in Sending SMS");
                        sendingSmsFailed(arg0, tempSms);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Log.e(TAG, "Service is currently unavailable");
                        sendingSmsFailed(arg0, tempSms);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Log.e(TAG, "No pdu provided");
                        sendingSmsFailed(arg0, tempSms);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Log.e(TAG, "Radio was explicitly turned off");
                        sendingSmsFailed(arg0, tempSms);
                        break;
                    default:
                        Log.e(TAG, "Something went wrong : CODE "
                                + intent.getIntExtra("resultCode", -999));
                        sendingSmsFailed(arg0, tempSms);
                }
            }
        }
    };
    /**
     * On RESULT_OK marks the message with the matching "Id" as delivered, found the same way as in
     * the sent receiver; other codes are only logged.
     */
    private BroadcastReceiver mSmsDeliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Log.d(TAG, " mSmsDeliveredReceiver " + intent.getIntExtra("resultCode", 0) + " intent " + intent);
            switch (intent.getIntExtra("resultCode", 0)) {
                case Activity.RESULT_OK:
                    ShortSms tempSms = null;
                    long id = intent.getLongExtra("Id", -1);
                    for (ShortSms sms : mSmsList) {
                        if (sms.get_id() == id) {
                            tempSms = sms;
                        }
                    }
                    if (tempSms == null && id > 0) {
                        tempSms = mDBHelper.getSmsById(id);
                    }
                    if (tempSms != null) {
                        tempSms.setDelivered(true);
                        mSmsAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    Log.e(TAG, " mSmsDeliveredReceiver : "
                            + intent.getIntExtra("resultCode", -999));
            }
        }
    };

    /**
     * Clears the sending state so the row stops showing progress; the message stays in the list
     * and in the database.
     */
    private void sendingSmsFailed(Context context, ShortSms sms) {
        sms.setSending(false);
        mSmsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "------- onCreateOptionsMenu------- ");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Marks the single selected message with the given type (2 important, 1 not important, 0
     * spam), first offering to include other incoming messages whose body fully matches the regex.
     * Without a regex it only releases the action lock.
     */
    private void checkSimilarSmsAndShowDialog(int type, ShortSms selectedSms) {
        mRegex = null;
        setRegex();
        Log.d(TAG, "mRegex [" + mRegex + "]");
        if (mRegex != null) {
            Pattern pattern = Pattern.compile(mRegex);
            ArrayList<ShortSms> matchingSMSes = new ArrayList<>();
            double priorityThreshold = ShortSms.getPriorityThreshold(this);
            double spamThreshold = ShortSms.getSpamThreshold(this);
            for (ShortSms sms : mSmsList) {
                // matches() needs the whole body to match; the leading and trailing .* turn the
                // pattern into a search for the words in order. Headers and outgoing messages are
                // skipped.
                if (!sms.isHeader && !sms.isOutgoing() && pattern.matcher(sms.getBody()).matches()) {
                    switch (type) {
                        case 2:
                            // Type 2 picks messages below the priority threshold, those not yet
                            // important.
                            if (!(sms.getProbability() >= priorityThreshold)) {
                                sms.selected = true;
                                matchingSMSes.add(sms);
                                Log.d(TAG, "Matched sms " + sms);
                            }
                            break;
                        case 1:
                            // Type 1 picks messages at or above the priority threshold or below
                            // the spam threshold, those outside the not-important band.
                            if (!(sms.getProbability() < priorityThreshold) || !(sms.getProbability() >=
                                    spamThreshold)) {
                                sms.selected = true;
                                matchingSMSes.add(sms);
                                Log.d(TAG, "Matched sms " + sms);
                            }
                            break;
                        case 0:
                        default:
                            // Type 0 picks messages at or above the spam threshold, those not yet
                            // spam.
                            if (!(sms.getProbability() < spamThreshold)) {
                                sms.selected = true;
                                matchingSMSes.add(sms);
                                Log.d(TAG, "Matched sms " + sms);
                            }
                            break;
                    }
                }
            }
            // The dialog is shown only for two or more matches; the chosen message counts if its
            // own body still matches, so the dialog usually means at least one other message.
            if (matchingSMSes.size() >= 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SmsSenderActivity.this, R.style.AlertDialogTheme);
                View view = LayoutInflater.from(SmsSenderActivity.this).inflate(R.layout.dialog_similar_sms, null);
                builder.setView(view);
                TextView msg = view.findViewById(R.id.similar_sms_message);
                RecyclerView list = view.findViewById(R.id.similar_sms_list);
                String text;
                switch (type) {
                    case 2:
                        text = "Move " + matchingSMSes.size() + " similar SMS to Important?";
                        break;
                    case 1:
                        text = "Mark " + matchingSMSes.size() + " similar SMS as Not Important?";
                        break;
                    case 0:
                    default:
                        text = "Move " + matchingSMSes.size() + " similar SMS to Spam?";
                        break;
                }
                msg.setText(text);
                // The dialog list reuses the message adapter with the theme color, no icon and
                // compact rows.
                SmsRecyclerAdapter adapter = new SmsRecyclerAdapter(SmsSenderActivity.this, matchingSMSes, -1, null,
                        ContextCompat.getColor(SmsSenderActivity.this, R.color.color_walnut_app_theme), ContextCompat.getColor(SmsSenderActivity.this, R.color.color_walnut_app_theme), null);
                adapter.setCustomViews(R.layout.row_similar_sms, R.layout.row_similar_sms);
                list.setAdapter(adapter);
                list.setLayoutManager(new LinearLayoutManager(SmsSenderActivity.this, LinearLayoutManager.VERTICAL, false));
                // Cancel only clears the extra selections; nothing is marked.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resetSelectedSMSState(matchingSMSes, selectedSms);
                    }
                });
                // Yes adds every still-selected match to the selection, then marks them all.
                builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    for (ShortSms sms : matchingSMSes) {
                        if (sms.selected && !mMultiSelectedSms.contains(sms)) {
                            mMultiSelectedSms.add(sms);
                        }
                    }
                    if (type == 2) {
                        markAsPriority();
                    } else if (type == 1) {
                        markAsLowPriority();
                    } else {
                        markAsSpam();
                    }
                    updateUserSMSPreference(mRegex, type);
                }).setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    // No clears the extra selections but still marks the originally chosen
                    // message.
                    resetSelectedSMSState(matchingSMSes, selectedSms);
                    if (type == 2) {
                        markAsPriority();
                    } else if (type == 1) {
                        markAsLowPriority();
                    } else {
                        markAsSpam();
                    }
                    updateUserSMSPreference(mRegex, type);
                }).setOnDismissListener(dialog -> mOptionsActionInProgress = false).show();
            } else {
                // With fewer than two matches the chosen message is marked at once and the lock is
                // released here, since no dialog will do it.
                if (type == 2) {
                    markAsPriority();
                } else if (type == 1) {
                    markAsLowPriority();
                } else {
                    markAsSpam();
                }
                updateUserSMSPreference(mRegex, type);
                mOptionsActionInProgress = false;
            }
        } else {
            mOptionsActionInProgress = false;
        }
    }

    /**
     * Saves a new rule for this account with a fresh random uuid; the probability matches the
     * value the mark methods give messages: 3, the threshold midpoint or -3.
     */
    private void updateUserSMSPreference(String regex, int type) {
        UserSmsRegex regexObj = new UserSmsRegex();
        regexObj.sender = mAccount.getName();
        regexObj.senderUUID = mAccount.getUuid();
        regexObj.regex = regex;
        regexObj.uuid = UUID.randomUUID().toString();
        if (type == 2) {
            regexObj.probability = 3;
        } else if (type == 1) {
            regexObj.probability = (ShortSms.getPriorityThreshold(SmsSenderActivity.this)
                    + ShortSms.getSpamThreshold(SmsSenderActivity.this)) / 2;
        } else {
            regexObj.probability = -3;
        }
        mDBHelper.createOrUpdateUserSmsRegex(regexObj);
    }

    /**
     * Clears the selection of every match except the message the user chose, compared by row id.
     */
    private void resetSelectedSMSState(ArrayList<ShortSms> matchingSMSes, ShortSms selectedSms) {
        for (ShortSms sms : matchingSMSes) {
            if (selectedSms.get_id() != sms.get_id()) {
                sms.selected = false;
            }
        }
    }

    /**
     * Request 4530 returns from the add-contact screen. Request 4525 is handled by checking
     * whether this app is now the default SMS app, whatever resultCode says.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + requestCode);
        switch (requestCode) {
            case 4525: {
                // Becoming the default cancels notification 54326, restarts the probability and
                // SMS reading services, resets the stored count to 0, then resumes whichever
                // pending action is set, in the order delete, important, not important, spam.
                if (SmsUtil.isDefaultSmsApp(this)) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(54326);
                    }
                    WalnutApp.startServiceToSetProbabilities(true, false);
                    WalnutApp.startServiceToReadReceivedSms(false, false);
                    WalnutApp.startServiceToReadSentSms(false, true);
                    mSp.edit().putInt("Pref-NonDefaultSpamCount", 0).apply();
                    if (mMarkAsDelete) {
                        showDeleteSeletedSMSDialog();
                    } else if (mMarkAsPriority) {
                        if (mMultiSelectedSms.size() == 1) {
                            checkSimilarSmsAndShowDialog(2, mMultiSelectedSms.get(0));
                        } else {
                            setRegex();
                            markAsPriority();
                            mOptionsActionInProgress = false;
                        }
                    } else if (mMarkAsLowPriority) {
                        if (mMultiSelectedSms.size() == 1) {
                            checkSimilarSmsAndShowDialog(1, mMultiSelectedSms.get(0));
                        } else {
                            setRegex();
                            markAsLowPriority();
                            mOptionsActionInProgress = false;
                        }
                    } else if (mMarkAsSpam) {
                        if (mMultiSelectedSms.size() == 1) {
                            checkSimilarSmsAndShowDialog(0, mMultiSelectedSms.get(0));
                        } else {
                            setRegex();
                            markAsSpam();
                            mOptionsActionInProgress = false;
                        }
                    }
                } else {
                    // Still not the default: every pending action is dropped and the action lock
                    // released.
                    mOptionsActionInProgress = false;
                    mMarkAsDelete = false;
                    mMarkAsPriority = false;
                    mMarkAsLowPriority = false;
                    mMarkAsSpam = false;
                }
                break;
            }
            // Recomputes name, color, icon and buttons as in onCreate. If the number now has a
            // contact name, the account's messages are given probability 3, the view switches to
            // type 2 and the list reloads.
            case 4530: {
                if (mAccount.getType() == 98) {
                    ContactInfo contactInfo = ContactInfo.getUpdatedInstance(SmsSenderActivity.this, mAccount.getName());
                    mAccount.setDisplayName(contactInfo.displayName);
                    senderColor = WalnutResourceFactory.getRandomColor(SmsSenderActivity.this, mAccount.getName().codePointAt(0));
                    if (contactInfo.isThumbnailPresent) {
                        drawable = contactInfo.thumbnail;
                    }
                } else {
                    senderColor = WalnutResourceFactory.getRandomColor(SmsSenderActivity.this, mAccount.getName().codePointAt(0));
                    resId = Util.getBankIconFromName(mAccount.getName().trim().toUpperCase(), mAccount.getType());
                    if (resId == null) {
                        drawable = CategoryInfo.getCustomCategoryFilledDrawableWithSize(SmsSenderActivity.this, senderColor,
                                !TextUtils.isEmpty(mAccount.getName()) ? mAccount.getName() : " ", 14);
                    }
                }
                // A six-character non-contact name gets the bank badge, a contact with a thumbnail
                // gets the thumbnail, and all others the person badge.
                if (resId == null) {
                    if (mAccount.getType() != 98 && mAccount.getName().length() == 6) {
                        mIcon.setImageDrawable(WalnutResourceFactory.getFilledDrawable(SmsSenderActivity.this, R.drawable.ic_account_balance_nickel_24dp, senderColor));
                    } else {
                        if (mAccount.getType() == 98 && drawable != null) {
                            mIcon.setImageDrawable(drawable);
                        } else {
                            mIcon.setImageDrawable(WalnutResourceFactory.getFilledDrawable(SmsSenderActivity.this, R.drawable.ic_person_white_24dp, senderColor));
                        }
                    }
                    mTitle.setText(mAccount.getDisplayName());
                } else {
                    mIcon.setImageResource(resId);
                    mTitle.setText(mAccount.getName());
                }
                String pan = mAccount.getName();
                if (pan.startsWith("+")) {
                    pan = pan.substring(1);
                }
                if (Util.isPhoneNo(pan) && !TextUtils.equals(mAccount.getDisplayName(), mAccount.getName())) {
                    mNumber.setVisibility(View.GONE);
                    mCall.setVisibility(View.VISIBLE);
                    mAddToContacts.setVisibility(View.GONE);
                    mDBHelper.updatePrioritySmsProbabilityOfAccount(this, mAccount.get_id(), 3,
                            mAccount.getType() == 98);
                    mProbabilityType = 2;
                    refreshView();
                } else if (Util.isPhoneNo(pan)) {
                    mNumber.setVisibility(View.GONE);
                    mCall.setVisibility(View.VISIBLE);
                    mAddToContacts.setVisibility(View.VISIBLE);
                } else {
                    mNumber.setVisibility(View.GONE);
                    mCall.setVisibility(View.GONE);
                    mAddToContacts.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Every result goes to the phone-state listener first; request 10002 is the SMS request made
     * by hasSMSPermission and showSmsPermissionDialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult " + requestCode);
        if (mPhoneStatePermissionListener != null) {
            mPhoneStatePermissionListener.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        }
        switch (requestCode) {
            case 10002: {
                // Only the first result is checked, which is READ_SMS, the first entry of the
                // request. The send bar is then set up if phone state is also granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission granted");
                    if (hasPhoneStatePermission()) {
                        setupSendContainer();
                    }
                } else {
                    Toast.makeText(SmsSenderActivity.this, "Cant work without SMS Permission",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns whether SEND_SMS is granted. When it is not, it either shows the rationale dialog or
     * requests READ, SEND and RECEIVE SMS with code 10002; either way it returns false and the
     * send bar appears later from onRequestPermissionsResult.
     */
    private boolean hasSMSPermission() {
        int hasWriteSMSPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
        if (hasWriteSMSPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.SEND_SMS)) {
                showSmsPermissionDialog();
            } else {
                Log.d(TAG, "Requesting permissions SEND_SMS + READ_SMS + RECEIVE_SMS");
                ActivityCompat.requestPermissions(SmsSenderActivity.this,
                        new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                                Manifest.permission.RECEIVE_SMS},
                        10002);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns whether READ_PHONE_STATE is granted; when it is not, it starts a request through
     * PhoneStatePermissionModel and keeps the listener, which calls setupSendContainer once
     * granted.
     */
    final boolean hasPhoneStatePermission() {
        int hasWritePhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (hasWritePhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            mPhoneStatePermissionListener = PhoneStatePermissionModel.getInstance().checkPhoneStatePermission(this,
                    "Phone state permission required to send SMS",
                    new PhoneStatePermissionModel.PermissionsGrantedListener() {
                        @Override
                        public void OnPermissionsGranted() {
                            setupSendContainer();
                        }

                        @Override
                        public void OnPermissionsDenied() {

                        }

                        @Override
                        public void OnPermissionsDeniedForever() {

                        }
                    });
            return false;
        }
        return true;
    }

    /**
     * Explains why SMS access is needed; the dialog cannot be dismissed by tapping outside, so the
     * user must pick continue, which requests the permissions, or cancel.
     */
    private void showSmsPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SmsSenderActivity.this, R.style.AlertDialogTheme);
        builder.setTitle("Allow SMS Access");
        builder.setMessage("Walnut needs to SMS permission to read and send SMS");
        builder.setCancelable(false);
        builder.setPositiveButton("Continue",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(SmsSenderActivity.this,
                                new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                                        Manifest.permission.RECEIVE_SMS},
                                10002);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(SmsSenderActivity.this, "Cant work without SMS Permission",
                                Toast.LENGTH_LONG).show();
                    }
                });
        builder.show();
    }

    /**
     * The sent and delivered receivers are unregistered only if registered and the send bar is
     * visible; the new-SMS receiver is always unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocalBroadcastManager != null) {
            if (mSendContainer.getVisibility() == View.VISIBLE && receiverRegistered) {
                mLocalBroadcastManager.unregisterReceiver(mSmsSentReceiver);
                mLocalBroadcastManager.unregisterReceiver(mSmsDeliveredReceiver);
                receiverRegistered = false;
            }
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
    }

    /**
     * Sends one recategorization to the server with the old and new probability and both
     * thresholds. The result is ignored and errors are only printed.
     */
    public void reportPrioritySwitch(ShortSms sms, double oldPriority) {
        ArrayList<WalnutMPReportedSMS> smsList = new ArrayList<>();
        WalnutMPReportedSMS walnutSms = new WalnutMPReportedSMS();
        walnutSms.setBody(sms.getBody());
        walnutSms.setObjUuid(sms.getSmsUUID());
        walnutSms.setSender(sms.getNumber());
        walnutSms.setOldPriority(oldPriority);
        walnutSms.setNewPriority(sms.getProbability());
        walnutSms.setUpperThreshold((double) ShortSms.getPriorityThreshold(this));
        walnutSms.setLowerThreshold((double) ShortSms.getSpamThreshold(this));
        Log.d(TAG, " new:" + sms.getProbability() + " old:" + oldPriority);
        smsList.add(walnutSms);
        SmsSenderActivity.reportSmsList(this, smsList)
                .subscribe(aBoolean -> {
                }, Throwable::printStackTrace);
    }

    /**
     * Cancels the notification whose id came in the "NotificationId" extra, cast to int; -1 means
     * there is none.
     */
    public void cancelNotification() {
        Log.d(TAG, "Cancelling notification" + getIntent());
        if (getIntent() != null) {
            long id = getIntent().getLongExtra("NotificationId", -1);
            Log.d(TAG, "id " + id);
            if (id != -1) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel((int) id);
            }
        }
    }

    /**
     * Callers pass a message row id cast to int as the notification id.
     */
    private void cancelNotificationById(int id) {
        Log.d(TAG, "Cancelling notification" + getIntent());
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

    /**
     * Shows one first-use hint for a recategorize button on the single selected message. Personal
     * and outgoing messages get no hint, and none starts while another is on screen.
     */
    private void showChangeBucketTapTarget(ShortSms sms) {
        if (sms.isPersonal() || sms.isOutgoing()) {
            return;
        }
        if (mShowingTapTarget != -1) {
            return;
        }
        mChangeBucketTapTargetView = null;
        // The first hint not yet dismissed for good and suited to the message is picked: important
        // for messages below the priority threshold, not important for those at or above it or
        // below the spam threshold, spam for those at or above the spam threshold.
        if (mSp.getBoolean("Pref-ShowMarkAsImportantTapTarget", true) &&
                sms.getProbability() < ShortSms.getPriorityThreshold(this)) {
            mShowingTapTarget = 2;
            mChangeBucketTapTargetView = mMultiMarkAsPriority;
            mChangeBucketTapTargetTitle = "Mark as Important";
            mChangeBucketTapTargetSubtitle = "Recategorize SMS as important & we'll mark similar SMSes as important";
        } else if (mSp.getBoolean("Pref-ShowMarkAsLessImportantTapTarget", true) && (sms.getProbability()
                >= ShortSms.getPriorityThreshold(this) || sms.getProbability() < ShortSms.getSpamThreshold(this))) {
            mShowingTapTarget = 1;
            mChangeBucketTapTargetView = mMultiMarkAsLowPriority;
            mChangeBucketTapTargetTitle = "Mark as Not Important";
            mChangeBucketTapTargetSubtitle = "Recategorize SMS as not important & we'll mark similar SMSes as not important";
        } else if (mSp.getBoolean("Pref-ShowMarkAsSpamTapTarget", true) &&
                sms.getProbability() >= ShortSms.getSpamThreshold(this)) {
            mShowingTapTarget = 0;
            mChangeBucketTapTargetView = mMultiMarkAsSpam;
            mChangeBucketTapTargetTitle = "Mark as Spam";
            mChangeBucketTapTargetSubtitle = "Move SMS to Spam & automatically block newer SMSes like it";
        }
        // The hint appears 100 ms later, after the action bar made visible by
        // setupMultiSelectActions has been laid out, and only if Util.shouldShowTapTarget allows
        // it.
        if (mShowingTapTarget != -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Util.shouldShowTapTarget(SmsSenderActivity.this) && mChangeBucketTapTargetView != null) {
                        mTapTargetClicked = false;
                        TapTargetView.showFor(SmsSenderActivity.this,
                                TapTarget.forView(mChangeBucketTapTargetView, mChangeBucketTapTargetTitle, mChangeBucketTapTargetSubtitle)
                                        .outerCircleColor(R.color.status_bar_dark).targetCircleColor(R.color.white),
                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        super.onTargetClick(view);
                                        // Tapping the target presses the real button, but only
                                        // while exactly one message is still selected.
                                        if (mMultiSelectMode && mMultiSelectedSms != null &&
                                                mMultiSelectedSms.size() == 1) {
                                            mChangeBucketTapTargetView.callOnClick();
                                            mTapTargetClicked = true;
                                        }
                                    }

                                    @Override
                                    public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                        super.onTargetDismissed(view, userInitiated);
                                        // Only a dismiss by the user turns the hint off for good.
                                        // If the target was not tapped and one message is still
                                        // selected, the next suitable hint follows.
                                        if (userInitiated) {
                                            if (mShowingTapTarget == 2) {
                                                mSp.edit().putBoolean("Pref-ShowMarkAsImportantTapTarget", false).apply();
                                            } else if (mShowingTapTarget == 1) {
                                                mSp.edit().putBoolean("Pref-ShowMarkAsLessImportantTapTarget", false).apply();
                                            } else {
                                                mSp.edit().putBoolean("Pref-ShowMarkAsSpamTapTarget", false).apply();
                                            }
                                            mShowingTapTarget = -1;
                                            if (mMultiSelectMode && mMultiSelectedSms != null &&
                                                    mMultiSelectedSms.size() == 1 && !mTapTargetClicked) {
                                                showChangeBucketTapTarget(mMultiSelectedSms.get(0));
                                            }
                                        }
                                    }
                                });
                    }
                }
            }, 100);
        }
    }

    /**
     * Marks as read every loaded message still unread, as the receiver does while the screen is
     * visible, and sets mShowing so new messages are handled the same way.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mShowing = true;
        for (ShortSms sms : mSmsList) {
            if (sms.isUnread()) {
                sms.setUnread(false);
                cancelNotificationById((int) sms.get_id());
                mDBHelper.markSmsAsRead(sms);
                if (sms.getUri() != null) {
                    SmsUtil.markSmsAsRead(SmsSenderActivity.this, sms);
                }
            }
        }
    }


    /**
     * From now on new messages stay unread until the screen is shown again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mShowing = false;
    }


    /**
     * Sends the list to the priority report endpoint on a new thread. The returned subject emits
     * false when the call signals an error and true when it completes; values arrive on the main
     * thread, so a caller that subscribes right away on the main thread sees them.
     */
    public static Observable<Boolean> reportSmsList(Context context, ArrayList<WalnutMPReportedSMS> smsList) {
        PublishSubject<Boolean> publishSubject = PublishSubject.create();
        Observable<Void> observable = Observable.fromCallable(() -> {
            Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
            try {
                WalnutMPReportedSMSList list = new WalnutMPReportedSMSList();
                list.setSmsList(smsList);
                // execute() blocks, which is why this runs inside fromCallable on a new thread.
                walnutService.priority().report(list).execute();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // For IllegalArgumentException the selected account name is logged with the
                // exception; each caught exception is then rethrown so it reaches the error path.
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } catch (SecurityException e) {
                e.printStackTrace();
                throw e;
            }
            return null;
        });
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                }, throwable -> publishSubject.onNext(false),
                        () -> publishSubject.onNext(true));
        // The subject never completes, so a subscriber gets at most one value.
        return publishSubject;
    }

    /**
     * Non-cancelable "Deleting thread" dialog kept in mDialogDeleteThread so the thread deletion
     * can close it.
     */
    final void showProgressDialogDeleteThread() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View progressDialogView = inflater.inflate(R.layout.dialog_delete_progress, null);
        ProgressBar progress = progressDialogView.findViewById(R.id.selectprogress);
        TextView titleTV = progressDialogView.findViewById(R.id.dialogtitle);
        titleTV.setText("Deleting thread");
        progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,
                R.color.status_bar_dark), PorterDuff.Mode.SRC_ATOP);
        builder.setView(progressDialogView);
        builder.setCancelable(false);
        mDialogDeleteThread = builder.show();
    }

    /**
     * Reports one message to the server with its parsed sender group, number, date and body. It
     * shows a progress snackbar, then success or failure, and hides the report button either way.
     */
    private void reportMessage(ShortSms sms) {
        snackBar.setText(getResources().getString(R.string.sms_report_progress));
        snackBar.show();
        SmsSenderActivity activity = this;
        Observable<String> observable = Observable.fromCallable(() -> {
            // An empty string means success; each caught failure becomes an "Error :" message and
            // is not thrown.
            String errorString = "";
            Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
            try {
                WalnutMReportedSms walnutSms = new WalnutMReportedSms();
                walnutSms.setGroup(ParseSms.ParseSender(sms.getNumber()));
                walnutSms.setSender(sms.getNumber());
                walnutSms.setDate(new DateTime(false, sms.getDate().getTime(), 0));
                walnutSms.setContent(sms.getBody());
                walnutService.sms().report(walnutSms).execute();
            } catch (IllegalArgumentException e) {
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                errorString = "Error :" + e.getMessage();
            } catch (IOException e) {
                errorString = "Error :" + e.getMessage();
            } catch (SecurityException e) {
                errorString = "Error :" + e.getMessage();
            }
            return errorString;
        });
        mDisposable.add(observable
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(errorString -> {
                    // A finishing activity ignores the result, leaving the action lock set.
                    if (activity.isFinishing()) {
                        return;
                    }
                    mOptionsActionInProgress = false;
                    if (!TextUtils.isEmpty(errorString)) {
                        Log.i(TAG, errorString);
                        activity.snackBar.setText(getResources().getString(R.string.sms_report_failed));
                    } else {
                        activity.snackBar.setText(getResources().getString(R.string.sms_report_success));
                        // Bit 1 of the flag marks the message as reported; it is persisted, and
                        // setupMultiSelectActions hides the report button for such messages.
                        sms.setSmsFlag(sms.getSmsFlag() | 1);
                        activity.mDBHelper.updateSmsMarkAsReported(sms);
                    }
                    snackBar.setDuration(Snackbar.LENGTH_SHORT);
                    activity.snackBar.show();
                    if (mReportSMS != null) {
                        mReportSMS.setVisibility(View.GONE);
                    }
                }, e -> e.printStackTrace()));
    }

    /**
     * Greys the send button for blank text and tints it with the sender color otherwise; the
     * remaining-character counter appears once the trimmed text is over 149 characters.
     */
    private TextWatcher mSmsBodyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().length() == 0) {
                mSendBtn.setColorFilter(ContextCompat.getColor(SmsSenderActivity.this, R.color.disabled_grey), PorterDuff.Mode.MULTIPLY);
            } else {
                if (s.toString().trim().length() > 149) {
                    mSmsRemainingCount.setVisibility(View.VISIBLE);
                    calculateAndShowRemainingCharactersCount(s.toString().trim());
                } else {
                    mSmsRemainingCount.setVisibility(View.GONE);
                }
                mSendBtn.setColorFilter(senderColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Shows remaining characters for the trimmed text. Up to 160 characters fit one message: 155
     * characters show "5". Longer text is counted in 153-character parts: 200 gives 2*153-200 =
     * 106 and "106/2"; 306 gives a remainder of 153, shown as "0/2".
     */
    private void calculateAndShowRemainingCharactersCount(String sms) {
        int smsCount = sms.length() / 153;
        if (sms.length() <= 160) {
            int remaining = 160 - sms.length();
            mSmsRemainingCount.setText(String.valueOf(remaining));
        } else {
            int remaining = (smsCount + 1) * 153 - sms.length();
            if (remaining == 153) {
                mSmsRemainingCount.setText("0/" + smsCount);
            } else {
                mSmsRemainingCount.setText(remaining + "/" + (smsCount + 1));
            }
        }
    }

    /**
     * List index to scroll to after a load, set once the message from the "Id" extra is found; -1
     * means none.
     */
    int pos = -1;

    /**
     * Switches to the next SIM: it picks the first SIM whose subscription differs from the current
     * one, so two SIMs toggle back and forth and no current SIM selects the first. The chip then
     * shows that SIM's carrier icon and slot number.
     */
    private View.OnClickListener mSimIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && SimUtil.doesSupportMultipleSIM(SmsSenderActivity.this)) {
                ArrayList<SimUtil.SIM> simList = SimUtil.getSimInfo(SmsSenderActivity.this);
                if (simList != null) {
                    for (SimUtil.SIM sim : simList) {
                        if (mSelectedSim == null || sim.mSubscriptionId != mSelectedSim.mSubscriptionId) {
                            mSelectedSim = sim;
                            break;
                        }
                    }
                }
                if (mSelectedSim != null && !TextUtils.isEmpty(mSelectedSim.mCarrierName)) {
                    String carrierName = mSelectedSim.mCarrierName.toLowerCase();
                    int resId = SimUtil.getTelecomOperatorEasy(carrierName);
                    if (resId == -1) {
                        resId = R.drawable.ic_sim_card_grey;
                    }
                    mSimIcon.setImageResource(resId);
                    mSimNumber.setText("" + (mSelectedSim.mSlotId + 1));
                    mSimFL.setVisibility(View.VISIBLE);
                }
            }
        }
    };


}
