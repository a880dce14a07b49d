/*
 * Serves feedback-related HTTP actions. Each public method reads request parameters, hands the
 * work to FeedbackHandler, FeedbackUtil, CompressLogFiles or BonitasUpload, writes a JSON string
 * to the response through CommonUtil.setResponseText, and returns null. One lazily created
 * instance is shared, and no per-call state is kept in fields; the only other static field is the
 * logger. Exceptions are caught and logged at INFO level, so callers never see them. In every
 * method except attachLogs and getFeedbackStatus, a failure means no response text is written.
 */
package com.calvodex.ads.fw.feedback;

import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.CompressLogFiles;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FeedbackAPI
{
    private static Logger logger;
    /**
     * Volatile is needed for the double-checked locking below, so a thread that reads a non-null
     * reference sees a fully constructed object.
     */
    private static volatile FeedbackAPI instance;

    private FeedbackAPI() {
    }

    /**
     * The outer null check skips the lock once the instance exists. The inner check, under the
     * class lock, stops two threads that both passed the outer check from each creating an
     * instance.
     */
    public static FeedbackAPI getInstance() {
        if (FeedbackAPI.instance == null) {
            synchronized (FeedbackAPI.class) {
                if (FeedbackAPI.instance == null) {
                    FeedbackAPI.instance = new FeedbackAPI();
                }
            }
        }
        return FeedbackAPI.instance;
    }

    /**
     * Compresses logs under the server.dir system property into logs/archive, uploads the archive
     * and reports the outcome. The result is eSTATUS logs_not_zipped when compress returns null,
     * eSTATUS logs_not_uploaded when the upload throws, and otherwise sSTATUS success together
     * with logsURL.
     */
    public String attachLogs(final HttpServletRequest request, final HttpServletResponse response) {
        final JSONObject status = new JSONObject();
        boolean isZipped = false;
        boolean isUploaded = false;
        try {
            final String homeDir = System.getProperty("server.dir");
            final String zipDir = homeDir + File.separator + "logs" + File.separator + "archive";
            // The returned value is treated as a file name inside zipDir and is joined to it for
            // the upload; null means nothing was zipped.
            final String zipLogs = CompressLogFiles.compress(homeDir, zipDir);
            final String fromAddress = request.getParameter("FROM_ADDRESS");
            final String mailContent = "UPLOAD_LOGS";
            String logsURL = "";
            if (zipLogs != null) {
                isZipped = true;
                // Upload failures are caught separately so isZipped stays true, and the response
                // can tell a failed upload apart from a failed compression.
                try {
                    logsURL = BonitasUpload.uploadFilesToBonitas(fromAddress, "", zipDir + File.separator + zipLogs, mailContent, false);
                    isUploaded = true;
                }
                catch (final Exception e) {
                    FeedbackAPI.logger.log(Level.INFO, "Exception while uploading files to Bonitas: ", e);
                }
            }
            // Example: compression succeeds and the upload throws, so isZipped is true and
            // isUploaded is false, which yields logs_not_uploaded.
            if (!isZipped) {
                status.put("eSTATUS", "ads.feedback.logs_not_zipped");
            }
            else if (!isUploaded) {
                status.put("eSTATUS", "ads.feedback.logs_not_uploaded");
            }
            else {
                status.put("sSTATUS", "ads.feedback.logs_upload_success");
                status.put("logsURL", logsURL);
            }
        }
        catch (final Exception e2) {
            // An exception thrown before any status is put leaves status empty, so the response
            // body becomes {}.
            FeedbackAPI.logger.log(Level.INFO, "Exception while processing attachLogs: ", e2);
        }
        // Placed after the try so a response is sent even when an exception was logged.
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }

    public String getFeedbackStatus(final HttpServletRequest request, final HttpServletResponse response) {
        JSONObject stats = new JSONObject();
        try {
            // A missing feedbackDetails parameter defaults to {}, so the handler gets an empty
            // object. Malformed JSON still throws, and the response is then the initial empty
            // stats.
            final String feedbackDetails = (request.getParameter("feedbackDetails") != null) ? request.getParameter("feedbackDetails") : "{}";
            final JSONObject feedbackParams = new JSONObject(feedbackDetails);
            stats = FeedbackHandler.getFeedbackStatus(feedbackParams);
        }
        catch (final Exception e) {
            FeedbackAPI.logger.log(Level.INFO, "Exception in action while getting feedback status:", e);
        }
        CommonUtil.setResponseText(response, stats.toString());
        return null;
    }

    public String updateFeedbackSettings(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            // Same default as getFeedbackStatus, but the response is written inside the try, so
            // any failure leaves it without text.
            final String feedbackDetails = (request.getParameter("feedbackDetails") != null) ? request.getParameter("feedbackDetails") : "{}";
            final JSONObject feedbackParams = new JSONObject(feedbackDetails);
            final JSONObject status2 = FeedbackHandler.updateFeedbackSettings(feedbackParams);
            CommonUtil.setResponseText(response, status2.toString());
        }
        catch (final Exception e) {
            FeedbackAPI.logger.log(Level.INFO, "Exception in action while updating feedback status:", e);
        }
        return null;
    }

    public String checkConnectivity(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            final JSONObject status = new JSONObject();
            // optString with a null default gives null when SUPPORT_FORM_URL is absent, and that
            // null is passed on to checkConnection.
            final String site = FeedbackUtil.getFeedbackParams().optString("SUPPORT_FORM_URL", null);
            if (FeedbackUtil.checkConnection(site)) {
                status.put("sSTATUS", "ads.feedback.site_connectivity_available");
            }
            else {
                status.put("eSTATUS", "ads.feedback.site_connectivity_unavailable");
            }
            CommonUtil.setResponseText(response, status.toString());
        }
        catch (final Exception e) {
            FeedbackAPI.logger.log(Level.INFO, "Exception in checkConnectivity:", e);
        }
        return null;
    }

    public String getProductDetails(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            final JSONObject details = new JSONObject();
            // Product details are nested under the PRODUCT_SETTINGS key rather than returned at
            // the top level.
            details.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());
            CommonUtil.setResponseText(response, details.toString());
        }
        catch (final Exception e) {
            FeedbackAPI.logger.log(Level.INFO, "Exception while getting product details: ", e);
        }
        return null;
    }

    public String submitForm(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            // The handler reads the form fields from the request itself; this method only relays
            // its status object.
            final JSONObject status2 = FeedbackHandler.submitForm(request);
            CommonUtil.setResponseText(response, status2.toString());
        }
        catch (final Exception e) {
            FeedbackAPI.logger.log(Level.INFO, "Exception while submitting feedback form:", e);
        }
        return null;
    }

    public String submitTalkBack(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            final JSONObject status2 = FeedbackHandler.submitTalkback(request);
            CommonUtil.setResponseText(response, status2.toString());
        }
        catch (final Exception e) {
            FeedbackAPI.logger.log(Level.INFO, "Exception while submitting feedback form:", e);
        }
        return null;
    }

    public String loadTalkBack(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            // The response body is exactly the custom-fields object from FeedbackUtil, with no
            // status wrapper.
            final JSONObject hiddenFields = FeedbackUtil.getCustomFields();
            CommonUtil.setResponseText(response, hiddenFields.toString());
        }
        catch (final Exception e) {
            FeedbackAPI.logger.log(Level.INFO, "Exception while submitting feedback form:", e);
        }
        return null;
    }

    static {
        // Runs once at class load, so every method logs through the shared ADSLogger before any
        // instance exists.
        FeedbackAPI.logger = Logger.getLogger("ADSLogger");
        FeedbackAPI.instance = null;
    }
}
