package com.calvodex.ads.fw.common.export.itext.design;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.awt.Color;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements {@link ITextDesign} for filling different type of export items.
 *
 */

public class DefaultITextDesign implements ITextDesign {

    private static final String REPORT_NAME = "ads.export.reportName";
    private static final String NO_DATA = "ads.export.noData";
    public static final String TABLE_TYPE_LINEAR = "linear";
    public static final String TABLE_TYPE_BILINEAR = "bilinear";
    public static final String PARAM_REPORT_NAME = "reportName";
    public static final String PARAM_INDEX_IMAGE_PATH = "indexImagePath";
    public static final String PARAM_INDEX_TABLE_VALUES = "tableValues";
    public static final String PARAM_TABLE_TYPE = "tableType";
    public static final String PARAM_HEADERS = "headers";
    public static final String PARAM_ADD_PAGE_BREAK = "addPageBreak";

    public Font font = new Font(Font.BOLD);
    private ADSResourceBundle resourceBundle;

    @Override
    public PdfPageEvent getPageEventHandler(JSONObject params) {
        return new DefaultPageEventHandler(font, params.optString(PARAM_REPORT_NAME));
    }

    /**
     * Fills index page information into the given document.
     *
     * @param document
     * @param pdfWriter
     * @param indexParams
     * @throws Exception
     */
    @Override
    public void fillIndexPage(com.lowagie.text.Document document, PdfWriter pdfWriter, JSONObject indexParams) throws Exception {
        document.newPage();
        PdfContentByte canvas = pdfWriter.getDirectContent();
        canvas.saveState();
        PdfPTable headTable = new PdfPTable(2);
        // Width runs from x=250 to 20 points short of the right edge, matching the x used in
        // writeSelectedRows.
        headTable.setTotalWidth(document.getPageSize().getWidth() - 250 - 20);
        // Relative widths: the key column takes 40/160 of the table, the value column 120/160.
        headTable.setWidths(new int[]{40, 120});

        headTable.addCell(getCellForIndexPage(i18nText(REPORT_NAME)));
        headTable.addCell(getCellForIndexPage(": " + indexParams.optString(PARAM_REPORT_NAME)));
        headTable.completeRow();
        // Drawn at absolute coordinates on the direct content, outside the document flow, so it
        // overlays the index image added below.
        headTable.writeSelectedRows(0, -1, 250, 700, canvas);

        if (indexParams.has(PARAM_INDEX_TABLE_VALUES)) {
            JSONArray tableValues = indexParams.optJSONArray(PARAM_INDEX_TABLE_VALUES);

            if (tableValues!=null && tableValues.length() > 0) {
                PdfPTable table = new PdfPTable(2);
                table.setTotalWidth(document.getPageSize().getWidth() - 250 - 20);
                table.setWidths(new int[]{40, 120});
                String key;
                JSONObject keyValuePair;
                for (int i = 0; i < tableValues.length(); i++) {
                    keyValuePair = tableValues.getJSONObject(i);
                    // Each entry is expected to be a one-key object; only the first key is used.
                    key = (String) keyValuePair.keys().next();
                    if (key != null) {
                        table.addCell(getCellForIndexPage(key));
                        table.addCell(getCellForIndexPage(": " + keyValuePair.optString(key)));
                    }
                }
                // Fills an incomplete last row so odd cell counts still render.
                table.completeRow();
                table.writeSelectedRows(0, -1, 250, 300, canvas);
            }

        }

        canvas.restoreState();

        // Throws if the image path is missing or unreadable, which aborts the whole export.
        Image image = Image.getInstance(indexParams.optString(PARAM_INDEX_IMAGE_PATH));
        image.setAlignment(Image.MIDDLE);
        // Stretched to the page size minus margins, without keeping the aspect ratio, so it fills
        // the index page.
        image.scaleAbsolute(document.getPageSize().getWidth() - 60, document.getPageSize().getHeight() - 80);
        document.add(image);

    }

