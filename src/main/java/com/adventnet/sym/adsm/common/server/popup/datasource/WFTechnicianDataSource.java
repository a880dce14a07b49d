/*
 * Supplies a popup table listing the logins that are active members of the requested boards, with
 * a name search and paging. fillTableDataModel calls init to resolve the popup's data model, then
 * loads the module's column configuration from the admin login's view. It then runs two queries
 * built the same way: totalTechnicianCount counts the matches and getTechnicianList fetches one
 * page of rows sorted by name. Both restrict AaaLogin, inner joined to AaaUser, to the logins
 * returned by a subquery on the board members table filtered by board ID and ACTIVE status.
 * Exceptions are printed and not rethrown, so on failure the model keeps whatever was set before
 * the error.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class WFTechnicianDataSource implements FillDataModel {

    /**
     * Popup data model ID; the default of 1 is replaced by init on each request.
     */
    private Long pdmId = 1L;
    /**
     * Resolved by init from the popup selection held for this popup and login; supplies the module
     * name and the single or multiple selection mode.
     */
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;

    /**
     * Must run before the other fields are read, because it stores the request and looks up the
     * data model for the request's PDM ID.
     */
    public void init(PopupReqParams popupreqparams) {
	popupReqParams = popupreqparams;
	pdmId = popupReqParams.getPDMId();
	pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
    }

    @Override
    public void fillTableDataModel(PopupReqParams popupreqparams, DataModel dataModelObject) {
	try {
	    init(popupreqparams);
	    PopupTableDataModel pdm = (PopupTableDataModel) dataModelObject;
	    // A null search text becomes empty, so the query builders below treat it as no search.
	    String searchTxt = popupReqParams.getSearchTxt() != null ? popupReqParams.getSearchTxt() : "";
	    Integer startIndex = popupReqParams.getStartingIndex();
	    Integer range = popupreqparams.getRange();
	    JSONObject json = popupreqparams.getInputParamsMap();
	    // Board IDs come from the "boardIds" array in the request's JSON input; a missing key
	    // makes getJSONArray throw, which the catch below prints.
	    ArrayList<Long> boardId = FcJSONUtility.getJsonArrayAsList(json.getJSONArray("boardIds"));
	    //Form Table Columns.
	    Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
	    pdm.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
	    ArrayList totalColList = ColumnConfiguration.getTotalColumnList(cvId);
	    for (int k = 0; k < totalColList.size(); k++) {
		HashMap colmap = (HashMap) totalColList.get(k);
		Boolean uniquecol = (Boolean) colmap.get("IS_UNIQUE_VALUE_COLUMN");
		// A column whose flag is absent yields null, and unboxing it throws, which ends the fill
		// in the catch below.
		if (uniquecol) {
		    pdm.setUniqueColumnMap(colmap);
		}
		Boolean uniquedisp = (Boolean) colmap.get("IS_UNIQUE_DISPLAY_COLUMN");
		if (uniquedisp) {
		    pdm.setUniqueDisplayColumnMap(colmap);
		}
	    }

	    // The count uses the same filters as the page but no range, giving the pager the total
	    // across all pages.
	    pdm.setTotalResultCount(totalTechnicianCount(searchTxt, boardId));
	    pdm.setTableData(getTechnicianList(searchTxt, boardId, startIndex, range, totalColList));
	    pdm.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel dataModelObject) {
    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel dataModelObject) {
    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel dataModelObject) {

    }

    /**
     * Selects each configured column from AaaLogin joined to AaaUser, keeps active members of the
     * given boards whose name matches the search, and returns one name-sorted page. Each row
     * becomes a map from column name to string value; on failure the rows read so far are
     * returned.
     */
    private ArrayList<HashMap<String, String>> getTechnicianList(String searchTxt, ArrayList<Long> boardId, int startIndex, int range, ArrayList columnList) {
	ArrayList<HashMap<String, String>> technicianList = new ArrayList<HashMap<String, String>>();
	DataSet ds = null;
	Connection con = null;
	try {
	    boolean zmon = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
	    AdventNetResourceBundle anrb = ResourceBundleMgr.getInstance().getBundle();
	    SelectQuery userTasksQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
	    userTasksQuery.addJoin(new Join("AaaLogin","AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
	    for(int i = 0; i < columnList.size(); i++){
		HashMap colmap = (HashMap) columnList.get(i);
		String columnName = (String) colmap.get("COLUMN_NAME");
		String tableName = (String) colmap.get("TABLE_NAME");
		// Columns with an empty table name have no database source and are left out of the select.
		if(!"".equals(tableName)){
		    userTasksQuery.addSelectColumn(Column.getColumn(tableName, columnName));
		}
	    }

	    SelectQuery technicianQuery = new SelectQueryImpl(Table.getTable(WorkFlowUserHandler.ADSM_BOARD_MEMBERS));
	    technicianQuery.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"));
	    // Subquery: LOGIN_IDs of members of any listed board whose STATUS is ACTIVE.
	    Criteria criteria = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"), boardId.toArray(), QueryConstants.IN);
	    criteria = criteria.and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE", QueryConstants.EQUAL);
	    technicianQuery.setCriteria(criteria);
	    // Keeps only logins whose ID appears in the subquery result.
	    criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new DerivedColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, technicianQuery), QueryConstants.IN);
	    if(!"".equalsIgnoreCase(searchTxt)){
		// Wraps the text in wildcards, e.g. "adm" becomes "*adm*", matching names that contain it
		// anywhere.
		searchTxt  = "*"+searchTxt+"*";
		Criteria searchCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchTxt, QueryConstants.LIKE);
		criteria = criteria.and(searchCriteria);
	    }
	    userTasksQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
	    userTasksQuery.setCriteria(criteria);
	    // Paging is applied after the ascending name sort, so each page is a fixed slice of the
	    // sorted list.
	    userTasksQuery.setRange(new Range(startIndex, range));

	    RelationalAPI relAPI = RelationalAPI.getInstance();
	    con = relAPI.getConnection();
	    ds = relAPI.executeQuery(userTasksQuery, con);
	    while (ds.next()) {
		HashMap<String, String> userTaskMap = new HashMap<String, String>();
		for(int i = 0; i < columnList.size(); i++){
		    HashMap colmap = (HashMap) columnList.get(i);
		    String columnName = (String) colmap.get("COLUMN_NAME");
		    userTaskMap.put(columnName, ds.getAsString(columnName));

		    // When the ZMONIT_ENABLED parameter is true, the fixed authentication domain label is
		    // replaced by the localized display name from the resource bundle.
		    if(columnName.equalsIgnoreCase("DOMAINNAME") && zmon){
			if(ds.getAsString(columnName).equalsIgnoreCase("ADManager Plus Authentication")){
			    userTaskMap.put(columnName, anrb.getString("admp.common.zmonit_admp_disp_name"));
			}
		    }
		}

		technicianList.add(userTaskMap);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	} finally {
	    // Runs whether or not the query succeeded, closing the data set and connection.
	    DBUtil.closeDataSetAndConnection(ds, con);
	}

	return technicianList;
    }

    /**
     * Counts logins with the same board, status and search filters as getTechnicianList, using
     * COUNT on LOGIN_ID; returns 0 when the query fails.
     */
    private Integer totalTechnicianCount(String searchTxt, ArrayList<Long> boardId) {
	Integer totaltechniciancount = 0;
	try {
	    SelectQuery userTasksQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
	    userTasksQuery.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
	    SelectQuery technicianQuery = new SelectQueryImpl(Table.getTable(WorkFlowUserHandler.ADSM_BOARD_MEMBERS));
	    technicianQuery.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"));
	    Criteria criteria = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"), boardId.toArray(), QueryConstants.IN);
	    criteria = criteria.and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE", QueryConstants.EQUAL);
	    technicianQuery.setCriteria(criteria);
	    criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new DerivedColumn("LOGIN_ID", technicianQuery), QueryConstants.IN);
	    if (!"".equalsIgnoreCase(searchTxt)) {
		searchTxt = "*" + searchTxt + "*";
		Criteria searchCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchTxt, QueryConstants.LIKE);
		criteria = criteria.and(searchCriteria);
	    }
	    userTasksQuery.setCriteria(criteria);
	    // No range or sort is set, so every matching login is counted.
	    userTasksQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID").count());
	    totaltechniciancount = DBUtil.getCount(userTasksQuery);
	    
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return totaltechniciancount;
    }
}
