/*
 * Coordinates export jobs through a single shared instance that delegates to the export adapter.
 * export optionally asks a start checker for permission, records a history entry, stores the
 * parameters under the new ID and schedules the job. The other methods remove or list history,
 * request cancellation, build readable file names and read or write export settings. All
 * persistence and scheduling go through the adapter.
 */
package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.adapter.ExportStartChecker;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code>ExportHandler</code> is singleton pattern.
 */
public class ExportHandler {
	/**
	 * Created lazily; getInstance is synchronized so that concurrent first calls share one object.
	 */
	private static ExportHandler instance = null;
	
	private ExportHandler() {
	}
	
	public static synchronized ExportHandler getInstance() {
		if (instance == null) {
			instance = new ExportHandler();
		}
		return instance;
	}

    /**
     * Returns 0 if export failed to start; Returns 1 if successful; Returns 2 if it could not be added to history;
     * otherwise the status code of the export start checker.
     */
    public int export(long userId, Locale locale, JSONObject exportParams) throws Exception {
    // The caller's params object is changed in place, so the user and locale become part of what
    // is stored in history and as export params.
    exportParams.put("USER_ID", userId); //NO I18N
    exportParams.put("LOCALE", locale); //NO I18N
	ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
	ExportStartChecker exportStartChecker = (ExportStartChecker) ObjectFactory.getInstance().getImpl("EXPORT_START_CHECKER_IMPL_CLASS", true); //NO I18N
	// The checker is optional. When it refuses, its own status code is returned and no history
	// entry is made.
	if (exportStartChecker != null) {
	    if (!exportStartChecker.canStartExport()) {
		return exportStartChecker.getStatusCode();
	    }
	}

	long exportId = exportAdapter.addToHistory(userId, exportParams);
	// Params are stored and the job is scheduled only after a valid history ID exists.
	if (exportId == -1) {
	    return 2;
	}
	exportAdapter.setExportParams(exportId, exportParams);
	// IS_CHILD_EXPORT defaults to false when absent.
	boolean status = exportAdapter.scheduleExport(userId, exportId, exportParams.optBoolean("IS_CHILD_EXPORT", false));
	return (status ? 1 : 0);
    }

    public JSONArray removeHistory(JSONObject param, Long userId) throws Exception {
		// A missing EXPORT_ID passes 0 to the adapter. The refreshed history is returned, limited
		// to 5 rows unless "limit" is given.
		Long exportId = param.optLong("EXPORT_ID", 0);
		ObjectFactory.getInstance().getExportAdapter().remove(exportId, userId);
		return history(param.optLong("limit", 5), userId); //NO I18N
	}

    public boolean removeAll(Long userId) throws Exception {
		return ObjectFactory.getInstance().getExportAdapter().removeAll(userId);
	}

	public JSONArray history(Long limit, Long userId) throws Exception {
		return ObjectFactory.getInstance().getExportAdapter().getHistory(userId, limit); //NO I18N
	}

	public JSONObject history(Long limit,long lastRowIndex,String searchString,Long userId) throws Exception {
		return ObjectFactory.getInstance().getExportAdapter().getHistory(userId,limit,searchString,lastRowIndex); //NO I18N
	}

	public void cancelExport(JSONObject reqJSONObject) throws Exception{
		long exportId = reqJSONObject.optLong("EXPORT_ID"); //NO I18N
		ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
		String exportStatus = exportAdapter.getExportStatus(exportId);
		// Cancelling only marks the status, and only when the job is not already FAILED, COMPLETED
		// or STOPPED.
		if(!("FAILED".equals(exportStatus) || "COMPLETED".equals(exportStatus) || "STOPPED".equals(exportStatus))){
			exportAdapter.updateExportStatus(exportId, "CANCELLING");
		}	
	}
	public static String formReadableFileName(String fileName) throws Exception{
		ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
		String readableName = exportAdapter.formReadableFileName(fileName);
		// The adapter gets the first chance, and the name parsing below runs only when it returns
		// null.
		if (readableName != null) {
			return readableName;
		}
		String separator = Pattern.quote(File.separator);
		fileName = fileName.split(separator)[fileName.split(separator).length - 1];
		// The last path segment has the part from the character before the final "!" up to the
		// first "." removed. For example, "Report_!123.pdf" becomes "Report" plus ".pdf", giving
		// "Report.pdf".
		if (fileName.contains("_!")) { //NO I18N
			return fileName.substring(0, fileName.lastIndexOf("!") - 1) //NO I18N
					+ fileName.substring(fileName.indexOf(".")); //NO I18N
		}
		return fileName;
	}
	public static JSONObject getExportSetting(Long exportEntityID,Long userID) throws Exception{
		ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
		JSONObject exportSetting = exportAdapter.getExportSetting(exportEntityID,userID);
		// When no setting is stored, the defaults for description and logo-in-headers are filled
		// in instead.
		if(exportSetting.length()<1) {
			exportSetting.put("EXPORT_DESCRIPTION", exportAdapter.getDefaultDescription(exportEntityID));
			exportSetting.put("LOGO_IN_ALL_HEADERS", exportAdapter.getDefaultLogoInHeadersSetting(exportEntityID));
		}
		return exportSetting;
	}
	public static String getExportName(Long exportId) {
		try {
			ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
			JSONObject exportParams = exportAdapter.getExportParams(exportId);
			return exportParams.getString("EXPORT_NAME");
		}
		catch (Exception e) {
			// Any failure, including a missing EXPORT_NAME, falls back to the export ID as text.
			return exportId.toString();
		}
	}
	public static void addUpdateExportSetting(JSONObject reqJSONObject,Long userID) throws Exception {
		ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
		exportAdapter.addUpdateExportSetting(reqJSONObject, userID);
	}
}
