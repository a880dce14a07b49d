/*
 * Builds, for one login id, a snapshot of what that user may see and do. init loads login details,
 * workflow and technician flags, templates and account tables, then initRoleDetails gathers roles
 * per domain and expands each role into action ids, tabs and per-action delegated OU maps. From
 * those it derives the merged action set, per-domain action sets, method list and domain JSON.
 * customReportActionList, riskAssessmentActionList, roleIdActionsMap and denyIdActionIdMap are
 * shared state: initRoleDetails fills them, and setActionList, setDomainActionMap and
 * getActionListForRoles read them. Public getters then answer permission and account queries from
 * the stored state.
 */
package com.adventnet.sym.adsm.common.server.helpdesk;

import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectCountInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are filled once by init and then only read. The getters return the stored
 * collections themselves, so a caller that mutates a returned collection changes this object's
 * state.
 */
public class ADMPAuthObject {

    /**
     * Leaves every field except domainActionMap and workflowDomainActionMap null, so most getters
     * return null until something fills them.
     */
    public ADMPAuthObject() {
    }

    protected Long loginId;
    protected String loginName;
    protected String loginDomainName;
    protected String defaultDomainName;
    /**
     * Domains delegated to the login. Their order drives domainNameListJSON and every per-domain
     * loop below.
     */
    protected ArrayList<String> domainNameList;
    protected JSONArray domainNameListJSON;
    /**
     * Union over all domains of the role-derived actions after deny removal, plus the
     * custom-report and risk-assessment extras. Assigned by setActionList.
     */
    protected HashSet<Long> actionList;
    /**
     * Configured domains as Properties rows (DOMAIN_NAME, DOMAIN_FLAT_NAME,
     * DEFAULT_NAMING_CONTEXT, IS_DEFAULT_DOMAIN), which setDomainListJSON reads.
     */
    protected ArrayList domainList;
    protected JSONArray domainListJSON;
    protected Hashtable domainsAndOUs;

    protected HashSet<Long> roleList;
    /**
     * Domain name to the role ids granted in that domain. collapseToSdpSuperAdmin may rewrite
     * these sets in place.
     */
    protected Hashtable<String,HashSet<Long>> domainRolesMap;

    /**
     * Action id to per-domain delegated OUs, merged across roles by fillActionAndDelegatedOUs.
     * During that merge an empty entry for a domain means full access in that domain.
     */
    protected Hashtable<Long,Hashtable<String,ArrayList<String>>> actionDomainOUsMap;

    protected HashMap<Long,HashMap<String,ArrayList<String>>> actionDomainEscapedOUsMap;

    /**
     * Created here so getActionList(String) has a map to search even before setDomainActionMap
     * replaces it.
     */
    protected Hashtable domainActionMap = new Hashtable();
    protected Hashtable domainOUsMap;
    protected Hashtable roleDomainOUsMap;
    protected Hashtable<Long,HashSet<Long>> roleIdActionsMap;
    /**
     * Deny action id to the action ids it strips from a role-derived set in getActionListForRoles.
     */
    protected Hashtable<Long, ArrayList<Long>> denyIdActionIdMap;
    
    protected ArrayList templateList;
    protected Long defaultTemplate;
    /**
     * Extra ids added to any action set that holds CUSTOM_REPORT_MGMT_ACTION_ID.
     */
    private ArrayList<Long> customReportActionList;
    /**
     * Extra ids, including REPORT_TAB_ACTION_ID, added to any action set that holds
     * AD_SECURITY_RISK_ASSESSMENT.
     */
    private ArrayList<Long> riskAssessmentActionList;
    protected Hashtable impersonate;
    /**
     * Account key to a Hashtable. The code below reads its iamAppId, isWaadAccountSelected,
     * LinkedADDomains and ApplyOURestriction entries.
     */
    protected Hashtable iamAccountVsDetails;
    /**
     * Stays false unless initApplyOURestriction finds a selected account with iamAppId 3.
     */
    protected boolean applyOURestriction;
    

    /**
     * Filled only when the login is a requester; otherwise it stays empty.
     */
    protected Hashtable workflowDomainActionMap = new Hashtable();

    public ADMPAuthObject(Long loginId) {
        // Logs the id to standard output, then builds all state through init.
        System.out.println(" Initializing ADMPAuthObject for loginId:"+loginId);
        this.init(loginId);
    }
    
    public ADMPAuthObject(Long loginId, boolean excludeDateTimeInit) {
        // Runs the same init, just without the console line.
        this.init(loginId);
    }

    private ArrayList<Properties> tabList;

    private ArrayList<Hashtable> methodList;

    /**
     * Boxed flags set in init. initRoleDetails unboxes isTechnician and isRequester, so they must
     * be set before it runs.
     */
    protected Boolean isRequester;
    private Boolean isTechnician;
    private Boolean isReviewer;
    private Boolean isCommitter;
    private Boolean isApprover;
    private Boolean isEnabledHDT;
    private Boolean isO365ConfigRoleAvailable; 
    private ArrayList requestList ;
    private String OUFilterTempTableName;
    private JSONArray globalSearchJSONArray;

