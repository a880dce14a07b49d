package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Subnet Selection DataReader.
 *	
 */

public class SubnetSelectionDataSource implements FillDataModel {

	/**
	 * Fields are protected and reset by init on each fill call, so one instance holds the state of
	 * the last request only.
	 */
	protected Long   pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;

	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}
	/**
	 * The following method gets the data from the databse and fills in the DataModel
	 * This method should be available in all DataSource classes.
	 * @return  void.
	 * @param           PopupReqParams
	 * @param           DataModel
	 */
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		init(popupReqParams);
		Boolean isRefresh = false;
		// Read before the try block, so a failed PDM lookup throws out of the method instead of
		// being caught.
		Integer selectionType = pdmObject.getIsSingleOrMultiple();
		
		if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
			isRefresh = true;
		}
		try {
			/**Get Column Details*/
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			Long loginId = popupReqParams.getLoginId();
			String defaultNamingContext = popupReqParams.getDomainName();
			String domainName = null;
			/**
			 * getting domain name
			 */
			if(!defaultNamingContext.equals("")){
				domainName = DomainUtil.getDomainName(defaultNamingContext);
			}
			
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			// The cast result is unboxed, so each column map must carry both unique flags or the
			// loop throws.
			for (int k = 0; k < totalColumn.size(); k++) {
				HashMap map = (HashMap)totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			
			//Get data from  database
			popupTableModel.setColumnList(viewColumnList);
			popupTableModel.setIsSingleOrMultiple(selectionType);
			String tableName = "ADSMSubnetGeneralDetails";
			// The refresh flag is passed as the raw string, while isRefresh computed above is not
			// used here.
			DataObject dataObj = ComputerHandler.getSubnetListDO(tableName, domainName, loginId, popupReqParams.getRefreshFlag(), popupReqParams.getStartingIndex(), popupReqParams.getRange());
			// The count takes only the table and domain, not the login, so it may not match a page
			// filtered per login.
			Integer count = ComputerHandler.getSubnetCount(tableName,domainName);
			popupTableModel.setTableDataWithDO (dataObj, tableName);
			popupTableModel.setTotalResultCount(count);

		} catch (Exception ex) {
		   ex.printStackTrace();
		}
	}
	/**
	 * The following method does nothing. It has to be implemented though.
	 * It is just a dummy. It is to be there in all DataSource classes
	 * @return  void.
	 * @param           PopupReqParams
	 * @param           DataModel
	 */
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
	}

	/**
	 * The following method does nothing. It has to be implemented though.
	 * It is just a dummy. It is to be there in all DataSource classes
	 * @return  void.
	 * @param           PopupReqParams
	 * @param           DataModel
	 */
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
	}
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
	}
}
