/*
 * Integer codes for export modes, numbered 0 to 7 without gaps from policy overview through
 * security posture summary details; any code added should keep the values distinct.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ExportModes {

    public static final int POLICY_OVERVIEW_MODE = 0;
    public static final int CATEGORY_OVERVIEW_MODE = 1;
    public static final int GROUP_OVERVIEW_MODE = 2;
    public static final int INDIVIDUAL_REPORT_MODE = 3;
    public static final int ALL_OVERVIEW_MODE = 4;
    public static final int CATEGORY_OVERVIEW_ONLY_MODE = 5;
    public static final int SECURITY_POSTURE_SUMMARY_MODE = 6;
    public static final int SECURITY_POSTURE_SUMMARY_DETAILS_MODE = 7;

}
