/*
 * Holds one mutable product home directory and a set of fixed strings: relative file paths, table
 * names, a servlet path, database type names, configuration-file lines, role names, action names,
 * message keys and product names. The relative paths are joined with File.separator, so they use
 * the host platform's separator, and getFilePath resolves any of them against the product home by
 * plain string joining. The home is the only shared state. Call setProductHome before getFilePath,
 * because every path computed earlier keeps the old home.
 */
package com.calvodex.ads.fw.ha;

import java.io.File;

public class HAConstants {
	
	/**
	 * The default ".." is relative, so until setProductHome runs, getFilePath returns paths that
	 * resolve against the parent of the JVM's working directory.
	 */
	private static String productHome = "..";
	
	/**
	 * Replaces the home for all later getFilePath calls in the JVM, with no checks. A null home
	 * makes getFilePath start its result with the text "null", because string concatenation turns
	 * null into that word.
	 */
	public static void setProductHome(String home)
	{
		productHome = home;
	}
	
	/**
	 * Joins the home and the name with one separator and does not normalize the result. With home
	 * "/opt/app" on a Unix-like system and HA_FOS passed in, it returns "/opt/app/conf/fos.conf".
	 * With the default home it returns "../conf/fos.conf". A home that already ends in a separator
	 * gives a doubled separator, and an empty name gives the home followed by a trailing
	 * separator.
	 */
	public static String getFilePath(String fileName)
	{
		return (productHome + File.separator + fileName);
	}
		
	/**
	 * These relative paths are built once, when the class loads, so the separator is fixed for the
	 * life of the JVM.
	 */
	public static final String HA_FOS = "conf" + File.separator + "fos.conf";
	public static final String HA_MSSP = "conf" + File.separator + "Persistence" + File.separator + "module-startstop-processors.xml";
	public static final String HA_WRAPPER = "conf" + File.separator + "wrapper.conf";
	public static final String HA_DB_PARAMS	= "conf" + File.separator + "database_params.conf";
	/**
	 * Uses the same file name as HA_MSSP but sits under tools/fos/conf, not conf/Persistence, so
	 * the two can be told apart only by directory.
	 */
	public static final String HA_MSSP_BACKUP = "tools" + File.separator + "fos" + File.separator + "conf" + File.separator + "module-startstop-processors.xml";
	public static final String HA_PERSIST_CONF = "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
	public static final String HA_PERSIST_CUSTOMER_CONF = "conf" + File.separator + "customer-config.xml";
	public static final String HA_PERSIST_PRODUCT_CONF = "conf" + File.separator + "product-config.xml";
	/**
	 * Both PostgreSQL files sit under pgsql/data below the product home.
	 */
	public static final String HA_POSTGRES_HBA = "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf";
	public static final String HA_POSTGRES_CONF	= "pgsql" + File.separator + "data" + File.separator + "postgresql.conf";
	/**
	 * The .exe and .rll names are Windows binaries, but the paths are still joined with
	 * File.separator.
	 */
	public static final String HA_RUN_AS_ADMIN = "bin" + File.separator + "RunAsAdmin.exe";
	public static final String HA_BCP_EXE = "bin" + File.separator + "bcp.exe";
	public static final String HA_BCP_RLL = "bin" + File.separator + "bcp.rll";
	public static final String HA_PRODUCT_CONF = "conf" + File.separator + "product.conf";
	
	/**
	 * Database table names, kept as plain identifiers with no schema prefix.
	 */
	public static final String HA_CONFIG_TABLE = "ADSHAConfiguration";
	public static final String HA_REPL_TABLE = "ADSHAFileReplication";
	public static final String HA_FOS_TABLE = "FOSNodeDetails";
	public static final String HA_SERVER_STATUS_TABLE = "ServerStatus";
	/**
	 * A context-relative servlet path with a leading slash and no host or port, so a caller must
	 * prefix the scheme, host and port.
	 */
	public static final String HA_CLUSTER_API = "/servlet/ADSHACluster";
	
	/**
	 * The two database type names differ in case ("mssql" is all lowercase, "Postgres" is
	 * capitalized), and String.equals is case-sensitive, so any comparison must use this exact
	 * spelling.
	 */
	public static final String HA_DB_MSSQL = "mssql";
	public static final String HA_DB_POSTGRES = "Postgres";
	/**
	 * These two XML elements are identical except for the true/false value of StartDBServer, so
	 * either one can be matched exactly or swapped for the other as a whole line.
	 */
	public static final String HA_DB_START = "<configuration name=\"StartDBServer\" value=\"true\"/>";
	public static final String HA_DB_STOP = "<configuration name=\"StartDBServer\" value=\"false\"/>";
	/**
	 * The first string is the commented-out default line as written in postgresql.conf, where '#'
	 * starts a comment. The second is the active form that listens on all addresses, and the third
	 * is the bare setting name for matching lines in any form.
	 */
	public static final String HA_POSTGRES_LISTEN = "#listen_addresses = 'localhost'";
	public static final String HA_POSTGRES_LISTEN_ALL = "listen_addresses = '*'";
	public static final String HA_POSTGRES_LISTEN_ADDR = "listen_addresses";
	public static final String HA_POSTGRES_TRUST_ALL = "host     all             all             0.0.0.0/0               trust  ";
	
