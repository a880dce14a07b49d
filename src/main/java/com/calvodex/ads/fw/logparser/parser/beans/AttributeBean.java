package com.calvodex.ads.fw.logparser.parser.beans;

/**
 * One attribute a parse rule sets: a regex group (its number, above 0, and the field name it is
 * stored under), or, with no group (number 0 or below), a value of its own whose type says how
 * it is used: "OPEN" (a fixed value, or a DATE_FORMAT_ candidate) or "DERIVED" (built from
 * other fields).
 */
public class AttributeBean {

    /**
     * An Integer, so it may be null; check for null before comparing with 0, or unboxing throws.
     */
    private final Integer groupNumber;
    private final String groupName;
    /**
     * groupType and groupValue are set after construction and stay null until then. They matter
     * for an attribute with no group.
     */
    private String groupType;
    private String groupValue;

    public AttributeBean(Integer groupNumber, String groupName) {
        this.groupNumber = groupNumber;
        this.groupName = groupName;
    }

    public Integer getGroupNumber() {
        return groupNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupValue() {
        return groupValue;
    }

    public void setGroupValue(String groupValue) {
        this.groupValue = groupValue;
    }
}
