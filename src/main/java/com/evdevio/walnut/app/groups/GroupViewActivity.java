/*
 * Shows one group's shared-expense timeline. onCreate resolves the group from intent extras, saved
 * state or a notification tap, then builds the header and a list anchored to the bottom. It loads
 * splits from the local WalnutDatabase and refreshes them from the server. The transactions list
 * is the same object TransactionAdapter renders, so every reload clears and refills it in place
 * and then notifies the adapter. Results from the split picker, editor and details screens return
 * through onActivityResult, which posts new or edited splits with ApiClient tasks whose callbacks
 * reload the list. Local broadcasts and a preference of pending message lines keep the screen and
 * the grouped notification in step with updates made elsewhere.
 */
package com.evdevio.walnut.app.groups;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseViewModel;

import com.evdevio.walnut.app.adapters.TransactionAdapter;
import com.evdevio.walnut.app.api.ApiClient;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactsResolver;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.groups.txnsplit.TxnSplitDetailsActivity;
import com.evdevio.walnut.app.groups.txnsplit.TxnSplitEditActivity;
import com.evdevio.walnut.app.permissions.PermissionHandler;
import com.evdevio.walnut.app.repository.CurrentUserProvider;
import com.evdevio.walnut.app.repository.GroupColorProvider;
import com.evdevio.walnut.app.repository.MemberNameResolver;
import com.evdevio.walnut.app.resources.ColorResources;
import com.evdevio.walnut.app.utility.AppUtils;
import com.evdevio.walnut.app.utility.DisplaySettings;
import com.evdevio.walnut.app.utility.NumberFormatUtils;
import com.google.android.gms.internal.measurement.d9_2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import common.GlideHelper;
import common.RequestBuilder;
import common.TextUtils2;

import compat.ContextColors;

import coroutines.CoroutineBridge;

import databinding.ActivityGroupViewBinding;

import dialogs.GroupEditEvent;

import events.AnalyticsEvent;

import groupview.AcceptTransactionCallback;
import groupview.AddButtonClickListener;
import groupview.BaseViewModelActivity;
import groupview.CancelListener;
import groupview.ClickListenerWithContext;
import groupview.CommentFocusChangeListener;
import groupview.DeleteConfirmListener;
import groupview.GroupCreateCallback;
import groupview.GroupMessageTouchListener;
import groupview.GroupViewEffect;
import groupview.GroupViewState;
import groupview.PaymentRequestCallback;
import groupview.SearchEditorActionListener;
import groupview.SearchTextConsumer;
import groupview.SplitTransactionComparator;
import groupview.ToolbarClickListener;
import groupview.ViewTransactionClickListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import listeners.BackButtonClickListener;
import listeners.SearchBackClickListener;
import listeners.SearchCancelClickListener;
import listeners.SecondaryClickListener;
import listeners.SummaryClickListener;

import localbroadcast.LocalBroadcastManager;

import logging.AppLogger;

import mainthread.MainThreadScheduler;

import notifications.InboxLineStyle;
import notifications.NotificationBuilder;

import rx.CompositeDisposable;
import rx.Disposable;

import rxbinding.InitialValueSource;

import rxtext.TextChangeEventObservable;

import schedulers.BackgroundSchedulers;

import app.callbacks2.Event2;

import tracking.AnalyticsTracker;

/**
 * Also serves as the TransactionOptionsSheet listener, so edit and delete chosen in the sheet
 * arrive at editTransaction and deleteTransaction, which close the sheet first.
 */
public class GroupViewActivity extends BaseViewModelActivity implements TransactionOptionsSheet.Listener {
    private static final String TAG = "GroupViewActivity";
    public static final int NO_OP_CODE = 0;
    /**
     * These keys are used for the launching intent's extras, for saved instance state and for the
     * result intent. onCreate reads the same names from either source, and finish() writes
     * SAVED_GROUP_ID back to the caller.
     */
    private static final String SAVED_GROUP_ID = "GroupID";
    private static final String SAVED_GROUP = "Group";
    private static final String SAVED_ORIGIN = "Origin";
    private static final String SAVED_NEW_GROUP_CREATED = "NewGroupCreated";
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. SPLIT_EDIT_REQUEST is
     * used by both the split editor and the details screen, so both return through one branch.
     */
    private static final int SPLIT_TXN_REQUEST = 4451;
    private static final String EXTRA_TRANSACTION_ID = "TransactionId";
    private static final String EXTRA_ADDED_BY_NUMBER = "AddedByNumber";
    private static final int EDIT_TXN_REQUEST = 4453;
    private static final int QUICK_SETTLEMENT_OF_USER = 4467;
    private static final int QUICK_SETTLEMENT_OF_PAYMENT = 4488;
    private static final int QUICK_SETTLEMENT_ADD_TRANSACTION_TO_PAYMENT = 4489;
    private static final int SPLIT_EDIT_REQUEST = 4466;
    /**
     * Pending-scroll markers. In this class only the list's onScrolled callback reads scrollState,
     * and it resets any marker to UNSCHEDULED_SCROLL_NONE_OP on the next scroll.
     */
    private static final int UNSCHEDULED_SCROLL_NONE_OP = 0;
    private static final int UNSCHEDULED_SCROLL_SEPARATOR = 1;
    private static final int UNSCHEDULED_SCROLL_REMINDER = 2;
    private static final int UNSCHEDULED_SCROLL_TXN_ADD = 3;
    /**
     * Guards payment reminders. A settlement click moves NONE to INPROGRESS and sends at most one
     * request while the state is not NONE. The group query callback resets the state to NONE, but
     * only from COMPLETE.
     */
    private static final int PAYMENT_REMINDER_STATE_NONE = 0;
    private static final int PAYMENT_REMINDER_STATE_INPROGRESS = 1;
    private static final int PAYMENT_REMINDER_STATE_COMPLETE = 2;

    /**
     * Extra carrying a group's update time; walnutReceiver compares it with group.updatedTime, and
     * -1 stands for absent.
     */
    public static final String KEY_GROUP_UPDATED = "GroupUpdateTime";

    public String groupDisplayName;
    public String origin = null;
    public boolean newGroupCreated;
    public NumberFormat currencyFormat;
    public NumberFormat integerFormat;
    public int groupColor, refreshColor;

    public RecyclerView recyclerView;
    public TransactionAdapter adapter;
    public boolean keyboardShown;
    /**
     * This is the same list object the adapter renders. Code mutates it in place and then calls
     * notifyDataSetChanged, so assigning a new list here would leave the adapter showing the old
     * one.
     */
    public ArrayList<SplitTransaction> transactions;
    /**
     * New splits wait here until the database returns them, so refreshTransactionList keeps
     * showing them in the meantime; the field stays null until the first new split.
     */
    public ArrayList<SplitTransaction> editedTransactions = null;
    public int scrollState = UNSCHEDULED_SCROLL_NONE_OP;

    public LinearLayout commentContainer;
    public FloatingActionButton sendButton;
    public EditText commentEditText;

    public TextView balanceLabel, balanceAmount;
    public ImageView incomingOrOutgoingIcon;

    public Intent resultIntent;

    public SwipeRefreshLayout swipeRefreshLayout;
    public Snackbar snackbar;

    public Toolbar toolbar;
    public LinearLayout mainLayout, emptyStateContainer;
    public InputMethodManager inputMethodManager;

    public WalnutDatabase database;
    public LocalBroadcastManager localBroadcastManager;
    public SharedPreferences prefs;

    public ActivityGroupViewBinding binding;

    public Group group;
    public long groupId, txnId;
    /**
     * Maps each member's phone number to a display name for the adapter. It stays null when the
     * group has no member list.
     */
    public HashMap<String, String> memberNames = null;
    public TransactionOptionsSheet bottomSheet;
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set by onCreate and onResume and cleared by onPause. updateNotifications returns early while
     * it is false.
     */
    public boolean isResumed;

    public boolean reloadPending = false;

    public int itemCountBeforeSearch = 0;

    public Parcelable listState;
    public String searchQuery;

    public ConstraintLayout toolbarContainer;
    public ConstraintLayout searchBar;
    public ImageButton homeBackButton;
    public EditText searchEditText;
    public ImageButton searchCancelButton;
    public FrameLayout bottomContainer;
    public ImageView filterByMeButton;

    public LinearLayout rootLayout;

    public PermissionHandler permissionHandler = null;

    public boolean groupCreationInProgress = false;
    public Snackbar createGroupSnackbar = null;

    /**
     * Cleared wherever a pick or edit flow ends: in the SPLIT_TXN_REQUEST and SPLIT_EDIT_REQUEST
     * results, and in startSplitEditFor when the transaction is already split.
     */
    public boolean transactionActionPending = false;

