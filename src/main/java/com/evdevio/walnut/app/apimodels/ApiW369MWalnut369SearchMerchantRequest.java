/*
 * Request body for a merchant search filtered by category names, with offset and size alongside.
 * It has the same shape as the tag search request except for the filter list. Values are stored
 * unchecked, so a null list or null size stays null, and the setters return this for chaining.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MWalnut369SearchMerchantRequest {

    private List<String> categoryList;
    private Long offset;
    private Long size;

    public List<String> getCategoryList() {
        return categoryList;
    }

    public Long getOffset() {
        return offset;
    }

    public Long getSize() {
        return size;
    }

    public ApiW369MWalnut369SearchMerchantRequest setCategoryList(List<String> categoryList) {
        this.categoryList = categoryList;
        return this;
    }

    public ApiW369MWalnut369SearchMerchantRequest setOffset(Long offset) {
        this.offset = offset;
        return this;
    }

    public ApiW369MWalnut369SearchMerchantRequest setSize(Long size) {
        this.size = size;
        return this;
    }
}
