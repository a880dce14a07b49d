/*
 * Supplies the list of departments to a multi-selection add/remove popup. fillAddRemoveDataModel
 * queries ADSMOrgAttributes for rows of type DEPT that are not marked deleted, maps each row to a
 * VALUE/LABEL pair and hands the list to the model through initModel. The other fill methods do
 * nothing, and the add-remove fill neither calls init nor reads the fields init sets.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class DepartmentDataSource implements FillDataModel{

	private String tableName = "ADSMOrgAttributes";
	private Long pdmId=1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams=null;
	
	public void init(PopupReqParams popupReqParams)
	{
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}
	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel idataModel)
	{
	}
	public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel idatamodel)
	{
	}
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,DataModel iDataModel)
	{
		// The caller must pass a MultiSelectionListDataModel; this cast sits before the try block,
		// so any other model type throws straight to the caller.
		MultiSelectionListDataModel dataModel = (MultiSelectionListDataModel)iDataModel;
		try{
			
			ArrayList availableColumnList = new ArrayList();
			Table depttable = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(depttable);
			Criteria criteria = new Criteria( Column.getColumn(tableName,"ORG_ATTRIB_TYPE"),"DEPT",QueryConstants.LIKE);
			// A row must meet both conditions: type DEPT and IS_DELETED equal to FALSE.
			criteria = criteria.and(new Criteria( Column.getColumn(tableName,"IS_DELETED"),"FALSE",QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn(tableName,"ORG_ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn(tableName,"ORG_ATTRIB_NAME"));
			query.addSelectColumn(Column.getColumn(tableName,"ORG_ATTRIB_TYPE"));
			query.setCriteria(criteria);
			
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows(tableName);
			
			while(it.hasNext()){
				ArrayList list = new ArrayList();
				Row r = (Row) it.next();
				HashMap map = new HashMap();
				// VALUE carries the numeric ORG_ATTRIB_ID and LABEL the department name; entries
				// follow the query's row order because no sort column is set.
				map.put("VALUE",((Long)r.get("ORG_ATTRIB_ID")));
				map.put("LABEL",((String)r.get("ORG_ATTRIB_NAME")));
				
				availableColumnList.add(map);
			}
			
			// Custom Rendered buttons
			Hashtable inputSpecificDetails = new Hashtable();
			inputSpecificDetails.put("showUpDown",false);
			
			// Input Data
			Properties prop = new Properties();
			// initModel receives the department entries and the header string together in one
			// Properties object.
			prop.put("availableColumnList",availableColumnList);
			prop.put("availableColumnName","admp.popup.common.header.department_name");
			
			dataModel.initModel(prop);
	  }catch(Exception ex)
	  {
		   // On failure initModel is never reached, so the model stays uninitialised and the error
		   // is only printed.
		   System.out.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
		   ex.printStackTrace();
	  }
	}
	public void fillSearchDataModel(PopupReqParams popupreqparams,DataModel idatamodel)
	{
	}
  }
