package com.calvodex.rmp.admin.authentication;

import com.calvodex.rmp.util.GeneralUtil;

/**
 * Login state of the product's default admin account.
 */
public class RMPADAuthentication {

	private static final String IF_LOGIN = "RMP_DEFAULT_ADMIN_IF_LOGIN";

	/** Whether the default admin has loaded the product before. */
	public boolean isIfLogin() {
		// parseBoolean answers false for null or anything but "true" (case ignored), so an unset
		// flag means the admin has not loaded the product before.
		return Boolean.parseBoolean(GeneralUtil.getSystemParamsValue(IF_LOGIN));
	}

	/** Records that the default admin has loaded the product. */
	public void setIfLogin() {
		// The flag is only ever set to true here; nothing shown clears it.
		GeneralUtil.setSystemParamsValue(IF_LOGIN, true);
	}
}
