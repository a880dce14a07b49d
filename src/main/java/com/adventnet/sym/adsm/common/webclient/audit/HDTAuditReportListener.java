/*
 * Exports technician audit reports through JasperReports as PDF, HTML, XLS, XLSX or CSV, either
 * written under a given directory or streamed to an HTTP response. The exportReport overloads all
 * lead to one method, which narrows the view columns, resolves the jrxml template and the
 * technician login ids, and then dispatches to a standard view or a summary view. The standard
 * view is one table with a per-object subreport; the summary view is a table print followed by one
 * details print per audited object. Rows come from HDTAuditSchedulerUtil, either by technicians
 * and time range or by explicit object ids, and the finished prints go to auditReportExporter, or
 * to auditReportExporterWithHugeData when a request-driven summary export has saved its prints to
 * temp files. The static rb, basepath and exportFileName are shared by every instance, so the
 * public entry points set them before the private builders read them.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.delegation.HDTReportListener;
import com.adventnet.sym.adsm.common.webclient.fileserver.ReportJRRewindableDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.ZipUtility;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapArrayDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONObject;

/**
 * Implements AuditTask. The reportId chosen at construction selects the report metadata row and
 * the view columns that every export method uses.
 */
public class HDTAuditReportListener implements AuditTask
{
    /**
     * Shared logger; the two exporters use it only to record a format they do not recognise.
     */
    protected static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Report id passed to ReportHandler and ReportAttributeHandler; it decides the report name,
     * description, stored template file and view columns.
     */
    protected Integer reportId = 0;
    /**
     * Static, so each constructor replaces this list for all instances; the export methods work
     * from their own techList parameter instead.
     */
    private static ArrayList techList = null;
    /**
     * Static bundle that exportReport and exportData overwrite with the caller's bundle. Every
     * later getString in this class, including the static getDetailsString, reads whichever bundle
     * was set last.
     */
    public static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    /**
     * Install root, read from the product.home system property or from server.home when that is
     * unset; it is recomputed on each export.
     */
    protected static String productHome = null;
	/**
	 * Web application root, ending in a separator, under which the jrxml, compiled jasper and temp
	 * directories are resolved. It is set in exportReport, exportData and exportConsolidatedReport
	 * before any template is loaded.
	 */
	protected static String basepath = null;
	/**
	 * Row count of the last export on this instance, returned by getExportRowCount.
	 */
	protected int exportCount = 0;
    // Rows filled into one print per chunk when exporting large reports
    protected static int splitNumber = 60000 + 1;
    /**
     * Static name of the file produced by the most recent export from any instance, set after each
     * exporter call.
     */
    protected static String exportFileName = "";

    /**
     * Defaults to report id 7003 when no id is given.
     */
    public HDTAuditReportListener ()
    {
        this.reportId = new Integer (7003);
        this.techList = new ArrayList();
    }

    /**
     * Binds the same export logic to another report id, which changes the metadata row and the
     * view columns that are looked up.
     */
    public HDTAuditReportListener (Integer reportId)
    {
        this.reportId = reportId;
        this.techList = new ArrayList();
    }

    /**
     * Scheduler-style entry with no HTTP request or response, so output has to go to filePath.
     * Criteria, sort and object ids are left null, and the selected column list is forwarded to
     * narrow the view columns.
     */
    public boolean exportReport (String schedulerName, String filePath, String attachmentType, String format, ArrayList techList, Long loginId, long startTime, long endTime, ArrayList selectedColumnList, AdventNetResourceBundle rb)
    {
        return this.exportReport (schedulerName, filePath, attachmentType, format, techList, loginId, startTime, endTime, null, null, null, null, null, rb, null, null, null, false, null, selectedColumnList);
    }

    @Override
    public boolean exportReport (String schedulerName, String filePath, String attachmentType, String format, ArrayList techList, Long loginId, long startTime, long endTime, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb, Long objectIds[], Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime, ArrayList selectedColumnList, JSONObject params){
        return false;
    }
    /**
     * Exports a fixed set of audited objects. With no technician list the row count stays zero, so
     * rows are read through the notification query from objectIds, and the bundle comes from the
     * login's default locale. Zero is passed as both start and end time, and the boolean result is
     * dropped.
     */
    public void exportReport (String filePath, String attachmentType, String format, Long loginId, Long objectIds[], Hashtable resultList, ArrayList viewColumnList)
    {
        long startTime = 0;
        Locale locale = I18NUtil.getDefaultLocale (loginId);
        AdventNetResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getResourceBundle (locale); 
        this.exportReport (null, filePath, attachmentType, format, null, loginId, startTime, startTime, null, null, null, null, null, resourceBundle, objectIds, resultList, viewColumnList, false, null);
    }
    
    /**
     * Same as the full overload, with no object ids, detail filters or archive data.
     */
    @Override
    public boolean exportReport (String schedulerName, String filePath, String attachmentType, String format, ArrayList techList, Long loginId, long startTime, long endTime, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb)
    {
        return this.exportReport (schedulerName, filePath, attachmentType, format, techList, loginId, startTime, endTime, response, request, ascending, sortColumn, criteria, rb, null, null, null, false, null);
    }

