/*
 * Holds the shared constants of the high-availability code: file paths relative to a settable
 * product home, table names, the cluster servlet path, fixed lines of database configuration text,
 * role names, the MTCALL operation names that HAClusterServlet dispatches on, and message keys.
 * The only changeable state is the static product home, which getFilePath joins with a relative
 * path, so setProductHome has to run before any path is resolved against anything other than the
 * default.
 */
package com.calvodex.ads.fw.ha;

import java.io.File;

public class HAConstants {
    //Files
    private static String productHome = "..";
    /**
     * Stores the value as given with no check; a trailing separator in home gives a doubled
     * separator in getFilePath, and a null home makes every path start with the text null.
     */
    public static void setProductHome(String home) {
        productHome = home;
    }
    
    /**
     * Joins with the platform separator, so with the default home and HA_FOS the result is
     * ../conf/fos.conf on Unix and ..\conf\fos.conf on Windows.
     */
    public static String getFilePath(String fileName){
        return productHome + File.separator + fileName;
    }
    
    /**
     * These paths are relative and built with File.separator when the class loads, so they match
     * the running platform and point at the product home only once passed through getFilePath.
     */
    public static final String HA_FOS=("conf"+File.separator+"fos.conf"); //NO I18N
    public static final String HA_MSSP=("conf"+File.separator+"Persistence"+File.separator+"module-startstop-processors.xml"); //NO I18N
    public static final String HA_WRAPPER=("conf"+File.separator+"wrapper.conf");   //NO I18N
    public static final String HA_DB_PARAMS=("conf"+File.separator+"database_params.conf"); //NO I18N
    /**
     * Same file name as HA_MSSP, but under tools, fos, conf instead of conf, Persistence.
     */
    public static final String HA_MSSP_BACKUP=("tools"+File.separator+"fos"+File.separator+"conf"+File.separator+"module-startstop-processors.xml"); //NO I18N
    public static final String HA_PERSIST_CONF = ("conf"+File.separator+"Persistence"+File.separator+"persistence-configurations.xml"); //NO I18N
    /**
     * PostgreSQL's own files inside its data directory: pg_hba.conf holds client authentication
     * entries and postgresql.conf the server settings.
     */
    public static final String HA_POSTGRES_HBA = ("pgsql"+File.separator+"data"+File.separator+"pg_hba.conf"); //No I18N
    public static final String HA_POSTGRES_CONF = ("pgsql"+File.separator+"data"+File.separator+"postgresql.conf"); //No I18N
    /**
     * These executables keep a fixed .exe suffix whatever the platform.
     */
    public static final String HA_RUN_AS_ADMIN = ("bin"+File.separator+"RunAsAdmin.exe"); //No I18N
    
    /**
     * HAClusterServlet writes files named bcp.exe and bcp.rll into bin when it handles the
     * nativeClient call, which matches these two paths.
     */
    public static final String HA_BCP_EXE = ("bin"+File.separator+"bcp.exe"); //No I18N
    public static final String HA_BCP_RLL = ("bin"+File.separator+"bcp.rll"); //No I18N
     
    public static final String HA_PRODUCT_CONF = ("conf"+File.separator+"product.conf"); //No I18N
    
    
    //Database
    public static final String HA_CONFIG_TABLE="ADSHAConfiguration"; //NO I18N
    public static final String HA_REPL_TABLE="ADSHAFileReplication"; //NO I18N
    public static final String HA_FOS_TABLE="FOSNodeDetails";  //No I18N
    public static final String HA_SERVER_STATUS_TABLE="ServerStatus"; //No I18N
    /**
     * Appended by HAClusterServlet.notifyParentProduct to the parent product's URL to reach the
     * cluster servlet on that server.
     */
    public static final String HA_CLUSTER_API  = "/servlet/ADSHACluster"; //NO I18N
    
    //string constants
    public static final String HA_DB_MSSQL="mssql"; //NO I18N
    /**
     * Compared with equalsIgnoreCase against COMMON_DB_NAME in HAClusterServlet.restartServer, so
     * postgres or POSTGRES match as well.
     */
    public static final String HA_DB_POSTGRES="Postgres"; //NO I18N
    /**
     * Whole XML elements as literal text; the pair differ only in the value attribute, true or
     * false.
     */
    public static final String HA_DB_START="<configuration name=\"StartDBServer\" value=\"true\"/>"; //NO I18N
    public static final String HA_DB_STOP="<configuration name=\"StartDBServer\" value=\"false\"/>"; //NO I18N
    /**
     * The first is the listen_addresses line with a leading # and the value localhost, the second
     * the line without the # and with the value '*'.
     */
    public static final String HA_POSTGRES_LISTEN = ("#listen_addresses = 'localhost'"); //No I18N
    public static final String HA_POSTGRES_LISTEN_ALL = ("listen_addresses = '*'"); //No I18N
    public static final String HA_POSTGRES_TRUST_ALL = ("host     all             all             0.0.0.0/0               trust  "); //No I18N
    
    public static final String HA_MASTER=("MASTER"); //NO I18N
    public static final String HA_SLAVE=("SLAVE"); //NO I18N
    public static final String HA_DB_CHANGE_OWNER=("HA_DB_CHANGE_OWNER"); //NO I18N
    
