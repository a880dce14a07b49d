/*
 * Builds the row action flags of a compliance policy table, EDIT_ENABLED and DELETE_ENABLED, and
 * returns them as response JSON.
 */
package com.calvodex.ads.fw.common.compliance.reporter.table.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.util.Map;

import org.json.JSONException;

public class CommonConfigTransformer{

	public Object getCompliancePolicyAction(Object row, Map<Column, Object> tableRowValues, Map<Object, Object> addlArgs) throws JSONException {
		
		ResponseBuilder resBuilder = new ResponseBuilder();
		Column[] defAargs = (Column[])addlArgs.get("defaultargs");
		// The first default-arg column holds the policy id. Its string form is parsed, so a
		// non-numeric value throws NumberFormatException.
		long layoutId = Long.parseLong(tableRowValues.get(defAargs[0]).toString());
		
		// Edit stays on unless the row is a security posture policy and posture editing is
		// restricted. For example, IS_SECURITY_POSTURE false gives true.
		resBuilder.addKeyPair("EDIT_ENABLED", !(Boolean)tableRowValues.get(Column.getColumn("CompliancePolicy", "IS_SECURITY_POSTURE")) || !ComplianceHandler.isSecurityPostureRestricted());

		// Predefined policies can be edited but never deleted.
		if(ComplianceUtils.isPredefinedCompliance(layoutId)) {
			resBuilder.addKeyPair("DELETE_ENABLED", false);
		}
		else {
			resBuilder.addKeyPair("DELETE_ENABLED", true);
		}
		
		return resBuilder.getResponseJson();
	}
}
