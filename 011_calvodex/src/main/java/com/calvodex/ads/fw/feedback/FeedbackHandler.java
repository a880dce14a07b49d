/*
 * Static business logic behind the feedback endpoints. It zips and uploads logs. It builds the
 * feedback status payload from product settings, forms, custom fields, compliance details and the
 * country and state lists in cached persistence tables. It stores reminder and rating times and
 * submits forms to the footer-forms module. For talkback it falls back to mail when a connectivity
 * check fails. Every method catches exceptions, logs them and returns the JSON built so far, so
 * callers can receive a partial or empty object.
 */
package com.calvodex.ads.fw.feedback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPIHandler;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.license.LicenseManager;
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

public class FeedbackHandler {

	/**
	 * java.util.logging names are case-sensitive, so "ADSlogger" is a different logger from the
	 * "ADSLogger" used by FeedbackAPI.
	 */
	public static Logger logger = Logger.getLogger("ADSlogger");
	/**
	 * submitForm compares FORM_NAME against these. Only EXTEND_TRIAL_FORM and QUOTE_FORM cause
	 * license component details to be added.
	 */
	public static final String EXTEND_TRIAL_FORM = "Extend_Trial";
	public static final String QUOTE_FORM 		 = "Get_Quote";
	public static final String MASTER_FORM       = "Master";
	public static final String FOOTER_FORMS_MODULE = "FOOTER_FORMS";

	public static JSONObject attachLogs(JSONObject params){
		JSONObject status = new JSONObject();
		boolean isZipped = false;
		boolean isUploaded = false;
		try{
			String homeDir =System.getProperty("server.dir");
			String zipDir = homeDir + File.separator + "logs" + File.separator + "archive";
			String zipLogs = CompressLogFiles.compress(homeDir,zipDir);
			// optString with a null default means missing FROM_ADDRESS or MAIL_CONTENT keys reach
			// the upload call as null.
			String fromAddress = params.optString("FROM_ADDRESS", null);
			String mailContent = params.optString("MAIL_CONTENT", null);
			String logsURL = "";
			
			if(zipLogs != null){
				isZipped = true;
				try{
					logsURL = BonitasUpload.uploadFilesToBonitas(fromAddress,"",zipDir+ File.separator+zipLogs,mailContent,false);
					isUploaded =  true;
				}catch(Exception e){
					logger.log(Level.INFO, "Exception while uploading files to Bonitas: ", e);
				}
				
			}
			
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
		return status;
	}

	public static JSONObject getFeedbackStatus(JSONObject feedbackParams){
		JSONObject status = new JSONObject();
		try{
			// With GET_PRODUCT_DETAILS true and GET_BOTH false, only PRODUCT_SETTINGS is returned.
			// With GET_BOTH true, execution continues and status is replaced at the next step, so
			// PRODUCT_SETTINGS is fetched again.
			if(feedbackParams.optBoolean("GET_PRODUCT_DETAILS",false)){
				status.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());
				if(!feedbackParams.optBoolean("GET_BOTH",false))
					return status;
			}
			status = FeedbackUtil.getFeedbackStatus();
			status.put("FEEDBACK_FORMS", FeedbackUtil.getFeedbackForms());
			status.put("CUSTOM_FIELDS", FeedbackUtil.getCustomFields());
			status.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());
			boolean showFeedbackFormCompliance = false;
			// Compliance details are skipped for license code "R", and
			// SHOW_FEEDBACK_FORM_COMPLIANCE is then false. Otherwise the flag is true only when
			// COMPLIANCE_LIST has at least one entry. getJSONArray throws if that key is missing.
			if(!"R".equals(LicenseManager.getLicenseCode())) {
				JSONObject feedbackComplianceDetails = FeedbackUtil.getFeedbackFormComplianceDetails();
				showFeedbackFormCompliance = feedbackComplianceDetails.getJSONArray("COMPLIANCE_LIST").length() > 0;
				if(showFeedbackFormCompliance) {
					status.put("FEEDBACK_FORM_COMPLIANCE_DETAILS", feedbackComplianceDetails);
				}
			}
			status.put("SHOW_FEEDBACK_FORM_COMPLIANCE", showFeedbackFormCompliance);

			DataObject dO = CommonUtil.getCachedPersistence().get("ADSCountries",(Criteria)null);
			// The sort is applied to the clone rather than to the object returned by the cached
			// persistence.
			DataObject clonedDO = (DataObject) dO.clone();
			// Countries are ordered ascending by the CO column, which is sent as the display value
			// CLIENT_VALUE.
			clonedDO.sortRows("ADSCountries", new SortColumn[] {new SortColumn(new Column("ADSCountries","CO"),true)});
			Iterator iter = clonedDO.getRows("ADSCountries");
			JSONArray countryNames = new JSONArray();
			JSONObject countryCodes  = new JSONObject();
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				String name = (String)row.get("CO");
				String countryCode = (String)row.get("C");
				JSONObject countryDetails = new JSONObject();
				countryDetails.put("CLIENT_VALUE",name);
				countryDetails.put("SERVER_VALUE",countryCode);
				// This maps the COUNTRY_ID as a string to the country code. For example,
				// COUNTRY_ID 5 with code C stores "5" -> C, and the state loop below uses it to
				// find each state's country.
				countryCodes.put(((Long)row.get("COUNTRY_ID")).toString(),countryCode);
				countryNames.put(countryDetails);
			}
			status.put("COUNTRIES_LIST", countryNames);

