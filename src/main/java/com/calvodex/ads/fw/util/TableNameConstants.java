/*
 * String constants that name database tables and their columns, grouped into one nested class for
 * each table, so queries can refer to names without retyping literals. In each nested class, TABLE
 * holds the table name. Most of the other fields hold a column name spelled the same as the
 * constant. Two values are feature names rather than columns: the one in the nested MSSP_SUPPORT
 * class and SYNC_FEATURE_NAME.
 */
package com.calvodex.ads.fw.util;

/**
 *Class generally maintain all the table named and table columns constants
 */
public class TableNameConstants 
{
     /**
      * Product Details table column constants
      */
     public static final class ADSPRODUCTDETAILS
     {
     	public static final  String TABLE = "ADSProductDetails";
     	
     	public static final String IS_INTEGRATED = "IS_INTEGRATED";
     	
     }
     
     /**
      * Product infos table column constants
      *
      */
     public static final class ADSPRODUCTINFOS
     {
      	public static final String TABLE = "ADSProductInfos";
      	
      	public static final String IS_ACTIVATED = "IS_ACTIVATED";
      	
      	public static final String PRODUCT_ID = "PRODUCT_ID";
      	
      	public static final String GUID = "GUID";
     }
     
     /**
      * Feature versions table column constants
      *
      */
     public static final class ADSFEATUREVERSIONS
     {
     	public static final String TABLE = "ADSFeatureVersions";
     	
     	public static final String FEATURE_NAME = "FEATURE_NAME";
     }
     
     public static class ADSFEATURES  
     {
    	public static final String TABLE = "ADSFeatures";
    	
    	public static final String PRODUCT_ID = "PRODUCT_ID";
    	
    	public static final String FEATURE_NAME = "FEATURE_NAME";
    	
    	public static final String IS_ENABLED = "IS_ENABLED";
    	
		/**
		 * These two columns hold each feature's database-sync module name and sync on/off state.
		 */
		public static final String DB_SYNC_MODULE_NAME = "DB_SYNC_MODULE_NAME";
		
		public static final String IS_DB_SYNC_ENABLED = "IS_DB_SYNC_ENABLED";
		
		/**
		 * Nested inside ADSFEATURES; FEATURE holds the feature name used for MSSP support.
		 */
		public static class MSSP_SUPPORT 
		{
			public static final String FEATURE = "MSSP_SUPPORT";
		}
     }
     
     /** 
      * Product access host details table column constants
      *
      */
     public static final class FW_PRODUCT_ACCESS_HOST_DETAILS
     {
 		public static final String TABLE = "FwProductAccessHostDetails";
 		
 		public static final String PRODUCT_ID = "PRODUCT_ID";
 		
 		public static final String HOST_NAME = "HOST_NAME";
 		
 		/**
 		 * This column stores when a host was last used.
 		 */
 		public static final String LAST_USED_TIME = "LAST_USED_TIME";
 		
 		public static final String IS_CUSTOM = "IS_CUSTOM";
 		
 		/**
 		 * A feature name, not a column name, even though it sits among this table's columns.
 		 */
 		public static final String SYNC_FEATURE_NAME = "FW_PRODUCT_ACCESS_HOSTS_SYNC";
     }

}
