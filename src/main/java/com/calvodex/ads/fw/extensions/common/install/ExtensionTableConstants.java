/*
 * Names the FwInstalledExtensions table and its columns as string constants, so callers refer to
 * them through ExtensionTableConstants.FwInstalledExtensions instead of repeating the literals.
 */
package com.calvodex.ads.fw.extensions.common.install;

public final class ExtensionTableConstants {
	
	/**
	 * This is an inner class, not a static nested one. Its members can still be used without an
	 * instance because they are compile-time constants, for example
	 * ExtensionTableConstants.FwInstalledExtensions.UID.
	 */
	public final class FwInstalledExtensions {
		
		public static final String TABLE = "FwInstalledExtensions";
		public static final String UID = "UID";
		public static final String EXTENSION_ID = "EXTENSION_ID";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String VERSION = "VERSION";
		public static final String PLATFORM_VERSION = "PLATFORM_VERSION";
		public static final String INSTALLED_ON = "INSTALLED_ON";
		public static final String INSTALLED_BY = "INSTALLED_BY";
		public static final String AUTHOR = "AUTHOR";
		public static final String CATEGORY = "CATEGORY";
		public static final String STATUS = "STATUS";
		public static final String STATUS_COMMENTS = "STATUS_COMMENTS";
		public static final String IS_UPDATE_AVAILABLE = "IS_UPDATE_AVAILABLE";
		public static final String LATEST_AVAILABLE_VERSION = "LATEST_AVAILABLE_VERSION";
		public static final String IS_PRIVATE_EXTENSION = "IS_PRIVATE_EXTENSION";
	}
}
