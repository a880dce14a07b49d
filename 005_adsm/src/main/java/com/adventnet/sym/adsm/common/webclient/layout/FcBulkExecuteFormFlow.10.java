package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFields;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcAccountExpires;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants {

	/**
	 * Resolves each imported row to a directory object and stores its GUID, or a validation
	 * message, on the matching FcBulkObjectIndexDetails row of this creation id. Nothing is
	 * searched when that creation id has no rows.
	 */
	public static void updateGUIDForImportedObjects(Long objectCreationId, String domainName, Long loginId, ADMPAuthObject authObject, ArrayList searchCritLdapNames, ArrayList searchStringList, ArrayList importedObjectsPropsList, AdventNetResourceBundle rb, Boolean isWorkFlowMode){
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
			query.setCriteria(new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_CREATION_ID"),objectCreationId,QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get(query);
			if(!objectIndexDetailsDO.isEmpty()) {
				Hashtable adDataHash = searchAndGetObjectsProperties(domainName, loginId, searchCritLdapNames, searchStringList);
				ArrayList ouList = null;
				HashMap ouAndExcludeMap = null;
				// With OU based delegation the OU list is the key set of the delegated OU map, and
				// that map is also kept for the per-object exclude check; otherwise the domain's
				// entry in the auth object's OU map is used and the exclude map stays null.
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
					ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.BULK_MODIFY_USING_TEMPLATE_ACTION_ID, authObject);
					if(ouAndExcludeMap != null)
				    	ouList = new ArrayList(ouAndExcludeMap.keySet());
				} else {
					Hashtable authorizedDomainOUHash = authObject.getDomainOUsMap();
					ouList = (ArrayList) authorizedDomainOUHash.get(domainName);
				}
				// An empty list instead of null means that, outside the delegation and requester
				// paths, no object passes the OU check and each row receives the access denied
				// message.
				if(ouList == null) {
					ouList = new ArrayList();
				}
				for(int i=0;i<importedObjectsPropsList.size();i++) {
					Properties objectProps = (Properties) importedObjectsPropsList.get(i);
					String key = (String) objectProps.get("searchKey");
					Long objectIndexId = (Long) objectProps.get("objectIndexId");
					StringBuilder searchModifyErrorMsg = new StringBuilder();
					// The search key must be built the same way searchAndGetObjectsProperties
					// builds it: the criteria attribute values, lower-cased and joined with "_",
					// in the order of searchCritLdapNames.
					String guid = getObjectGuidFromHash(adDataHash, key, searchModifyErrorMsg, ouList, rb, ouAndExcludeMap, domainName, loginId, isWorkFlowMode);
					Row row = objectIndexDetailsDO.getRow("FcBulkObjectIndexDetails", new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_INDEX_ID"),objectIndexId,QueryConstants.EQUAL));
					if(row!=null) {
						if(!guid.isEmpty()) {
							// Only a resolved object gets a GUID; any other outcome leaves the
							// GUID unset and records the accumulated message as the row's
							// validation status instead.
							row.set("OBJECT_GUID", guid);
						} else {
							row.set("VALIDATION_STATUS_MESSAGE", searchModifyErrorMsg.toString());
						}
						objectIndexDetailsDO.updateRow(row);
					}
				}
				// All updated rows are written back in one persistence call after the loop; any
				// exception before this point is only printed, so none of the rows are stored.
				CommonUtil.getPersistence().update(objectIndexDetailsDO);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the GUID only when the key matches exactly one object whose distinguishedName and
	 * objectGuid each hold a single value and whose container OU the caller may manage. In every
	 * other case it returns an empty string, never null, and explains why in searchModifyErrorMsg.
	 */
	public static String getObjectGuidFromHash(Hashtable adDataHash, String key, StringBuilder searchModifyErrorMsg, ArrayList ouList, AdventNetResourceBundle rb, HashMap ouAndExcludeMap, String domainName, Long loginId, Boolean isWorkFlowMode) {
		String guid = "";
		try {
			ArrayList attribValuesList = (ArrayList) adDataHash.get(key);
				Properties valuesList = new Properties();
				if (attribValuesList != null) {
					if(attribValuesList.isEmpty()){
						searchModifyErrorMsg.append(rb.getString("admp.user_mgmt.native.failure.search_no_object"));
					} else if(attribValuesList.size()>1){
						searchModifyErrorMsg.append(rb.getString("admp.user_mgmt.native.failure.search_multiple_objects"));
					} else{
						valuesList = (Properties) attribValuesList.get(0);
						ArrayList list1 = (ArrayList) valuesList.get("distinguishedName");
						ArrayList list2 = (ArrayList) valuesList.get("objectGuid");
						// If either attribute is missing or holds more than one value, the result
						// is an empty GUID with no message appended.
						if(list1!=null && list2!=null){
							if(list1.size()==1&&list2.size()==1){
								String distinguishedName = (String) list1.get(0);
								// Authorization is checked against the container of the object's
								// DN, not against the DN itself.
								String ouName = StrUtil.getContainerDNFromDN(distinguishedName);
								boolean isAuthorizedObject = false;
								// In workflow mode a requester is checked against the requester's
								// own OU list and exclude-child setting instead of the delegation
								// settings.
								if(isWorkFlowMode && WorkFlowUserHandler.isRequester(loginId)) {
									Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId); //No I18N
									ArrayList authorizedOUList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, true);
									isAuthorizedObject = HelpdeskUtil.isAuthorizedOU(authorizedOUList, ouName, isExcludeChildOu);
								} else if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
									isAuthorizedObject = HelpdeskUtil.isAuthorizedObject(ouName, ouAndExcludeMap, true); //No I18N
								} else {
									isAuthorizedObject = HelpdeskUtil.isAuthorizedOU(ouList, ouName);
								}
								if(!isAuthorizedObject) {
									searchModifyErrorMsg.append(rb.getString("admp.user_mgmt.native.failure.search_access_denied"));
								} else{
									guid = (String) list2.get(0);
								}
							}
						}
					}
				} else{
					searchModifyErrorMsg.append(rb.getString("admp.user_mgmt.native.failure.search_no_object"));
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return guid;
	}

	/**
	 * Runs every search string against the default naming context and groups the results by a
	 * composite key. For example, with criteria attributes sAMAccountName and mail and values
	 * "JDoe" and "J@x", the key is "jdoe_j@x". A missing attribute contributes an empty segment,
	 * so two objects without it share a key. Key collisions make callers treat the object as
	 * ambiguous.
	 */
	public static Hashtable searchAndGetObjectsProperties(String domainName, Long loginId, ArrayList searchCritLdapNames, ArrayList searchStringList){
		Hashtable adDataHash = new Hashtable();
		try {		
			ArrayList<String> fieldLdapNamesArray = new ArrayList<String>();
			fieldLdapNamesArray.add("objectGuid"); //No I18N
			fieldLdapNamesArray.add("distinguishedName"); //No I18N
			// objectGuid and distinguishedName are always requested, because getObjectGuidFromHash
			// reads both.
			fieldLdapNamesArray.addAll(searchCritLdapNames);
			String adSearchString = "";
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
			Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);	
			ArrayList adValuesList = new ArrayList();
			for(int k=0;k<searchStringList.size();k++) {
				adSearchString = (String) searchStringList.get(k);
				ArrayList valuesList = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, fieldLdapNamesArray, adSearchString);
				if (valuesList != null && !valuesList.isEmpty()){
					// Results from different search strings are concatenated without removing
					// duplicates, so an object matched by two strings lands twice under its key
					// and then counts as multiple objects.
					adValuesList.addAll(valuesList);
				}	
			}
			for(int k=0;k<adValuesList.size();k++){
				Properties p = (Properties) adValuesList.get(k);
				ArrayList valueList = null;
				String ldapValue = "";
				String key = "";
				for(int j=0;j<searchCritLdapNames.size();j++) {
					valueList = (ArrayList) p.get((String)searchCritLdapNames.get(j));
					ldapValue = "";
					if(valueList!=null && valueList.size()>0) {
						ldapValue = (String) valueList.get(0);
					}
					if(j>0) {
						key=key+"_"; //No I18N
					}
					key = key + ldapValue.toLowerCase();
				}
				ArrayList hashValueList = null;
				if(adDataHash.get(key) == null) {
					hashValueList = new ArrayList();
					adDataHash.put(key, hashValueList);
				} else {
					hashValueList = (ArrayList) adDataHash.get(key);
				}
				hashValueList.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adDataHash;
	}

	/**
	 * Builds an LDAP name to value map from the object's stored data. Every value is a
	 * single-element list, except attributes whose name starts with "ts", which keep a plain
	 * string, and values that are already lists. A failure on one attribute skips only that
	 * attribute.
	 */
	public static Properties fillADPropsFromDB(Long objectIndexId, Long templateCategoryId, FcFormDataContainer allFieldsContainer, Long loginId, Hashtable dpValues, String domainName, int dataLevel, AdventNetResourceBundle rb) {
		Properties valueProps = new Properties();
		try {
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			DataObject adDataDO = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, Integer.valueOf(FcExecuteActionConstants.adDataId), templateCategoryId);
			FcFormDataContainer adDataContainer = new FcFormDataContainer();
			Properties prop = new Properties();
			prop.put("domainName", domainName);
			prop.put("loginId", loginId);
			prop.put("dpValues", dpValues);
			prop.put("groupScopeLevel", dataLevel);
			FcBulkExecuteFormFlow.fillUserDataFromDB(allFieldsContainer, adDataContainer, adDataDO, templateCategoryId, rb, prop);
			iMgmtHandler.updateFieldsAttributes(adDataContainer);
			iMgmtHandler.updateFieldValuesToAttributes(adDataContainer);
			Enumeration<FcLayoutField> e = adDataContainer.elements();
			while (e.hasMoreElements()) {
				FcLayoutField field = (FcLayoutField) e.nextElement();
				ArrayList<FcAttributes> fcAttributesList = field.getFcAttributeList();
				if (fcAttributesList != null) {
					if (fcAttributesList.size() > 0) {
						for (FcAttributes fcAttribute : fcAttributesList) {
							try {
								Object attribValue = fcAttribute.getAttribValue();
								if (attribValue != null) {
									if (attribValue instanceof ArrayList) {
										valueProps.put(fcAttribute.getAttribLdapName(), attribValue);
									} else {
										if(fcAttribute.getAttribLdapName().startsWith("ts")) { //No I18N
											valueProps.put(fcAttribute.getAttribLdapName(), attribValue.toString());
										} else {
											ArrayList valueList = new ArrayList();
											String attribValueString = attribValue.toString();
											if(fcAttribute.getAttribLdapName().equalsIgnoreCase("primaryGroupID")) { //No I18N
												// A primary group stored as a DN is converted to its
												// RID. If the group lookup returns null, the
												// attribute is left out of the map entirely.
												Properties groupProp = GroupHandler.getGroupPropFromDN(domainName, DelegationUtil.ADMIN_LOGIN_ID, attribValueString);
												if(groupProp==null) continue;
												attribValueString = (String) groupProp.get("RID"); //No I18N
											} else if(fcAttribute.getAttribLdapName().equalsIgnoreCase("accountExpires")) { 
												// This assumes the field's component is an
												// FcAccountExpires, since the cast depends on it.
												// The date is converted with that component's format
												// type.
												attribValueString  = String.valueOf(FcLayoutUtil.getADLongValueForDate(attribValueString, ((FcAccountExpires)field.getIComponent()).getFormatType()));
											} else if(fcAttribute.getAttribLdapName().equalsIgnoreCase("mDBUseDefaults")) { //No I18N
												// Boolean flags are written as "1" or "0". Any value
												// other than "true", ignoring case, becomes "0".
												attribValueString  = attribValueString.equalsIgnoreCase("true")?"1":"0";
											} else if(fcAttribute.getAttribLdapName().equalsIgnoreCase("deliverAndRedirect")) { //No I18N
												attribValueString  = attribValueString.equalsIgnoreCase("true")?"1":"0";
											}
											valueList.add(attribValueString);
											valueProps.put(fcAttribute.getAttribLdapName(), valueList);
										}
									}
								}
							} catch(Exception ex) {
								System.out.println("Exception while getting filling the attribute--"+fcAttribute.getAttribLdapName());
								ex.printStackTrace();
							}	
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valueProps;
	}

	/**
	 * Discards the object rows already stored for this creation id and rebuilds them from the
	 * bean's CSV data. A -1 id is passed as the single selection. Returns false on any exception.
	 */
	public static boolean reImportDataForModification(FcBulkExecuteFormBean fcBulkExecuteFormBean, HttpServletRequest request, Long loginId, JSONObject errorDetailsObj, AdventNetResourceBundle rb){
		boolean status = false;
		try {
			
			ArrayList<Long> selectedObjectsist = new ArrayList<Long>();
			selectedObjectsist.add(-1L);
			FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsist, fcBulkExecuteFormBean.getTemplateCategoryId());
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			fcBulkExecuteFormBean.getCurrentCSVStatusObj();
			Vector headerVector = fcBulkExecuteFormBean.getHeaderVector();
			// A templateName column is optional. Index -1 means it is absent.
			int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName"); //No I18N
			boolean isTemplateNameHeaderAvailable = false;
			if(templateNameHeaderIndex != -1){
				isTemplateNameHeaderAvailable = true;
			}
			status = addObjectDetailsForModification(fcBulkExecuteFormBean.getObjectCreationId(), request, dataObj, errorDetailsObj, headerVector, fcBulkExecuteFormBean.getObjectsVectorList(), fcBulkExecuteFormBean.getTemplateCategoryId(), loginId, rb, fcBulkExecuteFormBean.getDomainName(), isTemplateNameHeaderAvailable, templateNameHeaderIndex, fcBulkExecuteFormBean.getDefaultLayoutId(), true, fcBulkExecuteFormBean.getDPValues());
			return status;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * First fills every layout field that recognizes its CSV headers, merging in any user data
	 * already present for that field id. Each header still unclaimed afterwards, except
	 * templateName, gets an additional custom field so its value is not dropped. Header names are
	 * compared case-insensitively.
	 */
	public static void fillUserDataFromCSV(Vector headerVector, Vector valueVector, FcFormDataContainer fcFormDataContainer, FcFormDataContainer userDataContainer, Long templateCategoryId, AdventNetResourceBundle rb, Properties prop) throws Exception{
		ArrayList filledHeaders = new ArrayList();
		Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = (FcLayoutField) e.nextElement();
			boolean isFilled =  field.fillValuesFromCSV(headerVector, valueVector,filledHeaders, prop);
			if(isFilled){
				FcLayoutField userField = (FcLayoutField) field.clone();
				userField.mergeUserData((FcLayoutField) userDataContainer.get(userField.getFieldId()));
				userDataContainer.put(field.getFieldId(), userField);
			}
		}
		for(int i =0 ;i< headerVector.size();i++){
			String headerLdapName =(String) headerVector.get(i);
			boolean isHeaderPresent = false;
			for(int ind =0 ;ind< filledHeaders.size();ind++){
				if(filledHeaders.get(ind).toString().equalsIgnoreCase(headerLdapName)){
					isHeaderPresent = true;
					break;
				}
			}
			if(!isHeaderPresent && !headerLdapName.equalsIgnoreCase("templateName")) { //No I18N
				FcLayoutField addCustomField = (FcLayoutField) FcLayoutUtil.createAdditionalCustomField(templateCategoryId, userDataContainer, headerLdapName, rb);
				boolean isFilled =  addCustomField.fillValuesFromCSV(headerVector, valueVector,filledHeaders, prop);
				if(isFilled){
					userDataContainer.put(addCustomField.getFieldId(), addCustomField.clone());
				}
			}
		}
	}

	public static void updateDataObjectForRemovedFields(DataObject dataObj, Long objectIndexId, Integer objectIndexType, ArrayList<FcLayoutField> removedFields, Long templateCategoryId){
		try {
			for (FcLayoutField field : removedFields){
					field.updateRowForDeletion(dataObj,objectIndexId,objectIndexType,templateCategoryId);
				}
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the six known sub-tab names are recognised. If several names of one kind are selected,
	 * the last one wins. Nothing happens when the object row is absent.
	 */
	public static void updateDataObjectForSubTabs(DataObject dataObj, Long objectIndexId, Integer objectIndexType, ArrayList<String> selectedSubTabs, Long templateCategoryId){
		try {
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, FcLayoutUtil.getSingleValueTableName(templateCategoryId),objectIndexId,objectIndexType);
			if(row == null)
				return;
			for (String selectedSubTab : selectedSubTabs) {
				if(selectedSubTab.equalsIgnoreCase("noMail") || selectedSubTab.equalsIgnoreCase("mailbox") || selectedSubTab.equalsIgnoreCase("mailEnabled")) {
					row.set("MAIL_TYPE", selectedSubTab);
				} else if(selectedSubTab.equalsIgnoreCase("lcs") || selectedSubTab.equalsIgnoreCase("lync") || selectedSubTab.equalsIgnoreCase("noLcs")) {
					row.set("COMMUNICATION_TYPE", selectedSubTab);
				} 			
			}
	 		dataObj.updateRow(row);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void fillDataObject(DataObject dataObj, Long objectIndexId, Integer objectIndexType, FcFormDataContainer fcFormDataContainer, Long templateCategoryId){
		fillDataObject(dataObj, objectIndexId, objectIndexType, fcFormDataContainer, templateCategoryId, null, null);
	}

	public static void fillDataObject(DataObject dataObj, Long objectIndexId, Integer objectIndexType, FcFormDataContainer fcFormDataContainer, Long templateCategoryId, FcIamApps fcIamApps, ArrayList<Integer> selectedIamAppsList){
		fillDataObject(dataObj, objectIndexId, objectIndexType, fcFormDataContainer, templateCategoryId, fcIamApps, selectedIamAppsList, new ArrayList<Long>());
	}

	/**
	 * When selectedIamAppsList is null every non-excluded field gets a row. Otherwise a field is
	 * written when it has no app or its app is selected. A field of an unselected app is written
	 * once per child field whose app is selected. A null exclusion list is treated as empty.
	 */
	public static void fillDataObject(DataObject dataObj, Long objectIndexId, Integer objectIndexType, FcFormDataContainer fcFormDataContainer, Long templateCategoryId, FcIamApps fcIamApps, ArrayList<Integer> selectedIamAppsList, ArrayList<Long> excludedComponentsList){
		try {
			if(excludedComponentsList == null) {
				excludedComponentsList = new ArrayList<Long>();
			}
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while (e.hasMoreElements()) {
				FcLayoutField field = (FcLayoutField) e.nextElement();
				Long componentId = field.getComponentId();
				long l = System.currentTimeMillis();
				boolean toFillDataObj = true;
				if(selectedIamAppsList!=null){
					Integer fieldIamAppId = (Integer) field.getIamAppId();
					if(fieldIamAppId == null || selectedIamAppsList.contains(fieldIamAppId)){
						if(!excludedComponentsList.contains(componentId))
							field.addRowForBulkMgmt(dataObj,objectIndexId,objectIndexType,templateCategoryId);
						else
							toFillDataObj = false;
					} else {
						// This path relies on fcIamApps being non-null whenever a field of an
						// unselected app has child fields.
						if(field.getChildFieldArr() != null && field.getChildFieldArr().size()>0) {
							FcIamApp fcIamApp = fcIamApps.getIamApp(fieldIamAppId);
							ArrayList<Long> childFieldArr = field.getChildFieldArr();
							int length = field.getChildFieldArr().size();
							for(int i=0; i<length; i++) {
								FcFields childField = fcIamApp.getChildFieldObject(childFieldArr.get(i));
								if(selectedIamAppsList.contains(childField.getIamAppId().intValue()) && !excludedComponentsList.contains(componentId)) {
									field.addRowForBulkMgmt(dataObj,objectIndexId,objectIndexType,templateCategoryId);
									toFillDataObj = false;
								}
							}
						}
					}
					if(!toFillDataObj)
						continue;
				} else {
					if(!excludedComponentsList.contains(componentId))
						field.addRowForBulkMgmt(dataObj,objectIndexId,objectIndexType,templateCategoryId);
				}
				long l1 = System.currentTimeMillis()-l;
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
