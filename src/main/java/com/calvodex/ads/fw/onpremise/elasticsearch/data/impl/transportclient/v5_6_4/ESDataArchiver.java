/*
 * Archives one Elasticsearch index into a password-protected 7-Zip file and restores it again;
 * callers set the fields through the setters and then run call(). For ARCHIVE, call() clears
 * leftovers, reads min, max and count statistics of the date field, and then takes one of two
 * routes. Type 1 snapshots the index into a filesystem repository, while type 2 writes the
 * matching documents plus the settings and mapping to a CSV folder. The result is zipped and an
 * audit row is stored. For RESTORE, the zip is unpacked into repoPath/index, the snapshot is
 * restored or the index is rebuilt from the CSV rows, the folder is cleaned up and the audit row
 * is updated. The repository, the snapshot and the repo subfolder all take the index name. Earlier
 * steps default indexAlias and repoPath in place, and later steps read them, so the order of calls
 * matters.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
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
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryResponse;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesResponse;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryResponse;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.stats.InternalStats;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.json.JSONObject;

public class ESDataArchiver implements ESArchiver {

	private String archiveLocation;
	private String repoPath;
	private String fieldName;
	private String index;
	private String indexAlias;
	/**
	 * Starts empty and no setter is shown, so archiveAsCSV fills it from the index's field list
	 * and then puts _id and _type in front.
	 */
	private List<String> fieldsToArchive = new ArrayList<>();
	private String password;
	private ESConstants.DataAction action;
	/**
	 * 1 selects snapshot archiving and restoring, and 2 selects CSV. With any other value
	 * archive() returns false, and restore() takes the CSV route.
	 */
	private int archiveType = 1;
	private int indexType = 1;
	private QueryBuilder queryBuilder = null;
	private Long configId;
	private Long fromMillis;
	private Long toMillis;
	private static Logger logger = Logger.getLogger("ESLogger");
	/**
	 * Filled by archive(), archiveAsCSV() and archiveAsSnapshot(), then read back by call() for
	 * the response and the audit row. Keys include MIN/MAX_EVENT_TIME(_IN_MILLS),
	 * ARCHIVED_DOCS_COUNT, ARCHIVED_FILE_LOCATION and IS_NO_DATA.
	 */
	private JSONObject archiveStatus = new JSONObject();

	@Override
	public void setPath(String archiveLocation) {
		this.archiveLocation = archiveLocation;
	}

	@Override
	public void setRepoPath(String repoPath) {
		this.repoPath = repoPath;
	}

	@Override
	public void setIndexAlias(String indexAlias){
		this.indexAlias = indexAlias;
	}

	@Override
	public void setIndexType(int indexType) {
		this.indexType = indexType;
	}

	@Override
	public void setArchiveType(int archiveType) {
		this.archiveType = archiveType;
	}

	@Override
	public void setDateField(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public void setQuery(QueryBuilder queryBuilder){
		this.queryBuilder = queryBuilder;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void setIndex(String index) {
		this.index = index;
	}

	@Override
	public void setAction(ESConstants.DataAction action) {
		this.action = action;
	}

	@Override
	public JSONObject call() throws Exception {
		JSONObject response = new JSONObject();
		//common
		response.put("ARCHIVE_LOCATION", archiveLocation);
		response.put("ARCHIVE_FILE_NAME", indexAlias != null ? indexAlias : index);
		response.put("SNAPSHOT_REPO", repoPath);
		response.put("CRITERIA_FIELD", fieldName);
		response.put("ARCHIVE_INDEX", index);
		response.put("ARCHIVE_TYPE",archiveType);
		response.put("INDEX_TYPE",indexType);
		// action must be set before call(), because toString() on a null action throws here.
		response.put("ACTION", action.toString());
		logger.log(Level.INFO, "Archive execution started for : {0} ", response);
		// Added after the log line, so the log shows only the inputs. Every early return below
		// reports false.
		response.put("IS_SUCCESSFUL", false);

		switch (action) {

			case ARCHIVE:
				long startTime = System.currentTimeMillis();
				if (!preArchiveProcess()) {
					logger.info("preArchiveProcess failed for index : " + index);
					return response;
				}
				if (archive()) {
					logger.info("Archive success for index.Going to zip the archived directory : " + index);
					// Success is what the zip step returns: if the archive worked but zipping
					// failed, the response still says false.
					boolean isZipped = createZipAndClean();
					response.put("IS_SUCCESSFUL", isZipped);
					response.put("MIN_EVENT_TIME_IN_MILLS", archiveStatus.get("MIN_EVENT_TIME_IN_MILLS"));
					response.put("MAX_EVENT_TIME_IN_MILLS", archiveStatus.get("MAX_EVENT_TIME_IN_MILLS"));
					response.put("ARCHIVED_DOCS_COUNT", archiveStatus.get("ARCHIVED_DOCS_COUNT"));
					logger.info("Archive process completed for " + index + " completed in " + (System.currentTimeMillis() - startTime) + "ms");
					// The audit row is written only when the zip exists and auditing is not
					// skipped by configuration.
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
						row.set("ARCHIVED_STATUS", 1);
						row.set("ARCHIVED_DOCS_COUNT", archiveStatus.get("ARCHIVED_DOCS_COUNT"));
						row.set("ARCHIVED_FILE_PASSWORD", password);
						// The size and path use the zip name that was written: index for
						// archiveType 1, indexAlias otherwise.
						row.set("ARCHIVED_FILE_SIZE", new File(archiveLocation + File.separator + (archiveType == 1 ? index : indexAlias) + ".zip").length());
						row.set("IS_RESTORED", false);
						row.set("ARCHIVED_FILE_PATH", archiveLocation + File.separator + (archiveType == 1 ? index : indexAlias) + ".zip");
						dObj.addRow(row);
						CommonUtil.getPersistenceLite().add(dObj);
					}
				} else{
					// Only the CSV route sets IS_NO_DATA, on an empty search result; optBoolean
					// gives false when the key is absent.
					if (archiveType == 2) {
						response.put("IS_NO_DATA", archiveStatus.optBoolean("IS_NO_DATA"));
					}
					logger.log(Level.INFO, "Archive failed for index :: ", index);
				}
				break;

			case RESTORE:

				// On restore, archiveLocation names the zip file itself, not a folder, because
				// unZipArchivedFile opens it directly.
				if (!unZipArchivedFile()) {
					logger.info("unZipArchivedFile failed for index : " + index);
					// Removes the repository that unZipArchivedFile may already have registered
					// for a type 1 restore.
					deleteRepository(index);
					return response;
				}

				// CSV restores have no snapshot, so only type 1 checks that the unpacked
				// repository contains one named like the index.
				if (archiveType == 1 && !isSnapshotExist(index)){
					logger.info("Snapshot check failed for unarchive process -  index : " + index);
					deleteRepository(index);
					return response;
				}

				// cleanUpRepo runs after both success and failure, so the unpacked files never
				// stay in repoPath/index.
				if (restore()) {
					cleanUpRepo();
					if (!ESUtils.skipArchiveAuditing()) {
						// Finds the audit row by INDEX_NAME equal to index, and getRow takes the
						// first matching row.
						DataObject dObj = CommonUtil.getPersistenceLite().get("ADSESArchiveDetails", new Criteria(Column.getColumn("ADSESArchiveDetails", "INDEX_NAME"), index, 0, false));
						Row row = dObj.getRow("ADSESArchiveDetails");
						row.set("IS_RESTORED", true);
						row.set("ARCHIVED_STATUS", 2);
						row.set("RESTORED_TIME", System.currentTimeMillis());
						dObj.updateRow(row);
						CommonUtil.getPersistenceLite().update(dObj);
					}
					response.put("IS_SUCCESSFUL", true);
				} else {
					logger.info("Snapshot restore failed for unarchive process -  index : " + index);
					cleanUpRepo();
				}
				break;
			default:
				break;
		}

		return response;
	}

	/**
	 * Prepares a fresh target before archiving. With archiveLocation "/a", index "logs" and type
	 * 1, destPath becomes "/a/logs.zip", and a stale repository named "logs" is unregistered. Type
	 * 2 defaults indexAlias to the index name and removes any old "/a/<alias>" CSV folder.
	 */
	private boolean preArchiveProcess() {

		logger.log(Level.INFO, "Getting default archive location...");

		//archive location making
		String destPath;
		if (archiveType == 1) {
			String archiveFolderPath = ESUtils.getESPath() + File.separator + "archive";
			File archiveFolder = new File(archiveFolderPath);
			if (!archiveFolder.exists()) {
				// mkdir creates only the last folder level, and its result is ignored.
				archiveFolder.mkdir();
			}
			destPath = archiveLocation + File.separator + index + ".zip";
			//clears a repository left over from an earlier run
			deleteRepository(index);
		} else {
			// making archive name
			indexAlias = indexAlias == null ? index : indexAlias;
			destPath = archiveLocation + File.separator + indexAlias + ".zip";
			FileUtil.deleteDir(new File(archiveLocation + File.separator + indexAlias));
		}

		// Points FileUtil.deleteDir at the old zip path, so an earlier zip of the same name is
		// targeted before the new one is written.
		FileUtil.deleteDir(new File(destPath));
		logger.info("Clearing Residue snapshot. Exceptions will not be Severe");
		return true;
	}

	/**
	 * Synchronized on this instance, so two threads sharing one archiver cannot run archive() or
	 * restore() together.
	 */
	private synchronized boolean archive() {

		boolean isSuccess = false;
		try {
			// Defaults repoPath here only; the restore path relies on setRepoPath having been
			// called.
			repoPath = repoPath == null ? ESUtils.getRepoPath() : repoPath;
			// An existing snapshot with the index name makes the archive fail rather than
			// overwrite it.
			if (isSnapshotExist(index)) {
				logger.info(index + " snapshot already exists");
				return isSuccess;
			}

			// Bundled or integrated setups first move the index to the master. If that fails, the
			// repository registration and its folder are removed.
			if ((ESUtils.isBundled || CommonUtil.isProductIntegrated(CommonUtil.getProductId())) && !ESClusterUtil.moveIndexToMaster(index)) {
				logger.info(index + " Failed to move the index to master ");
				deleteRepository(index);
				FileUtils.deleteDirectory(new File(repoPath + File.separator + index));
				return isSuccess;
			}

			ESRetriever retriever = ESHandler.getESRetriever(index);
			retriever.setIsScroll(true);
			if (archiveType == 2) {
				retriever.setQuery(queryBuilder);
			}
			// Statistics on the date field are gathered in the same scrolled search. For type 2
			// the query limits them to the documents that will be exported.
			retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(index, fieldName));
			retriever.search();
			Aggregations aggs = retriever.getAggregations();
			InternalStats extendedStats = aggs.get(index);
			// The double statistics are cast to epoch millis, for example 1.6E12 becomes
			// 1600000000000. When no document matches, Elasticsearch reports min as +Infinity and
			// max as -Infinity, and the casts turn these into Long.MAX_VALUE and Long.MIN_VALUE.
			archiveStatus.put("MAX_EVENT_TIME_IN_MILLS", (long)extendedStats.getMax());
			archiveStatus.put("MAX_EVENT_TIME", new Timestamp((long) extendedStats.getMax()));
			archiveStatus.put("MIN_EVENT_TIME_IN_MILLS", (long)extendedStats.getMin());
			archiveStatus.put("MIN_EVENT_TIME", new Timestamp((long) extendedStats.getMin()));
			archiveStatus.put("ARCHIVED_DOCS_COUNT", extendedStats.getCount());

			if (archiveType == 1) {
				isSuccess = archiveAsSnapshot();
				return isSuccess;
			} else if (archiveType == 2) {
				isSuccess = archiveAsCSV();
			}

		}catch (Exception e){
			// Any exception, including from the aggregation lookup or the snapshot check, ends in
			// a false result.
			logger.log(Level.INFO, e.getMessage(), e);
		}

		return isSuccess;
	}

	/**
	 * Streams every document that matches the query into <archiveLocation>/<alias>/<alias>.csv,
	 * page by page through the scroll. It also writes the index settings file next to the CSV.
	 */
	private boolean archiveAsCSV() throws Exception{
		ESRetriever retriever = ESHandler.getESRetriever(index);
		retriever.setIsScroll(true);
		retriever.setQuery(queryBuilder);

		ArrayList<SearchHit> result = retriever.searchAndRetrieve();

		if (result.isEmpty()) {
			logger.info("No data available for the index criteria mentioned " + index);
			// call() passes this flag on as IS_NO_DATA, so the caller can tell "nothing to
			// archive" apart from an error.
			archiveStatus.put("IS_NO_DATA", true);
			return false;
		}
		if (fieldsToArchive.size() == 0) {
			fieldsToArchive = ESHandler.getIndexFields(index);
		}
		// _id and _type become the first two columns, which is why the data loop below starts at
		// position 2.
		fieldsToArchive.add(0, "_id");
		fieldsToArchive.add(1, "_type");

		File archiveDir = new File(archiveLocation + File.separator + indexAlias);
		File archiveFile = new File(archiveDir.getPath() + File.separator + indexAlias + ".csv");

		// preArchiveProcess has removed any leftover folder with this name, so mkdirs() starts a
		// fresh folder.
		if (archiveDir.mkdirs() && archiveFile.createNewFile()){

			archiveStatus.put("ARCHIVED_FILE_LOCATION", archiveDir.getAbsolutePath());

			// The settings file is written before any row, and restoreFromCSV needs it to recreate
			// the index.
			storeIndexSettings(archiveDir);

			ArchiveHandler.CSVExporter exporter = new ArchiveHandler.CSVExporter(archiveFile);
			exporter.setHeaders(fieldsToArchive);

			while(!result.isEmpty()){
				for (SearchHit hit : result) {
					ArrayList<Object> data = new ArrayList<>();
					data.add(hit.getId());
					data.add(hit.getType());
					Map<String, Object> source = hit.getSourceAsMap();
					for (int i = 2; i < fieldsToArchive.size() ; i++){
						// A field missing from a document gives a null cell; on restore, empty
						// cells are left out of the document.
						data.add(source.getOrDefault(fieldsToArchive.get(i),null));
					}
					exporter.addRow(data);
				}
				// Fetches the next scroll page, and the outer loop stops at the first empty page.
				result = retriever.searchAndRetrieve();
			}
			exporter.complete();
		} else {
			throw new Exception(ESConstants.ErrorCodes.ARCHIVE_FAIL_TO_CREATE_FILE.getError());
		}

		return true;
	}

	/**
	 * Writes {"settings":…, "mapping":…} to <alias>_settings in dir. Any failure is rethrown as
	 * ARCHIVE_INDEX_SETTINGS_CREATE_FAIL.
	 */
	private void storeIndexSettings(File dir) throws Exception{
		try {
			JSONObject result = new JSONObject();
			JSONObject mappings = ESHandler.getIndexMappingAsJSON(index);
			JSONObject settings = ESHandler.getIndexSettingsAsJSON(index);
			// The cluster assigns provided_name, creation_date, uuid and version to a particular
			// index, so they are removed before the settings are reused to create a new index on
			// restore.
			settings.getJSONObject(index).getJSONObject("settings").getJSONObject("index").remove("provided_name");
			settings.getJSONObject(index).getJSONObject("settings").getJSONObject("index").remove("creation_date");
			settings.getJSONObject(index).getJSONObject("settings").getJSONObject("index").remove("uuid");
			settings.getJSONObject(index).getJSONObject("settings").getJSONObject("index").remove("version");
			result.put("settings", settings.getJSONObject(index).getJSONObject("settings"));
			result.put("mapping", mappings.getJSONObject(index).getJSONObject("mappings"));
			FileWriter file = new FileWriter(dir.getAbsolutePath() + File.separator + indexAlias + "_settings");
			file.write(result.toString());
			file.close();
		} catch (Exception e){
			logger.log(Level.INFO, "Error while storeIndexSettings :: ", e);
			throw new Exception(ESConstants.ErrorCodes.ARCHIVE_INDEX_SETTINGS_CREATE_FAIL.getError());
		}
	}

	/**
	 * Takes a snapshot named like the index, inside a repository named like the index, holding
	 * only that index and no global state. The call waits until the snapshot completes.
	 */
	private boolean archiveAsSnapshot() throws Exception{
		if (!isRepoExist(index)) {
			createRepository(index, true);
		}
		logger.info("Going to take snapshot for " + index);
		long startTime = System.currentTimeMillis();
		CreateSnapshotResponse response =
				ESHandler.getClient().admin().cluster().prepareCreateSnapshot(index, index)
						.setIncludeGlobalState(false)
						.setWaitForCompletion(true)
						.setIndices(new String[]{index})
						.get();
		// The repository's "location" setting is the relative index name, so the files end up in
		// repoPath/index when repoPath matches the cluster's repository path.
		String location = repoPath + File.separator + index;
		boolean isVerified = verifySnapshot(location, index);

		archiveStatus.put("ARCHIVED_FILE_LOCATION", location);
		logger.info("Snapshot completed for " + index + " in " + (System.currentTimeMillis() - startTime) + " milliseconds");
		//verifying the snapshot creation.
		if (!isVerified || response.status() != RestStatus.OK) {
			deleteSnapShot(index);
			deleteRepository(index);
			FileUtils.deleteDirectory(new File(repoPath + File.separator + index));
			return false;
		}
		return true;

	}

	/**
	 * Zips the archived data into <archiveLocation>/<name>.zip with the password, using index as
	 * the name for type 1 and indexAlias for type 2. On success it deletes the source folder. If
	 * zipping throws, only the partial zip is removed and the source stays.
	 */
	private boolean createZipAndClean() {
		String srcFolder;
		if (archiveType == 1) {

			// archive() has already set repoPath, so only the subfolder for this index is zipped
			// and later deleted.
			srcFolder = repoPath + File.separator + index;
			String zipPath = archiveLocation + File.separator + index + ".zip";
			try {
				long start = System.currentTimeMillis();
				SevenZipUtil.zip(new File(zipPath), new File(srcFolder + File.separator + "*"), password, ESUtils.sevenZipHomeDir);
				logger.info("Archive zipping done in " + (System.currentTimeMillis() - start) + "ms" + ". from srcFolder " + srcFolder + " to destFolder " + zipPath);
			} catch (Exception e) {
				logger.log(Level.INFO, "Error while zipping snapshot :: ", e);
				FileUtil.deleteDir(new File(zipPath));
				return false;
			}

			// The snapshot, the repository and the live index itself are deleted only after the
			// zip was written.
			deleteSnapShot(index);
			deleteRepository(index);
			ESHandler.deleteIndex(index);
		} else {
			srcFolder = archiveLocation + File.separator + indexAlias;
			ArrayList<File> filesToCompress = new ArrayList<>();
			filesToCompress.add(new File(srcFolder + File.separator + indexAlias + ".csv"));
			filesToCompress.add(new File(srcFolder + File.separator + indexAlias + "_settings"));

			String zipPath = archiveLocation + File.separator + indexAlias + ".zip";
			try {
				long start = System.currentTimeMillis();
				SevenZipUtil.zip(new File(zipPath), new File(srcFolder + File.separator + "*"), password, ESUtils.sevenZipHomeDir);
				logger.info("Archive zipping done in " + (System.currentTimeMillis() - start) + "ms" + ". from srcFolder " + srcFolder + " to destFolder " + zipPath);
			} catch (Exception e) {
				logger.log(Level.INFO, "Error while zipping snapshot :: ", e);
				FileUtil.deleteDir(new File(zipPath));
				return false;
			}
		}
		FileUtil.deleteDir(new File(srcFolder));
		return true;
	}

	private synchronized boolean restore() {

		try {
			return archiveType == 1
					? restoreFromSnapShot()
					: restoreFromCSV();

		} catch (Exception e){
			logger.log(Level.INFO,"Error while restoring index : ",e);
			return false;
		}
	}

	/**
	 * Recreates the index from the unpacked files. With repoPath "/r", index "logs" and alias
	 * "logs_a", it reads "/r/logs/logs_a_settings" and "/r/logs/logs_a.csv".
	 */
	private boolean restoreFromCSV() throws Exception{
		String baseFile = repoPath + File.separator + index + File.separator + indexAlias;
		JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(baseFile + "_settings"))));
		if (!ESHandler.createIndex(index, settings, true)){
			throw new Exception(ESConstants.ErrorCodes.ARCHIVE_FAIL_TO_CREATE_INDEX.getError());
		}

		ESIndexer indexer = ESHandler.getESIndexer(index);
		// withHeader() takes the first CSV row as the column names.
		CSVParser parser = new CSVParser(new FileReader(baseFile + ".csv"), CSVFormat.DEFAULT.withHeader());
		Map<String, Integer> headerMap = parser.getHeaderMap();
		for (CSVRecord record : parser){
			ESDocument document = new ESDocument(index, record.get("_type"));
			JSONObject docObj = new JSONObject();
			for (String key : headerMap.keySet()){
				// Empty cells are skipped, and every other value goes into the document as a
				// string; the restored mapping decides how it is indexed.
				if (!record.get(key).equals("")) {
					docObj.put(key, record.get(key));
				}
			}
			// _id and _type are not part of the source; they become the document id and the type
			// instead.
			docObj.remove("_id");
			docObj.remove("_type");

			document.setDocSource(docObj.toString());
			document.setDocId(record.get("_id"));
			indexer.indexRecord(document);
		}
		parser.close();
		// Waits for the pending index requests, then flushes, then releases the indexer, in that
		// order.
		indexer.waitForCompletion();
		indexer.flush();
		indexer.destroy();
		return true;
	}

	/**
	 * Restores the snapshot named like the index from the repository of the same name and waits
	 * for it to finish. The setting named by ClusterConfigHandler.indexRoutingAllocationRequire is
	 * dropped, so the restored index does not take the archived value.
	 */
	private boolean restoreFromSnapShot() throws IOException {

		if(isSnapshotExist(index)) {
			RestoreSnapshotRequest restoreSnapshotRequest = new RestoreSnapshotRequest(index, index)
					.includeGlobalState(false)
					.waitForCompletion(true)
					.ignoreIndexSettings(ClusterConfigHandler.indexRoutingAllocationRequire);

			long start = System.currentTimeMillis();
			RestoreSnapshotResponse response = ESHandler.getClient().
					admin().
					cluster().
					restoreSnapshot(restoreSnapshotRequest).actionGet();

			if(response.status() != RestStatus.OK){
				logger.info(index + " snapshot was restore failed.");
				return false;
			}
			logger.info(index + " snapshot was restored.");
			logger.info("Restore completed in " + (System.currentTimeMillis() - start) + "ms");

		} else {
			logger.log(Level.INFO, "Snapshot creation fail for unarchive process -  index : ", index);
			return false;
		}

		return true;

	}

	/**
	 * Defaults indexAlias to the index name. Type 1 first registers the repository so the unpacked
	 * snapshot can be restored from it. The zip is then unpacked into repoPath/index, the folder
	 * the repository's relative location points to.
	 */
	private boolean unZipArchivedFile() {
		try {
			indexAlias = indexAlias != null ? indexAlias : index;
			if(archiveType == 1) {
				if (!createRepository(index, true)) {
					return false;
				}
			}
			long startTime = System.currentTimeMillis();
			SevenZipUtil.unZip(new File(archiveLocation), new File(repoPath + File.separator + index), null, null, password, null,ESUtils.sevenZipHomeDir);
			logger.log(Level.INFO, "Unzip done for index : {0} {1} ", new Object[]{indexAlias, System.currentTimeMillis() - startTime});
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while unzip archive file : ", e);
			return false;
		}

        return true;
	}

	/**
	 * Registers an "fs" repository named index whose location is the relative path index, with
	 * snapshot and restore throttles read from the ES properties. Returns true if the repository
	 * already exists, the acknowledgement flag otherwise, and false on any exception.
	 */
	private static boolean createRepository(String index, boolean isCompress){

		try {
			if(!isRepoExist(index)) {
				org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryRequest repositoryRequest = new PutRepositoryRequest(index);

				Settings settings = Settings
						.builder()
						.put("location", index)
						.put("compress", isCompress)
						.put("max_snapshot_bytes_per_sec", ESUtils.getESProperty("max.snapshot.bytes"))
						.put("max_restore_bytes_per_sec", ESUtils.getESProperty("max.restore.bytes"))
						.build();
				repositoryRequest.settings(settings);

				repositoryRequest.type("fs");

				PutRepositoryResponse putRepositoryResponse = ESHandler.getClient().admin().cluster().preparePutRepository(index)
						.setType("fs")
						.setSettings(settings)
						.setVerify(false)
						.get();
				return putRepositoryResponse.isAcknowledged();
			}
			logger.log(Level.INFO, "Repo Already available... : ", index);
			return true;
		}catch (Exception e){
			logger.log(Level.INFO, "Error while creating repository : ", e);
		}

		return false;

	}

	private static boolean isRepoExist(String index) {

		try {
			// Errors, including a lookup by a name the cluster doesn't know, are caught below and
			// answered as false.
			GetRepositoriesResponse responses = ESHandler.getClient().admin().cluster().prepareGetRepositories(new String[]{index}).get();
			List<RepositoryMetaData> repositories = responses.repositories();
			return repositories.size() > 0;
		} catch (Exception e) {
			logger.severe("Exception while checking repo");
		}
		return false;
	}

	@Override
	public boolean isSnapshotExist(String snapshotName) {
		boolean result = false;
		try {
			// Lists the snapshots of the repository called snapshotName. The loop keeps the result
			// for the last snapshot listed; repositories made here hold one snapshot named like
			// the repository.
			GetSnapshotsResponse getSnapshotsResponse = ESHandler.getClient().admin().cluster().prepareGetSnapshots(snapshotName).get();
			List<SnapshotInfo> snapshotInfo = getSnapshotsResponse.getSnapshots();
			if (snapshotInfo.size() > 0) {
				for (SnapshotInfo snapshot : snapshotInfo) {
					result = snapshotName.equals(snapshot.snapshotId().getName());
				}
			}
		} catch (Exception ex) {
			logger.warning("Exception in getSnapshot method: " + ex.toString());
		}
		return result;
	}

	/**
	 * Only unregisters the repository from the cluster, and its files on disk stay, which is why
	 * callers delete repoPath/index themselves. A missing repository just logs an error, so
	 * callers invoke this without checking first.
	 */
	private static void deleteRepository(String index) {

		try {
			ActionFuture<DeleteRepositoryResponse> deleteRepositoryResponse = ESHandler.getClient().admin().cluster().deleteRepository(new DeleteRepositoryRequest(index));
			logger.info(index + " repository deleted. Response: " + deleteRepositoryResponse.get().isAcknowledged());
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while deleting repository : ", e);
		}
	}

	/**
	 * Checks a fresh snapshot on disk: index.latest must exist, and the first folder under
	 * "indices" must hold exactly shard count + 1 entries. For example, 5 shards need 6 entries.
	 */
	private static boolean verifySnapshot(String location, String index) {

		if (!(new File(location + File.separator + "index.latest")).exists())
			return false;

		try {
			// A missing "indices" folder makes listFiles return null; the resulting exception is
			// not an IOException, so it passes up to archive(), which logs it and returns false.
			File folder = (new File(location + File.separator + "indices")).listFiles()[0];
			if (folder.listFiles().length == ESConstants.getNumberOfshards() + 1) {
				logger.info("Number of files are correct in " + folder.getCanonicalPath());
				return true;
			}
			logger.severe("Number of files are not correct in " + folder.getCanonicalPath());
			return false;
		} catch (IOException e) {
			logger.log(Level.INFO, "Error while verifying snapshot : ", e);
		}
		return false;
	}

	/**
	 * The snapshot is deleted before the repository is unregistered, because deleting a snapshot
	 * goes through its repository. Both types then remove the unpacked folder.
	 */
	private void cleanUpRepo(){
		if (archiveType == 1) {
			deleteSnapShot(index);
			deleteRepository(index);
		}
		FileUtil.deleteDir(new File(repoPath + File.separator + index));
	}

	/**
	 * Deletes the snapshot named index from the repository named index and blocks until done.
	 * Failures are only logged.
	 */
	private static void deleteSnapShot(String index) {

		DeleteSnapshotResponse deleteSnapshotResponse = null;

		try {
			deleteSnapshotResponse = ESHandler.getClient().admin().cluster().prepareDeleteSnapshot(index, index).execute().actionGet();
			logger.info(index + " snapshot has been deleted.");
		} catch (Exception ex) {
			logger.severe("Exception in deleteSnapshot method: " + ex.toString());
		}
	}

	/**
	 * Deletes every entry directly under the snapshot location: folders recursively through the
	 * other FileUtil, files one by one.
	 */
	private static void clearResidueRepoFolders() {
		try {
			logger.info("Going to clear the Residue folders in repo folder");
			File snapshotFolder = new File(getSnapShotLocation());
			File[] files = snapshotFolder.listFiles();
			if (files != null) { //null when the folder is missing or unreadable
				for (File f : files) {
					if (f.isDirectory()) {
						com.calvodex.ads.fw.util.FileUtil.deleteDir(f);
					} else {
						f.delete();
					}
				}
			}
			logger.info("Clearing done");
		} catch (Exception e) {
			logger.info("Exception while clearing the Residue folders in repo folder " + e.getMessage());
		}
	}

	/**
	 * Resolves the canonical path out of the given unresolved path
	 *
	 * @return String
	 */
	private static String getSnapShotLocation() {
		String unresolvedPath = ESUtils.getSnapShotPath();
		// The replacement acts on every pair of backslashes, not only the leading one; where
		// File.separator is a backslash, each pair is rewritten to an identical pair.
		if (unresolvedPath.startsWith("\\\\")) {
			unresolvedPath = unresolvedPath.replace("\\\\", "\\" + File.separator);
		}
		try {
			return new File(unresolvedPath).getCanonicalPath().toString();
		} catch (IOException e) {
			logger.severe("IOException at getSnapshotlocation " + e.getMessage());
		}
		// Falls back to the unresolved path when canonicalization fails.
		return unresolvedPath;
	}

	/**
	 * Deletes the repository folder recursively
	 *
	 * @param repositoryName
	 * @param snapshotName
	 * @return boolean
	 */
	private static boolean deleteSnapshotFolder(String repositoryName, String snapshotName) {

		try {
			// Deletes <snapshot location>/<repositoryName> recursively and returns false if that
			// throws.
			String location = getSnapShotLocation() + File.separator + repositoryName;
			FileUtils.deleteDirectory(new File(location));
			logger.info("Removed repo folder location " + location);
			return true;
		} catch (Exception e) {
			logger.severe("Failed to remove the repo folder " + getSnapShotLocation() + File.separator + repositoryName);
		}
		return false;
	}
}
