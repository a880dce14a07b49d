package com.calvodex.ads.fw.common.export.itext.design;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPageEventHandler extends PdfPageEventHelper {
	
	/**
	 * Java Logger instance to log error
	 */
	private static final Logger LOGGER = Logger.getLogger(DefaultPageEventHandler.class.getName());
	
    public Font                font                = new Font(Font.BOLD);
    public PdfPTable           headTable           = null;
    public String              footerText;
    
    /**
     * Specifies the DefaultITextDesign instance used to customise the pdf
     */
    public DefaultITextDesign defaultITextDesign   = new DefaultITextDesign();
    
    /**
     * Constructor method.
     */
    public DefaultPageEventHandler() {
    	headTable = new PdfPTable(1);
    }
    
    /**
     * Constructor method.
     *
     * @param	font
     * @param	heading
     */
    public DefaultPageEventHandler(Font font, String heading) {
        this(font, heading, null);
    }
    
    /**
     * Constructor method.
     *
     * @param	font
     * @param	heading
     * @param	footerText
     */
    public DefaultPageEventHandler(Font font, String heading, String footerText) {
        this(font, heading, CommonUtil.getProductDisplayName(CommonUtil.getProductId()), footerText, false);
    }
    
    /**
     * Constructor method.
     *
     * @param	font
     * @param	heading
     * @param	productName
     * @param	footerText
     */
    public DefaultPageEventHandler(Font font, String heading, String productName, String footerText) {
        this(font, heading, productName, footerText, false);
    }
    
    /**
     * Constructor method.
     *
     * @param	font
     * @param	heading
     * @param	productName
     * @param	footerText
     * @param	useDefaultFontColor
     */
    public DefaultPageEventHandler(Font font, String heading, String productName, String footerText, boolean useDefaultFontColor) {
    	try {
	        // Headings over 50 characters are cut to 47 plus "...", so the result is never longer
	        // than 50. For example, a 60-character heading becomes 47 characters and an ellipsis.
	        // A null heading throws here, the catch below logs it, and headTable stays null, so no
	        // header is drawn.
	        final String pageHeading = heading.length() > 50 ? heading.substring(0, 47) + "..." : heading;
	        
	        this.setFont(font);
	        this.footerText = footerText;
	        headTable = new PdfPTable(2);
	        // Width is A4 less 40 points, which leaves a 20-point margin on each side to match the
	        // x of 20 used when writing. The header always uses the A4 width, while the footer
	        // uses the actual page width.
	        headTable.setTotalWidth(PageSize.A4.getWidth() - 40);
	        headTable.setWidths(new int[] {70, 30});
	        headTable.addCell(this.getCell(pageHeading, useDefaultFontColor ? font.getColor() : new Color(0xC7, 0x07, 0x07), 12, Element.ALIGN_LEFT));
	        headTable.addCell(this.getCell(productName, useDefaultFontColor ? font.getColor() : new Color(0x3A, 0x9D, 0x06), 12, Element.ALIGN_RIGHT));
	        headTable.completeRow();
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception Occurred", e);
    	}
    }
    
    /**
     * Used to set font
     *
     * @param font
     */
    public void setFont(Font font) {
        this.font = font;
    }
    
    /**
     * Used to return font
     *
     * @return Font
     */
    public Font getFont() {
    	if(font.getBaseFont() != null) {
            return new Font(font.getBaseFont());
        }
    	
    	return FontFactory.getFont(font.getFamilyname());
    }
    
    @Override
    public void onStartPage(PdfWriter pdfWriter, Document document) {
    	// Header and footer are drawn only once the page number is past the starting page number,
    	// so the leading pages stay bare.
    	if (document.getPageNumber() > defaultITextDesign.getStartingPageNumber()) { // No header on the leading pages.
	    	if(headTable != null) {
	    		try {
					PdfContentByte contentByte = pdfWriter.getDirectContent(); 
					// Saving and restoring the state keeps colour and font changes from the table
					// out of the page's own content.
					contentByte.saveState();
					// Rows 0 to -1 writes every row. The y value is the table's top edge, 10
					// points below the top of the page.
					headTable.writeSelectedRows(0, -1, 20, document.getPageSize().getHeight() - 10, contentByte);
					contentByte.restoreState();
				}
	    		catch (Exception e) {
		    		LOGGER.log(Level.SEVERE, "Exception Occurred", e);
				}
	    	}
    	}
    }
    
    @Override
    public void onEndPage(PdfWriter pdfWriter, Document document) {
    	if (document.getPageNumber() > defaultITextDesign.getStartingPageNumber()) { // No footer on the leading pages.
    		try {
				PdfContentByte contentByte = pdfWriter.getDirectContent();
				contentByte.saveState();
				PdfPTable footerTable;
				
				// With footer text there are two equal columns, text on the left and page number
				// on the right. Without it, a single full-width column holds only the page number.
				if(footerText != null) {
					footerTable = new PdfPTable(2);
					footerTable.setTotalWidth(document.getPageSize().getWidth() - 40);
					footerTable.setWidths(new int[] {50, 50});
					footerTable.addCell(this.getCell(footerText, new Color(0x0, 0x0, 0x0), 8, Element.ALIGN_LEFT, true));
				}
				else {
					footerTable = new PdfPTable(1);
					footerTable.setTotalWidth(document.getPageSize().getWidth() - 40);
					footerTable.setWidths(new int[] {100});
				}
				
				footerTable.addCell(this.getCell(String.valueOf(document.getPageNumber()), new Color(0x0, 0x0, 0x0), 8, Element.ALIGN_RIGHT, true));
				footerTable.completeRow();
				// The top edge is at y=40, so a 20-point row fills the band from 40 down to 20.
				footerTable.writeSelectedRows(0, -1, 20, 40, contentByte);
				contentByte.restoreState();
			}
    		catch (Exception e) {
	    		LOGGER.log(Level.SEVERE, "Exception Occurred", e);
    		}
    	}
    }
    
    /**
     * Used to create a cell for header and footer
     *
     * @param text
     * @param color
     * @param fontSize
     * @param alignment
     *
     * @return PdfPCell
     *
     * @throws Exception
     */
    private PdfPCell getCell(String text, Color color, int fontSize, int alignment) throws Exception {
    	return getCell(text, color, fontSize, alignment, false);
    }
    
    /**
     * Used to create a cell for header and footer
     *
     * @param text
     * @param color
     * @param fontSize
     * @param alignment
     * @param isFooter
     *
     * @return PdfPCell
     *
     * @throws Exception
     */
    protected PdfPCell getCell(String text, Color color, int fontSize, int alignment, boolean isFooter) throws Exception {
        PdfPCell cell = new PdfPCell();
        FontSelector selector = defaultITextDesign.getFontSelector(fontSize, color);
        cell.setPhrase(selector.process(text));
        // Font.NORMAL is 0, which as a border value means no border. Footer cells then add only a
        // thin top rule.
        cell.setBorder(Font.NORMAL);
        
        if(isFooter) {
        	cell.setBorderWidthTop(0.2F);
        }
        
        // A fixed height clips long text instead of letting the row grow.
        cell.setFixedHeight(20);
        cell.setHorizontalAlignment(alignment);
        
        return cell;
    }

}
