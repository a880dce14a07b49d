package com.calvodex.o365.server.archive;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.util.CommonUtil;
import java.io.File;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.lingala.zip4j.ZipFile;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Shared state and bookkeeping of the data archive: which archive job runs, the rows of the
 * archived files table (O365ArchivedFiles) and the archive folders and zip files.
 */
public class ArchiveUtil {

	private static final Logger logger = Logger.getLogger("O365Logger");

	private static final String FILE_TABLE = ArchiveConstants.ARCHIVE_FILE_TABLE;
	private static final String META_TABLE = "O365ArchivedTableDetails";

	/** Set while a table archive waits for the report collection (native queue) to finish. */
	public static volatile boolean isArchiveWaitingForNativeQueue = false;

	/** Set while archived tables are moved back into their actual tables. */
	public static volatile boolean isMigratingData = false;

	/** Runs the archive of every enabled archive configuration to its folder. */
	public static void startArchive() throws Exception {
		getDataArchiveHandler().archiveDataEngineToFile(null);
	}

	/** The handler for the data engine in use: Elasticsearch when enabled, else the database. */
	public static DataArchiveHandler getDataArchiveHandler() {
		if (ProductHandler.isESEnabled) {
			return com.calvodex.o365.server.archive.es.DataArchiveHandlerImpl.getInstance();
		}
		return com.calvodex.o365.server.archive.db.DataArchiveHandlerImpl.getInstance();
	}

	public static boolean isDataArchiveInProgress() {
		// An archive running on either data engine counts.
		return com.calvodex.o365.server.archive.db.DataArchiverImpl.getInstance().isArchiveInProgress()
				|| com.calvodex.o365.server.archive.es.DataArchiverImpl.getInstance().isArchiveInProgress();
	}

	public static boolean isArchiveToFileInProgress() {
		return com.calvodex.o365.server.archive.db.DataArchiveHandlerImpl.getInstance().isIsArchiveToFileInProgress()
				|| com.calvodex.o365.server.archive.es.DataArchiveHandlerImpl.getInstance().isIsArchiveToFileInProgress();
	}

	/** True while a report whose data can be archived is being collected. */
	public static boolean isArchiveSupportedReportsCollectingData() {
		return ReportsThreadPool.isArchiveSupportedReportsRunning();
	}

