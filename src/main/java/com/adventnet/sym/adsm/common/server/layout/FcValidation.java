/*
 * Static validation routines for layout-driven forms: header checks for CSV and API attribute
 * lists, and the error list built for a filled FcFormDataContainer. getValidationStatusMsg drives
 * the form path: it runs template mandatory checks, then product mandatory checks only if none
 * failed, then per-field value checks and category-specific checks while fewer than
 * errorCountToBeDisplayed errors exist, and renders up to that many as numbered HTML lines. Every
 * check appends JSON objects holding a running "count" and an "errorMsg" to one shared JSONArray,
 * so the order of calls sets the numbering. Per-field checks are chosen by a field's custom regex
 * or its comma-separated validation ids, each id dispatched to a do...Validation helper that
 * returns an empty string when the value passes. Handlers for sub-tab rules are loaded by
 * reflection from the template category's MGMT_HANDLER_CLASS_NAME.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcAccountExpires;
import com.adventnet.sym.adsm.common.server.layout.component.FcDeliveryRestriction;
import com.adventnet.sym.adsm.common.server.layout.component.FcGroupScope;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcMultipleSelection;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcOrgAttribute;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class without an instance; errorCountToBeDisplayed is
 * the only field that is not final and is shared by every caller.
 */
public class FcValidation 
{
	
