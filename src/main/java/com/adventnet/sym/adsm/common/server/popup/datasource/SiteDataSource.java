/*
 * Fills a popup's table view with the sites of one forest, read from the ADSMForestSites table and
 * filtered, paged and sorted by site name. fillTableDataModel drives the work: it calls init,
 * honours an optional "siteAllowed" flag, loads the column layout, resolves the domain and forest,
 * can refresh stored site details, and then gets a count and one page of rows through getCount and
 * getSiteList. init fills the request and popup-model fields that getCriteria and getSiteList
 * later read, so it must run first. The tree, add-remove and search fill methods are empty, so
 * this source fills only the table view.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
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

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SiteDataSource implements FillDataModel {

	/**
	 * Starts at 1 and is replaced by the request's model id whenever init runs.
	 */
	private Long   pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;

	/**
	 * Stores the request and looks up the popup data model kept by the shared singleton for this
	 * popup and login, so later helpers read the same state without it being passed in.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}

	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
	}

	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
	}

	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
	}

	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

		Connection conn = null;
		DataSet ds = null;
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		// Runs init on every fill, so the fields describe the current request and not an earlier
		// one.
		init(popupReqParams);

		try {
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			// When the inputs carry siteAllowed=false, the model gets an empty table, a total of 0
			// and a localized access-denied message, and the method returns before any query. A
			// missing key lets the request go on.
			if (inputParamsMap != null && inputParamsMap.has("siteAllowed")) {
				Boolean isAllowed = inputParamsMap.getBoolean("siteAllowed");
				if (!isAllowed) {
					popupTableModel.setTableData(new ArrayList());
					popupTableModel.setTotalResultCount(0);
					popupReqParams.setCustomMessage(popupReqParams.getRb().getString("client.reports.ReportMgmtHandler.access_denied"));
					return;
				}
			}
			// The column view is looked up under the admin login id, not the requesting login, so
			// every caller gets the same layout.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));

			//set unique column details
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			// Each column entry flagged as the unique value column or the unique display column is
			// handed to the matching setter, in list order.
			for (int k = 0; k < totalColumn.size(); k++) {
				HashMap map = (HashMap)totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			ArrayList rowSel = new ArrayList();
			ArrayList column = popupTableModel.getColumnList();
			
			// If DomainUtil gives no domain name for the request's value, that value is used as
			// the domain name and its naming context is derived from it.
			String domainDN = popupReqParams.getDomainName();
			String domainName = DomainUtil.getDomainName(domainDN);
			if (domainName == null) {
				domainName = domainDN;
				domainDN = DomainUtil.getDefaultNamingContext(domainName);
			}
			Criteria criteria = getCriteria(column);
			Long forestId = ForestHandler.getForestId(domainName);
			// The flag is compared without regard to case, so "TRUE" also triggers a refresh. The
			// refresh runs before the count and page queries, so both see the updated site rows.
			if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true"))
				{
				ForestHandler.updateSiteDetails(domainName,DelegationUtil.ADMIN_LOGIN_ID,forestId);
				}
			// The count uses the same forest and search criteria as the page query, so the
			// reported total matches the filtered list and not just one page.
			int  count = getCount(forestId, criteria);
			DataObject dataObj = getSiteList(forestId,this.popupReqParams.getStartingIndex(), this.popupReqParams.getRange(), criteria);
			popupTableModel.setTableDataWithDO(dataObj, "ADSMForestSites");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Restricts rows to the forest id, ANDs in the search criteria when there is any, and sorts by
	 * SITE_NAME in the direction taken from the request. A start index of -1 skips the range and
	 * returns all matching rows. Returns null if the query throws.
	 */
	private DataObject getSiteList(final Long forestId, final int startIndex, final int numOfObjects, Criteria crit) {
		DataObject dataObj = null;
		try {
			String tableName = "ADSMForestSites";
			Criteria c = new Criteria(Column.getColumn("ADSMForestSites", "FOREST_ID"), forestId, 0);
			if (crit != null) {
				c = c.and(crit);
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.setCriteria(c);
			sq.addSortColumn(new SortColumn(tableName, "SITE_NAME", popupReqParams.getisAscDesc()));
			if (startIndex != -1) {
				sq.setRange(new Range(startIndex, numOfObjects));
			}
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			dataObj = CommonUtil.getPersistence().get(sq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Counts rows with the same filter as getSiteList and reads the first column of the last
	 * result row. The data set and connection are closed in finally on success and on failure.
	 */
	private int getCount(final Long forestId, Criteria crit) {
		Connection conn = null;
		Integer ret = null;
		DataSet ds = null;
		try {
			final String tableName = "ADSMForestSites";
			Criteria c = new Criteria(Column.getColumn("ADSMForestSites", "FOREST_ID"), forestId, 0);
			if (crit != null) {
				c = c.and(crit);
			}

			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.setCriteria(c);

			Column countColumn = Column.getColumn(null, "*");
			sq.addSelectColumn(countColumn.count());

			final RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();

			ds = relationalAPI.executeQuery(sq, conn);
			while (ds.next()) {
				ret = (Integer) ds.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return ret;
	}
	/**
	 * Builds a search filter only when the popup's menu offers SEARCH and the search text is not
	 * empty; otherwise it returns null and callers filter by forest alone. Backslashes are doubled
	 * and the text is wrapped in asterisks, so a\b becomes *a\\b*. One criterion is made per
	 * visible column and all are ORed, so a row matches when any visible column matches.
	 */
	protected Criteria getCriteria(final ArrayList column) {

		Criteria columnSearchCriteria = null;
		if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {

			String searchText = popupReqParams.getSearchTxt();

			if (searchText != null && !(searchText.equals(""))) {
				
				searchText = searchText.replace("\\", "\\\\");
				searchText = "*" + searchText + "*";
				for (int index = 0; index < column.size(); index++) {
					final HashMap mapDetails = (HashMap) column.get(index);
					if (columnSearchCriteria == null) {
						columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2);
					} else {
						columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2));
					}
				}
			}
		}
		return columnSearchCriteria;
	}
}
