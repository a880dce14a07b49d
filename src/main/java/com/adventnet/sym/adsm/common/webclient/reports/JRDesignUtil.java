/*
 * Builds JasperReports table layouts for report exports and works out the column widths those
 * layouts use. The calculateWidth methods turn attribute metadata, and optionally result rows,
 * into a table of widths keyed by attribute id. The main variant also rewrites each row's raw
 * values into display strings, so it has to run on the rows before they are filled. The fill
 * methods then place one header cell and one detail element per attribute, left to right, at a
 * running x offset, using those widths or an even share of the usable width. Most fill methods
 * first reset the static page, margin and font-size fields, choose fonts through
 * JRFieldDesignUtil, and may add the logo and a 50-wide serial-number column. Subreport builders
 * add JRDataSource fields to the main design and point JRDesignSubreport elements at .jasper files
 * under the server.home jasper folder; exceptions are printed and swallowed, which leaves a design
 * partly built.
 */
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
import java.util.Properties;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.Enumeration;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import java.util.HashMap;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import com.adventnet.sym.adsm.common.server.ueba.ADMPUEBAConstants;
import java.util.Arrays;
import java.util.List;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.design.JRDesignElement;

/**
 * Holds the default page and margin sizes and builds report bands, no-data
 * notices and summary subreports for JasperReports designs.
 */
public class JRDesignUtil {


	/**
	 * Static layout values shared by every caller of this class. Most fill methods overwrite them
	 * at the start of a call, and some calculateWidth overloads read columnWidth back as their
	 * maximum, so the value seen depends on the last method that set it.
	 */
	public static int pageWidth = 595;
	public static int pageHeight = 842;
	/**
	 * Usable A4 portrait width: 595 page width less the 30 left and 30 right margins gives 535,
	 * the figure the even column shares divide.
	 */
	public static int columnWidth = 535;
	public static int columnSpacing = 0;
	public static int leftMargin = 30;
	public static int rightMargin = 30;
	public static int topMargin = 20;
	public static int bottomMargin = 20;

	/* Common font setting for all reports */
	public static int normalSize = 9; // common font size for all reports
	public static int groupPad = 10;

	/**
	 * Delegates with no width table, no base table and index 0, so every column gets the even
	 * share of 535. Through the deeper overloads this means no serial column, no workflow
	 * handling, the classic look and the logo allowed.
	 */
	public static void fillBand(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
			ArrayList attributeList, String reportType,
			AdventNetResourceBundle rb, Long loginId, Locale locale) {
		fillBand(null, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, null, 0, rb, loginId, locale);
	}

