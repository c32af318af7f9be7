/*
 * Groups five amounts whose JSON keys all begin with "you" or "your". Each is a boxed Double that
 * Gson leaves null when its key is absent, and setters return this for chaining. This is the type
 * of the caller_balances field in ApiSplitgroupsMGroupInfo.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMPersonBalances {

    /**
     * Nothing here relates the five values to one another. Any arithmetic across them happens in
     * callers, which must check for null before unboxing.
     */
    @SerializedName("you_contributed")
    private Double youContributed;

    @SerializedName("you_owe")
    private Double youOwe;

    @SerializedName("you_received")
    private Double youReceived;

    @SerializedName("you_settled")
    private Double youSettled;

    @SerializedName("your_share")
    private Double yourShare;

    public Double getYouContributed() {
        return youContributed;
    }

    public Double getYouOwe() {
        return youOwe;
    }

    public Double getYouReceived() {
        return youReceived;
    }

    public Double getYouSettled() {
        return youSettled;
    }

    public Double getYourShare() {
        return yourShare;
    }

    public ApiSplitgroupsMPersonBalances setYouContributed(Double youContributed) {
        this.youContributed = youContributed;
        return this;
    }

    public ApiSplitgroupsMPersonBalances setYouOwe(Double youOwe) {
        this.youOwe = youOwe;
        return this;
    }

    public ApiSplitgroupsMPersonBalances setYouReceived(Double youReceived) {
        this.youReceived = youReceived;
        return this;
    }

    public ApiSplitgroupsMPersonBalances setYouSettled(Double youSettled) {
        this.youSettled = youSettled;
        return this;
    }

    public ApiSplitgroupsMPersonBalances setYourShare(Double yourShare) {
        this.yourShare = yourShare;
        return this;
    }
}
