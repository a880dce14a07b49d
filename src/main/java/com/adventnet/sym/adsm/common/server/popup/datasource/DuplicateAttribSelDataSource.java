/*
 * Builds the rows of a paged, searchable popup table listing the attributes of one report,
 * identified by the request's reportId. init resolves the popup's data model from the popup
 * selection for this popup and login, and fillTableDataModel calls it first because the selection
 * mode and module name come from that object. The table's columns and its unique value and display
 * columns come from the module's column configuration, while row values come from
 * ReportAttributeHandler.getTotalColumn. The tree, add-remove and search fills do nothing.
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
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class DuplicateAttribSelDataSource implements FillDataModel {

    private Long pdmId=1L;
    private PopupReqParams popupReqParams=null;
    private PopupDataModel pdmObject=null;

	/**
	 * Stores the request and looks up the popup data model for the request's popup, login and
	 * model id; fillTableDataModel reads pdmObject afterwards.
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
		// Must run before the try block, since pdmObject supplies the module name and the single
		// or multiple selection mode used below.
		init(popupReqParams);
		try{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			// The board id is stored one higher than the value sent, so a boardId of 4 is set as
			// 5.
			if(inputParamsMap.has("boardId")) {
                Long boardId = inputParamsMap.getLong("boardId");
                boardId=boardId+1;
                popupReqParams.setBoardId(boardId);
            }

			// Column configuration is looked up under the admin login, not the caller's, so the
			// column layout does not vary with who opens the popup.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			Integer objViewModelId=popupReqParams.getViewModelId();
			// Only view model 11 fills the table; any other id leaves the model untouched.
			if(objViewModelId == 11)
			{		        
				popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
				ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
				HashMap map;
		        // When several entries carry a unique flag, each later match replaces the earlier
		        // one, so the last flagged column wins.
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
		        // Stays 0 when reportId is absent or cannot be read as an int; the read error is
		        // printed and ignored.
		        Integer reportId = 0;
		        JSONObject reqInputParamsJson = popupReqParams.getInputParamsMap();
		        try{
		            if(reqInputParamsJson.has("reportId")){
		                 reportId = (Integer)reqInputParamsJson.getInt("reportId");
		            }
		        }catch(Exception ex){
		            ex.printStackTrace();
		        }
		        					
				List tableData = new ArrayList();
				ArrayList columns = popupTableModel.getColumnList();		
				HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
				HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
		        HashMap mapDetails;
		        String columnName;
				String searchText = null;
				
				// A non-empty search term is wrapped for a contains match, so "mail" becomes
				// "*mail*"; an empty term leaves searchText null.
				if(!(popupReqParams.getSearchTxt().equals(""))){
					searchText = "*"+popupReqParams.getSearchTxt()+"*";
				}
				
				ArrayList<Properties> columnList = ReportAttributeHandler.getInstance().getTotalColumn(reportId, searchText, popupReqParams.getStartingIndex(), popupReqParams.getRange(), true);
				
		        if(columnList != null) {

					// Each row is a positional list: the unique value first, then the localized
					// display label, then one raw value per view column, so three view columns
					// give five entries.
					for(Properties prob: columnList) {
						ArrayList tableRow = new ArrayList();		
						
						columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
						tableRow.add( prob.get(columnName));
						columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
						tableRow.add(rb.getString(prob.getProperty(columnName)));			
						
		        		for(int  index = 0 ;index < columns.size();index++){
		        			mapDetails = (HashMap)columns.get(index);
		        			columnName = (String)mapDetails.get("COLUMN_NAME");
							
		        			tableRow.add(prob.getProperty(columnName)); 	        		
		        		}
		        		tableData.add(tableRow);	
					}
		        }		
				popupTableModel.setTableData(tableData);
				// The same lookup is repeated with -1 for start and range, and the size of that
				// result becomes the total count used for paging.
				int count=com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler.getInstance().getTotalColumn(reportId, searchText, -1, -1, true).size();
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
