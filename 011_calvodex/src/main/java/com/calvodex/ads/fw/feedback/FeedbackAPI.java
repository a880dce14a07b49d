/*
 * Servlet-facing entry points for the feedback features. Each method reads request parameters and
 * hands the work to FeedbackHandler, FeedbackUtil or the log compress-and-upload helpers. It then
 * writes a JSON string into the response through CommonUtil.setResponseText and returns null. One
 * shared instance comes from getInstance. Exceptions are logged at INFO and swallowed. attachLogs
 * and getFeedbackStatus still write whatever JSON was built. The other methods write nothing when
 * an exception is thrown.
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

public class FeedbackAPI {
	protected static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * volatile is needed for the double-checked locking below, so that another thread reading a
	 * non-null instance sees a fully constructed object.
	 */
	private static volatile FeedbackAPI instance = null;
	public static FeedbackAPI getInstance(){
		if (instance == null) {
			synchronized (FeedbackAPI.class) {
				// The second null check inside the lock stops two threads that both passed the
				// first check from each creating an instance.
				if (instance == null) {
					instance = new FeedbackAPI();
				}
			}
		}
		return instance;
	}

	public String attachLogs(HttpServletRequest request, HttpServletResponse response){
		JSONObject status = new JSONObject();
		boolean isZipped = false;
		boolean isUploaded = false;
		try{
			String homeDir =System.getProperty("server.dir");
			String zipDir = homeDir + File.separator + "logs" + File.separator + "archive";
			// A non-null result is a file name that is joined to zipDir for the upload below. null
			// is treated as "no archive was produced".
			String zipLogs = CompressLogFiles.compress(homeDir,zipDir);
			String fromAddress = request.getParameter("FROM_ADDRESS");
			// The mail content is a fixed marker here. FeedbackHandler.attachLogs takes it from
			// params instead.
			String mailContent = "UPLOAD_LOGS";
			String logsURL = "";
			
			if(zipLogs != null){
				isZipped = true;
				try{
					logsURL = BonitasUpload.uploadFilesToBonitas(fromAddress,"",zipDir+ File.separator+zipLogs,mailContent,false);
					// isUploaded becomes true only when the upload call returns without throwing.
					// Its returned URL is reported as logsURL.
					isUploaded =  true;
				}catch(Exception e){
					logger.log(Level.INFO, "Exception while uploading files to Bonitas: ", e);
				}
				
			}
			
			// The status is chosen in this order: not zipped, then not uploaded, then success. For
			// example, a successful zip followed by an upload exception gives eSTATUS
			// "ads.feedback.logs_not_uploaded". The key eSTATUS marks errors and sSTATUS marks
			// success.
			if(!isZipped){
				status.put("eSTATUS","ads.feedback.logs_not_zipped");
			} else if(!isUploaded) {
				status.put("eSTATUS","ads.feedback.logs_not_uploaded");
			} else {
				status.put("sSTATUS","ads.feedback.logs_upload_success");
				status.put("logsURL",logsURL);
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception while processing attachLogs: ", e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return null;
	}

	public String getFeedbackStatus(HttpServletRequest request, HttpServletResponse response){
		JSONObject stats = new JSONObject();
		try{
			// A missing feedbackDetails parameter becomes "{}". The handler then sees no flags and
			// builds the full status rather than only product details.
			String feedbackDetails = request.getParameter("feedbackDetails") != null ? request.getParameter("feedbackDetails") : new JSONObject().toString();
			JSONObject feedbackParams = new JSONObject(feedbackDetails);
			stats = FeedbackHandler.getFeedbackStatus(feedbackParams);
		}catch(Exception e){
			logger.log(Level.INFO,"Exception in action while getting feedback status:",e);
		}
		CommonUtil.setResponseText(response, stats.toString());
		return null;
	}

	public String updateFeedbackSettings(HttpServletRequest request, HttpServletResponse response){
		JSONObject status = null;
		try{
			// With no feedbackDetails the handler gets an empty object. It matches none of its
			// branches, returns an empty status and still passes the empty params to
			// updateFeedbackParams.
			String feedbackDetails = request.getParameter("feedbackDetails") != null ? request.getParameter("feedbackDetails") : new JSONObject().toString();
			JSONObject feedbackParams = new JSONObject(feedbackDetails);
			status = FeedbackHandler.updateFeedbackSettings(feedbackParams);
			CommonUtil.setResponseText(response, status.toString());
		}catch(Exception e){
			logger.log(Level.INFO,"Exception in action while updating feedback status:",e);
		}
		return null;
	}
	
	public String checkConnectivity(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject status = new JSONObject();
			// getString throws when SUPPORT_FORM_URL is absent. The exception is logged and no
			// response body is written.
			String site = FeedbackUtil.getFeedbackParams().getString("SUPPORT_FORM_URL");
			if(FeedbackUtil.checkConnection(site)){
				status.put("sSTATUS","ads.feedback.site_connectivity_available");
			}else{
				status.put("eSTATUS","ads.feedback.site_connectivity_unavailable");
			}
			CommonUtil.setResponseText(response, status.toString());
		}catch(Exception e){
			logger.log(Level.INFO,"Exception in checkConnectivity:",e);
		}
		return null;
	}

	public String getProductDetails (HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject details = new JSONObject();
			details.put("PRODUCT_SETTINGS",FeedbackUtil.getFeedbackProductDetails());
			CommonUtil.setResponseText(response, details.toString());
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while getting product details: ",e);
		}
		return null;
	}
	
	public String submitForm(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject status = FeedbackHandler.submitForm(request);
			CommonUtil.setResponseText(response, status.toString());
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while submitting feedback form:",e);
		}
		return null;
	}
	
	public String submitTalkBack(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject status = FeedbackHandler.submitTalkback(request);
			CommonUtil.setResponseText(response, status.toString());
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while submitting feedback form:",e);
		}
		return null;
	}
	public String loadTalkBack(HttpServletRequest request, HttpServletResponse response){
		try{
			// The custom fields object is sent to the client unchanged.
			JSONObject hiddenFields = FeedbackUtil.getCustomFields();
			CommonUtil.setResponseText(response, hiddenFields.toString());
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while submitting feedback form:",e);
		}
		return null;
	}
}
