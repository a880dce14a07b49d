/*
 * Routes export requests and reads or prunes the in-memory export history that ExportHistory
 * keeps. export hands a compliance export job to ComplianceExportManager; COMPLIANCE is also the
 * module used when EXPORT_MODULE is absent. history, removeHistory and removeAll each check
 * whether the user is the default admin and pass that flag to ExportHistory, which decides which
 * entries the user may see or delete. downloadExport finds a file in one of two ways: from an
 * in-memory export entry by EXPORT_ID, or from the ExportScheduleHistory table by
 * SCHEDULE_HISTORY_ID. It returns null when the record is not found, not permitted or no longer on
 * disk.
 */
package com.calvodex.ads.fw.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.compliance.export.ComplianceExportData;
import com.calvodex.ads.fw.compliance.export.ComplianceExportManager;
import com.calvodex.ads.fw.export.util.ExportScheduleUtil;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportHandler {

	private static ExportHandler instance = null;

	private ExportHandler() {

	}

	/**
	 * Creates the single shared instance on first use; synchronized so two concurrent first calls
	 * cannot each build one.
	 */
	public static synchronized ExportHandler getInstance() {
		if (instance == null) {
			instance = new ExportHandler();
		}

		return instance;
	}

	/**
	 * Only queues the job and returns once ComplianceExportManager holds it. An EXPORT_MODULE
	 * value other than COMPLIANCE matches no case and does nothing.
	 */
	public void export(JSONObject exportDetails, Locale locale) throws BaseStatusCode {

		// HANDLE EXPORT FOR DIFFERENT MODULES

		String exportModule = exportDetails.optString("EXPORT_MODULE", "COMPLIANCE");

		switch (exportModule) {
		case "COMPLIANCE":

			ComplianceExportData complianceExportData = new ComplianceExportData(exportDetails, locale);

			ComplianceExportManager complianceExportManager = ComplianceExportManager.getInstance();
			complianceExportManager.addNewExport(complianceExportData);

			break;
		}

	}
	
	/**
	 * EXPORT_ID defaults to 0 when absent, which ExportHistory.remove ignores; the refreshed
	 * listing is still built from the same request, including its limit.
	 */
	public JSONArray removeHistory(JSONObject exportDetails,Long userId) throws BaseStatusCode {
		Long exportId=exportDetails.optLong("EXPORT_ID", 0l);
		boolean isAdmin = PersonalizeHandler.isDefaultAdmin(userId);
		ExportHistory.getInstance().remove(exportId, userId, isAdmin);
		return history(exportDetails, userId);
	}
	
	public void removeAll(Long userId) throws BaseStatusCode {
		boolean isAdmin = PersonalizeHandler.isDefaultAdmin(userId);
		ExportHistory.getInstance().removeAll(userId, isAdmin);
	}
	
	public JSONArray history(JSONObject exportDetails,Long userId) throws BaseStatusCode {
		// The listing defaults to 5 entries, newest first, in the order ExportHistory returns
		// them.
		Long limit=exportDetails.optLong("limit", 5l);
		boolean isAdmin= PersonalizeHandler.isDefaultAdmin(userId);
		JSONArray returnArray = new JSONArray();
		Map<Long, ExportStatusUpdater> exportStatusUpdaterMap = ExportHistory.getInstance().getExportsData(userId, limit, isAdmin);
		
		for (Map.Entry<Long, ExportStatusUpdater> exportStatusUpdaterEntry : exportStatusUpdaterMap.entrySet()) {
			
			JSONObject exportObject = new JSONObject();
			
			Long exportId=exportStatusUpdaterEntry.getKey();
			ExportStatusUpdater exportStatusUpdater=exportStatusUpdaterEntry.getValue();
			
			try {
				
				// For example, 3 completed of 7 total gives 300 / 7 = 42 percent, because integer
				// division rounds down.
				Long completedCount=exportStatusUpdater.getCompletedCount();
				Long totalCount=exportStatusUpdater.getTotalCount();
				// Multiply before dividing so partial progress is not truncated to 0; no total yet means 0%
				Long percentageCompleted=totalCount > 0 ? (completedCount*100)/totalCount : 0L;

				exportObject.put("EXPORT_ID",exportId);
				
				// An error is reported as both completed and started, with IS_ERROR_OCCURRED true,
				// and QUEUED and INTERRUPTED both appear as not started. Any other status leaves
				// the three flags out of the entry.
				ExportStatusUpdater.EXPORT_STATUS exportStatus = exportStatusUpdater.getExportStatus();
				
				if(exportStatus == ExportStatusUpdater.EXPORT_STATUS.COMPLETED)
				{
					exportObject.put("IS_COMPLETED", true);
					exportObject.put("IS_STARTED", true);
					exportObject.put("IS_ERROR_OCCURRED", false);
					
				}
				else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.STARTED)
				{
					exportObject.put("IS_COMPLETED", false);
					exportObject.put("IS_STARTED", true);
					exportObject.put("IS_ERROR_OCCURRED", false);
				}
				else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.QUEUED || exportStatus == ExportStatusUpdater.EXPORT_STATUS.INTERRUPTED)
				{
					exportObject.put("IS_COMPLETED", false);
					exportObject.put("IS_STARTED", false);
					exportObject.put("IS_ERROR_OCCURRED", false);
				}
				else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.ERROR_OCCURED)
				{
					exportObject.put("IS_COMPLETED", true);
					exportObject.put("IS_STARTED", true);
					exportObject.put("IS_ERROR_OCCURRED", true);
				}

				exportObject.put("COMPLETED_ENTRIES", completedCount);
				exportObject.put("TOTAL_ENTRIES", totalCount);
				exportObject.put("PERCENTAGE_COMPLETED", percentageCompleted);
				exportObject.put("EXPORT_NAME", exportStatusUpdater.getExportName());
				exportObject.put("FORMAT", exportStatusUpdater.getFormat().getValue());
				
				returnArray.put(exportObject);

			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON failure on any one entry aborts the whole listing with this status
				// instead of returning a partial array.
				throw BaseStatusCode.getBaseStatusCode(65535);
			}
			
		}
		
		return returnArray;
		
	}
	
	/**
	 * A positive EXPORT_ID selects the in-memory history path. Otherwise SCHEDULE_HISTORY_ID must
	 * be present, and a missing or non-numeric value surfaces as status 7427 from the catch below.
	 */
	public File downloadExport(JSONObject exportDetails,Long userId) throws BaseStatusCode {
		
		try {
			Long directExportId = exportDetails.optLong("EXPORT_ID", 0l);
			
			if(directExportId != null && directExportId > 0)
			{
				boolean isAdmin= PersonalizeHandler.isDefaultAdmin(userId);
			
				ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(directExportId, userId, isAdmin);
				
				// Unknown export or one not owned by the requesting user
				if(exportStatusUpdater == null)
				{
					return null;
				}
				
				// The export record can outlive its file on disk, so existence is checked before
				// the file is returned.
				String filePath = exportStatusUpdater.getExportLink();
				
				File file = new File(filePath);
	
				if(file.exists())
				{
					return file;
				}
				else
				{
					return null;
				}
			}
			else
			{
				Long historyID = exportDetails.getLong("SCHEDULE_HISTORY_ID");
				
				if(historyID != null && historyID > 0)
				{
					try
					{
						Table table = Table.getTable("ExportScheduleHistory");
			            SelectQueryImpl query = new SelectQueryImpl(table);
			            query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"));
			            query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "DOWNLOAD_PATH"));
			            query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"));
			            Criteria criteria = new Criteria(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"), historyID, 0);
			            query.setCriteria(criteria);
			            DataObject dObj = CommonUtil.getPersistence().get(query);
			            Object downloadPath = dObj.getFirstValue("ExportScheduleHistory", "DOWNLOAD_PATH");
			            // Permission is checked against the owner of the schedule's EXPORT_ID
			            // through ExportScheduleUtil. A null DOWNLOAD_PATH short-circuits to null
			            // before that check runs.
			            if(downloadPath == null || !ExportScheduleUtil.isActionAllowed((Long) dObj.getFirstValue("ExportScheduleHistory", "EXPORT_ID"), userId))
			            {
			            	return null;
			            }
			            String filePath = downloadPath.toString();
						
						File file = new File(filePath);
						
						if(file.exists())
						{
							return file;
						}
						else
						{
							return null;
						}
			            
					}
					catch (DataAccessException e) {
						// Database failures are printed and reported as not found rather than as
						// an error status.
						e.printStackTrace();
						return null;
					}
				}
				return null;
			}
		}
		catch(JSONException jse)
		{
			jse.printStackTrace();
			// Missing or malformed request keys map to 7427, the same status the servlet reports
			// for bad request JSON.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

}
