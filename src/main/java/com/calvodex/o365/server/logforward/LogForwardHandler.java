/*
 * Connects the product's audit event stream and its log forwarder settings screen to the shared
 * framework forwarder held in adslogForwardHandler. All state is static and shared: the isEnabled
 * flag, the set of known forwarder profile names, an in-memory map of the newest event time seen
 * per category and tenant key, and a snapshot of the times last saved to the
 * O365LogForwarderCategoryvsTimestamp table. The static block runs init when the class is first
 * used. sendMessage uses both time maps to decide which events to forward, and
 * saveCategoryVsTimestamp writes the newer in-memory times to the table, reloads the snapshot and
 * empties the in-memory map. getSettings and updateSettings translate between the screen's key
 * names and the framework's config and PARAMS keys.
 */
package com.calvodex.o365.server.logforward;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogForwardHandler {

    /**
     * Set three ways: from the framework's answer to whether any known profile is enabled, forced
     * to false when the license lacks log forwarding, and taken directly from the IS_ENABLED key
     * passed to updateSettings.
     */
    public static Boolean isEnabled = false;
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * A single framework instance is shared by every method here. It is fully qualified because
     * its simple name is the same as this class's name.
     */
    private static com.calvodex.ads.fw.logforward.LogForwardHandler adslogForwardHandler = com.calvodex.ads.fw.logforward.LogForwardHandler.getInstance();
    /**
     * Maps a key such as "Exchange_t1" to the highest event time in milliseconds seen since the
     * last save. The time is stored as a string and read back with optLong.
     * saveCategoryVsTimestamp replaces it with an empty object.
     */
    private static JSONObject categoryVsTimestamp = new JSONObject();
    /**
     * Holds the persisted last forwarded time per key, in milliseconds. It is null until init
     * loads it, and it is reloaded after every save attempt.
     */
    private static JSONObject categoryVsTimestampDB = null;
    /**
     * Forwarder names gathered from the framework configs. getAllProfiles only ever adds to this
     * set. disableAllLogForwardProfiles uses it to decide which profiles to switch off.
     */
    private static HashSet<String> profiles = new HashSet<String>();

    /**
     * This formatter is given the UTC time zone in init. sendMessage uses it to turn an event's
     * millisecond time into text such as "2020-01-31 08:05:00".
     */
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

    static {
        init();
    }

    /**
     * The profile set is refreshed first, so the framework is asked about every name known so far,
     * including ones just created.
     */
    public static void updateLogForwardConfiguration() {
        getAllProfiles();
        String[] profile = profiles.toArray(new String[0]);
        isEnabled = adslogForwardHandler.isAnyProfileEnabled(profile);
    }

    /**
     * Returns the TYPE of the first row in ADSLogForwardConfig whose IS_ENABLED column is true.
     * When no row is enabled or the query fails, it returns an empty string.
     */
    public static String getLogForwrdConfigType() {
        String type = "";
        try {

            com.adventnet.persistence.DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));

            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("ADSLogForwardConfig");
                type = row.get("TYPE").toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return type;
    }

    /**
     * The order of steps matters. The UTC zone is set before any formatting is done. The stored
     * timestamps are loaded before sendMessage compares against them. Profiles and isEnabled are
     * computed before the license check, because that check may set isEnabled back to false and
     * disable every collected profile. getSettings also calls this method, which reloads the
     * stored snapshot but leaves the in-memory map as it is.
     */
    public static void init() {
        try {
            sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            categoryVsTimestampDB = getCategoryVsTimestamp();
            updateLogForwardConfiguration();
            updateLicenseDetails();

            if (!ProductHandler.isIntegratedProduct) { // log forward should sent in UTC time format
                adslogForwardHandler.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    private static void getAllProfiles() {
        try {
            JSONArray allConfigs = adslogForwardHandler.getAllConfigs();

            // With org.json, isNull is true for an index past the end of the array as well as for
            // a null element. The loop therefore stops at the end of the array or at the first
            // null entry.
            for (int index = 0; !allConfigs.isNull(index); index++) {
                JSONObject config = allConfigs.getJSONObject(index);
                // A config without FORWARDER_NAME adds null to the set.
                profiles.add(config.optString("FORWARDER_NAME", null));
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Returns null when log forwarding is licensed, and a localized explanation when it is not.
     * Licensing requires an AUDIT service together with an ADMIN menu that contains LOG_FORWARDER
     * or ALL. For example, ADMIN={ALL} with AUDIT present returns null. When it is not licensed,
     * the method also clears isEnabled and disables every known profile, so calling it has side
     * effects.
     */
    public static String updateLicenseDetails() {
        String licenseText = null;
        try {
            Boolean logForwardSupported = false;

            HashMap<String, HashSet<String>> moduleVsMenu = LicenseManager.getInstance().moduleVsMenu;

            HashMap<String, HashSet<String>> moduleVsService = LicenseManager.getInstance().moduleVsService;

            if (moduleVsService.containsKey("AUDIT") && moduleVsMenu.containsKey("ADMIN") && ((moduleVsMenu.get("ADMIN").contains("LOG_FORWARDER"))
                    || moduleVsMenu.get("ADMIN").contains("ALL"))) {
                logForwardSupported = true;
            } else {
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                String licenseName = LicenseManager.getInstance().licenseName;
                String licenseType = LicenseManager.getInstance().licenseType;

                // For the two license names compared here, the upgrade message names the current
                // license. Any other PROFESSIONAL license gets the upgrade message with a fixed
                // product name. Every remaining license gets the "not supported" text.
                if (licenseName.equalsIgnoreCase("Log360") || licenseName.equalsIgnoreCase("Office365 Manager Plus")) {
                    licenseText = rb.handleGetObject("o365.license.upgrade_to_professional", new String[]{licenseName});
                } else if (licenseType.equalsIgnoreCase("PROFESSIONAL")) {
                    licenseText = rb.handleGetObject("o365.license.upgrade_to_professional", new String[]{"Office365 Manager Plus"});
                } else {
                    licenseText = rb.handleGetObject("o365.license.supported_product.not_supported_standard", new String[]{licenseName});
                }

                isEnabled = false;
                logForwardSupported = false;
                disableAllLogForwardProfiles();
            }

            // The outcome is stored as the product parameter "true" or "false". This is skipped
            // for integrated products.
            if (!ProductHandler.isIntegratedProduct) {
                CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_LOGFORWARD_CONFIG_ALLOWED", logForwardSupported.toString());
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return licenseText;
    }

    /**
     * Calls init first, so the profiles, isEnabled and the license state are fresh before the
     * framework configs are read. Each config of type syslog is copied into SYSLOG_SETTINGS, and
     * every other type into SPLUNK_SETTINGS, using the screen's key names. Missing ports default
     * to 514 for syslog and 8080 for the other type.
     */
    public static JSONObject getSettings() {
        JSONObject settings = new JSONObject();
        JSONArray syslogSettings = new JSONArray();
        JSONArray splunkSettings = new JSONArray();

        try {

            init();
            JSONArray allConfigs = adslogForwardHandler.getAllConfigs();

            for (int index = 0; !allConfigs.isNull(index); index++) {
                JSONObject config = allConfigs.getJSONObject(index);
                JSONObject json = new JSONObject();
                if (config.optString("TYPE", null).equalsIgnoreCase("syslog")) {
                    json.put("HOST", config.optString("HOST", ""));
                    json.put("PORT", config.optString("PORT", "514"));
                    json.put("IS_ENABLED", config.optString("IS_ENABLED", null));
                    json.put("CONFIG_ID", config.optString("CONFIG_ID", null));
                    json.put("FORWARDER_NAME", config.optString("FORWARDER_NAME", null));
                    json.put("PROTOCOL", config.optString("protocol", null));
                    // On the screen, TYPE holds the syslog message format taken from the version
                    // parameter, such as CEF, and not the forwarder type.
                    json.put("TYPE", config.optString("version", null));
                    json.put("SEVERITY", config.optString("severity", "110"));

                    json.put("HOST_NAME_SEPERATOR", config.optString("hostNameSeparator", ""));
                    json.put("KEY_PREFIX", config.optString("keyPrefix", "["));
                    json.put("KEY_VALUE_SEPERATOR", config.optString("keyValueSeparator", "="));
                    json.put("VALUE_SUFFIX", config.optString("valueSuffix", "]"));
                    // For CEF, the CEF fields are added and SEVERITY is replaced by cefSeverity,
                    // so the default of "110" does not appear for CEF profiles.
                    if (config.optString("version", null).equalsIgnoreCase("CEF")) {
                        json.put("CEF_VERSION", config.optString("cefVersion", null));
                        json.put("CEF_DEVICE_VENDOR", config.optString("cefDeviceVendor", null));
                        json.put("CEF_EVENT_DESCRIPTION", config.optString("cefEventDescription", null));
                        json.put("SEVERITY", config.optString("cefSeverity", null));
                        json.put("CEF_DEVICE_EVENT_CLASS_ID", config.optString("cefDeviceEventClassId", null));
                    }
                    syslogSettings.put(json);
                } else {
                    json.put("HOST", config.optString("HOST", ""));
                    json.put("PORT", config.optString("PORT", "8080"));
                    json.put("IS_ENABLED", config.optString("IS_ENABLED", null));
                    json.put("CONFIG_ID", config.optString("CONFIG_ID", null));
                    json.put("FORWARDER_NAME", config.optString("FORWARDER_NAME", null));
                    json.put("SSL_STATUS", config.optString("SSLEnabled", null));
                    json.put("POST_URL", config.optString("postURL", null));
                    splunkSettings.put(json);
                }
            }

            settings.put("SYSLOG_SETTINGS", syslogSettings);
            settings.put("SPLUNK_SETTINGS", splunkSettings);
            settings.put("IS_ENABLED", isEnabled);
            // The license check runs again here, even though init already ran it. IS_LICENSED is
            // true exactly when no message came back, and putOpt adds lSTATUS only when a message
            // exists.
            String licenseText = updateLicenseDetails();
            settings.put("IS_LICENSED", licenseText == null);
            settings.put("LICENSED_PRODUCT_NAME", LicenseManager.licenseName);
            settings.putOpt("lSTATUS", licenseText);
            settings.put("CEF_DEVICE_VERSION", CommonUtil.getProductVerion());

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.INFO, "LogForwardHandler :Error while fetching data from DB");

        }

        return settings;
    }

    public static JSONObject removeSettings(JSONObject params) {
        // Uses the default resource bundle for the status messages.
        return removeSettings(params, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Removes the config named by CONFIG_ID. The result carries sSTATUS on success or eSTATUS
     * otherwise. A missing or non-numeric CONFIG_ID makes getLong throw, which also ends in
     * eSTATUS.
     */
    public static JSONObject removeSettings(JSONObject params, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            boolean isRemoved = adslogForwardHandler.removeSyslogConfig(params.getLong("CONFIG_ID"));
            if (isRemoved) {
                status.put("sSTATUS", rb.getString("o365.admin.log_forwarder.remove_success"));
            } else {
                status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.remove_error"));
            }

        } catch (Exception e) {
            try {
                status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.remove_error"));
                logger.log(Level.INFO, e.getMessage(), e);
                logger.log(Level.INFO, "LogForwardHandler :Error while updating data to DB");
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }
        return status;
    }

    public static JSONObject updateSettings(JSONObject settings) {
        return updateSettings(settings, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Each of the two sections in the input either saves a profile, when it is enabled or has no
     * CONFIG_ID, or disables the existing profile by name. A disabled syslog profile is switched
     * off only after the Splunk section has run, while a disabled Splunk profile is switched off
     * at once. The global IS_ENABLED is handled last. Any exception leaves only eSTATUS in the
     * result, because sSTATUS is added only after every step has succeeded.
     */
    public static JSONObject updateSettings(JSONObject settings, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            String profileToDisable = null;
            if (settings.has("SYSLOG_SETTINGS")) {
                JSONObject syslogSettings = settings.getJSONObject("SYSLOG_SETTINGS");

                JSONObject config = new JSONObject();
                JSONObject params = new JSONObject();

                // CONFIG_ID is copied only when it is present and not null. Its absence marks a
                // new profile.
                if (syslogSettings.has("CONFIG_ID") && !syslogSettings.isNull("CONFIG_ID")) {
                    config.put("CONFIG_ID", syslogSettings.optString("CONFIG_ID", null));
                }

                // For example, IS_ENABLED=false with CONFIG_ID 5 disables the existing profile.
                // IS_ENABLED=false with no CONFIG_ID still saves a new profile, marked as not
                // enabled. A missing IS_ENABLED makes getBoolean throw.
                if (syslogSettings.getBoolean("IS_ENABLED") || !config.has("CONFIG_ID")) {
                    config.put("FORWARDER_NAME", syslogSettings.optString("FORWARDER_NAME", null));
                    config.put("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder");
                    config.put("TYPE", "syslog");
                    config.put("HOST", syslogSettings.optString("HOST", null));
                    config.put("PORT", syslogSettings.optString("PORT", null));
                    config.put("IS_DEFAULT", true);
                    config.put("IS_ENABLED", syslogSettings.getBoolean("IS_ENABLED"));
                    params.put("version", syslogSettings.optString("TYPE", null));
                    params.put("protocol", syslogSettings.optString("PROTOCOL", null));
                    params.put("severity", syslogSettings.optString("SEVERITY", "110"));
                    params.put("hostNameSeparator", syslogSettings.optString("HOST_NAME_SEPERATOR", ""));
                    params.put("keyPrefix", syslogSettings.optString("KEY_PREFIX", "["));
                    params.put("keyValueSeparator", syslogSettings.optString("KEY_VALUE_SEPERATOR", "="));
                    params.put("valueSuffix", syslogSettings.optString("VALUE_SUFFIX", "]"));
                    // For CEF, the screen's SEVERITY is stored as cefSeverity, and the plain
                    // severity key set just above is kept as well.
                    if (syslogSettings.optString("TYPE", null).equalsIgnoreCase("CEF")) {
                        params.put("cefVersion", syslogSettings.optString("CEF_VERSION", null));
                        params.put("cefDeviceVendor", syslogSettings.optString("CEF_DEVICE_VENDOR", null));
                        params.put("cefDeviceVersion", syslogSettings.optString("CEF_DEVICE_VERSION", null));
                        params.put("cefEventDescription", syslogSettings.optString("CEF_EVENT_DESCRIPTION", null));
                        params.put("cefSeverity", syslogSettings.optString("SEVERITY", null));
                        params.put("cefDeviceEventClassId", syslogSettings.optString("CEF_DEVICE_EVENT_CLASS_ID", null));
                    } else {
                        params.put("severity", syslogSettings.optString("SEVERITY", "110"));
                    }
                    config.put("PARAMS", params);
                    // UDP profiles are saved through setLogForwarderProfile, and every other
                    // protocol through setValidLogForwarderProfile.
                    if (params.optString("protocol", null).equalsIgnoreCase("udp")) {
                        adslogForwardHandler.setLogForwarderProfile(config);
                    } else {
                        adslogForwardHandler.setValidLogForwarderProfile(config);
                    }
                } else {
                    profileToDisable = syslogSettings.optString("FORWARDER_NAME", null);
                }

            }

            if (settings.has("SPLUNK_SETTINGS")) {
                JSONObject splunkSettings = settings.getJSONObject("SPLUNK_SETTINGS");

                JSONObject config = new JSONObject();
                JSONObject params = new JSONObject();
                if (splunkSettings.has("CONFIG_ID") && !splunkSettings.isNull("CONFIG_ID")) {
                    config.put("CONFIG_ID", splunkSettings.optString("CONFIG_ID", null));
                }

                if (splunkSettings.getBoolean("IS_ENABLED") || !config.has("CONFIG_ID")) {

                    config.put("FORWARDER_NAME", splunkSettings.optString("FORWARDER_NAME", null));
                    config.put("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SplunkForwarder");
                    config.put("TYPE", "splunk");
                    config.put("HOST", splunkSettings.optString("HOST", null));
                    config.put("PORT", splunkSettings.optString("PORT", null));
                    config.put("IS_DEFAULT", true);
                    config.put("IS_ENABLED", splunkSettings.getBoolean("IS_ENABLED"));
                    String postURL = "";
                    if (splunkSettings.getBoolean("SSL_STATUS")) {
                        postURL += "https://";
                    } else {
                        postURL += "http://";
                    }
                    postURL += splunkSettings.optString("HOST", null) + ":" + splunkSettings.optString("PORT", null) + "/services/collector/event";

                    params.put("postURL", postURL);
                    String authToken = splunkSettings.optString("AUTH_TOKEN", null);
                    // A missing or blank token throws before the profile is saved. The catch below
                    // reports it with the generic update_error text.
                    if (authToken == null || authToken.trim().isEmpty()) {
                        throw new Exception("AuthTokenNotFoundException");
                    }
                    params.put("authenticationToken", authToken);
                    params.put("SSLEnabled", splunkSettings.optString("SSL_STATUS", null));
                    config.put("PARAMS", params);
                    adslogForwardHandler.setValidLogForwarderProfile(config);
                } else {
                    // Unlike syslog, a disabled Splunk profile is switched off right away.
                    String[] splunkProfile = {splunkSettings.optString("FORWARDER_NAME", null)};
                    adslogForwardHandler.enableDisableProfiles(splunkProfile, false);
                }
            }

            // This applies the syslog disable that was deferred above, so it runs after the Splunk
            // section.
            if (profileToDisable != null) {
                String[] profile = {profileToDisable};
                adslogForwardHandler.enableDisableProfiles(profile, false);
            }

            // When IS_ENABLED is absent, the current flag is kept. false switches off every
            // profile in the set, and true starts the listener thread.
            if (settings.has("IS_ENABLED")) {
                isEnabled = settings.getBoolean("IS_ENABLED");
                if (!isEnabled) {
                    disableAllLogForwardProfiles();
                } else {
                    LogForwardListener logForwardThread = LogForwardListener.getInstance();
                    logForwardThread.startThread();
                }
            }
            status.put("sSTATUS", rb.getString("o365.admin.log_forwarder.update_success"));

            // Refreshing the names here lets later calls to disableAllLogForwardProfiles reach
            // profiles that this call has just created.
            getAllProfiles();
        } catch (Exception e) {
            try {
                // Only an exception whose message is HostNotFoundException gets its own text.
                // Every other failure gets the generic update_error text.
                if (e.getMessage().equalsIgnoreCase("HostNotFoundException")) {
                    status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.HostNotFoundError"));
                } else {
                    status.put("eSTATUS", rb.getString("o365.admin.log_forwarder.update_error"));
                }
                logger.log(Level.INFO, e.getMessage(), e);
                logger.log(Level.INFO, "LogForwardHandler :Error while updating data to DB");
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }
        return status;
    }

    /**
     * Does nothing for integrated products. Otherwise it disables every name gathered so far in
     * the profile set. It does not change isEnabled.
     */
    public static void disableAllLogForwardProfiles() {
        try {
            if (!ProductHandler.isIntegratedProduct) {
                String[] profile = profiles.toArray(new String[0]);
                adslogForwardHandler.enableDisableProfiles(profile, false);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * The message names its own date field through O365_EVENT_DATE_COLUMN, and that marker is
     * removed so it is not forwarded. When the named field is present, its millisecond value is
     * replaced by the UTC text and also kept under the name plus "InMillis". When it is absent,
     * the event time stays at 1.
     */
    public static void sendMessage(JSONObject message) {
        try {
            String category = message.optString("Workload", "Unified");
            String tenantName = message.optString("TenantName", null);

            String eventDateColumn = message.optString("O365_EVENT_DATE_COLUMN");
            message.remove("O365_EVENT_DATE_COLUMN");

            Long currentEventTime = 1L;

            if (message.has(eventDateColumn)) {
                currentEventTime = message.optLong(eventDateColumn);
                String formattedTime = sdfDate.format(currentEventTime);
                message.put(eventDateColumn, formattedTime);
                message.put(eventDateColumn + "InMillis", currentEventTime);
            }

            String key;
            // A Workload that is present but empty uses CmdletName in the key instead. For
            // example, CmdletName "Get-Item" with TenantName "t1" gives the key "Get-Item_t1". A
            // missing TenantName makes the key end in "null".
            if (category.equalsIgnoreCase("")) {
                key = message.optString("CmdletName", null)  + "_"  + tenantName;
            } else {
                key = category  + "_"  + tenantName;
            }

            Long lastEventTime;

            // The first event for a key gets a last time one less than its own, so it passes the
            // first check below. After that, the stored value is only ever raised. For example,
            // with 1000 stored, an event at 900 is skipped and 1000 is kept, while an event at
            // 1200 stores 1200 and may be sent.
            if (categoryVsTimestamp.has(key)) {
                lastEventTime = categoryVsTimestamp.optLong(key);
                if (currentEventTime > lastEventTime) {
                    categoryVsTimestamp.put(key, currentEventTime.toString());
                }
            } else {
                lastEventTime = currentEventTime - 1;
                categoryVsTimestamp.put(key, currentEventTime.toString());
            }

            Long lastSentTime;

            // Keys that have never been saved default to 1. An event without a date field keeps
            // the time 1, and since 1 > 1 is false it is never forwarded.
            if (categoryVsTimestampDB.has(key)) {
                lastSentTime = categoryVsTimestampDB.optLong(key);
            } else {
                lastSentTime = 1L;
            }

            // forward only events newer than the last saved timestamp for this category
            if (currentEventTime > lastEventTime && currentEventTime > lastSentTime) {
                // Forwards the modified message together with its millisecond time, which is the
                // same value stored in categoryVsTimestamp.
                LogForwarderAPI adsLogForwardAPI = LogForwarderAPI.getInstance();
                adsLogForwardAPI.sendMessage(message, currentEventTime);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Reads every row of the table into a map from key to milliseconds. If a row fails, the rows
     * read before it are still returned.
     */
    private static JSONObject getCategoryVsTimestamp() {

        JSONObject profileCategory = new JSONObject();
        try {
            DataObject obj = CommonUtil.getPersistence().get("O365LogForwarderCategoryvsTimestamp", (Criteria) null);

            Iterator iter = obj.getRows("O365LogForwarderCategoryvsTimestamp");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Timestamp time = (Timestamp) row.get("LAST_LOG_TIMESTAMP");
                profileCategory.put(row.get("AUDIT_PROFILE_CATEGORY").toString(), time.getTime());
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return profileCategory;
    }

    /**
     * Merges the in-memory times into the table. Keys already in the snapshot are updated only
     * when the new time is later, and unknown keys are added as new rows with generated values.
     * Updates are written before additions.
     */
    public static void saveCategoryVsTimestamp() {

        try {
            // The loop works on text copies, so puts that sendMessage makes to the static map
            // during the loop do not change what is iterated.
            JSONObject localCategoryVsTimestamp = new JSONObject(categoryVsTimestamp.toString());
            JSONObject DBCategoryVsTimestamp = new JSONObject(categoryVsTimestampDB.toString());

            Iterator<String> Jkeys = localCategoryVsTimestamp.keys();
            com.adventnet.persistence.DataObject updateObj = CommonUtil.getPersistence().get("O365LogForwarderCategoryvsTimestamp", (Criteria) null);
            com.adventnet.persistence.DataObject addObj = new WritableDataObject();

            while (Jkeys.hasNext()) {
                String key = Jkeys.next();

                if (DBCategoryVsTimestamp.has(key)) {
                    Long DBEventTime = DBCategoryVsTimestamp.optLong(key);
                    Long NewEventTime = localCategoryVsTimestamp.optLong(key);

                    if (NewEventTime > DBEventTime) {
                        Criteria c = new Criteria(Column.getColumn("O365LogForwarderCategoryvsTimestamp", "AUDIT_PROFILE_CATEGORY"), key, QueryConstants.EQUAL);

                        // The row is taken from the full table read above, which assumes the
                        // snapshot and the table still hold the same keys.
                        Row row = updateObj.getRow("O365LogForwarderCategoryvsTimestamp", c);

                        row.set("LAST_LOG_TIMESTAMP", new Timestamp(localCategoryVsTimestamp.optLong(key)));
                        updateObj.updateRow(row);
                    }

                } else {
                    Row row = new Row("O365LogForwarderCategoryvsTimestamp");
                    // Fills the row's generated column values before the key and time are set.
                    DataAccess.generateValues(row);
                    row.set("AUDIT_PROFILE_CATEGORY", key);
                    row.set("LAST_LOG_TIMESTAMP", new Timestamp(localCategoryVsTimestamp.optLong(key)));
                    addObj.addRow(row);
                }
            }

            CommonUtil.getPersistence().update(updateObj);
            CommonUtil.getPersistence().add(addObj);
            logger.log(Level.INFO, "LogForwardHandler :LogsCategory vs Timestamp saved successfully.");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            // This runs even when the write fails. Any times not saved are then dropped from
            // memory, and later comparisons for each key restart from the value stored in the
            // table.
            categoryVsTimestampDB = getCategoryVsTimestamp();
            categoryVsTimestamp = new JSONObject();
        }
    }
}
