/*
 * Holds the database table and column names used by the clustering code, with one nested class per
 * table holding a TABLE constant for the table name and one constant per column. There are no
 * methods or state, and callers refer to names such as ADSCLUSTERNODEDETAILS.NODE_ID when they
 * build queries. Every value is a compile-time String constant, so Java copies it into each class
 * that uses it. A changed value therefore only takes effect in callers that are recompiled.
 */
package com.calvodex.ads.fw.clustering;

public class TableNameConstants {
	
	 /**
	  * Columns for one cluster node: its identity and address (id, name, display name, protocol,
	  * IP, port) plus flags marking the roles the node holds.
	  */
	 public static final class ADSCLUSTERNODEDETAILS {

         public static final String TABLE = "ADSClusterNodeDetails";

         public static final String NODE_ID = "NODE_ID";
         public static final String NODE_PROTOCOL = "NODE_PROTOCOL";
         public static final String NODE_NAME = "NODE_NAME";
         public static final String NODE_PORT = "NODE_PORT";
         public static final String NODE_IP = "NODE_IP";
         public static final String IS_SCHEDULER_NODE = "IS_SCHEDULER_NODE";
         public static final String IS_PRIMARY = "IS_PRIMARY";
         public static final String NODE_DISPLAY_NAME = "NODE_DISPLAY_NAME";
         
         /**
          * The column string has an underscore between FILE and WATCHER that the constant name
          * lacks, so code must use this constant rather than spell the column from the field name.
          */
         public static final String IS_FILEWATCHER_NODE = "IS_FILE_WATCHER_NODE";

     }
	 
	 public static final class ADSCLUSTERNODESTATUS {

         public static final String TABLE = "ADSClusterNodeStatus";

         public static final String STATUS = "STATUS";
         public static final String DESCRIPTON = "DESCRIPTION";

     }
	 
	 /**
	  * Mapping table between configuration types and access modes; its CONFIG_ID and
	  * ACCESS_MODE_ID strings are the same as those in ADSCLUSTERCONFIGTYPE and
	  * ADSCLUSTERACCESSMODES, so a join can use one column name on both sides.
	  */
	 public static final class ADSCLUSTERCONFIGVSACCESSMODE {

         public static final String TABLE = "ADSClusterConfigVsAccessMode";

         public static final String ACCESS_MODE_MAPPING_ID = "ACCESS_MODE_MAPPING_ID";
         public static final String CONFIG_ID = "CONFIG_ID";
         public static final String ACCESS_MODE_ID = "ACCESS_MODE_ID";

     }
	 
	 public static final class ADSCLUSTERACCESSMODES {

         public static final String TABLE = "ADSClusterAccessModes";

         public static final String ACCESS_MODE_ID = "ACCESS_MODE_ID";
         public static final String ACCESS_MODE = "ACCESS_MODE";

     }
	 
	 /**
	  * Only the table name is declared here, so code that reads or writes this table's columns has
	  * to name them itself.
	  */
	 public static final class ADSCLUSTERACCESSMODEVSPROXY {

         public static final String TABLE = "ADSClusterAccessModeVsProxy";

     }
	 
	 public static final class ADSCLUSTERCONFIGTYPE {

         public static final String TABLE = "ADSClusterConfigType";

         public static final String CONFIG_ID = "CONFIG_ID";
         public static final String CONFIG_TYPE = "CONFIG_TYPE";
         public static final String CONFIG_IMPL = "CONFIG_IMPL";
         public static final String IS_ENABLED = "IS_ENABLED";

     }
	 
	 /**
	  * Parameters are stored as name/value rows, so adding a parameter means adding a row, not a
	  * column.
	  */
	 public static final class ADSCLUSTERPARAMS {

         public static final String TABLE = "ADSClusterParams";

         public static final String PARAM_NAME = "PARAM_NAME";
         public static final String PARAM_VALUE = "PARAM_VALUE";

     }
	 
	 /**
	  * The PRIORITY and IS_SERVING strings are also declared in ADSCLUSTERSCHEDULERCONFIG, so
	  * statically importing the members of both nested classes makes those names ambiguous;
	  * qualify them with the nested class instead.
	  */
	 public static final class ADSCLUSTERFOSDETAILS {

         public static final String TABLE = "ADSClusterFosDetails";

         public static final String PRIORITY = "PRIORITY";
         public static final String IS_SERVING = "IS_SERVING";
         public static final String COUNTER = "COUNTER";
         public static final String FAILOVER_COUNTER = "FAILOVER_COUNTER";
         public static final String IS_LB_SERVING_NODE = "IS_LB_SERVING_NODE";
         public static final String IS_LB_FAILOVER_NODE = "IS_LB_FAILOVER_NODE";
         public static final String LB_FAILOVER_PRIORITY = "LB_FAILOVER_PRIORITY";
         public static final String IS_TAKEOVER_FAILED = "IS_TAKEOVER_FAILED";

     }
	 
	 public static final class ADSCLUSTERVIRTUALACCESSCONFIG {

         public static final String TABLE = "ADSClusterVirtualAccessConfig";

         public static final String VIRTUAL_IP = "VIRTUAL_IP";
         public static final String VIRTUAL_HOST_NAME = "VIRTUAL_HOST_NAME";
         public static final String PORT = "PORT";
         public static final String PROTOCOL = "PROTOCOL";
         public static final String STATUS = "STATUS";
         public static final String IS_ENABLED = "IS_ENABLED";

     }
	 
