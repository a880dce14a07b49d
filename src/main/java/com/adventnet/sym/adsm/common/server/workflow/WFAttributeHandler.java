/*
 * Builds the lists of attribute columns that workflow request views, commit results, exports and
 * reports display. It reads attribute rows through the persistence layer and turns each into a
 * HashMap or Properties keyed by names such as ATTRIB_ID, ATTRIB_DISP_NAME and TABLE_NAME.
 * Per-login view columns go through fillColumnList or fillColumnListProps, and lists of attribute
 * ids go through the static getDefaultViewRequestColumnList builder; several methods then append
 * message or action columns with fixed ids that have no backing attribute row. getMultipleValues
 * and getLinkedAttributeValues fill a GUID-keyed Hashtable of per-object values using those column
 * maps. Most methods catch exceptions, print them and return what they collected so far, so
 * callers get an empty or partial list instead of an error.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WFAttributeHandler {
	/**
	 * Assigned once by getInstance and never reset by any code here.
	 */
	private static WFAttributeHandler handler = null; // singleton
    /**
     * Shared by the constructor and saveColumns; the only logging done in this class.
     */
    private static Logger out = Logger.getLogger("WFLogger"); // No i18n

    private WFAttributeHandler() {
        out.log(Level.INFO, "WFAttributeHandler initialized.."); // No i18n
    }

    /**
     * The outer check skips locking once the instance exists, and the inner check under the class
     * lock stops two threads racing on the first call from each constructing an instance.
     */
    public static WFAttributeHandler getInstance() {
        if (handler == null) {
            synchronized (WFAttributeHandler.class) {
                if (handler == null) {
                	handler = new WFAttributeHandler();
                }
            }
        }
        return handler;
    }
	
	/**
	 * Returns the columns saved for this login on the requests view, with the view rows sorted by
	 * ascending PRIORITY. Each map carries only the non-null fields among column name, display
	 * name, table name and WF_ATTRIB_ID. When the login has nothing saved, the admin login's
	 * layout is returned instead, so a user who never customised the view sees the admin columns.
	 */
	public ArrayList<HashMap> getListReqDefaultColumnList( Long loginId ) {
		//----Constants
		final Long WF_VIEW_ID = 1L; // Constant to identify the view(Requests) - View Management
		//----Local variable declaration
		ArrayList<HashMap> columnList = new ArrayList<HashMap>();
		
		SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMViewColumnWorkFlows));
		Criteria c1 = new Criteria(Column.getColumn(WFRuleConstants.ADSMViewColumnWorkFlows, "LOGIN_ID"),loginId,0);
		c1 = c1.and(Column.getColumn(WFRuleConstants.ADSMViewColumnWorkFlows, "WF_VIEW_ID"), WF_VIEW_ID, 0);
		query.addSelectColumn(Column.getColumn(null, "*"));
        SortColumn sortcolumn = new SortColumn(Column.getColumn(WFRuleConstants.ADSMViewColumnWorkFlows, "PRIORITY"), true);
        query.addSortColumn(sortcolumn);
        // The view table is joined to the attribute-details table on WF_ATTRIB_ID. The LOGIN_ID
        // and view filters apply to the view table, while fillColumnList reads its fields from
        // rows of the details table passed to it.
        query.addJoin(new Join(WFRuleConstants.ADSMViewColumnWorkFlows,WFRuleConstants.ADSMWorkFlowAttributeDetails, new String[] { "WF_ATTRIB_ID" }, new String[] { "WF_ATTRIB_ID" }, 2));
		query.setCriteria(c1);
		// fillColumnList returns an empty list both when no rows match and when the read throws,
		// so a failed read for a non-admin login also falls through to the admin layout.
		columnList = fillColumnList(query, WFRuleConstants.ADSMWorkFlowAttributeDetails);
		if(columnList.isEmpty() && !Objects.equals(loginId, CommonUtil.ADMIN_LOGIN_ID)) { // To get the columns for the admin account
			// The admin login itself does not fall back again, so an empty admin result is
			// returned as is.
			columnList = WFAttributeHandler.getInstance().getListReqDefaultColumnList(CommonUtil.ADMIN_LOGIN_ID);
		}
		return columnList;
	}
	
	/**
	 * Same query and admin fallback as getListReqDefaultColumnList. Entries are Properties instead
	 * of HashMaps, and fillColumnListProps stores WF_ATTRIB_ID under the key ATTRIB_ID, so callers
	 * of this variant must read ATTRIB_ID.
	 */
	public ArrayList<Properties> getListReqDefaultColumnListProps( Long loginId ) {
		//----Constants
		final Long WF_VIEW_ID = 1L; // Constant to identify the view(Requests) - View Management
		//----Local variable declaration
		ArrayList<Properties> columnList = new ArrayList<Properties>();
		
		SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMViewColumnWorkFlows));
		Criteria c1 = new Criteria(Column.getColumn(WFRuleConstants.ADSMViewColumnWorkFlows, "LOGIN_ID"),loginId,0);
		c1 = c1.and(Column.getColumn(WFRuleConstants.ADSMViewColumnWorkFlows, "WF_VIEW_ID"), WF_VIEW_ID, 0);
		query.addSelectColumn(Column.getColumn(null, "*"));
        SortColumn sortcolumn = new SortColumn(Column.getColumn(WFRuleConstants.ADSMViewColumnWorkFlows, "PRIORITY"), true);
        query.addSortColumn(sortcolumn);
        query.addJoin(new Join(WFRuleConstants.ADSMViewColumnWorkFlows,WFRuleConstants.ADSMWorkFlowAttributeDetails, new String[] { "WF_ATTRIB_ID" }, new String[] { "WF_ATTRIB_ID" }, 2));
		query.setCriteria(c1);
		columnList = fillColumnListProps(query, WFRuleConstants.ADSMWorkFlowAttributeDetails);
		if(columnList.isEmpty() && !Objects.equals(loginId, CommonUtil.ADMIN_LOGIN_ID)) { // To get the columns for the admin account
			columnList = WFAttributeHandler.getInstance().getListReqDefaultColumnListProps(CommonUtil.ADMIN_LOGIN_ID);
		}
		return columnList;
	}
	
	/**
	 * Returns the viewable request columns that are not already in viewList, keeping the order of
	 * listRequestsAllColumns. Example: all columns A, B, C with viewList holding B gives A, C.
	 */
	public ArrayList getListReqEditColumnList(ArrayList viewList){

		ArrayList non_RequestDisplayList = new ArrayList();

		ArrayList totalList = listRequestsAllColumns(true);
	
		for(int i=0; i<totalList.size(); i++){
			HashMap hashmap = (HashMap)totalList.get(i);
			// Membership uses HashMap.equals, so an entry counts as shown only when its keys and
			// values match exactly. Maps from getListReqDefaultColumnList are built by the same
			// fillColumnList with the same four keys, so they compare directly with these.
			if(!viewList.contains(hashmap)){
				non_RequestDisplayList.add(hashmap);
			}
		}
		return non_RequestDisplayList;
		
	}
	
	/**
	 * Lists every requests-view column without the IS_VIEWABLE restriction.
	 */
	public ArrayList<HashMap> listRequestsAllColumns() {
		return listRequestsAllColumns(false);
	}
	
	/**
	 * Reads the full column catalogue for the requests view from the total-columns table, joined
	 * to the attribute-details table on WF_ATTRIB_ID. No sort column is added, so this query does
	 * not fix the order of the result.
	 */
	public ArrayList<HashMap> listRequestsAllColumns(boolean isViewable) {
		final Long WF_VIEW_ID = 1L; // Constant to identify the view(Requests) - View Management
		SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMTotalColumnWorkFlows));
		Criteria c1 = new Criteria(Column.getColumn(WFRuleConstants.ADSMTotalColumnWorkFlows, "WF_VIEW_ID"), WF_VIEW_ID, 0);
		// With isViewable true, only catalogue rows whose IS_VIEWABLE is true are kept;
		// getListReqEditColumnList relies on this to offer only viewable columns.
		if(isViewable) {
			c1 = c1.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMTotalColumnWorkFlows, "IS_VIEWABLE"), true, 0));
		}
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join(WFRuleConstants.ADSMTotalColumnWorkFlows, WFRuleConstants.ADSMWorkFlowAttributeDetails, new String[] { "WF_ATTRIB_ID" }, new String[] { "WF_ATTRIB_ID" }, 1));
		query.setCriteria(c1);
		return fillColumnList(query, WFRuleConstants.ADSMWorkFlowAttributeDetails);
	}
	
	
	/**
	 * Resolves the request's subcategory and returns that subcategory's view columns. The message
	 * column is included because the one-argument id-list builder passes true.
	 */
	public ArrayList<HashMap> getDefaultViewRequestColumnList(Long requestId) {
		Integer subcategory = null;
		subcategory = WorkFlowUtil.getSubCategoryForRequest(requestId);
		ArrayList<HashMap> columnList = getSubcategoryVsColumnList(subcategory);
		return columnList;
	}
	
	/**
	 * Collects every ATTRIB_ID that ADSMViewRequestAttributes lists for the subcategory and builds
	 * their column maps, with the message column appended.
	 */
	public ArrayList<HashMap> getSubcategoryVsColumnList(Integer subcategory) {
		ArrayList<String> attribIds = new ArrayList<String>();
		ArrayList<HashMap> columnList = new ArrayList<HashMap>();
		try {
			DataObject dataObj = DataAccess.get(WFRuleConstants.ADSMViewRequestAttributes, new Criteria(Column.getColumn(WFRuleConstants.ADSMViewRequestAttributes, "SUB_CATEGORY"), subcategory,0));

			if (!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows(WFRuleConstants.ADSMViewRequestAttributes);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Integer attribId = (Integer)r.get("ATTRIB_ID"); //No I18N
					// Ids are kept as strings because the id-list builder copies them into a
					// String array for its criterion.
					attribIds.add(attribId.toString());
				}
				
				columnList = getDefaultViewRequestColumnList(attribIds);
			}
		}	
		catch (Exception e) {
			e.printStackTrace();
		}
		// The result is built here from whatever ids were gathered, including when no row matched
		// or the read failed part way.
		return getDefaultViewRequestColumnList(attribIds);
	}
	/**
	 * Commit columns for a request when no action id is known; see the two-argument form for how
	 * the columns are chosen.
	 */
	public ArrayList<HashMap> getCommitColumnList(Long requestId) {
		return getCommitColumnList(requestId, null);
	}
	
	/**
	 * For action ids in the Office 365 management or revoke sets, returns a fixed set of attribute
	 * ids plus the message column and skips the subcategory lookup. Every other request resolves
	 * its subcategory and takes the commit attributes configured for it, also with the message
	 * column.
	 */
	public ArrayList<HashMap> getCommitColumnList(Long requestId,Long reqActionId) {

		if((reqActionId!= null && Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId)) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)){
			// Group action ids are tested first and receive three attribute ids; any other id that
			// passed the outer test falls through to the two-id list at the end of this branch.
			if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(reqActionId) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(reqActionId)){
				ArrayList<String> attribIds = new ArrayList<String>();
				attribIds.add("18001");
				attribIds.add("18002");
				attribIds.add("18008");
				return getDefaultViewRequestColumnList(attribIds, true);
			}
			if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(reqActionId)){

				ArrayList<String> attribIds = new ArrayList<String>();
				attribIds.add("18001");
				attribIds.add("18002");
				attribIds.add("18008");
				return getDefaultViewRequestColumnList(attribIds, true);
			}
			
			ArrayList<String> attribIds = new ArrayList<String>();
			attribIds.add("17001");
			attribIds.add("17004");
			return getDefaultViewRequestColumnList(attribIds, true);
		}
		
		Integer subcategoryId = null;
		
		subcategoryId = WorkFlowUtil.getSubCategoryForRequest(requestId);
		
		return getCommitColumnListGeneral(subcategoryId, true);
	}
	
	
	/**
	 * Reads every ADSMRequestCommitAttributes row whose SUB_CATEGORY equals the given id and
	 * builds one column map per ATTRIB_ID. If the read fails part way, the ids gathered before the
	 * failure are still passed on.
	 */
	public static ArrayList<HashMap> getCommitColumnListGeneral(Integer subCategoryId, boolean includeMessageColumn) {
		//XXX: Optimize using SQL IN query
		ArrayList<String> attribIds = new ArrayList<String>();
		int i = 0;
		try {
		
			DataObject dataObj = DataAccess.get("ADSMRequestCommitAttributes", new Criteria(Column.getColumn("ADSMRequestCommitAttributes", "SUB_CATEGORY"), subCategoryId,0));
			
			Iterator it = dataObj.getRows("ADSMRequestCommitAttributes");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Integer attribId = (Integer)r.get("ATTRIB_ID"); //No I18N
				attribIds.add(attribId.toString());
				i++;
			}
		}	
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// includeMessageColumn decides whether the fixed message column is appended after the
		// configured columns.
		return getDefaultViewRequestColumnList(attribIds, includeMessageColumn);
	}
	/**
	 * This function helps to get the column list specifcally for automation rule.
	 * @param objectTypeId
	 */
	public ArrayList<HashMap> getCommitColumnListForAutomation(Integer objectTypeId) {
		// The object type id is matched against the SUB_CATEGORY column, and false keeps the
		// message column out of automation rule columns.
		return getCommitColumnListGeneral(objectTypeId, false);
		
	}
	
	/**
	 * Builds export columns for a request. It joins ADSMAttributeDetails to the view-request
	 * attributes of the request's subcategory and adds a message column when the request is
	 * committed. Entries are Properties, which reject null values, so a row with any null selected
	 * field throws inside the loop; the catch then returns only the rows added before it.
	 */
	public ArrayList<Properties> getAttributeListForExport(Long requestId){
		ArrayList attributeList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Integer subcategory = WorkFlowUtil.getSubCategoryForRequest(requestId);
			
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable(WFRuleConstants.ADSMViewRequestAttributes);
			SelectQueryImpl sq = new SelectQueryImpl(baseTable);
			sq.addJoin(new Join(baseTable, joinTable, new String[] { "ATTRIB_ID" },new String[] { "ATTRIB_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMViewRequestAttributes, "SUB_CATEGORY"),subcategory,0);
			sq.setCriteria(criteria);
			// The select order fixes the positions read below: 1 is ATTRIB_ID through 6
			// ATTRIB_COLUMN_NAME. Reordering these calls reorders the values stored under each
			// key.
			Column column = new Column("ADSMAttributeDetails","ATTRIB_ID");
			sq.addSelectColumn(column);
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","RELATIONAL_TYPE"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","TABLE_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			RelationalAPI relAPI = RelationalAPI.getInstance();
       		// The connection and data set are released in the finally block whether the query
       		// succeeds or throws.
       		connection = relAPI.getConnection();
       		dataSet = relAPI.executeQuery(sq,connection);
			while(dataSet.next()){
				Properties prop = new Properties();
				prop.put("ATTRIB_ID", dataSet.getValue(1));
				prop.put("ATTRIB_DISP_NAME", dataSet.getValue(2));
				prop.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));
				prop.put("RELATIONAL_TYPE", dataSet.getValue(4));
				prop.put("TABLE_NAME", dataSet.getValue(5));
				prop.put("ATTRIB_COLUMN_NAME", dataSet.getValue(6));
				attributeList.add(prop);
			}
			// The status is read after the attribute rows, so a failure here keeps the rows
			// already added but drops the message column.
			Integer wfStatusId = WorkFlowUtil.getWorkflowStatus(requestId);
			if(wfStatusId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED) == 0) {
				Properties prop = new Properties(); // No I18N
				// Unlike the message entries built by the other column builders, this one sets
				// TABLE_NAME to ADSMWorkFlowResult and uses the upper-case LDAP name MESSAGE.
				prop.put("ATTRIB_ID",  Integer.valueOf("1101454"));
				prop.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.message");
				prop.put("ATTRIB_LDAP_NAME", "MESSAGE");
				prop.put("RELATIONAL_TYPE", 0); // No I18N
				prop.put("TABLE_NAME", "ADSMWorkFlowResult");
				prop.put("ATTRIB_COLUMN_NAME", "MESSAGE");
				attributeList.add(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		return attributeList;
	}
	
	/**
	 * Export columns for a report: the attributes listed in ADSMModifiedColumns for reportId,
	 * ordered by PRIORITY_ID, each with eight fields. An optional action column and a message
	 * column for committed requests may follow. As in the other export method, a null value in any
	 * selected field ends the row loop because Properties rejects nulls.
	 */
	public ArrayList<Properties> getAttributeListForExport(Integer reportId,Long requestId, boolean isActionNeeded){
		ArrayList attributeList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMModifiedColumns");
			SelectQueryImpl sq = new SelectQueryImpl(baseTable);
			sq.addJoin(new Join(baseTable, joinTable, new String[] { "ATTRIB_ID" },new String[] { "ATTRIB_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn("ADSMModifiedColumns", "REPORT_ID"),reportId, 0);
			sq.setCriteria(criteria);
			Column column = new Column("ADSMAttributeDetails","ATTRIB_ID");
			boolean isAscending = true;
			// Sorting by PRIORITY_ID of ADSMModifiedColumns keeps the export columns in the
			// report's configured order.
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMModifiedColumns", "PRIORITY_ID"),isAscending);
			sq.addSortColumn(sortcolumn);
			sq.addSelectColumn(column);
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","RELATIONAL_TYPE"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","TABLE_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","SHOW_SEARCH"));
			sq.addSelectColumn(new Column(WFRuleConstants.ADSMAttributeDetails,"ATTRIB_DATA_TYPE"));
			RelationalAPI relAPI = RelationalAPI.getInstance();
       		connection = relAPI.getConnection();
       		dataSet = relAPI.executeQuery(sq,connection);
			while(dataSet.next()){
				Properties prop = new Properties();
				prop.put("ATTRIB_ID", dataSet.getValue(1));
				prop.put("ATTRIB_DISP_NAME", dataSet.getValue(2));
				prop.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));
				prop.put("RELATIONAL_TYPE", dataSet.getValue(4));
				prop.put("TABLE_NAME", dataSet.getValue(5));
				prop.put("ATTRIB_COLUMN_NAME", dataSet.getValue(6));
				prop.put("SHOW_SEARCH", dataSet.getValue(7));
				prop.put("ATTRIB_DATA_TYPE", dataSet.getValue(8)); // No I18N
				attributeList.add(prop);
			}
			// One status read drives both appended columns. Example: a committed request with
			// isActionNeeded true and a report other than 8011 ends with the action column, then
			// the message column.
			Integer wfStatusId = WorkFlowUtil.getWorkflowStatus(requestId);
			
			// The action column's display key depends on whether the request is committed; it sets
			// no TABLE_NAME, and IS_SORT is false.
			if(isActionNeeded){
				Properties prop = new Properties();
				prop.put("ATTRIB_ID",  Integer.valueOf("1101455"));
				// 'Action Needed'/Incident Workflow - Actions -> Action Performed'
				prop.put("ATTRIB_DISP_NAME", wfStatusId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED) == 0 ? "admp.auto.wf.request.action.performed" : "ads.incident_workflow.actions"); //No I18N
				prop.put("ATTRIB_COLUMN_NAME", "CERTIFICATION_STATUS");
				prop.put("ATTRIB_LDAP_NAME", "actions"); //No I18N
				prop.put("RELATIONAL_TYPE", 0);
				prop.put("IS_SORT", false); // No I18N
				attributeList.add(prop);
			}
			// Report 8011 never receives the message column here, even for committed requests.
			if(wfStatusId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED) == 0 && reportId != 8011) {
				// To show status messages if the request status is committed
				Properties prop = new Properties(); // No I18N
				prop.put("ATTRIB_ID",  Integer.valueOf("1101454"));
				prop.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.message");
				prop.put("ATTRIB_LDAP_NAME", "MESSAGE");
				prop.put("RELATIONAL_TYPE", 0); // No I18N
				prop.put("TABLE_NAME", "ADSMWorkFlowResult");
				prop.put("ATTRIB_COLUMN_NAME", "MESSAGE");
				attributeList.add(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		return attributeList;
	}
	
	/**
	 * Turns each row of tableName in the query result into a map. Only non-null fields are copied,
	 * so a missing value shows up as an absent key rather than a null entry. Order follows the row
	 * iteration of the returned DataObject, and a failure part way returns the maps built so far.
	 */
	public ArrayList<HashMap> fillColumnList(SelectQuery query,String tableName) {
		ArrayList<HashMap> columnList = new ArrayList<HashMap>();
		try {
			DataObject requestObject = DataAccess.get(query);
			// An empty result returns an empty list; the per-login callers treat that as the
			// trigger for the admin fallback.
			if (!requestObject.isEmpty()) {
				Iterator it = requestObject.getRows(tableName);
				while(it.hasNext())	{
					HashMap attribDetails = new HashMap();
					Row r = (Row) it.next();
					// To fill the Database Column Name from the AttributeDetails Table
					String name = (String)r.get("ATTRIB_COLUMN_NAME"); //No I18N
					if (name != null) {
						attribDetails.put("ATTRIB_COLUMN_NAME", name);
					}
					// To fill the Display Name from the AttributeDetails Table
					name = (String)r.get("ATTRIB_DISP_NAME"); //No I18N
					if (name != null) {
						attribDetails.put("ATTRIB_DISP_NAME", name);
					}
					
					// To fill the TABLE NAME from the AttributeDetails Table
					name = (String)r.get("TABLE_NAME"); //No I18N
					if (name != null) {
						attribDetails.put("TABLE_NAME", name);
					}
					// To fill the WF_ATTRIB_ID from the AttributeDetails Table
					Integer value = (Integer)r.get("WF_ATTRIB_ID"); //No I18N
					if (value != null) {
						attribDetails.put("WF_ATTRIB_ID", value);
					}				
					columnList.add(attribDetails);
				}
				
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}
	
	/**
	 * Properties twin of fillColumnList. The null checks are required here, since Properties
	 * rejects null values. WF_ATTRIB_ID is copied under the key ATTRIB_ID rather than under its
	 * own name.
	 */
	public ArrayList<Properties> fillColumnListProps(SelectQuery query,String tableName) {
		ArrayList<Properties> columnList = new ArrayList<Properties>();
		try {
			DataObject requestObject = DataAccess.get(query);
			if (!requestObject.isEmpty()) {
				Iterator it = requestObject.getRows(tableName);
				while(it.hasNext())	{
					Properties attribDetails = new Properties();
					Row r = (Row) it.next();
					// To fill the Database Column Name from the AttributeDetails Table
					String name = (String)r.get("ATTRIB_COLUMN_NAME"); //No I18N
					
					if (name != null) {
						attribDetails.put("ATTRIB_COLUMN_NAME", name);
					}
					// To fill the Display Name from the AttributeDetails Table
					name = (String)r.get("ATTRIB_DISP_NAME"); //No I18N
					if (name != null) {
						attribDetails.put("ATTRIB_DISP_NAME", name);
					}
					
					// To fill the TABLE NAME from the AttributeDetails Table
					name = (String)r.get("TABLE_NAME"); //No I18N
					if (name != null) {
						attribDetails.put("TABLE_NAME", name);
					}
					// To fill the WF_ATTRIB_ID from the AttributeDetails Table
					Integer value = (Integer)r.get("WF_ATTRIB_ID"); //No I18N
					if (value != null) {
						attribDetails.put("ATTRIB_ID", value);
					}				
					columnList.add(attribDetails);
				}
				
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}
	
	/**
	 * Selects seven detail fields for all the given attribute ids in one query, with the id array
	 * as the criterion value. No sort column is set, so the row order is not tied to the order of
	 * attribIdsList. HashMap entries accept null values, so a null field is stored rather than
	 * aborting the loop.
	 */
	public static ArrayList<HashMap> getDefaultViewRequestColumnList(ArrayList<String> attribIdsList,boolean includeMessageColumn) {
		ArrayList<HashMap> columnList = new ArrayList<HashMap>();
		// The list is copied into a String array because the criterion takes the ids as an array
		// value.
		int attribIdLenth=attribIdsList.size();
		String []attribIds = new String[attribIdLenth];
		attribIdsList.toArray(attribIds);
		Connection connection = null;
		DataSet dataSet = null;
		try {
			
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMAttributeDetails));
			Column column = Column.getColumn(WFRuleConstants.ADSMAttributeDetails, "ATTRIB_ID");
			Criteria criteria = new Criteria(column, attribIds,8);
			sq.setCriteria(criteria);
			
			sq.addSelectColumn(column);
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMAttributeDetails, "ATTRIB_DISP_NAME"));
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMAttributeDetails, "ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMAttributeDetails, "RELATIONAL_TYPE"));
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMAttributeDetails, "TABLE_NAME"));
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMAttributeDetails, "ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMAttributeDetails, "SHOW_SEARCH"));
			RelationalAPI relAPI = RelationalAPI.getInstance();
       		connection = relAPI.getConnection();
       		dataSet = relAPI.executeQuery(sq,connection);
			// Values are read by position and must follow the addSelectColumn order above, from
			// ATTRIB_ID at 1 to SHOW_SEARCH at 7.
			while(dataSet.next()){
				HashMap attribDetails = new HashMap();
				attribDetails.put("ATTRIB_ID", dataSet.getValue(1));
				attribDetails.put("ATTRIB_DISP_NAME", dataSet.getValue(2));
				attribDetails.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));
				attribDetails.put("RELATIONAL_TYPE", dataSet.getValue(4));
				attribDetails.put("TABLE_NAME", dataSet.getValue(5));
				attribDetails.put("ATTRIB_COLUMN_NAME", dataSet.getValue(6));
				attribDetails.put("SHOW_SEARCH", dataSet.getValue(7));

				columnList.add(attribDetails);
			}
			// The appended message column has no TABLE_NAME or SHOW_SEARCH, and it is added only
			// if the query itself did not throw.
			if(includeMessageColumn){
				HashMap attribDetails = new HashMap();
				attribDetails.put("ATTRIB_ID",  Integer.valueOf("1101454"));
				attribDetails.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.message");
				attribDetails.put("ATTRIB_COLUMN_NAME", "MESSAGE");
				attribDetails.put("ATTRIB_LDAP_NAME", "message");
				attribDetails.put("RELATIONAL_TYPE", 0);
				columnList.add(attribDetails);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
 
		
		return columnList;
	}
	/**
	 * Returns the columns a login saved for a report, ordered by PRIORITY_ID and read through
	 * cached persistence. For each saved ATTRIB_ID the matching details row is found in memory and
	 * copied into a ten-field map; ids without a details row are left out. The message column is
	 * appended when requested.
	 */
	public ArrayList getWFRequestDisplayColumns(Integer reportId, Long loginId,boolean includeMessageColumn) {
		ArrayList viewList = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
			
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
			sq.addSortColumn(sortcolumn);
			sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
			Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0); //No I18N
			Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0); //No I18N
			// The ATTRIB_ID criterion takes the array 1000, 2000 with its own comparator code and
			// is ANDed with the report and login filters.
			Criteria attribIdCrit = new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"), new Integer[] {1000,2000}, 14); 
			crit = crit.and(loginCrit).and(attribIdCrit);
			
			// The details rows are loaded once up front, and the loop below searches this
			// DataObject in memory instead of querying once per saved id.
			DataObject attributeDO = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",crit);
			sq.setCriteria(crit);
			DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
			//check whether there is default column for this user
			Iterator viewIterator = viewDO.getRows("ADSMViewReports");
			if(!viewIterator.hasNext()) {
				loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0); //No I18N
				viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
			}
			
			ArrayList attribList = new ArrayList();
			while(viewIterator.hasNext()) {
				Row viewRow = (Row) viewIterator.next();
				attribList.add(viewRow.get("ATTRIB_ID")); //No I18N
			}
			
			// attribList keeps the sorted iteration order, so the output follows the saved
			// PRIORITY_ID order. Each id is also tested against LOGON_HOURS on ATTRIB_COLUMN_NAME.
			for(int i = 0 ; i < attribList.size() ; i++) {
				Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribList.get(i), 0);
				attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "LOGON_HOURS", 1));
				Row attrRow = attributeDO.getRow("ADSMAttributeDetails",attributeCrit);
				// A null row means that id has no matching details row under the combined
				// criterion, so it adds nothing to the output.
				if(attrRow != null) {
					HashMap details = new HashMap();
					details.put("ATTRIB_ID", attrRow.get("ATTRIB_ID")); //No I18N
					details.put("ATTRIB_COLUMN_NAME", attrRow.get("ATTRIB_COLUMN_NAME")); //No I18N
					details.put("ATTRIB_DISP_NAME", attrRow.get("ATTRIB_DISP_NAME")); //No I18N
					details.put("ATTRIB_LDAP_NAME", attrRow.get("ATTRIB_LDAP_NAME"));
					details.put("TABLE_NAME", attrRow.get("TABLE_NAME"));
					details.put("IS_SORT", attrRow.get("IS_SORT"));
					details.put("RELATIONAL_TYPE", attrRow.get("RELATIONAL_TYPE"));
					details.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS")); //No I18N
					details.put("TRIM_SIZE", attrRow.get("TRIM_SIZE")); // No I18n
					details.put("SHOW_SEARCH", attrRow.get("SHOW_SEARCH"));
					viewList.add(details);
				}
			}
			// The message column is appended even when no saved column was found, so an empty
			// layout yields a one-entry list.
			if(includeMessageColumn){
				HashMap attribDetails = new HashMap();
				attribDetails.put("ATTRIB_ID",  Integer.valueOf("1101454"));
				attribDetails.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.message");
				attribDetails.put("ATTRIB_COLUMN_NAME", "MESSAGE");
				attribDetails.put("ATTRIB_LDAP_NAME", "message");
				attribDetails.put("RELATIONAL_TYPE", 0);
				viewList.add(attribDetails);
				
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return viewList;
	}
	
	/**
	 * Always includes the message column; getSubcategoryVsColumnList builds its result through
	 * this overload.
	 */
	public static ArrayList<HashMap> getDefaultViewRequestColumnList(ArrayList<String> attribIdsList){
		return getDefaultViewRequestColumnList(attribIdsList,true);
	}
	
	
	/**
	 * Replaces the login's saved requests-view layout: it deletes every row for the login and
	 * view, then inserts one row per list entry with its WF_ATTRIB_ID and PRIORITY. An empty list
	 * therefore clears the layout, and getListReqDefaultColumnList then serves the admin columns.
	 */
	public boolean saveColumns(Long loginId, ArrayList list)  {
		boolean success = true;
		final Integer wFViewId = 1; // Constant to identify the view(Requests) - View Management
		try {
			Criteria crit = new Criteria(Column.getColumn(WFRuleConstants.ADSMViewColumnWorkFlows, "LOGIN_ID"),loginId, 0);
			crit = crit.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMViewColumnWorkFlows, "WF_VIEW_ID"),wFViewId,0));
			// The delete and the add are separate persistence calls. If anything after the delete
			// throws, the old rows stay deleted, no new rows are written and the method returns
			// false.
			CommonUtil.getPersistence().delete(crit);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				
			for (int i = 0; i < list.size(); i++) {
				// Each entry must be a Properties; any other element type throws and is caught,
				// which makes the method return false.
				Properties p = (Properties)list.get(i);
				Row r = new Row(WFRuleConstants.ADSMViewColumnWorkFlows);
				r.set("LOGIN_ID", loginId); // No I18N
				r.set("WF_VIEW_ID", wFViewId); // No I18N
				r.set("WF_ATTRIB_ID", p.get("WF_ATTRIB_ID")); // No I18N
				r.set("PRIORITY", p.get("PRIORITY")); // No I18N
				
				dataObject.addRow(r);						
			}
			// The whole layout is written in one add call for all the collected rows.
			CommonUtil.getPersistence().add(dataObject);
			out.log(Level.INFO,"Successfully update the columns for the login id : " + loginId + " with the columns : " + list);//No i18N
		}
		catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}
	/**
	 * Returns every request filter row as a map holding the filter id, converted to a string, and
	 * its name. Order follows the DataObject's row iteration, and a failure part way returns the
	 * filters read so far.
	 */
	public static ArrayList<HashMap> getFilterValues() {
		ArrayList<HashMap> filterValues = new ArrayList<HashMap>();
		HashMap filterDetails = new HashMap();
		try{
		SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestFilter));  
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject requestObject = DataAccess.get(query);
		  if (!requestObject.isEmpty()) {
				Iterator it = requestObject.getRows(WFRuleConstants.ADSMRequestFilter);
				while(it.hasNext())
				{
					filterDetails = new HashMap();
					Row r = (Row) it.next();
					// The id column is cast to Integer before the string conversion, so a row with
					// a null or differently typed id throws and ends the loop.
					String requestFilterId = ((Integer)r.get("REQUESTFILTER_ID")).toString(); 
					
					filterDetails.put("REQUESTFILTER_ID", requestFilterId); 
					
					String requestFilterName = (String)r.get("REQUESTFILTER_NAME"); 
					filterDetails.put("REQUESTFILTER_NAME", requestFilterName);
					
			        filterValues.add(filterDetails);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return filterValues;
		
	}

	//fills the linked attribute values (member, memberOf, directReports) into multipleValuesSids
	public static void getLinkedAttributeValues(ArrayList attributeList, Hashtable multipleValuesSids, Long loginId)
	{
		// Keeps the first column map found for each of member, memberOf and directReports, matched
		// case-insensitively but keyed by the name as written. The first non-null TABLE_NAME in
		// the list becomes the base table for unique-id lookup. Without any linked attribute it
		// returns at once and leaves multipleValuesSids untouched.
		JSONObject resultMap = new JSONObject();
		ArrayList<String> uniqueIdList = new ArrayList<String>();
		String baseTable = null;
		
		//Lookup for 'member', 'memberOf', 'directReports'
		Hashtable<String,ArrayList<JSONObject>> linkedAttributes = new Hashtable<String,ArrayList<JSONObject>>();
		for(int i = 0 ; i < attributeList.size() ; i++)
		{
			HashMap atttributeProp = (HashMap)attributeList.get(i);
			String tableName = (String)atttributeProp.get("TABLE_NAME");
			String ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME"); //member, memberOf
			//Fetching values for linked attributes
			if("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName))
			{
				ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
				if(attribList == null)
				{
					attribList = new ArrayList();
					attribList.add(FcJSONUtility.mapToJSONObject(atttributeProp));
					linkedAttributes.put(ldapName, attribList );
				}
			}
			
			if(baseTable == null)
			{
				baseTable = tableName;
			}
		}
		
		if(linkedAttributes.isEmpty())
		{
			return;
		}
		//To hold the guid value to operate
		Enumeration e = multipleValuesSids.keys();
		while(e.hasMoreElements())
		{
			Hashtable hTable = new Hashtable();
			Object guid = e.nextElement();
			String uniqueId = ObjectUVHCache.getUniqueIdStr(baseTable, guid.toString());
			hTable.put("OBJECT_GUID", guid);
			uniqueIdList.add(uniqueId);
			resultMap.put(uniqueId, hTable);
		}
		
		WorkFlowUtil.replaceLinkedValues(loginId, resultMap, linkedAttributes, multipleValuesSids, uniqueIdList, "UNIQUE_ID");
	}

	/**
	 * Fills the per-GUID Hashtables in multipleValuesSids with attribute values stored in related
	 * tables. Each table is queried once for all GUIDs, ANDed with criteria when one is given, and
	 * every attribute column of that table is appended under its ATTRIB_ID. Attributes with
	 * RELATIONAL_TYPE 0, the two listed ids and linked LDAP names are skipped here.
	 */
	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids,String tableKey,Criteria criteria) {
		try{
			ArrayList checkList = new ArrayList();
			//To hold the guid value to operate
			Object[] guids = new Object[multipleValuesSids.size()];
			Enumeration e = multipleValuesSids.keys();
			int j = 0;
			while(e.hasMoreElements())
			{
				guids[j] = e.nextElement();
				j++;
			}
			ArrayList<String> linkedLdapAttr = new ArrayList(Arrays.asList("memberOf","member","directReports","GroupMemberObjectId"));
			for (int i = 0; i < attributeList.size(); i++) {
				HashMap attributeProp = (HashMap)attributeList.get(i);
				Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE"); // No I18N
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID"); // No I18N
				// A map without RELATIONAL_TYPE or ATTRIB_ID throws here, and the outer catch
				// stops processing every later attribute.
				if(relationalType.equals(0) || attributeId.equals(17348) || attributeId.equals(17349)) { //No I18N
					continue;
				}
				String tableName = (String)attributeProp.get("TABLE_NAME");
				ArrayList tableValues = ReportHandler.getTableAttributes(attributeList, tableName);
				String columnName = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
				String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME"); //member, memberOf
                // checkList keeps a table shared by several attributes from being queried more
                // than once; ReportHandler.getTableAttributes supplies all of that table's columns
                // in one pass.
                if(!checkList.contains(tableName) && !linkedLdapAttr.contains(ldapName)) {
				SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
				
				Criteria crit = null;
				if(criteria == null) {
					crit = new Criteria( Column.getColumn(tableName, tableKey), guids , 8 );
						
				}else{
					crit = criteria.and( new Criteria( Column.getColumn(tableName, tableKey), guids , 8 ));
				}
				sq.setCriteria(crit);
				sq.addSelectColumn(Column.getColumn(tableName, "*")); 
				DataObject dataObj = CommonUtil.getPersistence().get(sq);
				
				if (!dataObj.isEmpty()) {
					Iterator it = dataObj.getRows(tableName);
					while (it.hasNext()) {
						Row r = (Row) it.next();
						Object s = r.get(tableKey);
						// Rows are matched back to their per-object Hashtable by the tableKey
						// value, so that value must equal a key of multipleValuesSids for the
						// lookup to find it.
						Hashtable attributeIds = (Hashtable)multipleValuesSids.get(s);
						for(int k = 0; k < tableValues.size(); ++k)
						{
							Properties props = (Properties)tableValues.get(k);
							String columnName1 = (String)props.get("COLUMN_NAME");
							ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID")); 
							if(values == null)
							{
								values = new ArrayList();
								attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
							}
							String value = (String) r.get(columnName1);
							// LICENSES and SERVICES values are deduplicated, while other columns
							// keep repeats. Example: two rows for one GUID giving x and x yield
							// one x under SERVICES, but two a entries under any other column.
							if(columnName1.equalsIgnoreCase("LICENSES") || columnName1.equalsIgnoreCase("SERVICES")) {
								if(!values.contains(value)) {
									values.add(value);
								}
							}else{
								values.add(value);	
							}
							
						}
					}
				}
			// A table is marked only after it has been queried, so an attribute skipped by the
			// linked-name test does not block a later attribute that uses the same table.
			checkList.add(tableName); 
			}
						
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns the report's modified columns from ADSMModifiedColumns in PRIORITY_ID order, as
	 * ten-field maps read by select position. The action column and then the message column may be
	 * appended. The action column's display key follows includeMessageColumn rather than any
	 * request status; for example, both flags true gives the rows, then the action-performed
	 * entry, then the message entry.
	 */
	public ArrayList<HashMap> getModifiedColumns(Integer reportId, boolean includeMessageColumn, boolean isActionNeeded)
	{
		ArrayList<HashMap> modifiedList = new ArrayList<HashMap>();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMModifiedColumns");
			SelectQueryImpl sq = new SelectQueryImpl(baseTable);
			sq.addJoin(new Join(baseTable, joinTable, new String[] { "ATTRIB_ID" },new String[] { "ATTRIB_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn("ADSMModifiedColumns", "REPORT_ID"),reportId, 0);
			sq.setCriteria(criteria);
			Column column = new Column("ADSMAttributeDetails","ATTRIB_ID");
			boolean isAscending = true;
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMModifiedColumns", "PRIORITY_ID"),isAscending);
			sq.addSortColumn(sortcolumn);
			sq.addSelectColumn(column);
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","RELATIONAL_TYPE"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","TABLE_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMAttributeDetails, "SHOW_SEARCH"));
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMAttributeDetails, "IS_SORT"));
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMAttributeDetails,"AU_TABLE_NAME"));
			sq.addSelectColumn(new Column(WFRuleConstants.ADSMAttributeDetails,"ATTRIB_DATA_TYPE"));
			RelationalAPI relAPI = RelationalAPI.getInstance();
       		connection = relAPI.getConnection();
       		dataSet = relAPI.executeQuery(sq,connection);
			while(dataSet.next()){
				HashMap prop = new HashMap();
				prop.put("ATTRIB_ID", dataSet.getValue(1));
				prop.put("ATTRIB_DISP_NAME", dataSet.getValue(2));
				prop.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));
				prop.put("RELATIONAL_TYPE", dataSet.getValue(4));
				prop.put("TABLE_NAME", dataSet.getValue(5));
				prop.put("ATTRIB_COLUMN_NAME", dataSet.getValue(6));
				prop.put("SHOW_SEARCH", dataSet.getValue(7));
				prop.put("IS_SORT", dataSet.getValue(8));
				prop.put("AU_TABLE_NAME",dataSet.getValue(9));
				prop.put("ATTRIB_DATA_TYPE", dataSet.getValue(10)); //No i18N
				modifiedList.add(prop);
			}
		
			if(isActionNeeded)
			{
				HashMap attribDetails = new HashMap();
				attribDetails.put("ATTRIB_ID",  Integer.valueOf("1101455"));
				attribDetails.put("ATTRIB_DISP_NAME", includeMessageColumn ? "admp.auto.wf.request.action.performed" : "ads.incident_workflow.actions"); //No I18N
				attribDetails.put("ATTRIB_COLUMN_NAME", "CERTIFICATION_STATUS");
				attribDetails.put("ATTRIB_LDAP_NAME", "actions"); //No I18N
				attribDetails.put("RELATIONAL_TYPE", 0);
				attribDetails.put("IS_SORT", false);//No I18n
				modifiedList.add(attribDetails);
			}
			if(includeMessageColumn)
			{
				HashMap attribDetails = new HashMap();
				attribDetails.put("ATTRIB_ID",  Integer.valueOf("1101454"));
				attribDetails.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.message");
				attribDetails.put("ATTRIB_COLUMN_NAME", "MESSAGE");
				attribDetails.put("ATTRIB_LDAP_NAME", "message");
				attribDetails.put("RELATIONAL_TYPE", 0);
				attribDetails.put("IS_SORT", false);//No I18n
				modifiedList.add(attribDetails);
			}
		}
		catch(Exception e)
		{
	e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
	}	
	return modifiedList;
}
}
