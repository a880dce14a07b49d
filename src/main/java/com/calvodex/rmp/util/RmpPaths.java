package com.calvodex.rmp.util;

import java.io.File;

/**
 * Folders of the backup and recovery modules under the product's home (the server.home system
 * property).
 */
public class RmpPaths {

	/**
	 * When server.home is not set this falls back to product.home, then to the working directory.
	 * It is read once, when the class loads, so later changes to these properties are not seen.
	 */
	public static final String RMP_ROOT_DIR = System.getProperty("server.home", System.getProperty("product.home", new File(".").getAbsolutePath()));

	/** The bundled Elasticsearch: its program folder, start scripts and configuration. */
	public static final String ES_PATH = RMP_ROOT_DIR + File.separator + "elasticsearch";
	public static final String ES_BIN = ES_PATH + File.separator + "bin";
	public static final String ES_CONF_PATH = ES_PATH + File.separator + "config";

	/** Snapshot repository of the archived backups (the path.repo of Elasticsearch). */
	public static final String ES_ARCHIVE_DIR = RMP_ROOT_DIR + File.separator + "archive" + File.separator + "es-snapshots";

	/** Working folder of Teams backups; a backup's data goes under its job id. Ends with a separator. */
	public static final String TEAMS_BACKUP_DIR = RMP_ROOT_DIR + File.separator + "temp" + File.separator + "teams" + File.separator;

	/** Where Teams message attachments are put for download. */
	public static final String TEAMS_TEMP_ATTACHMENTS = RMP_ROOT_DIR + File.separator + "temp" + File.separator + "teams-attachments";

	/** Where uploaded form files are kept while a request is handled. */
	public static final String FORM_FILE_TEMP = RMP_ROOT_DIR + File.separator + "temp" + File.separator + "formfiles";
}
