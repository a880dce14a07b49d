/*
 * Keeps the node's data repository state in static fields: schemas read from the schema directory,
 * repository objects built from the repository conf file, and the current archive location.
 * Startup loads schemas, then repositories, then archive locations, and each sync or update
 * handler redoes one of those steps from request data. The schema map and the repository map are
 * replaced whole by a freshly built map, so a lookup sees the old set or the new one, never a mix.
 * The remaining request handlers look repositories up by name, ignoring case, and merge or sum
 * their per-repository answers into one JSON reply.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.adap.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.adap.dataengine.commons.datarepository.DRSchema;
import com.calvodex.adap.dataengine.commons.datarepository.DRType;
import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRSchema;
import com.calvodex.adap.dataengine.commons.lucene.LuceneAnalyzer;
import com.calvodex.adap.dataengine.xnode.bootstrap.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataRepositoryManager {

    /**
     * Both directories are made absolute and normalized and given a trailing separator, so a name
     * can be appended directly; a relative setting such as "data/main" becomes something like
     * "/srv/xnode/data/main/" under the working directory.
     */
    public static final String DE_MAIN_DATA_DIR = Environment.XNODE_DATA_MAIN_DIR.<Path>value().toAbsolutePath().normalize().toString() + File.separator;
    public static final String DE_ARCHIVE_DATA_DIR = Environment.XNODE_DATA_ARCHIVE_DIR.<Path>value().toAbsolutePath().normalize().toString() + File.separator;
    
    private static final Logger LOGGER = LogManager.getLogger("DataRepository");
    
    /**
     * Schema names are stored as given, so getDRSchema lookups are case-sensitive; loadDRSchemas
     * and syncDRSchemas replace this map whole.
     */
    private static ConcurrentHashMap<String, DRSchema> schemaMap = new ConcurrentHashMap<>();
    /**
     * Keys are lower-cased repository names. Only updateInternalDataRepositories replaces the map,
     * under data_repo_lock, while readers use it without taking the lock.
     */
    private static ConcurrentHashMap<String, DataRepository> dataRepositoryMap = new ConcurrentHashMap<>();
    /**
     * Set by loadArchiveLocations and replaced by syncArchiveLocations and
     * updateCurrentArchiveLocationBlockCount; the non-clean sync path and getArchiveLocations need
     * it loaded first.
     */
    private static ArchiveLocationsConfFile archiveLocationsHandler;
    /**
     * Copy of the handler's current location, which updateArchiveLocations pushes to every
     * repository.
     */
    private static String currentArchiveLocation = null;
    
    /**
     * Guards only updateInternalDataRepositories, so two repository reloads cannot interleave
     * their add, update and drop steps.
     */
    private static volatile Object data_repo_lock = new Object();

    /**
     * Returns true or throws, since status is never set to false. The order matters: repositories
     * must exist before loadArchiveLocations hands each of them the current archive location.
     */
    protected static boolean initDataRepositoryManager() throws Exception {
        boolean status = true;
        
        loadDRSchemas();
        loadDataRepositories();
        loadArchiveLocations();
        
        return status;
    }
    
    /**
     * Throws NoSuchElementException for an unknown repository name; the result of getIndexField is
     * passed back unchanged.
     */
    public static DRIndexField getDataRepositoryIndexField(String repoName, String fieldName) {
        return getDataRepository(repoName).getIndexField(fieldName);
    }
    
    /**
     * Creates the schema directory if it is missing and parses each file in it as one JSON object
     * named after the file without ".json", so "firewall.json" becomes schema "firewall". A file
     * that cannot be read or parsed is logged and skipped, so it does not stop the rest; after the
     * loop the datatype conflict check can still throw.
     */
    public static void loadDRSchemas() throws Exception {
        File schemasFolder = Environment.XNODE_DR_SCHEMA_DIR.<Path>value().toFile();
        
        if (!schemasFolder.exists()) {
            schemasFolder.mkdirs();
        }
        
        // A fresh map on every call drops schemas whose files were removed. It is filled in place
        // during the loop, so lookups made meanwhile see a partial set.
        schemaMap = new ConcurrentHashMap<>();
        
        if(schemasFolder.isDirectory()) {
            File[] schemaFileList = schemasFolder.listFiles();
            BufferedReader br = null;
            for(File schemaFile : schemaFileList) {
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(schemaFile)));
                    
                    StringBuilder fileStr = new StringBuilder();
                    String line; 
                    // Lines are joined without separators, which JSON parsing tolerates because
                    // line breaks only appear as whitespace between tokens.
                    while((line = br.readLine()) != null) {
                        fileStr.append(line);
                    }
                    JSONObject fileContentObj = new JSONObject(fileStr.toString());
                    DRSchema schema = new XNodeDRSchema(schemaFile.getName().replace(".json", ""), fileContentObj);
                    schemaMap.put(schema.getSchemaName(), schema);
                    LOGGER.info("LOADED : DataRepository Schema '"+schemaFile.getName()+"'");
                }
                catch(Exception e) {
                    LOGGER.error("EXCEPTION : Error while parsing Schema file '"+schemaFile.getName()+"'");
                    e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
                }
                finally {
                    // Closes the reader opened for this file whether parsing succeeded or not.
                    if(br != null)
                        br.close();
                }
            }
            // Throws if two loaded schemas give the same field name different datatypes.
            checkFieldWithMultipleDataTypes();
        }
        else {
            // Reached when the path exists but is not a directory, or when it could not be
            // created.
            throw new Exception("Schema '"+Environment.XNODE_DR_SCHEMA_DIR.value()+"' file path does not exist!");
        }
    }
    
    /**
     * Writes each entry of the request's schema object to a file named by its key, after every
     * existing schema file has been deleted, and builds the schemas from the same JSON. On success
     * it returns {"error_code":0}; failures reach the caller as exceptions.
     */
    public static JSONObject syncDRSchemas(DataRepositoryActionRequest request) throws Exception {
        JSONObject jResponse = new JSONObject();
        JSONObject jSchemas = request.drSchemaListObj();
        
        File schemasFolder = Environment.XNODE_DR_SCHEMA_DIR.<Path>value().toFile();
        // A new map is built and swapped in once every file is written, so schema lookups keep
        // seeing the previous schemas until then. An exception part-way through leaves the
        // previous map in place.
        ConcurrentHashMap<String, DRSchema> newSchemaMap = new ConcurrentHashMap<>();
        Path schemaDir = Environment.XNODE_DR_SCHEMA_DIR.<Path>value().toAbsolutePath().normalize();
        Iterator keyIterator = jSchemas.keys();
        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            Path schemaPath = schemaDir.resolve(key).normalize();
            // Resolving against the normalized schema directory and requiring the result to stay
            // under it rejects keys such as "../x" that would write outside it. A key that
            // resolves to the directory itself, such as "" or ".", is also rejected. Every key is
            // checked before any file is deleted.
            if(!schemaPath.startsWith(schemaDir) || schemaPath.equals(schemaDir)) {
                throw new IllegalArgumentException("Invalid schema file name '"+key+"'");
            }
        }
        
        if (!schemasFolder.exists()) {
            schemasFolder.mkdirs();
        }
        
        if(schemasFolder.isDirectory()) {
            File[] schemaFileList = schemasFolder.listFiles();
            
            // Every file in the directory is removed, so schemas absent from the request disappear
            // from disk.
            for(File schemaFile : schemaFileList) {
                schemaFile.delete();
            }
        }
        
        Iterator iterator = jSchemas.keys();
        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            
            Path schemaPath = schemaDir.resolve(key).normalize();
            
            // The key is used as the file name unchanged; toString(2) pretty-prints with a
            // two-space indent.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(schemaPath.toFile())));
            bw.write(jSchemas.getJSONObject(key).toString(2));
            bw.close();

            // ".json" is stripped from the key, so "firewall.json" becomes schema "firewall", the
            // same naming as loadDRSchemas.
            DRSchema schema = new XNodeDRSchema(key.replace(".json", ""), jSchemas.getJSONObject(key));
            newSchemaMap.put(schema.getSchemaName(), schema);
            LOGGER.info("SYNCHED : DataRepository Schema '"+key+"'");
        }
        schemaMap = newSchemaMap;
        // Checks the newly installed schemas; a field with conflicting datatypes ends the call
        // with an exception instead of the success reply.
        checkFieldWithMultipleDataTypes();
        jResponse.put("error_code", 0);
        return jResponse;
    }
    
    /**
     * Field names are compared ignoring case and datatype strings exactly, across all schemas and
     * within one schema. For example, "SrcIP" as "string" in one schema and "srcip" as "ip" in
     * another throws, while the same name twice with the same type passes.
     */
    private static void checkFieldWithMultipleDataTypes() throws Exception {
        HashMap<String, String> valMap = new HashMap<>();
        
        for(DRSchema schema : schemaMap.values()) {
            ArrayList<DRIndexField> fieldList = schema.getIndexFields();
            
            for(DRIndexField field : fieldList) {
                if(valMap.containsKey(field.getFieldName().toLowerCase()) && !valMap.get(field.getFieldName().toLowerCase()).equals(field.getDataType())) {
                    LOGGER.error("EXCEPTION : Field with multiple datatypes detected! "+schema.getSchemaName()+"."+field.getFieldName());
                    throw new Exception("Field with multiple datatypes detected! "+schema.getSchemaName()+"."+field.getFieldName());
                }
                
                valMap.put(field.getFieldName().toLowerCase(), field.getDataType());
            }
        }
    }

    /**
     * Exact-case lookup that throws NoSuchElementException instead of returning null.
     */
    public static DRSchema getDRSchema(String schemaName) {
        DRSchema schema = schemaMap.get(schemaName);
        
        if(schema == null) {
            throw new NoSuchElementException("Schema '"+schemaName+"' not found!");
        }
        
        return schema;
    }
    
    /**
     * Returns the one datatype a field has across the given repositories, skipping those without
     * the field. It returns null if none has it or the list is empty. Types long, missing, long
     * give long; long then string throws IllegalStateException.
     */
    public static DRFieldDataType getFieldType(String fieldName, List<DataRepository> list){
        DRFieldDataType drFieldType = null ;
        
        for (DataRepository dataRepository : list) {
            
            DRIndexField drField = dataRepository.getIndexField(fieldName);
            
            if (drField != null) {
                String fieldType = drField.getDataType() ;
                DRFieldDataType curDRrFieldType = DRFieldDataType.get(fieldType) ;
                if(drFieldType != null && drFieldType != curDRrFieldType ) {
                    throw new IllegalStateException("Found different datatypes["+drFieldType +", "+ curDRrFieldType  + "] for field - " + fieldName + "!"); 
                }
                drFieldType = curDRrFieldType ;
            }
            
        }
        
        return drFieldType ;
    }
    
    /**
     * Reads the repository conf file and reconciles the live repositories with its entries.
     */
    public static void  loadDataRepositories() throws Exception {
        
        File datarepositoryFile = Environment.XNODE_DR_CONF_FILE.<Path>value().toFile() ; 
        LOGGER.info("Loading DataRepository info from : " + datarepositoryFile.getAbsolutePath());
        
        XNodeDRConfFile drFileObj = XNodeDRConfFile.load(datarepositoryFile) ;
        
        updateInternalDataRepositories(drFileObj.getDataRepositories()) ;
    }
    
    /**
     * Passes the conf file and the request's repository list together to XNodeDRConfFile.load,
     * then reconciles the live repositories with the result.
     */
    public static JSONObject syncDataRepositories(DataRepositoryActionRequest request) throws Exception {
        
        File datarepositoryFile = Environment.XNODE_DR_CONF_FILE.<Path>value().toFile() ; 
        LOGGER.info("Synching DataRepository info to : " + datarepositoryFile.getAbsolutePath());
        
        JSONObject jResponse = new JSONObject();
        XNodeDRConfFile drFileObj = XNodeDRConfFile.load(datarepositoryFile,request.dataRepositoryList()) ; 
        
        updateInternalDataRepositories(drFileObj.getDataRepositories()) ;

        jResponse.put("error_code", 0);
        return jResponse;
    }
    
    /**
     * Unlike syncDataRepositories, it loads the conf file as it is and then applies the request's
     * list through update before reconciling.
     */
    public static JSONObject updateDataRepositories(DataRepositoryActionRequest request) throws Exception {
        
        File datarepositoryFile = Environment.XNODE_DR_CONF_FILE.<Path>value().toFile() ; 
        LOGGER.info("Updating DataRepository info to : " + datarepositoryFile.getAbsolutePath());
        
        JSONObject jResponse = new JSONObject();
        XNodeDRConfFile drFileObj = XNodeDRConfFile.load(datarepositoryFile) ; 
        
        drFileObj.update(request.dataRepositoryList());
        
        updateInternalDataRepositories(drFileObj.getDataRepositories()) ;

        jResponse.put("error_code", 0);
        return jResponse;
    }
    
    /**
     * A single entry "all", in any case, returns only the size of the whole main data directory
     * with no per-repository keys. Otherwise it returns each named repository's size and their
     * sum: ["a","b"] with sizes 10 and 5 gives {"dr_disk_size":{"a":10,"b":5,"total_size":15}}. An
     * unknown name throws NoSuchElementException.
     */
    public static JSONObject fetchDRMainBlocksDiskSize(DataRepositoryActionRequest request) throws Exception {
        JSONArray repoNames = request.dataRepositoryList();
        JSONObject sizeList = new JSONObject();
        long totalSize = 0;
        
        if(repoNames.length() == 1 && repoNames.getString(0).equalsIgnoreCase("all")) {
            totalSize = FileUtils.sizeOf(Environment.XNODE_DATA_MAIN_DIR.<Path>value().toFile());
        }
        else {
            for(int i = 0; i < repoNames.length(); i++) {
                DataRepository dataRepository = getDataRepository(repoNames.getString(i));
                long size = dataRepository.getMainBlocksDiskSize();

                sizeList.put(repoNames.getString(i), size);
                
                totalSize += size;
            }
        }
        
        sizeList.put("total_size", totalSize);
        return new JSONObject().put("dr_disk_size", sizeList);
    }
    
    public static JSONObject fetchDRMainBlocksDiskSizeOlderThan(DataRepositoryActionRequest request) throws Exception {
        JSONArray repoObjList = request.dataRepositoryList();
        JSONObject sizeList = new JSONObject();
        long totalSize = 0;
        
        for(int i = 0; i < repoObjList.length(); i++) {
            JSONObject repoObj = repoObjList.getJSONObject(i);
            String repoName = repoObj.getString("dr_name");
            // A missing retention_days reads as -1, and -1, even when given explicitly, falls back
            // to the repository's own main block retention; {"dr_name":"a"} with a 30-day
            // retention measures blocks older than 30 days.
            int retentionDays = repoObj.optInt("retention_days", -1);

            DataRepository dataRepository = getDataRepository(repoName);
            retentionDays = retentionDays == -1 ? dataRepository.mainBlockRetentionDays() : retentionDays;
            long size = dataRepository.getMainBlocksDiskSizeOlderThan(retentionDays);

            sizeList.put(repoName, size);
            
            totalSize += size;
        }
        
        sizeList.put("total_size", totalSize);
        return new JSONObject().put("dr_disk_size", sizeList);
    }
    
    /**
     * Builds a new map from drList. A name already present in the current map is updated and
     * whatever update returns is stored; a new name gets an AuditLogDR or a GenericDR depending on
     * its type. A repository in the old map but missing from the list is dropped. Example: current
     * {a,b} and list [A,c] update a, create c, drop b, giving {a,c}.
     */
    private static void updateInternalDataRepositories(List<XNodeDRConfFile.DataRepositoryBean> drList) throws Exception {
        
        synchronized (data_repo_lock) {
            
            ConcurrentHashMap<String, DataRepository> newDataRepositoryMap = new ConcurrentHashMap<>();
            
            
            for (XNodeDRConfFile.DataRepositoryBean dataRepositoryBean : drList) {
                
                // Matched against the old map by lower-cased name, so a change of case in the conf
                // file counts as an update, not a new repository.
                DataRepository dataRepository = dataRepositoryMap.get(dataRepositoryBean.repositoryName().toLowerCase());
                
                if (dataRepository == null) {
                    
                    LOGGER.info("ADD DataRepository :: Going to add DataRepository '" + dataRepositoryBean.repositoryName() + "'");
                    
                    // Adding data repository
                    if(DRType.get(dataRepositoryBean.repositoryType()) == DRType.AUDIT_LOG) {
                        newDataRepositoryMap.put(dataRepositoryBean.repositoryName().toLowerCase(), new AuditLogDR(dataRepositoryBean));
                    }
                    else {
                        newDataRepositoryMap.put(dataRepositoryBean.repositoryName().toLowerCase(), new GenericDR(dataRepositoryBean));
                    }
                    
                    dataRepositoryBean.logDataRepositoryInfo();
                    
                    LOGGER.info("ADD DataRepository :: DataRepository '" + dataRepositoryBean.repositoryName() + "' has been added!");
                }
                else {
                    
                    LOGGER.info("UPDATE DataRepository :: Going to update DataRepository '" + dataRepository.repositoryName() + "'");
                    
                    // Updating data repository
                    newDataRepositoryMap.put(dataRepositoryBean.repositoryName().toLowerCase(), dataRepository.update(dataRepositoryBean));
                    
                    dataRepositoryBean.logDataRepositoryInfo();
                    
                    LOGGER.info("UPDATE DataRepository :: DataRepository '" + dataRepositoryBean.repositoryName() + "' has been updated!");
                }
            }
            
            // Drops run before the new map is installed, so readers can still obtain a dropped
            // repository from the old map until the swap.
            for(DataRepository drRepo : dataRepositoryMap.values()) {
                
                if(!newDataRepositoryMap.containsKey(drRepo.repositoryName().toLowerCase())) {
                    
                    LOGGER.info("DELETE DataRepository :: Going to delete DataRepository '" + drRepo.repositoryName() + "'");
                    
                    // Deleting the data repository
                    deleteDataRepository(drRepo) ;
                    
                    LOGGER.info("DELETE DataRepository :: DataRepository '" + drRepo.repositoryName() + "' has been deleted!");
                }
            }
            
            // Installed only after every add, update and drop has finished; an exception part-way
            // through leaves the old map in place.
            dataRepositoryMap = newDataRepositoryMap ;
          }
        
    }
    
    private static void deleteDataRepository(DataRepository dataRepo) throws Exception {
        dataRepo.drop() ;
    }

    public static DataRepository getDataRepository(String repositoryName) {
        DataRepository repository = dataRepositoryMap.get(repositoryName.toLowerCase());
        if (repository == null) {
            throw new NoSuchElementException("DataRepository for '" + repositoryName + "' not found!");
        }
        return repository;
    }

    public static ConcurrentHashMap<String, DataRepository> getDataRepositories() {
        return dataRepositoryMap;
    }

    /**
     * Merges the per-field analyzers of all repositories; for a field found in several, the later
     * repository in the list wins. Fields with no entry use the keyword lowercase analyzer.
     */
    public static Analyzer getAnalyzerWrapper(List<DataRepository> dataRepositories) throws IOException {
        Map<String, Analyzer> fieldVsAnalyzer = new HashMap<>();
        for (DataRepository dataRepository : dataRepositories) {
            fieldVsAnalyzer.putAll(dataRepository.getFieldVsAnalyzer());
        }

        Analyzer analyzer = new PerFieldAnalyzerWrapper(LuceneAnalyzer.KEYWORD_LOWERCASE.analyzer(), fieldVsAnalyzer);

        return analyzer;
    }
    
    /**
     * Only audit log repositories archive or unload blocks; other repository types are skipped
     * here and in unloadOldArchiveBlocks.
     */
    public static void archiveOldBlocks() throws Exception {
        for(DataRepository dataRepository : dataRepositoryMap.values()) {
            if(dataRepository instanceof AuditLogDR) {
                ((AuditLogDR) dataRepository).archiveOldBlocks();
            }
        }
    }
    
    public static void unloadOldArchiveBlocks() throws Exception {
        for(DataRepository dataRepository : dataRepositoryMap.values()) {
            if(dataRepository instanceof AuditLogDR) {
                ((AuditLogDR) dataRepository).unloadOldArchiveBlocks();
            }
        }
    }
    
    /**
     * Always returns true, whatever each repository's doStop does.
     */
    public static boolean stopDataRepositories() {
        for (DataRepository dataRepository : dataRepositoryMap.values()) {
            dataRepository.doStop();
        }

        return true;
    }
    
    /**
     * Uses &= rather than && so every repository is still closed after one reports failure; the
     * result is true only if all returned true, and true for an empty map.
     */
    public static boolean closeDataRepositories() {
        boolean isClosed = true;
        
        for (DataRepository dataRepository : dataRepositoryMap.values()) {
            isClosed &= dataRepository.doClose();
        }

        return isClosed;
    }

    /**
     * Falls back to the default location when the conf file gives no current one, then pushes the
     * location to every loaded repository, so it must run after loadDataRepositories.
     */
    public static void loadArchiveLocations() throws Exception {
        LOGGER.info("Loading Archive Locations info from : "+Environment.XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE.<Path>value().toFile().getAbsolutePath());
        
        archiveLocationsHandler = ArchiveLocationsConfFile.load();
        currentArchiveLocation = archiveLocationsHandler.getCurrentArchiveLocation();
        if(currentArchiveLocation == null) {
            LOGGER.warn("WARNING : Current Archive Location is null! Loading default location");
            archiveLocationsHandler = ArchiveLocationsConfFile.loadDefaultLocation();
            currentArchiveLocation = archiveLocationsHandler.getCurrentArchiveLocation();
        }
        updateArchiveLocations();
        
        LOGGER.info("Current Archive Location : "+currentArchiveLocation);
    }
    
    public static JSONObject syncArchiveLocations(DataRepositoryActionRequest request) throws Exception {
        LOGGER.info("Synching Archive Locations info to : "+Environment.XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE.<Path>value().toFile().getAbsolutePath());
        
        JSONObject jResponse = new JSONObject();
        // In clean mode the whole list replaces the handler, and a "dataengine" subdirectory is
        // appended to each entry whose state is "current", ignoring case: "/mnt/arch" becomes
        // "/mnt/arch/dataengine" on a system using "/". Otherwise only the first entry is read,
        // given the same suffix and made current on the existing handler.
        boolean clean = request.clean();
        
        if(clean) {
            JSONArray jLocations = request.archiveLocationList();
            int arrLen = jLocations.length();
            for(int i = 0; i < arrLen; i++) {
                JSONObject obj = jLocations.getJSONObject(i);
                String state = obj.getString("state");
                if(state.equalsIgnoreCase("current")) {
                    obj.put("path", obj.getString("path") + File.separator + "dataengine");
                }
            }
            archiveLocationsHandler = ArchiveLocationsConfFile.load(jLocations);
        }
        else {
            JSONObject obj = request.archiveLocationList().getJSONObject(0);
            obj.put("path", obj.getString("path") + File.separator + "dataengine");
            ArchiveLocationsConfFile.ArchiveLocation bean = ArchiveLocationsConfFile.ArchiveLocation.load(obj);
            archiveLocationsHandler.changeCurrentArchiveLocationTo(bean);
        }

        // Same fallback to the default location as loadArchiveLocations, applied after either
        // branch.
        currentArchiveLocation = archiveLocationsHandler.getCurrentArchiveLocation();
        if(currentArchiveLocation == null) {
            LOGGER.warn("WARNING : Current Archive Location is null! Loading default location");
            archiveLocationsHandler = ArchiveLocationsConfFile.loadDefaultLocation();
            currentArchiveLocation = archiveLocationsHandler.getCurrentArchiveLocation();
        }
        updateArchiveLocations();
        
        LOGGER.info("Current Archive Location : "+currentArchiveLocation);

        jResponse.put("error_code", 0);
        return jResponse;
    }
    
    /**
     * Throws NullPointerException instead of handing repositories a null location.
     */
    private static void updateArchiveLocations() {
        if(getCurrentArchiveLocation() != null) {
            for(DataRepository dataRepository : dataRepositoryMap.values()) {
                dataRepository.setCurrentArchiveBlocksLocation(getCurrentArchiveLocation());
            }
        }
        else {
            throw new NullPointerException("Trying to assign null value for DataRepository-CurrentArchiveLocation!");
        }
    }
    
    /**
     * Re-reads the handler from the conf file, discarding the one in memory, before updating the
     * count; currentArchiveLocation is not refreshed here.
     */
    public static void updateCurrentArchiveLocationBlockCount(int blockCount) throws Exception {
        archiveLocationsHandler = ArchiveLocationsConfFile.load();
        
        archiveLocationsHandler.updateCurrentArchiveLocationBlockCount(blockCount);
    }
    
    public static ArrayList<String> getArchiveLocations() {
        return archiveLocationsHandler.getArchiveLocations();
    }
    
    public static String getCurrentArchiveLocation() {
        return currentArchiveLocation;
    }
    
    /**
     * Concatenates each repository's "dr_blocks_meta" array in request order, passing the same
     * request to every repository.
     */
    public static JSONObject fetchBlocksMeta(DataRepositoryActionRequest request) throws Exception {
        JSONArray repoNames = request.dataRepositoryList();
        JSONArray mergeList = new JSONArray();
        
        for(int i = 0; i < repoNames.length(); i++) {
            DataRepository dataRepository = getDataRepository(repoNames.getString(i));
            JSONObject jComputedResp = dataRepository.fetchBlocksMeta(request);
            
            JSONArray jComputedList = jComputedResp.getJSONArray("dr_blocks_meta");
            for(int ai = 0; ai < jComputedList.length(); ai++) {
                mergeList.put(jComputedList.getJSONObject(ai));
            }
        }
        
        return new JSONObject().put("dr_blocks_meta", mergeList);
    }
    
    /**
     * Sums each repository's "dr_blocks_count" into an int.
     */
    public static JSONObject fetchBlocksCount(DataRepositoryActionRequest request) throws Exception {
        JSONArray repoNames = request.dataRepositoryList();
        int totalCount = 0;
        
        for(int i = 0; i < repoNames.length(); i++) {
            DataRepository dataRepository = getDataRepository(repoNames.getString(i));
            JSONObject jComputedResp = dataRepository.fetchBlocksCount(request);
            totalCount += jComputedResp.getInt("dr_blocks_count");
        }
        
        return new JSONObject().put("dr_blocks_count", totalCount);
    }
    
    /**
     * The keys of the request's repository object name the repositories, and each receives the
     * whole request. Only the reply from the last key iterated is returned, and it is null when
     * the object has no keys.
     */
    public static JSONObject syncFrozenBlocksMeta(DataRepositoryActionRequest request) throws Exception {
        JSONObject syncObjList = request.dataRepositoryListObj();
        JSONObject jComputedResp = null;
        
        Iterator<String> iterator = syncObjList.keys();
        while(iterator.hasNext()) {
            String repoName = iterator.next();
            DataRepository dataRepository = getDataRepository(repoName);
            jComputedResp = dataRepository.syncBlocksMeta(request);
        }
        
        return jComputedResp;
    }
}
