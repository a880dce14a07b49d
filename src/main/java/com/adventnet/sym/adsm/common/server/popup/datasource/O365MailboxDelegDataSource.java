/*
 * Fills the popup models that list Office 365 users for mailbox delegation pickers, as a full
 * table or as value/label search results. Both fill methods load a column view, mark the unique
 * value and display columns, find the tenant, and call setOURestriction. They then ask
 * getQueryString twice, once for a count and once for a sorted, paged page, and turn the returned
 * Properties rows into model rows. init must run first because it sets popupReqParams and
 * pdmObject, which the helpers read. setOURestriction must run before getQueryString, which reads
 * the OU flag and OU list that it leaves on the request parameters.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupSearchDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class O365MailboxDelegDataSource implements FillDataModel {

/**
 * Defaults to 1 until init replaces it with the PDM id carried by the request.
 */
private Long pdmId = Long.valueOf(1);
private PopupDataModel pdmObject = null;
/**
 * Set by init and read by setOURestriction and getQueryString, which take no request argument for
 * these values.
 */
private PopupReqParams popupReqParams = null;
/**
 * Passed as the only app id when fetching the domains delegated to the caller, so the domain
 * criterion covers just this app.
 */
private static final Integer O365_IAMAPP_ID = 3;  


	/**
	 * Looks up the popup selection by popup id and login id, then takes its PDM for the request's
	 * PDM id; both fill methods call this before touching pdmObject.
	 */
	public void init(PopupReqParams popupReqParams) {
		
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);		
	}

	/**
	 * Builds the table view: column setup, an early exit when the tenant's IAM app is not
	 * configured, an optional report refresh, then a count query and a page query whose rows are
	 * copied into both positional and keyed row lists.
	 */
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
	
		Connection connection = null;
		DataSet dataSet = null;
		
		init(popupReqParams);
		try {
			
		    JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			
		    String objectClass = null;
		    String moduleName = pdmObject.getModuleName();
		    
		    if (inputParamsMap.has("objectClass")) {
				// Only the first element of the objectClass array decides the class here;
				// getQueryString reads a second element separately.
				objectClass =  inputParamsMap.getJSONArray("objectClass").getString(0);
			}
		    // These three mailbox permission classes, matched case-insensitively, swap in a
		    // different column view module; other classes keep the PDM's module.
		    if (objectClass != null && (objectClass.equalsIgnoreCase("sendAsO365") || (objectClass.equalsIgnoreCase("fullAccessO365")) || objectClass.equalsIgnoreCase("sendOnBehalfO365"))) {
		    	moduleName = "O365MailboxDelegUPN";
		    }
		    
		   	// The view is looked up for the admin login id, so the column layout is the same
		   	// whatever login opens the popup.
		   	Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));				
			
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			int objectIdColumnIndex = -1;
			// When several columns carry a flag, each later match overwrites the earlier one, so
			// the last flagged column wins. The loop also records where OBJECT_ID sits for the
			// popup-specific override below.
			for(int k=0; k < totalColumn.size(); k++) {
	            HashMap map = (HashMap)totalColumn.get(k);
	           	Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
	           	if(isUniqueColumn) {
	            	popupTableModel.setUniqueColumnMap(map);
	      	}
	      	
	           	Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn) {
	            	popupTableModel.setUniqueDisplayColumnMap(map);
				}
				if (((String) map.get("COLUMN_NAME")).equals("OBJECT_ID")) {
					objectIdColumnIndex = k;
				}
			}
			
			// For this popup id, OBJECT_ID replaces whatever column the flags chose as the unique
			// value column.
			if (popupReqParams.getPopupId().equals(359L)) {
				popupTableModel.setUniqueColumnMap((HashMap)totalColumn.get(objectIdColumnIndex));
			}
	    	
			String domainDN = popupReqParams.getDomainName();
	   		// The request domain may be a DN; when DomainUtil gives no name, the raw request value
	   		// is used unchanged.
	   		String domainName = ObjectUtils.defaultIfNull(DomainUtil.getDomainName(domainDN), domainDN);
	   		
	   		// When the IAM app is not configured for the domain, only the empty-data text is set
	   		// and no query runs; the finally block still executes.
	   		if(!FcIamAppsConfiguration.getInstance().isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName)){
	            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	            popupTableModel.setEmptyDataText(rb.getString("admp.auto.create_auto.text.no_o365_accounts_or_error"));
	            return;
	        }
		    				
			String searchTxt = popupReqParams.getSearchTxt();
			Long loginId = popupReqParams.getLoginId();
			
			// Backslashes are doubled before the wildcard escape and the result is wrapped in
			// stars. For example, "a\b" becomes "a\\b" and then "*a\\b*". Null or empty input
			// becomes a lone "*" so every row matches.
			if(searchTxt!=null && (!searchTxt.equals(""))) {

				searchTxt=searchTxt.replaceAll("\\\\", "\\\\\\\\" );
				searchTxt = DBUtil.escapeDBWildChars(searchTxt);
				searchTxt = "*" + searchTxt + "*";
			}
			else {
				searchTxt="*"; //NO I18N 
			}
			
			// Names of the properties read from each result row.
			String[] columnArray = new String[]{"OBJECT_ID","DISPLAY_NAME","USER_PRINCIPAL_NAME","UPN_PREFIX", "IDENTITY"};
			
			JSONArray recipientType = null;
			JSONArray excludeRecipientTypeDetails = null;
			JSONArray recipientTypeDetails = null;
			
			if (inputParamsMap.has("objectClass")) {
				objectClass =  inputParamsMap.getJSONArray("objectClass").getString(0);
			}
			
			if (inputParamsMap.has("recipientType")) {
				recipientType =  inputParamsMap.getJSONArray("recipientType");
			}
			
			if (inputParamsMap.has("excludeRecipientTypeDetails")) {
				excludeRecipientTypeDetails =  inputParamsMap.getJSONArray("excludeRecipientTypeDetails");
			}
			
			if (inputParamsMap.has("recipientTypeDetails")) {
				recipientTypeDetails =  inputParamsMap.getJSONArray("recipientTypeDetails");
			}			
		
			String o365TenantId = null;
			o365TenantId = popupReqParams.getDomainName();
			
			// The tenant starts as the request's domain value. When that value is not one of the
			// configured accounts, the account properties stored for the domain name supply
			// O365_TENANT instead.
			ArrayList configuredO365Accounts = O365InfoCache.getInstance().getConfiguredWaadAccounts();
			if(!configuredO365Accounts.contains(o365TenantId)){
				Properties o365AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
				if(o365AccountProps != null && o365AccountProps.containsKey("O365_TENANT")){
					o365TenantId = (String)o365AccountProps.get("O365_TENANT");
				}
			}
			
			if (objectClass != null && objectClass.equalsIgnoreCase("WaadTenantId")) {
				columnArray = new String[]{"OBJECT_ID","DISPLAY_NAME","USER_PRINCIPAL_NAME","UPN_PREFIX", "IDENTITY"}; //NO I18N
			}
			
			// Must run before getQueryString, which reads the restriction flag and OU list this
			// call stores on the request parameters.
			setOURestriction(inputParamsMap, o365TenantId);
			
			if (objectClass != null && objectClass.equalsIgnoreCase("ADDomain")) {
				columnArray = new String[]{"OBJECT_ID","DISPLAY_NAME","USER_PRINCIPAL_NAME","UPN_PREFIX", "IDENTITY"}; 
			}

			// ALL_USERS is the default report. Only the refresh path switches to EXCHANGE_USERS.
			// The id then limits rows to that report's generation inside getQueryString.
			Long reportId = ReportHandler.getReportId("ALL_USERS");
			// A refresh flag of "true", in any case, refreshes the tenant account's report before
			// the queries are built.
			if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
				Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);	
				Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
				if (objectClass != null && (objectClass.equalsIgnoreCase("WaadTenantId") || objectClass.equalsIgnoreCase("ADDomain") || objectClass.equalsIgnoreCase("DomainName"))) {
				
					reportId = ReportHandler.getReportId("EXCHANGE_USERS");
				}
				O365ReportRefreshListener refreshListener = new O365ReportRefreshListener(o365AccountId, reportId, this.popupReqParams.getRb());
				refreshListener.refreshO365Reports();
			}
			
			int count = 0;
			ArrayList objectList = new ArrayList();
			// With no tenant, count stays 0 and the list stays empty, so the model gets an empty
			// table.
			if(o365TenantId != null){
				// The first call builds an unsorted, unpaged count query. The second adds the
				// display-name sort and the request's page range.
				String queryString = getQueryString(o365TenantId, searchTxt, true, objectClass, recipientType, excludeRecipientTypeDetails, recipientTypeDetails, reportId);
				
				count = CommonUtil.getSidListCount(queryString);
				queryString = getQueryString(o365TenantId, searchTxt, false, objectClass, recipientType, excludeRecipientTypeDetails, recipientTypeDetails, reportId);
				objectList = CommonUtil.getList(queryString, columnArray);
			}
			ArrayList columns = popupTableModel.getColumnList();
			HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
			HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
			
			ArrayList tableData = new ArrayList();
			ArrayList tableViewData = new ArrayList();
			
			// Each row lists the unique value column, then the display column when one is named,
			// then every view column, both positionally and by name. For example, with OBJECT_ID,
			// DISPLAY_NAME and view columns DISPLAY_NAME and USER_PRINCIPAL_NAME, the list holds
			// four values (DISPLAY_NAME twice) and the map three keys.
			if(objectList != null){
				for(int i = 0; i < objectList.size(); i++){
					Properties prop = (Properties) objectList.get(i);
					ArrayList tableRow = new ArrayList();
					HashMap tableRowMap = new HashMap();
					
					// Unique column properties
					
					String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
					tableRow.add(prop.getProperty(columnName));
					
					tableRowMap.put(columnName, prop.getProperty(columnName));
					
					// Unique display column properties
					
					columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
					if(columnName!=null && columnName != ""){
						tableRow.add(prop.getProperty(columnName));
						tableRowMap.put(columnName, prop.getProperty(columnName));
					}

					// Column list properties
					
					for(int index = 0; index < columns.size(); index++){
						
						HashMap mapDetails = (HashMap) columns.get(index);
						
						columnName = (String)mapDetails.get("COLUMN_NAME");
						tableRow.add(prop.getProperty(columnName));
						tableRowMap.put(columnName, prop.getProperty(columnName));
					}

					tableData.add(tableRow);
					tableViewData.add(tableRowMap);
				}
			}
		  
			popupTableModel.setTableData(tableData);
			// The count comes from the count query, so it is the total across all pages, not the
			// size of this page.
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		
			popupTableModel.setTableViewData(tableViewData);
		} 
		catch (Exception e) {
			
			// Errors are printed and swallowed, so the model keeps whatever was set before the
			// failure.
			e.printStackTrace();
		} 
		finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}		
	}
	
	/**
	 * Outside a workflow request, a "user" OU restriction of the tenant stores the authorized OU
	 * list on the request parameters.
	 */
	private void setOURestriction(JSONObject inputParamsMap, String o365TenantId) throws Exception {
		// isWorkFlow may arrive as the string "true"/"false" or as a Boolean; any other type fails
		// the cast and the exception reaches the caller.
		Boolean isWorkFlow = false;
		if (inputParamsMap.has("isWorkFlow")) {
			isWorkFlow = (inputParamsMap.get("isWorkFlow") instanceof String) ? Boolean.parseBoolean(inputParamsMap.getString("isWorkFlow")) : (Boolean) inputParamsMap.get("isWorkFlow");
		}
		ADMPAuthObject authObject = popupReqParams.getAuthObject();
		// Only when the tenant carries a "user" OU restriction and this is not a workflow are the
		// flag and authorized OU list stored; otherwise the request parameters are left as they
		// were.
		if(authObject.getApplyOURestriction(o365TenantId, "user") && !isWorkFlow){
			ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(authObject, o365TenantId);
			popupReqParams.setApplyOURestriction(true);
			popupReqParams.setAuthOUList(authOUList);
		}
	}

	/**
	 * Used by the search fill; it passes null for recipient type details and report id.
	 */
	private String getQueryString(String o365TenantId, String searchText, boolean isCountQuery, String objectClass,JSONArray recipientType, JSONArray excludeRecipientTypeDetails) {
		return getQueryString(o365TenantId, searchText, isCountQuery, objectClass,recipientType,excludeRecipientTypeDetails,null,null);
	}
	
	/**
	 * Builds a select on O365Users and returns its SQL text without running it; any exception is
	 * printed and an empty string is returned.
	 */
	private String getQueryString(String o365TenantId, String searchText, boolean isCountQuery, String objectClass,JSONArray recipientType, JSONArray excludeRecipientTypeDetails,JSONArray recipientTypeDetails, Long reportId) {
		
		String queryString = "";
		String objectClassSecondParam = "";
		try {
			
			ADMPAuthObject authObject = popupReqParams.getAuthObject();
			
			boolean isJoinAdded = false;
            Criteria domainCrit = null;
			boolean exchIdNotNullCrit = false;
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			// A true exchIdNotNullCrit input adds an IDENTITY-not-null condition near the end.
			if (inputParamsMap.has("exchIdNotNullCrit")) {
				exchIdNotNullCrit =  inputParamsMap.getBoolean("exchIdNotNullCrit");
			}
		    // The second objectClass element only matters when it is forwardEmailO365, which drops
		    // the UserMailbox condition below.
		    if(inputParamsMap.has("objectClass") && inputParamsMap.getJSONArray("objectClass").length() > 1) {
		    	objectClassSecondParam =  inputParamsMap.getJSONArray("objectClass").getString(1);
				}
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365Users")); //NO I18N
			query.addSelectColumn(Column.getColumn("O365Users","OBJECT_ID"));
			query.addSelectColumn(Column.getColumn("O365Users","DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("O365Users","USER_PRINCIPAL_NAME"));
			query.addSelectColumn(Column.getColumn("O365Users","UPN_PREFIX"));
			
		   // Every query excludes deleted users and rows with an empty OBJECT_ID.
		   Criteria queryCriteria = new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, QueryConstants.NOT_EQUAL);
		   queryCriteria = queryCriteria.and(Column.getColumn("O365Users", "OBJECT_ID"), "", QueryConstants.NOT_EQUAL);
			 // Recipient filters apply only to the WaadTenantId and ADDomain classes, and each
			 // non-empty array adds an AND. For example, recipientType ["UserMailbox"] yields
			 // RECIPIENT_TYPE IN ('UserMailbox').
			 if (objectClass != null && (objectClass.equalsIgnoreCase("WaadTenantId") || objectClass.equalsIgnoreCase("ADDomain"))) {
					
					if (recipientType != null && recipientType.length() > 0) {
						String[] recipientTypeArr = StrUtil.getStringArray(recipientType);
						Criteria filterCrit = new Criteria(Column.getColumn("O365Users","RECIPIENT_TYPE"), recipientTypeArr, QueryConstants.IN);
						queryCriteria = queryCriteria.and(filterCrit);
						isJoinAdded = true;
					}
					if (excludeRecipientTypeDetails != null && excludeRecipientTypeDetails.length() > 0) {
						String[] excludeRecipientTypeDetailsArr = StrUtil.getStringArray(excludeRecipientTypeDetails);
						Criteria filterCrit = new Criteria(Column.getColumn("O365Users","RECIPIENT_TYPE_DETAILS"), excludeRecipientTypeDetailsArr, QueryConstants.NOT_IN);
						queryCriteria = queryCriteria.and(filterCrit);
					}
					if (recipientTypeDetails != null && recipientTypeDetails.length() > 0) {
						String[] recipientTypeDetailsArr = StrUtil.getStringArray(recipientTypeDetails);
						Criteria filterCrit = new Criteria(Column.getColumn("O365Users","RECIPIENT_TYPE_DETAILS"), recipientTypeDetailsArr, QueryConstants.IN);
						queryCriteria = queryCriteria.and(filterCrit);
					}
			}   
			
			// Selected after the filter block; the column order is OBJECT_ID, DISPLAY_NAME,
			// USER_PRINCIPAL_NAME, UPN_PREFIX, IDENTITY.
			query.addSelectColumn(Column.getColumn("O365Users","IDENTITY"));

			// Sorting is added only to the page query; the count query needs no order.
			if (!isCountQuery) {
				query.addSortColumn(new SortColumn("O365Users", "DISPLAY_NAME", true)); //NO I18N
			}
			
			// Tenant maps to a WAAD domain id, and that maps to the account id. The account id
			// limits rows to this tenant and feeds the report generation criterion. The domain id
			// drives the OU and delegated-domain restrictions.
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId); 
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			
			domainCrit = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			queryCriteria = queryCriteria.and(domainCrit);
			String[] escapeChars = new String[] {"\\"};
			
			// The same escaped pattern is matched against display name or UPN, and that pair is
			// ANDed onto the base criteria.
			if(searchText != null) {
				Criteria querySearchCriteria = new Criteria(Column.getColumn("O365Users", "DISPLAY_NAME"), CommonUtil.escapeString(searchText,escapeChars) , 
						QueryConstants.LIKE);
				
				querySearchCriteria = querySearchCriteria.or( new Criteria(
						Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), CommonUtil.escapeString(searchText,escapeChars), //NO I18N
						QueryConstants.LIKE));
				
				if (queryCriteria != null) {
					queryCriteria = queryCriteria.and(querySearchCriteria);
				}
				else {
					queryCriteria = querySearchCriteria;
				}
			}
			
            // For the mailbox permission classes, rows are limited to RECIPIENT_TYPE_DETAILS equal
            // to UserMailbox, unless the second objectClass element is forwardEmailO365.
            if (objectClass != null && (objectClass.equals("sendOnBehalfO365") || objectClass.equalsIgnoreCase("sendAsO365") || objectClass.equalsIgnoreCase("fullAccessO365"))) {
            	
            	Criteria userCrit = null; 
            	if (!objectClassSecondParam.equals("forwardEmailO365")) 
			        userCrit = new Criteria(Column.getColumn("O365Users", "RECIPIENT_TYPE_DETAILS"), "UserMailbox", QueryConstants.EQUAL);
            	
				if(queryCriteria != null ){
					queryCriteria = queryCriteria.and(userCrit);
				}
				else{
					queryCriteria = userCrit;
				}
			}
             // This class is distinct from sendOnBehalfO365 above; it needs PROXY_ADDRESSES that
             // is both non-null and not "-".
             if (objectClass != null && objectClass.equals("o365SendOnBehalf")) {
							
				if(queryCriteria != null ){
					queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("O365Users", "PROXY_ADDRESSES"), null, QueryConstants.NOT_EQUAL)); //NO I18N
					queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("O365Users", "PROXY_ADDRESSES"), "-", QueryConstants.NOT_EQUAL)); //NO I18N
				}
				else{
					queryCriteria = new Criteria(Column.getColumn("O365Users", "PROXY_ADDRESSES"), null, QueryConstants.NOT_EQUAL); //NO I18N
					queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("O365Users", "PROXY_ADDRESSES"), "-", QueryConstants.NOT_EQUAL)); //NO I18N
				}
				
			}
			if(exchIdNotNullCrit){
				queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("O365Users", "IDENTITY"), null, QueryConstants.NOT_EQUAL));
			}                
			// The OU list stored by setOURestriction is applied through O365DelegationUtil to the
			// query object itself rather than merged into queryCriteria.
			if(popupReqParams.getApplyOURestriction()){
	    			DomainInfoCache.getInstance().getWAADDomainProperties(o365TenantId);
	    			O365DelegationUtil.addOURestrictionToQuery(popupReqParams.getAuthOUList(), null, null, false, waadDomainId, query, "user", "O365Users");
				}
				
				// Domain restriction
				ArrayList delegatedO365Domains = authObject.getDelegatedIamAppDomains(o365TenantId, new int[]{O365_IAMAPP_ID});		
				// A null result means no delegated-domain criterion is added.
				Criteria authO365DomainCrit = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, waadDomainId, "user", "O365Users");
				if(authO365DomainCrit != null){
					queryCriteria = queryCriteria.and(authO365DomainCrit);
				}
				
				// Limits rows to the given report's generation for this account; a null criterion
				// adds nothing.
				Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, reportId);
				if (reportGenIdCriteria != null) {
				queryCriteria=queryCriteria.and(reportGenIdCriteria);
				}
			
			query.setCriteria(queryCriteria);
			
			if (!isCountQuery) {
				// Paging applies only to the page query, so the count query covers every match.
				Range range = new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange());
				query.setRange(range);
			}
			// Callers run this SQL through CommonUtil, as a count first and then as a row list.
			queryString = RelationalAPI.getInstance().getSelectSQL(query);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return queryString;
	}
	

	/**
	 * Tree data is not produced by this source; the model is left untouched.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}

	/**
	 * Add/remove data is not produced by this source; the model is left untouched.
	 */
	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}
	
	/**
	 * Fills search suggestions as VALUE/LABEL pairs. Unlike the table fill, it skips the IAM check
	 * and report refresh and passes no recipient type details or report id. It finds the tenant
	 * through stored account properties.
	 */
	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel iDataModel) {
		
		PopupSearchDataModel popupSearchModel = (PopupSearchDataModel) iDataModel;
	
		Connection connection = null;
		DataSet dataSet = null;
		
		// init stores this same object in popupReqParams, so the field and the argument are used
		// interchangeably below.
		init(popupreqparams);
		try {			
			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
		    String objectClass = null;
		    String moduleName = pdmObject.getModuleName();
		    if (inputParamsMap.has("objectClass")) {
				objectClass =  inputParamsMap.getJSONArray("objectClass").getString(0);
			}
		    if (objectClass != null && (objectClass.equalsIgnoreCase("sendAsO365") || (objectClass.equalsIgnoreCase("fullAccessO365")) || objectClass.equalsIgnoreCase("sendOnBehalfO365"))) {
		    	moduleName = "O365MailboxDelegUPN";
		    }
		    
		   	Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
			popupSearchModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));				
			
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
	
			
			for(int k=0; k < totalColumn.size(); k++) {
	  	            HashMap map = (HashMap)totalColumn.get(k);
	  	            Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
	  	            if(isUniqueColumn) {
	  	            	popupSearchModel.setUniqueColumnMap(map);
	  	            }
	  	            
	  	            Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
					if(isUniqueDisplayColumn) {
	  	            	popupSearchModel.setUniqueDisplayColumnMap(map);
	  	            	
					}
			}
			ArrayList columnDataDetails = new ArrayList();
			ArrayList columns = popupSearchModel.getColumnList();

			
			String searchTxt = popupreqparams.getSearchTxt();
			String defaultNamingContext = popupreqparams.getDomainName();
			Long loginId = popupreqparams.getLoginId();
			
			// Unlike the table fill, there is no fallback to the raw request value when no domain
			// name is found.
			String domainName =  DomainUtil.getDomainName(defaultNamingContext);
			
			if(searchTxt!=null && (!searchTxt.equals(""))) {
				searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\" );
				searchTxt = DBUtil.escapeDBWildChars(searchTxt);
			
				searchTxt = "*" + searchTxt + "*";
			}
			else {
				searchTxt="*"; //NO I18N 
			}
			// The search view reads fewer columns; WaadTenantId adds EXCHANGE_IDENTITY below.
			String[] columnArray = new String[]{"OBJECT_ID","DISPLAY_NAME","USER_PRINCIPAL_NAME"}; 
			
			JSONArray recipientType = null;
			JSONArray excludeRecipientTypeDetails = null;
			
			if (inputParamsMap.has("objectClass")) {
				objectClass =  inputParamsMap.getJSONArray("objectClass").getString(0);
			}
			if (inputParamsMap.has("recipientType")) {
				recipientType =  inputParamsMap.getJSONArray("recipientType");
			}
			if (inputParamsMap.has("excludeRecipientTypeDetails")) {
				excludeRecipientTypeDetails =  inputParamsMap.getJSONArray("excludeRecipientTypeDetails");
			}
			
			Properties o365Props = new Properties();
			// For WaadTenantId, the first stored account whose O365_TENANT equals the domain name,
			// ignoring case, is used. With no match, o365Props stays empty and the tenant is null.
			if (objectClass != null && objectClass.equalsIgnoreCase("WaadTenantId")) {
			
				ArrayList<Properties> o365PropsList = DomainInfoCache.getInstance().getO356AccountProperties();
				if (o365PropsList != null && o365PropsList.size() > 0) {
					for (int i = 0; i < o365PropsList.size(); i++) {
						Properties tempO365Prop =  o365PropsList.get(i);
						if (tempO365Prop.get("O365_TENANT") != null && ((String)tempO365Prop.get("O365_TENANT")).equalsIgnoreCase(domainName)) { //NO I18N
							o365Props = tempO365Prop;
							break;
						}
					}
				}
				columnArray = new String[]{"OBJECT_ID","DISPLAY_NAME","USER_PRINCIPAL_NAME", "EXCHANGE_IDENTITY"}; //NO I18N
			}
			else {
			 o365Props = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
			}
			String o365TenantId = (String) o365Props.get("O365_TENANT");
			
			int count = 0;
			ArrayList objectList = new ArrayList();
			// The OU restriction is set only once a tenant is found, and still before both query
			// strings are built.
			if(o365TenantId != null){
				setOURestriction(inputParamsMap, o365TenantId);
				String queryString = getQueryString(o365TenantId, searchTxt, true, objectClass, recipientType, excludeRecipientTypeDetails);
				
				count = CommonUtil.getSidListCount(queryString);
				queryString = getQueryString(o365TenantId, searchTxt, false, objectClass, recipientType, excludeRecipientTypeDetails);
				objectList = CommonUtil.getList(queryString, columnArray);
				
												
			}
			columns = popupSearchModel.getColumnList();
			
			HashMap uniqueColumnMap = popupSearchModel.getUniqueColumnMap();
	   		HashMap uniqueDisplayColumnMap = popupSearchModel.getUniqueDisplayColumnMap();
		
			ArrayList searchViewData = new ArrayList();
			if(objectList != null){
				
				// Each row maps VALUE to the unique value column and LABEL to the unique display
				// column. For example, with OBJECT_ID and DISPLAY_NAME this gives the user's id
				// and display name.
				for(int i = 0; i < objectList.size(); i++){
					Properties prop = (Properties) objectList.get(i);
					HashMap tableRow = new HashMap(); 
					
					String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
					tableRow.put("VALUE", prop.getProperty(columnName ));
					columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
					
					tableRow.put("LABEL", prop.getProperty(columnName)); //NO I18N
					
					searchViewData.add(tableRow);
					
				}
			}
			// Total matches from the count query, not the number of suggestions returned.
			popupSearchModel.setTotalResultCount(count);
		
			popupSearchModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			
			popupSearchModel.setSearchViewData(searchViewData);
		} 
		catch (Exception e) {
			
			// Errors are printed and swallowed; fields already set on the model stay as they were.
			e.printStackTrace();
		} 
		finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}		
	}
	
	
}