    /**
     * Supplies an empty selected column list, which keeps every view column because the column
     * filter runs only when that list is non-empty.
     */
    public boolean exportReport (String schedulerName, String filePath, String attachmentType, String format, ArrayList techList, Long loginId, long startTime, long endTime, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb, Long objectIds[], Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime){
        return this.exportReport ( schedulerName,  filePath,  attachmentType,  format,  techList,  loginId,  startTime,  endTime,  response,  request,  ascending,  sortColumn,  criteria,  rb,  objectIds,  resultList, viewColumnList,  fetchArchiveData,  archiveTime, new ArrayList());
    }
    /**
     * Main export path. It returns the value from exportAuditReport, which is false only when
     * there are no technician rows and no object ids were given; an exception leaves the initial
     * true in place. After the export, the written files may be zipped and then deleted from
     * filePath, depending on attachmentType and the export protection setting.
     */
    @Override
    public boolean exportReport (String schedulerName, String filePath, String attachmentType, String format, ArrayList techList, Long loginId, long startTime, long endTime, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb, Long objectIds[], Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime, ArrayList selectedColumnList)
    {
    // The format can carry the view as a suffix after an underscore: "pdf_summary" becomes format
    // "pdf" with reportType "summary". A plain "pdf" keeps the standard view, and only the first
    // two parts are read.
    String reportType = "standard";
    boolean isEmptyReport = true;
    this.rb = rb;
    if (format.contains("_")){
         String[] parts = format.split("_");
         format = parts[0];
         reportType = parts[1];
    }
    // Spreadsheet and CSV output always uses the standard view; "xlsx_summary" contains "xls", so
    // it is demoted to standard here.
    if(reportType != null && reportType.equals("summary") && format != null){
        if(format.toLowerCase().indexOf("xls") != -1 || format.toLowerCase().indexOf("csv") != -1){
            reportType = "standard";
        }
    }
	try
    {
        // Fetches the login's view columns. The loop iterates a clone, so removing entries from
        // attributelist does not shift the loop index.
        ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
        ArrayList attribListTemp = (ArrayList)attributelist.clone();
        for(int i = 0; i < attribListTemp.size(); i++){
            Properties attribProp = (Properties)attribListTemp.get(i);
            Integer attribId = (Integer)attribProp.get("ATTRIB_ID");
            
            // A column is kept only when selectedColumnList holds its ATTRIB_ID, compared as an
            // Integer. For example, columns 11145, 11146 and 11150 with a selection of [11145]
            // leave only 11145, and an empty selection keeps them all.
            if(selectedColumnList.size() > 0 && !selectedColumnList.contains(attribId)) {
                attributelist.remove(attribProp);
            }
        }
        // Defaults to PDF when no format was given.
        if(format == null){
            format = "pdf";
        }
        // Report metadata comes from the first ADSMReports row of this reportId. Its DESCRIPTION
        // is a resource key that is localized into the "desc" parameter.
        DataObject obj = ReportHandler.getReportDetails(reportId);
        Row r = obj.getFirstRow("ADSMReports");
        String reportFileName = (String)r.get("REPORT_FILE_NAME");
        String reportName = (String)r.get("REPORT_NAME");
        HashMap inputs = new HashMap();
        inputs.put("desc", this.rb.getString((String)r.get("DESCRIPTION")));
        // The generation date is the current time, formatted in the login's date format.
        inputs.put("date", DateTimeUtil.getDateFormat(loginId).format(System.currentTimeMillis()));
        // The standard view always uses AuditReport.xml; the summary view keeps the
        // REPORT_FILE_NAME stored for the report.
        if(reportType.equals("standard")){
        reportFileName = "AuditReport.xml";
        }
        // Resolves the install root and the shared basepath before any template path is built. The
        // private builders read basepath, so this step must come before the dispatch below.
        this.productHome = System.getProperty("product.home");
		if (this.productHome == null)
		{
			this.productHome = System.getProperty("server.home");
		}
        this.basepath = this.productHome+File.separator+"webapps"+File.separator+"adsm"+File.separator;
        // The template name becomes an absolute path under jasperreports/jrxml.
        reportFileName = this.basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
        ArrayList techIds = new ArrayList();
        Long[] technicians = null;
        // Expands technician entries into login ids. A USER_DATA entry adds its TECHNICIAN_ID, and
        // a GROUP_DATA entry adds the login ids returned for that group; for example, user 5 plus
        // a group returning 7 and 9 gives [5, 7, 9]. Duplicates are kept, and when techList is
        // null technicians stays null, so the count later stays zero.
        if (techList != null)
        {
            for (int i = 0; i < techList.size(); i++)
            {
                Hashtable techHDTs = (Hashtable) techList.get(i);
                if (techHDTs.get("TECHNICIAN_TYPE").equals(DelegationUtil.USER_DATA))
                    techIds.add (Long.parseLong(String.valueOf(techHDTs.get("TECHNICIAN_ID"))));
                else if (techHDTs.get("TECHNICIAN_TYPE").equals(DelegationUtil.GROUP_DATA))
                    techIds.addAll (ADMPGroupDelegationUtil.getLoginIdsForGroupId (Long.parseLong(String.valueOf(techHDTs.get("TECHNICIAN_ID")))));
            }
            // techIds is never null here, so any non-null techList produces an array, possibly
            // empty. Each id is reparsed through its string form, so Integer and Long entries both
            // end up as Long.
            if (techIds != null)
            {
                technicians = new Long [techIds.size()];
                for (int i = 0; i < techIds.size(); i++)
                    technicians [i] = Long.parseLong(String.valueOf(techIds.get (i)));
            }
        }
        // Dispatches on reportType; the returned flag becomes this method's result.
        isEmptyReport = exportAuditReport (reportFileName, format, attributelist, reportName, technicians, startTime, endTime, inputs, filePath, loginId, reportType, response, request, ascending, sortColumn, criteria, objectIds, resultList, viewColumnList, fetchArchiveData, archiveTime);
        // Zips the export directory with the login's export password when filePath is set and the
        // attachment is zip or link, or is FILES with export protection on and a non-PDF format.
        // For example, FILES with csv and protection on is zipped, while FILES with pdf is not.
        if((filePath != null && ((PrivacyHandler.getInstance().isProtectExportFilesEnabled() && attachmentType.equalsIgnoreCase("FILES") && (!format.equalsIgnoreCase("PDF"))) || attachmentType.equalsIgnoreCase("zip") || attachmentType.equalsIgnoreCase("link"))) ){
            String exportPassword = PasswordUtil.getExportFilePassword(loginId);
            ZipUtility.makeZip(filePath,exportPassword);
        }
    }
    catch (Exception ex)
    {
        ex.printStackTrace();
    }
    finally
    {
        try{
            // Uses the same conditions as the zip step and runs in finally, so the exported files
            // under filePath are deleted even after a failed export.
            if((attachmentType.equalsIgnoreCase("LINK") || attachmentType.equalsIgnoreCase("ZIP") || (PrivacyHandler.getInstance().isProtectExportFilesEnabled() && attachmentType.equalsIgnoreCase("FILES") && (!format.equalsIgnoreCase("pdf")))) && filePath != null){
                ReportHandler.deleteExportedFiles(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    return isEmptyReport;
}
/**
 * Any reportType other than "standard" takes the summary path.
 */
private boolean exportAuditReport(String reportFileName, String format, ArrayList  attributelist, String reportName, Long[] technicians, long fromTime, long toTime, HashMap inputs, String filePath, Long loginId,String reportType, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime){
    if (reportType.equals("standard")) {
        return exportStandardViewAuditReport (reportFileName, format, attributelist, reportName, technicians, fromTime, toTime, inputs, filePath, loginId, response, request, ascending, sortColumn, criteria, objectIds, resultList, viewColumnList, fetchArchiveData, archiveTime);
    }
    else {
       return exportSummaryViewAuditReport (reportFileName, format, attributelist, reportName, technicians, fromTime, toTime, inputs, filePath, loginId, response, request, ascending, sortColumn, criteria, objectIds, resultList, viewColumnList, fetchArchiveData, archiveTime);
    }
    
}
/**
 * Builds the summary view: one table print listing the audited actions, then one details print per
 * object that has attribute rows, requestor details or orchestration data. Formats containing xls
 * or csv go to the standard view instead. Without an HTTP request all prints stay in memory; with
 * a request they are filled in chunks, saved as temp files and exported from disk. It returns
 * false only when there are no technician rows and no object ids, and failures are printed with
 * true still returned.
 */
private boolean exportSummaryViewAuditReport(String reportFileName, String format, ArrayList  attributelist, String reportName, Long[] technicians, long fromTime, long toTime, HashMap inputs, String filePath, Long loginId, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime){
    String reportType = "summary";
    // k numbers the saved temp prints; startindex and toIndex bound each chunk, 1-based.
    int k=0, toIndex, startindex;
    // A random id per call keeps this export's temp file names apart from those of other exports
    // that share the temp directory.
    String tempFileId = UUID.randomUUID().toString();
    String tempFilePath  = this.basepath+"temp";
    boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
    Locale locale = I18NUtil.getDefaultLocale(loginId);
    // Running page count across all prints, passed to each later print as AddToPgNumber so page
    // numbers continue. For example, a 3-page summary followed by a 2-page details print makes the
    // next print start after page 5.
    int AddToPgNumber =0;
    // A request's locale takes precedence over the login's default locale.
    if(request != null){
         locale = I18NUtil.getDefaultLocale(request);
    }
    if((format.toLowerCase().indexOf("xls") == -1) && (format.toLowerCase().indexOf("csv") == -1)){
        // No request means a scheduled or file export, handled entirely in memory.
        if(request == null)
      {
        try{
            // reportName arrives as a resource key and is localized here.
            reportName = this.rb.getString(reportName);
            int count=0;
            if(technicians != null)
            {
            // Only a technician query counts rows; with technicians null the count stays zero and
            // the object-id branch below is taken.
            count = HDTAuditReportAction.getCount(technicians, fromTime, toTime, criteria, fetchArchiveData, archiveTime);
            }
            // The count is stored before any rows are fetched, so getExportRowCount reports it
            // even if a later step fails.
            setExportRowCount(count);
            ArrayList summaryResult = new ArrayList();
            ArrayList<Long> objectIdList = new ArrayList<Long>();
            ArrayList summaryViewPrintList = new ArrayList();
            ArrayList detailsPrintList = new ArrayList();
            ArrayList allAttribList  = ReportAttributeHandler.getInstance().getViewColumn(reportId);
            if(count != 0)
            {
                // Sorting defaults to descending when no direction is given.
                if(ascending==null){
                  ascending ="false";
                }
                // Fetches rows using all of the report's columns rather than the login's narrowed
                // list, and fills objectIdList with the ids of the returned rows for the details
                // lookup.
                Hashtable list = HDTAuditSchedulerUtil.getRowsForAuditReport(technicians, fromTime, toTime, allAttribList, -1, -1, Boolean.valueOf(ascending), sortColumn, criteria, loginId, objectIdList, this.rb, fetchArchiveData, archiveTime);
                summaryResult = (ArrayList)(list.get("resultList"));
            }
            else
            {
                // With neither technician rows nor object ids there is nothing to export, so false
                // is returned.
                if(objectIds==null){
                    return false;
                }
                if(ascending==null){
                  ascending ="false";
                }
                // Reads rows for the given object ids; this query also fills objectIdList.
                Hashtable list = HDTAuditSchedulerUtil.getRowsForNotification(objectIds, allAttribList, Boolean.valueOf(ascending), loginId, objectIdList, this.rb);
                summaryResult = (ArrayList)(list.get("resultList"));
            }
            // The details table maps each Long object id to its list of attribute rows. It also
            // carries string keys for orchestration properties, workflow history, the
            // request-to-object mapping and requestor details. Every row's object id needs a list
            // here, because the loops below call size() on it.
            Hashtable detailsHashTable = HDTAuditSchedulerUtil.getProperties(objectIdList, loginId, this.rb, resultList, viewColumnList, fetchArchiveData, archiveTime);
            HashMap orchestrationPropsMap = (HashMap) detailsHashTable.get("orchestrationProps");
            boolean isDetailsAvailable = true;
            ArrayList summaryResultForDataSource = new ArrayList();
            // Builds the data-source rows from clones, so summaryResult keeps the numeric ids in
            // column 11150. The details loop further down parses those ids, and it would fail on
            // the replacement anchor text.
            for(int i=0;i<summaryResult.size();i++)
            {
                Hashtable summaryRow = (Hashtable)summaryResult.get(i);
                summaryRow = (Hashtable) summaryRow.clone();
                Long objid = Long.parseLong((String)summaryRow.get(new Integer(11150)));
                ArrayList detailsList = (ArrayList)detailsHashTable.get(objid);
                Hashtable wfDetails = (Hashtable) detailsHashTable.get("wfDetails");
                Hashtable reqIdVsObjIdMapping = (Hashtable) detailsHashTable.get("reqIdVsObjIdMapping");
                boolean containsWFDetails = false;
                Long wfId = null;
                if (reqIdVsObjIdMapping != null)
                {
                    wfId = (Long) reqIdVsObjIdMapping.get(objid);
                }
                // Workflow history counts only when the object maps to a workflow request whose
                // history list is non-empty.
                if ((wfId!=null) && (wfDetails != null) && (wfDetails.containsKey(wfId)))
                {
                    ArrayList wfHistory = (ArrayList) wfDetails.get(wfId);
                    if(wfHistory.size() > 0)
                    {
                        containsWFDetails = true;
                    }
                }
                // An object with no attribute rows, no workflow history and no orchestration
                // properties gets a fixed anchor string in place of its id. This matches the
                // details loop, which prints no details page for such an object.
                if (detailsList.size() == 0 && !containsWFDetails && (!orchestrationPropsMap.containsKey(objid) || ((Object[]) orchestrationPropsMap.get(objid)).length == 0)){
                    summaryRow.put(new Integer(11150),"JR_PAGE_ANCHOR_0_1");
                } 
                summaryResultForDataSource.add(summaryRow);
            }
            // Serial numbers start at ReportExportUtil.STARTING_SERIAL_NUMBER, and the view name
            // is passed as the last argument.
            ReportJRDataSource dataSource = new ReportJRDataSource(summaryResultForDataSource, new Hashtable(), showSerialNo, ReportExportUtil.STARTING_SERIAL_NUMBER,reportType);
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            // Sets the title band font for this format and locale before the bands are filled.
            HDTReportListener.setPDFFontForTitleBand(format, jasperDesign, locale, loginId);
            // From here on, reportFileName is the output name "AuditReport" rather than the
            // template path.
            reportFileName = getFormattedFileName("AuditReport");
            // Paginated output is requested for PDF and HTML.
            if(format.toLowerCase().indexOf("pdf") != -1 || format.toLowerCase().indexOf("html") != -1)
            {
                inputs.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
            }
            JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader() ;
            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail() ;
            if(!isDetailsAvailable){
                int i;
                for(i=0;i<attributelist.size();i++)
                {
                        Properties attributeProp = (Properties)attributelist.get(i);
                        Integer columnName = (Integer)attributeProp.get("ATTRIB_ID");
                        if(columnName.equals(new Integer(11150))){
                            break;
                        }
                } 
                if(i < attributelist.size() ){
                    attributelist.remove(i);
                }
               
            }
            // Widths are computed from the visible columns and the data rows, with column 11150
            // passed as the special column. An empty result means there is nothing to lay out, so
            // a no-data band is used instead.
            Hashtable columnWidths = JRDesignUtil.calculateWidthForAuditReport(attributelist, summaryResultForDataSource, new Hashtable(), format, reportType, new Integer(11150),true,true);
            if(!columnWidths.isEmpty()){
            JRDesignUtil.fillBandForAuditReport(columnWidths, jasperDesign, headerBand, detailBand, attributelist, format, null, 0 , this.rb, loginId,reportType,showSerialNo,false,locale,new Integer(11150),true);
            } else {
            JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
            }
            // Compiled only after the bands are filled, because later design changes would not
            // reach the compiled report.
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            DateTimeUtil.getFormatPatternsMap(loginId);
            JasperPrint print = null;
            if (reportName != null)
            {
                inputs.put("title", reportName);
            }
            else
            {   
                inputs.put("title", " ");
            }
            // The page header and footer labels are localized parameters of the template.
            inputs.put("Description", this.rb.getString("admp.reports_export.pageheader.description"));
            inputs.put("Generated at", this.rb.getString("admp.reports_export.pageheader.generated_at"));
            inputs.put("Page",this.rb.getString("admp.reports_export.pagefooter.page"));
            // With no columns, the report is filled without a data source and produces only the
            // no-data layout.
            if(!columnWidths.isEmpty()){
                print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
            } else {
            print = JasperFillManager.fillReport(jasperReport, inputs);
            }
            AddToPgNumber = AddToPgNumber + print.getPages().size();
            // The summary table is the first print, and details prints are appended after it.
            summaryViewPrintList.add(print);
            Hashtable reqIdVsObjIdMapping = (Hashtable) detailsHashTable.get("reqIdVsObjIdMapping");
            Hashtable wfDetails = (Hashtable) detailsHashTable.get("wfDetails");
            Hashtable requestorTable = (Hashtable) detailsHashTable.get("requestorDetails");
            // Loads the details template twice. One copy keeps its detail band for objects with
            // attribute rows; the other has its detail and column header bands hidden, for objects
            // with none.
            String auditRepDetails = this.basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "AuditReportDetails.xml";
            JasperDesign jasperDes = JRXmlLoader.load(auditRepDetails);
            JasperDesign desWithoutDetailBand = JRXmlLoader.load(auditRepDetails);
            JRDesignBand detailsBand = (JRDesignBand) desWithoutDetailBand.getDetail() ;
            if(detailBand != null){
                JRDesignUtil.hideBand(detailsBand);
            }
            JRDesignBand columnHeaderBand = (JRDesignBand) desWithoutDetailBand.getColumnHeader() ;
            if(columnHeaderBand != null){
                JRDesignUtil.hideBand(columnHeaderBand);
            }
            HDTReportListener.setPDFFontForTitleBand(format, jasperDes, locale, loginId);
            // Declares a String auditPhoto parameter on the details design before it is compiled.
            JRDesignParameter param = new JRDesignParameter();
            param.setValueClass(String.class);
            param.setName("auditPhoto");
            jasperDes.addParameter(param);
            // For PDF, every text field in the details design's detail and summary bands gets a
            // 12-point "Arial_normal" report font built from the PDF exporter font for the locale.
            // Other elements keep their fonts.
            if (format.toLowerCase().indexOf("pdf") != -1)
            {
                JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
                JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, 12, false, false);
                if (jasperDes.getDetail() != null)
                {
                    JRDesignBand subDetailBand = (JRDesignBand) jasperDes.getDetail();
                    JRElement elements[] = subDetailBand.getElements();
                    for (int elementIndex = 0; elementIndex < elements.length; elementIndex++)
                    {
                        if (elements[elementIndex] instanceof JRDesignTextField)
                        {
                            ((JRDesignTextField) elements[elementIndex]).setFont(normalFont);
                        }
                    }
                }
                if (jasperDes.getSummary() != null)
                {
                    JRDesignBand summaryBand = (JRDesignBand) jasperDes.getSummary();
                    JRElement elements[] = summaryBand.getElements();
                    for (int elementIndex = 0; elementIndex < elements.length; elementIndex++)
                    {
                        if (elements[elementIndex] instanceof JRDesignTextField)
                        {
                            ((JRDesignTextField) elements[elementIndex]).setFont(normalFont);
                        }
                    }
                }
         
            }
            // Both details designs are compiled once here and reused for every object.
            JasperReport jasperRep = JasperCompileManager.compileReport(jasperDes);
            JasperReport jasperRepWithoutDetailBand = JasperCompileManager.compileReport(desWithoutDetailBand);
            new HashMap();
            // Paths of the three compiled orchestration subreports, which are passed to each
            // details print as parameters.
            String orchestrationAuditSubReportLoc =  this.basepath+"jasperreports"+File.separator+"jasper"+File.separator+"OrchestrationAuditReportStandardSubreport.jasper" ;
            String orchestrationBlockAuditSubReportLoc = this.basepath+"jasperreports"+File.separator+"jasper"+File.separator+"OrchestrationBlockAuditReportStandardSubreport.jasper";
            String orchestrationBlockAuditPropSubReportLoc = this.basepath+"jasperreports"+File.separator+"jasper"+File.separator+"OrchestrationBlockAuditPropReportStandardSubreport.jasper";
            // When OrchestrationAuditReportStandardSubreport.jasper is missing, all three
            // orchestration subreports are compiled from their jrxml sources into the jasper
            // directory. The other two files are not checked on their own.
            File f = new File(orchestrationAuditSubReportLoc);
            if (!f.exists()) {
                String subReportjrXMLLoc = this.basepath+"jasperreports"+File.separator+"jrxml"+ File.separator + "OrchestrationBlockAuditPropReportStandardSubreport.xml ";
                JasperDesign subJasperDesign = JRXmlLoader.load(subReportjrXMLLoc);
                JasperCompileManager.compileReportToFile(subJasperDesign,orchestrationBlockAuditPropSubReportLoc);

                subReportjrXMLLoc = this.basepath+"jasperreports"+File.separator+"jrxml"+ File.separator + "OrchestrationBlockAuditReportStandardSubreport.xml ";
                subJasperDesign = JRXmlLoader.load(subReportjrXMLLoc);
                JasperCompileManager.compileReportToFile(subJasperDesign,orchestrationBlockAuditSubReportLoc);

                subReportjrXMLLoc = this.basepath+"jasperreports"+File.separator+"jrxml"+ File.separator + "OrchestrationAuditReportStandardSubreport.xml ";
                subJasperDesign = JRXmlLoader.load(subReportjrXMLLoc);
                JasperCompileManager.compileReportToFile(subJasperDesign,orchestrationAuditSubReportLoc);
            }
            // The subreport paths and the template label are set once and shared by every details
            // fill.
            inputs.put("orchestrationAuditSubReportName", orchestrationAuditSubReportLoc);
            inputs.put("orchestrationBlockAuditSubReportName", orchestrationBlockAuditSubReportLoc);
            inputs.put("orchestrationBlockAuditPropSubReportName", orchestrationBlockAuditPropSubReportLoc);
            inputs.put("templateNameKey",this.rb.getString("admp.auto.mgmt_profile.orchestration_template"));
            // Second pass over the original rows, making one details print per object.
            for(int i=0;i<summaryResult.size();i++)
            {
                Hashtable summaryRow = (Hashtable)summaryResult.get(i);
                String objIdStr = (String)summaryRow.get(new Integer(11150));
                Long objid = Long.parseLong(objIdStr);
                ArrayList detailsList = (ArrayList)detailsHashTable.get(objid);
                Object[] orchestrationProps = (Object[]) orchestrationPropsMap.get(objid);
                boolean isDetailsListEmpty = false;
                JasperReport jReport = null;
                // An object without attribute rows uses the report without a detail band and gets
                // one blank AttrName/AttrValue row, so its data source is not empty. The row is
                // added to the list held in detailsHashTable itself.
                if(detailsList.size() == 0)
                {

                     isDetailsListEmpty = true;
                     jReport = jasperRepWithoutDetailBand;
                     Hashtable hash  = new Hashtable();
                     hash.put("AttrName", " ");
                     hash.put("AttrValue", " ");
                     detailsList.add(hash);
                }else{
                     jReport = jasperRep;
                }
                // Runs after the placeholder is added, so the placeholder row is passed along with
                // any real rows.
                JRDesignUtil.addUserPhotos(detailsList, format, this.rb);
                ReportJRRewindableDataSource datasrc = new ReportJRRewindableDataSource(detailsList);
                if (reportName != null)
                {
                    inputs.put("title", reportName);
                }
                else
                {
                    inputs.put("title", " ");
                }
                // inputs is reused across objects, so the workflow parameters of the previous
                // object are removed before this object's are set.
                inputs.remove("WFTitle");
                inputs.remove("Requestor");
                inputs.remove("WFDetails");
                if (summaryRow != null)
                {
                    // Header values come from the summary row's columns. Column 11146 holds a
                    // millisecond time as a string, which is formatted in the login's date format.
                    inputs.put("TechnicianName", summaryRow.get(new Integer(11151)));
                    inputs.put("ActionName", summaryRow.get(new Integer(11145)));
                    inputs.put("ObjectName", summaryRow.get(new Integer(11147)));
                    inputs.put("ActionTime", DateTimeUtil.getDateFormat(loginId).format(Long.parseLong((String) summaryRow.get(new Integer(11146)))));
                    String moduleName = (String) summaryRow.get(new Integer(11154));
                    // Workflow text is added only when the object maps to a workflow request and
                    // the row's module name differs, ignoring case, from the one module name
                    // checked here.
                    if ((reqIdVsObjIdMapping.containsKey(objid)) && (!(moduleName.equalsIgnoreCase("CalvoDex ServiceDesk Plus")))) {
                        Long wfId = (Long) reqIdVsObjIdMapping.get(objid);
                        Hashtable requestorDetails = (Hashtable) requestorTable.get(wfId);
                        // The requestor text is the localized description, a line break, then the
                        // subject label and the HTML-escaped subject. Each history entry adds its
                        // description and its escaped comments, each followed by "<br />".
                        if(requestorDetails != null && !requestorDetails.isEmpty())
                        {
                            String requestorStr = this.rb.getString((String) requestorDetails.get("description")) + "<br />";
                            requestorStr += this.rb.getString("admp.workflow.createrequest.option_subject") + ""+ClientUtil.htmlEscapeForAuditReport(this.rb.getString((String) requestorDetails.get("subject")));
                            String wfStr = "";
                            if((wfDetails != null) && (wfDetails.containsKey(wfId)))
                            {
                                ArrayList wfHistory = (ArrayList) wfDetails.get(wfId);
                                for(int index=0; index<wfHistory.size(); index++)
                                {
                                    Hashtable wfCommitHash = (Hashtable) wfHistory.get(index);
                                    wfStr += this.rb.getString((String) wfCommitHash.get("description")) + "<br />" + this.rb.getString("admp.workflow.object_history.comments") + ": " + ClientUtil.htmlEscapeForAuditReport(this.rb.getString((String) wfCommitHash.get("comments"))) + "<br />";
                                }
                            }
                            // These three keys are set together, so the presence of WFDetails
                            // marks an object for which requestor details were found.
                            inputs.put("WFTitle", this.rb.getString("admp.workflow.viewrequest.attribname.request_history"));
                            inputs.put("Requestor", requestorStr);
                            inputs.put("WFDetails", wfStr);
                        }
                    }
                }
                else
                {
                    inputs.put("TechnicianName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.technician_name"));
                    inputs.put("ActionName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_name"));
                    inputs.put("ObjectName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.object_name"));
                    inputs.put("ActionTime", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_time"));
                }
                // The orchestration parameters are reset for each object, so a previous object's
                // data source does not carry over.
                inputs.put("haveOrchesAudit", "false");
                inputs.remove("orchestrationAuditSubReportDS");
                // Non-empty orchestration properties are wrapped as a map-array data source for
                // the subreport and flagged with haveOrchesAudit set to "true".
                if (orchestrationProps != null && orchestrationProps.length > 0) {
                    JRMapArrayDataSource orchesAuditDS = new JRMapArrayDataSource(orchestrationProps);
                    inputs.put("haveOrchesAudit", "true");
                    inputs.put("orchestrationAuditSubReportDS", orchesAuditDS);
                }
                // A details print is made only when the object has real attribute rows, requestor
                // details or orchestration data. An object whose only row is the placeholder, and
                // which has neither of the others, is skipped.
                if ((!isDetailsListEmpty) || (inputs.containsKey("WFDetails")) || (inputs.containsKey("orchestrationAuditSubReportDS"))) {

                    inputs.put("TechName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.technician_name"));
                    inputs.put("ActName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_name"));
                    inputs.put("ObjName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.object_name"));
                    inputs.put("ActTime", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_time"));
                    inputs.put("summaryView", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view").toLowerCase());
                    inputs.put("AttribName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.attribute_name"));
                    inputs.put("AttribValue", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.attribute_value"));
                    inputs.put("Description", this.rb.getString("admp.reports_export.pageheader.description"));
                    inputs.put("Generated at",this.rb.getString("admp.reports_export.pageheader.generated_at".toLowerCase()));
                    inputs.put("Page",this.rb.getString("admp.reports_export.pagefooter.page".toLowerCase()));
                    // ObjectId ties the details print to its object; AddToPgNumber carries the
                    // number of pages printed so far.
                    inputs.put("ObjectId",Long.toString(objid));
                    inputs.put("AddToPgNumber",AddToPgNumber);
                    inputs.put("OrchestrationTitle",this.rb.getString("admp.audit.export.report.orchestration_title"));
                    // Each fill reads the current inputs, so the per-object values set above apply
                    // only to this print.
                    JasperPrint jrPrintObject =   JasperFillManager.fillReport(jReport, inputs, datasrc);
                    AddToPgNumber = AddToPgNumber + jrPrintObject.getPages().size();
                    detailsPrintList.add(jrPrintObject);

                }
            }
            // Details prints follow the summary print in one list, which is exported as a single
            // document.
            summaryViewPrintList.addAll(detailsPrintList);
            auditReportExporter(summaryViewPrintList, format, reportFileName, filePath, response, request,locale,loginId);
          }catch(Exception ex)
        {
           ex.printStackTrace();
        }
      } else {
          // Collects the paths of saved print files rather than prints; the finally block calls
          // its deleteJRFiles whether the export ends normally or fails.
          JRArrayList summaryViewPrintList = new JRArrayList();
      try{
          // Fetches rows and marks anchors the same way as the in-memory path above.
          reportName = this.rb.getString(reportName);
          int count=0;
          if(technicians != null)
          {
          count = HDTAuditReportAction.getCount(technicians, fromTime, toTime, criteria, fetchArchiveData, archiveTime);
          }
          setExportRowCount(count);
          ArrayList summaryResult = new ArrayList();
          ArrayList<Long> objectIdList = new ArrayList <Long>();
          ArrayList detailsPrintList = new ArrayList();
          ArrayList allAttribList  = ReportAttributeHandler.getInstance().getViewColumn(reportId);
          if(count != 0)
          {
            if(ascending==null){
                ascending ="false";
            }
            Hashtable list = HDTAuditSchedulerUtil.getRowsForAuditReport(technicians, fromTime, toTime, allAttribList, -1, -1, Boolean.valueOf(ascending), sortColumn, criteria, loginId, objectIdList, this.rb, fetchArchiveData, archiveTime);
            summaryResult = (ArrayList)(list.get("resultList"));
          }
          else
          {
            if(objectIds==null){
                return false;
            }
            if(ascending==null){
                ascending ="false";
            }
            Hashtable list = HDTAuditSchedulerUtil.getRowsForNotification(objectIds, allAttribList, Boolean.valueOf(ascending), loginId, objectIdList, this.rb);
            summaryResult = (ArrayList)(list.get("resultList"));
          }
          Hashtable detailsHashTable = HDTAuditSchedulerUtil.getProperties(objectIdList, loginId, this.rb, resultList, viewColumnList, fetchArchiveData, archiveTime);
          HashMap orchestrationPropsMap = (HashMap) detailsHashTable.get("orchestrationProps");
          boolean isDetailsAvailable = true;
          ArrayList summaryResultForDataSource = new ArrayList();
          for(int i=0;i<summaryResult.size();i++)
          {
              Hashtable summaryRow = (Hashtable)summaryResult.get(i);
              summaryRow = (Hashtable) summaryRow.clone();
                Long objid = Long.parseLong((String) summaryRow.get(new Integer(11150)));
                ArrayList detailsList = (ArrayList)detailsHashTable.get(objid);
                Hashtable wfDetails = (Hashtable) detailsHashTable.get("wfDetails");
                Hashtable reqIdVsObjIdMapping = (Hashtable) detailsHashTable.get("reqIdVsObjIdMapping");
                boolean containsWFDetails = false;
                Long wfId = null;
                if (reqIdVsObjIdMapping != null)
                {
                    wfId = (Long) reqIdVsObjIdMapping.get(objid);
                }
                if ((wfId!=null) && (wfDetails != null) && (wfDetails.containsKey(wfId)))
                {
                    ArrayList wfHistory = (ArrayList) wfDetails.get(wfId);
                    if(wfHistory.size() > 0)
                    {
                        containsWFDetails = true;
                    }
                }
              if(detailsList.size() == 0 && !containsWFDetails && (!orchestrationPropsMap.containsKey(objid) || ((Object[]) orchestrationPropsMap.get(objid)).length == 0)){
                summaryRow.put(new Integer(11150),"JR_PAGE_ANCHOR_0_1");
              }
            summaryResultForDataSource.add(summaryRow);
          }
          JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
                      HDTReportListener.setPDFFontForTitleBand(format, jasperDesign, locale, loginId);

           reportFileName = getFormattedFileName("AuditReport");
           if(format.toLowerCase().indexOf("pdf") != -1 || format.toLowerCase().indexOf("html") != -1)
           {
               inputs.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
           }
           JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader() ;
           JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail() ;
           if(!isDetailsAvailable){
            int i;
            for(i=0;i<attributelist.size();i++)
            {
                    Properties attributeProp = (Properties)attributelist.get(i);
                    Integer columnName = (Integer)attributeProp.get("ATTRIB_ID");
                    if(columnName.equals(new Integer(11150))){
                        break;
                    }
            }
            if(i < attributelist.size() ){
            attributelist.remove(i);
            }
           }
           // Passes Boolean.FALSE as an extra argument, unlike the in-memory path.
           Hashtable columnWidths = JRDesignUtil.calculateWidthForAuditReport(attributelist, summaryResultForDataSource, new Hashtable(), format, reportType, new Integer(11150),true,true,Boolean.FALSE);
           if(!columnWidths.isEmpty())
           {
             JRDesignUtil.fillBandForAuditReport(columnWidths, jasperDesign, headerBand, detailBand, attributelist, format, null, 0 , this.rb, loginId,reportType,showSerialNo,false,locale,new Integer(11150),true);
           }
           else
           {
           JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
           }
           JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
           DateTimeUtil.getFormatPatternsMap(loginId);
           JasperPrint print = null;
           if (reportName != null)
           {
               inputs.put("title", reportName);
           }
           else
           {   
               inputs.put("title", " ");
            }
            inputs.put("Description", this.rb.getString("admp.reports_export.pageheader.description"));
            inputs.put("Generated at", this.rb.getString("admp.reports_export.pageheader.generated_at"));
            inputs.put("Page",this.rb.getString("admp.reports_export.pagefooter.page"));
			// Creates the temp directory before the first print is saved into it.
			new File(tempFilePath).mkdirs();
            if(!columnWidths.isEmpty())
            {
	            // Fills the summary table in chunks of splitNumber rows, each saved to its own
	            // temp file. With 100000 rows, the first pass has startindex 1 and toIndex 60002
	            // and takes sublist(0, 60001); the second has startindex 60002 and toIndex capped
	            // at 100001, and takes the remaining 39999 rows. An empty row list writes no file.
	            for( startindex=1;startindex<=summaryResultForDataSource.size();startindex+=splitNumber)
	            {
                Hashtable inputParams = new Hashtable();
                // Each chunk starts its page numbering after the pages already printed.
                inputs.put("AddToPgNumber",AddToPgNumber);
	            toIndex = startindex+splitNumber;
	              if ((toIndex)>summaryResultForDataSource.size()){
	                toIndex = summaryResultForDataSource.size()+1;
	              }
	              // subList is a view of the full list, so it is copied into a new list for the
	              // data source.
	              List sublist = summaryResultForDataSource.subList(startindex-1, toIndex-1);
		            ArrayList<String> summaryResultForDataSourceSublist = new ArrayList<String>(sublist.size());
		            summaryResultForDataSourceSublist.addAll(sublist);
	              // startindex is the serial number of the chunk's first row, so numbering
	              // continues across chunks.
	              ReportJRDataSource dataSource = new ReportJRDataSource(summaryResultForDataSourceSublist, inputParams, showSerialNo, startindex,reportType);
	              print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
                AddToPgNumber = AddToPgNumber+print.getPages().size();
                // Temp names combine the per-call id and the counter k, e.g.
                // AuditReportDetails-<id>-0.jrprint and then -1, so the chunks of one export do
                // not collide.
                JRSaver.saveObject(print,tempFilePath+File.separator+"AuditReportDetails"+"-"+tempFileId+"-"+k+".jrprint");
				summaryViewPrintList.add(tempFilePath+File.separator+"AuditReportDetails"+"-"+tempFileId+"-"+k+".jrprint");
	              k++;
	            }
            }
            else
            {
                // With no columns, a single unchunked no-data print is saved.
                print= JasperFillManager.fillReport(jasperReport, inputs);
                AddToPgNumber = AddToPgNumber+print.getPages().size();
                JRSaver.saveObject(print,tempFilePath+File.separator+"AuditReportDetails"+"-"+tempFileId+"-"+k+".jrprint");
                summaryViewPrintList.add(tempFilePath+File.separator+"AuditReportDetails"+"-"+tempFileId+"-"+k+".jrprint");
            }

           Hashtable reqIdVsObjIdMapping = (Hashtable)detailsHashTable.get("reqIdVsObjIdMapping");
           Hashtable wfDetails = (Hashtable)detailsHashTable.get("wfDetails");
           Hashtable requestorTable = (Hashtable)detailsHashTable.get("requestorDetails");
           String auditRepDetails = this.basepath+"jasperreports"+File.separator+"jrxml"+ File.separator + "AuditReportDetails.xml";
           // The details designs, PDF fonts and orchestration subreports are prepared as in the
           // in-memory path.
           JasperDesign jasperDes = JRXmlLoader.load(auditRepDetails);
           JasperDesign desWithoutDetailBand = JRXmlLoader.load(auditRepDetails);
           JRDesignBand detailsBand = (JRDesignBand) desWithoutDetailBand.getDetail() ;
           if(detailBand != null){
               JRDesignUtil.hideBand(detailsBand);
           }
           JRDesignBand columnHeaderBand = (JRDesignBand) desWithoutDetailBand.getColumnHeader() ;
           if(columnHeaderBand != null){
               JRDesignUtil.hideBand(columnHeaderBand);
           }
           HDTReportListener.setPDFFontForTitleBand(format, jasperDes, locale, loginId);
           JRDesignParameter param = new JRDesignParameter();
           param.setValueClass(String.class);
           param.setName("auditPhoto");
           jasperDes.addParameter(param);
           if (format.toLowerCase().indexOf("pdf") != -1)
           {
               JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
               JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, 12, false, false);
               if (jasperDes.getDetail() != null)
               {
                   JRDesignBand subDetailBand = (JRDesignBand) jasperDes.getDetail();
                   JRElement elements[] = subDetailBand.getElements();
                   for (int elementIndex = 0; elementIndex < elements.length; elementIndex++)
                   {
                       if (elements[elementIndex] instanceof JRDesignTextField)
                       {
                           ((JRDesignTextField) elements[elementIndex]).setFont(normalFont);
                       }
                   }
               }
               if (jasperDes.getSummary() != null)
               {
                   JRDesignBand summaryBand = (JRDesignBand) jasperDes.getSummary();
                   JRElement elements[] = summaryBand.getElements();
                   for (int elementIndex = 0; elementIndex < elements.length; elementIndex++)
                   {
                       if (elements[elementIndex] instanceof JRDesignTextField)
                       {
                           ((JRDesignTextField) elements[elementIndex]).setFont(normalFont);
                       }
                   }
               }
        
           }
           JasperReport jasperRep = JasperCompileManager.compileReport(jasperDes);
           JasperReport jasperRepWithoutDetailBand = JasperCompileManager.compileReport(desWithoutDetailBand);
           new HashMap();
           String orchestrationAuditSubReportLoc =  this.basepath+"jasperreports"+File.separator+"jasper"+File.separator+"OrchestrationAuditReportStandardSubreport.jasper" ;
           String orchestrationBlockAuditSubReportLoc = this.basepath+"jasperreports"+File.separator+"jasper"+File.separator+"OrchestrationBlockAuditReportStandardSubreport.jasper";
           String orchestrationBlockAuditPropSubReportLoc = this.basepath+"jasperreports"+File.separator+"jasper"+File.separator+"OrchestrationBlockAuditPropReportStandardSubreport.jasper";
           File f = new File(orchestrationAuditSubReportLoc);
           if (!f.exists()) {
               String subReportjrXMLLoc = this.basepath+"jasperreports"+File.separator+"jrxml"+ File.separator + "OrchestrationBlockAuditPropReportStandardSubreport.xml ";
               JasperDesign subJasperDesign = JRXmlLoader.load(subReportjrXMLLoc);
               JasperCompileManager.compileReportToFile(subJasperDesign,orchestrationBlockAuditPropSubReportLoc);

               subReportjrXMLLoc = this.basepath+"jasperreports"+File.separator+"jrxml"+ File.separator + "OrchestrationBlockAuditReportStandardSubreport.xml ";
               subJasperDesign = JRXmlLoader.load(subReportjrXMLLoc);
               JasperCompileManager.compileReportToFile(subJasperDesign,orchestrationBlockAuditSubReportLoc);

               subReportjrXMLLoc = this.basepath+"jasperreports"+File.separator+"jrxml"+ File.separator + "OrchestrationAuditReportStandardSubreport.xml ";
               subJasperDesign = JRXmlLoader.load(subReportjrXMLLoc);
               JasperCompileManager.compileReportToFile(subJasperDesign,orchestrationAuditSubReportLoc);
           }
           inputs.put("orchestrationAuditSubReportName", orchestrationAuditSubReportLoc);
           inputs.put("orchestrationBlockAuditSubReportName", orchestrationBlockAuditSubReportLoc);
           inputs.put("orchestrationBlockAuditPropSubReportName", orchestrationBlockAuditPropSubReportLoc);
           inputs.put("templateNameKey",this.rb.getString("admp.auto.mgmt_profile.orchestration_template"));
           // Per-object details as above, except that each print is filled in chunks and saved to
           // disk instead of being kept in memory.
           for(int i=0;i<summaryResult.size();i++)
           {
               Hashtable summaryRow = (Hashtable)summaryResult.get(i);
                String objIdStr = (String)summaryRow.get(new Integer(11150));
                Long objid = Long.parseLong(objIdStr);
                ArrayList detailsList = (ArrayList)detailsHashTable.get(objid);
                Object[] orchestrationProps = (Object[]) orchestrationPropsMap.get(objid);
                boolean isDetailsListEmpty = false;
                JasperReport jReport = null;
                // The placeholder row guarantees at least one row, so the chunk loop below runs at
                // least once for every object that gets printed.
                if(detailsList.size() == 0)
                {
                     isDetailsListEmpty = true;
                     jReport = jasperRepWithoutDetailBand;
                     Hashtable hash  = new Hashtable();
                     hash.put("AttrName", " ");
                     hash.put("AttrValue", " ");
                     detailsList.add(hash);
                }else{
                     jReport = jasperRep;
                }
                JRDesignUtil.addUserPhotos(detailsList, format, this.rb);
               if (reportName != null)
               {
                   inputs.put("title", reportName);
               }
               else
               {
                   inputs.put("title", " ");
               }
               inputs.remove("WFTitle");
               inputs.remove("Requestor");
               inputs.remove("WFDetails");
               if (summaryRow != null)
                {
                    inputs.put("TechnicianName", summaryRow.get(new Integer(11151)));
                    inputs.put("ActionName", summaryRow.get(new Integer(11145)));
                    inputs.put("ObjectName", summaryRow.get(new Integer(11147)));
                    inputs.put("ActionTime", DateTimeUtil.getDateFormat(loginId).format(Long.parseLong((String) summaryRow.get(new Integer(11146)))));
                    String moduleName = (String) summaryRow.get(new Integer(11154));
                    if ((!(moduleName.equalsIgnoreCase("CalvoDex ServiceDesk Plus"))) && (reqIdVsObjIdMapping.containsKey(objid))) {
                        Long wfId = (Long) reqIdVsObjIdMapping.get(objid);
                        Hashtable requestorDetails = (Hashtable) requestorTable.get(wfId);
                        if(requestorDetails != null && !requestorDetails.isEmpty())
                        {
                            String requestorStr = this.rb.getString((String) requestorDetails.get("description")) + "<br />";
                            requestorStr += this.rb.getString("admp.workflow.createrequest.option_subject") + ""+ClientUtil.htmlEscapeForAuditReport(this.rb.getString((String) requestorDetails.get("subject")));
                            String wfStr = "";
                            if((wfDetails != null) && (wfDetails.containsKey(wfId)))
                            {
                                ArrayList wfHistory = (ArrayList) wfDetails.get(wfId);
                                int wfHistorySize = wfHistory.size();
                                for(int index=0; index<wfHistorySize; index++)
                                {
                                    Hashtable wfCommitHash = (Hashtable) wfHistory.get(index);
                                    wfStr += this.rb.getString((String) wfCommitHash.get("description")) + "<br />" + this.rb.getString("admp.workflow.object_history.comments") + ": " + ClientUtil.htmlEscapeForAuditReport(this.rb.getString((String) wfCommitHash.get("comments"))) + "<br />";
                                }
                            }
                            inputs.put("WFTitle", this.rb.getString("admp.workflow.viewrequest.attribname.request_history"));
                            inputs.put("Requestor", requestorStr);
                            inputs.put("WFDetails", wfStr);
                        }
                    }
                }
                else
                {
                    inputs.put("TechnicianName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.technician_name"));
                    inputs.put("ActionName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_name"));
                    inputs.put("ObjectName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.object_name"));
                    inputs.put("ActionTime", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_time"));
                }
                inputs.put("haveOrchesAudit", "false");
                inputs.remove("orchestrationAuditSubReportDS");
                if(orchestrationProps != null && orchestrationProps.length > 0){
                    JRMapArrayDataSource orchesAuditDS = new JRMapArrayDataSource(orchestrationProps);
                    inputs.put("haveOrchesAudit", "true");
                    inputs.put("orchestrationAuditSubReportDS", orchesAuditDS);
                }
                if((!isDetailsListEmpty) || (inputs.containsKey("WFDetails")) || (inputs.containsKey("orchestrationAuditSubReportDS")))
                {
               
                inputs.put("TechName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.technician_name"));
                inputs.put("ActName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_name"));
                inputs.put("ObjName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.object_name"));
                inputs.put("ActTime", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_time"));
                inputs.put("summaryView", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view").toLowerCase());
                inputs.put("AttribName", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.attribute_name"));
                inputs.put("AttribValue", this.rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.attribute_value"));
                inputs.put("Description", this.rb.getString("admp.reports_export.pageheader.description"));
                inputs.put("Generated at",this.rb.getString("admp.reports_export.pageheader.generated_at".toLowerCase()));
                inputs.put("Page",this.rb.getString("admp.reports_export.pagefooter.page".toLowerCase()));
                inputs.put("ObjectId", Long.toString(objid));
                inputs.put("OrchestrationTitle",this.rb.getString("admp.audit.export.report.orchestration_title"));
                // Chunks the object's attribute rows like the summary table; for example, 3 rows
                // give one chunk, sublist(0, 3). AddToPgNumber is set before each fill.
                for( startindex=1;startindex<=detailsList.size();startindex+=splitNumber)
                {
                inputs.put("AddToPgNumber",AddToPgNumber);
                toIndex = startindex+splitNumber;
                  if ((toIndex)>detailsList.size()){
                    toIndex = detailsList.size()+1;
                  }
                  List sublist = detailsList.subList(startindex-1, toIndex-1);
                  ArrayList<String> summaryResultForDataSourceSublist = new ArrayList<String>(sublist.size());
                  summaryResultForDataSourceSublist.addAll(sublist);
                  ReportJRRewindableDataSource datasrc = new ReportJRRewindableDataSource(summaryResultForDataSourceSublist);
                  // The chunks share inputs, so all chunks of one object carry the same header and
                  // workflow values.
                  JasperPrint jrPrintObject =   JasperFillManager.fillReport(jReport, inputs, datasrc);
                  AddToPgNumber = AddToPgNumber+jrPrintObject.getPages().size();
                  JRSaver.saveObject(jrPrintObject,tempFilePath+File.separator+"AuditReportDetails"+"-"+tempFileId+"-"+k+".jrprint");
				  summaryViewPrintList.add(tempFilePath+File.separator+"AuditReportDetails"+"-"+tempFileId+"-"+k+".jrprint");
                  k++;
                }
              }
           }
          summaryViewPrintList.addAll(detailsPrintList);
          // Exports from the saved print files rather than from in-memory prints.
          auditReportExporterWithHugeData(summaryViewPrintList, format, reportFileName, filePath, response, request,locale,loginId);
        }catch(Exception ex)
        {
           ex.printStackTrace();
        } finally{
			summaryViewPrintList.deleteJRFiles();
		}
	}
    }else{
      return exportStandardViewAuditReport (reportFileName, format, attributelist, reportName, technicians, fromTime, toTime, inputs, filePath, loginId, response, request, ascending, sortColumn, criteria, objectIds, resultList, viewColumnList, fetchArchiveData, archiveTime);
    }
    // Reached after either path, including after a caught exception.
    return true;
}
/**
 * Builds the standard view: one table whose rows embed a subreport of each object's attribute
 * rows, or, for CSV, a flattened text column in place of the subreport. It returns false only when
 * there are no technician rows and no object ids; otherwise it returns true, even after a caught
 * exception.
 */
