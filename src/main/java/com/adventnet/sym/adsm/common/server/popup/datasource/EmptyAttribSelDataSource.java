/*
 * Builds the rows of a paged, searchable popup table listing attributes returned by
 * ReportHandler.getEmptyAttributeList. init resolves the popup's data model from the popup
 * selection for this popup and login, and fillTableDataModel calls it first for the module name
 * and selection mode. Column layout, including the unique value and display columns, comes from
 * the module's column configuration, and each row is a map from column name to value set with
 * setTableViewData. The tree, add-remove and search fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.DataSet;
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
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class EmptyAttribSelDataSource  implements FillDataModel {


    private Long pdmId=1L;
    private PopupReqParams popupReqParams=null;
    private PopupDataModel pdmObject=null;

	/**
	 * Stores the request and looks up the popup data model for the request's popup, login and
	 * model id; fillTableDataModel depends on pdmObject being set here.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId=popupReqParams.getPDMId();
		pdmObject= PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
    }

	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
	}

	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
		PopupTableDataModel popupTableModel=(PopupTableDataModel)idataModel;
		Connection connection = null;
		DataSet dataSet = null;
		init(popupReqParams);
		try{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			popupReqParams.getInputParamsMap();
			// Column configuration is read under the admin login rather than the caller's, so the
			// layout is the same for every caller.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			Integer objViewModelId=popupReqParams.getViewModelId();
			// Only view model 11 fills the table; any other id leaves the model untouched.
			if(objViewModelId == 11)
			{		        
				popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
				ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
				HashMap map;
		        // If several entries are flagged unique, the last one seen is kept.
		        for(int k=0;k<totalColumn.size();k++){
		            map= (HashMap)totalColumn.get(k);

		            Boolean isUniqueColumn=(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
		            if(isUniqueColumn){
		                popupTableModel.setUniqueColumnMap(map);
		            }

		            Boolean isUniqueDisplayColumn=(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
		            if(isUniqueDisplayColumn){
		                popupTableModel.setUniqueDisplayColumnMap(map);
		            }		            
		        }
				ArrayList tableData = new ArrayList();
				ArrayList columns = popupTableModel.getColumnList();		
				HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
				HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
		        HashMap mapDetails;
		        String columnName;
				String searchText = null;
				
				// A non-empty term becomes a contains pattern, "disk" turning into "*disk*"; an
				// empty term passes null to the lookup.
				if(!(popupReqParams.getSearchTxt().equals(""))){
					searchText = "*"+popupReqParams.getSearchTxt()+"*";
				}
				
				ArrayList<Properties> columnList = ReportHandler.getEmptyAttributeList(searchText, popupReqParams.getStartingIndex(), popupReqParams.getRange());
				
		        if(columnList != null) {

					for(Properties prob: columnList) {
						// Rows are keyed by column name, so a view column sharing a name with the
						// display column overwrites it; unlike the unique value, display and view
						// column values are passed through the resource bundle.
						HashMap tableRow = new HashMap();		
						
						columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
						tableRow.put(columnName, prob.get(columnName));
						columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
						tableRow.put(columnName, rb.getString(prob.getProperty(columnName)));			
						
		        		for(int  index = 0 ;index < columns.size();index++){
		        			mapDetails = (HashMap)columns.get(index);
		        			columnName = (String)mapDetails.get("COLUMN_NAME");
							
		        			tableRow.put(columnName,rb.getString(prob.getProperty(columnName))); 	        		
		        		}
		        		tableData.add(tableRow);	
					}
		        }		
				popupTableModel.setTableViewData(tableData);
				// The lookup is repeated with -1 for start and range, and its size is the total
				// count used for paging.
				int count=ReportHandler.getEmptyAttributeList(searchText,-1,-1).size();
				popupTableModel.setTotalResultCount(count);	
				popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());		
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
	}
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
	}	
}
