/*
 * Checks whether an entered employee ID is already used in the tenant by sending a
 * GET_USER_DETAILS request filtered on employeeId, and treats any returned user as a duplicate.
 * The check is skipped, returning false, unless the parameter and input are both EmployeeId and a
 * non-null delegation map holds "employeeid". A thrown exception is logged and also yields false.
 */
package com.calvodex.o365.server.templates.components.handlers;

import com.calvodex.o365.server.templates.components.PreventDuplicationComponent;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class EmpIdComponentHandler extends PreventDuplicationComponent {

	@Override
	public boolean isDuplicateAttribute(Long accountId, JSONObject details, JSONObject uiInputs, String paramName, HashMap delegatedAttribVsFeasibleValues) {
		try {
			// A null delegation map puts no limit on the check; only a non-null map without the
			// lowercase key skips it.
			if(!paramName.equals("EmployeeId") || !uiInputs.has("EmployeeId") || (delegatedAttribVsFeasibleValues != null && !delegatedAttribVsFeasibleValues.containsKey("employeeid"))) {
				return false;
			}
			fieldName = rb.getString("o365.reports.attrib_name.employee_id");

			JSONObject requestObj = new JSONObject();
			requestObj.put("API_NAME", "GET_USER_DETAILS");

			String inputValue = uiInputs.getString(paramName);
			HashMap<String, String> params = new HashMap<>();
			// Single quotes are doubled to keep the value inside the OData string literal
			params.put("$filter", "employeeId eq '" + inputValue.replace("'", "''") + "'");
			JSONObject respObj = sendRequest(requestObj, accountId, params);
			// A missing "value" key or an empty array means unique; one matching user gives a
			// one-element array and true.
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
		comps.put("IS_AUTO_APPEND_ENABLED", true);
		comps.put("IS_RESTRICT_CREATION_ENABLED", true);
	}
}
