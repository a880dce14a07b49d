/*
 * Runs one stored export job by id from start to finish, logging failures and never throwing them.
 * It loads the module's ExportData class through the EXPORT_MODULE value, runs init, opens the
 * output file, and hands the object to the csv, pdf, xlsx or html writer. The status moves from
 * INITIALIZING to EXPORTING and ends as COMPLETED or FAILED, and the stream is closed in every
 * case. getZipParams builds the zip4j settings for a file, adding AES 256 encryption when a
 * password is given.
 */
package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.excel.ExcelHandler;
import com.calvodex.ads.fw.common.export.html.HTMLHandler;
import com.calvodex.ads.fw.common.export.itext.ITextHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;

public class ExportManager {

    private static final Logger LOGGER = Logger.getLogger(ExportManager.class.getName());

    public static void export(Long exportId) {

        ExportData exportData = null;
        boolean isExportFailed = false;

        try {
            ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
            JSONObject exportDetails = exportAdapter.getExportParams(exportId);
            String exportModule = exportDetails.optString("EXPORT_MODULE", null);

            // No ExportData exists yet, so only the status is stored, without a file name or start
            // time.
            updateExportStatus(exportId, null, "INITIALIZING");
            exportData = (ExportData) ObjectFactory.getInstance().getImpl(exportModule + "_EXPORT_IMPL_CLASS", true);
            exportData.init(exportId, exportDetails);
            // init may mark the job complete, and then no file is opened and no writer runs.
            if (!exportData.isExportcomplete()) {

                setOutputStream(exportData);

                // A cancel request that arrived during init keeps its CANCELLING status, so the
                // writers still see it when they check.
                if (!exportAdapter.getExportStatus(exportId).equals("CANCELLING")) {
                    updateExportStatus(exportId, exportData, "EXPORTING");
                }

                String type = exportData.getType();
                // setType has already reduced the type to one of these four lowercase values.
                if ("csv".equals(type)) {
                    ITextHandler.exportAsCSV(exportData);
                } else if ("pdf".equals(type)) {
                    ITextHandler.exportAsPdf(exportData);
                } else if ("xlsx".equals(type)) {
                    ExcelHandler.generateXLSX(exportData.getOutputStream(), exportData);
                } else if ("html".equals(type)) {
                    HTMLHandler.generateHTML(exportData.getOutputStream(), exportData);
                }

                exportData.completeModuleExport();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during export", e);
            // The flag keeps the finally block from writing COMPLETED over FAILED.
            updateExportStatus(exportId, null, "FAILED");
            isExportFailed = true;
        } finally {
            // The stream is closed after success and failure alike, and an error on close is only
            // logged.
            if (exportData != null && exportData.getOutputStream() != null) {
                try {
                    exportData.getOutputStream().close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while closing outputStream", e);
                }
            }
            // Passing exportData stores the output file name and start time along with the final
            // status.
            if(!isExportFailed) updateExportStatus(exportId, exportData, "COMPLETED");
        }
    }

    /**
     * Errors are logged and swallowed so that a failed status write never stops the export or the
     * cleanup.
     */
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
     * A stream already set is kept, and so is a file name already set.
     */
    private static void setOutputStream(ExportData exportData) throws Exception {
        if (exportData.getOutputStream() == null) {
            if (exportData.getOutFileName() == null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                // The name is output_dir, then module, "_", start time, "_!", a random UUID, ".",
                // type. ExportHandler.formReadableFileName cuts the "_!" part back out, so
                // "audit_T_!U.pdf" reads as "audit_T.pdf".
                String outputFileName = ObjectFactory.getServiceProperty("ads.export.output_dir", "") + exportData.getExportModule() + "_" + dateFormat.format(new Date(exportData.getStartedTime()))  + "_!" + UUID.randomUUID() + "."+ exportData.getType();
                // A password-protected csv is given a .zip extension in place of .csv.
                if ("csv".equals(exportData.getType()) && exportData.isPasswordProtected()) {
                    outputFileName = outputFileName.replace(".csv", ".zip");
                }
                exportData.setOutFileName(outputFileName);
            }
            exportData.setOutputStream(ObjectFactory.getInstance().getFileAdapter().writeUserFile(exportData.getOutFileName()));
        }
    }

    public static  ZipParameters getZipParams(String fileName, String password)throws Exception{
        ZipParameters zipParams = new ZipParameters();
        zipParams.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParams.setCompressionLevel(CompressionLevel.NORMAL);
        // The entry in the zip carries the readable name, without the "_!" and UUID part.
        zipParams.setFileNameInZip(ExportHandler.formReadableFileName(fileName));

        // Encryption is switched on only for a non-null password; the password itself is not
        // stored in these parameters.
        if (password != null) {
            zipParams.setEncryptFiles(true);
            zipParams.setEncryptionMethod(EncryptionMethod.AES);
            zipParams.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }

        return zipParams;
    }


}
