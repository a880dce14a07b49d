/*
 * Moves one group into the container named by the layout's OUName value after three checks in
 * turn: the domain-level permission for action 1054, the group lying inside the operator's
 * delegated OUs, and the target OU being authorized for the same action.
 * ADHandlerForMgmt.moveObject performs the move, and any failure text replaces the message. The
 * source container, target and message are then audited and returned.
 */
package com.adventnet.sym.adsm.common.webclient.groups;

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
import java.util.logging.Level;

public class MoveGroupsListener extends ModifyGroupListener {

	public MoveGroupsListener() {
		reportId = new Integer(4005);
		isLayoutBulkMgmt = true;
	}

	@Override
	public String modifyUser(Hashtable result, ArrayList attributeList,
			ReportBean bean, Properties layoutProps, String domainName,
			Long loginId, Hashtable audit_info, DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		try {
			String moveGroupsDN = (String) layoutProps
					.get("OUName");
			logger
					.log(Level.INFO,
							"Calling Modify User in the MoveGroupsListener");
			String dn = getValue(result, 2003);
			getValue(result, 2023);
			try {
				// A denied domain-level permission returns at once, before any audit; the else-if
				// repeats the check with the single-id overload, so the move path runs only when
				// both calls agree.
				if (!ClientUtil.checkAuthorization(domainVsIds, domainName,
						new long[] { 1054L }))
					return rb
							.getString("client.authentication.ADAuthAction.access_is_denied");
				else if (ClientUtil.checkAuthorization(domainVsIds, domainName,
						1054L)) {
					try {
						HashMap ouAndExcludeMapForAction = HelpdeskUtil
								.getDelegatedOUAndExcludeMapForAction(
										domainName,
										1054L,authObject);
						// Group scope is checked before the target OU; the first check that fails
						// sets the message and skips the move.
						if (!HelpdeskUtil.isAuthorizedGroup(groupIncludeList,
								groupExcludeList, ouAndExcludeMapForAction,
								loginId, dn)) {
							message.append(rb
									.getString("groupmanagement.messages.not_authorized_group"));
						} else if (!HelpdeskUtil.isAuthorizedOU(domainName,
								loginId, moveGroupsDN,
								Long.valueOf(1054L),authObject))
							message.append(rb
									.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
						else {
							logger.log(Level.INFO, "dn : " + dn
									+ " : domainName : " + domainName
									+ " : moveGroupsDN : " + moveGroupsDN);
							ADHandlerForMgmt.moveObject(domainName, loginId,
									dn, moveGroupsDN);
							// On a successful move the localized success text becomes the message.
							if (message.length() == 0)
								message.append(rb
										.getString("groupmanagement.messages.successfully_modified"));
							else {
								message.insert(
										0,
										rb
												.getString("groupmanagement.messages.successfully_modified_error"));
							}
						}
					} catch (LocalizedException le) {
						le.printStackTrace();
						message = new StringBuffer(
								rb
										.getString("groupmanagement.messages.unable_to_modify")
										+ le.getMessage(rb));
					} catch (Exception e) {
						message = new StringBuffer(
								rb
										.getString("groupmanagement.messages.unable_to_modify")
										+ e.getMessage());
					}
				}
			} catch (Exception e) {
				message = new StringBuffer(
						rb
								.getString("groupmanagement.messages.unable_to_modify")
								+ e.getMessage());
			}
			// The audit records the container of the group's DN as the source and OUName as the
			// target whether or not the move succeeded; the message carries the outcome.
			String sourceDN = StrUtil.getContainerDNFromDN(dn);
			TechAuditAPI
					.getInstance()
					.auditMoveGroup(
							loginId,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_groups"),
							getValue(result, 2001),
							domainName, sourceDN, moveGroupsDN,
							message.toString(), (Long) audit_info
									.get("object_id"), auditDataObj, rb);
		} catch (Exception e) {
			// An exception outside the inner handlers, such as one from the audit call, is only
			// printed, and the message built so far is still returned.
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Returned Message is " + message.toString());
		return message.toString();
	}
}
