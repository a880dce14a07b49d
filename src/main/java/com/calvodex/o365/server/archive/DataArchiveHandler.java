package com.calvodex.o365.server.archive;

import org.json.JSONObject;

/**
 *This interface defines the methods for archiving and restoring the data.
 */
public interface DataArchiveHandler {
    /**
     * This method archives the data from Elasticsearch or database to file.
     */
    void archiveDataEngineToFile(Long archiveId) throws Exception;

    /**
     * This method restores the data from file to Elasticsearch or database.
     */
    void restoreFileToDataEngine(JSONObject restoreDetails) throws Exception;

    /**
     * This method drops the restored file.
     */
    void dropRestoredFile(JSONObject restoreDetails) throws Exception;

    /**
     * This method checks if the archive request is in progress.
     */
    boolean isIsArchiveToFileInProgress();

    /**
     * This method checks if the file exists.
     */
    boolean hasFile(Long archiveId);
}
