/*
 * Reads password settings: yes/no flags from SyM parameters with fixed defaults, and the export
 * file and backup zip passwords from PrivacyHandler; it can also write the export password back to
 * the privacy config.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import org.json.JSONObject;

public class PasswordUtil {
	
	public static boolean getHidePasswordValue() {
		String hidePassword = ADSMPersUtil.getSyMParameter("HIDE_PASSWORD");
		if(hidePassword == null)
		{
			// An unset HIDE_PASSWORD means passwords are shown.
			return false;
		}
		return Boolean.parseBoolean(hidePassword);
	}
	
	public static boolean getSavePasswordValue()
	{
		String savePassword = ADSMPersUtil.getSyMParameter("SAVE_PASSWORD");
		if(savePassword==null)
		{
			// An unset SAVE_PASSWORD defaults to true.
			return true;
		}
		return Boolean.parseBoolean(savePassword);
	}
	
	public static String getExportFilePassword(Long loginId) {
		String password = "";
		try {
			if (PrivacyHandler.getInstance().isProtectExportFilesEnabled()) {
				password = ADMPUserHandler.getUserPersonalDetails(loginId, "EXPORT_PASSWORD");
				// A per-user export password takes priority, and the global one is used when it is
				// null or empty. If protection is off, "" is returned.
				if (password == null || password.equals("")) {
					password = PrivacyHandler.getInstance().getExportFilePassword();
				} 
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return password;
	}
	
		
	public static String getBackupZipPassword()
	{
		String password = "";
		try {
			if (PrivacyHandler.getInstance().isProtectBackupsEnabled()) {
				password = PrivacyHandler.getInstance().getBackupPassword();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return password;
	}
	
	public static void setExportFilePassword(String pwd) {
		try {
			JSONObject  privacyConfig = PrivacyHandler.getInstance().getPrivacyConfig();
			// Only an existing key is replaced, but the config is saved in either case.
			if(privacyConfig.has("EXPORT_FILE_PASSWORD")) {
				privacyConfig.put("EXPORT_FILE_PASSWORD", pwd);
			}
			PrivacyHandler.getInstance().updatePrivacyDetails(privacyConfig);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean getShowRandomPasswordValue() {
		String hideRandomPassword = ADSMPersUtil.getSyMParameter("HIDE_RANDOM_PASSWORD");
		// The value returned is HIDE_RANDOM_PASSWORD as parsed, false when unset.
		if (hideRandomPassword == null) {
			hideRandomPassword = "false";
		}
		boolean hidePasswordBool = Boolean.valueOf(hideRandomPassword);
		return hidePasswordBool;
	}
	
}
