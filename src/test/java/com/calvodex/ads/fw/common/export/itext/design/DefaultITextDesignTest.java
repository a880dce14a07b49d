package com.calvodex.ads.fw.common.export.itext.design;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DefaultITextDesignTest {

    /** Fills the index page of one export and returns its page event handler. */
    private static DefaultPageEventHandler indexPage(DefaultITextDesign design, JSONArray tableValues) throws Exception {
        // The PDF goes to an in-memory stream and is never read; only the page event handler's
        // state is checked.
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new ByteArrayOutputStream());
        document.open();
        // The custom image is a 4 by 4 in-memory image. The annotation image path is resolved
        // against the working directory.
        JSONObject params = new JSONObject().put("reportName", "Inactive users")
                .put("customImage", Image.getInstance(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), null))
                .put("annotationImagePath", new File("product/export/images/baseImage.jpg").getAbsolutePath());
        // With null the tableValues key is left out entirely, giving an export without an
        // annotation.
        if (tableValues != null) {
            params.put("tableValues", tableValues);
        }
        // The handler is set before fillIndexPage so the page events raised while the index page
        // is written reach it.
        writer.setPageEvent(design.getPageEventHandler(params));
        design.fillIndexPage(document, writer, params);
        document.close();
        // The cast holds only while getPageEventHandler returns a DefaultPageEventHandler.
        return (DefaultPageEventHandler) writer.getPageEvent();
    }

    @Test
    void aLongAnnotationStaysWithItsOwnExport() throws Exception {
        System.setProperty("server.home", new File("product").getAbsolutePath());
        DefaultITextDesign first = new DefaultITextDesign();
        String note = "Accounts that did not log on during the last quarter, reviewed by the help desk before disabling. ";
        // The note is repeated to make the annotation long enough to need a page of its own.
        JSONArray rows = new JSONArray().put(new JSONObject().put(first.i18nText(DefaultITextDesign.PARAM_ANNOTATION), note + note));
        // The annotation takes a page of its own, so headers start after page 2.
        assertEquals(2, indexPage(first, rows).defaultITextDesign.getStartingPageNumber());

        // A second export without an annotation must start again at page 1, so the page count of
        // the first must not carry over.
        DefaultITextDesign next = new DefaultITextDesign();
        assertEquals(1, indexPage(next, null).defaultITextDesign.getStartingPageNumber());
    }
}
