/*
 * Contract for types that can render themselves as an org.json JSONObject.
 */
package com.calvodex.wsmfw.apf.common.interfaces;

import org.json.JSONObject;

public interface JSONInterface {
	
	JSONObject toJSON();
	
}
