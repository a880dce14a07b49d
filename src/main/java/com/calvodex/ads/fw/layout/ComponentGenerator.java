package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import org.json.JSONObject;

/**
 * An implementation must override at least one generate form; if it overrides neither, the two
 * defaults call each other until the stack overflows.
 */
public interface ComponentGenerator {
	/**
	 * Builds the component without resource bundles. Every generator overrides this form or the
	 * one below; each default hands over to the other.
	 */
	default JSONObject generate(JSONObject dataModel) throws Exception {
		return generate(dataModel, new ADSResourceBundle[0]);
	}

	/**
	 * Builds the component with the given resource bundles; generators that do not translate
	 * ignore them.
	 */
	default JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
		return generate(dataModel);
	}
}
