package com.calvodex.ads.fw.common.templates.templateuicomponent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drop-down whose options ({value, text}) are the component's ADSTemplateCompDefaultValues rows.
 */
public class DropDownUIComponent extends TemplateUIComponent
{
	public JSONArray selectFields = new JSONArray();

	@Override
	public void init(DataObject dataObject, Long uiComponentDefinitionId) throws Exception
	{
		super.init(dataObject, uiComponentDefinitionId);
		selectFields = getSelectFields(this, dataObject);
	}

	@Override
	public void init(JSONObject layoutDetailObj) throws Exception
	{
		super.init(layoutDetailObj);
		JSONArray fields = layoutDetailObj.optJSONArray("SELECT_FIELDS");
		// A layout without SELECT_FIELDS gets an empty array, so toJSON always writes an array and
		// never null.
		selectFields = fields != null ? fields : new JSONArray();
	}

	@Override
	public JSONObject toJSON()
	{
		return super.toJSON().put("SELECT_FIELDS", selectFields);
	}

	/**
	 * The options of the component held in the DataObject: SERVER_VALUE as value and the
	 * localized CLIENT_VALUE as text. Rows with no component id are the shared options.
	 */
	static JSONArray getSelectFields(TemplateUIComponent component, DataObject selectValuesDO) throws Exception
	{
		JSONArray fields = new JSONArray();
		Iterator<?> rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues",
				new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), component.uiComponentDefinitionId, 0));
		// The shared options (rows whose component id is null) are used only when the component
		// has no rows of its own; the two sets are never merged.
		if (!rows.hasNext())
		{
			rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues",
					new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), null, 0));
		}
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			String clientValue = (String) row.get("CLIENT_VALUE");
			// String.valueOf turns a missing SERVER_VALUE into the text "null". A missing
			// CLIENT_VALUE gives an empty text and is not looked up.
			fields.put(new JSONObject().put("value", String.valueOf(row.get("SERVER_VALUE")))
					.put("text", clientValue == null ? "" : component.getI18nString(clientValue)));
		}
		return fields;
	}
}
