/*
 * Builds the rows of a popup selection table that lists help desk technician logins and technician
 * groups. fillTableDataModel first calls init, which stores the request and loads the popup's
 * PopupDataModel from PopupSingleton into fields that getCriteria, getADMPUsers and getADMPGroups
 * all read, so those helpers depend on init having run. The filter value and popup id decide
 * whether users, groups or both are listed, and a supplied board id is stored shifted up by one.
 * Groups come from a persistence DataObject query; users come from a RelationalAPI query built by
 * getCriteria, and group rows are appended after user rows. Each row is built twice, as a
 * positional list for table data and as a keyed map for view data, and both are paged together
 * when the popup offers search; the tree, add-remove and search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Fills popup table data with help desk technicians and technician groups.
 *
 */

public class HDTDataSource implements FillDataModel{

    /**
     * Id of the popup data model; starts at 1 and is replaced from the request in init.
     */
    private Long pdmId;
    /**
     * Popup data model looked up in init; its module name picks the column configuration, and its
     * menu items decide whether search text and paging apply. It is null until init runs.
     */
    private PopupDataModel pdmObject;
    /**
     * Request of the call in progress, set by init; fillTableDataModel writes the shifted board id
     * back into it, and the query helpers read that shifted value.
     */
    private PopupReqParams popupReqParams;
    /**
     * Filled by init with the filter value, or with users and groups when the filter is empty or
     * all.
     */
    private ArrayList availableObjects = new ArrayList();

    public HDTDataSource() {
        pdmId = 1L;
        pdmObject = null;
        popupReqParams = null;
    }

    public void init(PopupReqParams popupReqParams1) {
        this.popupReqParams = popupReqParams1;
        pdmId = popupReqParams.getPDMId();
        // The PDM comes from the selection registered for this popup id and login id, so init must
        // run before any helper that reads pdmObject.
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
        // A specific filter is kept on its own, while an empty filter or all stands for both
        // kinds.
        if(!popupReqParams.getFilterValue().equals("") && !popupReqParams.getFilterValue().equals("all")) {
            availableObjects.add(popupReqParams.getFilterValue());
        }
        else {
            availableObjects.add("users");
            availableObjects.add("groups");
        }
    }
    
