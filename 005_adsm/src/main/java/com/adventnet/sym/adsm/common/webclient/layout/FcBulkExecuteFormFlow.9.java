package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.FcConfigMemberOfWithPG;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants
{
	public static void updateFieldsToAttributesForBulk(
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer, Properties prop)
	{
		// First pass: every user field gets its bulk display value with no user container as
		// source.
		Enumeration<FcLayoutField> e = userDataContainer.elements();
		while(e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();
			fcLayoutField.setValueForBulkDisplay(null,prop, resultDataContainer);
		} 
		// Second pass: hidden or read-only result fields are filled without user data so the
		// user's values cannot reach them; editable fields take the user container as source.
		e = resultDataContainer.elements();
		while(e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();
			long l = System.currentTimeMillis();
			if(fcLayoutField.getIsHidden() || fcLayoutField.getIsReadOnly())
			{
				fcLayoutField.setValueForBulkDisplay(null,prop, resultDataContainer);
			}
			else
			{
				fcLayoutField.setValueForBulkDisplay(userDataContainer,prop, resultDataContainer);
			}
			l = System.currentTimeMillis() - l;
		} 
	}
	
	public static void fillFieldsFromBulkLayoutTables(FcFormDataContainer fcFormDataContainer,DataObject dataObj, 
			Long templateCategoryId,Properties prop,AdventNetResourceBundle rb)throws DataAccessException 
	{
		Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
		// The modification flag is stored before any field is filled, because
		// fillFromBulkLayoutTable receives the same Properties object.
		prop.put("isModification", FcLayoutUtil.isModifyObjectCategory(templateCategoryId));
		ArrayList<Integer> selectedIamAppsList = new ArrayList();
		Iterator it = dataObj.getRows("FcBulkUserSelectedIamAppVals");
		
		while(it.hasNext()) {
			Row r = (Row)it.next();
			selectedIamAppsList.add((Integer)r.get("IAMAPP_ID"));
		}
		// With no selected-app rows, the list falls back to app id 1, so the filter below never
		// runs against an empty list and remove every field.
		if (selectedIamAppsList.size() ==0)
		{
			selectedIamAppsList.add(Integer.valueOf(1));
		}
		// For the user modification category, app id 3 is always kept selected, added at most once
		// because of the contains check.
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) ==0 && !selectedIamAppsList.contains(3) ){
			selectedIamAppsList.add(Integer.valueOf(3));
		}
		while(e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();
			Integer i = (Integer)fcLayoutField.getIamAppId();
			// A field is dropped only when its IAM app is not selected and it has no child fields;
			// a parent field stays even for an unselected app so its children remain reachable.
			if(!selectedIamAppsList.contains(i) && (fcLayoutField.getChildFieldArr()==null || fcLayoutField.getChildFieldArr().size()==0)){
				fcFormDataContainer.remove(fcLayoutField.getFieldId());
				continue;
			}
			// Non-custom fields and component 79 custom fields are filled from the layout tables;
			// other custom fields get their values from the custom attribute rows further down.
			if(!(fcLayoutField.getIsCustomField())){
				fcLayoutField.fillFromBulkLayoutTable(dataObj,templateCategoryId,prop);				
			}
			if(fcLayoutField.getIsCustomField()&& fcLayoutField.getComponentId().longValue()==79L )
			{
				fcLayoutField.fillFromBulkLayoutTable(dataObj,templateCategoryId,prop);
			}
		} 
		String custAttrTableName=FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
		Iterator ite=dataObj.getRows(custAttrTableName);
		while(ite.hasNext())
		{
			Row row = (Row)ite.next();
			if(row != null)
			{
				// A null attribute name becomes an empty string so the case-insensitive match
				// below cannot throw.
				String customLdapName = (row.get("CUSTOM_ATTRIB_NAME")== null)? "":(String)row.get("CUSTOM_ATTRIB_NAME");
				boolean isFilled = false;
				e = fcFormDataContainer.elements();
				while(e.hasMoreElements())
				{
					//this custom attributes are added directly to the processform form. and also unfilled ones are added to
					//additional custom attributes. So checking for existing ones
					FcLayoutField fcLayoutField = e.nextElement();
					if(fcLayoutField.getIsCustomField()){
						ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
						if(fcAttributesList!=null && fcAttributesList.size() > 0){
							FcAttributes fcAttr = (FcAttributes)fcAttributesList.get(0);
							String ldapName = fcAttr.getAttribLdapName();
							if(customLdapName.equalsIgnoreCase(ldapName)){
								// A component 79 custom field counts as filled here but its value
								// is not overwritten; it was already filled from the bulk layout
								// table in the loop above.
								if(fcLayoutField.getComponentId().longValue()==79L){
									isFilled = true;
									continue;
								}
								String customLdapValue = (row.get("CUSTOM_ATTRIB_VALUE")== null)? "":(String)row.get("CUSTOM_ATTRIB_VALUE");
								fcLayoutField.fillCustomValue(ldapName, customLdapValue);
								isFilled = true;
							}
						}
					}
				} 
				// A custom attribute row that matched no custom field becomes an additional custom
				// field, reused by LDAP name if one exists so repeated rows update one field
				// instead of creating duplicates.
				if(isFilled == false){
					FcLayoutField additionalCustomField = FcLayoutUtil.getAdditionalCustomField(fcFormDataContainer, customLdapName);
					if(additionalCustomField == null){
						additionalCustomField = FcLayoutUtil.createAdditionalCustomField(templateCategoryId, fcFormDataContainer, customLdapName, rb);
					}
					String customLdapValue = (row.get("CUSTOM_ATTRIB_VALUE")== null)? "":(String)row.get("CUSTOM_ATTRIB_VALUE");
					additionalCustomField.fillCustomValue(customLdapName, customLdapValue);
					// The management handler sees only the new field through a one-entry
					// container, so fields already in the form keep their attributes; the field is
					// put into the main container afterwards.
					FcFormDataContainer tempContainer = new FcFormDataContainer();
					tempContainer.put(additionalCustomField.getFieldId(), additionalCustomField);
					IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
					iMgmtHandler.updateFieldsAttributes(tempContainer);
					fcFormDataContainer.put(additionalCustomField.getFieldId(), additionalCustomField);
				}
			}
		}
	}

	public static void removeAddlCustomFields(FcFormDataContainer fcFormDataContainer)  {
		try
		{
			Enumeration keys = fcFormDataContainer.keys();
			while(  keys.hasMoreElements()   )
			{
				Long key = (Long) keys.nextElement();
				FcLayoutField fcLayoutF = (FcLayoutField)fcFormDataContainer.get(key);
				// Every field with component id 16 is removed from the container; any exception is
				// printed and the container may be left partly cleaned.
				if(fcLayoutF.getComponentId().intValue() == 16)
				{
					fcFormDataContainer.remove(fcLayoutF.getFieldId());
				}	  
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public static void combineADAndUserData(FcFormDataContainer templateData, FcFormDataContainer userData){
		Enumeration<FcLayoutField> e = userData.elements();

		/*
		 *  Make sure this method updates the 'templateData' object
		*/
		
		/*
		 * Get the keys of the userDataContainer. Loop through
		 * the existing template fields and put it into the template fields.
		 * If the ids are equal, put the user container field to the
		 * template data container. Else just place the user data container's 
		 * field to the template data container.
		 * Please make sure this method updates
		 * the template data container. The template data container should
		 * contain all the fields from both the containers but with the
		 * values from the selected user. 
		 */
		
		while(e.hasMoreElements()) 
		{
			FcLayoutField userDataField = e.nextElement();
			// Component 16 fields are skipped here and matched by LDAP name in the second loop,
			// since their field ids do not identify the attribute.
			if(userDataField.getComponentId().intValue() != 16)
			{
				Long fieldId = userDataField.getFieldId();
				
				// A user field replaces a template value only when it is non-empty, so blank user
				// values never clear what the template already holds; unlike
				// combineTemplateAndUserData, a user field with an empty value is neither applied
				// nor copied in.
				if(templateData.containsKey(fieldId) && !userDataField.getIComponent().hasEmptyValue(true))
				{
					FcLayoutField templateDataField = (FcLayoutField)templateData.get(fieldId);
					// Hidden or read-only template fields keep their template value even when the
					// user supplied one.
					if(!templateDataField.getIsHidden() && !templateDataField.getIsReadOnly())
					{
						templateDataField.applyTemplate(userDataField);
					}
				}
				else if(userDataField.getIComponent().hasEmptyValue(true))
				{
					continue;
				}
				else
				{
					// A user field the template lacks is cloned before insertion so later edits to
					// the template container do not change the user container.
					templateData.put(fieldId, (FcLayoutField)userDataField.clone());
				}
			}
		}
		
		/*
		 * Separate loop for additional custom attributes
		 * userDataObject - additional custom attributes will not be cloned.
		 * For userObject's ACA not present in templateObject, FcLayoutField object will be cloned. 
		 */
		e = userData.elements();
		while(e.hasMoreElements())
		{
			FcLayoutField userDataField = e.nextElement();
			if(userDataField.getComponentId().intValue() == 16)
			{
				boolean isUpdated = false;
				String userFieldLdapName = ((FcAdditionalCustomAttribute)userDataField.getIComponent()).getLdapName();
				Enumeration<FcLayoutField> ee = templateData.elements();
				while(ee.hasMoreElements())
				{
					FcLayoutField templateDataField = ee.nextElement();
					if(templateDataField.getComponentId().intValue() == 16)
					{
						String templateFieldLdapName = ((FcAdditionalCustomAttribute)templateDataField.getIComponent()).getLdapName();
						
						// Additional custom attributes match by LDAP name ignoring case; a match
						// marks the attribute as handled even when the template field is hidden or
						// read-only, so no clone is added for it.
						if(userFieldLdapName.equalsIgnoreCase(templateFieldLdapName))
						{
							if(!templateDataField.getIsHidden() && !templateDataField.getIsReadOnly())
							{
								String userFieldLdapValue = 
									((FcAdditionalCustomAttribute)userDataField.getIComponent()).getLdapValue();
					
								((FcAdditionalCustomAttribute)templateDataField.getIComponent()).setLdapValue(userFieldLdapValue);
							}
							isUpdated = true;
						}
					}
				}
				// Only unmatched user attributes are cloned in, keyed by the clone's field id.
				if(! isUpdated)
				{
					FcLayoutField fcField = (FcLayoutField)userDataField.clone();
					templateData.put(fcField.getFieldId(), fcField);
				}
			}
		}
	}

	/**
	 * Same merge as combineADAndUserData except that user fields are applied or copied whether or
	 * not their value is empty.
	 */
	public static void combineTemplateAndUserData(FcFormDataContainer templateData, FcFormDataContainer userData){
		Enumeration<FcLayoutField> e = userData.elements();
		while(e.hasMoreElements()) 
		{
			FcLayoutField userDataField = e.nextElement();
			if(userDataField.getComponentId().intValue() != 16)
			{
				Long fieldId = userDataField.getFieldId();
				
				// Fields present in both containers take the user value unless the template field
				// is hidden or read-only; others are cloned in.
				if(templateData.containsKey(fieldId))
				{
					FcLayoutField templateDataField = (FcLayoutField)templateData.get(fieldId);
					if(!templateDataField.getIsHidden() && !templateDataField.getIsReadOnly())
					{
						templateDataField.applyTemplate(userDataField);
					}
				}
				else
				{
					templateData.put(fieldId, (FcLayoutField)userDataField.clone());
				}
			}
		}
		
		/*
		 * Separate loop for additional custom attributes
		 * userDataObject - additional custom attributes will not be cloned.
		 * For userObject's ACA not present in templateObject, FcLayoutField object will be cloned. 
		 */
		e = userData.elements();
		while(e.hasMoreElements())
		{
			FcLayoutField userDataField = e.nextElement();
			if(userDataField.getComponentId().intValue() == 16)
			{
				boolean isUpdated = false;
				String userFieldLdapName = ((FcAdditionalCustomAttribute)userDataField.getIComponent()).getLdapName();
				Enumeration<FcLayoutField> ee = templateData.elements();
				while(ee.hasMoreElements())
				{
					FcLayoutField templateDataField = ee.nextElement();
					if(templateDataField.getComponentId().intValue() == 16)
					{
						String templateFieldLdapName = ((FcAdditionalCustomAttribute)templateDataField.getIComponent()).getLdapName();
						
						if(userFieldLdapName.equalsIgnoreCase(templateFieldLdapName))
						{
							if(!templateDataField.getIsHidden() && !templateDataField.getIsReadOnly())
							{
								String userFieldLdapValue = 
									((FcAdditionalCustomAttribute)userDataField.getIComponent()).getLdapValue();
					
								((FcAdditionalCustomAttribute)templateDataField.getIComponent()).setLdapValue(userFieldLdapValue);
							}
							isUpdated = true;
						}
					}
				}
				if(! isUpdated)
				{
					FcLayoutField fcField = (FcLayoutField)userDataField.clone();
					templateData.put(fcField.getFieldId(), fcField);
				}
			}
		}
	}
	/**
	 * Fetches the given attributes plus the listener's mandatory fields for one object and fills
	 * the form; login id 1 is used for the lookup, and errors are printed rather than thrown.
	 */
	public static void fillADDataForWorkFlowModify(String guid, String domainName,
			FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer,
			Long templateCategoryId, AdventNetResourceBundle rb, Properties prop ,  ArrayList attribList)throws Exception
	{
		try
		{
			IMgmtListener iMgmtListener = new FcUserModificationListener();
			iMgmtListener.setGuid(guid);
			iMgmtListener.setDomainName(domainName);
			iMgmtListener.setLoginId(1L);
			
			ArrayList attribLists = iMgmtListener.getMandatoryFields();
			Properties valuesList = new Properties();
			// The caller's list is appended to the mandatory-field list, and Lync attributes are
			// removed before the directory fetch; their values come from the listener afterwards.
			attribLists.addAll(attribList);	
			iMgmtListener.removeLyncAttributes(attribLists);	
			
			// With nothing to fetch, the directory lookup is skipped and an empty Properties
			// object is passed on.
			if(!(attribLists.isEmpty()))
			{
				valuesList = FcExecuteFormFlow.getObjectProperties(guid,domainName,1L,attribLists);
			}
			
			iMgmtListener.fillMandatoryFields(valuesList);
			Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
			// Lync values are merged after the fetch, so they override fetched values with the
			// same key.
			if(lyncAttribValuesList != null){
				valuesList.putAll(lyncAttribValuesList);
			}		
			iMgmtListener.fillADValues(fcFormDataContainer, adDataContainer, valuesList,1L,true);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}

	public static void fillADDataForWorkFlowModify(String guid, String domainName,
			FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer,
			Long templateCategoryId, AdventNetResourceBundle rb, Properties prop )throws Exception
	{
		try
		{
			IMgmtListener iMgmtListener = new FcUserModificationListener();
			iMgmtListener.setGuid(guid);
			iMgmtListener.setDomainName(domainName);
			iMgmtListener.setLoginId(1L);
			
			// Here the attribute list is built from the form's own LDAP names instead of being
			// passed in.
			ArrayList attribList = FcExecuteFormFlow.getLDAPNames(templateCategoryId, fcFormDataContainer);
			attribList.addAll(iMgmtListener.getMandatoryFields());
			Properties valuesList = new Properties();
			iMgmtListener.removeLyncAttributes(attribList);	

			if(!(attribList.isEmpty()))
			{
				valuesList = FcExecuteFormFlow.getObjectProperties(guid,domainName,1L,attribList,fcFormDataContainer);
			}
			
			iMgmtListener.fillMandatoryFields(valuesList);
			Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
			if(lyncAttribValuesList != null){
				valuesList.putAll(lyncAttribValuesList);
			}		
			iMgmtListener.fillADValues(fcFormDataContainer, adDataContainer, valuesList,1L,true);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static Properties fillADDataForModification(FcBulkExecuteFormBean fcBulkExecuteFormBean,ADMPAuthObject authObject,
			Hashtable adDataHash,String key,FcFormDataContainer userDataContainer,
			FcFormDataContainer resultDataContainer,FcFormDataContainer adData,
			StringBuilder searchModifyErrorMsg,Properties props,ArrayList ouList,
			ArrayList fieldLdapNamesArray,AdventNetResourceBundle rb,HashMap ouAndExcludeMap) throws Exception
	{
		Properties adProps = new Properties();
		String guid = "";
		try
		{
			Long loginId = (Long)props.get("loginId");
			Long layoutId = (Long)props.get("layoutId");
			// The "isTemplateNameHeaderAvailable" property must be present; a missing value throws
			// and is caught, leaving the result empty.
			boolean isTemplateNameHeaderAvailable = ((Boolean)props.get("isTemplateNameHeaderAvailable")).booleanValue();
			// An empty guid means the object was not resolved; the returned Properties then has
			// neither "guid" nor "valuesList".
			guid = getObjectGuidFromHash(adDataHash,key,searchModifyErrorMsg,ouList,rb,ouAndExcludeMap,fcBulkExecuteFormBean.getDomainName(),loginId,fcBulkExecuteFormBean.getIsWorkFlowMode());
			if(!guid.isEmpty())
			{
				adProps.put("guid",guid);
				Properties valuesList=fillADDataContainer(guid,layoutId,fieldLdapNamesArray,fcBulkExecuteFormBean,authObject,loginId, 
						isTemplateNameHeaderAvailable,userDataContainer, resultDataContainer, adData);
				adProps.put("valuesList",valuesList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return adProps;
		
	}
	
	public static Properties fillADDataContainer(String guid,Long layoutId,ArrayList fieldLdapNamesArray,
			FcBulkExecuteFormBean fcBulkExecuteFormBean,ADMPAuthObject authObject,Long loginId, 
				boolean isTemplateNameHeaderAvailable,FcFormDataContainer userDataContainer, 
				FcFormDataContainer resultDataContainer, FcFormDataContainer adData)
	{
		// Overload without preloaded values; passes null so only fetched values are used.
		return fillADDataContainer(guid,layoutId,fieldLdapNamesArray,fcBulkExecuteFormBean,authObject,loginId,isTemplateNameHeaderAvailable,userDataContainer,resultDataContainer,adData,null); 
	}
	public static Properties fillADDataContainer(String guid,Long layoutId,ArrayList fieldLdapNamesArray,
			FcBulkExecuteFormBean fcBulkExecuteFormBean,ADMPAuthObject authObject,Long loginId, 
				boolean isTemplateNameHeaderAvailable,FcFormDataContainer userDataContainer, 
				FcFormDataContainer resultDataContainer, FcFormDataContainer adData, Properties adValuesList)
	{
		Properties valuesList = new Properties();
		try
		{
			FcUserModificationListener iMgmtListener = new FcUserModificationListener();
			iMgmtListener.setDomainName(fcBulkExecuteFormBean.getDomainName());
			iMgmtListener.setLoginId(loginId);
			iMgmtListener.setAuthObject(authObject);
			
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcBulkExecuteFormBean.getTemplateCategoryId());
			iMgmtListener.setGuid(guid);
			// Result field attributes are updated before their LDAP names are gathered below, so
			// the gathered names reflect the updated fields.
			iMgmtHandler.updateFieldsAttributes(resultDataContainer);
			
			// Rule condition and result fields, macros, naming-format fields, mandatory template
			// fields and non-empty multi-value attributes are fetched only when a template name
			// header is present; user container macros are always fetched.
			if(isTemplateNameHeaderAvailable)
			{
				ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId,true);
				ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId,false,resultDataContainer,fieldLdapNamesArray);
				
				fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
				fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
				//for fields in the template with macro and are not part of the user data container
				fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(resultDataContainer) );
				FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer,fieldLdapNamesArray);
				FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer,fieldLdapNamesArray);
				fieldLdapNamesArray.addAll(FcExecuteFormFlow.addNonEmptyMultiValueAttributes(resultDataContainer,FcExecuteFormFlow.multiValueComponentsList));
			}
			fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(userDataContainer) );
			
			iMgmtListener.removeLyncAttributes(fieldLdapNamesArray);
			// Preloaded values go in first, so fetched values with the same attribute name replace
			// them.
			if(adValuesList != null){
				valuesList.putAll(adValuesList);
			}
			
			
			/*
			 * Distinct values have to be fetched 
			 */
			Set<String> set = new HashSet<String>(fieldLdapNamesArray);
			// The list is rebuilt in place from a set, removing duplicate names, so the caller's
			// list is also deduplicated and its order is not kept.
			fieldLdapNamesArray.clear();
			fieldLdapNamesArray.addAll(set);
			if(!fieldLdapNamesArray.isEmpty()){
				valuesList.putAll(FcExecuteFormFlow.getObjectProperties(guid,fcBulkExecuteFormBean.getDomainName(),loginId,fieldLdapNamesArray,resultDataContainer));
			}
			
			/*
			 * Fills the listener's mandatory fields into the fetched values
			 */
			iMgmtListener.fillMandatoryFields(valuesList , false);
			Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
			if(lyncAttribValuesList != null){
				valuesList.putAll(lyncAttribValuesList);
			}
		
			/*
			 * If both containers have the member of group field and isRemoveExistingGroup is true
			 * in the user data field, it is set on the result data field as well
			 */
			if(resultDataContainer.get(2516L) != null 
					&& userDataContainer.get(2516L) != null)
			{
				FcConfigMemberOfWithPG userDataMemberOf = (FcConfigMemberOfWithPG)((FcLayoutField)userDataContainer.get(2516L)).getIComponent();
				if(userDataMemberOf.getIsRemoveExistingGroup())
				{
					FcConfigMemberOfWithPG resultDataMemberOf = (FcConfigMemberOfWithPG)((FcLayoutField)resultDataContainer.get(2516L)).getIComponent();
					resultDataMemberOf.setIsRemoveExistingGroup(true);
				}
			}
			
			iMgmtListener.fillADValues(resultDataContainer, adData, valuesList,loginId,true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Errors are printed and whatever values were gathered before the failure are returned.
		return valuesList;
	}
	
}