private boolean exportStandardViewAuditReport(String reportFileName, String format, ArrayList  attributelist, String reportName, Long[] technicians, long fromTime, long toTime, HashMap inputs, String filePath, Long loginId, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime)
{
    String reportType = "standard";
    Locale locale = I18NUtil.getDefaultLocale(loginId);
    boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
    if(request != null){
         locale = I18NUtil.getDefaultLocale(request);
    }
    try{
        // Fetches rows as the summary view does: technician rows by time range, or the
        // notification query by object ids.
        reportName = this.rb.getString(reportName);
        int count=0; 
        count=0;
        if(technicians != null)
        {
        count = HDTAuditReportAction.getCount(technicians, fromTime, toTime, criteria, fetchArchiveData, archiveTime);
        }
        setExportRowCount(count);
        ArrayList result = new ArrayList();
        ArrayList<Long> objectIdList = new ArrayList <Long>();
        ArrayList printList = new ArrayList();
        ArrayList allAttribList  = ReportAttributeHandler.getInstance().getViewColumn(reportId);
        if(count != 0)
        {
            if(ascending==null){
                ascending ="false";
            }
            Hashtable list = HDTAuditSchedulerUtil.getRowsForAuditReport(technicians, fromTime, toTime, allAttribList, -1, -1, Boolean.valueOf(ascending), sortColumn, criteria, loginId, objectIdList, this.rb, fetchArchiveData, archiveTime);
            result = (ArrayList)(list.get("resultList"));
        }
        else
        {
            if(objectIds==null){
                return false;
            }
            if(ascending==null){
                ascending ="false";
            }
            Hashtable list = HDTAuditSchedulerUtil.getRowsForNotification(objectIds, allAttribList, Boolean.valueOf(ascending), loginId, objectIdList, this.rb);
            result = (ArrayList)(list.get("resultList"));
        }
        Hashtable detailsHashTable = HDTAuditSchedulerUtil.getProperties(objectIdList, loginId, this.rb, resultList, viewColumnList, fetchArchiveData, archiveTime);
        // Becomes true once any object has at least one attribute row. It decides whether the
        // details column and the subreport stay in the layout.
        boolean isDetailsAvailable = false;
        // For CSV, each row's column 11150 is overwritten in place with its attribute rows joined
        // as "name : value ; " pairs. For example, rows Title=<B>Manager</B> and City=Paris give
        // "Title : Manager ; City : Paris ; " once the bold tags are stripped.
        if(format.toLowerCase().indexOf("csv") != -1){
            for(int ii=0; ii<result.size(); ii++)
            {
                Hashtable row = (Hashtable) result.get(ii);
                ArrayList detailsList = null;
                Long rowObjId = Long.parseLong((String) row.get(new Integer(11150)));
                detailsList = (ArrayList)detailsHashTable.get(rowObjId);
                JRDesignUtil.addUserPhotos(detailsList, format, this.rb);
                if(!detailsList.isEmpty()){
                    isDetailsAvailable = true;
                }
                StringBuilder rowsString = new StringBuilder("");
                for(int i=0;i<detailsList.size();i++)
                {
                    Hashtable detailsRow = (Hashtable) detailsList.get(i);
                    rowsString.append(detailsRow.get("AttrName"));
                    rowsString.append(" : ");
                    rowsString.append(detailsRow.get("AttrValue"));
                    rowsString.append(" ; "); 
                }
                String rowValue = rowsString.toString();
                // Removes bold, line-break and the listed span patterns by regular expression; any
                // other markup stays in the text.
                rowValue = rowValue.replaceAll("\\<B>","");
                rowValue = rowValue.replaceAll("\\</B>","");
                rowValue = rowValue.replaceAll("\\<br/>","");
                rowValue = rowValue.replaceAll("\\<span*>","");
                rowValue = rowValue.replaceAll("\\<//span>","");
                row.put(new Integer(11150), rowValue);
            }
        }
        // Passes the format as the last argument, where the summary view passes the view name.
        ReportJRDataSource dataSource = new ReportJRDataSource(result, new Hashtable(), showSerialNo, ReportExportUtil.STARTING_SERIAL_NUMBER, format);
        JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
        HDTReportListener.setPDFFontForTitleBand(format, jasperDesign, locale, loginId);
		// The design is named after the localized report name.
		jasperDesign.setName(reportName);
        HashMap JrRewindDS = new HashMap();
        // For non-CSV output, each Long-keyed entry of the details table becomes a rewindable data
        // source, stored in SubReportDS under the id's string form. String-keyed entries such as
        // wfDetails are skipped by the instanceof check.
        if(format.toLowerCase().indexOf("csv") == -1)
        {
            for(Object ent : detailsHashTable.entrySet())
            {
                Map.Entry<Long, ArrayList> entry =  (Map.Entry<Long, ArrayList >)ent;
                if(entry.getKey() instanceof java.lang.Long )
                {
                    Long key = entry.getKey();
                    ArrayList resArraylist = entry.getValue();
                    // An empty list gets one blank row so its data source yields a record; a
                    // non-empty list marks details as available.
                    if(resArraylist.size() == 0)
                    {
                        Hashtable rowHash = new Hashtable();
                        rowHash.put(new String("AttrName") , " ");
                        rowHash.put(new String("AttrValue"), " ");
                        resArraylist.add(rowHash);
                    }
                    else
                    {
                        isDetailsAvailable = true;
                    }
                    JRDesignUtil.addUserPhotos(resArraylist, format, this.rb);
                    JrRewindDS.put(key.toString(), new ReportJRRewindableDataSource(resArraylist));
                }
            }
            inputs.put("SubReportDS", JrRewindDS);
            // The subreport receives the PDF font name, the encoding and the locale's language
            // code as parameters.
            JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
            inputs.put("font_name_val",reportPDFFont.getPdfFontName());
            inputs.put("font_encoding_val",reportPDFFont.getPdfEncoding());
            inputs.put("locale_code_val",locale.getLanguage());
            // Path of the precompiled standard subreport under jasperreports/jasper.
            String subReportLoc =  this.basepath+"jasperreports"+File.separator+"jasper"+File.separator+"AuditReportStandardSubreport.jasper" ;
            inputs.put("SubReportName", subReportLoc);
        }
        reportFileName = getFormattedFileName("AuditReport");
        // Spreadsheet and CSV layouts drop decorative bands. Title and page header are emptied and
        // set to height 0 for CSV, and for XLSX when the disable flag is on. The page footer is
        // emptied for every xls, xlsx and csv format. The summary band is emptied only for CSV,
        // because "xlsx" also contains "xls". Pagination is then ignored.
        boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
        if(((format.toLowerCase().indexOf("xls") != -1) || (format.toLowerCase().indexOf("csv") != -1)))
        {
            if((format.toLowerCase().indexOf("csv") != -1 ) || (exportDisableTitleHeaderBandXlsx && format.toLowerCase().indexOf("xlsx") != -1)){
                JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                JRElement elements[] = titleBand.getElements();
                for(int i=0; i<elements.length; i++){
                    titleBand.removeElement((JRDesignElement) elements[i]);
                }
                titleBand.setHeight(0);
                JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
                elements = pageHeaderBand.getElements();
                for(int i=0; i<elements.length; i++){
                    pageHeaderBand.removeElement((JRDesignElement) elements[i]);
                }
                pageHeaderBand.setHeight(0);
            }
                JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();
                JRElement elements[] = pageFooterBand.getElements();
                for(int i=0; i<elements.length; i++){
                    pageFooterBand.removeElement((JRDesignElement) elements[i]);
                }
                pageFooterBand.setHeight(0);
                if(format.toLowerCase().indexOf("xls") == -1)
                {
                JRDesignBand summaryBand = (JRDesignBand) jasperDesign.getSummary();
                elements = summaryBand.getElements();
                for(int i=0; i<elements.length; i++){
                    summaryBand.removeElement((JRDesignElement) elements[i]);
                }
                summaryBand.setHeight(0);
                }
            inputs.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
        }else if(format.toLowerCase().indexOf("pdf") != -1 || format.toLowerCase().indexOf("html") != -1)
        {
            // PDF and HTML keep pagination.
            inputs.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
        }
        JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader() ;
        JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail() ;
        JRDesignBand summary = (JRDesignBand) jasperDesign.getSummary() ;
        // The detail band's last element is taken as the subreport and removed, so
        // fillBandForAuditReport lays out the columns without it. The element array is captured
        // first and indexed from its end below, and for CSV the second-to-last element is removed
        // as well.
        JRDesignElement subreportElement = null;
        JRElement elements[] = detailBand.getElements();
        subreportElement = (JRDesignElement) elements[elements.length-1];
        detailBand.removeElement((JRDesignElement) elements[elements.length-1]);
        if(format.toLowerCase().indexOf("csv") != -1){
            detailBand.removeElement((JRDesignElement) elements[elements.length-2]);
        }
        // Without any attribute rows, column 11150 is dropped from the visible columns.
        if(!isDetailsAvailable){
            int i;
            for(i=0;i<attributelist.size();i++){
                Properties attributeProp = (Properties)attributelist.get(i);
                Integer columnName = (Integer)attributeProp.get("ATTRIB_ID");
                if(columnName.equals(new Integer(11150))){
                    break;
                }
            } 
            if(i < attributelist.size() ){
                attributelist.remove(i);
            }
           
        }
        Hashtable columnWidths = JRDesignUtil.calculateWidthForAuditReport(attributelist, result, new Hashtable(), format, reportType, new Integer(11150), true, true);
        if(!columnWidths.isEmpty()){
            JRDesignUtil.fillBandForAuditReport(columnWidths, jasperDesign, headerBand, detailBand, attributelist, format, null, 0 , this.rb, loginId,reportType,showSerialNo,false,locale,new Integer(11150),true);
            // The subreport is put back only for non-CSV output with details available.
            if(subreportElement != null && format.toLowerCase().indexOf("csv") == -1 && isDetailsAvailable){
                detailBand.addElement(subreportElement);
            }
            // Without details, two more elements from the original detail-band array and the last
            // summary element are removed, so the template needs at least three detail elements
            // for this path.
            if(!isDetailsAvailable){
                detailBand.removeElement((JRDesignElement) elements[elements.length-2]);
                detailBand.removeElement((JRDesignElement) elements[elements.length-3]);
                JRElement[] summaryEle = summary.getElements();
                if(summaryEle.length > 0){
                summary.removeElement((JRDesignElement) summaryEle[summaryEle.length-1]);
                }
            }
        } else {
           // Without columns, the no-data band replaces the layout, and the fill below runs
           // without a data source.
           JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
        }
        JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
        DateTimeUtil.getFormatPatternsMap(loginId);
        JasperPrint print = null;
        if (reportName != null)
        {
            inputs.put("title", reportName);
        }
        else
        {   
            inputs.put("title", " ");
        }
        inputs.put("Description", this.rb.getString("admp.reports_export.pageheader.description"));
        inputs.put("Generated at", this.rb.getString("admp.reports_export.pageheader.generated_at"));
        inputs.put("Page",this.rb.getString("admp.reports_export.pagefooter.page"));
        if(!columnWidths.isEmpty()){
            print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
        } else {
        print = JasperFillManager.fillReport(jasperReport, inputs);
        }
        printList.add(print);
        // The single print goes through the shared in-memory exporter.
        auditReportExporter(printList, format, reportFileName, filePath, response, request,locale,loginId);

      }catch(Exception ex)
    {
       ex.printStackTrace();
    }
        return true;
    }
