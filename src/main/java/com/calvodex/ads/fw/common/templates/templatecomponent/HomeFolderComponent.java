/*
 * Renders a home-folder setting, stored as JSON text, into a display object. A network path yields
 * the drive, the directory and a fixed create-share flag. A local path yields only the directory,
 * or a "no value specified" key when the path is empty.
 */
package com.calvodex.ads.fw.common.templates.templatecomponent;

import com.calvodex.ads.fw.common.templates.TemplateComponent;

import org.json.JSONObject;

public class HomeFolderComponent extends TemplateComponent
{

	@Override
	public JSONObject getUIDisplayValue ()
	{
		// this.value must be a JSON string. A constructed JSONObject is never null, so the check
		// below always passes.
		JSONObject componentValueJson = new JSONObject((String) this.value);
		JSONObject compValue = new JSONObject();
		if (componentValueJson != null)
		{
			JSONObject homeFolderValuObj = new JSONObject();
			Boolean isLocalPathSelected = componentValueJson.getBoolean("IS_LOCAL_PATH");
			if (!isLocalPathSelected)
			{
				homeFolderValuObj.put("ads.template.component.home_folder.drive", componentValueJson.get("HOME_DRIVE"));
				homeFolderValuObj.put("ads.template.component.home_folder.Directory", componentValueJson.get("NETWORK_PATH"));
				homeFolderValuObj.put("ads.template.component.home_folder.create_new_share", "FALSE");
			}

			else
			{
				// An empty local path returns early with the no-value key in place of a nested
				// object.
				if (componentValueJson.get("LOCAL_PATH") == null || ((String) componentValueJson.get("LOCAL_PATH")).isEmpty())
				{
					compValue.put("LABEL", this.label);
					compValue.put("VALUE", "ads.template.component.no_value_specified");
					return compValue;
				}
				else
				{
					homeFolderValuObj.put("ads.template.component.home_folder.Directory", componentValueJson.get("LOCAL_PATH"));
				}
			}
			// HAS_MULTIPLE marks VALUE as a nested object of label-key and value pairs, unlike the
			// plain string other components return.
			if (!homeFolderValuObj.isEmpty())
			{
				compValue.put("LABEL", this.label);
				compValue.put("VALUE", homeFolderValuObj);
				compValue.put("HAS_MULTIPLE", true);
			}
		}
		return compValue;
	}

}
