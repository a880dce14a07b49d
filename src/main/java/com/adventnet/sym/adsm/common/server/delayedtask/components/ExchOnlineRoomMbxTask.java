/*
 * Applies queued changes to an Exchange Online room mailbox and records the result for audit.
 * executeTask takes each inputMap entry whose key matches one of two cmdlet parameter name tables
 * and turns it into a PARAMETER/VALUE pair. It runs Set-Mailbox first and Set-CalendarProcessing
 * second, each only when its list holds more than one pair. Both steps write any failure text into
 * one shared Properties object, and the calendar step appends to the mailbox text when that step
 * has already failed, so the order matters. The outcome sets status to 0 or 4, and every inputMap
 * entry is then audited through TechAuditAPI.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchOnlineRoomMbxTask extends O365BackgroundTask {

	private static Logger mgmtLog = Logger.getLogger("ADMangLogger");

	/**
	 * This list should contain all the command let parameters for the
	 * modification of room mailbox and the list should be sorted for the
	 * binary search. While adding new elements make sure the list is sorted or
	 * to be sorted.
	 */

	private static String calenderProcessingAttributeNames[] = { "Identity", "AllowConflicts", "AllowRecurringMeetings",
			"ScheduleOnlyDuringWorkHours", "EnforceSchedulingHorizon", "BookingWindowInDays", "MaximumDurationInMinutes",
			"MaximumConflictInstances", "ConflictPercentageAllowed", "DeleteAttachments", "DeleteComments", "DeleteSubject",
			"DeleteNonCalendarItems", "AddOrganizerToSubject", "RemovePrivateProperty", "OrganizerInfo",
			"AddAdditionalResponse", "AdditionalResponse", "TentativePendingApproval", "ResourceDelegates",
			"AutomateProcessing", "ForwardRequestsToDelegates", "AllBookInPolicy", "BookInPolicy", "AllRequestInPolicy",
			"RequestInPolicy", "AllRequestOutOfPolicy", "RequestOutOfPolicy" };

	/**
	 * Set by sortCmdletParams after the first in-place sort, so the literal order above does not
	 * affect lookups.
	 */
	private static boolean isCalenderProcessingAttributeNamesSorted = false;

	/**
	 * Set-Mailbox parameter names, matched by binary search against inputMap keys; the match is
	 * case-sensitive, so a key spelled with other case is skipped.
	 */
	private static String[] mailboxProcessingAttributesName = { "Identity", "SimpleDisplayName",
			"HiddenFromAddressListsEnabled", "IssueWarningQuota", "ProhibitSendQuota", "ProhibitSendReceiveQuota",
			"RetainDeletedItemsFor", "MaxSendSize", "MaxReceiveSize", "ResourceCapacity", "RoleAssignmentPolicy",
			"SharingPolicy", "RetentionPolicy", "DeliverToMailboxAndForward", "ForwardingAddress",
			"RejectMessagesFromSendersOrMembers", "AcceptMessagesOnlyFromSendersOrMembers", "EmailAddresses" };

	private static boolean isMailboxProcessingAttributesNameSorted = false;

	public ExchOnlineRoomMbxTask(DataObject dObj) throws Exception {
		super(dObj);
		subTaskName = "admp.delayedtask.category.exch_online_room_mbx_mgmt";
		actionId = 75502l;
	}

	@Override
	protected String executeTask(ArrayList auditPropList, Hashtable audit_info, DataObject auditDataObj) {
		String message = "";
		boolean isSuccess = false;
		// The domain name serves as the tenant id both for the property lookup and for running the
		// cmdlets.
		String waadTenantId = domainName;
		mgmtLog.log(Level.INFO,
				"--------------- Room mailbox Creation - Exchange online - Delayed task execution started ---------------");

		// Tenant properties are loaded from DomainInfoCache only when o365Props is still empty.
		if (o365Props.isEmpty()) {
			o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(waadTenantId);
		}

		String tenantPass = (String) o365Props.get("WAAD_TENANT_PASSWD");
		String objectName = (String) inputMap.get("OBJECT_NAME");

		String objId = (String) inputMap.get("OBJECT_ID");

		ArrayList modifyCalendarAttribToNative = new ArrayList();
		ArrayList modifyExchangeAttribToNative = new ArrayList();
		// Both builders scan the whole inputMap, so a key listed in both tables, such as Identity,
		// ends up in both lists.
		getModifyCalendarAttributes(modifyCalendarAttribToNative);
		getModifyMailboxAttributes(modifyExchangeAttribToNative);
		Properties nativeStatusProperties = new Properties();

		Boolean isMailboxModified = true;
		// More than one pair is required, so a list holding a single parameter (for example only
		// Identity) sends no cmdlet and counts as success.
		if (modifyExchangeAttribToNative.size() > 1) {
			isMailboxModified = modifyResourceMailbox(nativeStatusProperties, waadTenantId, modifyExchangeAttribToNative, rb);
		}

		Boolean isCalendarModified = true;
		if (modifyCalendarAttribToNative.size() > 1) {
			isCalendarModified = modifyCalenderProcessing(nativeStatusProperties, waadTenantId, tenantPass, modifyCalendarAttribToNative, rb);
		}

		// A skipped step keeps its true default, so success here means neither cmdlet that
		// actually ran reported an error.
		isSuccess = isCalendarModified && isMailboxModified;

		if (!isSuccess) {
			status = 4;
			// The text was composed by whichever step or steps failed and is already resolved
			// through rb.
			message = nativeStatusProperties.getProperty("message");
		} else {
			status = 0;
			message = "admp.mgmt.common.text.successfully_modified";
		}

		// The audit covers every inputMap key, including ones that neither cmdlet used.
		setAuditPropList(auditPropList);

		TechAuditAPI.getInstance().auditUserModification(this.loginId,
				rb.getString("admp.delayedtask.category.exch_online_room_mbx_mgmt"), objectName, waadTenantId, auditPropList,
				new ArrayList(), new ArrayList(), rb.getString(message), (Long) audit_info.get("object_id"), auditDataObj, rb);

		mgmtLog.log(Level.INFO,
				"--------------- Room mailbox Creation - Exchange online - Delayed task execution finished ---------------");

		// On success this is a resource key; on failure it is the composed error text.
		return message;
	}

	/**
	 * String values pass through unchanged; an ArrayList is joined as quoted, comma-separated
	 * items behind a P: prefix, so [a, b] gives P:'a','b'; any other value type is logged and
	 * dropped.
	 */
	private void getModifyCalendarAttributes(ArrayList<Properties> modifyCalendarAttribToNative) {
		// Must run before the binarySearch below, which gives undefined results on an unsorted
		// array.
		sortCmdletParams();

		Iterator it = inputMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			String attribName = (String) pair.getKey();

			// A negative result means the key is not a calendar processing parameter.
			if (Arrays.binarySearch(calenderProcessingAttributeNames, attribName) < 0) {
				continue;
			}

			Object attribValue = pair.getValue();
			if (attribValue instanceof String) {
				Properties attribProp = new Properties();
				attribProp.put("PARAMETER", attribName);
				attribProp.put("VALUE", attribValue.toString());
				modifyCalendarAttribToNative.add(attribProp);
			} else if (attribValue instanceof ArrayList) {
				ArrayList attribValueList = (ArrayList) attribValue;
				Properties attribProp = new Properties();
				attribProp.put("PARAMETER", attribName);
				// Approximation for the StringBuilder construction
				StringBuilder aValue = new StringBuilder(attribValueList.size() * 37);
				for (int i = 0; i < attribValueList.size(); i++) {
					aValue.append("\'" + attribValueList.get(i) + "\'");

					// No comma follows the last item, so a one-item list gives P:'a'.
					if (i != (attribValueList.size() - 1)) {
						aValue.append(",");
					}
				}

				attribProp.put("VALUE", "P:" + aValue.toString());
				modifyCalendarAttribToNative.add(attribProp);
			} else {
				logg.log(Level.FINE, "attribValue is not expected: " + attribValue.getClass().getName());
			}

		}

	}

	/**
	 * Same conversion as getModifyCalendarAttributes but filtered by the mailbox parameter table;
	 * keep the two value formats in step when changing either.
	 */
	private void getModifyMailboxAttributes(ArrayList<Properties> modifyMailboxAttribToNative) {
		sortCmdletParams();

		Iterator it = inputMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			String attribName = (String) pair.getKey();

			if (Arrays.binarySearch(mailboxProcessingAttributesName, attribName) < 0) {
				continue;
			}

			Object attribValue = pair.getValue();
			if (attribValue instanceof String) {
				Properties attribProp = new Properties();
				attribProp.put("PARAMETER", attribName);
				attribProp.put("VALUE", attribValue.toString());
				modifyMailboxAttribToNative.add(attribProp);
			} else if (attribValue instanceof ArrayList) {
				ArrayList attribValueList = (ArrayList) attribValue;
				Properties attribProp = new Properties();
				attribProp.put("PARAMETER", attribName);
				// Approximation for the StringBuilder construction
				StringBuilder aValue = new StringBuilder(attribValueList.size() * 37);
				for (int i = 0; i < attribValueList.size(); i++) {
					aValue.append("\'" + attribValueList.get(i) + "\'");

					if (i != (attribValueList.size() - 1)) {
						aValue.append(",");
					}
				}

				attribProp.put("VALUE", "P:" + aValue.toString());
				modifyMailboxAttribToNative.add(attribProp);
			} else {
				logg.log(Level.FINE, "attribValue is not expected: " + attribValue.getClass().getName());
			}

		}

	}

	/**
	 * Builds one audit entry per inputMap key, holding the attribute name resolved through rb and
	 * a display form of its value.
	 */
	private void setAuditPropList(ArrayList auditPropList) {
		for (Object key : inputMap.keySet()) {
			String keyStr = key.toString();
			Properties auditProp = new Properties();
			auditProp.put("ATTRIB_LDAP_NAME", rb.getString(keyStr));

			// These six keys must hold an ArrayList, since the value is cast without a check; its
			// members are converted to display names.
			if (keyStr.equalsIgnoreCase("RequestInPolicy")
					|| keyStr.equalsIgnoreCase("RequestOutOfPolicy")
					|| keyStr.equalsIgnoreCase("ResourceDelegates")
					|| keyStr.equalsIgnoreCase("BookInPolicy")
					|| keyStr.equalsIgnoreCase("AcceptMessagesOnlyFromSendersOrMembers")
					|| keyStr.equalsIgnoreCase("RejectMessagesFromSendersOrMembers")) {

				ArrayList listForAudit = null;
				if (keyStr.equalsIgnoreCase("EmailAddresses")) {
					listForAudit = (ArrayList) inputMap.get(keyStr);
				} else {
					listForAudit = O365MgmtHandler.getDisplayNameForAudit((ArrayList) inputMap.get(keyStr));
				}
				auditProp.put("ATTRIB_VALUE", listForAudit);

			} else {
				// Plain values lose a two-character type prefix, so S:Room 1 becomes Room 1;
				// ForwardingAddress is also resolved to a display name.
				String attribValue = inputMap.get(keyStr).toString();
				if (attribValue.startsWith("S:") || attribValue.startsWith("P:")
						|| attribValue.startsWith("B:")) {
					if (keyStr.equalsIgnoreCase("ForwardingAddress")) {
						attribValue = O365MgmtHandler.getDisplayNameForAudit(attribValue.substring(2));
					} else {
						attribValue = attribValue.substring(2);
					}
				}
				auditProp.put("ATTRIB_VALUE", attribValue);
			}

			auditPropList.add(auditProp);
		}

	}

	/**
	 * Sorts both tables once, in place, and sets the flags so later calls skip the work; the
	 * binary searches in both builders depend on this.
	 */
	private static void sortCmdletParams() {
		if (!isCalenderProcessingAttributeNamesSorted) {
			Arrays.sort(ExchOnlineRoomMbxTask.calenderProcessingAttributeNames);
			isCalenderProcessingAttributeNamesSorted = true;
		}
		if (!isMailboxProcessingAttributesNameSorted) {
			Arrays.sort(ExchOnlineRoomMbxTask.mailboxProcessingAttributesName);
			isMailboxProcessingAttributesNameSorted = true;
		}
	}

	/**
	 * An empty reply, or one that parses as JSON, counts as success. Any other reply is treated as
	 * error text, used as a key into rb, and stored under message together with the flag that
	 * modifyCalenderProcessing reads.
	 */
	private boolean modifyResourceMailbox(Properties nativeStatusProperties, String o365TenantId, ArrayList<Properties> attribListToNative,
			AdventNetResourceBundle rb) {
		boolean creationStatus = true;
		String cmdLet = "Set-Mailbox %params% -Confirm:$false";
		cmdLet = O365ExchOnlineCMDExecutor.constructCmdlet(cmdLet, attribListToNative);
		mgmtLog.log(Level.FINE, "function modifyResourceMailbox, cmdlet: " + cmdLet);
		String returnMsg = O365ExchOnlineCMDExecutor.executeExchOnlineCmdlet(cmdLet, o365TenantId, new String[] {}, rb);
		if (returnMsg.length() > 0) {
			try {
				// The parsed object is discarded; parsing only tells a JSON result apart from an
				// error string.
				new JSONObject(returnMsg);
			} catch (JSONException ex) {
				nativeStatusProperties.put("message",
						rb.getString("admp.mgmt.office365.error.error_in_modifing_resource_mailbox") + " " + rb.getString(returnMsg));
				// Tells the calendar step to append its error rather than overwrite this one.
				nativeStatusProperties.put("modifyResourceMailboxErrorIncluded", true);
				creationStatus = false;
			}

		}
		return creationStatus;
	}

	/**
	 * Same run-and-check as modifyResourceMailbox, but with Set-CalendarProcessing; when that
	 * step's flag is set the error is appended, otherwise a fresh message is written under the
	 * same resource mailbox prefix.
	 */
	private boolean modifyCalenderProcessing(Properties nativeStatusProperties, String o365TenantId, String o365TenantPass,
			ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb) {
		boolean creationStatus = true;
		String cmdlet = "Set-CalendarProcessing %params% -Confirm:$false";
		cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet(cmdlet, attribListToNative);
		mgmtLog.log(Level.FINE, "function modifyCalenderProcessing, cmdlet: " + cmdlet);
		String returnMsg = O365ExchOnlineCMDExecutor.executeExchOnlineCmdlet(cmdlet, o365TenantId, new String[] {}, rb);
		if (returnMsg.length() > 0) {
			try {
				new JSONObject(returnMsg);
			} catch (JSONException ex) {

				// The flag is absent when the mailbox step was skipped or succeeded, hence the
				// null check.
				if (nativeStatusProperties.get("modifyResourceMailboxErrorIncluded") != null
						&& ((Boolean) nativeStatusProperties.get("modifyResourceMailboxErrorIncluded"))) {
					// Append to the mailbox error that is already in the message
					nativeStatusProperties.put("message",
							nativeStatusProperties.getProperty("message") + " " + rb.getString(returnMsg));
				} else {
					nativeStatusProperties.put("message",
							rb.getString("admp.mgmt.office365.error.error_in_modifing_resource_mailbox") + " " + rb.getString(returnMsg));
				}
				creationStatus = false;
			}

		}
		return creationStatus;
	}

}
