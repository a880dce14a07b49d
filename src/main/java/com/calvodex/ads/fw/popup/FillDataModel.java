/*
 * Contract for a per-object-type class that fills a DataModel from request parameters.
 * PopupManager calls one of these four methods, chosen by the model's runtime type.
 */
package com.calvodex.ads.fw.popup;

import com.calvodex.ads.fw.popup.datamodel.DataModel;

public abstract interface FillDataModel {

	void fillTableDataModel(PopupReqParams popupReqParams, DataModel dataModel);

	void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel);

	void fillAddRemoveDataModel(PopupReqParams popupReqParams,
			DataModel dataModel);

	void fillCustomDataModel(PopupReqParams popupReqParams, DataModel dataModel);
}
