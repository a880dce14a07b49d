/*
 * Resolves the compliance adapter once, when the class loads, by asking ObjectFactory for
 * "COMPLIANCE_IMPL". getCompliancePolicyAction then forwards every call to it.
 */
package com.calvodex.ads.fw.common.table.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class ComplianceUtilHandler {

	private static final ComplianceUtilAdapter COMPLIANCE_ADAPTER;
	private static final Logger LOGGER = Logger.getLogger(ComplianceUtilHandler.class.getName());

	static {
		// A lookup failure is only logged. The finally block assigns the final field exactly once,
		// so it stays null in that case.
		ComplianceUtilAdapter complianceUtilAdapter = null;
		try {
			complianceUtilAdapter = (ComplianceUtilAdapter) ObjectFactory.getInstance().getImpl("COMPLIANCE_IMPL");
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while executing static block of ComplianceUtilHandler", exp);
		} finally {
			COMPLIANCE_ADAPTER = complianceUtilAdapter;
		}
	}
	
	public static Object getCompliancePolicyAction(Object obj ,Map <Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException{
		return COMPLIANCE_ADAPTER.getCompliancePolicyAction(obj, row, additionalArgs);
	}
}
