/*
 * Forwards compliance policy action lookups to a ComplianceUtilAdapter found once, when the class
 * loads, through ObjectFactory under the "COMPLIANCE_IMPL" key.
 */
package com.calvodex.ads.fw.common.table.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Map;

import org.json.JSONException;

public class ComplianceUtilHandler {

	private static final ComplianceUtilAdapter COMPLIANCE_ADAPTER;

	static {
		ComplianceUtilAdapter complianceUtilAdapter = null;
		try {
			complianceUtilAdapter = (ComplianceUtilAdapter) ObjectFactory.getInstance().getImpl("COMPLIANCE_IMPL");
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			// Assigning in finally gives the final field exactly one value. If the lookup threw,
			// that value is null.
			COMPLIANCE_ADAPTER = complianceUtilAdapter;
		}
	}

	public static Object getCompliancePolicyAction(Object obj, Map<Column, Object> row,
			Map<Object, Object> additionalArgs) throws JSONException {
		return COMPLIANCE_ADAPTER.getCompliancePolicyAction(obj, row, additionalArgs);
	}
}
