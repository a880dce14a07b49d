/*
 * Fills the popup table used to pick a user to copy, building each row by hand from the user
 * Properties returned by UserHandler. fillTableDataModel calls init to load the request's popup
 * data model, then takes the column view for that module as configured for the admin login and
 * marks its unique value and display columns. It then limits users to the requesting login's OUs,
 * fetches the total count and one page, and flattens each user into a row of values. Only the
 * table fill does work, and exceptions are printed and leave the model unfinished.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.CopyObjectDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Per-request state lives in the instance fields, which init overwrites on each table fill.
 */
public class CopyObjectDataSource implements FillDataModel {

	private Long pdmId;
	private PopupDataModel pdmObject;
	private PopupReqParams popupReqParams;
	/**
	 * These defaults hold until init runs with a request.
	 */
	public CopyObjectDataSource() {
		this.pdmId = 1L;
		this.pdmObject = null;
		this.popupReqParams = null;
	}

	@Override
	public void fillTreeDataModel(PopupReqParams reqParams, DataModel dataModel) {

	}

	/**
	 * Must run before pdmObject is read. The PDM comes from the selection registered for this
	 * popup id and login id.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

		CopyObjectDataModel copyObjectViewModel = (CopyObjectDataModel) iDataModel;
		
		init(popupReqParams);
		
		// The view columns come from the admin login's configuration of the module. The OU scope
		// and refresh below use the requesting login instead.
		Long loginID = DelegationUtil.ADMIN_LOGIN_ID;
		try {
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), loginID);
			JSONObject jsonReqObj = popupReqParams.getInputParamsMap();
			// Both keys are required, since JSONObject.get and getString throw when a key is
			// missing. That ends the fill in the catch below before any column is set.
			String templateCategoryId = jsonReqObj.get("templateCategoryId").toString();
			String layoutJsonText = jsonReqObj.getString("layoutJsonText");
			
			copyObjectViewModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList __totalColmnList = ColumnConfiguration.getTotalColumnList(cvId);

			for (int k = 0; k < __totalColmnList.size(); k++) {
				HashMap ht = (HashMap) __totalColmnList.get(k);
				Boolean isUniqueColumn = (Boolean) ht.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					copyObjectViewModel.setUniqueColumnMap(ht);
				}
				Boolean isUniqueDisplayColumn = (Boolean) ht.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					copyObjectViewModel.setUniqueDisplayColumnMap(ht);
				}

			}
			String domainName = popupReqParams.getDomainName();
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
			String searchTxt = popupReqParams.getSearchTxt();
			Long loginId = popupReqParams.getLoginId();

			// Contains match: "ann" becomes *ann*, and empty text becomes * for all users in
			// scope.
			if (!searchTxt.equals("")) {
				searchTxt = "*" + searchTxt + "*";
			} else {
				searchTxt = "*";
			}

			// A refresh flag of "true", in any case, resyncs the domain's user data first. The
			// flag must not be null here.
			if ((popupReqParams.getRefreshFlag()).equalsIgnoreCase("true")) {
				DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "User" });
			}
			int count = 0;
			ArrayList ouList = new ArrayList();
			ouList = HelpdeskUtil.getOUList(domainName, loginId);
			String[] userClass = { "user" };
			// The count covers every match in the OUs, while the list holds only the page starting
			// at the starting index and spanning range entries.
			count = UserHandler.getUserCount(domainName, searchTxt, ouList);
			ArrayList objectList = UserHandler.getUserList(domainName, searchTxt, popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), ouList);
			ArrayList columns = copyObjectViewModel.getColumnList();
			HashMap uniquecolumnMap = copyObjectViewModel.getUniqueColumnMap();
			HashMap uniqueDisplayColumnMap = copyObjectViewModel.getUniqueDisplayColumnMap();
			ArrayList tableData = new ArrayList();
			// Each row holds the unique value, then the unique display value, then one cell per
			// view column in order. With three view columns a row has five cells, and a property
			// the user lacks gives null. A null list leaves the table empty.
			if (objectList != null) {
				for (int i = 0; i < objectList.size(); i++) {
					Properties prop = (Properties) objectList.get(i);
					ArrayList tableRow = new ArrayList();
					String columnName = (String) uniquecolumnMap.get("COLUMN_NAME");
					tableRow.add(prop.getProperty(columnName));
					columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
					tableRow.add(prop.getProperty(columnName));
					for (int index = 0; index < columns.size(); index++) {
						HashMap mapDetails = (HashMap) columns.get(index);
						columnName = (String) mapDetails.get("COLUMN_NAME");
						tableRow.add(prop.getProperty(columnName));
					}
					tableData.add(tableRow);
				}
			}
			copyObjectViewModel.setTableData(tableData);
			copyObjectViewModel.setTotalResultCount(count);
			// Copies the single or multiple selection mode from the PDM found in init.
			copyObjectViewModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams reqParams, DataModel dataModel) {

	}

	@Override
	public void fillSearchDataModel(PopupReqParams reqParams, DataModel dataModel) {

	}

}
