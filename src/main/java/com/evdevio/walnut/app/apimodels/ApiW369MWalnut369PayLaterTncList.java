/*
 * Describes one pay-later terms entry: a sort key, the entry text, and two icon URLs, one of them
 * named for a light variant. Setters return this for chaining.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MWalnut369PayLaterTncList {

    /**
     * This is the sort key for the entry, held as a boxed Long. Sorting entries with a comparator
     * that unboxes it throws NullPointerException on any entry whose order is null.
     */
    private Long order;
    private String tncIconLightUrl;
    private String tncIconUrl;
    private String tncText;

    public Long getOrder() {
        return order;
    }

    public String getTncIconLightUrl() {
        return tncIconLightUrl;
    }

    public String getTncIconUrl() {
        return tncIconUrl;
    }

    public String getTncText() {
        return tncText;
    }

    public ApiW369MWalnut369PayLaterTncList setOrder(Long order) {
        this.order = order;
        return this;
    }

    public ApiW369MWalnut369PayLaterTncList setTncIconLightUrl(String tncIconLightUrl) {
        this.tncIconLightUrl = tncIconLightUrl;
        return this;
    }

    public ApiW369MWalnut369PayLaterTncList setTncIconUrl(String tncIconUrl) {
        this.tncIconUrl = tncIconUrl;
        return this;
    }

    public ApiW369MWalnut369PayLaterTncList setTncText(String tncText) {
        this.tncText = tncText;
        return this;
    }
}
