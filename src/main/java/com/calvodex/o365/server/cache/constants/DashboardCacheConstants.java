/*
 * Table and column names for dashboard graphs, a limit of five graphs, and prebuilt string
 * identifiers for individual graphs.
 */
package com.calvodex.o365.server.cache.constants;

public class DashboardCacheConstants extends CacheConstants {

    public static final String O365_DASHBOARD_GRAPHS_VS_CACHE = "O365DashboardGraphsVsCache";
    public static final String DASHBOARD_GRAPH_ID = "DASHBOARD_GRAPH_ID";
    public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";

    public static final String O365_DASHBOARD_GRAPHS = "O365DashboardGraphs";
    public static final String GRAPH_NAME = "GRAPH_NAME";
    public static final String USER_ID = "USER_ID";
    public static final String GRAPH_MODEL_ID = "GRAPH_MODEL_ID";
    public static final String GRAPH_DISPLAY_NAME = "GRAPH_DISPLAY_NAME";

    public static final int MAX_GRAPHS_ALLOWED = 5;

    /**
     * Each identifier has the form "O365DashboardGraphs:DASHBOARD_GRAPH_ID:<n>"; this one is
     * "O365DashboardGraphs:DASHBOARD_GRAPH_ID:1". The numbers below do not follow declaration
     * order, so refer to the constant itself rather than its position.
     */
    public static final String TOP_SENDERS_RECIEVERS_UVH = O365_DASHBOARD_GRAPHS+":"+DASHBOARD_GRAPH_ID+":"+1;
    public static final String MAIL_BOX_TRAFFIC_UVH = O365_DASHBOARD_GRAPHS+":"+DASHBOARD_GRAPH_ID+":"+3;
    public static final String GROUPS_UVH = O365_DASHBOARD_GRAPHS+":"+DASHBOARD_GRAPH_ID+":"+2;
    public static final String GROUP_SIZES_UVH = O365_DASHBOARD_GRAPHS+":"+DASHBOARD_GRAPH_ID+":"+6;
    public static final String LICENSE_UVH = O365_DASHBOARD_GRAPHS+":"+DASHBOARD_GRAPH_ID+":"+5;

}
