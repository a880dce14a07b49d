/*
 * Fills a requester-selection popup with users. Each fill call first runs init to load the popup's
 * PDM, then reads the custom-view columns, builds a query criteria from the search text and the
 * requester's OU list, counts the matching users and loads one page of them into the supplied data
 * model. The table and search fills follow the same path, but only the table fill checks the
 * Office 365 configuration and honours the refresh flag. getCriteria reads pdmObject,
 * popupReqParams and isExcludeChildOu, which are instance state set by the fill methods, so it
 * must run after init and after isExcludeChildOu is updated. The tree and add/remove fills have
 * empty bodies.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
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
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupSearchDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UserDataSourceForRequester implements FillDataModel {

	/**
	 * Defaults to 1 until init replaces it with the PDM id carried by the request.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	/**
	 * Recomputed on every table or search fill and read later by getCriteria to choose exact-match
	 * or ends-with OU filtering, so it belongs to the current call only.
	 */
	protected Boolean isExcludeChildOu = false;

	public UserDataSourceForRequester() {

	}

	/**
	 * Stores the request parameters and loads the PDM object for this popup.
	 * @param popupReqParams
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		// The popup selection is looked up by popup id and login id, and the PDM by id inside it;
		// anything that reads pdmObject depends on this having run first.
		pdmObject = PopupSingleton.getInstance().getPopupSelection( popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		// The cast sits outside the try, so passing any other DataModel type throws
		// ClassCastException to the caller instead of being printed.
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		//initializing.
		init(popupReqParams);

		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			//Extracting Module Name from PDM Object.
			String moduleName = pdmObject.getModuleName();

			//Getting Custom View Id.
			Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
			//Get columns registered in the PDM.
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			// The total list also holds columns that are not visible; the loop records which of
			// them carries the unique value and which carries the unique display text for the
			// model.
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();

			Boolean isForO365 = false;
			Boolean isWfModule = false;

			for(int k=0;k<totalColumn.size();k++)
			{
				HashMap map = (HashMap)totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				// Both flags are unboxed directly, so every column map must hold them as Boolean;
				// a missing flag raises NullPointerException, which the catch below absorbs,
				// leaving the model unfilled.
				if(isUniqueColumn)
				{
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
				{
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}

			ArrayList<String> colNames = new ArrayList<String>();

			ArrayList column = popupTableModel.getColumnList();
			String searchTxt = popupReqParams.getSearchTxt();

			String defaultNamingContext = popupReqParams.getDomainName();
			Long loginId = popupReqParams.getLoginId();
			String domainName = DomainUtil.getDomainName(defaultNamingContext);

			// Both flags stay false when the key is absent from the request's input JSON.
			if (inputParamsMap.has("isForO365")) {
				isForO365 = inputParamsMap.getBoolean("isForO365");
			}
			if (inputParamsMap.has("isWorkFlow")) {
				isWfModule = inputParamsMap.getBoolean("isWorkFlow");
			}

			// For Office 365, a workflow popup checks the configuration instance fetched without a
			// login, and any other popup checks the one for this login. If the app is not
			// configured, the model gets only an empty-data message and the method returns before
			// counting or querying.
			if(isForO365)
			{
				if(isWfModule) {
					if(!FcIamAppsConfiguration.getInstance().isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName))
					{
						popupTableModel.setEmptyDataText(rb.getString("admp.auto.create_auto.text.no_o365_accounts_or_error"));
						return;
					}
				}
				else {
					if(!FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName))
					{
						popupTableModel.setEmptyDataText(rb.getString("admp.auto.create_auto.text.no_o365_accounts_or_error"));
						return;
					}
				}
			}
			isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName,loginId); //this method check the selected request user consist of exclude child ou
			//getting ou list.
			ArrayList ouList = new ArrayList();
			ouList =WFRequesterUtil.getOUListWithExcludeChildCheck(domainName,loginId,isExcludeChildOu); //to get selected exclude module to show the users
			if(isExcludeChildOu){
				for(int ind=0;ind<ouList.size();ind++){
					String ouDn = (String)ouList.get(ind);
					ouDn = ouDn.replace("\\\\","\\\\\\\\");
				}
			}
			// The criteria use the visible columns only; getCriteria wraps the raw search text in
			// wildcards itself.
			Criteria criteria = getCriteria(column, domainName, loginId, ouList);

			int count = 0;

			// For example, "ann" becomes "*ann*" and empty text becomes "*". This wildcard form
			// goes only to getUserCount; the page query relies on the criteria alone.
			if (!searchTxt.equals("")) {
				searchTxt = "*" + searchTxt + "*";
			} else {
				searchTxt = "*";
			}
			// Any case of "true" refreshes the domain's stored user data before counting, so the
			// count and the page both see the refreshed rows.
			if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
				DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"User"});
			}
			
			// The count covers all matches across pages, while the list call below returns only
			// the rows from the starting index for the requested range. The count is keyed by the
			// resolved domain name, and the list by the naming context as it was received.
			count = UserHandler.getUserCount(domainName, searchTxt, ouList, criteria);

			DataObject dataObj = UserHandler.getUserListDO(defaultNamingContext, popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), criteria);

			popupTableModel.setTableDataWithDO(dataObj, "ADSMUserGeneralDetails");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		// As in the table fill, a wrong model type fails here, outside the try.
		PopupSearchDataModel popupSearchModel = (PopupSearchDataModel) iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		//initializing.
		init(popupReqParams);

		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			//Extracting Module Name from PDM Object.
			String moduleName = pdmObject.getModuleName();

			//Getting Custom View Id.
			Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
			//Get columns registered in the PDM.
			popupSearchModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			for(int k=0;k<totalColumn.size();k++)
			{
				HashMap map = (HashMap)totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn)
				{
					popupSearchModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
				{
					popupSearchModel.setUniqueDisplayColumnMap(map);
				}
			}

			ArrayList<String> colNames = new ArrayList<String>();

			ArrayList column = popupSearchModel.getColumnList();
			String searchTxt = popupReqParams.getSearchTxt();

			String defaultNamingContext = popupReqParams.getDomainName();
			Long loginId = popupReqParams.getLoginId();
			String domainName = DomainUtil.getDomainName(defaultNamingContext);
			
			// Unlike the table fill, the search fill runs no Office 365 check and never refreshes
			// domain data before querying.
			isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName,loginId); //this method check the selected request user consist of exclude child ou
			//getting ou list.
			ArrayList ouList = new ArrayList();
			ouList =WFRequesterUtil.getOUListWithExcludeChildCheck(domainName,loginId,isExcludeChildOu); //to get selected exclude module to show the users
			Criteria criteria = getCriteria(column, domainName, loginId, ouList);

			int count = 0;

			if (!searchTxt.equals("")) {
				searchTxt = "*" + searchTxt + "*";
			} else {
				searchTxt = "*";
			}
			// The count is the total number of matches, and the page below is limited by the
			// request's starting index and range.
			count = UserHandler.getUserCount(domainName, searchTxt, ouList, criteria);

			DataObject dataObj = UserHandler.getUserListDO(defaultNamingContext, popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), criteria);

			popupSearchModel.setSearchDataWithDO(dataObj, "ADSMUserGeneralDetails");
			popupSearchModel.setTotalResultCount(count);
			popupSearchModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch (Exception e) {
			// Errors are printed and swallowed, leaving the search model possibly incomplete.
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {

	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {

	}

	/**
	 * Builds the filter in two parts. The search part applies only when the PDM menu includes
	 * SEARCH and the text is non-empty: it ORs a wildcard match over every visible column. For
	 * example, "ann" with columns A and B gives A matches "*ann*" OR B matches "*ann*". That part
	 * is then ANDed with the OU part. If neither part applies, the result is null, meaning no
	 * filter.
	 */
	protected Criteria getCriteria(ArrayList column, String domainName, Long loginId, ArrayList ouList) {
		Criteria crit = null;
        try {
            if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
            	Criteria columnSearchCriteria = null;
                String searchText = popupReqParams.getSearchTxt();
                if (searchText != null && !searchText.equals("")) {
                    searchText = "*" + searchText + "*";
                    for (int index = 0; index < column.size(); index++) {
                    	HashMap mapDetails = (HashMap) column.get(index);
                        // comparator 2: wildcard match on the column
                        if (columnSearchCriteria == null) {
                            columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),  searchText, 2);
                        } else {
                        	columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),  searchText, 2 ));
                        }
                    }
                    if (crit == null) {
                    	crit = columnSearchCriteria;
                    }
                    else {
                    	crit = crit.and(columnSearchCriteria);
                    }
                }
            }
            //*****************ou user//*****************
            if (ouList != null && !ouList.isEmpty()) {
            	Criteria ouCrit = null;
            	// With child OUs excluded, users must sit directly in a listed OU, so the match is
            	// exact. Otherwise an ends-with match also takes in users whose DN ends with a
            	// listed OU's DN, such as users in child OUs.
            	if(isExcludeChildOu){
            		ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMUserGeneralDetails", ouList);
            	}else{
            		ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails", ouList);
            	}
            	if (crit == null) {
            		crit = ouCrit;
            	}
            	else {
            		crit = crit.and(ouCrit);
            	}
            }
        }
        catch (Exception e) {
        	// On failure the criteria built so far are returned, which may be null or only the
        	// search part.
        	e.printStackTrace();
        }
		return crit;
	}
}
