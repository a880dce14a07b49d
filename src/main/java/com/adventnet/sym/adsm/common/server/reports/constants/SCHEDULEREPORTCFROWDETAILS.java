/*
 * Defines the ScheduleReportCFRowDetails table name and its seven column names as string
 * constants, each column with an int index; all members are static final, so callers read them
 * without any instance.
 */
package com.adventnet.sym.adsm.common.server.reports.constants;

/**
 * Column names of table ScheduleReportCFRowDetails, each paired with its _IDX position counting
 * from 1.
 */
public final class SCHEDULEREPORTCFROWDETAILS
{
  /**
   * TABLE names the table itself rather than a column, so it has no matching index.
   */
  public static final String TABLE = "ScheduleReportCFRowDetails";
  public static final String COLUMN_FILTER_DETAILS_ID = "COLUMN_FILTER_DETAILS_ID";
  /**
   * Each _IDX is a literal, so inserting a column earlier does not shift later indexes by itself.
   */
  public static final int COLUMN_FILTER_DETAILS_ID_IDX = 1;

  public static final String SCHEDULER_VALUES_MAPPING = "SCHEDULER_VALUES_MAPPING";
  public static final int SCHEDULER_VALUES_MAPPING_IDX = 2;

  public static final String COLUMN_ID = "COLUMN_ID";
  public static final int COLUMN_ID_IDX = 3;

 public static final String MATCH_CRITERIA_ID = "MATCH_CRITERIA_ID";
  public static final int MATCH_CRITERIA_ID_IDX = 4;

 public static final String PROCESSING_ORDER = "PROCESSING_ORDER";
  public static final int PROCESSING_ORDER_IDX = 5;

 public static final String PROCESS_MATCH_CRITERIA = "PROCESS_MATCH_CRITERIA";
  public static final int PROCESS_MATCH_CRITERIA_IDX = 6;

 public static final String PROCESSING_LEVEL = "PROCESSING_LEVEL";
  public static final int PROCESSING_LEVEL_IDX = 7;
 
  /**
   * Private so the class is never instantiated.
   */
  private SCHEDULEREPORTCFROWDETAILS() {
  	
  }
}
