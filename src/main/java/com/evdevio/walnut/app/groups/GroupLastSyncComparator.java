/*
 * Orders groups by last sync time, newest first: the larger time sorts earlier, and equal times
 * compare as 0.
 */
package com.evdevio.walnut.app.groups;

import com.evdevio.walnut.app.components.Group;

import java.util.Comparator;

public final class GroupLastSyncComparator implements Comparator<Group> {
    @Override
    public int compare(Group group1, Group group2) {
        long time1 = group1.getLastSyncTime();
        long time2 = group2.getLastSyncTime();
        return time1 == time2 ? 0 : time1 < time2 ? 1 : -1;
    }
}
