/*
 * Shared string constants for the database change code. They cover default database names per
 * product, the two database type names that backupDB compares against the configured DBName, and
 * resource-bundle keys for the alerts and messages shown during database configuration and
 * migration. Keys under ads.admin.dbmigration and ads.system.changedb are looked up in the
 * localized bundles.
 */
package com.calvodex.ads.fw.db.changedb;

public class ChangeDBConstants {

	/**
	 * Default database names for each product, one constant per product.
	 */
	public static final String AD360_DEFAULT_DBNAME = "ads";
	public static final String ADMP_DEFAULT_DBNAME = "adsm";
	public static final String ADAP_DEFAULT_DBNAME = "adap";
	public static final String ADSSP_DEFAULT_DBNAME = "adssp";
	public static final String ERP_DEFAULT_DBNAME = "erp";
	public static final String OMP_DEFAULT_DBNAME = "o365";
	public static final String RMP_DEFAULT_DBNAME = "rmp";
	/**
	 * Database type identifiers; backupDB matches them case-insensitively against the DBName
	 * configuration value.
	 */
	public static final String DBNAME_POSTGRES = "postgres";
	public static final String DBNAME_MSSQL = "mssql";
	/**
	 * Message keys for the migration UI, covering connection errors, BCP and native client alerts,
	 * duplicate or invalid databases, restart prompts, and failures of backup, sync and update
	 * steps.
	 */
	public static final String DBMIGRATION_SQL_PORT_EXCEPTION_CAUSES = "ads.admin.dbmigration.sql_port_exception_causes";
	public static final String DBMIGRATION_SQL_HOST_EXCEPTION = "ads.admin.dbmigration.sql_host_exception";
	public static final String DBMIGRATION_SQL_TIMEOUT_EXCEPTION = "ads.admin.dbmigration.sql_timeout_exception";
	public static final String DBMIGRATION_BCP_ALERT = "ads.admin.dbmigration.bcp_alert";
	public static final String DBMIGRATION_SQL_NATIVE_CLIENT_ALERT = "ads.admin.dbmigration.sql_alert";
	public static final String DBMIGRATION_DB_CONNECTION_SUCCESS = "ads.admin.dbmigration.db_connection_success";
	public static final String DBMIGRATION_MIGRATION_RESTRICTION = "ads.admin.dbmigration.migration_restriction";
	public static final String DBMIGRATION_DUPLICATE_DB = "ads.admin.dbmigration.alert_db_duplicate";
	public static final String DBMIGRATION_DB_EXISTS = "ads.admin.dbmigration.alert_db_exist";
	public static final String DBMIGRATION_INVALID_DB = "ads.admin.dbmigration.alert_db_invalid";
	public static final String DBMIGRATION_CONFIG_SUCCESS = "ads.admin.dbmigration.alert_config_success";
	public static final String DBMIGRATION_RESTART_ALERT = "ads.admin.dbmigration.restart_message";
	public static final String DBMIGRATION_MIGRATION_MESSAGE = "ads.admin.dbmigration.migrate_message";
	public static final String DBMIGRATION_RESTART_WAIT_MESSAGE = "ads.admin.dbmigration.restart_wait_message";
	public static final String DBMIGRATION_DB_POSTGRES = "ads.admin.dbmigration.db_postgres";
	public static final String DBMIGRATION_DB_MSSQL = "ads.admin.dbmigration.db_mssql";
	/**
	 * Keys under the system changedb prefix, for HA restriction and a migration that is already
	 * running.
	 */
	public static final String DBMIGRATION_HA_RESTRICTION = "ads.system.changedb.alert_ha_enabled";
	public static final String DBMIGRATION_RUNNING_EXCEPTION = "ads.system.changedb.alert_migration_inprogress";
	public static final String DBMIGRATION_BACKUP_EXCEPTION = "ads.admin.dbmigration.backup_process";
	public static final String DBMIGRATION_DBSYNC_EXCEPTION = "ads.admin.dbmigration.db_sync_process";
	public static final String DBMIGRATION_ROBOUPDATE_EXCEPTION = "ads.admin.dbmigration.robo_update_process";
	public static final String DBMIGRATION_VERSION_EXCEPTION = "ads.admin.dbmigration.psql_version_exception";
	public static final String DBMIGRATION_DBNAME_EXCEPTION = "ads.admin.dbmigration.dbname_exception";
	public static final String DBMIGRATION_INVALID_BCPFILES = "ads.admin.dbmigration.invalid_bcpfile_exception";
	/**
	 * Keys for JDBC connection failures, by database type and by cause: access, port range, host,
	 * HBA, user, authentication, permission and maximum connections.
	 */
	public static final String DB_JDBC_MSSQL_EXCEPTION ="ads.system.changedb.jdbc_mssql_exception";
	public static final String DB_JDBC_PGSQL_EXCEPTION ="ads.system.changedb.jdbc_pgsql_exception";
	public static final String DB_JDBC_ACCESS_EXCEPTION ="ads.system.changedb.jdbc_access_exception";
	public static final String DB_JDBC_PORTRANGE_EXCEPTION ="ads.system.changedb.jdbc_portrange_exception";
	public static final String DB_JDBC_HOST_EXCEPTION ="ads.system.changedb.jdbc_host_exception";
	public static final String DB_JDBC_HBA_EXCEPTION ="ads.system.changedb.jdbc_hba_exception";
	public static final String DB_JDBC_USER_EXCEPTION ="ads.system.changedb.jdbc_user_exception";
	public static final String DB_JDBC_AUTHENTICATION_EXCEPTION ="ads.system.changedb.jdbc_authentication_exception";				
	public static final String DB_JDBC_PORT_EXCEPTION ="ads.system.changedb.port_alert";				
	public static final String DB_JDBC_PERMISSION_EXCEPTION ="ads.system.changedb.jdbc_permission_exception";
	public static final String DB_JDBC_MAXCON_EXCEPTION ="ads.system.changedb.jdbc_maxcon_exception";

}
