package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.delegation.role.RoleConstants;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks product (application-domain) accounts for validity and super-admin role.
 */
public class ADSProductAuthenticator {
  protected static Logger out         = Logger.getLogger("ADSLogger");
  protected static String service     = "System";

  /** Validates whether a product user is a super administrator or not
   * @param loginName
   * @param password
   * @return Boolean - indicating whether the product user is a super administrator or not
   * @throws Exception
   */
  public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
    try {
      //check if product user is valid or not
      if (isValidProductUser(loginName, password)) {
        //get account data object
        String domainName = CommonUtil.getApplicationDomainName();
        // Reaching this line implies isValidProductUser returned true, since it throws on every
        // failure.
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, domainName);

        //get authorized roles for account
        List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
        // A single matching role from SUPER_ADMIN_ROLES is enough.
        for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) {
          //check for super administrator role
          if (rolesList.contains(superAdminRole)) return true;
        }
      }
    } catch (Exception e) {
      throw e;
    }
    return false;
  }

  /** Validates whether the given login name is a valid product user or not
   * @param loginName
   * @param password
   * @return Boolean - indicating whether a valid product user or not
   * @throws Exception
   */
  public Boolean isValidProductUser(String loginName, String password) throws Exception {
    try {
      //check for valid account
      Row passwordRow = null;
      String domainName = CommonUtil.getApplicationDomainName();
      DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, domainName);
      // The codes thrown here are mapped by ADSErrorHandler into the JSON error message that is
      // rethrown below.
      if (accountDO == null) throw new Exception("00001000");

      if (!accountDO.containsTable("AaaAccount")) {
        throw new Exception("00001000");
      }
      if (!accountDO.containsTable("AaaPassword")) {
        throw new Exception("00001000");
      }

      //check for login status
      Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
      // An account whose status is BADLOGIN is rejected before its password is checked.
      if (pstatsRow != null && pstatsRow.get("STATUS").equals("BADLOGIN")) throw new Exception("00002000");

      //check for valid product password
      passwordRow = accountDO.getFirstRow("AaaPassword");
      String passwordFromDb = (String) passwordRow.get("PASSWORD");
      String salt = (String) passwordRow.get("SALT");
      String algorithm = (String) passwordRow.get("ALGORITHM");
      String encPassword = AuthUtil.getEncryptedPassword(password, salt, algorithm);
      if (!passwordFromDb.equals(encPassword)) throw new Exception("00003000");

    } catch (Exception e) {
      // Every failure, including the coded ones above, is rethrown as the string form of
      // ADSErrorHandler's error object for that message.
      throw new Exception(ADSErrorHandler.getErrorObject(e.getMessage()).toString());
    }
    return true;

  }

  /** Validates whether the login user is a product super administrator or not
   * @param request
   * @return Boolean - indicating whether the login user is a product super administrator or not
   * @throws Exception
   */
  public Boolean isProductSuperAdmin(HttpServletRequest request) throws Exception {
    try {
      String domainName = "";
      // Without a credential, domainName stays "" and only matches an application domain name that
      // is also empty.
      if(AuthUtil.getUserCredential() != null) {
        Credential userCredential =  AuthUtil.getUserCredential();
        domainName = userCredential.getDomainName();
      }
      String loginName = request.getUserPrincipal().getName();
      //check if login user belongs to the application domain
      if (domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName())) {
        //get account data object
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, "System", CommonUtil.getApplicationDomainName());

        //get authorized roles for account
        List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
        for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) {
          //check for super administrator role
          if (rolesList.contains(superAdminRole)) return true;
        }
      }
    } catch (Exception e) {
      // Errors are printed, and the method then reports the user as not a super admin.
      e.printStackTrace();
    }
    return false;
  }

  //validate user is valid to login product should override this method.
  public boolean isValidToLogin(String loginName, String domainName) throws Exception {
    return true;
  }

}
