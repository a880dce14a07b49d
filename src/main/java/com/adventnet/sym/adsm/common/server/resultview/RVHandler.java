/*
 * Builds result-view data for the web layer from the configuration rows in a DataObject. For a
 * request, a DataSource class chosen by view id is created reflectively and initialised. An
 * IDataModel class chosen by view-model id is then created, and RVFillManager copies the table
 * data into it, so initDataSource must run before the fill. Other methods read summary-filter and
 * sub-tab rows to build dashboard counts and export view descriptions. Each public method catches
 * Exception, prints the stack trace and returns what it had built so far: null, an empty object or
 * a partial collection.
 */
package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RVHandler {
	static Logger logger = Logger.getLogger("ReportLogger");

	/**
	 * Returns null if class lookup, instantiation, initialisation or filling throws. Both class
	 * names are trimmed, and each class needs an accessible no-argument constructor for
	 * newInstance.
	 */
	public static IDataModel getDataModel(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject rvDO, boolean isForExport, boolean isForScheduler) {
		IDataModel dataModel = null;
		try {
			Integer viewId = reqParams.getRvId();
			String className = RVUtil.getClassNameForRVId(rvDO, viewId);
			DataSource rvDS = (DataSource) Class.forName(className.trim()).newInstance();
			rvDS.initDataSource(rb, reqParams, rvDO, isForExport, isForScheduler);
			className = RVUtil.getClassNameForViewModelId(reqParams.getViewModelId());
			dataModel = (IDataModel) Class.forName(className.trim()).newInstance();
			RVFillManager(rvDS, dataModel, reqParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataModel;
	}

	/**
	 * Acts only when the model is a SelectionTableModel; any other model is returned untouched.
	 * The data source must then be a TableDataSource, or the cast throws ClassCastException into
	 * the caller's catch. The sort column and sort order come from the request, not from the data
	 * source.
	 */
	public static void RVFillManager(DataSource dataSource, IDataModel dataModel, RVReqParams reqParams) {

		if (dataModel instanceof SelectionTableModel) {
			TableDataSource tableDataSource = (TableDataSource) dataSource;
			SelectionTableModel tableDataModel = (SelectionTableModel) dataModel;
			tableDataModel.setTableData(tableDataSource.getTableData());
			tableDataModel.setColumnList(tableDataSource.getColumnList());
			tableDataModel.setMulitpleValuesSids(tableDataSource.getMulitpleValuesSids());
			tableDataModel.setDetails(tableDataSource.getDetails());
			tableDataModel.setUniqueColIdentityMap(tableDataSource.getUniqueColIdentityMap());
			tableDataModel.setTotalResultCount(tableDataSource.getTotalResultCount());
			tableDataModel.setUniqueId(tableDataSource.getUniqueId());
			tableDataModel.setSortColumnId(reqParams.getSortAttribId());
			tableDataModel.setSortColumnOrder(reqParams.isSortOrder());
		}
	}

	/**
	 * Walks every sub-tab row of rvId, then every summary filter of that tab, adding one
	 * {filterId, count} object per filter. For example, two tabs with 3 and 1 filters give 4
	 * entries. Counts are taken against the result table named by reportId.
	 */
	public static JSONArray getSummaryDashBoardDetails(JSONObject reqParam, DataObject rvDO) {
		JSONArray summaryDetails = new JSONArray();
		JSONObject dashBoardDetails = null;
		try {
			Integer reportId = reqParam.getInt("reportId");
			String resultTablename = RVUtil.getReportColumnValue(reportId, "RESULT_TABLE_NAME");
			Iterator summaryItr1 = rvDO.getRows("ADSMRVSubTabConfiguration", new Criteria(Column.getColumn("ADSMRVSubTabConfiguration", "RV_ID"), reqParam.getInt("rvId"), 0));
			while (summaryItr1.hasNext()) {
				Row row = (Row) summaryItr1.next();
				Integer tabId = (Integer) row.get("RV_TAB_ID");
				Iterator innerItr = rvDO.getRows("ADSMSummaryFilter", new Criteria(Column.getColumn("ADSMSummaryFilter", "RV_TAB_ID"), tabId, 0));
				while (innerItr.hasNext()) {
					Row filtersRow = (Row) innerItr.next();
					Integer filterId = (Integer) filtersRow.get("FILTER_ID");
					Long filterFlagId = (Long) filtersRow.get("FILTER_CRITERIA_ID");
					dashBoardDetails = new JSONObject();
					// The stored FILTER_CRITERIA_ID is first resolved to its flag value, and that
					// value, not the id, is what the count query receives.
					long filterCriterFlagValue = SummaryViewQueryHandler.getFilterCriteriaFlagId(rvDO, filterFlagId);
					dashBoardDetails.put("filterId", filterId);
					dashBoardDetails.put("count", SummaryViewQueryHandler.getFilterCriteriaCount(filterId, reqParam, resultTablename, filterCriterFlagValue));
					summaryDetails.put(dashBoardDetails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return summaryDetails;
	}

	/**
	 * This overload and the next form a chain: this one passes isIntersect=false, and the next
	 * passes isRV=true. The default call therefore lists non-intersect views whose IS_EXPORT
	 * equals true.
	 */
	public static ArrayList<Hashtable<String, Object>> getViewsListForExport(DataObject rvcDataObject, AdventNetResourceBundle rb)
	{
		ArrayList<Hashtable<String, Object>> exportViewsList = new ArrayList<Hashtable<String, Object>>();
		try{
			exportViewsList = getViewsListForExport(rvcDataObject, rb, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return exportViewsList;
	}
	public static ArrayList<Hashtable<String, Object>> getViewsListForExport(DataObject rvcDataObject, AdventNetResourceBundle rb, Boolean isIntersect)
	{
		ArrayList<Hashtable<String, Object>> exportViewsList = new ArrayList<Hashtable<String, Object>>();
		try{
			exportViewsList = getViewsListForExport(rvcDataObject, rb, isIntersect, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		return exportViewsList;
	}
	public static ArrayList<Hashtable<String, Object>> getViewsListForExport(DataObject rvcDataObject, AdventNetResourceBundle rb, boolean isIntersect, Boolean isRV) {
		ArrayList<Hashtable<String, Object>> exportViewsList = new ArrayList<Hashtable<String, Object>>();
		try {
			Hashtable<String, Object> viewConfig = new Hashtable<String, Object>();
			//Getting Result Views
			Iterator summaryItr = rvcDataObject.getRows("ADSMSummaryFilter", new Criteria(Column.getColumn("ADSMSummaryFilter", "IS_EXPORT"), isRV, 0));
			while (summaryItr.hasNext()) {
					Row filtersRow = (Row) summaryItr.next();
					viewConfig = new Hashtable<String, Object>();
					Integer filterId = (Integer) filtersRow.get("FILTER_ID");
					Long filterFlagId = (Long) filtersRow.get("FILTER_CRITERIA_ID");
					String filterName = (String) filtersRow.get("FILTER_NAME");
					Integer viewModelId = (Integer) filtersRow.get("VIEW_MODEL_ID");

					//Skip views whose intersect flag doesn't match the requested one
					DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMRVToQueryMapping", new Criteria(Column.getColumn("ADSMRVToQueryMapping", "FILTER_ID"),filterId,0));
					Row row = dataObj.getFirstRow("ADSMRVToQueryMapping");
					// Keeps a filter only when its IS_INTERSECT equals isIntersect; for example,
					// isIntersect true with a stored false skips the filter. A null IS_INTERSECT
					// fails on unboxing and ends the whole loop, so only the views collected up to
					// that point are returned.
					if(isIntersect ? !((Boolean)row.get("IS_INTERSECT")) : ((Boolean)row.get("IS_INTERSECT"))) {
						continue;
					}
					viewConfig.put("filterId", filterId);
					viewConfig.put("filterName", rb.getString(filterName));
					viewConfig.put("viewModelId", viewModelId);
					viewConfig.put("filterFlagId", filterFlagId);
					viewConfig.put("objectIdList", RVUtil.getObjectIdsList(rvcDataObject, filterId));
					viewConfig.put("TAB_ID", filtersRow.get("RV_TAB_ID"));

					Row rvRow = rvcDataObject.getRow("ADSMRVSubTabConfiguration", new Criteria(Column.getColumn("ADSMRVSubTabConfiguration", "RV_TAB_ID"), filtersRow.get("RV_TAB_ID"), 0));
					viewConfig.put("rvId", rvRow.get("RV_ID"));
					// Hashtable rejects null values, so the header is added only when it is
					// present. Without this check a null header would throw and abort the
					// remaining views.
					if(rvRow.get("EXPORT_HEADER") != null) {
						viewConfig.put("exportPageHeader", rvRow.get("EXPORT_HEADER"));
					}			
					
					exportViewsList.add(viewConfig);

				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exportViewsList;
	}

	/**
	 * Returns MODULE_NAME from the first summary-filter row with this id, or null if the lookup
	 * throws.
	 */
	public static String getCustomViewModuleName(int filterId) {
		String moduleName = null;
		try {
			DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMSummaryFilter", new Criteria(Column.getColumn("ADSMSummaryFilter", "FILTER_ID"), filterId, 0));
			Row r = dataObj.getFirstRow("ADSMSummaryFilter");
			moduleName = (String) r.get("MODULE_NAME");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return moduleName;
	}
	/**
	 * A single-view form of the export list: it takes the sub-tab row for rvId and the filter row
	 * for that tab. Unlike the list version, it does not check IS_EXPORT or IS_INTERSECT, and it
	 * does not add TAB_ID. If a step throws, the map keeps only the keys put so far.
	 */
	public static Hashtable<String,Object> getViewsDetailsForExport(DataObject rvcDataObject,Integer rvId,AdventNetResourceBundle rb)
	{
		Hashtable<String,Object> viewConfig = new Hashtable<String,Object>();
		try{
			Row rvRow = rvcDataObject.getRow("ADSMRVSubTabConfiguration", new Criteria(Column.getColumn("ADSMRVSubTabConfiguration", "RV_ID"), rvId, 0));
			Integer rvTabId = (Integer) rvRow.get("RV_TAB_ID");
			viewConfig.put("rvId", rvRow.get("RV_ID"));
			if(rvRow.get("EXPORT_HEADER") != null) {
				viewConfig.put("exportPageHeader", rvRow.get("EXPORT_HEADER"));				
			}
			Row filtersRow = rvcDataObject.getRow("ADSMSummaryFilter",new Criteria(Column.getColumn("ADSMSummaryFilter", "RV_TAB_ID"),rvTabId,0));
			Integer filterId = (Integer) filtersRow.get("FILTER_ID");
			Long filterFlagId = (Long) filtersRow.get("FILTER_CRITERIA_ID");
			String filterName = (String) filtersRow.get("FILTER_NAME");
			Integer viewModelId = (Integer) filtersRow.get("VIEW_MODEL_ID");
			viewConfig.put("filterId", filterId);
			viewConfig.put("filterName", rb.getString(filterName));
			viewConfig.put("viewModelId", viewModelId);
			viewConfig.put("filterFlagId", filterFlagId);
			viewConfig.put("objectIdList", RVUtil.getObjectIdsList(rvcDataObject,filterId));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return viewConfig;
	}

	/**
	 * Returns JSON with resultRows, columns, multipleValuesSids, count, sortAttribId, tableKey and
	 * the filled IDataModel. The same initialised data source feeds both the JSON and the model,
	 * so initDataSource runs only once.
	 */
	public static JSONObject getDataModelObject(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject rvDO, boolean isForExport, boolean isForScheduler) {
		JSONObject jsonObject = new JSONObject();
		try {
			Integer viewId = reqParams.getRvId();
			String className = RVUtil.getClassNameForRVId(rvDO, viewId);
			DataSource rvDS = (DataSource) Class.forName(className.trim()).newInstance();
			rvDS.initDataSource(rb, reqParams, rvDO, isForExport, isForScheduler);
			TableDataSource tableDataSource = (TableDataSource) rvDS;
			ArrayList columns = tableDataSource.getColumnList();
			Integer sortAttribId = reqParams.getSortAttribId();
			JSONArray columnsJSON = null;
			// This data source reports columns as COLUMN_NAME, DISPLAY_NAME and COLUMN_ID, so they
			// are renamed here to the ATTRIB_* keys used by other views. Search is turned off and
			// the trim size is set to 30 for every column. The sort default picks the first
			// RELATIONAL_TYPE 0 column: once it is set, sortAttribId is no longer -1. For example,
			// types [1,0,0] with ids [5,7,9] select 7.
			if(className.equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.resultview.WAADUserStatusDataSource")){
				 JSONArray attribs = new JSONArray();
				for (int i=0; i < columns.size(); i++) {
					HashMap colDetails = (HashMap) columns.get(i);
					Integer relationalType = (Integer) colDetails.get("RELATIONAL_TYPE");
					if ((relationalType.equals(0)) && (sortAttribId == -1)) {
						sortAttribId = (Integer) colDetails.get("COLUMN_ID");
					}
					JSONObject attrib = new JSONObject();
					attrib.put("ATTRIB_COLUMN_NAME", (String) colDetails.get("COLUMN_NAME"));
					attrib.put("ATTRIB_DISP_NAME", (String) colDetails.get("DISPLAY_NAME"));
					attrib.put("ATTRIB_ID", (Integer) colDetails.get("COLUMN_ID"));
					attrib.put("IAMAPP_ID", (String) colDetails.get(""));
					attrib.put("IS_SORT", (Boolean) colDetails.get("IS_SORT"));
					attrib.put("RELATIONAL_TYPE", relationalType);
					attrib.put("SHOW_SEARCH", false );
					attrib.put("TABLE_NAME", (String) colDetails.get("TABLE_NAME"));
					attrib.put("TRANSFORMER_CLASS", (String) colDetails.get("TRANSFORMER_CLASS"));
					attrib.put("TRIM_SIZE", 30);
					if(((Integer) colDetails.get("COLUMN_ID")).equals(702)){
					attrib.put("EXCLUDE_ESCAPE_HANDLER",true);
					}
					attribs.put(attrib); 
				}
				columnsJSON = attribs;
			}
			else{
			// When the request gives no sort column (-1), the first column with RELATIONAL_TYPE 0
			// is used, by its ATTRIB_ID. If there is no such column, -1 is sent back.
			if (sortAttribId == -1) {
				for (int i = 0; i < columns.size(); i++) {
					HashMap attributeProperties = (HashMap)columns.get(i);
					Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
					if (relationalType.equals(0)) {
						sortAttribId = (Integer) attributeProperties.get("ATTRIB_ID");
						break;
					}
				}
			}

			columnsJSON = FcJSONUtility.listToJSONArray(tableDataSource.getColumnList());
			}
			JSONObject multipleValueSids = FcJSONUtility.mapToJSONObject(tableDataSource.getMulitpleValuesSids());
			Hashtable details = tableDataSource.getDetails();
			// tableKey is the JOIN_TABLE_KEY entry of the source's details table, and it is null
			// when that entry is absent.
			String uniqueColumn = (String)details.get("JOIN_TABLE_KEY");
			jsonObject.put("resultRows", FcJSONUtility.listToJSONArray(tableDataSource.getTableData()));
			jsonObject.put("columns", columnsJSON);
			jsonObject.put("multipleValuesSids", multipleValueSids);
			jsonObject.put("count", tableDataSource.getTotalResultCount());
			jsonObject.put("sortAttribId", sortAttribId);
			jsonObject.put("tableKey", uniqueColumn);
			// The model is filled from the same data source as the JSON, and the model object
			// itself is put in the JSON under iDataModel.
			className = RVUtil.getClassNameForViewModelId(reqParams.getViewModelId());
			IDataModel dataModel = (IDataModel) Class.forName(className.trim()).newInstance();
			RVFillManager(rvDS, dataModel, reqParams);
			jsonObject.put("iDataModel", dataModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
