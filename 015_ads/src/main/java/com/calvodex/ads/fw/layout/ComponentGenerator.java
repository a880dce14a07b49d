package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import org.json.JSONObject;

public interface ComponentGenerator {
	JSONObject generate(JSONObject dataModel) throws Exception;

	/**
	 * Builds the component with the given resource bundles; generators that do not translate
	 * ignore them.
	 */
	default JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
		return generate(dataModel);
	}
}
