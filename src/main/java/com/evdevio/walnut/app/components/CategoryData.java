/*
 * Holds one category's spend total, spend count, type and display info as public fields set once
 * by the constructor.
 */
package com.evdevio.walnut.app.components;

public class CategoryData {
    public String categoryName;
    public double spendsTotal;
    public int noOfSpends;
    public int type;
    public CategoryInfo categoryInfo;

    public CategoryData(String categoryName, double spendsTotal, int noOfSpends, int type, CategoryInfo catInfo) {
        this.categoryName=categoryName;
        this.spendsTotal=spendsTotal;
        this.noOfSpends=noOfSpends;
        this.type=type;
        this.categoryInfo=catInfo;
    }
}
