/*
 * Commits an approved request to delete one cloud user. It reads the object id and UPN from the
 * result map and resolves the tenant's domain id. It then fetches the user's properties over REST,
 * and that lookup doubles as an existence check. Only when it succeeds are the user's licenses
 * read, the account deleted and, on success, the tenant's license consumption cache reduced. The
 * outcome is recorded with updateResult and the audit APIs, and the user's row in
 * O365UserGeneralDetails is rewritten from the fetched properties, with deletion markers added on
 * success.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class CommitO365DeleteUser extends WorkFlowCommitListener{
	
	public CommitO365DeleteUser(){
		this.reportId=46;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	protected String commit(HashMap result, HashMap request_action_details, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		String objectId = "";
		String upn = "";
		String tenantId = "";
		// Stays 0 when no tenant id is supplied, because the domain lookup below is then skipped.
		long waadDomainId=0;
		// Starts as failure and is cleared only when the delete response contains the localized
		// success text.
		Boolean error = true;
		// Starts empty so the row write at the end still has a property set when the lookup fails.
		Properties props = new Properties();
		this.isPostSyncNeeded = false;
		Boolean isUserExists = true;
		try{
			objectId = (String) result.get(17001);
			upn = (String) result.get(17004);
			// The tenant id comes only from the operation map; when the map is null, empty or
			// lacks it, the id stays empty.
			if(this.O365OprerationMap != null && this.O365OprerationMap.size() >0 && (this.O365OprerationMap.get("tenantId") != null)){
				tenantId = (String) this.O365OprerationMap.get("tenantId");
			}
			
			if(!tenantId.equals("")) {
				waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
			}
			try {
				// Either exception marks the user as missing and picks its own message key, so the
				// delete below is skipped.
				props = M365RestApiExecutor.getO365UserProperties(upn, waadDomainId, false);
			}catch(InvocationTargetException ex) {
				isUserExists = false;
				System.out.println(ex.getMessage());
				ex.printStackTrace();
				message = new StringBuffer(rb.getString("admp.mgmt.o365.error.rest_api__error"));
			}
			catch(Exception e) {
				isUserExists = false;
				e.printStackTrace();
				message = new StringBuffer(rb.getString("admp.workflow.create_request.delete_m365_user.unable_to_get_user_details"));
			}
			if(isUserExists) {
				// Captured before the delete so the same list can be handed to the license cache
				// update once deletion succeeds.
				ArrayList existingLicenseList = O365MgmtHandlerUtil.getExistingLicensesForUser(objectId);
				String msgValue = M365RestApiExecutor.deleteO365UserAccount(objectId, waadDomainId);
				// A response without the success text gets the error label prefixed; the next
				// check still finds no success text, so the else branch appends it.
				if(!msgValue.contains(rb.getString("o365.mgmt.common.success"))){
					msgValue = "\n"+rb.getString("admp.admin.custom_settgs.del_policy.o365_error")+":"+msgValue;
				}
				if(msgValue.contains(rb.getString("o365.mgmt.common.success"))){
					error = false;
					O365InfoCache.getInstance().updateLicenseConsumptionData(existingLicenseList,"remove",tenantId);
					message.append("\n"+rb.getString("admp.admin.custom_settgs.del_policy.delete_o365_account_success"));
				}else{
					message.append(msgValue);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any other failure replaces everything gathered so far with the generic error key.
			message = new StringBuffer("admp.workflow.commitrequest.statmsg.error");
		}
		updateResult(objectId, rb.getString(message.toString()), error);

		HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), upn, "OBJECT_NAME", auditDataObj);
		HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("auditDataObject", auditDataObj);
		auditDetails.put("objectId", objectId);
		auditDetails.putOpt("auditInfo", audit_info);
		
		TechAuditAPI.getInstance().auditDeleteO365User(loginId, rb.getString("admp.reports.report_actions.create_request.options.delete_o365_users"), upn , domainName, message.toString(), rb, auditDetails);
		// Marks the stored user as deleted with "1" flags and an empty ImmutableId list before the
		// row is written back.
		if(!error){
			 props.put("isDeleted", new ArrayList<>(Arrays.asList("1")));
			 props.put("ImmutableId", new ArrayList<>());
			 props.put("DecodedImmutableId", new ArrayList<>(Arrays.asList("1")));
		}
		Hashtable tableRowMap = new Hashtable();
		Hashtable relationalTableRowMap = new Hashtable();
		Hashtable uiValues = new Hashtable();
		String o365baseTableName = "O365UserGeneralDetails";
		String o365TableKey = "OBJECT_ID";
		// Turns props into row maps for this object, keyed by OBJECT_ID; addOrUpdate then persists
		// them for that single id.
		this.addRow(props, objectId, tableRowMap, relationalTableRowMap, uiValues, 46, o365TableKey);
		ArrayList currentGuidList = new ArrayList();
		currentGuidList.add(objectId);
		DBObjectUtil.addOrUpdate(o365baseTableName, o365TableKey, currentGuidList, tableRowMap, relationalTableRowMap);
		return rb.getString(message.toString());
	}
}
