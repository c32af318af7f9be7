/*
 * Describes one category entry: a name, title and subtitle, card colors and icons in Dark and
 * Light pairs, a boolean marker and three Long numbers named offset, order and size. Every field
 * is a nullable reference type with a chained setter, and none is derived from another.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MWalnut369Category {
    /**
     * Boxed Boolean; null means the value was not supplied, which is a different state from false.
     */
    private Boolean actualCategory;
    /**
     * Colors and icons come in Dark and Light pairs; this class holds both values and does not
     * pick one for the caller.
     */
    private String cardColorDark;
    private String cardColorLight;
    private String iconDark;
    private String iconLight;
    private String name;
    /**
     * offset, order and size are boxed Longs with no range check, so negative values or null pass
     * straight through; any sorting by order happens in the caller, which must handle null.
     */
    private Long offset;
    private Long order;
    private Long size;
    private String subtitle;
    private String title;

    public ApiW369MWalnut369Category() {
    }

    public Boolean getActualCategory() {
        return this.actualCategory;
    }

    public String getCardColorDark() {
        return this.cardColorDark;
    }

    public String getCardColorLight() {
        return this.cardColorLight;
    }

    public String getIconDark() {
        return this.iconDark;
    }

    public String getIconLight() {
        return this.iconLight;
    }

    public String getName() {
        return this.name;
    }

    public Long getOffset() {
        return this.offset;
    }

    public Long getOrder() {
        return this.order;
    }

    public Long getSize() {
        return this.size;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getTitle() {
        return this.title;
    }

    public ApiW369MWalnut369Category setActualCategory(Boolean actualCategory) {
        this.actualCategory = actualCategory;
        return this;
    }

    public ApiW369MWalnut369Category setCardColorDark(String cardColorDark) {
        this.cardColorDark = cardColorDark;
        return this;
    }

    public ApiW369MWalnut369Category setCardColorLight(String cardColorLight) {
        this.cardColorLight = cardColorLight;
        return this;
    }

    public ApiW369MWalnut369Category setIconDark(String iconDark) {
        this.iconDark = iconDark;
        return this;
    }

    public ApiW369MWalnut369Category setIconLight(String iconLight) {
        this.iconLight = iconLight;
        return this;
    }

    public ApiW369MWalnut369Category setName(String name) {
        this.name = name;
        return this;
    }

    public ApiW369MWalnut369Category setOffset(Long offset) {
        this.offset = offset;
        return this;
    }

    /**
     * Accepts any Long, including null or a value already used by another category.
     */
    public ApiW369MWalnut369Category setOrder(Long order) {
        this.order = order;
        return this;
    }

    public ApiW369MWalnut369Category setSize(Long size) {
        this.size = size;
        return this;
    }

    public ApiW369MWalnut369Category setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public ApiW369MWalnut369Category setTitle(String title) {
        this.title = title;
        return this;
    }
}
