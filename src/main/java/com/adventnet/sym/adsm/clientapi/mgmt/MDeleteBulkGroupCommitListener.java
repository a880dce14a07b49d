/*
 * Handles a mobile request to delete groups in bulk within one domain, producing one JSON status
 * entry per requested group. checkAuthorization confirms that the domain is configured and that
 * the request's auth object grants action 1052 on it. It records an unconfigured domain so
 * fillResultFormat can pick the matching message. commitMobileRequest loads the listener class
 * named by report 4003 and resolves the domain name and naming context. For each input entry it
 * then checks the API limit, looks the group up, deletes it through the listener and reads the
 * outcome back from the ADSMModifyGroupResult table.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDeleteBulkGroupCommitListener extends MobileCommitListener {

    /**
     * Set by checkAuthorization from the request attribute; commitMobileRequest reads that
     * attribute again into a local variable.
     */
    ADMPAuthObject authObject;
    /**
     * True only when DomainUtil returns no details for the domain. It switches fillResultFormat
     * from the access-denied message to the domain-not-configured one.
     */
    boolean invalidDomain = false;

    public MDeleteBulkGroupCommitListener(HttpServletRequest request) {
        super(request);
    }

    public boolean checkAuthorization() {
        boolean isAuthorized = false;
        try {
            this.authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            Properties domainProp = DomainUtil.getDomainDetails(this.domainName);
            // Returns before the permission check, so an unconfigured domain never reaches
            // getDomainActionMap.
            if (domainProp.isEmpty()) {
                invalidDomain = true;
                return false;
            }
            Hashtable domainVsIds = this.authObject.getDomainActionMap();
            isAuthorized = ClientUtil.checkAuthorization(domainVsIds, this.domainName, 1052L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAuthorized;
    }

    public void fillResultFormat() {
        JSONObject errorJson = new JSONObject();
        try {
            if(invalidDomain){
                errorJson.put("statusMessage", MessageFormat.format(rb.getString("admp.api.domain_settings.domain_not_configured"), this.domainName));
            } else {
                errorJson.put("statusMessage", MessageFormat.format(rb.getString("admp.mgmt.common.statmsg.access_denied"), this.domainName));
            }
            // Both denial cases use status SEVERE, while per-group entries from
            // commitMobileRequest use 0 or 1.
            errorJson.put("status", "SEVERE");
            outputFormat.put(errorJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void commitMobileRequest() {
        try {
            // inputFormat must be a JSON array of objects carrying sAMAccountName. An unparsable
            // value is caught by the outermost handler and nothing is written.
            JSONArray inputFormat = new JSONArray(request.getParameter("inputFormat"));

            Integer reportId = new Integer(4003);
            ModifyUserListener listener = null;
            String domainNamingContext = "";
            String domainName = "";

            Hashtable dnDomainNameMap = null;

            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String) r.get("CLASS_NAME");
            // The listener class is whatever CLASS_NAME the report 4003 row names. It is
            // instantiated by reflection and cast to ModifyUserListener, so that row must name
            // such a class with a no-argument constructor.
            Class classToInvoke = Class.forName(className.trim());
            listener = (ModifyUserListener) classToInvoke.newInstance();
            listener.init(request, r);
            listener.setRb(ResourceBundleMgr.getInstance().getBundle());
            listener.setPolicyStatusMap(new HashMap());

            Hashtable domains = HDTDomainHandler.getDomainsAndOUs(this.loginId);
            dnDomainNameMap = (Hashtable) domains.get("dnDomainNameMap");
            // This local domainName shadows the field. A value starting with DC= is treated as a
            // naming context and mapped back to a domain name through the login's dnDomainNameMap;
            // otherwise the naming context is derived from the name.
            domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
            if (domainName.startsWith("DC=")) {
                domainNamingContext = domainName;
                domainName = (String) dnDomainNameMap.get(domainNamingContext);
            } else {
                domainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            }
            try {
                ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
                listener.setDomainVsIds(authObject.getDomainActionMap());
                listener.setAuthorizedDomainOUHash(authObject.getDomainOUsMap());
                for (int i = 0; i < inputFormat.length(); i++) {
                    try {
                    // The limit is checked before each group. Once it is exceeded, one Error entry
                    // is added and the method returns, keeping entries already written and
                    // skipping the remaining groups.
                    if (this.hasAPILimitExceeded(APIRequestsCountHandler.DELETE_GROUP_API_ID)) {
                        JSONObject message = new JSONObject();
                        message.put("Error", rb.getString("admp.api.mgmt.api_limit_exceeded"));
                        outputFormat.put(message);
                        return;
                    }
                    JSONObject inputGrp = (JSONObject) inputFormat.get(i);
                    Properties grpDetails = this.getGroupDetails((String) inputGrp.get("sAMAccountName"));
                    // Example: for input [{"sAMAccountName":"G1"}] where G1 has no details, the
                    // entry holds sAMAccountName G1, the invalid-group-name text and status 0.
                    if (grpDetails.size() == 0) {
                        JSONObject message = new JSONObject();
                        message.put("sAMAccountName", (String) inputGrp.get("sAMAccountName"));
                        message.put("statusMessage", rb.getString("admp.mgmt.grp_mgmt.invalid_group_name"));
                        message.put("status", "0");
                        outputFormat.put(message);
                    } else {
                        Long res = listener.searchGroup(request, domainName, (String) inputGrp.get("sAMAccountName"), this.loginId);
                        // Only a positive search id leads to deletion; when res is zero or less,
                        // no entry is written for this group.
                        if (res > 0) {
                            String[] guids = new String[]{grpDetails.getProperty("OBJECT_GUID")};
                            listener.manageGroup(this.loginId, request.getRemoteHost(), authObject, guids, new String[]{domainNamingContext}, null, this.getModule(), authToken);

                            // Reads back the row the delete produced, filtered on this search's
                            // REPORT_GENERATION_ID and the group's OBJECT_GUID.
                            Criteria c = new Criteria(Column.getColumn("ADSMModifyGroupResult", "REPORT_GENERATION_ID"), res, 0);
                            c = c.and(new Criteria(Column.getColumn("ADSMModifyGroupResult", "OBJECT_GUID"), guids[0], 0));
                            DataObject dobj = DataAccess.get("ADSMModifyGroupResult", c);
                            Row row = dobj.getRow("ADSMModifyGroupResult");
                            if (row == null) {
                                JSONObject message = new JSONObject();
                                message.put("sAMAccountName", (String) inputGrp.get("sAMAccountName"));
                                message.put("statusMessage", rb.getString("admp.mgmt.user_mgmt.common.text.no_results_available_pls_try_different_search"));
                                message.put("status", "0");
                                outputFormat.put(message);
                            } else {
                                JSONObject message = new JSONObject();
                                String statusMessage = (String) row.get("MESSAGE");
                                String status;
                                // Success is recognized only by this exact MESSAGE text, compared
                                // without case. The usage counters grow by one per deleted group,
                                // and only when the API is restricted by license.
                                if (statusMessage.equalsIgnoreCase("Successfully Deleted")) {
                                    status = "1";
                                    if (this.isAPIRestrictedByLicense(APIRequestsCountHandler.DELETE_GROUP_API_ID)) {
                                        APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.DELETE_GROUP_API_ID, 1);
                                        ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.delete_bulk_group_api", METrackerConstantsUtil.OBJECTS_COUNT, 1L, this.loginId, false, false);
                                    }
                                } else {
                                    status = "0";
                                }
                                message.put("sAMAccountName", (String) inputGrp.get("sAMAccountName"));
                                message.put("status", status);
                                message.put("statusMessage", statusMessage);
                                outputFormat.put(message);
                            }
                        }
                    }
                    } catch (Exception e) {
                        // A failure for one group becomes its own status 0 entry carrying the
                        // exception message, and the loop moves on to the next group.
                        // optJSONObject keeps a non-object entry from throwing again and yields an
                        // empty name.
                        e.printStackTrace();
                        JSONObject message = new JSONObject();
                        JSONObject inputGrp = inputFormat.optJSONObject(i);
                        message.put("sAMAccountName", inputGrp != null ? inputGrp.optString("sAMAccountName") : "");
                        message.put("statusMessage", String.valueOf(e.getMessage()));
                        message.put("status", "0");
                        outputFormat.put(message);
                    }
                }

            } catch (Exception e) {
                // A failure reading the auth object stops all processing before the loop, leaving
                // outputFormat without entries.
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
