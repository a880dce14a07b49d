// Stand-in for the host framework's authentication layer: a credential whose details can be set
// one by one, turned into a Credential by AuthUtil.transform.
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WritableCredential extends Credential {

    private static final long serialVersionUID = 1L;

    public WritableCredential() {
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles == null ? null : new ArrayList<>(roles);
    }

    public void setUserLocale(Locale userLocale) {
        this.userLocale = userLocale;
    }

    /** A plain Credential holding the same details. */
    public Credential toCredential() {
        return new Snapshot(this);
    }

    /** Read-only copy of a writable credential. */
    private static final class Snapshot extends Credential {
        private static final long serialVersionUID = 1L;

        Snapshot(WritableCredential w) {
            userId = w.userId;
            loginId = w.loginId;
            accountId = w.accountId;
            sessionId = w.sessionId;
            localeId = w.localeId;
            loginName = w.loginName;
            serviceName = w.serviceName;
            domainName = w.domainName;
            hostName = w.hostName;
            serverHostName = w.serverHostName;
            ticket = w.ticket;
            timeZone = w.timeZone;
            userLocale = w.userLocale;
            roles = w.roles == null ? null : new ArrayList<>(w.roles);
        }
    }
}
