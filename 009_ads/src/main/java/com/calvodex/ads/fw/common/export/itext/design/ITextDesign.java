package com.calvodex.ads.fw.common.export.itext.design;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;

import java.awt.Image;

import org.json.JSONObject;

/**
 * An interface to modify the PDF document designs.
 */
public interface ITextDesign {

    /**
     * Supplies the handler for page start and end events. DefaultPageEventHandler is one such
     * handler, drawing the header and footer from page 2 on.
     */
    PdfPageEvent getPageEventHandler(final JSONObject options);

    /**
     * Invoked to create and fill the defined table of contents page.
     */
    void fillIndexPage(final Document document, final PdfWriter compiler, final JSONObject options) throws Exception;

    /**
     * Add title or heading to the document.
     */
    void addTitle(final Document document, final String title) throws Exception;

    /**
     * Add Image to the document.
     */
    void addImageToDocument(final Document document, final PdfWriter writer, final Image image, final JSONObject options)
            throws Exception;

    /**
     * Invoked once and should return a new instance. This instance would be passed to the populate method one per row.
     */
    PdfPTable initNewTable(final Document document, final JSONObject options) throws Exception;

    /**
     * Invoked once per row. i.e., Once for header row & calls the method for every row of data.
     */
    void populateTable(final PdfPTable table, final Document document, final PdfWriter writer, final JSONObject options,
                       final int row, final JSONObject rowData) throws Exception;

    /**
     * Invoked once after all data is added.
     */
    void completeTable(final PdfPTable table, final Document document, final PdfWriter writer, final JSONObject options)
            throws Exception;

    /**
     * If we do not find any data, call this method.
     */
    void fillWithNoData(final Document document) throws Exception;

    /**
     * Sets the font for the design's own content. handleCustomItemType is given its font as a
     * separate argument.
     */
    void setFont(final Font font);

    /**
     * Counterpart of setFont.
     */
    Font getFont();

    /**
     * Handle Custom Item Type. Determine Styles, Design & style your item accordingly to this type
     * and add it to the document.
     */
    void handleCustomItemType(final Document document, final Font font, final ExportItem item)
            throws Exception;
}
