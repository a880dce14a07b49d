/*
 * Logs users in either against accounts stored in the product's own tables or against a domain,
 * choosing by the domain part of the credentials, and then stores an AuthObject holding the login
 * id in the HTTP session. Local logins check account state with isValidAccount and compare the
 * stored password with a salted hash of the given one, while other logins go to
 * ADSADAuthenticator. The static isValidAccount and setSessionAttributes are shared with the SSO
 * authenticator. Fields such as domainName, loginName, password, serviceName, request and
 * accountDO are inherited.
 */
package com.calvodex.ads.server.authentication;

import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.server.authentication.user.UserHandler;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSAuthenticator extends ADAuthenticator{

    /**
     * Pseudo-domain name that marks local accounts, used both to choose the login path and as the
     * domain key in account lookups.
     */
    public static final String ADS_AUTHENTICATION="AD360 Authentication";

    /**
     * <p>Authenticates against the product's own accounts, or against the domain
     * controllers when a domain name is given.</p>
     * @return boolean - true if the authentication passes
     * @throws LoginException
     */
    @Override
    public boolean authenticate() throws LoginException {
        boolean result = false;
        try{
            //Derive domainName,loginName from the given credentials
            JSONObject loginDetails = StrUtil.parseUserCredential(domainName, loginName);
            // Credentials with no domain part count as local logins, and the login name is
            // lowercased before lookup; if parsing throws, both fields keep their previous values.
            domainName = loginDetails.has("domainName")?loginDetails.getString("domainName") : ADS_AUTHENTICATION;
            loginName = loginDetails.getString("loginName").toLowerCase();
        }catch(Exception e){
            e.printStackTrace();
        }
        if(domainName.equals(ADS_AUTHENTICATION)){
            //ADSAuthenticate 
            logger.log(Level.INFO, "ADSAuthenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
            try{
                accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
                // isValidAccount throws on any bad account state, so the password check below runs
                // only for accounts that pass every check.
                isValidAccount(accountDO);
                Row pwdRow = accountDO.getFirstRow("AaaPassword");
                String pwdFrmDB = (String) pwdRow.get("PASSWORD");
                String salt = (String) pwdRow.get("SALT");
                // The given password is hashed with the stored salt and only the two hashes are
                // compared; a mismatch throws instead of returning false.
                String encPwd = AuthUtil.getEncryptedPassword(password, salt);
                result = pwdFrmDB.equals(encPwd);
                if(!result){
                    throw new LoginException("ads.login.authentication_error_invalid_loginName_or_password");
                }
            }catch(DataAccessException dae){
                dae.printStackTrace();
            }
        }else{
            result = "SUCCESS".equals(new ADSADAuthenticator().authenticate(loginName, password, domainName));
            if(result){
                try{
                    accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
                }catch(DataAccessException e){
                    e.printStackTrace();
                }
            }
        }
        // This runs whether or not the login succeeded; with a null accountDO it throws a
        // LoginException.
        setSessionAttributes(accountDO,request);
        return result;
    }
    
    /**
     * <p>Checks the given account. Called by authenticate method of ADSAuthenticator.</p>
     * @param accountDO the account data object
     * @return boolean should return true if the specified accountDO is valid.
     */
    public static boolean isValidAccount(DataObject accountDO) throws LoginException {
        // Checks run in a fixed order and the first failure throws a LoginException whose message
        // is a key naming the reason, so the method never returns false.
        try {
            if (accountDO == null) {
                throw new LoginException("ads.login.authentication_error_account_DO_fetched_is_null");
            }
            if (!accountDO.containsTable("AaaAccount")) {
                throw new LoginException("ads.login.authentication_error_no_such_account_configured_for_the_user");
            }
            if (!accountDO.containsTable("AaaUserStatus")) {
                throw new LoginException("ads.login.authentication_error_no_such_user_is_configured");
            }
            if (!accountDO.containsTable("AaaAccountStatus")) {
                throw new LoginException("ads.login.authentication_error_no_such_accnt_configured");
            }
            Row userStatusRow = accountDO.getRow("AaaUserStatus");
            String userStatus = (String) userStatusRow.get("STATUS");
            
            // User status is compared without regard to case, while the account statuses below
            // must match exactly in upper case.
            if ("DISABLED".equalsIgnoreCase(userStatus)) {
                throw new LoginException("ads.login.authentication_error_user_is_disabled");
            }

            Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
            String accountStatus = (String) accountStatusRow.get("STATUS");
            if ("DEACTIVATED".equals(accountStatus)) {
                throw new LoginException("ads.login.authentication_error_user_acc_is_deactivated");
            }
            if ("LOCKED".equals(accountStatus)) {               
                throw new LoginException("ads.login.authentication_error_user_acc_is_locked");
            }

            Row passwordRow = accountDO.getFirstRow("AaaPassword");
            String algorithm = (String) passwordRow.get("ALGORITHM");
            // A password row naming no algorithm, or any algorithm other than MD5, is refused.
            if (algorithm == null || !algorithm.equals("MD5")) {
                throw new LoginException("ads.login.authentication_error_unknown_algorithm_only_MD5_is_supported");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            throw new LoginException(dae.getMessage());
        }

        return true;
    }

    public static void setSessionAttributes(DataObject accountDO, HttpServletRequest request) throws LoginException{
        // getSession creates a session if none exists, so one is created even when the steps below
        // fail.
        HttpSession session = request.getSession();
        try {
            Row loginRow = accountDO.getRow("AaaLogin");
            accountDO.getRow("AaaUser");
            Long loginId = (Long) loginRow.get("LOGIN_ID");
            AuthObject authObject = new AuthObject(loginId);
            session.setAttribute("AUTH_OBJECT", authObject);
        }catch (Exception e) {
             throw new LoginException(e.getMessage());
        }
    }
    
}
