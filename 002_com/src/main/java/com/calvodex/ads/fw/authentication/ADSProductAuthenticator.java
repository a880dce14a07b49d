package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.delegation.role.RoleConstants;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks product logins and super admin roles against the accounts of the application domain under
 * the "System" service.
 */
public class ADSProductAuthenticator {

    protected static Logger out = Logger.getLogger("ADSLogger");
    protected static String service = "System";

    /**
     * Method to validate whether the user is super admin or not
     *
     * @param loginName: Login Name of the User
     * @param password  : Plain text of the Password
     * @return : Boolean value specifying whether user is super admin or not
     */
    public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
        try {
            if (isValidProductUser(loginName, password)) {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, CommonUtil.getApplicationDomainName());
                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
                for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) {
                    if (rolesList.contains(superAdminRole)) {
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
     * Method to validate whether the passed login details is proper or not
     *
     * @param loginName: Login Name of the User
     * @param password  : Plain text of the Password
     * @return : Boolean value specifying whether loginName and password are Valid
     */
    public Boolean isValidProductUser(String loginName, String password) throws Exception {
        try {
            Row passwordRow = null;
            DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, CommonUtil.getApplicationDomainName());
            if (accountDO == null) {
                throw new Exception("00001000");
            }
            if (!accountDO.containsTable("AaaAccount")) {
                throw new Exception("00001000");
            }
            if (!accountDO.containsTable("AaaPassword")) {
                throw new Exception("00001000");
            }
            // An account whose password status is BADLOGIN is refused before the password is even
            // compared.
            Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
            if (pstatsRow != null) {
                if (pstatsRow.get("STATUS").equals("BADLOGIN")) {
                    throw new Exception("00002000");
                }
            }
            passwordRow = accountDO.getFirstRow("AaaPassword");
            String passwordFromDb = (String) passwordRow.get("PASSWORD");
            String salt = (String) passwordRow.get("SALT");
            String algorithm = (String) passwordRow.get("ALGORITHM");
            // The given password is hashed with the stored salt and algorithm so it can be
            // compared with the stored hash as strings.
            String encPassword = AuthUtil.getEncryptedPassword(password, salt, algorithm);
            if (!passwordFromDb.equals(encPassword)) {
                throw new Exception("00003000");
            }
            return true;
        } catch (Exception e) {
            // Every failure, including null or lookup errors, is rewrapped here, so callers see
            // only the error object text and not the original exception.
            throw new Exception(ADSErrorHandler.getErrorObject(e.getMessage()).toString());
        }
    }


    /**
     * Method to validate whether the logged in user is super admin or not
     *
     * @param request:HttpServletRequest object
     * @return : Boolean value specifying whether logged in user is super admin or not
     */
    public Boolean isProductSuperAdmin(HttpServletRequest request) throws Exception {
        try {
            // With no credential the domain stays empty, which never matches the application
            // domain, so the result is false.
            String domainName = "";
            if(AuthUtil.getUserCredential() != null){
                Credential userCredential = AuthUtil.getUserCredential();
                domainName = userCredential.getDomainName();
            }
            // A request without a principal throws here and ends up as false through the catch
            // below.
            String loginName = request.getUserPrincipal().getName();
            if (domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName())) {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName, "System", CommonUtil.getApplicationDomainName());
                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
                for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) {
                    if (rolesList.contains(superAdminRole)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
