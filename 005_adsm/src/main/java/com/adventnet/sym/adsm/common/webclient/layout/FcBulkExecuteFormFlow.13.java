package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants {
  
  private static Logger logg = Logger.getLogger("FcLogger");

	// Components 68, 33, 36 and the listed field ids always count as empty values
	private static Boolean isEmptyValue(int componentId, Long fieldId){
		Boolean isEmpty = Boolean.FALSE;
		Long[] defaultTrueFields = {2114L, 2113L, 2112L, 2108L, 2082L};
		try{
			if(componentId == 68 || componentId == 33 || componentId == 36){
				return Boolean.TRUE;
			}
			if(!Arrays.asList(defaultTrueFields).contains(fieldId)){
				return isEmpty;
			}
			return Boolean.TRUE;
		}catch(Exception e){
			e.printStackTrace();
			return isEmpty;
		}
	}

	/**
	 * Builds user-data and result-data containers for one object from the layout in props, keyed
	 * "userdata" and "resultdata". Returns an empty Properties if any step fails, so callers must
	 * allow for missing keys.
	 */
	private static Properties getWFAuditDataContainers(Long objectIndexId,Long templateCategoryId, DataObject userDataObj,Properties props,String domainName, AdventNetResourceBundle rb){
		Properties prop = new Properties();
		try{
			Hashtable dpValues = (Hashtable)props.get("dpValue");
			Long loginId = (Long)props.get("loginId");
			Long parentactionId = (Long)props.get("parentactionId");
			ADMPAuthObject authObject = (ADMPAuthObject)props.get("authObj");
			Long layoutId =(Long)props.get("layoutId");
			FcFormDataContainer selectLayoutContainer= new FcFormDataContainer();
			IMgmtHandler i = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			FcLayout defaultLayout = new FcLayout(layoutId, rb, domainName);
			selectLayoutContainer.init(defaultLayout);

			// Domain-specific values and field attributes are set on the layout container before
			// it serves as the template for the user-data container.
			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, selectLayoutContainer,domainName, rb,loginId,templateCategoryId);						
			i.updateFieldsAttributes(selectLayoutContainer);
			FcFormDataContainer userDataContainer = getSingleObjUserDataContainer(objectIndexId,templateCategoryId,selectLayoutContainer,userDataObj,domainName,loginId,rb,dpValues);
			FcFormDataContainer resultDataContainer = getSingleObjResultDataContainer(objectIndexId, templateCategoryId,domainName,loginId, rb, null, userDataContainer, null,null, authObject,parentactionId,false,dpValues);
			i.updateFieldsAttributes(userDataContainer);
			i.updateFieldValuesToAttributes(userDataContainer);
			i.updateFieldsAttributes(resultDataContainer);
			i.updateFieldValuesToAttributes(resultDataContainer);
			prop.put("userdata", userDataContainer);
			prop.put("resultdata", resultDataContainer);

		}catch(Exception e){
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Compares the old containers with the new ones and writes one task audit entry only when some
	 * difference was found. Result data is compared first, and its containers are also passed to
	 * the user-data comparison.
	 */
	private static void fillWFAuditChanges(Long objectIndexId,Properties auditProp,Properties oldDataForAudit,FcFormDataContainer userDataContainer,FcFormDataContainer resultDataContainer, AdventNetResourceBundle rb,Long templateCategoryId){

		try{
			FcFormDataContainer oldUserData= (FcFormDataContainer)oldDataForAudit.get("userdata");
			FcFormDataContainer oldResultData= (FcFormDataContainer)oldDataForAudit.get("resultdata");
			Properties prop = new Properties();
			getWFAuditDetails(oldResultData, resultDataContainer,null,null,prop, rb,FcExecuteActionConstants.resultDataId,templateCategoryId);
			getWFAuditDetails(oldUserData, userDataContainer,oldResultData,resultDataContainer,prop, rb,FcExecuteActionConstants.userDataId,templateCategoryId);
			if(!prop.isEmpty()){
				WFTaskAuditActivities auditActivities= new WFTaskAuditActivities((Long)auditProp.get("requestId"), (Long)auditProp.get("taskDetailsId"), (Long)auditProp.get("loginId"));
				auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
				auditActivities.setAuditActivitySubType(WFRequestUtil.LAYOUT_TASK_OBJECT_MODIFIED);
				
				auditActivities.updateBoardId();
				
				auditActivities.updateIsCSVImportActionType();
				JSONObject jsonObj = new JSONObject();
				jsonObj.putOpt("layoutArray", prop);
				auditActivities.updateAuditActivities(jsonObj, objectIndexId,new JSONArray(),new JSONArray());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Matches each CSV row's key LDAP column against ADSMUserGeneralDetails and appends that
	 * object's OBJECT_GUID as a new last column, adding "objectGUID" to the header when any row
	 * remains. Rows with no single match are removed from list and recorded as rows in
	 * unMappedADObject. Returns false, with errorDetailsObj filled, when no key column is found,
	 * nothing matches, or an exception occurs.
	 */
	public static boolean addObjectGuidToList(Vector headerVector, ArrayList<Vector> list, String domainName, JSONObject errorDetailsObj, int keyLdapIndex, DataObject unMappedADObject){
		try{    		
			int keyLdapheaderIndex=-1;
			String keyLdapColumnName = null;
			String keyLdapName =null;
			JSONObject errorMsgObject = new JSONObject();
			JSONArray errorMsgArray = new JSONArray();
			int vectorSize = headerVector.size();
			// With keyLdapIndex of -1 the header is searched, and the first name in
			// AutomationConstants.keyLdapNames that appears in it wins, so the order of that array
			// sets the priority between key columns.
			if(keyLdapIndex == -1){
				for(int i=0; i<AutomationConstants.keyLdapNames.length;i++){

					for(int k=0; k<vectorSize; k++){
						if(headerVector.get(k).toString().equalsIgnoreCase(AutomationConstants.keyLdapNames[i])){
							keyLdapheaderIndex = k;
							keyLdapColumnName = AutomationConstants.keyColumnNames[i];
							keyLdapName = AutomationConstants.keyLdapNames[i];
							break;
						}
					}
					if(keyLdapName!=null){
						break;
					}
				}
			}else{
				// Given an index, only that header cell is checked, and it is used only if it
				// equals one of the known key LDAP names.
				String tempKeyLdapName = (String) headerVector.get(keyLdapIndex);	
				for(int i=0; i<AutomationConstants.keyLdapNames.length;i++){					
					if(tempKeyLdapName.equalsIgnoreCase(AutomationConstants.keyLdapNames[i])){
						keyLdapColumnName = AutomationConstants.keyColumnNames[i];
						keyLdapName = AutomationConstants.keyLdapNames[i];
					}
					if(keyLdapName!=null){
						keyLdapheaderIndex = keyLdapIndex;
						break;
					}
				}
			}
			if(keyLdapheaderIndex==-1){
				errorMsgObject.put("error", "Key LDAP name not found");
				errorMsgArray.put(errorMsgObject);
				errorDetailsObj.put("errorMsg", errorMsgArray);
				return false;
			}else{   
				Criteria searchCrit = null;
				String tableName = "ADSMUserGeneralDetails";
				ArrayList<String> keyLdapValueList = new ArrayList<String>();
				// Each row must have a value at the key column index, or get() throws and the
				// whole method returns false.
				for(Vector vector : list ){
					String keyLdapValue = vector.get(keyLdapheaderIndex).toString();
					keyLdapValueList.add(keyLdapValue);
				}
				DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
				if(keyLdapValueList != null && !keyLdapValueList.isEmpty()){
					int chunkValue = 500; 
					String[] keyLdapValueListArray = keyLdapValueList.toArray(new String[keyLdapValueList.size()]);
					String[] chunkArray = null;
					// Values are queried in chunks of 500 to bound the size of the IN list; 1200
					// values give the ranges 0-500, 500-1000 and 1000-1200.
					for (int i = 0; i < keyLdapValueListArray.length; i += chunkValue) {
						chunkArray = Arrays.copyOfRange(keyLdapValueListArray, i, Math.min(keyLdapValueListArray.length, i + chunkValue));
						searchCrit = new Criteria(Column.getColumn(tableName, keyLdapColumnName), (Object)chunkArray, 8,false);
						if(searchCrit == null){
							errorDetailsObj.put("errorMsg", new JSONArray().put("Search criteria cannot be constructed"));
							return false;
						}else{
							Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName,0);
							// Only rows of the given domain with IS_DELETED equal to 1 are taken.
							criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
							criteria = criteria.and(searchCrit);
							DataObject dObj = CommonUtil.getPersistence().get(tableName, criteria);
							dataObj.append(dObj);
						}
					}
				}				
				if(dataObj.isEmpty()){
					// searchCrit here holds only the last chunk's criteria, not all values
					// searched.
					logg.log(Level.INFO,"Values given in CSV not exists in DB--"+" "+searchCrit);
					errorMsgObject.put("error", "Object not exist");
					errorMsgArray.put(errorMsgObject);
					errorDetailsObj.put("errorMsg", errorMsgArray);
					return false;
				}else{
					ArrayList<Vector> unMappedADObjects = new ArrayList<Vector>();
					// Removing a row shifts later rows down, so k is stepped back to avoid
					// skipping the next one.
					for(int k=0; k < list.size(); k++){
						Vector vector = list.get(k);
						String keyLdapValue = vector.get(keyLdapheaderIndex).toString();
						// Rows with an empty key value are neither mapped nor removed, and so stay
						// in list without a GUID column.
						if( keyLdapValue != null && !keyLdapValue.isEmpty()){
							Criteria crit1 = new Criteria( new Column(tableName,keyLdapColumnName),keyLdapValue, 0);
							Row r = null;
							Iterator I = dataObj.getRows(tableName, crit1);
							if(I.hasNext()){
								r = (Row)I.next();
							}
							// A key value that matches two or more rows counts as unmapped, the
							// same as one that matches none, because the GUID would be ambiguous.
							if( r != null && !I.hasNext()){
								// Inserting at the original header size keeps the GUID at the same
								// index in every row, matching the header cell added below.
								vector.add(vectorSize, (String)r.get("OBJECT_GUID"));
							}else{
								logg.log(Level.INFO, "Object-" + keyLdapValue + " does not exist in DB.");
								unMappedADObjects.add(list.remove(k));
								k--;
							}
						}
					}
					// The header gains the column only if some row survived, so header and rows
					// stay the same width.
					if(!list.isEmpty()){
						headerVector.add(vectorSize, "objectGUID");
					}
					if(!unMappedADObjects.isEmpty()){
						Long time = System.currentTimeMillis();
						// One parent map row groups all skipped objects of this call. Its
						// generated REMOVED_GUID_MAP_ID is carried to child rows as a
						// UniqueValueHolder, so the link resolves when the DataObject is
						// persisted.
						Row skippedObjMap = new Row("ReqMonitorTaskRemovedGUIDMap");
						skippedObjMap.set("REQ_MONITOR_TASK_ID", 0L);
						skippedObjMap.set("TECHNICIAN_NAME", "");
						skippedObjMap.set("BOARD_ID", -2);
						skippedObjMap.set("REMARKS", "");
						skippedObjMap.set("DELETED_TIME", time);
						unMappedADObject.addRow(skippedObjMap);
						UniqueValueHolder removedGuidMapId = (UniqueValueHolder)skippedObjMap.get("REMOVED_GUID_MAP_ID");
						for(Vector user : unMappedADObjects){
							Row objIndex = new Row("ReqMonitorTaskModifiedObjIndex");
							objIndex.set("REMOVED_GUID_MAP_ID", removedGuidMapId);
							objIndex.set("USER_INDEX", 0);
							objIndex.set("MODIFIED_TIME", time);
							unMappedADObject.addRow(objIndex);
							UniqueValueHolder modifiedObjectIndexMapId = (UniqueValueHolder)objIndex.get("MODIFIED_OBJECT_INDEX_MAP_ID");
							// Attribute names come from headerVector by position, so unmapped rows
							// pair with the header as it was before the objectGUID column.
							for(int i=0; i<user.size(); i++){
								Row objDetails = new Row("ReqMonitorTaskRemovedObjDetail");
								objDetails.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMapId);
								objDetails.set("ATTRIBUTE_NAME", headerVector.get(i));
								objDetails.set("ATTRIBUTE_VALUE", user.get(i));
								unMappedADObject.addRow(objDetails);
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Sets the mailbox and mail-enabled flags from AD values. The checks are tried in order:
	 * homeMDB, then targetAddress, then groupType, each needing mailNickname. Only the first
	 * matching branch applies, and nothing is set when none match or the input is empty.
	 */
	public static void setExchSelectedSubtabBasedOnADData(Properties props, Properties adValueList) {
			if (adValueList == null || adValueList.isEmpty()) {
				return;
			}
			if (adValueList.get("homeMDB") != null && adValueList.get("mailNickname") != null) {
				String mailboxDatabase = (String) ((ArrayList) adValueList.get("homeMDB")).get(0);
				String mailNickName = (String) ((ArrayList) adValueList.get("mailNickname")).get(0);
				if (mailboxDatabase != null && mailNickName != null) {
					props.put("isMailboxEnabledInAD", true);
				}
				// The opposite flag is always set to false in a branch, while the matching flag is
				// set true only when both values are non-null.
				props.put("isMailEnabledInAD", false);
			} else if (adValueList.get("targetAddress") != null && adValueList.get("mailNickname") != null) {
				String targetAddress = (String) ((ArrayList) adValueList.get("targetAddress")).get(0);
				String mailNickName = (String) ((ArrayList) adValueList.get("mailNickname")).get(0);
				if (targetAddress != null && mailNickName != null) {
					props.put("isMailEnabledInAD", true);
				}
				props.put("isMailboxEnabledInAD", false);
			} else if (adValueList.get("groupType") != null && adValueList.get("mailNickname") != null) {
				String mailNickName = (String) ((ArrayList) adValueList.get("mailNickname")).get(0);
				if (mailNickName != null) {
					props.put("isMailEnabledInAD", true);
				}
				props.put("isMailboxEnabledInAD", false);
			}
	}

	/**
	 * Fills MAIL_BOX_STORE, TARGET_ADDRESS or MAIL_ALIAS on the AD-data row only where they are
	 * null, so values already present are kept. The row is updated only when something changed.
	 * The mailbox flag takes priority over the mail-enabled flag.
	 */
	public static void fillExchMandatoryColumnsIfEmpty(Properties prop, Properties adValueList, DataObject dataObj, Long objectIndexId) {
		try {
		    boolean isMailboxEnabledInAD = false;
		    boolean isMailEnabledInAD = false;
		    if (prop != null) {
			isMailboxEnabledInAD = prop.get("isMailboxEnabledInAD") != null ? (boolean) prop.get("isMailboxEnabledInAD") : false;
			isMailEnabledInAD = prop.get("isMailEnabledInAD") != null ? (boolean) prop.get("isMailEnabledInAD") : false;
		    }
		    if (isMailboxEnabledInAD || isMailEnabledInAD) {
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, "FcBulkUserSingleVals", objectIndexId, FcExecuteActionConstants.adDataId);
			if (row != null) {
			    if (isMailboxEnabledInAD) {
				// adValueList must hold the matching keys whenever the flags are true, or the cast
				// chain throws and is caught.
				String mailboxDatabase = (String) ((ArrayList) adValueList.get("homeMDB")).get(0);
				String mailNickName = (String) ((ArrayList) adValueList.get("mailNickname")).get(0);
				boolean updated = false;
				if (row.get("MAIL_BOX_STORE") == null) {
				    row.set("MAIL_BOX_STORE", mailboxDatabase);
				    updated = true;
				}
				if (row.get("MAIL_ALIAS") == null) {
				    row.set("MAIL_ALIAS", mailNickName);
				    updated = true;
				}
				if (updated) {
				    dataObj.updateRow(row);
				}
			    } else {
				String targetAddress = (String) ((ArrayList) adValueList.get("targetAddress")).get(0);
				String mailNickName = (String) ((ArrayList) adValueList.get("mailNickname")).get(0);
				boolean updated = false;
				if (row.get("TARGET_ADDRESS") == null) {
				    row.set("TARGET_ADDRESS", targetAddress);
				    updated = true;
				}
				if (row.get("MAIL_ALIAS") == null) {
				    row.set("MAIL_ALIAS", mailNickName);
				    updated = true;
				}
				if (updated) {
				    dataObj.updateRow(row);
				}
			    }
			}
		    }
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the Exchange values stored for the object's AD-data row in the same list-of-one
	 * shape that AD lookups use. The result is empty when no row exists or the query fails.
	 */
	public static Properties getExchMandatoryADValues(Long objectIndexId) {
		Properties adValuesList = new Properties();
		try {
		    Criteria crit = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), objectIndexId, 0);
		    crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.adDataId,
			0));
		    DataObject dataObj = CommonUtil.getPersistence().get("FcBulkUserSingleVals", crit);
		    if (dataObj != null && !dataObj.isEmpty()) {
			Row row = dataObj.getFirstRow("FcBulkUserSingleVals");
			fillExchPropList(row, adValuesList);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return adValuesList;
	}
	
	public static void fillExchPropList(Row row, Properties adValuesList) throws Exception {
	    if (row.get("MAIL_BOX_STORE") != null) {
			ArrayList valueList = new ArrayList();
			valueList.add((String) row.get("MAIL_BOX_STORE"));
			adValuesList.put("homeMDB", valueList);
		}
		if (row.get("MAIL_ALIAS") != null) {
		    	ArrayList valueList = new ArrayList();
			valueList.add((String) row.get("MAIL_ALIAS"));
			adValuesList.put("mailNickname", valueList);
		}
		if (row.get("TARGET_ADDRESS") != null) {
		    	ArrayList valueList = new ArrayList();
			valueList.add((String) row.get("TARGET_ADDRESS"));
			adValuesList.put("targetAddress", valueList);
		}
	}
	
	public static boolean isExchSubTabDecidingFieldsPresent(FcFormDataContainer formDataContainer){
        return formDataContainer.containsKey(2574L) && formDataContainer.containsKey(2558L);
    }
	
	// =============================================================For Deletion purpose================================================================================
	public static void deleteObjectFromRequest(HttpServletRequest request, Long objectCreationId, Long templateCategoryId){
		try{
		  boolean isSelectedValues = true;
		  ArrayList selectedObjectsList = null;
		  boolean isAllSelected = false;
		  String selectedObjectsStr = null;
		  String deSelectedObjectsStr = null;
		  if(request.getParameter("isAllSelected") != null){
		  	isAllSelected = Boolean.valueOf(request.getParameter("isAllSelected"));
		  }
		  if(request.getParameter("selectedObjectsList") != null){
		  	selectedObjectsStr = request.getParameter("selectedObjectsList");
		  }
		  if(request.getParameter("deSelectedObjectsList") != null){
		  	deSelectedObjectsStr = request.getParameter("deSelectedObjectsList");
		  }
		  if(!isAllSelected && selectedObjectsStr != null && !selectedObjectsStr.isEmpty()){
		  	selectedObjectsList = new ArrayList();
		  	JSONArray jsonArray = new JSONArray(selectedObjectsStr);
		  	for(int i = 0 ; i < jsonArray.length(); i++){
		  		selectedObjectsList.add(new Long(jsonArray.getString(i)));
		  	}
		  }else if(isAllSelected && deSelectedObjectsStr != null && !deSelectedObjectsStr.isEmpty()){
		  	selectedObjectsList = new ArrayList();
		  	isSelectedValues = false;
		  	JSONArray jsonArray = new JSONArray(deSelectedObjectsStr);
		  	for(int i = 0 ; i < jsonArray.length(); i++){
		  		selectedObjectsList.add(new Long(jsonArray.getString(i)));
		  	}
		  }
		  if(selectedObjectsList != null && !selectedObjectsList.isEmpty()){
		  	FcExecuteFormFlow.deleteSingleObject(objectCreationId, selectedObjectsList, templateCategoryId, !isSelectedValues);
		  }
		}catch(Exception e){
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps each error object index to its validation message for one request. Returns null when
	 * there are no rows or the query fails, never an empty table.
	 */
	public static Hashtable<Integer, String> getObjectsErrorTable(Long creationId){
		try{
		Criteria crit = new Criteria( Column.getColumn("ADSMBulkObjectNamingConversionDetails", "REQUEST_IDENTIFIER"),creationId,0);
		DataObject dObj = CommonUtil.getPersistence().get("ADSMBulkObjectNamingConversionDetails", crit);
		if (dObj == null || dObj.isEmpty()) return null;
		Hashtable<Integer, String> objectsErrorTable = new Hashtable();
		Row r;
		Iterator it = dObj.getRows("ADSMBulkObjectNamingConversionDetails");
		while(it.hasNext()){
			r = (Row)it.next();
			objectsErrorTable.put (((Long)r.get("ERROR_OBJECT_INDEX")).intValue(), (String)r.get("VALIDATION_STATUS_MESSAGE"));
		}
		return objectsErrorTable;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