	/**
	 * Node role names, in uppercase.
	 */
	public static final String HA_MASTER = "MASTER";
	public static final String HA_SLAVE = "SLAVE";
	
	/**
	 * Each of these two key constants holds its own name as its value.
	 */
	public static final String HA_DB_CHANGE_OWNER = "HA_DB_CHANGE_OWNER";
	public static final String HA_RESTART_HANDSHAKE_KEY = "HA_RESTART_HANDSHAKE_KEY";
	
	/**
	 * Short action names, declared next to the cluster servlet path above. Their values are
	 * mixed-case camel identifiers, so a case-sensitive match needs the exact spelling.
	 */
	public static final String HA_CLUSTER_EXISTS = "exists";
	public static final String HA_CLUSTER_IP_RANGE = "ipRange";
	public static final String HA_CLUSTER_CREATE = "createCluster";
	public static final String HA_CLUSTER_DELETE = "deleteCluster";
	public static final String HA_CLUSTER_SAME_HOST = "samehost";
	public static final String HA_CLUSTER_AUTHENTICATE = "authenticate";
	public static final String HA_CLUSTER_SERVICE_INSTALL = "installService";
	public static final String HA_CLUSTER_SERVICE_UPDATE = "updateServiceCredentials";
	public static final String HA_CLUSTER_NOTIFY = "notify";
	public static final String HA_CLUSTER_UPDATE = "update";
	public static final String HA_CLUSTER_REMOVE = "remove";
	public static final String HA_CLUSTER_RESTART = "restart";
	public static final String HA_GET_HANDSHAKE_KEY = "getHandshakeKey";
	public static final String HA_SET_HANDSHAKE_KEY = "setHandshakeKey";
	public static final String HA_CLUSTER_DOMAIN_DETAILS = "getDomain";
	public static final String HA_CLUSTER_MSSQL_NATIVE_CLIENT = "nativeClient";
	public static final String HA_PARENT_NOTIFY = "notifyParentProduct";
	public static final String HA_FOS_NODE_STATUS = "getFOSNodeDetails";
	public static final String HA_SLAVE_DB_CONNECTION = "checkDBConnection";
	public static final String HA_GET_WRAPPER_PROP = "getWrapperProperties";
	public static final String HA_BINDADDRESS_CONFIG_STATUS = "isBindAddressConfigured";
	public static final String HA_GET_DB_PROPS = "getDBProps";
	
