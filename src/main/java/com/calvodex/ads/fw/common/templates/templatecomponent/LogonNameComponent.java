/*
 * Manages a logon name held as JSON with NAME and DOMAIN, mapped onto the LogonName or EMail input
 * and the Domain input. fillComponentNativeValues merges a template's name and domain into
 * directory data before filling the inputs. isUserChangedValue and isModified decide mainly by
 * name. getUIDisplayValue, getMacroValue, appendValue and getNamingFomatValue render or rewrite
 * the "name@domain" form, and initValues restores stored values as JSONObjects.
 */
package com.calvodex.ads.fw.common.templates.templatecomponent;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@SuppressWarnings ({ "rawtypes", "unchecked", "unused" })
public class LogonNameComponent extends TemplateComponent
{
	@Override
	public void fillComponentNativeValues (Object value) throws Exception
	{

		// nativeValue keeps the object passed in, while the local value becomes a new parsed
		// object, so the merge below does not alter nativeValue.
		this.nativeValue = value;
		value = new JSONObject(value.toString());

		if (this.value == null)
		{
			fillUIComponentValues(value);
			this.templateValue = value;
		}
		else
		{
			// A non-empty template name always replaces the directory name; the domain is replaced
			// only when checkIfDefaultValue is false. Example: directory {a,x} and template {b,y}
			// give {b,y} when not default, or {b,x} when default.
			JSONObject nativeValue = (JSONObject) value;
			JSONObject uiLogonName = (JSONObject) this.value;

			boolean isNameAvailable = uiLogonName.has("NAME") && !uiLogonName.getString("NAME").equals("");
			boolean isDomainAvailable = uiLogonName.has("DOMAIN") && !uiLogonName.getString("DOMAIN").equals("");

			if (isNameAvailable)
			{
				nativeValue.put("NAME", uiLogonName.getString("NAME"));
			}

			Boolean isDefaultValue = checkIfDefaultValue();
			if (isDomainAvailable && !isDefaultValue)
			{
				nativeValue.put("DOMAIN", uiLogonName.getString("DOMAIN"));
			}
			fillUIComponentValues(nativeValue);
			// value and nativeValue here are the same merged object, so templateValue receives the
			// merged name and domain.
			this.templateValue = value;
		}
	}

	@Override
	public void fillUIComponentValues (Object value) throws Exception
	{
		if (value == null)
		{
			return;
		}
		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
		// The parsed copy is only read; this.value and toClientValue keep the object that was
		// passed in.
		JSONObject logonName = new JSONObject(value.toString());
		this.value = value;
		this.toClientValue = value;

		String name = logonName.optString("NAME", null);
		String domain = logonName.optString("DOMAIN", null);

		for (TemplateUIComponent templateUIComponent : allLayoutList)
		{
			String paramName = templateUIComponent.paramName;
			if (paramName == null)
			{
				continue;
			}
			TemplateUIComponent layout = templateUIComponent;
			// This is not an else-if, so an EMail input and a LogonName input both receive NAME.
			if (paramName.equals("EMail"))
			{
				layout.setValue(name);
			}
			if (paramName.equals("LogonName"))
			{
				layout.setValue(name);
			}
			else if (paramName.equals("Domain"))
			{
				layout.setValue(domain);
			}
		}
	}

	@Override
	protected Object getUIComponentValues (ArrayList<TemplateUIComponent> layoutList)
	{
		String name = "";
		String domain = "";
		JSONObject uiLogonName = null;

		for (TemplateUIComponent templateUIComponent : layoutList) {
			String paramName = templateUIComponent.paramName;
			if (paramName == null) {
				continue;
			}
			// If the layout has both EMail and LogonName, the later one wins. Missing inputs leave
			// "", so the result always has both keys.
			if (paramName.equals("EMail")) {
				name = templateUIComponent.value;
			}
			if (paramName.equals("LogonName")) {
				name = templateUIComponent.value;
			}
			else if (paramName.equals("Domain")) {
				domain = templateUIComponent.value;
			}

		}

		uiLogonName = new JSONObject();
		uiLogonName.put("NAME", name);
		uiLogonName.put("DOMAIN", domain);

		return uiLogonName;
	}

