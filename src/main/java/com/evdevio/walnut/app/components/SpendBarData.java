/*
 * Holds one bar's figures: a key, spend and income totals, start and end points, millis and a bar
 * index.
 */
package com.evdevio.walnut.app.components;

public class SpendBarData {

    public String key;
    public double amount = 0;
    public double income = 0;
    public long startPoint;
    public long endPoint;
    public long millis = 0;
    public int barIndex;

    public SpendBarData(){

    }

    public SpendBarData(String key){
        this.key = key;
    }

    /**
     * Adds to the spend total only, leaving income unchanged.
     */
    public void addAmount(double amount) {
        this.amount += amount;
    }

    public SpendBarData(String key, double amount, long millis){
        this.key = key;
        this.amount = amount;
        this.millis = millis;
    }
}
