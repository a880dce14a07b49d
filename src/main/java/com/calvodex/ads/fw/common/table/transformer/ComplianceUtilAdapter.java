/*
 * Contract for deriving a compliance policy action from a cell value, its row and extra arguments.
 */
package com.calvodex.ads.fw.common.table.transformer;

import com.adventnet.ds.query.Column;

import java.util.Map;

import org.json.JSONException;

public interface ComplianceUtilAdapter {

	public Object getCompliancePolicyAction(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException;
}
