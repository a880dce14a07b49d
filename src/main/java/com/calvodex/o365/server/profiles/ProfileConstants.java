package com.calvodex.o365.server.profiles;

/**
 * Kinds of profiles (PROFILE_TYPE of the profile and menu tables). Type 3 is taken by the report
 * menus, which are not profiles.
 */
public class ProfileConstants {

	/** Audit profiles: which audit events of a tenant are collected and shown. */
	public static final Long AUDIT_PROFILE = 1L;

	/** Alert profiles: audit events that raise an alert. */
	public static final Long ALERT_PROFILE = 2L;

	/** Content search profiles over files. */
	public static final Long CONTENT_PROFILE = 4L;

	/** Content search profiles over mails. */
	public static final Long MAIL_CONTENT_PROFILE = 5L;

	/** The built-in profile that shows the alerts of all alert profiles. */
	public static final Long ALL_ALERTS_PROFILE = 6L;
}
