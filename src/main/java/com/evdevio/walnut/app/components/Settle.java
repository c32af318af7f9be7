/*
 * Holds one settlement record: a sender contact, a receiver contact and the amount between them.
 */
package com.evdevio.walnut.app.components;

public class Settle {
    public Contact sender;
    public Contact receiver;
    public double amount;

    public Settle(Contact sender, Contact receiver, double amount) {
        this.sender = sender;
        this.receiver = receiver;
        this.amount = amount;
    }
}
