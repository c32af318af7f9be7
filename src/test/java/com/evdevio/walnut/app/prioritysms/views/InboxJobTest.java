/*
 * Exercises the priority inbox on a phone where the app becomes the default SMS app. cleanedInbox
 * installs an SMS provider holding a contact's message and a promotion, opens the Inbox tab, runs
 * the queued services and accepts the default-app request, so each test starts from a sorted
 * inbox. The tests then reply to the contact, mark the promotion important, and reach a
 * conversation from outside intents. Sent messages are checked through Robolectric's SmsManager
 * shadow, and learned words through the backend's priority API by way of wordOnServer.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPWordProbability;
import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.DeviceSmsProvider;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.SplitSupport;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.services.QuickResponseService;
import com.evdevio.walnut.app.prioritysms.services.SmsInboxApiService;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;
import com.roughike.bottombar.BottomBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 30: the priority inbox, with the app as the default SMS app. */
@RunWith(RobolectricTestRunner.class)
public class InboxJobTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * The provider that cleanedInbox installs, kept so a test can query the phone's sent box after
     * replying.
     */
    private DeviceSmsProvider mSms;

    /**
     * A phone with a contact's message and a promotion in its inbox; the Inbox tab fetches the
     * priority words, the user lets the app become the default SMS app, and it sorts the inbox.
     */
    private MainActivity cleanedInbox() throws Exception {
        // The default promotion; the last test passes one whose text begins with a regex sign.
        return cleanedInbox("Flat 50% off on shoes. Hurry, offer valid today only");
    }

    private MainActivity cleanedInbox(String promotion) throws Exception {
        host.completedInstall();
        host.smsCapablePhone();
        SplitSupport.contacts("Ravi", "+919000000002");
        mSms = DeviceSmsProvider.install();
        long now = System.currentTimeMillis();
        // The contact's message is a minute old and the promotion thirty seconds old.
        mSms.receive("+919000000002", "Are we meeting for dinner tonight?", now - 60000);
        mSms.receive("VM-OFFERS", promotion, now - 30000);

        MainActivity main = host.<MainActivity>launch().get();
        ((BottomBar) main.findViewById(R.id.bottom_bar)).getTabWithId(R.id.bb_inbox_layout).performClick();
        // Running the queued SmsInboxApiService start completes what the tab asked for before the
        // enable button is pressed.
        runStarted(SmsInboxApiService.class);
        main.findViewById(R.id.intro_enable_button).performClick();
        // The enable button must ask to change the default SMS app. The shadow then makes this
        // package the default and returns RESULT_OK, as if the user had agreed.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.intent.getAction());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(main.getPackageName());
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        // The contact's row is awaited only after the queued WalnutService start has run.
        runStarted(WalnutService.class);
        SplitSupport.rowOnceShown(main, R.id.sms_inbox_list, "Ravi");
        return main;
    }

    /** Runs the services of the class that the app started, as Android would. */
    private static void runStarted(Class<? extends android.app.Service> type) throws InterruptedException {
        // Drains the whole started-service queue; intents for other service classes are taken off
        // and dropped, not run.
        for (Intent intent = StartedServices.next(); intent != null; intent = StartedServices.next()) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                StartedServices.run(type, intent);
            }
        }
    }

    @Test
    public void cleaningTheInboxPutsPeopleFirstAndARepliedMessageStaysInTheConversation() throws Exception {
        MainActivity main = cleanedInbox();
        String inbox = AppHost.screenText(main);
        assertTrue(inbox, inbox.contains("Spam (1)"));
        // The screen's text must count one message as spam and put Important & Unread before the
        // contact's row.
        assertTrue(inbox, inbox.indexOf("Important & Unread") < inbox.indexOf("Ravi"));

        SplitSupport.rowOnceShown(main, R.id.sms_inbox_list, "Ravi").performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        SmsSenderActivity conversation = Robolectric.buildActivity(SmsSenderActivity.class, open.intent).setup().get();
        SplitSupport.rowOnceShown(conversation, R.id.list, "Are we meeting");
        ((EditText) conversation.findViewById(R.id.smsBody)).setText("Yes, 8 pm");
        conversation.findViewById(R.id.sendBtn).performClick();
        // The shadow records what SmsManager sent. Its sent intent is then fired with RESULT_OK,
        // as the radio would, and settle runs whatever the app starts in reply.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+919000000002", sent.getDestinationAddress());
        assertEquals("Yes, 8 pm", sent.getText());
        sent.getSentIntent().send(conversation, Activity.RESULT_OK, null);
        StartedServices.settle();

        // The reply is in the phone's sent box, and in the conversation when it is opened again.
        try (Cursor sentBox = mSms.query(Telephony.Sms.Sent.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, sentBox.getCount());
        }
        // A new conversation activity from the same intent reads the thread back. The regex
        // requires the question before the reply, with (?s) letting .* cross line breaks.
        SmsSenderActivity again = Robolectric.buildActivity(SmsSenderActivity.class, open.intent).setup().get();
        SplitSupport.rowOnceShown(again, R.id.list, "Yes, 8 pm");
        String thread = AppHost.screenText(again);
        assertTrue(thread, thread.matches("(?s).*Are we meeting for dinner tonight\\?.*Yes, 8 pm.*"));
    }

    @Test
    public void markingASpamMessageImportantMovesItAndTeachesTheBackendItsWords() throws Exception {
        MainActivity main = cleanedInbox();
        // The clean settings button opens the spam list for a result, so its later RESULT_OK can
        // be handed back to the inbox.
        main.findViewById(R.id.clean_settings).performClick();
        ShadowActivity.IntentForResult spamScreen = shadowOf(main).getNextStartedActivityForResult();
        SmsSpamActivity spam = Robolectric.buildActivity(SmsSpamActivity.class, spamScreen.intent).setup().get();
        SplitSupport.rowOnceShown(spam, R.id.list, "Flat 50% off").performClick();
        ShadowActivity.IntentForResult open = shadowOf(spam).getNextStartedActivityForResult();
        SmsSenderActivity thread = Robolectric.buildActivity(SmsSenderActivity.class, open.intent).setup().get();
        // A long click selects the message, and the mark-as-priority action then sends its words
        // to the backend; waitFor polls the backend until offer has a positive score.
        SplitSupport.rowOnceShown(thread, R.id.list, "Flat 50% off").performLongClick();
        thread.findViewById(R.id.multimarkaspriority).performClick();
        SplitSupport.waitFor(() -> wordOnServer("offer") > 0);
        // After one marking the score for offer is expected to be 1.0, within 0.001.
        assertEquals(1.0, wordOnServer("offer"), 0.001);

        // Back in the inbox, the promotion is no longer spam.
        shadowOf(main).receiveResult(spamScreen.intent, Activity.RESULT_OK, null);
        SplitSupport.waitFor(() -> {
            SplitSupport.layout(main.getWindow().getDecorView());
            String inbox = AppHost.screenText(main);
            return inbox.contains("Spam (0)") && inbox.contains("OFFERS");
        });
    }

    @Test
    public void anSmsLinkAndACallScreenQuickReplyReachThePersonsConversation() throws Exception {
        host.completedInstall();
        host.smsCapablePhone();
        // The app is made default first, because the link and the quick-reply intent are checked
        // to resolve to its own components.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(host.app().getPackageName());

        // Another app's "send a message" link, which only the default SMS app is offered.
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("mmsto:+919000000003")).putExtra("sms_body", "Running late");
        // Resolving through the package manager checks that an mmsto SENDTO intent reaches the
        // compose screen, with the number taken from the URI.
        ResolveInfo compose = host.app().getPackageManager().resolveActivity(link, 0);
        assertEquals(SmsComposeActivity.class.getName(), compose.activityInfo.name);
        SmsComposeActivity composer = Robolectric.buildActivity(SmsComposeActivity.class, link).setup().get();
        assertEquals("+919000000003", ((EditText) composer.findViewById(R.id.compose_number)).getText().toString());
        composer.findViewById(R.id.sendBtn).performClick();
        Intent conversation = shadowOf(composer).getNextStartedActivity();
        assertEquals(SmsSenderActivity.class.getName(), conversation.getComponent().getClassName());
        // The send button starts the conversation screen with probabilityType 2 and the link's
        // sms_body as Body.
        assertEquals(2, conversation.getIntExtra("probabilityType", -1));
        assertEquals("Running late", conversation.getStringExtra("Body"));

        // "Reply with a message" on an incoming call.
        Intent quickReply = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+919000000004"))
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        ResolveInfo service = host.app().getPackageManager().resolveService(quickReply, 0);
        assertEquals(QuickResponseService.class.getName(), service.serviceInfo.name);
        // The resolved service is run with the quick-reply intent, and the text must go out at
        // once to the number in the smsto URI.
        StartedServices.run(QuickResponseService.class, quickReply.setClassName(host.app(), service.serviceInfo.name));
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+919000000004", sent.getDestinationAddress());
        assertEquals("Can't talk now", sent.getText());
        // The stored message is found by the Id extra of the intent wrapped in the sent
        // PendingIntent; when there is no sent intent, -1 is looked up instead.
        ShortSms stored = DBHelper.getInstance(host.app()).getSmsById(sent.getSentIntent() == null ? -1
                : shadowOf(sent.getSentIntent()).getSavedIntent().getLongExtra("Id", -1));
        assertTrue(stored.isOutgoing() && stored.isPersonal());
    }

    /** The word's score as the backend hands it out in its word updates. */
    private double wordOnServer(String word) {
        // Fetches the backend's word list from 0 and returns the matching word's score, or NaN
        // when the word is absent; NaN > 0 is false, so waitFor keeps polling until the word
        // appears. An IOException becomes an AssertionError, so callers need not handle a checked
        // exception.
        try {
            for (WalnutMPWordProbability known : host.app().getWalnutApiService().priority().probability(0L).execute().getWords()) {
                if (word.equals(known.getWord())) {
                    return known.getProbability();
                }
            }
            return Double.NaN;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Marking a message whose first words hold regex signs works as for any other message. */
    @Test
    public void markingAMessageWithRegexSignsImportantTeachesTheBackend() throws Exception {
        // The leading * has nothing to repeat if the text is read as a pattern; the flow and the
        // expected score are the same as for the plain promotion.
        MainActivity main = cleanedInbox("*Flat 50% off on shoes. Hurry, offer valid today only");
        main.findViewById(R.id.clean_settings).performClick();
        SmsSpamActivity spam = Robolectric.buildActivity(SmsSpamActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        SplitSupport.rowOnceShown(spam, R.id.list, "Flat 50% off").performClick();
        SmsSenderActivity thread = Robolectric.buildActivity(SmsSenderActivity.class,
                shadowOf(spam).getNextStartedActivityForResult().intent).setup().get();
        SplitSupport.rowOnceShown(thread, R.id.list, "Flat 50% off").performLongClick();
        thread.findViewById(R.id.multimarkaspriority).performClick();
        SplitSupport.waitFor(() -> wordOnServer("offer") > 0);
        assertEquals(1.0, wordOnServer("offer"), 0.001);
    }
}
