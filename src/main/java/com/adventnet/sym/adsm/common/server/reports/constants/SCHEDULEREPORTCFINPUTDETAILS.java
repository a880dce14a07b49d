/*
 * Holds the table name and the five column names of ScheduleReportCFInputDetails, each paired with
 * its column position counted from 1, for code reading or writing that table.
 */
package com.adventnet.sym.adsm.common.server.reports.constants;

public final class SCHEDULEREPORTCFINPUTDETAILS
{
  public static final String TABLE = "ScheduleReportCFInputDetails";
  public static final String COLUMN_FILTER_SINGLE_INPUT_ID = "COLUMN_FILTER_SINGLE_INPUT_ID";
  public static final int COLUMN_FILTER_SINGLE_INPUT_ID_IDX = 1;

  public static final String COLUMN_FILTER_DETAILS_ID = "COLUMN_FILTER_DETAILS_ID";
  public static final int COLUMN_FILTER_DETAILS_ID_IDX = 2;

  public static final String VARIABLE_NAME = "VARIABLE_NAME";
  public static final int VARIABLE_NAME_IDX = 3;

 public static final String VALUE = "VALUE";
  public static final int VALUE_IDX = 4;

 public static final String IS_MULTIPLE_VALUE = "IS_MULTIPLE_VALUE";
  public static final int IS_MULTIPLE_VALUE_IDX = 5;
  
  
  /**
   * The private constructor keeps the class from being instantiated.
   */
  private SCHEDULEREPORTCFINPUTDETAILS() {
  }
}
