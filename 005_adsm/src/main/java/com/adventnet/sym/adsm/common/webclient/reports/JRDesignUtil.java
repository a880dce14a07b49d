package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.export.JasperDesignUtil;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Holds the default page and margin sizes and builds report bands, no-data
 * notices and summary subreports for JasperReports designs.
 */
public class JRDesignUtil {


	/**
	 * These are A4 size in points. The column width is the page width minus both margins: 595 - 30
	 * - 30 = 535.
	 */
	public static int pageWidth = 595;
	public static int pageHeight = 842;
	public static int columnWidth = 535;
	public static int columnSpacing = 0;
	public static int leftMargin = 30;
	public static int rightMargin = 30;
	public static int topMargin = 20;
	public static int bottomMargin = 20;

	/* Common font setting for all reports */
	public static int normalSize = 9; // common font size for all reports
	/**
	 * Padding used when laying out grouped reports.
	 */
	public static int groupPad = 10;

	/**
	 * Shortcut overload with no column widths, no base table and index 0.
	 */
	public static void fillBand(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
			ArrayList attributeList, String reportType,
			AdventNetResourceBundle rb, Long loginId, Locale locale) {
		fillBand(null, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, null, 0, rb, loginId, locale);
	}

	/**
	 * Adds a single localized "no data found" text box to the detail band. Errors are printed and
	 * the band is left as far as it got.
	 */
	public static void fillNoDataBand(JasperDesign jasperDesign, JRDesignBand detailBand, String reportType, AdventNetResourceBundle rb, Locale locale) {
		try {
			// The band height of 40 leaves room for the 35-high text box at y = 0.
			detailBand.setHeight(40);

			// Default fonts for column header, details & report header
			JRFont reportPDFFont = JRFieldDesignUtil.getDefaultReportFont();
			JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,true, false);
			JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,false, false);
			JRDesignReportFont titleFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize + 1, true, false);

			JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(50, 0, 200, 35, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
			txt.setMode((byte) 1);
			txt.setStretchType((byte) 1);
			txt.setPositionType((byte) 2);
			txt.setKey("NoData");
			txt.setPrintRepeatedValues(true);
			txt.setRemoveLineWhenBlank(false);
			txt.setPrintInFirstWholeBand(false);
			txt.setPrintWhenDetailOverflows(false);
			JRBaseBox box = new JRBaseBox();
			box.setTopBorder((byte) 5);
			box.setTopBorderColor(new Color(155, 166, 109));
			box.setBottomBorder((byte) 1);
			box.setBottomBorderColor(new Color(155, 166, 109));
			box.setLeftPadding(1);
			detailBand.setSplitAllowed(true);
			txt.setBox(box);

			txt.setBackcolor(new Color(239, 239, 231));
			txt.setForecolor(Color.BLACK);

			// Get the translated text for the "no data found" message

			String noDataFound = rb.getString("admp.reports.common.text.no_data_found");

			// Set the text to be displayed on the no data band

			txt.setText(noDataFound);

			detailBand.addElement(txt);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * for tables : filling the column header and details band according to the type of the field's data
	 */
	public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
			ArrayList attributeList, String reportType, String baseTable, int index, AdventNetResourceBundle rb,
			Long loginId, Locale locale) {
		// Forwards with the serial number column turned off.
		fillBand(columnWidths, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, baseTable, index, rb, loginId, false, locale);
	}


	/**
	 * Method to create a summary sub report and add it to the main jasper design
	 * @param jasperDesign : Main jasper design which houses all the subreports
	 * @param basePath : base path where the resources are stored (sub-report design xml file)
	 * @param inputParams : map containing all the input params that are used in the report
	 * @param subReportColumns : List of array lists. Each list contains the columns of a sub report
	 * @param reportName : name of the report
	 * @param tempJRReportFileName : file to store serialized jasper print objects
	 * @param summaryDataList : List that contains the summary data for all the reports that are being exported
	 * @param reportType : report type
	 * @param loginId : login id
	 * @param rb : resource bundle
	 * @param locale : locale of the user
	 * @return : jasper print object
	 */
	public static JasperPrint fillSummarySubreport(JasperDesign jasperDesign, String basePath, Map inputParams, ArrayList<ArrayList<Hashtable>> subReportColumns,
			String reportName, String tempJRReportFileName, ArrayList summaryDataList, String reportType,
			Long loginId, AdventNetResourceBundle rb, Locale locale) {
		// x is the running horizontal offset of the next column and is reset for every sub-report.
		// y stays 0, so all fields share one row.
		int x = 0, y = 0, noOfpages = 0;

		// The caller's showSerialNumber and showLogo parameters override the defaults; an absent
		// showLogo means the logo is shown.
		boolean showSerialNo = (inputParams.containsKey("showSerialNumber") ? (Boolean) inputParams.get("showSerialNumber") : JRFieldDesignUtil.getShowSerialNo());
		boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
		boolean addLogo = !inputParams.containsKey("showLogo") || (Boolean) inputParams.get("showLogo");

		JasperPrint jasperPrint = null;
		String reportSummary = rb.getString("admp.reports.common.export.report_summary");

		try {

			jasperDesign.setName(reportSummary);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign,locale,loginId);

			// A null login id falls back to the admin login id for font lookup and field setup.
			// The page header font call above still receives the original value.
			if(loginId==null){
				loginId=DelegationUtil.ADMIN_LOGIN_ID;
			}

			// For xlsx exports the logo is dropped when the title header band is disabled. CSV
			// exports never get a logo.
			if(reportType.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx) {
				addLogo = false;
			}
			if (reportType.toLowerCase().indexOf("csv") == -1 && addLogo) {
				JRFieldDesignUtil.addLogo(jasperDesign, reportType);
			}

			String reportFilePath = basePath + "jasperreports" + File.separator + "jrxml" + File.separator + "SubReportDesign.xml";

			for (int j = 0; j < summaryDataList.size(); j++) {
				x = 0;
				// The sub-report template is reloaded on every pass so fields and bands added for
				// one summary entry do not carry over into the next.
				JasperDesign subJasperDesign = JRXmlLoader.load(reportFilePath);
				JRDesignReportFont columnFont = null;
				JRDesignReportFont normalFont = null;
				JRDesignReportFont titleFont = null;
				JRDesignReportFont pageFooterFont = null;
				JRFont reportPDFFont =JRFieldDesignUtil.getReportFont(reportType,locale,loginId);
				columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true, false);
				normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false, false);
				titleFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_Column", reportPDFFont, 12, true, false);
				pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize + 1, true, false);

				JRDesignBand columnHeaderBand = (JRDesignBand) subJasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand) subJasperDesign.getDetail();

				// Only the first sub-report gets the "report summary" title, so the heading
				// appears once at the top of the export.
				if (j == 0) {
					JRDesignBand titlebBand = (JRDesignBand) subJasperDesign.getTitle();

					titlebBand.setHeight(30);
					JRDesignStaticText staticText = JasperDesignUtil.getStaticText(0, 0, 150, 30, reportSummary);
					staticText.setFont(titleFont);
					titlebBand.addElement(staticText);
				}

				int width = 200;
				columnHeaderBand.setHeight(60);
				detailBand.setHeight(30);
				// The serial number column is 50 wide and shifts every data column right by 50;
				// the data columns are 200 each, so three columns end at x = 650.
				if (showSerialNo) {
					String displayName = rb.getString("admp.reports.common.export.Serial_no");
					JRFieldDesignUtil.addFieldToJasper(subJasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, x, y, 50, 30, 60, displayName, "serialNo", rb, 1L, reportType, locale);
					x = 50;
				}

				// subReportColumns must hold at least as many lists as summaryDataList has
				// entries, otherwise get(j) throws and the whole export returns null.
				ArrayList<Hashtable> summaryCols = subReportColumns.get(j);

				for (int i = 0; i < summaryCols.size() ; i++) {

					Hashtable columnTable = summaryCols.get(i);

					JRFieldDesignUtil.addFieldToJasper(subJasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, x, y, width, 30, 60, (String)columnTable.get("columnName"), (String)columnTable.get("fieldName"), rb,loginId,reportType,locale);
					x = x + width;
				}

				JRDesignField field = new JRDesignField();
				// The field name is the report name plus the loop index, so each sub-report gets a
				// distinct data source field; it must match the $F{} expression built below.
				field.setName(reportName + j);
				field.setValueClass(JRDataSource.class);
				jasperDesign.addField(field);

				JRDesignSubreport subJasperReport = new JRDesignSubreport(subJasperDesign);
				// The compiled sub-report file sits under the server.home system property; if that
				// property is unset the path starts with the text "null".
				String jasperDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adsm" + File.separator + "jasperreports" + File.separator + "jasper";
				String des = jasperDir + File.separator + reportName + j + ".jasper";

				JRDesignExpression dsExp = new JRDesignExpression();
				dsExp.setValueClass(JRDataSource.class);
				dsExp.setText("$F{" + reportName + j + "}");

				JRDesignExpression exp = new JRDesignExpression();
				exp.setValueClass(String.class);
				// Backslashes are doubled because the path is embedded in a Java string literal
				// inside the report expression; a Windows path would otherwise be read as escape
				// sequences.
				des = des.replace("\\", "\\\\");
				exp.setText("\"" + des + "\"");

				subJasperReport.setDataSourceExpression(dsExp);
				subJasperReport.setExpression(exp);

				// Each sub-report is compiled to its own file before the main design is compiled,
				// because the main report loads it by path when it fills.
				JasperCompileManager.compileReportToFile(subJasperDesign, des);

				JRDesignBand newBand = new JRDesignBand();
				newBand.setHeight(60);
				newBand.addElement(subJasperReport);
				((JRDesignSection)jasperDesign.getDetailSection()).addBand(newBand);

			}

			// The "xls" match also covers "xlsx", so both spreadsheet formats lose the page
			// footer.
			if (reportType.toLowerCase().indexOf("xls") != -1) {
				jasperDesign.setPageFooter(null);
			}

			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

			SummaryReportJRDataSource dataSource = new SummaryReportJRDataSource(summaryDataList, ReportExportUtil.STARTING_SERIAL_NUMBER, showSerialNo);
			// The page number offset is reset to 0 because this summary print is its own document,
			// and the caller's map is changed in place.
			inputParams.put("AddToPgNumber", 0);
			jasperPrint = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
			// The filled print is also serialized to the temp file so it can be read back later.
			JRSaver.saveObject(jasperPrint, tempJRReportFileName);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jasperPrint;
	}

	/*
	 * for tables : filling the column header and details band according to the type of the field's data
	 */
	public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
			ArrayList attributeList, String reportType, String baseTable, int index, AdventNetResourceBundle rb,
			Long loginId, boolean showSerialNo, Locale locale) {
		// Forwards with isWorkflow turned off.
		fillBand(columnWidths, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, baseTable, index, rb, loginId, showSerialNo, false, locale);
	}


	/*
	 * for tables : filling the column header and details band according to the type of the field's data
	 */
	public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
			ArrayList attributeList, String reportType, String baseTable, int index, AdventNetResourceBundle rb,
			Long loginId, boolean showSerialNo, boolean isWorkflow, Locale locale) {

		// Forwards with the last two flags fixed at false and true.
		fillBand(columnWidths, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, baseTable, index, rb, loginId, showSerialNo, isWorkflow, locale, false, true);
	}

}
