package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.StorageManager;
import com.evdevio.walnut.app.loc.LocSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocKycExploreTest {
    @Rule
    public AppHost host = new AppHost();

    static final String LETTER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<PrintLetterBarcodeData uid=\"234567890124\" name=\"Asha Rao\" gender=\"F\" yob=\"1990\""
            + " dob=\"05/03/1990\" house=\"12\" street=\"MG Road\" lm=\"Near Park\" loc=\"Ashok Nagar\""
            + " vtc=\"Bengaluru\" dist=\"Bengaluru Urban\" state=\"Karnataka\" pc=\"560001\"/>";

    @Test
    public void explore() throws Exception {
        host.completedInstall();
        LocSupport.verifyNumber(host, "9000000001", "Asha");
        LocSupport.pushLocUpdate();
        MainActivity main = host.<MainActivity>launch().get();
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.loan_spends).performClick();
        Intent apply = shadowOf(main).getNextStartedActivity();
        LOCRegistrationActivity reg = Robolectric.buildActivity(LOCRegistrationActivity.class, apply).setup().get();
        LocSupport.runStartedServices();
        ViewPager steps = reg.findViewById(R.id.loc_registration_viewpager);
        reg.findViewById(R.id.action_container).performClick();
        LocSupport.settle(reg);
        LocSupport.withText(steps, "Bengaluru").performClick();
        ((EditText) reg.findViewById(R.id.pancard_et)).setText("ABCDE1234F");
        LocSupport.runStartedServices();
        LocSupport.settle(reg);
        LocSupport.runStartedServices();
        reg.findViewById(R.id.action_container).performClick();
        LocSupport.settle(reg);
        System.out.println("DOCS\n" + LocSupport.pageText(steps));

        reg.findViewById(R.id.take_selfie).performClick();
        ShadowActivity.IntentForResult selfie = shadowOf(reg).getNextStartedActivityForResult();
        System.out.println("SELFIE " + selfie.intent + " " + selfie.requestCode);
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Intent taken = new Intent().putExtra("ExtraUserPhoto", StorageManager.saveSelfie(reg, photo).getPath());
        shadowOf(reg).receiveResult(selfie.intent, Activity.RESULT_OK, taken);
        LocSupport.runStartedServices();
        System.out.println("AFTER SELFIE\n" + LocSupport.pageText(steps));
        System.out.println("SERVER1 " + host.server().getLineOfCredit(AppHost.ACCOUNT));

        reg.findViewById(R.id.aadhaar_container).performClick();
        ShadowActivity.IntentForResult aadhaar = shadowOf(reg).getNextStartedActivityForResult();
        System.out.println("AADHAAR " + aadhaar.intent + " " + aadhaar.requestCode);
        Intent scanned = new Intent().putExtra("SCAN_RESULT", LETTER).putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
                .putExtra("ExtraAadharFront", StorageManager.saveAadharFront(reg, photo).getPath())
                .putExtra("ExtraAadharFull", 2);
        shadowOf(reg).receiveResult(aadhaar.intent, Activity.RESULT_OK, scanned);
        LocSupport.runStartedServices();
        System.out.println("AFTER AADHAAR\n" + LocSupport.pageText(steps));
        reg.findViewById(R.id.action_container).performClick();
        LocSupport.runStartedServices();
        LocSupport.settle(reg);
        System.out.println("PAGE " + steps.getCurrentItem() + "\n" + LocSupport.pageText(steps));
        System.out.println("APP " + WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication());
        System.out.println("SERVER2 " + host.server().getLineOfCredit(AppHost.ACCOUNT));
    }
}
