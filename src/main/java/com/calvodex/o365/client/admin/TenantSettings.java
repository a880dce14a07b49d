package com.calvodex.o365.client.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Stores the Azure AD application of a Microsoft 365 account.
 */
public class TenantSettings {

    protected static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Checks the Azure AD application given for the account (O365_ACCOUNT_ID, TENANT_NAME, APP_ID,
     * APP_OBJECT_ID, APP_SECRET, ENVIRONMENT) with its client secret and stores it as the
     * account's application (O365RestAPIDetails APPLICATION_ID, APPLICATION_OBJECT_ID,
     * APPLICATION_SECRET). Writes ERROR and STATUS to the response.
     */
    public String updateAzureApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            // A missing or non-numeric account id, or a missing APP_ID or APP_OBJECT_ID, throws.
            // It is answered as o365.job.unexpected_exception. The tenant and secret are not
            // trimmed.
            Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
            String tenant = request.getParameter("TENANT_NAME");
            String appId = request.getParameter("APP_ID").trim();
            String appObjectId = request.getParameter("APP_OBJECT_ID").trim();
            String appSecret = request.getParameter("APP_SECRET");
            String environment = request.getParameter("ENVIRONMENT");
            // Without an ENVIRONMENT parameter, the account's environment is taken from the
            // accounts cache.
            environment = environment == null ? Office365Handler.getOptAzureEnvironment(Office365Handler.getAccountsCache(accountId)) : environment;

            JSONObject appDetails = AzureADTenantConfiguration.validateAzureApp(tenant, appId, appObjectId, appSecret, environment, null, null, true);
            // It fails when there is an ERROR_CODE or no APP_DETAILS. ERROR_MSG is a resource key,
            // looked up in the bundle.
            if (appDetails.has("ERROR_CODE") || !appDetails.has("APP_DETAILS")) {
                logger.log(Level.INFO, "Azure AD application not updated: {0}", String.valueOf(appDetails.optString("ERROR_MSG", null)));
                details.put("ERROR", true);
                details.put("STATUS", rb.getString(appDetails.optString("ERROR_MSG", "o365.job.unexpected_exception")));
            } else {
                // An account has at most one row here: the first row is updated, or a new one is
                // added when there is none.
                DataObject dataObject = DataAccess.get("O365RestAPIDetails", new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                boolean isNew = dataObject.isEmpty();
                Row row = isNew ? new Row("O365RestAPIDetails") : dataObject.getFirstRow("O365RestAPIDetails");
                row.set("O365_ACCOUNT_ID", accountId);
                row.set("APPLICATION_ID", appId);
                row.set("APPLICATION_OBJECT_ID", appObjectId);
                row.set("APPLICATION_SECRET", appSecret);
                if (isNew) {
                    dataObject.addRow(row);
                    DataAccess.add(dataObject);
                } else {
                    dataObject.updateRow(row);
                    DataAccess.update(dataObject);
                }
                // Caches are cleared only after the row is stored, so later calls use the new
                // application and secret.
                MSRestAPIHandler.resetRestApiCache(accountId);
                O365CredentialProvider.clearCredentialForAccountID(accountId);
                Office365Handler.updateAccountsCache();
                details.put("ERROR", false);
                details.put("STATUS", rb.getString("o365.common.text.success"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Update Azure AD application", e);
            details.put("ERROR", true);
            details.put("STATUS", rb.getString("o365.job.unexpected_exception"));
        }
        // The answer goes into the response; the null return carries nothing.
        CommonUtil.setResponseText(response, details.toString());
        return null;
    }
}
