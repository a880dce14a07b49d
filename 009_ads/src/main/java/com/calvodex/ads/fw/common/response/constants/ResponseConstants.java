/*
 * Constant names for the status-code mapping table and its columns, grouped in nested classes so
 * callers refer to table and column identifiers by name rather than by literal strings.
 */
package com.calvodex.ads.fw.common.response.constants;

public class ResponseConstants
{
    public static class ResponseTableNameConstants
    {
        public static final String ADSSTATUS_CODE_MAPPING = "ADSResponseStatusCodes";
    }

    public static class ResponseColumnNameConstants
    {
        public static final String STATUS_CODE = "STATUS_CODE";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String DISPLAY_TEXT = "DISPLAYTEXT";
        public static final String TROUBLESHOOTING_LINK = "TROUBLESHOOTING_LINK";
        public static final String TROUBLESHOOTING_ACTION = "TROUBLESHOOTING_ACTION";
    }
}
