/*
 * Keeps the privacy settings as a JSON cache loaded from the first row of the
 * ADSPrivacyConfiguration table. getInstance creates the shared instance and fills the cache once.
 * updatePrivacyDetails writes the row, inserting it when the table is empty, and then reloads the
 * cache through init so that the getters see the saved values. init also derives two flags,
 * PROTECT_EXPORTED_FILES and PROTECT_EXPORTED_BACKUPS, from whether the matching stored password
 * is non-empty.
 */
package com.calvodex.ads.fw.privacy;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyHandler {

    /**
     * Created lazily inside the class lock in getInstance and never reset, so every caller shares
     * one cache.
     */
    static PrivacyHandler privacyConfigInstance = null;
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * When init succeeds it writes all seven keys, so a reload overwrites each value rather than
     * starting from an empty object.
     */
    JSONObject privacyConfig = new JSONObject();

    /**
     * The check, the construction and init all run under the class lock, so a second thread
     * waiting on the lock only gets the instance after its cache is filled.
     */
    public static PrivacyHandler getInstance(){
        synchronized(PrivacyHandler.class) {
            if(privacyConfigInstance==null){
                privacyConfigInstance=new PrivacyHandler();
                privacyConfigInstance.init();

            }
        }
        return privacyConfigInstance;
    }

    /**
     * Missing keys in the input become false (optBoolean) or "" (optString), so leaving out a
     * password stores an empty one. A persistence exception propagates before init runs, so the
     * cache keeps its previous values.
     */
    public void updatePrivacyDetails(JSONObject privacyConfig) throws Exception {
        DataObject dataObj = CommonUtil.getPersistence().get("ADSPrivacyConfiguration", (Criteria)null);
        Row row = new Row("ADSPrivacyConfiguration");
        boolean addNew = false;
        // An empty table means no row exists yet, so a fresh data object is built and the row is
        // added instead of updated.
        if(dataObj.isEmpty()) {
            dataObj = CommonUtil.getPersistence().constructDataObject();
            addNew = true;
        } else {
            row = dataObj.getFirstRow("ADSPrivacyConfiguration");
        }
        row.set("IS_PRIVACY_ENABLED", privacyConfig.optBoolean("IS_PRIVACY_ENABLED"));
        row.set("IS_EXPORT_AUDIT_ENABLED", privacyConfig.optBoolean("IS_EXPORT_AUDIT_ENABLED"));
        row.set("IS_ANONYMIZE_PII_ENABLED", privacyConfig.optBoolean("IS_ANONYMIZE_PII_ENABLED"));
        row.set("EXPORT_FILE_PASSWORD", privacyConfig.optString("EXPORT_FILE_PASSWORD"));
        row.set("BACKUP_ZIP_PASSWORD", privacyConfig.optString("BACKUP_ZIP_PASSWORD"));
        if(addNew) {
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        } else {
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
        // Refreshes the cache from the table just written, which recomputes the two protection
        // flags.
        init();
    }
    /**
     * Reads the first stored row into the cache, or puts all-false and empty defaults when there
     * is none. Any exception is only logged at INFO, so the cache keeps whatever keys were already
     * set.
     */
    private void init(){
        try {
            DataObject dataObj = DataAccess.get("ADSPrivacyConfiguration", (Criteria) null);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSPrivacyConfiguration");
                privacyConfig.put("IS_PRIVACY_ENABLED", row.get("IS_PRIVACY_ENABLED"));
                privacyConfig.put("IS_EXPORT_AUDIT_ENABLED", row.get("IS_EXPORT_AUDIT_ENABLED"));
                privacyConfig.put("IS_ANONYMIZE_PII_ENABLED", row.get("IS_ANONYMIZE_PII_ENABLED"));
                // The protection flags and passwords are reset first, so a null or empty stored
                // password leaves protection off. For example, EXPORT_FILE_PASSWORD stored as ""
                // gives PROTECT_EXPORTED_FILES false.
                privacyConfig.put("PROTECT_EXPORTED_FILES", false);
                privacyConfig.put("EXPORT_FILE_PASSWORD", "");
                privacyConfig.put("PROTECT_EXPORTED_BACKUPS", false);
                privacyConfig.put("BACKUP_ZIP_PASSWORD", "");
                String exportPassword = (String) row.get("EXPORT_FILE_PASSWORD");
                if (exportPassword != null && !exportPassword.equals("")) {
                    privacyConfig.put("PROTECT_EXPORTED_FILES", true);
                    privacyConfig.put("EXPORT_FILE_PASSWORD", exportPassword);
                }
                String zipPassword = (String) row.get("BACKUP_ZIP_PASSWORD");
                if (zipPassword != null && !zipPassword.equals("")) {
                    privacyConfig.put("PROTECT_EXPORTED_BACKUPS", true);
                    privacyConfig.put("BACKUP_ZIP_PASSWORD", zipPassword);
                }
            } else {
                privacyConfig.put("IS_PRIVACY_ENABLED", false);
                privacyConfig.put("IS_EXPORT_AUDIT_ENABLED", false);
                privacyConfig.put("IS_ANONYMIZE_PII_ENABLED", false);
                privacyConfig.put("PROTECT_EXPORTED_FILES", false);
                privacyConfig.put("EXPORT_FILE_PASSWORD", "");
                privacyConfig.put("PROTECT_EXPORTED_BACKUPS", false);
                privacyConfig.put("BACKUP_ZIP_PASSWORD", "");
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Exception while initializing PrivacyHandler..",e);
        }
    }

    /**
     * Returns the cached object itself, so a caller that changes it also changes what the getters
     * return.
     */
    public JSONObject getPrivacyConfig(){
        return privacyConfig;
    }

    /**
     * getBoolean throws JSONException if the key is absent or is not a boolean value.
     */
    public Boolean isPrivacyEnabled() throws JSONException {
        return privacyConfig.getBoolean("IS_PRIVACY_ENABLED");
    }
    public Boolean isExportAuditEnabled() throws JSONException {
        return privacyConfig.getBoolean("IS_EXPORT_AUDIT_ENABLED");
    }
    public Boolean isAnonymizePIIEnabled() throws JSONException {
        return privacyConfig.getBoolean("IS_ANONYMIZE_PII_ENABLED");
    }

    public Boolean isProtectExportFilesEnabled() throws JSONException {
        return privacyConfig.getBoolean("PROTECT_EXPORTED_FILES");
    }

    public Boolean isProtectBackupsEnabled() throws JSONException {
        return privacyConfig.getBoolean("PROTECT_EXPORTED_BACKUPS");
    }

    /**
     * The null default applies only when the key is absent. After a successful init, an
     * unprotected export gives "" here, not null.
     */
    public String getExportFilePassword() throws JSONException {
        return privacyConfig.optString("EXPORT_FILE_PASSWORD",null);
    }

    public String getBackupPassword() throws JSONException {
        return privacyConfig.optString("BACKUP_ZIP_PASSWORD",null);
    }
}
