/*
 * Blocks a Microsoft 365 user's sign-in as an orchestration block. execute sets the report ID,
 * lets the inherited initialize fill the tenant and user fields from the input, resolves the
 * tenant's domain ID and calls the REST executor. Only a result equal to the localized common
 * success text sets status 2 and records a block-credential audit attribute. An exception stores
 * its message instead, and windUp runs after either path to report the outcome.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMBlockM365UserHandler extends IMM365BlockAction {

	@Override
	public void execute(HashMap input, Properties status) {
		
		try {
			reportID = ReportsUtil.M365_BLOCK_USER; 
			initialize(input, status);
	        long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
			executionStatusMsg = M365RestApiExecutor.blockO365User(o365UserObjectId, waadDomainId);
			// The executor returns a localized message, so success is detected by comparing it
			// with the same resource-bundle text.
			if(executionStatusMsg.equals(rb.getString("o365.mgmt.common.success"))){
				executionStatusMsg.equalsIgnoreCase("admp.admin.custom_settgs.dis_policy.block_o365_user_success");
				executionStatus = 2;
				Properties props = new Properties();
				props.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.block_cred"));
				props.put("ATTRIB_VALUE", true);
				auditAttributesList.add(props);
			}
			sIMFLogger.log(Level.INFO, "Revoke all Microsoft 365 sessions - Status Message: " , executionStatusMsg);
		} catch (Exception ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = ex.getMessage();
		}
		windUp(status);
	}

}
