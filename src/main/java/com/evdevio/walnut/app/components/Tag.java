/*
 * Holds one tag row with its id, text and last-used time, plus a total and a count that other
 * screens fill in. Two tags are equal only when both the id and the text match, while the hash
 * uses only the id, so equal tags always hash alike. toString gives just the tag text, which is
 * null until setTag is called.
 */
package com.evdevio.walnut.app.components;

/**
 * A user tag as stored in walnutTags. The amount and count are filled by the screens that total
 * the tagged transactions.
 */
public class Tag {
    private int _id;
    private String tag;
    private long lastUsedTime;
    /**
     * Starts at 0.0 rather than null, so a tag with no totals reads as zero.
     */
    private Double amount = 0.0;
    private int count;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** One tag row is one tag, whichever read of the table it came from. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && _id == ((Tag) o)._id && java.util.Objects.equals(tag, ((Tag) o).tag);
    }

    @Override
    public int hashCode() {
        return _id;
    }

    @Override
    public String toString() {
        return tag;
    }
}
