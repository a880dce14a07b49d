/*
 * PDF table design for compliance reports that drops a requested page break when the writer's
 * vertical position is within 50 units of the page top, then defers to the default completion.
 */
package com.calvodex.ads.fw.common.compliance.export.design;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;

import org.json.JSONObject;

public class ComplianceReporterItextDesign extends DefaultITextDesign{
    @Override
    public void completeTable(PdfPTable table,Document document, PdfWriter pdfWriter,JSONObject jsonObject) throws Exception{
        float documentHeight=pdfWriter.getPageSize().getHeight();
        if(jsonObject!=null && jsonObject.optBoolean("addPageBreak")){
            float deltaY=documentHeight-pdfWriter.getVerticalPosition(false);
            // E.g. page height 842 and position 800 give deltaY 42, so the flag in the caller's
            // JSON is cleared.
            if(deltaY<50){
                jsonObject.put("addPageBreak",false);
            }
        }
        super.completeTable(table, document, pdfWriter,jsonObject);
    }
}
