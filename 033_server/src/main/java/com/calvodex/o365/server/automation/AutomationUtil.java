package com.calvodex.o365.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * The automations (O365Automations) and their runs (O365AutomationHistory, one row per
 * AUTOMATION_EXECUTION_ID).
 */
public class AutomationUtil {

	/** The history row of the automation run; null when there is none. */
	public static Row getAutomationHistoryRow(Long automationExecutionId) throws DataAccessException {
		DataObject history = CommonUtil.getPersistenceLite().get("O365AutomationHistory", new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), automationExecutionId, 0));
		return history.isEmpty() ? null : history.getFirstRow("O365AutomationHistory");
	}

	/** Turns every automation off (ENABLED false), so scheduled runs skip them. */
	public static void disableAutomations() throws DataAccessException {
		com.adventnet.ds.query.UpdateQuery updateQuery = new com.adventnet.ds.query.UpdateQueryImpl("O365Automations");
		updateQuery.setUpdateColumn("ENABLED", Boolean.FALSE);
		CommonUtil.getPersistenceLite().update(updateQuery);
	}
}
