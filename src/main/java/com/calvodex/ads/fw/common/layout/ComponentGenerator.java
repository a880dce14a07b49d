package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

/**
 * Turns a widget's container data into the JSON sent to the frontend. rb is varargs, so it may be
 * empty.
 */
public interface ComponentGenerator {
	
	/**
	 * This method is used to pass widget details to the frontend 
	 * @param containerData contains the overall data of a particular widget
	 * @param rb To perform language translation operation
	 **/
	
	JSONObject generate(JSONObject containerData, ADSResourceBundle ...rb) throws Exception;

}
