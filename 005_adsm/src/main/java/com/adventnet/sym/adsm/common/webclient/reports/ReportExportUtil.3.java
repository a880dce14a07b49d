package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.export.pdf.ReportsPdfExporter;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ReportExportUtil {

	/**
	 * Exports the report as a single PDF written to the response. Rows are
	 * fetched in batches, each batch is written to a temporary PDF file and
	 * the files are merged into the response, then deleted.
	 * 
	 * @param reportDetails
	 *            the report row.
	 * @param reportType
	 *            the report type.
	 * @param attributelist
	 *            the attributes shown as columns.
	 * @param inputParams
	 *            the export parameters.
	 * @param request
	 *            the request, may be null.
	 * @param response
	 *            the response the PDF is written to.
	 * @param reportList
	 *            (true or false).
	 * @param listener
	 *            the report listener.
	 * @param reqParams
	 *            the report request parameters.
	 */
	@SuppressWarnings("unchecked")
	public static void exportPdfReport(
			Row reportDetails,
			String reportType,
			ArrayList attributelist,
			Map inputParams,
			HttpServletRequest request,
			HttpServletResponse response,
			String reportList,
			AbstractListener listener,
			ReportReqParams reqParams)
	{
		ArrayList tempReportPdfsList = new ArrayList();
		// Initializing variables
		String reportFileName = null;
		Long loginId = null;
		Locale locale = null;
		AdventNetResourceBundle rb = null;
		HttpSession session = null;
		if (request != null) {
			session = request.getSession();
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			locale = I18NUtil.getDefaultLocale(request);
			rb = ResourceBundleMgr.getInstance().getBundle(request);
		} else {
			if (inputParams.containsKey("loginId")) {
				loginId = (Long) inputParams.get("loginId");
				locale = I18NUtil.getDefaultLocale(loginId);
				rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			}
		}
		String summaryPdfFile = null;
		String tempReportPdfFileName = null;
		boolean summaryPdfFileExists = false;
		int exportCount = 0;
		try {
			String reportName = (String) reportDetails.get("REPORT_NAME");

			reportFileName = "ADMPReport";
			if (request != null) {
				request.setAttribute("reportFileName", reportFileName);
			}
			// With no request and no loginId in the parameters, rb stays null and the getString
			// calls below throw, which the catch block swallows.
			if (reportList.equals("true")) {
				inputParams.put("title", rb.getString(listener.title));
			} else {
				inputParams.put("title", " ");
			}
			inputParams.put("loginId", loginId);
			inputParams.put("locale", locale);
			inputParams.put("rb", rb);
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
			String productHome = System.getProperty("product.home");
			if (productHome == null) {
				productHome = System.getProperty("server.home");
			}
			// The random number (0 to 999) goes into the temp file prefix; each batch file then
			// adds its own print count, e.g. ExportReport_42_1.pdf, ExportReport_42_2.pdf.
			String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "ExportReport_" + new Random().nextInt(1000) + "_";
			File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
			// The temp directory must exist before the summary and batch PDFs are written into it.
			file.mkdirs();
			int startIndex = 1;
			Hashtable exportParams = JRFieldDesignUtil.exportSettings();
			// Batch size comes from the export settings if present, otherwise 5000 rows per fetch;
			// a non-numeric setting throws and ends the export.
			int noOfObjToFetch = (exportParams.get("EXPORT_PER_ROW_COUNT") != null) ? Integer.parseInt((String) exportParams.get("EXPORT_PER_ROW_COUNT")) : 5000;
			Integer attributeId = reqParams.getSortAttribId();
			Integer reportId = reqParams.getReportId();
			Properties attributeProp = null;
			if (reportList.equals("true")) {
				if (attributeId == null || attributeId.equals(new Integer(-1))) {
					attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
				}
				attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
				// An attribute id that is not among the shown attributes yields no properties, so
				// sorting falls back to the report's default attribute.
				if (attributeProp == null) // fall back to the default sorting attribute
				{
					attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
					attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
				}
			}
			String modifyResultColumn = "";

			// The column name is always empty here, so the sort column is always looked up as
			// MESSAGE.
			if (modifyResultColumn == null || modifyResultColumn.equals("")) {
				modifyResultColumn = "MESSAGE";
			}
			Column sortColumn = ReportClientUtil.getSortColumn(listener.mgmtResultTableName, modifyResultColumn, attributelist);
			ArrayList list = new ArrayList();
			Hashtable multipleValuesSids = new Hashtable();
			ArrayList tableNames = new ArrayList();
			Criteria crit = null;
			Criteria columnSearchCriteria = null;
			Criteria reportFilterCriteria = null;
			if (reportList.equals("true")) {
				columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);
				columnSearchCriteria = listener.getReportFilterCriteria(columnSearchCriteria, reqParams, tableNames);
				columnSearchCriteria = listener.getReportResultFilterCriteria(columnSearchCriteria, reqParams, tableNames);
				reportFilterCriteria = listener.getReportResultFilterCriteria(reqParams, null);
				if (listener instanceof RealLastLogonListener) {
					list = listener.getRows(attributelist, attributeProp, Boolean.valueOf(reqParams.isSortOrder()).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, reportFilterCriteria,
							columnSearchCriteria, new ArrayList(), false, true);
				} else {
					list = listener.getRows(attributelist, attributeProp, Boolean.valueOf(reqParams.isSortOrder()).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, reportFilterCriteria,
							columnSearchCriteria, new ArrayList());
				}
			} else {
				crit = ReportResultUtil.getModifiedSidCriteria(listener.mgmtResultTableName);
				list = ReportResultUtil.getModifyRows(listener.mgmtGenerationId, listener.baseTableName, listener.mgmtResultTableName, attributelist, sortColumn, Boolean.valueOf(reqParams.isSortOrder())
						.booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, crit);
				// Adds the status column to the exported columns.
				Properties props = new Properties();
				props.put("ATTRIB_COLUMN_NAME", "STATUS");
				props.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
				props.put("ATTRIB_LDAP_NAME", "status");
				// The id 100000 is used for this added status column, which has no stored
				// attribute of its own.
				props.put("ATTRIB_ID", 100000);
				props.put("RELATIONAL_TYPE", 0);
				// This appends to the caller's attribute list, so the status column stays in the
				// list after the method returns.
				attributelist.add(props);
			}
			exportCount = list.size();
			ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey);
			ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
			int pageColumnWidth = 0;
			int pageWidth = 0;
			boolean flexWidth = true;
			String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
			// Only a fixed-width export with a page size set uses 535 as the starting column
			// width; otherwise it starts at 0 and is derived from the data.
			if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
				flexWidth = false;
				String exportPageSize = (String) exportParams.get("EXPORT_PAGE_SIZE");
				if (exportPageSize != null) {
					pageColumnWidth = 535;
				}
			}
			Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, new Hashtable(), pageColumnWidth, flexWidth, JRFieldDesignUtil.getShowSerialNo(), rb); // 535 in order to fit the report in a page.
			Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
			if (widthValue != null) {
				// Column width is the widest column plus 2 units per column and one extra gap,
				// e.g. max 500 with 10 columns gives 500 + 11 * 2 = 522.
				pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
			}
			// Page width adds a fixed 60 units of margin to the column width, so 522 becomes 582.
			pageWidth = pageColumnWidth + 60;
			inputParams.put("pageColumnWidth", pageColumnWidth);
			inputParams.put("pageWidth", pageWidth);
			int AddToPgNumber = 0;
			inputParams.put("AddToPgNumber", AddToPgNumber);
			inputParams.put("addLogoAndTitle", true);
			boolean showReportSummary = JRFieldDesignUtil.getShowSummary();

			// The summary is written only for report lists, and it comes first in the merge list
			// so its pages open the document.
			if (reportList.equals("true") && showReportSummary) {
				summaryPdfFile = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "SummaryReport_" + System.currentTimeMillis() + ".pdf";
				int pageCount = ReportExportInputUtil.getSummaryPDFReport(summaryPdfFile, null, widthValue, inputParams, listener, reqParams, null, reportFilterCriteria,
						columnSearchCriteria, tableNames, false);
				if(pageCount>0) {
					tempReportPdfsList.add(summaryPdfFile);
				}
				AddToPgNumber += pageCount;
			}
			int printCount = 0;
			// Each pass writes one batch to its own temp file and then fetches the next batch; the
			// loop ends when a fetch returns no rows, so an empty first fetch writes no batch
			// file.
			while (!list.isEmpty()) {
				printCount++;
				// The serial number carries on from the batch's start index, so numbering
				// continues across batches instead of restarting at 1.
				inputParams.put("serialNo", startIndex);
				// Page numbers continue across files: each batch starts numbering after the pages
				// already produced, e.g. a 2-page summary makes the first batch start at page 3.
				inputParams.put("AddToPgNumber", AddToPgNumber);
				// Once any earlier page exists (summary or previous batch), logo and title are
				// turned off so they appear only on the first page of the merged PDF.
				if (AddToPgNumber > 0) {
					inputParams.put("addLogoAndTitle", false);
				}
				tempReportPdfFileName = tmpJRReportFilePrefix + printCount + ".pdf";
				ReportsPdfExporter exporter = new ReportsPdfExporter(tempReportPdfFileName);
				int pageCount = exporter.exportReport(inputParams, attributelist, list, multipleValuesSids, columnWidths);
				// A file that produced no pages is left out of the merge list.
				if(pageCount>0) {
					tempReportPdfsList.add(tempReportPdfFileName);
				}
				AddToPgNumber += pageCount;
				// A fresh table is needed because the next fetch fills it with only that batch's
				// multi-valued entries.
				multipleValuesSids = new Hashtable();
				// Start index is 1-based and moves forward one full batch, e.g. 1, 5001, 10001
				// with the default batch size of 5000.
				startIndex = startIndex + noOfObjToFetch;
				if (reportList.equals("true")) {
					list = listener.getRows(attributelist, attributeProp, Boolean.valueOf(reqParams.isSortOrder()).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, reportFilterCriteria,
							columnSearchCriteria, new ArrayList());
				} else {
					list = ReportResultUtil.getModifyRows(listener.mgmtGenerationId, listener.baseTableName, listener.mgmtResultTableName, attributelist, sortColumn, Boolean.valueOf(
							reqParams.isSortOrder()).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, crit);
				}
				// recalculate the column widths for every fetched batch
				if (!list.isEmpty()) {
					exportCount += list.size();
					ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey);
					ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
					// Widths from earlier batches are passed back in, so each recalculation can
					// take previous column widths into account.
					columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths, pageColumnWidth, false, rb);
					widthValue = (Integer) columnWidths.remove("maxColumnWidth");
					if (widthValue != null) {
						pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
					}
					pageWidth = pageColumnWidth + 60;
					inputParams.put("pageColumnWidth", pageColumnWidth);
					inputParams.put("pageWidth", pageWidth);
				}
			}
			// The row count adds up every non-empty batch that was fetched.
			listener.setExportRowCount(exportCount);
			response.setContentType("application/pdf");
			response.setHeader("content-disposition", "attachment; filename=ADMPReport.pdf");
			ReportsPdfExporter exporter = new ReportsPdfExporter();
			// The headers are set before anything is written, since a response cannot change them
			// after the output has started.
			exporter.mergeFiles(tempReportPdfsList, null, response.getOutputStream());
			// Temp files are deleted only after a successful merge; if anything before this
			// throws, the files remain on disk.
			FileManager.deleteFiles(tempReportPdfsList);
		} catch (Exception e) {
			// Errors are only printed, so the caller gets no exception and the response may be
			// empty or cut short.
			e.printStackTrace();
		}
	}
}
