/*
 * Adds, edits and removes rows of the ColumnCustomViewMapping table, where each row links a view
 * to one column id with a visibility code and a display priority. Each method first reads the
 * view's VIEW_ID from ViewIdDetails by matching its VIEWNAME, and then writes mapping rows through
 * the persistence object from CommonUtil. Most methods do nothing when no view has that name. The
 * build-number method runs its blocks only below fixed build thresholds. The webhook method is
 * made of calls to the generic helper that inserts a mapping, or inserts or overwrites one. The
 * class keeps no state apart from a static logger.
 */
package com.adventnet.sym.adsm.common.server.customview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static methods, so callers need no instance and no setup before calling them.
 */
public class ColumnCVMappingFix {

	protected static Logger logger = Logger.getLogger(ColumnCVMappingFix.class.getName());

	/**
	 * Table and column names used by every method below to build rows and criteria.
	 */
	public static final String VIEWID_TABLE = "ViewIdDetails";
	public static final String COLUMN_CVMAPPING_TABLE = "ColumnCustomViewMapping";
	public static final String COLUMN_ID = "COLUMN_ID";
	public static final String VIEW_ID = "VIEW_ID";
	public static final String VISIBLE = "VISIBLE";
	public static final String PRIORITY = "PRIORITY";
	public static final String IS_UNIQUE_DISPLAY_COLUMN = "IS_UNIQUE_DISPLAY_COLUMN";
	public static final String IS_UNIQUE_VALUE_COLUMN = "IS_UNIQUE_VALUE_COLUMN";

	/**
	 * Inserts four mappings for the CopyObjectSelection view in one add call; each row gets
	 * VISIBLE 4 and the next priority in turn.
	 */
	public static void updateColumnCustomViewMapping() throws Exception {

		logger.log(Level.INFO, "Updating unique value display column for manager popup starts");
		DataObject viewDataObj = CommonUtil.getPersistence().get(VIEWID_TABLE,
				new Criteria(Column.getColumn(VIEWID_TABLE, "VIEWNAME"), "CopyObjectSelection", 0));
		if(!viewDataObj.isEmpty()) {
			Row viewRow = viewDataObj.getFirstRow(VIEWID_TABLE);
			Long viewId = (Long)viewRow.get(VIEW_ID);

			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Long[] columns = {1125L, 1126L, 1127L, 1128L};
			// The post-increment at the row's PRIORITY gives the four columns priorities 6, 7, 8
			// and 9 in array order.
			int priorityStart = 6;
			for (int i = 0; i < columns.length; i++) {
				Row row = new Row(COLUMN_CVMAPPING_TABLE);
				row.set(VIEW_ID, viewId);
				row.set(COLUMN_ID, columns[i]);
				row.set(VISIBLE, 4);
				row.set(PRIORITY, priorityStart++);
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObject);
		}
		logger.log(Level.INFO, "Updating additional columns for copy user popup ends");

	}

	/**
	 * Inserts a single mapping, column 38 with VISIBLE 2 and PRIORITY 5, into the
	 * OrchestrationTemplate view if that view exists.
	 */
	public static void updateColumnCVMappingForOrchTemplate() throws Exception {
		logger.log(Level.INFO, "Updating RUN_NOW for Orchestration Template starts");
		DataObject viewDataObj = CommonUtil.getPersistence().get(VIEWID_TABLE,
				new Criteria(Column.getColumn(VIEWID_TABLE, "VIEWNAME"), "OrchestrationTemplate", 0));
		if(!viewDataObj.isEmpty()) {
			Row viewRow = viewDataObj.getFirstRow(VIEWID_TABLE);
			Long viewId = (Long)viewRow.get(VIEW_ID);

			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(COLUMN_CVMAPPING_TABLE);
			row.set(VIEW_ID, viewId);
			row.set(COLUMN_ID, 38l);
			row.set(VISIBLE, 2);
			row.set(PRIORITY, 5);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		logger.log(Level.INFO, "Updating RUN_NOW for Orchestration Template ends");
	}



	/**
	 * Loads two rows in one query: column 71 of LayoutSel and column 621 of BCPC_LAYOUT. It
	 * changes the first to column 70 and deletes the second, then saves both in a single update.
	 */
	public static void updateColumnCustomViewMappingTable() throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable(COLUMN_CVMAPPING_TABLE));