    public HashSet<Long> getActionList() {
        return actionList;
    }

    //returns the domain name of the logged-in user
    public String getLoginDomainName() {
        return loginDomainName;
    }

    public JSONArray getGlobalSearchJSONArray() {
        return globalSearchJSONArray;
    }

    public void setGlobalSearchJSONArray(JSONArray globalSearchJSONArray) {
        this.globalSearchJSONArray = globalSearchJSONArray;
    }
    
    /**
     * Returns true only when REPORT_TAB_ACTION_ID is absent and at least one id appears in
     * ADMP_O365_COMPLIANCE_REPORTS. For example, a set holding a listed id gives true, but once
     * REPORT_TAB_ACTION_ID is added the same set gives false. initRoleDetails uses this to add the
     * report tab action.
     */
    public static boolean isO365ComplianceReportsExists(HashSet<Long> actionList){
        boolean isO365ComplianceReportsExists = false;
        boolean containsReportTab = false;
        if(actionList.contains(DelegationUtil.REPORT_TAB_ACTION_ID)){
            containsReportTab = true;
        }

        Iterator<Long> itr = actionList.iterator();
        while(itr.hasNext()) {
            Long actionId = itr.next();
            // The compliance list holds strings, so each id is compared through toString. The loop
            // has no break, so it checks every entry.
            if(Arrays.asList(DelegationUtil.ADMP_O365_COMPLIANCE_REPORTS).contains(actionId.toString()) && !containsReportTab){
                isO365ComplianceReportsExists = true;
            }
        }
        return isO365ComplianceReportsExists;
    }
    
    /**
     * Copies the set into an array in HashSet iteration order, which is unspecified.
     */
    public Long[] getActionArray() {
        Long[] actionIds = new Long[actionList.size()];
        Iterator<Long> itr = actionList.iterator();
        int i=0;
        while(itr.hasNext() ) {
            actionIds[i] = itr.next();
            i++;
        }
        return actionIds;
    }

