package com.calvodex.rmp.azure.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;

import org.json.JSONObject;

/**
 * Azure AD backup settings helpers: the license for Azure AD objects and the tenant's operations
 * in progress.
 */
public class BackupSettingsUtil {

    /**
     * Whether the license has the Azure AD component with objects left: unlimited, or more
     * objects purchased than all tenants back up now.
     */
    public static boolean isLicenseAvailable() {
        try {
            JSONObject componentDetails = LicenseManager.getLicenseDetails().optJSONObject("COMPONENT_DETAILS");
            if (componentDetails == null || !componentDetails.has("AZURE")) {
                return false;
            }
            String purchased = String.valueOf(new JSONObject(componentDetails.getString("AZURE")).get("NumberOfObjects"));
            if (purchased.equalsIgnoreCase("unlimited")) {
                return true;
            }
            return LicenseUtil.getAzureObjectsUsage() < Long.parseLong(purchased);
        } catch (Exception e) {
            LogWriter.azure.severe("BackupSettingsUtil.isLicenseAvailable() " + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /** Number of the tenant's operations queued or running, as count. */
    public static JSONObject getActiveOperationsCount(long tenantId) {
        JSONObject result = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "OPERATION_ID"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "STATUS"));
            Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), tenantId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), new int[] { AzureConstants.AzureOperationStatus.QUEUED.ordinal(),
                    AzureConstants.AzureOperationStatus.RUNNING.ordinal(), AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal() }, QueryConstants.IN));
            query.setCriteria(criteria);
            int count = CommonUtil.getPersistence().get(query).size("AzureOperations");
            result.put("count", count < 0 ? 0 : count);
        } catch (Exception e) {
            LogWriter.azure.severe("BackupSettingsUtil.getActiveOperationsCount() " + LogWriter.getStackTrace(e));
        }
        return result;
    }
}
