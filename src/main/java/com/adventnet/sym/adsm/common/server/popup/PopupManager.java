/*
 * Builds and fills the data model behind a popup from the ids carried in a PopupReqParams. Two
 * class names are looked up through PopupSingleton: one for a FillDataModel implementation, chosen
 * by object type, and one for a DataModel, chosen by view model. Both are created by reflection.
 * getDataModel hands the pair to setDataModel, which picks a fill method by the model's runtime
 * type, while getcount uses the same pair only to ask for a count.
 */
package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.sym.adsm.common.server.popup.datamodel.ADMPRolePermissionsDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.CSVImportDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.GPOSettingsDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.MultiSelectionListDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupSearchDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTreeDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.ReportsDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.RestApiConfigurationDataModel;

import java.util.Hashtable;

public class PopupManager {

	public PopupManager() {
	}

	/**
	 * Returns null when a lookup, class load or instantiation throws; if the fill step itself
	 * throws, the model already created is returned in whatever state the fill left it. In both
	 * cases the catch below prints the trace and falls through to the return.
	 */
	public static DataModel getDataModel(PopupReqParams popupReqParams) {

		DataModel iDataModel = null;
		try {
			Integer objectTypeId = popupReqParams.getObjectTypeId();

			// The object type id selects the class used to fill models for that kind of object;
			// its name is trimmed, loaded and created through its public no-argument constructor.
			String objectSelectionClassName = PopupSingleton.getInstance()
					.getObjectTypeInfo(objectTypeId);
			FillDataModel iObjSelection = (FillDataModel) Class.forName(
					objectSelectionClassName.trim()).newInstance();

			Integer objViewModelId = popupReqParams.getViewModelId();

			// The view model id maps to a Hashtable of which only the CLASS_NAME entry is read; a
			// null table or null name ends in an exception caught below.
			Hashtable hash = PopupSingleton.getInstance()
					.getObjectViewModelInfo(objViewModelId);
			String clsName = (String) hash.get("CLASS_NAME");
			iDataModel = (DataModel) Class.forName(clsName).newInstance();

			setDataModel(popupReqParams, iDataModel, iObjSelection);	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return iDataModel;

	}

	/**
	 * Checks run top to bottom and the first matching type wins, so a model that is an instance of
	 * two listed types gets the branch tested first. Search models go to fillSearchDataModel;
	 * table, CSV import, role permission, report and REST API models go to fillTableDataModel;
	 * tree and GPO settings models go to fillTreeDataModel; add/remove and multi-selection list
	 * models go to fillAddRemoveDataModel. A model of any other type is left as created.
	 */
	public static void setDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel, FillDataModel iObjSelection) {
		if (iDataModel instanceof PopupSearchDataModel) {
			iObjSelection
					.fillSearchDataModel(popupReqParams, iDataModel);
		} 
		else if (iDataModel instanceof PopupTableDataModel) {
			iObjSelection
					.fillTableDataModel(popupReqParams, iDataModel);
		} 
		else if (iDataModel instanceof CSVImportDataModel) {
			iObjSelection 
					.fillTableDataModel(popupReqParams, iDataModel);
		}
		else if (iDataModel instanceof PopupTreeDataModel) {
			iObjSelection
					.fillTreeDataModel(popupReqParams, iDataModel);
		} 
		else if (iDataModel instanceof PopupAddRemoveDataModel) {
			iObjSelection
					.fillAddRemoveDataModel(popupReqParams, iDataModel);
		} 
		else if (iDataModel instanceof MultiSelectionListDataModel) {
			iObjSelection
					.fillAddRemoveDataModel(popupReqParams, iDataModel);
		}
		else if (iDataModel instanceof ADMPRolePermissionsDataModel) {
			iObjSelection
					.fillTableDataModel(popupReqParams, iDataModel);
		}
		else if (iDataModel instanceof CSVImportDataModel){
			iObjSelection
			.fillTableDataModel(popupReqParams, iDataModel);
		}
		else if (iDataModel instanceof GPOSettingsDataModel) {
			iObjSelection
					.fillTreeDataModel(popupReqParams, iDataModel);
		}
		else if (iDataModel instanceof ReportsDataModel) {
			iObjSelection
					.fillTableDataModel(popupReqParams, iDataModel);
		}
		else if (iDataModel instanceof RestApiConfigurationDataModel) {
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		}
	}
	
	/**
	 * Resolves the same fill class and model class as getDataModel but never fills the model; the
	 * newly created instance is passed to getCount as is. Returns 0 when any step throws, which is
	 * the same value as an empty result.
	 */
	public static int getcount(PopupReqParams popupReqParams){
		
		DataModel iDataModel = null;
		int count = 0;
		try {
			Integer objectTypeId = popupReqParams.getObjectTypeId();

			String objectSelectionClassName = PopupSingleton.getInstance()
					.getObjectTypeInfo(objectTypeId);
			FillDataModel iObjSelection = (FillDataModel) Class.forName(
					objectSelectionClassName.trim()).newInstance();

			Integer objViewModelId = popupReqParams.getViewModelId();

			Hashtable hash = PopupSingleton.getInstance()
					.getObjectViewModelInfo(objViewModelId);
			String clsName = (String) hash.get("CLASS_NAME");
			iDataModel = (DataModel) Class.forName(clsName).newInstance();

			count = iObjSelection.getCount(popupReqParams, iDataModel);	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	

}
