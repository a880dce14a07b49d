/*
 * Defines string constants that name data-source tables, columns and JSON keys, plus a
 * DataSourceType enum that maps integer codes to CSV, report and DB sources. Classes extend it to
 * use these names without qualification, as DataSourceConfigImpl does.
 */
package com.calvodex.o365.server.datasource;

import com.calvodex.o365.server.common.CommonConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * DataSourceConstants This class contains constants related to data source
 *
 */
public class DataSourceConstants extends CommonConstants {

	/**
	 * A static field, so every subclass and caller logs to the same named logger.
	 */
	public static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Data Source
	 */

	public final static String DATA_SOURCE_CONFIG_ID = "DATA_SOURCE_CONFIG_ID";
	public final static String REPORT_CONFIG_TABLE = "O365ReportDataSource";
	public final static String REPORT_COLUMN_CONFIG_TABLE = "O365ReportDataSourceColumn";
	public final static String REPORT_CONFIG_FILTER_RULE = "O365ReportDataSourceVsFilterRule";

	public final static String DATA_SOURCE_CONFIG = "O365DataSourceConfig";
	public final static String DATA_SOURCE_TYPES = "O365DataSourceTypes";

	public final static String REPORT_ID = "REPORT_ID";

	/*
	 * Config params
	 */
	public final static String CONFIG_NAME = "CONFIG_NAME";
	/**
	 * The string value differs from the constant's name, so JSON built with this key carries
	 * CONFIG_DESCRIPTION.
	 */
	public final static String CONFIG_DESC = "CONFIG_DESCRIPTION";
	public final static String CREATED_BY = "CREATED_BY";
	public final static String COLUMNS = "COLUMNS";
	public final static String PREVIEW_COLUMNS = "PREVIEW_COLUMNS";

	public final static String FILTER_VALUE = "FILTER_VALUE";
	public final static String FILTER_CONDITION = "FILTER_CONDITION";
	public final static String FILTER_COLUMN_ID = "FILTER_COLUMN_ID";
	public final static String FILTER_CRITERIA = "FILTER_CRITERIA";
	public static final String FILTER_ARRAY = "FILTER_ARRAY";

	/*
	 * file
	 */
	public final static String SAMPLE_FILE_URL = "SAMPLE_FILE_URL";
	public final static String FILE_URL = "FILE_URL";
	public final static String FILE_TYPE = "FILE_TYPE";
	public final static String MANDATORY_HEADERS = "MANDATORY_HEADERS";
	public final static String OPTIONAL_HEADERS = "OPTIONAL_HEADERS";
	public final static String LAST_READ_LINES = "LAST_READ_LINES";

	public final static String IDENTITY_COLUMN = "IDENTITY_COLUMN";
	public final static String IS_IDENTITY = "IS_IDENTITY";
	/**
	 * JSON key under which DataSourceConfigImpl stores the value of the DATA_SOURCE_CONFIG_ID
	 * column.
	 */
	public final static String CONFIG_ID = "CONFIG_ID";

	public final static String APP_CONFIG_ID = "APP_CONFIG_ID";
	public final static String IS_SORT_ENABLED = "IS_SORT_ENABLED";
	public final static String SORT_COLUMN = "SORT_COLUMN";

	public final static String IS_DISPLAY = "IS_DISPLAY";
	public final static String DISPLAY_COLUMN = "DISPLAY_COLUMN";

	public static final String PARAM_TYPE = "PARAM_TYPE";

	public static final String HANDLER_CLASS = "HANDLER_CLASS";

	/**
	 * Holds the same table name as DATA_SOURCE_CONFIG; DataSourceConfigImpl.getConfiguration reads
	 * its first row by this name.
	 */
	public final static String DS_TABLE = "O365DataSourceConfig";

	public final static String DATA_SOURCE_TYPE = "DATA_SOURCE_TYPE";
	public final static String REPORT_CONFIG_ID = "REPORT_CONFIG_ID";
	public final static String DS_DEF_TABLE = "O365DataSourceDefinition";

	public final static String APP_VS_DATASOURCE= "O365AppDataSource";
	public final static String FILE_CONFIG_TABLE = "O365FileDataSource";
	public final static String TP_DS = "O365ThirdPartyDataSource";
	public final static String TASK_VS_DS_TABLE = "O365MgmtTaskVsDataSourceConfig";

	public final static String FILE_CONFIG_ID = "FILE_CONFIG_ID";
	
	public final static String NEW_DATA_ONLY = "NEW_DATA_ONLY";
	
	/**
	 * DataSourceType Enum
	 */
	public enum DataSourceType {
		
		/**
		 * The codes are 1, 2 and 4, so a lookup of 3 finds no constant.
		 */
		CSV(1), REPORT(2), DB(4);

		/**
		 * Private, unlike Operation.LOOKUP, so getDataSource is the only way to read it.
		 */
		private static final Map<Integer, DataSourceType> LOOKUP = new HashMap<>();

		static {
			// Runs once, when the enum class loads and all three constants already exist.
			for (DataSourceType r : DataSourceType.values()) {
				LOOKUP.put(r.getDataSourceType(), r);
			}
		}

		int type;

		DataSourceType(int type) {
			this.type = type;
		}

		public int getDataSourceType() {
			return this.type;
		}

		/**
		 * Any code other than 1, 2 or 4, including 0, returns null.
		 */
		public static DataSourceType getDataSource(int type) {
			return LOOKUP.get(type);
		}
	};
}
