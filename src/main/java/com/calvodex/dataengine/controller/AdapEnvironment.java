/*
 * Builds the data engine's directory and file layout from JVM system properties and one properties
 * file, and stores every derived value in the shared static settings declared in
 * DataEngineSettings. initialize runs three steps in a fixed order: it sets bootstrap paths from
 * the home directory, then reads the engine choice from the main conf file, then logs the results.
 * The second step reads the conf-file location and per-engine directories set by the first, and
 * logging reads values from both, so the order cannot change. Any failure propagates as an
 * exception out of initialize.
 */
package com.calvodex.dataengine.controller;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;

import java.io.FileNotFoundException;
import java.nio.file.Paths;
import java.util.logging.Logger;

/**
 * Holds no instance state; every method is static and writes into the interface's Setting
 * constants, so the values it assigns are shared across the process.
 */
public class AdapEnvironment implements DataEngineSettings {

  private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

  /**
   * Must run before any code reads the DE_E_* settings, because only loadFromConfFile assigns
   * them; an exception from either setup step stops the sequence before anything is logged.
   */
  public static void initialize() throws Exception {
    initializeBootstrapSettings();
    loadFromConfFile();
    logSettings();
  }

  private static void initializeBootstrapSettings() throws Exception {
    // product.home takes precedence; server.home is consulted only when product.home is absent,
    // and having neither is fatal.
    String homeDir = System.getProperty("product.home");
    if (homeDir == null) {
      homeDir = System.getProperty("server.home");
    }

    if (homeDir == null) {
      throw new RuntimeException("product.home or server.home property not set!");
    }

    // Every path below derives from this home directory; for example, home /opt/x gives the conf
    // file /opt/x/conf/DataEngine/dataengine.conf.
    DataEngineSettings.DE_CTLR_HOME_DIR.set(Paths.get(homeDir));
    DataEngineSettings.DE_CONF_DIR.set(DataEngineSettings.DE_CTLR_HOME_DIR.value().resolve("conf").resolve("DataEngine"));
    // File names come from their declared defaults, not from any property, so only the directory
    // part follows the home directory.
    DataEngineSettings.DE_CONF_FILE_NAME.set(DataEngineSettings.DE_CONF_FILE_NAME.getDefaultValue());
    DataEngineSettings.DE_CONF_FILE.set(DataEngineSettings.DE_CONF_DIR.value().resolve(DataEngineSettings.DE_CONF_FILE_NAME.value()));

    // Both engines' conf paths are set here regardless of which engine is chosen, because the
    // choice is only known once the conf file is read in the next step.
    DataEngineSettings.DE_ENGINES_DIR.set(DataEngineSettings.DE_CONF_DIR.value().resolve("engines"));
    DataEngineSettings.DE_XNODE_CONF_DIR.set(DataEngineSettings.DE_ENGINES_DIR.value().resolve("xnode"));
    DataEngineSettings.DE_XNODE_CONF_FILE_NAME.set(DataEngineSettings.DE_XNODE_CONF_FILE_NAME.getDefaultValue());
    DataEngineSettings.DE_XNODE_CONF_FILE.set(DataEngineSettings.DE_XNODE_CONF_DIR.value().resolve(DataEngineSettings.DE_XNODE_CONF_FILE_NAME.value()));
    DataEngineSettings.DE_ELASTIC_CONF_DIR.set(DataEngineSettings.DE_ENGINES_DIR.value().resolve("elastic"));
    DataEngineSettings.DE_ELASTIC_CONF_FILE_NAME.set(DataEngineSettings.DE_ELASTIC_CONF_FILE_NAME.getDefaultValue());
    DataEngineSettings.DE_ELASTIC_CONF_FILE.set(DataEngineSettings.DE_ELASTIC_CONF_DIR.value().resolve(DataEngineSettings.DE_ELASTIC_CONF_FILE_NAME.value()));

    // Elastic install paths are always set under apps/dataengine-elastic, even when the chosen
    // engine is xnode.
    DataEngineSettings.ELASTIC_HOME_DIR.set(DataEngineSettings.DE_CTLR_HOME_DIR.value().resolve("apps").resolve("dataengine-elastic"));
    DataEngineSettings.ELASTIC_LIB_DIR.set(DataEngineSettings.ELASTIC_HOME_DIR.value().resolve("lib"));
    DataEngineSettings.ELASTIC_BIN_DIR.set(DataEngineSettings.ELASTIC_HOME_DIR.value().resolve("bin"));
    DataEngineSettings.ELASTIC_SNAPSHOTS_DIR.set(DataEngineSettings.ELASTIC_HOME_DIR.value().resolve("snapshots"));
  }

