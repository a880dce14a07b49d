/*
 * Exposes export tracking to the shared export layer by reading and changing entries held in
 * ExportHistory. An export is first added with addToHistory, which returns its id. It is then
 * queued with scheduleExport, and its progress and status are updated by id while it runs.
 * getHistory turns the entries into JSON rows with progress figures and status flags. Most by-id
 * methods read the entry without a null check, so the id must still be in the history.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater.EXPORT_STATUS;
import com.calvodex.ads.fw.onpremise.file.OnPremFileImpl;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremExportImpl implements ExportAdapter {

	@Override
	public long addToHistory(long userId, JSONObject exportDetails) throws Exception {

		// The calling thread's credential is saved now, so the worker thread can later act as the
		// same user.
		DefaultExportStatusUpdater exportStatusUpdater = new DefaultExportStatusUpdater(exportDetails);
		exportStatusUpdater.setCredential(AuthUtil.getUserCredential());
		ExportHistory.getInstance().add(exportStatusUpdater);
		return exportStatusUpdater.getExportId();
	}

	@Override
	public boolean scheduleExport(long userId, long exportId) throws Exception {
		boolean scheduled = false;
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        try{
        	ExportProcessManager.getInstance().addNewExport(exportStatusUpdater);
        	exportStatusUpdater.setExportStatus(EXPORT_STATUS.SCHEDULED);
        	scheduled = true;
       	
        }catch(Exception e){
        	exportStatusUpdater.setExportStatus(EXPORT_STATUS.FAILED);
        	
        }
        return scheduled;
	}

	@Override
	public void remove(Long exportId, Long userId) throws Exception {
		ExportHistory.getInstance().remove(exportId, userId);
	}
	
	@Override
	public boolean removeAll(Long userId) throws Exception {
		return ExportHistory.getInstance().removeAll(userId);
	}
	
	@Override
	public JSONArray getHistory(Long userId, Long limit) throws Exception{
		JSONArray returnArray = new JSONArray();
		Map<Long, ExportStatusUpdater> exportStatusUpdaterMap = ExportHistory.getInstance().getExportsData(userId, limit);
		for(Map.Entry<Long, ExportStatusUpdater> exportStatusUpdaterEntry : exportStatusUpdaterMap.entrySet()) {
			JSONObject exportObject = new JSONObject();
			Long exportId = exportStatusUpdaterEntry.getKey();
			ExportStatusUpdater exportStatusUpdater = exportStatusUpdaterEntry.getValue();
			Long exportedEntries = exportStatusUpdater.getExportedEntries();
			Long totalEntries = exportStatusUpdater.getTotalEntries();
			Long timeRemaining;
            Long startedTime = exportStatusUpdater.getStartedTime();
            long timeTaken = 0;
            // When no start time is set, elapsed time stays 0, and so does the estimate.
            if (startedTime != 0) {
                timeTaken = System.currentTimeMillis() - startedTime;
            }
            // Remaining time scales elapsed time by entries left per entry done. Example: 10000 ms
            // elapsed with 200 of 1000 done gives 10000 * 800 / 200 = 40000 ms. With none done,
            // the division is skipped, giving elapsed time times the total.
            if (exportedEntries == 0) {
                timeRemaining = timeTaken * (totalEntries - exportedEntries);
            } else {

                timeRemaining = timeTaken * (totalEntries - exportedEntries) / exportedEntries;
            }
            Long percentageCompleted; 
            // Integer division rounds down. For example, 200 * 100 / 1000 gives 20, and 999 of
            // 1000 gives 99.
            if ((exportedEntries != 0) && (totalEntries != 0)) {
                percentageCompleted = exportedEntries * 100 / totalEntries;
            } else {
                percentageCompleted = (long) 0;
            }
            
            exportObject.put("EXPORT_ID", exportId);
            ExportStatusUpdater.EXPORT_STATUS exportStatus = exportStatusUpdater.getExportStatus();
            // Each status maps to a fixed set of flags. FAILED and STOPPED both count as completed
            // and started, and only FAILED sets the error flag. Any status not listed, such as
            // STARTED, adds no flags.
            if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.COMPLETED) {
                exportObject.put("IS_COMPLETED", true);
                exportObject.put("IS_STARTED", true);
                exportObject.put("IS_ERROR_OCCURRED", false);
            } else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.EXPORTING) {
                exportObject.put("IS_COMPLETED", false);
                exportObject.put("IS_STARTED", true);
                exportObject.put("IS_ERROR_OCCURRED", false);
            } else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.INITIALIZING) {
                exportObject.put("IS_COMPLETED", false);
                exportObject.put("IS_STARTED", false);
                exportObject.put("IS_ERROR_OCCURRED", false);
                exportObject.put("INITIALIZING", true);
            } else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.SCHEDULED) {
                exportObject.put("IS_COMPLETED", false);
                exportObject.put("IS_STARTED", false);
                exportObject.put("IS_ERROR_OCCURRED", false);
            } else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.FAILED) {
                 exportObject.put("IS_COMPLETED", true);
                 exportObject.put("IS_STARTED", true);
                 exportObject.put("IS_ERROR_OCCURRED", true);
            } else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.CANCELLING) {
                 exportObject.put("CANCELLING", true);
                 exportObject.put("IS_COMPLETED", false);
                 exportObject.put("IS_STARTED", true);
                 exportObject.put("IS_ERROR_OCCURRED", false);
            } else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.STOPPED) {
                exportObject.put("FORCE_STOPPED", true);
                exportObject.put("IS_COMPLETED", true);
                exportObject.put("IS_STARTED", true);
                exportObject.put("IS_ERROR_OCCURRED", false);
            }
            exportObject.put("COMPLETED_ENTRIES", exportedEntries);
            exportObject.put("TIME_REMAINING", timeRemaining);
            exportObject.put("TOTAL_ENTRIES", totalEntries);
            exportObject.put("PERCENTAGE_COMPLETED", percentageCompleted);
            exportObject.put("EXPORT_NAME", exportStatusUpdater.getExportName());
            exportObject.put("EXPORT_TYPE", exportStatusUpdater.getType());
            
            returnArray.put(exportObject);
			
		}
		
		return returnArray;
	}

	@Override
	public void updateExportStatus(Long exportId, String status) throws Exception {
		
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		exportStatusUpdater.setForceStop(true);
		exportStatusUpdater.setExportStatus(EXPORT_STATUS.valueOf(status));
	}
	
	@Override
	public JSONObject getExportParams(Long exportId) throws Exception {
		
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		return exportStatusUpdater.getExportParams();
	}
	
	@Override
	public void updateExportStatus(Long exportId, String status, String fileName, long startedTime) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        // A COMPLETED report arriving while the export is CANCELLING is saved as STOPPED. The
        // created time records when the export finished. An EXPORTING report records the given
        // start time, which getHistory uses for its estimates.
        switch(status) {
        case "COMPLETED" : 
        	String currentStatus = exportStatusUpdater.getExportStatus().getValue();
        	if ("CANCELLING".equals(currentStatus)) {
        		status="STOPPED";
        	}
            exportStatusUpdater.setCreatedTime(System.currentTimeMillis());
            break;
        case "EXPORTING" : 
            exportStatusUpdater.setStartedTime(startedTime);
            break;
        }
        // The stored path is built from the owner's user id and the file name. This is the path
        // that remove and removeAll delete.
        if (fileName != null) {
            exportStatusUpdater.setOutputFileName(fileName);
            exportStatusUpdater.setFilePath(OnPremFileImpl.buildFilePath(exportStatusUpdater.getUserId(), fileName));
        }
        exportStatusUpdater.setExportStatus(EXPORT_STATUS.valueOf(status));
	
	}

	@Override
	public void setExportParams(Long exportId, JSONObject exportParams) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		exportStatusUpdater.setExportParams(exportParams);
	}
	
	@Override
	public void updateTotalEntries(long exportId, long totalEntries) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		exportStatusUpdater.setTotalEntries(totalEntries);
	}
	
	@Override
	public boolean updateExportedEntries(long exportId, long exportedEntries) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		exportStatusUpdater.setExportedEntries(exportedEntries);
		// Returns true when a cancel was requested, which signals the exporter that is reporting
		// progress to stop.
		return exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.CANCELLING ? true : false;
	}

	@Override
	public String getFileName(Long exportId) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		return exportStatusUpdater.getOutputFileName();
	}
	
	@Override
	public String getExportStatus(long exportId) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		// Returns the constant's string value, which equals its name.
		return exportStatusUpdater.getExportStatus().getValue();
	}
}
