/*
 * Drives the app's endpoints client, obtained from the running WalnutApp after a completed
 * install, against the local BackendServer that AppHost starts for each test. Each test makes one
 * call that stores something (an OTP sent, a group created, a backup set), then a second call
 * whose answer must carry it back, so the server keeps state between calls within a test. OTP
 * codes are read back from the SMS log the server keeps per number. AppHost stops the server and
 * clears the app's static state after every test, so no test sees another's data.
 */
package com.appspot.walnut_backend_2014.walnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import com.evdevio.walnut.app.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The program's own endpoints client, as WalnutApp builds it for the signed-in Google account
 * (root URL from R.string.api_server_url, the account's credential), against the backend
 * replacement: what a call sends, a later call returns.
 */
@RunWith(RobolectricTestRunner.class)
public class WalnutBackendTest {

    /**
     * The same number receives the OTP and is checked in the verify answer; lastOtpSentTo looks up
     * texts by this exact string.
     */
    private static final String NUMBER = "+919876543210";

    @Rule
    public AppHost host = new AppHost();

    private BackendServer mServer;
    private Walnut mWalnut;

    @Before
    public void setUp() throws Exception {
        // completedInstall must run before getWalnutApiService, because the client is built for
        // the credential that it sets.
        host.completedInstall();
        mServer = host.server();
        mWalnut = host.app().getWalnutApiService();
    }

    /** The OTP the backend texted to the number last. */
    private String lastOtpSentTo(String number) {
        List<String> texts = mServer.getSmsSentTo(number);
        // Takes the newest text to the number and keeps its first six characters, so the server's
        // text must start with the code; with no text sent, get(-1) throws
        // IndexOutOfBoundsException.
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
        // The OTP round for device-1 runs before the group is created, so the group calls follow a
        // validated number on that device.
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
        // Member order survives the round trip: index 1 is the second member passed to setMembers.
        assertEquals("+919800000001", returned.getMembers().get(1).getMobileNumber());
    }

    @Test
    public void backupSetIsReturnedByBackupGet() throws IOException {
        WalnutMBackupObject object = new WalnutMBackupObject().setOtype("Transaction").setUuid("txn-1")
                .setAttrs("{\"amount\":120.5}").setModifyCount(1L);
        mWalnut.backup().set(new WalnutMSetBackup().setDeviceUuid("device-1")
                .setData(Arrays.asList(object))).execute();

        // An empty cursor and three object types, only one of which was stored, must give back
        // exactly that object with its attribute JSON unchanged.
        WalnutMDataCursor cursor = new WalnutMDataCursor().setCursor("").setDeviceUuid("device-1")
                .setOtypes(Arrays.asList("Transaction", "Statement", "Event"));
        WalnutMGetBackup restored = mWalnut.backup().get(cursor).execute();

        assertEquals(1, restored.getData().size());
        assertEquals("txn-1", restored.getData().get(0).getUuid());
        assertEquals("{\"amount\":120.5}", restored.getData().get(0).getAttrs());
    }
}