	/** True when at least one archive configuration is enabled. */
	public static boolean getArchiveEnableStatus() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_ENABLED"), true, QueryConstants.EQUAL);
			// Any enabled configuration is enough.
			return !CommonUtil.getPersistenceLite().get("O365ArchiveConfiguration", criteria).isEmpty();
		} catch (Exception e) {
			// A failed read is reported as archiving disabled.
			logger.log(Level.INFO, "Unable to read the archive configuration", e);
			return false;
		}
	}

	/**
	 * Creates the archive folder when missing and fails with the permission error key when the
	 * product cannot write into it.
	 */
	public static void checkArchiveFolderPermission(String folderPath) throws Exception {
		File folder = new File(folderPath);
		// A folder that cannot be created fails with the permission error key. So does an existing
		// path that is not a directory or cannot be written.
		if (!folder.exists() && !folder.mkdirs()) {
			throw new Exception(ArchiveConstants.ARCHIVE_FOLDER_PERMISSION_ERROR);
		}
		if (!folder.isDirectory() || !folder.canWrite()) {
			throw new Exception(ArchiveConstants.ARCHIVE_FOLDER_PERMISSION_ERROR);
		}
	}

	/** Adds the archived file record of one export before it is written and returns its id. */
	public static Long getArchiveFileId(Long archiveConfigId, String folderPath, String parentTable, String archiveTable, Long profileId, long count,
			Long accountId, String zipFile, String password, Long profileArchiveConfigId, String eventColumn, Criteria criteria) throws Exception {
		// Database exports take the database server as their format.
		return getArchiveFileId(archiveConfigId, folderPath, parentTable, archiveTable, profileId, count, accountId, zipFile, password, profileArchiveConfigId, eventColumn, criteria, false);
	}

	public static Long getArchiveFileId(Long archiveConfigId, String folderPath, String parentTable, String archiveTable, Long profileId, long count,
			Long accountId, String zipFile, String password, Long profileArchiveConfigId, String eventColumn, Criteria criteria, boolean isES) throws Exception {
		Row row = new Row(FILE_TABLE);
		row.set("ARCHIVE_CONFIG_ID", archiveConfigId);
		row.set("PROFILE_ARCHIVE_CONFIG_ID", profileArchiveConfigId);
		row.set("PROFILE_ID", profileId);
		row.set("O365_ACCOUNT_ID", accountId);
		row.set("ARCHIVED_FILE_PATH", folderPath);
		row.set("ARCHIVED_FILE_ZIP_NAME", zipFile);
		row.set("ARCHIVED_FILE_PASSWORD", password);
		row.set("ARCHIVED_FILE_PARENT_TABLE", parentTable);
		// Elasticsearch exports are marked with their own format. Database exports record the
		// database server in use.
		row.set("ARCHIVED_FILE_FORMAT", isES ? ArchiveConstants.ARCHIVE_FORMAT_ELASTICSEARCH : DBUtil.getDBServer());
		row.set("ARCHIVED_FILE_STATUS", ArchiveConstants.ARCHIVE_FILE_STATUS_ADDED);
		row.set("ARCHIVED_FILE_RESTORED", false);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		dataObject = CommonUtil.getPersistenceLite().add(dataObject);
		// The id is read from the DataObject the add returns, not from the one built above.
		Long fileId = (Long) dataObject.getFirstRow(FILE_TABLE).get("ARCHIVED_FILE_ID");
		logger.log(Level.INFO, "Archive file " + fileId + " added for " + archiveTable + " (" + count + " rows, event column " + eventColumn + ")");
		return fileId;
	}

	/**
	 * Records the name of the file that went into the zip and marks it archived. Returns true only
	 * when the zip really holds the file.
	 */
	public static boolean updateFileName(String fileName, Long fileId, Long archiveConfigId, String folderPath, String parentTable, String archiveTable,
			Long profileId, long count, Long accountId, String zipFile, String password, Long profileArchiveConfigId) {
		// Passes no event time range.
		return updateFileName(fileName, fileId, archiveConfigId, folderPath, parentTable, archiveTable, profileId, count, accountId, zipFile, password,
				profileArchiveConfigId, null, null);
	}

	public static boolean updateFileName(String fileName, Long fileId, Long archiveConfigId, String folderPath, String parentTable, String archiveTable,
			Long profileId, long count, Long accountId, String zipFile, String password, Long profileArchiveConfigId, Long maxEventTime, Long minEventTime) {
		try {
			// The zip is checked before the record is touched. A missing, invalid or incomplete
			// zip leaves the record in ADDED status and returns false. A null password opens the
			// zip without one.
			ZipFile zip = new ZipFile(new File(folderPath, zipFile), password != null ? password.toCharArray() : null);
			if (!zip.isValidZipFile() || zip.getFileHeader(fileName) == null) {
				logger.log(Level.INFO, fileName + " not found in " + zipFile);
				return false;
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get(FILE_TABLE, fileCriteria(fileId));
			if (dataObject.isEmpty()) {
				return false;
			}
			Row row = dataObject.getFirstRow(FILE_TABLE);
			row.set("ARCHIVED_FILE_NAME", fileName);
			row.set("ARCHIVED_FILE_ZIP_NAME", zipFile);
			row.set("ARCHIVED_FILE_STATUS", ArchiveConstants.ARCHIVE_FILE_STATUS_ARCHIVED);
			// The range is stored only when both bounds are given. The shorter overload passes
			// nulls, so its range is left for updateArchivedFilesTable to fill in.
			if (minEventTime != null && maxEventTime != null) {
				row.set("START_TIME_IN_MILLIS", minEventTime);
				row.set("END_TIME_IN_MILLIS", maxEventTime);
			}
			dataObject.updateRow(row);
			CommonUtil.getPersistenceLite().update(dataObject);
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to record archive file " + fileId, e);
			return false;
		}
	}

	/**
	 * Makes the next zip name of an archive configuration (name_1, name_2, ...), free in the
	 * archive folder, and stores it in the configuration when asked. Returns it without ".zip".
	 */
	public static String createNewZipForArchiveAndUpdate(String currentZipName, Long archiveConfigId, boolean update) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_CONFIG_ID"), archiveConfigId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ArchiveConfiguration", criteria);
		Row row = dataObject.isEmpty() ? null : dataObject.getFirstRow("O365ArchiveConfiguration");
		String folder = row != null ? (String) row.get("ARCHIVE_TO_DIRECTORY") : null;

		String base = currentZipName;
		int index = 0;
		int separator = currentZipName.lastIndexOf('_');
		// Only an all-digit suffix after the last '_' counts as the index, and a name that starts
		// with '_' keeps its whole name as the base. For example "audit_3" gives "audit_4", while
		// "audit" and "audit_x" give "audit_1" and "audit_x_1". A suffix beyond the int range
		// makes parseInt throw out of this method.
		if (separator > 0 && currentZipName.substring(separator + 1).matches("\\d+")) {
			base = currentZipName.substring(0, separator);
			index = Integer.parseInt(currentZipName.substring(separator + 1));
		}
		String newName;
		// Skips every name whose zip already exists in the folder. When the configuration or its
		// folder is not found, the first candidate is returned unchecked.
		do {
			newName = base + "_" + (++index);
		} while (folder != null && new File(folder, newName + ".zip").exists());

		// Nothing is stored when the configuration row is missing, even if update is true.
		if (update && row != null) {
			row.set("ARCHIVE_ZIP_FILE_NAME", newName);
			dataObject.updateRow(row);
			CommonUtil.getPersistenceLite().update(dataObject);
		}
		return newName;
	}

	/** Removes the record of an archive file that was not written. */
	public static void deleteArchiveFile(Long fileId) {
		try {
			// A failure only logs, so the caller carries on and the record may stay.
			CommonUtil.getPersistenceLite().delete(fileCriteria(fileId));
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to delete archive file " + fileId, e);
		}
	}

	/** Fills the event time range of every archived file that has none yet. */
	public static void updateArchivedFilesTable() {
		try {
			// A null EQUAL criteria selects rows missing either bound.
			Criteria criteria = new Criteria(Column.getColumn(FILE_TABLE, "START_TIME_IN_MILLIS"), null, QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn(FILE_TABLE, "END_TIME_IN_MILLIS"), null, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(FILE_TABLE, criteria);
			Iterator<Row> rows = dataObject.getRows(FILE_TABLE);
			while (rows.hasNext()) {
				// Each file is handled on its own, and its failure is only logged, so one bad file
				// does not stop the rest.
				updateArchivedFilesTable((Long) rows.next().get("ARCHIVED_FILE_ID"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to update the archived files", e);
		}
	}

	/**
	 * Works out the event time range of one archived file from the table its data was restored to
	 * and the event date column of its profile, stores it and returns START_TIME_IN_MILLIS and
	 * END_TIME_IN_MILLIS. The object is empty when the range cannot be found.
	 */
	public static JSONObject updateArchivedFilesTable(Long fileId) {
		JSONObject range = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get(FILE_TABLE, fileCriteria(fileId));
			if (dataObject.isEmpty()) {
				return range;
			}
			Row row = dataObject.getFirstRow(FILE_TABLE);
			// A range that is already stored is returned without scanning the table.
			if (row.get("START_TIME_IN_MILLIS") != null && row.get("END_TIME_IN_MILLIS") != null) {
				range.put("START_TIME_IN_MILLIS", row.get("START_TIME_IN_MILLIS"));
				range.put("END_TIME_IN_MILLIS", row.get("END_TIME_IN_MILLIS"));
				return range;
			}
			String table = (String) row.get("ARCHIVED_FILE_RESTORED_TABLE");
			String eventColumn = getEventDateColumn((Long) row.get("PROFILE_ID"));
			// A range can only be worked out once the file's data has been restored into a table
			// that exists and the profile has an event date column.
			if (table == null || eventColumn == null || MetaDataUtil.getTableDefinitionByName(table) == null) {
				return range;
			}
			Long min = null;
			Long max = null;
			// Reads every row of the restored table. Rows whose event value is null or of another
			// type are skipped.
			Iterator<Row> rows = CommonUtil.getPersistenceLite().get(table, (Criteria) null).getRows(table);
			while (rows.hasNext()) {
				Long time = toMillis(rows.next().get(eventColumn));
				if (time != null) {
					min = min == null ? time : Math.min(min, time);
					max = max == null ? time : Math.max(max, time);
				}
			}
			// When no row has a usable time, the record is left unchanged and the object stays
			// empty.
			if (min != null) {
				row.set("START_TIME_IN_MILLIS", min);
				row.set("END_TIME_IN_MILLIS", max);
				dataObject.updateRow(row);
				CommonUtil.getPersistenceLite().update(dataObject);
				range.put("START_TIME_IN_MILLIS", min);
				range.put("END_TIME_IN_MILLIS", max);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to update archived file " + fileId, e);
		}
		return range;
	}

	/** Removes the staging folders (named by the millisecond they were made) left in the temp folder. */
	public static void deleteArchiveTempFolder() {
		File[] folders = new File(System.getProperty("java.io.tmpdir")).listFiles();
		// listFiles gives null when the temp path cannot be listed.
		if (folders == null) {
			return;
		}
		for (File folder : folders) {
			// Any directory in the temp folder with a 13-digit name is removed, whatever made it.
			// Epoch milliseconds currently have 13 digits.
			if (folder.isDirectory() && folder.getName().matches("\\d{13}")) {
				FileUtils.deleteQuietly(folder);
			}
		}
	}

	/**
	 * Moves the rows of archived tables whose actual table has no archive policy any more back into
	 * the actual table, and drops the archived table once its rows are copied.
	 */
	public static void migrateData() {
		// The flag covers the whole run and is cleared in the finally block, even when the
		// migration fails.
		isMigratingData = true;
		try {
			DataObject policies = CommonUtil.getPersistenceLite().get(ArchiveConstants.ARCHIVE_POLICY_TABLE, (Criteria) null);
			Criteria criteria = new Criteria(Column.getColumn(META_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(META_TABLE, "ARCHIVED_TYPE"), DBMetaDataHandler.MetaTable.archive, QueryConstants.EQUAL));
			DataObject metaObject = CommonUtil.getPersistenceLite().get(META_TABLE, criteria);
			Iterator<Row> rows = metaObject.getRows(META_TABLE);
			while (rows.hasNext()) {
				Row row = rows.next();
				String archivedTable = (String) row.get("ARCHIVED_TABLE_NAME");
				String actualTable = (String) row.get("ACTUAL_TABLE_NAME");
				Criteria policyCriteria = new Criteria(Column.getColumn(ArchiveConstants.ARCHIVE_POLICY_TABLE, "TABLE_NAME"), actualTable, QueryConstants.EQUAL);
				// Tables whose actual table still has an archive policy are left in place, as are
				// tables where either side has no table definition.
				if (policies.getRow(ArchiveConstants.ARCHIVE_POLICY_TABLE, policyCriteria) != null
						|| MetaDataUtil.getTableDefinitionByName(archivedTable) == null || MetaDataUtil.getTableDefinitionByName(actualTable) == null) {
					continue;
				}
				logger.log(Level.INFO, "Migrating " + archivedTable + " to " + actualTable);
				// SELECT * copies columns by position, so both tables must have the same column
				// order. The archived table is dropped only when the insert reports a non-negative
				// result, so a failed copy keeps the archived rows.
				if (DBUtil.executeQuery("INSERT INTO " + actualTable + " SELECT * FROM " + archivedTable, Boolean.FALSE) >= 0) {
					DBMetaDataHandler.getInstance().dropMetaTable(archivedTable);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to migrate archived data", e);
		} finally {
			isMigratingData = false;
		}
	}

	/**
	 * Drops the records of archived tables that no longer exist, drops the empty ones and reloads
	 * the archived tables cache.
	 */
	public static void validateArchiveTables() {
		try {
			Criteria criteria = new Criteria(Column.getColumn(META_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL);
			Iterator<Row> rows = CommonUtil.getPersistenceLite().get(META_TABLE, criteria).getRows(META_TABLE);
			while (rows.hasNext()) {
				String archivedTable = (String) rows.next().get("ARCHIVED_TABLE_NAME");
				if (MetaDataUtil.getTableDefinitionByName(archivedTable) == null) {
					DBMetaDataHandler.getInstance().removeMetaTable(archivedTable);
				} else {
					DBMetaDataHandler.getInstance().dropIfEmpty(archivedTable);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to validate archived tables", e);
		}
		// The cache is reloaded even when validation failed partway.
		DBMetaDataHandler.getInstance().getMetaTables();
	}

	private static Criteria fileCriteria(Long fileId) {
		return new Criteria(Column.getColumn(FILE_TABLE, "ARCHIVED_FILE_ID"), fileId, QueryConstants.EQUAL);
	}

	/** The event date column of a profile, as the archive handlers read it. */
	private static String getEventDateColumn(Long profileId) throws Exception {
		// Without a profile there is no event column, and the range stays empty.
		if (profileId == null) {
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn("O365ProfileVsColumns", "EVENT_DATE_COLUMN"), true, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
		DataObject columns = CommonUtil.getPersistenceLite().get("O365ProfileVsColumns", criteria);
		if (columns.isEmpty()) {
			return null;
		}
		// Only the first flagged column is used when a profile has several.
		Object columnId = columns.getFirstRow("O365ProfileVsColumns").get("COLUMN_ID");
		DataObject details = CommonUtil.getPersistenceLite().get("O365ProfileColumnDetails",
				new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
		return details.isEmpty() ? null : (String) details.getFirstRow("O365ProfileColumnDetails").get("COLUMN_NAME");
	}

	private static Long toMillis(Object value) {
		// Numbers are taken as milliseconds already. Any other type gives null.
		if (value instanceof Timestamp) {
			return ((Timestamp) value).getTime();
		}
		if (value instanceof java.util.Date) {
			return ((java.util.Date) value).getTime();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return null;
	}
}