	@Override
	public boolean isUserChangedValue (Object attributeValue, Object toClientValue)
	{
		// attributeValue must be a JSONObject, while toClientValue may also be JSON text.
		JSONObject jsonUserData = (JSONObject) attributeValue;
		JSONObject toClientValueData = null;

		if (toClientValue != null)
		{
			toClientValueData = new JSONObject(toClientValue.toString());
		}

		if (jsonUserData == null)
		{
			return false;
		}

		// With no client value, any non-empty name counts as a user change.
		if (toClientValueData == null)
		{
			if (jsonUserData.optString("NAME", "").equals(""))
			{
				return false;
			}
			return true;
		}

		String name = jsonUserData.has("NAME") ? jsonUserData.getString("NAME") : "";
		String domain = jsonUserData.has("DOMAIN") ? jsonUserData.getString("DOMAIN") : "";
		String toClientName = toClientValueData.has("NAME") ? toClientValueData.getString("NAME") : "";
		String toClientDomain = toClientValueData.has("DOMAIN") ? toClientValueData.getString("DOMAIN") : "";

		// Only the names are compared. Example: {a,x} against {a,y} returns false.
		if(name.equals(toClientName)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isModified (Object attributeValue, Object nativeValue)
	{
		// With no native value, the attribute counts as modified only when it has a non-empty
		// name.
		if (nativeValue == null)
		{
			if ((attributeValue == null) || (new JSONObject(attributeValue.toString()).optString("NAME", "").equals("")))
			{
				return false;
			}
			return true;
		}
		JSONObject jsonUserData = (attributeValue == null) ? null : new JSONObject(attributeValue.toString());

		JSONObject jsonDirectoryData = new JSONObject(nativeValue.toString());

		if (attributeValue != null)
		{
			boolean isNameChanged = !jsonUserData.optString("NAME", "").equals(jsonDirectoryData.optString("NAME", ""));
			boolean isDomainChanged = !jsonUserData.optString("DOMAIN", "").equals(jsonDirectoryData.optString("DOMAIN", ""));

			// An equal name counts as modified only if the domain differs and the name is
			// non-empty. Example: {a,y} against {a,x} is true; {"",y} against {"",x} is false.
			if (!isNameChanged)
			{
				if (!isDomainChanged || jsonUserData.get("NAME").equals(""))
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			return true;
		}
	}

	@Override
	public JSONObject getUIDisplayValue ()
	{
		JSONObject componentValueJson = (JSONObject) this.value;
		JSONObject compValue = new JSONObject();
		// A blank name gives an empty object; otherwise the value is "name@domain", which is
		// "name@" when the domain is empty.
		if (componentValueJson != null && componentValueJson.optString("NAME", "").trim().length() != 0)
		{
			compValue.put("LABEL", this.label);
			compValue.put("VALUE", componentValueJson.optString("NAME", "") + "@" + componentValueJson.optString("DOMAIN", ""));
		}
		return compValue;
	}

	@Override
	public boolean isEmptyValue ()
	{
		JSONObject componentValue = (JSONObject) getValue();

		if (componentValue == null)
		{
			return true;
		}
		else if (componentValue.has("NAME") && !StringUtils.isBlank(componentValue.getString("NAME")))
		{
			return false;
		}

		return true;
	}

	@Override
	public String getMacroValue (String macroType)
	{
		JSONObject logonName = (JSONObject) this.value;
		String name = logonName.optString("NAME", "");
		String domain = logonName.optString("DOMAIN", "");
		// WITHOUT_DOMAIN returns the bare name. Otherwise "" is returned only when both parts are
		// blank, else "name@domain".
		if (macroType != null && macroType.equals("WITHOUT_DOMAIN"))
		{
			return name;
		}
		if (StringUtils.isBlank(name) && StringUtils.isBlank(domain))
		{
			return "";
		}
		return (name + "@" + domain);
	}

	@Override
	public String appendValue (String attributeValue, String appendValue)
	{
		// Inserts appendValue before the "@", or at the end when there is none. Example:
		// ("jo@corp","1") gives "jo1@corp".
		int indexOfAbc = attributeValue.indexOf("@");
		if (indexOfAbc < 0)
		{
			indexOfAbc = attributeValue.length();
		}
		String modifiedValue = attributeValue.substring(0, indexOfAbc) + appendValue + attributeValue.substring(indexOfAbc);
		return modifiedValue;
	}

	@Override
	public String getNamingFomatValue (String attributeValue, String value)
	{
		// Replaces the local part but keeps "@domain". Example: ("jo@corp","ann") gives
		// "ann@corp"; without an "@", the result is just value.
		int indexOfAbc = attributeValue.indexOf("@");
		if (indexOfAbc < 0)
		{
			indexOfAbc = attributeValue.length();
		}
		String modifiedValue = value + attributeValue.substring(indexOfAbc);
		return modifiedValue;
	}

	@Override
	public void initValues (JSONObject componentJsonValues) throws DataAccessException
	{
		super.initValues(componentJsonValues);
		// Each stored value is parsed into a new JSONObject, so the JSONObject casts in the other
		// methods succeed.
		this.nativeValue = (componentJsonValues.has("NATIVE_VALUE")) ? new JSONObject(componentJsonValues.get("NATIVE_VALUE").toString()) : null;

		this.templateValue = (componentJsonValues.has("TEMPLATE_VALUE")) ? new JSONObject(componentJsonValues.get("TEMPLATE_VALUE").toString()) : null;

		this.toClientValue = (componentJsonValues.has("CLIENT_VALUE")) ? new JSONObject(componentJsonValues.get("CLIENT_VALUE").toString()) : null;

	}

}
