/*
 * Applies form edits to an Office 365 distribution group and then records the outcome for audit
 * and notification. doAction copies the request context into fields, many of them inherited from
 * FcO365MgmtListener, and runs modifyO365DistGroup. That method loads the tenant configuration,
 * gathers the changed fields and calls O365MgmtUtil.modifyO365DistGroup only when there are
 * changes and the authorization check passes; every outcome is written into
 * nativeStatusProperties. getADValues, fillMandatoryFields and fillADValues fill the form with the
 * group's current directory values and cache its list attributes on the instance.
 * setStatusMsgForResponse reads the state left by doAction, so it runs afterwards: it replaces
 * object ids with display names for the audit, then writes audit, tech-audit and notification
 * records.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcO365DistGroupModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.webclient.layout.o365.O365MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class FcO365DistGroupModificationListener extends FcO365MgmtListener {

	/**
	 * Report id used both for the audit row in setStatusMsgForResponse and for the notification
	 * raised after it.
	 */
	private static final Integer O365_MOD_GROUP_REPORT_ID = 8053;

	String mandatoryFields[] = { "DisplayName", "EmailAddresses", "Alias", "ManagedBy","o365SendAs"};

	String displayName = null;
	String guid = "";
	String domainName = "";
	boolean applyOURestriction = false;
	String tempTableName = "";
	/**
	 * Starts true and is set false only by modifyO365DistGroup; when it is false,
	 * setStatusMsgForResponse skips all auditing.
	 */
	boolean isChangesFound = true;
	FcLayout executeFormLayout = null;
	Properties fieldValueList = new Properties();

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getGuid() {
		return guid;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setFieldValueList(Properties prop) {
		fieldValueList = prop;
	}

	public ArrayList getMandatoryFields() {

		// Returns a new list on each call, so callers can change it without touching the
		// mandatoryFields array.
		ArrayList ar = new ArrayList();
		Collections.addAll(ar, mandatoryFields);
		return ar;

	}

	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
		// All context is stored before modifyO365DistGroup runs, because that method and its
		// callees read these fields rather than taking parameters.
		this.creationId = creationId;
		this.domainName = domainName;
		this.executeLayout = executeLayout;
		this.fromClientData = fromClientData;
		this.userData = userData;
		this.adData = adData;
		this.fcIamApps = fcIamApps;
		this.loginId = loginId;
		this.executeFormLayout = executeLayoutForm;
		// A fresh Properties object on each call keeps status entries from an earlier call out of
		// this result.
		this.nativeStatusProperties = new Properties();
		this.modifyO365DistGroup();
	}

	private void modifyO365DistGroup() {

		// Reset before field processing so that getProperties and fillModifiedFields add only this
		// request's attributes.
		attribListToNative = new ArrayList();
		attributeList = new ArrayList();
		propList = new ArrayList();

		o365ConfigProp = O365MgmtHandler.getO365ConfigDataWithTenantId(domainName, loginId);
		// Without tenant configuration nothing is sent and the status is SEVERE; isChangesFound
		// stays true, so setStatusMsgForResponse still audits the failed attempt.
		if (o365ConfigProp == null) {
			ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
			Hashtable errorHash = new Hashtable();
			errorHash.put("ERROR_MESSAGE", rb.getString("admp.mgmt.fc_layout.no_office365_credentials"));
			messageList.add(errorHash);
			nativeStatusProperties.put("CREATION_MESSAGE", messageList);
			nativeStatusProperties.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			nativeStatusProperties.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			nativeStatusProperties.put("CREATION_STATUS", "SEVERE");
			return;
		}
		this.convertO365DomainsListToLowerCase();
		// The tenant id is read from the configuration's "username" entry and is the tenant passed
		// to the modify call below.
		String o365TenantId = o365ConfigProp.getProperty("username");

		FcFormDataContainer modifiedFieldsContainer = new FcFormDataContainer();

		// Fills modifiedFieldsContainer with the changed form fields for the distribution-group
		// template category, using the client data, the directory data and this group's guid and
		// domain.
		FcExecuteFormFlow.fillModifiedFields(FcExecuteActionConstants.o365DistGroupModificationTemplateCategoryId, modifiedFieldsContainer, fromClientData, adData, rb, null, loginId, guid, domainName, executeFormLayout, this);

		// The modified container and the full client data both get attribute mappings and then
		// values, so each holds attribute values before getProperties reads them.
		FcO365DistGroupModificationMgmtHandler.getInstance().updateFieldsAttributes(modifiedFieldsContainer);
		FcO365DistGroupModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
		FcO365DistGroupModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer);
		FcO365DistGroupModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);

		// An empty container means nothing was edited: the status becomes SUCCESS with a
		// no-changes message and the remote call below is skipped.
		if (modifiedFieldsContainer != null && modifiedFieldsContainer.size() > 0) {
			this.getProperties(modifiedFieldsContainer);
		} else {
			nativeStatusProperties.setProperty("CREATION_STATUS", "SUCCESS");
			nativeStatusProperties.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
			isChangesFound = false;
		}
		
		// This check runs after field processing; when it fails it overwrites any status set
		// above, including the no-changes SUCCESS, with SEVERE and a message naming the
		// unauthorized domain.
		if (!isAuthorized) {
			ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
			Hashtable errorHash = new Hashtable();
			errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.domain_unauthorized"), unAuthorizedDomainName));
			messageList.add(errorHash);
			nativeStatusProperties.put("CREATION_MESSAGE", messageList);
			nativeStatusProperties.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			nativeStatusProperties.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			nativeStatusProperties.put("CREATION_STATUS", "SEVERE");
			return;
		}

		boolean isSuccess = false;
		
		// The group is modified only when changes exist; when the call returns false, the status
		// it wrote into nativeStatusProperties is left as it is.
		if (isChangesFound) {
			isSuccess = O365MgmtUtil.modifyO365DistGroup(nativeStatusProperties, o365TenantId, guid, attribListToNative, rb);
		}
		
		// On success the status message and status are overwritten with the group-modified success
		// values.
		if (isSuccess) {
			nativeStatusProperties.put("STATUS_MESSAGE", rb.getString("admp.mgmt.office365.group_success_mod"));
			nativeStatusProperties.put("CREATION_STATUS", "SUCCESS");
		}

	}

	/**
	 * 
	 * This method retrieves the AD values of corresponding LDAP names
	 * @param templateCategoryId
	 * @param fcLayoutTabFields
	 * @param adDataContainer
	 */
	public void getADValues(Long templateCategoryId, FcFormDataContainer fcLayoutTabFields, FcFormDataContainer adDataContainer, Long loginId) {
		try {
			// now set the values from AD
			ArrayList attribList = FcExecuteFormFlow.getLDAPNames(templateCategoryId, fcLayoutTabFields);
			Properties valuesList = FcExecuteFormFlow.getObjectProperties(guid, domainName, loginId, attribList);
			// Exceptions are only printed, so the form may be left partly filled.
			fillMandatoryFields(valuesList);
			fillADValues(fcLayoutTabFields, adDataContainer, valuesList, loginId, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fillMandatoryFields(Properties valuesList) {
		try {
			// Only the first DisplayName value is kept; it later names the audited object.
			ArrayList displayNameList = (ArrayList) valuesList.get("DisplayName");
			if (displayNameList != null) {
				displayName = (String) displayNameList.get(0);
			}
			
			// Each send-as address ending in "@" plus one of the domain's WAAD domains is cut to
			// its local part, for example "ann@d1" with d1 in the list becomes "ann", while
			// "bob@other" stays whole. After a cut the remaining domains cannot match, because no
			// "@" is left.
			if(valuesList.get("o365SendAs") != null) {
				ArrayList tmp = (ArrayList) valuesList.get("o365SendAs");
				sendAsList = new ArrayList();
				ArrayList<String> waadDomainList = O365MgmtHandlerUtil.getWAADDomainList(domainName);
				for(int i = 0; i < tmp.size(); i++) {
					String val = (String) tmp.get(i);
					for(int j = 0; j < waadDomainList.size(); j++) {
						if(val.endsWith("@"+waadDomainList.get(j))) {
							val = val.substring(0,val.indexOf('@'));
						}
					}
					sendAsList.add(val);
				}
				// The shortened list replaces the original entry, so the form shows the short
				// names.
				valuesList.put("o365SendAs", sendAsList);
			}
			
			// Each list is cached only when its key is present; a missing key leaves the inherited
			// field unchanged.
			if(valuesList.get("ManagedBy") != null) {
				managedByList = (ArrayList) valuesList.get("ManagedBy");
			}
			
			if(valuesList.get("Members") != null) {
				membersList = (ArrayList) valuesList.get("Members");
			}
			
			if(valuesList.get("AcceptMessagesOnlyFromSendersOrMembers") != null) {
				acceptMessagesFromList = (ArrayList) valuesList.get("AcceptMessagesOnlyFromSendersOrMembers");
			}
			if(valuesList.get("ModeratedBy") != null) {
				moderatedByList = (ArrayList) valuesList.get("ModeratedBy");
			}
			if(valuesList.get("GrantSendOnBehalfTo") != null) {
				sendOnBehalfList = (ArrayList) valuesList.get("GrantSendOnBehalfTo");
			}
			if(valuesList.get("EmailAddresses") != null) {
				emailAddressList = (ArrayList) valuesList.get("EmailAddresses");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method sets the values read from AD on each field of the form
	 * 
	 * @param fcFormDataContainer
	 * @param adDataContainer
	 * @param valuesList
	 * @param loginId
	 * @param showADValue
	 */
	public void fillADValues(FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer, Properties valuesList, Long loginId, boolean showADValue) {
		try {
			// Gives each field component the domain and login it needs when it sets its value from
			// the directory data.
			Properties prop = new Properties();
			prop.put("domainName", domainName);
			prop.put("loginId", loginId);
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			// Any exception ends the whole loop, so fields after the failing one keep their
			// previous values.
			while (e.hasMoreElements()) {
				FcLayoutField fcLayoutField = e.nextElement();
				ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

				// each field is mapped to a single attribute
				FcAttributes fcAttribute = fcAttributesList.get(0);
				fcAttribute.getAttribLdapName();
				fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setStatusMsgForResponse(HttpServletRequest request) {
		try {
			// The status is attached before the early return, so the page always gets a result
			// even when nothing was audited.
			request.setAttribute("statusProps", nativeStatusProperties);
			if (!isChangesFound) {
				return;
			}
			String hostId = request.getRemoteHost();
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			// Creates the audit row for this report and one audit object row named after the
			// group's display name, both held in auditDataObj until the update below.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, O365_MOD_GROUP_REPORT_ID, auditDataObj, null, rb, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"), 0L, null, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"));
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, displayName, domainName, auditDataObj);
			Hashtable audit_info = new Hashtable();
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();

			audit_info.put("object_id", object_id);
			auditObjectIdList.add(object_id);
			// Object ids are looked up by OBJECT_ID across the user, group and contact tables to
			// get their DISPLAY_NAME.
			String[] tableArray = { "O365Users", "O365Groups", "O365Contacts" };
			String[] requiredColumns = { "DISPLAY_NAME" };
			String criteriaColumn = "OBJECT_ID";

			if (propList.size() > 0) {
				for (Object obj : propList) {
					if (obj instanceof Properties) {
						Properties groupProps = (Properties) obj;
						String attribLdap = (String) groupProps.get("ATTRIB_LDAP_NAME");
						if (Arrays.asList(attributes).contains(attribLdap)) {
							ArrayList attribValue = (ArrayList) groupProps.get("ATTRIB_VALUE");

							if (attribValue.size() >= 1) {
								// ATTRIB_VALUE is expected as an Added header at index 0, the
								// added ids, then a Removed header (with a leading "<BR/>" only
								// when an Added header exists), then the removed ids. For
								// [AddedHdr, a, b, RemovedHdr, c], indexAdded is 0 and
								// indexRemoved is 3, giving added [a, b] and removed [c].
								int indexAdded = attribValue.indexOf("<B>" + rb.getString("admp.audit.display_text.added") + "</B><br/>");
								int indexRemoved = attribValue.indexOf((indexAdded == -1 ? "" : "<BR/>") + "<B>" + rb.getString("admp.audit.display_text.removed") + "</B><br/>");
								ArrayList<String> addedObjectIds = new ArrayList<String>();
								ArrayList<String> removedObjectIds = new ArrayList<String>();

								if (indexAdded != -1 && indexRemoved != -1) {
									addedObjectIds = new ArrayList(attribValue.subList(1, indexRemoved));
									removedObjectIds = new ArrayList(attribValue.subList(indexRemoved + 1, attribValue.size()));
								} else if (indexAdded != -1) {
									addedObjectIds = new ArrayList(attribValue.subList(1, attribValue.size()));
								} else {
									removedObjectIds = new ArrayList(attribValue.subList(indexRemoved + 1, attribValue.size()));
								}

								if (removedObjectIds.size() > 0) {
									ArrayList auditRemovedList = new ArrayList();
									ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, removedObjectIds, true, false);
									for (int i = 0; i < dbValuesList.size(); i++) {
										Properties dbValueProp = (Properties) dbValuesList.get(i);

										auditRemovedList.add(dbValueProp.getProperty("DISPLAY_NAME"));
									}

									if (auditRemovedList.size() > 0) {
										// The removed tail is replaced first, while indexRemoved
										// still points at its header; replacing the added ids
										// first could change their count and shift that index.
										attribValue.subList(indexRemoved + 1, attribValue.size()).clear();
										attribValue.addAll(auditRemovedList);
									}
								}

								if (addedObjectIds.size() > 0) {
									ArrayList auditAddedList = new ArrayList();
									ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, addedObjectIds, true, false);
									for (int i = 0; i < dbValuesList.size(); i++) {
										Properties dbValueProp = (Properties) dbValuesList.get(i);
										auditAddedList.add(dbValueProp.getProperty("DISPLAY_NAME"));
									}

									if (auditAddedList.size() > 0) {
										// Clears exactly the id range after the header at index 0
										// and puts the names there, even if the lookup returned
										// fewer names than ids.
										attribValue.subList(1, addedObjectIds.size() + 1).clear();
										attribValue.addAll(1, auditAddedList);
									}
								}
								groupProps.put("ATTRIB_VALUE", attribValue);
							}
						}
					}
				}
			}

			// Bypass-moderation ids are turned into names and added as a separate propList entry,
			// after the loop, so they skip the header parsing above.
			if (byPassModerationList.size() > 0) {
				ArrayList auditList = new ArrayList();
				ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, byPassModerationList, true, false);
				for (int i = 0; i < dbValuesList.size(); i++) {
					Properties dbValueProp = (Properties) dbValuesList.get(i);
					auditList.add(dbValueProp.getProperty("DISPLAY_NAME"));
				}
				if (auditList.size() > 0) {
					Properties props = new Properties();
					props.put("ATTRIB_LDAP_NAME", "BypassModerationFromSendersOrMembers");
					props.put("ATTRIB_VALUE", auditList);
					propList.add(props);
				}
			}
			// Builds the audit error text by appending, to the status message, the resource text
			// looked up for each ERROR_MESSAGE value.
			String statusMessage = nativeStatusProperties.getProperty("STATUS_MESSAGE");
			if (statusMessage == null) {
				statusMessage = "";
			}
			// Ensures CREATION_MESSAGE exists so the cast and loop below always find a list.
			if (nativeStatusProperties.get("CREATION_MESSAGE") == null) {
				nativeStatusProperties.put("CREATION_MESSAGE", new ArrayList<Hashtable>());
			}
			ArrayList creationMsg = (ArrayList) nativeStatusProperties.get("CREATION_MESSAGE");
			if (creationMsg != null && !creationMsg.isEmpty()) {
				for (int i = 0; i < creationMsg.size(); i++) {
					Hashtable creationMessage = (Hashtable) creationMsg.get(i);
					statusMessage = statusMessage + rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
				}
			}

			// The tech audit gets propList with display names and the plain STATUS_MESSAGE; the
			// concatenated text is stored separately as error_msg on the audit object.
			TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.mgmtname.mod_sing_group"), displayName, domainName, this.propList, null, null, nativeStatusProperties.getProperty("STATUS_MESSAGE"), object_id, auditDataObj, rb);
			audit_info.put("error_msg", statusMessage);
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			// The audit data is saved only after the object status is filled, and the notification
			// then uses the same data object and audited object id.
			CommonUtil.getPersistence().update(auditDataObj);

			MgmtNotificationListener notifyListener = new MgmtNotificationListener();
			notifyListener.triggerNotification(auditDataObj, auditObjectIdList, object_id.intValue(), new Hashtable(), loginId, O365_MOD_GROUP_REPORT_ID, domainName, rb, null);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public boolean getIsCreationSuccess() {
		// Case-insensitive check: only a status of "SUCCESS" returns true, and SEVERE or any other
		// value returns false.
		String CREATION_STATUS = (String) nativeStatusProperties.get("CREATION_STATUS");
		if (CREATION_STATUS.equalsIgnoreCase("SUCCESS")) {
			return true;
		} else {
			return false;
		}
	}
}
