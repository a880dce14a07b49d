/*
 * Declares the data-repository operations a connector offers: adding and deleting data, loading
 * and validating migration data, running queries, and syncing repository data, schema and block
 * metadata. It also covers reading block counts and disk sizes, and archiving, loading and
 * unloading archived blocks. Most calls take or return org.json objects, and every method may
 * throw any exception.
 */
package com.calvodex.adap.dataengine.controller.connector.netcalls;

import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public interface DRNetCalls 
{
	
	
	public JSONObject addData(CtlrDataRepository drdb, String data) throws Exception;

	
	public JSONObject addData(CtlrDataRepository drdb, JSONArray data) throws Exception;

	/**
	 * Migration rows arrive with a migration ID, a type string and a delimiter, and
	 * validateMigrationData below takes a migration ID of the same type.
	 */
	public JSONObject addMigrationData(CtlrDataRepository drdb, JSONArray data, long migrationID, String type, Character delimiter) throws Exception;

	public JSONObject validateMigrationData(CtlrDataRepository drdb, long migrationID) throws Exception;

	
	public JSONObject deleteData(CtlrDataRepository drdb, String ids) throws Exception;

	
	public JSONObject executeQuery(JSONObject queryJson) throws Exception;
	
	public JSONObject executeSearchQuery(JSONObject queryJson) throws Exception;

	/**
	 * This overload of the search call takes DEParams and returns a HashMap rather than a
	 * JSONObject.
	 */
	public HashMap<String, Object> executeSearchQuery(DEParams pJson) throws Exception;

	
	public JSONObject syncDR(JSONArray data) throws Exception;
	
	public JSONObject updateDR(JSONArray data) throws Exception;

	
	public JSONObject syncDRSchema(JSONObject schema) throws Exception;
	
	public JSONObject syncDRBlocksMetaInfo(JSONObject blocksMetaInfo) throws Exception;

	/**
	 * Takes a time range, a paging window (fromCount, size) and a sort column and order;
	 * fetchDRBlocksCount below takes the same blocks, range, token and background flag but has no
	 * paging or sorting.
	 */
	public JSONObject fetchDRBlocksMetaInfo(JSONArray blocks, Long start, Long end, int fromCount, int size, String sort_column, String sort_order, String tokenID, boolean isBackGroundSync) throws Exception;

	public int fetchDRBlocksCount(JSONArray blocks, Long start, Long end, boolean isBackGroundSync, String tokenID) throws Exception;

	public JSONObject fetchMainDRBlocksDiskSize(JSONArray blocks) throws Exception;

	public JSONObject fetchMainDRBlocksDiskSizeOlderThan(JSONArray blocks) throws Exception;
	
	public boolean archiveOldBlocks() throws Exception;

	public boolean loadArchiveBlocks(CtlrDataRepository drDb, String archiveId) throws Exception;

	public boolean unloadArchiveBlocks(CtlrDataRepository drDb, String archiveId) throws Exception;

	public boolean updateArchiveLocation(JSONArray blocks, boolean isDefaultLocation) throws Exception;

}
