/*
 * Lays out a PDF report with iText: an index page built from an image and label/value tables,
 * titles, images, and data tables added row by row, plus optional page header and footer handlers.
 * A caller drives each table through initNewTable, then populateTable once per row, then
 * completeTable, passing the same params JSONObject each time. This is required because
 * initNewTable stores its repeating header handler in params and completeTable reads it back from
 * there. The font given to setFont is used by every table built here and is captured by header and
 * footer handlers when they are created, so set it first.
 */
package com.calvodex.ads.fw.common.export.itext.design;

import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.DoubleBorder;
import com.itextpdf.layout.borders.OutsetBorder;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.AreaBreakType;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.UnitValue;
import com.itextpdf.layout.property.VerticalAlignment;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Iterator;

import org.jfree.chart.ChartColor;
import org.json.JSONObject;

public class DefaultITextDesign implements ITextDesign
{
    /**
     * Resource bundle keys looked up through i18nText, for the index page label and for the
     * empty-report message.
     */
    private static final String REPORT_NAME = "ads.export.reportName";
    private static final String NO_DATA = "ads.export.noData";

    /**
     * Values accepted under PARAM_TABLE_TYPE. A missing type defaults to linear, and any other
     * value adds no table rows.
     */
    public static final String TABLE_TYPE_LINEAR = "linear";
    public static final String TABLE_TYPE_BILINEAR = "bilinear";

    public static final String PARAM_REPORT_NAME = "reportName";
    public static final String PARAM_INDEX_IMAGE_PATH = "indexImagePath";
    public static final String PARAM_INDEX_TABLE_VALUES = "tableValues";
    public static final String PARAM_TABLE_TYPE = "tableType";
    public static final String PARAM_HEADERS = "headers";
    public static final String PARAM_ADD_PAGE_BREAK = "addPageBreak";
    /**
     * Private key under which initNewTable stores its START_PAGE handler in the caller's params,
     * so that completeTable can unregister it.
     */
    private static final String PARAM_TABLE_HEADER = "tableHeader";

    /**
     * Either preset through withHeader/withFooter or created on first request; once set, the same
     * instance is returned on every later call.
     */
    private IEventHandler headerEventHandler;
    private IEventHandler footerEventHandler;
    /**
     * When true, the getters create no default handler and return null, unless one was preset
     * through withHeader or withFooter.
     */
    private boolean ignoreHeader;
    private boolean ignoreFooter;
    private PdfFont font;
    private ADSResourceBundle resourceBundle;

    @Override
    public IEventHandler getHeaderEventHandler(String heading)
    {
        // The heading is used only when the handler is first created; later calls return the
        // cached handler whatever heading they pass. The current font is captured at this moment.
        if(ignoreHeader == false && headerEventHandler == null)
        {
            headerEventHandler = new DefaultHeaderEventHandler(font, heading);
        }
        return headerEventHandler;
    }

    @Override
    public IEventHandler getFooterEventHandler()
    {
        if(ignoreFooter == false && footerEventHandler == null)
        {
            footerEventHandler = new DefaultFooterEventHandler(font);
        }
        return footerEventHandler;
    }

    @Override
    public void handleCustomItemType(Document document, PdfFont font, ExportItem exportItem)
    {
        // do nothing by default
    }

