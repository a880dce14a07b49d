/*
 * Tracks whether a mail or SMS server is configured, and keeps a JSON map from template-id labels
 * to template names. init sets the flag and loads the map from component JSON. fillMgmtRuleValue
 * adds names that it looks up for the ids carried in a rule's first field value.
 * serializeToJSONObject outputs both.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SMSServerUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSelection extends Component
{
	private boolean isServerConfigured = false;
	private JSONObject selectedTemplateNames = new JSONObject();
	/**
	 * This fixed module name scopes every template-name lookup.
	 */
	private String moduleName = "Automation";

	@Override
	public void init(JSONObject fcComponentJsonObject)
	{
		try
		{
			// The flag is set if either server is configured, and nothing in this class sets it
			// back to false.
			if (MailServerUtil.isMailServerConfigured() || SMSServerUtil.isSMSServerConfigured())
			{
				isServerConfigured = true;
			}
			// This runs after the flag is set, so a missing or non-object "selectedTemplateNames"
			// throws here but still keeps the flag.
			selectedTemplateNames = fcComponentJsonObject.getJSONObject("selectedTemplateNames");    // No I18N
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcSingleLineJsonObject = new JSONObject();
		try
		{
			fcSingleLineJsonObject.put("isServerConfigured", isServerConfigured);   // No I18N
			fcSingleLineJsonObject.put("selectedTemplateNames", selectedTemplateNames);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return fcSingleLineJsonObject;
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj)
	{
		try
		{
			Locale locale = I18NUtil.getServerLocale();
			// The bundle for the server locale is passed into the name lookup.
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);

			if(valueObj.has("fieldValues")) // No I18N
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");    // No I18N
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);

				// Single-valued input leaves the map unchanged.
				if(admpInput.getIsMultiple())
				{
					ArrayList<FcOption> inputList = admpInput.getMultipleInput();
					ArrayList<Long> templateId = new ArrayList<Long>();
					// Each label must parse as a Long, and a non-numeric label throws before any
					// name is stored.
					for (FcOption fcOption : inputList) {
						String label = fcOption.getLabel();
						templateId.add(Long.valueOf(label));
					}

					// All the ids are resolved in one lookup; for example, labels "3" and "7"
					// yield keys 3L and 7L.
					Hashtable<Long, String> templateNameTable = NotificationTemplateHandler.getTemplateName(templateId.toArray(new Long[templateId.size()]), rb, moduleName);

					for (FcOption fcOption : inputList) {
						String label = fcOption.getLabel();
						// The label is parsed again to key the table, but the map stores the label
						// string. With org.json, putting a null value removes the key, so ids that
						// have no name are left out.
						String value = templateNameTable.get(Long.valueOf(label));
						// Entries are merged into the existing map, so names loaded by init remain
						// unless a label matches.
						selectedTemplateNames.put(label, value);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
