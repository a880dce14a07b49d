/*
 * Serves the admin screens that manage Office 365 and Google Apps cloud-app credentials, as a
 * Struts DispatchAction whose handlers read request parameters and session attributes and write
 * JSON straight to the response. getCloudAppsLayouts builds the table layout with getTabCols,
 * getCloudAppsCreds returns counts and credential pages, and saveWAADCreds and deleteCredential
 * add, update or remove credentials together with data tied to them. Every request handler first
 * consults ClientAuthorizationUtil.isAuthorized, and several read the login id and ADMPAuthObject
 * from the session. After a credential change the handlers variously reload
 * FcIamAppsConfiguration, reset the session auth object's account details and clear LayoutCache.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * deleteCredential has the Struts dispatch signature; the other handlers take only the request and
 * response and return nothing, writing their JSON themselves.
 */
public class O365ActionClass extends DispatchAction
{
    /**
     * Looked up by the shared name "FcLogger", so these messages go to the same logger as other
     * code using that name.
     */
    Logger logg = Logger.getLogger("FcLogger");
    /**
     * volatile is what makes the double-checked locking in getInstance correct: without it another
     * thread could see a non-null reference to an instance that is not fully constructed.
     */
    private static volatile O365ActionClass instance = null;
    /**
     * Lazily creates one shared instance; the unlocked first check keeps the lock off the path
     * once the instance exists.
     */
    public static O365ActionClass getInstance()
    {
        if (instance==null)
        {
            synchronized (O365ActionClass.class) {
                // Checked again under the lock because two threads can both pass the first check;
                // only the first to enter creates the instance.
                if(instance==null){
                    instance=new O365ActionClass();
                }
            }
        }
        return instance;
    }
    
