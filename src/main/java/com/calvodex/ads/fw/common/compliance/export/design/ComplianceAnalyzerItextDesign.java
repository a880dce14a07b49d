/*
 * Renders a compliance-rules export item into a PDF: an index page, then for each selected source
 * a ring-chart header, a summary block per act and, unless the export is summary-only, a table of
 * failed or unverifiable rows per act. handleCustomItemType routes COMPLIANCE_RULES items to
 * handleComplianceRules, which calls addHeading, addHeader, addComplianceSummaryData and
 * addComplianceDetailedData for each source in turn. Status badges, counter tiles and the chart
 * are drawn with AWT into BufferedImages and then embedded as iText images. checkAndUpdateFonts,
 * called only from fillIndexPage, sets the AWT font that every image method derives from, so
 * images can only be drawn after it has run. Named local destinations tie the pages together:
 * index-page source names jump to source headings, and summary counters jump to rule headings.
 */
package com.calvodex.ads.fw.common.compliance.export.design;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.export.itext.design.DefaultPageEventHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CenterTextMode;
import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.RectangleEdge;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited font field, getFont, setFont and addNewLine; one instance holds the
 * fonts and the summary mode for the export being written.
 */
public class ComplianceAnalyzerItextDesign extends DefaultITextDesign {

    /**
     * AWT font for badges, counter tiles and the chart; it stays null until checkAndUpdateFonts
     * runs.
     */
    private Font pdfFont;
    /**
     * iText font for bold table text; when null, getBoldFont falls back to the inherited font.
     */
    private com.lowagie.text.Font boldFont;
    /**
     * Set from the export mode in handleComplianceRules; when true the summary counters get no
     * links, since the rule headings they would target are not written in that mode.
     */
    private boolean summaryOnly;
    public static final String COMPLIANCE_RULES = "COMPLIANCE_RULES";
    public static final String STATUS_MANUAL_VERIFICATION = "ads.common.status.manual_verification";
    public static final String SOURCES_FAILED = "ads.compliance.failed_source";
    public static final String SOURCES_NOT_VERIFIED = "ads.compliance.analyzer.status.unable_to_verify";
    public static final Color SOURCE_BG_COLOR = new Color(247, 249, 250);
    /**
     * Shared by all instances: holds the status icons loaded at class load, keyed by status
     * display text or message key, and also every badge that getBadge builds.
     */
    public static HashMap<String, BufferedImage> imageCache;
    public static final Color BACKGROUND_COLOR = new Color(242, 242, 242);
    private final Locale locale;

    /**
     * Family used for every AWT font except the en_US Lato Semibold path.
     */
    private static String defaultFont = "Helvetica";

    private final ADSResourceBundle resourceBundle;

    /**
     * Relative to server.home; read once from the service property
     * ads.compliance.export.icons.path, with a default under webapps.
     */
    private static String iconsPath;
    private static Logger logger;

    static {
        // Each icon is loaded once for the class; an exception stops the remaining puts and is
        // only logged.
        try {
            iconsPath = ObjectFactory.getServiceProperty("ads.compliance.export.icons.path", "webapps" + File.separator + "ads" + File.separator + "images" + File.separator + "adsf" + File.separator + "compliance");
            logger = Logger.getLogger(ComplianceAnalyzerItextDesign.class.getName());
            imageCache = new HashMap<>();
            imageCache.put(ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getDisplayText(), getImageFromPath("status-success.png"));
            imageCache.put(ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText(), getImageFromPath("status-failed.png"));
            imageCache.put(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText(), getImageFromPath("status-attention.png"));
            imageCache.put(STATUS_MANUAL_VERIFICATION, getImageFromPath("status-manual-verification.png"));
            imageCache.put(SOURCES_FAILED, getImageFromPath("sources-failed.png"));
            imageCache.put(SOURCES_NOT_VERIFIED, getImageFromPath("sources-attention.png"));
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception While Initializing Compliance Design for Export ", e);
        }
    }

