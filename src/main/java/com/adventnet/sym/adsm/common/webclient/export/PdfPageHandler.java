/*
 * Acts as a page event listener for an iText writer: as each page is finished, it may stamp a
 * table at the top and always prints a centered, localized page number at the bottom. The static
 * initPageHandler methods build a listener, give it the resource bundle and register it with the
 * writer. The bundle is needed because the footer label is looked up in it on every page.
 * addToPgNumber shifts the printed number by a fixed amount.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Utilities;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

public class PdfPageHandler extends PdfPageEventHelper {
    BaseFont defaultFont;             
    
    /**
     * Added to the writer's page number in the footer; for example, 3 makes page 2 print as 5.
     */
    int addToPgNumber = 0;
    boolean isSummaryPage = false;
    boolean  enableDescription = false;
    
    boolean firstPageDescNotRequired = true; 
    
    /**
     * The long constructor replaces this table. The short constructor leaves enableDescription
     * false, so this empty table is never drawn.
     */
    PdfPTable pageHeader = new PdfPTable(1);
    
    AdventNetResourceBundle rb;
    
    PdfPageHandler(BaseFont defaultFont,int addToPgNumber){
        this.defaultFont = defaultFont;     
        this.addToPgNumber = addToPgNumber;
    }
    
    PdfPageHandler(BaseFont defaultFont,int addToPgNumber,boolean isSummaryPage,boolean  enableDescription,PdfPTable pageHeader,boolean firstPageDescNotRequired){
        this.defaultFont = defaultFont;     
        this.addToPgNumber = addToPgNumber;
        this.isSummaryPage = isSummaryPage;
        this.enableDescription = enableDescription;
        this.pageHeader = pageHeader;
        this.firstPageDescNotRequired = firstPageDescNotRequired;
    }
    
    @Override
    public void onEndPage(PdfWriter writer, Document document) {        
        // The header is drawn only for non-summary exports with description enabled. It then goes
        // on every page, or on every page but the first when firstPageDescNotRequired is true.
        if(!isSummaryPage && enableDescription){
            if(firstPageDescNotRequired){
	            if(writer.getCurrentPageNumber() != 1){
	                Rectangle pageSize = writer.getPageSize();                      
	                // Rows 0 to -1 selects all rows, placed at the left margin 20 points below the
	                // page top.
	                pageHeader.writeSelectedRows(0, -1, document.leftMargin(), pageSize.getTop(20), writer.getDirectContent());
	            }
            }else{
            	 Rectangle pageSize = writer.getPageSize();                      
		         pageHeader.writeSelectedRows(0, -1, document.leftMargin(), pageSize.getTop(20), writer.getDirectContent());
            }
        } 
    	int pgNumber = writer.getPageNumber();
        PdfContentByte cb = writer.getDirectContent();
        cb.beginText();
        cb.setFontAndSize(defaultFont,10);
        // rb must be set first, as initPageHandler does, because the footer text comes from it.
        addPageFooter(cb, pgNumber, writer, addToPgNumber,rb);
        cb.endText();		
    }
    
    public void setRb(AdventNetResourceBundle rb) {
        this.rb = rb;
    }
    public static void addPageFooter(PdfContentByte cb,int pgNumber,PdfWriter writer,int addToPgNumber,AdventNetResourceBundle rb){
        // Appends the offset number to the localized label; for example, label "Page" with offset
        // 3 on page 2 gives "Page 5 ".
        String pageFooter = String.format(rb.getString("admp.reports_export.pagefooter.page")+" %d ",( addToPgNumber + pgNumber ));
        Rectangle pageSize = writer.getPageSize();
        // Horizontal centre of the page. y lies 5 mm above the bottom edge.
        float x = (pageSize.getLeft() + pageSize.getRight()) / 2;
        float y =  pageSize.getBottom(Utilities.millimetersToPoints(5.0f));
        cb.showTextAligned(PdfContentByte.ALIGN_CENTER, pageFooter, x, y, 0);     
    }
    
    public static void initPageHandler(PdfWriter writer,BaseFont defaultFont,int addToPgNumber,AdventNetResourceBundle rb) {
        PdfPageHandler pageHandler = new PdfPageHandler(defaultFont,addToPgNumber);        
        pageHandler.setRb(rb);
        writer.setPageEvent(pageHandler);     
    }
    public static void initPageHandler(PdfWriter writer,BaseFont defaultFont,int addToPgNumber, boolean isSummaryPage,boolean  enableDescription,PdfPTable pageHeader,boolean firstPageDescNotRequired,AdventNetResourceBundle rb) {
        PdfPageHandler pageHandler = new PdfPageHandler(defaultFont,addToPgNumber,isSummaryPage,enableDescription,pageHeader,firstPageDescNotRequired);        
        pageHandler.setRb(rb);
        writer.setPageEvent(pageHandler);        
    }    
}
