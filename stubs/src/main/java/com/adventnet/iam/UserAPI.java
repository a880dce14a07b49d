// Stand-in for the maker's cloud identity service client (com.adventnet.iam): the user calls of the
// identity service (look-ups, creation, profile, address, status, password and e-mail changes).
// Each call needs the service, which this installation cannot reach (see IAMProxy), so each ends
// in IAMException SERVICE_UNAVAILABLE and nothing is read or changed.
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;

import java.util.List;

public class UserAPI {

    UserAPI() {
    }

    public User getUserFromZUID(String zuid) throws IAMException {
        throw IAMProxy.unreachable("the look-up of user " + zuid);
    }

    public User getUser(String emailId) throws IAMException {
        throw IAMProxy.unreachable("the look-up of user " + emailId);
    }

    public long getZOID(Long zuid) throws IAMException {
        throw IAMProxy.unreachable("the look-up of the organisation of user " + zuid);
    }

    /** Creates the users in the organisation; returns the users that could not be created. */
    public List<AccountsProto.Account.User> createOrgUsers(String zoid, List<AccountsProto.Account.User> users, boolean notifyUsers) throws IAMException {
        throw IAMProxy.unreachable("the creation of " + users.size() + " users in organisation " + zoid);
    }

    public UserPreference getUserPreference(long zuid) throws IAMException {
        throw IAMProxy.unreachable("the look-up of the preferences of user " + zuid);
    }

    public long getUserLastLoginTime(String zuid) throws IAMException {
        throw IAMProxy.unreachable("the look-up of the last sign-in of user " + zuid);
    }

    public AccountsProto.Account.User.UserExtendedInfo getUserExtendedInfo(String zuid) throws IAMException {
        throw IAMProxy.unreachable("the look-up of the extended info of user " + zuid);
    }

    public boolean confirmEmailAddress(long zuid, String emailId) throws IAMException {
        throw IAMProxy.unreachable("the confirmation of an e-mail address of user " + zuid);
    }

    public boolean activateUser(long zuid, boolean active) throws IAMException {
        throw IAMProxy.unreachable((active ? "the activation" : "the deactivation") + " of user " + zuid);
    }

    public boolean changePrimaryEmail(long zuid, String emailId) throws IAMException {
        throw IAMProxy.unreachable("the change of the primary e-mail of user " + zuid);
    }

    public boolean resetPassword(long zuid, String password) throws IAMException {
        throw IAMProxy.unreachable("the password reset of user " + zuid);
    }

    public boolean upsertUserLocationByZUID(String zaid, AccountsProto.Account.User.UserLocation location) throws IAMException {
        throw IAMProxy.unreachable("the change of the location of user " + location.getZuid());
    }

    public boolean changeUserDetails(AccountsProto.Account.User user) throws IAMException {
        throw IAMProxy.unreachable("the change of the profile of user " + user.getZuid());
    }

    public boolean changeAddress(long zuid, Address address, Address workAddress) throws IAMException {
        throw IAMProxy.unreachable("the change of the addresses of user " + zuid);
    }

    public boolean updateUserExtendedInfo(String zuid, AccountsProto.Account.User.UserExtendedInfo extendedInfo) throws IAMException {
        throw IAMProxy.unreachable("the change of the extended info of user " + zuid);
    }

    public boolean deleteUser(long zuid) throws IAMException {
        throw IAMProxy.unreachable("the deletion of user " + zuid);
    }
}
