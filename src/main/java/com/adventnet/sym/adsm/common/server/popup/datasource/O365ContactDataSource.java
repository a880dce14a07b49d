/*
 * Fills a popup table with the mail contacts of one Office 365 account, read from the O365Contacts
 * table. fillTableDataModel loads the popup's column layout, works out the tenant from the
 * request's domain name and the optional objectClass input, and can refresh the MAIL_CONTACTS
 * report first. It then runs a count query and a sorted, paged query, both built by
 * getQueryString. init must run before getQueryString, which reads the stored request parameters.
 * The add/remove, search and tree fill methods have empty bodies.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class O365ContactDataSource implements FillDataModel{
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	private static final Integer O365_IAMAPP_ID = 3;
	/**
	 * Stores the request, then looks up the popup selection by popup id and login id and takes the
	 * data model for the request's PDM id.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = ((PopupSingleton.getInstance().getPopupSelection(
				popupReqParams.getPopupId(),popupReqParams.getLoginId())).getPDM(pdmId));
	}

	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
	}

	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		// Runs first so that pdmObject and the stored popupReqParams are set before getQueryString
		// reads them.
		init(popupReqParams);
		try {
			String objectClass = null;
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			// Only the first element of the objectClass array is used; when the key is absent
			// objectClass stays null and the else branches below are taken.
			if(inputParamsMap.has("objectClass")){
				objectClass = inputParamsMap.getJSONArray("objectClass").getString(0);
			}
			// The column layout comes from the admin login's view for the module, not from the
			// caller's login.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), 
					DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			int objectIdColumnIndex = -1;
			// Each flagged column overwrites the earlier one, so the last column flagged as unique
			// value or unique display is kept; the OBJECT_ID index likewise keeps its last
			// position.
			for(int k=0; k<totalColumn.size(); k++){
				HashMap map = (HashMap)totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn){
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn){
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
				if((((String)map.get("COLUMN_NAME"))).equals("OBJECT_ID")){
					objectIdColumnIndex = k;
				}
			}
			// For the O365_OBJECT popup, OBJECT_ID replaces the unique column. If no column is
			// named OBJECT_ID, the index stays -1 and get throws; the catch below prints the trace
			// and the model is left unfilled.
			if(popupReqParams.getPopupId().equals((long)PopupSelectionConstants.O365_OBJECT)){
				popupTableModel.setUniqueColumnMap((HashMap)totalColumn.get(objectIdColumnIndex));
			}
			String domainName = popupReqParams.getDomainName();
			Properties o365Props = new Properties();
			// For WaadTenantId, the accounts are searched in order for the first whose O365_TENANT
			// matches the domain name, ignoring case; with no match o365Props stays an empty
			// Properties.
			if(objectClass!=null && objectClass.equalsIgnoreCase("WaadTenantId")){
				ArrayList<Properties> o365PropsList = DomainInfoCache.getInstance().getO356AccountProperties();
				if(o365PropsList != null && o365PropsList.size() > 0){
					for(int i=0; i<o365PropsList.size(); i++){
						Properties tempO365Prop = o365PropsList.get(i);
						if(tempO365Prop.get("O365_TENANT") !=null && ((String)tempO365Prop.get("O365_TENANT")).equalsIgnoreCase(domainName)){
							o365Props = tempO365Prop;
							break;
						}
					}
				}
			}else{
				o365Props = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
			}
			// The tenant id defaults to the domain name; for ADDomain the AD domain is mapped to
			// its linked Office 365 account.
			String o365TenantId = popupReqParams.getDomainName();
			if(objectClass!=null && objectClass.equalsIgnoreCase("ADDomain")){
				o365TenantId = DomainInfoCache.getInstance().getO365Account(popupReqParams.getDomainName());
			}
			String searchTxt = popupReqParams.getSearchTxt();
			popupReqParams.getLoginId();
			// Wraps the search text in asterisks, so "smith" becomes "*smith*" and an empty search
			// becomes "*".
			if(!searchTxt.equals("")){
				searchTxt = "*"+searchTxt+"*";
			}else{
				searchTxt  = "*";
			}
			Long reportId = ReportHandler.getReportId("MAIL_CONTACTS");
			// A refresh flag of "true" (any case) refreshes the contacts report for the resolved
			// account before the queries run, so they read the refreshed rows.
			if((popupReqParams.getRefreshFlag()).equalsIgnoreCase("true"))
			{
				Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
				Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
				O365ReportRefreshListener refreshListener = new O365ReportRefreshListener(o365AccountId,reportId,this.popupReqParams.getRb());
				refreshListener.refreshO365Reports();
			}
			// The count query has no sort or range, so it gives the total for paging; the second
			// query gets only the requested page.
			String queryString = getQueryString(o365TenantId, searchTxt, true,reportId);
			int count = CommonUtil.getSidListCount(queryString);
			queryString = getQueryString(o365TenantId, searchTxt, false,reportId);
			String[] columnArray = new String[] {"IDENTITY","DISPLAY_NAME","EMAIL_ADDRESS","OBJECT_ID"};
			ArrayList objectList = CommonUtil.getList(queryString, columnArray);
			ArrayList columns = popupTableModel.getColumnList();
			HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
	                HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
			ArrayList tableData = new ArrayList();
			// Each row is the unique value, then the unique display value if one is configured,
			// then each view column in order. For example, unique OBJECT_ID, display DISPLAY_NAME
			// and view columns DISPLAY_NAME, EMAIL_ADDRESS give [id, name, name, email]. Only the
			// four names in columnArray have values; any other column name yields null.
			if(objectList != null){
				for(int i=0; i<objectList.size(); i++){
					Properties prop = (Properties)objectList.get(i);
					ArrayList tableRow = new ArrayList();
					String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
					tableRow.add(prop.getProperty(columnName));
		                	columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
		                	if((columnName != null) && (!columnName.isEmpty())){
		                    		tableRow.add(prop.getProperty(columnName));
		                	}
					for(int index=0; index<columns.size(); index++){
						HashMap mapDetails = (HashMap)columns.get(index);
						columnName = (String)mapDetails.get("COLUMN_NAME");
						tableRow.add(prop.getProperty(columnName));
					}
					tableData.add(tableRow);
				}
			}
			popupTableModel.setTableData(tableData);
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	public void fillSearchDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
	}

	public void fillTreeDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
	}
	
	/**
	 * Builds the SQL for the contacts query. If building throws, the trace is printed and an empty
	 * string is returned.
	 */
	private String getQueryString(String o365TenantId, String searchText, boolean isCountQuery,Long reportId){
		String queryString = "";
		try{
			boolean exchIdNotNullCrit = false;
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			// When the input sets exchIdNotNullCrit to true, only contacts whose IDENTITY is not
			// null are kept.
			if(inputParamsMap.has("exchIdNotNullCrit")){
				exchIdNotNullCrit = inputParamsMap.getBoolean("exchIdNotNullCrit");
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365Contacts"));
			query.addSelectColumn(Column.getColumn("O365Contacts", "IDENTITY"));
			query.addSelectColumn(Column.getColumn("O365Contacts", "DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("O365Contacts", "EMAIL_ADDRESS"));
			query.addSelectColumn(Column.getColumn("O365Contacts", "OBJECT_ID"));
			if(!isCountQuery){
				query.addSortColumn(new SortColumn("O365Contacts", "DISPLAY_NAME", true));
			}
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			// comparators: 0 = equal, 1 = not equal, 2 = like
			Criteria queryCriteria = new Criteria(Column.getColumn("O365Contacts", "O365_ACCOUNT_ID"), o365AccountId, 0);
			// Backslashes in the search text are escaped before it is used as a like pattern.
			String[] escapeChars = {"\\"};
			if(searchText != null){
				Criteria querySearchCriteria = new Criteria(Column.getColumn("O365Contacts", "DISPLAY_NAME"),CommonUtil.escapeString(searchText, escapeChars), 2);
				querySearchCriteria = querySearchCriteria.or(new Criteria(Column.getColumn("O365Contacts", "EMAIL_ADDRESS"),CommonUtil.escapeString(searchText, escapeChars), 2));
				// queryCriteria already holds the account filter here, so the result is account
				// AND (name LIKE text OR email LIKE text).
				if(queryCriteria != null){
					queryCriteria = queryCriteria.and(querySearchCriteria);
				}else{
					queryCriteria = querySearchCriteria;
				}
			}
			if(exchIdNotNullCrit){
				if(queryCriteria != null){
					queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("O365Contacts", "IDENTITY"),null,1));
				}else{
					queryCriteria = new Criteria(Column.getColumn("O365Contacts", "IDENTITY"),null,1);
				}
			}
			// Further limits rows to the report generation that the refresh listener returns for
			// this account and report; when it returns null no limit is added.
			Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, reportId);
			if(reportGenIdCriteria != null){
				queryCriteria = queryCriteria.and(reportGenIdCriteria);
			}
			query.setCriteria(queryCriteria);
			if(!isCountQuery){
				// Paging uses the request's starting index and page size, and applies only to the
				// non-count query.
				Range range = new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange());
				query.setRange(range);
			}			
			queryString = RelationalAPI.getInstance().getSelectSQL(query);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return queryString;
	}

}
