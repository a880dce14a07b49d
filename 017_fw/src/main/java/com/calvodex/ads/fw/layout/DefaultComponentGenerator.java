/*
 * Fallback generator: whatever data model and bundles it receives, generation yields a fresh JSON
 * object with no keys.
 */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import org.json.JSONObject;

/**
 * Returns an empty json object
 */
public class DefaultComponentGenerator implements ComponentGenerator {
	
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... bundles) {
		return new JSONObject();
	}
}
