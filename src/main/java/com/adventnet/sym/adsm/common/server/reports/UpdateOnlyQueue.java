/*
 * A ReportQueue whose updateResult ignores its arguments and does nothing.
 */
package com.adventnet.sym.adsm.common.server.reports;

import java.util.ArrayList;

public class UpdateOnlyQueue extends ReportQueue{

	public void updateResult(Long generationId, String resultTableName, ArrayList ids){
		return;
	}
}