    public int paymentRequestState = PAYMENT_REMINDER_STATE_NONE;

    /**
     * Registered with the local broadcast manager in onCreate for the three actions handled below,
     * and unregistered in onDestroy.
     */
    public final BroadcastReceiver walnutReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                AppLogger.debug(TAG, "mWalnutReceiver : walnut.app.WALNUT_UPDATE");
                AppLogger.info(TAG, "-------onNewDataAvailable-------");

                refreshAll();
            } else if ("walnut.app.WALNUT_UPDATE_GROUP".equals(intent.getAction())) {
                String groupUUID = intent.getStringExtra("walnut.app.WALNUT_UPDATE_GROUP_UUID");
                // Defaults to -1 when the broadcast carries no time; the check below treats that
                // as newer than any stored time.
                long updatedTime = intent.getLongExtra(KEY_GROUP_UPDATED, -1L);

                // Updates for other groups, or updates arriving while no user is signed in, are
                // ignored.
                if (group != null && TextUtils.equals(groupUUID, group.getUUID())
                        && CurrentUserProvider.getCurrentUser(GroupViewActivity.this) != null) {

                    // For example, a broadcast time of 500 against group.updatedTime 400 triggers
                    // a refresh, a time of 300 is skipped, and a missing time (-1) always
                    // refreshes.
                    if (updatedTime > group.updatedTime || updatedTime == -1L) {

                        if (snackbar != null && snackbar.isShown())
                            snackbar.b(Snackbar.Callback.DISMISS_EVENT_MANUAL);

                        if (swipeRefreshLayout.v) {
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.setEnabled(false);
                        }

                        refreshAll();
                    }
                }
            } else if ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction())) {
                // Shows the spinner and asks the server for fresh group data. Meanwhile it
                // recomputes the settled markers for the rows already in memory and redraws them.
                if (!isFinishing()) {

                    swipeRefreshLayout.setRefreshing(true);
                    loadGroupTransactions(group);

                    updateSettledMarkers();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @NonNull
    @Override
    public final BaseViewModel createViewModel() {
        // ViewModelProvider on this activity returns the same GroupViewVM instance here and at
        // each LoadGroup dispatch.
        return new ViewModelProvider(this).get(GroupViewVM.class);
    }

    @Override
    public final void handleViewEffect(Object data) {
        GroupViewEffect effect = (GroupViewEffect) data;
    }

    @Override
    public final void loadGroupImage(Object data) {
        GroupViewState config = (GroupViewState) data;
        // Private and public groups get different pattern drawables, which are shown both while
        // the image loads and when the URL fails.
        RequestBuilder<Drawable> request = GlideHelper.with(this).load(config.imageUrl);
        boolean privateGroup = config.privateGroup;
        request.placeholder(privateGroup ? R.drawable.private_group_pattern1 : R.drawable.public_group_pattern1)
                .error(privateGroup ? R.drawable.private_group_pattern1 : R.drawable.public_group_pattern1)
                .into(binding.groupSearchToolbar.groupImage);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.info(TAG, "---------- OnCreate-----------");

        binding = ActivityGroupViewBinding.inflate(LayoutInflater.from(this));

        setContentView(binding.getRoot());

        binding.groupSearchToolbar.flBack.setOnClickListener(new BackButtonClickListener(1, this));

        toolbar = binding.groupSearchToolbar.toolbar;
        // Adds 8dp of right padding, converted to pixels for this screen's density.
        toolbar.setPadding(0, 0, (int) AppUtils.dpToPx(8, this), 0);
        setSupportActionBar(toolbar);

        database = WalnutDatabase.getInstance(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        isResumed = true;

        Intent intent = getIntent();
        // A fresh launch reads ids from the intent. A recreation reads them from the bundle
        // written by onSaveInstanceState, which never stores TxnId, so a restored activity gets -1
        // and does not reopen the split editor.
        if (savedInstanceState == null) {
            groupId = getIntent().getLongExtra(SAVED_GROUP_ID, -1);
            newGroupCreated = getIntent().getBooleanExtra(SAVED_NEW_GROUP_CREATED, false);
            origin = getIntent().getStringExtra(SAVED_ORIGIN);
            txnId = intent.getLongExtra("TxnId", -1);
            // An id of -1 means the caller passed the whole Group object instead of a database id.
            if (groupId == -1L) {
                group = (Group) getIntent().getSerializableExtra(SAVED_GROUP);
            }

            Boolean clickFromNotification = getIntent().getBooleanExtra("FromNotificationClick", false);
            if (clickFromNotification) {
                AnalyticsTracker.getInstance(this).track(AnalyticsEvent.NotificationClicked.INSTANCE);
            }
        } else {
            groupId = savedInstanceState.getLong(SAVED_GROUP_ID, -1);
            newGroupCreated = savedInstanceState.getBoolean(SAVED_NEW_GROUP_CREATED, false);
            origin = savedInstanceState.getString(SAVED_ORIGIN);
            txnId = savedInstanceState.getLong("TxnId", -1);
            if (groupId == -1L) {
                group = (Group) savedInstanceState.getSerializable(SAVED_GROUP);
            }
        }
        // Consume the extra
        intent.removeExtra("TxnId");

        // This is the intent built by updateNotifications. It cancels the grouped notification (id
        // 5009) and clears the queued lines. Its EXTRA_TEXT holds a group UUID, and when that UUID
        // is found, the group replaces whatever the extras named.
        if (TextUtils.equals(intent.getAction(), "TxnSplit")) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5009);
            prefs.edit().putString("Pref-NotificationText", null).apply();

            String txnSplitPhoneNo = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(txnSplitPhoneNo)) {
                group = database.getGroupByUUID(txnSplitPhoneNo);
                if (group != null)
                    groupId = group.get_id();
            }
        }

        // Dispatches a LoadGroup action for groupId on the view model's coroutine scope. This runs
        // before the checks below, so it happens even when they then finish the activity.
        GroupViewVM viewModel = new ViewModelProvider(this).get(GroupViewVM.class);

        GroupViewAction.LoadGroup loader = new GroupViewAction.LoadGroup(groupId);

        CoroutineBridge.launch(
                ViewModelKt.getViewModelScope(viewModel),
                null,
                0,
                new DispatchActionBlock(viewModel, loader, null),
                3
        );

        // A caller may pass the id of a notification to dismiss on arrival; -1 means none.
        final int notificationId = intent.getIntExtra("NotificationId", -1);
        if (notificationId != -1) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }

        // With neither an id nor a Group object, or with no signed-in user, there is nothing to
        // show.
        if ((groupId < 0 && group == null) || CurrentUserProvider.getCurrentUser(GroupViewActivity.this) == null) {
            finish();
            return;
        }

        if (group == null) {
            group = database.getGroupById(groupId);
        }

        if (group == null) {
            finish();
            return;
        }

        // Each member's name is chosen in order: the name from the phone's contacts, then the name
        // stored on the member, then the number itself. For example, a member with no contact and
        // an empty name maps the number to itself.
        if (group.getMembers() != null) {
            memberNames = new HashMap<>();
            for (Group.GroupMember member : group.getMembers()) {
                String contactName = ContactsResolver.contactNameLookup(this, member.number);
                if (contactName != null) {
                    memberNames.put(member.number, contactName);
                } else if (!TextUtils.isEmpty(member.name)) {
                    memberNames.put(member.number, member.name);
                } else {
                    memberNames.put(member.number, member.number);
                }
            }
        }
        AppLogger.debug(TAG, "mGroup ID " + groupId + " mGroup " + group);

        if (group != null)
            groupColor = GroupColorProvider.Companion.getGroupColor(this, group);
        else
            groupColor = ColorResources.getGroupColor((int) groupId, this);

        // The accent for the spinner and list is the group colour blended with the base background
        // colour.
        refreshColor = AppUtils.blendColors(this, ContextColors.getColor(this, R.color.background_color_level0), groupColor);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextColors.getColor(this, R.color.group_background_level2));

        mainLayout = binding.AGVMainLayout;
        // The help listener is attached only until the preference marks split help as shown, and
        // it removes itself on its first layout pass.
        if (!prefs.getBoolean("Pref-SplitHelpShown", false))
            mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(splitHelpLayoutListener);

        bottomSheet = new TransactionOptionsSheet();

        rootLayout = binding.AGVMainLayout;
        // Checks every layout pass for the soft keyboard; the listener is removed again in
        // onDestroy.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        toolbarContainer = binding.groupSearchToolbar.toolbarCL;
        searchBar = binding.groupSearchToolbar.searchBarCL;
        homeBackButton = binding.groupSearchToolbar.homeBackIB;
        searchEditText = binding.groupSearchToolbar.searchET;
        searchCancelButton = binding.groupSearchToolbar.searchCancelIB;
        bottomContainer = binding.AGVCommentContainer.rootView;
        filterByMeButton = binding.groupSearchToolbar.filterByMeBtn;

        balanceLabel = binding.getBackupOrOwe;
        balanceAmount = binding.getBackupOrOweAmount;
        incomingOrOutgoingIcon = binding.ivIncomingOrOutgoing;
        binding.cvGroupSummary.setOnClickListener(new SummaryClickListener(1, this));

        // The transactions list is created here and handed to the adapter. memberNames may be
        // null. The listener fields are already set because field initialisers run before
        // onCreate.
        adapter = new TransactionAdapter(this, refreshColor,
                transactions = new ArrayList<SplitTransaction>(),
                memberNames,
                this.onTransactionClickListener,
                this.onViewTransactionClickListener,
                this.onGroupMsgTouch,
                DisplaySettings.get(this));

        adapter.actionClickListener = this.contactClickListener;

        emptyStateContainer = binding.AGVGroupDefaultContainer;
        ImageView emptyStateImageView = binding.AGVGroupDefaultImage;
        // If the large empty-state drawable runs out of memory while decoding, the error is logged
        // and the screen carries on without the image.
        try {
            emptyStateImageView.setImageResource(R.drawable.group_empty_state);
        } catch (OutOfMemoryError oOME) {
            AppLogger.debug(TAG, "Exception : " + oOME);
        }

        recyclerView = binding.AGVList;
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(1);
        // Stacking from the end keeps a short list anchored at the bottom, so its last rows sit
        // just above the comment area.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.K.add(new RecyclerTouchListener());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dX, int dY) {
                // Any vertical scroll marks the keyboard as shown and clears any pending scroll
                // marker.
                if (dY != 0 && !keyboardShown)
                    keyboardShown = true;

                if (scrollState == UNSCHEDULED_SCROLL_TXN_ADD) {
                    scrollState = UNSCHEDULED_SCROLL_NONE_OP;
                } else if (scrollState == UNSCHEDULED_SCROLL_REMINDER) {
                    scrollState = UNSCHEDULED_SCROLL_NONE_OP;
                } else if (scrollState == UNSCHEDULED_SCROLL_SEPARATOR) {
                    scrollState = UNSCHEDULED_SCROLL_NONE_OP;
                }
            }
        });

        TextChangeEventObservable searchTextEvents = new TextChangeEventObservable(searchEditText);
        // The initial text is skipped, so attaching the listener does not start a search. Typing
        // is then debounced to 300 ms of quiet, and repeats of the same query are dropped before
        // SearchTextConsumer runs on the main thread. The subscription is disposed in onDestroy.
        Disposable searchTextDisposable = new InitialValueSource.SkipInitial(searchTextEvents)
                .debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .subscribeOn(BackgroundSchedulers.background)
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(new SearchTextConsumer(this, 0));
        disposables.add(searchTextDisposable);

        homeBackButton.setOnClickListener(new SearchBackClickListener(1, this));

        searchCancelButton.setOnClickListener(new SearchCancelClickListener(1, this));

        searchEditText.setOnEditorActionListener(new SearchEditorActionListener());

        searchEditText.setOnClickListener(new ClickListenerWithContext(0, this));

        filterByMeButton.setOnClickListener(new SecondaryClickListener(1, this));

        swipeRefreshLayout = binding.SwipeRefresh;
        swipeRefreshLayout.setColorSchemeColors(refreshColor);
        // The pull gesture stays disabled. The spinner is driven only from code, such as the
        // payment-update broadcast and the query callback.
        swipeRefreshLayout.setEnabled(false);

        boolean isPrivateGroup = group.isPrivateGroup();
        ImageView imageview = (ImageView) toolbar.findViewById(R.id.ivPrivateGroup);
        if (isPrivateGroup) {
            imageview.setVisibility(View.VISIBLE);
        } else {
            imageview.setVisibility(View.GONE);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("walnut.app.WALNUT_UPDATE_GROUP");
        filter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
        filter.addAction("walnut.app.WALNUT_UPDATE");
        localBroadcastManager.registerReceiver(walnutReceiver, filter);

        refreshGroupHeader();

        // refreshGroupHeader reloads the group from the database and sets it to null when the row
        // is gone. This check then stops the rest of setup for a screen that is already finishing.
        if (this.group != null) {
            updateNotifications();

            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            commentContainer = binding.AGVCommentContainer.CCLContainer;
            commentEditText = binding.AGVCommentContainer.CCLComment;
            sendButton = binding.AGVCommentContainer.CCLSend;
            // The send button starts in add mode, with its tag set to false.
            sendButton.setImageResource(R.drawable.ic_add);
            sendButton.setTag(Boolean.FALSE);
            sendButton.setOnClickListener(new AddButtonClickListener(0, this));
            commentEditText.addTextChangedListener(new CommentTextWatcher(this));

            commentEditText.setOnFocusChangeListener(new CommentFocusChangeListener());

            // Private groups disable the comment field and show a notice in it instead.
            if (group.isPrivateGroup()) {
                commentEditText.setEnabled(false);
                commentEditText.setText(getString(R.string.private_group_chat_disabled));
            }

            // A TxnId from the intent opens the split editor for that transaction straight away
            // instead of querying the server.
            if (txnId != -1L) {
                startSplitEditFor(null, txnId);
            } else {
                loadGroupTransactions(group);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        AppLogger.info(TAG, "---------- onResume -----------");

        // Finishes if the group is gone or the user has signed out since creation. The toast says
        // which of the two happened.
        if (group == null || CurrentUserProvider.getCurrentUser(this) == null) {
            if (CurrentUserProvider.getCurrentUser(this) == null)
                Toast.makeText(this, getString(R.string.user_not_verified), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, getString(R.string.group_deleted_msg), Toast.LENGTH_SHORT).show();
            finish();
        }

        isResumed = true;

        // Runs after isResumed is set, because updateNotifications returns early while it is
        // false. The call drops this group's lines from the pending notification.
        updateNotifications();
    }

    @Override
    public final void onStart() {
        AppLogger.info(TAG, "---------- onStart -----------");
        super.onStart();
    }

    @Override
    public final void onPause() {
        super.onPause();

        isResumed = false;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(SAVED_GROUP_ID, groupId);
        outState.putBoolean(SAVED_NEW_GROUP_CREATED, newGroupCreated);
        outState.putString(SAVED_ORIGIN, origin);
        // Mirrors the restore branch of onCreate: the Group object is serialized only when there
        // is no id to look it up by.
        if (groupId == -1L)
            outState.putSerializable(SAVED_GROUP, group);
    }

    @Override
    public final void onStop() {
        AppLogger.info(TAG, "------- onStop------- ");
        super.onStop();

        AppLogger.debug(TAG, "READ group time set as " + System.currentTimeMillis() * 1000L);
        // Stores the current time in milliseconds multiplied by 1000 as the read time for groups,
        // the same unit refreshGroupHeader writes.
        prefs.edit().putLong("Pref-ReadGroupsTime", System.currentTimeMillis() * 1000L).apply();
    }

    @Override
    public final void onDestroy() {
        AppLogger.info(TAG, "------- onDestroy------- ");
        super.onDestroy();

        if (localBroadcastManager != null)
            localBroadcastManager.unregisterReceiver(walnutReceiver);

        if (snackbar != null && snackbar.isShown())
            snackbar.b(Snackbar.Callback.DISMISS_EVENT_MANUAL);

        // rootLayout is still null if onCreate finished early, before the keyboard listener was
        // attached.
        if (rootLayout != null)
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);

        // Stops the search text subscription so it no longer calls into this activity.
        disposables.dispose();
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open search, clearing the query and restoring the comment area and
        // header. It leaves the screen only when search is already closed.
        if (searchBar.getVisibility() == View.VISIBLE) {
            searchQuery = null;

            bottomContainer.setVisibility(View.VISIBLE);
            toggleSearchBar(false);

            refreshGroupHeader();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void finish() {

        // Keeps any result intent prepared earlier, such as one with the ReloadData action, and
        // always returns RESULT_OK with the group id. ReloadGroups is added only when a new group
        // was created.
        if (resultIntent == null)
            resultIntent = new Intent();

        if (newGroupCreated)
            resultIntent.putExtra("ReloadGroups", true);

        resultIntent.putExtra(SAVED_GROUP_ID, groupId);
        setResult(RESULT_OK, resultIntent);
        super.finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        AppLogger.info(TAG, "------- onCreateOptionsMenu------- ");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group_view, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_search) {
            AnalyticsTracker.getInstance(this).track(AnalyticsEvent.GroupSearchClicked.INSTANCE);

            if (toolbar != null) {
                // The empty-state art is hidden while the search bar is open.
                if (emptyStateContainer.getVisibility() != View.INVISIBLE) {
                    emptyStateContainer.setVisibility(View.INVISIBLE);
                }

                // Save list state so we can restore it after closing search
                listState = recyclerView.getLayoutManager().onSaveInstanceState();

                // Hide all menu items
                Menu menu = toolbar.getMenu();
                menu.setGroupVisible(R.id.main_menu_group, false);

                toolbarContainer.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                bottomContainer.setVisibility(View.GONE);

                // The circular reveal takes its size from the bar's width and height, which are
                // zero until the bar is laid out. So the reveal waits one layout pass and then
                // unregisters this listener.
                searchBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public final void onGlobalLayout() {
                        searchBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Reveal the search bar once it has been laid out
                        toggleSearchBar(true);
                    }
                });

            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission requests started through permissionHandler complete here; without a handler
        // the result only reaches the superclass.
        if (permissionHandler != null) {
            permissionHandler.onRequestPermissionsResult(this,
                    requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String selectedTxnUUID;
        switch (requestCode) {
            // Code 4463 and the three quick settlement codes share one handler: a successful
            // result reloads the list from the database.
            case 4463:
            case QUICK_SETTLEMENT_OF_USER:
            case QUICK_SETTLEMENT_OF_PAYMENT:
            case QUICK_SETTLEMENT_ADD_TRANSACTION_TO_PAYMENT: {
                if (resultCode == RESULT_OK && data != null && group != null
                                            && CurrentUserProvider.getCurrentUser(this) != null) {
                    refreshTransactionList();
                }
            }
            break;
            // The transaction chosen in the picker comes back by id and goes straight into the
            // split editor. When nothing was chosen, transactionActionPending is cleared.
            case SPLIT_TXN_REQUEST:
                if (resultCode == RESULT_OK && data != null && group != null
                        && CurrentUserProvider.getCurrentUser(this) != null) {
                    long txnId = data.getLongExtra(EXTRA_TRANSACTION_ID, -1L);
                    String addedByNumber = data.getStringExtra(EXTRA_ADDED_BY_NUMBER);
                    origin = data.getStringExtra(SAVED_ORIGIN);

                    if (txnId != -1L) {
                        // An empty origin defaults to the picker screen's name.
                        if (TextUtils.isEmpty(origin))
                            origin = "SelectTxnActivity";

                        // ReloadData on the returned intent is passed on to this screen's own
                        // caller through resultIntent, which finish() uses.
                        if (TextUtils.equals(data.getAction(), "ReloadData")) {
                            resultIntent = new Intent();
                            resultIntent.setAction("ReloadData");
                        }

                        startSplitEditFor(addedByNumber, txnId);
                    } else {
                        transactionActionPending = false;
                    }
                } else {
                    transactionActionPending = false;
                }
                break;
            case SPLIT_EDIT_REQUEST:
                // Cleared first, since every outcome from the editor ends the pending action.
                transactionActionPending = false;

                if (resultCode == RESULT_OK && data != null && group != null && CurrentUserProvider.getCurrentUser(this) != null) {

                    selectedTxnUUID = data.getStringExtra("SplitTxnUUID");
                    boolean splitEqually = data.getBooleanExtra("SplitTxnStatus", true);
                    boolean isEdit = data.getBooleanExtra("SplitTxnEdited", true);
                    int splitMode = data.getIntExtra("SplitType", Event2.EQUALLY.value);
                    boolean deleted = data.getBooleanExtra("SplitTxnDeleted", false);
                    if (!TextUtils.isEmpty(selectedTxnUUID)) {

                        SplitTransaction splitTransaction = database.getSplitTransactionByUUID(selectedTxnUUID);
                        // A deleted split has no database row left, so the group is reloaded from
                        // the server instead.
                        if (deleted && splitTransaction == null) {
                            loadGroupTransactions(group);
                            return;
                        }

                        // SplitTxnEdited false means a new split. It is shown at once, kept in
                        // editedTransactions so a database reload does not hide it, counted by
                        // split mode in analytics, and posted to the server.
                        if (!isEdit) {
                            splitTransaction.mSplitEqually = splitEqually;
                            if (editedTransactions == null)
                                editedTransactions = new ArrayList<>();

                            boolean existingTransaction = false;
                            // If this transaction already exists , do not change the order
                            // else added as the last transaction
                            for (SplitTransaction txn : transactions) {
                                if (TextUtils.equals(txn.getUUID(), splitTransaction.getUUID())) {
                                    existingTransaction = true;
                                }
                            }

                            // The split is added to editedTransactions even when it is already
                            // listed; refreshTransactionList drops it from there once the database
                            // returns it.
                            editedTransactions.add(splitTransaction);
                            if (!existingTransaction) {
                                transactions.add(splitTransaction);
                            }
                            adapter.notifyDataSetChanged();
                            // Scrolls to the last adapter position so the new split is visible.
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);

                            if (TextUtils.equals(data.getAction(), "ReloadData")) {
                                resultIntent = new Intent();
                                resultIntent.setAction("ReloadData");
                            }

                            if (splitMode == Event2.EQUALLY.value)
                                AnalyticsTracker.getInstance(this).track(new AnalyticsEvent.SplitEquallyAdded(splitTransaction.getAmount()));
                            else if (splitMode == Event2.BY_AMOUNT.value)
                                AnalyticsTracker.getInstance(this).track(new AnalyticsEvent.SplitByAmountAdded(splitTransaction.getAmount()));
                            else if (splitMode == Event2.BY_SHARE.value)
                                AnalyticsTracker.getInstance(this).track(new AnalyticsEvent.SplitByShareAdded(splitTransaction.getAmount()));

                            createSplitTransaction(splitTransaction);
                        } else {

                            // On the edit path the list reloads only while search is closed, so
                            // filtered results stay as they are; the change is then sent through
                            // updateSplitTransaction.
                            splitTransaction.mSplitEqually = splitEqually;

                            if (searchBar.getVisibility() == View.GONE)
                                refreshTransactionList();

                            AnalyticsTracker.getInstance(this).track(AnalyticsEvent.SplitEdited.INSTANCE);

                            updateSplitTransaction(splitTransaction);
                        }
                    }
                }
                break;
            case EDIT_TXN_REQUEST:
                // After an edit, the header is refreshed from the database and the view model
                // reloads the group by id.
                if (resultCode == RESULT_OK) {
                    refreshGroupHeader();

                    GroupViewVM viewModel = new ViewModelProvider(this).get(GroupViewVM.class);

                    GroupViewAction.LoadGroup loader = new GroupViewAction.LoadGroup(groupId);

                    CoroutineBridge.launch(
                            ViewModelKt.getViewModelScope(viewModel),
                            null,
                            0,
                            new DispatchActionBlock(viewModel, loader, null),
                            3
                    );
                }
                break;
            default:
                AppLogger.info(TAG, getString(R.string.unknown_activity_request_code, requestCode));
        }
    }

    @Override
    public final void onBottomSheetDismissed() {
        AppLogger.debug(TAG, "onBottomSheetFragmentDismiss");
    }

    public final void refreshGroupHeader() {
        if (isFinishing())
            return;

        // A group passed as an object (groupId -1) is not reloaded here and keeps its in-memory
        // state.
        if (groupId != -1L)
            this.group = database.getGroupById(groupId);

        if (this.group == null || CurrentUserProvider.getCurrentUser(this) == null) {
            finish();
            return;
        }

        // When bit value 1 of the group's flags is set, it is cleared and saved. The group and the
        // read-groups preference are then stamped with the current time in milliseconds times 1000
        // before the call below.
        if ((group.getFlags() & 1) != 0) {
            group.setFlags(group.getFlags() & ~1);
            database.updateGroup(group);

            group.updatedTime = System.currentTimeMillis() * 1000L;
            AppLogger.debug(TAG, "READ group time set as " + group.updatedTime);
            prefs.edit().putLong("Pref-ReadGroupsTime", group.updatedTime).apply();
            d9_2.h(localBroadcastManager, false,
                        group.getUUID(), group.updatedTime);
        }

        groupDisplayName = group.getDisplayGroupName(this, CurrentUserProvider.getCurrentUser(this));
        currencyFormat = NumberFormatUtils.getCurrencyFormat(this);
        // The integer format drops fractions and thousands separators, so 12345.6 formats as
        // 12346.
        integerFormat = NumberFormat.getIntegerInstance();
        integerFormat.setMaximumFractionDigits(0);
        integerFormat.setGroupingUsed(false);

        group.getYourContribution().doubleValue();
        Math.abs(group.getYouSettled().doubleValue());
        Math.abs(group.getYouReceived().doubleValue());
        double balanceForUser = group.getYouOwe();

        balanceLabel.setVisibility(View.VISIBLE);
        balanceAmount.setVisibility(View.VISIBLE);

        // The sign of getYouOwe picks the label: negative shows "you get", positive shows "you
        // pay", and zero shows settled. For example, -250.0 shows "you get" with 250 in the
        // currency format. The amount view is hidden only when the balance is settled.
        if (balanceForUser < 0) {
            balanceLabel.setText(R.string.you_get);
            balanceAmount.setText(TextUtils2.styleAmount(currencyFormat.format(Math.abs(balanceForUser))));
            balanceAmount.setVisibility(View.VISIBLE);
            incomingOrOutgoingIcon.setImageResource(R.drawable.ic_group_credit_txn);
        } else if (balanceForUser > 0) {
            balanceLabel.setText(R.string.you_pay);
            balanceAmount.setText(TextUtils2.styleAmount(currencyFormat.format(Math.abs(balanceForUser))));
            balanceAmount.setVisibility(View.VISIBLE);
            incomingOrOutgoingIcon.setImageResource(R.drawable.ic_group_debit_txn);
        } else {
            balanceLabel.setText(R.string.expenses_settled);
            balanceAmount.setVisibility(View.GONE);
            incomingOrOutgoingIcon.setImageResource(R.drawable.ic_group_settled);
        }

        String groupName = groupDisplayName;
        String groupMemberNames = group.getSpannableMemberNames(this, 2, CurrentUserProvider.getCurrentUser(this)).toString();

        TextView title = (TextView) toolbar.findViewById(R.id.title);
        if (title != null) {
            title.setText(groupName);
        }

        TextView tv = (TextView) toolbar.findViewById(R.id.subTitle);
        if (tv != null) {
            tv.setText(groupMemberNames);
            if (TextUtils.isEmpty(groupMemberNames)) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
            }
        }
        toolbarContainer.setOnClickListener(new ToolbarClickListener(0, this));

        refreshTransactionList();
    }

    public final void refreshTransactionList() {
        // This is the last adapter position before the reload. It is compared with the new last
        // position below to tell whether rows were added.
        int oldItemCount = adapter.getItemCount() - 1;

        transactions.clear();
        transactions.addAll(database.getSplitTransactionsForGroup(group.getUUID()));
        updateSettledMarkers();

        // The empty state looks only at database rows. The link row is added later, so a public
        // group can show that single row together with the empty-state art.
        if (transactions.size() == 0) {
            emptyStateContainer.setVisibility(View.VISIBLE);
            emptyStateContainer.animate().alpha(1f);
        } else {
            emptyStateContainer.animate().alpha(0f);
            emptyStateContainer.setVisibility(View.GONE);
        }

        // For example, if editedTransactions holds A and B and the database now returns A, then B
        // is appended to the list and A is removed from editedTransactions, leaving only B
        // pending.
        if (editedTransactions != null) {
            ArrayList<SplitTransaction> txnToRemove = new ArrayList<SplitTransaction>();
            for (SplitTransaction txnInEdit : editedTransactions) {
                boolean isPresent = false;
                for (SplitTransaction txnInList : transactions) {
                    if (TextUtils.equals(txnInList.getUUID(), txnInEdit.getUUID()))
                        isPresent = true;
                }
                if (!isPresent)
                    transactions.add(txnInEdit);
                else
                    txnToRemove.add(txnInEdit);
            }
            // Removal is deferred to this second loop because removing while iterating
            // editedTransactions would throw ConcurrentModificationException.
            for (SplitTransaction txnInEdit : txnToRemove) {
                editedTransactions.remove(txnInEdit);
            }
        }

        // Sorting happens before the link row is inserted, so that row always stays at index 0.
        Collections.sort(transactions, new SplitTransactionComparator());

        // Public groups get a type-14 row at the top that carries a share-link message. A group
        // named DIRECT in any letter case gets the other text. The row takes the date of the first
        // sorted row, or the current date when the list is empty, and is owned by the current
        // user.
        if (!group.isPrivateGroup()) {
            SplitTransaction linkBlock = new SplitTransaction();
            linkBlock.setType(14);
            if (TextUtils.equals(group.getName().toUpperCase(), "DIRECT"))
                linkBlock.setNote(getString(R.string.share_group_link2));
            else
                linkBlock.setNote(getString(R.string.share_group_link1, group.getName()));

            if (transactions.size() > 0)
                linkBlock.setDate(transactions.get(0).getDate());
            else
                linkBlock.setDate(new Date());

            linkBlock.setOwner(CurrentUserProvider.getCurrentUser(this));
            transactions.add(0, linkBlock);
        }

        adapter.notifyDataSetChanged();

        if (transactions.size() > 0) {
            SplitTransaction lastTransaction = transactions.get(transactions.size() - 1);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Auto-scroll happens only when the list grew and either the last row belongs to the
            // current user or the view is within two rows of the end. For example, 20 rows with
            // row 17 last visible gives 19 - 17 = 2, which still scrolls.
            if (lastTransaction.getOwner().equals(CurrentUserProvider.getCurrentUser(this))
                    || (adapter.getItemCount() - 1 - layoutManager.findLastVisibleItemPosition() <= 2)) {
                if (oldItemCount < adapter.getItemCount() - 1) {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        }
    }

    @Override
    public final void editTransaction(SplitTransaction txn) {
        AppLogger.debug(TAG, "editTransaction");

        if (bottomSheet.E())
            bottomSheet.u0();

        // Opens the editor for an existing split. The UUID identifies the split, TxnId -1 means no
        // Transaction to split, and the result returns under SPLIT_EDIT_REQUEST.
        long groupId = this.groupId;
        String txnUUID = txn.getUUID();
        Intent nextIntent = new Intent(this, TxnSplitEditActivity.class);
        nextIntent.putExtra("GroupID", groupId);
        nextIntent.putExtra("TxnId", -1L);
        nextIntent.putExtra("SplitTxnUUID", txnUUID);
        nextIntent.putExtra(EXTRA_ADDED_BY_NUMBER, (String) null);
        int requestCode = SPLIT_EDIT_REQUEST;
        startActivityForResult(nextIntent, requestCode);
    }

    @Override
    public final void deleteTransaction(SplitTransaction txn) {
        AppLogger.debug(TAG, "deleteTransaction");

        if (bottomSheet.E())
            bottomSheet.u0();

        confirmDeleteTransaction(txn);
    }

    public final void confirmDeleteTransaction(final SplitTransaction txn) {
        if (txn == null)
            return;

        // Only the split's owner, or the member recorded as having added it, may delete it; anyone
        // else gets no dialog.
        if (!txn.getOwner().equals(CurrentUserProvider.getCurrentUser(this))
                && (txn.getAddedBy() == null ||
                (txn.getAddedBy() != null && !txn.getAddedBy().number.equals(CurrentUserProvider.getCurrentUser(this).number))))
            return; // only the owner or the member who added it may delete

        String deleteMessage = "";
        boolean deletedTxn = false;
        // Types 1, 8 and 13 get the expense message, and types 2, 9 and 10 get the comment
        // message. Any other type returns without a dialog.
        if (1 == txn.getType()
                || 8 == txn.getType()
                || 13 == txn.getType()) {
            deletedTxn = true;
        } else if (2 == txn.getType()
                || 9 == txn.getType()
                || 10 == txn.getType()) {
            deletedTxn = true;
        }

        if (!deletedTxn)
            return;

        if (1 == txn.getType()
                || 8 == txn.getType()
                || 13 == txn.getType())
            deleteMessage = getString(R.string.delete_split_expense_message);
        else if (2 == txn.getType()
                || 9 == txn.getType()
                || 10 == txn.getType())
            deleteMessage = getString(R.string.delete_split_comment_message);

        // The split is handed to DeleteConfirmListener, which runs when Delete is tapped in the
        // sheet tagged ConfirmationBSD.
        GroupEditEvent confirmation = GroupEditEvent.SelectMembersResult.newInstance(deleteMessage, null, Boolean.TRUE);
        confirmation.setPositiveButton(getString(R.string.delete), new DeleteConfirmListener(this, txn));
        confirmation.setNegativeButton(getString(R.string.cancel), new CancelListener());
        confirmation.show(getSupportFragmentManager(), "ConfirmationBSD");
    }

    /**
     * Animates the bar with a circular reveal from its centre. Showing grows the radius from 0 to
     * half the width, and hiding shrinks it back; for example, a 1080 px bar uses centre x 540 and
     * a radius of 540. The end callback completes the switch. Hiding clears the text, restores the
     * toolbar and search item, and closes the keyboard. Showing focuses the field and opens the
     * keyboard.
     */
    public final void toggleSearchBar(final boolean show) {
        // get the center for the clipping circle
        int cx = (searchBar.getWidth()) / 2;
        int cy = searchBar.getHeight() / 2;

        // get the initial radius for the clipping circle
        float initialRadius = show ? 0 : (searchBar.getWidth() / 2);

        // get the final radius for the clipping circle
        float finalRadius = show ? (searchBar.getWidth() / 2) : 0;

        Animator anim = ViewAnimationUtils.createCircularReveal(searchBar, cx, cy, initialRadius, finalRadius);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationStart(Animator animator) {
            }

            @Override
            public final void onAnimationEnd(Animator animator) {
                if (!show) {
                    searchBar.setVisibility(View.GONE);
                    searchCancelButton.setVisibility(View.INVISIBLE);
                    searchEditText.setText(null);

                    if (toolbar != null) {
                        Menu menu = toolbar.getMenu();
                        MenuItem searchItem = menu.findItem(R.id.action_search);
                        searchItem.setVisible(true);

                        toolbarContainer.setVisibility(View.VISIBLE);
                    }

                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
                } else {
                    searchEditText.setFocusable(true);
                    searchEditText.setFocusableInTouchMode(true);
                    searchEditText.requestFocus();
                    inputMethodManager.showSoftInput(searchEditText, 0);
                }
            }
        });
        anim.setDuration(300);
        anim.start();
    }

    public final void loadGroupTransactions(Group groupUpdated) {

        AppLogger.debug(TAG, "Getting group transactions");

        if (groupUpdated == null) {
            return;
        }

        // A null group returns at once. Only group types 1 and 2 are queried on the server; for
        // any other type no request is made and no callback runs.
        if (groupUpdated.getType() == 1
                || groupUpdated.getType() == 2) {
            ArrayList<String> queryList = new ArrayList<>();
            // QueryGroupTask takes a list of group UUIDs; here the list holds only this group's
            // UUID.
            queryList.add(groupUpdated.getUUID());
            ApiClient.QueryGroupTask queryGroup =
                    new ApiClient.QueryGroupTask(this, queryList, database,
                            localBroadcastManager, CurrentUserProvider.getCurrentUser(this),
                            new ApiClient.ApiCallback() {
                                @Override
                                public final void onComplete(int status, Bundle bundle) {
                                    if (!GroupViewActivity.this.isFinishing()) {
                                        if (snackbar != null && snackbar.isShown())
                                            snackbar.b(Snackbar.Callback.DISMISS_EVENT_MANUAL);

                                        // Only status 1 shows an error, with a fallback text when
                                        // the bundle has none; other non-zero statuses show
                                        // nothing.
                                        if (status != 0) {
                                            if (status == 1) {
                                                String errorMsg = bundle.getString("ErrorString", "Check network settings and retry");
                                                Snackbar.make(recyclerView, errorMsg, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }

                                        // Whatever the status, the comment box is re-enabled and
                                        // the spinner is stopped and disabled.
                                        if (commentContainer != null && !commentContainer.isEnabled()) {
                                            commentContainer.setEnabled(true);
                                        }
                                        // The spinner's offsets run from one circle diameter above
                                        // the top to 80 dp down, converted to pixels.
                                        int END_OFFSET = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                80, GroupViewActivity.this.getResources().getDisplayMetrics());

                                        swipeRefreshLayout.setProgressViewOffset(false,
                                                0 - swipeRefreshLayout.getProgressCircleDiameter(),
                                                END_OFFSET + 0);
                                        swipeRefreshLayout.setRefreshing(false);
                                        swipeRefreshLayout.setEnabled(false);

                                        // A finished payment request goes back to NONE here, which
                                        // lets the next reminder click send again.
                                        if (paymentRequestState == PAYMENT_REMINDER_STATE_COMPLETE) {
                                            paymentRequestState = PAYMENT_REMINDER_STATE_NONE;
                                        }
                                    }
                                }
                            }, false);
            queryGroup.executeOnExecutor(ApiClient.getExecutor());
        }
    }

    /**
     * Reloads the header, list and notifications, then sets reloadPending. If search is open with
     * text, it reruns the adapter's filter so the results reflect the new data, first recording
     * the last position in itemCountBeforeSearch.
     */
    public final void refreshAll() {
        refreshGroupHeader();
        updateNotifications();

        reloadPending = true;

        if (searchBar.getVisibility() == View.VISIBLE) {
            String query = searchEditText.getText().toString();
            if (!TextUtils.isEmpty(query)) {
                itemCountBeforeSearch = adapter.getItemCount() - 1;
                adapter.new SearchFilter().filter(query);
            }
        }
    }

    public final void acceptTransaction(Group group, SplitTransaction txn) {
        // Sends the accept on the ApiClient executor; AcceptTransactionCallback gets this activity
        // and the split to handle the reply.
        AcceptTransactionCallback txnCallback = new AcceptTransactionCallback(GroupViewActivity.this, txn);
        ApiClient.AcceptTransactionTask acceptTxn = new ApiClient.AcceptTransactionTask(GroupViewActivity.this, group, txn, database, txnCallback);
        acceptTxn.executeOnExecutor(ApiClient.getExecutor());
    }

    public final void createSplitTransaction(final SplitTransaction transaction) {
        // For group types 5, 6 and 7 the group must first be created on the server, and this call
        // returns without posting the split.
        if (group.getType() == 5
                || group.getType() == 6
                || group.getType() == 7) {
            ApiClient.ApiCallback groupCallback = new ApiClient.ApiCallback() {
                @Override
                public final void onComplete(int status, Bundle bundle) {

                    if (status == 0) {
                        // On success this method runs again, and it posts the split only if
                        // group.getType() is then outside 5 to 7.
                        createSplitTransaction(transaction);
                    }
                }
            };

            // The group has to be created on the server before the split can be posted
            if (!groupCreationInProgress) {
                // The flag stops a second call from starting another create task; such a call just
                // returns.
                groupCreationInProgress = true;
                GroupCreateCallback groupApiCallback = new GroupCreateCallback(this, groupCallback);

                ApiClient.GroupCreateTask createTask = new ApiClient.GroupCreateTask(this,
                        this.group,
                        this.database,
                        groupApiCallback);
                createTask.executeOnExecutor(ApiClient.getExecutor());

                // The snackbar is indefinite, so it stays until something dismisses the reference
                // kept in createGroupSnackbar.
                createGroupSnackbar = Snackbar.make(mainLayout, R.string.split_txn_create_group, Snackbar.LENGTH_INDEFINITE);
                createGroupSnackbar.show();
            }
            return;
        }

        ApiClient.CreateSplitTransactionTask createSplitTransaction =
                new ApiClient.CreateSplitTransactionTask(GroupViewActivity.this, transaction,
                                    database, CurrentUserProvider.getCurrentUser(GroupViewActivity.this),
                                    new ApiClient.ApiCallback() {
                                        @Override
                                        public final void onComplete(int status, Bundle bundle) {
                                            AppLogger.debug(TAG, "status " + status + " bundle " + bundle);
                                            if (!isFinishing()) {
                                                // On success, the group is reloaded from the server
                                                // only when the reply names a group UUID and a split
                                                // id. On failure, the list is reloaded from the
                                                // database.
                                                if (status == 0) {
                                                    if (bundle != null) {
                                                        String updateGroupUUID = bundle.getString("GroupUUID");
                                                        long splitTxnId = bundle.getLong("SplitTxnId", -1);
                                                        if (updateGroupUUID != null
                                                                && splitTxnId != -1)
                                                            loadGroupTransactions(group);
                                                    }
                                                } else {
                                                    if (snackbar != null && snackbar.isShown())
                                                        snackbar.b(Snackbar.Callback.DISMISS_EVENT_MANUAL);

                                                    if (bundle != null)
                                                        AppLogger.debug(TAG, bundle.getString("ErrorString", null));
                                                    refreshTransactionList();
                                                }
                                            }
                                        }
                                    });
        createSplitTransaction.executeOnExecutor(ApiClient.getExecutor());
    }

    public final void updateSplitTransaction(final SplitTransaction transaction) {
        AppLogger.debug(TAG, "Calling updateSplitTransaction");
        // Swaps flag bits before sending: bit value 2 is cleared and bit value 1 is set. For
        // example, flags 2 become 1 and flags 6 become 5.
        transaction.setFlags((transaction.getFlags() & ~2L) | 1L);
        ApiClient.UpdateSplitTransactionTask createSplitTransaction =
                new ApiClient.UpdateSplitTransactionTask(GroupViewActivity.this, transaction,
                        new ApiClient.ApiCallback() {
                            @Override
                            public final void onComplete(int status, Bundle bundle) {

                                AppLogger.debug(TAG, "status " + status + " bundle " + bundle);
                                if (!isFinishing()) {
                                    if (status == 0) {
                                        if (bundle != null) {
                                            String updateGroupUUID = bundle.getString("GroupUUID");
                                            long splitTxnId = bundle.getLong("SplitTxnId", -1);
                                            if (updateGroupUUID != null
                                                    && splitTxnId != -1) {

                                                // A confirmed update makes the split type 1, saves
                                                // it, reloads from the server and scrolls to the
                                                // end.
                                                transaction.setType(1);
                                                database.updateSplitTransaction(transaction);
                                                loadGroupTransactions(group);

                                                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                                            }
                                        }
                                    } else {
                                        if (snackbar != null && snackbar.isShown())
                                            snackbar.b(Snackbar.Callback.DISMISS_EVENT_MANUAL);

                                        if (bundle != null) {
                                            String errorString = bundle.getString("ErrorString", null);
                                            AppLogger.debug(TAG, errorString);
                                        }
                                        // A failure turns the split back into type 8 for the owner
                                        // or type 13 for anyone else, the types
                                        // contactClickListener offers to resend. It also swaps the
                                        // bits back, clearing value 1 and setting value 2, so that
                                        // click routes the split to updateSplitTransaction again.
                                        if (transaction.getOwner().equals(CurrentUserProvider.getCurrentUser(GroupViewActivity.this)))
                                            transaction.setType(8);
                                        else
                                            transaction.setType(13);

                                        transaction.setFlags((transaction.getFlags() & ~1L) | 2L);
                                        database.saveSplitTransaction(transaction);

                                        // The list reloads only while search is closed, leaving
                                        // filtered results alone.
                                        if (searchBar.getVisibility() == View.GONE)
                                            refreshTransactionList();
                                    }
                                }
                            }
                        });
        createSplitTransaction.executeOnExecutor(ApiClient.getExecutor());
    }

    public final void startSplitEditFor(String addedByNumber, long txnId) {
        Transaction txn = database.getTransactionById(txnId);
        // A transaction that is already split does not open the editor; only the pending action is
        // cleared.
        if (!txn.isTxnSplit()) {
            long groupId = this.groupId;
            long txnIds = txn.get_id();
            Intent nextIntent = new Intent(this, TxnSplitEditActivity.class);
            nextIntent.putExtra("GroupID", groupId);
            nextIntent.putExtra("TxnId", txnIds);
            nextIntent.putExtra("SplitTxnUUID", (String) null);
            nextIntent.putExtra(EXTRA_ADDED_BY_NUMBER, addedByNumber);
            // If an editor is already in the task, the activities above it are cleared and it
            // receives this intent instead of a new instance being created.
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int requestCode = SPLIT_EDIT_REQUEST;
            startActivityForResult(nextIntent, requestCode);
        } else {
            transactionActionPending = false;
        }
    }

    /**
     * Scales searchCancelButton up or down over 250 ms. The button becomes visible when either
     * animation starts, and becomes invisible at the end only when hiding.
     */
    public final void animateFab(final boolean show) {
        int animId = show ? R.anim.fab_scale_up : R.anim.fab_scale_down;
        Animation animation = AnimationUtils.loadAnimation(this, animId);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
                searchCancelButton.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                if (!show) {
                    searchCancelButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(250);
        searchCancelButton.startAnimation(animation);
    }

    /**
     * Walks the list in its current order. The first type-4 row gets separatorGroupSettled, and
     * that row and every later row get pastGroupSettled. For example, types 1, 4, 1, 4 put the
     * separator on index 1 only and give pastGroupSettled false, true, true, true.
     */
    public final void updateSettledMarkers() {
        boolean pastGroupSettled = false;
        for (SplitTransaction txn : transactions) {
            if (txn.getDate().getTime() >= Long.MAX_VALUE)
                AppLogger.logException(new Exception("20 Dec 5828693 Exception"));

            if (txn.getType() == 4) {
                if (!pastGroupSettled)
                    txn.separatorGroupSettled = true;

                pastGroupSettled = true;
            }
            txn.pastGroupSettled = pastGroupSettled;
        }
    }

    /**
     * Rewrites the pending group-message notification once this group's messages have been seen.
     * The preference holds entries separated by U+FF0C, each in the form groupUUID:text.
     */
    public final void updateNotifications() {
        // Runs only while this screen is resumed, has a group and has a signed-in user.
        if (isFinishing() || group == null || !isResumed || CurrentUserProvider.getCurrentUser(this) == null)
            return;

        String messages = prefs.getString("Pref-NotificationText", null);
        if (!TextUtils.isEmpty(messages)) {

            String[] txnPhoneNoLines = messages.split("\uff0c");

            StringBuilder purgedNotifications = new StringBuilder();
            for (String txnPhoneNo : txnPhoneNoLines) {
                String[] items = txnPhoneNo.split(":");

                Group selGroup = database.getGroupByUUID(items[0]);
                // Keeps only entries whose group still exists and is not this group. For example,
                // entries A:hi, B:yo and C:ok while viewing B, with C deleted, leave only A:hi.
                if (selGroup != null && !TextUtils.equals(group.getUUID(), items[0])) {
                    purgedNotifications.append(txnPhoneNo + "\uff0c");
                }
            }
            // Any remaining entries are saved back without the trailing separator.
            if (!TextUtils.isEmpty(purgedNotifications)) {
                purgedNotifications.deleteCharAt(purgedNotifications.length() - 1);
                prefs.edit().putString("Pref-NotificationText", purgedNotifications.toString()).apply();
                messages = prefs.getString("Pref-NotificationText", null);

                if (!TextUtils.isEmpty(messages)) {
                    boolean activeNotification = true;
                    // On Android M and later the notification is rebuilt only if id 5009 is still
                    // showing, so a dismissed notification stays dismissed; below M it is always
                    // rebuilt.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            activeNotification = false;
                            StatusBarNotification[] notifications = manager.getActiveNotifications();
                            if (notifications != null && notifications.length > 0) {
                                for (StatusBarNotification notification : notifications) {
                                    if (notification.getId() == 5009) {
                                        activeNotification = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (activeNotification) {
                        txnPhoneNoLines = messages.split("\uff0c");
                        // The first entry supplies the tap target and the content text. The split
                        // limit of 2 keeps any colons inside the message text.
                        String[] items = txnPhoneNoLines[0].split(":", 2);
                        String singleMessage;
                        Group selGroup = database.getGroupByUUID(items[0]);
                        if (selGroup != null) {
                            // The wording depends on the entries: one entry gives "message
                            // (Name)", several give "messages (Name)", and an unknown group gives
                            // "Group messages". The count is prefixed below, for example "3
                            // messages (Trip)".
                            String groupLabel = "(" + selGroup.getDisplayGroupName(this, CurrentUserProvider.getCurrentUser(this)) + ")";
                            if (txnPhoneNoLines.length > 1)
                                singleMessage = "messages " + groupLabel;
                            else
                                singleMessage = "message " + groupLabel;
                        } else {
                            singleMessage = "Group messages";
                        }

                        PendingIntent pendingIntent;

                        // A tap delivers action TxnSplit with the first entry's group UUID in
                        // EXTRA_TEXT, the form onCreate handles. Request code 5009 with
                        // FLAG_UPDATE_CURRENT replaces the extras of an earlier matching
                        // PendingIntent.
                        Intent txnSplitIntent = TextUtils2.getLaunchIntent(this);
                        txnSplitIntent.setAction("TxnSplit");
                        txnSplitIntent.putExtra(Intent.EXTRA_TEXT, items[0]);
                        txnSplitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        if (TextUtils2.needsMutableFlag())
                            pendingIntent = PendingIntent.getActivity(this, 5009, txnSplitIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        else
                            pendingIntent = PendingIntent.getActivity(this, 5009, txnSplitIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                        InboxLineStyle bigTextStyle = new InboxLineStyle();
                        int iter = (txnPhoneNoLines.length > 6) ? 5 : txnPhoneNoLines.length - 1;
                        for (int i = iter; i >= 0; i--) {
                            String[] lineItems = txnPhoneNoLines[i].split(":", 2);
                            bigTextStyle.addLine(lineItems[1]);

                            if (!TextUtils.equals(lineItems[0], items[0])) {
                                singleMessage = "Group messages";
                            }
                        }

                        String title = txnPhoneNoLines.length + " " + singleMessage;

                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationBuilder builder = new NotificationBuilder(this, "1018");
                        builder.notification.icon = R.drawable.ic_axio_logo;
                        builder.setContentTitle(title);
                        builder.contentIntent = pendingIntent;
                        builder.setContentText(items[1]);
                        builder.setAutoCancel(true);
                        builder.color = getResources().getColor(R.color.appprimary);
                        bigTextStyle.summaryText = NotificationBuilder.limitCharSequenceLength("Ledgerly");
                        bigTextStyle.summaryTextSet = true;
                        builder.setStyle(bigTextStyle);
                        manager.notify(5009, builder.build());
                    }
                }
            } else {
                // With nothing left, the notification is cancelled and the preference is cleared.
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(5009);

                prefs.edit().putString("Pref-NotificationText", null).apply();
            }
        }
    }

    /**
     * Handles row taps. The view's tag holds the row's view holder, and its class picks the
     * handling.
     */
    public final View.OnClickListener onTransactionClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (group == null)
                return;

            if (view.getTag() instanceof TransactionAdapter.ExpenseViewHolder) {
                TransactionAdapter.ExpenseViewHolder splitHolder = (TransactionAdapter.ExpenseViewHolder) view.getTag();
                if (splitHolder != null) {
                    SplitTransaction splitTransaction = splitHolder.transaction;
                    if (splitTransaction != null) {
                        // Only type-1 expense rows open the details screen. They use
                        // SPLIT_EDIT_REQUEST, so changes made there return through the same result
                        // branch.
                        if (splitTransaction.getType() == 1) {
                            AnalyticsTracker.getInstance(GroupViewActivity.this).track(AnalyticsEvent.SplitDetailsOpened.INSTANCE);

                            long groupId = GroupViewActivity.this.groupId;
                            String txnUUID = splitTransaction.getUUID();
                            Intent nextIntent = new Intent(GroupViewActivity.this, TxnSplitDetailsActivity.class);
                            nextIntent.putExtra("GroupID", groupId);
                            nextIntent.putExtra("TxnId", -1L);
                            nextIntent.putExtra("SplitTxnUUID", txnUUID);
                            nextIntent.putExtra(EXTRA_ADDED_BY_NUMBER, (String) null);
                            int requestCode = SPLIT_EDIT_REQUEST;

                            startActivityForResult(nextIntent, requestCode);
                        }
                    }
                }
            } else if (view.getTag() instanceof TransactionAdapter.SettlementViewHolder) {
                TransactionAdapter.SettlementViewHolder settlementHolder = (TransactionAdapter.SettlementViewHolder) view.getTag();
                if (settlementHolder != null) {
                    SplitTransaction splitTransaction = settlementHolder.transaction;
                    if (splitTransaction != null) {
                        // Type-3 settlement rows show a toast of the form "receiver received
                        // amount from payer". The payer is the owner's name, or number when there
                        // is no name. The receiver is the formatted receiver name, looked up in
                        // contacts when empty, or the row's pos text when there is no receiver.
                        if (3 == splitTransaction.getType()) {
                            String primaryText = (splitTransaction.getOwner().name == null) ? splitTransaction.getOwner().number : splitTransaction.getOwner().name;
                            String secondaryText;
                            if (splitTransaction.getReceiver() != null) {
                                if (MemberNameResolver.instance == null)
                                    MemberNameResolver.instance = new MemberNameResolver();
                                Group.GroupMember receiver = splitTransaction.getReceiver();
                                if (TextUtils.isEmpty(receiver.name))
                                    receiver.name = ContactsResolver.contactNameLookup(GroupViewActivity.this, receiver.number);
                                secondaryText = receiver.getFormattedName();
                            } else
                                secondaryText = splitTransaction.getPos();

                            Toast.makeText(GroupViewActivity.this, secondaryText + " received " + TextUtils2.styleAmount(currencyFormat.format(splitTransaction.getAmount())) + " from " + primaryText, Toast.LENGTH_SHORT).show();
                        } else {
                            splitTransaction.getType();
                        }
                    }
                }
            }
        }
    };

    /**
     * Treats the keyboard as open when the window's hidden height, minus the action bar, exceeds
     * 150 px. For example, a root of 2000, a visible bottom of 1200 and a 150 px bar leave 650,
     * which counts as shown. The Rect below is reused on every layout pass.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        public final Rect r = new Rect();

        @Override
        public final void onGlobalLayout() {
            ActionBar ab = getSupportActionBar();
            // r is filled with the part of the window that is still visible
            rootLayout.getWindowVisibleDisplayFrame(r);
            int heightDiff = rootLayout.getRootView().getHeight() - r.bottom;
            if (ab != null)
                heightDiff = heightDiff - ab.getHeight();
            if (heightDiff > 150) {
                if (!keyboardShown) {
                    keyboardShown = true;
                }
            }
        }
    };

    /**
     * Runs once: it unregisters itself on the first layout pass and only logs.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener splitHelpLayoutListener = new
            ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    AppLogger.debug(TAG, "-- OnGlobalLayoutListener --");
                }
            };

    /**
     * Handles the action button inside rows. The new type is set and the adapter notified before
     * any request starts, so the row changes at once.
     */
    public final View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (view.getTag() instanceof TransactionAdapter.ExpenseViewHolder) {
                SplitTransaction splitTransaction = ((TransactionAdapter.ExpenseViewHolder) view.getTag()).transaction;
                // Type 10 becomes 9 and is accepted on the server.
                if (splitTransaction.getType() == 10) {
                    splitTransaction.setType(9);
                    adapter.notifyDataSetChanged();
                    acceptTransaction(group, splitTransaction);
                } else if (splitTransaction.getType() == 8
                        || splitTransaction.getType() == 13) {
                    if (splitTransaction.getType() == 8)
                        splitTransaction.setType(7);
                    else
                        splitTransaction.setType(12);
                    adapter.notifyDataSetChanged();
                    if ((splitTransaction.getFlags() & 2L) != 0L)
                        updateSplitTransaction(splitTransaction);
                    else {
                        AnalyticsTracker.getInstance(GroupViewActivity.this).track(AnalyticsEvent.SplitRejected.INSTANCE);
                        createSplitTransaction(splitTransaction);
                    }
                }

            } else if (view.getTag() instanceof TransactionAdapter.SettlementViewHolder) {
                SplitTransaction splitTransaction = ((TransactionAdapter.SettlementViewHolder) view.getTag()).transaction;
                // A settlement linked to a payment dials the receiver's number instead. If no
                // dialer activity is found, the failure is only logged.
                if (splitTransaction.mLinkedPaymentTxn != null) {
                    String phone = "tel:" + splitTransaction.mLinkedPaymentTxn.getReceiverPhoneNo();
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
                    try {
                        startActivity(callIntent);
                    } catch (ActivityNotFoundException e) {
                        AppLogger.error("Launch Activity Failed", e.getMessage());
                    }
                } else if (splitTransaction.getType() == 11) {
                    splitTransaction.setType(6);
                    adapter.notifyDataSetChanged();

                    if (paymentRequestState == PAYMENT_REMINDER_STATE_NONE) {
                        paymentRequestState = PAYMENT_REMINDER_STATE_INPROGRESS;

                        // The request asks the split's owner for the split amount and is sent as
                        // the current member.
                        Contact contact = Contact.newInstance(GroupViewActivity.this, splitTransaction.getOwner(), splitTransaction.getAmount());
                        String txnUUID = splitTransaction.getUUID();
                        String groupUUID = splitTransaction.getGroupUUID();
                        Group.GroupMember currentMember = CurrentUserProvider.getCurrentUser(GroupViewActivity.this);
                        PaymentRequestCallback requestCallback = new PaymentRequestCallback(GroupViewActivity.this, splitTransaction);
                        ApiClient.RequestPayment requestPayment = new ApiClient.RequestPayment(GroupViewActivity.this,
                                txnUUID, groupUUID, contact, currentMember, requestCallback);
                        requestPayment.executeOnExecutor(ApiClient.getExecutor());
                    }
                }
            }
        }
    };

    /**
     * Handed to the adapter in onCreate. These field initialisers run when the activity is
     * constructed, so both listeners exist by then.
     */
    public final ViewTransactionClickListener onViewTransactionClickListener = new ViewTransactionClickListener(this);

    public final GroupMessageTouchListener onGroupMsgTouch = new GroupMessageTouchListener(this);
}
