/*
 * Fills a popup's table model with users, contacts and, for object types 2, 3 and 5, groups read
 * from directory tables in the database, filtered by domain, search text and the caller's OU
 * scope. fillTableDataModel is the one working entry point: it calls init to load the request and
 * popup data model, resolves the domain, search pattern and OU scope, optionally reruns directory
 * syncs, then hands off to getObjectList. That method builds one query per object table through
 * getQuery, adds their unpaged match counts into a shared counter, and runs them as a paged union
 * or a single query through getDataSet. The resulting rows become Properties that getTableData and
 * getTableViewData turn into list rows and map rows. The isExcludeChildOu field is state shared
 * between the scope setup and getQuery, and init must set popupReqParams before any query is
 * paged.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Only the table model is filled; the tree, add/remove and search fill methods do nothing.
 */
public class ManagerSelectionDataSource implements FillDataModel {

    /**
     * Popup data model id; the 1L default is replaced in init by the request's id.
     */
    private Long pdmId = 1L;

    private PopupDataModel pdmObject = null;

    /**
     * Kept from init so that later steps, such as the paging in getDataSet and the resource bundle
     * in getTableData, read the same request.
     */
    private PopupReqParams popupReqParams = null;

    /**
     * When true, an OU is matched by comparing OU_DN_NAME with the OU's DN; when false,
     * DISTINGUISHED_NAME is compared with the escaped DN. It is set in fillTableDataModel for
     * workflow request creation and overwritten per OU inside the getQuery methods whenever the
     * exclusion map has entries, so its value can change between the queries of one request.
     */
    private boolean isExcludeChildOu = false;
    private static final int NESTED_QUERY_OPTIMISE_RANGE = 500;  // Number of OU criteria grouped together before a separate nested criteria is started.

    public ManagerSelectionDataSource() {
    }

