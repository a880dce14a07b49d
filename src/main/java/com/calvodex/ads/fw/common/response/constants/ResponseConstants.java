/*
 * Holds string keys for status response columns and the name of the status-code mapping table.
 */
package com.calvodex.ads.fw.common.response.constants;

public class ResponseConstants
{
	public static class ResponseColumnNameConstants
	{
		public static final String STATUS_CODE					= "STATUS_CODE";
		public static final String DESCRIPTION					= "DESCRIPTION";
		public static final String DISPLAY_TEXT 				= "DISPLAYTEXT";
		public static final String TROUBLESHOOTING_LINK			= "TROUBLESHOOTING_LINK";
		public static final String TROUBLESHOOTING_ACTION		= "TROUBLESHOOTING_ACTION";		
	}
	
	/**
	 * Table names used when reading status-code mappings.
	 */
	public static class ResponseTableNameConstants
	{
		public static final String ADSSTATUS_CODE_MAPPING 		= "ADSStatusCodeMapping";
		
	}
}
