/*
 * Sets up a compliance report export. init reads the export settings from the request, loads the
 * report data and marks the export as EXPORTING. It then opens outputs according to the export
 * mode: modes 4 and 5 write the overview straight into a new zip, while other modes first build
 * the individual report zips and then, unless the mode is 3 or the export was stopped, add the
 * overview. The overview goes in as another zip entry or as a standalone file. getIndexParams
 * supplies the cover-page values used for PDF output.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.calvodex.ads.fw.common.compliance.export.design.ComplianceReporterItextDesign;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceReporterExportData extends ComplianceExportData {

    private static final Logger LOGGER = Logger.getLogger(ComplianceReporterExportData.class.getName());
    /**
     * Configures state in a fixed order: folder, name, design, module, date range, mode, then data
     * and streams. Anything thrown inside the try marks the export FAILED and is rethrown as a
     * generic Exception("FAILED"), with the original only logged. Errors before the try, such as a
     * missing DATE object, propagate without a status update.
     */
    @Override
    public void init(Long exportId, JSONObject requestObject) throws Exception {
        super.init(exportId,requestObject);
        setExportFolder(ObjectFactory.getServiceProperty("export.output_dir", ""));
        setExportName(requestObject.optString("EXPORT_NAME"));
        setDesign(new ComplianceReporterItextDesign());
        setExportModule(requestObject.optString("EXPORT_MODULE"));
        // criteria arrives as a JSON string; when it is absent an empty object is parsed, and
        // getJSONObject("DATE") on that empty object then throws.
        JSONObject tempJson=new JSONObject(requestObject.optString("criteria", new JSONObject().toString()));
        setDateInfo(tempJson.getJSONObject("DATE"));
        // When EXPORT_MODE is missing, mode 3 is used, which leads to the early-return path below.
        setExportMode(requestObject.optInt("EXPORT_MODE", 3));
        try {
            setupdateExportEntries(false);

            // Report data is populated before the status switches to EXPORTING, so a failure here
            // leaves the export marked FAILED rather than EXPORTING.
            populateReportExportData(requestObject,getExportMode(), false);

            exportAdapter.updateExportStatus(Long.valueOf(getExportId()), "EXPORTING", getExportFileName(), getStartedTime());
            if(getExportMode() == 4 || getExportMode() == 5) {
                setReportOverviewExportData();

                String outputFileName = getExportFolder() + getExportFileName()+".zip";
                LOGGER.log(Level.INFO, "Compliance Export outputFileName - {0}", outputFileName);

                // A password-protected archive encrypts with the password characters, and the same
                // password is passed to the entry parameters on the next step.
                if (isPasswordProtected()) {
                    zipOutputStream = new ZipOutputStream(ObjectFactory.getInstance().getFileAdapter().writeUserFile(outputFileName), getPassword().toCharArray());
                } else {
                    zipOutputStream = new ZipOutputStream(ObjectFactory.getInstance().getFileAdapter().writeUserFile(outputFileName));
                }
                // The entry name is the localized overview label plus the type, so type "pdf"
                // yields "<label>.pdf" inside the zip.
                zipOutputStream.putNextEntry(ExportManager.getZipParams(resourceBundle.getString("ads.complance.overview")+"."+getType(),getPassword()));
                setOutputStream(zipOutputStream);
                setOutFileName(outputFileName);
            } else {

                // for individual reports can be zipped up.
                // for single zip is not created it contains nothing. Hence for generating single zip still zipping directly is needed.
                if(isSameProduct()) {
                    // For a single product, one shared zip file is opened before the individual
                    // reports are created, so that they can be written into it.
                    String outputFileName = getExportFolder() + getExportFileName() + ".zip";
                    LOGGER.log(Level.INFO, "Compliance Export outputFileName - {0}", outputFileName);
                    setOutputStream(ObjectFactory.getInstance().getFileAdapter().writeUserFile(outputFileName));
                    setOutFileName(outputFileName);
                }
                // The flag is true for every mode except 3.
                createZipForIndividualReports(getExportMode() != 3);

                // Mode 3, or a cancelling or stopped export, finishes here with the export marked
                // complete and no overview. The status is re-read for each comparison.
                if(getExportMode() == 3 || exportAdapter.getExportStatus(getExportId()).equals("CANCELLING") || exportAdapter.getExportStatus(getExportId()).equals("STOPPED")) {
                    setExportcomplete(true);
                    return;
                } else {
                    if(isSameProduct()) {
                        // Closes the last individual report entry so that the overview can follow
                        // as a new entry in the same archive.
                        zipOutputStream = (ZipOutputStream) getOutputStream();
                        zipOutputStream.closeEntry();
                        zipOutputStream.putNextEntry(ExportManager.getZipParams(resourceBundle.getString("ads.complance.overview") + "." + getType(), getPassword()));
                    } else {
                        // With several products there is no shared archive, so the overview
                        // becomes its own file in the export folder.
                        setOutFileName(getExportFolder() + resourceBundle.getString("ads.complance.overview")+"."+getType());
                        LOGGER.log(Level.INFO, "Compliance Export outputFileName - {0}", getOutFileName());
                    }
                }

                // generating report overview
                if(exportAdapter.getExportStatus(getExportId()).equals("CANCELLING") == true) {
                    return;
                }
                setReportOverviewExportData();
            }

            // For CSV the password is cleared only after the streams and entries have already been
            // created with it.
            if (getType().equals("csv")) {
                setPassword(null);
            }
        } catch (Exception e) {
            try {
                exportAdapter.updateExportStatus(Long.valueOf(getExportId()), "FAILED");
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while closing Stream", e);
            }
            LOGGER.log(Level.SEVERE, String.format("Exception occurred during Compliance Export | Export ID : %s", exportId), e);
            throw new Exception("FAILED");
        }
    }

    /**
     * Returns an empty object for any type other than PDF. For PDF it returns three label/time
     * rows (from, to and generation time), the export name and the cover image path.
     */
    @Override
    public JSONObject getIndexParams() {
        JSONObject jsonObject = new JSONObject();
        if("pdf".equalsIgnoreCase(getType())){
            JSONArray tableValues = new JSONArray();
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.fromTime"), getDateTimefromSeconds(getExportUnixTime("startDate","startTime"))));
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.toTime"), getDateTimefromSeconds(getExportUnixTime("endDate","endTime"))));
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.generateTime"), getDateTimefromSeconds(getStartedTime())));

            jsonObject.put("tableValues",tableValues);
            jsonObject.put("reportName",super.getExportName());
            // The image path joins server.home with the export.main_image property; an unset
            // property leaves the path ending in the separator.
            jsonObject.put("indexImagePath", System.getProperty("server.home")+ File.separator+ ObjectFactory.getServiceProperty("export.main_image", ""));

            return jsonObject;

        }
        return jsonObject;
    }



}
