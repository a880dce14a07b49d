/*
 * Keeps a map from repository name to ElasticCtlrDataRepository, built from the Elastic conf file.
 * The constructor fills the map and then loads every repository's block info. updateDataRepository
 * merges a JSON list into the conf, rebuilds all repository objects and loads block info again.
 * The map reference is replaced as a whole, so readers see either the old map or the new one,
 * never a half-built map. Creating or deleting a single repository is not supported and throws.
 */
package com.calvodex.adap.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.ElasticDRConfFile;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds one ElasticCtlrDataRepository per entry in the conf file. Each repository's block info is
 * loaded at construction and again after every update.
 */
public class ElasticCtlrDataRepositoryManager extends CtlrDataRepositoryManager {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    /**
     * volatile because updateElasticDataRepositories swaps in a new map; callers that still hold
     * the old map keep the old repository objects.
     */
    private volatile ConcurrentHashMap<String, CtlrDataRepository> dataRepositoryMap;

    public ElasticCtlrDataRepositoryManager() throws Exception {
        this.dataRepositoryMap = new ConcurrentHashMap<String, CtlrDataRepository>();
        loadDataRepositories();
        // Must follow loadDataRepositories, since fetchBlockInfo runs on the repositories that
        // step creates.
        fetchBlockInfoOfAll();
    }

    private void fetchBlockInfoOfAll() throws Exception {
        ArrayList<CtlrDataRepository> repos = getDataRepositories();
        for (CtlrDataRepository repo : repos) {
            ((ElasticCtlrDataRepository) repo).fetchBlockInfo();
        }
    }

    @Override
    public void loadDataRepositories() throws Exception {
        File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
        LOGGER.info("Loading DataRepository info from : " + confFile.getAbsolutePath());
        ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);
        updateElasticDataRepositories(drFileObj.getDataRepositories());
    }

    @Override
    public void createDataRepository(JSONObject dataRepoObj) throws Exception {
        throw new Exception("CREATE DataRepository for elastic not implemented!");
    }

    @Override
    public void deleteDataRepository(String dataRepoName) throws Exception {
        throw new Exception("DELETE DataRepository for elastic not implemented!");
    }

    @Override
    public void updateDataRepository(JSONArray repoList) throws Exception {
        // Reloads the conf file from disk each time, instead of starting from the objects in
        // memory.
        File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
        LOGGER.info("UPDATING DataRepository info...");
        ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);
        // The merged config is applied by rebuilding every repository object. fetchBlockInfo is
        // run again here so the new objects get their block map.
        drFileObj.update(repoList);
        updateElasticDataRepositories(drFileObj.getDataRepositories());
        fetchBlockInfoOfAll();
    }

    @Override
    public JSONArray getDataRepositoriesAsJSON() throws Exception {
        // Reads the file, so the result shows what is on disk rather than the live map.
        File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
        LOGGER.info("Reading DataRepository info from : " + confFile.getAbsolutePath());
        ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);
        JSONArray repoObj = drFileObj.toJSON();
        return repoObj;
    }

    @Override
    public ConcurrentHashMap<String, CtlrDataRepository> getDataRepositoryMap() {
        return dataRepositoryMap;
    }

    /**
     * The whole new map is built before it is assigned, so an exception part way through leaves
     * the old map in use. A repeated repository name keeps the later bean.
     */
    private void updateElasticDataRepositories(List<ElasticDRConfFile.DataRepositoryBean> drList) throws Exception {
        ConcurrentHashMap<String, CtlrDataRepository> newMap = new ConcurrentHashMap<String, CtlrDataRepository>();
        for (ElasticDRConfFile.DataRepositoryBean datarepository : drList) {
            // Each repository is given the schema looked up by the name its bean declares.
            newMap.put(datarepository.repositoryName(), new ElasticCtlrDataRepository(datarepository, getDRSchema(datarepository.schemaName())));
            datarepository.logDataRepositoryInfo();
        }
        dataRepositoryMap = newMap;
    }
}
