package com.calvodex.ads.fw.common.legofw.data;

/**
 * This class contains constant values used in the Lego Framework for data operations.
 */
public class LegoDataConstants
{
    /**
     * Query parameter name; its value selects whether list responses include a total count.
     */
    public static final String GET_TOTAL_COUNT = "get_total_count";
    /**
     * Path suffix stripped before resolving the resource for count requests.
     */
    public static final String TOTAL_COUNT = "total-count";
    public static final String FORWARD_SLASH = "/";
    public static final String DOLLAR = "$";
    public static final String API = "api";
    public static final String INTERNAL = "internal";
    public static final String LEGO = "lego";
    public static final String V1 = "v1";
    public static final String SUB_QUERY_ALIAS = "SubQuery";
}
