/*
 * Checks product logins and decides whether a user holds a super-admin role. isValidUser does the
 * main work: it loads the account data object and rejects a missing account or missing tables, a
 * bad-login status, a blocked user or a disabled account, each with a numeric code. It then
 * verifies the password, either against the stored salted hash or through native Active Directory
 * authentication, and records whether the login succeeded or failed. The super-admin checks
 * validate first, then look for any entry of RoleConstants.SUPER_ADMIN_ROLES among the account's
 * authorized roles.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.delegation.role.RoleConstants;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSProductAuthenticator
{
    protected static Logger out=Logger.getLogger("ADSLogger");
    
    /**
     * Every account lookup here uses this service name, except the request-based check, which
     * passes the same literal directly.
     */
    protected static String service = "System";
    
    /**
     * Validates against the application domain and returns true at the first super-admin role
     * found. Invalid credentials surface as the exception from isValidUser, so false means only
     * that the login is valid but has no such role.
     */
    public Boolean isProductSuperAdmin(String loginName, String password) throws Exception
    {
        try
        {
            if (isValidProductUser(loginName, password)) 
            {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName,service,
                                            CommonUtil.getApplicationDomainName());
                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
                for(String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES)
                {
                    if(rolesList.contains(superAdminRole))
                    {
                        return true;
                    }
                }
            }
        } 
        catch (Exception e) 
        {
          throw e;
        }
        return false;
    }
    public Boolean isValidProductUser(String loginName, String password) throws Exception
    {
    	return isValidUser(loginName, password, null, false);
    }
    
    /**
     * Returns true or throws, and never returns false. A null domainName means the application
     * domain. Codes are 00001000 for a missing account or missing AaaAccount or AaaPassword
     * tables, and 00002000 for a BADLOGIN status or a blocked user. The outer catch replaces any
     * message with ADSErrorHandler's JSON error object.
     */
    public Boolean isValidUser(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception
    {
        try
        {
            String applicationDomainName = domainName != null ? domainName : CommonUtil.getApplicationDomainName();
            DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, applicationDomainName);
            if (accountDO == null)
            {
                throw new Exception("00001000");
            }
            if (!accountDO.containsTable("AaaAccount") ) 
            {
                throw new Exception("00001000");
            }
            if(!accountDO.containsTable("AaaPassword"))
            {
                throw new Exception("00001000");
            }
            // The password status row is optional, and only a STATUS of BADLOGIN rejects the login
            // here.
            Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
            if(pstatsRow != null) 
            {
                if(pstatsRow.get("STATUS").equals("BADLOGIN"))
                {
                    throw new Exception("00002000");
                }
            }
            if(ADSAuthenticatorUtil.isUserBlocked(loginName, applicationDomainName)){
                throw new Exception("00002000");
            }
            try
            {
                // isUserDisabled reports state by throwing. Three known message keys map to
                // 00006000, 00007000 and 00008000, and any other exception propagates unchanged.
                ADSAuthenticatorUtil.isUserDisabled(accountDO);
            }
            catch(Exception e)
            {   
                if(e.getMessage().equals("ads.login.authentication_error_user_is_disabled")){
                    throw new Exception("00006000");
                }else if(e.getMessage().equals("ads.login.authentication_error_user_acc_is_deactivated")){
                    throw new Exception("00007000");
                }else if (e.getMessage().equals("ads.login.authentication_error_user_acc_is_locked")){
                    throw new Exception("00008000");
                }else{
                    throw e;
                }
            }   
            // When skipPasswordCheck is set, no login status is recorded, neither success nor
            // failure.
            if(!skipPasswordCheck)
            {
	            // Accounts in the application domain are checked locally: the given password is
	            // hashed with the row's salt and algorithm, then compared with the stored hash.
	            if(applicationDomainName.equals(CommonUtil.getApplicationDomainName()))
	            {
	            	Row passwordRow=accountDO.getFirstRow("AaaPassword");
	            	String passwordFromDb=(String)passwordRow.get("PASSWORD");
	            	String salt=(String)passwordRow.get("SALT");
	            	String algorithm=(String)passwordRow.get("ALGORITHM");
	            	String encPassword=AuthUtil.getEncryptedPassword(password, salt, algorithm);
		            if(!passwordFromDb.equals(encPassword))
			        {
		            	// The failure is recorded before throwing. A rejected Active Directory password
		            	// is recorded the same way in the branch below.
		            	ADSAuthenticatorUtil.updateLoginStatusWithoutCaptcha(loginName, applicationDomainName, "failed");
			            throw new Exception("00003000");
			        }
	            }
	            else
	            {
	            	try
	            	{
	            		// Other domains authenticate against Active Directory. Only a rejected
	            		// password (00003000) is recorded as a failed login, while an
	            		// unreachable-server code (00005000) is rethrown without recording
	            		// anything.
	            		authenticateADUser(loginName, password, applicationDomainName);
	            	}
	            	catch(Exception adEx)
	            	{
	            		if("00003000".equals(adEx.getMessage()))
	            		{
	            			ADSAuthenticatorUtil.updateLoginStatusWithoutCaptcha(loginName, applicationDomainName, "failed");
	            		}
	            		throw adEx;
	            	}
	            }
	            // This is reached only after the password check has passed on either path.
	            ADSAuthenticatorUtil.updateLoginStatusWithoutCaptcha(loginName, applicationDomainName, "success");
            }
        } 
        catch (Exception e) 
        {
        	 // This also wraps codes thrown by called methods, so any exception leaving this
        	 // method carries the JSON error string instead of the raw code.
        	 throw new Exception(ADSErrorHandler.getErrorObject(e.getMessage()).toString());
        }
        return true;       
    }
    
    /**
     * Uses the domain from the logged-in credential. With no credential, the domain stays empty,
     * does not match the application domain, and the method returns false. Any exception is
     * printed and also yields false.
     */
    public Boolean isProductSuperAdmin(HttpServletRequest request) throws Exception
    {
        try
        {
            String domainName = "";
            if(AuthUtil.getUserCredential() != null)
            {
                Credential userCredential = AuthUtil.getUserCredential();
                domainName = userCredential.getDomainName();
            }
            String loginName = request.getUserPrincipal().getName();
            
            // super admins should be only on logged in domain
            if(domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName()))
            {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName, "System", 
                                                CommonUtil.getApplicationDomainName());

                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);

                for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) 
                {
                    if (rolesList.contains(superAdminRole)) 
                    {
                        return true;
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return false;
    }
    
    public JSONObject isValidToLogin(String loginName, String domainName, String serviceName) throws Exception {
        return ADSAuthenticatorUtil.isValidADAccount(loginName, domainName, serviceName);
    }
    
    /**
     * The status comes from the native call's Status property, or from the exception message when
     * ADSADException is thrown. Only success, in any case, returns true. A servers-not-operational
     * status throws 00005000, and anything else, including null, throws 00003000.
     */
    public boolean authenticateADUser(String loginName, String password, String domainName) throws Exception {
        String status = null;
        try{
            Properties statusProp=ADSNativeHandler.DomainUserADAuth(null,domainName,loginName,password,null);
            status = statusProp.getProperty("Status");
        }
        catch(ADSADException e){
            status = e.getExceptionMsg();
        }
        if ("success".equalsIgnoreCase(status)) {
            return true;
        }else {
            if(status != null && status.equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")){
                throw new Exception("00005000");
            }else{
                throw new Exception("00003000");
            }
        }
    }
    
    public Boolean isSuperAdmin(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception
    {
        try
        {
            // The domain is mapped to its AAA domain name first, so validation and the role lookup
            // both use the mapped name.
            domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
            if (isValidUser(loginName, password, domainName, skipPasswordCheck)) 
            {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName,service,domainName);
                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
                for(String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES)
                {
                    if(rolesList.contains(superAdminRole))
                    {
                        return true;
                    }
                }
            }
        } 
        catch (Exception e) 
        {
          throw e;
        }
        return false;
    }
    
    public boolean isUnconfiguredUserLoginAllowed(){
        return true;
    }
}
