/*
 * Fills a popup table model with the access control entries stored for one object.
 * fillTableDataModel first calls init, which finds the popup data model through PopupSingleton
 * using the request's popup, login and PDM ids. It then reads the module's column configuration to
 * set the column list, the selection type and the unique value and unique display columns. Last,
 * it reads the ACL table named in the request input, sorted by INPUT_DN. The tree, add/remove and
 * search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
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

import org.json.JSONObject;

public class ACEListPreviewDatasource implements FillDataModel {

    protected Long pdmId = 1L;
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;
    public ACEListPreviewDatasource() {
        super();
    }

    /**
     * This overwrites the request and model fields on each call, so pdmObject must be read only
     * after init has run for the current request.
     */
    public void init(PopupReqParams popupreqparams) {
        this.popupReqParams = popupreqparams;

        this.pdmId = popupreqparams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupreqparams.getPopupId(), popupreqparams.getLoginId()).getPDM(pdmId);
    }

    public void fillTableDataModel(PopupReqParams popupreqparams, DataModel idatamodel) {
        PopupTableDataModel popupTableModel = (PopupTableDataModel) idatamodel;
        init(popupreqparams);
        Integer selectionType = pdmObject.getIsSingleOrMultiple();
        try{
			Long moduleId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
			Long loginId = popupreqparams.getLoginId();
			ArrayList viewColumnDetails = ColumnConfiguration.getViewColumnList(moduleId);
			Boolean isUniqueColumn = false;
			Boolean isUniqueDisplayColumn  = false;
			ArrayList totalColumnconfigurations = ColumnConfiguration.getTotalColumnList(moduleId);
			// Each column whose flags are set is passed to the model in list order. If an
			// IS_UNIQUE_* entry is missing, unboxing the null Boolean throws NullPointerException,
			// which the outer catch handles, and the later setters are not reached.
			for (int k=0;k<totalColumnconfigurations.size();k++) {
				HashMap columnConfigMap = (HashMap) totalColumnconfigurations.get(k);
				isUniqueColumn = (Boolean)columnConfigMap.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(columnConfigMap);
				}
				isUniqueDisplayColumn = (Boolean) columnConfigMap.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(columnConfigMap);
				}
			}	
			popupTableModel.setColumnList(viewColumnDetails);
			popupTableModel.setIsSingleOrMultiple(selectionType);
			
			JSONObject inputParams = popupreqparams.getInputParamsMap();
			String tableName = inputParams.getString("TABLE_NAME");
			String sortBy = "INPUT_DN";
			// The sort direction is passed as the string "true" or "false".
			String sortByType = Boolean.toString(popupreqparams.getisAscDesc());
			String[] selectColumns = new String[] {"ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO","INPUT_DN","PERMISSION_ID"};
			// The request's guid value is what gets matched against the ACLS_ID column.
			String inputDn = inputParams.getString("guid");
			DataObject dataObj = ADViewerUtil.getACLSdataObject(tableName,"ACLS_ID",inputDn,selectColumns,sortBy,sortByType,null,popupreqparams.getSessionId());
			popupTableModel.setTableDataWithDO(dataObj, tableName);
			popupTableModel.setTotalResultCount(dataObj.size(tableName));
			
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }
    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idatamodel) {

    }


	@Override
	public void fillSearchDataModel(PopupReqParams reqParams, DataModel idatamodel) {
	  
		
	}

}