	 /**
	  * PROXY_ID uses the same column string as ADSSTANDALONEREVERSEPROXYDETAILS.PROXY_ID, which
	  * lets a node row be matched to its proxy's details by that one name.
	  */
	 public static final class ADSSTANDALONEREVERSEPROXYNODES {

         public static final String TABLE = "ADSStandaloneReverseProxyNodes";

         public static final String ID = "ID";
         public static final String PROXY_NODE_ID = "PROXY_NODE_ID";
         public static final String PROXY_SERVER_IP = "PROXY_SERVER_IP";
         public static final String BUILD_NUMBER = "BUILD_NUMBER";
         public static final String STATUS = "STATUS";
         public static final String LAST_SYNC_TIME = "LAST_SYNC_TIME";
         public static final String PROXY_ID = "PROXY_ID";
         public static final String ACCESS_KEY = "ACCESS_KEY";
         public static final String ENCRYPTION_KEY = "ENCRYPTION_KEY";

     }
	 
	 /**
	  * The access URL is kept as separate protocol, server name, port and context columns rather
	  * than as one string.
	  */
	 public static final class ADSPRODUCTACCESSURL {

         public static final String TABLE = "ADSProductAccessUrl";

         public static final String PROTOCOL = "PROTOCOL";
         public static final String SERVER_NAME = "SERVER_NAME";
         public static final String PORT = "PORT";
         public static final String CONTEXT = "CONTEXT";
     }
	 
	 public static final class ADSSTANDALONEREVERSEPROXYDETAILS {

         public static final String TABLE = "ADSStandaloneReverseProxyDetails";

         public static final String PROXY_ID = "PROXY_ID";
         public static final String ACCESS_HOST = "ACCESS_HOST";
         public static final String PROXY_PORT = "PROXY_PORT";
         public static final String PROXY_PROTOCOL = "PROXY_PROTOCOL";
         public static final String IS_SYNC_ENABLED = "IS_SYNC_ENABLED";
         public static final String INSTALLATION_KEY = "INSTALLATION_KEY";
     }
	 
	 /**
	  * IS_SCHEDULER_NODE uses the same column string as ADSCLUSTERNODEDETAILS.IS_SCHEDULER_NODE,
	  * so the two constants are interchangeable in SQL text.
	  */
	 public static final class ADSCLUSTERSCHEDULERCONFIG {

         public static final String TABLE = "ADSClusterSchedulerConfig";

         public static final String PRIORITY = "PRIORITY";
         public static final String IS_SERVING = "IS_SERVING";
         public static final String IS_SCHEDULER_NODE = "IS_SCHEDULER_NODE";
         public static final String IS_SCHEDULER_FAILOVER_NODE = "IS_SCHEDULER_FAILOVER_NODE";
     }
	 
	 public static final class ADSCLUSTERSTICKYSESSIONDETAILS {

         public static final String TABLE = "ADSClusterStickySessionDetails";

         public static final String CLUSTER_SESSION_ID = "CLUSTER_SESSION_ID";
         public static final String HOST_NAME = "HOST_NAME";
         public static final String PORT = "PORT";
     }
	 
	 /**
	  * The watch rule is held as a directory plus either explicit FILE_NAMES or a
	  * FILE_NAME_PATTERN, with SUB_FOLDER_DEPTH and COPY_FILES_ON_CHANGE stored beside them.
	  */
	 public static final class ADSCLUSTERFILESTOWATCH {

         public static final String TABLE = "ADSClusterFilesToWatch";

         public static final String DIRECTORY = "DIRECTORY";
         public static final String FILE_NAMES = "FILE_NAMES";
         public static final String COPY_FILES_ON_CHANGE = "COPY_FILES_ON_CHANGE";

         public static final String SUB_FOLDER_DEPTH = "SUB_FOLDER_DEPTH";
         public static final String FILE_NAME_PATTERN = "FILE_NAME_PATTERN";

     }
	 
	 /**
	  * ID here and FILE_HISTORY_ID in ADSCLUSTERFILEVSNODE are different column strings, so code
	  * linking the two tables must name each one explicitly.
	  */
	 public static final class ADSCLUSTERFILEHISTORY {

         public static final String TABLE = "ADSClusterFileHistory";

         public static final String FILE_PATH = "FILE_PATH";
         public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
         public static final String ID = "ID";
         public static final String LAST_MODIFIED_NODE = "LAST_MODIFIED_NODE";
     }
	 
	 public static final class ADSCLUSTERFILEVSNODE {

         public static final String TABLE = "ADSClusterFileVsNode";

         public static final String FILE_HISTORY_ID = "FILE_HISTORY_ID";
     }
	 
	 public static final class ADSCLUSTERIPRANGEVSNODE {

         /**
          * The table string does not follow the nested class name, so queries must use this
          * constant rather than derive the table name from the class.
          */
         public static final String TABLE = "ADSClusterRIPRangeVsNode";

         public static final String ID = "ID";
         public static final String FROM_IP = "FROM_IP";
         public static final String TO_IP = "TO_IP";
         public static final String NODE_ID = "NODE_ID";
     }
	 

}
