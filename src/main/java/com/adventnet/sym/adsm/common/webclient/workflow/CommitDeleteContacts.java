/*
 * Commits a workflow request that deletes a contact. It reads the domain, DN and GUID from the
 * result map and deletes through ADHandler. It then records success or the error text with
 * updateResult and audits the attempt, returning the same message.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONObject;

public class CommitDeleteContacts extends WorkFlowCommitListener {
	public CommitDeleteContacts(){
		super();
		this.reportId = ReportsUtil.DELETE_CONTACT_MGMT_REPORT_ID;
	}

	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		JSONObject auditDetails = new JSONObject();
		
		String dn;
		String guid = "";
		Boolean errorOccured = true;
		
		domainName = (String) result.get( new Integer( 10048 ) );
		
		try
		{	
			// The DN is passed to deleteContact unescaped, unlike the group and computer deletes.
			dn = (String) result.get( new Integer( 10004 ) );
			guid = (String) result.get( new Integer( 10050 ) );
			
			auditDetails.put("auditDataObject",auditDataObj);
			auditDetails.put("objectDN",dn);
			auditDetails.putOpt("auditInfo", audit_info);
			
			// The success text is appended only after this call returns, so a thrown error leaves
			// the buffer to the catch blocks.
			ADHandler.deleteContact( domainName, loginId, dn );
			message.append(rb.getString("contacts.message.successfully_deleted_contact"));
			
			
			// Cleared only on success, so either catch leaves the request marked as failed.
			errorOccured = false;
			out.log(Level.INFO, " Deleted contact guid "+guid+" dn "+dn);
		}
		catch (LocalizedException le)
		{
			le.printStackTrace();
			message =  new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+ le.getMessage(rb));
		}
		catch( Exception e )
		{
			message =  new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+ e.getMessage());
		}
		
		//Updating the requestResult table with the commit info.
		updateResult(guid,message.toString(),errorOccured);
	
		// The audited object name is read from key 10004, the same key that supplied the DN.
		TechAuditAPI.getInstance().auditDeleteContact (
			loginId,
			rb.getString("admp.reports.report_actions.create_request.options.delete_contacts"),
			getValue(result, Integer.valueOf(10004)),
			domainName,
			message.toString(),
			rb,auditDetails
		);
		
		return message.toString();
	}
}
