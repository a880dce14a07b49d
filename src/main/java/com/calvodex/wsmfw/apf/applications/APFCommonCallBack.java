/*
 * Callback contract that receives its details as one JSON object.
 */
package com.calvodex.wsmfw.apf.applications;

import org.json.JSONObject;

public interface APFCommonCallBack {
	public void callBack(JSONObject callbackDetails);
}
