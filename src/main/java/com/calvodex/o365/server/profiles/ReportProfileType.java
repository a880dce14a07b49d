package com.calvodex.o365.server.profiles;

/**
 * Kinds of report profiles, by the PROFILE_TYPE codes of ProfileConstants.
 */
public enum ReportProfileType {
	AUDIT_PROFILE(1),
	ALERT_PROFILE(2),
	CONTENT_PROFILE(4),
	MAIL_CONTENT_PROFILE(5),
	ALL_ALERTS_PROFILE(6);

	private final int type;

	ReportProfileType(int type) {
		this.type = type;
	}

	public int getReportProfileType() {
		return type;
	}

	/** The kind with this code; null when none has it. */
	public static ReportProfileType getReportProfileType(int type) {
		// Code 3 belongs to the report menus, so it and any unknown code give null.
		for (ReportProfileType value : values()) {
			if (value.type == type) {
				return value;
			}
		}
		return null;
	}
}
