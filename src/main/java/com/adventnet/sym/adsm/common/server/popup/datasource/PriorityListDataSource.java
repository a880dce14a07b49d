/*
 * Supplies request priorities to a multi-selection list popup. It reads every row of
 * ADSMRequestPriority and passes them to the list model as value and label pairs under a fixed
 * header key. Only fillAddRemoveDataModel does any work; the other fill methods leave the model
 * unchanged.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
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

public class PriorityListDataSource implements FillDataModel {

	/**
	 * Source table for the priority rows; the query reads its PRIORITY and PRIORITY_NAME columns.
	 */
	private String tableName = "ADSMRequestPriority";
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams=null;
	
	/**
	 * fillAddRemoveDataModel never calls this, so pdmObject stays null unless a caller runs init.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}
	
	public void fillTableDataModel(PopupReqParams popupReqParams,
			DataModel idataModel) {

	}

	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {

	}


	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel iDataModel)
	{ 
		// This cast sits outside the try, so a different model type raises ClassCastException to
		// the caller.
		MultiSelectionListDataModel  dataModel = (MultiSelectionListDataModel)iDataModel;
		try {
			ArrayList availableColumnList = new ArrayList();

			Table baseTable =Table.getTable(tableName);

			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn(tableName,
					"PRIORITY"));
			query.addSelectColumn(Column.getColumn(tableName,
					"PRIORITY_NAME"));

			// No criteria or ordering is set, so all rows come back in the order the data layer
			// returns them.
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows(tableName);
			while (it.hasNext()) {
				ArrayList temp = new ArrayList();
				Row r = (Row)it.next();

				// Each row becomes a map with VALUE holding the integer priority and LABEL its
				// stored name.
				HashMap map = new HashMap();
				map.put("VALUE",(Integer)r.get("PRIORITY"));
				map.put("LABEL",(String)r.get("PRIORITY_NAME"));
				availableColumnList.add(map);	
			}

			Properties prop = new Properties();
			prop.put("availableColumnList", availableColumnList);
			prop.put("availableColumnName", "admp.popup.common.header.priority");

			dataModel.initModel(prop);

		} catch (Exception ex) {
			// On failure the message is printed and initModel is never called, so the model is
			// left uninitialized.
			System.out
			.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
			ex.printStackTrace();
		}
	}

	public void fillSearchDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {

	}

}
