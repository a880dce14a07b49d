/*
 * A ReportQueue whose updateResult hands the generation id, result table name and id list straight
 * to ReportHandler.checkAndAddSIDReportResult.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportQueue;

import java.util.ArrayList;

public class ModifyUserQueue extends ReportQueue {
	
	public void updateResult(Long generationId, String resultTableName, ArrayList ids) {
		ReportHandler.checkAndAddSIDReportResult(generationId, resultTableName, ids);
	}
}
