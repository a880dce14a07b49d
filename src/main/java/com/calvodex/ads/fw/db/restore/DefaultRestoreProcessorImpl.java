/*
 * Validates a backup archive before a database restore and supplies the restore lifecycle hooks.
 * checkBackupFileToRestore runs the archive through a zip sanitizer rule held in a static field
 * and works out which password opens it. It then reads the backup's version properties and
 * compares them with the running product. Its JSONObject answer names a failure under eSTATUS, and
 * a result without eSTATUS means the file can be restored.
 */
package com.calvodex.ads.fw.db.restore;

import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.ads.fw.common.delegation.role.RoleHandler;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRestoreProcessorImpl implements RestoreProcessor {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Sanitizer limits shared by every call; built on the first checkBackupFileToRestore and then
     * reused without rereading the configuration.
     */
    private static ZipSanitizerRule zipValidateRule = null;

    @Override
    public void preRestore(JSONObject configuration) {
        // setAuditTable receives the configuration before backupAuditDataAsJSON runs; the latter
        // takes no arguments of its own.
        RestoreDBHandler.setAuditTable(configuration);
        RestoreDBHandler.backupAuditDataAsJSON();
    }

    @Override
    public void postRestore() {
        try {
            // Exceptions from recording the status are logged at INFO and not rethrown, so
            // postRestore does not fail its caller.
            RestoreDBHandler.updateLastRestoreStatus(2, true);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
    }

    @Override
    public boolean isEnabledForMultipleUsers() {
        // True only for more than one delegated account on DB_RESTORE_SETTINGS: a single account
        // gives 1 > 1, which is false, and any exception also yields false.
        try {
            JSONArray delegatedRoleAccounts = RoleHandler.getDelegatedRoleAccounts("DB_RESTORE_SETTINGS");
            return (delegatedRoleAccounts.length() > 1);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return false;
    }

    @Override
    public JSONObject checkBackupFileToRestore(JSONObject params) {
        JSONObject result = new JSONObject();
        try {
            String backupFile = params.optString("BACKUP_LOCATION");
            String backupPassword = params.optString("BACKUP_PASSWORD", null);
            String defaultPassword = null;
            String currentPassword = null;
            // Starts as "a password was supplied"; the encrypted branch sets it true once a
            // default or current password has opened the archive.
            boolean isPasswordProtected = backupPassword != null;
            Properties props = new Properties();

            if (zipValidateRule == null) {
                zipValidateRule = new ZipSanitizerRule();
                zipValidateRule.setName("BACKUP_FILE_CHECK");
                JSONObject zipValidateParams = FileUtil.getZipValidateParams("BACKUP_FILE");
                // Size and nesting limits are set only when configured, otherwise the rule's own
                // defaults stay; the file count falls back to 20000.
                if (zipValidateParams.has("maxSize")) {
                    zipValidateRule.setMax_extraction_size(zipValidateParams.optLong("maxSize"));
                }
                if (zipValidateParams.has("maxLevel")) {
                    zipValidateRule.setMax_level(zipValidateParams.optInt("maxLevel"));
                }
                zipValidateRule.setMax_files_count(zipValidateParams.optInt("maxCount", 20000));
            }

            if (backupPassword == null && SevenZipUtils.isZipFileEncrypted(backupFile)) {
                // No password given for an encrypted archive: try the default password, then the current one
                String passwordProvider = BackUpRestoreHandler.getPasswordProvider();
                // The provider class is named by configuration and loaded reflectively; a missing
                // getDefaultPassword method leaves defaultPassword null instead of aborting the
                // check.
                Class providerClass = Class.forName(passwordProvider);
                Object providerInstance = providerClass.newInstance();
                try {
                    Method method = providerClass.getMethod("getDefaultPassword");
                    defaultPassword = (String) method.invoke(providerInstance, null);
                } catch (NoSuchMethodException ex) {
                    logger.info("No Such Method :" + ex.getMessage());
                }
                try {
                    ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
                    currentPassword = dataProvider.getDBBackupPassword(new File(backupFile).getName(), "RESTORE");
                } catch (NoSuchMethodException ex) {
                    logger.info("No Such Method :" + ex.getMessage());
                }

                try {
                    // The default password is tried first; only ZIPSANITIZER_INVALID_ZIP moves on
                    // to the current password, and any other sanitizer error code reports
                    // incompatible at once.
                    ZSecZipSanitizer.validateArchive(zipValidateRule, new File(backupFile), defaultPassword);
                    backupPassword = defaultPassword;
                } catch (IAMSecurityException ex) {
                    if (ex.getErrorCode().equals("ZIPSANITIZER_INVALID_ZIP")) {
                        try {
                            ZSecZipSanitizer.validateArchive(zipValidateRule, new File(backupFile), currentPassword);
                            backupPassword = currentPassword;
                        } catch (IAMSecurityException e) {
                            if (e.getErrorCode().equals("ZIPSANITIZER_INVALID_ZIP")) {
                                result.put("eSTATUS", "PASSWORD_REQUIRED");
                                return result;
                            } else {
                                result.put("eSTATUS", "ads.admin.dbrestore.status.incompatible");
                                return result;
                            }
                        }
                    } else {
                        result.put("eSTATUS", "ads.admin.dbrestore.status.incompatible");
                        return result;
                    }
                }
                // Reached only after one of the two passwords validated, so backupPassword now
                // holds it for reading the properties.
                isPasswordProtected = true;
            } else {
                try {
                    // A supplied password, or none for an unencrypted archive, gets one
                    // validation: an invalid-zip error with a password means a wrong password,
                    // anything else means incompatible.
                    ZSecZipSanitizer.validateArchive(zipValidateRule, new File(backupFile), backupPassword);
                } catch (IAMSecurityException ex) {
                    if (ex.getErrorCode().equals("ZIPSANITIZER_INVALID_ZIP") && backupPassword != null) {
                        result.put("eSTATUS", "ads.admin.dbrestore.status.invalid_pwd");
                        return result;
                    } else {
                        result.put("eSTATUS", "ads.admin.dbrestore.status.incompatible");
                        return result;
                    }
                }
            }

            if (BackupDBUtil.isValidDBBackupFile(backupFile)) {
                if (isPasswordProtected) {
                    props = BackupDBUtil.getProperties(backupFile, backupPassword);
                } else {
                    props = BackupDBUtil.getProperties(backupFile);
                }
                // The version property is itself JSON; on mismatch its productName tells a
                // different product apart from another version of this one.
                JSONObject productDetails = new JSONObject(props.getProperty("version"));
                BackUpRestoreHandler backUpRestoreHandler = new BackUpRestoreHandler();

                if (!backUpRestoreHandler.isCompatible(productDetails.toString())) {
                    String zipProductName = productDetails.optString("productName", null);
                    String confProductName = new JSONObject(new BackUpRestoreHandler().getCurrentVersion()).optString("productName", null);
                    if (!zipProductName.equalsIgnoreCase(confProductName)) {
                        result.put("eSTATUS", "ads.admin.dbrestore.status.incompatible_product");
                    } else {
                        result.put("eSTATUS", "ads.admin.dbrestore.status.incompatible_version");
                    }
                } else {
                    // The resolved password is returned so the restore can reuse it; org.json
                    // drops the key when the value is null.
                    result.put("BACKUP_PASSWORD", backupPassword);
                }
            } else {
                result.put("eSTATUS", "ads.admin.dbrestore.status.incompatible_db");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
            // Any exception above discards partial results and leaves a lone incompatible status.
            result = new JSONObject(Collections.singletonMap("eSTATUS", "ads.admin.dbrestore.status.incompatible"));
        }
        return result;
    }
}
