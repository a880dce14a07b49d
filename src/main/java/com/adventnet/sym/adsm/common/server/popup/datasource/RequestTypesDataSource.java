/*
 * Supplies a multi-selection list popup with workflow actions read from the ADSMWorkFlowActions
 * table. Only the add/remove model is filled; the table, tree and search fill methods do nothing.
 * The query result becomes a list of VALUE/LABEL maps that is handed to the data model in one
 * initModel call.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.MultiSelectionListDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class RequestTypesDataSource implements FillDataModel{
	private static String tableName = "ADSMWorkFlowActions";
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	
	/**
	 * Caches the request parameters and looks up the popup data model for this popup id and login
	 * id through the shared singleton. fillAddRemoveDataModel never calls it.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
	}
	
	@Override
	public void fillTableDataModel(final PopupReqParams popupReqParams, final DataModel idataModel) {

	}
	
	@Override
	public void fillTreeDataModel(final PopupReqParams popupreqparams, final DataModel idataModel) {

	}

	@Override
	public void fillAddRemoveDataModel(final PopupReqParams popupreqparams, final DataModel iDataModel) {
		// The cast assumes the caller passes a MultiSelectionListDataModel. Any other type throws
		// ClassCastException before the try block, so that exception is not caught here.
		MultiSelectionListDataModel dataModel = (MultiSelectionListDataModel)iDataModel;
		try{
			ArrayList availableColumnList = new ArrayList();
			HashMap map=null;
			Table table=Table.getTable(tableName);
			SelectQuery query=new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn(tableName, "WF_ACTION_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "WF_ACTION_NAME"));
			// A row is kept only when it passes comparison code 1 on both conditions, WF_ACTION_ID
			// against 1001 and DISPLAY_PRIORITY against 0, because the two conditions are joined
			// with and.
			Criteria ignoreCri = new Criteria(Column.getColumn(tableName, "WF_ACTION_ID"),1001L,1);
			ignoreCri = ignoreCri.and(new Criteria(Column.getColumn(tableName, "DISPLAY_PRIORITY"),0l,1));
			query.setCriteria(ignoreCri);
			DataObject dataObj = DataAccess.get(query);
			Iterator it=dataObj.getRows(tableName);
			while (it.hasNext()) {
				ArrayList actionList=new ArrayList();
				Row r =(Row) it.next();
				map = new HashMap();
				// Each action becomes one map, with the id as the selectable VALUE and the name as
				// the shown LABEL, in the order the rows come back.
				map.put("VALUE", (Long)r.get("WF_ACTION_ID"));
				map.put("LABEL",(String)r.get("WF_ACTION_NAME"));
				availableColumnList.add(map);
			}
			// initModel receives the list and a header key together. If the query fails, the trace
			// is printed and initModel is never called, so the model stays unfilled.
			Properties prop = new Properties();
			prop.put("availableColumnList", availableColumnList);
			prop.put("availableColumnName", "admp.popup.common.header.action_Name"); 
			dataModel.initModel(prop);
		}
		catch (Exception ex) {
			System.out.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
			ex.printStackTrace();
		}
	}
	
	@Override
	public void fillSearchDataModel(final PopupReqParams popupreqparams, final DataModel idataModel) {

	}
}
