/*
 * Produces a resultant-set-of-policy (RSOP) GPO report for a selected user and/or computer on a
 * background thread. start() runs on the request thread: it reads the login, JSON params and
 * container details, checks domain authorization, makes sure the session has a GPOMgmtBean, and
 * launches an Action thread. That thread maps the selections to names and container DNs from
 * stored directory details and checks OU delegation for logins other than 1. It then has
 * ADHandlerGPO write an XML report to a per-generation file and parses that file into accordion
 * data for the status controller. The thread shares domainName, reportId, generationId, rb and
 * statusController with the enclosing listener instance.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOParser;
import com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class RSOPGPOListener extends AbstractListener{
    
    public RSOPGPOListener(){
        this.setIsDataReport(true);
    }

    /**
     * Nothing is checked or done here; the report is produced only through start() and the Action
     * thread.
     */
    protected void checkAttributeList(ArrayList attributeList){
    }
    
    protected void doAction(String domainName, Long loginId, String type, ArrayList attributeList, NativeListener nl) throws Exception{
    }

    /**
     * Returns as soon as the thread is launched, so results reach the client through the status
     * controller rather than this response. Any exception, such as a missing params value or a
     * null containerDetails attribute, is printed and swallowed, and then no thread starts.
     */
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response)
    {
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String sessionId = session.getId();
            JSONObject params = new JSONObject(request.getParameter("params"));
            HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
            ArrayList containerList = (ArrayList)containerDetails.get("containerList");
            ArrayList domains = (ArrayList)containerDetails.get("domains");
            
            // Stored on the listener so the Action thread can use it later for delegation lookups
            // and error handling.
            this.domainName = params.getString("selectedDomain");
            boolean isDomainAuthorized = ClientAuthorizationUtil.isAuthorized(request, this.domainName, this.reportId);
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Long actionId = ClientUtil.getActionId(this.reportId);
            // An unauthorized domain ends the request silently: no error status is set and no
            // thread starts.
            if(!isDomainAuthorized)
                return;
            
            String reportDomains = getReportDomains(domains);
            getDescription(new Object[]{reportDomains});
            
            // Lazily creates one bean per session, so every report run in that session shares it;
            // the thread later records each generation's XML path in it.
            if(session.getAttribute("GPOMgmtBean")==null) {
                session.setAttribute("GPOMgmtBean", new GPOMgmtBean());
            }
            GPOMgmtBean gpoMgmtBean =(GPOMgmtBean)session.getAttribute("GPOMgmtBean");
            // The listener itself is passed as the NativeListener that ADHandlerGPO receives while
            // building the report.
            Action action = new Action(loginId, sessionId, params, gpoMgmtBean, this, authObject);
            action.start();
        }
        
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Inner (non-static) thread, so it reads and updates the enclosing listener's state while the
     * request thread has already returned.
     */
    public class Action extends Thread{
        private Long loginId = null;
        private JSONObject params = null;
        private NativeListener listener = null;
        private GPOMgmtBean gpoMgmtBean = null;
        private String sessionId = null;
        private ADMPAuthObject authObject = null;
        public Action( Long loginId, String sessionId, JSONObject params, GPOMgmtBean gpoMgmtBean, NativeListener li, ADMPAuthObject authobject){
            this.loginId = loginId;
            this.sessionId = sessionId;
            this.params = params;
            this.listener = li;
            this.gpoMgmtBean = gpoMgmtBean;
            this.authObject = authobject;
            super.setName("RSOPGPOActionThread");
            
        }
        
        /**
         * The status task moves from getting to parsing RSOP details. Every path ends in
         * completedAction(): success and caught exceptions reach it at the end, and a delegation
         * failure calls it before returning early.
         */
        public void run() {
            try{
                if (statusController != null) {
                    statusController.setProgressTask(StatusUpdater.TASKCODE.GETTING_RSOP_GPO_DETAILS.getValue());
                }
                String selectedUserLocation = "";
                String selectedComputerLocation = "";
                boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                boolean isComputerAuthorized = true;
                boolean isUserAuthorized = true;
                // A selection is a JSON object, and a non-empty one counts as selected; only its
                // first key is used. The user key is a DN, and the computer key is a SID string
                // whose value is the computer name.
                boolean isComputerSelected = params.getJSONObject("selectedComputer").length() > 0 ? true : false;
                boolean isUserSelected = params.getJSONObject("selectedUser").length() > 0 ? true : false;
                Long actionId = ClientUtil.getActionId(reportId);
                HashMap delegatedOUs = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                String filePath = GPOReportResultUtil.getPathForGPO(String.valueOf(generationId));
                // For generation 42 this gives the GPO directory for "42" plus a separator plus
                // "42.xml".
                filePath = filePath + File.separator + generationId + ".xml";
                String selectedUser = "";
                // The user DN is looked up in ADSMUserGeneralDetails. If a row exists, its SAM
                // account name replaces the DN passed to the report; otherwise the DN itself is
                // passed.
                if(params.getJSONObject("selectedUser").length() > 0) {
                    String selectedUserKey = params.getJSONObject("selectedUser").keys().next();
                    selectedUser = selectedUserKey;
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), selectedUserKey.trim(), QueryConstants.EQUAL));
                    selectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
                    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                    if(dataObject != null && !dataObject.isEmpty()) {
                        Row row = dataObject.getRow("ADSMUserGeneralDetails");
                        selectedUser = (String) row.get("SAM_ACCOUNT_NAME");
                    }
                    // The user's container DN comes from the trimmed DN even when no stored row
                    // was found.
                    selectedUserLocation = StrUtil.getContainerDNFromDN(selectedUserKey.trim());
                }
                String selectedComputerKey = isComputerSelected ? params.getJSONObject("selectedComputer").keys().next() : "";
                // The computer name from the request is the fallback when no stored computer row
                // matches the SID.
                String selectedComputer = isComputerSelected ? (String) params.getJSONObject("selectedComputer").get(selectedComputerKey) : "";
                // A missing showComputerSettings flag throws a JSONException, which ends in the
                // generic error handling below.
                boolean isUserSettingsOnly = !params.getBoolean("showComputerSettings");                
                // This lookup also runs when no computer is selected, with an empty key. When
                // nothing matches, the location stays empty and the requested name is kept.
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMComputerGeneralDetails", new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "SID_STRING"), selectedComputerKey, QueryConstants.EQUAL));
                if(!dataObj.isEmpty()){
                    selectedComputerLocation = StrUtil.getContainerDNFromDN((String) dataObj.getFirstRow("ADSMComputerGeneralDetails").get("DISTINGUISHED_NAME"));
                    selectedComputer = (String) dataObj.getFirstRow("ADSMComputerGeneralDetails").get("COMPUTER_NAME");
                }
                
                // Logins other than id 1 must have the selected objects' containers delegated
                if(loginId.compareTo(Long.valueOf(1)) != 0) {
                    // OU-based delegation checks the container against the delegated OU and
                    // exclude map for this action; otherwise authorization is checked per login
                    // and container.
                    if(isOUBasedDelegation) {
                        if(isComputerSelected && !HelpdeskUtil.isAuthorizedObject(selectedComputerLocation, delegatedOUs, true)) {
                            isComputerAuthorized = false;
                        }
                        if(isUserSelected && !HelpdeskUtil.isAuthorizedObject(selectedUserLocation, delegatedOUs, true)) {
                            isUserAuthorized = false;
                        }
                    } else {
                        if(isComputerSelected && !HelpdeskUtil.isAuthorizedOU(domainName, loginId, selectedComputerLocation)) {
                            isComputerAuthorized = false;
                        }
                        if(isUserSelected && !HelpdeskUtil.isAuthorizedOU(domainName, loginId, selectedUserLocation)) {
                            isUserAuthorized = false;
                        }

                        
                    }
                    // One denied object fails the whole report. completedAction() is called here
                    // because the return skips the call at the end of run().
                    if(!isComputerAuthorized || !isUserAuthorized) {
                        Hashtable errors = new Hashtable();            
                        errors.put("ERROR_MESSAGE", rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.permission_not_delegated_to_this_action"));            
                        updateErrorStatus(errors);
                        completedAction();
                        return;
                    }
                }
                
                // An empty message means the XML was written; any other value is treated as a
                // resource key for the error text.
                String message = ADHandlerGPO.getRSOPGPOReport(params.getString("selectedDomain"), loginId, filePath, selectedUser, selectedComputer, isUserSettingsOnly, listener);
                if(message.equals("")) {
                    if (statusController != null) {
                        statusController.setProgressTask(StatusUpdater.TASKCODE.PARSING_RSOP_GPO_DETAILS.getValue());
                    }
                    // Converts the XML at filePath into the settings shown in the accordion view.
                    JSONObject rsopSettings = GPOParser.parseRSOPGPOReport(filePath,rb,loginId,params.getString("selectedDomain"));
                    JSONObject finalData = new JSONObject();
                    finalData.put("accordionView", rsopSettings);
                    ((ReportStatusUpdater)statusController).setData(finalData);
                    // Keyed by generation id, so later requests in the same session can locate
                    // this report's XML file.
                    gpoMgmtBean.putFilePath(String.valueOf(generationId), filePath);
                } else {
                    Hashtable errors = new Hashtable();            
                    errors.put("ERROR_MESSAGE", rb.getString(message));                  
                    updateErrorStatus(errors);
                    // Removes any partial output file after a failure; deleteQuietly does not
                    // throw if the file is absent.
                    FileUtils.deleteQuietly(new File(filePath));
                }
            }
            catch(LocalizedException le)
            {
                le.printStackTrace();
                Hashtable errors = new Hashtable();
                // LocalizedException messages are resolved through the listener's resource bundle.
                errors.put("ERROR_MESSAGE", le.getMessage(rb));                
                updateErrorStatus(errors);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Hashtable errors = new Hashtable();
                // Uses the raw exception text when it exists and falls back to the generic GPO
                // error message otherwise.
                if(e.getMessage() != null){
                    errors.put("ERROR_MESSAGE", e.getMessage());
                }else{
                    errors.put("ERROR_MESSAGE", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
                }                
                updateErrorStatus(errors);
            }
            completedAction();
        }
        }
}
