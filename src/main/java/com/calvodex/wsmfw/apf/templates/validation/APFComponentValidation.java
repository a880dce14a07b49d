/*
 * Extends the shared component validation record with an application ID, which it adds as APP_ID
 * to the JSON that the parent builds.
 */
package com.calvodex.wsmfw.apf.templates.validation;

import com.calvodex.ads.fw.common.templates.validation.ComponentValidation;

import org.json.JSONObject;

public class APFComponentValidation extends ComponentValidation {
	public Long appID;

	@Override
	public JSONObject toJSONObject() {
		JSONObject componentValidation = super.toJSONObject();
		componentValidation.put("APP_ID", appID);
		return componentValidation;
	}
	
	
}
