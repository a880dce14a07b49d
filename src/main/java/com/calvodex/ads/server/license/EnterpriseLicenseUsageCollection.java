/*
 * Collects active-user counts for an enterprise license from integrated products and stores them
 * for AD360LicenseAPI to fall back on. As a scheduled task it runs only when the license is
 * enterprise, while syncEnterpriseLicense runs the same three group loops on a new thread without
 * that check. For each integrated, running product, fetchAndUpdateActiveUsers calls the REST API,
 * and addOrUpdateValuesToDB keeps one row per product ID.
 */
package com.calvodex.ads.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EnterpriseLicenseUsageCollection implements Task {
    static Logger out = Logger.getLogger("ADSLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try{
            if(AD360LicenseAPI.isEnterprise()){
                fetchAndUpdateActiveUsers(getIDMProducts());
                fetchAndUpdateActiveUsers(getIDSProducts());
                fetchAndUpdateActiveUsers(getIDAProducts());
            }
        }
        catch(Exception e){
            out.log(Level.INFO," ", e);
        }
    }

    public static void fetchAndUpdateActiveUsers(List<String> products) throws Exception {
        for (String product : products) {
            try {
                // Unlike AD360LicenseAPI.getNumberOfUsers, this also requires the product to be
                // running and visits every product in the group, not just the first integrated
                // one.
                if (CommonUtil.isProductIntegrated(product) && JumpToHandler.isProductRunning(CommonUtil.getProductId(product))) {
                    RestAPI restAPI = new RestAPI();
                    restAPI.execute(CommonUtil.getProductId(product), "GET_LICENSE_CONSUMPTION_DETAILS", new Properties());
                    // A null response text writes nothing, so any row stored earlier for the
                    // product stays unchanged.
                    JSONObject response = restAPI.getResponseText() != null ? new JSONObject(restAPI.getResponseText()) : null;
                    if (response != null) {
                        addOrUpdateValuesToDB(response, product);
                    }
                }
            }
            catch (Exception e) {
                // Each product's failure is caught on its own, so one failing product doesn't stop
                // the rest; messages containing either marker are not logged.
                if (e.getMessage() == null || (!e.getMessage().contains("00000006") && !e.getMessage().contains("Connection refused"))) {
                    out.log(Level.INFO, "Error while fetching number of users for Enterprise License : fetchNumberOfUsersForEnterprise : ", e);
                }
            }
        }
    }

    public static void addOrUpdateValuesToDB(JSONObject response, String product) throws DataAccessException {
        String productID = String.valueOf(CommonUtil.getProductId(product));
        // remove takes the count out of the response, so ADDITIONAL_DETAILS stores every other
        // field; a response without the key fails here and the caller's per-product catch handles
        // it.
        String numberOfUsers = response.remove("NUMBER_OF_ACTIVE_USERS").toString();

        Criteria criteria = new Criteria(new Column("ADSIntegratedProductLicenseConsumptionDetails", "PRODUCT_ID"), productID, 0);
        DataObject dO = CommonUtil.getPersistence().get("ADSIntegratedProductLicenseConsumptionDetails", criteria);
        // The first sync for a product ID inserts a row and later syncs update it, so each product
        // keeps a single row.
        if (dO.isEmpty()) {
            Row row = new Row("ADSIntegratedProductLicenseConsumptionDetails");
            row.set("PRODUCT_ID", productID);
            row.set("NUMBER_OF_ACTIVE_USERS", numberOfUsers);
            row.set("ADDITIONAL_DETAILS", response.toString());
            dO.addRow(row);
        } else {
            Row row = dO.getFirstRow("ADSIntegratedProductLicenseConsumptionDetails");
            row.set("NUMBER_OF_ACTIVE_USERS", numberOfUsers);
            row.set("ADDITIONAL_DETAILS", response.toString());
            dO.updateRow(row);
        }
        CommonUtil.getPersistence().update(dO);
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    public static void syncEnterpriseLicense() {
        // Each call starts a fresh thread, and the caller returns without waiting for it.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    fetchAndUpdateActiveUsers(getIDMProducts());
                    fetchAndUpdateActiveUsers(getIDSProducts());
                    fetchAndUpdateActiveUsers(getIDAProducts());
                } catch (Exception e) {
                    out.log(Level.INFO, "Error while fetching Enterprise License UsageCount in a thread", e);
                }
            }
        });
        thread.start();
    }

    /**
     * Each call returns a new fixed-size list; the three groups back the management, security and
     * access counts.
     */
    public static List<String> getIDMProducts(){
        return Arrays.asList("CalvoDex ADManager Plus", "CalvoDex Office365 Manager Plus", "CalvoDex RecoveryManager Plus");
    }
    public static List<String> getIDSProducts(){
        return Arrays.asList("CalvoDex ADAudit Plus", "CalvoDex Exchange Reporter Plus", "CalvoDex SharePoint Manager Plus");
    }
    public static List<String> getIDAProducts(){
        return Collections.singletonList("CalvoDex ADSelfService Plus");
    }
}
