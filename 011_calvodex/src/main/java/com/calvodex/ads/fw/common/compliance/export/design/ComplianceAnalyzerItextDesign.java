/*
 * Renders compliance analyzer exports as a PDF by extending the base iText design.
 * handleCustomItemType sends the three custom item types (header, act tile, report group list) to
 * builders that lay out PdfPTables. Title, table header, table row, index page and page event
 * hooks are overridden so all output shares one look. Every cell comes from getCell, which
 * attaches local destinations and gotos so headings, act tiles and report groups link to one
 * another and back to the start of the PDF. The constructor must run first: it loads the status
 * icons into imageCache, fills the static font lists used by the cached FontSelectors, and sets
 * the AWT font used to paint badge and source images.
 */
package com.calvodex.ads.fw.common.compliance.export.design;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.export.itext.design.DefaultPageEventHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityConstants;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-instance caches (images, font selectors) alongside static font lists that every new
 * instance replaces, so each export should use its own instance built for its locale.
 */
public class ComplianceAnalyzerItextDesign extends DefaultITextDesign {

    /**
     * AWT font that getBadge and getSourcesImage resize through getJavaFont; it is only set by
     * checkAndUpdateFonts at the end of the constructor, and getJavaFont throws a
     * NullPointerException before that.
     */
    private Font pdfFont;

    /**
     * Item type names and parameter keys read from ExportItem params by handleCustomItemType,
     * handleComplianceReport, addTitle, initNewTable and handleLinearTable.
     */
    public static class Constants {

        public static final String ITEM_COMPLIANCE_HEADER = "COMPLIANCE_HEADER";
        public static final String ITEM_COMPLIANCE_ACT = "COMPLIANCE_ACT";
        public static final String ITEM_COMPLIANCE_REPORT = "COMPLIANCE_REPORT";
        public static final String PARAM_COMPLIANCE_CHART = "COMPLIANCE_CHART";
        public static final String PARAM_I18N_TABLE_HEADER_PREFIX = "I18N_TABLE_HEADER_PREFIX";
        public static final String PARAM_TITLE_LINK = "TITLE_LINK";
        public static final String PARAM_TITLE_BACKGROUND = "TITLE_BACKGROUND";
        public static final String CRITERIA_COLUMN_KEY = "CRITERIA_COLUMN_KEY";
        public static final String CRITERIA_COLUMN_PRESENT = "CRITERIA_COLUMN_PRESENT";
        public static final String CRITERIA_COLUMN_DISPLAY_KEY = "CRITERIA_COLUMN_DISPLAY_KEY";
        public static final String CRITERIA_COLUMN_VALUES = "CRITERIA_COLUMN_VALUES";
    }

    public static final String STATUS_MANUAL_VERIFICATION = "ads.common.status.manual_verification";

    /**
     * Serves both as the imageCache key of the failed-sources icon and as the resource bundle key
     * of the caption that getSourcesImage draws.
     */
    public static final String SOURCES_FAILED = "ads.compliance.failed_source";

    /**
     * Like SOURCES_FAILED, this is both the imageCache key for the attention icon and the bundle
     * key for its caption.
     */
    public static final String SOURCES_NOT_VERIFIED = "ads.compliance.analyzer.status.unable_to_verify";

    /**
     * Fill colour of the source count images and of their cells; Image.getInstance is given the
     * same colour so transparent pixels blend into the cell.
     */
    public static final Color SOURCE_BG_COLOR = new Color(247, 249, 250);

    /**
     * Stores the status and source icons keyed by status display text or source key, and also the
     * rendered badges under keys built in getBadge; it stays null if the constructor fails before
     * creating it.
     */
    public HashMap<String, BufferedImage> imageCache;

    /**
     * Grey used for badge transparency, for headings drawn without the dark title bar and for the
     * filler row under the compliance header.
     */
    public static final Color BACKGROUND_COLOR = new Color(242, 242, 242);

    private final Locale locale;

    /**
     * AWT font family used for badges when the Lato semibold file is missing or the locale is not
     * English; being public and static, any change affects later instances.
     */
    public static String defaultFont = FontFactory.HELVETICA;

    private final ADSResourceBundle resourceBundle;

    /**
     * Static, so each constructor overwrites the icon directory for every instance.
     */
    private static String iconsPath;

