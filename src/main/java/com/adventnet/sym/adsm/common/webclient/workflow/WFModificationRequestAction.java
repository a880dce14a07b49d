/*
 * Handler methods read HTTP request parameters, call server-side caches and utilities, and write
 * JSON responses that drive the screens for building and submitting workflow modification
 * requests. getTaskSetFieldComponent parses the field details sent by the client and gathers raw
 * component details through AutomationUtil. It turns them into layout component JSON through
 * getComponentDetails, then adds domain and group-type filter options for some component and
 * action values. createModifyRequest fills in the caller's own account as the target when a self
 * requester picks none, passes the request to WorkFlowClientUtil.createRequest, and relays the
 * status that call leaves on the request. showModifyRequest and getWorkflowActions map a category
 * to a report id through WF_CREATEREQUEST_REPORTID and return menus, domain choices and related
 * lists.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.LyncServerHandler;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.cvc.FileServerDataUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.component.AccountExpires;
import com.adventnet.sym.adsm.common.server.layout.component.AutoReply;
import com.adventnet.sym.adsm.common.server.layout.component.CreateMailBox;
import com.adventnet.sym.adsm.common.server.layout.component.CustomScript;
import com.adventnet.sym.adsm.common.server.layout.component.DisableDeleteMailbox;
import com.adventnet.sym.adsm.common.server.layout.component.DisableDeleteRemoteMailbox;
import com.adventnet.sym.adsm.common.server.layout.component.EnableLync;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365MemberOf;
import com.adventnet.sym.adsm.common.server.layout.component.FcProtocols;
import com.adventnet.sym.adsm.common.server.layout.component.FcSendOnBehalf;
import com.adventnet.sym.adsm.common.server.layout.component.FcWAADLicenseSelection;
import com.adventnet.sym.adsm.common.server.layout.component.FolderManagement;
import com.adventnet.sym.adsm.common.server.layout.component.GroupAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.LitigationHold;
import com.adventnet.sym.adsm.common.server.layout.component.M365MailForwarding;
import com.adventnet.sym.adsm.common.server.layout.component.M365MailboxPermissions;
import com.adventnet.sym.adsm.common.server.layout.component.ManagePhotos;
import com.adventnet.sym.adsm.common.server.layout.component.MoveFolder;
import com.adventnet.sym.adsm.common.server.layout.component.NotificationSelection;
import com.adventnet.sym.adsm.common.server.layout.component.O365DomainSelection;
import com.adventnet.sym.adsm.common.server.layout.component.OrchestrationManagementComponent;
import com.adventnet.sym.adsm.common.server.layout.component.ResetPassword;
import com.adventnet.sym.adsm.common.server.layout.component.SelectContainer;
import com.adventnet.sym.adsm.common.server.layout.component.TemplateSelection;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowConfigDataCacheUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields, so the one shared instance from getInstance carries no data from one
 * request to the next; all inputs come from the request and session.
 */
public class WFModificationRequestAction {

    /**
     * Marked volatile so a thread that reads the reference outside the lock in getInstance sees a
     * fully constructed object, which double-checked locking needs.
     */
    private static volatile WFModificationRequestAction instance = null;

    /**
     * Lazy double-checked initialization: the outer null test skips the lock once the instance
     * exists, and the inner test, done while holding the class lock, stops two threads that both
     * saw null from each creating an object.
     */
    public static WFModificationRequestAction getInstance() {
        if(instance == null)
        {
            synchronized (WFModificationRequestAction.class)
            {
                if(instance == null)
                {

                    instance = new WFModificationRequestAction();
                }
            }
        }
        return instance;
    }

    /**
     * Resolves the GUID in the "params" parameter to a distinguished name through OUUtil and
     * writes it as {"DN": value}. The return value is always null, so the result reaches the
     * client only through the response body.
     */
    public String getDistinguishName(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String guid = request.getParameter("params");
        String DN = OUUtil.getOUDNFromGUID(guid);
    	JSONObject json = new JSONObject();
    	json.put("DN",DN);
    	ClientUtil.writeJSONResponse(response, json);
        return null;
    }