    /**
     * Tries the name exactly as given first. On a miss it resolves the name through the domain
     * cache's DOMAIN_NAME property and retries, so another form of the same domain's name still
     * finds its set. Returns null if both lookups fail or the cache call throws.
     */
    public HashSet<Long> getActionList(String domainName) {
        HashSet<Long> actionList = (HashSet<Long>)(domainActionMap.get(domainName));
        
        if(actionList == null) {
            try {
                domainName = (String)DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName).get("DOMAIN_NAME");
                if(domainName  != null) {
                    actionList = (HashSet<Long>)(domainActionMap.get(domainName));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return actionList;
    }

    /**
     * Unions each role's set from roleIdActionsMap. Then, for every deny id that ended up granted,
     * it removes the actions mapped to that id. Example: roles giving {10, 20, 99}, with 99 a deny
     * id mapped to [20], yield {10, 99}; the deny id itself stays. A null roleList yields an empty
     * set.
     */
    private HashSet<Long> getActionListForRoles(HashSet<Long> roleList) {
        HashSet<Long> actionList = new HashSet<Long>();
        if(roleList != null) {
            for(Long roleId : roleList) {
                HashSet<Long> roleActions = roleIdActionsMap.get(roleId);
                for(Long actionId : roleActions) {
                    if(!actionList.contains(actionId)) {
                        actionList.add(actionId);
                    }
                }
            }

            ArrayList<Long> denyIdList = HelpDeskRoleUtil.getDenyIdList();
            for(Long denyId : denyIdList) {
                if(actionList.contains(denyId)) {
                    ArrayList<Long> denyActionIdList = denyIdActionIdMap.get(denyId);
                    actionList.removeAll(denyActionIdList);
                }

            }
        }
        return actionList;
    }

    /**
     * Deny removal runs per domain before the union, so an action denied in one domain can still
     * come in from another. Needs roleIdActionsMap, domainNameList and domainRolesMap to be
     * assigned first.
     */
    protected void setActionList() {
        HashSet<Long> actionList = new HashSet<Long>();
        for(String domainName : domainNameList) {
            actionList.addAll(getActionListForRoles(domainRolesMap.get(domainName)));
        }
        if(actionList.contains(DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) && customReportActionList != null){
        	actionList.addAll(customReportActionList);
        }
        if(actionList.contains(DelegationUtil.AD_SECURITY_RISK_ASSESSMENT) && riskAssessmentActionList != null){
            actionList.addAll(riskAssessmentActionList);
        }
        this.actionList =actionList;
    }

    public Long getDefaultTemplate(){
        return this.defaultTemplate;
    }

    public Hashtable getDomainActionMap() {
        return domainActionMap;
    }
    
    /**
     * Same per-domain computation as setActionList, but each domain keeps its own set. Replaces
     * the map wholesale and returns the new one.
     */
    protected Hashtable setDomainActionMap() {
    	domainActionMap = new Hashtable();

        for(String domainName :domainNameList ){
            HashSet<Long> actionList = getActionListForRoles(domainRolesMap.get(domainName));
            if(actionList.contains(DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) && customReportActionList != null){
            	actionList.addAll(customReportActionList);
            }
            if(actionList.contains(DelegationUtil.AD_SECURITY_RISK_ASSESSMENT) && riskAssessmentActionList != null){
                actionList.addAll(riskAssessmentActionList);
            }
            domainActionMap.put(domainName, actionList);
        }

        return domainActionMap;
    }

    protected Hashtable<Long,ArrayList<Long>> getDenyIdActionIdMap() {
        Hashtable<Long,ArrayList<Long>> denyIdActionIdMap = HelpDeskRoleUtil.getDenyIdActionIdMapping();
        return denyIdActionIdMap;
    }
    
    
    /**
     * Keeps role method entries whose ACTION_ID is in the final actionList, so it must run after
     * setActionList. Entries equal by content to one already kept are skipped. The list is
     * returned, and the caller stores it.
     */
    public ArrayList<Hashtable> setMethodList() {
        ArrayList<Hashtable> methodsList = new ArrayList<Hashtable>();
        for(Long roleId : roleList) {
            ArrayList<Hashtable> roleMethodsList = HelpDeskRoleUtil.getRoleMethodDetails(roleId);
            for(Hashtable method : roleMethodsList) {
                Long actionId = (Long)method.get("ACTION_ID");
                if(actionList.contains(actionId) && !methodsList.contains(method)) {
                    methodsList.add(method);
                }
            }
        }
        return methodsList;
    }


    public Hashtable getDomainAndOUs() {
        return domainsAndOUs;
    }

    public ArrayList getDomainList() {
        return domainList;
    }

    public JSONArray getDomainListJSON() {
        return domainListJSON;
    }
    
    public ArrayList<String> getDomainNameList() {
        return domainNameList;
    }
    
    public JSONArray getDomainNameListJSON() {
        return domainNameListJSON;
    }

    public Hashtable getDomainOUsMap() {
        return domainOUsMap;
    }
    
    public Hashtable<String, HashSet<Long>> getDomainRolesMap() {
        return domainRolesMap;
    }

    public Long getLoginId() {
        return loginId;
    }

    public String getLoginName() {
        return loginName;
    }

    public ArrayList<Hashtable> getMethodList() {
        return methodList;
    }

    public ArrayList getRequestList() {
        return requestList;
    }

    public Hashtable getRoleDomainOUsMap() {
        return roleDomainOUsMap;
    }
    
    public Hashtable<Long,HashSet<Long>> getRoleIdActionsMap() {
        return roleIdActionsMap;
    }

    public HashSet<Long> getRoleList() {
        return roleList;
    }

    public ArrayList<Properties> getTabList() {
        return tabList;
    }

    public ArrayList getTemplateList(){
        return this.templateList;
    }

    /**
     * For each selected account, groups its linked AD domains plus the account key itself under
     * its iamAppId. Example: selected accounts A and B, both app id 3, linked to [d1] and [d2],
     * give {3: [d1, A, d2, B]}, though the A/B order follows Hashtable enumeration.
     */
    public Hashtable getDelegatedLinkedDomains() {
        Hashtable iamAppIdVsDelegatedLinkedDomains = new Hashtable();
        Enumeration e = iamAccountVsDetails.keys();
            
        while(e.hasMoreElements()) {
            String iamAppAccount = (String)e.nextElement();
            Hashtable iamAccountDetails = (Hashtable)iamAccountVsDetails.get(iamAppAccount);
            int iamAppId = (Integer)iamAccountDetails.get("iamAppId");
            
            if((Boolean)iamAccountDetails.get("isWaadAccountSelected")) {
                    ArrayList delegatedLinkedDomains =  (ArrayList)iamAppIdVsDelegatedLinkedDomains.get(iamAppId);
                    
                if(delegatedLinkedDomains == null) {
                    delegatedLinkedDomains = new ArrayList();
                    iamAppIdVsDelegatedLinkedDomains.put(iamAppId,delegatedLinkedDomains);
                }
                delegatedLinkedDomains.addAll((ArrayList)((Hashtable)iamAccountVsDetails.get(iamAppAccount)).get("LinkedADDomains"));
                delegatedLinkedDomains.add(iamAppAccount);
            }
        }
        return iamAppIdVsDelegatedLinkedDomains;
    }

    /**
     * Single-id convenience that wraps the id in a one-element array.
     */
    public Hashtable getAuthorizedIamAppAccountDetails(String domainName,int iamAppId) {
        int iamAppIds[] = {iamAppId};
        return getAuthorizedIamAppAccountDetails(domainName,iamAppIds);
    }

    /**
     * Returns the first account whose app id is among iamAppIds and whose linked domains contain
     * domainName (case-sensitive) or whose key equals domainName ignoring case. Returns null if
     * none match. With several matches, the one returned depends on Hashtable enumeration order.
     */
    public Hashtable getAuthorizedIamAppAccountDetails(String domainName,int[] iamAppIds) {
            
        Enumeration e = iamAccountVsDetails.keys();

        while(e.hasMoreElements()) {
            String iamAppAccount = (String)e.nextElement();
            Hashtable iamAccountDetails = (Hashtable)iamAccountVsDetails.get(iamAppAccount);
            int iamAppId = (Integer)iamAccountDetails.get("iamAppId");
            ArrayList<String> linkedADDomains = (ArrayList<String>)iamAccountDetails.get("LinkedADDomains");

            boolean iamAppIdCondition = false;
            for(int i : iamAppIds) {
                if(i == iamAppId) {
                    iamAppIdCondition = true;
                    break;
                }
            }
            if(iamAppIdCondition ) {
                if(linkedADDomains.contains(domainName) || iamAppAccount.equalsIgnoreCase(domainName)) {
                    return iamAccountDetails;
                }
            }
        }
        return null;
    }

    
    public Hashtable getAuthorizedIamAppAccountDetails() {
        return iamAccountVsDetails;
    }
    

     public String getOUFilterTempTableName() {
         return OUFilterTempTableName;
     }
 
     public void setOUFilterTempTableName(String tableName) {
         this.OUFilterTempTableName = tableName;
     }
   
    /**
     * Domain-to-credential table loaded from HelpdeskUtil in init.
     */
    public Hashtable impersonate(){
        return impersonate;
    }

    /**
     * Order matters. The flags and iamAccountVsDetails must be loaded before
     * initApplyOURestriction and initRoleDetails. The three cache calls at the end need the
     * domainNameList that initRoleDetails assigns, and the last one receives this fully built
     * object.
     */
    private void init(Long loginId) {
        // The license check runs before any user or role data is read.
        CommonUtil.checkAndHandleLicenseChange();
        Properties loginUserDetails =  HelpdeskUtil.getLoginUserDetails(loginId);
            
        this.loginId = loginId;
        loginName = loginUserDetails.getProperty("LOGIN_NAME");
        loginDomainName = loginUserDetails.getProperty("LOGIN_DOMAIN_NAME");
        isRequester = WorkFlowUserHandler.isRequester(loginId);
        isTechnician = TechnicianHandler.isTechnician(loginId);
        isApprover = WorkFlowUserHandler.isTechnician("APPROVER", loginId);
        isReviewer = WorkFlowUserHandler.isTechnician("REVIEWER", loginId);
        isEnabledHDT = TechnicianHandler.isEnabledHDT(String.valueOf(loginId));
        isCommitter = WorkFlowUserHandler.isTechnician("COMMITTER", loginId);
        requestList = WorkFlowUserHandler.getRequestTypesList(loginId);
        
        templateList = UserTemplateHandler.getTemplateList(loginId);
        defaultTemplate = UserTemplateUtil.getDefaultTemplate(loginId);
        impersonate = HelpdeskUtil.getDomainVsCredential(loginId);
        iamAccountVsDetails = HelpdeskUtil.getWAADAccountDetails(loginId);
        this.initApplyOURestriction();
        this.initRoleDetails(loginId);
        DomainInfoCache.getInstance().updateLoginIdVsExchServers(loginId,domainNameList); // by user login id
        DomainInfoCache.getInstance().updateLoginIdVsAuthorizedGroups(loginId,domainNameList);
        ObjectCountInfoCache.getInstance().runLoginIdVsDomainObjectCountSync(loginId,domainNameList,this);
    }

    /**
     * Only the first selected account with iamAppId 3, in enumeration order, decides the flag; any
     * later ones are ignored.
     */
    private void initApplyOURestriction() {
        applyOURestriction = false;
        Enumeration e = iamAccountVsDetails.keys();
            
        while(e.hasMoreElements()) {
            String iamAccount = (String)e.nextElement();
            Hashtable iamAccountDetails = (Hashtable)iamAccountVsDetails.get(iamAccount);
            int iamAppId = (Integer)iamAccountDetails.get("iamAppId");
                
            if(iamAppId == 3 && (Boolean)iamAccountDetails.get("isWaadAccountSelected")) {
                applyOURestriction = (Boolean)iamAccountDetails.get("ApplyOURestriction");
                break;
            }
        }
    }

    /**
     * Tabs match on their "id" property, ignoring case.
     */
    private boolean isTabExists(ArrayList<Properties> tabList,Properties tab) {
        for(Properties tabProp:tabList) {
            if(tab.getProperty("id").equalsIgnoreCase(tabProp.getProperty("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the overall role list and every non-empty domain role list with the SDP super
     * admin role alone.
     */
    protected static void collapseToSdpSuperAdmin(HashSet<Long> roleList, Hashtable<String,HashSet<Long>> domainRolesMap) {
        roleList.clear();
        roleList.add(DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID);
        for(HashSet<Long> domainRoles : domainRolesMap.values()) {
            if(!domainRoles.isEmpty()) {
                domainRoles.clear();
                domainRoles.add(DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID);
            }
        }
    }

    /**
     * Builds everything into locals and assigns the fields near the end. Roles, action sets, tabs
     * and OU maps are gathered only for technicians. Others end with empty role and action sets,
     * null OU maps and, at most, the workflow tab. Because it is public, it can be called again to
     * rebuild the state.
     */
    public void initRoleDetails(Long loginId) {

        ArrayList<String> domainNameList = HDTDomainHandler.getDomainNamesList(loginId);
        JSONArray domainNameListJSON = new JSONArray();
        HashSet<Long> roleList = new HashSet<Long>();
        Hashtable<Long,HashSet<Long>> roleVsActions = new Hashtable<Long,HashSet<Long>>();
        Hashtable<String,HashSet<Long>> domainRolesMap = new Hashtable<String,HashSet<Long>>();
        ArrayList<Properties> tabList = new ArrayList<Properties>();
        Hashtable<Long,Hashtable<String,ArrayList<String>>> actionOusMap = new Hashtable<Long,Hashtable<String,ArrayList<String>>>();
        HashMap<Long,HashMap<String,ArrayList<String>>>  actionEscapedOusMap = new HashMap<Long,HashMap<String,ArrayList<String>>>();
        // The deny map is loaded before any action set is computed, because getActionListForRoles
        // reads it.
        denyIdActionIdMap = getDenyIdActionIdMap();

        // Both extra lists are loaded before the role loop, which adds them into each role's
        // action set.
        customReportActionList = getCustomReportActions(loginId);
        riskAssessmentActionList = getRiskAssessmentActions();
        boolean isAdmpTechAvailable = CommonUtil.isAdmpTechAvailable();

        if(isTechnician) {
            if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
                // The built-in admin login gets this role only in the overall roleList, not in any
                // domainRolesMap entry. It adds to tabs and OU maps here, but reaches actionList
                // only through a domain's own role set.
                Long adminRoleToAdd = CommonUtil.isADMPLimitedFeatureupdated()?DelegationUtil.ADMIN_LIMITED_ROLE_ID:CommonUtil.SUPER_ADMIN_ROLE_ID;
                if(!roleList.contains(adminRoleToAdd)){
                    roleList.add(adminRoleToAdd);
                }
            }
            for(String domainName : domainNameList) {
                // The same set object goes into domainRolesMap, and its ids are also copied into
                // roleList.
                HashSet<Long> domainRoleList =  HelpdeskUtil.getRoleList(domainName,loginId);
            
                roleList.addAll(domainRoleList);
                domainRolesMap.put(domainName,domainRoleList);
                domainNameListJSON.put(domainName);
            }

            // Without ADMP technicians, super admin anywhere collapses the overall role list and
            // every non-empty domain role list to the SDP super admin role.
            if(!isAdmpTechAvailable && roleList.contains(CommonUtil.SUPER_ADMIN_ROLE_ID)) {
                collapseToSdpSuperAdmin(roleList, domainRolesMap);
            }
            
            for (Long roleId : roleList) {
                HashSet<Long> roleActions = HelpDeskRoleUtil.getRoleActions(roleId);
                if(roleActions.contains(DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) && customReportActionList != null){
                	roleActions.addAll(customReportActionList);
                }
                if(roleActions.contains(DelegationUtil.AD_SECURITY_RISK_ASSESSMENT) && riskAssessmentActionList != null){
                    roleActions.addAll(riskAssessmentActionList);
                }
                // This check runs after the extras are added. Risk-assessment extras already carry
                // the report tab action, so a role with compliance reports but no report tab gets
                // the tab action here.
                if(isO365ComplianceReportsExists(roleActions)){
                    roleActions.add(DelegationUtil.REPORT_TAB_ACTION_ID);
                }
                // The expanded sets are stored, so getActionListForRoles later sees the extras and
                // the added report tab action.
                roleVsActions.put(roleId,roleActions);

                ArrayList<Properties> roleTabList = ADMPRoleHandler.getTabsFromActions(roleActions);

                // Tabs are deduplicated across roles by id, and the first role's Properties object
                // is kept.
                for(Properties tab : roleTabList){
                    if(!isTabExists(tabList,tab)) {
                        tabList.add(tab);
                    }
                }

                // Passed in empty together with the domain list. Whatever it holds after the call
                // is merged into actionEscapedOusMap.
                HashMap<Long,HashMap<String,ArrayList<String>>> domainEscapedOUMap = new HashMap<Long,HashMap<String,ArrayList<String>>>();
                Hashtable<String,HashMap> domainOUMap = HelpdeskUtil.getDelegatedOUListByRole(loginId,roleId,domainNameList,domainEscapedOUMap);
                fillActionAndDelegatedOUs(actionOusMap,roleActions,domainNameList,domainOUMap,actionEscapedOusMap,domainEscapedOUMap);
                // These fields point at the same accumulating maps on every pass. For
                // non-technicians they are never assigned and stay null.
                actionDomainOUsMap = actionOusMap;
                actionDomainEscapedOUsMap = actionEscapedOusMap;
            }
        }

        // The workflow tab is added whenever workflow is active for the login, technician or not.
        // A requester with exactly one board gets the "admp.tab.requests" display name instead.
        if(WorkFlowUserHandler.isWftActive(loginId)) {
            Properties workflowTab = ADMPRoleHandler.getWorkFlowTabProperties();
            if(!isTabExists(tabList,workflowTab)) {
                if(isRequester && WorkFlowUserHandler.getBoardsForUser(loginId).size() == 1){
                    workflowTab.setProperty("displayName","admp.tab.requests");
                }
                tabList.add(workflowTab);
            }
        }

        // Sorting waits until every tab, including the workflow tab, has been added.
        HelpdeskUtil.sortTabList(tabList);

        this.roleIdActionsMap = roleVsActions;
        this.roleList = roleList;
        this.domainNameList = domainNameList;
        this.domainNameListJSON = domainNameListJSON;
        this.domainList = HDTDomainHandler.getConfiguredList(loginId);
        this.domainRolesMap = domainRolesMap;
        // setActionList reads roleIdActionsMap, domainNameList and domainRolesMap, which are
        // assigned just above it.
        setActionList();
        this.tabList = tabList;
        this.domainOUsMap = HelpdeskUtil.getOUList(loginId);
        // setMethodList filters by actionList, so it must follow setActionList.
        this.methodList = setMethodList();
        Hashtable domainsAndOUs = new Hashtable();
        try {
            // If this throws, the empty table stays, and toJSONStringForMobile then finds no
            // "domainList".
            domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
        } catch(Exception e) {
            e.printStackTrace();
        }
        this.domainsAndOUs = domainsAndOUs;
        setDomainActionMap();
        // setDomainListJSON reads the domainList assigned earlier in this method.
        setDomainListJSON();
        if(isRequester) {
            setWorkflowDomainActionMap();
        }
       // The flag is true only when the merged action set holds action id 5273.
       this.isO365ConfigRoleAvailable = actionList.contains(5273L);
    }

    /**
     * Overload without escaped-OU tracking. The nulls make the escaped merge block skip entirely.
     */
    public static void fillActionAndDelegatedOUs(Hashtable actionOusMap, HashSet<Long> roleActions, ArrayList<String> domainNameList, Hashtable domainOUMap) {
        fillActionAndDelegatedOUs(actionOusMap,roleActions,domainNameList,domainOUMap,null,null);
    }
    
    /**
     * Merges one role's domain-to-OU map into actionOusMap for each of the role's actions. The
     * first role to grant an action stores a shallow clone. For later roles, per domain: an
     * existing empty entry (full access) or a missing new entry is left alone; a new empty entry
     * becomes full access; otherwise OUs not yet present are added, and existing values win.
     * Example: {d1:{ouA}} merged with {d1:{ouB}} gives {d1:{ouA,ouB}}, and merged with {d1:{}}
     * gives {d1:{}}. Any exception is printed and leaves a partial merge.
     */
    public static void fillActionAndDelegatedOUs(Hashtable actionOusMap, HashSet<Long> roleActions, ArrayList<String> domainNameList, Hashtable domainOUMap,HashMap<Long,HashMap<String,ArrayList<String>>> actionEscapedOusMap,HashMap domainEscapedOUMap) {

        try {
            for(Long action : roleActions) {
                Hashtable existingDomainOUMap = (Hashtable)actionOusMap.get(action);
                if(existingDomainOUMap != null) {
                    for(String domainName : domainNameList) {
                        HashMap existingOUMap = (HashMap)existingDomainOUMap.get(domainName);
                        HashMap newOUMap = new HashMap();
                        if(existingOUMap != null) {
                            newOUMap = (HashMap)existingOUMap.clone();
                        }
                        ArrayList<String> newOUList = new ArrayList<String>(newOUMap.keySet());

                        HashMap ouMap = (HashMap)domainOUMap.get(domainName);

                        // && binds tighter than ||, so this skips when the existing entry is
                        // present and empty, or when the new role has no entry for the domain.
                        if( existingOUMap != null && existingOUMap.isEmpty()  || ouMap == null) {
                            continue; //Full access on already present 
                        }
                        else if(ouMap.isEmpty()) {
                            newOUMap = ouMap; //Since new one set as full access existing map should be replaced with empty map
                        }
                        else {
                            //Adding OUs to newOUMap
                            for(Object ou : ouMap.keySet()) {
                                String ouName = (String)ou;
                                if(!newOUList.contains(ouName)){
                                    newOUMap.put(ouName,ouMap.get(ou));
                                    newOUList.add(ouName);
                                }
                            } 
                        }
                        existingDomainOUMap.put(domainName,newOUMap);
                    }
                }
                else {
                    // Only the outer table is cloned. Later merges replace per-domain entries with
                    // fresh maps rather than editing these shared inner maps.
                    actionOusMap.put(action,domainOUMap.clone());
                }
                
                // On the first grant, the escaped map is stored as is, only if it is non-null. The
                // continue then skips merging for that action.
                if(actionEscapedOusMap != null) {
                    HashMap existingDomainEscapedMap = (HashMap)actionEscapedOusMap.get(action);
                    if(existingDomainEscapedMap == null) {
                        if (domainEscapedOUMap != null ){
                            actionEscapedOusMap.put(action,domainEscapedOUMap);
                        }
                        continue;
                    }
                    for(String domainName : domainNameList) {
                        // The outer map is copied on each domain pass before the put, so a map
                        // stored earlier, possibly the caller's own, is not changed in place. The
                        // last copy is stored below.
                        existingDomainEscapedMap = new HashMap(existingDomainEscapedMap);

                        HashMap existingEscapedOUMap = (HashMap)existingDomainEscapedMap.get(domainName);
                        HashMap newEscapedOUMap = new HashMap();

                        if(existingEscapedOUMap != null) {
                            newEscapedOUMap = (HashMap)existingEscapedOUMap.clone();
                        }
                        ArrayList<String> newEscapedOUList = new ArrayList<String>(newEscapedOUMap.keySet());

                        HashMap escapedOUMap = (HashMap)domainEscapedOUMap.get(domainName);

                        if( existingEscapedOUMap != null && existingEscapedOUMap.isEmpty()  || escapedOUMap == null) {
                            continue; //Full access on already present 
                        }
                        else if(escapedOUMap.isEmpty()) {
                            newEscapedOUMap = escapedOUMap; //Since new one set as full access existing map should be replaced with empty map
                        }
                        else {
                            //Adding OUs to newEscapedOUMap
                            for(Object ou : escapedOUMap.keySet()) {
                                String ouName = (String)ou;
                                if(!newEscapedOUList.contains(ouName)){
                                    newEscapedOUMap.put(ouName,escapedOUMap.get(ou));
                                    newEscapedOUList.add(ouName);
                                }
                            } 
                        }
                        existingDomainEscapedMap.put(domainName,newEscapedOUMap);
                    }
                    actionEscapedOusMap.put(action,existingDomainEscapedMap);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Long> getCustomReportActions(Long loginId) {
        ArrayList<Long> customReportActions = HelpDeskRoleUtil.getCustomReportActions(loginId);
        return customReportActions;
    }

    /**
     * Appends REPORT_TAB_ACTION_ID to the fetched list, so granting risk assessment also grants
     * the report tab action.
     */
    public static ArrayList<Long> getRiskAssessmentActions() {
        ArrayList<Long> riskAssessmentActions = HelpDeskRoleUtil.getRiskAssessmentActions();
        riskAssessmentActions.add(DelegationUtil.REPORT_TAB_ACTION_ID);
        return riskAssessmentActions;
    }

    public String getDefaultDomainName(){
        return this.defaultDomainName;
    }
    
    public Hashtable getWorkflowDomainActionMap() {
        return workflowDomainActionMap;
    }
    
    /**
     * Puts entries into the existing map without clearing it first, so entries from earlier calls
     * remain unless they are overwritten.
     */
    protected void setWorkflowDomainActionMap() {
        
        ArrayList<String> workflowDomainNameList = WorkFlowUserHandler.getAuthorizedDomainList(loginId);
        for(String domainName : workflowDomainNameList ) {
            workflowDomainActionMap.put(domainName, WorkFlowUserHandler.getAllAuthorizedRequestTypesList(loginId, domainName));
        }
    }
    
    /**
     * Null for a domain with no entry, or when the login is not a requester.
     */
    public ArrayList getWorkflowActionList(String domainName) {
        return (ArrayList)(workflowDomainActionMap.get(domainName));
    }

    public Boolean isApprover() {
        return this.isApprover;
    }

    public Boolean getIsO365ConfigRoleAvailable() {
        return this.isO365ConfigRoleAvailable;
    }
    

    public Boolean getApplyOURestriction(Long waadDomainId,String objectType) {
        Properties iamAppAccountDetails = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
        return getApplyOURestriction(iamAppAccountDetails,objectType);
    }

    /**
     * Falls back to getO356AccountProperties when no WAAD properties are found for the tenant id.
     */
    public Boolean getApplyOURestriction(String waadTenantId,String objectType) {
        Properties iamAppAccountDetails = DomainInfoCache.getInstance().getWAADDomainProperties(waadTenantId);
        if(iamAppAccountDetails.isEmpty()) {
            iamAppAccountDetails = DomainInfoCache.getInstance().getO356AccountProperties(waadTenantId);
        }
        return getApplyOURestriction(iamAppAccountDetails,objectType);
    }

    /**
     * Uses the O365_TENANT value as a key into iamAccountVsDetails to get linked AD domains, so
     * that tenant must have an entry there. It then delegates with the flag from
     * initApplyOURestriction and this login's domains.
     */
    public Boolean getApplyOURestriction(Properties iamAppAccountDetails,String objectType) {

        String waadTenantId = (String)iamAppAccountDetails.get("O365_TENANT");
        ArrayList linkedADDomains = (ArrayList)((Hashtable)iamAccountVsDetails.get(waadTenantId)).get("LinkedADDomains");
    
        
        return O365DelegationUtil.getApplyOURestriction(iamAppAccountDetails,objectType,applyOURestriction,getDomainNameList(),linkedADDomains);
    }

    /**
     * Only the account table is reloaded; applyOURestriction keeps the value it got during init.
     */
    public void resetIamAccountVsDetails() {
        iamAccountVsDetails = HelpdeskUtil.getWAADAccountDetails(this.getLoginId());
    }
    
    /**
     * The lookup may return null when no authorized account matches, and that value is passed on
     * to O365DelegationUtil as is.
     */
    public ArrayList<String> getDelegatedIamAppDomains(String waadTenantId,int[] iamAppIds) {
        Hashtable iamAppAccountDetails = getAuthorizedIamAppAccountDetails(waadTenantId,iamAppIds);
        return O365DelegationUtil.getDelegatedIamAppDomains(iamAppAccountDetails);
    }
    
    public Boolean isCommitter() {
        return this.isCommitter;
    }
    
    public Boolean isRequester() {
        return this.isRequester;
    }
    public Boolean isReviewer() {
        return this.isReviewer;
    }
    public Boolean isEnabledHDT() {
        return this.isEnabledHDT;
    }

    public Boolean isTechnician() {
        return this.isTechnician;
    }
    

    /**
     * Builds one JSON object per configured domain. The default is the last row whose
     * IS_DEFAULT_DOMAIN parses true, otherwise the first row. Example: [a:false, b:true] gives b,
     * and [a:false, c:false] gives a. An empty list leaves defaultDomainName unchanged.
     */
    private void setDomainListJSON() {
    	try {
	    	String defaultDomain = null;
			JSONArray domainListJsonArray = new JSONArray();
			int size = domainList.size();
			for(int i=0;i<size;i++) {
				Properties prop = (Properties)domainList.get(i);
				JSONObject domainObj = new JSONObject();
				domainObj.put("DOMAIN_NAME", prop.getProperty("DOMAIN_NAME"));
				domainObj.put("DOMAIN_FLAT_NAME", prop.getProperty("DOMAIN_FLAT_NAME"));
				domainObj.put("DEFAULT_NAMING_CONTEXT", prop.getProperty("DEFAULT_NAMING_CONTEXT"));
				domainObj.put("IS_DEFAULT_DOMAIN", prop.getProperty("IS_DEFAULT_DOMAIN"));
				if(Boolean.parseBoolean(prop.getProperty("IS_DEFAULT_DOMAIN"))) {
				    defaultDomain = prop.getProperty("DOMAIN_NAME");
				}
				domainListJsonArray.put(domainObj);
			}
			this.domainListJSON = domainListJsonArray;
			if(size > 0) {
			    if(defaultDomain == null) {
			        defaultDomain = ((Properties)domainList.get(0)).getProperty("DOMAIN_NAME");
			    }
			    this.defaultDomainName = defaultDomain;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * The "domainNameList" key holds the domain objects from domainListJSON. For each domain in
     * domainsAndOUs, only the MOBILE_ACTIONS ids present in that domain's action set are listed,
     * in MOBILE_ACTIONS order.
     */
    public String toJSONStringForMobile() {
        JSONObject result = new JSONObject();
        try {
            JSONArray domainNameListArray = new JSONArray();
            result.put("domainNameList", this.domainListJSON);

             // A login counts as a workflow user if either workflow check passes.
             boolean isWorkflowUser = WorkFlowUserHandler.isWorkflowUser(loginId) || WorkFlowUserHandler.isRequester(loginId);
            result.put("isWorkFlowUser",Boolean.toString(isWorkflowUser));

            ArrayList domainList  = (ArrayList)domainsAndOUs.get("domainList");
			JSONObject authObject = new JSONObject();
			for (int i = 0; domainList != null && i< domainList.size();i++) {
				ArrayList mobileActionList = new ArrayList();
				Properties domainProp = (Properties)domainList.get(i);
				String domainName = domainProp.getProperty("DOMAIN_NAME");
				// Goes through getActionList(String), so a domain listed under another form of its
				// name still resolves through the cache fallback.
				HashSet<Long> actionList1 = getActionList(domainName);
				for(int j=0;j<DelegationUtil.MOBILE_ACTIONS.length;j++) {
					if(actionList1.contains(DelegationUtil.MOBILE_ACTIONS[j])) {
						mobileActionList.add(DelegationUtil.MOBILE_ACTIONS[j]);
					}
				}
				authObject.put(domainName, mobileActionList);
			}
			result.put("domainsVsActionList", authObject);
        }catch(JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Null for logins that are not technicians, since initRoleDetails assigns this only inside the
     * role loop.
     */
    public Hashtable<Long,Hashtable<String,ArrayList<String>>> getActionDomainOUsMap() {
        return this.actionDomainOUsMap;
    }
    
    public HashMap<Long,HashMap<String,ArrayList<String>>> getActionDomainEscapedOUsMap() {
        return this.actionDomainEscapedOUsMap;
    }
}
