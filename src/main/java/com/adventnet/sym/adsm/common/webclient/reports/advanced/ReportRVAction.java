/*
 * Serves the report result view screens as a Struts dispatch action. It polls a running report
 * generation, counts summary filters, and forwards to the full-screen, multi-DC and error-list
 * pages. It also saves column choices, exports results as PDF or other formats, pages through
 * output filters, reports the final run status with errors, copies selected result rows into a
 * management report, and reads or writes export settings. Most handlers read the login id from the
 * session, parse request parameters, call report, CVC and result-view helpers, and write JSON or
 * XML straight to the response, returning null so Struts does not forward. Exceptions are caught
 * and printed rather than rethrown. The handlers share the per-generation StatusUpdater held by
 * ReportController, which getReportRunStatus removes once it has read the errors.
 */
package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ColumnCustomizationHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.webclient.export.ReportPdfExporter;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.reports.ReportDomain;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ajax.AjaxUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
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

public class ReportRVAction extends DispatchAction
{
    /**
     * Each instance gets its own logger reference. All instances resolve to the same named logger,
     * so the output goes to one place however many action objects exist.
     */
    private Logger logger = Logger.getLogger(ReportRVAction.class.getName());
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to threads that skip the synchronized block.
     */
    private static volatile ReportRVAction instance = null;

    /**
     * Lazily creates one shared instance for callers that invoke handlers directly rather than
     * through Struts dispatch. The methods that take only a request and response cannot be
     * dispatch targets, because DispatchAction needs the four-argument signature.
     */
    public static ReportRVAction getInstance() {
        // The unsynchronized check lets every call after the first one return without taking the
        // class lock.
        if(instance == null) {
            synchronized (ReportRVAction.class) {
                // Second check under the lock: two threads that both saw null before the lock
                // still create only one instance.
                if(instance == null)
                {
                    instance = new ReportRVAction();
                }
            }
        }
        return instance;
    }

