/*
 * Holds a sort key: an attribute, an optional tag qualifying it, and an ascending or descending
 * order.
 */
package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

public class SortAttribute {
    public enum SortOrder {
        ASCENDING, DESCENDING
    }

    private String tagName;
    private String attributeName;
    private SortOrder sortOrder;

    public SortAttribute(String attributeName, SortOrder sortOrder) {
        // With this constructor the tag name stays null.
        this(null, attributeName, sortOrder);
    }

    public SortAttribute(String tagName, String attributeName, SortOrder sortOrder) {
        this.tagName = tagName;
        this.attributeName = attributeName;
        this.sortOrder = sortOrder;
    }

    public String getTagName() {
        return this.tagName;
    }

    public SortOrder getSortOrder() {
        return this.sortOrder;
    }

    public String getAttributeName(){
        return this.attributeName;
    }
}
