/*
 * Keys for source data: a presence flag, the data, its headers and view data.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class SourceDataConstants {
    public static final String HAS_SOURCE_DATA = "HAS_SOURCE_DATA";
    public static final String SOURCE_DATA = "SOURCE_DATA";
    public static final String SOURCE_DATA_HEADERS = "SOURCE_DATA_HEADERS";
    /**
     * The value is VIEWDATA, with no underscore.
     */
    public static final String VIEW_DATA = "VIEWDATA";
}
