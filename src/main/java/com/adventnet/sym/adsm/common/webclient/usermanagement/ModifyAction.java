/*
 * Serves the requests of the bulk modification pages. Each public method has the Struts dispatch
 * signature and receives the form bean, most often a ReportBean whose ModifyUserListener holds the
 * generation id and result table of the current set of objects. The report-to-management handlers
 * have the listener copy an old result into a new generation. The list and CSV handlers fill
 * request attributes and forward to the tile named in the bean. The group handlers edit name maps
 * kept in the props of a session bean, and several handlers write JSON or status XML straight to
 * the response and return null so that no forward happens.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Struts creates one instance of an action class and shares it across requests, so an assignment
 * to the rb field is seen by every request handled after it.
 */
public class ModifyAction extends DispatchAction{

    /**
     * Holds the default bundle when the action is created. csvHandle, exportReport and
     * checkRecycleBinStatus replace it with the bundle for their request, and getDialPoliciesValue
     * passes whatever it holds at that moment.
     */
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    
    /**
     * Answers an asynchronous check of whether the caller may run a CSV import for the bean's
     * report on the given domain. It writes status XML Success/true when authorised and
     * Error/false otherwise, and then calls initBeanProps on the bean in both cases. It returns
     * null because the answer is already in the response.
     */
    public ActionForward updateUIChanges(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        String domainName = request.getParameter("domainName");
        ReportBean bean = (ReportBean) actionForm;
        System.out.println("Domain Name "+domainName+" "+bean.get("reportId"));
        // The string key selects the permission that isAuthorized checks; the import branch of
        // csvHandle checks the same key.
        if(ClientAuthorizationUtil.isAuthorized(request, domainName, (Integer) bean.get("reportId"), "DENY_CSVIMPORT_ID")){
            ClientUtil.setStatusXMLElement(response, "Success", "true");
        }else{
            ClientUtil.setStatusXMLElement(response, "Error", "false");
        }
        BulkModificationAPI.initBeanProps(bean);
        return null;
    }
    
