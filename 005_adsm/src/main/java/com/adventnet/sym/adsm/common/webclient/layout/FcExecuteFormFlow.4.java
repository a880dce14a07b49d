package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.formats.AdvancedFormatUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcGroupMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcSubTab;
import com.adventnet.sym.adsm.common.server.layout.FcSubTabGroup;
import com.adventnet.sym.adsm.common.server.layout.FcTab;
import com.adventnet.sym.adsm.common.server.layout.FcUserModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.FcLyncPolicySelection;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;
import com.adventnet.sym.adsm.common.server.layout.component.FcPhotoFileUpload;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcExecuteFormFlow implements FcLayoutRhsConstants
{
	
    /**
     * Returns the LDAP attribute names behind each field of the container, in container order.
     * Duplicates are kept. When initializeFcAttributes is true, the field attributes are first
     * refreshed by the category's management handler.
     */
    public static ArrayList getLDAPNames(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, boolean initializeFcAttributes)
	{
        ArrayList ldapNamesArray = new ArrayList();
        
		if(initializeFcAttributes)
		{
			IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
		}
		
		FcLayoutField fcLayoutField = null;
        Enumeration e = fcFormDataContainer.elements();
        while(e.hasMoreElements())
        {
            fcLayoutField = (FcLayoutField)e.nextElement();
            // additional custom attribute component
            if(fcLayoutField.getComponentId().intValue() == 16)
            {
                FcAdditionalCustomAttribute additionalCustomAttr = (FcAdditionalCustomAttribute)fcLayoutField.getIComponent();
                ldapNamesArray.add(additionalCustomAttr.getLdapName());
                continue;
            }
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            for(FcAttributes fcAttributes : fcAttributesList)
            {
                ldapNamesArray.add(fcAttributes.getAttribLdapName());
            }
        }
        return ldapNamesArray;
    }
        
        /**
         * Collects LDAP names only for Active Directory fields whose component id is in
         * multiValueComponentsList and which hold at least one non-empty value.
         */
        public static ArrayList addNonEmptyMultiValueAttributes(FcFormDataContainer fcFormDataContainer, ArrayList multiValueComponentsList)
        {
        ArrayList ldapNamesArray = new ArrayList();
        
        FcLayoutField fcLayoutField = null;
        Enumeration e = fcFormDataContainer.elements();
        while(e.hasMoreElements())
        {
            fcLayoutField = (FcLayoutField)e.nextElement();
            if(fcLayoutField.getIamAppId().equals(FcLayoutConstants.ACTIVE_DIRECTORY_APPID) && 
                    multiValueComponentsList.contains(fcLayoutField.getComponentId()) &&
                    !fcLayoutField.getIComponent().hasEmptyValue(true)) //multi value so reading the non empty values only
            {
                ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                for(FcAttributes fcAttributes : fcAttributesList)
                {
                    ldapNamesArray.add(fcAttributes.getAttribLdapName());
                }
            }
        }
        return ldapNamesArray;
    }
	
	public static ArrayList getAllLdapMacros(FcFormDataContainer templateData)
	{
		ArrayList ldapNames = new ArrayList();
		FcLayoutField fcLayoutField = null;
        Enumeration e = templateData.elements();
        while(e.hasMoreElements())
        {
            fcLayoutField = (FcLayoutField)e.nextElement();
			ArrayList<AdmpInput> admpInputList = fcLayoutField.getIComponent().getAdmpInputList();
			for(AdmpInput admpInput : admpInputList)
			{
				String attribValue="";
				// For component 57, macros are searched only in the option labelled
				// script_command, ignoring case. Other multi-valued inputs contribute no macros.
				if(admpInput.getIsMultiple() && fcLayoutField.getComponentId().longValue() == 57L)
				{
					ArrayList<FcOption> multipleInputList = admpInput.getMultipleInput();
					for(FcOption fcOption : multipleInputList)
					{
						if(!fcOption.getLabel().equalsIgnoreCase("script_command"))
						{
							continue;
						}
						attribValue = fcOption.getValue();
						break;
					}
				}
				else if (admpInput.getIsMultiple())
				{
					continue;
				}
				else
				{
					attribValue = admpInput.getValue();
				}
				// Collects every %name% macro in the value. For example, "%givenName%.%sn%" yields
				// givenName and sn. An empty "%%" adds an empty string.
				Pattern p = Pattern.compile("%([a-zA-Z0-9]*)%");
				Matcher match = p.matcher(attribValue);
				while(match.find())
				{
					ldapNames.add(match.group(1));
				}
			}
        }
		// Entries found in tsAttributes are removed from the result, along with every duplicate
		// occurrence of them.
		ldapNames.removeAll(Arrays.asList(tsAttributes));
		return ldapNames;
	} 
	
	public static void setTemplateData(FcExecuteFormBean fcExecuteFormBean)
	{		
		FcFormDataContainer templateDataContainer = new FcFormDataContainer();
		// The layout is cloned, so initialising the template container does not share state with
		// the bean's execute-form layout.
		FcLayout fcLayout = fcExecuteFormBean.getExecuteFormLayout().clone();
		templateDataContainer.init(fcLayout);
		fcExecuteFormBean.setTemplateData(templateDataContainer);
	}
	
        /**
         * Returns the sub-tab ids of every option sub-tab group across the left-hand tabs. On an
         * exception, whatever ids were collected so far are returned.
         */
        public static JSONArray getOptionSubTabIds(Locale locale, Long templateCategoryId)
        {
            JSONArray idsJsonArray = new JSONArray();
        
            try
            {
                ArrayList<FcTab> tabList = FcDefaultLayout.getInstance().getFcLhsTabList(templateCategoryId, locale);
                for (FcTab fcTab : tabList) 
                {
                    ArrayList<FcSubTabGroup> fcSubTabGroupList = fcTab.fcSubTabGroupList;
                    for(FcSubTabGroup fcSubTabGroup : fcSubTabGroupList)
                    {
                        if(fcSubTabGroup.isOptionTab)
                        {
                            ArrayList<FcSubTab> fcSubTabList = fcSubTabGroup.fcSubTabList;
                            for(FcSubTab fcSubTab : fcSubTabList)
                            {
                                idsJsonArray.put(fcSubTab.subTabId);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return idsJsonArray;
        }
        
        /**
         * Same traversal as getOptionSubTabIds, but the ids are grouped per option group together
         * with that group's optionTabType.
         */
        public static JSONArray getOptionSubTabIdsWithType(Locale locale, Long templateCategoryId)
        {
            JSONArray idCollectionWithTypeList = new JSONArray();
        
            try
            {
                ArrayList<FcTab> tabList = FcDefaultLayout.getInstance().getFcLhsTabList(templateCategoryId, locale);
                for (FcTab fcTab : tabList) 
                {
                    ArrayList<FcSubTabGroup> fcSubTabGroupList = fcTab.fcSubTabGroupList;
                    for(FcSubTabGroup fcSubTabGroup : fcSubTabGroupList)
                    {
                        if(fcSubTabGroup.isOptionTab)
                        {
                            ArrayList<FcSubTab> fcSubTabList = fcSubTabGroup.fcSubTabList;
                            
                            JSONArray idsJsonArray = new JSONArray();
                            for(FcSubTab fcSubTab : fcSubTabList)
                            {
                                idsJsonArray.put(fcSubTab.subTabId);
                            }
                            JSONObject idCollectionWithType = new JSONObject();
                            idCollectionWithType.put("optionTabType", fcSubTabGroup.optionTabType);
                            idCollectionWithType.put("idList", idsJsonArray);
                            idCollectionWithTypeList.put(idCollectionWithType);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return idCollectionWithTypeList;
        }
        
        public static JSONArray getModifiedFieldsList(Long templateCategoryId, FcFormDataContainer fromClientData, FcFormDataContainer adData, AdventNetResourceBundle rb, boolean isSummaryPage, FcExecuteFormBean fcExecuteFormBean, Long loginId)
        {
            return getModifiedFieldsList(templateCategoryId, fromClientData, adData, rb, isSummaryPage, fcExecuteFormBean, loginId, true, false);
        }        
        
	/**
	 * Builds a JSON array describing each client field that differs from the AD data. Each entry
	 * has fieldObject and isModifiedField and, for modified fields, newValue and existingValue.
	 * Any exception is printed and the array collected so far is returned.
	 */
	public static JSONArray getModifiedFieldsList(Long templateCategoryId, FcFormDataContainer fromClientData, FcFormDataContainer adData, AdventNetResourceBundle rb, boolean isSummaryPage, FcExecuteFormBean fcExecuteFormBean, Long loginId, boolean isOverwrtiteAdData, boolean isCopyObjectApplied)
	{
            JSONArray resultFieldsJsonArray = new JSONArray();
            FcLayoutField fromClientField, adField;
            Long fieldId;
            FcFormDataContainer toBeFilledFieldsContainer = new FcFormDataContainer();
            try
            {
                Enumeration e = fromClientData.elements();
                FcLayoutField configMemberOfPGField = null;
                //for summary page, get the AD values of the filled fields that have no AD data yet
                if(isSummaryPage)
					{
                    while(e.hasMoreElements())
                    {
                        fromClientField = (FcLayoutField)e.nextElement();
                        fieldId = fromClientField.getFieldId();
                        adField = (FcLayoutField)adData.get(fieldId);
                        if(!fromClientField.getIComponent().hasEmptyValue(true) && adField == null)
                        {
                            toBeFilledFieldsContainer.put(fieldId, fromClientField);
                        }
                        if(fromClientField.getFieldId().longValue() == 2516L && fromClientField != null)
                        {
                            configMemberOfPGField = fromClientField.clone();
                        }						
                    }

                    // Nothing is read from the directory when every filled field already has AD
                    // data.
                    if(toBeFilledFieldsContainer.size() > 0)
                    {
                        ArrayList ldapNamesArray = getLDAPNames(templateCategoryId, toBeFilledFieldsContainer);
                        Properties fieldsvaluesList = new Properties();
                        // The listener strips Lync attributes from the list before the directory
                        // read. Their values are added back afterwards from
                        // getLyncAttributeValues.
                        fcExecuteFormBean.getIMgmtListener().removeLyncAttributes(ldapNamesArray);

                        // With an empty name list, fieldsvaluesList stays an empty Properties
                        // rather than triggering a directory read.
                        if(!ldapNamesArray.isEmpty())
                        {
                            fieldsvaluesList = getObjectProperties(fcExecuteFormBean.getIMgmtListener().getGuid(), fcExecuteFormBean.getDomainName(),loginId, ldapNamesArray,fromClientData);
                        }

                        // The single-user modification listener is detected by comparing the
                        // runtime class name as a string. Renaming or moving that listener class
                        // makes this false and sends every call down the two-argument
                        // fillMandatoryFields branch.
                        boolean isModifySingleUser = ((Object) fcExecuteFormBean.getIMgmtListener()).getClass().toString().equalsIgnoreCase("class com.adventnet.sym.adsm.common.webclient.layout.FcUserModificationListener");
                        if(isModifySingleUser && !ldapNamesArray.contains("userFlags"))
                        {
                            fcExecuteFormBean.getIMgmtListener().fillMandatoryFields(fieldsvaluesList, false);
                        }
                        else
                        {
                            fcExecuteFormBean.getIMgmtListener().fillMandatoryFields(fieldsvaluesList);
                        }

                        Properties lyncAttribValuesList = fcExecuteFormBean.getIMgmtListener().getLyncAttributeValues();
                        if(lyncAttribValuesList != null)
                        {
                            fieldsvaluesList.putAll(lyncAttribValuesList);
                        }
                        // AutoReply does not come from the generic property read. It is filled
                        // from the listener's own auto-reply details.
                        if(ldapNamesArray.contains("AutoReply"))
                        {
                            fieldsvaluesList.put("AutoReply",fcExecuteFormBean.getIMgmtListener().getAutoReplyDetails());
                        }
                        fcExecuteFormBean.getIMgmtListener().fillADValues(toBeFilledFieldsContainer, adData, fieldsvaluesList, loginId, true);
                    }
                }

                //get mgmt handler class instance
                IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
                //update field value to attributes
                iMgmtHandler.updateFieldsAttributes(adData);
                // The enumeration is restarted because the summary-page loop above has already
                // consumed it.
                e = fromClientData.elements();
                while(e.hasMoreElements())
                {
                    fromClientField = (FcLayoutField)e.nextElement();
                    // mobility policy is skipped for older Lync server versions
                    if(isSummaryPage && fromClientField.getComponentId().longValue() == 56L
                            && ((FcLyncPolicySelection)fromClientField.getIComponent()).getPolicyType().equalsIgnoreCase("mobility_policy"))
                    {
                        Long lyncServerVersion = fcExecuteFormBean.getIMgmtListener().getLyncServerVersion();
                        // Mobility policy rows are left out of the summary when the Lync server
                        // version is at or below this threshold. The comparison is inclusive, so a
                        // version equal to 327680 is also skipped.
                        if(lyncServerVersion.compareTo(Long.valueOf(327680L)) <= 0)
                        {
                            continue;
                        }
                    }
                    fieldId = fromClientField.getFieldId();
                    adField = (FcLayoutField)adData.get(fieldId);
                    boolean canIncludeField = true;
                    //new value without AD value, or value changed by the user
                    if(canIncludeField && ((!fromClientField.getIComponent().hasEmptyValue(true) && adField == null) ||
                            (adField != null && fromClientField.isUserChangedField(adField, true))) )
                    {
                        // Placeholder shown when there is no existing AD value. Component 20
                        // relies on this exact text.
                        String existingValue = " - ";
                        if(adField != null)
                        {
                            existingValue = adField.getIComponent().getRuleFieldListDisplayValue(rb, false);
                        }
                        JSONObject fieldJsonObj = new JSONObject();
                        fieldJsonObj.put("fieldObject", fromClientField.serializeToJsonObject());
                        fieldJsonObj.put("isModifiedField", Boolean.TRUE);
                        // For component 159, the client data's attributes are refreshed before the
                        // photo path's naming format is resolved, so the LDAP-to-value properties
                        // reflect the current client input.
                        if(fromClientField.getComponentId().longValue() == 159L)
                        {
                            FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
                            FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
                            Properties ldapVsValueProps = FcGroupMgmtHandler.getInstance().getLdapVsValues(fromClientData, null);
                            String newValue = FcExecuteNamingFormat.getFormatValue(((FcPhotoFileUpload)fromClientField.getIComponent()).getPhotoFilePath(), null, ldapVsValueProps);
                            existingValue = ((FcPhotoFileUpload)adField.getIComponent()).getPhotoFilePath();
                            String photoHtml = ((FcPhotoFileUpload)fromClientField.getIComponent()).getMatchingFileAsHtml(newValue, rb);
                            String existingHtml = ((FcPhotoFileUpload)fromClientField.getIComponent()).getMatchingFileAsHtml(existingValue, rb);

                            //if not readable or whatever do this
                            if (photoHtml.length() == 0)
                            {
                                photoHtml = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.photo_mgmt.status_file_not_readable"), newValue );
                            }
                            if (existingHtml.length() == 0)
                            {
                                existingHtml = "-";
                            }
                            fieldJsonObj.put("newValue", rb.getString(photoHtml));
                            fieldJsonObj.put("existingValue", rb.getString(existingHtml));
                        }
                        else if(fromClientField.getComponentId().longValue() == 13L)
                        {
                            String newValue = fromClientField.getIComponent().getRuleFieldListDisplayValue(fromClientField, rb, true);
                            if(adField != null)
                            {
                                existingValue = adField.getIComponent().getRuleFieldListDisplayValue(adField, rb, false); 
                            }
                            fieldJsonObj.put("newValue", newValue);
                            fieldJsonObj.put("existingValue", existingValue);
                        }
						else
						{
							String newValue = fromClientField.getIComponent().getRuleFieldListDisplayValue(rb, true);
                            if(adField != null)
                            {
                                existingValue = adField.getIComponent().getRuleFieldListDisplayValue(rb, false);
                            }
                            
                            // For component 20, an empty existing value is shown as the "never
                            // expires" text. If the new value renders to that same text, the field
                            // is treated as unchanged and left out of the result.
                            if(fromClientField.getComponentId().intValue() == 20 && existingValue.equalsIgnoreCase(" - "))
                            {
                                existingValue = rb.getString("admp.mgmt.fc_layout.component_text.never_expires");
                                if(existingValue.equalsIgnoreCase(newValue))
                                {
                                    continue;
                                }
                            }
							fieldJsonObj.put("newValue", newValue);
							fieldJsonObj.put("existingValue", existingValue);
                                                        // For field 2515 the password type is added to the
                                                        // entry as well.
                                                        if(fromClientField.getFieldId().equals(2515L)){
                                                            fieldJsonObj.put("pwdType",((FcPassword) fromClientField.getIComponent()).getPasswordType());
                                                            }
                        }
                        
                        resultFieldsJsonArray.put(fieldJsonObj);
					}
					else if(toBeFilledFieldsContainer.containsKey(fieldId))
					{
						JSONObject fieldJsonObj = new JSONObject();
						fieldJsonObj.put("fieldObject", fromClientField.serializeToJsonObject());
						fieldJsonObj.put("isModifiedField", Boolean.FALSE);
						resultFieldsJsonArray.put(fieldJsonObj);
					}
				}
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
			return resultFieldsJsonArray;
		}
        
        public static void fillModifiedFields(Long templateCategoryId, FcFormDataContainer modifiedFieldsContainer, FcFormDataContainer fromClientData, FcFormDataContainer adData, AdventNetResourceBundle rb, FcExecuteFormBean fcExecuteFormBean, Long loginId)
        {
            fillModifiedFields(templateCategoryId, modifiedFieldsContainer, fromClientData, adData, rb, fcExecuteFormBean, loginId, null, null, null, null, true, false, "");
        }
	//to fill the new fields to field list
        public static void fillModifiedFields(Long templateCategoryId, FcFormDataContainer modifiedFieldsContainer, FcFormDataContainer fromClientData, FcFormDataContainer adData, AdventNetResourceBundle rb, FcExecuteFormBean fcExecuteFormBean, Long loginId, String guid, String domainName, FcLayout executeFormLayout, IMgmtListener listener)
        {
            fillModifiedFields(templateCategoryId, modifiedFieldsContainer, fromClientData, adData, rb, fcExecuteFormBean, loginId, guid, domainName, executeFormLayout, listener, true, false, "");
        }
        
        /**
         * Rebuilds fresh FcLayoutField objects from the serialized modified fields and stores
         * clones keyed by field id. A later field with the same id replaces an earlier one.
         */
        public static void fillModifiedFields(Long templateCategoryId, FcFormDataContainer modifiedFieldsContainer, FcFormDataContainer fromClientData, FcFormDataContainer adData, AdventNetResourceBundle rb, FcExecuteFormBean fcExecuteFormBean, Long loginId, String guid, String domainName, FcLayout executeFormLayout, IMgmtListener listener, boolean isOverwrtiteAdData, boolean isCopyObjectApplied, String objectID)
	{
	  try
                {
                // The summary-page flag is false here, so no extra AD values are read while
                // computing the modified fields.
                JSONArray modifiedFieldsArray = getModifiedFieldsList(templateCategoryId, fromClientData, adData, rb, false,fcExecuteFormBean, loginId, isOverwrtiteAdData, isCopyObjectApplied);
				for(int i=0; i<modifiedFieldsArray.length() ; i++)
				{
					JSONObject fieldDetailsJsonObj = modifiedFieldsArray.getJSONObject(i);
					JSONObject fieldObj = fieldDetailsJsonObj.getJSONObject("fieldObject");
					FcLayoutField fcField = new FcLayoutField();
					fcField.init(fieldObj);
					modifiedFieldsContainer.put(fcField.getFieldId(), fcField.clone());
				}
                                // With a layout given, the object's values are read for the
                                // layout's attributes that relate to the modified fields,
                                // excluding tsAttributes, and then handed to the listener.
                                if(executeFormLayout != null)
                                {
                                    getMgmtHandlerInstance(templateCategoryId);
                                    ArrayList ldapNamesArray = getLDAPNames(templateCategoryId, modifiedFieldsContainer);
                                    // read the object's values for the attributes the layout needs besides the modified fields
                                    FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                                    fcFormDataContainer.init(executeFormLayout);
                                    ArrayList ldapNamesArray1 = getObjectPropertiesForSingleComponent(fcFormDataContainer, ldapNamesArray);                                               
                                    ldapNamesArray1.removeAll(Arrays.asList(tsAttributes));
                                    Properties fieldsvaluesList1 = getObjectProperties(guid, domainName,loginId, ldapNamesArray1,fromClientData,objectID);
                                    listener.setFieldValueList(fieldsvaluesList1);
                                }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
	}
        
        /**
         * Prefers the default domain when the request is authorised for it. Otherwise the first
         * authorised domain is used, and null is returned when there is none.
         */
        public static String getPreferredDomianName(HttpServletRequest request, Long actionId)
        {
            ArrayList<String> domainNameList = ClientAuthorizationUtil.getAuthorizedDomainList(request, actionId);
            String defaultDomain = DomainUtil.getDefaultDomain();
            String domainName = null;
            if(domainNameList.contains(defaultDomain))
            {
                domainName = defaultDomain;
            }
            else if(!domainNameList.isEmpty())
            {
                domainName = domainNameList.get(0);
            }
            return domainName;
	}
        
        /**
         * Workflow variant of the method above: the domain list comes from the login's workflow
         * authorisation with type 5.
         */
        public static String getPreferredDomianNameForWF(HttpServletRequest request, Long loginId)
        {
            ArrayList<String> domainNameList = WorkFlowUserHandler.getAuthorizedDomainList(loginId,Integer.valueOf(5));
            String defaultDomain = DomainUtil.getDefaultDomain();
            String domainName = null;
            if(domainNameList.contains(defaultDomain))
            {
                domainName = defaultDomain;
            }
            else if(!domainNameList.isEmpty())
            {
                domainName = domainNameList.get(0);
            }
            return domainName;
	}
    
        /**
         * For an ADVANCED format the default naming rule is resolved first and its format value is
         * used. Any error is printed and an empty string is returned.
         */
        public static String getNamingFormatExampleValue(Long formatId, Properties ldapVsValueProps)
        {
            String value = "";
            try
            {
                String formatType = AdvancedFormatUtil.getFormatType(formatId);
                if(formatType.equals("ADVANCED"))
                {
                    Long defFormatId = AdvancedFormatUtil.getDefaultNamingFormatRule(formatId);
                    formatId = defFormatId;
                }

                String format = FormatUtil.getStringColumnValue("ADSMFormats", "FORMAT_ID", formatId, "FORMAT_VALUE");
                value = FcExecuteNamingFormat.getFormatValue(format, formatId, ldapVsValueProps);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return value;
        }
        
	public static Long getNewObjectCreationId()
	{
		return FcLayoutUpdateHandler.getNewObjectCreationId();
	}
    
        public static Long getNewObjectIndexId(Long objectCreationId, Long layoutId)
	{
		return getNewObjectIndexId(objectCreationId, layoutId, null);
	}
}