	/**
	 * Adds the localized no-data notice to a 40-high detail band as one static text 200 wide and
	 * 35 high at x 50. It is styled like a classic header cell and adds no report field, so it
	 * needs no data from the data source.
	 */
	public static void fillNoDataBand(JasperDesign jasperDesign, JRDesignBand detailBand, String reportType, AdventNetResourceBundle rb, Locale locale) {
		try {
			detailBand.setHeight(40);

			// Default fonts for column header, details & report header
			JRFont reportPDFFont = JRFieldDesignUtil.getDefaultReportFont();
			// Only the bold columnFont is placed on the notice; it is built from the default
			// report font rather than a type- or locale-specific one.
			JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,true, false);
			JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,false, false);
			JRDesignReportFont titleFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize + 1, true, false);

			// The bold column font is used for the notice. The box below draws pen value 5 on top
			// and pen value 1 at the bottom, both in the olive header colour, with 1 of left
			// padding.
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
			// The band may split across a page break.
			detailBand.setSplitAllowed(true);
			txt.setBox(box);

			// Light beige background with black text, the same pair the classic table headers use.
			txt.setBackcolor(new Color(239, 239, 231));
			txt.setForecolor(Color.BLACK);

			// Get the translated text for the "no data found" message

			String noDataFound = rb.getString("admp.reports.common.text.no_data_found");

			// Set the text to be displayed on the no data band

			txt.setText(noDataFound);

			// The notice is the only element this method adds to the band.
			detailBand.addElement(txt);

		} catch (Exception e) {
			// Any exception, including one from the bundle lookup, is printed and swallowed, so
			// the caller cannot tell that the notice is missing.
			e.printStackTrace();
		}
	}

	/*
	 * for tables : filling the column header and details band according to the type of the field's data
	 */
	public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
			ArrayList attributeList, String reportType, String baseTable, int index, AdventNetResourceBundle rb,
			Long loginId, Locale locale) {
		// Passes showSerialNo as false and otherwise forwards every argument unchanged.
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
		// x is the running left edge of a column inside each sub-design and is reset for every
		// summary; y stays 0 because each cell sits at the top of its band.
		int x = 0, y = 0, noOfpages = 0;

		// A showSerialNumber entry in inputParams overrides the configured default and must hold a
		// Boolean; this line runs before the try block, so a failure here reaches the caller.
		boolean showSerialNo = (inputParams.containsKey("showSerialNumber") ? (Boolean) inputParams.get("showSerialNumber") : JRFieldDesignUtil.getShowSerialNo());
		boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
		// The logo stays on unless inputParams holds showLogo with the value false.
		boolean addLogo = !inputParams.containsKey("showLogo") || (Boolean) inputParams.get("showLogo");

		JasperPrint jasperPrint = null;
		// Looked up before the try, so a failure in this lookup propagates to the caller instead
		// of producing a null result.
		String reportSummary = rb.getString("admp.reports.common.export.report_summary");

		try {

			// The main design takes the localized summary title as its name.
			jasperDesign.setName(reportSummary);
			// The page header and title fonts are set here, before the admin fallback below is
			// applied to loginId.
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign,locale,loginId);

			// The admin login id stands in for a missing one for the font lookups inside the loop.
			if(loginId==null){
				loginId=DelegationUtil.ADMIN_LOGIN_ID;
			}

			// When the xlsx title-band switch is on, an xlsx export drops the logo even if
			// showLogo asked for it.
			if(reportType.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx) {
				addLogo = false;
			}
			// CSV output never gets the logo.
			if (reportType.toLowerCase().indexOf("csv") == -1 && addLogo) {
				JRFieldDesignUtil.addLogo(jasperDesign, reportType);
			}

			// Template for every summary subreport, read from the jrxml folder under basePath.
			String reportFilePath = basePath + "jasperreports" + File.separator + "jrxml" + File.separator + "SubReportDesign.xml";

			// One subreport per entry of summaryDataList. subReportColumns must hold a column list
			// at each of those indexes; a missing one throws inside the try and the method returns
			// null.
			for (int j = 0; j < summaryDataList.size(); j++) {
				x = 0;
				// The template is loaded again for each summary, so every subreport starts from
				// the template's own bands and not from one that already holds the previous
				// summary's elements.
				JasperDesign subJasperDesign = JRXmlLoader.load(reportFilePath);
				JRDesignReportFont columnFont = null;
				JRDesignReportFont normalFont = null;
				JRDesignReportFont titleFont = null;
				JRDesignReportFont pageFooterFont = null;
				// Fonts are rebuilt for each summary from the font chosen for this report type,
				// locale and login.
				JRFont reportPDFFont =JRFieldDesignUtil.getReportFont(reportType,locale,loginId);
				columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true, false);
				normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false, false);
				titleFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_Column", reportPDFFont, 12, true, false);
				pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize + 1, true, false);

				JRDesignBand columnHeaderBand = (JRDesignBand) subJasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand) subJasperDesign.getDetail();

				// Only the first subreport gets the 30-high title with the summary heading, so the
				// heading appears once above all the summaries.
				if (j == 0) {
					JRDesignBand titlebBand = (JRDesignBand) subJasperDesign.getTitle();

					titlebBand.setHeight(30);
					JRDesignStaticText staticText = JasperDesignUtil.getStaticText(0, 0, 150, 30, reportSummary);
					staticText.setFont(titleFont);
					titlebBand.addElement(staticText);
				}

				// Every data column is a fixed 200 wide whatever its content; with three columns
				// and a serial number a row spans 50 + 3 × 200 = 650.
				int width = 200;
				columnHeaderBand.setHeight(60);
				detailBand.setHeight(30);
				if (showSerialNo) {
					String displayName = rb.getString("admp.reports.common.export.Serial_no");
					// The serial column sits first at x 0 and passes 1L as the login id rather
					// than the resolved loginId; data columns then start at x 50.
					JRFieldDesignUtil.addFieldToJasper(subJasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, x, y, 50, 30, 60, displayName, "serialNo", rb, 1L, reportType, locale);
					x = 50;
				}

				// Each Hashtable in the list supplies columnName as the header text and fieldName
				// as the data field of one column.
				ArrayList<Hashtable> summaryCols = subReportColumns.get(j);

				for (int i = 0; i < summaryCols.size() ; i++) {

					Hashtable columnTable = summaryCols.get(i);

					// JRFieldDesignUtil.addFieldToJasper places the header cell and detail field
					// at the running x; x then moves right by 200.
					JRFieldDesignUtil.addFieldToJasper(subJasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, x, y, width, 30, 60, (String)columnTable.get("columnName"), (String)columnTable.get("fieldName"), rb,loginId,reportType,locale);
					x = x + width;
				}

				// The main design gets one JRDataSource field per summary, named reportName
				// followed by the index (for example Users0, Users1), and the subreport's data
				// source expression reads it.
				JRDesignField field = new JRDesignField();
				field.setName(reportName + j);
				field.setValueClass(JRDataSource.class);
				jasperDesign.addField(field);

				JRDesignSubreport subJasperReport = new JRDesignSubreport(subJasperDesign);
				// Compiled subreports are written to the jasper folder under the server.home
				// system property, one file per summary named reportName plus the index.
				String jasperDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adsm" + File.separator + "jasperreports" + File.separator + "jasper";
				String des = jasperDir + File.separator + reportName + j + ".jasper";

				JRDesignExpression dsExp = new JRDesignExpression();
				dsExp.setValueClass(JRDataSource.class);
				dsExp.setText("$F{" + reportName + j + "}");

				JRDesignExpression exp = new JRDesignExpression();
				exp.setValueClass(String.class);
				// Backslashes are doubled because the path is embedded in a quoted string literal
				// inside a report expression, where a single backslash would begin an escape;
				// C:\srv becomes C:\\srv in the expression text.
				des = des.replace("\\", "\\\\");
				exp.setText("\"" + des + "\"");

				subJasperReport.setDataSourceExpression(dsExp);
				subJasperReport.setExpression(exp);

				// The sub-design is compiled to disk here because the subreport element only names
				// the .jasper file, which JasperReports loads when the main report is filled.
				JasperCompileManager.compileReportToFile(subJasperDesign, des);

				// Each subreport sits alone in a new 60-high band appended after the bands already
				// in the main detail section.
				JRDesignBand newBand = new JRDesignBand();
				newBand.setHeight(60);
				newBand.addElement(subJasperReport);
				((JRDesignSection)jasperDesign.getDetailSection()).addBand(newBand);

			}

			// xls and xlsx exports drop the page footer, so no footer rows are printed into the
			// sheet.
			if (reportType.toLowerCase().indexOf("xls") != -1) {
				jasperDesign.setPageFooter(null);
			}

			// The main design is compiled only after every subreport field and band has been
			// added; anything added later would not reach the compiled report.
			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

			// The data source gets the whole summary list, the starting serial number and the
			// serial flag; the main report's fields, including each reportName-plus-index field,
			// take their values from it.
			SummaryReportJRDataSource dataSource = new SummaryReportJRDataSource(summaryDataList, ReportExportUtil.STARTING_SERIAL_NUMBER, showSerialNo);
			// The AddToPgNumber parameter is set to 0 in the caller's own map, which therefore
			// still holds that entry after the call.
			inputParams.put("AddToPgNumber", 0);
			jasperPrint = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
			// The filled print is also serialized to tempJRReportFileName. jasperPrint is already
			// set at this point, so if saving fails the method still returns the print although
			// the file was not written.
			JRSaver.saveObject(jasperPrint, tempJRReportFileName);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// null when loading, compiling or filling failed before jasperPrint was assigned.
		return jasperPrint;
	}

	/*
	 * for tables : filling the column header and details band according to the type of the field's data
	 */
	public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
			ArrayList attributeList, String reportType, String baseTable, int index, AdventNetResourceBundle rb,
			Long loginId, boolean showSerialNo, Locale locale) {
		// Passes isWorkflow as false.
		fillBand(columnWidths, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, baseTable, index, rb, loginId, showSerialNo, false, locale);
	}


	/*
	 * for tables : filling the column header and details band according to the type of the field's data
	 */
	public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
			ArrayList attributeList, String reportType, String baseTable, int index, AdventNetResourceBundle rb,
			Long loginId, boolean showSerialNo, boolean isWorkflow, Locale locale) {

		// Uses the classic look (newLook false) and allows the logo.
		fillBand(columnWidths, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, baseTable, index, rb, loginId, showSerialNo, isWorkflow, locale, false, true);
	}


    /**
     * Lays out one column per attribute: a 60-high header cell in columnHeaderBand and, in
     * detailBand, an access-mask icon, a photo image or a text field at the running x. Widths come
     * from columnWidths keyed by ATTRIB_ID, otherwise the even share of 535. newLook swaps the
     * olive header style for grey headers with white text, adds a side-bordered frame per column
     * and drops the serial column.
     */
    public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand,
                                JRDesignBand detailBand, ArrayList attributeList, String reportType, String baseTable,
                                int index, AdventNetResourceBundle rb, Long loginId, boolean showSerialNo,
                                boolean isWorkflow, Locale locale, boolean newLook, boolean addLogo) {
        boolean isSplitAllowed = false;
        int x = 0, y = 0;
        // The shared layout fields are reset to A4 portrait defaults, whatever an earlier call
        // left in them.
        pageWidth = 595;
        pageHeight = 842;
        columnWidth = 535;
        columnSpacing = 0;
        leftMargin = 30;
        rightMargin = 30;
        topMargin = 20;
        bottomMargin = 20;
        // The default share divides 535 by the attribute count, e.g. 535 / 4 = 133 with the
        // remainder dropped. Attributes skipped later still count in the divisor, and an empty
        // list throws ArithmeticException here, before the try, so it reaches the caller.
        int width = columnWidth / attributeList.size();
        // Detail row height; raised to 63 below when a photo column will be drawn.
        int height = 30;
        normalSize = 9;
        groupPad = 10;
        try {
            // Header band height matches the 60-high header cells added below.
            columnHeaderBand.setHeight(30 + 30);
            // A missing login falls back to the admin id before the fonts are looked up.
            if (loginId == null) {
                loginId = DelegationUtil.ADMIN_LOGIN_ID;
            }
            JRDesignReportFont columnFont = null;
            JRDesignReportFont normalFont = null;
            JRDesignReportFont pageFooterFont = null;
            
            // Bold and plain 9-point fonts come from the base font chosen for this report type,
            // locale and login.
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
            columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,
                                                                 true, false);
            normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,
                                                                 false, false);
            pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont,
                                                                     normalSize + 1, true, false);
            
            // The description switch gates both the logo and the photo-height check below; with it
            // off, rows stay 30 high even when a photo column is present.
            boolean enableDescription  = JRFieldDesignUtil.getEnableDescription();
            
            // Property to leave out the title header band (logo) for xlsx export.
            boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
            // With the xlsx title-band switch on, xlsx output gets no logo even if the caller
            // allowed one.
            if((reportType.toLowerCase().indexOf("xlsx") != -1) && exportDisableTitleHeaderBandXlsx) {
				addLogo = false;
            }

            // Only non-CSV exports with descriptions enabled may show the logo and get taller rows
            // for photos.
            if (reportType.toLowerCase().indexOf("csv") == -1 && enableDescription) {
                if (addLogo) {
                    JRFieldDesignUtil.addLogo(jasperDesign, reportType); //Add logo for properties file setting
                }
                for (int i = 0; i < attributeList.size(); i++) {
                    Properties attributeProp = (Properties)attributeList.get(i);
                    String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                    // A single photo column, recognised by its column name, raises every detail
                    // row to 63 so images have room; one match is enough, hence the break.
                    if (columnName.equals("PHOTO_FILE") || columnName.equals("THUMBNAIL_LOGO")
                            || columnName.equals("JPEG_PHOTO") || columnName.equals("PHOTO_ATTR")) {
                        height = 63;
                        break;
                    }
                }
            }

            // Text fields and photo images below take this height, so it is fixed before any
            // column is added.
            detailBand.setHeight(height);
            // newLook never gets a serial column, even when one is requested.
            if (showSerialNo && !newLook) { // for adding serialno field as the first column
                /** TO DO: Need to change the column width for the serial number and for other fields */
                columnWidth = 485;
                String displayName = rb.getString("admp.reports.common.export.Serial_no");
                JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont,
                                                   x, y, 50, height, 60, displayName, "serialNo", rb, loginId,
                                                   reportType, locale);
                // Data columns start to the right of the 50-wide serial column.
                x = 50;
            }
            // Images are off for every CSV flavour, csvde included, because both names contain
            // csv.
            Boolean allowImages = true;
            if (reportType.toLowerCase().indexOf("csv") != -1) {
                allowImages = false;
            }
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProp = (Properties)attributeList.get(i);
                // Despite its name, columnName holds the Integer ATTRIB_ID; it keys columnWidths,
                // names the report field and is matched against 11150 and 1037.
                Integer columnName = (Integer)attributeProp.get("ATTRIB_ID");
                if(columnName.equals(new Integer(11150))){ // Attribute 11150 gets no column
                    continue;
                }
                String displayName = null;
                // csvde uses the raw LDAP attribute name as the header; every other type treats
                // ATTRIB_DISP_NAME as a resource key and translates it.
                if (reportType.toLowerCase().equals("csvde")) {
                    displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                } else {
                    displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
                    displayName = rb.getString(displayName);
                }
                String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                String tableName = attributeProp.getProperty("TABLE_NAME");
                String columnName1 = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                // Photo columns are recognised by the same four column names used for the height
                // check above.
                boolean isPhotoAttribute = columnName1.equals("PHOTO_FILE")
                        || columnName1.equals("THUMBNAIL_LOGO")
                        || columnName1.equals("JPEG_PHOTO")
                        || columnName1.equals("PHOTO_ATTR");

                // Photo attributes in csvde get nothing at all: no field, no header and no detail
                // element, and x does not move.
                if (!isPhotoAttribute || reportType.toLowerCase().indexOf("csvde")
                    == -1) // No support for Photos in CSVDE currently
                {
                    // A width entry overrides the default. width is not reset per attribute, so an
                    // attribute without an entry keeps the previous attribute's override instead
                    // of going back to the even share.
                    if ((columnWidths != null) && (columnWidths.get(columnName) != null)) {
                        width = ((Integer)columnWidths.get(columnName)).intValue();
                    }
                    Class classType = String.class;
                    // Every field is declared as String, matching the strings that calculateWidth
                    // writes back into the rows.
                    JRDesignField field = new JRDesignField();
                    // Fields are named by the attribute id as text, e.g. field 1037, read by
                    // expressions as $F{1037}.
                    field.setName(columnName.toString());
                    field.setValueClass(String.class);
                    // JasperDesign.addField throws on a duplicate name, so the same attribute id
                    // listed twice ends in the catch with the remaining columns missing.
                    jasperDesign.addField(field);
                    // Header cell in the bold column font, 60 high to fill the header band.
                    JRDesignStaticText txt =
                        JRFieldDesignUtil.getJRDesignStaticText(x, y, width, 30 + 30, columnFont,
                                                                new Color(255, 255, 255), new Color(0, 0, 0),
                                                                (byte) 1, (byte) 2);
                    txt.setMode((byte) 1);
                    txt.setStretchType((byte) 1);
                    txt.setPositionType((byte) 2);
                    /* For Table Header  */
                    txt.setKey(columnName.toString());
                    txt.setPrintRepeatedValues(true);
                    txt.setRemoveLineWhenBlank(false);
                    txt.setPrintInFirstWholeBand(false);
                    txt.setPrintWhenDetailOverflows(false);
                    // One box is shared by this column's header cell and its detail element, so
                    // both get the same borders and padding.
                    JRBaseBox box = new JRBaseBox();

                    // For PDF bars
                    final byte borderSize = 5;
                    box.setLeftPadding(1);
                    // newLook draws pen value 5 rules in light blue-grey at the top and bottom of
                    // the cell.
                    if (newLook) {
                        box.setTopBorder(borderSize);
                        box.setTopBorderColor(new Color(216, 224, 230));
                        box.setBottomBorder(borderSize);
                        box.setBottomBorderColor(new Color(216, 224, 230));
                        
                        // A second box with only side borders outlines the row. One such frame is
                        // added for each column, all at x 0, stretched to the band height.
                        JRBaseBox box1 = new JRBaseBox();

                        // For PDF bars
                        box1.setLeftBorder(borderSize);
                        box1.setLeftBorderColor(new Color(216, 224, 230));
                        box1.setRightBorder(borderSize);
                        box1.setRightBorderColor(new Color(216, 224, 230));
                        
                        JRDesignFrame frame1 = new JRDesignFrame();
                        frame1.setX(0);
                        frame1.setY(0);
                        // The frame width comes from the design's own column width, not the static
                        // field: a 535-wide design gives 475.
                        frame1.setWidth(jasperDesign.getColumnWidth()-60);
                        frame1.setHeight(30);
                        frame1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                        frame1.setBox(box1);
                        detailBand.addElement(frame1);
                    } else {
                        // Classic look: olive borders with pen value 5 on top, left and right and
                        // pen value 1 at the bottom.
                        box.setTopBorder(borderSize);
                        box.setTopBorderColor(new Color(155, 166, 109));
                        box.setLeftBorder(borderSize);
                        box.setLeftBorderColor(new Color(155, 166, 109));
                        box.setRightBorder(borderSize);
                        box.setRightBorderColor(new Color(155, 166, 109));
                        box.setBottomBorder((byte) 1);
                        box.setBottomBorderColor(new Color(155, 166, 109));
                    }
                    txt.setBox(box);
                    txt.setBackcolor(new Color(239, 239, 231));

                    txt.setForecolor(Color.BLACK);
                    // newLook replaces the beige header with dark grey and white text.
                    if (newLook) {
                        txt.setBackcolor(new Color(107, 119, 126));
                        txt.setForecolor(Color.WHITE);
                    }

                    txt.setText(displayName);
                    // For xls and csv the whole column header band prints only on page 1, so the
                    // output has a single header row. The expression is set again for each column
                    // but is always the same.
                    if ((reportType.toLowerCase().indexOf("xls") != -1)
                        || (reportType.toLowerCase().indexOf("csv") != -1)) {
                        JRDesignExpression express = new JRDesignExpression();
                        express.setValueClass(Boolean.class);
                        express.setText(
                                "$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                        columnHeaderBand.setPrintWhenExpression(express);
                    }
                    if (reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) { // Add column header as separate
                        // row for csv report when data is
                        // spread across multiple row.
                        columnHeaderBand.addElement(txt);
                    }
                    // Attributes whose LDAP name starts with accessMask_ become icons where images
                    // are allowed: field value 1 shows the allow image, 0 the deny image, and
                    // anything else the dash image or an empty location.
                    if (((ldapName != null) && ldapName.startsWith("accessMask_")) && allowImages) {
                        String allowLogo = "images/Allow1.png";
                        String denyLogo = "images/Deny.png";
                        String emptyLogo = "images/Dash.png"; //No I18N

                        // The second argument asks for an html-style path only when the type is
                        // exactly html, ignoring case.
                        String allowLogoPath =
                            JRFieldDesignUtil.getLogoPath(allowLogo, (reportType.equalsIgnoreCase("html")));
                        String denyLogoPath = JRFieldDesignUtil.getLogoPath(denyLogo, (reportType.equalsIgnoreCase("html")));
                        String emptyLogoPath = JRFieldDesignUtil.getLogoPath(emptyLogo, (reportType.equalsIgnoreCase("html")));
                        JRDesignImage image;
                        int iconheight = 30;
                        int top = 0;
                        // The image location is a String built by a nested conditional on the
                        // trimmed field value, so " 1 " still counts as 1.
                        JRDesignExpression imgexpression = new JRDesignExpression();
                        imgexpression.setValueClass(String.class);

                        if (reportType.toLowerCase().indexOf("html") != -1) {
                            // In html the icon is 9 high and placed 10 down, so it is centred in
                            // the row.
                            iconheight = 9;
                            top = 10;
                            imgexpression.setText("($F{" + columnName
                                                  + "}.trim().equals(\"1\"))?" + allowLogoPath
                                                  + " : ($F{"
                                                  + columnName
                                                  + "}.trim().equals(\"0\"))?" + denyLogoPath
                                                  + ":"
                                                  + emptyLogoPath);

                            // The html icon is 9 high at y 10 in a 30-high row, leaving 10 above
                            // and 11 below.
                            image =
                                    JRFieldDesignUtil.getJRDesignImage(x, top, width, iconheight, null, null, (byte) 2, (byte) 2);

                            image.setScaleImage((byte) 5);
                            image.setStretchType(StretchTypeEnum.NO_STRETCH);
                            // A lazy image is referenced by its location rather than loaded while
                            // the report is filled.
                            image.setLazy(true);
                        } else {
                            // Other types use the variant with the trailing flag and the column's
                            // box, so the icon cell keeps the column borders.
                            image =
                                    JRFieldDesignUtil.getJRDesignImage(x, top, width, iconheight, null, null, (byte) 2,
                                                                       (byte) 2, true);
                            image.setBox(box);
                            image.setScaleImage((byte) 1);
                            // xls shows the dash image for values other than 1 and 0; other types
                            // yield an empty location, leaving the outcome to the on-error setting
                            // below.
                            if (reportType.toLowerCase().indexOf("xls") != -1) {
                                imgexpression.setText("($F{" + columnName
                                                      + "}.trim().equals(\"1\"))?" + allowLogoPath
                                                      + " : ($F{"
                                                      + columnName
                                                      + "}.trim().equals(\"0\"))?" + denyLogoPath
                                                      + ":" + emptyLogoPath);
                            } else {
                                imgexpression.setText("($F{" + columnName
                                                      + "}.trim().equals(\"1\"))?" + allowLogoPath
                                                      + " : ($F{" + columnName + "}.trim().equals(\"0\"))?" + denyLogoPath
                                                      + ":\"\"");
                            }
                        }
                        image.setExpression(imgexpression);
                        image.setOnErrorType((byte) 2);
                        detailBand.addElement(image);
                        // x moves right by this column's width, as in every branch that draws a
                        // column.
                        x = x + width;
                    } else if (isPhotoAttribute && reportType.toLowerCase().indexOf("csv") == -1) {
                        JRDesignImage image = new JRDesignImage(null);
                        image.setX(x);
                        image.setY(y);
                        image.setWidth(width);
                        image.setHeight(height);
                        image.setBox(box);
                        
                        JRDesignExpression imgexpression = new JRDesignExpression();
                        imgexpression.setValueClass(String.class);
                        if (reportType.equalsIgnoreCase("html")) {
                            // html loads the photo lazily.
                            image.setLazy(true);
                        }
                        imgexpression.setText("$F{"+columnName+"}");
                        image.setExpression(imgexpression);
                        detailBand.addElement(image);
                        x = x + width;
                    } else {
                        // Every other attribute becomes a text field in the plain font, filling
                        // the row height.
                        JRDesignTextField txtField =
                            JRFieldDesignUtil.getJRDesignTextField(x, y, width, height, normalFont,
                                                                   new Color(255, 255, 255),
                                                                   new Color(0, 0, 0),
                                                                   (byte) 1,
                                                                   (byte) 2);
                        txtField.setBox(box);
                        
                        // The detail band may split across pages; it is set once per text column.
                        detailBand.setSplitAllowed(true);
                        if (reportType.toLowerCase().indexOf("xls") != -1) {
                            // xls output keeps the full text of an overflowing value in its cell and
                            // never repeats an overflowing value on the next band.
                            txtField.getPropertiesMap().setProperty(net.sf.jasperreports.engine.JRTextElement.PROPERTY_PRINT_KEEP_FULL_TEXT, "true");
                            txtField.setPrintWhenDetailOverflows(false);
                        } else {
                            txtField.setPrintWhenDetailOverflows(true);
                        }

                        // Attribute 1037 is rendered as styled HTML text
                        if ( columnName.equals(new Integer(1037)) ) {
                            txtField.setStyledText(true);
                            txtField.setMarkup("html");
                        }
                        txtField.setPrintRepeatedValues(true);

                        txtField.setPrintInFirstWholeBand(true);
                        // JRFieldDesignUtil.setDesignExpression supplies the field's expression
                        // for this attribute id, receiving the band, box, width, x, login, font
                        // and the isWorkflow flag.
                        JRFieldDesignUtil.setDesignExpression(detailBand,
                                                              (Integer)attributeProp.get("ATTRIB_ID"),
                                                              rb, box, txtField, width, x, loginId,
                                                              reportPDFFont, isWorkflow);

                        detailBand.addElement(txtField);
                        x = x + width;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed; columns added before the failure stay in the
            // bands.
            e.printStackTrace();
        }
    }

    /**
     * Delegates with showSerialNo false.
     */
    public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand,
                                JRDesignBand detailBand, ArrayList attributeList, String reportType,
                                AdventNetResourceBundle rb, Long loginId, Locale locale) {
        fillBand(columnWidths, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, rb, loginId,
                 false, locale);
    }

    /**
     * Variant keyed by column name: fields, header keys and detail expressions use
     * ATTRIB_COLUMN_NAME, while columnWidths is still read by ATTRIB_ID. It has no 11150 skip, no
     * access-mask icons and no newLook or workflow handling, and its logo and photo height depend
     * on the xlsx switch and CSV check alone, not the description setting.
     */
    public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand,
                                JRDesignBand detailBand, ArrayList attributeList, String reportType,
                                AdventNetResourceBundle rb, Long loginId, boolean showSerialNo, Locale locale) {
        boolean isSplitAllowed = false;
        int x = 0, y = 0;
        pageWidth = 595;
        pageHeight = 842;
        columnWidth = 535;
        columnSpacing = 0;
        leftMargin = 30;
        rightMargin = 30;
        topMargin = 20;
        bottomMargin = 20;
        // Same even split of 535 as the other fillBand; an empty list throws here, before the try.
        int width = columnWidth / attributeList.size();
        int height = 30;
        normalSize = 9;
        groupPad = 10;
        try {
            columnHeaderBand.setHeight(30 + 30);
            JRDesignReportFont columnFont = null;
            JRDesignReportFont normalFont = null;
            JRDesignReportFont pageFooterFont = null;
            // loginId is used as given; this variant has no admin fallback.
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
            
			// Property to leave out the title header band (logo) for xlsx export.
            boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
            
            columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,
                                                                 true, false);
            normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,
                                                                 false, false);
            pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont,
                                                                     normalSize + 1, true, false);
            
            boolean addLogo = true;
			if((reportType.toLowerCase().indexOf("xlsx") != -1) && exportDisableTitleHeaderBandXlsx) {
				addLogo = false;
			}

            // Non-CSV exports get the logo (unless switched off for xlsx) and 63-high rows when
            // any photo column is present.
            if (reportType.toLowerCase().indexOf("csv") == -1) {
                if (addLogo) {
                    JRFieldDesignUtil.addLogo(jasperDesign, reportType); //Add logo for properties file setting
                }
                for (int i = 0; i < attributeList.size(); i++) {
                    Properties attributeProp = (Properties)attributeList.get(i);
                    String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                    if (columnName.equals("PHOTO_FILE") || columnName.equals("THUMBNAIL_LOGO")
                            || columnName.equals("JPEG_PHOTO") || columnName.equals("PHOTO_ATTR")) {
                        height = 63;
                        break;
                    }
                }
            }

            detailBand.setHeight(height);
            // The serial column is honoured whenever requested, so data columns start at x 50.
            if (showSerialNo) { // for adding serialno field as the first column
                /** TO DO: Need to change the column width for the serial number and for other fields */
                columnWidth = 485;
                String displayName = rb.getString("admp.reports.common.export.Serial_no");
                JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont,
                                                   x, y, 50, height, 60, displayName, "serialNo", rb, loginId,
                                                   reportType, locale);
                x = 50;
            }
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProp = (Properties)attributeList.get(i);
                // The attribute id is kept only for the width lookup and the 1037 check.
                Integer columnName = (Integer)attributeProp.get("ATTRIB_ID");
                String displayName = null;
                if (reportType.toLowerCase().equals("csvde")) {
                    displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                } else {
                    displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
                    displayName = rb.getString(displayName);
                }
                String tableName = attributeProp.getProperty("TABLE_NAME");
                String columnName1 = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                boolean isPhotoAttribute = columnName1.equals("PHOTO_FILE")
                        || columnName1.equals("THUMBNAIL_LOGO")
                        || columnName1.equals("JPEG_PHOTO")
                        || columnName1.equals("PHOTO_ATTR");

                if (!isPhotoAttribute || reportType.toLowerCase().indexOf("csvde")
                    == -1) // No support for Photos in CSVDE currently
                {
                    // A width entry overrides the default and, as width is not reset, carries on
                    // to later attributes without one.
                    if ((columnWidths != null) && (columnWidths.get(columnName) != null)) {
                        width = ((Integer)columnWidths.get(columnName)).intValue();
                    }
                    Class classType = String.class;
                    JRDesignField field = new JRDesignField();
                    // Here the field name, the header key and the detail expressions below all use
                    // the column name.
                    field.setName(columnName1.toString());
                    field.setValueClass(String.class);
                    // A repeated column name makes addField throw, ending the loop in the catch.
                    jasperDesign.addField(field);
                    JRDesignStaticText txt =
                        JRFieldDesignUtil.getJRDesignStaticText(x, y, width, 30 + 30, columnFont,
                                                                new Color(255, 255, 255), new Color(0, 0, 0),
                                                                (byte) 1, (byte) 2);
                    txt.setMode((byte) 1);
                    txt.setStretchType((byte) 1);
                    txt.setPositionType((byte) 2);
                    /* For Table Header  */
                    txt.setKey(columnName1.toString());
                    txt.setPrintRepeatedValues(true);
                    txt.setRemoveLineWhenBlank(false);
                    txt.setPrintInFirstWholeBand(false);
                    txt.setPrintWhenDetailOverflows(false);
                    JRBaseBox box = new JRBaseBox();

                    // For PDF bars
                    final byte borderSize = 5;
                    box.setTopBorder(borderSize);
                    box.setTopBorderColor(new Color(155, 166, 109));
                    box.setLeftBorder(borderSize);
                    box.setLeftBorderColor(new Color(155, 166, 109));
                    box.setRightBorder(borderSize);
                    box.setRightBorderColor(new Color(155, 166, 109));
                    box.setBottomBorder((byte) 1);
                    box.setBottomBorderColor(new Color(155, 166, 109));
                    box.setLeftPadding(1);

                    txt.setBox(box);
                    txt.setBackcolor(new Color(239, 239, 231));

                    txt.setForecolor(Color.BLACK);
                    txt.setText(displayName);
                    // xls and csv print the header band only on page 1.
                    if ((reportType.toLowerCase().indexOf("xls") != -1)
                        || reportType.toLowerCase().indexOf("csv") != -1) {
                        JRDesignExpression express = new JRDesignExpression();
                        express.setValueClass(Boolean.class);
                        express.setText(
                                "$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                        columnHeaderBand.setPrintWhenExpression(express);
                    }
                    // Headers are added for every type; this variant has no CSV row-index check.
                    columnHeaderBand.addElement(txt);
                    // Photo columns read the image location straight from the column-name field.
                    if (isPhotoAttribute && reportType.toLowerCase().indexOf("csv") == -1) {
                        JRDesignImage image = new JRDesignImage(null);
                        image.setX(x);
                        image.setY(y);
                        image.setWidth(width);
                        image.setHeight(height);
                        image.setBox(box);

                        JRDesignExpression imgexpression = new JRDesignExpression();
                        imgexpression.setValueClass(String.class);
                        if (reportType.equalsIgnoreCase("html")) {
                            image.setLazy(true);
                        }
                        imgexpression.setText("$F{"+columnName1+"}");
                        image.setExpression(imgexpression);
                        detailBand.addElement(image);
                        x = x + width;
                    } else {
                        JRDesignTextField txtField =
                            JRFieldDesignUtil.getJRDesignTextField(x, y, width, height, normalFont,
                                                                   new Color(255, 255, 255),
                                                                   new Color(0, 0, 0),
                                                                   (byte) 1,
                                                                   (byte) 2);
                        // The detail expression is the plain field value built here, not one from
                        // JRFieldDesignUtil.setDesignExpression.
                        JRDesignExpression exp = new JRDesignExpression();
                        exp.setValueClass(String.class);
                        exp.setText("$F{"+columnName1+"}");
                        txtField.setBox(box);
                        txtField.setExpression(exp);
                        detailBand.setSplitAllowed(true);
                        // Every type reprints the value on overflow; this variant sets no xls
                        // keep-full-text property.
                        txtField.setPrintWhenDetailOverflows(true);
                        txtField.setPrintRepeatedValues(true);

                        txtField.setPrintInFirstWholeBand(true);

                        // Attribute 1037 is rendered as styled HTML text
                        if (columnName.equals(new Integer(1037))) {
                            txtField.setStyledText(true);
                            txtField.setMarkup("html");
                        }

                        detailBand.addElement(txtField);
                        x = x + width;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, leaving the columns added so far.
            e.printStackTrace();
        }
    }

    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,
    																	 String reportType, AdventNetResourceBundle rb) throws Exception {
        // Goes through the request overload with a null request and an empty previous-widths
        // table.
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, null, new Hashtable(), rb);
    }

    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, int maxColumnWidth, boolean hasFlexibleWidth, AdventNetResourceBundle rb) throws Exception {
        // Forwards maxColumnWidth and hasFlexibleWidth with no request, so the admin login id is
        // used for formatting.
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, null, new Hashtable(), maxColumnWidth, hasFlexibleWidth, rb);
    }

    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, int maxColumnWidth, boolean hasFlexibleWidth,boolean showSerialNo, AdventNetResourceBundle rb) throws Exception {
        // Adds the serial flag, which removes 50 from the usable and maximum widths.
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, null, new Hashtable(), maxColumnWidth, hasFlexibleWidth,showSerialNo, rb);
    }

    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, AdventNetResourceBundle rb) throws Exception {
        // Forwards the request, whose session then supplies the login id.
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, request, new Hashtable(), rb);
    }

    /**
     *
     * This method is used to calculate width of report
     */
	@SuppressWarnings("unchecked")
	public static Hashtable calculateWidth(ArrayList attributeList,
			ArrayList results, Hashtable multipleValuesSids, String reportType,
			HttpServletRequest request,boolean showSerialNo, AdventNetResourceBundle rb)
			throws Exception {
		// The current static columnWidth becomes maxColumnWidth, so its value depends on the last
		// fill or width call that set it; widths are fixed, not flexible.
		return calculateWidth(attributeList, results, multipleValuesSids,
				reportType, request, new Hashtable(), columnWidth, false,showSerialNo, rb);
	}

    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, Hashtable previousColumnWidths, AdventNetResourceBundle rb) throws Exception {
        // Fixed widths with the static columnWidth as the maximum.
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, request, new Hashtable(), columnWidth, false, rb);
    }

    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, Hashtable previousColumnWidths, int maxColumnWidth, boolean hasFlexibleWidth, AdventNetResourceBundle rb) throws Exception {
        // No serial column on this path.
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, request, new Hashtable(), maxColumnWidth, hasFlexibleWidth, false, rb);
    }

    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, Hashtable previousColumnWidths, int maxColumnWidth, boolean hasFlexibleWidth, boolean showSerialNo, AdventNetResourceBundle rb) throws Exception {
        // No workflow handling and the default view.
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, request, previousColumnWidths, maxColumnWidth, hasFlexibleWidth, showSerialNo, false, rb, "default");
    }

    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, Hashtable previousColumnWidths, int maxColumnWidth, boolean hasFlexibleWidth, boolean showSerialNo, boolean isWorkflow, AdventNetResourceBundle rb) throws Exception {
        // Forwards isWorkflow with the default view.
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, request, previousColumnWidths, maxColumnWidth, hasFlexibleWidth, showSerialNo, isWorkflow, rb, "default");
    }

	/**
	 *
	 * This method is used to calculate width of report
	 */
	public static Hashtable calculateWidth(ArrayList attributeList,
			ArrayList results, Hashtable multipleValuesSids, String reportType,
			HttpServletRequest request, Hashtable previousColumnWidths,
			int maxColumnWidth, boolean hasFlexibleWidth, boolean showSerialNo, boolean isWorkflow,
			AdventNetResourceBundle rb, String viewOf) throws Exception {
		// Supplies the admin login id; a non-null request replaces it with the session's login
		// further on.
		return calculateWidth(attributeList, results, multipleValuesSids, reportType, request,
				previousColumnWidths, maxColumnWidth, hasFlexibleWidth,showSerialNo,
				isWorkflow, rb, viewOf,DelegationUtil.ADMIN_LOGIN_ID);

	}

    /**
     * Sizes each column from its widest formatted value. For every row and attribute the raw value
     * is turned into a display string, written back into the row under the attribute id, and
     * measured at 6 units per character plus 20, never below the header length, 30 or a previous
     * width. Flexible mode then pads columns and spreads spare space; fixed mode fits them into
     * maxColumnWidth. Rows with long values get a maxRows hint, and flexible results carry the
     * total under maxColumnWidth.
     */
    @SuppressWarnings(value = "unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, Hashtable previousColumnWidths, int maxColumnWidth, boolean hasFlexibleWidth, boolean showSerialNo, boolean isWorkflow, AdventNetResourceBundle rb, String viewOf,Long loginId) throws Exception {
        // The usable width restarts at 535 and loses 50 for a serial column. A maxColumnWidth of
        // -1 means use that figure; any other value also loses 50 when the serial column is shown,
        // so 800 becomes 750.
        columnWidth = 535;
        if(showSerialNo){
        	columnWidth -= 50;
        }
        if(maxColumnWidth == -1) {
            maxColumnWidth = columnWidth;
        }else{
        	if(showSerialNo){
        		 maxColumnWidth -= 50;
        	}
        	
        }
        // A request replaces the passed loginId with the session attribute, which is null when the
        // session has none.
        if(request != null){
       HttpSession session = request.getSession();
       loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        }
        Hashtable columnWidths = new Hashtable();
        // Rows are Hashtables keyed by attribute id, and some values by column name; each row is
        // changed in place.
        for(int i = 0; i < results.size(); i++) {
            Hashtable row = (Hashtable)results.get(i);
            for(int j = 0; j < attributeList.size(); j++) {
                Properties attributeProp = (Properties)attributeList.get(j);
                // fname, the attribute id, keys the row values, the width table and
                // previousColumnWidths.
                Integer fname = (Integer)attributeProp.get("ATTRIB_ID");
                String transformer = (String)attributeProp.get("TRANSFORMER_CLASS");
                String tableName = (String)attributeProp.get("TABLE_NAME");
                String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                String valueType = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                // Photo columns are recognised by the same four column names that fillBand checks.
                boolean isPhotoAttribute = (columnName.equals("PHOTO_FILE") || columnName.equals("THUMBNAIL_LOGO") || columnName.equals("JPEG_PHOTO") || columnName.equals("PHOTO_ATTR"));
                String displayName = null;
                int length = 0;
                if(reportType.toLowerCase().equals("csvde")){
                    displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                }else{
                    displayName = rb.getString(attributeProp.getProperty("ATTRIB_DISP_NAME"));
                }
                Object val = null;
                // objectId is the row's OBJECT_GUID, else UNIQUE_ID, else OBJECT_ID; it only
                // selects the multi-valued entries further down. OBJECT_GUID must be a String when
                // present, because of the cast.
                Object objectId = (String)row.get("OBJECT_GUID");
                if(objectId == null){
                    objectId = row.get("UNIQUE_ID");
                }
                if(objectId == null){
                    objectId=row.get("OBJECT_ID");
                }
                // Photo attributes are skipped entirely for csvde: no value is written back and no
                // width is recorded.
                if (!(isPhotoAttribute && reportType.toLowerCase().indexOf("csvde") != -1)) {
                	  // Workflow rows are read by attribute id, falling back to the column name
                	  // when that value is missing, '-' or empty.
                	  if(isWorkflow){
                          val = row.get(fname);
                          if((val == null || val.equals("-") || val.equals("")) ) {
                              val = row.get(columnName);
                          }
                          if(val != null){
                              Integer assignedToAttribId = 11021;
                              Integer subjectAttribId = 11013;
                              // Attribute 11021 holds a JSON object. When NOT_SELECTION is true
                              // its VALUES array becomes a comma-separated list of translated
                              // fullName entries, e.g. two entries give "A, B"; otherwise the
                              // value becomes empty and later '-'.
                              if(fname.equals(assignedToAttribId)){
                                  String assignedTo = "";
                                  if(((JSONObject)val).getBoolean("NOT_SELECTION")){
                                      JSONArray assignedTOJson = ((JSONObject)val).getJSONArray("VALUES");
                                      ArrayList assignedToList = (ArrayList) FcJSONUtility.JSONArrayToList(assignedTOJson);
                                      for ( int index = 0; index < assignedToList.size(); index++ ) {
                                          Hashtable assignedToHash = (Hashtable) assignedToList.get(index);
                                          if ( !assignedTo.equals("") ) {
                                              assignedTo += ", ";
                                          }
                                          assignedTo += rb.getString((String) assignedToHash.get("fullName"));
                                      }
                                  }
                                  val = assignedTo;
                              } else if(fname.equals(subjectAttribId)){
                                  String subject = "";
                                  if(((JSONObject)val).has("VALUE")){
                                      subject = ((JSONObject)val).getString("VALUE");
                                  }
                                  val = subject;
                              }else{
                                  // workflow resource bundle string
                                  val = rb.getString((String)val);
                              }
                          }
                      }else{
                          // attributes whose values are stored as file time
                          if(
                                  fname.intValue() == 1040 ||
                                  fname.intValue() == 1039 ||
                                  fname.intValue() == 1029 ||
                                  fname.intValue() == 1035 ||
                                  fname.intValue() == 1030 ||
                                  fname.intValue() == 1044 ||
                                  fname.intValue() == 2008 ||
                                  fname.intValue() == 2009 ||
                                  fname.intValue() == 3011 ||
                                  fname.intValue() == 3012 ||
                                  fname.intValue() == 3019 ||
                                  fname.intValue() == 5039 ||
                                  fname.intValue() == 5040 ||
                                  fname.intValue() == 6023 ||
                                  fname.intValue() == 6024 ||
                                  fname.intValue() == 8005 ||
                                  fname.intValue() == 8006 ||
                                  fname.intValue() == 1022 ||
                                  fname.intValue() == 9054 ||
                                  fname.intValue() == 9056 ||
                                  fname.intValue() == 9057 ||
                                  fname.intValue() == 10013 ||
                                  fname.intValue() == 10014 ||
                                  fname.intValue() == 11013 ||
                                  fname.intValue() == 11014 ||
                                  fname.intValue() == 11014 ||
                                  fname.intValue() == 1192 ||
                                  fname.intValue() == 3033 ||
                                  fname.intValue() == 7036 ||
                                  fname.intValue() == 7037) {
                              // These ids are sized at 120 and converted by
                              // DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet; null, "0" and
                              // "-" become the number 0, later shown as "0".
                              length = 120;
                              String value =(String)row.get(fname);
                              if( value != null && !value.equals("0") && !value.equals("-")) {
                                  // Long.parseLong throws on other non-numeric text, and since
                                  // nothing catches it here the whole calculation ends with that
                                  // exception.
                                  val = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(Long.parseLong(value));
                              }else{
                                  val = 0;
                              }
                          }
                          else if(fname.intValue() == 1033 ||
                                  fname.intValue() == 3025
                                  ){
                              // Ids 1033 and 3025 get the same 120 width and file-time conversion
                              // as the group above.
                              length = 120;
                              String value =(String)row.get(fname);
                              if( value != null && !value.equals("0") && !value.equals("-")) {
                                  val = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(Long.parseLong(value));
                              }else{
                                  val = 0;
                              }
                          }
                          else if(fname.intValue() == 1150) {
                              String value =(String)row.get(fname);
                              if( value != null && !value.equals("0") && !value.equals("-")) {
                                  val = Long.parseLong(value);
                              }else{
                                  val = -2;
                              }
                          }
                          else if(fname.equals(new Integer(1037)) && !reportType.toLowerCase().equals("csvde")) {    //LOGON HOURS
                              // Unless the value equals the localized all-days text, it is
                              // expanded by ReportAttributesUtil.getLogonHoursAsString; the width
                              // step below measures it segment by segment between <br/> tags.
                              val = (String)row.get(fname);
                              if(!((String)val).equalsIgnoreCase(rb.getString("admp.reports.user_reports.logonhour_report.reportresulttxt.all_days_permitted"))){
                                  val = ReportAttributesUtil.getLogonHoursAsString((String)(String)row.get(fname), rb, loginId,reportType);
                              }
                          }
                          else if(fname.intValue() == 1151) {    //DAYSTO EXPIRE
                              String value =(String)row.get(fname);
                              // DateTimeUtil.getDaysToExpire produces a text that is then
                              // localized.
                              val = DateTimeUtil.getDaysToExpire(value,rb);
                              val = ClientUtil.getLocalizedString(rb, (String)val);
                          }
                          else if(fname.intValue() == 1152) {    //DAYSSINCE PASSWORDSET
                              String value =(String)row.get(fname);
                              val = DateTimeUtil.getDaysSincePasswordSet(value);
                              val = ClientUtil.getLocalizedString(rb, (String)val);
                          }else if(fname.intValue() == 1193){
                              // Attribute 1193 shows the not-applicable text for 0, otherwise the
                              // day count from DateTimeUtil.getNoOfDays; new Long throws on null
                              // or non-numeric text.
                              val="admp.common.text.not_applicable";
                              Long longObj=new Long((String)row.get(fname));
                              if(longObj.longValue() != 0){
                                  val=new Long(DateTimeUtil.getNoOfDays(longObj)).toString();
                              }
                              val = ClientUtil.getLocalizedString(rb, (String)val);
                          }
                          else if(fname.intValue() == 1031) {    //ACCOUNT EXPIRES DATE
                              // Account expiry: missing or empty shows '-'; "0", "-" or "Never
                              // Expires" shows the localized never-expires text; any other value
                              // becomes a date, and both texts are localized.
                              length = 120;
                              String value =(String)row.get(fname);
                              if(value != null && !value.equals("")) {
                                  if( value != null && !value.equals("0") && !value.equals("-") && !value.equalsIgnoreCase("Never Expires")) {
                                      val = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(value), rb, loginId);
                                  }else{
                                      val = "admp.reports.user.account_exp_date.never_expires";
                                  }
                                  val = ClientUtil.getLocalizedString(rb, (String)val);
                              }else{
                                  val = "-";
                              }
                          }
                          else if(fname.intValue() == 100000) {
                              // Attribute 100000 reads the row's MESSAGE entry instead of its own
                              // id, using empty text when absent.
                              String value = (String) row.get("MESSAGE");
                              if(value == null) {
                                  value = "";
                                  val = value;
                              }
                              else {
                                  val = value;
                              }
                          }
                          else if(fname.intValue() == 11006) {
                              // Attribute 11006 shows the localized maximum-allowed text for "-1";
                              // a null value throws here.
                              String value = (String)row.get(fname);
                              if(value.equals("-1")) {
                                  val = "admp.reports.ntfs_reports.shares_in_servers.reportresulttxt.max_allowed";
                              }else {
                                  val = value;
                              }
                              val = ClientUtil.getLocalizedString(rb, (String)val);

                          }
                          else if(fname.intValue() == 11146){
                              String value = (String)row.get(fname);
                              if(value != "0"){
                                  val = Long.valueOf(value);
                              }
                              else{
                                  val = 0;
                              }
                          }
                          else if(fname.intValue() == 7509) {
                              // Attribute 7509 turns the text "true" into the localized yes and
                              // anything else into no.
                              String value = (String)row.get(fname);
                              if (value.equals("true")) {
                                  val = rb.getString("admp.mgmt.user_mgmt.common.input.yes");
                              }
                              else {
                                  val = rb.getString("admp.mgmt.user_mgmt.common.input.no");
                              }
                          }
                          else if(fname.equals(ReportAttributesUtil.LAPS_PWD_ATTR_ID)){
                              String value = (String) row.get(fname);
                              try {
                                  // The attribute with id LAPS_PWD_ATTR_ID is passed through
                                  // CommonUtil.decrypt unless it is '-'. A failure is printed and
                                  // leaves val null, which becomes '-' below.
                                  val = !value.equals("-") ? CommonUtil.decrypt(value) : value;
                              }catch (Exception e){
                                  e.printStackTrace();
                              }
                          }
                          else if(isPhotoAttribute){
                              String value = (String) row.get(fname);
                              // Photo values become an image location from
                              // JRFieldDesignUtil.getImagePath, which fillBand's image expression
                              // then reads from the row.
                              val = JRFieldDesignUtil.getImagePath(reportType, value, rb);
                          }
                          else if(transformer != null && transformer.equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.transformers.CustomFieldsTransformers")){
                              String value = (String) row.get(fname);
                              if( value != null && !value.equals("0") && !value.equals("-")) {
                                  Long fileTime = Long.parseLong(value);
                                  val = DateTimeUtil.getDateFromFileTime(fileTime, loginId);
                              }else {
                                  val = "-";
                              }
                          }
                          else if(fname.equals(ReportAttributesUtil.LAPS_EXPIRATION_ATTR_ID)){
                              // The attribute with id LAPS_EXPIRATION_ATTR_ID is sized at 120 and
                              // shown as a date, or '-' for null, "0" and "-".
                              length = 120;
                              String value = (String) row.get(fname);
                              if( value != null && !value.equals("0") && !value.equals("-")) {
                                  val = DateTimeUtil.getDateFromFileTime(Long.parseLong(value), loginId);
                              }else {
                                  val = "-";
                              }
                          }
                          else if(row.get(fname) != null){
                              // Any other present value is localized by
                              // ClientUtil.getLocalizedString and must be a String for the cast.
                              val=row.get(fname);
                              val = ClientUtil.getLocalizedString(rb, (String)val);
                          }
                          else if(!multipleValuesSids.isEmpty()){
                              // A value missing from the row falls back to multipleValuesSids
                              // keyed by objectId and then attribute id; the list is joined with
                              // "; ", so [a, b] gives "a; b".
                              Hashtable h = (Hashtable)multipleValuesSids.get(objectId);
                              if(h != null && h.get(fname) != null){
                                  ArrayList list = (ArrayList)h.get(fname);
                                  StringBuffer sb = new StringBuffer();
                                  if(list != null){
                                      for(int k=0;list != null && k<list.size();k++){
                                          if(sb.length() != 0){
                                              sb.append("; ");
                                          }
                                          sb.append(list.get(k));
                                      }
                                  }else{
                                      sb.append("-");
                                  }
                                  val = sb.toString();
                              }
                          }
                      }
                    // Anything still null or empty shows '-'.
                    if(val == null || val.equals("")) {
                        val = "-";
                    }
                    String str = val.toString();
                    // csvde and xlsx show an empty cell instead of '-'.
                    if((reportType.toLowerCase().equals("csvde") || reportType.toLowerCase().equals("xlsx")) && str.equals("-")){
                        str = "";
                    }
                    // The display string replaces the raw value in the row, so filling later reads
                    // formatted text. The same rows must not be passed through again, because
                    // values such as file times are no longer raw and would fail to parse.
                    row.put(fname, str);
                    int strLength = 0;
                    // For 1037 only the longest segment between <br/> tags counts, as each segment
                    // prints on its own line.
                    if(fname.equals(new Integer(1037))){
                        String[] arr = str.split("<br/>");
                        for(String string:arr){
                            if(string.length()>strLength){
                                strLength = string.length();
                            }
                        }
                    }else if(isPhotoAttribute){
                        // Photos count as 12 characters, giving 12 × 6 + 20 = 92 unless the header
                        // is longer.
                        strLength = 12;
                    }else {
                        strLength = str.length();
                    }
                    // The header text sets a floor: a 10-character header never yields less than
                    // 10 × 6 + 20 = 80.
                    if(displayName.length()>strLength){
                        strLength = displayName.length();
                    }
                    int previousLength = 0;
                    if(!previousColumnWidths.isEmpty() && previousColumnWidths.containsKey(fname)){
                        previousLength = (Integer)previousColumnWidths.get(fname);
                    }
                    // xlsx keeps the preset 120 of date columns; every other case uses 6 units per
                    // character plus 20, e.g. 15 characters give 110.
                    if(!reportType.toLowerCase().equals("xlsx") || length == 0 ){
                        length = (strLength * 6) + 20;
                    }
                    // No column is narrower than 30.
                    if(length<30){
                        length = 30;
                    }
                    // A previous width can only widen the column, never narrow it.
                    if(length < previousLength){
                        length = previousLength;
                    }
                    // Across rows the widest result wins for each attribute.
                    Integer len = (Integer)columnWidths.get(fname);
                    if(len != null) {
                        if(length > len.intValue()) {
                            columnWidths.put(fname, new Integer(length));
                        }
                    }
                    else {
                        columnWidths.put(fname, new Integer(length));
                    }
                }
            }
        }
        // Flexible mode pads each column by a twentieth plus one, at least 5, and sums the padded
        // widths: 98 becomes 103 and 300 becomes 316.
        int calculatedMaxWidth = 0;
        if(hasFlexibleWidth){
            for(Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements(); ) {
                Integer key = keys.nextElement();
                int columnSize = (Integer)columnWidths.get(key);
                int additionalColSize = (columnSize / 20) + 1;
                columnSize += ((additionalColSize < 5) ? 5 : additionalColSize);
                columnWidths.put(key, new Integer(columnSize));
                calculatedMaxWidth += columnSize;
            }
        }
        int i = 0;
        ArrayList lengthyList = new ArrayList();
        boolean adjustColumnWidth = true;
        int remTotalWidth = 0;
        // Upper limit for very wide flexible tables: 14200 less 2 per attribute, e.g. 14180 for 10
        // attributes.
        int maxPDFColWidth = 14200 - (attributeList.size() * 2);
        // Flexible, non-csvde: a table narrower than the usable width gets the gap shared evenly
        // (163 wide with two columns leaves 372, so each gains 186); an over-wide table is capped;
        // anything in between keeps its widths and skips the adjustment. Flexible csvde enters
        // neither branch and is adjusted against its padded sum.
        if( !reportType.toLowerCase().equals("csvde") && hasFlexibleWidth) {
            if(!columnWidths.isEmpty() && calculatedMaxWidth < columnWidth) {
                int remainingWidth = columnWidth - calculatedMaxWidth;
                int widthToAddForEachColumn = remainingWidth / columnWidths.size();
                for(Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements();){
                    Integer key = keys.nextElement();
                    int columnSize = (Integer)columnWidths.get(key);
                    columnSize += widthToAddForEachColumn;
                    columnWidths.put(key, new Integer(columnSize));
                }
                calculatedMaxWidth = columnWidth;
            }else if (calculatedMaxWidth > maxPDFColWidth) {
                calculatedMaxWidth = maxPDFColWidth;
            }else {
                adjustColumnWidth = false;
            }
        }
        else if(!hasFlexibleWidth) {
            // Fixed mode fits the columns into maxColumnWidth.
            calculatedMaxWidth = maxColumnWidth;
        }

        // Columns wider than the even share are the lengthy ones; the space narrower columns leave
        // unused is split among them. With 535 over widths 300, 100 and 80 the share is 178, the
        // spare 78 + 98 = 176, and the 300 column becomes 178 + 176 = 354.
        if(adjustColumnWidth) {
            // The share divides by every attribute, including any that has no width entry.
            int width = calculatedMaxWidth/attributeList.size();
            int w = 0;
            for(i = 0; i < attributeList.size(); i++) {
                Properties attributeProp = (Properties)attributeList.get(i);
                Integer columnName = (Integer)attributeProp.get("ATTRIB_ID");
                if(!columnWidths.isEmpty() && columnWidths.containsKey(columnName)) {
                    w = (Integer)columnWidths.get(columnName);
                    if(w > width) {
                        lengthyList.add(columnName);
                    }
                    else {
                        remTotalWidth += (width - w);
                    }
                }
            }
            int extraWidth = 0;
            if(lengthyList.size() > 0) {
                extraWidth = remTotalWidth/lengthyList.size();
            }
            for(i = 0; i < lengthyList.size(); i++) {
                Integer columnName = (Integer)lengthyList.get(i);
                int oldWidth = (Integer)columnWidths.get(columnName);
                columnWidths.put(columnName, new Integer(width + extraWidth));
            }
        }
        int lengthyListSize = lengthyList.size();
        Hashtable resultData = null;
        Integer attribId = null;
        int indx2 = 0;
        Object attribValue = null;
        int colWidth = 0;
        int tmpMaxRows = 0;
        // For each row, every lengthy column with a value gets a wrapped line count from
        // StrUtil.getWrappedLineCount at width / 5 characters per line, e.g. 70 for a 354-wide
        // column. Counts of 3 or more are stored under maxRows, which ends as the highest such
        // count.
        if(lengthyListSize > 0){
            int resultSize = results.size();
            for(int indx1 = 0; indx1 < resultSize; indx1++){
                resultData = (Hashtable)results.get(indx1);
                int maxRows = 3;
                for(indx2 = 0; indx2 < lengthyListSize; indx2++){
                    attribId = (Integer)lengthyList.get(indx2);
                    attribValue = resultData.get(attribId);
                    if(attribValue != null){
                        colWidth = (Integer)columnWidths.get(attribId);
                        colWidth = colWidth / 5;
                        tmpMaxRows = StrUtil.getWrappedLineCount(attribValue.toString(), colWidth);
                        if(tmpMaxRows >= maxRows){
                            maxRows = (tmpMaxRows > maxRows ? tmpMaxRows : maxRows);
                            resultData.put("maxRows", maxRows);
                        }
                    }
                }
            }
        }
        // Flexible results record the final table width under the String key maxColumnWidth, next
        // to the Integer attribute keys: at most the summed columns, plus 50 for a serial column.
        if(!columnWidths.isEmpty() && hasFlexibleWidth){
            int newMaxSize =0;
            for(Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements();){
                Integer key = keys.nextElement();
                int columnSize = (Integer)columnWidths.get(key);
                newMaxSize += columnSize;
            }
            if(newMaxSize < calculatedMaxWidth){
                calculatedMaxWidth = newMaxSize;
            }
            if(showSerialNo){
            	calculatedMaxWidth += 50;
            }
            columnWidths.put("maxColumnWidth", new Integer(calculatedMaxWidth));
        }
        // Maps attribute ids to widths, plus the maxColumnWidth total in flexible mode.
        return columnWidths;
    }

  /**
   * Sizes columns without any data: each column assumes 35 characters, or 10 for ACCESS_MASK_
   * columns, raised to the header length and at 5 units per character, so 35 × 5 = 175. Padding,
   * spreading and fitting then follow the data-driven overload, without maxRows hints.
   */
  public static Hashtable calculateWidth(ArrayList attributeList, String reportType, HttpServletRequest request,
                                         Hashtable previousColumnWidths, int maxColumnWidth, boolean hasFlexibleWidth,
                                         boolean showSerialNo, boolean isWorkflow, AdventNetResourceBundle rb) {
    // Usable width is 535, less 50 for a serial column; a maxColumnWidth of -1 takes that figure,
    // other values also lose 50 with a serial column.
    columnWidth = 535;
    if (showSerialNo) {
      columnWidth -= 50;
    }
    if (maxColumnWidth == -1) {
      maxColumnWidth = columnWidth;
    } else {
      if (showSerialNo) {
        maxColumnWidth -= 50;
      }
    }
    Long loginId = DelegationUtil.ADMIN_LOGIN_ID;
    if (request != null) {
      HttpSession session = request.getSession();
      loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    }
    Hashtable columnWidths = new Hashtable();
    for (int j = 0; j < attributeList.size(); j++) {
      Properties attributeProp = (Properties) attributeList.get(j);
      Integer fname = (Integer) attributeProp.get("ATTRIB_ID");
      String colname = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
      String transformer = (String) attributeProp.get("TRANSFORMER_CLASS");
      String tableName = (String) attributeProp.get("TABLE_NAME");
      String displayName = null;
      int length = 0;
      // csvde measures the LDAP name; other types measure the translated header.
      if (reportType.toLowerCase().equals("csvde")) {
        displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
      } else {
        displayName = rb.getString(attributeProp.getProperty("ATTRIB_DISP_NAME"));
      }

      int strLength = 0;
      if (colname.startsWith("ACCESS_MASK_")) { // Access rights columns get a narrower default width.
        strLength = 10;
      } else {
        strLength = 35;
      }
      // A header longer than the assumed character count raises it, e.g. a 40-character header
      // gives 40 × 5 = 200.
      if (displayName.length() > strLength) {
        strLength = displayName.length();
      }
      int previousLength = 0;
      if (!previousColumnWidths.isEmpty() && previousColumnWidths.containsKey(fname)) {
        previousLength = (Integer) previousColumnWidths.get(fname);
      }

      if (!reportType.toLowerCase().equals("xlsx") || length == 0)
      {
        length = strLength * 5;
      }
      // No column is narrower than 30, and a previous width can only widen it.
      if (length < 30) {
        length = 30;
      }
      if (length < previousLength) {
        length = previousLength;
      }

      // A repeated attribute id keeps its widest result.
      Integer len = (Integer) columnWidths.get(fname);
      if (len != null) {
        if (length > len) {
          columnWidths.put(fname, new Integer(length));
        }
      } else {
        columnWidths.put(fname, new Integer(length));
      }
    }
    int calculatedMaxWidth = 0;
    if (hasFlexibleWidth) {
      for (Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements(); ) {
        Integer key = keys.nextElement();
        int columnSize = (Integer) columnWidths.get(key);
        // Padding is a twentieth plus one, at least 5: 175 becomes 175 + 9 = 184.
        int additionalColSize = (columnSize / 20) + 1;
        columnSize = columnSize + (additionalColSize < 5 ? 5 : additionalColSize);
        columnWidths.put(key, new Integer(columnSize)); // Increase the columnsize a bit.
        calculatedMaxWidth = calculatedMaxWidth + columnSize;
      }
    }

    ArrayList lengthyList = new ArrayList();
    boolean adjustColumnWidth = true;
    int remTotalWidth = 0;
    // Upper limit of 14200 less 2 per attribute for flexible tables that grow too wide.
    int maxPDFColWidth = 14200 - attributeList.size() * 2;

    // A narrow flexible table shares the gap up to the usable width evenly; an over-wide one is
    // capped; one in between keeps its widths.
    if (!reportType.toLowerCase().equals("csvde") && hasFlexibleWidth) {
      if (!columnWidths.isEmpty() && (calculatedMaxWidth < (columnWidth))) {
        int remainingWidth = columnWidth - calculatedMaxWidth;

        int widthToAddForEachColumn = remainingWidth / columnWidths.size();
        for (Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements(); ) {
          Integer key = keys.nextElement();
          int columnSize = (Integer) columnWidths.get(key);
          columnSize = columnSize + widthToAddForEachColumn;
          columnWidths.put(key, new Integer(columnSize)); // Increase the columnsize a bit.
        }
        calculatedMaxWidth = columnWidth;
      } else if (calculatedMaxWidth > maxPDFColWidth) {
        calculatedMaxWidth = maxPDFColWidth;
      } else {
        adjustColumnWidth = false;
      }
    } else if (!hasFlexibleWidth) {
      // Fixed mode fits the columns into maxColumnWidth.
      calculatedMaxWidth = maxColumnWidth;
    }

    // Columns above the even share are set to the share plus the space narrower columns leave,
    // divided among them.
    if (adjustColumnWidth) {
      int width = calculatedMaxWidth / attributeList.size();
      for (int i = 0; i < attributeList.size(); i++) {
        Properties attributeProp = (Properties) attributeList.get(i);
        Integer columnName = (Integer) attributeProp.get("ATTRIB_ID");
        if (!columnWidths.isEmpty() && columnWidths.containsKey(columnName)) {
          int w = (Integer) columnWidths.get(columnName);
          if (w > width) {
            lengthyList.add(columnName);
          } else {
            remTotalWidth = remTotalWidth + (width - w);
          }
        }
      }
      int extraWidth = 0;
      if (lengthyList.size() > 0) {
        extraWidth = remTotalWidth / lengthyList.size();
      }
      for (int i = 0; i < lengthyList.size(); i++) {
        Integer columnName = (Integer) lengthyList.get(i);
        int w = (Integer) columnWidths.get(columnName);
        columnWidths.put(columnName, new Integer(width + extraWidth));
      }
    }

    // The total, at most the summed columns and plus 50 for a serial column, is stored under
    // maxColumnWidth.
    if (!columnWidths.isEmpty() && hasFlexibleWidth) {
      int newMaxSize = 0;
      for (Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements(); ) {
        Integer key = keys.nextElement();
        int columnSize = (Integer) columnWidths.get(key);
        newMaxSize = newMaxSize + columnSize;
      }
      if (newMaxSize < calculatedMaxWidth) {
        calculatedMaxWidth = newMaxSize;
      }
      if (showSerialNo) {
        calculatedMaxWidth = calculatedMaxWidth + 50;
      }
      columnWidths.put("maxColumnWidth", new Integer(calculatedMaxWidth));
    }
    return columnWidths; // Column widths keyed by attribute id, plus the total under "maxColumnWidth".
  }

  /**
   * Audit table layout. Attribute 1037 gets no column; the objectId column is headed and drawn as
   * a details column; 19005 shows its raw field; other attributes take their expression from
   * JRFieldDesignUtil. isPropsAvailabe appends a final details column over fields -2 and -1.
   */
  public static void fillBandForAuditReport(Hashtable columnWidths, JasperDesign jasperDesign,
                                            JRDesignBand columnHeaderBand, JRDesignBand detailBand,
                                            ArrayList attributeList, String reportType, String baseTable,
                                            int index, AdventNetResourceBundle rb, Long loginId,
                                            String reportFormat, boolean showSerialNo, boolean isPropsAvailabe,
                                            Locale locale, Integer objectId, boolean showLogo) {
    boolean isSplitAllowed = false;
    // The standard format uses a 1595-wide page with 1535 of column width; other formats use A4
    // portrait with 535.
    if (reportFormat.equals("standard"))
    {
      pageWidth = 1595;
      columnWidth = 1535;
    } else {
      pageWidth = 595;
      columnWidth = 535;
    }
    pageHeight = 842;
    columnSpacing = 3;

    leftMargin = 30;
    rightMargin = 30;
    topMargin = 20;
    bottomMargin = 20;

    int x = 0;
    int y = 0;
    // Even share computed before the serial column trims columnWidth; an empty list throws here,
    // before the try.
    int width = columnWidth / attributeList.size();
    normalSize = 9;
    groupPad = 10;
    try {
      columnHeaderBand.setHeight(60);
      detailBand.setHeight(30);

      // A missing login falls back to the admin id before the font lookup.
      if (loginId == null) {
        loginId = DelegationUtil.ADMIN_LOGIN_ID;
      }

      JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);

      JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal",reportPDFFont,normalSize,true,false);
      JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal",reportPDFFont,normalSize,false,false);
      JRDesignReportFont tenbrownbold = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname",reportPDFFont,(normalSize+1),true,false);

      boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
      boolean addLogo = true;
      if ((reportType.toLowerCase().indexOf("xlsx") != -1) && exportDisableTitleHeaderBandXlsx) {
        addLogo = false;
      }
      if (reportType.toLowerCase().indexOf("csv") == -1) {
        // The logo needs showLogo, a non-CSV type and no xlsx title-band switch.
        if (showLogo && addLogo) {
          JRFieldDesignUtil.addLogo(jasperDesign, reportType);
        }
      }

      if (showSerialNo) {
        // The serial column takes 50 of the shared columnWidth; the local width was already set
        // from the full width.
        columnWidth = columnWidth - 50;
        String displayName = rb.getString("admp.reports.common.export.Serial_no");
        JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, x, y, (50), 30, 60, displayName, "serialNo", rb, loginId, reportType, locale);
        x = 50;
      }

      for (int i = 0; i < attributeList.size(); i++) {
        Properties attributeProp = (Properties) attributeList.get(i);

        Integer columnName = (Integer) attributeProp.get("ATTRIB_ID");

        if (columnName.equals(new Integer(1037))) { // Attribute 1037 gets no column.
          continue;
        }

        String displayName = null;
        if (reportType.toLowerCase().equals("csvde")) {
          displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
        } else {
          displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
          displayName = rb.getString(displayName);

          if (columnName.equals(objectId)) { // The object column is headed as the details column.
            displayName = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details");
          }
        }

        String tableName = attributeProp.getProperty("TABLE_NAME");
        String colname = attributeProp.getProperty("ATTRIB_COLUMN_NAME");

        // A width entry overrides the default and carries on to later attributes without one,
        // since width is not reset.
        if (columnWidths != null && columnWidths.get(columnName) != null) {
          width = ((Integer) columnWidths.get(columnName)).intValue();
        }
        Class classType = String.class;
        JRDesignField field = new JRDesignField();
        // Fields are named by attribute id, so a repeated id makes addField throw into the catch.
        field.setName(columnName.toString());
        field.setValueClass(String.class);
        jasperDesign.addField(field);
        // Header cell 60 high at y 0, filling the header band.
        JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 60, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
        txt.setMode((byte) 1);
        txt.setStretchType((byte) 1);
        txt.setPositionType((byte) 2);
        txt.setKey(columnName.toString());
        txt.setPrintRepeatedValues(true);
        txt.setRemoveLineWhenBlank(false);
        txt.setPrintInFirstWholeBand(false);
        txt.setPrintWhenDetailOverflows(false);

        JRBaseBox box = new JRBaseBox();
        box.setTopBorder((byte) 5);
        // Both formats build the same olive borders: pen value 5 on top and pen value 1 on the
        // other sides.
        if (reportFormat.equals("standard")) {
          box.setTopBorderColor(new Color(155, 166, 109));
          box.setLeftBorder((byte) 1);
          box.setLeftBorderColor(new Color(155, 166, 109));
          box.setRightBorder((byte) 1);
          box.setRightBorderColor(new Color(155, 166, 109));
          box.setBottomBorder((byte) 1);
          box.setBottomBorderColor(new Color(155, 166, 109));
        } else {
          box.setTopBorderColor(new Color(155, 166, 109));
          box.setLeftBorder((byte) 1);
          box.setLeftBorderColor(new Color(155, 166, 109));
          box.setRightBorder((byte) 1);
          box.setRightBorderColor(new Color(155, 166, 109));
          box.setBottomBorder((byte) 1);
          box.setBottomBorderColor(new Color(155, 166, 109));
        }
        box.setLeftPadding(1);
        txt.setBox(box);
        txt.setBackcolor(new Color(239, 239, 231));
        txt.setForecolor(Color.BLACK);
        txt.setText(displayName);
        if (reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1) {
          JRDesignExpression express = new JRDesignExpression(); // For XLS and CSV reports, the column header is printed on the first page only.
          express.setValueClass(java.lang.Boolean.class);
          express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
          columnHeaderBand.setPrintWhenExpression(express);
        }

        if (reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) { // For CSV, header needs to come only once in a file.
          columnHeaderBand.addElement(txt);
        }

        Color detailsFieldColor = null;
        // Outside the standard format the details text is blue (54, 91, 129), matching the link
        // set below; elsewhere it is black.
        if (columnName.equals(objectId) && !reportFormat.equals("standard")) { // This is for adding details field.
          detailsFieldColor = new Color(54, 91, 129);
        } else {
          detailsFieldColor = new Color(0, 0, 0);
        }

        JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), detailsFieldColor, (byte) 1, (byte) 2);
        txtField.setBox(box);
        // Splitting is set false for each column; when isPropsAvailabe the details block below
        // sets true afterwards, and that later call is the one that stands.
        detailBand.setSplitAllowed(isSplitAllowed);
        txtField.setPrintWhenDetailOverflows(true);
        txtField.setPrintRepeatedValues(true);
        txtField.setPrintInFirstWholeBand(true);
        if (columnName.equals(objectId)) { // This is for adding details field.
          // The standard format shows a blank cell, except CSV, which writes the raw object field.
          if (reportFormat.equals("standard")) {
            txtField.setMode((byte) 2);
            JRDesignExpression exp = new JRDesignExpression();
            exp.setValueClass(java.lang.String.class);
            if (reportType.toLowerCase().equals("csv")) {
              exp.setText("$F{" + objectId + "}");
            } else {
              exp.setText("\" \"");
            }
            txtField.setExpression(exp);
          } else {
            // Other formats make the cell a link whose anchor is the field value; the shown text
            // comes from HDTAuditReportListener.getDetailsString, and the cell itself is named the
            // value plus "_reverse".
            JRDesignExpression exp1 = new JRDesignExpression();
            exp1.setValueClass(java.lang.String.class);
            String tmpval = "$F{" + objectId + "}";
            exp1.setText(tmpval);
            txtField.setHyperlinkType((byte) 3);
            txtField.setHyperlinkAnchorExpression(exp1);

            JRDesignExpression exp2 = new JRDesignExpression();
            exp2.setValueClass(java.lang.String.class);
            exp2.setText("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener.getDetailsString($F{" + objectId + "})");
            txtField.setExpression(exp2);
            JRDesignExpression exp5 = new JRDesignExpression();
            exp5.setValueClass(java.lang.String.class);
            exp5.setText("$F{" + objectId + "}+\"_reverse\"");
            txtField.setAnchorNameExpression(exp5);
          }
        } else if (columnName.equals(new Integer(19005))) {
          // Attribute 19005 prints its own field value directly.
          txtField.setMode((byte) 2);
          JRDesignExpression exp = new JRDesignExpression();
          exp.setValueClass(java.lang.String.class);
          exp.setText("$F{19005}");
          txtField.setExpression(exp);
        } else {
          // All other attributes take their expression from JRFieldDesignUtil.setDesignExpression.
          JRFieldDesignUtil.setDesignExpression(detailBand, (Integer) attributeProp.get("ATTRIB_ID"), rb, box, txtField, width, x, loginId, reportPDFFont);
        }
        detailBand.addElement(txtField);
        x = x + width + 0;
      }

      if (isPropsAvailabe) { // The details column is added as the last column.
        // The appended details column declares field -2 for its text; its link expressions also
        // read field -1.
        JRDesignField field = new JRDesignField();
        field.setName("-2");
        field.setValueClass(String.class);
        jasperDesign.addField(field);
        String displayName = null;
        // The extra column reuses the width of the last attribute column.
        JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 60, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
        txt.setMode((byte) 1);
        txt.setStretchType((byte) 1);
        txt.setPositionType((byte) 2);
        txt.setKey("-2");
        txt.setPrintRepeatedValues(true);
        txt.setRemoveLineWhenBlank(false);
        txt.setPrintInFirstWholeBand(false);
        txt.setPrintWhenDetailOverflows(false);

        JRBaseBox box = new JRBaseBox();
        box.setTopBorder((byte) 5);
        if (reportFormat.equals("standard")) {
          box.setTopBorderColor(new Color(155, 166, 109));
          box.setLeftBorder((byte) 1);
          box.setLeftBorderColor(new Color(155, 166, 109));
          box.setRightBorder((byte) 1);
          box.setRightBorderColor(new Color(155, 166, 109));
          box.setBottomBorder((byte) 1);
          box.setBottomBorderColor(new Color(155, 166, 109));
        } else {
          box.setTopBorderColor(new Color(155, 166, 109));
          box.setLeftBorder((byte) 1);
          box.setLeftBorderColor(new Color(155, 166, 109));
          box.setRightBorder((byte) 1);
          box.setRightBorderColor(new Color(155, 166, 109));
          box.setBottomBorder((byte) 1);
          box.setBottomBorderColor(new Color(155, 166, 109));
        }
        box.setLeftPadding(1);
        txt.setBox(box);
        txt.setBackcolor(new Color(239, 239, 231));
        txt.setForecolor(Color.BLACK);
        // Its header is always the localized details label.
        displayName = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details");
        txt.setText(displayName);
        if (reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1) {
          JRDesignExpression express = new JRDesignExpression(); // For XLS and CSV reports, the column header is printed on the first page only.
          express.setValueClass(java.lang.Boolean.class);
          express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
          columnHeaderBand.setPrintWhenExpression(express);
        }
        if (reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) { // For CSV, Header needs to come only once in a file.
          columnHeaderBand.addElement(txt);
        }

        Color detailsFieldColor = null;
        if (!reportFormat.equals("standard")) {
          detailsFieldColor = new Color(54, 91, 129);
        } else {
          detailsFieldColor = new Color(0, 0, 0);
        }
        JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), detailsFieldColor, (byte) 1, (byte) 2);
        txtField.setBox(box);
        // The band becomes splittable whenever this column is added.
        detailBand.setSplitAllowed(true);
        txtField.setPrintWhenDetailOverflows(true);
        txtField.setPrintRepeatedValues(true);
        txtField.setPrintInFirstWholeBand(true);
        // Standard format shows a blank cell except in CSV, which writes field -2.
        if (reportFormat.equals("standard")) {
          txtField.setMode((byte) 2);
          JRDesignExpression exp = new JRDesignExpression();
          exp.setValueClass(java.lang.String.class);
          if (reportType.toLowerCase().equals("csv")) {
            exp.setText("$F{-2}");
          } else {
            exp.setText("\" \"");
          }
          txtField.setExpression(exp);
        } else {
          // Other formats link to the anchor given by field -1, show field -2, and name the cell
          // field -1 plus "_reverse".
          JRDesignExpression exp1 = new JRDesignExpression();
          exp1.setValueClass(java.lang.String.class);
          String tmpval = "$F{-1}";
          exp1.setText(tmpval);
          txtField.setHyperlinkType((byte) 3);
          txtField.setHyperlinkAnchorExpression(exp1);

          JRDesignExpression exp2 = new JRDesignExpression();
          exp2.setValueClass(java.lang.String.class);
          exp2.setText("$F{-2}");
          txtField.setExpression(exp2);
          JRDesignExpression exp5 = new JRDesignExpression();
          exp5.setValueClass(java.lang.String.class);
          exp5.setText("$F{-1}+\"_reverse\"");
          txtField.setAnchorNameExpression(exp5);
        }
        detailBand.addElement(txtField);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Delegates with isPropsAvailabe false.
   */
  public static void fillBandForDelayedTaskReport(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList attributeList, String reportType, String baseTable, int index, AdventNetResourceBundle rb, Long loginId, String reportFormat, boolean showSerialNo, Locale locale) {
    fillBandForDelayedTaskReport(columnWidths, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, baseTable, index, rb, loginId, reportFormat, showSerialNo, false, locale);
  }

	/**
	 * Delayed-task table layout mirroring the audit one. Attribute 11175 is the details column: a
	 * blue link outside the standard format, and a blank cell in standard except CSV.
	 * isPropsAvailabe appends a final details column over fields -2 and -1.
	 */
	public static void fillBandForDelayedTaskReport(
			Hashtable columnWidths,
			JasperDesign jasperDesign,
			JRDesignBand columnHeaderBand,
			JRDesignBand detailBand,
			ArrayList attributeList,
			String reportType,
			String baseTable,
			int index,
			AdventNetResourceBundle rb,
			Long loginId,
			String reportFormat,
			boolean showSerialNo, boolean isPropsAvailabe, Locale locale
	)
	{

		boolean isSplitAllowed= false ;
		// Standard format: 1595-wide page and 1535 of column width; otherwise A4 portrait with
		// 535.
		if(reportFormat.equals("standard")){//No I18N
			pageWidth = 1595;
			columnWidth = 1535;
		}else{
			pageWidth = 595;
			columnWidth = 535;//535 fits A4 portrait
		}
		pageHeight = 842;
		columnSpacing=3;
		leftMargin=30;
		rightMargin=30;
		topMargin=20;
		bottomMargin=20;
		int x=0; /*x-axis position of the TextField object */
		int y=0; /* y-axis position of the TextField object */
		// The even share divides before the serial trim, e.g. 1535 / 5 = 307; an empty list throws
		// here, outside the try.
		int width = columnWidth/attributeList.size(); /* width of individual column */
		normalSize = 9; /* default size of the column header text */
		groupPad=10;

		try {
			columnHeaderBand.setHeight(60);
			detailBand.setHeight(30);
			if(loginId == null){
				loginId = DelegationUtil.ADMIN_LOGIN_ID;
			}
			JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType,locale,loginId);
			JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont,  normalSize, true, false);//No I18N
			JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false, false);//No I18N
			JRDesignReportFont pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, (normalSize+1), true, false);
			boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
			boolean addLogo = true;
			if((reportType.toLowerCase().indexOf("xlsx") != -1) && exportDisableTitleHeaderBandXlsx) {//No I18N
				addLogo = false;
			}
			// Non-CSV types get the logo unless the xlsx title-band switch removes it.
			if((reportType.toLowerCase().indexOf("csv") == -1) && addLogo) {//No I18N
				JRFieldDesignUtil.addLogo(jasperDesign, reportType);
			}
			/**
			 * adding serial numbers to csv, pdf and xls reports
			 **/
			if(showSerialNo){
				// The serial column takes 50 of the shared columnWidth; data columns start at x
				// 50.
				columnWidth -=50;
				String displayName = rb.getString("admp.reports.common.export.Serial_no");
				JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont,
						x, 0, 50, 30, 60, displayName,"serialNo", rb, loginId, reportType, locale);//No i18N
				x=50+x;
			}
			
			/*form the bands based on the attribList objects*/
			for(int i=0 ; i<attributeList.size(); i++){
				Properties attributeProp = (Properties)attributeList.get(i);
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");	//Attribute Id to identify the column//No I18N
				String displayName = null;
				if(reportType.toLowerCase().equals("csvde")){//No I18N
					displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");//No I18N
				}else {
					displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
					displayName = rb.getString(displayName); /* the display name holds the resource key */
					// The details column is headed with the localized details label instead of its
					// own name.
					if(attributeId.equals(new Integer(11175))) {	//Details	 
						displayName = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details");	//No I18N
					}
				}
				String tableName = attributeProp.getProperty("TABLE_NAME");	//name of the table that column belongs to//No I18N
				String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");	//No I18N
				// A width entry overrides the default; width carries over to later attributes
				// without an entry.
				if( columnWidths != null && columnWidths.get(attributeId) != null ) {
					width = (Integer)columnWidths.get(attributeId);
				}


				Class classType = String.class;
				JRDesignField field = new JRDesignField();
				// Fields are named by attribute id; a repeated id makes addField throw into the
				// catch.
				field.setName(attributeId.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);

				/*
				 * Creating staticText object (Column header) and setting the border of the element and text*/

				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, y, width, 60, columnFont, new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
				txt.setMode((byte)1);
				txt.setStretchType((byte)1);
				txt.setPositionType((byte)2);
				txt.setKey(attributeId.toString());
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				/*setting the border of the objects*/
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte)5);
				// Both formats build identical olive borders.
				if(reportFormat.equals("standard")){
					box.setTopBorderColor(new Color(155,166,109));
					box.setLeftBorder((byte)1);
					box.setLeftBorderColor(new Color(155,166,109));
					box.setRightBorder((byte)1);
					box.setRightBorderColor(new Color(155,166,109));
					box.setBottomBorder((byte)1);
					box.setBottomBorderColor(new Color(155,166,109));
				}else{
					box.setTopBorderColor(new Color(155,166,109));
					box.setLeftBorder((byte)1);
					box.setLeftBorderColor(new Color(155,166,109));
					box.setRightBorder((byte)1);
					box.setRightBorderColor(new Color(155,166,109));
					box.setBottomBorder((byte)1);
					box.setBottomBorderColor(new Color(155,166,109));
				}
				box.setLeftPadding(1);
				txt.setBox(box);
				txt.setBackcolor(new Color(239,239,231)); /*setting the background color of the object (color of the column header) */
				txt.setForecolor(Color.BLACK);
				txt.setText(displayName);
				// xls and csv print the column header band only on page 1.
				if(reportType.toLowerCase().indexOf("xls")!=-1 || reportType.toLowerCase().indexOf("csv")!=-1){  //No i18N
					JRDesignExpression express= new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");//No i18N
					columnHeaderBand.setPrintWhenExpression(express);
				}
				// For CSV only the first row index gets header cells.
				if(reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) {
					columnHeaderBand.addElement(txt);
				}

				Color detailsFieldColor = null;
				// Outside the standard format the details text is blue, matching its link; all
				// other text is black.
				if(attributeId.equals(new Integer(11175)) && !reportFormat.equals("standard")) {
					detailsFieldColor = new Color(54,91,129);
				} else {
					detailsFieldColor = new Color(0,0,0);
				}
				JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(
						x,
						y,
						width,
						30,
						normalFont,
						new Color(255,255,255),
						detailsFieldColor,
						(byte)1,
						(byte)2);
				txtField.setBox(box);
				// Splitting is disallowed for each column; the appended details column later sets
				// it true.
				detailBand.setSplitAllowed(false);

				txtField.setPrintWhenDetailOverflows(true);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true); 

				if(attributeId.equals(new Integer(11175))) {
					// Standard: blank cell, except CSV, which writes field 11175.
					if(reportFormat.equals("standard")){//No I18N
						txtField.setMode((byte)2);
						JRDesignExpression exp = new JRDesignExpression();
						exp.setValueClass(String.class);
						if(reportType.toLowerCase().equals("csv")) {//No i18N
							exp.setText("$F{11175}");
						} else {
							exp.setText("\" \"");
						}
						txtField.setExpression(exp);
					} else {
						// Other formats: the cell links to the anchor in field 11175, shows
						// HDTAuditReportListener.getDetailsString of it, and is named the value
						// plus "_reverse".
						JRDesignExpression exp1 = new JRDesignExpression();
						exp1.setValueClass(String.class);
						String tmpval = "$F{11175}";
						exp1.setText(tmpval);//No i18N
						txtField.setHyperlinkType((byte)3);
						txtField.setHyperlinkAnchorExpression(exp1);
						JRDesignExpression exp2 = new JRDesignExpression();
						exp2.setValueClass(String.class);
						exp2.setText("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener.getDetailsString($F{11175})");//No i18N
						txtField.setExpression(exp2);

						JRDesignExpression exp3 = new JRDesignExpression();
						exp3.setValueClass(String.class);

						exp3.setText("$F{11175}+\"_reverse\"");//No i18N
						txtField.setAnchorNameExpression(exp3);
					}
				} else {
					// All other attributes take their expression from
					// JRFieldDesignUtil.setDesignExpression.
					JRFieldDesignUtil.setDesignExpression(detailBand,(Integer)attributeProp.get("ATTRIB_ID"), rb, box, txtField, width, x, loginId, reportPDFFont);//No I18N
				}
				detailBand.addElement(txtField);


				// x moves right by this column's width, with no gap between columns.
				x = x + width;
			}

			// The appended details column uses field -2, reuses the last column's width and sits
			// at the final x.
			if(isPropsAvailabe){
				Integer attributeId = new Integer(-2);
				JRDesignField field = new JRDesignField();
				field.setName(attributeId.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);

				/*
				 * Creating staticText object (Column header) and setting the border of the element and text*/

				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, y, width, 60, columnFont, new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
				txt.setMode((byte)1);
				txt.setStretchType((byte)1);
				txt.setPositionType((byte)2);
				txt.setKey(attributeId.toString());
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				/*setting the border of the objects*/
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte)5);

				if(reportFormat.equals("standard")){
					box.setTopBorderColor(new Color(155,166,109));
					box.setLeftBorder((byte)1);
					box.setLeftBorderColor(new Color(155,166,109));
					box.setRightBorder((byte)1);
					box.setRightBorderColor(new Color(155,166,109));
					box.setBottomBorder((byte)1);
					box.setBottomBorderColor(new Color(155,166,109));
				}else{
					box.setTopBorderColor(new Color(155,166,109));
					box.setLeftBorder((byte)1);
					box.setLeftBorderColor(new Color(155,166,109));
					box.setRightBorder((byte)1);
					box.setRightBorderColor(new Color(155,166,109));
					box.setBottomBorder((byte)1);
					box.setBottomBorderColor(new Color(155,166,109));
				}
				box.setLeftPadding(1);
				txt.setBox(box);
				txt.setBackcolor(new Color(239,239,231));  
				txt.setForecolor(Color.BLACK);
				txt.setText(rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
				if(reportType.toLowerCase().indexOf("xls")!=-1 || reportType.toLowerCase().indexOf("csv")!=-1){  //No i18N
					JRDesignExpression express= new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");//No i18N
					columnHeaderBand.setPrintWhenExpression(express);
				}
				if(reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) {
					columnHeaderBand.addElement(txt);
				}

				Color detailsFieldColor = null;
				if(!reportFormat.equals("standard")) {
					detailsFieldColor = new Color(54,91,129);
				} else {
					detailsFieldColor = new Color(0,0,0);
				}
				JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(
						x,
						y,
						width,
						30,
						normalFont,
						new Color(255,255,255),
						detailsFieldColor,
						(byte)1,
						(byte)2);
				txtField.setBox(box);
				// Adding this column makes the detail band splittable.
				detailBand.setSplitAllowed(true);

				txtField.setPrintWhenDetailOverflows(true);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true); 
				// Standard: blank cell except CSV, which writes field -2; other formats link to
				// field -1, show field -2 and name the cell field -1 plus "_reverse".
				if(reportFormat.equals("standard")){//No I18N
					txtField.setMode((byte)2);
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClass(String.class);
					if(reportType.toLowerCase().equals("csv")) {//No i18N
						exp.setText("$F{-2}");
					} else {
						exp.setText("\" \"");	//No I18N
					}
					txtField.setExpression(exp);
				} else {
					JRDesignExpression exp1 = new JRDesignExpression();
					exp1.setValueClass(String.class);
					String tmpval = "$F{-1}";
					exp1.setText(tmpval);//No i18N
					txtField.setHyperlinkType((byte)3);
					txtField.setHyperlinkAnchorExpression(exp1);
					JRDesignExpression exp2 = new JRDesignExpression();
					exp2.setValueClass(String.class);
					exp2.setText("$F{-2}");
					txtField.setExpression(exp2);

					JRDesignExpression exp3 = new JRDesignExpression();
					exp3.setValueClass(String.class);

					exp3.setText("$F{-1}+\"_reverse\"");//No i18N
					txtField.setAnchorNameExpression(exp3);
				}

				detailBand.addElement(txtField);
			}
		}
		catch(Exception e){e.printStackTrace();}
	}

