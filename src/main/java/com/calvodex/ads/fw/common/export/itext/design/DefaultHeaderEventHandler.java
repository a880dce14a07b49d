/*
 * Draws a fixed two-cell banner at the top of every page except the first: the heading in red on
 * the left and the product name in green on the right. The table is built once in the constructor,
 * and the same instance is added on each event. As a result, the heading and product name cannot
 * change after construction.
 */
package com.calvodex.ads.fw.common.export.itext.design;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.borders.OutsetBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.UnitValue;
import com.calvodex.ads.fw.common.util.ObjectFactory;

public class DefaultHeaderEventHandler implements IEventHandler
{
    private Table table;

    public DefaultHeaderEventHandler(PdfFont font, String heading)
    {
        // The product name comes from the service property productName, with null as the default,
        // which the next constructor turns into an empty cell.
        this(font, heading, ObjectFactory.getServiceProperty("productName", null));
    }

    public DefaultHeaderEventHandler(PdfFont font, String heading, String productName)
    {
        this.table = new Table(2).useAllAvailableWidth().setFont(font);
        this.table.setWidth(UnitValue.createPercentValue(100));
        this.table.setHorizontalAlignment(HorizontalAlignment.CENTER);
        this.table.addCell(getCell(heading != null ? heading : "", TextAlignment.LEFT).setPaddingLeft(10).setFontColor(new DeviceRgb(199, 7, 7)));
        this.table.addCell(getCell(productName != null ? productName : "", TextAlignment.RIGHT).setPaddingRight(10).setFontColor(new DeviceRgb(58, 157, 6)));
    }

    @Override
    public void handleEvent(Event event)
    {
        PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
        PdfDocument pdfDoc = docEvent.getDocument();
        PdfPage page = docEvent.getPage();
        // Drawn in a content stream placed before the page's own content, so the page content
        // paints over the banner.
        PdfCanvas pdfCanvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
        int pageNumber = page.getDocument().getPageNumber(page);
        if(pageNumber != 1)
        {
            // The box is 20 points high starting at y 810. On A4, which is 842 points tall, this
            // sits near the top edge; on shorter pages it falls outside the page.
            new Canvas(pdfCanvas, pdfDoc, new Rectangle(10, 810, page.getPageSize().getWidth()-20, 20)).add(table);
        }
    }

    private Cell getCell(String text, TextAlignment textAlignment)
    {
        Cell cell = new Cell();
        cell.setTextAlignment(textAlignment);
        cell.setFontSize(12);
        cell.add(new Paragraph(text));
        cell.setBorder(new OutsetBorder(new DeviceRgb(255, 255, 255), 1));
        return cell;
    }
}
