/*
 * Holds the table name and the four column names of ScheduleReportCFMultipleInputs, each paired
 * with its column position counted from 1.
 */
package com.adventnet.sym.adsm.common.server.reports.constants;

public final class SCHEDULEREPORTCFMULTIPLEINPUTS
{
  public static final String TABLE = "ScheduleReportCFMultipleInputs";
  public static final String COLUMN_FILTER_MULTI_INPUT_ID = "COLUMN_FILTER_MULTI_INPUT_ID";
  public static final int COLUMN_FILTER_MULTI_INPUT_ID_IDX = 1;

  /**
   * This uses the same column name string as the first column of ScheduleReportCFInputDetails.
   */
  public static final String COLUMN_FILTER_SINGLE_INPUT_ID = "COLUMN_FILTER_SINGLE_INPUT_ID";
  public static final int COLUMN_FILTER_SINGLE_INPUT_ID_IDX = 2;

  public static final String CLIENT_VALUE = "CLIENT_VALUE";
  public static final int CLIENT_VALUE_IDX = 3;

 public static final String SERVER_VALUE = "SERVER_VALUE";
  public static final int SERVER_VALUE_IDX = 4;
  
  private SCHEDULEREPORTCFMULTIPLEINPUTS() {
  	
  }
}
