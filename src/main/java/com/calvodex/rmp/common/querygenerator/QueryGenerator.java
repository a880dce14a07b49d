package com.calvodex.rmp.common.querygenerator;

/**
 * Bulk loading of data files into tables of the product database, as the database in use does it.
 */
public interface QueryGenerator {

    /** Loads the rows of the data file into the table (columns in the given order, all when null); true when loaded. */
    Boolean loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String encloseChar, String escapeChar);

    /** Runs a load command of the database's own tool; true when it succeeded. */
    Boolean dumpData(String command);

    /** Separator of the values of a row in the data files. */
    String getFieldDelimiter();

    /** Prefix of a binary value written as hex digits. */
    String getHexPrepender();

    /** Encoding of the data files. */
    String getFileEncoding();

    /** A text value as it must be written in a data file. */
    String escapeImportString(String importString);

    /** A boolean value as it must be written in a data file. */
    String getBooleanValue(Boolean value);
}
