// Stand-in for the maker's cloud identity service client (com.adventnet.iam): the group calls of
// the identity service (an organisation's groups page by page, a group's members). Each call needs
// the service, which this installation cannot reach (see IAMProxy), so each ends in IAMException.
package com.adventnet.iam;

import java.util.Iterator;
import java.util.List;

public class GroupAPI {

    GroupAPI() {
    }

    public List<Group> getOrgGroups(long zoid, int startIndex, int count) throws IAMException {
        throw IAMProxy.unreachable("the listing of the groups of organisation " + zoid);
    }

    public Iterator<GroupMember> getGroupMembersIterator(long zgid) throws IAMException {
        throw IAMProxy.unreachable("the listing of the members of group " + zgid);
    }
}
