package com.calvodex.ads.fw.common.queryexecutor;

import java.util.TimeZone;

/**
 * QueryExecutor interface is used for execution of various queries and this interface should be implemented by Data source wrappers
 */
public interface QueryExecutor {
    
    /**
     * Sets the criteria if any matching column value, for eg: en_adsZipCode as 510001
     * 
     * @param criteria
     */
    public void setCriteria(String criteria);
    
    /**
     * Sets the start time and end time for a range
     * Range will be of form startDate<=column and column<endDate
     * 
     * @param startTime
     * @param endTime
     */
    public void setRange(long startTime, long endTime);
    
    /**
     * Takes a start and end time like setRange, but is kept as a separate call from it.
     */
    public void setDate(long startTime, long endTime);
    
    public void setTimeZone(TimeZone timeZone);
    
    /**
     * Executes the query
     * @return
     * @throws Exception
     */
    public QueryResult execute() throws Exception;
    
    /**
     * Groups records per user over time slices instead of listing each record separately.
     * 
     * @param sqlColumn
     */
    public void setTimeSlice(String sqlColumn);
    
    /**
     * Pairs a numeric column code with the SQL column that the aggregation applies to.
     */
    public void setAggregation(long column, String sqlColumn);
    
    public void setSortCriteria(String column, boolean isAscending);
    
    public void setLogType(String logType);

    /**
     * For logging purpose
     * @param apiName
     */
    public void setApiName(String apiName);
    
    /**
     * Clears criteria,range, index details etc
     */
    public void clear();

    /**
     * To set DayHours in Json object.
     * @param dayHours
     */
    public void setDayHours(Object dayHours);
    
    /**
     * Marks the query as part of the export identified by this id.
     */
    public void setExportId(long l);

    /**
     * Identifies the request this query runs for.
     */
    public void setRequestID(String requestId);
}
