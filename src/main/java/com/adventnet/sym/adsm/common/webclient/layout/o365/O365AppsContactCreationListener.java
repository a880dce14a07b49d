/*
 * Creates an Office 365 contact from submitted form data and records the outcome in
 * nativeStatusProperties, which getNativeStatusProps hands back. doAction stores the request
 * context in inherited fields and then calls createContact. createContact loads the tenant config
 * and calls initAttributeIAMValues, which sorts the form attributes into three parameter lists. It
 * creates the contact from the first list, then applies the other two lists to the new contact's
 * identity. attributeList is shared by all three lists, so each parameter name is sent at most
 * once. A custom script captured from the form runs only after full success, and its output is
 * appended to the message.
 */
package com.adventnet.sym.adsm.common.webclient.layout.o365;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcContactCreationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcFields;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteNamingFormat;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CustomScript;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Creates a contact in Office365
 */
public class O365AppsContactCreationListener extends O365AppsUserCreationListener {
	/**
	 * Parameters sent when the contact is created. Each entry is a Properties object with
	 * PARAMETER and VALUE keys, and each VALUE carries a type prefix such as "S:".
	 */
	ArrayList<Properties> attribListToNativeNewContact = null;
	/**
	 * Parameters applied through O365MgmtUtil.modifyContact once the contact exists and its
	 * identity is known.
	 */
	ArrayList<Properties> attribListToNativeModifyContact = null;
	/**
	 * Parameters applied through modifyMailContact; only HiddenFromAddressListsEnabled is routed
	 * here.
	 */
	ArrayList<Properties> attribListToNativeModifyMailContact = null;
	/**
	 * Holds "customScriptDetails" mapped to the script's Properties once a script attribute is
	 * processed; it is reset on each initAttributeIAMValues call.
	 */
	Properties customScript =  null;
	Integer o365UserCreationType = 0;
	/**
	 * Name of the Base Table, which needs to be registered to get the records added/modified.
	 */
	protected String baseTableName="O365Contacts";
	/**
	 * Name of the Object class.
	 */
	protected String objectClass = "o365contact";
	/**
	 * Passed to initAttributeList in createContact before the queue registration.
	 */
	private static final int O365_CONTACT_FROM_AD_USER_REPORT_ID = 8063;
	private static Logger logg=Logger.getLogger("ADMangLogger");

	/**
	 * This is the entry point called by the framework to do the actual action.
	 */
	@Override
	public void doAction(Long creationId, String domainName,
			FcLayout executeLayout, FcFormDataContainer fromClientData,
			FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) 
	{  
		// Copies the call context into inherited fields that createContact and
		// initAttributeIAMValues read; adData is not kept.
		this.creationId             = creationId;
		this.domainName             = domainName;
		this.executeLayout			= executeLayout;
		this.fromClientData         = fromClientData;
		this.userData               = userData;
		this.fcIamApps				= fcIamApps;
		this.loginId				= loginId;
		// A fresh Properties for each call, so status from an earlier run is never reported again.
		nativeStatusProperties		= new Properties();
		// A null layout sets the inherited isBulkMgmt flag.
		if(this.executeLayout == null){
			isBulkMgmt=true;
		}

		createContact();
	}

