/*
 * Serves the web layer of the workflow module with static helpers that turn report selections or
 * JSON parameters into workflow requests and start rule execution for each new request. Request
 * creation passes license, technician-availability, authorization, container and template checks
 * first. Other helpers export request lists and per-task results through JasperReports or an
 * export factory, build the object search queries used by pickers, and assemble view-request flags
 * and a stage timeline as JSON. The methods share only the WFLogger logger and three column-id
 * constants; other state travels through the servlet request, the ADMP_SESSION_LOGIN_ID session
 * attribute, beans and JSON objects. Many methods catch every exception, print it and fall back to
 * false, null, an empty result or a plain return.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.TaskInputsUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestListViewController;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflow;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.automation.orchestration.OrchestrationTemplateHandler;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultInputUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ZipUtility;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ListUserDataProvider;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends WorkFlowUtil so that the workflow status constants, WF_CREATEREQUEST_REPORTID,
 * getDistinctWFElement and similar helpers resolve here without qualification.
 */
public class WorkFlowClientUtil extends WorkFlowUtil {
    /**
     * A single logger shared by every method; creation outcomes and export problems are logged at
     * INFO.
     */
    private static java.util.logging.Logger out = Logger.getLogger("WFLogger");
    /**
     * Each of the three column ids is used in two places by the task-summary export: as the key of
     * a cell in each summary Properties row, and as the ATTRIB_ID of the matching column
     * definition. The two uses are set side by side in export(request, response, ...), so a change
     * to one value must keep both in step.
     */
    public static Integer REQUEST_TYPE_COLUMN = 1;
    public static Integer INPUT_DETAILS_COLUMN = 2;
    public static Integer OBJECT_DETAILS_COLUMN = 3;

    /**
     * Creates a manual-mode request from a report-result page. It resolves the selected objects
     * from the bean's listener or from the old report parameters, keeps only objects in domains
     * where the user may raise this action, and creates the request. It then starts a rule
     * executor and reports Success, Partial or Failure in the "message" request attribute. It
     * returns true only when a request id came back.
     */
    public static boolean createRequest(HttpServletRequest request, ReportBean bean) {
        HttpSession session = request.getSession();
        Long requestId = null;
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // The license failure sets only a message. The technician branch below also sets
            // requestId to 0, so callers may find no requestId attribute after a license failure.
            if (!LicenseMgr.getInstance().isModuleLicensed("Workflow")) {
                request.setAttribute("message", rb.getString("admp.workflow.common.license_error"));
                return false;
            } else if (!CommonUtil.isAdmpTechAvailable()) {
                request.setAttribute("requestId", 0L);
                request.setAttribute("message", MessageFormat.format(rb.getString("admp.ad_deleg.license_restriction_module_message"), rb.getString(LicenseUtil.HIGHER_VERSION), rb.getString("admp.workflow.createrequest.title_create_request")));
                return false;
            }
            
            
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ArrayList selectedSIDsList = new ArrayList();
            AbstractListener listener = bean.getListener();
            String resultTableName = "";
            String baseTableName = "";
            Long generationID = 0L;
            // A live listener supplies the result table and generation. Without one, the method
            // reads oldReportId and oldGenerationId from the request. A missing or non-numeric
            // value throws, which the outer catch turns into the Failure message.
            if (listener != null) 
            {
                resultTableName = listener.getResultTableName();
                generationID = listener.getGenerationId();
            }
            else
            {
                Integer reportID = Integer.parseInt(request.getParameter("oldReportId"));
                Row r = ReportHandler.getReportDetailsRow(reportID);
                resultTableName = (String) r.get("RESULT_TABLE_NAME");
                baseTableName = (String) r.get("BASE_TABLE_NAME");
                generationID = Long.parseLong(request.getParameter("oldGenerationId"));
            }
            JSONObject selectedSids = null;
            // selectedSids stays null when the parameter is absent, and null is passed on to
            // getSelectedSids as is.
            if(request.getParameter("selectedSids") != null)
            {
        		selectedSids = new JSONObject(request.getParameter("selectedSids"));
            }
            selectedSIDsList = ReportResultInputUtil.getSelectedSids(selectedSids, resultTableName, generationID, baseTableName, null);
            
            String subject = request.getParameter("Subject");
            String desc = request.getParameter("Description");
            String inputValue = null;
            if (request.getParameter("inputValue") != null) {
                inputValue = request.getParameter("inputValue");
            }
            String requestAction = request.getParameter("requestAction");
            // The action list comes from TaskInputsUtil, not from the getActionsWithInputs defined
            // further down in this class.
            ArrayList<HashMap> multipleActions = TaskInputsUtil.getActionsWithInputs(inputValue, requestAction);
            request.getParameter("priority");
            Integer category = new Integer(0);
            Integer subcategory = new Integer(0);
            // A bean report id that is null or -1 falls back to the oldReportId parameter. For
            // example, a bean value of -1 with oldReportId=12 uses 12.
            Integer reportId = (Integer) bean.get("reportId"); 
            if(reportId == null || (reportId != null && reportId == -1))
            {
                reportId = Integer.parseInt(request.getParameter("oldReportId"));
            }
            if(request.getParameter("subCategoryId") != null)
            {
	   subcategory = Integer.parseInt(request.getParameter("subCategoryId")); 
            }
            out.log(Level.INFO," Report Id from the bean :"+reportId);
            if (reportId != null) {
                DataObject dataObj;
                // The subcategory is read from the report-to-category table only when no
                // subCategoryId parameter was sent, or when it was 0. The category is then always
                // taken from that subcategory's row.
                if(subcategory == 0)
                {
                   dataObj = DataAccess.get(WFRuleConstants.ADSMWorkFlowCategoryReports,new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowCategoryReports, "REPORT_ID"), reportId, 0));
                   subcategory = (Integer) dataObj.getFirstValue(WFRuleConstants.ADSMWorkFlowCategoryReports,"SUB_CATEGORY");
                }
                