    /**
     * Left empty; this source only fills table models, so a tree request gets no data.
     */
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
        
    }

    public void fillTableDataModel(PopupReqParams popupreqparam, DataModel idataModel) {
        PopupTableDataModel popupTableModel = (PopupTableDataModel)idataModel;
    	// Read from the argument before init stores the request; if it is empty, the configured
    	// default sort column is picked further down.
    	String sortColumnName = popupreqparam.getsortColumn();
        init(popupreqparam);
        try {
            Long popupId = popupReqParams.getPopupId();
            JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
            String defaultNamingContext = popupReqParams.getDomainName();
            Properties domainproperties = DomainUtil.getDomainDetails(defaultNamingContext,"DEFAULT_NAMING_CONTEXT");
            String filterValue = popupReqParams.getFilterValue();
            // A null filter is treated as empty, which lists users and, for some popups, groups.
            filterValue = filterValue == null ? "" : filterValue;
            Boolean includeADMPGroup = Boolean.FALSE;
            Boolean includeADMPUser = Boolean.TRUE;
            // A group filter lists only groups and turns user rows off.
            if(filterValue.equalsIgnoreCase("HDTGroups") || filterValue.equalsIgnoreCase("group")) {
                includeADMPGroup = true;
                includeADMPUser = false;
            }
            else if(filterValue.equalsIgnoreCase("") || ("all").equalsIgnoreCase(filterValue)) {
                // With no filter or all, these popup ids list groups alongside users; every other
                // popup keeps users only.
                if(popupId.equals(1L) || popupId.equals(40L)  || popupId.equals(160L) || popupId.equals(15L) || popupId.equals(17L) || popupId.equals(37L) || popupId.equals(10L)){
                    includeADMPGroup = true;
                }
            }
            // This runs after the filter checks and overrides them for groups; the user flag keeps
            // whatever the filter set.
            if(popupId.equals(15L) || popupId.equals(41L)){
                // These popups always list groups
                includeADMPGroup = true;
            }
            // The stored board id is the supplied one plus one: a supplied -1 is stored as 0, 0 as
            // 1 and 3 as 4. getCriteria compares the stored value and getADMPGroups subtracts one
            // again. Popup 41 without a boardId key reads the board id from the filter value,
            // which must then parse as a long.
            if(inputParamsMap.has("boardId")) {
                Long boardId = inputParamsMap.getLong("boardId");
                popupReqParams.setBoardId(boardId + 1);
            }
            else if(popupReqParams.getPopupId().equals(41L)) {
                Long boardId = Long.parseLong(filterValue);
                popupReqParams.setBoardId(boardId + 1);
            }
            Boolean isExcludeRequester = Boolean.FALSE;
            // Only the presence of the key matters; its value is never read.
            if(inputParamsMap.has("excludeRequesters")) {
                isExcludeRequester = true;
            }
            ArrayList groupTableData = new ArrayList();
            ArrayList groupTableViewData = new ArrayList();
            // Groups are fetched before the column configuration is read and are held aside, so
            // they can be appended after the user rows.
            if(includeADMPGroup) {
            	popupTableModel.includeHDTClassImage();
                getADMPGroups(groupTableData, groupTableViewData, defaultNamingContext, popupReqParams, inputParamsMap, domainproperties);
            }
            // Columns come from the module's custom view as configured for the admin login, not
            // for the requesting login.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList columnList = null;
            Integer objViewModelId = popupReqParams.getViewModelId();
            // Only view model 11 is filled; for any other value nothing is set on the table model.
            if(objViewModelId.intValue() == 11) {
                columnList = ColumnConfiguration.getViewColumnList(cvId);
                popupTableModel.setColumnList(columnList);
                ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
                // Each configured column is scanned; when several carry the same flag, the last
                // one wins. The unique value and unique display maps must be set here, before
                // getADMPUsers, which reads them back from the model.
                for(int k = 0; k < totalColumn.size(); k++) {
                    HashMap map =(HashMap) totalColumn.get(k);
                    Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                    if(isUniqueColumn){
                        popupTableModel.setUniqueColumnMap(map);
                    }
                    Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                    if(isUniqueDisplayColumn) {
                        popupTableModel.setUniqueDisplayColumnMap(map);
                    }
                    // Without a requested sort, the last column that is sortable and has VISIBLE
                    // equal to 2 becomes the sort column name.
                    if(sortColumnName == null || sortColumnName.isEmpty()){
	                    boolean isSortColumn =  (Boolean)map.get("IS_SORT");
	                    if(isSortColumn && (Integer)map.get("VISIBLE") == 2) {
	                        sortColumnName = (String)map.get("COLUMN_NAME");
	                   	}
                }
                }

                List tableData = new ArrayList();
                List tableViewData = new ArrayList();
                ArrayList column = popupTableModel.getColumnList();
                // User rows are added first, so groups always follow users in the combined lists.
                if(includeADMPUser) {
                    getADMPUsers(tableData, tableViewData, inputParamsMap, popupTableModel , isExcludeRequester);
                }
                if(includeADMPGroup) {
                    tableData.addAll(groupTableData);
                    tableViewData.addAll(groupTableViewData);
                }
                // Points the FULL_NAME column at the IMG_CLASS key, which every user and group
                // view row sets to an icon class name.
                for(int i =0;i<column.size();i++) {
                    HashMap mapDetails = (HashMap)column.get(i);
                    String columnName = (String)mapDetails.get("COLUMN_NAME");
                    if(columnName.equalsIgnoreCase("FULL_NAME")) {
                        mapDetails.put("imgClassName","IMG_CLASS");  // No I18N
                    }
                }
                // The count is taken before paging, so it is the full number of users plus groups
                // rather than the size of one page.
                popupTableModel.setTotalResultCount(tableData.size());
                // Popup 160 gets an extra PERMISSION_ACTION column numbered one past the current
                // count, for example 6 when there are five columns. It is added after the rows
                // were built, so no row holds a value for it.
                if(popupReqParams.getPopupId().equals(160L))
                {
                	HashMap actionMap = new HashMap();
                	actionMap.put("COLUMN_ID",column.size()+1);
                	actionMap.put("COLUMN_NAME","PERMISSION_ACTION");
                	actionMap.put("DISPLAY_NAME","admp.admin.custom_settgs.naming_formt.text_actions");
                	actionMap.put("IS_SORT",false);
                	actionMap.put("IS_UNIQUE_DISPLAY_COLUMN",false);
                	actionMap.put("IS_UNIQUE_VALUE_COLUMN",false);
                	actionMap.put("VISIBLE",2);
                	column.add(actionMap);
                }
        
                // With search on, the page runs from the 1-based starting index through toIndex
                // inclusive. With 120 rows, start 51 and toIndex 100 give subList(50, 100), which
                // is rows 51 to 100; with 70 rows the second branch gives subList(50, 70). Both
                // lists are cut the same way, so data and view rows stay aligned.
                if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
                    Integer fromIndex = popupReqParams.getStartingIndex();
                    popupReqParams.getRange();
                    Integer toIndex = popupReqParams.getToIndex();
                    if(tableData.size() > toIndex) {
                        tableData = tableData.subList(fromIndex - 1, toIndex);
                        tableViewData = tableViewData.subList(fromIndex - 1, toIndex);
                    }
                    else {
                        tableData = tableData.subList(fromIndex -1, tableData.size());
                        tableViewData = tableViewData.subList(fromIndex -1, tableViewData.size());
                    }
                    popupTableModel.setTableData(tableData);
                    popupTableModel.setTableViewData(tableViewData);
                }
                else {
                    // Without search, both full lists are set unpaged.
                    popupTableModel.setTableData(tableData);
                    popupTableModel.setTableViewData(tableViewData);
                }
    
                popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
            }
        }
        catch(Exception ex) {
            // Any failure is printed and swallowed, so the model keeps only what was set before
            // it.
            ex.printStackTrace();
        }
    }
    
    /**
     * Left empty; add-remove requests get no data from this source.
     */
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

    }
    
    // Builds the role, licence, search and board criteria for the technician query.
    private Criteria getCriteria(ArrayList column, Boolean isExcludeRequester) {
        Criteria criteria = null;
        String userType = "HelpDeskUser";
        if (userType.equalsIgnoreCase("HelpDeskUser")){
            // Starts from a role-name condition on DomainUser; the later role conditions are ANDed
            // onto it.
            criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "DomainUser", 1);
            if(isExcludeRequester) {
                 criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "Requester", 1));
            }
            JSONObject  inputParamsMap = popupReqParams.getInputParamsMap();
            try {
            	// Unless the request carries isRequester set to true, a condition on the Requester
            	// role is added. A missing key counts as false, and a read error is printed and
            	// leaves the criteria as they were.
            	if (!(inputParamsMap.has("isRequester") && inputParamsMap.getBoolean("isRequester"))){
            		criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "Requester", 1));
            	}
            }catch(Exception e) {
                e.printStackTrace();
            }
            
        }
        else if(userType.equalsIgnoreCase("SelfServiceUser")) {
            criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "DomainUser", 0);
        }

        // A missing NumberOfUsers licence property is treated as 0.
        String noOfUsers = LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers");
        if (noOfUsers == null) {
            noOfUsers = "0";
        }
        // Free editions, and standard licences with 0 help desk users, add a LOGIN_ID condition
        // tied to the admin login id.
        if(LicenseMgr.getInstance().isFreeEdition() || (noOfUsers.equals("0") && LicenseMgr.getInstance().isStandardLicense())){
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), DelegationUtil.ADMIN_LOGIN_ID, 0));
        }

        Criteria searchCrit = null;
        if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
            String searchText = popupReqParams.getSearchTxt();
            if(searchText != null && !searchText.equals("")) {
                // The text is wrapped in asterisks, so tech becomes *tech*, and the same pattern
                // is tried against the login name and five user name and email columns, joined
                // with OR.
                searchText = "*"+searchText+"*";
                searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchText, 2,false);
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "FULL_NAME"), searchText, 2,false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2,false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "LAST_NAME"), searchText, 2,false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "DISPLAY_NAME"), searchText, 2,false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "EMAIL_ADDRESS"), searchText, 2,false));
            }
        }

        // WFT
        Criteria boardMember = null;
        // The stored id is compared here. Stored 0 (supplied -1) matches the reviewer, approver
        // and executor boards. Stored 2 or more matches the supplied board, so a stored 4 filters
        // on BOARD_ID 3. Stored 1 (supplied 0) adds no board condition.
        Long boardId = popupReqParams.getBoardId();
        if(boardId == 0){
            boardMember = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"BOARD_ID")
                                       ,new long[]{WorkFlowUserHandler.REVIEWER_BOARD_ID,WorkFlowUserHandler.APPROVER_BOARD_ID,WorkFlowUserHandler.EXECUTOR_BOARD_ID}
                                       ,8);
        }
        else if(boardId == 2L){
            boardMember = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"BOARD_ID"),boardId-1,0);
        }
        else if(boardId > 2L){
            boardMember = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"BOARD_ID"),boardId-1,0);
        }
        if(boardMember != null){
            // Any board condition also requires the membership STATUS to be ACTIVE.
            boardMember = boardMember.and(new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE", 0));

        }// WFT: end
        // Search and board conditions are ANDed last, so each one narrows the role and licence
        // criteria.
        if(searchCrit != null) {
            criteria = criteria.and(searchCrit);
        }
        if(boardMember != null){
            criteria = criteria.and(boardMember);
        }
        return criteria;

    }

    /**
     * Left empty; search is applied through getCriteria and getADMPGroups while the table model is
     * filled.
     */
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

    }

    /**
     * Appends one list row and one view map per distinct technician login. It reads the unique
     * value and unique display maps from popupTableModel, so it must be called after
     * fillTableDataModel has set them. Rows are added while the result set is read, so a failure
     * partway through leaves the rows already added in place.
     */
    public void getADMPUsers(List tableData,List tableViewData,JSONObject inputParamsMap ,PopupTableDataModel popupTableModel,boolean isExcludeRequester) throws DataAccessException, SQLException{
        Long popupId = popupReqParams.getPopupId();
        DataSet dataSet = null;
        Connection connection = null;
    	// The ZMONIT_ENABLED parameter controls whether the fixed authentication-domain string is
    	// swapped for a localized display name.
    	boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
            HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
            ArrayList column = popupTableModel.getColumnList();
            String sortColumnName = popupReqParams.getsortColumn();
            Boolean isAscDesc = popupReqParams.getisAscDesc();
            Criteria criteria = getCriteria(column,isExcludeRequester);
            if(!isExcludeRequester) {
                // Unless requesters are excluded, a condition on the SdpUser role is added on top
                // of getCriteria's conditions.
                criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SdpUser", 1));
            }
            if(inputParamsMap.has("excludeSchedulerOwnerAndAdminHDT")) {
                // The schedulerOwner key must be present and parse as a long; otherwise the
                // exception is caught below, before any user row is added.
                Long schedulerOwner = Long.parseLong(inputParamsMap.get("schedulerOwner").toString());
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new Long[] {CommonUtil.ADMIN_LOGIN_ID, schedulerOwner}, 9));
            }
            Long boardId = popupReqParams.getBoardId();
            SelectQuery query = null;
            // Stored board 1 (supplied 0) uses the help desk technician personality, joined to
            // group details through the login-to-group mapping, so each row can report whether the
            // technician comes from a group. Every other board value uses the technician
            // personality joined to board members on LOGIN_ID.
            if(boardId.equals(1L)) {
            	criteria =  criteria.and(new Criteria(Column.getColumn("AaaRole","NAME"),new String[]{"Reviewer","Requester"},9));
            	query = QueryConstructor.getForPersonality("HelpDeskTechnician",(Criteria) null);
            	query.addJoin(new Join("LoginIDvsADMPGroupMapping","ADSMGroupGeneralDetails",new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1));
            	query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","*"));
            	query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping","GROUP_ID","MAPPING_TABLE_GROUP_ID"));
            	query.setCriteria(criteria);
            }else {
            	query = QueryConstructor.getForPersonality("Technician",(Criteria) null);
            	query.addJoin(new Join(Table.getTable("AaaLogin"),Table.getTable(WorkFlowUserHandler.ADSM_BOARD_MEMBERS),new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},2));
            	query.setCriteria(criteria);
            }
            // FULL_NAME and EMAIL_ADDRESS are sorted on AaaUser; any other name is assumed to be
            // an AaaLogin column.
            if(sortColumnName != null && !sortColumnName.isEmpty()){
                if(sortColumnName.equalsIgnoreCase("FULL_NAME") || sortColumnName.equalsIgnoreCase("EMAIL_ADDRESS")) {
                query.addSortColumn(new SortColumn("AaaUser", sortColumnName, isAscDesc));
                }
                else {
                    query.addSortColumn(new SortColumn("AaaLogin", sortColumnName, isAscDesc));
                }
            }
            // The connection is released together with the data set in the finally block, even
            // when reading fails.
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query,connection);
            ArrayList keys = new ArrayList();
            while( dataSet.next() ) {
                
                // A login can come back once per joined board or group row, so NAME plus
                // DOMAINNAME keys keep the first row only; for example, tech1 and DOM give the key
                // tech1DOM.
                String key = (dataSet.getValue("NAME").toString()) + dataSet.getValue("DOMAINNAME").toString();
                if(!keys.contains(key))
                {
                    keys.add(key);
            
                    ArrayList row = new ArrayList();
                    HashMap tableRow = new HashMap();
                    // The unique value column heads every list row and keys the view map.
                    String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
                        row.add(dataSet.getValue(columnName).toString());
    
                    // Popups 17, 15 and 10 keep the raw value; all other popups prefix it, so
                    // login 5 becomes User_5 and cannot clash with the Group_ ids of group rows.
                    if(popupId.equals(17L) || popupId.equals(15L) || popupId.equals(10L)) {
                        tableRow.put(columnName,dataSet.getValue(columnName).toString());
                        }
                    else {
                        tableRow.put(columnName,"User_"+dataSet.getValue(columnName).toString());
                    }
    
                    String uniqueDisplayColumnValue = (String)dataSet.getValue("DOMAINNAME");
    				if(isZMONITEnabled && uniqueDisplayColumnValue.equalsIgnoreCase("ADManager Plus Authentication")) {
						uniqueDisplayColumnValue = rb.getString("admp.common.zmonit_admp_disp_name");
					}
                    uniqueDisplayColumnValue += "\\";      // Display value is the domain name, a backslash, then the name
                    
                    columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
                    // For CONANICAL_NAME the display value takes the login NAME, giving for
                    // example DOM\tech1; any other display column appends its own value.
                    if(columnName.equalsIgnoreCase("CONANICAL_NAME")) {
                        uniqueDisplayColumnValue += (String)dataSet.getValue("NAME");
                    }
                    else {
                        uniqueDisplayColumnValue += (String)dataSet.getValue(columnName);
                    }
                    tableRow.put(columnName,uniqueDisplayColumnValue);
                    row.add(uniqueDisplayColumnValue);
                    // WFT: begin
                    if(boardId.equals(1L)){
                    	Long groupId = (Long)dataSet.getValue("MAPPING_TABLE_GROUP_ID");
                    	 boolean isGroupTech = groupId != null && groupId != -1;
                    	tableRow.put("IS_GROUP_TECH",isGroupTech);
                    	row.add(isGroupTech);
                    }// WFT:end
                    // Configured column values follow in column order, so the list row is the
                    // unique value, the display value, the optional flag and then one entry per
                    // configured column.
                    for(int i = 0;i<column.size();i++) {
                        HashMap mapDetails=(HashMap)column.get(i);
                        columnName = (String)mapDetails.get("COLUMN_NAME");
                        if(columnName.equalsIgnoreCase("FULL_NAME")){
                        	  mapDetails.put("imgClassName","IMG_CLASS");  // No I18N
                        }
                        row.add(dataSet.getValue(columnName));
                        // Only the view map gets the localized domain name; the list row keeps the
                        // raw DOMAINNAME value.
                        if(columnName.equalsIgnoreCase("DOMAINNAME") && isZMONITEnabled && dataSet.getValue(columnName).toString().equalsIgnoreCase("ADManager Plus Authentication"))
                        {
                        	tableRow.put(columnName,rb.getString("admp.common.zmonit_admp_disp_name"));
                        }
                        else
                        {
                            tableRow.put(columnName,dataSet.getValue(columnName));
                        }
                    }
                    		
                     // Every user row gets the same icon class, which the FULL_NAME column is
                     // pointed at.
                     tableRow.put("IMG_CLASS","icn-greyUser");
                     tableViewData.add(tableRow);
                     tableData.add(row);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }
    
    /**
     * Appends one list row and one view map per group. Board 0 reads plain help desk groups; any
     * other board reads policy-based groups joined to board policies. It reads pdmObject, so init
     * must have run first.
     */
    public void getADMPGroups(ArrayList groupTableData,ArrayList groupTableViewData,String defaultNamingContext ,PopupReqParams popupReqParams,JSONObject inputParamsMap,Properties domainproperties) throws DataAccessException {
    	// Subtracts the shift made in fillTableDataModel, giving back the supplied board id, for
    	// example stored 4 becomes 3.
    	Long boardId = popupReqParams.getBoardId() - 1 ;
    	String baseTableName =  "ADMPGroupBasedHDT";
    	String idColumnName  = "GROUP_ID";
    	Boolean isAscDesc = popupReqParams.getisAscDesc();
    	// For board lookups, the policy table and POLICY_ID replace the group table and GROUP_ID
    	// as the source of the id.
    	if(!boardId.equals(0L)){ // WFT: board-specific lookups read the policy-based table
    		baseTableName= WorkflowGroupHandler.POLICY_BASED_WFT;
    		idColumnName = "POLICY_ID";
    	}
    	String sortColumnName = popupReqParams.getsortColumn();
    	Table baseTable = Table.getTable(baseTableName);
    	Table joinTable = Table.getTable("ADSMGroupGeneralDetails");
        Table boardTable = Table.getTable(WorkflowGroupHandler.ADSM_BOARD_POLICIES);
        SelectQuery hdtGroupquery =  new SelectQueryImpl(baseTable);
        hdtGroupquery.addJoin(new Join(baseTable,joinTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2));
        Criteria criteria = null;
        if(!boardId.equals(0L)){
            hdtGroupquery.addJoin(new Join(baseTable,boardTable,new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},2));
            Criteria boardCriteria = null;
            if(boardId.equals(-1L)){
                // A supplied -1 matches board ids 2, 3 and 4; any other board matches only itself.
                // Either way the policy STATUS must be ACTIVE.
                boardCriteria = new Criteria(Column.getColumn(WorkflowGroupHandler.ADSM_BOARD_POLICIES, "BOARD_ID"),new long[]{2L,3L,4L},8);

            }
            else {
                boardCriteria = new Criteria(Column.getColumn(WorkflowGroupHandler.ADSM_BOARD_POLICIES, "BOARD_ID"),boardId,0);
            }
            boardCriteria = boardCriteria.and(new Criteria(Column.getColumn(WorkflowGroupHandler.ADSM_BOARD_POLICIES, "STATUS"), "ACTIVE", 0));
            criteria = boardCriteria;
        }
        hdtGroupquery.addSelectColumn(Column.getColumn(baseTableName,idColumnName));
        hdtGroupquery.addSelectColumn(Column.getColumn(baseTableName,"DOMAIN_NAME"));
        hdtGroupquery.addSelectColumn(Column.getColumn(baseTableName,"OBJECT_GUID"));
        hdtGroupquery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","GROUP_NAME"));
        hdtGroupquery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"));
        hdtGroupquery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","UNIQUE_ID"));
        hdtGroupquery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","EMAIL_ADDRESS")); //helpdesk group email address
        Criteria searchCriteria = null;
        if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
            String searchText = popupReqParams.getSearchTxt();
            if(searchText != null && !searchText.equals("")) {
                searchText = "*"+searchText+"*";
                // Group search matches only GROUP_NAME, using the same asterisk wrapping as the
                // user search.
                searchCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), searchText, 2);
            }
        }
        // The domain filter names the base table, which is the policy table for board lookups.
        if(defaultNamingContext != null && defaultNamingContext.length() > 0){
	        if(searchCriteria != null){
	            // Restricts groups to the DOMAIN_FLAT_NAME of the domain found from the naming
	            // context, ANDed with any search condition.
	            searchCriteria = searchCriteria.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainproperties.getProperty("DOMAIN_FLAT_NAME"), 0));
	        }
	        else{
	            searchCriteria = new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainproperties.getProperty("DOMAIN_FLAT_NAME"), 0);
	        }
        }
        if(searchCriteria != null){
            // With neither board, search nor domain conditions, the query runs without criteria
            // and returns every group.
            criteria = criteria == null ? searchCriteria:criteria.and(searchCriteria);
        }
        if(criteria != null) {
            hdtGroupquery.setCriteria(criteria);
        }
        if(sortColumnName != null && !sortColumnName.isEmpty()){
            // User sort names map onto group columns: NAME and FULL_NAME sort by GROUP_NAME, and
            // DOMAINNAME sorts by the base table's DOMAIN_NAME.
            if(sortColumnName.equalsIgnoreCase("NAME") || sortColumnName.equalsIgnoreCase("FULL_NAME")) {
                sortColumnName = "GROUP_NAME";
            }
            if(sortColumnName.equalsIgnoreCase("DOMAINNAME")) {
            	hdtGroupquery.addSortColumn(new SortColumn(baseTableName, "DOMAIN_NAME", isAscDesc));
            }
            else {
           	 hdtGroupquery.addSortColumn(new SortColumn("ADSMGroupGeneralDetails", sortColumnName, isAscDesc));
            }
       }
        DataObject dataObject = CommonUtil.getPersistence().get(hdtGroupquery);
        // Rows are read from the base table; each one finds its group details in the same
        // DataObject by OBJECT_GUID.
        Iterator itr = dataObject.getRows(baseTableName);
        while(itr.hasNext()) {
            Row hdtGroupRow = (Row)itr.next();
            Long groupID = (Long)hdtGroupRow.get(idColumnName);
            String groupDomainName = (String)hdtGroupRow.get("DOMAIN_NAME");
            String objectGuid = (String)hdtGroupRow.get("OBJECT_GUID");
            Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"),objectGuid,0);
            String groupName = (String)dataObject.getRow("ADSMGroupGeneralDetails",crit).get("GROUP_NAME");
            String email = (String)dataObject.getRow("ADSMGroupGeneralDetails",crit).get("EMAIL_ADDRESS");
            // The list row has a fixed layout of id, domain\name, name, an empty slot, email and
            // domain, which does not follow the configured column list as user rows do.
            ArrayList groupData = new ArrayList();
            groupData.add("Group_"+groupID.toString());
            groupData.add(groupDomainName+"\\"+groupName);
            groupData.add(groupName);
            groupData.add(null); //empty column
            groupData.add(email);
            groupData.add(groupDomainName);
            groupTableData.add(groupData);
            HashMap groupDataHash = new HashMap();
            groupDataHash.put("LOGIN_ID", "Group_"+groupID.toString()); // LOGIN_IDs are handled as strings in the popup
            // Popup 17 identifies groups by OBJECT_GUID and popup 15 by an upper-case GROUP_
            // prefix, so group 12 becomes GROUP_12 instead of Group_12.
            if(popupReqParams.getPopupId().longValue()==17L) {
                groupDataHash.put("LOGIN_ID", objectGuid);
            }
            else if(popupReqParams.getPopupId().longValue()==15L) {
                groupDataHash.put("LOGIN_ID", "GROUP_"+groupID.toString());
            }
            // CONANICAL_NAME and NAME both hold domain\name, so whichever of them is the display
            // column shows the same value.
            groupDataHash.put("CONANICAL_NAME",groupDomainName+"\\"+groupName);
            groupDataHash.put("FULL_NAME",groupName);
            groupDataHash.put("NAME",groupDomainName+"\\"+groupName);
            groupDataHash.put("EMAIL_ADDRESS",email);
            groupDataHash.put("DOMAINNAME",groupDomainName);
            groupDataHash.put("IMG_CLASS","icn-grey-user-group");
            groupTableViewData.add(groupDataHash);
        }
    }
}
