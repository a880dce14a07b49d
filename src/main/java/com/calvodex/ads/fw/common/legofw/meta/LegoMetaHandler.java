/*
 * Builds a LegoConfiguration for the given lego name and returns its JSON form.
 */
package com.calvodex.ads.fw.common.legofw.meta;

import com.calvodex.ads.fw.common.legofw.meta.model.LegoConfiguration;

import org.json.JSONObject;

public class LegoMetaHandler {
	public static JSONObject getLegoConfiguration(String legoName) {
		LegoConfiguration legoConfiguration = new LegoConfiguration(legoName);
		return legoConfiguration.toJSON();
	}
}
