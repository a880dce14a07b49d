package com.calvodex.rmp.common.querygenerator;

/**
 * Writes rows for a table to a data file and loads the file into the table in one go, which is much
 * faster than row by row updates for large batches.
 */
public class FiletoDBImporter {

    /**
     * The order of these columns must match the argument order of the matching formatRow call.
     */
    private static final String CURRENT_INFO_DN_COLUMNS = "CURRENTINFO_ID,OBJECT_DN";

    private static final String BITLOCKER_COLUMNS = "UNIQUE_ID,OBJECT_GUID,LAST_KNOWN_PARENT,DOMAIN_ID";

    private NoSqlWriterObject currentInfoWriter;

    private NoSqlWriterObject bitLockerWriter;

    private static String formatRow(Object... values) {
        // The factory keeps one generator, so looking it up for every row returns the same
        // instance.
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        // Other generators get the same layout, but null is written as empty text and a Boolean
        // goes through toString and escaping.
        if (queryGenerator instanceof AbstractBaseQueryGenerator) {
            return ((AbstractBaseQueryGenerator) queryGenerator).formatRow(values);
        }
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            row.append(i > 0 ? queryGenerator.getFieldDelimiter() : "").append(values[i] == null ? "" : queryGenerator.escapeImportString(values[i].toString()));
        }
        return row.toString();
    }

    /** Starts the data file of the temporary table that takes new DNs (CURRENTINFO_ID, OBJECT_DN) of current info rows. */
    public void tempTableWriterCurrentInfoDN(String tempTableName) {
        currentInfoWriter = new NoSqlWriterObject(tempTableName, CURRENT_INFO_DN_COLUMNS);
    }

    /** Adds the new DN of a current info row to the data file. */
    public void updateCurrentInfoDn(Long currentInfoId, String objectDn) {
        // tempTableWriterCurrentInfoDN must be called first; the writer is null until then.
        currentInfoWriter.writeData(formatRow(currentInfoId, objectDn), false);
    }

    /** Loads the DNs written so far into the temporary table; true when the load succeeded. */
    public boolean importTempCurrentInfoTableDataToDB() {
        currentInfoWriter.dumpDataBase();
        return currentInfoWriter.isDbdumpSuccess();
    }
    /** Starts the data file of the BitLocker recovery table (UNIQUE_ID, OBJECT_GUID, LAST_KNOWN_PARENT, DOMAIN_ID). */
    public void bitLockerWriterInit(String tableName) {
        bitLockerWriter = new NoSqlWriterObject(tableName, BITLOCKER_COLUMNS);
    }

    /** Adds one BitLocker recovery object, with the container it belongs to, to the data file. */
    public void commitObjectBitlocker(String uniqueId, String objectGuid, String lastKnownParent, Long domainId) {
        // bitLockerWriterInit must be called first, and the arguments follow BITLOCKER_COLUMNS
        // order.
        bitLockerWriter.writeData(formatRow(uniqueId, objectGuid, lastKnownParent, domainId), false);
    }

    /** Loads the BitLocker rows written so far into the table; true when the load succeeded. */
    public boolean importBitlockerTableDataToDB() {
        bitLockerWriter.dumpDataBase();
        return bitLockerWriter.isDbdumpSuccess();
    }
}
