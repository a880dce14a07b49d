package com.calvodex.ads.fw.common.queryexecutor;

/**
 * Wraps the outcome of QueryExecutor.execute, so callers check isSuccess before using the content.
 */
public interface QueryResult {
    /**
    * returns the status of the query execution
    */
    boolean isSuccess();

    /** returns the String response of the query execution */
    String getContent();
}
