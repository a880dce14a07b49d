/*
 * Maps each REST attribute name to an enum constant that records whether the attribute can be
 * sorted and filtered on. The first eight constants allow both, and all the rest allow neither.
 * Lookup ignores case: a static map, filled once when the enum is loaded, is keyed by lower-cased
 * names. get returns the matching constant or throws ADSException, while has answers the same
 * question without throwing.
 */
package com.calvodex.wsmfw.apf.applications.entity.user;

import com.calvodex.ads.fw.common.exception.ADSException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum APFTempRestAttributesProps {
    COUNTRY("country", true, true),
    DISPLAY_NAME("displayName", true, true),
    EMAIL("email", true, true),
    FIRST_NAME("firstName", true, true),
    GENDER("gender", true, true),
    IS_DOMAIN_VERIFIED("isDomainVerified", true, true),
    LANGUAGE("language", true, true),
    LAST_NAME("lastName", true, true),
    CITY("city", false, false),
    COMPANY("company", false, false),
    DEPARTMENT("department", false, false),
    DESCRIPTION("description", false, false),
    EMPLOYEE_ID("employeeID", false, false),
    FAX("fax", false, false),
    HOME_PHONE("homePhone", false, false),
    MANAGER("manager", false, false),
    MOBILE_NUMBER("mobileNumber", false, false),
    PASSWORD("password", false, false),
    POST_OFFICE_BOX("postOfficeBox", false, false),
    PRIMARY_SOURCE("primarySource", false, false),
    STATUS("status", false, false),
    SEATING_LOCATION("seatingLocation", false, false),
    STATE_PROVINCE("stateProvince", false, false),
    STREET("street", false, false),
    TELEPHONE_NUMBER("telephoneNumber", false, false),
    TITLE("title", false, false),
    WORK_LOCATION("workLocation", false, false),
    ZIP_POSTAL("zipPostal", false, false),
    ;

    private final String attributeRestName;
    private final boolean isSortable;
    private final boolean isFilterable;

    APFTempRestAttributesProps(String attributeRestName, boolean isSortable, boolean isFilterable) {
        this.attributeRestName = attributeRestName;
        this.isSortable = isSortable;
        this.isFilterable = isFilterable;
    }

    public String getAttributeRestName() {
        return attributeRestName;
    }

    public boolean isSortable() {
        return isSortable;
    }

    public boolean isFilterable() {
        return isFilterable;
    }

    /**
     * Keys are the lower-cased REST names. All of them stay distinct once lower-cased, so no
     * constant overwrites another here.
     */
    private static final Map<String, APFTempRestAttributesProps> LOOKUP = new HashMap<>();

    static {
        // Runs after every constant and the empty map exist, so each constant is registered before
        // get or has can be called.
        for (APFTempRestAttributesProps operator : values()) {
            LOOKUP.put(operator.getAttributeRestName().toLowerCase(), operator);
        }
    }

    public static APFTempRestAttributesProps get(String attributeRestName) {
        // Both the stored key and the argument are lower-cased, so "EmployeeID", "employeeid" and
        // "EMPLOYEEID" all resolve to EMPLOYEE_ID. A null name fails here with
        // NullPointerException.
        APFTempRestAttributesProps restAttributesProps = LOOKUP.get(attributeRestName.toLowerCase());
        if (Objects.isNull(restAttributesProps)) {
            throw new ADSException("No temp restAttributesProps found");
        }
        return restAttributesProps;
    }

    public static boolean has(String attributeRestName) {
        // Uses the same lower-casing as get, so has returning true means get will not throw for
        // that name.
        return LOOKUP.containsKey(attributeRestName.toLowerCase());
    }
}
