/*
 * Writes the delta token of a REST API sync so that a later sync can continue from it. The base
 * handler calls it under its lock once the sync id is set. It writes one
 * APFDiscApplicationSyncResults row keyed by SYNC_ID, inserting it or updating the existing one.
 * When removal is requested, a null token is written over any stored token.
 */
package com.calvodex.wsmfw.apf.discovery.service.post_data_fetch_handler;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import org.json.JSONObject;

public class APFDiscRestAPIPostDataFetchHandler extends APFDiscPostDataFetchHandler {

	public APFDiscRestAPIPostDataFetchHandler(final APFDiscDataProcessorState dataProcessorState) {
		super(dataProcessorState);
	}

	/**
	 * Stores the delta token of the sync, or clears it when REMOVE_DELTA_TOKEN is set.
	 * @param fwSyncId
	 * @param postMetaData - {"DELTA_TOKEN":"<DELTA_TOKEN>"}
	 * @throws APFDiscException
	 * @throws MetaDataException
	 * @throws DataAccessException
	 */
	@Override
	protected void updateDeltaValues(Long fwSyncId, JSONObject postMetaData) throws APFDiscException, DataAccessException, MetaDataException {
		// The flag is optional and defaults to false when it is absent.
		boolean shouldRemoveDeltaToken=postMetaData.optBoolean("REMOVE_DELTA_TOKEN", false);

		String deltaToken = null;
		if (!shouldRemoveDeltaToken) {
			// DELTA_TOKEN is required only when the token is kept; if it is missing,
			// APFDiscException is thrown.
			deltaToken = (String) getMetaDataPropertyValue("DELTA_TOKEN", postMetaData);
		}

		Row applicationSyncResultRow = new Row("APFDiscApplicationSyncResults");

		applicationSyncResultRow.set("SYNC_ID", fwSyncId);
		// When removing, deltaToken is still null here, so the upsert clears the stored token.
		applicationSyncResultRow.set("TOKEN", deltaToken);

		InsertQueryImpl applicationSyncResultIQ = new InsertQueryImpl("APFDiscApplicationSyncResults", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);

		applicationSyncResultIQ.addRow(applicationSyncResultRow);

		CommonUtil.getPersistence().add(applicationSyncResultIQ);
	}
}
