/*
 * Builds the action flags for a compliance policy row: editing is always enabled, while deleting
 * is enabled only when the layout ID read from the row is not a predefined compliance.
 */
package com.calvodex.ads.fw.common.compliance.table.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.util.Map;

import org.json.JSONException;

public class CommonConfigTransformer {

  public Object getCompliancePolicyAction (Object obj, Map<Column, Object> rowDetails , Map<Object, Object> otherArgs) throws JSONException
  {
    ResponseBuilder response = new ResponseBuilder();
    // The first default-argument column locates the row value holding the layout ID; parsing
    // throws NumberFormatException if that value is not a whole number.
    Column[] args = (Column[]) ((Column[]) otherArgs.get("defaultargs"));
    long layoutId = Long.parseLong(rowDetails.get(args[0]).toString());
    response.addKeyPair("EDIT_ENABLED", Boolean.TRUE);
 // Predefined compliance policies cannot be deleted
 if(ComplianceUtils.isPredefinedCompliance(layoutId))
 {
   response.addKeyPair("DELETE_ENABLED", Boolean.FALSE);
 }
 else
 {
   response.addKeyPair("DELETE_ENABLED", Boolean.TRUE);
 }
    return response.getResponseJson();
  }
}
