/*
 * Archives an Elasticsearch index into a password-protected zip, or restores an index from such a
 * zip; the setters configure one run and call() performs it. In snapshot mode (archiveType 1) it
 * registers a filesystem snapshot repository named after the index, snapshots the index, checks
 * the snapshot files, zips them and then deletes the snapshot, the repository and the live index.
 * In CSV mode (archiveType 2) it scrolls the matching hits into a CSV file next to a settings file
 * and zips that folder. Both modes first run a stats aggregation on the date field; its min, max
 * and count go into the shared archiveStatus object and from there into the response and an
 * ADSESArchiveDetails audit row. Restore unzips into repoPath/index, then either restores the
 * snapshot or recreates the index from the stored settings and reindexes each CSV row, and marks
 * the audit row as restored.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.archive.ArchiveHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterConfigHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESArchiver;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.onpremise.util.SevenZipUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.stats.ParsedStats;
import org.json.JSONObject;

/**
 * Each instance holds the state of a single run. archive() and restore() are synchronized on the
 * instance, and archiveStatus carries values from the archive step to call().
 */
public class ESDataArchiver implements ESArchiver
{

    /**
     * On archive, archiveLocation is the folder that receives the zip; on restore it is passed to
     * SevenZipUtil.unZip as the source. repoPath falls back to ESUtils.getRepoPath() in archive().
     * fieldName is the date field used for the stats. In CSV mode indexAlias names the folder, the
     * files and the zip, and it defaults to index.
     */
    private String archiveLocation,repoPath,fieldName, index, indexAlias;

    /**
     * Column list for the CSV export. When empty, it is filled from ESHandler.getIndexFields, and
     * "_id" and "_type" are inserted at positions 0 and 1 before the rows are written.
     */
    private List<String> fieldsToArchive = new ArrayList<>();

    /**
     * Used to zip and to unzip, and stored in the audit row so the archive can be opened later.
     */
    private String password;

    private ESConstants.DataAction action;

    // 1 = snapshot archive, 2 = CSV archive
    private int archiveType = 1,indexType = 1;

    /**
     * Selects the documents for the stats aggregation and for the CSV scroll; the snapshot itself
     * is always taken of the whole index.
     */
    private QueryBuilder queryBuilder = null;

    private Long configId, fromMillis, toMillis;

    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Filled by archive() with MIN/MAX_EVENT_TIME (as Timestamp and as millis),
     * ARCHIVED_DOCS_COUNT and ARCHIVED_FILE_LOCATION, and by archiveAsCSV with IS_NO_DATA.
     */
    private JSONObject archiveStatus = new JSONObject();

    /**
     * Passed to the retriever's setRange by the no-argument archiveAsCSV.
     */
    private static final int MAX_RETRIEVER_SIZE_DEFAULT = -1;

    @Override
    public void setPath(String path)
    {
         this.archiveLocation = path;
    }

    @Override
    public void setRepoPath(String path)
    {
         this.repoPath = path;
    }

    @Override
    public void setIndexAlias(String alias)
    {
        this.indexAlias = alias;
    }

    @Override
    public void setIndexType(int type) {
        this.indexType=type;
    }

    @Override
    public void setArchiveType(int type)
    {
         this.archiveType = type;
    }

    @Override
    public void setDateField(String field)
    {
         this.fieldName = field;
    }

    @Override
    public void setQuery(QueryBuilder builder)
    {
         this.queryBuilder = builder;
    }

    @Override
    public void setPassword(String password)
    {
         this.password = password;
    }

    @Override
    public void setIndex(String name)
    {
         this.index = name;
    }

    @Override
    public void setAction(ESConstants.DataAction action)
    {
         this.action = action;
    }


