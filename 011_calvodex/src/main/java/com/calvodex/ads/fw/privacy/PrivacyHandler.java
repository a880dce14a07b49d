/*
 * Keeps an in-memory JSON copy of the single ADSPrivacyConfiguration row and serves its flags and
 * passwords. updatePrivacyDetails writes the row, adding it when the table is empty, and then
 * calls init so the cached map is rebuilt from what was stored. init derives
 * PROTECT_EXPORTED_FILES and PROTECT_EXPORTED_BACKUPS from whether each password is non-empty.
 * Every getter reads through getPrivacyConfig, which re-runs init on each call when FAILOVER_LB_RP
 * is configured.
 */
package com.calvodex.ads.fw.privacy;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyHandler {
    
    /**
     * Created and initialised inside the class lock in getInstance, so the first caller pays for
     * the database read.
     */
    static PrivacyHandler privacyConfigInstance = null;
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * init replaces this map as a whole rather than editing it in place, and volatile lets other
     * threads see the newest one. It starts empty, so if the first init fails the boolean getters
     * throw JSONException and the password getters return null.
     */
    volatile JSONObject privacyConfig = new JSONObject();
    
    /**
     * Takes the class lock on every call, not only the first.
     */
    public static PrivacyHandler getInstance() {
        synchronized(PrivacyHandler.class){
            if(privacyConfigInstance == null){
                privacyConfigInstance = new PrivacyHandler();
                privacyConfigInstance.init();
            }
        }
        
        return privacyConfigInstance;
    }
    
    /**
     * optBoolean and optString write keys missing from the argument as false or an empty string. A
     * partial JSON therefore clears the omitted flags and passwords instead of leaving them
     * unchanged.
     */
    public void updatePrivacyDetails(JSONObject privacyConfig) throws Exception {
        DataObject dataObj = CommonUtil.getPersistence().get("ADSPrivacyConfiguration", (Criteria) null);
        // This fresh row is used only when no row exists; otherwise the stored first row replaces
        // it, so the update targets that row.
        Row row = new Row("ADSPrivacyConfiguration");
        boolean addNew = false;
        if(dataObj.isEmpty()){
            dataObj = CommonUtil.getPersistence().constructDataObject();
            addNew = true;
        }else{
            row = dataObj.getFirstRow("ADSPrivacyConfiguration");
        }
        row.set("IS_PRIVACY_ENABLED", Boolean.valueOf(privacyConfig.optBoolean("IS_PRIVACY_ENABLED")));
        row.set("IS_EXPORT_AUDIT_ENABLED", Boolean.valueOf(privacyConfig.optBoolean("IS_EXPORT_AUDIT_ENABLED")));
        row.set("IS_ANONYMIZE_PII_ENABLED", Boolean.valueOf(privacyConfig.optBoolean("IS_ANONYMIZE_PII_ENABLED")));
        row.set("EXPORT_FILE_PASSWORD", privacyConfig.optString("EXPORT_FILE_PASSWORD"));
        row.set("BACKUP_ZIP_PASSWORD", privacyConfig.optString("BACKUP_ZIP_PASSWORD"));
        if(addNew){
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        }else{
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
        // Refreshes the cache only after a successful write; if add or update throws, init is
        // skipped and the old map stays.
        init();
    }
    
    /**
     * Builds a new map from the single ADSPrivacyConfiguration row and then replaces the shared map with it; with no row, every flag is
     * false and both passwords are empty. A failed read is only logged, so the map keeps whatever
     * it held before.
     */
    private void init(){
        try {
            JSONObject privacyConfig = new JSONObject();
            DataObject dataObj = DataAccess.get("ADSPrivacyConfiguration", (Criteria) null);
            if( ! dataObj.isEmpty()){
                Row row = dataObj.getFirstRow("ADSPrivacyConfiguration");
                privacyConfig.put("IS_PRIVACY_ENABLED", (Object) row.get("IS_PRIVACY_ENABLED"));
                privacyConfig.put("IS_EXPORT_AUDIT_ENABLED", (Object) row.get("IS_EXPORT_AUDIT_ENABLED"));
                privacyConfig.put("IS_ANONYMIZE_PII_ENABLED", (Object) row.get("IS_ANONYMIZE_PII_ENABLED"));
                // Defaults are written first and overwritten below only for a non-empty password.
                // For example, an empty export password and a set backup password give
                // PROTECT_EXPORTED_FILES false and PROTECT_EXPORTED_BACKUPS true.
                privacyConfig.put("PROTECT_EXPORTED_FILES", Boolean.FALSE);
                privacyConfig.put("EXPORT_FILE_PASSWORD", "");
                privacyConfig.put("PROTECT_EXPORTED_BACKUPS", Boolean.FALSE);
                privacyConfig.put("BACKUP_ZIP_PASSWORD", "");
                String exportPassword = (String) row.get("EXPORT_FILE_PASSWORD");
                if(exportPassword != null && ! exportPassword.equals("")){
                    privacyConfig.put("PROTECT_EXPORTED_FILES", Boolean.TRUE);
                    privacyConfig.put("EXPORT_FILE_PASSWORD", exportPassword);
                }
                
                String zipPassword = (String) row.get("BACKUP_ZIP_PASSWORD");
                if(zipPassword != null && ! zipPassword.equals("")){
                    privacyConfig.put("PROTECT_EXPORTED_BACKUPS", Boolean.TRUE);
                    privacyConfig.put("BACKUP_ZIP_PASSWORD", zipPassword);
                }
            }else{
                privacyConfig.put("IS_PRIVACY_ENABLED", Boolean.FALSE);
                privacyConfig.put("IS_EXPORT_AUDIT_ENABLED", Boolean.FALSE);
                privacyConfig.put("IS_ANONYMIZE_PII_ENABLED", Boolean.FALSE);
                privacyConfig.put("PROTECT_EXPORTED_FILES", Boolean.FALSE);
                privacyConfig.put("EXPORT_FILE_PASSWORD", "");
                privacyConfig.put("PROTECT_EXPORTED_BACKUPS", Boolean.FALSE);
                privacyConfig.put("BACKUP_ZIP_PASSWORD", "");
            }
            // A single assignment, so readers never see a half-built map.
            this.privacyConfig = privacyConfig;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while initializing PrivacyHandler..", e);
        }
    }
    
    public JSONObject getPrivacyConfig() {
        // With clustering configured, the configuration is re-read on every access
        if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")){
            init();
        }
        return privacyConfig;
    }
    
    /**
     * getBoolean throws JSONException when the key is absent or not a boolean, for example while
     * the map is still empty.
     */
    public Boolean isPrivacyEnabled() throws JSONException {
        return getPrivacyConfig().getBoolean("IS_PRIVACY_ENABLED");
    }
    
    public Boolean isExportAuditEnabled() throws JSONException {
        return getPrivacyConfig().getBoolean("IS_EXPORT_AUDIT_ENABLED");
    }
    
    public Boolean isAnonymizePIIEnabled() throws JSONException {
        return getPrivacyConfig().getBoolean("IS_ANONYMIZE_PII_ENABLED");
    }
    
    public Boolean isProtectExportFilesEnabled() throws JSONException {
        return getPrivacyConfig().getBoolean("PROTECT_EXPORTED_FILES");
    }
    
    public Boolean isProtectBackupsEnabled() throws JSONException {
        return getPrivacyConfig().getBoolean("PROTECT_EXPORTED_BACKUPS");
    }
    
    /**
     * Returns null only when the key is absent; after a successful init the key holds at least an
     * empty string.
     */
    public String getExportFilePassword() throws JSONException {
        return getPrivacyConfig().optString("EXPORT_FILE_PASSWORD", null);
    }
    
    public String getBackupPassword() throws JSONException {
        return getPrivacyConfig().optString("BACKUP_ZIP_PASSWORD", null);
    }
    
}
