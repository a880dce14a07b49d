package com.calvodex.rmp.tenants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.rmp.azure.aznative.AccessTokenManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;

import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Azure tenants behind the configured Office 365 accounts (RMPO365AccountConfiguration). The
 * accounts that share one Azure tenant (same AZURE_TENANT_ID) form one tenant, whose id is the
 * O365_ACCOUNT_ID of the first of them configured; an account whose Azure tenant is not yet known
 * is a tenant of its own.
 */
public class TenantConfigUtil {

    private static final String ACCOUNT_TABLE = "RMPO365AccountConfiguration";

    /** Id of the Azure tenant of the Office 365 account; the account id itself when it shares it with none. */
    public static long getTenantId(long o365AccountId) {
        try {
            String azureTenantGuid = TenantConfigurationServer.getAccountDetails(o365AccountId, false).optString("AZURE_TENANT_ID", "");
            if (!azureTenantGuid.isEmpty()) {
                // The tenant id is the lowest O365_ACCOUNT_ID of the live accounts with that GUID,
                // this one included: accounts 7 and 4 both give 4. Deleted accounts are left out,
                // so deleting account 4 moves account 7's tenant id to 7.
                long tenantId = o365AccountId;
                for (Iterator<?> rows = getAccountsOfAzureTenant(azureTenantGuid).getRows(ACCOUNT_TABLE); rows.hasNext();) {
                    tenantId = Math.min(tenantId, (Long) ((Row) rows.next()).get("O365_ACCOUNT_ID"));
                }
                return tenantId;
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in TenantConfigUtil.getTenantId : " + LogWriter.getStackTrace(e));
        }
        // An account without a GUID, or a failed lookup, is its own tenant.
        return o365AccountId;
    }

    /** SP_ACCOUNT_ID of the SharePoint account (RMPSPConfiguration) set up for the Office 365 account; -1 when there is none. */
    public static Long getSPAccountId(Long o365AccountId) {
        try {
            // With several SharePoint accounts for one Office 365 account, the first row's id is
            // returned.
            DataObject dataObject = CommonUtil.getPersistence().get("RMPSPConfiguration", new Criteria(Column.getColumn("RMPSPConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstRow("RMPSPConfiguration").get("SP_ACCOUNT_ID");
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in TenantConfigUtil.getSPAccountId : " + LogWriter.getStackTrace(e));
        }
        // -1 also comes back when the lookup fails.
        return -1L;
    }

    /** GUID of the Azure tenant the access token was issued for, read from Graph (v1.0/organization); null when Graph gives none. */
    public static String getTenantIdWithGraph(String accessToken, String graphEndpoint) throws Exception {
        HttpResponse response = RequestHandler.makeRequest(graphEndpoint + "v1.0/organization?$select=id", accessToken, "GET"); // No I18N
        // The body is read before the status check so that a failing response can be logged.
        String body = EntityUtils.toString(response.getEntity());
        // A non-200 reply gives null instead of an exception. A failing request still throws.
        if (response.getStatusLine().getStatusCode() != 200) {
            LogWriter.office365.severe("TenantConfigUtil.getTenantIdWithGraph : " + response.getStatusLine().getStatusCode() + " " + body);
            return null;
        }
        JSONArray organizations = new JSONObject(body).optJSONArray("value");
        // This is the id of the first organization. An empty or missing value array gives null.
        return organizations != null && organizations.length() > 0 ? organizations.getJSONObject(0).optString("id", null) : null;
    }

    public static void updateAzureTenantId(long o365AccountId, String azureTenantGuid) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(ACCOUNT_TABLE);
        updateQuery.setCriteria(new Criteria(Column.getColumn(ACCOUNT_TABLE, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("AZURE_TENANT_ID", azureTenantGuid);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Looks up through Graph, and stores, the Azure tenant GUID of every configured account that
     * has none yet; an account whose lookup fails is logged and left as it is.
     */
    public static void fillExistingTenantDetails() {
        try {
            Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
            for (Iterator<?> rows = dataObject.getRows(ACCOUNT_TABLE); rows.hasNext();) {
                Row row = (Row) rows.next();
                Object azureTenantGuid = row.get("AZURE_TENANT_ID");
                // Accounts that already have a GUID are skipped, so a rerun only looks up the
                // rest.
                if (azureTenantGuid != null && !azureTenantGuid.toString().isEmpty()) {
                    continue;
                }
                long o365AccountId = (Long) row.get("O365_ACCOUNT_ID");
                // With a catch per account, one account's failure does not stop the others.
                try {
                    Object environmentId = row.get("AZURE_ENVIRONMENT");
                    String environment = Environment.getEnvNamefromId(environmentId == null ? 0 : ((Number) environmentId).intValue());
                    // For an account without a GUID, getTenantId gives back the account id, so the
                    // token is the account's own.
                    String guid = getTenantIdWithGraph(AccessTokenManager.getAccessToken(getTenantId(o365AccountId)), Environment.getEnvironmentName(environment).msGraph());
                    // A null GUID leaves the row without one, and the next run tries again.
                    if (guid != null) {
                        updateAzureTenantId(o365AccountId, guid);
                    }
                } catch (Exception e) {
                    LogWriter.office365.severe("TenantConfigUtil.fillExistingTenantDetails : account " + o365AccountId + " : " + LogWriter.getStackTrace(e));
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in TenantConfigUtil.fillExistingTenantDetails : " + LogWriter.getStackTrace(e));
        }
    }

    /** Names of all configured (not deleted) Office 365 accounts. */
    public static java.util.ArrayList<String> getAllO365Tenants() {
        java.util.ArrayList<String> tenants = new java.util.ArrayList<String>();
        try {
            Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
            for (Iterator<?> rows = dataObject.getRows(ACCOUNT_TABLE); rows.hasNext();) {
                Object name = ((Row) rows.next()).get("O365_ACCOUNT");
                // Rows without a name are left out.
                if (name != null) {
                    tenants.add(name.toString());
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in TenantConfigUtil.getAllO365Tenants : " + LogWriter.getStackTrace(e));
        }
        return tenants;
    }

    /** Names of the Office 365 accounts of the tenant, comma separated. */
    public static String getAllO365TenantName(long tenantId) {
        StringBuilder names = new StringBuilder();
        try {
            JSONObject tenantDetails = TenantConfigurationServer.getAccountDetails(tenantId, false);
            String azureTenantGuid = tenantDetails.optString("AZURE_TENANT_ID", "");
            if (azureTenantGuid.isEmpty()) {
                // Without a GUID, only the account's own name comes back, or "" when it has none.
                return tenantDetails.optString("O365_ACCOUNT", "");
            }
            // Deleted accounts are left out; accounts A and B give "A, B". A failure returns the
            // names joined so far.
            for (Iterator<?> rows = getAccountsOfAzureTenant(azureTenantGuid).getRows(ACCOUNT_TABLE); rows.hasNext();) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(((Row) rows.next()).get("O365_ACCOUNT"));
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in TenantConfigUtil.getAllO365TenantName : " + LogWriter.getStackTrace(e));
        }
        return names.toString();
    }

    /** Azure cloud of the tenant, from its AZURE_ENVIRONMENT. */
    public static TenantConstants.AzureRegion getAzureRegion(long tenantId) {
        // A missing AZURE_ENVIRONMENT is passed on as 0.
        return TenantConstants.AzureRegion.fromEnvironmentId(TenantConfigurationServer.getAccountDetails(tenantId, false).optInt("AZURE_ENVIRONMENT", 0));
    }

    /**
     * Details (TenantConfigurationServer.getAccountDetails) of every Office 365 account of the
     * tenant of the account: the accounts sharing its Azure tenant, or the account alone when its
     * Azure tenant is not yet known; deleted accounts only with includeDeleted.
     */
    public static JSONArray getTenantsDetails(long o365AccountId, boolean withSecrets, boolean includeDeleted) throws Exception {
        JSONArray tenants = new JSONArray();
        JSONObject accountDetails = TenantConfigurationServer.getAccountDetails(o365AccountId, withSecrets);
        String azureTenantGuid = accountDetails.optString("AZURE_TENANT_ID", "");
        if (azureTenantGuid.isEmpty()) {
            // Details without O365_ACCOUNT_ID, as for an unknown account, give an empty array.
            if (accountDetails.has("O365_ACCOUNT_ID") && (includeDeleted || !accountDetails.optBoolean("IS_DELETED", false))) {
                tenants.put(accountDetails);
            }
            return tenants;
        }
        // Unlike getAccountsOfAzureTenant, this keeps deleted accounts when includeDeleted is set.
        Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "AZURE_TENANT_ID"), azureTenantGuid, QueryConstants.EQUAL, false);
        if (!includeDeleted) {
            criteria = criteria.and(new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL));
        }
        DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
        for (Iterator<?> rows = dataObject.getRows(ACCOUNT_TABLE); rows.hasNext();) {
            // Each account's details are read again with withSecrets, one lookup per account.
            tenants.put(TenantConfigurationServer.getAccountDetails((Long) ((Row) rows.next()).get("O365_ACCOUNT_ID"), withSecrets));
        }
        return tenants;
    }

    /**
     * Adds, or brings up to date, the backup tenant of the Office 365 account with this name as the
     * AD product configured it: its id and name, Azure cloud, Azure tenant GUID and the client id and
     * secret of its Azure AD application (O365RestAPIDetails); an unknown name is logged.
     */
    public static void addTenantFromADMP(String tenantName) {
        try {
            Long o365AccountId = com.calvodex.o365.server.admin.Office365Handler.getAccountId(tenantName);
            if (o365AccountId == null) {
                LogWriter.office365.info("TenantConfigUtil.addTenantFromADMP : no Office 365 account " + tenantName);
                return;
            }
            JSONObject account = com.calvodex.o365.server.admin.Office365Handler.getAccountsCache(o365AccountId);
            JSONObject restApiDetails = com.calvodex.o365.server.msrestapi.MSRestAPIHandler.getRestAPIDetailsByAccoundId(o365AccountId, false);
            DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, new Criteria(Column.getColumn(ACCOUNT_TABLE, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
            boolean isNew = dataObject.isEmpty();
            Row row = isNew ? new Row(ACCOUNT_TABLE) : dataObject.getFirstRow(ACCOUNT_TABLE);
            row.set("O365_ACCOUNT_ID", o365AccountId);
            row.set("O365_ACCOUNT", account.optString("O365_ACCOUNT", tenantName));
            String environment = com.calvodex.o365.server.admin.Office365Handler.getOptAzureEnvironment(account);
            int environmentId = 0;
            // The id is the one from 1 to 3 whose environment name matches, ignoring case. With no
            // match it stays 0.
            for (int id = 1; id <= 3; id++) {
                if (Environment.getEnvNamefromId(id).equalsIgnoreCase(environment)) {
                    environmentId = id;
                }
            }
            row.set("AZURE_ENVIRONMENT", environmentId);
            String azureTenantGuid = com.calvodex.o365.server.admin.Office365Handler.getTenantGuid(o365AccountId);
            // A null or empty GUID keeps the stored one.
            if (azureTenantGuid != null && !azureTenantGuid.isEmpty()) {
                row.set("AZURE_TENANT_ID", azureTenantGuid);
            }
            // Client id and secret are only overwritten when the REST API details have them;
            // otherwise the stored ones stay.
            if (restApiDetails.has("APPLICATION_ID")) {
                row.set("CLIENT_ID", restApiDetails.get("APPLICATION_ID"));
            }
            if (restApiDetails.has("APPLICATION_SECRET")) {
                row.set("CLIENT_SECRET", restApiDetails.get("APPLICATION_SECRET"));
            }
            // Re-adding a deleted account brings it back. IS_ENABLED is set only on a new row, so
            // an existing row keeps its value.
            row.set("IS_DELETED", false);
            if (isNew) {
                row.set("IS_ENABLED", true);
                dataObject.addRow(row);
            } else {
                dataObject.updateRow(row);
            }
            // One update stores the row whether it was added or changed.
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in TenantConfigUtil.addTenantFromADMP : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Adds the backup tenant of the Office 365 account just configured by the AD product (its
     * O365_ACCOUNT_ID, else the TENANT of its TENANT_INFO), as addTenantFromADMP does.
     */
    public static void addTenantToRMP(JSONObject processDetails) {
        String tenantName = null;
        // Unlike addTenantFromADMP, this has no catch. A non-numeric O365_ACCOUNT_ID or a
        // TENANT_INFO that is not an object throws to the caller.
        if (processDetails.has("O365_ACCOUNT_ID")) {
            tenantName = com.calvodex.o365.server.admin.Office365Handler.getAccountsCache(processDetails.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null);
        }
        // TENANT_INFO is used only when the account id gave no name.
        if (tenantName == null && processDetails.has("TENANT_INFO")) {
            tenantName = processDetails.getJSONObject("TENANT_INFO").optString("TENANT", null);
        }
        if (tenantName == null) {
            LogWriter.office365.info("TenantConfigUtil.addTenantToRMP : no Office 365 account in the details");
            return;
        }
        // The name is trimmed before the account is looked up by it.
        addTenantFromADMP(tenantName.trim());
    }

    private static DataObject getAccountsOfAzureTenant(String azureTenantGuid) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "AZURE_TENANT_ID"), azureTenantGuid, QueryConstants.EQUAL, false);
        // Only live accounts belong to a tenant.
        criteria = criteria.and(new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL));
        return CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
    }
}
