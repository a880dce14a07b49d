package com.calvodex.rmp.azure.azureconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Microsoft 365 accounts (RMPO365AccountConfiguration) whose Azure AD tenants are backed up.
 */
public class AzureConfigurationServer {

    private static final String ACCOUNT_TABLE = "RMPO365AccountConfiguration";

    /**
     * Details of the accounts with the name that are not deleted (TenantConfigurationServer.getAccountDetails),
     * each with the id of its Azure AD tenant as TENANT_ID and whether that tenant has backup settings
     * as IS_BACKUP_CONFIGURED.
     */
    public static JSONArray getAzureO365AccountsDetailsByName(String accountName) {
        // The flag false leaves out deleted accounts.
        JSONArray accounts = TenantConfigurationServer.getO365AccountsDetailsbyName(accountName, false);
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            // The Microsoft 365 account id is mapped to the id of its Azure AD tenant.
            long tenantId = TenantConfigUtil.getTenantId(account.getLong("O365_ACCOUNT_ID"));
            account.put("TENANT_ID", tenantId);
            boolean isBackupConfigured = false;
            try {
                // Configured means the tenant has a backup settings row with at least one column
                // set; a failure to read it is logged and counts as not configured.
                isBackupConfigured = AzureBackupUtil.getTenantRepositories(tenantId).length() > 0;
            } catch (Exception e) {
                LogWriter.azure.severe("AzureConfigurationServer.getAzureO365AccountsDetailsByName() " + LogWriter.getStackTrace(e));
            }
            account.put("IS_BACKUP_CONFIGURED", isBackupConfigured);
        }
        return accounts;
    }

    /** Ids (O365_ACCOUNT_ID) of the accounts that are not deleted. */
    public static Long[] getAllO365AccountIds() {
        List<Long> accountIds = new ArrayList<>();
        try {
            // Deleted accounts are left out.
            Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
            for (Iterator<?> rows = dataObject.getRows(ACCOUNT_TABLE); rows.hasNext();) {
                accountIds.add((Long) ((Row) rows.next()).get("O365_ACCOUNT_ID"));
            }
        } catch (Exception e) {
            // A failure is logged and the ids gathered so far are returned: none when the query
            // itself failed.
            LogWriter.azure.severe("AzureConfigurationServer.getAllO365AccountIds() " + LogWriter.getStackTrace(e));
        }
        return accountIds.toArray(new Long[accountIds.size()]);
    }
}