	/**
	 * Creates the contact in Office 365
	 */
	private void createContact() {
		// Lists are rebuilt for every call; attributeList tracks parameter names across all three
		// lists.
		attribListToNativeNewContact = new ArrayList<Properties>();
		attribListToNativeModifyContact = new ArrayList<Properties>();
		attribListToNativeModifyMailContact = new ArrayList<Properties>();
		attributeList 		 		= new ArrayList();
		auditList			 		= new ArrayList();
		// Defaults to failure with an empty message, so the early return below reports failure
		// with the credentials text.
		nativeStatusProperties.put("isSuccess", false);
		nativeStatusProperties.put("message", "");
		boolean isSuccess = false;
		// Collects extra detail from the O365MgmtUtil calls; a non-empty message is appended to
		// the main message at the end.
		Properties additionalNativeStatusProperties = new Properties();
		additionalNativeStatusProperties.put("message", "");
		Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName, loginId);
		// Without config for this domain and login, nothing is queued or created.
		if(o365ConfigProp == null) {
			nativeStatusProperties.put("message", rb.getString("admp.mgmt.fc_layout.no_office365_credentials"));
			return;
		}
		// The tenant is identified by the config's "username" property.
		String o365TenantId = o365ConfigProp.getProperty("username");
		// Must run before addNewContact because it fills the three parameter lists.
		initAttributeIAMValues(o365ConfigProp);
		initAttributeList(O365_CONTACT_FROM_AD_USER_REPORT_ID);
		// Registers for queue updates on the O365Contacts object class; addRow later uses
		// queueRegID.
		queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(), attributeListHash);
		// Only the creation list is sent here; the other attributes need the contact to exist
		// first.
		boolean isContactCreated = O365MgmtUtil.addNewContact(nativeStatusProperties, o365TenantId, attribListToNativeNewContact, rb,additionalNativeStatusProperties);
		if(isContactCreated) {
			additionalNativeStatusProperties.put("message", "");
			// Follow-up changes need the identity found under contactIdentity after creation;
			// without it the result is a partial failure.
			String contactIdentity = nativeStatusProperties.getProperty("contactIdentity");
			if(contactIdentity != null && contactIdentity != "") {
				Properties attribProp = new Properties();
				// The Identity parameter is appended to a list only when that list already has
				// entries, so an empty list makes no call and counts as success.
				attribProp.put("PARAMETER", "Identity");
				attribProp.put("VALUE", "S:"+contactIdentity);
				boolean isContactModified = true;
				if(attribListToNativeModifyContact.size() > 0) {
					attribListToNativeModifyContact.add(attribProp);
					isContactModified = O365MgmtUtil.modifyContact(nativeStatusProperties, o365TenantId, attribListToNativeModifyContact, rb, additionalNativeStatusProperties);
				}
				boolean isMailContactModified = true;
				if(attribListToNativeModifyMailContact.size() > 0) {
					attribListToNativeModifyMailContact.add(attribProp);
					isMailContactModified = O365MgmtUtil.modifyMailContact(nativeStatusProperties, o365TenantId, attribListToNativeModifyMailContact, rb, additionalNativeStatusProperties);
				}
				// Example: the contact is created but modifyContact fails, so the message is
				// partial_failure, isSuccess stays false, and the script does not run.
				if(isContactModified && isMailContactModified) {
					nativeStatusProperties.put("message", rb.getString("admp.mgmt.office365.contact_creation.success"));
					nativeStatusProperties.put("isSuccess", true);
					isSuccess = true;
				}
				else{
					nativeStatusProperties.put("message", rb.getString("admp.mgmt.office365.contact_creation.partial_failure"));
					nativeStatusProperties.put("isSuccess", false);
				}
			}
			else {
				nativeStatusProperties.put("message", rb.getString("admp.mgmt.office365.contact_creation.partial_failure"));
				nativeStatusProperties.put("isSuccess", false);
			}
		}
		else {
			nativeStatusProperties.put("message", rb.getString("admp.mgmt.office365.contact_creation.failure"));
			nativeStatusProperties.put("isSuccess", false);
		}
		// Appends the extra detail after the main message, separated by a space.
		if(additionalNativeStatusProperties.getProperty("message") != "") {
			nativeStatusProperties.put("message", nativeStatusProperties.getProperty("message")+" "+additionalNativeStatusProperties.getProperty("message"));
		}
		// The custom script runs only when creation and both modifications succeeded.
		if (isSuccess){
			String customScriptResult = "";
			// customScript has entries only if initAttributeIAMValues processed a
			// customScriptDetails attribute.
			if (customScript != null && customScript.size() > 0) {
				Properties customScriptProps = (Properties) customScript.get("customScriptDetails");
				if (customScriptProps.containsKey("SCRIPT_ENABLED")) {
					Boolean isScriptEnabed = (Boolean) customScriptProps.get("SCRIPT_ENABLED");
					if (isScriptEnabed) {
						String scriptCommand = (String) customScriptProps.get("SCRIPT_COMMAND");
						Long maxWaitTime = (Long) customScriptProps.get("MAX_WAIT_TIME");
						// Falls back to a wait time of 5 when MAX_WAIT_TIME is absent.
						if(maxWaitTime==null){
							maxWaitTime = (long)5;
						}
						if (scriptCommand != null && scriptCommand.trim().length() > 0) {

							// This preset text is replaced by whatever runThread returns.
							customScriptResult = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_executed_script");
							CustomScript customScript = new CustomScript(rb, maxWaitTime, scriptCommand, false, null, "admp.mgmt.cont_mgmt.cre_contacts.mgmtname.contact_creation",new JSONObject().put("OBJECT_NAME", customScriptProps.getProperty("OBJECT_NAME","")));
							customScriptResult = customScript.runThread();
							// Drops everything up to and including the "All rights reserved."
							// banner; 20 is that phrase's length.
							if(customScriptResult.indexOf("All rights reserved.")!=-1)
							{
								customScriptResult = customScriptResult.substring(customScriptResult.indexOf("All rights reserved.")+20);
							}
						}
					}
				}
			}
			// Script output, if any, is appended to the status message after a space.
			if(customScriptResult!=null && !customScriptResult.equals(""))
			{
				nativeStatusProperties.put("message", nativeStatusProperties.getProperty("message")+" "+customScriptResult);
			}
		}

	}

	@Override
	public boolean getIsBulkMgmt(){
		// Always false, whatever isBulkMgmt holds.
		return false;
	}

	@Override
	public void reInit() {

	}

	/**
	 * This intializes the contact attributes from the form values
	 */
	public void initAttributeIAMValues(Properties o365ConfigProp) {
		// prop carries domainName to getLdapVsValues; the result feeds the naming-format and macro
		// steps for mail and the script command.
		Properties prop = new Properties();
		// Reset here so a script from a previous call cannot run again.
		customScript = new Properties();
		prop.put("domainName",domainName);
		Properties ldapVsValueProps	= FcContactCreationMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
		Enumeration<FcLayoutField> e = fromClientData.elements();
		while(e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();

			Integer iamAppId = fcLayoutField.getIamAppId();
			fcLayoutField.getFcAttributeList();

			// Fields owned by the Office 365 app supply Office 365-only attributes. Fields of
			// other apps contribute only through child fields that belong to Office 365.
			if(iamAppId.intValue() == FcLayoutConstants.OFFICE_365_APPID){
				ArrayList<FcAttributes> fcAttributes = fcLayoutField.getFcAttributeList();
				for(FcAttributes fcAttribute : fcAttributes){
					String attributeName = fcAttribute.getAttribLdapName();
					Object attribValue = fcAttribute.getAttribValue();
					if("SimpleDisplayName".equalsIgnoreCase(attributeName)){
						if(attribValue != null){
							// Example: SimpleDisplayName "Ann" becomes PARAMETER SimpleDisplayName
							// with VALUE "S:Ann" in the modify list, plus an audit entry.
							addAttribValueToList("SimpleDisplayName", "S:" + attribValue.toString(), attribListToNativeModifyContact);
							auditList.add(getAuditProps(rb.getString("admp.mgmt.fc_layout.common.text_o365_simple_display_name"),attribValue));
						}
					}
					else if("Title".equalsIgnoreCase(attributeName)){
						if(attribValue != null){
							addAttribValueToList("Title", "S:" + attribValue.toString(), attribListToNativeModifyContact);
						}
					}
					else if("O365Manager".equalsIgnoreCase(attributeName)){
						if(attribValue != null){
							addAttribValueToList("Manager", "S:" + attribValue.toString(), attribListToNativeModifyContact);
							auditList.add(getAuditProps(rb.getString("admp.mgmt.fc_layout.common.text_o365_manager"),attribValue));
						}
					}
					else if("O365HiddenFromAddressListsEnabled".equalsIgnoreCase(attributeName)){
						if(attribValue != null){
							// "B:" marks a boolean value; this one goes to the mail-contact list
							// rather than the contact list.
							addAttribValueToList("HiddenFromAddressListsEnabled", "B:" + attribValue.toString(), attribListToNativeModifyMailContact);
							auditList.add(getAuditProps(rb.getString("admp.mgmt.fc_layout.common.text_o365_hide_from_exchange_online_address_lists"),attribValue));
						}
					}
				}
			}
			else {
				// Only fields with child fields are examined in this branch.
				if(fcLayoutField.getChildFieldArr() != null && fcLayoutField.getChildFieldArr().size() > 0){
					FcFields fcField = null;
					ArrayList<Long> childFieldArr	= null;
					FcIamApp fcIamApp = fcIamApps.getIamApp(iamAppId);
					childFieldArr	= fcLayoutField.getChildFieldArr();
					int length = (fcLayoutField.getChildFieldArr()).size();
					for(int i=0; i<length; i++)
					{
						// The child field is resolved through the parent's app. When the child
						// belongs to Office 365, the parent field's own attributes are the ones
						// that get mapped.
						fcField = fcIamApp.getChildFieldObject(childFieldArr.get(i));
						if(fcField != null && fcField.getIamAppId().intValue() == FcLayoutConstants.OFFICE_365_APPID) {
							ArrayList<FcAttributes> fcAttributes = fcLayoutField.getFcAttributeList();
							for(FcAttributes fcAttribute : fcAttributes){
								String attributeName = fcAttribute.getAttribLdapName();
								Object attribValue = fcAttribute.getAttribValue();
								// givenName, sn, name, mail, displayName and initials go to the
								// creation list; the other mapped attributes go to the modify
								// list.
								if("givenName".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("FirstName", "S:" + attribValue.toString(), attribListToNativeNewContact);
									}
								}
								else if("sn".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("LastName", "S:" + attribValue.toString(), attribListToNativeNewContact);
									}
								}
								else if("name".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("Name", "S:" + attribValue.toString(), attribListToNativeNewContact);
									}
								}
								else if("mail".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										// The mail value is run through FcExecuteNamingFormat with
										// the form's LDAP values before it is sent.
										addAttribValueToList("ExternalEmailAddress", "S:" + FcExecuteNamingFormat.getFormatValue(attribValue.toString(), null, ldapVsValueProps), attribListToNativeNewContact);
									}
								}
								else if("displayName".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("DisplayName", "S:" + attribValue.toString(), attribListToNativeNewContact);
									}
								}
								else if("initials".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("Initials", "S:" + attribValue.toString(), attribListToNativeNewContact);
									}
								}
								else if("l".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("City", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("co".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("CountryOrRegion", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("company".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("Company", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("department".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("Department", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("facsimileTelephoneNumber".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("Fax", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("homePhone".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("HomePhone", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("mobile".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("MobilePhone", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("info".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("Notes", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("physicalDeliveryOfficeName".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("Office", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("pager".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("Pager", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("postalCode".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("PostalCode", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("postOfficeBox".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("PostOfficeBox", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("st".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("StateOrProvince", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("streetAddress".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("StreetAddress", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("wWWHomePage".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("WebPage", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("Title".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("Title", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("telephoneNumber".equalsIgnoreCase(attributeName)){
									if(attribValue != null){
										addAttribValueToList("Phone", "S:" + attribValue.toString(), attribListToNativeModifyContact);
									}
								}
								else if("customScriptDetails".equalsIgnoreCase(attributeName) && !getisADSelected()){
									if(attribValue != null && !(attribValue.toString()).equals("")){
										Properties customScriptDetails = (Properties) attribValue;
										String scriptCommand = customScriptDetails.getProperty("SCRIPT_COMMAND");

										// The command gets the naming format first, then macro
										// parsing with audit data copied from ldapVsValueProps, or
										// an empty map when that is null.
										String nfAppliedScriptCommand= FcExecuteNamingFormat.getFormatValue(scriptCommand, null, ldapVsValueProps, true);
										ADMPMacroParser macroParser=new ADMPMacroParser(loginId, null, "admp.mgmt.fc_layout.o365_contact_creation", rb);
										macroParser.init();
										HashMap auditData = (ldapVsValueProps!=null?new HashMap(ldapVsValueProps):new HashMap());
										macroParser.setAuditData(auditData);
										nfAppliedScriptCommand=macroParser.parseMacro(nfAppliedScriptCommand,true);
										// The rewritten command replaces the original in the same
										// Properties, which createContact then reads under
										// customScriptDetails.
										customScriptDetails.put("SCRIPT_COMMAND",nfAppliedScriptCommand);
										customScript.put("customScriptDetails",customScriptDetails);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Add the attribute value to the list
	 */
	private void addAttribValueToList(String attribName, String value, ArrayList<Properties> attribList) {
		// The first value for a name wins across all three lists. Example: Title from an Office
		// 365 field added first means a later Title from a child field is skipped.
		if(!attributeList.contains(attribName)){
			Properties attribProp = new Properties();
			attribProp.put("PARAMETER", attribName);
			attribProp.put("VALUE", value);
			attribList.add(attribProp);
			attributeList.add(attribName);
		}
	}

	/**
	 * Called by the queue to update the UI properties and table map.
	 */
	@Override
	public void addRow(Properties prop) {

		// Converts a queued record into report rows using attributeProps and pushes them to the
		// queue of objClass under queueRegID. This relies on getObjIdList having set objClass.
		Properties uiProps = new Properties();

		Hashtable tableStringMap = DBStringTransformerUtil.getReportRows(prop, attributeProps,"",uiProps,new Properties(),rb);
		QueueHandler.getInstance().getQueue(this.objClass.getId()).updateData(queueRegID, tableStringMap);

	}

	@Override
	protected ArrayList getObjIdList() {
		// Sets objClass as a side effect; addRow depends on it.
		objClass=DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName);
		ArrayList objectIds = new ArrayList();
		objectIds.add(this.objClass.getId());
		return objectIds;
	}

	@Override
	public Properties getNativeStatusProps() {
		return nativeStatusProperties;
	}

	@Override
	public void setFieldValueList(Properties fieldValue) {

	}

	@Override
	public void setIsCreationSuccess() {
	}

	@Override
	public String getRusMessage() {
		return null;	
	}
	@Override
	public void setRusMessage(String string) {
	}
	@Override
	public boolean getIsCreationSuccess() {
		// Always false; the outcome is reported through nativeStatusProperties instead.
		return false;
	}

	@Override
	public void setStatusMsgForResponse(HttpServletRequest request) {
	}
	
	@Override
	public void setSingleUserErrorMessage(String appsResult) {
		
	}
}
