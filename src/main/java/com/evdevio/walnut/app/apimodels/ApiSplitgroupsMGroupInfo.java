/*
 * Carries the detail payload for one group, with each field bound to its JSON key by Gson. It
 * holds the caller's own totals, contributions, a group total, balances, transactions and two sync
 * markers. Fields are boxed, so anything the payload omits comes back null from its getter.
 * Setters return this so values can be chained. The last_sync_time key and the reload field also
 * appear in ApiSplitgroupsMGroups under the same names.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMGroupInfo {

    /**
     * A nested object holding five Double amounts; see ApiSplitgroupsMPersonBalances for its keys.
     */
    @SerializedName("caller_balances")
    private ApiSplitgroupsMPersonBalances callerBalances;

    private List<ApiSplitgroupsMContribution> contributions;

    /**
     * Held as a Double, so sums built from it carry binary floating-point rounding. Unboxing it
     * when the key was absent throws NullPointerException.
     */
    @SerializedName("group_total")
    private Double groupTotal;

    @SerializedName("last_sync_time")
    private Long lastSyncTime;

    @SerializedName("magic_balances")
    private List<ApiSplitgroupsMBalance> magicBalances;

    private Boolean reload;

    /**
     * Stores the list reference as given; each element is a full ApiSplitgroupsMTransaction.
     */
    private List<ApiSplitgroupsMTransaction> transactions;

    public ApiSplitgroupsMPersonBalances getCallerBalances() {
        return callerBalances;
    }

    public List<ApiSplitgroupsMContribution> getContributions() {
        return contributions;
    }

    public Double getGroupTotal() {
        return groupTotal;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public List<ApiSplitgroupsMBalance> getMagicBalances() {
        return magicBalances;
    }

    public Boolean getReload() {
        return reload;
    }

    public List<ApiSplitgroupsMTransaction> getTransactions() {
        return transactions;
    }

    public ApiSplitgroupsMGroupInfo setCallerBalances(ApiSplitgroupsMPersonBalances callerBalances) {
        this.callerBalances = callerBalances;
        return this;
    }

    public ApiSplitgroupsMGroupInfo setContributions(List<ApiSplitgroupsMContribution> contributions) {
        this.contributions = contributions;
        return this;
    }

    public ApiSplitgroupsMGroupInfo setGroupTotal(Double groupTotal) {
        this.groupTotal = groupTotal;
        return this;
    }

    public ApiSplitgroupsMGroupInfo setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public ApiSplitgroupsMGroupInfo setMagicBalances(List<ApiSplitgroupsMBalance> magicBalances) {
        this.magicBalances = magicBalances;
        return this;
    }

    public ApiSplitgroupsMGroupInfo setReload(Boolean reload) {
        this.reload = reload;
        return this;
    }

    public ApiSplitgroupsMGroupInfo setTransactions(List<ApiSplitgroupsMTransaction> transactions) {
        this.transactions = transactions;
        return this;
    }
}
