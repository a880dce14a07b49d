/*
 * Fills a popup table of requesters drawn from three sources: help desk users, groups and OUs tied
 * to board policies. fillTableDataModel runs init first, because getCriteria and
 * getRequesterDetailsDataObj read the cached popup data model and request parameters. It reads the
 * view's column configuration and queries users through a personality query. It then queries
 * groups and OUs through joined policy tables on the same connection, adding each record as both a
 * positional row list and a column-keyed map. The combined lists set the total count and are cut
 * to the requested page when search is a menu item. The tree, add/remove and search fill methods
 * do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RequesterDataSource implements FillDataModel{
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	
	/**
	 * Stores the parameters and resolves the popup data model for this popup id, login id and data
	 * model id. The helper methods below need both fields set before they run.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
	}
	
	@Override
	public void fillTableDataModel(final PopupReqParams popupReqParams, final DataModel idataModel) {	
		PopupTableDataModel popupTableModel = (PopupTableDataModel)idataModel;
		Connection connection	= null;
		DataSet dataSet 		= null;
		init(popupReqParams);
		try {		  
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			// When the input carries a boardId, the stored board id is set to that value plus one,
			// so 4 becomes 5.
			if(inputParamsMap.has("boardId")){
				Long boardId = inputParamsMap.getLong("boardId");
				popupReqParams.setBoardId(boardId+1);
			}
			// The column view is always resolved for the admin login id, not for the requesting
			// login, using the module name of the popup data model.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			String filterValue=popupReqParams.getFilterValue();
			// A null filter is treated as empty, which lets all three sections (user, group, ou)
			// run.
			if(filterValue==null){
				filterValue="";
			}
			Integer objViewModelId = popupReqParams.getViewModelId();
			// Only view model id 11 produces data. For any other id the model is left untouched.
			if(objViewModelId.intValue() == 11){				
				popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
				
		//Filling Unique Column

				ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
				// Scans every configured column for the unique-value and unique-display flags. A
				// column missing either flag unboxes null, throws, and ends the fill in the catch
				// below.
				for(int k=0;k<totalColumn.size();k++){
					HashMap map=(HashMap)totalColumn.get(k);
					Boolean isUniqueColumn=(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
					if(isUniqueColumn){
						popupTableModel.setUniqueColumnMap(map);
					}
					Boolean isUniqueDisplayColumn=(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
					if(isUniqueDisplayColumn){
						popupTableModel.setUniqueDisplayColumnMap(map);
					}
				}
				
				
				List tableData = new ArrayList();
				List tableViewData = new ArrayList();
				ArrayList column = popupTableModel.getColumnList();
				RelationalAPI relationalAPI 	= RelationalAPI.getInstance();
				connection	= relationalAPI.getConnection();
				// User rows load only for an empty filter or "user". The role, license and search
				// rules come from getCriteria.
				if(filterValue.equals("") || filterValue.equals("user")){
					
					HashMap uniqueColumnMap=popupTableModel.getUniqueColumnMap();
					HashMap uniqueDisplayColumnMap=popupTableModel.getUniqueDisplayColumnMap();
					Criteria criteria=getCriteria(column);
					SelectQuery query= QueryConstructor.getForPersonality("Technician", criteria);
					dataSet = relationalAPI.executeQuery(query, connection);
					
					
					ArrayList keys=new ArrayList();
					while (dataSet.next()){
						// Rows are deduplicated by NAME joined directly with DOMAINNAME, so a
						// later row with the same pair is skipped.
						String key=dataSet.getValue("NAME").toString()+dataSet.getValue("DOMAINNAME").toString();
						if(!keys.contains(key)){
							keys.add(key);
							ArrayList row 	= new ArrayList();
							HashMap tableRow= new HashMap();
							String columnName=(String)uniqueColumnMap.get("COLUMN_NAME");
							// Adding Unique Column
							row.add(dataSet.getValue(columnName));
							tableRow.put(columnName,dataSet.getValue(columnName));
							// Only the view map gets the User_ prefix on a LOGIN_ID value, so 7
							// becomes User_7. The positional row keeps the raw value.
							if(columnName.equalsIgnoreCase("LOGIN_ID")){
								tableRow.put(columnName,"User"+"_"+dataSet.getValue(columnName));
							}
							
							// Adding Unique Column Display Name
							String uniqueDisplayColumnValue=(String)dataSet.getValue("DOMAINNAME");
							uniqueDisplayColumnValue= uniqueDisplayColumnValue+"\\";
							columnName=(String)uniqueDisplayColumnMap.get("COLUMN_NAME");
							if(columnName.equalsIgnoreCase("CONANICAL_NAME")){
								uniqueDisplayColumnValue=uniqueDisplayColumnValue+ (String)dataSet.getValue("NAME");								
							}
							else{
								uniqueDisplayColumnValue= uniqueDisplayColumnValue+(String)dataSet.getValue(columnName);
							}
							row.add(uniqueDisplayColumnValue);
							tableRow.put(columnName,uniqueDisplayColumnValue);
							
							//Adding rest Column other than unique+unique display
							for (int index=0; index<column.size();index++){
								HashMap mapDetails = (HashMap)column.get(index);
								columnName  	= (String)mapDetails.get("COLUMN_NAME");
								row.add(dataSet.getValue(columnName));
								tableRow.put(columnName, dataSet.getValue(columnName));
								
							}
							tableRow.put("IMG_CLASS", "icn-greyUser");
							tableData.add(row);
							tableViewData.add(tableRow);
						}
					}
					dataSet.close();
				}

				// Group and OU sections use the shared connection and close their data sets right
				// after reading them. Their rows follow the user rows, groups first, then OUs.
				if(filterValue.equals("") || filterValue.equals("group")){

					DataSet groupDataSet = getRequesterDetailsDataObj("Group",connection);
					getRequesterViewTable(groupDataSet,tableData,tableViewData,"Group");
					groupDataSet.close();
				}
				
				if(filterValue.equals("") || filterValue.equals("ou")){
					
					DataSet ouDataSet = getRequesterDetailsDataObj("OU", connection);
					getRequesterViewTable(ouDataSet,tableData,tableViewData,"OU");

					ouDataSet.close();
				}
				
				

				// Marks the FULL_NAME column to take its icon from the IMG_CLASS key of each view
				// map.
				for (int index=0; index<column.size();index++){
					HashMap mapDetails = (HashMap)column.get(index);
					String columnName  	= (String)mapDetails.get("COLUMN_NAME");
					if(columnName.equalsIgnoreCase("FULL_NAME")){
						mapDetails.put("imgClassName", "IMG_CLASS");
					}
				}
				// The total count is taken before paging, so it covers every user, group and OU
				// row found.
				popupTableModel.setTotalResultCount(tableData.size());
				
				if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
					Integer fromIndex = this.popupReqParams.getStartingIndex();
					this.popupReqParams.getRange();					
					Integer toIndex = this.popupReqParams.getToIndex();
					// fromIndex is 1-based and toIndex is the last row kept. With 35 rows,
					// fromIndex 11 and toIndex 20 give subList(10, 20), which is rows 11 to 20.
					// With only 15 rows the end is clamped, giving subList(10, 15).
					if(tableData.size()>toIndex) {
						tableData = tableData.subList(fromIndex -1, toIndex);
					}
					else{
						tableData = tableData.subList(fromIndex -1, tableData.size());
					}
					if(tableViewData.size()>toIndex) {
						tableViewData = tableViewData.subList(fromIndex -1, toIndex);						
					}
					else{
						tableViewData = tableViewData.subList(fromIndex -1, tableViewData.size());						
					}
					popupTableModel.setTableData(tableData);
					popupTableModel.setTableViewData(tableViewData);					
				}
				else {
					popupTableModel.setTableData(tableData);
					popupTableModel.setTableViewData(tableViewData);
				}
				popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		} 
		finally {
			// Closes the user data set and the connection together, whether the fill succeeded or
			// failed.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	
	/**
	 * Appends one row per group or OU record to both lists, treating any ObjClass other than Group
	 * as an OU. Each positional row has six fixed entries: policy id, canonical name, full name,
	 * name, email and domain. If reading fails partway through, the rows already added stay in the
	 * lists.
	 */
	public void getRequesterViewTable(DataSet groupDataSet, List tableData, List tableViewData,String ObjClass){
		 try {

			while (groupDataSet.next()){
				 ArrayList policyRow = new ArrayList();
				 HashMap policyTableRowMap = new HashMap();
				 Long policyId = (Long)groupDataSet.getValue("POLICY_ID");
				 String domainName = (String)groupDataSet.getValue("DOMAIN_NAME");
				 String email ="-";
				 String name = "-";
				 String fullName ="-";
				 String imgClass = "icn-grey-user-group";
				 String canonicalName = "-";
				 // Groups take GROUP_NAME and EMAIL_ADDRESS, and a null or empty email is shown as
				 // "-". OUs take NAME, keep "-" for email, and use the OU icon.
				 if(ObjClass.equalsIgnoreCase("Group")){
					 fullName = (String)groupDataSet.getValue("GROUP_NAME");
					 email = (String)groupDataSet.getValue("EMAIL_ADDRESS");
					 canonicalName = domainName+"\\"+fullName;
					 if(email == null || email.length()<1){
						 email = "-";
					 }
				 	}
				 else{
					 imgClass = "icn-ou-gray";
					 fullName = (String)groupDataSet.getValue("NAME");
					 canonicalName = domainName+"\\"+fullName;
				 }
				policyTableRowMap.put("EMAIL_ADDRESS", email);
				policyTableRowMap.put("CONANICAL_NAME", canonicalName);
				// LOGIN_ID is "Policy_" plus the policy id, for example Policy_12, which tells
				// these rows apart from user rows prefixed with "User_".
				policyTableRowMap.put("LOGIN_ID", "Policy"+"_"+policyId.toString());
				policyTableRowMap.put("FULL_NAME", fullName);
				policyTableRowMap.put("DOMAINNAME", domainName);
				policyTableRowMap.put("NAME", name);
				policyTableRowMap.put("IMG_CLASS", imgClass);
				 
				 policyRow.add(policyId);
				 policyRow.add(canonicalName);
				 policyRow.add(fullName);
				 policyRow.add(name);
				 policyRow.add(email);
				 policyRow.add(domainName);
				 tableData.add(policyRow);
				 tableViewData.add(policyTableRowMap);
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}
	/**
	 * Builds and runs the group or OU query on the caller's connection, and the caller closes the
	 * returned set. It returns null if building or running the query throws.
	 */
	public DataSet getRequesterDetailsDataObj(String ObjClass, Connection connection){
		DataSet dataSet = null;
		Criteria columnSearchCriteria = null;
		try {
			String joinTable = "ADSMGroupGeneralDetails";
			String columnName1 = "GROUP_NAME";
			String columnName2 = "EMAIL_ADDRESS";
			// For OU, the detail table and the selected columns switch to ADSMOUDetails with NAME
			// and OU_NAME. Any other value uses the group table.
			if(ObjClass.equalsIgnoreCase("OU")){
				joinTable = "ADSMOUDetails";
				columnName1 = "NAME";
				columnName2 = "OU_NAME";
			}
			
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
				String searchText = popupReqParams.getSearchTxt();					
				// Search text is wrapped in asterisks, so abc becomes *abc*, and is compared
				// against the name column with comparison code 2.
				if(searchText!=null && !searchText.equals("")) {
					searchText = "*"+searchText+"*";
					if(ObjClass.equalsIgnoreCase("OU")){
						columnSearchCriteria = new Criteria(Column.getColumn("ADSMOUDetails","NAME"),searchText,2);
					}
					else{
						columnSearchCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_NAME"),searchText,2);
					}
				}
			}
			 SelectQuery query = new SelectQueryImpl(Table.getTable(joinTable));
			 // The detail table joins the policy workflow table on OBJECT_GUID, which in turn
			 // joins the board policies table on POLICY_ID, both with join type 2.
			 query.addJoin(new Join(joinTable,WorkflowGroupHandler.POLICY_BASED_WFT,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2));
			 query.addJoin(new Join(WorkflowGroupHandler.POLICY_BASED_WFT,WorkflowGroupHandler.ADSM_BOARD_POLICIES,new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},2));
			 // Rows must match the object class and board id 1, plus the name search when one is
			 // present.
			 Criteria criteria = new Criteria(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"OBJECT_CLASS"),ObjClass,0);
			 criteria = criteria.and(new Criteria(Column.getColumn(WorkflowGroupHandler.ADSM_BOARD_POLICIES,"BOARD_ID"),1,0));
			 if(columnSearchCriteria != null) {
				 criteria = criteria.and(columnSearchCriteria);
			 }
			 query.setCriteria(criteria);
			 // All policy workflow columns are selected. That is where POLICY_ID and DOMAIN_NAME,
			 // read by getRequesterViewTable, come from, since only two detail columns are added.
			 query.addSelectColumn(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"*"));		
			 query.addSelectColumn(Column.getColumn(joinTable,columnName1));		
			 query.addSelectColumn(Column.getColumn(joinTable,columnName2));
			 dataSet 	= RelationalAPI.getInstance().executeQuery(query, connection);
		 } catch (Exception e) {
			 e.printStackTrace();
		 } 
		 return dataSet;
	}
	
	@Override
	public void fillTreeDataModel(final PopupReqParams popupreqparams, final DataModel idataModel) {
	}

	@Override
	public void fillAddRemoveDataModel(final PopupReqParams popupreqparams, final DataModel idataModel) {
	}
	
	/**
	 * Builds the user query filter from four parts joined with and: the role condition, an
	 * admin-only limit under some licenses, an optional search across view columns, and the
	 * Requester role condition.
	 */
	private Criteria getCriteria(ArrayList column) throws DataAccessException {
		Criteria criteria = null;
		String userType = "HelpDeskUser";
		   // userType is fixed, so the criterion on AaaRole NAME with DomainUser is always built.
		   // This keeps criteria non-null for the and() calls below.
		   if(userType.equalsIgnoreCase("HelpDeskUser")) {
			   criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "DomainUser",1 );
		   }
		   String noOfUsers = LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers");
			// A missing license property counts as zero users.
			if(noOfUsers == null) {
				noOfUsers = "0";
			}
		   // && binds before ||. Results are limited to the admin login either on a free edition,
		   // or on a standard license with zero help desk users.
		   if(LicenseMgr.getInstance().isFreeEdition() || noOfUsers.equals("0") && LicenseMgr.getInstance().isStandardLicense()) {
			   criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), 
					   DelegationUtil.ADMIN_LOGIN_ID,0));
		   }

		Criteria columnSearchCriteria = null;
		if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
			String searchText = popupReqParams.getSearchTxt();
			if (searchText != null && !searchText.equals("")) {
				searchText = "*" + searchText + "*";
				// Each view column gets a wildcard match, and the matches are or-ed together, so
				// text found in any column qualifies. An empty column list leaves no search
				// condition.
				for (int index = 0; index < column.size(); index++) {
					HashMap mapDetails = (HashMap)column.get(index);
					if (columnSearchCriteria == null) {
						columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String) mapDetails.get("COLUMN_NAME")),searchText, 2);
					} else {
						columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String) mapDetails.get("COLUMN_NAME")),searchText, 2));
					}
				}
			}
		}
		
		Criteria boardMember = null;
		// Keeps only users authorized with the Requester role id.
		boardMember 	= new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), AuthUtil.getRoleId("Requester"), 0);
		if (columnSearchCriteria != null) {
			criteria = criteria.and(columnSearchCriteria);
		}
		if(boardMember!=null){
			criteria=criteria.and(boardMember);
		}
		return criteria;
	}
	
	@Override
	public void fillSearchDataModel(final PopupReqParams popupreqparams, final DataModel idataModel) {

	}
	
}