    /**
     * Adds a title into the given document.
     *
     * @param title
     * @param document
     * @throws Exception
     */
    @Override
    public void addTitle(com.lowagie.text.Document document, String title) throws Exception {

        PdfPTable headTable = new PdfPTable(1);
        headTable.setWidthPercentage(100);
        headTable.setWidths(new int[]{100});
        headTable.addCell(getHeaderCell(10, title));
        headTable.completeRow();
        document.add(headTable);
        addNewLine(document);
    }

    /**
     * Adds an image into the given document.
     *
     * @param document
     * @param pdfWriter
     * @param inputImage
     * @param params
     * @throws Exception
     */
    @Override
    public void addImageToDocument(com.lowagie.text.Document document, PdfWriter pdfWriter, java.awt.Image inputImage, JSONObject params) throws Exception {
        final float IMAGE_HEIGHT = 280f;
        final float IMAGE_WIDTH = 400f;
        final float PADDING = 50f;
        float y = pdfWriter.getVerticalPosition(false);

        // Starts a new page when fewer than 330 points (image height plus padding) remain, so the
        // image is not split or pushed off.
        if ((y - IMAGE_HEIGHT - PADDING) < 0) {
            document.newPage();
        }

        // Add image for the current item.
        Image image = Image.getInstance(inputImage, Color.YELLOW);
        image.setAlignment(Image.MIDDLE);
        image.scaleAbsolute(IMAGE_WIDTH, IMAGE_HEIGHT);
        document.add(image);

        if (params != null && params.optBoolean(PARAM_ADD_PAGE_BREAK)) {
            document.newPage();
        } else {
            addNewLine(document);
        }
    }

    /**
     * Initializes new table instance in the given document.
     *
     * @param document
     * @param params
     * @return PdfPTable instance
     * @throws Exception
     */
    @Override
    public PdfPTable initNewTable(Document document, JSONObject params) throws Exception {
        PdfPTable pdfPTable = null;

        // For tables that are not linear, null is returned; populateTable then builds its own
        // sub-tables per row.
        String tableType = params.optString(PARAM_TABLE_TYPE, TABLE_TYPE_LINEAR);

        if (TABLE_TYPE_LINEAR.equals(tableType)) {
            JSONObject headers = params.optJSONObject(PARAM_HEADERS);


            PdfPCell cell;
            // One extra leading column for the row index.
            pdfPTable = new PdfPTable(headers.length() + 1);
            pdfPTable.setWidthPercentage(100);
            int[] widths = new int[headers.length() + 1];

            widths[0] = 5;
            cell = getHeaderCell(5, "#");

            cell.setBorderWidthLeft(0);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfPTable.addCell(cell);

            for (int i = 1; i <= headers.length(); ++i) {

                // dynamically set width for column based on no. of columns
                widths[i] = 95 / headers.length();
                // Header names are looked up by 1-based string keys "1".."n" and localized through
                // their upper-cased form.
                cell = getHeaderCell(8, i18nText(headers.optString(String.valueOf(i)).toUpperCase()));
                // This matches the second-to-last column, not the last.
                if ((i == (headers.length() - 1))) {
                    cell.setBorderWidthRight(0);
                }
                pdfPTable.addCell(cell);
            }

            // Rows may break across pages instead of moving whole to the next page.
            pdfPTable.setSplitLate(false);
            pdfPTable.completeRow();
            pdfPTable.setWidths(widths);
            // The first row repeats as header on every page the table spans.
            pdfPTable.setHeaderRows(1);
        }

        return pdfPTable;
    }

    /**
     * Populates row and cell information for the given values.
     *
     * @param table
     * @param document
     * @param pdfWriter
     * @param params
     * @param index
     * @param values
     * @throws Exception
     */
    @Override
    public void populateTable(PdfPTable table, Document document, PdfWriter pdfWriter, JSONObject params, int index, JSONObject values) throws Exception {

        String tableType = params.optString(PARAM_TABLE_TYPE, TABLE_TYPE_LINEAR);
        JSONObject headers = params.optJSONObject(PARAM_HEADERS);

        if (TABLE_TYPE_LINEAR.equals(tableType)) {
            handleLinearTable(document, table, index, headers, values);
        } else if (TABLE_TYPE_BILINEAR.equals(tableType)) {
            this.handleBilinearTable(document, index, headers, values);
        }
    }

