/*
 * Receives export requests and delegates storage, scheduling and lookups to the export adapter
 * obtained from ObjectFactory. export passes a request through a product-wide start checker, then
 * an optional per-module checker, then records it in history, stores its parameters and schedules
 * it. Each gate can end the request early with a STATUS code and, where available, a STATUS_MSG.
 * The other methods forward history, removal, cancellation and setting calls to the adapter, and
 * formReadableFileName adds a local fallback when the adapter gives no name.
 */
package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.adapter.ExportStartChecker;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportHandler {

	private static ExportHandler instance = null;

	private ExportHandler() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static ExportHandler getInstance() {
		if (instance == null) {
			instance = new ExportHandler();
		}
		return instance;
	}

	/**
	 * STATUS is 1 when scheduled, 0 when scheduling failed, 2 when the history threshold is
	 * reached, or the checker's own code when a checker refuses. USER_ID and LOCALE are written
	 * into the caller's object first, so the checkers and the stored parameters both see them.
	 */
	public JSONObject export(long userId, Locale locale, JSONObject exportDetails)
			throws Exception {
		JSONObject response = new JSONObject();
		exportDetails.put("USER_ID", userId);
		exportDetails.put("LOCALE", locale);
		ExportAdapter exportAdapter = ObjectFactory.getInstance()
				.getExportAdapter();

		// The checker is optional; a null result lets the request through this gate.
		ExportStartChecker productExportStartChecker = (ExportStartChecker) ObjectFactory.getInstance().getImpl("EXPORT_START_CHECKER_IMPL_CLASS", true);

		if(productExportStartChecker != null && !productExportStartChecker.canStartExport(exportDetails)) {

			response.put("STATUS", productExportStartChecker.getStatusCode());

			String statusMsg = productExportStartChecker.getstatusMsg();
			if (statusMsg != null) {
				response.put("STATUS_MSG", productExportStartChecker.getstatusMsg());
			}

			return response;

		}

		String exportModule = exportDetails.optString("EXPORT_MODULE");

		if(!StringUtil.isNullOrEmpty(exportModule)) {

			// The key is the module name joined to the suffix: module "LOGS" looks up
			// "LOGS_EXPORT_START_CHECKER_IMPL_CLASS". This lookup happens only when a module is
			// given.
			ExportStartChecker moduleExportStartChecker = (ExportStartChecker) ObjectFactory.getInstance().getImpl(exportModule + "_" + "EXPORT_START_CHECKER_IMPL_CLASS", true);
			if(moduleExportStartChecker != null && !moduleExportStartChecker.canStartExport(exportDetails)) {
				response.put("STATUS", moduleExportStartChecker.getStatusCode());
				String statusMsg = moduleExportStartChecker.getstatusMsg();
				if (statusMsg != null) {
					response.put("STATUS_MSG", moduleExportStartChecker.getstatusMsg());
				}
				return response;

			}
		}

		long exportId = exportAdapter.addToHistory(userId, exportDetails);

		// The adapter returns -1 to signal that the history limit is reached, and nothing is
		// stored or scheduled in that case.
		if(exportId == -1) {
			response.put("STATUS", 2);
			response.put("STATUS_MSG", "ads.export.threshold_reached");
			return response;
		}

		// Parameters are stored before scheduling, so the running export can read them back by id,
		// as ExportData.getIndexParams does for TIMEZONE.
		exportAdapter.setExportParams(exportId, exportDetails);

		boolean status = exportAdapter.scheduleExport(userId, exportId, exportDetails.optBoolean("IS_CHILD_EXPORT", false));
		if(status)
		{
			response.put("STATUS", 1);
			response.put("STATUS_MSG", "ads.export.started");
		}
		else
		{
			response.put("STATUS", 0);
			response.put("STATUS_MSG", "ads.export.failed");
		}
		return response;
	}

	/**
	 * EXPORT_ID defaults to 0 and limit to 5. The refreshed history is returned after the removal.
	 */
	public JSONArray removeHistory(JSONObject exportDetails, Long userId) throws Exception {
		Long exportId = exportDetails.optLong("EXPORT_ID", 0L);
		ObjectFactory.getInstance().getExportAdapter().remove(exportId, userId);
		return history(exportDetails.optLong("limit", 5L), userId);
	}

	public boolean removeAll(Long userId) throws Exception {
		return ObjectFactory.getInstance().getExportAdapter().removeAll(userId);
	}

	public JSONArray history(Long limit, Long userId) throws Exception{
		return ObjectFactory.getInstance().getExportAdapter().getHistory(userId,limit);
	}

	public JSONObject history(Long limit,long offset,String exportStatus,Long userId) throws Exception{
		return ObjectFactory.getInstance().getExportAdapter().getHistory(userId,limit,exportStatus,offset);
	}

	public void cancelExport(JSONObject reqJSONObject) throws Exception {
		long exportId = reqJSONObject.optLong("EXPORT_ID");
		ExportAdapter exportAdapter = ObjectFactory.getInstance()
				.getExportAdapter();

		String currentStatus = exportAdapter.getExportStatus(exportId);

		// Only non-terminal states move to CANCELLING. A null status, or one already CANCELLING,
		// is set again, while FAILED, COMPLETED and STOPPED are left as they are.
		if(!("FAILED".equals(currentStatus) || "COMPLETED".equals(currentStatus) || "STOPPED".equals(currentStatus)))
		{
			exportAdapter.updateExportStatus(exportId, "CANCELLING");
		}
	}

	/**
	 * A name from the adapter wins. Otherwise the last path segment is kept and a "_!" tag is
	 * stripped from it.
	 */
	public static String formReadableFileName(String fileName) throws Exception {
		ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
		String readableFileName = exportAdapter.formReadableFileName(fileName);
		if(readableFileName!=null) {
			return readableFileName;
		}
		else {
			String pattern = Pattern.quote(File.separator);
			fileName = fileName.split(pattern)[fileName.split(pattern).length-1];
			// Strip the "_!..." suffix while keeping the extension
			if(fileName.contains("_!")) {
				// With "/" as separator, "/tmp/report_!123.pdf" gives segment "report_!123.pdf".
				// The last "!" is at 7, so the prefix is the characters before index 6, "report";
				// the text from the first "." adds ".pdf", giving "report.pdf".
				return fileName.substring(0,fileName.lastIndexOf("!")-1)+fileName.substring(fileName.indexOf("."));
			}
			else {
				return fileName;
			}
		}
	}
	public static JSONObject getExportSetting(Long exportEntityID,Long userID) throws Exception {
		ExportAdapter Adapter = ObjectFactory.getInstance().getExportAdapter();
		JSONObject exportSetting = Adapter.getExportSetting(exportEntityID,userID);
		// Defaults are filled only when the adapter returns no stored setting at all. A non-empty
		// setting is returned unchanged.
		if(exportSetting.length()<1) {
			exportSetting.put("EXPORT_DESCRIPTION", Adapter.getDefaultDescription(exportEntityID));
			exportSetting.put("LOGO_IN_ALL_HEADERS", Adapter.getDefaultLogoInHeadersSetting(exportEntityID));
		}
		return exportSetting;
	}
	public static String getExportName(Long exportId) {

		// Any failure, including a missing EXPORT_NAME, falls back to the id as text, for example
		// "42".
		try {
			ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
			JSONObject exportParams = exportAdapter.getExportParams(exportId);
			return exportParams.getString("EXPORT_NAME");

		} catch(Exception e) {
			return exportId.toString();
		}

	}

	public static void addUpdateExportSetting(JSONObject reqJSONObject,Long userID) throws Exception {
		ExportAdapter Adapter = ObjectFactory.getInstance().getExportAdapter();
		Adapter.addUpdateExportSetting(reqJSONObject,userID);

	}
}