    @Override
    public void fillIndexPage(PdfDocument pdfDocument, Document document, JSONObject indexParams) throws Exception
    {
        // pdfCanvas below always targets page 1, so this method expects the index image to land on
        // the first page. The tables are drawn straight onto that page at fixed positions, outside
        // the layout flow.
        Image indexImage = new Image(ImageDataFactory.create(indexParams.optString(PARAM_INDEX_IMAGE_PATH)));
        // Scaled to 95% of the available area in both directions and centred.
        indexImage.setHeight(UnitValue.createPercentValue(95));
        indexImage.setWidth(UnitValue.createPercentValue(95));
        indexImage.setHorizontalAlignment(HorizontalAlignment.CENTER);
        document.add(indexImage);

        PdfCanvas pdfCanvas = new PdfCanvas(pdfDocument.getPage(1));

        Table headTable = new Table(2).useAllAvailableWidth().setFont(font);
        headTable.setHorizontalAlignment(HorizontalAlignment.CENTER);
        headTable.addCell(getCellForIndexPage(i18nText(REPORT_NAME)).setWidth(60));
        headTable.addCell(getCellForIndexPage(": "+indexParams.optString(PARAM_REPORT_NAME)));
        // Rectangle takes x, y, width and height in points from the bottom-left corner, so this
        // box spans x 250 to 450 and y 100 to 720. The values table below uses the same box but
        // only up to y 320, so it sits lower on the page.
        new Canvas(pdfCanvas, pdfDocument, new Rectangle(250, 100, 200, 620)).add(headTable);

        // Optional. Each key/value pair of tableValues becomes one row, in the order the
        // JSONObject's key iterator returns them.
        if(indexParams.has(PARAM_INDEX_TABLE_VALUES)) {
            JSONObject tableValues = indexParams.optJSONObject(PARAM_INDEX_TABLE_VALUES);
            Table valuesTable = new Table(2).setFont(font);
            valuesTable.setHorizontalAlignment(HorizontalAlignment.CENTER);
            valuesTable.setWidth(UnitValue.createPercentValue(100));
            String key;
            for(Iterator<?> iterator = tableValues.keys(); iterator.hasNext();) {
                key = (String) iterator.next();
                valuesTable.addCell(getCellForIndexPage(key).setWidth(70));
                valuesTable.addCell(getCellForIndexPage(": "+tableValues.optString(key)));
            }
            new Canvas(pdfCanvas, pdfDocument, new Rectangle(250, 100, 200, 220)).add(valuesTable);
        }
    }

    @Override
    public void addTitle(Document document, String title)
    {
        Table table = new Table(1)
                .useAllAvailableWidth()
                .setFont(font);
        table.setWidth(UnitValue.createPercentValue(100));
        // A width of -1 leaves the cell unconstrained, so it fills the single full-width column;
        // the grey double bottom border underlines the title.
        table.addCell(getHeaderCell(1, 10, -1, title).setBorderBottom(new DoubleBorder(new DeviceRgb(200, 200, 200), 3)));
        document.add(table);
        document.add(new Paragraph("\n"));
    }

    @Override
    public void addImageToDocument(Document document, java.awt.Image inputImage, JSONObject params) throws Exception
    {
        Image image = new Image(ImageDataFactory.create(inputImage, ChartColor.YELLOW));
        image.setHorizontalAlignment(HorizontalAlignment.CENTER);
        // Fixed size of 400 x 280 points, whatever the source image's aspect ratio.
        image.setHeight(280);
        image.setWidth(400);
        document.add(image);
        // params may be null here. A requested page break starts the next element on a new page;
        // otherwise a blank line separates it.
        if(params != null && params.optBoolean(PARAM_ADD_PAGE_BREAK))
        {
            document.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
        }
        else
        {
            document.add(new Paragraph("\n"));
        }
    }

    @Override
    public void initNewTable(Document document, JSONObject params) throws Exception
    {
        // Only linear tables get a separate header row. Bilinear blocks carry their own labels, so
        // nothing is added for them here.
        String tableType = params.optString(PARAM_TABLE_TYPE, TABLE_TYPE_LINEAR);
        if(TABLE_TYPE_LINEAR.equals(tableType))
        {
            Table headerTable = getLinearHeaderTable(params.optJSONObject(PARAM_HEADERS));
            document.add(headerTable);
            // The page count at the moment the header is added is handed to LinearTableHeader
            // together with the header table.
            int currentPageNumber = document.getPdfDocument().getNumberOfPages();
            IEventHandler tableHeader = new LinearTableHeader(headerTable, currentPageNumber);
            // Registered for START_PAGE, so it receives every page started while this table is
            // being filled, until completeTable removes it.
            document.getPdfDocument().addEventHandler(PdfDocumentEvent.START_PAGE, tableHeader);
            // Raises the top margin to 60 points for all later pages; completeTable does not
            // restore it.
            document.setTopMargin(60);
            // Mutates the caller's params, which is why completeTable must receive this same
            // object.
            params.put(PARAM_TABLE_HEADER, tableHeader);
        }
    }

