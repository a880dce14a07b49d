/*
 * Servlet-facing entry points for database restore, served from a single lazily created instance.
 * Each method reads one request parameter plus the user's date-time format, delegates to
 * RestoreDBHandler and writes the handler's JSONObject to the response through CommonUtil. Each
 * returns null, and exceptions are logged at INFO rather than turned into an error response.
 */
package com.calvodex.ads.fw.db.restore;

import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RestoreDBAPI {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile RestoreDBAPI instance = null;

    private RestoreDBAPI() {
    }

    public static RestoreDBAPI getInstance() {
        if (instance == null) {
            synchronized (RestoreDBAPI.class) {
                if (instance == null) {
                    instance = new RestoreDBAPI();
                }
            }
        }
        return instance;
    }

    public String getRestoreHistory(HttpServletRequest request, HttpServletResponse response) {
        try {
            String tagName = request.getParameter("TAG_NAME");
            JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
            // Without TAG_NAME the history of every product is returned; with it, the tag is first
            // mapped to a product id.
            if (tagName == null) {
                JSONObject restoreHistory = RestoreDBHandler.getAllRestoreHistory(dateFormat);
                CommonUtil.setResponseJSON(response, restoreHistory.toString());
            } else {
                JSONObject restoreHistory = RestoreDBHandler.getRestoreHistory(CommonUtil.getProductIdByTagName(tagName), dateFormat);
                CommonUtil.setResponseJSON(response, restoreHistory.toString());
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return null;
    }

    public String retrieveBackup(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A missing or malformed RETRIEVE_BACKUP_PARAMS makes this parse throw, so nothing is
            // written to the response and only the log records it.
            JSONObject params = new JSONObject(request.getParameter("RETRIEVE_BACKUP_PARAMS"));
            JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
            JSONObject backupData = RestoreDBHandler.retrieveBackup(params, dateFormat);
            CommonUtil.setResponseJSON(response, backupData.toString());
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return null;
    }

    public String restoreBackup(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(request.getParameter("RESTORE_BACKUP_PARAMS"));
            JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
            JSONObject result = RestoreDBHandler.restoreBackup(params, dateFormat);
            CommonUtil.setResponseJSON(response, result.toString());
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return null;
    }
}
