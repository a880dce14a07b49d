/*
 * Keeps an in-memory map of data repositories in step with the repository configuration file whose
 * path comes from AdapEnvironment. Load, create, delete and update each take one lock. Each then
 * rereads the file and applies its change to the parsed object. It rebuilds the whole map from
 * that object's bean list and swaps the map reference in a single assignment. Create, delete and
 * update then pass the result on through DE.DR().nodeActions(). getDataRepositoriesAsJSON reads
 * the file without the lock, and getDataRepositoryMap returns whichever map was last swapped in.
 */
package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile.DataRepositoryBean;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.DE;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class XNodeCtlrDataRepositoryManager extends CtlrDataRepositoryManager {
	private static final Logger LOGGER=Logger.getLogger("DataEngineLogger");
	/**
	 * Keyed by the lower-cased repository name. The field is replaced as a whole by
	 * updateDataRepositories and is never changed in place, so a caller holding an earlier map
	 * keeps an unchanged snapshot.
	 */
	private ConcurrentHashMap<String, CtlrDataRepository> dataRepositoryMap=new ConcurrentHashMap<String, CtlrDataRepository>();
	
	/**
	 * Serialises load, create, delete and update so that two of them never interleave their file
	 * read and map rebuild.
	 */
	private final Object data_repository_lock=new Object();
	
	/**
	 * Fills the map before construction returns, so a parse error or a duplicate repository name
	 * makes construction itself fail.
	 */
	public XNodeCtlrDataRepositoryManager() throws Exception {
		loadDataRepositories();
	}
	
	@Override
	public void loadDataRepositories() throws Exception {
		synchronized (data_repository_lock) {
			File confFile=AdapEnvironment.DE_E_DR_CONF_FILE.<Path>value().toFile();
			LOGGER.info("Loading DataRepository info from : "+confFile.getAbsolutePath());
			XNodeDRConfFile drFileObj=XNodeDRConfFile.load(confFile);
			
			updateDataRepositories(drFileObj.getDataRepositories());
		}
	}

	@Override
	public void createDataRepository(JSONObject dataRepoObj) throws Exception {
		synchronized (data_repository_lock) {
			LOGGER.info("CREATING DataRepository...");
			// The check is against the current map and ignores case, so "Sales" is rejected if
			// "sales" is already loaded, before the file is read.
			if (checkIfDataRepositoryExists(dataRepoObj.getString("repository_name"))) {
				throw new Exception("Trying to add duplicate DataRepository entry : "+dataRepoObj.getString("repository_name"));
			}
				
			File confFile=AdapEnvironment.DE_E_DR_CONF_FILE.<Path>value().toFile();
			XNodeDRConfFile drFileObj=XNodeDRConfFile.load(confFile);
			DataRepositoryBean bean=DataRepositoryBean.load(dataRepoObj);
			drFileObj.add(bean);
			
			updateDataRepositories(drFileObj.getDataRepositories());
			
			// Reached only after the map rebuild succeeded; if validation or building a repository
			// throws, nothing is synced.
			DE.DR().nodeActions().syncDR(drFileObj.toJSON());
		}
	}

	@Override
	public void deleteDataRepository(String dataRepoName) throws Exception {
		synchronized (data_repository_lock) {
			LOGGER.info("DELETING DataRepository : "+dataRepoName);
			File confFile=AdapEnvironment.DE_E_DR_CONF_FILE.<Path>value().toFile();
			XNodeDRConfFile drFileObj=XNodeDRConfFile.load(confFile);
			drFileObj.delete(dataRepoName);
			
			updateDataRepositories(drFileObj.getDataRepositories());
			
			DE.DR().nodeActions().syncDR(drFileObj.toJSON());
		}
	}

	@Override
	public void updateDataRepository(JSONArray repoList) throws Exception {
		synchronized (data_repository_lock) {
			File confFile=AdapEnvironment.DE_E_DR_CONF_FILE.<Path>value().toFile();
			LOGGER.info("UPDATING DataRepository info...");
			XNodeDRConfFile drFileObj=XNodeDRConfFile.load(confFile);
			
			drFileObj.update(repoList);
			updateDataRepositories(drFileObj.getDataRepositories());
			
			// Unlike create and delete, this passes on only the incoming list, not the whole
			// file's JSON.
			DE.DR().nodeActions().updateDR(repoList);
		}
	}
	
	@Override
	public JSONArray getDataRepositoriesAsJSON() throws Exception {
		File confFile=AdapEnvironment.DE_E_DR_CONF_FILE.<Path>value().toFile();
		LOGGER.info("Reading DataRepository info from : "+confFile.getAbsolutePath());
		XNodeDRConfFile drFileObj=XNodeDRConfFile.load(confFile);
		
		JSONArray repoObj=drFileObj.toJSON();
		
		return repoObj;
	}
	
	@Override
	public ConcurrentHashMap<String, CtlrDataRepository> getDataRepositoryMap() {
		return dataRepositoryMap;
	}
	
	/**
	 * Builds the new map off to the side and assigns the field only after every entry is built. If
	 * validation, getDRSchema or an XNodeCtlrDataRepository constructor throws, the previous map
	 * stays in place.
	 */
	private void updateDataRepositories(List<DataRepositoryBean> drList) throws Exception {
		validateDataRepositories(drList);
		ConcurrentHashMap<String, CtlrDataRepository> newDataRepositoryMap=new ConcurrentHashMap<String, CtlrDataRepository>();
		
		for (DataRepositoryBean datarepository : drList) {
			newDataRepositoryMap.put(datarepository.repositoryName().toLowerCase(), new XNodeCtlrDataRepository(datarepository, getDRSchema(datarepository.schemaName())));
			datarepository.logMinDataRepositoryInfo();
		}
		
		this.dataRepositoryMap=newDataRepositoryMap;
	}
	
	/**
	 * Names are compared lower-cased, so "Logs" followed by "LOGS" both map to "logs" and the
	 * second one throws.
	 */
	private void validateDataRepositories(List<DataRepositoryBean> drList) throws Exception {
		HashMap<String, Integer> duplicateCheckMap=new HashMap<String, Integer>();
		for (DataRepositoryBean datarepository : drList) {
			if (duplicateCheckMap.containsKey(datarepository.repositoryName().toLowerCase())) {
				throw new Exception("Trying to add duplicate DataRepository entry : "+datarepository.repositoryName());
			}
			else {
				duplicateCheckMap.put(datarepository.repositoryName().toLowerCase(), 0);
			}
		}
	}
	
	/**
	 * Consults only the in-memory map, not the file.
	 */
	private boolean checkIfDataRepositoryExists(String dataRepoName) throws Exception {
		return this.dataRepositoryMap.containsKey(dataRepoName.toLowerCase());
	}
}
