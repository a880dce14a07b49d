/*
 * Buffers rows for one table in a timestamped text file under server.home/dbdata and hands that
 * file to the current query generator for bulk loading. writeData creates the file on first use
 * and either writes each row at once or adds it to an in-memory batch that writeToFile later
 * prints. dumpDataBase closes the file, loads it, and deletes it only when the load succeeds.
 * Files left behind by failed loads keep the name table_millis.txt, which dumpFailedDumpList
 * parses to retry them oldest first. The file encoding comes from the query generator, so writing
 * and loading agree.
 */
package com.calvodex.rmp.common.querygenerator;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

public class NoSqlWriterObject implements Cloneable {

    private FileOutputStream fStream = null;
    private PrintWriter writer = null;
    private String fileName = null;
    private String tableName = null;
    /**
     * Resolved once at class load; the static block creates the directory with mkdir, which makes
     * only one level, so server.home itself must already exist.
     */
    private static String dbDataDirectory = System.getProperty("server.home") + File.separator + "dbdata";
    /**
     * Rows from batch writes collect here until writeToFile prints them.
     */
    private String data = "";
    private String columnOrder = null;
    /**
     * Counts one per row for non-batch writes but one per flush in writeToFile; it is reset to 0
     * for each new file and after a successful load.
     */
    public int noOfRecords;
    /**
     * Once a load fails this stays false, since nothing in this class sets it back.
     */
    private boolean isDumpSuccess = true;

