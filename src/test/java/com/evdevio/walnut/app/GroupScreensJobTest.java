package com.evdevio.walnut.app;

import android.content.Intent;

import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.groups.groupdetails.GroupDetailsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The other version's group screens: details, transactions, settlement, splits and the editor. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void groupDetailsListTheOwnerFirstAndTheMembersFromTheDatabase() throws Exception {
        host.completedInstall();
        SplitSupport.verifyNumber(host, "9000000001", "Asha");
        Group group = SplitSupport.group("Flat", "Ravi", "+919000000002", "Meera", "+919000000003");

        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class,
                new Intent(host.app(), GroupDetailsActivity.class).putExtra("GroupId", group.get_id())).setup().get();
        String screen = ComposeScreen.textOnceShown(details, "Flat");
        assertTrue(screen, screen.startsWith("Flat\nMembers\nYou (owner)\n" + Otp.getSelf().number
                + "\nMeera\n+919000000003\nRavi\n+919000000002\nSettlements\nTransactions\nInvite members\nDelete group\n"));
    }
}
