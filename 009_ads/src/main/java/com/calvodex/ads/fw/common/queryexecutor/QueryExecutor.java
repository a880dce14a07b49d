package com.calvodex.ads.fw.common.queryexecutor;

import java.util.TimeZone;

/**
 * A stateful query builder: set criteria, time window, aggregation and sort first, then call
 * execute, then clear before reuse.
 */
public interface QueryExecutor {
    /**
     * Sets key-value criteria as json array String
     * @param criteria criteria as json array String
     */
    void setCriteria(String criteria);

    /**
     * sets range for out frame and sets date and interval also as per specified range
     * @param range the range selected for getting the events
     */
    void setRange(long range,long startTime);

    /**
     * Sets start time and end time of events in epoch seconds
     * @param startTime sets start epoch date time
     * @param endTime sets end epoch date time
     */
    void setDate(long startTime,long endTime);

    /**
     * sets timeZone of events to be parsed as TimeZone object
     * @param timeZone sets timeZone as TimeZone object
     */
    void setTimeZone(TimeZone timeZone);

    /**
     * performs the search query as per the given range, start and end date, time in specified timezone and returns the response as String
     * @return response as String
     * @throws Exception any exception
     */
    QueryResult execute()throws Exception;

    /**
     * Sets the bucket of time split
     * @param timeSlice time slice as in Type_AmbiguousDateTime
     */
    void setTimeSlice(String timeSlice);

    /**
     * Sets aggregation column values
     * @param aggregBucket number of different terms in specific column
     * @param aggregField field to aggregate on
     */
    void setAggregation(long aggregBucket,String aggregField);

    /**
     * Sets sort column and order
     * @param sortField field to sort as field
     * @param isAsc sort type as ascending or descending
     */
    void setSortCriteria(String sortField, boolean isAsc);

    /**
     * sets log type which specifies the logs to be searched
     * @param logType log type as ADS or FW.
     */
    void setLogType(String logType);

    /**
     * sets the api name to be called.
     * @param apiName search operation as API.
     */
    void setApiName(String apiName);

    /**
     * clear all variables after completion of api call
     */
    void clear();
}
