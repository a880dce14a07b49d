package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.MultiSelectionListDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTreeDataModel;

import java.util.Hashtable;

/**
 * This class is used for,
 * <dl>
 * <dt>Identify and get the DataModel which fits based on their View Model</dt>
 * <dd>Using the request parameters, gets the classname of the object selection for the object type</dd>
 * <dt>Get the instance of particular DataModel</dt>
 * <dd>By Get the Object view model classname, convert Class into instance</dd>
 * <dt>Identify the data model type and fill the data based on it</dt>
 * <dd>Identify the data model type and fill the data based on it</dd>
 * </dl>
 */
public class PopupFlow{

    /**
     * Get the DataModel Instance based on the View
     *
     * @param popupReqParams
     * @return Return type is DataModel
     * <p>
     * Process :
     * Identify and get the DataModel which fits based on their View Model
     * Using the request parameters, gets the classname of the object selection for the object type
     * By Get the Object view model classname, convert Class into instance
     * Identify the data model type and fill the data based on it
     * </p>
     */
    public static DataModel getDataModel(PopupReqParams popupReqParams){
        DataModel iDataModel = null;
        try {
            Integer objectTypeId = popupReqParams.getObjectTypeId();
            // The object type id selects the FillDataModel class name; the name is trimmed before
            // loading.
            String objectSelectionClassName = PopupSingleton.getInstance().getObjectTypeInfo(objectTypeId);

            // The class must have a public no-arg constructor and implement FillDataModel, or a
            // ClassCastException is thrown.
            FillDataModel iObjSelection =(FillDataModel) Class.forName(objectSelectionClassName.trim()).newInstance();

            Integer objViewModelId = popupReqParams.getViewModelId();
            // The view model id selects a hashtable whose CLASS_NAME is the DataModel class to
            // create.
            Hashtable hash = PopupSingleton.getInstance().getObjectViewModelInfo(objViewModelId);

            String clsName = (String) hash.get("CLASS_NAME");
            iDataModel = (DataModel)Class.forName(clsName).newInstance();
            setDataModel(popupReqParams, iDataModel, iObjSelection);
        }catch(Exception e) {
            e.printStackTrace();
        }

        return iDataModel;
    }

    /**
     * Identify the dataModel type and fill it
     *
     * @param popupReqParams
     * @param iDataModel
     * @param iObjSelection
     */
    public static void setDataModel(PopupReqParams popupReqParams, DataModel iDataModel, FillDataModel iObjSelection) {
        // Order matters only if one class is a subtype of another; the first match wins.
        if(iDataModel instanceof PopupTableDataModel){
            iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
        }else if(iDataModel instanceof PopupTreeDataModel){
            iObjSelection.fillTreeDataModel(popupReqParams, iDataModel);
        }else if(iDataModel instanceof PopupAddRemoveDataModel){
            iObjSelection.fillAddRemoveDataModel(popupReqParams, iDataModel);
        }else if(iDataModel instanceof MultiSelectionListDataModel){
            iObjSelection.fillAddRemoveDataModel(popupReqParams, iDataModel);
        }
    }
}
