/*
 * Connects the Microsoft 365 product to the application framework's integration hooks. It builds a
 * local access URL from the product's connection settings and refuses to delete an app
 * configuration while rows in O365AppDataSource still point at it. Every other override does
 * nothing or returns a fixed value: null, an empty list, an empty string, zero or false.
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
        // The flag is not read by the other overload, so both overloads return the same URL.
        return getProductAccessURL(false);
    }

    @Override
    public String getProductAccessURL(boolean isRedirectURI) {
        JSONObject serverDetails = ProductHandler.getConnectionSettings();
        String port = serverDetails.optBoolean("SSL") ? serverDetails.optString("HTTPS", null) : serverDetails.optString("HTTP", null);
        String protocol = serverDetails.optBoolean("SSL") ? "https" : "http";

        // The host is always localhost, so the URL points at this server rather than at any
        // address a remote client would use.
        return protocol+"://localhost:"+port;
    }

    @Override
    public void preActionCheck(Long appConfigId, APFAppHandler.APFAppAction appAction) throws Exception {}

    @Override
    public JSONObject preDeleteCheck(Long appConfigId) throws Exception {

        JSONObject response = new JSONObject();
        JSONArray errors = new JSONArray();

        // The query looks for data-source rows that still reference this app configuration.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AppDataSource"));
        selectQuery.addSelectColumn(Column.getColumn("O365AppDataSource", "*"));
        // Comparator 0 is the query library's equality test, so only rows whose APP_CONFIG_ID
        // equals the given id match.
        selectQuery.setCriteria(new Criteria(Column.getColumn("O365AppDataSource", "APP_CONFIG_ID"), appConfigId, 0));

        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

        // Any matching row, whether one or many, adds a single error entry with the cannot-delete
        // message key.
        if(!dataObject.isEmpty()) {
            JSONObject errorObj = new JSONObject();
            errorObj.put("detail", "o365.automation.application.cannot_delete_error");
            errors.put(errorObj);
        }

        // The "errors" key is added only when there is at least one error, so an empty object
        // means no objection was found.
        if(!errors.isEmpty()){
            response.put("errors", errors);
        }

        return response;
    }

    @Override
    public void setDefaultAccountLinkingSettings(Long appConfigId) throws Exception {}

    @Override
    public List<String> getSupportedEntitiesList() {
        // A new empty list is returned on each call, so callers receive no supported entities.
        return new ArrayList<>();
    }

    @Override
    public JSONObject initiateAccessMgmtTask(Long appConfigId, Long providerAppSupportedEntityId, JSONArray userList, JSONObject entityAttr, String taskName) {
        return null;
    }

    @Override
    public Set<Long> getConfiguredAppIds() throws Exception {
        return null;
    }

    @Override
    public void updateValidStatusForApp(Long appConfigId) throws Exception {}

    @Override
    public JSONObject getAttributeProps(Long appConfigId) {
        return null;
    }

    @Override
    public Long getAttributeID(Long appConfigId, String attributeName) {
        return 0L;
    }

    @Override
    public Long getZohoDirectoryId() {
        return 0L;
    }

    @Override
    public JSONArray getAMProvisionedApps() {
        return null;
    }

    @Override
    public JSONObject getApplicationsTemplates(JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public JSONObject getDirectoryUserAttributes() {
        return null;
    }

    @Override
    public JSONObject initiateAccessMgmtTask(JSONObject jsonObject) {
        return null;
    }

    @Override
    public Long getUniversalDirectoryAppConfigId() throws Exception {
        return 0L;
    }

    @Override
    public JSONObject getUserAttributeValues(Long aLong, String[] strings) {
        return null;
    }

    @Override
    public String getCurrentUserPrimaryEmail() {
        return "";
    }

    @Override
    public JSONObject getAMURLKeys(Long aLong) throws Exception {
        return null;
    }

    @Override
    public JSONObject validateTFAResponse(JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public boolean isDirectoriesConfigured(Long aLong) {
        return false;
    }

    @Override
    public JSONObject getUserDetails(Long aLong) {
        return null;
    }

    @Override
    public Long getCurrentUserId() {
        return 0L;
    }

    @Override
    public boolean checkDomainNameValidation() {
        return false;
    }
}