    /**
     * The client polls this for progress of a generation. It expects a "params" JSON with
     * generationId and looks up the StatusUpdater registered for it. That updater builds the reply
     * from the request JSON and the caller's resource bundle. The JSON is written directly and
     * null is returned so no forward happens. If params is missing or malformed, the error lands
     * in the catch and the response body stays empty.
     */
    public ActionForward getDynamicUpdateDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String forwardPage = "";
        JSONObject jsonObject = null;
        try
        {
            HttpSession session = request.getSession();
            JSONObject reqJSONObject = new JSONObject(request.getParameter("params"));
            // getLong throws if generationId is absent or not numeric, which also ends in the
            // catch with no response written.
            Long generationId = reqJSONObject.getLong("generationId");
            StatusUpdater dynamicUpdator = ReportController.getInstance().getStatus(generationId);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            // A missing updater means the generation is not, or is no longer, tracked. This
            // includes after getReportRunStatus removes it, so the client is told the run is
            // complete instead of waiting forever.
            if (dynamicUpdator == null) {
                jsonObject = new JSONObject();
                jsonObject.put("isCompleted",true);
            }
            else {
                // The updater gets the client's JSON as well as the bundle, so what the client
                // asked for shapes the progress details.
                jsonObject = dynamicUpdator.getJSONObject(reqJSONObject,rb);
            }

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            forwardPage="";
        }
        return null;
    }

    /**
     * Returns summary dashboard filter counts for a report result. It loads the CVC data for
     * cvcDataId, derives the result-view configuration from it and the reportId, then wraps the
     * summary details under "filterDetails" in an Ajax reply named "filtersCount".
     */
    public ActionForward getSummaryFilterCount(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception
    {

        JSONObject jsonObject = null;
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            jsonObject = new JSONObject(request.getParameter("params"));
            // The session login id is merged into the client's params before they reach the
            // summary query. JSONObject.put replaces any loginId the client supplied, so the
            // session value always wins.
            jsonObject.put("loginId",loginId);
            // Only the components configured for the report's CVC are loaded. reportId therefore
            // picks both the CVC and the part of its stored data that is read.
            DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(jsonObject.getLong("cvcDataId"),CVCDataUtil.getComponentsList(CVCUtil.getCVCId(jsonObject.getInt("reportId"))));
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(Integer.valueOf(jsonObject.getInt("reportId")),cvcDataDO);
            JSONObject json = new JSONObject();
            // The full params JSON, including the injected loginId, is passed on with the
            // configuration object, so every client-supplied key reaches the summary builder.
            json.put("filterDetails",RVHandler.getSummaryDashBoardDetails(jsonObject,rvcDataObject));
            String configData  =  AjaxUtil.getResponse("filtersCount",json);
            AjaxUtil.writeJsonResponse(response, configData);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards to the "fullScreenView" page. If getting the session throws, the forward name stays
     * empty and findForward is asked for "" instead.
     */
    public ActionForward getFullScreenView(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        String forwardPage = "";
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            forwardPage = "fullScreenView";

        }
        catch(Exception e)
        {
            e.printStackTrace();
            forwardPage="";
        }
        return mapping.findForward(forwardPage);
    }

    /**
     * Prepares domain data for the multi-domain-controller view and forwards to "multiDCView". The
     * request attribute layout differs by branch: report 53 nests the domain table under
     * "reportDomains" inside an "inputParams" map, while every other report sets "reportDomains"
     * directly. The page must read both shapes.
     */
    public ActionForward getMultiDCViewUI(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String forwardPage = "";
        try {
            HttpSession session = request.getSession();
            Long cvcDataId = Long.parseLong(request.getParameter("cvcDataId"));
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            // Raw Hashtable because the two branches store different value types: ReportDomain
            // objects in one and domain-controller lists in the other.
            Hashtable reportDomainDetails = new Hashtable<>();
            DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(cvcDataId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
            // Report 53 takes its domains from the delegated linked-domain list in the CVC data
            // instead of a single selected domain.
            if(reportId.intValue() == 53) {
                HashMap inputParams = new HashMap<>();
                JSONArray selectedDomains = CVCDataUtil.getO365DelegatedLinkedDomainsData(cvcDataDO);
                ArrayList selectedDomainsDnNames = new ArrayList<>();
                Hashtable<String, String> domainVsDefaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext();
                for(int i =0;i <selectedDomains.length();i++){
                    // Each linked domain name is mapped to its default naming context from the
                    // cache. A domain missing from the cache adds a null entry to the list rather
                    // than being skipped.
                    selectedDomainsDnNames.add(domainVsDefaultNamingContext.get(selectedDomains.getString(i)));
                }
                // The domain table is rebuilt from the naming contexts. This replaces the empty
                // Hashtable created above.
                reportDomainDetails = AdvancedReportsUtil.getReportDomains(selectedDomainsDnNames);
                // Only the first linked domain supplies the tenant properties. An empty
                // linked-domain array makes getString(0) throw and sends the method to the catch
                // with an empty forward.
                String selectedDomain = selectedDomains.getString(0);
                Properties waadDomainProps = DomainInfoCache.getInstance().getO356AccountProperties(selectedDomain);
                String tenantId = (String) waadDomainProps.get("WAAD_TENANT_ID");
                ReportDomain O365Domain = new ReportDomain();
                O365Domain.setDomainDetails(tenantId,loginId, 3);
                // The tenant entry is keyed by tenant id in the same table as the domain entries,
                // so the page sees it as one more domain.
                reportDomainDetails.put(tenantId, O365Domain);
                inputParams.put("reportDomains",reportDomainDetails);
                request.setAttribute("inputParams",inputParams);

            } else {
                // Other reports use the single domain chosen in the CVC data. That domain is
                // mapped to its configured domain-controller list for the current login.
                String cvcDomainName = CVCDataUtil.getCVCSelectedDomain(cvcDataDO);
                Properties domainDetails = HDTDomainHandler.getConfiguredValues(cvcDomainName, loginId);
                // The list is read from the configured properties under DOMAIN_CONTROLLER_LIST. If
                // that key is absent, the domain maps to null, because Hashtable rejects null
                // values and put throws into the catch.
                ArrayList list = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");
                reportDomainDetails.put(cvcDomainName, list);
                request.setAttribute("reportDomains", reportDomainDetails);
            }
            forwardPage = "multiDCView";
        } catch (Exception e) {
            e.printStackTrace();
            forwardPage = "";
        }
        return mapping.findForward(forwardPage);
    }

    /**
     * Always forwards to the "errorList" page. The try block has nothing that can throw, so the
     * empty-forward fallback is never reached.
     */
    public ActionForward getErrorList(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        String forwardPage = "";
        try
        {
            forwardPage ="errorList";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            forwardPage="";
        }
        return mapping.findForward(forwardPage);
    }

    /**
     * Saves the visible columns for a result view and answers with an XML status element.
     * "substring" is a comma-separated list of column ids, for example "3,7,12" becomes [3, 7,
     * 12]. A null substring or a non-numeric id throws, and the client gets "Error" instead of
     * "Success".
     */
    public ActionForward saveColumn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String substring = request.getParameter("substring");
            Integer uniqueId = Integer.parseInt(request.getParameter("uniqueId"));
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            String[] columnIdsArray = substring.split(",");
            Integer[] visibleColumns = new Integer[columnIdsArray.length];
            for(int i = 0; i < columnIdsArray.length; i++)
            {
                // Entries are not trimmed, so "3, 7" fails to parse on " 7" and the whole save
                // reports Error before anything is written.
                visibleColumns[i] = new Integer( columnIdsArray[i]);
            }

            // The view-level list is saved first, keyed by uniqueId and login. An exception in the
            // report-level update below still leaves this change in place while the client sees
            // Error.
            ColumnCustomizationHandler.updateColumnList(visibleColumns, uniqueId, loginId);

            // to update in reports also (only if single entry is clicked)
            ArrayList objectIdList = RVUtil.getObjectIdsList(uniqueId);
            // The report-level column list is also updated only when uniqueId resolves to exactly
            // one object id. That id is then passed along, so views covering several objects
            // change only their own column list.
            if (objectIdList.size() == 1){
                ColumnCustomizationHandler.updateReportsColumnList(visibleColumns, reportId, loginId,(Integer) objectIdList.get(0));
            }
            ClientUtil.setStatusXMLElement(response, "Success", "");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ClientUtil.setStatusXMLElement(response, "Error", "");
        }
        return null;
    }

    /**
     * Saves which columns are totalled for one report object and makes sure those columns are also
     * shown. The submitted "substring" uses the same comma-separated id format as saveColumn and
     * gets the same Error reply on bad input.
     */
    public ActionForward saveTotalColumn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String substring = request.getParameter("substring");
            // objectID is the object id itself, not the view's uniqueId. It is wrapped in a
            // one-element list only because the column lookup takes a list.
            Integer objectID = Integer.parseInt(request.getParameter("objectID"));//Not unique id
            ArrayList objectsList = new ArrayList();
            objectsList.add(objectID);
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            String[] columnIdsArray = substring.split(",");
            ArrayList<Integer> visibleColumns = new ArrayList(columnIdsArray.length);
            for(int i = 0; i < columnIdsArray.length; i++)
            {
                visibleColumns.add(new Integer( columnIdsArray[i]));
            }
            //Get previous selected for total column list
            ArrayList prevTotalList = RVColumnUtil.getAttributeIds(RVColumnUtil.getViewColumnList("ADSMTotalReports",loginId,reportId, objectsList, null) );
            ArrayList<Integer> newAttribs = new ArrayList();
            // newAttribs holds the submitted ids not totalled before. For example, previous [2, 5]
            // and submitted [2, 5, 9] give [9]. Duplicates in the submission are kept as many
            // times as they appear.
            for(int i = 0; i < visibleColumns.size(); i++)
            {
                if(!prevTotalList.contains(visibleColumns.get(i)))
                {
                    newAttribs.add(visibleColumns.get(i));
                }
            }
            RVColumnUtil.saveTotalColumns(loginId, reportId, objectID, visibleColumns, true); //Save total columns
            // Only the newly totalled columns are passed on, so columns already totalled earlier
            // are not checked against the view column list again.
            RVColumnUtil.checkViewColumns(loginId, reportId, objectID, newAttribs, true); // Save to view column selected record list if not already present (dynamic)
            ClientUtil.setStatusXMLElement(response, "Success", "");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ClientUtil.setStatusXMLElement(response, "Error", "");
        }
        return null;
    }

    /**
     * Exports a generated report to a file in the requested format and writes it to the response.
     * It gathers report metadata for the file header, builds RVReqParams from the request, then
     * picks one of several exporters depending on the view mode, view count, current-view flag,
     * format and report. Afterwards it records an audit entry when export auditing is on. Any
     * failure is only printed, so the client may receive a partial or empty body.
     */
    public ActionForward exportReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            HttpSession session = request.getSession();
            Long cvcDataId = Long.parseLong(request.getParameter("cvcDataId"));
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            String exportType = request.getParameter("exportType");
            String opFilter = request.getParameter("outputFilter");
            Locale locale = I18NUtil.getDefaultLocale(request);
            String exportView = request.getParameter("exportView");
            String searchText = request.getParameter("searchText");
            String searchCriteriaType = request.getParameter("searchCriteriaType");
            // A missing or empty searchText or searchCriteriaType becomes "{}", so both always
            // parse to a JSONObject, which is empty when nothing was sent.
            if(searchText == null || searchText.length() == 0) {
                searchText = "{}";
            }
            if(searchCriteriaType == null || searchCriteriaType.length() == 0) {
                searchCriteriaType = "{}";
            }
            JSONObject searchTextJSON = new JSONObject(searchText);
            JSONObject searchCriteriaJSON = new JSONObject(searchCriteriaType);
            String matchCriteria = request.getParameter("matchingCriteria");
            String customParams = request.getParameter("customParams");
            ArrayList<Hashtable<String,Object>> exportViewsList = new ArrayList<>();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            ArrayList<Hashtable<String,Object>> cvcOutputFilters = new ArrayList<>();
            // The stored CVC inputs are used as output filters only when no outputFilter parameter
            // was sent. When one is sent the list stays empty and falls back to the single
            // report-name entry below.
            if (opFilter == null) {
                cvcOutputFilters = CVCUtil.getCVCSelectedInputList(cvcDataId);
            }
            DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(cvcDataId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId,cvcDataDO);
            boolean exportCurrentView = false;
            if (request.getParameter("exportCurrentView") != null) {
                // Only a case-insensitive "true" turns on current-view export. Any other value, or
                // no value, leaves it off.
                exportCurrentView = request.getParameter("exportCurrentView").equalsIgnoreCase("true");
            }
            // viewId defaults to 0 when absent. It matters only for the PDF exporter and the
            // single-view export.
            Integer viewId = 0;
            if (request.getParameter("viewId") != null) {
                viewId = Integer.parseInt(request.getParameter("viewId"));
            }

            HashMap jrParameterMap = new HashMap<>();
            DataObject reportDO = ReportHandler.getReportDetails(reportId);
            Row row = reportDO.getFirstRow("ADSMReports");
            // REPORT_NAME and DESCRIPTION in the report row are resource-bundle keys, so the
            // export header shows the caller's language.
            jrParameterMap.put("REPORT_NAME", rb.getString((String)row.get("REPORT_NAME")));
            jrParameterMap.put("DESCRIPTION", rb.getString((String)row.get("DESCRIPTION")));
            jrParameterMap.put("DOMAIN_NAME",CVCDataUtil.getCVCSelectedDomain(cvcDataDO));//For domain Reports
            jrParameterMap.put("DOMAIN_NAME_TEXT",rb.getString("admp.common.attrib_disp_name.dn_domain_name"));
            jrParameterMap.put("DESCRIPTION_TEXT",rb.getString("admp.common.attrib_disp_name.desc"));
            jrParameterMap.put("CREATION_TIME_TEXT",rb.getString("admp.reports.common.reportresult.generated_date_time"));

            // With no output filters, one entry named after the localized report is added. This
            // gives the exporters at least one object name to title the output.
            if (cvcOutputFilters.isEmpty()) {
                Hashtable<String,Object> hash = new Hashtable();
                hash.put("objectName", rb.getString((String)row.get("REPORT_NAME")));
                cvcOutputFilters.add(hash);
            }
            Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
            Long time = (Long) r.get("CREATION_TIME");
            // The generation's creation time is formatted with the login's own date format. If the
            // generation does not belong to this login, the lookup's result decides whether this
            // throws.
            jrParameterMap.put("CREATION_TIME", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));

            RVReqParams reqParams = new RVReqParams();
            reqParams.setReportId(reportId);
            reqParams.setCvcDataId(cvcDataId);
            reqParams.setGenerationId(generationId);
            reqParams.setLoginId(loginId);
            reqParams.setRb(rb);
            reqParams.setLocale(locale);
            reqParams.setSearchStringJson(searchTextJSON);
            reqParams.setSearchCriteriaTypeJson(searchCriteriaJSON);
            reqParams.setMatchCriteria(matchCriteria);
            reqParams.setCustomParams(customParams);
            // Management details are attached only when a mgmtReportId is sent. The export title
            // comes from filling the localized title template with the management report's
            // localized name.
            if (request.getParameter("mgmtReportId") != null){
                JSONObject mgmtDetailsJsonObject = new JSONObject();
                Integer mgmtReportId = Integer.parseInt(request.getParameter("mgmtReportId"));
                DataObject mgmtActionDataObject = ReportHandler.getReportDetails(mgmtReportId);
                Row mgmtActionRow = mgmtActionDataObject.getFirstRow("ADSMReports");
                mgmtDetailsJsonObject.put("mgmtReportId",mgmtReportId);
                String exportHeading = MessageFormat.format(rb.getString("admp.reports.mgmt_result.common.export_title_band_text"),rb.getString((String)mgmtActionRow.get("REPORT_NAME")));
                mgmtDetailsJsonObject.put("generationId",generationId);
                mgmtDetailsJsonObject.put("exportHeading",exportHeading);
                System.out.println("setting mgmt details::"+mgmtDetailsJsonObject);
                reqParams.setMgmtDetailsJson(mgmtDetailsJsonObject);
            }
            // Files are staged in a per-login directory, server.home/temp/export/<loginId>. mkdirs
            // creates any missing parent directories, and the existence check avoids repeating
            // this when the directory is already present.
            String storageDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "export" + File.separator + loginId;
            File dir = new File(storageDir);
            if (!dir.exists()) {
            dir.mkdirs();
            }
            response.setHeader("Cache-Control", "public");
            boolean isIntersect = false;
            // The intersect view uses the three-argument overload to list its views, and it also
            // forces the multi-view export path below.
            if(exportView != null && exportView.equals("intersect")){
                isIntersect = true;
                exportViewsList = RVHandler.getViewsListForExport(rvcDataObject, rb, true);
            } else {
                exportViewsList = RVHandler.getViewsListForExport(rvcDataObject, rb);
            }

            Map exportResult = new HashMap();
            exportResult.put("exportCount", 0);
            // The name is fixed as "ADMPReports." plus the export type and is used only in the
            // audit record. The files themselves are named by the exporters.
            String exportFileName = "ADMPReports."+exportType;
            // The multi-view path applies when exporting an intersect view, when more than one
            // view exists, when only the current view is wanted, or for report 47. Everything else
            // takes the single-configuration path in the else branch.
            if (isIntersect || exportViewsList.size() > 1 || exportCurrentView || reportId == 47) {
                if(reportId == 47) {
                    // Report 47 gets delegation details from the session auth object with app id 3
                    // before any exporter runs, so every format in this path sees them.
                    ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                   ReportExportUtil.setIamAppsDelegationDetails(reqParams, authObj, customParams, 3);
                }
                // PDF output always goes through ReportPdfExporter in this path, whatever the view
                // mode. Its row count is stored in exportResult for the audit.
                if (exportType.equalsIgnoreCase("pdf")) {
                    ReportPdfExporter pdfExporter = new ReportPdfExporter();
                    pdfExporter.init(jrParameterMap, rvcDataObject, reqParams, rb);
                    pdfExporter.setRvId(viewId);
                    pdfExporter.setExportCurrentViewOnly(exportCurrentView);
                    pdfExporter.setLocale(locale);
                    String password = PasswordUtil.getExportFilePassword(loginId);
                    // The export password is applied only when one is configured and non-empty, so
                    // PDFs are otherwise left unprotected.
                    if (password != null && !password.equals("")) {
                        pdfExporter.setPassword(password);
                    }
                    if(exportView != null && exportView.equals("intersect")){
                        pdfExporter.exportIntersectReport(response, storageDir, exportViewsList, loginId);
                    } else {
                        pdfExporter.exportReport(response, storageDir);
                    }
                    exportResult.put("exportCount", pdfExporter.getExportRowCount());
                }
                else if(!exportCurrentView) {
                    if(exportView != null && exportView.equals("intersect")){
                        ReportExportUtil.exportAllConfig(exportViewsList, reqParams, cvcOutputFilters, response, storageDir, exportType, rvcDataObject, rb, false, true, exportResult);
                    } else {
                        ReportExportUtil.exportAllConfig(exportViewsList, reqParams, cvcOutputFilters, response, storageDir, exportType, rvcDataObject, rb, false, false, exportResult);
                    }
                } else {
                    // Current-view export in non-PDF formats writes only the view chosen by
                    // viewId.
                    ReportExportUtil.exportSingleConfig(viewId, reqParams, cvcOutputFilters, exportType, response, rvcDataObject, storageDir, rb, false,locale, exportResult);
                    logger.log(Level.INFO,"Going to export the single view of pdf content without bookmarks");
                }
            } else {
                // In the single-configuration path, apps 2 and 3 both get delegation details. Only
                // app 3 also passes reportId to exportConfig.
                Integer iamAppId = RVColumnUtil.getIamAppIdForReportId(reportId);
                if(iamAppId != null && (iamAppId == 3 || iamAppId == 2)) {
                    ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                    ReportExportUtil.setIamAppsDelegationDetails(reqParams, authObj, customParams, iamAppId);
                }
                if(iamAppId != null && iamAppId == 3) {
                    ReportExportUtil.exportConfig(exportViewsList, reqParams, request, response, exportType, rvcDataObject, storageDir,
                            rb, false,reportId, exportResult);
                } else {
                    ReportExportUtil.exportConfig(exportViewsList, reqParams, request, response, exportType, rvcDataObject, storageDir,
                            rb, false, exportResult);
                }
            }
            // The audit uses the count the exporter stored in exportResult. It stays at the
            // initial 0 if the chosen exporter did not update it.
            if(PrivacyHandler.getInstance().isExportAuditEnabled()) {
                DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports", (String)row.get("REPORT_NAME"), reportId, "-", Boolean.FALSE, exportFileName, exportType.toLowerCase(), "-", ((Long)exportResult.get("exportCount")).intValue());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Lists the inputs selected in the CVC data as output filters, in two modes. With a fromIndex
     * parameter it writes one page as XML and returns null. Without it, it sets request attributes
     * and forwards to the "outputFilters" page. Any exception returns null with nothing written.
     */
    public ActionForward getOutputFiltersList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String forwardPage = "outputFilters";
        try
        {
            Long cvcDataId = Long.parseLong(request.getParameter("cvcDataId"));
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            String rvcIdStr = request.getParameter("rvcId");
            // A missing rvcId becomes 0, which chooses the normal input list unless 0 equals the
            // folder-preview view id.
            Integer rvcId = (rvcIdStr != null ? Integer.parseInt(rvcIdStr) : 0);
            Integer fromIndex = -1;
            if (request.getParameter("fromIndex") != null) {
                fromIndex = Integer.parseInt(request.getParameter("fromIndex"));
            }
            String searchText = null;
            if(request.getParameter("searchText") != null) {
                searchText = request.getParameter("searchText");
                // The search text is wrapped in asterisks for a contains-style match, for example
                // "sales" becomes "*sales*". An absent parameter leaves searchText null, and no
                // filtering is applied.
                searchText = "*"+ searchText + "*";
            }
            Integer totalFiltersCount = 0;
            Boolean isMultipleSelection = true;
            ArrayList outputFiltersList = null;
            // The folder-permission preview lists selected folders instead of inputs and allows
            // only single selection. Only in this branch is isMultipleSelection set as a request
            // attribute; the XML reply always carries the flag.
            if(rvcId.equals(RVCConstants.FSM_PERMISSION_PREVIEW_RVC_ID)) {
                isMultipleSelection = false;
                totalFiltersCount = CVCDataUtil.getCVCSelectedFoldersCount(cvcDataId,searchText);
                outputFiltersList = CVCDataUtil.getCVCSelectedFoldersList(cvcDataId, fromIndex,searchText);
                request.setAttribute("isMultipleSelection", isMultipleSelection);
            } else {
                totalFiltersCount = CVCDataUtil.getCVCSelectedInputsCount(cvcDataId,searchText);
                outputFiltersList = CVCDataUtil.getCVCSelectedInputList(cvcDataId, fromIndex, searchText);
            }
            // A paging request is any fromIndex other than -1. A client that sends -1 explicitly
            // gets the full page forward, the same as sending none.
            if (fromIndex !=  -1) {
                // we just need to set it in xml response.
                logger.log(Level.FINE,"Going to set the outputFiltersList result in response xml ");
                ByteArrayOutputStream outNode = ClientUtil.seteXMLElement(outputFiltersList,totalFiltersCount,isMultipleSelection);
                response.setContentType("text/xml; charset=UTF-8");
                PrintWriter writer = response.getWriter();
                writer.print(outNode);
                return null;
            }
            request.setAttribute("cvcDataId", cvcDataId);
            request.setAttribute("reportId", reportId);
            request.setAttribute("filtersCount", totalFiltersCount);
            request.setAttribute("filtersList", outputFiltersList);
            request.setAttribute("scriptConfigId",ReportsUtil.RESULTVIEW_FROM_RVCFLOW_OUTPUTFILTER_SCRIPTCONFIG_ID);
            logger.log(Level.FINE,"Going forward getOutputFiltersList  jsp "+forwardPage);
            return mapping.findForward(forwardPage);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the final status of a report run as JSON. It includes whether result rows exist for
     * the generation, the formatted generation time, an error message, and, when a StatusUpdater
     * is still registered, a per-object map of errors. The updater is then removed from
     * ReportController, so the details can be collected only once per generation.
     */
    public ActionForward getReportRunStatus(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        boolean isResultAvailable = false;
        JSONObject jsonObject = null;
        AdventNetResourceBundle rb =ResourceBundleMgr.getInstance().getBundle(request);
        HttpSession session = request.getSession();
        Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // The "no matching data" text is the default message. It is what the client sees when the
        // result is available or no more specific error is found.
        String statusErrorMessage = rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input");
        try
        {
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            isResultAvailable = AdvancedReportsUtil.isResultAvailableForGenerationId(generationId, reportId);
            jsonObject = new JSONObject();
            // isResultAvailable starts as true in the reply and is overwritten with false below
            // only when no result rows exist.
            jsonObject.put("isResultAvailable",true);
            Row row = AdvancedReportsUtil.getGenerationProps(generationId);
            Long time = (Long) row.get("CREATION_TIME");
            SimpleDateFormat format = DateTimeUtil.getDateFormat(loginId);
            String genTime = format.format(new Date(time));
            jsonObject.put("generatedTime",genTime);
            StatusUpdater dynamicUpdator = ReportController.getInstance().getStatus(generationId);
            if(!isResultAvailable) {
                jsonObject.put("isResultAvailable",false);
                if (dynamicUpdator != null) {
                    // First pass, used only when there is no result: the native error entries of
                    // every failed object are pooled into one list. getSevereErrorMessage then
                    // builds the single status message from the pool.
                    Hashtable errors = dynamicUpdator.getTaskErrors(rb);
                    ArrayList errorsList = new ArrayList();
                    if (errors != null) {
                        ArrayList nativeErrorMsgList;
                        String objectName;
                        LocalizedException ex;
                        Enumeration e = errors.keys();
                        while(e.hasMoreElements()) {
                            objectName = (String)e.nextElement();
                            ex = (LocalizedException)errors.get(objectName);
                            nativeErrorMsgList = ex.getErrorMsgList();
                            if(nativeErrorMsgList != null && !nativeErrorMsgList.isEmpty()) {
                                for (int count = 0; count < nativeErrorMsgList.size(); count++) {
                                    errorsList.add((Hashtable) nativeErrorMsgList.get(count));
                                }
                            }
                        }
                        statusErrorMessage = getSevereErrorMessage(errorsList, rb);
                    }
                    // Per-input errors, when present, replace the native summary with
                    // "input:message." pairs. For example, two entries give "A:msg1.B:msg2.",
                    // where each message is a localized bundle key.
                    ArrayList<Hashtable> errorList = dynamicUpdator.getErrorList();
                    if(errorList != null && errorList.size() > 0) {
                        StringBuilder errMsg = new StringBuilder();
                        for(Hashtable errs : errorList) {
                            errMsg.append((String)errs.get("INPUT_NAME"));
                            errMsg.append(":");
                            errMsg.append(rb.getString((String)errs.get("ERROR_MESSAGE")));
                            errMsg.append(".");
                        }
                        statusErrorMessage = errMsg.toString();
                    }
                    // An empty message here means neither source produced text. A fallback is then
                    // chosen, because getSevereErrorMessage returns "" when no severe coded error
                    // exists.
                    if(statusErrorMessage.equals("")){
                        logger.log(Level.FINE,"Statsupdator native error message was emtpy... so set default error message ");
                        // Report 54 builds its default message from the empty inputs of its CVC
                        // data, found by report, login and the session id. Other reports ask the
                        // updater for its default message.
                        if(reportId.intValue() == 54){
                            Long cvcDataModelId =	AdvancedReportsUtil.getCVCDataId(reportId, loginId,session.getId());
						DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(cvcDataModelId,CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
						ArrayList msgInputList = ReportsUtil.getEmptyMsgInputList(cvcDataDO, rb, reportId);
						statusErrorMessage = ReportsUtil.getDefaultErrorMessage(reportId, rb, msgInputList);
					}else{
						statusErrorMessage = dynamicUpdator.getDefaultStatusMessage(rb);
					}
                }
                logger.log(Level.INFO,"Server error occurred while report running for the reportId"+reportId+ " is : "+statusErrorMessage);
            }
        }
            // Second pass for the errorsList field: each failed object gets its own message from
            // its own native errors. Per-input errors are then added, and one with the same name
            // replaces the native message for that object.
            if(dynamicUpdator != null){
                Hashtable<String, String> errorsDetails = new Hashtable<String, String>();
                Hashtable objectVsException = dynamicUpdator.getTaskErrors(rb);
                if (objectVsException != null) {
                    Enumeration objectNames = objectVsException.keys();
                    String objectName = null;
                    LocalizedException exception = null;
                    String errorMessage = null;
                    ArrayList errorsList = null;
                    while (objectNames.hasMoreElements())
                    {
                        objectName = (String) objectNames.nextElement();
                        exception = (LocalizedException) objectVsException.get(objectName);
                        errorsList = new ArrayList();
                        ArrayList nativeErrorMsgList = exception.getErrorMsgList();
                        if((nativeErrorMsgList != null) && (!nativeErrorMsgList.isEmpty()))
                        {
                            for (int count = 0; count < nativeErrorMsgList.size(); count++)
                            {
                                errorsList.add((Hashtable)nativeErrorMsgList.get(count));
                            }
                        }
                        errorMessage = getSevereErrorMessage(errorsList , rb);
                        errorsDetails.put(objectName,errorMessage);
                    }
                }
                //get Error Details
                ArrayList<Hashtable> errorList = dynamicUpdator.getErrorList();
                if ( errorList != null && errorList.size() > 0) {
                    for(Hashtable errors : errorList) {
                        String objectName = (String)errors.get("INPUT_NAME");
                        String errorMessage = rb.getString((String)errors.get("ERROR_MESSAGE"));
                        errorsDetails.put(objectName, errorMessage);
                    }
                }
                if(errorsDetails.size() > 0){
                    // errorsList is sent as a JSON string inside the reply, not a nested object,
                    // so the client has to parse it a second time.
                    JSONObject errorJsonObj = new JSONObject(errorsDetails);
                    logger.log(Level.INFO,"Native ErrorsList for the generationId "+generationId+" is :: "+errorsDetails);
                    jsonObject.put("errorsList",errorJsonObj.toString());
                }
                // Removing the listener here ends tracking of the generation. Later progress polls
                // then find no updater and report the run as completed.
                ReportController.getInstance().removeReportListener(generationId);
            }
            jsonObject.put("errorMessage",statusErrorMessage);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());
        }
        catch(Exception e)
            {
                e.printStackTrace();
            }
        return null;
    }

    /**
     * Copies the rows a user selected in a finished report into a new generation of a management
     * report and returns that generation id as JSON. Here "oldReportId" and "oldGenerationId"
     * identify the source result, while "reportId" is the management report.
     */
    public ActionForward moveFromReportMoreActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean isResultAvailable = false;
        JSONObject jsonObject = null;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        DataObject reportDO = null;
        try{
            HttpSession session = request.getSession();
            Integer reportId = Integer.parseInt(request.getParameter("oldReportId"));
            Long generationId = Long.parseLong(request.getParameter("oldGenerationId"));
            reportDO = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDO.getFirstRow("ADSMReports");
            String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
            String baseTableName= (String) reportRow.get("BASE_TABLE_NAME");
            JSONObject selectedSids = new JSONObject(request.getParameter("selectedSids"));

            Integer mgmtReportID = Integer.parseInt(request.getParameter("reportId"));
            // reportDO is reused for the management report. The source report's table names must
            // already be saved in locals before this line.
            reportDO = ReportHandler.getReportDetails(mgmtReportID);
            Row mgmtReoprtRow = reportDO.getFirstRow("ADSMReports");

            String mgmtResultTable = (String) mgmtReoprtRow.get("RESULT_TABLE_NAME");
            // Availability is checked against the source report's result table for the old
            // generation.
            isResultAvailable = AdvancedReportsUtil.isResultAvailableForGenerationId(resultTableName,generationId,reportId);
            jsonObject = new JSONObject();
            jsonObject.put("isResultAvailable", true);
            if(isResultAvailable) {
                // The base table passed when resolving selections comes from the source report.
                // copyUserResult uses the management report's base table instead.
                ArrayList selectedSidList = ReportResultInputUtil.getSelectedSids(selectedSids, resultTableName, generationId, baseTableName, null);
                Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                String description = "Reports to mgmt action by Moreaction from report :"+reportId+" to mgmtAction : ";
                //Saving the selected Details
                generationId = ReportClientUtil.copyUserResult(selectedSidList,mgmtReportID,mgmtResultTable,loginId ,description);
            }
            jsonObject.put("generationId",generationId);
            jsonObject.put("errorMessage", "Success");
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same copy as moveFromReportMoreActions, but for the on-the-fly management flow. The
     * management report comes from "mgmtReportId", and no availability check is made, so
     * selections are always resolved and copied.
     */
    public ActionForward copyUserResult(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonObject = null;
        try {
            HttpSession session = request.getSession();
            Integer reportId = Integer.parseInt(request.getParameter("oldReportId"));
            Long generationId = Long.parseLong(request.getParameter("oldGenerationId"));
            DataObject reportDO = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDO.getFirstRow("ADSMReports");
            String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
            JSONObject selectedSids = new JSONObject(request.getParameter("selectedSids"));
            AdmpInput admpInput = null;
            if(request.getParameter("actionInput") != null) {
                admpInput = new AdmpInput(new JSONObject(request.getParameter("actionInput")));
            }
            Integer mgmtReportId = Integer.parseInt(request.getParameter("mgmtReportId"));
            DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
            Row r = obj.getFirstRow("ADSMReports");
            String mgmtResultTableName = (String)r.get("RESULT_TABLE_NAME");
            // Both the result and base table names come from the management report row. The
            // selected SIDs are still read from the source report's result table.
            String baseTableName = (String)r.get("BASE_TABLE_NAME");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ArrayList selectedSidList = ReportResultInputUtil.getSelectedSids(selectedSids, resultTableName, generationId, baseTableName, null);
            String description = "Reports to On the fly management from report : "+reportId+" to mgmtAction : "+mgmtReportId;
            Long mgmtGenerationId = ReportClientUtil.copyUserResult(selectedSidList, mgmtReportId, mgmtResultTableName,loginId, description);
            jsonObject = new JSONObject();
            jsonObject.put("generationId", mgmtGenerationId);
            jsonObject.put("errorMessage", "Success");
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one status string from native error entries. Only entries whose ERROR_SEVERITY is
     * "SEVERE" count, repeated native messages count once, and an entry adds text only when its
     * ERROR_CODE is present and not "0". Each one appends "<localized ERROR_MESSAGE> - <localized
     * native message> - <error code label> : <code>", with no separator between entries. Returns
     * "" for a null or empty list. Every entry needs ERROR_SEVERITY set.
     */
    private String getSevereErrorMessage(ArrayList<Hashtable> errorMessageList,AdventNetResourceBundle rb)
    {
        String errorSeverity = null;
        String message = null;
        StringBuilder statusMessage = new StringBuilder("");
        ArrayList<String> messageList = new ArrayList<String>();
        int counter = 0;
        if(errorMessageList != null && !errorMessageList.isEmpty())
        {
            for(Hashtable hashtable : errorMessageList)
            {
                message = (String)hashtable.get("NATIVE_ERROR_MESSAGE");
                errorSeverity = (String)hashtable.get("ERROR_SEVERITY");
                // The native message is marked as seen even when its code is "0". A later severe
                // entry with the same message but a real code is then skipped.
                if(!messageList.contains(message) && errorSeverity.equals("SEVERE") )
                {
                    messageList.add(message);
                    if (hashtable.get("ERROR_CODE") != null && !hashtable.get("ERROR_CODE").equals("0")) {
                        String errorCode = (String)hashtable.get("ERROR_CODE");
                        statusMessage.append(rb.getString((String)hashtable.get("ERROR_MESSAGE")));
                        // The native message is itself looked up as a bundle key, so it must be a
                        // key known to the bundle.
                        if(message != null && message.length() != 0)
                        {
                            statusMessage.append(" - ");
                            statusMessage.append(rb.getString(message));
                        }
                        if(hashtable.get("ERROR_CODE") != null && hashtable.get("ERROR_CODE").toString().length() != 0)
                        {
                            statusMessage.append(" - ");
                            statusMessage.append(rb.getString("admp.common.native.error_text.error_code"));
                            statusMessage.append(" : ");
                            statusMessage.append((String)hashtable.get("ERROR_CODE"));
                        }
                    }
                }
            }
        }
        return statusMessage.toString();
    }

    /**
     * Struts handler that saves a description for the generation held by the listener of the
     * session's ReportBean. It needs a ReportBean in the session; without one the lookup fails
     * into the catch and nothing is saved.
     */
    public ActionForward updateDescription(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ReportBean bean = (ReportBean) session.getAttribute("ReportBean");
            AbstractListener listener = bean.getListener();
            Long generationId = listener.getGenerationId();
            String description = request.getParameter("description");
            ReportHandler.updateGeneratedReportDetails(generationId, description,loginId);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Direct-call variant that takes the report and generation from request parameters. The
     * description is saved only when a generationId is sent; otherwise the call only fetches the
     * report listener.
     */
    public void updateDescription(HttpServletRequest request, HttpServletResponse response){
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            // Fetches the listener for reportId with this request and discards the returned value,
            // so only the call's effect on the request or session matters.
            ReportClientUtil.getReportListener(reportId, request);
            String generationIdStr = request.getParameter("generationId");
            if(generationIdStr != null) {
                Long generationId = Long.parseLong(generationIdStr);
                String description = request.getParameter("description");
                ReportHandler.updateGeneratedReportDetails(generationId, description,loginId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves per-login export settings for a report. Each flag is true only for a case-insensitive
     * "true". A missing rowLimit becomes 0, an empty or missing fileName becomes "ADMPReport", and
     * a missing export view type is stored as null. A non-numeric reportId or rowLimit throws and
     * nothing is saved.
     */
    public void updateExportSettings(HttpServletRequest request, HttpServletResponse response) {
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            int reportId = Integer.parseInt(request.getParameter("reportId"));
            String description = request.getParameter("description");
            String fileName = request.getParameter("fileName");
            boolean logo = (request.getParameter("logo") != null && request.getParameter("logo").equalsIgnoreCase("true"));
            boolean serialNo = (request.getParameter("serialNumber") != null && request.getParameter("serialNumber").equalsIgnoreCase("true"));
            boolean showHyphen = (request.getParameter("showHyphen") != null && request.getParameter("showHyphen").equalsIgnoreCase("true"));
            Long rowLimit = (request.getParameter("rowLimit") != null) ? Long.parseLong(request.getParameter("rowLimit")) : 0L;
            //Default fileName
            fileName = (fileName != null && !fileName.isEmpty()) ? fileName : "ADMPReport";
            String selectedExportViewType = null;
            if(request.getParameter("exportViewType") != null){
                selectedExportViewType = request.getParameter("exportViewType");
            }
            ReportHandler.updateExportSettings(reportId, loginId, description, fileName, logo, serialNo, showHyphen, rowLimit, selectedExportViewType);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns export settings as JSON. The stored description is treated as a bundle key and
     * localized, and the three flags and row limit must be stored as Boolean and Long, or the
     * casts throw into the catch and nothing is written. selectedExportViewType is included only
     * when a view type was saved.
     */
    public void getExportSettings(HttpServletRequest request, HttpServletResponse response) {
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            int reportId = Integer.parseInt(request.getParameter("reportId"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String generationIdStr = request.getParameter("generationId");
            Long generationId = null;
            if(generationIdStr != null) {
                generationId = Long.parseLong(generationIdStr);
            }
            // Boolean.valueOf treats a missing isCustomReport as false.
            Boolean isCustomReport = Boolean.valueOf(request.getParameter("isCustomReport"));
            HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reportId, generationId, isCustomReport);
            JSONObject responseObj = new JSONObject();
            responseObj.put("fileName", exportSettings.get("fileName"));
            responseObj.put("description", rb.getString(exportSettings.get("description").toString()));
            responseObj.put("showLogo", ((Boolean) exportSettings.get("showLogo")).booleanValue());
            responseObj.put("showSerialNumber", ((Boolean) exportSettings.get("showSerialNumber")).booleanValue());
            responseObj.put("showHyphen", ((Boolean) exportSettings.get("showHyphen")).booleanValue());
            responseObj.put("exportRowLimit", (Long) exportSettings.get("rowLimit"));
            if(exportSettings.containsKey("EXPORT_DATA_VIEW")) {
                responseObj.put("selectedExportViewType", exportSettings.get("EXPORT_DATA_VIEW"));
            }
            response.setContentType("application/json");
            response.getWriter().print(responseObj);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
