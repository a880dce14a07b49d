/*
 * Names the configuration tables as string constants, and holds the key under which transformer
 * default arguments are passed. TransformerDataCollector reads
 * ADSUICOLUMN_TRANSFORM_CONFIGURATIONS, both as a table name and as the table part of a Column.
 */
package com.calvodex.ads.fw.common.table.constants;

public class ADSUITableConstants
{
	public static class ADSUITableNameConstants
	{
		public static final String ADSUICOLUMN_CONFIGURATIONS = "ADSUIColumnConfigurations";

		public static final String ADSUITABLE_DETAILS = "ADSUITableDetails";

		public static final String ADSUICOLUMN_TRANSFORM_CONFIGURATIONS = "ADSUIColumnTransformConfigurations";

		public static final String ADSUITABLE_FILTERS = "ADSUITableFilters";

		public static final String ADSUITABLE_CATEGORIESBAND ="ADSUITableCategoriesBand";
		
		public static final String ADSUINONCACHEABLE_TABLES = "ADSUINonCacheableTables";		

	}

	public  static class ColumnTransformConstants
	{
		public static final String DEFAULT_ARGS = "defaultargs";
	}

}
