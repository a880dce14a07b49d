package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.o365.server.db.DataHandler;

/**
 * Microsoft 365 license values shown in templates.
 */
public class LicenseComponent {

	/**
	 * Display names of Microsoft 365 licenses by their SKU part number.
	 */
	public static class M365LicenseNameHandler {

		/**
		 * The configured display name of the SKU part number (see
		 * DataHandler.getDispNameForAccountSKU), localized when it is a resource key; a SKU without
		 * display name is shown by its part number. Null gives null.
		 */
		public static String getLicenseDisplayName(String skuPartName, ADSResourceBundle rb) {
			// Null returns before any lookup.
			if (skuPartName == null) {
				return null;
			}
			String displayName = DataHandler.getDispNameForAccountSKU(skuPartName);
			// Without a bundle, the stored display name is returned unlocalized.
			return rb != null ? rb.getString(displayName) : displayName;
		}
	}
}
