package com.calvodex.ads.fw.common.popup.filldatamodel;

import com.calvodex.ads.fw.common.popup.PopupModel;
import com.calvodex.ads.fw.common.popup.PopupReqParams;

/**
 * Implemented by all popup TreeDataModel classes. It is used to generate tree view data model for the popup view.
 *  
 */
public interface FillTreeDataModel
{

	/**
	 * The model passed in is expected to be a tree model.
	 */
	public void fillTreeDataModel(PopupReqParams popupReqParams, PopupModel dataModel) throws Exception;

}
