package com.calvodex.ads.fw.common.queryexecutor;

import java.util.TimeZone;

/**
 * Contract for building and running one report query; callers set criteria, range, zone and limits
 * before execute, and clear resets them for reuse.
 */
public interface QueryExecutor {
	/**
	 * Used to set criteria for push down query.
	 * 
	 * @param criteria - sql criteria as text.
	 */
	public void setCriteria(String criteria);

	/**
	 * Used to set start and end time to fetch data within specified range.
	 * 
	 * @param startTime
	 *            - start time of query (inclusive).
	 * @param endTime
	 *            - end time of query (exclusive).
	 */
	public void setRange(long startTime, long endTime);

	/**
	 * Used to set start date and end date to fetch data within specified range.
	 * 
	 * @param startDate
	 *            - start date of query (inclusive).
	 * @param endDate
	 *            - end date of query (exclusive).
	 */
	public void setDate(long startDate, long endDate);

	/**
	 * Used to set the time zone.
	 * 
	 * @param timeZone
	 */
	public void setTimeZone(TimeZone timeZone) ;

	/**
	 * Used to execute the query
	 * 
	 */
	public QueryResult execute() throws Exception;

	/**
	 * Used to set time slice
	 */
	public void setTimeSlice(String timeSlice);

	/**
	 * 
	 * Used to set aggregation limit and its sort criteria.
	 * 
	 * @param numberOfCounts
	 *            - Number of entries we want in the result set. -1 value refers
	 *            all the entries.
	 * @param sortCriteria
	 *            - Sorting order. Can be either ascending or descending order.
	 *            Possible data's are asc and desc
	 */
	public void setAggregation(long numberOfCounts, String sortCriteria);

	/**
	 * Used to set sort criteria.
	 * 
	 * @param column
	 *            - sort by field
	 * @param isAscending
	 *            - decides the sort order
	 */
	public void setSortCriteria(String column, boolean isAscending);

	/**
	 * Log type the query is run against, passed as text.
	 */
	public void setLogType(String logType);

	/**
	 * Name of the calling API, passed as text.
	 */
	public void setApiName(String apiName);

	/**
	 * Resets the settings made by the setters so the same executor can run a new query.
	 */
	public void clear();

	/**
	 * Used to set hours whose data we want.
	 * 
	 * @param time -
	 *            might be int (or) int array
	 */
	public void setDayHours(Object time);

}
