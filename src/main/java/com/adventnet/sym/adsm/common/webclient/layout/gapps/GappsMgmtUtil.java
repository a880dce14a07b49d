/*
 * Wraps Google Admin Directory calls for user accounts: creating a user with optional profile
 * fields and group memberships, deleting, suspending and resetting a password. Each method builds
 * a Directory client from configuration properties, runs one or more requests, and reports success
 * as a boolean. Failures are caught and passed with a result table to
 * GAppsAdminConfiguration.exceptionToMessage rather than thrown. The three single-user methods
 * load their configuration from a domain id and login id, while addNewUser takes the configuration
 * directly.
 */
package com.adventnet.sym.adsm.common.webclient.layout.gapps;

import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Member;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.UserExternalId;
import com.google.api.services.admin.directory.model.UserName;
import com.google.api.services.admin.directory.model.UserOrganization;
import com.google.api.services.admin.directory.model.UserPhone;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class GappsMgmtUtil {

    /**
     * Sends one insert request for the user, then one membership insert per group. On success
     * resultHash gets the email and object id the server returned. If a group insert fails after
     * the user was created, the method returns false even though the user exists, and resultHash
     * already holds the email and id.
     */
    public static boolean addNewUser(Properties gAppsConfigProp, Hashtable resultHash, String givenName, String familyName, String employeeID, String email, String password, boolean changePasswordAtNextLogin, String orgUnit, ArrayList<String> groupEmail,String phone, String department,String title, String employeeType, String recoveryPhone, String recoveryEmail)
    {
        boolean creationStatus = false;
        try{
            Directory directory = GAppsAdminConfiguration.getDirectoryService(gAppsConfigProp);
            UserName name = new UserName();
            name.setGivenName(givenName);
            name.setFamilyName(familyName);

            ArrayList<UserExternalId> externalIdList = null;

            User user = new User();
            user.set("name",name);
            user.setChangePasswordAtNextLogin(changePasswordAtNextLogin);
            user.set("password",password);
            user.setPrimaryEmail(email);
            user.setOrgUnitPath(orgUnit);

            // Optional fields are set only when non-null and non-empty, so blank form values never
            // reach the request.
            if(employeeID!=null && !employeeID.equals("")) {
                externalIdList = new ArrayList<UserExternalId>();
                UserExternalId userExternalId = new UserExternalId();
                userExternalId.setType("organization");
                userExternalId.setValue(employeeID);
                externalIdList.add(userExternalId);
                user.setExternalIds(externalIdList);
            }

            if(phone!=null && !phone.equals("")) {
                ArrayList<UserPhone> userPhones = new ArrayList<UserPhone>();
                UserPhone userPhone = new UserPhone();
                userPhone.setType("mobile");
                userPhone.setValue(phone);
                userPhones.add(userPhone);
                user.setPhones(userPhones);
            }
            if(recoveryPhone!=null && !recoveryPhone.equals(""))
            {
                user.setRecoveryPhone(recoveryPhone);
            }
            if(recoveryEmail!=null && !recoveryEmail.equals(""))
            {
                user.setRecoveryEmail(recoveryEmail);
            }

            UserOrganization userOrganization = new UserOrganization();
            if(department!=null && !department.equals(""))
            {
                userOrganization.setDepartment(department);
            }
            if(title!=null && !title.equals(""))
            {
                userOrganization.setTitle(title);
            }
            if(employeeType!=null && !employeeType.equals(""))
            {
                userOrganization.setDescription(employeeType);
            }
            // The organization entry is attached only when at least one of department, title or
            // employee type was set.
            if(!userOrganization.isEmpty())
            {
                ArrayList<UserOrganization> userOrganizations = new ArrayList<UserOrganization>();
                userOrganizations.add(userOrganization);
                user.setOrganizations(userOrganizations);
            }
            user = directory.users().insert(user).execute();

            resultHash.put("email", user.getPrimaryEmail());
            resultHash.put("objectId", user.getId());

            if(groupEmail!=null && !groupEmail.isEmpty()){
                Member member = new Member();
                // The member uses the requested email, not the one the server returned, and the
                // same Member object is reused for every group.
                member.setEmail(email);
                for(String singleGroupEmail : groupEmail){
                    directory.members().insert(singleGroupEmail.trim(), member).execute();
                }
            }
            creationStatus = true;
        }
        catch(Exception e)
        {
            GAppsAdminConfiguration.exceptionToMessage(e,resultHash);
        }

        return creationStatus;
    }


    public static boolean deleteUser(Long waadDomainId, Long loginId, String userKey)
    {
        boolean isSuccess = false;
        // The result table is local and dropped on return, so callers see only the boolean and not
        // the error message.
        Hashtable resultHash = new Hashtable();
        try
        {
            Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(waadDomainId, loginId);
            Directory directory = GAppsAdminConfiguration.getDirectoryService(gAppsConfigProp);
            directory.users().delete(userKey).execute();
            isSuccess = true;
        }
        catch(Exception e)
        {
            GAppsAdminConfiguration.exceptionToMessage(e,resultHash);
        }
        return isSuccess;
    }

    public static boolean suspendUser(Long waadDomainId, Long loginId, String userKey)
    {
        boolean isSuccess = false;
        Hashtable resultHash = new Hashtable();
        try
        {
            Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(waadDomainId, loginId);
            Directory directory = GAppsAdminConfiguration.getDirectoryService(gAppsConfigProp);
            User user = new User();
            // The update request carries only the suspended flag.
            user.set("suspended",true);
            user = directory.users().update(userKey,user).execute();
            // Success reflects the suspended value in the server's response, not just the absence
            // of an exception.
            isSuccess = user.getSuspended();
        }
        catch(Exception e)
        {
            GAppsAdminConfiguration.exceptionToMessage(e,resultHash);
        }
        return isSuccess;
    }

    public static boolean resetPassword(Long waadDomainId, Long loginId, String userKey, String password, boolean changePasswordAtNextLogin)
    {
        boolean isSuccess = false;
        Hashtable resultHash = new Hashtable();
        try
        {
            Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(waadDomainId, loginId);
            Directory directory = GAppsAdminConfiguration.getDirectoryService(gAppsConfigProp);
            User user = new User();
            // Only the password and the change-at-next-login flag are placed on the User sent in
            // the update.
            user.set("password",password);
            user.setChangePasswordAtNextLogin(changePasswordAtNextLogin);
            directory.users().update(userKey,user).execute();
            isSuccess = true;
        }
        catch(Exception e)
        {
            GAppsAdminConfiguration.exceptionToMessage(e,resultHash);
        }
        return isSuccess;
    }
}
