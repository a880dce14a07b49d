/*
 * Shared flow that records the result of a discovery sync after its data has been fetched.
 * performDeltaRelatedOperations holds a named lock for the app config and discovery profile. Under
 * that lock it first refreshes the APFDiscSynchronization row and copies its SYNC_ID into the
 * shared processor state. It then passes that id and the post-fetch metadata to the subclass's
 * updateDeltaValues. The order matters, because subclasses key their rows by the sync id this step
 * sets. getMetaDataPropertyValue gives subclasses one way to read required metadata properties.
 */
package com.calvodex.wsmfw.apf.discovery.service.post_data_fetch_handler;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.lock.APFLock;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class APFDiscPostDataFetchHandler {

	private static final Logger LOGGER = Logger.getLogger(APFDiscPostDataFetchHandler.class.getName());

	/**
	 * Shared with subclasses; updateDiscSynchronizationTable writes fwSyncId into it.
	 */
	protected final APFDiscDataProcessorState dataProcessorState;

	protected APFDiscPostDataFetchHandler(APFDiscDataProcessorState dataProcessorState) {
		this.dataProcessorState = dataProcessorState;
	}
	protected abstract void updateDeltaValues(Long fwSyncId, JSONObject postMetaData) throws APFDiscException, DataAccessException, MetaDataException;

	/**
	 * Final, so a subclass cannot change the lock, table update and delta write sequence.
	 */
	public final void performDeltaRelatedOperations(JSONObject postMetaData, APFDiscProfileStatus profileStatus) throws Exception {
		LOGGER.log(Level.INFO,APFDiscLogger.getMessage(dataProcessorState.getDiscHistoryId(),dataProcessorState.getDiscProcessId(),"Starting Delta Token update process - " + postMetaData));

		// One lock per app config and profile, so two runs for the same profile cannot interleave
		// their timestamp and delta writes.
		String deltaTokenSynchronizationLockName=APFDiscUtil.getDeltaTokenSynchronizationLockName(dataProcessorState.getAppConfigId(), dataProcessorState.getDiscProfileId());

		APFLock.synchronize(deltaTokenSynchronizationLockName,()-> {

			/**This  method will update discovery sync table with the latest refreshed times**/
			updateDiscSynchronizationTable(profileStatus);

			// Null or empty metadata still refreshes the timestamps above, but no delta row is
			// written.
			if(postMetaData==null || postMetaData.isEmpty()) {
				LOGGER.log(Level.INFO,APFDiscLogger.getMessage(dataProcessorState.getDiscHistoryId(),dataProcessorState.getDiscProcessId(),"No post data fetch meta available"));
				return;
			}
			// fwSyncId is read only after the table update, because that update is what sets it.
			// After a failed sync the update returns early, so this is the value the state already
			// held.
			updateDeltaValues(dataProcessorState.getFwSyncId(), postMetaData);
		});



	}

	private void updateDiscSynchronizationTable(APFDiscProfileStatus profileStatus) throws DataAccessException {

		// Returns before any database access, so a failed or partial sync leaves fwSyncId in the
		// state unchanged.
		if(!profileStatus.isSuccess()) {
			/*
			 * the previous refreshed times are kept when the sync did not succeed
			 */
			LOGGER.log(Level.INFO,APFDiscLogger.getMessage(dataProcessorState.getDiscHistoryId(),dataProcessorState.getDiscProcessId(),"Skipping updating the synchronization last sync time since the sync status is - " + profileStatus));
			return;
		}

		boolean isNewSynchronization = false;

		DataObject discSynchronizationDO = APFDiscUtil.getDiscSynchronizationDO(dataProcessorState.getAppConfigId(), dataProcessorState.getDiscProfileId());

		// Updates the first existing row for the profile, or starts a new row when none exists.
		Row discSynchronizationRow = (discSynchronizationDO == null || discSynchronizationDO.isEmpty()) ? new Row("APFDiscSynchronization") : discSynchronizationDO.getFirstRow("APFDiscSynchronization");

		if(discSynchronizationDO == null || discSynchronizationDO.isEmpty()) {

			isNewSynchronization = true;
			discSynchronizationDO = new WritableDataObject();

			discSynchronizationRow.set("APP_CONFIG_ID", dataProcessorState.getAppConfigId());
			discSynchronizationRow.set("DISC_PROFILE_ID", dataProcessorState.getDiscProfileId());
		}

		// One timestamp is used for all columns, so the refreshed times written in one run are
		// equal.
		long currentTime = System.currentTimeMillis();

		discSynchronizationRow.set("DEFAULT_OBJ_REFRESHED_TIME", currentTime);
		discSynchronizationRow.set("OTHER_OBJ_REFRESHED_TIME", currentTime);

		// An incremental sync leaves the previous full-refresh time as it was.
		if(dataProcessorState.isFullSync()) {
			discSynchronizationRow.set("FULL_REFRESHED_TIME", currentTime);
		}


		if(isNewSynchronization) {
			discSynchronizationDO.addRow(discSynchronizationRow);
		} else {
			discSynchronizationDO.updateRow(discSynchronizationRow);
		}

		CommonUtil.getPersistence().update(discSynchronizationDO);

		// The id comes from the row only after it has been persisted; for an existing row it is
		// the SYNC_ID already stored.
		Long fwSyncId = (Long) discSynchronizationRow.get("SYNC_ID");
		dataProcessorState.setFwSyncId(fwSyncId);
	}

	protected final Object getMetaDataPropertyValue(String property, JSONObject postDataFetchMetaInfo) throws APFDiscException {
		// opt returns null only for an absent key. A key present with JSONObject.NULL passes this
		// check and reaches the caller's cast.
		Object propertyValue = postDataFetchMetaInfo.opt(property);

		if(propertyValue == null) {
			throw new APFDiscException("Post DataFetch:- " + property + " value is null");
		}
		return propertyValue;
	}
}
