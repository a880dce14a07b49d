/*
 * Resolves the XNode home folder once, when the class is first loaded, and derives every other
 * path from it. The static block calls initialize, which picks the home, fills in the path
 * settings in dependency order, then reads the store and connector values from the conf file or
 * falls back to defaults. The settings are shared static state that the rest of the process reads
 * through value().
 */
package com.calvodex.adap.dataengine.xnode.bootstrap;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.adap.dataengine.commons.utils.Setting;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Paths and connector settings of the XNode process. Everything hangs off the XNode home
 * (<product home>/apps/dataengine-xnode, the folder the controller uses as DE_E_LOCAL_HOME_DIR);
 * the connector and store values are read once from conf/xnode.conf, and a key missing there keeps
 * its default. The connector username and password have no default: until they are configured
 * every login is refused.
 */
public final class Environment {

	/**
	 * The ".." default is used only when no home property is set, and it is made absolute against
	 * the working folder in initialize.
	 */
	public static final Setting<Path> XNODE_HOME_DIR = Setting.pathSetting("xnode.home_dir", Paths.get(".."));
	/**
	 * Path settings declared with a null default are filled in by initialize before the class
	 * finishes loading.
	 */
	public static final Setting<Path> XNODE_CONF_DIR = Setting.pathSetting("xnode.conf_dir", null);
	public static final Setting<Path> XNODE_CONF_FILE = Setting.pathSetting("xnode.conf_file", null);

	public static final Setting<Path> XNODE_DATA_MAIN_DIR = Setting.pathSetting("xnode.data.main_dir", null);
	public static final Setting<Path> XNODE_DATA_ARCHIVE_DIR = Setting.pathSetting("xnode.data.archive_dir", null);

	public static final Setting<Path> XNODE_DR_DIR = Setting.pathSetting("xnode.dr_dir", null);
	public static final Setting<Path> XNODE_DR_SCHEMA_DIR = Setting.pathSetting("xnode.dr_schema_dir", null);
	public static final Setting<Path> XNODE_DR_CONF_FILE = Setting.pathSetting("xnode.dr_conf_file", null);
	public static final Setting<Path> XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE = Setting.pathSetting("xnode.dr_archive_locations_conf_file", null);

	public static final Setting<Path> XNODE_SCHEDULER_CONF_DIR = Setting.pathSetting("xnode.scheduler_conf_dir", null);

	public static final Setting<Path> XNODE_DB_DIR = Setting.pathSetting("xnode.db_dir", null);
	public static final Setting<String> XNODE_DB_STORE_DBNAME = Setting.stringSetting("xnode.db.store.dbname", "store");
	public static final Setting<String> XNODE_DB_STORE_DBADAPTER = Setting.stringSetting("xnode.db.store.dbadapter", "hsqldb");

	public static final Setting<Integer> XNODE_CONNECTOR_PORT = Setting.intSetting("xnode.connector.port", 33335);
	public static final Setting<String> XNODE_CONNECTOR_USERNAME = Setting.stringSetting("xnode.connector.username", null);
	public static final Setting<String> XNODE_CONNECTOR_PASSWORD = Setting.stringSetting("xnode.connector.password", null);
	public static final Setting<Boolean> XNODE_CONNECTOR_TCP_BLOCKING_SERVER = Setting.boolSetting("xnode.connector.tcp.blocking_server", false);
	public static final Setting<Boolean> XNODE_CONNECTOR_TCP_REUSE_ADDRESS = Setting.boolSetting("xnode.connector.tcp.reuse_address", true);
	/**
	 * The default is twice the processor count, so four cores give eight workers.
	 */
	public static final Setting<Integer> XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT = Setting.intSetting("xnode.connector.tcp.netty.worker_count", Runtime.getRuntime().availableProcessors() * 2);
	public static final Setting<Integer> XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB = Setting.intSetting("xnode.connector.tcp.json_decode_size_mb", 100);

	/**
	 * Declared above the static block so that the logger already exists when initialize writes to
	 * it.
	 */
	private static final Logger LOGGER = LogManager.getLogger("XNode");

