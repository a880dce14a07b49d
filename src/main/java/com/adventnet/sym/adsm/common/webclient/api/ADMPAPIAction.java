/*
 * Serves a REST-style API from one servlet entry point: execute checks the caller, picks a handler
 * by looking for fixed substrings in the request URI, and stores the handler's text reply, usually
 * JSON, in the RESPONSE request attribute rather than writing it to the response. Most operations
 * are handed to the management and report call classes. A few are worked out here: the SearchGroup
 * domain check, workflow request deletion and the bulk unlock reformatting. Failures on the main
 * path become error JSON through getErrorResponse, which treats the exception message as an error
 * code. The HTTP session carries state between calls, namely the auth object built by
 * GetAuthObject and the bulk-execute form bean set by WFRequestObjectList and reused when a
 * workflow object is deleted.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.clientapi.mgmt.ADMgmtAPIcall;
import com.adventnet.sym.adsm.clientapi.mgmt.FileServerMgmtAPIcall;
import com.adventnet.sym.adsm.clientapi.mgmt.MAppEnrollmentCall;
import com.adventnet.sym.adsm.clientapi.mgmt.MComputerMgmtAPIcall;
import com.adventnet.sym.adsm.clientapi.mgmt.MGroupMgmtAPIcall;
import com.adventnet.sym.adsm.clientapi.mgmt.MOUMgmtAPIcall;
import com.adventnet.sym.adsm.clientapi.mgmt.MReportAPIcall;
import com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall;
import com.adventnet.sym.adsm.clientapi.mgmt.WFMgmtAPIcall;
import com.adventnet.sym.adsm.common.server.LocaleThreadLocal;
import com.adventnet.sym.adsm.common.server.LocalizedLoginException;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.RestAPIAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.mobilesso.Ticket;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.adventnet.sym.adsm.serverapi.ADObject;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ADMP API Action handles all request in RESTFul format
 */
public class ADMPAPIAction extends HttpServlet {
    /**
     * Receives the per-branch trace messages, while the build number, request parameters and final
     * reply text go to sIMFLogger through DebugUtil.
     */
    private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("APILogger");
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    private static Long CREATE_USER_API_ID = 63L;
    private static Long SEARCH_USER_API_ID = 64L;
    /**
     * Cache filled by getFilterParams; it is null until the first REST check and then kept for the
     * life of the class.
     */
    private static JSONObject filterParams = null;
    /**
     * Shared instance returned by getInstance; volatile so the double-checked locking there cannot
     * hand another thread a partly built object.
     */
    private static volatile ADMPAPIAction instance = null;
        
    /**
     * Creates the instance on first use. The second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static ADMPAPIAction getInstance() {
        if (instance == null) {
            synchronized (ADMPAPIAction.class) {
                if (instance == null) {
                    instance = new ADMPAPIAction();
                }
            }
        }
        return instance;
    }

    /**
     * Gates run in a fixed order before any routing: mobile access, the REST request filter,
     * integration enabled, edition, then trusted app. The first two throw and end as error JSON;
     * the others write a SEVERE JSON with an ERROR_CODE and skip routing. Routing uses
     * String.contains, which is case sensitive, and the first matching branch wins, so a URI
     * holding several keys runs only the earliest one.
     */
    public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        out.log(java.util.logging.Level.INFO, " ADMPAPI Action entered ");
        DebugUtil.printMsg(sIMFLogger, CommonUtil.getBuildNumber(), "Build Number");
        DebugUtil.printRequestParams(sIMFLogger, request);
        // Stays null when no branch matches, on the DomainList branch, and on the properties-based
        // branches when RESPONSE_TYPE is something other than json.
        String resultResponse = null;
        try {
            //Result Format for API Call
            String responseType = request.getParameter("RESPONSE_TYPE");
            String requestURI = request.getRequestURI();
            DebugUtil.printMsg(sIMFLogger, requestURI, "requestURI");
            // getSession() creates a session when none exists, so GetAuthObject and the workflow
            // branches always have one to read and write.
            HttpSession session = request.getSession();
            String appName = ADMPAPIUtil.getAppName(request);
            // The lookup uses the upper-cased app name, so a name in any case matches an
            // upper-case key. A name that is not in the map gives a null id, which is passed on to
            // the integration check as is.
            Integer appTypeId = AutomationConstants.EXTERNAL_APPS_INTEGRATION_TYPE.get(appName.toUpperCase());
            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName,appTypeId);
            boolean isTrustedApp = ADMPAPIUtil.isTrustedAppCheck(appName, requestURI);
            boolean isMobileAppRequest = ADMPAPIUtil.isMobileAuthentication(request);
                        
            // Mobile requests are refused before the REST filter runs when mobile access is not
            // allowed. The thrown code is turned into the error reply by the generic catch at the
            // end.
            if(isMobileAppRequest && !ADMPAuthUtil.isMobileAccessAllowed(request))
            {
                throw new Exception("00001154");
            }
            // The request's locale is put in the thread-local only for the REST_API app, and this
            // happens before the resource bundle is fetched.
            if(appName.equalsIgnoreCase("REST_API")){
		LocaleThreadLocal.set(request.getLocale());
	    }

            // Bundle used for every localized status message written in this method.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            // The REST check receives the cached filter parameters. A failed check throws, so the
            // generic catch builds the reply from that code.
            if(!RestAPIUtil.isRestAPIRequest(request,getFilterParams())){
                throw new Exception("00000006");
            }
            else if(!isAppIntegrationEnabled) {
                JSONObject json = new JSONObject();

                json.put("status", "SEVERE");
                json.put("statusMessage",rb.getString("admp.admin.integration.datasource_integration_not_enabled"));
                json.put("ERROR_CODE", "00001138");
                resultResponse = json.toString();
            } 
            else if(com.adventnet.sym.adsm.common.server.util.CommonUtil.isADMPLimitedFeatureupdated()){
                JSONObject json = new JSONObject();

                json.put("status", "SEVERE");
                json.put("statusMessage",rb.getString("admp.admin.integration.not_supported_in_limited_edition"));
                json.put("ERROR_CODE", "00001153");
                resultResponse = json.toString();
            }
            else if(!isTrustedApp) {
                JSONObject json = new JSONObject();

                json.put("status", "SEVERE");
                json.put("statusMessage",rb.getString("admp.admin.integration.tight_integration_not_enabled"));
                json.put("ERROR_CODE", "00001139");
                resultResponse = json.toString();
            }

