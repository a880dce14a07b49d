/*
 * Handles the file tamper detection HTTP actions. Each method reads request parameters, delegates
 * to FileTamperDetectionUtil, and writes a JSON body through CommonUtil.setResponseJSON. Success
 * is reported under the "sSTATUS" key and failure under "eSTATUS" as an i18n key. Every handler
 * returns null. Any exception is logged at INFO and swallowed, so a failed call writes no JSON
 * body at all. A single shared instance is created lazily through getInstance.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class FileTamperDetectionAPI {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * volatile makes the double-checked locking in getInstance work: another thread cannot see a
     * reference to a half-built instance.
     */
    private static volatile FileTamperDetectionAPI instance = null;

    public static FileTamperDetectionAPI getInstance() {
        // The first check avoids taking the lock once the instance exists. The second check inside
        // the lock stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (FileTamperDetectionAPI.class) {
                if (instance == null) {
                    instance = new FileTamperDetectionAPI();
                }
            }
        }
        return instance;
    }

    private FileTamperDetectionAPI() {
    }

    public String getFileTamperDetectionDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The user's date-time format and the client IP are passed down together with the
            // request for details.
            JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
            String reqAddr = CommonUtil.getClientIp(request);
            JSONObject fileTamperDetectionDetails = FileTamperDetectionUtil.getFileTamperDetectionDetails(dateFormat, reqAddr);
            CommonUtil.setResponseJSON(response, fileTamperDetectionDetails.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String instantScan(HttpServletRequest request, HttpServletResponse response) {
        try {
            FileTamperDetectionUtil.instantScan();
            JSONObject scanStatus = new JSONObject();
            // "Success" is written only when instantScan returns without throwing.
            scanStatus.put("sSTATUS", "Success");
            CommonUtil.setResponseJSON(response, scanStatus.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String retrieveFileData(HttpServletRequest request, HttpServletResponse response) {
        try {
            // RETRIEVE_TABLE_PARAMS must hold a JSON object string. A missing or malformed value
            // throws before the lookup, so nothing is written.
            JSONObject params = new JSONObject(request.getParameter("RETRIEVE_TABLE_PARAMS"));
            JSONObject tableData = FileTamperDetectionUtil.retrieveFileData(params);
            CommonUtil.setResponseJSON(response, tableData.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String includeForScan(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A non-numeric or missing FILE_ID throws during parsing, and that exception is caught
            // below.
            Long fileId = Long.parseLong(request.getParameter("FILE_ID"));
            String includeStatus = FileTamperDetectionUtil.includeForScan(fileId);
            JSONObject status = new JSONObject();
            // The comparison ignores case. Any status other than "Success" is replaced by a fixed
            // failure i18n key rather than passed through.
            if (includeStatus.equalsIgnoreCase("Success")) {
                status.put("sSTATUS", includeStatus);
            } else {
                status.put("eSTATUS", "ads.admin.product_settings.file_tamper_detection.status.failure.include_scan");
            }
            CommonUtil.setResponseJSON(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String restrictFileExecution(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long fileId = Long.parseLong(request.getParameter("FILE_ID"));
            String restrictStatus = FileTamperDetectionUtil.restrictFileExecution(fileId);
            JSONObject status = new JSONObject();
            if (restrictStatus.equalsIgnoreCase("Success")) {
                status.put("sSTATUS", restrictStatus);
            } else {
                status.put("eSTATUS", "ads.admin.product_settings.file_tamper_detection.status.failure.restrict_execution");
            }
            CommonUtil.setResponseJSON(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String restrictExternalAccess(HttpServletRequest request, HttpServletResponse response) {
        try {
            // true is always passed from this handler. There is no else branch, so a non-success
            // status produces an empty "{}" object.
            String restrictStatus = FileTamperDetectionUtil.restrictExternalAccess(true);
            JSONObject status = new JSONObject();
            if (restrictStatus.equalsIgnoreCase("Success")) {
                status.put("sSTATUS", restrictStatus);
            }
            CommonUtil.setResponseJSON(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }
    
    public String getScanSchedulerSettings(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
            JSONObject scanSchedulerDetails = FileTamperDetectionUtil.getScanSchedulerSettings(dateFormat);
            CommonUtil.setResponseJSON(response, scanSchedulerDetails.toString());
        }catch(Exception e){logger.log(Level.INFO, " ", e);}
        return null;
    }

    public String updateScanSchedulerSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The whole request is converted into the settings JSON, so the field names come
            // straight from request parameter names.
            JSONObject params = JSONUtil.convertRequestToJSON(request);
            FileTamperDetectionUtil.updateScanSchedulerSettings(params);
            JSONObject scheduleStatus = new JSONObject();
            scheduleStatus.put("sSTATUS", "Success");
            CommonUtil.setResponseJSON(response, scheduleStatus.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String getTamperedStatus(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject threatStatus = new JSONObject();
            // getSession() creates a session if none exists, so the alert flag is tracked per
            // browser session.
            HttpSession session = request.getSession();
            // Only the first call in a session queries the tampered status; later calls return
            // just IS_ALERT_SHOWN=true. The flag is set before the query, so if the query throws,
            // later calls still report the alert as shown.
            if (session.getAttribute("tamperedAlertShown") == null) {
                session.setAttribute("tamperedAlertShown", "true");
                threatStatus = FileTamperDetectionUtil.getTamperedStatus();
            } else {
                threatStatus.put("IS_ALERT_SHOWN", true);
            }
            CommonUtil.setResponseJSON(response, threatStatus.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }
}
