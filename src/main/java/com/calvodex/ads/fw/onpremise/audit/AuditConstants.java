/*
 * String constants for the audit package; each value equals its field name except MDM, whose value
 * is MDM_NOTIFICATION.
 */
package com.calvodex.ads.fw.onpremise.audit;

public class AuditConstants {
	
	public static final String MAIL = "MAIL";
	public static final String SMS = "SMS";
	public static final String PUSH = "PUSH";
	public static final String IP_RESTRICTION = "IP_RESTRICTION";
	public static final String MDM = "MDM_NOTIFICATION";
	public static final String DATABASE_BACKUP = "DATABASE_BACKUP"; //NO I18N
	public static final String PASSWORD_POLICY = "PASSWORD_POLICY"; //NO I18N
	public static final String SECURITY_ADVISORY = "SECURITY_ADVISORY"; //NO I18N
}