    @Override
    public JSONObject call()  throws Exception
    {
        JSONObject response = new JSONObject(); //IS_SUCCESSFUL in the response tells whether the action succeeded
        // The response is filled before the switch, so the early returns below still report the
        // configuration, with IS_SUCCESSFUL left false. action must be set before call(), because
        // it is dereferenced here.
        response.put("ARCHIVE_LOCATION",archiveLocation);
        response.put("ARCHIVE_FILE_NAME",indexAlias!=null?indexAlias:index);
        response.put("SNAPSHOT_REPO",repoPath);
        response.put("CRITERIA_FIELD",fieldName);
        response.put("ARCHIVE_INDEX",index);
        response.put("ARCHIVE_TYPE",archiveType);
        response.put("INDEX_TYPE",indexType);
        response.put("ACTION",action.toString());
        response.put("IS_SUCCESSFUL",false);
        logger.log(Level.INFO,"Archive execution started for : {0} ",response);
        switch (action)
        {
            case ARCHIVE:
            {
                long startTime = System.currentTimeMillis();
                // Clears leftovers from earlier runs. In CSV mode it also fills in indexAlias,
                // which archive() and the zip step use for their paths.
                if(!preArchiveProcess()) {
                    logger.info("preArchiveProcess failed for index : " + index);
                    return response;
                }
                if(archive()) {
                    logger.info("Archive success for index.Going to zip the archived directory : "+ index);
                    // In snapshot mode, zipping also deletes the live index, so IS_SUCCESSFUL
                    // reflects this step and not archive() alone.
                    boolean isZipped = createZipAndClean();
                    response.put("IS_SUCCESSFUL",isZipped);
                    // archive() stores these keys before either archive path runs, so they are
                    // always present once archive() has returned true.
                    response.put("MIN_EVENT_TIME_IN_MILLS", archiveStatus.get("MIN_EVENT_TIME_IN_MILLS"));
                    response.put("MAX_EVENT_TIME_IN_MILLS", archiveStatus.get("MAX_EVENT_TIME_IN_MILLS"));
                    response.put("ARCHIVED_DOCS_COUNT", archiveStatus.get("ARCHIVED_DOCS_COUNT"));
                    logger.info("Archive process completed for " + index + " completed in " + (System.currentTimeMillis() - startTime) + "ms");
                    // The audit row is written only after a successful zip, and only when auditing
                    // is not switched off.
                    if (isZipped && !ESUtils.skipArchiveAuditing()) {
                        DataObject dObj = new WritableDataObject();
                        Row row = new Row("ADSESArchiveDetails");
                        row.set("INDEX_NAME", index);
                        row.set("INDEX_TYPE", indexType);
                        row.set("MIN_EVENT_TIME", archiveStatus.get("MIN_EVENT_TIME"));
                        row.set("MAX_EVENT_TIME", archiveStatus.get("MAX_EVENT_TIME"));
                        row.set("MIN_EVENT_TIME_IN_MILLS", archiveStatus.get("MIN_EVENT_TIME_IN_MILLS"));
                        row.set("MAX_EVENT_TIME_IN_MILLS", archiveStatus.get("MAX_EVENT_TIME_IN_MILLS"));
                        row.set("ARCHIVE_TYPE", archiveType);
                        row.set("ARCHIVE_CONFIG_ID", configId);
                        row.set("ARCHIVED_TIME", System.currentTimeMillis());
                        // Status 1 marks an archived entry; a restore sets it to 2.
                        row.set("ARCHIVED_STATUS", 1);
                        row.set("ARCHIVED_DOCS_COUNT", archiveStatus.get("ARCHIVED_DOCS_COUNT"));
                        row.set("ARCHIVED_FILE_PASSWORD", password);
                        // The audit row names the zip as createZipAndClean does: index + ".zip" in
                        // snapshot mode and alias + ".zip" in CSV mode.
                        row.set("ARCHIVED_FILE_SIZE", new File(archiveLocation + File.separator + (archiveType == 1 ? index : indexAlias) + ".zip").length());
                        row.set("IS_RESTORED", false);
                        row.set("ARCHIVED_FILE_PATH", archiveLocation + File.separator + (archiveType == 1 ? index : indexAlias) + ".zip");
                        dObj.addRow(row);
                        CommonUtil.getPersistenceLite().add(dObj);
                    }
                }
                else
                {
                    // Only the CSV path sets IS_NO_DATA. optBoolean gives false when the key is
                    // absent, for instance when archive() failed for another reason.
                    if(archiveType == 2){
                        response.put("IS_NO_DATA", archiveStatus.optBoolean("IS_NO_DATA"));
                    }
                    logger.info("Archive failed for index - no data :: "+ index);
                }
                break;
            }
            case RESTORE:
            {
                // Unzipping comes first; in snapshot mode it also registers the repository that
                // restore() reads from.
                if(!unZipArchivedFile()) {
                         logger.log(Level.INFO,"unZipArchivedFile failed for index : ",index);
                    return response;
                }
                if(restore()) {
                    // After a successful restore, the extracted folder is removed, and in snapshot
                    // mode so are the snapshot and the repository; the restored index stays.
                    cleanUpRepo();
                    if (!ESUtils.skipArchiveAuditing()) {
                        DataObject dObj = null;
                        if (archiveType == 2) {
                            // CSV archives are found by comparing ARCHIVED_FILE_PATH with alias +
                            // ".zip", while the archive step stored archiveLocation/alias.zip in
                            // that column; snapshot archives are found by INDEX_NAME.
                            dObj = CommonUtil.getPersistenceLite().get("ADSESArchiveDetails", new Criteria(Column.getColumn("ADSESArchiveDetails", "ARCHIVED_FILE_PATH"), (indexAlias + ".zip"), 11, false));
                        }
                        else
                        {
                            dObj = CommonUtil.getPersistenceLite().get("ADSESArchiveDetails", new Criteria(Column.getColumn("ADSESArchiveDetails", "INDEX_NAME"), index, 0, false));
                        }
                        if (!dObj.isEmpty()) {
                            Row row = dObj.getRow("ADSESArchiveDetails");
                            row.set("IS_RESTORED", true);
                            row.set("ARCHIVED_STATUS", 2);
                            row.set("RESTORED_TIME", System.currentTimeMillis());
                            dObj.updateRow(row);
                            CommonUtil.getPersistenceLite().update(dObj);
                        }
                    }
                    // Success is reported even when no audit row matched or auditing is skipped.
                    response.put("IS_SUCCESSFUL",true);
                }
                break;
            }
        }
        return response;
    }

