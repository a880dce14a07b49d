package com.calvodex.ads.fw.onpremise.systemdiagnostics.constants;

/**
 * Class to hold generic constants.
 */
public class GenericConstants {
    /**
     * All three products are int arithmetic widened to long on assignment; the largest,
     * 86,400,000, fits in int, but larger spans here would need a long operand to avoid overflow.
     */
    public static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
    public static final long MINUTE_IN_MILLIS = 60 * 1000;
    public static final long DAY_IN_MINUTES = 24 * 60;

    public static final String USAGE = "USAGE";
    public static final String URL = "URL";
    public static final String ATTR_INFO = "ATTR_INFO";
    
    /* Alert level high. */
    public static final String ALERT_HIGH = "ALERT_HIGH";
    /* Alert level medium. */
    public static final String ALERT_MEDIUM = "ALERT_MEDIUM";
    /* No alert. */
    public static final String NO_ALERT = "NO_ALERT";
    /**
     * Key under which one of ALERT_HIGH, ALERT_MEDIUM or NO_ALERT is stored.
     */
    public static final String ALERT_LEVEL = "ALERT_LEVEL";
    public static final String ALERT_MESSAGE = "ALERT_MESSAGE";
    public static final String ALERTS = "ALERTS";

    
    /* JSON keys used in chart JSONs. */
    public static final String GRAPH_DATA = "data";
    /**
     * Values here are the exact JSON keys the chart renderer reads, so renaming one changes the
     * output format.
     */
    public static final String SERIES = "series";
    public static final String NAME = "name";
    public static final String COLOR = "color";
    public static final String CHART_TYPE = "chartType";
    public static final String CHART_DATA = "chartData";
    public static final String CATEGORY = "category";
    /* Value of the plotted point in a chart graph. */
    public static final String Y_VALUE = "y";
    /* Y axis label of a chart graph. */
    public static final String Y_TITLE = "Y_TITLE";
}
