/*
 * Builds the risk assessment export. exportRiskReportDetails queries every risk with its latest
 * result and calls exportRiskReportResultsDetails for each evaluated risk, which returns rows,
 * widths or a listener file path in string-keyed maps. exportRiskReport then writes a temporary
 * PDF: fillRiskAssessmentSummaryPage first, then one section per risk, with getTable drawing
 * result rows. Once that PDF is closed, getNumberOfTotalPages counts its pages,
 * createPageNumAddedAppendix writes a numbered appendix copy, and fillAppendixPage joins the two;
 * the result is zipped with child files or copied to the response. The summary page must be filled
 * before the section loop, because the loop removes the title, severity and metrics keys that the
 * summary reads, and one ExecutorService and one file list are shared across these calls.
 */
package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.export.JasperDesignUtil;
import com.adventnet.sym.adsm.common.webclient.export.PdfPageHandler;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ZipUtility;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.o365.O365ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.resultview.RVTableModel;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.URLUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.lowagie.text.Anchor;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; riskSeverityvsColor is the one mutable shared field, and each export
 * call keeps its documents, temp folder and thread pool in locals.
 */
public class RiskReportExportHandler
{
    /**
     * Compared case-insensitively with the EXPORT_DATA_VIEW setting. In this mode the page widens
     * to the widest result table, the PDF prints every row and column, and no XLSX child files are
     * written for row-based results.
     */
    public static final String SINGLE_PDF_TYPE = "SINGLE_PDF_FILE";

    /**
     * Any mode other than SINGLE_PDF_FILE and SINGLE_ZIP_FILE_BY_GROUP, this one included, takes
     * the link path: A4 width, four-column tables, child exports queued on the pool, and download
     * URLs pointing under audit-data.
     */
    public static final String SINGLE_PDF_WITH_LINK_TYPE = "SINGLE_PDF_FILE_WITH_LINK";

    /**
     * Also the fallback when neither this login nor the admin login has an export view set. Here
     * child files are written inline and the final PDF is handed to ZipUtility.makeZip together
     * with them and the export password.
     */
    public static final String SINGLE_ZIP_TYPE = "SINGLE_ZIP_FILE_BY_GROUP";

    /**
     * The test is strictly greater than, so a result of exactly 50 rows is printed whole with no
     * child file, while 51 rows print the first 50 and write all 51 to XLSX.
     */
    public static final Integer MIN_NO_OF_RESULT_ROWS = 50;

    /**
     * Keys are matched against the RISK_LEVEL_NAME value stored under admp.risk.reports.severity,
     * before it is localized. A level name missing from the map is drawn in black through
     * getOrDefault, both in the summary table and in each risk section.
     */
    public static HashMap<String, Color> riskSeverityvsColor = new HashMap<String, Color>()
    {
        {
            put("admp.workflow.view_request.priority.low", new Color(25, 126, 102));
            put("admp.workflow.view_request.priority.medium", new Color(191, 162, 21));
            put("admp.workflow.view_request.priority.high", new Color(219, 109, 39));
            put("admp.common.text.critical", new Color(232, 74, 92));
        }
    };

