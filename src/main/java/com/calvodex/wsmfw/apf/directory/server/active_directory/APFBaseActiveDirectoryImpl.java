/*
 * Supplies the directory-type hooks for a domain directory: fixed icon names, default
 * configuration flags, add and post-add steps, and display attributes built from stored domain
 * details. Adding sets default sync settings and then notifies the product hook, and post-add
 * starts a sync, both through APFDirectoryHandler.getDirectoryImpl. Most failures are logged
 * rather than passed on.
 */
package com.calvodex.wsmfw.apf.directory.server.active_directory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.directory.server.APFDirectory;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFBaseActiveDirectoryImpl implements APFDirectory {

    public static final String APP_NAME = "AD_DIRECTORY";
    private static Logger logger = Logger.getLogger(APFBaseActiveDirectoryImpl.class.getName());

    @Override
    public String getSmallIcon() {
        return "icn-active-directory-md";
    }

    @Override
    public String getBigIcon() {
        return "icn-zoho-directory-rounded";
    }

    @Override
    public JSONObject getInitialAppConfigParams() {
        JSONObject directoryParams = new JSONObject();
        try {
            JSONObject attributes = new JSONObject();
            attributes.put("EDIT_DIRECTORY_DISABLED", false);
            attributes.put("DELETE_DIRECTORY_DISABLED", false);
            attributes.put("DIRECTORY_PROVIDER", "ActiveDirectory");

            // Copies every key into directoryParams, so the result holds the same three entries:
            // both disable flags false and the provider name.
            Iterator<String> it = attributes.keys();
            while(it.hasNext()) {
                String key = it.next();
                directoryParams.put(key, attributes.get(key));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        }
        return directoryParams;
    }

    @Override
    public JSONObject addDirectory(JSONObject data) {
        // Read outside the try block, so a missing APP_CONFIG_ID or a non-Long value throws to the
        // caller instead of being logged.
        Long appConfigId = (Long) data.get("APP_CONFIG_ID");
        try {
            // Default sync settings are written before the product hook runs, and if this call
            // throws, the hook is skipped.
            APFDirectoryHandler.getDirectoryImpl().setDefaultSyncSettings(appConfigId);
            APFProductImplHandler.handleDirectoryAddition(appConfigId);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, " Exception :: ", exception);
        }
        // Returns null on every path.
        return null;
    }

    @Override
    public void postAdd(JSONObject data) {
        try {
            // Here the read sits inside the try, so a missing id is only logged, and the sync id
            // returned below is not kept.
            Long appConfigId = (Long) data.get("APP_CONFIG_ID");
            APFDirectoryHandler.getDirectoryImpl().initiateSync(appConfigId);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, " Exception :: ", exception);
        }
    }

    @Override
    public void getAdditionalAttributes(Long appConfigId, JSONObject attributes) {
        // Read before the try, so a missing APP_CONFIG_NAME throws to the caller.
        String appConfigName = attributes.getString("APP_CONFIG_NAME");
        try {
            JSONObject adsDomain = ADSDomainHandler.checkDomainExists(appConfigName) ? ADSDomainHandler.getDomainDetails(appConfigName) : null;
            List<String> dcList = (List<String>) adsDomain.get("DC_LIST");
            attributes.put("NO_OF_DOMAIN_CONTROLLERS", dcList.size());
            // optString with a null default yields null when USER_NAME is absent, and org.json's
            // put then removes USERNAME instead of storing null.
            attributes.put("USERNAME", adsDomain.optString("USER_NAME", null));
            attributes.put("STATUS", adsDomain.get("STATUS_MESSAGE"));

            JSONArray dcListNames = new JSONArray();
            DataObject dataObject = CommonUtil.getPersistence().get("ADSDCConfiguration", new Criteria(Column.getColumn("ADSDCConfiguration", "DOMAIN_ID"), adsDomain.get("DOMAIN_ID"), 0));
            // Rows are read only when the result is non-empty and holds the table, so a domain
            // with no stored controllers yields an empty array.
            if(!dataObject.isEmpty() && dataObject.containsTable("ADSDCConfiguration")) {
                Iterator<Row> it = dataObject.getRows("ADSDCConfiguration");
                while(it.hasNext()) {
                    Row domainRow = it.next();
                    JSONObject domainAttributes = new JSONObject();
                    // Each entry pairs the configured domain name with one controller name, so two
                    // rows give two objects sharing DOMAIN_NAME.
                    domainAttributes.put("DOMAIN_NAME", appConfigName);
                    domainAttributes.put("DOMAIN_CONTROLLER_NAME", (String) domainRow.get("DOMAIN_CONTROLLER_NAME"));
                    dcListNames.put(domainAttributes);
                }
            }
            attributes.put("DOMAIN_CONTROLLERS", dcListNames);

        } catch (Exception exception) {
            logger.log(Level.SEVERE, " Exception :: ", exception);
        }
    }

    @Override
    public JSONObject deleteDirectory(JSONObject data) {
        return null;
    }

    @Override
    public boolean hasPermissions(Long appId, Long credentialId) {
        // Reports no permission for any app and credential.
        return false;
    }

    @Override
    public List<Long> getValidEntities(Long appConfigId, List<Long> appEntities) {
        // Returns the same list object, unfiltered.
        return appEntities;
    }
}
