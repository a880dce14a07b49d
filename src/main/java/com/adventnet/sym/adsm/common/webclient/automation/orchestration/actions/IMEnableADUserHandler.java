/*
 * Re-enables a directory user account by clearing the disable bit of userAccountControl through a
 * masked attribute modify. init fills the shared fields, and then a single attribute descriptor
 * holding the value and the AND mask is passed to ADHandlerForMgmt.modifyUser together with the
 * report's attribute list. When that call returns, the success key and an audit row showing the
 * account as enabled are recorded, and windUp reports them.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Enables managed users action.
 */

public class IMEnableADUserHandler extends ADMPIMBlockAction {
	
	public void execute(HashMap inputMap, Properties actionStatus) {
		// The mask is ~0x2, every bit of the 32 except 0x2. With value 0 and this AND mask
		// the modify keeps all other flags. For example, 514 & ~0x2 = 512.
		int andUserControlPropertyValue = ~0x2; // property AND Bitmask
	    int userAccountControlPropertyValue;
	    userAccountControlPropertyValue = 0; // property value

		try {
			reportID = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID;
			init(inputMap, actionStatus,this.getClass().getName());
			// A null dn means the object was not found; the LocalizedException catch wraps this
			// text in the "unable to modify user" pattern.
			if(dn == null) {
				throw new LocalizedException(rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));
			}
			else{
				blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName);
				Integer reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID.intValue();
				// attributeList is taken from the enable/disable report's configuration and passed
				// unchanged to modifyUser.
				ArrayList attributeList = OrchestrationUtil.getAttributeList(reportId);
				ArrayList modifyAttributeList = new ArrayList();
				Properties prop = new Properties();
				// This descriptor covers one single-valued attribute. The value and the mask are
				// both stored as decimal strings, so the mask is stored as "-3", because ~0x2 is
				// -3 as an int.
				prop.put("DATA_HANDLER_TYPE",Long.valueOf("7"));
				prop.put("ATTRIB_VALUE_COUNT",Long.valueOf("1"));
				prop.put("ATTRIB_LDAP_NAME","userAccountControl");
				prop.put("ATTRIB_VALUE",String.valueOf(userAccountControlPropertyValue));
				prop.put("ATTRIB_AND_VALUE", String.valueOf(andUserControlPropertyValue));
				
				modifyAttributeList.add(prop);
				// The empty list goes in the second list position, and only modifyAttributeList
				// carries the change. Success is assumed as soon as this call returns without
				// throwing.
				ADHandlerForMgmt.modifyUser(domainName,executedBy,sid,dn,new ArrayList(),modifyAttributeList,attributeList,null);
                executionStatus = 2;
				executionStatusMsg="admp.admin.custom_settgs.common.statmsg.success_enabled";
                Properties auditProp = new Properties();
                // The outcome is audited as an enabled status under UserAccountStatus, not as the
                // raw flag value.
                auditProp.put("ATTRIB_LDAP_NAME", "UserAccountStatus");
                auditProp.put("ATTRIB_VALUE", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled"));
                auditAttributesList.add(auditProp);
			}
			
		}
		catch (LocalizedException ex) {
			ex.printStackTrace();
    		sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			// This getMessage overload takes rb, and its text fills the placeholder of the "unable
			// to modify user" pattern.
			executionStatusMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),ex.getMessage(rb));
		}
		catch (Exception ex) {
			ex.printStackTrace();
    		sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		windUp(actionStatus);
	}	
}
