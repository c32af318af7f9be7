/*
 * A preference screen for expense settings. It wires each preference to a click listener that
 * opens its own dialog or sub-screen: category and tag editors, an account-linking picker, a
 * UPI/netbanking limit chooser and a bill-reminder day picker. Choices are written to the default
 * SharedPreferences, the app's category store or DBHelper, and the matching summary is refreshed.
 * onCreate must run onStartMoved before onStart, because onStart registers on the
 * SharedPreferences that onStartMoved loads. The action string given to newInstance survives
 * recreation through the saved bundle and can open a sub-screen or dialog straight away.
 */
package com.evdevio.walnut.app;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.accounts.AccountLinkUnlinkPopup;
import com.evdevio.walnut.app.adapters.AccountAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

/**
 * Preference fragment for the expense section, shown inside AppExpenseSettingsActivity, whose
 * methods several listeners call by casting getActivity().
 */
public class AppPrefExpenseFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    static final String TAG = AppPrefExpenseFragment.class.getSimpleName();
    /**
     * Action string from newInstance or the saved bundle; onStartMoved compares it with
     * "EditTags", "NewTag", "SuppressSmsNotifications", "ShowNotificationsSettings" and
     * "ManageAccounts", and the tag dialog compares it with "NewTag".
     */
    String mAction;
    /**
     * Category map loaded when the category dialog opens; the color and remove callbacks in
     * addCategoryToView read and write it, so it must be loaded before any category row exists.
     */
    HashMap<String, CategoryInfo> mAllCategories;
    /**
     * Category keys taken from mAllCategories; the dialog reverses them before building rows and
     * appends names added afterwards.
     */
    ArrayList<String> mCategories;
    /**
     * Tags read from DBHelper when the tag dialog opens; the duplicate-name checks run against
     * this list.
     */
    ArrayList<Tag> mTags = new ArrayList<>();
    private boolean showTagsSettings = false;
    /**
     * Preselected row of the account-linking dialog, reset to 0 on every open.
     */
    private int checkedItem = 0;
    DBHelper mDBHelper;

    private Preference mAccountPref;
    /**
     * Widgets of the UPI/netbanking limit dialog, shared by its two check listeners; they are
     * reassigned each time the dialog opens, and the radio buttons are nulled when it is
     * dismissed.
     */
    EditText mCustomET;
    LinearLayout mCustomValueLL;
    RadioGroup mRadioGroup;
    RadioButton mCustomRB, mFiveRB, mTenRB, mZeroRB;
    InputMethodManager mInputMethodManager;
    /**
     * Default shared preferences, set in onStartMoved and used by onStart, onStop and the limit
     * and bill-day listeners.
     */
    SharedPreferences sp;
    Preference mBillDatePref;
    Preference mUpiNetbankingLimitPref;

    /**
     * Hands the accounts screen to the host activity and returns true to mark the click as
     * handled.
     */
    private Preference.OnPreferenceClickListener prefAccountsClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ((AppExpenseSettingsActivity) getActivity()).onAccountsSelected();
            return true;
        }
    };

    /**
     * Builds a single-choice dialog of linkable accounts; choosing one opens
     * AccountLinkUnlinkPopup for that account and closes the list.
     */
    private Preference.OnPreferenceClickListener prefMergeAccountClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final ArrayList<Account> accounts = WalnutApp.getInstance().readAccounts();
            final ArrayList<Account> linkableAccount = new ArrayList<>();
            checkedItem = 0;
            // Keeps only accounts whose isNotAnExpenseAccount() is false and whose type is 1, 2,
            // 3, 4 or 6; all other types are left out of the list.
            for (Account account : accounts) {
                if (!account.isNotAnExpenseAccount() && (account.getType() == 3 ||
                        account.getType() == 1 || account.getType() == 2 ||
                        account.getType() == 4 || account.getType() == 6)) {
                    linkableAccount.add(account);
                }
            }
            // With nothing to link, a toast is shown and no dialog is built.
            if (linkableAccount.isEmpty()) {
                Toast.makeText(getActivity(), "No account found for linking", Toast.LENGTH_SHORT).show();
            } else {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // Converts 16dp to pixels with rounding; at density 2.0 this gives 16 × 2.0 + 0.5
                // = 32.5, which the cast truncates to 32.
                float dp16 = (16.0f * displayMetrics.density) + 0.5f;
                int StartPaddingDp = (int) dp16;
                AccountAdapter adapter = new AccountAdapter(getActivity(), R.layout.leftaligned_account_rowlayout, linkableAccount,
                        System.currentTimeMillis(), null);

                // No positive or negative button is set, so picking a row is the only way to act;
                // the click handler dismisses the dialog itself.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeOverlay_AppCompat_Dialog_Alert);
                builder.setTitle(R.string.pref_title_unlink_accounts)
                        .setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // `which` is the row position, and the adapter and linkableAccount
                                // share the same list, so it indexes the chosen account directly.
                                AccountLinkUnlinkPopup popup = new AccountLinkUnlinkPopup(getActivity(), null);
                                popup.show(linkableAccount.get(which), false);
                                dialog.dismiss();
                            }
                        });
                // The list view can only be styled after create(), so divider colour, height and
                // side padding are applied between create() and show().
                AlertDialog alertDialog = builder.create();
                ColorDrawable colorDrawable = new ColorDrawable(getActivity().getResources().getColor(R.color.walnut_light_grey_stroke_light_theme));
                alertDialog.getListView().setDivider(colorDrawable);
                alertDialog.getListView().setDividerHeight(1);
                alertDialog.getListView().setFooterDividersEnabled(false);
                alertDialog.getListView().setPadding(StartPaddingDp, 0, StartPaddingDp, 0);
                alertDialog.show();
            }
            return true;
        }
    };

    /**
     * Inflates the preference XML, restores mAction from the bundle and then wires every
     * preference through onStartMoved; the preferences must already be inflated, because the
     * findPreference calls would otherwise find nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, " ------ onCreate ---------");
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.expense_settings_preference);

        setHasOptionsMenu(true);

        // On recreation the saved action replaces the field, so the same action runs again in
        // onStartMoved.
        if(savedInstanceState != null){
            mAction = savedInstanceState.getString("action");
        }
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        onStartMoved();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!isAdded()) {
            return;
        }
    }

    /**
     * Loads shared preferences and DBHelper, attaches a click listener to each preference,
     * dispatches mAction and fills in the limit and bill-day summaries from stored values.
     */
    private void onStartMoved() {
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // onStart registers the same listener again; SharedPreferences keeps listeners in a weak
        // map, so the second call does not add a duplicate.
        sp.registerOnSharedPreferenceChangeListener(this);
        mDBHelper = DBHelper.getInstance(getActivity());

        Preference pref = findPreference(getString(R.string.pref_title_notifications_settings));
        // Opens the notification sub-screen in place of this fragment, passing mAction along; the
        // back stack entry makes Back return here.
        pref.setOnPreferenceClickListener(clickedPreference -> {
            FragmentManager fm = getFragmentManager();
            AppPrefNotificationFragment fragment = AppPrefNotificationFragment.newInstance(mAction);
            // commitAllowingStateLoss lets the replace go through even if the activity's state has
            // already been saved, at the cost of the transaction possibly being lost.
            fm.beginTransaction()
                    .replace(R.id.fragment_holder,fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            return false;
        });

        pref = findPreference(getString(R.string.pref_title_categories));
        pref.setOnPreferenceClickListener(prefCategoryClickListener);

        pref = findPreference(getString(R.string.pref_title_tags));

        if (showTagsSettings) {
            pref.setOrder(-1);
        }
        pref.setOnPreferenceClickListener(prefTagClickListener);

        // For "EditTags" or "NewTag", the tag editor is opened at once by invoking its own click
        // listener, so it behaves exactly as a tap would.
        if (!TextUtils.isEmpty(mAction) && (mAction.equals("EditTags") || mAction.equals("NewTag"))) {
            pref = findPreference(getString(R.string.pref_title_tags));
            Preference.OnPreferenceClickListener listener = pref.getOnPreferenceClickListener();
            listener.onPreferenceClick(pref);
        }

        // These two actions skip the expense list and replace it with the notification screen
        // immediately.
        if (!TextUtils.isEmpty(mAction) &&
                (mAction.equals("SuppressSmsNotifications") ||
                 mAction.equals("ShowNotificationsSettings"))) {

            FragmentManager fm = getFragmentManager();
            AppPrefNotificationFragment fragment = AppPrefNotificationFragment.newInstance(mAction);
            fm.beginTransaction()
                    .replace(R.id.fragment_holder,fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }

        pref = findPreference(getString(R.string.pref_accounts_key));
        mAccountPref = pref;
        pref.setOnPreferenceClickListener(prefAccountsClickListener);

        pref = findPreference(getString(R.string.pref_merge_accounts_key));
        pref.setOnPreferenceClickListener(prefMergeAccountClickListener);

        // For "ManageAccounts", the accounts listener is fired directly, handing control to the
        // activity's accounts screen.
        if (mAction != null && mAction.equals("ManageAccounts")) {
            Preference.OnPreferenceClickListener listener = mAccountPref.getOnPreferenceClickListener();
            listener.onPreferenceClick(mAccountPref);
        }

        mUpiNetbankingLimitPref = findPreference(getString(R.string.upiNetbankingLimitPrefKey));
        mUpiNetbankingLimitPref.setOnPreferenceClickListener(mUpiNetbankingLimitPrefClickListener);
        // A stored limit of 0 gets descriptive text; any other value, including the default 10000,
        // is shown as a plain number.
        int limitValue = sp.getInt(getString(R.string.upiNetbankingLimitPrefKey), 10000);
        if (limitValue == 0) {
            mUpiNetbankingLimitPref.setSummary("All transactions as not an expense");
        } else {
            mUpiNetbankingLimitPref.setSummary(String.valueOf(limitValue));
        }

        mBillDatePref = findPreference(getString(R.string.bill_due_date_pref_key));
        mBillDatePref.setOnPreferenceClickListener(billDaysClickListener);
        // Bill reminder days default to 2, giving "2 days before and on the due date"; 0 shows "On
        // the due date".
        int days = sp.getInt(mBillDatePref.getKey(), 2);
        if(days != 0) {
            mBillDatePref.setSummary( days + " days before and on the due date");
        }else{
            mBillDatePref.setSummary("On the due date");
        }
    }

    /**
     * Inflates one category row with its filled icon and name and inserts it at the top of parent;
     * custom categories also get a remove button, and every row gets a color picker.
     */
    final void addCategoryToView(final Context context, final String key, final ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View viewItem = inflater.inflate(
                R.layout.popup_category_list_item, null);

        ImageView imageView = (ImageView) viewItem.findViewById(R.id.category_iv);
        TextView textView = (TextView) viewItem.findViewById(R.id.category_tv);
        ImageView removeBtn = (ImageView) viewItem.findViewById(R.id.category_list_item_option_iv);
        ImageView colorView = (ImageView) viewItem.findViewById(R.id.category_menu_list_item_color);

        // Both buttons start hidden with no listener; the color button is shown again below for
        // every row, and the remove button only for custom categories.
        removeBtn.setVisibility(View.GONE);
        removeBtn.setOnClickListener(null);
        colorView.setVisibility(View.GONE);
        colorView.setOnClickListener(null);

        textView.setText(WalnutApp.getCategoryName(context, key));
        // The row carries its category key as its tag, and each button carries the row, so the
        // callbacks find the key from the clicked view rather than a captured variable.
        viewItem.setTag(key);

        CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(context, key);
        imageView.setImageDrawable(categoryInfo.getNewDrawableFilled(context));

        colorView.setVisibility(View.VISIBLE);
        colorView.setTag(viewItem);
        colorView.setOnClickListener(v -> {
            final View itemView = (View) v.getTag();
            final String key1 = (String) itemView.getTag();
            WalnutResourceFactory.showCategoryColorPickerDialog(getActivity(), key1, new WalnutResourceFactory.OnCategoryColorChangeListener() {
                @Override
                public void OnCategoryColorChange(int newColor) {
                    // Changes the color in mAllCategories, saves the map and keeps the returned
                    // map, then redraws this row's icon and broadcasts an update so other screens
                    // can refresh.
                    mAllCategories.get(key1).setColor(newColor);
                    mAllCategories = WalnutApp.getInstance().saveCustomCategoriesFromPref(mAllCategories);
                    ImageView imageView1 = (ImageView) itemView.findViewById(R.id.category_iv);
                    imageView1.setImageDrawable(WalnutResourceFactory.getCategoryInfo(context, key1).getNewDrawableFilled( context));
                    WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(getActivity()));
                }
            });
        });

        // Only custom categories can be removed; built-in categories keep the remove button
        // hidden.
        if (categoryInfo.isCustomCategory()) {
            removeBtn.setVisibility(View.VISIBLE);
            removeBtn.setTag(viewItem);
            removeBtn.setOnClickListener(v -> {
                final View itemView = (View) v.getTag();
                final String key1 = (String) itemView.getTag();
                new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                        .setMessage(getString(R.string.pref_summary_remove_category, key1))
                        .setPositiveButton(getString(R.string.Yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After confirmation, the row, the map entry and the saved
                                        // category list are updated, then
                                        // DBHelper.updateTransactionCategoryDeleted is called with
                                        // the removed key.
                                        parent.removeView(itemView);
                                        mAllCategories.remove(key1);
                                        WalnutApp.getInstance().saveCustomCategoriesFromPref(mAllCategories);
                                        WalnutApp.getInstance().sendAppStatsHit("CategoryAdded", key1, -1);
                                        mDBHelper.updateTransactionCategoryDeleted(key1);
                                    }
                                }
                        ).setNegativeButton(getString(R.string.button_cancel), null)
                        .show();
            });
        }
        // Always inserts at index 0, so the latest added row appears first.
        parent.addView(viewItem, 0);
    }

    /**
     * Inflates a tag row labeled "#" plus the tag name; index 0 inserts it at the top, any other
     * index appends it at the bottom.
     */
    final void addTagToView(final Context context, final Tag tag, int index, final ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View viewItem = inflater.inflate(
                R.layout.popup_category_list_item, null);
        ImageView iconImage = (ImageView) viewItem.findViewById(R.id.category_iv);
        iconImage.setVisibility(View.GONE);

        View colorImage = viewItem.findViewById(R.id.category_menu_list_item_color);
        colorImage.setVisibility(View.GONE);

        TextView textView = (TextView) viewItem.findViewById(R.id.category_tv);
        textView.setText("#" + tag.getTag());
        // The row's tag holds the Tag object that the remove callback reads back.
        viewItem.setTag(tag);

        ImageView removeBtn = (ImageView) viewItem.findViewById(R.id.category_list_item_option_iv);
        // The tag named exactly "Online" gets no remove button, so it cannot be deleted from this
        // screen.
        if (TextUtils.equals(tag.getTag(), "Online")) {
            removeBtn.setVisibility(View.GONE);
        } else {
            removeBtn.setVisibility(View.VISIBLE);
            removeBtn.setTag(viewItem);
            removeBtn.setOnClickListener(v -> {
                final View itemView = (View) v.getTag();
                final Tag tag1 = (Tag) itemView.getTag();
                new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                        .setMessage(getString(R.string.delete_tag_confirmation, "#" + tag1.getTag()))
                        .setPositiveButton(getString(R.string.Yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        parent.removeView(itemView);
                                        // Deletion drops the row, removes the object from mTags
                                        // and deletes the tag by name in DBHelper.
                                        mTags.remove(tag1);
                                        WalnutApp.getInstance().sendAppStatsHit("TagAdded", TAG, -1);
                                        mDBHelper.deleteTag(tag1.getTag());
                                    }
                                }
                        ).setNegativeButton(getString(R.string.button_cancel), null)
                        .show();
            });
        }
        if (index == 0) {
            parent.addView(viewItem, 0);
        } else {
            parent.addView(viewItem);
        }
    }

    /**
     * Creates the fragment and stores the action directly in the field; onSaveInstanceState is
     * what carries it across recreation.
     */
    public static AppPrefExpenseFragment newInstance(String action) {
        AppPrefExpenseFragment f = new AppPrefExpenseFragment();

        f.mAction = action;
        return f;
    }

    /**
     * Relies on sp having been set in onCreate via onStartMoved.
     */
    @Override
    public void onStart() {
        Log.i(TAG, " ------ onStart ---------");
        super.onStart();
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Unregisters before super.onStop so no preference callbacks arrive while stopped.
     */
    @Override
    public void onStop() {
        Log.i(TAG, " ------ onStop ---------");
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    /**
     * Tells the host activity that the "Expense" section is showing.
     */
    @Override
    public void onResume() {
        Log.i(TAG, " ------ onResume ---------");
        super.onResume();

        ((AppExpenseSettingsActivity) getActivity()).onSectionAttached("Expense");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, " ------ onActivityCreated ---------");
    }

    /**
     * Stores mAction only when set, so onCreate leaves the field null when it was never given.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mAction != null) {
            outState.putString("action", mAction);
        }
    }

    /**
     * Opens the category editor: lists every category, and a "new category" row turns into a text
     * field whose entry is saved as a custom category with a random accent color.
     */
    private Preference.OnPreferenceClickListener prefCategoryClickListener = new Preference.OnPreferenceClickListener() {
        // Color for the next new category, chosen by resetNewCategory and used by both the
        // keyboard Done action and the dialog's Done button.
        int color;
        LinearLayout listView;
        RelativeLayout newCategory;
        EditText newCategoryET;
        Random mRandom = new Random();
        ImageView newCategoryIV;
        TextView newCategoryTV;
        View view;

        @Override
        public boolean onPreferenceClick(Preference preference) {
            ((AppExpenseSettingsActivity) getActivity()).reloadData();
            // Reloads categories on every open so the dialog reflects the latest stored set.
            mAllCategories = WalnutApp.getInstance().loadAllCategories();
            mCategories = new ArrayList<>(mAllCategories.keySet());
            view = getActivity().getLayoutInflater().inflate(R.layout.select_category, null);

            AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                    .setTitle(R.string.pref_title_categories)
                    .setPositiveButton(R.string.button_done, null)
                    .setNegativeButton(R.string.No, null)
                    .setView(view)
                    .create();

            listView = view.findViewById(R.id.categories_list);
            newCategory = view.findViewById(R.id.new_category);
            newCategoryET = view.findViewById(R.id.newCategoryET);
            newCategoryIV = newCategory.findViewById(R.id.category_iv);
            newCategoryTV = newCategory.findViewById(R.id.category_tv);

            // Must run after the views above are looked up, since it writes to newCategoryTV,
            // newCategoryET and newCategoryIV.
            resetNewCategory();

            // Tapping the placeholder swaps the label for the edit field, puts the cursor at the
            // end of its text and asks for the soft keyboard.
            newCategory.setOnClickListener(v -> {
                newCategoryET.requestFocus();
                newCategoryET.setSelection(newCategoryET.getEditableText().toString().length());
                newCategoryET.setVisibility(View.VISIBLE);
                newCategoryTV.setVisibility(View.INVISIBLE);
                mInputMethodManager.showSoftInput(newCategoryET, InputMethodManager.SHOW_IMPLICIT);
            });

            // Each row is inserted at index 0, so reversing first makes rows appear in the
            // original key order: keys [a, b, c] become [c, b, a] and insert as a, b, c.
            Collections.reverse(mCategories);
            for (String key : mCategories) {
                addCategoryToView(getActivity(), key, listView);
            }

            // Keyboard Done: trims the name, clears and hides the field, then adds the category if
            // the name is non-empty; returning false leaves the editor's default handling in
            // place.
            newCategoryET.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = v.getText().toString().trim();
                    v.setText("");
                    v.clearFocus();
                    v.setVisibility(View.GONE);
                    mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    // An empty or all-space name adds nothing, but resetNewCategory still runs and
                    // picks a fresh color.
                    if (!TextUtils.isEmpty(name)) {
                        WalnutApp.getInstance().sendAppStatsHit("CategoryAdded", name, 1);
                        WalnutApp.getInstance().addNewCategoryToPref(name, color);

                        mAllCategories.put(name, CategoryInfo.newInstanceCustom(getActivity(), name, color));
                        mCategories.add(name);
                        addCategoryToView(getActivity(), name, listView);
                    }
                    resetNewCategory();

                    return false;
                }
                return false;
            });

            // The Done button's listener is replaced after show, which stops the dialog from
            // closing by itself, so several categories can be added in one session.
            dialog.setOnShowListener(dialog12 -> {
                Button button = (dialog.getButton(AlertDialog.BUTTON_POSITIVE));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = newCategoryET.getText().toString().trim();
                        newCategoryET.getText().clear();
                        mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        // A non-empty field adds that category and keeps the dialog open; only an
                        // empty field closes it.
                        if (!TextUtils.isEmpty(name)) {
                            WalnutApp.getInstance().sendAppStatsHit("CategoryAdded", name, 1);
                            WalnutApp.getInstance().addNewCategoryToPref(name, color);
                            mAllCategories.put(name, CategoryInfo.newInstanceCustom(getActivity(), name, color));
                            mCategories.add(name);
                            addCategoryToView(getActivity(), name, listView);
                        } else {
                            dialog.dismiss();
                        }
                        resetNewCategory();
                    }
                });
            });
            dialog.show();
            return true;
        }

        // Picks a random index into WalnutResourceFactory.accented_colors for the next category's
        // color, paints the placeholder icon with it and shows the "Add New Category" label again
        // in place of the edit field.
        public void resetNewCategory() {
            color = getResources().getColor(WalnutResourceFactory.accented_colors[mRandom.nextInt(
                    WalnutResourceFactory.accented_colors.length)]);
            Drawable drawable = WalnutResourceFactory.getFilledDrawable(getActivity(),
                    R.drawable.recategorize_inactive, color);
            newCategoryTV.setVisibility(View.VISIBLE);
            newCategoryET.setVisibility(View.INVISIBLE);
            newCategoryIV.setImageDrawable(drawable);
            newCategoryTV.setText("Add New Category");
        }
    };

    /**
     * Opens the tag editor: lists tags from DBHelper with "Online" last, and a "new tag" row turns
     * into a text field kept starting with "#" whose entry is stored as a new tag.
     */
    private Preference.OnPreferenceClickListener prefTagClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            LinearLayout listView;
            EditText newTagET;
            TextView newTagTV;
            View view;

            ((AppExpenseSettingsActivity) getActivity()).reloadData();
            // Reloads tags each open so the duplicate checks and list use the current database
            // contents.
            mTags = mDBHelper.getAllTags();
            view = getActivity().getLayoutInflater().inflate(R.layout.select_category, null);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                    .setView(view)
                    .setTitle(R.string.pref_title_tags)
                    .setPositiveButton(R.string.button_done, null)
                    .setNegativeButton(R.string.No, null)
                    .create();

            listView = view.findViewById(R.id.categories_list);
            RelativeLayout newTag = view.findViewById(R.id.new_category);
            newTagET = view.findViewById(R.id.newCategoryET);
            newTagTV = newTag.findViewById(R.id.category_tv);
            ImageView newTagIv = newTag.findViewById(R.id.category_iv);
            newTagIv.setVisibility(View.GONE);
            newTagTV.setText("Add New Tag");

            // The field starts as "#" with the cursor after it; the watcher below keeps that
            // prefix, which the substring(1) calls later depend on.
            newTagET.setHint("Tag Name");
            newTagET.setText("#");
            newTagET.setSelection(1);
            newTagET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // If the text ever loses its leading "#", even when cleared to "", it is put
                    // back and the cursor moved to the end; the setText fires this callback again,
                    // but the text now starts with "#", so it stops there.
                    if (!charSequence.toString().startsWith("#")) {
                        newTagET.setText("#" + newTagET.getText());
                        newTagET.setSelection(newTagET.length());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // Shows the edit field in place of the label, with the cursor at the end and the
            // keyboard requested.
            newTag.setOnClickListener(v -> {
                newTagET.requestFocus();
                newTagET.setSelection(newTagET.getEditableText().toString().length());
                newTagET.setVisibility(View.VISIBLE);
                newTagTV.setVisibility(View.INVISIBLE);
                mInputMethodManager.showSoftInput(newTagET, InputMethodManager.SHOW_IMPLICIT);
            });
            // As in the category dialog, replacing the Done button's listener after show keeps the
            // dialog open when a tag is added.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = (dialog.getButton(AlertDialog.BUTTON_POSITIVE));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String name = newTagET.getText().toString();
                            // Drops the leading "#": "#food" becomes "food", and a lone "#"
                            // becomes empty, which closes the dialog.
                            name = name.substring(1);
                            boolean nameMatch = false;
                            if (!TextUtils.isEmpty(name)) {
                                // The duplicate check here ignores case, so "Food" matches an
                                // existing "food" and nothing is added.
                                for (Tag tag : mTags) {
                                    if (tag.getTag().equalsIgnoreCase(name))
                                    {
                                        nameMatch = true;
                                        break;
                                    }
                                }
                                if (!nameMatch) {
                                    WalnutApp.getInstance().sendAppStatsHit("TagAdded", TAG, 1);
                                    // The new tag row goes to the top; clearing the field
                                    // afterwards leaves just "#" through the watcher.
                                    Tag newTag = mDBHelper.addTag(name);
                                    addTagToView(getActivity(), newTag, 0, listView);
                                }
                                newTagET.getText().clear();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            });
            dialog.show();

            // Tags are reversed and appended, so they show in reverse database order, and "Online"
            // is held back and appended after all others.
            Tag onlineTag = null;
            Collections.reverse(mTags);
            for (Tag tag : mTags) {
                if (TextUtils.equals(tag.getTag(), "Online")) {
                    onlineTag = tag;
                    continue;
                }
                addTagToView(getActivity(), tag, -1, listView);
            }
            if(onlineTag != null){
                addTagToView(getActivity(), onlineTag, -1, listView);
            }

            // The "NewTag" action opens the edit field immediately, as if the placeholder row were
            // tapped.
            if (TextUtils.equals(mAction, "NewTag")) {
                newTag.performClick();
            }

            newTagET.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = v.getText().toString();
                    // Spaces and commas are stripped before the "#" is dropped: "# my,tag" becomes
                    // "#mytag" and then "mytag".
                    name = name.replace(" ", "");
                    name = name.replace(",", "");
                    name = name.substring(1);
                    newTagET.setVisibility(View.INVISIBLE);
                    newTagTV.setVisibility(View.VISIBLE);
                    newTagET.setText("#");
                    newTagET.clearFocus();
                    mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    if (!TextUtils.isEmpty(name)) {
                        boolean nameMatch = false;
                        // The keyboard path compares names exactly, case included, and a match
                        // means no tag is added.
                        for (Tag tag1 : mTags) {
                            if (TextUtils.equals(tag1.getTag(), name)) {
                                nameMatch = true;
                            }
                        }
                        if (!nameMatch) {
                            Tag newTag1 = mDBHelper.addTag(name);
                            WalnutApp.getInstance().sendAppStatsHit("TagAdded", TAG, 1);
                            // Unlike the Done button path, this one adds the new tag to mTags, so
                            // a later duplicate check in this session sees it.
                            mTags.add(newTag1);
                            addTagToView(getActivity(), newTag1, 0, listView);
                            // The inflated root is treated as a ScrollView and scrolled to the top
                            // so the newly inserted row is visible.
                            ScrollView scrollView = (ScrollView) view;
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    }
                }
                return false;
            });
            return true;
        }
    };

    /**
     * Opens the limit chooser: preset radios save their value at once, while the custom value is
     * saved only when the dialog's cancel_bt button is pressed.
     */
    private Preference.OnPreferenceClickListener mUpiNetbankingLimitPrefClickListener = new Preference.OnPreferenceClickListener() {
        // When the custom choice is checked, it shows and focuses the value field and unchecks
        // every preset, so only one choice appears selected.
        private CompoundButton.OnCheckedChangeListener mCustomCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mCustomValueLL.setVisibility(View.VISIBLE);
                    mCustomET.setEnabled(true);
                    mCustomET.requestFocus();
                    // Unchecking presets fires mCheckedChangedListener with false, which does
                    // nothing, so the two listeners do not loop.
                    mRadioGroup.clearCheck();
                    mZeroRB.setChecked(false);
                    mTenRB.setChecked(false);
                    mFiveRB.setChecked(false);
                }
            }
        };

        // When a preset is checked, it hides and clears the custom field, closes the keyboard and
        // saves the preset's value.
        private CompoundButton.OnCheckedChangeListener mCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mCustomValueLL.setVisibility(View.INVISIBLE);
                    // Unchecking the custom radio fires its listener with false, which is a no-op.
                    mCustomRB.setChecked(false);
                    mCustomET.setText("");
                    mCustomET.clearFocus();
                    mInputMethodManager.hideSoftInputFromWindow(mCustomET.getWindowToken(), 0);
                    mCustomET.setEnabled(false);

                    // The preset's value comes from the radio button's view tag; if that tag is
                    // not a number, 10000 is saved instead.
                    int value = 10000;
                    String limitvalue  = (String)buttonView.getTag();
                    try {
                        value = Integer.parseInt(limitvalue);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                    sp.edit().putInt(getString(R.string.upiNetbankingLimitPrefKey), value).apply();
                    WalnutApp.getInstance().sendAppStatsHit("UpiNBLimit", "", value);
                }
            }
        };

        @Override
        public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeOverlay_AppCompat_Dialog_Alert);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View contentView = inflater.inflate(R.layout.upi_netbanking_limit_selection, null);
            mCustomValueLL = contentView.findViewById(R.id.custom_value_layout);
            mRadioGroup = contentView.findViewById(R.id.radioGroup);
            mCustomRB = contentView.findViewById(R.id.radio_custom_value);
            mFiveRB = contentView.findViewById(R.id.radio_5);
            mTenRB = contentView.findViewById(R.id.radio_10);
            mZeroRB = contentView.findViewById(R.id.radio_zero);
            mCustomET = contentView.findViewById(R.id.custom_value_et);
            // Chooses the initial radio from the stored value: 0, 10000 and 5000 map to their
            // presets, any other positive value such as 7500 checks custom and fills the field,
            // and a negative value leaves nothing checked.
            int currentValue= sp.getInt(getString(R.string.upiNetbankingLimitPrefKey), 10000);
            if (currentValue == 0) {
                mZeroRB.setChecked(true);
            } else if (currentValue == 10000) {
                mTenRB.setChecked(true);
            } else if (currentValue== 5000) {
                mFiveRB.setChecked(true);
            } else if (currentValue > 0) {
                mCustomRB.setChecked(true);
                mCustomET.setText(String.valueOf(currentValue));
                mCustomET.setEnabled(true);
                mCustomValueLL.setVisibility(View.VISIBLE);
            }
            // Listeners are attached after the initial check is set, so opening the dialog does
            // not save or send stats.
            mZeroRB.setOnCheckedChangeListener(mCheckedChangedListener);
            mFiveRB.setOnCheckedChangeListener(mCheckedChangedListener);
            mTenRB.setOnCheckedChangeListener(mCheckedChangedListener);
            mCustomRB.setOnCheckedChangeListener(mCustomCheckedChangedListener);

            builder.setView(contentView);

            AlertDialog ignoreReasonDialog = builder.create();
            // Clears the radio fields on dismiss; the check listeners use them, so they are only
            // valid while the dialog is open.
            ignoreReasonDialog.setOnDismissListener(dialogInterface -> {
                mZeroRB = null;
                mFiveRB = null;
                mTenRB = null;
                mCustomRB = null;
            });
            ignoreReasonDialog.show();

            View cancel = contentView.findViewById(R.id.cancel_bt);
            // On this button, an empty custom field saves 0; the stat is sent only when the stored
            // value actually changes, and the summary is then redrawn as a plain number.
            cancel.setOnClickListener(v -> {
                if (mCustomRB.isChecked()) {
                    int value =0;
                    if (!TextUtils.isEmpty(mCustomET.getText().toString())) {
                        value = Integer.valueOf(mCustomET.getText().toString());
                    }
                    int currentValue1 = sp.getInt(getString(R.string.upiNetbankingLimitPrefKey), 10000);
                    sp.edit().putInt(getString(R.string.upiNetbankingLimitPrefKey), value).apply();
                    if (currentValue1 != value) {
                        WalnutApp.getInstance().sendAppStatsHit("UpiNBLimit", "", value);
                    }
                }
                ignoreReasonDialog.dismiss();
                mUpiNetbankingLimitPref.setSummary(String.valueOf(sp.getInt(getString(R.string.upiNetbankingLimitPrefKey), 10000)));
            });
            return false;
        }
    };

    /**
     * Shows a 0–7 day picker for bill due-date reminders; Done saves the choice, updates the
     * summary and calls WalnutApp.startServiceToSetupAlarms.
     */
    private Preference.OnPreferenceClickListener billDaysClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Uses the preference's own key with a default of 2, the same key and default that
            // onStartMoved reads for the summary.
            int currDays = sp.getInt(preference.getKey(), 2);

            NumberPicker numberPicker = null;

            Log.i(TAG, "Key: Value = " + preference.getKey() + ": " + currDays);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeOverlay_AppCompat_Dialog_Alert);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View alertView = inflater.inflate(R.layout.number_picker_layout, null);
            numberPicker = alertView.findViewById(R.id.number_picker);
            // The range is set before the value so the stored day count is placed within 0–7.
            numberPicker.setMaxValue(7);
            numberPicker.setMinValue(0);
            numberPicker.setValue(currDays);
            builder.setView(alertView);

            NumberPicker finalNumberPicker = numberPicker;
            builder.setTitle(R.string.pref_title_bill_due_date_reminder)
                    .setPositiveButton(R.string.button_done, (dialog, which) -> {
                        if (finalNumberPicker != null) {
                            // Clearing focus first commits a number typed into the picker's text
                            // field before getValue reads it.
                            finalNumberPicker.clearFocus();
                            Log.i(TAG, "Days selected : " + finalNumberPicker.getValue());
                            sp.edit().putInt(preference.getKey(), finalNumberPicker.getValue()).apply();
                            // A value of 3 gives "3 days before and on the due date"; 0 gives "On
                            // the due date", matching onStartMoved.
                            if(finalNumberPicker.getValue() != 0) {
                                mBillDatePref.setSummary( finalNumberPicker.getValue() + " days before and on the due date");
                            }else{
                                mBillDatePref.setSummary("On the due date");
                            }
                            // Runs after the new day count is saved, once the user confirms with
                            // Done.
                            WalnutApp.startServiceToSetupAlarms();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null);
            builder.create();
            builder.show();
            return true;
        }
    };
}
