/*
 * Builds the report criteria for a compliance report from the domains returned by the domain
 * handler. Each domain becomes an element with a display name, id and backup id. All elements go
 * under one GROUP_DATA entry tagged with the criteria name domainList. Request ids that equal a
 * domain's default naming context are echoed back as SELECTED_ELEMENTS, and the result is wrapped
 * under REPORT_CRITERIA even when building it fails.
 */
package com.calvodex.ads.fw.common.compliance.common;

import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceDataFetcher implements ComplianceDataHandler {

    private static final Logger LOGGER = Logger.getLogger(ComplianceDataFetcher.class.getName());

    @Override
    public JSONObject getComplianceData(JSONObject requestJSON) {

        JSONArray domainDetailsArray = new JSONArray();
        JSONObject domainNames = new JSONObject();
        JSONObject returnJSONObject = new JSONObject();

        try {
            final JSONArray domainsList = ADSDomainHandler.getAllDomainDetails();
            final Iterator itr = domainsList.iterator();
            JSONArray selectedElements = new JSONArray();
            JSONArray selectedElementsFromRequest = new JSONArray();
            // Without SELECTED_ELEMENTS in the request the list stays empty, so no domain is
            // marked selected and the SELECTED_ELEMENTS key is left out of the result.
            if (requestJSON.has("SELECTED_ELEMENTS")) {
                selectedElementsFromRequest = requestJSON.getJSONArray("SELECTED_ELEMENTS");
            }

            List<String> selectedElementsFromRequestList = new ArrayList<>();
            for (int i = 0; i < selectedElementsFromRequest.length(); i++) {
                // toString lets non-string entries take part; the matching below is exact,
                // case-sensitive string equality.
                selectedElementsFromRequestList.add(selectedElementsFromRequest.get(i).toString());
            }
            while (itr.hasNext()) {
                JSONObject domainDetails = new JSONObject();
                // The cast and the getString calls throw on a non-object entry or a missing key;
                // the catch then ends the loop, so GROUP_DATA is never set.
                final JSONObject domainProperties = (JSONObject) itr.next();
                String domainName = domainProperties.getString("DOMAIN_NAME");
                String domainFlatName = domainProperties.getString("DOMAIN_FLAT_NAME");
                String domainDefaultName = domainProperties.getString("DEFAULT_NAMING_CONTEXT");
                domainDetails.put("ELEMENT_DISPLAY_NAME", domainFlatName);
                domainDetails.put("ELEMENT_ID", domainDefaultName);
                domainDetails.put("ELEMENT_BACKUP_ID", domainName);
                domainDetailsArray.put(domainDetails);
                // The same selectedElements array is put again on each match, so the key always
                // holds one growing array; e.g. request [X] with domains X and Y yields
                // SELECTED_ELEMENTS [X].
                if (selectedElementsFromRequestList.contains(domainDefaultName)) {
                    selectedElements.put(domainProperties.getString("DEFAULT_NAMING_CONTEXT"));
                    returnJSONObject.put("SELECTED_ELEMENTS", selectedElements);
                }
            }
            domainNames.put("ELEMENTS", domainDetailsArray);
            JSONArray domainArray = new JSONArray();
            domainArray.put(domainNames);
            returnJSONObject.put("GROUP_DATA", domainArray);
            returnJSONObject.put("CRITERIA_NAME", "domainList");

        } catch (Exception e) {
            // Errors are only logged; the caller still gets REPORT_CRITERIA holding whatever was
            // added before the failure, possibly an empty object.
            LOGGER.log(Level.SEVERE, "Exception in getting compliance data | Trace : {0}", new Object[]{e});
        }

        JSONObject responseJSON = new JSONObject();
        responseJSON.put("REPORT_CRITERIA", returnJSONObject);

        return responseJSON;
    }

    @Override
    public JSONObject getExportData(JSONObject requestJSON, OutputStream out) {
        return null;
    }

    @Override
    public void auditComplianceChange(ArrayList<String> policyList, ComplianceUtils.AuditActionType auditType) {

    }

    @Override
    public void auditComplianceScheduleChange(ArrayList<String> scheduleList, ComplianceUtils.AuditActionType auditType) {

    }
}
