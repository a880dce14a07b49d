/*
 * Builds and holds the map of Elastic data repositories from the repository configuration file.
 * Construction loads that file, creates one ElasticCtlrDataRepository per configured bean with its
 * named schema, and then reads every repository's block info. updateDataRepository applies JSON
 * changes to the loaded configuration and repeats the same build-then-read sequence. The map is
 * built fresh each time and then swapped in whole, so the object returned earlier by
 * getDataRepositoryMap keeps its old contents.
 */
package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.ElasticDRConfFile;
import com.calvodex.dataengine.controller.AdapEnvironment;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElasticCtlrDataRepositoryManager extends CtlrDataRepositoryManager
{
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    private ConcurrentHashMap<String, CtlrDataRepository> dataRepositoryMap=new ConcurrentHashMap<>();
    
    public ElasticCtlrDataRepositoryManager() throws Exception
    {
        // Repositories must exist before block info can be read for them.
        loadDataRepositories();
        fetchBlockInfoOfAll();
    }

    private void fetchBlockInfoOfAll() throws Exception
    {
        ArrayList<CtlrDataRepository> repos = this.getDataRepositories();
        for(CtlrDataRepository repo : repos)
        {
            ((ElasticCtlrDataRepository) repo).fetchBlockInfo();
        }
    }

    @Override
    public void loadDataRepositories() throws Exception
    {
        File confFile=AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
        LOGGER.info("Loading DataRepository info from : "+confFile.getAbsolutePath());
        ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);
        updateElasticDataRepositories(drFileObj.getDataRepositories());
    }

    @Override
    public void createDataRepository(JSONObject dataRepoObj) throws Exception
    {
        // Creating and deleting repositories always throw here; changes go through
        // updateDataRepository.
        throw new Exception("CREATE DataRepository for elastic not implemented!");
         
    }

    @Override
    public void deleteDataRepository(String dataRepoName) throws Exception
    {
        throw new Exception("DELETE DataRepository for elastic not implemented!");
    }

    /**
     * Applies the changes to the configuration loaded from file, then rebuilds every repository
     * object. Block info is read again for each new repository object.
     */
    @Override
    public void updateDataRepository(JSONArray repoList) throws Exception    
    {
        File confFile=AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
        LOGGER.info("UPDATING DataRepository info...");
        ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);
        drFileObj.update(repoList);
        updateElasticDataRepositories(drFileObj.getDataRepositories());        
        // New repository objects start with no blockMap, so block info has to be read again after
        // the rebuild.
        fetchBlockInfoOfAll();
    }

    @Override
    public JSONArray getDataRepositoriesAsJSON() throws Exception    
    {
        File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
        LOGGER.info("Reading DataRepository info from : "+confFile.getAbsolutePath());
        ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);
        JSONArray repoObj = drFileObj.toJSON();
        return repoObj;
    }

    @Override
    public ConcurrentHashMap<String, CtlrDataRepository> getDataRepositoryMap()
    {
        return this.dataRepositoryMap;
    }
    
    /**
     * The map is keyed by repositoryName, so if two beans share a name, the later one replaces the
     * earlier. Each schema is resolved by name while the map is being built.
     */
    private void updateElasticDataRepositories(List<ElasticDRConfFile.DataRepositoryBean> drList) throws Exception
    {
        ConcurrentHashMap<String, CtlrDataRepository> newMap = new ConcurrentHashMap<>();
        for(ElasticDRConfFile.DataRepositoryBean datarepository : drList)
        {
            newMap.put(datarepository.repositoryName(), 
                            new ElasticCtlrDataRepository( datarepository, this.getDRSchema(datarepository.schemaName() )) ) ;
            datarepository.logDataRepositoryInfo() ;
        }
        dataRepositoryMap = newMap;
    }
}