            else if(requestURI.contains("CreateUserOld")) {
                Properties statusProps = createUser(request);
                if (responseType == null || responseType.equalsIgnoreCase("json")) {
                    resultResponse = ADMPAPIUtil.getJSONString(statusProps);
                }
            }
            else if(requestURI.contains("MTemplateNames")) {
                out.log(java.util.logging.Level.INFO, "Get MTemplateNames entered...");
                if(ADMPAuthUtil.isMobileAccessAllowed(request)) {
                    resultResponse = MUserMgmtAPIcall.getLayoutUserTemplates(request);
                } else {
                    JSONObject json = new JSONObject();
                    json.put("ERROR_CODE", "00000006");
                    resultResponse = json.toString();
                }
            }
            else if(requestURI.contains("TemplateNames")) {
                Properties templates = getUserTemplatesDetails(request);
                if (responseType == null || responseType.equalsIgnoreCase("json")) {
                    resultResponse = ADMPAPIUtil.getJSONString(templates);
                }
            }
            else if(requestURI.contains("ADUserList")) {
                out.log(java.util.logging.Level.INFO, "ADUsersList entered");
                ADObject adObject = MReportAPIcall.getUserList(request);
                resultResponse = adObject.toJSONString();
            }
            else if(requestURI.contains("getSharedMailboxList")) {
                out.log(java.util.logging.Level.INFO, "SharedMailboxList entered");
                JSONObject object = MReportAPIcall.getSharedMailBoxList(request);
                resultResponse = object.toString();
            }
            else if(requestURI.contains("AddMailboxPermissions")) {
                out.log(java.util.logging.Level.INFO, "AddMailboxPermissions entered");
                resultResponse = MUserMgmtAPIcall.addMailboxPermissions(request);
            }
            else if(requestURI.contains("SearchUser")) {
                out.log(java.util.logging.Level.INFO, "SearchUser entered");
                JSONObject jsonObject = MReportAPIcall.searchUsers(request);
				resultResponse = jsonObject.toString();
            }
            else if(requestURI.contains("ADComputerList")) {
                out.log(java.util.logging.Level.INFO, "ADComputersList entered");
                ADObject adObject = MReportAPIcall.getComputerList(request);
                resultResponse = adObject.toJSONString();
            }
            else if(requestURI.contains("ADGroupList")) {
                out.log(java.util.logging.Level.INFO, "ADGroupList entered");
                ADObject adObject = MReportAPIcall.getGroupList(request);
                resultResponse = adObject.toJSONString();
            }
            else if(requestURI.contains("SearchGroup")) {
                out.log(java.util.logging.Level.INFO, "SearchGroup entered");
                boolean notAuthorized = false;
                // The auth object is read from a request attribute, so it must be set before
                // execute runs. Its login id feeds the feature count below.
                ADMPAuthObject admpAuthObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
                Long loginId = admpAuthObject.getLoginId();
                String domain = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
                ArrayList authorizedDomains = admpAuthObject.getDomainNameList();
                JSONArray output  = new JSONArray();
                // The audit record further down is written only when this AuthToken request
                // attribute is present.
                String authToken = (String) request.getAttribute("AuthToken");                
                String statusMsg = "";
                // ArrayList.contains compares with equals, so this first test is exact and case
                // sensitive. The flat-name fallback inside is not case sensitive.
                if (!authorizedDomains.contains(domain)) {
                    notAuthorized = true;
                    ArrayList authorizedDomainListDetails = admpAuthObject.getDomainList();
                    for (int i=0;i < authorizedDomainListDetails.size(); i++) {
                        Properties prop = (Properties) authorizedDomainListDetails.get(i);
                        String domainFlatName= prop.getProperty("DOMAIN_FLAT_NAME");
                        if (domainFlatName.equalsIgnoreCase(domain)) {
                            request.setAttribute("domainName", prop.getProperty("DOMAIN_NAME"));
                            notAuthorized = false;
                            break;
                        }
                    }
                }
                if(!notAuthorized)
                {
                    // The action ids are placed on the request just before getGroupList, so they
                    // are present when that call runs.
                    request.setAttribute("actionIds",new Long[] {1900L, 1901L, 1902L, 1058L, 1152L, 1941L, 1951L});
                    ADObject adObject = MReportAPIcall.getGroupList(request);
                    // Only the GroupList array of the ADObject JSON is kept. Its length is the
                    // object count sent to the feature tracker.
                    output  = new JSONObject(adObject.toJSONString()).getJSONArray("GroupList");
                    ModuleFeatureCountsHandler.getInstance().updateFeatureCount
                    ("admp.mgmt.user_mgmt.mgmtname.search_group_api", METrackerConstantsUtil.OBJECTS_COUNT, 
                            new Long(output.length()),loginId,false,false);
                    statusMsg = rb.getString("admp.reports.sche_reports.common.text.success");
                } else {
                    JSONObject status = new JSONObject();
                    status.put("status", "SEVERE"); //No I18N
                    // The domain as returned by ADMPAPIUtil.getDomainName is inserted into the
                    // localized message.
                    status.put("statusMessage", MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.domain_is_not_authorized"), domain));
                    output.put(status);
                    statusMsg = rb.getString("admp.reports.sche_reports.common.text.failure");
                }
                // Success and failure both get an audit record with the read-group scope, the
                // module name, the status text, the remote host and the domain.
                if(authToken != null){
                    AuthTokenUtil.fillAuthtokenAuditDetails(authToken, rb.getString("admp.auth_token.text.scope_read_group"), 
                            rb.getString(ADMPAPIUtil.getModuleName(request)), statusMsg, request.getRemoteHost(), domain);
                }
					resultResponse = output.toString();
                 }
            else if(requestURI.contains("CreateGroup")) {
                resultResponse = MGroupMgmtAPIcall.createBulkGroup(request);
            }
            else if(requestURI.contains("DeleteGroup")) {
                resultResponse = MGroupMgmtAPIcall.deleteBulkGroup(request);
            }
            else if(requestURI.contains("MoveGroup")) {
                resultResponse = MGroupMgmtAPIcall.moveGroup(request);
            }
            else if(requestURI.contains("ListGroupMembers")) {
                resultResponse = MGroupMgmtAPIcall.listGroupMembers(request);
            }
            else if(requestURI.contains("UserDetails")) {
                out.log(java.util.logging.Level.INFO, "User Details entered in ADMPAPI action");
                resultResponse = MReportAPIcall.getUserDetails(request);
            }
            else if(requestURI.contains("ComputerDetails")) {
                out.log(java.util.logging.Level.INFO, "Computer Details entered in ADMPAPI action");
                JSONObject objectDetails = MReportAPIcall.getComputerDetails(request);
                resultResponse=objectDetails.toString();
            }
            else if(requestURI.contains("EnableUser")) {
                out.log(java.util.logging.Level.INFO, "Enable user called ");
                resultResponse = MUserMgmtAPIcall.enableUser(request);
            }
            else if(requestURI.contains("AddRemoveGroups")) {
                out.log(java.util.logging.Level.INFO, "Add/Remove Groups for User called ");
                resultResponse = MGroupMgmtAPIcall.addRemoveGroups(request);
            }
            else if(requestURI.contains("UpdateDomainSettings")) {
                out.log(java.util.logging.Level.INFO, "Update Domain Settings for User called ");
                resultResponse = ADMgmtAPIcall.updateDomainSettings(request);
            }
            else if(requestURI.contains("GetDomainList")){
                resultResponse = ADMgmtAPIcall.getDomainList(request);
            }
            else if(requestURI.contains("AddUsersToGroup")) {
                out.log(java.util.logging.Level.INFO, "Add Groups for User called ");
                resultResponse = MGroupMgmtAPIcall.addUsersToGroup(request);
            }
           else if(requestURI.contains("RemoveUsersFromGroup")) {
                out.log(java.util.logging.Level.INFO, "Remove Groups for User called ");
                resultResponse = MGroupMgmtAPIcall.removeUsersFromGroup(request);
            }
           else if(requestURI.contains("GetAuthInfo")) {
                out.log(java.util.logging.Level.INFO, "getAuthInfo for User called ");
                resultResponse = ADMgmtAPIcall.getAuthInfo(request);
            }
            else if(requestURI.contains("MoveUser")) {
                out.log(java.util.logging.Level.INFO, "Move user called ");
                resultResponse = MUserMgmtAPIcall.moveUser(request);
            }
            else if(requestURI.contains("DisableUser")) {
                out.log(java.util.logging.Level.INFO, "Disable user called ");
                resultResponse = MUserMgmtAPIcall.disableUser(request);
                String productName = request.getParameter("PRODUCT_NAME");
                String referrer = request.getHeader("Referer");
                if (productName != null && productName.equals("CalvoDex ServiceDesk Plus Cloud") && referrer != null) {
                    resultResponse = StrUtil.getHTMLEscaped(resultResponse);
                }
            }
            else if(requestURI.contains("DeleteUser")) {
                out.log(java.util.logging.Level.INFO, "DeleteUser called ");
                resultResponse = MUserMgmtAPIcall.deleteUser(request);
                String productName = request.getParameter("PRODUCT_NAME");
                String referrer = request.getHeader("Referer");
                if (productName != null && productName.equals("CalvoDex ServiceDesk Plus Cloud") && referrer != null) {
                    resultResponse = StrUtil.getHTMLEscaped(resultResponse);
                }
            }
            else if(requestURI.contains("UnlockUser")) {
                out.log(java.util.logging.Level.INFO, " Unlock user in ADMPAPIACtion ");
                resultResponse = MUserMgmtAPIcall.unlockUser(request);
            }
            else if(requestURI.contains("ResetPwd")) {
                out.log(java.util.logging.Level.INFO, "Reset Pwd single called");
                resultResponse = MUserMgmtAPIcall.resetPwd(request);
            }
            else if(requestURI.contains("SearchComputer")) {
                out.log(java.util.logging.Level.INFO, "Search computer called");
                JSONObject jsonObject = MReportAPIcall.searchComputers(request);
				resultResponse = jsonObject.toString();
            }
            else if(requestURI.contains("ResetComputer")) {
                out.log(java.util.logging.Level.INFO, "Reset computer called");
                resultResponse = MComputerMgmtAPIcall.resetComputer(request);
            }
            else if(requestURI.contains("DisableComputer")) {
                out.log(java.util.logging.Level.INFO, "Disable computer called ");
                resultResponse = MComputerMgmtAPIcall.disableComputer(request);

            }
            else if(requestURI.contains("EnableComputer")) {
                out.log(java.util.logging.Level.INFO, "Enable computer called ");
                resultResponse = MComputerMgmtAPIcall.enableComputer(request);

            }
            else if(requestURI.contains("DeleteComputer")) {
                out.log(java.util.logging.Level.INFO, "DeleteComputer called ");
                resultResponse = MComputerMgmtAPIcall.deleteComputer(request);

            }
            else if(requestURI.contains("AddComputersToGroup")) {
                out.log(java.util.logging.Level.INFO, "Add Groups for Computers called ");
                resultResponse = MGroupMgmtAPIcall.addComputersToGroup(request);
            }
            else if(requestURI.contains("RemoveComputersFromGroup")) {
                out.log(java.util.logging.Level.INFO, "Remove Groups for Computers called ");
                resultResponse = MGroupMgmtAPIcall.removeComputersFromGroup(request);
            }
            else if(requestURI.contains("MoveComputer")) {
                out.log(java.util.logging.Level.INFO, "Move computer called ");
                resultResponse = MComputerMgmtAPIcall.moveComputer(request);
            }
            else if(requestURI.contains("DomainList")) {
                out.log(java.util.logging.Level.INFO, " Domain List ");
            }
            else if(requestURI.contains("UserTemplates")) {
                resultResponse = MUserMgmtAPIcall.getLayoutUserTemplates(request);
            }
            else if(requestURI.contains("CreateBulkUser")) {
                resultResponse = MUserMgmtAPIcall.createBulkUser(request);
            }
            else if(requestURI.contains("CreateUser")) {
                resultResponse = MUserMgmtAPIcall.createBulkUser(request);
            }
            else if(requestURI.contains("ConfigureTrust")) {
                resultResponse = ADMgmtAPIcall.configureTrustedProduct(request);
            }
            else if(requestURI.contains("RemoveTrust")){
                resultResponse = ADMgmtAPIcall.removeTrustedProduct(request);
            }
            else if(requestURI.contains("isTrustedProduct")){
                resultResponse = ADMgmtAPIcall.isTrustedProduct(request);
            }
            else if(requestURI.contains("APIAuthTokenOnBehalf")){
                resultResponse = ADMgmtAPIcall.getAuthTokenForAPIOnBehalf(request);
            }
            else if(requestURI.contains("RemoveAPIAuthToken")){
                resultResponse = ADMgmtAPIcall.removeAuthToken(request);
            }
            else if(requestURI.contains("APIAuthToken")){
                // Runs before the token is issued. If it throws, no token is returned and the
                // error reply is sent instead.
                ADMPAPIUtil.sendAuthtokenAPIDeprecationMail(request);
                resultResponse = ADMgmtAPIcall.getAuthTokenForAPI(request);
            }
            else if(requestURI.contains("VerifyTFA")){
                resultResponse = ADMgmtAPIcall.verifyTFA(request);
            }
            else if(requestURI.contains("GetAuthToken")){
                resultResponse = ADMgmtAPIcall.getAuthToken(request);
            }
            else if(requestURI.contains("RemoveAuthToken")){
                resultResponse = ADMgmtAPIcall.removeAuthToken(request);
            }
          else if(requestURI.contains("GetAllTechnicianDetails")) {
                JSONArray responseArray  = MReportAPIcall.getAllTechnicianDetails(request, appName);
                if((request.getParameter("range") != null && request.getParameter("startIndex") != null) || request.getParameter("techIds") != null) {

                    // technicianCount is a request attribute expected from the call above. If it
                    // is missing, unboxing it to int throws and the error reply is sent.
                    int count = (Integer) request.getAttribute("technicianCount");
                    JSONObject resultObj = new JSONObject();
                    resultObj.put("technicianDetails", responseArray);
                    resultObj.put("technicianCount", count);
                    resultResponse = resultObj.toString();
                } else {
                    resultResponse = responseArray.toString();
                }
                String productName = request.getParameter("PRODUCT_NAME");
                String referrer = request.getHeader("Referer");
                // Escapes for JavaScript and then for HTML, under the same product-name and
                // Referer rule as DisableUser.
                if (productName !=null && productName.equals("CalvoDex ServiceDesk Plus Cloud") && referrer != null) {
                    resultResponse = EscapeUtil.escSplCharsAsJSThenHtml(resultResponse);
                }
            }
            else if(requestURI.contains("GetAuthObject")){
                JSONObject json = new JSONObject();
                String          admpAuthObjectString = new String();
                String          isAuthtokenFound = "false";
                out.log(java.util.logging.Level.INFO, " Get Auth Object in ADMPAPIAction.java ");
                if(session.getAttribute("ADMP_AUTH_OBJECT") != null) {
                    // The cast expects a RestAPIAuthObject, which is the type this branch stores
                    // below. Any other type under this key would throw ClassCastException and
                    // produce the error reply.
                    RestAPIAuthObject admpAuthObject = (RestAPIAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                    admpAuthObjectString = admpAuthObject.toJSONStringForMobile();
                    isAuthtokenFound = "true";
                }
                else {
                    TicketHandler ticketHandler = TicketHandler.getInstance();
                    String authToken = null;
                    // When both are sent, the Authorization header is used and the AuthToken
                    // parameter is ignored.
                    if(request.getHeader("Authorization") != null) {
                        authToken = request.getHeader("Authorization");
                    }
                    else {
                        authToken = request.getParameter("AuthToken");
                    }
                    Ticket authTokenObj = null;
                    Long loginIdd = -1L;
                    if(authToken != null){
                        // Only the ticket cache is consulted, so a token the cache does not know
                        // counts as not found.
                        authTokenObj = ticketHandler.getTicketFrmCache(authToken);
                        if(authTokenObj != null){
                            loginIdd = authTokenObj.getLoginId();    
                            // -1 is the starting value set above, so a ticket with a null or -1
                            // login id is treated the same as no ticket.
                            if(loginIdd != null && loginIdd != -1){
                                ADMPAuthObject admpAuthObject = new RestAPIAuthObject(loginIdd, request);
                                // Cached in the session so the next GetAuthObject call takes the
                                // first path without looking up a ticket.
                                session.setAttribute("ADMP_AUTH_OBJECT", admpAuthObject);
                                admpAuthObjectString = admpAuthObject.toJSONStringForMobile();
                                isAuthtokenFound = "true";
                            }
                            else{
                                isAuthtokenFound = "false";
                            }
                        }
                        else{
                            isAuthtokenFound = "false";
                        }
                     }
                }

                json.put("admpAuthObjectString",admpAuthObjectString);
                json.put("isAuthtokenFound",isAuthtokenFound);
                resultResponse = json.toString();
            }
            else if(requestURI.contains("GenerateReport")) {
                // The id is sent as a string: for id 42 the reply is {"generationId":"42"}, and a
                // null id becomes the text null.
                Long generationId = MReportAPIcall.generateReport(request);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("generationId", String.valueOf(generationId));
                resultResponse = jsonObject.toString();
            }
            else if(requestURI.contains("GetReportStatus")) {
                JSONObject jsonObject = MReportAPIcall.getReportStatus(request);
                resultResponse = jsonObject.toString() ;
            }
            else if(requestURI.contains("ReportResultList")) {
                ADObject adObject = MReportAPIcall.getReportObjectList(request);
                resultResponse = adObject.toJSONString();
            }
            else if(requestURI.contains("WFRequestList")) {
                out.log(java.util.logging.Level.INFO, "WorkflowRequestList called...");
                resultResponse = WFMgmtAPIcall.getWFRequestList(request);
            }
            else if(requestURI.contains("WFRequestDetail")) {
                out.log(java.util.logging.Level.INFO, "RequestDetails called...");
                resultResponse = WFMgmtAPIcall.getWFRequestDetail(request);
            }
            else if(requestURI.contains("WFRequestObjectList")) {
                out.log(java.util.logging.Level.INFO, "ModifiedObjects called...");
                Long requestActionId = Long.parseLong(request.getParameter("REQUEST_ACTION_ID"));
                if(requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 ||
                   requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || 
                   requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || 
                   requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || 
                   requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || 
                   requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || 
                   requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0)
                {
                	session.setAttribute("FcBulkExecuteFormBean",WFMgmtAPIcall.getBulkExecuteFormBean(request));
                }
                resultResponse = WFMgmtAPIcall.getWFRequestObjectList(request);
            }
            else if(requestURI.contains("WFRequestMgmtAction")) {
                out.log(java.util.logging.Level.INFO, "RequestMgmtAction called...");
                String operation = request.getParameter("OPERATION");
                JSONObject result = new JSONObject();
                // Deletion is done here rather than in WFMgmtAPIcall, and only for the admin login
                // id. Any other login gets isSuccess false and nothing is touched. Objects.equals
                // keeps a null login id from throwing.
                if(operation != null && operation.equals("delete")) {
                    Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
                    Boolean isSuccess = false;
                    if(Objects.equals(loginId, com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID)) {
                        // SELECTED_GUID_STRING must be a JSON object whose keys are request ids;
                        // only the keys are used. Slots follow the iterator's key order, and a
                        // request the login may not edit leaves its slot null. For example, if key
                        // 101 comes before 102 and only 101 is editable, the array is [101, null].
                        JSONObject json = new JSONObject(request.getParameter("SELECTED_GUID_STRING"));
                        String[] selectedGUIDsStr = new String[json.length()];
                        Iterator itr= json.keys();
                        int i = 0;
                        while(itr.hasNext()) {
                            String requestIdStr = (String) itr.next();
                            // A key that is not a number throws NumberFormatException, which ends
                            // the request in the error reply.
                            Long requestId = Long.parseLong(requestIdStr);
                            WFViewRequest wfviRequest = new WFViewRequest(requestId,rb) ;
                            Hashtable<String,Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest,loginId,requestId);
                            if(isAuthourized.get("isAllowToEdit")){
                                selectedGUIDsStr[i] = requestIdStr;
                            }
                            i++;
                        }
                        // Schedules are removed before the requests themselves, and only the
                        // result of deleteRequests is reported.
                        WorkFlowUtil.deleteWFRequestSchedule(selectedGUIDsStr,operation);
                        isSuccess = WorkFlowUtil.deleteRequests(selectedGUIDsStr);
                    }
                    result.put("isSuccess", isSuccess);
                }
                else if(operation != null && operation.equals("review")) {
                    // review, approve, execute, reject, close and cancel are each handed to
                    // WFMgmtAPIcall, and the boolean it returns becomes isSuccess.
                    result.put("isSuccess", WFMgmtAPIcall.reviewWFRequest(request));
                }
                else if(operation != null && operation.equals("approve")) {
                    result.put("isSuccess", WFMgmtAPIcall.approveWFRequest(request));
                }
                else if(operation != null && operation.equals("execute")) {
                    result.put("isSuccess", WFMgmtAPIcall.executeWFRequest(request));
                }
                else if(operation != null && operation.equals("reject")) {
                    result.put("isSuccess", WFMgmtAPIcall.rejectWFRequest(request));
                }
                else if(operation != null && operation.equals("close")) {
                    result.put("isSuccess", WFMgmtAPIcall.closeWFRequest(request));
                }
                else if(operation != null && operation.equals("cancel")) {
                    result.put("isSuccess", WFMgmtAPIcall.cancelWFRequest(request));
                }
                else if(operation != null && operation.equals("deleteWFRequestObject")) {
                	Long requestActionId = Long.parseLong(request.getParameter("REQUEST_ACTION_ID"));
                	// Uses the same action ids as WFRequestObjectList. A form bean is stored only
                	// when the session has none, so one left by an earlier list call is kept
                	// rather than rebuilt.
                	if(requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 ||
                		requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || 
                		requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || 
                		requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || 
                		requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || 
                		requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || 
                		requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0)
                	{
                		 FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean)session.getAttribute("FcBulkExecuteFormBean");
                	     if(fcBulkExecuteFormBean == null){
                	    	 session.setAttribute("FcBulkExecuteFormBean",WFMgmtAPIcall.getBulkExecuteFormBean(request));
                	    }
                	}
                    result.put("isSuccess", WFMgmtAPIcall.deleteWFRequestObject(request));
                }
                resultResponse = result.toString();
            }
            else if(requestURI.contains("GetTemplateLayout")) {
                out.log(java.util.logging.Level.INFO, "Get TemplateLayout entered...");
                resultResponse = MUserMgmtAPIcall.getTemplateLayout(request);
            }
            else if(requestURI.contains("NamingValues")) {
                out.log(java.util.logging.Level.INFO, "Get Template Naming Values Entered...");
                resultResponse = MUserMgmtAPIcall.getNamingFormatValues(request);
            }
            else if(requestURI.contains("GetContainerList")){
                out.log(java.util.logging.Level.INFO, "Get Container list entered...");
                String output = MUserMgmtAPIcall.getOuList(request);
                // A null from getOuList becomes an empty JSON object {}.
                resultResponse = output == null ? new JSONObject().toString() : output;
            }
            else if(requestURI.contains("expandContainer")) {
                out.log(java.util.logging.Level.INFO, "Expand Container entered...");
                resultResponse = MUserMgmtAPIcall.expandContainer(request);
            }
            else if(requestURI.contains("getManagerValues")) {
                out.log(java.util.logging.Level.INFO, "Get Manager Values entered...");
                String output = MUserMgmtAPIcall.getManagerValues(request);
                resultResponse = output;
            }
            else if(requestURI.contains("GetGroupValues")) {
                out.log(java.util.logging.Level.INFO, "Get Group Values Entered...");
                resultResponse = MUserMgmtAPIcall.getGroupValues(request);
            }
           