    /**
     * Removes an Office 365 credential and what depends on it, in order: scheduled reports, open
     * workflow requests, non-policy automation, then the credential row itself, so the dependents
     * go while the credential still exists. Returns null so Struts forwards nowhere. Any
     * exception, including a non-numeric credId, is printed and swallowed, leaving the response
     * body empty.
     */
    public ActionForward deleteCredential(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        try 
        {
            // An unauthorized caller gets {"isAuthorized":false} and nothing is deleted.
            if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.O365_ACTION_ID)) {
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized",false));
                return null;
            }
            HttpSession session = request.getSession();
            ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            String credIdToDelete = request.getParameter("credId");
            String linkedDomains = request.getParameter("domainList");
            // A missing or empty credId skips all work and returns with no body written.
            if(credIdToDelete != null && credIdToDelete.length() > 0)
            {
                logg.log(Level.INFO,"Deleting the credential with Id: "+credIdToDelete);
                // isDeleted is overwritten by each step and only logged, so a failed step does not
                // stop the later ones.
                boolean isDeleted = O365MgmtHandlerUtil.removeO365ScheduledReports(Long.parseLong(credIdToDelete));
                logg.log(Level.INFO,"O365 Delete Schedule Report Status: "+isDeleted+"");
                isDeleted = O365MgmtHandlerUtil.removeOpenO365WFRequests(Long.parseLong(credIdToDelete), linkedDomains);
                logg.log(Level.INFO,"O365 Delete Open WF Request Status: "+isDeleted+"");
                isDeleted = O365MgmtHandlerUtil.removeNonPolicyO365Automation(Long.parseLong(credIdToDelete), linkedDomains);
                logg.log(Level.INFO,"O365 Delete Non Policy Automation Status: "+isDeleted+"");
                // linkedDomains is the raw domainList parameter and may be null when the client
                // omits it.
                isDeleted = O365MgmtHandler.removeCredentialsFromDB(Long.parseLong(credIdToDelete),linkedDomains);
                logg.log(Level.INFO,"isDeleted: "+isDeleted);
                // The IAM configuration is reloaded before the session's cached account details
                // are reset; a missing auth object throws here after the deletes have already run.
                FcIamAppsConfiguration.getInstance().reload();
                authObj.resetIamAccountVsDetails();
            }
         }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Builds the layout for the cloud-app settings table, currently a single Google Apps tab. The
     * response holds isAuthorized, and when authorized a tabList with the tab's columns, an empty
     * resultList and the authorized domains, plus pageNavigateData. isGDPRComplianceEnabled is
     * added in both cases. On any exception nothing is written.
     */
    public void getCloudAppsLayouts(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONArray tabList = new JSONArray();
            
            // Only the "gapp" tab is built, checked against the Google Apps action id.
            String tabs = "gapp";
            String tabNames = "client.admin.AdminController.google_apps";
            Long actionIds = AdminConfigConstants.GSUITE_ACTION_ID;

            // Unlike the other handlers this does not return when unauthorized; it still writes
            // the GDPR flag below.
            if(!ClientAuthorizationUtil.isAuthorized(request,actionIds)) {
                responseObj.put("isAuthorized", false);
            } else {
                responseObj.put("isAuthorized", true);
                JSONObject tab = new JSONObject();
                tab.put("tabId", tabs);
                tab.put("tabName", rb.getString(tabNames));
                tab.put("resultList", new JSONArray());

                // With "gapp", getTabCols yields three columns: actions at 10%, tenantId_mask at
                // 45% and linkedDomainStr at 45%.
                JSONArray cols = getTabCols(tabs, rb);
                tab.put("cols", cols);

                ArrayList domainList = new ArrayList();
                // The empty list created above is replaced by the authorized domains for this
                // action id; each name becomes a value/label pair for the domain picker.
                domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request, 5274L);

                JSONArray domains = new JSONArray();
                for(int j = 0; j < domainList.size(); j++) {
                    String domainName = (String) domainList.get(j);
                    JSONObject domain = new JSONObject();
                    domain.put("value", domainName);
                    domain.put("label", domainName);

                    domains.put(domain);
                }
                tab.put("domainList", domains);
                tabList.put(tab);
                responseObj.put("tabList", tabList);

                JSONObject jsonObj = new JSONObject();
                // The layout carries no rows, so totalCount is 0 and the window starts at 1 and
                // ends at the login's default range; with a default range of 25 this gives
                // startIndex 1, toIndex 25.
                ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("CloudAppSettings");
                Integer range = NavigateRangeUtil.getDefaultRange("CloudAppSettings",loginId);

                jsonObj.put("startIndex", 1);
                jsonObj.put("toIndex", range);
                jsonObj.put("rangeList", new JSONArray(rangeList));
                jsonObj.put("range", range);
                jsonObj.put("isMiniNav", false);
                jsonObj.put("totalCount", 0);
                jsonObj.put("isNavigate",false);
                responseObj.put("pageNavigateData",jsonObj);
            }
            
            // Set outside the authorization branch so both authorized and unauthorized responses
            // carry the flag.
            boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
            responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
            
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the column definitions for the credentials table; type is compared
     * case-insensitively with "o365". For o365 there are five columns: actions at 10% and
     * tenantId, o365tenant, linkedDomainStr and dirSyncEnabled at 23% each. Any other type gets
     * three: actions 10%, tenantId_mask 45%, linkedDomainStr 45%. A null type throws after the
     * actions column is added, so the caught exception leaves a one-column array; a missing
     * resource key likewise returns the columns built so far.
     */
    public JSONArray getTabCols(String type, AdventNetResourceBundle rb) {
        JSONArray cols = new JSONArray();
        try {

            JSONObject col = new JSONObject();
            col.put("columnName", "actions");
            col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_actions"));
            col.put("colWidth", "10%");
            col.put("IS_SORT",false);
            cols.put(col);

            String colWidth = "45%";
            if(type.equalsIgnoreCase("o365")){ 
                colWidth = "23%";
            }

            // A fresh JSONObject is needed for each column because cols keeps a reference to the
            // earlier one.
            col = new JSONObject();
            if(type.equalsIgnoreCase("o365")){ 
                col.put("columnName", "tenantId");
            } else {
                // Types other than o365 show the masked id key instead of the raw tenant id.
                col.put("columnName", "tenantId_mask");
            }
            col.put("columnDispName", rb.getString("admp.admin.custom_app_settings.text_o365_config_username"));
            col.put("colWidth", colWidth);
            col.put("IS_SORT",false);
            cols.put(col);

            if(type.equalsIgnoreCase("o365")){ 
                col = new JSONObject();
                col.put("columnName", "o365tenant");
                col.put("columnDispName", rb.getString("o365.common.text.office365_account"));
                col.put("colWidth", colWidth);
                col.put("IS_SORT",false);
                cols.put(col);
            }
            
            col = new JSONObject();
            col.put("columnName", "linkedDomainStr");
            col.put("columnDispName", rb.getString("admp.admin.custom_app_settings.text_o365_config_linked_domain"));
            col.put("colWidth", colWidth);
            col.put("IS_SORT",false);
            cols.put(col);

            if(type.equalsIgnoreCase("o365")){
                col = new JSONObject();
                col.put("columnName", "dirSyncEnabled");
                col.put("columnDispName", rb.getString("admp.admin.custom_app_settings.text_o365_config_dirsync_enabled"));
                col.put("colWidth", colWidth);
                col.put("IS_SORT",false);
                cols.put(col);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return cols;
    }

    /**
     * Returns credential data for the settings table from the JSON in the "params" parameter. For
     * "o365" it returns only the number of ADSMWAADDomainConfiguration rows for the Office 365 app
     * id. Any other type is treated as Google Apps and returns both a count and one page of
     * credentials for the accounts selected in the session. A missing params value, type or
     * startIndex throws, is caught, and leaves the body empty.
     */
    public void getCloudAppsCreds(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            String type = (String)reqParams.get("type");
            boolean isNavigate = reqParams.optBoolean("isNavigate",false);
            if(isNavigate)
            {
                // When the client is paging, the chosen range is stored as this login's default
                // before the type branch, so it applies to both types.
                NavigateRangeUtil.setDefaultRange("CloudAppSettings",reqParams.getInt("range"),loginId);
            }
            if(type.equalsIgnoreCase("o365")){ 
                // Each branch checks its own action id and stops with {"isAuthorized":false} when
                // it fails.
                if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.O365_ACTION_ID)) {
                    ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized",false));
                    return;
                }
                Criteria crit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"), FcLayoutConstants.OFFICE_365_APPID, 0);
                Integer count = DBUtil.getCount(crit, "ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID");
                responseObj.put("count", count);
            } else {
                if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.GSUITE_ACTION_ID)) {
                    ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized",false));
                    return;
                }
                ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
                // Keeps only the session's authorized accounts whose iamAppId is 2 and whose
                // isWaadAccountSelected flag is true, taking false when the flag is absent. The
                // (int) cast needs an Integer value: a missing iamAppId throws a
                // NullPointerException.
                Hashtable iamAccountVsDetails = authObject.getAuthorizedIamAppAccountDetails();
                Enumeration e = iamAccountVsDetails.keys();
                ArrayList selectedAcc = new ArrayList();
                while( e.hasMoreElements())
                {
                    String iamAppAccount = (String) e.nextElement();
                    Hashtable iamAccountDetails = (Hashtable)iamAccountVsDetails.get(iamAppAccount);
                    int iamAppId = (int) iamAccountDetails.get("iamAppId");
                    if(iamAppId == 2 && (boolean)iamAccountDetails.getOrDefault("isWaadAccountSelected",false))
                    {
                        selectedAcc.add(iamAppAccount);
                    }
                }
                // The selected account names become the USER_ID values of one criteria that drives
                // both the count and the page fetch, so the two always agree on which rows are
                // counted.
                Criteria crit = new Criteria(Column.getColumn("GoogleAppsAuthConfig", "USER_ID"), selectedAcc.toArray(), 8);
                Integer count = DBUtil.getCount(crit, "GoogleAppsAuthConfig", "ID");
                responseObj.put("count",count);
                // startIndex must be an integer in the JSON for the (int) cast; the count is
                // passed along with it to the page fetch.
                responseObj.put("credDetails",GoogleAppMgmtHandler.getAllCredentials(crit,(int)reqParams.get("startIndex"),count,rb));
            }
            
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
   }
    /**
     * Deletes a credential when a Delete parameter is present, otherwise adds or updates one from
     * the credDetails JSON. The type parameter picks Office 365 ("o365") or, for any other value,
     * Google Apps. After the demo and authorization checks the response is written at the end even
     * when an exception was caught, so a failure yields whatever fields were set by then, often
     * just {}.
     */
    public void saveWAADCreds(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            Locale locale  = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();

            // Demo mode refuses before authorization is checked, so every caller gets the demo
            // error there.
            if (CommonUtil.isDemo()) {
                responseObj.put("status", "error");
                responseObj.put("message", rb.getString("ads.common.error.demo_mode"));
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
                return;
            }
 
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String type = request.getParameter("type");

            Boolean isAuthorized = false;
            
            // A null type throws here; the exception is caught and the final write sends an empty
            // object.
            if(type.equalsIgnoreCase("o365")){ 
                isAuthorized = ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.O365_ACTION_ID);
            } else {
                isAuthorized = ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.GSUITE_ACTION_ID);
            }
            
            if(!isAuthorized) {
                responseObj.put("isAuthorized",false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }

            // Any value of the Delete parameter, even an empty one, selects deletion; a
            // non-numeric credId throws and the response is {}.
            if(request.getParameter("Delete") != null) {
                Long credIdToDelete = Long.parseLong(request.getParameter("credId"));
                String linkedDomains = request.getParameter("domainList");
                logg.log(Level.INFO, "Deleting the credential with Id: " + credIdToDelete);
                boolean isDeleted=false;
                if(type.equalsIgnoreCase("o365")){ 
                    isDeleted = O365MgmtHandler.removeCredentialsFromDB(credIdToDelete,linkedDomains);
                } else {
                    // The CVC data ids linked to this Google Apps account are read before the
                    // credential is removed, so they are still in hand for the schedule cleanup
                    // that runs after a successful removal.
                    ArrayList<Long> cvcDataIds = new ArrayList<>();
                    String cvcTable = "CVCGAPPSAccountSelectData";
                    
                    SelectQuery sQuery = new SelectQueryImpl(Table.getTable(cvcTable));
                    sQuery.addSelectColumn(Column.getColumn(cvcTable, "CVC_DATA_ID"));
                    sQuery.addSelectColumn(Column.getColumn(cvcTable, "GAPPS_ACCOUNT_ID"));
                    sQuery.setCriteria(new Criteria(Column.getColumn(cvcTable, "GAPPS_ACCOUNT_ID"), credIdToDelete, 0));
                    
                    DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(sQuery);
                    
                    if(!dObj.isEmpty()){
                        Iterator itr = dObj.getRows(cvcTable);
                        while (itr.hasNext()){
                            Row row = (Row)itr.next();
                            cvcDataIds.add((Long) row.get("CVC_DATA_ID"));
                        }
                    }
                    
                    isDeleted = GoogleAppMgmtHandler.removeCredentialsFromDB(credIdToDelete,linkedDomains);
                    
                    // The general-detail tables are keyed by WAAD_DOMAIN_ID equal to the
                    // credential id and are purged only after the credential itself was removed.
                    if(isDeleted){
                        logg.log(Level.INFO,"Successfully deleted Google Apps credentials. Going to delete associated general details");
                        String [] tableNames = {"GAppsUserGeneralDetails","GAppsGroupGeneralDetails","GAppsOrgUnitGeneralDetails"};
                        for(String tableName : tableNames){
                            Criteria criteria = new Criteria(Column.getColumn(tableName, "WAAD_DOMAIN_ID"), credIdToDelete, 0);
                            CommonUtil.getPersistenceNT().delete(criteria);
                        }
                        // Scheduled-report cleanup is skipped when the account had no CVC rows, so
                        // no delete is issued with an empty value list.
                        if(!cvcDataIds.isEmpty()){
                            deleteGAppsAdvancedScheduledReports(cvcDataIds);
                        }
                    }
                    else{
                        logg.log(Level.INFO,"Some error occurred while deleting Google Apps account - isDeleted: "+isDeleted);
                    }
                }
                // Only a successful delete clears the layout cache, but the session's account
                // details are reset and status is "success" in both outcomes; isDeleted carries
                // the actual result.
                if(isDeleted){
                    LayoutCache.getInstance().clear();
                }
                ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                authObj.resetIamAccountVsDetails();
                responseObj.put("isDeleted", isDeleted);
                responseObj.put("status", "success");
                responseObj.put("message", rb.getString("admp.security_delegation.view_roles.succesfully_deleted"));
            } else {
                // A credDetails JSON that contains waadDomainId is an update; without it the
                // request adds a new credential.
                JSONObject credDetailsJson = new JSONObject(request.getParameter("credDetails"));
                logg.log(Level.INFO,"credDetailsJson.length : "+credDetailsJson.length());
                boolean isUpdating = false;
                boolean userInSameTenant = false;

                if (credDetailsJson.has("waadDomainId") ) {
                    isUpdating = true;
                    if(type.equalsIgnoreCase("o365")){
                        // fails with an exception when the id is not numeric
                        credDetailsJson.getLong("waadDomainId");
                        String previousDomainsStr = credDetailsJson.getString("previousADDomainList");
                        
                        // The comma list is stripped of all whitespace before splitting, so "
                        // a.com, b.com" becomes ["a.com","b.com"]; only the first entry is used to
                        // look up the tenant's domains, and an empty string gives one empty entry.
                        ArrayList previousDomains = new ArrayList(Arrays.asList(previousDomainsStr.replaceAll("\\s+","").split(",")));
                        
                        // If the cache has no properties for that domain, the next line throws
                        // outside the inner try and the outer handler catches it.
                        Properties domainProperties = O365InfoCache.getInstance().getO365DefaultDomain((String)previousDomains.get(0));
                        ArrayList waadDomainNameList = (ArrayList) domainProperties.get("waadDomains");

                        String tenantId = credDetailsJson.getString("tenantId");
                        try {
                            Iterator it = waadDomainNameList.iterator();
                            while(it.hasNext()) {
                                String waadDomainName = (String) it.next();
                                if(tenantId.toLowerCase().contains(waadDomainName.toLowerCase())){
                                    userInSameTenant = true;
                                }
                            }
                        }
                        catch(NullPointerException ex) {
                            // A null domain list fails on iterator(); the update is then let
                            // through as same-tenant and checkSameTenant is set on the JSON.
                            logg.log(Level.FINE, "Domain list is empty! Incorrect password or expired account");
                            credDetailsJson.put("checkSameTenant", true);
                            userInSameTenant = true;
                        }
                    }
                }

                String message = "";
                // techLoginId is added for both types, before the branch that decides what to
                // save.
                credDetailsJson.put("techLoginId", loginId);
                // The Office 365 path saves nothing here: it only sets the cross-tenant warning
                // key for an update, and a new Office 365 credential leaves the message empty and
                // takes the success branch.
                if(type.equalsIgnoreCase("o365")){
                    if (!userInSameTenant && isUpdating) {
                        message = "admp.admin.custom_app_settings.text_user_not_part_of_same_tenant";
                    }
                } else {
                    // The Google Apps handler returns a resource key, and an empty string means
                    // the save succeeded.
                    message = GoogleAppMgmtHandler.addOrUpdateCredentialsInDB(credDetailsJson, isUpdating);
                }

                // message is still a resource key here: a key containing the
                // unauthorized-credential key becomes an error with escaped text and a
                // troubleshooting link, any other non-empty key a warning, and an empty one
                // success.
                if (message.indexOf("admp.mgmt.o365.error.unauth_cred") != -1) {
                    responseObj.put("status", "error");
                    message = ClientUtil.htmlEscape(rb.getString(message))
                            +"<br><a href=\"/help/admin-settings/office365-active-directory-management-tool.html#Troubleshooting\" target=\"_help\">"
                            +rb.getString("admp.common.info.click_here_to_troubleShoot")+"</a></br>";
                }
                else if (message.trim().length() > 0) {
                    responseObj.put("status", "warning");
                    message = rb.getString(message);
                }
                else {
                    // Only the success branch clears the layout cache and resets the session's
                    // account details.
                    LayoutCache.getInstance().clear();
                    responseObj.put("status", "success");
                    // A new Google Apps credential gets the "configured" text; every update, and a
                    // new Office 365 entry, gets "updated successfully".
                    message = (type.equalsIgnoreCase("gapp")) && !credDetailsJson.has("waadDomainId")?
                            rb.getString("admp.mgmt.gapps.message.successfully_configured"):rb.getString("ads.common.text.updated_successfully");
                    ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                    authObj.resetIamAccountVsDetails();
                }
                responseObj.put("message", message);
            }
            // Reached by both the delete and save paths, but skipped when an exception was thrown
            // above.
            FcIamAppsConfiguration.getInstance().reload();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
        writer.close();
    }
   
    /**
     * Deletes Schedule rows joined on SCHEDULE_ID to ADSMAdvancedScheduler rows whose CVC_DATA_ID
     * is among the given ids. saveWAADCreds calls it only with a non-empty list. Failures are
     * printed and not rethrown, so the caller's isDeleted result is not affected.
     */
    public void deleteGAppsAdvancedScheduledReports(ArrayList<Long> cvcDataId) {
        try{
            logg.log(Level.INFO,"Deleting Google Apps scheduled reports - start");
            String schTable = "Schedule";
            String advSchTable = "ADSMAdvancedScheduler";
            
            DeleteQuery delQuery = new DeleteQueryImpl(schTable);
            delQuery.addJoin(new Join(schTable,advSchTable,new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"} ,2));
            delQuery.setCriteria(new Criteria(Column.getColumn(advSchTable, "CVC_DATA_ID"), cvcDataId.toArray(), 8));
            
            DataAccess.delete(delQuery);
            logg.log(Level.INFO,"Deleting Google Apps scheduled reports - end");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Runs the MSOnline module install through O365MgmtHandler and writes the JSON it returns. The
     * content type is set before the authorization check so both replies are sent as JSON.
     * Exceptions are printed, leaving the body unwritten.
     */
    public void installMSOnlineModule(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

            response.setContentType("application/json");
            JSONObject jsonObj = new JSONObject();
            if (!ClientAuthorizationUtil.isAuthorized(request, 5273L)) {
              jsonObj.put("isAuthorized", false);
              ClientUtil.writeJSONResponse(response, jsonObj);
              return;
            }
            jsonObj = O365MgmtHandler.installMSOnlineModule(rb);
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
            writer.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the stored data of one Office 365 account and reports the outcome plus the
     * account's dir-sync flag and id. The authorization check sits outside the try, so its
     * exceptions propagate from this method. A non-empty message key from updateDomainData is
     * reported with status "error".
     */
    public void updateO365Data(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String message = "";
        JSONObject jsonObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, 5273L))
        {
            jsonObj.put("isAuthorized", false);
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, jsonObj);
            return;
        }

        // If parsing fails the id stays 0, and the lookup further down runs with 0.
        Long waadDomainId = Long.valueOf(0L);
        jsonObj.put("status", "error");
        try
        {
            waadDomainId = Long.parseLong(request.getParameter("waadDomainId"));
            // The id from the request is mapped through the handler, and the mapped id is the one
            // refreshed, looked up and sent back.
            waadDomainId = O365MgmtHandler.getWaadAccountIDFromOMPValue(waadDomainId);
            Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            
            message = O365MgmtHandler.updateDomainData(waadDomainId, loginId);
        } catch (Exception ex) {
            // Any failure in parsing, mapping or refreshing is reported with this single key.
            message = "admp.mgmt.waad.refresh_error_occurred";
            ex.printStackTrace();
        }
        
        if (message.equals("")) {
         jsonObj.put("status", "success");
         message = "admp.mgmt.waad.updated_successfully";
        }

        logg.log(Level.INFO,"UpdateO365DomainData--message: "+message);

        response.setContentType("application/json");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // The message key is translated only at this point, after the status has been decided.
        jsonObj.put("message", rb.getString(message));
        ArrayList table = new ArrayList();
        table.add("ADSMWAADDomainConfiguration");
        // The lookup runs whether the refresh succeeded or not; when no row matches,
        // dirSyncEnabled and waadDomainId are left out of the response.
        DataObject data = CommonUtil.getPersistence(new boolean[0]).get(table, new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadDomainId, 0));
        if (!data.isEmpty()) {
         jsonObj.put("dirSyncEnabled", data.getFirstRow("ADSMWAADDomainConfiguration").get("IS_DIR_SYNC_ENABLED").toString());
         jsonObj.put("waadDomainId", data.getFirstRow("ADSMWAADDomainConfiguration").get("WAAD_DOMAIN_ID").toString());
        }
        PrintWriter writer = response.getWriter();
        writer.print(jsonObj.toString());
        // The reload runs after the body is printed, so an exception from it propagates out of the
        // method once the response has been written.
        FcIamAppsConfiguration.getInstance().reload();
    }
}
