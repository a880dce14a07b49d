/*
 * Fills popup selection tables with Office 365 Teams, or with the channels of one chosen team, for
 * a picker dialog. fillTableDataModel is the entry point: it calls init to load the request and
 * its flags, then uses the column configuration to pick the unique, display and image columns, and
 * then calls setTableData. setTableData works out the account id, can first refresh the stored
 * report, and then fills rows through setTeamsData (from a SQL string) or setChannelsData (from a
 * DataObject). The other methods read the request and popup model that init stores in the fields,
 * so init must run first.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.O365TeamsMgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class O365TeamsDataSource implements FillDataModel {
	
	/**
	 * Holds the popup data model id; init replaces the default with the id from the request.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	/**
	 * Set from the input JSON in init; it is one of the conditions that getQueryString(ArrayList,
	 * ...) checks before building the query.
	 */
	protected Boolean isWorkFlowMode = false;
	protected Boolean isAPICall=false;

	/**
	 * Stores the request and looks up this popup's model in the shared PopupSingleton by popup id
	 * and login id, so the model is tied to one user's popup. Then it reads the optional flags
	 * from the input JSON; a missing key leaves the default false in place.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
		try {
			JSONObject jsonObj = popupReqParams.getInputParamsMap();
			if (jsonObj.has("isWorkFlowMode")) {
				this.isWorkFlowMode = jsonObj.getBoolean("isWorkFlowMode");
			}
			if (jsonObj.has("isAPICall")) {
				this.isAPICall = jsonObj.getBoolean("isAPICall");
			}
			// "isWorkFlow" is read after "isWorkFlowMode", so when both keys are present its value
			// is the one kept.
			if (jsonObj.has("isWorkFlow")) {
				this.isWorkFlowMode = jsonObj.getBoolean("isWorkFlow");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
		PopupExplorerDataModel popupTableModel = (PopupExplorerDataModel) idataModel;
		init(popupReqParams);
		String teamSelected = popupReqParams.getTeamSelected();
		// A chosen team means channels are listed, and channels have nothing below them to open,
		// so browsing is turned off.
		if(teamSelected != null && !teamSelected.isEmpty()) {
			popupTableModel.setIsBrowsable(false);
		}
		Boolean isRefresh = false;
		Integer selectionType = pdmObject.getIsSingleOrMultiple();
		Properties prop = O365TeamsMgmtUtil.getTeamsProp(teamSelected, popupReqParams);
		// Only the exact text "true", in any letter case, asks for a report refresh.
		if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")){
			isRefresh = true;
        }
		String resultType = prop.getProperty("resultType");
		String resultTableName = prop.getProperty("resultTableName");
		String imageColumn = prop.getProperty("imageColumn");
		String cvModule = prop.getProperty("cvModule");
		
		try{
			// The column layout always comes from the admin login's custom view for this module,
			// not from the requesting user's view.
			Long cvId =ColumnConfiguration.getCVId(cvModule, DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
			// Checks every configured column, not just the visible ones, to find the unique id
			// column, the display column and the column whose value picks the row icon.
			for(int k=0; k < totalColumnList.size(); k++) {
				HashMap map = (HashMap) totalColumnList.get(k);
				Boolean isUniqueColumn = ((Boolean) map.get("IS_UNIQUE_VALUE_COLUMN"));
				if(isUniqueColumn){
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = ((Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN"));
				if(isUniqueDisplayColumn){
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
				String columnName = (String)map.get("COLUMN_NAME");
				if(columnName.equalsIgnoreCase(imageColumn)){
					popupTableModel.setImageColumnMap(map);
				}
			}
			// Column maps and the browsable type must be set on the model before setTableData,
			// because the row builders read them back from it.
			setBrowsable(popupTableModel);
			popupTableModel.setColumnList(viewColumnList);
			popupTableModel.setIsSingleOrMultiple(selectionType);
			setTableData(popupTableModel, prop,isRefresh,teamSelected);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
	
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
	

	}

	/**
	 * Only rows whose type value is "TEAMS" can be opened to show their contents, which is how a
	 * team leads to its channels.
	 */
	public void setBrowsable(PopupExplorerDataModel popupTableModel) {
		ArrayList<String> browsableTypes = new ArrayList<String>();
		browsableTypes.add("TEAMS");
		popupTableModel.setBrowsableTypes(browsableTypes);
	}
	
	/**
	 * Resolves the account, can refresh the stored data, then gets a total count and one page of
	 * rows for either teams or channels.
	 */
	public void setTableData(PopupExplorerDataModel popupTableModel, Properties teamProp, Boolean isRefresh, String teamSelected) {
		ArrayList columns = popupTableModel.getColumnList();
		String queryString = null;
		Long loginId = popupReqParams.getLoginId();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		String resultTableName = teamProp.getProperty("resultTableName");
		String resultType = teamProp.getProperty("resultType");
		int count = 0;
		DataObject dataObj = null;
		String[] columnArray = null;
		
		Long o365AccountId = popupReqParams.getO365AccountId();

		String o365TenantId = null;
		// With no account id in the request, it tries each source in turn: the cached properties
		// of the request domain, then the tenant of the resolved domain name, then a lookup by the
		// raw domain name.
		if(o365AccountId == null){
			Properties requestAccountProps = DomainInfoCache.getInstance().getO356AccountProperties(popupReqParams.getDomainName());
			o365AccountId = (requestAccountProps != null) ? (Long) requestAccountProps.get("WAAD_DOMAIN_ID") : null;

			if(o365AccountId == null) {

				String domainName = DomainUtil.getDomainName(popupReqParams.getDomainName());

				if(domainName!=null){

					// When the Office 365 app is not configured for the domain, the empty-table
					// message is set, but the lookup still goes on.
					if(!FcIamAppsConfiguration.getInstance().isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID,domainName)){
						popupTableModel.setEmptyDataText(rb.getString("admp.auto.create_auto.text.no_o365_accounts_or_error"));
					}

					Properties o365AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);

					if(o365AccountProps != null && o365AccountProps.containsKey("O365_TENANT")){
						o365TenantId = (String) o365AccountProps.get("O365_TENANT");
					}
					o365AccountId = O365MgmtHandler.getWaadDomainId(o365TenantId);
				}
			}
			if(o365AccountId == null){
				o365AccountId = O365MgmtHandler.getWaadDomainId(popupReqParams.getDomainName());
			}
		}
		
		//Convert the resolved id to the OMP account id
		o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(o365AccountId);
		
		// A refresh rebuilds the report the popup is about to read: channels of the chosen team,
		// or all teams. A failure message is only printed, and the stored data is still shown.
		if(isRefresh) {
			String reportName;
			if (teamSelected != null && !teamSelected.equals("")) {
				reportName = "TEAM_CHANNELS";
			} else {
				reportName = "ALL_TEAMS";
			}
			O365ReportRefreshListener refreshListener = new O365ReportRefreshListener(o365AccountId, reportName, rb);
			String message = refreshListener.refreshO365Reports();
 			if (message != null && !message.isEmpty()) {
    			System.out.println("Error occurred in OMP report generation, " +  reportName+", "+message);
    		}
		}
		// Teams come from a plain SQL string; channels come from a DataObject built for the chosen
		// team.
		if(resultType.equals("TEAMS")) {
			ArrayList objectList = new ArrayList();
			columnArray = new String[3];
			columnArray[0] = "OBJECT_ID";
			columnArray[1] = "DISPLAY_NAME";
			columnArray[2] = "DESCRIPTION";

			// The count query has no sort and no range, so count is the total number of matches,
			// while the second query returns only the requested page.
			queryString = getQueryString(columns, resultTableName, o365AccountId,Boolean.TRUE,null);
			count = CommonUtil.getSidListCount(queryString);

			queryString = getQueryString(columns, resultTableName,o365AccountId,Boolean.FALSE,null);
			objectList = CommonUtil.getList(queryString, columnArray);
			setTeamsData(popupTableModel,objectList, teamProp, count,teamSelected);
		}
		else {
			// Both calls take the same search criteria and paging values and differ only in the
			// flag after the range, which is TRUE for the DataObject used in the count.
			dataObj = O365TeamsMgmtUtil.getChannelsListDO(o365AccountId, teamSelected,getCriteria(columns),popupReqParams.getStartingIndex(),popupReqParams.getRange(),Boolean.TRUE,Boolean.TRUE);
			count = DBUtil.getCount(resultTableName, dataObj, null);
			dataObj = O365TeamsMgmtUtil.getChannelsListDO(o365AccountId, teamSelected,getCriteria(columns),popupReqParams.getStartingIndex(),popupReqParams.getRange(),Boolean.FALSE,Boolean.TRUE);
			setChannelsData(popupTableModel,dataObj,teamProp,count,teamSelected);
		}

	
	}

	
	/**
	 * Returns null unless the popup has a search menu item and the search text is not empty.
	 * Otherwise it ORs one match criterion per view column.
	 */
	protected Criteria getCriteria(ArrayList column){
		Criteria crit = null;
		Criteria criteria = null;
		int index = 0;
		if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)){
			String searchText = popupReqParams.getSearchTxt();
			if(searchText != null && !searchText.equals("")){
				// The text is wrapped in asterisks, so "sales" becomes "*sales*", and backslashes
				// are then escaped by CommonUtil.escapeString.
				searchText = new StringBuilder("*").append(searchText).append("*").toString();
				String escapeChars[] = {"\\"}; // Adding escape characters to all the chars in the array
				searchText = CommonUtil.escapeString(searchText, escapeChars);
				for(index = 0; index < column.size(); index++){
					HashMap mapDetails = (HashMap) column.get(index);
					// MODIFIED_TIME is not searched as text.
					if(!(mapDetails.get("COLUMN_NAME").equals("MODIFIED_TIME"))){
						if(crit == null) {
							crit = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"),(String) mapDetails.get("COLUMN_NAME")), searchText, 2);
						}
						else {
							crit = crit.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"),(String) mapDetails.get("COLUMN_NAME")),searchText, 2));
						}
					}
				}
			}
		}
		criteria = crit;
		return criteria;
	}
	
	/**
	 * Turns each Properties result into a positional row and a map keyed by column name. Both
	 * forms are stored, and the model's total count is set even if the list is null or a row
	 * fails.
	 */
	public void setTeamsData(PopupExplorerDataModel popupTableModel,ArrayList objectList,Properties folderTypeProp, int count, String teamSelected) {
		ArrayList columns = popupTableModel.getColumnList();
		HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
		HashMap uniqueDisplayColumnMap =popupTableModel.getUniqueDisplayColumnMap();
		HashMap imageColumnMap = popupTableModel.getImageColumnMap();
		ArrayList tableData = new ArrayList();
		ArrayList tableViewData = new ArrayList();
		
		try {
			if(objectList != null)
			{
				for(int i = 0; i < objectList.size(); i++) {
					Properties prop =  (Properties)objectList.get(i);
					ArrayList tableRow = new ArrayList();
					HashMap tableRowMap = new HashMap();
					// Row layout: unique id, then display value when a display column is set, then
					// the row type, then one value for each view column in order.
					String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
					tableRow.add(prop.getProperty(columnName));
					tableRowMap.put(columnName, prop.getProperty(columnName));
					columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
					if(columnName !=null && columnName != ""){
						tableRow.add(prop.getProperty(columnName));
						tableRowMap.put(columnName, prop.getProperty(columnName));
					}
					
					String imageColumnValue = null;
					columnName = (String)imageColumnMap.get("COLUMN_NAME");
					// The type value "TEAMS" matches the browsable type, so team rows can be
					// opened; "CHANNELS" rows cannot.
					if(teamSelected != null && !teamSelected.isEmpty()){
						tableRow.add("CHANNELS");
						imageColumnValue = "CHANNELS";
					}else{
						tableRow.add("TEAMS");
						imageColumnValue = "TEAMS";
					}
					tableRowMap.put(columnName, imageColumnValue);
					for(int index = 0; index < columns.size(); index++){
						HashMap mapDetails = (HashMap) columns.get(index);
						columnName = (String) mapDetails.get("COLUMN_NAME");
						tableRow.add(prop.getProperty(columnName));
						tableRowMap.put(columnName, prop.getProperty(columnName));
					}
					tableData.add(tableRow);
					tableViewData.add(tableRowMap);
				}
		   }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		popupTableModel.setTableData(tableData);
		popupTableModel.setTableViewData(tableViewData);
		popupTableModel.setTotalResultCount(count);
	}
	
	/**
	 * Builds channel rows from the result table in the DataObject, using the same row layout as
	 * setTeamsData except that the display value is always included.
	 */
	public void setChannelsData(PopupExplorerDataModel popupTableModel,DataObject dataObj,Properties teamProp,int count,String teamSelected) {
		ArrayList columns = popupTableModel.getColumnList();
		HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
		HashMap uniqueDisplayColumnMap =popupTableModel.getUniqueDisplayColumnMap();
		HashMap imageColumnMap = popupTableModel.getImageColumnMap();
		ArrayList tableData = new ArrayList();
		ArrayList tableViewData = new ArrayList();
		Row r;
		Object value;
		String resultTableName = teamProp.getProperty("resultTableName");
		Long loginId = popupReqParams.getLoginId();
		try {
			Iterator it = dataObj.getRows(resultTableName);
			while (it.hasNext()) {
				r = (Row) it.next();
				ArrayList tableRow = new ArrayList();
				HashMap tableRowMap = new HashMap();
				String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
				String uniqueColumnValue = (String) r.get(columnName);
				columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
				String uniqueDisplayColumnValue= (String) r.get(columnName);		
				tableRowMap.put(columnName, uniqueDisplayColumnValue);
				columnName = (String)imageColumnMap.get("COLUMN_NAME");
				String imageColumnValue = "CHANNELS";
				// Channel ids are qualified with the selected team
				uniqueColumnValue = teamSelected + "\\" + uniqueColumnValue;
				tableRow.add(uniqueColumnValue);
				// The map entry for the unique column gets the qualified id, not the bare channel
				// id from the row.
				tableRowMap.put((String)uniqueColumnMap.get("COLUMN_NAME"), uniqueColumnValue);
				tableRow.add(uniqueDisplayColumnValue);
				tableRow.add(imageColumnValue);
				tableRowMap.put(columnName, imageColumnValue);
				for(int index = 0; index < columns.size(); index++){
					HashMap mapDetails = (HashMap) columns.get(index);
					columnName = (String) mapDetails.get("COLUMN_NAME");
					value = r.get(columnName);
					tableRow.add(value);
					tableRowMap.put(columnName, value);
				}
				tableData.add(tableRow);
				tableViewData.add(tableRowMap);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		
		popupTableModel.setTableData(tableData);
		popupTableModel.setTableViewData(tableViewData);
		popupTableModel.setTotalResultCount(count);
	}
	
	/**
	 * Builds teams SQL only when no team is chosen; otherwise it returns the empty string it
	 * started with. The query filters by account id and ANDs in any search criteria.
	 */
	protected String getQueryString(String resultTableName, Long o365AccountId, Boolean isCountQuery, Criteria crit, String teamSelected){
		SelectQuery query = null;
		String queryString = "";
		String baseTable = null;
		Criteria criteria = null;
		Range range = null;
		try {
			if(teamSelected == null || teamSelected.equalsIgnoreCase("")){
				baseTable = "O365Teams";
				query = new SelectQueryImpl(Table.getTable(baseTable));
				query.addSelectColumn(Column.getColumn(baseTable,"OBJECT_ID"));
				query.addSelectColumn(Column.getColumn(baseTable,"DISPLAY_NAME"));
				query.addSelectColumn(Column.getColumn(baseTable,"DESCRIPTION"));
				criteria = new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"), o365AccountId, 0);
				criteria = (crit != null) ? criteria.and(crit) : criteria;
				query.setCriteria(criteria);
				// The page query is sorted by display name and limited to the request's start
				// index and range; the count query gets neither, so it counts every match.
				if(!isCountQuery){
					query.addSortColumn(new SortColumn(baseTable, "DISPLAY_NAME", true));
				}
				if(!isCountQuery){
					range = new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange());
					query.setRange(range);
				}
				queryString = RelationalAPI.getInstance().getSelectSQL(query);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return queryString;
	}
	
	/**
	 * Builds the search criteria from the view columns and passes them with the other arguments to
	 * the SQL builder above.
	 */
	protected String getQueryString(ArrayList column, String resultTableName,Long o365AccountId,Boolean isCountQuery,String teamSelected) {
		Criteria criteria = getCriteria(column);
		String queryString = null;
		try {
			if(isWorkFlowMode != null && isWorkFlowMode && !isAPICall) {
				queryString = getQueryString(resultTableName,o365AccountId,isCountQuery,criteria,teamSelected);
			}
			else {
				queryString = getQueryString(resultTableName,o365AccountId,isCountQuery,criteria,teamSelected);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return queryString;
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
		
	}
	
}
