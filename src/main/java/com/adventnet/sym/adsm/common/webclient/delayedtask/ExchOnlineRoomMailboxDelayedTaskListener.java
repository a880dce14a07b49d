/*
 * Applies scheduled changes to an Exchange Online room mailbox and its calendar processing, then
 * records an audit. execute filters the task's stored inputs against two sorted parameter-name
 * tables, building one list of PARAMETER/VALUE Properties per table. Each list that has more than
 * one entry goes to O365MgmtUtil along with a shared status Properties. The combined result sets
 * the base class status and message, and setAuditPropList turns every input entry, matched or not,
 * into audit rows for TechAuditAPI.
 */
package com.adventnet.sym.adsm.common.webclient.delayedtask;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.layout.o365.O365MgmtUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class ExchOnlineRoomMailboxDelayedTaskListener extends ScheduleDelayedTaskListener {

	/**
	 * Parameter names accepted for calendar processing. sortCmdletParams sorts this array in place
	 * before any binary search, so the declared order does not matter. A name in both tables, as
	 * Identity is, goes into both lists.
	 */
	private static String[] calenderProcessingAttributeNames =
			{"Identity", "AllowConflicts", "AllowRecurringMeetings", "ScheduleOnlyDuringWorkHours", 
			"EnforceSchedulingHorizon", "BookingWindowInDays", "MaximumDurationInMinutes", "MaximumConflictInstances", 
			"ConflictPercentageAllowed", "DeleteAttachments", "DeleteComments", "DeleteSubject", "DeleteNonCalendarItems", 
			"AddOrganizerToSubject", "RemovePrivateProperty", "OrganizerInfo", "AddAdditionalResponse", "AdditionalResponse",
			"TentativePendingApproval", "ResourceDelegates", "AutomateProcessing", "ForwardRequestsToDelegates",
			"AllBookInPolicy", "BookInPolicy", "AllRequestInPolicy", "RequestInPolicy", "AllRequestOutOfPolicy", "RequestOutOfPolicy"};
	/**
	 * Set once the table above is sorted; both are static, so later calls from any instance skip
	 * the sort.
	 */
	private static boolean isCalenderProcessingAttributeNamesSorted = false;

	/**
	 * Mailbox parameter names, matched against the task inputs in the same way as the calendar
	 * table.
	 */
	private static String[] mailboxProcessingAttributesName = 
		{"Identity", "SimpleDisplayName", "HiddenFromAddressListsEnabled", "IssueWarningQuota", "ProhibitSendQuota", 
		"ProhibitSendReceiveQuota", "RetainDeletedItemsFor", "MaxSendSize", "MaxReceiveSize", 
		"ResourceCapacity", "RoleAssignmentPolicy", "SharingPolicy", "RetentionPolicy", "DeliverToMailboxAndForward", "ForwardingAddress", 
		"RejectMessagesFromSendersOrMembers", "AcceptMessagesOnlyFromSendersOrMembers", "EmailAddresses"};
	private static boolean isMailboxProcessingAttributesNameSorted = false;

	@Override
	protected void execute(Properties taskProp, HashMap taskDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,
			DataObject auditDataObj) {
		String message = "";
		boolean isSuccess = false;
		String waadTenantId = (String) taskProp.get("DOMAIN_NAME");
		// The tenant password comes from cached domain properties keyed by the tenant id; only the
		// calendar call below uses it.
		Properties o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(waadTenantId);
		String tenantPass = (String) o365Props.get("WAAD_TENANT_PASSWD");
		String objectName = (String)taskProp.get("OBJECT_NAME");
		logger.log(Level.FINE, "Executing delayed task for tenant: " + waadTenantId + " Object modified: " + objectName);
		String objectId = (String) taskProp.get("OBJECT_ID");

		ArrayList modifyCalendarAttribToNative = new ArrayList();
		ArrayList modifyExchangeAttribToNative = new ArrayList();
		// Both lists are filled from the same taskDetails map. A key in neither table is left out
		// of the native calls but is still audited later.
		getModifyCalendarAttributes(taskProp, taskDetails, modifyCalendarAttribToNative);
		getModifyMailboxAttributes(taskProp, taskDetails, modifyExchangeAttribToNative);
		Properties nativeStatusProperties = new Properties();
		Boolean isMailboxModified = true;
		// A call is made only when more than one entry was collected; with zero or one entry the
		// flag stays true, so that half counts as success. Both calls write into the same
		// nativeStatusProperties.
		if(modifyExchangeAttribToNative.size()>1){
			isMailboxModified = O365MgmtUtil.modifyResourceMailbox(nativeStatusProperties, waadTenantId,
					modifyExchangeAttribToNative, rb);
		}
		Boolean isCalendarModified = true;
		if(modifyCalendarAttribToNative.size()>1){
			isCalendarModified = O365MgmtUtil.modifyCalenderProcessing(nativeStatusProperties, waadTenantId,
					tenantPass, modifyCalendarAttribToNative, rb);
		}
		// If either call fails, the whole task fails, and the failure text is then read from the
		// message property of the shared status Properties.
		isSuccess = isCalendarModified && isMailboxModified ;
		setExecutionStatus(isSuccess);
		if(!isSuccess){
			message = nativeStatusProperties.getProperty("message");
		}
		else{
			// This is a resource key, not text; the audit call below and the base class both
			// resolve it through rb.getString.
			message="admp.mgmt.common.text.successfully_modified";
		}
		setStatusMessage(message);
		logger.log(Level.FINE, "Completed execution of exchange online room mailbox delayed task for " + objectName + ". isSuccess: " + isSuccess);
		// Rows are appended to the inherited auditPropList, which is then passed to the audit
		// call.
		setAuditPropList(taskDetails, rb);
		TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.delayedtask.category.exch_online_room_mbx_mgmt"), objectName,waadTenantId, auditPropList, new ArrayList(), new ArrayList(), rb.getString(message),(Long)audit_info.get("object_id"), auditDataObj, rb);

	}

	/**
	 * Turns each task input whose key is in the calendar table into a Properties with PARAMETER
	 * and VALUE. A String value is copied as is. An ArrayList is joined with single spaces and
	 * prefixed with P:, so [a, b] becomes P:a b and an empty list becomes P:. Any other value type
	 * is logged and skipped. Entries follow the HashMap's iteration order.
	 */
	private void getModifyCalendarAttributes(Properties taskProp,
			HashMap taskDetails, ArrayList<Properties> modifyCalendarAttribToNative) {
		// binarySearch below needs both tables sorted, so this must run first.
		sortCmdletParams();
		Iterator it = taskDetails.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			String attribName = (String)pair.getKey();
			// A negative result means the key is not in the table. Matching is exact and
			// case-sensitive, since sort and search both use String natural order.
			if(Arrays.binarySearch(calenderProcessingAttributeNames, attribName) < 0){
				continue;
			}
			Object attribValue = pair.getValue();
			if(attribValue instanceof String){
				Properties attribProp = new Properties();
				attribProp.put("PARAMETER", attribName);
				attribProp.put("VALUE", attribValue.toString());
				modifyCalendarAttribToNative.add(attribProp);
			}
			else if (attribValue instanceof ArrayList) {
				ArrayList attribValueList = (ArrayList)attribValue;
				Properties attribProp = new Properties(); 
				attribProp.put("PARAMETER", attribName);
				// The capacity is only a sizing hint; the builder grows as needed.
				StringBuilder aValue = new StringBuilder(attribValueList.size()*37);
				for(int i=0; i<attribValueList.size();i++){
					aValue.append(attribValueList.get(i));
					aValue.append(" ");
				}
				// Drops the trailing space. An empty list leaves the builder empty, and nothing is
				// dropped.
				if(aValue.length()>0){
					aValue.deleteCharAt(aValue.length()-1);
				}
				attribProp.put("VALUE", "P:"+ aValue.toString());
				modifyCalendarAttribToNative.add(attribProp);
			}
			else{
				logger.log(Level.FINE, "attribValue is not expected: "+ attribValue.getClass().getName());
			}
		}
	}
	/**
	 * Same conversion as getModifyCalendarAttributes, filtered by the mailbox table instead and
	 * feeding the mailbox list.
	 */
	private void getModifyMailboxAttributes(Properties taskProp,
			HashMap taskDetails, ArrayList<Properties> modifyMailboxAttribToNative) {
		sortCmdletParams();
		Iterator it = taskDetails.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			String attribName = (String)pair.getKey();
			if(Arrays.binarySearch(mailboxProcessingAttributesName, attribName) < 0){
				continue;
			}
			Object attribValue = pair.getValue();
			if(attribValue instanceof String){
				Properties attribProp = new Properties();
				attribProp.put("PARAMETER", attribName);
				attribProp.put("VALUE", attribValue.toString());
				modifyMailboxAttribToNative.add(attribProp);
			}
			else if (attribValue instanceof ArrayList) {
				ArrayList attribValueList = (ArrayList)attribValue;
				Properties attribProp = new Properties(); 
				attribProp.put("PARAMETER", attribName);
				StringBuilder aValue = new StringBuilder(attribValueList.size()*37);
				for(int i=0; i<attribValueList.size();i++){
					aValue.append(attribValueList.get(i));
					aValue.append(" ");
				}
				if(aValue.length()>0){
					aValue.deleteCharAt(aValue.length()-1);
				}
				attribProp.put("VALUE", "P:"+ aValue.toString());
				modifyMailboxAttribToNative.add(attribProp);
			}
			else{
				logger.log(Level.FINE, "attribValue is not expected: "+ attribValue.getClass().getName());
			}
		}
	}

	/**
	 * Builds one audit row per input key, labelled with the key's resource-bundle text. The six
	 * named multi-value keys are mapped to display names through O365MgmtHandler. Every other
	 * value is stringified and loses a leading S:, P: or B: tag, so P:abc is audited as abc. A
	 * tagged ForwardingAddress is also resolved to a display name once the tag is removed.
	 */
	private void setAuditPropList(HashMap inputMap,AdventNetResourceBundle rb){
		for (Object key : inputMap.keySet()) {
			String keyStr = key.toString();
			Properties auditProp = new Properties();
			auditProp.put("ATTRIB_LDAP_NAME", rb.getString(keyStr));
			if(keyStr.equalsIgnoreCase("RequestInPolicy") || keyStr.equalsIgnoreCase("RequestOutOfPolicy") || 
					keyStr.equalsIgnoreCase("ResourceDelegates") || keyStr.equalsIgnoreCase("BookInPolicy") ||
					keyStr.equalsIgnoreCase("AcceptMessagesOnlyFromSendersOrMembers") || 
					keyStr.equalsIgnoreCase("RejectMessagesFromSendersOrMembers")){
				ArrayList listForAudit = null;
				if(keyStr.equalsIgnoreCase("EmailAddresses")){
					listForAudit = (ArrayList)inputMap.get(keyStr);
				}else{
					listForAudit = O365MgmtHandler.getDisplayNameForAudit((ArrayList)inputMap.get(keyStr));
				}
				auditProp.put("ATTRIB_VALUE", listForAudit);
			}
			else{
				String attribValue = inputMap.get(keyStr).toString();
				if(attribValue.startsWith("S:") || attribValue.startsWith("P:") || attribValue.startsWith("B:")){
					if(keyStr.equalsIgnoreCase("ForwardingAddress")){
						attribValue = O365MgmtHandler.getDisplayNameForAudit(attribValue.substring(2));
					}else{
						attribValue = attribValue.substring(2);
					}
				}
				auditProp.put("ATTRIB_VALUE", attribValue);
			}
			auditPropList.add(auditProp);
		}
	}

	/**
	 * Sorts each table in place the first time it is needed; both getModify methods call this
	 * before searching.
	 */
	private static void sortCmdletParams(){
		if(!isCalenderProcessingAttributeNamesSorted){
			Arrays.sort(calenderProcessingAttributeNames);
			isCalenderProcessingAttributeNamesSorted = true;
		}
		if(!isMailboxProcessingAttributesNameSorted){
			Arrays.sort(mailboxProcessingAttributesName);
			isMailboxProcessingAttributesNameSorted = true;
		}
	}
}
