/*
 * Draws a header and a footer on every PDF page after the first, driven by iText page events. The
 * constructor builds the two-column header table once, with the feature text on the left and the
 * product name on the right. onStartPage stamps that table at the top of the page, and onEndPage
 * builds a new footer holding the optional footer text and the page number. All cells take their
 * family from the shared font field, so setFont after construction affects only footer cells.
 */
package com.calvodex.ads.fw.common.export.itext.design;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages page header and footer.
 */
public class DefaultPageEventHandler extends PdfPageEventHelper {

    private static final Logger LOGGER = Logger.getLogger(DefaultPageEventHandler.class.getName());

    /**
     * Holds a font family code rather than a Font; getCell builds a new Font from it for every
     * cell.
     */
    public int font = Font.HELVETICA;
    public PdfPTable headTable = null;

    public String footerText;

    public DefaultPageEventHandler() {
        this.headTable = new PdfPTable(1);
        this.font = Font.HELVETICA;
    }

    public DefaultPageEventHandler(Font font, String feature) {
        this(font, feature, null);
    }

    public DefaultPageEventHandler(Font font, String feature, String footerText) {
        // The product name comes from the "productName" service property.
        this(font, feature, ObjectFactory.getServiceProperty("productName", ""), footerText);
    }

    /**
     * A failure here is only logged. For example, a null font throws before headTable is assigned,
     * so no header is ever drawn.
     */
    public DefaultPageEventHandler(Font font, final String feature, final String productName, final String footerText) {
        try {
            this.font = font.getFamily();
            this.footerText = footerText;
            this.headTable = new PdfPTable(2);
            // Width is the A4 width minus 40, which leaves 20pt on each side to match the x offset
            // of 20 in onStartPage.
            headTable.setTotalWidth(PageSize.A4.getWidth() - 40);
            headTable.setWidths(new int[]{50, 50});

            headTable.addCell(getCell(feature, new Color(199, 7, 7), 12, PdfPCell.ALIGN_LEFT));
            headTable.addCell(getCell(productName, new Color(58, 157, 6), 12, PdfPCell.ALIGN_RIGHT));
            headTable.completeRow();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred", e);
        }
    }

    public void setFont(int font) {
        this.font = font;
    }

    public int getFont() {
        return this.font;
    }

    public void onStartPage(PdfWriter docWriter, Document doc) {
        // Page 1 never gets a header, and the footer check below skips it the same way.
        if (doc.getPageNumber() > 1 && headTable != null) {
            try {
                final PdfContentByte cb = docWriter.getDirectContent();
                cb.saveState();
                // Rows 0 to -1 mean all rows. The table hangs down from y = page height - 10,
                // which is 832 on an 842pt A4 page.
                headTable.writeSelectedRows(0, -1, 20, doc.getPageSize().getHeight() - 10, cb);
                cb.restoreState();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception Occurred", e);
            }
        }
    }

    public void onEndPage(PdfWriter docWriter, Document doc) {
        if (doc.getPageNumber() > 1) {
            try {
                final PdfContentByte cb = docWriter.getDirectContent();
                cb.saveState();
                PdfPTable bottomTable;
                // With footer text, the text and the page number share two half-width columns;
                // without it, the number fills one full-width column.
                if (footerText != null) {
                    bottomTable = new PdfPTable(2);
                    bottomTable.setTotalWidth(doc.getPageSize().getWidth() - 40);
                    bottomTable.setWidths(new int[]{50, 50});
                    bottomTable.addCell(getCell(footerText, new Color(0, 0, 0), 8, PdfPCell.ALIGN_LEFT, true));
                } else {
                    bottomTable = new PdfPTable(1);
                    bottomTable.setTotalWidth(doc.getPageSize().getWidth() - 40);
                    bottomTable.setWidths(new int[]{100});
                }
                bottomTable.addCell(getCell(String.valueOf(doc.getPageNumber()), new Color(0, 0, 0), 8, PdfPCell.ALIGN_RIGHT, true));
                bottomTable.completeRow();

                // y = 40 is the table's top edge, so a 20pt cell covers y 20 to 40.
                bottomTable.writeSelectedRows(0, -1, 20, 40, cb);
                cb.restoreState();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception Occurred", e);
            }
        }
    }

    private PdfPCell getCell(String text, final Color color, final int fontsize, final int align) {
        return getCell(text, color, fontsize, align, false);
    }

    /**
     * hasBorder adds only a 0.2pt top rule, which footer cells use as a separator line.
     */
    private PdfPCell getCell(String text, final Color color, final int fontsize, final int align, boolean hasBorder) {
        final PdfPCell cell = new PdfPCell();
        final Font fnt = new Font(getFont());
        fnt.setSize(fontsize);
        fnt.setColor(color);
        cell.setPhrase(new Phrase(text, fnt));
        cell.setBorder(PdfPCell.NO_BORDER);
        if (hasBorder) {
            cell.setBorderWidthTop(0.2f);
        }
        cell.setFixedHeight(20);
        cell.setHorizontalAlignment(align);
        return cell;
    }
}
