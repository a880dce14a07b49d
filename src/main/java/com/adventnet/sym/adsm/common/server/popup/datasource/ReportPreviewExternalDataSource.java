/*
 * Builds a paged preview table of report rows for the popup, using an automation configuration
 * passed as JSON in the request's custom parameters. fillTableDataModel first calls init, which
 * caches the request and looks up the popup data model that later supplies the single-or-multiple
 * setting. It then calls two static methods found by reflection, one for the column definitions
 * and one for the result rows. It pages the rows in memory, turns each column into a metadata map
 * and fills the table model. The tree, add-remove and search fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Previews report rows from an external configuration passed as JSON in the request's custom
 * parameters.
 */
public class ReportPreviewExternalDataSource implements FillDataModel{
	/**
	 * Starts at 1 but is replaced by the request's PDM id in init.
	 */
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;

	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		// The popup selection is found by popup id and login id, and the data model within it by
		// PDM id.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
		try {
			init(popupReqParams);
			PopupTableDataModel popupTableModel = (PopupTableDataModel) idataModel;
			// The custom parameters must hold automationId, configId, configType and
			// configDetails, or a JSON exception ends the fill.
			JSONObject configObj = new JSONObject(popupReqParams.getCustomParams());
			Long automationId = configObj.getLong("automationId");
			Integer configId = configObj.getInt("configId");
			String configType = configObj.getString("configType");
			JSONArray criteriaArray = configObj.getJSONArray("configDetails");
			String searchTxt = popupReqParams.getSearchTxt();
			int startIndex = popupReqParams.getStartingIndex();
			int range = popupReqParams.getRange();
			
			// An empty search text is sent to the row query as "*"; a null search text throws here
			// and ends the fill.
			if(searchTxt.equals("")) {
				searchTxt = "*";
			}
			
			// Loaded by reflection so this class needs no compile-time dependency on the webclient
			// utility.
			Class PreviewInputDataSourceUtil = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.PreviewInputDataSourceUtil");
			
			// getMethod needs the exact parameter types; the boxed Integer configId is unboxed for
			// the int parameter when invoke runs.
			Method getColumnArrayWithUniqueAttrMethod = PreviewInputDataSourceUtil.getMethod("getColumnArrayWithUniqueAttr", int.class, String.class, Boolean.class);
			JSONArray columnArray = (JSONArray)getColumnArrayWithUniqueAttrMethod.invoke(null, configId, configType, true);
			
			Method getPreviewHCMReportResultRows = PreviewInputDataSourceUtil.getMethod("getPreviewHCMReportResultRows", Long.class, int.class, String.class, String.class, JSONArray.class, int.class, int.class);
			// startIndex and range go to the query and are applied again to the returned list
			// below.
			ArrayList resultRows = (ArrayList)getPreviewHCMReportResultRows.invoke(null, automationId, configId, configType, searchTxt, criteriaArray, startIndex, range);
			
			// startIndex is 1-based. With start 1, range 10 and 25 rows: endIndex is 10 and
			// subList(0, 10) is used.
			int endIndex = Math.min(startIndex-1+range, resultRows.size());
			
			// A start past the end, such as 30 with 25 rows, yields an empty page and a total of
			// 0, while a start of 25 still gives subList(24, 25), one row.
			if(startIndex < 0 || startIndex > resultRows.size()) {
				resultRows = new ArrayList();
				startIndex = 1;
				endIndex = 0;
			}
			// The total is the full list size before paging.
			popupTableModel.setTotalResultCount(resultRows.size());
			// The page is copied so the table data is not a view backed by the full result list.
			resultRows = new ArrayList(resultRows.subList(startIndex-1, endIndex));
			ArrayList totalColumn = new ArrayList();
			for(int i=0; i<columnArray.length(); i++) {
				JSONObject jsonObj = (JSONObject)columnArray.get(i);
				// Each column's DISPLAY_FORMAT serves as both its name and its display name; the
				// other entries are fixed values: id -1, not sortable and not unique.
				String displayName = jsonObj.getString("DISPLAY_FORMAT");
				HashMap details = new HashMap();
				details.put("COLUMN_ID", -1);
				details.put("COLUMN_NAME", displayName);
				details.put("DISPLAY_NAME", displayName);
				details.put("TABLE_NAME", "");
				details.put("IS_SORT", false);
				details.put("TRANSFORMER_CLASS", "TRANSFORMER_CLASS");
				details.put("COLUMN_VISIBLE_SIZE", -1);
				details.put("RELATIONAL_TYPE", "RELATIONAL_TYPE");
				details.put("IS_UNIQUE_VALUE_COLUMN", false);
				details.put("IS_UNIQUE_DISPLAY_COLUMN", false);
				totalColumn.add(details);
			}
			popupTableModel.setColumnList(totalColumn);

			// The first column serves as both the unique value and the unique display column; an
			// empty column array throws here.
			HashMap map = (HashMap) totalColumn.get(0);
			popupTableModel.setUniqueColumnMap(map);
			popupTableModel.setUniqueDisplayColumnMap(map);
			popupTableModel.setTableData(resultRows);
			// Uses the data model cached by init.
			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e) {
			// A failure is only printed, so the caller gets no error and the model may be only
			// partly filled.
			e.printStackTrace();
		}
	}
	
	/**
	 * This source has no tree view, so the request and model are left untouched.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}

}
