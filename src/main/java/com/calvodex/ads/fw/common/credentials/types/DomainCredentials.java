package com.calvodex.ads.fw.common.credentials.types;

/**
 * A user name and password of a Windows domain account, with the domain (or, for a local
 * account, the machine) it belongs to.
 */
public class DomainCredentials extends BasicCredentials {

    /**
     * For a local account this holds the machine name rather than a domain.
     */
    private String domain;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