    private boolean preArchiveProcess()
    {
        logger.log(Level.INFO,"Getting default archive location...");
        String destPath;
        // Snapshot mode makes sure the ESPath/archive folder exists and drops any repository
        // already registered under the index name.
        if(archiveType == 1) {
            String archiveFolderPath = ESUtils.getESPath()+File.separator+"archive";
            File archiveFolder = new File(archiveFolderPath);
            if(!archiveFolder.exists())
                archiveFolder.mkdir();
            destPath = archiveLocation+File.separator+index+".zip";
            deleteRepository(index);
        }
        else{
            // CSV names default to the index, so an archive of index "logs" with no alias goes to
            // archiveLocation/logs.zip.
            indexAlias = indexAlias==null?index:indexAlias;
            destPath = archiveLocation+File.separator+indexAlias+".zip";
            FileUtil.deleteDir(new File(archiveLocation+File.separator+indexAlias));
        }
        // Removes any zip of the same name, so the new zip does not meet an existing file.
        FileUtil.deleteDir(new File(destPath));//Delete Existing Archive with same name
        logger.info("Clearing Residue snapshot. Exceptions will not be Severe");
        return true;
    }

    private synchronized boolean archive()
    {
        boolean isSuccess = false;
        try
        {
            // createZipAndClean and the verification build their paths from repoPath, so it is
            // resolved here first.
            repoPath = repoPath == null ? ESUtils.getRepoPath() : repoPath;
            // An existing snapshot under this name makes the archive fail instead of overwriting
            // the snapshot.
            if(isSnapshotExist(index))
            {
                logger.info(index+" snapshot already exists");
                return isSuccess;
            }
            // When ESUtils.isBundled is set, the index must first be moved to the master node;
            // otherwise this step is skipped.
            if(!ESUtils.isBundled || ESClusterUtil.moveIndexToMaster(index)) {
                ESRetriever retriever = ESHandler.getESRetriever(index);
                retriever.setQuery(queryBuilder);
                // Only the aggregation is read from this search; the documents are read later by
                // the chosen archive path.
                retriever.setRange(0);
                retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(index,fieldName));
                retriever.search();
                Aggregations aggs = retriever.getAggregations();
                // The stats are looked up under the index name.
                ParsedStats extendedStats = aggs.get(index);
                // The stats values are doubles, so the event times are cast down to epoch millis;
                // for example, a max of 1.7E12 becomes the long 1700000000000.
                archiveStatus.put("MAX_EVENT_TIME_IN_MILLS",(long)extendedStats.getMax());
                archiveStatus.put("MAX_EVENT_TIME",new Timestamp((long)extendedStats.getMax()));
                archiveStatus.put("MIN_EVENT_TIME_IN_MILLS",(long)extendedStats.getMin());
                archiveStatus.put("MIN_EVENT_TIME",new Timestamp((long)extendedStats.getMin()));
                archiveStatus.put("ARCHIVED_DOCS_COUNT",extendedStats.getCount());
                if(archiveType == 1) {
                    isSuccess = archiveAsSnapshot();
                }
                else if(archiveType == 2){
                    isSuccess = archiveAsCSV();
                }
            }
            else{
                // If the index can't be moved, the repository and the folder from a partial run
                // are removed, and archive() returns false.
                logger.info(index+" Failed to move the index to master ");
                deleteRepository(index);
                FileUtils.deleteDirectory(new File(repoPath+File.separator+index));
            }
        }
        catch (Exception e){
            // Any exception, including one thrown by archiveAsCSV or archiveAsSnapshot, is logged
            // and turned into a false result.
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return isSuccess;
    }