    private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerItextDesign.class.getName());

    /**
     * Regular iText fonts in fallback order; checkAndUpdateFonts replaces the whole list, and
     * getFontSelector reads it when building a selector for non-bold text.
     */
    private static volatile ArrayList<com.lowagie.text.Font> baseFonts;

    /**
     * Bold counterpart of baseFonts, used by getFontSelector when isBold is true.
     */
    private static volatile ArrayList<com.lowagie.text.Font> baseBoldFonts;

    /**
     * Per-instance cache so that cells sharing bold flag, colour, size and style reuse one
     * FontSelector rather than copying every base font again.
     */
    private HashMap<String, FontSelector> fontSelectorCache = new HashMap<>();

    /**
     * The bundle is resolved first because nothing else works without it; icon loading errors are
     * only logged, while font loading errors propagate to the caller.
     */
    public ComplianceAnalyzerItextDesign(Locale locale) throws Exception {
        this.locale = locale;
        resourceBundle = I18N.getInstance().getBundle(locale);
        try {
            // The icon directory is read from a service property with a relative default that
            // getImageFromPath resolves under the server.home system property.
            iconsPath = ObjectFactory.getServiceProperty("ads.compliance.export.icons.path", "webapps" + File.separator + "ads" + File.separator + "images" + File.separator + "adsf" + File.separator + "compliance");
            imageCache = new HashMap<>();
            // Icons are keyed by status display text, so getBadge and getIconImage can find the
            // icon with the same display text used as the badge label.
            imageCache.put(ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getDisplayText(), getImageFromPath("status-success.png"));
            imageCache.put(ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText(), getImageFromPath("status-failed.png"));
            imageCache.put(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText(), getImageFromPath("status-unable-to-verify.png"));
            imageCache.put(ComplianceAnalyzerConstants.ResponseStatusCode.ATTENTION.getDisplayText(), getImageFromPath("status-attention.png"));
            imageCache.put(ComplianceAnalyzerConstants.ResponseStatusCode.MANUAL_VERIFICATION.getDisplayText(), getImageFromPath("status-manual-verification.png"));
            imageCache.put(SOURCES_FAILED, getImageFromPath("sources-failed.png"));
            imageCache.put(SOURCES_NOT_VERIFIED, getImageFromPath("sources-attention.png"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception While Initializing Compliance Design for Export ", e);
        }
        // Fonts are loaded after the icons and outside the try block, so a missing or broken font
        // file makes the constructor throw.
        checkAndUpdateFonts();
    }

    /**
     * Resolves the file under server.home through SecurityFileUtil with the whitelisted paths; a
     * missing or unreadable file yields a blank 10x10 transparent image, so badge and source
     * drawing still have an icon to place.
     */
    private BufferedImage getImageFromPath(String fileName) throws IOException, BaseStatusCode {
        File file = SecurityFileUtil.getFile(System.getProperty("server.home") + File.separator + iconsPath + File.separator + fileName, SecurityConstants.WHITELISTEDPATHS);
        if (file.exists() && file.canRead()) {
            return ImageIO.read(file);
        }
        return new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Matches the item type case-insensitively against the three custom types; any other type is
     * ignored and adds nothing to the document.
     */
    @Override
    public void handleCustomItemType(Document document, com.lowagie.text.Font font, ExportItem exportItem, PdfWriter pdfWriter) throws Exception {
        if (exportItem.getType().equalsIgnoreCase(Constants.ITEM_COMPLIANCE_HEADER)) {
            handleComplianceHeader(document, exportItem);
        } else if (exportItem.getType().equalsIgnoreCase(Constants.ITEM_COMPLIANCE_ACT)) {
            handleComplianceAct(document, exportItem, pdfWriter);
        } else if (exportItem.getType().equalsIgnoreCase(Constants.ITEM_COMPLIANCE_REPORT)) {
            handleComplianceReport(document, exportItem, pdfWriter);
        }
    }

    /**
     * Writes a heading, a summary row with the total report count, then one table per group
     * listing product warnings and its reports two per row; the warning lookups must be filled
     * before the loop because each group checks them.
     */
    private void handleComplianceReport(Document document, ExportItem exportItem, PdfWriter pdfWriter) throws Exception {
        JSONObject exportParams = exportItem.getParams();
        // If fewer than 180 points remain above the bottom, a new page is started so the heading
        // and summary row stay together; for example y=150 gives 150-50-130=-30 and triggers the
        // break.
        float y = pdfWriter.getVerticalPosition(false);
        if (y - 50 - 130 < 0) {
            document.newPage();
        }
        // getString throws when TITLE or TITLE_LINK is absent and never returns null, so
        // addHeading always gets a back link here.
        String title = exportParams.getString("TITLE");
        String titleLink = exportParams.getString(Constants.PARAM_TITLE_LINK);
        boolean needBackground = exportParams.optBoolean(Constants.PARAM_TITLE_BACKGROUND, true);
        addHeading(document, title, needBackground, titleLink, titleLink != null);
        // Collects two lookups from the warnings: notes keyed by product id (optionally followed
        // by criteria name), and product ids whose component is not integrated.
        JSONArray reportWarnings = exportParams.optJSONArray("WARNINGS");
        HashMap<String, String> unavailableProductMap = new HashMap<>();
        ArrayList<Long> componentNotAvailableList = new ArrayList<>();
        List overviewGeneratedGroups = JSONUtil.convertJSONArrayToList(exportParams.getJSONArray("OVERVIEW_GROUPS"));
        if (!JSONUtil.isNullOrEmpty(reportWarnings)) {
            for (int warningIndex = 0; warningIndex < reportWarnings.length(); warningIndex++) {
                JSONObject warningDetails = reportWarnings.optJSONObject(warningIndex).optJSONObject("deviceNotAvailable");
                if (warningDetails != null && warningDetails.has("displayText") && warningDetails.has("PRODUCT_ID")) {
                    String displayText = resourceBundle.getString(warningDetails.getString("displayText"));
                    // The key joins the product id and the criteria name with no separator, e.g.
                    // id 5 and criteria "X" give "5X", matching the productID + criteria lookup in
                    // the group loop.
                    unavailableProductMap.put(warningDetails.get("PRODUCT_ID").toString() + ComplianceUtils.getCriteriaName(warningDetails), displayText);
                } else if (warningDetails != null && !JSONUtil.isNullOrEmpty(warningDetails.optJSONObject("PRODUCTS"))) {
                    JSONObject productVsStatusObject = warningDetails.getJSONObject("PRODUCTS");
                    for (String productID : productVsStatusObject.keySet()) {
                        unavailableProductMap.put(productID, productVsStatusObject.getString(productID));
                    }
                }
                // The same warning entry is also checked for a componentNotAvailable list, so one
                // entry can feed both lookups.
                warningDetails = reportWarnings.optJSONObject(warningIndex).optJSONObject("componentNotAvailable");
                if (warningDetails != null && !JSONUtil.isNullOrEmpty(warningDetails.optJSONArray("products"))) {
                    JSONArray products = warningDetails.getJSONArray("products");
                    for (int productIndex = 0; productIndex < products.length(); productIndex++) {
                        componentNotAvailableList.add(products.getJSONObject(productIndex).getLong("PRODUCT_ID"));
                    }
                }
            }
        }
        ListDataSource listDataSource = (ListDataSource) exportItem.getDataSource();
        // The widths are 5:100 but the single summary cell spans both columns, so the row covers
        // the full width.
        PdfPTable pdfPTable = new PdfPTable(2);
        pdfPTable.setWidthPercentage(100);
        pdfPTable.setWidths(new int[] { 5, 100 });
        // Bold white text on the dark title colour with all four borders; the bundle pattern gets
        // the data source's total count as its argument.
        pdfPTable.addCell(getCell(0, MessageFormat.format(resourceBundle.getString("ads.compliance.reports_to_verified"), listDataSource.getTotalCount()), 10, -1, true, 0f, 10f, 10f, 0f, 0, new Color(51, 68, 75), Color.WHITE, 2, null, null, true, true, true, true, -1f, false));
        pdfPTable.completeRow();
        document.add(pdfPTable);
        // Each group gets its own four-column table (marker, name, marker, name) so keepTogether
        // can move a whole group to the next page.
        while (listDataSource.hasNext()) {
            pdfPTable = new PdfPTable(4);
            pdfPTable.setWidthPercentage(100);
            pdfPTable.setWidths(new int[] { 5, 50, 5, 50 });
            JSONObject groupData = (JSONObject) listDataSource.next();
            String groupName = groupData.getString("GROUP_NAME").trim();
            String criteria = groupData.getString("CRITERIA_NAME");
            Long productID = groupData.getLong("PRODUCT_ID");
            // The group name links to the local destination named after the group and also becomes
            // the "back_link_" destination that headings jump back to; extra bottom padding and
            // underline apply only when the group is in OVERVIEW_GROUPS.
            pdfPTable.addCell(getCell(0, groupName, 10, -1, false, 0f, overviewGeneratedGroups.contains(groupName) ? 5f : 0f, 10f, 0f, 0, Color.WHITE, new Color(0, 158, 254), 4, groupName, "back_link_" + groupName, true, true, true, false, 1f, overviewGeneratedGroups.contains(groupName)));
            pdfPTable.completeRow();
            // Only one note is shown per group, in this order: criteria-specific note,
            // product-wide note, then the not-integrated message with the product's display name.
            if (unavailableProductMap.containsKey(productID + criteria)) {
                pdfPTable.addCell(getCell(0, "(" + unavailableProductMap.get(productID + criteria) + ")", 8, -1, false, 0f, 5f, 10f, 0f, 0, Color.WHITE, Color.GRAY, 4, null, null, true, true, false, false, 0f, false));
                pdfPTable.completeRow();
            } else if (unavailableProductMap.containsKey(productID.toString())) {
                pdfPTable.addCell(getCell(0, "(" + unavailableProductMap.get(productID.toString()) + ")", 8, -1, false, 0f, 5f, 10f, 0f, 0, Color.WHITE, Color.GRAY, 4, null, null, true, true, false, false, 0f, false));
                pdfPTable.completeRow();
            } else if (componentNotAvailableList.contains(productID)) {
                pdfPTable.addCell(getCell(0, "(" + CommonUtil.getProductDisplayName(productID) + " " + resourceBundle.getString("ads.compliance.report.product_should_be_integrated") + ")", 8, -1, false, 0f, 5f, 10f, 0f, 0, Color.WHITE, Color.GRAY, 4, null, null, true, true, false, false, 0f, false));
                pdfPTable.completeRow();
            }
            JSONArray reportList = groupData.getJSONArray("REPORT_LIST");
            for (int reportIndex = 0; reportIndex < reportList.length(); reportIndex++) {
                JSONObject reportObject = reportList.getJSONObject(reportIndex);
                // Reports are laid out two per row; the last row gets the bottom border and padding
                boolean isLastRow = (reportList.length() / 2 + reportList.length() % 2 == (reportIndex + 1) / 2 + (reportIndex + 1) % 2);
                // Even indexes fill the left pair and carry a left border; the matching name cell
                // at an odd index carries the right border, so the pairs frame the group.
                pdfPTable.addCell(getCell(0, "-", 10, -1, false, 0f, isLastRow ? 10f : 0f, 0f, 0f, Element.ALIGN_CENTER, Color.WHITE, Color.BLACK, 1, null, null, reportIndex % 2 == 0, false, false, isLastRow, 1f, false));
                pdfPTable.addCell(getCell(0, reportObject.getString("REPORT_NAME"), 9, -1, false, 0f, isLastRow ? 10f : 0f, 0f, 0f, Element.ALIGN_LEFT, Color.WHITE, Color.BLACK, 1, null, null, false, reportIndex % 2 == 1, false, isLastRow, 1f, false));
                // With an odd report count the last report sits alone in the left pair, so two
                // blank cells with a bottom border fill the right pair and the row has four cells.
                if (reportIndex % 2 == 0 && (reportIndex + 1 == reportList.length())) {
                    pdfPTable.addCell(getCell(0, "", 10, -1, false, 0f, 10f, 0f, 0f, Element.ALIGN_CENTER, Color.WHITE, Color.BLACK, 1, null, null, false, false, false, true, 1f, false));
                    pdfPTable.addCell(getCell(0, "", 9, -1, false, 0f, 10f, 0f, 0f, Element.ALIGN_LEFT, Color.WHITE, Color.BLACK, 1, null, null, false, true, false, true, 1f, false));
                }
                // A row is completed after each right-hand report or after the final report,
                // whichever comes first.
                if (reportIndex % 2 == 1 || (reportIndex + 1 == reportList.length())) {
                    pdfPTable.completeRow();
                }
            }
            pdfPTable.setKeepTogether(true);
            document.add(pdfPTable);
        }
    }

    /**
     * Draws one act tile: name with status badge, description, a status line that depends on
     * ACT_TYPE, and, when sources failed or could not be verified, a strip with the two counts.
     */
    private void handleComplianceAct(Document document, ExportItem exportItem, PdfWriter pdfWriter) throws DocumentException, IOException {
        JSONObject actDetails = exportItem.getParams();
        if (actDetails.optBoolean("addPageBreak", false)) {
            document.newPage();
        }
        String sourceName = actDetails.optString("SELECTED_SOURCE");
        JSONObject actData = actDetails.optJSONObject("ACT_DATA");
        // Without ACT_DATA nothing is drawn except the optional page break.
        if (actData != null) {
            // ACT_NAME and DESCRIPTION hold resource bundle keys, not display text.
            String actName = resourceBundle.getString(actDetails.optString("ACT_NAME"));
            String actDescription = resourceBundle.getString(actDetails.optString("DESCRIPTION"));
            // A missing STATUS_ID defaults to 7 before being mapped through
            // ResponseStatusCode.getCode to a display text.
            String actResultStatus = ComplianceAnalyzerConstants.ResponseStatusCode.getCode(actData.optInt("STATUS_ID", 7)).getDisplayText();
            String actAnalysisStatus = actData.optString("ANALYSIS_STATUS");
            // The display text serves as both icon key and label, and getColorForStatus picks the
            // badge colour; BACKGROUND_COLOR fills the badge's transparent corners.
            Image image = Image.getInstance(getBadge(actResultStatus, actResultStatus, getColorForStatus(actResultStatus)), BACKGROUND_COLOR);
            // Scales the badge to 12 points high keeping its ratio, e.g. a 200x35 badge becomes
            // about 68.6x12.
            image.scaleAbsolute(12 * image.getScaledWidth() / image.getScaledHeight(), 12);
            PdfPTable actTileTable = new PdfPTable(3);
            actTileTable.setWidthPercentage(100);
            // The badge column width is the scaled badge width as a percentage of 523, rounded up:
            // 68.6/523*100 = 13.1 becomes 14, leaving (100-14)/2 = 43 for each of the other two
            // columns.
            int badgePercent = (int) Math.ceil(((float) image.getScaledWidth() / 523) * 100.0f);
            actTileTable.setWidths(new int[] { ((100 - badgePercent) / 2), (100 - badgePercent) / 2, badgePercent });
            // The act name spans two columns and becomes the destination "back_link_" + source +
            // act name, which the back link of that act's section can target.
            actTileTable.addCell(getCell(0, actName, 10, -1, true, 3f, 3f, 10f, 3f, Element.ALIGN_LEFT, Color.WHITE, null, 2, null, "back_link_" + sourceName + actName, false, false, false, false, -1, false));
            PdfPCell cell = getCell(2, null, 10, -1, false, 7f, 3f, 0f, 0f, Element.ALIGN_RIGHT, Color.WHITE, null, 1, null, null, false, false, false, false, -1, false);
            // A fixed height of 1 point keeps the badge cell from setting the row height, so the
            // name cell decides it.
            cell.setFixedHeight(1f);
            cell.addElement(image);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            actTileTable.addCell(cell);
            actTileTable.completeRow();
            // The description may contain <br> tags, turned into line breaks before rendering.
            actTileTable.addCell(getCell(0, actDescription.replaceAll("<br>", "\n"), 10, -1, false, 5f, 5f, 10f, 3f, Element.ALIGN_LEFT, Color.WHITE, null, 3, null, null, false, false, false, false, -1f, false));
            actTileTable.completeRow();
            String actType = actDetails.optString("ACT_TYPE");
            // The scan status label is built from the analysis status lowercased and used as a
            // bundle key; types other than the three handled get no status row.
            if ("AUTOMATIC".equalsIgnoreCase(actType)) {
                actTileTable.addCell(getCell(0, resourceBundle.getString("ads.compliance.rule.scan_status") + " : " + resourceBundle.getString(actAnalysisStatus.toLowerCase()), 10, -1, false, 3f, 10f, 10f, 3f, Element.ALIGN_LEFT, Color.WHITE, Color.DARK_GRAY, 3, null, null, false, false, false, false, -1f, false));
                actTileTable.completeRow();
            } else if ("REPORT".equalsIgnoreCase(actType)) {
                actTileTable.addCell(getCell(0, resourceBundle.getString("ads.compliance.rule.scan_status") + " : " + resourceBundle.getString(actAnalysisStatus.toLowerCase()), 10, -1, false, 3f, 10f, 10f, 3f, Element.ALIGN_LEFT, Color.WHITE, Color.DARK_GRAY, 1, null, null, false, false, false, false, -1f, false));
                // For report acts the right cell shows the report count and links to the
                // destination source name + act name.
                actTileTable.addCell(getCell(0, MessageFormat.format(resourceBundle.getString("ads.compliance.reports_to_verified"), actData.optJSONArray("REPORT_DATA").length()), 9, -1, false, 3f, 10f, 10f, 10f, Element.ALIGN_RIGHT, Color.WHITE, new Color(0, 158, 254), 2, sourceName + actName, null, false, false, false, false, -1f, true));
                actTileTable.completeRow();
            } else if ("DOCUMENT".equalsIgnoreCase(actType)) {
                actTileTable.addCell(getCell(0, resourceBundle.getString("ads.compliance.rule.scan_status") + " : " + resourceBundle.getString(actAnalysisStatus.toLowerCase()), 10, -1, false, 3f, 10f, 10f, 3f, Element.ALIGN_LEFT, Color.WHITE, Color.DARK_GRAY, 1, null, null, false, false, false, false, -1f, false));
                if (actData.has("FILE_ID")) {
                    // Document acts show uploaded or not uploaded in the success or failed status
                    // colour, depending only on whether FILE_ID is present.
                    actTileTable.addCell(getCell(0, resourceBundle.getString("ads.compliance.document_uploaded"), 9, -1, false, 3f, 10f, 10f, 10f, Element.ALIGN_RIGHT, Color.WHITE, getColorForStatus(ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getDisplayText()), 2, null, null, false, false, false, false, -1f, false));
                } else {
                    actTileTable.addCell(getCell(0, resourceBundle.getString("ads.compliance.document_not_uploaded"), 9, -1, false, 3f, 10f, 10f, 10f, Element.ALIGN_RIGHT, Color.WHITE, getColorForStatus(ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText()), 2, null, null, false, false, false, false, -1f, false));
                }
                actTileTable.completeRow();
            }
            JSONObject sourceData = actData.optJSONObject("STATUS_RESULT_TABLE_LIST");
            // The source strip is shown only when the failed or unable-to-verify count is above
            // zero; a missing key counts as zero.
            boolean isSourceDataAvailable = (sourceData != null && (sourceData.optInt("FAILED", 0) > 0 || sourceData.optInt("UNABLE_VERIFY", 0) > 0));
            float y = pdfWriter.getVerticalPosition(false);
            // The tile is moved to a new page when fewer than 250 points remain, e.g. y=240 gives
            // 240-250<0.
            if (y - 50 - 200 < 0) {
                document.newPage();
            }
            document.add(actTileTable);
            if (isSourceDataAvailable) {
                PdfPTable actSourceTable = new PdfPTable(2);
                actSourceTable.setWidthPercentage(100);
                actSourceTable.setWidths(new int[] { 50, 50 });
                // The source image is scaled to 30 points high because a target is given; with a
                // zero count the target becomes an empty string rather than the act's destination.
                actSourceTable.addCell(getCell(1, Image.getInstance(getSourcesImage(SOURCES_FAILED, sourceData.getInt("FAILED")), SOURCE_BG_COLOR), -1, 30, false, 0f, 0f, 0f, 0f, Element.ALIGN_CENTER, SOURCE_BG_COLOR, null, 1, sourceData.getInt("FAILED") == 0 ? "" : sourceName + actName, null, false, true, false, false, -1f, false));
                actSourceTable.addCell(getCell(1, Image.getInstance(getSourcesImage(SOURCES_NOT_VERIFIED, sourceData.getInt("UNABLE_VERIFY")), SOURCE_BG_COLOR), -1, 30, false, 0f, 0f, 0f, 0f, Element.ALIGN_CENTER, SOURCE_BG_COLOR, null, 1, sourceData.getInt("UNABLE_VERIFY") == 0 ? "" : sourceName + actName, null, false, false, false, false, -1f, false));
                actSourceTable.completeRow();
                document.add(actSourceTable);
            }
            addNewLine(document);
        }
    }

    /**
     * Lays out the compliance chart on the left and the localized description on the right
     * spanning two rows, followed by a grey spacer row across the width.
     */
    private void handleComplianceHeader(Document document, ExportItem exportItem) throws DocumentException, IOException {
        JSONObject exportParams = exportItem.getParams();
        String complianceDescription = exportParams.getString("DESCRIPTION");
        PdfPTable headTable = new PdfPTable(2);
        headTable.setWidthPercentage(100);
        headTable.setWidths(new int[] { 40, 60 });
        // The chart arrives as a BufferedImage stored directly in the params object, read with opt
        // and cast.
        BufferedImage imageGraph = (BufferedImage) exportParams.opt(Constants.PARAM_COMPLIANCE_CHART);
        Image image = Image.getInstance(imageGraph, Color.WHITE);
        PdfPCell cell = getCell(1, image, 10, -1, false, 1f, 1f, 1f, 20f, Element.ALIGN_CENTER, null, null, 1, null, null, false, true, false, false, -1f, false);
        headTable.addCell(cell);
        // DESCRIPTION is a bundle key; rowspan 2 lets the description fill column two of the first
        // two rows.
        cell = getCell(0, resourceBundle.getString(complianceDescription), 9, -1, false, 10f, 10f, 10f, 5f, Element.ALIGN_LEFT, null, null, 1, null, null, false, false, false, true, 2f, false);
        cell.setVerticalAlignment(Element.ALIGN_TOP);
        cell.setRowspan(2);
        headTable.addCell(cell);
        headTable.completeRow();
        // This cell fills column one of the second row, beside the spanned description.
        headTable.addCell(getCell(0, " ", 12, -1, false, 0f, 0f, 0f, 0f, Element.ALIGN_CENTER, BACKGROUND_COLOR, Color.BLACK, 1, null, null, false, false, false, true, 2f, false));
        // Spanning both columns, this blank cell starts a third row that acts as a grey spacer
        // under the header.
        headTable.addCell(getCell(0, " ", 20, -1, false, 0f, 0f, 0f, 0f, Element.ALIGN_CENTER, BACKGROUND_COLOR, Color.BLACK, 2, null, null, false, false, false, false, 2f, false));
        document.add(headTable);
    }

    /**
     * Only the first font passed in is kept; later calls are ignored once a font is set.
     */
    @Override
    public void setFont(com.lowagie.text.Font font) {
        if (this.font == null) {
            super.setFont(font);
        }
    }

    /**
     * Builds the regular and bold font lists: Lato first when its files exist, then three built-in
     * fonts with their encodings; a FontSelector takes, for each character, the first font in the
     * list that has a glyph for it.
     */
    private void checkAndUpdateFonts() throws IOException, FontFormatException, BaseStatusCode {
        ArrayList<com.lowagie.text.Font> regularFonts = new ArrayList<>();
        ArrayList<com.lowagie.text.Font> boldFonts = new ArrayList<>();
        String latoFontsDirectoryPath = ObjectFactory.getServiceProperty("ads.compliance.export.font_path", "webapps" + File.separator + "ads" + File.separator + "styles" + File.separator + "assets" + File.separator + "fonts" + File.separator + "lato");
        com.lowagie.text.Font latoRegularFont = null, latoBoldFont = null;
        Font latoJavaFont = null;
        File latoFontFile = SecurityFileUtil.getFile(System.getProperty("server.home") + File.separator + latoFontsDirectoryPath + File.separator + "Lato-Regular.ttf", SecurityConstants.WHITELISTEDPATHS);
        if (latoFontFile.exists()) {
            FontFactory.register(latoFontFile.getCanonicalPath());
            // The registered Lato font is fetched with IDENTITY_H encoding and embedded in the
            // PDF.
            latoRegularFont = FontFactory.getFont("Lato-Regular", BaseFont.IDENTITY_H, true, 10);
            regularFonts.add(latoRegularFont);
        }
        latoFontFile = SecurityFileUtil.getFile(System.getProperty("server.home") + File.separator + latoFontsDirectoryPath + File.separator + "Lato-Semibold.ttf", SecurityConstants.WHITELISTEDPATHS);
        if (latoFontFile.exists()) {
            FontFactory.register(latoFontFile.getCanonicalPath());
            // The semibold file is also loaded as an AWT font at 10 points for painting badges and
            // source images.
            latoJavaFont = Font.createFont(Font.TRUETYPE_FONT, Files.newInputStream(latoFontFile.toPath())).deriveFont(10F);
            latoBoldFont = FontFactory.getFont("Lato-Semibold", BaseFont.IDENTITY_H, true, 10);
            boldFonts.add(latoBoldFont);
        }
        // Lato is used for painted images only for English locales; other locales get defaultFont
        // bold 10.
        setJavaFont(latoJavaFont != null && locale.getLanguage().equalsIgnoreCase("en") ? latoJavaFont : new Font(defaultFont, Font.BOLD, 10));
        try {
            HashMap<String, String> complianceSupportedFonts = new HashMap<>();
            complianceSupportedFonts.put("STSong-Light", "UniGB-UCS2-H");
            complianceSupportedFonts.put("KozMinPro-Regular", "UniJIS-UCS2-H");
            complianceSupportedFonts.put(FontFactory.HELVETICA, "CP1252");
            for (String fontName : complianceSupportedFonts.keySet()) {
                // The built-in fonts are created without embedding and added to both lists, so
                // bold text falls back to the same faces as regular text.
                com.lowagie.text.Font baseFont = new com.lowagie.text.Font(BaseFont.createFont(fontName, complianceSupportedFonts.get(fontName), false));
                regularFonts.add(baseFont);
                boldFonts.add(baseFont);
            }
        } catch (DocumentException e) {
            LOGGER.log(Level.SEVERE, "Exception while setting Fonts ", e);
        }
        // Whole new lists are assigned to the static volatile fields, so readers never see a
        // half-built list.
        baseFonts = regularFonts;
        baseBoldFonts = boldFonts;
    }

    /**
     * Uses the design's font set to black for the default page event handler, passing reportName
     * from the params.
     */
    @Override
    public PdfPageEvent getPageEventHandler(JSONObject params) {
        com.lowagie.text.Font pageFont = getFont();
        pageFont.setColor(Color.BLACK);
        return new DefaultPageEventHandler(pageFont, params.optString("reportName"), "", null, true);
    }

    /**
     * isText 0 reads object as text, 1 as an image, any other value leaves the cell empty for the
     * caller to fill; target adds a local goto, destinationPoint adds a local destination, and
     * paragraphSpacing -1 means no spacing after.
     */
    private PdfPCell getCell(int isText, Object object, int fontSize, int imageHeight, boolean isBold, float paddingTop, float paddingBottom, float paddingLeft, float paddingRight, int horizontalAlignment, Color bgColor, Color fontColor, int colSpan, String target, String destinationPoint, boolean borderLeft, boolean borderRight, boolean borderTop, boolean borderBottom, float paragraphSpacing, boolean isUnderlined) {
        PdfPCell cell = new PdfPCell();
        String text = null;
        Image image = null;
        if (isText == 0) {
            text = (String) object;
        } else if (isText == 1) {
            image = (Image) object;
        }
        cell.setPaddingTop(paddingTop);
        cell.setPaddingBottom(paddingBottom);
        cell.setPaddingLeft(paddingLeft);
        cell.setPaddingRight(paddingRight);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(horizontalAlignment);
        cell.setBorder(Rectangle.NO_BORDER);
        if (bgColor != null) {
            cell.setBackgroundColor(bgColor);
        }
        if (colSpan > 1) {
            cell.setColspan(colSpan);
        }
        // The border is set to TOP with width 0 and light grey colour; each side flag then gives
        // only that side a 0.5 point width.
        cell.setBorder(Rectangle.TOP);
        cell.setBorderWidth(0.0f);
        Color borderColor = new Color(223, 225, 227);
        cell.setBorderColor(borderColor);
        if (borderRight) {
            cell.setBorderWidthRight(0.5f);
        }
        if (borderLeft) {
            cell.setBorderWidthLeft(0.5f);
        }
        if (borderTop) {
            cell.setBorderWidthTop(0.5f);
        }
        if (borderBottom) {
            cell.setBorderWidthBottom(0.5f);
        }
        // Style -1 keeps the base font's style; otherwise underline is applied.
        FontSelector fontSelector = getFontSelector(isBold, fontColor, fontSize, isUnderlined ? com.lowagie.text.Font.UNDERLINE : -1);
        if (isText == 0) {
            if (target == null && destinationPoint == null) {
                // process splits the text into chunks, each in the first font able to render its
                // characters.
                Paragraph para = new Paragraph(fontSelector.process(text));
                para.setAlignment(horizontalAlignment);
                if (paragraphSpacing != -1) {
                    para.setSpacingAfter(paragraphSpacing);
                }
                cell.addElement(para);
            } else {
                Paragraph para = new Paragraph();
                // Every chunk gets the goto and destination, so text spread over several fonts
                // stays one link; this branch sets no spacing after, so paragraphSpacing only
                // applies to plain text.
                for (Object chunk : fontSelector.process(text).getChunks()) {
                    Chunk link = (Chunk) chunk;
                    if (target != null) {
                        link.setLocalGoto(target);
                    }
                    if (destinationPoint != null) {
                        link.setLocalDestination(destinationPoint);
                    }
                    para.add(link);
                }
                para.setAlignment(horizontalAlignment);
                para.setSpacingBefore(0);
                cell.addElement(para);

            }
        } else if (isText == 1) {
            if (target != null) {
                if (imageHeight != -1) {
                    // Rescales to imageHeight keeping the ratio, e.g. a 640x70 source image at
                    // height 30 becomes about 274x30.
                    image.scaleAbsolute(imageHeight * image.getScaledWidth() / image.getScaledHeight(), imageHeight);
                }
                Chunk ch = new Chunk(image, 0, 0);
                ch.setLocalGoto(target);
                cell.addElement(ch);
            } else {
                // Without a link the image is set as the cell image, sized by the cell.
                cell.setImage(image);
            }

        }
        return cell;
    }

    /**
     * Two-column heading: left the localized title, marked as destination linkText or else
     * content; right a back-link label that jumps to "back_link_" + that key when setBackLink is
     * true, otherwise to START_OF_PDF set on the index page.
     */
    private void addHeading(Document document, String content, boolean withBackground, String linkText, boolean setBackLink) throws DocumentException {
        final PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.setWidths(new int[] { 90, 20 });
        // With the dark background the title gets left padding 5 and no top padding; without it,
        // top padding 7 and none on the left.
        table.addCell(getCell(0, resourceBundle.getString(content), 11, -1, true, withBackground ? 0f : 7f, 10f, withBackground ? 5f : 0f, 0f, Element.ALIGN_LEFT, withBackground ? new Color(51, 68, 75) : BACKGROUND_COLOR, withBackground ? Color.WHITE : Color.BLACK, 1, null, linkText != null ? linkText : content, false, false, false, false, -1f, false));
        // The back-link label reads "backlink_top" on dark headings and "backlink_summary" on grey
        // ones, in white or blue respectively.
        table.addCell(getCell(0, resourceBundle.getString(withBackground ? "ads.compliance.pdf.backlink_top" : "ads.compliance.pdf.backlink_summary"), 8, -1, true, withBackground ? 0f : 7f, 10f, 0f, 5f, Element.ALIGN_RIGHT, withBackground ? new Color(51, 68, 75) : BACKGROUND_COLOR, withBackground ? Color.WHITE : new Color(0, 158, 254), 1, setBackLink ? "back_link_" + (linkText != null ? linkText : content) : "START_OF_PDF", linkText != null ? linkText : content, false, false, false, false, -1f, true));
        table.completeRow();
        document.add(table);
    }

    /**
     * Caches one selector per bold/colour/size/style key, e.g.
     * "true-java.awt.Color[r=255,g=255,b=255]-10--1"; a null colour appears as "null" in the key
     * and keeps each base font's own colour.
     */
    private FontSelector getFontSelector(boolean isBold, Color fontColor, int fontSize, int fontStyle) {
        String selectorKey = isBold + "-" + fontColor + "-" + fontSize + "-" + fontStyle;
        if (!fontSelectorCache.containsKey(selectorKey)) {
            FontSelector selector = new FontSelector();
            ArrayList<com.lowagie.text.Font> fontList = isBold ? baseBoldFonts : baseFonts;
            for (com.lowagie.text.Font baseFont : fontList) {
                // Each base font is copied before style, colour and size are applied, so the
                // shared static fonts are not altered.
                com.lowagie.text.Font fontElement = new com.lowagie.text.Font(baseFont);
                if (fontStyle != -1) {
                    fontElement.setStyle(fontStyle);
                }
                if (fontColor != null) {
                    fontElement.setColor(fontColor);
                }
                fontElement.setSize(fontSize);
                selector.addFont(fontElement);
            }
            fontSelectorCache.put(selectorKey, selector);
            return selector;
        }
        return fontSelectorCache.get(selectorKey);
    }

    /**
     * Draws the cover page: report name near the top and a key/value table near the bottom at
     * fixed positions on the direct content, then a full-page image, then a new page for the body.
     */
    @Override
    public void fillIndexPage(Document document, PdfWriter pdfWriter, JSONObject indexParams) throws Exception {
        document.newPage();
        PdfContentByte canvas = pdfWriter.getDirectContent();
        canvas.saveState();
        PdfPTable headTable = new PdfPTable(1);
        headTable.setTotalWidth(document.getPageSize().getWidth() - 250f - 20f);
        // The report name is the START_OF_PDF destination that headings' back links jump to.
        headTable.addCell(getCell(0, indexParams.getString("reportName"), 10, -1, true, 0f, 0f, 0f, 0f, Element.ALIGN_LEFT, null, Color.BLACK, 1, null, "START_OF_PDF", false, false, false, false, 0f, false));
        headTable.completeRow();
        // Rows 0 to -1 mean all rows, written with the top-left corner at x=250, y=730 points.
        headTable.writeSelectedRows(0, -1, 250f, 730f, canvas);
        if (indexParams.has("tableValues")) {
            JSONArray tableValues = indexParams.optJSONArray("tableValues");
            if (tableValues != null && tableValues.length() > 0) {
                PdfPTable table = new PdfPTable(3);
                table.setTotalWidth(document.getPageSize().getWidth() - 250f - 20f);
                table.setWidths(new int[] { 60, 5, 120 });
                for (int i = 0; i < tableValues.length(); i++) {
                    JSONObject keyValuePair = tableValues.getJSONObject(i);
                    // Only the first key of each object is read, so each object should hold one
                    // key/value pair.
                    String key = (String) keyValuePair.keys().next();
                    if (key != null) {
                        table.addCell(getCellForIndexPage(key));
                        table.addCell(getCellForIndexPage(":"));
                        table.addCell(getCellForIndexPage(keyValuePair.optString(key)));
                    }
                }
                JSONArray sources = indexParams.optJSONArray("SELECTED_SOURCE");
                if (sources != null) {
                    // With more than one source the bundle key gets an "s" suffix for the plural
                    // label.
                    table.addCell(getCellForIndexPage(resourceBundle.getString("ads.compliance.selected_source" + (sources.length() > 1 ? "s" : ""))));
                    table.addCell(getCellForIndexPage(":"));
                    PdfPCell cell = getCell(2, null, 9, -1, false, 0f, 0f, 0f, 0f, Element.ALIGN_LEFT, null, Color.BLACK, 1, null, null, false, false, false, false, 0f, false);
                    com.lowagie.text.Font font = getFont();
                    font.setSize(9);
                    // Several sources are drawn underlined in teal as links; each chunk jumps to
                    // the destination named after its source.
                    if (sources.length() > 1) {
                        font.setColor(new Color(62, 116, 122));
                        font.setStyle(com.lowagie.text.Font.UNDERLINE);
                    }
                    Paragraph paragraph = new Paragraph();
                    for (int j = 0; j < sources.length(); j++) {
                        String sourceName = sources.getString(j);
                        Chunk chunk = new Chunk(sourceName, font);
                        chunk.setLocalGoto(sourceName);
                        paragraph.add(chunk);
                        if (j + 1 != sources.length()) {
                            paragraph.add(", ");
                        }
                    }
                    cell.addElement(paragraph);
                    table.addCell(cell);

                    table.completeRow();
                }
                table.writeSelectedRows(0, -1, 250f, 270f, canvas);
            }
        }
        canvas.restoreState();
        // The header is reset so the cover page carries no page header.
        document.resetHeader();
        // The background image stretches to the full page size at the lower-left corner.
        Image image = Image.getInstance(indexParams.optString("indexImagePath"));
        image.scaleAbsolute(document.getPageSize().getWidth(), document.getPageSize().getHeight());
        image.setAbsolutePosition(0f, 0f);
        document.add(image);
        document.newPage();
    }

    @Override
    protected PdfPCell getCellForIndexPage(String text) {
        return getCell(0, text, 10, -1, false, 0f, 5f, 0f, 0f, Element.ALIGN_LEFT, null, Color.BLACK, 1, null, null, false, false, false, false, 0f, false);
    }

    /**
     * Matches the status display text case-insensitively against the five known statuses and
     * returns null for any other text.
     */
    public static Color getColorForStatus(String status) {
        if (status.equalsIgnoreCase(ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getDisplayText())) {
            return new Color(125, 187, 91);
        } else if (status.equalsIgnoreCase(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText())) {
            return new Color(163, 163, 163);
        } else if (status.equalsIgnoreCase(ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText())) {
            return new Color(225, 82, 79);
        } else if (status.equalsIgnoreCase(ComplianceAnalyzerConstants.ResponseStatusCode.ATTENTION.getDisplayText())) {
            return new Color(251, 144, 69);
        } else if (status.equalsIgnoreCase(ComplianceAnalyzerConstants.ResponseStatusCode.MANUAL_VERIFICATION.getDisplayText())) {
            return new Color(20, 135, 182);
        }
        return null;
    }

    /**
     * Paints a rounded badge: icon at x=10 centred vertically, localized text at x=iconWidth+17 on
     * baseline 24, width iconWidth+25+text width and height 35; e.g. a 20x20 icon is drawn at
     * y=(35-20)/2=7.
     */
    private BufferedImage getBadge(String icon, String text, Color bgColor) {
        // The key uses the unlocalized text and the colour, so one instance caches one badge per
        // status and colour.
        String imageKey = icon + text + bgColor.toString();
        if (!imageCache.containsKey(imageKey)) {
            int badgeHeight = 35;
            BufferedImage iconImg = getIconImage(icon);
            text = resourceBundle.getString(text);
            int iconWidth = iconImg.getWidth();
            int iconHeight = iconImg.getHeight();
            // The scratch image only supplies a Graphics object for measuring the text in the 21
            // point font.
            FontMetrics fontMetrics = new BufferedImage(iconWidth + 25 + 5 * (text.length()), badgeHeight, BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(getJavaFont(21));
            BufferedImage img = new BufferedImage(iconWidth + 25 + fontMetrics.stringWidth(text), badgeHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = img.createGraphics();
            g2d.setPaint(bgColor);
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setFont(getJavaFont(21));
            g2d.fillRoundRect(0, 0, iconWidth + 25 + fontMetrics.stringWidth(text), badgeHeight, 15, 15);
            g2d.setPaint(Color.WHITE);
            g2d.drawString(text, (iconWidth + 17), 24);
            g2d.drawImage(getIconImage(icon), null, 10, (badgeHeight - iconHeight) / 2);
            g2d.dispose();
            imageCache.put(imageKey, img);
            return img;
        }
        return imageCache.get(imageKey);
    }

    /**
     * Paints a 640x70 panel with the source icon at the left and, right-aligned to x=625, the
     * localized caption on baseline 30 and the count on baseline 60; the image is drawn anew on
     * each call.
     */
    private BufferedImage getSourcesImage(String sourceType, int value) {
        BufferedImage image = new BufferedImage(640, 70, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Font titleFont = getJavaFont(20);
        Font valueFont = getJavaFont(23);
        g2d.setPaint(SOURCE_BG_COLOR);
        g2d.fillRect(0, 0, 640, 70);
        g2d.drawImage(getIconImage(sourceType), null, 10, 0);
        g2d.setPaint(Color.BLACK);
        FontMetrics fontMetrics = g2d.getFontMetrics(titleFont);
        g2d.setFont(titleFont);
        String displayText = resourceBundle.getString(sourceType);
        g2d.drawString(displayText, 625 - fontMetrics.stringWidth(displayText), 30);
        g2d.setFont(valueFont);
        fontMetrics = g2d.getFontMetrics(valueFont);
        g2d.drawString(value + "", 625 - fontMetrics.stringWidth(value + ""), 60);
        g2d.dispose();
        return image;
    }

    /**
     * Returns null when no image is cached under the given key.
     */
    private BufferedImage getIconImage(String icon) {
        return imageCache.get(icon);
    }

    /**
     * Returns the AWT font set by checkAndUpdateFonts at the requested point size.
     */
    public Font getJavaFont(int size) {
        return pdfFont.deriveFont((float) size);
    }

    private void setJavaFont(Font font) {
        pdfFont = font;
    }

    /**
     * Builds a table with one localized header cell per entry of the headers object keyed "1" to
     * "n", equal integer widths of 100/n (three columns give 33 each), and the header row repeated
     * on each page.
     */
    @Override
    public PdfPTable initNewTable(Document document, JSONObject params) throws Exception {
        JSONObject headers = params.optJSONObject("headers");
        String prefix = params.optString(Constants.PARAM_I18N_TABLE_HEADER_PREFIX);
        PdfPTable pdfPTable = new PdfPTable(headers.length());
        pdfPTable.setWidthPercentage(100);
        int[] widths = new int[headers.length()];
        for (int i = 1; i <= headers.length(); i++) {
            widths[i - 1] = 100 / headers.length();
            String key = headers.optString(String.valueOf(i));
            if (params.optBoolean("i18nTableHeaders", true)) {
                // With a prefix the key becomes prefix + lowercased name, e.g. "a.b." and "Name"
                // give "a.b.name"; without one the name is uppercased.
                key = resourceBundle.getString(prefix.isEmpty() ? key.toUpperCase() : prefix + key.toLowerCase());
            }
            PdfPCell cell = getCell(0, key, 10, -1, true, 0f, 10f, 10f, 10f, Element.ALIGN_LEFT, new Color(51, 68, 75), Color.WHITE, 1, null, null, true, i == headers.length() - 1, true, true, -1f, false);
            if (i == headers.length() - 1) {
                cell.setBorderWidthRight(0.0f);
            }
            pdfPTable.addCell(cell);
        }
        // Rows may split across pages instead of moving whole to the next page.
        pdfPTable.setSplitLate(false);
        pdfPTable.completeRow();
        pdfPTable.setWidths(widths);
        pdfPTable.setHeaderRows(1);
        return pdfPTable;
    }

    /**
     * Image items start on a new page; without params the heading has the dark background and
     * links back to START_OF_PDF.
     */
    @Override
    public void addTitle(Document document, ExportItem exportItem, PdfWriter pdfWriter) throws Exception {
        String title = exportItem.getTitle();
        JSONObject exportParams = exportItem.getParams();
        if (exportItem.getType().equalsIgnoreCase("ITEM_IMAGE")) {
            document.newPage();
        }
        if (exportParams != null) {
            // optString with a null default yields null when TITLE_LINK is absent, so a back link
            // to the section is only set when the param is present.
            String titleLink = exportParams.optString(Constants.PARAM_TITLE_LINK, null);
            boolean needBackground = exportParams.optBoolean(Constants.PARAM_TITLE_BACKGROUND, true);
            addHeading(document, title, needBackground, titleLink, titleLink != null);
        } else {
            addHeading(document, title, true, null, false);
        }
    }

    /**
     * Takes the column order from the headers object in params and hands one row to
     * handleLinearTable.
     */
    @Override
    public void populateTable(PdfPTable table, Document document, PdfWriter pdfWriter, JSONObject params, int index, JSONObject values) throws Exception {
        JSONObject headers = params.optJSONObject("headers");
        handleLinearTable(document, table, index, headers, values, params);
    }

    /**
     * Writes one row, first skipping it when a criteria column is configured and the row's
     * criteria value is not allowed; the row is added to the document and the written content
     * flushed, so the same table object receives one row per call.
     */
    public void handleLinearTable(Document document, PdfPTable table, int index, JSONObject headers, JSONObject values, JSONObject params) throws DocumentException {
        boolean isCriteriaColumnPresent = params.optBoolean(Constants.CRITERIA_COLUMN_PRESENT, false);
        String criteriaColumnKey, criteriaColumnDisplayKey = null;
        if (isCriteriaColumnPresent) {
            criteriaColumnKey = params.getString(Constants.CRITERIA_COLUMN_KEY);
            List criteriaColumnValues = JSONUtil.convertJSONArrayToList(params.getJSONArray(Constants.CRITERIA_COLUMN_VALUES));
            criteriaColumnDisplayKey = params.getString(Constants.CRITERIA_COLUMN_DISPLAY_KEY);
            // The criteria column holds an object whose entry under the same key is compared, e.g.
            // {"status":{"status":"FAILED"}} is kept only when CRITERIA_COLUMN_VALUES contains
            // "FAILED".
            if (!criteriaColumnValues.contains(values.optJSONObject(criteriaColumnKey).optString(criteriaColumnKey))) {
                return;
            }
        }
        for (int i = 1; i <= headers.length(); i++) {
            String currentColumn = headers.getString(String.valueOf(i));
            Object value = values.opt(currentColumn);
            // With a criteria column configured, any object value is replaced by the localized
            // text of its display key entry.
            if (isCriteriaColumnPresent && value instanceof JSONObject) {
                JSONObject valueJson = (JSONObject) value;
                value = resourceBundle.getString(valueJson.getString(criteriaColumnDisplayKey));
            }
            table.addCell(getCell(0, value.toString(), 9, -1, false, 0f, 10f, 10f, 0f, Element.ALIGN_LEFT, Color.WHITE, Color.BLACK, 1, null, null, true, true, false, true, -1f, false));
        }
        table.completeRow();
        document.add(table);
        table.flushContent();
    }

    /**
     * Forces addPageBreak to false in the caller's params before the base class completes the
     * table, so no page break follows it.
     */
    @Override
    public void completeTable(PdfPTable table, Document document, PdfWriter pdfWriter, JSONObject params) throws Exception {
        params.put("addPageBreak", false);
        super.completeTable(table, document, pdfWriter, params);
    }
}