            else if(requestURI.contains("CreateSingleUser")) {
                out.log(java.util.logging.Level.INFO, "CreateUser entered...");
                resultResponse = MUserMgmtAPIcall.createUser(request);
            }
            
            else if(requestURI.contains("EnrollDevice")){
                out.log(java.util.logging.Level.INFO,"Mobile App Enrollment Called...");
                // The enrollment result is wrapped as {"isSuccess": result}, and RemoveDevice
                // below does the same.
                resultResponse = new JSONObject().put("isSuccess", MAppEnrollmentCall.enrollApp(request)).toString();
            }
            
            else if(requestURI.contains("RemoveDevice")){
                out.log(java.util.logging.Level.INFO,"Remove Device Called...");
                resultResponse = new JSONObject().put("isSuccess", MAppEnrollmentCall.removeDevice(request)).toString();
            }
            else if(requestURI.contains("GetNamingFormat")){
                out.log(java.util.logging.Level.INFO, " GetNamingFormat in ADMPAPIAction ");
                resultResponse = MUserMgmtAPIcall.getNamingFormat(request);
            }
            else if(requestURI.contains("GetDepartmentList")){
                out.log(java.util.logging.Level.INFO, " GetDepartmentList in ADMPAPIAction ");
                resultResponse = MUserMgmtAPIcall.getDepartmentList().toString();
            }
            else if(requestURI.contains("BulkUserModify")){
                // Exceptions are printed here and not passed on. The reply is whatever was
                // assigned before the failure, starting from an empty string, rather than an error
                // JSON.
                out.log(java.util.logging.Level.INFO, " BulkUserModify in ADMPAPIAction ");
                resultResponse="";
                
                try{
					String actionName=request.getParameter("modifyAction");
					// The unlockAdUsers action, matched ignoring case, reuses the single unlock
					// call and then rewrites its JSON array with user details through
					// getFormattedResponse.
					if(actionName!=null && actionName.equalsIgnoreCase("unlockAdUsers")){
                out.log(java.util.logging.Level.INFO, " Unlock user in ADMPAPIAction ");
                resultResponse = MUserMgmtAPIcall.unlockUser(request);
                resultResponse=getFormattedResponse(new JSONArray(resultResponse));
					}else{
						resultResponse = MUserMgmtAPIcall.modifyBulkUser(request);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
            }
            else if(requestURI.contains("ModifyUser")){
                out.log(java.util.logging.Level.INFO, " ModifyUser in ADMPAPIAction ");
                resultResponse="";
                try{
                resultResponse=MUserMgmtAPIcall.modifyUser(request);
                }catch(Exception e){
                    // Only an exception whose message is 00001113, compared ignoring case, is
                    // rethrown to the outer error handler. Any other is printed and the reply
                    // stays an empty string.
                    String message=e.getMessage();
                    if(message!=null&& !message.equals("") && message.equalsIgnoreCase("00001113")){
                        throw e;                                
                    }else{
                        e.printStackTrace();
                    }
                       
                    }
            }
           else if(requestURI.contains("FSMFolderList")) {
                out.log(java.util.logging.Level.INFO, "FSMFolderList Called...");
                JSONObject jsonObject = FileServerMgmtAPIcall.getFSMFolderList(request);
                resultResponse = jsonObject.toString();
            }
            else if(requestURI.contains("GroupsWithPermission")){
             out.log(java.util.logging.Level.INFO, "GroupsWithPermission Called...");
             JSONObject jsonObject = FileServerMgmtAPIcall.getGroupsWithSamePermission(request);
             resultResponse = jsonObject.toString();
            }
            else if(requestURI.contains("SetFolderPermissions")){
             out.log(java.util.logging.Level.INFO, "SetFolderPermissions Called...");
			 JSONArray jsonArr = FileServerMgmtAPIcall.setFolderPermissions(request);
             resultResponse = jsonArr.toString();          
            }
            else if(requestURI.contains("RemoveFolderPermissions")){
             out.log(java.util.logging.Level.INFO, "RemoveFolderPermissions Called...");
			 JSONArray jsonArr = FileServerMgmtAPIcall.removeFolderPermissions(request);
             resultResponse = jsonArr.toString();          

            }
           else if(requestURI.contains("CreateOU")) {
                resultResponse = MOUMgmtAPIcall.createBulkOU(request);
            }
            else if(requestURI.contains("SearchOU")) {
                out.log(java.util.logging.Level.INFO, "SearchOU entered");
                JSONObject jsonObject = MReportAPIcall.searchOU(request);
                resultResponse = jsonObject.toString();
            }
            else if(requestURI.contains("DeleteOU")) {
                out.log(java.util.logging.Level.INFO, "DeleteOU called ");
                resultResponse = MOUMgmtAPIcall.deleteOU(request);
            }
            else if(requestURI.contains("CreateWorkFlowRequest")) {
                resultResponse = WFMgmtAPIcall.createRequest(request);
            }
            else if(requestURI.contains("ValidateAuthToken")){
                String productName = request.getParameter("PRODUCT_NAME");
                String referrer = request.getHeader("Referer");
                if (productName != null && productName.equals("CalvoDex ServiceDesk Plus Cloud") && referrer == null) {
                    JSONObject json = new JSONObject();
                    json.put("status", "SEVERE");
                    json.put("STATUS_MESSAGE", rb.getString("admp.restapi.error.sd_plus_od.referrer_is_empty"));
                    resultResponse = json.toString(); 
                }
                else {
                    resultResponse = validateAuthToken(request);
                }
            }
            else if(requestURI.contains("GetPublicKey")){
                resultResponse = ADMPPluginUtil.getPublicKey(request);
            }  
           else if(requestURI.contains("ModifyDepartment")){
                resultResponse = MUserMgmtAPIcall.modifyDepartment(request);
            }
            else if(requestURI.contains("ModifyManager")){
                resultResponse = MUserMgmtAPIcall.modifyManager(request);
            }
            else if(requestURI.contains("GetUserCreationFormFields")){
               resultResponse = ADMPPluginUtil.getUserCreationFormFields(request);
            }
            else if(requestURI.contains("GetUserTemplateList")){
                resultResponse = ADMPPluginUtil.getUserTemplates(request);
            }
            else if(requestURI.contains("GetOrganizationAttributes")) {
                resultResponse = ADMgmtAPIcall.getOrgAttributes(request);
            }
            else if (requestURI.contains("GetDemoBannerDetails")) {
                resultResponse = ADMgmtAPIcall.getDemoBannerDetails(request);
            }
            // For this one app name, the logged text has HTML entities decoded and Java escapes
            // undone. The RESPONSE attribute keeps the original text.
            if(appName.equals("SDPCLOUD")){
                DebugUtil.printResponseParams(sIMFLogger, StringEscapeUtils.unescapeJava(EscapeUtil.decodeHTMLChars(resultResponse)));
            }
            else {
                DebugUtil.printResponseParams(sIMFLogger, resultResponse);
            }
            // The reply is handed back through this attribute, not written to the response stream
            // here.
            request.setAttribute("RESPONSE", resultResponse);
        } catch (LocalizedLoginException lle) {
            lle.printStackTrace();
            request.setAttribute("RESPONSE", CommonUtil.getJSONString(lle.getErrorResponse()));
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message is taken as an error code, such as those thrown by the gates
            // above, and APIErrorHandler maps it to error JSON.
            request.setAttribute("RESPONSE", getErrorResponse(e.getMessage()));
        }
        // CORS headers are set on both the success path and the error path.
        ADMPAPIUtil.setAllowCORSHeader(request, response);
        // The same result name is returned whatever happened; the caller reads the reply from
        // RESPONSE.
        return "result";

    }