	static {
		// Any failure here is rethrown as ExceptionInInitializerError, so the class fails to load
		// and later uses of it fail too.
		try {
			initialize();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Only static members are used, so no instances are created.
	 */
	private Environment() {
	}

	/**
	 * The home comes from xnode.home; failing that from product.home or server.home plus
	 * apps/dataengine-xnode; failing both, the parent of the working folder (the launcher runs in
	 * bin).
	 */
	private static void initialize() throws Exception {
		String xnodeHome = System.getProperty("xnode.home");
		if (xnodeHome == null) {
			// product.home takes precedence, and server.home is read only when product.home is
			// unset.
			String productHome = System.getProperty("product.home", System.getProperty("server.home"));
			if (productHome != null) {
				// A product home of C:\prod gives C:\prod\apps\dataengine-xnode.
				xnodeHome = Paths.get(productHome).resolve("apps").resolve("dataengine-xnode").toString();
			}
		}
		// The home is set twice: first the raw or default path, then the absolute normalized form,
		// so the default ".." with a working folder of C:\prod\apps\dataengine-xnode\bin becomes
		// C:\prod\apps\dataengine-xnode.
		XNODE_HOME_DIR.set(xnodeHome == null ? XNODE_HOME_DIR.getDefaultValue() : Paths.get(xnodeHome));
		Path home = XNODE_HOME_DIR.value().toAbsolutePath().normalize();
		XNODE_HOME_DIR.set(home);

		// The conf folder has to be set before the lines that resolve the conf file, the data
		// repository folder and the scheduler folder from its value.
		XNODE_CONF_DIR.set(home.resolve("conf"));
		XNODE_CONF_FILE.set(XNODE_CONF_DIR.value().resolve("xnode.conf"));
		XNODE_DATA_MAIN_DIR.set(home.resolve("data").resolve("main"));
		XNODE_DATA_ARCHIVE_DIR.set(home.resolve("data").resolve("archive"));
		// The data repository folder lives under conf, and its schema folder and both conf files
		// are resolved from this value.
		XNODE_DR_DIR.set(XNODE_CONF_DIR.value().resolve("datarepository"));
		XNODE_DR_SCHEMA_DIR.set(XNODE_DR_DIR.value().resolve("schema"));
		XNODE_DR_CONF_FILE.set(XNODE_DR_DIR.value().resolve("datarepositories.conf"));
		XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE.set(XNODE_DR_DIR.value().resolve("archive-locations.conf"));
		XNODE_SCHEDULER_CONF_DIR.set(XNODE_CONF_DIR.value().resolve("scheduler"));
		XNODE_DB_DIR.set(home.resolve("db"));

		File confFile = XNODE_CONF_FILE.value().toFile();
		// Without the conf file, every connector and store value except the credentials is reset
		// to its default in the else branch.
		if (confFile.exists()) {
			PropertiesFileUtil.PropertiesFileHandle conf = PropertiesFileUtil.getPropertiesFileHandle(confFile.getAbsolutePath(), false);
			setString(conf, XNODE_DB_STORE_DBNAME);
			setString(conf, XNODE_DB_STORE_DBADAPTER);
			setString(conf, XNODE_CONNECTOR_USERNAME);
			setString(conf, XNODE_CONNECTOR_PASSWORD);
			// Non-string values are read with the setting's default as fallback, the same way
			// setString handles string values.
			XNODE_CONNECTOR_PORT.set(conf.getInt(XNODE_CONNECTOR_PORT.getKey(), XNODE_CONNECTOR_PORT.getDefaultValue()));
			XNODE_CONNECTOR_TCP_BLOCKING_SERVER.set(conf.getBoolean(XNODE_CONNECTOR_TCP_BLOCKING_SERVER.getKey(), XNODE_CONNECTOR_TCP_BLOCKING_SERVER.getDefaultValue()));
			XNODE_CONNECTOR_TCP_REUSE_ADDRESS.set(conf.getBoolean(XNODE_CONNECTOR_TCP_REUSE_ADDRESS.getKey(), XNODE_CONNECTOR_TCP_REUSE_ADDRESS.getDefaultValue()));
			XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT.set(conf.getInt(XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT.getKey(), XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT.getDefaultValue()));
			XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB.set(conf.getInt(XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB.getKey(), XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB.getDefaultValue()));
		} else {
			LOGGER.warn("XNode conf file " + confFile + " not found, using the default settings!");
			// The username and password are not set in this branch.
			XNODE_DB_STORE_DBNAME.set(XNODE_DB_STORE_DBNAME.getDefaultValue());
			XNODE_DB_STORE_DBADAPTER.set(XNODE_DB_STORE_DBADAPTER.getDefaultValue());
			XNODE_CONNECTOR_PORT.set(XNODE_CONNECTOR_PORT.getDefaultValue());
			XNODE_CONNECTOR_TCP_BLOCKING_SERVER.set(XNODE_CONNECTOR_TCP_BLOCKING_SERVER.getDefaultValue());
			XNODE_CONNECTOR_TCP_REUSE_ADDRESS.set(XNODE_CONNECTOR_TCP_REUSE_ADDRESS.getDefaultValue());
			XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT.set(XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT.getDefaultValue());
			XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB.set(XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB.getDefaultValue());
		}
		// The logged values are the ones resolved above, whether they came from the file or from
		// the defaults.
		LOGGER.info("XNode home : " + home + ", connector port : " + XNODE_CONNECTOR_PORT.value() + ", store : " + XNODE_DB_STORE_DBADAPTER.value());
	}

	/**
	 * Reads the setting's key from the conf file and stores the result, falling back to the
	 * setting's default.
	 */
	private static void setString(PropertiesFileUtil.PropertiesFileHandle conf, Setting<String> setting) {
		setting.set(conf.getString(setting.getKey(), setting.getDefaultValue()));
	}
}
