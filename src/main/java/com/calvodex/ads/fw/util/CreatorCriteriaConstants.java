/*
 * Holds string constants for customer categories and license type codes.
 */
package com.calvodex.ads.fw.util;

public class CreatorCriteriaConstants {
    public static final String LEADS="Leads";
    public static final String FREE_USERS="Free Users";
    public static final String CUSTOMER_PERPETUAL="Customer - Perpetual";

    public static final String CUSTOMER_SUBSCRIPTION="Customer - Subscription";

    public static final String CUSTOMERS="Customers";
    /**
     * Single-letter license type codes, kept separate from the display labels above.
     */
    public static final String FREE_LICENSE="F";
    public static final String TRIAL_LICENSE="T";
    public static final String REGISTERED_LICENSE="R";
}
