/*
 * Defines the operations a PDF export layout must provide on top of iText. The header and footer
 * handlers are returned as iText event handlers, which are registered on the PDF document rather
 * than added to the page flow. The content methods write into a layout Document, with their
 * settings described by JSONObject arguments. The table methods share a tableJson argument, and
 * populateTable also takes a row index and a row object. The font accessors hold the PdfFont that
 * the implementation uses.
 */
package com.calvodex.ads.fw.common.export.itext.design;

import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.Document;
import com.calvodex.ads.fw.common.export.itext.ExportItem;

import java.awt.Image;

import org.json.JSONObject;

public interface ITextDesign {

    public IEventHandler getHeaderEventHandler(String title) throws Exception;
    
    public IEventHandler getFooterEventHandler() throws Exception;

    public void fillIndexPage(PdfDocument pdfDocument, Document document, JSONObject indexJSON) throws Exception;

    public void addTitle(Document document, String title) throws Exception;

    public void addImageToDocument(Document document, Image image, JSONObject imageJson) throws Exception;

    public void initNewTable(Document document, JSONObject tableJson) throws Exception;

    public void populateTable(Document document, JSONObject tableJson, int dataIndex, JSONObject rowObject) throws Exception;

    public void completeTable(Document document, JSONObject tableJson) throws Exception;

    public void fillWithNoData(Document document) throws Exception;

    public void setFont(PdfFont pdfFont);

    public PdfFont getFont();

    public void handleCustomItemType(Document document, PdfFont pdfFont, ExportItem exportItem);
    
}
