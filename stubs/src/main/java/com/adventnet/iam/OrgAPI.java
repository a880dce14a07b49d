// Stand-in for the maker's cloud identity service client (com.adventnet.iam): the organisation
// calls of the identity service (its users page by page, its verified domains). Each call needs
// the service, which this installation cannot reach (see IAMProxy), so each ends in IAMException.
package com.adventnet.iam;

import java.util.List;

public class OrgAPI {

    OrgAPI() {
    }

    /** One page of the organisation's users of the given status (-1: any status). */
    public List<User> getOrgUsers(long zoid, int userStatus, int startIndex, int count) throws IAMException {
        throw IAMProxy.unreachable("the listing of the users of organisation " + zoid);
    }

    public List<OrgDomain> getAllOrgDomain(long zoid) throws IAMException {
        throw IAMProxy.unreachable("the listing of the domains of organisation " + zoid);
    }
}