    /**
     * Builds the JSON error response for the given error code
     */
    private String getErrorResponse(String errorMsg) {
        // Maps the code to status properties through APIErrorHandler and serializes them. If that
        // throws, the failure is logged and null is returned, and setting a null attribute removes
        // RESPONSE.
        String resultResponse = null;
        try {
            APIErrorHandler errorHandler = new APIErrorHandler();
            Properties statusProps = errorHandler.getErrorProperties(errorMsg,null);
            resultResponse = CommonUtil.getJSONString(statusProps);
        } catch (Exception e) {
           out.log(java.util.logging.Level.INFO," ",e);
        }
        return resultResponse;
    }

    /**
     * Replaces unlock results with rows of user details from ADSMUserGeneralDetails, each carrying
     * that user's status. Example: [{"objectGUID":"g1","status":1,"statusMessage":"m"}] becomes an
     * array of one object with SAM Account Name, USER_EMAIL, LOG_ON_NAME, USER_NAME, statusMessage
     * "m" and status "SUCCESS". If no rows match, or anything throws, the input array is returned
     * as text unchanged.
     */
    private static String getFormattedResponse(JSONArray resultResponse) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
        	//Status Details for Each GUID
        	Hashtable<String, Hashtable<String, String>> guidVsStatus = new Hashtable();
        	//Saving GUIDs and Its Status
        	for(int i=0;i<resultResponse.length();i++){
        		JSONObject userResponse = resultResponse.getJSONObject(i);
        		Hashtable<String, String> status = new Hashtable<String, String>();
        		//Saving Message
        		if(userResponse.has("statusMessage") && userResponse.get("statusMessage")!=null){
                status.put("statusMessage", (String)userResponse.get("statusMessage"));
        		}
        		//Saving Status
        		if(userResponse.has("status") && userResponse.get("status")!=null){
        			// status is read through toString, so 1 and "1" both give SUCCESS, any other
        			// integer gives SEVERE, and non-integer text throws.
        			int sts= Integer.parseInt(userResponse.get("status").toString());
        			if(sts==1){
            		status.put("status", "SUCCESS");
            		}
        			else{
        				status.put("status", "SEVERE");
        			}
        		}
        		// Results without objectGUID are never looked up, so they drop out of the
        		// rewritten array whenever at least one row matches.
        		if(userResponse.has("objectGUID") && userResponse.get("objectGUID")!=null){
        		guidVsStatus.put((String)userResponse.get("objectGUID"), status);
        		}
        	}
        	SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
		    String[] columns = {"FULL_NAME", "SAM_ACCOUNT_NAME", "EMAIL_ADDRESS", "LOGON_NAME", "OBJECT_GUID", "UNIQUE_ID"};
		    for (String column : columns) {
		        query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", column));
		    }
		    
