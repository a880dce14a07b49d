/*
 * Draws a prepared iText table as a fixed strip near the top of every page after a given page
 * number. It is meant to be registered as a document event handler.
 */
package com.calvodex.ads.fw.common.export.itext.design;

import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.element.Table;

public class LinearTableHeader implements IEventHandler
{

    private final Table table;
    /**
     * The threshold is exclusive, so a value of 1 puts the header on page 2 and later pages.
     */
    private final int pageNumber;

    public LinearTableHeader( Table headerTable , int pageNumber )
    {
        this.table = headerTable;
        this.pageNumber = pageNumber;
    }

    @Override
    public void handleEvent( Event event )
    {
        PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
        PdfDocument pdfDoc = docEvent.getDocument();
        PdfPage page = docEvent.getPage();
        // Writing to a content stream placed before the page's own content draws the header
        // underneath the page's existing content.
        PdfCanvas canvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
        int currentPageNumber = page.getDocument().getPageNumber(page);

        if(currentPageNumber > pageNumber){
            // The box starts 20 points from the left and sits at y 782 with a height of 20. Its
            // width is the page width minus 40, so a 595-point-wide page gives 555.
            Canvas headerCanvas = new Canvas(canvas, pdfDoc, new Rectangle(20, 782, page.getPageSize().getWidth()-40, 20));
            headerCanvas.add(table);
        } 
    }
}
