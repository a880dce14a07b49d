/*
 * Keeps an encrypted, append-only event log split across numbered files in a configured directory,
 * with one encrypted JSON event per line. Each stored event gets an EVENT_ID of the form
 * "time,fileIndex,bytePosition", which getAllEventsAfter uses to resume just after that event. A
 * separate index file holds the number of the file being written, so a restart continues there.
 * All state is static and is loaded from DBSyncModulesContainer's log configuration when the class
 * initializes. On a clustered node that is not primary, addEvent forwards events instead of
 * writing them.
 */
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBSyncLogHandler {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    /**
     * Base directory; it stays null unless LOG_FILE_PATH is configured, and loadData then stops
     * setup.
     */
    private static String filePath;
    private static String logIndexFileName = "logIndex";
    /**
     * The config value replaces this default. optString's null default means a missing
     * LOG_FILE_NAME leaves it null.
     */
    private static String logFileName = "adsDbSync";
    private static String fileExtension = ".dat";
    /**
     * Number of the file receiving new events; readers scan files 0 through this value.
     */
    private static int fileIndex = 0;
    /**
     * Size limit, in bytes, checked as current file length plus the event's plain JSON length.
     */
    private static long fileSize = 10000L;
    /**
     * Last timestamp handed out as an event time, kept so that back-to-back events get different
     * ids.
     */
    private static long previousEventId = 0L;
    /**
     * Key name passed to CipherUtil for every log and index line.
     */
    private static String cipherKey = "DBSYNC_ENCRYPT_DECRYPT";

    static {
        initializeFilePath();
    }

    /**
     * Resets fileIndex to 0 before loadData restores the stored value. Runs at class load and
     * after resetLog. A missing LOG_FILE_SIZE or path is only logged, leaving the fields as far as
     * they were set.
     */
    public static void initializeFilePath() {
        try {
            JSONObject logConfiguration = DBSyncModulesContainer.getLogFileConfiguration();
            filePath = logConfiguration.optString("LOG_FILE_PATH", null);
            logFileName = logConfiguration.optString("LOG_FILE_NAME", null);
            fileSize = logConfiguration.getLong("LOG_FILE_SIZE");
            fileIndex = 0;
            loadData();
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * Synchronized on the class, so id assignment, rollover and file writes are serialized across
     * addEvent callers.
     */
    public synchronized static boolean addEvent(JSONObject eventObject) {
        boolean result = false;
        Long eventTime = null;
        // Non-primary cluster nodes forward the event to the sync node
        if ("true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED")) && !"true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_PRIMARY"))) {
            try {
                ADSObjectBuilder.getClusterAdapter().sendEventToDBSyncNode(eventObject, new Date().getTime());
                // Forwarding counts as success; nothing is written locally.
                return true;
            } catch (Exception e) {
                out.log(Level.INFO, "Error in DBSyncLogHandler.addEvent", e);
                return false;
            }
        } else if (eventObject != null && eventObject.length() > 0) {
            eventTime = new Date().getTime();
            int eventSize = eventObject.toString().getBytes().length;
            // Two events in the same millisecond are separated by one: previous 1000 and now 1000
            // gives 1001.
            if (eventTime.longValue() == previousEventId) {
                eventTime = eventTime + 1;
            }
            previousEventId = eventTime;
            try {
                String fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
                File logFile = new File(fileName);
                // The current file length is the byte offset where this event's line will start.
                long eventPosition = logFile.length();
                // EVENT_ID is "time,fileIndex,position"; roll over to a new file when the size limit is reached
                if (eventPosition + eventSize < fileSize) {
                    eventObject.put("EVENT_ID", eventTime + "," + fileIndex + "," + eventPosition);
                } else {
                    fileIndex++;
                    fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
                    // The new index overwrites the index file before the event is written, so a
                    // restart resumes in the new file.
                    storeData(filePath + File.separator + logIndexFileName + fileExtension, "" + fileIndex, false);
                    eventObject.put("EVENT_ID", eventTime + "," + fileIndex + ",0");
                }
                result = storeData(fileName, eventObject.toString(), true);
            } catch (Exception e) {
                result = false;
                out.log(Level.INFO, "Exception in DBSyncLogHandler.addEvent::" + e.getMessage());

            }
        }
        return result;
    }

    /**
     * Reads every later event from every file, with no batch limit and no product filter.
     */
    public static JSONArray getAllEventsAfter(String eventId) {
        return getAllEventsAfter(eventId, -1, -1L);
    }

    /**
     * A null or "0" id reads from the start of file 0. Otherwise it starts in the id's file, skips
     * its position, and drops the first line read, which is the event with that id. For "t,2,450",
     * file 2 is read from 450 minus that event, then files 3 onward in full.
     */
    public static JSONArray getAllEventsAfter(String eventId, int batchSyncEventCount, Long productId) {
        out.log(Level.INFO, "Getting events after " + eventId + " isBatchSyncenabled " + batchSyncEventCount + " product_id " + productId);
        JSONArray result = new JSONArray();
        int eventIndex = 0;
        long skipLength = 0;
        boolean skipFirst = false;
        if (eventId != null && !eventId.equals("0")) {
            String[] eventData = eventId.split(",");
            eventIndex = Integer.parseInt(eventData[1]);
            skipLength = Long.parseLong(eventData[2]);
            skipFirst = true;
        }
        for (int index = eventIndex; index <= fileIndex; index++) {
            String fileName = filePath + File.separator + logFileName + index + fileExtension;
            try {
                JSONArray data = getData(fileName, skipLength);
                for (int i = 0; i < data.length(); i++) {
                    // A count of -1 means no limit. Otherwise the method returns once that many
                    // events have been collected; events filtered out don't count.
                    if (batchSyncEventCount >-1 && result.length() >= batchSyncEventCount ) {
                         return result;
                    }
                    if (!skipFirst) {
                        String eventString = data.optString(i, null);
                        JSONObject event = new JSONObject(eventString);
                        // A productId of -1 returns events without product filtering.
                        if (productId != -1L) {
                            String productName = CommonUtil.getProductName(productId);
                            String publishedFor = event.optString("PUBLISHED_FOR", null);
                            // Events without PUBLISHED_FOR go to every product; otherwise the
                            // product name must match, ignoring case.
                            if (publishedFor == null || (productName.equalsIgnoreCase(publishedFor))) {
                                JSONArray rows = event.getJSONArray("ROWS");
                                int rowLength = rows.length();
                                // Removing from the end keeps the indices of rows not yet visited
                                // unchanged.
                                for (int j = rowLength - 1; j >= 0; j--) {
                                    if (!canDistributeBatchSyncModules(rows.getJSONObject(j), productId)) {
                                        rows.remove(j);
                                    }
                                }
                                // An event whose rows were all filtered out is dropped.
                                if (rows.length() > 0) {
                                    event.put("ROWS", rows);
                                    result.put(event);
                                } 
                            }
                        } else {
                            result.put(event);
                        }
                        skipFirst = false;
                    } else {
                        skipFirst = false;
                    }
                }
            } catch (Exception e) {
                out.log(Level.INFO, "Exception in DBSyncLogHandler.getAllEventsAfter():fileIndex:" + index + "ErrorMessage:" + e.getMessage());
            }
            // The byte skip applies only to the first file read.
            skipLength = 0;
        }
        out.log(Level.INFO, "Distributing number of events for product id " + productId +" count : "+ result.length());
        return result;
    }

    /**
     * Deletes files 0 through logIndex-1. Missing files are fine, and a file that won't delete
     * makes the result false without stopping the loop. The index file is left alone.
     */
    public static boolean removeLogFilesBefore(int logIndex) {
        boolean removed = true;
        for (int i = 0; i < logIndex; i++) {
            File file = new File(filePath + File.separator + logFileName + i + fileExtension);
            if (file.exists() && !file.delete()) {
                removed = false;
            }
        }
        return removed;
    }

    /**
     * A new directory is created with fileIndex left at 0 and no index file written. The index
     * file is then written at the first rollover.
     */
    private static void loadData() throws Exception {
        FileInputStream in = null;
        BufferedReader reader = null;
        try {
            // Config may leave the path unset. Setup stops there, as no directory can be used.
            if (filePath == null) {
                throw new Exception("LOG_FILE_PATH is not configured");
            }
            File fileLocation = new File(filePath);
            if (!fileLocation.exists()) {
                fileLocation.mkdirs();
            } else {
                File indexFile = new File(fileLocation, logIndexFileName + fileExtension);
                if (indexFile.exists() && indexFile.length() > 0L) {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile)));
                    fileIndex = Integer.parseInt(CipherUtil.decrypt(reader.readLine(), cipherKey));
                    // A stored index of 0 falls back to scanning file names for the highest
                    // number.
                    fileIndex = fileIndex == 0 ? getFileIndex() : fileIndex;
                } else {
                    // An absent or empty index file is recreated holding the current index.
                    storeData(filePath + File.separator + logIndexFileName + fileExtension, "" + fileIndex, false);
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (reader != null) {
                reader.close();
            }

        }
    }

    /**
     * Writes one encrypted line, appending or overwriting. Errors are logged and reported as false
     * rather than thrown.
     */
    private static boolean storeData(String fileName, String data, boolean append) throws Exception {
        boolean result = false;
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileOutputStream(fileName, append));
            // println ends each record with a line separator. getData and ReversedLinesFileReader
            // split records on those line breaks.
            writer.println(CipherUtil.encrypt(data, cipherKey));
            result = true;
        } catch (Exception ex) {
            result = false;
            out.log(Level.INFO, " ", ex);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return result;
    }

    /**
     * Returns the decrypted lines found after skipping `skip` characters. Lines that fail to
     * decrypt are logged and left out, and a missing file is created empty, giving an empty array.
     */
    private static JSONArray getData(String fileName, long skip) throws Exception {
        JSONArray data = new JSONArray();
        BufferedReader reader = null;
        File file = new File(fileName);
        String event = null;
        try {
            if (file.exists()) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                reader.skip(skip);
                while ((event = reader.readLine()) != null) {
                    try {
                        data.put(CipherUtil.decrypt(event, cipherKey));
                    } catch (Exception e) {
                        out.log(Level.INFO, "Problem While Decrypting Data:" + e.getMessage());
                    }
                }
            } else {
                file.createNewFile();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return data;
    }

    /**
     * Takes the first digit run in each directory entry's name and keeps the largest; for example,
     * adsDbSync0.dat and adsDbSync3.dat give 3.
     */
    private static int getFileIndex() {
        int fileIndex = 0;
        String[] fileNames = new File(filePath).list();
        Pattern p = Pattern.compile("[0-9]+");
        for (String fileName : fileNames) {
            Matcher m = p.matcher(fileName);
            if (m.find()) {
                int n = Integer.parseInt(m.group());
                fileIndex = n > fileIndex ? n : fileIndex;
            }
        }
        return fileIndex;
    }

    /**
     * Deletes the whole directory, including the index file, then reinitializes, so logging
     * restarts at file 0.
     */
    public static void resetLog() {
        try {
            FileUtils.deleteDirectory(new File(filePath));
            initializeFilePath();
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in DBSyncLogHandler.resetLog:" + e.getMessage());
        }
    }

    /**
     * Returns the EVENT_ID of the newest event, or "0" when none can be read or the read fails.
     */
    public static String getLatestIndex() {
        String existingIndex = "0";
        try {
            String fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
            File logFile = new File(fileName);
            // When the current file is past 0 and missing or empty, the newest event is looked for
            // in the previous file.
            if ((fileIndex != 0) && ((logFile.exists() && logFile.length() == 0) || !logFile.exists())) {
                // This steps the shared fileIndex back by one, so later addEvent and
                // getAllEventsAfter calls also start from that earlier file.
                fileIndex--;
                fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
                logFile = new File(fileName);
            }
            // Reading backwards, the first readLine returns the file's last line, which is the
            // latest event.
            ReversedLinesFileReader reader = new ReversedLinesFileReader(logFile);
            String line = reader.readLine();
            if (line != null && !line.trim().equals("")) {
                JSONObject lastEvent = new JSONObject(CipherUtil.decrypt(line, cipherKey));
                existingIndex = lastEvent.optString("EVENT_ID", null);
            }
            reader.close();
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception in getLatestIndex:", e);
        }
        return existingIndex;
    }
    
    /**
     * Rows of modules listed in DBSyncModulesContainer.modules go only to products with the
     * BATCH_UPDATE feature; rows of other modules always go. A failing feature lookup is logged
     * and allows distribution.
     */
    private static boolean canDistributeBatchSyncModules(JSONObject row,Long productId) {
        // A row without MODULE_NAME throws here, outside the try, and getAllEventsAfter logs it
        // for that file.
        String moduleName = row.getString("MODULE_NAME");
        boolean canDistribute = true;
        try {
            String[] modules  = DBSyncModulesContainer.modules ;
            if(modules != null){
                boolean batchSyncEnabled = FeatureUtil.isFeatureEnabled(productId, "BATCH_UPDATE");
                for(String value : modules){
                    if(value.equalsIgnoreCase(moduleName) && !batchSyncEnabled){
                        return false;
                    } 
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in canDistributeBatchSyncModules:" + e.getMessage());
        }
        return canDistribute;
        
    }
}