		    //Getting user details
		    Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), guidVsStatus.keySet().toArray(),8);
		    crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
		    query.setCriteria(crit);
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(query, connection);
		    
		    JSONArray newResponse = new JSONArray();
		    //Adding user details with their status to the response
		        while(dataSet.next()){
		        	JSONObject userObj = new JSONObject();
		        	userObj.put("SAM Account Name", dataSet.getAsString("SAM_ACCOUNT_NAME"));
		        	userObj.put("USER_EMAIL", dataSet.getAsString("EMAIL_ADDRESS"));
		        	userObj.put("LOG_ON_NAME", dataSet.getAsString("LOGON_NAME"));
		        	userObj.put("USER_NAME", dataSet.getAsString("FULL_NAME"));	
		        	// Rows come only from GUIDs in the map, so this lookup is expected to find the
		        	// status stored for that user.
		        	Hashtable<String, String> status = guidVsStatus.get(dataSet.getAsString("OBJECT_GUID"));
			        userObj.put("statusMessage", status.get("statusMessage"));
			        userObj.put("status", status.get("status"));
			        newResponse.put(userObj);
		        }
		        // An empty result keeps the original array, so the caller still gets the raw
		        // statuses.
		        if(!newResponse.isEmpty()){
		        	resultResponse = newResponse;
		        }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // The data set and connection are released whether or not the query succeeded.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultResponse.toString();
    }

    /**
     * Parses USER_PROPERTIES as a JSON object into a table of attributes, resolves the template
     * from its templateName attribute, checks HDT authorization and then calls
     * CreateUserAPI.createUser. An authorization failure returns the API status for that
     * exception's message. Any other exception is printed and an empty Properties is returned.
     */
    private static Properties createUser(HttpServletRequest request) {
        Properties statusProps = new Properties();
        try {
            HttpSession session = request.getSession();
            request.getParameter("HDT_NAME");
            String domainName = request.getParameter("DOMAIN_NAME");
            String userProps = request.getParameter("USER_PROPERTIES");
            String domainFlatName = request.getParameter("DOMAIN_FLAT_NAME");
            // Without DOMAIN_FLAT_NAME, the flat name is read from the stored details of the
            // domain found by DOMAIN_NAME.
            if(domainFlatName==null){
			Properties loginDomainProps = DomainUtil.getDomainDetails(domainName,"DOMAIN_NAME");
			domainFlatName = loginDomainProps.getProperty("DOMAIN_FLAT_NAME");
            }
            
          //Converting json object to hashtable
           Hashtable userParams = new Hashtable ();
           JSONObject jsonObj = new JSONObject(userProps);

           Iterator it = jsonObj.keys();
           while (it.hasNext()){
               String attribName = (String) it.next();
               Object attribValue = jsonObj.get(attribName);
               // Any casing of OUName is stored under the exact key OUName, so ouname becomes
               // OUName. Other keys keep their casing.
               if(attribName.equalsIgnoreCase("OUName")){
                   attribName = "OUName";
               }
               userParams.put(attribName, attribValue);
           }

            // The login id comes from the session here, not from the request auth object that
            // SearchGroup uses.
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long templateId = UserTemplateHandler.getTemplateId((String)userParams.get("templateName"));

            //HDT Authorization
            try{
                // isAuthorized refuses by throwing, and its message becomes the code for the
                // returned API status.
                CreateUserAPI.isAuthorized(loginId, templateId, userParams, session);
            } catch(Exception e) {
                out.log(java.util.logging.Level.INFO, "Problem in HDT Authorization : "+e);
                APIErrorHandler errorHandler = new APIErrorHandler();
                return errorHandler.getAPIStatus(e.getMessage());
            }
            // Only the template id and login id go in as API parameters; the user attributes
            // travel separately in userParams.
            Hashtable apiParams = new Hashtable();
            apiParams.put("templateId", templateId);
            apiParams.put("loginId",loginId);

            statusProps = CreateUserAPI.createUser(request, apiParams, userParams);
            out.log(java.util.logging.Level.INFO, "Create User Status : "+statusProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusProps;

    }

    /**
     * Get User Template details
     */
    private static Properties getUserTemplatesDetails(HttpServletRequest request) {
        // Collects the templates visible to the session's login in DOMAIN_NAME, plus that login's
        // default template id. Properties rejects null values, so a null list or id throws. The
        // exception is logged and the caller gets whatever was put before it, possibly nothing.
        Properties templatesDetails = new Properties();
        try{
            ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName =  request.getParameter("DOMAIN_NAME");
            
            //Getting Templates
            ArrayList templates = UserTemplateHandler.getTemplates(loginId, domainName);
            // The default template is looked up by login id alone, not by domain.
            Long deafultTemplateID = UserTemplateUtil.getDefaultTemplate(loginId);
            
            templatesDetails.put("templateList", templates);
            templatesDetails.put("deafultTemplateID", deafultTemplateID);
            
        } catch(Exception e) {
            out.log(java.util.logging.Level.INFO,"Error occured while getting Templates : "+e);
            e.printStackTrace();
        }
        // Logged after the try, so a partial result is logged as well.
        out.log(java.util.logging.Level.INFO,"Templates : "+templatesDetails.toString());
        return templatesDetails;
    }
    /**
     * Does no checking of its own and returns {"status":"1","statusMessage":"SUCCESS"}. The empty
     * string is returned only if building that JSON throws.
     */
    private static String validateAuthToken(HttpServletRequest request){
        try {
            JSONObject resultObj = new JSONObject();
            resultObj.put("status", "1");
            resultObj.put("statusMessage", "SUCCESS");
            return resultObj.toString();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }
    /**
     * Loads ADSFilterParams rows for the current product once and caches them as PARAM_NAME to
     * PARAM_VALUE. When two rows share a name, the one read last wins. The cache is assigned
     * before the query, so a failed load leaves an empty object that later calls return without
     * retrying.
     */
    private static JSONObject getFilterParams(){
        if(filterParams != null)
        {
           return filterParams;
        }
        filterParams = new JSONObject();
        String tableName = "ADSFilterParams";
        try
        {
            // Rows are filtered by PRODUCT_ID against CommonUtil.getProductId().
            Criteria c =new Criteria(Column.getColumn(tableName,"PRODUCT_ID"), CommonUtil.getProductId(),0);
            DataObject dO = CommonUtil.getPersistence().get(tableName,c);
            // An empty result leaves the cached object empty.
            if(!dO.isEmpty())
            {
                Iterator it = dO.getRows(tableName);
                while(it.hasNext())
                {
                    Row row = (Row)it.next();
                    filterParams.put((String)row.get("PARAM_NAME"), (Object)row.get("PARAM_VALUE"));
                }
            }
        }
        catch(Exception e)
        {
            out.log(java.util.logging.Level.INFO,"",e);
        }
        return filterParams;
    }
}
