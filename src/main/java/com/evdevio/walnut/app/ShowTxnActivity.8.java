package com.evdevio.walnut.app;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.evdevio.walnut.app.views.ShareHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;

public class ShowTxnActivity extends AppCompatActivity
        implements DialogInterface.OnCancelListener, WalnutApp.WalnutConnectionCallbacks,
        HybridMerchantSearch.WalnutSearchCallbacks, OnMapReadyCallback {

    private static final String TAG;

    Transaction txn = null;

    private String mPhonenumber;
    private String mOriginalePlaceName;
    private Location mLocation;
    private String mVicinity;
    private boolean isTxnOnline;

    private ArrayList<Tag> mTags;
    private ArrayList<Tag> mSelectedTag;

    private File mPhotoFile;
    private Intent mReturnIntent;
    private int similarTxnCount = 0;
    private long firstSimilarTxnDate = 0;

    private boolean saveTxn = false;

    private DBHelper mDBHelper;

    private String mCategory;
    private String mTxnOriginalCategory;

    private GoogleMap mMap;
    private MapView mMapView;
    private LinearLayout mMapContainer;
    private TextView mMapVicinity;
    private TextView mCatName;

    private FlowLayout mTagOptionsContainer;

    private SwitchCompat mExpenseSC;


    private LinearLayout mSplitContainer;
    private ImageView mSelected;
    private EditText mNoteET;
    private Group mSplitGroup;

    private double getLongitude() {
        // 360.0 is outside the valid longitude range of -180 to 180, so it cannot be mistaken for
        // a real coordinate. The place location wins over the transaction location.
        return txn != null
                ? txn.getPlaceLocation() != null
                ? txn.getPlaceLocation().getLongitude()
                : txn.getLocation() != null
                ? txn.getLocation().getLongitude()
                : 360.0
                : 360.0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "------onSaveInstanceState-----");
        if (mMapView != null) {
            // The map view writes into its own bundle, copied from outState, which is stored under
            // "mapViewSaveState".
            Bundle mapViewSaveState = new Bundle(outState);
            mMapView.onSaveInstanceState(mapViewSaveState);
            outState.putBundle("mapViewSaveState", mapViewSaveState);
        }
        // txn must be loaded by now; its id is what the activity restores from.
        outState.putLong("StaTxnId", txn.get_id());
        outState.putBoolean("StaSaveTxnStateId", saveTxn);
        outState.putString("AccountUUID", getIntent().getStringExtra("AccountUUID"));
        outState.putString("Action", getIntent().getAction());

        if (mPhotoFile != null) {
            outState.putString("PhotoFilePath", mPhotoFile.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    public void deleteEntry(final Transaction txn) {
        Log.i(TAG, "Deleting TXN" + txn.get_id());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        String formattedName = "";
        if (txn.isTxnSplit() && mSplitGroup != null) {
            formattedName = mSplitGroup.getFormattedGroupName(this);
        }
        String message = txn.isTxnSplit() && mSplitGroup != null
                ? getString(R.string.delete_split_txn_dialog_message, formattedName, formattedName)
                : getString(R.string.delete_txn_dialog_message);
        // set title and message
        alertDialogBuilder.setTitle(R.string.delete_txn_dialog_title).setMessage(message);
        // For split transactions, the negative button deletes through SplitApi and removes the
        // local row only when the result is 0. The positive button deletes the local row only.
        if (txn.isTxnSplit()) {
            alertDialogBuilder.setNeutralButton(R.string.cancel, null);
            alertDialogBuilder.setNegativeButton(R.string.delete_group_too, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (txn.isTxnSplit()) {
                        SplitApi.deleteSplitTransaction(ShowTxnActivity.this, txn, new SplitApi.OnCompleteListenerHelper() {
                            @Override
                            public void OnComplete(int results, Bundle bundle) {
                                if (results == 0) {
                                    DBHelper mDBHelper = DBHelper.getInstance(ShowTxnActivity.this);
                                    mDBHelper.deleteTransaction(txn.get_id());
                                    updateStatementOnTxnDelete(txn);
                                    mReturnIntent.setAction("ReloadData");
                                    setResult(RESULT_OK, mReturnIntent);
                                    finish();
                                } else
                                    Snackbar.make(mSplitContainer, "Split delete failed", Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } else {
            alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        }
        alertDialogBuilder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Hiding FAB and showing container");
                DBHelper mDBHelper = DBHelper.getInstance(ShowTxnActivity.this);
                mDBHelper.deleteTransaction(txn.get_id());
                updateStatementOnTxnDelete(txn);
                mReturnIntent.setAction("ReloadData");
                setResult(RESULT_OK, mReturnIntent);
                finish();
            }
        });
        alertDialogBuilder.create();
        // show it
        alertDialogBuilder.show();
    }

    private void updateStatementOnTxnDelete(Transaction txn) {
        Account account = mDBHelper.getAccountById(txn.getAccountId(), true);
        // Only account types 11 and 12 carry statements; they map to statement types 5 and 6.
        if (account != null && (account.getType() == 11 || account.getType() == 12)) {
            int statementType = account.getType() == 11 ? 5 : 6;
            ArrayList<ShortSms> arrayList = mDBHelper.getStatements(new int[]{txn.getAccountId()},
                    new int[]{statementType}, null, null, false);
            Statement statement = findStatement(txn.getTxnDate().getTime(), arrayList);
            // A paid statement is left alone. For an unpaid one the deleted amount comes off the
            // total, so 5000 minus a 1200 transaction leaves 3800.
            if (statement != null && !statement.isPaid()) {
                ContentValues values = new ContentValues();
                statement.setAmount(statement.getAmount() - txn.getAmount());
                values.put("amount", statement.getAmount());
                mDBHelper.updateStatement(statement, values);
            }
        }
    }

    /**
     * Returns null when the list is null, empty, or has no statement due on or before the time.
     * Which match wins depends on the order getStatements returns.
     */
    private Statement findStatement(long relevantTime, ArrayList<ShortSms> arrayList) {
        ShortSms result = null;
        // returns the first statement on this list whose due date is not after the given time
        ArrayList<ShortSms> statements = arrayList;
        if (statements != null && !statements.isEmpty()) {
            for (ShortSms statement : statements) {
                Statement state = (Statement) statement;
                if (state.getDueDate().getTime() <= relevantTime) {
                    result = state;
                    break;
                }
            }
        }
        return (Statement) result;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (!TextUtils.isEmpty(mPhonenumber)) {
            menu.findItem(R.id.action_dial).setVisible(true);
        }
        // The map is drawn only for a known, offline location once the map is ready. clear() runs
        // first so repeated menu preparation does not stack markers.
        if (mLocation != null && !isTxnOnline && mMap != null) {
            mMap.clear();

            menu.findItem(R.id.action_navigate_loc).setVisible(true);
            mMapContainer.setVisibility(View.VISIBLE);
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setAllGesturesEnabled(false);

            LatLng current = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(current, 14));
            MarkerOptions marker = new MarkerOptions();
            marker.position(current);
            mMap.addMarker(marker);
            // The vicinity may not have arrived yet, so a placeholder is shown until it does.
            if (mVicinity != null) {
                mMapVicinity.setText(mVicinity);
            } else {
                mMapVicinity.setText(R.string.getting_vicinity_with_dots);
            }
            mMapVicinity.setVisibility(View.VISIBLE);
        } else {
            mMapContainer.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // With no pending edits the activity closes as cancelled without touching the database.
        if (saveTxn) {
            // If a confirmation dialog is shown, the activity stays open until the user answers
            // it.
            if (saveAndUpdateTxn()) {
                mReturnIntent.setAction("ReloadData");
                setResult(RESULT_OK, mReturnIntent);
                finish();
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    /**
     * Writes tags, category, note and expense state, then may ask about similar transactions. It
     * returns true when the caller should finish now, and false when a dialog will finish the
     * activity later.
     */
    public boolean saveAndUpdateTxn() {
        String tags = null;
        // Selected tags are joined with commas, so "food" and "trip" give "food,trip". Null
        // entries are skipped, and tags stays null when nothing is selected.
        for (Tag tag : mSelectedTag) {
            if (tag != null) {
                if (tags == null) {
                    tags = tag.getTag();
                } else {
                    tags += "," + tag.getTag();
                }
                mDBHelper.updateTag(tag);
            }
        }
        txn.setTxnTags(tags);
        DBHelper mDBHelper = DBHelper.getInstance(this);

        txn.setTxnCategories(mCategory);
        String notes = mNoteET.getText().toString().trim();
        if (TextUtils.isEmpty(notes) || notes.length() <= 0) {
            txn.setTxnNote(null);
        } else {
            txn.setTxnNote(notes);
            WalnutApp.getInstance().sendAppStatsHit("NoteAdded", null, 0);
        }

        // The switch only acts when it disagrees with the stored state. Marking a transaction as
        // an expense also clears its duplicate flag.
        if (txn.isNotAnExpense() && mExpenseSC.isChecked()) {
            txn.setIsExpense();
            txn.setDuplicate(false);
            WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "toggle", 1);
        } else if (!txn.isNotAnExpense() && !mExpenseSC.isChecked()) {
            txn.setIsNotAnExpense();
            WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "toggle", 0);
        }
        mDBHelper.updateTransactionDetails(txn);
        mReturnIntent.setAction("ReloadData");
        // && binds tighter than ||, so this reads: type is 1, 2 or 16, and the transaction has a
        // pos, and either the category changed to a non-null value or both place names are
        // non-empty and differ ignoring case. Renaming "Cafe" to "CAFE" does not count as a
        // change.
        if ((txn.getTxnType() == 1 || txn.getTxnType() == 2
                || txn.getTxnType() == 16) && txn.hasPos() &&
                (!TextUtils.equals(mTxnOriginalCategory, mCategory) && mCategory != null || (!TextUtils.isEmpty(mOriginalePlaceName) && !TextUtils.isEmpty(txn.getPlaceName())) &&
                        !TextUtils.equals(mOriginalePlaceName.toLowerCase(), txn.getPlaceName().toLowerCase()))) {
            final ArrayList<ShortSms> similarTxnList;
            final ArrayList<Transaction> finalSimilarTxnList = new ArrayList<>();
            // Fetches transactions of types 1, 2 and 16 that share this transaction's pos.
            similarTxnList = mDBHelper.getTransactions(null,
                    new int[]{1, 2, 16}, txn.getPos(),
                    null, null, true);
            Log.d(TAG, " txncat : " + txn.getTxnCategories() + " mTxnOriginalCategory : " + mTxnOriginalCategory + " mCategory : " + mCategory);
            // txn's category was set to mCategory above, so this compares the new category against
            // the one the transaction had when it was opened.
            final boolean catChanged = (!TextUtils.isEmpty(txn.getTxnCategories()) && !TextUtils.equals(txn.getTxnCategories(), mTxnOriginalCategory));
            final boolean posNameChanged = !TextUtils.isEmpty(txn.getPlaceName()) && !TextUtils.equals(mOriginalePlaceName.toLowerCase(), getPlaceName().toLowerCase());
            Log.d(TAG, " mOriginalePlaceName : " + mOriginalePlaceName + " place  : " + getPlaceName());
            Log.d(TAG, " categoryChanged : " + catChanged + " posChanged : " + posNameChanged);
            for (ShortSms sms : similarTxnList) {
                Transaction similarTxn = (Transaction) sms;
                // The query matches on pos, so it can return this transaction too; it is skipped
                // by UUID.
                if (!TextUtils.equals(similarTxn.getUUID(), txn.getUUID())) {
                    // A category change only picks transactions whose category differs from the
                    // new one. A name change picks every other transaction at this pos.
                    if (catChanged && !TextUtils.equals(similarTxn.getTxnCategories(), mCategory)) {
                        finalSimilarTxnList.add(similarTxn);
                    } else if (posNameChanged) {
                        finalSimilarTxnList.add(similarTxn);
                    }
                }
            }
            if (finalSimilarTxnList.size() >= 1) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append("\n");
                // Pluralises the count, so 1 gives "Found 1 other transaction at " and 3 gives
                // "Found 3 other transactions at ".
                spannableStringBuilder.append("Found " + (finalSimilarTxnList.size()) + " other transaction" + (finalSimilarTxnList.size() == 1 ? " " : "s ") + "at ");
                if (catChanged && posNameChanged) {
                    // The start offset is taken before appending, so the coloured span covers
                    // exactly the appended text.
                    int lastSpan = spannableStringBuilder.length();
                    spannableStringBuilder.append(txn.getPos().toUpperCase());
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), lastSpan, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(" , do you wish to change their name & category too?");
                } else if (posNameChanged) {
                    spannableStringBuilder.append("this merchant, do you wish to change their name to ");
                    int lastSpan = spannableStringBuilder.length();
                    spannableStringBuilder.append(txn.getPlaceName().toUpperCase());
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), lastSpan, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(" ?");
                } else {
                    int lastSpan = spannableStringBuilder.length();
                    spannableStringBuilder.append(txn.getPos().toUpperCase());
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), lastSpan, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(" , do you wish to change their category to ");
                    lastSpan = spannableStringBuilder.length();
                    spannableStringBuilder.append(WalnutApp.getCategoryName(this, mCategory));
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), lastSpan, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(" too?");
                }
                spannableStringBuilder.append("\n");
                Log.d(TAG, " catChanged : " + catChanged + " posNameChanged : " + posNameChanged);
                alertDialogBuilder.setMessage(spannableStringBuilder);
                alertDialogBuilder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DBHelper dbHelper = DBHelper.getInstance(ShowTxnActivity.this);
                        for (final Transaction fTxn : finalSimilarTxnList) {
                            if (catChanged) {
                                fTxn.setTxnCategories(mCategory);
                            }
                            if (posNameChanged) {
                                fTxn.setPlaceName(txn.getPlaceName());
                                fTxn.setPlaceAlternateName(txn.getPlaceAlternateName());
                            }
                            dbHelper.updateTransactionDetails(fTxn);
                        }
                        dialogInterface.dismiss();
                        setResult(RESULT_OK, mReturnIntent);
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        setResult(RESULT_OK, mReturnIntent);
                        finish();
                    }
                });
                // The dialog cannot be dismissed without choosing, so the activity always finishes
                // after this prompt.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
                // Returning false tells the back and home handlers not to finish. The dialog
                // buttons finish instead, using mReturnIntent, whose action was already set to
                // "ReloadData" above.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        switch (id) {
            case android.R.id.home:
                if (saveTxn) {
                    if (saveAndUpdateTxn()) {
                        mReturnIntent.setAction("ReloadData");
                        setResult(RESULT_OK, mReturnIntent);
                        finish();
                    }
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case R.id.action_dial:
                WalnutApp.getInstance().sendAppStatsHit("TxnActions", "TxnDial", 1);
                // Spaces are stripped from the number, so "98 76" dials "tel:9876".
                String numberToDial = "tel:" + mPhonenumber.replace(" ", "");
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(numberToDial));
                // The dial intent is started only if some activity can handle it.
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                }
                break;
            case R.id.action_edit_details:
                showTxnEditDialog(false);
                break;
            // mCategory is updated too, so a later save keeps "other" instead of restoring the
            // previous category.
            case R.id.action_unknown_txn:
                txn.setTxnCategories("other");
                mDBHelper.clearTransactionMerchant(txn);
                mSelected.setImageDrawable(WalnutResourceFactory.getCategoryDrawableFilled(this, "other"));
                mCatName.setText("Unknown");
                mCategory = "other";
                break;
            case R.id.action_copy:
                ShortSms.copyToClipboard(this, txn);
                break;
            case R.id.action_navigate_loc:
                String uri = "";
                // Without a location the query is empty and maps opens with no destination.
                if (mLocation != null) {
                    uri = "daddr=" + mLocation.getLatitude() + "," + mLocation.getLongitude();
                }
                WalnutApp.getInstance().sendAppStatsHit("TxnActions", "TxnNavigation", 1);
                intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?" + uri));
                startActivity(intent);
                break;
            case R.id.action_delete:
                deleteEntry(txn);
                break;
        }
        return true;
    }


    private void share() {
        // similarTxnCount and firstSimilarTxnDate stay 0 unless set elsewhere, and the message and
        // image are built from them.
        String text = Util.getPlaceVisitMessage(ShowTxnActivity.this, getPlaceName(), similarTxnCount);
        String subject = getString(R.string.pov_visits_title);
        Bitmap bitmap = WalnutResourceFactory.getNthVisitImage(ShowTxnActivity.this, similarTxnCount, getPlaceName(), firstSimilarTxnDate);
        ShareHelper share = new ShareHelper(ShowTxnActivity.this, subject, bitmap, text, text, text,
                new ShareHelper.ShareHelperCallbacks() {
                    @Override
                    public void onItemSelected(String option) {
                        // A null option means nothing was chosen; it is logged as "nothing".
                        if (option == null) {
                            WalnutApp.getInstance().sendAppStatsHit("TxnVisitsShareSelected", "nothing", similarTxnCount);
                        } else {
                            WalnutApp.getInstance().sendAppStatsHit("TxnVisitsShareSelected", option, similarTxnCount);
                        }
                    }
                });
        WalnutApp.getInstance().sendAppStatsHit("TxnActions", "TxnShare", 1);
        share.share();
    }


    /**
     * The container is not cleared here, so children already present count toward the cap of
     * seven.
     */
    private void refreshTagOptionContainer(boolean maxSeven) {
        boolean found = false;
        // selected tags first, then the remaining tags that are not selected
        for (Tag selected : mSelectedTag) {
            // When maxSeven is false every tag is added.
            if (!maxSeven || (maxSeven && mTagOptionsContainer.getChildCount() < 7)) {
                addTagToView(mTagOptionsContainer, selected, mTagOptionsClickListener, mTagDeleteClickListener, false);
            }
        }
        for (Tag tag : mTags) {
            found = false;
            for (Tag selected : mSelectedTag) {
                // Tags match ignoring case, so "Food" and "food" are the same tag and are listed
                // once.
                if (selected.getTag().equalsIgnoreCase(tag.getTag())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (!maxSeven || (maxSeven && mTagOptionsContainer.getChildCount() < 7)) {
                    addTagToView(mTagOptionsContainer, tag, mTagOptionsClickListener, mTagDeleteClickListener, false);
                }

            }
        }
    }

}