  private static void loadFromConfFile() throws Exception {
    // Depends on DE_CONF_FILE having been set by initializeBootstrapSettings; a missing file is
    // reported with its full resolved path.
    if (!DataEngineSettings.DE_CONF_FILE.value().toFile().exists()) {
      throw new FileNotFoundException("EXCEPTION : " + DataEngineSettings.DE_CONF_FILE.value() + " file not found!");
    }
    PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(DataEngineSettings.DE_CONF_FILE.value().toAbsolutePath().toString(), false);
    // The null default makes an absent de.engine key fall into the rejection below.
    String engineType = propFileHandler.getString(DataEngineSettings.DE_ENGINE_KEY, null);
    // Accepts only xnode or elastic, in any letter case; for example, "XNode" passes and is stored
    // as written, which is why the later comparisons also ignore case.
    if ((engineType == null) || (!(engineType.equalsIgnoreCase("xnode") || engineType.equalsIgnoreCase("elastic")))) {
      throw new IllegalArgumentException("EXCEPTION : DataEngine engineType " + engineType + " not supported!");
    }
    DataEngineSettings.DE_ENGINE.set(engineType);

    // Each engine-specific setting copies from the xnode branch when the engine is xnode and from
    // the elastic branch otherwise; the check above guarantees that otherwise means elastic.
    DataEngineSettings.DE_E_CONF_DIR.set(DataEngineSettings.DE_ENGINE.value().equalsIgnoreCase("xnode") ? DataEngineSettings.DE_XNODE_CONF_DIR.value() : DataEngineSettings.DE_ELASTIC_CONF_DIR.value());
    DataEngineSettings.DE_E_CONF_FILE_NAME.set(DataEngineSettings.DE_ENGINE.value().equalsIgnoreCase("xnode") ? DataEngineSettings.DE_XNODE_CONF_FILE_NAME.value() : DataEngineSettings.DE_ELASTIC_CONF_FILE_NAME.value() );
    DataEngineSettings.DE_E_CONF_FILE.set(DataEngineSettings.DE_ENGINE.value().equalsIgnoreCase("xnode") ? DataEngineSettings.DE_XNODE_CONF_FILE.value() : DataEngineSettings.DE_ELASTIC_CONF_FILE.value() );
    // Data-repository paths hang off the chosen engine's conf directory; for example, engine
    // elastic gives <home>/conf/DataEngine/engines/elastic/datarepository/schema.
    DataEngineSettings.DE_E_DR_DIR.set(DataEngineSettings.DE_E_CONF_DIR.value().resolve("datarepository"));
    DataEngineSettings.DE_E_DR_SCHEMA_DIR.set(DataEngineSettings.DE_E_DR_DIR.value().resolve("schema"));
    DataEngineSettings.DE_E_DR_BLOCK_INFO_DIR.set(DataEngineSettings.DE_E_DR_DIR.value().resolve("block-info"));
    DataEngineSettings.DE_E_DR_CONF_FILE_NAME.set(DataEngineSettings.DE_E_DR_CONF_FILE_NAME.getDefaultValue());
    DataEngineSettings.DE_E_DR_CONF_FILE.set(DataEngineSettings.DE_E_DR_DIR.value().resolve(DataEngineSettings.DE_E_DR_CONF_FILE_NAME.value()));
    // xnode maps to apps/dataengine-xnode; elastic maps to apps/dataengine-elastic, the same
    // directory as ELASTIC_HOME_DIR.
    DataEngineSettings.DE_E_LOCAL_HOME_DIR.set(DataEngineSettings.DE_CTLR_HOME_DIR.value().resolve("apps").resolve(DataEngineSettings.DE_ENGINE.value().equalsIgnoreCase("xnode") ? "dataengine-xnode" : "dataengine-elastic"));
    DataEngineSettings.DE_E_DATA_MAIN_DIR.set(DataEngineSettings.DE_E_LOCAL_HOME_DIR.value().resolve("data").resolve("main"));
    DataEngineSettings.DE_E_DATA_ARCHIVE_DIR.set(DataEngineSettings.DE_E_LOCAL_HOME_DIR.value().resolve("data").resolve("archive"));
  }

