// Stand-in for the host framework's authentication layer: login module that checks the password
// against the directory with an LDAP simple bind (JNDI) as loginName@domainName. The directory is
// found at the URL of the system property "adauth.ldap.url" (e.g. the LDAP stand-in on localhost),
// else at ldap://<domainName>.
package com.adventnet.authentication.lm;

import com.adventnet.authentication.util.AuthDBUtil;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.login.LoginException;

public class ADAuthenticator extends Authenticator {

    @Override
    public boolean authenticate() throws LoginException {
        if (loginName == null || password == null || password.isEmpty() || domainName == null) {
            throw new LoginException("invalid_login");
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, System.getProperty("adauth.ldap.url", "ldap://" + domainName));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, loginName.contains("@") ? loginName : loginName + "@" + domainName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        try {
            new InitialDirContext(env).close();
        } catch (AuthenticationException e) {
            throw new LoginException("invalid_login");
        } catch (NamingException e) {
            logger.log(Level.WARNING, "Directory of " + domainName + " not reached", e);
            throw new LoginException("domain_not_reachable");
        }
        try {
            accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        } catch (Exception e) {
            throw new LoginException("Account of " + loginName + " not read: " + e.getMessage());
        }
        return true;
    }
}
