/*
 * Turns the app's own broadcast actions into updates on the shared HomeLayout. These cover
 * insights, payment reminders and statements, balance masking after security changes, and a status
 * bar for analysis and categorisation progress. Each branch matches one action string and reads or
 * writes homeLayout's fields directly. Those fields, such as the adapters, list views and status
 * views, must be set before any of these actions arrive. Actions matching no branch are ignored.
 */
package com.evdevio.walnut.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.payments.PaymentTransaction;

class HomeLayoutReceiver extends BroadcastReceiver {
    HomeLayoutReceiver(HomeLayout homeLayout) {
        this.homeLayout = homeLayout;
    }

    private final HomeLayout homeLayout;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("walnut.app.WALNUT_UPDATE_INSIGHTS".equals(intent.getAction())) {
            homeLayout.getInsights();
        } else if ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction())) {
            // Skipped until the reminder adapter exists. Otherwise the reminder list is linked to
            // statements in place, the adapter is redrawn, and then statements are reloaded.
            if (homeLayout.mReminderAdapter != null) {
                PaymentTransaction.linkPaymentTxnsToStmts(homeLayout.mDBHelper, homeLayout.mReminderList);
                homeLayout.mReminderAdapter.notifyDataSetChanged();
                homeLayout.getStmts();
            }
        } else if ("walnut.app.WALNUT_SECURITY_CHANGED_FORCE".equals(intent.getAction())) {
            // Both balance refreshes run after 500 ms on their views' queues. Each one checks that
            // the activity is not finishing before touching its adapter. This forced action does
            // this regardless of lock type.
            homeLayout.mAccountsListView.postDelayed(() -> {
                if(homeLayout.mActivity.isFinishing()) return;

                homeLayout.mAccountsAdapter.updateHideBalance();
                homeLayout.mAccountsAdapter.notifyDataSetChanged();
            }, 500);
            homeLayout.mCreditCardListView.postDelayed(() -> {
                if(homeLayout.mActivity.isFinishing()) return;

                homeLayout.mCreditCardAdapter.updateHideBalance();
                homeLayout.mCreditCardAdapter.notifyDataSetChanged();
            }, 500);

            // A pending refresh account stored on homeLayout reopens the balance update dialog and
            // marks it as shown.
            if(homeLayout.mRefreshBalAcc != null) {
                homeLayout.mAccountUpdateBalanceShown = true;
                homeLayout.showAccountBalanceUpdateDialog(homeLayout.mRefreshBalAcc);
            }
        } else if ("walnut.app.WALNUT_SECURITY_CHANGED".equals(intent.getAction())) {
            // Unlike the forced action, only lock type 1 triggers the refresh. The balance dialog
            // also needs getLockVerified() to return 2.
            if (Lock.getLockType(context, homeLayout.sp) == 1) {
                homeLayout.mAccountsListView.postDelayed(() -> {
                    if(homeLayout.mActivity.isFinishing()) return;

                    homeLayout.mAccountsAdapter.updateHideBalance();
                    homeLayout.mAccountsAdapter.notifyDataSetChanged();
                }, 500);
                homeLayout.mCreditCardListView.postDelayed(() -> {
                    if(homeLayout.mActivity.isFinishing()) return;

                    homeLayout.mCreditCardAdapter.updateHideBalance();
                    homeLayout.mCreditCardAdapter.notifyDataSetChanged();
                }, 500);

                if(homeLayout.mRefreshBalAcc != null
                        && Lock.getInstance(context).getLockVerified() == 2) {
                    homeLayout.mAccountUpdateBalanceShown = true;
                    homeLayout.showAccountBalanceUpdateDialog(homeLayout.mRefreshBalAcc);
                }
            }
        } else if ("walnut.app.WALNUT_HIDE_BALANCE".equals(intent.getAction())) {
            // A missing extra defaults to true, hiding balances on both the accounts and credit
            // card lists.
            homeLayout.mAccountsAdapter.forceHideBalance(intent.getBooleanExtra("HideBalance", true));
            homeLayout.mAccountsAdapter.notifyDataSetChanged();
            homeLayout.mCreditCardAdapter.forceHideBalance(intent.getBooleanExtra("HideBalance", true));
            homeLayout.mCreditCardAdapter.notifyDataSetChanged();
        } else if ("walnut.app.WALNUT_PROGRESS".equals(intent.getAction())) {
            // Reveals the status bar, so the first progress update becomes visible.
            if (homeLayout.mStatusContainer.getVisibility() == View.GONE) {
                homeLayout.mStatusContainer.setVisibility(View.VISIBLE);
            }

            String progress = intent.getStringExtra("walnut.app.WALNUT_PROGRESS_EXTRA_STRING");
            homeLayout.mStatusText.setText(context.getString(R.string.analyse) + " " + progress);
            // Progress arrives as "current/total". For example, "12/40" sets max 40 and progress
            // 12. A string that does not split into exactly two parts only updates the text.
            String[] splits = progress.split("/");
            if (splits.length == 2) {
                // The bar's max is replaced only when it differs from the reported total.
                if (homeLayout.mStatusProgressBar.getMax() != Integer.valueOf(splits[1]))
                    homeLayout.mStatusProgressBar.setMax(Integer.valueOf(splits[1]));
                homeLayout.mStatusProgressBar.setProgress(Integer.valueOf(splits[0]));
            }
        } else if ("walnut.app.WALNUT_FINISH".equals(intent.getAction())) {
            // Hides the status bar, cancels notification id 54322, and then reloads data through
            // onNewDataAvailable and notifyDataSetChanged.
            homeLayout.mStatusContainer.setVisibility(View.GONE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(54322);
            homeLayout.onNewDataAvailable();
            homeLayout.notifyDataSetChanged().subscribe();
        } else if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
            // Clears the needs-refresh flag and then runs the same reload as the finish action,
            // leaving the status bar as it is.
            homeLayout.sp.edit().putBoolean("Pref-NeedsRefresh", false).apply();
            homeLayout.onNewDataAvailable();
            homeLayout.notifyDataSetChanged().subscribe();
        } else if ("walnut.app.WALNUT_BUSY".equals(intent.getAction())) {
            Log.d(HomeLayout.TAG, "Busy");

            if (homeLayout.mStatusContainer.getVisibility() == View.GONE) {
                homeLayout.mStatusContainer.setVisibility(View.VISIBLE);
            }
            float categorizeCurrent = intent.getFloatExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_CURRENT", 0);
            float categorizeTotal = intent.getFloatExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_TOTAL", 0);
            long totalUncategorized = intent.getLongExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_TOTAL_UNCATEGORIZED", 0);
            // A total of 0 is replaced by 1 so the division stays defined. For example, 3 of 12
            // gives 25.0, which is cast to 25 for the bar.
            float progress = (categorizeCurrent / (categorizeTotal == 0 ? 1 : categorizeTotal)) * 100;
            homeLayout.mStatusProgressBar.setProgress((int) progress);
            // The count appears in the text only when it is positive. A missing extra defaults to
            // 0.
            if (totalUncategorized > 0)
                homeLayout.mStatusText.setText("Categorising your " + totalUncategorized + " spends");
            else
                homeLayout.mStatusText.setText("Categorising your spends");
        } else if ("walnut.app.WALNUT_READY".equals(intent.getAction())) {
            Log.d(HomeLayout.TAG, "Ready");
            // Hides the status bar that the progress and busy actions reveal.
            homeLayout.mStatusContainer.setVisibility(View.GONE);
        }
    }
}