                dataObj = DataAccess.get(WFRuleConstants.ADSMRequestSubCategory,new Criteria(new Column(WFRuleConstants.ADSMRequestSubCategory, "SUB_CATEGORY"), subcategory, 0));
                category = (Integer) dataObj.getFirstValue(WFRuleConstants.ADSMRequestSubCategory,"CATEGORY");
            }
              
            String tableName=WorkFlowUtil.getDetailsTableName(subcategory);//tableName by subcategory
            ArrayList wfAuthorizedDomainList = WorkFlowUserHandler.getAuthorizedDomainListForCatagory(loginId, subcategory);//domains authorized for the subcategory
             
            ArrayList domainList=new ArrayList();
            // Builds the list of domains that are both authorized for the subcategory and allow
            // this request action. requestAction is boxed to a Long, so the authorized list must
            // hold Long values for contains to match.
            for(int i=0;i<wfAuthorizedDomainList.size();i++)
            {
                Properties prop=(Properties)wfAuthorizedDomainList.get(i);
                String domainName=prop.getProperty("DOMAIN_NAME");
                ArrayList authorizedRequestTypesList = WorkFlowUserHandler.getAllAuthorizedRequestTypesList(loginId,domainName);
      		if(authorizedRequestTypesList.contains(new Long(requestAction)))
                {
                  domainList.add(domainName) ;  
                }
            }
            
             // The selected ids are filtered to those the user may act on in the collected domains
             // and the subcategory's details table.
             ArrayList authorizedGUIDsList = WorkFlow.getAuthorizedGUIDsList(loginId, selectedSIDsList, tableName, domainList.toArray());// getting Authorised guid based on table name and request list
             
              Boolean isPartialRequest = false;
              // The request counts as partial when filtering removed any object. For example, 10
              // selected and 8 authorized gives "Partial" after a successful create.
              if(authorizedGUIDsList.size() != selectedSIDsList.size())
              {
                  isPartialRequest = true;
              }
            
            String domainName=request.getParameter("domainName"); //client context
             WorkFlowRequest wfRequest = new WorkFlowRequest();
             wfRequest.setRequestInputActions(multipleActions);
             wfRequest.setSelectedGuidList(authorizedGUIDsList);
             wfRequest.setRequestMode(AutomationConstants.REQUEST_MANUAL_MODE);
             wfRequest.setDomainName(domainName);
             // The request is created only for the authorized GUIDs, with the client-supplied
             // domainName as context.
             requestId = wfRequest.createRequest(loginId,null,subject,desc,category,subcategory);
            
             out.log(Level.INFO,"Manual Request Created - Input details " + multipleActions + " RequestId " + requestId);
             // The bean's selection and paging are reset (25 rows, from index 1, page 1,
             // ascending) before the outcome is known, so the report page restarts clean whether
             // creation succeeds or fails.
             bean.set("selectedSIDs", new ArrayList());
             bean.set("modifyResultColumn", "");
             bean.set("RANGE", new Integer(25));
             bean.set("FROM_INDEX", new Long(1));
             bean.set("PAGE_NUMBER", "1");
             bean.set("ascending", "true");
            
            if (requestId != null) 
            {
            	// The rule executor is built with status 1 and the new request id, and it is
            	// started only when creation returned an id.
            	WFRuleExecutor executeRule = new WFRuleExecutor(1, requestId, rb, loginId);
            	executeRule.start();
                out.log(Level.INFO,"Request Creation Success : RequestId: " + requestId);
                if(isPartialRequest)
                {
                   request.setAttribute("message","Partial") ;  
                }
                else
                {
                   request.setAttribute("message","Success") ;  
                }
                request.setAttribute("requestId", requestId);
                return true;
            } else {
                out.log(Level.INFO,"Request Creation Failure occurred");
                request.setAttribute("message","Failure") ;
                request.setAttribute("requestId", requestId);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            out.log(Level.INFO,"Request Creation Failure occurred");
            // Any exception, including number parsing and missing database rows, ends here with
            // Failure and whatever requestId was set, which is null unless createRequest had
            // returned.
            request.setAttribute("message","Failure") ;
            request.setAttribute("requestId", requestId);
            return false;
        }
        
    }

    /**
     * Renders one task's result rows into a JasperReports file under storageDir, as PDF, HTML or
     * XLSX, and zips the directory when the user has an export password. Any failure is printed
     * and the method returns without output.
     */
    public static void export(Long taskDetailsId, String taskName, String storageDir, String reportFileName, String reportType, ArrayList attributeList, ArrayList resultList, Map inputParams, Long loginId, Hashtable multipleValuesSids, AdventNetResourceBundle rb)
    {
        try 
        {
        System.out.println(" ExportRequestResult started");
        Locale locale = I18NUtil.getDefaultLocale(loginId);
        // The data source wraps the result rows and the multi-value map, so columns holding
        // several values per object can be expanded by reportType.
        ReportJRDataSource dataSource = new ReportJRDataSource(resultList, multipleValuesSids, reportType);
        JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
        jasperDesign.setName((String)inputParams.get("subject"));
        // reportFileName is replaced by a fixed name once the template path has been loaded. Later
        // it appears only in the HTML log line.
        reportFileName = "ADMPWorkflowExecutedResult";
        // A type containing "xls" (this includes "xlsx") or "csv" has its title, page header and
        // page footer emptied and set to zero height, and pagination ignored, so the sheet holds
        // only the column header and detail rows.
        if(reportType.toLowerCase().indexOf("xls")!=-1 || (reportType.toLowerCase().indexOf("csv")!=-1))
        {
            JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
            JRElement[] elements = titleBand.getElements();
            for(int i=0;i<elements.length;i++)
                titleBand.removeElement((JRDesignElement)elements[i]);
            titleBand.setHeight(0);
            JRDesignBand pageHeaderBand = (JRDesignBand)jasperDesign.getPageHeader();
            JRElement[] elements1 = pageHeaderBand.getElements();
            for(int i=0;i<elements1.length;i++)
                pageHeaderBand.removeElement((JRDesignElement)elements1[i]);
            pageHeaderBand.setHeight(0);
            JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
            JRElement[] elements2 = pageFooterBand.getElements();
            for(int i=0;i<elements2.length;i++)
                pageFooterBand.removeElement((JRDesignElement)elements2[i]);
            pageFooterBand.setHeight(0);
            inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
        }
        else if(reportType.toLowerCase().indexOf("html")!=-1 || (reportType.toLowerCase().indexOf("pdf")!=-1)){
        	inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
        }
        JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
        JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
        // Column widths are computed from the data before fillBand creates the header and detail
        // elements. compileReport must run after these design edits, or the compiled report would
        // not contain the columns.
        Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList, resultList, multipleValuesSids, reportType, rb);
        JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
        JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributeList, reportType,null,0, rb, loginId, locale);
        JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
        HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
        JasperPrint print = null;
        try
        {
        	
            // A fill failure logs the parameters and returns before any exporter or zip step runs.
            print = JasperFillManager.fillReport(jasperReport, inputParams,dataSource);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            out.log( Level.INFO,"Input Params After Filling "+inputParams);
            return; 
        }
        ReportExporter exporter = new ReportExporter();
        // The exporter is chosen by substring: pdf, then html, then xlsx. A plain "xls" or "csv"
        // type matches none of these and only logs, even though its bands were stripped above.
        if(reportType.toLowerCase().indexOf("pdf")!=-1){
        		exporter.exportAsPdf(print,taskName,taskDetailsId,storageDir,loginId);
        }else if(reportType.toLowerCase().indexOf("html")!=-1){
                out.log(Level.INFO,"The reportFileName in abs exportreport is : "+reportFileName);
        		exporter.exportAsHTML(print,taskName,taskDetailsId,storageDir);	
        }else if(reportType.toLowerCase().indexOf("xlsx") !=-1)  
        	{
        	 exporter.exportAsXLSX(print, taskName, taskDetailsId, storageDir,formatPatternMap); 
        	}
        else{
            out.log( Level.INFO,"Invalid Report Type");
        }
        // The output directory is zipped only when the user's export password is non-null and
        // non-empty.
        String password = PasswordUtil.getExportFilePassword(loginId);
        if(password!=null && !password.equals(""))
            ZipUtility.makeZip(storageDir,password);
        } 
        
        catch (Exception e) 
        {
        e.printStackTrace();
        }
    }
    /**
     * Exports the workflow request list in pages. Each page of requests is fetched, written to a
     * temporary Jasper print file, and widths are recomputed for the next page. The collected
     * files are then sent to the response, an audit entry is written when enabled, and the
     * temporary files are deleted in every case.
     */
    public static void exportRequests(String reportFileName, String reportType,String searchFilter,ArrayList attributeList,Map inputParams,HttpServletRequest request,HttpServletResponse response)
    {
	JRArrayList tempJRReportList = new JRArrayList();
        Long loginId = null;
        Object searchText = null;
	Locale locale = I18NUtil.getDefaultLocale(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();	
	String tempJRReportFileName = null; 
	
	Hashtable multipleValuesSids = new Hashtable();
	
	int startIndex=1;
	int exportCount = 0;
	int exportPerRowCount=0;
        boolean isSingleSheet=false;
	try
    	{	
            HttpSession session = request.getSession();
            // attribId is required. A missing or non-numeric value throws inside the try, so
            // nothing is fetched and the export step below runs with an empty file list.
            Integer sortAttribId = Integer.parseInt(request.getParameter("attribId"));
            Boolean ascending =Boolean.parseBoolean(request.getParameter("ascending"));
            loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            if(request.getParameter("searchText") != null)
	       searchText = (Object)request.getParameter("searchText");
           
            String productHome=System.getProperty("product.home");
	    if(productHome==null)
	    {
		productHome=System.getProperty("server.home");
	    }
	    // Temporary files go under product.home/temp/jaspertemp, or under server.home when
	    // product.home is unset. A random number from 0 to 999 in the prefix separates concurrent
	    // exports.
	    String tmpJRReportFilePrefix = productHome+File.separator+"temp"+File.separator+"jaspertemp"+File.separator+"ExportReport_"+(new Random()).nextInt(1000)+"_";
	    File file = new File(productHome+File.separator+"temp"+File.separator+"jaspertemp");
	    file.mkdirs();
            
	    Hashtable exportParams = JRFieldDesignUtil.exportSettings();
	    
	    // The page size comes from EXPORT_PER_ROW_COUNT. With the value absent or 0, xls-type
	    // exports fetch 20000 rows per page and others 5000. A value of -1 also falls back to
	    // those defaults and, for xls, turns on single-sheet mode.
	    exportPerRowCount = (exportParams.get("EXPORT_PER_ROW_COUNT")!=null)?Integer.parseInt((String)exportParams.get("EXPORT_PER_ROW_COUNT")):0;
	    int noOfObjToFetch = (exportPerRowCount!=0&&exportPerRowCount!=-1)?exportPerRowCount:((reportType.toLowerCase().indexOf("xls")!=-1)?20000:5000);	
	    										   	// the number of rows to be fetch from DB		    
	    if(reportType.toLowerCase().indexOf("xls")!=-1&&exportPerRowCount==-1)
		isSingleSheet = true;	
            
            ArrayList<HashMap> defaultColumnList = WFAttributeHandler.getInstance().getListReqDefaultColumnList(loginId);
            // The first page is fetched as (1, noOfObjToFetch). Later pages pass (startIndex,
            // startIndex+noOfObjToFetch-1), which for the first page would give the same pair, for
            // example (1, 5000).
            List list = WorkFlow.listRequests(startIndex,noOfObjToFetch,searchFilter,defaultColumnList,sortAttribId,ascending,loginId,searchText, rb);
            exportCount = list.size();
            
	    // Serial numbers of the first page start at the shared constant. Later pages restart them
	    // at startIndex.
	    ReportJRDataSource dataSource = new ReportJRDataSource(new ArrayList(list), multipleValuesSids, true, ReportExportUtil.STARTING_SERIAL_NUMBER, reportType);
           
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            jasperDesign.setName(JRFieldDesignUtil.getReportName("admp.workflow.export.title",rb));
	    // The download name is fixed to WorkFlowRequests and exposed as a request attribute. The
	    // loaded template path is not needed after this point.
	    reportFileName = "WorkFlowRequests";
	    request.setAttribute("reportFileName",reportFileName);
            JRFieldDesignUtil.alignBands(reportType, jasperDesign,inputParams); 
	    JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
            inputParams.put("title",rb.getString("admp.workflow.export.title"));
            inputParams.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
	    inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
            JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
            JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
            
	    // The column header is cloned before fillBand adds columns, so the clone keeps the
	    // template's unfilled header for the single-sheet report and for the page writer.
	    JRDesignBand defaultHeaderBand = (JRDesignBand)headerBand.clone();
	    
	    int pageColumnWidth = jasperDesign.getColumnWidth();
	    boolean flexWidth = true;
	    String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
	    
	    // FIXED_EXPORT_WIDTH=TRUE turns off flexible width and takes the page column width from
	    // the export settings.
	    if(fixedExportWidth!=null&&fixedExportWidth.equalsIgnoreCase("TRUE"))
	    {	    
		 flexWidth	= false;
		 pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);  		
	    }
	    
            Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList, new ArrayList(list), multipleValuesSids, reportType, request, new Hashtable(), pageColumnWidth,flexWidth,showSerialNo,true, rb);
	    // maxColumnWidth is removed from the width table so that the remaining entries are
	    // per-column widths only and size() counts the columns.
	    Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
            
            if(widthValue!=null)
	    {	    
		// The width grows by 2 per column plus one. For example, a maximum of 800 over 5 columns
		// gives 800+6*2 = 812, with a page width of 872.
		pageColumnWidth = widthValue+((columnWidths.size()+1)*2);
		jasperDesign.setColumnWidth(pageColumnWidth);
                jasperDesign.setPageWidth(pageColumnWidth+60);
	    }
	    
            JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributeList, reportType, null, 0,rb,loginId, showSerialNo, true, locale);
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

	    JasperReport jasperReportBasedOnType = null;	
	
	    // jasperReport was compiled with the template's title. jasperReportBasedOnType is compiled
	    // after the title band is replaced by an empty zero-height band and, in single-sheet mode,
	    // after the unfilled header clone is restored. Both are handed to the page writer.
	    JRDesignBand titleBand = new JRDesignBand();
	    titleBand.setHeight(0);
	    jasperDesign.setTitle(titleBand);
	
	    if(isSingleSheet)
	    {
		jasperDesign.setColumnHeader(defaultHeaderBand);
	    }
	    jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            
            int AddToPgNumber = 0;
	    
	    // Each pass writes the current page and then fetches the next. The loop ends when a fetch
	    // returns no rows, and exportCount accumulates the total number of rows written.
	    while(!list.isEmpty())
	    {	
		AddToPgNumber = ReportExportUtil.writeDataToJasperPrintFile(tempJRReportList, tmpJRReportFilePrefix, inputParams, new ArrayList(list), multipleValuesSids, AddToPgNumber, jasperReportBasedOnType, jasperReport, dataSource, defaultHeaderBand, reportType, locale, isSingleSheet,showSerialNo,startIndex,noOfObjToFetch, loginId);
	    	
		startIndex+=noOfObjToFetch;

		list = WorkFlow.listRequests(startIndex,startIndex+noOfObjToFetch-1,searchFilter,defaultColumnList,sortAttribId,ascending,loginId,searchText, rb);
                
                exportCount += list.size();
		// Widths are recomputed for the new page starting from the previous table, with flexible
		// width off, so later pages keep the layout of the first.
		if(!list.isEmpty())
		{		
			dataSource = new ReportJRDataSource(new ArrayList(list), multipleValuesSids, true, startIndex, reportType);
			columnWidths = JRDesignUtil.calculateWidth(attributeList, new ArrayList(list), multipleValuesSids, reportType, request, columnWidths, pageColumnWidth,false,showSerialNo,true, rb);
		}
	    }
        }
		catch(Exception e)
		{
	    	e.printStackTrace();
		}
        try 
        { 
		// This runs even if building failed above. In that case tempJRReportList may be empty and
		// loginId may still be null.
		ReportExportUtil.exportReport(reportType, request, response, tempJRReportList, reportFileName,loginId,locale);
                if(PrivacyHandler.getInstance().isExportAuditEnabled())
                {
                    // The audit entry records the export file name with the type as its extension
                    // and the number of rows fetched.
                    DataImportExportAudit.auditDataFlow(System.currentTimeMillis(),loginId,HelpdeskUtil.getLoginUserName(loginId),request.getRemoteAddr(),
                                                    "admp.common.text.workflow","admp.workflow.export.title",8000,"-",Boolean.FALSE,reportFileName+"."+reportType,reportType.toLowerCase(),"-",exportCount);
                }
        }
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
	finally
	{
		// Temporary Jasper files are deleted whether the export and audit succeed or throw.
		tempJRReportList.deleteJRFiles();
	}	
    }
    /**
     * Builds a workflow request export that holds a summary row per task plus one result data
     * source per task, and hands both to the exporter created for exportType. Missing bundle, file
     * name and report name get defaults, and the result rows can be limited to the GUIDs given in
     * inputParams.
     */
    public static void export(HttpServletRequest request, HttpServletResponse response, AdventNetResourceBundle rb, Long loginId, Map inputParams, ArrayList taskList, String exportType)
    {
        try 
        {
            if(rb==null)
            {
                rb = ResourceBundleMgr.getInstance().getBundle(request);
            }

            // Both defaults come from getExportFileName(0L), so without explicit values the file
            // name and the report name are the same.
            if(!inputParams.containsKey("fileName"))
            {
                inputParams.put("fileName", WorkFlowUtil.getExportFileName(0L));
            }

            if(!inputParams.containsKey("reportName"))
            {
                inputParams.put("reportName", WorkFlowUtil.getExportFileName(0L));
            }

            inputParams.put("date", inputParams.get("creationTime"));

            ArrayList<String> userObjectIds = null;
            
            // userObjectGUIDs, when present, limits every task's results to those objects. A null
            // or empty list keeps every row.
            if(inputParams.containsKey("userObjectGUIDs"))
            {
                userObjectIds = (ArrayList)inputParams.get("userObjectGUIDs");
            }

            ArrayList<Properties> wfTaskSummaryData = new ArrayList<Properties>();
            ArrayList<ExportDataSource> taskResultsDataSource = new ArrayList<ExportDataSource>();

            for(Object task: taskList)
            {
                Properties taskProperties = (Properties)task;

                Long taskId = (Long)taskProperties.get("taskId");
                String taskName = (String)taskProperties.get("requestType");
                String inputDetails = (String)taskProperties.get("inputDetails");
                ArrayList attributeList = (ArrayList)taskProperties.get("attributeList");
                ArrayList tempResultList = (ArrayList)taskProperties.get("resultList");

                ArrayList resultList = new ArrayList();

                if(userObjectIds!=null&&!userObjectIds.isEmpty())
                {
                    for(Object result: tempResultList)
                    {
                        Hashtable resultHash = (Hashtable)result;
                        String objectGUID = (String)resultHash.get("OBJECT_GUID");

                        // Rows are matched on OBJECT_GUID. A row without that key yields null and
                        // is kept only if the GUID list itself contains null.
                        if(userObjectIds.contains(objectGUID))
                        {
                            resultList.add(resultHash);
                        }
                    }
                }
                else
                {
                    resultList = tempResultList;
                }

                Hashtable multipleValuesSids = (Hashtable)taskProperties.get("multipleValuesSids");

                // loginId is written into the shared inputParams on each pass. Every task's data
                // source is given this same map.
                if(loginId!=null)
                    inputParams.put("loginId", loginId);

                Properties taskSummaryProp = new Properties();
                taskSummaryProp.put("taskId", taskId);
                taskSummaryProp.put(WorkFlowClientUtil.REQUEST_TYPE_COLUMN, taskName);
                taskSummaryProp.put(WorkFlowClientUtil.INPUT_DETAILS_COLUMN, inputDetails);
                // A view-link cell is added only for PDF or HTML and only when the task has
                // results. This matches the OBJECT_DETAILS column, which is added only for those
                // two types.
                if(!resultList.isEmpty()&&(exportType.equalsIgnoreCase("pdf")||exportType.equalsIgnoreCase("html")))
                {
                    taskSummaryProp.put(WorkFlowClientUtil.OBJECT_DETAILS_COLUMN, rb.getString("admp.popup.common.link_view"));
                }

                wfTaskSummaryData.add(taskSummaryProp);

                // Widths are computed per task with -1 as page width and flexible width on, so
                // each task's table is sized from its own rows.
                Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList, resultList, multipleValuesSids, exportType, request, new Hashtable(), -1, true, ExportUtil.getShowSerialNo(),true, rb);
                ExportDataSource exportDS = new ExportDataSource(inputParams, attributeList, resultList, multipleValuesSids, columnWidths, null);
                exportDS.handleRequestAndResponseParameters(request, response, exportType);
                exportDS.setWFTaskID(taskId);

                taskResultsDataSource.add(exportDS);
            }

            // The summary columns are request type and input details, plus object details for HTML
            // and PDF. Their ATTRIB_IDs are the constants used as keys in the summary rows.
            ArrayList<Properties> wfTaskColumns = new ArrayList<Properties>();
            Properties colProp = new Properties();
            colProp.put("ATTRIB_ID", WorkFlowClientUtil.REQUEST_TYPE_COLUMN);
            colProp.put("ATTRIB_DISP_NAME", rb.getString("admp.workflow.robo_requester.view_robo_requester.request_type"));
            colProp.put("ATTRIB_COLUMN_NAME", rb.getString("admp.workflow.robo_requester.view_robo_requester.request_type"));
            wfTaskColumns.add(colProp);

            colProp = new Properties();
            colProp.put("ATTRIB_ID", WorkFlowClientUtil.INPUT_DETAILS_COLUMN);
            colProp.put("ATTRIB_DISP_NAME", rb.getString("admp.auto.auto_policy.view_policy.text.input_details"));
            colProp.put("ATTRIB_COLUMN_NAME", rb.getString("admp.auto.auto_policy.view_policy.text.input_details"));
            wfTaskColumns.add(colProp);

            if(exportType.equalsIgnoreCase("html")||exportType.equalsIgnoreCase("pdf"))
            {
                colProp = new Properties();
                colProp.put("ATTRIB_ID", WorkFlowClientUtil.OBJECT_DETAILS_COLUMN);
                colProp.put("ATTRIB_DISP_NAME", rb.getString("admp.ad_explorer.view_props.common.heading.object_details"));
                colProp.put("ATTRIB_COLUMN_NAME", rb.getString("admp.ad_explorer.view_props.common.heading.object_details"));
                wfTaskColumns.add(colProp);
            }

            
            Hashtable wfTaskColumnWidths = ExportUtil.calcualteWFTaskSummaryColumnWidths(wfTaskColumns, wfTaskSummaryData, rb);

            // Description output is turned off and the export is marked as a workflow request
            // export before the exporter starts.
            inputParams.put("showDescription", false);
            inputParams.put("isWFRequestExport", true);
        
            ADMPExportFactory aef = new ADMPExportFactory();
            ADMPExport exportObj = aef.createExportInstance(exportType);
            // An unsupported type makes the factory return null, and the method then ends with no
            // output.
            if(exportObj!=null)
            {
                exportObj.startWorkflowRequestExport(inputParams, wfTaskColumns, wfTaskColumnWidths, wfTaskSummaryData, taskResultsDataSource);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Fills the compiled report at reportFileName with the list of user creation rows and sends it
     * as reportType. A fill failure prints and returns before anything is written to the response.
     */
    public static void exportCreationStatusReport(String reportFileName, String reportType,ArrayList list,Map inputParams,HttpServletRequest request,HttpServletResponse response)
    {   
        try{
        Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        ListUserDataProvider dataProvider = new ListUserDataProvider(list);
        JRDataSource dataSource = dataProvider.getJRDataSource();
        
	JasperPrint print =	null;
        try{       
            print = JasperFillManager.fillReport(reportFileName, inputParams, dataSource);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("error page "+e);
            return;
        }
        // The download name gets a timestamp in yyyy_MM_dd_HH_mm_ss form, prefixed with
        // UserCreationStatus_.
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date date = new Date();
        String currentDate = dateFormat.format(date);
        reportFileName="UserCreationStatus_"+currentDate;
        ReportExportUtil.exportReport(reportType, request, response, print, reportFileName,loginId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Merges the checkbox changes of one page into the bean's selected and deselected id lists. An
     * id checked now is added to the selected list and removed from the deselected one. An id
     * unchecked now moves the other way, unless the same request also lists it as checked. For
     * example, selected [a] and deselected [b] with selectedSIDsStr "b,c" and deselectedSIDsStr
     * "a,c" end as selected [b,c] and deselected [a].
     */
    public static void setCheckboxSIDtoBean(HttpServletRequest request, ReportBean bean)
    {
        ArrayList deSelectedSIDs = (ArrayList)bean.get("deSelectedSIDs");
        ArrayList selectedSIDs = (ArrayList)bean.get("selectedSIDs");
        ArrayList currentlySelected = new ArrayList();
        
        String selectedSIDsStr = request.getParameter("selectedSIDsStr");
        out.log(Level.INFO,"selectedSIDsStr came in Request "+selectedSIDsStr);
        
        StringTokenizer token = new StringTokenizer(selectedSIDsStr,",");
        while(token.hasMoreTokens()) {
            // The selected list is created lazily on the first token. With an empty
            // selectedSIDsStr, a null selected list stays null.
            if(selectedSIDs == null)
            {
                selectedSIDs = new ArrayList();
            }
            String objectGuid = (String)token.nextElement();
            currentlySelected.add(objectGuid);
            if(!selectedSIDs.contains(objectGuid))
            {
                selectedSIDs.add(objectGuid);
            }
            int index = deSelectedSIDs.indexOf(objectGuid);
            if(index != -1)
            {
                deSelectedSIDs.remove(index);
            }
        }
        String deSelectedSIDsStr = request.getParameter("deSelectedSIDsStr");
        if(deSelectedSIDsStr != null)
        {
            token = new StringTokenizer(deSelectedSIDsStr,",");
            while(token.hasMoreTokens()) {
                String objectGuid = (String)token.nextElement();
                // currentlySelected holds only this request's checked ids, so an id sent in both
                // strings stays selected.
                if(!currentlySelected.contains(objectGuid))
                {
                    if(!deSelectedSIDs.contains(objectGuid))
                    {
                        deSelectedSIDs.add(objectGuid);
                    }
                    if(selectedSIDs.contains(objectGuid))
                    {
                        selectedSIDs.remove(objectGuid);
                    }
                }
            }
        }
        bean.set("deSelectedSIDs",deSelectedSIDs);
        bean.set("selectedSIDs",selectedSIDs);
    }
    /**
     * Wraps one action id and an optional input value into the list shape used for request
     * actions: a single map with RequestAction as a Long and a MultipleInputs list. With
     * inputValue null, MultipleInputs is empty. For example, ("8", "g1") gives one input with
     * VARIABLE Group and VALUE g1.
     */
    public static ArrayList<HashMap> getActionsWithInputs(String inputValue, String requestAction)
    {
        String inputName = null;
        ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();
	    HashMap singleAction = new HashMap();
	    singleAction.put("RequestAction", new Long(requestAction));
	    ArrayList<HashMap> multipleInputs=new ArrayList<HashMap>();
	    if(inputValue!=null)
	    {	
	        HashMap singleInput=new HashMap();	
	    	    // Action ids 4, 34 and 42 name the input Container, 6 names it Password and 8
	    	    // names it Group. Any other id leaves VARIABLE null while the value is still
	    	    // added.
	    	    if(requestAction.equals("4") || requestAction.equals("34") || requestAction.equals("42"))
	    	    {	    
	    		inputName="Container";
	    		out.log(Level.INFO,"inputName: "+inputName+"inputValue: "+inputValue);
    	 	    }
	    	    else if(requestAction.equals("6")){
	    		inputName = "Password";
	    		out.log(Level.FINE,"inputName: "+inputName);	    		
	    	    }
	    		else if(requestAction.equals("8")){
	    		inputName = "Group";
		    }
	    	singleInput.put("VARIABLE",inputName);
	    	singleInput.put("VALUE", inputValue);
		multipleInputs.add(singleInput);
	    }
	    singleAction.put("MultipleInputs", multipleInputs);
	    multipleActions.add(singleAction);
        return multipleActions;
    }
    
    /**
     * Returns true only when the element id is among the distinct workflow elements and, if
     * loginId is given, the user is a workflow technician for that element. A null loginId skips
     * the technician check.
     */
    public static boolean isEnabled(Long loginId, Integer workflowElementId)
    {
        ArrayList allWFelements = getDistinctWFElement();
        boolean returnValue = false;
        boolean isWorkflowElementEnabled = false;
        for(int i=0;i<allWFelements.size();i++)
        {
            if(((Integer)allWFelements.get(i)).intValue() == workflowElementId.intValue())
            {
                isWorkflowElementEnabled= true;
            }
        }
        // The element id is widened from Integer to Long for the technician lookup.
        if( loginId != null  && ! WorkFlowUserHandler.isWorkflowTechnician(new Long(workflowElementId.intValue()),loginId))
        {
            returnValue = false;
        }
        else 
            {
            returnValue = isWorkflowElementEnabled;
        }

        return returnValue;
    }

    /**
     * Fills a popup table model for object search: it finds the module's default view columns,
     * marks the unique value and unique display columns, runs the search query built by
     * getResultList, and loads the result rows into the model.
     */
    public static void setSearchModelData(PopupTableDataModel popupTableModel, HttpServletRequest request, String moduleName, Long loginId, boolean reint)
    {
        try
        {
            String params = request.getParameter("params");

            Long cvId = ColumnConfiguration.getDefaultCvId(moduleName);
            ArrayList columnList = ColumnConfiguration.getViewColumnList(cvId);
            HashMap<String, String> columnProp = (HashMap)columnList.get(0);
            String tableName = columnProp.get("TABLE_NAME");

            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
            // Every column flagged as unique value or unique display is passed to the model in
            // turn. Both flags are unboxed, so each column map is expected to carry them.
            for(int k=0;k<totalColumn.size();k++)
            {
                HashMap map = (HashMap)totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn){
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn){
                    popupTableModel.setUniqueDisplayColumnMap(map); 
                }
            }
            // isWorkflow defaults to true when params does not set it.
            boolean isWorkflow = new JSONObject(params).optBoolean("isWorkflow", true);
            // The M365 tenant check is applied only when reint is false, so a re-initialising call
            // searches without that filter.
            DataObject dataObj = getResultList(params,loginId,columnList, request, isWorkflow, reint ? false : true);
            popupTableModel.setUniqueIdAndValueInTableDataWithDO(dataObj,tableName, reint);

            popupTableModel.setColumnList(columnList);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The short overload runs in workflow mode and without the M365 tenant check.
     */
    public static DataObject getResultList(String params,Long loginId,ArrayList<HashMap> columnList, HttpServletRequest request)
    {
        return getResultList(params,loginId,columnList,request, true, false);  
    }
    /**
     * Builds and runs one paged query over the view's table, filtered by deletion state, domain or
     * tenant, object type for mailbox and group actions, the search pattern, and the user's OU
     * scope. It returns the raw DataObject, or null if any step throws. domainName and
     * searchPattern are required JSON keys; a missing key throws and ends in the null return.
     */
    public static DataObject getResultList(String params,Long loginId,ArrayList<HashMap> columnList, HttpServletRequest request, Boolean isWorkflowMode, boolean applyM365TenantCheck)
    {
        ArrayList resultList = new ArrayList();
        DataObject dataObj=null;
        Integer toIndex=0;
        try{
            JSONObject json = new JSONObject(params);
            String DomainName = json.getString("domainName");
            String searchPattern = json.getString("searchPattern");
            String requestAction="";
            boolean isAllDirUsers = json.optBoolean("isAllDirUsers",false);
            if(json.has("requestAction")){
                requestAction = json.get("requestAction").toString();
            }
            String orderByColumnName = "";
            String uniqueColumnName="";
            Integer startIndex = 1; // starting index for pagination
            // Paging defaults to rows 1 to 1000 unless startIndex and toIndex are given in params.
            toIndex = 1000; // to index for pagination
            if(json.has("startIndex"))
            {
                startIndex = json.getInt("startIndex");
            }
            if(json.has("toIndex"))
            {
                toIndex = json.getInt("toIndex");
            }
            int OrderByColumnPostion=0;
        
                
                ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request,Long.valueOf(3003L));
                // A domain name of "-" means the first domain the client is authorized for under
                // the given code.
                if(DomainName.equals("-"))
                {
                    DomainName = (String)domainList.get(0);
                }

                boolean isExcludeChildOu = false;
                ArrayList ouList=null;
            // Outside workflow mode, the OU scope comes from the client's authorized OUs. In
            // workflow mode it comes from the requester's OU list, and each DN is escaped unless
            // child OUs are excluded. The escaped DNs then feed the ends-with OU criterion below.
            if(!isWorkflowMode){
                ouList = ClientAuthorizationUtil.getAuthorizedOUList(request,DomainName);
            }else{
                isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(DomainName,loginId);
                ouList = WFRequesterUtil.getOUListDN(DomainName,loginId);
                if(!isExcludeChildOu){
                    for(int i=0; i< ouList.size(); i++){
                       ouList.set(i, EscapeUtil.getEscapedOuDN((String)ouList.get(i))) ;
                    }
                }   
            }
                HashMap columnProp = columnList.get(0);
                String tableName = (String)columnProp.get("TABLE_NAME");
                String joinTableName = null;
                // Actions 11, 12, 18 and 92 join the on-premises mailbox table, and actions in the
                // M365 mailbox list join the M365 mailbox table. Any other action leaves
                // joinTableName null and no join is added.
                if (requestAction.equalsIgnoreCase("11") || requestAction.equalsIgnoreCase("12")
                        || requestAction.equalsIgnoreCase("18") || requestAction.equalsIgnoreCase("92")) {
                    joinTableName = "ADSMMailBoxObjects";
                } else if (WorkFlowUtil.O365_MAILBOX_MGMT_ACTION_LIST.contains(requestAction)) {
                    joinTableName = "O365Mailboxes";
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                
                
                // The GUID join applies only to tables other than O365Users and O365Groups.
                if (joinTableName != null && !tableName.equals("O365Users") && !tableName.equalsIgnoreCase("O365Groups")) {
                    Join join = new Join(tableName, joinTableName, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
                    query.addJoin(join);
                }
                // M365 users join mailboxes on OBJECT_ID against EXT_OBJECT_ID. joinTableName is
                // set in this case, because the same list membership chose it above.
                if (tableName.equals("O365Users") && WorkFlowUtil.O365_MAILBOX_MGMT_ACTION_LIST.contains(requestAction)) {
                    Join join = new Join(tableName, joinTableName, new String[]{"OBJECT_ID"}, new String[]{"EXT_OBJECT_ID"}, 2);
                    query.addJoin(join);
                }
                // Each view column is selected once. The unique display column also becomes the
                // ascending sort and the column that searchPattern is matched against.
                for(int i=0;i<columnList.size();i++)
                {
                    columnProp = columnList.get(i);
                    Boolean isDisplaycolumn = (Boolean)columnProp.get("IS_UNIQUE_DISPLAY_COLUMN");
                    orderByColumnName = (String)columnProp.get("COLUMN_NAME");
                    if(isDisplaycolumn)
                    {
                      uniqueColumnName = orderByColumnName;
                      query.addSortColumn(new SortColumn(tableName, orderByColumnName, true));  
                    }
                    Column selectColumn = Column.getColumn(tableName, orderByColumnName);
                    if(!(query.getSelectColumns().contains(selectColumn))) {
                        query.addSelectColumn(selectColumn);
                    }
                }
                // The criterion is rebuilt in each branch below: directory tables also add the
                // GUID, DN and UNIQUE_ID columns and a domain filter; O365Groups adds a group-type
                // filter; the remaining branch serves O365Users.
                Criteria criteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"),new Integer(1),0);
                if(!tableName.equalsIgnoreCase("O365Users") && !tableName.equalsIgnoreCase("O365Groups"))
                {
                        criteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"),new Integer(1),0);
                        Column objectGuidColumn = Column.getColumn(tableName, "OBJECT_GUID");
                        if(!(query.getSelectColumns().contains(objectGuidColumn))) {
                                query.addSelectColumn(objectGuidColumn);             
                        }
                        Column dnColumn = Column.getColumn(tableName, "DISTINGUISHED_NAME");
                        if(!(query.getSelectColumns().contains(dnColumn))) {
                                query.addSelectColumn(dnColumn);
                        }
                        query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
                        criteria=criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),DomainName,0));
                }
                else if(tableName.equalsIgnoreCase("O365Groups"))
                {
                        criteria=new Criteria(Column.getColumn(tableName, "IS_DELETED"),false,0);
                query.addSelectColumn(Column.getColumn(tableName, "GROUP_ID"));
                        // Three group types are always allowed, and action 87 adds the two further
                        // types.
                        ArrayList<String> groupTypeList =  new ArrayList(Arrays.asList("Security","DistributionList","MailEnabledSecurity"));
                        if(requestAction.equalsIgnoreCase("87"))
                        {
                            groupTypeList.add("UnifiedGroup");
                            groupTypeList.add("DynamicDistributionGroup");
                        }  
                        String[] groupTypes = groupTypeList.toArray(new String[0]);
                        Criteria groupType = new Criteria(Column.getColumn(tableName, "GROUP_TYPE"),groupTypes,8);
                        criteria=criteria.and(groupType);
                }
                else if(!tableName.equalsIgnoreCase("O365Groups"))
                {
                        criteria=new Criteria(Column.getColumn(tableName, "IS_DELETED"),false,0);
                query.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
                        query.addSelectColumn(Column.getColumn(tableName, "UPN_PREFIX"));
                        // Tenant filtering applies to M365 management actions, or whenever
                        // applyM365TenantCheck is set. With no cached domains for the tenant, an
                        // OBJECT_ID criterion with a null value is added. Otherwise one
                        // USER_PRINCIPAL_NAME criterion per domain is joined with OR, and that
                        // group is ANDed with the rest.
                        if(WorkFlowUtil.O365_MGMT_ACTIONS.contains(requestAction) || applyM365TenantCheck){
                            ArrayList waadDomains = O365InfoCache.getInstance().getO365Domains(DomainName);
                            if(waadDomains.size()==0)
                            {
                                criteria=criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_ID"),null,0));
                            }
                            else
                            {
                                Criteria waadCrit = null;
                                for(int i=0;i<waadDomains.size();i++)
                                {
                                    if(waadCrit==null)
                                    waadCrit=new Criteria(Column.getColumn(tableName, "USER_PRINCIPAL_NAME"),(String)waadDomains.get(i),11);
                                    else
                                    waadCrit=waadCrit.or(new Criteria(Column.getColumn(tableName, "USER_PRINCIPAL_NAME"),(String)waadDomains.get(i),11));
                                }

                                criteria=criteria.and(waadCrit);
                            }
                        }
                        // For M365 mailbox actions, mailboxes are limited to the allowed recipient
                        // type details, and the mailbox OBJECT_ID is selected.
                        if(WorkFlowUtil.O365_MAILBOX_MGMT_ACTION_LIST.contains(requestAction)){
                    criteria = criteria.and(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), WorkFlowUtil.O365_RECIPIENT_TYPE_LIST, 8);
                            Column mailBoxObjectId = Column.getColumn("O365Mailboxes", "OBJECT_ID");
                            if(!(query.getSelectColumns().contains(mailBoxObjectId))) {
                                query.addSelectColumn(mailBoxObjectId);
                            }
                        }
                }
                else
                {
                criteria=new Criteria(Column.getColumn(tableName, "IS_DELETED"),false,0);
                query.addSelectColumn(Column.getColumn(tableName, "GROUP_ID"));
                }
                
                
                // Actions 11, 12, 18 and 92 each restrict the joined mailbox rows to user objects
                // with their own list of recipient type values.
                if(requestAction.equalsIgnoreCase("11"))
                {
                    criteria=criteria.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "OBJECT_CLASS"),"user", 0));
                    criteria=criteria.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "RECIPIENT_TYPE"), new String[] {"1","2","4","8","16","32",},8));
               }
                
                if(requestAction.equalsIgnoreCase("12") || requestAction.equalsIgnoreCase("18"))
               {  
                criteria=criteria.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "OBJECT_CLASS"),"user", 0));
                    criteria=criteria.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "RECIPIENT_TYPE"), new String[] {"1","2","4","8","16","32","128","4096","8192","16384","549755813888","536870912","8388608"},8));
               }
                if(requestAction.equalsIgnoreCase("92"))
               {  
                criteria=criteria.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "OBJECT_CLASS"),"user", 0));
                    criteria=criteria.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "RECIPIENT_TYPE"), new String[] {"2147483648"},8));
               }
                // A non-empty pattern is wrapped as *pattern*, so "jo" is searched as "*jo*". It
                // is matched against the display column, or against USER_PRINCIPAL_NAME when no
                // column is flagged for display.
                if(!searchPattern.equals(""))
                {
                    searchPattern = "*" + searchPattern + "*";
                    if(uniqueColumnName.equals(""))
                    {
                        uniqueColumnName = "USER_PRINCIPAL_NAME";
                    }
                    Criteria searchCrit=new Criteria(new Column(tableName,uniqueColumnName),searchPattern,2,false); 
                    criteria = criteria == null ? searchCrit : criteria.and(searchCrit); 
                }
                // OU scoping applies only to directory tables. Excluded child OUs use exact DN
                // matches; otherwise objects whose DN ends with any listed OU also match.
                if(ouList!=null && !ouList.isEmpty() && !tableName.equalsIgnoreCase("O365Users") && !tableName.equalsIgnoreCase("O365Groups"))
                {
                        Criteria ouCrit = null;
                        if(isExcludeChildOu){
                            ouCrit = OUUtil.getOUCriteriaWithEquals(tableName,ouList);
                        }else{
                            ouCrit = OUUtil.getOUCriteriaWithEndsWITH(tableName,ouList);
                        }    
                        if(criteria==null){
                                criteria = ouCrit;          
                        }
                        else{
                                criteria = criteria.and(ouCrit);
                        }
                }
                // Outside workflow mode, group searches are further narrowed by the helpdesk OU
                // criterion for this login and domain, when one exists.
                if(tableName.equalsIgnoreCase("ADSMGroupGeneralDetails") && !isWorkflowMode)
                {
                    Criteria ouCriteria = HelpdeskUtil.getOUCriteria(loginId, DomainName);
                    if(ouCriteria != null){
                        criteria = criteria.and(ouCriteria);      
                    }          
                }
                // With isAllDirUsers, M365 users are related through IMMUTABLE_ID to a subquery
                // over the directory users' OBJECT_GUIDs in the same domain.
                if(isAllDirUsers && tableName.equalsIgnoreCase("O365Users"))
                {
                    SelectQuery subQuery=new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                    subQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
                    Criteria subCriteria=new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),DomainName,0);
                    subCriteria=subCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1,0));
                    subQuery.setCriteria(subCriteria);
                    DerivedColumn derivedColumn=new DerivedColumn("OBJECT_GUID",subQuery);
                    criteria=criteria.and(new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), derivedColumn, 9));
                }
                query.setCriteria(criteria);
                // Range is given as a start and a count. The defaults 1 and 1000 request 999 rows
                // starting at row 1.
                query.setRange(new Range(startIndex,toIndex-startIndex));
                dataObj = CommonUtil.getPersistence().get(query);
           
        // These attributes are set only when the query succeeded. The resultList set here is the
        // empty list created at entry; the rows are in the returned DataObject.
        request.setAttribute("startIndex",startIndex);
        request.setAttribute("toIndex",toIndex);
	request.setAttribute("resultList",resultList);
        request.setAttribute("orderByColumnName",orderByColumnName);
        request.setAttribute("columnList",columnList);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dataObj;
    }
    /**
     * Creates a workflow request for the authorized objects and sets the outcome as request attributes.
     */
    public static boolean createRequest(HttpServletRequest request,JSONObject params,ArrayList selectedSIDsList,Integer reportId)
    {
        HttpSession session = request.getSession();
        Long requestId = null;
        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // Each failure path sets requestId 0, status "error" and a message, and returns false
            // before any database work.
            if (!LicenseMgr.getInstance().isModuleLicensed("Workflow")) {
                request.setAttribute("requestId", 0L);
                request.setAttribute("status","error");
                request.setAttribute("message", LicenseMgr.getInstance().getlicenseMessage("Workflow", rb));
                return false;
            } else if (!CommonUtil.isAdmpTechAvailable()) {
                request.setAttribute("requestId", 0L);
                request.setAttribute("status","error");
                request.setAttribute("message", MessageFormat.format(rb.getString("admp.ad_deleg.license_restriction_module_message"), rb.getString(LicenseUtil.HIGHER_VERSION), rb.getString("admp.workflow.createrequest.title_create_request")));
                return false;
            }

            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String subject = params.getString("subject");
            String desc = params.getString("description");
            // priority is required. Its string form is parsed, so a numeric JSON value or a digit
            // string both work.
            Integer priority = new Integer(params.get("priority").toString());
            String inputValue = null;
            String domainName = "";
            if(params.has("domainName"))
            {
                domainName = params.getString("domainName");
            }
            if (params.has("inputValue")) {
                inputValue = params.get("inputValue").toString();
            }
            String requestAction = params.get("requestAction").toString();
            
            // The mode defaults to manual when params has no "mode".
            Long requestMode = params.has("mode") ?  params.getLong("mode") : AutomationConstants.REQUEST_MANUAL_MODE;
            boolean isSelfRequest = params.optBoolean("isSelfRequest");
            long wfActionId = Long.parseLong(requestAction);
            boolean isAuthorized;
            // Self requests are checked against the global list of self-request types. All other
            // requests are checked against the client's authorization for this domain and action.
            if(isSelfRequest)
            {
                isAuthorized = WorkFlowUserHandler.getAuthorizedSelfRequestTypesList().contains(wfActionId);
            }
            else
            {
                isAuthorized = ClientAuthorizationUtil.isAuthorizedWorkflowAction(request, domainName, wfActionId);
            }
            if(!isAuthorized)
                {
                    request.setAttribute("requestId", 0L);
                    request.setAttribute("status","error");
                    request.setAttribute("message", rb.getString("admp.mgmt.common.statmsg.access_denied")); 
                    return false;
            }
                
            ArrayList<HashMap> multipleActions = TaskInputsUtil.getActionsWithInputs(inputValue, requestAction);
            ArrayList folderChildActions = new ArrayList();
            // For action 5001, each FOLDER_SELECTION_COMPONENT is scanned to collect child action
            // labels for the rule executor. A self request's PERMISSION_COMPONENT is also
            // rewritten in place with the domain and the requesting user.
            if(requestAction.equals("5001"))
            {
                for(HashMap singleAction : multipleActions) {
                    ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>)singleAction.get("MultipleInputs");
                    for(AdmpInput admpInput : multipleInputs) {
                        ArrayList<FcOption> inputList = admpInput.getMultipleInput();
                        for(FcOption fcOption : inputList) {
                            String label = fcOption.getLabel();
                            if(label.equals("FOLDER_SELECTION_COMPONENT"))
                            {
                                JSONObject folderSelectionValue = new JSONObject(fcOption.getValue());
                                JSONObject folderSelectionValueObj = (JSONObject)folderSelectionValue.get("folder");
                                for(Iterator<String> keys = folderSelectionValueObj.keys(); keys.hasNext();){
                                    String key = keys.next();
                                    // Keys 81 and 280 add the ntfs and dfs labels when their
                                    // folder object is not empty. Any other key adds the ntfs
                                    // label, so the list may hold duplicates.
                                    if(key.equalsIgnoreCase("81")  || key.equalsIgnoreCase("280")){
                                        JSONObject folderJsonObj = (JSONObject)folderSelectionValueObj.get(key);
                                        if(folderJsonObj != null && folderJsonObj.length() > 0)
                                        {
                                            if(key.equals("81"))
                                            {
                                                folderChildActions.add("admp.common.text.ntfs");
                                            }
                                            else if(key.equals("280"))
                                            {
                                                folderChildActions.add("admp.common.text.dfs");
                                            }
                                        }
                                    }else{
                                        folderChildActions.add("admp.common.text.ntfs");
                                    }
                                }
                            }
                            else if(isSelfRequest && label.equals("PERMISSION_COMPONENT"))
                            {
                                // Only the first permission entry is changed: it gets the domain
                                // and an account user that maps the first selected id to params'
                                // fullName. The rewritten JSON replaces the option value, so the
                                // request stores the new value.
                                JSONArray permissions = new JSONArray(fcOption.getValue());
                                JSONObject permissionDetails = permissions.getJSONObject(0);
                                permissionDetails.put("domainName", params.get("domainName"));
                                permissionDetails.getJSONObject("account").put("user", 
                                        new JSONObject().put((String)selectedSIDsList.get(0), params.get("fullName")));
                                fcOption.setValue(permissions.toString());
                            }
                        }
                    }
                }
            }
            
            // For actions 4, 34 and 42 the chosen container must fall within the requester's OU
            // scope. It passes when the scope is empty, when the container is listed directly, or
            // when it is among the OUs found by a scope query. That query matches exactly or by DN
            // suffix, depending on the exclude-child setting.
            if (requestAction.equals("4") || requestAction.equals("34")|| requestAction.equals("42")) {
                String containerName = "";
                for(HashMap singleAction : multipleActions) {
                    ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>)singleAction.get("MultipleInputs");
                    for(AdmpInput admpInput : multipleInputs) {
                        ArrayList<FcOption> inputList = admpInput.getMultipleInput();
                        for(FcOption fcOption : inputList) {
                            if(fcOption.getLabel().equalsIgnoreCase("Container")){
                                // If several options are labelled Container, the last one read
                                // wins. With none, containerName stays empty.
                                containerName = fcOption.getValue();
                            }
                        }
                    }
                }
                
                ArrayList ouList;
                if(isSelfRequest)
                {
                     ouList=SelfRequesterUtil.getOuDnList(domainName);
                }
                else
                {
                     ouList =  WFRequesterUtil.getOUListDN(domainName,loginId);    
                }
                if ((ouList.size() > 0) && !(ouList.contains(containerName)))
		{
                    boolean isExcludeChildOu;
                    if(isSelfRequest)
                        isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
                    else
                        isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName,loginId);
                        Criteria c = null;
                    if(isExcludeChildOu){
                        c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList);
                    }else{
                        c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
                    }    
                    ouList = OUUtil.getOUList(domainName, c);
                    if(!ouList.contains(containerName))
		    {
                    	out.log( Level.INFO,"Request Creation Failure occurred due to unAuthorized Move Container selected");
			request.setAttribute("requestId", 0L);
			request.setAttribute("status","error");
			request.setAttribute("message", rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"));
			return false;
			}			
                }
                
            }
            // For action 6001 every option value is parsed as a template id and the last one is
            // kept. The template must be delegated in workflow to this login, or the request is
            // refused with access denied.
            if (requestAction.equals("6001")){
                Long templateId = 0L;
                for(HashMap singleAction : multipleActions) {
                    ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>)singleAction.get("MultipleInputs");
                    for(AdmpInput admpInput : multipleInputs) {
                        ArrayList<FcOption> inputList = admpInput.getMultipleInput();
                        for(FcOption fcOption : inputList) {
                            templateId = Long.parseLong(fcOption.getValue());
                        }
                    }
                }
                 if(!OrchestrationTemplateHandler.isTemplateDelegatedInWorkflow(loginId,templateId)){
                    	out.log( Level.INFO,"Request Creation Failure occurred due to unAuthorized Orchestration Template selected");
			request.setAttribute("requestId", 0L);
			request.setAttribute("status","error");
			request.setAttribute("message",rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied"));
			return false;
		}         
            }
            
            boolean isCVCRequest, hasAdditionalExeActions;
            int category, subcategory;
            // Report 54 takes its CVC flags from the report row, but takes category and
            // subcategory from the action's own row.
            if(reportId == 54)
            {
                DataObject dataObj = DataAccess.get(WFRuleConstants.ADSMWorkFlowCategoryReports,new Criteria(new Column(WFRuleConstants.ADSMWorkFlowCategoryReports, "REPORT_ID"), reportId, 0));
                isCVCRequest = (Boolean) dataObj.getFirstValue(WFRuleConstants.ADSMWorkFlowCategoryReports,"IS_CVC_REQUEST");
                hasAdditionalExeActions = (Boolean) dataObj.getFirstValue(WFRuleConstants.ADSMWorkFlowCategoryReports,"HAS_ADDITIONAL_EXE_ACTIONS");
                dataObj = DataAccess.get(WFRuleConstants.ADSMWorkFlowActions,new Criteria(new Column(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_ID"), requestAction, 0));
                category = (Integer) dataObj.getFirstValue(WFRuleConstants.ADSMWorkFlowActions,"CATEGORY");
                subcategory = (Integer) dataObj.getFirstValue(WFRuleConstants.ADSMWorkFlowActions,"SUB_CATEGORY");
            }
            else 
            {
                // Other reports look up their row only among the subcategories the requester or
                // self-requester may use. getFirstValue then returns the first matching row's
                // values.
                List<Integer> subCategoryList;
                if(isSelfRequest)
                {
                    subCategoryList = WorkFlowUserHandler.getSubCategoryForSelfRequestor(loginId);
                }
                else
                {
                    subCategoryList = WorkFlowUserHandler.getSubCategoryForRequestor(loginId, domainName);
                }
                Criteria workFlowSubcatCrit = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowCategoryReports, "SUB_CATEGORY"), subCategoryList.toArray(), 8);

                DataObject dataObj = DataAccess.get(WFRuleConstants.ADSMWorkFlowCategoryReports,new Criteria(new Column(WFRuleConstants.ADSMWorkFlowCategoryReports, "REPORT_ID"), reportId, 0).and(workFlowSubcatCrit));
                subcategory = (Integer) dataObj.getFirstValue(WFRuleConstants.ADSMWorkFlowCategoryReports,"SUB_CATEGORY");
                isCVCRequest = (Boolean) dataObj.getFirstValue(WFRuleConstants.ADSMWorkFlowCategoryReports,"IS_CVC_REQUEST");
                hasAdditionalExeActions = (Boolean) dataObj.getFirstValue(WFRuleConstants.ADSMWorkFlowCategoryReports,"HAS_ADDITIONAL_EXE_ACTIONS");
                dataObj = DataAccess.get(WFRuleConstants.ADSMRequestSubCategory,new Criteria(new Column(WFRuleConstants.ADSMRequestSubCategory, "SUB_CATEGORY"), subcategory, 0));
                category = (Integer) dataObj.getFirstValue(WFRuleConstants.ADSMRequestSubCategory,"CATEGORY");
            }
            String tableName=WorkFlowUtil.getDetailsTableName(subcategory);//tableName by subcategory
            ArrayList wfAuthorizedDomainList = WorkFlowUserHandler.getAuthorizedDomainListForCatagory(loginId, subcategory);//domains authorized for the subcategory
            ArrayList domainList=new ArrayList();
            for(int i=0;i<wfAuthorizedDomainList.size();i++)
            {
                Properties prop=(Properties)wfAuthorizedDomainList.get(i);
                String curDomainName=prop.getProperty("DOMAIN_NAME");
                ArrayList authorizedRequestTypesList = WorkFlowUserHandler.getAllAuthorizedRequestTypesList(loginId,curDomainName);
      		if(authorizedRequestTypesList.contains(new Long(requestAction)))
                {
                  domainList.add(curDomainName) ;  
                }
            }
            ArrayList authorizedGUIDsList = null;
            // Only an explicit isAuthCheckNeeded=false bypasses the object filter. In that case
            // the selected ids are used as given.
            if((params.has("isAuthCheckNeeded")) && !params.getBoolean("isAuthCheckNeeded")){
                authorizedGUIDsList = selectedSIDsList;
            }else{
                authorizedGUIDsList = WorkFlow.getAuthorizedGUIDsList(loginId, selectedSIDsList, tableName, domainList.toArray());// getting Authorised guid based on table name and request list
            }
            WorkFlowRequest wfRequest = new WorkFlowRequest();
	    wfRequest.setRequestInputActions(multipleActions);
	    wfRequest.setSelectedGuidList(authorizedGUIDsList);
      	    wfRequest.setDomainName(domainName);
            wfRequest.setPriority(priority);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setIsCVCRequest(isCVCRequest);
            wfRequest.setHasAdditionalExeActions(hasAdditionalExeActions);
            requestId = wfRequest.createRequest(loginId, null, subject, desc, category, subcategory);
            // Raising a request in self-request mode increments the feature usage count, whether
            // or not creation succeeded.
            if(requestMode.equals(AutomationConstants.SELF_REQUEST_MODE))
            {
                ModuleFeatureCountsHandler.getInstance().incrementFeatureCount(METrackerConstantsUtil.SELF_REQUEST_RAISED, METrackerConstantsUtil.REQUESTS_CREATED, loginId);
            }
            if (requestId != null) {
                // The child actions collected for folder requests are passed to the executor
                // before it starts.
                WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED, requestId, rb, loginId);
                executeRule.setChildActions(folderChildActions);
                executeRule.start();
                out.log( Level.INFO,"Request Creation Success from method 2 : RequestId: " + requestId);
                request.setAttribute("requestId", requestId);
                request.setAttribute("status","success");
                // The success message is the success text, a space, the request id, a period, then
                // the closing text. For example, id 57 gives "<success> 57.<end>".
                request.setAttribute("message",rb.getString("admp.workflow.createrequest.mod_message_success")+" "+requestId+"."+rb.getString("admp.workflow.createrequest.mod_message_success_end"));
                // A successful create records in admin settings that user-defined workflows exist.
                AdminUtil.setRefValue("HAS_USER_DEFINED_WORKFLOWS", true);
                return true;
            } else {
                out.log( Level.INFO,"Request Creation Failure occurred from method 2");
                request.setAttribute("requestId", 0L);
                request.setAttribute("status","error");
                request.setAttribute("message",rb.getString("admp.workflow.createrequest.message_failure"));
                // When objects were selected but none survived the authorization filter, the
                // generic failure message is replaced with access denied.
                if((authorizedGUIDsList == null || authorizedGUIDsList.size() == 0) && (selectedSIDsList != null && selectedSIDsList.size() > 0))
                {
                    request.setAttribute("message",rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied"));
                }
        	return false;
            }
        }
        catch (Exception e){
            // An exception returns false without setting requestId, status or message.
            e.printStackTrace();
            out.log( Level.INFO,"Request Creation Failure occurred");
            return false;
        }     
    }
    
    /**
     * Creates a request from a JSON payload in which the caller supplies loginId, a category
     * index, the GUID list or a user creation id, and the bundle. Unlike the other overloads, it
     * does no per-object authorization filtering.
     */
    public static boolean createRequest(HttpServletRequest request,JSONObject params, AdventNetResourceBundle rb){
        Long requestId = null;
        try 
        {
            if (!LicenseMgr.getInstance().isModuleLicensed("Workflow")) {
                request.setAttribute("requestId", 0L);
                request.setAttribute("message", LicenseMgr.getInstance().getlicenseMessage("Workflow", rb));
                return false;
            } 
            else if (!CommonUtil.isAdmpTechAvailable()) {
                request.setAttribute("requestId", 0L);
                request.setAttribute("message", MessageFormat.format(rb.getString("admp.ad_deleg.license_restriction_module_message"), rb.getString(LicenseUtil.HIGHER_VERSION), rb.getString("admp.workflow.createrequest.title_create_request")));
                return false;
            }
            Long loginId = params.getLong("loginId");
            String subject = params.getString("subject");
            String desc = params.getString("description");
            String domainName =  params.getString("domainName"); 
            String inputValue = params.get("inputValue").toString();
            String requestAction = params.get("requestAction").toString();
            Integer priority = params.getInt("priority");
            Integer category = params.getInt("categoryId");
            // categoryId indexes the inherited WF_CREATEREQUEST_REPORTID array. An index outside
            // the array throws and ends in the false return.
            Integer reportId = WF_CREATEREQUEST_REPORTID[category]; 
            Integer subcategory = new Integer(0);
            ArrayList guidList = (ArrayList) FcJSONUtility.JSONArrayToList(params.getJSONArray("guidList"));
            Long requestMode = params.has("mode") ?  params.getLong("mode") : AutomationConstants.REQUEST_MANUAL_MODE;
            
            ArrayList<HashMap> multipleActions = TaskInputsUtil.getActionsWithInputs(inputValue, requestAction);
            // With a report id, both subcategory and category are replaced by the report's values,
            // so the categoryId from params serves only as the index.
            if (reportId != null) {
                DataObject dataObj = DataAccess.get(WFRuleConstants.ADSMWorkFlowCategoryReports,new Criteria(new Column(WFRuleConstants.ADSMWorkFlowCategoryReports, "REPORT_ID"), reportId, 0));
                subcategory = (Integer) dataObj.getFirstValue(WFRuleConstants.ADSMWorkFlowCategoryReports,"SUB_CATEGORY");
                dataObj = DataAccess.get(WFRuleConstants.ADSMRequestSubCategory,new Criteria(new Column(WFRuleConstants.ADSMRequestSubCategory, "SUB_CATEGORY"), subcategory, 0));
                category = (Integer) dataObj.getFirstValue(WFRuleConstants.ADSMRequestSubCategory,"CATEGORY");
            }
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(multipleActions);
            wfRequest.setDomainName(domainName);
            wfRequest.setPriority(priority);
            wfRequest.setRequestMode(requestMode);
            
            // A userCreationId takes the place of the GUID list; the two are not set together.
            if (params.has("userCreationId")) {
            	wfRequest.setUserCreationId(params.getLong("userCreationId"));
            }else{
                wfRequest.setSelectedGuidList(guidList);
            }
            requestId = wfRequest.createRequest(loginId, null, subject, desc, category, subcategory);
            if (requestId != null) 
            {
                WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED, requestId, rb, loginId);
                executeRule.start();
                request.setAttribute("requestId", requestId);
                request.setAttribute("message",rb.getString("admp.workflow.createrequest.message_success"));
                return true;
            } else {
                // Failure, like an exception, falls through to the final false return.
                out.log( Level.INFO,"Request Creation Failure occurred from method 2");
                request.setAttribute("requestId", requestId);
                request.setAttribute("message",rb.getString("admp.workflow.createrequest.message_failure"));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns false when the request's current workflow status is committed, rejected or canceled,
     * and true for any other status.
     */
    public static boolean isAllowToRejectRequeset(Long requestId){
        Integer currentWfStausId = WorkFlowUtil.getWorkflowStatus(requestId);
        boolean isAllowToModifyWFStatus = true;
        if (currentWfStausId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED) == 0 || currentWfStausId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_REJECTED) == 0
             || currentWfStausId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CANCELED) == 0) {
            isAllowToModifyWFStatus = false;
        }
        else
        {
            isAllowToModifyWFStatus = true;
        }
        return isAllowToModifyWFStatus;
    }

    /**
     * Returns true only when the current status is neither rejected nor canceled and the requested
     * status equals the next element of the request's business rule.
     */
    public static boolean isAllowToModifyWFStatus(WFViewRequest wfviewRequest,Integer wfStatusId){
        Long processedCount = wfviewRequest.getwFProcessedCount();
        Integer currentWfStausId = wfviewRequest.getWorkflowStatus(); 
        BusinessWorkflowRule businessWorkflowRule   = BusinessWorkflowRule.getBusinessWorkflowRule(wfviewRequest.getWfRuleId());
        Integer nextWFStatus = 0;
        // With no processed count the single-argument getNextElement is used. Otherwise the
        // processed count is passed too, so a stage that needs several passes can return the same
        // element again.
        if(processedCount.compareTo(0L) == 0){
            nextWFStatus = businessWorkflowRule.getNextElement(currentWfStausId);
        }else{
          nextWFStatus = businessWorkflowRule.getNextElement(currentWfStausId,processedCount);  
        }
        boolean isAllowToModifyWFStatus = true;
        if (currentWfStausId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_REJECTED) != 0  && currentWfStausId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CANCELED) != 0 && nextWFStatus.compareTo(wfStatusId) == 0) {
            isAllowToModifyWFStatus = true;
        }
        else
        {
            isAllowToModifyWFStatus = false;
        }
        return isAllowToModifyWFStatus;
    }
    
    /**
     * Puts the request and its manage and unclosed flags on the servlet request, and sends 403
     * when a non-requester with no manage or view right opens an open request that is still in
     * progress. The method does not return after sendError, so the attributes are still set.
     */
    public static void viewRequest(WFViewRequest wfViewRequest, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Long loginId =(Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        Long requestId          = wfViewRequest.getRequestId();
        Integer wFstatusId      = wfViewRequest.getWorkflowStatus();
        BusinessWorkflowRule businessWorkflowRule   = BusinessWorkflowRule.getBusinessWorkflowRule(wfViewRequest.getWfRuleId());
        // currentWorkFlow is the next element of the business rule. A value of 0 means the rule
        // has no further stage, and the checks below use that.
        int currentWorkFlow     = businessWorkflowRule.getNextElement(wFstatusId,wfViewRequest.getwFProcessedCount());
        Boolean isAuthorizedToManage = WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,wFstatusId,new Long(""+currentWorkFlow),loginId);
        Long boardId = null;
        // A board id is passed only for the created, reviewed, approved and committed statuses.
        // Other statuses check view rights with a null board.
        if(wFstatusId.equals(WORKFLOW_STATUS_CREATED) || wFstatusId.equals(WORKFLOW_STATUS_REVIEWED)|| wFstatusId.equals(WORKFLOW_STATUS_APPROVED)|| wFstatusId.equals(WORKFLOW_STATUS_COMMITED))
        {
            boardId = new Long(wFstatusId.intValue());
        }
        
        Boolean isAuthorizedToView = WorkFlowUserHandler.isAuthorizedToView(requestId,wFstatusId,boardId,loginId);
        Boolean isUnClosed = false;
        Integer reqStatus = wfViewRequest.getRequestStatus();
        Long requestor_id = wfViewRequest.getRequester();
        boolean sharedAutomation = false;
        // A requester may see another user's automation-raised request while it is still at
        // created status, if they are among the technicians of the automation's shared schedule.
        if(WorkFlowUserHandler.isRequester(loginId) && (requestor_id != null) && !requestor_id.equals(loginId) && (wfViewRequest.getAutomationId() != null) && (wFstatusId.intValue() == WorkFlowUtil.WORKFLOW_STATUS_CREATED))
        {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation",
                      new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"),(wfViewRequest.getAutomationId()),0));
            if (!dataObj.isEmpty())
            {
                Row row = dataObj.getFirstRow("ADSMAutomation");
                ArrayList<Long> loginIdList = SchedulerUtil.getSharedScheduleTechnicianList((Long) row.get("SCHEDULE_ID"));
                
                if(loginIdList.contains(loginId))
                {
                   sharedAutomation = true;
                }

            }
        }
        if(!sharedAutomation && (currentWorkFlow != 0) && reqStatus.compareTo(WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN) == 0 && (requestor_id != null) && !requestor_id.equals(loginId) && !(isAuthorizedToManage) && !(isAuthorizedToView)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
        // A request is unclosed when its status is still open but the rule has no next stage or
        // points to rejected.
        if((((currentWorkFlow == 0) || (currentWorkFlow == WorkFlowUtil.WORKFLOW_STATUS_REJECTED))  && reqStatus.compareTo(WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN) == 0)) {
            isUnClosed = true;
        }
        request.setAttribute("wfViewRequest",wfViewRequest);
        request.setAttribute("isAuthorizedToManage",isAuthorizedToManage);
        request.setAttribute("isUnClosed",isUnClosed);
    }
   
    /**
     * The JSON variant of the view check. It writes the request, permission flags, scheduling
     * details and, for managers, stage counts into responseObject. An unauthorized viewer gets
     * only isAuthorized=false.
     */
    public static void viewRequest(WFViewRequest wfViewRequest, HttpServletRequest request,JSONObject responseObject) throws Exception
    {
        Long loginId =(Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = (ADMPAuthObject)request.getSession().getAttribute("ADMP_AUTH_OBJECT");
        Long requestId          = wfViewRequest.getRequestId();
        Boolean isTechnician    = authObject.isTechnician();
        Integer wFstatusId      = wfViewRequest.getWorkflowStatus();
        BusinessWorkflowRule businessWorkflowRule   = BusinessWorkflowRule.getBusinessWorkflowRule(wfViewRequest.getWfRuleId());
        BusinessWorkflow businessWF = new BusinessWorkflow(requestId,loginId);
        int currentWorkFlow     = businessWorkflowRule.getNextElement(wFstatusId,wfViewRequest.getwFProcessedCount());
        
        Boolean isAuthorizedToManage = WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,wFstatusId,new Long(""+currentWorkFlow),loginId);
        // Editing is allowed for a manager, or for the requester when the handler allows edits at
        // the current status.
        boolean isAuthorizedToEdit = isAuthorizedToManage || WorkFlowUserHandler.isRequesterAuthorizedToEdit(loginId, wfViewRequest.getRequester(), wFstatusId);
        Boolean canChangeWFScheduledTime    = WorkFlowUserHandler.canChangeWFScheduledTime(requestId,wFstatusId,loginId);
        Long boardId = null;
        if(wFstatusId.equals(WORKFLOW_STATUS_CREATED) || wFstatusId.equals(WORKFLOW_STATUS_REVIEWED)|| wFstatusId.equals(WORKFLOW_STATUS_APPROVED)|| wFstatusId.equals(WORKFLOW_STATUS_COMMITED))
        {
            boardId = new Long(wFstatusId.intValue());
        }
        
        Boolean isAuthorizedToView = WorkFlowUserHandler.isAuthorizedToView(requestId,wFstatusId,boardId,loginId);
        Boolean isUnClosed = false;
        Integer reqStatus = wfViewRequest.getRequestStatus();
        Long requestor_id = wfViewRequest.getRequester();
        boolean sharedAutomation = false;

        // Unlike the servlet variant, the shared-automation check here is not limited to users in
        // the requester role.
        if((requestor_id != null) && !requestor_id.equals(loginId) && (wfViewRequest.getAutomationId() != null) && (wFstatusId.intValue() == WorkFlowUtil.WORKFLOW_STATUS_CREATED))
        {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation",
                      new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"),(wfViewRequest.getAutomationId()),0));
            if (!dataObj.isEmpty())
            {
                Row row = dataObj.getFirstRow("ADSMAutomation");
                ArrayList<Long> loginIdList = SchedulerUtil.getSharedScheduleTechnicianList((Long) row.get("SCHEDULE_ID"));
                
                if(loginIdList.contains(loginId))
                {
                   sharedAutomation = true;
                }

            }
        }
        if(!sharedAutomation && (currentWorkFlow != 0) && reqStatus.compareTo(WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN) == 0 && (requestor_id != null) && !requestor_id.equals(loginId) && !(isAuthorizedToManage) && !(isAuthorizedToView)) {
            responseObject.put("isAuthorized", false);
            return;
        }
        if((((currentWorkFlow == 0) || (currentWorkFlow == WorkFlowUtil.WORKFLOW_STATUS_REJECTED)) && reqStatus.compareTo(WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN) == 0)) {
            isUnClosed = true;
        }
        
        Long processedCount = 0L;
        Long remainingCount = 0L;
        // Counts stay 0 when the rule has no next stage. Otherwise the remaining count comes from
        // the rule for the next element and the processed count.
        if(currentWorkFlow != 0) {
            processedCount = wfViewRequest.getwFProcessedCount();
            remainingCount = businessWorkflowRule.getRemainingPrcessCount(currentWorkFlow,processedCount);
        }
        String executeComment = "";
        Long preWFStatusId = 0L;
        
        // Task-level modification flags are updated before serialization, so the JSON reflects
        // them.
        wfViewRequest.updateWfTasksAllowToModifyReqData(businessWF);
        JSONObject wfViewRequestJSON = wfViewRequest.serializeToJsonObject();
        Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);

        String dateFormat = (String)dateTimeFormat.get("dateFormat");
        String timeFormat = (String)dateTimeFormat.get("timeFormat");
        // Creation time is formatted with the user's date and time pattern and time zone.
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(dateFormat +" "+timeFormat);
        dateTimeFormatter.setTimeZone(TimeZone.getTimeZone(String.valueOf(dateTimeFormat.get("timeZone"))));
        wfViewRequestJSON.put("creationTime",dateTimeFormatter.format(new Date(wfViewRequest.getCreatedTime())));
        // Only a scheduled request reads the schedule mapping for its comment and previous status.
        // All others send an empty comment and 0.
        if(wfViewRequest.getWfStatusText().equals("admp.workflow.view_request.workflow_status.schedule")) {
            Hashtable requestDetails = WorkFlowUtil.getWFReqestScheduleMapping("REQUEST_ID", requestId);
            if(requestDetails.size() > 0 ) {
                executeComment = (String)requestDetails.get("COMMENT");
                preWFStatusId = (Long)requestDetails.get("PREV_WORKFLOW_STATUS");
            }
        }
        wfViewRequestJSON.put("executeComment",executeComment);
        wfViewRequestJSON.put("preWFStatusId",preWFStatusId);
        responseObject.put("wfViewRequest",wfViewRequestJSON);
        responseObject.put("isAuthorizedToManage",isAuthorizedToManage);
        responseObject.put("isAuthorizedToEdit",isAuthorizedToEdit);
        responseObject.put("canChangeWFScheduledTime",canChangeWFScheduledTime);
        responseObject.put("isUnClosed",isUnClosed);
        responseObject.put("loginId",loginId);
        // Stage details are sent only to users authorized to manage. modificationAccess also needs
        // technician status or a next stage of 2.
        if(isAuthorizedToManage) {
            responseObject.put("nextStage",currentWorkFlow);
            responseObject.put("processedCount",processedCount);
            responseObject.put("remainingCount",remainingCount);
            responseObject.put("modificationAccess",businessWF.isAllowToModifyWorkflowStatus() && (isTechnician || currentWorkFlow == 2));
            responseObject.put("processResentRequest",wfViewRequest.processResentRequest(currentWorkFlow));
            if(currentWorkFlow != 0) {
                // stageCount is the rule's next element after approved at one more than the
                // processed count.
                responseObject.put("stageCount",BusinessWorkflowRule.getBusinessWorkflowRule(wfViewRequest.getWfRuleId()).getNextElement(WorkFlowUtil.WORKFLOW_STATUS_APPROVED, processedCount+1));
            }
        }
        // Only the requester, or a user for whom isEnabledHDT is true, may change the request's
        // input.
        responseObject.put("isAuthorizedToModifyInput", loginId.equals(requestor_id) || authObject.isEnabledHDT());
    }
    
    /**
     * Fills the bulk execute form for a workflow request page: it loads the objects, narrows them
     * to the macro assignment if one applies, computes the columns to show, and puts the rows,
     * sorted columns and template count on the request.
     */
    public static void setUserDetailsRows(HttpServletRequest request,FcBulkExecuteFormBean fcBulkExecuteFormBean,HashMap resultMap,AdventNetResourceBundle rb,Integer workflowStatus,Long reqMonitorTaskId){
        HttpSession session = request.getSession();
        Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        fcBulkExecuteFormBean.setWorkflowPage(true);
        Long requestId = new Long(request.getParameter("requestId"));
        Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
        Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
        ArrayList objectIndexList = null;
        // A technician assigned through a macro sees only the objects keyed to that macro.
        // Otherwise null is passed, with no index list.
        if(isMacroBasedTechnician){
            objectIndexList = new ArrayList();
            String macro = (String)macroHash.get("MACRO");
            Hashtable hash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
            Set keys = hash.keySet(); 
            objectIndexList.addAll(keys);
        }
        JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails((Long)null, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), objectIndexList, fcBulkExecuteFormBean.getDomainName(), loginId, rb, fcBulkExecuteFormBean.getStartIndex(), fcBulkExecuteFormBean.getRange(), null, request, fcBulkExecuteFormBean.getActionId(), false, fcBulkExecuteFormBean.getDPValues());
        // The total count is the number of objects returned for the current start and range, not a
        // separate count query.
        fcBulkExecuteFormBean.setTotalCount(objectDetailsArray.length());
		JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
		boolean skipEmptyValueFieldsForDisplay=false;
		Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
		// Template category 6 hides fields with empty values from the column list.
		if(templateCategoryId!=null && templateCategoryId.compareTo(Long.valueOf(6L)) == 0){
			skipEmptyValueFieldsForDisplay = true;
		}
		FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList, skipEmptyValueFieldsForDisplay);
		ArrayList sortedColumnsList = FcBulkExecuteFormFlow.sortColumnsList(columnsList);
		JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray,rb);
        ArrayList<Properties> list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), Boolean.FALSE.booleanValue(), workflowStatus, reqMonitorTaskId);
        request.setAttribute("templateListSize",list.size());
        FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
        fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
        request.setAttribute("objectsList",objectsList);
        request.setAttribute("taskDetailsId", reqMonitorTaskId);
        request.setAttribute("sortedColumnsList",sortedColumnsList);
    }
    
    /**
     * The JSON variant of setUserDetailsRows. It loads all objects with -1 paging and slices them
     * by pageNavigation's startIndex and range. The total count, sorted columns and a layout hint
     * are written to responseObj.
     */
    public static void getUserDetailsRows(HttpServletRequest request,Hashtable fcBulkExecuteParams,HashMap resultMap,AdventNetResourceBundle rb,Integer workflowStatus,Long reqMonitorTaskId,JSONObject responseObj, Long requestId){
        HttpSession session = request.getSession();
        Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try{
            Long templateCategoryId = (Long) fcBulkExecuteParams.get("templateCategoryId");
            String domainName = (String) fcBulkExecuteParams.get("domainName");
            JSONObject pageNavigation = (JSONObject) fcBulkExecuteParams.get("pageNavigation");
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            Long actionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
            Hashtable dpValues = FcLayoutUtil.getDPValues(templateCategoryId, loginId, domainName, rb, true);
            
            Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
            Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
            ArrayList objectIndexList = null;
            if(isMacroBasedTechnician){
                objectIndexList = new ArrayList();
                String macro = (String)macroHash.get("MACRO");
                Hashtable hash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
                Set keys = hash.keySet(); 
                objectIndexList.addAll(keys);
            }
            // All objects are fetched with -1, -1, so totalCount below is the full object count,
            // not the size of the page.
            JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails((Long)null, (Long)fcBulkExecuteParams.get("userCreationID"), templateCategoryId, objectIndexList, domainName,loginId,rb, -1, -1, "OBJECT_INDEX_ID", request, actionId, false, dpValues);
            JSONArray objectsList = FcExecuteFormFlow.getValuesJSON(objectDetailsArray,pageNavigation.getInt("startIndex"), pageNavigation.getInt("range"),rb);
            JSONObject columnsList = new JSONObject();
            FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
            JSONArray sortedColumnsList = FcBulkExecuteFormFlow.sortColumnsJSONList(columnsList);
            responseObj.put("objectsList", objectsList);
            responseObj.put("sortedColumnsList", sortedColumnsList);
            pageNavigation.put("totalCount", objectDetailsArray.length());
            responseObj.put("pageNavigation", pageNavigation);
            String layoutView = "layoutTableView";
            // A single object uses the form layout; zero or several use the table layout.
            if(objectDetailsArray.length()==1)
            {
                layoutView ="layoutView";
            }
            responseObj.put("layoutView", layoutView);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Maps login ids to display names. For the built-in authentication domain the stored name is a
     * resource key and is translated; other names are shown as DOMAIN\name. A later row with the
     * same login id overwrites an earlier one.
     */
    public static HashMap<Long, String> getWFUsersMap(ArrayList<Hashtable> list, AdventNetResourceBundle rb){
        HashMap<Long, String> usersList = new HashMap<Long,String>();
        for(Hashtable hash : list){
            Long loginId = (Long)hash.get("LOGIN_ID");
            String name = (String)hash.get("FULL_NAME");
            String domainName = (String) hash.get("DOMAINNAME");
            String displayName = "";
            if (domainName.equalsIgnoreCase("ADManager Plus Authentication")) {
                    displayName = rb.getString(name);
            } else {
                    displayName = domainName + "\\" + name ;
            }
            usersList.put(loginId, displayName);        
        }
        return usersList;
    }
    /**
     * Builds the request-list column descriptors with a translated name, id, sort flag and pixel
     * width. Subject becomes the action link. Login id allows multi-selection without sorting, and
     * rule id is not sortable. Other columns are 150px.
     */
    public static JSONArray getDefaultColumnListJson(ArrayList columnList, AdventNetResourceBundle rb,int maxDescriptionLength) 
    {
        JSONArray columnListJson = new JSONArray();
        try 
        {
            for(int i=0; i<columnList.size(); i++)
            {
        	JSONObject columnJson = new JSONObject();
        	HashMap column = (HashMap)columnList.get(i);
        	columnJson.put("columnDispName", rb.getString((String)column.get("ATTRIB_DISP_NAME")));
        	columnJson.put("columnName", (column.get("WF_ATTRIB_ID")).toString());
        	columnJson.put("IS_SORT", true);
                // REQUEST_ID's 100px is replaced by 150px in the final else, because the second if
                // chain does not name REQUEST_ID.
                if (column.get("ATTRIB_COLUMN_NAME").toString().equalsIgnoreCase("REQUEST_ID")) {
                    columnJson.put("colWidth", "100px");
                }
                if (column.get("ATTRIB_COLUMN_NAME").toString().equalsIgnoreCase("SUBJECT")) {
                    columnJson.put("isActionLink", true);
                    columnJson.put("colWidth", "150px");
                } else if (column.get("ATTRIB_COLUMN_NAME").toString().equalsIgnoreCase("LOGIN_ID")) {
                    columnJson.put("isMultiSelection", true);
                    columnJson.put("IS_SORT", false);
                    columnJson.put("colWidth", "185px");
                } else if (column.get("ATTRIB_COLUMN_NAME").toString().equalsIgnoreCase("RULE_ID")) {
                    columnJson.put("IS_SORT", false);
                    columnJson.put("colWidth", "150px");
                }
                else if (column.get("ATTRIB_COLUMN_NAME").toString().equalsIgnoreCase("DESCRIPTION")) {
                  // The description width follows the longest description: below 250 gives 200px,
                  // below 500 gives 350px, and otherwise 500px. For example, 180 gives 200px and
                  // 300 gives 350px.
                  if(maxDescriptionLength < 250)
                  {
                      maxDescriptionLength = 200;
                  }
                  else if(maxDescriptionLength < 500)
                  {
                      maxDescriptionLength = 350;
                  }
                  else
                  {
                      maxDescriptionLength = 500;
                  }
                    columnJson.put("colWidth",maxDescriptionLength+"px");  
                } 
                else {
                    columnJson.put("colWidth", "150px");
                }
        	columnListJson.put(columnJson);
            }
        }
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
        return columnListJson;
    }

    /**
     * Runs the listener's single-value customisation on copies of the inputs and returns the rows
     * as HashMaps. The attribute with id 1101454 is left out of the copied attribute list. Because
     * Hashtable and Properties reject null keys and values, a row with a null value throws. If
     * that happens before the result list is rebuilt, the input list is returned unchanged.
     */
    public static ArrayList getCustomizedSingleValues(ArrayList attributeList, ArrayList resultList, Long loginId, AdventNetResourceBundle rb) 
    {
        try 
        {
            ArrayList tempAttrList = new ArrayList();
            ArrayList tempResultList = new ArrayList();

            for(Object o: attributeList)
            {
                Properties p = new Properties();
                Map attr = (Map)o;

                if(((Integer)attr.get("ATTRIB_ID")).intValue()!=1101454)
                {
                    p.putAll(attr);
                    tempAttrList.add(p);
                }
            }

            for(Object m: resultList)
            {
                Hashtable h = new Hashtable();
                h.putAll((Map)m);
                tempResultList.add(h);
            }

            // The listener changes tempResultList in place, and that list is then copied back into
            // new HashMaps.
            ListenerUtil.getCustomizedSingleValues(tempAttrList, tempResultList, loginId, rb);

            resultList = new ArrayList();

            for(Object h: tempResultList)
            {
               HashMap m = new HashMap();
               m.putAll((Hashtable)h);

               resultList.add(m);
            }
        }
        catch (Exception e) 
        {
         e.printStackTrace();   
        }

        return resultList;
    }

    /**
     * Builds the timeline JSON for a request. History entries are grouped into consecutive stage
     * blocks with icons and colours. While the request is still waiting, a final block lists the
     * users it waits on: the assigned technicians, or the board members not excluded.
     */
    public static JSONArray getRequestWorkFlowDetailsObj(Long requestId, Long loginId,AdventNetResourceBundle rb)
    {
        JSONArray wfjsonArray = new JSONArray();
	try
	{
            // These arrays run in parallel and are indexed by workflow element id minus 2. For
            // example, element 2 takes the first icon, colour and status key. The waiting keys are
            // indexed by the next status minus 2.
            String[]wfstatusIcons=new String[]{"icn-tick-circle-violet","icn-tick-circle-blue","icn-tick-circle-green","icn-block-circle-red","icn-cross-circle-red","icn-cancel-circle-red","icn-timer-circle-blue","icn-alert-circle-orange"};
            String[]wfStatusColors=new String[]{"status-violet","status-blue","status-green","status-red","status-red","status-red","status-blue","status-orange"};
            String[]wfWaitingStatuskeys=new String[]{"admp.workflow.view_request.workflow_status.waiting_for_review","admp.workflow.view_request.workflow_status.waiting_for_approval","admp.workflow.view_request.workflow_status.waiting_for_execution","admp.workflow.requests.assigned_closed_requests"};
            String[]wfStatusKeys=new String[]{"admp.workflow.view_request.workflow_status.reviewed","admp.workflow.view_request.workflow_status.approved","admp.workflow.view_request.workflow_status.committed",
                    "admp.workflow.view_request.workflow_status.rejected","admp.workflow.view_request.status.closed","admp.workflow.view_request.workflow_status.canceled","admp.workflow.view_request.workflow_status.schedule","admp.reports.user.pwd_exp_date.expired"};
            String[]wfStatus=new String[]{"admp.adexplorer.history.workflow_details.reviewed","admp.adexplorer.history.workflow_details.approved","admp.adexplorer.history.workflow_details.executed",
                    "admp.adexplorer.history.workflow_details.rejected","admp.adexplorer.history.workflow_details.closed",
                    "admp.adexplorer.history.workflow_details.canceled","admp.adexplorer.history.workflow_details.scheduled","admp.adexplorer.history.workflow_details.expired"};
            Hashtable loginIdvsName = HelpdeskUtil.getLoginIdvsName(rb);
            HashMap<String,ArrayList> hashWfDetails = new LinkedHashMap<String,ArrayList>();
            Hashtable statusHash = WorkFlowClientUtil.getRequestWorkflowStatusHash(requestId);
            Integer status = (Integer) statusHash.get("WORKFLOW_STATUS");
            Integer nextStatus = (Integer)statusHash.get("NEXT_WORKFLOW_STATUS");
            ArrayList<HashMap> wfProcessList = WorkFlowUtil.getRequestWorkFlowDetails(requestId, loginId);
            Iterator wfItr = wfProcessList.iterator();
            HashSet completedStageIds = new HashSet();
            ArrayList<Long> completedUserIds = new ArrayList<Long>();
            int flowCount = 1;
            int stageCount = 1;
            int prevStage =0;
            // Each history entry is added to a group keyed flow_stage_element in a LinkedHashMap,
            // so the groups keep the order of the history.
            while(wfItr.hasNext())
            {
                HashMap wfMap = (HashMap)wfItr.next();
                Long modifierId = (Long)wfMap.get("workflow_modifier_id");
                
                // Every modifier must be present in the id-to-name table, or the null lookup
                // throws and the whole timeline falls back to the empty array.
                Hashtable hash = (Hashtable) loginIdvsName.get(modifierId);
                String fullName = (String)hash.get("fullName");
                String domainName = (String)hash.get("domainName");
                
                int wf_id = (Integer)wfMap.get("workflow_element_id");
                
                JSONObject workflowDetails = new JSONObject();
                if (domainName.equalsIgnoreCase("ADManager Plus Authentication")) {
                        fullName = rb.getString(fullName);
                } else {
                        fullName = domainName + "\\" + fullName ;
                }
                workflowDetails.put("requesterName", fullName);
                workflowDetails.put("modifierId",modifierId);
                workflowDetails.put("modifiedTime",DateTimeUtil.formatDate((Long)wfMap.get("modified_time"),loginId));
                workflowDetails.put("imgPath","emberapp/assets/images/avatar.png");
                // Element 1 marks a resend. It starts a new flow and clears the stages seen, so
                // repeated stages after a resend do not bump stageCount.
                if (wf_id==1)
                {
                    workflowDetails.put("statusText",rb.getString("admp.adexplorer.history.workflow_details.resended"));
                    completedStageIds = new HashSet();
                    flowCount++;
                }
                else
                {
                    workflowDetails.put("statusText",rb.getString(wfStatus[wf_id-2]));  
                }
                // A stage seen earlier that returns after a different stage opens a new stage
                // group. For example, elements 2, 3, 2 give the keys 1_1_2, 1_1_3 and 1_2_2.
                if(prevStage != 0 && prevStage != wf_id && completedStageIds.contains(wf_id))
                {
                    stageCount++;
                }
                // Users who already acted at the pending next stage are recorded, so the waiting
                // lists below leave them out.
                if(nextStatus != null && wf_id == nextStatus)
                {
                    completedUserIds.add(modifierId);
                }
                prevStage = wf_id;
                hashWfDetails.computeIfAbsent(flowCount +"_"+stageCount+"_"+wf_id, k -> new ArrayList()).add(workflowDetails);
                completedStageIds.add(wf_id);
            }
           
            for(Map.Entry<String,ArrayList> entry: hashWfDetails.entrySet()) {
                JSONObject jsonEntry = new JSONObject();
                String flowId = entry.getKey();
                // The element id is read back from the third part of the key to pick the block's
                // text and icon.
                int wf_id = Integer.parseInt(flowId.split("_")[2]);
                if (wf_id==1) 
                {   
                   jsonEntry.put("requesterText",rb.getString("admp.workflow.view_request.workflow_status.resended"));
                   jsonEntry.put("wfIcon","icn-refresh-circle-darkgreen");
                   jsonEntry.put("wfStatusColor", "status-darkgreen");
                }
                else
                {   

                    jsonEntry.put("requesterText",rb.getString(wfStatusKeys[wf_id-2]));
                    jsonEntry.put("wfIcon",wfstatusIcons[wf_id-2]);
                    jsonEntry.put("wfStatusColor", wfStatusColors[wf_id-2]);
                }
                jsonEntry.put("requestStageArr",entry.getValue());
                wfjsonArray.put(jsonEntry);
            }
            
            // Whether review has been completed is taken from the stages seen since the last
            // resend. The waiting-list query uses it.
            boolean isReviewStageCompleted = completedStageIds.contains(WorkFlowUtil.WORKFLOW_STATUS_REVIEWED);

            if(nextStatus >= 2 && status < 4)
            {
                //get users who are assigned to the request in new table
                ArrayList waitingForList = getRequestWaitingForList(requestId,loginIdvsName,statusHash,completedUserIds, rb, isReviewStageCompleted);
                // Assigned technicians are shown when any remain. Otherwise every member of the
                // next stage's board is listed, except excluded users and users who already acted.
                if(!waitingForList.isEmpty())
                {
                    JSONObject jsonEntry = new JSONObject();
                    jsonEntry.put("requesterText",rb.getString(wfWaitingStatuskeys[nextStatus-2]));
                    jsonEntry.put("wfIcon","icn-timer-circle-brown");
                    jsonEntry.put("wfStatusColor", "status-brown");
                    jsonEntry.put("requestStageArr",waitingForList);
                    wfjsonArray.put(jsonEntry);
                }
                else
                {
                    //Get allows users for the board if it remains unassigned.
                    ArrayList usersList = new ArrayList();
                    Hashtable<Long,ArrayList<Hashtable>> boardMembersHash = WorkFlowUserHandler.getBoardMembers();
                    ArrayList<Hashtable> everyoneList = boardMembersHash.get(new Long(nextStatus));
                    ArrayList excludedList = getRequestExcludedWFTechLoginIds(requestId);
                    for(Hashtable hash : everyoneList)
                    {
                        Long wfTechLoginId = (Long) hash.get("LOGIN_ID");
                        if(excludedList.contains(wfTechLoginId) || completedUserIds.contains(wfTechLoginId))
                        {
                            continue;
                        }
                        String fullName = (String)hash.get("FULL_NAME");
                        String domainName = (String)hash.get("DOMAINNAME");
                        if (domainName.equalsIgnoreCase("ADManager Plus Authentication")) {
                            fullName = rb.getString(fullName);
                        } else {
                            fullName = domainName + "\\" + fullName ;
                        }
                        Properties prop = new Properties();
                        prop.put("requesterName", fullName);
                        prop.put("imgPath","emberapp/assets/images/avatar.png");
                        prop.put("loginId",(Long)hash.get("LOGIN_ID"));
                        usersList.add(prop);
                    }
                    JSONObject jsonEntry = new JSONObject();
                    jsonEntry.put("requesterText",rb.getString(wfWaitingStatuskeys[nextStatus-2]));
                    jsonEntry.put("wfIcon","icn-timer-circle-brown");
                    jsonEntry.put("wfStatusColor", "status-brown");
                    jsonEntry.put("requestStageArr",usersList);
                    wfjsonArray.put(jsonEntry);
                }
            } 
       }
       catch(Exception e)
       {
           e.printStackTrace();
       }
       
       return wfjsonArray;
   }
    
    /**
     * Reads the request's status, workflow status and process count. RULE_ID and
     * NEXT_WORKFLOW_STATUS are added only when non-null. A missing request gives an empty table,
     * and the connection is closed in every case.
     */
    public static Hashtable getRequestWorkflowStatusHash(Long requestId){
        Hashtable statusHash = new Hashtable();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
            Criteria crit = new Criteria(Column.getColumn("ADSMRequests","REQUEST_ID"),requestId,0);
            query.addSelectColumn(Column.getColumn("ADSMRequests","*"));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // If several rows matched, the last one read would overwrite the earlier values.
            while (dataSet.next()){
                Integer status = (Integer)dataSet.getValue("STATUS");
                Integer wf_status = (Integer)dataSet.getValue("WORKFLOW_STATUS");
                Long processedCount = (Long)dataSet.getValue("WORKFLOW_PROCESS_COUNT");
                Long ruleId = (Long)dataSet.getValue("RULE_ID");
                Integer nextStatus = (Integer)dataSet.getValue("NEXT_WORKFLOW_STATUS");
                statusHash.put("STATUS",status);
                statusHash.put("WORKFLOW_STATUS",wf_status);
                statusHash.put("WORKFLOW_PROCESS_COUNT",processedCount);
                if(ruleId != null){
                    statusHash.put("RULE_ID",ruleId);
                }
                if(nextStatus != null){
                    statusHash.put("NEXT_WORKFLOW_STATUS",nextStatus);
                }
            }    
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return statusHash;
    }
    
    /**
     * Lists the technicians the request is waiting on. The stage to filter technician mappings by
     * is worked out from the rule's process order, the current status and the processed count.
     * Users already listed or who already acted are skipped. When every mapped user has acted and
     * nobody remains, the admin login is returned as the waiting user.
     */
    public static ArrayList getRequestWaitingForList(Long requestId, Hashtable loginIdvsName,Hashtable statusHash, ArrayList completedUserIds, AdventNetResourceBundle rb, boolean isReviewStageCompleted){
        ArrayList waitingForList = new ArrayList();
        try{
            Long ruleId = (Long)statusHash.get("RULE_ID");
            Integer nextWfElementId = (Integer) statusHash.get("NEXT_WORKFLOW_STATUS");
            Integer status = (Integer) statusHash.get("WORKFLOW_STATUS");
            Long wfProcessedCount = (Long) statusHash.get("WORKFLOW_PROCESS_COUNT");
            Hashtable ruleIdvsDetails = WFRequestListViewController.getAssigningRuleDetails(rb);
            Criteria statusCrit = null;
            if(ruleId!=null){
                Hashtable orderHash = (Hashtable)((Hashtable)ruleIdvsDetails.get(ruleId)).get("PROCESS_ORDER");
                // Without a stored next status, the next element is derived from the current one.
                // Since the first lookup is the current status, whose count is 1, the loop stops
                // on its first pass with status+1. For example, status 2 gives 3.
                if(nextWfElementId == null)
                {
                    nextWfElementId = status;
                    Integer actualProcessCount = (Integer)orderHash.get(status);
                    if(actualProcessCount.equals(1))
                    {
                        do
                        {
                            Integer count = (Integer)orderHash.get(nextWfElementId++);
                            if(count == null)
                            {
                               nextWfElementId = 0; 
                               break;
                            }
                            if(count.equals(0))
                            {
                                continue;
                            }
                            break;
                        }while(true);
                    }
                }
                // Committed, canceled, rejected and closed requests add no stage filter, so every
                // mapped technician who is not excluded is considered.
                if((status.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED) == 0) || (status.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CANCELED) == 0) || (status.compareTo(WorkFlowUtil.WORKFLOW_STATUS_REJECTED) == 0)||(status.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CLOSED) == 0)){
                    // finished requests get no stage filter
                }else if((status.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CREATED) != 0 && wfProcessedCount.compareTo(0L) != 0 && (((Integer)orderHash.get(status)).compareTo(wfProcessedCount.intValue()) > 0)) || nextWfElementId.compareTo(0)==0) {
                    if(wfProcessedCount.compareTo(0L) > 0 && (((Integer)orderHash.get(status)).compareTo(wfProcessedCount.intValue()) > 0)){
                        Integer count;
                        Integer previousWFElementId = status;
                        do {
                            Integer integer = previousWFElementId;
                            previousWFElementId = previousWFElementId-1;
                            count = (Integer)orderHash.get(integer);
                            if(count==null)
                                break;
                            if(count.equals(0))
                                continue;
                            break;
                        }while(true);
                        statusCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","WORKFLOW_STATUS"),previousWFElementId,0);
                    }
                }else if(status.compareTo(nextWfElementId)==0 && nextWfElementId.equals(WorkFlowUtil.WORKFLOW_STATUS_APPROVED) && !isReviewStageCompleted){
                    statusCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","WORKFLOW_STATUS"),status-2,0);
                }else if(status.compareTo(nextWfElementId)==0){
                    statusCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","WORKFLOW_STATUS"),status-1,0);
                }else{
                    statusCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","WORKFLOW_STATUS"),status,0);
                }        
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRequestVsTechnicianMapping"));
            Criteria criteria = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","REQUEST_ID"),requestId,0);
                        // The two exclusion types are applied here with comparison code 9, while
                        // getRequestExcludedWFTechLoginIds uses code 8 with the same list.
                        criteria=criteria.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","EXCLUDE_TYPE"),new Long[]{WFRuleConstants.EXCLUDED_NOT_ASSIGNED, WFRuleConstants.EXCLUDED_ASSIGNED},9));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping","*"));
            if(statusCrit!=null)
                criteria = criteria.and(statusCrit);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("WFRequestVsTechnicianMapping");
            ArrayList<Long> uniqueIds = new ArrayList<Long>();
                        //Get users with task table
            while(iterator.hasNext()) {
                Row r = (Row)iterator.next();
                Long id = (Long)r.get("LOGIN_ID");
                // Each login id is listed once. It is still added to uniqueIds when skipped as
                // completed, so the admin fallback below can tell that every mapped user has
                // acted.
                if(!uniqueIds.contains(id) && !completedUserIds.contains(id)){
                Properties prop = new Properties();
                Hashtable hash = (Hashtable) loginIdvsName.get(id);
                        String fullName = (String) hash.get("fullName");
                        String domainName = (String) hash.get("domainName");
                        if (domainName.equalsIgnoreCase("ADManager Plus Authentication")) {
                                fullName = rb.getString(fullName);
                        }
                        else {
                                fullName = domainName + "\\" + fullName ;
                        }
                prop.put("requesterName", fullName);
                prop.put("imgPath","emberapp/assets/images/avatar.png");
                prop.put("loginId",id);
                waitingForList.add(prop);
                }
                uniqueIds.add(id);
            }
                        //Get users with completed stage and also in waitingFor
                        if(!completedUserIds.isEmpty() && uniqueIds.containsAll(completedUserIds) && waitingForList.isEmpty()){
                // The admin fallback is added only when completed users exist, all of them are
                // mapped to this request, and no one else is waiting.
                Properties prop = new Properties();
                Hashtable hash = (Hashtable) loginIdvsName.get(CommonUtil.ADMIN_LOGIN_ID);
                        String fullName = (String) hash.get("fullName");
                        String domainName = (String) hash.get("domainName");
                        if (domainName.equalsIgnoreCase("ADManager Plus Authentication")) {
                                fullName = rb.getString(fullName);
                        }
                        else {
                                fullName = domainName + "\\" + fullName ;
                        }
                prop.put("requesterName", fullName);
                prop.put("imgPath","emberapp/assets/images/avatar.png");
                prop.put("loginId",CommonUtil.ADMIN_LOGIN_ID);
                waitingForList.add(prop);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return waitingForList;
    }
    
    /**
     * Returns the login ids mapped to the request under either exclusion type, one entry per row,
     * so duplicates are kept. The connection is closed in every case.
     */
    public static ArrayList getRequestExcludedWFTechLoginIds(Long requestId){
        ArrayList excludedList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRequestVsTechnicianMapping"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping","LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping","REQUEST_ID"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping","EXCLUDE_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","REQUEST_ID"),requestId,0);
                        criteria=criteria.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","EXCLUDE_TYPE"),new Long[]{WFRuleConstants.EXCLUDED_NOT_ASSIGNED, WFRuleConstants.EXCLUDED_ASSIGNED},8));
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
                        while (dataSet.next()){
                            Long id = (Long)dataSet.getValue("LOGIN_ID");
                            excludedList.add(id);
                        }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return excludedList;
    }
}
