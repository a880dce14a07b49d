/*
 * Template tab that creates APF tab groups and adds a native-value flag to its JSON form.
 */
package com.calvodex.wsmfw.apf.templates;

import com.calvodex.ads.fw.common.templates.TemplateTab;
import com.calvodex.ads.fw.common.templates.TemplateTabGroup;

import org.json.JSONObject;

public class APFTemplateTab extends TemplateTab {
	/**
	 * Defaults to false and is written by toJSONObject under IS_NATIVE_VAUE_APPLIED.
	 */
	public boolean isNativeValueApplied = false;

	@Override
	protected TemplateTab getTemplateTab() throws Exception {
		return new APFTemplateTab();
	}

	@Override
	protected TemplateTabGroup getTemplateTabGroup() throws Exception {
		return new APFTemplateTabGroup();
	}

	@Override
	public JSONObject toJSONObject() throws Exception {
		JSONObject jsonObject = super.toJSONObject();
		jsonObject.put("IS_NATIVE_VAUE_APPLIED",this.isNativeValueApplied);
		return jsonObject;
	}
}
