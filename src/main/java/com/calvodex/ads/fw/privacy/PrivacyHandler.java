/*
 * Keeps the privacy settings in the single-row ADSPrivacyConfiguration table and in an in-memory
 * JSON copy. updatePrivacyDetails inserts or updates that row and then calls init, which rebuilds
 * the copy. Every getter reads through getPrivacyConfig, which reloads from the database on each
 * call when the LOAD_BALANCING feature is configured. A non-empty stored password turns on the
 * matching PROTECT_EXPORTED_FILES or PROTECT_EXPORTED_BACKUPS flag.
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

public class PrivacyHandler
{

    /**
     * Created lazily inside getInstance under the class lock.
     */
    static PrivacyHandler privacyConfigInstance = null;

    /**
     * init fills a new object and then swaps this reference, so readers see either the old map or
     * the complete new one.
     */
    volatile JSONObject privacyConfig = new JSONObject();

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Takes the lock on every call and runs init once, when the instance is created. If that init
     * fails, the map stays empty and the boolean getters throw JSONException.
     */
    public static PrivacyHandler getInstance() {
        synchronized (PrivacyHandler.class) {
            if (privacyConfigInstance == null) {
                privacyConfigInstance = new PrivacyHandler();
                privacyConfigInstance.init();
            }
        }
        return privacyConfigInstance;
    }

    /**
     * Acts as an upsert: with no row, a new one is added; otherwise the first row is updated.
     * Missing keys are stored as false or "". For example, omitting EXPORT_FILE_PASSWORD stores
     * "", which init then reports as unprotected.
     */
    public void updatePrivacyDetails(JSONObject privacyConfig)
            throws Exception
    {
        DataObject dataObj = CommonUtil.getPersistence().get("ADSPrivacyConfiguration", (Criteria) null);
        Row row = new Row("ADSPrivacyConfiguration");
        boolean addNew = false;
        if (dataObj.isEmpty()) {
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

        if (addNew) {
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        } else {
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }

        // Reloads so the in-memory copy reflects the row just written.
        init();
    }

    /**
     * Builds the map locally and publishes it only at the end. If the read throws, the exception
     * is logged and the previous map stays in use.
     */
    private void init() {
        try {
            JSONObject privacyConfig = new JSONObject();
            DataObject dataObj = DataAccess.get("ADSPrivacyConfiguration", (Criteria) null);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSPrivacyConfiguration");
                privacyConfig.put("IS_PRIVACY_ENABLED", row.get("IS_PRIVACY_ENABLED"));
                privacyConfig.put("IS_EXPORT_AUDIT_ENABLED", row.get("IS_EXPORT_AUDIT_ENABLED"));
                privacyConfig.put("IS_ANONYMIZE_PII_ENABLED", row.get("IS_ANONYMIZE_PII_ENABLED"));
                privacyConfig.put("PROTECT_EXPORTED_FILES", false);
                privacyConfig.put("EXPORT_FILE_PASSWORD", "");
                privacyConfig.put("PROTECT_EXPORTED_BACKUPS", false);
                privacyConfig.put("BACKUP_ZIP_PASSWORD", "");

                // A null or empty password leaves protection false with "" as the password. A
                // value such as "abc" sets the flag to true and exposes the password.
                String exportPassword = (String) row.get("EXPORT_FILE_PASSWORD");
                if (!(exportPassword == null || exportPassword.equals(""))) {
                    privacyConfig.put("PROTECT_EXPORTED_FILES", true);
                    privacyConfig.put("EXPORT_FILE_PASSWORD", exportPassword);
                }
                String zipPassword = (String) row.get("BACKUP_ZIP_PASSWORD");
                if (!(zipPassword == null || zipPassword.equals(""))) {
                    privacyConfig.put("PROTECT_EXPORTED_BACKUPS", true);
                    privacyConfig.put("BACKUP_ZIP_PASSWORD", zipPassword);
                }
            } else {
                // With no row yet, every flag defaults to false and both passwords to "".
                privacyConfig.put("IS_PRIVACY_ENABLED", false);
                privacyConfig.put("IS_EXPORT_AUDIT_ENABLED", false);
                privacyConfig.put("IS_ANONYMIZE_PII_ENABLED", false);
                privacyConfig.put("PROTECT_EXPORTED_FILES", false);
                privacyConfig.put("EXPORT_FILE_PASSWORD", "");
                privacyConfig.put("PROTECT_EXPORTED_BACKUPS", false);
                privacyConfig.put("BACKUP_ZIP_PASSWORD", "");
            }
            this.privacyConfig = privacyConfig;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while initializing PrivacyHandler..", e);
        }
    }

    /**
     * Without LOAD_BALANCING the cached map from the last init is returned. With it, each call
     * rereads the table first.
     */
    public JSONObject getPrivacyConfig() {
        if (FeatureUtil.isFeatureConfigured("LOAD_BALANCING")) {
            init();
        }
        return privacyConfig;
    }


    public Boolean isPrivacyEnabled()
            throws JSONException {

        return getPrivacyConfig().getBoolean("IS_PRIVACY_ENABLED");
    }

    public Boolean isExportAuditEnabled()
            throws JSONException {

        return getPrivacyConfig().getBoolean("IS_EXPORT_AUDIT_ENABLED");
    }

    public Boolean isAnonymizePIIEnabled()
            throws JSONException {

        return getPrivacyConfig().getBoolean("IS_ANONYMIZE_PII_ENABLED");
    }

    public Boolean isProtectExportFilesEnabled()
            throws JSONException {

        return getPrivacyConfig().getBoolean("PROTECT_EXPORTED_FILES");
    }

    public Boolean isProtectBackupsEnabled()
            throws JSONException {

        return getPrivacyConfig().getBoolean("PROTECT_EXPORTED_BACKUPS");
    }

    public String getExportFilePassword()
            throws JSONException {

        // Returns "" when export protection is off. The null default applies only when the key is
        // absent, which happens when no init has succeeded.
        return getPrivacyConfig().optString("EXPORT_FILE_PASSWORD", null);
    }

    public String getBackupPassword()
            throws JSONException {

        return getPrivacyConfig().optString("BACKUP_ZIP_PASSWORD", null);
    }

}
