/*
 * Declares one method that fills the given popup model from request parameters and may throw any
 * exception.
 */
package com.calvodex.ads.fw.common.popup.filldatamodel;

import com.calvodex.ads.fw.common.popup.PopupModel;
import com.calvodex.ads.fw.common.popup.PopupReqParams;

public interface FillTableDataModel
{

	public void fillTableDataModel(PopupReqParams popupReqParams, PopupModel dataModel) throws Exception;

}
