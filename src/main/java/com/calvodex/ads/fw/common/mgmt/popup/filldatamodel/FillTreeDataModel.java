package com.calvodex.ads.fw.common.mgmt.popup.filldatamodel;

import com.calvodex.ads.fw.common.mgmt.popup.PopupModel;
import com.calvodex.ads.fw.common.mgmt.popup.PopupReqParams;

/**
 * This interface is used to get data for tree
 */
public interface FillTreeDataModel {
	
	/**
	 * Fills the given model with tree nodes or search data for the request; implementations cast
	 * both arguments to their tree types.
	 */
	void fillTreeDataModel(PopupReqParams popupReqParams, PopupModel dataModel) throws Exception;
}
