/*
 * Servlet-facing handlers for the feedback feature. Each public method reads request parameters,
 * hands the work to FeedbackHandler or FeedbackUtil, writes a JSON string to the response through
 * CommonUtil.setResponseText, and returns null. attachLogs compresses server logs into the
 * logs/archive folder under the server.dir system property and uploads the archive. One lazily
 * created instance is shared through getInstance. Exceptions are logged at INFO and swallowed:
 * attachLogs and getFeedbackStatus still write their JSON object afterwards, while the other
 * methods then write nothing.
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
	private static Logger logger=Logger.getLogger("ADSLogger");
	/**
	 * Marked volatile so that double-checked locking in getInstance cannot publish a partially
	 * constructed instance to another thread.
	 */
	private static volatile FeedbackAPI instance = null;

	private FeedbackAPI() {	}

	public static FeedbackAPI getInstance() {
		if (instance == null) {
			synchronized (FeedbackAPI.class) {
				// The second null check inside the lock stops two threads that both passed the
				// outer check from each creating an instance.
				if (instance == null) {
					instance = new FeedbackAPI();
				}
			}
		}
		return instance;
	}
	

	/**
	 * Method used to attach all the archive product logs.
	 * @param request
	 * @param response
	 * @return
	 */
	public String attachLogs(HttpServletRequest request, HttpServletResponse response){
		JSONObject status = new JSONObject();
		boolean isZipped = false;
		boolean isUploaded = false;
		try {
			String homeDir = System.getProperty("server.dir");
			String zipDir		= homeDir+File.separator+"logs"+File.separator+"archive";
			// The returned name is joined to zipDir for the upload, and a null result is treated
			// as nothing having been zipped.
			String zipLogs		= CompressLogFiles.compress(homeDir,zipDir);
			
			String fromAddress = request.getParameter("FROM_ADDRESS");
			String mailContent = "UPLOAD_LOGS";
			
			String logsURL = "";
			
			// Upload is attempted only after a successful zip, and isUploaded becomes true only
			// when uploadFilesToBonitas returns without throwing.
			if(zipLogs!=null) {
				isZipped = true;
				try {
					logsURL	= BonitasUpload.uploadFilesToBonitas(fromAddress,"",zipDir+File.separator+zipLogs,mailContent,false);
					isUploaded = true;
				} catch(Exception e) {
					logger.log(Level.INFO,"Exception while uploading files to Bonitas: ",e);
				}
			}
			
			// With compress returning null the reply is eSTATUS logs_not_zipped. If the upload
			// throws, it is eSTATUS logs_not_uploaded. If both succeed, it is sSTATUS
			// upload_success plus the returned logsURL.
			if(!isZipped) {
				status.put("eSTATUS", "ads.feedback.logs_not_zipped");
			}
			else if(!isUploaded) {
				status.put("eSTATUS", "ads.feedback.logs_not_uploaded");
			}
			else {
				status.put("sSTATUS", "ads.feedback.logs_upload_success");
				status.put("logsURL", logsURL);
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while processing attachLogs: ",e);
		}
		

		// This sits outside the try, so a response is always written; if an exception hit before
		// any put, the client receives an empty object.
		CommonUtil.setResponseText(response, status.toString());
		return null;
	}

	/**
	 * Method which returns the Feedback parameters.
	 * @param request
	 * @param response
	 * @return
	 */
	public String getFeedbackStatus(HttpServletRequest request, HttpServletResponse response) {
		JSONObject stats = new JSONObject();
		try {
			// A missing feedbackDetails parameter falls back to an empty JSON object, so the
			// handler gets an empty JSONObject rather than a parse of null.
			String feedbackDetails = request.getParameter("feedbackDetails") != null ? request.getParameter("feedbackDetails") : new JSONObject().toString();
			JSONObject feedbackParams = new JSONObject(feedbackDetails);
			stats = FeedbackHandler.getFeedbackStatus(feedbackParams);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in action while getting feedback status:",e);
		}
		// If parsing or the handler call throws, stats is still the empty object created above,
		// and that is what gets written.
		CommonUtil.setResponseText(response, stats.toString());
		return null;
	}

	/**
	 * Method expose the API for updating the feedback settings.
	 * @param request
	 * @param response
	 * @return
	 */
	public String updateFeedbackSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject status = null;
		try {
			String feedbackDetails = request.getParameter("feedbackDetails") != null ? request.getParameter("feedbackDetails") : new JSONObject().toString();
			JSONObject feedbackParams = new JSONObject(feedbackDetails);
			status = FeedbackHandler.updateFeedbackSettings(feedbackParams);
			// The write is inside the try, so on any exception the client gets no response body at
			// all.
			CommonUtil.setResponseText(response, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in action while updating feedback status:",e);
		}
		return null;
	}

	/**
	 * Method which checks the Outbound connectivity for the desired site. 
	 * @param request
	 * @param response
	 * @return
	 */
	public String checkConnectivity(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject status = new JSONObject();
			// optString with a null default means a missing SUPPORT_FORM_URL passes null to
			// checkConnection.
			String site = FeedbackUtil.getFeedbackParams().optString("SUPPORT_FORM_URL", null);
			if(FeedbackUtil.checkConnection(site)) {
				status.put("sSTATUS", "ads.feedback.site_connectivity_available");
			}
			else {
				status.put("eSTATUS", "ads.feedback.site_connectivity_unavailable");
			}
			CommonUtil.setResponseText(response, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in checkConnectivity:",e);
		}
		
		return null;
	}
	
	/**
	 * Method which returns the product details that can be used for constructing feedback form.
	 * @param request
	 * @param response
	 * @return
	 */
	public String getProductDetails(HttpServletRequest request, HttpServletResponse response){
		try {
			JSONObject details = new JSONObject();
			details.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());
			CommonUtil.setResponseText(response, details.toString());
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while getting product details: ",e);
		}
		return null;
	}
	
	/**
	 * Method which submit the data collected from the footer forms.
	 * @param request
	 * @param response
	 * @return
	 */
	public String submitForm(HttpServletRequest request, HttpServletResponse response) {
		try {
			// The raw request is passed through, so FeedbackHandler reads its own form parameters.
			JSONObject status = FeedbackHandler.submitForm(request);
			CommonUtil.setResponseText(response, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while submitting feedback form:",e);
		}
		return null;
	}

	public String submitTalkBack(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject status = FeedbackHandler.submitTalkback(request);
			CommonUtil.setResponseText(response, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while submitting feedback form:",e);
		}
		return null;
	}

	public String loadTalkBack(HttpServletRequest request, HttpServletResponse response) {
		try {
			// The custom fields from FeedbackUtil are written as-is, without wrapping, unlike
			// getProductDetails, which nests its result under PRODUCT_SETTINGS.
			JSONObject hiddenFields = FeedbackUtil.getCustomFields();
			CommonUtil.setResponseText(response, hiddenFields.toString());
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while submitting feedback form:",e);
		}
		return null;
	}
}