    private boolean archiveAsCSV() throws Exception{
        return archiveAsCSV(MAX_RETRIEVER_SIZE_DEFAULT);
    }

    private boolean archiveAsCSV(int size) throws Exception{
        ESRetriever retriever = ESHandler.getESRetriever(index);
        // Scroll mode makes each searchAndRetrieve call return the next page; the export loop
        // stops at the first empty page.
        retriever.setIsScroll(true);
        retriever.setRange(size);

        retriever.setQuery(queryBuilder);
        ArrayList<SearchHit> result = null;

        result = retriever.searchAndRetrieve();

        // An empty first page stops the archive before any folder or file is created, and marks
        // the run as having no data.
        if (result.isEmpty()) {
            logger.info("No data available for the index criteria mentioned " + index);
            archiveStatus.put("IS_NO_DATA", true);
            return false;
        }
        if(fieldsToArchive.size()==0)
            fieldsToArchive = ESHandler.getIndexFields(index);

        // The data rows below put id and type in these same two positions, which is why the field
        // loop starts at index 2.
        fieldsToArchive.add(0,"_id");
        fieldsToArchive.add(1, "_type");
        File archiveDir = new File(archiveLocation+ File.separator+indexAlias);
        File archiveFile = new File(archiveDir.getPath()+File.separator+indexAlias+".csv");

        // preArchiveProcess has removed any leftover folder with this name, so mkdirs() starts a
        // fresh folder.
        if(archiveDir.mkdirs() && archiveFile.createNewFile())
        {
            archiveStatus.put("ARCHIVED_FILE_LOCATION",archiveDir.getAbsolutePath());
            // The settings file is written before any row, and a failure there aborts the export
            // with an exception.
            storeIndexSettings(archiveDir);
            ArchiveHandler.CSVExporter exporter = new ArchiveHandler.CSVExporter(archiveFile);
            exporter.setHeaders(fieldsToArchive);
            while(!result.isEmpty())
            {
                for(SearchHit hit: result)
                {
                    ArrayList<Object> data = new ArrayList<>();
                    data.add(hit.getId());
                    data.add(hit.getType());
                    Map <String,Object> source = hit.getSourceAsMap();
                    // A field missing from a hit's source becomes a null cell, so every row keeps
                    // the same column count as the header.
                    for(int i=2;i<fieldsToArchive.size();i++)
                        data.add(source.getOrDefault(fieldsToArchive.get(i),null));
                    exporter.addRow(data);
                }
                result = retriever.searchAndRetrieve();
            }
            exporter.complete();
        }
        else {
            // If the folder or the file can't be created, the exception reaches archive(), which
            // logs it and returns false.
            throw new Exception(ESConstants.ErrorCodes.ARCHIVE_FAIL_TO_CREATE_FILE.getError());
        }
        return true;
    }

