/*
 * Moves one computer to the OU named in the layout properties and audits the move. modifyUser
 * first requires the move action for the domain. When OUName is present, it checks that the
 * computer's DN is inside the technician's delegated scope and that the target OU is authorized,
 * and only then calls ADHandlerForMgmt.moveObject. The source container is derived from the DN so
 * the audit records both ends of the move.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class MoveComputers extends ModifyComputerListener {

	public MoveComputers() {
		this.reportId = new Integer(2003);
		this.isLayoutBulkMgmt = true;
	}

	/**
	 * Moves the computer to the OU given in the layout properties, if the
	 * technician is authorized for that OU.
	 */
	@Override
	public String modifyUser(final Hashtable result,final java.util.ArrayList attributeList, final ReportBean bean, final Properties layoutProps, final String domainName, final Long loginId, Hashtable audit_info, DataObject auditDataObj) {
		
	    // Without the move action the method returns access denied and writes no audit record.
	    if(!ClientUtil.checkAuthorization(this.domainVsIds, domainName, new long[] {1037L})) {
	        return this.rb.getString("admp.mgmt.common.statmsg.access_denied");
	    }
		StringBuffer message = new StringBuffer();
		
		if( ClientUtil.checkAuthorization(this.domainVsIds,domainName,1037L)){    	
		Hashtable logProps = new Hashtable();
		
		final String dn = this.getValue( result, 3020);
		this.getValue( result, 3018);
		logProps.put(this.rb.getString("client.computermanagement.domainName"), domainName);
		logProps.put(this.rb.getString("client.computermanagement.computerName"), dn);
		String moveOU = "";
		try {
			// When OUName is absent nothing is moved and moveOU stays empty, so an empty message
			// is returned and the audit records an empty target.
			if(layoutProps.getProperty("OUName")!=null){
				
				
				moveOU =layoutProps.getProperty("OUName");
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1037L,authObject);
			// The first check covers the computer's current DN and the second covers the
			// destination OU; each failure sets its own message and skips the move, but the audit
			// still runs.
			if(!HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
					message.append(this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
			} else if(!HelpdeskUtil.isAuthorizedOU(domainName,loginId,moveOU,Long.valueOf(1037L),authObject)){
					message.append(this.rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
			} else {
			logProps.put(this.rb.getString("client.computermanagement.MoveComputers.moveComputerTo"), moveOU);
			ADHandlerForMgmt.moveObject(domainName,  loginId, dn, moveOU);
			if(message.length() == 0){
			message.append(this.rb.getString("client.computermanagement.MoveComputers.successfully_modified"));											
			}
			else{
			message.insert(0, this.rb.getString("client.computermanagement.MoveComputers.successfully_modified_error"));
			}
			}
			}
		} catch (LocalizedException le) {
			// A failed move replaces any earlier text with the error message, and the audit below
			// records that error.
			message = new StringBuffer(this.rb.getString("client.computermanagement.MoveComputers.unable_to_modify_the_computer_error")+le.getMessage(this.rb));
		} catch (Exception e) {
			message = new StringBuffer(this.rb.getString("client.computermanagement.MoveComputers.unable_to_modify_the_computer_error")+e.getMessage());
		}

		// Computed from the original DN after the move attempt, so the audit records where the
		// computer came from even when the move succeeded.
		String sourceDN = StrUtil.getContainerDNFromDN(dn);
		
		TechAuditAPI.getInstance().auditMoveComputer(loginId, this.rb.getString("admp.mgmt.comp_mgmt.move_comps.mgmtname.move_comps"), this.getValue(result, 3001), domainName, sourceDN, moveOU, message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);

		}
		return message.toString();
	}
}
