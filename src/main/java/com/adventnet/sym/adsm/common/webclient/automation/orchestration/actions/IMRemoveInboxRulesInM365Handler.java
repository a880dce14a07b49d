/*
 * Removes all inbox rules from a user's Exchange Online mailbox as one orchestration block. An
 * empty string returned by ExchOnlineTask.removeO365MailboxInboxRule is treated as success. In
 * that case the block sets status 2 and a success resource key, and adds an audit attribute
 * marking all rules removed with the value "True". Any other returned text becomes the status
 * message, and windUp runs on every path.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.delayedtask.components.ExchOnlineTask;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMRemoveInboxRulesInM365Handler extends IMM365BlockAction {
	
	@Override
	public void execute(HashMap input, Properties status) {
		
		try{
		initialize(input, status);
        reportID=ReportsUtil.REMOVE_INBOX_RULES;
        executionStatusMsg = ExchOnlineTask.removeO365MailboxInboxRule(o365UserObjectId, tenantId);
        if(executionStatusMsg.equals("")){
        	executionStatusMsg = "admp.orchestration.remove.inbox_rules_success";
        	executionStatus = 2;
        	Properties auditProp = null;
			auditProp = new Properties();
			auditProp.put("ATTRIB_LDAP_NAME","admp.orchestration.prop.removed_all_inbox_rules");
			auditProp.put("ATTRIB_VALUE", "True");
			auditAttributesList.add(auditProp);
        }
        sIMFLogger.log(Level.INFO, "Remove inbox rules - Status Message: {0}" , executionStatusMsg);
		}catch(LocalizedException ex)
		{
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = ex.getMessage();
		}catch(Exception ex){
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		} 
		this.windUp(status);         
	}
}
