package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.delegation.HDTReportListener;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.ZipUtility;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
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
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDDAuditReportListener implements AuditTask{

	static Logger reportLogger = Logger.getLogger("ReportLogger");
	/**
	 * Report id, overwritten with 7004 by every constructor call; it keys both the user's view
	 * columns and the ADSMReports row read in exportReport.
	 */
	private static Integer reportId                  = 0;
	private static ArrayList techList                = null;
	/**
	 * Bundle used for every label; it is set at class load and replaced on each exportReport call,
	 * so getPropertiesJsonArray formats with the bundle of the most recent export from any
	 * instance.
	 */
	public static AdventNetResourceBundle rb      = ResourceBundleMgr.getInstance().getBundle();
	/**
	 * Taken from the product.home system property, or from server.home when that property is
	 * absent, on each exportReport call.
	 */
	private static String productHome                = null;
	/**
	 * Webapp root ending with a separator, built in exportReport and read when locating the
	 * details and subreport templates; until exportReport has run it is null.
	 */
	private static String basepath                   = null;
 
	/**
	 * Row count of this instance's latest export; it is written before the zero-row check, so a
	 * count of 0 is still reported.
	 */
	private int exportCount = 0;

	/**
	 * Name of the latest exported file; being static, every instance sees whichever export
	 * finished last.
	 */
	private static String exportFileName = "";

	/**
	 * Writes the static report id and technician list, so creating any instance resets them for
	 * all instances.
	 */
	public HDDAuditReportListener() {
		this.reportId = new Integer(7004);
		this.techList = new ArrayList();
	}

	/**
	 * Pass the parameters for exporting the audit report.
	 * @param schedulerName - Scheduler name
	 * @param filePath - Path of saving generated report
	 * @param attachmentType - [only_file, zip, link]
	 * @param format - [PDF, HTML, CSV, XLS, X LSX]
	 * @param techList - Identifies the technician for whom report has to be generated
	 * @param loginId - Identifies the product user on whose behalf report to be generated
	 * @param startTime
	 * @param endTime
	 * @param rb - AdventNetResourceBundle 
	 * @param selectedColumnList - Report Columns' details
	 * @return false if no data is present for the given input
	 */	
	public boolean exportReport(String schedulerName, String filePath, String attachmentType,
								String format, ArrayList techList, Long loginId, long startTime, long endTime, 
								ArrayList selectedColumnList, AdventNetResourceBundle rb){
		// Delegates with no response, request, sort order, sort column or criteria, and drops
		// selectedColumnList; without a response the export has to go to filePath.
		return exportReport(schedulerName, filePath, attachmentType,format,techList,
			  loginId,startTime, endTime, null, null, null, null, null, rb);	
	}
	
	/**
	 * Accepts the object-based export arguments but does no work.
	 */
	public void exportReport(String filePath, String attachmentType, String format, 
											Long loginId, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList){
	}
	
	public boolean exportReport(String schedulerName, String filePath, String attachmentType, String format, ArrayList techList,
			Long loginId, long startTime, long endTime, HttpServletResponse response, HttpServletRequest request, String ascending,
			String sortColumn, Criteria criteria, AdventNetResourceBundle rb,  Long[] objectIds, Hashtable resultList, ArrayList viewColumnList,boolean fetchArchiveData,Long startArchiveTime) {
		// Ignores every argument and returns false without exporting; the two overloads below
		// behave the same way.
		return false;
	}

	@Override
	public boolean exportReport(String schedulerName, String filePath, String attachmentType, String format, ArrayList techList,
			Long loginId, long startTime, long endTime, HttpServletResponse response, HttpServletRequest request,
			String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb, Long[] objectIds,
			Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long startArchiveTime,
			ArrayList selectedColumnList) {
	return false;
	}
	
	@Override
	public boolean exportReport(String schedulerName, String filePath, String attachmentType, String format,
			ArrayList techList, Long loginId, long startTime, long endTime, HttpServletResponse response,
			HttpServletRequest request, String ascending, String sortColumn, Criteria criteria,
			AdventNetResourceBundle rb, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList,
			boolean fetchArchiveData, Long startArchiveTime, ArrayList selectedColumnList, JSONObject params) {
		return false;
	}

	/**
	 * Pass the parameters for exporting the audit report.
	 * @param schedulerName - Scheduler name
	 * @param filePath - Path of saving generated report
	 * @param attachmentType - [only_file, zip, link]
	 * @param format - [PDF, HTML, CSV, XLS, X LSX], optionally suffixed with "_" and the report type
	 * @param techList - Identifies the technician for whom report has to be generated
	 * @param loginId - Identifies the product user on whose behalf report to be generated
	 * @param startTime 
	 * @param endTime
	 * @param response - HttpServletResponse 
	 * @param request - HttpServletRequest 
	 * @param ascending - To be audit details in ascending order
	 * @param sortColumn - Column Name on which Sorting has to be performed
	 * @param criteria - Conditional column of the table
	 * @param rb - AdventNetResourceBundle 
	 * @return false if no data is present for the given input
	 */	
	@Override
	public boolean exportReport(String schedulerName, String filePath, String attachmentType, String format,
			ArrayList techList, Long loginId, long startTime, long endTime, HttpServletResponse response,
			HttpServletRequest request, String ascending, String sortColumn, Criteria criteria,
			AdventNetResourceBundle rb) {
		String reportType ="standard";
		// Export result: false when no audit rows match and true otherwise; it stays true if an
		// exception is thrown before the export returns.
		boolean isEmptyReport = true;
		// Replaces the shared static bundle that the label lookups and getPropertiesJsonArray read
		// later.
		this.rb= rb;
		// Example: "pdf_summary" splits into format "pdf" and report type "summary"; without an
		// underscore the layout stays standard.
		if(format != null && format.contains("_")){
			String[] parts = format.split("_");
			format = parts[0];
			reportType= parts[1];
		}
		try {		
			// Columns the user chose for this report; they drive both the row query and the
			// runtime column layout.
			ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(this.reportId,loginId);
			// A null format passes the split untouched and defaults to PDF here.
			if(format == null){
					format = "pdf";
			}	
			// The report record supplies the template file name, the title key and the description
			// key.
			DataObject obj =ReportHandler.getReportDetails(this.reportId);
			Row r = obj.getFirstRow("ADSMReports");
			String reportFileName = (String)r.get("REPORT_FILE_NAME");
			String reportName = (String)r.get("REPORT_NAME");
			HashMap inputs = new HashMap();
			// The record stores the description as a bundle key, so it is localised here.
			inputs.put("desc", rb.getString((String)r.get("DESCRIPTION")));
			// Generation date, formatted with the user's date pattern at call time.
			inputs.put("date", DateTimeUtil.getDateFormat(loginId).format(System.currentTimeMillis()));
			// Only the summary layout uses the template named in the record; the standard layout
			// always uses DelegationAuditReport.xml.
			if(reportType.equals("standard")){
				reportFileName = "DelegationAuditReport.xml"; 
			}
			this.productHome = System.getProperty("product.home");
			if (this.productHome == null) {
				productHome = System.getProperty("server.home");
			}
			// Example: with product.home "/opt/app" on Unix the base path is
			// "/opt/app/webapps/adsm/", and the template resolves under
			// "/opt/app/webapps/adsm/jasperreports/jrxml/".
			this.basepath = this.productHome+File.separator+"webapps"+File.separator+"adsm"+File.separator;
			reportFileName = this.basepath+"jasperreports"+File.separator+"jrxml"+File.separator+ reportFileName;
			// A null technician list throws here and is caught, so nothing is exported and true is
			// returned; every element must be a Long or the cast fails in the same way.
			Long[] technicians = new Long[techList.size()];
			for(int i=0;i<techList.size();i++){
			technicians[i]= (Long)techList.get(i);
			}
			
			isEmptyReport = exportAuditReport(reportFileName,format,attributelist,reportName,technicians,startTime,endTime,inputs,filePath,loginId,reportType,response,request,ascending,sortColumn,criteria);
			// For zip and link delivery, filePath is handed to ZipUtility with the user's export
			// password; this happens even when the export found no rows.
			if(attachmentType.equalsIgnoreCase("zip") || attachmentType.equalsIgnoreCase("link")){
				String password=PasswordUtil.getExportFilePassword(loginId);
				ZipUtility.makeZip(filePath,password);
			} 
		}
		catch(Exception ex){
			// Failures are only printed, and the caller receives the last value of the result
			// flag.
			ex.printStackTrace();
		}
		return isEmptyReport;

	}
	
	private boolean exportAuditReport(String reportFileName,String format,ArrayList attributelist, String reportName,Long[] technicians,
	long fromTime, long toTime,HashMap inputs, String filePath,Long loginId,String reportType, HttpServletResponse response, HttpServletRequest request, String ascending,
			String sortColumn, Criteria criteria) {

				// Every report type other than "standard" takes the summary path, which itself
				// falls back to the standard path for spreadsheet formats.
				if(reportType.equals("standard")){
					return exportStandardViewAuditReport(reportFileName,format,attributelist,reportName,technicians,fromTime,toTime,inputs,filePath,loginId, response, request, ascending, sortColumn, criteria);
				}
		         return exportSummaryViewAuditReport(reportFileName,format,attributelist,reportName,technicians,fromTime,toTime,inputs,filePath,loginId, response, request, ascending, sortColumn, criteria);
	}

	private boolean exportSummaryViewAuditReport(String reportFileName,String format,ArrayList attributelist, String reportName,Long[] technicians,
	long fromTime, long toTime,HashMap inputs, String filePath,Long loginId, HttpServletResponse response, HttpServletRequest request, String ascending,
																					String sortColumn, Criteria criteria){
		// Running page total of the output so far; each details report receives it so that its
		// page numbers continue from the previous output.
		int AddToPgNumber;
		String reportType="summary";
		// The locale comes from the user's settings, but a live request overrides it.
		Locale locale = I18NUtil.getDefaultLocale(loginId);
		boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
		if(request != null){
			locale = I18NUtil.getDefaultLocale(request);
		}
		// Spreadsheet formats have no summary view and fall back to the standard view
		if((format.toLowerCase().indexOf("xls") != -1) || (format.toLowerCase().indexOf("csv") != -1))
		{
			
			// The template passed on here is the summary template named in the report record, not
			// DelegationAuditReport.xml.
			return exportStandardViewAuditReport(reportFileName,format,attributelist,reportName,technicians,fromTime,toTime,inputs,filePath,loginId, response, request, ascending, sortColumn, criteria);
		}
		try{

			// The record holds a bundle key, so the title is localised using the static bundle
			// that exportReport set.
			reportName = rb.getString(reportName);
			// Counts rows for the same criteria that getRows uses below; a count of zero ends the
			// export with false and writes nothing.
			int count = AdminAuditReportAction.getCount(criteria);
			setExportRowCount(count);
			ArrayList summaryResult = new ArrayList();
			Hashtable resultList= new Hashtable();
			Boolean hasSubReport = false;
			ArrayList summaryViewPrintList = new ArrayList();
			ArrayList detailsPrintList = new ArrayList();
			if(count == 0){
				return false;
			}
			// A missing sort order is set to "false", so the rows are fetched in descending order.
			if(ascending == null){
				ascending = "false";
			}
			// Fetches the matching rows in one call, with -1 for both range arguments, plus a flag
			// saying whether any row has details; the flag feeds the width and band layout.
			Hashtable list = AdminAuditReportAction.getRows(attributelist, -1, -1, Boolean.valueOf(ascending).booleanValue(), sortColumn, criteria,loginId,true);
			summaryResult = (ArrayList) list.get("resultList");
			hasSubReport = (Boolean) list.get("hasSubReport");
		
			// The second table is empty, so the main report is fed by the summary rows alone,
			// numbered from ReportExportUtil.STARTING_SERIAL_NUMBER when serial numbers are shown.
			ReportJRDataSource dataSource = new ReportJRDataSource(summaryResult,resultList,showSerialNo,
				ReportExportUtil.STARTING_SERIAL_NUMBER, reportType);
			JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
			HDTReportListener.setPDFFontForTitleBand(format, jasperDesign,locale,loginId);
			// Fixed output name; getFormattedFileName returns it unchanged because it contains no
			// '/'.
			reportFileName = getFormattedFileName("Admin AuditReport");
			// Pagination is turned on for PDF and HTML; other formats keep the template's setting.
			if((format.toLowerCase().indexOf("pdf") != -1) || (format.toLowerCase().indexOf("html") != -1) ) {
				inputs.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
			}

				JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
			
				// Widths are computed from the chosen columns and the actual row values; if no
				// widths result, a no-data band replaces the columns.
				Hashtable columnWidths = JRDesignUtil.calculateWidthForDelegationAuditReport(attributelist, summaryResult, new Hashtable(), format,reportType,showSerialNo,hasSubReport);
				if(!columnWidths.isEmpty()){
					JRDesignUtil.fillBandForAuditReport(columnWidths,jasperDesign,headerBand, detailBand, attributelist,format, null, 
						0,rb,loginId, reportType,showSerialNo,hasSubReport,locale,new Integer(11150),true);
					JRDesignField field = new JRDesignField();
					field.setName("-1");
					field.setValueClass(String.class);
					jasperDesign.addField(field);

				}
				else{
					JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format,rb,locale);
				}
			
			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			JasperPrint print = null;
		
			if(reportName != null){
				inputs.put("title", reportName);
			}
			else{
				inputs.put("title", " ");
			} 
			inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			// The data source is bound only when columns were laid out; otherwise the report is
			// filled from parameters alone, so that the no-data band prints.
			if(!columnWidths.isEmpty()){
				print = JasperFillManager.fillReport(jasperReport, inputs,dataSource);
			}
			else{
					print = JasperFillManager.fillReport(jasperReport, inputs);
				}
				// Page count of the summary print, which becomes the offset for the first details
				// report.
				AddToPgNumber = print  .getPages().size() ;  
				O365MgmtHandlerUtil.getConfiguredIamAppIds();

			// Each audit entry with details gets its own detail report appended after the summary
			for( int i=0 ; i <summaryResult.size();i++){
				// Each summary row is a Hashtable keyed both by column names such as "AUDIT_ID"
				// and by Integer column ids.
				Hashtable summaryRow = (Hashtable)summaryResult.get(i);
				ArrayList detailsList = null; 
				Long audit_Id =  (Long)summaryRow.get("AUDIT_ID");
				Long categoryId = (Long)summaryRow.get("CATEGORY_ID");
				
					// Spreadsheet formats never reach this loop, so the format is never "xlsx" or
					// "csv" here and the details always keep their HTML markup.
					detailsList = (ArrayList) getPropertiesList(audit_Id, categoryId, format);
					// A row without details gets no details report; instead its audit id, as an
					// int key, is mapped to "JR_PAGE_ANCHOR_0_1" in the row.
					if(detailsList.size() == 0){
						summaryRow.put(new Integer(audit_Id.intValue()),"JR_PAGE_ANCHOR_0_1");

						continue;
					}
					// The details template is loaded and compiled again for every row that has
					// details.
					String xmlFileName = "DelegationAuditReportDetails.xml";
					DelegationReportJRRewindableDataSource datasrc = new DelegationReportJRRewindableDataSource(detailsList,format);
					String auditRepDetails =this.basepath+"jasperreports"+File.separator+"jrxml"+File.separator+ xmlFileName;
					JasperDesign jasperDes = JRXmlLoader.load(auditRepDetails);
					HDTReportListener.setPDFFontForTitleBand(format, jasperDes,locale,loginId);
					// For PDF, each text field in the detail and summary bands is given a 12-point
					// Arial_normal font built from the PDF font for the user's locale.
					if (format.toLowerCase().indexOf("pdf") != -1) {
						JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale,loginId);
						JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont,12,false, false);
						JRDesignTextField textField=null;
						if (jasperDes.getDetail() != null) 
						{   
							JRDesignBand subDetailBand = (JRDesignBand)jasperDes.getDetail();
							JRElement[] elements = subDetailBand.getElements();
							for(int i1=0 ; i1<elements.length ; i1++)
							{

								if(elements[i1] instanceof JRDesignTextField)
								{
									textField = (JRDesignTextField)elements[i1];
									textField.setFont(normalFont);
								}
							}
						}
						if (jasperDes.getSummary() != null) 
						{
							JRDesignBand summaryBand = (JRDesignBand)jasperDes.getSummary();
							JRElement[] elements = summaryBand.getElements();
							for(int i1=0 ; i1<elements.length ; i1++)
							{

								if(elements[i1] instanceof JRDesignTextField)
								{
									textField = (JRDesignTextField)elements[i1];
									textField.setFont(normalFont);
								}
							}
						}
					}
					JasperReport jasperRep = JasperCompileManager.compileReport(jasperDes);
					// The summary fill and every details report share one inputs map, so each
					// iteration overwrites the keys set by the previous one.
					if(reportName != null){
						inputs.put("title", reportName);
					}
					else{
						inputs.put("title", " ");
					}
					// Header values for this audit come from the row's Integer column ids; the
					// else branch with localized labels runs only for a null list element.
					if(summaryRow != null)
					{
						inputs.put("Managed By",summaryRow.get(new Integer(19001)));
						inputs.put("Managed On",summaryRow.get(new Integer(19003)));
						inputs.put("Action Time",summaryRow.get(new Integer(19004)));
						inputs.put("Action",summaryRow.get(new Integer(19005)));
						
					}
					else
					{
						inputs.put("Managed By",rb.getString("admp.deleg.hdt_deleg.hdd_reports.technician_name"));
						inputs.put("Managed On",rb.getString("admp.deleg.hdt_deleg.hdd_reports.object_name"));
						inputs.put("Action Time",rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_time"));
						inputs.put("Action",rb.getString("admp.deleg.hdt_deleg.hdd_reports.action_name"));
					}
					inputs.put("ManagedByHeader", rb.getString("admp.deleg.hdt_deleg.hdd_reports.technician_name"));
					inputs.put("ManagedOnHeader", rb.getString("admp.deleg.hdt_deleg.hdd_reports.object_name"));
				    inputs.put("StatusHeader", rb.getString("admp.deleg.hdt_deleg.hdd_reports.action_name"));
					inputs.put("ActTime",rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_time"));
					inputs.put("summaryView",rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view").toLowerCase());
					inputs.put("SettingsHeader", rb.getString("admp.deleg.hdt_deleg.hdd_reports.action_settings"));
					inputs.put("AccountTypeHeader", rb.getString("admp.mgmt.fc_layout.common.account_type"));
    				inputs.put("DomainNameHeader", rb.getString("admp.deleg.hdt_deleg.hdd_reports.domain_name"));
                    inputs.put("ValuesHeader", rb.getString("admp.deleg.hdt_deleg.hdd_reports.values"));
					inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
                    inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
                    inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
					// Audit_Id is passed as a string, and AddToPgNumber is the number of pages
					// printed before this report.
					inputs.put("Audit_Id",Long.toString(audit_Id));
					inputs.put("AddToPgNumber",AddToPgNumber);
					JasperPrint jrPrintObject = JasperFillManager.fillReport( jasperRep, inputs, datasrc);
                    detailsPrintList.add(jrPrintObject);
					// Example: a 3-page summary gives the first details report an offset of 3; if
					// that report prints 2 pages, the next one starts from 5.
					AddToPgNumber = AddToPgNumber + jrPrintObject.getPages().size();
				
			}
			// Exported in order: the summary first, then the details reports in row order.
			summaryViewPrintList.add(print);
			summaryViewPrintList.addAll(detailsPrintList);
			auditReportExporter(summaryViewPrintList, format, reportFileName, filePath, response, request,locale,loginId);
		}
		catch(Exception ex){
		ex.printStackTrace();
		}
	// True is returned on success and after any exception; only a zero count returns false.
	return true;
	}
	
	private boolean exportStandardViewAuditReport(String reportFileName,String format,ArrayList attributelist, String reportName,Long[] technicians,
	long fromTime, long toTime,HashMap inputs, String filePath,Long loginId, HttpServletResponse response, HttpServletRequest request, String ascending,
			String sortColumn, Criteria criteria){
			String reportType="standard";
			Locale locale = I18NUtil.getDefaultLocale(loginId);
			boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
			if(request != null){
				locale = I18NUtil.getDefaultLocale(request);
			}
			try{
				reportName = rb.getString(reportName);
				int count = AdminAuditReportAction.getCount(criteria);
				setExportRowCount(count);
				ArrayList result = new ArrayList();
				Hashtable resultList= new Hashtable();
		        ArrayList printList = new ArrayList();
				if(count == 0){
					return false;
				}
				if(ascending == null){
					ascending = "false";
				}
				Hashtable list = AdminAuditReportAction.getRows(attributelist, -1, -1, Boolean.valueOf(ascending).booleanValue(), sortColumn, criteria,loginId,true);
				result = (ArrayList) list.get("resultList");
				// CSV has no subreport, so the details are flattened into the action column
				if(format.toLowerCase().indexOf("csv") != -1){
					for (int ii = 0; ii < result.size(); ii++) {
						Hashtable resultHash = (Hashtable) result.get(ii);
						ArrayList detailsList = null;
						Long audit_Id =  (Long)resultHash.get("AUDIT_ID");
						Long categoryId = (Long)resultHash.get("CATEGORY_ID");
						
							// Passing "csv" makes getPropertiesList ask for plain-text values.
							detailsList = (ArrayList) getPropertiesList(audit_Id, categoryId, format);
							// Example: the details (Password, Reset) and (Enabled, true) build
							// "Password : Reset ; Enabled : true ; ".
							StringBuilder rowsString = new StringBuilder("");
							for(int i=0; i<detailsList.size(); i++){
								Hashtable detailsRow = (Hashtable)detailsList.get(i);
								rowsString.append(detailsRow.get("admp.deleg.hdt_deleg.hdd_reports.action_settings"));
								rowsString.append(" : ");
								rowsString.append(detailsRow.get("admp.deleg.hdt_deleg.hdd_reports.values"));
								rowsString.append(" ; ");
							}
							// With no details, the text falls back to the row's existing value
							// under key 19005.
							if(detailsList.isEmpty()){
								rowsString.append((resultHash.get(Integer.valueOf(19005)).toString()));
							}
							String rowValue=rowsString.toString();
							// HTML entities are unescaped first, and then the listed literal tag
							// patterns are removed by regex, before the text replaces the key
							// 19005 value.
							rowValue=StrUtil.getHTMLUnescaped(rowValue);
							rowValue=rowValue.replaceAll("\\<B>","");
							rowValue=rowValue.replaceAll("\\</B>","");
							rowValue=rowValue.replaceAll("\\<br/>","");
							rowValue=rowValue.replaceAll("\\<br>","");
							rowValue=rowValue.replaceAll("\\<span*>","");
							rowValue=rowValue.replaceAll("\\<//span>","");
							rowValue=rowValue.replaceAll("\\<BR/>","");
							// An empty result leaves the row's original value in place.
							if(rowValue!=null && !rowValue.equals("")){
			                     resultHash.put(Integer.valueOf(19005), rowValue);							
							}
					}
				}
				// Built on the same row list, so for CSV the report prints the flattened text.
				ReportJRDataSource dataSource = new ReportJRDataSource(result,resultList,showSerialNo,
					ReportExportUtil.STARTING_SERIAL_NUMBER, reportType);
				JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
				HDTReportListener.setPDFFontForTitleBand(format, jasperDesign,locale,loginId);
				// Maps each audit id's string form to that audit's detail data source; the
				// template receives the map as the SubReportDS parameter.
				HashMap JrRewindDS = new HashMap();
				if(format.toLowerCase().indexOf("csv") == -1){ 
					for (int ii = 0; ii < result.size(); ii++) {
						Hashtable resultHash = (Hashtable) result.get(ii);
						ArrayList resArraylist = null;
						Long audit_Id =  (Long)resultHash.get("AUDIT_ID");
						Long categoryId = (Long)resultHash.get("CATEGORY_ID");  
						resArraylist = (ArrayList) getPropertiesList(audit_Id, categoryId, format);
						// An audit with no details still gets one subreport row, made of a blank
						// setting and the row's key 19005 value.
						if(resArraylist.size() == 0){
							Hashtable rowHash = new Hashtable();
							rowHash.put(new String("admp.deleg.hdt_deleg.hdd_reports.action_settings"), " ");
							rowHash.put(new String("admp.deleg.hdt_deleg.hdd_reports.values"), resultHash.get(19005).toString());
							resArraylist.add(rowHash);
						}

						JrRewindDS.put(audit_Id.toString(), new DelegationReportJRRewindableDataSource(resArraylist,format));						
					}
		
					inputs.put("SubReportDS", JrRewindDS);
					// The compiled subreport is kept as a .jasper file and is compiled from its
					// jrxml only when that file is missing, so an existing file is reused as is.
					String subReportLoc = this.basepath+"jasperreports"+File.separator+"jasper"+File.separator+ "DelegationAuditReportStandardSubreport.jasper";
					File f = new File(subReportLoc);
					if(!f.exists()){
						String subReportjrXMLLoc = this.basepath+"jasperreports"+File.separator+"jrxml"+File.separator+ "DelegationAuditReportStandardSubreport.xml ";
						JasperDesign subJasperDesign = JRXmlLoader.load(subReportjrXMLLoc);
						JasperCompileManager.compileReportToFile(subJasperDesign, subReportLoc);
					}
					inputs.put("SubReportName", subReportLoc);
				}
				 reportFileName = getFormattedFileName("AdminAuditReport");
				// Spreadsheet output empties the title, page header and page footer bands, sets
				// their heights to zero and ignores pagination, so the sheet starts at the column
				// headers.
				if((format.toLowerCase().indexOf("xls") != -1) || (format.toLowerCase().indexOf("csv") != -1))
				{
					JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
					JRElement [] elements = titleBand.getElements();
					for(int i=0 ; i<elements.length ; i++)
					{
						titleBand.removeElement((JRDesignElement)elements[i]);
					}
					titleBand.setHeight(0);
					JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
					elements = pageHeaderBand.getElements();
					for(int i=0 ; i<elements.length ; i++)
					{
						pageHeaderBand.removeElement((JRDesignElement)elements[i]);
					}
					pageHeaderBand.setHeight(0);
					JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();
					elements = pageFooterBand.getElements();
					for(int i=0 ; i<elements.length ; i++)
					{
						pageFooterBand.removeElement((JRDesignElement)elements[i]);
					}
					pageFooterBand.setHeight(0);
					// "xls" also matches "xlsx", so XLSX keeps its summary band like XLS does;
					// only CSV clears that band.
					if( format.toLowerCase().indexOf("xls") == -1)
					{
						JRDesignBand summaryBand = (JRDesignBand) jasperDesign.getSummary();
						elements = summaryBand.getElements();
						for(int i=0 ; i<elements.length ; i++)
						{
							summaryBand.removeElement((JRDesignElement)elements[i]);
						}
						summaryBand.setHeight(0);
					}
					inputs.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
				}
				else{
					// Pagination is turned on for PDF and HTML; other formats keep the template's
					// setting.
					if((format.toLowerCase().indexOf("pdf") != -1) || (format.toLowerCase().indexOf("html") != -1) ) {
						inputs.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
					}

				}

				JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
				JRDesignElement subreportElement =null;

				// The last detail element is the subreport; it is taken out and added back after the columns are filled
				JRElement[] elements = detailBand.getElements();
				// The detail band must hold at least one element, or two for CSV; the array is
				// read once, so elements.length - 2 still names the element before the subreport,
				// which CSV also drops.
				subreportElement = (JRDesignElement)elements[elements.length - 1];
				detailBand.removeElement((JRDesignElement)elements[elements.length - 1]);
				if(format.toLowerCase().indexOf("csv") != -1){
					detailBand.removeElement((JRDesignElement)elements[elements.length - 2]);
				}

				Hashtable columnWidths = JRDesignUtil.calculateWidthForDelegationAuditReport(attributelist, result, new Hashtable(), format,reportType,showSerialNo,false);
				if(!columnWidths.isEmpty()){
					JRDesignUtil.fillBandForAuditReport(columnWidths,jasperDesign,headerBand, detailBand, attributelist,format, null, 
					0,rb,loginId,reportType,showSerialNo,false,locale,new Integer(11150),true);
					JRDesignField field = new JRDesignField();
					field.setName("-1");
					field.setValueClass(String.class);
					jasperDesign.addField(field);
					// The subreport is added back after the generated columns, so it ends up as
					// the last detail element again; CSV and empty layouts never get it back.
					if(subreportElement != null && format.toLowerCase().indexOf("csv") == -1){
						detailBand.addElement(subreportElement);
					}

				}
				else{
					JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format,rb,locale);
				}
				JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
				DateTimeUtil.getFormatPatternsMap(loginId);
				JasperPrint print = null;
			
				if(reportName != null){
					inputs.put("title", reportName);
				}
				else{
					inputs.put("title", " ");
				} 
				inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
				inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
				inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
				if(!columnWidths.isEmpty()){
					print = JasperFillManager.fillReport(jasperReport, inputs,dataSource);
				}
				else{
					print = JasperFillManager.fillReport(jasperReport, inputs);
				}
				printList.add(print);
				auditReportExporter(printList, format, reportFileName, filePath, response, request,locale,loginId);

			}
			catch(Exception ex){
			ex.printStackTrace();
			}
		// True is returned on success and after any exception; only a zero count returns false.
		return true;
		}
	
	private static void addAccountType(ArrayList resultArrayList,AdventNetResourceBundle rb) {
		// Example: Domain Name "corp.local" with AccountType "Cloud" becomes "corp.local(Cloud)";
		// rows whose type matches the localized Active Directory label, ignoring case, are left
		// unchanged.
		for (Object object : resultArrayList) {
			Hashtable result=(Hashtable) object;
			// A Hashtable cannot hold null values, so a present AccountType is never null.
			if(result.containsKey("AccountType")){
				String accountType=(String) result.get("AccountType");
				if(!accountType.equalsIgnoreCase(rb.getString("admp.mgmt.fc_layout.common.active_directory"))){   
					String domainName=(String) result.get("Domain Name");
					if(domainName!=null){
						result.put("Domain Name",domainName+"("+accountType+")");
					}
				}
			}
		}
	}
	public static void auditReportExporter(ArrayList printList, String format, String reportFileName, String filePath,
		HttpServletResponse response, HttpServletRequest request,Locale locale,Long loginId) throws Exception {
		String password=PasswordUtil.getExportFilePassword(loginId);
		ReportExporter exporter = new ReportExporter(format.toLowerCase(),password);
		// Formats are matched by substring in this order; "xlsx" is tested before "xls" because
		// "xlsx" contains "xls".
		if (format.toLowerCase().indexOf("pdf") != -1) {
			// A non-null filePath writes the output into that directory; otherwise whitespace is
			// removed from the name and the output goes to the response.
			if(filePath!=null){
				exporter.exportAsPdf(printList, reportFileName, new Long(0),filePath);
			}
			else{
				reportFileName = reportFileName.replaceAll("\\s", "");
				exporter.exportAsPdf(printList, reportFileName, response,locale,loginId);
			}

		} else if (format.toLowerCase().indexOf("html") != -1) {
			if(filePath != null) {
				exporter.exportAsHtml(printList, filePath + File.separator + reportFileName + ".html", 
							new HashMap()); 
			}
			else{
				reportFileName = reportFileName.replaceAll("\\s", "");
				// Streaming HTML needs a request, because the exporter is given its session.
				exporter.exportAsHtml(printList, reportFileName, response, request.getSession());
			}
		} else if (format.toLowerCase().indexOf("xlsx") != -1) {
			if(filePath!=null)
			{
				exporter.exportAsExcelForXlsx(printList, filePath + File.separator + reportFileName + ".xlsx", null);
			}
			else{
				reportFileName=reportFileName.replaceAll("\\s","");
				exporter.exportAsXlsx(printList,reportFileName, response);
			}
		} else if (format.toLowerCase().indexOf("xls") != -1) {
			// XLS is always written under filePath; there is no branch that streams it to the
			// response.
			exporter.exportAsExcel(printList, filePath + File.separator + reportFileName + ".xls");
		} else if (format.toLowerCase().indexOf("csv") != -1) {
			// The login id comes from the ADMP_SESSION_LOGIN_ID session attribute when a request
			// exists and from loginId otherwise; the streaming branch always reads the session, so
			// it needs a request.
			if(filePath!=null){
				exporter.exportAsCsv(printList, filePath + File.separator + reportFileName + ".csv", 
						request != null ? (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID") : loginId);
			}
			else{
			reportFileName = reportFileName.replaceAll("\\s","");
			exporter.exportAsCsv(printList, reportFileName, response,(Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
			}
		} else {
			// An unrecognised format writes nothing, but the export file name below is still
			// updated.
			reportLogger.log(Level.INFO,"Invalid Report Type");
		}
		// Stores the exporter's output file in the shared static field, where callers read it
		// after the export.
		setExportFileName(exporter.getExportFile());
	}
	
	// Strips every '/' from the given name
	private static String getFormattedFileName(String reportFileName){

		// A null name is returned as null. Example: "Admin/Audit/Report" splits into "Admin",
		// "Audit" and "Report", which are rejoined as "AdminAuditReport"; a name without '/' comes
		// back unchanged.
		if (reportFileName!= null ){
			String reportFileName1=reportFileName;
			Vector vector = new Vector();
			String strTemp = new String();
			for(int i=0;i<reportFileName1.length();i++)
			{
				char c ='/';
				if(reportFileName1.charAt(i) == c){
					vector.add(strTemp);
					strTemp= new String();
				}

				else{
					strTemp = strTemp + reportFileName1.charAt(i);
				}
			}
			vector.add(strTemp);
			String newreportFileName = "";
			for(int j=0;j<vector.size();j++){
				String name=(String)vector.elementAt(j);
				newreportFileName=newreportFileName+name;
			}
			reportFileName=newreportFileName;
		}
		return reportFileName;
	}
	
	public void setExportRowCount(int count){
		System.out.println("Setting export count..."+count);
		this.exportCount = count; 
	}

	@Override
	public int getExportRowCount(){
		return exportCount; 
	}
	
	public static void setExportFileName(String fileName){
		System.out.println("Setting export name..."+fileName);
		exportFileName = fileName;
	}
	
	public static String getExportFileName(){
		return exportFileName;
	}
	
	public static List<Object> getPropertiesList(Long auditId,Long categoryId,String format) throws Exception {
		boolean isNoHtml = false;
		
		// Plain text is requested only when the format equals "xlsx" or "csv", ignoring case; PDF,
		// HTML and XLS keep the markup.
		if(format.equalsIgnoreCase("xlsx") || format.equalsIgnoreCase("csv")){
			isNoHtml = true;
		}
		
		JSONArray data = getPropertiesJsonArray(auditId,categoryId,isNoHtml);
		return FcJSONUtility.JSONArrayToList(data,"table");
	}
	

	/**
	 * Keeps HTML markup in the values.
	 */
	public static JSONArray getPropertiesJsonArray(Long auditId,Long categoryId) {
		return getPropertiesJsonArray(auditId, categoryId, false);
	}
	
	public static JSONArray getPropertiesJsonArray(Long auditId,Long categoryId,boolean isNoHtml) {
		// Starts out empty, so a failed query or an audit with no matching rows yields an empty
		// array rather than null.
		JSONArray data = new JSONArray();
		try{
			Criteria auditIdCri = new Criteria(Column.getColumn("ADSMAdminAuditDetails", "AUDIT_ID"), auditId, 0);

			// Joins the audit details to their single inputs, the category settings mapping and
			// the multi inputs, and sorts on the mapping's PRIORITY column so that settings come
			// out in a fixed order.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAdminAuditDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMAdminAuditDetails", "*"));
			sq.addSelectColumn(Column.getColumn("ADSMAdminAuditSingleInput", "*"));
			sq.addSelectColumn(Column.getColumn("ADSMAdminAuditMultiInput", "*"));
			sq.addJoin(new Join(Table.getTable("ADSMAdminAuditDetails"), Table.getTable("ADSMAdminAuditSingleInput"), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"},2));
			sq.addJoin(new Join(Table.getTable("ADSMAdminAuditSingleInput"), Table.getTable("ADSMAdminAuditCategoryVsSettingsMapping"), new String[]{"SETTINGS_ID"}, new String[]{"SETTINGS_ID"},1));
			sq.addJoin(new Join(Table.getTable("ADSMAdminAuditSingleInput"), Table.getTable("ADSMAdminAuditMultiInput"), new String[]{"AUDIT_SINGLE_INPUT_ID"}, new String[]{"AUDIT_SINGLE_INPUT_ID"},1));
			sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAdminAuditCategoryVsSettingsMapping", "PRIORITY"), true));
			sq.setCriteria(new Criteria(Column.getColumn("ADSMAdminAuditCategoryVsSettingsMapping", "CATEGORY_ID"), categoryId, 0));
			sq.setCriteria(auditIdCri);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			
			if(dataObj != null && !dataObj.isEmpty()){
				ArrayList configuredIamAppIds = O365MgmtHandlerUtil.getConfiguredIamAppIds();
				// Account type details are filled unless exactly one IAM app id is configured and
				// that id is 1; an empty list never reaches get(0), because the size test has
				// already succeeded.
				boolean fillAccountTypeDetails = (configuredIamAppIds.size() != 1) || ((Integer)configuredIamAppIds.get(0)!=1);
				// Formatting uses the static bundle, which holds whatever bundle exportReport set
				// most recently.
				data = AdminAuditUtil.fillDetails(null, dataObj, categoryId, fillAccountTypeDetails, true, isNoHtml, rb);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return data;
	}

	public void exportConsolidatedReport(String storageDir,String attachmentType,String attachmentFormatType,Long loginId,Long requestId,Long autoRaisedId,String singleNotifyType,Long[] Ids){
		// Only logs; no consolidated report is produced.
		reportLogger.log(Level.INFO,"NOT REACHABLE");
	}
}
