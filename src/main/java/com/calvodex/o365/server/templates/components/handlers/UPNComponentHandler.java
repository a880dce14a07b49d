/*
 * Checks whether an entered user principal name is taken, and keeps the "upn" local part and the
 * full UserPrincipalName input in step. isDuplicateAttribute builds a search value from upn plus
 * either UserPrincipalName's domain or the separate Domain input, then queries startswith on
 * userPrincipalName, so any match counts as a duplicate. appendNumericSuffix hands the superclass
 * only the part before "@" and rebuilds the full address afterward. updateInputObjects reports the
 * current name to taskInputProvider before the superclass update.
 */
package com.calvodex.o365.server.templates.components.handlers;

import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.templates.components.PreventDuplicationComponent;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class UPNComponentHandler extends PreventDuplicationComponent {

	@Override
	public boolean isDuplicateAttribute(Long accountId, JSONObject details, JSONObject uiInputs, String paramName, HashMap delegatedAttribVsFeasibleValues) {
		try {
			if(!paramName.equals("upn") || (!uiInputs.has("upn") && !uiInputs.has("UserPrincipalName")) ||
				(delegatedAttribVsFeasibleValues != null && !delegatedAttribVsFeasibleValues.containsKey("userprincipalname"))) {
				return false;
			}
			String inputValue;
			if(uiInputs.has("UserPrincipalName")) {
				if(details.optBoolean("PREFIXES_FOR_DUPLICATION")) {
					inputValue = uiInputs.has("upn") ? uiInputs.getString("upn") + "@" : uiInputs.getString("UserPrincipalName").split("@")[0] + "@";
				}
				else {
					inputValue = uiInputs.has("upn") ? uiInputs.getString("upn") + "@" + uiInputs.getString("UserPrincipalName").split("@")[1] : uiInputs.getString("UserPrincipalName");
				}
			}
			else {
				if(details.optBoolean("PREFIXES_FOR_DUPLICATION")) {
					inputValue = uiInputs.getString("upn") + "@";
				}
				else {
					inputValue = uiInputs.get("upn") + "@" + uiInputs.get("Domain");
				}

				// Writes the combined address back into uiInputs so later steps see
				// UserPrincipalName, except when upn holds the PowerShell null string.
				if(uiInputs.has("upn") && !PowerShellUtil.isPowerShellNullString(uiInputs.opt("upn")) && uiInputs.has("Domain")) {
					uiInputs.put("UserPrincipalName", uiInputs.get("upn") + "@" + uiInputs.get("Domain"));
				}
			}
			fieldName = rb.getString("o365.reports.attrib_name.user_principal_name");
			JSONObject requestObj = new JSONObject();
			HashMap<String, String> params = new HashMap<>();
			requestObj.put("API_NAME", "GET_USER_DETAILS");
			// Single quotes are doubled to keep the value inside the OData string literal
			params.put("$filter", "startswith(userPrincipalName,'" + inputValue.replace("'", "''") + "')");
			JSONObject respObj = sendRequest(requestObj, accountId, params);
			return respObj.has("value") && !respObj.getJSONArray("value").isEmpty();
		}
		catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return false;
	}

	@Override
	public void setComponentParams(JSONObject comps) {
		comps.put("IS_PREVENT_DUPLICATION_ENABLED", true);
		comps.put("IS_NAMING_FORMAT_ENABLED", true);
		comps.put("IS_AUTO_APPEND_ENABLED", true);
		comps.put("IS_RESTRICT_CREATION_ENABLED", true);
		comps.put("IS_PREFIX_CHECK_ENABLED", true);
	}

	@Override
	public void appendNumericSuffix(Long accountId, JSONObject details, JSONObject uiInputs, String paramName, HashMap delegatedAttribVsFeasibleValues) {
		if(paramName.equals("upn") && uiInputs.has("UserPrincipalName")) {
			uiInputs.put("upn", uiInputs.getString("UserPrincipalName").split("@")[0]);
		}

		super.appendNumericSuffix(accountId, details, uiInputs, paramName, delegatedAttribVsFeasibleValues);

		if(paramName.equals("upn") && uiInputs.has("UserPrincipalName")) {
			uiInputs.put("UserPrincipalName", uiInputs.get("upn") + "@" + uiInputs.getString("UserPrincipalName").split("@")[1]);
			uiInputs.remove("upn");
		}
		else if(uiInputs.has("upn") && !PowerShellUtil.isPowerShellNullString(uiInputs.opt("upn")) && uiInputs.has("Domain")) {
			uiInputs.put("UserPrincipalName", uiInputs.get("upn") + "@" + uiInputs.get("Domain"));
		}
	}

	@Override
	public void updateInputObjects(JSONObject inputObj) {
		if(taskInputProvider != null) {
			// Prefers UserPrincipalName and falls back to upn when it is absent.
			taskInputProvider.updateCurrentObjectName(inputObj.optString("UserPrincipalName", inputObj.optString("upn")));
		}
		super.updateInputObjects(inputObj);
	}
}