    private void storeIndexSettings(File dir) throws Exception
    {
        try
        {
            JSONObject result = new JSONObject();
            JSONObject mappings = ESHandler.getIndexMappingAsJSON(index);
            JSONObject settings = ESHandler.getIndexSettingsAsJSON(index);
            // Removes per-instance values from the index settings, so that restoreFromCSV can hand
            // the rest to createIndex.
            settings.getJSONObject(index).getJSONObject("settings").getJSONObject("index").remove("provided_name");
            settings.getJSONObject(index).getJSONObject("settings").getJSONObject("index").remove("creation_date");
            settings.getJSONObject(index).getJSONObject("settings").getJSONObject("index").remove("uuid");
            settings.getJSONObject(index).getJSONObject("settings").getJSONObject("index").remove("version");
            // The file holds {"settings":…, "mapping":…} and is named alias_settings inside the
            // archive folder; restoreFromCSV reads both keys back.
            result.put("settings",settings.getJSONObject(index).getJSONObject("settings"));
            result.put("mapping",mappings.getJSONObject(index).getJSONObject("mappings"));
            FileWriter file = new FileWriter(dir.getAbsolutePath()+File.separator+indexAlias+"_settings");
            file.write(result.toString());
            file.close();
        }
        catch (Exception e){
            logger.log(Level.INFO,"Error while storeIndexSettings :: ",e);
            // Any failure, for example a settings tree missing the nested "index" object, is
            // reported as ARCHIVE_INDEX_SETTINGS_CREATE_FAIL.
            throw new Exception(ESConstants.ErrorCodes.ARCHIVE_INDEX_SETTINGS_CREATE_FAIL.getError());
        }
    }

