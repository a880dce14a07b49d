/*
 * Hides the target user from Exchange address lists. After init, the mail server is resolved from
 * the mailbox database and checked against Exchange 2007. The Exchange version and recipient type
 * details from the ExchangeServer properties are then passed, along with the user's identifiers,
 * to DeleteUtil.hideFromAddressLists. On success, an audit row is added that sets
 * msExchHideFromAddressLists to TRUE.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/*Hide from exchange address list action*/
public class IMHideFromExchAddrListHandler extends ADMPIMBlockAction {

	public void execute(HashMap inputMap, Properties actionStatus){
		try {
			reportID = ReportsUtil.EXCH_HIDE_FROM_ADDR_LIST;
			init(inputMap, actionStatus, this.getClass().getName());
			
			blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName);
			Properties exchangeServerProp = (Properties) actionProps.get("ExchangeServer");
            if(exchangeServerProp == null){
                executionStatus = 2;
				throw new LocalizedException("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox");
            }                       
			String homeMDB = (String)exchangeServerProp.get("homeMDB");
			
			if (homeMDB != null){
				String mailServer = DeleteUtil.getMailServer(domainName, homeMDB);
				boolean usePowershell = ExchangeUtil.checkExchange2007(mailServer);
				
				String exchVersion = (String) exchangeServerProp.get("msExchVersion");
				String exchRecipientType = (String) exchangeServerProp.get("msExchRecipientTypeDetails");
				// Without msExchVersion, no call is made and no message is set here.
				if (exchVersion != null) {
					executionStatusMsg = DeleteUtil.hideFromAddressLists(mailServer, objectGUID, dn,sid,exchVersion,exchRecipientType, domainName, executedBy, usePowershell, rb);

					// The result is compared with the localized success text from rb, not with a
					// message key, because hideFromAddressLists receives rb.
					if (executionStatusMsg.equalsIgnoreCase(rb.getString("admp.mgmt.user_mgmt.exch_naming_attribs.statmsg.successfully_hidden_from_address_lists"))) {
                        executionStatus = 2;
						//auditing status message
						Properties auditProp = new Properties();
						auditProp.put("ATTRIB_LDAP_NAME", "msExchHideFromAddressLists");
						auditProp.put("ATTRIB_VALUE", "TRUE");
						auditAttributesList.add(auditProp);
					}
				}
			}else{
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
		// windUp receives actionStatus after success and after either caught exception alike.
		windUp(actionStatus);
	}
}