    /**
     * The path is server.home + iconsPath + fileName. iconsPath, configured or default, is
     * relative to server.home.
     */
    private static BufferedImage getImageFromPath(String fileName) throws IOException {
        File file = new File(System.getProperty("server.home") + File.separator + iconsPath + File.separator + fileName);
        if (file.exists() && file.canRead()) {
            return ImageIO.read(file);
        }
        // A blank transparent 10x10 image stands in for a missing or unreadable file, so the icon
        // key still exists and draws as nothing.
        return new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * The bundle for this locale localizes every key this design prints; fonts are chosen later
     * from the same locale, in checkAndUpdateFonts.
     */
    public ComplianceAnalyzerItextDesign(Locale locale) throws Exception {
        this.locale = locale;
        this.resourceBundle = I18N.getInstance().getBundle(locale);
    }

    private void setBoldFont(com.lowagie.text.Font font) {
        boldFont = font;
    }

    /**
     * Builds a new Font from the base font alone on each call, so getCell can set size and colour
     * on it without changing boldFont.
     */
    private com.lowagie.text.Font getBoldFont() {
        return new com.lowagie.text.Font((boldFont == null ? font : boldFont).getBaseFont());
    }

    @Override
    public void handleCustomItemType(Document document, com.lowagie.text.Font font, ExportItem exportItem, PdfWriter pdfWriter) throws Exception {
        // Only COMPLIANCE_RULES items, compared ignoring case, are handled; other custom types
        // pass through untouched.
        if (exportItem.getType().equalsIgnoreCase(COMPLIANCE_RULES)) {
            handleComplianceRules(document, exportItem, pdfWriter);
        }
    }

    /**
     * For en_US, Lato Regular becomes the iText font and Lato Semibold both the bold iText font
     * and the AWT font, each only when its file exists under server.home. Otherwise, and for every
     * other locale, the AWT font is plain Helvetica 10 and the bold font is the current font with
     * bold style.
     */
    private void checkAndUpdateFonts() throws IOException, FontFormatException {
        if (locale.toString().equalsIgnoreCase("en_US")) {
            String directoryPath = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "ads" + File.separator + "styles" + File.separator + "assets" + File.separator + "fonts" + File.separator + "lato";
            String fontPath = directoryPath + File.separator + "Lato-Regular.ttf";
            if (new File(fontPath).exists()) {
                FontFactory.register(fontPath);
                // Identity-H encoding with embedding on puts the Lato glyphs into the PDF itself.
                setFont(FontFactory.getFont("Lato-Regular", BaseFont.IDENTITY_H, true, 10F));
            } else {
                setJavaFont(new Font(defaultFont, Font.PLAIN, 10));
                setFont(getFont());
            }
            fontPath = directoryPath + File.separator + "Lato-Semibold.ttf";
            if (new File(fontPath).exists()) {
                FontFactory.register(fontPath);
                // Reads the same TTF again as an AWT font at size 10; getJavaFont derives every
                // other size from it.
                setJavaFont(Font.createFont(Font.PLAIN, Files.newInputStream(Paths.get(fontPath))).deriveFont(10F));
                setBoldFont(FontFactory.getFont("Lato-Semibold", BaseFont.IDENTITY_H, true, 10f));
            } else {
                com.lowagie.text.Font boldFont = getFont();
                boldFont.setStyle(Font.BOLD);
                setJavaFont(new Font(defaultFont, Font.PLAIN, 10));
                setBoldFont(boldFont);
            }
        } else {
            setJavaFont(new Font(defaultFont, Font.PLAIN, 10));
            com.lowagie.text.Font boldFont = getFont();
            boldFont.setStyle(Font.BOLD);
            setBoldFont(boldFont);
        }
    }

    @Override
    public PdfPageEvent getPageEventHandler(JSONObject params) {
        // Page events use the current font in black and the reportName parameter, which optString
        // turns into an empty string when absent.
        com.lowagie.text.Font pageFont = getFont();
        pageFont.setColor(Color.BLACK);
        return new DefaultPageEventHandler(pageFont, params.optString("reportName"), "", null, true);
    }

    /**
     * isText 0 puts text in the cell, 1 puts an image in, and any other value leaves it empty for
     * the caller to fill. A non-null target makes the content a link to that local destination;
     * destinationPoint, checked only after target and only for text, makes the text an anchor.
     * paragraphSpacing -1 means no space after, imageHeight -1 means no rescale, and imageHeight
     * only applies to linked images.
     */
    private PdfPCell getCell(int isText, Object object, int fontSize, int imageHeight,boolean isBold, float paddingTop, float paddingBottom, float paddingLeft, float paddingRight, int horizontalAlignment, Color bgColor, Color fontColor, int colSpan, String target, String destinationPoint, boolean borderLeft, boolean borderRight , boolean borderTop,boolean borderBottom, float paragraphSpacing) {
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
        cell.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setHorizontalAlignment(horizontalAlignment);
        cell.setBorder(PdfPCell.NO_BORDER);
        if (bgColor != null) {
            cell.setBackgroundColor(bgColor);
        }
        if (colSpan > 1) {
            cell.setColspan(colSpan);
        }

        // The border starts as top-only with width 0; each side flagged below then gets its own
        // 0.5pt width in the light grey colour, while unflagged sides keep width 0.
        cell.setBorder(PdfPCell.TOP);
        cell.setBorderWidth(0f);
        Color borderColor = new Color(223, 225, 227);
        cell.setBorderColor(borderColor);

        if(borderRight) {
            cell.setBorderWidthRight(0.5f);
        }

        if(borderLeft) {
            cell.setBorderWidthLeft(0.5f);
        }

        if(borderTop) {
            cell.setBorderWidthTop(0.5f);
        }
        
        if(borderBottom) {
            cell.setBorderWidthBottom(0.5f);
        }

        if (isText == 0) {
            com.lowagie.text.Font cellFont;
            if(isBold){
                cellFont = getBoldFont();
            } else {
                cellFont = getFont();
            }
            // Size and colour are set on the font instance fetched above; a null fontColor falls
            // back to black.
            cellFont.setSize(fontSize);
            if (fontColor != null) {
                cellFont.setColor(fontColor);
            } else {
                cellFont.setColor(Color.BLACK);
            }
            if (target != null) {
                Paragraph para = new Paragraph();
                Chunk link = new Chunk(text, cellFont);
                link.setLocalGoto(target);
                para.add(link);
                para.setAlignment(horizontalAlignment);
                cell.addElement(para);
            } else if (destinationPoint != null) {
                Paragraph para = new Paragraph();
                Chunk link = new Chunk(text, cellFont);
                link.setLocalDestination(destinationPoint);
                para.add(link);
                para.setSpacingBefore(0f);
                para.setAlignment(horizontalAlignment);
                cell.addElement(para);
            } else {
                com.lowagie.text.Paragraph para = new com.lowagie.text.Paragraph(text, cellFont);
                para.setAlignment(horizontalAlignment);
                if(paragraphSpacing != -1f){
                    para.setSpacingAfter(paragraphSpacing);
                }
                cell.addElement(para);
            }
        } else if (isText == 1) {
            if (target != null) {
                // Keeps the aspect ratio: a 640x70 counter tile scaled to height 30 becomes about
                // 274.3 wide (30 * 640 / 70).
                if(imageHeight!=-1){
                    image.scaleAbsolute(imageHeight*image.getScaledWidth()/image.getScaledHeight(),imageHeight);
                }
                // Wrapping the image in a Chunk with zero offsets is what lets setLocalGoto attach
                // the link to it.
                Chunk ch = new Chunk(image,0,0);
                ch.setLocalGoto(target);
                cell.addElement(ch);
            } else {
                cell.setImage(image);
            }
        }

        return cell;
    }

    /**
     * One header row per source: the status ring chart in the left 35% with right and bottom
     * borders, and the localized policy name in the right 65% with a bottom border.
     */
    private void addHeader(Document document, String policyName, JSONArray complianceActs, String sourceName) throws Exception {
        PdfPTable headTable = new PdfPTable(2);
        headTable.setWidthPercentage(100);
        headTable.setWidths(new int[]{35, 65});

        // The chart counts only acts that have data for this source.
        BufferedImage imageGraph = getChart(complianceActs, sourceName);
        Image image = Image.getInstance(imageGraph, Color.WHITE);

        PdfPCell cell = getCell(1, image, 10, -1,false,1,1,1,10, PdfPCell.ALIGN_CENTER, null, null, 1, null, null, false, true, false,true,-1f);
        headTable.addCell(cell);

        cell = getCell(0, resourceBundle.getString(policyName), 10, -1,false, 13f, 20f, 10f, 5f,PdfPCell.ALIGN_LEFT, null, null, 1, null, null, false, false, false,true,2f);
        headTable.addCell(cell);

        headTable.completeRow();

        document.add(headTable);
    }

    /**
     * Writes one block per act that has data for sourceName, in array order: the name with a
     * status badge, the description, the localized scan status and, when entries failed or could
     * not be verified, two counter tiles that link into the detailed section. Acts without data
     * for this source produce nothing.
     */
    private void addComplianceSummaryData(Document document, JSONArray complianceActs, PdfWriter pdfWriter, String sourceName) throws Exception {

        for (int i = 0; i < complianceActs.length(); i++) {
            // Starts a new page when less than 150pt remain, so a block is not begun at the foot
            // of a page; e.g. y = 120 gives 120 - 150 < 0 and breaks.
            float y = pdfWriter.getVerticalPosition(false);
            if ((y - 100 - 50) < 0) {
                document.newPage();
            }

            JSONObject actDetails = complianceActs.getJSONObject(i);
            JSONObject actData = actDetails.optJSONObject("ACT_DATA", new JSONObject()).optJSONObject(sourceName);
            if (actData != null ) {
                String ruleName = resourceBundle.getString(actDetails.optString("ACT_NAME"));
                String ruleDesc = resourceBundle.getString(actDetails.optString("DESCRIPTION"));
                // A missing STATUS_ID falls back to code 7 before it is mapped to its display
                // text, which then selects the badge icon, text and colour.
                String ruleStat = ComplianceAnalyzerConstants.ResponseStatusCode.getCode(actData.optInt("STATUS_ID", 7)).getDisplayText();
                String ruleExecStat = actData.optString("ANALYSIS_STATUS");

                // BACKGROUND_COLOR is the colour given to the badge's transparent pixels, such as
                // those outside its rounded corners.
                Image image = Image.getInstance(getBadge(ruleStat, ruleStat, getColorForStatus(ruleStat)), BACKGROUND_COLOR);
                // Scales the 30px-high badge to 12pt high, keeping its aspect ratio; a 150px-wide
                // badge becomes 60pt wide.
                image.scaleAbsolute(12 * image.getScaledWidth() / image.getScaledHeight(), 12);

                PdfPTable table = new PdfPTable(2);
                table.setWidthPercentage(100);

                // Badge column share as a whole percent of 523; the 60pt badge gives ceil(60 / 523
                // * 100) = ceil(11.47) = 12, so the columns split 88/12.
                int badgePercent = (int) Math.ceil(image.getScaledWidth() / 523f * 100f);

                table.setWidths(new int[]{100 - badgePercent, badgePercent});
                table.addCell(getCell(0, ruleName, 10, - 1,true, 3f, 3f, 10f, 3f, PdfPCell.ALIGN_LEFT, Color.WHITE, null, 1, null, null,false, false, false, false, -1f));

                // Type 2 yields an empty right-aligned cell; the badge is added to it as an
                // element just below.
                PdfPCell cell = getCell(2, null, 10, -1,false, 3f, 3f, 0f, 0f, PdfPCell.ALIGN_RIGHT, Color.WHITE, null, 1, null, null,false, false, false, false,-1f);

                cell.setFixedHeight(1f);
                cell.addElement(image);
                table.addCell(cell);
                table.completeRow();

                table.addCell(getCell(0, ruleDesc, 10, -1,false, 5f, 5f, 10f, 3f, PdfPCell.ALIGN_LEFT, Color.WHITE, null, 2, null, null,false, false,  false, false, -1f));
                table.completeRow();

                // ANALYSIS_STATUS is lowercased before the lookup, so its bundle key must be the
                // lowercase form.
                table.addCell(getCell(0, resourceBundle.getString("ads.compliance.rule.scan_status") + " : " + resourceBundle.getString(ruleExecStat.toLowerCase()), 10, -1,false, 3f, 10f, 10f, 3f,PdfPCell.ALIGN_LEFT, Color.WHITE, Color.DARK_GRAY, 2, null, null, false,false,false, false, -1f));
                table.completeRow();

                document.add(table);

                JSONObject sourceData = actData.optJSONObject("STATUS_RESULT_TABLE_LIST");
                // The tiles appear only when at least one entry failed or could not be verified;
                // both tiles are then drawn even if one of the two counts is zero.
                if (sourceData != null && (sourceData.optInt("FAILED", 0) > 0 || sourceData.optInt("UNABLE_VERIFY", 0) > 0)) {
                    table = new PdfPTable(2);
                    table.setWidthPercentage(100);
                    table.setWidths(new int[]{50, 50});

                    // The counter links to sourceName + ruleName, which is the destination that
                    // addHeading sets in the detailed section. A zero count, or summary mode where
                    // that destination is never written, gets no link.
                    table.addCell(getCell(1, Image.getInstance(getSourcesImage(SOURCES_FAILED, sourceData.getInt("FAILED")), SOURCE_BG_COLOR), -1, 30,false, 0f, 0f, 0f, 0f, PdfPCell.ALIGN_CENTER, SOURCE_BG_COLOR, null, 1, (summaryOnly || sourceData.getInt("FAILED") == 0) ? null : sourceName + ruleName, null,false, true, false, false, -1f));
                    table.addCell(getCell(1, Image.getInstance(getSourcesImage(SOURCES_NOT_VERIFIED, sourceData.getInt("UNABLE_VERIFY")), SOURCE_BG_COLOR), -1, 30,false, 0f, 0f, 0f, 0f, PdfPCell.ALIGN_CENTER, SOURCE_BG_COLOR, null, 1, (summaryOnly || sourceData.getInt("UNABLE_VERIFY") == 0) ? null : sourceName + ruleName, null, false, false, false, false,-1f));
                    table.completeRow();
                    document.add(table);
                }
                addNewLine(document);
            }
        }
    }

    /**
     * Full-width single-cell heading whose text is content localized through the bundle;
     * withBackground selects white text on dark slate with 5pt left padding, otherwise black on
     * light grey. The text is also a named destination, linkText when given and else the raw
     * content: source headings use the display source name, which the index page links to, and
     * rule headings use sourceName + ruleName, which the summary counters link to.
     */
    private void addHeading(Document document, String content, boolean withBackground, String linkText) throws DocumentException {
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        PdfPCell cell = getCell(0,  resourceBundle.getString(content), 11, -1,true, 0f, 10f, (withBackground) ? 5f : 0f, 0f,PdfPCell.ALIGN_LEFT, (withBackground) ? new Color(51, 68, 75) : BACKGROUND_COLOR, (withBackground) ? Color.WHITE : Color.BLACK, 1, null, (linkText != null) ? linkText : content, false,false,false, false, -1f);
        table.addCell(cell);
        table.completeRow();
        document.add(table);
    }

    /**
     * For each act, lists this source's entries whose status is FAILED or UNABLE_TO_VERIFY in a
     * two-column table of the entry's result column value and its localized status, under the rule
     * heading that the summary counters target.
     */
    private void addComplianceDetailedData(Document document, JSONArray complianceActs, String sourceName, PdfWriter pdfWriter) throws Exception {
        for (int i = 0; i < complianceActs.length(); i++) {
            float y = pdfWriter.getVerticalPosition(false);
            if ((y - 100 - 50) < 0) {
                document.newPage();
            }

            JSONObject actDetails = complianceActs.getJSONObject(i);
            JSONObject actData = actDetails.optJSONObject("ACT_DATA", new JSONObject());

            String sourceType = null;

            // The result column name comes from the act-level ACT_DATA, read before actData is
            // narrowed to the source; without it the act gets no detail table.
            if (actData.has("RESULT_TYPE")) {
                sourceType = actData.getJSONObject("RESULT_TYPE").getJSONArray("COLUMNS").getString(0);
            }
            actData = actData.optJSONObject(sourceName);
            if (actData != null) {
                JSONArray sourceData = actData.optJSONArray("RESULT_LIST");
                JSONObject sourceCountDetails = actData.optJSONObject("STATUS_RESULT_TABLE_LIST");
                // Same count check as the summary tiles, plus non-empty RESULT_LIST and a known
                // result column.
                if (sourceType != null && sourceData != null && sourceData.length() > 0 && sourceCountDetails != null && (sourceCountDetails.optInt("FAILED", 0) > 0 || sourceCountDetails.optInt("UNABLE_VERIFY", 0) > 0)) {
                    String ruleName = resourceBundle.getString(actDetails.getString("ACT_NAME"));
                    PdfPTable table = new PdfPTable(2);

                    boolean isHeadingAdded = false;

                    for (int j = 0; j < sourceData.length(); j++) {
                        JSONObject json = sourceData.getJSONObject(j);
                        String status = json.getJSONObject("STATUS").getString("STATUS");
                        // Rows lacking the result column, or with any other status, are skipped;
                        // statuses are compared with the display texts ignoring case.
                        if (json.has(sourceType) && (status.equalsIgnoreCase(ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText()) || status.equalsIgnoreCase(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText()))) {
                            // Heading and column header are added at the first matching row only,
                            // so an act whose rows all have other statuses gets no heading and no
                            // header.
                            if (!isHeadingAdded) {
                                addHeading(document, ruleName, false, sourceName + ruleName);
                                table.setWidthPercentage(100);
                                // The column label is looked up as ads.compliance.analyzer.column.
                                // followed by the lowercased column name.
                                table.addCell(getCell(0, resourceBundle.getString("ads.compliance.analyzer.column." + sourceType.toLowerCase()), 10, -1,true, 0f, 10f, 10f, 0f,PdfPCell.ALIGN_LEFT, new Color(51, 68, 75), Color.WHITE, 1,null, null, true, true, true, true,-1f));
                                table.addCell(getCell(0, resourceBundle.getString("ads.common.text.status"), 10, -1,true, 0f, 10f, 10f, 0f,PdfPCell.ALIGN_CENTER, new Color(51, 68, 75), Color.WHITE, 1, null, null, false, true, true, true, -1f));
                                table.completeRow();
                                isHeadingAdded = true;
                            }

                            table.addCell(getCell(0, json.getString(sourceType), 10, -1,false, 0f, 10f, 10f, 0f, PdfPCell.ALIGN_LEFT, Color.WHITE, Color.BLACK, 1, null, null, true, true, false, true, -1f));
                            table.addCell(getCell(0, resourceBundle.getString(json.getJSONObject("STATUS").getString("VALUE")), 10, -1,false, 0f, 0f, 10f, 0f,PdfPCell.ALIGN_CENTER, Color.WHITE, Color.BLACK, 1, null, null, false, true, false, true, -1f));
                            table.completeRow();
                        }
                    }

                    document.add(table);
                    addNewLine(document);
                }
            }
        }
    }

    /**
     * Runs the export once per source, in the order of SELECTED_SOURCE, using SELECTED_SOURCE_MAP
     * for each display name.
     */
    private void handleComplianceRules(Document document, ExportItem exportItem, PdfWriter pdfWriter) throws Exception {
        ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();

        JSONArray complianceActs = ((ListDataSource) exportItem.getDataSource()).getList();
        JSONObject exportParams = exportItem.getParams();
        // EXPORT_MODE 6 skips the detailed tables; summaryOnly carries the same flag into
        // addComplianceSummaryData to drop the counter links.
        boolean isSummary = exportParams.getLong("EXPORT_MODE") == 6;
        summaryOnly = isSummary;
        String policyName = exportItem.getParams().getString("DESCRIPTION");
        long exportID = exportItem.getParams().getLong("EXPORT_ID");
        JSONArray sources = exportParams.getJSONArray("SELECTED_SOURCE");
        JSONObject sourceMap = exportParams.getJSONObject("SELECTED_SOURCE_MAP");

        int sourcesLength = sources.length();
        for (int i = 0; i < sourcesLength; i++) {
            String sourceName = sources.getString(i);
            // The per-source heading, and with it the anchor the index page links to, exists only
            // with more than one source; fillIndexPage adds those links only in that same case.
            if(sourcesLength > 1) {
                addHeading(document, resourceBundle.getString("ads.compliance.selected_source") + " : " + sourceMap.getString(sourceName), true, sourceMap.getString(sourceName));
            }
            addHeader(document, policyName, complianceActs, sourceName);
            addNewLine(document);

            addComplianceSummaryData(document, complianceActs,pdfWriter, sourceName);

            if (!isSummary) {
                addComplianceDetailedData(document, complianceActs, sourceName, pdfWriter);
            }
            // Reports progress as the number of sources finished so far, e.g. 2 after the second
            // of three.
            exportAdapter.updateExportedEntries(exportID, i + 1);
            // Each source after the first starts on a new page, and no page break follows the
            // last.
            if(i + 1 != sourcesLength){
                document.newPage();
            }

        }

    }

    @Override
    public void fillIndexPage(Document document, PdfWriter pdfWriter, JSONObject indexParams) throws Exception {
        // Draws the cover page at fixed coordinates: the report name at (250, 700), a key/value
        // table at (250, 300) ending with the selected sources, then the index image added in
        // normal flow. Loading the fonts here is what makes them available to every later cell,
        // badge and chart.
        document.newPage();
        checkAndUpdateFonts();
        PdfContentByte canvas = pdfWriter.getDirectContent();
        canvas.saveState();
        PdfPTable headTable = new PdfPTable(1);
        // Tables drawn with writeSelectedRows need a total width; this one runs from x = 250 to
        // 20pt short of the right edge, e.g. 595 - 270 = 325 on an A4-wide page.
        headTable.setTotalWidth(document.getPageSize().getWidth()-250f-20);
        headTable.addCell(getCellForIndexPage(indexParams.getString("reportName")));
        headTable.completeRow();
        headTable.writeSelectedRows(0, -1, 250f,700f, canvas);

        if(indexParams.has("tableValues")){
            JSONArray tableValues = indexParams.optJSONArray("tableValues");
            if(tableValues != null && tableValues.length()>0){
                PdfPTable table = new PdfPTable(3);
                table.setTotalWidth(document.getPageSize().getWidth()-250f-20);
                // Relative widths 40:5:120 for key, colon and value; of 325pt that is about 78.8,
                // 9.8 and 236.4.
                table.setWidths(new int[]{40, 5, 120});
                for(int i=0;i<tableValues.length();i++){
                    JSONObject keyValuePair = tableValues.getJSONObject(i);
                    // Only the first key the object yields is used, so each entry is read as a
                    // single key/value pair.
                    String key = keyValuePair.keys().next();
                    if(key !=null){
                        table.addCell(getCellForIndexPage(key));
                        table.addCell(getCellForIndexPage(":"));
                        table.addCell(getCellForIndexPage(keyValuePair.optString(key)));
                    }
                }
                JSONArray sources= indexParams.getJSONArray("SELECTED_SOURCE");
                // An s is appended to the key for more than one source, selecting a separate
                // plural message.
                table.addCell(getCellForIndexPage(resourceBundle.getString("ads.compliance.selected_source"+(sources.length() > 1 ? "s" : ""))));

                table.addCell(getCellForIndexPage(":"));
                // Type 2 gives an empty cell; the sources paragraph is added to it below.
                PdfPCell cell = getCell(2, null, 9,-1,false,0,0,0,0,PdfPCell.ALIGN_LEFT,null,Color.BLACK,1,null,null,false,false,false,false,0f);
                com.lowagie.text.Font font = getFont();
                font.setSize(9f);
                // With several sources, the names are teal and underlined and each jumps to the
                // heading of the same display name that handleComplianceRules writes; a single
                // source stays plain text because that heading is not written.
                if(sources.length()>1){
                    font.setColor(new Color(62,116,122));
                    font.setStyle(com.lowagie.text.Font.UNDERLINE);
                }
                Paragraph paragraph = new Paragraph();
                JSONObject sourceMap = indexParams.getJSONObject("SELECTED_SOURCE_MAP");
                for(int j=0; j < sources.length(); j++) {
                    String sourceName = sourceMap.getString(sources.getString(j));
                    Chunk chunk = new Chunk(sourceName, font);
                    if(sources.length()>1){
                        chunk.setLocalGoto(sourceName);
                    }
                    paragraph.add(chunk);
                    if(j+1 != sources.length()){
                        paragraph.add(", ");
                    }
                }
                cell.addElement(paragraph);

                table.addCell(cell);
                table.completeRow();
                // The sources row is written only when tableValues is non-empty, since it sits
                // inside that check.
                table.writeSelectedRows(0,-1,250f,300f, canvas);
            }
        }
        canvas.restoreState();
        // The image from indexImagePath is stretched to the page size minus 60 by 80, without
        // keeping its aspect ratio, and added to the flowing document rather than at a fixed
        // position.
        Image image = Image.getInstance(indexParams.optString("indexImagePath"));
        image.setAlignment(Image.MIDDLE);
        image.scaleAbsolute(document.getPageSize().getWidth()-60,document.getPageSize().getHeight()-80);
        document.add(image);
    }

    /**
     * Maps a status display text, or STATUS_MANUAL_VERIFICATION, ignoring case, to its badge and
     * chart colour; any other value returns null.
     */
    public static Color getColorForStatus(String status) {

        if(status.equalsIgnoreCase(ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getDisplayText())){
            return new Color(125,187,91);
        } else if(status.equalsIgnoreCase(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText())){
            return new Color(163, 163, 163);
        } else if(status.equalsIgnoreCase(ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText())){
            return new Color(225, 82, 79);
        } else if(status.equalsIgnoreCase(STATUS_MANUAL_VERIFICATION)){
            return new Color(223, 225, 227);
        }
        return null;
    }

    /*
            Returns the badge
     */
    private BufferedImage getBadge(String icon, String text, Color bgColor) {
        // The key is built from the raw icon, text, colour, locale and font before the text is
        // localized. A badge is built once and then reused from the shared static cache.
        String imageKey = icon + text + bgColor.toString() + locale + pdfFont;
        // The key holds icon, text, colour, locale and AWT font, so a change of locale or font
        // builds a new badge instead of reusing an old one.
        if (!imageCache.containsKey(imageKey)) {
            BufferedImage iconImg = getIconImage(icon);
            text = resourceBundle.getString(text);
            int iconWidth = iconImg.getWidth();
            int iconHeight = iconImg.getHeight();

            // This throwaway image only supplies FontMetrics for the size-21 font; its width guess
            // of five pixels per character does not affect the badge.
            FontMetrics fontMetrics = new BufferedImage(iconWidth + 21 + 5 * text.length(), 30, BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(getJavaFont(21));
            // Width is icon + 21px of padding + text width, height 30; e.g. a 16px icon and 80px
            // of text give a 117x30 badge.
            BufferedImage img = new BufferedImage(iconWidth + 21 + fontMetrics.stringWidth(text), 30, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = img.createGraphics();
            g2d.setPaint(bgColor);
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setFont(getJavaFont(21));
            // Fills the whole badge as a rounded rectangle with 15px corner arcs, leaving the
            // corners transparent.
            g2d.fillRoundRect(0, 0, iconWidth + 21 + fontMetrics.stringWidth(text), 30, 15, 15);
            g2d.setPaint(Color.WHITE);
            // Text starts at iconWidth + 14, i.e. 4px after the icon, which begins at x = 10; its
            // baseline sits at y = 22.
            g2d.drawString(text, iconWidth + 14, 22);
            // Centres the icon vertically: a 16px-high icon is drawn at y = (30 - 16) / 2 = 7.
            g2d.drawImage(getIconImage(icon), null, 10, ((30 - iconHeight) / 2));
            g2d.dispose();
            imageCache.put(imageKey, img);
            return img;
        }
        return imageCache.get(imageKey);
    }

    /**
     * Draws a 640x70 counter tile: the icon for sourceType at the top left, then the localized
     * sourceType label and the count, both right-aligned to end at x = 625. Tiles are drawn fresh
     * on each call and not cached.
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

        g2d.drawImage(getIconImage(sourceType), null, 10, 4);

        g2d.setPaint(Color.BLACK);
        FontMetrics fontMetrics = g2d.getFontMetrics(titleFont);
        g2d.setFont(titleFont);

        String displayText = resourceBundle.getString(sourceType);
        // Right-aligns by subtracting the measured width; a label 200px wide starts at x = 425,
        // baseline 30.
        g2d.drawString(displayText, (625 - fontMetrics.stringWidth(displayText)), 30);

        g2d.setFont(valueFont);
        fontMetrics = g2d.getFontMetrics(valueFont);
        // The count uses the larger size-23 font on the lower baseline 60; a value 30px wide
        // starts at x = 595.
        g2d.drawString("" + value, (625 - fontMetrics.stringWidth("" + value)), 60);

        g2d.dispose();
        return image;
    }

    /**
     * Returns null for any key neither loaded in the static block nor stored by getBadge.
     */
    private static BufferedImage getIconImage(String icon) {
        return imageCache.get(icon);
    }

    /**
     * Derives each size from pdfFont, so it throws NullPointerException until checkAndUpdateFonts
     * has set that font.
     */
    public Font getJavaFont(int size) {
        return pdfFont.deriveFont((float) size);
    }

    private void setJavaFont(Font font) {
        pdfFont = font;
    }

    /**
     * Counts the acts with data for sourceName per status display text, with STATUS_ID defaulting
     * to 7 as in the summary; e.g. statuses success, failed, failed give {success text: 1, failed
     * text: 2}. Acts without data for the source are not counted, so an empty result means none
     * had data.
     */
    public JSONObject getChartDetails(JSONArray complianceRules, String sourceName) {
        JSONObject chartData = new JSONObject();
        for (int i = 0; i < complianceRules.length(); i++) {
            JSONObject complianceRule = complianceRules.getJSONObject(i).optJSONObject("ACT_DATA", new JSONObject()).optJSONObject(sourceName);
            if (complianceRule != null) {
                String statusKey = ComplianceAnalyzerConstants.ResponseStatusCode.getCode(complianceRule.optInt("STATUS_ID", 7)).getDisplayText();
                if (!chartData.has(statusKey)) {
                    chartData.put(statusKey, 1L);
                } else {
                    chartData.put(statusKey, chartData.getLong(statusKey) + 1L);
                }
            }
        }
        return chartData;
    }

    private BufferedImage getChart(JSONArray complianceRules, String sourceName) {
        JSONObject chartData = getChartDetails(complianceRules, sourceName);
        return getChart(chartData);
    }

    /*
             Returns the chart
     */
    private BufferedImage getChart(JSONObject chartData) {

        DefaultPieDataset pds = new DefaultPieDataset();

        // One ring section per status, labelled with the localized status text; total and failVal
        // feed the centre text.
        double total = 0;
        double failVal = 0;
        for (String values : chartData.keySet()) {
            double val = chartData.optDouble(values, 12D);
            pds.setValue(resourceBundle.getString(values), val);
            total += val;
            if (values.equals(ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText())) {
                failVal = val;
            }
        }

        JFreeChart chart = ChartFactory.createRingChart(null, pds, true, true, false);
        chart.setBackgroundPaint(BACKGROUND_COLOR);
        chart.getLegend().setBackgroundPaint(BACKGROUND_COLOR);
        chart.getLegend().setPosition(RectangleEdge.RIGHT);
        chart.getLegend().setBorder(0, 0, 0, 0);
        chart.getLegend().setItemFont(getJavaFont(25));
        RingPlot pie = (RingPlot) chart.getPlot();
        pie.setSectionDepth(0.15D);
        pie.setNoDataMessage(resourceBundle.getString("ads.compliance.no_data"));
        for (String values : chartData.keySet()) {
            // Sections are coloured by dataset index, found through the same localized label that
            // keyed each section above.
            pie.setSectionPaint(pds.getIndex(resourceBundle.getString(values)), getColorForStatus(values));
            pie.setSectionOutlinePaint(pds.getIndex(resourceBundle.getString(values)), getColorForStatus(values));
        }
        pie.setShadowPaint(BACKGROUND_COLOR);
        pie.setBackgroundPaint(BACKGROUND_COLOR);
        pie.setCenterTextMode(CenterTextMode.FIXED);
        // Shows the failed share rounded: 2 failed of 3 gives round(66.67) = 67%. With no data, 0
        // / 0 is NaN and Math.round(NaN) is 0, so it reads 0%.
        pie.setCenterText((int) Math.round(failVal / total * 100) + "%");
        pie.setCenterTextFont(getJavaFont(60));
        // No slice labels are drawn; the legend on the right names the statuses.
        pie.setLabelGenerator(null);
        pie.setSeparatorsVisible(false);
        pie.setLegendItemShape(new Rectangle2D.Double(-10.0, -10.0, 20.0, 20.0));
        pie.setOutlineVisible(false);

        // Renders at 500x400 px; addHeader places the result in its 35% column.
        BufferedImage img = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        g2.setBackground(BACKGROUND_COLOR);
        chart.draw(g2, new Rectangle2D.Double(0.0, 0.0, 500D, 400D), new ChartRenderingInfo());
        g2.dispose();
        return img;
    }

}