/**
 * Rewrites photo entries of a details list in place. A row whose AttrName matches a photo LDAP
 * name (any case), userPhoto or the localized user-photo label gets AttrValue replaced by '-' when
 * empty, by base64 image data for csv and html, or by a path from JRFieldDesignUtil.getLogoPath
 * for other types.
 */
public static void addUserPhotos(ArrayList detailsList, String reportType,
    AdventNetResourceBundle rb) {
  try {
    String serverHomePath = null;
    // Rows must be Hashtables holding AttrName. The catch sits outside the loop, so an exception
    // on any row stops processing of every later row.
    for (Hashtable ht : (ArrayList<Hashtable>) detailsList) {
      String attribName = (String) ht.get("AttrName");
      for (String photoAttrib : UserPhotoMgmtUtil.photoAttribLdapNames) {
        if (photoAttrib.equalsIgnoreCase(attribName)
            || attribName.equals("userPhoto")
            || attribName.equals(rb.getString("admp.common.attrib_disp_name.user_photo"))) {
          String attribValue = (String) ht.get("AttrValue");
          // Missing, empty or the literal text null all show '-'.
          if (attribValue == null || attribValue.equalsIgnoreCase("null") || attribValue.equals("")) {
            attribValue = "-";
          } else {
            File file = new File(attribValue);
            // A photo file that does not exist is swapped for the fixed image trans.gif under
            // server.home, built with backslash separators.
            if (!file.exists()) {
              serverHomePath = System.getProperty("server.home");
              attribValue = serverHomePath + "\\webapps\\adsm\\images\\trans.gif";
              file = new File(attribValue);
            }
            String relativeFilePath = null;
            // csv and html embed the image as base64 text; other types get a path derived from the
            // file's relative location.
            if (reportType.toLowerCase().indexOf("csv") != -1 || reportType.toLowerCase().indexOf("html") != -1) {
              attribValue = UserPhotoMgmtUtil.encodeImageFileToBase64(file);
            } else {
              relativeFilePath = UserPhotoMgmtUtil.getRelativeFilePath(file);
              attribValue = JRFieldDesignUtil.getLogoPath(relativeFilePath,reportType.toLowerCase().indexOf("html") != -1);
            }
          }
          // Double quotes are removed, so the stored value is plain text rather than an expression
          // literal.
          attribValue = attribValue.replaceAll("\"", "");
          ht.put("AttrName", attribName);
          ht.put("AttrValue", attribValue);
          // Stops after the first match, so each row is rewritten at most once.
          break;
        }
      }
    }
  } catch (Exception ex) {
    ex.printStackTrace();
  }

}

	/**
	 * Plain HDT table: even widths over 535, fields named by attribute id, olive pen value 5
	 * borders on top, left and right, and text fields whose expressions come from
	 * JRFieldDesignUtil.setDesignExpression.
	 */
	public static void fillBandForHDTReport(
			Hashtable columnWidths,
			JasperDesign jasperDesign,
			JRDesignBand columnHeaderBand,
			JRDesignBand detailBand,
			ArrayList attributeList,
			String reportType,
			String baseTable,
			int index,
			AdventNetResourceBundle rb,
			Long loginId, boolean showSerialNo, Locale locale
	)
	{

		boolean isSplitAllowed= false ;
		pageWidth = 595;
		pageHeight = 842;
		columnWidth = 535;//535 fits A4 portrait
		columnSpacing=0;
		leftMargin=30;
		rightMargin=30;
		topMargin=20;
		bottomMargin=20;
		int x=0; /*x-axis position of the TextField object */
		int y=0; /* y-axis position of the TextField object */
		// Even share of 535, e.g. 535 / 5 = 107; an empty list throws here, before the try.
		int width = columnWidth/attributeList.size(); /* width of individual column */
		normalSize = 9; /* default size of the column header text */
		groupPad=10;

		try {
			columnHeaderBand.setHeight(60);
			detailBand.setHeight(30);
			if(loginId == null){
				loginId = DelegationUtil.ADMIN_LOGIN_ID;
			}
			JRDesignReportFont columnFont = null;
			JRDesignReportFont normalFont = null;
			JRDesignReportFont pageFooterFont = null;
			JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType,locale,loginId);
			boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
			columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont,  normalSize, true, false);//No I18N
			normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont , normalSize, false, false);//No I18N
			pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont , (normalSize+1), true, false);
			boolean addLogo = true;
			if((reportType.toLowerCase().indexOf("xlsx") != -1) && exportDisableTitleHeaderBandXlsx) {//No I18N
				addLogo = false;
			}
			// Non-CSV types get the logo unless the xlsx title-band switch removes it.
			if((reportType.toLowerCase().indexOf("csv") == -1) && addLogo) {//No I18N
				JRFieldDesignUtil.addLogo(jasperDesign, reportType);
			}
			/**
			 * adding serial numbers to csv, pdf and xls reports
			 **/
			if(showSerialNo){
				// The serial column takes 50 of the shared columnWidth; data columns start at x
				// 50.
				columnWidth -=50;
				String displayName = rb.getString("admp.reports.common.export.Serial_no");
				JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont,
						x, 0, 50, 30, 60, displayName,"serialNo", rb, loginId, reportType, locale);//No i18N
				x=50+x;
			}

			/*form the bands based on the attribList objects*/
			for(int i=0 ; i<attributeList.size(); i++){
				Properties attributeProp = (Properties)attributeList.get(i);
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");	//Attribute Id to identify the column//No I18N
				String displayName = null;
				if(reportType.toLowerCase().equals("csvde")){//No I18N
					displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");//No I18N
				}else {
					displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
					displayName = rb.getString(displayName); /* the display name holds the resource key */
				}
				String tableName = attributeProp.getProperty("TABLE_NAME");	//name of the table that column belongs to//No I18N
				String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");	//No I18N
				// A width entry overrides the default and carries on to later attributes without
				// one.
				if( columnWidths != null && columnWidths.get(attributeId) != null ) {
					width = (Integer)columnWidths.get(attributeId);
				}


				Class classType = String.class;
				JRDesignField field = new JRDesignField();
				field.setName(attributeId.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);

				/*
				 * Creating staticText object (Column header) and setting the border of the element and text*/

				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, y, width, 60, columnFont, new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
				txt.setMode((byte)1);
				txt.setStretchType((byte)1);
				txt.setPositionType((byte)2);
				txt.setKey(attributeId.toString());
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				/*setting the border of the objects*/
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte)5);
				box.setTopBorderColor(new Color(155,166,109));
				box.setLeftBorder((byte)5);
				box.setLeftBorderColor(new Color(155,166,109));
				box.setRightBorder((byte)5);
				box.setRightBorderColor(new Color(155,166,109));
				box.setBottomBorder((byte)1);
				box.setBottomBorderColor(new Color(155,166,109));
				box.setLeftPadding(1);
				txt.setBox(box);
				txt.setBackcolor(new Color(239,239,231)); /*setting the background color of the object (color of the column header) */  
				txt.setForecolor(Color.BLACK);
				txt.setText(displayName);
				// xls and csv print the header band only on page 1.
				if(reportType.toLowerCase().indexOf("xls")!=-1 || reportType.toLowerCase().indexOf("csv")!=-1){  //No i18N
					JRDesignExpression express= new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");//No i18N
					columnHeaderBand.setPrintWhenExpression(express);
				}
				// For CSV only the first row index gets header cells.
				if(reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) {
					columnHeaderBand.addElement(txt);
				}

				JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(
						x,
						y,
						width,
						30,
						normalFont,
						new Color(255,255,255),
						new Color(0,0,0),
						(byte)1,
						(byte)2);
				txtField.setBox(box);
				detailBand.setSplitAllowed(true);

				if(reportType.toLowerCase().indexOf("xls")!=-1){//No I18N
					// For xls, the field keeps its full text when the value overflows, so the
					// cell holds the whole value.
					txtField.getPropertiesMap().setProperty(net.sf.jasperreports.engine.JRTextElement.PROPERTY_PRINT_KEEP_FULL_TEXT, "true");
				}
				// Values are never reprinted on overflow in this layout, for any type.
				txtField.setPrintWhenDetailOverflows(false);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true); 

				JRFieldDesignUtil.setDesignExpression(detailBand,(Integer)attributeProp.get("ATTRIB_ID"), rb, box, txtField, width, x, loginId, reportPDFFont);//No I18N

				detailBand.addElement(txtField);


				// Columns follow each other with no gap.
				x = x + width;
			}
		}
		catch(Exception e){e.printStackTrace();}
	}

    /**
     * HDT variant driven by HashMaps: COL_NAME names the field and keys the width table, and
     * COLUMN_NAME is the header's resource key. Every text field is styled HTML, and full names or
     * role names can link to anchors.
     */
    public static void fillBandForHDTReport(Hashtable columnWidths,
                                            JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
                                            ArrayList attributeList, String reportType, String baseTable, int newTableIndex,
                                            AdventNetResourceBundle rb, Locale locale, boolean isHDT, boolean isFullNameSelected,
                                            boolean showSerialNo,  boolean isDetailPage, boolean addLogo, Long loginId)
    {
        boolean isSplitAllowed = false;
        JRDesignUtil.pageWidth = 595;
        JRDesignUtil.columnWidth = 535;
        JRDesignUtil.pageHeight = 842;
        JRDesignUtil.columnSpacing = 3;
        JRDesignUtil.leftMargin = 30;
        JRDesignUtil.rightMargin = 30;
        JRDesignUtil.topMargin = 20;
        JRDesignUtil.bottomMargin = 20;
        // x and y stay 0; newX is the running left edge.
        final int x = 0;
        final int y = 0;
        // Even share of 535; an empty list throws here, before the try.
        int width = JRDesignUtil.columnWidth / attributeList.size();
        JRDesignUtil.normalSize = 9;
        JRDesignUtil.groupPad = 10;
        try {
            columnHeaderBand.setHeight(60);
            detailBand.setHeight(30);
            boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
            // loginId is used as given; this variant has no admin fallback.
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
            final JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, JRDesignUtil.normalSize, true, false);
            final JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, JRDesignUtil.normalSize, false, false);
            final JRDesignReportFont pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, JRDesignUtil.normalSize + 1, true, false);

            // xlsx drops the logo when its title-band switch is on, even if addLogo is true.
            if (reportType.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx){
                addLogo = false;
            }
            if(addLogo && reportType.toLowerCase().indexOf("csv") == -1) {
                JRFieldDesignUtil.addLogo(jasperDesign, reportType);
            }
            int newX = 0;

            if(showSerialNo) {
                JRDesignUtil.columnWidth -= 50;
                final String displayName = rb.getString("admp.reports.common.export.Serial_no");
                // The serial column passes 1L as the login id; data columns then start at x 50.
                JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, 0, 0, 50, 30, 60, displayName, "serialNo", rb ,1L, reportType, locale);
                newX = 50;

            }
            // Link targets use the role name, or the full name for HDT reports.
            String anchorName = "$F{ADMP_ROLE_NAME}";
            if(isHDT) {
                anchorName="$F{FULL_NAME}";

            }
            for (int i = 0; i < attributeList.size(); ++i) {
                final HashMap attributeProp = (HashMap)attributeList.get(i);
                final String columnName1 = (String)attributeProp.get("COL_NAME");
                String displayName = null;

                displayName = (String)attributeProp.get("COLUMN_NAME");
                displayName = rb.getString(displayName);

                // Widths are keyed by COL_NAME strings, the same keys that
                // calculateWidthForHDTReport and calculateWidthForHDTDetails produce.
                if (columnWidths != null && columnWidths.get(columnName1) != null) {
                    width = (int)columnWidths.get(columnName1);
                }
                Class classType =String.class;

                final JRDesignField field = new JRDesignField();
                field.setName(columnName1);
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                final JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(newX, 0, width, 60, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)2);
                txt.setMode((byte)1);//mode
                txt.setStretchType((byte)1);//stretchtype
                txt.setPositionType((byte)2);//positiontype

                txt.setKey(columnName1);
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);

                final JRBaseBox box = new JRBaseBox();
                box.setTopBorder((byte)5);
                box.setTopBorderColor(new Color(155, 166, 109));

                box.setLeftBorder((byte)5);
                box.setLeftBorderColor(new Color(155, 166, 109));
                box.setRightBorder((byte)5);
                box.setRightBorderColor(new Color(155, 166, 109));
                box.setBottomBorder((byte)1);
                box.setBottomBorderColor(new Color(155, 166, 109));
                // Header and detail cells get 5 of left padding and 2 of top padding here.
                box.setLeftPadding(5);
                box.setTopPadding(2);

                txt.setBox(box);
                final Color titlebackgroundColor = new Color(239, 239, 231);
                txt.setBackcolor(titlebackgroundColor);
                txt.setForecolor(Color.BLACK);
                txt.setText(displayName);

                // Only xlsx and csv restrict the header band to page 1; plain xls prints it on
                // every page.
                if(reportType.toLowerCase().indexOf("xlsx") != -1 || reportType.toLowerCase().indexOf("csv") != -1)// No I18N
                {
                JRDesignExpression express = new JRDesignExpression();
                express.setValueClass(Boolean.class);
                express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                columnHeaderBand.setPrintWhenExpression(express);
                }
                columnHeaderBand.addElement(txt);
                Color detailsFieldColor = null;
                detailsFieldColor = new Color(0, 0, 0);
                // Full-name cells, and role-name cells outside HDT, are blue to mark them as
                // links.
                if(columnName1.equalsIgnoreCase("FULL_NAME") || (!isHDT && columnName1.equalsIgnoreCase("ADMP_ROLE_NAME"))) {

                    detailsFieldColor = new Color(54, 91, 129);
                }

                final JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(newX, 0, width, 30, normalFont, new Color(255, 255, 255), detailsFieldColor, (byte)1, (byte)1);

                // Every value is rendered as styled HTML text.
                txtField.setStyledText(true);
                txtField.setMarkup("html");
                txtField.setBox(box);
                detailBand.setSplitAllowed(false);
                txtField.setPrintWhenDetailOverflows(false);
                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand(false);
                // Links are added except for xlsx, detail pages and HDT reports without the full
                // name selected: the cell anchors to the name field and names itself the value
                // plus "_reverse".
                if(!reportType.equalsIgnoreCase("xlsx") && !isDetailPage && (!isHDT || isFullNameSelected) ){//NO I18N
                    JRDesignExpression exp11 = new JRDesignExpression();
                    exp11.setValueClass(String.class);
                    String tmpval = anchorName;
                    exp11.setText(tmpval);
                    txtField.setHyperlinkType((byte)3);
                    txtField.setHyperlinkAnchorExpression(exp11);

                    JRDesignExpression exp33 = new JRDesignExpression();
                    exp33.setValueClass(String.class);

                    String anch = anchorName+"+"+"\"_reverse\"";//NO I18N

                    exp33.setText(anch);
                    txtField.setAnchorNameExpression(exp33);
                }
                // The String overload of setDesignExpression supplies the value expression by
                // COL_NAME.
                JRFieldDesignUtil.setDesignExpression(detailBand, (String)attributeProp.get("COL_NAME"), rb, box, txtField, width, newX, reportPDFFont);

                detailBand.addElement(txtField);
                // newX moves right by the column width, with no gap.
                newX += width + 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record-card layout: instead of a column header, each record gets a header band and a value
     * band in the detail section, each holding one full-width frame, then one 60-high band per
     * subreport. The design's own column width drives the layout, and widths are keyed by
     * attribute id.
     */
    public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList attributeList, String reportType, AdventNetResourceBundle rb, Long loginId, Locale locale, ArrayList subReportList, boolean addLogo) {
        boolean isSplitAllowed = false;
        // Column width comes from the design; pageWidth and pageHeight keep whatever an earlier
        // call left.
        JRDesignUtil.columnWidth = jasperDesign.getColumnWidth();
        JRDesignUtil.columnSpacing = 0;
        JRDesignUtil.leftMargin = 30;
        JRDesignUtil.rightMargin = 30;
        JRDesignUtil.topMargin = 20;
        JRDesignUtil.bottomMargin = 20;
        int x = 0;
        final int y = 0;
        final int frmWidth = JRDesignUtil.columnWidth;
        // Even share of the design width; an empty list throws here, before the try.
        int width = JRDesignUtil.columnWidth / attributeList.size();
        JRDesignUtil.normalSize = 9;
        JRDesignUtil.groupPad = 10;
        try {

            // Both bands are appended to the design's detail section, so they print for each
            // record ahead of the subreport bands added later.
            final JRDesignBand headerBand = new JRDesignBand();
            final JRDesignBand detailBand1 = new JRDesignBand();
            ((JRDesignSection)jasperDesign.getDetailSection()).addBand(headerBand);
            ((JRDesignSection)jasperDesign.getDetailSection()).addBand(detailBand1);
            boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
            headerBand.setHeight(30);
            detailBand1.setHeight(30);
            // The regular column header band collapses to 0, since headers sit in the detail frame
            // instead.
            columnHeaderBand.setHeight(0);
            if (loginId == null)
            {
                loginId = DelegationUtil.ADMIN_LOGIN_ID;
            }
            if (reportType.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx){
                addLogo = false;
            }
            if(reportType.toLowerCase().indexOf("csv") == -1  && addLogo)
            {
                JRFieldDesignUtil.addLogo(jasperDesign, reportType);
            }

            // A side-bordered box shared by the header frame, the value frame and every subreport
            // frame.
            final JRBaseBox frameBox = new JRBaseBox();
            frameBox.setLeftBorder((byte)5);
            frameBox.setLeftBorderColor(new Color(216, 224, 230));
            frameBox.setRightBorder((byte)5);
            frameBox.setRightBorderColor(new Color(216, 224, 230));
            final JRDesignFrame frame = new JRDesignFrame();
            frame.setX(0);
            frame.setY(0);
            frame.setWidth(frmWidth);
            frame.setHeight(30);
            frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            // The header frame has a dark background behind the grey header cells.
            frame.setBackcolor(new Color(51, 51, 51));
            frame.setBox(frameBox);
            headerBand.addElement(frame);

            final JRDesignFrame frame1 = new JRDesignFrame();
            frame1.setX(0);
            frame1.setY(0);
            frame1.setWidth(frmWidth);
            frame1.setHeight(30);
            frame1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            frame1.setBox(frameBox);
            detailBand1.addElement(frame1);

            JRDesignReportFont columnFont = null;
            JRDesignReportFont normalFont = null;
            JRDesignReportFont pageFooterFont = null;
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
            columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, JRDesignUtil.normalSize, true, false);
            normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, JRDesignUtil.normalSize, false, false);
            pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, JRDesignUtil.normalSize + 1, true, false);
            for (int i = 0; i < attributeList.size(); ++i) {

                final Properties attributeProp = (Properties)attributeList.get(i);
                final Integer columnName1 = (Integer)attributeProp.get("ATTRIB_ID");
                // Attribute 11150 gets no column.
                if(columnName1.equals(new Integer(11150))){
                    continue;
                }
                String displayName = null;
                if (reportType.toLowerCase().equals("csvde")) {
                    displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                }
                else {
                    displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
                    displayName = rb.getString(displayName);
                }
                final String tableName = attributeProp.getProperty("TABLE_NAME");
                final String attributeColumn = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                // csvde leaves out these LDAP names; other types show them.
                if ((displayName.equals("lockoutTime") || displayName.equals("memberOf") || displayName.equals("lastLogon") || displayName.equals("badPasswordTime") || displayName.equals("badPwdCount") || displayName.equals("lastLogoff") || displayName.equals("pwdLastSet")) && reportType.toLowerCase().equals("csvde")) {
                    continue;
                }
                // A width entry overrides the default and carries on to later attributes without
                // one.
                if (columnWidths != null && columnWidths.get(columnName1) != null) {
                    width = (int)columnWidths.get(columnName1);
                }
                final JRDesignField field = new JRDesignField();
                field.setName(columnName1.toString());
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                final JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 30, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)2);
                txt.setMode((byte)1);//mode
                txt.setStretchType((byte)1);//stretchtype
                txt.setPositionType((byte)2);//positiontype

                txt.setKey(columnName1.toString());
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);

                final JRBaseBox box = new JRBaseBox();
                box.setTopBorder((byte)5);
                box.setTopBorderColor(new Color(216, 224, 230));
                box.setBottomBorder((byte)5);
                box.setBottomBorderColor(new Color(216, 224, 230));
                box.setLeftPadding(8);

                txt.setBox(box);
                final Color titlebackgroundColor = new Color(107, 119, 126);
                txt.setBackcolor(titlebackgroundColor);
                txt.setForecolor(Color.WHITE);

                txt.setText(displayName);
                if( reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1){//NO I18N
                    JRDesignExpression express = new JRDesignExpression();
                    express.setValueClass(Boolean.class);
                    express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");//No I18N
                    columnHeaderBand.setPrintWhenExpression(express);
                }
                // Header cells go into the header frame, and values into the value frame of the
                // second band.
                frame.addElement(txt);
                final JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)2);
                txtField.setBox(box);
                detailBand1.setSplitAllowed(true);

                // Spreadsheet cells keep the full text of an overflowing value and do not reprint on
                // overflow. Other formats reprint the value when the detail overflows.
                if(reportType.toLowerCase().indexOf("xls") != -1){
                    // For xls the cell keeps the full text of an overflowing value.
                    txtField.getPropertiesMap().setProperty(net.sf.jasperreports.engine.JRTextElement.PROPERTY_PRINT_KEEP_FULL_TEXT, "true");
                    txtField.setPrintWhenDetailOverflows(false);
                }else{
                    txtField.setPrintWhenDetailOverflows(true);

                }
                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand(true);

                // attribute 1037 is rendered as HTML
                if(columnName1.equals(new Integer(1037))){
                    txtField.setStyledText(true);
                    txtField.setMarkup("html");//NO I18N

                }

                // The value is the plain field named by the attribute id.
                final JRDesignExpression exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                exp.setText("$F{" + columnName1 + "}");
                txtField.setExpression(exp);
                frame1.addElement(txtField);
                x += width + 0;
            }

            // Each subreport declares a JRDataSource field named by NAME, read by its data source
            // expression.
            for(int i=0; i<subReportList.size(); i++){

                final Properties subReportProp = (Properties)subReportList.get(i);

                String name = (String)subReportProp.get("NAME");
                final JRDesignField field = new JRDesignField();
                field.setName(name);

                field.setValueClass(JRDataSource.class);
                jasperDesign.addField(field);

                // SUBREPORT_DESIGN must hold a JasperDesign. Nothing here compiles it, so a file
                // named NAME.jasper has to exist under the server.home jasper folder by the time
                // the report is filled.
                JasperDesign subJasperDesign = (JasperDesign)subReportProp.get("SUBREPORT_DESIGN");
                final JRDesignSubreport jasperReport = new JRDesignSubreport(subJasperDesign);

                String jasperDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adsm" + File.separator + "jasperreports" + File.separator + "jasper";
                String des = jasperDir + File.separator + name + ".jasper";

                final JRDesignExpression exp = new JRDesignExpression();
                exp.setValueClass(JRDataSource.class);
                exp.setText("$F{" + name + "}");

                final JRDesignExpression exp1 = new JRDesignExpression();
                exp1.setValueClass(String.class);

                // Backslashes are doubled because the path is written into a quoted string literal
                // of the expression.
                des = des.replace("\\", "\\\\");
                exp1.setText("\"" + des + "\"");
                jasperReport.setDataSourceExpression(exp);
                jasperReport.setExpression(exp1);
                final JRDesignFrame subFrame = new JRDesignFrame();
                subFrame.setX(0);
                subFrame.setY(0);
                subFrame.setWidth(frmWidth);
                subFrame.setHeight(60);
                subFrame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                // The last subreport adds a bottom border to the shared box, closing the card.
                if(i == subReportList.size()-1){
                    frameBox.setBottomBorder((byte)5);
                    frameBox.setBottomBorderColor(new Color(216, 224, 230));

                }
                subFrame.setBox(frameBox);
                final JRDesignBand subReportBand = new JRDesignBand();
                subReportBand.setHeight(60);
                subReportBand.addElement(subFrame);

                subFrame.addElement(jasperReport);
                ((JRDesignSection)jasperDesign.getDetailSection()).addBand(subReportBand);

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Group-view layout: a band appended to the detail section holds a full-width dark frame with
	 * one grey, white-text value cell per attribute, followed by one bordered 60-high band per
	 * subreport. Widths are keyed by attribute id.
	 */
	public static void fillGroupViewBand(Hashtable htColumnSizes,	JasperDesign jasperDesign, 
	        JRDesignBand columnHeaderBand, JRDesignBand detailBand, 
	        ArrayList attrList, String rType,AdventNetResourceBundle rb, Long loginId, Locale locale,ArrayList subrptlist, boolean isIncludeCompLogo) {
		
		boolean splitAllowed = false;
	    
	    /** This page includes report layout properties**/
										
		columnWidth = jasperDesign.getColumnWidth();
		columnSpacing = 0;
		leftMargin = 30;
		rightMargin = 30;
		topMargin = 20;
		bottomMargin = 20;
		int x = 0;
		int y = 0;
		int width = columnWidth;
		// A single attribute spans the whole column width, and an empty list also keeps the full
		// width instead of dividing by zero.
		if(attrList.size() > 1){
			width = columnWidth / attrList.size();
		}		
		normalSize =9;
		groupPad = 10;
		
		try {
		    JRDesignBand columnDetailedBand = new JRDesignBand();
		    JRDesignBand definedBand = new JRDesignBand();
		    ((JRDesignSection) jasperDesign.getDetailSection()).addBand(columnDetailedBand);
		    
	   		/**  This method test whether to disable title, paging Header, page Footer and Column Header band or not in excel**/ 	
	   		boolean exportBoolean = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
	   		columnDetailedBand.setHeight(30);
		    definedBand.setHeight(30);
			// The column header band collapses to 0.
			columnHeaderBand.setHeight(0);
						
			if(loginId == null){
				loginId = DelegationUtil.ADMIN_LOGIN_ID;
			}
			// xlsx drops the company logo when its title-band switch is on.
			if((rType.toLowerCase().indexOf("xlsx") != -1) && exportBoolean){
				isIncludeCompLogo = false;
			} 
			if (rType.toLowerCase().indexOf("csv") == -1){
				if(isIncludeCompLogo)
					JRFieldDesignUtil.addLogo(jasperDesign, rType);
			}
			
			JRBaseBox framebox = new JRBaseBox();
			framebox.setLeftBorder((byte)5);
			framebox.setLeftBorderColor(new Color(216,224,230));
			framebox.setRightBorder((byte)5);
			framebox.setRightBorderColor(new Color(216,224,230));
			JRDesignFrame frame = new JRDesignFrame();
			frame.setX(0);
			frame.setY(0);
			frame.setWidth(columnWidth);
			frame.setHeight(30);
			frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			frame.setBackcolor(new Color(51,51,51));
			frame.setBox(framebox);
			columnDetailedBand.addElement(frame);
						
			JRDesignReportFont columnFont = null;
			JRDesignReportFont normalFont = null;
			JRDesignReportFont pageFooterFont = null;
			
			 /** Calling method to get language specified font**/			 
			JRFont jrFont = JRFieldDesignUtil.getReportFont(rType, locale, loginId);
	         
	        /** Passing font key, report font, font size and style flags**/
	        columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", jrFont,normalSize,true, false);
	         
	        /** Passing font key, report font, font size and style flags**/
	     	normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", jrFont,normalSize,false, false);
			
	     	/** Passing font key, report font, font size and style flags**/
	     	pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", jrFont,normalSize+1,true, false);			
										
			/** Adding static text for column headers **/
			for (int i = 0; i < attrList.size(); i++) {
			    Properties p = (Properties) attrList.get(i);
				Integer name = (Integer) p.get("ATTRIB_ID");
				// Attribute 11150 gets no column.
				if(name.equals(new Integer(11150))){
				    continue;
				}
				String text = null;				
				if(rType.toLowerCase().equals("csvde")){//CSVDE_SUPPORT				    
					text = p.getProperty("ATTRIB_LDAP_NAME");
				}else{
					text = p.getProperty("ATTRIB_DISP_NAME");
					text = rb.getString(text);
				}
				
				// && binds tighter than ||, so the listed LDAP names are skipped only for csvde;
				// for every other type all attributes pass.
				if (!text.equals("lockoutTime") && !text.equals("memberOf") && !text.equals("lastLogon") && !text.equals("badPasswordTime")&& !text.equals("badPwdCount") && !text.equals("lastLogoff") && !text.equals("pwdLastSet")|| !rType.toLowerCase().equals("csvde")) {				
    				// A width entry overrides the default and carries on to later attributes
    				// without one.
    				if(htColumnSizes != null && htColumnSizes.get(name) != null) {
    				    width = (Integer) htColumnSizes.get(name);
    				}
    				JRDesignField field = new JRDesignField();
    				field.setName(name.toString());
    				field.setValueClass(String.class);
    				jasperDesign.addField(field);
    				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x,y, width, 30, columnFont, new Color(255,255,255), new Color(0,0,0),(byte) 1,
    						(byte) 2);
    				txt.setMode((byte)1);
    				txt.setStretchType((byte)1);
    				txt.setPositionType((byte)2);
    				txt.setKey(name.toString());
    				txt.setPrintRepeatedValues(true);
    				txt.setRemoveLineWhenBlank(false);
    				txt.setPrintInFirstWholeBand(false);
    				txt.setPrintWhenDetailOverflows(false);
    				JRBaseBox box = new JRBaseBox();
    				box.setTopBorder((byte)5);
    				box.setTopBorderColor(new Color(216,224,230));
    				box.setBottomBorder((byte)5);
    				box.setBottomBorderColor(new Color(216,224,230));
    				box.setLeftPadding(8);
    				txt.setBox(box);
    				txt.setBackcolor(new Color(107,119,126));
    				txt.setForecolor(Color.WHITE);
    				txt.setText(text);
    				
    				if(rType.toLowerCase().indexOf("xls") != -1 || rType.toLowerCase().indexOf("csv") != -1){
	    				JRDesignExpression express = new JRDesignExpression();
	    				express.setValueClass(Boolean.class);
	    				express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
	    				columnHeaderBand.setPrintWhenExpression(express);
    				}
					 // Value cells use the header colours: grey background and white text.
					 JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, y, width, 30, normalFont,
		                        new Color(255,255,255), new Color(0,0,0), (byte) 1,(byte) 2);
					 txtField.setBox(box);
		             txtField.setBackcolor(new Color(107,119,126));
		             txtField.setForecolor(Color.WHITE);
		             definedBand.setSplitAllowed(true);
		            
		             // xls keeps an overflowing value's full text in one cell and does not reprint
		             // it; other types reprint on overflow.
		             if(rType.toLowerCase().indexOf("xls") != -1) {
		                // For xls, long values keep their full text in one cell
		                // rather than overflowing into a new band.
		                txtField.getPropertiesMap().setProperty(net.sf.jasperreports.engine.JRTextElement.PROPERTY_PRINT_KEEP_FULL_TEXT, "true");
		                txtField.setPrintWhenDetailOverflows(false);
		             } else {
		                txtField.setPrintWhenDetailOverflows(true);
		             }
		           
		             txtField.setPrintRepeatedValues(true);
		             txtField.setPrintInFirstWholeBand(true);
		           
		             if(name.equals(new Integer(1037))) {
		            	 txtField.setStyledText(true);
		            	 txtField.setMarkup("html");
		             }
		             
		             JRDesignExpression exp = new JRDesignExpression();
		           
		             exp.setValueClass(String.class);
		             // The value is the plain field named by the attribute id.
		             exp.setText("$F{" + name + "}");
		             txtField.setExpression(exp);
		             frame.addElement(txtField);
		             x += width + 0;
				}
			 }
			
			// ------------------------- Subreports ------------------------ //
	         
			for (int i = 0; i < subrptlist.size(); i++) {
		        // Each subreport declares a JRDataSource field named by NAME; its design is not
		        // compiled here, so NAME.jasper must exist under the jasper folder at fill time.
		        Properties p = (Properties) subrptlist.get(i);
		        String subname = (String)p.get("NAME");
		        JRDesignField field = new JRDesignField();
		        field.setName(subname);
		        field.setValueClass(JRDataSource.class);
		        jasperDesign.addField(field);

		        JasperDesign subJrDesign =  (JasperDesign)p.get("SUBREPORT_DESIGN");
		         JRDesignSubreport subreport = new JRDesignSubreport(subJrDesign);
		         String jdir = System.getProperty("server.home");
		         String des = jdir + File.separator + "webapps" + File.separator + "adsm" + File.separator + "jasperreports" + File.separator + "jasper";
		         des = des + File.separator + subname + ".jasper";
		         JRDesignExpression exp = new JRDesignExpression();
		         exp.setValueClass(JRDataSource.class);
		         exp.setText("$F{" + subname + "}");
		         JRDesignExpression exp1 = new JRDesignExpression();
		         exp1.setValueClass(String.class);
		         des = des.replace("\\", "\\\\");
		         exp1.setText("\"" + des + "\"");
		         subreport.setDataSourceExpression(exp);
		         subreport.setExpression(exp1);
		         JRDesignFrame frame1 = new JRDesignFrame();
		         frame1.setX(0);
		         frame1.setY(0);
		         frame1.setWidth(columnWidth);
		         frame1.setHeight(60);
		         frame1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
		         // The last subreport frame gets a bottom border on the shared box.
		         if(i == subrptlist.size()-1){
		        	 framebox.setBottomBorder((byte)5);
					 framebox.setBottomBorderColor(new Color(216,224,230));
				}
				frame1.setBox(framebox);
		        JRDesignBand subBand = new JRDesignBand();
		        subBand.setHeight(60);
		        subBand.addElement(frame1);
		        frame1.addElement(subreport);
		        ((JRDesignSection) jasperDesign.getDetailSection()).addBand(subBand);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits each record between the main design and a subreport loaded from fileName. The first
	 * attribute becomes a main-design field in a bordered frame; the others become fields and text
	 * fields of the subreport, which is compiled to the main design's name plus _sub.jasper and
	 * fed from the permission field.
	 */
	public static void fillBandSubReport(Hashtable htColumnSizes,JasperDesign jasperDesign, 
	            JRDesignBand columnHeaderBand, JRDesignBand detailBand,
	             ArrayList attrList, String rType,AdventNetResourceBundle rb, Long loginId, Locale locale,String fileName,String heading,boolean isAddPadding, boolean isInsertSerialNo) {
		
		boolean splitAllowed = false;
	     
	    /** This page includes report layout properties**/
										
		pageWidth = 595;
		pageHeight = 842;
		columnWidth = jasperDesign.getColumnWidth();
		columnSpacing = 0;
		leftMargin = 30;
		rightMargin = 30;
		topMargin = 20;
		bottomMargin = 20;
		int x = 0;
		int y = 0;
		// Even share of the design width; an empty list throws here, before the try.
		int width = columnWidth / attrList.size();		
		normalSize = 9;
		groupPad = 10;
		
		try {
		    
		    columnHeaderBand.setHeight(30);
		    detailBand.setHeight(30);
		    // The detail band must not split across pages.
		    detailBand.setSplitType(SplitTypeEnum.PREVENT);
		    
		    // The frame below applies the first style, so the design must define at least one;
		    // otherwise the index throws into the catch.
		    JRStyle[] styles = jasperDesign.getStyles();
		    
		    JRDesignReportFont columnFont = null;			
			JRDesignReportFont normalFont = null;
			JRDesignReportFont pageFooterFont = null;
			
			 JRFont jrFont = JRFieldDesignUtil.getReportFont(rType, locale, loginId);			 
		     columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", jrFont,normalSize,true, false);
		     normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", jrFont,normalSize,false, false);
			 pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", jrFont,normalSize+1,true, false);			

			 JRDesignBand titleBand =  ((JRDesignBand)jasperDesign.getTitle());			
			 titleBand.setHeight(30);

			// The heading goes into a 30-high title band, as wide as one default column.
			JRDesignStaticText headTxt = JRFieldDesignUtil.getJRDesignStaticText(x,y, width, 30, columnFont, new Color(255,255,255), new Color(0,0,0),(byte) 1,(byte) 2);
			headTxt.setMode((byte)1);
			headTxt.setStretchType((byte)1);
			headTxt.setPositionType((byte)2);
			headTxt.setForecolor(Color.BLACK);
			headTxt.setText(heading);
			titleBand.addElement(headTxt);
		 
		    
		     JasperDesign subJrDesign =  JRXmlLoader.load(fileName);
		     // The subreport is as wide as the column width less one default column, e.g. 535 -
		     // 535 / 3 = 357, with no margins and 30 high.
		     subJrDesign.setPageWidth(columnWidth - width);
		     subJrDesign.setPageHeight(30);
		     subJrDesign.setColumnWidth(columnWidth - width);
		     subJrDesign.setTopMargin(0);
		     subJrDesign.setBottomMargin(0);
		     subJrDesign.setLeftMargin(0);
		     subJrDesign.setRightMargin(0);
             
		    
		    JRDesignBand dBand  =  ((JRDesignBand)subJrDesign.getDetail());
		    dBand.setHeight(30);
		     
			// The admin fallback comes after the font lookup, which received the original loginId.
			if(loginId == null){
				loginId = DelegationUtil.ADMIN_LOGIN_ID;
			}
			
			JRBaseBox box = new JRBaseBox();
			box.setTopBorder((byte)5);
			box.setTopBorderColor(new Color(216,224,230));
			box.setLeftBorder((byte)5);
			box.setLeftBorderColor(new Color(216,224,230));
			box.setBottomBorder((byte)5);
			box.setBottomBorderColor(new Color(216,224,230));

			
			JRDesignFrame frame = new JRDesignFrame();
			frame.setX(0);
			frame.setY(0);
			// isAddPadding narrows the frame by 12.
			if(isAddPadding){
				frame.setWidth(columnWidth-12);
			}else{
				frame.setWidth(columnWidth);
			}
			
			frame.setHeight(30);
			frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
		
			frame.setBox(box);
			frame.setStyle(styles[0]);
			detailBand.addElement(frame);
									
			box = new JRBaseBox();
			box.setTopBorder((byte)5);
			box.setTopBorderColor(new Color(216,224,230));
			box.setLeftBorder((byte)5);
			box.setLeftBorderColor(new Color(216,224,230));
			box.setRightBorder((byte)5);
			box.setRightBorderColor(new Color(216,224,230));
			box.setBottomBorder((byte)5);
			box.setBottomBorderColor(new Color(216,224,230));
			box.setLeftPadding(5);
			box.setTopPadding(5);
			box.setBottomPadding(5);
			
			if(isInsertSerialNo){
				String text = "serialNo";
				String nameTxt = rb.getString("admp.reports.common.export.Serial_no");
				// The serial cell is placed in the main frame through
				// JRFieldDesignUtil.addFieldToSubJasper; later columns start at x 50.
				JRFieldDesignUtil.addFieldToSubJasper(jasperDesign, columnHeaderBand, columnFont, normalFont, box, frame, 0, 0, 50, 30, nameTxt, text);
				x = 50;
			}
			
			for (int i = 0; i < attrList.size(); i++) {
			    Properties p = (Properties) attrList.get(i);
				Integer name = (Integer) p.get("ATTRIB_ID");
				// Attribute 11150 gets no column.
				if(name.equals(new Integer(11150))){
				    continue;
				}
				String text = null;
				
				if(rType.toLowerCase().equals("csvde")){//CSVDE_SUPPORT
					text = p.getProperty("ATTRIB_LDAP_NAME");
				}else{
					text = p.getProperty("ATTRIB_DISP_NAME");
					text = rb.getString(text);
				}
				String tableName =  p.getProperty("TABLE_NAME");
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				
				// Listed LDAP names are skipped only for csvde, because && binds tighter than ||.
				if (!text.equals("lockoutTime") && !text.equals("memberOf") && !text.equals("lastLogon") && !text.equals("badPasswordTime")&& !text.equals("badPwdCount") && !text.equals("lastLogoff") && !text.equals("pwdLastSet")|| !rType.toLowerCase().equals("csvde")) {				
    				if(htColumnSizes != null && htColumnSizes.get(name) != null) {
    				    width = (Integer) htColumnSizes.get(name);
    				}
    				JRDesignField field = new JRDesignField();
    				field.setName(name.toString());
    				field.setValueClass(String.class);
    				// Only index 0 becomes a main-design field, together with the permission field
    				// of type JRRewindableDataSource. If index 0 is skipped, neither is declared
    				// on the main design.
    				if(i == 0){
        			    jasperDesign.addField(field);
        			    JRDesignField field1 = new JRDesignField();
        				field1.setName("permission");
        				field1.setValueClass(JRRewindableDataSource.class);
        				jasperDesign.addField(field1);
    			     }else{
                        subJrDesign.addField(field);
    			     }
    				
    				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x,y, width, 30, columnFont, new Color(255,255,255), new Color(0,0,0),(byte) 1,
    						(byte) 2);
    				txt.setMode((byte)1);
    				txt.setStretchType((byte)1);
    				txt.setPositionType((byte)2);
    				txt.setKey(name.toString());
    				txt.setPrintRepeatedValues(true);
    				txt.setRemoveLineWhenBlank(false);
    				txt.setPrintInFirstWholeBand(false);
    				txt.setPrintWhenDetailOverflows(false);
    				txt.setBox(box);
    				txt.setBackcolor(new Color(218,225,231));
    				txt.setForecolor(Color.BLACK);
    				txt.setText(text);
    				
    				 if(rType.toLowerCase().indexOf("xls") != -1 || rType.toLowerCase().indexOf("csv") != -1){
	    				JRDesignExpression express = new JRDesignExpression();
	    				express.setValueClass(Boolean.class);
	    				express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
	    				columnHeaderBand.setPrintWhenExpression(express);
    				}
    				
    				columnHeaderBand.addElement(txt);

					// Every header cell goes into the main design's column header band.
					JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, y, width, 30, normalFont,
		                        new Color(255,255,255), new Color(0,0,0), (byte) 1,(byte) 1);
					
		             if(rType.toLowerCase().indexOf("xls") != -1) {
		                txtField.getPropertiesMap().setProperty(net.sf.jasperreports.engine.JRTextElement.PROPERTY_PRINT_KEEP_FULL_TEXT, "true"); // xls: the cell keeps the full text of an overflowing value
		                txtField.setPrintWhenDetailOverflows(false);
		             } else {
		                txtField.setPrintWhenDetailOverflows(true);
		             }
		           
		             if(name.equals(new Integer(1037))) {
		            	 txtField.setStyledText(true);
		            	 txtField.setMarkup("html");
		             }
		             txtField.setPrintInFirstWholeBand(true);
		             txtField.setMode((byte)2);
		                
		             // The first column goes into the main frame; the rest go into the sub-report detail band
		             if(i == 0){
		            	 // The first column does not repeat values and stretches with the tallest
		            	 // object.
		            	 txtField.setPrintRepeatedValues(false);
		                 txtField.setPrintWhenDetailOverflows(false);
		                 txtField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
		                                
		                 JRDesignExpression exp = new JRDesignExpression();
		                 exp.setValueClass(String.class);
			             exp.setText("$F{" + name + "}");
			             txtField.setExpression(exp);
			             frame.addElement(txtField);
		                 txtField.setBox(box);
		             } else{
		                 txtField.setPrintRepeatedValues(true);
		                 txtField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
		                 txtField.setBox(box);
	                     // setDesignExpression receives the main detail band although the field
	                     // itself is added to the subreport's detail band.
	                     JRFieldDesignUtil.setDesignExpression(detailBand, ((Integer)p.get("ATTRIB_ID")),rb, box,txtField, width, x, loginId, jrFont);		                     
	                     dBand.addElement(txtField);
		             } 
			             
		             x += width + 0; 
				   }
			}
			
			JRDesignSubreport subreport = new JRDesignSubreport(subJrDesign);
	         String jdir = System.getProperty("server.home");
	         String des = jdir + File.separator + "webapps" + File.separator + "adsm" + File.separator + "jasperreports" + File.separator + "jasper";
	         // The compiled subreport is named after the main design, so designs with different
	         // names do not share a file.
	         des = des + File.separator + jasperDesign.getName() + "_sub.jasper";
	         JRDesignExpression exp = new JRDesignExpression();
	         exp.setValueClass(JRDataSource.class);
	         // The subreport's rows come from the main design's permission field.
	         exp.setText("$F{permission}");
	         JRDesignExpression exp1 = new JRDesignExpression();
	         exp1.setValueClass(String.class);
	         des = des.replace("\\", "\\\\");
	         exp1.setText("\"" + des + "\"");
	         subreport.setDataSourceExpression(exp);
	         subreport.setExpression(exp1);
	         subreport.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
	         subreport.setX(0);
	         subreport.setHeight(30);
	       
	         frame.addElement(subreport);
             // Compiled last, after every field and element has been added to the sub-design.
             JasperCompileManager.compileReportToFile(subJrDesign,des);
		 } catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Single-frame layout: every attribute gets a header cell in the column header band and either
     * an access-mask icon or a value in one bordered frame of the detail band. A title band shows
     * the heading, and widths are keyed by attribute id.
     */
    public static void fillBandGroupViewSubReport(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand,JRDesignBand detailBand, ArrayList attributeList, String reportType, AdventNetResourceBundle rb, Long loginId, Locale locale, String subReportFile, String heading, boolean flexWidth, boolean isInline , boolean showSerialNo) {
        boolean isSplitAllowed = false;
        pageWidth = 595;
        pageHeight = 842;
        columnWidth = jasperDesign.getColumnWidth();
        columnSpacing = 0;
        leftMargin = 30;
        rightMargin = 30;
        topMargin = 20;
        bottomMargin = 20;
        int x = 0;
        int y = 0;
        // Even share of the design width; an empty list throws here, before the try.
        int width = columnWidth / attributeList.size();
        normalSize = 9;
        groupPad = 10;
        try{
            JRDesignTextField txtField = null;
            JRDesignStaticText txt = null;
            columnHeaderBand.setHeight(30);
            detailBand.setHeight(30);
            // The detail band must not split.
            detailBand.setSplitType(SplitTypeEnum.PREVENT);
            JRStyle[] styles = jasperDesign.getStyles();
            JRDesignReportFont columnFont = null;
            JRDesignReportFont normalFont = null;
            JRDesignReportFont pageFooterFont = null;
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
            columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true, false);
            normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false, false);
            pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize+1, true, false);
           //create the title band
            JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
            titleBand.setHeight(30);
            JRDesignStaticText headTxt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 30, columnFont, new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
            headTxt.setMode((byte)1);
            headTxt.setStretchType((byte)1);
            headTxt.setPositionType((byte)2);
            headTxt.setForecolor(Color.BLACK);
            headTxt.setText(heading);
            titleBand.addElement(headTxt);
            if(loginId == null){
                loginId = DelegationUtil.ADMIN_LOGIN_ID;
            }
            JRBaseBox box = new JRBaseBox();
            box.setTopBorder((byte)5);
            box.setTopBorderColor(new Color(216,224,230));
            box.setLeftBorder((byte)5);
            box.setLeftBorderColor(new Color(216,224,230));
            box.setBottomBorder((byte)5);
            box.setBottomBorderColor(new Color(216,224,230));
           //create the frame for columns
            JRDesignFrame frame = new JRDesignFrame();
            frame.setX(0);
            frame.setY(0);
            frame.setWidth(columnWidth);
            frame.setHeight(30);
            frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            frame.setBox(box);
            // The frame applies the design's first style, which must exist.
            frame.setStyle(styles[0]);
            detailBand.addElement(frame);
            box = new JRBaseBox();
            box.setTopBorder((byte)5);
            box.setTopBorderColor(new Color(216,224,230));
            box.setLeftBorder((byte)5);
            box.setLeftBorderColor(new Color(216,224,230));
            box.setRightBorder((byte)5);
            box.setRightBorderColor(new Color(216,224,230));
            box.setBottomBorder((byte)5);
            box.setBottomBorderColor(new Color(216,224,230));
            box.setLeftPadding(5);
            box.setTopPadding(5);
            box.setBottomPadding(5);
            //create the serial number column if it is enabled
            if (showSerialNo) {
                String fieldName = "serialNo";
                String displayName = rb.getString("admp.reports.common.export.Serial_no");
                // The serial cell goes into the frame through
                // JRFieldDesignUtil.addFieldToSubJasper; data columns start at x 50.
                JRFieldDesignUtil.addFieldToSubJasper(jasperDesign, columnHeaderBand, columnFont, normalFont, box, frame, x, y, 50, 30, displayName, fieldName);
                x = 50;
            }
            //create the columns for all the attributes
            for(int i=0;i<attributeList.size();i++){
                Properties attributeProp = (Properties)attributeList.get(i);
                Integer columnName1 = (Integer)attributeProp.get("ATTRIB_ID");
                // Attribute 11150 gets no column.
                if (columnName1.equals(new Integer(11150)) ) {
                    continue;
                }
                String displayName =null;
                String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                if(reportType.toLowerCase().equals("csvde")){
                    displayName = ldapName;
                }else{
                    displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
                    displayName = rb.getString(displayName);
                }
                String tableName = attributeProp.getProperty("TABLE_NAME");
                String attribColumnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                // csvde leaves out these LDAP names.
                if(displayName.equals("lockoutTime") || displayName.equals("memberOf") || displayName.equals("lastLogon") || displayName.equals("badPasswordTime") || displayName.equals("badPwdCount") || displayName.equals("lastLogoff") || displayName.equals("pwdLastSet")) {
                   if(reportType.toLowerCase().equals("csvde")) {
                       continue;
                   }
                }
                // A width entry overrides the default and carries on to later attributes without
                // one.
                if(columnWidths != null && columnWidths.get(columnName1) != null) {
                    width = ((Integer)columnWidths.get(columnName1)).intValue();
                }
                JRDesignField field = new JRDesignField();
                field.setName(columnName1.toString());
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 30, columnFont, new Color(255,255,255), new Color(0,0,0),(byte)1,(byte)2);
                txt.setMode((byte)1);
                txt.setStretchType((byte)1);
                txt.setPositionType((byte)2);
                txt.setKey(columnName1.toString());
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);
                txt.setBox(box);
                txt.setBackcolor(new Color(218,225,231));
                txt.setForecolor(Color.BLACK);
                txt.setText(displayName);
                if(reportType.toLowerCase().indexOf("xls") != -1 || (reportType.toLowerCase().indexOf("csv") != -1)){
                    JRDesignExpression express = new JRDesignExpression();
                    express.setValueClass(Boolean.class);
                    express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                    columnHeaderBand.setPrintWhenExpression(express);
                }
                columnHeaderBand.addElement(txt);
                Boolean allowImages = true;
                // Icons are dropped for every CSV type and for html shown inline.
                if ((reportType.toLowerCase().indexOf("csv") != -1) || (reportType.toLowerCase().indexOf("html") != -1 && isInline)) {
                    allowImages = false; //no images for CSV or inline HTML
                }
                // accessMask_ columns show the allow image for 1, the deny image for 0, and the
                // dash image (html, xls) or an empty location otherwise.
                if (ldapName.startsWith("accessMask_") && allowImages) {
                    int height = 30;
                    int top = 0;
                    String allowLogo = "images/Allow1.png";
                    String denyLogo = "images/Deny.png";
                    String emptyLogo = "images/Dash.png";
                    String allowLogoPath = JRFieldDesignUtil.getLogoPath(allowLogo, reportType.equalsIgnoreCase("html") ? true : false);
                    String denyLogoPath = JRFieldDesignUtil.getLogoPath(denyLogo, reportType.equalsIgnoreCase("html") ? true : false);
                    String emptyLogoPath = JRFieldDesignUtil.getLogoPath(emptyLogo, reportType.equalsIgnoreCase("html") ? true : false);
                    JRDesignExpression imgexpression = new JRDesignExpression();
                    imgexpression.setValueClass(String.class);
                    JRDesignImage image;
                    // html icons are 9 high at y 10 and loaded lazily.
                    if (reportType.toLowerCase().indexOf("html") != -1) {
                        height = 9;
                        top = 10;
                        imgexpression.setText("($F{" + columnName1 + "}.trim().equals(\"1\"))?" + allowLogoPath + " : ($F{" + columnName1 + "}.trim().equals(\"0\"))?" + denyLogoPath + ":" + emptyLogoPath);
                        image = JRFieldDesignUtil.getJRDesignImage(x, top, width, height, null, null, (byte)2, (byte)2);
                        image.setScaleImage((byte)5);
                        image.setStretchType(StretchTypeEnum.NO_STRETCH);
                        image.setLazy(true);
                    } else {
                        image = JRFieldDesignUtil.getJRDesignImage(x, top, width, height, null, null, (byte)2, (byte)2, true);
                        image.setBox(box);
                        image.setScaleImage((byte)1);
                        if (reportType.toLowerCase().indexOf("xls") != -1) {
                            imgexpression.setText("($F{" + columnName1 + "}.trim().equals(\"1\"))?" + allowLogoPath + " : ($F{" + columnName1 + "}.trim().equals(\"0\"))?" + denyLogoPath + ":" + emptyLogoPath);
                        } else {
                            imgexpression.setText("($F{" + columnName1 + "}.trim().equals(\"1\"))?" + allowLogoPath + " : ($F{" + columnName1 + "}.trim().equals(\"0\"))?" + denyLogoPath + ":\"\"");
                        }
                    }
                    image.setExpression(imgexpression);
                    image.setOnErrorType((byte)2);
                    frame.addElement(image);
                } else {
                //create the field for the column
                    txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)1);
                    // For xls the cell keeps the full text of a value that overflows. The
                    // print-on-overflow flag set in either branch is set to true again further
                    // down, so the later call decides the result.
                    if (reportType.toLowerCase().indexOf("xls") != -1) {
                        txtField.getPropertiesMap().setProperty(net.sf.jasperreports.engine.JRTextElement.PROPERTY_PRINT_KEEP_FULL_TEXT, "true");
                        txtField.setPrintWhenDetailOverflows(false);
                    } else {
                        txtField.setPrintWhenDetailOverflows(true);
                    }
                    if (columnName1.equals(new Integer(1037))) {
                        txtField.setStyledText(true);
                        txtField.setMarkup("html");
                    }

                    txtField.setPrintInFirstWholeBand(true);
                    txtField.setMode((byte) 2);
                    txtField.setPrintRepeatedValues(true);
                    txtField.setPrintWhenDetailOverflows(true);
                    // Values stretch with the tallest object so cells in a row share one height.
                    txtField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
                    JRDesignExpression exp = new JRDesignExpression();
                    exp.setValueClass(String.class);
                    exp.setText("$F{" + columnName1 + "}");
                    txtField.setExpression(exp);
                    frame.addElement(txtField);
                    txtField.setBox(box);
                }
                // x moves right by the column width.
                x += width + 0;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static Hashtable calculateWidthForAuditReport(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,String reportType,String reportFormat,Integer objectId,boolean showSerialNo,boolean showDetailsColumn){
        // Delegates with isCustomPageWidth false.
        return calculateWidthForAuditReport(attributeList, results, multipleValuesSids, reportType, reportFormat, objectId, showSerialNo, showDetailsColumn, false);
    }

    /**
     * Gives each attribute an even share of the page after reserving room for a details column and
     * a status column. With isCustomPageWidth, 11151 and 11147 are fixed at 120 and the rest share
     * 800.
     */
    public static Hashtable calculateWidthForAuditReport(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,String reportType,String reportFormat,Integer objectId,boolean showSerialNo,boolean showDetailsColumn,Boolean isCustomPageWidth) {

        Boolean isStatusPresent = false;
        Hashtable columnWidths = new Hashtable();
        // Width to share: 800 for a custom page width, 535 otherwise; the standard format switches
        // to 1500 below.
        int totalWidth =  isCustomPageWidth ? 800 : 535;
        int detailsWidth = 80;
        int statusWidth = 0;
        
        for(int i=0;i<attributeList.size();i++){
            Properties attributeProp = (Properties)attributeList.get(i);
            // Properties.contains tests values, not keys, so this looks for an entry whose value
            // is the Integer 11149.
            if (attributeProp.contains(new Integer(11149))) {
                isStatusPresent = true;
                break;
            }
        }

        if(isStatusPresent){
            statusWidth = 90;
        }

        // The standard format shares 1500, with 500 for details and 300 for status when present.
        if(reportFormat.equals("standard")){
            totalWidth = 1500;
            detailsWidth = 500;
            if(isStatusPresent){
                statusWidth = 300;
            }
        }
        int balanceWidth = totalWidth;
        // A serial column removes 50 from the width shared.
        if(showSerialNo){
            totalWidth = totalWidth - 50;
            balanceWidth = totalWidth;
        }
        int size = attributeList.size();
        List largeAttr = Arrays.asList(new Integer[]{ 11151 ,11147});
        // With a custom page width the two large attributes leave the count and take 120 each out
        // of the balance.
        if(isCustomPageWidth) { 
        	size = size -  largeAttr.size(); 
        	balanceWidth = balanceWidth -  (120 * largeAttr.size()); 
        }
        int averageWidth = 0;
        // With a details column and more than two attributes, details and status are reserved and
        // the rest divides among the others: 535 - 80 - 90 = 365, and 365 / 3 = 121 for five
        // attributes with status. With two or fewer, the average and status both get the whole
        // balance.
        if(showDetailsColumn){
            if(size > 2){
                balanceWidth = balanceWidth - detailsWidth - statusWidth;
                averageWidth = balanceWidth / (size - (isStatusPresent ? 2 : 1));
            }
            else{
                balanceWidth = balanceWidth - detailsWidth - statusWidth;
                averageWidth = balanceWidth;
                statusWidth = balanceWidth;
            }
        }else{
            // Without a details column the balance divides evenly over every attribute.
            averageWidth = balanceWidth/size;
        }
       
        
        for(int i=0;i<attributeList.size();i++){
            Properties attributeProp = (Properties)attributeList.get(i);
            Integer fname = (Integer)attributeProp.get("ATTRIB_ID");            
            
            if(isCustomPageWidth && largeAttr.contains(fname)) {
            	columnWidths.put(fname, new Integer(120));
            } else {
            	columnWidths.put(fname, new Integer(averageWidth));
            }
            // When objectId is 11150, that id gets the details width and 11149 the status width,
            // overriding the even share.
            if(objectId != null && objectId.equals(new Integer(11150)) ) {
                columnWidths.put(new Integer(11150), new Integer(detailsWidth));
                columnWidths.put(new Integer(11149), new Integer(statusWidth));
            } else if(objectId != null && objectId.equals(ADMPUEBAConstants.ANOMALY_ID)){
                columnWidths.put(ADMPUEBAConstants.ANOMALY_ID, new Integer(detailsWidth));
            }
        }
        return columnWidths;
    }

    /**
     * Reserves 80 for details (11175), 90 for status (11177) and 50 more, sharing the rest; the
     * standard format uses 1500, 500 and 300.
     */
    public static Hashtable calculateWidthForDelayedTaskReport(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,String reportType,String reportFormat) {

        Hashtable columnWidths = new Hashtable();
        int totalWidth = 535;
        int detailsWidth = 80;
        int statusWidth = 90;

        if(reportFormat.equals("standard")){
            totalWidth = 1500;
            detailsWidth = 500;
            statusWidth = 300;
        }
        int balanceWidth = totalWidth;
        int averageWidth = 0;

        // With more than two attributes: 535 - 80 - 90 - 50 = 315, so six attributes share 315 / 4
        // = 78 and 11178 gets 83. With two or fewer, 535 - 80 - 50 = 405 goes to both the average
        // and the status width.
        if(attributeList.size() > 2){
            balanceWidth = totalWidth - detailsWidth - statusWidth - 50;
            averageWidth = balanceWidth / (attributeList.size() - 2);
        }
        else{
            balanceWidth = totalWidth - detailsWidth - 50;
            averageWidth = balanceWidth;
            statusWidth = balanceWidth;
        }

        for(int i=0;i<attributeList.size();i++){
            Properties attributeProp = (Properties)attributeList.get(i);
            Integer fname = (Integer)attributeProp.get("ATTRIB_ID");
            columnWidths.put(fname, new Integer(averageWidth));
        }
        // These three ids are set after the loop, so they override the even share.
        columnWidths.put(new Integer(11175), new Integer(detailsWidth));
        columnWidths.put(new Integer(11177), new Integer(statusWidth));
        columnWidths.put(new Integer(11178), new Integer(averageWidth + 5));
        return columnWidths;
    }

    /**
     * Splits 485 evenly over the HashMap entries, keyed by COL_NAME, e.g. 485 / 5 = 97; an empty
     * list throws ArithmeticException.
     */
    public static Hashtable calculateWidthForHDTReport(ArrayList attributeList) {

        Hashtable columnWidths = new Hashtable();
        int totalWidth = 485;
        int averageWidth = totalWidth / attributeList.size();
        for(int i=0;i<attributeList.size();i++){
            HashMap attributeProp = (HashMap)attributeList.get(i);
            String fname = (String)attributeProp.get("COL_NAME");
            columnWidths.put(fname, new Integer(averageWidth));
        }
        return columnWidths;
    }

    /**
     * Reads exactly the first three entries and gives them 100, 100 and 335, totalling 535; fewer
     * than three entries throw IndexOutOfBoundsException and more are ignored.
     */
    public static Hashtable calculateWidthForHDTDetails(ArrayList attributeList) {

        Hashtable columnWidths = new Hashtable();
        for(int i=0;i<3;i++){
            HashMap attributeProp = (HashMap)attributeList.get(i);
            String fname = (String)attributeProp.get("COL_NAME");
            if(i != 2){
                int averageWidth = 100;
                columnWidths.put(fname, averageWidth);
            }else{
                int averageWidth = 335;
                columnWidths.put(fname, averageWidth);
            }
        }
        return columnWidths;
    }

    /**
     * Even share with no details column: 535, or 485 with a serial column, divided by the
     * attributes plus one when isPropsAvailabe; the standard format uses 1500 or 1450. Four
     * attributes with serial and props give 485 / 5 = 97.
     */
    public static Hashtable calculateWidthForImportExportReport(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,String reportType,String reportFormat, Boolean showSerialNo, Boolean isPropsAvailabe) {

        Hashtable columnWidths = new Hashtable();
        int totalWidth = 535;
        int noOfColumns = attributeList.size();
        if(showSerialNo){
            totalWidth = 485;
        }
        if(isPropsAvailabe) {
            noOfColumns++;
        }

        if(reportFormat.equals("standard")){
            totalWidth = 1500;
            if(showSerialNo){
                totalWidth = 1450;
            }
        }
        int averageWidth = totalWidth / noOfColumns;

        for(int i=0;i<attributeList.size();i++){
            Properties attributeProp = (Properties)attributeList.get(i);
            Integer fname = (Integer)attributeProp.get("ATTRIB_ID");
            columnWidths.put(fname, new Integer(averageWidth));
        }
        return columnWidths;
    }

    /**
     * Even share like the import-export widths, except that the standard format gives attribute
     * 19005 a fixed 600 and shares the rest: with serial and five columns, (1450 - 600) / 4 = 212.
     */
    public static Hashtable calculateWidthForDelegationAuditReport(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,String reportType,String reportFormat, Boolean showSerialNo, Boolean isPropsAvailabe) {

        Hashtable columnWidths = new Hashtable();
        int totalWidth = 535;
        int noOfColumns = attributeList.size();
        if(showSerialNo){
            totalWidth = 485;
        }
        if(isPropsAvailabe) {
            noOfColumns++;
        }
        
        int averageWidth = totalWidth / noOfColumns;

        if(reportFormat.equals("standard")){
            totalWidth = 1500;
            if(showSerialNo){
                totalWidth = 1450;
            }
            int detailsWidth = 600;
            averageWidth = (totalWidth - detailsWidth) / (noOfColumns - 1);
        }
        

        for(int i=0;i<attributeList.size();i++){
            Properties attributeProp = (Properties)attributeList.get(i);
            Integer fname = (Integer)attributeProp.get("ATTRIB_ID");
            if(fname.intValue() == 19005 && (reportFormat.equals("standard"))){
                columnWidths.put(fname, 600);
            }else{
                columnWidths.put(fname, new Integer(averageWidth));
            }
        }
        return columnWidths;
    }

    /**
     * Empties a band and collapses it to 0 height, so it takes no space in the output.
     */
    public static void hideBand(JRDesignBand designBand) {
        JRElement[] elements = designBand.getElements();
        for(int i=0;i<elements.length;i++){
            designBand.removeElement((JRDesignElement)elements[i]);
        }
        designBand.setHeight(0);
    }

  /*
      Puts the heading into the title band, one header cell per attribute into the
      column header band and one text field per attribute into a frame of the
      detail band.
   */
  public static void fillObjectBandSubReport(Hashtable columnWidths, JasperDesign jasperDesign,JRDesignBand columnHeaderBand,JRDesignBand detailBand,ArrayList attributeList,String reportType,AdventNetResourceBundle rb,Long loginId,Locale locale,String subReportFile, String heading,String name){
		// Layout values are reset; the column width comes from the design.
		boolean isSplitAllowed=false;
		pageWidth= 595;
        pageHeight= 842;
        columnWidth= jasperDesign.getColumnWidth();
        columnSpacing= 0;
        leftMargin= 30;
        rightMargin= 30;
        topMargin= 20;
        bottomMargin= 20;
        int x=0;
		int y=0;
		// Even share of the design width; an empty list throws here, before the try.
		int width=columnWidth/attributeList.size();
		normalSize= 9;
        groupPad= 10;
		
        try{
			// Header band is 35 high to match the header cells below.
			columnHeaderBand.setHeight(35);
			detailBand.setHeight(30);
			// The detail band must not split.
			detailBand.setSplitType(SplitTypeEnum.PREVENT);
			
			JRStyle[] styles=jasperDesign.getStyles();
			JRDesignReportFont columnFont = null;
			JRDesignReportFont normalFont = null;
			JRDesignReportFont pageFooterFont = null;
			
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType,locale,loginId);
			columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true,false);
			normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false,false);
			pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize+1, true,false);
            JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
            
            /**
			 * This is for heading
			 */
			titleBand.setHeight(30);
			// The heading cell is one default column wide.
			JRDesignStaticText headTxt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width,30, columnFont,new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
			headTxt.setText(heading);
			headTxt.setMode((byte)1);
			headTxt.setStretchType((byte)1);
			headTxt.setPositionType((byte)2);
			headTxt.setForecolor(Color.BLACK);
			titleBand.addElement(headTxt);
			
            if(loginId==null){
                loginId=DelegationUtil.ADMIN_LOGIN_ID;
            }            
			JRBaseBox box=new JRBaseBox();
			box.setTopBorder((byte)5);
			box.setTopBorderColor(new Color(216,224,230));
			box.setLeftBorder((byte)5);
			box.setLeftBorderColor(new Color(216,224,230));
			box.setBottomBorder((byte)5);
			box.setBottomBorderColor(new Color(216,224,230));
			JRDesignFrame frame=new JRDesignFrame();
			frame.setX(0);
  	        frame.setY(0);
			frame.setWidth(columnWidth);
	        frame.setHeight(30);
			frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			frame.setBox(box);
			// The design must define at least one style for this index.
			frame.setStyle(styles[0]);//applying the first report style
			detailBand.addElement(frame);

			box=new JRBaseBox();
			box.setTopBorder((byte)5);
			box.setTopBorderColor(new Color(216,224,230));
			box.setLeftBorder((byte)5);
			box.setLeftBorderColor(new Color(216,224,230));
			box.setRightBorder((byte)5);
			box.setRightBorderColor(new Color(216,224,230));
			box.setBottomBorder((byte)5);
			box.setBottomBorderColor(new Color(216,224,230));
			
			box.setLeftPadding(5);
			box.setTopPadding(5);
			box.setBottomPadding(5);
			// one header cell and one detail field per attribute
			for(int i=0;i<attributeList.size();i++){
				Properties attributeProp= (Properties)attributeList.get(i);
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID"); 
				
				// Attribute 11150 gets no column.
				if(!attributeId.equals(new Integer(11150))){ 					
					String displayName=null;
					String ldapName=attributeProp.getProperty("ATTRIB_LDAP_NAME");
					if(reportType.toLowerCase().equals("csvde")) { 
						displayName=ldapName;
					}else{
						displayName=attributeProp.getProperty("ATTRIB_DISP_NAME");
						displayName=rb.getString(displayName);
					}
					String tableName=attributeProp.getProperty("TABLE_NAME");
					 
					String columnName=attributeProp.getProperty("ATTRIB_COLUMN_NAME");
					 // Width entries are keyed by attribute id and carry on to later attributes
					 // without one.
					 if(columnWidths!=null && columnWidths.get(attributeId)!=null){
						width=(Integer)columnWidths.get(attributeId);
					} 
					// Attribute 11163 is bound to the PERMISSION field instead of its own column
					// name.
					if(attributeId.intValue()==11163){
						columnName="PERMISSION";
					}
					// Fields are named by column name, so two attributes with the same column name
					// make addField throw.
					JRDesignField field = new JRDesignField();
	        		field.setName(columnName.toString());
					field.setValueClass(String.class);
					jasperDesign.addField(field);
					JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width,35, columnFont,new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
					txt.setMode((byte)1);
					txt.setStretchType((byte)1);
					txt.setPositionType((byte)2);
					txt.setKey(columnName.toString());
					txt.setPrintRepeatedValues(true);
					txt.setRemoveLineWhenBlank(false);
					txt.setPrintInFirstWholeBand(false);
					// Unlike the other header cells in this class, this one is reprinted when the
					// detail overflows.
					txt.setPrintWhenDetailOverflows(true);
					txt.setBox(box);
					txt.setBackcolor(new Color(218,225,231));
					txt.setForecolor(Color.BLACK);
					txt.setText(displayName);
					columnHeaderBand.addElement(txt);//add the column name.
					
					JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont,new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)1); 
					txtField.setPrintWhenDetailOverflows(true);
					if(attributeId.equals(new Integer(1037))){
						txtField.setStyledText(true);
						txtField.setMarkup("html");
					}
					txtField.setPrintInFirstWholeBand(true);
					txtField.setMode((byte)2);
					txtField.setPrintRepeatedValues(true);
					txtField.setPrintWhenDetailOverflows(true);
					// Values stretch with the tallest object so a row's cells share one height.
					txtField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
					
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClass(String.class);
					exp.setText("$F{"+columnName+"}");
					txtField.setExpression(exp);
					frame.addElement(txtField);
					txtField.setBox(box);
					x+=width+0;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Object layout: a header band and a value band in the detail section, each with a full-width
	 * frame, then one subreport band per heading of the class. The subreport design always comes
	 * from the first entry of subAttributeList, while the .jasper file name comes from each
	 * heading.
	 */
	public static void fillObjectBand(Hashtable columnWidths,JasperDesign jasperDesign,JRDesignBand columnHeaderBand,JRDesignBand detailBand,ArrayList attributeList,String reportType,AdventNetResourceBundle rb,Long loginId,Locale locale,ArrayList subAttributeList,int noOfHeadingsForAClass,ArrayList subHeadingArray){
		boolean isSplitAllowed=false;
        columnWidth =jasperDesign.getColumnWidth();
        columnSpacing= 0;
        leftMargin= 30;
        rightMargin= 30;
        topMargin= 20;
        bottomMargin= 20;
        int x=0;
		int y=0;
		int width=columnWidth;
		
		// A single attribute spans the whole width; an empty list also keeps the full width
		// instead of dividing by zero.
		if(attributeList.size()>1)
			width=columnWidth/attributeList.size();
		
		normalSize= 9;
        groupPad= 10;
        try{
			JRDesignBand headerBand = new JRDesignBand();
			JRDesignBand detailBand1 = new JRDesignBand();
			((JRDesignSection)jasperDesign.getDetailSection()).addBand(headerBand);
			((JRDesignSection)jasperDesign.getDetailSection()).addBand(detailBand1);
			headerBand.setHeight(30);
			detailBand1.setHeight(30);
			// The column header band collapses to 0; headers sit in the detail frame.
			columnHeaderBand.setHeight(0);
			if(loginId==null){
                loginId=DelegationUtil.ADMIN_LOGIN_ID;
            }
			// Non-CSV types always get the logo; this variant has no xlsx title-band switch.
			if(reportType.toLowerCase().indexOf("csv")==-1){
				// add the logo unless it is a csv report
				JRFieldDesignUtil.addLogo(jasperDesign,reportType);
			}
			JRBaseBox frameBox=new JRBaseBox();
			frameBox.setLeftBorder((byte)5);
			frameBox.setLeftBorderColor(new Color(216,224,230));
			frameBox.setRightBorder((byte)5);
			frameBox.setRightBorderColor(new Color(216,224,230));
			JRDesignFrame frame=new JRDesignFrame();
			frame.setX(0);
  	        frame.setY(0);
			frame.setWidth(columnWidth);
	        frame.setHeight(30);
			frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			frame.setBackcolor(new Color(51,51,51));
			frame.setBox(frameBox);
			
			headerBand.addElement(frame);
			JRDesignFrame frame1=new JRDesignFrame();
			frame1.setX(0);
  	        frame1.setY(0);
			frame1.setWidth(columnWidth);
	        frame1.setHeight(30);
			frame1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			frame1.setBox(frameBox);
			detailBand1.addElement(frame1);
			JRDesignReportFont columnFont = null;
			JRDesignReportFont normalFont = null;
			JRDesignReportFont pageFooterFont = null;
			JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType,locale,loginId);
			columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true,false);
			normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false,false);
			pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize+1, true,false);
			// one header cell and one detail field per attribute
			for(int i=0;i<attributeList.size();i++){
				Properties attributeProp= (Properties)attributeList.get(i);
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID"); 
				
				// Attribute 11150 gets no column.
				if(!attributeId.equals(new Integer(11150))){ 
					String displayName=null;
					if(reportType.toLowerCase().equals("csvde")) {
						displayName=attributeProp.getProperty("ATTRIB_LDAP_NAME");
					}else{
						displayName=attributeProp.getProperty("ATTRIB_DISP_NAME");
						displayName=rb.getString(displayName);
					}
					
					if(displayName.equals("lockoutTime") || displayName.equals("memberOf") || displayName.equals("lastLogon") || displayName.equals("badPasswordTime") || displayName.equals("badPwdCount") || displayName.equals("lastLogoff") || displayName.equals("pwdLastSet")){// csvde reports leave out these ldap attributes
						if(reportType.toLowerCase().equals("csvde")){
							continue;
						}
					}
					
					// Width entries are keyed by attribute id and carry on to later attributes
					// without one.
					if(columnWidths!=null && columnWidths.get(attributeId)!=null){
						width=(Integer)columnWidths.get(attributeId);
					}
					JRDesignField field = new JRDesignField();
					field.setName(attributeId.toString());
					field.setValueClass(String.class);
					jasperDesign.addField(field);
					JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width,30, columnFont,new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
					txt.setMode((byte)1);
					txt.setStretchType((byte)1);
        			txt.setPositionType((byte)2);
					txt.setKey(attributeId.toString());
					txt.setPrintRepeatedValues(true);
					txt.setRemoveLineWhenBlank(false);
					txt.setPrintInFirstWholeBand(false);
					txt.setPrintWhenDetailOverflows(false);
					JRBaseBox box=new JRBaseBox();
					box.setTopBorder((byte)5);
					box.setTopBorderColor(new Color(216,224,230));
					box.setBottomBorder((byte)5);
					box.setBottomBorderColor(new Color(216,224,230));
					box.setLeftPadding(8);
					txt.setBox(box);
					// Value and header cells share the grey background and white text.
					txt.setBackcolor(new Color(107,119,126));
					txt.setForecolor(Color.WHITE);
					txt.setText(displayName);
					
					if(reportType.toLowerCase().indexOf("xls")!=-1 || reportType.toLowerCase().indexOf("csv")!=-1){
						JRDesignExpression express = new JRDesignExpression();
						express.setValueClass(Boolean.class);
  						express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
						columnHeaderBand.setPrintWhenExpression(express);
					}

					JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont,new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);

					txtField.setBox(box);
					txtField.setBackcolor(new Color(107,119,126));
					txtField.setForecolor(Color.WHITE);

					detailBand1.setSplitAllowed(true);
					if(reportType.toLowerCase().indexOf("xls")!=-1){
						// XLS output keeps the full text of an overflowing value in its cell and does
						// not reprint the field on overflow.
						txtField.getPropertiesMap().setProperty(net.sf.jasperreports.engine.JRTextElement.PROPERTY_PRINT_KEEP_FULL_TEXT, "true");
						txtField.setPrintWhenDetailOverflows(false);
					}else{
						txtField.setPrintWhenDetailOverflows(true);
					}
					txtField.setPrintRepeatedValues(true);
					txtField.setPrintInFirstWholeBand(true);
					
					if(attributeId.equals(new Integer(1037))){
						txtField.setStyledText(true);
						txtField.setMarkup("html");
					}
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClass(String.class);
					exp.setText("$F{"+attributeId+"}");
					txtField.setExpression(exp);
					// Header cells are created but only the value fields are added, into the
					// header-band frame.
					frame.addElement(txtField);
					x+=width+0;
				}
			}
			
			// one sub-report band per heading of the class
			for(int i=0;i<noOfHeadingsForAClass;i++){
				// Every heading uses the first subreport entry, so subAttributeList needs at least
				// one element.
				Properties subReportProp = (Properties)subAttributeList.get(0);
				String name = (String)subReportProp.get("NAME");
				
				JRDesignField field = new JRDesignField();
				// The field name is NAME followed by the heading index, e.g. NAME0, NAME1, read by
				// the matching data source expression.
				name = name.concat(String.valueOf(i));
				field.setName(name);
				field.setValueClass(JRDataSource.class);
				jasperDesign.addField(field);
				
				JasperDesign subJasperDesign = (JasperDesign)subReportProp.get("SUBREPORT_DESIGN");
				JRDesignSubreport jasperReport = new JRDesignSubreport(subJasperDesign);
				// subHeadingArray needs at least noOfHeadingsForAClass entries; each CATEGORY_NAME
				// names the .jasper file, which is not compiled here.
				String subCategoryName = (String)((Properties)subHeadingArray.get(i)).get("CATEGORY_NAME");
				
				String jasperDir = System.getProperty("server.home")+File.separator+"webapps"+File.separator+"adsm"+File.separator+"jasperreports"+File.separator+"jasper";
				String des = jasperDir+File.separator+subCategoryName+".jasper";
				JRDesignExpression exp = new JRDesignExpression();
				exp.setValueClass(JRDataSource.class);
				exp.setText("$F{"+name+"}");
				JRDesignExpression exp1 = new JRDesignExpression();
				exp1.setValueClass(String.class);
				des = des.replace("\\","\\\\");
				exp1.setText("\""+des+"\"");
				  
				jasperReport.setDataSourceExpression(exp);
				jasperReport.setExpression(exp1);
				
				JRDesignFrame subFrame = new JRDesignFrame();
				subFrame.setX(0);
				subFrame.setY(0);
				subFrame.setWidth(columnWidth);
				subFrame.setHeight(60);
				subFrame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				
				// The last subreport frame adds a bottom border to the shared box.
				if(i==noOfHeadingsForAClass-1){
					frameBox.setBottomBorder((byte)5);
					frameBox.setBottomBorderColor(new Color(216,224,230));					
				}
				subFrame.setBox(frameBox);
				JRDesignBand subReportBand = new JRDesignBand();
				subReportBand.setHeight(60);
				subReportBand.addElement(subFrame);
				subFrame.addElement(jasperReport);
				
				((JRDesignSection)jasperDesign.getDetailSection()).addBand(subReportBand);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Consolidated summary table like the audit one: 1037 gets no column, 19005 shows its raw
	 * field, and the objectId column becomes a details column that links to an Audit anchor in pdf
	 * and html. There is no appended properties column here.
	 */
	public static void fillBandForConsolidatedSummary(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList attributeList, String reportType, String baseTable, int index, AdventNetResourceBundle rb, Long loginId, String reportFormat, boolean showSerialNo, boolean isPropsAvailabe, Locale locale, Integer objectId, boolean showLogo) {
		
		boolean isSplitAllowed = false;
		
	  	// page size for the standard and professional report formats
		
		if(reportFormat.equals("standard")){
			pageWidth = 1595;
		    columnWidth = 1535;
		}else{
			pageWidth = 595;
		    columnWidth = 535;
		}
		pageHeight = 842;
		columnSpacing = 3;
		leftMargin = 30;
		rightMargin = 30;
		topMargin = 20;
		bottomMargin = 20;
		
         int x = 0;
         int y = 0;
         // Even share before the serial trim; an empty list throws here, before the try.
         int width = columnWidth/attributeList.size();
         normalSize=9;
         groupPad = 10;
         
         try {
        	 columnHeaderBand.setHeight(60);
        	 detailBand.setHeight(30);
        		 if(loginId == null) {
        	 	loginId = DelegationUtil.ADMIN_LOGIN_ID;
        	 	
        		 }
        		 // getting Font for the report based on the locale
        	 JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
        	 JRDesignReportFont columnFont =  JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true, false);
        	 JRDesignReportFont normalFont =  JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false, false);
        	 JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize+1, true ,false);
        	 boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
        		 boolean addLogo = true;
				if(reportType.toLowerCase().indexOf("xlsx") !=-1){
					if(exportDisableTitleHeaderBandXlsx)
					{
						addLogo = false;
					}
				}
				// The logo needs a non-CSV type, showLogo and no xlsx title-band switch.
				if(reportType.toLowerCase().indexOf("csv") == -1 && showLogo && addLogo ){
					JRFieldDesignUtil.addLogo(jasperDesign, reportType);
				}
			if(showSerialNo){ // show serial no. column in report
				// The serial column takes 50 of the shared columnWidth; data columns start at x
				// 50.
				columnWidth = columnWidth - 50;
				String displayName = rb.getString("admp.reports.common.export.Serial_no");
				JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, x, y, 50, 30, 60, displayName, "serialNo", rb, loginId, reportType, locale);
				x = 50;
			}
			
			for(int i = 0; i < attributeList.size(); i++){
				Properties attributeProp = (Properties)attributeList.get(i);
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
				if(attributeId.equals(new Integer(1037))) {
					continue;
				}
				String displayName = null;
				if(reportType.toLowerCase().equals("csvde")) {
				displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
				}
				else {
				displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
				displayName = rb.getString(displayName);
				if(attributeId.equals(objectId)) {
					displayName = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details");
				}
				}
				String tableName = attributeProp.getProperty("TABLE_NAME");
				String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
				
				// A width entry overrides the default and carries on to later attributes without
				// one.
				if(columnWidths != null){// setting custom width for report columns
					if(columnWidths.get(attributeId) != null){
						width = (Integer)columnWidths.get(attributeId);
					}
				}
				
				Class classType = String.class;
					
				JRDesignField field = new JRDesignField();
				field.setName(attributeId.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);
					
				// adding header
				JRDesignStaticText  txt = JRFieldDesignUtil.getJRDesignStaticText( x, y, width, 60, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);	
				txt.setMode( (byte) 1 );
				txt.setStretchType((byte) 1);
				txt.setPositionType((byte) 2);
				
				txt.setKey(attributeId.toString());

				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte) 5);
	  			
				if(reportFormat.equals("standard"))
				{
					box.setTopBorderColor(new Color(155, 166, 109));
					box.setLeftBorder((byte) 1);
					box.setLeftBorderColor(new Color(155, 166, 109));
					box.setRightBorder((byte) 1);
					box.setRightBorderColor(new Color(155, 166, 109));
					box.setBottomBorder((byte) 1);
					box.setBottomBorderColor( new Color( 155, 166, 109 ) );
				}
				else
				{
					box.setTopBorderColor(new Color(155, 166, 109));
					box.setLeftBorder((byte) 1);
					box.setLeftBorderColor(new Color(155, 166, 109));
					box.setRightBorder((byte) 1);
					box.setRightBorderColor(new Color(155, 166, 109));
					box.setBottomBorder((byte) 1);
					box.setBottomBorderColor( new Color( 155, 166, 109 ) );
				}
				box.setLeftPadding(1);
				txt.setBox( box );
				txt.setBackcolor( new Color( 239, 239, 231 ) );
				txt.setForecolor( Color.BLACK );
				txt.setText( displayName );
					
				// xls and csv exports print the column header only on the first page
	  			if( (reportType.toLowerCase().indexOf("xls") != -1) || (reportType.toLowerCase().indexOf("csv") != -1) ) {
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
					columnHeaderBand.setPrintWhenExpression(express);
				}
				
				// For CSV, row indexes above 0 get no header cells; all other cases add them.
				if((reportType.toLowerCase().indexOf("csv") != -1) && index > 0){
					
				}else{
					columnHeaderBand.addElement(txt);
				}
					
				// adding columns
				Color detailsFieldColor = null;
				// The details text is blue in both formats here.
				if(attributeId.equals(objectId)) {
					detailsFieldColor = new Color(54,91,129);
				}
				else {
					detailsFieldColor = new Color(0, 0, 0);
				}
				JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, y, width, 30, normalFont, new Color(255, 255, 255), detailsFieldColor, (byte) 1, (byte) 2);
				txtField.setBox( box );
				// Splitting stays off for this band.
				detailBand.setSplitAllowed( isSplitAllowed );
				
				txtField.setPrintWhenDetailOverflows(true);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true);
				if(attributeId.equals(objectId)) {
					// pdf and html link to the field value plus "Audit", show
					// HDTAuditReportListener.getDetailsString of it, and name the cell the value
					// plus "Audit_reverse".
					if(reportType.equalsIgnoreCase("pdf") || reportType.equalsIgnoreCase("html") ) {
						
						JRDesignExpression hyperlinkAnchorExpression = new JRDesignExpression();
						hyperlinkAnchorExpression.setValueClass(java.lang.String.class);
						String tmpval="$F{"+objectId+"}+\"Audit\"";
						hyperlinkAnchorExpression.setText(tmpval);
						txtField.setHyperlinkType((byte) 3);
						txtField.setHyperlinkAnchorExpression(hyperlinkAnchorExpression);
						
						JRDesignExpression textExpression = new JRDesignExpression();
						textExpression.setValueClass(String.class);
						textExpression.setText("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener.getDetailsString($F{"+objectId+"})");
						txtField.setExpression(textExpression);
						
						JRDesignExpression anchorNameExpression = new JRDesignExpression();
						anchorNameExpression.setValueClass(String.class);
						anchorNameExpression.setText("$F{"+objectId+"}+\"Audit_reverse\"");
						txtField.setAnchorNameExpression(anchorNameExpression);
					}
					else {
						// Other types show the raw object field in CSV and a '-' everywhere else.
						txtField.setMode( (byte) 2 );
						JRDesignExpression exp = new JRDesignExpression();
						exp.setValueClass(String.class);
						if(reportType.toLowerCase().equals("csv")) {
							exp.setText("$F{"+objectId+"}");
						}
						else {
							exp.setText("\"-\"");
						}
						txtField.setExpression(exp);
					}
				}
				else if(attributeId.equals(new Integer(19005)))
				{
					// Attribute 19005 prints its own field value directly.
					txtField.setMode( (byte) 2 );
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClass(String.class);
                           	exp.setText("$F{19005}");
					txtField.setExpression(exp);
				}
				else
				{
					// All other attributes take their expression from
					// JRFieldDesignUtil.setDesignExpression.
					JRFieldDesignUtil.setDesignExpression(detailBand, (Integer)attributeProp.get("ATTRIB_ID"), rb, box, txtField, width, x, loginId, reportPDFFont);	
				}
				detailBand.addElement(txtField);

				// x moves right by the column width, with no gap.
				x = x + width;
					
			 }
		} catch(Exception e){
			// Exceptions are printed and swallowed, leaving the columns added so far.
			e.printStackTrace();
		}
	}
}
