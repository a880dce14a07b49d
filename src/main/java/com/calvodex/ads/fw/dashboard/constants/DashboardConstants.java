/*
 * Holds the DATAOBJECT key name used by dashboard code.
 */
package com.calvodex.ads.fw.dashboard.constants;

public class DashboardConstants {
    public static final String DATAOBJECT = "DATAOBJECT";
}
