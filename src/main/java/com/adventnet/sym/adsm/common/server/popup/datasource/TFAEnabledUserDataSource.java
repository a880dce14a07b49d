/*
 * Fills a popup table with the users whose two-factor enrollment row has IS_ENROLLED true,
 * filtered by a full-name pattern and paged. fillTableDataModel runs init, loads the column layout
 * and unique-column maps onto the model, builds the name pattern, and then calls
 * getTFAEnrolledUserCount for the total and getTFAEnrolledUserList for the rows. The list method
 * reads the column list and unique maps back from the model, so they must be set first. Each row
 * holds the unique value, the unique display value and then one cell per visible column, where an
 * "action" column becomes a Remove link that is kept out of HTML escaping.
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
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Popup data source listing the users enrolled for two-factor authentication.
 */

public class TFAEnabledUserDataSource implements FillDataModel {
	
	/**
	 * Starts at 1 and is replaced by the request's model id in init.
	 */
	protected Long pdmId = 1l;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;

	/**
	 * Stores the request and the popup data model looked up from the shared singleton.
	 * fillTableDataModel reads pdmObject afterwards, so this call must come first.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);  
	}

	/**
	 * The following method gets the data from the database and fills in the DataModel
	 * This method should be available in all DataSource classes.
	 * @return  void.
	 * @param           PopupReqParams
	 * @param           DataModel
	 */
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection conn = null;
		DataSet ds = null;
		init(popupReqParams);

		//Setting table column details
		try {
			// Selection type is set to 0 at the start and is replaced from the popup model only at
			// the end. If a step in between throws, it stays 0.
			popupTableModel.setIsSingleOrMultiple(0);
			ResourceBundleMgr rsMgr = ResourceBundleMgr.getInstance();
			AdventNetResourceBundle rb = rsMgr.getBundle();
			
			/**Get Column Details*/
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			// The column view is fetched under the admin login id, so all callers see the same
			// columns.
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			
			//set unique column details
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			// getTFAEnrolledUserList later reads these unique maps from the model to build the
			// first two cells of each row, so this loop must run before it.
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
			
			//Get data from  database
			String searchTxt = popupReqParams.getSearchTxt();
			// An empty search text becomes "*" so every enrolled user matches. Any other text is
			// wrapped, so "ann" becomes "*ann*" and matches names containing it.
			if(!searchTxt.equals("")) {
				searchTxt = "*" + searchTxt + "*";
			}
			else {
				searchTxt = "*";
			}
			// The count and the page use the same pattern, so the total reflects the whole
			// filtered set while the list holds one page.
			Integer count = getTFAEnrolledUserCount(searchTxt);
			ArrayList objectList = getTFAEnrolledUserList(popupTableModel, searchTxt, popupReqParams.getStartingIndex(), popupReqParams.getRange());

			popupTableModel.setTableData(objectList);
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
	}

