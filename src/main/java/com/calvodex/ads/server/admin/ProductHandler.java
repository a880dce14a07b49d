/*
 * Reads and updates product-wide server settings: connection settings from server.xml merged with
 * the first ADSProductSettings row, plus ports, SSL, log level, session timeout and the METrack
 * schedule. updateSettings compares submitted values with getSettings and runs only the side
 * effects whose values changed. It then writes every matching request parameter into the
 * ADSProductSettings row. It returns an i18n message key for the admin UI.
 */
package com.calvodex.ads.server.admin;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.server.metrack.METrackHandler;
import com.calvodex.ads.fw.util.XMLHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ProductHandler {
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    /**
     * Starts from server.xml connection settings and overlays each ADSProductSettings column as a
     * string, so a null column becomes "null". Returns null if reading server.xml fails, or a
     * partial object if the table read fails; the request is not read.
     */
    public static JSONObject getSettings(HttpServletRequest request) {
        JSONObject productSettings = null;
        try {
            productSettings = (new XMLHandler("server.xml")).getConnectionSettings();
            DataObject sharefolderDO = CommonUtil.getPersistence().get("ADSProductSettings",(Criteria)null);
            Row sfrow = sharefolderDO.getFirstRow("ADSProductSettings");
            List<String> columns = sfrow.getColumns();
            for(String col : columns){
                productSettings.put(col, String.valueOf(sfrow.get(col)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productSettings;
    }

    public static String updateSettings(HttpServletRequest request) {
        try {
            String ssl = request.getParameter("SSL");
            // All four port parameters must be integers, else parseInt throws and the method
            // rethrows as RuntimeException.
            int old_https = Integer.parseInt(request.getParameter("OLD_HTTPS"));
            int https = Integer.parseInt(request.getParameter("HTTPS")); 
            int old_http = Integer.parseInt(request.getParameter("OLD_HTTP"));
            int http = Integer.parseInt(request.getParameter("HTTP"));

            JSONObject existingProductSettings = ProductHandler.getSettings(null);
            String oldSSL = (String) existingProductSettings.get("SSL");
            
           // Connection files are rewritten only when the SSL mode changed or the active
           // protocol's port changed; e.g. SSL=TRUE with only HTTP changed skips this block.
           if(!oldSSL.equalsIgnoreCase(ssl) ||
               (ssl.equalsIgnoreCase("FALSE") && (http!=old_http)) || (ssl.equalsIgnoreCase("TRUE") && (https!=old_https))) {
                
                //check proper ports
                if(ssl.equalsIgnoreCase("FALSE") && (http!=old_http)) {
                    // A changed HTTP port must be free when running without SSL.
                    if(!PersistenceUtil.isPortFree(http)) {
                        return "ads.admin.product_settings.connection.select_protocol.http_used";
                    }
                } 
                
                // With SSL on, the HTTPS port must be free and differ from the HTTP port, checked
                // even if only the SSL mode changed.
                if((ssl.equalsIgnoreCase("TRUE") && !PersistenceUtil.isPortFree(https)) || 
                        ((ssl.equalsIgnoreCase("TRUE")) && (https==http))) {
                    return "ads.admin.product_settings.connection.select_protocol.https_used";
                }
                
                (new XMLHandler("server.xml")).updateConnectionSettings(request);
                (new XMLHandler("web.xml")).updateConfidential(request);
            }
            
            // Each stored value must exist, since equalsIgnoreCase is called on it; a missing
            // request parameter compares as changed.
            String oldLogSettings = (String) existingProductSettings.get("LOG_LEVEL");
            if(!oldLogSettings.equalsIgnoreCase(request.getParameter("LOG_LEVEL"))) {
                ProductHandler.updateLoggerSettings(request);
            }            
            String oldSessionTime = (String) existingProductSettings.get("SESSION_EXPIRY_TIME");
            if(!oldSessionTime.equalsIgnoreCase(request.getParameter("SESSION_EXPIRY_TIME"))) {
                (new XMLHandler("web.xml")).updateSessionSettings(request);
            }
            String oldMeTrack = (String) existingProductSettings.get("ENABLE_METRACK");
            if(!oldMeTrack.equalsIgnoreCase(request.getParameter("ENABLE_METRACK"))) {
                ProductHandler.updateMeTrack(request);
            }
            
            // Every column with a matching request parameter is written, changed or not, after the
            // side effects above.
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSProductSettings",(Criteria)null);
            if(!symParamDO.isEmpty()){
                Row symParamRow = symParamDO.getFirstRow("ADSProductSettings");
                List<String> columns = symParamRow.getColumns();
                for(String col : columns){
                    if(request.getParameter(col)!=null){
                        symParamRow.set(col, MetaDataUtil.convert(request.getParameter(col),symParamRow.getColumnType(col)));
                    }
                }
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }                        
        } catch (Exception e ) {
            e.printStackTrace();
            // Rethrown so callers see the failure instead of the success key; side effects applied
            // before the failure stay applied.
            throw new RuntimeException(e);
        }
        
        return "ads.admin.product_settings.successful_updated";
    }   
    
    /**
     * DEBUG (case ignored) maps to Level ALL and any other value to INFO, applied to the three
     * listed loggers through LoggerUtil.setLoggerLevel.
     */
    public static void updateLoggerSettings(HttpServletRequest request) {
        logger.log(Level.INFO, "changing the logger level");
        List loggerNames = new ArrayList();
        loggerNames.add("ADSLogger");
        loggerNames.add("ADSLayoutLogger");
        loggerNames.add("ADSDBSyncLogger");
        String logLevel = (request.getParameter("LOG_LEVEL").equalsIgnoreCase("DEBUG")) ? "ALL" : "INFO";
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
    
    /**
     * Any ENABLE_METRACK value other than "true" (case ignored) disables the schedule found by the
     * name METrack; a missing parameter throws before the try.
     */
    public static void updateMeTrack(HttpServletRequest request){
        boolean enableMeTrack = request.getParameter("ENABLE_METRACK").equalsIgnoreCase("true");
        try{
            long sIDMETrack = com.adventnet.taskengine.util.PersistenceUtil.getIDByNameForSchedule("METrack");
            if(enableMeTrack){
                METrackHandler.enableScheduler(sIDMETrack);
            }else{
                METrackHandler.disableScheduler(sIDMETrack);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