    @Override
    public void populateTable(Document document, JSONObject params, int index, JSONObject values) throws Exception
    {
        // Each call adds a separate one-row Table (linear) or one bordered block (bilinear) to the
        // document, with index in the leading number cell. Unknown types add nothing.
        String tableType = params.optString(PARAM_TABLE_TYPE, TABLE_TYPE_LINEAR);
        JSONObject headers = params.optJSONObject(PARAM_HEADERS);
        if(TABLE_TYPE_LINEAR.equals(tableType))
        {
            document.add(getLinearTable(index, headers, values));
        }
        else if(TABLE_TYPE_BILINEAR.equals(tableType))
        {
            document.add(getBilinearTable(index, headers, values));
            // An empty paragraph keeps consecutive bilinear blocks from touching.
            document.add(new Paragraph(""));
        }
    }

    @Override
    public void completeTable(Document document, JSONObject params)
    {
        String tableType = params.optString(PARAM_TABLE_TYPE, TABLE_TYPE_LINEAR);
        if(TABLE_TYPE_LINEAR.equals(tableType))
        {
            // Unregisters the handler stashed by initNewTable, so pages started afterwards no
            // longer receive it.
            document.getPdfDocument().removeEventHandler(PdfDocumentEvent.START_PAGE, (IEventHandler) params.opt(PARAM_TABLE_HEADER));
        }
        if(params.optBoolean(PARAM_ADD_PAGE_BREAK))
        {
            document.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
        }
        else
        {
            document.add(new Paragraph("\n"));
        }
    }

    @Override
    public void fillWithNoData(Document document) throws Exception
    {
        // Red, centred, 20-point message framed by blank lines.
        document.add(new Paragraph("\n\n" + i18nText(NO_DATA) + "\n\n").setFontSize(20)
                .setFontColor(new DeviceRgb(199, 7, 7))
                .setTextAlignment(TextAlignment.CENTER));
    }

    @Override
    public void setFont(PdfFont font)
    {
        this.font = font;
    }

    @Override
    public PdfFont getFont()
    {
        return this.font;
    }

    /**
     * Fluent setter. The getters return a preset handler as is, even when ignoreHeader or
     * ignoreFooter is set.
     */
    public DefaultITextDesign withHeader(IEventHandler headerEventHandler)
    {
        this.headerEventHandler = headerEventHandler;
        return this;
    }

    public DefaultITextDesign withFooter(IEventHandler footerEventHandler)
    {
        this.footerEventHandler = footerEventHandler;
        return this;
    }

    public void setIgnoreHeader(boolean ignoreHeader)
    {
        this.ignoreHeader = ignoreHeader;
    }

    public void setIgnoreFooter(boolean ignoreFooter)
    {
        this.ignoreFooter = ignoreFooter;
    }

    /**
     * Lays out label and value pairs across five columns. Header keys are read as "1", "2", ...,
     * and each value is looked up by its header text. Row 1 holds the index, h1, v1, h2 and v2.
     * From header 3 on, odd headers span two columns so they sit under the index and the first
     * label. With 5 headers, row 2 is h3 (span 2), v3, h4, v4. The leftover h5 then spans 2
     * columns and its value spans 3, at a width of 2*183.5+65 = 432.
     */
    private Table getBilinearTable(int index, JSONObject headers, JSONObject values) throws Exception
    {
        int totalElements = headers.length();
        Table table = new Table(5).setFont(font);
        table.setBorder(new DoubleBorder(new DeviceRgb(200, 200, 200), 3));
        table.addCell(getHeaderCell(1, 5, 18, String.valueOf(index)).setTextAlignment(TextAlignment.CENTER));
        float valuesWidth = 183.5f;
        float headersWidth = 65;

        String header = headers.optString("1");
        // The first label is 65-20 = 45 points wide, because the 18-point index cell shares the
        // two columns that later odd labels span together.
        table.addCell(getHeaderCell(1, 7, headersWidth-20, i18nText(header.toUpperCase())));
        table.addCell(getValueCell(1, 8, valuesWidth, values.optString(header)));

        // The upper bound rounds totalElements down to even: 5 and 4 both give i = 2..4, while 1
        // gives no iterations.
        for (int i=2; i<=(totalElements-(totalElements%2)); i++)
        {
            header = headers.optString(String.valueOf(i));
            table.addCell(getHeaderCell(i%2 != 0 ? 2 : 1, 8, headersWidth, i18nText(header.toUpperCase())));
            table.addCell(getValueCell(1, 8, valuesWidth, values.optString(header)));
        }
        // An odd count above 1 leaves one header after the loop, and it fills the whole last row.
        // With a single header, only row 1's three cells are added.
        if(totalElements > 1 && totalElements%2 != 0)
        {
            header = headers.optString(String.valueOf(totalElements));
            table.addCell(getHeaderCell(2, 8, headersWidth, i18nText(header.toUpperCase())));
            table.addCell(getValueCell(3, 8, (2*valuesWidth) + headersWidth, values.optString(header)));
        }

        return table;
    }