	/**
	 * The following method does nothing. It has to be implemented though.
	 * It is just a dummy. It is to be there in all DataSource classes
	 * @return  void.
	 * @param           PopupReqParams
	 * @param           DataModel
	 */
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
	}

	/**
	 * The following method does nothing. It has to be implemented though.
	 * It is just a dummy. It is to be there in all DataSource classes
	 * @return  void.
	 * @param           PopupReqParams
	 * @param           DataModel
	 */
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
	}

	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
	}

	/**
	 * Counts enrolled users whose full name matches the pattern. The count starts at 0, so 0 is
	 * returned when the query fails. It reads the first column of the last result row, and the
	 * data set and connection are closed in finally.
	 */
	private Integer getTFAEnrolledUserCount(final String searchTxt) {
		Connection conn = null;
		DataSet ds = null;
		Integer count = 0;
		try {
			final String tableName = "ADSTFAEnrollment";
			//Criteria to get is_enrolled = true
			Criteria c = new Criteria(Column.getColumn(tableName, "IS_ENROLLED"), Boolean.valueOf(true), 0);
			c = c.and(new Criteria(Column.getColumn("AaaUser", "FULL_NAME"), searchTxt, 2, false));
			//Criteria to join AaaUser and ADSTFAEnrollment to get FULL_NAME
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			// Joins on USER_ID so the FULL_NAME criterion on AaaUser can apply to enrollment rows.
			query.addJoin(new Join(tableName, "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));

			if (c != null) {
				query.setCriteria(c);
			}
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, conn);

			while (ds.next()) {
				count = (Integer) ds.getValue(1);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return count;
	}
	
	/**
	 * Static, but it relies on the model already holding its column list and both unique-column
	 * maps. It returns one list per user row. Rows added before an exception are kept, and the
	 * list is empty if nothing was read.
	 */
	public static ArrayList getTFAEnrolledUserList(PopupTableDataModel popupTableModel, String searchTxt, Integer startingIndex, Integer range) {
		Connection conn = null;
		DataSet ds = null;
		ArrayList objectList = new ArrayList();
		AdventNetResourceBundle rb;

		try {
			ResourceBundleMgr rsMgr = ResourceBundleMgr.getInstance();
			rb = rsMgr.getBundle();
			ArrayList toBeExcludeEscapeHtmlColumnIndexes = new ArrayList();
			final ArrayList columns = popupTableModel.getColumnList();
			final HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
			final HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
			final String tableName = "ADSTFAEnrollment";
			//Criteria to get is_enrolled = true
			Criteria c = new Criteria(Column.getColumn(tableName, "IS_ENROLLED"), Boolean.valueOf(true), 0);
			c = c.and(new Criteria(Column.getColumn("AaaUser", "FULL_NAME"), searchTxt, 2, false));
			//Criteria to join table1 to table2
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addJoin(new Join(tableName, "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));
			// The provider-modes join supplies MODE_DISPLAY_NAME, which only the list query
			// selects.
			query.addJoin(new Join(tableName, "ADSTFAProviderModes", new String[] {"MODE_ID"}, new String[] {"MODE_ID"}, 2));
			if (c != null) {
				query.setCriteria(c);
			}
			// Cells are later read from the result by column name, so configured column names are
			// looked up among these selected columns.
			query.addSelectColumn(Column.getColumn(tableName, "USER_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "MODE_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "IS_ENROLLED"));
			query.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "MODE_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			// Always ascending by full name, whatever sort direction the request carries.
			query.addSortColumn(new SortColumn("AaaUser","FULL_NAME",true));	//sort by using FULL_NAME
			// A starting index of -1 means no range, so all matching users are returned.
			if(startingIndex != -1){
				query.setRange(new Range(startingIndex,range));
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query,conn);

			while (ds.next()) {
				final ArrayList tableRow = new ArrayList();
				// Row layout: cell 0 is the unique value, cell 1 is the unique display value, and
				// visible columns follow from cell 2.
				String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
				tableRow.add(ds.getValue(columnName));

				columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
				tableRow.add(ds.getValue(columnName));
				for (int index = 0; index < columns.size(); index++) {
					final HashMap mapDetails = (HashMap) columns.get(index);
					columnName = (String) mapDetails.get("COLUMN_NAME");
					if(columnName.equalsIgnoreCase("action")){
						// The link passes this row's USER_ID to a client-side script, and its
						// label comes from the resource bundle. With the action column at visible
						// index 3, the link sits in row cell 5, which is why index+2 is recorded.
						tableRow.add("<a class=\"greenlinktxt\" href=\"javascript:TFASelfConfig.deleteTFAEnabledUsers('"+ ds.getValue("USER_ID") + "','false')\" alt=\"Remove\">"+ rb.getString("admp.common.text.remove") + "</a>");
						// The contains check records each index once, even though it is met on
						// every row.
						if(!toBeExcludeEscapeHtmlColumnIndexes.contains(index+2)){
							toBeExcludeEscapeHtmlColumnIndexes.add(index+2);
						}
					}
					else{
						tableRow.add(ds.getValue(columnName));
					}
				}
				// The same list is set after each row, so once the loop ends the model holds every
				// excluded index.
				popupTableModel.setToBeExcludeEscapeHtmlColumnIndexes(toBeExcludeEscapeHtmlColumnIndexes);
		        objectList.add(tableRow);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return objectList;
	}
}
