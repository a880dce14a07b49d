/*
 * Runs one stored export end to end from its id: it loads the saved parameters, creates the
 * module's ExportData subclass, initialises it, opens the output and hands it to ITextHandler as
 * csv or pdf. Status moves from INITIALIZING to EXPORTING to COMPLETED, or to FAILED on any
 * exception. A failed status update is only logged and does not stop the export. Once exportData
 * exists and has a stream, the stream is closed whether the export succeeded or not.
 */
package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.itext.ITextHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExportManager {

    private static final Logger LOGGER = Logger.getLogger(ExportManager.class.getName());

    /**
     * Never throws: any exception from loading, init, opening output or writing is logged and ends
     * as FAILED status.
     */
    public static void export(Long exportId) {
        ExportData exportData = null;
        try {
            ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();

            JSONObject exportDetails = exportAdapter.getExportParams(exportId);
            String exportModule = exportDetails.getString("EXPORT_MODULE");
            // No ExportData exists yet, so the status update that takes only the id and the status
            // is used.
            updateExportStatus(exportId, null, "INITIALIZING");
            // The implementation key is built from the module name; for example, EXPORT_MODULE
            // "USER" looks up "USER_EXPORT_IMPL_CLASS".
            exportData = (ExportData) ObjectFactory.getInstance().getImpl(exportModule
                    + "_EXPORT_IMPL_CLASS", true);
            exportData.init(exportId, exportDetails);
            // Must follow init, because the file name depends on the type, module and password
            // that init sets.
            setOutputStream(exportData);
            updateExportStatus(exportId, exportData, "EXPORTING");

            String type = exportData.getType();
            if ("csv".equals(type)) {
                ITextHandler.exportAsCSV(exportData);
            } else if ("pdf".equals(type)) {
                ITextHandler.exportAsPdf(exportData);
            }
            updateExportStatus(exportId, exportData, "COMPLETED");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during export", e);
            // Sent without exportData, so the file name and start time are not passed with FAILED.
            updateExportStatus(exportId, null, "FAILED");
        } finally {
            //close the outputStream
            if (exportData != null && exportData.getOutputStream() != null) {
                try {
                    exportData.getOutputStream().close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while closing outputStream", ex);
                }
            }
        }

    }

    private static void updateExportStatus(Long exportId, ExportData exportData, String status) {
        try {
            if (exportData != null) {
                ObjectFactory.getInstance().getExportAdapter().updateExportStatus(exportId, status, exportData.getOutFileName(), exportData.getStartedTime());
            } else {
                ObjectFactory.getInstance().getExportAdapter().updateExportStatus(exportId, status);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating status", e);
        }
    }

    /**
     * Does nothing when a stream is already set, and keeps an outFileName that is already set,
     * generating one only when it is null.
     */
    private static void setOutputStream(ExportData exportData) throws Exception {
        //Generate the outFileName
        if (exportData.getOutputStream() == null) {
            if (exportData.getOutFileName() == null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                // The name is the output directory property (empty by default and prepended as is)
                // plus the module, "_", the start time as yyyy-MM-dd_HH-mm-ss, "_", a random UUID,
                // then "." and the type; the UUID keeps names apart for exports of one module
                // started in the same second.
                String outputFileName = ObjectFactory.getServiceProperty("ads.export.output_dir", "")
                        + exportData.getExportModule() + "_"
                        + dateFormat.format(new Date(exportData.getStartedTime()))
                        + "_" + UUID.randomUUID() + "." + exportData.getType();
                // A password-protected csv export gets a .zip name in place of .csv.
                if ("csv".equals(exportData.getType()) && exportData.isPasswordProtected()) {
                    outputFileName = outputFileName.replace(".csv", ".zip");
                }
                exportData.setOutFileName(outputFileName);
            }

            // Write to file named outFileName
            exportData.setOutputStream(ObjectFactory.getInstance().getFileAdapter().writeUserFile(exportData.getOutFileName()));
        }
    }
}
