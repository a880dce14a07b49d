/*
 * Schedules child exports under a parent export, waits for each to finish, and then packs their
 * output files into one zip stream, optionally with a password. addScheduleExport records each
 * child's status updater under the parent ID in a shared map and blocks by polling those updaters.
 * zipChildExportFiles later reads the same map and zips every child that produced a file. It then
 * drops the map entry and the children's history records, so children must be added through
 * addScheduleExport before zipChildExportFiles is called for that parent.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.json.JSONObject;

public class ZipChildExportsHandler {

    private static final Logger LOGGER = Logger.getLogger(ZipChildExportsHandler.class.getName());
    /**
     * Maps a parent export ID to the status updaters of its children, in the order they were
     * added; addScheduleExport fills it and zipChildExportFiles empties it.
     */
    private final Map<Long, List<ExportStatusUpdater>> exportStatusMap = new ConcurrentHashMap<>();

    private void addExportMapping(long parentExportID, long exportID) {
        // A child with no entry in ExportHistory is not recorded, so it is neither waited on nor
        // zipped.
        ExportStatusUpdater statusUpdater = ExportHistory.getInstance().get(exportID);
        if (statusUpdater != null) {
            List<ExportStatusUpdater> exportStatusUpdaters = exportStatusMap.get(parentExportID);
            if (exportStatusUpdaters == null) {
                exportStatusUpdaters = new ArrayList<>();
            }
            exportStatusUpdaters.add(statusUpdater);
            exportStatusMap.put(parentExportID, exportStatusUpdaters);
        }
    }

    public void addScheduleExport(Long parentExportID, JSONObject exportDetails) throws Exception {
        long exportId = scheduleExport(UserHandler.getUserId(), exportDetails);
        addExportMapping(parentExportID, exportId);
        // get the status entry and wait for completion
        List<ExportStatusUpdater> reportStatusUpdaters = getExportStatusUpdaters(parentExportID);
        // count ends as the number of children recorded so far, not just this one: on the third
        // child the loop walks all three updaters (earlier ones normally return at once) and
        // reports 3.
        Long count = 0L;
        for (ExportStatusUpdater statusUpdater : reportStatusUpdaters) {
            // wait till completion
            getExportStatus(statusUpdater);
            count++;
        }
        ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(parentExportID,count);
    }

    private long scheduleExport(Long userId, JSONObject exportDetails) throws Exception {
        // Writes USER_ID into the caller's JSON object, so the same details go to both the history
        // entry and the export params.
        exportDetails.put("USER_ID", userId);
        ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
        // The history entry supplies the export ID that setExportParams and scheduleExport both
        // need, so these three calls must stay in this order.
        long exportId = exportAdapter.addToHistory(userId, exportDetails);
        exportAdapter.setExportParams(exportId, exportDetails);
        exportAdapter.scheduleExport(userId, exportId , true);
        return exportId;
    }

    private List<ExportStatusUpdater> getExportStatusUpdaters(long parentExportId) {
        return exportStatusMap.get(parentExportId);
    }

    public ZipOutputStream zipChildExportFiles(Long exportId,OutputStream os, String password) throws Exception {
        ArrayList<File> filesList = new ArrayList<>();
        List<ExportStatusUpdater> reportStatusUpdaters = getExportStatusUpdaters(exportId);
        // A child that timed out or failed without a file path is left out of the archive.
        for (ExportStatusUpdater statusUpdater : reportStatusUpdaters) {
            if (statusUpdater.getFilePath() != null) {
                filesList.add(new File(statusUpdater.getFilePath()));
            }
        }
        ZipOutputStream zos = zipExportFiles(filesList, os, password);
        // Clean-up runs only after the archive is built; if zipping throws, the mapping and
        // history entries stay.
        removeExportStatusUpdaters(exportId);
        return zos;
    }



    private static ZipOutputStream zipExportFiles(ArrayList<File> exportFileList, OutputStream os, String password) throws Exception {
        ZipOutputStream zos = null;
        try {
            // One 8 KB buffer is reused for every file.
            byte[] buffer = new byte[8192];
            zos = new ZipOutputStream(new BufferedOutputStream(os),
                    password != null ? password.toCharArray() : null) {
                // The loop leaves the last entry open, so close() finishes it before closing the
                // stream; a ZipException from closeEntry is logged so super.close() still runs.
                @Override
                public void close() throws IOException {
                    try {
                        closeEntry();
                    } catch (ZipException e) {
                        LOGGER.log(Level.INFO, "Exception in closing compliance outputStream ", e);
                    }
                    super.close();
                }
            };
            for (int i = 0; i < exportFileList.size(); i++) {
                File fileName = exportFileList.get(i);
                FileInputStream fis = new FileInputStream(fileName);
                zos.putNextEntry(ExportManager.getZipParams(fileName.getName(), password));
                try {
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception in zipping exported entries", e);
                    throw e;
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            LOGGER.log(Level.INFO, "Exception in closing stream", e);
                        }
                    }
                }
                // Each entry except the last is closed here: with three files, entries one and two
                // close in the loop and the third is closed by close().
                if ((i + 1) != exportFileList.size()) {
                    zos.closeEntry();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during Incident Export", e);
            throw e;
        }
        // The stream comes back open; the caller must close it to complete the last entry and the
        // archive.
        return zos;
    }

    private void removeExportStatusUpdaters(Long exportId) {
        // The list leaves the map in one step, before the history entries of its children are
        // cleared under the current user's ID.
        List<ExportStatusUpdater> statusUpdaters = exportStatusMap.remove(exportId);
        if (statusUpdaters != null) {
            long userId = UserHandler.getUserId();
            for (ExportStatusUpdater exportStatusUpdater : statusUpdaters) {
                ExportHistory.getInstance().remove(exportStatusUpdater.getExportId(), userId);
            }
        }
    }

    private boolean getExportStatus(ExportStatusUpdater statusUpdater) throws InterruptedException {
        Set <ExportStatusUpdater.EXPORT_STATUS> EXPORT_COMPLETE_STATUSES = EnumSet.of(ExportStatusUpdater.EXPORT_STATUS.COMPLETED, ExportStatusUpdater.EXPORT_STATUS.FAILED, ExportStatusUpdater.EXPORT_STATUS.STOPPED);
        // Defaults are one hour (3,600,000 ms) of total wait and 5,000 ms between polls, at most
        // about 720 polls; service properties can override both.
        long WAIT_INTERVAL = Long.parseLong(ObjectFactory.getServiceProperty("export.wait_interval", String.valueOf(1 * 60 * 60 * 1000L)));
        long SLEEP_INTERVAL = Long.parseLong(ObjectFactory.getServiceProperty("export.sleep_interval", String.valueOf(5 * 1000L)));
        long startTime = System.currentTimeMillis();
        // The deadline starts anew for each child, so waits for several children add up.
        while (startTime + WAIT_INTERVAL > System.currentTimeMillis()) {
            ExportStatusUpdater.EXPORT_STATUS status = statusUpdater.getExportStatus();
            if (EXPORT_COMPLETE_STATUSES.contains(status)) {
                // A completed export without a file keeps being polled until the wait runs out;
                // a failed or stopped one ends the wait.
                if (!statusUpdater.isForceStop() && statusUpdater.getFilePath() != null) {
                    return true;
                }
                if (status != ExportStatusUpdater.EXPORT_STATUS.COMPLETED) {
                    return false;
                }
            }
            Thread.sleep(SLEEP_INTERVAL);
        }
        // Running out of time returns false, but addScheduleExport ignores the result and still
        // counts the child.
        return false;
    }
}
