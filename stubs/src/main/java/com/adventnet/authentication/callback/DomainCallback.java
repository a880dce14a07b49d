// Stand-in for the host framework's authentication layer: JAAS callback through which the login
// handler hands a login module the domain (authentication realm) of the login name.
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class DomainCallback implements Callback {

    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