			dO = CommonUtil.getCachedPersistence().get("ADSCountryStates",(Criteria)null);
			iter = dO.getRows("ADSCountryStates");
			JSONArray statesNames = new JSONArray();
			JSONObject countryStates  = new JSONObject();
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				String name = (String)row.get("STATE_NAME");
				String stateCode = (String)row.get("STATE_CODE");
				// A state's country code is looked up through the COUNTRY_ID map built above. If
				// the id has no country row, cCode is null.
				String cCode = countryCodes.optString(((Long)row.get("COUNTRY_ID")).toString(),null);
				JSONObject stateDetails = new JSONObject();
				stateDetails.put("CLIENT_VALUE",name);
				stateDetails.put("SERVER_VALUE",stateCode);
				statesNames.put(stateDetails);
				// The first state seen for a country code starts a new array, and later states for
				// the same code are appended. The result groups states per country code.
				if(countryStates.has(cCode))
					countryStates.getJSONArray(cCode).put(stateDetails);
				else
					countryStates.put(cCode, new JSONArray().put(stateDetails));
			}
			status.put("STATES_LIST", countryStates);
		}catch(Exception e){
			// Only the message is logged, not the exception, and the partly filled status is
			// returned.
			logger.log(Level.INFO, "Exception while getting feedback status");
		}
		return status;
	}

	public static JSONObject updateFeedbackSettings(JSONObject feedbackParams){
		JSONObject status = new JSONObject();
		try{
			JSONObject params = FeedbackUtil.getFeedbackParams();
			String alertName = feedbackParams.optString("ALERT_NAME");
			JSONObject alertDetails = FeedbackUtil.getAlertSettings(alertName);
			if(feedbackParams.optBoolean("UPDATE_REMINDER",false)){
				// optInt defaults to 0, so a missing STATUS also sets a reminder. The alert's
				// REMINDER_DURATION takes precedence over the REMINDER_DAYS parameter, which
				// defaults to "5". Five days adds 432,000,000 ms to the current time. A
				// non-numeric REMINDER_DAYS makes Long.valueOf throw, and nothing is saved.
				if(feedbackParams.optInt("STATUS")==0){
					Long resetInterval = alertDetails.optLong("REMINDER_DURATION",Long.valueOf(params.optString("REMINDER_DAYS","5")).longValue());
					resetInterval = TimeUnit.DAYS.toMillis(resetInterval);
					Long time = System.currentTimeMillis()+resetInterval;
					feedbackParams.put("REMINDER_TIME", time);
				}
				status.put("sSTATUS","ads.feedback.update_reminder_success");
			}
			else if(feedbackParams.optBoolean("ASK_ME_LATER",false)){
				// This uses the same duration precedence, but the fallback is RATING_INTERVAL with
				// default "10". Ten days adds 864,000,000 ms. The time is stored as a string,
				// unlike REMINDER_TIME, which is stored as a Long.
				Long resetInterval = alertDetails.optLong("REMINDER_DURATION",Long.valueOf(params.optString("RATING_INTERVAL","10")).longValue());
				resetInterval = TimeUnit.DAYS.toMillis(resetInterval);
				Long time = System.currentTimeMillis()+resetInterval;
				feedbackParams.put("PRODUCT_RATING_LATER_TIME", time.toString());
				// The trigger flag is removed so that it is not passed on to updateFeedbackParams
				// with the computed time.
				feedbackParams.remove("ASK_ME_LATER");
				status.put("sSTATUS","ads.feedback.ask_later_success");

			} else if(feedbackParams.optBoolean("UPDATE_RATING", false)){
				feedbackParams.put("IS_RATED","true");
				feedbackParams.remove("UPDATE_RATING");
				status.put("sSTATUS","ads.feedback.thank_you_for_rating");
			}
			// This runs after every branch, including when no flag matched, so the incoming params
			// are always passed on once the earlier steps do not throw.
			FeedbackUtil.updateFeedbackParams(feedbackParams);
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while updating feedback params: ",e);
		}
		return status;
	}

	public static JSONObject submitForm(HttpServletRequest request){
		JSONObject response = new JSONObject();
		try{
			String formName = request.getParameter("FORM_NAME");
			JSONObject formData = ServletRequestHandler.getRequestParameters(request);
			SecurityFilterProperties securityFilterConfig = SecurityFilterProperties
					.getInstance(request);
			// The CSRF parameter name comes from the security filter properties and defaults to
			// "adscsrf". It is removed so the token is not forwarded inside FORM_DATA.
			String csrfParamName = securityFilterConfig
					.getSecurityProperties().getProperty("csrf.param.name") != null ? securityFilterConfig
					.getSecurityProperties().getProperty("csrf.param.name")
					: "adscsrf";
					if(formData.has(csrfParamName)){
						formData.remove(csrfParamName);
					}
					// FORM_NAME must be present: a null formName throws here, and the method
					// returns an empty response.
					if(formName.equals(EXTEND_TRIAL_FORM) || formName.equals(QUOTE_FORM)){
						String className = CommonUtil.getProductParamValue("FEEDBACK_CUSTOM_FIELDS_PROVIDER");
						// The provider class named by the product parameter is loaded through
						// WhitelistedReflectionHandler and must be an ADSFeedbackProvider. Without
						// that parameter, the default ADSFeedbackProvider is used.
						ADSFeedbackProvider provider = className != null ? (ADSFeedbackProvider) new WhitelistedReflectionHandler().forName(className,ADSFeedbackProvider.class.getName()).newInstance() : new ADSFeedbackProvider();
						String licenseComponentString = provider.getLicenseComponentDetails(request);
						formData.put("LICENSE_COMPONENTS", licenseComponentString);
					}
					// optString returns "" for a missing key, so both a missing and an empty
					// PRODUCT_NAME get the product's name.
					if(formData.optString("PRODUCT_NAME").equals("")){
						formData.put("PRODUCT_NAME",CommonUtil.getProductName());
					}
					JSONObject creatorParams = new JSONObject();
					String customerID = CommonUtil.getCustomerId();
					// A null customer id is sent as an empty string.
					creatorParams.put("CUSTOMER_ID", customerID==null ? "" : customerID);
					// The cleaned form data is nested as a JSON string, not as an object.
					creatorParams.put("FORM_DATA", formData.toString());
					creatorParams.put("PRODUCT_NAME", CommonUtil.getProductName());
					creatorParams.put("FORM_NAME", formName);
					// The result of addData replaces the empty response object and becomes the
					// method's return value.
					response = CreatorAPIHandler.addData(FOOTER_FORMS_MODULE , MASTER_FORM , creatorParams);
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while submitting feedback form: ",e);
		}
		return response;
	}

	public static JSONObject submitTalkback(HttpServletRequest request){
		JSONObject status = new JSONObject();
		try{
			// When the fixed form-service URL is reachable, talkback takes the submitForm path, so
			// the request then needs FORM_NAME.
			if(FeedbackUtil.checkConnection("https://creator.zoho.com"))
				status = submitForm(request);
			else{
				// no connectivity to the form service: send the talkback by mail instead
				JSONObject params = FeedbackUtil.getFeedbackParams();
				JSONObject mailSettings = MailHandler.getMailSettings();
				// Mail is attempted only when an admin mail id is configured. Otherwise the status
				// reports failure without sending.
				if(!mailSettings.optString("ADMIN_MAIL_ID").equals("")){
					JSONArray paramList = new JSONArray();
					paramList.put("CUSTOMER_EMAIL");
					paramList.put("COMMENTS");
					paramList.put("MAIL_SUBJECT");
					// The mail body is built from the three listed request parameters.
					String mailContent = FeedbackUtil.constructMailTemplate(request, paramList,true);
					mailSettings.put("MESSAGE", mailContent);
					mailSettings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID",null));
					// Recipients come from the feedback parameter CC_ADDRESS, not from
					// ADMIN_MAIL_ID.
					mailSettings.put("TO_ADDRESSES", params.optString("CC_ADDRESS",null));
					mailSettings.put("SUBJECT", request.getParameter("MAIL_SUBJECT"));
					mailSettings.put("IGNORE_SERVER_FORMAT", true);
					mailSettings.put("ENABLE_HTML_FORMAT", false);
					try {
						// Send failures are caught here so the caller gets an eSTATUS rather than
						// an empty object.
						MailAction.sendMail(mailSettings);
						status.put("sSTATUS","ads.talkback.mail.sent_successful");
					} catch (Exception e) {
						status.put("eSTATUS","ads.talkback.mail.sent_failure");
					}
				}else{
					status.put("eSTATUS","ads.talkback.mail.sent_failure");
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while submitting talkback: ",e);
		}
		return status;
	}
}
