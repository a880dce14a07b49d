/*
 * Removes the Microsoft 365 user from all Teams as one orchestration block. After initialize, it
 * passes tenantId, o365UserObjectId and the tenant's WAAD domain ID to O365RestAPIExecutor. Only a
 * result equal to the localized generic success text sets status 2 and replaces the message with
 * the Teams success message. Any other text is kept as the failure message, and windUp always
 * runs.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMRemoveFromAllMSTeamsHandler extends IMM365BlockAction {

	@Override
	public void execute(HashMap input, Properties status) {

		try {
			initialize(input, status);
			reportID=ReportsUtil.REMOVE_FROM_ALL_MS_TEAMS;
			executionStatusMsg = O365RestAPIExecutor.removeFromAllTeams(tenantId, o365UserObjectId, O365MgmtHandler.getWaadDomainId(tenantId), rb);
			if(executionStatusMsg.equals(rb.getString("o365.mgmt.common.success"))){
				executionStatusMsg = rb.getString("admp.auto.automation.text.remove_teams_success");
				executionStatus = 2;
			}
			sIMFLogger.log(Level.INFO, "Remove from all Ms Teams - Status Message: {0}" , executionStatusMsg);
			} catch (final LocalizedException ex) {
				ex.printStackTrace();
				sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
				executionStatusMsg = ex.getMessage();
			} catch (final Exception ex) {
				ex.printStackTrace();
				sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
				executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
			}
			this.windUp(status);

	}

}
