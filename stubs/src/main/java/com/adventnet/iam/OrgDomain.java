// Stand-in for the maker's cloud identity service client (com.adventnet.iam): a mail domain an
// organisation has verified with the identity service.
package com.adventnet.iam;

public class OrgDomain {

    private final String domainName;

    public OrgDomain(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }
}
