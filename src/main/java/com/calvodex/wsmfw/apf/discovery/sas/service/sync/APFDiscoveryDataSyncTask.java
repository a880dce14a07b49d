/*
 * A scheduled task that syncs the selected objects of an app config. It reads APP_CONFIG_ID and
 * SELECTED_OBJECTS from the job inputs and restores the thread ZUID from the ZUID input when none
 * is set. It then starts the sync and stores the returned discovery history id as the job's
 * DISC_HISTORY_ID input. Failures anywhere are logged and not rethrown.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.discovery.sync.APFObjectSyncHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class APFDiscoveryDataSyncTask extends TaskEngineTask {

	private static final Logger LOGGER = Logger.getLogger("APFLogger");

	public void execute(long jobId) throws Exception {
		try {
			Long appConfigId = Long.valueOf((String) defaultInputs.get("APP_CONFIG_ID"));
			// SELECTED_OBJECTS must hold JSON array text whose items JSONUtil.toLongList can turn
			// into longs.
			JSONArray selectedObjects = new JSONArray((String) defaultInputs.get("SELECTED_OBJECTS"));

			if ((ADSSaSThreadLocal.getCurrentZuid() == null) && defaultInputs.containsKey("ZUID")) {
				long zuid = Long.parseLong((String) defaultInputs.get("ZUID"));
                ADSSaSThreadLocal.setCurrentZuid(zuid);
            }

			Long discHistoryId = APFObjectSyncHandler.initiateAzureSyncObjects(appConfigId, JSONUtil.toLongList(selectedObjects));
			// Reached only after the sync start returns, so no history id is recorded when it
			// throws.
			addOrUpdateDefaultInput(jobId, discHistoryId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while execute syncNow :: " + e);
		}
	}

	/**
	 * Keeps at most one DISC_HISTORY_ID row per job: the first run for a job adds the row, and
	 * later runs overwrite its VALUE with the newest history id.
	 */
	public void addOrUpdateDefaultInput(Long jobId, Long discHistoryId) throws Exception {
		DataObject dataObject = null;
		Row row = null;
		boolean isUpdate = false;
		Persistence persistence = CommonUtil.getPersistence();

		Criteria c = new Criteria(Column.getColumn("TaskEngineJobInputs", "JOB_ID"), jobId, 0);
		c = c.and(new Criteria(Column.getColumn("TaskEngineJobInputs", "KEY"),
				"DISC_HISTORY_ID", 0));

		dataObject = persistence.get("TaskEngineJobInputs", c);
		// No matching row means a new DataObject and row are built; otherwise the first matching
		// row is reused for the update.
		if (dataObject.isEmpty()) {
			dataObject = CommonUtil.getPersistence().constructDataObject();
			row = new Row("TaskEngineJobInputs");
		} else {
			isUpdate = true;
			row = dataObject.getFirstRow("TaskEngineJobInputs");
		}

		row.set("JOB_ID", jobId);
		row.set("KEY", "DISC_HISTORY_ID");
		row.set("VALUE", discHistoryId);

		// New rows go through add and existing ones through update, so the write never inserts a
		// second row for the same job and key.
		if (!isUpdate) {
			dataObject.addRow(row);
			persistence.add(dataObject);
		} else {
			dataObject.updateRow(row);
			persistence.update(dataObject);
		}

	}


}
