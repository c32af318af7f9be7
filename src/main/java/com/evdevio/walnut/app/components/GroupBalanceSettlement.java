/*
 * Records one debt between two group members as a from member, a to member and an amount, built
 * either from a server balance or from two bare phone numbers.
 */
package com.evdevio.walnut.app.components;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBalance;

import java.io.Serializable;

public class GroupBalanceSettlement implements Serializable {
    private Double amount;
    private Group.GroupMember mFrom;
    private Group.GroupMember mTo;

    public Double getAmount() {
           return amount;
       }

    public void setAmount(Double amount) {
           this.amount = amount;
       }

    public Group.GroupMember getMFrom() {
           return mFrom;
       }

    public void setMFrom(Group.GroupMember from) {
           this.mFrom = from;
       }

    public Group.GroupMember getMTo() {
           return mTo;
       }

    public void setMTo(Group.GroupMember to) {
           this.mTo = to;
       }

    /**
     * Both server users go through GroupMember.newInstance, so their names and numbers carry over;
     * the amount stays boxed as the server gave it.
     */
    public static GroupBalanceSettlement newInstance(WalnutMBalance walnutMBalance){
        GroupBalanceSettlement groupBalanceSettlement = new GroupBalanceSettlement();
        groupBalanceSettlement.amount = walnutMBalance.getAmount();
        groupBalanceSettlement.setMFrom(Group.GroupMember.newInstance(walnutMBalance.getMFrom()));
        groupBalanceSettlement.setMTo(Group.GroupMember.newInstance(walnutMBalance.getMTo()));
        return groupBalanceSettlement;
    }

    /**
     * Members built from bare numbers carry null names, so getFormattedName falls back to showing
     * the number.
     */
    public static GroupBalanceSettlement newInstance(String from, String to, double amount){
        GroupBalanceSettlement groupBalanceSettlement = new GroupBalanceSettlement();
        groupBalanceSettlement.amount = amount;
        groupBalanceSettlement.setMFrom(new Group.GroupMember(null,from));
        groupBalanceSettlement.setMTo(new Group.GroupMember(null,to));
        return groupBalanceSettlement;
    }
}
