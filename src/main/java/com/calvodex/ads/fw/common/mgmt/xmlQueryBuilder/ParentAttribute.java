/*
 * Holds a parent tag name, one of its attributes, and the alias to use for that attribute.
 */
package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

public class ParentAttribute {
    private String parentTagName;
    private String attributeName;
    private String alias;

    public ParentAttribute(String parentTagName, String attributeName) {
        this(parentTagName, attributeName, null);
    }

    public ParentAttribute(String parentTagName, String attributeName, String alias) {
        this.parentTagName = parentTagName;
        this.attributeName = attributeName;
        // With no alias given, the attribute name itself serves as the alias.
        this.alias = alias != null ? alias : attributeName;
    }

    public String getParentTagName() {
        return parentTagName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAlias() {
        return alias;
    }
}
