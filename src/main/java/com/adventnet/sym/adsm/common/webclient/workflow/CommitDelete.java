/*
 * Commits an approved workflow request that deletes a directory user. It reads the domain, DN and
 * braced GUID from the request's result map and copies them into a Hashtable, adding the batch
 * name, the container and the DN attribute. It then hands the deletion to DeleteUtil. Whatever the
 * outcome, it records the status message through updateResult, audits the attempt through
 * TechAuditAPI and returns the same message.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONObject;

public class CommitDelete extends WorkFlowCommitListener {
	
	public CommitDelete(){
		super();
		this.reportId = ReportsUtil.DELETE_USER_MGMT_REPORT_ID;
	}

	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		JSONObject auditDetails = new JSONObject();
		
		String dn;
		String guid = "";
		// Starts as true so that every exception path leaves the request recorded as failed in
		// updateResult.
		Boolean errorOccured = true;
		
		// Read before the try so that the audit call after the catch blocks still has a domain
		// when the try fails early.
		domainName = (String) result.get( new Integer( 1143 ) );
		
		try
		{	
			dn = (String) result.get( new Integer( 1004 ) );
			
			// A Hashtable rejects null values, so a null entry in result or a null batchName
			// throws NullPointerException here and ends in the generic catch.
			Hashtable resultHash = new Hashtable();
			resultHash.putAll(result);
			resultHash.put("batchName",requestActionDetails.get("batchName"));
			guid = (String) result.get( new Integer( 1145 ) );
			// Strips the braces, so "{ab-12}" becomes "ab-12". A missing "}" gives an end index of
			// -1, and substring then throws StringIndexOutOfBoundsException, which is caught
			// below.
			guid = guid.substring(guid.indexOf("{")+1,guid.indexOf("}"));
			
			String ou = this.getValue(resultHash, Integer.valueOf(1012));
			// When no container is supplied, it is derived from the DN and stored back so that
			// DeleteUtil receives it in resultHash.
			if(ou == null || ou.equals("")) {
				ou = StrUtil.getContainerDNFromDN(dn);
				resultHash.put(Integer.valueOf(1012), ou);
			}
			Integer dnId = UserMgmtUtil.getAttributeId("distinguishedName");
			if(dnId != null) {
				resultHash.put(dnId, dn);
			}
			
			auditDetails.put("auditDataObject",auditDataObj);
			auditDetails.put("objectDN",dn);
			auditDetails.putOpt("auditInfo", audit_info);
			
			// The message is replaced by whatever DeleteUtil returns, and the audit object id is
			// taken from audit_info.
			message = DeleteUtil.deleteUser( domainName, loginId, dn, guid, resultHash, rb, (Long)audit_info.get("object_id") );
			// Restores the braced form for updateResult. If the delete throws first, the stripped
			// GUID is recorded instead.
			guid = "{" + guid + "}";
			
			errorOccured = false;
			out.log(Level.INFO, " Deleted guid "+guid+" dn "+dn+" domainName "+domainName);
		}
		catch (LocalizedException le)
		{
			le.printStackTrace();
			message =  new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+ le.getMessage(rb));
		}
		catch( Exception e )
		{
			// Unlike the localized branch, this uses the raw getMessage(), which is rendered as
			// "null" when the exception has none.
			message =  new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+ e.getMessage());
		}
		
		//Updating the requestResult table with the commit info.
		updateResult(guid,message.toString(),errorOccured);
		
		// Runs on both success and failure. The audited object name comes from key 1010 through
		// getValue.
		TechAuditAPI.getInstance().auditDeleteUser (
			loginId,
			rb.getString("admp.mgmt.user_mgmt.del_users.mgmtname.delete_users"),
			getValue(result, Integer.valueOf(1010)),
			domainName,
			message.toString(),
			rb,auditDetails
		);
		
		return message.toString();
	}
}
