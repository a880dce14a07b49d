/*
 * Draws a footer table with the page number at the bottom of every page except the first, each
 * time handleEvent runs for a page event. The one-argument constructors give a single cell holding
 * the number, right-aligned by default. The text constructor adds the text as a left-aligned first
 * cell, giving two columns. A fresh table is built on each event because the number differs per
 * page.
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
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.UnitValue;

public class DefaultFooterEventHandler implements IEventHandler
{
    private PdfFont font;
    private TextAlignment alignmentForLeftText;
    private String text;
    private int numberOfCols;

    public DefaultFooterEventHandler(PdfFont font)
    {
        this(font, TextAlignment.RIGHT);
    }

    public DefaultFooterEventHandler(PdfFont font, TextAlignment alignmentForLeftText)
    {
        this.font = font;
        this.alignmentForLeftText = alignmentForLeftText;
        this.numberOfCols = 1;
    }

    public DefaultFooterEventHandler(PdfFont font, String text)
    {
        this.font = font;
        this.text = text;
        this.alignmentForLeftText = TextAlignment.RIGHT;
        this.numberOfCols = 2;
    }

    @Override
    public void handleEvent(Event event)
    {
        PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
        PdfDocument pdfDoc = docEvent.getDocument();
        PdfPage page = docEvent.getPage();
        // newContentStreamBefore places the footer in a stream ahead of the page's existing
        // content, so that content paints over it.
        PdfCanvas pdfCanvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
        int pageNumber = page.getDocument().getPageNumber(page);
        // Page 1, where DefaultITextDesign puts its index page, gets no footer.
        if(pageNumber != 1)
        {
            Table table = new Table(numberOfCols).useAllAvailableWidth();
            if(font != null)
            {
                table.setFont(font);
            }
            table.setWidth(UnitValue.createPercentValue(100));
            table.setBorderTop(new OutsetBorder(2));
            if(text != null)
            {
                table.addCell(getCell(text, TextAlignment.LEFT));
            }
            table.addCell(getCell(String.valueOf(pageNumber), alignmentForLeftText));
            // The box is 20 points high at x 10, y 20, leaving 10 points free on each side; on A4,
            // which is 595 points wide, it is 575 wide.
            new Canvas(pdfCanvas, pdfDoc, new Rectangle(10, 20, page.getPageSize().getWidth()-20, 20)).add(table);
        }
    }

    private Cell getCell(String text, TextAlignment textAlignment)
    {
        Cell cell = new Cell();
        cell.setTextAlignment(textAlignment);
        cell.setFontSize(8);
        cell.setPadding(5);
        cell.add(new Paragraph(text));
        // A white border hides the cell edges, so only the table's top outset border shows.
        cell.setBorder(new OutsetBorder(new DeviceRgb(255, 255, 255), 1));
        return cell;
    }
}
