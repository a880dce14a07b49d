package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTabGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants {

	/**
	 * The four result lists are filled in place and never cleared here, so the caller must pass
	 * empty lists. Any exception is only printed, so the lists may be left partly filled.
	 */
	public static void isAuthorizedHeaders(FcFormDataContainer fcFormDataContainer, Vector headerVector,Long templateCategoryId,ArrayList<String> nonAvailableLdapList,ArrayList<String> unAuthorizedLdapNameList,
			ArrayList<String> hiddenLdapNameList,ArrayList<String> readOnlyLdapNameList,List<String> keyLdapNameList, boolean checkAuthorization){
		try {
			for (Object headerLdapObj : headerVector) {//iterate all the headers

				// Null and blank headers are skipped, so they never reach nonAvailableLdapList.
				if(headerLdapObj == null || headerLdapObj.toString().equals("")){//for empty header we needn't do anything
					continue;
				}
				Enumeration<FcLayoutField> e = fcFormDataContainer.elements();// iterate all the fields of the container

				boolean isAvailableInContainer = false; //unavailable means layout doesn't have that attribute

				while (e.hasMoreElements()) {
					FcLayoutField fcField = e.nextElement();

					if(fcField.getIsCustomField()){
						// The match ignores case, so "Mail" and "mail" are the same header.
						if(fcField.getCustomFieldLdapName().equalsIgnoreCase(headerLdapObj.toString())){
							// header field's available , next we need to check the authorization
							isAvailableInContainer = true;
							// Step 2: Check authorization for that field: if not available/authorized, leaving it..
							fcField.isAuthorizedforCSV(headerLdapObj.toString(), unAuthorizedLdapNameList, hiddenLdapNameList, readOnlyLdapNameList, keyLdapNameList, checkAuthorization);
						}
					} else{
						ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();

						if(fcAttributesList!=null && fcAttributesList.size() > 0){
							for(FcAttributes fcAttributes : fcAttributesList){
								//if user photo we need to get the field name in different way
								if(fcAttributes.getAttribLdapName().equalsIgnoreCase(headerLdapObj.toString()) || (fcAttributes.getAttribLdapName().equalsIgnoreCase("userPhoto") && CommonUtil.isUserPhoto(headerLdapObj.toString()))){
									// header field's available , next we need to check the authorization
									isAvailableInContainer = true;
									// Step 2: Check authorization for that field: if not available/authorized, leaving it..
									fcField.isAuthorizedforCSV(headerLdapObj.toString(), unAuthorizedLdapNameList, hiddenLdapNameList, readOnlyLdapNameList, keyLdapNameList, checkAuthorization);
								}
							}
						}
					}
				}

				// headers that don't match any field of the layout are collected for further checks
				if(!isAvailableInContainer){
					// Only headers that matched no field get here. isAuthorizedCustomFields checks
					// them afterwards against this list.
					nonAvailableLdapList.add(headerLdapObj.toString());
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}



	private static boolean isUserPhoto(final String fieldName) {

		boolean result = false;
		try{
			if(fieldName.equalsIgnoreCase("thumbnailPhoto")
					|| fieldName.equalsIgnoreCase("thumbnailLogo")
					|| fieldName.equalsIgnoreCase("photo")
					|| fieldName.equalsIgnoreCase("exchangePhoto")
					|| fieldName.equalsIgnoreCase("jpegPhoto")
			){
				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static void setCsvImportErrroMsg(JSONObject CSVStatusObj,JSONArray errorMsgArray,String extraInfo){
		try{
			// The status is always false here, so this call only ever records a failed import.
			CSVStatusObj.put("status", false);
			CSVStatusObj.put("errorMsg",errorMsgArray);
			CSVStatusObj.put("extraInfo",extraInfo);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * This defaults isProcessingSubTab to true, so a currently selected mail or communication
	 * subtab is kept when the stored value is missing.
	 */
	public static void selectSubTabInEditingSingleObject(JSONObject selectedSubTabDetails, DataObject userDataDetailsDO,FcLayout fcLayout){
		selectSubTabInEditingSingleObject( selectedSubTabDetails,  userDataDetailsDO, fcLayout,true);
	}

	public static void selectSubTabInEditingSingleObject(JSONObject selectedSubTabDetails, DataObject userDataDetailsDO,FcLayout fcLayout, boolean isProcessingSubTab){

		//It will get the current Mail Type and Communication Type of the Object , and based on
		//that it will select the sub tabs.
		try{


			String mailType =null ; 
			String communicationType = null;
			boolean processMailType = false,processCommunicationType = false;

			// An empty DataObject leaves both types null. With the matching no-flags set, this
			// keeps the current selection.
			if(!userDataDetailsDO.isEmpty()){

				Row row = userDataDetailsDO.getRow("FcBulkUserSingleVals");

				if(row != null ){
					mailType = (String) row.get("MAIL_TYPE");
					communicationType = (String) row.get("COMMUNICATION_TYPE");	
				}		
			}

			// A missing mail type only counts when the caller's details flag noMail. Otherwise the
			// subtab follows selectedSubTabDetails as usual.
			if((mailType == null || mailType.equals("")) 
					&& selectedSubTabDetails.getBoolean("noMail")){
				processMailType = true;
			}
			if(( communicationType == null || communicationType.equals("")) 
					&& selectedSubTabDetails.getBoolean("noLcs")){
				processCommunicationType = true;
			}

			ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();

			for (int i = 0; i < fcLayoutTabList.size(); i++) {
				FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);// get the each tabs
				ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();

				for (int j = 0; j < fcLayoutSubTabGroupList.size(); j++) {
					FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);// grab a subtab group...

					Boolean isOptionTab = fcLayoutSubTabGroup.getIsOptionTab();

					if(isOptionTab){

						ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
						for (int k = 0; k < fcLayoutSubTabList.size(); k++) {

							FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(k);

							//get the subtab type..
							String subTabType = fcLayoutSubTab.getSubTabType();

							boolean isSelected = fcLayoutSubTab.getIsDefaultSelectedSubTab();
							// getBoolean throws when the subtab type has no key. That exception
							// ends the whole loop through the catch below.
							boolean toBeSelected =  selectedSubTabDetails.getBoolean(subTabType);  

							//If the user doesn't have a value for the mailType or communicationType,
							//keep the currently selected mail / communication subtab selected
							if (isProcessingSubTab && processMailType && isSelected && 
									(subTabType.equals("mailbox") || subTabType.equals("mailEnabled"))){
								fcLayoutSubTab.setIsDefaultSelectedSubTab(true);
							}else if(isProcessingSubTab && processCommunicationType && isSelected && 
									(subTabType.equals("lcs") || subTabType.equals("lync"))){
								fcLayoutSubTab.setIsDefaultSelectedSubTab(true);
							}
							else{
								// Every other subtab takes its selection straight from
								// selectedSubTabDetails, which may unselect a default.
								fcLayoutSubTab.setIsDefaultSelectedSubTab(toBeSelected);	
							}
						}
						
						FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(0);
						fcLayoutSubTab.getFcLayoutFieldGroupsList();
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void isAuthorizedCustomFields(HttpServletRequest request,AdventNetResourceBundle rb,String domainName,Long templateCategoryId,ArrayList<String> nonAvailableLdapList,ArrayList<String> unAuthorizedLdapNameList,List<String> keyLdapNameList){

		ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
		isAuthorizedCustomFields(authObject,rb, domainName, templateCategoryId, nonAvailableLdapList, unAuthorizedLdapNameList, keyLdapNameList);
	}

	/**
	 * Any exception stops the loop and is only printed, so the lists may be filled only partly.
	 */
	public static void isAuthorizedCustomFields(ADMPAuthObject authObject,AdventNetResourceBundle rb,String domainName,Long templateCategoryId,ArrayList<String> nonAvailableLdapList,ArrayList<String> unAuthorizedLdapNameList,List<String> keyLdapNameList){
		try {

			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			Long additionalCustomFieldActionId = FcLayoutUtil.getAdditionalCustomAttrActionId(templateCategoryId);
			boolean isModifyObjectCategory = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);

			// Only headers that matched no layout field are checked here. Each name goes to at
			// most one of keyLdapNameList or unAuthorizedLdapNameList.
			for(String ldapName : nonAvailableLdapList ){

				boolean isAvailable = false;

				FcAttributes fcAttr = iMgmtHandler.getAttributeDetails("ATTRIB_LDAP_NAME", ldapName);

				// If this fcAttr is not null, this is defined attribute in our tool
				if(fcAttr != null ){

					Long actionId = null;
					// Modify categories check the attribute's modify action and create categories
					// check its plain action. Using the wrong one would authorize against a
					// different permission.
					if(isModifyObjectCategory){
						actionId = fcAttr.getModifyId();
					}else{
						actionId = fcAttr.getActionId();
					}

					// An attribute with no action id for this category cannot be checked, so it is
					// left off both result lists and the header is let through.
					if(actionId == null){//if there is no action's defined for this we skip it..
						continue;
					}

					boolean isAuthorized = ClientUtil.checkAuthorization(authObject, domainName, actionId);

					if(!isAuthorized){
						// Names listed in CommonUtil.KEY_LDAP_NAMES are collected separately from
						// other unauthorized names, so the caller can treat key attributes apart
						// from optional ones.
						if(Arrays.stream(CommonUtil.KEY_LDAP_NAMES).anyMatch(ldap -> ldap.equalsIgnoreCase(ldapName))){
							keyLdapNameList.add(ldapName);
						}else{
							unAuthorizedLdapNameList.add(ldapName);
						}
					}
					// A defined attribute is fully decided here. Without this continue it would
					// also fall into the templateName and custom field checks below.
					continue;
				}

				// templateName is not an attribute of the handler. It is authorized by the action
				// for changing the template, and when that action is null nothing is added.
				if(ldapName.equalsIgnoreCase("templateName")){
					Long actionIdForChangingTemplate = FcLayoutViewHandler.getActionIdForChangingTemplate(templateCategoryId);
					
					if(actionIdForChangingTemplate != null){
						boolean isAuthorizaedChooseTemplate = ClientUtil.checkAuthorization(authObject, domainName, actionIdForChangingTemplate);
						if(!isAuthorizaedChooseTemplate ){
							unAuthorizedLdapNameList.add(ldapName);
						}
					}
					continue;
				}

				// This starts as false, so a custom field with no additional action id, other than
				// removeMemberOf, always ends up in one of the unauthorized lists.
				boolean isAuthorized = false;
				if(ldapName.equalsIgnoreCase("removeMemberOf")){
					// action ids indexed by template category id
					Long[] memberOfActionIds = {5051L, 5138L, 6007L, 0L, 1433L, 1234L, 5610L, 1099L};
					// The array is indexed by template category id minus one, so category 1 uses
					// the first entry and category 8 the last.
					isAuthorized = ClientUtil.checkAuthorization(authObject, domainName,  memberOfActionIds[templateCategoryId.intValue()  - 1 ]);
				}else if(additionalCustomFieldActionId != null){
					isAuthorized = ClientUtil.checkAuthorization(authObject, domainName,  additionalCustomFieldActionId);
				}

				if(!isAuthorized){
					if(Arrays.stream(CommonUtil.KEY_LDAP_NAMES).anyMatch(ldap -> ldap.equalsIgnoreCase(ldapName))){
						keyLdapNameList.add(ldapName);
					}else{
						unAuthorizedLdapNameList.add(ldapName);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static FcFormDataContainer getSingleObjUserDataContainer(Long objectIndexId,Long templateCategoryId,String domainName,Long loginId,AdventNetResourceBundle rb,Hashtable dpValues){
		return getSingleObjUserDataContainer(objectIndexId, templateCategoryId, null,null, domainName, loginId, rb,dpValues);
	}



	public static FcFormDataContainer getSingleObjUserDataContainer(Long objectIndexId,Long templateCategoryId,FcFormDataContainer fcFormDataContainer,DataObject userDataDetailsDO,String domainName,Long loginId,AdventNetResourceBundle rb,Hashtable dpValues) {
		return getSingleObjUserDataContainer(objectIndexId, templateCategoryId, fcFormDataContainer, userDataDetailsDO, domainName, loginId, rb, dpValues, null);
	}

	public static FcFormDataContainer getSingleObjUserDataContainer(Long objectIndexId,Long templateCategoryId,FcFormDataContainer fcFormDataContainer,DataObject userDataDetailsDO,String domainName,Long loginId,AdventNetResourceBundle rb,Hashtable dpValues, ArrayList csvLdapNames) {

		// The returned container is new even on failure, so callers get an empty container rather
		// than null.
		FcFormDataContainer userDataContainer = new FcFormDataContainer();
		try {
			//To get the data(values of the fields) stored at DB (for filling the fields at user level). 

			if(userDataDetailsDO == null){
				// When no DataObject is passed, the user-level values are read from the DB with
				// userDataId.
				userDataDetailsDO = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId,FcExecuteActionConstants.userDataId,templateCategoryId);
			}
			Properties prop = new Properties();
			prop.put("domainName", domainName);
			prop.put("loginId", loginId);
			prop.put("dpValues", dpValues);

			// csvLdapNames is only put into prop when it has entries. Properties rejects null
			// values, so a null list would throw.
			if(csvLdapNames != null && !csvLdapNames.isEmpty()){
				prop.put("csvLdapNames", csvLdapNames);
			}

			// When no layout container is passed, it is built from the system default template
			// with all fields.
			if(fcFormDataContainer == null){
				fcFormDataContainer = FcExecuteFormFlow.getDefaultLayoutFormContainer(templateCategoryId,rb,domainName,loginId,dpValues, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
			}
			fillUserDataFromDB(fcFormDataContainer ,  userDataContainer, userDataDetailsDO, templateCategoryId,rb,prop);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return userDataContainer;
	}

	public static FcFormDataContainer getSingleObjResultDataContainer(Long objectIndexId,Long templateCategoryId,String domainName,Long loginId,AdventNetResourceBundle rb,FcFormDataContainer defaultLayoutFormContainer,FcFormDataContainer userDataContainer,FcLayout toClientLayout,DataObject dataObj,ADMPAuthObject authObject,Long parentactionId, boolean checkAuthorization, Hashtable dpValues){
		return getSingleObjResultDataContainer(objectIndexId, templateCategoryId, domainName, loginId, rb, defaultLayoutFormContainer, userDataContainer, toClientLayout, dataObj, authObject,parentactionId, checkAuthorization, dpValues, null);
	}

	public static FcFormDataContainer getSingleObjResultDataContainer(Long objectIndexId,Long templateCategoryId,String domainName,Long loginId,AdventNetResourceBundle rb,FcFormDataContainer defaultLayoutFormContainer,FcFormDataContainer userDataContainer,FcLayout toClientLayout,DataObject dataObj,ADMPAuthObject authObject,Long parentactionId, boolean checkAuthorization, Hashtable dpValues, ArrayList csvLdapNames){
		return getSingleObjResultDataContainer(objectIndexId, templateCategoryId, domainName, loginId, rb, defaultLayoutFormContainer, userDataContainer, toClientLayout, dataObj, authObject, parentactionId, checkAuthorization, dpValues, csvLdapNames, false);
	}

	public static FcFormDataContainer getSingleObjResultDataContainer(Long objectIndexId,Long templateCategoryId,String domainName,Long loginId,AdventNetResourceBundle rb,FcFormDataContainer defaultLayoutFormContainer,FcFormDataContainer userDataContainer,FcLayout toClientLayout,DataObject dataObj,ADMPAuthObject authObject,Long parentactionId, boolean checkAuthorization, Hashtable dpValues, ArrayList csvLdapNames,boolean csvImportOnly){

		FcFormDataContainer resultDataContainer = null;
		// The container is built before the try block, so a failure in the filling steps still
		// returns this unfilled or partly filled container.
		resultDataContainer =  getResultDataContainer(  objectIndexId, templateCategoryId,  rb,   domainName,  loginId,   defaultLayoutFormContainer,   toClientLayout,   authObject, parentactionId,  checkAuthorization,   dpValues);
		try {

			if(dataObj == null){
				dataObj = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId,FcExecuteActionConstants.resultDataId,templateCategoryId);
			}

			Properties prop = new Properties();
			prop.put("domainName", domainName);
			prop.put("loginId", loginId);
			prop.put("dpValues", dpValues);

			if(csvLdapNames != null && !csvLdapNames.isEmpty()){
				prop.put("csvLdapNames", csvLdapNames);
			}

			String objectGUID = FcExecuteFormFlow.getModifiedObjectGuid(objectIndexId);
			// The object GUID is added only when present, because Properties cannot hold null.
			if(objectGUID !=null && !objectGUID.equals("")){
				prop.put("objectGuid",objectGUID);
			}
			fillFieldsFromBulkLayoutTables(resultDataContainer,dataObj,templateCategoryId,prop,rb);

			if(userDataContainer == null ){
				userDataContainer = FcBulkExecuteFormFlow.getSingleObjUserDataContainer(objectIndexId, templateCategoryId, domainName,loginId,rb,dpValues);
			}

			/*
			 * updating the fields(checked , unchecked) in a layout based on the attributes..
			 */
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);

			// Field attributes are updated on the user container before they are applied to the
			// result in updateFieldsToAttributesForBulk. Swapping the order would apply stale
			// values.
			iMgmtHandler.updateFieldsAttributes(userDataContainer);


			boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
			prop.put("isModification",isModification);

			updateFieldsToAttributesForBulk(resultDataContainer, userDataContainer,prop);

			// For user modification, when the result lacks the fields that decide the Exchange
			// subtab, the selection is derived from AD values instead. A CSV-only import skips
			// this.
			if (!csvImportOnly && templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
				if(!isExchSubTabDecidingFieldsPresent(resultDataContainer)){
					setExchSelectedSubtabBasedOnADData(prop, getExchMandatoryADValues(objectIndexId));
				}
			}

			JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer,prop);

			// A CSV-only import keeps the fields of unselected subtabs, so every CSV column still
			// has a field to fill.
			if(!csvImportOnly){
				iMgmtHandler.removeUnSelectedSubTabFields(resultDataContainer, selectedSubTabDetails);
				iMgmtHandler.removeUnSelectedSubTabFields(userDataContainer, selectedSubTabDetails);
			}


			// Fields are removed from the result and user containers together, which keeps the two
			// in step.
			removeNullValueFields(resultDataContainer,userDataContainer,csvImportOnly);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resultDataContainer;
	}

	public static FcFormDataContainer getResultDataContainer(Long objectIndexId,Long templateCategoryId,AdventNetResourceBundle rb,String domainName,Long loginId,FcFormDataContainer defaultLayoutFormContainer,FcLayout toClientLayout,ADMPAuthObject authObject,Long parentactionId,boolean checkAuthorization, Hashtable dpValues){
		// This uses false and null for the two extra arguments of the longer overload.
		return getResultDataContainer(objectIndexId, templateCategoryId, rb, domainName, loginId, defaultLayoutFormContainer, toClientLayout, authObject, parentactionId, checkAuthorization, dpValues, false, null);
	}

}
