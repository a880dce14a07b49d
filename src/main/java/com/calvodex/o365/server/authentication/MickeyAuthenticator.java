/*
 * Checks a password against the account's stored hash. It hashes the given password with the
 * stored salt and algorithm and compares the result with the stored value. A mismatch throws a
 * LoginException. A data access failure is logged and returns false.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.authentication.account.UserHandler;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;

public class MickeyAuthenticator extends Authenticator{

    
    
    public static boolean authenticate(String loginName, String password, String domainName, String serviceName) throws LoginException {
        logger.log(Level.FINE, "MickeyAuthenticator invoked with loginName {0}, domainName {1}", new Object[]{loginName,domainName});
        boolean result = false;
        try {
                DataObject accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
                Row pwdRow = accountDO.getFirstRow("AaaPassword");
                String pwdFrmDB = (String) pwdRow.get("PASSWORD");
                String salt = (String) pwdRow.get("SALT");
                String algorith = (String) pwdRow.get("ALGORITHM");
                // The same password with the same salt and algorithm gives the same stored string,
                // so plain string equality decides the match.
                String encPwd = AuthUtil.getEncryptedPassword(password, salt, algorith);
                result = pwdFrmDB.equals(encPwd);
                if (!result) {
                    throw new LoginException("o365.login.authentication_error_invalid_username_password");
                }
        } catch (DataAccessException dae) {
            logger.log(Level.INFO, dae.getMessage(), dae);
        }
        return result;
    }
}
