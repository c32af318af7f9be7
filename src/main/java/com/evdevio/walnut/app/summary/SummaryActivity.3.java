package com.evdevio.walnut.app.summary;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import cn.AppLogger;
import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.api.MerchantSearch;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.customviews.ArcProgressBar;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.permissions.PermissionUtils;
import com.evdevio.walnut.app.pfm.services.WalnutService;
import com.evdevio.walnut.app.utility.AppUtils;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.material.snackbar.Snackbar;

import e9.PermissionCallback;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import th.GoogleMap;
import th.CameraUpdateFactory;

public class SummaryActivity extends AppCompatActivity implements MerchantSearch.MerchantSearchCallback,
        DialogInterface.OnCancelListener {

    public String analyticsScreenName;
    public String action;
    public androidx.appcompat.app.d_2 alertDialog;
    public x9.EventsManager analytics;

    public be.SummaryCard cardModel;
    public be.ShortSmsAdapter smsAdapter;
    public ArrayList<Transaction> transactions;
    public ArrayList<ShortSms> smsList;
    public be.SummaryStats alertSection;

    public TextView linkAmountText;
    public Transaction selectedTransaction;
    public WalnutDatabase database;
    public int viewMode = 1;

    public Boolean canDeletePhoto = true, canZeroAmount = false;
    public EditText amountInput;
    public boolean isEditingTxn = false;
    public CardView budgetCard2;
    public ArcProgressBar arcProgressBar;
    public TextView budgetDailySpentAmountTextView, budgetDailySafeSpendAmountTextView;
    public TextView budgetDailySafeSpendPerDayTextView;
    public TextView budgetDailyStatusTextView;
    public LinearLayout budgetNotSetLayout;
    public SharedPreferences prefs;
    public NumberFormat currencyFormat;
    public NumberFormat currencyFormat2;
    public boolean loadedFlag = false;
    public int pendingCount = 0;
    public pf.AmountFormatter amountFormatter;

    public ImageView headerImageView;
    public RecyclerView reminderList;
    public ScrollView scrollView;
    public final PermissionCallback mapReadyListener = new PermissionCallback(9, this);
    public GoogleMap bannerHelper;
    public ImageView categoryIcon2, arrowIcon;
    public CardView card2, drawdownSection, recurringCard;
    public View backgroundView;
    public CardView drawdownContainer;
    public RelativeLayout mapContainer;
    public MapView mapView;
    public Statement pendingStatement = null;

    public MerchantTxnAdapter transactionAdapter;
    public ArrayList<ya.Offer> drawdownItems;
    public wa.OfferAdapter emiAdapter;

    public final da.MapReadyCallback statementClickListener = new da.MapReadyCallback(8, this);
    public final DismissRateClickListener mapListener = new DismissRateClickListener(this);

    public final void updateOffers(SummaryData summaryData) {
        // The list is cleared and refilled in place rather than replaced, so any holder of this
        // list sees the new offers. The adapter is notified on both paths, so stale rows disappear
        // when the offers are empty.
        drawdownItems.clear();
        if (!summaryData.offers.isEmpty()) {
            drawdownItems.addAll(summaryData.offers);
            drawdownSection.setVisibility(View.VISIBLE);
        } else {
            drawdownSection.setVisibility(View.GONE);
        }
        emiAdapter.notifyDataSetChanged();
    }

    public final void updateMap() {
        if (bannerHelper == null) return;
        // This branch shows the permission card, a marker at a fixed default point, and requests
        // location permissions when the map or the card is tapped.
        if (PermissionUtils.hasLocationPermission(this)) {
            mapContainer.setVisibility(View.VISIBLE);
            bannerHelper.g(new AcceptAllFilter());

            // 1. Initial Permission Request Logic
            bannerHelper.e(new GoogleMap.l_2() {
                @Override
                public void b(LatLng point) {
                    // From Android Q on, background location is a separate permission and must be
                    // listed explicitly. Both variants use request code 10003, so the result
                    // arrives under one code.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        b3.b_2.g(SummaryActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                10003);
                    } else {
                        b3.b_2.g(SummaryActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                10003);
                    }
                }
            });

            // 2. Show the permission card and a default marker
            card2.setVisibility(View.VISIBLE);
            LatLng initialPoint = new LatLng(20.5937, 78.9629);
            // Default marker icon from the bitmap descriptor factory
            vh.a_2 markerIcon;
            try {
                oh.k_2 descriptorFactory = a6.g_2.u;
                tg.j_2.i(descriptorFactory, "IBitmapDescriptorFactory is not initialized");
                bh.b_2 wrapper = descriptorFactory.d();
                markerIcon = new vh.a_2(wrapper);
            } catch (RemoteException e) {
                // RemoteException is checked and is wrapped in the unchecked
                // RuntimeRemoteException so that this method declares no exceptions.
                throw new RuntimeRemoteException(e);
            }
            MarkerOptions options = new MarkerOptions();
            options.Y0(initialPoint);
            options.x = markerIcon;
            LatLngBounds.a_2 builder = new LatLngBounds.a_2();
            builder.b(initialPoint);
            // The bounds hold only the default point, so the camera below targets it at zoom 5.
            LatLngBounds bounds = builder.a();

            bannerHelper.a(options);

            // 3. Click Listener with Permission Logic
            card2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        b3.b_2.g(SummaryActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                10003);
                    } else {
                        b3.b_2.g(SummaryActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                10003);
                    }
                }
            });

            // Move camera to initial location
            bannerHelper.d(CameraUpdateFactory.a(bounds.Y0(), 5.0F));

        } else {
            AppLogger.info("SummaryActivity", "---------- Got GoogleMap -----------");

            // 1. Map Interaction Logic
            mapContainer.setVisibility(View.VISIBLE);
            bannerHelper.g(new GoogleMap.o_2() {
                @Override
                public boolean P(vh.e_2 marker) {
                    Intent intent = new Intent(SummaryActivity.this, MapsActivity.class);
                    startActivity(intent);
                    // Returning true consumes the marker tap after opening MapsActivity.
                    return true;
                }
            });
            bannerHelper.e(new GoogleMap.l_2() {
                @Override
                public void b(LatLng point) {
                    Intent intent = new Intent(SummaryActivity.this, MapsActivity.class);
                    startActivity(intent);
                }
            });

            card2.setVisibility(View.GONE);

            LatLngBounds.a_2 builder = new LatLngBounds.a_2();
            boolean isMarkerVisible = false;
            int totMarkers = 0;

            for (ShortSms sms : transactions) {
                Transaction txn = (Transaction) sms;
                // The place location takes priority over the location stored on the message
                // itself.
                Location location = txn.getPlaceLocation() != null ? txn.getPlaceLocation() : sms.getLocation();

                if (location != null) {
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    LatLng point = new LatLng(lat, lon);

                    // A point with a zero latitude or a zero longitude is treated as having no
                    // location and is skipped entirely.
                    if (point.u != 0.0 && point.v != 0.0) {
                        // A transaction whose account is missing gets no marker, but its point
                        // still widens the bounds and counts as visible, so totMarkers can be
                        // lower than the number of points in the bounds.
                        if (database.getAccountById(txn.getAccountId()) == null) {
                            AppLogger.error("SummaryActivity", "Account not found! ID: " + txn.getAccountId());
                        } else {
                            // Each marker moves the camera to zoom 14 in turn. If any point was
                            // found, the bounds-based move below replaces this.
                            bannerHelper.d(CameraUpdateFactory.a(point, 14.0f));
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.Y0(point);
                            bannerHelper.a(markerOptions);
                            totMarkers++;
                        }
                        builder.b(point);
                        isMarkerVisible = true;
                    }
                }
            }

            // 2. Adjust Camera Based on Markers
            if (isMarkerVisible) {
                LatLngBounds bounds = builder.a();
                float[] results = new float[3];
                // Logs the distance between the two corners stored in the bounds, in kilometres.
                Location.distanceBetween(bounds.u.u, bounds.u.v, bounds.v.u, bounds.v.v, results);
                AppLogger.info("SummaryActivity", "Bounds are " + results[0] / 1000.0F + "KM apart totMarkers : " + totMarkers);

                bannerHelper.d(CameraUpdateFactory.a(bounds.Y0(), 10.0F));
                bannerHelper.f(new GoogleMap.m_2() {
                    @Override
                    public void c() {
                        float[] results = new float[3];
                        Location.distanceBetween(bounds.u.u, bounds.u.v, bounds.v.u, bounds.v.v, results);
                        AppLogger.info("SummaryActivity", "Bounds are " + results[0] / 1000.0F + "KM apart");
                        // results[0] is the corner-to-corner distance in metres. For example,
                        // corners 3 km apart give 3000, which is below 5000, so the camera moves
                        // to zoom 12. A wider spread uses a camera update built from the whole
                        // bounds.
                        if (results[0] < 5000.0F) {
                            AppLogger.info("SummaryActivity", "Bounds less than 5KM apart");
                            bannerHelper.b(CameraUpdateFactory.a(bounds.Y0(), 12.0F));
                        } else {
                            GoogleMap map = bannerHelper;
                            bh.b_2 cameraUpdate;
                            try {
                                uh.a_2 updateFactory = CameraUpdateFactory.a;
                                tg.j_2.i(updateFactory, "CameraUpdateFactory is not initialized");
                                cameraUpdate = updateFactory.x(bounds, 10);
                                tg.j_2.h(cameraUpdate);
                            } catch (RemoteException e) {
                                throw new RuntimeRemoteException(e);
                            }
                            try {
                                map.a.f0(cameraUpdate);
                            } catch (RemoteException e) {
                                throw new RuntimeRemoteException(e);
                            }
                        }
                    }
                });
            } else {
                // With no usable location, the map container is hidden.
                mapContainer.setVisibility(View.GONE);
            }
        }
    }

    public final void showPaymentSnackbar(final Statement statement) {
        String message;
        // Types 5 and 6 get the dues-settled text and type 17 the credit-bill text. All others get
        // the category, followed by the PAN in parentheses unless the type is 7 or the PAN is null
        // or "Unknown". For example, category C with PAN 1234 gives "C(1234)" and then the
        // bill-paid text.
        if (statement.getStmtType() == 5 || statement.getStmtType() == 6) {
            message = getResources().getString(R.string.dues_settled_toast) + " for " + statement.getCategory();
        } else if (statement.getStmtType() == 17) {
            message = statement.getCategory() + " " + getString(R.string.credit_bill_received_toast);
        } else {
            String titleWithPan = "";
            if (statement.getStmtType() != 7) {
                if (statement.getPanNo() != null
                        && !statement.getPanNo().equalsIgnoreCase("Unknown")) {
                    titleWithPan = "(" + statement.getPanNo() + ")";

                }
            }
            titleWithPan = statement.getCategory() + titleWithPan;
            message = titleWithPan + " " + getString(R.string.bill_paid_toast);
        }
        // The result is OK even if the user later taps undo.
        setResult(RESULT_OK);
        Snackbar snackbar = Snackbar.j(scrollView, message, Snackbar.LENGTH_LONG);
        snackbar.k(snackbar.h.getText(R.string.undo),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String txnUUID = statement.getTxnUUID();
                        Transaction transaction = database.getTransactionByUuid(txnUUID);
                        if (transaction != null
                                && canDeletePhoto) {
                            long txnID = transaction.get_id();
                            database.deletePhoto(transaction.getTxnPhoto(), txnID);
                            // The flag makes the photo deletion happen at most once, even if undo
                            // runs again for the same statement.
                            canDeletePhoto = false;
                        }

                        statement.setPaid(false);
                        statement.setMarkedAsPaidManually(false);
                        // The 4604 result path clears canDeletePhoto and canZeroAmount right after
                        // showing this snackbar, so an undo reached from there neither deletes the
                        // photo nor zeroes the amount.
                        if ((statement.getStmtType() == 7 || statement.getStmtType() == 17) && canZeroAmount) {
                            statement.setAmount(0D);
                            database.zeroStatementAmount(statement);
                        }
                        //Update statement status to database
                        database.updateStatement(statement);
                        loadSummaries();
                        database.saveStatement(statement);
                        //And add back to sms Arraylist, ordered by due date
                        if (!smsList.contains(statement)) {
                            boolean inserted = false;
                            for (int i = 0; i < smsList.size(); i++) {
                                Statement listItem = (Statement) smsList.get(i);
                                // smsList is kept ascending by due date, and every element is cast
                                // to Statement, so only statements may live in this list. The new
                                // statement goes before the first later due date. With dues on
                                // days 1, 3 and 5, a statement due on day 4 lands at index 2. An
                                // equal due date stops the scan without inserting, so it is
                                // appended at the end.
                                if (listItem.getDueDate().before(statement.getDueDate())) {
                                    continue;
                                } else if (listItem.getDueDate().equals(statement.getDueDate())) {
                                    break;
                                } else {
                                    smsList.add(i, statement);
                                    inserted = true;
                                    break;
                                }
                            }
                            if (!inserted) {
                                smsList.add(statement);
                            }
                        }
                        reminderList.getAdapter().h();
                        WalnutService.refresh(SummaryActivity.this);
                    }
                });
        snackbar.m();
    }

    public final void refreshBudgetProgress() {
        Calendar monthStart, monthEnd;
        int daysElapsed, daysLeft;
        double perDaySafeAvg = 0f, perDaySpentAvg, monthlySpend;
        int textColor;

        monthStart = Calendar.getInstance();
        AppUtils.CalendarHelper.setMonthStart(monthStart);

        monthEnd = Calendar.getInstance();
        AppUtils.CalendarHelper.setMonthEnd(monthEnd);

        AppLogger.info("SummaryActivity", "monthStart " + monthStart.getTime() + "monthEnd" + monthEnd.getTime());

        monthlySpend = database.getSpendBetween(monthStart.getTime(), monthEnd.getTime());
        // A negative sum from the database is shown as zero spend.
        if (monthlySpend < 0) monthlySpend = 0;

        daysElapsed = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // DAY_OF_MONTH starts at 1 and includes today, so this never divides by zero. A spend of
        // 3000 on day 10 gives 300 per day.
        perDaySpentAvg = monthlySpend / (daysElapsed);

        int budget = prefs.getInt("Pref-Credit-Limit", 0);
        AppLogger.info("SummaryActivity", "budget " + budget + "monthlySpend" + monthlySpend);

        if (budget > 0) {
            double remainingAmount = budget - monthlySpend;
            int daysOver = monthEnd.get(Calendar.DAY_OF_MONTH);
            daysLeft = daysOver - daysElapsed;
            AppLogger.info("SummaryActivity", daysLeft + "daysLeft " + daysElapsed + "daysOver" + budget + "budget " + monthlySpend + "monthlySpend " + remainingAmount + "remainingAmount");
            if (remainingAmount > 0) {
                // Example: in a 30-day month on day 10, daysLeft is 30 - 10 = 20, plus today gives
                // 21. With 7000 left, the safe amount is 7000 / 21 = 333.33 per day.
                if (daysLeft > 0)//Making the remaining day count inclusive of today
                    daysLeft++;
                // On the last day of the month daysLeft is 0, so the whole remaining amount
                // becomes today's safe spend.
                if (daysLeft <= 0) {
                    //Since no need to divide the amount with 0;
                    daysLeft = 1;
                    perDaySafeAvg = remainingAmount;
                } else
                    perDaySafeAvg = remainingAmount / daysLeft;
                AppLogger.info("SummaryActivity", " perDaySafeAvg : " + perDaySafeAvg + " perDaySpentAvg : " + perDaySpentAvg);
                budgetDailyStatusTextView.setVisibility(View.VISIBLE);
                budgetDailySafeSpendPerDayTextView.setTextColor(getResources().getColor(R.color.appprimary));
                arcProgressBar.setFinishedStrokeColor(getResources().getColor(R.color.appprimary));

                // This is an exact double comparison, so the on-track text appears only when both
                // averages are identical.
                if (perDaySafeAvg == perDaySpentAvg) { // Display on track text
                    budgetDailyStatusTextView.setText(getResources().getString(R.string.summary_daily_budget_onSpend_status));
                } else if (perDaySafeAvg < perDaySpentAvg) {
                    // budget is above zero in this branch, so monthlySpend / budget cannot divide
                    // by zero.
                    budgetDailyStatusTextView.setText(getString(R.string.you_have_spent_of_your_budget, currencyFormat2.format(monthlySpend / budget), currencyFormat.format(budget)));
                    budgetDailySafeSpendPerDayTextView.setTextColor(getResources().getColor(R.color.you_owe_color));
                } else {
                    budgetDailyStatusTextView.setText(getString(R.string.you_have_spent_of_your_budget, currencyFormat2.format(monthlySpend / budget), currencyFormat.format(budget)));
                }
            } else if (remainingAmount < 0) {
                //Spent amount is more than budget
                perDaySafeAvg = 0;
                budgetDailyStatusTextView.setText(getString(R.string.you_are_over_budget_by, currencyFormat.format(Math.abs(remainingAmount))));
                budgetDailyStatusTextView.setVisibility(View.VISIBLE);
                budgetDailySafeSpendPerDayTextView.setTextColor(getResources().getColor(R.color.you_owe_color));
                arcProgressBar.setFinishedStrokeColor(getResources().getColor(R.color.you_owe_color));
            } else {
                //Entire budget spent
                perDaySafeAvg = 0;
                budgetDailyStatusTextView.setText(getString(R.string.you_have_spent_of_your_budget, currencyFormat2.format(monthlySpend / budget), currencyFormat.format(budget)));
                budgetDailyStatusTextView.setVisibility(View.VISIBLE);
                budgetDailySafeSpendPerDayTextView.setTextColor(getResources().getColor(R.color.you_owe_color));
                arcProgressBar.setFinishedStrokeColor(getResources().getColor(R.color.you_owe_color));
            }
            textColor = getResources().getColor(R.color.secondary_text_color);
            arcProgressBar.setTextColor(textColor);
            arcProgressBar.setMax(budget);

            // Before the first animation the bar stays at 0 and the spend is stashed for
            // animateProgressOnLayout. The int cast drops any fraction.
            if (!loadedFlag) {
                arcProgressBar.setProgress(0);
                pendingCount = (int) monthlySpend;
            }
            else
                arcProgressBar.setProgress((int) monthlySpend);

            budgetDailySafeSpendPerDayTextView.setText(amountFormatter.format((float) perDaySafeAvg));
            budgetDailySafeSpendPerDayTextView.setVisibility(View.VISIBLE);
            budgetDailySpentAmountTextView.setVisibility(View.VISIBLE);
            budgetNotSetLayout.setVisibility(View.GONE);

        } else {
            //Enable UI to set the credit budget for users
            textColor = getResources().getColor(R.color.darker_gray);
            arcProgressBar.setTextColor(textColor);
            arcProgressBar.setFinishedStrokeColor(textColor);
            arcProgressBar.setProgress(0);
            arcProgressBar.setMax(100);
            budgetDailyStatusTextView.setText(getResources().getString(R.string.summary_daily_budget_not_set_status));
            budgetDailyStatusTextView.setVisibility(View.VISIBLE);
            budgetDailySafeSpendPerDayTextView.setVisibility(View.GONE);
            budgetDailySpentAmountTextView.setVisibility(View.GONE);
            budgetNotSetLayout.setVisibility(View.VISIBLE);

        }
        // The currency prefix is added only from 1000 upward.
        if (monthlySpend < 1000) {
            arcProgressBar.setProgressText(amountFormatter.format((float) monthlySpend));
        } else {
            arcProgressBar.setProgressText(getResources().getString(R.string.currency) + " " + amountFormatter.format((float) monthlySpend));
        }
        // Spends above 99999 get a smaller font size.
        if (monthlySpend > 99999) {
            arcProgressBar.setTextSize(14.0F);
        } else {
            arcProgressBar.setTextSize(16.0F);
        }

        budgetDailySafeSpendAmountTextView.setText(amountFormatter.format((float) perDaySpentAvg));
    }

    public final void animateProgressOnLayout() {
        budgetCard2.setVisibility(View.VISIBLE);
        if (!loadedFlag) {
            budgetCard2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on the first layout pass. If less than 5 percent
                    // of the bar is visible then, no animation runs from this call and the bar
                    // stays at 0.
                    budgetCard2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Animate only once, when enough of the progress bar is shown
                    if (!loadedFlag && SummaryActivity.getVisiblePercentage(arcProgressBar) >= 5) {
                        loadedFlag = true;
                        arcProgressBar.animateProgress(pendingCount);
                    }
                }
            });
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // These request codes share one handling: on success, mark the result OK and reload
            // the summaries.
            case 4445:
            case 4448:
            case 4449:
            case 4455:
            case 4476:
            case 4478:
            case 4509:
            case 4601:
            case 4602:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    loadSummaries();
                }
                break;
            case 4604:
                if (resultCode == RESULT_OK) {
                    long txnID = data.getLongExtra("TransactionId", -1);
                    Transaction initTxn = database.getTransactionById(txnID);
                    if (pendingStatement != null) {
                        pendingStatement.setPaymentDate(initTxn.getTxnDate());
                        pendingStatement.setTxnUUID(initTxn.getUUID());
                        pendingStatement.setPaid(true);
                        pendingStatement.setMarkedAsPaidManually(true);
                        database.markStatementPaid(pendingStatement);
                        database.markStatementPaidManually(pendingStatement);
                        //Payments for these statement types are not counted as expenses
                        if (pendingStatement.getStmtType() == 3
                                || pendingStatement.getStmtType() == 18) {
                            // The change is written back through the DAO so the flag persists.
                            initTxn.setIsNotAnExpense();
                            database.transactionDao.update(initTxn);
                        }
                        //remove the statement from upcoming list
                        smsList.remove(pendingStatement);
                        reminderList.getAdapter().h();
                        showPaymentSnackbar(pendingStatement);
                        // Reset the pending Statement and state.
                        pendingStatement = null;
                        canDeletePhoto = false;
                        canZeroAmount = false;
                        WalnutService.refresh(this);
                    }
                    // This runs whether or not a pending statement existed. A linked uncategorised
                    // transaction is moved to bills.
                    String uncategorized = getString(R.string.cat_uncategorised);
                    if (TextUtils.equals(initTxn.getTxnCategories(), uncategorized)) {
                        initTxn.setTxnCategories(getString(R.string.cat_bills));
                        database.updateTransactionCategory(initTxn);
                    }
                }
                break;
            // Runs for any result code, so the budget card is refreshed even after a cancel.
            case 4806:
                refreshBudgetProgress();
                animateProgressOnLayout();
                setResult(RESULT_OK);
                prefs.getInt("Pref-Credit-Limit", 0);
                analytics.track(y9.AnalyticsEvent.Summary.LOADED);
                break;
            case 4507:
                // The recurring card is hidden whatever the result code.
                recurringCard.setVisibility(View.GONE);
                setResult(RESULT_OK);
                break;
            case 4451:
                if (resultCode != RESULT_OK) {
                    break;
                }
                long txnId = data.getLongExtra("TransactionId", -1L);
                selectedTransaction = database.getTransactionById(txnId);
                if (amountInput != null
                        && selectedTransaction != null
                        && linkAmountText != null) {
                    setResult(RESULT_OK);
                    amountInput.setText(String.valueOf(selectedTransaction.getAmount()));
                    // In the pattern, '' is a literal apostrophe and Locale.US fixes English month
                    // names, giving text such as 05'Mar.
                    String dateString = new SimpleDateFormat("dd''MMM", Locale.US).format(selectedTransaction.getTxnDate().getTime());
                    linkAmountText.setText(getString(R.string.linked_to, selectedTransaction.getPlaceName(), dateString.toString()));
                    linkAmountText.setVisibility(View.VISIBLE);
                    isEditingTxn = true;
                    // Once the text is filled with the linked amount, any later edit unlinks it.
                    // The label is hidden and isEditingTxn goes back to false.
                    amountInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            linkAmountText.setVisibility(View.INVISIBLE);
                            isEditingTxn = false;
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // When this activity is the root of its task, the app's launch activity is started so that
        // going back leads to the start screen rather than closing the task.
        if (isTaskRoot()) {
            // Create a Launch intent for the start activity explicitly
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            startActivity(launchIntent);
        }
        finish();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {

    }

    /**
     * Data class to hold all calculations in the background
     */
    public final class SummaryData {
        public double totalSpend;
        public final ArrayList<ShortSms> smsList = new ArrayList<>();
        public ArrayList<ya.Offer> offers = new ArrayList<>();
        public final ArrayList<Transaction> debitTransactions;
        public final ArrayList<Transaction> creditTransactions;
        public final ArrayList<Transaction> creditTransactions2;
        public final ArrayList<Transaction> otherTxns;

        // Maps for various chart entries
        public final HashMap<String, Double> categoryTotals;
        public final HashMap<String, Double> accountTotals;
        public final HashMap<String, Double> lastWeekCategoryTotals;
        public final HashMap<String, CategoryTotal> categoryGroupsA;
        public final HashMap<String, CategoryTotal> accountStatements;

        public SummaryData() {
            new ArrayList<>();
            debitTransactions = new ArrayList<>();
            creditTransactions = new ArrayList<>();
            creditTransactions2 = new ArrayList<>();
            otherTxns = new ArrayList<>();
            categoryTotals = new HashMap<>();
            accountTotals = new HashMap<>();
            lastWeekCategoryTotals = new HashMap<>();
            categoryGroupsA = new HashMap<>();
            accountStatements = new HashMap<>();
        }
    }
}
