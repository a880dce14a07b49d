package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.delegation.role.RoleConstants;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.logging.Logger;

/**
 * ADSProductAuthenticator.java <br><br>
 * 
 * Class for product specific authentication.
 */
public class ADSProductAuthenticator {
	protected static Logger out = Logger.getLogger("ADSLogger");
	protected static String service = "System";
	
	/**
	 * Checks whether the user is a valid product user holding a super admin role.
	 * 
	 * @param loginName
	 * @param password
	 * @return Boolean
	 * @throws Exception
	 */
	public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
		 try{
			if(isValidProductUser(loginName, password)) {
				DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, CommonUtil.getApplicationDomainName());
				List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
				for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) {
					if(rolesList.contains(superAdminRole)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return false;
	}

	/**
	 * Validates the given credentials against the stored product account.
	 * 
	 * @param loginName - user name without domain
	 * @param password
	 * @return - true, if the credentials are valid
	 * @throws - Exception carrying the error object, otherwise
	 */
	public Boolean isValidProductUser(String loginName, String password) throws Exception {
		try {
			Row passwordRow= null;
			DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, CommonUtil.getApplicationDomainName());
			if(accountDO == null) {
				throw new Exception("00001000");
			} 
			if(!accountDO.containsTable("AaaAccount")) {
				throw new Exception("00001000");
			} 
			else if (!accountDO.containsTable("AaaPassword")) {
				throw new Exception("00001000");
			} else {
				Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
				// An account whose password status is BADLOGIN is refused before the password is
				// compared.
				if(pstatsRow != null &&	pstatsRow.get("STATUS").equals("BADLOGIN")) {
					throw new Exception("00002000");
				}
				passwordRow = accountDO.getFirstRow("AaaPassword");
				String passwordFromDb = (String)passwordRow.get("PASSWORD");
				String salt = (String)passwordRow.get("SALT");
				String algorithm = (String)passwordRow.get("ALGORITHM");
				// The given password is hashed with the stored salt and algorithm so it can be
				// compared with the stored value as strings.
				String encPassword = AuthUtil.getEncryptedPassword(password, salt, algorithm);
				if(!passwordFromDb.equals(encPassword)) {						
					throw new Exception("00003000");
				} 		
			}
			return true;
		} catch (Exception e) {
			// Every exception, including the coded ones above, is rewrapped with the error object
			// for its message.
			throw new Exception(ADSErrorHandler.getErrorObject(e.getMessage()).toString());
		}
	}
}