    /**
     * Completes the given table and writes into the PDF document.
     *
     * @param table
     * @param document
     * @param pdfWriter
     * @param params
     * @throws Exception
     */
    @Override
    public void completeTable(PdfPTable table, Document document, PdfWriter pdfWriter, JSONObject params) throws Exception {
        if (table != null) {
            document.add(table);
            // Rows were already added and flushed per row in handleLinearTable; this flushes what
            // remains after the final add.
            table.flushContent();
            pdfWriter.flush();
        }

        if (params.optBoolean(PARAM_ADD_PAGE_BREAK)) {
            document.newPage();
        } else {
            addNewLine(document);
        }
    }

    /**
     * Fills the given document with information that no data is available to export.
     *
     * @param document
     * @throws Exception
     */
    @Override
    public void fillWithNoData(Document document) throws Exception {

        // getFont builds a new instance, so changing size and colour here does not touch the
        // shared font.
        Font font = getFont();
        font.setSize(20);
        font.setColor(new Color(199, 7, 7));
        Paragraph paragraph = new Paragraph("\n\n" + i18nText(NO_DATA) + "\n\n", font);
        paragraph.setAlignment(Element.ALIGN_CENTER);
        document.add(paragraph);
    }

    /**
     * Called when any custom item type is not return from the data source.
     * Can be used by child class to implements any custom items.
     *
     * @param document
     * @param font
     * @param exportItem
     * @throws Exception
     */
    @Override
    public void handleCustomItemType(com.lowagie.text.Document document, Font font, ExportItem exportItem) throws Exception {

    }

    /**
     * Set font for this instance.
     *
     * @param font
     */
    @Override
    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * Returns the font instance for this instance.
     *
     * @return font object.
     */
    @Override
    public Font getFont() {
        // Rebuilds from family and encoding so callers get a fresh Font they can resize without
        // changing this.font.
        if (this.font.getBaseFont() != null) {
            return FontFactory.getFont(this.font.getFamilyname(), this.font.getBaseFont().getEncoding());
        }
        return FontFactory.getFont(this.font.getFamilyname());
    }

    /**
     * Populates table with given values based on given header index, headers and values.
     *
     * @param document
     * @param table
     * @param index
     * @param headers
     * @param values
     * @throws DocumentException
     */
    public void handleLinearTable(Document document, PdfPTable table, int index, JSONObject headers, JSONObject values) throws DocumentException {

        // add index to the row.
        PdfPCell cell = getValueCell(5, String.valueOf(index));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        for (int i = 1; i <= headers.length(); ++i) {
            // Header value names the field in values; a missing field gives an empty cell.
            table.addCell(getValueCell(8, values.optString(headers.getString(String.valueOf(i)))));
        }
        table.completeRow();
        // Each row is added and flushed at once, so memory stays bounded on large exports; the
        // header row repeats via setHeaderRows.
        document.add(table);
        table.flushContent();
    }

    /**
     *
     * Populates the cells for the given values based on header and index information.
     *
     * @param document
     * @param index
     * @param headers
     * @param values
     * @throws Exception
     */
    public void handleBilinearTable(Document document, int index, JSONObject headers, JSONObject values) throws Exception {
        // Each record is its own block: the first row has an index cell plus two label/value pairs
        // (5 columns).
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setWidths(new int[]{6, 9, 35, 15, 35});
        PdfPCell cell;
        cell = getHeaderCell(5, String.valueOf(index));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorderWidthTop(0);
        cell.setBorderWidthLeft(0);
        table.addCell(cell);

        String key;
        for (int i = 1; i <= headers.length(); i++) {
            if (i > 1) {
                // After every two pairs (i = 3, 5, ...) the row is written and a 4-column table
                // without the index cell is started.
                if ((i - 1) % 2 == 0) {
                    table.completeRow();

                    document.add(table);
                    table.flushContent();
                    table = new PdfPTable(4);
                    table.setWidthPercentage(100);
                    table.setWidths(new int[]{15, 35, 15, 35});
                }
            }
            key = headers.optString(String.valueOf(i));
            // create header cell using the localized title.
            cell = getHeaderCell(8, i18nText(key.toUpperCase()));
            cell.setBorderWidthLeft(0);
            cell.setBorderWidthTop(0);

            // As in the linear table, this tests the second-to-last header, not the last.
            cell.setBorderWidthBottom(i == headers.length() - 1 ? 0f : 1f);
            table.addCell(cell);

            // Add value cell with colspan based on whether it's the last element and odd number element.
            cell = getValueCell(8, values.optString(key));
            // An odd last pair fills the row's empty half by spanning 3 columns; for example, with
            // 3 headers the third value spans 3.
            cell.setColspan(i == headers.length() && 0 != (i % 2) ? 3 : 1);
            table.addCell(cell);
        }

        table.setSplitLate(false);
        table.completeRow();
        document.add(table);
        table.flushContent();
        addNewLine(document);
    }