    private boolean archiveAsSnapshot() throws Exception
    {
        // The repository and the snapshot are both named after the index. The repository location
        // is the index name, and the files are read back at repoPath/index.
        if(!isRepoExist(index))
            createRepository(index,true);

        logger.info("Going to take snapshot for " + index);
        long startTime = System.currentTimeMillis();
        CreateSnapshotRequest request = new CreateSnapshotRequest(index, index);
        request.indices(new String[]{index});
        // The call waits for the snapshot to finish, so its files are on disk when verifySnapshot
        // checks them.
        request.waitForCompletion(true);
        // Only this index is captured, without the cluster state.
        request.includeGlobalState(false);
        CreateSnapshotResponse response = ESHandler.getRestClient().snapshot().create(request, RequestOptions.DEFAULT);
        String location = repoPath+File.separator+index;
        boolean isVerified = verifySnapshot(location,index);
        archiveStatus.put("ARCHIVED_FILE_LOCATION",location);
        logger.info("Snapshot completed for " + index + " in " + (System.currentTimeMillis() - startTime)+" milliseconds");
        // Both the file check and an OK status are required. Otherwise the snapshot, the
        // repository and its folder are removed, so a later run starts clean.
        if(isVerified && response.status() == RestStatus.OK) {
            return true;
        }
        else{
            deleteSnapShot(index);
            deleteRepository(index);
            FileUtils.deleteDirectory(new File(repoPath+File.separator+index));
        }
        return false;
     }
    private boolean createZipAndClean()
    {
        String srcFolder;
        if(archiveType == 1) {
            // archive() has already set repoPath, so the per-index folder is zipped.
            srcFolder = repoPath+File.separator+index;
            String zipPath = archiveLocation+File.separator+index+".zip";
            try
            {
                long start = System.currentTimeMillis();
                // The folder's contents, not the folder itself, go into the password-protected
                // zip.
                SevenZipUtil.zip(new File(zipPath), new File(srcFolder+File.separator+"*"),password,ESUtils.sevenZipHomeDir);
                logger.info("Archive zipping done in " + (System.currentTimeMillis() - start)+"ms"+". from srcFolder "+srcFolder+" to destFolder "+zipPath);

            }
            catch (Exception e)
            {
                logger.log(Level.INFO,"Error while zipping snapshot :: ",e);
                // A partial zip is removed while the source is kept, so nothing is lost when
                // zipping fails.
                FileUtil.deleteDir(new File(zipPath));
                return false;
            }
            // The snapshot, the repository and the live index are deleted only after the zip
            // exists.
            deleteSnapShot(index);
            deleteRepository(index);
            ESHandler.deleteIndex(index);
        }
        else
        {
            srcFolder = archiveLocation+File.separator+indexAlias;
            String zipPath = archiveLocation+File.separator+indexAlias+".zip";
            try
            {
                long start = System.currentTimeMillis();
                SevenZipUtil.zip(new File(zipPath), new File(srcFolder+File.separator+"*"),password,ESUtils.sevenZipHomeDir);
                logger.info("Archive zipping done in " + (System.currentTimeMillis() - start)+"ms"+". from srcFolder "+srcFolder+" to destFolder "+zipPath);

            }
            catch (Exception e) {
                logger.log(Level.INFO,"Error while zipping snapshot :: ",e);
                FileUtil.deleteDir(new File(zipPath));
                return false;
            }
        }
        // Reached only after a successful zip in either mode, so the source folder is never
        // deleted without its zip.
        FileUtil.deleteDir(new File(srcFolder));
        return true;
    }


    private synchronized boolean restore()
    {
        try
        {
            // archiveType selects the format; any exception, such as a missing settings file,
            // gives false.
            return archiveType == 1?restoreFromSnapShot():restoreFromCSV();
        }
        catch (Exception e) {
            logger.log(Level.INFO,"Error while restoring index : ",e);
        }
        return false;
    }

    private boolean restoreFromCSV() throws Exception
    {
        String baseFile = repoPath+File.separator+index+File.separator+indexAlias;
        final JSONObject settings = new JSONObject(new String (Files.readAllBytes(Paths.get(baseFile+ "_settings"))));
        // The index is recreated from the stored settings and mapping before any document is
        // indexed.
        if(!ESHandler.createIndex(index,settings,true)) {
            throw new Exception(ESConstants.ErrorCodes.ARCHIVE_FAIL_TO_CREATE_INDEX.getError());
        }
        ESIndexSplittingHandler.updateIndexState(index,false);

        // Fails if the stored mapping has no _doc properties
        settings.getJSONObject("mapping").getJSONObject("_doc").getJSONObject("properties");

        ESIndexer indexer = ESHandler.getESIndexer(index);
        CSVParser parser = new CSVParser(new FileReader(baseFile+".csv"), CSVFormat.DEFAULT.withHeader());
        Map<String, Integer> headerMap = parser.getHeaderMap();
        for(CSVRecord record:parser)
        {
            // Each row keeps the _type and _id it was exported with.
            ESDocument document = new ESDocument(index,record.get("_type"));
            JSONObject docObj = new JSONObject();
            for(String key : headerMap.keySet())
            {
                // Empty cells are skipped, so a null exported as an empty string stays absent. For
                // example, the row _id=a1,_type=_doc,user=bob,count= is indexed as id a1 with
                // source {"user":"bob"}. All values are put back as strings.
                if(!record.get(key).equals(""))
                {
                    docObj.put(key,record.get(key));
                }
            }
            docObj.remove("_id");
            docObj.remove("_type");
            document.setDocSource(docObj.toString());
            document.setDocId(record.get("_id"));
            indexer.indexRecord(document);
        }
        parser.close();
        // Pending requests are awaited and flushed before the indexer is destroyed.
        indexer.waitForCompletion();
        indexer.flush();
        indexer.destroy();
        return true;
    }

