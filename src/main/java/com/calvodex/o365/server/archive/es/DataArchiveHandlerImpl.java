/*
 * Moves indexed data between the Elasticsearch-backed data engine and password-protected zip
 * archives on disk, and back again. archiveDataEngineToFile walks each enabled archive
 * configuration and builds, for each profile and each of its split indices, a query for matching
 * actions older than the profile's day threshold. It exports the hits through an ESArchiver,
 * appends the export to the configuration's zip, then drops the index or deletes the archived
 * documents. restoreFileToDataEngine extracts one archived entry into a newly created split index,
 * and dropRestoredFile removes those restored documents again, first re-archiving them when the
 * file is marked as restored in Elasticsearch. The static fileIds set and the
 * isArchiveToFileInProgress flag are shared by all callers, so a file already being worked on and
 * a second archive pass are turned away.
 */
package com.calvodex.o365.server.archive.es;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.archive.ArchiveHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESArchiver;
import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESIndexSplitterTask;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.archive.DataArchiveHandler;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.common.ZipUtil;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.es.ESQueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class DataArchiveHandlerImpl implements DataArchiveHandler {
	/**
	 * Lock used only around reads and writes of isArchiveToFileInProgress inside
	 * archiveDataEngineToFile.
	 */
	private static final Object SYNC = new Object();
	/**
	 * Ids of archived files that restoreFileToDataEngine or dropRestoredFile is working on. Each
	 * method adds the id after its own checks and removes it on both normal exit and exception;
	 * hasFile exposes membership to other code.
	 */
	public static volatile HashSet<Long> fileIds = new HashSet<>();
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Written only while holding SYNC, but isIsArchiveToFileInProgress reads it without the lock.
	 */
	private static boolean isArchiveToFileInProgress = false;

	/**
	 * Declared volatile so that the double-checked creation in getInstance publishes a fully
	 * constructed object to threads that skip the lock.
	 */
	private static volatile DataArchiveHandlerImpl instance = null;

	/**
	 * The second null check inside the class lock stops two threads that both saw null from each
	 * creating an instance. This is the same class lock that restoreFileToDataEngine and
	 * dropRestoredFile hold.
	 */
	public static DataArchiveHandlerImpl getInstance() {
		if (instance == null) {
			synchronized (DataArchiveHandlerImpl.class) {
				if (instance == null) {
					instance = new DataArchiveHandlerImpl();
				}
			}
		}
		return instance;
	}

	/**
	 * Deletes every document in the given index that matches the criteria. It is used after an
	 * archive run when only part of a split index went into the zip.
	 */
	private static void deleteOldData(String index, Criteria operationsCrit)throws Exception {
		ReportQuery reportQuery = QueryUtil.getReportQuery(true);
		reportQuery.setBaseTable(index);
		reportQuery.setCriteria(operationsCrit);
		reportQuery.getQueryResult().deleteData(reportQuery);
	}

	/**
	 * Deletes the profile's matching actions whose date column lies between startTime and the
	 * value getMaxMilliseconds derives from endTime. It returns true whenever no exception is
	 * thrown, so callers learn of failure only through the exception.
	 */
	private static boolean deleteOldData(Long profileId, String index, String dateColumn, Long startTime, Long endTime)throws Exception {
		Criteria operationsCrit = getOperationCriteria(profileId, index);
		ReportQuery reportQuery = QueryUtil.getReportQuery(true);
		reportQuery.setBaseTable(index);
		Criteria dateCriteria = new Criteria(Column.getColumn(index, dateColumn), new Long[]{startTime, TimeZoneHandler.getMaxMilliseconds(endTime)}, QueryConstants.BETWEEN);
		reportQuery.setCriteria(operationsCrit.and(dateCriteria));
		reportQuery.getQueryResult().deleteData(reportQuery);
		return true;
	}

	/**
	 * Builds an OR of one condition per action value mapped to the profile, on the operation
	 * column of the given index. The fetch is already limited to this profile, so every
	 * O365AuditVsActions row in the DataObject belongs to it.
	 */
	private static Criteria getOperationCriteria(Long profileId,  String index) throws Exception {
		List<String> tables = new ArrayList<>();
		tables.add("O365ProfileDetails");
		tables.add("O365ProfileCriteriaMap");
		tables.add("O365ProfileColumnDetails");
		tables.add("O365AuditVsActions");
		tables.add("O365ParameterValues");
		Criteria criteria = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
		// CRITERIA_TYPE 1 selects the criteria mapping whose column holds the operation name;
		// dropRestoredFile uses type 0 to find the date column instead.
		criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 1L, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
		// A null criteria returns the first mapping row, which is enough because the fetch kept
		// only type 1 rows for this profile.
		Row crit = dataObject.getRow("O365ProfileCriteriaMap", (Criteria) null);
		Row columnRow = dataObject.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), crit.get("COLUMN_ID"), QueryConstants.EQUAL));
		String operation = (String) columnRow.get("COLUMN_NAME");
		Column operationCol = Column.getColumn(index, operation);
		Criteria operationsCrit = null;
		Iterator<Row> it = dataObject.getRows("O365AuditVsActions", (Criteria) null);
		while (it.hasNext()) {
			Row auditParam = it.next();
			Row param = dataObject.getRow("O365ParameterValues", new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), auditParam.get("PARAMETER_VALUE_ID"), QueryConstants.EQUAL));
			// A VALUE_TYPE of 2 gives an exact match and any other type gives a substring match.
			// For example, a value stored with type 2 must equal the operation field exactly.
			int queryConst = QueryConstants.CONTAINS;
			if (param.get("VALUE_TYPE").equals(2L)){
				queryConst = QueryConstants.EQUAL;
			}

			// The OR starts from null and grows with each action row.
			operationsCrit = DBUtil.orCriteria(operationsCrit,new Criteria(operationCol, param.get("PARAMETER_VALUE"), queryConst));
		}
		return operationsCrit;
	}


	/**
	 * Runs one archive pass over all enabled configurations, or only the one given by
	 * archiveConfigId when it is not null. Per-index failures are recorded in error while the pass
	 * carries on, and an exception stops the pass. The last error code is thrown only after the
	 * in-progress flag is cleared.
	 */
	@Override
	public void archiveDataEngineToFile( Long archiveConfigId) throws Exception {
		String error = null;
		// The check and the set happen under one lock, so two callers can never both pass. The
		// flag is cleared at the end, after the try/finally. The temp-folder cleanup in the
		// finally block deletes quietly, so it cannot skip that step.
		synchronized (SYNC) {
			if (isArchiveToFileInProgress) {
				return;
			}
			isArchiveToFileInProgress = true;
		}
		Set<String> filePaths = new HashSet<>();
		try {
			// Polls every 5 seconds until the other archiver and any data migration have finished,
			// so the two never touch the same indices at once.
			while (DataArchiverImpl.getInstance().isArchiveInProgress() || ArchiveUtil.isMigratingData) {
				Thread.sleep(5000);
			}

			List<String> tables = new ArrayList<>();
			tables.add("O365ProfileArchiveSettings");
			tables.add("O365ArchiveConfiguration");
			tables.add("O365AccountConfiguration");
			tables.add("O365ProfileDetails");
			tables.add("O365ProfileVsTables");
			tables.add("O365ProfileVsColumns");
			tables.add("O365ProfileColumnDetails");
			tables.add("O365ProfileCriteriaMap");
			tables.add("O365AuditVsActions");
			tables.add("O365Parameters");
			tables.add("O365ParameterValues");

			// The join fetch keeps only profiles with archiving enabled and their type 1 criteria
			// mapping. Configurations are filtered on ARCHIVE_ENABLED separately below.
			Criteria criteria = new Criteria(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ARCHIVE_ENABLED"), true, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 1L, QueryConstants.EQUAL));
			if(archiveConfigId != null){
				criteria = criteria.and(new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_CONFIG_ID"), archiveConfigId, QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
			File tempFolder = null;
			// When nothing matches, no status is written and the method returns without an error.
			if (!dataObject.isEmpty()) {
				Criteria configCrit = new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_ENABLED"), true, QueryConstants.EQUAL);
				Iterator<Row> configs = dataObject.getRows("O365ArchiveConfiguration", configCrit);
				while (configs.hasNext()){
					Row archiveConfigRow = configs.next();
					String orgFolderPath =(String)  archiveConfigRow.get("ARCHIVE_TO_DIRECTORY");
					// The folder permission check runs first, so a missing or unwritable directory
					// raises an exception that ends the whole pass through the catch blocks below.
					ArchiveUtil.checkArchiveFolderPermission(orgFolderPath);
					archiveConfigId = (Long) archiveConfigRow.get("ARCHIVE_CONFIG_ID");
					Long accountId = (Long) archiveConfigRow.get("O365_ACCOUNT_ID");
					String password = (String) archiveConfigRow.get("ARCHIVE_PASSWORD");
					String  zipFile = archiveConfigRow.get("ARCHIVE_ZIP_FILE_NAME") + ".zip";
					// Each configuration gets its own temp folder named by the current time. It is
					// recorded in filePaths so the finally block can remove it if an exception
					// escapes before the normal deletion.
					String folderPath = System.getProperty("java.io.tmpdir") + "\\" + System.currentTimeMillis();
					tempFolder = new File(folderPath);
					filePaths.add(folderPath);
					FileUtils.forceMkdir(tempFolder);
					Iterator<Row> rows = dataObject.getRows("O365ProfileArchiveSettings", new Criteria(Column.getColumn("O365ProfileArchiveSettings", "ARCHIVE_CONFIG_ID"), archiveConfigId, QueryConstants.EQUAL));
					while (rows.hasNext()) {
						Row r = rows.next();
						Long profileId = (Long) r.get("PROFILE_ID");
						Long profileArchiveConfigId = (Long) r.get("PROFILE_ARCHIVE_CONFIG_ID");
						Row crit = dataObject.getRow("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), r.get("PROFILE_ID"), QueryConstants.EQUAL));
						Row columnRow = dataObject.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), crit.get("COLUMN_ID"), QueryConstants.EQUAL));
						Row profileVsTableRow = dataObject.getRow("O365ProfileVsTables", new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), r.get("PROFILE_ID"), QueryConstants.EQUAL));
						String indexName = (String) profileVsTableRow.get("TABLE_INDEX_NAME");
						Long days = (Long) r.get("ARCHIVE_DAYS_THRESHOLD");
						// The cutoff is now minus the threshold in milliseconds. For example, a
						// threshold of 30 days subtracts 30 × 86,400,000 = 2,592,000,000 ms, so
						// only events at or before that instant are archived.
						Long daysInMillis = System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L;
						String operation = (String) columnRow.get("COLUMN_NAME");
						Criteria criteria1 = new Criteria(Column.getColumn("O365ProfileVsColumns", "EVENT_DATE_COLUMN"), true, QueryConstants.EQUAL);
						criteria1 = criteria1.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
						// crit is reused here to find the profile column flagged as the event date
						// column. Its name becomes the date filter and the archiver's date field.
						crit = dataObject.getRow("O365ProfileVsColumns", criteria1);
						columnRow = dataObject.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), crit.get("COLUMN_ID"), QueryConstants.EQUAL));
						String eventColumn = (String) columnRow.get("COLUMN_NAME");

						// The map keyed by COLUMN_ID is what getWorkLoadCriteria receives. The
						// list is built alongside it.
						Iterator<Row> columns = dataObject.getRows("O365ProfileVsColumns", new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
						List<DBColumn> profileColumns = new ArrayList<>();
						HashMap<Long, DBColumn> profileColumnIdvsColumns = new HashMap<>();
						while (columns.hasNext()) {
							Row columnObj = dataObject.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), columns.next().get("COLUMN_ID"), QueryConstants.EQUAL));
							profileColumns.add(new DBColumn(indexName, (String) columnObj.get("COLUMN_NAME")));
							profileColumnIdvsColumns.put((Long) columnObj.get("COLUMN_ID"), new DBColumn(indexName, (String) columnObj.get("COLUMN_NAME")));
						}
						logger.log(Level.INFO, "Going to archive data for - "+indexName);
						// distinct() drops repeated names so each split index is exported only
						// once per profile.
						List<String> indices = (List) ESIndexSplittingHandler.getSplitIndices(indexName.toLowerCase(), null, null, 1).stream().distinct().collect(Collectors.toList());
						for (String archiveIndex : indices){
							logger.log(Level.INFO, "Going to archive data from Splitted Index :: "+archiveIndex);
							// The operation criteria are rebuilt for every split index because the
							// column must be qualified with that index's name.
							Column operationCol = Column.getColumn(archiveIndex, operation);
							Criteria operationsCrit = null;
							Iterator<Row> it = dataObject.getRows("O365AuditVsActions", new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), r.get("PROFILE_ID"), QueryConstants.EQUAL));
							while (it.hasNext()) {
								Row auditParam = it.next();
								Row param = dataObject.getRow("O365ParameterValues", new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), auditParam.get("PARAMETER_VALUE_ID"), QueryConstants.EQUAL));
								int queryConst = QueryConstants.CONTAINS;
								if (param.get("VALUE_TYPE").equals(2L)) {
									queryConst = QueryConstants.EQUAL;
								}
								// Operation criteria are ORed together first, and only then ANDed
								// with the date, account and workload filters. If the profile has
								// no action rows, operationsCrit stays null and the index is
								// skipped.
								if (operationsCrit == null) {
									operationsCrit = new Criteria(operationCol, param.get("PARAMETER_VALUE"), queryConst);
									continue;
								}
								operationsCrit = operationsCrit.
										or(new Criteria(operationCol, param.get("PARAMETER_VALUE"), queryConst));
							}
							if (operationsCrit == null) {
								logger.log(Level.INFO, "No actions mapped for profile "+profileId+", skipping "+archiveIndex);
								continue;
							}
							// The workload criteria are added through DBUtil.andCriteria rather
							// than and(), because they come from getWorkLoadCriteria and are
							// combined last.
							Criteria workloadCriteria = AuditReportHandler.getWorkLoadCriteria(profileId, profileColumnIdvsColumns);
							// Keeps only events at or before the cutoff and only documents of this
							// configuration's account.
							operationsCrit = operationsCrit.and(new Criteria(Column.getColumn(archiveIndex, eventColumn), new Date(daysInMillis), QueryConstants.LESS_EQUAL));
							operationsCrit = operationsCrit.and(new Criteria(Column.getColumn(archiveIndex, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
							operationsCrit = DBUtil.andCriteria(operationsCrit, workloadCriteria);

							ReportQuery reportQuery = QueryUtil.getReportQuery(true);
							reportQuery.setBaseTable(archiveIndex);
							reportQuery.setCriteria(operationsCrit);
							// The file id is obtained before the export, using the current result
							// size of the query. It names the output and is later passed either to
							// updateFileName or to deleteArchiveFile.
							Long fileId = ArchiveUtil.getArchiveFileId(archiveConfigId, orgFolderPath, indexName, archiveIndex, profileId, reportQuery.getResultSize(), accountId, zipFile, password, profileArchiveConfigId, eventColumn, (Criteria) operationsCrit.clone(), true);
							// Names without an underscore get "_0" added so every file name has
							// the same shape. For example, index auditevents, profile 7 and file
							// id 42 give auditevents_0_7_42, while an index already named
							// auditevents_3 gives auditevents_3_7_42.
							String fileName = (archiveIndex.contains("_")? archiveIndex : archiveIndex+"_0")+"_"+profileId+"_"+fileId;
							ESArchiver archiver = ESHandler.getArchiver();
							archiver.setIndex(archiveIndex);
							archiver.setIndexAlias(fileName);
							archiver.setAction(ESConstants.DataAction.ARCHIVE);
							archiver.setPath(folderPath);
							archiver.setRepoPath(folderPath);
							archiver.setIndexType(2);
							archiver.setArchiveType(2);
							archiver.setDateField(eventColumn);
							archiver.setQuery(ESQueryBuilder.toESCriteria(operationsCrit));
							boolean isAddedToZip = false;
							logger.fine("Going to archive data. Process Initiated for "+archiveIndex+" with "+operationsCrit);
							// call() runs the export and returns a JSON object with IS_SUCCESSFUL,
							// IS_NO_DATA, ARCHIVE_FILE_NAME, the archived document count and the
							// event time bounds read below.
							JSONObject response = archiver.call();
							logger.info("Archive status for  " + response.optString("ARCHIVE_FILE_NAME") + " - isCompleted : " + response.optBoolean("IS_SUCCESSFUL") );
							if (response.optBoolean("IS_SUCCESSFUL")) {
								// The export is expected in the temp folder as the alias plus
								// ".zip"; it is the single file added to the configuration's zip.
								File sourceFile = new File(folderPath+File.separator+fileName+".zip");
								ArrayList files = new ArrayList();
								files.add(sourceFile);
								File zFile = new File(orgFolderPath+File.separator+zipFile);
								// Start a new zip once the current one exceeds 5 GB or is corrupt
								if((zFile.exists() && Files.size(zFile.toPath()) > 5*1024*1024*1024L) || (zFile.exists() && !new ZipFile(zFile).isValidZipFile())){
									logger.log(Level.INFO, "Archive zip "+zipFile+" reached the Archive threshold/found to be invalid, So creating new ZipFile");
									// The current name without ".zip" goes to
									// createNewZipForArchiveAndUpdate, and ".zip" is appended to
									// the name it returns. Later indices of this configuration
									// keep writing to the new zip because zipFile is reassigned.
									zipFile = ArchiveUtil.createNewZipForArchiveAndUpdate(zFile.getName().split("\\.zip")[0], archiveConfigId, true)+".zip";
									zFile = new File(orgFolderPath+File.separator+zipFile);
									logger.log(Level.INFO, "Continuing archive in zip "+zipFile);
								}

								// Adds the exported file to the configuration's zip, protected
								// with the configuration's password.
								ZipUtil.makeZip(zFile, files, password);
								// isAddedToZip is the result of recording the final name, document
								// count and event time range against the file id. Everything that
								// deletes data below depends on it.
								isAddedToZip = ArchiveUtil.updateFileName(fileName+".zip", fileId, archiveConfigId, orgFolderPath, indexName, archiveIndex, profileId, response.getInt("ARCHIVED_DOCS_COUNT"), accountId, zipFile, password, profileArchiveConfigId, response.getLong("MAX_EVENT_TIME_IN_MILLS"), response.getLong("MIN_EVENT_TIME_IN_MILLS"));
								logger.info(response.getString("ARCHIVE_FILE_NAME") +" added to zip "+orgFolderPath+"\\"+zipFile+" "+isAddedToZip);
								// SPLITTED_DOCS_COUNT is the document total recorded for this
								// split index. It is compared with the number of documents just
								// archived.
								Long splittedDocs = (Long) CommonUtil.getPersistenceLite().get("ADSESIndexSplitting", new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"), archiveIndex, QueryConstants.EQUAL)).getFirstRow("ADSESIndexSplitting").get("SPLITTED_DOCS_COUNT");
								// If every document in the split index was archived, the index is
								// marked and dropped as a whole. Otherwise only the archived
								// documents are deleted. This deletion happens only when
								// updateFileName reported success.
								if(isAddedToZip && response.optLong("ARCHIVED_DOCS_COUNT") == splittedDocs){
									ESIndexSplittingHandler.updateIndexState(archiveIndex, true);
									ESHandler.deleteIndex(new String[]{archiveIndex});
								}else if (isAddedToZip) {
									deleteOldData(archiveIndex, operationsCrit);
								}
								// The loose export file is removed once its content is in the zip,
								// so the temp folder holds only what is still pending.
								if (sourceFile.exists()){
									logger.fine("DataArchiveHandlerImpl :: Deleted "+sourceFile.getAbsolutePath());
									FileUtils.deleteQuietly(sourceFile);
								}
							} else {
								logger.log(response.optBoolean("IS_NO_DATA") ? Level.FINE : Level.INFO, "Failed copy to " + response.getString("ARCHIVE_FILE_NAME") +
										response.toString());
							}

							// A success that was added to the zip keeps the file record. A
							// failure, or a success whose record update did not report success,
							// deletes the record and sets the archive error. A no-data result also
							// deletes the record but sets no error.
							if ((!isAddedToZip || !response.optBoolean("IS_SUCCESSFUL")) && !response.optBoolean("IS_NO_DATA")) {
								ArchiveUtil.deleteArchiveFile(fileId);
								logger.info("Deleted file Id " + fileId);
								error = "o365.archive.archive_error";
							} else if (response.optBoolean("IS_NO_DATA")) {
								ArchiveUtil.deleteArchiveFile(fileId);
							}
						}
						// After every split of the index has been handled, any now-empty indices
						// matching the name plus "_*" are removed.
						ArchiveHandler.deleteEmptyIndices(indexName.toLowerCase()+"_*");
					}
					// The temp folder is deleted here and dropped from filePaths, so the finally
					// block will not try to delete it again.
					FileUtils.deleteDirectory(tempFolder);
					filePaths.remove(folderPath);
					archiveConfigRow.set("LAST_ARCHIVE_TIME", new Timestamp(System.currentTimeMillis()));
					// The status is written to this configuration's row through
					// dataObject.updateRow and then persisted. The error value is never reset, so one
					// failure marks every configuration processed after it as failed too.
					archiveConfigRow.set("LAST_ARCHIVE_STATUS", error!=null?error:"o365.common.text.success");
					dataObject.updateRow(archiveConfigRow);
					// Persists the updated configuration row at the end of each configuration, so
					// configurations completed before a later exception keep their status.
					CommonUtil.getPersistenceLite().update(dataObject);
				}
			}
		}catch (FileNotFoundException io){
			logger.log(Level.INFO, "DataArchiveHandlerImpl:: FileNotFoundException!" + io.getMessage(), io);
			error = "o365.archive.permission_error";
		}catch (IOException io){
			logger.log(Level.INFO, "DataArchiveHandlerImpl:: IOException!" + io.getMessage(), io);
			error = "o365.archive.permission_error";
		}
		catch (Exception e) {
			logger.log(Level.INFO, "DataArchiveHandlerImpl:: Exception!" + e.getMessage(), e);
			error = "o365.archive.archive_error";
		} finally {
			// Removes temp folders that an exception left behind; the path of a folder that
			// finished normally was already removed from the set.
			if(!filePaths.isEmpty()){
				logger.log(Level.FINE, "DataArchiveHandlerImpl:: Removing not deleted files");
				for(String filePath : filePaths){
					FileUtils.deleteQuietly(new File(filePath));
				}
			}
		}

		// The flag is cleared before the error is thrown, so a failed pass does not block the next
		// one.
		synchronized (SYNC){
			isArchiveToFileInProgress = false;
		}
		// The thrown message is the error code, not the original exception, which was only logged.
		if(error != null){
			throw new Exception(error);
		}
	}

	/**
	 * Restores one archived zip entry into a new split index and records it as restored, returning
	 * the new index name and restore date through props. Error codes are thrown as the exception
	 * message, and IN_USE is set back to false on every path except when the file is already in
	 * use.
	 */
	@Override
	public void restoreFileToDataEngine(JSONObject props) throws Exception {
		String error = null;
		Long fileID = null;
		// The class lock makes this method, dropRestoredFile and the first getInstance call run
		// one at a time.
		synchronized(DataArchiveHandlerImpl.class){
			try{
				// While Elasticsearch is enabled but not yet initialised, the code from
				// checkForESProcess is thrown, and the catch below rethrows it with that same
				// code.
				if(ProductHandler.isESEnabled && !ProductHandler.isESInitCompleted){
					error = ProductHandler.checkForESProcess();
					throw new  Exception(error);
				}
				fileID = props.getLong("ARCHIVED_FILE_ID");
				// A file already in fileIds is reported back as in use, and the method returns
				// without touching the set or the flag.
				if(fileIds.contains(fileID)){
					props.put("IN_USE", true);
					return;
				}
				fileIds.add(fileID);
				props.put("IN_USE", true);
				List<String> tables = new ArrayList<>();
				tables.add("O365ArchiveConfiguration");
				tables.add("O365ProfileArchiveSettings");
				tables.add("O365ArchivedFiles");
				tables.add("O365ProfileArchivedFiles");
				List<String> profile = new ArrayList<>();
				profile.add("O365ProfileDetails");
				profile.add("O365ProfileVsColumns");
				profile.add("O365ProfileColumnDetails");
				Criteria c = new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), fileID, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, c);
				// An id with no matching row ends quietly: no error, and IN_USE is reset below.
				if(!dataObject.isEmpty()){
					Row r = dataObject.getFirstRow("O365ArchivedFiles");
					Row archiveConfigRow = dataObject.getFirstRow("O365ArchiveConfiguration");
					Row profileArc = dataObject.getFirstRow("O365ProfileArchivedFiles");
					// The profile setting is found through PROFILE_ARCHIVE_CONFIG_ID on the file's
					// profile mapping row; its PROFILE_ID drives the profile lookups that follow.
					Row profileRow = dataObject.getRow("O365ProfileArchiveSettings",
							new Criteria(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ARCHIVE_CONFIG_ID"), profileArc.get("PROFILE_ARCHIVE_CONFIG_ID"), QueryConstants.EQUAL));
					Criteria criteria = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileRow.get("PROFILE_ID"), QueryConstants.EQUAL);
					DataObject profDO = CommonUtil.getPersistenceLite().get(profile, criteria);
					Criteria criteria1 = new Criteria(Column.getColumn("O365ProfileVsColumns", "EVENT_DATE_COLUMN"), true, QueryConstants.EQUAL);
					criteria1 = criteria1.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileRow.get("PROFILE_ID"), QueryConstants.EQUAL));
					Row crit = profDO.getRow("O365ProfileVsColumns", criteria1);
					profDO.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), crit.get("COLUMN_ID"), QueryConstants.EQUAL));
					// The zip's location is the stored file path joined with the stored zip name,
					// not the configuration's current directory.
					String path = (String) r.get("ARCHIVED_FILE_PATH") + "\\" + r.get("ARCHIVED_FILE_ZIP_NAME");
					String password = (String) r.get("ARCHIVED_FILE_PASSWORD");
					String fileName = (String) r.get("ARCHIVED_FILE_NAME");
					File zipFile = new File(path);
					if (zipFile.exists()){
						ZipFile zip = new ZipFile(zipFile);
						zip.setPassword(password.toCharArray());
						String dir = (String) archiveConfigRow.get("ARCHIVE_TO_DIRECTORY");
						// A time-stamped subfolder of the archive directory keeps separate
						// restores from extracting into the same place.
						dir = dir + "//" + System.currentTimeMillis();
						if (zip.isValidZipFile()){
							// Only the single entry named in the file row is extracted, using the
							// password stored for that file.
							zip.extractFile(fileName, dir);
							ESArchiver restorer = ESHandler.getArchiver();
							restorer.setAction(ESConstants.DataAction.RESTORE);
							restorer.setArchiveType(2);
							// A fresh split index is created from the file's parent table, so
							// restored data never mixes with an existing index.
							String restoreIndexName = ESIndexSplitterTask.createNewIndex((String)r.get("ARCHIVED_FILE_PARENT_TABLE"), null, 2);
							restorer.setIndex(restoreIndexName);
							restorer.setPath(dir + File.separator + fileName);
							restorer.setRepoPath(dir);
							restorer.setIndexAlias(fileName.replace(".zip", ""));
							restorer.setPassword(password);
							JSONObject response = restorer.call();
							if (response.optBoolean("IS_SUCCESSFUL")) {
                                ESHandler.refreshIndices(new String[]{restoreIndexName});
                                // Checks the document count up to three times with a 2-second
                                // sleep after each miss, then carries on regardless. If the index
                                // stays empty, the three misses add about 6 seconds.
                                int waitForDataLoadCount=0;
                                do{
                                    JSONObject restoreIndexStats = ESHandler.getIndicesStats(restoreIndexName);
                                    if(restoreIndexStats.getLong("DOCS_COUNT")>0)
                                        break;
                                    waitForDataLoadCount++;
                                    Thread.sleep(2000);
                                }while (waitForDataLoadCount<3);
								// Registers the restored index with the split-index bookkeeping
								// once its data is loaded.
								ESIndexSplitterTask.updateSplittedIndex(restoreIndexName, null);
                                r.set("ARCHIVED_FILE_RESTORED_TABLE", restoreIndexName);
                                r.set("RESTORED_DATE", new Timestamp(System.currentTimeMillis()));
                                r.set("ARCHIVED_FILE_RESTORED", true);
                                r.set("ARCHIVED_FILE_STATUS", "Restored");
								dataObject.updateRow(r);
								CommonUtil.getPersistenceLite().update(dataObject);
								props.put("ARCHIVED_FILE_RESTORED_TABLE", restoreIndexName);
								// The restore date is formatted in the current user's time zone
								// before it is returned in props.
								SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
								props.put("RESTORED_DATE", sdf.format(r.get("RESTORED_DATE")));
								props.put("ARCHIVED_FILE_RESTORED", true);
								props.put("ARCHIVED_FILE_STATUS", "Restored");
							}else {
								error = "o365.archive.restore_error";
							}
							// The extracted folder is removed whether the restore succeeded or
							// not.
							FileUtils.deleteQuietly(new File(dir));
						}else {
							error = "o365.archive.invalid_zip";
						}
					}else{
						error = "o365.archive.exception.file_not_found";
					}
				}
				props.put("IN_USE", false);
				fileIds.remove(fileID);
				// This throw is caught by the catch below, which clears the in-use state and
				// rethrows the same code.
				if(error != null){
					throw  new Exception(error);
				}
			}catch (Exception e){
				fileIds.remove(fileID);
				props.put("IN_USE", false);
				logger.log(Level.INFO, e.getMessage(), e);
				error = error != null? error : "UNKNOWN_EXCEPTION";
				throw new Exception(error);
			}
		}
	}

	/**
	 * Removes the restored documents of one archived file from the data engine and sets its row
	 * and props back to Archived. When the file format marks it as restored in Elasticsearch, the
	 * same documents are first exported into the configuration's zip.
	 */
	@Override
	public void dropRestoredFile(JSONObject props) throws Exception {
		String error = null;
		Long fileID = null;
		synchronized(DataArchiveHandlerImpl.class) {
			try {
				if(ProductHandler.isESEnabled && !ProductHandler.isESInitCompleted){
					error = ProductHandler.checkForESProcess();
					throw new  Exception(error);
				}
				fileID = props.getLong("ARCHIVED_FILE_ID");
				// IN_USE is set before the fileIds check, so a call that finds the file busy
				// returns with IN_USE still true.
				props.put("IN_USE", true);
				if(fileIds.contains(fileID)){
					return;
				}
				fileIds.add(fileID);
				Criteria c = new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), fileID, QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistenceLite().get("O365ArchivedFiles", c);
				if (!dO.isEmpty()) {
					Row r = dO.getFirstRow("O365ArchivedFiles");
					String indexName = (String) r.get("ARCHIVED_FILE_RESTORED_TABLE");
					String fileName = (String) r.get("ARCHIVED_FILE_NAME");
					String[] splitStr = fileName.split("_");
					// The profile id is the second-to-last underscore-separated part of the stored
					// name. For auditevents_0_7_42.zip the parts are auditevents, 0, 7 and 42.zip,
					// giving 7.
					Long profileId = Long.valueOf(splitStr[splitStr.length - 2]);
					Long startTime = (Long) r.get("START_TIME_IN_MILLIS");
					Long endTime = (Long) r.get("END_TIME_IN_MILLIS");
					// If either bound is missing, both are recomputed through
					// updateArchivedFilesTable and converted with getUTCDate before use.
					if(startTime == null || endTime == null){
						JSONObject dateObj = ArchiveUtil.updateArchivedFilesTable((Long)r.get("ARCHIVED_FILE_ID"));
						startTime = TimeZoneHandler.getUTCDate(dateObj.getLong("START_TIME_IN_MILLIS")).getTime();
						endTime = TimeZoneHandler.getUTCDate(dateObj.getLong("END_TIME_IN_MILLIS")).getTime();
					}
					// The criteria type 0 mapping for this profile gives the date column used for
					// both the export and the delete.
					Row columnRow = CommonUtil.getPersistenceLite().get("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 0L, QueryConstants.EQUAL).and(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileId, QueryConstants.EQUAL)).getRow("O365ProfileColumnDetails");
					// Only files whose format reads RESTORED_IN_ELASTICSEARCH are exported again
					// before deletion.
					if(((String) r.get("ARCHIVED_FILE_FORMAT")).equalsIgnoreCase("RESTORED_IN_ELASTICSEARCH")) {
						Row archiveConfigRow = CommonUtil.getPersistenceLite().get("O365ArchiveConfiguration", new Criteria(Column.getColumn("O365ArchiveConfiguration", "O365_ACCOUNT_ID"), r.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL)).getRow("O365ArchiveConfiguration");
						String zipFile = archiveConfigRow.get("ARCHIVE_ZIP_FILE_NAME") + ".zip";
						String orgFolderPath = (String) archiveConfigRow.get("ARCHIVE_TO_DIRECTORY");
						// The temp folder sits under the file's stored path and is named by time
						// and file id, so repeated drops of different files do not collide.
						File tempFolder = new File((String) r.get("ARCHIVED_FILE_PATH") + "\\" + System.currentTimeMillis() + "_" + fileID);
						String password = (String) r.get("ARCHIVED_FILE_PASSWORD");
						FileUtils.forceMkdir(tempFolder);
						String fileAlias = fileName.split(".csv")[0];
						ESArchiver archiver = ESHandler.getArchiver();
						archiver.setIndex(indexName.toLowerCase());
						archiver.setIndexAlias(fileAlias);
						archiver.setAction(ESConstants.DataAction.ARCHIVE);
						archiver.setPath(tempFolder.getAbsolutePath());
						archiver.setRepoPath(tempFolder.getAbsolutePath());
						archiver.setIndexType(2);
						archiver.setArchiveType(2);
						archiver.setDateField((String) columnRow.get("COLUMN_NAME"));
						// The export query repeats the archive rule: the profile's actions ORed
						// together, ANDed with the file's time range on the date column.
						Criteria operationCrit = getOperationCriteria(profileId, indexName);
						Criteria dateCrit = new Criteria(Column.getColumn(indexName, (String) columnRow.get("COLUMN_NAME")), new Long[]{startTime, endTime}, QueryConstants.BETWEEN);
						archiver.setQuery(ESQueryBuilder.toESCriteria(operationCrit.and(dateCrit)));
						JSONObject response = archiver.call();
						// The format is changed before the result is known. On success the row is
						// pointed at the new zip. On no data, the format becomes the database
						// server name and both times are shifted by the database offset. On any
						// other failure the exception below is thrown before the row is saved, so
						// none of these changes are persisted.
						r.set("ARCHIVED_FILE_FORMAT", "Elasticsearch");
						if (response.optBoolean("IS_SUCCESSFUL")) {
							String sourceFile = tempFolder.getAbsolutePath() + File.separator + fileAlias + ".zip";
							ArrayList files = new ArrayList();
							files.add(new File(sourceFile));
							// The export is appended to the zip named by the account's
							// configuration, with the file's stored password.
							ZipUtil.makeZip(new File(orgFolderPath + File.separator + zipFile), files, password);
							r.set("ARCHIVED_FILE_NAME", fileAlias + ".zip");
							r.set("ARCHIVED_FILE_ZIP_NAME", zipFile);
							r.set("ARCHIVED_FILE_PATH", orgFolderPath);
						} else {
							if(response.optBoolean("IS_NO_DATA")){
								r.set("ARCHIVED_FILE_FORMAT", DBUtil.getDBServer());
								r.set("START_TIME_IN_MILLIS", startTime + TimeZoneHandler.getDBOffsetInMillis());
								r.set("END_TIME_IN_MILLIS", endTime + TimeZoneHandler.getDBOffsetInMillis());
							} else {
								error = "o365.archive.archive_error";
							}
							logger.info("Failed restore  to " + response.getString("ARCHIVE_FILE_NAME") +
									"Is failed due to no data : " + response.optBoolean("IS_NO_DATA"));
						}
						FileUtils.deleteDirectory(tempFolder);
						if (error != null) {
							throw new Exception(error);
						}
					}
					// The restored documents are deleted only when the re-archive above did
					// not fail.
					deleteOldData(profileId, indexName, (String) columnRow.get("COLUMN_NAME"), startTime, endTime);
					// Only underscore-style split index names that still exist are checked, and
					// they are removed if the delete left them empty.
					if((indexName.contains("_") && ESHandler.isIndexExists(new String[]{indexName}))){
						ArchiveHandler.deleteEmptyIndices(indexName, true);
					}
					// Both the row and the caller's props go back to the Archived state;
					// RESTORED_DATE becomes "-" in props and null in the row.
					r.set("ARCHIVED_FILE_RESTORED_TABLE", null);
					r.set("ARCHIVED_FILE_RESTORED",false);
					r.set("ARCHIVED_FILE_STATUS", "Archived");
					r.set("RESTORED_DATE", null);
					props.remove("ARCHIVED_FILE_RESTORED_TABLE");
					props.put("ARCHIVED_FILE_RESTORED", false);
					props.put("RESTORED_DATE", "-");
					props.put("ARCHIVED_FILE_STATUS", "Archived");
					dO.updateRow(r);
					CommonUtil.getPersistenceLite().update(dO);
				}
				fileIds.remove(fileID);
				props.put("IN_USE", false);
			}
			catch (Exception e){
				props.put("IN_USE", false);
				fileIds.remove(fileID);
				logger.log(Level.INFO, e.getMessage(), e);
				error = error != null? error : "UNKNOWN_EXCEPTION";
				throw new Exception(error);
			}
		}
	}

	/**
	 * Reads the flag without taking SYNC.
	 */
	@Override
	public boolean isIsArchiveToFileInProgress() {
		return isArchiveToFileInProgress;
	}

	@Override
	public boolean hasFile(Long fileId) {
		return fileIds.contains(fileId);
	}
}