    //MTCALL operations
    public static final String HA_CLUSTER_EXISTS="exists"; //NO I18N
    public static final String HA_CLUSTER_IP_RANGE="ipRange";   //NO I18N
    public static final String HA_CLUSTER_CREATE="createCluster";  //NO I18N
    public static final String HA_CLUSTER_DELETE="deleteCluster";  //NO I18N
    public static final String HA_CLUSTER_SAME_HOST="samehost";  //NO I18N
    public static final String HA_CLUSTER_AUTHENTICATE="authenticate";  //NO I18N
    public static final String HA_CLUSTER_SERVICE_INSTALL="installService";  //NO I18N
    public static final String HA_CLUSTER_NOTIFY="notify";
    public static final String HA_CLUSTER_UPDATE="update";
    public static final String HA_CLUSTER_REMOVE="remove";
    public static final String HA_CLUSTER_RESTART="restart";
    public static final String HA_CLUSTER_DOMAIN_DETAILS="getDomain";
    public static final String HA_CLUSTER_MSSQL_NATIVE_CLIENT="nativeClient";
    public static final String HA_PARENT_NOTIFY="notifyParentProduct";//NO I18N
    public static final String HA_FOS_NODE_STATUS="getFOSNodeDetails";//NO I18N
    //Message keys
    public static final String HA_EXCEPTION="ads_admin_product_settings_ha_exception"; //NO I18N
    public static final String HA_CLUSTER_EXCEPTION="ads_admin_product_settings_ha_cluster_exception"; //NO I18N
    
    public static final String HA_NOT_SUPPORTED_BY_MASTER="ads_admin_product_settings_ha_not_supported_master"; //NO I18N
    public static final String HA_NOT_SUPPORTED_BY_SLAVE="ads_admin_product_settings_ha_not_supported_slave"; //NO I18N
    
    public static final String HA_SERVICE_NOT_INSTALLED="ads_admin_product_settings_ha_service_not_installed"; //NO I18N
    public static final String HA_MASTER_SERVICE_NOT_INSTALLED="ads_admin_product_settings_ha_master_service_not_installed"; //NO I18N
    public static final String HA_SLAVE_SERVICE_NOT_INSTALLED="ads_admin_product_settings_ha_slave_service_not_installed"; //NO I18N
    public static final String HA_MASTER_NOT_RUNNING_AS_SERVICE="ads_admin_product_settings_ha_master_not_running_as_service"; //NO I18N
    public static final String HA_SLAVE_NOT_RUNNING_AS_SERVICE="ads_admin_product_settings_ha_slave_not_running_as_service"; //NO I18N
    
    public static final String HA_ENABLED="ads_admin_product_settings_ha_enabled"; //NO I18N
    /**
     * Besides serving as a message key, this value is compared with the MESSAGE passed to
     * notifyChildProducts, which uses the master server name as host only when the two are equal.
     */
    public static final String HA_DISABLED="ads_admin_product_settings_ha_disabled"; //NO I18N
    public static final String HA_MASTER_DOWN="ads_admin_product_settings_ha_master_down"; //NO I18N
    public static final String HA_SLAVE_DOWN="ads_admin_product_settings_ha_slave_down"; //NO I18N
    
    public static final String HA_SLAVE_MASTER_SAME="ads_admin_product_settings_ha_slave_master_same"; //NO I18N
    public static final String HA_SLAVE_PRODUCT_MISMATCH="ads_admin_product_settings_ha_slave_wrong_product"; //NO I18N
    public static final String HA_SLAVE_VERSON_MISMATCH="ads_admin_product_settings_ha_slave_version_error"; //NO I18N
    public static final String HA_SLAVE_ARCHITECTURE_MISMATCH="ads_admin_product_settings_ha_slave_architecture_error"; //NO I18N
    public static final String HA_SLAVE_CREDENTIALS_MISMATCH="ads_admin_product_settings_ha_slave_invalid_credential"; //NO I18N
    public static final String HA_SLAVE_MSSQL_NATIVE_CLIENT_NOT_INSTALLED="ads_admin_product_settings_ha_slave_mssql_native_client_not_installed"; //NO I18N

    public static final String HA_CLUSTER_NOTIFY_FAILED="ads_admin_product_settings_ha_master_child_notification_failed"; //NO I18N
    public static final String HA_MASTER_SLAVE_DOMAIN_ERROR="ads_admin_product_settings_ha_master_slave_domain_error"; //NO I18N
    
    public static final String HA_MASTER_CLUSTER_EXISTS="ads_admin_product_settings_ha_master_cluster_exists"; //NO I18N
    public static final String HA_SLAVE_CLUSTER_EXISTS="ads_admin_product_settings_ha_slave_cluster_exists"; //NO I18N
    
    public static final String HA_PIP_USED="ads_admin_product_settings_ha_pip_already_used"; //NO I18N
    public static final String HA_PIP_RANGE_ERROR="ads_admin_product_settings_ha_pip_range_error"; //NO I18N
    public static final String HA_PIP_SAME_AS_MASTER="ads_admin_product_settings_ha_pip_same_as_master"; //NO I18N
    public static final String HA_PIP_SAME_AS_SLAVE="ads_admin_product_settings_ha_pip_same_as_slave"; //NO I18N
    
    public static final String HA_SETTINGS_DISABLED = "ads_admin_product_settings_ha_settings_disabled"; //NO I18N
    public static final String HA_SETTINGS_NOT_DISABLED = "ads_admin_product_settings_ha_settings_not_disabled"; //NO I18N
    public static final String HA_SETTINGS_ALREADY_DISABLED = "ads_admin_product_settings_ha_settings_already_disabled"; //NO I18N
    public static final String HA_SETTINGS_CONFIGURED = "ads_admin_product_settings_ha_settings_configured"; //NO I18N
    public static final String HA_SETTINGS_NOT_CONFIGURED = "ads_admin_product_settings_ha_settings_not_configured"; //NO I18N
    public static final String HA_SETTINGS_ALREADY_CONFIGURED = "ads_admin_product_settings_ha_settings_already_configured"; //NO I18N
    
}