    /**
     * Must run before any query is built: it stores the request and looks up this popup's data
     * model by popup id, login id and PDM id through PopupSingleton.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        // The caller must pass a PopupTableDataModel; any other DataModel fails this cast before
        // the try block, so that exception is not caught here.
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        init(popupReqParams);
        try {
            // The column view is looked up for the admin login, so the unique columns come from
            // that view, while the visible columns below are fetched for the current login.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
            popupReqParams.getRb();
            popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId, popupReqParams.getLoginId()));
            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
            // Marks the unique value column and the unique display column. Both flags are unboxed,
            // so every column map must hold both as Booleans; a missing one throws, is caught at
            // the end and leaves the model partly filled.
            for (int k = 0; k < totalColumn.size(); k++) {
                HashMap map = (HashMap) totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
                if (isUniqueColumn) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if (isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }
            // The request carries a naming context; DomainUtil maps it to a domain name, and the
            // raw value is used when no mapping exists.
            String defaultNamingContext = popupReqParams.getDomainName();
            String domainName = DomainUtil.getDomainName(defaultNamingContext);
            if (domainName == null) {
                domainName = defaultNamingContext;
            }
            String searchTxt = popupReqParams.getSearchTxt();
            Long loginId = popupReqParams.getLoginId();
            // searchTxt must not be null. Backslashes are doubled, database wildcard characters
            // are escaped, and the text is wrapped in asterisks, so input a\b becomes a\\b before
            // wildcard escaping and then *a\\b*. An empty search becomes a lone *, for which
            // getQuery adds no search column criteria.
            if (!searchTxt.equals("")) {
                searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
            	searchTxt = DBUtil.escapeDBWildChars(searchTxt);
            	searchTxt = "*" + searchTxt + "*";
            } else {
            	searchTxt = "*";
            }
            JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
            // objectId defaults to 1 when absent; the values 2, 3 and 5 add groups both to the
            // result and to the refresh sync.
            Integer objectId = 1;
            if (inputParamsMap.has("objectId")) {
            	objectId = (Integer) inputParamsMap.getInt("objectId");
            }

            boolean getGroups = false;
            if (objectId==3 || objectId==2 || objectId==5) {
            	getGroups = true;
            }
            boolean forRequestCreation = inputParamsMap.optBoolean("forRequestCreation");
            boolean isWorkflowMode = inputParamsMap.optBoolean("isWorkflow");
            boolean isSelfRequest = inputParamsMap.optBoolean("isSelfRequest");
            // When editing an existing request, the requester-edit check replaces the creation
            // flag, so a true result limits the OU scope below just as for a new request.
            if(isWorkflowMode && !forRequestCreation && inputParamsMap.has("requestId")) { //For request edit specifically
                forRequestCreation = WorkFlow.isRequesterEdit(inputParamsMap.getLong("requestId"), loginId);
            }
            boolean isWFReqCreation = false;
            // Requester scope applies only when the login is a requester for this mode:
            // self-service requests ask SelfRequesterUtil, all others WorkFlowUserHandler.
            if(isWorkflowMode && forRequestCreation) {
                isWFReqCreation = (isSelfRequest) ? SelfRequesterUtil.isSelfRequester(loginId) : WorkFlowUserHandler.isRequester(loginId);
            }
            
            // A refresh reruns the directory syncs before reading, limited to the LDAP attributes
            // behind the visible columns; each call waits for completion, so the queries below see
            // the synced data. Group mode first updates security principal data and adds a group
            // sync between the user and contact syncs.
            if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
            	ArrayList ldapNames = this.getSyncLdapNames(popupTableModel.getColumnList());
            	if (getGroups) {
            		DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"SecurityPrincipals"});
            		ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", ldapNames);
            		ADSyncUtil.runSyncAndWaitForCompletion(domainName, "GROUP_REPORTS", ldapNames);
            		ADSyncUtil.runSyncAndWaitForCompletion(domainName, "CONTACT_REPORTS", ldapNames);
            	} else {
            		ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", ldapNames);
            		ADSyncUtil.runSyncAndWaitForCompletion(domainName, "CONTACT_REPORTS", ldapNames);
            	}
            }
            // The OU scope is set one of three ways: requester scope for workflow request
            // creation; the delegated OUs for a role action when OU-based delegation is on and a
            // role action id is given; otherwise the login's OU list. ouAndExcludeMap maps each OU
            // DN to its exclude-child flag. It stays empty in the third case, and in the first it
            // is filled only when children are excluded, so getQuery otherwise falls back to the
            // field.
            ArrayList ouList = null;
            HashMap ouAndExcludeMap = new HashMap();
            if(isWFReqCreation) { //For request creation, The OUs should be limited by the requester scope.
                if(isSelfRequest) {
                    this.isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
                    ouList = SelfRequesterUtil.getOuDnList(domainName);
                }
                else {
                    this.isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                    ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
                }
                if (this.isExcludeChildOu) {
                    for (Object ou : ouList) {
                        ouAndExcludeMap.put(ou, true);
                    }
                }
            } else if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0l) {
                    // The helper may return null; ouList then stays null and no OU criteria are
                    // added for users and contacts.
                    ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                    if (ouAndExcludeMap != null) {
                        ouList = new ArrayList(ouAndExcludeMap.keySet());
                    }
            }
            else {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            } 
            // Also sets the total result count on the model.
            List<Properties> objectList = getObjectList(popupTableModel, loginId, domainName, searchTxt, ouList, ouAndExcludeMap, getGroups, isWFReqCreation);

            boolean appendAdditionInfo = false;
            ArrayList<String> additionalColumnList = new ArrayList<String>();
            String additionInfoIds = popupReqParams.getAdditionalInfo();
            // The first and last characters are stripped, which assumes the value is bracketed,
            // such as "[3,7]". A value shorter than two characters gives "".
            additionInfoIds = StrUtil.removeFirstAndLastChar(additionInfoIds);
            // After stripping, the value is split on commas into column ids, so [3,7] gives 3 and
            // 7, which ColumnConfiguration resolves to the column names used as extra info per
            // row.
            if (!additionInfoIds.isEmpty() && !additionInfoIds.equalsIgnoreCase("[]")) {
                ArrayList additionalInfo = new ArrayList(Arrays.asList(additionInfoIds.split(",")));
                additionalColumnList = ColumnConfiguration.getColumnNames(additionalInfo);
                appendAdditionInfo = true;
            }
            if (appendAdditionInfo) {
                popupTableModel.setAdditionalInfoColName(additionalColumnList);
            }
            // Both row forms are built from the same object list, so they share order and length.
            popupTableModel.setTableData(getTableData(popupTableModel, objectList, additionalColumnList));
            popupTableModel.setTableViewData(getTableViewData(popupTableModel, objectList));
            popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the user, contact and optional group queries and returns one Properties per row of the
     * requested page, with null values replaced by "-". The shared counter collects each query's
     * unpaged match count, so the total set on the model is the sum over all object tables, not
     * the page size.
     */
    private List<Properties> getObjectList(PopupTableDataModel popupTableModel, Long loginId, String domainName, String searchTxt, ArrayList ouList,HashMap ouAndExcludeMap, boolean getGroups, boolean isWFReqCreation) throws Exception {
    	List<Properties> objectList = new ArrayList<Properties>();
    	Connection connection = null;
    	DataSet dataSet = null;
    	try {
    		AtomicInteger count = new AtomicInteger();
    		// These 14 positions fix the union layout: the contact and group queries pad
    		// themselves to this length and order.
    		String[] colArray = new String[] {"UNIQUE_ID", "OBJECT_CLASS", "DISTINGUISHED_NAME", "OBJECT_GUID", "OU_DN_NAME", "OU_NAME", "DISPLAY_NAME", "FULL_NAME", "SAM_ACCOUNT_NAME", "SID_STRING", "OFFICE", "DEPARTMENT", "TITLE", "EMPLOYEE_ID"};
    		ArrayList<?> columnList = popupTableModel.getColumnList();
    		SelectQuery userQuery = getQuery(loginId, domainName, searchTxt, ouList, "ADSMUserGeneralDetails", colArray, columnList,ouAndExcludeMap, count, isWFReqCreation);
    		SelectQuery contactQuery = getContactQuery(popupTableModel, loginId, domainName, searchTxt, ouList, colArray, ouAndExcludeMap, count, isWFReqCreation);
    		SelectQuery groupQuery = (getGroups) ? getGroupQuery(popupTableModel, loginId, domainName, searchTxt, ouList, colArray,ouAndExcludeMap, count, isWFReqCreation) : null;
    		// Renamed only after the queries are built, because getQuery uses these entries as
    		// table column names; the result set labels them by the aliases getQuery gave,
    		// TYPE_STRING and OBJECT_NAME. The padding helpers use only the length and the
    		// SAM_ACCOUNT_NAME and SID_STRING positions, which this does not touch.
    		colArray[1] = "TYPE_STRING";
    		colArray[6] = "OBJECT_NAME";
    		connection = RelationalAPI.getInstance().getConnection();
    		dataSet = this.getDataSet(userQuery, groupQuery, contactQuery, connection);
    		while (dataSet.next()) {
    			Properties prop = new Properties();
    			for (String col : colArray) {
    				String value = (dataSet.getAsString(col) == null) ? "-" : dataSet.getAsString(col);
    				// Keys are mapped back to the names the view columns use, so OBJECT_NAME is
    				// stored as DISPLAY_NAME and DISTINGUISHED_NAME as DN_STRING.
    				if (col.equalsIgnoreCase("OBJECT_NAME")) {
    					col = "DISPLAY_NAME";
    				} else if (col.equalsIgnoreCase("DISTINGUISHED_NAME")) {
    					col = "DN_STRING";
    				}
    				prop.setProperty(col, value);
    			}
    			objectList.add(prop);
    		}
    		popupTableModel.setTotalResultCount(count.get());    		
    	}
    	finally {
    		// Closed whether or not reading fails; an exception still propagates to the caller.
    		DBUtil.closeDataSetAndConnection(dataSet, connection);
    	}
    	return objectList;
    }

