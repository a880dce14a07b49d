package com.calvodex.ads.fw.common.mgmt.popup.filldatamodel;

import com.calvodex.ads.fw.common.mgmt.popup.PopupModel;
import com.calvodex.ads.fw.common.mgmt.popup.PopupReqParams;

/**
 * This interface is used to get data for table 
 */
public interface FillTableDataModel {
	
	/**
	 * Fills the given model with table rows and counts for the request; implementations cast both
	 * arguments to their table types.
	 */
	void fillTableDataModel(PopupReqParams popupReqParams, PopupModel dataModel) throws Exception;
}
