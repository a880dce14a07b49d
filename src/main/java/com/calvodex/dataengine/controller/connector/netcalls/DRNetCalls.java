package com.calvodex.dataengine.controller.connector.netcalls;

import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represent ALL network calls related to any data repository interactions
 * (create/update/delete/search, etc...)
 */
public interface DRNetCalls {

	/**
	 * Add data to data repository (for single row)
	 * 
	 * @param dataRepo
	 * @param dataRow
	 * @return
	 * @throws Exception 
	 */
	public JSONObject addData(CtlrDataRepository dataRepo, String dataRow) throws Exception;
	
	/**
	 * Add data to data repository (for multiple rows)
	 * 
	 * @param dataRepo
	 * @param dataRows
	 * @return
	 * @throws Exception 
	 */
	public JSONObject addData(CtlrDataRepository dataRepo, JSONArray dataRows) throws Exception;
	
	/**
	 * Add migration data to data repository (for multiple rows)
	 * 
	 * @param dataRepo - data repository
	 * @param migrationMetaInfo - JSONArray Migration MetaInfo -> ["table1 : 2014-01-01 00:00:05 : 2014-01-01 00:00:05 : 5500", "table2 : 2014-01-01 00:00:05 : 2014-01-01 00:00:05 : 5500", "table3 : 2014-01-01 00:00:05 : 2014-01-01 00:00:05 : 5500"]
	 * @param migrationId - Migration ID
	 * @param pluginName - Plugin Name
	 * @param destinationRepoType - Destination Repo Type ('O' -> OnPremise/'C' -> Cloud)
	 * 
	 * @return JSONObject of response
	 * @throws Exception
	 */
	public JSONObject addMigrationData(CtlrDataRepository dataRepo, JSONArray migrationMetaInfo, long migrationId, String pluginName, Character destinationRepoType) throws Exception;
	
	/**
	 * Validate Migrated data
	 * 
	 * @param dataRepo - data repository
	 * @param migrationId - Migration ID
	 * 
	 * @return validation response JSONObject
	 * @throws Exception
	 */
	public JSONObject validateMigrationData(CtlrDataRepository dataRepo, long migrationId) throws Exception;
	
	/**
	 * Delete/Update
	 * 
	 * @param dataRepo
	 * @param searchQuery
	 * @return JSONObject
	 * @throws Exception 
	 */
	public JSONObject deleteData(CtlrDataRepository dataRepo, String searchQuery) throws Exception;
	
	/**
	 * Execute DE Query
	 * 
	 * @param query - DataEngineQuery
	 * @return JSONObject - query result
	 * @throws Exception 
	 */
	public JSONObject executeQuery(JSONObject query) throws Exception;

	/**
	 * Execute Search Query
	 * 
	 * @param query - SearchQuery
	 * @return JSONObject - query result
	 * @throws Exception 
	 */
	public JSONObject executeSearchQuery(JSONObject query) throws Exception;

	/**
	 * Execute search query
	 * 
	 * @param deParams - DEParams
	 * @return HashMap of search query response
	 * @throws Exception
	 */
	public HashMap<String, Object> executeSearchQuery(DEParams deParams) throws Exception;
	
	/**
	 * Synchronize tables with DR
	 *
	 * @param tables
	 * @throws Exception
	 */
	public JSONObject syncDR(JSONArray tables) throws Exception;
	
	/**
	 * Update DR
	 * 
	 * @param tables
	 * @throws Exception 
	 */
	public JSONObject updateDR(JSONArray tables) throws Exception;

	/**
	 * Synchronize DR Schema with given JSON details
	 * 
	 * @param dataRepo
	 * @throws Exception 
	 */
	public JSONObject syncDRSchema(JSONObject dataRepo) throws Exception;
	
	/**
	 * Synchronize DR Blocks
	 * 
	 * @param dataRepo
	 * @throws Exception 
	 */
	public JSONObject syncDRBlocksMetaInfo(JSONObject dataRepo) throws Exception;

	/**
	 * Fetch Blocks MetaInfo for particular period
	 * 
	 * @param tables - tablesList
	 * @param fromTime - period from
	 * @param toTime - period to
	 * @param startIndex - Start index
	 * @param rowCount - Row count
	 * @param sortColumn - Column to sort A.K.A table name
	 * @param sortOrder - Sort order (ASC/DESC)
	 * @param searchKey - Search key (table name/DB type)
	 * @param showArchivedColumn - Show archive status column or not
	 * 
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject fetchDRBlocksMetaInfo(JSONArray tables, Long fromTime, Long toTime, int startIndex, int rowCount, String sortColumn, String sortOrder, String searchKey, boolean showArchivedColumn) throws Exception;
	
	/**
     * Fetch Blocks count
     * 
     * @param tables - tablesList
     * @param fromTime - period from
     * @param toTime - period to
     * @param showArchivedBlocks - Show archived blocks or not
     * @param searchKey - Search key (table name/DB type)
     * 
     * @return int blocks count
     * @throws Exception
     */
    public int fetchDRBlocksCount(JSONArray tables, Long fromTime, Long toTime, boolean showArchivedBlocks, String searchKey) throws Exception;

    /**
     * Get Main DataRepository folder disk size
     * 
     * @param tables
     * @return
     * @throws Exception
     */
    public JSONObject fetchMainDRBlocksDiskSize(JSONArray tables) throws Exception;
    
    /**
     * Get Main DataRepository folder disk size for older blocks
     * 
     * @param tables
     * @return
     * @throws Exception
     */
    public JSONObject fetchMainDRBlocksDiskSizeOlderThan(JSONArray tables) throws Exception;
   
    /**
	 * Archive Data repository blocks
	 * @throws Exception
	 */
	public boolean archiveOldBlocks() throws Exception;
	
	/**
	 * Load Archived Data repository blocks
	 * 
	 * @param dataRepo
	 * @param archiveName
	 * @throws Exception
	 */
	public boolean loadArchiveBlocks(CtlrDataRepository dataRepo, String archiveName) throws Exception;
	
	/**
	 * Unload Archived Data repository blocks
	 * 
	 * @param dataRepo
	 * @param archiveName
	 * @return
	 * @throws Exception
	 */
	public boolean unloadArchiveBlocks(CtlrDataRepository dataRepo, String archiveName) throws Exception;
	
	/**
	 * Update ArchiveLocation details
	 * 
	 * @param newArchiveLocations
	 * @param registerLocation
	 * @return
	 * @throws Exception
	 */
	public boolean updateArchiveLocation(JSONArray newArchiveLocations, boolean registerLocation) throws Exception;
	
}
