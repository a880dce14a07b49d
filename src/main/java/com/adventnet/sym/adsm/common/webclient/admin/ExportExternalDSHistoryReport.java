/*
 * Builds an external data source history report and exports it. ADMPExternalDSHistoryReportUtil
 * supplies the rows, columns, widths and status. A JRXML template is loaded, its bands are
 * reshaped for the requested format, and columns are added to the design at run time before it is
 * compiled and filled. exportDataSourceHistoryReport drives the whole path: fillBand and
 * setDesignExpression add the per-column header cells, fields and detail cells, and
 * HistoryDSReportJRDataSource feeds the rows to the fill. reportExporter then hands the filled
 * print to ReportExporter, which writes to the HTTP response or to a file. Formats are mostly
 * matched by substring, so the order of the checks matters.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.admin.PrivacyHandler;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Holds no instance state; each export builds its own design, inputs and data source.
 */
public class ExportExternalDSHistoryReport{
	
	/**
	 * Returns false only when the report status is failed or the total count is zero. Any
	 * exception during design, compile, fill or export is printed and the method still returns
	 * true, so true does not prove that output was written.
	 */
	public boolean exportDataSourceHistoryReport(Long reportId, String format, Long loginId, HttpServletResponse response, HttpServletRequest request, AdventNetResourceBundle rb) {
		
		// A null format falls back to PDF.
		if(format == null){
			format = "pdf";
		}
		
		String reportFormatFileName = "ExternalDataSourceHistoryReport.xml"; 
		String reportFileName = "DataSource History Report";
		String reportTitleName = rb.getString("admp.admin.integration.datasource_report.export_title");
		
		HashMap inputs = new HashMap();
		int AddToPgNumber=0;
		
		// The template path is built from product.home, or from server.home when product.home is
		// unset, giving
		// <home>/webapps/adsm/jasperreports/jrxml/ExternalDataSourceHistoryReport.xml.
		String productHome = System.getProperty("product.home");
		if (productHome == null){
			productHome = System.getProperty("server.home");
		}
		String basepath = productHome + File.separator + "webapps" + File.separator + "adsm" + File.separator;
		String filePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFormatFileName;
		Locale locale = I18NUtil.getDefaultLocale(loginId);
		boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
        // When a request is given, the request's locale replaces the login's default locale.
        if(request != null){
			locale = I18NUtil.getDefaultLocale(request);
		}
        
        //Get filter params
        String searchText = request.getParameter("searchText");
        String filterCategory = request.getParameter("filterCategory");
		String filterValue = request.getParameter("filterValue");
        
		//Get sort params
		String sortColumn = request.getParameter("sortCol");
		Boolean ascending = Boolean.valueOf(request.getParameter("ascending"));
		
		//Default Sorting if not set by user
		if(sortColumn==null || sortColumn.equals("")){
			sortColumn = "EXTERNAL_DS_VALUE";
		}
				
		Properties datasourceHistoryReportProps = ADMPExternalDSHistoryReportUtil.getDatasourceHistoryReportProps(reportId, searchText, filterCategory, filterValue, ascending, sortColumn, rb);
		//need for getting column width.
        ArrayList<Properties> attributelist =(ArrayList) datasourceHistoryReportProps.get("historyTableCols");
        // Each column name maps to its display-name key in inputs. The same map later also carries
        // the header texts and the pagination flag into the fill.
        for(int i =0 ; i<attributelist.size() ; i++) {
        	Properties prop = attributelist.get(i);
			inputs.put(prop.get("ATTRIB_COLUMN_NAME"), prop.get("ATTRIB_DISP_NAME"));
		}
        
		try {
			String automationName = ADMPExternalDSHistoryReportUtil.getAutomationNameForHistoryReportId(reportId);
			// A non-empty automation name is appended after an underscore, e.g. DataSource History
			// Report_Sync1.
			if(!automationName.isEmpty()){
				reportFileName += '_';
				reportFileName += automationName;
			}
			
			reportTitleName = rb.getString(reportTitleName);
			ArrayList printList = new ArrayList();
			
			ArrayList rowList =new ArrayList();
			Integer count = (Integer)datasourceHistoryReportProps.get("totalCount");
			String status = (String) datasourceHistoryReportProps.get("reportStatus");
			// Stops before the template is loaded when the run failed or the count is zero; the
			// caller then gets false.
			if(status.equalsIgnoreCase("failed") || count == 0){
				return false;
			}
			
			rowList = (ArrayList) datasourceHistoryReportProps.get("reportLists");
			// The serial number starts at ReportExportUtil.STARTING_SERIAL_NUMBER and rises by one
			// per row.
			HistoryDSReportJRDataSource dataSource = new HistoryDSReportJRDataSource(rowList,showSerialNo,ReportExportUtil.STARTING_SERIAL_NUMBER);
			
			JasperDesign jasperDesign = JRXmlLoader.load(filePath);
			
			// Sets the PDF font on title and page-header text fields; for other formats the call
			// does nothing.
			setPDFFontForTitleBand(format, jasperDesign, locale, loginId);
			
			// Removes every '/' from the name, e.g. History_HR/Sync becomes History_HRSync.
			reportFileName = getFormattedFileName(reportFileName);
			
			// CSV drops every element of the title, page header and page footer bands and zeroes
			// their heights, leaving only the column header and detail rows. It also ignores
			// pagination so the output is one continuous page.
			if(format.toLowerCase().indexOf("csv") != -1){
				//remove title, pageHeader, pageFooter band if csv
				JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
				JRElement elements[] = titleBand.getElements();
				for(int i=0; i<elements.length; i++)
					titleBand.removeElement((JRDesignElement)elements[i]);
				
				titleBand.setHeight(0);
				
				JRDesignBand pageHeaderBand = (JRDesignBand)jasperDesign.getPageHeader();
				elements = pageHeaderBand.getElements();
				for(int i=0; i<elements.length; i++)
					pageHeaderBand.removeElement((JRDesignElement)elements[i]);
				
				pageHeaderBand.setHeight(0);
				
				JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
				elements = pageFooterBand.getElements();
				for(int i=0; i<elements.length; i++)
					pageFooterBand.removeElement((JRDesignElement)elements[i]);
				
				pageFooterBand.setHeight(0);
				
				inputs.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			}
			else if(format.toLowerCase().indexOf("xls") != -1){
				JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
				JRElement elements[] = pageFooterBand.getElements();
				for(int i=0; i<elements.length; i++)
					pageFooterBand.removeElement((JRDesignElement)elements[i]);
				
				pageFooterBand.setHeight(0);
				
				inputs.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			}
			// PDF and HTML keep pagination. A format matching none of csv, xls, pdf or html leaves
			// the flag unset.
			if(format.toLowerCase().indexOf("pdf") != -1 || format.toLowerCase().indexOf("html") != -1){
				inputs.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
			}
			
			JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
			
			// Per-column widths, keyed by column name. Whether this table is empty also decides
			// below which fill call is used.
			Hashtable columnWidths = (Hashtable) datasourceHistoryReportProps.get("columnWidth");
			//fill the detailsband and headerband with values, fonts and styles.
			fillBand(columnWidths,jasperDesign, headerBand, detailBand, attributelist, format, 0, rb, loginId, showSerialNo, locale, false, true);
			
			//compile the report 
			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			
			JasperPrint print = null;
			
			// A missing title falls back to a single space.
			if(reportTitleName != null){
				inputs.put("title", reportTitleName);
			}
			else{
				inputs.put("title", " ");
			}
	        inputs.put("desc", rb.getString("admp.admin.integration.datasource_report.description"));
	        // The generation time is formatted with the login's date format.
	        inputs.put("date", DateTimeUtil.getDateFormat(loginId).format(System.currentTimeMillis()));
	        // getFilterText parses filterValue as an integer once a category is set. A non-numeric
	        // value therefore throws here, and the export ends in the catch below.
	        inputs.put("filter", getFilterText(filterCategory, filterValue, rb));
	        inputs.put("serialNo", rb.getString("admp.reports.common.export.Serial_no"));
	        inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputs.put("Filter by", rb.getString("admp.popup.common.text.filter_by"));
			inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			
			//Fill with the custom JRDataSource only when column widths are available
			if(!columnWidths.isEmpty())
			{
				// Rows come from HistoryDSReportJRDataSource only in this branch.
				print = JasperFillManager.fillReport(jasperReport,inputs, dataSource);		
			}
			else
			{
				print = JasperFillManager.fillReport(jasperReport,inputs);	
			}
			
			AddToPgNumber = print.getPages().size();
			inputs.put("AddToPgNumber", AddToPgNumber);
			
			printList.add(print);
			
			// filePath is passed as null, so reportExporter writes the export to the HTTP
			// response.
			reportExporter(printList,format, reportFileName, null, response, request, locale, loginId);
			// When export auditing is on, records the user, the remote address, the file name with
			// the format as its extension, and the row count.
			if(PrivacyHandler.isExportAuditEnabled()) {
				DataImportExportAudit.auditDataFlow(
						System.currentTimeMillis(), 
						loginId, HelpdeskUtil.getLoginUserName(loginId), 
						request.getRemoteAddr(),
						"admp.deleg.hdt_deleg.cre_role.action_name.automation", 
						"admp.auto.automation.text.datasource_report", 
						AutomationConstants.MGMT_AUTOMATION_ACTION_ID.intValue(), "-", false, reportFileName + "."+ format, format.toLowerCase(), "-", count);
			}
			
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Dispatches on format by substring. xlsx is tested before xls because xlsx also contains xls;
	 * reordering would send xlsx to the xls path. For pdf, html, xlsx and csv, a null filePath
	 * streams to the response after all whitespace is removed from the name, e.g. DataSource
	 * History Report_Sync1 becomes DataSourceHistoryReport_Sync1. Otherwise a file is written
	 * under filePath.
	 */
	private void reportExporter(ArrayList printList, String format, String reportFileName, 
			String filePath, HttpServletResponse response, HttpServletRequest request, Locale locale,Long loginId) throws Exception  {
		// The export password set for this login is handed to the exporter.
		java.lang.String  password = PasswordUtil.getExportFilePassword(loginId);
		ReportExporter exporter = new ReportExporter(format.toLowerCase(),password);
		if(format.toLowerCase().indexOf("pdf") != -1){
			if (filePath != null) { 
				exporter.exportAsPdf(printList,reportFileName,new Long(0),filePath );
			} else {
				reportFileName = reportFileName.replaceAll("\\s","");
				exporter.exportAsPdf(printList, reportFileName, response, locale, loginId);
			}
		}else if(format.toLowerCase().indexOf("html") != -1){
			if (filePath != null) {
				exporter.exportAsHtml(printList, filePath + File.separator + reportFileName + ".html", new HashMap());
			} else {				
				reportFileName = reportFileName.replaceAll("\\s","");
				exporter.exportAsHtml(printList, reportFileName, response,request.getSession());
			}
		}else if(format.toLowerCase().indexOf("xlsx") != -1){
			if (filePath != null) {
				exporter.exportAsExcelForXlsx(printList, filePath + File.separator + reportFileName  + ".xlsx", null);
			} else {
				reportFileName = reportFileName.replaceAll("\\s","");
				exporter.exportAsXlsx(printList, reportFileName, response);
			}
		}else if(format.toLowerCase().indexOf("xls") != -1){
			exporter.exportAsExcel(printList, filePath + File.separator + reportFileName + ".xls");
		}else if(format.toLowerCase().indexOf("csv") != -1){
			if (filePath != null) {
				// CSV takes the login id from the session attribute ADMP_SESSION_LOGIN_ID, not
				// from the loginId argument.
				exporter.exportAsCsv(printList, filePath + File.separator + reportFileName + ".csv", (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
			} else {
				reportFileName = reportFileName.replaceAll("\\s","");
				exporter.exportAsCsv(printList, reportFileName, response, (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
			}
		}else{
			// An unmatched format writes nothing and throws nothing.
			System.out.println("Invalid Report Type");
		}

	}
	
	/**
	 * Feeds the history rows to the JasperReports fill. Each row is a Hashtable keyed by column
	 * name, matching the field names fillBand declares. next() walks the list one row at a time
	 * and keeps a running serial number.
	 */
	class HistoryDSReportJRDataSource implements JRDataSource
	{
		/**
		 * index is the current row. test counts next() calls starting from -1, so the first call
		 * does not advance.
		 */
		private int index = 0;
		private int test =-1;
		private ArrayList rows = null;
		private boolean showSerialNo = false;
		/**
		 * The current serial number, raised together with index on each advance.
		 */
		private int startingSerialNo = 0;
		
		public HistoryDSReportJRDataSource(ArrayList list,boolean showSerialNo,int startingSerialNo){
			this.rows = list;
			this.showSerialNo = showSerialNo;
			this.startingSerialNo = startingSerialNo;
		}
		
		/**
		 * When serial numbers are shown, the serialNo field returns the current serial as text
		 * without reading the row. Any other field is read from the current row, HTML-unescaped,
		 * and stripped of <B>, </B>, <br/>, <BR/>, <span> and </span>.
		 */
		public Object getFieldValue(JRField field) throws JRException{
			
			String fieldName = field.getName();
				
			if(fieldName.equalsIgnoreCase("serialNo") && this.showSerialNo == true){
				
				return this.startingSerialNo+"";
				
			}
			
			Hashtable row = (Hashtable)rows.get(index);
			String value = row.get(fieldName).toString();

			value = StrUtil.getHTMLUnescaped(value);
			value = value.replaceAll("\\<B>", "");
			value = value.replaceAll("\\</B>", "");
			value = value.replaceAll("\\<br/>", "");
			value = value.replaceAll("\\<BR/>", "");
			value = value.replaceAll("\\<span*>", "");
			value = value.replaceAll("\\</span>", "");

			return  value;
		}
		
		/**
		 * Trace for three rows. Call 1 sets test to 0 and returns true at index 0. Calls 2 and 3
		 * move index to 1 and 2 and return true. Call 4 moves index to 3, which is neither below
		 * nor above 3, so it returns false. Each advance also raises the serial, so the rows get
		 * start, start+1 and start+2.
		 */
		public boolean next() throws JRException{
			test++;
			if(test != 0){
				this.startingSerialNo++;
				index++;
			}
			if(index == 0){
				return (index == 0) ;			
			}
			else if((index != 0) && (index < rows.size())){
				return  (index < rows.size());			
			}
			else{
				return   (index > rows.size());
			}
		}

		/**
		 * Returns the serial number of the current row.
		 */
		public int getSerialNo() {
			return this.startingSerialNo;
		}
	}
	
	
	/**
	 * Builds the "Filter by" text: "-" when no category is given, otherwise the localized category
	 * label, then " - ", then the label for the numeric value. For example, DatasourceCategory
	 * with 1 gives the Datasource label followed by the new or modified label. An unknown category
	 * yields an empty string, and an unmatched value leaves the text ending in " - ".
	 */
	private String getFilterText(String filterCategory,String filterValueStr,AdventNetResourceBundle rb) {
		String returnText = "";
		Integer filterValue = null;
		if(filterCategory == null || filterCategory.equals("")) {
			return "-";
		}
		
		// Integer.parseInt throws NumberFormatException for a null or non-numeric value.
		filterValue = Integer.parseInt(filterValueStr);
		
	 
		if(filterCategory.equalsIgnoreCase("DatasourceCategory")) {
			
			returnText = rb.getString("admp.admin.integration.datasource_report_filter_Datasource");
			returnText += " - ";
		
			switch(filterValue) {
				case(0): returnText += rb.getString("admp.admin.integration.datasource_report_filter_All_Objects");
						break;
						
				case(1): returnText += rb.getString("admp.admin.integration.datasource_report_filter_New_Modified_Objects");
						break;
				
				case(2): returnText += rb.getString("admp.admin.integration.datasource_report_filter_UnModified_Objects");
						break;
						
			}
			
		 	
		}
		else if(filterCategory.equalsIgnoreCase("AdvanceFilterCategory")) {
			
			returnText = rb.getString("admp.admin.integration.datasource_report_filter_Advance_Filter");
			returnText += " - ";
			
			// In the advanced filter, 0 maps to the true label and 1 to the false label.
			switch(filterValue) {
				case(0): returnText += rb.getString("admp.common.attribvalue.true");
						break;
						
				case(1): returnText += rb.getString("admp.common.attribvalue.false");
						break;		
						
			}
		
		}
		else if(filterCategory.equalsIgnoreCase("ADMappingCategory")) {
			
			returnText = rb.getString("admp.admin.integration.datasource_report_filter_AD_Mapping");
			returnText += " - ";
			
			// For AD mapping, 0 gives the success label and 1 reuses the generic false label.
			switch(filterValue) {
			
				case(0): returnText += rb.getString("admp.admin.integration.datasource_report_filter_success_adMapping");
						break;
						
				case(1): returnText += rb.getString("admp.common.attribvalue.false");
						break;
			}
		
		}
		
		return returnText;
	}
	
	
	
	/**
	 * Splits on '/' and rejoins the pieces with nothing between them, so every slash is removed
	 * and all other characters keep their order. For example, Report_A/B/C becomes Report_ABC. A
	 * null name is returned unchanged.
	 */
	private String getFormattedFileName(String reportFileName){
		if(reportFileName!=null){
			String fileName = reportFileName;
			Vector vector = new Vector();
			String strTemp = new String();
			for (int i=0; i< fileName.length() ;i++){
				char c='/';
				if(fileName.charAt(i)==c){
					vector.add(strTemp);
					strTemp = new String();
				}else{
					strTemp= strTemp+fileName.charAt(i);
				}
			}
			// Adds the text after the last slash, or the whole name when it has no slash.
			vector.add(strTemp);
			String newreportFileName="";
			for(int j=0; j< vector.size(); j++){
				String name = (String)vector.elementAt(j);
				newreportFileName = newreportFileName+name;
			}
			reportFileName = newreportFileName;
		}
		return reportFileName;
	}
	
	/**
	 * For any format containing pdf, gives every text field in the title and page header a
	 * 12-point font named Arial_normal, built on the locale's PDF exporter font. Other element
	 * types and other formats are left untouched.
	 */
	public static void setPDFFontForTitleBand(String reportType,JasperDesign jasperDesign,Locale locale,Long loginId){
		if(reportType.toLowerCase().indexOf("pdf") != -1){
			JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
			JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, 12, false, false);
			
			// A band that is null in the design is skipped.
			if (jasperDesign.getTitle() != null) {
				JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
				JRElement[] elements = titleBand.getElements();
			
				for (int i = 0; i < elements.length; i++) {
					if (elements[i] instanceof JRDesignTextField) {
						((JRDesignTextField) elements[i]).setFont(normalFont);
					}
				}
			}
			
			if (jasperDesign.getPageHeader() != null) {
				JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
				JRElement[] elements1 = pageHeaderBand.getElements();
			
				for (int i = 0; i < elements1.length; i++) {
					if (elements1[i] instanceof JRDesignTextField) {
						((JRDesignTextField) elements1[i]).setFont(normalFont);
					}
				}
				
			}
		}
	}
					
	/**
	 * Adds one header cell, one declared field and one detail element per attribute, placed left
	 * to right. x starts at 0, or at 50 after the serial-number column, and grows by each column's
	 * width. The default width is 535 divided by the attribute count, so 5 attributes give 107. An
	 * entry in columnWidths overrides the width, and because width is never reset, a later column
	 * without an entry keeps the last width used. Errors are printed and leave the design with
	 * whatever was already added.
	 */
	private void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList attributeList, String reportType, int index, AdventNetResourceBundle rb, Long loginId, boolean showSerialNo, Locale locale,boolean newLook, boolean addLogo){
		
		int columnWidth = 535;
		int x = 0;
		int y = 0;
									
			//calculate the width dynamicaly :
		int width = columnWidth/attributeList.size();
		int height = 30;
       
		int normalSize = 9;
			
		try{
			columnHeaderBand.setHeight(60);
			// A null login id falls back to the admin login for font and field lookups.
			if(loginId == null){
				loginId = DelegationUtil.ADMIN_LOGIN_ID;
			}
			JRDesignReportFont columnFont = null;
			JRDesignReportFont normalFont = null;
			
			JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
			columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true, false);
			normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false, false);
			
			
			boolean enableDescription = JRFieldDesignUtil.getEnableDescription();
			
			boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
			// For xlsx, the logo is suppressed when the option to disable the title and header
			// band is set.
			if(reportType.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx)
				addLogo = false;
			
			// The logo is added only for non-CSV formats, and only when descriptions are enabled.
			if(reportType.toLowerCase().indexOf("csv") == -1 && enableDescription && addLogo) {
				//add the logo to the report
				JRFieldDesignUtil.addLogo(jasperDesign,reportType);
			}
			
			detailBand.setHeight(height);
			// With serial numbers on, a serialNo column 50 wide comes first, and later columns
			// start at x = 50.
			if(showSerialNo && !newLook){
				columnWidth = 485;
				String displayName = rb.getString("admp.reports.common.export.Serial_no");
				JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, x, 0, 50, height, 60, displayName, "serialNo", rb, loginId,reportType,locale);
				x = 50;
			}
			
			for(int i =0 ; i<attributeList.size() ; i++) {
				
				Properties attributeProp = (Properties) attributeList.get(i);
				String columnName1 = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
				String displayName =null;
				// The csvde format uses the LDAP name as the header text. All other formats look
				// up the display-name key in the bundle.
				if (reportType.toLowerCase().equals("csvde")) {
					displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
				}
				else{
					displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
					displayName = rb.getString(displayName);
				}
				String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
				// Photo columns become image elements, or are left out entirely for csvde.
				boolean isPhotoAttribute = columnName.equals("PHOTO_FILE") || columnName.equals("THUMBNAIL_LOGO") || columnName.equals("JPEG_PHOTO") || columnName.equals("PHOTO_ATTR") ;
				if(isPhotoAttribute && reportType.toLowerCase().indexOf("csvde") != -1) {
					// photo attributes are skipped for csvde
					continue;
				}
				if (columnWidths != null && columnWidths.get(columnName1) != null){
					width = (Integer)columnWidths.get(columnName1);
				}
				
				// The field is declared under the column name so that the $F{...} expressions
				// compile, and so that HistoryDSReportJRDataSource is asked for that name.
				JRDesignField field = new JRDesignField();
				field.setName(columnName1.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);
				
		
				// The header cell is 60 high, matching the column header band height set above.
				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 60, columnFont, new Color(255,255,255),new Color(0,0,0),JRDesignElement.MODE_OPAQUE,(byte)2);
				txt.setMode(JRDesignElement.MODE_OPAQUE);
				txt.setStretchType((byte)1);
				txt.setPositionType((byte)2);
				txt.setKey(columnName1.toString());
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);		
				
				// One box is shared by the header cell and the column's detail element, so their
				// borders and padding match.
				JRBaseBox box = new JRBaseBox();
				box.setLeftPadding(1);
				
				// With newLook, each column also adds a frame to the detail band, 60 narrower than
				// the design's column width, carrying left and right borders. This export calls
				// fillBand with newLook false.
				if(newLook){
					box.setTopBorder((byte)5);
					box.setTopBorderColor(new Color(0xD8,0xE0,0xE6));
					box.setBottomBorder((byte)5);
					box.setBottomBorderColor(new Color(0xD8,0xE0,0xE6));
					
					JRBaseBox frameBox = new JRBaseBox();
					frameBox.setLeftBorder((byte)5);
					frameBox.setLeftBorderColor(new Color(0xD8,0xE0,0xE6));
					frameBox.setRightBorder((byte)5);
					frameBox.setRightBorderColor(new Color(0xD8,0xE0,0xE6));
					
					JRDesignFrame frame1 = new JRDesignFrame();
					frame1.setX(0); 
					frame1.setY(0);
					frame1.setWidth((jasperDesign.getColumnWidth()-60));
   					frame1.setHeight(30);
   					frame1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
   					frame1.setBox(frameBox);
   					
 					detailBand.addElement(frame1);
					
				}
				else{
					box.setTopBorder((byte)5);
					box.setTopBorderColor(new Color(155,166,109));
					box.setLeftBorder((byte)5);
					box.setLeftBorderColor(new Color(155,166,109));
					box.setRightBorder((byte)5);
					box.setRightBorderColor(new Color(155,166,109));
					box.setBottomBorder((byte)1);
					box.setBottomBorderColor(new Color(155,166,109));
				}
				 
				
				
				txt.setBox(box);
				
				txt.setBackcolor(new Color(239,239,231));
				txt.setForecolor(Color.BLACK);
				
				if(newLook){
						txt.setBackcolor(new Color(0x6B,0x77,0x7E));
						txt.setForecolor(Color.WHITE);
				}
 				txt.setText(displayName);
				
				// For xls and csv, the column header band prints only when PAGE_NUMBER is 1.
				if(reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1){
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(java.lang.Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
					columnHeaderBand.setPrintWhenExpression(express);
				}
				
				// CSV adds header cells only when index is 0 or less; other formats always add
				// them.
				if(reportType.toLowerCase().indexOf("csv") == -1 || index <= 0){
					columnHeaderBand.addElement(txt);
				}		
				if(isPhotoAttribute && reportType.toLowerCase().indexOf("csv") == -1) {
					JRDesignImage image = new JRDesignImage(null);
					image.setX(x);
					image.setY(0);
					image.setWidth(width);
					image.setHeight(height);
					image.setBox(box);
					JRDesignExpression imgexpression = new JRDesignExpression();
					imgexpression.setValueClass(java.lang.String.class);
					// In HTML the image is lazy, so the field value is used as the image location
					// instead of being loaded during the fill.
					if(reportType.equalsIgnoreCase("html")){
						image.setLazy(true);
					}
					imgexpression.setText("$F{"+columnName1+"}");
					image.setExpression(imgexpression);
					detailBand.addElement(image);
					
					x += width + 0;
				}
				else {
					// The detail text field is 30 high, matching the detail band, and the band may
					// split across pages.
					JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, height, normalFont, new Color(255,255,255),new Color(0,0,0),JRDesignElement.MODE_OPAQUE,(byte)2);
					txtField.setBox(box);
					detailBand.setSplitAllowed(true);
					// Excel cells keep the full text of an overflowing value, and the overflow is
					// not printed again on the following band.
					if(reportType.toLowerCase().indexOf("xls") != -1){
					 txtField.getPropertiesMap().setProperty(net.sf.jasperreports.engine.JRTextElement.PROPERTY_PRINT_KEEP_FULL_TEXT, "true");
					 txtField.setPrintWhenDetailOverflows(false);
					}
					else{
						 // Other formats print the field again when the detail band overflows onto
						 // the next page.
						 txtField.setPrintWhenDetailOverflows(true);
					}
					if(columnName1.equals(new Integer(1037))){						
						txtField.setStyledText(true);
						txtField.setMarkup("html");
					}
					// Repeated values stay visible, and the field also prints in the first whole
					// band of a new page.
					txtField.setPrintRepeatedValues(true);
					txtField.setPrintInFirstWholeBand(true);
					setDesignExpression((String)attributeProp.get("ATTRIB_COLUMN_NAME"), txtField);
					detailBand.addElement(txtField);
					x += width + 0;
				}
			}
		}catch(Exception e){	
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds the text field to the field of the same name through a String $F{name} expression;
	 * EXTERNAL_DS_VALUE, for example, gives $F{EXTERNAL_DS_VALUE}. The field must already be
	 * declared in the design, or the later compile fails.
	 */
	private void setDesignExpression(String columnName1, JRDesignTextField txtField){
		try{
			JRDesignExpression exp = new JRDesignExpression();
			exp.setValueClass(java.lang.String.class);
					
			exp.setText("$F{"+columnName1+"}");
			txtField.setExpression(exp);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
