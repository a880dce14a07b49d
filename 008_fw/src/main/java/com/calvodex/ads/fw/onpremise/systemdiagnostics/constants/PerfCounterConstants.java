/*
 * Constants for performance counters: keys for usage and tooltip entries, two integer gauge
 * levels, and one nested holder per database table that gives the table name and its column names.
 * Several tables share column names, so CATEGORY_ID, ATTRIBUTE_ID, CONFIG_ID, CONFIG_CATEGORY_ID
 * and CATEGORY_ATTRIBUTE_ID each appear in more than one holder with the same string. Only
 * constants are declared, and the one computed value is in the generic constants.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.constants;

public class PerfCounterConstants
{
    //performance counter
    public static final String TOOLTIP                  = "TOOLTIP";
    public static final String SYSTEM_USAGE             = "SYSTEM_USAGE";
    public static final String SYSTEM_TOOLTIP           = "SYSTEM_TOOLTIP";
    public static final String PROCESSES                = "PROCESSES";
    /**
     * Plain integers set in increasing order, 40 then 80, unlike the string keys around them.
     */
    public static final int GAUGE_MIN                   = 40;
    public static final int GAUGE_MEDIUM                = 80;
    public static final String TOTAL_USAGE              = "TOTAL_USAGE";
    /**
     * These three values are camel case, so a lookup has to use the value exactly as written and
     * not the constant name.
     */
    public static final String TOTAL_CPU_USED           = "TotalCPUUsed";
    public static final String TOTAL_RAM_USED           = "TotalRAMUsed";
    public static final String TOTAL_RAM_AVAILABLE      = "TotalRAMAvailable";
    public static final String CPU_USAGE_STR            = "CPU_USAGE";
    public static final String RAM_USAGE_STR            = "MEMORY_USAGE";
    /**
     * The value strings differ from the constant names, e.g. DISK_READ_TP holds "READ_THROUGHPUT",
     * so data keyed by these values never contains "TP".
     */
    public static final String DISK_READ_TP             = "READ_THROUGHPUT";
    public static final String DISK_READ_IOPS           = "READ_IOPS";
    public static final String DISK_WRITE_TP            = "WRITE_THROUGHPUT";
    public static final String DISK_WRITE_IOPS          = "WRITE_IOPS";

    /**
     * The category table. PerfCounterProductHandlerImpl matches trend series names against
     * CATEGORY_NAME and reads CATEGORY_DESCRIPTION from the matching row as an I18N key.
     */
    public static final class FWPCCATEGORIES
    {
        public static final String TABLE                       = "FwPerfCounterCategories";
        public static final String CATEGORY_ID                 = "CATEGORY_ID";
        public static final String CATEGORY_NAME               = "CATEGORY_NAME";
        public static final String CATEGORY_FILENAME           = "CATEGORY_FILENAME";
        public static final String CATEGORY_LOCATION           = "CATEGORY_LOCATION";
        public static final String ADDITIONAL_OPTIONS          = "ADDITIONAL_OPTIONS";
        public static final String CATEGORY_DESCRIPTION        = "CATEGORY_DESCRIPTION";
        public static final String CATEGORY_IMPLEMENTATION     = "CATEGORY_IMPLEMENTATION";
    }
    public static final class FWPCATTRIBUTES
    {
        public static final String TABLE                       = "FwPerfCounterAttributes";
        public static final String ATTRIBUTE_ID                = "ATTRIBUTE_ID";
        public static final String ATTRIBUTE_NAME              = "ATTRIBUTE_NAME";
    }
    /**
     * Maps a CONFIG_ID to a PRODUCT_MAP_ID; it has no key column of its own.
     */
    public static final class FWPCCONFIGPRODUCTMAPPING
    {
        public static final String TABLE           = "FwPerfCounterConfigProductMapping";
        public static final String CONFIG_ID       = "CONFIG_ID";
        public static final String PRODUCT_MAP_ID  = "PRODUCT_MAP_ID";
    }
    /**
     * Pairs a CONFIG_ID with a CATEGORY_ID under its own CONFIG_CATEGORY_ID, and the trend table
     * refers to that column by the same name.
     */
    public static final class FWPCCONFIGCATEGORYMAPPING
    {
        public static final String TABLE                  = "FwPerfCounterConfigCategoryMapping";
        public static final String CONFIG_CATEGORY_ID     = "CONFIG_CATEGORY_ID";
        public static final String CONFIG_ID              = "CONFIG_ID";
        public static final String CATEGORY_ID            = "CATEGORY_ID";
    }
    /**
     * Pairs a CATEGORY_ID with an ATTRIBUTE_ID under CATEGORY_ATTRIBUTE_ID, the second column name
     * that the trend table shares.
     */
    public static final class FWPCCATEGORYATTRIBUTEMAPPING
    {
        public static final String TABLE                     = "FwPerfCounterCategoryAttributeMapping";
        public static final String CATEGORY_ATTRIBUTE_ID     = "CATEGORY_ATTRIBUTE_ID";
        public static final String CATEGORY_ID               = "CATEGORY_ID";
        public static final String ATTRIBUTE_ID              = "ATTRIBUTE_ID";
    }
    /**
     * Each trend row stores a TIME and a VALUE against one CONFIG_CATEGORY_ID and one
     * CATEGORY_ATTRIBUTE_ID, the key columns of the two mapping tables above.
     */
    public static final class FWPCTREND
    {
        public static final String TABLE                  = "FwPerfCounterTrend";
        public static final String ID                     = "ID";
        public static final String TIME                   = "TIME";
        public static final String CONFIG_CATEGORY_ID     = "CONFIG_CATEGORY_ID";
        public static final String CATEGORY_ATTRIBUTE_ID  = "CATEGORY_ATTRIBUTE_ID";
        public static final String VALUE                  = "VALUE";
    }
}
