package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;

/**
 * A common interface implemented by the object selection classes that fill the
 * Table, Tree, Add/Remove and Search DataModels of the popup.
 */
public interface FillDataModel {

    /**
     * Generic construction that interacts and fills table data model.
     *
     * @param popupReqParams params
     * @param dataModel instance
     */
    void fillTableDataModel(PopupReqParams popupReqParams, DataModel dataModel);

    /**
     * Set the value for Tree data model.
     *
     * @param popupReqParams params
     * @param dataModel instance
     */
    void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel);

    /**
     * Set the data to fill the add/remove popDataModel.
     *
     * @param popupReqParams params
     * @param dataModel instance
     */
    void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel dataModel);

    /**
     * Set the data to fill the search popDataModel.
     *
     * @param popupReqParams params
     * @param dataModel instance
     */
    void fillSearchDataModel(PopupReqParams popupReqParams, DataModel dataModel);

    /**
     * Returns the total row count or returns the search count when user search something
     * on the popDataModelTable
     *
     * @param popupReqParams Request Params
     * @param dataModel dataModel in which count is placed
     */
    default int getCount(PopupReqParams popupReqParams, DataModel dataModel){
        // Implementations that do not override this report a count of zero.
        return 0;
    }
}