    private Table getLinearHeaderTable(JSONObject headers) throws Exception
    {
        int totalElements = headers.length();
        Table table = new Table(totalElements+1).setFont(font);
        table.setBorder(new DoubleBorder(new DeviceRgb(200, 200, 200), 2));
        // Example: 5 headers give (522.5 - 55) / 5 = 93.5 points per column.
        float width = (float) (522.5-(11*totalElements))/totalElements; //522.5 is the maximum width of linear table and (11*totalElements) is the border width to be reduced in each cell

        // The "#" column is fixed at 18 points, the same width getLinearTable uses for its index
        // cell.
        table.addCell(getHeaderCell(1, 6, 18, "#").setTextAlignment(TextAlignment.CENTER));
        for (int i=1; i<=totalElements; i++)
        {
            String header = headers.optString(String.valueOf(i));
            table.addCell(getHeaderCell(1, 8, width, i18nText(header.toUpperCase())));
        }
        return table;
    }

    private Table getLinearTable(int index, JSONObject headers, JSONObject values)
    {
        int totalElements = headers.length();
        Table table = new Table(totalElements+1).setFont(font);
        table.setBorder(new DoubleBorder(new DeviceRgb(200, 200, 200), 2));
        // Same width formula as getLinearHeaderTable, so each row's columns line up under the
        // header columns.
        float width = (float) (522.5-(11*totalElements))/totalElements; //522.5 is the maximum width of linear table and (11*totalElements) is the border width to be reduced in each cell

        table.addCell(getValueCell(1, 5, 18, String.valueOf(index)).setTextAlignment(TextAlignment.CENTER));
        for (int i=1; i<=totalElements; i++)
        {
            String header = headers.optString(String.valueOf(i));
            // Header keys "1".."n" fix the column order, and each value is looked up by its header
            // text.
            table.addCell(getValueCell(1, 8, width, values.optString(header)));
        }
        return table;
    }

    private String i18nText(String text) throws Exception
    {
        // The bundle is fetched on first use and cached for later lookups.
        if(resourceBundle == null)
        {
            resourceBundle = I18N.getInstance().getBundle();
        }
        return resourceBundle.handleGetObject(text).toString();
    }

    private Cell getHeaderCell(int colSpan, int fontSize, float width, String text)
    {
        return getCell(true, colSpan, fontSize, width, text);
    }

    private Cell getValueCell(int colSpan, int fontSize, float width, String text)
    {
        return getCell(false, colSpan, fontSize, width, text);
    }

    private Cell getCellForIndexPage(String text)
    {
        Cell cell = new Cell();
        cell.setTextAlignment(TextAlignment.LEFT);
        cell.setFontSize(9);
        cell.add(new Paragraph(text));
        // A white border keeps index-page cells visually borderless on a white page.
        cell.setBorder(new OutsetBorder(new DeviceRgb(255, 255, 255), 1));
        return cell;
    }

    private Cell getCell(boolean isHeader, int colSpan, int fontSize, float width, String text)
    {
        Cell cell = new Cell(1, colSpan);
        cell.setFontSize(fontSize);
        cell.setFontColor(new DeviceRgb(0, 0, 0));
        // Header cells get white borders on a grey background; value cells get grey borders and no
        // fill.
        cell.setBorder(new OutsetBorder(new DeviceRgb(isHeader ? 255 : 200, isHeader ? 255 : 200, isHeader ? 255 : 200), 1));
        if(isHeader)
        {
            cell.setBackgroundColor(new DeviceRgb(213, 213, 213));
        }
        cell.setPaddingLeft(5);
        cell.setPaddingRight(5);
        cell.setHorizontalAlignment(HorizontalAlignment.LEFT);
        cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
        // -1 means no fixed width. Otherwise, equal min and max widths pin the cell to exactly
        // that width.
        if(width != -1)
        {
            cell.setMinWidth(width);
            cell.setMaxWidth(width);
        }
        cell.add(new Paragraph(text));
        return cell;
    }
}
