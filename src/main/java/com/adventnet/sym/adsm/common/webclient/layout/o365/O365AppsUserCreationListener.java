package com.adventnet.sym.adsm.common.webclient.layout.o365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFields;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcUserCreationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365DomainSelection;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365MemberOf;
import com.adventnet.sym.adsm.common.server.layout.component.FcWAADLicenseSelection;
import com.adventnet.sym.adsm.common.server.layout.component.FcWAADObjectSyncType;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteNamingFormat;
import com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CustomScript;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a user in Office 365 from the Office 365 part of a creation form, and is the base of the
 * other Office 365 creation listeners (mailboxes, contacts, users for AD users). The form is read
 * into PARAMETER / VALUE lists whose value carries a type prefix (S: string, B: boolean, P: list).
 */
public class O365AppsUserCreationListener extends FcMgmtListener implements NativeListener {

	private static Logger logg = Logger.getLogger("ADMangLogger");

	/** AD attributes of the form and the Office 365 parameter they set. */
	private static final HashMap<String, String> AD_ATTRIB_VS_PARAMETER = new HashMap<String, String>();
	/** Parameters that New-Mailbox takes when a mailbox is created. */
	private static final List<String> MAILBOX_CREATION_PARAMETERS = Arrays.asList("Name", "DisplayName", "Alias", "PrimarySmtpAddress");
	/** Set-CalendarProcessing parameters of room mailboxes. */
	private static final List<String> CALENDAR_PARAMETERS = Arrays.asList("AutomateProcessing", "AllowConflicts", "AllowRecurringMeetings", "BookingWindowInDays",
			"MaximumDurationInMinutes", "EnforceSchedulingHorizon", "ScheduleOnlyDuringWorkHours", "ConflictPercentageAllowed", "MaximumConflictInstances",
			"AddOrganizerToSubject", "DeleteComments", "DeleteSubject", "RemovePrivateProperty", "AddAdditionalResponse", "AdditionalResponse", "ResourceDelegates");
	/** Delegation attributes of the shared mailbox form and the delayed task key that applies them. */
	private static final HashMap<String, String> DELEGATE_ATTRIB_VS_TASK_KEY = new HashMap<String, String>();

	static {
		AD_ATTRIB_VS_PARAMETER.put("givenName", "FirstName");
		AD_ATTRIB_VS_PARAMETER.put("sn", "LastName");
		AD_ATTRIB_VS_PARAMETER.put("initials", "Initials");
		AD_ATTRIB_VS_PARAMETER.put("name", "Name");
		AD_ATTRIB_VS_PARAMETER.put("displayName", "DisplayName");
		AD_ATTRIB_VS_PARAMETER.put("mailNickname", "Alias");
		AD_ATTRIB_VS_PARAMETER.put("l", "City");
		AD_ATTRIB_VS_PARAMETER.put("co", "CountryOrRegion");
		AD_ATTRIB_VS_PARAMETER.put("company", "Company");
		AD_ATTRIB_VS_PARAMETER.put("department", "Department");
		AD_ATTRIB_VS_PARAMETER.put("facsimileTelephoneNumber", "Fax");
		AD_ATTRIB_VS_PARAMETER.put("homePhone", "HomePhone");
		AD_ATTRIB_VS_PARAMETER.put("mobile", "MobilePhone");
		AD_ATTRIB_VS_PARAMETER.put("info", "Notes");
		AD_ATTRIB_VS_PARAMETER.put("physicalDeliveryOfficeName", "Office");
		AD_ATTRIB_VS_PARAMETER.put("pager", "Pager");
		AD_ATTRIB_VS_PARAMETER.put("postalCode", "PostalCode");
		AD_ATTRIB_VS_PARAMETER.put("postOfficeBox", "PostOfficeBox");
		AD_ATTRIB_VS_PARAMETER.put("st", "StateOrProvince");
		AD_ATTRIB_VS_PARAMETER.put("streetAddress", "StreetAddress");
		AD_ATTRIB_VS_PARAMETER.put("wWWHomePage", "WebPage");
		AD_ATTRIB_VS_PARAMETER.put("title", "Title");
		AD_ATTRIB_VS_PARAMETER.put("telephoneNumber", "Phone");
		DELEGATE_ATTRIB_VS_TASK_KEY.put("o365FullPermission", "exchOnlineFullPermission");
		DELEGATE_ATTRIB_VS_TASK_KEY.put("o365SendAs", "exchOnlineSendAs");
		DELEGATE_ATTRIB_VS_TASK_KEY.put("o365SendOnBehalf", "GrantSendOnBehalfTo");
	}

