/*
 * Builds and drives the main screen's side drawer: onCreateView inflates the layout, wires each
 * row to an activity launch and sets the first visibility from default shared preferences, and
 * onResume refreshes the account and user header from those same preferences. The host must call
 * setUp with its DrawerLayout and toolbar before the open, close and menu methods act, because
 * they rely on the layout and toggle stored there. Preferences are the shared state: verification,
 * referral and discount flags decide which rows show. Only the recurring spends screen returns its
 * result here, which makes the host reload its data.
 */
package com.evdevio.walnut.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.components.Cluster;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.OffersActivity;
import com.evdevio.walnut.app.pfm.RecurringSpendsActivity;
import com.google.android.gms.appinvite.AppInviteInvitation;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Log tag, the class's simple name.
     */
    private static final String TAG = NavigationDrawerFragment.class.getSimpleName();

    /**
     * Section-expanded flags, read from preferences in onCreate and written back in onDestroy, so
     * they carry over between fragment instances.
     */
    private boolean accSectionOpen, msgsSectionOpen;
    SharedPreferences sp;

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Bundle keys for the selected group and child; onCreate reads them with a default of 0 when
     * the key is absent.
     */
    private static final String STATE_SELECTED_GROUP_POSITION = "selected_group_navigation_drawer_position";
    private static final String STATE_SELECTED_CHILD_POSITION = "selected_child_navigation_drawer_position";

    /**
     * Selected drawer position; onSaveInstanceState saves it and onCreate reads it back after
     * recreation.
     */
    private int mCurrentSelectedPosition = 0;
    private int mSelectedGroupPosition = 0, mSelectedChildPosition = 0;
    private boolean mFromSavedInstanceState;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * The drawer's own view inside the DrawerLayout, found by id in setUp; the open, close and
     * lock-mode calls all pass it.
     */
    private View mFragmentContainerView;

    private TextView mAccountEmail, mAccountName, mAccountNumber;
    private ImageView mRefreshUser;
    private ImageView mUserVerified, mExpandCollapseIcon;
    private LinearLayout mSettingsLL, mUserContainer;
    private LinearLayout mAccountInfoContainer, mActionSupport, mActionRateUs, mActionShare, mActionFAQ, mActionActiveATMs, mActionBizMessages,
            mActionExportData, mActionReferFriends;
    private ImageView mRegisterCard, mPaymentHistory;

    private View mInviteFriends, mRecurringSpends, mCouponsView;
    private TextView mRecurringSpendsTV;

    /**
     * Host activity kept from onAttach; onActivityResult casts it to MainActivity to ask for a
     * data reload.
     */
    private Activity mainActivity;

    /**
     * Stays null until setUp runs, which is why the open and close helpers check it first.
     */
    private DrawerLayout mDrawerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---- OnCreate -----");

        // Both preference reads here and every later sp access depend on this being set first, so
        // onCreate must run before onCreateView and the listeners.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        accSectionOpen = sp.getBoolean("navigation_drawer_account", false);
        msgsSectionOpen = sp.getBoolean("navigation_drawer_messages", false);

        // A non-null bundle means the fragment is being recreated, so the saved selection replaces
        // the field defaults of 0.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mSelectedGroupPosition = savedInstanceState.getInt(STATE_SELECTED_GROUP_POSITION, 0);
            mSelectedChildPosition = savedInstanceState.getInt(STATE_SELECTED_CHILD_POSITION, 0);
            mFromSavedInstanceState = true;
            Log.i(TAG, "Restoring from saved Instance");
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "---------- onStart -----------");
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.i(TAG, "---------- OnResume -----------");

        // The header is rebuilt on every resume, so changes made on other screens (sign-in,
        // verification) show when the user returns.
        refreshAccount();
        refreshUser();
    }

    /**
     * Sets the header email from the saved account name; when none is saved the view keeps its
     * earlier or layout text. Unlike refreshUser it does not check isAdded, so it needs the views
     * from onCreateView.
     */
    public void refreshAccount() {
            String email = sp.getString("Pref-AccountName", null);
            if (email != null) {
                mAccountEmail.setText(email);
            }
    }

    public void refreshUser(){
        // Skips all work when the fragment is not attached, because the header views and getString
        // need a live fragment.
        if (isAdded()) {
            Boolean verified = sp.getBoolean("Pref-OwnerVerified", false);
            mRefreshUser.setVisibility(View.VISIBLE);

            // For a verified owner the header shows name and number and the refresh icon becomes a
            // sync icon; otherwise it becomes a help icon, the name slot asks the user to verify
            // the mobile number, and the number is hidden.
            if (verified) {
                String ownername = sp.getString("Pref-Owner-Name",null);
                String ownernumber = sp.getString("Pref-Owner-Set-By-OTP",null);
                mAccountName.setText(ownername);
                mAccountNumber.setText(ownernumber);
                mAccountNumber.setVisibility(View.VISIBLE);

                mRefreshUser.setImageResource(R.drawable.ic_sync_white_24dp);
                mUserVerified.setVisibility(View.VISIBLE);

                String referral_code = sp.getString("Pref-ReferralCode", null);
                boolean discountReferralEnabled = sp.getBoolean("Pref-PaymentDiscountReferralEnabled", OffersActivity.DISCOUNT_ENABLED_DEFAULT);
                // The refer-friends row needs a non-empty referral code and the discount/referral
                // flag; for example, code "ABC" with the flag false still hides the row. The
                // unverified branch always hides it.
                if (!TextUtils.isEmpty(referral_code) && discountReferralEnabled) {
                    mActionReferFriends.setVisibility(View.VISIBLE);
                } else {
                    mActionReferFriends.setVisibility(View.GONE);
                }
            } else {
                mUserVerified.setVisibility(View.GONE);
                mRefreshUser.setImageResource(R.drawable.ic_help_white_24dp);
                mAccountName.setText(getString(R.string.message_verifymobile));
                mAccountNumber.setVisibility(View.GONE);
                mActionReferFriends.setVisibility(View.GONE);
            }

        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tells the host this fragment takes part in options-menu handling, so
        // onOptionsItemSelected receives the home/drawer button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "---- OnCreateView -----");
        // attachToRoot is false because the framework adds the returned view to the container.
        View root = inflater.inflate(R.layout.navigation_drawer_fragment, container, false);

        mAccountEmail = (TextView) root.findViewById(R.id.account_email);
        mSettingsLL = (LinearLayout) root.findViewById(R.id.settings_ll);

        mUserContainer = (LinearLayout) root.findViewById(R.id.user_container);
        mAccountInfoContainer = (LinearLayout) root.findViewById(R.id.account_info_container);

        mAccountName = (TextView) root.findViewById(R.id.account_user);
        mAccountNumber = (TextView) root.findViewById(R.id.user_number);
        mUserVerified = (ImageView) root.findViewById(R.id.user_verified);
        mRefreshUser = (ImageView) root.findViewById(R.id.user_refresh);
        mExpandCollapseIcon = (ImageView) root.findViewById(R.id.expand_collapse);

        mRegisterCard = (ImageView) root.findViewById(R.id.addcard);
        mPaymentHistory = (ImageView) root.findViewById(R.id.paymenthistory);

        mActionShare = (LinearLayout) root.findViewById(R.id.action_share);
        mActionShare.setOnClickListener(mShareClickListener);
        mActionRateUs = (LinearLayout) root.findViewById(R.id.action_rateus);
        mActionRateUs.setOnClickListener(mRateUsClickListener);
        mActionSupport = (LinearLayout) root.findViewById(R.id.action_support);
        mActionSupport.setOnClickListener(mSupportClickListener);
        mActionActiveATMs = (LinearLayout) root.findViewById(R.id.action_active_atms);
        mActionActiveATMs.setOnClickListener(mActiveATMClickListener);
        mActionFAQ = (LinearLayout) root.findViewById(R.id.action_faq);
        mActionFAQ.setOnClickListener(mFaqClickListener);
        mActionReferFriends = (LinearLayout) root.findViewById(R.id.action_refer_friend);
        mActionReferFriends.setOnClickListener(mReferFriendsClickListener);
        String referral_code = sp.getString("Pref-ReferralCode", null);
        boolean discountReferralEnabled = sp.getBoolean("Pref-PaymentDiscountReferralEnabled", OffersActivity.DISCOUNT_ENABLED_DEFAULT);
        // Same rule as refreshUser, plus the OTP check, so the refer row stays hidden until
        // verification is no longer required, even before the first onResume runs.
        if (!TextUtils.isEmpty(referral_code) && !Otp.isVerificationRequired(getActivity()) && discountReferralEnabled) {
            mActionReferFriends.setVisibility(View.VISIBLE);
        } else {
            mActionReferFriends.setVisibility(View.GONE);
        }

        mActionBizMessages = (LinearLayout) root.findViewById(R.id.action_biz_messages);
        mActionBizMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BizMessageActivity.class);
                startActivity(intent);
            }
        });
        mActionExportData = (LinearLayout) root.findViewById(R.id.action_export_data);
        mActionExportData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SpendViewActivity.class);
                // Opens the spend view at account position 0 with the export-report flag, so that
                // screen starts in export mode.
                intent.putExtra("accountPosition", 0);
                intent.putExtra("ShowExportReport", true);
                startActivity(intent);
            }
        });
        mSettingsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), AppPrefActivity.class);
                // Launched through the activity, so the result for this request code goes to the
                // host activity's onActivityResult, not this fragment's.
                getActivity().startActivityForResult(intent, 4447);
            }
        });
        mRefreshUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer closes first so the re-verification flow the host starts is not
                // covered by the open drawer.
                closeDrawer();
                ((MainActivity)getActivity()).reverifyEmailAndUser();
            }
        });

        mInviteFriends = root.findViewById(R.id.action_invite_friends);
        AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder("Invite friends");
        Intent intent = builder.build();
        // If no activity can handle the invite intent (for example when the needed services are
        // missing), the row is hidden so it is never tapped with nothing to open.
        if (getActivity().getPackageManager().resolveActivity(intent, 0) == null) {
            mInviteFriends.setVisibility(View.GONE);
        }
        mInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account account = null;
                // The saved email picks which Google account sends the invite; with no email or no
                // matching account, account stays null and the builder's default is used.
                String email = sp.getString("Pref-AccountName", null);
                if (!TextUtils.isEmpty(email)) {
                    AccountManager accountManager = (AccountManager) getActivity().getSystemService(Context.ACCOUNT_SERVICE);
                    Account[] accounts = accountManager.getAccountsByType("com.google");
                    if (accounts.length > 0) {
                        for (int i = 0; i < accounts.length; i++) {
                            if (TextUtils.equals(accounts[i].name, email)) {
                                account = accounts[i];
                                break;
                            }
                        }
                    }
                }
                AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder("Invite friends")
                        .setMessage("Try out Walnut App, money made simple.")
                        .setCustomImage(Uri.parse("http://www.app-site.example/images/featuregraphic_1024x500.png"))
                        .setCallToActionText("Install Walnut");
                // Attached only when a match was found, since the builder is still valid without
                // an account.
                if (account != null)
                    builder.setAccount(account);
                // Extra referral parameters sent with the invite so installs can be traced to this
                // campaign in analytics.
                Map<String, String> map = new HashMap<>();
                map.put("utm_source", "WalnutApp");
                map.put("utm_campaign", "AppInvites");
                builder.setAdditionalReferralParameters(map);
                builder.setGoogleAnalyticsTrackingId(getString(R.string.ga_tracking_id));
                Intent intent = builder.build();
                // Checked again at click time because handlers can change after the view was
                // created; if none resolves the tap does nothing.
                if (getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                    getActivity().startActivityForResult(intent, 4472);
                }
            }
        });

        mRecurringSpends = root.findViewById(R.id.action_recurring_spends);
        mRecurringSpendsTV = (TextView) mRecurringSpends.findViewById(R.id.recurring_txns_text);
        mRecurringSpends.setOnClickListener(mRecurringSpendsListener);
        // Sets the recurring spends row's first visibility and count from the database.
        showRecurringSpendsIfExists();

        boolean discountEnabled = sp.getBoolean("Pref-PaymentDiscountReferralEnabled", OffersActivity.DISCOUNT_ENABLED_DEFAULT);
        mCouponsView = root.findViewById(R.id.coupons_actions);
        // The coupons row follows the same discount/referral flag as the refer row, using the
        // OffersActivity default when the preference is unset.
        mCouponsView.setVisibility(discountEnabled ? View.VISIBLE : View.GONE);
        mCouponsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), OffersActivity.class));
            }
        });

        return root;
    }

    public boolean isDrawerOpen() {
        // False before setUp, when there is no layout to ask.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    public void openDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    /**
     * Needs the host to be MainActivity with a support action bar, and must run after this
     * fragment's activity has the view with fragmentId, because both are looked up here.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The toggle binds the toolbar home button to the drawer; its two strings are the
        // accessibility labels for opening and closing.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can still arrive after the fragment is detached; returning
                // early avoids calling getActivity() on a null activity.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Written once, the first time the user opens the drawer, so other code can tell
                // the drawer has been discovered; commit() writes to disk at once.
                if (!sp.getBoolean("navigation_drawer_learned", false)) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).commit();
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };
        // Starts with the hamburger indicator off; setDrawerIndicatorEnabled below can turn it on
        // later.
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // syncState runs after the current layout pass so the indicator matches the
                // drawer's restored open or closed state.
                mDrawerToggle.syncState();
            }
        });

        // Makes the toggle the drawer's listener, so the overridden open and close callbacks above
        // fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // apply() saves the section flags in the background, so a later onCreate reads the latest
        // values.
        sp.edit().putBoolean("navigation_drawer_account", accSectionOpen)
                .putBoolean("navigation_drawer_messages", msgsSectionOpen).apply();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "Saving Instance");
        // Only the flat position is saved here; onCreate's group and child reads therefore get
        // their default of 0.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setDrawerIndicatorEnabled(boolean indicatorEnabled) {
        // Setting the opposite value first means the second call always differs from the toggle's
        // current state, so the toggle applies the requested indicator even when it already held
        // that value.
        mDrawerToggle.setDrawerIndicatorEnabled(!indicatorEnabled);
        mDrawerToggle.setDrawerIndicatorEnabled(indicatorEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the drawer is locked (open or closed) the home button does nothing here, and
        // returning false lets other handlers take the item.
        if (mDrawerLayout.getDrawerLockMode(mFragmentContainerView) != DrawerLayout.LOCK_MODE_UNLOCKED)
            return false;

        // The toggle consumes the home button press by opening or closing the drawer; other items
        // go to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        // Casts the host, so it fails with ClassCastException if the fragment sits in any other
        // activity.
        return ((MainActivity) getActivity()).getSupportActionBar();
    }

    private View.OnClickListener mRecurringSpendsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Started through the fragment, so the result comes back to this fragment's
            // onActivityResult under request code 4493.
            startActivityForResult(new Intent(getContext(), RecurringSpendsActivity.class), 4493);
        }
    };

    View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // Sends a custom action to MainActivity, which runs the share flow itself.
            intent.setAction("ShareWalnut");
            startActivity(intent);
        }
    };

    View.OnClickListener mRateUsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Tries the store app's market: link first; if no app handles it,
                // ActivityNotFoundException falls back to the store's web page in a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }
        }
    };

    View.OnClickListener mSupportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The support version string is a fixed prefix plus the rules version and the database
            // version; with rules version 12 and database version 30 it ends in "r12d30", and with
            // no saved rules version it ends in "r-1d30".
            int rulesVersion = sp.getInt("Pref-RulesVersion", -1);
            String walnutAppVersion = "4.2.37v278r" + rulesVersion + "d" + DBHelper.getDatabaseVersion();
            String androidVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
            String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
            String deviceUUID = sp.getString("Pref-Device-Uuid", null);
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the
            // recipient comes from EXTRA_EMAIL.
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.emailto_walnut_support)});
            String footer = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
            // The body template gets the selected account name, app version, Android release with
            // SDK level, maker and model, and device UUID, which may be null if it was never
            // saved.
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_support_today, footer, walnutAppVersion, androidVersion, deviceInfo, deviceUUID));
            (Toast.makeText(getActivity(), "Email Walnut Support", Toast.LENGTH_SHORT)).show();
            // Check if there was a resolve
            if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Launched only if some app resolves the intent, so a device with no email client
                // shows the toast but opens nothing.
                startActivity(emailIntent);
            }
        }
    };

    View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent helpActivity = new Intent(getActivity(), WebViewActivity.class);
            // The help page URL comes from resources and is loaded in the in-app web view.
            helpActivity.setData(Uri.parse(getString(R.string.help_url)));
            startActivity(helpActivity);
        }
    };

    View.OnClickListener mActiveATMClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(MapATMActivity.launchIntent(getActivity()));
        }
    };

    String appLinkUrl = "http://www.app-site.example";
    View.OnClickListener mReferFriendsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ReferralActivity.class);
            startActivity(intent);
        }
    };

    public void showRecurringSpendsIfExists(){
        // Does nothing when detached, since it touches views and getActivity().
        if(isAdded()) {
            final DBHelper dbh = WalnutApp.getInstance().getDbHelper();
            // The clustering scan runs only while recurring spends have not yet been found and the
            // verify dialog has already been shown; otherwise the stored count is read straight
            // away in the else branch.
            if(!sp.getBoolean("Pref-RecurringSpendsFound", false) && sp.getBoolean("Pref-VerifyDialogShown", false)) {
                Cluster.checkTxnsForRecursion(dbh, getActivity(), new Cluster.ClustersCreatedListener() {
                    @Override
                    public void clustersCreated() {
                        // The found flag is saved before the attachment check, so the scan is not
                        // repeated even if the fragment has gone when the callback arrives.
                        sp.edit().putBoolean("Pref-RecurringSpendsFound", true).apply();
                        dbh.updateAccountTableModifiedCount();
                        // The callback may come after the user has left; updating views of a
                        // detached fragment or a finishing activity is skipped.
                        if(!isAdded() || getActivity().isFinishing())
                            return;
                        // A positive count shows the row with that number in its text, for example
                        // 2 fills the template with 2; zero hides the row.
                        int count = dbh.getLatestRecurringUnconfirmedTxnsCount(3);
                        if (count > 0) {
                            mRecurringSpends.setVisibility(View.VISIBLE);
                            mRecurringSpendsTV.setText(getString(R.string.recurring_txns_more, count));
                        } else
                            mRecurringSpends.setVisibility(View.GONE);
                    }
                });
            }else {
                int count = dbh.getLatestRecurringUnconfirmedTxnsCount(3);
                if (count > 0) {
                    mRecurringSpends.setVisibility(View.VISIBLE);
                    mRecurringSpendsTV.setText(getString(R.string.recurring_txns_more, count));
                } else
                    mRecurringSpends.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 4493:
                // Only an OK result from the recurring spends screen makes the host reload; a
                // cancelled result and the other request codes change nothing.
                if(resultCode == Activity.RESULT_OK){
                    ((MainActivity)mainActivity).reloadData();
                }
                break;
            default:
                break;
        }
    }
}
