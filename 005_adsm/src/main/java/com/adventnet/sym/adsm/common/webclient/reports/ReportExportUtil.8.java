package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.json.JSONObject;

public class ReportExportUtil 
{
	public static int STARTING_SERIAL_NUMBER = 1;
	public static AdventNetResourceBundle rb = null;

	/**
	 * Builds one Jasper print per input that returned rows, after an optional summary, and writes
	 * them as one file in dir. The target path is appended to fileList. Returns false on any
	 * exception instead of throwing.
	 */
	public static boolean exportReport(Row rptDetailsRow,String reportType, Map inputParams,String reportList, Long schedule_id,
	    String dir, AbstractListener listener, int reportId, ReportFilterConfig rfConfig, Long loginId, ArrayList trusteesList, ArrayList fileList) {
		
		JRArrayList tempJRFileList = new JRArrayList();// List used to store the temp jrfile for clearing
		try {
			Locale locale = listener.getLocale();
			if (locale == null) {
				locale = I18NUtil.getDefaultLocale(loginId);
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
			String reportFileName = (String) rptDetailsRow.get("REPORT_FILE_NAME");
			String reportName = (String) rptDetailsRow.get("REPORT_NAME");
			String productHome = System.getProperty("product.home");
			String tempJRReportFileName = null;
			if (productHome == null) {
				productHome = System.getProperty("server.home");
			}
			String basepath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps"
			    + File.separator + "adsm" + File.separator;
			reportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;

			reportName = JRFieldDesignUtil.getReportName(reportName, rb);
			String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp"
			    + File.separator + schedule_id + "_" + new Random().nextInt(1000) + "_";
			File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
			// Creates the temp folder if it is missing, since the summary .jrprint is written into
			// it.
			file.mkdirs();
			ArrayList attributelist = rfConfig.getSelectedColumnsPropList();
			Properties sortColumnProp = rfConfig.getSortColumnProp();
			Integer attributeId = -1;
			String ascending = "true";
			int AddToPgNumber = 0;
			boolean isInline=checkIsInline(schedule_id);

			// Without a sort column, attributeId stays -1 and the order is ascending. Only "dsc",
			// in any case, switches to descending.
			if (!(sortColumnProp.isEmpty())) {
				attributeId = (Integer) sortColumnProp.get("columnID");
				String sortBy = (String) sortColumnProp.get("sortBy");
				if (sortBy.equalsIgnoreCase("dsc")) {
					ascending = "false";
				}
			}
			Properties attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
			Hashtable multipleValuesSids = null;
			ArrayList reportFilterTableNames = new ArrayList();
			ArrayList list = new ArrayList();
			Hashtable tableLists = new Hashtable();
			Hashtable multiValuesList = new Hashtable();

			Criteria reportColumnCrit = null;
			Criteria reportFilterCrit = null;
			Criteria reportResultCrit = null;

			int exportCount = 0;
			// One query runs per trustee input, filtered by its INPUT_ID. Results are keyed by
			// display name, so two inputs with the same name keep only the later list.
			for (int i = 0; i < trusteesList.size(); i++) {
				Hashtable inputs = (Hashtable) trusteesList.get(i);
				Long value = (Long) inputs.get("INPUT_ID");
				String key = value.toString();
				// The display name comes from INPUT_NAME when present, otherwise from
				// INPUT_PROPERTY_VALUE.
				String INPUT_NAME_KEY = (inputs.containsKey("INPUT_NAME")) ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";
				String inputName = (String) inputs.get(INPUT_NAME_KEY);
				// A fresh map for each input keeps multi-value data from leaking between inputs.
				multipleValuesSids = new Hashtable();
				attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
				reportFilterCrit = null;
				reportColumnCrit = null;

				reportResultCrit = null;
				reportFilterCrit = listener.getScheduledReportFilterCriteria(reportFilterCrit, rfConfig,
				    reportFilterTableNames, key);
				reportColumnCrit = rfConfig.getColumnFilterCriteria(reportFilterTableNames, "", loginId, reportId,
				    rptDetailsRow, listener.generationId,rb);
				list = listener.getRows(attributelist, attributeProp, Boolean.valueOf(ascending).booleanValue(), -1, -1,
				    multipleValuesSids, reportFilterCrit, reportColumnCrit, reportFilterTableNames, rfConfig);

				exportCount = exportCount + list.size();

				ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey, null,
				    Integer.valueOf(0), list, rfConfig.getViewType());

				ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
				// Inputs that return no rows are left out, so they get no table or sheet.
				// exportCount still includes every input.
				if (list.size() != 0) {
					tableLists.put(inputName, list);
					multiValuesList.put(inputName, multipleValuesSids);
				}
			}

			listener.setExportRowCount(exportCount);
			// Only the exact string "true" puts the localized title in the header; anything else
			// leaves a blank title.
			if (reportList.equals("true")) {
				inputParams.put("title", rb.getString(listener.title));
			} else {
				inputParams.put("title", " ");
			}
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			inputParams.put("isInline", isInline);
			// Values the caller already put in inputParams take precedence over the filter
			// configuration.
			if (!inputParams.containsKey("showLogo")) {
				inputParams.put("showLogo", rfConfig.getReportShowLogo());
			}
			if (!inputParams.containsKey("showSerialNumber")) {
				inputParams.put("showSerialNumber", rfConfig.getReportShowSerialNumber());
			}
			// Both entries must be Booleans at this point, or the cast fails and the export
			// returns false.
			boolean showLogo = ((Boolean) inputParams.get("showLogo")).booleanValue();
			boolean showSerialNo = ((Boolean) inputParams.get("showSerialNumber")).booleanValue();
		
			// Spreadsheet output is produced as one continuous page.
			if (reportType.toLowerCase().indexOf("xls") != -1) {
				inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			}		
			JRArrayList tempJRReportList = new JRArrayList();
			
			// CSV output gets no summary report; every other type starts with one.
			if (reportType.toLowerCase().indexOf("csv") == -1) {
				tempJRReportFileName = productHome + File.separator + "temp" + File.separator + "jaspertemp"
					    + File.separator + "SummaryReport_"  +System.currentTimeMillis()+ ".jrprint";// jrprint path is set only here
				tempJRFileList.add(tempJRReportFileName);
				JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(reportFileName, basepath,
					    tempJRReportFileName, rfConfig.getScheduleId(), Integer.valueOf(700), inputParams, listener, reportType,
					    loginId, null, rfConfig, null, reportColumnCrit, reportFilterTableNames, rb, locale, isInline);
				if (jPrint != null) {
					tempJRReportList.add(jPrint);
					// Seeds the page offset with the summary's page count, so the first table's
					// pages follow the summary.
					AddToPgNumber = jPrint.getPages().size();
				}
			}

			JasperReport jasperReport = null;
			ReportJRDataSource dataSource = null;
			Hashtable columnWidths = new Hashtable();
			ArrayList baseTables = null;

			int pageColumnWidth = -1;

			Hashtable exportParams = JRFieldDesignUtil.exportSettings();
			int k = 0;

			int continueSerialNo = 1;//Making the serial number to continue 
			// Hashtable enumeration order is not insertion order, so tables may be written in any
			// order.
			Enumeration e = (Enumeration) tableLists.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				list = (ArrayList) tableLists.get(key);
				if (!(multiValuesList.isEmpty())) {
					multipleValuesSids = (Hashtable) multiValuesList.get(key);
				}

				JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
				jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(JRFieldDesignUtil.getReportName(reportName, rb)));
				if (isInline) {
					addEncodedLogoToInputParams(jasperDesign, inputParams);
					// This value stays in inputParams, so inline exports ignore pagination for
					// every table from here on.
					inputParams.put("IS_IGNORE_PAGINATION", true);
				}
				JasperPrint print = new JasperPrint();
				JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
				JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
				JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
				pageColumnWidth = jasperDesign.getColumnWidth();

				boolean flexWidth = true;
				String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH"); //To get the value entered in property file;
				if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
					flexWidth = false;
					pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
				}

				columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType,
				    pageColumnWidth, flexWidth, showSerialNo, rb);
				Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
				if (widthValue != null) {
					// The widest column total plus 2 units of padding for every column and one
					// more. For example, maxColumnWidth 500 with 4 remaining entries gives 500 +
					// 5*2 = 510, and the page becomes 570 wide to leave a 60-unit margin.
					pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
					jasperDesign.setColumnWidth(pageColumnWidth);
					jasperDesign.setPageWidth(pageColumnWidth + 60);

				}

				if ((reportType.toLowerCase().indexOf("xls") != -1) || (reportType.toLowerCase().indexOf("csv") != -1)) {
					JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(java.lang.Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");//Header shown only on the first page in xls and csv;
					pageHeader.setPrintWhenExpression(express);
					
					// k counts the tables already filled. From the second CSV table on, the column
					// header band is replaced, so the file has a single header row.
					if ((reportType.toLowerCase().indexOf("csv") != -1) && k > 0) {
						JRDesignBand columnHeader = new JRDesignBand();
						columnHeader.setHeight(0);//For CSV from the second table on, the column header has zero height.
						jasperDesign.setColumnHeader(columnHeader);
					}
				}

				if (isInline) {
					JRDesignBand pageFooter = (JRDesignBand) jasperDesign.getPageFooter();
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(java.lang.Boolean.class);
					express.setText("Boolean.FALSE");//Footer not showing for In-line export jrxml file;
					pageFooter.setPrintWhenExpression(express);

					JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
					JRDesignExpression headerExpress = new JRDesignExpression();
					headerExpress.setValueClass(java.lang.Boolean.class);
					headerExpress.setText("Boolean.FALSE");//Header not showing for In-line export jrxml file;
					pageHeader.setPrintWhenExpression(headerExpress);
				}
				try {
					if (baseTables != null) {
						JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType,
						    (String) baseTables.get(k), 0, rb, loginId, showSerialNo, false, locale, false, showLogo);
					} else {
						JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType,
						    null, 0, rb, loginId, showSerialNo, false, locale, false, showLogo);
					}
					jasperReport = JasperCompileManager.compileReport(jasperDesign);
					if (reportType.toLowerCase().indexOf("csv") != -1) {
						dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, continueSerialNo, reportType);
					} else {
						dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, STARTING_SERIAL_NUMBER,
						    reportType);
					}
					if (reportList.equals("true")) {
						inputParams.put("title", rb.getString(listener.title) + " : " + key);
					} else {
						inputParams.put("title", " ");
					}
					inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
					inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
					inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
					// Offsets page numbers by the summary pages plus all tables filled so far, so
					// numbering runs on across the combined output.
					inputParams.put("AddToPgNumber", Integer.valueOf(AddToPgNumber));
					print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
					
					// The next CSV table continues numbering from where this one stopped. Other
					// formats restart at STARTING_SERIAL_NUMBER for each table, as set above.
					continueSerialNo = dataSource.getSerialNo();
					if (dataSource != null) {
						dataSource = null;
					}

					// Sheet names derived from input names must be adjusted first, or .xlsx export
					// fails on invalid characters.
					key = JRFieldDesignUtil.getXlsxSheetName(key);//for the invalid input names as sheetName the .xlsx will failed
					print.setName(key);//To set the PageName for all the JasperPrint
					AddToPgNumber = AddToPgNumber + print.getPages().size();
					tempJRReportList.add(print);
					print = null;

					k++;
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("Input Params After Filling " + inputParams); //No I18N
					// A failure while filling any table aborts the whole export. The finally block
					// still removes the temporary files.
					return false;
				}
			}

			reportFileName = rfConfig.getReportFileName();
			if (reportFileName != null && !reportFileName.equals("")) {
				reportFileName = JRFieldDesignUtil.applyReportFileNamePatterns(inputParams, reportFileName, reportName);
			} else {
				reportFileName = reportName;
			}

			if (reportFileName != null) {
				String reportFileName1 = reportFileName;
				Vector vector = new Vector();
				String str1 = new String();
				// Splits the name on '/' and joins the pieces back together, so every slash is
				// dropped. For example, "Users/Locked" becomes "UsersLocked" and the file cannot
				// land in a subfolder of dir.
				for (int i = 0; i < reportFileName1.length(); i++) {
					char separatorChar = '/';
					if (reportFileName1.charAt(i) == separatorChar) {
						vector.add(str1);
						str1 = new String();
					} else {
						str1 = str1 + reportFileName1.charAt(i);
					}
				}
				vector.add(str1);
				String newreportFileName = "";
				for (int j = 0; j < vector.size(); j++) {
					String name = (String) vector.elementAt(j);
					newreportFileName = newreportFileName + name;
				}

				reportFileName = newreportFileName;

				if (SchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
					String reportFileNameTemp = reportFileName;
					String scheduleName = SchedulerUtil.getSchedulerName(schedule_id);
					scheduleName = CommonUtil.replaceFolderSplChars(scheduleName);

					// Without overwrite, each run gets a unique name from name, schedule and time.
					// The time pattern uses dots instead of colons so it stays valid in file
					// names.
					reportFileName += "_" + scheduleName + "_"
					    + (new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Long.valueOf(Calendar.getInstance().getTimeInMillis())));

					// With overwrite on, the timestamp is left out so every run produces the same
					// name and replaces the previous file.
					if (SchedulerUtil.getFilesOverWrite(schedule_id)) {

						reportFileName = reportFileNameTemp + "_" + scheduleName;
					}
				}

				// A name equal to the literal placeholder is replaced by the resolved report name.
				if (reportFileName.equalsIgnoreCase("%REPORTNAME%")) {
					reportFileName = JRFieldDesignUtil.getReportName(reportName, rb, true);

				}

				// CSVDE exports get a ".csv" extension; every other type uses its own name in
				// lower case.
				String fileNameWithPath = dir + (dir.endsWith(File.separator) ? ("") : (File.separator)) + reportFileName
				    + "." + (reportType.equalsIgnoreCase("CSVDE") ? "csv" : reportType.toLowerCase());
				fileList.add(fileNameWithPath);

			}
			try {
				exportReport(reportType, tempJRReportList, reportFileName, loginId, locale, listener, schedule_id, dir,
					isInline);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// Runs on every return path, success or failure, so no temporary .jrprint file is left
			// behind.
			tempJRFileList.deleteJRFiles();// to delete the temp jr file from the disk at the end of the scheduled report
		}
	}

	/**
	 * Builds the export files through the intersect or the regular path, then sends them to the
	 * response as a zip protected with the login's export password.
	 */
	public static void exportAllConfig(ArrayList exportViewsList, RVReqParams reqParams, ArrayList outputFilter, HttpServletResponse response, String storageDir,
			String exportType, DataObject rvcDataObject, AdventNetResourceBundle rb, boolean isForScheduler, boolean isIntersect, Map exportResult) throws Exception {
			ArrayList toBeZippedFiles = null;
			if(isIntersect){
			    toBeZippedFiles = exportAllConfigForIntersect(exportViewsList, reqParams, outputFilter, exportType, rvcDataObject, storageDir, rb, isForScheduler);
			}else{
			    toBeZippedFiles = exportAllConfig(exportViewsList, reqParams, outputFilter, exportType, rvcDataObject, storageDir, rb, isForScheduler, exportResult);
			}
			DataObject reportDO = ReportHandler.getReportDetails(reqParams.getReportId());
			Row row = reportDO.getFirstRow("ADSMReports");
			rb.getString((String) row.get("REPORT_NAME"));
			
			String password = PasswordUtil.getExportFilePassword(reqParams.getLoginId());
			ZipUtility.makeZip(storageDir, password, toBeZippedFiles, response);	

	}
	
	/**
	 * Fills every configured view into one shared print list and writes a single file from it. The
	 * returned list is empty when no view produced a print.
	 */
	public static ArrayList exportAllConfigForIntersect(ArrayList exportViewsList, RVReqParams reqParams, ArrayList outputFilter, String exportType, DataObject rvcDataObject, String storageDir, AdventNetResourceBundle rb, boolean isForScheduler) throws Exception {
		ArrayList reqOutputFiltersList = new ArrayList();// To get the output filter details like objectid, object name.
		ArrayList<String> toBeZippedFiles = new ArrayList<String>();
		ArrayList<JasperPrint> printList = new ArrayList<JasperPrint>();
		String rvFilterHeading = "admp.reports.common.common_export_page_heading_in";

		JSONObject obj = CVCDataUtil.getCheckBoxData(reqParams.getCvcDataId());
		// The heading key changes only when the checkbox data carries the exclude nested groups
		// flag; otherwise the default heading is kept.
		if (obj.has("IsExcludeNestedGroups")) {
			boolean isExcludeNestedGroups = (Boolean) obj.get("IsExcludeNestedGroups");// To get the status of the exclude
			// nested group check box from the details.
			if (isExcludeNestedGroups) {
				rvFilterHeading = "admp.reports.common.common_members_of_groups_with_exclude_nested_groups";
			} else {
				rvFilterHeading = "admp.reports.common.common_members_of_groups_withOut_exclude_nested_groups";
			}
		}

		// Each output filter becomes a one-entry JSON object that maps the input id, as text, to
		// the object name.
		for (int i = 0; i < outputFilter.size(); i++) { // just preparing the map of objectId and objectName
			Hashtable filterDetails = (Hashtable) outputFilter.get(i);
			// The inputId entry must be a non-null Long, because it is unboxed here.
			long groupId = (Long) filterDetails.get("inputId");
			String filterObjectName = (String) filterDetails.get("objectName");
			JSONObject json = new JSONObject().put(String.valueOf(groupId), filterObjectName);
			reqOutputFiltersList.add(json);
		}

		for (int i=0; i<exportViewsList.size(); i++) {
			Hashtable viewConfig = (Hashtable) exportViewsList.get(i);
			exportView(viewConfig, printList, "All", exportType, reqParams, rb, reqOutputFiltersList, rvcDataObject, rvFilterHeading, isForScheduler, new HashMap());
		}
		if (printList.size() > 0) {
			String fileName = exportFile(printList, storageDir, exportType, reqParams.getReportName(), reqParams.getLoginId());
			toBeZippedFiles.add(fileName);
		}
		return toBeZippedFiles;
	}

}