/**
 * Exports a list of in-memory prints. The format is matched by substring in a fixed order (pdf,
 * html, xlsx, xls, csv), so "xlsx" is caught before "xls", and an unmatched format is only logged.
 * A non-null filePath writes a file inside that directory; a null filePath streams to the response
 * under the name with all whitespace removed. The exporter is created with the login's export
 * password.
 */
public static void auditReportExporter(ArrayList printList, String format, String reportFileName, String filePath, HttpServletResponse response, HttpServletRequest request,Locale locale,Long loginId) throws Exception
{
    String password = PasswordUtil.getExportFilePassword(loginId);
    ReportExporter exporter = new ReportExporter(format.toLowerCase(),password);
    if (format.toLowerCase().indexOf("pdf") != -1) {
        if(filePath != null)
        {
            exporter.exportAsPdf(printList, reportFileName, new Long(0), filePath);
        }
        else
        {
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsPdf(printList, reportFileName, response,locale,loginId);
        }
    } else if (format.toLowerCase().indexOf("html") != -1) {
        if(filePath != null)
        {
            exporter.exportAsHtml(printList, filePath + File.separator + reportFileName + ".html", new HashMap());
        }
        else
        {
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsHtml(printList, reportFileName, response, request.getSession());
        }
    }else if (format.toLowerCase().indexOf("xlsx") != -1)               
    {
        if(filePath != null)
        {
            exporter.exportAsExcelForXlsx(printList, filePath + File.separator + reportFileName + ".xlsx", null);
        }
        else
        {
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsXlsx(printList,reportFileName, response);
        }
    }
    else if (format.toLowerCase().indexOf("xls") != -1)               
    {
        // The xls branch always writes under filePath and has no response variant.
        exporter.exportAsExcel(printList, filePath + File.separator + reportFileName + ".xls");
    }else if (format.toLowerCase().indexOf("csv") != -1) {
        if(filePath != null)
        {
            exporter.exportAsCsv(printList, filePath + File.separator + reportFileName + ".csv",loginId);
        }
        else
        {
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsCsv(printList, reportFileName, response,loginId);
        }

    } else {
        reportLogger.log(Level.INFO, "Invalid Report Type");
    }
    // Publishes the produced file name in the static exportFileName, for callers to read after the
    // export.
    setExportFileName(exporter.getExportFile());
}
/**
 * Exports print files saved on disk, matching the format in the same order as auditReportExporter.
 * Both xlsx and xls go through the same huge-data spreadsheet call, with a .xlsx name and the
 * login's date-time patterns.
 */
