/*
 * Holds database table and column names as string constants. Each nested class stands for one
 * table: its TABLE field names the table and its other fields name that table's columns, so
 * callers can build queries without repeating literals.
 */
package com.calvodex.ads.fw.util;

public class TableNameConstants {

	public static final class ADSPRODUCTDETAILS {
		public static final String TABLE = "ADSProductDetails";
		public static final String IS_INTEGRATED = "IS_INTEGRATED";
	}
	
	public static final class ADSPRODUCTINFOS {
		public static final String TABLE = "ADSProductInfos";
		public static final String IS_ACTIVATED = "IS_ACTIVATED";
	}
	
	public static final class ADSFEATUREVERSIONS {
		public static final String TABLE = "ADSFeatureVersions";
		public static final String FEATURE_NAME = "FEATURE_NAME";
	}
	
	/**
	 * Unlike the other table classes, this one and its nested class are not final, so they can be
	 * subclassed.
	 */
	public static class ADSFEATURES {
		public static final String TABLE = "ADSFeatures";
		public static final String PRODUCT_ID = "PRODUCT_ID";
		public static final String FEATURE_NAME = "FEATURE_NAME";
		public static final String IS_ENABLED = "IS_ENABLED";
		public static final String DB_SYNC_MODULE_NAME = "DB_SYNC_MODULE_NAME";
		public static final String IS_DB_SYNC_ENABLED = "IS_DB_SYNC_ENABLED";

		public static class MSSP_SUPPORT {
			public static final String FEATURE = "MSSP_SUPPORT";
		}
	 }

}
