/*
 * Holds the JSON keys and the table and column names used by the performance-counter feature. The
 * top-level strings are keys for usage and chart payloads. Each nested class names one persistence
 * table and its columns. These cover categories and attributes, the mapping tables that tie a
 * config to categories and a category to attributes, and a trend table whose rows refer to those
 * mapping ids along with a time, a node and a value.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.constants;

public class PerfCounterConstants {
	public static final String TOOLTIP = "TOOLTIP";
	public static final String SYSTEM_USAGE = "SYSTEM_USAGE";
	public static final String SYSTEM_TOOLTIP = "SYSTEM_TOOLTIP";
	public static final String PROCESSES = "PROCESSES";
	/**
	 * Two integer gauge levels in ascending order, 40 then 80.
	 */
	public static final int GAUGE_MIN = 40;
	public static final int GAUGE_MEDIUM = 80;
	
	public static final String TOTAL_USAGE = "TOTAL_USAGE";
	/**
	 * These values are camel-cased, unlike the upper-case keys around them, so lookups must use
	 * exactly this spelling.
	 */
	public static final String TOTAL_CPU_USED = "TotalCPUUsed";
	public static final String TOTAL_RAM_USED = "TotalRAMUsed";
	public static final String TOTAL_RAM_AVAILABLE = "TotalRAMAvailable";
	public static final String CPU_USAGE_STR = "CPU_USAGE";
	public static final String RAM_USAGE_STR = "MEMORY_USAGE";
	public static final String DISK_READ_TP = "READ_THROUGHPUT";
	public static final String DISK_READ_IOPS = "READ_IOPS";
	public static final String DISK_WRITE_TP = "WRITE_THROUGHPUT";
	public static final String DISK_WRITE_IOPS = "WRITE_IOPS";
	/**
	 * The fetch handler iterates these category rows for an attribute and uses CATEGORY_NAME as
	 * the name of each trend series.
	 */
	public static final class FWPCCATEGORIES {
		public static final String TABLE = "FwPerfCounterCategories";
		public static final String CATEGORY_ID = "CATEGORY_ID";
		public static final String CATEGORY_NAME = "CATEGORY_NAME";
		public static final String CATEGORY_FILENAME = "CATEGORY_FILENAME";
		public static final String CATEGORY_LOCATION = "CATEGORY_LOCATION";
		public static final String ADDITIONAL_OPTIONS = "ADDITIONAL_OPTIONS";
		public static final String CATEGORY_DESCRIPTION = "CATEGORY_DESCRIPTION";
		public static final String CATEGORY_IMPLEMENTATION = "CATEGORY_IMPLEMENTATION";
	}
	
	/**
	 * The store scheduler reads every row of this table and passes each ATTRIBUTE_NAME to the
	 * store invoker.
	 */
	public static final class FWPCATTRIBUTES {
		public static final String TABLE = "FwPerfCounterAttributes";
		public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
		public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	}
	
	public static final class FWPCCONFIGPRODUCTMAPPING {
		public static final String TABLE = "FwPerfCounterConfigProductMapping";
		public static final String CONFIG_ID = "CONFIG_ID";
		public static final String PRODUCT_MAP_ID = "PRODUCT_MAP_ID";
	}
	
	/**
	 * CONFIG_CATEGORY_ID from this mapping is one of the two ids the fetch handler hands to the
	 * trend lookup.
	 */
	public static final class FWPCCONFIGCATEGORYMAPPING {
		public static final String TABLE = "FwPerfCounterConfigCategoryMapping";
		public static final String CONFIG_CATEGORY_ID = "CONFIG_CATEGORY_ID";
		public static final String CONFIG_ID = "CONFIG_ID";
		public static final String CATEGORY_ID = "CATEGORY_ID";
	}
	
	/**
	 * CATEGORY_ATTRIBUTE_ID from this mapping is the other id passed to the trend lookup,
	 * alongside the config-category id.
	 */
	public static final class FWPCCATEGORYATTRIBUTEMAPPING {
		public static final String TABLE = "FwPerfCounterCategoryAttributeMapping";
		public static final String CATEGORY_ATTRIBUTE_ID = "CATEGORY_ATTRIBUTE_ID";
		public static final String CATEGORY_ID = "CATEGORY_ID";
		public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
	}
	
	/**
	 * A trend row carries both mapping ids, so it identifies one attribute of one category under
	 * one config at a given TIME. NODE_ID tells cluster nodes apart.
	 */
	public static final class FWPCTREND {
		public static final String TABLE = "FwPerfCounterTrend";
		public static final String ID = "ID";
		public static final String TIME = "TIME";
		public static final String NODE_ID = "NODE_ID";
		public static final String CONFIG_CATEGORY_ID = "CONFIG_CATEGORY_ID";
		public static final String CATEGORY_ATTRIBUTE_ID = "CATEGORY_ATTRIBUTE_ID";
		public static final String VALUE = "VALUE";
	}
}
