package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.model.SyncAdvSettings;
import com.calvodex.wsmfw.apf.sync.service.results.APFSyncReviewResultsModel;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides the helper methods to perform the Sync Base entity management operations
 */
public class APFSyncEntityProcessUtil {

	private static final Logger LOGGER = Logger.getLogger(APFSyncEntityProcessUtil.class.getName());

	/**
	 * This method will create the entity management implementation based on the supplied arguments
	 * @param syncInputs 
	 * @return -  entity management implementation object
	 * @throws Exception
	 */
	public static APFSyncBaseEntityManagement getSyncEntityManagementImpl(HashMap<String, String> syncInputs) throws Exception {

		try {

			// Each numeric input must be present and numeric; otherwise Long.valueOf throws and
			// the generic exception below is raised.
			Long appConfigID = Long.valueOf(syncInputs.get("APP_CONFIG_ID"));
			Long syncHistoryID = Long.valueOf(syncInputs.get("SYNC_HISTORY_ID"));
			Long syncProcessID = Long.valueOf(syncInputs.get("SYNC_PROCESS_ID"));
			Long udAppConfigID = Long.valueOf(syncInputs.get("ZOHO_DIRECTORY_APP_CONFIG_ID"));
			String entityManagementClass = syncInputs.get("SYNC_ENTITY_MANAGEMENT_CLASS");
			String discoveryEntityBaseTableName = syncInputs.get("DISCOVERY_BASE_TABLE_NAME");
			String syncEntityBaseTableName = syncInputs.get("SYNC_ENTITY_BASE_TABLE_NAME");
			String syncEntityBufferTableName = syncInputs.get("SYNC_ENTITY_BUFFER_TABLE_NAME");
			String entityName = syncInputs.get("ENTITY_NAME");
			String dataTransferClassName = syncInputs.get("DATA_TRANSFER_CLASS");

			// The order and types must match the entity management constructor exactly, e.g. four
			// Long ids followed by five table, entity and class name strings.
			Class<?> paramTypes[] = { Long.class, Long.class, Long.class, Long.class, String.class, String.class, String.class, 
					String.class, String.class };
			Object initArgs[] = {appConfigID, syncHistoryID, syncProcessID, udAppConfigID, discoveryEntityBaseTableName, syncEntityBaseTableName, syncEntityBufferTableName, entityName, dataTransferClassName };

			WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
			// The class is resolved through the whitelist handler and must be of
			// APFSyncBaseEntityManagement type.
			reflectionHandler.forName(entityManagementClass, APFSyncBaseEntityManagement.class.getName(), "");
			return (APFSyncBaseEntityManagement) reflectionHandler.getConstructor(paramTypes).newInstance(initArgs);

		} catch (Exception e) {

			LOGGER.log(Level.SEVERE, "Exception while creating entity management object - ", e);
			// The rethrown exception carries no cause, so the details appear only in the SEVERE
			// log above.
			throw new Exception("Exception while creating entity management object - ");
		}
	}

	/**
	 * This method converts APFSyncReviewResultsModel to row object
	 * @param model - APFSyncReviewResultsModel
	 * @return - Row object
	 * @throws Exception
	 */
	public static Row convertReviewResultsModelToRow(APFSyncReviewResultsModel model) throws Exception {

		// Sync status is required because its code is written unconditionally below.
		if (model.getSyncStatus() == null) {

			throw new Exception("Sync Review Result status is not set");
		}

		Row row = new Row("APFSyncReviewResults");
		row.set("UD_APP_CONFIG_ID", model.getUniversalDirectoryAppConfigID());
		row.set("LINKED_APP_CONFIG_ID", model.getLinkedAppConfigID());
		row.set("DISC_USER_ID", model.getDiscoveryUserID());
		row.set("IS_DUPLICATE", model.isDuplicate());
		row.set("IS_LINKED", model.isLinked());
		row.set("SYNC_STATUS", model.getSyncStatus().getStatusCode());
		row.set("Remarks", model.getRemarks());  

		// Linked UD user and operation are set only when present, leaving those columns unset
		// otherwise.
		if(model.getLinkedUdUserID() != null) {

			row.set("LINKED_UD_USER_ID", model.getLinkedUdUserID());
		} 

		if(model.getSyncOperation() != null) {

			row.set("OPERATION", model.getSyncOperation().getOperationCode());
		}   

		return row;
	}

	/**
	 * Adds the linked attribute columns and the unique id column of the buffer table to the select query
	 * @param syncEntityBufferTableName
	 * @param selectQuery
	 * @param mappingAttribDetails
	 */
	public static void addSyncEntityBufferSelectColumns(String syncEntityBufferTableName, SelectQuery selectQuery, List<AttribMapping> mappingAttribDetails) {

		for (AttribMapping mapping : mappingAttribDetails) {

			APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute();
			String columnname = linkedAttribModel.getAttributeColumnName();
			selectQuery.addSelectColumn(Column.getColumn(syncEntityBufferTableName, columnname));
		}

		// UNIQUE_ID is always selected so each buffer row can be identified, even with no
		// mappings.
		selectQuery.addSelectColumn(Column.getColumn(syncEntityBufferTableName, "UNIQUE_ID")); 
	}

	/**
	 * This method will return the APP Entity ID for the given sync process id
	 * @param syncProcessID
	 * @return
	 */
	public static Long getAppEntityId(Long syncProcessID) {
		
		Criteria criteria = new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "SYNC_PROCESS_ID"), syncProcessID, 0); 
		Long appEntityId = (Long) DBUtil.getColumnValue("APFSyncHistoryVsAppEntity", "APP_ENTITY_ID", criteria);  
		return appEntityId;
	}
	
	/**
	 * This method will return the sync advance settings for the given sync process
	 * @param syncProcessID
	 * @return
	 * @throws Exception
	 */
	public static SyncAdvSettings getSyncAdvanceSettingsForSyncProcess(Long syncProcessID, Long appConfigID) throws Exception {

		try {

			Criteria criteria = new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "SYNC_PROCESS_ID"), syncProcessID, 0); 
			Long appEntityId = (Long) DBUtil.getColumnValue("APFSyncHistoryVsAppEntity", "APP_ENTITY_ID", criteria);  
			SyncAdvSettings syncAdvSettings = new SyncAdvSettings(appConfigID, appEntityId);

			return syncAdvSettings;

		} catch(Exception e) {

			LOGGER.log(Level.SEVERE, "Exception while getting SyncAdvSettings object for syncProcessId=" + syncProcessID, e);
			throw new Exception("Exception while getting SyncAdvSettings object for syncProcessId=" + syncProcessID);
		}
	}

	/**
	 * This method will return sync operation based on the auto removal operation provided
	 * @param autoRemovalOperation
	 * @return
	 */
	public static SyncConstants.APFSyncOperation getSyncOperationForAutoRemovalOperation(Integer autoRemovalOperation) {
		
		SyncConstants.APFSyncOperation syncOperation = null;	
		
		// Unboxing throws on null input; any code other than 0 or 1 returns null.
		switch (autoRemovalOperation) {
		
		case 0: 
			syncOperation = SyncConstants.APFSyncOperation.DISABLE; 
			break;
			
		case 1: 
			syncOperation = SyncConstants.APFSyncOperation.DELETE;
			break;  
		}
		
		return syncOperation; 
	}
}
