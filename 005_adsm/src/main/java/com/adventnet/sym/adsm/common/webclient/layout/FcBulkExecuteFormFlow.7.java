package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains execute form flow
 * 
 */
public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants {
	
	/**
	 * Running totals in milliseconds for each phase of fillResultDataObject, summed over every
	 * call and never reset in this class. gl1 covers the data merge, gl2 the first attribute
	 * updates, gl3 the LDAP value lookup, gl6 naming format and rules, gl4 the second attribute
	 * update, and gl5 the final data object fill.
	 */
	static long gl1 = 0;
	static long gl2 = 0;
	static long gl3 = 0;
	static long gl4 = 0;
	static long gl5 = 0;
	static long gl6 = 0;
	
	/**
	 * The shorter overloads pass defaults down the chain: no unselected-app removal, not
	 * management modification, unselected subtab fields removed, and no handler.
	 */
	public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, 
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer,
			Properties prop, JSONObject userSelectedSubTabDetails,
			FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray,
			AdventNetResourceBundle rb, Long layoutId, FcIamApps fcIamApps) {
		
		fillResultDataObject(dataObj, objectIndexId, templateCategoryId, 
				resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails,
				resultLayoutObj, selectedIamAppsJsonArray, rb, layoutId, fcIamApps,  false);
		
	}
	
	public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, 
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer,
			Properties prop, JSONObject userSelectedSubTabDetails,
			FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray, 
			AdventNetResourceBundle rb, Long layoutId, FcIamApps fcIamApps,
			boolean isRemoveUnselectedIamAppFields) {
		
		fillResultDataObject(dataObj, objectIndexId, templateCategoryId, 
				resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails,
				resultLayoutObj, selectedIamAppsJsonArray, rb, layoutId, fcIamApps, isRemoveUnselectedIamAppFields, false);
		
	}
	
	public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, 
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer,
			Properties prop, JSONObject userSelectedSubTabDetails,
			FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray, 
			AdventNetResourceBundle rb, Long layoutId, FcIamApps fcIamApps,
			boolean isRemoveUnselectedIamAppFields, boolean isMgmtModification) {
		
		fillResultDataObject(dataObj, objectIndexId, templateCategoryId, 
				resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails,
				resultLayoutObj, selectedIamAppsJsonArray, rb, layoutId, fcIamApps, isRemoveUnselectedIamAppFields, isMgmtModification, true);
		
	}
	
	public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, 
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer,
			Properties prop, JSONObject userSelectedSubTabDetails,
			FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray, 
			AdventNetResourceBundle rb, Long layoutId, FcIamApps fcIamApps,
			boolean isRemoveUnselectedIamAppFields, boolean isMgmtModification, boolean removeUnselectedSubtabFields) {
		
		fillResultDataObject(dataObj, objectIndexId, templateCategoryId, 
				resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails,
				resultLayoutObj, selectedIamAppsJsonArray, rb, layoutId, fcIamApps, isRemoveUnselectedIamAppFields, isMgmtModification, removeUnselectedSubtabFields, null);
		
	}
	
	public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, 
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer,
			Properties prop, JSONObject userSelectedSubTabDetails,
			FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray, 
			AdventNetResourceBundle rb, Long layoutId, FcIamApps fcIamApps,
			boolean isRemoveUnselectedIamAppFields, boolean isMgmtModification, boolean removeUnselectedSubtabFields, IMgmtHandler iMgmtHandler) {
		
		try{
		
			long startTime = System.currentTimeMillis();
			//----------------------------------------------------------------------------------------------------------------------
			// Template data and User data are combined
			//----------------------------------------------------------------------------------------------------------------------
			if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 && !isMgmtModification){
				combineADAndUserData(resultDataContainer, userDataContainer);
			}else{
				combineTemplateAndUserData(resultDataContainer, userDataContainer);
			}
			
			//For user modification the Office 365 app (id 3) is always selected
			if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
				boolean o365AppIdExists = false;
				// This looks for app id 3 by value among the ids already selected.
				for(int i = 0; i < selectedIamAppsJsonArray.length(); i ++){
					if(selectedIamAppsJsonArray.getInt(i) == 3){
						o365AppIdExists = true;
						break;
					}
				}
				// Appending only when absent keeps the id from being listed twice.
				if(!o365AppIdExists){
					selectedIamAppsJsonArray.put(3);
				}
			}
			//----------------------------------------------------------------------------------------------------------------------
			gl1 = gl1 + (System.currentTimeMillis() - startTime);
			startTime = System.currentTimeMillis();
			//----------------------------------------------------------------------------------------------------------------------
			// Management rules is applied to data & clears unselected subtab fields data
			//----------------------------------------------------------------------------------------------------------------------
			if (iMgmtHandler == null) {
				iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			}
			iMgmtHandler.updateFieldsAttributes(resultDataContainer);
			iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
			//----------------------------------------------------------------------------------------------------------------------
			gl2 = gl2 + (System.currentTimeMillis() - startTime);
			startTime = System.currentTimeMillis();
			//----------------------------------------------------------------------------------------------------------------------
			Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(resultDataContainer, prop);
			//----------------------------------------------------------------------------------------------------------------------
			gl3 = gl3 + (System.currentTimeMillis() - startTime);
			startTime = System.currentTimeMillis();
			boolean applyRuleAndNF=true;
			// A missing flag counts as false. A present flag must be a Boolean, or the cast throws
			// and the outer catch ends the method.
			boolean isAutoExecution = prop.get("isAutoExecution") != null ? (Boolean) prop.get("isAutoExecution") : false;
			// Management modification skips naming format and management rules, unless the
			// import-and-validate flag is set.
			if(isMgmtModification){
				boolean importAndValidate = prop.get("importAndValidate") != null ? (Boolean) prop.get("importAndValidate") : false;
				if(!importAndValidate){
					applyRuleAndNF = false;
				}
			}
			
			// Auto execution never applies naming format or rules, whatever the other flags say.
			if(applyRuleAndNF && !isAutoExecution){
				
				FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, FcExecuteFormFlow.getNamingFormatFields(resultDataContainer), resultDataContainer, userDataContainer);
				MgmtRuleFlow.applyMgmtRulesInLayout(layoutId, resultDataContainer, rb, resultDataContainer, userDataContainer, new FcFormDataContainer());
				
			}
			//----------------------------------------------------------------------------------------------------------------------
			gl6 = gl6 + (System.currentTimeMillis() - startTime);
			startTime = System.currentTimeMillis();
			//----------------------------------------------------------------------------------------------------------------------
			iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
			//----------------------------------------------------------------------------------------------------------------------
			gl4 = gl4 + (System.currentTimeMillis() - startTime);
			// Both containers are trimmed, so unselected app fields are dropped from the merged
			// result and from the raw user data alike.
			if(isRemoveUnselectedIamAppFields){
				removeUnselectedIamAppFields(resultDataContainer, selectedIamAppsJsonArray);
				removeUnselectedIamAppFields(userDataContainer, selectedIamAppsJsonArray);
			}
			
			JSONObject selectedSubTabDetails = new JSONObject();
			// With a layout, subtab selection comes from the layout. Without one, it is worked out
			// from the merged data and the properties.
			if(resultLayoutObj!=null) {
				selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultLayoutObj, true);
			} else {
				selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, prop);
			}
			JSONObject finalizedSelectedSubTabDetails = null;
			// User modification takes the computed selection as is, through a JSON copy, and
			// ignores userSelectedSubTabDetails. Other categories merge the two.
			if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
				finalizedSelectedSubTabDetails = new JSONObject(selectedSubTabDetails.toString());
			}else{
				finalizedSelectedSubTabDetails = iMgmtHandler.getFinalizedSelectedSubTabDetails(selectedSubTabDetails, userSelectedSubTabDetails);
			}
			if(removeUnselectedSubtabFields) {
				iMgmtHandler.removeUnSelectedSubTabFields(resultDataContainer, finalizedSelectedSubTabDetails);  
			}
			//----------------------------------------------------------------------------------------------------------------------
			
			FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedIamAppsJsonArray, templateCategoryId);
			
			startTime = System.currentTimeMillis();
			
			// The same app ids as plain Integers, in array order, for fillDataObject.
			ArrayList<Integer> selectedIamApps = new ArrayList<Integer>();
			for (int i = 0; i < selectedIamAppsJsonArray.length(); i++) {  
				selectedIamApps.add(selectedIamAppsJsonArray.getInt(i));     
			}
			// When no FcIamApps is passed in, one is built from the category, layout and bundle on
			// each call.
			if(fcIamApps == null){
				fcIamApps = new FcIamApps(templateCategoryId, layoutId, rb);
			}
			// Passwords are filled from the LDAP values before the container is copied into
			// dataObj.
			resultDataContainer.fillPassword(ldapVsValueProps, rb);
			fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, resultDataContainer, templateCategoryId, fcIamApps, selectedIamApps);
			
			gl5 = gl5 + (System.currentTimeMillis() - startTime);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * For every user-data row that has no result-data row with the same OBJECT_INDEX_ID, this adds
	 * an empty result-data row. Afterwards each user-data object has a result row.
	 */
	public static void fillEmptyResultDataObjectIfEmpty(DataObject dataObj) {
		try{
			String[] bulkValueTables = new String[]{
					"FcBulkUserSingleVals"
			};
			
			// New rows are gathered in a separate object and appended after the loop, so dataObj
			// is not changed while its rows are being iterated.
			DataObject dataObjTemp = CommonUtil.getPersistence().constructDataObject();
			for (String bulkValueTable : bulkValueTables) {
				// Only rows of type userDataId are scanned, so result rows never spawn further
				// rows.
				Criteria cri = new Criteria(Column.getColumn(bulkValueTable, "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.userDataId, 0);
				Iterator itr = dataObj.getRows(bulkValueTable, cri);
				while(itr.hasNext()){
					Row r = (Row) itr.next();
					Long objectIndexId = (Long) r.get("OBJECT_INDEX_ID");
					Integer objectIndexType = (Integer) r.get("OBJECT_INDEX_TYPE");
					Criteria cri2 = new Criteria(Column.getColumn(bulkValueTable, "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId, 0);
					cri2 = cri2.and(new Criteria(Column.getColumn(bulkValueTable, "OBJECT_INDEX_ID"), objectIndexId, 0));
					Iterator itr2 = dataObj.getRows(bulkValueTable,cri2);
					// An existing result row is left untouched. Rows for the same object id are
					// added only once, as long as user-data rows are not duplicated.
					if(!itr2.hasNext()){
						Row resultRow = new Row(bulkValueTable);
						resultRow.set("OBJECT_INDEX_ID",objectIndexId);
						resultRow.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.resultDataId);
						dataObjTemp.addRow(resultRow);
					}
				}
			}
			// Nothing is appended when every user-data row already has a result row.
			if(!dataObjTemp.isEmpty()){
				dataObj.append(dataObjTemp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The layout id is taken from the bean, and the auth object from the request.
	 */
	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long objectCreationId, Long templateCategoryId, 
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, HttpServletRequest request, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		return getObjectDetails(fcBulkExecuteFormBean, fcBulkExecuteFormBean.getDefaultLayoutId(), objectCreationId, templateCategoryId,
				domainName, loginId, rb, startIndex, range, sortColumn, ClientUtil.getAuthObject(request), parentactionId, checkAuthorization, dpValues);
	}
	
	/**
	 * No bean is used. Authorization details come from the request.
	 */
	public static JSONArray getObjectDetails(Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, 
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, HttpServletRequest request, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		return getObjectDetails(null, defaultLayoutId, objectCreationId, templateCategoryId,
				domainName, loginId, rb, startIndex, range, sortColumn, ClientUtil.getAuthObject(request), parentactionId, checkAuthorization, dpValues);
	}
	
	/**
	 * This restricts the lookup to the given object index ids, with no bean.
	 */
	public static JSONArray getObjectDetails(Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, ArrayList objectIndexList,
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, HttpServletRequest request, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		return getObjectDetails(null, defaultLayoutId, objectCreationId, templateCategoryId, objectIndexList,
				domainName, loginId, rb, startIndex, range, sortColumn, ClientUtil.getAuthObject(request), parentactionId, checkAuthorization, dpValues);
	}
	
	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long defaultLayoutId, Long objectCreationId, Long templateCategoryId,
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		// A null single id means no object index filter.
		return getObjectDetails(fcBulkExecuteFormBean, defaultLayoutId, objectCreationId, templateCategoryId, (Long)null,
				domainName, loginId, rb, startIndex, range, sortColumn, authObject, parentactionId, checkAuthorization, dpValues);
	}
	
	/**
	 * This overload sets startIndex to -1, range to 0, sorts by OBJECT_INDEX_ID, uses the default
	 * bundle, and passes no auth object with checkAuthorization false.
	 */
	public static JSONArray getObjectDetails(Long defaultLayoutId, Long objectCreationId, Long templateCategoryId,
			String domainName,Long loginId, Long parentActionId, Hashtable dpValues) {
		return getObjectDetails(null, defaultLayoutId, objectCreationId, templateCategoryId,
				domainName, loginId, ResourceBundleMgr.getInstance().getBundle(), -1, 0, "OBJECT_INDEX_ID", null, parentActionId, false, dpValues);
	}
	
	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, Long objectIndexIdd,
				String domainName,Long loginId, AdventNetResourceBundle rb, 
				int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		ArrayList objectIndexIdList = null;
		// A single id is wrapped in a one-element list. Null leaves the list null, so the lookup
		// is not narrowed to particular objects.
		if (objectIndexIdd != null) {
			objectIndexIdList = new ArrayList();
			objectIndexIdList.add(objectIndexIdd);
		}
		return getObjectDetails(fcBulkExecuteFormBean, defaultLayoutId, objectCreationId, templateCategoryId, objectIndexIdList,
				domainName, loginId, rb, startIndex, range, sortColumn, authObject, parentactionId, checkAuthorization, dpValues);
	}
	
	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, ArrayList objectIndexIdList, 
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		// No CSV LDAP name list is passed.
		return getObjectDetails(fcBulkExecuteFormBean, defaultLayoutId, objectCreationId, templateCategoryId, objectIndexIdList,
				domainName, loginId, rb, startIndex, range, sortColumn, authObject, parentactionId, checkAuthorization, dpValues, null);
	}
	
	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, ArrayList objectIndexIdList, 
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues,
			ArrayList csvLdapNamesList) {
		// The final flag is passed as false by every overload shown here.
		return getObjectDetails(fcBulkExecuteFormBean, defaultLayoutId, objectCreationId, templateCategoryId, objectIndexIdList,
				domainName, loginId, rb, startIndex, range, sortColumn, authObject, parentactionId, checkAuthorization, dpValues, csvLdapNamesList, false);
	}
}
