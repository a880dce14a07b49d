/*
 * Handles HTTP requests that create, modify, enable, disable and delete help-desk technicians, and
 * writes a JSON body with STATUS, ERROR_CODE and MESSAGE keys. Each public handler first runs
 * processRequest, which stores an auth object and login id in the session; the authorization
 * checks and technician handlers read them later. Create and modify parse the delegations
 * parameter (a Domain array of name and delegatedRoleNames) and the userDetails parameter (an
 * array of domainName and userList), then check license and authorization. Failures are grouped
 * per domain into a MESSAGE array, and STATUS becomes SUCCESS only when that array is empty.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianListener;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.dashboard.UpdateDashboardLayout;
import com.adventnet.sym.adsm.common.webclient.delegation.TechnicianConfig;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class CentralisedTechnicianAPI {

    private static final Logger LOGGER = Logger.getLogger(CentralisedTechnicianAPI.class.getName());

    /**
     * Declared volatile so that a thread reading a non-null instance outside the lock in
     * getInstance sees a fully constructed object.
     */
    private static volatile CentralisedTechnicianAPI instance = null;

    /**
     * Lazily creates the single shared instance with double-checked locking. The second null test
     * inside the synchronized block keeps two threads that both passed the first test from each
     * creating an instance.
     */
    public static CentralisedTechnicianAPI getInstance() {
        if (instance == null) {
            synchronized (CentralisedTechnicianAPI.class) {
                if (instance == null) {
                    instance = new CentralisedTechnicianAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Adds one technician record for the users in userDetails, with the roles given per domain in
     * delegations. Three checks run in order, and the first that fails sets the error code:
     * license limit (HDT006), authorization (HDTOO2), and limited-admin role under the limited
     * license (HDT010). After that, a user-lookup error or a failed addition leaves STATUS at
     * FAILURE but lets the rest proceed.
     */
    public void createTechnician(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI going to execute action : ADD_CENTRALISED_TECHNICIAN");
        JSONObject responseJson = new JSONObject();
        JSONArray errorMessage = new JSONArray();
        JSONObject techObj = new JSONObject();
        // Must run before ClientUtil.getAuthObject below, because it puts the ADMP_AUTH_OBJECT and
        // ADMP_SESSION_LOGIN_ID attributes into the session.
        processRequest(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(I18NUtil.getLocale(request.getParameter("locale")));
        try{
            // FAILURE is the default and is overwritten only when no error entries were gathered.
            responseJson.put("STATUS","FAILURE");
            JSONArray delegations = new JSONObject(request.getParameter("delegations")).getJSONArray("Domain");
            JSONArray userDetails = new JSONArray(request.getParameter("userDetails"));

            Boolean isLog360LimitedLicense = CommonUtil.isLog360LimitedLicense();
            // The normal technician limit applies only outside the limited license, while the
            // limited-license limit is checked in every case. For example, with the limited
            // license active and the normal limit exceeded, only
            // isLog360LimitedLicenseLimitExceeded decides.
            if ((TechnicianHandler.isLicenseLimitExceeded(rb) && !isLog360LimitedLicense)
                    || CommonUtil.isLog360LimitedLicenseLimitExceeded()) {
                responseJson.put("ERROR_CODE","HDT006");
            }
            else if (!isAuthorized(ClientUtil.getAuthObject(request), userDetails, delegations, false)) {
                responseJson.put("ERROR_CODE","HDTOO2");
            } else if (isLog360LimitedLicense && !isLimitedAdminRole(delegations)) {
                responseJson.put("ERROR_CODE", "HDT010");
            } else {
                // Fixed settings for an API-created technician: no selected OUs, admin credentials
                // on, and an empty role-id string, since roles come per domain from
                // domainVsRoleList instead.
                techObj.put("selectedOUDetails", new JSONObject());
                techObj.put("adminCredential", true);
                techObj.put("roleIds", "");
                techObj.put("description", request.getParameter("DESCRIPTION"));

                Hashtable domainVsRoleList = getDomainVsRoleList(delegations);

                // Users that cannot be resolved are left out of the table, and their errors go
                // into errorMessage. Their domain key is still present even when it ends up with
                // an empty user object.
                Hashtable domainVsSelectedGuidList = getDomainVsSelectedGuidList(userDetails,errorMessage);

                Hashtable adminCredentials = new Hashtable();
                // Marks admin credentials as true for every delegated domain, keyed by the
                // canonical DOMAIN_NAME so the keys line up with domainVsRoleList.
                for(int i = 0 ; i < delegations.length() ; i++){
                    JSONObject delegDetail = delegations.getJSONObject(i);
                    adminCredentials.put(getDomainName(delegDetail.getString("name")),true);
                }
                
                // Starts empty, so when addNewObject throws, processErrorStatus below sees no
                // status entries and only the HDT007 entry from the catch is reported.
                ArrayList<Properties> status = new ArrayList<>();
                try {
                    status = TechnicianListener.addNewObject(request, techObj, domainVsRoleList, domainVsSelectedGuidList, adminCredentials, true);
                    // The help-desk dashboard layout is reset only after addNewObject returns
                    // normally.
                    UpdateDashboardLayout.getInstance().resetLayoutForHDT();
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : ADD_CENTRALISED_TECHNICIAN");
                    e.printStackTrace();
                    responseJson.put("ERROR_CODE","HDT007");
                    errorMessage.put(new JSONObject().put("MESSAGE", e.getMessage() != null ? e.getMessage() : "Failed to add technician").put("ERROR_CODE", "HDT007"));
                }
                // Merges each failed per-user status from addNewObject into errorMessage, grouped
                // by domain, next to any lookup errors already added.
                processErrorStatus(status, errorMessage, rb);

                if(errorMessage.length() == 0){
                    responseJson.put("STATUS","SUCCESS");
                }
                if(errorMessage.length() > 0) responseJson.put("MESSAGE",errorMessage);
            }
        }catch(Exception e){
            LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : ADD_CENTRALISED_TECHNICIAN");
            responseJson.put("ERROR_CODE","HDT007");
            // The exception message is used as a resource-bundle key, which matches the key string
            // that isAuthorized throws for a multi-domain delegation.
            responseJson.put("MESSAGE",rb.getString(e.getMessage()));
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI finished execution of action : ADD_CENTRALISED_TECHNICIAN");
        response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
        response.getWriter().write(responseJson.toString());
    }

    /**
     * Updates existing technicians user by user. For each one it rebuilds the per-domain role, OU
     * and admin-credential tables from the stored user and applies the requested roles, but only
     * on domains the caller is delegated for. Templates, groups, file servers and cloud-directory
     * accounts are read back from the stored user and passed through unchanged. A false result
     * from updateHelpDeskTechnician adds a per-user error under that user's domain.
     */
    public void modifyTechnician(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI going to execute action : UPDATE_CENTRALISED_TECHNICIAN");
        JSONObject responseJson = new JSONObject();
         JSONArray errorMessage = new JSONArray();
        processRequest(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(I18NUtil.getLocale(request.getParameter("locale")));
        try{
            responseJson.put("STATUS","FAILURE");
              JSONArray delegations = new JSONObject(request.getParameter("delegations")).getJSONArray("Domain");
              JSONArray userDetails = new JSONArray(request.getParameter("userDetails"));

             // Runs with isModify true, so isAuthorized also rejects changes to domains the caller
             // cannot manage on a technician's existing delegation.
             if(!isAuthorized(ClientUtil.getAuthObject(request), userDetails, delegations, true))
            {
                responseJson.put("ERROR_CODE","HDTOO2");
            }
             else if (CommonUtil.isLog360LimitedLicense() && !isLimitedAdminRole(delegations)) {
                responseJson.put("ERROR_CODE", "HDT010");
             } else {
                Hashtable domainVsRoleId = new Hashtable();
                Hashtable domainVsOUList = new Hashtable();
                Hashtable adminCredential = new Hashtable();
                Hashtable waadAccountsVsDetails = new Hashtable();
                String appendIncludedExcludedGroupOU = null;
                String excludeFromADMPGroup = null;
                HashMap includeGroupsMap = new HashMap();
                HashMap excludeGroupsMap = new HashMap();
                ArrayList<String> configuredDomains = new ArrayList<>();
                Boolean isAllFileServerSelected = false;
                // OU-based mode needs both the OU_BASED_DELEGATION parameter set to true and the
                // AddOus module licensed. It selects different user loaders, role-id shapes and
                // update overloads below.
                boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && LicenseMgr.getInstance().isModuleLicensed("AddOus");
                String description = request.getParameter("DESCRIPTION");
                String mail = request.getParameter("emailId");
                
                for(int i = 0 ; i <userDetails.length() ; i++){
                    JSONArray message = new JSONArray();
                    JSONObject userDetail = userDetails.getJSONObject(i);
                    JSONArray userList = userDetail.getJSONArray("userList");
                    String domainName = userDetail.getString("domainName");

                    for(int j = 0 ; j < userList.length() ; j++){
                        JSONObject errorMsg = new JSONObject();
                        String userName = userList.getString(j);
                        Long loginId = com.calvodex.ads.fw.util.CommonUtil.getLoginId(userName,ADSDomainHandler.getDomainFlatName(domainName));
                        ArrayList fileServerPropList = new ArrayList();
                        // configuredDomains is declared outside the loops, so it is cleared here
                        // to hold only the domains applied to the current user.
                        configuredDomains.clear();
                        Hashtable user = null;
                        boolean isDirectUser = TechnicianDataHandler.isDirectUser(loginId);
                        // Loads the technician's stored delegation data as a Hashtable. The keys
                        // read below (ADMP_OU_DETAILS, DOMAIN_ROLE_ID, ADMP_CONFIGURED_DOMAINS and
                        // others) come from this map.
                        user = isOUBasedDelegation?ADMPUserHandler.getOUBasedUser(loginId, rb, isDirectUser):ADMPUserHandler.getUser(loginId, rb, isDirectUser);
                        Hashtable ouDetails = (Hashtable)user.get("ADMP_OU_DETAILS");
                        Hashtable existingDomainVsRoleId = (Hashtable) user.get("DOMAIN_ROLE_ID");
                        ArrayList<String> existingConfiguredDomains = (ArrayList<String>) user.get("ADMP_CONFIGURED_DOMAINS");
                        Hashtable domainVsIsExcludeChildOU = new Hashtable();
                        Hashtable domainVsExcludedOUList = new Hashtable();
                        if(isOUBasedDelegation){
                            domainVsIsExcludeChildOU = (Hashtable) user.get("EXCLUDE_CHILD_OU_DETAILS");
                        }
                        adminCredential = (Hashtable) user.get("ADMIN_CREDENTIAL");
                        // Domains the calling user is delegated for; requested delegations on any
                        // other domain are skipped for this user.
                        ArrayList<String> loggedInUserDelegatedDomains = HDTDomainHandler.getDomainNamesList(ClientUtil.getAuthObject(request).getLoginId(), false);
                        
                        for(int k = 0 ; k <delegations.length() ; k++){
                            JSONObject delegDetail = delegations.getJSONObject(k);
                            String domain = delegDetail.getString("name");
                            // The caller's domain list is checked against the canonical name,
                            // while the tables below are keyed by the name exactly as given in the
                            // request.
                            if(loggedInUserDelegatedDomains.contains(getDomainName(domain))){
                            JSONArray delegatedRoles = delegDetail.getJSONArray("delegatedRoleNames");
                            if(isOUBasedDelegation){
                                // In OU-based mode a domain holds one role-id list per existing OU
                                // grouping. The requested roles are copied once for each existing
                                // entry, or once when the domain is new. For example, two stored
                                // entries give two copies of the same requested role-id list.
                                ArrayList<ArrayList> roleIds = (ArrayList<ArrayList>) existingDomainVsRoleId.get(domain);
                                ArrayList<ArrayList> roleIdInArrayList = new ArrayList<>();
                                if(roleIds !=null){
                                    for(int l=0;l<roleIds.size();l++)
                                        roleIdInArrayList.add(ADMPRoleHandler.getRoleId(delegatedRoles));
                                }else{
                                    roleIdInArrayList.add(ADMPRoleHandler.getRoleId(delegatedRoles));
                                }
                                domainVsRoleId.put(domain,roleIdInArrayList);
                                // A newly added domain gets empty exclude-child-OU and excluded-OU
                                // entries. The excluded-OU entry is keyed by the domain's default
                                // naming context from DomainInfoCache.
                                if(!domainVsIsExcludeChildOU.containsKey(domain)){
                                    domainVsExcludedOUList.put(DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domain),new ArrayList());
                                    domainVsIsExcludeChildOU.put(domain,new ArrayList());
                                }
                            }else{
                                domainVsRoleId.put(domain,ADMPRoleHandler.getRoleId(delegatedRoles));
                            }
                            ArrayList ouDetail = new ArrayList();
                            // A domain that is already configured keeps its stored OU details. A
                            // new domain starts with an empty OU list and admin credentials set to
                            // true.
                            if (existingConfiguredDomains.contains(domain)) {
                                ouDetail = (ArrayList) ouDetails.get(domain);
                            } else {
                                adminCredential.put(domain, true);
                            }
                            // The OU table is keyed by the domain's DN name, not by the request
                            // name used for the role table.
                            domainVsOUList.put(DomainHandler.getDomainDNName(domain), ouDetail);
                            //should add a new domain name.
                            configuredDomains.add(domain);
                        }
                        }
                        String templateList = (String)user.get("ADMP_TEMPLATE_DETAILS");
                        ArrayList<String> allDomains = DomainUtil.getConfiguredDomainNamesList();
                        // Adds to the stored template string the layout IDs of every selected
                        // template category, across all configured domains.
                        templateList = TechnicianConfig.addLayouIdsOfAllSelectedTemplateCategories(loginId, "User", templateList, allDomains, rb);
                        appendIncludedExcludedGroupOU =   (String) user.get("APPEND_GROUPS");
                        includeGroupsMap = (HashMap) user.get("INCLUDE_GROUP");
                        excludeGroupsMap = (HashMap) user.get("EXCLUDE_GROUP");
                        
                        // Reads back the technician's current file-server assignments and turns
                        // each entry into Properties with OBJECT_GUID and NAME, so the update
                        // keeps them. A missing isAllSelected flag counts as false.
                        JSONObject fileServerListJSON = FcJSONUtility.mapToJSONObject(HelpdeskUtil.getFileServersList(new Long[] { loginId }, "ADMPUserAllfileserverMap", "ADMPUsersFileServerMap", "LOGIN_ID", true, "User", true));
                        if (fileServerListJSON != null) {
                            JSONArray fileServerList = fileServerListJSON.getJSONArray("fileServerList");
                            isAllFileServerSelected = fileServerListJSON.optBoolean("isAllSelected", false);
                            for (int k = 0; k < fileServerList.length(); k++) {
                                JSONObject fileServer = fileServerList.getJSONObject(k);
                                Properties fsProp = new Properties();
                                fsProp.put("OBJECT_GUID", fileServer.getString("OBJECT_GUID"));
                                fsProp.put("NAME", fileServer.getString("NAME"));
                                fileServerPropList.add(fsProp);
                            }
                        }

                        JSONObject techUserDetails = isOUBasedDelegation?TechnicianConfig.getOUBasedUserDetails(request, user, rb):TechnicianConfig.getUserDetails(request, user, rb);
                        JSONArray configuredWaadAccounts = new JSONArray();
                        JSONObject waadDomainList = techUserDetails.getJSONObject("WAADDomainList");
                        // Keeps only the cloud-directory domains flagged isWaadAccountSelected,
                        // then builds their detail table from the same WAADDomainList object.
                        for (Object waadDomain : waadDomainList.optJSONArray("o365Domains")) {
                            JSONObject waadDomainH = (JSONObject) waadDomain;
                            if(waadDomainH.optBoolean("isWaadAccountSelected")) {
                                configuredWaadAccounts.put(waadDomainH.get("WaadDomainName"));
                            }
                        }
                        waadAccountsVsDetails = TechnicianConfig.getWaadAccountsVsDetails(configuredWaadAccounts,waadDomainList);
                        excludeFromADMPGroup =   (String) user.get("EXCLUDE_FROM_ADMP_GROUP");
                                                
                        boolean status = false;
                        // True when some requested delegations were skipped because the caller is
                        // not delegated for them. For example, 3 delegations with 2 applied give
                        // true, so the last update argument becomes false.
                        boolean isDBSyncNeeded = delegations.length() != configuredDomains.size();
                        if(isOUBasedDelegation){
                            Hashtable excludeouDetails = (Hashtable)user.get("EXCLUDE_CHILD_OU_LIST");
                            Properties properties = null;
                            // For each already-configured domain, the stored excluded-OU list is
                            // converted and put under its default naming context. This replaces
                            // any empty entry added above for the same context.
                            for(String domain : existingConfiguredDomains){
                                properties = DomainUtil.getDomainDetails(domain,"DOMAIN_NAME");
                                String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
                                ArrayList domainVsExcludedOUDetails = (ArrayList)excludeouDetails.get(domain);
                                domainVsExcludedOUList.put(defaultNamingContext,TechnicianConfig.getOUDetailsAsArrayList(domainVsExcludedOUDetails));
                            }
                            // The OU-based overload also takes the exclude-child-OU and
                            // excluded-OU tables. The other arguments match the call in the else
                            // branch.
                            status = TechnicianHandler.updateHelpDeskTechnician(loginId, description, mail, domainVsRoleId, domainVsOUList, domainVsIsExcludeChildOU, domainVsExcludedOUList, templateList, adminCredential, appendIncludedExcludedGroupOU, includeGroupsMap, excludeGroupsMap, configuredDomains.toArray(new String[configuredDomains.size()]), isAllFileServerSelected, fileServerPropList, new String(), new ArrayList(), waadAccountsVsDetails, null, (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"), rb, "EDIT_TECHNICIAN",excludeFromADMPGroup,!isDBSyncNeeded);
                        }else{
                            status = TechnicianHandler.updateHelpDeskTechnician(loginId, description, mail, domainVsRoleId, domainVsOUList, templateList, adminCredential, appendIncludedExcludedGroupOU, includeGroupsMap, excludeGroupsMap, configuredDomains.toArray(new String[configuredDomains.size()]), isAllFileServerSelected, fileServerPropList, new String(), new ArrayList(), waadAccountsVsDetails, null, (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"), rb, "EDIT_TECHNICIAN",excludeFromADMPGroup,!isDBSyncNeeded);
                        }

                        // Only a false return is reported here. An exception from any step for
                        // this user ends the whole request in the outer catch.
                        if (!status) {
                            errorMsg.put("userName", userName);
                            errorMsg.put("MESSAGE", "Failed updating user");
                            message.put(errorMsg);
                            LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : UPDATE_CENTRALISED_TECHNICIAN for user : "+userName);
                        }
                    }
                    // Domains without failures add no entry, so an empty errorMessage means every
                    // user was updated.
                    if(message.length() == 0) continue;
                    JSONObject messageJson = new JSONObject();
                    messageJson.put("MESSAGE", message);
                    messageJson.put("domainName", userDetail.getString("domainName"));
                    errorMessage.put(messageJson);
                }
                if(errorMessage.length() == 0){
                    responseJson.put("STATUS","SUCCESS");
                }else {
                    responseJson.put("MESSAGE",errorMessage);
                }
            }
         }catch(Exception e){
            LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : UPDATE_CENTRALISED_TECHNICIAN");
            responseJson.put("ERROR_CODE","HDT007");
            // As in createTechnician, the exception message is looked up as a resource-bundle key.
            responseJson.put("MESSAGE",rb.getString(e.getMessage()));
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI finished execution of action : UPDATE_CENTRALISED_TECHNICIAN");
        response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
        response.getWriter().write(responseJson.toString());
     }

    /**
     * Enables or disables each listed technician through doAction, depending on the request
     * parameter named action.
     */
    public void enableDisableTechnician(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject responseJson = doAction(request, "ENABLE_DISABLE_CENTRALISED_TECHNICIAN");
        response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
        response.getWriter().write(responseJson.toString());
    }

    /**
     * Deletes each listed technician through doAction. A user whose login id is not found is
     * counted as deleted.
     */
    public void deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject responseJson = doAction(request, "DELETE_CENTRALISED_TECHNICIAN");
        response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
        response.getWriter().write(responseJson.toString());
    }

    /**
     * True only when every delegation resolves to role ids that all equal the limited admin role
     * id. An empty delegations array gives true.
     */
    private boolean isLimitedAdminRole (JSONArray delegations) {
        for (int index = 0; index < delegations.length(); index++) {
            JSONArray roleNames = delegations.getJSONObject(index).getJSONArray("delegatedRoleNames");
            // The array is sized from the number of role names, and toArray grows or trims it to
            // the number of ids that getRoleId returns.
            Long[] roleIds = (Long[]) ADMPRoleHandler.getRoleId(roleNames).toArray(new Long[roleNames.length()]);
            if (!isLimitedAdminRoleId(roleIds)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * For example, [ADMIN_LIMITED_ROLE_ID, 5] returns false at the second id, and an empty array
     * returns true.
     */
    private boolean isLimitedAdminRoleId(Long[] roleIds){
        for(Long roleId :roleIds){
            if(!roleId.equals(DelegationUtil.ADMIN_LIMITED_ROLE_ID)){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Shared per-user loop for enable, disable and delete. Each user is first checked for the
     * technician action on their domain. A user who fails that check, the license checks or the
     * action itself gets an error entry and processing moves on to the next user. Only a failure
     * outside the per-user try, such as unparsable userDetails, ends with HDT007 for the whole
     * request.
     */
    private JSONObject doAction(HttpServletRequest request, String action) {
        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI going to execute action : " + action);
        processRequest(request);
        JSONObject responseJson = new JSONObject();
        JSONArray errorMessage = new JSONArray();
        try {
                responseJson.put("STATUS","FAILURE");
                JSONArray userDetails = new JSONArray(request.getParameter("userDetails"));
                Boolean isSuccess = false;
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(I18NUtil.getLocale(request.getParameter("locale")));

                for(int i = 0 ; i <userDetails.length() ; i++){
                    JSONArray message = new JSONArray();
                    JSONObject userDetail = userDetails.getJSONObject(i);
                    JSONArray userList = userDetail.getJSONArray("userList");
                    // The canonical domain name is used for the login lookup and the authorization
                    // check, while error entries report the domainName exactly as the request gave
                    // it.
                    String domainName = getDomainName(userDetail.getString("domainName"));

                    for(int j = 0 ; j < userList.length(); j++){
                        JSONObject errorMsg = new JSONObject();
                        String userName = userList.getString(j);
                        Long loginId = null;
                        loginId = com.calvodex.ads.fw.util.CommonUtil.getLoginId(userName,ADSDomainHandler.getDomainFlatName(domainName));
                        Properties prop = new Properties ();
                        String errorText = null;
                        // The check passes when the caller holds TECHNICIAN_ACTION_ID on this
                        // domain. It also passes under the limited license when the session's
                        // login id equals ADMIN_LOGIN_ID.
                        if(!ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.TECHNICIAN_ACTION_ID) && 
                                !(CommonUtil.isLog360LimitedLicense() && ((ADMPAuthObject)request.getSession(false).getAttribute("ADMP_AUTH_OBJECT")).getLoginId().equals(DelegationUtil.ADMIN_LOGIN_ID))){
                            errorMsg.put("userName", userName);
                            errorMsg.put("ERROR_CODE", "HDTOO2");
                            LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : " + action+ " for user : "+userName+ " Reason : User not authorised");
                            message.put(errorMsg);
                            continue;
                        }
                        try {
                            switch (action) {
                                case "ENABLE_DISABLE_CENTRALISED_TECHNICIAN":
                                        // Any value of the action parameter other than enable is
                                        // handled as a disable.
                                        boolean isEnable = request.getParameter("action").equals("enable");
                                    if (isEnable) {
                                        String errorCode = null;
                                        Boolean isLog360LimitedLicense = CommonUtil.isLog360LimitedLicense();
                                        // License checks run only when enabling, because disabling
                                        // never adds an active technician. This is the same limit
                                        // rule as in createTechnician, but it is applied to the
                                        // roles already stored for the user.
                                        if ((TechnicianHandler.isLicenseLimitExceeded(rb) && !isLog360LimitedLicense) 
                                                || CommonUtil.isLog360LimitedLicenseLimitExceeded()) {
                                            errorCode = "HDT006";
                                        } else if (isLog360LimitedLicense 
                                                && !isLimitedAdminRoleId(HelpdeskUtil.getRoleIdsForUser(loginId))) {
                                            errorCode = "HDT010";
                                        }
                                        if (errorCode != null) {
                                            // errorCode can only be HDT006 or HDT010 here, so the
                                            // log text is picked from those two.
                                            String msg = errorCode.equals("HDT006") ? "License limit exceeded" : "Delegated Role Not Available";
                                            errorMsg.put("userName", userName);
                                            errorMsg.put("ERROR_CODE", errorCode);
                                            LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : " + action + " for user : " + userName + " Reason : "+ msg);
                                            message.put(errorMsg);
                                            continue; 
                                        }
                                    }
                                    // The status string is chosen from the enable flag and passed
                                    // to updateAccountStatus, with the error text set beforehand
                                    // in case the update fails.
                                    String status = isEnable ? "DEACTIVATED" : "ACTIVE";
                                    errorText = !isEnable ? "Failed to Disable" : "Failed to Enable";
                                    prop = TechnicianListener.updateAccountStatus(loginId.toString(), status, request, rb, "false", true);
                                    // Success means the returned Properties has no ErrorMessage
                                    // key. On failure, a UIStatusMessage value replaces the
                                    // generic error text.
                                    isSuccess = prop.get("ErrorMessage") == null;
                                    if (!isSuccess && prop.containsKey("UIStatusMessage")) {
                                        errorText = prop.getProperty("UIStatusMessage");
                                    }
                                    break;
                                case "DELETE_CENTRALISED_TECHNICIAN":
                                    errorText = "Failed to delete";
                                    // A login id not found by getLoginId is logged and counted as
                                    // success, so a repeated delete does not report an error.
                                    if (loginId != null) {
                                        isSuccess = TechnicianListener.delete(loginId, (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"), "false", "false", rb, true);
                                    } else {
                                        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI User not found, so skipping delete for user "+userName);
                                        isSuccess = true;
                                    }
                                    break; 
                                default: // do nothing
                            }
                        } catch (Exception e) {
                            errorMsg.put("userName", userName);
                            errorMsg.put("MESSAGE", e.getMessage());
                            message.put(errorMsg);
                            LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : " + action+ " for user : "+userName);
                            e.printStackTrace();
                        }
                        // Adds the error text set by the chosen action when it did not succeed.
                        if(!isSuccess){
                            errorMsg.put("userName", userName);
                            errorMsg.put("MESSAGE", errorText);
                            message.put(errorMsg);
                            LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : " + action+ " for user : "+userName);
                        }
                    }
                    if(message.length() == 0) continue;
                    JSONObject messageJson = new JSONObject();
                    messageJson.put("MESSAGE", message);
                    messageJson.put("domainName", userDetail.getString("domainName"));
                    errorMessage.put(messageJson);
                    }
                if(errorMessage.length() >0) responseJson.put("MESSAGE", errorMessage);
                else responseJson.put("STATUS","SUCCESS");
        }catch(Exception e){
            LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : " + action);
            responseJson.put("ERROR_CODE","HDT007");
            // Unlike the create and modify handlers, the raw exception message is returned here
            // without a resource-bundle lookup.
            responseJson.put("MESSAGE",e.getMessage());
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI finished execution of action : " + action);
        return responseJson;
    }

    /**
     * Turns each failed entry from addNewObject into a per-user error. The user is found by the
     * FULL_NAME and DOMAIN_NAME in the entry, and its SAM_ACCOUNT_NAME is read. The error is
     * appended to the errorMessage entry whose domainName matches, or a new domain entry is
     * created. The MESSAGE text comes from the UIStatusMessage resource key.
     */
    private void processErrorStatus(ArrayList<Properties> status, JSONArray errorMessage, AdventNetResourceBundle rb) throws JSONException {
        Iterator statusItr = status.iterator();
        String noOfUsers;
        // The licensed technician count comes from the limited-license count when that license is
        // active, and otherwise from the HelpDeskUsers NumberOfUsers property.
        if(CommonUtil.isLog360LimitedLicense()){
            noOfUsers = String.valueOf(CommonUtil.getLog360LimitedLicenseTechniciansCount());
        }else{
        noOfUsers = LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers");
        }
        // A missing property counts as 0, so any positive user count then selects HDT006. For
        // example, NumberOfUsers "5" with 7 users gives HDT006 for every failure, and with 4 users
        // gives HDT007.
        Integer licneseCount = (noOfUsers == null? 0 : Integer.parseInt(noOfUsers));
        Integer usersCount = HelpdeskUtil.getADMPUsersCount(true);
        while (statusItr.hasNext()) {
            Properties prop = (Properties) statusItr.next();
            if (!(Boolean) prop.get("isSuccess")) {
                String domainName = prop.getProperty("domainName");
                boolean isDomainPresent = false;
                String userDNNAme = prop.getProperty("Name");
                Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "FULL_NAME"), userDNNAme, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
                String userName = (String)DBUtil.getColumnValue("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME", criteria);
                // Looks for an existing domain entry so that failures in the same domain go into
                // one MESSAGE array, including entries added earlier by
                // getDomainVsSelectedGuidList.
                for (int i = 0; i < errorMessage.length(); i++) {
                    if (errorMessage.getJSONObject(i).optString("domainName", "").equals(domainName)) {
                        isDomainPresent = true;
                        JSONObject jsonObject = new JSONObject().put("userName", userName).put("MESSAGE", rb.getString(prop.getProperty("UIStatusMessage"))).put("ERROR_CODE", "HDT007");
                        if(usersCount>licneseCount)
                         jsonObject.put("ERROR_CODE", "HDT006");
                        errorMessage.getJSONObject(i).getJSONArray("MESSAGE").put(jsonObject);
                        break;
                    }
                }
                if (!isDomainPresent) {
                    JSONObject jsonObject = new JSONObject().put("userName", userName).put("MESSAGE", rb.getString(prop.getProperty("UIStatusMessage"))).put("ERROR_CODE", "HDT007");
                    if(usersCount>licneseCount)
                         jsonObject.put("ERROR_CODE", "HDT006");
                    errorMessage.put(new JSONObject().put("domainName", domainName).put("MESSAGE", new JSONArray().put(jsonObject)));
                }
            }
        }
    }

    /**
     * Sets up the caller's session from the userName, domainName and domainFlatName parameters, so
     * later code can call ClientUtil.getAuthObject and read ADMP_SESSION_LOGIN_ID. Any exception
     * is only printed, which leaves the session attributes as they were before the call.
     */
    private static void processRequest(HttpServletRequest request) {
        try {
            // extracting user name and domain name
            String userName = request.getParameter("userName");
            String isProductUser = request.getParameter("isProductUser");
            String domainName = request.getParameter("domainName");
            String domainFlatName = request.getParameter("domainFlatName");
            // When isProductUser is true, a fixed flat-name string replaces any domainFlatName
            // that was given.
            if("true".equalsIgnoreCase(isProductUser)) {
                domainFlatName = "ADManager Plus Authentication";
            }
            // Without an explicit flat name, the name is read from the domain details of
            // domainName.
            if(domainFlatName == null) {
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
                domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
            }
            //Fetching login id
            Long loginId = ADMPAPIUtil.getLoginId(userName, domainFlatName);

            ADMPAuthObject authObject = new ADMPAuthObject(loginId);
            request.getSession().setAttribute("JSESSIONIDSSO", "ADMP");
            request.getSession().setAttribute("ADMP_AUTH_OBJECT", authObject);
            request.getSession().setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
            request.setAttribute("loginID", loginId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the distinguished name and full name of one user from the stored user table. It throws
     * "Domain Not Available" for an unknown domain and "AD User Not Found" when no row matches.
     * The caller turns these messages into per-user errors.
     */
    private static JSONObject getUserDetails(String samAccountName, String domainName) throws Exception{
        if(!ADSDomainHandler.checkDomainExists(domainName)){
             throw new Exception("Domain Not Available");
        }
        JSONObject result = new JSONObject();
        String tableName = "ADSMUserGeneralDetails";
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria criteria = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), samAccountName, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
        // The row must also carry IS_DELETED value 1, in addition to the account name and domain
        // name. When several rows match, only the first is used.
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
        query.setCriteria(criteria);
        DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().get(query);
        if(dataObject.isEmpty()) {
            throw new Exception("AD User Not Found");
        } else {
            Row row = dataObject.getFirstRow(tableName);
            result.put("DISTINGUISHED_NAME", row.get("DISTINGUISHED_NAME").toString());
            result.put("FULL_NAME", row.get("FULL_NAME").toString());
        }
        return result;
    }

    /**
     * Builds a table from canonical domain name to a JSON object that maps each resolved user's
     * distinguished name to their full name. Users that cannot be resolved are left out of the
     * table and reported in errorMessage under the domainName as the request gave it.
     */
    private static Hashtable getDomainVsSelectedGuidList(JSONArray userDetails, JSONArray errorMessage) throws JSONException {
        Hashtable domainVsSelectedGuidList = new Hashtable();
        for(int i = 0 ; i <userDetails.length() ; i++){
                    JSONArray message = new JSONArray();
                    JSONObject selectedUsersList = new JSONObject();
                    JSONObject userDetail = userDetails.getJSONObject(i);
                    JSONArray userList = userDetail.getJSONArray("userList");
                    String domainName = userDetail.getString("domainName");
                    // Converts the request domain name to the stored DOMAIN_NAME, which both the
                    // user lookup and the table key rely on.
                    domainName = DomainUtil.getDomainDetails(domainName).getProperty("DOMAIN_NAME");
                    for(int j = 0 ; j <userList.length() ; j++){
                        JSONObject errorMsg = new JSONObject();
                        String userName = userList.getString(j) ;
                        try {
                            JSONObject user = getUserDetails(userName, domainName);
                            selectedUsersList.put(user.getString("DISTINGUISHED_NAME"), user.getString("FULL_NAME"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMsg.put("userName", userName);
                            errorMsg.put("MESSAGE", e.getMessage() != null ? e.getMessage() : "Error occurred in getting user details");
                            errorMsg.put("ERROR_CODE", "HDT007");
                            message.put(errorMsg);
                        }
                    }
                    // The domain key is added even when no user resolved, so that domain maps to
                    // an empty object.
                    domainVsSelectedGuidList.put(domainName, selectedUsersList);
                    if(message.length() ==0) continue;
                    JSONObject messageJson = new JSONObject();
                    messageJson.put("MESSAGE", message);
                    messageJson.put("domainName", userDetail.getString("domainName"));
                    errorMessage.put(messageJson);
                    
                }
            return domainVsSelectedGuidList;
    }

    /**
     * Maps each delegated domain's canonical name to the role ids of its delegatedRoleNames. An
     * exception stops the loop, and the domains mapped before it are still returned.
     */
    private static Hashtable getDomainVsRoleList(JSONArray delegations) {
        Hashtable domainVsRoleList = new Hashtable();
        try {
            for(int i = 0 ; i <delegations.length() ; i++){
                JSONObject delegDetail = delegations.getJSONObject(i);
                domainVsRoleList.put(getDomainName(delegDetail.getString("name")),ADMPRoleHandler.getRoleId(delegDetail.getJSONArray("delegatedRoleNames")));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return domainVsRoleList;
    }

    /**
     * Looks up the canonical DOMAIN_NAME for a domain as given in a request. Create, modify,
     * delete and the authorization check all use it to line up domain keys.
     */
    private static String getDomainName(String domain) {
        return DomainHandler.getDomainDetails(domain).get("DOMAIN_NAME").toString();
    }
        
        /**
         * Decides whether the caller may set the given delegations on the given technicians, and
         * throws a resource-key exception for a disallowed multi-domain delegation. Request
         * domains the caller is not delegated for are, in modify mode, set aside in
         * domainsToRemoved. A technician's existing domain outside the caller's reach must keep
         * exactly its current roles, and must not be left out of the request. Last, every
         * remaining domain must grant the caller the technician action.
         */
        private boolean isAuthorized(ADMPAuthObject authObject, JSONArray technicianDetails, JSONArray delegationsSelectedFromLog360, boolean isModify) throws Exception {
        ArrayList<String> domainList = new ArrayList<>();
                ArrayList<String> loggedInUserDelegatedDomains = HDTDomainHandler.getDomainNamesList(authObject.getLoginId(), false);
        ArrayList<String> domainsToRemoved = new ArrayList<>();
        JSONObject domainVsRoleIdFromLog360 = new JSONObject();

                for (int i = 0; i < delegationsSelectedFromLog360.length(); i++) {
            JSONObject delegDetail = delegationsSelectedFromLog360.getJSONObject(i);
            String domainName = getDomainName(delegDetail.getString("name"));
            JSONArray delegatedRoles = delegDetail.getJSONArray("delegatedRoleNames");
            // The role ids are stored as a collection, which JSONObject wraps as a JSONArray, so
            // getJSONArray can read them back during the role comparison below.
            domainVsRoleIdFromLog360.put(domainName,ADMPRoleHandler.getRoleId(delegatedRoles));
            if(isModify && !loggedInUserDelegatedDomains.contains(domainName)){
                domainsToRemoved.add(domainName);
                        }else{
                            domainList.add(domainName);
                        }
                }

                // Rejects a request in which no delegated domain is one the caller can manage, or
                // an empty delegations array.
                if (domainList.size() == 0) {
                    LOGGER.log(Level.INFO, "CentralisedTechnicianAPI isAuthorized : finalized delegated domain list is zero");
                    return false;
                }

        // A snapshot taken before technician domains are added to domainList below, so the
        // multi-domain test sees only the delegated domains. get(0) is valid because the list was
        // checked as non-empty above.
        ArrayList<String> domainsList = new ArrayList<>(domainList);
        boolean addOUsLicensed = LicenseMgr.getInstance().isModuleLicensed("AddOus");

                for (int i = 0; i < technicianDetails.length(); i++) {
                    JSONObject techDetail = technicianDetails.getJSONObject(i);
                    String techDomainName = techDetail.getString("domainName");
                    // Under that integration without the AddOus module, only one delegated domain
                    // is allowed, and it must be the technician's own. For example,
                    // ["a.com","b.com"] throws, and so does ["a.com"] for a technician in b.com.
                    if (com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated("CalvoDex AD360") && !addOUsLicensed && (domainsList.size() > 1 || !domainsList.get(0).equals(getDomainName(techDomainName)))) {
                LOGGER.log(Level.INFO, "CentralisedTechnicianAPI isAuthorized : multi domain delegation is not allowed in standard license");
                        throw new Exception("admp.deleg.hdt_deleg.mod_hdt.text_multi_domain_delegation");
                    }
            if(isModify){
                    JSONArray techList = techDetail.getJSONArray("userList");
                    for (int j = 0; j < techList.length(); j++) {
                        String techName = techList.getString(j);
                        Long loginIdOfTechnicianToBeModified = com.calvodex.ads.fw.util.CommonUtil.getLoginId(techName, ADSDomainHandler.getDomainFlatName(techDomainName));
                    ArrayList<String> existingDelegatedDomainsListForTech = HDTDomainHandler.getDomainNamesList(loginIdOfTechnicianToBeModified, false);
                    for (String existingDelegatedDomainForTech : existingDelegatedDomainsListForTech ) {
                    // An existing domain that appears nowhere in the request and that the caller
                    // does not manage would be dropped by the update, so the request is refused.
                    if (!domainList.contains(existingDelegatedDomainForTech) && !loggedInUserDelegatedDomains.contains(existingDelegatedDomainForTech) && !domainsToRemoved.contains(existingDelegatedDomainForTech)) {
                                    LOGGER.log(Level.INFO, "CentralisedTechnicianAPI isAuthorized : trying to remove existing undelegated domain");
                                    return false;
                                 }
                    // For an existing domain that the caller does not manage but the request
                    // includes, the requested roles must equal the stored ones. For example,
                    // stored [3,7] passes with [7,3] and fails with [7], because the sizes differ.
                    if (domainsToRemoved.contains(existingDelegatedDomainForTech)) {
                                    Hashtable existingDomainVsRolesForTech = ADMPUserHandler.getRolesList(loginIdOfTechnicianToBeModified,  existingDelegatedDomainsListForTech, true);
                            ArrayList<ArrayList> existingRoles = (ArrayList<ArrayList>) existingDomainVsRolesForTech.get(existingDelegatedDomainForTech);
                                    ArrayList existingRoleList = new ArrayList();
                                for (ArrayList existingRoleArrList : existingRoles) {
                                    for (Object roleProp : existingRoleArrList) {
                                        Properties prop = (Properties) roleProp;
                                        existingRoleList.add(prop.get("ROLE_ID"));
                                    }
                                 }
                                    JSONArray rolesFromLog360 = domainVsRoleIdFromLog360.getJSONArray(existingDelegatedDomainForTech);
                                    if (existingRoleList.size() != rolesFromLog360.length()) {
                                        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI isAuthorized : trying to modify existing undelegated domain");
                                        return false;
                                    } else {
                                        for (Object roleId : rolesFromLog360) {
                                            if (!existingRoleList.contains(roleId)) {
                                                LOGGER.log(Level.INFO, "CentralisedTechnicianAPI isAuthorized : trying to modify existing undelegated domain");
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                        } 
            }
                    // The technician's own domain joins domainList, so the final check also needs
                    // the technician action there. Because of this, domains added by earlier
                    // entries also count in the removal test for later entries.
                    domainList.add(getDomainName(techDomainName));
                }
        boolean isAuthorized = false;
                // Every domain gathered above must list TECHNICIAN_ACTION_ID among the caller's
                // actions. The only exception is the limited license when the caller's login id
                // equals ADMIN_LOGIN_ID.
                for (String domain : domainList) {
                    HashSet<Long> actionList = authObject.getActionList(domain);
            isAuthorized = actionList != null && actionList.contains(DelegationUtil.TECHNICIAN_ACTION_ID);
            if (!isAuthorized && !(CommonUtil.isLog360LimitedLicense() && authObject.getLoginId().equals(DelegationUtil.ADMIN_LOGIN_ID))) {
                        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI isAuthorized : either the domain of the user or delegated domain is not authorized");
                        return false;
                    }
                }
                return true;
            }
    
}
