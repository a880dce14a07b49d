/*
 * Group entity management in which the creation, update, deletion, restoration and
 * additional-operation hooks do nothing. The only work is clearing this app config's rows from the
 * buffer table when an exception is handled, which uses fields set up by the base class.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management;

import java.util.logging.Logger;

public class APFSyncGroupEntityManagement extends APFSyncBaseEntityManagement {

	private static final Logger LOGGER = Logger.getLogger(APFSyncGroupEntityManagement.class.getName());
	
	/**
	 * Has the nine-argument signature that getSyncEntityManagementImpl looks up by reflection, so
	 * changing it breaks that construction.
	 */
	public APFSyncGroupEntityManagement(Long appConfigID, Long syncHistoryId, Long syncProcessID, Long udAppConfigID,
			String discoveryEntityBaseTableName, String syncEntityBaseTableName, String syncEntityBufferTableName, String entityName, String dataTransferClassName) throws Exception {

		super(appConfigID, syncHistoryId, syncProcessID, udAppConfigID, discoveryEntityBaseTableName, syncEntityBaseTableName, syncEntityBufferTableName, entityName, dataTransferClassName);
	}

	@Override
	void handleAdditionalEntityOperations() throws Exception {

	}

	@Override
	protected void handleEntityDeletion() throws Exception {

	}

	@Override
	protected void handleEntityUpdates() throws Exception {

	}

	@Override
	protected void handleEntityCreation() throws Exception {

	}

	@Override
	protected void handleEntityRestoration() throws Exception {

	}

	@Override
	void handleExceptionOperations() throws Exception {
		
		// Uses the table name and app config id stored by the base constructor.
		dataTransferManager.clearBufferTable(syncEntityBufferTableName, appConfigID);
	}
	 
	 
}