		DataObject viewDataObj = CommonUtil.getPersistence().get(VIEWID_TABLE,
				new Criteria(Column.getColumn(VIEWID_TABLE, "VIEWNAME"), "LayoutSel", 0));
		Row viewRow = viewDataObj.getFirstRow(VIEWID_TABLE);
		Long layoutSelViewID = (Long)viewRow.get(VIEW_ID);
		Criteria crit41 = new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE, VIEW_ID), layoutSelViewID, 0);
		crit41 = crit41.and(new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE, COLUMN_ID), 71, 0));


		viewDataObj = CommonUtil.getPersistence().get(VIEWID_TABLE,
				new Criteria(Column.getColumn(VIEWID_TABLE, "VIEWNAME"), "BCPC_LAYOUT", 0));
		viewRow = viewDataObj.getFirstRow(VIEWID_TABLE);
		Long bcpcLayoutviewID = (Long)viewRow.get(VIEW_ID);

		Criteria crit521 = new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE, VIEW_ID), bcpcLayoutviewID, 0);
		crit521 = crit521.and(new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE, COLUMN_ID), 621, 0));

		// Each half of the OR pairs a view with its own column, so column 621 of LayoutSel, for
		// example, is not selected.
		Criteria crit = crit41.or(crit521);

		query.setCriteria(crit);
		query.addSelectColumn(Column.getColumn(COLUMN_CVMAPPING_TABLE, "*"));
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		if (!dataObj.isEmpty()) {
			// Edits and deletes only mark rows in dataObj; nothing reaches the database until the
			// update call after the loop.
			Iterator it = dataObj.getRows(COLUMN_CVMAPPING_TABLE);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long viewId = (Long) row.get(VIEW_ID);
				if (viewId.equals(layoutSelViewID)) {
					// Column id 71 is replaced by 70
					row.set(COLUMN_ID, 70);
					dataObj.updateRow(row);
				} else if (viewId.equals(bcpcLayoutviewID)) {
					// Column id 621 is removed
					dataObj.deleteRow(row);
				}
			}
			CommonUtil.getPersistence().update(dataObj);
		}
	}

	/**
	 * Each block runs when buildNo is below its threshold, so build 7000 runs both blocks, build
	 * 7500 runs only the LayoutSel block, and build 8010 or later only logs.
	 */
	public static void updateColumnCustomViewMapping(int buildNo) throws Exception {

		logger.log(Level.INFO, "Updating updateColumnCustomViewMapping started");
		Persistence persistence = CommonUtil.getPersistence();

		if(buildNo < 7240) {
			logger.log(Level.INFO, "Adding column for Create Bulk User in API in ColumnCustomViewMapping has started");
			DataObject viewDataObj = persistence.get(VIEWID_TABLE,
					new Criteria(Column.getColumn(VIEWID_TABLE, "VIEWNAME"), "BUC_API_LAYOUT", 0));
			if(!viewDataObj.isEmpty()) {
				DataObject addDo = CommonUtil.getPersistence().constructDataObject();
				Row viewRow = viewDataObj.getFirstRow(VIEWID_TABLE);
				Long viewId = (Long)viewRow.get(VIEW_ID);
				// Fourteen column ids; the priority counter starts at 9, so they get priorities 9
				// through 22 in list order, all with LOGIN_ID 1, VISIBLE 2 and both unique flags
				// false.
				ArrayList<Long> columnIds = new ArrayList<>(Arrays.asList(606L,607L,614L,615L,619L,626L,627L,628L,629L,630L,631L,632L,633L,634L));
				Long priority = 9L;
				for(Long columnID : columnIds) {
					Row row = new Row(COLUMN_CVMAPPING_TABLE);
					row.set("LOGIN_ID",1L);
					row.set(VIEW_ID, viewId);
					row.set(COLUMN_ID, columnID);
					row.set(VISIBLE, 2);
					row.set(PRIORITY, priority++);
					row.set("IS_UNIQUE_VALUE_COLUMN", false);
					row.set("IS_UNIQUE_DISPLAY_COLUMN", false);
					addDo.addRow(row);
				}
				if(!addDo.isEmpty()) {
					CommonUtil.getPersistence().add(addDo);
				}
			}

			// For the O365UserObjectId view, loads the mappings for columns 731 and 703 and moves
			// the unique-display flag from 731 to 703.
			viewDataObj = CommonUtil.getPersistence().get(VIEWID_TABLE,
					new Criteria(Column.getColumn(VIEWID_TABLE, "VIEWNAME"), "O365UserObjectId", 0));
			if(!viewDataObj.isEmpty()) {
				Row viewRow = viewDataObj.getFirstRow(VIEWID_TABLE);
				Long viewID = (Long)viewRow.get(VIEW_ID);
				Long[]  columnIds = new Long[]{731L,703L};
				SelectQuery query = new SelectQueryImpl(Table.getTable(COLUMN_CVMAPPING_TABLE));
				Criteria crit = new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE,VIEW_ID),viewID, 0);
				// The array holds both column ids, so one query returns the rows for both columns
				// of this view.
				crit = crit.and(new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE,COLUMN_ID),columnIds, 8));
				query.setCriteria(crit);
				query.addSelectColumn(Column.getColumn(COLUMN_CVMAPPING_TABLE, "*"));
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				if (!dataObj.isEmpty()) {
					Iterator<?> it = dataObj.getRows(COLUMN_CVMAPPING_TABLE);
					while (it.hasNext()) {
						Row row = (Row) it.next();
						Integer columnId = (Integer) row.get(COLUMN_ID);
						// columnId is unboxed for these comparisons, so each row must have a
						// COLUMN_ID value.
						if (columnId == 731) {
							row.set(IS_UNIQUE_DISPLAY_COLUMN, false);
							dataObj.updateRow(row);
						} else if (columnId == 703) {
							row.set(IS_UNIQUE_DISPLAY_COLUMN, true);
							dataObj.updateRow(row);
						}
					}
					CommonUtil.getPersistence().update(dataObj);
				}
			}
			logger.log(Level.INFO, "Adding column for Create Bulk User in API in ColumnCustomViewMapping has ended");
		} 
		if(buildNo < 8010) {
			
			// Add column 1066 to the LayoutSel view and move column 73 to priority 4
			
			DataObject viewDataObj = persistence.get(VIEWID_TABLE, new Criteria(Column.getColumn(VIEWID_TABLE, "VIEWNAME"), "LayoutSel", 0));
			
			if (!viewDataObj.isEmpty()) {
				
				Row viewRow = viewDataObj.getFirstRow(VIEWID_TABLE);
				Long viewId = (Long) viewRow.get(VIEW_ID);
				
				// Loads all mappings of the view once; the lookups for columns 1066 and 73 below
				// search this in-memory set instead of running new queries.
				DataObject updateDO = persistence.get(COLUMN_CVMAPPING_TABLE, new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE, VIEW_ID), viewId, 0));
				
				// If the view has no mappings at all, column 1066 is not added and no priority
				// changes.
				if (!updateDO.isEmpty()) {
					
					Row existingRow = updateDO.getRow(COLUMN_CVMAPPING_TABLE, new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE, COLUMN_ID), 1066, 0));
					// Checking for an existing 1066 row means that running this block again does
					// not add a second row.
					if (existingRow == null) {
						Row newRow = new Row(COLUMN_CVMAPPING_TABLE);
						newRow.set("LOGIN_ID", 1L);
						newRow.set(VIEW_ID, viewId);
						newRow.set(COLUMN_ID, 1066);
						newRow.set(VISIBLE, 2);
						newRow.set(PRIORITY, 3);
						newRow.set(IS_UNIQUE_VALUE_COLUMN, false);
						newRow.set(IS_UNIQUE_DISPLAY_COLUMN, false);
						
						updateDO.addRow(newRow);
					}
					
					existingRow = updateDO.getRow(COLUMN_CVMAPPING_TABLE, new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE, COLUMN_ID), 73, 0));
					if (existingRow != null) {
						existingRow.set(PRIORITY, 4);
						updateDO.updateRow(existingRow);
					}
					
					// One write saves both the new 1066 row and the new priority of column 73.
					DataAccess.update(updateDO);
				}
				
			}			
		}
		logger.log(Level.INFO, "completed updateColumnCustomViewMapping");
	}

	/**
	 * Passes false for isUpdate, so an existing mapping for the column stays as it is and only a
	 * missing one is inserted.
	 */
	public static void updateColumnCustomViewMapping(String viewName, Long columnId, int visibility, int priority) throws Exception {
		updateColumnCustomViewMapping(viewName, columnId, visibility, priority, false);
	}

	/**
	 * Inserts the mapping for columnId into the named view when it is missing. When it exists and
	 * isUpdate is true, its visibility and priority are overwritten; otherwise the call changes
	 * nothing. For example, ("Audit", 806, 2, 10, true) on an existing row sets VISIBLE 2 and
	 * PRIORITY 10.
	 */
	public static void updateColumnCustomViewMapping(String viewName, Long columnId, int visibility, int priority, boolean isUpdate) throws Exception {

		logger.log(Level.INFO, "Updating updateColumnCustomViewMapping started");
		DataObject dataObj = CommonUtil.getPersistence().get(VIEWID_TABLE,
				new Criteria(Column.getColumn(VIEWID_TABLE, "VIEWNAME"), viewName, 0));
		if(!dataObj.isEmpty()) {
			Row viewRow = dataObj.getFirstRow(VIEWID_TABLE);
			Long viewId = (Long)viewRow.get(VIEW_ID);
			DataObject addDo = CommonUtil.getPersistence().constructDataObject();
			Criteria criteria = new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE,VIEW_ID),viewId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(COLUMN_CVMAPPING_TABLE,COLUMN_ID),columnId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(COLUMN_CVMAPPING_TABLE, criteria);
			// The same criteria pick the matching row out of the fetched set; null means the view
			// has no mapping for this column yet.
			Row row = dataObject.getRow(COLUMN_CVMAPPING_TABLE, criteria);
			if(row == null){
				// New rows set only VIEW_ID, COLUMN_ID, VISIBLE and PRIORITY, unlike the rows from
				// the build-number method.
				Row newRow = new Row(COLUMN_CVMAPPING_TABLE);
				newRow.set(VIEW_ID, viewId);
				newRow.set(COLUMN_ID, columnId);
				newRow.set(VISIBLE, visibility);
				newRow.set(PRIORITY, priority);
				addDo.addRow(newRow);
			}else if(isUpdate){
				row.set(VISIBLE, visibility);
				row.set(PRIORITY, priority);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				logger.log(Level.INFO, "Row updated for viewId: "+viewId+" viewName: "+viewName);
			}
			// addDo gets a row only on the insert branch, so this add runs only when the mapping
			// was missing.
			if(!addDo.isEmpty()){
				CommonUtil.getPersistence().add(addDo);
				logger.log(Level.INFO, "Row added for viewId: "+viewId+" viewName: "+viewName);
			}
		}
		logger.log(Level.INFO, "Updating updateColumnCustomViewMapping ended");
	}

	/**
	 * The two Audit calls differ: column 860 is only inserted if missing, while column 806 is also
	 * overwritten to VISIBLE 2 and PRIORITY 10 if it already exists.
	 */
	public static void updateColumnCVMappingForWebhookBranch() throws Exception{
		updateColumnCustomViewMapping("WebhookTemplate", 973l, 2, 3);
		updateColumnCustomViewMapping("Audit", 860l, 2, 9);
		updateColumnCustomViewMapping("Audit", 806l, 2, 10, true);
	}
}
