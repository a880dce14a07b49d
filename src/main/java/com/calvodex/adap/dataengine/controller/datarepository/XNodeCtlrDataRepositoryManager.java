/*
 * Builds the controller's in-memory registry of data repositories from the repository
 * configuration file, and pushes each change out to the nodes. Every mutating entry point takes
 * one shared lock, reloads the file, changes the loaded copy, and rebuilds the registry through a
 * validation pass. Only then does it notify the nodes. The registry is a map keyed by lowercase
 * repository name, and the whole map is swapped at once.
 */
package com.calvodex.adap.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile.DataRepositoryBean;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.adap.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class XNodeCtlrDataRepositoryManager extends CtlrDataRepositoryManager {
	
	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
	/**
	 * Keyed by repository name lowercased, so "Audit" and "audit" are the same entry; the whole
	 * map is replaced on each rebuild rather than edited in place.
	 */
	private ConcurrentHashMap<String, CtlrDataRepository> dataRepositoryMap = new ConcurrentHashMap<>();
	/**
	 * Serializes load, create, delete and update so two reload-modify-rebuild cycles cannot
	 * interleave; getDataRepositoriesAsJSON and getDataRepositoryMap do not take it.
	 */
	private final Object data_repository_lock = new Object();

	public XNodeCtlrDataRepositoryManager() throws Exception {
		// Loads eagerly, so an unreadable configuration file or a duplicate name makes
		// construction itself throw.
		loadDataRepositories();
	}

	@Override
	public void loadDataRepositories() throws Exception {

		synchronized (data_repository_lock) {
			
			// getting dr info
			File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();	
			LOGGER.info("Loading DataRepository info from : "+confFile.getAbsolutePath());
			XNodeDRConfFile drFileObj = XNodeDRConfFile.load(confFile);
			
			// updating dr
			updateDataRepositories(drFileObj.getDataRepositories());
		}	
	}

	@Override
	public void createDataRepository(JSONObject dataRepoObj) throws Exception {

		synchronized (data_repository_lock) {
			
			// info
			LOGGER.info("CREATING DataRepository...");
			
			// checking if new dr is already added?
			if (checkIfDataRepositoryExists(dataRepoObj.getString("repository_name"))) {
				// The duplicate test uses the in-memory map, not the freshly loaded file, and
				// ignores case.
				throw new Exception("Trying to add duplicate DataRepository entry : " + dataRepoObj.getString("repository_name"));
			}
						
			File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();			
			XNodeDRConfFile drFileObj = XNodeDRConfFile.load(confFile);
			
			// adding new dr
			DataRepositoryBean bean = DataRepositoryBean.load(dataRepoObj);
			drFileObj.add(bean);
			// The registry is rebuilt before the nodes are told; if validation or schema lookup
			// throws here, syncDR is never reached.
			updateDataRepositories(drFileObj.getDataRepositories());
			// Sends the complete repository list, not just the added entry.
			DE.DR().nodeActions().syncDR(drFileObj.toJSON());
		}
	}
	
	@Override
	public void deleteDataRepository(String dataRepoName) throws Exception {
		
		synchronized (data_repository_lock) {
			
			// info
			LOGGER.info("DELETING DataRepository : " + dataRepoName);
			
			// loading & updating
			File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();			
			XNodeDRConfFile drFileObj = XNodeDRConfFile.load(confFile);
			// The name is passed exactly as given; no lowercasing is done here, unlike the
			// registry lookups.
			drFileObj.delete(dataRepoName);
			updateDataRepositories(drFileObj.getDataRepositories());
			DE.DR().nodeActions().syncDR(drFileObj.toJSON());
		}
	}

	@Override
	public void updateDataRepository(JSONArray repoList) throws Exception {

		synchronized (data_repository_lock) {
			
			// getting dr info
			File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();			
			LOGGER.info("UPDATING DataRepository info...");
			XNodeDRConfFile drFileObj = XNodeDRConfFile.load(confFile);
			
			// updating dr with req
			drFileObj.update(repoList);
			updateDataRepositories(drFileObj.getDataRepositories());
			
			// signalling nodes
			DE.DR().nodeActions().updateDR(repoList);
		}
	}
	
	@Override
	public JSONArray getDataRepositoriesAsJSON() throws Exception {
		
		File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
		LOGGER.info("Reading DataRepository info from : "+confFile.getAbsolutePath());
		// Reads the file on every call instead of serving the cached map, so the result reflects
		// the file at call time.
		XNodeDRConfFile drFileObj = XNodeDRConfFile.load(confFile);
		JSONArray repoObj = drFileObj.toJSON();
		return repoObj;
	}
	
	@Override
	public ConcurrentHashMap<String, CtlrDataRepository> getDataRepositoryMap() {
		return this.dataRepositoryMap;
	}
	
	private void updateDataRepositories(List<DataRepositoryBean> drList) throws Exception {

		// Runs before any map is built, so a duplicate leaves the current registry untouched.
		validateDataRepositories(drList);
		
		// ALL datarepo map
		ConcurrentHashMap<String, CtlrDataRepository> newDataRepositoryMap = new ConcurrentHashMap<>();
		
		// looping & logging each drs
		for (DataRepositoryBean datarepository:drList) {
			// The new map stays private until the loop completes, so a failure part-way through
			// (for example in getDRSchema) keeps the old registry in place.
			newDataRepositoryMap.put(datarepository.repositoryName().toLowerCase(), new XNodeCtlrDataRepository(datarepository, getDRSchema(datarepository.schemaName())));
			datarepository.logDataRepositoryInfo();
		}
		
		// updating member var
		this.dataRepositoryMap= newDataRepositoryMap;
	}
	
	private void validateDataRepositories(List<DataRepositoryBean> drList) throws Exception {

		// DR names seen so far (lowercase)
		HashMap<String, Integer> duplicateCheckMap = new HashMap<>();

		// looping & checking each dr for duplicates
		for (DataRepositoryBean datarepository : drList) {

			if (duplicateCheckMap.containsKey(datarepository.repositoryName().toLowerCase())) {
				// Names are compared lowercased, so a list holding "Logs" and "LOGS" fails on the
				// second one.
				throw new Exception("Trying to add duplicate DataRepository entry : " + datarepository.repositoryName());
			}

			duplicateCheckMap.put(datarepository.repositoryName().toLowerCase(), 0);
		}		
	}
	
	private boolean checkIfDataRepositoryExists(String dataRepoName) throws Exception {
		// Lowercases the input to match how keys are stored.
		return dataRepositoryMap.containsKey(dataRepoName.toLowerCase());
	}
	
}
