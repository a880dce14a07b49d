/*
 * Runs one orchestration step that deletes a user's Exchange mailbox. It reads the homeMDB value
 * from the "ExchangeServer" properties, resolves the mail server from it, and checks that server
 * to set the usePowershell flag passed to DeleteUtil.deleteMailBox. The returned message becomes
 * executionStatusMsg and counts as success only on an exact key match. A user with no mailbox also
 * ends with executionStatus 2 and a no-mailbox message before windUp(status) runs.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMDeleteUserMailBoxHandler extends ADMPIMBlockAction {
    public void execute(HashMap input,Properties status) {
    	
    	try {
            reportID = ReportsUtil.DISABLE_DELETE_MAILBOX_REPORT_ID;
    		init(input, status, this.getClass().getName());
    	    blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
    	    Properties exchangeServerProp =(Properties) actionProps.get("ExchangeServer");

	        // executionStatus is set to 2 before throwing, so the catch below copies the
	        // exception's message into executionStatusMsg while the status stays 2.
	        if(exchangeServerProp == null){
	        	this.executionStatus = 2;
	        	throw new LocalizedException("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox");
	        } else {
	        	String homeMDB = (String) exchangeServerProp.get("homeMDB");
	        	if(homeMDB != null) {
			        String mailServer = DeleteUtil.getMailServer(domainName, homeMDB);
			        boolean usePowershell = ExchangeUtil.checkExchange2007(mailServer);
			        this.executionStatusMsg = DeleteUtil.deleteMailBox(mailServer, this.objectGUID, dn, domainName, executedBy, usePowershell, rb);
			        // Success needs exact equality with this key; any other text, including a
			        // localized one, leaves executionStatus unchanged.
			        if(this.executionStatusMsg.equals("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_deleted_mailbox")){
			        	this.executionStatus = 2;
			        }
		        	sIMFLogger.log(Level.INFO, "Delete User mailbox - Delete Message: ", this.executionStatusMsg);
	        	} else {
	        		// A missing homeDB value is handled like a missing ExchangeServer entry,
	        		// except that the message key is set directly.
	        		this.executionStatus = 2;
		        	this.executionStatusMsg = "admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox";
	        	}
	        }
    	} catch (LocalizedException ex) {
        	ex.printStackTrace();
        	sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
        	ex.printStackTrace();
        	sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
    	windUp(status);
    }
}
