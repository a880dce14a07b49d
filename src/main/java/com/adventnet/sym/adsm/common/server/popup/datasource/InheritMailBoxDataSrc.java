/*
 * Fills a mailbox selection popup table with a domain's Exchange mailbox objects, filtered by the
 * object classes and recipient types given in the popup's input. When the search text is empty,
 * the popup's macros are added as extra rows at the top of the first page. It uses the init method
 * and the pdmObject and popupReqParams fields from MailBoxObjectsSelDataSource, so
 * fillTableDataModel calls init before getMacros reads the popup id. The OU scope comes from a
 * workflow requester's OUs, from the delegated OU map, or from the login's OU list. In this class
 * the macros and macroArraylist lists are only ever appended to, and their size shifts paging and
 * the total count.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.UpdateObjectUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class InheritMailBoxDataSrc extends MailBoxObjectsSelDataSource { 
	/**
	 * Each entry is a table row list holding the macro value twice followed by four "-"
	 * placeholders.
	 */
	public ArrayList macros = new ArrayList();
	/**
	 * View maps keyed by column name, in the same order as macros.
	 */
	public ArrayList macroArraylist = new ArrayList();
	 public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) 
	 { 
		 	PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
	        DataSet dataSet = null;
	        Connection connection = null;
	    	 init(popupReqParams);    

	          try 
	          {
				Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
				popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
				
				HashMap map = null;
			    Boolean isUniqueColumn = false;
			    Boolean isUniqueDisplayColumn = false;

				ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
				for(int k=0; k<totalColumn.size(); k++){
					map = (HashMap)totalColumn.get(k);
					isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
					if(isUniqueColumn){
						popupTableModel.setUniqueColumnMap(map);
					}
					isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
					if(isUniqueDisplayColumn){
						popupTableModel.setUniqueDisplayColumnMap(map);
					}
				}

		 		// The request may send a DN or a plain domain name; when no name can be derived
		 		// from it, the value is taken as the name and its DN is derived.
		 		String domainDN	= popupReqParams.getDomainName();
				String domainName	= DomainUtil.getDomainName(domainDN);
				if(domainName == null){
					domainName = domainDN;
					domainDN = DomainUtil.getDefaultNamingContext(domainName);
				}
				JSONObject inputParamsMap = popupReqParams.getInputParamsMap();

				// Both arrays must be present, since getJSONArray throws otherwise and the outer
				// catch skips the fill; empty arrays leave objectClass or recipientType null.
				JSONArray objectClassJsonArr = inputParamsMap.getJSONArray("objectClass");
				JSONArray recipientTypeJsonArr = inputParamsMap.getJSONArray("recipientType");
				String objectClass[] = null;
				String recipientType[] = null;
				boolean updateGroupDetails = true;
				int objectClassCount = objectClassJsonArr.length();
				// Group details are refreshed when no class is given or "group" is among the
				// classes: ["user","contact"] gives false and ["user","group"] gives true.
				if(objectClassCount > 0) {
					updateGroupDetails = false;
					objectClass = new String[objectClassCount];
					for(int i=0; i<objectClassCount; i++) {
						objectClass[i] = objectClassJsonArr.getString(i);
						if(objectClass[i].equalsIgnoreCase("group")) {
							updateGroupDetails = true;
						}
					}
				}
				int recipientTypeCount = recipientTypeJsonArr.length();
				if(recipientTypeCount > 0) {
					recipientType = new String[recipientTypeCount];
					for(int i=0; i<recipientTypeCount; i++) {
						recipientType[i] = recipientTypeJsonArr.getString(i);
					}
				}
				
				String searchTxt = popupReqParams.getSearchTxt();
				Integer startIndex = popupReqParams.getStartingIndex();
				Integer range = popupReqParams.getRange();
				
				
				// Macros are loaded only on an empty search, so they never show among filtered
				// results.
				if(!(searchTxt.equals("")))
				{
					searchTxt='*'+searchTxt+'*';
				}
				else
				{
					searchTxt="*";
					getMacros();
				}
				Long loginId = popupReqParams.getLoginId();
				ArrayList ouList = new ArrayList();
				HashMap ouAndExcludeMap = null;
				Boolean isExcludeChildOu = false;
				boolean isRequester = WorkFlowUserHandler.isRequester(loginId);
				//Delegated OUs There for WorkFlow requester MailBox Selection
				if(inputParamsMap.has("isWorkFlow") && inputParamsMap.get("isWorkFlow").toString().equalsIgnoreCase("true") && isRequester){
					ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
					isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName,loginId);
				}
				else if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0){
					ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
					if(ouAndExcludeMap != null){
						ouList = new ArrayList(ouAndExcludeMap.keySet());
					}
				}
				//All OUs - if no role based delegation
				else{
					ouList = HelpdeskUtil.getOUList(domainName, loginId);
				}
				
				
				// A refresh reloads the domain's mailbox objects, group counts when groups may be
				// listed, and user data, all before the count is taken.
				if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) { 	                

	         		ExchangeHandler.addMailBoxObjects(domainName,loginId,true,true);
	         		if(updateGroupDetails) {
						String[] group = {"group"};
						UpdateObjectUtil.getNewCount(group,searchTxt,domainName,null,popupReqParams.getRefreshFlag(),ouList);
					}
					DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"User"});   				
	            	 
				}
				
				// In workflow mode a requester gets a null auth login id, so the objects of the
				// whole domain are fetched.
				boolean isWorkflowMode = inputParamsMap.has("isWorkFlow") ? inputParamsMap.getBoolean("isWorkFlow") : false;
				 Long authLoginId = null;
				//Used for workflow mailbox Selection - need to fetch all objects for the domain
				if(isWorkflowMode && isRequester){
					authLoginId = null;
				}else{
					authLoginId = loginId;
				}
				Long count = ExchangeHandler.getMailBoxObjectsCount(searchTxt, domainName, ouList, objectClass, recipientType,authLoginId,isExcludeChildOu,ouAndExcludeMap);
				ArrayList objectList = null;
				ArrayList tableData = new ArrayList();
				ArrayList tableViewData = new ArrayList();
				// Macros take the first slots of page one. With 3 macros and range 25, page one
				// shows the 3 macros and fetches 22 objects; a request at start 26 fetches from
				// 23, so the next page continues where page one stopped. The total also grows by
				// 3.
				Integer macrosLength = macros.size();
				if(macrosLength>0){
					if(startIndex==1){
						range = range-macrosLength;
						tableData.addAll(macros);
						tableViewData.addAll(macroArraylist);
					}else if(startIndex!=1){
						startIndex= startIndex-macrosLength;
					}
					count += macrosLength;
				}
				
				objectList = ExchangeHandler.getMailBoxObjects(searchTxt, domainName, startIndex, range, ouList, objectClass, recipientType,authLoginId,isExcludeChildOu,ouAndExcludeMap);
				ArrayList columns = popupTableModel.getColumnList();
				HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
				HashMap uniqueMapDetails = popupTableModel.getUniqueDisplayColumnMap();
				String columnName = null;
				ArrayList tableRow = null;
				// Each row holds the unique value column, then the unique display column, then the
				// view columns, read from the object's properties by column name. Both unique
				// column maps must be set.
				if(objectList != null ){
					for(int i=0; i<objectList.size(); i++){
						Properties prop = (Properties)objectList.get(i);
						tableRow = new ArrayList();
						HashMap tableRowMap = new HashMap();
						
						columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
						tableRow.add(prop.getProperty(columnName));
						tableRowMap.put(columnName, prop.getProperty(columnName));
						columnName = (String)uniqueMapDetails.get("COLUMN_NAME");
						tableRow.add(prop.getProperty(columnName));
						tableRowMap.put(columnName, prop.getProperty(columnName));
						for(int index=0; index<columns.size(); index++){
							HashMap mapDetails = (HashMap)columns.get(index);
							columnName = (String)mapDetails.get("COLUMN_NAME");
							tableRow.add(prop.getProperty(columnName));
							tableRowMap.put(columnName, prop.getProperty(columnName));
						}
						tableData.add(tableRow);
						tableViewData.add(tableRowMap);
					}
				}else{
					tableData = new ArrayList();
					tableViewData = new ArrayList();
					count = 0l;
				}
				popupTableModel.setTotalResultCount(count.intValue());
				popupTableModel.setTableData(tableData);
				popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
				popupTableModel.setTableViewData(tableViewData);
	        } 
	        catch (Exception ex) 
	        {
	            ex.printStackTrace();
	        } 	
	        finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
	    }
	/**
	 * Loads every ADMPPopUpMacros row for this popup and turns each into a table row and a view
	 * map whose NAME is prefixed with "[Macro] ". An error is printed, and macros already added
	 * stay in the lists.
	 */
	public void getMacros() {
		try{
			Long popupId = popupReqParams.getPopupId();
			SelectQuery query = new SelectQueryImpl(new Table("ADMPPopUpMacros"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria(Column.getColumn("ADMPPopUpMacros", "POPUP_ID"), popupId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADMPPopUpMacros");
				Row row;
				String macroValue;
				while(it.hasNext()) {
					row = (Row) it.next();
					ArrayList macro = new ArrayList();
					macroValue = (String) row.get("MACRO");
					// The two copies fill the unique value and unique display positions of the row
					// layout used for mailbox rows, and the four dashes fill the view columns.
					for(int i=0;i<2;i++){
						macro.add(macroValue);
					}
					for(int i=0;i<4;i++){
						macro.add("-");
					}
					macros.add(macro);
					
					HashMap tableRowMap = new HashMap();
					
					tableRowMap.put("DISTINGUISHED_NAME", macroValue);
					tableRowMap.put("OU_NAME", "-");
					tableRowMap.put("NAME", "[Macro] "+macroValue);
					tableRowMap.put("EMAIL_ADDRESS", "-");
					tableRowMap.put("SAM_ACCOUNT_NAME", macroValue);
					macroArraylist.add(tableRowMap);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