    /**
     * Returns localized key for given I18N key.
     *
     * @param text
     * @return String
     * @throws Exception
     */
    private String i18nText(String text) throws Exception {
        // Cached on first use so later lookups reuse the same bundle.
        if (resourceBundle == null) {
            resourceBundle = I18N.getInstance().getBundle();
        }
        return resourceBundle.handleGetObject(text).toString();
    }

    /**
     *
     * Function to write empty line to given document.
     *
     * @param document
     * @throws DocumentException
     */
    private void addNewLine(Document document) throws DocumentException {
        Paragraph paragraph = new Paragraph("\n");
        document.add(paragraph);
    }

    private PdfPCell getCellForIndexPage(String text) {
        PdfPCell cell = new PdfPCell();
        Font font = getFont();
        font.setSize(9);
        cell.setPhrase(new Phrase(text, font));
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setFixedHeight(20f);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
        return cell;
    }

    private PdfPCell getHeaderCell(int fontSize, String text) {
        return getCell(true, fontSize, text);
    }

    private PdfPCell getValueCell(int fontSize, String text) {
        return getCell(false, fontSize, text);
    }

    private PdfPCell getCell(boolean isHeader, int fontSize, String text) {
        PdfPCell cell = new PdfPCell();
        Font font = getFont();
        font.setSize(fontSize);
        font.setColor(new Color(0, 0, 0));
        cell.setPhrase(new Phrase(text, font));
        cell.setBorderColor(new Color(200, 200, 200));
        if (isHeader) {
            cell.setBackgroundColor(new Color(213, 213, 213));
            cell.setCellEvent(new CustomHeaderBorder());
        }
        cell.setLeading(1f, 1.5f);
        cell.setPadding(5);
        cell.setPaddingTop(0);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        return cell;
    }

    /**
     * Draws a white half-point inner outline on the line canvas, giving header cells an inset
     * border over the grey one.
     */
    public class CustomHeaderBorder implements PdfPCellEvent {
        public void cellLayout(PdfPCell pdfPCell, Rectangle rectangle, PdfContentByte[] pdfContentBytes) {
            PdfContentByte canvas = pdfContentBytes[PdfPTable.LINECANVAS];
            canvas.saveState();
            canvas.setLineDash(0, 0, 0);
            canvas.setColorStroke(new Color(255, 255, 255));
            float width = 0.5f;
            canvas.setLineWidth(width);
            canvas.moveTo(rectangle.getRight() - width, rectangle.getTop() - width);
            canvas.lineTo(rectangle.getLeft() + width, rectangle.getTop() - width);
            canvas.moveTo(rectangle.getRight() - width, rectangle.getBottom() + width);
            canvas.lineTo(rectangle.getLeft() + width, rectangle.getBottom() + width);
            canvas.moveTo(rectangle.getRight() - width, rectangle.getTop() - width);
            canvas.lineTo(rectangle.getRight() - width, rectangle.getBottom() + width);
            canvas.moveTo(rectangle.getLeft() + width, rectangle.getTop() - width);
            canvas.lineTo(rectangle.getLeft() + width, rectangle.getBottom() + width);
            canvas.stroke();
            canvas.restoreState();
        }
    }
}
