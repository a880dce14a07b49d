/*
 * Maps an export type name, ignoring case, to a new exporter object; pdf, html, csv and csvde each
 * have their own branch, while xls and xlsx share one exporter.
 */
package com.adventnet.sym.adsm.common.webclient.export;

public class ADMPExportFactory {

    // Returns the exporter for the given type, or null if the type is not supported
    public ADMPExport createExportInstance(String exportType){
        if(exportType==null || exportType.isEmpty()){
            return null;
        }
        if(exportType.equalsIgnoreCase("pdf")){
            return new ADMPPdfExport();
        }
        else if(exportType.equalsIgnoreCase("xlsx") || exportType.equalsIgnoreCase("xls")){
            return new ADMPXlsxExport ();
        }
        else if(exportType.equalsIgnoreCase("csv")){
            return new ADMPCsvExport();
        }
        else if(exportType.equalsIgnoreCase("csvde")){
            return new ADMPCsvExport(exportType);
        }
        else if(exportType.equalsIgnoreCase("html")){
            return new ADMPHtmlExport();
        }
        else{
            return null;
        }
    }
}
