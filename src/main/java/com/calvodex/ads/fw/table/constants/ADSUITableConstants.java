/*
 * Groups string constants: the names of the UI table and column configuration tables, and the key
 * used for default transform arguments.
 */
package com.calvodex.ads.fw.table.constants;

public class ADSUITableConstants {

	public static class ADSUITableNameConstants {
		public static final String ADSUICOLUMN_CONFIGURATIONS = "ADSUIColumnConfigurations";
		public static final String ADSUITABLE_DETAILS = "ADSUITableDetails";
		public static final String ADSUICOLUMN_TRANSFORM_CONFIGURATIONS = "ADSUIColumnTransformConfigurations";
	}

	public static class ColumnTransformConstants {

		public static final String DEFAULT_ARGS = "defaultargs";
	}

}