    /**
     * Reads optional actionId, domainName and the fieldDetailsStr JSON, then writes
     * {"componentDataObj": ...}. If fieldDetailsStr parses to an empty object, no component is
     * built. Any exception inside the try, such as a missing or malformed fieldDetailsStr, is
     * caught and printed, and in that case nothing is written to the response.
     */
    public void getTaskSetFieldComponent(HttpServletRequest request, HttpServletResponse response){
        Long actionId = null;
        Long loginId= ClientUtil.getSessionLoginId(request);
        ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
        // actionId stays null when the parameter is absent. This parse sits outside the try, so a
        // non-numeric value throws NumberFormatException out of the method instead of being
        // printed below.
        if(request.getParameter("actionId") != null){
            actionId = Long.parseLong(request.getParameter("actionId"));
        }
        String domainName = request.getParameter("domainName");
        Locale locale=request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        boolean isWfModule = false;
        try{
            JSONObject fieldDetailsJsonObj = new JSONObject(request.getParameter("fieldDetailsStr"));
            JSONObject componentDataObj = null;
            if(fieldDetailsJsonObj.length() > 0) {
                // moduleName is matched case-insensitively against the two workflow module names.
                // Only a match sets isWfModule, which getComponentDetails uses to skip the
                // per-login delegation check and passes on to the IAM configuration lookup.
                if(fieldDetailsJsonObj.has("moduleName") && (fieldDetailsJsonObj.getString("moduleName").equalsIgnoreCase("Workflow") || fieldDetailsJsonObj.getString("moduleName").equalsIgnoreCase("WorkflowFromReports"))) {
                    // For a self request the domain from the request parameter is replaced by the
                    // logged-in technician's own domain, so component details are gathered for the
                    // requester's domain.
                    if(fieldDetailsJsonObj.optBoolean("isSelfRequest")){
                        domainName = CommonUtil.getTechnicianDomainName(loginId);
                    }
                    // The flag is written into the field details before
                    // AutomationUtil.getComponentDetails receives the object, so that call sees
                    // workflow mode; moving this after the call would lose it.
                    fieldDetailsJsonObj.put("isWorkFlowMode", true);
                    isWfModule = true;
                }


                // Two steps: AutomationUtil collects the raw details, then getComponentDetails
                // picks a layout component by componentId and serializes it. componentId and
                // taskId are cast to String, so they must arrive as JSON strings; a numeric JSON
                // value would throw ClassCastException and end in the catch below.
                JSONObject componentDetailsObj = AutomationUtil.getComponentDetails(fieldDetailsJsonObj, domainName, loginId, actionId, authObject,rb);
                componentDataObj = getComponentDetails(Integer.parseInt((String) fieldDetailsJsonObj.get("componentId")), componentDetailsObj, domainName, rb, authObject, isWfModule,Integer.parseInt((String) fieldDetailsJsonObj.get("taskId")));
                // getComponentDetails returns null for a component id with no case and when it
                // catches an exception; the empty object keeps the has() checks below and the
                // final response working.
                if(componentDataObj == null){
                    componentDataObj = new JSONObject();
                }
                // When the component data carries actionId 38, a single domain filter (type 1,
                // parameter domainName, empty options) is attached as filterValues.
                if(componentDataObj.has("actionId") && componentDataObj.getLong("actionId") == 38){
                    JSONArray filterValues = new JSONArray();
                    JSONObject domainFilter=new JSONObject();
                    domainFilter.put("type",1);
                    domainFilter.put("title", "admp.auto.common.text.domains");
                    domainFilter.put("param_name", "domainName");
                    domainFilter.put("options",  new JSONArray());
                    filterValues.put(domainFilter);
                    componentDataObj.put("filterValues",filterValues);
                }
                // Applies to the addToGroup and removeFromGroup action types and to component ids
                // 82, 282 and 119. Both a domain filter and a group-type filter with the options
                // all, security and distribution are built; which of them is sent depends on the
                // component id below.
                if((componentDataObj.has("actionType") && (componentDataObj.getString("actionType").equalsIgnoreCase("addToGroup") || componentDataObj.getString("actionType").equalsIgnoreCase("removeFromGroup"))) ||
                        Integer.parseInt((String) fieldDetailsJsonObj.get("componentId")) == 82 || Integer.parseInt((String) fieldDetailsJsonObj.get("componentId")) == 282 || Integer.parseInt((String) fieldDetailsJsonObj.get("componentId")) == 119){
                    JSONArray filterValues = new JSONArray();
                    JSONObject domainFilter=new JSONObject();
                    domainFilter.put("type",1);
                    domainFilter.put("title", "admp.auto.common.text.domains");
                    domainFilter.put("param_name", "domainName");
                    domainFilter.put("options",  new JSONArray());
                    filterValues.put(domainFilter);
                    JSONObject groupFilter=new JSONObject();
                    groupFilter.put("type",1);
                    groupFilter.put("param_name", "filterValue");
                    groupFilter.put("title", "admp.common.attrib_disp_name.group_type");
                    groupFilter.put("selectedValue", "");
                    JSONArray groupFilterArr=new JSONArray();
                    JSONObject filterValue=new JSONObject();
                    filterValue.put("value", "");
                    filterValue.put("label", "admp.common.text.all");
                    groupFilterArr.put(filterValue);
                    filterValue=new JSONObject();
                    filterValue.put("value", "security");
                    filterValue.put("label", "admp.reports.group_reports.group_scopes.security");
                    groupFilterArr.put(filterValue);
                    filterValue=new JSONObject();
                    filterValue.put("value", "distribution");
                    filterValue.put("label", "admp.reports.group_reports.group_scopes.distribution");
                    groupFilterArr.put(filterValue);
                    // Every case except component ids 82 and 119 (so 282 and the two action types)
                    // sends both filter objects. Example: componentId 282 gives filterValues =
                    // [domainFilter, groupFilter] where groupFilter.options holds three entries.
                    if(Integer.parseInt((String) fieldDetailsJsonObj.get("componentId")) != 82 && Integer.parseInt((String) fieldDetailsJsonObj.get("componentId")) != 119) {
                        groupFilter.put("options",  groupFilterArr);
                        filterValues.put(groupFilter);
                        componentDataObj.put("filterValues",filterValues);
                    }
                    else{
                        filterValue=new JSONObject();
                        filterValue.put("value", "mailEnabledSecurity");
                        filterValue.put("label", "admp.reports.report_actions.create_request.filter.mail_enabled_security");
                        groupFilterArr.put(filterValue);
                        if(Long.parseLong((String) fieldDetailsJsonObj.get("taskId"))!=86) {
                            filterValue = new JSONObject();
                            filterValue.put("value", "unifiedGroup");
                            filterValue.put("label", "admp.reports.report_actions.create_request.filter.unified_group");
                            groupFilterArr.put(filterValue);
                        }
                        componentDataObj.put("filterValues",groupFilterArr);
                        // The account id comes from the WAAD_DOMAIN_ID property of the domain
                        // named inside the field details, not from the local domainName variable,
                        // which may have been replaced for a self request.
                        Long o365AccountId = (Long) DomainInfoCache.getInstance().getO356AccountProperties((String)fieldDetailsJsonObj.get("domainName")).get("WAAD_DOMAIN_ID");
                        componentDataObj.put("o365AccountId", o365AccountId);
                    }
                }
            }

            // Either of the two auto reply action ids marks the component with the string "true".
            // The null and empty checks keep Long.valueOf from running on a blank value; a
            // non-numeric value still throws NumberFormatException, which the catch below prints.
            if(request.getParameter("wfActionId") != null && !request.getParameter("wfActionId").isEmpty() && Long.valueOf(request.getParameter("wfActionId")).compareTo(WorkFlowUtil.O365_AUTO_REPLY_ID) == 0){
                componentDataObj.put("isO365AutoReply", "true");
            } else if(request.getParameter("wfActionId") != null && !request.getParameter("wfActionId").isEmpty() && Long.valueOf(request.getParameter("wfActionId")).compareTo(WorkFlowUtil.ORCH_O365_AUTO_REPLY_ID) == 0){
                componentDataObj.put("isO365AutoReply", "true");
            }

            JSONObject responseObj = new JSONObject();
            responseObj.put("componentDataObj", componentDataObj);
            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


        /**
         * Walks every authorized IAM app account and returns true at the first one whose iamAppId
         * is 3 with isWaadAccountSelected set; an empty table gives false. Each inspected entry
         * must hold both keys, since unboxing a missing value throws NullPointerException.
         */
        public boolean checkO365Delegation(ADMPAuthObject authObject){
            boolean isO365AccountDelegated = false;
            Hashtable iamAccountVsDetails = authObject.getAuthorizedIamAppAccountDetails();
            Enumeration e = iamAccountVsDetails.keys();
            while(e.hasMoreElements()){
                String iamAppAccount = (String)e.nextElement();
                Hashtable iamAccountDetails = (Hashtable)iamAccountVsDetails.get(iamAppAccount);
                int iamAppId = (Integer) iamAccountDetails.get("iamAppId");
                // app id 3 is the Office 365 app
                if(iamAppId == 3 && ((Boolean) iamAccountDetails.get("isWaadAccountSelected"))){
                    isO365AccountDelegated = true;
                    break;
                }
            }
            return isO365AccountDelegated;
        }

    /**
     * Returns the serialized layout component for componentId, or null when no case matches.
     * Exceptions are caught and printed; if one is thrown after the component is serialized, the
     * partly filled object is returned.
     */
    public JSONObject getComponentDetails(int componentId, JSONObject componentDetailsObj, String domainName, AdventNetResourceBundle rb, ADMPAuthObject authObject, boolean isWfModule, int taskId){
        JSONObject componentDataObj=null;
        try {
            // False when the O365 IAM app is not configured for this login and domain in the
            // current mode; together with the delegation flag below it decides whether several
            // components get isO365TenantConfigured set to "False".
            Boolean isADDomainO365Authorized=true;
            if(!FcIamAppsConfiguration.getInstance(authObject.getLoginId()).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName,isWfModule)) {
                isADDomainO365Authorized=false;
            }

            // In workflow mode delegation counts as granted, and the short-circuit means
            // checkO365Delegation is not called at all.
            Boolean isO365AccountDelegated = isWfModule || checkO365Delegation(authObject);

            // Fetched for every component, but only cases 118 and 119 read it; they judge tenant
            // configuration by whether this list is null or empty instead of by the two flags
            // above.
            ArrayList o365Domains= O365InfoCache.getInstance().getO365Domains(domainName);
            // builds the layout component data for the given component id
            switch (componentId) {
                // Each case creates a fresh component, feeds it the raw details through init and
                // keeps only its serialized JSON; the component object itself is discarded.
                case 6:
                    FcManager fcManager = new FcManager();
                    fcManager.init(componentDetailsObj);
                    componentDataObj = fcManager.serializeToJSONObject();
                    break;

                // When O365 is not both configured for the domain and delegated, the flag is added
                // as the string "False"; otherwise this method leaves the key as the component
                // serialized it. Cases 34, 82, 103, 114, 116, 204 and 299 use the same test.
                case 29:
                    FcSendOnBehalf fcSendOnBehalf = new FcSendOnBehalf();
                    fcSendOnBehalf.init(componentDetailsObj);
                    componentDataObj = fcSendOnBehalf.serializeToJSONObject();
                    if(!(isO365AccountDelegated && isADDomainO365Authorized)){
                        componentDataObj.put("isO365TenantConfigured", "False");
                    }
                    break;
                case 34:
                    FcProtocols fcProtocols = new FcProtocols();
                    fcProtocols.init(componentDetailsObj);
                    componentDataObj = fcProtocols.serializeToJSONObject();
                    if(!(isO365AccountDelegated && isADDomainO365Authorized)){
                        componentDataObj.put("isO365TenantConfigured", "False");
                    }
                    break;

                case 82:
                    FcO365MemberOf fcO365MemberOf = new FcO365MemberOf();
                    fcO365MemberOf.init(componentDetailsObj);
                    componentDataObj = fcO365MemberOf.serializeToJSONObject();
                    if(!(isO365AccountDelegated && isADDomainO365Authorized)){
                        componentDataObj.put("isO365TenantConfigured", "False");
                    }
                    break;

                case 103:
                    TemplateSelection templateSelection=new TemplateSelection();
                    templateSelection.init(componentDetailsObj);
                    componentDataObj =templateSelection.serializeToJSONObject();
                    if(!(isO365AccountDelegated && isADDomainO365Authorized)){
                    componentDataObj.put("isO365TenantConfigured", "False");
                    }
                    break;
                case 104:
                    ResetPassword fcSingleLine = new ResetPassword();
                    fcSingleLine.init(componentDetailsObj);
                    componentDataObj = fcSingleLine.serializeToJSONObject();
                    break;
                    
                case 106:
                 	GroupAttribute groupAttributes = new GroupAttribute();
                 	groupAttributes.init(componentDetailsObj);
                 	componentDataObj = groupAttributes.serializeToJSONObject();
                 	break;

                case 107:
					 SelectContainer selectContainer = new SelectContainer();
					 selectContainer.init(componentDetailsObj);
					 componentDataObj = selectContainer.serializeToJSONObject();
					 break;

                case 109:
                    CustomScript customScript = new CustomScript();
                    customScript.init(componentDetailsObj);
                    componentDataObj = customScript.serializeToJSONObject();
                    break;
                case 110:
                	DisableDeleteMailbox mailbox = new DisableDeleteMailbox();
                	mailbox.init(componentDetailsObj);
                	componentDataObj=mailbox.serializeToJSONObject();
                	break;

                case 111:
					MoveFolder movefolder = new MoveFolder();
					movefolder.init(componentDetailsObj);
					componentDataObj=movefolder.serializeToJSONObject();
					break;

                // Besides the component, adds the naming formats and naming rules, each as
                // parallel displayList and valueList arrays, and the Exchange servers for the
                // domain as a two-element array [names, values]. When getExchangeServers returns
                // null or an empty list, both inner arrays are empty.
                case 112:
                    CreateMailBox mailbox1 = new CreateMailBox();
                    mailbox1.init(componentDetailsObj);
                    componentDataObj=mailbox1.serializeToJSONObject();
                    JSONObject ruleJSON = new JSONObject();
                    Hashtable formatHash = FormatClientUtil.getNamingFormats(rb);
                    ruleJSON.put("displayList", new JSONArray((ArrayList)formatHash.get("displayList")));
                    ruleJSON.put("valueList", new JSONArray((ArrayList)formatHash.get("valueList")));
                    componentDataObj.put("format",ruleJSON);
                    Hashtable ruleHash = FormatClientUtil.getNamingFormatRules(rb);
                    ruleJSON = new JSONObject();
                    ruleJSON.put("displayList", new JSONArray((ArrayList)ruleHash.get("displayList")));
                    ruleJSON.put("valueList", new JSONArray((ArrayList)ruleHash.get("valueList")));
                    componentDataObj.put("rule",ruleJSON);
                    ArrayList serverNames = new ArrayList();
                    ArrayList serverNameValues = new ArrayList();
                    ArrayList servers =  ExchangeHandler.getExchangeServers(domainName);
                    if (servers != null && !servers.isEmpty()) {
                        // The server list is read positionally: index 0 holds display names, index
                        // 1 holds the matching values.
                        serverNames = (ArrayList)servers.get(0);
                        serverNameValues = (ArrayList)servers.get(1);
                    }
                    JSONArray serversJSON = new JSONArray();
                    serversJSON.put(new JSONArray(serverNames));
                    serversJSON.put(new JSONArray(serverNameValues));
                    componentDataObj.put("servers",serversJSON);
                    break;

                case 113:
                    ManagePhotos manage = new ManagePhotos();
                    manage.init(componentDetailsObj);
                    componentDataObj = manage.serializeToJSONObject();
                    break;

                case 114:
                    AutoReply reply = new AutoReply();
                    reply.init(componentDetailsObj);
                    componentDataObj=reply.serializeToJSONObject();
                    if(!(isO365AccountDelegated && isADDomainO365Authorized)){
                        componentDataObj.put("isO365TenantConfigured", "False");
                    }
                    break;

                case 115:
                    AccountExpires accountExpires = new AccountExpires();
                    accountExpires.init(componentDetailsObj);
                    componentDataObj=accountExpires.serializeToJSONObject();
                    break;

                case 116:
                    LitigationHold litigationHold = new LitigationHold();
                    litigationHold.init(componentDetailsObj);
                    componentDataObj = litigationHold.serializeToJSONObject();
                    if(!(isO365AccountDelegated && isADDomainO365Authorized)){
                        componentDataObj.put("isO365TenantConfigured", "False");
                    }
                    break;

                // Sends Lync servers as [names, values], read from positions 0 and 1 of the
                // handler result.
                case 117:
                    EnableLync enableLync = new EnableLync();
                    enableLync.init(componentDetailsObj);
                    componentDataObj = enableLync.serializeToJSONObject();
                    ArrayList allServerNames=new ArrayList();
                    ArrayList allServerNameValues=new ArrayList();
                    ArrayList lyncServers=LyncServerHandler.getLyncServers(domainName);
                    if(!lyncServers.isEmpty()) {
                        allServerNames=(ArrayList)lyncServers.get(0);
                        allServerNameValues=(ArrayList)lyncServers.get(1);
                    }
                    // With no servers, one entry made of localized "none found" text with value
                    // "0" is inserted so the list is never empty. Example: zero servers gives
                    // servers = [[text], ["0"]].
                    if(allServerNames.size()==0){
                        allServerNames.add(rb.getString("admp.mgmt.user_mgmt.cre_template.text_no_live_communication_servers_found"));
                        allServerNameValues.add("0");
                    }
                    JSONArray AllServersJSON = new JSONArray();
                    AllServersJSON.put(new JSONArray(allServerNames));
                    AllServersJSON.put(new JSONArray(allServerNameValues));
                    componentDataObj.put("servers",AllServersJSON);
                    break;

                // Cases 118 and 119 mark the tenant as not configured when the domain has no O365
                // domains, without looking at the delegation or IAM flags.
                case 118:
                    DisableDeleteRemoteMailbox disableDeleteRemoteMailbox=new DisableDeleteRemoteMailbox();
                    disableDeleteRemoteMailbox.init(componentDetailsObj);
                    componentDataObj = disableDeleteRemoteMailbox.serializeToJSONObject();
                    if((o365Domains==null || o365Domains.size()==0)){
                        componentDataObj.put("isO365TenantConfigured", "False");
                    }
                    break;

                case 119:
                    M365MailForwarding m365MailForwarding=new M365MailForwarding();
                    m365MailForwarding.init(componentDetailsObj);
                    componentDataObj = m365MailForwarding.serializeToJSONObject();
                    if(o365Domains==null || o365Domains.size()==0){
                        componentDataObj.put("isO365TenantConfigured", "False");
                    }
                    break;

                case 137:
                    FcWAADLicenseSelection fcWAADLicenseSelection = new FcWAADLicenseSelection();
                    fcWAADLicenseSelection.init(componentDetailsObj);
                    componentDataObj = fcWAADLicenseSelection.serializeToJSONObject();
                    // The usage location country list is added only when taskId is 20; for any
                    // other task the component is sent without it.
                    if(taskId==20){
                        ArrayList countryList=O365MgmtHandlerUtil.getUsageLocations();
                        componentDataObj.put("countryList",FcJSONUtility.listToJSONArray(countryList));
                    }
                    break;

                case 203:
                    FolderManagement fcFolderManagement = new FolderManagement();
                    fcFolderManagement.init(componentDetailsObj);
                    componentDataObj = fcFolderManagement.serializeToJSONObject();
                    break;

                case 204:
                    M365MailboxPermissions m365MailboxPermissions = new M365MailboxPermissions();
                    m365MailboxPermissions.init(componentDetailsObj);
                    componentDataObj = m365MailboxPermissions.serializeToJSONObject();
                    if(!(isO365AccountDelegated && isADDomainO365Authorized)){
                        componentDataObj.put("isO365TenantConfigured", "False");
                    }
                    break;

                case 205:
                    NotificationSelection notificationSelection = new NotificationSelection();
                    notificationSelection.init(componentDetailsObj);
                    componentDataObj = notificationSelection.serializeToJSONObject();
                    break;

                // isDirSynEnabled is always sent as true for this component, before the usual
                // tenant configuration test.
                case 299:
                    O365DomainSelection o365DomainsList=new O365DomainSelection();
                    o365DomainsList.init(componentDetailsObj);
                    componentDataObj = o365DomainsList.serializeToJSONObject();
                    componentDataObj.put("isDirSynEnabled", true);
                    if(!(isO365AccountDelegated && isADDomainO365Authorized)){
                        componentDataObj.put("isO365TenantConfigured", "False");
                    }
                    break;

                case 601:
                    OrchestrationManagementComponent OrchestrationManagement = new OrchestrationManagementComponent();
                    OrchestrationManagement.init(componentDetailsObj);
                    componentDataObj = OrchestrationManagement.serializeToJSONObject();
                    break;

                // An unmatched component id leaves componentDataObj null, which the caller
                // replaces with an empty object.
                default:
                    break;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return componentDataObj;
    }

    /**
     * Writes {requestId, message, status}. guidList supplies the target ids and params the request
     * fields. catagoryId indexes WF_CREATEREQUEST_REPORTID, so a value outside the array throws;
     * that and other failures are caught and printed without writing a response.
     */
    public void createModifyRequest(HttpServletRequest request,	HttpServletResponse response) throws Exception 
    {
    	JSONObject responseObj = new JSONObject();
    	try
    	{
    		long loginId= ClientUtil.getSessionLoginId(request);
    		JSONObject paramsJSON = new JSONObject(request.getParameter("params"));
    		// Both keys are dropped from the client's params so that only the server-side logic
    		// below can set them.
    		paramsJSON.remove("isAuthCheckNeeded");
    		paramsJSON.remove("mode");
    		JSONObject guidJSON = new JSONObject(request.getParameter("guidList"));
    		Integer reportId = WorkFlowUtil.WF_CREATEREQUEST_REPORTID[paramsJSON.getInt("catagoryId")];
    		String requestAction = paramsJSON.get("requestAction").toString();
    		ArrayList<String> sidList = new ArrayList<String>();
    		// Only the keys of guidList become targets; their values are never read.
    		Iterator itr = guidJSON.keys();
    		while(itr.hasNext()){
    			sidList.add((String)itr.next());
    		}
    		// A self requester who picked no target acts on their own account. The id used depends
    		// on the action: the O365 object id for O365 actions, the SID string for report 8001,
    		// and the object GUID otherwise.
    		if(sidList.isEmpty() && SelfRequesterUtil.isSelfRequester(loginId)) {
    			Properties wftDetails = CommonUtil.getTechnicianProperty(loginId);
    			if(WorkFlowUtil.O365_MGMT_ACTIONS.contains(requestAction)){
    				String objectId;
    				try{
    					// Mailbox actions also require the account to be mail-enabled. A
    					// LocalizedException from either check ends the call with requestId 0, the
    					// localized message and status "error"; other exceptions from the lookup
    					// fall to the outer catch.
    					objectId = O365MgmtHandler.getO365IdFromObjectGuid(wftDetails.getProperty("DOMAIN_NAME"),wftDetails.getProperty("OBJECT_GUID"));
    					if(WorkFlowUtil.O365_MAILBOX_MGMT_ACTION_LIST.contains(requestAction) && !O365MgmtHandler.isMailEnabledUser(objectId)){
    						throw new LocalizedException("admp.workflow.createrequest.o365_mailbox_not_found");
    					}
    				} catch(LocalizedException localizedException){
                        responseObj.put("requestId", 0L);
                        responseObj.put("message", localizedException.getMessage(ResourceBundleMgr.getInstance().getBundle(request)));
                        responseObj.put("status", "error");
                        ClientUtil.writeJSONResponse(response, responseObj);
                        return;
    				}
    				sidList.add(objectId);
    			}
    			else if(reportId.equals(8001)) {
    				sidList.add(wftDetails.getProperty("SID_STRING"));
    			} else {
    				sidList.add(wftDetails.getProperty("OBJECT_GUID"));
    			}
    			// The request is then filled with the requester's own name and domain, marked as a
    			// self request in self request mode, and the authorization check is turned off.
    			paramsJSON.put("fullName",wftDetails.getProperty("FULL_NAME"));
    			paramsJSON.put("domainName",wftDetails.getProperty("DOMAIN_NAME"));
    			paramsJSON.put("isAuthCheckNeeded",false);
    			paramsJSON.put("mode",AutomationConstants.SELF_REQUEST_MODE);
    			paramsJSON.put("isSelfRequest", true);
    		}
    		// The authorization check is also turned off for report 8001 and for O365 actions,
    		// whether or not the request is a self request.
    		if(reportId.equals(8001) || WorkFlowUtil.O365_MGMT_ACTIONS.contains(requestAction)){
    			paramsJSON.put("isAuthCheckNeeded",false);
    		}
    		// createRequest reports its result through request attributes, so the three values
    		// must be read after this call returns.
    		WorkFlowClientUtil.createRequest(request,paramsJSON, sidList, reportId);
            responseObj.put("requestId", request.getAttribute("requestId"));
            responseObj.put("message", request.getAttribute("message"));
            responseObj.put("status", request.getAttribute("status"));
            ClientUtil.writeJSONResponse(response, responseObj);
    	}catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }

	/**
	 * Builds the initial data for the request form of one workflow action: chosen domain, domain
	 * list, priorities, menus, roles and revert durations, plus file server permission data for
	 * category 5. Failures are caught and printed with no response written.
	 */
	public void showModifyRequest(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// getSession() creates a session when none exists, before the login id is read from it.
		request.getSession();
		JSONObject responseObj = new JSONObject();
		try
		{
			Long loginId= ClientUtil.getSessionLoginId(request);
			Long WFActionId = Long.parseLong(request.getParameter("WFActionId"));
			Integer catagoryId = WorkFlowUtil.getCategoryFromWFActionId(WFActionId);
			Integer subCategory = WorkFlowUtil.getSubCategoryFromWFActionId(WFActionId);
			String domainName = null;
			Integer reportId = WorkFlowUtil.WF_CREATEREQUEST_REPORTID[catagoryId.intValue()];
			// When the login has no domains authorized for this subcategory, all domains and OUs
			// known for the login are used instead.
			ArrayList domainList = WorkFlowUserHandler.getAuthorizedDomainListForCatagory(loginId, subCategory);
			if(domainList.isEmpty()) {
				Hashtable domainsHash = HDTDomainHandler.getDomainsAndOUs(loginId);
				domainList = (ArrayList)domainsHash.get("domainList");
			}
			ArrayList<String>  selectedDomainNameList = WorkFlowUserHandler.getSelectedDomainForWFActionId(loginId,subCategory,WFActionId);
			// Only the first default domain is considered and the loop stops there. If that domain
			// is among the domains selected for this action it is used; otherwise the first
			// selected domain is used; with no selected domains the name stays null. Example:
			// default "a", selected ["b", "c"] gives "b".
			for(int i=0;i<domainList.size();i++){
				Properties prop = (Properties)domainList.get(i);
				if(prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")){
					if(selectedDomainNameList.contains(prop.getProperty("DOMAIN_NAME"))){
						domainName =  prop.getProperty("DOMAIN_NAME");
					}
					else if(!selectedDomainNameList.isEmpty()){
						domainName = selectedDomainNameList.get(0);
					}
					break;
				}
			}
			// With no domain chosen above, the first entry of the domain list is used. Example:
			// selected domains empty gives the domain of domainList[0].
			if(domainName=="" || domainName==null){
				Properties prop = (Properties)domainList.get(0);
				domainName = prop.getProperty("DOMAIN_NAME");
			}
			responseObj.put("domainName", domainName);
			responseObj.put("priorityList", WorkflowConfigDataCacheUtil.getRequestPriorityList());
			responseObj.put("reportId", reportId);
			responseObj.put("categoryId", catagoryId);
			responseObj.put("requestAction", WFActionId);
			responseObj.put("requestorRolesAndActions",WorkFlowUserHandler.getRequestorRoles(loginId));
			responseObj.put("domainList", domainList);
			responseObj.put("workFlowMenus", CategoryHandler.getWorkFlowMenus(reportId,domainName,loginId));
			responseObj.put("userDomainName", CommonUtil.getTechnicianDomainName(loginId.longValue()));
			responseObj.put("requestRevertDurations", WorkFlowUtil.getRequestRevertDurationsList());
			// For category 5 the report id leads to a CVC id and a permission object type, which
			// select the access mask mapping (onSelect and onUnSelect), the basic and advanced
			// permission lists, and the request types the login may raise for the domain and for
			// itself.
			if(catagoryId.intValue()==5){
				Long cvcId = CVCUtil.getCVCId(reportId);
			 	String permObjectType = FileServerDataUtil.getPermissionObjectType(cvcId);
				Map accessMask = FileServerMgmtUtil.getAccessMaskMapping(permObjectType,false);
			    responseObj.put("onSelect",accessMask.get("onSelect"));
			    responseObj.put("onUnSelect",accessMask.get("onUnSelect"));
			    responseObj.put("basicPermissions",FileServerMgmtHandler.getAccessMaskList(permObjectType,Boolean.FALSE,Boolean.TRUE));
			    responseObj.put("advancedPermissions",FileServerMgmtHandler.getAccessMaskList(permObjectType,Boolean.TRUE));
				responseObj.put("fsmActionList",WorkFlowUserHandler.getAllAuthorizedRequestTypesList(loginId,domainName));
				responseObj.put("fsmSelfActionList",WorkFlowUserHandler.getAuthorizedSelfRequestTypesList(loginId.longValue()));
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the logged-in technician's own OBJECT_GUID and DOMAIN_NAME so the client can target
	 * its own account; failures are printed and nothing is written.
	 */
	public void getSelfAccountDetails(HttpServletRequest request, HttpServletResponse response) 
	{
		JSONObject responseObj = new JSONObject();
		try 
		{
			long loginId= ClientUtil.getSessionLoginId(request);
			Properties wftDetails = CommonUtil.getTechnicianProperty(loginId);
			responseObj.put("objectGuid", wftDetails.getProperty("OBJECT_GUID"));
			responseObj.put("domainName", wftDetails.getProperty("DOMAIN_NAME"));
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * No try block here, so a missing or non-numeric categoryId, or one outside
	 * WF_CREATEREQUEST_REPORTID, throws out of the method to its caller.
	 */
	public void getWorkflowActions(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject responseObj = new JSONObject();
		Long loginId = ClientUtil.getSessionLoginId(request); 
		String domainName = request.getParameter("domainName");
		int categoryId = Integer.parseInt(request.getParameter("categoryId"));
		int reportId = WorkFlowUtil.WF_CREATEREQUEST_REPORTID[categoryId];
		responseObj.put("workFlowMenus", CategoryHandler.getWorkFlowMenus(reportId,domainName,loginId));
		ClientUtil.writeJSONResponse(response, responseObj);	
	}
}
