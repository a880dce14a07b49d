/*
 * Sets up a compliance report export from a JSON request and opens the zip output that the report
 * is written into. init reads the request settings and date criteria and fills the report data. It
 * then opens the output file, either as a plain stream in the same-product case or as a zip stream
 * that can be password protected. Depending on the export mode, it writes individual reports,
 * stops, or opens an overview entry in the shared zip stream. getIndexParams supplies cover-page
 * values, and only for pdf output.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.calvodex.ads.fw.common.compliance.export.design.ComplianceReporterItextDesign;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceReporterExportData extends ComplianceExportData {

    private static final Logger LOGGER = Logger.getLogger(ComplianceReporterExportData.class.getName());

    @Override
    public void init(Long exportId, JSONObject requestObject) throws Exception {
        super.init(exportId, requestObject);
        setExportFolder(ObjectFactory.getServiceProperty("export.output_dir", ""));
        setExportName(requestObject.optString("EXPORT_NAME"));
        setDesign(new ComplianceReporterItextDesign());
        setExportModule(requestObject.optString("EXPORT_MODULE"));
        // The criteria arrive as a JSON string; when they are absent an empty object is parsed.
        // getJSONObject then throws because DATE is missing, and since this is before the try
        // block, that exception leaves init outside the FAILED handling.
        JSONObject dateJson = new JSONObject(requestObject.optString("criteria", new JSONObject().toString()));
        setDateInfo(dateJson.getJSONObject("DATE"));
        // The mode defaults to 3. Mode 3 writes the individual reports and stops. Modes 4 and 5
        // skip them and go straight to the overview. Any other value does both.
        setExportMode(requestObject.optInt("EXPORT_MODE", 3));
        try {
            setupdateExportEntries(false);
            populateReportExportData(requestObject, getExportMode(), false);

            // Folder and name are joined with no separator, so the configured folder must end with
            // one; for example, "/out/" and "rep" give "/out/rep.zip".
            String outputFileName = getExportFolder() + getExportFileName() + ".zip";
            setOutFileName(outputFileName);
            LOGGER.log(Level.INFO, "Compliance Export outputFileName - {0}", outputFileName);

            // The same-product path starts with a plain stream; the individual reports may replace
            // it with the product's zip stream, and the overview step wraps it if it is still plain.
            if (isSameProduct()) {
                OutputStream outputStream = ObjectFactory.getInstance().getFileAdapter().writeUserFile(outputFileName);
                setOutputStream(outputStream);
            } else {
                zipOutputStream = new ZipOutputStream(
                        ObjectFactory.getInstance().getFileAdapter()
                                .writeUserFile(outputFileName),
                        isPasswordProtected() ? getPassword().toCharArray() : null);
                setOutputStream(zipOutputStream);
            }
            exportAdapter.updateExportStatus(getExportId(), "EXPORTING", getExportFileName(), getStartedTime());
            if (getExportMode() != 4 && getExportMode() != 5) {
                // The flag is false only in mode 3.
                createZipForIndividualReports(getExportMode() != 3);
            }
            // Mode 3 ends after the individual reports. A cancel or stop requested while they were
            // written also ends the export here, before any overview is written.
            if (getExportMode() == 3 || exportAdapter.getExportStatus(getExportId()).equals("CANCELLING") || exportAdapter.getExportStatus(getExportId()).equals("STOPPED")) {
                setExportcomplete(true);
                return;
            }
            if (isSameProduct()) {
                // Closes the entry left open by the individual reports before the overview entry
                // is added; a stream that is still plain (modes 4 and 5) is wrapped in a zip.
                if (getOutputStream() instanceof ZipOutputStream) {
                    zipOutputStream = (ZipOutputStream) getOutputStream();
                    zipOutputStream.closeEntry();
                } else {
                    zipOutputStream = new ZipOutputStream(getOutputStream(),
                            isPasswordProtected() ? getPassword().toCharArray() : null);
                    setOutputStream(zipOutputStream);
                }
            }
            setReportOverviewExportData();
            // The entry name is the localized overview title with the type as its extension, for
            // example "<title>.pdf".
            zipOutputStream.putNextEntry(ExportManager.getZipParams(resourceBundle.getString("ads.complance.overview") + "." + getType(), getPassword()));

            if (getType().equals("csv")) {
                // The password is cleared only after getZipParams has already received it for the
                // overview entry.
                setPassword(null);
            }

        } catch (Exception e) {
            try {
                exportAdapter.updateExportStatus(getExportId(), "FAILED");
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while closing Stream", e);
            }
            LOGGER.log(Level.SEVERE, String.format("Exception occurred during Compliance Export | Export ID : %s", exportId), e);
            // The original exception is only logged; callers receive a plain exception whose
            // message is FAILED.
            throw new Exception("FAILED");
        }
    }

    public JSONObject getIndexParams() {
        JSONObject jsonObject = new JSONObject();
        // Types other than pdf get an empty object.
        if ("pdf".equalsIgnoreCase(getType())) {
            JSONArray tableValues = new JSONArray();
            // The from and to times come from the startDate/startTime and endDate/endTime keys,
            // and the generated time from the start of this export.
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.fromTime"), getDateTimefromSeconds(getExportUnixTime(new String[] { "startDate", "startTime" }))));
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.toTime"), getDateTimefromSeconds(getExportUnixTime(new String[] { "endDate", "endTime" }))));
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.generateTime"), getDateTimefromSeconds(getStartedTime())));
            jsonObject.put("tableValues", tableValues);
            jsonObject.put("reportName", super.getExportName());
            // The image path is the server.home system property, the platform separator, and then
            // the configured relative path.
            jsonObject.put("indexImagePath", System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("export.main_image", ""));
            return jsonObject;
        }
        return jsonObject;
    }
}
