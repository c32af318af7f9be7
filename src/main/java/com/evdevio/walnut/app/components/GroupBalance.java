/*
 * Holds one group's balance entry: the group's name and uuid, an amount, flags for its kind, an
 * enabled switch and the GroupBalanceSettlement it refers to; clone gives a copy with a new
 * settlement object.
 */
package com.evdevio.walnut.app.components;

import java.io.Serializable;

public class GroupBalance implements Serializable {
    public String groupName;
    public String groupUUID;
    public double amount;
    public int insufficientOrExcessAmount;
    public boolean enable;
    public GroupBalanceSettlement balance;
    public boolean isPrivateGroup;
    public boolean isMultiUserGroup;

    @Override
    public GroupBalance clone(){
        // The settlement is rebuilt field by field, so changing the clone's amount leaves the
        // original alone, but both settlements share the same from and to GroupMember objects;
        // balance must not be null.
        GroupBalance clone = new GroupBalance();
        clone.groupUUID = groupUUID;
        clone.groupName = groupName;
        clone.amount = amount;
        clone.insufficientOrExcessAmount = insufficientOrExcessAmount;
        clone.enable = enable;
        clone.balance = new GroupBalanceSettlement();
        clone.balance.setMFrom(balance.getMFrom());
        clone.balance.setMTo(balance.getMTo());
        clone.balance.setAmount(balance.getAmount());
        clone.isPrivateGroup = isPrivateGroup;
        clone.isMultiUserGroup = isMultiUserGroup;

        return clone;
    }
}