    /**
     * Carries the result of one management action into the next one. The listener builds a new
     * generation from the old generation id, working either from the CSV import rows or from the
     * old result table under the request's filter, and the rows or the row count go on the request
     * for the page. Errors are caught, clear inputSource and set modifyErrorMessage, and the
     * method still forwards to the bean's tile.
     */
    public ActionForward execuateNextManagement(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
        String tile = "mainPage";
        final ReportBean bean = (ReportBean) actionForm;

        Integer reportId = (Integer) bean.get("reportId");
        // A reportId parameter overrides the bean's value and is written back, so the listener
        // calls and lookups below use the new report.
        if (request.getParameter("reportId") != null) {
            reportId = Integer.parseInt(request.getParameter("reportId"));
            bean.set("reportId", reportId);
        }
        String operation = request.getParameter("operation");

        // inputSource picks the branch: "csv" in any case takes the import path and any other
        // value takes the search-result path. A null value raises an exception that the catch
        // block turns into an error message.
        String inputSource = (String) bean.get("inputSource");
        System.out.println("Next management action starts for the reportId " + reportId + inputSource);

        try {
            if (inputSource.equalsIgnoreCase("csv")) {
                System.out.println("Execuate next management from csvImport");
                String oldGenerationIdStr = request.getParameter("oldGenerationId");
                // A missing or non-numeric oldGenerationId makes parseLong throw
                // NumberFormatException, which the catch block reports.
                Long oldGenerationId = Long.parseLong(oldGenerationIdStr);
                BulkModificationAPI.setValues(request, bean);
                // initAttributeLists is called before nextMgmtActionByCsv, the same order
                // csvHandle uses before setCSVRows.
                ModifyUserListener listener = (ModifyUserListener) bean.getListener();
                listener.initAttributeLists(bean, request);
                ArrayList<Hashtable> attributelist = new ArrayList<Hashtable>();
                listener.nextMgmtActionByCsv(request, bean, oldGenerationId);
                // The attribute list gets the single attribute whose ATTRIB_LDAP_NAME equals the
                // bean's keyLdapName, so the rows below are read with exactly one column.
                Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", bean.get("keyLdapName"));
                attributelist.add(attributesdetails);
                // Reads the rows of the generation the listener has just produced, not the old
                // one, using the one-attribute list and the current reportId.
                ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(listener.getGenerationId(), attributelist, -1, 0, null, null, reportId);
                // The count is narrowed with intValue and boxed again as a Long, the type
                // csvHandle casts the count attribute to.
                request.setAttribute("count", new Long(AddUserHandler.getInstance().getCount(listener.getGenerationId()).intValue()));
                inputSource = "csv";
                request.setAttribute("result", userDetailsList);
                // The operation is set to showList whatever was requested, so the CSV page opens
                // on the imported list.
                request.setAttribute("operation", "showList");
            } else {
                System.out.println("Execuate next management from bulkmodificiation");
                String oldResultTableName = request.getParameter("oldResultTableName");
                String oldGenerationIdStr = request.getParameter("oldGenerationId");
                Long oldGenerationId = Long.parseLong(oldGenerationIdStr);
                // Only this branch refreshes the domain list from the request; the CSV branch does
                // not call setDomainList.
                BulkModificationAPI.setDomainList(request, actionForm);
                BulkModificationAPI.setValues(request, bean);
                final ModifyUserListener listener = (ModifyUserListener) bean.getListener();
                // The filter criteria are built from the request against the old result table and
                // passed with that table to nextMgmtAction.
                Criteria filterCriteria = BulkModificationAPI.getFilterCriter(request, oldResultTableName);
                listener.nextMgmtAction(bean, oldResultTableName, oldGenerationId, filterCriteria);
                final ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
                // Only the search result row count for the new generation is computed here, over
                // the report's view columns.
                ReportResultUtil.getSearchResultRowsCount(request, bean, listener.getGenerationId(), attributelist);
                // A "reports" source is kept as it is, and any other source that is not CSV
                // becomes "management".
                if (!inputSource.equalsIgnoreCase("reports")) {
                    inputSource = "management";
                }
                request.setAttribute("operation", operation);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            // The empty inputSource is stored in the bean below, and the exception text goes to
            // the page as modifyErrorMessage.
            inputSource = "";
            request.setAttribute("modifyErrorMessage", e.getMessage());
        }
        // The forward name is read from the bean on both success and failure, so the mainPage
        // default above is overwritten on every path.
        tile = ((String) bean.get("tile"));
        bean.set("inputSource", inputSource);
        bean.set("beanName", "ModifyUserBean");
        return actionMapping.findForward(tile);
    }

    /**
     * Starts a management action from a report's More Actions menu. The bean is filled from the
     * request, an optional domainDNS narrows the bean's domains to one, and the listener copies
     * the old result table and generation into a new generation. The JSON reply holds status plus
     * the new generationId on success, or status false and the exception message under
     * modifyErrorMessage.
     */
    public ActionForward moveFromReportMoreActions(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {

        // Stays -1 unless the listener's reportAction completes; the value is only put in the
        // reply on success.
        Long newGenerationId = -1L;
        PrintWriter writer = null;
        JSONObject jsonObj = new JSONObject();
        try {

            System.out.println("Modify Action starts");
            writer = response.getWriter();
            final ReportBean bean = (ReportBean) actionForm;
            BulkModificationAPI.setArrayValues(request, bean);
            BulkModificationAPI.setValues(request, bean);
            Integer oldReportId = Integer.parseInt(request.getParameter("oldReportId"));
            String oldResultTableName = request.getParameter("oldResultTableName");
            String oldGenerationIdStr = request.getParameter("oldGenerationId");
            String domainDNSName = request.getParameter("domainDNS");
            // An empty or missing domainDNS leaves the domains as setArrayValues and setValues
            // left them.
            if (domainDNSName != null && !domainDNSName.equals("")) {
                final String[] domains = { domainDNSName };
                bean.set("domains", domains);
            }
            Long oldGenerationId = Long.parseLong(oldGenerationIdStr);
            final ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            // The description names both report ids and the domain. It is passed with false as the
            // last argument, while the home-tab path in reportAction passes true.
            String description = "Reports to mgmt action by Moreaction from report :" + oldReportId + " to mgmtAction : " + listener.getReportId() + " for the domain " + domainDNSName;
            listener.reportAction(request, oldResultTableName, oldGenerationId, description, false);
            newGenerationId = listener.getGenerationId();
            jsonObj.put("generationId", newGenerationId);
            jsonObj.put("status", true);
        } catch (final Exception e) {
            try {
                jsonObj.put("status", false);
                jsonObj.put("modifyErrorMessage", e.getMessage());

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // The success path and the caught-failure path both end here and each writes a single JSON
        // object.
        response.setContentType("application/json");
        writer.print(jsonObj.toString());
        return null;
    }

    /**
     * Follows the same flow as moveFromReportMoreActions with two additions. An optional objectId
     * is read from the selectedSids JSON and passed to the listener together with the old report
     * id. The copy also runs only when the user is authorised on the domain for the target
     * report's action; otherwise the reply is status false with a fixed message instead of an
     * exception message.
     */
    public ActionForward moveFromReportMoreActionsCall(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
        Long newGenerationId = -1L;
        PrintWriter writer = null;
        JSONObject jsonObj = new JSONObject();
        try {
            System.out.println("/// Modify Action starts \\\\\\");
            writer = response.getWriter();
            final ReportBean bean = (ReportBean) actionForm;
            BulkModificationAPI.setArrayValues(request, bean);
            BulkModificationAPI.setValues(request, bean);
            Integer oldReportId = Integer.parseInt(request.getParameter("oldReportId"));
            // selectedSids must be a JSON object string; any other text makes the constructor
            // throw, and the catch block reports it.
            JSONObject selectedSidsJson = new JSONObject(request.getParameter("selectedSids"));
            Integer objectId = null;
            // objectId stays null when the key is absent, and getInt throws if the value is not
            // numeric.
            if(selectedSidsJson.has("objectId")){
                objectId = selectedSidsJson.getInt("objectId");
            }
            
            String oldResultTableName = request.getParameter("oldResultTableName");
            String oldGenerationIdStr = request.getParameter("oldGenerationId");
            String domainDNSName = request.getParameter("domainDNS");
            String domainName = request.getParameter("domainName");
            Integer newReportId = Integer.parseInt(request.getParameter("reportId"));

            // The action id comes from the first ADSMReports row of the target report's details,
            // and it selects the list of domains this user may act on.
            DataObject DO = ReportHandler.getReportDetails(newReportId);
            Row r = DO.getFirstRow("ADSMReports");
            Long actionId = Long.parseLong(r.get("ACTION_ID").toString());
            ArrayList<String> domainList = DomainUtil.getAuthorizedDomainList(request, actionId);
            // Both names must pass. domainName must be in the list, and a non-empty domainDNS is
            // converted from a DN to a domain name that must also be in the list. Example:
            // domainName listed and domainDNS empty passes; domainName listed but domainDNS naming
            // an unlisted domain fails.
            if (domainList.contains(domainName) && (domainDNSName == null || domainDNSName.equals("") || domainList.contains(DomainUtil.getDomainNamefromDN(domainDNSName)))) {
                if (domainDNSName != null && !domainDNSName.equals("")) {
                    final String[] domains = { domainDNSName };
                    bean.set("domains", domains);
                }
                Long oldGenerationId = Long.parseLong(oldGenerationIdStr);
                final ModifyUserListener listener = (ModifyUserListener) bean.getListener();
                String description = "Reports to mgmt action by Moreaction from report :" + oldReportId + " to mgmtAction : " + listener.getReportId() + " for the domain " + domainDNSName;
                listener.reportAction(request, oldResultTableName, oldGenerationId, oldReportId, description, false,objectId);
                newGenerationId = listener.getGenerationId();
                jsonObj.put("generationId", newGenerationId);
                jsonObj.put("status", true);
            } else {
                jsonObj.put("status", false);
                jsonObj.put("modifyErrorMessage", "Domain not Authorised to perform this action");

            }
        } catch (final Exception e) {
            try {
                jsonObj.put("status", false);
                jsonObj.put("modifyErrorMessage", e.getMessage());

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        response.setContentType("application/json");
        writer.print(jsonObj.toString());
        return null;
    }

    /**
     * Opens a management page from a report or from the home tab. The bean is reinitialised and
     * filled from the request and an optional generationId is set on the listener. When
     * oldResultTableName is present, the listener copies that result into a new generation before
     * search runs. On success inputSource becomes "reports" and beanName becomes ModifyUserBean,
     * on failure the message goes to modifyErrorMessage, and both paths forward to the bean's
     * tile.
     */
    public ActionForward reportAction(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {

        String tile = "mainPage";
        final ReportBean bean = (ReportBean) actionForm;
        try {
            System.out.println("Modify Action starts");
            BulkModificationAPI.setArrayValues(request, bean);
            // The order is initBeanDatas, then the domain list, then the domainName override, then
            // setValues.
            BulkModificationAPI.initBeanDatas(bean);
            BulkModificationAPI.setDomainList(request, actionForm);
            // Here the single-domain override comes from the domainName parameter, not from
            // domainDNS as in the More Actions handlers.
            String domainDNSName = request.getParameter("domainName");
            if (domainDNSName != null && !domainDNSName.equals("")) {
                final String[] domains = { domainDNSName };
                bean.set("domains", domains);
            }
            BulkModificationAPI.setValues(request, bean);
            final ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            // A generationId parameter replaces the listener's id. The copy below may replace it
            // again, and the log line after it prints the listener's id as the new one.
            if (request.getParameter("generationId") != null) {
                Long generationID = Long.parseLong(request.getParameter("generationId"));
                listener.setGenerationId(generationID);
            }

            if (request.getParameter("oldResultTableName") != null) {
                String oldResultTableName = request.getParameter("oldResultTableName");
                String oldGenerationIdStr = request.getParameter("oldGenerationId");
                Long oldGenerationId = Long.parseLong(oldGenerationIdStr);
                String description = "Home tab to mgmt action : " + listener.getReportId();
                System.out.println("Home to mgmt " + oldGenerationId + " oldResult " + oldResultTableName);
                // Passing true as the last argument separates this home-tab copy from the More
                // Actions path, which passes false.
                listener.reportAction(request, oldResultTableName, oldGenerationId, description, true);
            }
            System.out.println("ReportAction new Generationid " + listener.getGenerationId());
            // search is called last, after the listener's generation id has been set or replaced.
            BulkModificationAPI.search(bean, request, response);
            boolean sidSelectionStatus = false;
            // A missing parameter means false, and parseBoolean also gives false for any text
            // other than "true" in any case.
            if (request.getParameter("sidSelectionStatus") != null) {
                sidSelectionStatus = Boolean.parseBoolean(request.getParameter("sidSelectionStatus"));
            }
            request.setAttribute("sidSelectionStatus", sidSelectionStatus);
            System.out.println("sidSelectionStatus " + sidSelectionStatus + " from request " + request.getParameter("sidSelectionStatus"));
            tile = ((String) bean.get("tile"));
            bean.set("inputSource", "reports");
            bean.set("beanName", "ModifyUserBean");
        } catch (final Exception e) {
            e.printStackTrace();
            request.setAttribute("modifyErrorMessage", e.getMessage());
            tile = ((String) bean.get("tile"));
        }
        return actionMapping.findForward(tile);
    }

    /**
     * Clears the selection state of the session's ModifyUserBean, not of the form bean passed in.
     * The selected, deselected and search SID lists become empty, and checkAllUsers takes the raw
     * request value, which may be null. Nothing is written to the response, and exceptions such as
     * a missing session bean are printed and ignored.
     */
    public ActionForward initBeanSIDs(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try{
            HttpSession session = request.getSession();
            ReportBean bean = (ReportBean) session.getAttribute("ModifyUserBean");
            String checkAllUsers = request.getParameter("checkAllUsers");
            bean.set("selectedSIDs",new ArrayList());
            bean.set("deSelectedSIDs",new ArrayList());
            bean.set("searchSIDs",new ArrayList());
            bean.set("checkAllUsers",checkAllUsers);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Main entry of the modify page. A createRequest action hands the checked SIDs to the listener
     * and forwards to createRequestResultDiv at once. Otherwise, when a reportId is set, the
     * domain list is refreshed and any actionId request attribute is authorised, with failure
     * forwarding to /403Error.do. A non-empty operation then runs doAction, resetting first for
     * the back link, and an empty one only loads values. Any exception forwards to /404Error.do.
     */
    public ActionForward modifyAction(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
            String tile = "mainPage";
        try {
            final ReportBean bean = (ReportBean) actionForm;
            String action = request.getParameter("action");
            final ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            // createRequest returns before setArrayValues and the authorisation step below, and
            // with no listener only the forward happens.
            if (action != null && action.equals("createRequest")) {
                if (listener != null) {
                    WorkFlowClientUtil.setCheckboxSIDtoBean(request, bean);
                    listener.createRequest(request, bean);
                }
                tile = "createRequestResultDiv";
                return actionMapping.findForward(tile);
            }
            BulkModificationAPI.setArrayValues(request, bean);
            String operation = request.getParameter("operation");
            if (bean.get("reportId") != null) {
                BulkModificationAPI.setDomainList(request, actionForm);
                // Authorisation is checked only when the actionId request attribute is present.
                if (request.getAttribute("actionId") != null) {
                    if (!ClientAuthorizationUtil.isAuthorized(request, (Long) request.getAttribute("actionId"))) {
                        return new ActionForward("/403Error.do");
                    }
                }
            }
            if (operation != null && !operation.equalsIgnoreCase("")) {
                // Runs for every non-empty operation, before the back-link reset and before
                // doAction.
                BulkModificationAPI.checkReportIDChanges(bean, request);
                String actionLink = request.getParameter("actionLink");
                // The back link reinitialises the bean data, resets the result table, gives the
                // listener the bundle for this request and clears inputSource before doAction
                // runs.
                if (actionLink != null && actionLink.equalsIgnoreCase("back")) {
                    BulkModificationAPI.initBeanDatas(bean);
                    BulkModificationAPI.resetResultTable(bean);
                    if (listener != null) {
                        listener.setRb(ResourceBundleMgr.getInstance().getBundle(request));
                    }
                    bean.set("inputSource", "");
                }
                BulkModificationAPI.doAction(actionMapping, actionForm, request, response);
            } else {
                BulkModificationAPI.setValues(request, bean);
                bean.set("beanName", "ModifyUserBean");
                bean.set("inputSource", "");
            }
            // An empty tile keeps the mainPage default. A null tile throws on equals and ends in
            // the 404 forward.
            if (!bean.get("tile").equals("")) {
                tile = (String) bean.get("tile");
            }
            request.setAttribute("beanName", bean.get("beanName"));
            // reInitLayout is passed through unchanged as a request attribute.
            if (request.getParameter("reInitLayout") != null) {
                request.setAttribute("reInitLayout", request.getParameter("reInitLayout"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ActionForward("/404Error.do");
        }
        return actionMapping.findForward(tile);
    }

    /**
     * Drives the CSV import page by operation. import checks the permission, imports the file and
     * lists the matched rows; showList lists them; Apply modifies the selection and shows results;
     * showModifyUserResult shows results; and Stop Modification stops the run. First it sets rb
     * for the request, takes the domain from the bean's first domain DN and reads the report name
     * for auditing. Errors are printed, and the forward stays mainPage unless the tile line was
     * reached.
     */
    public ActionForward csvHandle(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response){
        String tile = "mainPage";
        try {
            // Replaces the shared rb field with the bundle for this request before any message
            // below is looked up.
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            final ReportBean bean = (ReportBean) actionForm;
            BulkModificationAPI.checkReportIDChanges(bean, request);
            BulkModificationAPI.setArrayValues(request, bean);
            final ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            // resetValues is only tested for presence; its value is not read.
            if (request.getParameter("resetValues") != null) {
                listener.checkBoxes(request, bean);
            }
            if (request.getParameter("reInitLayout") != null) {
                request.setAttribute("reInitLayout", request.getParameter("reInitLayout"));
            }
            
            String operation = request.getParameter("operation");
            // A missing operation defaults to showList.
            if (operation == null) {
                operation = "showList";
            }
            String[] domains = (String[]) bean.get("domains");
            // The bean must hold at least one domain DN, and the first one gives the domain name
            // stored in the session and the request.
            String defaultNamingContext = domains[0];
            String domainName = DomainUtil.getDomainNamefromDN(defaultNamingContext);
            HttpSession session = request.getSession();
            // loginId and the report name are read up front for the import audit below.
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = (Integer) bean.get("reportId");
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String reportName = (String)r.get("REPORT_NAME");
            session.setAttribute("domainName", domainName);
            // Operations are matched ignoring case. An unknown value runs no branch but still sets
            // the attributes and forwards.
            if (operation.equalsIgnoreCase("import")) {
                // An import starts from reinitialised bean data, before the permission check.
                BulkModificationAPI.initBeanDatas(bean);
                if (ClientAuthorizationUtil.isAuthorized(request,domainName, reportId, "DENY_CSVIMPORT_ID")) {
                    // A false return from csvImport leaves an empty result list and sets no
                    // message here.
                    if (BulkModificationAPI.csvImport(bean, request)) {
                        listener.initAttributeLists(bean, request);
                        listener.setCSVRows(request, bean, "showList");
                        if (request.getAttribute("result") != null) {
                            // An empty list sets the message saying the provided attribute did not
                            // match, and the audit below is recorded only when the import produced
                            // rows.
                            if (((ArrayList) request.getAttribute("result")).isEmpty()) {
                                request.setAttribute("importErrorMessage", rb.getString("admp.mgmt.csv_import.common.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names_try_Using_keyldap"));
                            }else {
                                // count must be a Long and present when auditing is on, since
                                // intValue is called on it.
                                Long count =(Long)request.getAttribute("count");
                                if(PrivacyHandler.getInstance().isExportAuditEnabled()){
                                    String fileName = (String)request.getAttribute("fileName");
                                    // The audit marks this flow as an import with Boolean.TRUE,
                                    // while exportReport passes Boolean.FALSE.
                                    DataImportExportAudit.auditDataFlow(System.currentTimeMillis(),loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.common.text.mgmt", reportName, reportId, "-", Boolean.TRUE, fileName, "csv","-",count.intValue());
                                }
                            }
                        }
                    } else {
                        request.setAttribute("result", new ArrayList());
                    }                    
                } else {
                    System.out.println("CSV Import auth check is false for the reportid " + bean.get("reportId") + "So setting error message");
                    request.setAttribute("result", new ArrayList());
                    request.setAttribute("importErrorMessage", rb.getString("admp.mgmt.common.statmsg.deny_csvimport_msg"));

                }
                bean.set("inputSource", "csv");
            } else if (operation.equalsIgnoreCase("showList")) {
                String actionLink = request.getParameter("actionLink");
                if (actionLink != null && actionLink.equalsIgnoreCase("back")) {
                    BulkModificationAPI.initBeanDatas(bean);
                }
                ReportClientUtil.checkAndSetSelectAllObjectGUIDs(request,bean);
                listener.setCSVRows(request, bean, "showList");
            } else if (operation.equalsIgnoreCase("Apply")) {
                // Apply resets paging and sorting to the first page, ascending, with no result
                // column, so the result view opens at its start.
                bean.set("modifyResultColumn", "");
                bean.set("FROM_INDEX", new Long(1L));
                bean.set("PAGE_NUMBER", "1");
                bean.set("ascending", "true");
                // checkAndSetSelectAllObjectGUIDs runs before modifyCSVUser, just as it runs
                // before setCSVRows in showList.
                ReportClientUtil.checkAndSetSelectAllObjectGUIDs(request,bean);
                listener.modifyCSVUser(request, bean);
                // The listener is placed on the request for the result view.
                request.setAttribute("listener", listener);
                listener.setCSVRows(request, bean, "showModifyUserResult");
            } else if (operation.equalsIgnoreCase("showModifyUserResult")) {
                listener.setCSVRows(request, bean, "showModifyUserResult");
            } else if (operation.equalsIgnoreCase("Stop Modification")) {
                // Stop asks the listener to stop, hands it the response writer and then lists the
                // modify results.
                listener.stop(request);
                listener.setWriter(response.getWriter());
                listener.setCSVRows(request, bean, "showModifyUserResult");
            }
            request.setAttribute("domainName", domainName);
            request.setAttribute("operation", operation);
            // The bean's tile replaces mainPage only when every step above succeeded.
            tile = ((String) bean.get("tile"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return actionMapping.findForward(tile);
    }

    /**
     * Builds the mailbox store choices for a domain and mail server and writes them as an HTML
     * element. Stores come from a direct lookup or, when that returns nothing, from a second
     * lookup whose result also has names at index 0 and DNs at index 1. The lists and the display
     * flags for two layouts are stored in the bean props, and errors are printed with nothing more
     * written.
     */
    public ActionForward getMailBoxStores(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            // A local bundle for the request locale is used here rather than the rb field.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            final ReportBean bean = (ReportBean) actionForm;
            final BeanMap props = (BeanMap) bean.get("props");
            String domainName = request.getParameter("domainName");
            String mailServer = request.getParameter("mailServer");
            String requestAction = request.getParameter("requestAction");
            ArrayList list = ExchangeHandler.getMailBoxStores(domainName, mailServer);
            ArrayList mailBoxStores = new ArrayList();
            ArrayList mailBoxStoreDNs = new ArrayList();
            Integer reportId = (Integer) bean.get("reportId");
            // A null reportId becomes 0, so the Integer comparisons below never unbox null.
            if (reportId == null) {
                reportId = 0;
            }
            // exchVersion keeps this default when the stores come from the second lookup; only the
            // direct path asks for the server type.
            Integer exchVersion = 2003;
            if ((list == null) || (list.isEmpty())) {
                list = ExchangeHandler.getMailBoxStoresFromDag(domainName, mailServer);
                if ((list != null) && (!list.isEmpty())) {
                    mailBoxStores.addAll((ArrayList) list.get(0));
                    mailBoxStoreDNs.addAll((ArrayList) list.get(1));
                }
            } else {
                exchVersion = ExchangeUtil.getExchangeServerType(mailServer);
                // When the server type is 2010 or more, report 1013 or requestAction 13 adds an
                // automatic choice with value "0" ahead of the real stores.
                if (exchVersion >= 2010) {
                    if (((reportId != null) && (reportId == 1013)) || ((requestAction != null) && (requestAction.equals("13")))) {
                        mailBoxStores.add(rb.getString("client.usermanagement.CreateMailBoxListener.automatic"));
                        mailBoxStoreDNs.add("0");
                    }
                }
                mailBoxStores.addAll((ArrayList) list.get(0));
                mailBoxStoreDNs.addAll((ArrayList) list.get(1));
            }
            // The All Databases choice is added only for report 1030 with the "All Servers"
            // selection, and mailServer must not be null here.
            if (mailServer.equalsIgnoreCase("All Servers") && (reportId == 1030)) {
                mailBoxStores.add(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.servername.all_databases"));
                mailBoxStoreDNs.add("All Databases");
            }
            props.put("mailBoxStores", mailBoxStores);
            props.put("mailBoxStoreValues", mailBoxStoreDNs);
            props.put("mailServer", mailServer);
            boolean isPowershellEnabled = ExchangeUtil.checkExchange2007(mailServer);
            // Report 1030 selects the exch2007 layout even when the server check is false, and the
            // flag is set to true so the HTML builder gets the same choice.
            if (isPowershellEnabled || (reportId == 1030)) {
                props.put("exch2007Display", "display:block;");
                props.put("exch2003Display", "display:none;");
                isPowershellEnabled = true;
            } else {
                props.put("exch2007Display", "display:none;");
                props.put("exch2003Display", "display:block;");
            }
            request.setAttribute("domainName", domainName);
            // Nothing is written to the response when there are no store values.
            if ((mailBoxStoreDNs != null) && (!mailBoxStoreDNs.isEmpty())) {
                UserMgmtUtil.getMailBoxHTMLElement(response, mailBoxStoreDNs, mailBoxStores, isPowershellEnabled, exchVersion.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exports the current management result in the requested reportType. inputParams receives the
     * login id, localised header and footer texts and the report name, and then the listener
     * writes the export to the response. When export auditing is on, the listener's file name and
     * row count are audited. A type of "print" forwards to printPage; otherwise null is returned
     * because the response already holds the export.
     */
    public ActionForward exportReport(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
        String tile = "printPage";
        try {
            rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            final ReportBean bean = (ReportBean) actionForm;
            final Integer reportId = (Integer) bean.get("reportId");
            // inputParams must already exist in the bean as a HashMap. It is changed in place, so
            // these entries stay in the bean's map afterwards.
            final Map inputParams = (HashMap) bean.get("inputParams");
            final Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            inputParams.put("loginId", loginId);
            inputParams.put("domainTxt", rb.getString("admp.common.text.domain"));
            final ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            ArrayList attributelist = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
            String reportType = request.getParameter("reportType");
            // A missing reportType becomes empty, so the toLowerCase call in the audit cannot fail
            // on null.
            if (reportType == null) {
                reportType = "";
            }
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String reportName = (String) r.get("REPORT_NAME");
            inputParams.put("actionTxt", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
            // The report name itself is used as the bundle key for the localised modify type.
            inputParams.put("modifyType", rb.getString(reportName));
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
            inputParams.put("fileName", "ADMPExport");
            String inputSource = (String) bean.get("inputSource");
            listener.exportReport(reportType, attributelist, inputParams, request, response, bean,inputSource);
            
            if(PrivacyHandler.getInstance().isExportAuditEnabled()){
                DataImportExportAudit.auditDataFlow(System.currentTimeMillis(),loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.text.ad_management", (String)r.get("REPORT_NAME"), reportId, "-", Boolean.FALSE, listener.getExportFileName(), reportType.toLowerCase(),"-",listener.getExportRowCount());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This check also runs after a caught error, so a print request still forwards.
        String type = request.getParameter("type");
        if ((type != null) && (type.equals("print"))) {
            return actionMapping.findForward(tile);
        }
        return null;
    }
    
    /**
     * Serves paging and sorting of a result list. FROM_INDEX, RANGE, attributeId, ascending and
     * PAGE_NUMBER are read with defaults and passed in a Hashtable, and the operation chooses
     * which list is rebuilt and which tile is returned. The same values go back to the page as
     * request attributes.
     */
    public ActionForward resultListUpdate(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
    	String tile = "";
    	ArrayList attributelist = null;
        try {
            final ReportBean bean = (ReportBean)actionForm;
            final HttpSession session = request.getSession();
            final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            final ModifyUserListener listener = (ModifyUserListener)bean.getListener();
            final Long generationId = listener.getGenerationId();
            final Integer reportId = (Integer)bean.get("reportId");
            final String inputSource = (String)bean.get("inputSource");
            final String fromIndesStr = request.getParameter("FROM_INDEX");
            final String rangeStr = request.getParameter("RANGE");
            final String sortColumnNameStr = request.getParameter("attributeId");
            String pageNumber = request.getParameter("PAGE_NUMBER");
            final String modifyResultColumn = request.getParameter("modifyResultColumn");
            String sortingOrder = "true";
            if (request.getParameter("ascending") != null) {
                sortingOrder = request.getParameter("ascending");
            }
            final String operation = request.getParameter("operation");
            // The page holds 25 rows unless RANGE is given.
            Integer range = 25;
            if (rangeStr != null) {
                range = Integer.parseInt(rangeStr);
            }
            final String isNavigate = request.getParameter("isNavigate");
            // isNavigate=false saves the range as the user's default for the BulkModification
            // view; any other value leaves the saved default alone.
            if (isNavigate != null && isNavigate.equals("false")) {
                NavigateRangeUtil.setDefaultRange("BulkModification", range, loginId);
            }
            // -1 means no sort column was chosen.
            Integer attributeId = -1;
            if (sortColumnNameStr != null) {
                attributeId = new Integer(sortColumnNameStr);
            }
            Long fromIndex = 1L;
            if (fromIndesStr != null) {
                fromIndex = new Long(fromIndesStr);
            }
            if (pageNumber == null) {
                pageNumber = "1";
            }
            final Hashtable requestProperties = new Hashtable();
            requestProperties.put("FROM_INDEX", fromIndex);
            requestProperties.put("attributeId", attributeId);
            requestProperties.put("ascending", sortingOrder);
            requestProperties.put("modifyResultColumn", modifyResultColumn);
            // The CSV case must be tested before the plain showModifyUserResult branch. Example:
            // inputSource csv with showModifyUserResult gives importModifiedList, while
            // inputSource reports with the same operation gives modifiedResultList.
            if (inputSource.equals("csv") && operation.equalsIgnoreCase("showModifyUserResult")) {
                listener.setCSVRowsForModifiedList(request, bean, "showModifyUserResult", requestProperties);
                tile = "importModifiedList";
            }
            else if (operation.equalsIgnoreCase("showList")) {
                attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
                ReportResultUtil.setReportRows(request, bean, generationId, attributelist, operation, requestProperties);
                tile = "resultList";
            }
            else if (operation.equalsIgnoreCase("showModifyUserResult")) {
                attributelist = listener.getModifiedViewColumns(reportId, request);
                ReportResultUtil.setModifyResult(request, bean, reportId, listener.getGenerationId(), listener.getResultTableName(), requestProperties);
                tile = "modifiedResultList";
            }
            // ColumnList stays null for the CSV branch, which sets no attribute list.
            request.setAttribute("ColumnList", attributelist);
            request.setAttribute("fromIndex", fromIndex);
            request.setAttribute("attributeId", attributeId);
            request.setAttribute("ascending", sortingOrder);
            request.setAttribute("pageNumber", pageNumber);
            request.setAttribute("operation", operation);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        // An operation that matches no branch, or an exception, leaves the tile empty.
        return actionMapping.findForward(tile);
    }

    /**
     * Returns all SIDs of the listener's current generation for this login as a JSON array under
     * selectedSids.
     */
    public ActionForward checkAllSids(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
        PrintWriter writer = null; 
        try {
            final ReportBean bean = (ReportBean) actionForm;
            final ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            HttpSession session = request.getSession();
            Long loginId =  (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONArray arrayObject =  ReportClientUtil.getAllSidForGenerationId(loginId, listener);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("selectedSids", arrayObject);
            writer = response.getWriter();
            response.setContentType("application/json");
            writer.print(jsonObject);
            writer.flush();
        } catch (Exception e) {
            // On failure the writer is closed if it was obtained, and no JSON body is sent.
            if (writer != null) {
                writer.close();
            }
            e.printStackTrace();
        } 
        return null;
    }       
    
    /**
     * Merges groups picked in the browser into a SID-to-name map kept in the named session bean's
     * props under modifyType plus "SidVsNameMap". With init=true it starts from an empty map;
     * otherwise new SIDs are added and SIDs already present keep their stored name. It replies
     * with status XML.
     */
    public ActionForward addGroupMembers(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            String beanName = request.getParameter("beanName");
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute(beanName);
            BeanMap props = (BeanMap) bean.get("props");
            String modifyType = request.getParameter("modifyType");
            String init = request.getParameter("init");
            // selectedGroupSidArray must be a JSON object whose selectedObjectList member is an
            // object keyed by group SID, with the group name as each value.
            JSONObject jsonObject = new JSONObject(request.getParameter("selectedGroupSidArray").toString());
            JSONObject selectedGroupList = (JSONObject) jsonObject.get("selectedObjectList");
            Hashtable groupSidVsNameMap = (Hashtable) props.get(modifyType+"SidVsNameMap");
            if(groupSidVsNameMap == null || (init != null && init.equalsIgnoreCase("true"))) {
                groupSidVsNameMap = new Hashtable();
            }
            // Example: the map holds S1 and the selection holds S1 and S2, so only S2 is added and
            // S1 keeps its old name.
            ArrayList groupSidList = new ArrayList();
            Enumeration groupMapKeys=groupSidVsNameMap.keys();
            while(groupMapKeys.hasMoreElements()) {
                groupSidList.add(groupMapKeys.nextElement());
            }
            Iterator groupSidIterator = selectedGroupList.keys();
            while(groupSidIterator.hasNext()) {
                String groupSid = (String) groupSidIterator.next();
                if(!groupSidList.contains(groupSid)) {
                    groupSidList.add(groupSid);
                    groupSidVsNameMap.put(groupSid, selectedGroupList.getString(groupSid));
                }
            }
            // Storing the map back makes a map created here visible to later requests.
            props.put(modifyType+"SidVsNameMap", groupSidVsNameMap);
            ClientUtil.setStatusXMLElement(response, "Success", "");
            request.setAttribute("beanName",beanName);
        } catch (Exception e) {
            e.printStackTrace();
            ClientUtil.setStatusXMLElement(response, "Error", "");
        }
        return null;
    }
    
    /**
     * Removes one group SID, read from the removeGroup JSON, from the props map for modifyType and
     * replies with status XML. A SID that is not in the map changes nothing.
     */
    public ActionForward removeGroupMembers(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            String beanName = request.getParameter("beanName");
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute(beanName);
            BeanMap props = (BeanMap) bean.get("props");
            String modifyType = request.getParameter("modifyType");
            JSONObject jsonObject = new JSONObject(request.getParameter("removeGroup").toString());
            String groupSid = jsonObject.getString("groupSid");
            Hashtable groupSidVsNameMap = (Hashtable) props.get(modifyType+"SidVsNameMap");
            if(groupSidVsNameMap == null) {
                groupSidVsNameMap = new Hashtable();
            } 
            groupSidVsNameMap.remove(groupSid);
            ClientUtil.setStatusXMLElement(response, "Success", "");
        } catch (Exception e) {
            e.printStackTrace();
            ClientUtil.setStatusXMLElement(response, "Error", "");
        }
        return null;
    }
    
    /**
     * Finds groups present in both the add-to and the remove-from maps of the session's
     * ModifyUserBean and returns their HTML-escaped names as a JSON array under groupList.
     * Example: add holds S1 and S2 and remove holds S2 and S3, so only the name stored for S2 is
     * returned. A missing or empty map gives an empty array.
     */
    public ActionForward compareBeanProps(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
        PrintWriter writer = null;
        try {
            HttpSession session = request.getSession();
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("ModifyUserBean");
            BeanMap props = (BeanMap) bean.get("props");
            Hashtable addToGroupSidVsNameMap = (Hashtable) props.get("addToGroupSidVsNameMap");
            Hashtable removeFromGroupSidVsNameMap = (Hashtable) props.get("removeFromGroupSidVsNameMap");
            ArrayList addToGroupSidList = new ArrayList();
            ArrayList removeFromGroupSidList = new ArrayList();
            if(addToGroupSidVsNameMap != null && addToGroupSidVsNameMap.size() > 0) {
                Enumeration groupMapKeys=addToGroupSidVsNameMap.keys();
                while(groupMapKeys.hasMoreElements()) {
                    addToGroupSidList.add(groupMapKeys.nextElement());
                }
            }
            if(removeFromGroupSidVsNameMap != null && removeFromGroupSidVsNameMap.size() > 0) {
                Enumeration groupMapKeys=removeFromGroupSidVsNameMap.keys();
                while(groupMapKeys.hasMoreElements()) {
                    removeFromGroupSidList.add(groupMapKeys.nextElement());
                }
            }
            JSONArray arrayObject = new JSONArray();
            for(int index = 0; index < addToGroupSidList.size(); index++) {
                String addToGroupSid = (String) addToGroupSidList.get(index);
                // The names come from the add-to map, so a group is reported under the name stored
                // there.
                if(removeFromGroupSidList.contains(addToGroupSid)) {
                    arrayObject.put(ClientUtil.htmlEscape((String) addToGroupSidVsNameMap.get(addToGroupSid)));
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupList", arrayObject);
            writer = response.getWriter();
            response.setContentType("application/json");
            writer.print(jsonObject);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if (writer != null) {
                writer.close();
            }
        }
        return null;
    }
    
    /**
     * Tells the page whether the recycle bin feature is enabled for a domain. The domain's
     * functional level must start with a fixed prefix and compare at or above a fixed level
     * string. The partitions container under the configuration naming context is then read, and
     * its enabled-feature list must contain the recycle bin feature DN. Success status XML means
     * enabled; otherwise Error carries a localised reason.
     */
    public ActionForward checkRecycleBinStatus(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        rb = ResourceBundleMgr.getInstance().getBundle(request);
        String domainName = request.getParameter("domainName");
        Boolean recycleBinEnabled = false;
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
        String domainFuncLevel = domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
        String message = "";
        // compareToIgnoreCase compares text, not numbers, so a level passes when its name sorts at
        // or after the threshold string.
        if(domainFuncLevel.startsWith("Windows Server ") && domainFuncLevel.compareToIgnoreCase("Windows Server 2008 R2") >= 0) {
            // Both DNs are built from the CONFIGURATION_NAMING_CONTEXT of the configured domain
            // details.
            String partitionsDN = "CN=Partitions,"+(String)domainDetails.get("CONFIGURATION_NAMING_CONTEXT");
            ArrayList attributeList = new ArrayList();
            attributeList.add("msDS-EnabledFeature");
            try {
                Properties prop = ADHandler.getObjectProperties(domainName, loginId, partitionsDN, attributeList);
                ArrayList optionalFeatureList = (ArrayList)prop.get("msDS-EnabledFeature");
                if(optionalFeatureList != null && optionalFeatureList.contains("CN=Recycle Bin Feature,CN=Optional Features,CN=Directory Service,CN=Windows NT,CN=Services,"+(String)domainDetails.get("CONFIGURATION_NAMING_CONTEXT"))) {
                    recycleBinEnabled = true;
                }else{
                    message = rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.recycle_bin_disabled");
                }
            } catch (Exception e) {
                message =  rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.recycle_bin_disabled");
                e.printStackTrace();
            }
        }else{
            // The not-supported message is formatted with the domain name and its functional
            // level.
            message =  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.recycle_bin_not_supported"),domainName, domainFuncLevel);
        }
        if(recycleBinEnabled) {
            ClientUtil.setStatusXMLElement(response, "Success", "");
        }else {
            ClientUtil.setStatusXMLElement(response, "Error", message);
        }
        return null;
    }
    
    /**
     * Works like addGroupMembers but keyed by DN: selectedGroups is merged into the props map
     * under modifyType plus "DNVsNameMap", and init=true starts from an empty map. The reply holds
     * only the newly added DN-to-name pairs, as a JSON string under html, with the whole reply
     * HTML-encoded.
     */
    public ActionForward addGrpMemberOf(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
        try {
        	JSONObject updatedList = new JSONObject();
            HttpSession session = request.getSession();
            String beanName = request.getParameter("beanName");
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute(beanName);
            BeanMap props = (BeanMap) bean.get("props");
            String modifyType = request.getParameter("modifyType");
            String init = request.getParameter("init");
            JSONObject selectedGrpsObj = new JSONObject(request.getParameter("selectedGroups").toString());
            Hashtable groupDNVsNameMap = (Hashtable) props.get(modifyType+"DNVsNameMap");
            if(groupDNVsNameMap == null || (init != null && init.equalsIgnoreCase("true"))) {
                groupDNVsNameMap = new Hashtable();
            }
            ArrayList groupDNList = new ArrayList();
            Enumeration groupMapKeys=groupDNVsNameMap.keys();
            while(groupMapKeys.hasMoreElements()) {
                groupDNList.add(groupMapKeys.nextElement());
            }
            Iterator groupDNIterator = selectedGrpsObj.keys();
            while(groupDNIterator.hasNext()) {
                String groupDN = (String) groupDNIterator.next();
                if(!groupDNList.contains(groupDN)) {
                    groupDNList.add(groupDN);
                    groupDNVsNameMap.put(groupDN, selectedGrpsObj.getString(groupDN));
                    // Only DNs not already present go into updatedList, so the reply lists just
                    // the additions.
                    updatedList.put(groupDN,selectedGrpsObj.getString(groupDN));
                }
            }
            props.put(modifyType+"DNVsNameMap", groupDNVsNameMap);  
            request.setAttribute("beanName",beanName);    
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("html", updatedList.toString());
            PrintWriter writer = response.getWriter();
            writer.print(ADMPEncoder.encodeHTML(jsonObject.toString()));
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Removes the DN passed raw in removeGroup from the props map under modifyType plus
     * "DNVsNameMap", stores an empty map when none existed, and replies with status XML.
     */
    public ActionForward removeGrpMemberOf(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
        try {
            String beanName = request.getParameter("beanName");
            HttpSession session = request.getSession();
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute(beanName);
            BeanMap props = (BeanMap) bean.get("props");
            String modifyType = request.getParameter("modifyType");
            String groupDN = request.getParameter("removeGroup");
            Hashtable groupDNVsNameMap = (Hashtable) props.get(modifyType+"DNVsNameMap");
            if(groupDNVsNameMap == null) {
                groupDNVsNameMap = new Hashtable();
            } else {
                groupDNVsNameMap.remove(groupDN);
            }
            props.put(modifyType+"DNVsNameMap", groupDNVsNameMap);
            ClientUtil.setStatusXMLElement(response, "Success", "");            
        } catch (Exception e) {
            e.printStackTrace();
            ClientUtil.setStatusXMLElement(response, "Error", "");
        }
        return null;
    }
    
    /**
     * Builds the same groupList reply as compareBeanProps, from the same two SID maps of the
     * session's ModifyUserBean.
     */
    public ActionForward compareGrpOrgBeanProps(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {
        PrintWriter writer = null;
        try {
            HttpSession session = request.getSession();
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("ModifyUserBean");
            BeanMap props = (BeanMap) bean.get("props");
            Hashtable addToGroupSidVsNameMap = (Hashtable) props.get("addToGroupSidVsNameMap");
            Hashtable removeFromGroupSidVsNameMap = (Hashtable) props.get("removeFromGroupSidVsNameMap");
            ArrayList addToGroupSidList = new ArrayList();
            ArrayList removeFromGroupSidList = new ArrayList();
            if(addToGroupSidVsNameMap != null && addToGroupSidVsNameMap.size() > 0) {
                Enumeration groupMapKeys=addToGroupSidVsNameMap.keys();
                while(groupMapKeys.hasMoreElements()) {
                    addToGroupSidList.add(groupMapKeys.nextElement());
                }
            }
            if(removeFromGroupSidVsNameMap != null && removeFromGroupSidVsNameMap.size() > 0) {
                Enumeration groupMapKeys=removeFromGroupSidVsNameMap.keys();
                while(groupMapKeys.hasMoreElements()) {
                    removeFromGroupSidList.add(groupMapKeys.nextElement());
                }
            }
            JSONArray arrayObject = new JSONArray();
            for(int index = 0; index < addToGroupSidList.size(); index++) {
                String addToGroupSid = (String) addToGroupSidList.get(index);
                if(removeFromGroupSidList.contains(addToGroupSid)) {
                    arrayObject.put(ClientUtil.htmlEscape((String) addToGroupSidVsNameMap.get(addToGroupSid)));
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupList", arrayObject);
            writer = response.getWriter();
            response.setContentType("application/json");
            writer.print(jsonObject);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if (writer != null) {
                writer.close();
            }
        }
        return null;
    }
    
    /**
     * Only forwards to emailProxyAddresses; no bean or request data is read.
     */
    public ActionForward showAdditionalEmailAdd(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return actionMapping.findForward("emailProxyAddresses");
    }
    
    /**
     * Returns the dial plan policy options of a domain as a JSON array of value and label objects,
     * built with the rb field as it stands at that moment.
     */
    public ActionForward getDialPoliciesValue(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {        
        ArrayList<FcOption> dialPlanPolicies = FcLayoutUtil.getExchVoicePolicyDetails(request.getParameter("domainName"), rb);
        JSONArray jsonarr=new JSONArray();
        for(FcOption fcOption:dialPlanPolicies){
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("value", fcOption.getValue());
            jsonObj.put("label", fcOption.getLabel());
            jsonarr.put(jsonObj);
        }
        response.setContentType("application/json");
        response.getWriter().write(jsonarr.toString());
        return null;
    }
}
