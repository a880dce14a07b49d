/*
 * Generator that ignores its data model and returns an empty object.
 */
package com.calvodex.ads.fw.layout;

import org.json.JSONObject;

public class DefaultComponentGenerator implements ComponentGenerator {
	public JSONObject generate(JSONObject dataModel) {
		return new JSONObject();
	}
}
