package com.calvodex.ads.fw.common.templates.templateuicomponent;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drop-down whose options ({value, text}) are kept with the layout; when the layout provider asks
 * for dynamic data they are read again from the component table.
 */
public class DynamicDropDownUIComponent extends TemplateUIComponent
{
	public JSONArray selectFields = new JSONArray();

	@Override
	public void init(DataObject dataObject, Long uiComponentDefinitionId) throws Exception
	{
		super.init(dataObject, uiComponentDefinitionId);
		// This uses the same lookup as DropDownUIComponent, including the fallback to the shared
		// options.
		selectFields = DropDownUIComponent.getSelectFields(this, dataObject);
	}

	@Override
	public void init(JSONObject layoutDetailObj) throws Exception
	{
		super.init(layoutDetailObj);
		// With dynamic data requested, the options are reread from the provider's component table
		// and any SELECT_FIELDS stored with the layout are ignored.
		if (layoutDataProvider.isUpdateDynamicData())
		{
			selectFields = DropDownUIComponent.getSelectFields(this, layoutDataProvider.getUIComponentTableDo());
		}
		else
		{
			JSONArray fields = layoutDetailObj.optJSONArray("SELECT_FIELDS");
			selectFields = fields != null ? fields : new JSONArray();
		}
	}

	@Override
	public JSONObject toJSON()
	{
		return super.toJSON().put("SELECT_FIELDS", selectFields);
	}
}
