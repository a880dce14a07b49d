/*
 * Applies a bulk edit of Exchange-related attributes to one group row. It first checks that the
 * group lies inside the operator's delegated scope, then walks a fixed list of attribute names.
 * For each name present in layoutProps it checks a per-attribute action permission and turns the
 * value into a property set for ADHandlerForMgmt.modifyGroup. The sender-authentication setting is
 * written by a separate ADHandler.setExchangeAttribute call instead. Permission denials, Exchange
 * errors and exceptions are merged into one localized status message, which is audited through
 * TechAuditAPI together with the collected attribute list and then returned.
 */
package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

public class ModifyExchangeGroupsListener extends ModifyGroupListener {

	/**
	 * Sets inherited configuration: a one-entry cks array, report id 4006, and the bulk-layout
	 * flag.
	 */
	public ModifyExchangeGroupsListener() {
		cks = new String[] { "ME_REQUIRE_AUTH" };
		reportId = new Integer(4006);
		isLayoutBulkMgmt = true;
	}

	@Override
	public String modifyUser(Hashtable result, ArrayList attributeList,
			ReportBean bean, Properties layoutProps, String domainName,
			Long loginId, Hashtable audit_info, DataObject auditDataObj) {
		// message holds the final status, authErrorMsg the comma-separated names of attributes
		// skipped for lack of permission, and exchangeError any failure from the separate Exchange
		// call; after the try they are joined in that order.
		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		// Stays null unless msExchRequireAuthToSendTo is present and permitted; while it is null
		// the Exchange call below is skipped.
		String requireSenderAuthn = null;
		String exchangeError = "";
		try {
			logger.log(Level.INFO,
					"Calling Modify User in the ModifyExchangeGroupsListener");
			ArrayList setAttributeList = new ArrayList();
			try {
				String sid = getValue(result, 2023);
				String dn = getValue(result, 2003);
				getValue(result, 2013);
				// The escaped DN is the one used by every authorization check and by the modify
				// call.
				dn = CommonUtil.escapeDN(dn);
				isPostMgmtActionSyncNeeded = false;
				HashMap ouAndExcludeMapForBulkMgmtAction = HelpdeskUtil
						.getDelegatedOUAndExcludeMapForAction(domainName,
								MgmtActionIdConstants.MODIFY_GROUP_EXCH_ATTRIBUTES,authObject);

				// This group-level check uses the delegated OU map for the bulk Exchange-attribute
				// action; if it fails, no attribute is touched and authErrorMsg stays empty, so
				// only the not-authorized text is returned.
				if (!HelpdeskUtil.isAuthorizedGroup(groupIncludeList,
						groupExcludeList, ouAndExcludeMapForBulkMgmtAction,
						loginId, dn))
					message.append(rb
							.getString("groupmanagement.messages.not_authorized_group"));
				else {
					ModifyGroupListener listener = (ModifyGroupListener) bean
							.getListener();
					// The order of this array fixes the order of entries in setAttributeList and
					// of names in authErrorMsg; dLMemSubmitPerms and dLMemRejectPerms are not
					// looped over but read alongside authOrig and unauthOrig.
					String[] selectedAttributes = { "submissionContLength",
							"delivContLength", "authOrig", "unauthOrig",
							"msExchRequireAuthToSendTo" };
					for (int j = 0; j < selectedAttributes.length; j++) {
						if (selectedAttributes[j]
								.equals("delivContLength")
								&& (layoutProps.get(selectedAttributes[j]) != null)) {
							HashMap ouAndExcludeMapForAction = HelpdeskUtil
									.getDelegatedOUAndExcludeMapForAction(
											domainName,
											1147L,authObject);
							// An attribute is written only if the domain-level action permission
							// holds and the DN lies inside that action's delegated OUs; otherwise
							// its localized name is appended, comma-separated, and continue moves
							// on to the next attribute.
							if (!ClientUtil.checkAuthorization(domainVsIds,
									domainName,
									1147L)
									|| !HelpdeskUtil
											.isAuthorizedObject(dn,
													ouAndExcludeMapForAction)) {
								if (!(authErrorMsg.toString()).isEmpty())
									authErrorMsg.append(", ");
								authErrorMsg
										.append(rb
												.getString("admp.deleg.hdt_deleg.cre_role.action_name.receiving_msg_size"));
								continue;
							}
							Properties p = new Properties();
							p.put("ATTRIB_VALUE_COUNT", new Long(1));
							p.put("DATA_HANDLER_TYPE",
									new Long(3));
							p.put("ATTRIB_LDAP_NAME",
									selectedAttributes[j]);
							String sendDefaultLimit = (String) layoutProps
									.get(selectedAttributes[j]);
							// an empty limit clears the attribute
							if (sendDefaultLimit.equals("")) {
								p.put("DW_CONTROL_CODE", new Long(1));
							}
							// The value is stored as given; for example, a limit string of "10240"
							// produces one entry with ATTRIB_VALUE "10240" and no control code.
							p.put("ATTRIB_VALUE", sendDefaultLimit);
							setAttributeList.add(p);
						} else if (selectedAttributes[j].equals("authOrig")
								|| selectedAttributes[j].equals("unauthOrig")) {
							if ((layoutProps.get(selectedAttributes[j]) != null)) {
								if (selectedAttributes[j].equals("authOrig")) {
									HashMap ouAndExcludeMapForAction = HelpdeskUtil
											.getDelegatedOUAndExcludeMapForAction(
													domainName,
													1148L,authObject);
									if (!ClientUtil.checkAuthorization(
											domainVsIds, domainName,
											1148L)
											|| !HelpdeskUtil
													.isAuthorizedObject(
															dn,
															ouAndExcludeMapForAction)) {
										if (!(authErrorMsg.toString())
												.isEmpty())
											authErrorMsg.append(", ");
										authErrorMsg
												.append(rb
														.getString("admp.deleg.hdt_deleg.cre_role.action_name.accept_messages_from"));
										continue;
									}
								} else if (selectedAttributes[j]
										.equals("unauthOrig")) {
									HashMap ouAndExcludeMapForAction = HelpdeskUtil
											.getDelegatedOUAndExcludeMapForAction(
													domainName,
													1149L,authObject);
									if (!ClientUtil.checkAuthorization(
											domainVsIds, domainName,
											1149L)
											|| !HelpdeskUtil
													.isAuthorizedObject(
															dn,
															ouAndExcludeMapForAction)) {
										if (!(authErrorMsg.toString())
												.isEmpty())
											authErrorMsg.append(", ");
										authErrorMsg
												.append(rb
														.getString("admp.deleg.hdt_deleg.cre_role.action_name.reject_messages_from"));
										continue;
									}
								}
								// The authOrig or unauthOrig value is a list of senders, and its
								// companion group list comes from dLMemSubmitPerms or
								// dLMemRejectPerms; both must be non-null lists, because isEmpty
								// is called on each.
								ArrayList restrictedUsersList = (ArrayList) layoutProps
										.get(selectedAttributes[j]);
								ArrayList restrictedGroupsList = new ArrayList();
								if (selectedAttributes[j].equals("authOrig")) {
									restrictedGroupsList = (ArrayList) layoutProps
											.get("dLMemSubmitPerms");
								} else {
									restrictedGroupsList = (ArrayList) layoutProps
											.get("dLMemRejectPerms");
								}

								Properties p1 = new Properties();
								p1.put("DATA_HANDLER_TYPE", new Long(1));
								// value like dlmemsubmitperms or
								// dlmemrejectperms
								if (selectedAttributes[j].equals("authOrig")) {
									p1.put("ATTRIB_LDAP_NAME",
											"dlMemSubmitPerms");
								} else {
									p1.put("ATTRIB_LDAP_NAME",
											"dlMemRejectPerms");
								}
								// Two entries are built: p1 for the companion group attribute and
								// p2 for the sender list. When both lists are empty, both
								// attributes are cleared with an empty value and control code 1.
								// Otherwise each entry is added only if its own list is non-empty,
								// a single element as a String and several as the list with its
								// size as the count. Example: groups [g1, g2] and users [] give p1
								// with the two-element list, count 2 and code 3, and no p2.
								if (restrictedGroupsList.isEmpty()
										&& restrictedUsersList.isEmpty()) {
									p1.put("ATTRIB_VALUE", "");
									p1.put("ATTRIB_VALUE_COUNT", new Long(1));
									p1.put("DW_CONTROL_CODE", new Long(1));
									setAttributeList.add(p1);
								} else if (!restrictedGroupsList.isEmpty()) {
									if (restrictedGroupsList.size() == 1) {
										p1.put("ATTRIB_VALUE",
												(String) restrictedGroupsList
														.get(0));
										p1.put("ATTRIB_VALUE_COUNT",
												new Long(1));
										p1.put("DW_CONTROL_CODE",
												new Long(3));
									} else {
										p1.put("ATTRIB_VALUE",
												restrictedGroupsList);
										p1.put("ATTRIB_VALUE_COUNT",
												restrictedGroupsList.size());
										p1.put("DW_CONTROL_CODE",
												new Long(3));
									}
									setAttributeList.add(p1);
								}

								Properties p2 = new Properties();
								p2.put("DATA_HANDLER_TYPE", new Long(1));
								p2.put("ATTRIB_LDAP_NAME",
										selectedAttributes[j]);
								if (restrictedUsersList.isEmpty()
										&& restrictedGroupsList.isEmpty()) {
									p2.put("ATTRIB_VALUE", "");
									p2.put("ATTRIB_VALUE_COUNT", new Long(1));
									p2.put("DW_CONTROL_CODE", new Long(1));
									setAttributeList.add(p2);
								} else if (!restrictedUsersList.isEmpty()) {
									if (restrictedUsersList.size() == 1) {
										p2.put("ATTRIB_VALUE",
												(String) restrictedUsersList
														.get(0));
										p2.put("ATTRIB_VALUE_COUNT",
												new Long(1));
										p2.put("DW_CONTROL_CODE",
												new Long(3));
									} else {
										p2.put("ATTRIB_VALUE",
												restrictedUsersList);
										p2.put("ATTRIB_VALUE_COUNT",
												restrictedUsersList.size());
										p2.put("DW_CONTROL_CODE", new Long(3));
									}
									setAttributeList.add(p2);
								}
							}
						} else if (selectedAttributes[j]
								.equals("msExchRequireAuthToSendTo")) {
							if ((layoutProps.get(selectedAttributes[j]) != null)) {
								HashMap ouAndExcludeMapForAction = HelpdeskUtil
										.getDelegatedOUAndExcludeMapForAction(
												domainName,
												1150L,authObject);
								if (!ClientUtil.checkAuthorization(domainVsIds,
										domainName,
										1150L)
										|| !HelpdeskUtil
												.isAuthorizedObject(
														dn,
														ouAndExcludeMapForAction)) {
									if (!(authErrorMsg.toString()).isEmpty())
										authErrorMsg.append(", ");
									authErrorMsg
											.append(rb
													.getString("admp.deleg.hdt_deleg.cre_role.action_name.field_name_requires_authentication"));
									continue;
								}
								// The value "1" maps to "true" and any other value to "false"; the
								// string goes to the Exchange call, not to modifyGroup.
								String fromAuthenticated = (String) layoutProps
										.get(selectedAttributes[j]);
								if (fromAuthenticated.equals("1")) { // authenticated
																		// users
									requireSenderAuthn = "true";
								} else { // any one
									requireSenderAuthn = "false";
								}
							}
						}
					}
					logger.log(Level.INFO, "Resultant setAttributeList: "
							+ setAttributeList);
					// The LDAP modify runs only when at least one entry was built, and the success
					// text is appended right after it.
					if ((setAttributeList != null)
							&& (!setAttributeList.isEmpty())) {
						logger.log(Level.INFO,
								"Starts modifying the Group,Sid: " + sid
										+ "dn: " + dn);
						ADHandlerForMgmt.modifyGroup(domainName, loginId, sid,
								dn, setAttributeList, null);
						message.append(rb
								.getString("groupmanagement.messages.successfully_modified"));
					}
					if (requireSenderAuthn != null) {
						// Runs after modifyGroup, so a failure here leaves the LDAP changes
						// already made in place; the domain's Exchange server details are fetched
						// first and passed to the call.
						Properties exchangeServerDetails = ExchangeUtil
								.getExchangeServerDetailsForAdminGroup(
										domainName, null, loginId);
						logger.log(
								Level.INFO,
								"Starts modifying the RequireSenderAuthentication for Group,Sid: "
										+ sid + "dn: " + dn);
						// a non-blank result is the resource key of the error
						String requireSenderAuthentication = ADHandler
								.setExchangeAttribute(
										domainName,
										loginId.longValue(),
										dn,
										"group",
										requireSenderAuthn,
										exchangeServerDetails,
										"msExchRequireAuthToSendTo");

						logger.log(
								Level.INFO,
								"Finished modifying the RequireSenderAuthentication for Group,Sid: "
										+ sid + "dn: " + dn);

						if (requireSenderAuthentication.trim().length() > 0) {
							exchangeError = (MessageFormat
									.format(rb
											.getString("admp.exchange_mgmt.native.warning.setting_attributes"),
											"RequireSenderAuthentication"))
									+ ". ";
							// The returned string itself serves as the resource-bundle key for the
							// detail text that follows the formatted warning.
							exchangeError = exchangeError
									+ rb.getString(requireSenderAuthentication);
						}
						// This entry is added after modifyGroup has already run, so it reaches
						// only the audit record below.
						Properties p = new Properties();
						p.put("ATTRIB_VALUE_COUNT", new Long(1));
						p.put("DATA_HANDLER_TYPE", new Long(3));
						p.put("ATTRIB_LDAP_NAME", "msExchRequireAuthToSendTo");
						p.put("ATTRIB_VALUE", requireSenderAuthn);
						setAttributeList.add(p);
					}
				}
			} catch (LocalizedException le) {
				le.printStackTrace();
				// Either catch replaces any text gathered so far, but authErrorMsg and
				// exchangeError are still appended afterwards.
				message = new StringBuffer(rb
						.getString("groupmanagement.messages.error_message_exchange")
						+ le.getMessage(rb));
			} catch (Exception e) {
				message = new StringBuffer(
						rb.getString("groupmanagement.messages.error_message_exchange")
								+ Objects.toString(e.getMessage(), ""));
			}
			// For any login id other than 1, the skipped names are wrapped in the not-authorized
			// template; for id 1 they are appended as they are.
			if (loginId.compareTo(Long.valueOf(1L)) != 0
					&& !authErrorMsg.toString().isEmpty()) {
				message.append(MessageFormat
						.format(rb.getString("mgmt.messages.not_authorized_following_operation"),
								authErrorMsg.toString()));
			} else if (!authErrorMsg.toString().isEmpty()) {
				message.append(authErrorMsg.toString());
			}
			if (!exchangeError.equals(""))
				message.append(new StringBuffer(exchangeError));
			// An empty message means nothing failed and nothing was written, for example when no
			// listed attribute was present in layoutProps, and it is reported as success.
			if (message.toString().isEmpty()) {
				message.append(rb
						.getString("groupmanagement.messages.successfully_modified"));
			}

			// The audit receives setAttributeList including the sender-authentication entry; an
			// exception thrown outside the inner try skips the audit, is only printed, and the
			// message built so far is still returned.
			TechAuditAPI
					.getInstance()
					.auditGroupModification(
							loginId,
							rb.getString("admp.mgmt.common.mgmtcategory.modify_exch_attribs"),
							getValue(result, 2001),
							domainName, setAttributeList, message.toString(),
							(Long) audit_info.get("object_id"), auditDataObj,
							rb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Returned Message is " + message.toString());
		return message.toString();
	}

}
