package com.calvodex.ads.fw.layout;

import org.json.JSONObject;

public interface ComponentGenerator {
	JSONObject generate(JSONObject dataModel) throws Exception;
}
