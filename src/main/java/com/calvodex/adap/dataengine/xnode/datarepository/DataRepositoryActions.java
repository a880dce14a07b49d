/*
 * Declares the operations run against a built DataRepositoryActionRequest. Every method except
 * archiveOldBlocks takes such a request and returns a JSONObject, while archiveOldBlocks takes no
 * request and returns nothing. All methods may throw Exception.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import org.json.JSONObject;

public interface DataRepositoryActions {
	JSONObject addData(DataRepositoryActionRequest drRequest) throws Exception;
	
	JSONObject addMigrationData(DataRepositoryActionRequest drRequest) throws Exception;
	
	JSONObject validateMigrationData(DataRepositoryActionRequest drRequest) throws Exception;
	
	JSONObject updateData(DataRepositoryActionRequest drRequest) throws Exception;
	
	JSONObject deleteData(DataRepositoryActionRequest drRequest) throws Exception;
	
	JSONObject syncBlocksMeta(DataRepositoryActionRequest drRequest) throws Exception;
	
	JSONObject fetchBlocksMeta(DataRepositoryActionRequest drRequest) throws Exception;
	
	JSONObject fetchBlocksCount(DataRepositoryActionRequest drRequest) throws Exception;
	
	void archiveOldBlocks() throws Exception;
	
	JSONObject loadArchiveBlocks(DataRepositoryActionRequest drRequest) throws Exception;
	
	JSONObject unloadArchiveBlocks(DataRepositoryActionRequest drRequest) throws Exception;
}
