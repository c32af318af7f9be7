/*
 * Request body for a merchant search filtered by tags, made up of a tag list plus offset and size
 * values. The setters return this, so a request can be built as new
 * ApiW369MWalnut369SearchMerchantByTagsRequest().setTagList(tags).setOffset(0L).setSize(20L).
 * Nothing here checks that offset or size are non-negative or that the list is non-empty.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MWalnut369SearchMerchantByTagsRequest {

    private Long offset;
    private Long size;
    private List<String> tagList;

    public Long getOffset() {
        return offset;
    }

    public Long getSize() {
        return size;
    }

    public List<String> getTagList() {
        return tagList;
    }

    public ApiW369MWalnut369SearchMerchantByTagsRequest setOffset(Long offset) {
        this.offset = offset;
        return this;
    }

    public ApiW369MWalnut369SearchMerchantByTagsRequest setSize(Long size) {
        this.size = size;
        return this;
    }

    public ApiW369MWalnut369SearchMerchantByTagsRequest setTagList(List<String> tagList) {
        this.tagList = tagList;
        return this;
    }
}
