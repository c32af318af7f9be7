/*
 * Drives the line-of-credit flow's background work to its end inside Robolectric tests so that
 * assertions see finished results. Tests call runTasksInline before starting work.
 * runStartedServices then drains the application's queue of started services: it builds and starts
 * those in this package, idles each one's handler loopers, and idles the main looper again.
 * approvedLine chains install, OTP verification, server approval and the loc_update push in that
 * order. settle, pageText and withText read the resulting screens: settle moves pager animations
 * forward by drawing frames, pageText then finds the page lined up with the scroll, and withText
 * finds a view by its exact text.
 */
package com.evdevio.walnut.app.loc;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.services.WalnutGcmListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the line-of-credit part's background work as Android would, but to its end before the test
 * goes on: AsyncTasks run on the calling thread, and each service started (the LOC sync, document
 * upload and download services) is created, handed its intent and its handler thread run idle.
 */
public final class LocSupport {

    /**
     * Start id handed to each startCommand. It is pre-incremented so every start gets a new id,
     * and it is static so it keeps counting across tests run in the same JVM.
     */
    private static int sStartId = 0;

    private LocSupport() {
    }

    /** AsyncTasks run where they are started; their results arrive when the main looper idles. */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs every service started so far (and those they start), then delivers their broadcasts. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        // Idling first lets task results already posted run, since they may be what starts the
        // services.
        ShadowLooper.idleMainLooper();
        // Each call removes the intent from the queue, so the loop ends only when no service is
        // waiting, including those started while earlier ones ran.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The intent must name an explicit component; an implicit one has none and would throw
            // here.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Services outside this package are taken off the queue and dropped without running.
            if (type.getName().startsWith("com.evdevio.walnut.app.loc.")) {
                run(type.asSubclass(Service.class), intent);
            }
            // Delivers broadcasts and callbacks posted by the service just run, which may queue
            // further starts for the next pass.
            ShadowLooper.idleMainLooper();
        }
    }

    private static <T extends Service> void run(Class<T> type, Intent intent) throws Exception {
        // create comes before startCommand, the same order as onCreate before onStartCommand on a
        // device.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        controller.startCommand(0, ++sStartId);
        // Only fields declared on the service's own class are scanned, not inherited ones. Each
        // Handler found has its looper idled, so work posted during the start command runs now. A
        // Handler field still null at this point would throw.
        for (Field field : type.getDeclaredFields()) {
            if (Handler.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                Handler handler = (Handler) field.get(controller.get());
                shadowOf(handler.getLooper()).idle();
            }
        }
    }

    /**
     * A set-up install whose verified user's line of credit the lender has approved, synced to the
     * app by the backend's push.
     */
    public static void approvedLine(AppHost host) throws Exception {
        host.completedInstall();
        verifyNumber(host, "9000000001", "Asha");
        host.server().approveLineOfCredit(AppHost.ACCOUNT);
        // The push comes last, so the sync it starts finds the approval already on the server.
        pushLocUpdate();
    }

    /**
     * The backend's push that the line of credit changed (FCM loc_update), as the system delivers
     * it, and the sync it starts.
     */
    public static void pushLocUpdate() throws Exception {
        // Set before the message is delivered, so any AsyncTask the push starts runs at once.
        runTasksInline();
        // The listener service is created but never started; the message goes straight to
        // onMessageReceived.
        WalnutGcmListenerService push = Robolectric.buildService(WalnutGcmListenerService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("walnut@fcm.googleapis.com")
                .addData("push_command", "loc_update").build());
        runStartedServices();
    }

    /**
     * Verifies the user's number through the app's own OTP calls, with the code the backend sent
     * to the number, as the OTP screen does.
     */
    public static void verifyNumber(AppHost host, String number, String name) {
        runTasksInline();
        // -1 marks a callback that never ran, so the asserts fail instead of passing on a default
        // 0. Index 0 takes the request's code and index 1 the validation's.
        int[] result = {-1, -1};
        Otp.requestOTP(name, null, number, false, (code, bundle) -> result[0] = code, null);
        // Idled so the task's result and the callback are delivered before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(0, result[0]);
        // Reads the last SMS the fake server sent to the number with +91 in front; an empty list
        // would throw here.
        List<String> sms = host.server().getSmsSentTo("+91" + number);
        // Takes the first run of six digits in that message as the code.
        Matcher code = Pattern.compile("\\d{6}").matcher(sms.get(sms.size() - 1));
        assertTrue(code.find());
        // Validation needs the device id the app stored in default preferences; it is null if
        // install has not stored it.
        String device = PreferenceManager.getDefaultSharedPreferences(host.app()).getString("Pref-Device-Uuid", null);
        Otp.validateOTP(host.app(), device, code.group(), name, number, (code2, bundle) -> result[1] = code2, null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, result[1]);
    }

    /**
     * Lets the screen's animations (a pager's smooth scroll to its next page) run to their end, as
     * frames drawn over a second would: Robolectric lays views out but draws no frames.
     */
    public static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Width and height are clamped to at least 1 because Bitmap.createBitmap rejects zero
        // sizes, which a decor view that was never laid out reports.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // 60 frames of 17 ms move the clock forward about 1020 ms. Each draw lets views such as
        // ViewPager advance scrolling that is computed while drawing.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            root.draw(new Canvas(frame));
        }
        // Runs anything posted when the animations ended.
        ShadowLooper.idleMainLooper();
    }

    /** The text of the page a pager shows, one line per text view. */
    public static String pageText(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page shown is the child whose left edge equals the pager's horizontal scroll.
            // Mid-scroll no child matches and the result is the empty string, so callers settle
            // first.
            if (page.getLeft() == pager.getScrollX()) {
                StringBuilder text = new StringBuilder();
                collectText(page, text);
                return text.toString();
            }
        }
        return "";
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only trimmed, non-empty text is taken, one line each in depth-first child order. Hidden
        // subtrees are skipped because the visibility check returns before recursing.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            text.append(((TextView) view).getText().toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The first visible view under root whose text is the given text. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact and untrimmed, so a label with a leading space, such as " 6 months",
        // must be passed with that space. The first depth-first match is returned, or null if none
        // matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