  /**
   * Writes one info line per resolved value, reading settings from both earlier steps, so it must
   * run last.
   */
  private static void logSettings() {
    LOGGER.info(" ---------------------------------------------------------------------- ");
    LOGGER.info(" DataEngine Environment Settings :- ");
    LOGGER.info(" ---------------------------------------------------------------------- ");
    LOGGER.info(" # DE_CTLR_HOME_DIR : " + DataEngineSettings.DE_CTLR_HOME_DIR.value());
    LOGGER.info(" # DE_ENGINE : " + DataEngineSettings.DE_ENGINE.value());
    LOGGER.info(" # DE_CONF_DIR : " + DataEngineSettings.DE_CONF_DIR.value());
    LOGGER.info(" # DE_CONF_FILE : " + DataEngineSettings.DE_CONF_FILE.value());
    LOGGER.info(" # DE_ENGINES_DIR : " + DataEngineSettings.DE_ENGINES_DIR.value());
    LOGGER.info(" # DE_XNODE_CONF_DIR : " + DataEngineSettings.DE_XNODE_CONF_DIR.value());
    LOGGER.info(" # DE_ELASTIC_CONF_DIR : " + DataEngineSettings.DE_ELASTIC_CONF_DIR.value());
    LOGGER.info(" # ELASTIC_HOME : " + DataEngineSettings.ELASTIC_HOME_DIR.value());
    LOGGER.info(" # ELASTIC_LIB : " + DataEngineSettings.ELASTIC_LIB_DIR.value());
    LOGGER.info(" # ELASTIC_BIN : " + DataEngineSettings.ELASTIC_BIN_DIR.value());
    LOGGER.info(" # DE_E_CONF_DIR : " + DataEngineSettings.DE_E_CONF_DIR.value());
    LOGGER.info(" # DE_E_CONF_FILE : " + DataEngineSettings.DE_E_CONF_FILE.value());
    LOGGER.info(" # DE_E_DR_DIR : " + DataEngineSettings.DE_E_DR_DIR.value());
    LOGGER.info(" # DE_E_DR_SCHEMA_DIR : " + DataEngineSettings.DE_E_DR_SCHEMA_DIR.value());
    LOGGER.info(" # DE_E_DR_INDEX_INFO_DIR : " + DataEngineSettings.DE_E_DR_BLOCK_INFO_DIR.value());
    LOGGER.info(" # DE_E_DR_CONF_FILE : " + DataEngineSettings.DE_E_DR_CONF_FILE.value());
    LOGGER.info(" # DE_E_LOCAL_HOME_DIR : " + DataEngineSettings.DE_E_LOCAL_HOME_DIR.value());
    LOGGER.info(" # DE_E_DATA_MAIN_DIR : " + DataEngineSettings.DE_E_DATA_MAIN_DIR.value());
    LOGGER.info(" # DE_E_DATA_ARCHIVE_DIR : " + DataEngineSettings.DE_E_DATA_ARCHIVE_DIR.value());
    LOGGER.info(" ---------------------------------------------------------------------- ");
  }
}
