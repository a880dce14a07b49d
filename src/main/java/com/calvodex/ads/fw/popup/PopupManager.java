/*
 * Builds and fills the DataModel for a popup request by reflection. The object type id names a
 * FillDataModel class, and the view model id's CLASS_NAME names the DataModel class. setDataModel
 * then calls the fill method that matches the model's type.
 */
package com.calvodex.ads.fw.popup;

import com.calvodex.ads.fw.popup.datamodel.DataModel;
import com.calvodex.ads.fw.popup.datamodel.DropDownDataModel;
import com.calvodex.ads.fw.popup.datamodel.PopupAddRemoveDataModel;
import com.calvodex.ads.fw.popup.datamodel.PopupTableDataModel;
import com.calvodex.ads.fw.popup.datamodel.PopupTreeDataModel;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PopupManager {

	private static Logger out = Logger.getLogger("ADSLogger");

	public static DataModel getDataModel(PopupReqParams popupReqParams) {

		DataModel iDataModel = null;

		try {
			// FillDataModel Interface Object
			Integer objectTypeId = popupReqParams.getObjectTypeId();
			String objectSelectionClassName = PopupSingleton.getInstance()
					.getObjectTypeInfo(objectTypeId);

			// This class name is trimmed before loading, but the view model class name below is
			// not.
			FillDataModel iObjSelection = (FillDataModel) Class.forName(
					objectSelectionClassName.trim()).newInstance();

			Integer objViewModelId = popupReqParams.getViewModelId();
			Hashtable hash = PopupSingleton.getInstance()
					.getObjectViewModelInfo(objViewModelId);
			String clsName = (String) hash.get("CLASS_NAME");

			// Assigned before filling, so if setDataModel throws, the exception is logged and this
			// instance is still returned. Failures before this line return null.
			iDataModel = (DataModel) Class.forName(clsName).newInstance();
			setDataModel(popupReqParams, iDataModel, iObjSelection);
		} catch (Exception e) {
			out.log(Level.WARNING,
					"Exception occured at PopupManager.getDataModel "
							+ e.getMessage());
		}

		return iDataModel;
	}

	/**
	 * The first matching instanceof branch wins. DropDownDataModel goes to fillCustomDataModel,
	 * and a model of none of the four types is returned unfilled.
	 */
	public static void setDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel, FillDataModel iObjSelection) {
		if (iDataModel instanceof PopupTableDataModel)
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		else if (iDataModel instanceof PopupTreeDataModel)
			iObjSelection.fillTreeDataModel(popupReqParams, iDataModel);
		else if (iDataModel instanceof PopupAddRemoveDataModel)
			iObjSelection.fillAddRemoveDataModel(popupReqParams, iDataModel);
		else if (iDataModel instanceof DropDownDataModel)
			iObjSelection.fillCustomDataModel(popupReqParams, iDataModel);
	}
}
