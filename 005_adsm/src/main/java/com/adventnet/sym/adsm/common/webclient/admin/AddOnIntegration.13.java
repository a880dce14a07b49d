package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.BambooHRUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.WorkdayUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction {

    public void bambooHRSettings(HttpServletRequest req, HttpServletResponse res) throws Exception {
        HttpSession session = req.getSession();
        JSONObject responseObj = new JSONObject();
        // Every entry point checks the action permission before reading parameters. An
        // unauthorised caller gets only {"isAuthorized": false} and nothing else is touched.
        if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.BAMBOOHR_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(res, responseObj);
            return;
        }
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = req.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        String params = req.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        // Credentials are saved first so that the account details read below already reflect them
        // in the same response.
        if (requestObj.has("operation")) {
            String operation = requestObj.getString("operation");
            if (operation.equalsIgnoreCase("addCredentials")) {
                JSONObject credDetails = requestObj.getJSONObject("credDetails");
                JSONObject status = BambooHRUtil.addCredentials(credDetails, rb);
                responseObj.put("status", status.get("status"));
                responseObj.put("statusMessage", status.get("message"));
            }
        }

        // The domain list is filtered by the service desk action, not the BambooHR action.
        JSONArray domainList = ClientAuthorizationUtil.getAuthorizedDomainJSONList(authObject, AdminConfigConstants.SERVICEDESK_ACTION_ID);
        Hashtable bambooHRAccountDetails = BambooHRUtil.getBambooHRAccountDetails();
        String maskedAPIKEY = "";
        // An empty table means no BambooHR account is stored. The details are then sent as an
        // empty object and nothing is masked.
        if (!bambooHRAccountDetails.isEmpty()) {
            // keep only the first and last four characters of the API key visible
            maskedAPIKEY = String.valueOf(bambooHRAccountDetails.get("API_KEY"));
            // String.valueOf turns a missing key into the text "null", which is shown as an empty
            // string. Otherwise a key such as "abcd1234wxyz" becomes "abcd******wxyz", so the six
            // stars stand for any number of hidden characters.
            maskedAPIKEY = maskedAPIKEY.equalsIgnoreCase("null") ? "" : maskedAPIKEY.substring(0, 4) + "******" + maskedAPIKEY.substring(maskedAPIKEY.length() - 4);
            bambooHRAccountDetails.put("API_KEY", maskedAPIKEY);
        }
        responseObj.put("bambooHRAccountDetails", FcJSONUtility.mapToJSONObject(bambooHRAccountDetails));
        try {
            // A null Criteria fetches every BambooHRInputConfig row. A failure here only drops the
            // "config" key, and the rest of the response is still written.
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("BambooHRInputConfig", (Criteria) null);
            JSONArray configs = new JSONArray();
            if (dataObj != null) {
                Iterator<Row> it = dataObj.getRows("BambooHRInputConfig");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    JSONObject config = new JSONObject();

                    Integer configId = (Integer) r.get("CONFIG_ID");
                    config.put("configId", (Integer) r.get("CONFIG_ID"));
                    config.put("configName", (String) r.get("CONFIG_NAME"));
                    config.put("automationCategory", r.get("AUTOMATION_CATEGORY").toString());
                    JSONObject automationDetails = ADMPExternalHCMUtil.getAutomationName((Integer) r.get("CONFIG_ID"), "bambooHR", rb);
                    config.put("automationDetails", (Object) automationDetails);
                    // The history link is added only for configurations that have at least one
                    // recorded run.
                    if (ADMPExternalDSHistoryReportUtil.getHistoryCount(configId) > 0) {
                        JSONObject reportObj = new JSONObject();
                        reportObj.put("VALUE", "View history");
                        reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");
                        config.put("reportDetail", (Object) reportObj);
                    }
                    String configDesc = (String) r.get("CONFIG_DESCRIPTION");
                    // Empty or missing descriptions are shown as "-".
                    if (configDesc == null || configDesc.equalsIgnoreCase("")) {
                        configDesc = "-";
                    }
                    config.put("configDesc", configDesc);
                    configs.put(config);
                }
            }
            responseObj.put("config", configs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("BAMBOOHR");
        responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
        ArrayList bambooHRColumns = BambooHRUtil.getDisplayColumns();
        JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
        responseObj.put("appId", (Object) this.getAppIdForDefaultApplications("BAMBOOHR"));
        // This handler always reports credsAvailable as false, unlike workdaySettings, which
        // reports whether an account is stored.
        responseObj.put("credsAvailable", false);
        responseObj.put("domainList", (Object) domainList);
        // The key is spelled "opearation", so anything reading this response must use that exact
        // key.
        responseObj.put("opearation", "");
        responseObj.put("bambooHRColumns", FcJSONUtility.listToJSONArray(bambooHRColumns));
        responseObj.put("ldapAttrList", ldapAttrList);
        ClientUtil.writeJSONResponse(res, responseObj);
    }

    /**
     * Creates a new configuration when configId is empty or not positive, and updates an existing
     * one otherwise. The attribute mappings are rebuilt in both cases. Any exception is reported
     * as the generic "account_unsuccessful" error.
     */
    public void saveBambooHRConfig(HttpServletRequest req, HttpServletResponse res) throws Exception {
        Locale locale = req.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.BAMBOOHR_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(res, responseObj);
            return;
        }
        try {
            String params = req.getParameter("params");
            JSONObject configDetails = new JSONObject(params);
            String configDesc = "";
            String configName = configDetails.getString("configName");
            // The configName sent by the client is stored as the CONFIG_NAME column as given.
            configName.replace("_", " ");
            // -1 marks a new configuration. It stays -1 when the request sends an empty configId.
            int configId = -1;
            if (configDetails.get("configId").toString() != null && !(configDetails.get("configId").toString().isEmpty())) {
                configId = Integer.parseInt(configDetails.get("configId").toString());
            }
            // configDesc must be present in the request. getString throws when the key is missing,
            // and the handler then reports the generic error.
            if (configDetails.getString("configDesc") != null) {
                configDesc = configDetails.getString("configDesc");
            }
            // automationCategory arrives as a string and is stored as an Integer. A non-numeric
            // value ends in the generic error.
            Integer automationCategory = Integer.parseInt(configDetails.getString("automationCategory"));

            // In this criteria, 0 is the equality comparator. The same form is used for every
            // lookup in this class.
            Criteria c = new Criteria(Column.getColumn("BambooHRInputConfig", "CONFIG_ID"), configId, 0);
            DataObject dataObject = (DataObject) CommonUtil.getPersistence().get("BambooHRInputConfig", c);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row1 = dataObject.getFirstRow("BambooHRInputConfig");
                if (((Integer) row1.get("CONFIG_ID")) != configId) {
                    responseObj.put("status", (Object) "error");
                    responseObj.put("statusMessage", (Object) rb.getString("admp.admin.integrations.bambooHR.account_unsuccessful"));
                }
            }
            JSONArray configList = (JSONArray) configDetails.get("configList");
            // The whole save is skipped when two mappings target the same LDAP attribute. No row
            // is written in that case.
            if (!containsDuplicateLDAPAtrributes(configList)) {
                Row row = new Row("BambooHRInputConfig");
                row.set("CONFIG_NAME", configName);
                row.set("CONFIG_DESCRIPTION", configDesc);
                row.set("AUTOMATION_CATEGORY", automationCategory);

                // The existing row is fetched again here because updateRow and the category check
                // below need it in this DataObject.
                dataObject = (DataObject) CommonUtil.getPersistence().get("BambooHRInputConfig", c);
                if (configId > 0) {
                    Criteria cri1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId, 0);
                    cri1 = cri1.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), "bambooHR", 0));
                    DataObject obj1 = (DataObject) CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
                    // A mapping counts as in use when a schedule row exists for this CONFIG_ID
                    // with CONFIG_TYPE "bambooHR".
                    if (!obj1.isEmpty()) {
                        // the automation category cannot change while the mapping is scheduled in an automation
                        Row row1 = dataObject.getFirstRow("BambooHRInputConfig");
                        Integer autCat = (Integer) row1.get("AUTOMATION_CATEGORY");
                        if (!autCat.equals((Object) automationCategory)) {
                            responseObj.put("status", (Object) "error");
                            responseObj.put("statusMessage", (Object) rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat"));
                            ClientUtil.writeJSONResponse(res, responseObj);
                            return;
                        }
                    }

                    // Columns referenced by an advanced filter or by modify-user-attribute
                    // automations cannot be removed. checkIsColumnInUse fills responseObj with the
                    // reason, and the handler stops before anything is written.
                    if (this.checkIsColumnInUse(rb, (long) configId, configList, "bambooHRColumnName", "bambooHR", "advancedFilter", responseObj)) {
                        ClientUtil.writeJSONResponse(res, responseObj);
                        return;
                    }
                    if (this.checkIsColumnInUse(rb, (long) configId, configList, "ldapName", "bambooHR", "modifyUserAttributes", responseObj)) {
                        ClientUtil.writeJSONResponse(res, responseObj);
                        return;
                    }

                    // CONFIG_ID is set on the new row so that updateRow replaces the stored row
                    // with the same key.
                    row.set("CONFIG_ID", configId);
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);

                    // Old attribute mappings are deleted only after the config row is updated. The
                    // loop below then inserts the submitted list in full.
                    c = new Criteria(Column.getColumn("BambooHRIntegAttrMapping", "CONFIG_ID"), configId, 0);
                    DataAccess.delete((Criteria) c);
                    responseObj.put("statusMessage", (Object) rb.getString("admp.admin.db_integration.configuration_update_success"));
                } else {
                    dataObject.addRow(row);
                    // The generated CONFIG_ID is filled in before the add. It is read back
                    // afterwards so the mapping rows can refer to the new configuration.
                    DataAccess.fillGeneratedValues((DataObject) dataObject);
                    CommonUtil.getPersistence().add(dataObject);
                    row = dataObject.getRow("BambooHRInputConfig");
                    configId = (Integer) row.get("CONFIG_ID");
                    responseObj.put("statusMessage", (Object) rb.getString("admp.admin.db_integration.configuration_save_success"));
                }
                // A fresh DataObject holds only the mapping rows. This keeps the config row from
                // being added a second time.
                dataObject = CommonUtil.getPersistence().constructDataObject();
                for (int i = 0; i < configList.length(); ++i) {
                    JSONObject configObj = configList.getJSONObject(i);
                    row = new Row("BambooHRIntegAttrMapping");
                    row.set("CONFIG_ID", Integer.valueOf(configId));
                    row.set("BAMBOOHR_COLUMN", configObj.getString("bambooHRColumnName"));
                    row.set("GENERIC_COLUMN", configObj.getString("ldapName"));
                    // isPrimary must be present in every mapping entry. A missing key throws, and
                    // the handler then reports the generic error.
                    row.set("IS_PRIMARY", Boolean.valueOf(configObj.getBoolean("isPrimary")));
                    dataObject.addRow(row);
                }

                CommonUtil.getPersistence().add(dataObject);
                responseObj.put("status", (Object) "success");
            } else {
                responseObj.put("status", (Object) "error");
                responseObj.put("statusMessage", (Object) rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObj.put("status", (Object) "error");
            responseObj.put("statusMessage", (Object) rb.getString("admp.admin.integrations.bambooHR.account_unsuccessful"));
        }
        ClientUtil.writeJSONResponse(res, responseObj);
    }

    /**
     * Returns an empty object when no configuration has the given id. A non-numeric configId
     * throws before any lookup is made.
     */
    public void getBambooHRConfig(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.BAMBOOHR_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(res, responseObj);
            return;
        }
        JSONArray attribMapping = new JSONArray();
        // configId is required. A missing parameter makes parseInt throw, and no response body is
        // written here.
        int configId = Integer.parseInt(req.getParameter("configId"));
        Criteria crit = new Criteria(Column.getColumn("BambooHRInputConfig", "CONFIG_ID"), (Object) configId, 0);
        Row row = ((DataObject) CommonUtil.getPersistence().get("BambooHRInputConfig", crit)).getFirstRow("BambooHRInputConfig");
        if (row != null) {
            responseObj.put("configId", (Object) configId);
            responseObj.put("configName", (Object) ((String) row.get("CONFIG_NAME")));
            responseObj.put("configDesc", (Object) ((String) row.get("CONFIG_DESCRIPTION")));
            responseObj.put("automationCategory", (Object) row.get("AUTOMATION_CATEGORY").toString());
            crit = new Criteria(Column.getColumn("BambooHRIntegAttrMapping", "CONFIG_ID"), (Object) configId, 0);
            Iterator<Row> it = ((DataObject) CommonUtil.getPersistence().get("BambooHRIntegAttrMapping", crit)).getRows("BambooHRIntegAttrMapping");
            while (it.hasNext()) {
                // Each mapping becomes one entry with the same keys the save handler reads:
                // bambooHRColumnName, ldapName and isPrimary.
                row = (Row) it.next();
                JSONObject mapObj = new JSONObject();
                mapObj.put("bambooHRColumnName", row.get("BAMBOOHR_COLUMN"));
                mapObj.put("ldapName", row.get("GENERIC_COLUMN"));
                mapObj.put("isPrimary", row.get("IS_PRIMARY"));
                attribMapping.put((Object) mapObj);
            }
            responseObj.put("columnMappings", (Object) attribMapping);
        }
        ClientUtil.writeJSONResponse(res, responseObj);
    }

    public void deleteBambooHRConfig(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject responseObj = new JSONObject();
        Locale locale = req.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.BAMBOOHR_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(res, responseObj);
            return;
        }
        // DBDataSourceUtil.deleteConfig decides whether the configuration may be deleted. Only a
        // "success" message counts as deleted.
        int configId = Integer.parseInt(req.getParameter("configId"));
        JSONObject status = DBDataSourceUtil.deleteConfig(configId, "BambooHR", false);
        String statusMsg = status.getString("message");
        if (statusMsg.equalsIgnoreCase("success")) {
            responseObj.put("status", (Object) "success");
            responseObj.put("statusMessage", (Object) rb.getString("admp.admin.db_integration.configuration_delete_success"));
        } else {
            responseObj.put("status", (Object) "error");
            JSONArray usedElems = status.getJSONArray("configUsedInArray");
            // The message lists every place the configuration is used, joined with ", ". For
            // example, two uses "A" and "B" give "<message> A, B". The code reads element 0
            // without a check, so it relies on the array holding at least one entry whenever the
            // delete is refused.
            statusMsg = rb.getString("admp.admin.integration.congig.cant_delete_message") + " " + usedElems.getString(0);
            for (int i = 1; i < usedElems.length(); ++i) {
                statusMsg = statusMsg + ", " + usedElems.getString(i);
            }
            responseObj.put("statusMessage", (Object) statusMsg);
        }
        ClientUtil.writeJSONResponse(res, responseObj);
    }

    /**
     * Returns -1 when the lookup fails or throws. Any exception is printed and swallowed, so
     * callers always get a value.
     */
    public Long getAppIdForDefaultApplications(String appName) {
        Long appId = -1L;
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), (Object) appName, 0);
            DataObject dObj = (DataObject) CommonUtil.getPersistence().get("ADSMExternalApps", cri);
            Row row = dObj.getFirstRow("ADSMExternalApps");
            appId = (Long) row.get("APP_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appId;
    }

    public void workdaySettings(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject responseObj = new JSONObject();
        // The permission check runs before the session is read, unlike bambooHRSettings, which
        // reads the session first.
        if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.WORKDAY_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(res, responseObj);
            return;
        }
        HttpSession session = req.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = req.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        String params = req.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        if (requestObj.has("operation")) {
            String operation = requestObj.getString("operation");
            if (operation.equalsIgnoreCase("addCredentials")) {
                JSONObject credDetails = requestObj.getJSONObject("credDetails");
                JSONObject status = WorkdayUtil.addCredentials(credDetails, rb);
                responseObj.put("status", status.get("status"));
                responseObj.put("statusMessage", status.get("message"));
            }
        }

        JSONArray domainList = ClientAuthorizationUtil.getAuthorizedDomainJSONList(authObject, AdminConfigConstants.SERVICEDESK_ACTION_ID);
        boolean hasConfigured = false;
        Hashtable workdayAccountDetails = WorkdayUtil.getWorkdayAccountDetails();
        JSONObject workdayAccountDetailsJSON = new JSONObject();
        // The stored password is never sent back. The field is always blanked, and the tenant id
        // is taken from the "username" entry.
        if (workdayAccountDetails != null) {
            workdayAccountDetailsJSON.put("tenantId", (String) workdayAccountDetails.get("username"));
            workdayAccountDetailsJSON.put("endPoint", (String) workdayAccountDetails.get("endPoint"));
            workdayAccountDetailsJSON.put("password", "");
            // credsAvailable is true whenever account details exist, even if some of their fields
            // are null.
            hasConfigured = true;
        }
        responseObj.put("workdayAccountDetails", workdayAccountDetailsJSON);
        try {
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("WorkdayInputConfig", (Criteria) null);
            JSONArray configs = new JSONArray();
            if (dataObj != null) {
                Iterator<Row> it = dataObj.getRows("WorkdayInputConfig");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    JSONObject config = new JSONObject();
                    Integer configId = (Integer) r.get("CONFIG_ID");
                    config.put("configId", (Integer) r.get("CONFIG_ID"));
                    config.put("configName", (String) r.get("CONFIG_NAME"));

                    String configDesc = (String) r.get("CONFIG_DESCRIPTION");
                    if (configDesc == null || configDesc.equalsIgnoreCase("")) {
                        configDesc = "-";
                    }
                    config.put("configDesc", configDesc);
                    JSONObject automationDetails = ADMPExternalHCMUtil.getAutomationName((Integer) r.get("CONFIG_ID"), "workday", rb);
                    config.put("automationDetails", (Object) automationDetails);
                    if (ADMPExternalDSHistoryReportUtil.getHistoryCount(configId) > 0) {
                        JSONObject reportObj = new JSONObject();
                        reportObj.put("VALUE", "View history");
                        reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");
                        config.put("reportDetail", (Object) reportObj);
                    }
                    config.put("automationCategory", r.get("AUTOMATION_CATEGORY").toString());
                    // This overwrites the automationDetails value set a few lines above with the
                    // result of the same call.
                    config.put("automationDetails", ADMPExternalHCMUtil.getAutomationName((Integer) r.get("CONFIG_ID"), "workday", rb));
                    configs.put(config);
                }
            }
            responseObj.put("config", (Object) configs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("WORKDAY");
        responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
        ArrayList wdColumns = WorkdayUtil.getDisplayColumns();
        JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
        responseObj.put("appId", (Object) this.getAppIdForDefaultApplications("WORKDAY"));
        responseObj.put("credsAvailable", hasConfigured);
        responseObj.put("domainList", (Object) domainList);
        responseObj.put("wdColumns", FcJSONUtility.listToJSONArray(wdColumns));
        responseObj.put("ldapAttrList", ldapAttrList);
        // The GDPR flag is sent so the client can adjust the Workday page. The BambooHR handler
        // does not send it.
        final boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
        responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
        ClientUtil.writeJSONResponse(res, responseObj);
    }
}
