/*
 * Holds the database table and column names used by the APF naming format code, grouped by table
 * into nested classes of string constants: NamingFormat for format rows, APFUmlautConfiguration
 * for umlaut replacement pairs, and IDMFCustomAttribute for custom attribute definitions.
 * ApplyNamingFormatHandler reads NamingFormat.TABLE, ID and VALUE to load format rows and build
 * its map from format id to format expression.
 */
package com.calvodex.wsmfw.apf.templates.namingformat;

public class TableNameConstants {
	public final class NamingFormat{
		public static final String TABLE="APFNamingFormat";
		public static final String ID="FORMAT_ID";
		public static final String DISPLAY_NAME = "FORMAT_DISPLAY_NAME";
		public static final String VALUE = "FORMAT_VALUE";
		public static final String RESTRICTED_LENGTH = "RESTRICTED_LENGTH";
		public static final String REMOVE_UMLAUTS = "REMOVE_UMLAUTS";
		public static final String REMOVE_CHARACTERS = "REMOVE_CHARACTERS";
		public static final String REMOVAL_CHARACTERS = "REMOVAL_CHARACTERS";
		public static final String EXAMPLE_VALUE = "EXAMPLE_VALUE";
	}
	
	public final class APFUmlautConfiguration{
		public static final String TABLE="APFUmlautConfiguration";
		public static final String ID="UMLAUT_ID";
		public static final String UMLAUT = "UMLAUT";
		public static final String REPLACE_CHAR = "REPLACE_CHAR";
	}

	public final class IDMFCustomAttribute{
		public static final String TABLE="IdmpodCustomAttributes";
		public static final String ID="ATTRIBUTE_ID";
		public static final String ATTRIBUTE_NAME="ATTRIBUTE_NAME";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final String DATA_TYPE = "DATA_TYPE_ID";
		public static final String IS_PII_ENABLED = "IS_PII_ENABLED";
		public static final String APP_INSTANCE = "APP_INSTANCE_ID";
	}

}
