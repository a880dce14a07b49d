/*
 * Manages technicians defined by directory groups: AD groups are stored as group technicians with
 * roles, virtual tenants, templates and domains, and members of those groups become technicians
 * whose rights come from all of their enabled groups. addUserToGroups is the main path:
 * checkAndGetUserTypeIfUserIsMemberOfHDTGroups settles the user type and group list, querying AD
 * through getADGroupListforUser, then per-group helpers fill shared maps that
 * TechnicianUserHandler turns into a create or an update, and addOrUpdateUserGroupMappings records
 * the membership. updateGroupTechnician rewrites or appends a group's delegation rows and
 * refreshes cached state for its mapped users, while removeGroupMappingsFromUser strips a user's
 * group-derived rights. updateGroupTechnicianDetails syncs stored group names and descriptions
 * from AD in batches of 100.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.GroupHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.management.TaskStatusHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the logger is the only field, so no state is kept between calls;
 * shared data lives in the database tables and in the caches reached through Office365Handler and
 * HDTAuthObject.
 */
public class TechnicianGroupHandler {

    /**
     * Shared application logger; failures in the precedence, duplicate-name and AD sync methods
     * are only logged here and never rethrown to the caller.
     */
    private static final Logger LOGGER = Logger.getLogger("O365LOGGER");

