// Stand-in for the maker's cloud identity service client (com.adventnet.iam): the entry point that
// hands out the user, organisation and group APIs of the identity service. That service is the
// maker's cloud sign-in service and is not part of this on-premise build, so no address for it is
// configured and every call that has to reach it fails with IAMException SERVICE_UNAVAILABLE.
package com.adventnet.iam;

public class IAMProxy {

    private static final IAMProxy INSTANCE = new IAMProxy();

    private final UserAPI userAPI = new UserAPI();
    private final OrgAPI orgAPI = new OrgAPI();
    private final GroupAPI groupAPI = new GroupAPI();

    private IAMProxy() {
    }

    public static IAMProxy getInstance() {
        return INSTANCE;
    }

    public UserAPI getUserAPI() {
        return userAPI;
    }

    public OrgAPI getOrgAPI() {
        return orgAPI;
    }

    public GroupAPI getGroupAPI() {
        return groupAPI;
    }

    /** The answer to a call that needs the identity service, which this installation cannot reach. */
    static IAMException unreachable(String operation) {
        return new IAMException("SERVICE_UNAVAILABLE",
                "The identity service is not reachable from this installation; " + operation + " was not done");
    }
}
