/*
 * Holds table and column names for two mappings: widgets assigned to an extension profile, and
 * widgets tied to an installed extension by UUID. The widgets module builds its queries and rows
 * from these names.
 */
package com.calvodex.ads.fw.extensions.common.modules.zapp.widgets;

public class WidgetsModuleConstants
{
	public static class FwWidgets2ProfileMapping
	{
		public static final String TABLE_NAME = "FwWidgetsVsProfileMapping";
		public static final String MAPPING_ID = "MAPPING_ID";
		public static final String PROFILE_ID = "PROFILE_ID";
		public static final String WIDGET_ID = "WIDGET_ID";
	}
		
	public static final class FwExtensionsVsWidgets
    {
        public static final String TABLE = "FwExtensionsVsWidgets";
        public static final String WIDGET_ID = "WIDGET_ID";
        public static final String INSTALLED_EXTENSION_ID = "INSTALLED_EXTENSION_ID";
        public static final String UUID = "UUID";
    }
}
