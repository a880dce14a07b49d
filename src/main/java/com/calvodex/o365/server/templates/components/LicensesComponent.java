/*
 * Builds the license picker for a template and stores what is picked in it. getReportData turns
 * license report rows into selectable licenses with unit counts and service lists. For a
 * technician who is not the default admin, those licenses are narrowed by the limits delegated to
 * that technician. saveValue writes each chosen license as a row of the component's data table,
 * holding its selected services and the plans left disabled. getValue reads those rows back as a
 * JSON array enriched from o365servicelicensedetails, and compareValue checks a submitted picker
 * selection against a stored array.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensesComponent extends AbstractComponent implements ComponentDataProvider {

    /**
     * Only the LICENSE_DETAILS key of this object is read, in toJSON.
     */
    JSONObject layoutConfig = new JSONObject();

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        try {
            // getJSONArray throws when the key is absent, so the check leaves LICENSE_DETAILS out
            // of the output instead of failing.
            if (layoutConfig.has("LICENSE_DETAILS")) {
                jsonObject.put("LICENSE_DETAILS", layoutConfig.getJSONArray("LICENSE_DETAILS"));
            }
            jsonObject.put("SHOW_ALL", false);
        } catch (JSONException e) {
            // A JSON failure is only logged, and the object built so far is still returned.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return jsonObject;
    }

    @Override
    public JSONObject getReportData(JSONObject headerDetails) {
        // Uses the default resource bundle for the CLIENT_VALUE display names and the messages.
        return getReportData(headerDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * The result may hold LICENSE_DETAILS, REPORT_STATUS, DELEGATION_RESTRICTION and
     * IS_REPORT_RUNNING. Any exception is logged at INFO, and whatever was put before it is
     * returned.
     */
    public JSONObject getReportData(JSONObject headerDetails, ADSResourceBundle rb) {
        String SERVER_VALUE = "SERVER_VALUE";
        String CLIENT_VALUE = "CLIENT_VALUE";
        JSONObject data = new JSONObject();
        try {
            JSONObject reportData = ReportsActionHandler.getReport(headerDetails);
            // getLong throws if USER_ID is missing, so the outer catch returns an empty object in
            // that case.
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(headerDetails.getLong("USER_ID"));
            if(reportData.has("ROWS")) {
                JSONObject allowedLicenseServiceDetails = new JSONObject();
                JSONObject allowedLicenseServiceDetailsForUser = new JSONObject();
                JSONObject allowedLicenseServiceDetailsForVTenant = new JSONObject();
                JSONObject allowedLicenseServiceDetailsForDomain = new JSONObject();
                // Set when the allowed map is an intersection of two or three scopes. An empty
                // intersection then means nothing is allowed, while an empty map without the flag
                // means no restriction at all.
                Boolean commonLicenseFlag = false;
                // A default admin keeps an empty allowed map, so every row is listed with
                // MAX_LIMIT -1.
                if(!authObject.isDefaultAdmin) {
                    if (headerDetails.has("USER_ID")) {
                        allowedLicenseServiceDetailsForUser = TechnicianUserHandler.getAllowedLicenseDetails(headerDetails.getLong("USER_ID"), null, null, headerDetails.getLong("O365_ACCOUNT_ID"));
                    }
                    if (headerDetails.has("VTENANT_ID")) {
                        allowedLicenseServiceDetailsForVTenant = TechnicianUserHandler.getAllowedLicenseDetails(null, null, headerDetails.getLong("VTENANT_ID"), headerDetails.getLong("O365_ACCOUNT_ID"));
                    }
                    if (headerDetails.has("DOMAIN_NAME")) {
                        allowedLicenseServiceDetailsForDomain = TechnicianUserHandler.getAllowedLicenseDetails(null, headerDetails.getString("DOMAIN_NAME"), null, headerDetails.getLong("O365_ACCOUNT_ID"));
                    }
                    // When only one scope map is non-empty, it is used as it stands. When all
                    // three are empty, the empty domain map is used, which means no restriction.
                    // Any other mix is intersected under lower-case license names.
                    if (allowedLicenseServiceDetailsForUser.length() == 0) {
                        if (allowedLicenseServiceDetailsForVTenant.length() == 0) {
                            allowedLicenseServiceDetails = allowedLicenseServiceDetailsForDomain;
                        } else if (allowedLicenseServiceDetailsForDomain.length() == 0) {
                            allowedLicenseServiceDetails = allowedLicenseServiceDetailsForVTenant;
                        } else {
                            // For tenant plus domain, the tenant's entry is kept for each name the
                            // domain map also has.
                            commonLicenseFlag = true;
                            for (Iterator<String> it = allowedLicenseServiceDetailsForVTenant.keys(); it.hasNext(); ) {
                                String licenseName = it.next();
                                if(allowedLicenseServiceDetailsForDomain.has(licenseName.toLowerCase())) {
                                    allowedLicenseServiceDetails.put(licenseName.toLowerCase(), allowedLicenseServiceDetailsForVTenant.getJSONObject(licenseName.toLowerCase()));
                                }
                            }
                        }
                    } else if (allowedLicenseServiceDetailsForVTenant.length() == 0) {
                        if (allowedLicenseServiceDetailsForDomain.length() == 0) {
                            allowedLicenseServiceDetails = allowedLicenseServiceDetailsForUser;
                        } else {
                            // For user plus domain, the user's entry is kept for each name the
                            // domain map also has.
                            commonLicenseFlag = true;
                            for (Iterator<String> it = allowedLicenseServiceDetailsForUser.keys(); it.hasNext(); ) {
                                String licenseName = it.next();
                                if(allowedLicenseServiceDetailsForDomain.has(licenseName.toLowerCase())) {
                                    allowedLicenseServiceDetails.put(licenseName.toLowerCase(), allowedLicenseServiceDetailsForUser.getJSONObject(licenseName.toLowerCase()));
                                }
                            }
                        }
                    } else {
                        if (allowedLicenseServiceDetailsForDomain.length() == 0) {
                            // For user plus tenant, the entry with the smaller REMAINING_COUNT
                            // wins. With user 5 and tenant 3, the tenant object is kept; with user
                            // 2 and tenant 3, the user object is kept. A tenant entry without
                            // REMAINING_COUNT counts as Integer.MAX_VALUE, so the user entry wins.
                            commonLicenseFlag = true;
                            for (Iterator<String> it = allowedLicenseServiceDetailsForUser.keys(); it.hasNext(); ) {
                                String licenseName = it.next();
                                if(allowedLicenseServiceDetailsForVTenant.has(licenseName.toLowerCase())) {
                                    JSONObject VTRemainingCount = allowedLicenseServiceDetailsForVTenant.getJSONObject(licenseName.toLowerCase());
                                    if (allowedLicenseServiceDetailsForUser.getJSONObject(licenseName.toLowerCase()).getLong("REMAINING_COUNT") > VTRemainingCount.optLong("REMAINING_COUNT", Integer.MAX_VALUE)) {
                                        allowedLicenseServiceDetails.put(licenseName.toLowerCase(), VTRemainingCount);
                                    } else {
                                        allowedLicenseServiceDetails.put(licenseName.toLowerCase(), allowedLicenseServiceDetailsForUser.getJSONObject(licenseName.toLowerCase()));
                                    }
                                }
                            }
                        } else {
                            // With all three scopes, a name must appear in all three maps. The
                            // domain entry only gates membership, and the value is chosen by the
                            // same smaller-remaining rule.
                            commonLicenseFlag = true;
                            for (Iterator<String> it = allowedLicenseServiceDetailsForUser.keys(); it.hasNext(); ) {
                                String licenseName = it.next();
                                if(allowedLicenseServiceDetailsForVTenant.has(licenseName.toLowerCase()) && allowedLicenseServiceDetailsForDomain.has(licenseName.toLowerCase())) {
                                    JSONObject VTRemainingCount = allowedLicenseServiceDetailsForVTenant.getJSONObject(licenseName.toLowerCase());
                                    if (allowedLicenseServiceDetailsForUser.getJSONObject(licenseName.toLowerCase()).getLong("REMAINING_COUNT") > VTRemainingCount.optLong("REMAINING_COUNT", Integer.MAX_VALUE)) {
                                        allowedLicenseServiceDetails.put(licenseName.toLowerCase(), VTRemainingCount);
                                    } else {
                                        allowedLicenseServiceDetails.put(licenseName.toLowerCase(), allowedLicenseServiceDetailsForUser.getJSONObject(licenseName.toLowerCase()));
                                    }
                                }
                            }
                        }
                    }
                }
                JSONArray licenseDetails = reportData.getJSONArray("ROWS");
                JSONArray licenseParsedDetails = new JSONArray();
                for (int itr = 0; itr < licenseDetails.length(); itr++) {
                    JSONObject licenseParsedDetail = new JSONObject();
                    JSONObject row = licenseDetails.getJSONObject(itr);
                    // The cast throws if SERVER_VALUE is not a string, and the outer catch then
                    // ends the whole report.
                    String licenseName = (String) row.get(SERVER_VALUE);
                    JSONObject licenseObj = null;
                    // The condition does not change per row, so an empty intersection stops at the
                    // first row. No license is listed, and LICENSE_DETAILS is left out.
                    if (commonLicenseFlag && allowedLicenseServiceDetails.length() == 0) {
                        data.put("DELEGATION_RESTRICTION", true);
                        break;
                    } else if (allowedLicenseServiceDetails.length() > 0) {
                        // A license outside the delegated set is skipped, but the restriction is
                        // still flagged for the client.
                        if (!allowedLicenseServiceDetails.has(licenseName.toLowerCase())) {
                            data.put("DELEGATION_RESTRICTION", true);
                            continue;
                        } else {
                            licenseObj = allowedLicenseServiceDetails.getJSONObject(licenseName.toLowerCase());
                            // MAX_LIMIT must be present. A missing REMAINING_COUNT becomes 0,
                            // which later marks the license as impossible to assign.
                            licenseParsedDetail.put("MAX_LIMIT", licenseObj.getLong("MAX_LIMIT"));
                            licenseParsedDetail.put("USED_COUNT", licenseObj.optLong("USED_COUNT",0));
                            licenseParsedDetail.put("REMAINING_COUNT", licenseObj.optLong("REMAINING_COUNT",0));
                        }
                    } else {
                        // -1 marks an unrestricted license. No REMAINING_COUNT is put, and the
                        // checks below read it only when MAX_LIMIT is not -1.
                        licenseParsedDetail.put("MAX_LIMIT",-1L);
                    }
                    licenseParsedDetail.put(SERVER_VALUE, licenseName);
                    // The display key is the part after the last colon, upper-cased: "abc:def"
                    // gives "DEF". With no colon, lastIndexOf gives -1, so the whole name is used.
                    licenseParsedDetail.put(CLIENT_VALUE, rb.getString(DataHandler.getDispNameForAccountSKU(licenseName.substring(licenseName.lastIndexOf(":") + 1).toUpperCase())));
                    licenseParsedDetail.put("SELECTED", false);
                    row.getJSONArray("COLUMNS");
                    JSONObject values = row.getJSONObject("VALUES");
                    // SUBSCRIPTIONS is reparsed from its string form, and its keys are the service
                    // names listed for the license.
                    JSONObject servicesObj = new JSONObject(values.get("SUBSCRIPTIONS").toString());
                    JSONArray servicesArray = new JSONArray();
                    for (Iterator<String> iterator = servicesObj.keys(); iterator.hasNext(); ) {
                        String subsName = iterator.next();
                        // When restricted, a service is kept only if its lower-case name is in the
                        // delegated SERVICES array. licenseObj is set here because unmatched
                        // restricted rows were skipped above.
                        if(allowedLicenseServiceDetails.length() > 0 && !Arrays.asList(JSONUtil.getStringArray(licenseObj.getJSONArray("SERVICES"))).contains(subsName.toLowerCase())){
                            continue;
                        }
                        JSONObject serviceEntry = new JSONObject();
                        serviceEntry.put("SELECTED", false);
                        serviceEntry.put(SERVER_VALUE, subsName);
                        serviceEntry.put(CLIENT_VALUE, rb.getString(DataHandler.getDispNameForAccountSKU(serviceEntry.optString(SERVER_VALUE))));
                        servicesArray.put(serviceEntry);
                    }
                    licenseParsedDetail.put("SERVICE_DETAILS", servicesArray);

                    // With no delegation, maxUnits is -1 and remainingUnits is Long.MAX_VALUE. The
                    // minimum below then depends only on the tenant's own counts.
                    Long maxUnits = !allowedLicenseServiceDetails.isEmpty() ? (Long) licenseObj.getLong("MAX_LIMIT") : -1;
                    Long warningUnits = values.getLong("WARNING_UNITS");
                    Long suspendedUnits = values.getLong("SUSPENDED_UNITS");
                    Long remainingUnits = !allowedLicenseServiceDetails.isEmpty() ? (Long) licenseObj.optLong("REMAINING_COUNT", Long.MAX_VALUE) : Long.MAX_VALUE;
                    // The delegated USED_COUNT replaces the report's CONSUMED_UNITS only for a
                    // restricted license that has a real limit.
                    Long consumedUnits = !(allowedLicenseServiceDetails.isEmpty()) && (maxUnits != -1) ? (Long) licenseObj.getLong("USED_COUNT") : (Long) values.getLong("CONSUMED_UNITS");
                    // availableUnits = min(remaining, max(0, warning + active - consumed)), using
                    // the report's consumed count. With warning 2, active 10 and consumed 9 this
                    // gives 3, and a delegated remaining count of 1 cuts it to 1.
                    Long availableUnits = Math.min(remainingUnits, warningUnits + values.getLong("ACTIVE_UNITS") - values.getLong("CONSUMED_UNITS") > 0 ? warningUnits + values.getLong("ACTIVE_UNITS") - values.getLong("CONSUMED_UNITS") : 0);

                    licenseParsedDetail.put("ASSIGNED_UNIT", consumedUnits);
                    licenseParsedDetail.put("AVAILABLE_UNIT", availableUnits);
                    licenseParsedDetail.put("MESSAGE", rb.handleGetObject("o365.mgmt.message.license_available", new String[]{String.valueOf(consumedUnits), String.valueOf(availableUnits)}));
                    // The delegated check short-circuits on MAX_LIMIT, so the unrestricted case
                    // never reads the absent REMAINING_COUNT.
                    licenseParsedDetail.put("CANNOT_ASSIGN", availableUnits == 0 || (licenseParsedDetail.getLong("MAX_LIMIT") != -1L  && licenseParsedDetail.getLong("REMAINING_COUNT") <= 0));
                    // Reasons are chosen in priority order: delegated cap reached, then no free
                    // units, then none assigned, else the "none" text. Only the first two also
                    // make CANNOT_ASSIGN true.
                    if(licenseParsedDetail.getLong("MAX_LIMIT") != -1L  && licenseParsedDetail.getLong("REMAINING_COUNT") <= 0) {
                        licenseParsedDetail.put("DISABLED_REASON",rb.getString("o365.mgmt.error_msg.license_count_restriction.max_reached_for_license"));
                    } else if(availableUnits == 0) {
                        licenseParsedDetail.put("DISABLED_REASON",rb.getString("o365.mgmt.error_msg.license_count_restriction.no_available_license"));
                    } else if(consumedUnits == 0) {
                        licenseParsedDetail.put("DISABLED_REASON",rb.getString("o365.mgmt.error_msg.license_count_restriction.no_assigned_license"));
                    } else {
                        licenseParsedDetail.put("DISABLED_REASON",rb.getString("o365.common.text.none"));
                    }
                    // A license with no warning, active or suspended units is left out, even after
                    // its entry has been built.
                    if((warningUnits + values.getLong("ACTIVE_UNITS") + suspendedUnits) > 0) {
                        licenseParsedDetails.put(licenseParsedDetail);
                    }
                }
                // putOpt ignores a null value, so LICENSE_DETAILS is absent rather than empty when
                // no row survives.
                data.putOpt("LICENSE_DETAILS", (licenseParsedDetails.length() > 0 ? licenseParsedDetails : null));
                // getJSONObject throws when REPORT_STATUS is missing, and IS_REPORT_RUNNING is
                // then not set either.
                data.put("REPORT_STATUS", reportData.getJSONObject("REPORT_STATUS"));
            }
            // Set whether or not the report had ROWS, and false unless the report says true.
            data.put("IS_REPORT_RUNNING", reportData.has("IS_REPORT_RUNNING") && reportData.getBoolean("IS_REPORT_RUNNING"));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return data;
    }

    @Override
    public String getValue(DataObject valueDO) {
        try {
            // The value row must match both this component's value map id and its field group id.
            Row row = (Row) valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
            if (row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (dataTableName != null) {
                    Iterator<Row> rows = valueDO.getRows(dataTableName, new Criteria(Column.getColumn(dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                    // Every license detail row is loaded once and then looked up per stored
                    // license by OBJECT_ID equal to LICENSE_NAME.
                    DataObject licensesDO = CommonUtil.getPersistenceLite().get("o365servicelicensedetails", (Criteria) null);
                    JSONArray licenses = new JSONArray();
                    while (rows.hasNext()) {
                        Row valueRow = rows.next();
                        String licenseName = (String) valueRow.get("LICENSE_NAME");
                        // A null DISABLED_PLANS becomes an empty array. Otherwise both columns are
                        // split on commas, the form saveValue writes.
                        JSONArray disabledPlans = valueRow.get("DISABLED_PLANS") == null ? new JSONArray() : com.calvodex.o365.server.common.JSONUtil.getJSONArrFromStringArr(((String) valueRow.get("DISABLED_PLANS")).split(","));
                        JSONArray selectedServices = com.calvodex.o365.server.common.JSONUtil.getJSONArrFromStringArr(((String) valueRow.get("SERVICES")).split(","));
                        Row licenseRow = licensesDO.getRow("o365servicelicensedetails", new Criteria(Column.getColumn("o365servicelicensedetails", "OBJECT_ID"), licenseName, 0));
                        JSONObject license = new JSONObject().put("LICENSE_NAME", licenseName).put("SERVICES", selectedServices).put("DISABLED_PLANS", disabledPlans);
                        license.put("SKU_ID", licenseRow.get("SKU_ID"));

                        Object servicesValue = licenseRow.get("SERVICES");
                        // When the license row has a SERVICES JSON object, each disabled and
                        // selected plan name is turned into the key JSONUtil.getKey returns for it
                        // in that object. ALL_PLANS_IDS holds that object's keys.
                        if (servicesValue != null) {
                            JSONObject serviceDetails = new JSONObject(((String) servicesValue));
                            JSONArray selectedServiceIds = new JSONArray();
                            JSONArray disabledPlansIds = new JSONArray();
                            for(int i = 0; i < disabledPlans.length(); i++) {
                                String disabledPlan = disabledPlans.optString(i, null);
                                disabledPlansIds.put(com.calvodex.o365.server.common.JSONUtil.getKey(serviceDetails, disabledPlan).toString());
                            }
                            for (int i = 0; i < selectedServices.length(); i++) {
                                String selectedService = selectedServices.optString(i, null);
                                selectedServiceIds.put(com.calvodex.o365.server.common.JSONUtil.getKey(serviceDetails, selectedService).toString());
                            }

                            license.put("DISABLED_PLANS_IDS", disabledPlansIds);
                            license.put("SELECTED_PLANS_IDS", selectedServiceIds);
                            license.put("ALL_PLANS_IDS", com.calvodex.o365.server.common.JSONUtil.keys(serviceDetails));
                        }

                        licenses.put(license);
                    }
                    logger.info(licenses.toString());
                    return licenses.toString();
                }
                return row.get("VALUE").toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return this.value;
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            Object fieldValId = super.saveValue(valueDO, null,null);
            if (dataTableName != null && value != null) {
                // Gives the service names of each license for this account. They seed the
                // disabled-plan set, and selected services are removed from it in upper case.
                HashMap<String, Set<String>> licenseVsServiceDetails = Office365Handler.getLicenseVsServices(accountId,null);
                JSONArray licenseDetails = new JSONArray(value);
                for (int i = 0; i < licenseDetails.length(); i++) {
                    JSONObject license = licenseDetails.getJSONObject(i);
                    Row valueRow = new Row(this.dataTableName);
                    valueRow.set("FIELD_VALUES_ID", fieldValId);
                    String licenseName = null, service = null, disabledPlans = null;
                    boolean persistValue = false;
                    // Two input shapes are accepted. A stored entry (LICENSE_NAME, SERVICES,
                    // DISABLED_PLANS) is copied as comma-joined text. A picker entry
                    // (SERVER_VALUE, SERVICE_DETAILS) is kept unless SELECTED is explicitly false.
                    if (license.has("DISABLED_PLANS")) {
                        licenseName = license.getString("LICENSE_NAME");
                        service = com.calvodex.o365.server.common.JSONUtil.joinWithSeparator(license.getJSONArray("SERVICES"),",");
                        disabledPlans = com.calvodex.o365.server.common.JSONUtil.joinWithSeparator(license.getJSONArray("DISABLED_PLANS"),",");
                        persistValue = true;
                    } else if(license.optBoolean("SELECTED",true)){
                        licenseName = license.has("SERVER_VALUE") ? license.optString("SERVER_VALUE", null) : license.optString("LICENSE_NAME", null) ;
                        valueRow.set("LICENSE_NAME", licenseName);
                        // Disabled plans are all services of the license minus the selected ones.
                        // For services {A, B, C} with a and c selected, DISABLED_PLANS becomes
                        // "B".
                        Set<String> disabledPlansSet = new HashSet<>();
                        if(licenseVsServiceDetails.get(licenseName) != null) {
                            disabledPlansSet.addAll(licenseVsServiceDetails.get(licenseName));
                        }
                        // SERVICE_DETAILS may be an array of service objects, where a missing
                        // SELECTED counts as selected, or a comma-separated string.
                        if(license.get("SERVICE_DETAILS") instanceof JSONArray) {
                            JSONArray services = license.getJSONArray("SERVICE_DETAILS");
                            for (int j = 0; j < services.length(); j++) {
                                JSONObject serviceObj = services.getJSONObject(j);
                                if(serviceObj.optBoolean("SELECTED",true)) {
                                    String serviceName = serviceObj.optString("SERVER_VALUE", null);
                                    if(service == null) {
                                        service = serviceName;
                                    } else {
                                        service += ("," + serviceName) ;
                                    }
                                    disabledPlansSet.remove(serviceName.toUpperCase());
                                }
                            }
                        } else {
                            service = license.optString("SERVICE_DETAILS", null);
                            String[] services = service.split(",");
                            for (String s : services) {
                                disabledPlansSet.remove(s.toUpperCase());
                            }
                        }
                        // The set is a HashSet, so the order of the joined disabled plans is not
                        // fixed.
                        for (String plan : disabledPlansSet) {
                            if(disabledPlans == null) {
                                disabledPlans = plan;
                            } else {
                                disabledPlans += ("," + plan);
                            }
                        }
                        persistValue = true;
                    }
                    // Rows are only added to valueDO here; writing valueDO is left to the caller.
                    if(persistValue) {
                        valueRow.set("LICENSE_NAME", licenseName);
                        valueRow.set("SERVICES", service);
                        valueRow.set("DISABLED_PLANS", disabledPlans);
                        valueDO.addRow(valueRow);
                    }
                }
            }
            return fieldValId;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return null;
    }

    /**
     * source is a picker-shaped array and target a stored-shaped one. The method returns true for
     * identical strings, or when the same licenses are selected with the same selected services in
     * any order.
     */
    public static boolean compareValue(String source, String target){
        try {

            if(source.equals(target)) {
                return true;
            }

            JSONArray licenseDetails = new JSONArray(source);
            JSONObject licenseModifiedStructure  = new JSONObject();

            for(int i=0; i<licenseDetails.length(); i++) {
                JSONObject license = licenseDetails.getJSONObject(i);
                // Unlike saveValue, a missing SELECTED counts as not selected here, so only
                // entries marked true are compared.
                if(license.optBoolean("SELECTED")) {
                    List<String> servicesMod = new ArrayList<>();
                    String licenseName = license.has("SERVER_VALUE") ? license.getString("SERVER_VALUE") : license.getString("LICENSE_NAME");
                    JSONArray services = license.getJSONArray("SERVICE_DETAILS");
                    for (int j=0; j<services.length(); j++) {
                        JSONObject serviceObj = services.getJSONObject(j);
                        String service = serviceObj.getString("SERVER_VALUE");
                        if(serviceObj.optBoolean("SELECTED")) {
                            servicesMod.add(service);
                        }
                    }
                    // org.json stores the list as a JSONArray, which is why getJSONArray can read
                    // it back below.
                    licenseModifiedStructure.put(licenseName, servicesMod);
                }
            }

            JSONArray existingLicenseDetails;

            // A null or empty target is treated as an empty array, so a source with nothing
            // selected matches it.
            if(target != null && !target.isEmpty() && target.length() > 0) {
                existingLicenseDetails = new JSONArray(target);
            } else {
                existingLicenseDetails = new JSONArray();
            }

            // Equal counts, together with each stored name being found, mean both sides hold the
            // same license names.
            if(licenseModifiedStructure.length() != existingLicenseDetails.length()) {
                return false;
            }

            for(int i=0; i<existingLicenseDetails.length(); i++) {
                JSONObject existingLicense = existingLicenseDetails.getJSONObject(i);
                String licenseName = existingLicense.getString("LICENSE_NAME");
                if(!licenseModifiedStructure.has(licenseName)) {
                    return false;
                }

                List services = CollectionUtil.jsonArrayToList(licenseModifiedStructure.getJSONArray(licenseName));
                JSONArray existingServices = existingLicense.getJSONArray("SERVICES");
                // Services are compared by count and then by membership, so their order does not
                // matter.
                if(services.size() != existingServices.length()) {
                    return false;
                }

                for(int j=0; j< existingServices.length(); j++) {
                    String service = existingServices.getString(j);
                    if(!services.contains(service)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "While comparing license values in LicenseComponent:: ", e);
        }
        return true;
    }
}
