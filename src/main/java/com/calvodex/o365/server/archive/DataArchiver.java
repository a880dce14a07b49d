package com.calvodex.o365.server.archive;

import org.json.JSONObject;

/**
 * This interface defines the methods to be implemented by all the data archivers.
 */
public interface DataArchiver {
    /**
     * This method does the pre-processing of the data archive. In this method, you can decide whether to proceed with archiving.
     */
    boolean archivePreProcess(JSONObject archiveDetails);

    /**
     * This method archives the data from the Elasticsearch or database to the required file format.
     */
    boolean archiveData(JSONObject archiveDetails) throws Exception;
    /**
     * This method checks if the archive request is in progress.
     */
    boolean isArchiveInProgress();
}
