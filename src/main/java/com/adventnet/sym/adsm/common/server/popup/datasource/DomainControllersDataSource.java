/*
 * Fills a popup table with the domain controllers of one domain, taken from the domain cache
 * instead of the database. fillTableDataModel calls init to resolve the popup data model, uses its
 * module name to load the view and unique column settings, then reads the DC_DETAILS list for the
 * domain named in the request. It filters that list by search text and builds list rows and
 * column-keyed map rows. The other fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class DomainControllersDataSource implements FillDataModel {
	
	private Long pdmId=1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams=null;
	
	public void init(PopupReqParams popupReqParams)
	{
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}
	
	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel iDataModel)
	{	
		PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
		Connection conn=null;
		DataSet ds=null;
		
		init(popupReqParams);
		try{
			
			//----------- Get View Columns ------------ //
			
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
			// The column layout comes from the PDM's module as configured for the admin login.
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));

			//--------- Set Unique Columns -----------//
			
			ArrayList totalColumn =  ColumnConfiguration.getTotalColumnList(cvId);
			for(int k =0;  k<totalColumn.size();k++)
			{
				HashMap map = (HashMap)totalColumn.get(k);
				// Both flags are unboxed directly, so each column map must hold them; a missing
				// one throws, and the catch ends the fill.
				Boolean isUniqueColumn  =  (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				
				if(isUniqueColumn)
					popupTableModel.setUniqueColumnMap(map);
				
				Boolean isUniqueDisplayColumn  =  (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
					popupTableModel.setUniqueDisplayColumnMap(map);
			}

			//----- Get Domain Controllers based
			String domainDN = popupReqParams.getDomainName();
			// The request carries a distinguished name, and the domain cache is read by the domain
			// name derived from it.
			String domainName = DomainUtil.getDomainNamefromDN(domainDN);
			String searchTxt = popupReqParams.getSearchTxt();
			
			Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
			ArrayList dcDetails = (ArrayList)domainProps.get("DC_DETAILS");
			int count = 0;
			
			ArrayList columns= popupTableModel.getColumnList();
			HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
			ArrayList tableData = new ArrayList();
			ArrayList tableViewData = new ArrayList();
			///loop through dc list 
			if(dcDetails!= null){
				for(int i=0;i<dcDetails.size();i++ ){
					
					Properties prop = (Properties) dcDetails.get(i);
					String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
					// Each DC is named by its value under the unique column, which every DC's
					// properties must hold because the value is lowercased next.
					String dcName = prop.getProperty(columnName); 
					String dcNameToSearch = dcName.toLowerCase();
					
					// The filter is a case-insensitive substring match: search text dc1 keeps
					// SRV-DC1 because srv-dc1 contains dc1, and empty text keeps all DCs. The
					// search text must not be null, since equals is called on it.
					if (!searchTxt.equals("") && dcNameToSearch.indexOf(searchTxt.toLowerCase()) ==-1)
					{
						continue;
					}
					
					ArrayList tableRow = new ArrayList();
					HashMap tableRowMap = new HashMap();
					
					//To add vale to the table
					tableRow.add(dcName);
					tableRowMap.put(columnName,dcName);
					
					for(int index=0;index<columns.size();index++)
					{
						HashMap mapDetails = (HashMap)columns.get(index);
						columnName = (String)mapDetails.get("COLUMN_NAME");
						// DOMAIN_NAME is filled from the resolved domain name, not from the DC's
						// own properties.
						String value = columnName.equalsIgnoreCase("DOMAIN_NAME")?domainName:prop.getProperty(columnName);
						tableRowMap.put(columnName,value);
					}
					
					tableData.add(tableRow);
					tableViewData.add(tableRowMap);
					// Only DCs that pass the filter are counted, and there is no paging, so the
					// total equals the number of rows built.
					count++;
				}
			}				
			//set the table data
			popupTableModel.setTableData(tableData);
			popupTableModel.setTableViewData(tableViewData);
			popupTableModel.setTotalResultCount(count);
			// The selection type is set only after the data, so an exception earlier leaves it
			// unset.
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			
		}catch(Exception e){
 			e.printStackTrace();
 		}
		finally{
			DBUtil.closeDataSetAndConnection(ds,conn);
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idatamodel) {
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idatamodel) {
	
		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		
	}
	
	private Criteria getCriteria(ArrayList column)
	{
		return null;
	}

}
