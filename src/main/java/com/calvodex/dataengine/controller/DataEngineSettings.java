/*
 * Declares the data engine's named settings as shared constants: a string key for each, plus a
 * Setting built from that key and a default value. String settings hold the engine name and file
 * names, and path settings hold directories and files. Each default path is built from the
 * defaults of other settings, forming the same tree that AdapEnvironment later rebuilds from the
 * real home directory. Because interface fields initialize in textual order, a setting can only
 * use the defaults of settings declared above it.
 */
package com.calvodex.dataengine.controller;

import com.calvodex.adap.dataengine.commons.utils.Setting;

import java.nio.file.Path;
import java.nio.file.Paths;

public interface DataEngineSettings {

  /**
   * Same name as the system property AdapEnvironment checks first for the home directory.
   */
  String DE_CTLR_HOME_DIR_KEY = "product.home";

  /**
   * The only key that AdapEnvironment looks up in the conf file; the other keys are passed only to
   * the Setting factories below.
   */
  String DE_ENGINE_KEY = "de.engine";

  String DE_CONF_DIR_KEY = "de.conf_dir";

  String DE_CONF_FILE_NAME_KEY = "de.conf_file_name";

  String DE_CONF_FILE_KEY = "de.conf_file";

  String DE_ENGINES_DIR_KEY = "de.engines_dir";

  String DE_XNODE_CONF_DIR_KEY = "de.xnode_conf_dir";

  String DE_XNODE_CONF_FILE_NAME_KEY = "de.xnode_conf_file_name";

  String DE_XNODE_CONF_FILE_KEY = "de.xnode_conf_file";

  String DE_ELASTIC_CONF_DIR_KEY = "de.elastic_conf_dir";

  String DE_ELASTIC_CONF_FILE_NAME_KEY = "de.elastic_conf_file_name";

  String DE_ELASTIC_CONF_FILE_KEY = "de.elastic_conf_file";

  /**
   * The DE_E_* keys name settings for whichever engine is selected; their values are copied from
   * either the xnode or the elastic entries.
   */
  String DE_E_CONF_DIR_KEY = "de.conf_dir";

  String DE_E_CONF_FILE_NAME_KEY = "de.conf_file_name";

  String DE_E_CONF_FILE_KEY = "de.conf_file";

  String DE_E_DR_DIR_KEY = "de.dr_dir";

  String DE_E_DR_SCHEMA_DIR_KEY = "de.dr_schema_dir";

  String DE_E_DR_BLOCK_INFO_DIR_KEY = "de.dr_block_info_dir";

  String DE_E_DR_CONF_FILE_NAME_KEY = "de.dr_conf_file_name";

  String DE_E_DR_CONF_FILE_KEY = "de.dr_conf_file";

  String DE_E_LOCAL_HOME_DIR_KEY = "de.local.home_dir";

  String DE_E_DATA_MAIN_DIR_KEY = "de.data.main_dir";

  String DE_E_DATA_ARCHIVE_DIR_KEY = "de.data.archive_dir";

  String ELASTIC_HOME_DIR_KEY = "elastic.home_dir";

  String ELASTIC_LIB_DIR_KEY = "elastic.lib_dir";

  String ELASTIC_BIN_DIR_KEY = "elastic.bin_dir";
  
  String ELASTIC_SNAPSHOTS_DIR_KEY = "elastic.snapshots_dir";


  /**
   * Defaults to xnode; AdapEnvironment overwrites it with the de.engine value, which the conf file
   * must supply.
   */
  Setting<String> DE_ENGINE = Setting.stringSetOnceSetting(DE_ENGINE_KEY, "xnode");

  /**
   * A fixed Windows install path that serves only as the root of the default chain below; at
   * runtime AdapEnvironment assigns the real home directory from a system property.
   */
  Setting<Path> DE_CTLR_HOME_DIR = Setting.pathSetOnceSetting(DE_CTLR_HOME_DIR_KEY, Paths.get("C:\\Program Files (x86)\\CalvoDex\\ADAudit Plus"));

  /**
   * Defaults repeat the runtime layout; for example, DE_CONF_FILE defaults to <default
   * home>\conf\DataEngine\dataengine.conf.
   */
  Setting<Path> DE_CONF_DIR = Setting.pathSetOnceSetting(DE_CONF_DIR_KEY, DE_CTLR_HOME_DIR.getDefaultValue().resolve("conf").resolve("DataEngine"));

  Setting<String> DE_CONF_FILE_NAME = Setting.stringSetOnceSetting(DE_CONF_FILE_NAME_KEY, "dataengine.conf");

  Setting<Path> DE_CONF_FILE = Setting.pathSetOnceSetting(DE_CONF_FILE_KEY, DE_CONF_DIR.getDefaultValue().resolve(DE_CONF_FILE_NAME.getDefaultValue()));

  Setting<Path> DE_ENGINES_DIR = Setting.pathSetOnceSetting(DE_ENGINES_DIR_KEY, DE_CONF_DIR.getDefaultValue().resolve("engines"));

  Setting<Path> DE_XNODE_CONF_DIR = Setting.pathSetOnceSetting(DE_XNODE_CONF_DIR_KEY, DE_ENGINES_DIR.getDefaultValue().resolve("xnode"));

