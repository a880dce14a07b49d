/*
 * Fills popup selection dialogs with directory groups for a requester, as either a paged table or
 * search results. Each fill method calls init to load the popup definition. It then reads the
 * "GroupsList" column view, records the unique value and unique display columns, and works out the
 * requester's OU scope. Next it builds a Criteria through getCriteria and asks GroupHandler for a
 * total count and one page of group rows. getCriteria reads pdmObject and popupReqParams set by
 * init, and isExcludeChildOu set just before it, so that order must hold.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupSearchDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupDataSourceForRequester implements FillDataModel {

	/**
	 * Starts at 1 but init replaces it with the PDM id from each request.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	/**
	 * Instance state shared between a fill method and getCriteria; decides whether OU matching is
	 * exact or suffix-based.
	 */
	protected Boolean isExcludeChildOu = false;

	/**
	 * Looks up the popup selection by popup id and login id, then its PDM by pdmId; getCriteria
	 * and the final setIsSingleOrMultiple depend on pdmObject set here.
	 */
	public void init(PopupReqParams popupReqParams) {

		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance()
				.getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}

	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;

		Connection connection = null;
		DataSet dataSet = null;

		init(popupReqParams);

		try {
			// The column view is looked up under the admin login id rather than the request's
			// login id, so every requester gets the same columns.
			Long cvId = ColumnConfiguration.getCVId("GroupsList", DelegationUtil.ADMIN_LOGIN_ID);

			System.out.println("GroupDataSourceForRequester" + cvId);
			ArrayList column = ColumnConfiguration.getViewColumnList(cvId);
			popupTableModel.setColumnList(column);
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			HashMap map = null;

			// Every column map must carry both flags, because a missing one unboxes from null and
			// throws, ending the fill at the catch below.
			for (int k = 0; k < totalColumn.size(); k++) {
				map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}

			column = popupTableModel.getColumnList();
			String searchTxt = popupReqParams.getSearchTxt();
			String defaultNamingContext = popupReqParams.getDomainName();
			Long loginId = popupReqParams.getLoginId();

			String domainName = DomainUtil.getDomainName(defaultNamingContext);

			// Must be set before getCriteria, which chooses the OU criterion from this flag.
			isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
			ArrayList ouList = new ArrayList();
			ouList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);

			Criteria criteria = getCriteria(column, ouList);

			// Table search matches anywhere in the value: "sales" becomes "*sales*", while empty
			// text becomes "*" and matches every group.
			if (!searchTxt.equals("")) {
				searchTxt = "*" + searchTxt + "*";
			} else {
				searchTxt = "*";
			}

			// The count is taken with the raw naming context, while the page below uses the
			// resolved domain name; both share the same criteria and OU list so the total agrees
			// with the pages.
			int count = GroupHandler.getGroupsCount(defaultNamingContext, searchTxt, null, null, loginId, ouList,
					popupReqParams.getRefreshFlag(), null, criteria, true);

			// Fetches only the rows from the starting index for the requested range.
			DataObject dataObj = GroupHandler.getGroupsProps(domainName, searchTxt, null, null,
					popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria, loginId, ouList, true);
			popupTableModel.setTableDataWithDO(dataObj, "ADSMGroupGeneralDetails");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

	}

	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}

	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}

	/**
	 * Combines an optional text match with an OU restriction. Example: search text "adm" with
	 * visible columns A and B gives (A "adm*" OR B "adm*") AND the OU criterion. Returns null when
	 * neither part applies, meaning no filter.
	 */
	protected Criteria getCriteria(ArrayList column, ArrayList ouList) {
		Criteria crit = null;
		Long loginId = null;
		try {

			ArrayList menuItemList = pdmObject.getMenuItemList();
			// Text filtering applies only when the popup definition offers the SEARCH menu item.
			if (menuItemList.contains(PopupSelectionConstants.SEARCH)) {
				Criteria search = null;
				String searchTxt = popupReqParams.getSearchTxt();
				if (searchTxt != null && !searchTxt.equals("")) {
					// Only a trailing wildcard is added here, so column matching is prefix-style
					// even for table fills.
					searchTxt = searchTxt + "*";
					// Match the search text against any of the visible columns
					for (int index = 0; index < column.size(); index++) {
						HashMap mapDetails = (HashMap) column.get(index);
						if (search == null) {
							search = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"),
									(String) mapDetails.get("COLUMN_NAME")), searchTxt, 2);
						} else {
							search = search.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"),
									(String) mapDetails.get("COLUMN_NAME")), searchTxt, 2));
						}
					}
					if (crit == null) {
						crit = search;
					} else {
						crit = crit.and(search);
					}
				}
			}

			loginId = popupReqParams.getLoginId();

			String defaultNamingContext = popupReqParams.getDomainName();
			String domainName = DomainUtil.getDomainName(defaultNamingContext);

			// An empty or null OU list adds no OU restriction.
			if (ouList != null && !ouList.isEmpty()) {
				Criteria ouCrit = null;
				// Exact OU matching keeps only groups directly in the listed OUs; otherwise
				// ends-with matching also admits groups whose OU value ends with a listed OU, such
				// as those in child OUs.
				if (isExcludeChildOu) {
					ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMGroupGeneralDetails", ouList);
				} else {
					ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMGroupGeneralDetails", ouList);
				}

				if (crit == null) {
					crit = ouCrit;
				} else {
					crit = crit.and(ouCrit);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return crit;
	}

	/**
	 * Same flow as fillTableDataModel, but the search is prefix-style and the rows go into a
	 * search model.
	 */
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel iDataModel) {

		PopupSearchDataModel popupSearchModel = (PopupSearchDataModel) iDataModel;

		Connection connection = null;
		DataSet dataSet = null;

		init(popupreqparams);

		try {

			ResourceBundleMgr.getInstance().getBundle();
			Long cvId = ColumnConfiguration.getCVId("GroupsList", DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList column = ColumnConfiguration.getViewColumnList(cvId);
			popupSearchModel.setColumnList(column);
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			HashMap map = null;
			for (int k = 0; k < totalColumn.size(); k++) {
				map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupSearchModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupSearchModel.setUniqueDisplayColumnMap(map);
				}
			}

			column = popupSearchModel.getColumnList();
			String searchTxt = popupreqparams.getSearchTxt();
			String defaultNamingContext = popupreqparams.getDomainName();
			Long loginId = popupreqparams.getLoginId();

			String domainName = DomainUtil.getDomainName(defaultNamingContext);

			isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
			ArrayList ouList = new ArrayList();
			ouList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);

			Criteria criteria = getCriteria(column, ouList);

			// Example: "sales" becomes "sales*", matching values that start with it; empty text
			// becomes "*".
			if (!searchTxt.equals("")) {
				searchTxt = searchTxt + "*";
			} else {
				searchTxt = "*";
			}

			int count = GroupHandler.getGroupsCount(defaultNamingContext, searchTxt, null, null, loginId, ouList,
					popupreqparams.getRefreshFlag(), null, criteria, true);

			DataObject dataObj = GroupHandler.getGroupsProps(domainName, searchTxt, null, null,
					popupreqparams.getStartingIndex(), popupreqparams.getRange(), criteria, loginId, ouList, true);
			popupSearchModel.setSearchDataWithDO(dataObj, "ADSMGroupGeneralDetails");
			popupSearchModel.setTotalResultCount(count);
			// Single or multiple selection comes from the popup definition loaded in init.
			popupSearchModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

}
