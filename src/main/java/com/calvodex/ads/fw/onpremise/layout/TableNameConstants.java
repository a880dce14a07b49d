/*
 * Holds database table and column names as string constants, one nested class per table. They
 * cover dashboard widgets with their axis columns and labels, and custom Ember components.
 */
package com.calvodex.ads.fw.onpremise.layout;

/**
 * List of constants which corresponds to a DB table
 */
public class TableNameConstants {
  
  public static class ADSDASHBOARDWIDGETS {

    public static final String TABLE_NAME = "ADSDashboardWidgets";
    
    public static final String WIDGET_ID = "WIDGET_ID";

    public static final String XCOLUMN = "XCOLUMN"; // No I18N

    public static final String YCOLUMN = "YCOLUMN"; // No I18N
    
    public static final String XLABEL = "XLABEL";

    public static final String YLABEL = "YLABEL";

    public static final String WIDGET_CLASS = "WIDGET_CLASS";
  }

  public static class ADSDASHBOARDCUSTOMEMBERCOMPONENTS {
    /**
     * This class names its table constant TABLE, where the widget class uses TABLE_NAME.
     */
    public static final String TABLE = "ADSDashboardCustomEmberComponents";

    public static final String COMPONENT_ID = "COMPONENT_ID";

    public static final String CLIENT_COMPONENT_NAME = "CLIENT_COMPONENT_NAME";
  }
}
