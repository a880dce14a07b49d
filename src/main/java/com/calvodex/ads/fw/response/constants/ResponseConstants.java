/*
 * Holds string names for reading status-code mapping rows: the column names and the table name,
 * grouped into two nested constant classes.
 */
package com.calvodex.ads.fw.response.constants;

public class ResponseConstants {
	public static class ResponseColumnNameConstants {
		public static final String STATUS_CODE = "STATUS_CODE";
		public static final String DESCRIPTION = "DESCRIPTION";
		/**
		 * The value has no underscore, unlike the constant's name.
		 */
		public static final String DISPLAY_TEXT = "DISPLAYTEXT";
		public static final String TROUBLESHOOTING_LINK = "TROUBLESHOOTING_LINK";
		public static final String TROUBLESHOOTING_ACTION = "TROUBLESHOOTING_ACTION";
	}

	public static class ResponseTableNameConstants {
		public static final String ADSSTATUS_CODE_MAPPING = "ADSStatusCodeMapping";
	}
}
