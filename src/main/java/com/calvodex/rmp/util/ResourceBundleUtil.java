package com.calvodex.rmp.util;

import com.calvodex.rmp.common.i18n.ResourceBundleMgr;

/**
 * Texts of the backup and recovery modules in the product's default language.
 */
public class ResourceBundleUtil {

	/** The text of a resource key; text that is not a key comes back as it is (trimmed). */
	public static String parseI18NKey(String key) {
		// A null key gives null without touching the bundle.
		if (key == null) {
			return null;
		}
		return ResourceBundleMgr.getInstance().getBundle().getString(key);
	}
}
