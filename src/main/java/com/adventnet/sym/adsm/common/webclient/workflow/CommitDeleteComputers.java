/*
 * Commits a workflow request that deletes a computer object. It reads the domain, DN and GUID from
 * the result map, deletes through ADHandlerForMgmt with an escaped DN, then through UserHandler
 * with the raw DN, and sets a localized success message. The outcome is then recorded with
 * updateResult and audited, as in the other commit listeners.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONObject;

public class CommitDeleteComputers extends WorkFlowCommitListener {
	public CommitDeleteComputers(){
		super();
		this.reportId = ReportsUtil.DELETE_COMPUTER_MGMT_REPORT_ID;
		
	}

	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		JSONObject auditDetails = new JSONObject();
		
		String dn;
		String guid = "";
		Boolean errorOccured = true;
		
		domainName = (String) result.get( new Integer( 3016 ) );
		
		try
		{	
			dn = (String) result.get( new Integer( 3020 ) );
			
			// The GUID is used only for logging and for updateResult. Its braces, if any, are kept
			// as read.
			guid = (String) result.get( new Integer( 3017 ) );
			
			auditDetails.put("auditDataObject",auditDataObj);
			auditDetails.put("objectDN",dn);
			auditDetails.putOpt("auditInfo", audit_info);
			
			// The second delete runs only if the first returns. If UserHandler throws after
			// ADHandlerForMgmt succeeded, the request is still recorded as failed, with that
			// exception's text.
			ADHandlerForMgmt.deleteUser( domainName, loginId, CommonUtil.escapeDN(dn));
			UserHandler.deleteUser(domainName,loginId,dn);
			message.append(rb.getString("admp.workflow.commit.deletecomputer_success_message"));
		
			// Reached only after both deletes and the message lookup succeed.
			errorOccured = false;
			out.log(Level.INFO, " Deleted Computer guid "+guid+" dn "+dn);
		}
		catch (LocalizedException le)
		{
			le.printStackTrace();
			message =  new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+ le.getMessage(rb));
		}
		catch( Exception e )
		{
			// The raw getMessage() may be null and is then appended as "null".
			message =  new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+ e.getMessage());
		}
		
		//Updating the requestResult table with the commit info.
		updateResult(guid,message.toString(),errorOccured);
	
		// Audited on every outcome, with the computer's name taken from key 3001.
		TechAuditAPI.getInstance().auditDeleteComputer (
			loginId,
			rb.getString("admp.mgmt.comp_mgmt.del_comps.mgmtname.del_comps"),
			getValue(result, Integer.valueOf(3001)),
			domainName,
			message.toString(),
			rb,auditDetails
		);
		
		return message.toString();
	}
}