public static void auditReportExporterWithHugeData(ArrayList printList, String format, String reportFileName, String filePath, HttpServletResponse response,HttpServletRequest request,Locale locale,Long loginId) throws Exception
{
    String password = PasswordUtil.getExportFilePassword(loginId);
    ReportExporter exporter = new ReportExporter(format.toLowerCase(),password);
    if (format.toLowerCase().indexOf("pdf") != -1) {
        if(filePath != null)
        {
            // The PDF call is the same in both branches, apart from the whitespace-stripped name.
            exporter.exportAsPdfWithHugeData(printList, reportFileName, response,locale,loginId);
        }
        else
        {
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsPdfWithHugeData(printList, reportFileName, response,locale,loginId);
        }
    } else if (format.toLowerCase().indexOf("html") != -1) {
        if(filePath != null)
        {
            // The final flag is false when filePath is given and true when it is not; request must
            // be non-null here for its session.
            exporter.exportAsHtmlWithHugeData(printList, reportFileName, response, request.getSession(), false);
        }
        else
        {
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsHtmlWithHugeData(printList, reportFileName, response,request.getSession(), true);
        }
    }else if (format.toLowerCase().indexOf("xlsx") != -1)               
    {   
        if(filePath != null)
        {
            // The login's date-time patterns are passed to the exporter along with the format.
            HashMap dateTimeFormats = DateTimeUtil.getFormatPatternsMap(loginId);
            exporter.exportAsXlsWithHugeData(printList, filePath + File.separator + reportFileName + ".xlsx", response,dateTimeFormats,format);
        }
        else
        {
            reportFileName = reportFileName.replaceAll("\\s", "");
            HashMap dateTimeFormats = DateTimeUtil.getFormatPatternsMap(loginId);
            exporter.exportAsXlsWithHugeData(printList, filePath + File.separator + reportFileName + ".xlsx", response, dateTimeFormats,format);
        }
    }
    else if (format.toLowerCase().indexOf("xls") != -1)
    {
        reportFileName = reportFileName.replaceAll("\\s", "");
        HashMap dateTimeFormats = DateTimeUtil.getFormatPatternsMap(loginId);
        exporter.exportAsXlsWithHugeData(printList, filePath + File.separator + reportFileName + ".xlsx", response, dateTimeFormats,format);
    }else if (format.toLowerCase().indexOf("csv") != -1) {
        if(filePath != null)
        {
            exporter.exportAsCsvWithHugeData(printList, filePath + File.separator + reportFileName + ".csv", response,loginId);
        }
        else
        {
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsCsvWithHugeData(printList, filePath + File.separator + reportFileName + ".csv", response,loginId);
        }

    } else {
        reportLogger.log(Level.INFO, "Invalid Report Type");
    }
    setExportFileName(exporter.getExportFile());
}
    /**
     * Returns the localized view-details label when objId parses as a long, and an empty string
     * otherwise. For example, "42" yields the label, while the anchor string placed in column
     * 11150 for objects without details, or null, yields "". It reads the static rb, so the label
     * follows the bundle set by the last export.
     */
    public static String getDetailsString(String objId)
    {
        try
        {
            Long.valueOf(Long.parseLong(objId));
        }catch(Exception e)
        {
            return "";
        }
        return rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.view_details");
    }
    /**
     * Removes every '/' by splitting on it and concatenating the parts: "Audit/Report" becomes
     * "AuditReport". A name without '/' comes back unchanged, and null is returned as null.
     */
    private static String getFormattedFileName(String reportFileName) {
        if(reportFileName != null) {
                    String fileName = reportFileName;
                    Vector vector = new Vector();
                    String strTemp = new String();
                    for(int i = 0; i < fileName.length(); i++) {
                            char c = '/';
                            if(fileName.charAt(i) == c) {
                                    vector.add(strTemp);
                                    strTemp = new String();
                            } else {
                                    strTemp += fileName.charAt(i);
                            }
                    }
                    vector.add(strTemp);
                    String newreportFileName = "";
                    for(int j = 0; j < vector.size(); j++) {
                            String part = ((String)vector.elementAt(j));
                            newreportFileName += part;
                    }
                    reportFileName = newreportFileName;
            }
            return reportFileName;
    }
    /**
     * Called by each export method with the row count, before the rows are fetched.
     */
    public void setExportRowCount(int count)
    {
        this.exportCount = count;
    }
    /**
     * Returns the count stored by the last export on this instance, or zero before any export.
     */
    @Override
    public  int getExportRowCount()
    {
        return this.exportCount;
    }
    /**
     * The static setter and getter share one value across all instances.
     */
    public static void setExportFileName(String fileName)
    {
        exportFileName = fileName;
    }
    public static String getExportFileName(){
        return exportFileName;
    }
    /**
     * Exports the data import/export audit, with a description chosen by isImport. Unlike
     * exportReport, every techList entry must already be a Long login id, and the caller supplies
     * attributelist instead of it being read from the report's view columns. It returns the result
     * of exportDataAuditReport, or true when an exception occurs first.
     */
    public boolean exportData(String filePath, String attachmentType, String format, ArrayList techList, Long loginId, long startTime, long endTime, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, ArrayList attributelist, boolean isImport, AdventNetResourceBundle rb)
    {
        String reportType = "standard";
        boolean isEmptyReport = true;
        this.rb = rb;
        try
        {
            if(format == null){
            format = "pdf";
            }
            String reportName = this.rb.getString("admp.deleg.hdt_deleg.data_administration.heading");
            HashMap inputs = new HashMap();
            if(isImport)
            {
                inputs.put("desc", this.rb.getString("admp.deleg.hdt_deleg.data_administration.import_desc"));
            }else
            {
                inputs.put("desc", this.rb.getString("admp.deleg.hdt_deleg.data_administration.export_desc"));
            }
            inputs.put("date", DateTimeUtil.getDateFormat(loginId).format(System.currentTimeMillis()));
            inputs.put("Description", this.rb.getString("admp.reports_export.pageheader.description"));
            inputs.put("Generated at", this.rb.getString("admp.reports_export.pageheader.generated_at"));
            inputs.put("title", this.rb.getString("admp.deleg.hdt_deleg.data_administration.heading"));
            inputs.put("Page",this.rb.getString("admp.reports_export.pagefooter.page"));
            // Uses the showAllUsersReport.xml template under the shared basepath.
            String reportFileName ="showAllUsersReport.xml";
            this.productHome = System.getProperty("product.home");
            if (this.productHome == null)
            {
                this.productHome = System.getProperty("server.home");
            }
            this.basepath = this.productHome+File.separator+"webapps"+File.separator+"adsm"+File.separator;
            reportFileName = this.basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
            Long[] technicians = new Long [techList.size()];
            for (int i = 0; i < techList.size(); i++){
                technicians[i] = (Long) techList.get(i);
            }
            isEmptyReport = exportDataAuditReport(reportFileName, format, attributelist, reportName, technicians, startTime, endTime, inputs, filePath, loginId, response, request, ascending, sortColumn, criteria);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return isEmptyReport;
    }
    /**
     * Counts the ADSMImportExportAudit rows matching criteria by AUDIT_ID and returns false when
     * there are none. Otherwise it lays out the caller's columns, fills one print, exports it
     * through ReportExportUtil.exportReporter under the name "DataAdministration", and then writes
     * an audit entry that records the export and its row count.
     */
    private boolean exportDataAuditReport(String reportFileName, String format, ArrayList  attributelist, String reportName, Long[] technicians, long fromTime, long toTime, HashMap inputs, String filePath, Long loginId, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria)
    {
        String reportType = "standard";
        Locale locale = I18NUtil.getDefaultLocale(loginId);
        boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
        if(request != null)
        {
             locale = I18NUtil.getDefaultLocale(request);
        }
        try
        {
            reportName = this.rb.getString(reportName);
            int count = DBUtil.getCount(criteria, "ADSMImportExportAudit", "AUDIT_ID");
            setExportRowCount(count);
            ArrayList result = new ArrayList();
            ArrayList<Long> objectIdList = new ArrayList <Long>();
            ArrayList printList = new ArrayList();
            if (count == 0)
            {
                return false;
            }
            if(ascending == null)
            {
              ascending = "false";
            }
            result = DataImportExportAudit.getImportExportResult(attributelist, Boolean.valueOf(ascending), sortColumn, criteria, loginId, this.rb);
            ReportJRDataSource dataSource = new ReportJRDataSource(result, new Hashtable(), showSerialNo, ReportExportUtil.STARTING_SERIAL_NUMBER);
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            jasperDesign.setName(JRFieldDesignUtil.getReportName(reportName, rb));
            HDTReportListener.setPDFFontForTitleBand(format, jasperDesign, locale, loginId);
            // Only PDF and HTML are paginated; every other format ignores pagination.
            if(format.toLowerCase().indexOf("pdf") != -1 || format.toLowerCase().indexOf("html") != -1 )
            {
                inputs.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
            }else
            {
               inputs.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
            }
            JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader() ;
            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail() ;
            // Widths come from the generic calculator rather than the audit one, and an empty
            // result gives a no-data band.
            Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, result, new Hashtable(), format, rb);
            if(!columnWidths.isEmpty()){
                JRDesignUtil.fillBandForHDTReport(columnWidths, jasperDesign, headerBand, detailBand, attributelist, format, null, 0 , this.rb, loginId,showSerialNo,locale);
            } else {
                JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
            }
            // CSV loses the elements of its title and page header, and xlsx or csv lose the page
            // footer elements; band heights stay as the template sets them. A plain "xls" format
            // does not match "xlsx", so its bands are kept.
            if ((format.toLowerCase().indexOf("xlsx") != -1) || (format.toLowerCase().indexOf("csv") != -1))
            {
                if(format.toLowerCase().indexOf("csv") != -1)
                {
                    JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                    JRElement elements[] = titleBand.getElements();
                    for(int i=0; i<elements.length; i++){
                        titleBand.removeElement((JRDesignElement) elements[i]);
                    }
                    
                    JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
                    elements = pageHeaderBand.getElements();
                    for(int i=0; i<elements.length; i++){
                        pageHeaderBand.removeElement((JRDesignElement) elements[i]);
                    }
                }
                JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();
                JRElement elements[] = pageFooterBand.getElements();
                for(int i=0; i<elements.length; i++){
                    pageFooterBand.removeElement((JRDesignElement) elements[i]);
                }
            }
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            DateTimeUtil.getFormatPatternsMap(loginId);
            JasperPrint print = null;
            if(!columnWidths.isEmpty()){
                print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
            } else {
                print = JasperFillManager.fillReport(jasperReport, inputs);
            }
            printList.add(print);
            // The output name is "DataAdministration" with any '/' removed, which leaves it
            // unchanged.
            reportFileName = getFormattedFileName("DataAdministration");
            ReportExportUtil.exportReporter(format, printList, reportFileName, response, request, locale, null , loginId);
            // Recorded after the export call. It reads the remote address from request, so request
            // must be non-null for the audit entry to be written; a failure here is caught and
            // printed, and the method still returns true.
            DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.hdt_reports.help_desk_audit_report", "admp.deleg.hdt_deleg.data_administration.heading", this.reportId, "-", Boolean.FALSE, reportFileName, reportType.toLowerCase(), "-", count);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }
    /**
     * Builds a consolidated automation report. A first print lists each action's name, time,
     * status and id; then comes one standard-view print per action for the objects selected by
     * singleNotifyType ("all", "success" or "failed"; any other value skips every action). All
     * prints are exported into storageDir and then zipped, with the export password when
     * protection is on, or without one when format is "zip" or "link". Here exportType is the file
     * format, while format acts as the attachment type.
     */
    public void exportConsolidatedReport(String storageDir, String format, String exportType, Long loginId, Long requestId, Long autoRaisedId, String singleNotifyType, Long Ids[])
    {
        try
        {
            long startTime=0;
            Locale locale = I18NUtil.getDefaultLocale(loginId);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String reportFileName = (String)r.get("REPORT_FILE_NAME");
            String reportName = (String)r.get("REPORT_NAME");
            ArrayList summaryViewPrintList = new ArrayList();
            int AddToPgNumber =0;
            this.productHome = System.getProperty("product.home");
            if (this.productHome == null)
            {
                this.productHome = System.getProperty("server.home");
            }
            this.basepath = this.productHome+File.separator+"webapps"+File.separator+"adsm"+File.separator;
            // The summary uses the ConsolidatedAuditReportSummary.xml template rather than the
            // report's stored file.
            reportFileName = this.basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "ConsolidatedAuditReportSummary.xml";
            // getAuditReportSummary fills both maps, keyed by single-notify id, with the succeeded
            // and failed object ids of each action.
            HashMap<Long, ArrayList<Long>> singleNotifyIdVsSuccessObjects = new HashMap<Long, ArrayList<Long>>();
            HashMap<Long, ArrayList<Long>> singleNotifyIdVsfailiureObjects = new HashMap<Long, ArrayList<Long>>();
            ArrayList reportSummary = getAuditReportSummary(requestId, loginId, rb, singleNotifyIdVsSuccessObjects, singleNotifyIdVsfailiureObjects, autoRaisedId, Ids);
            // Four fixed columns: action name (11145), time (11146), status (11149) and the
            // single-notify id as details (11150). They match the keys of the summary rows.
            ArrayList reportAttribs = new ArrayList();
            Properties temp = new Properties();
            temp.put("ATTRIB_ID", new Integer(11145));
            temp.put("ATTRIB_DISP_NAME", rb.getString("admp.deleg.hdt_deleg.hdt_export.action_name"));
            temp.put("TABLE_NAME", "");
            temp.put("ATTRIB_COLUMN_NAME", "");
            reportAttribs.add(temp);
            temp = new Properties();
            temp.put("ATTRIB_ID", new Integer(11146));
            temp.put("ATTRIB_DISP_NAME", rb.getString("admp.deleg.hdt_deleg.hdd_reports.audit_time"));
            temp.put("TABLE_NAME", "");
            temp.put("ATTRIB_COLUMN_NAME", "");
            reportAttribs.add(temp);
            temp = new Properties();
            temp.put("ATTRIB_ID", new Integer(11149));
            temp.put("ATTRIB_DISP_NAME", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.status"));
            temp.put("TABLE_NAME", "");
            temp.put("ATTRIB_COLUMN_NAME", "");
            reportAttribs.add(temp);
            temp = new Properties();
            temp.put("ATTRIB_ID", new Integer(11150));
            temp.put("ATTRIB_DISP_NAME", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
            temp.put("TABLE_NAME", "");
            temp.put("ATTRIB_COLUMN_NAME", "");
            reportAttribs.add(temp);
            HashMap inputs = new HashMap();
            inputs.put("desc", rb.getString("admp.home.feature.heading.automation")+" "+rb.getString("admp.auto.automation.text.task_summary"));
            Hashtable prop1 = (Hashtable)reportSummary.get(0);
            // The date comes from the first action's time, so at least one action row is required.
            // With none, get(0) throws and the caught exception ends the export.
            inputs.put("date", DateTimeUtil.formatDate((Long)prop1.get(new Integer (11146)), loginId));
            inputs.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
            // No serial numbers on the summary page.
            ReportJRDataSource dataSource = new ReportJRDataSource(reportSummary, new Hashtable(), false, ReportExportUtil.STARTING_SERIAL_NUMBER, exportType);
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            HDTReportListener.setPDFFontForTitleBand(exportType, jasperDesign, locale, loginId);
            reportFileName = getFormattedFileName("AuditReport");
            JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader() ;
            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail() ;
            // Fixed widths replace the calculated ones: 350, 350, 300 and 500 for the four
            // columns. The map is never empty, so the fill below always uses the data source.
            Hashtable columnWidths = new Hashtable();
            columnWidths.put(new Integer(11145),350);
            columnWidths.put(new Integer(11146),350);
            columnWidths.put(new Integer(11149),300);
            columnWidths.put(new Integer(11150),500);
            // Fills the summary bands with the consolidated layout helper, with serial numbers
            // turned off.
            JRDesignUtil.fillBandForConsolidatedSummary(columnWidths, jasperDesign, headerBand, detailBand, reportAttribs, exportType, null, ReportExportUtil.STARTING_SERIAL_NUMBER, rb, loginId,"standard",false,false,locale,new Integer(11150),true);
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            JasperPrint print = null;
            if (reportName != null)
            {
                inputs.put("title", rb.getString(reportName));
            }
            else
            {   
                inputs.put("title", " ");
             }
             inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
             inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
             inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
            if(!columnWidths.isEmpty()){
                print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
            } else {
                print = JasperFillManager.fillReport(jasperReport, inputs);
            }
            // Pages of the summary print are counted so that each action's print continues the
            // numbering.
            AddToPgNumber = AddToPgNumber+print.getPages().size();
            summaryViewPrintList.add(print);
            // The view columns are read once, and each action below works on its own clone.
            ArrayList viewAttribList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
            for(int idx=0; idx<reportSummary.size(); idx++)
            {
                Hashtable prop = (Hashtable)reportSummary.get(idx);
                ArrayList attributelist = (ArrayList) viewAttribList.clone();
                // A new inputs map for each action keeps one action's parameters out of the next.
                inputs = new HashMap();
                inputs.put("desc", prop.get(new Integer (11145)));
                inputs.put("date", DateTimeUtil.formatDate((Long)prop.get(new Integer (11146)), loginId));
                Long singleNotifyId = (Long)prop.get(new Integer (11150));
                inputs.put("AuditId",Long.toString(singleNotifyId));
                ArrayList summaryResult = new ArrayList();
                ArrayList<Long> objectIdList = new ArrayList <Long>();
                ArrayList printList = new ArrayList();
                // Selects the action's object ids by singleNotifyType; an action with no matching
                // ids, or an unknown type, produces no page.
                if(singleNotifyType.equalsIgnoreCase("all"))
                {
                    objectIdList.addAll(singleNotifyIdVsSuccessObjects.get(singleNotifyId));
                    objectIdList.addAll(singleNotifyIdVsfailiureObjects.get(singleNotifyId));
                    if(objectIdList.isEmpty()){
                        continue;
                    }
                } else if(singleNotifyType.equalsIgnoreCase("success"))
                {
                    objectIdList.addAll(singleNotifyIdVsSuccessObjects.get(singleNotifyId));
                    if(objectIdList.isEmpty()){
                        continue;
                    }
                }else if(singleNotifyType.equalsIgnoreCase("failed"))
                {
                    objectIdList.addAll(singleNotifyIdVsfailiureObjects.get(singleNotifyId));
                    if(objectIdList.isEmpty()){
                        continue;
                    }
                } else
                {
                    continue;
                }
                // Duplicates are removed through a HashSet, which does not keep the original
                // order. objectIdList is then replaced by an empty list, because the notification
                // query fills it with the ids of the rows it returns.
                objectIdList = new ArrayList(new HashSet(objectIdList));
                Long objectIds[] = objectIdList.toArray(new Long[objectIdList.size()]);
                objectIdList = new ArrayList();
                reportFileName = (String)r.get("REPORT_FILE_NAME");
                this.basepath = this.productHome+File.separator+"webapps"+File.separator+"adsm"+File.separator;
                reportFileName = this.basepath + "jasperreports" + File.separator + "jrxml" + File.separator+ "ConsolidatedAuditReports.xml";
                // Rows for these objects are read with sorting descending, and details are fetched
                // without archive data or detail filters.
                Hashtable list = HDTAuditSchedulerUtil.getRowsForNotification(objectIds, attributelist, false, loginId, objectIdList, rb);
                summaryResult = (ArrayList)(list.get("resultList"));
                Hashtable detailsHashTable = HDTAuditSchedulerUtil.getProperties(objectIdList, loginId, rb, null, null, false, null);
                boolean isDetailsAvailable = false;
                // Serial numbers are shown on each action's table.
                dataSource = new ReportJRDataSource(summaryResult, new Hashtable(), true, ReportExportUtil.STARTING_SERIAL_NUMBER, exportType);
                jasperDesign = JRXmlLoader.load(reportFileName);
                HDTReportListener.setPDFFontForTitleBand(exportType, jasperDesign, locale, loginId);
                jasperDesign.setName(reportName);
                HashMap JrRewindDS = new HashMap();
                // Subreport data sources, band stripping and subreport handling follow
                // exportStandardViewAuditReport, driven by exportType.
                if(exportType.toLowerCase().indexOf("csv") == -1)
                {
                    for(Object ent : detailsHashTable.entrySet())
                    {
                        Map.Entry<Long, ArrayList> entry =  (Map.Entry<Long, ArrayList >)ent;
                        if(entry.getKey() instanceof java.lang.Long )
                        {
                            Long key = entry.getKey();
                            ArrayList resArraylist = entry.getValue();
                            if(resArraylist.size() == 0)
                            {
                                Hashtable rowHash = new Hashtable();
                                rowHash.put(new String("AttrName") , " ");
                                rowHash.put(new String("AttrValue"), " ");
                                resArraylist.add(rowHash);
                            }
                            else
                            {
                                isDetailsAvailable = true;
                            }
                            JRDesignUtil.addUserPhotos(resArraylist, exportType, rb);
                            JrRewindDS.put(key.toString(), new ReportJRRewindableDataSource(resArraylist));
                        }
                    }
                    inputs.put("SubReportDS", JrRewindDS);
                    JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
                    inputs.put("font_name_val",reportPDFFont.getPdfFontName());
                    inputs.put("font_encoding_val",reportPDFFont.getPdfEncoding());
                    inputs.put("locale_code_val",locale.getLanguage());
                    String subReportLoc =  this.basepath+"jasperreports"+File.separator+"jasper"+File.separator+"AuditReportStandardSubreport.jasper" ;
                    inputs.put("SubReportName", subReportLoc);
                }
                boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
                if(((exportType.toLowerCase().indexOf("xls") != -1) || (exportType.toLowerCase().indexOf("csv") != -1)))
                {
                    if((exportType.toLowerCase().indexOf("csv") != -1 ) || (exportDisableTitleHeaderBandXlsx && exportType.toLowerCase().indexOf("xlsx") != -1)){
                        JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                        JRElement elements[] = titleBand.getElements();
                        for(int i=0; i<elements.length; i++){
                            titleBand.removeElement((JRDesignElement) elements[i]);
                        }
                        titleBand.setHeight(0);
                        JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
                        elements = pageHeaderBand.getElements();
                        for(int i=0; i<elements.length; i++){
                            pageHeaderBand.removeElement((JRDesignElement) elements[i]);
                        }
                        pageHeaderBand.setHeight(0);
                    }
                        JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();
                        JRElement elements[] = pageFooterBand.getElements();
                        for(int i=0; i<elements.length; i++){
                            pageFooterBand.removeElement((JRDesignElement) elements[i]);
                        }
                        pageFooterBand.setHeight(0);
                        if(exportType.toLowerCase().indexOf("xls") == -1)
                        {
                            JRDesignBand summaryBand = (JRDesignBand) jasperDesign.getSummary();
                            elements = summaryBand.getElements();
                            for(int i=0; i<elements.length; i++){
                                summaryBand.removeElement((JRDesignElement) elements[i]);
                            }
                            summaryBand.setHeight(0);
                    }
                    inputs.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
                }else if(exportType.toLowerCase().indexOf("pdf") != -1 || exportType.toLowerCase().indexOf("html") != -1)
                {
                    inputs.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
                }
                headerBand = (JRDesignBand) jasperDesign.getColumnHeader() ;
                detailBand = (JRDesignBand) jasperDesign.getDetail() ;
                JRDesignBand summary = (JRDesignBand) jasperDesign.getSummary() ;
                JRDesignElement subreportElement = null;
                JRElement elements[] = detailBand.getElements();
                // The last detail element is held back as the subreport and re-added below only
                // when details exist and the output is not CSV.
                subreportElement = (JRDesignElement) elements[elements.length-1];
                detailBand.removeElement((JRDesignElement) elements[elements.length-1]);
                // attributelist is a per-action copy, so removing the 11150 column here does not
                // affect later actions that have details.
                if(!isDetailsAvailable){
                    int i;
                    for(i=0;i<attributelist.size();i++){
                        Properties attributeProp = (Properties)attributelist.get(i);
                        Integer columnName = (Integer)attributeProp.get("ATTRIB_ID");
                        if(columnName.equals(new Integer(11150))){
                            break;
                        }
                    } 
                    if(i < attributelist.size() ){
                        attributelist.remove(i);
                    }
                }
                columnWidths = JRDesignUtil.calculateWidthForAuditReport(attributelist, summaryResult, new Hashtable(), exportType, "standard", new Integer(11150), true, true);
                if(!columnWidths.isEmpty()){
                    // Unlike the standard view, the serial-number flag passed here is always true.
                    JRDesignUtil.fillBandForAuditReport(columnWidths, jasperDesign, headerBand, detailBand, attributelist, exportType, null, 0 , rb, loginId,"standard",true,false,locale,new Integer(11150),true);
                    if(subreportElement != null && exportType.toLowerCase().indexOf("csv") == -1 && isDetailsAvailable){
                        detailBand.addElement(subreportElement);
                    }
                    if(!isDetailsAvailable){
                        detailBand.removeElement((JRDesignElement) elements[elements.length-2]);
                        detailBand.removeElement((JRDesignElement) elements[elements.length-3]);
                        JRElement[] summaryEle = summary.getElements();
                        if(summaryEle.length > 0){
                            summary.removeElement((JRDesignElement) summaryEle[summaryEle.length-1]);
                        }
                    }
                } else {
                   JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, exportType, rb, locale);
                }
                jasperReport = JasperCompileManager.compileReport(jasperDesign);
                // Each action's print is titled with its action name.
                inputs.put("title", prop.get(new Integer (11145)));
                inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
                inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
                inputs.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
                // Continues the page numbering after the pages printed so far.
                inputs.put("AddToPgNumber", AddToPgNumber);
                if(!columnWidths.isEmpty()){
                    print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
                } else {
                    print = JasperFillManager.fillReport(jasperReport, inputs);
                }
                AddToPgNumber = AddToPgNumber+print.getPages().size();
                summaryViewPrintList.add(print);
            }
            reportFileName = getFormattedFileName("AuditReport");
            // No response or request is passed, so output is written under storageDir.
            auditReportExporter(summaryViewPrintList, exportType, reportFileName, storageDir, null, null,locale,loginId);
            // Archives storageDir only when it was given: with the export password under
            // protection, otherwise without a password for the zip or link attachment types.
            if(storageDir != null){
                if(PrivacyHandler.getInstance().isProtectExportFilesEnabled()){
                    String exportPassword = PasswordUtil.getExportFilePassword(loginId);
                    ZipUtility.makeZip(storageDir,exportPassword);
                }
                else if(format.equalsIgnoreCase("zip") || format.equalsIgnoreCase("link"))
                {
                    ZipUtility.makeZip(storageDir, null);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try{
                // Exported files are deleted only when export protection is on and storageDir was
                // given; this runs even after a failure.
                if(PrivacyHandler.getInstance().isProtectExportFilesEnabled() && storageDir != null)
                {
                    ReportHandler.deleteExportedFiles(storageDir);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Collects one row per single-notify id of the automation request: name (11145), time (11146),
     * status (11149) and the id itself (11150). getSingleNotifyIds fills actionNames and
     * actionExecutionTime, and updateSingleNotifyLists then fills the display lists and the
     * success and failure maps, optionally limited to Ids. The rows assume those lists line up
     * index by index with singleNotifyIds, and on an exception the rows built so far are returned.
     */
    private ArrayList getAuditReportSummary(Long requestId, Long loginId, AdventNetResourceBundle rb, HashMap<Long, ArrayList<Long>> singleNotifyIdVsSuccessObjects, HashMap<Long, ArrayList<Long>> singleNotifyIdVsfailiureObjects, Long autoRaisedId, Long Ids[])
    {
        ArrayList result = new ArrayList();
        Hashtable prop;
        try
        {
            ArrayList<String> actionNames = new ArrayList<String>();
            ArrayList<Long> actionExecutionTime = new ArrayList<Long>();
            ArrayList<Long> singleNotifyIds = AutomationSingleNotify.getSingleNotifyIds(requestId, autoRaisedId, actionNames, actionExecutionTime);
            ArrayList<String> actionTitle = new ArrayList<String>();
            ArrayList<String> actionName = new ArrayList<String>();
            ArrayList<String> actionStatus = new ArrayList<String>();
            ArrayList<Long> actionTimeLong = new ArrayList<Long>();
            ArrayList<Long> objectList = null;
            if(Ids != null){
                objectList = new ArrayList<Long>();
                for(Long id :Ids){
                    objectList.add(id);
                }
            }
            AutomationSingleNotify.updateSingleNotifyLists(requestId, autoRaisedId, actionTitle, actionName, actionNames, null, actionTimeLong, actionStatus, singleNotifyIds, actionExecutionTime, singleNotifyIdVsSuccessObjects, singleNotifyIdVsfailiureObjects,loginId,rb, objectList);
            for(int i=0; i<singleNotifyIds.size(); i++)
            {
                prop = new Hashtable();
                prop.put(new Integer(11145), actionName.get(i));
                prop.put(new Integer(11146), actionTimeLong.get(i));
                prop.put(new Integer(11149), actionStatus.get(i));
                prop.put(new Integer(11150), singleNotifyIds.get(i));
                result.add(prop);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
