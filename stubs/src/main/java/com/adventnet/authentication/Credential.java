// Stand-in for the host framework's authentication layer: who the current thread acts for (user,
// login, account, service, domain, roles, host and locale of the session). Details a caller did not
// give are read from the account tables (AaaLogin, AaaAccount, AaaAuthorizedRole) when first asked.
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthDBUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Credential implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(Credential.class.getName());

    protected Long userId;
    protected Long loginId;
    protected Long accountId;
    protected Long sessionId;
    protected Long localeId;
    protected String loginName;
    protected String serviceName;
    protected String domainName;
    protected String hostName;
    protected String serverHostName;
    protected String ticket;
    protected String timeZone;
    protected Locale userLocale;
    protected List<String> roles;

    protected Credential() {
    }

    public Credential(Long userId, String hostName, String serverHostName, String sessionId, String ticket,
            String loginName, String serviceName, String language, String country, String variant, String timeZone) {
        this(userId, hostName, serverHostName, sessionId, ticket, loginName, serviceName, language, country, variant,
                timeZone, null);
    }

    public Credential(Long userId, String hostName, String serverHostName, String sessionId, String ticket,
            String loginName, String serviceName, String language, String country, String variant, String timeZone,
            String domainName) {
        this.userId = userId;
        this.hostName = hostName;
        this.serverHostName = serverHostName;
        this.sessionId = sessionId != null && sessionId.matches("\\d+") ? Long.valueOf(sessionId) : null;
        this.ticket = ticket;
        this.loginName = emptyToNull(loginName);
        this.serviceName = emptyToNull(serviceName);
        this.timeZone = timeZone;
        this.domainName = emptyToNull(domainName);
        if (language != null) {
            this.userLocale = new Locale(language, country == null ? "" : country, variant == null ? "" : variant);
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** True when the credential names nobody: no user id and no login name. */
    public boolean isEmpty() {
        return userId == null && loginName == null;
    }

    public Long getUserId() {
        if (userId == null && loginName != null) {
            resolveLogin();
        }
        return userId;
    }

    public Long getLoginId() {
        if (loginId == null) {
            resolveLogin();
        }
        return loginId;
    }

    public String getLoginName() {
        if (loginName == null) {
            resolveLogin();
        }
        return loginName;
    }

    public String getDomainName() {
        if (domainName == null) {
            resolveLogin();
        }
        return domainName;
    }

    public String getServiceName() {
        return serviceName != null ? serviceName : AuthDBUtil.DEFAULT_SERVICE;
    }

    public Long getAccountId() {
        if (accountId == null && getLoginId() != null) {
            try {
                accountId = AuthDBUtil.getAccountId(loginId, getServiceName());
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Account of login " + loginId + " not read", e);
            }
        }
        return accountId;
    }

    /** Names of the roles authorised for the account. */
    public List<String> getRoles() {
        if (roles == null) {
            List<String> list = new ArrayList<>();
            if (getAccountId() != null) {
                try {
                    list = AuthDBUtil.getRoleNames(accountId);
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Roles of account " + accountId + " not read", e);
                }
            }
            roles = Collections.unmodifiableList(list);
        }
        return roles;
    }

    /** The remote host the user signed in from. */
    public String getHostName() {
        return hostName;
    }

    public Locale getUserLocale() {
        return userLocale != null ? userLocale : Locale.getDefault();
    }

    public Long getLocaleId() {
        return localeId;
    }

    /** Fills the login id, name, domain and user id from AaaLogin, by user id or by name. */
    private void resolveLogin() {
        try {
            Object[] login = AuthDBUtil.findLogin(userId, loginName, domainName);
            if (login != null) {
                loginId = (Long) login[0];
                userId = (Long) login[1];
                loginName = (String) login[2];
                domainName = (String) login[3];
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Login of user " + userId + " not read", e);
        }
    }

    @Override
    public String toString() {
        return "Credential[userId=" + userId + ", loginName=" + loginName + ", domainName=" + domainName
                + ", serviceName=" + serviceName + "]";
    }
}
