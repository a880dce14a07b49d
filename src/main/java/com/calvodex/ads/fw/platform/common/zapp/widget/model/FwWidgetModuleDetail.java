package com.calvodex.ads.fw.platform.common.zapp.widget.model;

import org.json.JSONObject;

/**
 * One location of a widget: the module it is shown in, the sub widget name within that module,
 * its url and its options (one FwSigmaWidgetModuleDetails row).
 */
public class FwWidgetModuleDetail
{
	private final String moduleName;
	private final String name;
	private final String url;
	private final String options;

	public FwWidgetModuleDetail(JSONObject location)
	{
		this.moduleName = location.getString("module");
		// Without a name the module name is used, so a second unnamed location in the same module
		// is a duplicate.
		this.name = location.optString("name", this.moduleName);
		this.url = location.optString("url", null);
		Object opts = location.opt("options");
		// Options of any JSON type are kept as text, e.g. {"a":1} becomes the string {"a":1}.
		this.options = opts == null ? null : opts.toString();
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public String getOptions()
	{
		return options;
	}
}
