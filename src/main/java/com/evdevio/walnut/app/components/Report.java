/*
 * Holds the choices for one report as plain strings, set one by one and read back through the
 * getters. Nothing here checks or parses them.
 */
package com.evdevio.walnut.app.components;

/**
 * What an e-mailed expense report covers: a date range and either an account (with the UUIDs of
 * the accounts merged into it) or a tag.
 */
public class Report {
    private String accountUUID;
    /**
     * Start and end dates are kept as text, in whatever format the caller stores.
     */
    private String startDate;
    private String endDate;
    private String panNo;
    private String tag;
    /**
     * Kept as one string and handed back as is; splitting it on commas is left to the reader.
     */
    private String txnUUIDsList;

    public String getAccountUUID() {
        return accountUUID;
    }

    public void setAccountUUID(String accountUUID) {
        this.accountUUID = accountUUID;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getPanNo() {
        return panNo;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * UUIDs of the accounts merged into the reported one, comma separated.
     */
    public String getTxnUUIDsList() {
        return txnUUIDsList;
    }

    public void setTxnUUIDsList(String txnUUIDsList) {
        this.txnUUIDsList = txnUUIDsList;
    }
}
