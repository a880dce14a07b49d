// Stand-in for the host framework's authentication layer: base JAAS login module. login() reads
// login name, password, service, HTTP request and domain through the callbacks and asks the
// subclass's authenticate(); commit() puts the user's principal and credential into the subject.
package com.adventnet.authentication.lm;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;

public abstract class Authenticator implements LoginModule {

    protected static Logger logger = Logger.getLogger(Authenticator.class.getName());

    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected Map sharedState;
    protected Map options;

    protected String loginName;
    protected String password;
    protected String serviceName;
    protected String domainName;
    protected HttpServletRequest request;
    /** Remote host of the sign-in. */
    protected String hostName;
    protected String serverHostName;

    /** The account rows of the signed-in user, set by authenticate() or the subclass's login(). */
    protected DataObject accountDO;
    protected UserPrincipal principal;
    protected Credential credential;
    private boolean succeeded;

    /**
     * Checks the user's secret; true when the user is who they claim. The framework's own check,
     * which subclasses replace: the password, hashed with the stored salt and algorithm, must equal
     * the stored password of the account.
     */
    public boolean authenticate() throws LoginException {
        try {
            accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            Row pwdRow = accountDO.getRow("AaaPassword");
            if (pwdRow == null || password == null) {
                return false;
            }
            String stored = (String) pwdRow.get("PASSWORD");
            return stored != null && stored.equals(AuthUtil.getEncryptedPassword(password, (String) pwdRow.get("SALT"), (String) pwdRow.get("ALGORITHM")));
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Account of " + loginName + " not read", e);
            throw new LoginException("Account of " + loginName + " not read: " + e.getMessage());
        }
    }

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
    }

    @Override
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("No callbackHandler specified");
        }
        Callback[] callbacks = {new NameCallback("Login name : "), new PasswordCallback("Password : ", false),
                new ServiceCallback(), new ServletCallback(), new DomainCallback()};
        try {
            callbackHandler.handle(callbacks);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while handling callbacks", e);
            throw new LoginException("Error occured while handling callbacks");
        }
        loginName = ((NameCallback) callbacks[0]).getName();
        char[] secret = ((PasswordCallback) callbacks[1]).getPassword();
        password = secret == null ? null : new String(secret);
        serviceName = ((ServiceCallback) callbacks[2]).getServiceName();
        request = ((ServletCallback) callbacks[3]).getHttpServletRequest();
        domainName = ((DomainCallback) callbacks[4]).getDomainName();
        serverHostName = request == null ? AuthUtil.getLocalHostName() : request.getServerName();
        hostName = request == null ? serverHostName : request.getRemoteHost();

        succeeded = authenticate();
        if (!succeeded) {
            throw new LoginException("invalid_login");
        }
        if (principal == null) {
            principal = new UserPrincipal(loginName);
        }
        return true;
    }

    @Override
    public boolean commit() throws LoginException {
        if (principal == null) {
            return false;
        }
        try {
            if (accountDO == null) {
                accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            }
            WritableCredential wcr = AuthDBUtil.constructCredential(accountDO);
            wcr.setHostName(hostName);
            if (wcr.getServiceName() == null || serviceName != null) {
                wcr.setServiceName(serviceName);
            }
            credential = AuthUtil.transform(wcr);
        } catch (Exception e) {
            throw new LoginException("Account of " + loginName + " not read: " + e.getMessage());
        }
        if (subject != null) {
            subject.getPrincipals().add(principal);
            subject.getPublicCredentials().add(credential);
        }
        succeeded = true;
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        boolean had = principal != null;
        clear();
        return had;
    }

    @Override
    public boolean logout() throws LoginException {
        if (subject != null) {
            if (principal != null) {
                subject.getPrincipals().remove(principal);
            }
            if (credential != null) {
                subject.getPublicCredentials().remove(credential);
            }
        }
        clear();
        return true;
    }

    private void clear() {
        succeeded = false;
        principal = null;
        credential = null;
        accountDO = null;
        password = null;
    }
}
