package com.appspot.walnut_backend_2014.walnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;

import com.appspot.walnut_backend_2014.server.BackendServer;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBSGenericObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDataCursor;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGetBackup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroups;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMobileNumber;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSetBackup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitUser;
import com.evdevio.walnut.app.R;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.ExponentialBackOff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The program's own endpoints client, built the way WalnutApp builds it (root URL from
 * R.string.api_server_url, the signed-in Google account's credential), against the backend
 * stand-in: what a call sends, a later call returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalnutBackendTest {

    private static final String ACCOUNT = "asha@example.com";
    private static final String NUMBER = "+919876543210";

    private BackendServer mServer;
    private Walnut mWalnut;

    @Before
    public void setUp() throws IOException {
        mServer = BackendServer.start(BackendServer.DEFAULT_PORT);

        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account(ACCOUNT, "com.google"));
        GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(context,
                "server:client_id:" + context.getString(R.string.server_client_id));
        credential.setSelectedAccountName(ACCOUNT);

        mWalnut = new Walnut.Builder(new NetHttpTransport(), new AndroidJsonFactory(),
                setHttpTimeout(credential, 20000, 2))
                .setApplicationName(context.getPackageName())
                .setRootUrl(context.getString(R.string.api_server_url))
                .build();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** As WalnutApp.setHttpTimeout wraps the credential. */
    private static HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer,
                                                         final int timeoutMillis, final int noOfRetries) {
        return httpRequest -> {
            requestInitializer.initialize(httpRequest);
            httpRequest.setConnectTimeout(timeoutMillis);
            httpRequest.setReadTimeout(timeoutMillis);
            httpRequest.setNumberOfRetries(noOfRetries);
            httpRequest.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(
                    new ExponentialBackOff.Builder().setMultiplier(2.0).build()));
        };
    }

    /** The OTP the backend texted to the number last. */
    private String lastOtpSentTo(String number) {
        List<String> texts = mServer.getSmsSentTo(number);
        return texts.get(texts.size() - 1).substring(0, 6);
    }

    @Test
    public void otpSentIsTheOneThatVerifies() throws IOException {
        mWalnut.otp().send(NUMBER).setAppVersion("417").execute();

        WalnutMMobileNumber verified = mWalnut.otp().verify(lastOtpSentTo(NUMBER), NUMBER).execute();

        assertTrue(verified.getValid());
        assertEquals(NUMBER, verified.getMobileNumber());
    }

    @Test
    public void groupCreatedIsReturnedByGroupsGet() throws IOException {
        mWalnut.otp().get("Asha", NUMBER).execute();
        assertTrue(mWalnut.otp().validate(lastOtpSentTo(NUMBER), NUMBER, "device-1", "Asha").execute().getValid());

        WalnutMSplitUser self = new WalnutMSplitUser().setName("Asha").setMobileNumber(NUMBER);
        WalnutMSplitUser friend = new WalnutMSplitUser().setName("Ravi").setMobileNumber("+919800000001");
        WalnutMGroup group = new WalnutMGroup().setName("Goa trip").setOwner(self)
                .setMembers(Arrays.asList(self, friend)).setDeviceUuid("device-1").setPrivate(false);
        WalnutMBSGenericObject created = mWalnut.group().create(group).execute();

        WalnutMGroups groups = mWalnut.groups().get("device-1", 0L).execute();

        assertEquals(1, groups.getGroups().size());
        WalnutMGroup returned = groups.getGroups().get(0);
        assertEquals(created.getGroupUuid(), returned.getUuid());
        assertEquals("Goa trip", returned.getName());
        assertEquals("+919800000001", returned.getMembers().get(1).getMobileNumber());
    }

    @Test
    public void backupSetIsReturnedByBackupGet() throws IOException {
        WalnutMBackupObject object = new WalnutMBackupObject().setOtype("Transaction").setUuid("txn-1")
                .setAttrs("{\"amount\":120.5}").setModifyCount(1L);
        mWalnut.backup().set(new WalnutMSetBackup().setDeviceUuid("device-1")
                .setData(Arrays.asList(object))).execute();

        WalnutMDataCursor cursor = new WalnutMDataCursor().setCursor("").setDeviceUuid("device-1")
                .setOtypes(Arrays.asList("Transaction", "Statement", "Event"));
        WalnutMGetBackup restored = mWalnut.backup().get(cursor).execute();

        assertEquals(1, restored.getData().size());
        assertEquals("txn-1", restored.getData().get(0).getUuid());
        assertEquals("{\"amount\":120.5}", restored.getData().get(0).getAttrs());
    }
}