  Setting<String> DE_XNODE_CONF_FILE_NAME = Setting.stringSetOnceSetting(DE_XNODE_CONF_FILE_NAME_KEY, "dataengine-xnodes.conf");

  Setting<Path> DE_XNODE_CONF_FILE = Setting.pathSetOnceSetting(DE_XNODE_CONF_FILE_KEY, DE_XNODE_CONF_DIR.getDefaultValue().resolve(DE_XNODE_CONF_FILE_NAME.getDefaultValue()));

  Setting<Path> DE_ELASTIC_CONF_DIR = Setting.pathSetOnceSetting(DE_ELASTIC_CONF_DIR_KEY, DE_ENGINES_DIR.getDefaultValue().resolve("elastic"));

  Setting<String> DE_ELASTIC_CONF_FILE_NAME = Setting.stringSetOnceSetting(DE_ELASTIC_CONF_FILE_NAME_KEY, "dataengine-elastic.conf");

  Setting<Path> DE_ELASTIC_CONF_FILE = Setting.pathSetOnceSetting(DE_ELASTIC_CONF_FILE_KEY, DE_ELASTIC_CONF_DIR.getDefaultValue().resolve(DE_ELASTIC_CONF_FILE_NAME.getDefaultValue()));

  /**
   * The engine-specific defaults mirror the xnode entries, consistent with xnode being the default
   * engine.
   */
  Setting<Path> DE_E_CONF_DIR = Setting.pathSetOnceSetting(DE_E_CONF_DIR_KEY, DE_XNODE_CONF_DIR.getDefaultValue());

  Setting<String> DE_E_CONF_FILE_NAME = Setting.stringSetOnceSetting(DE_E_CONF_FILE_NAME_KEY, DE_XNODE_CONF_FILE_NAME.getDefaultValue());

  Setting<Path> DE_E_CONF_FILE = Setting.pathSetOnceSetting(DE_E_CONF_FILE_KEY, DE_XNODE_CONF_FILE.getDefaultValue());

  /**
   * For example, the schema default resolves to <default
   * home>\conf\DataEngine\engines\xnode\datarepository\schema.
   */
  Setting<Path> DE_E_DR_DIR = Setting.pathSetOnceSetting(DE_E_DR_DIR_KEY, DE_E_CONF_DIR.getDefaultValue().resolve("datarepository"));

  Setting<Path> DE_E_DR_SCHEMA_DIR = Setting.pathSetOnceSetting(DE_E_DR_SCHEMA_DIR_KEY, DE_E_DR_DIR.getDefaultValue().resolve("schema"));

  Setting<Path> DE_E_DR_BLOCK_INFO_DIR = Setting.pathSetOnceSetting(DE_E_DR_BLOCK_INFO_DIR_KEY, DE_E_DR_DIR.getDefaultValue().resolve("block-info"));

  Setting<String> DE_E_DR_CONF_FILE_NAME = Setting.stringSetOnceSetting(DE_E_DR_CONF_FILE_NAME_KEY, "datarepositories.conf");

  Setting<Path> DE_E_DR_CONF_FILE = Setting.pathSetOnceSetting(DE_E_DR_CONF_FILE_KEY, DE_E_DR_DIR.getDefaultValue().resolve(DE_E_DR_CONF_FILE_NAME.getDefaultValue()));

  /**
   * Follows the default engine as well: apps\dataengine-xnode, with the data main and archive
   * directories beneath it.
   */
  Setting<Path> DE_E_LOCAL_HOME_DIR = Setting.pathSetOnceSetting(DE_E_LOCAL_HOME_DIR_KEY, DE_CTLR_HOME_DIR.getDefaultValue().resolve("apps").resolve("dataengine-xnode"));

  Setting<Path> DE_E_DATA_MAIN_DIR = Setting.pathSetOnceSetting(DE_E_DATA_MAIN_DIR_KEY, DE_E_LOCAL_HOME_DIR.getDefaultValue().resolve("data").resolve("main"));

  Setting<Path> DE_E_DATA_ARCHIVE_DIR = Setting.pathSetOnceSetting(DE_E_DATA_ARCHIVE_DIR_KEY, DE_E_LOCAL_HOME_DIR.getDefaultValue().resolve("data").resolve("archive"));

  /**
   * The Elastic install defaults do not depend on the engine choice and always sit under
   * apps\dataengine-elastic.
   */
  Setting<Path> ELASTIC_HOME_DIR = Setting.pathSetOnceSetting(ELASTIC_HOME_DIR_KEY, DE_CTLR_HOME_DIR.getDefaultValue().resolve("apps").resolve("dataengine-elastic"));

  Setting<Path> ELASTIC_LIB_DIR = Setting.pathSetOnceSetting(ELASTIC_LIB_DIR_KEY, ELASTIC_HOME_DIR.getDefaultValue().resolve("lib"));

  Setting<Path> ELASTIC_BIN_DIR = Setting.pathSetOnceSetting(ELASTIC_BIN_DIR_KEY, ELASTIC_HOME_DIR.getDefaultValue().resolve("bin"));
  
  /**
   * AdapEnvironment sets this alongside lib and bin, under the Elastic home directory.
   */
  Setting<Path> ELASTIC_SNAPSHOTS_DIR = Setting.pathSetOnceSetting(ELASTIC_SNAPSHOTS_DIR_KEY, ELASTIC_HOME_DIR.getDefaultValue().resolve("snapshots"));

}
