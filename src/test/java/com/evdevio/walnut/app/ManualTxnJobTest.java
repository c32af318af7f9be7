package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the home screen's "+" adds a cash spend by hand. */
@RunWith(RobolectricTestRunner.class)
public class ManualTxnJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theHomeFabAddsACashSpend() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host.completedInstall();
        MainActivity main = (MainActivity) host.launch().get();
        findText(main.getWindow().getDecorView(), "+").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && !ManualTxnActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        System.out.println("NEXT " + next + " " + next.getExtras());
        Activity manual = Robolectric.buildActivity(ManualTxnActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("SCREEN\n" + AppHost.screenText(manual));

        ((EditText) manual.findViewById(R.id.amount_et)).setText("350");
        ((EditText) manual.findViewById(R.id.pos_et)).setText("Corner Tea Stall");
        manual.getWindow().getDecorView().findViewWithTag("walnut_food").performClick();
        ((EditText) manual.findViewById(R.id.note_et)).setText("team chai");
        manual.findViewById(R.id.done_btn).performClick();
        ShadowLooper.idleMainLooper();

        System.out.println("RESULT " + shadowOf(manual).getResultCode() + " " + shadowOf(manual).getResultIntent());
        ArrayList<ShortSms> txns = host.app().getDbHelper().getTransactions(null, null, null, null, null, true);
        System.out.println("TXNS " + txns);
        shadowOf(main).receiveResult(next, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
        for (int i = 0; i < 50; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        System.out.println("HOME\n" + AppHost.screenText(main));
        Transaction txn = (Transaction) txns.get(0);
        assertEquals(350.0, txn.getAmount(), 0.001);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