    private boolean restoreFromSnapShot() throws IOException
    {
        // After unzipping, the snapshot must be visible in the repository named after the index.
        if(!isSnapshotExist(index))
        {
            logger.log(Level.INFO,"Snapshot creation fail for unarchive process -  index : ",index);
            return false;
        }
        // Restores the snapshot without the cluster state, waits for it to finish, and drops the
        // setting named by ClusterConfigHandler.indexRoutingAllocationRequire from the restored
        // index.
        RestoreSnapshotRequest restoreSnapshotRequest = new RestoreSnapshotRequest(index, index).includeGlobalState(false).waitForCompletion(true).ignoreIndexSettings(new String[]{ClusterConfigHandler.indexRoutingAllocationRequire});
        long start = System.currentTimeMillis();
        RestoreSnapshotResponse response =  ESHandler.getRestClient().snapshot().restore(restoreSnapshotRequest, RequestOptions.DEFAULT);
        if (response.status() != RestStatus.OK)
        {
            logger.info(index+" snapshot was restore failed.");
            return false;
        }
        logger.info(index+" snapshot was restored.");
        logger.info("Restore completed in " + (System.currentTimeMillis() - start)+"ms");
        return true;
    }

    private boolean unZipArchivedFile()
    {
        try
        {
            // Same default as in archiving, so the CSV file names match.
            indexAlias = indexAlias!=null?indexAlias:index;
            // Only snapshot mode needs a registered repository; CSV restore reads the extracted
            // files directly.
            if(archiveType == 1 && !createRepository(index,true ))
                return false;
            long startTime = System.currentTimeMillis();

            // Extracts the zip at archiveLocation into repoPath/index with the stored password.
            SevenZipUtil.unZip(new File(archiveLocation),new File(repoPath+ File.separator+index),null, null,password, null,ESUtils.sevenZipHomeDir);
            logger.log(Level.INFO,"Unzip done for index : {0} {1} ", new Object[]{indexAlias, System.currentTimeMillis() - startTime});
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"Error while unzip archive file : ",e);
        }
        return false;
    }


    private static boolean createRepository(String index, boolean isCompress)
    {
        try
        {
            // A repository that is already registered counts as success, and no second put request
            // is sent.
            if (!isRepoExist(index))
            {
                PutRepositoryRequest repositoryRequest = new PutRepositoryRequest(index);
                // Registers a filesystem repository whose location is the index name, with
                // compression, and with snapshot and restore throughput limits taken from the ES
                // properties.
                Settings settings = Settings.builder().put("location", index).put("compress", isCompress).put("max_snapshot_bytes_per_sec", ESUtils.getESProperty("max.snapshot.bytes")).put("max_restore_bytes_per_sec", ESUtils.getESProperty("max.restore.bytes")).build();
                repositoryRequest.settings(settings);
                repositoryRequest.type("fs");
                AcknowledgedResponse response = ESHandler.getRestClient().snapshot().createRepository(repositoryRequest, RequestOptions.DEFAULT);
                return response.isAcknowledged();
            }
            else
                logger.log(Level.INFO,"Repo Already available... : ",index);
                return true;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"Error while creating repository : ",e);
        }
        return false;
    }

    private static boolean isRepoExist(String index)
    {
        // Tests the repository by listing its snapshots. A status error, such as a missing
        // repository, gives false, and so does a registered repository that has no snapshots.
        GetSnapshotsRequest request = new GetSnapshotsRequest(index);
        try{
            GetSnapshotsResponse response = ESHandler.getRestClient().snapshot().get(request, RequestOptions.DEFAULT);
            return !response.getSnapshots().isEmpty();
        }
        catch (ElasticsearchStatusException e)
        {
          logger.log(Level.FINE,"Is Repo exist -  false");
        }
        catch (IOException e) {
            logger.log(Level.INFO,"Error while checking isRepoExist : ",e);
        }
        return false;
    }

    @Override
    public boolean isSnapshotExist(String index)
    {
        // Looks for a snapshot named after the index in the repository of the same name; a status
        // error counts as "not found".
        GetSnapshotsRequest request = new GetSnapshotsRequest(index);
        request.snapshots(new String[]{index});
        try {
            GetSnapshotsResponse response = ESHandler.getRestClient().snapshot().get(request, RequestOptions.DEFAULT);
            return !response.getSnapshots().isEmpty();
        }
        catch (ElasticsearchStatusException e) {
            logger.log(Level.FINE,"Is snapshot exist -  false");
        }
        catch (IOException e) {
            logger.log(Level.INFO,"Error while checking isSnapshotExist : ",e);
        }
        return false;
    }



    private static void deleteRepository(String index)
    {
        // Used both for cleanup and for clearing leftovers; a missing repository is logged at FINE
        // and ignored.
        DeleteRepositoryRequest repositoryRequest =  new DeleteRepositoryRequest(index);
        try {
             ESHandler.getRestClient().snapshot().deleteRepository(repositoryRequest, RequestOptions.DEFAULT);
        }catch (ElasticsearchStatusException e) {
            logger.log(Level.FINE,"Delete repository - repository not available");
        }catch (IOException e) {
            logger.log(Level.INFO,"Error while deleting repository : ",e);
           }
    }

    private static void deleteSnapShot(String index)
    {
        // Only IOException is caught here, so an ElasticsearchStatusException from the client
        // reaches the caller.
        DeleteSnapshotRequest request = new DeleteSnapshotRequest(index,index);
        request.snapshot(index);
        try {
            ESHandler.getRestClient().snapshot().delete(request, RequestOptions.DEFAULT);
        }catch (IOException e) {
            logger.log(Level.INFO,"Error while deleting snapshot : ",e);
        }
    }

    private static boolean verifySnapshot(String location,String index){
        // The snapshot must have an index.latest file at the repository root.
        if (!new File(location+File.separator+"index.latest").exists())
            return false;
        try {
            // The first entry under indices must hold one entry per shard; for an index with 5
            // shards, 5 entries are expected.
            File folder = new File(location+File.separator+"indices").listFiles()[0];
            if(folder.listFiles().length == ESHandler.getShardCount(index)){
                logger.info("Number of files are correct in " + folder.getCanonicalPath());
                return true;
            }
            else
            {
                logger.severe( "Number of files are not correct in " + folder.getCanonicalPath());
                return false;
            }
        }
        catch (IOException e) {
            logger.log(Level.INFO,"Error while verifying snapshot : ",e);
        }
            return false;
    }

    private void cleanUpRepo()
    {
        // CSV mode creates no snapshot or repository, so only the extracted folder is removed.
        if(archiveType == 1) {
            deleteSnapShot(index);
            deleteRepository(index);
        }
        FileUtil.deleteDir(new File(repoPath+File.separator+index));
    }

    private Object castValue(Object value,String type)
    {
        // "long" and "integer" parse the value's string form, so "42" becomes 42L or 42; any other
        // type returns the string. Text that isn't a number throws NumberFormatException.
        switch (type){
            case "long":
                return Long.parseLong(value.toString());
            case "integer":
                return Integer.parseInt(value.toString());
            default:
                return value.toString();
        }
    }

}
