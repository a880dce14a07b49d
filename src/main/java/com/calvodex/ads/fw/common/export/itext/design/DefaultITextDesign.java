/*
 * Lays out PDF export content with iText: an index page, a title page, section titles, images, and
 * tables in two layouts. The linear layout has one header row and one row per record; the bilinear
 * layout shows each record as label/value pairs, two pairs per row. A table is started by
 * initNewTable, filled one record at a time through populateTable and finished by completeTable,
 * which adds whatever rows remain. Cells are built by getCell and getCellForIndexPage, which draw
 * text through FontSelector objects cached per size and colour, so characters missing from
 * Helvetica fall back to the fonts listed in FONTS. The annotation field carries a long annotation
 * from addRows to the index page layout and to getStartingPageNumber.
 */
package com.calvodex.ads.fw.common.export.itext.design;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.html.simpleparser.ChainedProperties;
import com.lowagie.text.html.simpleparser.FactoryProperties;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.util.ExportUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultITextDesign implements ITextDesign {

    /**
     * Resource bundle keys, translated through i18nText, for the index page row labels, the
     * rotated side header and the footer.
     */
    public static final String REPORT_NAME = "ads.export.reportName";
    public static final String REPORT_GROUP_NAME = "ads.export.reportGroupName";
    public static final String REPORT_CATEGORY_NAME = "ads.export.reportCategoryName";
    private static final String SIDE_HEADER_NAME = "ads.export.sideHeaderName";
    private static final String FOOTER_NAME = "ads.export.footerName";
    private static final String NO_DATA = "ads.export.noData";

    /**
     * Values of the tableType parameter; initNewTable builds a table only for linear, and
     * populateTable adds nothing for any value other than these two.
     */
    public static final String TABLE_TYPE_LINEAR = "linear";
    public static final String TABLE_TYPE_BILINEAR = "bilinear";

    /**
     * Keys read from the JSON parameter objects; PARAM_ANNOTATION is also looked up as a bundle
     * key, and addRows compares row keys against its translated text.
     */
    public static final String PARAM_CUSTOM_REPORT_NAME_KEY = "CUSTOM_REPORT_NAME_KEY";
    public static final String PARAM_REPORT_NAME = "reportName";
    public static final String PARAM_REPORT_GROUP_NAME = "reportGroupName";
    public static final String PARAM_REPORT_CATEGORY_NAME = "reportCategoryName";
    public static final String PARAM_ANNOTATION = "ads.export.annotation";
    public static final String PARAM_INDEX_IMAGE_PATH = "indexImagePath";
    public static final String PARAM_ANNOTATION_IMAGE_PATH = "annotationImagePath";
    public static final String PARAM_INDEX_TABLE_VALUES = "tableValues";

    public static final String PARAM_INDEX_TOP_TABLE_VALUES = "topTableValues";
    public static final String PARAM_TABLE_TYPE = "tableType";
    public static final String PARAM_HEADERS = "headers";
    public static final String PARAM_ADD_PAGE_BREAK = "addPageBreak";
    public static final String PARAM_PRINT_SIDEHEADER_FOOTER = "ads.export.print_side_header_footer";
    public static final String PARAM_PRINT_REBRANDED_INDEX_PAGE = "isRebrandedIndexpage";
    public static final String PARAM_I18N_TABLE_HEADERS = "i18nTableHeaders";

    /**
     * Loaded on the first i18nText call and reused afterwards.
     */
    private ADSResourceBundle resourceBundle;

    /**
     * Base font for getFont; callers get a fresh copy each time, so changing size or colour there
     * never alters this field.
     */
    public Font font = new Font(Font.HELVETICA);

    /**
     * Bilinear layout options: with breaking on, values longer than breakBilinearCellExceedLength
     * characters widen their cell; keys in skippableEmptyFields are dropped when their value is
     * empty or "-", and keys in formatableHtmlFields get simple inline HTML styling.
     */
    private boolean breakBilinearCellOnLimitExceed = false;
    private int breakBilinearCellExceedLength = 150;
    private List<String> skippableEmptyFields = new ArrayList<>();
    private List<String> formatableHtmlFields = new ArrayList<>();

    private static final Logger LOGGER = Logger.getLogger(DefaultITextDesign.class.getName());
    /**
     * Each match yields optional plain text up to the next '<' and then optionally one lazy tag
     * pair, so "a <b>x</b> c" splits into "a ", "<b>x</b>" and " c".
     */
    public static final Pattern HTML_TAGS_SPLIT_PATTERN = Pattern.compile("([^<]*)?(<.*?>.*?</.*?>)?");
    /**
     * Captures the opening tag name, the inner text and the closing tag name of a single tag pair.
     */
    public static final Pattern HTML_TAG_EXTRACT_PATTERN = Pattern.compile("<(.*?)>(.*?)</(.*?)>");
    /**
     * Per instance: addRows sets it and fillIndexPage and getStartingPageNumber read it;
     * fillIndexPage clears it before adding its rows.
     */
    private JSONObject annotation = null;

    /**
     * Returns a FontSelector for the given size and colour, building it once and caching it in
     * FONT_SELECTOR_MAP. Helvetica is added first, so FontSelector uses it for every character it
     * covers and falls back to the FONTS entries, in listed order, for the rest.
     */
    protected FontSelector getFontSelector(int fontSize,Color color) throws Exception 
    {
    	FontSelector selector = null;
    	// The key is the size plus the three colour components run together; for example, size 9
    	// in black gives "9-000".
    	String key= fontSize + "-" + color.getRed() + color.getGreen() + color.getBlue();
    	if(!FONT_SELECTOR_MAP.containsKey(key)) {
    		selector = new FontSelector();
	        Font cnFont = new Font(Font.HELVETICA);
            cnFont.setSize(fontSize);
	        cnFont.setColor(color);
	        selector.addFont(cnFont);
	
	    	// FONTS holds pairs of "font name, encoding"
	    	String [] fontsList = FONTS.split(",");
	
	    	// Steps by two through name/encoding pairs; FONTS must hold an even number of entries,
	    	// or fontsList[i+1] runs past the array.
	    	for(int i = 0;i<fontsList.length;i=i+2) {
	    		// The third argument embeds the font in the PDF, so readers without the font
	    		// installed still show the glyphs.
	    		BaseFont baseFont = BaseFont.createFont(fontsList[i],fontsList[i+1], true);
				Font font = new Font(baseFont);
	            font.setSize(fontSize);
	            font.setColor(color);
	            selector.addFont(font);
	    	}
	    	FONT_SELECTOR_MAP.put(key, selector);
    	}
    	else
    	{
    		selector = FONT_SELECTOR_MAP.get(key);
    	}
	   
        return selector;
    }
    
    /**
     * Without the side-header/footer flag, the handler gets an empty string and null as its last
     * two arguments; with the flag, the two-argument constructor is used.
     */
    @Override
    public PdfPageEvent getPageEventHandler(JSONObject params) {
    	if(!params.optBoolean(PARAM_PRINT_SIDEHEADER_FOOTER)){
    		return new DefaultPageEventHandler(font, params.optString(PARAM_REPORT_NAME), "", (String) null);
    	} else {
    		return new DefaultPageEventHandler(font, params.optString(PARAM_REPORT_NAME));  
    	}
       
    }

    /**
     * Draws the index page: the report heading table, optional top rows, an optional rotated side
     * header and footer, the table values, a full-page image, and a separate annotation block when
     * addRows set one aside. The tables are written straight onto the direct content at fixed
     * coordinates, so they do not move the document's flow position; only the images and newPage
     * calls do.
     */
    @Override
    public void fillIndexPage(Document document, PdfWriter pdfWriter, JSONObject indexParams) throws Exception {

        // Starts from a fresh page and clears any annotation left by earlier calls on this
        // instance.
        document.newPage();
        annotation = null;
        // The page event handler reads the starting page number from this design's annotation.
        if (pdfWriter.getPageEvent() instanceof DefaultPageEventHandler) {
            ((DefaultPageEventHandler) pdfWriter.getPageEvent()).defaultITextDesign = this;
        }

        PdfContentByte canvas = pdfWriter.getDirectContent();
        // Paired with restoreState after the tables are drawn, so state changes made while drawing
        // do not carry over.
        canvas.saveState();

        PdfPTable headTable = new PdfPTable(3);
        // Example: on a 595-point-wide page the table is 325 points wide, and since it starts at
        // x=250, its right edge sits 20 points from the page edge.
        headTable.setTotalWidth(document.getPageSize().getWidth() - 250 - 20); // to align the table in page center and then it can be changed to desired position
        headTable.setWidths(new int[]{60, 10, 120});

        // A caller-supplied label replaces the translated report name label; only the key's
        // presence is checked, so even an empty custom value is used.
        String reportNameKey  = indexParams.has(PARAM_CUSTOM_REPORT_NAME_KEY) ? indexParams.optString(PARAM_CUSTOM_REPORT_NAME_KEY) : i18nText(REPORT_NAME);
        headTable.addCell(getCellForIndexPage(reportNameKey));
        headTable.addCell(getCellForIndexPage(":"));
        headTable.addCell(getCellForIndexPage(indexParams.optString(PARAM_REPORT_NAME)));

        if (indexParams.has(PARAM_REPORT_GROUP_NAME)) {
            headTable.addCell(getCellForIndexPage(i18nText(REPORT_GROUP_NAME)));
            headTable.addCell(getCellForIndexPage(" : "));
            headTable.addCell(getCellForIndexPage(indexParams.optString(PARAM_REPORT_GROUP_NAME)));
        }

        if (indexParams.has(PARAM_REPORT_CATEGORY_NAME)) {
            headTable.addCell(getCellForIndexPage(i18nText(REPORT_CATEGORY_NAME)));
            headTable.addCell(getCellForIndexPage(" : "));
            headTable.addCell(getCellForIndexPage(indexParams.optString(PARAM_REPORT_CATEGORY_NAME)));
        }

        // addRows resets and may set the annotation; a long annotation from the top rows is kept
        // unless the table values below supply their own.
        JSONArray topRows = indexParams.optJSONArray(PARAM_INDEX_TOP_TABLE_VALUES);
        if (topRows != null) {
            addRows(topRows, headTable);
        }

        headTable.completeRow();
        headTable.writeSelectedRows(0, -1, 250, 700, canvas); //setting the start position of the table(length from the left, from the bottom, canvas)

        if (indexParams.optBoolean(PARAM_PRINT_SIDEHEADER_FOOTER)) {
            PdfPTable sideHeadTable = new PdfPTable(1);
            // A fixed 136-point column; the 66-point text in it is rotated 90 degrees so it runs
            // up the page.
            sideHeadTable.setTotalWidth(116 + 20);
            sideHeadTable.setWidths(new int[]{66});

            PdfPCell sideTableCell = getCellForSideHeader(i18nText(SIDE_HEADER_NAME));
            // With the top written at height-40, a fixed height of height-80 makes the strip end
            // 40 points above the bottom edge.
            sideTableCell.setFixedHeight(document.getPageSize().getHeight() - 80);
            sideHeadTable.addCell(sideTableCell);
            sideHeadTable.completeRow();
            sideHeadTable.writeSelectedRows(0, -1, 22, document.getPageSize().getHeight() - 40, canvas);
            addFooterName(document,canvas);
        }

        if (indexParams.has(PARAM_INDEX_TABLE_VALUES)) {
            JSONArray tableValues = indexParams.optJSONArray(PARAM_INDEX_TABLE_VALUES);
            if (tableValues != null && tableValues.length() > 0) {
                PdfPTable table = new PdfPTable(3);
                table.setTotalWidth(document.getPageSize().getWidth() - 250 - 20); // to align the table in page center and then it can be changed to desired position
                table.setWidths(new int[]{40, 4, 116});

                JSONObject topAnnotation = annotation;
                addRows(tableValues, table);
                if (annotation == null) {
                    annotation = topAnnotation;
                }

                table.completeRow();
                table.writeSelectedRows(0, -1, 250, 300, canvas); //setting the start position of the table(length from the left, from the bottom, canvas)
            }
        }

        canvas.restoreState();

        // A pre-built image under "customImage" takes precedence over loading one from
        // indexImagePath; the cast throws if that entry holds anything else.
        Image customImage = (Image) indexParams.opt("customImage");
        Image image = customImage != null ? customImage : Image.getInstance(indexParams.optString(PARAM_INDEX_IMAGE_PATH));
        image.setAlignment(Image.MIDDLE);
        // Stretched to the page size less 60 and 80 points, ignoring its aspect ratio, and added
        // to the flow, unlike the tables drawn above.
        image.scaleAbsolute(document.getPageSize().getWidth() - 60, document.getPageSize().getHeight() - 80);
        document.add(image);


        // The rebranded index page parameter selects which annotation layout is used.
        if (annotation != null && !indexParams.optBoolean(PARAM_PRINT_REBRANDED_INDEX_PAGE)) {
            // Standard layout: the annotation block near the top at x=170, then the footer when
            // the flag is set, and a second full-page image loaded from annotationImagePath.
            PdfPTable table = new PdfPTable(3);
            table.setTotalWidth(document.getPageSize().getWidth() - 160 - 20); // to align the table in page center and then it can be changed to desired position
            table.setWidths(new int[]{40, 4, 250});


            // Only the first key is read; addRows stores the whole row object, whose key is the
            // annotation label.
            String key = annotation.keys().next();
            String annotationValue = annotation.optString(key);
            // Line breaks become spaces so the value reads as one paragraph.
            annotationValue = annotationValue.replaceAll("\\r?\\n", " ");

            table.addCell(getCellForIndexPage(key));
            table.addCell(getCellForIndexPage(":"));
            // Text over 2000 characters drops from size 9 to size 6 so more of it fits on the
            // page.
            table.addCell(getCellForIndexPage(annotationValue, annotationValue.length() > 2000 ? 6 : 9));

            table.completeRow();
            table.writeSelectedRows(0, -1, 170, 800, canvas); //setting the start position of the table(length from the left, from the bottom, canvas)
            if(indexParams.optBoolean(PARAM_PRINT_SIDEHEADER_FOOTER)) {
				addFooterName(document,canvas);
			}
           Image imageOverflow = Image.getInstance(indexParams.optString(PARAM_ANNOTATION_IMAGE_PATH));
            imageOverflow.setAlignment(Image.MIDDLE);
            imageOverflow.scaleAbsolute(document.getPageSize().getWidth() - 60, document.getPageSize().getHeight() - 80);
            document.add(imageOverflow);
        } else if (annotation != null) {
            // Rebranded layout: a wider table with a 350-weight value column placed at x=20,
            // followed by a page break instead of the overflow image.
            PdfPTable table = new PdfPTable(3);
            table.setTotalWidth(document.getPageSize().getWidth() - 60); // to align the table in page center and then it can be changed to desired position
            table.setWidths(new int[]{40, 4, 350});

            String key = annotation.keys().next();
            String annotationValue = annotation.optString(key);
            annotationValue = annotationValue.replaceAll("\\r?\\n", " ");

            table.addCell(getCellForIndexPage(key));
            table.addCell(getCellForIndexPage(":"));
            table.addCell(getCellForIndexPage(annotationValue, annotationValue.length() > 2000 ? 6 : 9));

            table.completeRow();
            table.writeSelectedRows(0, -1, 20, 800, canvas); //setting the start position of the table(length from the left, from the bottom, canvas)
            document.newPage();
        }

    }

    /**
     * Writes the translated footer text right-aligned near the bottom. writeSelectedRows takes the
     * table's top edge, so adding the row height to 57 puts the footer's bottom 57 points above
     * the page bottom; for example, a 20-point row is written from y=77.
     */
    public void addFooterName(Document document,PdfContentByte canvas) throws Exception {
        PdfPTable footerTable = new PdfPTable(1);
        footerTable.setTotalWidth(document.getPageSize().getWidth() - 60);
        footerTable.setWidths(new int[]{300});
        footerTable.addCell(getCellForFooter(i18nText(FOOTER_NAME)));
        footerTable.completeRow();
        footerTable.writeSelectedRows(0, -1, 30, 57 + footerTable.getRowHeight(0), canvas);
    }

    /**
     * For image items, starts a new page unless 386 points remain (280 for the image height and
     * 50, as in addImageToDocument, plus 56 for the title), which keeps the title on the same page
     * as its image. Example: at y=350, 350-386 is negative, so a new page is started before the
     * title.
     */
    @Override
    public void addTitle(Document document, ExportItem exportItem, PdfWriter pdfWriter) throws Exception {
    	if ("ITEM_IMAGE".equals(exportItem.getType())) {
        	float y = pdfWriter.getVerticalPosition(false);
            if (y - 280 - 50 - 56 < 0) {
                document.newPage();
            }
        }
    	addTitle(document, exportItem.getTitle());
    }

    /**
     * Appends key, colon and value cells for each single-entry object, in order. An annotation
     * row, matched case-insensitively against the translated annotation label, is added inline
     * when it has at most 150 characters; otherwise it is stored in annotation and left out of the
     * table. An empty object makes keys().next() throw.
     */
    public void addRows(JSONArray tableValues, PdfPTable table) throws Exception {
        // Resets the annotation so an annotation from a previous call does not leak in;
        // only the last long annotation in this array survives.
        annotation = null;
        for (int i = 0; i < tableValues.length(); i++) {
            JSONObject keyValuePair = tableValues.getJSONObject(i);
            // Only the first key of each object is used.
            String key = keyValuePair.keys().next();
            // long annotations are kept aside and printed separately on the index page
            if (key.equalsIgnoreCase(i18nText(PARAM_ANNOTATION)) && keyValuePair.optString(key).length() > 150) {
                annotation = keyValuePair;
            }

            if (key.equalsIgnoreCase(i18nText(PARAM_ANNOTATION)) && keyValuePair.optString(key).length() <= 150) {
                String annotationValue = keyValuePair.optString(key);
                annotationValue = annotationValue.replaceAll("\\r?\\n", " ");
                table.addCell(getCellForIndexPage(key));
                table.addCell(getCellForIndexPage(":"));
                table.addCell(getCellForIndexPage(annotationValue));
            }

            if (key != null && !key.equalsIgnoreCase(i18nText(PARAM_ANNOTATION))) {
                table.addCell(getCellForIndexPage(key));
                table.addCell(getCellForIndexPage(":"));
                table.addCell(getCellForIndexPage(keyValuePair.optString(key)));
            }
        }
    }

    /**
     * A full-width single header cell at size 10, followed by a blank line; the title is also set
     * as document metadata through document.addTitle.
     */
    @Override
    public void addTitle(Document document, String title) throws Exception {
    	PdfPTable headTable = new PdfPTable(1);
        headTable.setWidthPercentage(100);
        headTable.setWidths(new int[]{100});

        headTable.addCell(getHeaderCell(10, title));
        headTable.completeRow();
        document.add(headTable);
        addNewLine(document);
        document.addTitle(title);
    }
    
    /**
     * Starts a new page when less than 330 points remain below the current position, which is room
     * for the 280-point-high image plus 50; for example, at y=300 the image moves to the next
     * page. The AWT image is converted with yellow passed as the colour for transparent pixels,
     * scaled to 400 by 280 and centred, then followed by a page break or a blank line.
     */
    @Override
    public void addImageToDocument(Document document, PdfWriter pdfWriter, java.awt.Image inputImage, JSONObject params) throws Exception {
    	
        float y = pdfWriter.getVerticalPosition(false);
        if (y - 280 - 50 < 0) {
            document.newPage();
        }
        Image image = Image.getInstance(inputImage,Color.YELLOW);
        image.setAlignment(Image.MIDDLE);
        image.scaleAbsolute(400, 280);
        document.add(image);

        if (params != null && params.optBoolean(PARAM_ADD_PAGE_BREAK)) {
            document.newPage();
        } else {
            addNewLine(document);
        }
    }

    /**
     * Builds the linear table and its repeated header row; any other table type returns null,
     * which completeTable accepts. The parameters must contain a headers object keyed "1" to "n";
     * without one, headers.length() throws a NullPointerException.
     */
    @Override
    public PdfPTable initNewTable(Document document, JSONObject params) throws Exception {
        String tableType = params.optString(PARAM_TABLE_TYPE, TABLE_TYPE_LINEAR);

        if (TABLE_TYPE_LINEAR.equals(tableType)) {
            JSONObject headers = params.optJSONObject(PARAM_HEADERS);
            PdfPTable table = new PdfPTable(headers.length() + 1);
            table.setWidthPercentage(100);

            int widths[] = new int[headers.length() + 1];
            // The index column gets weight 5 and the other columns share 95 by integer division;
            // with 4 headers each gets 23, so the weights total 97, which setWidths treats as
            // relative.
            widths[0] = 5;
            PdfPCell cell = getHeaderCell(5, "#");
            cell.setBorderWidthLeft(0f);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);

            for (int i = 1; i <= headers.length(); i++) {
                widths[i] = 95 / (headers.length());
                String key = headers.optString(String.valueOf(i));
                // Header names are uppercased and translated unless i18nTableHeaders is explicitly
                // false.
                if(params.optBoolean(PARAM_I18N_TABLE_HEADERS, true)) {
                	key = i18nText(key.toUpperCase());
                }
                cell = getHeaderCell(8, key);
                if (i == (headers.length() - 1)) {
                    cell.setBorderWidthRight(0f);
                }

                table.addCell(cell);
            }
            // Rows may be split across a page break rather than pushed whole to the next page.
            table.setSplitLate(false);
            table.completeRow();
            table.setWidths(widths);
            // The first row repeats at the top of each page the table continues on.
            table.setHeaderRows(1);
            return table;
        }

        return null;
    }

    /**
     * Dispatches one record by table type, and unknown types add nothing. handleBilinearTable is
     * not passed the table argument, because it builds its own tables for each record.
     */
    @Override
    public void populateTable(PdfPTable table, Document document, PdfWriter pdfWriter, JSONObject params, int index, JSONObject values) throws Exception {
        String tableType = params.optString(PARAM_TABLE_TYPE, TABLE_TYPE_LINEAR);
        JSONObject headers = params.optJSONObject(PARAM_HEADERS);

        if (TABLE_TYPE_LINEAR.equals(tableType)) {
            handleLinearTable(document, table, index, headers, values);
        } else if (TABLE_TYPE_BILINEAR.equals(tableType)) {
            handleBilinearTable(document, index, headers, values, params);
        }
    }

    /**
     * Adds whatever rows remain, drops them from the table and flushes the writer, then ends the
     * item with a page break when addPageBreak is true or a blank line otherwise; a null table
     * only gets the separator.
     */
    @Override
    public void completeTable(PdfPTable table, Document document, PdfWriter pdfWriter, JSONObject params) throws Exception {
        if (table != null) {
            document.add(table);
            table.flushContent();
            pdfWriter.flush();
        }

        if (params.optBoolean(PARAM_ADD_PAGE_BREAK)) {
            document.newPage();
        } else {
            addNewLine(document);
        }
    }

    @Override
    public void fillWithNoData(Document document, ExportItem exportItem) throws Exception {
        // getFont returns a copy, so the size and red colour set here stay local to this message.
        Font font = getFont();
        font.setSize(20f);
        font.setColor(new java.awt.Color(199, 7, 7));
        String noDataMsg = ExportUtil.getExportNoDataMessage(exportItem);
        Paragraph paragraph = new Paragraph("\n\n" + noDataMsg + "\n\n", font);
        paragraph.setAlignment(Paragraph.ALIGN_CENTER);
        document.add(paragraph);
    }

    @Override
    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * Returns a new Font on every call: built from the base font when one is set, or else looked
     * up by family name, so the default Helvetica goes through FontFactory. Size, colour and style
     * are not copied from the field.
     */
    @Override
    public Font getFont() {
        if (font.getBaseFont() != null) {
            return new Font(font.getBaseFont());
        }
        return FontFactory.getFont(font.getFamilyname());
    }

    /**
     * Accepts custom item types and draws nothing for them.
     */
    @Override
    public void handleCustomItemType(Document document, Font font, ExportItem exportItem, PdfWriter pdfWriter) throws Exception {

    }

    /**
     * Adds one row: the index at size 5, then each value looked up by the header name stored under
     * "1" to "n", which is empty when the value is missing. The table is added and flushed right
     * away, so each record is written immediately and the table does not grow.
     */
    public void handleLinearTable(Document document, PdfPTable table, int index, JSONObject headers, JSONObject values) throws Exception {
        PdfPCell cell = getValueCell(5, String.valueOf(index));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);

        for (int i = 1; i <= headers.length(); i++) {
            table.addCell(getValueCell(8, values.optString(headers.getString(String.valueOf(i)))));
        }
        table.completeRow();
        document.add(table);
        table.flushContent();
    }

    /**
     * Lays out one record as label/value pairs. The first table has 5 columns, the index cell plus
     * four; when the four are used up, the row is written and a 4-column table (weights 15, 35,
     * 15, 35) continues. Without breaking, only the last pair's value widens, taking the columns
     * left. Example with three fields: pair 1 uses 2 columns and pair 2 the other 2, so the row is
     * written; pair 3's label then takes 1 column and its value, being last, spans 3. A blank line
     * follows the record.
     */
    public void handleBilinearTable(Document document, int index, JSONObject headers, JSONObject values, JSONObject params) throws Exception {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setWidths(new int[]{6, 9, 35, 15, 35});

        PdfPCell cell = getHeaderCell(5, String.valueOf(index));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorderWidthTop(0f);
        cell.setBorderWidthLeft(0f);
        table.addCell(cell);


        // Columns left in the current row, counting both labels and values.
        int availableCols = 4;
        for(int pos = 1; pos <= headers.length(); pos++) {
        	String key = headers.optString(String.valueOf(pos));
        	String value = values.optString(key);
        	
            // A field is dropped only when its key is skippable and its value is empty or "-";
            // every other field is shown.
            if (!(value.isEmpty() || value.equalsIgnoreCase("-")) || !skippableEmptyFields.contains(key)) {
                String text = key;
                if (params.optBoolean(PARAM_I18N_TABLE_HEADERS, true)) {
                    text = i18nText(key.toUpperCase());
                }
                cell = getHeaderCell(8, text);
                cell.setBorderWidthLeft(0f);
                cell.setBorderWidthTop(0f);

                if (pos == (headers.length() - 1)) {
                    cell.setBorderWidthBottom(0f);
                } else {
                    cell.setBorderWidthBottom(1f);
                }
                table.addCell(cell);

                availableCols = availableCols - cell.getColspan();
                if (formatableHtmlFields.contains(key)) {
                    cell = getFormattedCell(value);
                } else {
                    cell = getValueCell(8, value);
                }

                // With breaking on, the value's span comes from the lengths of this value and the
                // following ones; see calculateColSpanValue.
                if (breakBilinearCellOnLimitExceed) {
                    JSONObject limitExceedStatus = getLimitExceedStatus(pos, headers, values);
                    cell.setColspan(calculateColSpanValue(availableCols, limitExceedStatus));
                } else if (pos == headers.length()) {
                    cell.setColspan(availableCols);
                }
                table.addCell(cell);
                availableCols = availableCols - cell.getColspan();

                // A full row is written and flushed at once, so each table holds only one row in
                // memory.
                if (availableCols == 0) {
                    table.completeRow();
                    document.add(table);
                    table.flushContent();
                    table = new PdfPTable(4);
                    table.setWidthPercentage(100);
                    table.setWidths(new int[]{15, 35, 15, 35});
                    availableCols = 4;
                }
            }
        }

        table.setSplitLate(false);
        table.completeRow();
        document.add(table);
        table.flushContent();

        addNewLine(document);
    }

    /**
     * Turns simple inline HTML into one styled paragraph at size 8. getStyleProp unwraps each
     * piece from getHtmlTagSplitStrings and pushes a style onto the chain; the chunk is created
     * with that chain and the style is then removed, so it covers only that piece. Example: "a
     * <b>x</b>" gives a plain chunk "a " and a bold chunk "x".
     */
    private PdfPCell getFormattedCell(String value) throws Exception {
    	FactoryProperties factoryProperties = new FactoryProperties();
    	ChainedProperties chainedProperties = new ChainedProperties();
    	// A base size of 8 points, matching the getValueCell(8) used in the plain case.
    	chainedProperties.addToChain("size", new HashMap<String, Object>(Collections.singletonMap("size", "8.0")));
    	// Starts from an empty value cell to get its border and padding; the text is added below
    	// as a paragraph.
    	PdfPCell cell = getValueCell(8, "");
		List<StringBuffer> splitStrings = getHtmlTagSplitStrings(value);
		Paragraph para = FactoryProperties.createParagraph(chainedProperties);
		for (StringBuffer text : splitStrings) {
			String propertyKey = getStyleProp(text, chainedProperties);
			Chunk chunk = factoryProperties.createChunk(text.toString(), chainedProperties);
			para.add(chunk);
			if (!propertyKey.isEmpty()) {
				chainedProperties.removeChain(propertyKey);
			}
		}
		
		cell.addElement(para);
    	return cell;
    }

	/**
	 * Unwraps a piece whose opening and closing tag names match, ignoring case, by replacing it in
	 * place with the inner text. B or STRONG, I, U and S map to b, i, u and s and are added to the
	 * chain; other tag names are still stripped but add no style and return "". Example: "<b
	 * class=x>y</b>" keeps its tags, because the names "b class=x" and "b" differ.
	 */
	private String getStyleProp(StringBuffer text, ChainedProperties chainedProperties) {
		Matcher matcher = HTML_TAG_EXTRACT_PATTERN.matcher(text);
		String tag = "";
		String propertyKey = "";
		if (matcher.find() && matcher.group(1).equalsIgnoreCase(matcher.group(3))) {
			tag = matcher.group(1).toUpperCase();
			int length = text.length();
			text.replace(0, length, matcher.group(2));
		}
		switch (tag) {
		case "STRONG":
		case "B":
			propertyKey = "b";
			break;
		case "I":
			propertyKey = "i";
			break;
		case "U":
			propertyKey = "u";
			break;
		case "S":
			propertyKey = "s";
			break;
		}
		if (!propertyKey.isEmpty()) {
			chainedProperties.addToChain(propertyKey, new HashMap<String, Object>(Collections.singletonMap(propertyKey, null)));
		}
		return propertyKey;
	}

	/**
	 * Collects every non-empty group of every match, in order; the pattern can also match empty
	 * text, which adds nothing. Returns StringBuffers so that getStyleProp can edit each piece in
	 * place.
	 */
	private List<StringBuffer> getHtmlTagSplitStrings(String value) {
		Matcher matcher = HTML_TAGS_SPLIT_PATTERN.matcher(value);
		List<StringBuffer> splitStrings = new ArrayList<>();
        while (matcher.find()) {
            for (int i = 1; i <= matcher.groupCount(); i++) {
                String chunk = matcher.group(i);
                if (chunk != null && !chunk.isEmpty()) {
                    splitStrings.add(new StringBuffer(chunk));
                }
            }
        }
		return splitStrings;
	}

    /**
     * A long current value spans 3 columns. Otherwise the value fills the rest of the row when the
     * next shown value is long or no shown field follows, and takes 1 column in any other case.
     * Example: as the first pair of a row with 3 columns left, a 200-character value spans 3 and
     * completes the row.
     */
    private int calculateColSpanValue(int availableCols, JSONObject limitExceedStatus) {
        int colSpanValue = 1;
        if (limitExceedStatus.optBoolean("currentCell")) {
            colSpanValue = 3;
        } else if (limitExceedStatus.optBoolean("nextCell") || limitExceedStatus.optBoolean("isLastCell")) {
            colSpanValue = availableCols;
        }
        return colSpanValue;
    }

    /**
     * Reports three flags: currentCell when this field's value exceeds the limit, nextCell when
     * the next field that would be shown does, and isLastCell when no such field follows.
     * Skippable empty fields are passed over when finding the next field. Positions are bounded by
     * the number of entries in values.
     */
    private JSONObject getLimitExceedStatus(int currentPosition, JSONObject headers, JSONObject values) {
        JSONObject limitExceedStatus = new JSONObject();
        limitExceedStatus.put("currentCell", values.optString(headers.optString(String.valueOf(currentPosition))).length() > breakBilinearCellExceedLength);

        if (currentPosition < values.length()) {
            String nextCellHeader = headers.optString(String.valueOf(currentPosition + 1));
            String nextCellValue = values.optString(nextCellHeader);
            
            int i = 2;
            // Starts as true only when this is the last header position.
            Boolean isLastCell = ((headers.length() == currentPosition));
            // skip over following fields that are empty and allowed to be skipped
            while (skippableEmptyFields.contains(nextCellHeader) && (nextCellValue.isEmpty() || nextCellValue.equalsIgnoreCase("-"))) {
            	// Example: with 4 values at position 2, if fields 3 and 4 are both skippable and
            	// empty, i reaches 3; since 5 exceeds 4, this field counts as last.
            	if (currentPosition + i > values.length()) {
            		isLastCell = true;
            		break;
            	}
            	nextCellHeader = headers.optString(String.valueOf(currentPosition + i));
            	nextCellValue = values.optString(nextCellHeader);
            	i++;
            }
            
            limitExceedStatus.put("isLastCell", isLastCell);
            limitExceedStatus.put("nextCell", nextCellValue.length() > breakBilinearCellExceedLength);

       } else {
            // At or past the last value position there is no next field, so the cell is treated as
            // last.
            limitExceedStatus.put("isLastCell", true);
       }
       return limitExceedStatus;
    }

    /**
     * Looks the key up with handleGetObject and converts the result with toString.
     */
    public String i18nText(String text) throws Exception {
        if (resourceBundle == null) {
            resourceBundle = I18N.getInstance().getBundle();
        }
        return resourceBundle.handleGetObject(text).toString();
    }

    /**
     * An empty paragraph with one line break serves as vertical spacing.
     */
    public void addNewLine(Document document) throws DocumentException {
        document.add(new Paragraph("\n"));
    }

    /**
     * A borderless cell with 66-point bold grey text, rotated 90 degrees and centred both ways,
     * for the vertical strip on the index page.
     */
    private PdfPCell getCellForSideHeader(String text) {
        PdfPCell cell = new PdfPCell();
        Font font = getFont();
        font.setSize(66f);
        font.setColor(163, 172, 179);
        font.setStyle(Font.BOLD);

        cell.setPhrase(new Phrase(text, font));
        cell.setBorder(0);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setRotation(90);
        return cell;
    }

    /**
     * A borderless cell with 9-point black text, right-aligned with 15 points of right padding.
     */
    private PdfPCell getCellForFooter(String text) {
        PdfPCell cell = new PdfPCell();

        Font font = getFont();
        font.setSize(9f);
        font.setColor(0, 0, 0);
        cell.setPhrase(new Phrase(text, font));
        cell.setBorder(0);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPaddingRight(15);
        return cell;
    }

    /**
     * A borderless index page cell at size 9 in black, with a 20-point minimum height and 1.5
     * times line spacing; the text goes through the cached FontSelector so that mixed scripts are
     * covered.
     */
    protected PdfPCell getCellForIndexPage(String text) throws Exception 
    {

        PdfPCell cell = new PdfPCell();
       
        FontSelector selector = getFontSelector(9,new Color(0,0,0));
        cell.setBorder(0);
        cell.setMinimumHeight(20f);
        cell.setLeading(1.0f, 1.5f);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_CENTER);
        Paragraph paragraph = new Paragraph(selector.process(text));
    	cell.addElement(paragraph);
        return cell;
    }
    
    /**
     * Same as the single-argument form but with a caller-chosen font size, used to shrink long
     * annotations.
     */
    protected PdfPCell getCellForIndexPage(String text,int size) throws Exception 
    {

        PdfPCell cell = new PdfPCell();
       
        FontSelector selector = getFontSelector(size,new Color(0,0,0));
        cell.setBorder(0);
        cell.setMinimumHeight(20f);
        cell.setLeading(1.0f, 1.5f);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_CENTER);
        Paragraph paragraph = new Paragraph(selector.process(text));
    	cell.addElement(paragraph);
        return cell;
    }

    protected PdfPCell getHeaderCell(int fontSize, String text) throws Exception 
    {
        return getCell(true, fontSize, text);
    }

    protected PdfPCell getValueCell(int fontSize, String text) throws Exception 
    {
        return getCell(false, fontSize, text);
    }

    /**
     * Shared builder: grey borders, 5-point padding except on top, and text through the cached
     * FontSelector; header cells also get a light grey background and CustomHeaderBorder.
     */
    private PdfPCell getCell(boolean isHeader, int fontSize, String text) throws Exception
    {
        PdfPCell cell = new PdfPCell();

        FontSelector selector = getFontSelector(fontSize,new Color(0,0,0));
        cell.setPhrase(selector.process(text));
        cell.setBorderColor(new Color(200, 200, 200));
        if (isHeader) {
            cell.setBackgroundColor(new Color(213, 213, 213));
            cell.setCellEvent(new CustomHeaderBorder());
        }
        cell.setLeading(1.0f, 1.5f);
        cell.setPadding(5f);
        cell.setPaddingTop(0f);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }

    /**
     * Draws a white 0.5-point outline, inset by half a point on all four sides of each header
     * cell, on the table's line canvas, and restores the canvas state afterwards.
     */
    public class CustomHeaderBorder implements PdfPCellEvent {

        public void cellLayout(PdfPCell cell, Rectangle rectangle, PdfContentByte[] canvas) {
            PdfContentByte cb = canvas[PdfPTable.LINECANVAS];
            cb.saveState();

            cb.setColorStroke(new Color(255, 255, 255));

            float width = 0.5f;
            cb.setLineWidth(width);
            cb.moveTo(rectangle.getRight() - width, rectangle.getTop() - width);
            cb.lineTo(rectangle.getLeft() + width, rectangle.getTop() - width);

            cb.moveTo(rectangle.getRight() - width, rectangle.getBottom() + width);
            cb.lineTo(rectangle.getLeft() + width, rectangle.getBottom() + width);

            cb.moveTo(rectangle.getRight() - width, rectangle.getTop() - width);
            cb.lineTo(rectangle.getRight() - width, rectangle.getBottom() + width);
            
            cb.moveTo(rectangle.getLeft() + width, rectangle.getTop() - width);
            cb.lineTo(rectangle.getLeft() + width, rectangle.getBottom() + width);
            
            cb.stroke();
            cb.restoreState();
        }
    }
    
    /**
     * Draws a title page: the coloured title line from setPageTitle, the table values at x=60,
     * y=540, then a full-page image. The export adapter may rewrite the parameters before the
     * image is chosen, so customImage or indexImagePath can come from it. A long annotation found
     * by addRows is not printed here, but it stays in the field and so affects
     * getStartingPageNumber.
     */
    public void fillTitlePage(Document document, PdfWriter pdfWriter, JSONObject indexParams,String destination, String [] title) throws Exception {

        document.newPage();

        PdfContentByte canvas = pdfWriter.getDirectContent();
        canvas.saveState();

        setPageTitle(document,canvas,destination,title);
        
        if (indexParams.has(PARAM_INDEX_TABLE_VALUES)) {
            JSONArray tableValues = indexParams.optJSONArray(PARAM_INDEX_TABLE_VALUES);
            if (tableValues != null && tableValues.length() > 0) {
                PdfPTable table = new PdfPTable(3);
                table.setTotalWidth(document.getPageSize().getWidth() - 250 - 20); // to align the table in page center and then it can be changed to desired position
                table.setWidths(new int[]{40, 4, 116});

                addRows(tableValues, table);

                table.completeRow();
                table.writeSelectedRows(0, -1, 60, 540, canvas); //setting the start position of the table(length from the left, from the bottom, canvas)
            }
        }

        canvas.restoreState();
        ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();

        indexParams = exportAdapter.customisePdfIndexPage(indexParams);
        Image customImage = (Image) indexParams.opt("customImage");
        Image image = customImage != null ? customImage : Image.getInstance(indexParams.optString(PARAM_INDEX_IMAGE_PATH));
        image.setAlignment(Image.MIDDLE);
        image.scaleAbsolute(document.getPageSize().getWidth() - 60, document.getPageSize().getHeight() - 80);
        document.add(image);

    }

	/**
	 * Draws each element of text, translated and followed by a space, at size 30. The first
	 * element is blue and carries a local destination, when one is given, so that links can jump
	 * to it; the rest are dark grey, and an orange "|" follows. An empty array draws nothing.
	 */
	public void setPageTitle(Document document, PdfContentByte canvas, String destination, String [] text) throws Exception
	{
		if(text.length > 0) {
			PdfPTable table = new PdfPTable(1);
			table.setTotalWidth(document.getPageSize().getWidth() - 100 - 20); // to align the table in page center and then it can be changed to desired position
			
			Paragraph paragraph = new Paragraph();
			
			PdfPCell cell = new PdfPCell();
	        cell.setBorder(0);
	        cell.setMinimumHeight(20f);
	        cell.setLeading(1.0f, 1.5f);
	        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
	        cell.setVerticalAlignment(Element.ALIGN_CENTER);
	        
	        Font font = getFont();
			font.setSize(30f);
			font.setColor(new java.awt.Color(61, 126, 160));
			Chunk textChunk;
			if(destination ==null)
			{
				textChunk = new Chunk(i18nText(text[0])+ " ",font);
			}
			else 
			{
				textChunk = new Chunk(i18nText(text[0])+ " ",font);
				textChunk.setLocalDestination(destination);
			}
			paragraph.add(textChunk);    		
	        
			if(text.length > 1)
			{
				for(int i=1;i<text.length;i++)
				{
					font = getFont();
					font.setSize(30f);
					font.setColor(new java.awt.Color(53, 68, 76));
					textChunk = new Chunk(i18nText(text[i])+ " ", font);
		    		paragraph.add(textChunk);
				}
			}
			
			font = getFont();
			font.setSize(30f);
			font.setColor(new java.awt.Color(226, 153, 17));
			textChunk = new Chunk("|", font);
    		paragraph.add(textChunk);    		
	        
    		cell.addElement(paragraph);

	        table.addCell(cell);
			table.completeRow();
			// The top-left corner of the title is at x=57, y=585.
			table.writeSelectedRows(0, -1, 48+9, 585, canvas);
		}
	}

	/**
	 * Options for the bilinear layout; they persist for all later records.
	 */
	public void setBreakBilinearCellOnLimitExceed(boolean breakBilinearCellOnLimitExceed) {
		this.breakBilinearCellOnLimitExceed = breakBilinearCellOnLimitExceed;
	}
	
	public void setBreakBilinearCellExceedLength(int breakBilinearCellExceedLength) {
		this.breakBilinearCellExceedLength = breakBilinearCellExceedLength;
	}
	
	/**
	 * Appends to the existing lists; nothing here removes entries, and duplicates are kept.
	 */
	public void addSkippableEmptyFields(List<String> skippableEmptyFields) {
		this.skippableEmptyFields.addAll(skippableEmptyFields);
	}
	
	public void addFormatableHtmlFields(List<String> formatableHtmlFields) {
		this.formatableHtmlFields.addAll(formatableHtmlFields);
	}

	/**
	 * Returns 2 while a long annotation is held, the case in which fillIndexPage draws the
	 * annotation block, and 1 otherwise.
	 */
	public int getStartingPageNumber() {
		int startPageNumber = 1;
		// Reads this instance's annotation, so the result reflects its last index page.
		if (annotation != null) {
			startPageNumber =2;
		}
		return startPageNumber;
	}
}
