/*
 * Serves a helpdesk-technician logon report as JSON through Struts dispatch methods. report builds
 * the first page payload: an authorization flag, column definitions from the view columns of
 * report 7006, default page navigation, the date input component and filter definitions, with an
 * empty row list. getReportResult and exportHDTLogonReport look up the report's listener class by
 * the reportId parameter, create it reflectively, and hand row fetching or export to it. The rb
 * field is set in report and read by getHDTLogonReportColumns, so building columns on an instance
 * depends on report having run on it first.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDTLogonReportAction extends DispatchAction{
    /**
     * Set from the request's locale on each call to report; getHDTLogonReportColumns reads it,
     * while getOutputFilters takes a bundle as a parameter instead.
     */
    AdventNetResourceBundle rb;
    
    /**
     * Volatile so a thread reading a non-null value in getInstance sees a fully constructed object
     * under double-checked locking.
     */
    private static volatile HDTLogonReportAction instance = null;
    
    /**
     * The outer null check skips locking once the instance exists; the inner check, under the
     * class lock, stops two threads that both saw null from each creating one.
     */
    public static HDTLogonReportAction getInstance(){
        if(instance == null){
            synchronized(HDTLogonReportAction.class){
                if(instance == null){
                    instance = new HDTLogonReportAction();
                }
            }
        }
        return instance;
    }
    
    public void report(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject responseObj = new JSONObject();
        try{
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            // Read from the session and passed to the column and range lookups; it is null if the
            // session lacks the attribute.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            // An unauthorized caller still gets a JSON body, holding only isAuthorized false.
            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.HDT_LOGON_REPORT_ACTION_ID)){
                responseObj.put("isAuthorized", false);
            } else {
                responseObj.put("isAuthorized", true);
                // Rows start empty here; the client fetches them later through getReportResult.
                responseObj.put("resultList", new JSONArray());
                responseObj.put("cols", getHDTLogonReportColumns(loginId));                                                                                                 
                
                JSONObject navObject = setPageNavigationData("HDTReport", loginId);
                responseObj.put("pageNavigateData", navObject);

                JSONObject reportInputJson = new JSONObject();
                // 7006 is the same report id used for the column lookup in
                // getHDTLogonReportColumns.
                ReportInputUtil.fillReportInputs(7006, reportInputJson);
                // Only the first entry of inputComponents is sent, as the date selector.
                responseObj.put("dateDetails",
                        (JSONObject) reportInputJson.getJSONArray("inputComponents").get(0));
                
                responseObj.put("filtersList",getOutputFilters(this.rb));
                
            }
            
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Describes the first page: rows 1 through the user's default range, with totalCount 0 and
     * navigation off until results arrive. If a lookup throws, the object is returned with
     * whatever keys were set before the failure.
     */
    public JSONObject setPageNavigationData(String moduleName, Long loginId){
        JSONObject jsonObj = new JSONObject();
        try{
            ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
            Integer range = NavigateRangeUtil.getDefaultRange(moduleName, loginId);
                
            jsonObj.put("startIndex", 1);
            jsonObj.put("toIndex", range);
            jsonObj.put("rangeList", new JSONArray(rangeList));
            jsonObj.put("range", range);
            jsonObj.put("isMiniNav", false);
            jsonObj.put("totalCount", 0);
            jsonObj.put("isNavigate", false);
        } catch(Exception e){
            e.printStackTrace();
        }
        return jsonObj;
    }
    
   
    
    public JSONArray getHDTLogonReportColumns(Long loginId) throws Exception{
        JSONArray cols = new JSONArray();
        ArrayList attributeList =  ReportAttributeHandler.getInstance().getViewColumn(7006, loginId);
        // Each column gets an equal integer share, e.g. 3 columns gives 100/3 = 33, so "33%"; an
        // empty attribute list throws ArithmeticException from the division by zero, which reaches
        // the caller.
        String colWidth = (100/(attributeList.size())) + "%";
        for(int i = 0;i<attributeList.size();i++){
            Properties prop = (Properties) attributeList.get(i);
            Integer attribId = (Integer)prop.get("ATTRIB_ID");
            JSONObject col = new JSONObject();

            col.put("columnName",attribId.toString());
            // Uses the rb field, so it must already be set by report.
            col.put("columnDispName", rb.getString((String)prop.get("ATTRIB_DISP_NAME")));
            col.put("IS_SORT", (Boolean)prop.get("IS_SORT"));
            col.put("colWidth", colWidth);
            // Only attribute 21006 is marked to render with an image class.
            if(attribId.toString().equals("21006")){
                col.put("imgClassName","IMG_CLASS");
            }
            cols.put(col);
        }
        return cols;
    }

   
    public void getReportResult(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
                if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.HDT_LOGON_REPORT_ACTION_ID)){
                    responseObj.put("isAuthorized", false);
                    response.setContentType("application/json");
                    ClientUtil.writeJSONResponse(response, responseObj);
                    return;
                }
            // A missing or non-numeric reportId throws here and is caught below, leaving no
            // response written.
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                DataObject obj = ReportHandler.getReportDetails(reportId);
                Row r = obj.getFirstRow("ADSMReports");
                String className = (String)r.get("CLASS_NAME");
                // The listener class name is stored in the report's ADSMReports row; trimming
                // removes stray whitespace in the stored value. The class must implement
                // HDTLogonReportListener or the cast below throws.
                Class classToInvoke = Class.forName(className.trim());
                HDTLogonReportListener listener = (HDTLogonReportListener) classToInvoke.newInstance();

                // The columns chosen for this login are passed on so the listener fills only those
                // attributes.
                ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
                
               // The listener builds the whole response object, replacing the empty one created
               // above.
               responseObj =  listener.getReportRows(request, attributeList);
               
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
            } catch (Exception e) {
            e.printStackTrace();
        }
        
        
    }
    
    /**
     * Builds three filter groups in order: an unlabelled group with a single "All" option, the
     * domain list, and the technician type. Each group's value names the filter and its optionList
     * holds the choices.
     */
    public static JSONArray getOutputFilters(AdventNetResourceBundle rb) throws Exception {
        JSONArray filtersList = new JSONArray();
        JSONObject filtersDetails = new JSONObject();
        filtersDetails.put("label","");
        filtersDetails.put("value", "");
        
        JSONArray optionList = new JSONArray();
        JSONObject option = new JSONObject();
        
        option.put("value", "");
        option.put("label",rb.getString("admp.auto.common.text.all"));
        optionList.put(option);
        filtersDetails.put("optionList", optionList);
        filtersList.put(filtersDetails);
        
        filtersDetails = new JSONObject();
        filtersDetails.put("label", rb.getString("admp.auto.common.text.domains"));
        filtersDetails.put("value", "Domains");
        filtersDetails.put("optionList", getDomainNames());
        // emptyAlert carries a localized message tied to this group's selection.
        filtersDetails.put("emptyAlert", rb.getString("admp.deleg.hdt_logon_reports.atleast_one_domain_should_be_selected"));
        filtersList.put(filtersDetails);
        
        filtersDetails = new JSONObject();
        filtersDetails.put("label", rb.getString("admp.workflow.notification.macros.modifiername"));
        filtersDetails.put("value", "TechnicianType");
        
        optionList = new JSONArray();
        
        option = new JSONObject();
        // Both technician types are preselected via isSelected true.
        option.put("value", "Administrator");
        option.put("label", rb.getString("admp.deleg.hdd_reports.hdt_reports.hdt_logon_reports_helpdesk_technician"));
        option.put("isSelected", true);
        optionList.put(option);
        
        option = new JSONObject();
        option.put("value","Requester");
        option.put("label", rb.getString("admp.workflow.business_workflow.wf_elements_requestor"));
        option.put("isSelected", true);
        
        optionList.put(option);
        filtersDetails.put("optionList", optionList);
        filtersDetails.put("emptyAlert",rb.getString("admp.deleg.hdt_logon_reports.atleast_one_tech_type_should_be_selected"));
        filtersList.put(filtersDetails);
        
        return filtersList;
    }
    
    // Appends requester domains missing from the technician domain list, marked as selected.
    private static JSONArray getDomainNames() {
        // Technician domains come first; requester domains are compared against them by their
        // value field, ignoring case.
        JSONArray domainNames = ADMPGroupDelegationUtil.getDomainNames();
        JSONArray requesterDomains = WFRequesterUtil.getDomainNamesList();
        try{
            JSONArray tempArray = new JSONArray();
            // Example: technician domains [A.com], requester domains [a.com, B.com]; a.com matches
            // A.com, so only B.com goes into tempArray.
            for(int i=0; i<requesterDomains.length(); i++){
                JSONObject reqDomain = requesterDomains.getJSONObject(i);
                String reqDomainName = reqDomain.getString("value");
                Boolean matchFound = false;
                for(int j=0; j<domainNames.length(); j++){
                        JSONObject hdtDomain = domainNames.getJSONObject(j);
                        String domainName = hdtDomain.getString("value");
                        if(domainName.equalsIgnoreCase(reqDomainName)){
                            matchFound = true;
                        }
                }
                // Unmatched entries are gathered first and appended after the scan, so the inner
                // loop only compares against the technician entries.
                if(!matchFound){
                    tempArray.put(reqDomain);
                }
            }
            for(int i=0; i<tempArray.length(); i++){
                // Only the appended requester entries get isSelected here; technician entries keep
                // whatever flags they arrived with.
                tempArray.getJSONObject(i).put("isSelected", true);
                domainNames.put(tempArray.getJSONObject(i));
            }
        } catch (Exception e){
            // A failure partway can leave only some requester domains appended; the list is still
            // returned.
            e.printStackTrace();
        }
        return domainNames;
    }

    
    /**
     * Applies the same authorization check and reflective listener lookup as getReportResult, but
     * the listener writes the export straight to the response.
     */
    public void exportHDTLogonReport(HttpServletRequest request, HttpServletResponse response){
        
        try{
        if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.HDT_LOGON_REPORT_ACTION_ID)){
            JSONObject responseObj = new JSONObject();
            responseObj.put("isAuthorized", false);
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        Integer reportId = Integer.parseInt(request.getParameter("reportId"));
        DataObject obj = ReportHandler.getReportDetails(reportId);
        Row r = obj.getFirstRow("ADSMReports");
        String className = (String)r.get("CLASS_NAME");
        Class classToInvoke = Class.forName(className.trim());
        HDTLogonReportListener listener = (HDTLogonReportListener) classToInvoke.newInstance();
        // The listener receives the raw request and response, so it reads its own parameters and
        // sets its own content type.
        listener.exportReport(request, response);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
