/*
 * Fills a paged popup table with the items that can be revoked for a workflow task.
 * fillTableDataModel calls init to load the popup data model and reads the module's admin column
 * view to pick the unique value and unique display columns. It then creates the entitlement class
 * resolved from the task's entitlement action and asks it for the revocable rows. Only the
 * requested slice goes into the model, with the full count alongside, and exceptions are printed.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.acc.entitlement.ACCEntitlement;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class RevokeObjectsDataSource implements FillDataModel {
	private Long pdmId = (long) 1;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;

	/**
	 * Must run before the fields are read: it stores the request and looks up the popup data model
	 * by popup id, login id and PDM id.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqparams, DataModel idataModel) {
		try {
			init(popupReqparams);
			PopupTableDataModel popupTableDataModel = (PopupTableDataModel) idataModel;
			String searchTxt = (this.popupReqParams.getSearchTxt() != null) ? this.popupReqParams.getSearchTxt() : "";
			// Backslashes in the search text are doubled before it is passed on to the entitlement
			// query.
			searchTxt = searchTxt.replace("\\", "\\\\");
			Integer startIndex = this.popupReqParams.getStartingIndex();
			Integer toIndex = this.popupReqParams.getToIndex();
			JSONObject customParams = new JSONObject(this.popupReqParams.getCustomParams());
			Boolean bulkRevoke = customParams.optBoolean("bulkRevoke", false);
			String uniqueId = customParams.optString("uniqueId", "");
			// getLong and getInt throw if reqMonitorTaskId or objectTypeId is missing, unlike the
			// optional keys with defaults above; the catch below ends the fill.
			Long reqMonitorTaskId = customParams.getLong("reqMonitorTaskId");
			Integer objectTypeId = customParams.getInt("objectTypeId");
			Long cvId = ColumnConfiguration.getCVId(this.pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			popupTableDataModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			for (int k = 0; k < totalColumn.size(); k++) {
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				// Unboxing means a column map without this flag throws. If several columns are
				// flagged, the last one wins.
				if (isUniqueColumn) {
					popupTableDataModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableDataModel.setUniqueDisplayColumnMap(map);
				}
			}
			Long entitlementActionId = ACCUtil.getEntitlementActionIdForWFTask(reqMonitorTaskId);
			// The entitlement implementation is chosen at runtime by class name and needs an
			// accessible no-argument constructor.
			ACCEntitlement adEntitlement = (ACCEntitlement) Class.forName(ACCUtil.getEntitlementClass(entitlementActionId)).newInstance();
			popupTableDataModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			ArrayList<Hashtable<String, String>> tableData = adEntitlement.getRevokeListAvailableForUniqId(uniqueId, reqMonitorTaskId, objectTypeId, searchTxt, bulkRevoke, popupReqparams.getLoginId());
			popupTableDataModel.setTotalResultCount(tableData.size());
			// startIndex is 1-based and toIndex is inclusive. For example, start 11, to 20 and 15
			// rows gives subList(10, 15), which is rows 11 to 15; a start past size+1 throws and
			// is caught.
			popupTableDataModel.setTableData(tableData.subList(startIndex - 1, Math.min(toIndex, tableData.size())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