    /**
     * Builds the group query, padded with dummy columns so that it can be combined with the user query in a union.
     */
    private SelectQuery getGroupQuery(PopupTableDataModel popupTableModel, long loginId, String domainName, String searchTxt, ArrayList ouList, String[] colArray, HashMap ouAndExcludeMap, AtomicInteger count, boolean isWFReqCreation) {
    	SelectQuery groupQuery = null;
    	String[] groupColArray = new String[] {"UNIQUE_ID", "OBJECT_CLASS", "DISTINGUISHED_NAME", "OBJECT_GUID", "OU_DN_NAME", "OU_NAME", "GROUP_NAME", "FULL_NAME", "SAM_ACCOUNT_NAME", "SID_STRING"};
    	List<Map<String, String>> columnsList = popupTableModel.getColumnList();
    	ArrayList<Map<String, String>> searchGroupColumns = new ArrayList<Map<String, String>>();
    	// View column names are translated to group table names only to test membership; the
    	// original column maps are passed on, since getQuery does its own renaming for the search.
    	for (Map<String, String> columnDetails : columnsList) {
    		String columnName = columnDetails.get("COLUMN_NAME");
    		if (columnName.equalsIgnoreCase("TYPE_STRING")) {
    			columnName = "OBJECT_CLASS";
    		} else if (columnName.equalsIgnoreCase("DN_STRING")) {
    			columnName = "DISTINGUISHED_NAME";
    		} else if (columnName.equalsIgnoreCase("DISPLAY_NAME")) {
    			columnName = "GROUP_NAME";
    		}
    		if (Arrays.asList(groupColArray).contains(columnName)) {
    			searchGroupColumns.add(columnDetails);
    		}
    	}
    	// No searchable group column means no group query, and getDataSet then leaves groups out
    	// of the union.
    	if (searchGroupColumns.size() > 0) {
    		groupQuery = getQuery(loginId, domainName, searchTxt, ouList, "ADSMGroupGeneralDetails", groupColArray, searchGroupColumns, ouAndExcludeMap, count, isWFReqCreation); 
    		// With 14 user columns and 10 group columns, four constant NA columns are appended,
    		// filling the OFFICE, DEPARTMENT, TITLE and EMPLOYEE_ID positions of the union.
    		for (int i = 0; i < colArray.length-groupColArray.length; i++) {
    			Column c = Column.createFunction("DUMMY_COL", new Object[]{"NA"});
    			c.setDataType("CHAR");
    			c.setColumnAlias("TYPE_STRING");
    			groupQuery.addSelectColumn(c);
    		}
    	}
    	return groupQuery;
    }