    static {
        File dir = new File(dbDataDirectory);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    public NoSqlWriterObject(String tableName) {
        this.tableName = tableName;
    }

    public NoSqlWriterObject(String tableName, String columnOrder) {
        this.tableName = tableName;
        this.columnOrder = columnOrder;
    }

    /**
     * Shallow copy: the clone shares the same stream, writer and file name, so both objects write
     * to, and can close, one file.
     */
    @Override
    public Object clone() {
        try {
            return (NoSqlWriterObject) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The millisecond suffix is what getFileTimeStamp reads back later; a file for table T opened
     * at 1700 ms is named T_1700.txt. On failure the error is only logged and writer stays null.
     */
    private void createFile() {
        try {
            fileName = dbDataDirectory + File.separator + tableName + "_" + System.currentTimeMillis() + ".txt";
            fStream = new FileOutputStream(fileName, true);
            OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream, QueryGeneratorFactory.getInstance().getQueryGenerator().getFileEncoding());
            writer = new PrintWriter(oStreamWriter, false);
            noOfRecords = 0;
        } catch (FileNotFoundException e) {
            LogWriter.backup.severe("NoSqlWriterObject.createFile FileNotFound " + this.fileName + "\n" + e);
        } catch (UnsupportedEncodingException e) {
            LogWriter.backup.severe("NoSqlWriterObject.createFile UnsupportedEncoding " + this.fileName + "\n" + e);
        } catch (Exception e) {
            LogWriter.backup.severe("NoSqlWriterObject.createFile " + this.fileName + "\n" + e + LogWriter.getStackTrace(e));
        }
    }

    /**
     * A null row is ignored, and every other row gets the platform line separator appended. In
     * batch mode the row stays in memory and is not in the file until writeToFile runs.
     */
    public void writeData(String info, Boolean isBatch) {
        try {
            if (info == null) {
                return;
            }
            if (this.writer == null) {
                createFile();
            }
            info += System.lineSeparator();
            if (isBatch) {
                this.data += info;
            } else {
                writer.print(info);
                this.noOfRecords += 1;
            }

        } catch (Exception e) {
            LogWriter.backup.severe("NoSqlWriterObject.writeData " + this.fileName + "\n" + e);
        }
    }

    /**
     * The writer must already exist, which an earlier writeData call ensures; if it does not, the
     * exception is logged and the buffered rows are kept.
     */
    public void writeToFile() {
        try {
            writer.print(this.data);
            this.noOfRecords += 1;
            this.data = "";
        } catch (Exception e) {
            LogWriter.backup.severe("NoSqlWriterObject.writeData " + this.fileName + "\n" + e);
        }
    }

    /**
     * Setting writer to null makes the next writeData open a new file instead of reusing the
     * closed one.
     */
    private void closeFile() {
        try {
            if (this.writer != null) {
                this.writer.flush();
                this.writer.close();
                this.writer = null;
            }
        } catch (Exception e) {
            LogWriter.backup.severe("NoSqlWriterObject.closeFile " + this.fileName + "\n" + e);
        }
    }

    public void dumpDataBase() {
        try {
            // Does nothing if no file was ever opened.
            if (this.writer == null) {
                return;
            }

            closeFile();
            File tmpFile = new File(fileName);
            // Backslashes become forward slashes before the path is passed to the loader.
            String filePath = tmpFile.getCanonicalPath().replace('\\', '/');

            boolean dumpSuccess = false;
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            dumpSuccess = queryGen.loadDataQuery(this.tableName, this.columnOrder, filePath, "\t", null, null);

            LogWriter.backup.severe(String.format("dumpDataBase filename : %1$s and tablename : %2$s is dumpsuccess %3$s", this.fileName, this.tableName, dumpSuccess));

            if (dumpSuccess) {
                this.deleteFile();
                this.noOfRecords = 0;
            } else {
                // The file stays on disk for dumpFailedDumpList to retry, and the writer is
                // already null, so later writes start a new file.
                this.isDumpSuccess = false;
            }
        } catch (IOException e) {
            LogWriter.backup.severe("NoSqlWriterObject.dumpDatabase IOExcep " + this.fileName + "\n" + e);
        } catch (Exception e) {
            LogWriter.backup.severe("NoSqlWriterObject.dumpDatabase " + this.fileName + "\n" + e);
        }
    }

    public boolean isDbdumpSuccess() {
        return this.isDumpSuccess;
    }

    /**
     * Retries each file in the dbdata folder under RmpPaths.RMP_ROOT_DIR and takes the table name
     * from the part of the file name before the last '_'. A file is deleted only when its load
     * succeeds, and any exception ends the whole pass.
     */
    public static void dumpFailedDumpList() {
        try {
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            IdentityHashMap<Timestamp, String> timeVsDbname = new IdentityHashMap<>();
            IdentityHashMap<Timestamp, String> timeVsFilePath = new IdentityHashMap<>();
            List<Timestamp> timeSort = new ArrayList<>();

            String dirPath = RmpPaths.RMP_ROOT_DIR + "\\dbdata";
            File folder = new File(dirPath);
            if (folder.exists()) {
                for (final File fileEntry : Objects.requireNonNull(folder.listFiles())) {

                    String timeStamp = NoSqlWriterObject.getFileTimeStamp(fileEntry);
                    // Files are retried oldest first, ordered by the millisecond timestamp in
                    // their names. Each file has its own Timestamp object as map key, so files
                    // with the same timestamp are all loaded.
                    Timestamp timestamp = new Timestamp(Long.parseLong(timeStamp));
                    timeVsFilePath.put(timestamp, fileEntry.getCanonicalPath().replace('\\', '/'));
                    timeVsDbname.put(timestamp, NoSqlWriterObject.getDBName(fileEntry));
                    timeSort.add(timestamp);
                }
                LogWriter.general.info("Dump fail total count :" + timeSort.size());
                Collections.sort(timeSort);

                ListIterator itr = timeSort.listIterator();

                while (itr.hasNext()) {
                    Timestamp timeSp = (Timestamp) itr.next();
                    LogWriter.general.info("Dumping failed dump file :" + timeVsFilePath.get(timeSp));
                    boolean isDumpSuccess = queryGen.loadDataQuery(timeVsDbname.get(timeSp), null, timeVsFilePath.get(timeSp), "\t", null, null);
                    if (isDumpSuccess) {
                        String filePath = timeVsFilePath.get(timeSp);
                        LogWriter.general.info("Successfully Dumping failed dump file :" + filePath);
                        File file = new File(filePath);
                        file.delete();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For "Users_1700.txt" it returns "Users"; cutting at the last '_' keeps underscores inside
     * table names, so "Audit_Log_1700.txt" gives "Audit_Log". A name with no '_' throws inside the
     * try and returns null.
     */
    public static String getDBName(File file) {
        try {
            String fileName = file.getName();
            if (fileName.isEmpty()) {
                return null;
            }
            return fileName.substring(0, fileName.lastIndexOf('_'));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For "Users_1700.txt" it returns "1700", the text between the last '_' and the last '.'.
     */
    public static String getFileTimeStamp(File file) {
        try {
            String fileName = file.getName();
            if (fileName.isEmpty()) {
                return null;
            }
            return fileName.substring(fileName.lastIndexOf('_') + 1, fileName.lastIndexOf('.'));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the file after a successful load so dumpFailedDumpList does not load it a second
     * time.
     */
    private void deleteFile() {
        try {
            if (this.fileName != null) {
                File tmpFile = new File(this.fileName);
                tmpFile.delete();
                tmpFile = null;
            }
        } catch (Exception e) {
            LogWriter.backup.severe("NoSqlWriterObject.deleteFile " + this.fileName + "\n" + e);
        }
    }

}
