/*
 * Report queue whose updateResult passes generation id, result table and ids to
 * ReportHandler.checkAndAddSIDReportResult.
 */
package com.adventnet.sym.adsm.common.server.reports;

import java.util.ArrayList;

public class ReportUpdateQueue extends ReportQueue 
{
	public void updateResult(Long generationId , String resultTableName, ArrayList ids)
  {
  	ReportHandler.checkAndAddSIDReportResult(generationId, resultTableName, ids);
  }
}
