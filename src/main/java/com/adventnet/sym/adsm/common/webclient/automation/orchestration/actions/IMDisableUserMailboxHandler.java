/*
 * Disables the target user's Exchange mailbox as an orchestration action. init fills the shared
 * fields from inputMap, such as domainName, dn, objectGUID and actionProps. The mail server is
 * found from the mailbox database in the ExchangeServer properties, and ADHandler.disableMailBox
 * is called only when that server passes the Exchange 2007 check. The outcome is left in
 * executionStatusMsg and executionStatus, and windUp hands them back through actionStatus.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/*Disable mailbox action*/
public class IMDisableUserMailboxHandler extends ADMPIMBlockAction {

	public void execute(HashMap inputMap, Properties actionStatus){
		try {
			reportID = ReportsUtil.DISABLE_DELETE_MAILBOX_REPORT_ID;
			init(inputMap, actionStatus, this.getClass().getName());
			
			blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName);
			Properties exchangeServerProp = (Properties) actionProps.get("ExchangeServer");
			// Without ExchangeServer properties the user has no mailbox; the LocalizedException
			// catch copies the thrown key into executionStatusMsg.
			if (exchangeServerProp == null) {
                executionStatus = 2;
				throw new LocalizedException("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox");
			}
			String homeMDB = (String) exchangeServerProp.get("homeMDB");
			if (homeMDB != null) {
				String mailServer = DeleteUtil.getMailServer(domainName,homeMDB);
				boolean usePowershell = ExchangeUtil.checkExchange2007(mailServer);
				// If no server is found or it fails the 2007 check, no call is made and no message
				// is set here.
				if (mailServer != null && usePowershell) {
					Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailServer);
					executionStatusMsg = ADHandler.disableMailBox(domainName, executedBy, objectGUID, exchangeServerDetails, dn);
					// Any key other than the success key counts as an error: it is looked up in rb
					// and placed in the localized "unable to disable" pattern.
					if (!executionStatusMsg.equals("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_disabled_mailbox")) {
						executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_to_disable_mailbox"),rb.getString(executionStatusMsg));
					}
					else {
                        executionStatus = 2;
						
					}
					
				}
			}
			else {
                // A mailbox entry without homeMDB gets the same no-mailbox key as the
                // missing-properties case.
                executionStatus = 2;
				executionStatusMsg = "admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox";
			}
		}
		catch (LocalizedException ex) {
			ex.printStackTrace();
    		sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			executionStatusMsg= ex.getMessage();
		}
		catch (Exception ex) {
			ex.printStackTrace();
    		sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		// windUp sits outside the try, so it receives actionStatus on success and after either
		// kind of caught failure.
		windUp(actionStatus);
	}
	
}