    /**
     * Builds the contact query, with dummy columns placed where the user query has columns that contacts lack.
     */
    private SelectQuery getContactQuery(PopupTableDataModel popupTableModel, long loginId, String domainName, String searchTxt, ArrayList ouList, String[] colArray, HashMap ouAndExcludeMap, AtomicInteger count, boolean isWFReqCreation) {
    	SelectQuery contactQuery = null;
    	String[] contactColArray = new String[] {"UNIQUE_ID", "OBJECT_CLASS", "DISTINGUISHED_NAME", "OBJECT_GUID", "OU_DN_NAME", "OU_NAME", "DISPLAY_NAME", "FULL_NAME", "OFFICE", "DEPARTMENT", "TITLE"};
    	List<Map<String, String>> columnsList = popupTableModel.getColumnList();
    	ArrayList<Map<String, String>> searchContactColumns = new ArrayList<Map<String, String>>();
    	// Same membership test as for groups, except that DISPLAY_NAME keeps its name because the
    	// contact table has that column.
    	for (Map<String, String> columnDetails : columnsList) {
    		String columnName = columnDetails.get("COLUMN_NAME");
    		if (columnName.equalsIgnoreCase("TYPE_STRING")) {
    			columnName = "OBJECT_CLASS";
    		} else if (columnName.equalsIgnoreCase("DN_STRING")) {
    			columnName = "DISTINGUISHED_NAME";
    		}
    		if (Arrays.asList(contactColArray).contains(columnName)) {
    			searchContactColumns.add(columnDetails);
    		}
    	}
    	if (searchContactColumns.size() > 0) {
    		contactQuery = getQuery(loginId, domainName, searchTxt, ouList, "ADSMContactGeneralDetails", contactColArray, searchContactColumns, ouAndExcludeMap, count, isWFReqCreation); 
    		// Three columns are missing, 14 minus 11. The first dummy goes to index 8, where
    		// SAM_ACCOUNT_NAME sits, pushing OFFICE to 9; the second goes to 9, SID_STRING's
    		// index, pushing OFFICE, DEPARTMENT and TITLE to 10, 11 and 12; the third is appended
    		// at 13 for EMPLOYEE_ID, so every position matches the user query.
    		for (int i = 0; i < colArray.length-contactColArray.length; i++) {
    			Column c = Column.createFunction("DUMMY_COL", new Object[]{"NA"});
    			c.setDataType("CHAR");
    			c.setColumnAlias("TYPE_STRING");
    			if (i == 0) {
    				contactQuery.addSelectColumn(c, Arrays.asList(colArray).indexOf("SAM_ACCOUNT_NAME"));
    			} else if (i == 1) {
    				contactQuery.addSelectColumn(c, Arrays.asList(colArray).indexOf("SID_STRING"));
    			} else {
    				contactQuery.addSelectColumn(c);
    			}
    		}
    	}
    	return contactQuery;
    }

    
    
