/*
 * Handles feedback requests. It zips and uploads server logs, builds the settings, country and
 * state data a feedback screen needs, stores reminder and rating choices, and submits forms to a
 * remote form service. submitTalkback ties the last two paths together: it calls submitForm when
 * the remote host answers, and otherwise mails the text through MailHandler settings. Each method
 * catches its own exceptions and returns a JSONObject, which is empty or partly filled after a
 * failure. Outcomes are reported as sSTATUS or eSTATUS message keys, or as the remote service's
 * response.
 */
package com.calvodex.ads.fw.feedback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPI;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.CompressLogFiles;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackHandler 
{
	public static Logger logger	= Logger.getLogger("ADSlogger");

	public static final String EXTEND_TRIAL_FORM = "Extend_Trial";
	public static final String QUOTE_FORM = "Get_Quote";
	public static final String MASTER_FORM = "Master";	
	/**
	 * Module key used to look up the credentials for the remote form service; the three CREATOR_
	 * constants below are the keys read from that lookup result.
	 */
	public static final String FOOTER_FORMS_MODULE = "FOOTER_FORMS";
	public static final String CREATOR_APP_LINK_NAME = "APP_LINK_NAME";
	public static final String CREATOR_AUTH_TOKEN = "AUTH_TOKEN";
	public static final String CREATOR_OWNER_NAME = "OWNER_NAME";

	public static JSONObject attachLogs(JSONObject params) {

		JSONObject status = new JSONObject();
		boolean isZipped = false;
		boolean isUploaded = false;
		try {
			String homeDir = System.getProperty("server.dir");
			String zipDir		= homeDir+File.separator+"logs"+File.separator+"archive";
			// A null result means nothing was zipped; the upload is only tried when a file name
			// comes back, and it is joined to zipDir to form the path.
			String zipLogs		= CompressLogFiles.compress(homeDir,zipDir);
			
			String fromAddress = params.optString("FROM_ADDRESS", null);
			String mailContent = params.optString("MAIL_CONTENT", null);
			
			String logsURL = "";
			
			if(zipLogs!=null) {
				isZipped = true;
				try {
					logsURL	= BonitasUpload.uploadFilesToBonitas(fromAddress,"",zipDir+File.separator+zipLogs,mailContent,false);
					isUploaded = true;
				} catch(Exception e) {
					logger.log(Level.INFO,"Exception while uploading files to Bonitas: ",e);
				}
			}
			
			// The checks run in order, so a failed zip reports logs_not_zipped even though no
			// upload was tried; only zip plus upload success adds logsURL.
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
		return status;
	}

	public static JSONObject getFeedbackStatus(JSONObject params) {
		JSONObject status = new JSONObject();
		try {
			if(params.optBoolean("GET_PRODUCT_DETAILS")) {
				status.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());
				if(!params.optBoolean("GET_BOTH")) {
					return status;
				}
			}

			status = FeedbackUtil.getFeedbackStatus();				
			status.put("FEEDBACK_FORMS",FeedbackUtil.getFeedbackForms());
			status.put("CUSTOM_FIELDS",FeedbackUtil.getCustomFields());
			status.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());

			DataObject dO = CommonUtil.getPersistence().get("ADSCountries",(Criteria)null);

			// Countries are sorted by name (CO) so the client list is alphabetical; countryCodes
			// maps COUNTRY_ID as a string to the code C so states can be grouped below.
			dO.sortRows("ADSCountries", new SortColumn[]{new SortColumn(new Column("ADSCountries","CO"),true)});
			Iterator iter = dO.getRows("ADSCountries");

			JSONArray countryNames = new JSONArray();
			JSONObject countryCodes = new JSONObject();

			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				String name = (String)row.get("CO");
				String countryCode = (String)row.get("C");
				JSONObject countryDetails = new JSONObject();

				countryDetails.put("CLIENT_VALUE", name);
				countryDetails.put("SERVER_VALUE", countryCode);

				countryCodes.put((((Long)row.get("COUNTRY_ID")).toString()), countryCode);	
				countryNames.put(countryDetails);	
			}
			status.put("COUNTRIES_LIST", countryNames);

			dO = CommonUtil.getPersistence().get("ADSCountryStates",(Criteria)null);
			iter = dO.getRows("ADSCountryStates");

			JSONArray statesNames = new JSONArray();
			JSONObject stateDetails;
			JSONObject countryStates = new JSONObject();
			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				String name = (String)row.get("STATE_NAME");
				String stateCode = (String)row.get("STATE_CODE");
				// A state finds its country code through countryCodes, for example COUNTRY_ID 12
				// maps to key "12" and returns its C value. States are then grouped into one
				// JSONArray per code in countryStates.
				String cCode = countryCodes.optString((((Long)row.get("COUNTRY_ID")).toString()),null);
				stateDetails = new JSONObject();

				stateDetails.put("CLIENT_VALUE", name);
				stateDetails.put("SERVER_VALUE", stateCode);

				statesNames.put(stateDetails);

				if(countryStates.has(cCode)){
					countryStates.getJSONArray(cCode).put(stateDetails);
				}
				else {
					countryStates.put(cCode,new JSONArray().put(stateDetails));
				}	
			}
			status.put("STATES_LIST",countryStates);
		} catch (Exception e) {
			// The exception itself is not logged, and status keeps whatever was added before the
			// failure.
			logger.log(Level.INFO,"Exception while getting feedback status");
		}
		return status;
	}

	public static JSONObject updateFeedbackSettings(JSONObject feedbackParams) {
		JSONObject status = new JSONObject();
		try {
			JSONObject params = FeedbackUtil.getFeedbackParams();
			String alertName = feedbackParams.optString("ALERT_NAME");
			JSONObject alertDetails = FeedbackUtil.getAlertSettings(alertName);
			
 			if(feedbackParams.optBoolean("UPDATE_REMINDER")) {
				if(feedbackParams.optInt("STATUS") == 0) {
					// The alert's REMINDER_DURATION is used first, then REMINDER_DAYS (default
					// "5"). For 5 days, toMillis gives 432,000,000, which is added to the current
					// time. A non-numeric setting throws NumberFormatException and skips the save.
					Long resetInterval = alertDetails.optLong("REMINDER_DURATION",Long.valueOf(params.optString("REMINDER_DAYS","5")));
					resetInterval = TimeUnit.DAYS.toMillis(resetInterval);
					Long time = System.currentTimeMillis()+resetInterval;
					feedbackParams.put("REMINDER_TIME", time);
				}
				status.put("sSTATUS", "ads.feedback.update_reminder_success");
			}
			else if(feedbackParams.optBoolean("ASK_ME_LATER")) {
				// The fallback is RATING_INTERVAL (default "10"), so 10 days adds 864,000,000 ms.
				// Unlike REMINDER_TIME, the result is stored as a string.
				Long resetInterval = alertDetails.optLong("REMINDER_DURATION",Long.valueOf(params.optString("RATING_INTERVAL","10")));
				resetInterval = TimeUnit.DAYS.toMillis(resetInterval);
				Long time = System.currentTimeMillis()+resetInterval;
				feedbackParams.put("PRODUCT_RATING_LATER_TIME", time.toString());
				// The request flag is removed so it is not saved with the params; UPDATE_REMINDER
				// is not removed in its branch.
				feedbackParams.remove("ASK_ME_LATER");
				status.put("sSTATUS", "ads.feedback.ask_later_success");
			}
			else if(feedbackParams.optBoolean("UPDATE_RATING")) {
				feedbackParams.put("IS_RATED","true");
				feedbackParams.remove("UPDATE_RATING");
				status.put("sSTATUS", "ads.feedback.thank_you_for_rating");
			}
			FeedbackUtil.updateFeedbackParams(feedbackParams);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while updating feedback params: ",e);
		}
		return status;
	}

	public static JSONObject submitForm(HttpServletRequest request) {
		JSONObject response	= new JSONObject();
		try {
			String formName = request.getParameter("FORM_NAME");
			JSONObject formData = ServletRequestHandler.getRequestParameters(request);

			// A missing FORM_NAME makes formName null, so equals throws and the caught exception
			// leaves the response empty.
			if(formName.equals(EXTEND_TRIAL_FORM) || formName.equals(QUOTE_FORM)) {
				formData.put("LICENSE_COMPONENTS" , FeedbackUtil.getLicenseComponentDetails(request));
			}
			
			if(formData.optString("PRODUCT_NAME").equals("")) {
				formData.put("PRODUCT_NAME" , CommonUtil.getProductName());
			}
			
			JSONObject creatorParams = new JSONObject();
			String customerID = CommonUtil.getCustomerId();
			// Form data travels as one serialized string, and a null customer id is sent as an
			// empty string.
			creatorParams.put("CUSTOMER_ID", customerID==null? "" : customerID);
			creatorParams.put("FORM_DATA", formData.toString());
			creatorParams.put("PRODUCT_NAME", CommonUtil.getProductName());
			creatorParams.put("FORM_NAME", formName);

			JSONObject creatorApiDetails = CreatorAPI.getCreatorDetails(FOOTER_FORMS_MODULE);

			CreatorAPI creatorApi = new CreatorAPI(creatorApiDetails.optString(CREATOR_AUTH_TOKEN, null), creatorApiDetails.optString(CREATOR_OWNER_NAME, null), creatorApiDetails.optString(CREATOR_APP_LINK_NAME, null));

			// Every form name is stored in the MASTER_FORM form, and FORM_NAME tells the records
			// apart. The service's reply is returned as is.
			response = creatorApi.addRecord(MASTER_FORM, creatorParams);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while submitting feedback form: ",e);
		}
		return response;
	}

	public static JSONObject submitTalkback(HttpServletRequest request) {
		JSONObject status = new JSONObject();
		try {

			// The fallback runs when the remote host cannot be reached: the mail is built from the
			// CUSTOMER_EMAIL, COMMENTS and MAIL_SUBJECT parameters.
			if(FeedbackUtil.checkConnection("https://creator.zoho.com")) {
				status = submitForm(request);
			}
			else {
				JSONObject params = FeedbackUtil.getFeedbackParams();
				JSONObject mailSettings = MailHandler.getMailSettings();

				// ADMIN_MAIL_ID only gates sending; the mail goes to CC_ADDRESS from the feedback
				// params.
				if(!mailSettings.optString("ADMIN_MAIL_ID").equals("")) {
					JSONArray paramList = new JSONArray();
					paramList.put("CUSTOMER_EMAIL");
					paramList.put("COMMENTS");
					paramList.put("MAIL_SUBJECT");

					String mailContent = FeedbackUtil.constructMailTemplate(request, paramList, true);
					mailSettings.put("MESSAGE", mailContent);
					mailSettings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
					mailSettings.put("TO_ADDRESSES", params.optString("CC_ADDRESS", null));
					mailSettings.put("SUBJECT", request.getParameter("MAIL_SUBJECT"));
					mailSettings.put("IGNORE_SERVER_FORMAT", true);
					mailSettings.put("ENABLE_HTML_FORMAT", false);
					try {
						MailAction.sendMail(mailSettings);
						status.put("sSTATUS", "ads.talkback.mail.sent_successful");
					} catch (Exception e) {
						status.put("eSTATUS", "ads.talkback.mail.sent_failure");
					}
				}
				else {
					status.put("eSTATUS", "ads.talkback.mail.sent_failure");
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while submitting talkback: ",e);
		}
		return status;
	}
}
