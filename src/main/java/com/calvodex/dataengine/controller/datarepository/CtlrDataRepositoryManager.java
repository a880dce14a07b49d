/*
 * Loads repository schemas from the schema directory into a shared static map, and finds
 * repositories in the map that each engine-specific subclass supplies. The constructor records the
 * configured engine before it loads schemas, because the engine value picks which DRSchema class
 * parses each file. After all files are read, a check across schemas rejects any field name used
 * with two data types. Lookups come in two styles: some throw NoSuchElementException, and the
 * IfExists variants return null. Both styles match repository names in lowercase and legacy table
 * names ignoring case.
 */
package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.adap.dataengine.commons.datarepository.DRSchema;
import com.calvodex.adap.dataengine.commons.datarepository.ElasticDRSchema;
import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRSchema;
import com.calvodex.dataengine.controller.AdapEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CtlrDataRepositoryManager {
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    /**
     * Static and overwritten by every constructor call, so all instances share the most recent
     * engine setting.
     */
    private static String deEngine = null;

    // <schema-name> -> DRSchema

    private static ConcurrentHashMap<String, DRSchema> schemaMap;

    static {
        schemaMap = new ConcurrentHashMap<>();
    }

    /**
     * The assignment must come before loadDRSchemas, which reads deEngine to choose between
     * XNodeDRSchema and ElasticDRSchema.
     */
    public CtlrDataRepositoryManager() throws Exception {
        CtlrDataRepositoryManager.deEngine = AdapEnvironment.DE_ENGINE.value();
        loadDRSchemas();
    }
    /**
     * This method loads the DataRepository configurations.
     * 
     * @throws Exception if an error occurs while loading the configurations.
     */
    protected abstract void loadDataRepositories() throws Exception;

    /**
     * Creates a new DataRepository from the specified JSON.
     * 
     * @param repositoryJson is the JSONObject from which the DataRepository should be initiated.
     * @throws Exception For any error
     */
    public abstract void createDataRepository(JSONObject repositoryJson) throws Exception;

    /**
     * Deletes the DataRepository identified by the specified name.
     * 
     * @param repositoryName is the name of the specified DataRepository to be deleted.
     * @throws Exception For any error
     */
    public abstract void deleteDataRepository(String repositoryName) throws Exception;

    /**
     * Updates DataRepositories from the specified JSON.
     * 
     * @param repositoryManagerJson is the JSONArray from which DataRepository should be updated.
     * @throws Exception For any error
     */
    public abstract void updateDataRepository(JSONArray repositoryManagerJson) throws Exception;

    /**
     * Returns jsonArray of persisted datarepositories
     * 
     * @return JSONArray
     * @throws Exception
     */
    public abstract JSONArray getDataRepositoriesAsJSON() throws Exception;

    /**
     * getDataRepository looks up keys in lowercase, so entries are expected under lowercase
     * repository names.
     */
    public abstract ConcurrentHashMap<String, CtlrDataRepository> getDataRepositoryMap();

    /**
     * Throws NoSuchElementException when the repository is unknown, rather than returning null.
     */
    public DRIndexField getDataRepositoryIndexField(String repoName, String fieldName) {
        return getDataRepository(repoName).getIndexField(fieldName);
    }

    public void loadDRSchemas() throws Exception {
        File schemasFolder = AdapEnvironment.DE_E_DR_SCHEMA_DIR.value().toFile();
        if(!schemasFolder.exists()) {
            schemasFolder.mkdirs();
        }

        // A fresh map is assigned before any file is read, so schemas whose files were removed
        // from disk disappear on reload.
        schemaMap = new ConcurrentHashMap<>();

        // If the path exists but is not a directory, nothing is loaded and the exception below is
        // thrown.
        if(schemasFolder.isDirectory()) {
            // Lists every entry in the directory, not only .json files; unparsable entries are
            // logged and skipped by the catch below.
            File[] schemaFileList = schemasFolder.listFiles();
            BufferedReader br = null;
            // schemaFile -> <schema-name>.json
            for (File schemaFile : schemaFileList) {
                // Each file is parsed in its own try block, so one malformed file is logged and
                // skipped without stopping the rest.
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(schemaFile)));
                    StringBuilder fileStr = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which is harmless for JSON
                        // whitespace.
                        fileStr.append(line);
                    }

                    JSONObject fileContentObj = new JSONObject(fileStr.toString());
                    DRSchema schemaObj;
                    // Only "xnode", ignoring case, selects XNodeDRSchema; every other engine value
                    // uses ElasticDRSchema.
                    if(deEngine.equalsIgnoreCase("xnode")){
                        // Example: "orders.json" yields the schema name "orders".
                        schemaObj = new XNodeDRSchema(schemaFile.getName().replace(".json",""), fileContentObj);
                    } else {
                        schemaObj = new ElasticDRSchema(schemaFile.getName().replace(".json",""), fileContentObj);
                    }

                    // Keyed by the name the schema reports, so a later file with the same name
                    // replaces an earlier one.
                    schemaMap.put(schemaObj.getSchemaName(), schemaObj);
                    LOGGER.info("LOADED : DataRepository Schema '"+schemaFile.getName()+"'");
                } catch (Exception e) {
                    LOGGER.severe("EXCEPTION : Error while parsing Schema file '" + schemaFile.getName() + "'");
                    e.printStackTrace();
                } finally {
                    if(br!=null) {
                        br.close();
                    }
                }
            }
            // Runs after the loop so that it sees every loaded schema, and its exception
            // propagates out of loadDRSchemas with the map already filled.
            checkFieldWithMultipleDataTypes();
        }
        else {
            throw new Exception("Schema '"+AdapEnvironment.DE_E_DR_SCHEMA_DIR.value()+"' file path does not exist!");
        }
    }

    /**
     * Field names are compared in lowercase across all schemas, and data types with exact equals.
     * Example: "Host" as string in one schema and "host" as integer in another throws. The schema
     * named in the message depends on the map's iteration order.
     */
    private void checkFieldWithMultipleDataTypes() throws Exception {
        HashMap<String, String> valMap = new HashMap<>();

        for(DRSchema schema: schemaMap.values()) {
            ArrayList<DRIndexField> fieldList = schema.getIndexFields();
            for(DRIndexField field: fieldList) {
                if(valMap.containsKey(field.getFieldName().toLowerCase()) && !valMap.get(field.getFieldName().toLowerCase()).equals(field.getDataType())) {
                    LOGGER.severe("EXCEPTION : Field with multiple datatypes detected! "+schema.getSchemaName()+"."+field.getFieldName());
                    throw new Exception("Field with multiple datatypes detected! "+schema.getSchemaName()+"."+field.getFieldName());
                }
                valMap.put(field.getFieldName().toLowerCase(), field.getDataType());
            }
        }
    }

    /**
     * Exact, case-sensitive lookup by schema name; it throws instead of returning null.
     */
    public DRSchema getDRSchema(String schemaName) {
        DRSchema schema = schemaMap.get(schemaName);
        if(schema==null) {
            throw new NoSuchElementException("Schema '"+schemaName+"' not found!");
        }
        return schema;
    }

    /**
     * Reads the files from disk again instead of using schemaMap. Keys are full file names
     * including ".json". Unlike loadDRSchemas, there is no catch, so one unparsable file aborts
     * the whole call.
     */
    public JSONObject getDRSchemasAsJSON() throws Exception {
        JSONObject schemaObjs = new JSONObject();
        File schemasFolder = AdapEnvironment.DE_E_DR_SCHEMA_DIR.value().toFile();

        if(!schemasFolder.exists()) {
            schemasFolder.mkdirs();
        }

        if(schemasFolder.isDirectory()) {
            File[] schemaFileList = schemasFolder.listFiles();
            BufferedReader br = null;
            // schemaFile -> <schema-name>.json
            for (File schemaFile : schemaFileList) {
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(schemaFile)));
                    StringBuilder fileStr = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        fileStr.append(line);
                    }

                    JSONObject fileContentObj = new JSONObject(fileStr.toString());
                    schemaObjs.put(schemaFile.getName(), fileContentObj);
                } finally {
                    if(br!=null) {
                        br.close();
                    }
                }
            }
        }
        return schemaObjs;
    }

    /**
     * Returns the CtlrDataRepository object that is identified by the specified name.
     * 
     * If a repository with the specified name is not found in the repository map, an exception is thrown.
     * 
     * @param repositoryName is the name of the specified DataRepository.
     * @return CtlrDataRepository
     * @throws NoSuchElementException if the specified DataRepository not found.
     */
    public CtlrDataRepository getDataRepository(String repositoryName) {

        // A null name throws NullPointerException from toLowerCase.
        CtlrDataRepository repository = this.getDataRepositoryMap().get(repositoryName.toLowerCase());
        if (repository == null) {
            throw new NoSuchElementException("DataRepository for '" + repositoryName + "' not found!");
        }
        return repository;
    }

    /**
     * Linear scan that returns the first repository, in map iteration order, whose legacy table
     * name matches ignoring case.
     */
    public CtlrDataRepository getDataRepositoryByLegacyName(String repositoryName) {
        for(CtlrDataRepository dataRepository : getDataRepositoryMap().values()) {
            String repoLegacyTableName = dataRepository.getLegacyTableName();
            if(repoLegacyTableName!=null && repoLegacyTableName.equalsIgnoreCase(repositoryName)) {
                return dataRepository;
            }
        }
        throw new NoSuchElementException("DataRepository for '" + repositoryName + "' not found!");
    }

    /**
     * Example: "sales_2023" is cut to "sales", while "_x" becomes empty and so returns null.
     */
    public CtlrDataRepository getDataRepositoryWithPrefixIfExists(String repositoryName) {
        if(repositoryName == null || repositoryName.isEmpty()) {
            return null;
        }

        int indexOfUnderscore = repositoryName.indexOf("_");
        if(indexOfUnderscore >= 0) {
            repositoryName = repositoryName.substring(0,indexOfUnderscore);
        }

        return getDataRepositoryIfExists(repositoryName);
    }

    /**
     * Tries the lowercase repository name first, then falls back to a legacy-name scan; it returns
     * null where getDataRepository would throw.
     */
    public CtlrDataRepository getDataRepositoryIfExists(String repositoryName) {
        if(repositoryName == null || repositoryName.isEmpty()) {
            return null;
        }

        CtlrDataRepository dataRepo = this.getDataRepositoryMap().get(repositoryName.toLowerCase());
        if (dataRepo != null) {
            return dataRepo;
        }

        for(CtlrDataRepository dataRepository : getDataRepositoryMap().values()) {
            String repoLegacyTableName = dataRepository.getLegacyTableName();
            if(repoLegacyTableName!=null && repoLegacyTableName.equalsIgnoreCase(repositoryName)) {
                return dataRepository;
            }
        }

        return null;
    }

    /**
     * Also returns true when the argument matches a repository name, because it uses the same
     * two-step lookup.
     */
    public boolean hasDataRepositoryForLegacyTable(String legacyTableName) {
        return getDataRepositoryIfExists(legacyTableName) !=null;
    }
    
    /**
     * Returns all the CtlrDataRepository objects in the repository map.
     * 
     * @return ArrayList of CtlrDataRepository objects.
     */
    public ArrayList<CtlrDataRepository> getDataRepositories() {
        // A new list, so later changes to the map do not affect it.
        return new ArrayList<>(this.getDataRepositoryMap().values());
    }

    /**
     * Unknown repositories give false; the state must equal "ENABLED" ignoring case, and a null
     * state throws NullPointerException.
     */
    public boolean isEnabled(String repositoryName) throws Exception {
        CtlrDataRepository dataRepository = getDataRepositoryIfExists(repositoryName);
        return dataRepository != null && dataRepository.getRepositoryState().equalsIgnoreCase("ENABLED");
    }
}