    /**
     * Builds the whole risk assessment export as one PDF (summary page, one section per risk,
     * appendix), and may also build spreadsheet child files. Any exception is printed and
     * swallowed, so the caller gets no error and the response may stay empty.
     */
    public static void exportRiskReport(final Long loginId, final String domainName, final String chartsImageLoc, final AdventNetResourceBundle rb, final String riskScoreSeverity, final HttpServletRequest request, final HttpServletResponse response, final int IAM_APP_ID) {
        try {
            // The setting for this login must exist: a null EXPORT_DATA_VIEW makes the
            // empty-string check below throw, and the outer catch then ends the export with
            // nothing written to the response.
            HashMap exportSettingsMap = ReportHandler.getExportSettings(loginId, RiskAssessmentConstants.RA_DASHBOARD_EXPORT_TYPE_REPORT_ID, null, false, false);
            String raDashboardExportType = (String) exportSettingsMap.get("EXPORT_DATA_VIEW");
            // An empty export view setting for this login falls back to the admin login's setting.
            // If the admin setting is also empty or null, SINGLE_ZIP_FILE_BY_GROUP is used.
            if (raDashboardExportType.equalsIgnoreCase("")) {
                exportSettingsMap = ReportHandler.getExportSettings(CommonUtil.ADMIN_LOGIN_ID, RiskAssessmentConstants.RA_DASHBOARD_EXPORT_TYPE_REPORT_ID, null, Boolean.valueOf(false), Boolean.valueOf(false));
                raDashboardExportType = (String) exportSettingsMap.get("EXPORT_DATA_VIEW");
            }
            // Example: login setting "" and admin setting "SINGLE_PDF_FILE" gives SINGLE_PDF_FILE;
            // both empty gives SINGLE_ZIP_FILE_BY_GROUP.
            final String exportDownloadType = ((raDashboardExportType != null) && (!raDashboardExportType.equalsIgnoreCase(""))) ? raDashboardExportType : "SINGLE_ZIP_FILE_BY_GROUP";
            // Child spreadsheet exports run on this pool unless the type is
            // SINGLE_ZIP_FILE_BY_GROUP. In the zip mode they run inline, because the files must
            // exist before they are zipped.
            final ExecutorService executorService = Executors.newFixedThreadPool(5);
            // One of the two system properties must be set, since new File(null) throws;
            // getCanonicalPath turns a relative home into an absolute one.
            final String productHome = new File(System.getProperty("product.home", System.getProperty("server.home"))).getCanonicalPath();
            // The download links built later cut each stored path at the "audit-data" segment, so
            // this folder name has to stay in the path.
            final String baseFolderPath = productHome + File.separator + "audit-data" + File.separator + "risk" + File.separator;
            // The returned folder receives listener exports and XLSX child files, and is also the
            // folder passed to ZipUtility.makeZip in zip mode.
            final String childFileStorageDir = SchedulerUtil.makeDirectory(loginId, 0l, "RiskAssessment_", baseFolderPath, false, false);
            // exportRiskReportResultsDetails adds every listener export path in every mode; this
            // method adds XLSX names and the final PDF in zip mode. Only the zip mode reads the
            // list.
            final ArrayList<String> toBeZippedFiles = new ArrayList<String>();
            // Runs the risk query and the per-report result queries. Every non-zip child export is
            // submitted to executorService here and later.
            final HashMap riskExportDetails = exportRiskReportDetails(loginId, domainName, rb, IAM_APP_ID, exportDownloadType, executorService, childFileStorageDir, request, response, toBeZippedFiles);
            // Keyed by risk id (Long) with one extra Integer entry for the width. If
            // exportRiskReportDetails failed before filling this map, the get or the unboxing
            // below throws and the outer catch ends the export.
            LinkedHashMap riskIDVsExportDetails = (LinkedHashMap) riskExportDetails.get("riskIDVsExportDetails");
            // pageColumnWidth is kept in the same map as the risk ids, so it must be removed
            // before the loop below walks the keys as risk ids.
            Integer pageColumnWidth = (Integer) riskIDVsExportDetails.remove("pageColumnWidth");
            // The 80 matches the 30 + 30 side margins plus slack. For example, a column width of
            // 900 gives a 980 point wide page.
            float pageWidth = pageColumnWidth + 80;
            // Only SINGLE_PDF_FILE widens the page to fit the full result table. The other types
            // use A4 width, because they print only the first four columns.
            if (!exportDownloadType.equalsIgnoreCase(SINGLE_PDF_TYPE)) {
                // Example: A4 width 595 makes both pageWidth and pageColumnWidth 595, so every
                // section table splits that width.
                pageWidth = pageColumnWidth = (int) PageSize.A4.getWidth();
            }
            final Document doc = new Document(new Rectangle(pageWidth, PageSize.A4.getHeight()));
            doc.setMargins(30, 30, 36, 50); // LEFT MARGIN, RIGHT MARGIN, TOP MARGIN, BOTTOM MARGIN
            // Each call gets its own random folder, so temp PDFs from two exports running at once
            // cannot collide.
            final String tempDir = productHome + File.separator + "temp" + File.separator + UUID.randomUUID().toString();
            new File(tempDir).mkdirs();
            String pdfFileName = tempDir + File.separator + "RiskAssessmentReportTemp.pdf";
            // The zip mode writes to its own temp file name, so it does not write over the temp
            // file used by the other export types.
            if (exportDownloadType.equalsIgnoreCase(SINGLE_ZIP_TYPE)) {
                pdfFileName = tempDir + File.separator + "RiskAssessmentReportZipTypeTemp.pdf";
            }
            // The writer has to exist before doc.open, because setEncryption and the page handler
            // set up below must be in place before the document is opened.
            final PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(pdfFileName));
            // Supplies "defaultFont" and "defaultBoldFont" for the user's locale and login; every
            // helper in this class reads the same two keys from this map.
            final HashMap<String, BaseFont> fontsInfo = ExportUtil.getFonts(rb.getLocale(), loginId);
            final BaseFont defaultFont =  fontsInfo.get("defaultFont");
            final BaseFont defaultBoldFont =  fontsInfo.get("defaultBoldFont");
            // Set up after the writer exists and before the document opens, so it is in place for
            // the first page.
            PdfPageHandler.initPageHandler(writer, defaultFont, 0, rb);
            // A null or empty password leaves the PDF unencrypted. The same value is passed to the
            // page count, the merge and makeZip, so all three agree on how the temp PDF was
            // written.
            final String password = PasswordUtil.getExportFilePassword(loginId);
            if (password != null && !password.equals("")) {
                // The same password is used as both the user and the owner password. The
                // permission and encryption values must stay the same as in fillAppendixPage and
                // the readers below, or the reopen with this password fails.
                writer.setEncryption(password.getBytes(), password.getBytes(), 2052, 2);
            }
            Image logoImg = null;
            // The returned path may carry quote characters, which are stripped before both the
            // file check and the image load.
            final String logoImgPath = JRFieldDesignUtil.getLogoPath("pdf");
            if (logoImgPath != null) {
                final File logoFile = new File(logoImgPath.replace("\"", ""));
                if (logoFile.exists()) {
                    logoImg = Image.getInstance(logoImgPath.replace("\"", ""));
                    // scaleToFit keeps the aspect ratio inside a 200 by 45 box; the same scaled
                    // Image is reused at the top of every risk section.
                    logoImg.scaleToFit(200f, 45f);
                    final PdfPTable logoImgTable = new PdfPTable(1);
                    final PdfPCell logoImgCell = new PdfPCell(logoImg);
                    logoImgCell.setBorder(0);
                    logoImgTable.addCell(logoImgCell);
                    logoImgTable.setWidthPercentage(100);
                    logoImgTable.setSpacingAfter(40f);
                    // The document is opened only when a logo is added here. The check below opens
                    // it when there is no logo.
                    doc.open();
                    doc.add(logoImgTable);
                }
            }
            if (!doc.isOpen()) {
                doc.open();
            }

            // Folder of the PNG icons used on the summary page and for the fail-to-run marker in
            // each section.
            final String imageLocation = productHome + File.separator + "webapps" + File.separator + "adsm" + File.separator + "images";
            // Must run before the section loop: it reads the title, severity and metrics entries
            // that the loop removes from each summary map, and it ends with a page break so the
            // first section starts on a fresh page.
            fillRiskAssessmentSummaryPage(loginId, domainName, doc, chartsImageLoc, rb, riskExportDetails, pageColumnWidth, riskScoreSeverity, imageLocation, IAM_APP_ID, fontsInfo);
            // One separator instance is added after each title and details table; a negative
            // offset draws the line below the text baseline.
            final LineSeparator lineSeparator = new LineSeparator();
            lineSeparator.setLineColor(new Color(228, 228, 228));
            lineSeparator.setLineWidth(1);
            lineSeparator.setOffset(-10f);
            int index = 0;
            // The map keeps query order (PRIORITY, then RISK_SUBCATEGORY_ID), so risk sections
            // follow the same order as the summary table rows.
            for (final Object riskId : riskIDVsExportDetails.keySet()) {
                index++;
                final HashMap riskDetails = (HashMap) riskIDVsExportDetails.get(riskId);
                final HashMap riskSummaryDetails = (HashMap) riskDetails.get("summaryDetails");
                // Defaults for a risk without result data. They let a failed risk take the same
                // layout path, which then prints only the failed text because resultRows stays
                // empty.
                ArrayList attributeList = new ArrayList();
                ArrayList resultRows = new ArrayList();
                Hashtable columnWidths = new Hashtable();
                Hashtable multipleValueSids = new Hashtable();
                ArrayList limitedAttributeList = new ArrayList();
                Hashtable limitedColumnWidths = new Hashtable();
                int reportId = 0;
                Long generationId = null;
                String exportedFilePath = "";
                String exportedFileName = "";
                boolean isFailedtorun = false;
                boolean isNoDataAvailable = false;
                // A risk that failed to run has an empty resultDetails map. It keeps all the
                // defaults above and shows only the failed-to-run text.
                if (riskDetails.get("resultDetails") != null) {
                    final HashMap riskResultDetails = (HashMap) riskDetails.get("resultDetails");
                    if (!riskResultDetails.isEmpty()) {
                        attributeList = (ArrayList) riskResultDetails.getOrDefault("attributeList", new ArrayList());
                        resultRows = (ArrayList) riskResultDetails.getOrDefault("resultRows", new ArrayList());
                        columnWidths = (Hashtable) riskResultDetails.getOrDefault("columnWidths", new Hashtable());
                        multipleValueSids = (Hashtable) riskResultDetails.getOrDefault("multipleValueSids", new Hashtable());
                        limitedAttributeList = (ArrayList) riskResultDetails.getOrDefault("limitedAttributeList", new ArrayList());
                        limitedColumnWidths = (Hashtable) riskResultDetails.getOrDefault("limitedColumnWidths", new Hashtable());
                        exportedFilePath = (String) riskResultDetails.getOrDefault("exportedFilePath", "");
                        exportedFileName = (String) riskResultDetails.getOrDefault("exportedFileName", "");
                        reportId = (int) riskResultDetails.getOrDefault("reportId", 0);
                        // The default is 0, not null. The Office 365 branch below resets this to
                        // null anyway.
                        generationId = (Long) riskResultDetails.getOrDefault("generationId", 0l);
                        isNoDataAvailable = (boolean) riskResultDetails.getOrDefault("isNoDataAvailable", false);
                    }
                }
                // Each section repeats the logo, with 20 points of space below it instead of the
                // 40 used on the first page.
                if (logoImg != null) {
                    final PdfPTable logoImgTable = new PdfPTable(1);
                    final PdfPCell logoImgCell = new PdfPCell(logoImg);
                    logoImgCell.setBorder(0);
                    logoImgTable.addCell(logoImgCell);
                    logoImgTable.setWidthPercentage(100);
                    logoImgTable.setSpacingAfter(20f);
                    doc.add(logoImgTable);
                }
                // Relative widths split 65/35 between title and link; with a 595 column width that
                // is about 387 and 208, and setWidthPercentage(100) stretches them across the
                // page.
                final float[] titleTableColwidths = { pageColumnWidth*0.65f, pageColumnWidth*0.35f };
                final PdfPTable titleTable = new PdfPTable(titleTableColwidths);
                // remove(), not get(): keys left in riskSummaryDetails are printed later as
                // content sections, so the title must not stay in the map.
                final String titleStr = (String) riskSummaryDetails.remove("admp.common.attrib_disp_name.title");
                final Font titleFont = new Font(defaultBoldFont);
                titleFont.setColor(Color.BLACK);
                final Chunk destinationChunk = new Chunk(rb.getString(titleStr), titleFont);
                // This destination name must equal the string the summary page's "read more" link
                // targets, which is the same title key.
                destinationChunk.setLocalDestination(titleStr);
                final Paragraph title = new Paragraph(destinationChunk);
                final PdfPCell titleCell = new PdfPCell(title);
                titleCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                titleCell.setBorder(0);
                // Starts as an empty paragraph whose default font is the regular 12 pt black font
                // from getParagraph.
                final Paragraph backLink = getParagraph(fontsInfo);
                final String subCategoryName = rb.getString(RiskReportUtil.getRiskSubCategoryName(riskId));
                final Font backLinkFont = new Font(defaultFont);
                backLinkFont.setColor(new Color(78,164,199));
                // This jumps back to the sub-category heading anchor created in
                // fillRiskAssessmentSummaryPage. Both names come from rb.getString of the same
                // sub-category key.
                backLink.add( new Chunk(rb.getString("admp.risk.report.export.view_all"), backLinkFont).setLocalGoto(subCategoryName));
                final PdfPCell backLinkCell = new PdfPCell(backLink);
                backLinkCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                backLinkCell.setBorder(0);
                titleTable.addCell(titleCell);
                titleTable.addCell(backLinkCell);
                titleTable.setWidthPercentage(100);
                doc.add(titleTable);
                doc.add(lineSeparator);
                final float[] riskSeverityDetailsTableColWidths = new float[3];
                // For example, a 600 point column width gives three columns of 200.
                final float riskSeverityDetailsTableColWidth = pageColumnWidth / 3;
                Arrays.fill(riskSeverityDetailsTableColWidths, riskSeverityDetailsTableColWidth);
                final PdfPTable riskSeverityDetailsTable = new PdfPTable(riskSeverityDetailsTableColWidths);
                // The header row and the value row both walk this list, so the same index yields a
                // header and its value.
                final ArrayList<String> riskSeverityDetailsHeaders = new ArrayList<String>();
                riskSeverityDetailsHeaders.add("admp.risk.reports.severity");
                riskSeverityDetailsHeaders.add("admp.risk.reports.weight");
                riskSeverityDetailsHeaders.add("admp.risk.reports.risk_metrics");
                for (int i = 0; i < riskSeverityDetailsHeaders.size(); i++) {
                    final String riskSeverityDetailsHeader = riskSeverityDetailsHeaders.get(i);
                    final PdfPCell riskSeverityDetailsHeaderCell = new PdfPCell();
                    final Font headerFont = new Font(defaultFont);
                    headerFont.setColor(new Color(142, 142, 142));
                    riskSeverityDetailsHeaderCell.addElement(new Paragraph(rb.getString(riskSeverityDetailsHeader), headerFont));
                    riskSeverityDetailsHeaderCell.setPaddingLeft(12f);
                    riskSeverityDetailsHeaderCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    riskSeverityDetailsHeaderCell.setBorder(0);
                    // The last column gets no dotted right edge, so the dividers appear only
                    // between columns.
                    if (i != riskSeverityDetailsHeaders.size() - 1) {
                        riskSeverityDetailsHeaderCell.setCellEvent(new RightDottedCellEvent());
                    }
                    riskSeverityDetailsTable.addCell(riskSeverityDetailsHeaderCell);
                }
                // Read before the removal loop below, which deletes this key from the summary map.
                final String riskLevel = (String) riskSummaryDetails.get("admp.risk.reports.severity");
                final Color severityTextcolur = riskSeverityvsColor.getOrDefault(riskLevel, Color.BLACK);
                for (int i = 0; i < riskSeverityDetailsHeaders.size(); i++) {
                    final String riskSeverityDetailsHeader = riskSeverityDetailsHeaders.get(i);
                    // Each header key is removed so the content loop below skips severity, weight
                    // and metrics. risk_metrics is also filtered there by name.
                    final String riskSeverityDetailsHeaderValue = (String) riskSummaryDetails.remove(riskSeverityDetailsHeader);
                    final Paragraph riskSeverityDetailsValueParagraph = new Paragraph();
                    // 15 pt bold is the default for values; the severity value replaces it with
                    // the same size in its severity color.
                    riskSeverityDetailsValueParagraph.setFont(new Font(defaultBoldFont, 15.0f));
                    // The fail-to-run marker exists only under the risk_metrics key. Severity and
                    // weight still print normally.
                    if (riskSeverityDetailsHeaderValue.equalsIgnoreCase("admp.risk.reports.fail_to_run")) {
                        // This flag later selects the failed-to-run result text ahead of every
                        // other result message for this section.
                        isFailedtorun = true;
                        final String failToRunImgLoc = imageLocation + File.separator + "risk-assessment-fail-to-run-icon.png";
                        final Image failToRunImg = Image.getInstance(failToRunImgLoc.replace("\"", ""));
                        // The icon is forced to 12 by 12 points and placed on the baseline through
                        // the zero offsets of the image chunk.
                        failToRunImg.scaleAbsolute(12, 12);
                        // Two leading spaces separate the icon from the localized text.
                        Phrase text = new Phrase("  " + rb.getString(riskSeverityDetailsHeaderValue));
                        riskSeverityDetailsValueParagraph.add(new Chunk(failToRunImg, 0, 0));
                        riskSeverityDetailsValueParagraph.add(text);
                    } else {
                        if (riskSeverityDetailsHeader.equalsIgnoreCase("admp.risk.reports.severity")) {
                            riskSeverityDetailsValueParagraph.setFont(new Font(defaultBoldFont, 15.0f, 0, severityTextcolur));
                            riskSeverityDetailsValueParagraph.add(rb.getString(riskSeverityDetailsHeaderValue));
                        } else {
                            riskSeverityDetailsValueParagraph.add(rb.getString(riskSeverityDetailsHeaderValue));
                        }
                    }
                    final PdfPCell riskSeverityDetailsValueCell = new PdfPCell();
                    riskSeverityDetailsValueCell.addElement(riskSeverityDetailsValueParagraph);
                    riskSeverityDetailsValueCell.setPaddingLeft(12f);
                    riskSeverityDetailsValueCell.setBorder(0);
                    riskSeverityDetailsValueCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    if (i != riskSeverityDetailsHeaders.size() - 1) {
                        riskSeverityDetailsValueCell.setCellEvent(new RightDottedCellEvent());
                    }
                    riskSeverityDetailsTable.addCell(riskSeverityDetailsValueCell);
                }
                riskSeverityDetailsTable.setSpacingBefore(20f);
                riskSeverityDetailsTable.setSpacingAfter(0f);
                riskSeverityDetailsTable.setWidthPercentage(100);
                doc.add(riskSeverityDetailsTable);
                doc.add(lineSeparator);
                // Prints the remaining summary keys in insertion order: description, likelihood,
                // remediation. Security frameworks are shown separately as a list.
                for (final Object contentTitles : riskSummaryDetails.keySet()) {
                    String contentTitleStr = contentTitles.toString();
                    if (!contentTitleStr.equalsIgnoreCase("admp.risk.reports.security_frameworks") && !contentTitleStr.equalsIgnoreCase("admp.risk.reports.risk_metrics")) {
                        final Font contentTitleFont = new Font(defaultBoldFont);
                        contentTitleFont.setColor(Color.BLACK);
                        final Paragraph contentTitle = new Paragraph(rb.getString(contentTitleStr), contentTitleFont);
                        contentTitle.setSpacingBefore(10f);
                        doc.add(contentTitle);
                        final Font contentFont = new Font(defaultFont);
                        contentFont.setColor(Color.BLACK);
                        // Both the heading and the stored value go through rb.getString, so
                        // description, likelihood and remediation columns are read as resource
                        // keys.
                        final Paragraph content = new Paragraph(rb.getString((String) riskSummaryDetails.get(contentTitleStr)), contentFont);
                        content.setSpacingBefore(10f);
                        doc.add(content);
                    }
                }
                final JSONArray securityFramework = (JSONArray) riskSummaryDetails.get("admp.risk.reports.security_frameworks");
                // Each JSON object maps a framework name to an array of technique names. The
                // techniques are printed as a nested numbered list.
                if (securityFramework.length() != 0) {
                    final Font listTitleFont = new Font(defaultBoldFont);
                    listTitleFont.setColor(Color.BLACK);
                    final Paragraph listTile = new Paragraph(rb.getString("admp.risk.reports.security_frameworks"), listTitleFont);
                    listTile.setSpacingBefore(10f);
                    listTile.setSpacingAfter(5f);
                    doc.add(listTile);
                    final List list = new List();
                    list.setSymbolIndent(12);
                    // An empty chunk as the list symbol hides the bullet on framework names, while
                    // each nested technique list is numbered from 1.
                    list.setListSymbol(new Chunk(""));
                    list.setIndentationLeft(20);
                    for (int i = 0; i < securityFramework.length(); i++) {
                        final JSONObject securityFW = (JSONObject) securityFramework.get(i);
                        // One JSON object may hold several frameworks; each becomes its own list
                        // item with its own technique list.
                        for (final String frameWorks : securityFW.keySet()) {
                            final ListItem frameWorkList = new ListItem(frameWorks);
                            list.add(frameWorkList);
                            final List techniquesList = new List();
                            techniquesList.setSymbolIndent(12);
                            techniquesList.setNumbered(true);
                            techniquesList.setIndentationLeft(20);
                            for (final Object techniques : securityFW.getJSONArray(frameWorks)) {
                                // Each technique is cast to String; a non-string entry throws and
                                // the outer catch ends the export.
                                techniquesList.add((String) techniques);
                            }
                            frameWorkList.add(techniquesList);
                        }
                    }
                    doc.add(list);
                }
                final Font resultTitleFont = new Font(defaultBoldFont);
                resultTitleFont.setColor(Color.BLACK);
                // Heading above the result message, the row-count line and the table.
                final Paragraph resultTitle = new Paragraph(rb.getString("admp.risk.reports.result"), resultTitleFont);
                resultTitle.setFont(resultTitleFont);
                resultTitle.setSpacingBefore(10f);
                resultTitle.setSpacingAfter(5f);
                doc.add(resultTitle);

                // For Office 365 the export settings are looked up without a generation id.
                if (IAM_APP_ID == FcLayoutConstants.OFFICE_365_APPID) {
                    generationId = null;
                }

                // Stays empty for listener-exported reports. Otherwise it is filled below, and
                // when it is not blank it selects the result_with_settings message.
                String settingsInputText = "";
                HashMap<String, Object> childFileExportSettings = new HashMap<String, Object>();
                // Export settings apply only to reports built here from rows. Listener-exported
                // reports (exportedFilePath set) already wrote their own file.
                if (exportedFilePath.equalsIgnoreCase("")) {
                    childFileExportSettings = ReportHandler.getExportSettings(loginId, reportId, generationId, false);
                    if (IAM_APP_ID == FcLayoutConstants.OFFICE_365_APPID) {
                        // Office 365 builds the text from risk id, login, domain and report; AD
                        // reads riskInputSettings from the settings map, which must hold that key
                        // or toString throws.
                        settingsInputText = RiskReportUtil.getRiskReportSettingsInputTextForExport((Long) riskId, loginId, domainName, reportId, rb);
                    } else {
                        settingsInputText = childFileExportSettings.get("riskInputSettings").toString();
                    }
                }

                // Message precedence: failed to run, then settings text, then listener file, then
                // the plain count. Example: a risk with 120 rows and non-blank settings text S
                // gets result_with_settings filled with the localized title, 120 and S.
                Paragraph ResultContent = getParagraph(fontsInfo);
                if (isFailedtorun) {
                    ResultContent.add(rb.getString("admp.risk.report.export_result.failed_to_run"));
                }
                else if (!(settingsInputText.isEmpty() || settingsInputText.trim().equalsIgnoreCase(""))) {
                    // Arguments go to MessageFormat in order: title, row count, settings text.
                    // MessageFormat formats the count with the default locale's grouping, so 1200
                    // rows may print as "1,200".
                    ResultContent.add(MessageFormat.format(rb.getString("admp.risk.report.export.result_with_settings"), rb.getString(titleStr), ((resultRows != null) && (resultRows.size() > 0)) ? resultRows.size() : 0, settingsInputText));
                }
                else if(!exportedFilePath.equalsIgnoreCase("")) {
                    // In this branch the text goes into its own paragraph, added just below;
                    // ResultContent stays empty but is still added afterward.
                    Paragraph result = getParagraph(fontsInfo);
                    if (!isNoDataAvailable) {
                        // Zip mode prints only the file name, since the file travels inside the
                        // same archive.
                        if (exportDownloadType.equalsIgnoreCase(SINGLE_ZIP_TYPE)) {
                            result.add(MessageFormat.format(rb.getString("admp.risk.report.security_indicator.result_text"), rb.getString(titleStr)) + " " + exportedFileName);
                        } else {
                            // The link path starts at the "audit-data" segment of the storage
                            // path, which the download action takes as its path parameter.
                            final String linkPath = exportedFilePath.substring(exportedFilePath.indexOf("audit-data"));
                            final String productUrl = EnvUtil.getProductURL();
                            // The path is URL-encoded as a query value, while the visible anchor
                            // text is the unencoded path from audit-data on.
                            final String url = productUrl + "/Report.do?methodToCall=download&path=" + URLUtil.encodeURIComponent(linkPath);
                            result.add(MessageFormat.format(rb.getString("admp.risk.report.security_indicator.result_text"), rb.getString(titleStr)));
                            Font pathFont = new Font(defaultFont);
                            pathFont.setStyle(Font.UNDERLINE);
                            final Anchor anchor = new Anchor(linkPath, pathFont);
                            anchor.setReference(url);
                            result.add(anchor);
                        }
                    } else {
                        // isNoDataAvailable comes from a risk level of 0, so no link or file name
                        // is printed even though the listener export was started.
                        result.add(MessageFormat.format(rb.getString("admp.risk.report.security_indicator.no_obj_result_text"), rb.getString(titleStr)));
                    }
                    doc.add(result);
                }
                else {
                    // Plain count for reports built from rows; an empty list prints 0.
                    ResultContent.add(MessageFormat.format(rb.getString("admp.risk.report.export.result"), rb.getString(titleStr), (resultRows != null && resultRows.size() > 0) ? resultRows.size() : 0));
                }
                doc.add(ResultContent);

                // A report with no rows gets only the text line and no table.
                if ((resultRows != null) && (resultRows.size() > 0)) {
                    final String fileType = "xlsx";
                    // The localized title becomes the file name inside childFileStorageDir, so two
                    // risks with the same title would produce the same file name.
                    String childFileName = childFileStorageDir + File.separator + rb.getString(titleStr) + "." + fileType;
                    // Over 50 rows, non-single-PDF modes also write the full result to an XLSX
                    // child file and print only the first 50 rows.
                    final Boolean isRowsExceeded = (resultRows.size() > MIN_NO_OF_RESULT_ROWS);
                    // SINGLE_PDF_FILE keeps these full lists and widths; every other mode swaps
                    // them for the limited ones below.
                    ArrayList tableResultRows = resultRows;
                    ArrayList tableAttribList = attributeList;
                    Hashtable tableColumnWidths = columnWidths;
                    if (!exportDownloadType.equalsIgnoreCase(SINGLE_PDF_TYPE)) {
                        if (isRowsExceeded) {
                            final Paragraph childFilePath = getParagraph(fontsInfo);
                            String savedText = rb.getString("admp.risk.report.export.saved_to") + " ";
                            if (exportDownloadType.equalsIgnoreCase(SINGLE_ZIP_TYPE)) {
                                // In zip mode the text names the file inside the archive, not a
                                // link, since the file ships in the same zip.
                                childFileName = rb.getString(titleStr) + "." + fileType;
                                savedText = rb.getString("admp.risk.report.export.saved_as") + " ";
                                childFilePath.add(savedText + rb.getString(titleStr) + "." + fileType);
                            } else {
                                final String linkPath = childFileName.substring(childFileName.indexOf("audit-data"));
                                final String productUrl = EnvUtil.getProductURL();
                                final String url = productUrl + "/Report.do?methodToCall=download&path=" + URLUtil.encodeURIComponent(linkPath);
                                childFilePath.add(savedText);
                                Font pathFont = new Font(defaultFont);
                                pathFont.setStyle(Font.UNDERLINE);
                                final Anchor anchor = new Anchor(linkPath, pathFont);
                                anchor.setReference(url);
                                childFilePath.add(anchor);
                            }
                            doc.add(childFilePath);

                            System.out.println("Rows Exceeded - Going to create Child files (XLSX) : Risk Title : " + titleStr);
                            // Must be present in the settings map or toString throws; the Office
                            // 365 branch below replaces it with the report's localized
                            // DESCRIPTION.
                            String description = childFileExportSettings.get("description").toString();
                            // These casts fail if the settings lack the keys. The outer catch then
                            // stops the whole export.
                            final boolean showLogo = (boolean) childFileExportSettings.get("showLogo");
                            final boolean showSerialNumber = (boolean) childFileExportSettings.get("showSerialNumber");
                            String genTime = "";
                            if (IAM_APP_ID == FcLayoutConstants.OFFICE_365_APPID) {
                                // The tenant domain id scopes the generation lookups for the
                                // mapped reports.
                                Long o365DomainId = O365MgmtHandler.getWaadDomainId(domainName);
                                final Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
                                description = rb.getString((String) reportDetailsRow.get("DESCRIPTION"));
                                // With no mapped report ids, or when any of them lacks generation
                                // details, genTime stays empty and the child file header shows no
                                // date.
                                final ArrayList<Long> ompReportIds = RiskReportUtil.getADMPVsOMPReportMapping(reportId);
                                if (!ompReportIds.isEmpty()) {
                                    Hashtable<Long, JSONObject> reportGenDetails = O365ReportResultUtil.getReportGenerationDetailsForOMP(ompReportIds, o365DomainId, loginId, rb);
                                    // Generation time is set only when every mapped report has
                                    // generation details. The last non-empty one wins.
                                    if (reportGenDetails.size() == ompReportIds.size()) {
                                        for (Long riskReportId : ompReportIds) {
                                            JSONObject object = reportGenDetails.get(riskReportId);
                                            if (object != null && !object.isEmpty()) {
                                                genTime = (String) object.get("genTime");
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Needs a generation row for this id; its CREATION_TIME is
                                // formatted with the login's date format, and a missing row throws
                                // and ends the export.
                                final Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                                final Long time = (Long) row.get("CREATION_TIME");
                                genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
                            }
                            // In zip mode REPORT_FILE_NAME holds only the bare file name, which is
                            // the same string added to the zip list below.
                            HashMap<String, Object> inputParams = new HashMap<String, Object>();
                            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
                            inputParams.put("desc", description);
                            inputParams.put("showLogo", showLogo);
                            inputParams.put("showSerialNumber", showSerialNumber);
                            inputParams.put("loginId", loginId);
                            inputParams.put("REPORT_FILE_NAME", childFileName);
                            inputParams.put("saveExport", true);
                            inputParams.put("domainTxt", rb.getString("admp.mgmt.fc_layout_common.text_domain"));
                            inputParams.put("domain", domainName);
                            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
                            inputParams.put("date", genTime);
                            inputParams.put("fileName", titleStr);
                            inputParams.put("reportName", rb.getString(titleStr));
                            inputParams.put("reportList", "true");
                            inputParams.put("tableKey", "OBJECT_GUID");
                            // The full attribute list, rows and widths go to the child file, so
                            // the XLSX holds every row and column even though the PDF shows four
                            // columns and 50 rows.
                            ExportDataSource childFileDS = new ExportDataSource(inputParams, attributeList, resultRows, multipleValueSids, columnWidths, null);
                            // Called with null request and response for the xlsx type, so nothing
                            // is tied to the current HTTP exchange.
                            childFileDS.handleRequestAndResponseParameters(null, null, fileType);
                            final ADMPExportFactory aef = new ADMPExportFactory();
                            // May yield null; both branches then skip the export, yet the file
                            // name is still printed and, in zip mode, still listed.
                            final ADMPExport childFileObj = aef.createExportInstance(fileType);
                            // In zip mode the file is written before it is added to the zip list.
                            // In link mode it is written in the background and waited for before
                            // the response is sent.
                            if (exportDownloadType.equalsIgnoreCase(SINGLE_ZIP_TYPE)) {
                                if (childFileObj != null) {
                                    childFileObj.startCustomExport(childFileDS);
                                }
                                toBeZippedFiles.add(childFileName);
                            } else {
                                // The queued task captures childFileDS and childFileObj; it is
                                // waited for only through the shutdown and wait at the end of this
                                // method.
                                executorService.submit(() -> {
                                    if (childFileObj != null) {
                                        childFileObj.startCustomExport(childFileDS);
                                    }
                                });
                            }
                            // The copy keeps the table independent of the full list that the
                            // background export is still reading.
                            tableResultRows = new ArrayList(resultRows.subList(0, MIN_NO_OF_RESULT_ROWS));
                        }
                        // Every non-single-PDF mode prints the limited (four-column) layout,
                        // whether or not rows were cut.
                        tableAttribList = limitedAttributeList;
                        tableColumnWidths = limitedColumnWidths;
                    }

                    Paragraph tableCountInfo = getParagraph(fontsInfo);
                    // Example: 120 rows in link mode prints 50 out of 120; in single-PDF mode it
                    // prints 120 out of 120.
                    tableCountInfo.add(MessageFormat.format(rb.getString("admp.risk.report.export.showing_out_of_objects"), tableResultRows.size(), resultRows.size()));
                    tableCountInfo.setSpacingBefore(30f);
                    doc.add(tableCountInfo);
                    // getTable can return null if it fails. completeRow then throws into the outer
                    // catch.
                    final PdfPTable table = getTable(new JSONArray(tableAttribList), tableResultRows, multipleValueSids, doc, tableColumnWidths, pageColumnWidth, rb, loginId, fontsInfo);
                    table.setSpacingBefore(20f);
                    // completeRow fills an unfinished last row with default cells, so a short
                    // final row is still drawn.
                    table.completeRow();
                    doc.add(table);
                }
                // A page break goes between risks, not after the last one.
                if (index < riskIDVsExportDetails.size()) {
                    doc.newPage();
                }
            }
            // Closing the document finishes the temp file; it has to be complete before it is
            // reopened for the page count and the merge.
            doc.close();
            writer.close();
            // The main PDF's page count offsets the appendix page numbers so the footers run on
            // from the main PDF.
            final int numberOfTotalPages = getNumberOfTotalPages(pdfFileName, password);
            // The appendix path is a resource string, so each locale can point to its own appendix
            // PDF.
            final String appendixFile = rb.getString("admp.risk.risk_score_calculated_pdf");
            final String pageAddedAppendixFile = tempDir + File.separator + "PageAddedAppendix.pdf";
            // Written at the same page width as the report, so merged pages have matching widths.
            createPageNumAddedAppendix(pageWidth, appendixFile, pageAddedAppendixFile, numberOfTotalPages, fontsInfo, rb);
            final ArrayList<String> fileNames = new ArrayList<String>();
            fileNames.add(pdfFileName);
            fileNames.add(pageAddedAppendixFile);
            final String resultExportFile = tempDir + File.separator + "ADSMRiskReport.pdf";
            // Reads the temp PDF with the password plus the numbered appendix and writes
            // resultExportFile; it catches its own errors, so a failed merge leaves that file
            // missing or partial.
            fillAppendixPage(pageWidth, resultExportFile, password, pdfFileName, pageAddedAppendixFile, response, exportDownloadType);
            if (exportDownloadType.equalsIgnoreCase(SINGLE_ZIP_TYPE)) {
                toBeZippedFiles.add(resultExportFile);
                // In zip mode the archive is the response; the PDF is not also sent on its own.
                ZipUtility.makeZip(childFileStorageDir, password, toBeZippedFiles, response, "RiskAssessmentReports.zip");
            } else {
                executorService.shutdown();
                // Busy-waits until every background export (listener and child files) is done, so
                // the linked files exist before the PDF is sent.
                while (!executorService.isTerminated()) {
                    ;
                }
                // A null response still builds and cleans up the files but sends nothing.
                if (response != null) {
                    Files.copy(Paths.get(resultExportFile), response.getOutputStream());
                }
            }
            // Only the three temp PDFs are deleted here; files in childFileStorageDir stay, since
            // the download links point at them.
            final ArrayList tempFileList = new ArrayList();
            tempFileList.add(pdfFileName);
            tempFileList.add(resultExportFile);
            tempFileList.add(pageAddedAppendixFile);
            DeleteUtil.deleteFile(tempFileList);
            // File.delete removes a folder only when it is empty, which holds after the three
            // deletes if nothing else was written there.
            new File(tempDir).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads all risks for the app with their latest results and builds per-risk summary and result
     * maps. It also builds the overall counts and severity lookups for the summary page. On error
     * it returns whatever was filled so far, and may lack the keys the caller needs.
     */
    public static HashMap exportRiskReportDetails(final Long loginId, final String domainName, final AdventNetResourceBundle rb, final int IAM_APP_ID, final String exportDownloadType, final ExecutorService executorService, final String resultListsFilePath, final HttpServletRequest request, final HttpServletResponse response, final ArrayList<String> toBeZippedFiles)
    {
        Connection connection = null;
        DataSet dataSet = null;
        // Keeps rows in query order with risk ids as keys; the pageColumnWidth entry is added at
        // the end.
        final LinkedHashMap riskIDVsExportDetails = new LinkedHashMap();
        final HashMap riskExportDetails = new HashMap();
        // Starts at 0. Each result call starts from the A4 width and returns the larger value, so
        // the first evaluated risk raises this to at least 595; if no risk is evaluated it stays
        // 0.
        Integer pageColumnWidth = 0;
        // Lookups for the summary page: level name to image stem, summary key to count, and level
        // id (as a string) to level name.
        JSONObject riskLevelNamevsLevelImg = new JSONObject();
        JSONObject overallSummaryCount = new JSONObject();
        JSONObject riskLevelIDvsLevelName = new JSONObject();
        int evaluatedCount = 0;
        int failtorunCount = 0;
        try {
            // AD results come from ADSMRiskResults, Office 365 results from ADSMO365RiskResults;
            // the rest of the query uses whichever name is chosen here.
            String riskResultTable = "ADSMRiskResults";
            if (IAM_APP_ID == FcLayoutConstants.OFFICE_365_APPID) {
                riskResultTable = "ADSMO365RiskResults";
            }
            // With neither the license nor the limited-feature flag set, the loop below drops the
            // limited risks entirely.
            boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed(LicenseUtil.RISK_ASSESSEMENT);
            final boolean isLimited = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ADMP_LIMITED_FEATURE_UPDATE"));
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRisk"));
            query.addSelectColumn(Column.getColumn("ADSMRisk", "*"));
            query.addSelectColumn(Column.getColumn(riskResultTable, "*"));
            query.addSelectColumn(Column.getColumn("ADSMRiskReportMapping", "*"));
            query.addSelectColumn(Column.getColumn("ADSMRiskLevel", "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMRisk", "PRIORITY"), true));
            final SelectQuery riskResultsQuery = new SelectQueryImpl(Table.getTable(riskResultTable));
            riskResultsQuery.addSelectColumn(Column.getColumn(riskResultTable, "*"));
            // AD results are matched by domain name and login id; any other app id is handled as
            // Office 365 and matched by tenant domain id alone.
            if (IAM_APP_ID == FcLayoutConstants.ACTIVE_DIRECTORY_APPID) {
                Criteria riskResultsCriteria = new Criteria(Column.getColumn(riskResultTable, "DOMAIN_NAME"), domainName, 0);
                riskResultsCriteria = riskResultsCriteria.and(new Criteria(Column.getColumn(riskResultTable, "LOGIN_ID"), loginId, 0));
                riskResultsQuery.setCriteria(riskResultsCriteria);
            } else {
                final Long o365DomainId = O365MgmtHandler.getWaadDomainId(domainName);
                final Criteria riskResultsCriteria = new Criteria(Column.getColumn(riskResultTable, "WAAD_DOMAIN_ID"), o365DomainId, 0);
                riskResultsQuery.setCriteria(riskResultsCriteria);
            }
            final DerivedTable riskResultsTable = new DerivedTable(riskResultTable, riskResultsQuery);
            // Added after PRIORITY, so sub-category only orders risks that share a priority.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMRisk", "RISK_SUBCATEGORY_ID"), true));
            // The risk results are joined through a derived table that is already filtered to this
            // domain (and login for AD). Join type 1 keeps risks with no result row, which then
            // show as failed to run.
            query.addJoin(new Join(Table.getTable("ADSMRisk"), riskResultsTable, new String[] { "RISK_ID" }, new String[] { "RISK_ID" }, 1));
            // These joins bring in report and level columns and link through sub-category to
            // category, so the category app-id filter can apply.
            query.addJoin(new Join("ADSMRisk", "ADSMRiskReportMapping", new String[] { "RISK_ID" }, new String[] { "RISK_ID" }, 2));
            query.addJoin(new Join("ADSMRisk", "ADSMRiskLevel", new String[] { "RISK_LEVEL_ID" }, new String[] { "RISK_LEVEL_ID" }, 2));
            query.addJoin(new Join("ADSMRisk", "ADSMRiskSubCategory", new String[] { "RISK_SUBCATEGORY_ID" }, new String[] { "RISK_SUBCATEGORY_ID" }, 2));
            query.addJoin(new Join("ADSMRiskSubCategory", "ADSMRiskCategory", new String[] { "RISK_CATEGORY_ID" }, new String[] { "RISK_CATEGORY_ID" }, 2));
            // The second setCriteria replaces this one. Only the category app-id filter is
            // applied.
            query.setCriteria(new Criteria(Column.getColumn("ADSMRisk", "IAM_APP_ID"), Integer.valueOf(IAM_APP_ID), 0));
            query.setCriteria(new Criteria(Column.getColumn("ADSMRiskCategory", "IAM_APP_ID"), Integer.valueOf(IAM_APP_ID), 0));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // The data set and connection opened here are released in the finally block on every
            // path.
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                final HashMap exportDetails = new HashMap();
                final LinkedHashMap riskReportSummaryDetails = new LinkedHashMap();
                final Long riskId = (Long)dataSet.getValue("RISK_ID");
                final Long riskSubCatId = (Long)dataSet.getValue("RISK_SUBCATEGORY_ID");
                // Unboxing requires a non-null REPORT_ID for every row.
                final int reportId = (int)dataSet.getValue("REPORT_ID");
                // Without a license and outside limited mode, risks in LIMITED_RISK_IDS are
                // skipped completely, including in the counts.
                if (!isLicensed && !isLimited && Arrays.asList(RiskAssessmentConstants.LIMITED_RISK_IDS).contains(riskId)) {
                    continue;
                }
                // Only AD rows carry a generation id. Office 365 keeps -1.
                Long genId = -1L;
                if (IAM_APP_ID == FcLayoutConstants.ACTIVE_DIRECTORY_APPID) {
                    genId = (Long)dataSet.getValue("GENERATION_ID");
                }
                // Null when no result row matched the derived table; that case falls into the
                // failed-to-run branch below.
                final Double riskLevel = (Double)dataSet.getValue("RISK_LEVEL");
                final boolean isCustomReport = (boolean)dataSet.getValue("IS_CUSTOM_REPORT");
                final JSONArray securityFW = RiskReportUtil.getRiskSecurityFrameworkDetails(riskId, rb);
                // A resource key; in the prefixed cases it becomes localized text. Either way the
                // same value serves as the section's link destination and the summary's read-more
                // target.
                String riskName = (String) dataSet.getValue("RISK_NAME");
                // Privileged and non-privileged sub-category risks get a prefix. The group-level
                // privileged risks listed here keep their plain name.
                if (riskSubCatId.equals(RiskAssessmentConstants.ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID) || riskSubCatId.equals(RiskAssessmentConstants.O365_ADMINISTRATIVE_USERS_RISK_SUB_CATEGORY_ID)) {
                    if (!(riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_GROUP_MEMBERS_RISK_ID) || riskId.equals(RiskAssessmentConstants.HIGH_NO_OF_PRIVILEGED_O365_USERS_RISK_ID) || riskId.equals(RiskAssessmentConstants.HIGH_NO_OF_O365_GLOBAL_ADMINISTRATORS_RISK_ID))) {
                        riskName = rb.getString("admp.risk.reports.privileged_risk") + " " + rb.getString(riskName);
                    }
                } else if (riskSubCatId.equals(RiskAssessmentConstants.NON_ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID) || riskSubCatId.equals(RiskAssessmentConstants.O365_NON_ADMINISTRATIVE_USERS_RISK_SUB_CATEGORY_ID)) {
                    riskName = rb.getString("admp.risk.reports.non_privileged_risk") + " " + rb.getString(riskName);
                }

                riskReportSummaryDetails.put("admp.common.attrib_disp_name.title", riskName);
                final String riskLevelName = (String) dataSet.getValue("RISK_LEVEL_NAME");
                final String riskLevelImg = (String) dataSet.getValue("RISK_LEVEL_IMG");
                // Stored later as a string JSON key in riskLevelIDvsLevelName.
                final Integer riskLevelId = (Integer)dataSet.getValue("RISK_LEVEL_ID");
                riskReportSummaryDetails.put("admp.risk.reports.severity", riskLevelName);
                // WEIGHT must be non-null, since toString is called on it.
                riskReportSummaryDetails.put("admp.risk.reports.weight", dataSet.getValue("WEIGHT").toString());
                riskReportSummaryDetails.put("admp.mgmt.comp_mgmt.mod_gen_attribs.input.desc", dataSet.getValue("DESCRIPTION"));
                riskReportSummaryDetails.put("admp.risk.reports.likelihood_of_compromise", dataSet.getValue("LIKELIHOOD_OF_OCCURRENCE"));
                riskReportSummaryDetails.put("admp.risk.reports.remediation_measures", dataSet.getValue("REMEDIATION_MEASURES"));
                // The only non-string entry in the summary map; the section loop skips it by key
                // and prints it as a list instead.
                riskReportSummaryDetails.put("admp.risk.reports.security_frameworks", securityFW);
                final String statusMessage = (String) dataSet.getValue("STATUS_MESSAGE");
                // A risk counts as evaluated only if it has a level and no status message.
                // Otherwise it is counted as failed to run.
                if (riskLevel != null && (statusMessage == null || statusMessage.equalsIgnoreCase(""))) {
                    // Values strictly between 0 and 1 show as "< 1%". Any other value is rounded,
                    // for example 42.6 shows as "43%".
                    if (riskLevel > 0 && riskLevel < 1) {
                        riskReportSummaryDetails.put("admp.risk.reports.risk_metrics", "< 1%");
                    } else {
                        riskReportSummaryDetails.put("admp.risk.reports.risk_metrics", String.format("%.0f", riskLevel) + "%");
                    }
                    // pageColumnWidth is passed as the running maximum; the larger width comes
                    // back only through the returned map.
                    final HashMap riskReportResultDetails = exportRiskReportResultsDetails(reportId, genId, loginId, isCustomReport, pageColumnWidth, rb, domainName, resultListsFilePath, toBeZippedFiles, exportDownloadType, executorService, request, response);
                    // A level of 0 means the risk found no objects, so the section shows the
                    // no-objects text.
                    if (riskLevel == 0) {
                        riskReportResultDetails.put("isNoDataAvailable", true);
                    }
                    // The width only grows. Each result call gets the running maximum and returns
                    // it when larger.
                    if (riskReportResultDetails.containsKey("pageColumnWidth")) {
                        pageColumnWidth = (int) riskReportResultDetails.remove("pageColumnWidth");
                    }
                    exportDetails.put("resultDetails", riskReportResultDetails);
                    evaluatedCount += 1;
                    // Overwritten with a number on each evaluated risk; the final text form is set
                    // after the loop.
                    overallSummaryCount.put("admp.risk.reports.evaluated", evaluatedCount);
                    // optLong gives 0 for a new severity, so the first risk of a level counts as
                    // 1.
                    Long riskLevelCount = overallSummaryCount.optLong(riskLevelName);
                    // Example: two evaluated risks with the same level name L leave L mapped to 2.
                    overallSummaryCount.put(riskLevelName, ++riskLevelCount);
                } else {
                    // The key itself is stored as the value, so exportRiskReport and the summary
                    // page both recognize a failed risk by this exact string.
                    riskReportSummaryDetails.put("admp.risk.reports.risk_metrics", "admp.risk.reports.fail_to_run");
                    // An empty result map is what exportRiskReport treats as having no result
                    // data.
                    exportDetails.put("resultDetails", new HashMap());
                    failtorunCount += 1;
                    overallSummaryCount.put("admp.risk.reports.fail_to_run", failtorunCount);
                }
                exportDetails.put("summaryDetails", riskReportSummaryDetails);
                // Keyed by risk id, so a later row with the same id replaces the earlier entry in
                // the map.
                riskIDVsExportDetails.put(riskId, exportDetails);
                // Only the first risk seen for each level name records its image and id. The
                // summary column order follows that first sight.
                if (riskLevelNamevsLevelImg.optString(riskLevelName).equalsIgnoreCase("")) {
                    riskLevelNamevsLevelImg.put(riskLevelName, riskLevelImg);
                    riskLevelIDvsLevelName.put(String.valueOf(riskLevelId), riskLevelName);
                }
            }
            int totalRisk = evaluatedCount + failtorunCount;
            // The count is overwritten with "evaluated/total" text. For example, 8 evaluated and 2
            // failed gives "8/10".
            overallSummaryCount.put("admp.risk.reports.evaluated", evaluatedCount + "/" + totalRisk);
            // The width travels in the risk map under this key. The caller removes it before
            // walking the risk ids.
            riskIDVsExportDetails.put("pageColumnWidth", (pageColumnWidth == null) ? (int) PageSize.A4.getWidth() : pageColumnWidth);
            riskExportDetails.put("riskIDVsExportDetails", riskIDVsExportDetails);
            riskExportDetails.put("riskLevelNamevsLevelImg", riskLevelNamevsLevelImg);
            riskExportDetails.put("overallSummaryCount", overallSummaryCount);
            riskExportDetails.put("riskLevelIDvsLevelName", riskLevelIDvsLevelName);
        } catch (final Exception e) {
            e.printStackTrace();
            return riskExportDetails;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return riskExportDetails;
    }

    /**
     * Builds result rows and column widths for one risk report. Custom reports and plain reports
     * are built here, and security-indicator reports are exported through their listener to a
     * file. pageColumnWidth is a boxed parameter, so the larger width is passed back only through
     * the "pageColumnWidth" map entry.
     */
    public static HashMap exportRiskReportResultsDetails(final int reportId, final Long generationId, final Long loginId, final boolean isCustomReport, Integer pageColumnWidth, final AdventNetResourceBundle rb, final String domainName, final String resultListsFilePath, final ArrayList exportedFileList, final String exportDownloadType, final ExecutorService executorService, final HttpServletRequest request, final HttpServletResponse response)
    {
        // Stays empty if anything fails before the puts; exportRiskReport then shows the section
        // with a zero count and no table.
        final HashMap riskReportResultDetails = new HashMap();
        try {
            // The A4 width, 595, is the floor: a report narrower than the page still reports 595.
            int pageColumnWidthValue = (int) PageSize.A4.getWidth();
            if (isCustomReport) {
                final boolean showSerialNo = true;
                // The first object id is used; an empty list throws and leaves the result map
                // empty.
                final ArrayList objectList = CustomReportUtil.getObjectIds(reportId);
                final int objectId = (int) objectList.get(0);
                // The first ADSMReports row supplies the file name and report name for the data
                // model request.
                final DataObject reportDO = ReportHandler.getReportDetails(reportId);
                final Row row = reportDO.getFirstRow("ADSMReports");
                // Only showLogo and showSerialNumber are read from these settings, and both must
                // be present as Booleans.
                final HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reportId, generationId, true);
                final String exportType = "pdf";
                final Locale locale = I18NUtil.getUserLocale(loginId);
                final Hashtable reqParams = new Hashtable();
                reqParams.put("reportId", reportId);
                reqParams.put("generationId", generationId);
                reqParams.put("loginId", loginId);
                reqParams.put("rb", rb);
                reqParams.put("locale", locale);
                reqParams.put("reportFileName", (String) row.get("REPORT_FILE_NAME"));
                reqParams.put("REPORT_NAME", rb.getString((String)row.get("REPORT_NAME")));
                reqParams.put("showLogo", ((Boolean) exportSettings.get("showLogo")).booleanValue());
                reqParams.put("showSerialNumber", ((Boolean) exportSettings.get("showSerialNumber")).booleanValue());
                reqParams.put("exportType", exportType);
                reqParams.put("objectId", objectId);
                // Requests sort attribute -1 with sortingOrder true from the custom report data
                // model.
                final JSONObject params = new JSONObject();
                params.put("sortAttribId", -1);
                params.put("sortingOrder", true);
                final SelectionTableModel dataModel = (SelectionTableModel) CustomReportResultUtil.getDataModel(reqParams, params, rb);
                // For custom reports the width keys are display names, which getTable detects from
                // the String type of the first key.
                final Hashtable<String, Integer> columnWidths = JasperDesignUtil.calculateWidth(dataModel, exportType, rb, showSerialNo);
                // Removing maxColumnWidth first leaves only per-column entries, so size() below is
                // the column count.
                final Integer widthValue = columnWidths.remove("maxColumnWidth");
                if (widthValue != null) {
                    // Adds 2 points per column plus one. For example, a max of 700 over 5 columns
                    // gives 712.
                    pageColumnWidthValue = widthValue + ((columnWidths.size() + 1) * 2);
                }
                if (pageColumnWidthValue > pageColumnWidth) {
                    pageColumnWidth = pageColumnWidthValue;
                }
                final ArrayList resultList = (ArrayList) ((RVTableModel) dataModel).getTableData();
                final ArrayList attributeList = ((RVTableModel) dataModel).getColumnList();
                final Hashtable multipleValuesSids = ((RVTableModel) dataModel).getMultipleValueSids();
                // Called for its effect on multipleValuesSids; no return value is kept.
                ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                ArrayList<HashMap> limitedAttributeList = new ArrayList<HashMap>();
                Hashtable<String, Integer> limitedColumnWidths = new Hashtable<String, Integer>();
                int count = 1;
                // An empty width map leaves both limited structures equal to the full ones.
                if (columnWidths.size() > 0) {
                    for (final HashMap column : (ArrayList<HashMap>) attributeList) {
                        // The limited layout keeps at most the first four columns, each set to a
                        // width of 127.
                        if (count > 4) {
                            break;
                        }
                        limitedAttributeList.add(column);
                        ++count;
                    }
                    // attributeList was read from the model before this call, and it is that
                    // earlier reference that is stored as the full column list.
                    dataModel.setColumnList(limitedAttributeList);
                    // Recomputed only for its keys: maxColumnWidth is removed and every remaining
                    // value is set to 127 right after.
                    limitedColumnWidths = JasperDesignUtil.calculateWidth(dataModel, exportType, rb, showSerialNo);
                    final Integer newWidthValue = limitedColumnWidths.remove("maxColumnWidth");
                    final int newEqualWidth = 127;
                    // 4 × 127 = 508 fits the A4 width minus the 30 + 30 margins that the
                    // non-single-PDF modes use.
                    limitedColumnWidths.replaceAll((key, value) -> newEqualWidth);
                } else {
                    limitedAttributeList = attributeList;
                    limitedColumnWidths = columnWidths;
                }
                riskReportResultDetails.put("attributeList", attributeList);
                riskReportResultDetails.put("resultRows", resultList);
                riskReportResultDetails.put("multipleValueSids", multipleValuesSids);
                riskReportResultDetails.put("columnWidths", columnWidths);
                // Boxed Integer; exportRiskReportDetails removes it from this map and casts it to
                // int.
                riskReportResultDetails.put("pageColumnWidth", pageColumnWidth);
                riskReportResultDetails.put("limitedAttributeList", limitedAttributeList);
                riskReportResultDetails.put("limitedColumnWidths", limitedColumnWidths);
                riskReportResultDetails.put("reportId", reportId);
                riskReportResultDetails.put("generationId", generationId);
            } else if (Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)) {
                ClientUtil.getActionId(reportId);
                final Map inputParams = new HashMap();
                final Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
                final String className = (String) reportDetailsRow.get("CLASS_NAME");
                // The listener class is named in the report row and created by reflection, so it
                // needs a public no-argument constructor.
                final Class classToInvoke = Class.forName(className.trim());
                final AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
                listener.init(reportDetailsRow);
                listener.setRb(rb);
                // The generation row supplies the creation time and the fallback description; a
                // missing row throws and leaves the map empty.
                final Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                final Long time = (Long) row.get("CREATION_TIME");
                final String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
                String reportName = rb.getString((String)reportDetailsRow.get("REPORT_NAME"));
                final HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reportId, generationId, false);
                final String fileName = exportSettings.get("fileName").toString();
                final String description = exportSettings.get("description").toString();
                final boolean showLogo = (boolean) exportSettings.get("showLogo");
                final boolean showSerialNumber = (boolean) exportSettings.get("showSerialNumber");
                // Unboxed in the file-name choice below, so the setting must hold a non-null Long.
                final Long exportRowLimit = (Long)exportSettings.get("rowLimit");
                inputParams.put("fileName", fileName);
                inputParams.put("addLogoAndTitle", showLogo);
                inputParams.put("showLogo", showLogo);
                // The listener export always gets false for serial numbers, whatever the setting
                // says.
                inputParams.put("showSerialNumber", false);
                inputParams.put("exportRowLimit", exportRowLimit);
                if (description != null && !description.equals("")) {
                    inputParams.put("desc", description);
                } else {
                    inputParams.put("desc", (String) row.get("DESCRIPTION"));
                }
                inputParams.put("date", genTime);
                inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
                inputParams.put("showLogo", showLogo);
                final String reportType = "xlsx";
                final DataObject obj = ReportHandler.getReportDetails(reportId);
                final Row r = obj.getFirstRow("ADSMReports");
                // The first tab in the list is used, or tab 0 when the list is empty.
                final ArrayList tabListArr = ReportInputUtil.getReportTabList(reportId, rb);
                final JSONArray reportViewTypes = ReportResultUtil.getReportViewTypes(Integer.valueOf(reportId), rb);
                JSONArray columns = new JSONArray();
                columns = ReportAttributeHandler.getInstance().getViewIndexFieldColumns(Integer.valueOf(reportId), (String)null, loginId, rb, columns);
                final Integer sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(Integer.valueOf(reportId), columns);
                Integer tabId = 0;
                Long viewId = 0L;
                if (tabListArr != null && tabListArr.size() > 0) {
                    final Hashtable tabList = (Hashtable)tabListArr.get(0);
                    if (tabList != null) {
                        tabId = ((Integer)tabList.get("TAB_ID"));
                    }
                }
                if (reportViewTypes != null && reportViewTypes.length() > 0) {
                    for (int i = 0; i < reportViewTypes.length(); i++) {
                        final JSONObject reportViewType = reportViewTypes.getJSONObject(i);
                        final String viewType = reportViewType.getString("VIEW_TYPE");
                        // The last group_view view type wins. With none, view id 0 is used.
                        if(viewType.equalsIgnoreCase("group_view")){
                            viewId = ((Long)reportViewType.get("VIEW_ID"));
                        }
                    }
                }
                // Describes the listener request: no view filter, empty search, AND matching,
                // ascending by the default sort attribute.
                final JSONObject params = new JSONObject();
                params.put("tabId", tabId);
                params.put("viewId", viewId);
                params.put("viewFilter", "");
                params.put("searchText", new JSONObject());
                params.put("searchCriteriaType", new JSONObject());
                params.put("matchingCriteria", "AND");
                params.put("sortAttribId", sortAttributeId);
                params.put("sortingOrder", true);
                params.put("primaryColumnSortOrder", true);
                final JSONObject paramsTab = new JSONObject();
                // Keyed by the tab id as a string, matching the tabId stored inside.
                paramsTab.put(String.valueOf(tabId), (Object)params);
                inputParams.put("params", paramsTab);
                inputParams.put("resultFilters", new JSONObject());
                inputParams.put("report", new JSONObject());
                inputParams.put("isRAExport", true);
                // Replaces the fileName from settings with the localized report name, the same
                // base used for exportedFilePath below, so the listed path matches the name the
                // listener is given.
                inputParams.put("fileName", reportName);
                // The listener writes into the child-file folder created by exportRiskReport.
                inputParams.put("storageDir", resultListsFilePath);
                listener.setGenerationId(generationId);
                if (!exportDownloadType.equalsIgnoreCase(SINGLE_ZIP_TYPE)) {
                    executorService.submit(() -> {
                        listener.exportReport(r, reportType, inputParams, request, response, listener);
                    });
                } else {
                    listener.exportReport(r, reportType, inputParams, request, response, listener);
                }
                // With a row limit other than 0 the listener writes a zip, not a single xlsx. The
                // shown file name still says .xlsx.
                final String exportedFilePath = resultListsFilePath + File.separator + reportName + ((exportRowLimit == 0) ? ".xlsx" : ".zip");
                // Added in every mode; only the zip mode reads this list.
                exportedFileList.add(exportedFilePath);
                riskReportResultDetails.put("exportedFileName", reportName + ".xlsx");
                riskReportResultDetails.put("exportedFilePath", exportedFilePath);
            } else {
                // Reports that are neither custom nor security are read into rows through their
                // listener using the Default view.
                final String viewOf = "Default";
                Integer attributeId = null;
                final Locale locale = I18NUtil.getUserLocale(loginId);
                final AbstractListener listener = ReportClientUtil.getReportListener(Integer.valueOf(reportId), locale, loginId);
                listener.setGenerationId(generationId);
                ArrayList attributelist = new ArrayList();
                // Columns of the Default view; they drive the sort attribute, the rows fetched and
                // the width calculation.
                attributelist = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(reportId), null, loginId, (ArrayList)null, viewOf);
                // attributeId is always null here, so the default sort attribute is always used.
                if (attributeId == null || attributeId.equals(new Integer(-1))) {
                    attributeId = ReportAttributesUtil.getDefaultSortingProp(Integer.valueOf(reportId), attributelist);
                }
                // A null result is looked up once more with the default sort attribute before
                // getRows.
                Properties attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
                if (attributeProp == null) {
                    attributeId = ReportAttributesUtil.getDefaultSortingProp(Integer.valueOf(reportId), attributelist);
                    attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
                }
                final int startIndex = 1;
                final String reportType = "pdf";
                // -1 fetches all rows.
                final int noOfObjToFetch = -1;
                final Criteria columnSearchCriteria = null;
                final Criteria reportFilterCriteria = null;
                final ReportReqParams reqParams = new ReportReqParams();
                reqParams.setSortOrder(true);
                final Hashtable multipleValuesSids = new Hashtable();
                // The domain is set before getRows, so rows are read for the exported domain.
                listener.setDomainName(domainName);
                final ArrayList resultList = listener.getRows(attributelist, attributeProp, Boolean.valueOf(reqParams.isSortOrder()), startIndex, noOfObjToFetch, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, new ArrayList(), viewOf);
                final Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, resultList, multipleValuesSids, reportType, 535, true, rb);
                // As in the custom branch, removing maxColumnWidth leaves only per-column entries.
                // Example: a max of 800 over 6 columns gives 800 + 7 × 2 = 814.
                final Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
                if (widthValue != null) {
                    pageColumnWidthValue = widthValue + ((columnWidths.size() + 1) * 2);
                }
                if (pageColumnWidthValue > pageColumnWidth) {
                    pageColumnWidth = pageColumnWidthValue;
                }
                // The listener's key is used for multi-value lookup unless a temp result table
                // replaces it below.
                String tableKey = listener.getTableKey();
                // When a temp result table exists for this generation, rows are keyed by
                // UNIQUE_ID.
                if (ReportHandler.useTableName(listener.getResultTableName())) {
                    final String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
                    if (tempTableName != null) {
                        tableKey = "UNIQUE_ID";
                    }
                }
                // Office 365 risk reports collect multi-values by OBJECT_ID; all others use
                // tableKey and the fetched rows.
                if (!RiskReportUtil.O365_RISK_REPORT_IDS.contains(reportId)) {
                    ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey, null, 0, resultList, viewOf);
                } else {
                    O365ReportResultUtil.getMultipleValuesForExport(attributelist, multipleValuesSids, "OBJECT_ID", rb);
                }
                ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                ArrayList<Properties> limitedAttributeList = new ArrayList<>();
                Hashtable<Integer, Integer> limitedColumnWidths = new Hashtable<>();
                int count = 1;
                // Same limiting rule as for custom reports: a 7-column report keeps its first 4,
                // each 127 wide.
                if (columnWidths.size() > 0) {
                    for (final Properties column : (ArrayList<Properties>) attributelist) {
                        if (count > 4) {
                            break;
                        }
                        limitedAttributeList.add(column);
                        ++count;
                    }
                    limitedColumnWidths = JRDesignUtil.calculateWidth(limitedAttributeList, resultList, multipleValuesSids, reportType, 510, false, rb);
                    final int newEqualWidth = 127;
                    limitedColumnWidths.replaceAll((key, value) -> newEqualWidth);
                } else {
                    limitedAttributeList = attributelist;
                    limitedColumnWidths = columnWidths;
                }
                riskReportResultDetails.put("attributeList", attributelist);
                riskReportResultDetails.put("resultRows", resultList);
                riskReportResultDetails.put("multipleValueSids", multipleValuesSids);
                riskReportResultDetails.put("columnWidths", columnWidths);
                riskReportResultDetails.put("pageColumnWidth", pageColumnWidth);
                riskReportResultDetails.put("limitedAttributeList", limitedAttributeList);
                riskReportResultDetails.put("limitedColumnWidths", limitedColumnWidths);
                riskReportResultDetails.put("reportId", reportId);
                riskReportResultDetails.put("generationId", generationId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return riskReportResultDetails;
    }

