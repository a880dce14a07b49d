/*
 * Serves feedback requests through Struts dispatch: each handler reads request parameters,
 * delegates to FeedbackHandler, FeedbackUtil or the log compression and upload helpers, and writes
 * a JSON object as the response text. Failures are logged at INFO and not rethrown. attachLogs and
 * getFeedbackStatus write their JSON even after an exception, possibly as an empty object. The
 * other three handlers write nothing if the exception comes before setResponseText.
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

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class FeedbackAction extends DispatchAction {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public FeedbackAction() {
    }

    /**
     * Compresses the server logs into logs/archive under server.dir, uploads that archive with the
     * sender address and message, and reports exactly one of three outcomes: errors use the
     * eSTATUS key and success uses sSTATUS plus logsURL.
     */
    public ActionForward attachLogs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        boolean isZipped = false;
        boolean isUploaded = false;
        try {
            String homeDir = System.getProperty("server.dir");
            String zipDir = homeDir + File.separator + "logs" + File.separator + "archive";
            // A null result means no archive was produced, so the upload is skipped; otherwise the
            // returned name is joined to zipDir to form the upload path.
            String zipLogs = CompressLogFiles.compress(homeDir, zipDir);
            String fromAddress = request.getParameter("FROM_ADDRESS");
            String mailContent = request.getParameter("MAIL_CONTENT");
            String logsURL = "";
            if (zipLogs != null) {
                isZipped = true;
                try {
                    logsURL = BonitasUpload.uploadFilesToBonitas(fromAddress, "", zipDir + File.separator + zipLogs, mailContent, false);
                    isUploaded = true;
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while uploading files to Bonitas: ", e);
                }
            }
            // Order matters: a missing archive is reported before an upload failure, e.g. compress
            // returning null yields {"eSTATUS":"ads.feedback.logs_not_zipped"}.
            if (!isZipped) {
                status.put("eSTATUS", "ads.feedback.logs_not_zipped");
            } else if (!isUploaded) {
                status.put("eSTATUS", "ads.feedback.logs_not_uploaded");
            } else {
                status.put("sSTATUS", "ads.feedback.logs_upload_success");
                status.put("logsURL", logsURL);
            }
        } catch (Exception e) {
            // An exception before the status is filled, such as one from compress, leaves status
            // empty, so the client receives {}.
            logger.log(Level.INFO, "Exception while processing attachLogs: ", e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }

    public ActionForward getFeedbackStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject stats = new JSONObject();
        try {
            // A missing parameter becomes {} and parses to an empty object; malformed JSON throws,
            // leaving stats empty so {} is still written.
            String feedbackDetails = request.getParameter("feedbackDetails") != null ? request.getParameter("feedbackDetails") : "{}";
            JSONObject feedbackParams = new JSONObject(feedbackDetails);
            stats = FeedbackHandler.getFeedbackStatus(feedbackParams);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in action while getting feedback status:", e);
        }
        CommonUtil.setResponseText(response, stats.toString());
        return mapping.findForward(null);
    }

    public ActionForward updateFeedbackSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Uses the same {} default, but here setResponseText is inside the try, so a parse or
            // handler failure sends no body at all.
            String feedbackDetails = request.getParameter("feedbackDetails") != null ? request.getParameter("feedbackDetails") : "{}";
            JSONObject feedbackParams = new JSONObject(feedbackDetails);
            JSONObject status = FeedbackHandler.updateFeedbackSettings(feedbackParams);
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in action while updating feedback status:", e);
        }
        return mapping.findForward(null);
    }

    public ActionForward checkConnectivity(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject status = new JSONObject();
            // The target URL comes from the stored feedback parameters; when SUPPORT_FORM_URL is
            // absent, null is what gets checked.
            String site = FeedbackUtil.getFeedbackParams().optString("SUPPORT_FORM_URL", null);
            if (FeedbackUtil.checkConnection(site)) {
                status.put("sSTATUS", "ads.feedback.site_connectivity_available");
            } else {
                status.put("eSTATUS", "ads.feedback.site_connectivity_unavailable");
            }
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in checkConnectivity:", e);
        }
        return mapping.findForward(null);
    }


    public ActionForward getProductDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject details = new JSONObject();
            // Nests the product details under PRODUCT_SETTINGS rather than returning them at the
            // top level.
            details.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());
            CommonUtil.setResponseText(response, details.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting product details: ", e);
        }
        return mapping.findForward(null);
    }
}
