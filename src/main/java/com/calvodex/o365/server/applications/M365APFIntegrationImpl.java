/*
 * Plugs the server into the APF integration framework by overriding its abstract integration
 * hooks. Only two hooks do real work. getProductAccessURL builds a localhost address from the
 * stored connection settings, and preDeleteCheck reports an error while data sources still
 * reference the application configuration. Every other hook does nothing or returns a fixed value
 * such as null, zero, false, an empty string or an empty object or list.
 */
package com.calvodex.o365.server.applications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.impl.APFAbstractIntegrationImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class M365APFIntegrationImpl extends APFAbstractIntegrationImpl {

    @Override
    public String getProductAccessURL() {
        // Delegates with isRedirectURI false; the overload ignores the flag, so both forms return
        // the same address.
        return getProductAccessURL(false);
    }

    @Override
    public String getProductAccessURL(boolean isRedirectURI) {
        // Scheme and port follow the SSL flag. With SSL true and an HTTPS port of 8443, the result
        // uses scheme https, host localhost and port 8443; otherwise it uses the HTTP port with
        // http.
        JSONObject serverDetails = ProductHandler.getConnectionSettings();
        String port = serverDetails.optBoolean("SSL") ? serverDetails.optString("HTTPS", null) : serverDetails.optString("HTTP", null);
        String protocol = serverDetails.optBoolean("SSL") ? "https" : "http";
        return protocol + "://" + "localhost" + ":" + port;

    }

    @Override
    public List<String> getSupportedEntitiesList() {
        // Returns a fresh empty list on each call, so no supported entities are reported.
        return new ArrayList<>();
    }

    @Override
    public void preActionCheck(Long appConfigId, APFAppHandler.APFAppAction apfAppAction) throws Exception {
        //NA
    }

    @Override
    public void postUpdateCheck(Long appConfigId, JSONObject appAttributes) {
        //NA
    }

    @Override
    public JSONObject preStatusUpdateCheck(Long appConfigId) {
        // Always an empty object, so no validation entries are produced.
        JSONObject validations = new JSONObject();
        // no validations for M365
        return validations;
    }

    /**
     * Handles operation after the application status is updated.
     *
     * @param appConfigId  M365Configuration id
     * @param activeStatus active status of the provision config
     */
    @Override
    public void handleStatusUpdate(Long appConfigId, boolean activeStatus) {
        // no handling for this status update now
    }

    @Override
    public JSONObject preDeleteCheck(Long appConfigId) throws Exception {
        // The response stays empty unless a blocking condition is found.
        JSONObject response = new JSONObject();
        JSONArray errors = new JSONArray();

        /*checks for already added data source for this application*/
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AppDataSource"));
        selectQuery.addSelectColumn(Column.getColumn("O365AppDataSource", "*"));
        Criteria cr = new Criteria(Column.getColumn("O365AppDataSource", "APP_CONFIG_ID"), appConfigId, 0);
        selectQuery.setCriteria(cr);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

        if(!dataObject.isEmpty()) {
            JSONObject errorObj = new JSONObject();
            // The detail carries a message key rather than display text.
            errorObj.put("detail","o365.automation.application.cannot_delete_error");
            errors.put(errorObj);
        }
        // The errors key is added only when errors is non-empty, so a deletable configuration
        // yields an empty JSON object.
        if (!errors.isEmpty()) {
            response.put("errors", errors);
        }
        return response;
    }

    @Override
    public void handlePostDelete(Long appConfigId, Long directoryId) {
    }

    @Override
    public void setDefaultAccountLinkingSettings(Long appConfigId) throws Exception {
    }

    /**
     * From here on each hook ignores its arguments and either does nothing or returns a fixed
     * value: null, zero, false or an empty string.
     */
    @Override
    public JSONObject initiateAccessMgmtTask(Long appConfigId, Long templateId, JSONArray templateData, JSONObject selEntities, String managementId) {
        return null;
    }

    @Override
    public JSONObject getApplicationsTemplates(JSONObject request) throws Exception {
        return null;
    }

    @Override
    public JSONObject getDirectoryUserAttributes() {
        return null;
    }

    @Override
    public JSONObject initiateAccessMgmtTask(JSONObject request) {
        return null;
    }

    @Override
    public Set<Long> getConfiguredAppIds() throws Exception {
        return null;
    }

    @Override
    public void updateValidStatusForApp(Long appId) throws Exception {

    }

    @Override
    public Long getUniversalDirectoryAppConfigId() throws Exception {
        // Zero is returned as the universal directory configuration id.
        return 0l;
    }

    @Override
    public JSONObject getUserAttributeValues(Long userId, Object[] attributeNameList, Long responseAttributeType) throws Exception {
        return null;
    }

    @Override
    public JSONObject getAttributeProps(Long attributeID) {
        return null;
    }

    @Override
    public String getCurrentUserPrimaryEmail() {
        // An empty string rather than null is returned for the current user's email.
        return "";
    }

    @Override
    public Long getAttributeID(Long appId, String attrName) {
        return 0l;
    }

    @Override
    public Long getDirectoryId() {
        return 0l;
    }

    @Override
    public JSONObject getAMURLKeys(Long appConfigId) throws Exception {
        return null;
    }

    @Override
    public JSONObject validateTFAResponse(JSONObject request) throws Exception {
        return null;
    }

    @Override
    public boolean isDirectoriesConfigured(Long directoryTypeID) {
        // Returns false for any directory type id.
        return false;
    }

    @Override
    public JSONObject preDirectoryDeleteCheck(Long directoryID){

        return null;
    }

    @Override
    public JSONObject getUserDetails(Long userId) {
        return null;
    }

    @Override
    public Long getCurrentUserId() {
        return 0l;
    }

    @Override
    public boolean checkDomainNameValidation() {
        // Domain name validation is always reported as not required.
        return false;
    }

    @Override
    public JSONArray getAMProvisionedApps() {
        return null;
    }
}
