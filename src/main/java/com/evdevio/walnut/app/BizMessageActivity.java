/*
 * Lists the accounts held by WalnutApp whose type is 9 or 99, and shows an Info placeholder when
 * none match. reloadData filters WalnutApp.getAccounts() into mAccounts, the same list the adapter
 * was built on, and then switches the list and the placeholder on or off. A local broadcast
 * receiver is registered in onCreate and removed in onDestroy. It reruns reloadData on each
 * walnut.app.WALNUT_UPDATE, so the list follows changes made elsewhere. Tapping a row reads the
 * account from the holder that the adapter stored as the row's tag, then opens MessageViewActivity
 * with that account's id.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.views.Info;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.linearlistview.LinearListView;

import java.util.ArrayList;
import java.util.List;

public class BizMessageActivity extends AppCompatActivity {

    private static final String TAG = BizMessageActivity.class.getSimpleName();

    private WalnutApp mWalnutApp;
    private Toolbar mToolbar;

    private Info mNoBizInfo;
    private LinearListView mList;
    private BizMessageAdapter mBizMessageAdapter;
    /**
     * Shared with the adapter by reference. reloadData clears and refills this same instance
     * rather than replacing it, so the adapter sees the new contents once it is notified.
     */
    private ArrayList<Account> mAccounts;

    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "---------- onCreate-----------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_message);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mWalnutApp = WalnutApp.getInstance();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // An empty subtitle makes onSectionAttached hide the subtitle view entirely.
        onSectionAttached("Biz Messages", "", ContextCompat.getColor(this, R.color.theme_color));

        mAccounts = new ArrayList<Account>();
        mNoBizInfo = (Info) findViewById(R.id.no_biz_container);
        mList = (LinearListView) findViewById(R.id.biz_message_list);

        // Must exist before reloadData runs, because reloadData notifies this adapter.
        mBizMessageAdapter = new BizMessageAdapter(this,R.layout.list_item_biz_account, mAccounts);
        mList.setAdapter(mBizMessageAdapter);
        mList.setOnItemClickListener(mItemClickListener);

        reloadData();

        Tracker t = ((WalnutApp) this.getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());

        // Registered here and unregistered in onDestroy, so updates also refresh the list while
        // the activity is stopped but not yet destroyed.
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, makeWalnutIntentFilter());
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "---------- onStart-----------");
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "------- onCreateOptionsMenu------- ");
        // No menu items are inflated here; the up arrow comes from the action bar setup in
        // onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                // Up closes this screen and returns to whatever started it.
                finish();
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }

        return rv;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();
        if (mLocalBroadcastManager != null)
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
    }

    LinearListView.OnItemClickListener mItemClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {
            Log.d(TAG, "list view onItemClick");
            // The tag is the BizAccountHolder set in getView. Its account field holds whatever was
            // bound on the last getView, so the id matches the row on screen. A row without a tag
            // makes the click do nothing.
            BizMessageAdapter.BizAccountHolder holder = (BizMessageAdapter.BizAccountHolder) view.getTag();
            if (holder != null) {
                Intent intent = new Intent(BizMessageActivity.this, MessageViewActivity.class);
                intent.putExtra("AccountId", holder.account.get_id());
                startActivity(intent);
            }
        }
    };

    private void reloadData() {

        // The filter keeps source order. Example: accounts of types 1, 9 and 99 give two rows;
        // with no type 9 or 99 accounts the placeholder is shown.
        mAccounts.clear();
        for (Account account : mWalnutApp.getAccounts()) {
            if (account.getType() == 9 || account.getType() == 99) {
                mAccounts.add(account);
            }
        }
        // When the list is empty the adapter is not notified, but the list view is hidden, so
        // stale rows are not visible.
        if (mAccounts != null && mAccounts.size() > 0) {
            mBizMessageAdapter.notifyDataSetChanged();
            mNoBizInfo.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
        } else {
            mNoBizInfo.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
        }
    }

    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter registers only this action, yet the action is still checked before the
            // reload.
            if ("walnut.app.WALNUT_UPDATE".equals(action)) {
                Log.d(TAG, "mWalnutReceiver : walnut.app.WALNUT_UPDATE");
                reloadData();
            }
        }
    };

    /**
     * Public and static, so the filter can be built without an instance of this activity.
     */
    public static IntentFilter makeWalnutIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");

        return intentFilter;
    }

    /**
     * Looks up the title and subtitle views inside the toolbar and skips any it cannot find. The
     * background color is applied in every case.
     */
    public void onSectionAttached(String title, String subTitle, int color) {
        // Title
        TextView tvTitle = (TextView)mToolbar.findViewById(android.support.design.R.id.title);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }

        // SubTitle
        TextView tvSubTitle = (TextView)mToolbar.findViewById(R.id.sub_title);
        if (tvSubTitle != null ) {
            tvSubTitle.setText(subTitle);
            // An empty subtitle uses GONE rather than INVISIBLE, so it takes up no space under the
            // title.
            if(TextUtils.isEmpty(subTitle)) {
                tvSubTitle.setVisibility(View.GONE);
            } else {
                tvSubTitle.setVisibility(View.VISIBLE);
            }
        }

        mToolbar.setBackgroundColor(color);
    }

    class BizMessageAdapter extends ArrayAdapter<Account> {
        private Context context;
        private int layoutResourceId;
        private List<Account> data;

        public BizMessageAdapter(Context context, int layoutResourceId, List<Account> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            BizAccountHolder holder;

            // Views are inflated and looked up only when there is no recycled row; a recycled row
            // reuses the holder kept in its tag.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new BizAccountHolder();

                holder.icon = (ImageView)row.findViewById(R.id.biz_account_icon);
                holder.textSender = (TextView) row.findViewById(R.id.transaction_from);

                row.setTag(holder);

            } else {
                holder = (BizAccountHolder) row.getTag();
            }

            Account account = data.get(position);
            // Kept on the holder so the click listener can recover the account from the row view.
            holder.account = account;

            if (holder.textSender != null) {
                holder.textSender.setText(account.getDisplayName());
            }

            // Every row shows the same drawable, whatever the account.
            int resId = R.drawable.merchant_m;
            holder.icon.setImageResource(resId);

            return row;

        }

        class BizAccountHolder {
            ImageView icon;
            TextView textSender;
            public Account account;
        }
    }
}