	/**
	 * Cap on errors: getValidationStatusMsg and hasFieldsValidValue skip further checks once the
	 * error array reaches this size, and at most this many messages are rendered. The literal 03
	 * is octal but equals 3.
	 */
	public static int errorCountToBeDisplayed = 03;
	/**
	 * Field id whose display-name check in doSimpleDisplayNameValidation is skipped when the app
	 * with OFFICE_365_APPID is listed but not selected.
	 */
	public static final Long CONTACT_CREATION_M365_DISPLAY_NAME = 22522L;
	/**
	 * Field ids used by doEmailIdValidation and doAutomaticEmailPolicyValidation: the routing
	 * address and alias checks depend on whether the enable field holds a value.
	 */
	public static final Long USER_CREATION_REMOTE_ROUTING_ADDRESS = 2078L;
	public static final Long USER_CREATION_ENABLE_REMOTE_MAILBOX = 2077L;
	/**
	 * Returns a JSON object with "status", and on failure "errorMsg" (an array of localized
	 * messages) and "extraInfo" (a hint; a later failure overwrites an earlier hint). The
	 * empty-name check and the duplicate check exclude each other, so at most one of them reports.
	 * Duplicates compare case-insensitively and each name is listed once, in the spelling of its
	 * second occurrence: ["mail","Mail","MAIL"] yields "Mail". Exceptions are printed and the
	 * object built so far is returned.
	 */
	public static JSONObject validateCSVHeader(Vector headerVector, AdventNetResourceBundle rb)
	{
		JSONObject CSVStatusObj = new JSONObject();
		JSONArray errorMsgArray = new JSONArray();
		
		try
		{	
			CSVStatusObj.put("status", true);
			if ((headerVector == null) || headerVector.isEmpty()) 
			{
				CSVStatusObj.put("status", false);
				errorMsgArray.put(rb.getString("admp.mgmt.fc_layout_error.empty_file"));
				CSVStatusObj.put("extraInfo", rb.getString("admp.mgmt.fc_layout_error.provide_both_header_and_value"));
			}
			if (FcLayoutUtil.hasEmptyValue(headerVector)) 
			{
				CSVStatusObj.put("status", false);
				errorMsgArray.put(rb.getString("admp.mgmt.fc_layout_error.empty_header_is_detected"));
				CSVStatusObj.put("extraInfo", rb.getString("admp.mgmt.fc_layout_error.remove_empty_header_and_import_again"));
			}
			else 
			{
				// Maps each lower-cased header to how many times it has been seen so far.
				Hashtable<String, Integer> ldapCountHash = new Hashtable<>();
				ArrayList duplicateHeaderList = new ArrayList(); 
				for (int i = 0; i < headerVector.size(); i++) 
				{
					String ldapName = (String)(headerVector.get(i));
					String lowerCaseLdapName = ldapName.toLowerCase();
					int count = (ldapCountHash.get(lowerCaseLdapName) == null) ? 0: (int)(ldapCountHash.get(lowerCaseLdapName));
					// Adding only when the earlier count is exactly 1 records each duplicate once,
					// on its second occurrence; third and later copies are not listed again.
					if (count == 1) {
						duplicateHeaderList.add(ldapName);
					}
					count++;
					ldapCountHash.put(lowerCaseLdapName, count);
				}
				if (!duplicateHeaderList.isEmpty()) 
				{
					StringBuilder duplicateHeaderStr = new StringBuilder();
					for(int i=0; i<duplicateHeaderList.size(); i++ )
					{
						String ldapName = (String) (duplicateHeaderList.get(i));
						if (i != 0) {
							duplicateHeaderStr.append(", ");
						}
						duplicateHeaderStr.append(ldapName);
					}
					CSVStatusObj.put("status", false);
					errorMsgArray.put(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplicate_header_is_detected"),duplicateHeaderStr.toString()));
					CSVStatusObj.put("extraInfo", rb.getString("admp.mgmt.fc_layout_error.remove_duplicate_header_and_import_again"));
				}
			}
			// errorMsg is added only when a check failed, so a passing header yields just a true
			// status.
			if(errorMsgArray.length()>0)
			{
				CSVStatusObj.put("errorMsg", errorMsgArray);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return CSVStatusObj;
	}
	
	/**
	 * Lighter check for API attribute names: fails on a null or empty vector or on an empty name,
	 * returning one message string under "errorMsg" rather than an array and stopping at the first
	 * failure; duplicates are not checked here.
	 */
	public static JSONObject validateAPIAttrNames(Vector headerVector, AdventNetResourceBundle rb){
		
		JSONObject statusObj = new JSONObject();
		JSONArray errorMsgArray = new JSONArray();
		
		try
		{	
			statusObj.put("status", true);
			if ((headerVector == null) || headerVector.isEmpty()) 
			{
				statusObj.put("status", false);
				statusObj.put("errorMsg", rb.getString("admp.api.mgmt.fc_layout_error.empty_user_Properties"));
				return statusObj;
			}
			if (FcLayoutUtil.hasEmptyValue(headerVector)) 
			{
				statusObj.put("status", false);
				statusObj.put("errorMsg", rb.getString("admp.api.mgmt.fc_layout_error.empty_header_is_detected"));
				return statusObj;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return statusObj;
	}
	
	/**
	 * Overload that passes null for both configProps and the selected-app array.
	 */
	public static String getValidationStatusMsg(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, AdventNetResourceBundle rb, ArrayList<Long> mandatoryFieldsList, FcIamApps fcIamApps) 
	{
		
		return getValidationStatusMsg(templateCategoryId, fcFormDataContainer, rb, mandatoryFieldsList, fcIamApps,null,null);
	}
	
	/**
	 * Overload that passes a null selected-app array.
	 */
	public static String getValidationStatusMsg(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, AdventNetResourceBundle rb, ArrayList<Long> mandatoryFieldsList, FcIamApps fcIamApps, Properties configProps) {
		
		return getValidationStatusMsg(templateCategoryId, fcFormDataContainer, rb, mandatoryFieldsList, fcIamApps, configProps, null);
	}
	
	/**
	 * Overload that passes null configProps.
	 */
	public static String getValidationStatusMsg(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, AdventNetResourceBundle rb, ArrayList<Long> mandatoryFieldsList, FcIamApps fcIamApps, JSONArray selectedIamAppsJsonArray) {
		
		return getValidationStatusMsg(templateCategoryId, fcFormDataContainer, rb, mandatoryFieldsList, fcIamApps,null,selectedIamAppsJsonArray);
	}
	
	/**
	 * Builds the user-facing error text for a filled form and returns "" when every check passes.
	 * configProps and selectedIamAppsJsonArray may be null; the array only matters for the
	 * shared-mailbox category, where null is treated like a selection containing
	 * ACTIVE_DIRECTORY_APPID. Any exception is printed and the text built so far is returned.
	 */
	public static String getValidationStatusMsg(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, AdventNetResourceBundle rb, ArrayList<Long> mandatoryFieldsList, FcIamApps fcIamApps, Properties configProps, JSONArray selectedIamAppsJsonArray) 
	{
		String errorMsg = "";
		try 
		{
			JSONArray errorMsgArr = new JSONArray();		
			// Product mandatory checks run only when this template pass found nothing, so the two
			// mandatory lists are never reported together.
			isTemplateMandatoryFieldsFilled(templateCategoryId, fcFormDataContainer, errorMsgArr, rb, configProps);
			if(errorMsgArr.length() == 0)
			{
				isProductMandatoryFieldsFilled(templateCategoryId, fcFormDataContainer, errorMsgArr, rb, mandatoryFieldsList,configProps);
			}
			// Value checks start only while fewer than errorCountToBeDisplayed errors exist; with
			// the cap at 3 and three empty mandatory fields, no value check runs at all.
			if (errorMsgArr.length() < errorCountToBeDisplayed)
			{
				hasFieldsValidValue(templateCategoryId, fcFormDataContainer, errorMsgArr, rb, fcIamApps, configProps);
			}
			// Shared-mailbox rules apply only to that template category and only while the cap has
			// not been reached.
			if (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0 && errorMsgArr.length() < errorCountToBeDisplayed)
			{
				isSharedMbxCreationTypeFilled(fcFormDataContainer, errorMsgArr, rb, selectedIamAppsJsonArray);
			}
			//Mail-Group layout validation
			if (errorMsgArr.length() < errorCountToBeDisplayed && (templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 )) 
			{
				isValidMailGroupLayout(templateCategoryId, fcFormDataContainer, errorMsgArr, rb, configProps);
			}
			
			// Renders at most errorCountToBeDisplayed entries as "n. message" joined by <br/>,
			// HTML-escaping each message and adding a period when it lacks one: ["Name empty",
			// "Bad mail."] gives "1. Name empty. <br/>2. Bad mail. ". The number is each entry's
			// stored "count", which every check sets to the array length plus one at insertion, so
			// numbers run 1, 2, 3.
			for(int i=0; i<errorMsgArr.length() && i<errorCountToBeDisplayed; i++)
			{
				JSONObject errorMsgObj = errorMsgArr.getJSONObject(i);
				if(i!=0)
				{
					errorMsg += "<br/>";
				}
				errorMsg+=errorMsgObj.getInt("count")+". ";
				String errMsg = errorMsgObj.getString("errorMsg");
				errorMsg+= EscapeUtil.htmlEscape(errMsg) + (((errMsg.charAt(errMsg.length()-1))!='.')?". " : " ");
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * Overload that passes null configProps.
	 */
	public static void isTemplateMandatoryFieldsFilled(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, JSONArray errorMsgArr, AdventNetResourceBundle rb)
	{
		isTemplateMandatoryFieldsFilled(templateCategoryId, fcFormDataContainer, errorMsgArr, rb, null);
	}
	
	/**
	 * Appends one error per field that is mandatory and available in the template yet reports an
	 * empty value. Emptiness is asked of the field's component with isModification, which is true
	 * only for the user-modification category. Fields the handler marks as sub-tab restricted are
	 * checked only when visible under the selected sub-tab, so a mandatory field on an unselected
	 * tab never produces an error.
	 */
	public static void isTemplateMandatoryFieldsFilled(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, JSONArray errorMsgArr, AdventNetResourceBundle rb, Properties configProps)
	{
		try 
		{
			IMgmtHandler iMgmtHandler = null;
			Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
			String className = (String)prop.get("MGMT_HANDLER_CLASS_NAME");
			// The handler class named in the category properties must expose a public static
			// no-argument getInstance; a missing class or method throws here and the catch below
			// ends the whole check with no errors added.
			Class mgmtHandlerClass = Class.forName(className);
			Method fn = mgmtHandlerClass.getMethod("getInstance", new Class[]{});
			iMgmtHandler = (IMgmtHandler)fn.invoke( null, new Object[]{});
			JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fcFormDataContainer, null);
			boolean isModification = templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0;
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while(e.hasMoreElements()) 
			{
				FcLayoutField fcField = e.nextElement();
				Long fieldId = fcField.getFieldId();
				if(fcField.getIsMandatory() && fcField.getIsAvailableInTemplate()) 
				{
					ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();
					// The LDAP name shown in the message is normally that of the first attribute;
					// for a homedrive field with a second attribute the second one is shown
					// instead.
					FcAttributes fcAttributes = fcAttributesList.get(0);
					String ldapName= fcAttributes.getAttribLdapName();
					if(ldapName.equalsIgnoreCase("homedrive")&&fcAttributesList.size()>1) 
					{
						FcAttributes fcAttributes2 = fcAttributesList.get(1);
						ldapName= fcAttributes2.getAttribLdapName();
					}
					// A field whose label equals the localized password label is reported under
					// the name "password".
					if(fcField.getAttribDisplayText().equalsIgnoreCase(rb.getString("usermanagement.SingleUser.password")))
					{
						ldapName = "password";
					}
					if(iMgmtHandler.isSubTabRestrictedField(fieldId)) 
					{
						if(iMgmtHandler.isAvailableUnderSelectedSubTab(fieldId, selectedSubTabDetails)) 
						{
							if(fcField.getIComponent().hasEmptyValue(isModification)) 
							{
								JSONObject errorMsgObj = new JSONObject();
								errorMsgObj.put("count", errorMsgArr.length()+1);
								String errorMsg =  MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.cannot_leave_mandatory_field_of_ldapName_empty"), fcField.getAttribDisplayText(), ldapName);
								errorMsgObj.put("errorMsg", errorMsg);
								errorMsgArr.put(errorMsgObj);
							}
						}
					}
					else if(fcField.getIComponent().hasEmptyValue(isModification)) 
					{
						// Only errors from this branch carry errorLdapName; entries from the
						// sub-tab branch above lack that key.
						JSONObject errorMsgObj = new JSONObject();
						errorMsgObj.put("count", errorMsgArr.length()+1);
						String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.cannot_leave_mandatory_field_of_ldapName_empty"), fcField.getAttribDisplayText(), ldapName);
						errorMsgObj.put("errorMsg", errorMsg);
						errorMsgObj.put("errorLdapName", ldapName);
						errorMsgArr.put(errorMsgObj);
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Description : To validate scope field for Mail group layout
	 * @param templateCategoryId
	 * @param fcFormDataContainer
	 * @param errorMsgArr
	 * @param rb
	 * @param configProps
	 */
	public static void isValidMailGroupLayout(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, JSONArray errorMsgArr, AdventNetResourceBundle rb, Properties configProps)
	{
		
		try 
		{
			IMgmtHandler iMgmtHandler = null;
			Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
			String className = (String)prop.get("MGMT_HANDLER_CLASS_NAME");
			Class mgmtHandlerClass = Class.forName(className);
			Method fn = mgmtHandlerClass.getMethod("getInstance", new Class[]{});
			iMgmtHandler = (IMgmtHandler)fn.invoke( null, new Object[]{});
			JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fcFormDataContainer, null);
			if(selectedSubTabDetails.has("mailEnabled") && selectedSubTabDetails.getBoolean("mailEnabled"))
			{
				Long groupScopeFieldId = null;
				if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0  && fcFormDataContainer.containsKey(3006L))
				{
					groupScopeFieldId = 3006L;
				}
				else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0  && fcFormDataContainer.containsKey(3106L))
				{
					groupScopeFieldId = 3106L;
				}
				if(groupScopeFieldId != null)
				{
					FcLayoutField fcField = fcFormDataContainer.get(groupScopeFieldId);
					// The cast requires the scope field's component to be FcGroupScope; any other
					// component type throws ClassCastException, which the catch below prints,
					// adding no error.
					FcGroupScope groupScopeComponent = (FcGroupScope) fcField.getIComponent();
					if(!groupScopeComponent.getValue().equalsIgnoreCase("universal"))
					{
						JSONObject errorMsgObj = new JSONObject();
						errorMsgObj.put("count", errorMsgArr.length()+1);
						String errorMsg = rb.getString("admp.mgmt.fc_layout_common.warning_only_universal_group_can_be_mail_enabled");
						errorMsgObj.put("errorMsg", errorMsg);
						errorMsgArr.put(errorMsgObj);
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Checks each id in mandatoryFieldsList against the form. A sub-tab restricted field visible
	 * under the selected sub-tab is an error when it is missing from the container or empty; an
	 * unrestricted field is an error only when present and empty, so an unrestricted id missing
	 * from the layout is ignored. A null mandatoryFieldsList throws, which the catch prints.
	 */
	public static void isProductMandatoryFieldsFilled(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, JSONArray errorMsgArr, AdventNetResourceBundle rb, ArrayList<Long> mandatoryFieldsList, Properties configProps)
	{
		try 
		{
			IMgmtHandler iMgmtHandler = null;
			Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
			String className = (String)prop.get("MGMT_HANDLER_CLASS_NAME");
			Class mgmtHandlerClass = Class.forName(className);
			Method fn = mgmtHandlerClass.getMethod("getInstance", new Class[]{});
			iMgmtHandler = (IMgmtHandler)fn.invoke( null, new Object[]{});
			JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fcFormDataContainer, null);
			boolean isModification = templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0;
			for (Long fieldId : mandatoryFieldsList) 
			{
				FcLayoutField fcField = fcFormDataContainer.get(fieldId);
				if(iMgmtHandler.isSubTabRestrictedField(fieldId)) 
				{
					if(iMgmtHandler.isAvailableUnderSelectedSubTab(fieldId, selectedSubTabDetails)) 
					{
						if(fcField==null || fcField.getIComponent().hasEmptyValue(isModification)) 
						{
							JSONObject errorMsgObj = new JSONObject();
							errorMsgObj.put("count", errorMsgArr.length()+1);
							String fieldName = "";
							// A missing field has no label object, so its name is read from the
							// stored field details and the "attribDisplayText" key is resolved
							// through the resource bundle.
							if(fcField == null)
							{
								String fieldJsonObjStr = FcLayoutViewHandler.getFieldDetails(fieldId);
								JSONObject fieldJsonObj = new JSONObject(fieldJsonObjStr);
								fieldName = rb.getString(fieldJsonObj.getString("attribDisplayText"));
							}
							else
							{
								fieldName = fcField.getAttribDisplayText();
							}
							String errorMsg =  MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.cannot_leave_mandatory_field_empty"), fieldName);
							errorMsgObj.put("errorMsg", errorMsg);
							errorMsgArr.put(errorMsgObj);
						}
					}
				}
				else if(fcField!=null) 
				{
					if(fcField.getIComponent().hasEmptyValue(isModification)) 
					{
						JSONObject errorMsgObj = new JSONObject();
						errorMsgObj.put("count", errorMsgArr.length()+1);
						String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.cannot_leave_mandatory_field_empty"), fcField.getAttribDisplayText());
						errorMsgObj.put("errorMsg", errorMsg);
						errorMsgArr.put(errorMsgObj);
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shared-mailbox rules, run only when ACTIVE_DIRECTORY_APPID is among the selected apps or the
	 * selection is null. At most one error is added, returning at the first failing rule, in this
	 * order: exactly one of the remote mailbox field (4110) and mailbox server field (4031) must
	 * hold a value; with a mailbox server, alias field 4033 must not be empty; and no recipient
	 * may appear in both the accept (4043) and reject (4044) lists.
	 */
	public static void isSharedMbxCreationTypeFilled(FcFormDataContainer fcFormDataContainer, JSONArray errorMsgArr, AdventNetResourceBundle rb, JSONArray selectedIamAppsJsonArray)
	{
		
		try 
		{
			boolean isO365Selected = false;
			boolean isADSelected = false;
			
			// A null selection means no app filter was given and is treated like a selection
			// containing ACTIVE_DIRECTORY_APPID.
			if (selectedIamAppsJsonArray != null) 
			{
				for (int k = 0; k < selectedIamAppsJsonArray.length(); k++) 
				{
					if (selectedIamAppsJsonArray.getInt(k) == FcLayoutConstants.ACTIVE_DIRECTORY_APPID) {
						isADSelected = true;
					} else if (selectedIamAppsJsonArray.getInt(k) == FcLayoutConstants.OFFICE_365_APPID) {
						isO365Selected = true;
					}
				}
			}
			else{
				isADSelected = true;
			}
			
			if(!isADSelected){
				return;
			}
			
			Boolean isRemoteMbxEnabled = Boolean.FALSE;
			Boolean isMailboxEnabled = Boolean.FALSE;
			
			Long remoteMailboxFieldId =	 4110L;
			Long mailboxServerFieldId =	 4031L;
			
			FcLayoutField remoteMbxField = fcFormDataContainer.get(remoteMailboxFieldId);
			if(remoteMbxField != null && !remoteMbxField.getIComponent().hasEmptyValue()) {
				isRemoteMbxEnabled = Boolean.TRUE;
			}
			
			FcLayoutField mailboxField = fcFormDataContainer.get(mailboxServerFieldId);
			if(mailboxField != null && !mailboxField.getIComponent().hasEmptyValue()) {
				isMailboxEnabled = Boolean.TRUE;
			}
			
			// Neither field set gives the empty-type message; both set gives the conflict message
			// below.
			if(!isRemoteMbxEnabled && !isMailboxEnabled) {
				JSONObject errorMsgObj = new JSONObject();
				errorMsgObj.put("count", errorMsgArr.length()+1);
				String errorMsg = rb.getString("admp.mgmt.fc_layout_common.alert.remote_shared_mbx_empty");
				errorMsgObj.put("errorMsg", errorMsg);
				errorMsgArr.put(errorMsgObj);
				return;
			}
			
			if(isRemoteMbxEnabled && isMailboxEnabled) {
				JSONObject errorMsgObj = new JSONObject();
				errorMsgObj.put("count", errorMsgArr.length()+1);			
				String errorMsg = rb.getString("admp.mgmt.fc_layout_common.alert_cannot_create_remote_shared_mailbox_with_mail_option");
				errorMsgObj.put("errorMsg", errorMsg);
				errorMsgArr.put(errorMsgObj);
				return;
			}
			
			if(isMailboxEnabled) {
				
				//The alias field must not be empty when a mailbox is created
				FcLayoutField mailAliasField = fcFormDataContainer.get(4033L);
				// An alias field absent from the form is not required; only a present but empty
				// one fails.
				if(mailAliasField!=null){
					
					if(mailAliasField.getIComponent().hasEmptyValue())
					{
						String errorMsg =  MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.cannot_leave_mandatory_field_empty"), mailAliasField.getAttribDisplayText());
						JSONObject errorMsgObj = new JSONObject();
						errorMsgObj.put("count", errorMsgArr.length()+1);
						errorMsgObj.put("errorMsg", errorMsg);
						errorMsgArr.put(errorMsgObj);
						return;
					}
				}
			}
			
			Long acceptMessageFieldId =	 4043L;
			Long rejectMessageFieldId =	 4044L;
			
			// The overlap check runs only when both delivery restriction fields have values;
			// option values are compared case-sensitively with equals, and the first match found
			// is named by the reject option's label.
			FcLayoutField acceptMessageField = fcFormDataContainer.get(acceptMessageFieldId);
			if(acceptMessageField != null && !acceptMessageField.getIComponent().hasEmptyValue()) {
				
				FcLayoutField rejectMessageField = fcFormDataContainer.get(rejectMessageFieldId);
				
				if(rejectMessageField != null && !rejectMessageField.getIComponent().hasEmptyValue()) 
				{
					// Both components are cast to FcDeliveryRestriction; another component type
					// throws and the catch prints it, adding no error.
					FcDeliveryRestriction acceptMessageObject = (FcDeliveryRestriction) acceptMessageField.getIComponent();
					FcDeliveryRestriction rejectMessageObject = (FcDeliveryRestriction) rejectMessageField.getIComponent();
					
					ArrayList<FcOption> acceptMessageList = acceptMessageObject.getFcOptionList();
					ArrayList<FcOption> rejectMessageList = rejectMessageObject.getFcOptionList();
					
					for(int i = 0; i< acceptMessageList.size(); i++) 
					{
						for(int j = 0; j< rejectMessageList.size(); j++) 
						{
							String val1 = acceptMessageList.get(i).getValue();
							String val2 = rejectMessageList.get(j).getValue();
							
							if(val1.equals(val2)) 
							{
								String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_common.alert_mbx_same_recipient_cant_be_appear_both_accept_and_reject_messages"), rejectMessageList.get(j).getLabel());
								JSONObject errorMsgObj = new JSONObject();
								errorMsgObj.put("count", errorMsgArr.length()+1);
								errorMsgObj.put("errorMsg", errorMsg);
								errorMsgArr.put(errorMsgObj);
								return;
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Check whether the product mandatory fields of the creation layout, mapped to
	 * modification fields, are available and not hidden with empty values in the given layout
	 * @param layoutId
	 * @param rb
	 * @return
	 */
	public static String checkProductMandFieldsForCreation(Long layoutId, AdventNetResourceBundle rb)
	{
		String errorMsg ="";
		try
		{
			FcLayout fcLayout =new FcLayout(Long.valueOf(layoutId),rb);
			FcFormDataContainer modifcationTemplateContainer =new FcFormDataContainer();
			modifcationTemplateContainer.init(fcLayout);
	
			ArrayList<Long> creationMandatoryFieldsList = FcLayoutViewHandler.getMandatoryFieldsList(FcExecuteActionConstants.userCreationTemplateCategoryId);
			
			Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(FcExecuteActionConstants.userModificationTemplateCategoryId);
			Hashtable fieldDetailsForCrossCopy = FcLayoutUpdateHandler.getFieldDetailsForCrossCopy(false);
			ArrayList<Long> modificationMandatoryFieldsList = new ArrayList<Long>();
			for (int i = 0; i < creationMandatoryFieldsList.size(); i++) {
				if (fieldDetailsForCrossCopy.get(creationMandatoryFieldsList.get(i)) != null) {
					Properties newFieldProps = (Properties) fieldDetailsForCrossCopy
							.get(creationMandatoryFieldsList.get(i));
					modificationMandatoryFieldsList.add((Long) newFieldProps.get("NEW_FIELD_ID"));
				}
			}
			
			IMgmtHandler iMgmtHandler = null;
			
			String className = (String)prop.get("MGMT_HANDLER_CLASS_NAME");
			Class mgmtHandlerClass = Class.forName(className);
			Method fn = mgmtHandlerClass.getMethod("getInstance", new Class[]{});
			iMgmtHandler = (IMgmtHandler)fn.invoke( null, new Object[]{});
			// Unlike the form checks, sub-tab details here are taken from the FcLayout itself
			// rather than from a form data container.
			JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fcLayout, true);
			Enumeration<FcLayoutField> fcLayoutFieldsEnum = modifcationTemplateContainer.elements();
			String fieldNames = "";
			String mandatoryEmptyHiddenFields = "";
			for (Long fieldId : modificationMandatoryFieldsList) 
			{
				String fieldJsonObjStr = FcLayoutViewHandler.getFieldDetails(fieldId);
				JSONObject fieldJsonObj = new JSONObject(fieldJsonObjStr);
				// The message uses the field details' "fieldName" key resolved through the bundle,
				// not the field's display text.
				String fieldName = rb.getString(fieldJsonObj.getString("fieldName"));
				FcLayoutField fcField = modifcationTemplateContainer.get(fieldId);
				if(iMgmtHandler.isSubTabRestrictedField(fieldId)) 
				{
					if(iMgmtHandler.isAvailableUnderSelectedSubTab(fieldId, selectedSubTabDetails)) 
					{
						if(fcField==null)
						{
							// Names are joined with a bare comma and no space, giving "A,B".
							if (!fieldNames.isEmpty())
							{
								fieldNames+=",";
							}
							fieldNames += fieldName;
							continue;
						}
						if (fcField.getIComponent().hasEmptyValue() && fcField.getIsHidden()) 
						{
							if (!mandatoryEmptyHiddenFields.isEmpty()) 
							{
								mandatoryEmptyHiddenFields += ",";	
							}
							mandatoryEmptyHiddenFields += fieldName;
						}
					}
				}
				else
				{
					if(fcField==null)
					{
						if (!fieldNames.isEmpty())
						{
							fieldNames+=",";
						}
						fieldNames += fieldName;
						continue;
					}
					if (fcField.getIComponent().hasEmptyValue() && fcField.getIsHidden()) 
					{
						if (!mandatoryEmptyHiddenFields.isEmpty()) 
						{
							mandatoryEmptyHiddenFields += ",";	
						}
						mandatoryEmptyHiddenFields += fieldName;
					}
				}
			}
			if (!fieldNames.isEmpty()) 
			{
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_common.alert_field_is_mandatory_missing_cross_copy_creation"), fieldNames);
			}
			else
			{
				if (!mandatoryEmptyHiddenFields.isEmpty()) 
				{
					errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_common.alert_field_is_hidden_mandatory_empty_cross_copy_creation"), mandatoryEmptyHiddenFields);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return errorMsg;
	}
	
	
	
	/**
	 * Runs value checks for every field in the container, appending one entry per failed check. A
	 * field with a non-empty custom regex is checked only against that regex; otherwise its
	 * comma-separated validation ids, merged with those of its child fields, select helpers
	 * through the switch below. Ids without a case, and id 25, produce no error. A non-numeric id
	 * token throws NumberFormatException, which the outer catch prints, ending checks for all
	 * remaining fields.
	 */
	public static void hasFieldsValidValue(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, JSONArray errorMsgArr, AdventNetResourceBundle rb, FcIamApps fcIamApps, Properties configProps) 
	{
		try 
		{
			Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
			String className = (String)prop.get("MGMT_HANDLER_CLASS_NAME");
			Class mgmtHandlerClass = Class.forName(className);
			Method fn = mgmtHandlerClass.getMethod("getInstance", new Class[]{});
			IMgmtHandler iMgmtHandler = (IMgmtHandler)fn.invoke( null, new Object[]{});
			
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while(e.hasMoreElements()) 
			{
				FcLayoutField fcField = e.nextElement();
				ArrayList<Integer> vaildationIdList = new ArrayList<Integer>();
				String customValRegex = fcField.getCustomValRegex();
				if(customValRegex !=null && !customValRegex.isEmpty())
				{
					String value;
					// FcLogonName yields a JSON object whose "value" key holds the text; every
					// other component must yield a String here or the cast throws.
					if(fcField.getIComponent() instanceof FcLogonName) {
						JSONObject valueJSON = (JSONObject) fcField.getIComponent().getValueForValidation();
						value = valueJSON.getString("value");
					} else {
						value = (String) fcField.getIComponent().getValueForValidation();
					}
					// Empty values skip the regex, leaving emptiness to the mandatory checks.
					if (!value.isEmpty())
					{
						Pattern pattern = Pattern.compile(customValRegex);
						Matcher matcher = pattern.matcher(value);
						// find() accepts a match anywhere in the value, so a custom regex must use
						// ^ and $ to constrain the whole string: "[0-9]+" passes "ab1".
						if (!matcher.find()) 
						{
							JSONObject errorMsgObj = new JSONObject();
							errorMsgObj.put("count", errorMsgArr.length() + 1);
							errorMsgObj.put("errorMsg", fcField.getCustomValErrorMsg());
							errorMsgArr.put(errorMsgObj);
						}
					}
				}
				else
				{
					
					String validationIdsStr = fcField.getValidationIds();
					// The cap is checked before gathering a field's ids, but once gathered all of
					// them run, so one field can push the array past errorCountToBeDisplayed;
					// getValidationStatusMsg trims the surplus when rendering.
					if(validationIdsStr != null && !validationIdsStr.equals("") && errorMsgArr.length() < errorCountToBeDisplayed)
					{
						String[] validationIdsArr = validationIdsStr.split(",");
						if(validationIdsArr != null) 
						{
							for(int i = 0; i < validationIdsArr.length; i++) 
							{
								vaildationIdList.add(Integer.valueOf(validationIdsArr[i]));
							}
						}
						ArrayList<Long> childFieldsList = fcField.getChildFieldArr(); 
						if(childFieldsList != null) 
						{
							for(Long childFieldId : childFieldsList) 
							{
								// Each child id contributes its validation ids once; an id already
								// present from the parent or an earlier child is not added again.
								// fcIamApps must be non-null whenever a field has children, since
								// it is used here without a check.
								FcFields fcFields = fcIamApps.getChildLayoutFieldObject(childFieldId);
								validationIdsStr = fcFields.getValidationIds();
								if(validationIdsStr != null && !validationIdsStr.equals("") && errorMsgArr.length() < errorCountToBeDisplayed ) 
								{
									validationIdsArr = validationIdsStr.split(",");
									if(validationIdsArr != null) 
									{
										for(int i=0; i < validationIdsArr.length; i++) 
										{
											Integer childValidationId = Integer.valueOf(validationIdsArr[i]);
											if(!vaildationIdList.contains(childValidationId)) 
											{
												vaildationIdList.add(childValidationId);
											}
										}
									}
								}
							}
						}
						// One value is computed per field and shared by all its checks; each
						// helper casts it to the type it expects (String, JSONObject, Long,
						// Boolean or a list), so an id attached to a field with another value type
						// throws and stops checks for the remaining fields, unless that helper
						// catches it.
						Object value = fcField.getIComponent().getValueForValidation();
						for (int id : vaildationIdList) 
						{
							String errorMsg = "";
							switch (id) 
							{
							case 1: //MAIL ALIAS VALIDATION
								errorMsg = doMailAliasValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 2: //EMAIL VALIDATION
								errorMsg = doEmailValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 3: //SIMPLE DISPLAY NAME VALIDATION
								errorMsg = doSimpleDisplayNameValidation(fcField.getAttribDisplayText(), value, rb, fcField, fcIamApps);
								break;
							case 4: //SAM ACCOUNT NAME VALIDATION
								errorMsg = doSamAccountNameValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 6: //UAC GROUPING VALIDATION
								errorMsg = doUACGroupingValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 7: //EMPLOYEEID VALIDATION
								errorMsg = doEmployeeIdValidation(fcField.getMaxLen(), fcField.getAttribDisplayText(), value, rb);
								break;	
							case 8: //HOME FOLDER VALIDATION
								errorMsg = doHomeFolderValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 9: //STORAGE LIMITS VALIDATIONS
								errorMsg = doStorageLimitsValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, rb);
								break;
							case 11: // EXCH UM POLICY VALIDATION
								errorMsg = doExchUMPolicyValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, rb);
								break;
							case 12: // SAM ACCOUNT NAME LENGTH VALIDATION
								errorMsg = doSamAccountNameLengthValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 13:  // EMAIL ID Validation
								errorMsg = doEmailIdValidation(fcField.getAttribDisplayText(), value, rb, fcFormDataContainer, fcField);
								break;
							case 14: // Automatic E-mail Address Validation
								errorMsg = doAutomaticEmailPolicyValidation(templateCategoryId, fcFormDataContainer, fcField, value, rb);
								break;
							case 15: // Logon Name Validation
								errorMsg = doLogonNameValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 16: // Message Size validation
								errorMsg = doMessageSizeValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 17: 	// Recipient Limits Validation
								errorMsg = doRecipientLimitsValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 18:	//Proxy address validation
								errorMsg = doProxyAddressValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 19:	//Proxy Address validation with EUM
								errorMsg = doProxyAddressWithEumValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 20:	// URI SIP Validation
								errorMsg = doSIPURIValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 21: 	// Lync Telephony validation
								errorMsg = doLyncTelephonyValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 22:    // Lync initials Validation
								errorMsg = doInitialsValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 23:		// Lync Remote Control Validation
								errorMsg = doLcsRemoteControlValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 25:
								errorMsg = "";
								break;
							case 26:
								errorMsg = doLengthValidation(fcField.getMaxLen(), fcField.getAttribDisplayText(), value, fcField.getFieldId(), rb);
								break;	
							case 27:
								errorMsg = doO365NamingValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, rb);
								break;
							case 28:
								// Cases 28, 29, 32, 33 and 34 pass plain strings that
								// doO365CustomValidation treats as sets of forbidden characters,
								// not as regexes, so the brackets and backslashes in them are
								// themselves forbidden characters.
								errorMsg = doO365LogonNameOrEMailValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, rb, "[\\!#$%&*+/=?^`{ }]");
								break;
							case 29:
								errorMsg = doO365LogonNameOrEMailValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, rb, "\\%&*+/=?'{}|<>();:,[]\" ");
								break;
							case 30:
								// Cases 30 and 31 require each value to match one of three
								// whole-string forms: text containing a %...% token; an smtp: or
								// SMTP: prefix followed by a dotted local part, @ and a dotted
								// domain; or any other prefix:rest pair with exactly one colon,
								// such as "sip:a@b".
								errorMsg = doO365CustomValidationWithRegex(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, "^((.)*([%].+[%])+(.)*)$|^((smtp:|SMTP:)[A-Za-z0-9_!#~$-]+([\\.][A-Za-z0-9_!#~$-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+)$|^(((?!smtp:))(?!SMTP:)([^:]+:)[^:]+)$", rb);
								break;
							case 31:
								errorMsg = doO365CustomValidationWithRegex(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, "^((.)*([%].+[%])+(.)*)$|^((smtp:|SMTP:)[A-Za-z0-9_!#~$-]+([\\.][A-Za-z0-9_!#~$-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+)$|^(((?!smtp:))(?!SMTP:)([^:]+:)[^:]+)$", rb);
								break;
							case 32:
								// Case 32 checks only the text after the first colon: "smtp:a@b"
								// is checked as "a@b"; with no colon, indexOf gives -1 and
								// substring(0) keeps the whole value.
								errorMsg = doO365CustomValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), (((String) value).substring((((String) value).indexOf(":")) + 1)), "\\%&*+/=?'{}|<>();:,[]\" ", rb);
								break;
							case 33: 
								// Case 33 first caps the length at 19 and runs the character check
								// only if the length passes.
								errorMsg = doO365LengthValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, 19, rb);
								if(errorMsg.length() == 0) 
								{
									errorMsg = doO365CustomValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, "[\\\"|,/:<>+=;?*]", rb);
								}
								break;
							case 34:
								errorMsg = doO365CustomValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, "[\\!#$%&*+/=?^`{}|~<>()';:,]\"@ ", rb);
								break;
							case 37:
								errorMsg = doRemoteMailboxValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, rb);
								break;
							case 43:
								// Requires the component to be FcAccountExpires so its format type
								// can be passed to the date check.
								errorMsg = doAccountExpiresvalidation(value, rb, ((FcAccountExpires) fcField.getIComponent()).getFormatType());
								break;
							case 44:
								errorMsg = doIsPositiveIntegerValidation(value, fcField.getAttribDisplayText(), rb);
								break;
							case 45:
								errorMsg = doUserPhotoValidation(templateCategoryId, fcFormDataContainer, fcField.getAttribDisplayText(), value, rb);
								break;
							case 46:
								errorMsg = doO365DirSyncValidation(value, rb, fcIamApps);
								break;
							case 47:
								errorMsg = doIsIntegerValidation(value, fcField.getAttribDisplayText(), rb);
								break;
							case 48:
								errorMsg = doLyncPINValidation(value, rb);
								break;
							case 53 :
								errorMsg = doTurkishNationNumValidation(fcField.getAttribDisplayText(), value, rb);
								break;
							case 57 :
								errorMsg = doTemplateVsUserDataValidation(fcField, rb);
								break;
							case 58 :
								errorMsg = doTelephoneValidation(fcField, value, rb);
								break;
							case 59 :
								errorMsg = doO365StorageLimitsValidation(value, rb);
								break;
							// Telephone number length validation
							case 60 :
								errorMsg = doTelephoneLenValidation(fcField, value, rb);
								break;
							default:
								break;
							}
							if (!errorMsg.equals("")) 
							{
								JSONObject errorMsgObj = new JSONObject();
								errorMsgObj.put("count", errorMsgArr.length() + 1);
								errorMsgObj.put("errorMsg", errorMsg);
								errorMsgArr.put(errorMsgObj);
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Description: This method is used to populate error message for telephone when the length exceeds the 64 character limit
	 * 
	 * @param fcfield
	 * @param value
	 * @param rb
	 * @return String
	 */
	public static String doTelephoneLenValidation(FcLayoutField fcfield, Object value, AdventNetResourceBundle rb) {
		
		String errorMsg = "";
		String telePhone_Number = (String) value;
		if (telePhone_Number.trim().length()>64) {
			errorMsg = MessageFormat.format(rb.getString("admp.layout.telephone_length"), fcfield.getAttribDisplayText());
		}
		return errorMsg;
	}
	
	/**
	 * Validates a telephone number as digits only, or against the configured formats
	 * where X stands for a digit. Returns an empty string if the value is valid.
	 */
	public static String doTelephoneValidation(FcLayoutField fcfield, Object value, AdventNetResourceBundle rb) {
		String errorMsg = "";
		String telePhone_Number = (String) value;
		telePhone_Number = telePhone_Number.trim();
		if (telePhone_Number.equals("")) {
			return errorMsg;
		}
		if (!(fcfield.getFcValidationDetails().getIsNumbers())) {
			if (fcfield.getFcValidationDetails().getFormat() == null || fcfield.getFcValidationDetails().getFormat().size() == 0) {
				errorMsg = "";
			} else {
				ArrayList<String> format = fcfield.getFcValidationDetails().getFormat();
				boolean status = true;
				for (int index = 0; index < format.size(); index++) {
					status = true;
					// Each format is trimmed before comparing and status is reset per format; the
					// loop breaks on the first full match, leaving status true, so the error
					// appears only when no format matched.
					format.set(index, format.get(index).trim());
					if (format.get(index).length() == telePhone_Number.length()) {
						for (int i = 0; i < telePhone_Number.length(); i++) {
							if (format.get(index).charAt(i) == 'X' || format.get(index).charAt(i) == 'x') {
								if (!(Pattern.matches("[0-9]", telePhone_Number.charAt(i) + ""))) {
									status = false;
									break;
								}
							} else {
								if (format.get(index).charAt(i) != telePhone_Number.charAt(i)) {
									status = false;
									break;
								}
							}
						}
						if (status) {
							break;
						}
					} else {
						status = false;
					}
				}
				if (!status) {
					errorMsg = MessageFormat.format(rb.getString("admp.layout.telephone_validation.format"), fcfield.getAttribDisplayText(), format);
				}
			}
		} else {
			if (!(Pattern.matches("^[0-9]+$", telePhone_Number))) {
				errorMsg = MessageFormat.format(rb.getString("admp.layout.telephone_validation.only_numbers"), fcfield.getAttribDisplayText());
			}
		}
		return errorMsg;
	}
	
	/**
	 * For component id 61, the FcOrgAttribute component's typed value must equal one of its option
	 * values, compared ignoring case; any exception is printed and the message built so far is
	 * returned.
	 */
	public static String doTemplateVsUserDataValidation(FcLayoutField fcfield, AdventNetResourceBundle rb) {
		String errorMsg = "";
		boolean isValueInOptionList = false;
		try {
			Long componentId = fcfield.getComponentId();
			if (componentId.intValue() == 61) {	// 61 Indicates FcOrgAttribute component
				FcOrgAttribute userC = (FcOrgAttribute) fcfield.getIComponent();
				ArrayList<FcOption> optionValues = userC.getFcOptionList();
				String userTypedValue = userC.getUserTypedValue();
				for (int ind = 0; ind < optionValues.size(); ind++) {
					FcOption option = optionValues.get(ind);
					if (option.getValue().equalsIgnoreCase(userTypedValue)) {
						isValueInOptionList = true;
						break;
					}
				}
			}
			if (!isValueInOptionList) {
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.template_value_should_be_matched"), fcfield.getAttribDisplayText());
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * @param fieldName -> fieldName whose value need to validated
	 * @param val -> the data need to be validate
	 * @return : It returns the error message if the turkish TR ID number is invalid
	 * 			 if Valid data , it returns empty string
	 */
	public static String doTurkishNationNumValidation(String fieldName, Object val, AdventNetResourceBundle rb) {
		String errorMsg = "";
		boolean isValidTurkishPhone = false;
		String value = val.toString();
		try {
			Long.parseLong(value);
			if (value.length() == 11 ) {
				int digits[] = new int[value.length()];
				for ( int i = 0; i < value.length(); i++ ) {
					digits[i] = value.charAt(i) - '0';
				}
				if (digits[0] != 0 ) {								//Should not start with 0
					int calc01 = (digits[0] + digits[2] + digits[4] + digits[6] + digits[8]) * 7;
					int calc02 = digits[1] + digits[3] + digits[5] +digits[7];
					int calc03 = calc01 - calc02;
					// floorMod keeps the result in 0 to 9 even when calc03 is negative: for -3 it
					// gives 7, where % would give -3 and never equal a digit.
					int calc04 = Math.floorMod(calc03, 10);
					if ( calc04 == digits[9] ) {
						int calc05 = digits[0] + digits[1] + digits[2] + digits[3] + digits[4] + digits[5] + digits[6] +digits[7] +
										digits[8] + digits[9];
						int calc06 = calc05 % 10;
						if ( calc06 == digits[10] ) {
							isValidTurkishPhone = true;
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("Turkish National Number entry is not numeric");
		}
		if (isValidTurkishPhone == false) {
			errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.not_valid_turkish_national_number"), fieldName);
		}
		return errorMsg;
	}
	
	/**
	 * Applies only to JSON values: when manual PIN entry is selected, the whole PIN must be 4 to
	 * 24 digits. Non-JSON values pass, and a missing key throws JSONException, which is caught,
	 * returning "".
	 */
	public static String doLyncPINValidation(Object value, AdventNetResourceBundle rb) {
		String errorMsg = "";
		try {
			if (value instanceof JSONObject){
				JSONObject valueObj = (JSONObject) value;
				String pinValue =  valueObj.getString("pinValue");
				boolean isManualPinSelected = valueObj.getBoolean("isManualPinSelected");
				String regexVal = "[0-9]{4,24}";
				if (isManualPinSelected && !pinValue.matches(regexVal)) {
					errorMsg =  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_invalid_lync_pin"), new Object[0]);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * Overload that selects the built-in date patterns by passing "-" as the format.
	 */
	public static String doAccountExpiresvalidation(Object val, AdventNetResourceBundle rb) {
		return doAccountExpiresvalidation(val, rb, "-");
	}
	
	//Account Expires value should be 0, -1, a number, or a date in the given format type
	/* 
	without a format type, the accepted date formats are:
	mm-dd-yyyy   -> "^(1[0-2]|0[1-9])-(3[01]|[12][0-9]|0[1-9])-[0-9]{4}$"
	yyyy/mm/dd -> "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9])$"   
	yyyy-mm-dd HH:mm:ss -> "^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$"
	yyyy/mm/dd HH:mm:ss -> "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$"
	yyyy/mm/dd hh:mm:ss AM/PM -> "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9] ([AaPp][Mm])$"
	*/
	
	public static String doAccountExpiresvalidation(Object val, AdventNetResourceBundle rb, String format) 
	{
		String errorMsg = "";
		Long longVal = -1L;
		// The String cast happens before the try, so a non-String value throws to the caller
		// instead of producing a message.
		String value = (String)val;
		if (value == null || (value != null && value.equals(""))) 
		{
			return errorMsg;
		}
		try 
		{
			if (!(value.equals("0") || value.equals("-1"))) {
				if (format == null || format.equals("-")) 
				{
					String regex = "^(1[0-2]|0[1-9])-(3[01]|[12][0-9]|0[1-9])-[0-9]{4}$";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(value);
					String regex1 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9])$";
					Pattern pattern1 = Pattern.compile(regex1);
					Matcher matcher1 = pattern1.matcher(value);
					String regex2 = "^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$";
					Pattern pattern2 = Pattern.compile(regex2);
					Matcher matcher2 = pattern2.matcher(value);
					String regex3 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$";
					Pattern pattern3 = Pattern.compile(regex3);
					Matcher matcher3 = pattern3.matcher(value);
					String regex4 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9] ([AaPp][Mm])$";
					Pattern pattern4 = Pattern.compile(regex4);
					Matcher matcher4 = pattern4.matcher(value);
					boolean matchFound = false;
					if (matcher.matches())
					{
						matchFound = true;
					}
					else if (matcher1.matches())
					{
						matchFound = true;
					}
					else if (matcher2.matches())
					{
						matchFound = true;		
					}
					else if(matcher3.matches())
					{
						matchFound = true;
					}
					else if(matcher4.matches())
					{
						matchFound = true;
					}
					else 
					{
						longVal = Long.valueOf(value);
					}
				} 
				else 
				{
					String regex = DateTimeUtil.regexConstructor(format);
					// A second pattern is built from the format with every '/' replaced by '-', so
					// a value using '-' where the format has '/' also passes.
					String regex1 = DateTimeUtil.regexConstructor(format.replaceAll("/", "-"));
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(value);
					Pattern pattern1 = Pattern.compile(regex1);
					Matcher matcher1 = pattern1.matcher(value);
					boolean matchFound = false;
					if (matcher.matches() || matcher1.matches()) 
					{
						matchFound = true;
					} 
					else
					{
						longVal = Long.valueOf(value);
					}
				}
			}
			
			
		} 
		catch (Exception e) 
		{
			if (format == null || format.equals("-")) 
			{
				errorMsg = rb.getString("admp.mgmt.csv_import.common.statmsg.account_exp_date_format_error");
			} 
			else 
			{
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.account_exp_template_date_format_error"), format);
			}
			
		}
	
		return errorMsg;
	}
		
	
	/**
	 * Empty values pass. Otherwise every character must avoid : ; @ ( ) , < > " [ and ], checked
	 * over the whole string, so "first.last" passes and "a@b" or "x(y" fail. Lower-casing does not
	 * change which characters are allowed.
	 */
	public static String doMailAliasValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		
		String errorMsg = "";
    String regexVal = "[^:;@),<>(\"\\u005D\\u005B]([^:;@\\u0029,<>\\u0028\"\\u005D\\u005B]*)";
		String valueStr = (String) value;
		String mailAlias=valueStr.toLowerCase();
		if(mailAlias.equals("")) {
			return errorMsg;
		}
		
		boolean isValid = mailAlias.matches(regexVal);
		if(!isValid)
		{
			
			errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error_should_not_contain_special_characters"), fieldName);
		}
		return errorMsg;
	}
	
	
	/**
	 * Empty values pass. The lower-cased value must fully match the address pattern (no ".."
	 * anywhere, a letter or digit first, then letters, digits and listed symbols, @, and dotted
	 * domain parts) or contain a %...% naming token.
	 */
	public static String doEmailValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		
		String errorMsg = "";
        String valueStr = (String) value;
        String emailRegex = "(?!.*[.]{2})[a-z0-9]([a-z0-9_:.!#?=~/$%^&*+{}|'`-]*)@([a-z0-9_-]*)((\\.[a-z0-9-]*)*)";
        String validNamingFormatRegex = "(.)*([%].+[%])+(.)*";
  		String emailToValidate = valueStr.toLowerCase();
	    if (emailToValidate.equals("")) {
	    	return errorMsg;
	    }
		  
	    boolean isValid = true;    
	    
	    if (!(emailToValidate.matches(emailRegex) || emailToValidate.matches(validNamingFormatRegex))){
	    	isValid = false;
	    }
	    else if (!emailToValidate.matches(emailRegex) && emailToValidate.matches(validNamingFormatRegex)) { //Matching only the naming format
	    	String tempCheck = emailToValidate.replaceAll("%", "a"); //Replacing with any character to prevent a 'user%%domain.com' kind of entry
	    	if (!tempCheck.matches(emailRegex)){
		    	isValid = false;
	    	}
	    }
	    
	    if (!isValid)
	    {
	      errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.email_is_not_valid"), fieldName, valueStr);
	     }
	    return errorMsg;
	}
	
	
	/**
	 * Fails when the trimmed value is longer than maxLen; for fields 3001 and 3101 a value
	 * containing % skips the check.
	 */
	public static String doLengthValidation(Long maxLen,String fieldName, Object value, Long fieldId, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
        String valueStr = (String) value;
        if((fieldId.longValue()==3001L || fieldId.longValue()==3101L) && valueStr.contains("%")){
        		return errorMsg;
        }
        if (valueStr.trim().length()>maxLen)
        {
        	errorMsg=MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.maxlength_limit_exceeded"),fieldName,maxLen);
        }
		return errorMsg;
	}
	
	/**
	 * Overload without form data, so the remote routing rule below never applies.
	 */
	public static String doEmailIdValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		return doEmailIdValidation(fieldName, value, rb, null, null);
	}

	/**
	 * Blank values pass. A JSON value is joined as value@domainName and a string is used as is.
	 * The address is upper-cased before matching, so the A-Z class also covers lower case;
	 * dot-separated segments of letters, digits, listed symbols and the listed Unicode ranges, an
	 * optional @ part and trailing dotted parts are allowed. A value containing a %...% token
	 * passes regardless.
	 */
	public static String doEmailIdValidation(String fieldName, Object value,
			AdventNetResourceBundle rb, FcFormDataContainer fcFormDataContainer, FcLayoutField fcField)
	{
		String errorMsg = "";
		String emailId = "";
		
		if(fcField != null) 
		{
			/* The Remote Routing Address field is validated only when
			 * the Remote Mailbox Enabled field is set.
			*/
			
			Long currentFieldId = fcField.getFieldId();
			// The routing address is skipped when the enable-remote-mailbox field is present but
			// empty; if that field is absent from the form, the address is still validated.
			if(currentFieldId.equals(USER_CREATION_REMOTE_ROUTING_ADDRESS)) 
			{
				FcLayoutField remoteMailboxEnabledField = fcFormDataContainer.get(USER_CREATION_ENABLE_REMOTE_MAILBOX);
				if(remoteMailboxEnabledField != null) 
				{				
					boolean isRemoteMBEnabled = !remoteMailboxEnabledField.getIComponent().hasEmptyValue();	
					if(!isRemoteMBEnabled) 
					{
						return errorMsg;
					}
				}
			}
		}
		
		String regExpression = "([A-Z0-9_\\u00BF-\\u1FFF\\u2C00-\\uD7FF!#?=~/$%^&*+{}|'`-]+)([\\.][A-Z0-9_\\u00BF-\\u1FFF\\u2C00-\\uD7FF!#?=~/$%^&*+{}|'`-]+)*(@[A-Z0-9-]+)?(\\.(?![\\.])[A-Z0-9-]*)*";
		
		String validNamingFormatRegex = "(.)*([%].+[%])+(.)*";
		try {
			if (value instanceof JSONObject){
				JSONObject valueObj = (JSONObject) value;
				String emailValue =  valueObj.getString("value");
				String domainName = valueObj.getString("domainName");
				if (emailValue.trim().length() > 0) {
					emailId = emailValue + "@" + domainName;
				}
			} else {
				String sEmailValue = (String) value;
				if (sEmailValue.trim().length() > 0) {
					emailId = sEmailValue;
				}
			}
			if (emailId.trim().length() > 0 && !(emailId.toUpperCase().matches(regExpression) || emailId.matches(validNamingFormatRegex))) {
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.email_is_not_valid"), fieldName, emailId);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * Description: This method is used to populate error message if the characters present in both logon and mail are not valid
	 * @param templateCategoryId
	 * @param fcFormDataContainer
	 * @param attribDisplayText
	 * @param value
	 * @param rb
	 * @param invalidChars
	 * @return
	 */
	private static String doO365LogonNameOrEMailValidation(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, String attribDisplayText, Object value, AdventNetResourceBundle rb, String invalidChars) {
		String errorMsg = "";
		
		if(FcLayoutUtil.isO365DirSyncEnabled(fcFormDataContainer)) 
		{
			String emailId = "";
			try
			{
				if (value instanceof JSONObject){
					JSONObject valueObj = (JSONObject) value;
					String emailValue =  valueObj.getString("value");
					String domainName = valueObj.getString("domainName");
					if (emailValue.trim().length() > 0) {
						emailId = emailValue + "@" + domainName;
					}
				} else {
					String sEmailValue = (String) value;
					if (sEmailValue.trim().length() > 0) {
						emailId = sEmailValue;
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			errorMsg = doO365CustomValidation(templateCategoryId, fcFormDataContainer, attribDisplayText, emailId, invalidChars, rb);		
		}
		return errorMsg;
	}
	
	
	/**
	 * Checks the three mailbox storage limits in a JSON value against a maximum chosen by the
	 * selected mailbox server's type and against each other, returning only the first failure.
	 * Exceptions, such as a missing key or a non-JSON value, are printed and give "".
	 */
	public static String doStorageLimitsValidation(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, String fieldName, Object value, AdventNetResourceBundle rb)
	{
		
		String errorMsg = "";
		try
		{

			// The defaults stay in force when no mailbox server is chosen or its type is not 2007,
			// 2010, 2013 or 2016.
			Integer mailBoxType = 2003;
			String maxValErrMsg = "admp.mgmt.fc_layout_error.alert_for_fields_value_should_between_exch2003";
			Long maxStorageLimitVal = 2097151L;
			Long mailBoxServerFieldId = FcLayoutViewHandler.getMailBoxServerAttrFieldId(templateCategoryId);
			FcLayoutField mailBoxServerField = fcFormDataContainer.get(mailBoxServerFieldId); 
			if(mailBoxServerField != null  && !mailBoxServerField.getIComponent().hasEmptyValue()) 
			{
				mailBoxType = ExchangeUtil.getExchangeServerType(((FcMailBoxServer) mailBoxServerField.getIComponent()).getServerDN());
				if(mailBoxType == 2007) 
				{
					maxStorageLimitVal = 2147483647L;
					maxValErrMsg = "admp.mgmt.fc_layout_error.alert_for_fields_value_should_between_exch2007";
				}
				else if(mailBoxType == 2010) 
				{
					maxStorageLimitVal = 2147483647L;
					maxValErrMsg = "admp.mgmt.fc_layout_error.alert_for_fields_value_should_between_exch2010";
				}
				else if(mailBoxType == 2013) 
				{
					maxStorageLimitVal = 2146435072L;
					maxValErrMsg = "admp.mgmt.fc_layout_error.alert_for_fields_value_should_between_exch2013";
				}
				else if(mailBoxType == 2016) 
				{
					maxStorageLimitVal = 2146435072L;
					maxValErrMsg = "admp.mgmt.fc_layout_error.alert_for_fields_value_should_between_exch2016";
				}
			}
			JSONObject valueObj = (JSONObject) value;
			boolean useDefaults = valueObj.getBoolean("useDefaults");
			// Limits are checked only when useDefaults is false and the mailbox server field
			// exists in the form; -1 marks a limit as unset and skips every comparison that
			// involves it.
			if (!useDefaults && mailBoxServerField!=null)
			{
				Long issueWarningAt = valueObj.getLong("issueWarningAt");
				Long prohibitSendAt = valueObj.getLong("prohibitSendAt");
				Long prohibitSendAndReceiveAt = valueObj.getLong("prohibitSendAndReceiveAt");
				// Order: each limit against the maximum, then warning ≤ send ≤ send-and-receive.
				// With issueWarningAt 500, prohibitSendAt 400 and prohibitSendAndReceiveAt -1, no
				// maximum is exceeded and the warning-above-send message is returned.
				if (issueWarningAt != -1 && (issueWarningAt > maxStorageLimitVal))
				{
					String str = rb.getString("admp.mgmt.fc_layout_error.issue_warning_at");
					errorMsg = MessageFormat.format(rb.getString(maxValErrMsg) , str);
				}
				else if (prohibitSendAt != -1 && (prohibitSendAt > maxStorageLimitVal))
				{
					String str = rb.getString("admp.mgmt.fc_layout_error.prohibit_send_at");			
					errorMsg = MessageFormat.format(rb.getString(maxValErrMsg) , str);
				}
				else if(prohibitSendAndReceiveAt != -1 && (prohibitSendAndReceiveAt > maxStorageLimitVal))
				{
					String str = rb.getString("admp.mgmt.fc_layout_error.prohibit_send_and_receive_at");			
					errorMsg = MessageFormat.format(rb.getString(maxValErrMsg), str);
				}
				else if(issueWarningAt != -1 && prohibitSendAt != -1 && (issueWarningAt > prohibitSendAt))
				{
					errorMsg = rb.getString("admp.mgmt.fc_layout_error.issue_warning_at_greaterthan_prohibit_send_at");
				}
				else if(prohibitSendAt != -1 && prohibitSendAndReceiveAt != -1 && (prohibitSendAt > prohibitSendAndReceiveAt))
				{
					errorMsg = rb.getString("admp.mgmt.fc_layout_error.prohibit_send_at_greaterthan_prohibit_send_and_receive_at");
				}
				else if(issueWarningAt != -1 && prohibitSendAndReceiveAt != -1 && (issueWarningAt > prohibitSendAndReceiveAt))
				{
					errorMsg = rb.getString("admp.mgmt.fc_layout_error.issue_warning_at_greaterthan_prohibit_send_and_receive_at");
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return errorMsg;
	}
	
	
	
	/**
	 * The untrimmed length above maxLen fails unless the value contains %; the message is
	 * formatted with maxLen rather than the field name.
	 */
	public static String doEmployeeIdValidation(Long maxLen, String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		String valueStr = (String) value;
		if (valueStr.length() > maxLen && !(valueStr.contains("%"))) {
			errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.employee_id_max_value_reached"), maxLen);
		}
		return errorMsg;
	}
			
	
	
	/**
	 * Upper-cases the value and requires every character to be A-Z, a digit, a space or one of " '
	 * ( ) + , . / : ? -, so "A.B (x)" passes and "a_b" fails; an empty value passes. For
	 * CONTACT_CREATION_M365_DISPLAY_NAME the check is skipped when the app with OFFICE_365_APPID
	 * is listed but not selected.
	 */
	public static String doSimpleDisplayNameValidation(String fieldName, Object value, AdventNetResourceBundle rb, FcLayoutField fcField, FcIamApps fcIamApps)
	{
		String errorMsg = "";
		
		String regexVal = "[A-Z0-9 \"'()+,./:?-]*";
    String valueStr = (String) value;
    Long fieldId = fcField.getFieldId();
    if(fieldId.equals(CONTACT_CREATION_M365_DISPLAY_NAME)){
      ArrayList<FcIamApp> iamAppsList = fcIamApps.getIamAppsList();
      for(FcIamApp fcIamApp :iamAppsList){
		  Integer iamAppId = fcIamApp.getIamAppId();
		  Boolean isSelected = fcIamApp.getIsSelected();
		  if(iamAppId.equals(FcLayoutConstants.OFFICE_365_APPID) && isSelected==false){
			  return errorMsg;
		  }  
      }
		}
	  
    if(!valueStr.toUpperCase().matches(regexVal))
	{
		errorMsg =MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.simple_display_name_should_not_contain_special_characters"), fieldName);
	}
		return errorMsg;
	}
	

	/**
	 * Fails if any character appears in the list / \ [ ] : ; | = , + * ? < > @ "; the string is
	 * searched with indexOf, not used as a regex. An empty value passes.
	 */
	public static String doSamAccountNameValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		String objRegExp  = "/\\[]:;|=,+*?<>@\"";
		String valueStr = (String) value;
		for (int i = 0; i < valueStr.length(); i++) {

			if (objRegExp.indexOf(valueStr.charAt(i)) != -1) {
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.sam_account_name_should_not_contain_special_characters"), fieldName);
				break;
			}
		}
		return errorMsg;
	}
	
	
	
	/**
	 * Must-change together with can't-change, with or without never-expires, gives the
	 * cannot-select-both message; must-change with never-expires gives the second message; other
	 * combinations pass. A missing key throws JSONException, caught, giving "".
	 */
	public static String doUACGroupingValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		JSONObject valueObj = (JSONObject) value;
		String errorMsg = "";
		try {
			boolean mustChangePwd = valueObj.getBoolean("mustChangePwdOption");
			boolean cantChangePwd = valueObj.getBoolean("cantChangePwdOption");
			boolean pwdNeverExpires = valueObj.getBoolean("pwdNeverExpiresOption");
			String mustChangePwdStr = valueObj.get("mustChangePwdStr").toString();
			String cantChangePwdStr = valueObj.get("cantChangePwdStr").toString();
			String pwdNeverExpiresStr = valueObj.get("pwdNeverExpiresStr").toString();
			if(mustChangePwd&&cantChangePwd&&pwdNeverExpires){
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.you_cant_select_both"), mustChangePwdStr, cantChangePwdStr);
			}
			else if(mustChangePwd&cantChangePwd) {
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.you_cant_select_both"), mustChangePwdStr, cantChangePwdStr);
			}
			else if(mustChangePwd&pwdNeverExpires) {
				errorMsg =MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.user_not_be_required_to_change_pwd"), pwdNeverExpiresStr);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return errorMsg;
	}
	
		
	/**
	 * Missing keys or a non-JSON value are caught and give "".
	 */
	public static String doHomeFolderValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		try
		{
			
			JSONObject validationObject = ((JSONObject) value);
			String homeDrive = validationObject.getString("homeDrive");
			String homeDirectory = validationObject.getString("homeDirectory");
			if (!homeDrive.equals("")) {
				// With a drive letter the directory is required and must be a network path: two
				// backslashes, optional text, a backslash and optional text, so \\srv\share passes
				// and C:\share fails.
				String reg = "\\\\\\\\(.+)?\\\\(.+)?";
				if (homeDirectory.equals("")) {
					errorMsg = rb.getString("admp.mgmt.fc_layout_error.remote_path_cannot_be_empty");
				} else if (!homeDirectory.matches(reg)) {
					errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.invalid_network_path"), homeDirectory);
				}
			} else if (!homeDirectory.equals("")) {
				// Without a drive, a given directory must be an optional drive spec such as C:
				// followed by an optional backslash and text: "C:\home" and "\home" pass, "home"
				// fails.
				String reg = "([a-zA-Z]:)?(\\\\.+)?";
				if (!homeDirectory.matches(reg)) {
					errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.invalid_local_path"), homeDirectory);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return errorMsg;
	}
	
	
	/**
	 * Runs only when a policy is chosen (non-empty and not "-1"); the address check depends on
	 * dialPlanUriType, and PIN, extension and proxy checks follow only if the address passed.
	 * Missing required keys throw JSONException, caught, giving "".
	 */
	public static String doExchUMPolicyValidation(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, String fieldName, Object value, AdventNetResourceBundle rb)
	{
		
		String errorMsg = "";
		JSONObject valueJSON = (JSONObject) value;
		try {
			String policyName = valueJSON.getString("policyName");
			String pin = valueJSON.getString("pin");
			String extension = valueJSON.getString("extension");
			String eumAddress = valueJSON.getString("eumAddress");
			String sipAddress = valueJSON.getString("sipAddress");
			long minPinLength = 0, extensionLength = 0;
			int dialPlanUriType = 0;
			if (valueJSON.has("minPinLength")) 
			{				
				minPinLength = valueJSON.getLong("minPinLength");
			}
			if (valueJSON.has("extensionLength")) 
			{				
				extensionLength = valueJSON.getLong("extensionLength");
			}
			if (valueJSON.has("dialPlanUriType")) 
			{
				dialPlanUriType = valueJSON.getInt("dialPlanUriType");
			}
			if(policyName.length() > 0 && !policyName.equals("-1") ) 
			{
				String numberRegex = "[0-9]+";
				String sipRegex = "[A-Z0-9][A-Z0-9._-]+@[A-Z0-9][A-Z0-9.-]+\\.[A-Z]{2,}";
				String validNamingFormatRegex = "(.)*([%].+[%])+(.)*";
				if(dialPlanUriType == 2) 
				{
					// validating exchange UM dial plan EUM Address
					if (eumAddress.length() < 2 || eumAddress.indexOf("+") != 0 || eumAddress.length() > 16 || !eumAddress.substring(1).matches(numberRegex) ) 
					{
						errorMsg = rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_invalid_e164_format");
					}
				}
				else if(dialPlanUriType == 3) 
				{
					// validating exchange UM dial plan SIP Address
					if (sipAddress.length() == 0 || ((sipAddress.toUpperCase().matches(sipRegex) && (!sipAddress.contains("..")))) == ((sipAddress.contains("%") && sipAddress.matches(validNamingFormatRegex)))) 
					{
						errorMsg = rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_invalid_sip_format");
					}
				}
				if(errorMsg.length() == 0) 
				{
					// The PIN must be all digits and at least minPinLength long (0 when absent);
					// the extension must be digits of exactly extensionLength. With minPinLength
					// 6, "1234" gives the numeric PIN message naming 6.
					if (pin.matches(numberRegex) && pin.length() >= minPinLength) 
					{
						if (extension.matches(numberRegex) && extension.length() == extensionLength) 
						{
							// Last, any proxy address starting with eum, in any case, conflicts
							// with the policy and ends the scan.
							Long proxyAddressesFieldId = FcLayoutViewHandler.getProxyAddressesFieldId(templateCategoryId, "mailbox", rb);
							if(proxyAddressesFieldId != null) 
							{
								FcLayoutField proxyAddressField = fcFormDataContainer.get(proxyAddressesFieldId);
								ArrayList<FcOption> proxyAddressesList = ((FcMultipleSelection) proxyAddressField.getIComponent()).getFcOptionList();
								for(FcOption fcOption : proxyAddressesList) 
								{
									String proxyAddressVal = fcOption.getValue();
									if(proxyAddressVal.toLowerCase().startsWith("eum"))
									{
										errorMsg = rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_eum_proxyaddress_for_um_mailbox_policy");
										break;
									}
								}
							}
						}
						else 
						{
							errorMsg = MessageFormat.format((rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_enter_a_numeric_extension_value")), extensionLength);
						}
					} 
					else 
					{
						errorMsg = MessageFormat.format((rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_enter_a_numeric_pin_value")), minPinLength);
					}
				}
			}				
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * Fails when the trimmed value is longer than 20 characters.
	 */
	public static String doSamAccountNameLengthValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		String valueString = (String) value;
		try {
			if (valueString.trim().length() > 20) {
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.sam_account_name_length_exceeded"), fieldName);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * Fails when the trimmed value is longer than 6 characters.
	 */
	public static String doInitialsValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		String valueString = (String) value;
		try {
			if (valueString.trim().length() > 6) {
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.initials_length_exceeded"), fieldName);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	
	/**
	 * Checks the auto-update-from-policy checkbox against the proxy address list of the mailbox
	 * type in use. Any exception, such as a null proxy field, is printed and gives "".
	 */
	public static String doAutomaticEmailPolicyValidation(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, FcLayoutField fcField, Object value, AdventNetResourceBundle rb)
	{
	
		String errorMsg = "";
		try {			
			boolean isAutoUpdateEmailBasedOnPolicySelected = (Boolean) value;
			Long currentFieldId = fcField.getFieldId();
			
			boolean isMailBoxEnabled = false;
			// For categories other than 7 and 1, a non-empty mailbox store field marks the user as
			// having a mailbox.
			if(templateCategoryId.compareTo(Long.valueOf(7L)) != 0 && templateCategoryId.compareTo(Long.valueOf(1L)) != 0) 
			{
				Long mailBoxStoreFieldId = FcLayoutViewHandler.getMailBoxStoreAttrFieldId(templateCategoryId);
				FcLayoutField mailBoxStoreField = fcFormDataContainer.get(mailBoxStoreFieldId);
				if(mailBoxStoreField != null) 
				{
					isMailBoxEnabled = !mailBoxStoreField.getIComponent().hasEmptyValue();
				}
			}
			
			boolean isMailEnabled = false;	
			Long proxyAddressesFieldId = null;
			
			/* For field 2082, the remote mailbox aliases (field 2081) are checked
			 * when the Remote Mailbox Enabled field is set.
			*/
			
			if(currentFieldId.equals(2082L)) 
			{
				// When the enable-remote-mailbox field is missing or empty, no proxy field is
				// chosen for field 2082 and nothing is checked.
				FcLayoutField remoteMailboxEnabledField = fcFormDataContainer.get(USER_CREATION_ENABLE_REMOTE_MAILBOX);
				if(remoteMailboxEnabledField != null) 
				{				
					boolean isRemoteMBEnabled = !remoteMailboxEnabledField.getIComponent().hasEmptyValue();	
					if(isRemoteMBEnabled) 
					{
						proxyAddressesFieldId = 2081L;
					}
				}
			}
			else if(!isMailBoxEnabled) 
			{				
				// Without a mailbox, the first field using component id 14 decides: if it has a
				// value, the proxy field registered for "mailEnabled" is used.
				ArrayList<FcLayoutField> administrativeGroupFieldList = FcLayoutViewHandler.getFieldForComponentId(fcFormDataContainer, 14);
				if(administrativeGroupFieldList.size() > 0)
				{
					FcLayoutField administrativeGroupField =  administrativeGroupFieldList.get(0);
					isMailEnabled = !administrativeGroupField.getIComponent().hasEmptyValue();
					if(isMailEnabled) 
					{
						proxyAddressesFieldId = FcLayoutViewHandler.getProxyAddressesFieldId(templateCategoryId, "mailEnabled", rb);
					}
				}
			}
			else 
			{
				proxyAddressesFieldId = FcLayoutViewHandler.getProxyAddressesFieldId(templateCategoryId, "mailbox", rb);
			}
			
			if(proxyAddressesFieldId != null) 
			{
				FcLayoutField proxyAddressField = fcFormDataContainer.get(proxyAddressesFieldId);
				// Checked box: a primary address (prefix "SMTP:", case-sensitive) in the list
				// gives a warning, except in category 6. Unchecked box: an empty proxy list, or a
				// mailbox user with no primary entry, gives the alert.
				if(isAutoUpdateEmailBasedOnPolicySelected)
				{
					ArrayList<FcOption> proxyAddressesList = ((FcMultipleSelection) proxyAddressField.getIComponent()).getFcOptionList();
					boolean hasPrimarySmtp = false;
					int proxyCount = proxyAddressesList.size();
					for(int ind1= 0; ind1 < proxyCount; ind1++)
					{
						FcOption option = proxyAddressesList.get(ind1);
						String proxyAddressVal = option.getValue();
						if(proxyAddressVal.startsWith("SMTP:"))
						{
							hasPrimarySmtp = true;
							break;
						}
					}
					if(hasPrimarySmtp &&  (templateCategoryId.compareTo(Long.valueOf(6L)) != 0 )){
						errorMsg = rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_auto_update_may_not_work_warning");
					}
					return errorMsg;
				}
				else
				{
					if(proxyAddressField.getIComponent().hasEmptyValue()) 
					{
						errorMsg = rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.alert_auto_update_email_unchecked_alert");
					}
					else if(isMailBoxEnabled)
					{
						ArrayList<FcOption> proxyAddressesList = ((FcMultipleSelection) proxyAddressField.getIComponent()).getFcOptionList();
						boolean noPrimarySMTP = true;
						for(FcOption option : proxyAddressesList) 
						{
							String proxyAddressVal = option.getValue();
							if(proxyAddressVal.startsWith("SMTP:"))
							{	
								noPrimarySMTP = false;
								break;
							}
						}
						if(noPrimarySMTP)
						{
							errorMsg = rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.alert_auto_update_email_unchecked_alert");
						}
					}
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * Values above 2097151 fail and null passes; the Long cast sits outside the try, so another
	 * type throws to the caller.
	 */
	public static String doMessageSizeValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		Long msgSizeVal = (Long) value;
		try {
			if (msgSizeVal != null && msgSizeVal > 2097151L) {
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.alert_value_of_field_should_not_be_above_2097151kb"), fieldName);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * The bound equals Integer.MAX_VALUE; null passes.
	 */
	public static String doRecipientLimitsValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		Long reciLimitVal = (Long)value;
		try {
			if (reciLimitVal != null && reciLimitVal > 2147483647L) {
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.alert_value_of_field_should_not_be_above_2147483647"), fieldName); 
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * Counts primary entries (prefix "SMTP:", case-sensitive) and stops at the first
	 * case-insensitive duplicate, so entries after it are not counted. More than one primary wins
	 * over a duplicate. ["SMTP:a@x","smtp:A@x"] has one primary and a duplicate, giving the
	 * duplicate message; ["SMTP:a@x","SMTP:b@x"] gives the multiple-primary message.
	 */
	public static String doProxyAddressValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		try {
			ArrayList<String> proxyAddrList = (ArrayList<String>) value;
			ArrayList<String> lowerCaseProxyList = new ArrayList<String>();
			int primarySmtpCount = 0;
			boolean multiplePrimarySmtpFound = false;
			for(String currProxyAddr : proxyAddrList) 
			{
				if(currProxyAddr.startsWith("SMTP:")) 
				{
					primarySmtpCount ++;
				}
				if(lowerCaseProxyList.contains(currProxyAddr.toLowerCase())) 
				{
					multiplePrimarySmtpFound = true;
					break;
				}
				lowerCaseProxyList.add(currProxyAddr.toLowerCase());
			}
			if(primarySmtpCount > 1) 
			{
				errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_multiple_primary_smtp_found");
				return errorMsg;
			}
			if(multiplePrimarySmtpFound) 
			{
				errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_duplicate_email_addresses_found");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	
	/**
	 * Same as doProxyAddressValidation with an extra count for "EUM:" entries; checks run in order
	 * multiple SMTP, multiple EUM, duplicates, and only the first failure is returned.
	 */
	public static String doProxyAddressWithEumValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		try {
			ArrayList<String> proxyAddrList = (ArrayList<String>) value;
			ArrayList<String> lowerCaseProxyList = new ArrayList<String>();
			int primarySmtpCount = 0, primaryEumCount = 0;
			boolean multiplePrimarySmtpFound = false;
			for (String currProxyAddr : proxyAddrList) 
			{		
				if(currProxyAddr.startsWith("SMTP:")) 
				{
					primarySmtpCount ++ ;
				}
				if (currProxyAddr.startsWith("EUM:")) 
				{
					primaryEumCount++;
				}
				if(lowerCaseProxyList.contains(currProxyAddr.toLowerCase())) 
				{
					multiplePrimarySmtpFound = true;
					break;
				}
				lowerCaseProxyList.add(currProxyAddr.toLowerCase());
			}
			if(primarySmtpCount > 1) 
			{
				errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_multiple_primary_smtp_found");
				return errorMsg;
			}
			if(primaryEumCount > 1) 
			{
				errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_multiple_primary_eum_found");
				return errorMsg;
			}
			if(multiplePrimarySmtpFound) 
			{
				errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_duplicate_email_addresses_found");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * The lower-cased value must start with "sip:", so "SIP:" is accepted; the rest must be
	 * non-empty and either match the SIP address pattern (letter or digit first, @, and a domain
	 * ending in a dot and two or more letters) or contain a %...% token. The message shows the
	 * lower-cased value.
	 */
	public static String doSIPURIValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		String validSipRegex = "[a-z0-9]([a-z0-9_:.-]*)@[a-z0-9-]+(\\.[a-z0-9]+)*((\\.[a-z]{2,})+)";
		String val = null;
		String mail = null;
		String validNamingFormatFormSip = "(.)*([%].+[%])+(.)*";
		try 
		{
			val = ((String) value).toLowerCase();
			if(val.indexOf("sip:") != 0)
			{
				errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_invalid_sip_uri_format");
			}
			else 
			{
				mail = val.substring(val.indexOf("sip:") + 4);
				if(mail.equals("")) 
				{
					errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_empty_mail_sip_uri_format");
				}
				else
				{
					if(!mail.matches(validSipRegex) && !mail.matches(validNamingFormatFormSip)) 
					{
					  errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.email_is_not_valid"), fieldName, val);
					}
				}
			}
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * Checks only the telephony types named below; any other type passes. Missing keys or a
	 * non-JSON value are caught and give "".
	 */
	public static String doLyncTelephonyValidation(String fieldName, Object value, AdventNetResourceBundle rb) 
	{
		String sipRegex=null;
		String validNamingFormatRegex=null;
		String lineURI;
		String lineServerURI;
		String mailPart;
		String errorMsg= "";
		String lineUriValRegex = "[+]?[0-9]{3,15}"; // No spaces allowed before both + & 0.
		String extensionValRegex = "[0-9]{1,8}";
		validNamingFormatRegex = "(.)*([%].+[%])+(.)*";
		sipRegex = "[a-z0-9][a-z0-9._-]+@[a-z0-9][a-z0-9.-]+\\.[a-z]{2,}";
		try 
		{
			JSONObject telephonyJsonObj = (JSONObject)value;
			String telephonyType = telephonyJsonObj.getString("telephonyType");
			if(telephonyType.equals("PcToPcOnly") || telephonyType.equals("EnterpriseVoiceEnabled")){
				// For these two types the line URI is optional; if given it must start with
				// "tel:", and unless the rest holds a %...% token, the number must be an optional
				// + and 3 to 15 digits, with an optional ";ext=" of 1 to 8 digits:
				// "tel:+1234567;ext=12" passes.
				lineURI = telephonyJsonObj.getString("lineURI").toLowerCase();
				if (lineURI.length() >0) {
					if(lineURI.indexOf("tel:") != 0) {
						errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_line_uri_must_start_with_tel");
					}
					else {
							String TelUri = lineURI.substring(4);
							if(!TelUri.matches(validNamingFormatRegex)) {
								if (lineURI.indexOf(";ext=") != -1) { //Handling ";ext=" value, if extension entered
									String telVal = lineURI.substring(4,lineURI.indexOf(";ext="));
									String extVal = lineURI.substring(lineURI.indexOf(";ext=") + 5);
									if(!telVal.matches(lineUriValRegex)) {
										errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_line_uri_tel_value_format");
									} else if (!extVal.matches(extensionValRegex)) {
										errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_line_uri_tel_extension_format");
									}
								} else {
									String telVal = lineURI.substring(4);
									if(!telVal.matches(lineUriValRegex)) {
										errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_line_uri_tel_value_format");
									}
								}
							}
						}
					}
				}
			else if (telephonyType.equals("RemoteCallControlTelephonyEnabled") || telephonyType.equals("RemoteCallControlOnly")) {
				// Remote call control needs a line URI that is either "tel:" with something after
				// it or "sip:" with a valid address, then a line server URI that must be "sip:"
				// with a valid address.
				lineURI = telephonyJsonObj.getString("lineURI").toLowerCase();
				lineServerURI = telephonyJsonObj.getString("lineServerURI").toLowerCase();
				if(lineURI.length() == 0) {
					errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_line_uri_must_provide_for_remote_call_control");
				}
				else 
				{
					if(lineURI.indexOf("tel:") == 0) 
					{
						if(lineURI.length() <= 4) 
						{
							errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_invalid_line_uri_format");
						}
					}
					else if(lineURI.indexOf("sip:") == 0) 
					{						
						mailPart = lineURI.substring(4);
						// As in doExchUMPolicyValidation, the SIP part passes only when exactly
						// one of the address form and the %...% naming form holds.
						if(mailPart.length() == 0 || (((mailPart.matches(sipRegex) && mailPart.indexOf("..") == -1)==mailPart.matches(validNamingFormatRegex)))) 
						{
							errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_invalid_line_uri_format");
						}
					}
					else
					{
						errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_invalid_line_uri_format");		
					}
				}
				if(errorMsg.length() == 0) 
				{
					if(lineServerURI.length() == 0) 
					{
						errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_line_server_must_provide_for_remote_call_control");
					}
					else 
					{
						if(lineServerURI.indexOf("sip:") == 0) 
						{
							mailPart = lineServerURI.substring(4);
							if(mailPart.length() == 0 || (((mailPart.matches(sipRegex) && mailPart.indexOf("..") == -1)==mailPart.matches(validNamingFormatRegex)))) 
							{
								errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_line_server_invalid_sip_format");
							}
						}
						else
						{
							errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_line_server_invalid_sip_format");
						}
					}	
				}
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * When remote control is enabled, both the line URI and line server URI must be non-blank;
	 * missing keys are caught and give "".
	 */
	public static String doLcsRemoteControlValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg= "";
		try {
			JSONObject valueToValidate = (JSONObject) value;
			boolean isRemoteControlEnabled = valueToValidate.getBoolean("isRemoteControlEnabled");
			if(isRemoteControlEnabled) {
				String lineUri = valueToValidate.getString("lineUri");
				String lineServerUri = valueToValidate.getString("lineServerUri");
				if (lineUri.trim().length() == 0 || lineServerUri.trim().length() == 0) {
					errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_must_provide_line_uri_and_line_server_uri");
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	
	/**
	 * Runs only when directory sync is enabled for the form. Each character of invalidChars is
	 * searched for in the value, or in every element when the value is an ArrayList of strings;
	 * the first hit returns the message.
	 */
	private static String doO365CustomValidation(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, String fieldName, Object value, String invalidChars, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		if(FcLayoutUtil.isO365DirSyncEnabled(fcFormDataContainer)) 
		{
			int invalidCharCount = invalidChars.length();
			for(int ind1 = 0; ind1 < invalidCharCount; ind1++) 
			{
				if(value instanceof ArrayList) 
				{
					ArrayList values = ((ArrayList) value);
					for(int i = 0; i < values.size(); i++)
					{
						String inputStr = (String)(values.get(i));
						if(inputStr.indexOf(invalidChars.charAt(ind1)) != -1)
						{
							errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout.invalid_dir_sync_chars_in_attrib"), fieldName);
							break;
						}
					}
					if(errorMsg.length() > 0) 
					{
						return errorMsg;
					}
				}
				else if(((String) value).indexOf(invalidChars.charAt(ind1)) != -1)
				{
					errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout.invalid_dir_sync_chars_in_attrib"), fieldName);
					return errorMsg;
				}
			}
		}
		return errorMsg;
	}
	
	/**
	 * Runs only when directory sync is enabled; the value, or each list element, must match the
	 * regex as a whole string, and the first mismatch returns the message.
	 */
	private static String doO365CustomValidationWithRegex(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, String fieldName, Object value, String regex, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		if(FcLayoutUtil.isO365DirSyncEnabled(fcFormDataContainer)) 
		{
			if(value instanceof ArrayList) 
			{
				ArrayList values = ((ArrayList) value);
				for(int i = 0;i < values.size(); i++)
				{
					String inputStr = (String)(values.get(i));
					if(!inputStr.matches(regex))
					{
						errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout.invalid_dir_sync_chars_in_attrib"), fieldName);
						return errorMsg;
					}
				}
			}
			else if(!((String) value).matches(regex))
			{
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout.invalid_dir_sync_chars_in_attrib"), fieldName);
			}
		}
		return errorMsg;
	}
	
	/**
	 * Runs only when directory sync is enabled; a String value longer than length fails with the
	 * same invalid-characters message used by the other directory-sync checks.
	 */
	private static String doO365LengthValidation(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, String fieldName, Object value, Integer length, AdventNetResourceBundle rb) 
	{
		String errorMsg = "";
		if(FcLayoutUtil.isO365DirSyncEnabled(fcFormDataContainer)) 
		{
			if(((String) value).length() > length)
			{
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout.invalid_dir_sync_chars_in_attrib"), fieldName);
			}
		}
		return errorMsg;
	}
	
	private static String doO365NamingValidation(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		// The forbidden characters are ? @ \ and +.
		String invalidChars = "?@\\+";
		errorMsg = doO365CustomValidation(templateCategoryId, fcFormDataContainer, fieldName, value, invalidChars, rb);
		return errorMsg;
	}
	
	/**
	 * A non-blank logon prefix requires a non-blank domain name; a blank prefix passes whatever
	 * the domain.
	 */
	private static String doLogonNameValidation(String fieldName, Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		try {
			JSONObject upnValJson = (JSONObject)value;
			String upnPrefix = upnValJson.getString("value");
			String upnDomain = upnValJson.getString("domainName");
			if(upnPrefix.trim().length() > 0 && upnDomain.trim().length() == 0) 
			{
				errorMsg = rb.getString("admp.mgmt.fc_layout_error.alert_upn_provide_domain_name");
			}
		} catch (JSONException ex) {	
			ex.printStackTrace();
		}
		return errorMsg;
	}
	
	/**
	 * Collects mandatory field ids for the selected app ids, using only apps found in fcIamApps
	 * and marked selected. A non-child field id is added directly; a child field is replaced by
	 * its parent's id, unless the parent is already in the mandatory fields list. No duplicate
	 * check is made, so an id shared by two selected apps is added once per app. A null fcIamApps
	 * yields an empty list.
	 */
	public static ArrayList<Long> getConsolidatedMandatoryList(JSONArray selectedIamAppsJsonArray, FcIamApps fcIamApps)
	{
		
		ArrayList<Long> mandatoryFields = new ArrayList<Long>();
		int length = selectedIamAppsJsonArray.length();
		for(int i=0; i<length; i++)
		{
			FcIamApp fcIamApp = null;
			try {
				if(fcIamApps != null)
				{
					fcIamApp = fcIamApps.getIamApp(selectedIamAppsJsonArray.getInt(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(fcIamApp!=null && fcIamApp.getIsSelected())
			{
				ArrayList<Hashtable> mandatoryFieldsHash = fcIamApp.getFieldsList();
				for(Hashtable mandatoryField : mandatoryFieldsHash)
				{
					Long fieldId = (Long) mandatoryField.get("FIELD_ID");
					if(!fcIamApps.isAvailableInChildFieldsList(fieldId))
					{
						mandatoryFields.add(fieldId);
					}
					else
					{
						FcFields childFieldObject = fcIamApps.getChildLayoutFieldObject(fieldId);
						if(childFieldObject !=null && !fcIamApps.isAvailableInMandatoryFieldsList( childFieldObject.getParentFieldId()))
						{
							FcFields fcField = fcIamApps.getFieldObjectFromAllFieldsList(childFieldObject.getParentFieldId());
							if(fcField!=null)
							{
					  			mandatoryFields.add(fcField.getFieldId());
							}
						}
					}
				}
			}
		}
		return mandatoryFields;
	}
	
	/**
	 * Reports an error when remote mailbox is enabled together with a mailbox server
	 * or an Exchange administrative group.
	 * @param value : value of the remote mailbox checkbox as Boolean
	 * @return : error message, or an empty string if valid
	 */
	public static String doRemoteMailboxValidation(Long templateCategoryId, FcFormDataContainer fcFormDataContainer,
			String attribDisplayText, Object value, AdventNetResourceBundle rb) {
		Boolean enableRemoteMailboxChecked = (Boolean) value;
		String errorMsg = "";
		if(enableRemoteMailboxChecked) {
			FcLayoutField mailboxServerField = fcFormDataContainer.get(2038L);
			FcLayoutField exchAdminGroupField = fcFormDataContainer.get(2058L);
			if((mailboxServerField != null && !mailboxServerField.getIComponent().hasEmptyValue()) || (exchAdminGroupField != null && !exchAdminGroupField.getIComponent().hasEmptyValue())) {
				errorMsg = rb.getString("admp.mgmt.fc_layout.error_cannot_create_remote_mailbox_with_mail_or_mailenabled_option");
			}
		}
		return errorMsg;
	}

	/**
	 * Null passes; the value's text must parse as an int that is not negative, so "0" passes while
	 * "-5", "abc" and "" fail.
	 */
	public static String doIsPositiveIntegerValidation(Object value,
			String attribDisplayText, AdventNetResourceBundle rb) {
		
		String errorMsg = "";
		if(value == null) {
			return errorMsg;
		}
		try {
			Integer intValue = Integer.parseInt(value.toString());
			if(intValue < 0) {
				errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.alert_must_be_positive_integer"), attribDisplayText);
			}
		} catch (Exception ex) {
			errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.alert_must_be_positive_integer"), attribDisplayText);
		}
		return errorMsg;
	}


	/**
	 * Null and "" pass; any other value whose text does not parse as an int fails.
	 */
	public static String doIsIntegerValidation(Object value,
			String attribDisplayText, AdventNetResourceBundle rb) {
		
		String errorMsg = "";
		if(value == null || "".equals(value)) {
			return errorMsg;
		}
		try {
			Integer intValue = Integer.parseInt(value.toString());
		} catch (Exception ex) {
			errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.alert_must_be_integer"), attribDisplayText);
		}
		return errorMsg;
	}
	
	/**
	 * Any non-empty path produces the file-not-found message naming the path; an empty path
	 * passes.
	 */
	public static String doUserPhotoValidation(Long templateCategoryId,	FcFormDataContainer fcFormDataContainer, 
			String attribDisplayText, Object value, AdventNetResourceBundle rb) {
		
		String errorMsg = "";
		String photoFilePath = (String) value;
		if(photoFilePath.length() > 0) {
			errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.photo_mgmt.file_not_found"), photoFilePath);
		}
		return errorMsg;
	}
	
	/**
	 * Description : Creating a DirSynced user is not allowed when the
	 * Active Directory application is also selected.
	 * @param value
	 * @param rb
	 * @param fcIamApps - fcIamApps detail holding all selected application
	 * @return
	 */
	public static String doO365DirSyncValidation(Object value, AdventNetResourceBundle rb, FcIamApps fcIamApps) {
		
		String errorMsg = "";
	    try {
			Integer creationType = Integer.parseInt(value.toString());
			ArrayList<FcIamApp> iamAppsList = fcIamApps.getIamAppsList();
			for(FcIamApp fcIamApp :iamAppsList) {
				Integer iamAppId = fcIamApp.getIamAppId();
				Boolean isSelected = fcIamApp.getIsSelected();
				if(creationType == FcLayoutRhsConstants.O365_DIR_SYNC_ENABLED && iamAppId == FcLayoutConstants.ACTIVE_DIRECTORY_APPID && isSelected == true ){
					errorMsg = rb.getString("admp.mgmt.fc_layout.alert.user_creation_method_alert");
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
			errorMsg = ex.getMessage();
		}
		return errorMsg;
	}
	
	/**
	 * Same ordering rules as doStorageLimitsValidation, but with the fixed bound
	 * Integer.MAX_VALUE, no server lookup and no useDefaults flag; -1 still marks an unset limit.
	 */
	public static String doO365StorageLimitsValidation(Object value, AdventNetResourceBundle rb)
	{
		String errorMsg = "";
		try
		{
			JSONObject valueObj = (JSONObject) value;
			Long issueWarningAt = valueObj.getLong("issueWarningAt");
			Long prohibitSendAt = valueObj.getLong("prohibitSendAt");
			Long prohibitSendAndReceiveAt = valueObj.getLong("prohibitSendAndReceiveAt");
			
			Long maxStorageLimitVal = 2147483647L;
			String maxValErrMsg = "admp.mgmt.fc_layout_error.alert_for_fields_value_should_between_exchonline";

			if (issueWarningAt != -1 && (issueWarningAt > maxStorageLimitVal))
			{
				String str = rb.getString("admp.mgmt.fc_layout_error.issue_warning_at");
				errorMsg = MessageFormat.format(rb.getString(maxValErrMsg) , str);
			}
			else if (prohibitSendAt != -1 && (prohibitSendAt > maxStorageLimitVal))
			{
				String str = rb.getString("admp.mgmt.fc_layout_error.prohibit_send_at");			
				errorMsg = MessageFormat.format(rb.getString(maxValErrMsg) , str);
			}
			else if(prohibitSendAndReceiveAt != -1 && (prohibitSendAndReceiveAt > maxStorageLimitVal))
			{
				String str = rb.getString("admp.mgmt.fc_layout_error.prohibit_send_and_receive_at");			
				errorMsg = MessageFormat.format(rb.getString(maxValErrMsg), str);
			}
			else if(issueWarningAt != -1 && prohibitSendAt != -1 && (issueWarningAt > prohibitSendAt))
			{
				errorMsg = rb.getString("admp.mgmt.fc_layout_error.issue_warning_at_greaterthan_prohibit_send_at");
			}
			else if(prohibitSendAt != -1 && prohibitSendAndReceiveAt != -1 && (prohibitSendAt > prohibitSendAndReceiveAt))
			{
				errorMsg = rb.getString("admp.mgmt.fc_layout_error.prohibit_send_at_greaterthan_prohibit_send_and_receive_at");
			}
			else if(issueWarningAt != -1 && prohibitSendAndReceiveAt != -1 && (issueWarningAt > prohibitSendAndReceiveAt))
			{
				errorMsg = rb.getString("admp.mgmt.fc_layout_error.issue_warning_at_greaterthan_prohibit_send_and_receive_at");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return errorMsg;
	}

	/**
	 * Accepts a remote path of two backslashes, a server name of at least two characters, a
	 * backslash, then folder segments; names may not contain " * / : | < > \ or control
	 * characters, and may not start or end with a dot or space. A path ending in / or \ is
	 * rejected unless at most two characters long. Any value with paired % tokens is accepted
	 * regardless.
	 */
	public static Boolean isValidateRemotePath(String remotepath) {
	
	Boolean isValidRemotePath = false;
	
	String remotePathRegex = "^\\\\\\\\[^\"*/:|<>\\\\.\\x00-\\x20]([^\"*/:|<>\\\\\\x00-\\x1F]*[^\"*/:|<>\\\\.\\x00-\\x20])\\\\([^\"*/:|<>\\\\.\\x00-\\x20]([^\"*/:|<>\\\\\\x00-\\x1F]*[^\"*/:|<>\\\\.\\x00-\\x20])?[\\\\/]?)*$";
	
    String regex2 = "^.*[\\\\/]$";
    
    String remotePathWithSpace = remotepath+" ";
    
	// The appended space keeps a trailing % from being dropped by split: "a%b%" splits into 2
	// pieces, while "a%b% " splits into 3. An odd piece count with at least one % marks paired
	// tokens.
	Boolean isContainsNamingFormat = ((remotePathWithSpace.split("%").length)%2==1 && remotePathWithSpace.indexOf('%')>-1);
    Boolean isRemotePathValid = remotepath.matches(remotePathRegex) && 
    							((remotepath.length()<=2) || (!remotepath.matches(regex2)));
	
	isValidRemotePath = isContainsNamingFormat || isRemotePathValid;
	return isValidRemotePath ;
   }

   /**
    * Accepts a drive letter, a colon, a backslash, then folder segments following the same
    * character rules as remote paths. A trailing slash is rejected only when the path is longer
    * than 3, so "C:\" passes. Paired % tokens, detected by an odd split count, accept the value
    * regardless; no space is appended here, so a trailing % changes the count.
    */
   public static Boolean isValidateLocalPath(String localpath) {
	Boolean isValidLocalPath = false;
	//regex
	String localPathRegex = "^[A-Za-z]:\\\\([^\"*\\/:|<>\\\\.\\x00-\\x20]([^\"*\\/:|<>\\\\\\x00-\\x1F]*[^\"*\\/:|<>\\\\.\\x00-\\x20])?[\\\\\\/]?)*$";
	String endedWithSlash = "^.*[\\\\/]$";

	Boolean isContainsNamingFormat = (localpath.split("%").length)%2==1 && localpath.indexOf('%')>-1;
	Boolean isFolderPath = localpath.matches(localPathRegex);
	Boolean isEndingWithSlash = (localpath.length()>3) && (localpath.matches(endedWithSlash));

	isValidLocalPath =  isContainsNamingFormat || ( (!isEndingWithSlash) && isFolderPath );
	return isValidLocalPath;
}
}
