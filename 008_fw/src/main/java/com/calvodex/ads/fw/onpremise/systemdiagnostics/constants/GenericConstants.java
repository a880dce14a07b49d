/*
 * Constants shared by the system diagnostics code: alert level names, keys for usage, URL and
 * alert entries, lower-case keys used in chart JSON such as "data", "series" and "y", and the
 * length of one day in milliseconds.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.constants;

public class GenericConstants
{
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which is computed in int arithmetic and still fits below
     * the int limit before it is widened to long.
     */
    public static final long DAY_IN_MILLIS                  = 1000 * 60 * 60 * 24;
    public static final String USAGE                        = "USAGE";
    public static final String URL                          = "URL";
    public static final String ATTR_INFO                    = "ATTR_INFO";
    public static final String ALERT_HIGH                   = "ALERT_HIGH";
    public static final String ALERT_MEDIUM                 = "ALERT_MEDIUM";
    public static final String NO_ALERT                     = "NO_ALERT";
    public static final String ALERT_LEVEL                  = "ALERT_LEVEL";
    public static final String ALERT_MESSAGE                = "ALERT_MESSAGE";
    public static final String ALERTS                       = "ALERTS";
    /**
     * The chart keys here are lower case, unlike the upper-case entry keys above, so their value
     * strings differ from their constant names.
     */
    public static final String GRAPH_DATA                   = "data";
    public static final String SERIES                       = "series";
    public static final String NAME                         = "name";
    public static final String COLOR                        = "color";
    public static final String CHART_TYPE                   = "chartType";
    public static final String CHART_DATA                   = "chartData";
    public static final String CATEGORY                     = "category";
    public static final String Y_VALUE                      = "y";
    public static final String Y_TITLE                      = "Y_TITLE";

}
