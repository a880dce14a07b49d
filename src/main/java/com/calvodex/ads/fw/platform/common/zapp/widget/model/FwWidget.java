package com.calvodex.ads.fw.platform.common.zapp.widget.model;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.platform.common.zapp.widget.constant.FwZAppWidgetConstant.WidgetMode;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One custom widget: either the data given to create or update it (name, description, locations,
 * and a hosted file or an external url) or a stored FwWidgets row.
 */
public class FwWidget
{
	/**
	 * Null for a widget built from request data until setId is called.
	 */
	private Long id;
	private String name;
	private String description;
	private WidgetMode widgetMode;
	private JSONArray widgetLocations;
	private String source;
	private JSONObject widgetFile;
	private String sigmaUuid;
	private Row widgetRow;

	public FwWidget(JSONObject widgetData)
	{
		// getString throws when name is missing, so preAction's check only catches an empty name.
		this.name = widgetData.getString("name");
		this.description = widgetData.optString("description", null);
		JSONArray locations = widgetData.optJSONArray("locations");
		this.widgetLocations = locations != null ? locations : new JSONArray();
		this.widgetFile = widgetData.optJSONObject("widgetFile");
		// Development mode wins over a given widgetFile. Such a widget still takes its source from
		// the file name below.
		if (widgetData.optBoolean("isDevelopmentMode"))
		{
			this.widgetMode = WidgetMode.DEVELOPMENT_MODE;
		}
		else if (this.widgetFile != null)
		{
			this.widgetMode = WidgetMode.SIGMA_HOSTED;
		}
		else
		{
			this.widgetMode = WidgetMode.EXTERNAL_URL_HOSTED;
		}
		// Whenever widgetFile is present, source is its FILE_NAME, whatever the mode. Otherwise it
		// is the url, or null when none is given.
		this.source = this.widgetFile != null ? this.widgetFile.getString("FILE_NAME") : widgetData.optString("url", null);
	}

	public FwWidget(Row widgetRow)
	{
		this.widgetRow = widgetRow;
		this.id = (Long) widgetRow.get("UNIQUE_ID");
		this.name = (String) widgetRow.get("NAME");
		this.description = (String) widgetRow.get("DESCRIPTION");
		// Throws for a WIDGET_MODE that is not an enum name, including null.
		this.widgetMode = WidgetMode.valueOf((String) widgetRow.get("WIDGET_MODE"));
		this.sigmaUuid = (String) widgetRow.get("SIGMA_UUID");
		this.source = (String) widgetRow.get("SOURCE");
		// Locations and widgetFile are not loaded from the row. Use setWidgetLocations with
		// WidgetUtil.getLocations to fill the locations.
		this.widgetLocations = new JSONArray();
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public WidgetMode getWidgetMode()
	{
		return widgetMode;
	}

	public JSONArray getWidgetLocations()
	{
		return widgetLocations;
	}

	public void setWidgetLocations(JSONArray widgetLocations)
	{
		this.widgetLocations = widgetLocations;
	}

	/**
	 * The hosted file name for a SIGMA_HOSTED widget, else the widget url.
	 */
	public String getSource()
	{
		return source;
	}

	/**
	 * FILE_STREAM, FILE_NAME and, when known, FILE_PATH of a hosted widget's file; null otherwise.
	 */
	public JSONObject getWidgetFile()
	{
		return widgetFile;
	}

	public String getSigmaUuid()
	{
		return sigmaUuid;
	}

	public void setSigmaUuid(String sigmaUuid)
	{
		this.sigmaUuid = sigmaUuid;
	}

	public Row getWidgetRow()
	{
		return widgetRow;
	}

	public void setWidgetRow(Row widgetRow)
	{
		this.widgetRow = widgetRow;
	}
}
