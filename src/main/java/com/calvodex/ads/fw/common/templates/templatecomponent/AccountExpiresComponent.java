/*
 * Converts an account-expiry setting between the form's inputs and a JSON object. The JSON holds
 * an ACCOUNT_NEVER_EXPIRES flag and a DATE_RANGE string. fillUIComponentValues spreads that JSON
 * over the "never", "endOf" and date inputs, and getUIComponentValues builds it back from them.
 * fillComponentNativeValues decides whether directory data replaces a value the template already
 * holds. isModified and getUIDisplayValue compare and render the setting, and initValues restores
 * the stored native, template and client values as JSON objects.
 */
package com.calvodex.ads.fw.common.templates.templatecomponent;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.templates.Template;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONObject;

@SuppressWarnings ({ "rawtypes", "unchecked", "unused" })
public class AccountExpiresComponent extends TemplateComponent
{
	@Override
	public void fillUIComponentValues (Object value)
	{
		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
		// The value must already be a JSONObject, or this cast throws ClassCastException.
		JSONObject accountExpires = (JSONObject) value;
		boolean accountNeverExpires = accountExpires.optBoolean("ACCOUNT_NEVER_EXPIRES", false);
		String dateRange = accountExpires.has("DATE_RANGE") ? String.valueOf(accountExpires.get("DATE_RANGE")) : null;
		this.value = value;
		this.toClientValue = value;
		for (TemplateUIComponent templateUIComponent : allLayoutList)
		{
			String paramName = templateUIComponent.paramName;
			// "never" and "endOf" always get opposite strings. Every other input gets the range
			// string, which is null when DATE_RANGE is absent.
			if (paramName.equals("never"))
			{
				templateUIComponent.value = String.valueOf(accountNeverExpires);
			}
			else if (paramName.equals("endOf"))
			{
				templateUIComponent.value = String.valueOf(!accountNeverExpires);
			}
			else
			{
				templateUIComponent.value = dateRange;
			}
		}
	}

	@Override
	public void fillComponentNativeValues (Object value) throws DataAccessException
	{
		this.nativeValue = value;
		// With no template value yet, the directory value fills the inputs. Once a template value
		// exists, the directory value replaces it only when the template says the account never
		// expires, so a template's own date is kept.
		if (this.value == null)
		{
			fillUIComponentValues(value);
			this.toClientValue = value;
			this.templateValue = value;
		}
		else
		{
			JSONObject accountExpires = (JSONObject) this.value;
			if (accountExpires.has("ACCOUNT_NEVER_EXPIRES"))
			{
				if (accountExpires.getBoolean("ACCOUNT_NEVER_EXPIRES"))
				{
					fillUIComponentValues(value);
					this.toClientValue = value;
					this.templateValue = value;
				}
			}
		}
	}

	@Override
	protected Object getUIComponentValues (ArrayList<TemplateUIComponent> layoutList)
	{
		// This stays true if the layout has no "never" input. Example: never="false" and date="R"
		// give {DATE_RANGE:"R", ACCOUNT_NEVER_EXPIRES:false}.
		boolean accountNeverExpires = true;
		JSONObject accountExpires = new JSONObject();
		for (TemplateUIComponent templateUIComponent : layoutList)
		{
			String paramName = templateUIComponent.paramName;
			String value = templateUIComponent.value;
			if (paramName.equals("never"))
			{
				accountNeverExpires = value.equals("true") ? true : false;
			}
			else if (paramName.equals("date"))
			{
				accountExpires.put("DATE_RANGE", value);
			}
		}
		accountExpires.put("ACCOUNT_NEVER_EXPIRES", accountNeverExpires);
		return accountExpires;
	}

	@Override
	public boolean isModified (Object attributeValue, Object nativeValue)
	{
		JSONObject attributeValueJson = (JSONObject) attributeValue;
		// The native value is parsed from its string form, so JSON text and a JSONObject both
		// work. Null becomes an empty object, which reads as a dated expiry with an empty range.
		JSONObject nativeValueJson = (nativeValue == null) ? new JSONObject() : new JSONObject(nativeValue.toString());
		// A dated attribute counts as modified if the native value says never, or if the range
		// strings differ; a missing range compares as "". A never-expiring attribute counts as
		// modified unless the native value also says never.
		if (attributeValueJson.optBoolean("ACCOUNT_NEVER_EXPIRES", false) == false)
		{
			if (nativeValueJson.optBoolean("ACCOUNT_NEVER_EXPIRES", false) != false)
			{
				return true;
			}
			String attrDateStr = attributeValueJson.optString("DATE_RANGE", "");
			String nativeDateStr = nativeValueJson.optString("DATE_RANGE", "");
			return (!attrDateStr.equals(nativeDateStr));
		}
		else
		{
			return (nativeValueJson.optBoolean("ACCOUNT_NEVER_EXPIRES", false) != true);
		}
	}

	@Override
	public JSONObject getUIDisplayValue ()
	{
		JSONObject componentValueJson = (JSONObject) value;
		JSONObject compValue = new JSONObject();
		try
		{
			if (componentValueJson != null)
			{
				compValue.put("LABEL", this.label);
				// A missing key throws here; the catch logs it, and the result then holds only
				// LABEL. DATE_RANGE is itself JSON text, and its startDate milliseconds are
				// formatted on a 12-hour clock with AM/PM.
				Boolean accountNeverExpires = (Boolean) componentValueJson.get("ACCOUNT_NEVER_EXPIRES");
				if (accountNeverExpires)
				{
					compValue.put("VALUE", "ads.template.component.account_expires.never");
				}
				else
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.US);
					Long accountExpires = new JSONObject((String) componentValueJson.get("DATE_RANGE")).getLong("startDate");
					compValue.put("VALUE", sdf.format(new Date(accountExpires)));
				}
			}
		}
		catch (Exception e)
		{
			Template.LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		return compValue;
	}

	@Override
	public void initValues (JSONObject componentJsonValues) throws DataAccessException {
		super.initValues(componentJsonValues);

		// Each stored value is re-parsed from its string form into a new JSONObject, so the casts
		// elsewhere in this class succeed.
		this.nativeValue = (componentJsonValues.has("NATIVE_VALUE")) ? new JSONObject(componentJsonValues.get("NATIVE_VALUE").toString()) : null;

		this.templateValue = (componentJsonValues.has("TEMPLATE_VALUE")) ? new JSONObject(componentJsonValues.get("TEMPLATE_VALUE").toString()) : null;

		this.toClientValue = (componentJsonValues.has("CLIENT_VALUE")) ? new JSONObject(componentJsonValues.get("CLIENT_VALUE").toString()) : null;
	}

}
