/*
 * String constants naming the MAIL, SMS and IP_RESTRICTION feature types.
 */
package com.calvodex.ads.fw.onpremise.audit;

public class AuditConstants {
    public static final String MAIL = "MAIL";

    public static final String SMS = "SMS";

    public static final String IP_RESTRICTION = "IP_RESTRICTION";
}
