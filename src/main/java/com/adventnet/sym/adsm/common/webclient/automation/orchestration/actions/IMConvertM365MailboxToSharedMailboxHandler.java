/*
 * Converts a user's Microsoft 365 mailbox to a shared mailbox as an orchestration block. The work
 * is done by DeleteUtil, which returns a message key. A not-found user object is treated as
 * finished, not failed, so that block still ends with status 2 and a shared-mailbox audit entry. A
 * LocalizedException keeps its own message, while any other exception gets a generic exception
 * key. windUp reports the result in every case.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMConvertM365MailboxToSharedMailboxHandler extends IMM365BlockAction {
	
		@Override
		public void execute(HashMap input, Properties status) {
			
			try {
				reportID = ReportsUtil.M35_MAILBOX_CONVERSION;
				initialize(input, status);
		        executionStatusMsg = DeleteUtil.convertO365MailboxToSharedMailbox(o365UserObjectId, objectGUID, tenantId, true);
		        // Either the success key or the not-found key counts as done; only the not-found
		        // case has its message swapped for the friendlier cannot-find key.
		        if(executionStatusMsg.equals("admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox_success") || executionStatusMsg.equals("o365.native.exception.user_object_not_found")){
		        	if(executionStatusMsg.equals("o365.native.exception.user_object_not_found")) {
		        		executionStatusMsg = "admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user";
		        	}
		        	executionStatus = 2;
		        	Properties auditProp = new Properties();
		        	auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.admin.custom_settgs.dis_policy.o365_mailbox_type"));
		        	auditProp.put("ATTRIB_VALUE", rb.getString("admp.common.text.shared_mailbox"));
		        	auditAttributesList.add(auditProp);
		        }
				sIMFLogger.log(Level.INFO, "Convert Microsoft 365 mailbox to shared mailbox - Status Message: " , executionStatusMsg);
			} catch(LocalizedException ex) {
				ex.printStackTrace();
				sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
				executionStatusMsg = ex.getMessage();
			} 
			catch (Exception ex) {
				ex.printStackTrace();
				sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
				executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
			}
			windUp(status);
		}

}
