/*
 * Manages the security advisory contact: reading stored contact details and email verification
 * state from the Config singleton, validating and uploading new details, re-uploading stored ones,
 * and reporting build changes. Most methods return a JSON status whose STATUS_CODE is 0 on
 * success, -1 on failure, 7426 when there is no primary contact or the data handler refuses the
 * update, or the code of a thrown BaseStatusCode. Before a contact upload, testConnection checks
 * that Constants.getAppUrl() is reachable, and an unreachable URL raises BaseStatusCode 60008.
 */
package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.zoho.me.security.alert.bean.SecurityAlertDataHandler;
import com.zoho.me.security.alert.common.AlertCommonData;
import com.zoho.me.security.alert.common.CollectBuildNumber;
import com.zoho.me.security.alert.common.Config;
import com.zoho.me.security.alert.common.Constants;
import com.zoho.me.security.alert.common.SecurityAlertContact;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityAdvisoryHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Builds the form data for the advisory settings; any exception is logged and the partly
	 * filled params are returned.
	 */
	public static JSONObject getSecurityAdvisoryDetails() {
		JSONObject params = new JSONObject();
		try {
			Config config = Config.getInstance();
			params.put("ORG_NAME", config.getOrgName());
			params.put("PRIMARY_MAIL", config.getPrimaryContact());
			params.put("SECONDARY_MAILS", config.getCcs());
			params.put("TELEPHONE", config.getTelephone());
			params.put("VERIFICATION_MAX_INTERVAL", config.getMaxInterval());
			params.put("COUNTRY_LIST", CountryUtil.getCountriesListAsClientServerValues().getJSONArray("COUNTRIES"));
			params.put("STATE_LIST", CountryUtil.getCountriesListAsClientServerValues().getJSONObject("STATES"));
			if (config.getCountry() != null) {
				// The stored country is looked up by its CO value and shown as its C value,
				// falling back to the stored text when no match is found.
				JSONObject countryDetails = CountryUtil.getCountryDetails("CO", config.getCountry());
				String selectedCountry = (countryDetails != null) ? countryDetails.getString("C") : config.getCountry();
				params.put("COUNTRY", selectedCountry);
			} else {
				// With no stored country, the default country supplies COUNTRY and, if present,
				// STATE.
				JSONObject countryDetails = CountryUtil.getDefaultCountryDetails();
				if (countryDetails.has("countryCode")) {
					params.put("COUNTRY", countryDetails.getString("countryCode"));
					if (countryDetails.has("stateCode")) {
						params.put("STATE", countryDetails.getString("stateCode"));
					}
				}
			}
			// Runs after the country block, so a stored state replaces any default stateCode put
			// above.
			if (config.getState() != null) {
				JSONObject stateDetails = CountryUtil.getStateDetails("STATE_NAME", config.getState());
				String selectedState = (stateDetails != null) ? stateDetails.getString("STATE_CODE") : config.getState();
				params.put("STATE", selectedState);
			}
            // Verification status is fetched only with a primary contact, and may reach the server
            // through testConnection.
            if (!config.getPrimaryContact().isEmpty()) {
				JSONObject verificationStatus = getEmailVerificationStatus();
				params.put("MAIL_STATUS", verificationStatus.get("MAIL_STATUS"));
				params.put("IS_PENDING", verificationStatus.get("IS_PENDING"));
				if (verificationStatus.has("NO_CONNECTION")) {
					params.put("NO_CONNECTION", verificationStatus.get("NO_CONNECTION"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
		}
		return params;
	}


	/**
	 * Computes a status for the primary address and each cc address, along with counts and the
	 * IS_PENDING and IS_EXPIRED flags.
	 */
	public static JSONObject getEmailVerificationStatus() {
		JSONObject verificationStatus = new JSONObject();
		try {
			Config config = Config.getInstance();

			if (!config.getPrimaryContact().isEmpty()) {
				// When unreachable, NO_CONNECTION is set but statuses are still computed from the
				// stored config.
				if (testConnection(Constants.getAppUrl())) {
					Properties securityProperties = config.getConfig();
					// Back-date the last verification time by one hour so the status is fetched again
					securityProperties.setProperty(
							"last_everified_time",
							Long.toString(System.currentTimeMillis()
									- 3600000L));
					config.storeProperties(securityProperties);
					config.getEmailVerficationStatus();
				} else {
					verificationStatus.put("NO_CONNECTION", true);
				}
				boolean isPending = false;
				boolean isAnyMailVerificationExpired = false;
				int verifiedMailCount = 0;
				JSONArray mailStatusArray = new JSONArray();
				// Maps "Pending" to PENDING and "Expired" to EXPIRED; any other text becomes
				// ACTIVE.
				String mailStatus = config.getEmailVerificationStatus(config.getPrimaryContact()).trim();
				String mailVerificationStatus = mailStatus.equals("Pending") ? "PENDING"
						: (mailStatus.equals("Expired") ? "EXPIRED"
								: "ACTIVE");
				String mailExpiry = config.getDoubleOptInExpiry(config.getPrimaryContact());
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
				// A value not in dd-MMM-yyyy HH:mm:ss form throws here and the method returns
				// STATUS_CODE -1.
				Date mailExpiryDate = sdf.parse(mailExpiry);
				long mailExpiryTime = mailExpiryDate.getTime();
				long currentTime = System.currentTimeMillis();
				// Whole days since the expiry time, truncated toward zero and negative while it
				// lies ahead. Example: an expiry ten days back with a max interval of 7 gives 10
				// >= 7, so a PENDING address turns EXPIRED.
				long diff = TimeUnit.DAYS.convert(currentTime - mailExpiryTime, TimeUnit.MILLISECONDS);
				if (diff >= config.getMaxInterval() && mailVerificationStatus.equals("PENDING")) {
					mailVerificationStatus = "EXPIRED";
				}
				if (mailVerificationStatus.equals("EXPIRED")) {
					isAnyMailVerificationExpired = true;
				}
				// EXPIRED also counts as pending, so IS_PENDING is true when any address is not
				// ACTIVE.
				if (!mailVerificationStatus.equals("ACTIVE")) {
					isPending = true;
				} else {
					verifiedMailCount++;
				}
				mailStatusArray.put(new JSONObject().put("MAIL_ID", config.getPrimaryContact())
						.put("IS_PRIMARY", true).put("STATUS", mailVerificationStatus));
				if (!config.getCcs().isEmpty()) {
					// Entries are split on commas without trimming, so each is used as written for
					// the lookups and as MAIL_ID.
					String[] secMails = config.getCcs().split(",");
					for (String secMail : secMails) {
						mailStatus = config.getEmailVerificationStatus(secMail).trim();
						String secMailVerificationStatus = mailStatus.equals("Pending") ? "PENDING"
								: (mailStatus.equals("Expired") ? "EXPIRED"
										: "ACTIVE");
						mailExpiry = config.getDoubleOptInExpiry(secMail);
						mailExpiryDate = sdf.parse(mailExpiry);
						mailExpiryTime = mailExpiryDate.getTime();
						diff = TimeUnit.DAYS.convert(currentTime - mailExpiryTime, TimeUnit.MILLISECONDS);
						if (diff >= config.getMaxInterval() && secMailVerificationStatus.equals("PENDING")) {
							secMailVerificationStatus = "EXPIRED";
						}
						if (secMailVerificationStatus.equals("EXPIRED")) {
							isAnyMailVerificationExpired = true;
						}
						if (!secMailVerificationStatus.equals("ACTIVE")) {
							isPending = true;
						} else {
							verifiedMailCount++;
						}
						mailStatusArray.put(new JSONObject().put("MAIL_ID", secMail).put("IS_PRIMARY", false)
								.put("STATUS", secMailVerificationStatus));
					}
				}
				// Example: an ACTIVE primary and two ccs of which one is PENDING give a total of
				// 3, 2 verified and IS_PENDING true.
				verificationStatus.put("TOTAL_MAIL_COUNT", mailStatusArray.length());
				verificationStatus.put("VERIFIED_MAIL_COUNT", verifiedMailCount);
				verificationStatus.put("MAIL_STATUS", mailStatusArray);
				verificationStatus.put("IS_PENDING", isPending);
				verificationStatus.put("IS_EXPIRED", isAnyMailVerificationExpired);
				verificationStatus.put("STATUS_CODE", 0);
			} else {
				verificationStatus.put("STATUS_CODE", 7426);
			}
		} catch (Exception e) {
			verificationStatus.put("STATUS_CODE", -1);
			logger.log(Level.SEVERE, "", e);
		}
		return verificationStatus;
	}

	/**
	 * Validates the submitted addresses, checks connectivity, then uploads the contact details
	 * from the request through SecurityAlertContact.
	 */
	public static JSONObject addOrUpdateSecurityAdvisoryData(HttpServletRequest request) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Properties configProp = Config.getInstance().getConfigProp();
			// The handler class is named by the data_handler property and instantiated on each
			// call; its allowUserToUpdate decides whether the request may change the contact.
			SecurityAlertDataHandler securityAlertDataHandler = (SecurityAlertDataHandler) Class
					.forName(configProp.getProperty("data_handler")).newInstance();
			if (securityAlertDataHandler.allowUserToUpdate(request)) {
				try {
					// A missing Primary_contact_email also fails inside this try and is reported
					// as an invalid mail.
					InternetAddress primaryMail = new InternetAddress(
							request.getParameter("Primary_contact_email").trim());
					primaryMail.validate();
				} catch (Exception e) {
					status.put("STATUS_CODE", -1);
					status.put("CUSTOM_MSG",
							"ads.admin.product_settings.securityhardening.security_advisory.status.invalid_mail");
					return status;
				}
				try {
					if (request.getParameter("cc") != null && !request.getParameter("cc").isEmpty()) {
						// Each cc is validated as split, untrimmed; the first invalid one stops
						// the method with the cc message key.
						String[] ccs = request.getParameter("cc").trim().split(",");
						for (String cc : ccs) {
							InternetAddress ccMail = new InternetAddress(cc);
							ccMail.validate();
						}
					}
				} catch (Exception e) {
					status.put("STATUS_CODE", -1);
					status.put("CUSTOM_MSG",
							"ads.admin.product_settings.securityhardening.security_advisory.status.invalid_cc_mail");
					return status;
				}
				// SHOW_SECURITY_ADVISORY_LINK is set only when no primary contact is stored yet;
				// the thrown code is caught below, so both keys reach the caller.
				if (!testConnection(Constants.getAppUrl())) {
					Config config = Config.getInstance();
					if (config.getPrimaryContact().isEmpty()) {
						status.put("SHOW_SECURITY_ADVISORY_LINK", true);
					}
					throw BaseStatusCode.getBaseStatusCode(60008);
				}
				AlertCommonData alertCommonData = securityAlertDataHandler.getCommanData();
				alertCommonData.setPrimaryContact(request.getParameter("Primary_contact_email").trim());
				if (request.getParameter("Telephone_number") != null) {
					alertCommonData.setTelephone(request.getParameter("Telephone_number").trim());
				}
				String country = request.getParameter("Country").trim();
				// The request sends a C value, stored as its CO value, the reverse of the mapping
				// in getSecurityAdvisoryDetails; the state below likewise goes from STATE_CODE to
				// STATE_NAME.
				alertCommonData.setCountry(CountryUtil.getCountryDetails("C", country).getString("CO"));
				alertCommonData.setOrgName(request.getParameter("Organization_name").trim());
				if (request.getParameter("State") != null && !request.getParameter("State").isEmpty()) {
					String state = request.getParameter("State").trim();
					alertCommonData.setState(CountryUtil.getStateDetails("STATE_CODE", state).getString("STATE_NAME"));
				}
				if (request.getParameter("cc") != null && !request.getParameter("cc").isEmpty()) {
					// The cc list is stored as received, without the trim applied during
					// validation.
					alertCommonData.setCcs(request.getParameter("cc"));
				}
				SecurityAlertContact securityAlertContact = new SecurityAlertContact();
				securityAlertContact.init(false);
				JSONObject response = securityAlertContact.uploadContactInfo(alertCommonData);
				String msg = response.getString("msg");
				// Any msg other than success gives -1; a response without msg throws and reaches
				// the generic catch.
				if ("success".equals(msg)) {
					status.put("STATUS_CODE", 0);
				} else {
					status.put("STATUS_CODE", -1);
				}
			} else {
				status.put("STATUS_CODE", 7426);
			}
		} catch (BaseStatusCode e) {
			status.put("STATUS_CODE", e.getOrgStatusCode());
		} catch (Exception e) {
			// No STATUS_CODE is set on this path, so the caller gets only the keys put before the
			// failure.
			logger.log(Level.SEVERE, "", e);
		}
		return status;
	}

	/**
	 * Re-uploads the stored contact details, requiring a primary contact and the handler's
	 * consent; allowUserToUpdate gets null as no request is available here.
	 */
	public static JSONObject resendSecurityAdvisorySubscriptionMail() throws Exception {
		JSONObject status = new JSONObject();
		try {
			Config config = Config.getInstance();
			SecurityAlertDataHandler securityAlertDataHandler = (SecurityAlertDataHandler) Class
					.forName(config.getConfigProp().getProperty("data_handler")).newInstance();
			if (!config.getPrimaryContact().isEmpty() && securityAlertDataHandler.allowUserToUpdate(null)) {
				if (!testConnection(Constants.getAppUrl())) {
					throw BaseStatusCode.getBaseStatusCode(60008);
				}
				AlertCommonData alertCommonData = securityAlertDataHandler.getCommanData();
				alertCommonData.setPrimaryContact(config.getPrimaryContact());
				if (!config.getTelephone().isEmpty()) {
					alertCommonData.setTelephone(config.getTelephone());
				}
				// Country and state are passed in their stored form, so no CountryUtil mapping is
				// applied.
				alertCommonData.setCountry(config.getCountry());
				alertCommonData.setOrgName(config.getOrgName());
				if (config.getState() != null) {
					alertCommonData.setState(config.getState());
				}
				if (!config.getCcs().isEmpty()) {
					alertCommonData.setCcs(config.getCcs());
				}
				SecurityAlertContact securityAlertContact = new SecurityAlertContact();
				securityAlertContact.init(false);
				JSONObject response = securityAlertContact.uploadContactInfo(alertCommonData);
				String msg = response.getString("msg");
				if ("success".equals(msg)) {
					status.put("STATUS_CODE", 0);
				} else {
					status.put("STATUS_CODE", -1);
				}
			} else {
				status.put("STATUS_CODE", 7426);
			}
		} catch (BaseStatusCode e) {
			status.put("STATUS_CODE", e.getOrgStatusCode());
		} catch (Exception e) {
			// Unlike addOrUpdateSecurityAdvisoryData, unexpected failures here report -1.
			status.put("STATUS_CODE", -1);
			logger.log(Level.SEVERE, "", e);
		}
		return status;
	}

	/**
	 * With an installation id present, always marks update_required in the stored properties, then
	 * uploads build info only when the stored prd_build or prd_version differs, ignoring case,
	 * from the running product's values.
	 */
	public static void updateBuildInfo() {
		try {
			Config config = Config.getInstance();
			if (config.getInstallationID() != null) {
				Properties securityProperties = Config.getInstance().getConfig();
				securityProperties.setProperty("update_required", "true");
				config.storeProperties(securityProperties);
				Properties configProp = config.getConfigProp();
				CollectBuildNumber collectBuildNumber = new CollectBuildNumber();
				String currentVersion = collectBuildNumber.getProductVersion();
				String currentBuild = collectBuildNumber.getBuildNumber();
				if (!configProp.getProperty("prd_build", "").equalsIgnoreCase(currentBuild)
						|| !configProp.getProperty("prd_version", "").equalsIgnoreCase(currentVersion)) {
					logger.log(Level.INFO, "Going to update build number for security contact collection");
					SecurityAlertContact securityAlertContact = new SecurityAlertContact();
					securityAlertContact.updateBuilInfo(currentBuild, currentVersion);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
		}
	}

	private static boolean testConnection(String url) {
		boolean connectivity;
		try {
			// A true value of DENY_INTERNET_ACCESS, in any case, reports no connectivity without
			// connecting. If the property is unset, the call on null throws and the catch also
			// yields false.
			if (System.getProperty("DENY_INTERNET_ACCESS").equalsIgnoreCase("true")) {
				return false;
			}
			// Only connect() is attempted, through the proxy-aware helper; no data is read, and
			// any exception counts as unreachable.
			URLConnection conn = ADSURLConnection.openADSURLConnectionWithProxy(new URL(url), true);
			conn.connect();
			connectivity = true;
		} catch (Exception e) {
			connectivity = false;
		}
		return connectivity;
	}
}
