package com.calvodex.rmp.common;

import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;

/**
 * Login checks of the product's own accounts.
 */
public class LoginAction {

	/** Whether the default admin account still uses its default password. */
	public static boolean checkIsDefaultPassword() {
		try {
			// Any failure of the check is logged and reported as false, meaning "not the default
			// password".
			return !ForcePasswordResetHandler.isDefaultAdminPasswordChanged();
		} catch (Exception e) {
			LogWriter.general.severe("Exception in LoginAction.checkIsDefaultPassword : " + LogWriter.getStackTrace(e));
		}
		return false;
	}
}