    /** 
     * Method for creating query object
     * 
     * @param loginId LoginID of logged in user
     * @param domainName Domain name of column
     * @param searchText Search for the text
     * @param ouList List of OU DN the associate with the column
     * @param count running total of matching rows, increased by this query's count
     * @return SelectQuery object
     */
    private SelectQuery getQuery(Long loginId, String domainName, String searchText, ArrayList ouList, String tableName, String[] columnArray,ArrayList searchColumns, HashMap ouAndExcludeMap, AtomicInteger count, boolean isWFReqCreation) {
        SelectQuery sq = null;
        try {
        	sq = new SelectQueryImpl(Table.getTable(tableName));
            // Every table is filtered on its DOMAIN_NAME column and on IS_DELETED with the fixed
            // value 1.
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1), 0));
            // Search criteria are ORed across the search columns and ANDed onto the base filter.
            // TYPE_STRING is never searched, and a * pattern adds no search column at all. Display
            // and DN column names are translated to this table's columns.
            if (searchText != null) {
                Criteria searchCrit = null;
                for(int i=0; i<searchColumns.size();i++){
                	HashMap columnDetail = (HashMap) searchColumns.get(i);
                	String columnName = (String) columnDetail.get("COLUMN_NAME");
                    if(((String) columnDetail.get("COLUMN_NAME")).equalsIgnoreCase("TYPE_STRING") || searchText.equalsIgnoreCase("*")) {
                        continue;
                    }
                    if(columnName.equalsIgnoreCase("DISPLAY_NAME") && "ADSMGroupGeneralDetails".equalsIgnoreCase(tableName)){ 
                        columnName = "GROUP_NAME";
                    }
                    else if(columnName.equalsIgnoreCase("DN_STRING")) {
                        columnName = "DISTINGUISHED_NAME";
                    }
                    if (searchCrit == null) {
                    	searchCrit = new Criteria(Column.getColumn(tableName, columnName), searchText, 2, false);
                    }else{
                    	searchCrit = searchCrit.or(new Criteria(Column.getColumn(tableName, columnName), searchText, 2, false));
                    }
                }
                criteria = criteria.and(searchCrit);
            }

            // Groups are scoped by an authorization criteria from helpers instead of the OU loop
            // below; under OU-based delegation the helper depends on whether this is workflow
            // request creation and whether per-OU exclude flags exist. A null result adds no OU
            // restriction for groups.
            if ("ADSMGroupGeneralDetails".equalsIgnoreCase(tableName) )
            {
                Criteria groupAuthCriteria = null;
                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                    String grouptableName = "ADSMGroupGeneralDetails";
                    String columnName = "DISTINGUISHED_NAME";
                    if(!isWFReqCreation) {
                        groupAuthCriteria = HelpdeskUtil.getOUCriteria(loginId, domainName, grouptableName, columnName, ouList, ouAndExcludeMap);
                    }
                    else if((ouAndExcludeMap != null) && (!ouAndExcludeMap.isEmpty())) { // Request Create Permission
                        groupAuthCriteria = OUUtil.getOUCriteriaForExludedOus(grouptableName, ouAndExcludeMap);
                    }
                    else {
                        groupAuthCriteria = OUUtil.getOUCriteriaWithEndsWITH(grouptableName, ouList);
                    }
                } else {
                    groupAuthCriteria = HelpdeskUtil.getOUCriteria(loginId, domainName);
                }
                if (groupAuthCriteria != null) {
                    criteria = criteria.and(groupAuthCriteria);
                }
            }
            else
            {
                Criteria ouCrit = null;
                // A null or empty OU list adds no OU filter.
                if (ouList != null && !ouList.isEmpty()) {
                    ArrayList<Criteria> nestedCriteriaList = new ArrayList<Criteria>();
                    int nestedCriteriaCount = 0;
                    for (int i = 0; i < ouList.size(); i++) {
                    	nestedCriteriaCount ++;
                        String ouDN = (String) ouList.get(i);
                        Criteria crite = null;
                        // With a non-empty map, each OU's own flag replaces the shared field, so
                        // the map needs an entry for every DN in ouList, since a missing one
                        // cannot be unboxed. With an empty map, the field's current value applies
                        // to every OU.
                        if (!ouAndExcludeMap.isEmpty()) {
                            this.isExcludeChildOu = (Boolean) ouAndExcludeMap.get(ouDN);
                        }
                        if (this.isExcludeChildOu) {
                            crite = new Criteria(Column.getColumn(tableName, "OU_DN_NAME"), ouDN, 0);
                        } else {
                            crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), EscapeUtil.getEscapedOuDN(ouDN), 11);
                        }
                        if (ouCrit == null) {
                            ouCrit = crite;
                        } else {
                            ouCrit = ouCrit.or(crite);
                        }
                        // A chain is cut once it holds 501 criteria, one more than the constant.
                        // For 1200 OUs, two chains of 501 are set aside, 198 remain in ouCrit, and
                        // the loop after this ORs both chains onto the remainder. For exactly 501
                        // OUs, ouCrit ends null and takes the single set-aside chain.
                        if(nestedCriteriaCount > NESTED_QUERY_OPTIMISE_RANGE){ // If the range reaches this count, the criteria is added as separate criteria. so that the query gets executed as nested query.
                        	nestedCriteriaList.add(ouCrit);
                        	ouCrit = null;
                        	nestedCriteriaCount = 0;
                        }
                    }
                    
                    for(Criteria nestedCriteria : nestedCriteriaList){
                    	if(ouCrit == null){
                    		ouCrit = nestedCriteria;
                    	}else{
                    		ouCrit = ouCrit.or(nestedCriteria);
                    	}
                    }
                    
                    criteria = criteria.and(ouCrit);
                }
            }

            sq.setCriteria(criteria);
            
            // The count query is cloned after the criteria are set but before any select columns
            // are added, so it selects only the UNIQUE_ID count; its result is added to the
            // counter shared by all queries of the request.
            SelectQuery countSQ = (SelectQuery) sq.clone();
			countSQ.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID").count());
            count.addAndGet(DBUtil.getCount(countSQ));
            // Aliases make the tables line up by name as well as by position: group and display
            // names both come out as OBJECT_NAME, the column getDataSet passes to the union
            // generator, and OBJECT_CLASS comes out as TYPE_STRING.
            for(String col : columnArray) {
                if(col.equalsIgnoreCase("GROUP_NAME") || col.equalsIgnoreCase("DISPLAY_NAME")) { //Map the corresponding column name to the 'OBJECT_NAME' - just like union
                    sq.addSelectColumn(Column.getColumn(tableName, col,"OBJECT_NAME"));
                }
                else {
                    if(col.equalsIgnoreCase("OBJECT_CLASS")) {
                        sq.addSelectColumn(Column.getColumn(tableName, col,"TYPE_STRING"));
                    }
                    else {
                        sq.addSelectColumn(Column.getColumn(tableName, col));
                    }
                }
            }
        } catch (Exception e) {
            // On failure the trace is printed and the query built so far is returned, or null if
            // the query object itself could not be created.
            e.printStackTrace();
        }
        return sq;
    }

    /**
     * With a group query, the user, optional contact and group queries become one union, paged by
     * the request's starting index and range and keyed on OBJECT_NAME. Without one, users and
     * contacts are united the same way, and the user query runs alone, paged and sorted by
     * SAM_ACCOUNT_NAME, only when there is no contact query. The caller owns and closes the
     * connection.
     */
    private DataSet getDataSet(SelectQuery userQuery, SelectQuery groupQuery, SelectQuery contactQuery, Connection connection) throws Exception {
    	if (groupQuery != null) {
	        ArrayList queryList = new ArrayList();
	        queryList.add(RelationalAPI.getInstance().getSelectSQL(userQuery));
	        if (contactQuery != null) {
	        	queryList.add(RelationalAPI.getInstance().getSelectSQL(contactQuery));
	        }
	        queryList.add(RelationalAPI.getInstance().getSelectSQL(groupQuery));
	        QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
	        String queryString = queryGen.getUnionQuery(popupReqParams.getStartingIndex(), popupReqParams.getRange(), "OBJECT_NAME", true, queryList);
	        DataSet dataSet = RelationalAPI.getInstance().executeQuery(queryString, connection);
	        return dataSet;
    	} else {
	        ArrayList queryList = new ArrayList();
	        queryList.add(RelationalAPI.getInstance().getSelectSQL(userQuery));
	        if (contactQuery != null) {
	        	queryList.add(RelationalAPI.getInstance().getSelectSQL(contactQuery));
	        }
	        if (queryList.size() > 1) {
	            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
	            String queryString = queryGen.getUnionQuery(popupReqParams.getStartingIndex(), popupReqParams.getRange(), "OBJECT_NAME", true, queryList);
	            DataSet dataSet = RelationalAPI.getInstance().executeQuery(queryString, connection);
	            return dataSet;
	        } else {
		        userQuery.setRange(new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange()));
		        // The sort column is taken from the user query's first table.
		        userQuery.addSortColumn(new SortColumn(Column.getColumn(userQuery.getTableList().get(0).getTableName(), "SAM_ACCOUNT_NAME"), true));
		        DataSet dataSet = RelationalAPI.getInstance().executeQuery(userQuery, connection);
	       		return dataSet;
	        }        		            
    	}
    }
    
    /**
     * Method to get the data which are to added inside the table
     * 
     * @return List
     */
    private List<List<String>> getTableData(PopupTableDataModel popupTableModel, List<Properties> objectList, ArrayList<String> additionalColumnList) {
        List<List<String>> tableData = new ArrayList<List<String>>(objectList.size());
        List<Map<String, String>> columnList = popupTableModel.getColumnList();
        Map<String, String> uniqueColumnMap = popupTableModel.getUniqueColumnMap();
        Map<String, String> uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
        AdventNetResourceBundle rb = popupReqParams.getRb();
        for(Properties prop : objectList ) {
            // Each row starts with the unique value and the unique display value, followed by one
            // cell per visible column in view order. Both unique column maps must have been set,
            // or the lookup fails.
            List<String> tableRow = new ArrayList<String>();
            tableRow.add(prop.getProperty(uniqueColumnMap.get("COLUMN_NAME")));
            tableRow.add(prop.getProperty(uniqueDisplayColumnMap.get("COLUMN_NAME")));
            String uniqueDisplayColumnValue = prop.getProperty(uniqueDisplayColumnMap.get("COLUMN_NAME"));
            for (Map<String, String> columnDetails : columnList) {
                String columnName = columnDetails.get("COLUMN_NAME");
                // An OBJECT_CLASS cell shows a localized type name: user, group and contact each
                // get their own label, and any other value gets the foreign security principal
                // label. The value must be present, since it is compared directly.
                if(columnName.equalsIgnoreCase("OBJECT_CLASS")){
                    String columnValue = prop.getProperty(columnName);
                    if(columnValue.equalsIgnoreCase("user")){
                        tableRow.add(rb.getString("admp.mgmt.fc_layout_common.text_user"));
                    }
                    else if(columnValue.equalsIgnoreCase("group")){
                        tableRow.add(rb.getString("admp.mgmt.fc_layout_common.text_group"));
                    }
                    else if(columnValue.equalsIgnoreCase("contact")){
                        tableRow.add(rb.getString("admp.mgmt.fc_layout_common.text_contact"));
                    }
                    else{
                        tableRow.add(rb.getString("admp.mgmt.fc_layout_common.text_foreignSecurityPrincipal"));
                    }
                }else{                    
                	tableRow.add(prop.getProperty(columnName));
                }
            	
            }
            
            String additionalInfoVal = "";
            // Extra info is concatenated with no separator, for example
            // TITLE="Lead"DEPARTMENT="IT"; an absent property appears as null in the text.
            if (!additionalColumnList.isEmpty()) {
                for(String colName : additionalColumnList) {
                    String value = prop.getProperty(colName);
                    additionalInfoVal = additionalInfoVal + colName + "=\"" + value + "\"";
                }
                popupTableModel.putInfoColNameStr(additionalColumnList);
            }
            // The info string is stored under the row's display value; an empty string is stored
            // when no extra columns were requested, and rows without a display value store
            // nothing.
            if(uniqueDisplayColumnValue != null){
                popupTableModel.putInfoColNameStr(uniqueDisplayColumnValue, additionalInfoVal);
            }
            tableData.add(tableRow);
        }
        return tableData;
    }

    /**
     * Same content as getTableData, but as one map per row keyed by column name; a view column
     * that is also a unique column writes the same key again.
     */
    private List<Map<String, String>> getTableViewData(PopupTableDataModel popupTableModel, List<Properties> objectList) {
        List<Map<String, String>> tableViewData = new ArrayList<Map<String, String>>(objectList.size());
        List<Map<String, String>> columnList = popupTableModel.getColumnList();
        Map<String, String> uniqueColumnMap = popupTableModel.getUniqueColumnMap();
        Map<String, String> uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
        AdventNetResourceBundle rb = popupReqParams.getRb();
        for(Properties prop : objectList ) {
            Map<String, String> tableRow = new HashMap<String, String>();
            tableRow.put(uniqueColumnMap.get("COLUMN_NAME"), prop.getProperty(uniqueColumnMap.get("COLUMN_NAME")));
            tableRow.put(uniqueDisplayColumnMap.get("COLUMN_NAME"), prop.getProperty(uniqueDisplayColumnMap.get("COLUMN_NAME")));
            for (Map<String, String> columnDetails : columnList) {
                String columnName = columnDetails.get("COLUMN_NAME");
                if(columnName.equalsIgnoreCase("OBJECT_CLASS")){
                    String columnValue = prop.getProperty(columnName);
                    if(columnValue.equalsIgnoreCase("user")){
                        tableRow.put(columnName, rb.getString("admp.mgmt.fc_layout_common.text_user"));
                    }
                    else if(columnValue.equalsIgnoreCase("group")){
                        tableRow.put(columnName, rb.getString("admp.mgmt.fc_layout_common.text_group"));
                    }
                    else if(columnValue.equalsIgnoreCase("contact")){
                        tableRow.put(columnName, rb.getString("admp.mgmt.fc_layout_common.text_contact"));
                    }
                    else{
                        tableRow.put(columnName, rb.getString("admp.mgmt.fc_layout_common.text_foreignSecurityPrincipal"));
                    }
                }else{
                    tableRow.put(columnName, prop.getProperty(columnName));
                }
            }
            tableViewData.add(tableRow);
        }
        return tableViewData;
    }

    /** 
     * Method for creating query object
     * 
     * @param loginId LoginID of logged in user
     * @param domainName Domain name of column
     * @param searchText Search for the text
     * @param ouList List of OU DN the associate with the column
     * @param isCountQuery whether only the count column is selected
     * 
     * @return SelectQuery object
     */
    private SelectQuery getQuery(Long loginId, String domainName, String searchText, ArrayList ouList, boolean isWorkflowMode, HashMap ouAndExcludeMap, boolean isCountQuery) throws Exception {
        // Queries the domain's SID table joined to the group table on SID_STRING. Rows matched by
        // SID_IDENTIFIER against 1 and 4 are limited by the search and the OU list, rows matched
        // against 2 by the search and the group authorization criteria, and the two sets are ORed.
        String sidTableName = CommonUtil.getSIDTableName(domainName);
        Criteria firstCriteria = new Criteria(Column.getColumn(sidTableName, "SID_IDENTIFIER"), new Integer[]{1, 4}, 8);
        Criteria groupCriteria = new Criteria(Column.getColumn(sidTableName, "SID_IDENTIFIER"), new Integer[]{2}, 8);
        Table table = Table.getTable(sidTableName);
        SelectQuery query = new SelectQueryImpl(table);
        query.addJoin(new Join(sidTableName, "ADSMGroupGeneralDetails", new String[]{"SID_STRING"}, new String[]{"SID_STRING"}, 1));
        Column column = Column.getColumn(sidTableName, "DISPLAY_NAME");
        Criteria searchCrit = null;
        if (searchText != null) {
            searchCrit = new Criteria(column, searchText, 2, false);
            firstCriteria = firstCriteria.and(searchCrit);
            groupCriteria = groupCriteria.and(searchCrit);
        }
        Criteria ouCrit = null;
        // Same per-OU flag rule as the table query, but without batching and comparing the raw DN
        // against DN_STRING.
        if (ouList != null && !ouList.isEmpty()) {
            for (int i = 0; i < ouList.size(); i++) {
                String ouDN = (String) ouList.get(i);
                Criteria crite = null;
                if (!ouAndExcludeMap.isEmpty()) {
                this.isExcludeChildOu = (Boolean) ouAndExcludeMap.get(ouDN);
                }
                if (this.isExcludeChildOu) {
                    crite = new Criteria(Column.getColumn(sidTableName, "OU_DN_NAME"), ouDN, 0);
                } else {
                    crite = new Criteria(Column.getColumn(sidTableName, "DN_STRING"), ouDN, 11);
                }
                if (ouCrit == null) {
                    ouCrit = crite;
                } else {
                    ouCrit = ouCrit.or(crite);
                }
            }
            firstCriteria = firstCriteria.and(ouCrit);
        }
        Criteria groupAuthCriteria = null;
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            String grouptableName = "ADSMGroupGeneralDetails";
            String columnName = "DISTINGUISHED_NAME";
            groupAuthCriteria = HelpdeskUtil.getOUCriteria(loginId, domainName, grouptableName, columnName, ouList, ouAndExcludeMap);
        } else {
            groupAuthCriteria = HelpdeskUtil.getOUCriteria(loginId, domainName);
        }
        if (groupAuthCriteria != null) {
            groupCriteria = groupCriteria.and(groupAuthCriteria);
        }
        query.setCriteria(firstCriteria.or(groupCriteria));
        
        // A count query selects only the SID_STRING count; otherwise six columns plus DISPLAY_NAME
        // aliased NAME are selected, sorted on that name and paged by the request.
        if(isCountQuery){
        	query.addSelectColumn(Column.getColumn(sidTableName, "SID_STRING").count());
        } else {
	        String[] columns = {"SID_STRING", "TYPE_STRING", "DN_STRING", "OU_NAME", "IMAGE_ICON", "OBJECT_GUID"};
	        for (int i = 0; i < columns.length; i++) {
	            query.addSelectColumn(Column.getColumn(sidTableName, columns[i]));
	        }
	
	        Column nameColumn = Column.getColumn(sidTableName, "DISPLAY_NAME", "NAME");
	        query.addSelectColumn(nameColumn);
	        SortColumn sortcolumn = new SortColumn(nameColumn, true);
	        query.addSortColumn(sortcolumn);
	        query.setRange(new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange()));
        }
        return query;
    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    /**
     * Maps visible column names to the LDAP attributes a refresh sync must fetch, using two
     * parallel arrays matched by index. Each attribute is added once, so OU_NAME and DN_STRING
     * together give a single distinguishedName, and name is appended after the loop if not already
     * there. For example, SAM_ACCOUNT_NAME, OU_NAME and DN_STRING give sAMAccountName,
     * distinguishedName and name.
     */
    private ArrayList getSyncLdapNames(ArrayList viewColumnList) {
    	ArrayList list = new ArrayList();
    	try {
    		String[] columnNames = {"SAM_ACCOUNT_NAME", "DISPLAY_NAME", "FULL_NAME", "OU_NAME", "TITLE", "DEPARTMENT", "OFFICE", "EMPLOYEE_ID", "TYPE_STRING", "DN_STRING"};
    		String[] ldapNames = {"sAMAccountName", "displayName", "name", "distinguishedName", "title", "department", "physicalDeliveryOfficeName", "employeeID", "objectClass", "distinguishedName"};
	        for (int i=0; i < viewColumnList.size(); i++) {
	        	HashMap columnDetail = (HashMap) viewColumnList.get(i);
	        	String columnName = (String) columnDetail.get("COLUMN_NAME");
	        	for (int j =0; j < columnNames.length; j++) {
	        		if (columnName.equalsIgnoreCase(columnNames[j]) && !list.contains(ldapNames[j])) {
	        			list.add(ldapNames[j]);
	        		}
	        	}
	        }
	        if (!list.contains("name")) {
	        	list.add("name");
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return list;
    }

}
