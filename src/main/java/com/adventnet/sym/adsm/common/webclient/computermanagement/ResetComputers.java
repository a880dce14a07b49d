/*
 * Resets the password of one computer account taken from a report row, as an action of the
 * inherited computer-modification listener, which supplies rb, domainVsIds and getValue. The reset
 * is refused for domain controllers. Each authorized attempt is sent to the audit API, and the
 * localized status text is returned to the caller.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class ResetComputers extends ModifyComputerListener{
		
	public ResetComputers () {
		this.reportId = new Integer(2013);
	}
	
	@Override
	public String modifyUser(Hashtable result, ArrayList attributeList,
			ReportBean bean, String domainName, Long loginId,Hashtable audit_info, DataObject auditDataObj) {
		// The permission check runs before any directory work. A denied user gets the
		// access-denied text back and no audit entry is written.
		if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1290L}))							//No I18N	
			return rb.getString("admp.mgmt.common.statmsg.access_denied");										//No I18N
		StringBuffer message = new StringBuffer();
		String name = null;
		try{
			try {
				String sid =getValue(result,3018);
				name = getValue(result,3001);
				String dn = getValue(result,3020);
				String userAccountControl = getValue(result, 3009);
				// The role column is compared with the localized domain-controller label, so this
				// check depends on the row holding the same bundle text.
				if(userAccountControl.equals(rb.getString("admp.reports.computer.customized_column_values.comp_role.domaincontroller"))) {    //No I18N	
					String msg = MessageFormat.format(rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.domain_controller_cannot_reset"), name);
					message.append( msg);
				} else {
					// The new password is the computer name followed by "$", so a computer named
					// PC01 gets "PC01$".
					String password=name+"$"; //No I18N
					ADHandlerForMgmt.setPassword(domainName, loginId, sid, dn, password);
					message.append(rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.successfully_reset"));		}
			} catch (LocalizedException le) {
				// A failure replaces the whole message, so the status holds only the "unable to
				// reset" text and the cause.
				message = new StringBuffer(rb.getString("admp.mgmt.comp_mgmt.reset_comp.statmsg.unable_reset_computer")+" "+le.getMessage(rb));
			}
			catch (Exception e) {
				message = new StringBuffer(rb.getString("admp.mgmt.comp_mgmt.reset_comp.statmsg.unable_reset_computer")+" "+e.getMessage());			}
			
			// The audit stores "password" with a masked value, never the real one, plus the
			// outcome text. An audit failure is only printed, and the caller still gets the
			// message.
			TechAuditAPI.getInstance().auditSingleAttributeModification(loginId,rb.getString("admp.mgmt.comp_mgmt.del_comps.mgmtname.reset_comps"),name,
	    			domainName,"password","*******",message.toString(),rb.getString("admp.workflow.create_request.sub_category.computer_modification"),
					(Long)audit_info.get("object_id"), auditDataObj,rb); //No I18N
		}catch (Exception e) {
			e.printStackTrace();
		}
		return message.toString();
	}
	
}