	protected Properties nativeStatusProperties = null;
	/** Attributes sent with the creation call (users) or set on the created mailbox user. */
	protected ArrayList<Properties> attribListToNative = new ArrayList<Properties>();
	/** Parameter names already added, so each is sent once. */
	protected ArrayList attributeList = new ArrayList();
	/** Exchange Online attributes: New-Mailbox parameters, or mailbox settings applied later for users. */
	protected ArrayList<Properties> exchangeAttribToNative = new ArrayList<Properties>();
	/** Room mailbox settings (Set-Mailbox) applied after the creation. */
	protected ArrayList<Properties> modifyExchangeAttribToNative = new ArrayList<Properties>();
	/** Room mailbox calendar settings (Set-CalendarProcessing), applied by a delayed task. */
	protected ArrayList<Properties> modifyCalendarAttribToNative = new ArrayList<Properties>();
	/** Shared mailbox delegates; null when the form is not a shared mailbox form. */
	protected ArrayList<Properties> delegAttribToNative = null;
	protected ArrayList<Properties> licenseList = new ArrayList<Properties>();
	protected ArrayList<Properties> mailGroupList = new ArrayList<Properties>();
	protected ArrayList<String> securityGroupList = new ArrayList<String>();
	protected ArrayList auditList = new ArrayList();
	protected Properties passwordList = new Properties();
	protected Properties customScript = null;
	protected String passwordStr = null;
	protected boolean isRandomPassword = false;
	/** Office 365 domain of the user principal name. */
	protected String upnSuffix = "";
	/** 1: user synchronized from AD (dir sync), 2: cloud user. */
	protected Integer o365UserCreationType = 2;
	/** Set by the room/equipment mailbox listeners, whose settings go to the room lists. */
	protected boolean fillValuesForExchOnline = false;
	protected boolean isBulkMgmt = false;
	protected boolean isBulkUserMgmt = false;
	protected boolean isCompleted = false;
	protected String objectClass = "o365user";
	protected String baseTableName = "O365Users";
	protected ObjectClass objClass;
	protected Long queueRegID = null;
	protected ArrayList attributeProps;
	protected Hashtable attributeListHash;
	protected Integer reportId;
	private Properties ldapVsValueProps = new Properties();

	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData,
			FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
		// This listener does not use the extra form layout.
		doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
	}

	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData,
			FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
		this.creationId = creationId;
		this.domainName = domainName;
		this.executeLayout = executeLayout;
		this.fromClientData = fromClientData;
		this.userData = userData;
		this.fcIamApps = fcIamApps;
		this.loginId = loginId;
		// Each call gets a fresh status object; getNativeStatusProps returns this object.
		nativeStatusProperties = new Properties();
		createUser();
	}

	private void createUser() {
		// The lists are rebuilt for each creation, so values from an earlier call on the same
		// listener are not sent again.
		attribListToNative = new ArrayList<Properties>();
		attributeList = new ArrayList();
		exchangeAttribToNative = new ArrayList<Properties>();
		licenseList = new ArrayList<Properties>();
		mailGroupList = new ArrayList<Properties>();
		securityGroupList = new ArrayList<String>();
		auditList = new ArrayList();
		// Failure is the default, so every early return leaves isSuccess false with a message.
		nativeStatusProperties.put("isSuccess", false);
		nativeStatusProperties.put("message", "");
		String taskName = rb.getString("admp.mgmt.office365.mgmtname.create_user");
		// A source action set before this call is kept; it is passed on to the delayed task
		// schedule.
		if (getSourceAction() == null) {
			setSourceAction(taskName);
		}
		Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName, loginId);
		if (o365ConfigProp == null) {
			nativeStatusProperties.put("message", rb.getString("admp.mgmt.fc_layout.no_office365_credentials"));
			return;
		}
		String o365TenantId = o365ConfigProp.getProperty("username");
		initAttributeIAMValues(o365ConfigProp, false);
		try {
			JSONObject result = new JSONObject(O365MgmtUtil.createNewO365User(o365TenantId, attribListToNative, null, licenseList, rb));
			String statusMsg = result.getString("statusMsg");
			// A non-empty statusMsg is the resource key of the failure; none of the follow-up
			// steps run then.
			if (!statusMsg.equals("")) {
				nativeStatusProperties.put("message", rb.getString(statusMsg));
			} else {
				String objectId = result.getString("ObjectId");
				String upn = result.getString("UserPrincipalName");
				nativeStatusProperties.put("objectId", objectId);
				nativeStatusProperties.put("UserPrincipalName", upn);
				String message = rb.getString("admp.mgmt.common.statmsg.successfully_created");
				if (result.has("licenseMsg")) {
					message += " " + rb.getString(result.getString("licenseMsg"));
				}
				// Follow-up steps need the new object id, so they run only after a successful
				// creation. Their messages are appended to the success message.
				if (!securityGroupList.isEmpty()) {
					String returnMsg = O365RestAPIExecutor.addUserToO365SecurityGroups(o365TenantId, objectId, securityGroupList, rb);
					message += " " + ((returnMsg != null && returnMsg.length() > 0) ? returnMsg : rb.getString("admp.mgmt.o365.sec_grp_mem_success"));
				}
				// Exchange attributes and mail-enabled group joins are handed to a delayed task
				// instead of being applied now.
				if (!exchangeAttribToNative.isEmpty() || !mailGroupList.isEmpty()) {
					String delayedTaskMsg = DelayedSchedulerUtil.createNewDelayedTaskSchedule(o365TenantId, objectId, upn, exchangeAttribToNative, mailGroupList, rb, loginId, getSourceAction(), O365MgmtUtil.modifyExchOnlineMailboxTaskTypeId);
					message += " " + ((delayedTaskMsg != null && delayedTaskMsg.length() > 0) ? delayedTaskMsg : rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"));
				}
				String customScriptResult = checkCustomScript("admp.mgmt.office365.mgmtname.create_user");
				if (customScriptResult != null && !customScriptResult.equals("")) {
					message += "  " + customScriptResult;
				}
				nativeStatusProperties.put("message", message);
				nativeStatusProperties.put("isSuccess", true);
			}
		} catch (Exception e) {
			logg.log(Level.SEVERE, "Exception while creating the Office 365 user", e);
			nativeStatusProperties.put("message", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
		}
		// The syslog event is sent on success and on failure, but not when the credentials are
		// missing, since that case returns earlier.
		sendSysLogs(taskName, nativeStatusProperties.getProperty("message"), o365TenantId);
	}

	/**
	 * Reads the Office 365 fields of the form, and the AD fields mapped to Office 365, into the
	 * attribute lists. In bulk management the user principal name comes from each AD user, so the
	 * form's one is left out.
	 */
	protected void initAttributeIAMValues(Properties o365ConfigProp, boolean isBulkMgmt) {
		customScript = new Properties();
		Properties prop = new Properties();
		prop.put("domainName", domainName);
		ldapVsValueProps = FcUserCreationMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
		if (ldapVsValueProps == null) {
			ldapVsValueProps = new Properties();
		}
		String o365TenantId = o365ConfigProp.getProperty("username");
		String upnPrefix = null;
		Enumeration<FcLayoutField> e = fromClientData.elements();
		while (e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();
			Integer iamAppId = fcLayoutField.getIamAppId();
			if (iamAppId.intValue() == FcLayoutConstants.OFFICE_365_APPID.intValue()) {
				Object component = fcLayoutField.getIComponent();
				for (FcAttributes fcAttribute : fcLayoutField.getFcAttributeList()) {
					String attributeName = fcAttribute.getAttribLdapName();
					Object attribValue = fcAttribute.getAttribValue();
					// Empty values are skipped so no empty parameter is sent. A Boolean false is
					// still kept, since its text is "false".
					if (attribValue == null || attribValue.toString().equals("")) {
						continue;
					}
					if (component instanceof FcWAADObjectSyncType) {
						// The value must be numeric text; Integer.valueOf throws otherwise.
						o365UserCreationType = Integer.valueOf(attribValue.toString());
					} else if (component instanceof FcO365DomainSelection) {
						upnSuffix = attribValue.toString();
					} else if (component instanceof FcWAADLicenseSelection) {
						addLicenses(new JSONArray(attribValue.toString()), o365TenantId, attributeName);
					} else if (component instanceof FcO365MemberOf) {
						// The member-of value must be a list of group ids; the cast fails on any
						// other type.
						addGroups((ArrayList<String>) attribValue);
					} else if (!readCommonAttribute(attributeName, attribValue)) {
						addExchangeAttribute(attributeName, attribValue);
					}
				}
			} else if (fcLayoutField.getChildFieldArr() != null && fcLayoutField.getChildFieldArr().size() > 0) {
				FcIamApp fcIamApp = fcIamApps.getIamApp(iamAppId);
				for (Long childFieldId : fcLayoutField.getChildFieldArr()) {
					FcFields fcField = fcIamApp.getChildFieldObject(childFieldId);
					if (fcField == null || fcField.getIamAppId().intValue() != FcLayoutConstants.OFFICE_365_APPID.intValue()) {
						continue;
					}
					// The attributes read are those of the parent field, once for each matching
					// child field; repeats of a parameter are dropped by addAttribValueToList.
					for (FcAttributes fcAttribute : fcLayoutField.getFcAttributeList()) {
						String attributeName = fcAttribute.getAttribLdapName();
						Object attribValue = fcAttribute.getAttribValue();
						if (attribValue == null || attribValue.toString().equals("")) {
							continue;
						}
						if (attribValue instanceof String) {
							// Naming formats are resolved against the AD values of the form before
							// the value is used.
							attribValue = FcExecuteNamingFormat.getFormatValue(attribValue.toString(), null, ldapVsValueProps);
						}
						if ("userPrincipalName".equalsIgnoreCase(attributeName) || "sAMAccountName".equalsIgnoreCase(attributeName)) {
							String value = attribValue.toString();
							if (upnPrefix == null || "userPrincipalName".equalsIgnoreCase(attributeName)) {
								upnPrefix = value.contains("@") ? value.substring(0, value.indexOf("@")) : value;
							}
						} else if (!readCommonAttribute(attributeName, attribValue) && AD_ATTRIB_VS_PARAMETER.containsKey(attributeName)) {
							String parameter = AD_ATTRIB_VS_PARAMETER.get(attributeName);
							// On mailbox forms the identity parameters go to New-Mailbox; the
							// other mapped attributes still go to attribListToNative.
							if (isMailboxCreation() && MAILBOX_CREATION_PARAMETERS.contains(parameter)) {
								addAttribValueToList(parameter, "S:" + attribValue, exchangeAttribToNative);
							} else {
								addAttribValueToList(parameter, "S:" + attribValue);
							}
							auditList.add(getAuditProps(attributeName, attribValue));
						}
					}
				}
			}
		}
		// isBulkMgmt here is the parameter, which hides the field of the same name; createUser
		// passes false.
		if (upnPrefix != null && !isBulkMgmt) {
			// With no domain selected the tenant id is used as the domain: prefix "jdoe" and an
			// empty upnSuffix give "jdoe@" followed by the tenant id.
			String upn = upnPrefix + "@" + (upnSuffix.equals("") ? o365TenantId : upnSuffix);
			if (isMailboxCreation()) {
				addAttribValueToList("PrimarySmtpAddress", "S:" + upn, exchangeAttribToNative);
				// A Name from the form is kept; the UPN prefix becomes the mailbox name only when
				// no Name was added.
				if (!attributeList.contains("Name")) {
					addAttribValueToList("Name", "S:" + upnPrefix, exchangeAttribToNative);
				}
			} else {
				addAttribValueToList("UserPrincipalName", "S:" + upn);
			}
			auditList.add(getAuditProps("userPrincipalName", upn));
		}
		// Mailbox forms never send a password, and in bulk management a generated password is not
		// sent from here.
		if (passwordStr != null && !passwordStr.equals("") && !(isBulkMgmt && isRandomPassword) && !isMailboxCreation()) {
			addAttribValueToList("Password", "S:" + passwordStr);
		}
	}

	/**
	 * Password and custom script attributes, which may sit on either kind of field. Returns false
	 * for any other attribute.
	 */
	private boolean readCommonAttribute(String attributeName, Object attribValue) {
		if ("password".equalsIgnoreCase(attributeName)) {
			passwordStr = attribValue.toString();
			passwordList.put("password", passwordStr);
		} else if ("passwordType".equalsIgnoreCase(attributeName)) {
			// Only the value "generatePwd" marks a generated password.
			isRandomPassword = "generatePwd".equals(attribValue.toString());
		} else if ("customScriptDetails".equalsIgnoreCase(attributeName)) {
			if (attribValue instanceof Properties) {
				Properties customScriptDetails = (Properties) attribValue;
				String scriptCommand = customScriptDetails.getProperty("SCRIPT_COMMAND");
				if (scriptCommand != null) {
					customScriptDetails.put("SCRIPT_COMMAND", FcExecuteNamingFormat.getFormatValue(scriptCommand, null, ldapVsValueProps, true));
				}
				customScript.put("customScriptDetails", customScriptDetails);
			}
		} else {
			return false;
		}
		return true;
	}

	private void addExchangeAttribute(String attributeName, Object attribValue) {
		String value;
		// Values carry a type prefix: Boolean true becomes "B:true", a list ["a", "b"] becomes
		// "P:a b" (items joined with one space), and anything else becomes "S:" plus its text.
		if (attribValue instanceof Boolean) {
			value = "B:" + attribValue;
		} else if (attribValue instanceof ArrayList) {
			// Delegate lists stay lists only on shared mailbox forms, where delegAttribToNative is
			// not null. On other forms the same attribute falls through to a "P:" value.
			if (DELEGATE_ATTRIB_VS_TASK_KEY.containsKey(attributeName) && delegAttribToNative != null) {
				Properties attribProp = new Properties();
				attribProp.put("PARAMETER", DELEGATE_ATTRIB_VS_TASK_KEY.get(attributeName));
				// The delegate value stays a list without a type prefix; the task key names the
				// delayed step that applies it.
				attribProp.put("VALUE", attribValue);
				delegAttribToNative.add(attribProp);
				auditList.add(getAuditProps(attributeName, attribValue));
				return;
			}
			StringBuilder values = new StringBuilder();
			for (Object item : (ArrayList) attribValue) {
				values.append(values.length() > 0 ? " " : "").append(item);
			}
			value = "P:" + values;
		} else {
			value = "S:" + attribValue;
		}
		// Order matters: a calendar parameter goes to the calendar list before the general room
		// mailbox check. On user forms fillValuesForExchOnline is false, so every Exchange
		// attribute lands in exchangeAttribToNative.
		if (fillValuesForExchOnline && CALENDAR_PARAMETERS.contains(attributeName)) {
			addAttribValueToModifyCalendarList(attributeName, value);
		} else if (fillValuesForExchOnline && !MAILBOX_CREATION_PARAMETERS.contains(attributeName)) {
			addAttribValueToModifyExchangeList(attributeName, value);
		} else {
			addAttribValueToList(attributeName, value, exchangeAttribToNative);
		}
		auditList.add(getAuditProps(attributeName, attribValue));
	}

	/**
	 * Security groups are joined through Graph right after the creation; mail-enabled and Microsoft
	 * 365 groups are joined by the Exchange Online delayed task.
	 */
	private void addGroups(ArrayList<String> groupIds) {
		if (groupIds.isEmpty()) {
			return;
		}
		ArrayList<String> distributionGroups = new ArrayList<String>();
		ArrayList<String> o365Groups = new ArrayList<String>();
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("O365Groups", new Criteria(Column.getColumn("O365Groups", "GROUP_ID"), groupIds.toArray(), 8));
			Iterator it = dataObj.getRows("O365Groups");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String groupId = (String) row.get("GROUP_ID");
				String groupType = (String) row.get("GROUP_TYPE");
				// Any type other than Security or Microsoft 365 group is treated as a distribution
				// group. Selected ids missing from O365Groups join no list but still appear in the
				// audit row.
				if ("Security".equalsIgnoreCase(groupType)) {
					securityGroupList.add(groupId);
				} else if ("UnifiedGroup".equalsIgnoreCase(groupType) || "Microsoft 365 Group".equalsIgnoreCase(groupType)) {
					o365Groups.add(groupId);
				} else {
					distributionGroups.add(groupId);
				}
			}
		} catch (Exception ex) {
			// On a read failure the groups read so far are still used.
			logg.log(Level.SEVERE, "Unable to read the selected Office 365 groups", ex);
		}
		if (!distributionGroups.isEmpty()) {
			Properties attribProp = new Properties();
			attribProp.put("PARAMETER", "DistributionGroupMember");
			attribProp.put("VALUE", distributionGroups);
			mailGroupList.add(attribProp);
		}
		if (!o365Groups.isEmpty()) {
			Properties attribProp = new Properties();
			attribProp.put("PARAMETER", "O365GroupMember");
			attribProp.put("VALUE", o365Groups);
			mailGroupList.add(attribProp);
		}
		auditList.add(getAuditProps("memberOf", groupIds));
	}

	/**
	 * The selected licenses of the form as the license list of the Graph license call: the SKU id
	 * and the user plans left unselected.
	 */
	private void addLicenses(JSONArray accountSKUDetailsList, String o365TenantId, String attributeName) {
		ArrayList<String> licenseNames = new ArrayList<String>();
		for (int i = 0; i < accountSKUDetailsList.length(); i++) {
			JSONObject licJson = accountSKUDetailsList.getJSONObject(i);
			// Only licenses marked IS_SELECTED are assigned.
			if (!licJson.optBoolean("IS_SELECTED")) {
				continue;
			}
			String accountSkuId = licJson.getString("ACCOUNT_SKU_ID");
			Properties licenseProp = (Properties) O365InfoCache.getInstance().getO365LicenseStatusProps(accountSkuId, o365TenantId);
			// Without cached license details the map is empty, so no plan is disabled.
			HashMap serviceNameVsPlanId = licenseProp != null ? (HashMap) licenseProp.get("serviceNameVsPlanId") : new HashMap();
			String disabledPlans = "";
			JSONArray spArray = licJson.optJSONArray("ServicePlans");
			for (int j = 0; spArray != null && j < spArray.length(); j++) {
				JSONObject spJson = spArray.getJSONObject(j);
				// Unselected plans of type User (the default when TYPE is absent) are disabled:
				// two such plans with ids p1 and p2 give "p1,p2". A plan with no id in the map
				// stays enabled.
				if (!spJson.optBoolean("IS_SELECTED") && "User".equalsIgnoreCase(spJson.optString("TYPE", "User"))) {
					Object planId = serviceNameVsPlanId.get(spJson.getString("SERVICE_NAME"));
					if (planId != null) {
						disabledPlans += (disabledPlans.length() > 0 ? "," : "") + planId;
					}
				}
			}
			Properties license = new Properties();
			license.put("SKU_ID", getLicenseSkuId(accountSkuId));
			license.put("RemoveAll", false);
			license.put("DisabledPlans", disabledPlans);
			license.put("apiDisabledPlans", disabledPlans);
			licenseList.add(license);
			licenseNames.add(accountSkuId);
		}
		if (!licenseNames.isEmpty()) {
			auditList.add(getAuditProps(attributeName, licenseNames));
		}
	}

	private String getLicenseSkuId(String licenseName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"), licenseName, 0);
			// The row matches either the name as is or, through the second criterion, ":" followed
			// by the name in lower case.
			crit = crit.or(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"), ":" + licenseName.toLowerCase(), 11));
			DataObject dataObject = CommonUtil.getPersistence().get("O365ServiceLicenseDetails", crit);
			if (!dataObject.isEmpty()) {
				return (String) dataObject.getFirstRow("O365ServiceLicenseDetails").get("SKU_ID");
			}
		} catch (Exception ex) {
			logg.log(Level.SEVERE, "Unable to read the SKU id of " + licenseName, ex);
		}
		// Without a matching row, or on a read error, the license name itself is used as the SKU
		// id.
		return licenseName;
	}

	/**
	 * Mailbox forms (shared, room, equipment) put the identity attributes into the New-Mailbox
	 * parameters; a user form sends them with the user.
	 */
	private boolean isMailboxCreation() {
		// Shared mailbox forms set delegAttribToNative; room and equipment forms set
		// fillValuesForExchOnline.
		return delegAttribToNative != null || fillValuesForExchOnline;
	}

	protected void addAttribValueToList(String attribName, String value) {
		addAttribValueToList(attribName, value, attribListToNative);
	}

	protected void addAttribValueToModifyExchangeList(String attribName, String value) {
		addAttribValueToList(attribName, value, modifyExchangeAttribToNative);
	}

	protected void addAttribValueToModifyCalendarList(String attribName, String value) {
		addAttribValueToList(attribName, value, modifyCalendarAttribToNative);
	}

	/**
	 * Adds the attribute once; "Identity" is always added, since the follow-up calls name their
	 * target with it.
	 */
	private void addAttribValueToList(String attribName, String value, ArrayList<Properties> attribList) {
		// attributeList is shared by every target list, so a parameter name goes to whichever list
		// claims it first and is dropped from the others. "Identity" is never recorded, so it may
		// be added any number of times.
		if (!attributeList.contains(attribName) || attribName.equals("Identity")) {
			Properties attribProp = new Properties();
			attribProp.put("PARAMETER", attribName);
			attribProp.put("VALUE", value);
			attribList.add(attribProp);
			if (!attribName.equals("Identity")) {
				attributeList.add(attribName);
			}
		}
	}

	/**
	 * An audit row of the attribute list; the name is a resource key or the attribute name.
	 */
	protected Properties getAuditProps(String attribName, Object attribValue) {
		Properties props = new Properties();
		props.put("ATTRIB_LDAP_NAME", attribName);
		// A count of 2 marks a multi-valued attribute, whose list is kept as is; single values are
		// stored as text.
		props.put("ATTRIB_VALUE_COUNT", (attribValue instanceof ArrayList) ? 2L : 1L);
		props.put("ATTRIB_VALUE", (attribValue instanceof ArrayList) ? attribValue : String.valueOf(attribValue));
		return props;
	}

	/**
	 * Runs the custom script of the form once the object is created; source is the resource key of
	 * the action, used for its macros and audit. Returns the script result, or "".
	 */
	protected String checkCustomScript(String source) {
		String customScriptResult = "";
		if (customScript == null || customScript.get("customScriptDetails") == null) {
			return customScriptResult;
		}
		Properties customScriptProps = (Properties) customScript.get("customScriptDetails");
		Boolean isScriptEnabled = (Boolean) customScriptProps.get("SCRIPT_ENABLED");
		String scriptCommand = customScriptProps.getProperty("SCRIPT_COMMAND");
		// The script runs only when it is enabled and its command is not blank.
		if (isScriptEnabled == null || !isScriptEnabled || scriptCommand == null || scriptCommand.trim().length() == 0) {
			return customScriptResult;
		}
		Long maxWaitTime = (Long) customScriptProps.get("MAX_WAIT_TIME");
		if (maxWaitTime == null) {
			// This default wait applies when the script settings give none.
			maxWaitTime = 5L;
		}
		ADMPMacroParser macroParser = new ADMPMacroParser(loginId, null, source, rb);
		macroParser.init();
		macroParser.setAuditData(new HashMap(ldapVsValueProps));
		// Macros left in the command are resolved here, after the form values were substituted in
		// readCommonAttribute.
		scriptCommand = macroParser.parseMacro(scriptCommand, true);
		// Without an OBJECT_NAME in the settings, the UPN of the created user is the object name.
		String objectName = customScriptProps.getProperty("OBJECT_NAME", nativeStatusProperties != null ? nativeStatusProperties.getProperty("UserPrincipalName", "") : "");
		CustomScript script = new CustomScript(rb, maxWaitTime, scriptCommand, false, null, source, new JSONObject().put("OBJECT_NAME", objectName));
		customScriptResult = script.runThread();
		// Everything up to and including the banner is cut. 20 is the length of "All rights
		// reserved.", so "... All rights reserved.\r\nDone" leaves "\r\nDone".
		if (customScriptResult != null && customScriptResult.indexOf("All rights reserved.") != -1) {
			customScriptResult = customScriptResult.substring(customScriptResult.indexOf("All rights reserved.") + 20);
		}
		return customScriptResult;
	}

	/**
	 * Forwards the creation as one syslog event: task, object, tenant and status.
	 */
	protected void sendSysLogs(String taskName, String status, String o365TenantId) {
		try {
			JSONObject syslogMessage = new JSONObject();
			syslogMessage.put("ACTION", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"));
			syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), taskName);
			// Users are named by their UPN; mailboxes fall back to Identity, and the name is ""
			// when neither is set.
			String objectName = nativeStatusProperties.getProperty("UserPrincipalName", nativeStatusProperties.getProperty("Identity", ""));
			syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), objectName);
			syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), o365TenantId);
			if (status == null) {
				status = "";
			}
			// The delayed task link text is taken out so the event holds only the status text.
			if (status.contains(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"))) {
				status = status.replace(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"), "");
			}
			syslogMessage.put(rb.getString("admp.common.text.status"), status);
			Properties hdtProp = HelpdeskUtil.getHDTProp(loginId, rb);
			String hdtName = hdtProp != null ? hdtProp.getProperty("FULL_NAME") : null;
			syslogMessage.put("TechnicianName", hdtName != null ? hdtName : "");
			LogForwarderAPI.getInstance().sendMessage(syslogMessage);
		} catch (Exception e) {
			// A forwarding failure is only printed, so it never changes the creation status.
			e.printStackTrace();
		}
	}

	/**
	 * The AD attribute that the tenant uses as source anchor of users (objectGUID,
	 * ms-DS-ConsistencyGuid, ...); null when none is mapped.
	 */
	protected String getSourceAnchor(String o365TenantId) {
		try {
			Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(O365MgmtHandler.getWaadDomainId(o365TenantId));
			if (sourceAnchorDetails != null && sourceAnchorDetails.get("user") != null) {
				return ((Properties) sourceAnchorDetails.get("user")).getProperty("ATTRIB_LDAP_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads the attributes of the report, as the result rows are shown, and the table vs columns
	 * map used to register the queue.
	 */
	protected void initAttributeList(int reportId) {
		this.reportId = reportId;
		ArrayList attribIdList = new ArrayList();
		ArrayList ldapNames = new ArrayList();
		try {
			ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
			for (int i = 0; i < tableNames.size(); i++) {
				ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), reportId);
				for (int j = 0; j < l.size(); j++) {
					Properties p = (Properties) l.get(j);
					// Attributes are kept once per LDAP name across tables; the attribute id from
					// the first table wins.
					if (!ldapNames.contains(p.get("ATTRIB_LDAP_NAME"))) {
						attribIdList.add(p.get("ATTRIB_ID"));
						ldapNames.add(p.get("ATTRIB_LDAP_NAME"));
					}
				}
			}
			attributeProps = new ArrayList();
			attributeListHash = new Hashtable();
			DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribIdList.toArray(), 8));
			Iterator it = attributeDO.getRows("ADSMAttributeDetails");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				attributeProps.add(MultiDCUtil.getProps(r));
				String tableName = (String) r.get("TABLE_NAME");
				// Column names are grouped per table name.
				ArrayList columns = (ArrayList) attributeListHash.get(tableName);
				if (columns == null) {
					columns = new ArrayList();
					attributeListHash.put(tableName, columns);
				}
				columns.add(r.get("ATTRIB_COLUMN_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected ArrayList getObjIdList() {
		// This also sets objClass, which addRow needs for its queue.
		objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
		ArrayList objectIds = new ArrayList();
		objectIds.add(objClass.getId());
		return objectIds;
	}

	@Override
	public void addRow(Properties prop) {
		// attributeProps must have been loaded by initAttributeList, and queueRegID registered,
		// before rows are added.
		Hashtable tableStringMap = DBStringTransformerUtil.getReportRows(prop, attributeProps, "", new Properties(), new Properties(), rb);
		QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableStringMap);
	}

	/**
	 * Posts the rows queued so far and closes the queue registration.
	 */
	public void completedAction() {
		// Rows are posted before the registration is removed. queueRegID is then cleared so the
		// closed id is not reused.
		QueueHandler.getInstance().postNativeData(queueRegID);
		QueueHandler.getInstance().deRegister(queueRegID);
		queueRegID = null;
	}

	@Override
	public boolean isCompleted() {
		return isCompleted;
	}

	@Override
	public void setIsCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	@Override
	public boolean getIsCompleted() {
		return isCompleted;
	}

	public boolean isExcludeChildOU() {
		return false;
	}

	public boolean isReturnData() {
		return false;
	}

	public boolean isDuplicateResultRow(Properties row) {
		return false;
	}

	public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
	}

	public void setNativeError(String operrmessage, Hashtable ldapresponseHt) {
	}

	public void setNativeError(String operrmessage, String errmessage, Hashtable ldapresponseHt) {
	}

	@Override
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	@Override
	public Properties getNativeStatusProps() {
		return nativeStatusProperties;
	}

	@Override
	public boolean getIsBulkMgmt() {
		return isBulkMgmt;
	}

	public void setIsCreationSuccess() {
	}

	public boolean getIsCreationSuccess() {
		// Only a stored Boolean true counts; before doAction the properties are null and this
		// returns false.
		return nativeStatusProperties != null && Boolean.TRUE.equals(nativeStatusProperties.get("isSuccess"));
	}

	public void setStatusMsgForResponse(HttpServletRequest request) {
	}

	public void reInit() {
	}

	public String getRusMessage() {
		return null;
	}

	public void setRusMessage(String rusMessage) {
	}

	public void setSingleUserErrorMessage(String errorMessage) {
	}

	public void setFieldValueList(Properties fieldValue) {
	}

	public void setIsAuthorizedDomain(boolean isAuthorizedDomain) {
	}

	public boolean getIsAuthorizedDomain() {
		return true;
	}
}
