/*
 * Reads and saves the admin product settings page. getSettings builds a flat JSON of every column
 * in the first ADSProductSettings row, plus values from product parameters, the disk-space
 * notifier, SSL and log retention. updateSettings calls getSettings first to capture the old
 * values and runs side effects only for settings that changed: logger levels, session timeout,
 * METrack, log retention, single sign-out, single console and custom SSO. It then writes request
 * parameters back into the same row and syncs subscribers if a sign-on setting was saved. Outcomes
 * are reported as a key in STATUS.
 */
package com.calvodex.ads.fw.onpremise.productsettings;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.appspane.AppsPaneHandler;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.notifications.impl.FreeSpaceNotifier;
import com.calvodex.ads.fw.onpremise.logretention.LogRetentionHandler;
import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.me.tools.zcutil.METrack;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductHandler {
  private static Logger logger = Logger.getLogger("ADSLogger");

  /**
   * Row values are stored with String.valueOf, so a null column becomes the text "null". Any
   * exception is printed, and the object filled so far is still returned.
   */
  public static JSONObject getSettings(HttpServletRequest request) {
    JSONObject productSettings = null;
    try {
      productSettings = new JSONObject();
      DataObject sharefolderDO = CommonUtil.getPersistence().get("ADSProductSettings", (Criteria) null);
      Row sfrow = sharefolderDO.getFirstRow("ADSProductSettings");
      List<String> columns = sfrow.getColumns();
      for (String col : columns) {
        productSettings.put(col, String.valueOf(sfrow.get(col)));
      }
      String singleStartupShutdown = CommonUtil.getProductParamValue("ENABLE_SINGLE_SHUTDOWN");
      productSettings.put("ENABLE_SINGLE_SHUTDOWN",singleStartupShutdown);
      productSettings.put("DISK_SPACE_ALERT", FreeSpaceNotifier.getTreshold());
      productSettings.put("KEYSTORE_ENCRYPTION", new SSLImpl().isKeystoreEncryptionEnabled());
      productSettings.put("ENABLE_LOG_RETENTION", CommonUtil.getProductParamValue("ENABLE_LOG_RETENTION"));
      productSettings.put("LOG_RETENTION_PERIOD", LogRetentionHandler.getLogRetentionPeriod());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return productSettings;
  }

  /**
   * STATUS keeps the success key unless a later step replaces it. An invalid retention period or a
   * failed sign-on save returns early, after earlier steps have already been applied and
   * persisted.
   */
  public static JSONObject updateSettings(HttpServletRequest request) {
    JSONObject result = new JSONObject();
    try {
      result.put("STATUS", "ads.admin.product_settings.successful_updated");

      // Old values must be read before the row is updated below, because every change check
      // compares against them; they are strings because getSettings stores each column through
      // String.valueOf.
      JSONObject existingProductSettings = getSettings(null);
      String oldLogSettings = (String) existingProductSettings.get("LOG_LEVEL");
      // The comparison ignores case, so a stored "debug" and a sent "DEBUG" count as unchanged.
      if (!oldLogSettings.equalsIgnoreCase(request.getParameter("LOG_LEVEL"))) {
        updateLoggerSettings(request);
      }

      String oldSessionTime = (String) existingProductSettings.get("SESSION_EXPIRY_TIME");
      if (!oldSessionTime.equalsIgnoreCase(request.getParameter("SESSION_EXPIRY_TIME"))) {
        new XMLHandler("web.xml").updateSessionSettings(request);
      }

      String oldMeTrack = (String) existingProductSettings.get("ENABLE_METRACK");
      if (!oldMeTrack.equalsIgnoreCase(request.getParameter("ENABLE_METRACK"))) {
        updateMeTrack(request);
      }
      // The disk alert is applied on every save. A missing or non-numeric value makes parseLong
      // throw, which ends in the catch with the failure status.
      FreeSpaceNotifier.updateDiskSpaceConfiguration(Long.parseLong(request.getParameter("DISK_SPACE_ALERT")));

      DataObject symParamDO = CommonUtil.getPersistence().get("ADSProductSettings", (Criteria) null);
      if (!symParamDO.isEmpty()) {
        Row symParamRow = symParamDO.getFirstRow("ADSProductSettings");
        List<String> columns = symParamRow.getColumns();
        for (String col : columns) {
          // Only columns present in the request are overwritten, each converted to that column's
          // declared type; the rest keep their stored values.
          if (request.getParameter(col) != null) {
            symParamRow.set(col, MetaDataUtil.convert(request.getParameter(col), symParamRow.getColumnType(col)));
          }
        }
        symParamDO.updateRow(symParamRow);
        CommonUtil.getPersistence().update(symParamDO);
      }

      String singleShutdown = request.getParameter("ENABLE_SINGLE_SHUTDOWN");
      Long productId = CommonUtil.getProductId();
      CommonUtil.setProductParamValue(productId.toString(), "ENABLE_SINGLE_SHUTDOWN", singleShutdown);

      String logRetention = request.getParameter("ENABLE_LOG_RETENTION");
      // optBoolean on the stored string and parseBoolean on the request (null gives false) decide
      // whether the retention schedule is toggled.
      if (existingProductSettings.optBoolean("ENABLE_LOG_RETENTION") != Boolean.parseBoolean(logRetention)) {
        LogRetentionHandler.enableDisableSchedule(Boolean.parseBoolean(logRetention));
      }
      int logRetentionPeriod = Integer.parseInt(request.getParameter("LOG_RETENTION_PERIOD"));
      if (Boolean.parseBoolean(logRetention)) {
        if (existingProductSettings.optInt("LOG_RETENTION_PERIOD") != logRetentionPeriod) {
          if (logRetentionPeriod < 1 || logRetentionPeriod > 365) {
            result.put("STATUS", "ads.admin.product_settings.invalid_log_retention_period");
            return result;
          }
          // The period arrives in days and is passed on in hours, so 30 becomes 720. It is checked
          // only when retention is enabled and the value changed; 0 or 366 returns the invalid
          // status.
          int retentionPeriod = logRetentionPeriod * 24;
          LogRetentionHandler.updateLogRetentionPeriod(String.valueOf(retentionPeriod));
        }
      }

      /**
       * Single sign out and Single console
       */

      String isSingleSignOutEnabled = request.getParameter("ENABLE_SINGLE_SIGNOUT");
      boolean singleSignOutEnabled = isSingleSignOutEnabled.equalsIgnoreCase("true");
      boolean showSingleSignOn = CommonUtil.getProductParamValue("SHOW_SINGLE_SIGNON") != null && CommonUtil.getProductParamValue("SHOW_SINGLE_SIGNON").equalsIgnoreCase("true");
      String isSingleConsoleEnabled = request.getParameter("ENABLE_SINGLE_CONSOLE");
      // Stored centralized values are normalized to "true" or "false", so null or any other text
      // compares as false.
      String isSingleConsoleEnabledFromdb = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE")) ? "true" : "false";
      String isCustomSSOEnabled = "";
      String isCustomSSOEnabledFromdb = "";
      if (showSingleSignOn) {
        isCustomSSOEnabled = request.getParameter("ENABLE_SINGLE_SIGNON");
        isCustomSSOEnabledFromdb = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("CUSTOM_SSO")) ? "true" : "false";
      }
      boolean ssOutSaved = false;
      boolean consoleSaved = false;
      boolean ssoSaved = false;
      // Saves run in the order sign-out, console, custom SSO, and custom SSO is considered only
      // when SHOW_SINGLE_SIGNON is true. A failed save returns its own status and leaves earlier
      // saves in place.
      if (singleSignOutEnabled != SSOutHandler.isSSOutEnabled()) {
        if (SSOutHandler.saveSSOut("SINGLE_SIGNOUT", isSingleSignOutEnabled)) {
          ssOutSaved = true;
        }else{
          result.put("STATUS", "ads.admin.product_settings.single_sign_out_not_updated");
          return result;
        }
      }
      if (!isSingleConsoleEnabledFromdb.equalsIgnoreCase(isSingleConsoleEnabled)) {
        if (AppsPaneHandler.saveSingleConsole(isSingleConsoleEnabled)) {
          consoleSaved = true;
        }else{
          result.put("STATUS", "ads.admin.product_settings.single_console_not_updated");
          return result;
        }
      }

      if (showSingleSignOn && !isCustomSSOEnabledFromdb.equalsIgnoreCase(isCustomSSOEnabled)) {
        if (CommonUtil.setCentralizedSettings("CUSTOM_SSO", isCustomSSOEnabled)) {
          ssoSaved = true;
        }else{
          result.put("STATUS", "ads.admin.product_settings.single_sign_on_not_updated");
          return result;
        }
      }
      // Subscribers are synced only when a sign-on setting was actually saved. Each sync entry
      // carrying EXCEPTION goes into SYNC_STATUS.
      if (ssOutSaved || consoleSaved || ssoSaved) {
        JSONArray syncResult = DBSynchronizer.syncWithSubscribers(new JSONObject());
        JSONArray failedDetails = new JSONArray();
        for (int i = 0; i < syncResult.length(); i++) {
          JSONObject syncstatus = syncResult.getJSONObject(i);
          if (syncstatus.has("EXCEPTION")) {
            failedDetails.put(syncstatus);
          }
        }
        if (failedDetails.length() > 0) {
          // The combined failure key is used only when all three were saved; any other mix gets
          // the generic sync failure key.
          if (consoleSaved && ssOutSaved && ssoSaved) {
            result.put("STATUS", "ads.admin.product_settings.single_sign_out_and_single_console_sync_failure"); // No I18N
          } else {
            result.put("STATUS", "ads.admin.product_settings.sync_failure"); // No I18N
          }
          result.put("SYNC_STATUS", failedDetails);
        }
      }
    } catch (Exception e) {
      // Any exception, parse failures included, replaces STATUS with plain text rather than a key.
      e.printStackTrace();
      result.put("STATUS", "Failed to save the settings"); // No I18N
    }
    return result;
  }

  public static void updateLoggerSettings(HttpServletRequest request) {
    logger.log(Level.INFO, "changing the logger level");
    List loggerNames = new ArrayList();
    loggerNames.add("ADSLogger");
    loggerNames.add("ADSLayoutLogger");
    loggerNames.add("ADSDBSyncLogger");
    // DEBUG maps to Level ALL and every other value maps to INFO; the same level is applied to
    // each of the three named loggers.
    String logLevel = ((request.getParameter("LOG_LEVEL").equalsIgnoreCase("DEBUG")) ? "ALL" : "INFO");
    try {
      logger.log(Level.INFO, "LoggerNames are: " + loggerNames);
      logger.log(Level.ALL, "LoggerNames are: " + loggerNames);

      if (loggerNames != null) {
        Level l = Level.parse(logLevel);
        int lsize = loggerNames.size();
        for (int i = 0; i < lsize; i++) {
          String loggerName = (String) loggerNames.get(i);
          LoggerUtil.setLoggerLevel(loggerName, l, true);
        }
      }
    } catch (Exception exp) {
      logger.log(Level.INFO, "Error while setting the log level");
      exp.printStackTrace();
    }
  }

  public static void updateMeTrack(HttpServletRequest request) {
    // Finds the METrack schedule by name, enables or disables it, then switches METrack itself to
    // match; errors are only printed.
    boolean enableMeTrack = (request.getParameter("ENABLE_METRACK").equalsIgnoreCase("true")) ? true : false;
    try {
      long sIDMETrack = PersistenceUtil.getIDByNameForSchedule("METrack");
      com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.enableDisableSchedule(new JSONArray().put(sIDMETrack), enableMeTrack);
      if (enableMeTrack) {
        METrack.enable();
      } else {
        METrack.disable();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