	/**
	 * Message resource keys. Every key in this block starts with the prefix
	 * "ads_admin_product_settings_ha_", and the MASTER/SLAVE variants differ only by the role word
	 * inside the key.
	 */
	public static final String HA_EXCEPTION = "ads_admin_product_settings_ha_exception";
	public static final String HA_CLUSTER_EXCEPTION = "ads_admin_product_settings_ha_cluster_exception";
	public static final String HA_NOT_SUPPORTED_BY_MASTER = "ads_admin_product_settings_ha_not_supported_master";
	public static final String HA_NOT_SUPPORTED_BY_SLAVE = "ads_admin_product_settings_ha_not_supported_slave";
	public static final String HA_SERVICE_NOT_INSTALLED = "ads_admin_product_settings_ha_service_not_installed";
	public static final String HA_MASTER_SERVICE_NOT_INSTALLED = "ads_admin_product_settings_ha_master_service_not_installed";
	public static final String HA_SLAVE_SERVICE_NOT_INSTALLED = "ads_admin_product_settings_ha_slave_service_not_installed";
	public static final String HA_NOT_RUNNING_AS_SERVICE = "ads_admin_product_settings_ha_not_running_as_service";
	public static final String HA_MASTER_NOT_RUNNING_AS_SERVICE = "ads_admin_product_settings_ha_master_not_running_as_service";
	public static final String HA_SLAVE_NOT_RUNNING_AS_SERVICE = "ads_admin_product_settings_ha_slave_not_running_as_service";
	public static final String HA_SERVICE_NOT_PRIVILEGED = "ads_admin_product_settings_ha_service_not_privileged";
	public static final String HA_MASTER_SERVICE_NOT_PRIVILEGED = "ads_admin_product_settings_ha_master_service_not_privileged";
	public static final String HA_SLAVE_SERVICE_NOT_PRIVILEGED = "ads_admin_product_settings_ha_slave_service_not_privileged";
	public static final String HA_ENABLED = "ads_admin_product_settings_ha_enabled";
	public static final String HA_DISABLED = "ads_admin_product_settings_ha_disabled";
	public static final String HA_MASTER_DOWN = "ads_admin_product_settings_ha_master_down";
	public static final String HA_SLAVE_DOWN = "ads_admin_product_settings_ha_slave_down";
	public static final String HA_MASTER_SLAVE_DOWN = "ads_admin_product_settings_ha_master_slave_down";
	public static final String HA_SLAVE_MASTER_SAME = "ads_admin_product_settings_ha_slave_master_same";
	public static final String HA_VIRTUAL_MASTER_SAME = "ads_admin_product_settings_ha_virtual_master_same";
	public static final String HA_VIRTUAL_SLAVE_SAME = "ads_admin_product_settings_ha_virtual_slave_same";
	public static final String HA_SLAVE_PRODUCT_MISMATCH = "ads_admin_product_settings_ha_slave_wrong_product";
	public static final String HA_SLAVE_VERSON_MISMATCH = "ads_admin_product_settings_ha_slave_version_error";
	public static final String HA_SLAVE_ARCHITECTURE_MISMATCH = "ads_admin_product_settings_ha_slave_architecture_error";
	public static final String HA_SLAVE_CREDENTIALS_MISMATCH = "ads_admin_product_settings_ha_slave_invalid_credential";
	public static final String HA_CREDENTIALS_MISMATCH = "ads_admin_product_settings_ha_invalid_credential";
	public static final String HA_BOTH_CREDENTIALS_MISMATCH = "ads_admin_product_settings_ha_both_invalid_credential";
	public static final String HA_SLAVE_MSSQL_NATIVE_CLIENT_NOT_INSTALLED = "ads_admin_product_settings_ha_slave_mssql_native_client_not_installed";
	public static final String HA_CLUSTER_NOTIFY_FAILED = "ads_admin_product_settings_ha_master_child_notification_failed";
	public static final String HA_SLAVE_DB_CONNECTION_ERROR = "ads_admin_product_settings_ha_slave_db_connection_error";
	public static final String HA_MASTER_INBUILD_DB_MISMATCH_ERROR = "ads_admin_product_settings_ha_master_inbuilt_db_mismatch_error";
	public static final String HA_MASTER_SLAVE_DOMAIN_ERROR = "ads_admin_product_settings_ha_master_slave_domain_error";
	public static final String HA_MASTER_SLAVE_CONTEXT_ERROR = "ads_admin_product_settings_ha_master_slave_context_error";
	public static final String HA_MASTER_SLAVE_BINDADDRESS_ERROR = "ads_admin_product_settings_ha_master_slave_bindaddress_error";
	public static final String HA_MASTER_BINDADDRESS_ERROR = "ads_admin_product_settings_ha_master_bindaddress_error";
	public static final String HA_SLAVE_BINDADDRESS_ERROR = "ads_admin_product_settings_ha_slave_bindaddress_error";
	public static final String HA_MASTER_CLUSTER_EXISTS = "ads_admin_product_settings_ha_master_cluster_exists";
	public static final String HA_SLAVE_CLUSTER_EXISTS = "ads_admin_product_settings_ha_slave_cluster_exists";
	public static final String HA_PIP_USED = "ads_admin_product_settings_ha_pip_already_used";
	public static final String HA_PIP_RANGE_ERROR = "ads_admin_product_settings_ha_pip_range_error";
	public static final String HA_PIP_SAME_AS_MASTER = "ads_admin_product_settings_ha_pip_same_as_master";
	public static final String HA_PIP_SAME_AS_SLAVE = "ads_admin_product_settings_ha_pip_same_as_slave";
	public static final String HA_SETTINGS_DISABLED = "ads_admin_product_settings_ha_settings_disabled";
	public static final String HA_SETTINGS_NOT_DISABLED = "ads_admin_product_settings_ha_settings_not_disabled";
	public static final String HA_SETTINGS_ALREADY_DISABLED = "ads_admin_product_settings_ha_settings_already_disabled";
	public static final String HA_SETTINGS_CONFIGURED = "ads_admin_product_settings_ha_settings_configured";
	public static final String HA_SETTINGS_NOT_CONFIGURED = "ads_admin_product_settings_ha_settings_not_configured";
	public static final String HA_SETTINGS_ALREADY_CONFIGURED = "ads_admin_product_settings_ha_settings_already_configured";
	public static final String HA_AUTHENTICATION_ERROR = "ads_admin_product_settings_ha_config_auth_error";
	/**
	 * Full product display names, held as literal strings.
	 */
	public static final String HA_ADMANAGER_PLUS = "CalvoDex ADManager Plus";
	public static final String HA_OFFICE365_PLUS = "CalvoDex Office365 Manager Plus";
	
}
