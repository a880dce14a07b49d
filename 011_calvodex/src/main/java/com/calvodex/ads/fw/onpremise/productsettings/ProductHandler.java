/*
 * Reads and writes product-wide admin settings. getSettings builds one JSON object from the single
 * ADSProductSettings row, with every value turned into a string, plus product parameters, the
 * disk-space threshold, the keystore encryption flag and the log retention values. updateSettings
 * takes that snapshot first and applies only the request parameters that are present or changed:
 * to loggers, session config, tracking, disk alert, the settings row, log retention, single
 * sign-out, single console and custom SSO. Only after sign-out, console or SSO saves does it sync
 * with subscribers. It reports the outcome as an i18n key in STATUS and returns at the first
 * failing save, leaving any earlier changes applied.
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

public class ProductHandler
{

    /**
     * Shared "ADSLogger" logger; updateLoggerSettings includes the same name, so changing the
     * level also changes what this class logs.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * The request argument is not read. If an exception is thrown partway, the caller gets the
     * object as filled so far rather than null, because it is created before anything can fail.
     */
    public static JSONObject getSettings(HttpServletRequest request)
    {
        JSONObject productSettings=null;
        try
        {
            productSettings=new JSONObject();
            DataObject sharefolderDO=CommonUtil.getPersistence().get("ADSProductSettings", (Criteria)null);
            // With no row in the table, only the keys added after this block are returned.
            if(!sharefolderDO.isEmpty())
            {
                Row sfrow = sharefolderDO.getFirstRow("ADSProductSettings");
                List<String> columns = sfrow.getColumns();
                for(String col : columns)
                {
                    // Each column is stored through String.valueOf, so a null column becomes the
                    // text "null". updateSettings relies on these being strings when it casts
                    // them.
                    productSettings.put(col,String.valueOf(sfrow.get(col)));
                }
            }
            String singleStartupShutdown = CommonUtil.getProductParamValue("ENABLE_SINGLE_SHUTDOWN");
            productSettings.put("ENABLE_SINGLE_SHUTDOWN",singleStartupShutdown);
            // These keys are put after the row columns, so they replace any column with the same
            // name.
            productSettings.put("DISK_SPACE_ALERT",FreeSpaceNotifier.getTreshold());
            productSettings.put("KEYSTORE_ENCRYPTION",new SSLImpl().isKeystoreEncryptionEnabled() );
            productSettings.put("ENABLE_LOG_RETENTION", CommonUtil.getProductParamValue("ENABLE_LOG_RETENTION"));
            productSettings.put("LOG_RETENTION_PERIOD", LogRetentionHandler.getLogRetentionPeriod());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return productSettings;
    }

    /**
     * The request supplies new values by parameter name. A parameter that is absent leaves its
     * setting alone.
     */
    public static JSONObject updateSettings(HttpServletRequest request)
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("STATUS", "ads.admin.product_settings.successful_updated");
            // The snapshot is taken before any write, so every later comparison sees the values as
            // they were before this call.
            JSONObject existingProductSettings = getSettings(null);
            if(!existingProductSettings.isEmpty())
            {
                // Compares case-insensitively, so a stored "INFO" with a requested "info" is not
                // treated as a change.
                if(existingProductSettings.has("LOG_LEVEL") && request.getParameter("LOG_LEVEL") != null && !((String)existingProductSettings.get("LOG_LEVEL")).equalsIgnoreCase(request.getParameter("LOG_LEVEL")))
                {
                    updateLoggerSettings(request);
                }
                if(existingProductSettings.has("SESSION_EXPIRY_TIME") && request.getParameter("SESSION_EXPIRY_TIME") != null && !((String)existingProductSettings.get("SESSION_EXPIRY_TIME")).equalsIgnoreCase(request.getParameter("SESSION_EXPIRY_TIME")))
                {
                    new XMLHandler("web.xml").updateSessionSettings(request);
                }
                if(existingProductSettings.has("ENABLE_METRACK") && request.getParameter("ENABLE_METRACK") != null && !((String)existingProductSettings.get("ENABLE_METRACK")).equalsIgnoreCase(request.getParameter("ENABLE_METRACK")))
                {
                    updateMeTrack(request);
                }
            }
            // The value must parse as a long. Otherwise NumberFormatException reaches the catch
            // below and the generic failure status is returned.
            if(request.getParameter("DISK_SPACE_ALERT") != null) {
                FreeSpaceNotifier.updateDiskSpaceConfiguration(Long.parseLong(request.getParameter("DISK_SPACE_ALERT")));
            }
            boolean hasChangeinProductSettings = false;
            DataObject symParamDO=CommonUtil.getPersistence().get("ADSProductSettings", (Criteria)null);
            if(!symParamDO.isEmpty())
            {
                Row symParamRow = symParamDO.getFirstRow("ADSProductSettings");
                List<String> columns = symParamRow.getColumns();
                // Every column that has a request parameter is overwritten, even with its current
                // value. MetaDataUtil.convert turns the text into the column's declared type.
                for(String col : columns)
                {
                    if(request.getParameter(col) != null)
                    {
                        hasChangeinProductSettings = true;
                        symParamRow.set(col, MetaDataUtil.convert(request.getParameter(col),symParamRow.getColumnType(col)));
                    }
                }
                // The row is written back only when at least one column was supplied.
                if(hasChangeinProductSettings)
                {
                    symParamDO.updateRow(symParamRow);
                    CommonUtil.getPersistence().update(symParamDO);
                }
            }
            String singleShutdown = request.getParameter("ENABLE_SINGLE_SHUTDOWN");
            Long productId = CommonUtil.getProductId();
            if(singleShutdown != null)
            {
                CommonUtil.setProductParamValue(productId.toString(), "ENABLE_SINGLE_SHUTDOWN", singleShutdown);
            }
            String logRetention = request.getParameter("ENABLE_LOG_RETENTION");
            // The schedule is toggled only when the requested flag differs from the stored one. A
            // missing stored key reads as false.
            if(logRetention != null && existingProductSettings.optBoolean("ENABLE_LOG_RETENTION") != Boolean.parseBoolean(logRetention))
            {
                LogRetentionHandler.enableDisableSchedule(Boolean.parseBoolean(logRetention));
            }
            if(logRetention != null && Boolean.parseBoolean(logRetention))
            {
                // LOG_RETENTION_PERIOD must be present and numeric whenever retention is enabled.
                // A missing value makes parseInt throw, which the catch below turns into the
                // generic failure status.
                int logRetentionPeriod = Integer.parseInt(request.getParameter("LOG_RETENTION_PERIOD"));
                if(existingProductSettings.optInt("LOG_RETENTION_PERIOD") != logRetentionPeriod)
                {
                    // The 1 to 365 range is enforced only when the period differs from the stored
                    // value. For example, 30 is accepted and becomes 720 below, while 400 returns
                    // the invalid-period status.
                    if(logRetentionPeriod < 1 || logRetentionPeriod > 365)
                    {
                        result.put("STATUS", "ads.admin.product_settings.invalid_log_retention_period");
                        return result;
                    }
                    // the period is given in days and stored in hours
                    int retentionPeriod = logRetentionPeriod * 24;
                    LogRetentionHandler.updateLogRetentionPeriod(String.valueOf(retentionPeriod));
                }
            }
            String isSingleSignOutEnabled=request.getParameter("ENABLE_SINGLE_SIGNOUT");
            boolean singleSignOutEnabled="true".equalsIgnoreCase(isSingleSignOutEnabled);
            boolean showSingleSignOn=CommonUtil.getProductParamValue("SHOW_SINGLE_SIGNON")!= null && CommonUtil.getProductParamValue("SHOW_SINGLE_SIGNON").equalsIgnoreCase("true");

            String isSingleConsoleEnabled=request.getParameter("ENABLE_SINGLE_CONSOLE");
            String isSingleConsoleEnabledFromdb= ("true").equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE")) ? "true" : "false";

            String isCustomSSOEnabled="";
            String isCustomSSOEnabledFromdb="";
            // Custom SSO is only considered when the product parameter SHOW_SINGLE_SIGNON is
            // "true". Otherwise both strings stay empty and the SSO step is skipped.
            if(showSingleSignOn && request.getParameter("ENABLE_SINGLE_SIGNON")!=null)
            {
                isCustomSSOEnabled=request.getParameter("ENABLE_SINGLE_SIGNON");
                isCustomSSOEnabledFromdb= ("true").equalsIgnoreCase(CommonUtil.getCentralizedSettings("CUSTOM_SSO"))? "true":"false";
            }

            // These flags record which of the three centralized saves actually happened. They
            // decide whether a subscriber sync runs and which failure key is reported.
            boolean ssOutSaved=false;
            boolean consoleSaved=false;
            boolean ssoSaved=false;

            if(request.getParameter("ENABLE_SINGLE_SIGNOUT")!= null && singleSignOutEnabled!= SSOutHandler.isSSOutEnabled())
            {
                // A failed save returns immediately. Changes already applied above, such as the
                // settings row or log retention, are not undone.
                if(!SSOutHandler.saveSSOut("SINGLE_SIGNOUT" ,isSingleSignOutEnabled))
                {
                    result.put("STATUS", "ads.admin.product_settings.single_sign_out_not_updated");
                    return result;
                }
                else
                {
                    ssOutSaved=true;
                }
            }

            if(isSingleConsoleEnabled !=null && !isSingleConsoleEnabledFromdb.equalsIgnoreCase(isSingleConsoleEnabled))
            {
                if(!AppsPaneHandler.saveSingleConsole(isSingleConsoleEnabled))
                {
                    result.put("STATUS", "ads.admin.product_settings.single_console_not_updated");
                    return result;
                }
                else
                {
                    consoleSaved=true;
                }
            }

            if(showSingleSignOn && request.getParameter("ENABLE_SINGLE_SIGNON")!=null && !isCustomSSOEnabledFromdb.equalsIgnoreCase(isCustomSSOEnabled))
            {
                if(!CommonUtil.setCentralizedSettings("CUSTOM_SSO", isCustomSSOEnabled))
                {
                    result.put("STATUS", "ads.admin.product_settings.single_sign_on_not_updated");
                    return result;
                }
                else
                {
                    ssoSaved=true;
                }
            }

            if(ssOutSaved || consoleSaved || ssoSaved)
            {
                // Each entry in the sync result describes one subscriber. An entry carrying an
                // EXCEPTION key counts as a failure.
                JSONArray syncResult = DBSynchronizer.syncWithSubscribers(new JSONObject());
                JSONArray failedDetails = new JSONArray();
                for(int i=0; i<syncResult.length();i++){
                    JSONObject syncstatus = syncResult.getJSONObject(i);
                    if(syncstatus.has("EXCEPTION")){
                        failedDetails.put(syncstatus);
                    }
                }

                // only report failures of activated products
                JSONArray filteredArray = new JSONArray();
                for(int i=0;i<failedDetails.length();i++)
                {

                    JSONObject obj=failedDetails.getJSONObject(i);

                    // The failed entry's PRODUCT_NAME is looked up as a DISPLAY_NAME to find the
                    // product id.
                    long productIdValue = (Long)CommonUtil.getADSProductDetails("DISPLAY_NAME",obj.getString("PRODUCT_NAME")).get("PRODUCT_ID");
                    if(CommonUtil.isProductActivated(productIdValue))
                    {
                        filteredArray.put(failedDetails.get(i));
                    }
                }

                if(filteredArray.length() > 0)
                {
                    // The combined failure key is used only when all three saves happened. Any
                    // other combination reports the generic sync failure.
                    if(consoleSaved && ssOutSaved && ssoSaved)
                    {
                        result.put("STATUS", "ads.admin.product_settings.single_sign_out_and_single_console_sync_failure");
                    }
                    else
                    {
                        result.put("STATUS", "ads.admin.product_settings.sync_failure");
                    }
                    result.put("SYNC_STATUS",filteredArray);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Unlike the other statuses, this is plain text rather than an i18n key.
            result.put("STATUS", "Failed to save the settings"); // No I18N
        }
        return result;
    }

    /**
     * Callers must pass a non-null LOG_LEVEL, because it is read outside the try. "DEBUG" in any
     * case maps to ALL and every other value maps to INFO, and the chosen level is applied to the
     * three loggers listed below.
     */
    public static void updateLoggerSettings(HttpServletRequest request)
    {
        logger.log(Level.INFO, "changing the logger level");
        List loggerNames = new ArrayList<>();
        loggerNames.add("ADSLogger");
        loggerNames.add("ADSLayoutLogger");
        loggerNames.add("ADSDBSyncLogger");
        String logLevel = (request.getParameter("LOG_LEVEL").equalsIgnoreCase("DEBUG")?"ALL":"INFO");

        try
        {
            logger.log(Level.INFO, "LoggerNames are: " + loggerNames);
            // This message is emitted only when ADSLogger is already at level ALL, so it shows
            // which level was in force before the change.
            logger.log(Level.ALL, "LoggerNames are: " + loggerNames);

            if(loggerNames != null)
            {
                Level l = Level.parse(logLevel);
                int lsize = loggerNames.size();
                for(int i = 0;i<lsize;i++){
                    String loggerName = (String) loggerNames.get(i);

                    LoggerUtil.setLoggerLevel(loggerName, l, true);
                }
            }
        }
        catch(Exception exp)
        {
           logger.log(Level.INFO, "Error while setting the log level");
           exp.printStackTrace();
        }
    }

    /**
     * Callers must pass a non-null ENABLE_METRACK, because it is read outside the try. Only
     * "true", in any case, enables the feature. The schedule named "METrack" and the tracker
     * itself are switched together, and errors are printed rather than reported to the caller.
     */
    public static void updateMeTrack(HttpServletRequest request){
        boolean enableMeTrack = request.getParameter("ENABLE_METRACK").equalsIgnoreCase("true");
        try{
            long sIDMETrack = PersistenceUtil.getIDByNameForSchedule("METrack");
            CommonUtil.enableDisableScheduler(sIDMETrack,enableMeTrack);
            if(enableMeTrack)
                METrack.enable();
            else
                METrack.disable();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
