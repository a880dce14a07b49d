package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants {

	private static Logger logg  =  Logger.getLogger("FcLogger");
	static boolean debug=false;
    
	/**
	 * Stages one FcBulkObjectIndexDetails row plus user and result data for each CSV row in list,
	 * writing to the database in batches of 500. Returns true once every row is processed. Returns
	 * false, with errorDetailsObj["errorMsg"] filled, when list is empty, the session has expired,
	 * a header fails authorization, an O365 check fails without a request, or any exception
	 * occurs.
	 */
	public static boolean addObjectDetailsForCreation(Long objectCreationId,HttpServletRequest request,DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization,Hashtable dpValues, ArrayList objectprops, boolean isAutoExecution, int keyLdapIndex, DataObject unMappedADObjects) {
		try{
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			FcFormDataContainer defaultContainer = new FcFormDataContainer();
			Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
			com.adventnet.sym.adsm.common.server.layout.FcLayout defaultLayout = new com.adventnet.sym.adsm.common.server.layout.FcLayout(defaultLayoutId,rb, domainName);
			defaultContainer.init(defaultLayout);
			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,defaultContainer,domainName, rb, loginId, templateCategoryId);
			iMgmtHandler.updateFieldsAttributes(defaultContainer);			
			defaultLayout.serializeToJsonObject();
			com.adventnet.sym.adsm.common.server.layout.FcLayout defaultFcLayout = new com.adventnet.sym.adsm.common.server.layout.FcLayout(selectedLayoutId, rb, domainName);
			FcIamApps defaultFcLayoutIamApps =  new FcIamApps(templateCategoryId,selectedLayoutId,rb);
			java.util.Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
			Long actionId = (Long)templateActionDetails.get("BULK_MGMT_ACTION_ID");
			boolean isGUIDGivenInCSV = true;
			JSONArray errorMsgArray = new JSONArray();
			JSONObject errorMsgObject = new JSONObject();
			HttpSession session = null;
			if(checkAuthorization){
				session = request.getSession();
			}
            int objectCount = 0;
			int objectGuidHeaderIndex = -1;
			// The GUID column may be appended to this copy, while headerVector stays aligned with
			// the CSV columns used for field mapping further down.
			Vector newHeaderVector=(Vector)headerVector.clone();
			// Category 6 rows must be matched by objectGUID. When the CSV lacks that column, GUIDs
			// are resolved from keyLdapIndex and appended to each row.
			if(templateCategoryId.compareTo(6L)==0) { //Object GUID has to be checked.
				objectGuidHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(newHeaderVector, "objectGUID");
				if(objectGuidHeaderIndex==-1){
					DataObject unMappedADObject=CommonUtil.getPersistence().constructDataObject();
					addObjectGuidToList(newHeaderVector,list,domainName,errorDetailsObj,keyLdapIndex,unMappedADObject);
					// AD objects found without a mapping are passed back only when the caller
					// supplied a container and at least one was found.
					if(unMappedADObjects!=null && !unMappedADObject.isEmpty()){
						unMappedADObjects.append(unMappedADObject);
					}
					isGUIDGivenInCSV = false;
				}
			}
			// Looked up again because addObjectGuidToList may have just added the objectGUID
			// column to newHeaderVector.
			objectGuidHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(newHeaderVector, "objectGUID");
			if(list.isEmpty()){
				logg.log(Level.INFO, "Objects given in CSV not found in DB.Unable to process");
				errorDetailsObj.put("errorMsg",new JSONArray().put("No objects to process"));
                return false;
			}
			logg.log(Level.INFO, "CSV Import data processing Initiated. Object count: " + list.size());
			Hashtable layoutCache = new Hashtable();
			Properties prop = new Properties();
			prop.put("domainName",domainName);
            prop.put("domainDNSName",com.adventnet.sym.adsm.common.server.DomainHandler.getDomainDNSName(domainName));
			prop.put("loginId",loginId);
			// Workflow mode is the opposite of checkAuthorization. Interactive imports are
			// authorized; workflow imports are not.
			prop.put("isWorkFlowMode",!checkAuthorization);
			prop.put("isAutoExecution",isAutoExecution);
			// When objectprops is given it must hold the user details at index 0 and the group
			// details at index 1.
			if(objectprops != null) {
				prop.put("userDetails",objectprops.get(0));
				prop.put("groupDetails",objectprops.get(1));
			}
			ArrayList fieldLdapNamesArray = new ArrayList();
			boolean isNamingLdapNamesFilled=true;
			// With no template column, every row uses selectedLayoutId, so its management-rule
			// field names are collected once here.
			if(!isTemplateNameHeaderAvailable){
				ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(selectedLayoutId,true);
				ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(selectedLayoutId,false);
				fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
				fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
			}
			Long previousLayoutID=-1L;
			FcIamApps fcIamApps=null;
			Boolean isDomainNameEmpty = false;
			Boolean isModifyObjectCategory = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
			  for (Vector vector : list) {
				  String guid = "";
				  if(objectGuidHeaderIndex != -1){
					  Object objectGUID = null;
					  try{
						  objectGUID = vector.get(objectGuidHeaderIndex);
					  }catch (Exception e) {
						  errorMsgObject = new JSONObject();
						  errorMsgObject.put("error", "Object Missing");
						  errorMsgObject.put("values", "");
						  errorMsgObject.put("errorMsg", rb.getString("admp.auto.dbsource.failure.exception_object_missing"));
						  errorMsgArray.put(errorMsgObject);
						  // Any row without a GUID value aborts the whole import through the
						  // generic exception handler. The entry added to errorMsgArray is not
						  // what gets reported.
						  throw new Exception("GUID missing");
					  }
					  guid = objectGUID.toString();
					  // When the GUID was not a CSV column it was appended to the row only for
					  // lookup. Dropping it here keeps the row aligned with headerVector.
					  if(!isGUIDGivenInCSV){
						  vector.remove(objectGuidHeaderIndex);
		              }
				  }
				  if(checkAuthorization){
					  try{
						  // The value is not used. The call runs only because getAttribute throws
						  // IllegalStateException on an invalidated session, which stops a long
						  // import once the user's session has expired.
						  session.getAttribute("ADMP_AUTH_OBJECT");
					  }catch(IllegalStateException stateException){
						  logg.log(Level.INFO, "CSV Import has been aborted. Session has expired");
						  // An empty error array signals an expired session rather than a data
						  // error.
						  errorDetailsObj.put("errorMsg", new JSONArray());
						  return false;
					  }
	              }
				  Long layoutId = selectedLayoutId;
				  if(isTemplateNameHeaderAvailable){
					  Object layoutIdObj = vector.get(templateNameHeaderIndex);
					  // An empty or unknown template name falls back to selectedLayoutId.
					  if(layoutIdObj!=null && !layoutIdObj.toString().equals("")){
						  Long tempLayoutId = FcLayoutViewHandler.getLayoutId(layoutIdObj.toString(),templateCategoryId,rb);
						  if(tempLayoutId != null){
							  layoutId = tempLayoutId;
						  }
					  }
			       }
				  Row objectIndexIdRow = null;
				  Criteria isCreationIdExists  = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
				  isCreationIdExists =isCreationIdExists.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"), guid, 0)); 
				  DataObject obj = DataAccess.get("FcBulkObjectIndexDetails",isCreationIdExists);
                  // A row already staged for the same creation id and GUID is skipped entirely. It
                  // is not counted toward the 500-object batch.
                  if(obj==null || obj.isEmpty()){
                	  objectIndexIdRow = new Row("FcBulkObjectIndexDetails");
      				  objectIndexIdRow.set("OBJECT_CREATION_ID",objectCreationId);
      				  objectIndexIdRow.set("LAYOUT_ID",layoutId);
      				  // OBJECT_GUID is stored only for the user-modification category, even though
      				  // the duplicate check above always filters on it.
      				  if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) ==0 && guid != null){
          				objectIndexIdRow.set("OBJECT_GUID",guid);
          			 }
      				  dataObj.addRow(objectIndexIdRow);
      				  // Fills the generated OBJECT_INDEX_ID, which links the user and result rows
      				  // written below to this index row.
      				  DataAccess.fillGeneratedValues(dataObj);
      				  Long objectIndexId = (Long)objectIndexIdRow.get("OBJECT_INDEX_ID");//NO I18N
      				  com.adventnet.sym.adsm.common.server.layout.FcLayout fcLayout = null;
      				  // Rows on the selected layout reuse a clone of the prebuilt layout. Other
      				  // layouts are built for each row.
      				  if(selectedLayoutId.compareTo(layoutId) == 0){
      					  fcLayout = defaultFcLayout.clone();
      				  }else{
      					  fcLayout = new com.adventnet.sym.adsm.common.server.layout.FcLayout(layoutId,rb);
      					  logg.log(Level.INFO, "Selected Layout ID is not same as Current Layout ID and the Layout ID is : "+ layoutId);
      				  }
      				  FcFormDataContainer resultDataContainer = new FcFormDataContainer();
      				  FcFormDataContainer resultContainerForAuth = new FcFormDataContainer();
      				  resultContainerForAuth.init(fcLayout, true);
      				  resultDataContainer.init(fcLayout);
      				  setAdventNetResourceBundle(resultDataContainer, rb);
      				  // The domain-name check is redone only when the layout differs from the
      				  // previous row's layout, which is set at the end of each iteration.
      				  // Otherwise the cached flag is reused.
      				  if(!previousLayoutID.equals(layoutId)){
      					  isDomainNameEmpty = FcLayoutViewHandler.isDomainNameEmpty(layoutId);
      				  }
      				  if(isDomainNameEmpty){
      					  FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,resultDataContainer,domainName, rb, loginId, templateCategoryId);
      				  }
      				  iMgmtHandler.updateFieldsAttributes(resultDataContainer);
      				  if(checkAuthorization){
      					  FcExecuteFormFlow.fillAuthorizedFields(request, resultDataContainer, templateCategoryId, domainName, actionId, layoutCache);
      				  }
      				  boolean isExternalAPICall = false;
      				// A PRODUCT_NAME parameter marks a third-party API call. That switches the
      				// error message keys and may rewrite the headers checked for authorization.
      				if(checkAuthorization){
      					isExternalAPICall = request.getParameter("PRODUCT_NAME") != null;
      				}
      				// Authorization runs on a copy so updateHeadVector cannot change the headers
      				// used to map CSV values.
      				Vector modifiedHeadVector = new Vector();
      				modifiedHeadVector.addAll(headerVector);
      				if(isExternalAPICall)
      				{
      					String actionName = request.getParameter("modifyAction");
      					if(actionName != null && !actionName.equals("ModifyUserAttribs")){
      						updateHeadVector(modifiedHeadVector, actionName);
      						logg.log(Level.INFO, "External API Call, HeadVector Modifed for authorization"+modifiedHeadVector+"\t"+headerVector );
      					}
      				}
      				ArrayList<String> nonAvailableLdapList = new ArrayList<String>();
      				ArrayList<String> unAuthorizedLdapNameList = new ArrayList<String>();
      				ArrayList<String> hiddenLdapNameList = new ArrayList<String>();
      				ArrayList<String> readOnlyLdapNameList = new ArrayList<String>();
      				isAuthorizedHeaders(resultContainerForAuth,modifiedHeadVector,templateCategoryId,nonAvailableLdapList,unAuthorizedLdapNameList,hiddenLdapNameList, readOnlyLdapNameList,new ArrayList(),checkAuthorization);
      				// Headers not found in the layout are checked as custom fields, and only in
      				// interactive mode. In workflow mode they are left as they are.
      				if(nonAvailableLdapList.size() > 0 && checkAuthorization){
      					isAuthorizedCustomFields(request,rb,domainName,templateCategoryId,nonAvailableLdapList,unAuthorizedLdapNameList,new ArrayList());
      				}
      				if(!unAuthorizedLdapNameList.isEmpty()){
      					StringBuilder unAuthorizedLdapNameStr = new StringBuilder();
      					String ldapName = "";
      					for(int i=0; i< unAuthorizedLdapNameList.size(); i++){
      						ldapName = unAuthorizedLdapNameList.get(i);
      						if(i != 0){
      							unAuthorizedLdapNameStr.append(", ");
      						}
      						unAuthorizedLdapNameStr.append(ldapName);
      					}
      					String errorMsg = "";
      					if(isExternalAPICall){
      						errorMsg = MessageFormat.format(rb.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_not_authorized"), unAuthorizedLdapNameStr.toString());
      					}
      					else{
      						errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized"), unAuthorizedLdapNameStr.toString());
      					}
      					errorMsgObject = new JSONObject();
      					errorMsgObject.put("error", "Attributes_Not_Authorized");
      					errorMsgObject.put("values", unAuthorizedLdapNameStr.toString());
      					errorMsgObject.put("errorMsg", errorMsg);
      					errorMsgArray.put(errorMsgObject);

      				}
      				if(!hiddenLdapNameList.isEmpty()){
      					StringBuilder hiddenLdapNameStr = new StringBuilder();
      					String ldapName = "";
      					for(int i=0; i< hiddenLdapNameList.size(); i++){
      						ldapName = hiddenLdapNameList.get(i);
      						if(i != 0){
      							hiddenLdapNameStr.append(", ");
      						}
      						hiddenLdapNameStr.append(ldapName);
      					}
      					String errorMsg = "";
      					if(isExternalAPICall){
      						errorMsg = MessageFormat.format(rb.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_are_hidden"), hiddenLdapNameStr.toString());
      					}
      					else{
      						errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden"), hiddenLdapNameStr.toString());
      					}
      					errorMsgObject = new JSONObject();
      					errorMsgObject.put("error", "Attributes_hidden");
      					errorMsgObject.put("values", hiddenLdapNameStr.toString());
      					errorMsgObject.put("errorMsg", errorMsg);
      					errorMsgArray.put(errorMsgObject);

      				}
      				if(!readOnlyLdapNameList.isEmpty()){
      					StringBuilder readOnlyLdapNameStr = new StringBuilder();
      					String ldapName = "";
      					for(int i=0; i< readOnlyLdapNameList.size(); i++){
      						ldapName = readOnlyLdapNameList.get(i);
      						if(i != 0){
      							readOnlyLdapNameStr.append(", ");
      						}
      						readOnlyLdapNameStr.append(ldapName);
      					}
      					String errorMsg = "";
      					if(isExternalAPICall){
      						errorMsg = MessageFormat.format(rb.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_are_read_only"), readOnlyLdapNameStr.toString());
      					}
      					else{
      						errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only"), readOnlyLdapNameStr.toString());
      					}
      					errorMsgObject = new JSONObject();
      					errorMsgObject.put("error", "Read-Only");
      					errorMsgObject.put("values", readOnlyLdapNameStr.toString());
      					errorMsgObject.put("errorMsg", errorMsg);
      					errorMsgArray.put(errorMsgObject);

      				}
      				// Header authorization does not depend on row values. The first object with a
      				// failing header therefore aborts the whole import.
      				if(errorMsgArray.length() > 0){
      					errorDetailsObj.put("errorMsg", errorMsgArray);
      					return false;
      				}
              	   	FcFormDataContainer userDataContainer = new FcFormDataContainer();
              	   	FcFormDataContainer defaultLayoutFormContainer = defaultContainer.clone();
              	   	iMgmtHandler.updateFieldsAttributes(defaultLayoutFormContainer);
              		if(templateCategoryId.compareTo(6L)==0){
                        if(!isAutoExecution) {
                            FcFormDataContainer adDataContainer = new FcFormDataContainer();
                            if(isTemplateNameHeaderAvailable){
                                // With a template column, each row may use a different layout, so
                                // the rule field names are rebuilt for every row.
                                fieldLdapNamesArray = new ArrayList();
                                ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId,true);
                                ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId,false);
                                fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
                                fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
                                FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer,fieldLdapNamesArray);
                              }else if(isNamingLdapNamesFilled){
                                FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer,fieldLdapNamesArray);
                                isNamingLdapNamesFilled = false;
                              }
                            // Category 6 modifies existing objects, so current AD values are
                            // loaded by GUID for fields the CSV does not supply. Auto execution
                            // skips this load.
                            fillADDataForWorkFlowModify(guid,domainName,resultDataContainer, adDataContainer, templateCategoryId, rb, prop, fieldLdapNamesArray);
                        }
              			if(guid.isEmpty()){
              				logg.log(Level.INFO, "object Guid empty for the verctor-"+vector.toString());
              			}
                    }
              		prop.put("isModification", isModifyObjectCategory);
              		if(request!=null){
              			prop.put("authObject", ClientUtil.getAuthObject(request));
              		}
              		// Removes the key-attribute column from both the header and the row, so it is
              		// never mapped as a field value.
              		if(keyLdapIndex!=-1){
              			headerVector.remove(keyLdapIndex);
              			vector.remove(keyLdapIndex);
              		}
              		// A header holding only objectGUID carries no field values, so CSV filling is
              		// skipped.
              		if(!headerVector.isEmpty() && !(headerVector.size()==1 && headerVector.contains("objectGUID"))){
              			fillUserDataFromCSV(headerVector,vector,defaultLayoutFormContainer,userDataContainer,templateCategoryId, rb, prop);
              		}
              		iMgmtHandler.updateFieldsAttributes(userDataContainer);
              		iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);
              		JSONObject selectedSubTabDetails=iMgmtHandler.getSelectedSubTabDetails(userDataContainer, prop);
              		fillDataObject(dataObj, objectIndexId, Integer.valueOf(FcExecuteActionConstants.userDataId), userDataContainer,templateCategoryId);
              		// fcIamApps is rebuilt only when a non-selected layout changes between
              		// consecutive rows.
              		if(selectedLayoutId.equals(layoutId)){
              			
              			fcIamApps=defaultFcLayoutIamApps;
              			
              		}else {
      					if(!previousLayoutID.equals(layoutId)) {
      							fcIamApps = new FcIamApps(templateCategoryId,layoutId,rb);
      					}
      				}
      				previousLayoutID = layoutId;
      		  		fillResultDataObject(dataObj,objectIndexId,templateCategoryId,resultDataContainer,userDataContainer,prop,selectedSubTabDetails,fcLayout,fcLayout.getSelectedIamAppsJsonArray(),rb,layoutId,fcIamApps,false,false,true,iMgmtHandler);
      		  		fillEmptyResultDataObjectIfEmpty(dataObj);
      		  		String o365LicenseErrorMsg = "";
      		  		ArrayList<Long> mandatoryList=FcValidation.getConsolidatedMandatoryList(fcLayout.getSelectedIamAppsJsonArray(),fcIamApps);
              	  	// These lookups use headerVector, which has already lost the key column, so
              	  	// the indexes match the trimmed row.
              	  	int licenseHeaderIndex =  FcExecuteFormFlow.getLdapNameIndex(headerVector, "waadLicenseInfo");
              	  	int groupMemHeaderIndex =  FcExecuteFormFlow.getLdapNameIndex(headerVector, "GroupMemberObjectId");
              	  	if(licenseHeaderIndex != -1 || groupMemHeaderIndex != -1){
              	  		boolean isO365AppSelected = false;
              	  		JSONArray selectedIamAppsJsonArray = fcLayout.getSelectedIamAppsJsonArray();
              			if(selectedIamAppsJsonArray != null){
              				for(int i = 0; i < selectedIamAppsJsonArray.length(); i++){
              					if((selectedIamAppsJsonArray.getInt(i) == FcLayoutConstants.OFFICE_365_APPID.intValue())){
              						isO365AppSelected = true;
              						break;
              					}
              				}
              			}
              			if(licenseHeaderIndex != -1 && isO365AppSelected){
              				JSONObject licenseDetails = FcLayoutAuth.isValidLicenseDetails(licenseHeaderIndex, vector,domainName,session,loginId,rb);
              				// A missing isValidLicense counts as invalid, while a missing
              				// isAuthorizedLicense counts as authorized.
              				boolean isValidLicense = licenseDetails.has("isValidLicense") ? licenseDetails.getBoolean("isValidLicense") : false;
              				boolean isAuthorizedLicense = licenseDetails.has("isAuthorizedLicense") ? licenseDetails.getBoolean("isAuthorizedLicense") : true;
              				if(!isValidLicense){
              					if(licenseDetails.has("isEmptySkuList")){
              						o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.no_o365_accounts_mapped");
              					}
              					else if(licenseDetails.has("licenseVal")){
              						String licenseVal = licenseDetails.getString("licenseVal");
              						o365LicenseErrorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.license_name_not_valid"),licenseVal );
              					}
              					else{
              						o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.license_name_not_valid_error");
              					}
              				}
              				else if(! isAuthorizedLicense){
              					if(licenseDetails.has("licenseVal")){
              						String licenseVal = licenseDetails.getString("licenseVal");
              						o365LicenseErrorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized"),licenseVal );
              					}
              					else{
              						o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized");
              					}
              				}
              		  	   }
              			if(groupMemHeaderIndex != -1 && isO365AppSelected){
              				boolean isAuthorizedGroups = FcLayoutAuth.isAuthorizedGroups(groupMemHeaderIndex, vector,domainName,session,loginId,rb);
              				if(!isAuthorizedGroups){
              					// A group-membership failure is appended to any license message,
              					// so both problems appear in a single message.
              					o365LicenseErrorMsg = o365LicenseErrorMsg + rb.getString("admp.mgmt.fc_layout_error.group_membership_not_authroized");
              				}
              			}
              		  	 }
              		  	if(o365LicenseErrorMsg.length() > 0){
              		  		// Without a request, as in automated runs, an O365 problem aborts the
              		  		// import. With a request it is only recorded in the row's validation
              		  		// message below.
              		  		if(request == null){
              		  			errorMsgObject = new JSONObject();
              		  			errorMsgObject.put("error", "o365LicError");//NO I18N
              		  			errorMsgObject.put("values", "");
              		  			errorMsgObject.put("errorMsg", o365LicenseErrorMsg);
              		  			errorMsgArray.put(errorMsgObject);
              		  		}
              		  	}
              		  	if(errorMsgArray.length() > 0){
          					errorDetailsObj.put("errorMsg", errorMsgArray);
          					return false;
          				}
              		  	String errorMsg="";
              		  	// Category 6 rows get no field validation message. Only O365 problems can
              		  	// fill their VALIDATION_STATUS_MESSAGE.
              		  	if(templateCategoryId.compareTo(6L)!=0){
              		  		errorMsg=FcValidation.getValidationStatusMsg(templateCategoryId,resultDataContainer,rb,mandatoryList,fcIamApps);
              		  	}
              		  	if(!o365LicenseErrorMsg.isEmpty()){
              		  		if(!errorMsg.isEmpty()){
              		  			// The existing message is a numbered list separated by "<br/>".
              		  			// With n separators there are n+1 entries, so the new entry is
              		  			// numbered n+2. For example, "1. a<br/>2. b" has one separator, so
              		  			// the O365 entry becomes "3. ".
              		  			int count = StringUtils.countMatches(errorMsg, "<br/>");
              		  			count = count + 2;
              		  			errorMsg= errorMsg + "<br/>";
              		  			errorMsg= errorMsg + count +  ". ";
              		  			errorMsg=errorMsg+EscapeUtil.htmlEscape(o365LicenseErrorMsg);
              		  			// Adds a period only when the O365 message does not already end
              		  			// with one.
              		  			errorMsg=errorMsg+ ( o365LicenseErrorMsg.charAt(o365LicenseErrorMsg.length() - 1) == '.'?" ":". ");
              		  			objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE",errorMsg);
              		  		}
              		  		else{
              		  			// Without other validation errors, the O365 message is stored
              		  			// HTML-encoded on its own, with no number.
              		  			objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE",com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(o365LicenseErrorMsg));
              		  		}
              		  	}
              		  	else{
              		  		objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE",errorMsg);
              		  	}
                        objectCount++;
                        // Write to the DB in batches of 500 objects
              		  	if(objectCount % 500 == 0){
                  		  	logg.log(Level.INFO, "CSV Import reaches 500 objects. Inserting the values into DB of total size " + objectCount);
                            CommonUtil.getPersistence().add(dataObj);
                            dataObj = CommonUtil.getPersistence().constructDataObject();
                  	    }
                    }
			  }
			  // Flushes whatever is left after the last full batch of 500. When the count was an
			  // exact multiple of 500, the fresh object is empty and nothing is written.
			  if(!dataObj.isEmpty()){
							CommonUtil.getPersistence().add(dataObj);
			  }
			debug=false;
			return true;
		}catch (DataAccessException dAE) {
			dAE.printStackTrace();
			try{
				errorDetailsObj.put("errorMsg", new JSONArray().put(rb.getString("client.groups.CSVGroupAction.db_error_occured_please_check_the_LDAP_attribute_names_their_values_in_the_CSV_file")));
				// Rows can already be committed only once a 500-row batch has been flushed. With
				// fewer than 500 objects nothing has reached the database, so no cleanup delete is
				// attempted.
				if(list.size() >= 500){
					logg.log(Level.INFO, "Deleting the values into DB");
					DataAccess.delete("FcBulkObjectIndexDetails", new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0));
				}
			}catch(Exception e){
				
			}
			 return false;
		} catch (Exception e) {
			e.printStackTrace();
			try{
				JSONObject errorMsgObject = new JSONObject();
				errorMsgObject.put("error", "common");
				errorMsgObject.put("values", "");
				errorMsgObject.put("errorMsg", rb.getString("admp.workflow.robo_requester.history.excep_in_updating_data"));
				errorDetailsObj.put("errorMsg", new JSONArray().put(errorMsgObject));
				// Same rule as the DataAccessException path: committed batches for this
				// objectCreationId are removed only when at least one flush could have happened.
				if(list.size() >= 500){
					logg.log(Level.INFO, "Deleting the values into DB");
					DataAccess.delete("FcBulkObjectIndexDetails", new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0));
				}
			}catch(Exception e1){

			}
			return false;
       }
	
	}

}
