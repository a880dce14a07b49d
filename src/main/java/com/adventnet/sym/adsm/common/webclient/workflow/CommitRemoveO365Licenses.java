/*
 * Runs one license change per workflow commit and leaves a trace of it. The constructor caches
 * service plan names, which getResultString later uses to turn raw plan names in API error text
 * into display names. commit reads the request's first input, resolves the linked Azure AD domain
 * id and tenant, and builds one JSON payload per selected license. It then calls the add,
 * revoke-selected or revoke-all API and, on success, has updateLicenseConsumptionData adjust
 * cached license counts. Last, it records the result and audit data and stores the user's
 * refreshed M365 properties; getLicenseSkuId maps a decoded license name to the SKU id the payload
 * needs.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Assigns, revokes selected or revokes all Microsoft 365 licenses for one user as a workflow
 * commit step, then audits the change and records the user's refreshed properties.
 */
public class CommitRemoveO365Licenses extends WorkFlowCommitListener {
    public static HashMap<String, String> skuIdsHashMap               = new HashMap();
    /**
     * Filled only by the constructor and read only by getResultString, in the order the query
     * returns rows.
     */
    private ArrayList<String>             servicePlanNames ;

    /**
     * Service plan names are loaded once per instance so error text can later swap them for
     * display names; a query failure leaves the list empty.
     */
    public CommitRemoveO365Licenses() {
        this.servicePlanNames = new ArrayList<String>();
        // Assigned before the query, so the inherited report id is set even when loading plan
        // names fails.
        this.reportId = ReportsUtil.O365_LICENSE_MGMT_REPORT_ID;
        try {
            // Both columns are selected, but only SERVICE_NAME is kept from each row.
            final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSMWAADServicePlanDetails"));
            sq.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails", "UNIQUE_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails", "SERVICE_NAME"));
            final DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(sq);
            if (dataObj != null) {
                final Iterator it = dataObj.getRows("ADSMWAADServicePlanDetails");
                while (it.hasNext()) {
                    final Row r = (Row)it.next();
                    this.servicePlanNames.add((String)r.get("SERVICE_NAME"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String commit(final HashMap result, final HashMap requestActionDetails, final Long loginId, final AdventNetResourceBundle rb, final Hashtable audit_info, final DataObject auditDataObj) {
        // Collects resource keys or raw error text; the whole buffer is passed through
        // rb.getString when recording the result and again on return.
        StringBuffer message = new StringBuffer();
        String objectId = "";
        String upn = "";
        String tenantId = "";
        // 1: add to existing, 3: revoke selected, 4: revoke all
        int operationId = 0;
        // Starts at 0 so the property refresh after the try block still has an id when the domain
        // lookup throws.
        Long waadDomainId = 0L;
        // Stays true for a missing-input or exception path; cleared only after an API call is
        // handled.
        Boolean errorOccured = true;
        // Each entry is a Properties pair of ATTRIB_LDAP_NAME and ATTRIB_VALUE, passed to
        // TechAuditAPI as the list of changed fields.
        final ArrayList auditPropList = new ArrayList();
        // Reset per commit because the same listener instance may be reused.
        this.isPostSyncNeeded = false;
        String resultMsg = "";
        try {
            // Keys 17001 and 17004 hold the user's object id and UPN.
            objectId = (String)result.get(17001);
            upn = (String)result.get(17004);
            String selectedLicenses = "";
            String usageLocation = "";
            Boolean isRemoveAll = false;
            final ArrayList<Properties> licenseDetails = new ArrayList<Properties>();
            // A null "MultipleInputs" entry throws a NullPointerException, which the outer catch
            // turns into the generic error message.
            final ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
            // The cast needs a Long, so the comparison with 20L below works only on a boxed Long
            // value.
            final Long requestActionId = (Long)requestActionDetails.get("REQUEST_ACTION");
            // Only the first input carries the options; its labels are matched without case, and
            // unknown labels are ignored.
            if (!inputsDetails.isEmpty()) {
                final AdmpInput admpInput = inputsDetails.get(0);
                final ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                admpInput.getIsMultiple();
                for (final FcOption fcoption : multiInputDetailsList) {
                    if (fcoption.getLabel().equalsIgnoreCase("domain")) {
                        // Sets the inherited domainName field, which the domain link lookup, the
                        // hybrid user criteria and addM365License all read later.
                        this.domainName = fcoption.getValue();
                    }
                    else if (fcoption.getLabel().equalsIgnoreCase("selectedO365Licenses")) {
                        selectedLicenses = fcoption.getValue();
                    }
                    else if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllO365License")) {
                        // Boolean.valueOf yields true only for "true" in any case; any other text,
                        // or an absent option, means remove-all is off.
                        isRemoveAll = Boolean.valueOf(fcoption.getValue());
                    }
                    else {
                        if (!fcoption.getLabel().equalsIgnoreCase("usageLocation")) {
                            continue;
                        }
                        usageLocation = fcoption.getValue();
                    }
                }
                // Finds the domain link row whose AD domain name matches the input and whose app
                // is Office 365, giving the WAAD domain id.
                final Criteria waadCrit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"), (Object)this.domainName, 0);
                final Criteria appCrit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "IAMAPP_ID"), (Object)FcLayoutConstants.OFFICE_365_APPID, 0);
                final DataObject waadIdDo = CommonUtil.getPersistence(new boolean[0]).get("ADSMWAADADDomainLinkDetails", waadCrit.and(appCrit));
                final Iterator it = waadIdDo.getRows("ADSMWAADADDomainLinkDetails");
                // Assumes a linked domain row and a configuration row exist; a missing row throws
                // and ends in the generic error message.
                final Row r = (Row)it.next();
                // Going through String.valueOf accepts either a numeric or a text column value; a
                // null value becomes "null" and parseLong throws.
                waadDomainId = Long.parseLong(String.valueOf(r.get("WAAD_DOMAIN_ID")));
                final DataObject waadDO = CommonUtil.getPersistence(new boolean[0]).get("ADSMWAADDomainConfiguration", new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), (Object)waadDomainId, 0));
                final Iterator it2 = waadDO.getRows("ADSMWAADDomainConfiguration");
                final Row r2 = (Row)it2.next();
                // The tenant id keys the license cache, the usage-location update and the
                // consumption update, and is also audited as the object's domain.
                tenantId = (String)r2.get("O365_TENANT");
                // Replaced with the cached map of each selected license in turn, so plan ids
                // always come from the license being processed.
                HashMap serviceNameVsPlanId = new HashMap();
                // One JSON object per selected license; its length decides below whether the add
                // or revoke-selected API is called at all.
                JSONArray lDetails = new JSONArray();
                if (!isRemoveAll) {
                    // Request action 20 means adding licenses; any other request action without
                    // remove-all revokes the selected ones.
                    if (requestActionId.equals(20L)) {
                        operationId = 1;
                    }
                    else {
                        operationId = 3;
                    }
                    // Expects an object whose accountSKUDetailsList array holds ACCOUNT_SKU_ID,
                    // IS_SELECTED and ServicePlans with SERVICE_NAME, TYPE and IS_SELECTED; an
                    // empty or malformed string throws and ends in the generic error.
                    final JSONObject inputJsonObj = new JSONObject(selectedLicenses);
                    final JSONArray licArray = inputJsonObj.getJSONArray("accountSKUDetailsList");
                    for (int i = 0; i < licArray.length(); ++i) {
                        final JSONObject licJson = licArray.getJSONObject(i);
                        final Properties curLicense = new Properties();
                        String licName = licJson.getString("ACCOUNT_SKU_ID");
                        // The display name uses the decoded SKU id, while the cache lookup below
                        // uses the raw value.
                        licName = URLDecoder.decode(licName, "UTF-8");
                        curLicense.put("LicenseName", licName);
                        // Unselected licenses still enter licenseDetails for the audit text but
                        // are left out of the API payload.
                        if (licJson.getBoolean("IS_SELECTED")) {
                            // The cached status props must exist for this SKU and tenant; a null
                            // result makes the next line throw.
                            final Properties licenseProp = (Properties)O365InfoCache.getInstance().getO365LicenseStatusProps(licJson.getString("ACCOUNT_SKU_ID"), tenantId);
                            serviceNameVsPlanId = (HashMap)licenseProp.get("serviceNameVsPlanId");
                            final JSONArray spArray = licJson.getJSONArray("ServicePlans");
                            final ArrayList<Properties> spDetails = new ArrayList<Properties>();
                            JSONArray selectedPlanIds = new JSONArray();
                            String disabledPlans = "";
                            String apiDisabledPlans = "";
                            final JSONArray allPlanIds = new JSONArray();
                            for (int j = 0; j < spArray.length(); ++j) {
                                final JSONObject spJson = spArray.getJSONObject(j);
                                final Properties curSp = new Properties();
                                // Stores the plan id mapped from the service name, which is the
                                // same value as servicePlanId below; an unmapped name yields null
                                // and Properties.put throws a NullPointerException.
                                curSp.put("ServicePlanName", serviceNameVsPlanId.get(spJson.getString("SERVICE_NAME")));
                                curSp.put("TargetClass", spJson.getString("TYPE"));
                                // Kept as a boxed Boolean; the audit text builder reads it back to
                                // list only enabled plans.
                                curSp.put("IsDisabled", !spJson.getBoolean("IS_SELECTED"));
                                final String servicePlanId = (String)serviceNameVsPlanId.get(spJson.getString("SERVICE_NAME"));
                                spDetails.add(curSp);
                                final String targetClass = spJson.getString("TYPE");
                                // Only plans targeting users go into the plan id lists; other
                                // target classes appear only in the audit details.
                                if (targetClass.equalsIgnoreCase("User")) {
                                    if (spJson.getBoolean("IS_SELECTED")) {
                                        selectedPlanIds.put((Object)servicePlanId);
                                    }
                                    else {
                                        // Builds a comma-joined list without a leading comma:
                                        // disabling plans P1 and P2 gives "P1,P2".
                                        if (apiDisabledPlans.length() > 0) {
                                            apiDisabledPlans += ",";
                                        }
                                        apiDisabledPlans += servicePlanId;
                                    }
                                    // Holds every user-targeted plan, selected or not, so the API
                                    // sees the full set beside the selected subset.
                                    allPlanIds.put((Object)servicePlanId);
                                }
                            }
                            curLicense.put("ServicePlans", spDetails);
                            // Only licenses marked selected reach licenseDetails, which feeds both
                            // the audit text and the consumption update.
                            licenseDetails.add(curLicense);
                            final JSONObject obj = new JSONObject();
                            // Uses the decoded name; if no SKU id is found the null value leaves
                            // SKU_ID out of the object, as org.json drops null values on put.
                            obj.put("SKU_ID", (Object)this.getLicenseSkuId(licName));
                            obj.put("SELECTED_PLANS_IDS", (Object)selectedPlanIds);
                            obj.put("ALL_PLANS_IDS", (Object)allPlanIds);
                            // The disabled-plan fields are sent only when adding; a revoke needs
                            // just the SKU and plan ids.
                            if (operationId == 1) {
                                obj.put("RemoveAll", false);
                                obj.put("DisabledPlans", (Object)apiDisabledPlans);
                                obj.put("apiDisabledPlans", (Object)apiDisabledPlans);
                            }
                            lDetails.put((Object)obj);
                        }
                    }
                    // Builds the audit text, such as a license with three plans, one disabled,
                    // rendered as its display name followed by "[Plan A, Plan B]" from
                    // ArrayList.toString, with licenses separated by ", ".
                    final StringBuilder sb = new StringBuilder();
                    for (final Properties prop : licenseDetails) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        // The display-name lookup returns a resource key, which rb turns into the
                        // shown text.
                        sb.append(rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(prop.getProperty("LicenseName"))));
                        final ArrayList<Properties> spDetails2 = (ArrayList<Properties>)prop.get("ServicePlans");
                        final ArrayList<String> selectedServPlanList = new ArrayList<String>();
                        for (final Properties spProp : spDetails2) {
                            if (!(boolean)spProp.get("IsDisabled")) {
                                selectedServPlanList.add(rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(spProp.getProperty("ServicePlanName"))));
                            }
                        }
                        // Plan names are listed only when some plans are disabled; a license with
                        // every plan enabled is shown by name alone.
                        if (spDetails2.size() != selectedServPlanList.size()) {
                            sb.append(selectedServPlanList.toString());
                        }
                    }
                    final Properties licProp = new Properties();
                    // The license summary is audited only for add and revoke-selected; remove-all
                    // records just the operation.
                    licProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.reports.o365.Licenses"));
                    licProp.put("ATTRIB_VALUE", sb.toString());
                    auditPropList.add(licProp);
                }
                else {
                    // Remove-all skips parsing the selected licenses, so licenseDetails stays
                    // empty and updateLicenseConsumptionData falls back to the user's existing
                    // licenses.
                    operationId = 4;
                }
                String operation = "";
                // Translates the operation id into the text audited under the license management
                // attribute.
                switch (operationId) {
                    case 1: {
                        operation = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt_add_to_existing");
                        break;
                    }
                    case 2: {
                        operation = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt_replace_existing");
                        break;
                    }
                    case 3: {
                        operation = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt_revoke_selected_lic");
                        break;
                    }
                    case 4: {
                        operation = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt_revoke_all");
                        break;
                    }
                }
                final Properties operationProp = new Properties();
                operationProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt"));
                operationProp.put("ATTRIB_VALUE", operation);
                auditPropList.add(operationProp);
                // With no selected licenses and no remove-all, neither API is called and resultMsg
                // stays empty.
                if (lDetails.length() > 0) {
                    if (operationId == 1) {
                        // Converts the JSON payload into the list form that addM365License takes
                        // as an ArrayList of Properties.
                        final List licenseList = FcJSONUtility.JSONArrayToList(lDetails, "properties");
                        // Stays null when the user has no matching AD details or the query fails;
                        // the license is still added in that case.
                        String userDN = null;
                        try {
                            final SelectQuery ADUserQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("O365Users"));
                            ADUserQuery.addSelectColumn(Column.getColumn("O365Users", "IMMUTABLE_ID"));
                            final Criteria m365UsersCriteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), (Object)objectId, 0);
                            ADUserQuery.setCriteria(m365UsersCriteria);
                            // Widens the query to hybrid users so the AD general-details columns
                            // selected next can be read from the same result.
                            O365Util.setCriteriaForM365HybridUsers(domainName, ADUserQuery, m365UsersCriteria, 2);
                            ADUserQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
                            ADUserQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
                            final DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(ADUserQuery);
                            if (!dObj.isEmpty()) {
                                // Only the first matching AD row supplies the distinguished name.
                                final Row row = dObj.getFirstRow("ADSMUserGeneralDetails");
                                userDN = (String)row.get("DISTINGUISHED_NAME");
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // "-" marks an unset location on both the input and the country code
                        // lookup.
                        if (!usageLocation.isEmpty() && !usageLocation.equals("-")) {
                            // Converts the chosen location into a country code; "-" back means no
                            // code is known and the update is skipped.
                            final String usageLocationCode = O365MgmtHandlerUtil.getCountryCode(usageLocation);
                            if (!usageLocationCode.equals("-")) {
                                final JSONObject dataToBeUpdated = new JSONObject();
                                dataToBeUpdated.put("usageLocation", (Object)usageLocationCode);
                                // The returned text is empty or null on success and a JSON error
                                // object otherwise.
                                final String usageLocationErrorMessage = O365RestAPIExecutor.updateM365User(tenantId, objectId, dataToBeUpdated);
                                // A failed location update is recorded but does not block the
                                // license assignment.
                                if (usageLocationErrorMessage != null && !usageLocationErrorMessage.isEmpty()) {
                                    try {
                                        final JSONObject usageLocationError = new JSONObject(usageLocationErrorMessage);
                                        if (usageLocationError.has("IS_ERROR") && usageLocationError.getBoolean("IS_ERROR") && usageLocationError.has("MESSAGE")) {
                                            // The error text is appended to message, so it
                                            // precedes any later result text in the recorded
                                            // outcome.
                                            message.append(usageLocationError.getString("MESSAGE"));
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The location is audited only when the update returned
                                    // something, stored under a raw key rather than translated
                                    // text.
                                    final Properties usageLocationOperationProp = new Properties();
                                    usageLocationOperationProp.put("ATTRIB_LDAP_NAME", "admp.reports.o365.usage_Location");
                                    usageLocationOperationProp.put("ATTRIB_VALUE", usageLocation);
                                    auditPropList.add(usageLocationOperationProp);
                                }
                            }
                        }
                        resultMsg = O365RestAPIExecutor.addM365License(objectId, tenantId, (ArrayList<Properties>)licenseList, userDN, this.domainName);
                    }
                    else {
                        // Revoke-selected sends the whole payload with the WAAD domain id instead
                        // of the tenant id.
                        resultMsg = M365RestApiExecutor.removeSelectedLicense(objectId, waadDomainId, lDetails);
                    }
                }
                else if (operationId == 4) {
                    // Revoke-all needs no payload, only the user and the WAAD domain id.
                    resultMsg = M365RestApiExecutor.revokeLicense(objectId, waadDomainId);
                }
                // The API result is a resource key; success is detected on the translated text
                // containing "Success".
                resultMsg = rb.getString(resultMsg);
                if (resultMsg.contains("Success")) {
                    message.append("admp.mgmt.common.statmsg.successfully_modified");
                    // Cached consumption counts change only when the translated result reports
                    // success.
                    this.updateLicenseConsumptionData(objectId, licenseDetails, operationId, tenantId);
                }
                else if (!message.toString().equalsIgnoreCase(resultMsg)) {
                    message.append(resultMsg);
                }
                // Any handled API outcome counts as no error; only exceptions or missing inputs
                // keep the error flag.
                errorOccured = false;
            }
            else {
                // Reached when the input list is empty; errorOccured stays true.
                message = new StringBuffer("admp.workflow.commitrequest.alert.No_inputs_mentioned");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Replaces the buffer, dropping any text gathered before the exception.
            message = new StringBuffer("admp.workflow.commitrequest.statmsg.error");
        }
        // Result, audit and property refresh run even after a failure so every attempt is
        // recorded.
        this.updateResult(objectId, rb.getString(message.toString()), errorOccured);
        // Both audit fields use the audit object id from audit_info, setting the UPN as name and
        // the tenant as domain.
        HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), upn, "OBJECT_NAME", auditDataObj);
        HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
        // Passes the collected field list and two empty lists along with the untranslated message.
        TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.mgmt.office365.mgmtdesc.assign_revoke_licenses"), upn, tenantId, auditPropList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
        Properties props = new Properties();
        try {
            // On failure props stays empty, so addRow below receives no properties for the user.
            props = M365RestApiExecutor.getO365UserProperties(upn, waadDomainId, true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // These three tables are filled by addRow and only the first two are written to the
        // database.
        final Hashtable tableRowMap = new Hashtable();
        final Hashtable relationalTableRowMap = new Hashtable();
        final Hashtable uiValues = new Hashtable();
        final String o365baseTableName = "ReqMonitorModifiedO365Fields";
        final String o365TableKey = "OBJECT_ID";
        // 72 selects the field set used for the modified-field monitor rows.
        this.addRow(props, objectId, tableRowMap, relationalTableRowMap, uiValues, 72, o365TableKey);
        // The update covers this single user, keyed by object id.
        final ArrayList currentGuidList = new ArrayList();
        currentGuidList.add(objectId);
        try {
            // Writes or replaces the monitor rows for the user; a failure is only logged and the
            // commit still returns its message.
            DBObjectUtil.addOrUpdate(o365baseTableName, o365TableKey, currentGuidList, tableRowMap, relationalTableRowMap);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the same translated message that was recorded as the result.
        return rb.getString(message.toString());
    }

    /**
     * Adjusts cached per-tenant license counts to match the operation just done; failures are only
     * logged.
     */
    private void updateLicenseConsumptionData(final String objectId, final ArrayList licenseList, final int operationId, final String tenantId) {
        try {
            // The user's current licenses are compared with the selected names to avoid counting a
            // license twice.
            final ArrayList existingLicenseList = O365MgmtHandlerUtil.getExistingLicensesForUser(objectId);
            final ArrayList selectedLicenseList = new ArrayList();
            for (int i = 0; i < licenseList.size(); ++i) {
                // Collects the decoded license names stored by commit, the same form used for the
                // existing-license comparison.
                selectedLicenseList.add(((Properties)licenseList.get(i)).get("LicenseName"));
            }
            if (operationId == 1) {
                // Licenses the user already held are not counted again when adding.
                for (int k = 0; k < existingLicenseList.size(); ++k) {
                    // ArrayList.remove drops the first equal entry: selected [A, B] with existing
                    // [B] adds only A.
                    selectedLicenseList.remove(existingLicenseList.get(k));
                }
                O365InfoCache.getInstance().updateLicenseConsumptionData(selectedLicenseList, "add", tenantId);
            }
            else if (operationId == 2) {
                // Replace releases every existing license before counting the selected ones.
                O365InfoCache.getInstance().updateLicenseConsumptionData(existingLicenseList, "remove", tenantId);
                O365InfoCache.getInstance().updateLicenseConsumptionData(selectedLicenseList, "add", tenantId);
            }
            else if (operationId == 3) {
                // Licenses the user did not hold are dropped, stepping k back after each removal
                // so no entry is skipped.
                for (int k = 0; k < selectedLicenseList.size(); ++k) {
                    // Selected [A, B, C] with existing [B] removes A at k 0, steps back, keeps B,
                    // then removes C, leaving [B].
                    if (!existingLicenseList.contains(selectedLicenseList.get(k))) {
                        selectedLicenseList.remove(k);
                        --k;
                    }
                }
                O365InfoCache.getInstance().updateLicenseConsumptionData(selectedLicenseList, "remove", tenantId);
            }
            else {
                // Any other id, including 4 for remove-all, releases every license the user held.
                O365InfoCache.getInstance().updateLicenseConsumptionData(existingLicenseList, "remove", tenantId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an API JSON reply into a message; JSON without friendlyErrorMsg counts as success, and
     * non-JSON text is returned as is.
     */
    public String getResultString(String result) {
        try {
            // JSONTokener detects the value's type first; plain text comes back as a String and is
            // returned unchanged, while empty input throws and is caught.
            final Object obj = new JSONTokener(result).nextValue();
            if (obj instanceof JSONObject) {
                // Parsed again as a JSONObject to read named fields.
                final JSONObject json = new JSONObject(result);
                if (json.has("friendlyErrorMsg")) {
                    result = json.getString("friendlyErrorMsg");
                    // A missing scanErrorMsg key throws JSONException, which is caught, and the
                    // friendly message is returned without plan names replaced.
                    if (json.getBoolean("scanErrorMsg")) {
                        for (int i = 0; i < this.servicePlanNames.size(); ++i) {
                            final String curServicePlan = this.servicePlanNames.get(i);
                            // Plan names are used as regex patterns, so names with regex
                            // metacharacters may match unexpectedly.
                            result = result.replaceAll(curServicePlan, this.rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(curServicePlan)));
                        }
                    }
                }
                else {
                    result = "admp.mgmt.common.statmsg.successfully_modified";
                }
            }
        }
        catch (JSONException e) {
            // On a parse failure result keeps whatever value it had at that point.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only JSONException is caught, so a persistence failure propagates to commit's catch and
     * becomes the generic error.
     */
    public String getLicenseSkuId(final String licenseName) throws Exception {
        String skuId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"), (Object)licenseName, 0);
            // Also matches ids ending in ":" plus the lower-cased name; returns null when nothing
            // matches.
            crit = crit.or(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"), (Object)(":" + licenseName.toLowerCase()), 11));
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("O365ServiceLicenseDetails", crit);
            if (!dataObject.isEmpty()) {
                // When several rows match, the first row's SKU id is used.
                final Row row = dataObject.getFirstRow("O365ServiceLicenseDetails");
                skuId = (String)row.get("SKU_ID");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return skuId;
    }
}
