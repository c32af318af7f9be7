/*
 * Lets the user attach a merchant and category to a transaction, either automatically when exactly
 * one merchant match arrives or through a dialog. A caller constructs the object and then calls
 * one of the handle overloads with the candidate merchants; the four-argument overload builds the
 * dialog through createDialog and then shows a merchant list, a place search or a category list.
 * All three share one ListView whose adapter and item-click listener are swapped, so
 * placeClickListener and catClickListener act only while their list is shown. Each path that
 * settles on a merchant writes it to the transaction through updateLocalDb, may check it in, and
 * ends in cleanupAndDismiss, which notifies the callbacks and closes the dialog.
 */
package com.evdevio.walnut.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant;
import com.evdevio.walnut.app.adapters.MerchantAdapter;
import com.evdevio.walnut.app.adapters.PlacesAutoCompleteAdapter;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WalnutCheckin
{
    private final static String TAG = WalnutCheckin.class.getSimpleName();
    private EditText searchBox;
    /**
     * Inverse of the constructor's explicitCheckin; when true, a single merchant match is never
     * applied without showing choices, and the flag is also passed to
     * Transaction.updateFromMerchant.
     */
    private boolean noAutoCheckin;
    private CheckBox onlineCb;
    /**
     * Built by createDialog inside the four-argument handle; after the boolean handle it can still
     * be null, in which case cleanupAndDismiss only notifies the callbacks.
     */
    private Dialog dialog;
    private Transaction txn;
    private ListView searchList;
    private TextView status;
    private ProgressBar pb;
    /**
     * Place picked from a list whose category was empty or uncategorized; catClickListener fills
     * in its category instead of building a placeholder merchant, and the manual footer clears it.
     */
    private LocalMerchant selectedPlace;
    private Context context;
    private InputMethodManager mInputMethodManager;
    private View searchFooter;
    private LinearLayout onlineLL;
    private View manualFooter;
    private WalnutApp.WalnutConnectionCallbacks callbacks;
    /**
     * Fetched at the start of each handle call; updateLocalDb relies on it, so a handle call must
     * come before any list tap.
     */
    private DBHelper dbHelper;

    /**
     * Handles a tap on a category row from showManualCategorization; the row tag holds the
     * category key set in the adapter's getView, and rows without a tag are ignored.
     */
    private AdapterView.OnItemClickListener catClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            String cat = (String)v.getTag();
            if(cat == null)
                return;
            // Walnut categories are checked in after saving
            boolean sendCheckin = cat.contains("walnut_");
            ImageView imageView = (ImageView)v.findViewById(R.id.category_selected_icon);
            imageView.setVisibility(View.VISIBLE);
            ArrayList<String> categories = new ArrayList<String>();
            categories.add(cat);
            LocalMerchant mchnt = null;

            Log.d(TAG, "selectedPlace : " + selectedPlace);
            // A place chosen earlier keeps its own data and only receives the tapped category.
            if(selectedPlace != null) {
                mchnt = selectedPlace;
                WalnutApp.getInstance().sendAppStatsHit("CategoryUserSetAdded", "Google-manual", 0);
            } else {
                // With no chosen place, a placeholder merchant is built from the transaction's POS
                // and name, with merchant id -1 and a fixed place id.
                WalnutMMerchant walnutDummyMerchant = new WalnutMMerchant();
                walnutDummyMerchant.setPosname(txn.getPos());
                walnutDummyMerchant.setName(txn.getPlaceNameOrPos());
                walnutDummyMerchant.setMerchantId(-1L);
                walnutDummyMerchant.setPlaceid("WalnutDummyPlaceId");

                // When the online box is ticked, fixed coordinates and accuracy -1 are stored in
                // place of any location, and the merchant is tagged online.
                if(onlineCb.isChecked()) {
                    Log.i(TAG, "----> Online category, ignoring LOC");
                    walnutDummyMerchant.setOnline(true);
                    walnutDummyMerchant.setLat(90.0);
                    walnutDummyMerchant.setLon(90.0);
                    walnutDummyMerchant.setAccuracy(-1.0);
                    mchnt = new LocalMerchant(walnutDummyMerchant);
                    mchnt.setTags(context.getString(R.string.tag_online));
                } else {
                    walnutDummyMerchant.setOnline(false);
                    Location loc = txn.getLocation();
                    if(loc != null) {
                        walnutDummyMerchant.setLat(loc.getLatitude());
                        walnutDummyMerchant.setLon(loc.getLongitude());
                    } else {
                        // Without a transaction location, fixed coordinates are stored and
                        // check-in is turned off even for a walnut_ category.
                        Log.i(TAG, "---> No SMS LOC, not checking-in");
                        walnutDummyMerchant.setLat(360.0);
                        walnutDummyMerchant.setLon(360.0);
                        walnutDummyMerchant.setAccuracy(-1.0);
                        sendCheckin = false;
                    }
                    mchnt = new LocalMerchant(walnutDummyMerchant);
                }
                WalnutApp.getInstance().sendAppStatsHit("CategoryUserSetAdded", "Manual", 0);
            }
            // The tapped category replaces whatever the merchant had, so a chosen place's
            // uncategorized entry is overwritten here.
            mchnt.categories = categories;

            Log.i(TAG, "MANUAL - posName: " + txn.getPos() + " Categories :  " + categories);
            // Saving comes before checkin, and the progress bar is shown while the delayed dismiss
            // is pending.
            updateLocalDb(mchnt);
            if(sendCheckin) {
                mchnt.checkin();
            }
            pb.setVisibility(View.VISIBLE);
            cleanupAndDismiss(mchnt);
        }
    };

    /**
     * Serves both the merchant list and the place-search results. A merchant with no categories,
     * or whose first category is the uncategorized string, is kept as selectedPlace and the
     * category list is shown; any other merchant is applied and the dialog closes.
     */
    private AdapterView.OnItemClickListener placeClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            LocalMerchant mchnt = (LocalMerchant)parent.getAdapter().getItem(position);
            mInputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            if(mchnt == null)
            {
                // Must be the searchFooter
                return;
            }
            Log.i(TAG, "PLACE_ID: " + mchnt.placeID + " Info: " + mchnt.toString());

            if(mchnt.categories.size() == 0)
            {
                selectedPlace = mchnt;
                showManualCategorization(true);
            }
            else
            {
                String txnCategory = context.getString(R.string.uncategorized);
                if(mchnt.categories.get(0).equals(txnCategory))
                {
                    selectedPlace = mchnt;
                    showManualCategorization(true);
                }
                else
                {
                    WalnutApp.getInstance().sendAppStatsHit("CategoryUserSetAdded", "Google", 0);
                    // Merchants whose source is walnut are not checked in again; others are
                    // checked in before the local save.
                    if(!mchnt.isSourceIsWalnut()) {
                        mchnt.checkin();
                    }
                    updateLocalDb(mchnt);
                    pb.setVisibility(View.VISIBLE);
                    cleanupAndDismiss(mchnt);
                }
            }
        }
    };

    /**
     * Only stores the arguments; no view or database work happens until createDialog or handle.
     */
    public WalnutCheckin(Context context, Transaction txn, boolean explicitCheckin, WalnutApp.WalnutConnectionCallbacks callbacks)
    {
        this.callbacks = callbacks;
        noAutoCheckin = !explicitCheckin;
        this.txn = txn;
        this.context = context;
    }

    /**
     * Inflates the checkin layout and keeps its views in fields that showManualCategorization,
     * autocompleteSearch and merchantSearchFailed use, so it must run before any of them. The
     * dialog is returned unshown; the caller decides what content to put in the list before
     * showing it.
     */
    public Dialog createDialog() {
        Log.i(TAG, "------- onCreateDialog------- ");

        AlertDialog.Builder adb = new AlertDialog.Builder(context, R.style.Theme_Walnut_AlertDialog);
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.walnut_checkin, null);
        searchList = (ListView) v.findViewById(R.id.search_place_results);
        pb = (ProgressBar) v.findViewById(R.id.search_progress_bar);
        status = (TextView) v.findViewById(R.id.search_place_status);
        searchBox = (EditText) v.findViewById(R.id.search_place_search_box);
        onlineCb = (CheckBox) v.findViewById(R.id.walnut_checkin_online_cb);

        // The icon is wrapped and its mutated copy tinted, so the tint stays on this copy and is
        // not applied to the drawable shared from resources.
        Drawable icon = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.ic_cb));
        DrawableCompat.setTint(icon.mutate(), context.getResources().getColor(R.color.cb_color));
        onlineCb.setButtonDrawable(icon);

        onlineLL = (LinearLayout) v.findViewById(R.id.walnut_checkin_online_layout);
        TextView posView = (TextView) v.findViewById(R.id.search_place_pos);
        TextView amtView= (TextView) v.findViewById(R.id.search_place_amount);
        posView.setText(txn.getPos());
        amtView.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(txn.getAmount()));
        searchList.setOnItemClickListener(placeClickListener);
        // Each toggle swaps in the checked or unchecked icon, tinted with the same colour as the
        // initial one.
        onlineCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    Drawable icon = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.ic_cb_checked));
                    DrawableCompat.setTint(icon.mutate(), context.getResources().getColor(R.color.cb_color));
                    onlineCb.setButtonDrawable(icon);
                } else {
                    Drawable icon = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.ic_cb));
                    DrawableCompat.setTint(icon.mutate(), context.getResources().getColor(R.color.cb_color));
                    onlineCb.setButtonDrawable(icon);
                }
            }
        });

        // Tapping anywhere on the online row toggles the box.
        onlineLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onlineCb.toggle();
            }
        });

        searchFooter = li.inflate(R.layout.search_place_footer, null, false);
        searchFooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WalnutApp.getInstance().sendAppStatsHit("CategoryListShown", "Search", 0);
                autocompleteSearch();
            }
        });
        // Place search needs the transaction location, so its footer is added only when one
        // exists; the manual footer below is always added.
        if(txn.getLocation() != null) {
            searchList.addFooterView(searchFooter);
        }

        manualFooter = li.inflate(R.layout.search_manual_footer, null, false);
        manualFooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedPlace = null; // Reset selected place
                mInputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                WalnutApp.getInstance().sendAppStatsHit("CategoryListShown", "Manual", 0);
                showManualCategorization(false);
            }
        });
        searchList.addFooterView(manualFooter);

        adb.setView(v);
        return adb.create();
    }
    /**
     * Applies a single merchant with no dialog and returns true when it did. Returns false when
     * auto checkin is off, the list is null or does not hold exactly one entry, or a non-walnut
     * match has the uncategorized string as its first category; the caller must then offer
     * choices. Example: one non-walnut merchant with categories [Food] gets confidenceFlag set, is
     * saved, and true is returned.
     */
    public boolean handle(ArrayList<LocalMerchant> merchants)
    {
        dbHelper = WalnutApp.getInstance().getDbHelper();

        Log.i(TAG, " noAutoCheckin : " + noAutoCheckin + " merchants : " + merchants);
        if(!noAutoCheckin && merchants != null && merchants.size() == 1)
        {

            Log.i(TAG, "Found unique, applying result");
            LocalMerchant merchant = merchants.get(0);

            if(!merchant.isSourceIsWalnut())
            {
                merchant.confidenceFlag = true;

                // Uncategorized results are not applied
                if(merchant.categories != null && !merchant.categories.isEmpty()
                        && merchant.categories.get(0).equals(context.getString(R.string.uncategorized)))
                {
                    return false;
                }
            }
            // A merchant with null categories is not saved, but the callbacks still run.
            if(merchant.categories != null)
                updateLocalDb(merchant);
            cleanupAndDismiss(merchant);
            return true;
        }
        return false;
    }

    /**
     * Uses the same single-match rule as the boolean overload, except that checkinTxn true always
     * leads to the dialog and an uncategorized non-walnut match opens the category list instead of
     * returning. Otherwise the dialog shows the merchant list when checkinTxn comes with exactly
     * one merchant or the transaction has a location, and the category list when neither holds.
     */
    public void handle(ArrayList<LocalMerchant> merchants, String errorMessage, boolean checkinTxn, DialogInterface.OnCancelListener onCancelListener)
    {
        dbHelper = WalnutApp.getInstance().getDbHelper();
        if(!noAutoCheckin && merchants != null && merchants.size() == 1 && !checkinTxn)
        {

            Log.i(TAG, "Found unique, applying result");
            LocalMerchant merchant = merchants.get(0);

            if(!merchant.isSourceIsWalnut())
            {
                merchant.confidenceFlag = true;

                // Uncategorized results go to manual categorization
                String txnCategory = (merchant.categories != null && !merchant.categories.isEmpty())
                        ? merchant.categories.get(0) : null;
                if(txnCategory != null && txnCategory.equals(context.getString(R.string.uncategorized)))
                {
                    Log.i(TAG, "Showing manual dialog : " + txnCategory);
                    selectedPlace = merchant;
                    dialog = createDialog();
                    showManualCategorization(true);

                    // Return here, do not execute the code below for cleaning up and dismissing
                    return;
                }
            }
            if(merchant.categories != null)
                updateLocalDb(merchant);
            cleanupAndDismiss(merchant);
        }
        else
        {
            dialog = createDialog();

            // Example: checkinTxn true with one merchant and no location still shows the merchant
            // list; no location with checkinTxn false goes straight to manual categories.
            if((checkinTxn && merchants != null && merchants.size() == 1) || txn.getLocation() != null)
            {

                if(onCancelListener != null)
                    dialog.setOnCancelListener(onCancelListener);

                // A null list means the search failed; the given message, or the default one, is
                // shown and the place search opens.
                if(merchants == null)
                {
                    if(errorMessage != null)
                    {
                        pb.setVisibility(View.INVISIBLE);
                        merchantSearchFailed(errorMessage);
                    }
                    else
                    {
                        merchantSearchFailed(context.getString(R.string.merchant_search_failed));
                    }
                }
                else
                {
                    pb.setVisibility(View.INVISIBLE);
                    status.setText(context.getString(R.string.merchant_list_help));
                    // The adapter is built with the application context rather than the dialog's
                    // context.
                    MerchantAdapter searchAdapter = new MerchantAdapter(context.getApplicationContext(),
                            R.layout.search_merchant_list_item, merchants);
                    searchList.setAdapter(searchAdapter);

                    WalnutApp.getInstance().sendAppStatsHit("CategoryListShown", "Google", merchants.size());
                    // Finally show the pop up.
                    dialog.show();

                }
            }
            else
            {
                showManualCategorization(false);
            }
        }
    }

    /**
     * Takes one of two paths. If the merchant carries a transaction, this transaction's place name
     * and alternate name are rearranged and only the first category is stored through
     * updateTransactionMerchant. Otherwise Transaction.updateFromMerchant does the update and is
     * given noAutoCheckin.
     */
    private void updateLocalDb(LocalMerchant merchant)
    {
        if(merchant.getTransaction() != null)
        {
            Log.d("asdsaff", " in swap case");

            // Both values are read before any setter runs, so name still holds the old place name
            // when the alternate name is chosen below.
            String vpa = txn.getPlaceAlternateName();
            String name = txn.getPlaceName();

            // Example: POS ABC, place name Shop, alternate xyz. The place name becomes xyz, and
            // because ABC differs from the old name Shop, the alternate name becomes ABC.
            if(!TextUtils.isEmpty(vpa) && !TextUtils.equals(txn.getPlaceName(), vpa)) {
                txn.setPlaceName(vpa);
            } else {
                txn.setPlaceName(txn.getPos());
            }

            if(!TextUtils.equals(txn.getPos(), name)) {
                txn.setPlaceAlternateName(txn.getPos());
            } else {
                txn.setPlaceAlternateName(name);
            }

            // The statistics hit records whether the resulting place name matches the POS when
            // case is ignored.
            if(TextUtils.equals(txn.getPos().toLowerCase(), txn.getPlaceName().toLowerCase())) {
                Log.d(TAG, "---- GA - posname -----");
                WalnutApp.getInstance().sendAppStatsHit("CategoryUserSetAdded", "PosName", 0);
            } else {
                Log.d(TAG, "---- GA - merchant name -----");
                WalnutApp.getInstance().sendAppStatsHit("CategoryUserSetAdded", "MerchantName", 0);

            }

            // Requires categories to be non-null with at least one entry.
            txn.setTxnCategories(merchant.categories.get(0));
            dbHelper.updateTransactionMerchant(txn);
        }
        else
        {
            txn.updateFromMerchant(dbHelper, merchant, noAutoCheckin, true);
        }
    }

    /**
     * Shows the error, drops the list's click listener and opens the place search;
     * autocompleteSearch sets placeClickListener again for the results. The dialog must already
     * exist.
     */
    private void merchantSearchFailed(String errorMsg)
    {
        Log.d(TAG, "Search failed");
        status.setText(errorMsg);
        pb.setVisibility(View.INVISIBLE);
        searchList.setOnItemClickListener(null);

        autocompleteSearch();
        dialog.show();
    }

    /**
     * Replaces the list with every category and shows the dialog, which must already exist. The
     * progress bar is hidden either way. With true the help text stays visible and the online row
     * is left as it was (used when a place is already chosen); with false the help text is hidden
     * and the online row shown, for the placeholder merchant.
     */
    private void showManualCategorization(boolean hidePb)
    {
        status.setText(context.getString(R.string.category_change_help));
        status.setVisibility(View.VISIBLE);
        searchBox.setVisibility(View.GONE);
        // Both footers are removed so they do not show under the category rows.
        searchList.removeFooterView(searchFooter);
        searchList.removeFooterView(manualFooter);

        pb.setVisibility(View.INVISIBLE);
        if(!hidePb) {
            status.setVisibility(View.GONE);
            onlineLL.setVisibility(View.VISIBLE);
        }
        HashMap<String, CategoryInfo> categories = WalnutApp.getInstance().loadAllCategories();
        // Order follows the HashMap's key iteration, so the list is not sorted.
        ArrayList<String> categoryList = new ArrayList<String>(categories.keySet());

        android.widget.ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>
                (
                        context,
                        R.layout.spinner_list_item,
                        R.id.spinner_item_text_view,
                        categoryList
                )
        {

            // Each row's tag is set to its category key, which catClickListener reads back.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                getContext().getResources();
                String category;
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(R.layout.spinner_list_item, null);
                }
                ImageView icon = (ImageView)convertView.findViewById(R.id.spinner_icon);
                TextView label = ((TextView) convertView.findViewById(R.id.spinner_item_text_view));
                category = getItem(position);
                String name = WalnutApp.getCategoryName(getContext(), category);
                label.setText(name);
                convertView.setTag(category);
                icon.setImageDrawable(WalnutResourceFactory.getCategoryDrawableRing(getContext(), category));
                label.setTextColor(WalnutResourceFactory.getCategoryColor(getContext(), category));

                return convertView;
            }

        };
        searchList.setAdapter(spinnerAdapter);
        searchList.setOnItemClickListener(catClickListener);
        dialog.show();
    }

    /**
     * Switches the list to a text search of places: the search footer is dropped, the keyboard is
     * requested, and a new autocomplete adapter is installed with placeClickListener. Typing more
     * than two characters schedules a filter run 500 ms later, and each new qualifying change
     * cancels the pending run first, so only the last edit in a burst is searched. The progress
     * bar appears when a run starts and searchComplete hides it.
     */
    private void autocompleteSearch()
    {

        status.setVisibility(View.GONE);
        searchBox.setVisibility(View.VISIBLE);
        searchList.removeFooterView(searchFooter);
        searchBox.requestFocus();
        if(mInputMethodManager.isActive())
            mInputMethodManager.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);

        final PlacesAutoCompleteAdapter autoCompleteAdapter =  new PlacesAutoCompleteAdapter(context,
                new ArrayList<LocalMerchant>(), txn, new PlacesAutoCompleteAdapter.PlaceAutoCompleteCallbacks()
        {
            @Override
            public void searchComplete() {
                pb.setVisibility(View.INVISIBLE);
            }
        });
        final Filter filter = autoCompleteAdapter.getFilter();

        final Handler handler = new Handler();

        // Setting up the TextWatcher
        searchBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void afterTextChanged(final Editable editable)
            {
                if(editable.toString().length() > 2)
                {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {

                        public void run() {
                            pb.setVisibility(View.VISIBLE);
                            filter.filter(editable);
                        }

                    }, 500L);
                }
            }
        });

        searchList.setAdapter(autoCompleteAdapter);
        searchList.setOnItemClickListener(placeClickListener);

        // An empty box is seeded with the longest word of the POS; the watcher is already
        // attached, so a seed longer than two characters starts a search.
        if(searchBox.getText() == null || searchBox.getText().length() == 0)
        {
            searchBox.append(getLongestword(txn.getPos()));
        }

    }

    /**
     * Splits on single spaces and sorts the words by descending length. Ties keep their input
     * order because the sort is stable. Example: "PAY AT STORE1" gives STORE1. An empty POS yields
     * an empty string.
     */
    private String getLongestword(String pos)
    {
        List<String> words = Arrays.asList(pos.replace("[^A-Za-z\\s]", "").split(" "));
        Collections.sort(words, new Comparator<String>()
        {
            @Override
            public int compare(String lhs, String rhs)
            {
                return rhs.length() - lhs.length();
            }
        });

        Log.d(TAG, "Longest word in "+pos+" -> "+words.get(0));
        return words.get(0);
    }

    /**
     * Closes the dialog at once if it exists and is showing, for callers outside the selection
     * flow.
     */
    public void dismissDialogs()
    {
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Notifies the callbacks with null data, then, if the dialog exists and is showing, posts its
     * dismissal on the status view 100 ms later, so a progress bar shown just before stays visible
     * briefly. When there is no showing dialog, only the callbacks run.
     */
    private void cleanupAndDismiss(LocalMerchant mchnt)
    {
        if (callbacks != null) {
            callbacks.onNewDataAvailable(null);
        }

        if (dialog != null && dialog.isShowing()) {
            status.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 100);
        }
    }
}