    /**
     * Takes user id and checks if mapping is done between user and any groups.
     * If group mapping available for user then query result on the basis of group precedence and return high precedence group Id
     *
     * @param userId
     * @param accId
     * @return
     * @throws DataAccessException
     */
    public static String getHighPrecedenceGroupIdForUser(Long userId, Long accId) throws DataAccessException {
        // Group IDs the user is currently mapped to; when this list is empty the precedence query
        // is skipped entirely and the method returns null after a FINE log entry.
        Criteria c = new Criteria(Column.getColumn("O365GroupTechnicianVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
        List<String> groupIds = DBUtil.getColumnValuesAsArray("O365GroupTechnicianVsUsers", "GROUP_ID", c);

        if (!groupIds.isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupIds.toArray(), QueryConstants.IN);
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("O365GroupTechnicians"));
            // With an account ID, only groups that have a virtual tenant delegation row for that
            // account's CLIENT_VALUE from the accounts cache are considered, through the inner
            // join on GROUP_ID; without one, every mapped group competes.
            if (accId != null) {
                sQuery.addJoin(new Join("O365GroupTechnicians", "O365GroupTechnicianDelegatedVTenants", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "DELEGATED_TENANT"), Office365Handler.getAccountsCache(accId).get("CLIENT_VALUE"), QueryConstants.EQUAL));
            }
            sQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "GROUP_ID"));
            sQuery.setCriteria(criteria);
            // Rows are ordered by PRECEDENCE with the ascending flag set, so the first row is the
            // group with the smallest precedence number; for example mapped groups with
            // precedences 2, 1 and 5 yield the group with 1.
            sQuery.addSortColumn(new SortColumn(Column.getColumn("O365GroupTechnicians", "PRECEDENCE"), true));
            DataObject dobj = CommonUtil.getPersistenceLite().get(sQuery);

            if (!dobj.isEmpty()) {
                return (String) dobj.getFirstRow("O365GroupTechnicians").get("GROUP_ID");
            }
        } else {
            LOGGER.log(Level.FINE, " No Group is mapped with the user.");
        }

        // Null is returned both when the user has no mapped group and when none of its groups is
        // delegated to the given account.
        return null;
    }

    /**
     * Resolves the default resource bundle so error messages are produced in the default locale,
     * then delegates to the three-argument version.
     */
    public static JSONArray addGroupTechnician(String loginUserName, JSONObject groupTechnicianDetails) throws Exception {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        return addGroupTechnician(loginUserName, groupTechnicianDetails, rb);
    }

    /**
     * Adds the technicians group from O365 Account or from AD domains. Checks
     * for AuthenticationType, group type if group does not exist in mapped domain and
     * checks for technician delegation for specific accounts(in case of O365 accounts) 
     * and marks if it's not accessible
     *
     * @param loginUserName
     * @param technicianDetails
     * @param rb
     * @return
     * @throws Exception
     */
    public static JSONArray addGroupTechnician(String loginUserName, JSONObject technicianDetails, ADSResourceBundle rb) throws Exception {
        JSONArray group = technicianDetails.getJSONArray("GROUPS");// Selected Group IDs for adding Technicians
        Boolean ignoreLicenseAndAdd = technicianDetails.optBoolean("IGNORE_LICENSE_COUNT", false);
        // delegatedDomain is read only when the license count is ignored; it takes the first
        // DELEGATED_ACCOUNTS entry, and when that entry is the all-accounts marker the
        // cross-tenant check further down is bypassed.
        String delegatedDomain = (ignoreLicenseAndAdd && technicianDetails.has("DELEGATED_ACCOUNTS")) ? technicianDetails.getJSONArray("DELEGATED_ACCOUNTS").optString(0, null) : null;
        JSONArray errorArray = new JSONArray();
        // toBeAdded starts at the group count and grows by one for every rejected group; since the
        // first loop also stops at the group count, every submitted group is visited exactly once.
        Long groupsLength = (long) group.length();
        Long toBeAdded = groupsLength;
        List<String> accountDomainTables = new ArrayList();
        accountDomainTables.add("O365AccountConfiguration");
        accountDomainTables.add("O365Domains");
        // optLong gives 0 when ACCOUNT_ID is missing; the value is passed to GroupHandler.addGroup
        // as it is, while groupADAcct stays null unless the request is for AD users.
        Long groupO365Acct = technicianDetails.optLong("ACCOUNT_ID");
        Long groupADAcct = null;
        String domainName = technicianDetails.optString("DOMAIN_NAME", null);
        String adDomainName = technicianDetails.optString("AD_DOMAIN_NAME", null);
        String authType = "O365";
        // For AD groups the domain row is looked up by AD_DOMAIN_NAME to obtain DOMAIN_ID for the
        // stored group, and the authentication type becomes AD for every group in this request.
        if (technicianDetails.optString("USER_TYPE", null).equalsIgnoreCase("AD_USER")) {
            DataObject domainDobj = CommonUtil.getPersistenceLite().get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), adDomainName, QueryConstants.EQUAL));
            Row row = domainDobj.getRow("ADSDomainConfiguration");
            groupADAcct = (Long) row.get("DOMAIN_ID");
            authType = "AD";
        }
        // Each group is validated on its own; a failure adds an object with NAME and MESSAGE to
        // errorArray and the loop moves on, so one bad group does not stop the others.
        for (int iter = 0; iter < toBeAdded && iter < groupsLength; iter++) {

            JSONObject error = new JSONObject();
            JSONObject groupObj = group.optJSONObject(iter);
            String groupId = groupObj.optString("GROUP_ID", null);
            String groupEmailAddress = groupObj.optString("EMAIL_ADDRESS", null);
            String groupName = groupObj.optString("DISPLAY_NAME", null);
            String description = "-";
            error.put("NAME", groupName);
            Boolean isAllowedToAdd = true;
            // Attributes requested from AD: objectGUID becomes the stored GROUP_ID, sAMAccountName
            // the stored name, description is truncated and stored, and distinguishedName feeds
            // the membership check for the logged-in technician.
            ArrayList<String> adAttributes = new ArrayList<>();
            adAttributes.add("objectGUID");
            adAttributes.add("sAMAccountName");
            adAttributes.add("description");
            adAttributes.add("distinguishedName");
            String uniqueIdForGroup = null;
            // When both name and email are blank the group is marked not allowed and reported;
            // when only the name is blank the email address is used as the name for the AD lookup
            // and for storage.
            if (StringUtils.isBlank(groupName) && StringUtils.isBlank(groupEmailAddress)) {
                LOGGER.log(Level.INFO, "Failed to add group due to empty name & email address.");
                String errorMsg = rb.getString("o365.delegation.hdt_config.empty_group_name_email");
                error.put("MESSAGE", errorMsg);
                errorArray.put(error);
                isAllowedToAdd = false;
                toBeAdded++;
            } else if (StringUtils.isBlank(groupName) && !StringUtils.isBlank(groupEmailAddress)) {
                groupName = groupEmailAddress;
            }
            try {

                // Do not allow to add O365 groups for group delegation
                if (technicianDetails.optString("USER_TYPE", null).equalsIgnoreCase("O365_USER")) {
                    isAllowedToAdd = false;
                    toBeAdded++;
                }

                // Fetch the group details from AD for AD groups
                if (technicianDetails.optString("USER_TYPE", null).equalsIgnoreCase("AD_USER")) {
                    // Any exception in the AD branch, including the resource-key exceptions thrown
                    // below, becomes an error entry whose MESSAGE is the bundle text for the
                    // exception message, and the group is marked not allowed.
                    try {
                        if (ADDomainHandler.isADAuthenticationDisabled()) {
                            throw new Exception(rb.getString("o365.admin.technicians.allow_ad_auth_under_logon_settings"));
                        }
                        LOGGER.log(Level.INFO, " Checking AD Group present in AD");
                        // Searches AD for a group object by the submitted name; AD_DOMAIN_NAME
                        // from the request is used, falling back to the value already read into
                        // adDomainName.
                        ArrayList groupDetail = ADDomainHandler.isObjectPresent(groupName, technicianDetails.optString("AD_DOMAIN_NAME", adDomainName), adAttributes, "group");

                        if (groupDetail != null && groupDetail.size() > 0) {
                            ArrayList<String> samName = (ArrayList<String>) ((Properties) groupDetail.get(0)).get("sAMAccountName");
                            // The stored name is the sAMAccountName returned by AD, so the
                            // duplicate check below compares AD account names within the domain,
                            // not the display name the client sent.
                            groupName = samName.get(0);
                            if(isGroupNameAlreayExist(groupName, technicianDetails.optString("AD_DOMAIN_NAME", adDomainName))){
                                throw new Exception("o365.delegation.hdt_config.duplicate_entry");
                            }
                            // A technician whose rights are inherited from groups may not add a
                            // group it is itself a member of; technicians without inherited groups
                            // skip this extra AD lookup.
                            Long loginUserId = AuthUtil.getUserCredential().getUserId();
                            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(loginUserId);
                            if (!authObject.inheritedGroupIds.isEmpty()) {
                                if(isLoggedInUserIsGroupMember(loginUserId, technicianDetails.optString("AD_DOMAIN_NAME", adDomainName), groupDetail)){
                                    throw new Exception("o365.admin.technicians.no_permission_modify_group_logged_in_user");
                                }
                            }
                            ArrayList<String> uniqueId = (ArrayList<String>) ((Properties) groupDetail.get(0)).get("objectGUID");
                            ArrayList<String> descriptionFromAd = (ArrayList<String>) ((Properties) groupDetail.get(0)).get("description");
                            if (descriptionFromAd != null) {
                                description = descriptionFromAd.get(0);
                                // Descriptions longer than 1024 characters are cut to their first
                                // 1024; when AD returns no description the default dash is kept.
                                description = (description.length() > 1024) ? description.substring(0, 1024) : description;
                            }
                            uniqueIdForGroup = uniqueId.get(0);
                            // The objectGUID value is expected wrapped in braces; dropping the
                            // first and last characters leaves the bare GUID, which becomes the
                            // GROUP_ID and replaces any GROUP_ID the client sent.
                            uniqueIdForGroup = uniqueIdForGroup.substring(1, uniqueIdForGroup.length() - 1);
                            groupId = uniqueIdForGroup;
                        } else {
                            error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.ad_group_not_found"));
                            errorArray.put(error);
                            isAllowedToAdd = false;
                            toBeAdded++;
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, e.getMessage(), e);
                        error.put("MESSAGE", rb.getString(e.getMessage()));
                        errorArray.put(error);
                        isAllowedToAdd = false;
                        toBeAdded++;
                    }
                }
                
                // Check, Is this tenant allowed to be delegated according to license
                if (isAllowedToAdd && !technicianDetails.optString("USER_TYPE", null).equals("AD_USER") && !LicenseManager.getInstance().isCrossTenantDelegation() && !"o365.admin.technicians.delegated_object.all_accounts".equals(delegatedDomain)) {
                    JSONArray delegatedAccounts = technicianDetails.getJSONArray("DELEGATION_ROWS");
                    for (int accIndex = 0; accIndex < delegatedAccounts.length(); accIndex++) {
                        DataObject accDomainDO = CommonUtil.getPersistence().get(accountDomainTables, new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedAccounts.getJSONObject(accIndex).getJSONObject("ACCOUNT_DETAIL").optString("CLIENT_VALUE", null), QueryConstants.EQUAL, false)));
                        if (accDomainDO.size("O365AccountConfiguration") < 1) {
                            error.put("MESSAGE", rb.getString("o365.admin.technicians.cross_tenant_not_supported"));
                            isAllowedToAdd = false;
                            errorArray.put(error);
                            toBeAdded++;
                            break;
                        }
                    }
                }
            
                if (isAllowedToAdd) {
                    // Only groups that passed every check reach GroupHandler.addGroup, which also
                    // receives the whole request object together with the resolved ID, name,
                    // account IDs, auth type and description.
                    GroupHandler.addGroup(groupId, groupName, groupO365Acct, groupADAcct, authType, description, technicianDetails);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
                error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.duplicate_entry"));
                errorArray.put(error);
                toBeAdded++;
            }
        }
        // Groups from index toBeAdded up to the group count are reported with the purchase_to_add
        // message instead of being stored.
        for (int iter = toBeAdded.intValue(); iter < groupsLength; iter++) {

            JSONObject error = new JSONObject();
            JSONObject groupObj = group.optJSONObject(iter);
            String groupName = groupObj.optString("DISPLAY_NAME", null);
            error.put("NAME", groupName);
            error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.purchase_to_add"));
            errorArray.put(error);
        }

        // For copy-technician requests the single O365DelegationTracking row accumulates how many
        // groups were copied, counted as the group count minus error entries; for example 5 groups
        // with 2 errors add 3, and the row is created with that count when the table is empty.
        if (technicianDetails.optBoolean("IS_COPY_TECH")) {
            Long copyTechsCount = groupsLength - errorArray.length();
            DataObject dO = CommonUtil.getPersistence().get("O365DelegationTracking", (Criteria) null);
            if (dO.size("O365DelegationTracking") > 0) {
                Row row = dO.getFirstRow("O365DelegationTracking");
                Long count = (Long) row.get("NO_OF_COPY_TECHS");
                row.set("NO_OF_COPY_TECHS", count + copyTechsCount);
                dO.updateRow(row);
            } else {
                Row row = new Row("O365DelegationTracking");
                row.set("NO_OF_COPY_TECHS", copyTechsCount);
                dO.addRow(row);
            }
            CommonUtil.getPersistence().update(dO);
        }
        return errorArray;
    }


    /**
     *
     * @param groupList
     * @param grpUserId
     * @param userName
     * @param exactDomainName
     * @param userType
     * @param accountId
     * @param isUserLogin
     */
    public static String addUserToGroups(List<String> groupList, Long grpUserId, String userName, String exactDomainName, String userType, Long accountId, boolean isUserLogin) throws Exception {
        // A user whose name equals, ignoring case, the ACCOUNT_NAME of any configured tenant is
        // refused before any group work is done.
        ConcurrentHashMap<Long, JSONObject> configuredTenants = Office365Handler.getAccountsCache();
        for (Map.Entry<Long, JSONObject> account : configuredTenants.entrySet()) {
            JSONObject o365Account = account.getValue();

            if (o365Account.opt("ACCOUNT_NAME") != null && o365Account.optString("ACCOUNT_NAME", null).equalsIgnoreCase(userName)) {
                throw new Exception("o365.admin.technicians.account_cant_be_technician");
            }

        }
        // A null list is replaced so the next call can fill it;
        // checkAndGetUserTypeIfUserIsMemberOfHDTGroups may clear and refill this same list with AD
        // group IDs, and everything below works on the updated contents.
        groupList = groupList == null ? new ArrayList() : groupList;
        userType = checkAndGetUserTypeIfUserIsMemberOfHDTGroups(grpUserId, userName, exactDomainName, userType, accountId, isUserLogin, groupList);
        if (!groupList.isEmpty()) {
            // Microsoft 365 users take their domain from the text after the @ sign, lowercased, so
            // a name ending in @Sub.Domain gives sub.domain; AD users keep the domain passed in.
            if (userType.equalsIgnoreCase("O365_USER")) {
                exactDomainName = userName.substring((userName.indexOf("@") + 1), userName.length()).toLowerCase();
            }

            // The request for TechnicianUserHandler holds one lowercased user, overwrite on,
            // impersonation off and an empty password, with AD_DOMAIN_NAME set only for AD users;
            // the finalize calls below add the delegation keys.
            JSONArray users = new JSONArray();
            users.put(userName.toLowerCase());
            JSONObject technicians = new JSONObject();
            technicians.put("USERS", users);
            technicians.put("USER_TYPE", userType);
            technicians.put("IMPERSONATE_ADMIN", false);
            technicians.put("OVERWRITE_EXISTING", true);
            technicians.put("PASSWORD", "");
            technicians.put("DOMAIN_NAME", exactDomainName);
            if (userType.equals("AD_USER")) {
                technicians.put("AD_DOMAIN_NAME", exactDomainName);
            }

            try {

                /*
                 * To check enabled groups
                 */
                SelectQuery selectQuery = new SelectQueryImpl(new Table("O365GroupTechnicians"));
                selectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "*"));
                Criteria groupCriteria = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupList.toArray(), QueryConstants.IN, false);
                // Only groups from the list that are not DISABLED and whose AUTH_TYPE matches the
                // user type, AD for AD_USER and O365 otherwise, are used from here on.
                groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("O365GroupTechnicians", "STATUS"), "DISABLED", QueryConstants.NOT_EQUAL, false)).and(new Criteria(Column.getColumn("O365GroupTechnicians", "AUTH_TYPE"), (userType.equalsIgnoreCase("AD_USER")) ? "AD" : "O365", QueryConstants.EQUAL, false));

                selectQuery.setCriteria(groupCriteria);
                DataObject enabledGroupDO = CommonUtil.getPersistenceLite().get(selectQuery);
                // With no usable group, an existing user loses its delegated rights and mappings
                // through removeGroupMappingsFromUser with false before the error key is thrown; a
                // new user is simply refused.
                if (enabledGroupDO.isEmpty()) {
                    if (grpUserId != null) {
                        // Group mappings are already removed, but removing user as direct technician.
                        removeGroupMappingsFromUser(grpUserId, false);
                    }

                    throw new Exception("o365.login.associated_groups_disabled");
                }

                // From here on only enabledGroupList is used, so groups removed by the status or
                // auth type filter never contribute rights or mapping rows.
                List<String> enabledGroupList = DBUtil.getColumnValuesAsArray("O365GroupTechnicians", "GROUP_ID", enabledGroupDO);

                // On login, a known user already mapped to exactly the enabled groups keeps its
                // current rights and nothing is rewritten; any change in membership falls through
                // to the full rebuild below.
                if (isUserLogin && (grpUserId != null) && checkIsUserMappedToAllGroups(grpUserId, enabledGroupList)) {
                    return userType;
                }
                // These lookups run once for all enabled groups; the per-group helpers later
                // filter these in-memory DataObjects by GROUP_ID instead of querying the database
                // again.
                DataObject groupDomainObjectDO = CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedObjects", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "GROUP_ID"), enabledGroupList.toArray(), QueryConstants.IN, false)));
                DataObject groupTemplateDO = CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedTemplates", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedTemplates", "GROUP_ID"), enabledGroupList.toArray(), QueryConstants.IN, false));

                SelectQuery vTenantQuery = new SelectQueryImpl(Table.getTable("O365GroupTechnicianDelegatedVTenants"));
                // The inner joins require each delegation row to have its group and role; the left
                // joins bring in the virtual tenant name and the account row when DELEGATED_TENANT
                // equals a configured O365_ACCOUNT.
                vTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "O365GroupTechnicians", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
                vTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                vTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "O365VirtualTenantDetails", new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
                vTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "O365AccountConfiguration", new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, Join.LEFT_JOIN));
                vTenantQuery.addSelectColumn(Column.getColumn(null, "*"));
                vTenantQuery.setCriteria(new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), enabledGroupList.toArray(), QueryConstants.IN, false));
                DataObject vTenantTech = CommonUtil.getPersistence().get(vTenantQuery);
                // Accumulators shared across all groups: delegatedRows and
                // groupAddUniqueDelegatedRows serve a user not yet created,
                // groupUpdateUniqueDelegatedRows maps tenant and role name to virtual tenant IDs
                // for an existing user, and the two tenant-level maps record whether each tenant
                // is delegated with all templates or all domains.
                JSONArray delegatedRows = new JSONArray();
                HashMap<Long, HashMap<Long, ArrayList<Long>>> groupAddUniqueDelegatedRows = new HashMap();
                HashBasedTable<String, String, HashSet<String>> groupUpdateUniqueDelegatedRows = HashBasedTable.create();
                HashMap<String, Long> roleNameVsId = new HashMap();
                HashMap<String, HashSet<Long>> delegatedTemplatesList = new HashMap();
                HashMap<String, HashSet<String>> delegatedDomainsList = new HashMap();

                HashMap<String, Boolean> allTemplatesDelegatedInTenant = new HashMap();
                HashMap<String, Boolean> allDomainsDelegatedInTenant = new HashMap();
                Iterator<Row> grpRows = enabledGroupDO.getRows("O365GroupTechnicians");
                while (grpRows.hasNext()) {
                    Row grpRow = grpRows.next();
                    // Flag maps start empty for every group; the role helper seeds a true flag for
                    // each delegated tenant, the template and domain helpers turn it false when
                    // the group lists specific items, and the last call folds the result into the
                    // tenant-level maps, so this call order must be kept.
                    HashMap<String, Boolean> allTemplatesDelegatedInTenantForGroup = new HashMap();
                    HashMap<String, Boolean> allDomainsDelegatedInTenantForGroup = new HashMap();
                    String groupId = (String) grpRow.get("GROUP_ID");

                    setUserDelegatedRolesFromGroup(groupId, vTenantTech, roleNameVsId, grpUserId, groupAddUniqueDelegatedRows, delegatedRows, groupUpdateUniqueDelegatedRows, allTemplatesDelegatedInTenantForGroup, allDomainsDelegatedInTenantForGroup);
                    setUserDelegatedTemplatesFromGroup(groupId, allTemplatesDelegatedInTenantForGroup, delegatedTemplatesList, groupTemplateDO);
                    setUserDelegatedDomainsFromGroup(groupId, allDomainsDelegatedInTenantForGroup, delegatedDomainsList, groupDomainObjectDO, vTenantTech);
                    checkGroupHasAllTemplatesAndDomainsDelegated(allTemplatesDelegatedInTenantForGroup, allDomainsDelegatedInTenantForGroup, allTemplatesDelegatedInTenant, allDomainsDelegatedInTenant);
                }
                /**
                 * Adding common roles between groups
                 */
                TechnicianUserHandler.createFinalizedDelegatedRolesForUser(grpUserId, delegatedRows, groupUpdateUniqueDelegatedRows, roleNameVsId, technicians);
                /**
                 * Creating templates list for user by comparing templates delegated for user and group
                 */
                TechnicianUserHandler.createFinalizedDelegatedTemplatesForUser(delegatedTemplatesList, allTemplatesDelegatedInTenant, technicians);
                /**
                 * Creating domains list for user by comparing domains delegated for user and group
                 */
                TechnicianUserHandler.createFinalizedDelegatedDomainsForUser(allDomainsDelegatedInTenant, delegatedDomainsList, technicians);

                JSONArray errors = null;
                /**
                 * Adding common privileges on basis of group, If no privilege are assigned to an user then privilege will be added else update existing privileges.
                 */
                if ((grpUserId == null) && technicians.getJSONArray("DELEGATION_ROWS").length() > 0) {
                    technicians.put("CREATED_BY", "System");
                    errors = TechnicianUserHandler.addTechnician(technicians);
                    grpUserId = (Long) technicians.opt("USER_ID");
                } else if ((grpUserId != null) && technicians.getJSONArray("DELEGATED_TENANTS").length() > 0) {
                    technicians.remove("USERS");
                    technicians.put("USER_ID", grpUserId);
                    technicians.put("USER_NAME", userName);
                    TechnicianUserHandler.updateTechnician(technicians, grpUserId, true);
                } else {
                    throw new Exception("o365.login.no_groups_associated");
                }
                // Only the first error returned by addTechnician is surfaced; the already-present
                // message is mapped to a generic unexpected-error key and any other message is
                // thrown as it is.
                if ((errors != null && errors.length() > 0)) {
                    JSONObject error = (JSONObject) errors.get(0);
                    if (error.getString("MESSAGE").equalsIgnoreCase("Technician already present.")) {
                        throw new Exception("o365.automation.error.unexpected");
                    } else {
                        throw new Exception(error.getString("MESSAGE"));
                    }
                }
                /*
                 * Delete all existing mappings and Add the new mappings between user and groups
                 */
                TechnicianGroupHandler.addOrUpdateUserGroupMappings(grpUserId, userName, exactDomainName, enabledGroupList);

            } catch (Exception e) {
                throw e;
            }
        }
        return userType;
    }

    /**
     *
     * @param userId
     * @param userName
     * @param exactDomainName
     * @param grpList
     * @throws DataAccessException
     */
    private static void addOrUpdateUserGroupMappings(Long userId, String userName, String exactDomainName, List<String> grpList) throws DataAccessException {

        // Existing mappings are removed first so the rows written below fully replace the user's
        // group list instead of adding to it.
        if (userId != null) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365GroupTechnicianVsUsers");
            Criteria crit = new Criteria(Column.getColumn("O365GroupTechnicianVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
            deleteQuery.setCriteria(crit);
            CommonUtil.getPersistenceLite().delete(deleteQuery);
        }

        // When addTechnician returned no USER_ID, the user is found in AaaLogin by the lowercased
        // text before the @ sign and the given domain; if no row matches, userId stays null for
        // the rows below.
        if (userId == null) {
            String firstName = userName.substring(0, userName.indexOf("@")).toLowerCase();
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), firstName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), exactDomainName, QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistenceLite().get("AaaLogin", crit);
            if (dO.size("AaaLogin") > 0) {
                Row row = dO.getRow("AaaLogin", crit);
                userId = (Long) row.get("USER_ID");
            }
        }

        WritableDataObject wDO = new WritableDataObject();
        // One mapping row per group, each stamped with the current time in milliseconds, all added
        // in a single call.
        for (String groupId : grpList) {
            Row groupRow = new Row("O365GroupTechnicianVsUsers");
            groupRow.set("GROUP_ID", groupId);
            groupRow.set("USER_ID", userId);
            groupRow.set("CREATED_TIME", System.currentTimeMillis());
            wDO.addRow(groupRow);
        }
        CommonUtil.getPersistenceLite().add(wDO);
    }

    /**
     * Checks for all templates and domains are delegated to an group. If it's not delegated to
     * a single group, then its assigned as not delegated
     *
     * @param allTemplatesDelegatedInTenantForGroup
     * @param allDomainsDelegatedInTenantForGroup
     * @param allTemplatesDelegatedInTenant
     * @param allDomainsDelegatedInTenant
     */
    private static void checkGroupHasAllTemplatesAndDomainsDelegated(HashMap<String, Boolean> allTemplatesDelegatedInTenantForGroup, HashMap<String, Boolean> allDomainsDelegatedInTenantForGroup, HashMap<String, Boolean> allTemplatesDelegatedInTenant, HashMap<String, Boolean> allDomainsDelegatedInTenant) {
        // A tenant missing from the tenant-level map takes the group's flag, while a tenant
        // already present can only change to true; so group A false then group B true gives true,
        // and true then false stays true.
        for (Map.Entry<String, Boolean> entry : allTemplatesDelegatedInTenantForGroup.entrySet()) {
            String key = entry.getKey();
            Boolean val = entry.getValue();
            if (allTemplatesDelegatedInTenant.containsKey(key)) {
                if (val) {
                    allTemplatesDelegatedInTenant.put(key, val);
                }
            } else {
                allTemplatesDelegatedInTenant.put(key, val);
            }
        }
        // Domain flags follow the same rule: a tenant ends true when any enabled group delegates
        // all of its domains.
        for (Map.Entry<String, Boolean> entry : allDomainsDelegatedInTenantForGroup.entrySet()) {
            String key = entry.getKey();
            Boolean val = entry.getValue();
            if (allDomainsDelegatedInTenant.containsKey(key)) {
                if (val) {
                    allDomainsDelegatedInTenant.put(key, val);
                }
            } else {
                allDomainsDelegatedInTenant.put(key, val);
            }
        }

    }

    /**
     * Takes group id as an input and gets domain details who mapped with group and later added to user delegated domains list.
     * Checks whether all domains are assigned to a group or not, If any one group is not assigned with all domains through out
     * the virtual tenant, then its assigned as not added.
     *
     * @param groupId
     * @param allDomainsDelegatedInTenantForGroup
     * @param delegatedDomainsList
     * @param groupDomainObjectDO
     * @param vTenantTech
     * @throws DataAccessException
     */
    private static void setUserDelegatedDomainsFromGroup(String groupId, HashMap<String, Boolean> allDomainsDelegatedInTenantForGroup, HashMap<String, HashSet<String>> delegatedDomainsList, DataObject groupDomainObjectDO, DataObject vTenantTech) throws DataAccessException {
        // Only this group's delegated-object rows are read; the DataObject was already limited to
        // OBJECT_TYPE DOMAINS for all enabled groups.
        Iterator<Row> domainItr = groupDomainObjectDO.getRows("O365GroupTechnicianDelegatedObjects", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        while (domainItr.hasNext()) {
            Row row = (Row) domainItr.next();
            String domainName = (String) row.get("DOMAIN_NAME");
            // A listed domain means the group limits domains in that tenant, so the tenant's flag
            // drops from true to false; the flag is unboxed, so the tenant must already be a key,
            // which setUserDelegatedRolesFromGroup seeds for each tenant the group delegates.
            if (allDomainsDelegatedInTenantForGroup.get(domainName)) {
                allDomainsDelegatedInTenantForGroup.put(domainName, false);
            }

            // Domains are collected only for tenants whose account row appears in the joined
            // delegation result; values from several groups for the same tenant go into one set,
            // so duplicates collapse.
            Row vtAccountRow = vTenantTech.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), domainName, QueryConstants.EQUAL, false));
            if (vtAccountRow != null) {
                if (delegatedDomainsList.containsKey(domainName)) {
                    delegatedDomainsList.get(domainName).add((String) row.get("OBJECT_VALUE"));
                } else {
                    HashSet<String> set = new HashSet();
                    set.add((String) row.get("OBJECT_VALUE"));
                    delegatedDomainsList.put(domainName, set);
                }
            }
        }
    }

    /**
     * Takes group id as an input and gets templates details who mapped with group and later added to user delegated templates list.
     * Checks whether all templates are assigned to a group or not, If any one group is not assigned with all templates through out
     * the virtual tenant, then its assigned as not added.
     *
     * @param groupId
     * @param allTemplatesDelegatedInTenantForGroup
     * @param delegatedTemplatesList
     * @param groupTemplateDO
     * @throws DataAccessException
     */
    private static void setUserDelegatedTemplatesFromGroup(String groupId, HashMap<String, Boolean> allTemplatesDelegatedInTenantForGroup, HashMap<String, HashSet<Long>> delegatedTemplatesList, DataObject groupTemplateDO) throws DataAccessException {
        // Template rows of this group; DOMAIN_NAME holds the tenant the template belongs to and is
        // used as the key for both the flag and the template set.
        Iterator<Row> templateItr = groupTemplateDO.getRows("O365GroupTechnicianDelegatedTemplates", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedTemplates", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        while (templateItr.hasNext()) {
            Row row = (Row) templateItr.next();
            String domainName = (String) row.get("DOMAIN_NAME");
            Long templateId = (Long) row.get("TEMPLATE_ID");
            // Same flag rule as for domains: any listed template marks the tenant as limited to
            // specific templates for this group.
            if (allTemplatesDelegatedInTenantForGroup.get(domainName)) {
                allTemplatesDelegatedInTenantForGroup.put(domainName, false);
            }
            // Template IDs per tenant are combined across groups in a set, so a template delegated
            // by two groups appears once; unlike domains, no account row check is made here.
            if (delegatedTemplatesList.containsKey(domainName)) {
                delegatedTemplatesList.get(domainName).add(templateId);
            } else {
                HashSet<Long> set = new HashSet();
                set.add(templateId);
                delegatedTemplatesList.put(domainName, set);
            }
        }
    }

    /**
     * Takes group id as an input and gets role details who mapped with group and later added to user delegated roles list.
     * Checks the groups having all templates and domains delegated is added or not, if its found any one group which doesn't have
     * all templates and domains then it's as not added.
     *
     * @param groupId
     * @param vTenantTech
     * @param roleNameVsId
     * @param grpUserId
     * @param groupAddUniqueDelegatedRows
     * @param delegatedRows
     * @param groupUpdateUniqueDelegatedRows
     * @param allTemplatesDelegatedInTenantForGroup
     * @param allDomainsDelegatedInTenantForGroup
     * @throws DataAccessException
     */
    private static void setUserDelegatedRolesFromGroup(String groupId, DataObject vTenantTech, HashMap<String, Long> roleNameVsId, Long grpUserId, HashMap<Long, HashMap<Long, ArrayList<Long>>> groupAddUniqueDelegatedRows, JSONArray delegatedRows, HashBasedTable<String, String, HashSet<String>> groupUpdateUniqueDelegatedRows, HashMap<String, Boolean> allTemplatesDelegatedInTenantForGroup, HashMap<String, Boolean> allDomainsDelegatedInTenantForGroup) throws DataAccessException {
        // Each delegation row of the group carries one role, one virtual tenant and one delegated
        // tenant, which is either an account name or the all-accounts marker.
        Iterator<Row> rows = vTenantTech.getRows("O365GroupTechnicianDelegatedVTenants", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long roleId = (Long) row.get("ROLE_ID");
            Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
            String delegatedTenant = (String) row.get("DELEGATED_TENANT");
            // The role name comes from the ADSRoles rows of the joined result; roleNameVsId
            // collects name-to-ID pairs from every group for the finalize step.
            String roleName = (String) vTenantTech.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL)).get("ROLE_NAME");
            Long tenantId = null;
            roleNameVsId.put(roleName, roleId);
            JSONObject roleObj;
            // For a user not yet created, full role objects in the client JSON shape are built;
            // the account detail uses -1 for all accounts, the account ID for a configured
            // account, and is left out otherwise, with tenantId then null.
            if (grpUserId == null) {
                String vTenantName = (String) vTenantTech.getRow("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL)).get("VIRTUAL_TENANT_NAME");
                roleObj = new JSONObject().put("ROLE_DETAIL", new JSONObject().put("SERVER_VALUE", roleId).put("CLIENT_VALUE", roleName)).put("vTENANT_DETAIL", new JSONObject().put("SERVER_VALUE", vTenantId).put("CLIENT_VALUE", vTenantName));
                tenantId = null;
                if (delegatedTenant.equalsIgnoreCase("o365.admin.technicians.delegated_object.all_accounts")) {
                    roleObj.put("ACCOUNT_DETAIL", new JSONObject().put("SERVER_VALUE", -1).put("CLIENT_VALUE", delegatedTenant));
                    tenantId = -1L;
                } else if (vTenantTech.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedTenant, QueryConstants.EQUAL, false)) != null) {
                    Row accRow = vTenantTech.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedTenant, QueryConstants.EQUAL, false));
                    tenantId = (Long) accRow.get("O365_ACCOUNT_ID");
                    roleObj.put("ACCOUNT_DETAIL", new JSONObject().put("SERVER_VALUE", tenantId).put("CLIENT_VALUE", delegatedTenant));
                }
                // Repeats across groups are dropped by tenant, virtual tenant and role before the
                // role object is appended to delegatedRows.
                checkAndAddGroupsDelegatedRoles(groupAddUniqueDelegatedRows, tenantId, vTenantId, roleId, delegatedRows, roleObj);
            } else {
                // For an existing user only tenant and role name pairs are collected, each with
                // the set of its virtual tenant IDs stored as strings.
                Row accRow = vTenantTech.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedTenant, QueryConstants.EQUAL, false));
                if (accRow != null) {
                    tenantId = (Long) accRow.get("O365_ACCOUNT_ID");
                }
                if (groupUpdateUniqueDelegatedRows.contains(delegatedTenant, roleName)) {
                    groupUpdateUniqueDelegatedRows.get(delegatedTenant, roleName).add(String.valueOf(vTenantId));
                } else {
                    groupUpdateUniqueDelegatedRows.put(delegatedTenant, roleName, new HashSet());
                    groupUpdateUniqueDelegatedRows.get(delegatedTenant, roleName).add(String.valueOf(vTenantId));
                }
            }
            // Every tenant this group delegates is seeded as having all templates and domains,
            // which the template and domain helpers may then lower to false.
            markTemplatesAndDomainsAsExistForTenant(delegatedTenant, allTemplatesDelegatedInTenantForGroup, allDomainsDelegatedInTenantForGroup);
        }
    }

    /**
     * if groups have all templates delegated through out the virtual tenant then we'll assign it as existed
     *
     * @param delegatedTenant
     * @param allTemplatesDelegatedInTenantForGroup
     * @param allDomainsDelegatedInTenantForGroup
     */
    private static void markTemplatesAndDomainsAsExistForTenant(String delegatedTenant, HashMap<String, Boolean> allTemplatesDelegatedInTenantForGroup, HashMap<String, Boolean> allDomainsDelegatedInTenantForGroup) {
        // A tenant that appears in several delegation rows of the same group is seeded only once,
        // and an existing flag is never overwritten here.
        if (!allTemplatesDelegatedInTenantForGroup.containsKey(delegatedTenant)) {
            allTemplatesDelegatedInTenantForGroup.put(delegatedTenant, true);
        }
        if (!allDomainsDelegatedInTenantForGroup.containsKey(delegatedTenant)) {
            allDomainsDelegatedInTenantForGroup.put(delegatedTenant, true);
        }
    }

    /**
     * Takes role id and virtual tenant id as input and do set difference for adding roles. Marks this role and its corresponding virtual tenants to an
     * existing hashmap incase if the roles and virtual tenants are not added to a users.
     *
     * @param groupAddUniqueDelegatedRows
     * @param tenantId
     * @param vTenantId
     * @param roleId
     * @param delegatedRows
     * @param roleObj
     */
    private static void checkAndAddGroupsDelegatedRoles(HashMap<Long, HashMap<Long, ArrayList<Long>>> groupAddUniqueDelegatedRows, Long tenantId, Long vTenantId, Long roleId, JSONArray delegatedRows, JSONObject roleObj) {
        // Nested map of tenant ID to virtual tenant ID to role IDs; a role object is appended only
        // the first time its triple is seen. Example: (5, 1, 3) appends, a second (5, 1, 3) is
        // skipped, while (5, 1, 4) and (5, 2, 3) each append.
        if (groupAddUniqueDelegatedRows.containsKey(tenantId)) {
            if (groupAddUniqueDelegatedRows.get(tenantId).containsKey(vTenantId)) {
                HashMap<Long, ArrayList<Long>> map = groupAddUniqueDelegatedRows.get(tenantId);
                ArrayList<Long> list = map.get(vTenantId);
                if (!list.contains(roleId)) {
                    list.add(roleId);
                    delegatedRows.put(roleObj);
                }
            } else {
                HashMap<Long, ArrayList<Long>> map = groupAddUniqueDelegatedRows.get(tenantId);
                ArrayList<Long> list = new ArrayList();
                list.add(roleId);
                map.put(vTenantId, list);
                groupAddUniqueDelegatedRows.put(tenantId, map);
                delegatedRows.put(roleObj);
            }
        } else {
            HashMap<Long, ArrayList<Long>> map = new HashMap();
            ArrayList<Long> list = new ArrayList();
            list.add(roleId);
            map.put(vTenantId, list);
            groupAddUniqueDelegatedRows.put(tenantId, map);
            delegatedRows.put(roleObj);
        }
    }

    /**
     * Removes the group mappings of the user. If makeAsDirectTechnician is set, only the inherited-from-group
     * property is removed so the user stays as direct technician, otherwise the delegated privileges are removed too.
     *
     * @param userId
     * @param makeAsDirectTechnician
     */
    public static void removeGroupMappingsFromUser(Long userId, boolean makeAsDirectTechnician) throws DataAccessException {
        // In direct-technician mode only the AaaUserProperty row marking the user as inherited
        // from a group is deleted and delegated rights stay; otherwise the user's delegated
        // virtual tenants, licenses, templates and objects are deleted.
        if (makeAsDirectTechnician) {
            DeleteQuery deleteQueryUserProperty = new DeleteQueryImpl("AaaUserProperty");
            Criteria criteriaUserProperty = new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL);
            criteriaUserProperty = criteriaUserProperty.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "USER_TYPE", QueryConstants.EQUAL, false));
            criteriaUserProperty = criteriaUserProperty.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_VALUE"), "INHERITED_FROM_GROUP", QueryConstants.EQUAL, false));
            deleteQueryUserProperty.setCriteria(criteriaUserProperty);
            CommonUtil.getPersistenceLite().delete(deleteQueryUserProperty);
        } else {
            DeleteQuery deleteQueryDelegatedVT = new DeleteQueryImpl("O365DelegatedVTenants");
            Criteria criteriaDelegatedVT = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL);
            deleteQueryDelegatedVT.setCriteria(criteriaDelegatedVT);
            CommonUtil.getPersistenceLite().delete(deleteQueryDelegatedVT);

            DeleteQuery deleteQueryLicense = new DeleteQueryImpl("O365TechnicianDelegatedLicenses");
            Criteria criteriaLicense = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "USER_ID"), userId, QueryConstants.EQUAL);
            deleteQueryLicense.setCriteria(criteriaLicense);
            CommonUtil.getPersistenceLite().delete(deleteQueryLicense);

            DeleteQuery deleteQueryTemplate = new DeleteQueryImpl("ADSTechnicianDelegatedTemplates");
            Criteria criteriaTemplate = new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "USER_ID"), userId, QueryConstants.EQUAL);
            deleteQueryTemplate.setCriteria(criteriaTemplate);
            CommonUtil.getPersistenceLite().delete(deleteQueryTemplate);

            DeleteQuery deleteQueryDelegatedObject = new DeleteQueryImpl("ADSTechnicianDelegatedObjects");
            Criteria criteriaDelegatedObject = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, QueryConstants.EQUAL);
            deleteQueryDelegatedObject.setCriteria(criteriaDelegatedObject);
            CommonUtil.getPersistenceLite().delete(deleteQueryDelegatedObject);
        }
        // In both modes the user's group mapping rows are deleted last.
        DeleteQuery deleteQueryGroupvsUser = new DeleteQueryImpl("O365GroupTechnicianVsUsers");
        Criteria criteriaGroupvsUser = new Criteria(Column.getColumn("O365GroupTechnicianVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
        deleteQueryGroupvsUser.setCriteria(criteriaGroupvsUser);
        CommonUtil.getPersistenceLite().delete(deleteQueryGroupvsUser);
    }

    /**
     * checks the user in Active Directory
     * after verifying, the distinguishedName of user is taken
     * using it, the mapped AD groups the user is member of are fetched
     *
     * @param userName
     * @param domainName
     * @return
     * @throws Exception if user not present in AD
     */
    public static ArrayList<String> getADGroupListforUser(String userName, String domainName) throws Exception {
        ArrayList userDetails = null;
        ArrayList<String> adAttributes = new ArrayList<String>();
        ArrayList<String> inheritedGroupIdList = new ArrayList<String>();
        adAttributes.add("distinguishedName");
        // The user must exist in AD under the given domain; otherwise the ad_user_not_found key is
        // thrown.
        userDetails = ADDomainHandler.isObjectPresent(userName, domainName, adAttributes, "user");
        if (userDetails != null && !userDetails.isEmpty()) {
            ArrayList dgList = (ArrayList<String>) ((Properties) userDetails.get(0)).get("distinguishedName");
            String distinguishedName = null;
            // Without a distinguishedName the membership lookup cannot run, so an empty list is
            // returned.
            if (dgList != null && !dgList.isEmpty()) {
                distinguishedName = (String) dgList.get(0);
                Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
                Long domainId = (Long) domainProperties.get("DOMAIN_ID");
                // Candidate groups are the group technicians configured for this AD domain; AD is
                // asked only about these GROUP_IDs, and an empty candidate list skips the AD call
                // and returns an empty list.
                DataObject dO = CommonUtil.getPersistenceLite().get("O365GroupTechnicians", new Criteria(Column.getColumn("O365GroupTechnicians", "AD_DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                Iterator<Row> rows = dO.getRows("O365GroupTechnicians");
                ArrayList<String> grpList = new ArrayList<String>();
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    grpList.add((String) row.get("GROUP_ID"));
                }
                if (!grpList.isEmpty()) {
                    userDetails = ADDomainHandler.getGroupsAttributeADUserMemberOf(domainName, distinguishedName, grpList);
                    if (userDetails != null && !userDetails.isEmpty()) {
                        for (int i = 0; i < userDetails.size(); i++) {
                            ArrayList uniqueId = (ArrayList<String>) ((Properties) userDetails.get(i)).get("objectGUID");
                            String uniqueIdForGroup = (String) uniqueId.get(0);
                            // Each returned objectGUID has its enclosing braces stripped so it
                            // matches the GROUP_ID format stored by addGroupTechnician.
                            uniqueIdForGroup = uniqueIdForGroup.substring(1, uniqueIdForGroup.length() - 1);
                            inheritedGroupIdList.add(uniqueIdForGroup);
                        }
                    }
                }
            } else {
                return inheritedGroupIdList;
            }
        } else {
            throw new Exception("o365.delegation.hdt_config.ad_user_not_found");
        }
        return inheritedGroupIdList;
    }

    /**
     * Uses the default resource bundle; userId is passed on as the logged-in user performing the
     * edit, not as a member of the group.
     */
    public static void updateGroupTechnician(JSONObject technicianDetails, Long userId) throws Exception {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        updateGroupTechnician(technicianDetails, userId, rb);
    }

    public static void updateGroupTechnician(JSONObject technicianDetails, Long loginUserId, ADSResourceBundle rb) throws Exception {
        try {
            /*
             * Check super admin overwritten existing technician otherwise append delegation details provided. 
             * If overwrite selected, previous privileges will be cleared 
             * If cross tenant delegation is not supported, only the default virtual tenant will be used.
             */
            Boolean overwriteExisting = technicianDetails.optBoolean("OVERWRITE_EXISTING");
            String groupId = technicianDetails.getString("GROUP_ID");
            String groupName = technicianDetails.optString("USER_NAME", null);
            String domainName = technicianDetails.optString("DOMAIN_NAME", null);
            String userType = technicianDetails.optString("USER_AUTH_TYPE", null);
            // isAuthorizedForUser runs before any deletion or write, so a refusal leaves the
            // group's stored delegation untouched.
            TechnicianUserHandler.isAuthorizedForUser(loginUserId, technicianDetails);
            /**
             * Group updation is not allowed for other technician if the logged in user belongs to the group.
             */
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(loginUserId);
            // A technician that inherits rights from this very group may not edit it; the key
            // contains o365.admin.technicians, so the catch below rethrows it unchanged.
            if (!authObject.inheritedGroupIds.isEmpty()) {
                if (authObject.inheritedGroupIds.contains(groupId)) {
                    throw new Exception("o365.admin.technicians.no_permission_modify_group_logged_in_user");
                }
            }
            JSONArray delegatedRows = technicianDetails.getJSONArray("DELEGATED_TENANTS");
            JSONArray delegatedTemplates = technicianDetails.optJSONArray("DELEGATED_TEMPLATES");
            JSONArray delegatedDomains = technicianDetails.optJSONArray("DELEGATED_DOMAINS");
            JSONObject delegatedLicenseDetails = technicianDetails.optJSONObject("DELEGATED_LICENSES");
            DataObject dataObject;
            // Append mode, which loads the existing rows, applies only when overwrite is off and
            // the license allows cross-tenant delegation; otherwise the group's virtual tenant
            // rows are deleted and a fresh empty DataObject collects the new rows.
            // OVERWRITE_EXISTING defaults to false.
            if (!overwriteExisting && LicenseManager.getInstance().isCrossTenantDelegation()) {
                dataObject = CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedVTenants", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "GROUP_ID"), groupId, QueryConstants.EQUAL));
            } else {
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "GROUP_ID"), groupId, QueryConstants.EQUAL));
                
                // If the request is not bulk action group edit, then delete the object templates and domains mappings
                if (!technicianDetails.optBoolean("IS_CENTRALISED_REQUEST", false)) {
                    CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "GROUP_ID"), groupId, QueryConstants.EQUAL));
                    CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedTemplates", "GROUP_ID"), groupId, QueryConstants.EQUAL));
                }
                dataObject = new WritableDataObject();
            }
            JSONArray auditParameters = new JSONArray();
            // Virtual tenant names by ID, used only to word audit entries; each name is passed
            // through rb.getString when written.
            DataObject dataObjectVT = CommonUtil.getPersistence().get("O365VirtualTenantDetails", (Criteria) null);
            HashMap<Long, String> vtsIdVsName = new HashMap<>();
            Iterator<Row> rows = dataObjectVT.getRows("O365VirtualTenantDetails");

            while (rows.hasNext()) {
                Row row = rows.next();
                vtsIdVsName.put((Long) row.get("VIRTUAL_TENANT_ID"), (String) row.get("VIRTUAL_TENANT_NAME"));
            }
            HashMap<String, String> tenantVsDomains = new HashMap<>();
            // delegatedDomains comes from optJSONArray, so DELEGATED_DOMAINS may be absent. Each
            // tenant's domains are joined with ", ";
            // the final two characters trim the trailing separator, for example "a.com, b.com".
            if(delegatedDomains != null && delegatedDomains.length()>0){
                for (int i = 0; i < delegatedDomains.length(); i++) {
                    JSONObject jsonObject = delegatedDomains.getJSONObject(i);
                    String tenantName = jsonObject.optString("TENANT_NAME", null);
                    JSONArray array = jsonObject.getJSONArray("DOMAINS");
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < array.length(); j++) {
                        sb.append(array.optString(j, null));
                        sb.append(", ");
                    }
                    if (sb.length() > 0) {
                        sb.delete(sb.length() - 2, sb.length());
                    }
                    tenantVsDomains.put(tenantName, sb.toString());
                }
            }
            for (int i = 0; i < delegatedRows.length(); i++) {
                JSONObject delegatedRow = delegatedRows.getJSONObject(i);
                Long roleid = delegatedRow.getLong("ROLE_ID");
                String tenantName = delegatedRow.optString("ACCOUNT_NAME", null);


                // When domains are delegated for this tenant, one audit entry lists the role with
                // its domains, and the per-virtual-tenant audit entry below is then skipped for
                // it.
                if (delegatedDomains != null && delegatedDomains.length() > 0 && tenantVsDomains.get(tenantName) != null) {
                    JSONObject auditParam = new JSONObject();
                    auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                    auditParam.put("PARAMETER_NAME", tenantName);
                    auditParam.put("PARAMETER_VALUE", delegatedRow.optString("ROLE_NAME") + " (" + rb.getString("o365.delegation.audit.domains") + " - " + tenantVsDomains.get(tenantName) + " )");
                    auditParameters.put(auditParam);
                }

                // skipCrit matches an existing row of this group and role whose tenant is this
                // tenant or the all-accounts marker, so a role already held for all accounts is
                // not added again for a single tenant.
                Criteria skipCrit = new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "GROUP_ID"), groupId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "ROLE_ID"), (Object) roleid, QueryConstants.EQUAL));
                Criteria tenantCrit = new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "DELEGATED_TENANT"), "o365.admin.technicians.delegated_object.all_accounts", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "DELEGATED_TENANT"), tenantName, QueryConstants.EQUAL, false));
                skipCrit = tenantCrit.and(skipCrit);
                // Without cross-tenant delegation each row goes to the default virtual tenant with
                // no duplicate check, since the group's rows were deleted above in this mode.
                if (!LicenseManager.getInstance().isCrossTenantDelegation()) {
                    Row row = new Row("O365GroupTechnicianDelegatedVTenants");
                    row.set("VIRTUAL_TENANT_ID", VirtualTenantsHandler.getDefaultVTenantId());
                    row.set("ROLE_ID", (Object) roleid);
                    row.set("DELEGATED_TENANT", tenantName);
                    row.set("GROUP_ID", groupId);
                    dataObject.addRow(row);
                } else {
                    JSONArray vTenantArray = delegatedRow.getJSONArray("vTENANT_ID");
                    // An empty vTENANT_ID list falls back to the default virtual tenant only when
                    // virtual tenants are not supported; otherwise no row is added for that
                    // delegation.
                    if (vTenantArray.length() == 0 && !VirtualTenantsHandler.isVirtualTenantSupported()) {
                        vTenantArray.put(VirtualTenantsHandler.getDefaultVTenantId());
                    }
                    for (int j = 0; j < vTenantArray.length(); ++j) {
                        Criteria vTenantCrit = skipCrit.and(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "VIRTUAL_TENANT_ID"), (Object) vTenantArray.getLong(j), QueryConstants.EQUAL));
                        // A row is added only when neither the loaded existing rows nor rows added
                        // earlier in this request already match group, role, tenant and virtual
                        // tenant.
                        if (dataObject.getRow("O365GroupTechnicianDelegatedVTenants", vTenantCrit) == null) {
                            Row row = new Row("O365GroupTechnicianDelegatedVTenants");
                            row.set("VIRTUAL_TENANT_ID", vTenantArray.getLong(j));
                            row.set("ROLE_ID", roleid);
                            row.set("DELEGATED_TENANT", tenantName);
                            row.set("GROUP_ID", groupId);
                            dataObject.addRow(row);
                            if(tenantVsDomains.get(tenantName)==null){
                                JSONObject auditParam = new JSONObject();
                                auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                                auditParam.put("PARAMETER_NAME", tenantName);
                                auditParam.put("PARAMETER_VALUE", delegatedRow.optString("ROLE_NAME") + " (" + rb.getString("o365.delegation.activity.virtual_tenant") + " - " + rb.getString(vtsIdVsName.get(vTenantArray.getLong(j))) + " )");
                                auditParameters.put(auditParam);
                            }
                        }
                    }
                }
            }
            /**
             * Delegating licenses rights to the user
             *
             * @param delegatedLicenseDetails
             */
            TechnicianUserHandler.delegateGroupLicenses(delegatedLicenseDetails, groupId, overwriteExisting);
            // Templates and domains the group already has are kept, not added again.
            dataObject.merge(CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedTemplates", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedTemplates", "GROUP_ID"), groupId, QueryConstants.EQUAL)));
            // Only DOMAINS-type object rows are merged; in overwrite mode outside a centralised
            // request these were deleted above, so nothing comes back and the delegate calls start
            // from empty.
            dataObject.merge(CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedObjects", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "GROUP_ID"), groupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL))));
            /**
             * Delegating task templates privilege to the user
             *
             * @param delegatedTemplates
             * @param dataObject
             */
            TechnicianUserHandler.delegateGroupMgmtTemplates(delegatedTemplates, dataObject, groupId);
            /**
             * Delegating Office 365 domains privilege to the user
             *
             * @param delegatedDomains
             * @param dataObject
             */
            TechnicianUserHandler.delegateGroupO365Domains(delegatedDomains, dataObject, groupId);
            /**
             * Update Privilege to update technician details.
             */
            CommonUtil.getPersistence().update(dataObject);

            // Two closing audit entries record the lowercased group ID and the authentication type
            // under DOMAIN_NAME, and the whole change is written as one MODIFIED technician audit
            // on the group name.
            JSONObject auditParam = new JSONObject();
            auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.GROUP_ID);
            auditParam.put("PARAMETER_NAME", domainName);
            auditParam.put("PARAMETER_VALUE", groupId.toLowerCase());
            auditParameters.put(auditParam);
            JSONObject auditParamForAuthType = new JSONObject();
            auditParamForAuthType.put("SUB_CATEGORY_ID", HDTAuditHandler.AUTHENTICATION_TYPE);
            auditParamForAuthType.put("PARAMETER_NAME", domainName);
            auditParamForAuthType.put("PARAMETER_VALUE", userType.equalsIgnoreCase("AD_USER") ? "AD Authentication" : "Microsoft365 Authentication");
            auditParameters.put(auditParamForAuthType);
            JSONObject auditObject = new JSONObject();
            auditObject.put("AUDIT_PARAMS", auditParameters);
            auditObject.put("MANAGED_ON", groupName);
            auditObject.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
            auditObject.put("AUDIT_ACTION_ID", HDTAuditHandler.MODIFIED);
            HDTAuditHandler.updateHDDAudit(auditObject, true);
            // Users currently mapped to the group get their authorization objects rebuilt,
            // dashboard caches cleared and running task details dropped, then their group mappings
            // refreshed by TechnicianUserHandler.
            Criteria crit = new Criteria(Column.getColumn("O365GroupTechnicianVsUsers", "GROUP_ID"), (Object) groupId, QueryConstants.EQUAL);
            List<Long> list = DBUtil.getColumnValuesAsArray("O365GroupTechnicianVsUsers", "USER_ID", crit);
            if (list.size() > 0) {
                HDTAuthObject.reinitHDTAuthObject(list);
                DashboardHandler.invalidateGraphCachesForUsers((List) list);
                TaskStatusHandler.removeRunningTaskDetailsForUser(list);
                TechnicianUserHandler.getUserDetailsForUpdatingGroupMappings((ArrayList<Long>) list);
            }
        } catch (Exception e) {
            // Exceptions whose message contains o365.admin.technicians pass through as resource
            // keys; all others, including one with a null message, become the generic
            // update-failed key.
            if (e.getMessage() != null && e.getMessage().contains("o365.admin.technicians")) {
                throw e;
            }
            throw new Exception("o365.admin.technicians.user_updated_failed");
        }
    }
    /**
    * Returns a JSON array containing group details (ID, name, precedence)
    * for the given domain ID. Used while changing the precedence of multiple
    * groups associated with that domain.
    */
    public static JSONArray getGroupsPrecedence(long domainId) {
        JSONArray groups = new JSONArray();
        try {
            // Only AD groups of the given domain are listed; if an error occurs it is logged and
            // the groups gathered before it are returned.
            Criteria criteria = new Criteria(Column.getColumn("O365GroupTechnicians", "AUTH_TYPE"), "AD",QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365GroupTechnicians", "AD_DOMAIN_ID"),domainId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistenceLite().get
            ("O365GroupTechnicians", criteria);
            Iterator groupRows = dataObject.getRows("O365GroupTechnicians");
            while (groupRows.hasNext()) {
                Row row = (Row) groupRows.next();
                JSONObject group = new JSONObject();
                group.put("GROUP_ID", row.get("GROUP_ID"));
                group.put("GROUP_NAME", row.get("DISPLAY_NAME"));
                group.put("PRECEDENCE", row.get("PRECEDENCE"));
                groups.put(group);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return groups;
    }
    /**
    * Updates the precedence values of AD groups
    * @param groupsPrecedenceOrder JSON containing group ID & their corresponding precedence values 
    * @param accId domain ID
    */
    public static void updateGroupsPrecedence(JSONObject groupsPrecedenceOrder, long accId)
    {
        try {
            // Rows are matched on AD_DOMAIN_ID, so accId is an AD domain ID; keys of
            // groupsPrecedenceOrder are GROUP_IDs, so a map holding only g1 with 2 changes g1 and
            // leaves other groups as they were. Errors are only logged.
            String acctColumn = "AD_DOMAIN_ID";
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365GroupTechnicians",
             new Criteria(Column.getColumn("O365GroupTechnicians", acctColumn), accId, QueryConstants.EQUAL));
            Iterator itr = dataObject.getRows("O365GroupTechnicians");
            while (itr.hasNext()) {
                Row r = (Row)itr.next();
                String groupId = ((r.get("GROUP_ID")).toString());
                if (groupsPrecedenceOrder.has(groupId)) {
                    r.set("PRECEDENCE", groupsPrecedenceOrder.getLong(groupId));
                    dataObject.updateRow(r);
                }
            }
            CommonUtil.getPersistenceLite().update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception ", e);
        }
    }

  /**
     * If Login user name already added as technician in group with specific user
     * type then if user mapped to that type will be returned else if user mapped
     * to other technician group it will decide user type of that technician
     * group(AD_USER, O365-User), If User not available in any technician group for
     * the specified domain then validate user as an login user hence throw an exception.
     *
     * @param loginUserId - To decide whether user is login or created from group.
     * @param loginUserName     - LoginUser Name
     * @param loginUserDomain   - LoginUser Domain
     * @param loginUserAuthType - decides whether AD_USER or O365_USER
     * @param accId             - to get group between account and technician.
     * @return loginUserType
     * @throws Exception - if user not available for o365_user or ad_user or
     *                   groups are not available for user. Or when login user not
     *                   blongs to any group.
     */
    public static String checkAndGetUserTypeIfUserIsMemberOfHDTGroups(Long loginUserId, String loginUserName, String loginUserDomain, String loginUserAuthType, Long accId, boolean isLogin, List<String> groupList) throws Exception {

        // On login the group list comes from the caller and possibly from AD; otherwise it is read
        // from the user's stored mappings.
        if (isLogin) {
            ArrayList<String> adGroupList = new ArrayList<>();
            List<String> enabledGroupList = new ArrayList<>();

            // For a new user the given groups are filtered to those not DISABLED; the result only
            // decides whether AD must be queried below.
            if (!groupList.isEmpty() && loginUserId == null) {
                Criteria enabledGroupCriteria = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupList.toArray(), QueryConstants.IN, false)
                        .and(new Criteria(Column.getColumn("O365GroupTechnicians", "STATUS"), "DISABLED", QueryConstants.NOT_EQUAL, false));

                enabledGroupList = DBUtil.getColumnValuesAsArray("O365GroupTechnicians", "GROUP_ID", enabledGroupCriteria);
            }

            // If there is no group present then need to get the groups from AD for AD user
            if (loginUserAuthType.equalsIgnoreCase("AD_USER")
                    || ((groupList.isEmpty() || enabledGroupList.isEmpty()) && loginUserId == null)) {
                adGroupList.addAll(TechnicianGroupHandler.getADGroupListforUser(loginUserName, loginUserDomain));
                loginUserAuthType= "AD_USER";
            }

            // With neither given nor AD groups, an existing user loses its rights and mappings,
            // and the method ends with the no-groups key.
            if (groupList.isEmpty() && adGroupList.isEmpty()) {
                if (loginUserId != null) {
                    TechnicianGroupHandler.removeGroupMappingsFromUser(loginUserId, false);;
                }
                loginUserAuthType = "No_Groups_Assigned";
            }
            /*
             * If multiple authentication type (AD & O365) present group then add only AD group which is common for both.
             */
            if (loginUserAuthType.equalsIgnoreCase("AD_USER")) {
                // The caller's list is cleared and refilled in place, which is how addUserToGroups
                // sees the AD group IDs instead of the ones it passed.
                groupList.clear();
                groupList.addAll(adGroupList);
            }
        } else {
            // For a non-login refresh the user's stored group IDs are appended to groupList;
            // having none clears the user's rights and ends with the no-groups key.
            Criteria criteria = new Criteria(Column.getColumn("O365GroupTechnicianVsUsers", "USER_ID"), (Object) loginUserId, QueryConstants.EQUAL);
            groupList.addAll(DBUtil.getColumnValuesAsArray("O365GroupTechnicianVsUsers", "GROUP_ID", criteria));
            if (groupList.isEmpty()) {
                TechnicianGroupHandler.removeGroupMappingsFromUser(loginUserId, false);;
                loginUserAuthType = "No_Groups_Assigned";
            }
        }
        if (loginUserAuthType.equalsIgnoreCase("No_Groups_Assigned")) {
            throw new Exception("o365.login.no_groups_associated");
        }
        return loginUserAuthType;
    }

    private static boolean checkIsUserMappedToAllGroups(Long loginUserId, List<String> enabledGroupList) {

        List<String> groupIdsForUser = GroupHandler.getGroupIdsForUser(loginUserId);
        
        // True only when the counts match and every enabled ID is mapped: mapped g1, g2 against
        // enabled g1, g2 gives true, while mapped g1 against enabled g1, g2 gives false.
        if(groupIdsForUser.size() == enabledGroupList.size()) {
            return groupIdsForUser.containsAll(enabledGroupList);
        }
        
        return false;
    }
    /**
     * 
     * @param loginUserId - Logged in user id to check whether groupDetail contains logged in user.
     * @param domainName - AD Domain name of technician
     * @param groupDetail - Information related to current group
     * @return isLoggedIn
     * @throws Exception 
     */
    private static boolean isLoggedInUserIsGroupMember(Long loginUserId, String domainName, ArrayList groupDetail) throws Exception{
        
        ArrayList<String> adAttribute = new ArrayList<String>();
        adAttribute.add("distinguishedName");
        // The user's objectGUID is read from its stored properties and used to find its
        // distinguishedName in AD.
        String objectGUID = UserHandler.getAAAUserPropertyValue("objectGUID", loginUserId);
        ArrayList userDnDetails = ADDomainHandler.getADUserAttribute("objectGUID", objectGUID, domainName, adAttribute);

        if (userDnDetails != null && !userDnDetails.isEmpty()) {
            ArrayList userDnList = (ArrayList<String>) ((Properties) userDnDetails.get(0)).get("distinguishedName");
            String userDN = null;
            if (userDnList != null && !userDnList.isEmpty()) {
                userDN = (String) userDnList.get(0);
            }

            ArrayList<String> groupDNList = (ArrayList<String>) ((Properties) groupDetail.get(0)).get("distinguishedName");
            String groupDn = null;
            if (groupDNList != null && !groupDNList.isEmpty()) {
                groupDn = groupDNList.get(0);
            }

            // Membership is decided in AD from the user and group distinguished names; a user not
            // found in AD counts as not a member.
            return ADDomainHandler.isUserMemberOfGroup(userDN, groupDn, domainName, adAttribute);
        }
        return false;
    }
    /**
     * Check whether same group name already exists in the group technicians of the given AD domain.
     * @param groupName
     * @param domainName
     * @return boolean whether group name is alerady exist or not
     */
    private static boolean isGroupNameAlreayExist(String groupName, String domainName) {
        try {
            // Joins to ADSDomainConfiguration so the name is matched only within the named domain;
            // any error is logged and treated as no duplicate.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365GroupTechnicians"));
            Criteria criteria = new Criteria(Column.getColumn("O365GroupTechnicians", "DISPLAY_NAME"), groupName, QueryConstants.EQUAL);
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(new Join("O365GroupTechnicians", "ADSDomainConfiguration", new String[] { "AD_DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "GROUP_ID"));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            return !dataObject.isEmpty() ? true  : false;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in isGroupNameAlreayExist check");
        }
        return false;
    }

    /**
    * Update group technician details using the following details..
    * DISPLAY_NAME, DESCRIPTION
    */
    public static void updateGroupTechnicianDetails(){
        LOGGER.log(Level.INFO, "Task started for updateGroupTechnicianDetails...");
        try {
            // Each AD domain with at least one group technician is synced; an exception from any
            // domain ends the loop, so later domains are skipped in that run.
            DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSDomainConfiguration", (Criteria) null);
            Iterator domainsIterator = dataObject.getRows("ADSDomainConfiguration");
        
            while(domainsIterator.hasNext()){
                Row domainRow = (Row) domainsIterator.next();
                Long domainId = (Long)domainRow.get("DOMAIN_ID");
                String domainName = (String)domainRow.get("DOMAIN_NAME");

                Criteria domainIdCriteria = new Criteria(Column.getColumn("O365GroupTechnicians", "AD_DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                List<String> groupObjectGuids = DBUtil.getColumnValuesAsArray("O365GroupTechnicians", "GROUP_ID", domainIdCriteria);
                if(!groupObjectGuids.isEmpty()){
                    startGroupTechnicianUpdateProcess(domainName, groupObjectGuids);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in updateGroupTechnicians method...", e);
        }
        LOGGER.log(Level.INFO, "Task Ended for updateGroupTechnicianDetails...");
    }

    private static void startGroupTechnicianUpdateProcess(String domainName, List<String> objectGuids) throws Exception{
        LOGGER.log(Level.INFO, "updateGroupTechnicianDetails started for domain ::"+domainName);
        // Domain credentials supply the connection and DEFAULT_NAMING_CONTEXT as search base;
        // sAMAccountName, description and objectGUID are fetched for each group.
        Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
        ArrayList<String> adAttributeList = new ArrayList<String>();
        adAttributeList.add("sAMAccountName");
        adAttributeList.add("description");
        adAttributeList.add("objectGUID");

        // GUIDs are sent to AD in batches of 100, with one LDAP query and one database batch
        // update per batch.
        List<List<String>> batches = getGuidsBatchByBatch(objectGuids);
        for (List<String> batch : batches) {
            String ldapQuery = ADDomainHandler.createGroupSearchQueryUsingGuids(new ArrayList<String>(batch));
            LOGGER.log(Level.FINE, "LDAP Query to fetching details for given group -"+ldapQuery+".");
            ArrayList<Properties> adObjectDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), adAttributeList, ldapQuery);

            updateGroupTechnicianDetailsInDB(adObjectDetails);
        }

        LOGGER.log(Level.INFO, "updateGroupTechnicianDetails ended for domain ::"+domainName);
    }

    private static void updateGroupTechnicianDetailsInDB(ArrayList<Properties> adObjectDetails) throws Exception {
        LOGGER.log(Level.INFO, "going to updateGroupTechnicianDetailsInDB batch size is :: " + adObjectDetails.size());
        Statement updateStatement = null;
        Connection conn = null;
        // All updates of a batch share one connection and one Statement; each AD object becomes
        // one UPDATE on O365GroupTechnicians matched on GROUP_ID, and executeBatch runs them
        // together.
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            updateStatement = conn.createStatement();
            for (Properties props:adObjectDetails) {
                String groupName = readFirstObjectValue(props,"sAMAccountName");
                String description = readFirstObjectValue(props,"description");
                // Description follows the rule used when adding a group: cut to 1024 characters,
                // or a dash when missing.
                description =   description != null ?  ((description.length() > 1024) ? description.substring(0, 1024) : description) : "-";
                String guid = readFirstObjectValue(props,"objectGUID");
                // Braces are stripped only when both are present, leaving other GUID formats
                // unchanged for the GROUP_ID match.
                if(guid.startsWith("{") && guid.endsWith("}")) {
                    guid = guid.substring(1, guid.length() - 1);
                }
                UpdateQuery updateQuery = new UpdateQueryImpl("O365GroupTechnicians");
                updateQuery.setUpdateColumn("DISPLAY_NAME",groupName);
                updateQuery.setUpdateColumn("DESCRIPTION",description);
                Criteria criteria = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"),guid,QueryConstants.EQUAL);
                updateQuery.setCriteria(criteria);
                String updateSqlQuery = relationalAPI.getUpdateSQL(updateQuery);
                updateStatement.addBatch(updateSqlQuery);
            }
            relationalAPI.executeBatch(updateStatement);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in updateGroupTechnicianDetailsInDB", e);
        } finally {
            if (updateStatement != null) {
                updateStatement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Returns the first element of a multi-valued AD attribute as text, or null when the value is
     * missing, empty or not an ArrayList.
     */
    private static String readFirstObjectValue(Properties props, String key) {

        Object value = props.get(key);

        if (value instanceof ArrayList){
            ArrayList list = (ArrayList) value;
            return list.isEmpty() ? null : list.get(0).toString();
        }
        return null;
    }

    // Split the list into smaller lists / batches (each batch contains 100 elements)
    private static <T> List<List<T>> getGuidsBatchByBatch(List<T> list) {
        // The counter gives each element its position, and position divided by 100 is its batch
        // key; LinkedHashMap keeps batches in input order, so 250 GUIDs give batches of 100, 100
        // and 50, and an empty list gives none.
        final AtomicInteger index = new AtomicInteger();
        return new ArrayList<>(list.stream()
                .collect(Collectors.groupingBy(i -> index.getAndIncrement() / 100,
                        LinkedHashMap::new, Collectors.toList()))
                .values());
    }
}
