package com.calvodex.rmp.azure.backup;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Collects the new objects of a backup for the tenant's AzureObjCurrentData table in a work file,
 * one JSON line per row, while the object workers run, and imports the file into the table in
 * batches when importBackupDataToDB is called. A failed import is remembered, so the backup can
 * tell that the table misses rows (isDBDumpSuccess).
 */
public class FileToDBImporter {

    /**
     * Rows per persistence add. A failed batch loses at most this many rows.
     */
    private static final int IMPORT_BATCH_SIZE = 500;

    private final long tenantId;
    private final String tableName;
    private final File dumpFile;
    private BufferedWriter dumpWriter;
    private boolean dbDumpSuccess = true;

    public FileToDBImporter(long tenantId) throws IOException {
        this.tenantId = tenantId;
        this.tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        this.dumpFile = File.createTempFile("AzureObjCurrentData_" + tenantId + "_", ".dump");
        // The file is also removed at JVM exit, in case importBackupDataToDB is never called.
        this.dumpFile.deleteOnExit();
    }

    /** Queues the current-data row of a new object (its OBJECT_ID already generated) for the next import. */
    public synchronized void commitObjectCurrentInfo(String objectId, int objectType, ObjCurrentInfoRecord objectData, long backupId, boolean isEnabled, long tenantId) throws IOException {
        JSONObject rowJson = new JSONObject();
        // parseLong throws on a non-numeric objectId before anything is written for the row.
        rowJson.put("OBJECT_ID", Long.parseLong(objectId));
        rowJson.put("OBJECT_GUID", objectData.getObjectGuid());
        // JSONObject drops keys put with null. NULL keeps the column in the line, and the import
        // turns it back into null.
        rowJson.put("OBJECT_NAME", objectData.getObjectDisplayName() == null ? JSONObject.NULL : objectData.getObjectDisplayName());
        rowJson.put("OBJECT_TYPE", objectType);
        rowJson.put("CHANGE_TYPE", objectData.getChangeType().getId());
        rowJson.put("CHANGE_DATA", objectData.getAggregatedChangeData().toString());
        rowJson.put("BACKUP_ID", backupId);
        rowJson.put("IS_ENABLED", isEnabled);
        // The writer is opened on the first row. A backup with no new objects writes no file, and
        // the import returns at once.
        if (dumpWriter == null) {
            dumpWriter = Files.newBufferedWriter(dumpFile.toPath(), StandardCharsets.UTF_8);
        }
        dumpWriter.write(rowJson.toString());
        dumpWriter.newLine();
    }

    /**
     * Writes the queued rows into the tenant's table and deletes the work file. Rows of a batch
     * that fails are logged and dropped, and the dump is marked failed.
     */
    public synchronized void importBackupDataToDB() {
        int importedCount = 0;
        if (dumpWriter == null) {
            return;
        }
        try {
            // Closing flushes the buffered lines, so reading only starts once the whole tail is on
            // disk.
            dumpWriter.close();
            try (BufferedReader reader = Files.newBufferedReader(dumpFile.toPath(), StandardCharsets.UTF_8)) {
                DataObject batch = new WritableDataObject();
                int batchCount = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    JSONObject rowJson = new JSONObject(line);
                    Row row = new Row(tableName);
                    // Column names are taken from the JSON keys. Every key written in
                    // commitObjectCurrentInfo must therefore be a column of the table.
                    for (String column : JSONObject.getNames(rowJson)) {
                        Object value = rowJson.get(column);
                        row.set(column, value == JSONObject.NULL ? null : value);
                    }
                    batch.addRow(row);
                    if (++batchCount == IMPORT_BATCH_SIZE) {
                        importedCount += addBatch(batch, batchCount);
                        batch = new WritableDataObject();
                        batchCount = 0;
                    }
                }
                if (batchCount > 0) {
                    importedCount += addBatch(batch, batchCount);
                }
            }
        } catch (Exception e) {
            dbDumpSuccess = false;
            LogWriter.azure.severe("FileToDBImporter: import into " + tableName + " failed for tenant " + tenantId + " : " + LogWriter.getStackTrace(e));
        } finally {
            // Cleared even on failure, so the next commit opens a new file rather than writing to
            // the deleted one.
            dumpWriter = null;
            dumpFile.delete();
        }
        LogWriter.azure.info("FileToDBImporter: imported " + importedCount + " objects into " + tableName);
    }

    /**
     * Returns the rows stored, or 0 on failure, so importedCount counts only stored rows. Later
     * batches still run.
     */
    private int addBatch(DataObject batch, int batchCount) {
        try {
            CommonUtil.getPersistence().add(batch);
            return batchCount;
        } catch (Exception e) {
            dbDumpSuccess = false;
            LogWriter.azure.severe("FileToDBImporter: adding " + batchCount + " rows to " + tableName + " failed : " + LogWriter.getStackTrace(e));
            return 0;
        }
    }

    public boolean isDBDumpSuccess() {
        return dbDumpSuccess;
    }
}