    public static void fillRiskAssessmentSummaryPage(Long loginId, String domainName, Document doc, String chartsImageLoc, AdventNetResourceBundle rb, HashMap riskExportDetails, Integer pageColumnWidth, String riskScoreSeverity, String imageLocation, int IAM_APP_ID, HashMap<String, BaseFont> fontsInfo) {
        try {
            final BaseFont defaultFont =  fontsInfo.get("defaultFont");
            final BaseFont defaultBoldFont =  fontsInfo.get("defaultBoldFont");
            final Font titleFont = new Font(defaultFont);
            titleFont.setColor(Color.BLACK);
            final PdfPCell titleCell = new PdfPCell(new Paragraph(rb.getString("admp.risk.reports.identity_security"), titleFont));
            titleCell.setPaddingBottom(10f);
            titleCell.setBorder(0);
            final PdfPCell reportTitleCell = new PdfPCell(new Paragraph(rb.getString("admp.risk.reports.risk_assessment_report"), new Font(defaultBoldFont)));
            reportTitleCell.setPaddingBottom(10f);
            reportTitleCell.setBorder(0);
            String element = rb.getString("admp.workflow.business_workflow.wf_elements_activedirectory");
            if(IAM_APP_ID == FcLayoutConstants.OFFICE_365_APPID ){
                element =rb.getString("client.admin.AdminController.title.configure_office_365");
            }
            final Font reportContentFont = new Font(defaultFont);
            reportContentFont.setColor(Color.BLACK);
            final Paragraph reportContent = new Paragraph(MessageFormat.format(rb.getString("admp.risk.reports.export.risk_overview_desc"), element), reportContentFont);
            final PdfPCell reportContentCell = new PdfPCell(reportContent);
            reportContentCell.setPaddingBottom(10f);
            reportContentCell.setBorder(0);
            reportContentCell.setLeading(1f, 1.3f);
            final PdfPTable riskOverViewContentcontainer = new PdfPTable(1);
            riskOverViewContentcontainer.addCell(titleCell);
            riskOverViewContentcontainer.addCell(reportTitleCell);
            riskOverViewContentcontainer.addCell(reportContentCell);
            riskOverViewContentcontainer.setWidthPercentage(100);
            final Image chartImg = Image.getInstance(chartsImageLoc.replace("\"", ""));
            chartImg.scaleToFit(200f, 100f);
            final PdfPTable chartImgTable = new PdfPTable(1);
            final PdfPCell chartImgCell = new PdfPCell(chartImg);
            chartImgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            chartImgCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            chartImgCell.setBorderWidth(0f);
            chartImgCell.setCellEvent(new RoundedCellEvent());
            chartImgTable.addCell(chartImgCell);
            final float[] titleTableColwidths = { pageColumnWidth - 250, 250f };
            final PdfPTable titleTable = new PdfPTable(titleTableColwidths);
            final PdfPCell riskOverViewContentCell = new PdfPCell(riskOverViewContentcontainer);
            riskOverViewContentCell.setBorder(0);
            final PdfPCell riskScoreChartCell = new PdfPCell(chartImgTable);
            riskScoreChartCell.setBorder(0);
            titleTable.addCell(riskOverViewContentCell);
            titleTable.addCell(riskScoreChartCell);
            titleTable.setWidthPercentage(100);
            titleTable.setSpacingAfter(20f);
            doc.add(titleTable);
            final Font overViewFont = new Font(defaultFont);
            overViewFont.setColor(Color.BLACK);
            final Paragraph overview = new Paragraph(rb.getString("admp.reports.replication.charts.overview"), overViewFont);
            doc.add(overview);
            final LineSeparator lineSeparator = new LineSeparator();
            lineSeparator.setLineColor(new Color(228, 228, 228));
            lineSeparator.setLineWidth(1);
            lineSeparator.setOffset(-10f);
            doc.add(lineSeparator);
            final float[] overViewTableColwidths = new float[3];
            final float overViewTableColwidth = pageColumnWidth / 3;
            Arrays.fill(overViewTableColwidths, overViewTableColwidth);
            final PdfPTable overViewTable = new PdfPTable(overViewTableColwidths);
            final ArrayList<String> summaryPageOverviewImagesPath = new ArrayList<String>();
            summaryPageOverviewImagesPath.add(imageLocation + File.separator + "risk-assessment-domain-img.png");
            summaryPageOverviewImagesPath.add(imageLocation + File.separator + "risk-assessment-generation-img.png");
            summaryPageOverviewImagesPath.add(imageLocation + File.separator + "risk-assessment-avatar-img.png");
            final ArrayList<Image>summaryPageOverviewImages = new ArrayList<Image>();
            for (String imgPath :summaryPageOverviewImagesPath) {
                final Image image = Image.getInstance(imgPath.replace("\"", ""));
                summaryPageOverviewImages.add(image);
            }
            for (Image img : summaryPageOverviewImages) {
                img.setAlignment(Image.ALIGN_CENTER);
                final PdfPCell headerCell = new PdfPCell(img);
                headerCell.setBorder(0);
                headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                overViewTable.addCell(headerCell);
            }
            final Long date = Long.valueOf(System.currentTimeMillis());
            final String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(date));
            final String genby = HelpdeskUtil.getLoginUserName(loginId);
            final LinkedHashMap<String, String> summaryPageoverviewDetails = new LinkedHashMap<String, String>();
            if (IAM_APP_ID == FcLayoutConstants.ACTIVE_DIRECTORY_APPID) {
                summaryPageoverviewDetails.put("admp.common.attrib_disp_name.dn_domain_name", domainName);
            } else if (IAM_APP_ID == FcLayoutConstants.OFFICE_365_APPID) {
                summaryPageoverviewDetails.put("o365.admin.pass_exp.o365_account", domainName);
            }
            summaryPageoverviewDetails.put("admp.risk.report.export.exported.on", genTime);
            summaryPageoverviewDetails.put("admp.risk.report.export.exported.by", rb.getString(genby));
            for (String overviewDetailsValues : summaryPageoverviewDetails.values()) {
                final Paragraph overviewDetailsValue = new Paragraph(rb.getString(overviewDetailsValues), new Font(defaultFont));
                overviewDetailsValue.setAlignment(Image.ALIGN_CENTER);
                final PdfPCell overviewDetailsValuesCell = new PdfPCell(overviewDetailsValue);
                overviewDetailsValuesCell.setBorder(0);
                overviewDetailsValuesCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                overViewTable.addCell(overviewDetailsValuesCell);
            }
            for (String overviewDetailsKeys : summaryPageoverviewDetails.keySet()) {
                final Font overviewDetailsTitleFont = new Font(defaultFont);
                overviewDetailsTitleFont.setColor(new Color(142, 142, 142));
                final Paragraph overviewDetailsTitle = new Paragraph(rb.getString(overviewDetailsKeys), overviewDetailsTitleFont);
                overviewDetailsTitle.setAlignment(Image.ALIGN_CENTER);
                final PdfPCell overviewDetailsTilteCell = new PdfPCell(overviewDetailsTitle);
                overviewDetailsTilteCell.setBorder(0);
                overviewDetailsTilteCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                overViewTable.addCell(overviewDetailsTilteCell);
            }
            overViewTable.setSpacingBefore(30f);
            overViewTable.setWidthPercentage(100);
            doc.add(overViewTable);
            final Font summaryFont = new Font(defaultFont);
            summaryFont.setColor(Color.BLACK);
            final Paragraph summary = new Paragraph(rb.getString("jsp.apply_summary.summary"));
            summary.setSpacingBefore(10f);
            doc.add(summary);
            doc.add(lineSeparator);
            // Reads the maps built by exportRiskReportDetails. They are missing if that call
            // failed, and the catch below then drops the rest of the summary page.
            final JSONObject summaryDetails = (JSONObject) riskExportDetails.get("overallSummaryCount");
            final JSONObject riskLevelNamevsLevelImg = (JSONObject) riskExportDetails.get("riskLevelNamevsLevelImg");
            final JSONObject riskLevelIDvsLevelName = (JSONObject) riskExportDetails.get("riskLevelIDvsLevelName");
            final ArrayList<String> summaryKeys = new ArrayList<String>();
            summaryKeys.add("admp.risk.reports.evaluated");
            // Level columns follow the first-seen order of the levels, after "evaluated".
            // Fail-to-run comes last, only if some risk failed.
            summaryKeys.addAll(riskLevelIDvsLevelName.keySet().stream().map(riskLevelIDvsLevelName::getString).collect(Collectors.toList()));
            if (summaryDetails.has("admp.risk.reports.fail_to_run")) {
                summaryKeys.add("admp.risk.reports.fail_to_run");
            }
            final ArrayList<String> summaryPageSummaryImagesPath = new ArrayList<String>();
            final ArrayList<Image> summaryPageSummaryImages = new ArrayList<Image>();
            final float[] summarTableColwidths = new float[summaryKeys.size()];
            final float summarTableColwidth = pageColumnWidth / summaryKeys.size();
            Arrays.fill(summarTableColwidths, summarTableColwidth);
            final PdfPTable summaryTable = new PdfPTable(summarTableColwidths);
            for (String riskLevelName : summaryKeys) {
                if (!riskLevelName.equalsIgnoreCase("admp.risk.reports.evaluated") && !riskLevelName.equalsIgnoreCase("admp.risk.reports.fail_to_run")) {
                    summaryPageSummaryImagesPath.add(imageLocation + File.separator + "risk-assessment-" + riskLevelNamevsLevelImg.get(riskLevelName) + "-img.png");
                }
            }
            // The fail-to-run image is always added last. Index i-1 then lines up with
            // summaryKeys, because "evaluated" at index 0 has no image.
            summaryPageSummaryImagesPath.add(imageLocation + File.separator + "risk-assessment-failtorun-img.png");
            for (String imgPath : summaryPageSummaryImagesPath) {
                final Image image = Image.getInstance(imgPath.replace("\"", ""));
                image.scaleAbsolute(9, 9);
                summaryPageSummaryImages.add(image);
            }
            for (int i = 0; i < summaryKeys.size(); i++) {
                final String summaryKey = summaryKeys.get(i);
                final PdfPCell headerCell = new PdfPCell();
                final Font headerFont = new Font(defaultFont);
                headerFont.setColor(new Color(142, 142, 142));
                Paragraph header = new Paragraph(rb.getString(summaryKey), headerFont);
                header.setIndentationLeft(12f);
                headerCell.addElement(header);
                headerCell.setBorder(0);
                if (i != summaryKeys.size() - 1) {
                    headerCell.setCellEvent(new RightDottedCellEvent());
                }
                summaryTable.addCell(headerCell);
            }
            for (int i = 0; i < summaryKeys.size(); i++) {
                final String summaryPageKey = summaryKeys.get(i);
                final Paragraph paragraph = getParagraph(fontsInfo);
                final PdfPCell summaryValueCell = new PdfPCell();
                if (summaryPageKey.equalsIgnoreCase("admp.risk.reports.evaluated")) {
                    paragraph.add(summaryDetails.has(summaryPageKey) ? String.valueOf(summaryDetails.get(summaryPageKey)) : "0");
                    paragraph.setIndentationLeft(12f);
                } else {
                    paragraph.add(new Chunk(summaryPageSummaryImages.get(i - 1), 0, 0));
                    paragraph.add(" " + (summaryDetails.has(summaryPageKey) ? String.valueOf(summaryDetails.get(summaryPageKey)) : "0"));
                    paragraph.setIndentationLeft(12f);
                }
                summaryValueCell.addElement(paragraph);
                summaryValueCell.setBorder(0);
                if (i != summaryKeys.size() - 1) {
                    summaryValueCell.setCellEvent(new RightDottedCellEvent());
                }
                summaryTable.addCell(summaryValueCell);
            }
            summaryTable.setSpacingBefore(30f);
            summaryTable.setWidthPercentage(100);
            doc.add(summaryTable);
            final Font indicatorFont = new Font(defaultBoldFont);
            indicatorFont.setColor(Color.BLACK);
            final Paragraph indicator = new Paragraph(rb.getString("admp.risk.reports.risk_indicator"));
            indicator.setSpacingBefore(10f);
            doc.add(indicator);
            doc.add(lineSeparator);
            final float[] riskIndicatorTableColwidths = new float[4];
            // The four widths sum to the column width: +150, −60, −30, −60 balance out.
            final float riskIndicatorTableColwidth =  pageColumnWidth / 4;
            riskIndicatorTableColwidths[0] = riskIndicatorTableColwidth + 150f;
            riskIndicatorTableColwidths[1] = riskIndicatorTableColwidth - 60;
            riskIndicatorTableColwidths[2] = riskIndicatorTableColwidth - 30;
            riskIndicatorTableColwidths[3] = riskIndicatorTableColwidth - 60;
            final ArrayList<String> indicatorTitles = new ArrayList<String>();
            indicatorTitles.add("admp.mgmt.bulk_creation.common.text.name");
            indicatorTitles.add("admp.risk.reports.severity");
            indicatorTitles.add("admp.risk.reports.risk_metrics");
            indicatorTitles.add(" ");
            final PdfPTable riskIndicatorTable = new PdfPTable(riskIndicatorTableColwidths);
            riskIndicatorTable.setHeaderRows(1);
            riskIndicatorTable.setHeadersInEvent(true);
            for (String titles : indicatorTitles) {
                final Font headerFont = new Font(defaultBoldFont);
                headerFont.setColor(new Color(105, 105, 105));
                final Paragraph header = new Paragraph(rb.getString(titles), headerFont);
                header.setAlignment(Element.ALIGN_LEFT);
                final PdfPCell headerCell = new PdfPCell();
                headerCell.setPadding(8f);
                headerCell.addElement(header);
                headerCell.setBorder(0);
                riskIndicatorTable.addCell(headerCell);
            }
            final String failToRunImgLoc = imageLocation + File.separator + "risk-assessment-fail-to-run-icon.png";
            final Image failToRunImg = Image.getInstance(failToRunImgLoc.replace("\"", ""));
            failToRunImg.scaleAbsolute(10, 10);
            final ArrayList<String> colList = new ArrayList<String>();
            colList.add("admp.common.attrib_disp_name.title");
            colList.add("admp.risk.reports.severity");
            colList.add("admp.risk.reports.risk_metrics");
            String prevSubCategoryName = "";
            Boolean changeRowColour = true;
            final LinkedHashMap riskIDVsExportDetails = (LinkedHashMap) riskExportDetails.get("riskIDVsExportDetails");
            for (Object riskId: riskIDVsExportDetails.keySet()) {
                final HashMap riskDetails = (HashMap) riskIDVsExportDetails.get(riskId);
                final HashMap riskSummaryDetails = (HashMap) riskDetails.get("summaryDetails");
                final String subCategoryName = rb.getString(RiskReportUtil.getRiskSubCategoryName(riskId));
                // A full-width heading row, which is also the link target for the "view all"
                // links, is added whenever the sub-category changes. This relies on the query
                // sorting risks by sub-category.
                if (prevSubCategoryName.equalsIgnoreCase("") || !prevSubCategoryName.equalsIgnoreCase(subCategoryName)) {
                    prevSubCategoryName = subCategoryName;
                    final Font subCategoryFont = new Font(defaultFont);
                    subCategoryFont.setSize(15);
                    subCategoryFont.setColor(new Color(105, 105, 105));
                    final Paragraph subCategory = new Paragraph();
                    subCategory.setSpacingAfter(5f);
                    subCategory.setSpacingBefore(10);
                    final Chunk destinationPhrase = new Chunk(subCategoryName, subCategoryFont);
                    destinationPhrase.setLocalDestination(subCategoryName);
                    subCategory.add(destinationPhrase);
                    final PdfPCell cell = new PdfPCell(subCategory);
                    cell.setPadding(10);
                    cell.setBackgroundColor(new Color(250, 250, 250));
                    cell.setBorder(0);
                    cell.setRowspan(1);
                    cell.setColspan(4);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    riskIndicatorTable.addCell(cell);
                }
                for (String contentTitles : colList) {
                    String value = riskSummaryDetails.get(contentTitles).toString();
                    final Paragraph paragraph = getParagraph(fontsInfo);
                    final Paragraph failedIconParagraph = getParagraph(fontsInfo);
                    if (contentTitles.equalsIgnoreCase("admp.risk.reports.severity")) {
                        final Color colur = riskSeverityvsColor.getOrDefault(value, Color.BLACK);
                        final Font coloredFont = new Font(defaultFont);
                        coloredFont.setColor(colur);
                        paragraph.setFont(coloredFont);
                    }
                    if (value.equalsIgnoreCase("admp.risk.reports.fail_to_run")) {
                        failedIconParagraph.add(new Chunk(failToRunImg, 0, 0));
                        failedIconParagraph.add(new Chunk("  "));
                        failedIconParagraph.add(rb.getString(value));
                        paragraph.add(failedIconParagraph);
                    } else {
                        paragraph.add(rb.getString(value));
                    }
                    final PdfPCell cell = new PdfPCell();
                    cell.setBorder(0);
                    cell.setPadding(8f);
                    cell.addElement(paragraph);
                    if (changeRowColour) {
                        cell.setBackgroundColor(new Color(250, 250, 250));
                    }
                    riskIndicatorTable.addCell(cell);
                }
                final Font linkFont = new Font(defaultFont);
                linkFont.setColor(new Color(78, 164, 199));
                final Chunk link = new Chunk(rb.getString("admp.risk.reports.read_more"), linkFont);
                link.setLocalGoto((String) riskSummaryDetails.get("admp.common.attrib_disp_name.title"));
                final Paragraph paragraph = new Paragraph(link);
                final PdfPCell cell = new PdfPCell(paragraph);
                cell.setBorder(0);
                cell.setPadding(8f);
                if (changeRowColour) {
                    cell.setBackgroundColor(new Color(250, 250, 250));
                }
                riskIndicatorTable.addCell(cell);
                // Rows alternate shading per risk, not per table row, so heading rows do not shift
                // the pattern.
                changeRowColour = !changeRowColour;
            }
            riskIndicatorTable.setSpacingBefore(30f);
            riskIndicatorTable.setWidthPercentage(100);
            doc.add(riskIndicatorTable);
            doc.newPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders result rows as a PDF table with an optional serial column. Multi-valued attributes
     * come from multipleValuesSids, keyed by UNIQUE_ID or else OBJECT_GUID. Returns null or a
     * partial table if building fails.
     */
    public static PdfPTable getTable(final JSONArray columns, final ArrayList data, final Hashtable multipleValuesSids, final Document doc, final Hashtable columnWidths, int pageColumnWidth, final AdventNetResourceBundle rb, final Long loginId, HashMap<String, BaseFont> fontsInfo) {
        PdfPTable table = null;
        final BaseFont defaultFont =  fontsInfo.get("defaultFont");
        final BaseFont defaultBoldFont =  fontsInfo.get("defaultBoldFont");
        try {
            // Read from JRFieldDesignUtil, not from the report's export settings.
            final boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
            int serialNo = 1;
            int additionalCols = 0;
            if (showSerialNo) {
                ++additionalCols;
            }
            final float[] tableColwidths = new float[columns.length() + additionalCols];
            if (showSerialNo) {
                // Example: width 595 with the serial column and 5 equal columns gives (595 − 50) /
                // 5 = 109 each; only the equal-width branch uses pageColumnWidth.
                tableColwidths[0] = 50;
                pageColumnWidth -= 50;
            }
            if (columnWidths != null) {
                for (int i = 0; i < columns.length(); ++i) {
                    final JSONObject col = (JSONObject) columns.get(i);
                    // The width map is keyed either by display name (custom reports) or by
                    // attribute id. The type of the first key decides which, so an empty map
                    // throws here.
                    if (columnWidths.keySet().iterator().next().getClass().getSimpleName().equalsIgnoreCase("String")) {
                        // The (int) cast unboxes the stored value, so every column needs a width
                        // entry; a missing one throws and table stays null.
                        tableColwidths[i + additionalCols] = (int) columnWidths.get((String)col.get("ATTRIB_DISP_NAME"));
                    } else {
                        tableColwidths[i + additionalCols] = (int) columnWidths.get((Integer)col.get("ATTRIB_ID"));
                    }
                }
            } else {
                final float colWidth = pageColumnWidth / columns.length();
                for (int i = 0; i < columns.length(); ++i) {
                    tableColwidths[i + additionalCols] = colWidth;
                }
            }
            final boolean islargeTable = true;
            // Widths are relative; setWidthPercentage(100) scales them to the page.
            table = new PdfPTable(tableColwidths);
            table.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
            table.setWidthPercentage(100);
            // The single header row repeats at the top of each page the table spans.
            table.setHeaderRows(1);
            table.setHeadersInEvent(true);
            if (showSerialNo) {
                final Chunk serialNoTxt = new Chunk(" " + rb.getString("admp.reports.common.export.Serial_no"), new Font(defaultFont, 12f, 0, Color.WHITE));
                final PdfPCell headerCell = getCell(new Color(86, 97, 103));
                final Paragraph serialNumberParagraph = new Paragraph(serialNoTxt);
                headerCell.addElement(serialNumberParagraph);
                headerCell.setBorder(0);
                headerCell.setPaddingTop(5f);
                headerCell.setPaddingBottom(10f);
                headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table.addCell(headerCell);
            }
            for (int i = 0; i < columns.length(); ++i) {
                final JSONObject col = (JSONObject) columns.get(i);
                final String colName = rb.getString((String)col.get("ATTRIB_DISP_NAME"));
                final Chunk colNameTxt = new Chunk(" " + rb.getString(colName), new Font(defaultFont, 12f, 0, Color.WHITE));
                final PdfPCell headerCell = getCell(new Color(85, 96, 103));
                final Paragraph colNameParagraph = new Paragraph(colNameTxt);
                headerCell.addElement(colNameParagraph);
                headerCell.setBorder(0);
                headerCell.setPaddingTop(5f);
                headerCell.setPaddingBottom(10f);
                headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table.addCell(headerCell);
            }
            // Even indexes get the light background, so the first, third, fifth rows are shaded
            // and the rest plain.
            for (int i = 0; i < data.size(); ++i) {
                final Map result = (Map) data.get(i);
                if (showSerialNo) {
                    final Paragraph serialNumber = new Paragraph("" + serialNo);
                    if (i % 2 == 0) {
                        final PdfPCell cell = getCell(new Color(250, 250, 250));
                        cell.addElement(serialNumber);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setPaddingTop(5f);
                        cell.setPaddingBottom(10f);
                        table.addCell(cell);
                    } else {
                        final PdfPCell cell = getCell();
                        cell.addElement(serialNumber);
                        cell.setPaddingTop(5f);
                        cell.setPaddingBottom(10f);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        table.addCell(cell);
                    }
                    ++serialNo;
                }
                Hashtable multipleValuesHash = null;
                // Each row's multi-values are found by UNIQUE_ID, or by OBJECT_GUID when the row
                // has no UNIQUE_ID.
                if (multipleValuesSids != null && !multipleValuesSids.isEmpty()) {
                    String tableKey = "UNIQUE_ID";
                    Object uniqId = result.get(tableKey);
                    if (uniqId == null) {
                        tableKey = "OBJECT_GUID";
                        uniqId = result.get(tableKey);
                    }
                    // A row with no entry leaves the hash null, so its multi-valued columns print
                    // "-".
                    multipleValuesHash = (Hashtable) multipleValuesSids.get(uniqId);
                }
                for (int j = 0; j < columns.length(); ++j) {
                    final JSONObject col = (JSONObject) columns.get(j);
                    Object val = null;
                    String value = "";
                    // org.json get throws for a missing key, so each column object must carry
                    // RELATIONAL_TYPE; a non-zero type reads from the multi-value hash.
                    if (col.get("RELATIONAL_TYPE") != null && (int) col.get("RELATIONAL_TYPE") != 0) {
                        val = (multipleValuesHash == null) ? null : getValue(multipleValuesHash, (Integer) col.get("ATTRIB_ID"));
                    } else if (col.get("ATTRIB_ID") != null) {
                        final Integer attribId = (Integer)col.get("ATTRIB_ID");
                        val = result.get(attribId);
                        // Listed date and time attributes are reformatted by
                        // getFieldCustomizedString; other values pass through unchanged.
                        val = getFieldCustomizedString(attribId, (String)val, rb, loginId, false);
                    } else if (col.get("ATTRIB_COLUMN_NAME") != null) {
                        val = result.get((String)col.get("ATTRIB_COLUMN_NAME"));
                    }
                    if (val == null) {
                        value = "-";
                    } else {
                        value = val.toString();
                    }
                    // Characters the default font cannot draw are replaced with '?' so they do not
                    // render blank.
                    for (char c : value.toCharArray()) {
                        if (!defaultFont.charExists(c)) {
                            value = value.replace(c, '?');
                        }
                    }
                    // Uses the same even-index shading as the serial cell, so a row stays one
                    // color across its cells.
                    if (i % 2 == 0) {
                        final PdfPCell cell = getCell(new Color(250, 250, 250));
                        final Paragraph valueParagraph = new Paragraph(ClientUtil.removeInvalidChars(value), new Font(defaultFont));
                        cell.addElement(valueParagraph);
                        cell.setPaddingTop(5f);
                        cell.setPaddingBottom(10f);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        table.addCell(cell);
                    } else {
                        final PdfPCell cell = getCell();
                        final Paragraph valueParagraph = new Paragraph(ClientUtil.removeInvalidChars(value), new Font(defaultFont));
                        cell.addElement(valueParagraph);
                        cell.setPaddingTop(5f);
                        cell.setPaddingBottom(10f);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        table.addCell(cell);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Base style with no background color.
     */
    public static PdfPCell getCell() {
        return getCell(null);
    }

    /**
     * Shared base cell; callers usually override the top and bottom padding to 5 and 10 after
     * this.
     */
    public static PdfPCell getCell(final Color bgColor) {
        final PdfPCell cell = new PdfPCell();
        cell.setBorderColor(Color.LIGHT_GRAY);
        cell.setPaddingLeft(5f);
        cell.setPaddingTop(2f);
        cell.setPaddingRight(5f);
        cell.setPaddingBottom(2f);
        cell.setMinimumHeight(20f);
        if (bgColor != null) {
            cell.setBackgroundColor(bgColor);
        }
        return cell;
    }

    /**
     * Same as the two-argument form with false.
     */
    public static Paragraph getParagraph( HashMap<String, BaseFont> fontsInfo) throws IOException {
        return getParagraph(false, fontsInfo);
    }

    /**
     * Returns an empty paragraph whose font applies to strings added later; callers needing bold
     * or color pass their own font.
     */
    public static Paragraph getParagraph(boolean isFixedReportWidth,  HashMap<String, BaseFont> fontsInfo) throws IOException {
        final BaseFont defaultFont =  fontsInfo.get("defaultFont");
        final BaseFont defaultBoldFont =  fontsInfo.get("defaultBoldFont");
        final com.lowagie.text.Paragraph paragraph = new Paragraph();
        paragraph.setFont(new Font(defaultFont, 12f, 0, Color.BLACK));
        return paragraph;
    }

    /**
     * Multi-valued attributes are joined with "; ", or taken from a precomputed valuesStr. A
     * missing or empty value becomes "-". A null hash throws.
     */
    public static String getValue(final Hashtable multipleValuesHash, final Integer attribId) {
        String value = "";
        // Example: a list ["a", "b", "c"] becomes "a; b; c". An absent attribute matches neither
        // instanceof test and ends as "-".
        final Object columnValue = multipleValuesHash.get(attribId);
        if (columnValue instanceof ArrayList) {
            final ArrayList values = (ArrayList) columnValue;
            if (values != null) {
                final StringBuilder sb = new StringBuilder();
                for (int k = 0; k < values.size(); ++k) {
                    if (sb.length() != 0) {
                        sb.append("; ");
                    }
                    sb.append(values.get(k));
                }
                value = sb.toString();
            }
        }
        if (columnValue instanceof Hashtable) {
            final Hashtable values = (Hashtable) columnValue;
            // A Hashtable value carries its text precomputed under valuesStr.
            value = (String) values.get("valuesStr");
        }
        if (value.equals("")) {
            value = "-";
        }
        return value;
    }

    /**
     * Concatenates the main PDF and the numbered appendix into resultExportFile with the same
     * encryption. The main PDF must be opened with the password because it was written encrypted.
     */
    public static void fillAppendixPage(final float pageWidth, String resultExportFile, String password, final String pdfFileName,
        final String pageAddedAppendixFile, final HttpServletResponse response, final String exportDownloadType) {
        PdfReader reader = null;
        Document document = null;
        OutputStream outputStream = null;
        PdfCopy copy = null;
        try {
            // PdfCopy keeps each imported page's own size, so this rectangle only sets the
            // document's starting size.
            document = new Document(new Rectangle(pageWidth, PageSize.A4.getHeight()));
            outputStream = new FileOutputStream(new File(resultExportFile));
            copy = new PdfCopy(document, outputStream);
            // Encryption is set before document.open, with the same values used for the main PDF.
            if (password != null && !password.isEmpty()) {
                copy.setEncryption(password.getBytes(), password.getBytes(), 2052, 2); // Allow printing
            }
            document.open();
            if (password != null && !password.isEmpty()) {
                // PdfReader's byte array is the owner password; it works here because the main PDF
                // uses the same string for user and owner.
                reader = new PdfReader(pdfFileName, password.getBytes());
            } else {
                reader = new PdfReader(pdfFileName);
            }
            for (int pageNum = 1; pageNum <= reader.getNumberOfPages(); pageNum++) {
                copy.addPage(copy.getImportedPage(reader, pageNum));
            }
            reader.close();

            // Opened without a password, since createPageNumAddedAppendix writes the numbered copy
            // unencrypted.
            reader = new PdfReader(pageAddedAppendixFile);
            for (int pageNum = 1; pageNum <= reader.getNumberOfPages(); pageNum++) {
                copy.addPage(copy.getImportedPage(reader, pageNum));
            }
            reader.close();
            document.close();
            outputStream.close();
            copy.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each page of the localized appendix PDF and stamps a footer numbered from
     * numberOfTotalPages + 1. For example, a 12-page report gives appendix pages 13, 14 and so on.
     */
    public static void createPageNumAddedAppendix(final float pageWidth, final String appendixFile, final String pageAddedAppendixFile, final int numberOfTotalPages, final HashMap<String, BaseFont> fontsInfo, final AdventNetResourceBundle rb)
    {
        try {
            final BaseFont defaultFont =  fontsInfo.get("defaultFont");
            final BaseFont defaultBoldFont =  fontsInfo.get("defaultBoldFont");
            // Same width as the report pages, so merged pages line up.
            final Document appendixDocument = new Document(new Rectangle(pageWidth, PageSize.A4.getHeight()));
            final PdfWriter writer = PdfWriter.getInstance(appendixDocument, new FileOutputStream(pageAddedAppendixFile));
            appendixDocument.open();
            // appendixFile must exist; on failure the error is printed and the numbered file is
            // left missing or partial.
            final PdfReader appendixReader = new PdfReader(appendixFile);
            final int totalPages = appendixReader.getNumberOfPages();
            for (int i = 1; i <= totalPages; i++) {
                // One new page per source page, so the numbered copy has the same page count as
                // the appendix.
                appendixDocument.newPage();
                PdfImportedPage page = writer.getImportedPage(appendixReader, i);
                // Placed at the origin without scaling, over the whole new page.
                writer.getDirectContent().addTemplate(page, 0, 0);
                final PdfContentByte contentByte = writer.getDirectContent();
                // The footer is drawn inside a beginText and endText pair with the 10 pt default
                // font.
                contentByte.beginText();
                contentByte.setFontAndSize(defaultFont, 10);
                PdfPageHandler.addPageFooter(contentByte, (numberOfTotalPages + i), writer, 0, rb);
                contentByte.endText();
            }
            appendixDocument.close();
            appendixReader.close();
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 if the file cannot be read. The appendix numbering would then restart at 1.
     */
    public static int getNumberOfTotalPages(String fileName, String password)
    {
         PdfReader reader = null;
         int numberOfTotalPages = 0;
         try {
             if (password != null && !password.isEmpty()) {
                 // The password is used as the owner password, as in fillAppendixPage.
                 reader = new PdfReader(fileName, password.getBytes());
             } else {
                 reader = new PdfReader(fileName);
             }
             numberOfTotalPages = reader.getNumberOfPages();
         } catch (Exception ex) {
             ex.printStackTrace();
             return numberOfTotalPages;
         } finally {
             // The reader is closed on both the success and the failure path.
             if (reader != null) {
                 reader.close();
             }
         }
         return numberOfTotalPages;
    }

    /**
     * Turns listed date or time attribute values into display text. Most are file-time values,
     * where "0" and "-" stay as they are. A value that is not a number throws, is printed, and the
     * raw value is returned.
     */
    public static String getFieldCustomizedString(Integer attribId, String value, AdventNetResourceBundle rb, Long loginId, boolean isWorkflow) {
        String val = value;
        try {
            // Workflow callers and columns without an id get the raw value back.
            if (isWorkflow || attribId == null) {
                return val;
            }
            final Integer[] attribIds = {1039, 1040, 1029, 1035, 1030, 1044, 2008, 2009, 3011, 3012, 3019, 5039, 5040, 6023, 6024, 8005, 8006, 1022, 9054, 9056, 9057, 10013, 10014, 11013, 11014, 1192, 3033, 1033, 3025, 1150, 11146, 7036, 7037, 17039, 17040, 1037};
            // Ids outside this list come back unchanged.
            if (Arrays.asList(attribIds).contains(attribId) ) {
                // 0 means the password must change at the next logon and -1 means it never
                // expires. Other values are plain epoch milliseconds, not file time.
                if (attribId.equals(new Integer(1150))) {
                    if (value.equalsIgnoreCase("0")) {
                        val = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
                    } else if (value.equalsIgnoreCase("-1")) {
                        val = rb.getString("admp.reports.user.pwd_exp_date.never_expires");
                    } else if (value.equalsIgnoreCase("-")) {
                        val = "-";
                    } else {
                        // Plain epoch milliseconds formatted for the login.
                        val = DateTimeUtil.formatDate(Long.parseLong(value), Long.parseLong(String.valueOf(loginId)));
                    }
                }else if(attribId.intValue() == 11146){
                    // Always treated as epoch milliseconds: "-" throws, is printed, and the raw
                    // value is returned.
                    val = DateTimeUtil.formatDate(Long.parseLong(value), Long.parseLong(String.valueOf(loginId)));
                }else if (attribId.equals(new Integer(1033))) {
                    // For this attribute "-" as well as "0" shows as must-change-at-next-logon.
                    if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("-")) {
                        val = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
                    } else {
                        val = DateTimeUtil.getDateFromFileTime(Long.parseLong(value), Long.parseLong(String.valueOf(loginId)));
                    }
                }else if (attribId.equals(new Integer(1037))) {
                    // A value equal to the localized all-days text is returned as it is; any other
                    // value is turned into readable logon hours.
                    val = value;
                    if (!value.equalsIgnoreCase(rb.getString("admp.reports.user_reports.logonhour_report.reportresulttxt.all_days_permitted"))) {
                        val = ReportAttributesUtil.getLogonHoursAsString(value, rb, loginId, "pdf");
                    }
                } else if (!value.equalsIgnoreCase("0") && !value.equalsIgnoreCase("-")) {
                    val = DateTimeUtil.getDateFromFileTime(Long.parseLong(value), Long.parseLong(String.valueOf(loginId)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
}
