package com.calvodex.ads.fw.authentication.smartcard;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SmartCardAPI class is responsible for handling high-level interactions
 * with the SmartCard module, including fetching, adding, updating, enabling,
 * disabling, and deleting SmartCard configurations. It acts as an entry point
 * for managing SmartCard operations within the system, interfacing with the
 * SmartCard persistence layer and ensuring proper handling of user requests.
 */
public class SmartCardAPI {
	/**
	 * This logger and the one below share the "ADSLogger" name; only the second one is used by the
	 * methods here.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so another thread never
	 * sees a half-built instance.
	 */
	private volatile static SmartCardAPI instance = null;

	/**
	 * Lazily creates the single shared instance; the second null check inside the lock stops two
	 * threads that both passed the first check from creating two instances.
	 */
	public static SmartCardAPI getInstance() {
		if (instance == null) {
			synchronized (SmartCardAPI.class) {
				if (instance == null) {
					instance = new SmartCardAPI();
				}
			}
		}
		return instance;
	}

	private SmartCardAPI() {
	}

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Names of the session attributes that hold the outcome of the signed-in user's last
	 * addSmartCardConfiguration call. It is kept there instead of being returned so that
	 * showSmartCardConfiguredRows can report it on a later request of the same session.
	 */
	static final String IS_ADD_CA_SUCCESS = "isAddCASuccess";
	static final String ADD_CA_MESSAGE = "addCAMessage";

	/**
	 * Pulls the uploaded certificate from the "cretFileUpload" field, from the multipart items
	 * when present, otherwise from the plain request. Any failure is printed and null is returned,
	 * with no status message set.
	 */
	public String addSmartCardConfiguration(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject certFileJson = null;
			JSONObject requestParams = null;
			List requestItem = null;
			requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
			certFileJson = new JSONObject();
			if (requestParams.has("REQUEST_ITEMS")) {
				certFileJson = FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"),
						"cretFileUpload");
			} else {
				certFileJson = FileUtil.getFileFromRequest(request, "cretFileUpload");
			}
			return addSmartCardConfiguration(request, response, requestParams.getJSONObject("REQUEST_PARAMS"),
					certFileJson);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @param request
	 * @param response
	 * @param requestParams
	 * @param certFileJson
	 * @return null
	 * @throws Exception It takes the String request that contains the details of
	 *                   the certificate details that is needed to add to smart card
	 *                   configuration. The resulting success or failure message is
	 *                   stored for display.
	 */
	@SuppressWarnings("unchecked")
	public String addSmartCardConfiguration(HttpServletRequest request, HttpServletResponse response,
			JSONObject requestParams, JSONObject certFileJson) throws Exception {
		// Set-up on the form path. SSL must be on before any certificate is read; otherwise only
		// the alert message is stored and the flag keeps whatever value an earlier add in this
		// session left there.
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		if (!SSLHandler.isSSLEnabled()) {
			request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.alert_enable_ssl_port"));
			return null;
		}

		try {
			File certFile = (File) certFileJson.opt("FILE");
			String certFileName = certFileJson.optString("FILE_NAME");

			// Accepts only .crt and .cer names, with a limit of 1000 passed to the shared
			// validator. On rejection it returns at once and neither status field changes.
			boolean isValidfileExtension = com.calvodex.ads.fw.common.util.FileUtil.validateFileExtension(
					certFileName, "CERTIFICATE_PATH", "certificate", 1000L, new String[] { "crt", "cer" });
			if (!isValidfileExtension) {
				return null;
			}
			/*
			 * Add Certificate to the trusted store
			 */
			InputStream licenseFileContents = new FileInputStream(certFile);
			// Throws if smartCardParams is missing or is not JSON; the outer catch then stores the
			// generic failure message.
			String smartCardParams = requestParams.optString("smartCardParams", null);
			JSONObject jsonObj = new JSONObject(smartCardParams);
			X509Certificate x509Cert = null;

			try {
				// A file that does not parse as an X.509 certificate ends here with the
				// import-failed message, before anything is written to the trust store.
				x509Cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(licenseFileContents);
			} catch (Exception e) {
				request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed"));
				request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
				logger.log(Level.INFO, "", e);
				return null;
			}
			Date expiredOn = x509Cert.getNotAfter();
			Date currentDate = new Date();
			// Date.before is strict, so a certificate whose not-after equals the current instant
			// still counts as valid. Only expired certificates take the else branch.
			if (!expiredOn.before(currentDate)) {
				// Both mapping attributes must be present; if either is missing nothing is stored
				// and neither status field is touched.
				if (jsonObj.has("CRETIFICATE_MAPPING_ATTRIBUTE") && jsonObj.has("AD_MAPPING_ATTRIBUTE")) {
					JSONObject linkedDomainIds = new JSONObject();

					JSONObject linkedDomains = (JSONObject) jsonObj.get("LINKED_DOMAINS");
					Iterator it = linkedDomains.keys();

					while (it.hasNext()) {
						String domainName = (String) it.next();
						// The lookup result is discarded. The keys stored below are the domain
						// names exactly as they came in the request.
						ADSDomainHandler.getDomainDetails(domainName).optString("DOMAIN_NAME", null);
						linkedDomainIds.put(domainName, domainName);
					}
					jsonObj.put("LINKED_DOMAINS", linkedDomainIds);
					// Current time in milliseconds is used as the trust-store alias. The same
					// value goes to addSmartCardDetails, which ties the stored row to its
					// trust-store entry.
					Long randomAliasName = System.currentTimeMillis();
					logger.log(Level.INFO, "Add Certificate To Trusted Store is called");
					// The file is read again into memory here because the stream opened above has
					// already been consumed by certificate parsing.
					String result = SmartCardHandler.addCertificateToTrustedStore(certFileName,
							new ByteArrayInputStream(Files.readAllBytes(certFile.toPath())), randomAliasName);
					logger.log(Level.INFO, "Certificate To Trusted Store is result" + result);
					if (result != "" && result != null) {
						SmartCardHandler.addSmartCardDetails(x509Cert, jsonObj, certFileName, randomAliasName);
						request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_added_smartcard"));
						request.getSession().setAttribute(IS_ADD_CA_SUCCESS, true);
					} else {
						request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard"));
						request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
					}
					// Runs whatever the trust-store result was, so the feature is switched on once
					// a valid, unexpired certificate with mappings has been submitted.
					if (!SmartCardHandler.isSmartCardEnabled()) {
						SmartCardHandler.enableDisableSmarCard(true);
					}
				}
			} else {
				request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired"));
				request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard"));
			request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
		}
		return null;
	}

	/**
	 * @param request
	 * @param response
	 * @return SmartCardRows
	 * @throws Exception It takes the String request that contains the details of
	 *                   the smartcard configuration details that is needed to be update.
	 *                   The resulting success or failure message is put into the
	 *                   response JSON.
	 * 
	 */
	public String updateSmartCardConfiguration(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Update from the form path. Any exception leaves RESPONSE_JSON unset, but the view name
		// is still returned.
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject json = new JSONObject();
		try {
			String smartCardParams = request.getParameter("params");
			JSONObject jsonObj = new JSONObject(smartCardParams);
			String smartCardId = jsonObj.optString("SMARTCARD_ID", null);
			String cretMappingAttr = jsonObj.optString("CRETIFICATE_MAPPING_ATTRIBUTE", null);
			String adMappingAttr = jsonObj.optString("AD_MAPPING_ATTRIBUTE", null);
			String ocspServerName = jsonObj.optString("OCSP_SERVER_NAME", null);
			// getInt throws when OCSP_SERVER_PORT is absent or not numeric, which aborts the
			// update. updateSmartCardConfig treats an absent port as null instead.
			Integer ocspServerPort = jsonObj.getInt("OCSP_SERVER_PORT");
			// When IS_ENABLED is absent, null is passed on instead of a default value.
			Boolean isEnabled = (jsonObj.has("IS_ENABLED")? jsonObj.getBoolean("IS_ENABLED"):null);
			
			JSONObject linkedDomains = (JSONObject) jsonObj.get("LINKED_DOMAINS");
			JSONObject linkedDomainIds = new JSONObject();
			Iterator it = linkedDomains.keys();

			while (it.hasNext()) {
				String domainName = (String) it.next();
				String domainId = ADSDomainHandler.getDomainDetails(domainName).optString("DOMAIN_NAME", null);
				linkedDomainIds.put(domainId, domainId);
			}
			jsonObj.put("LINKED_DOMAINS", linkedDomainIds);
			
			String message = null;
			// The message key is chosen here and translated only once the response JSON is built.
			if (SmartCardHandler.updateSmartCardDetails(smartCardId, cretMappingAttr, adMappingAttr, ocspServerName, ocspServerPort, isEnabled, linkedDomains)) {
				message = "ads.admin.logon_settings.smartcard_settings.update_smartcard_success";
			} else {
				message = "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed";
			}
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			json.putOpt("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("statusMessage", rb.getString(message));
			request.setAttribute("RESPONSE_JSON", json);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			e.printStackTrace();
		}
		return "SmartCardRows";
	}

	/**
	 * It takes the String request that contains the details of the smartcard
	 * details that is needed to fetch.
	 * 
	 * @param request
	 * @param response
	 * @return null
	 */
	public String getSmartCardConfiguration(HttpServletRequest request, HttpServletResponse response) {
		JSONObject json = new JSONObject();
		try {
			String uniqueId = request.getParameter("uniqueId");
			if (uniqueId != null) {
				// A non-numeric uniqueId throws and is only logged. The caller then receives "{}",
				// because the body below is written in every case.
				json = SmartCardHandler.getSmartCardDetails(new Long(uniqueId));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		CommonUtil.setResponseText(response, json.toString());
		return null;

	}

	/**
	 * It takes the String request that contains the details of the configured
	 * certificate details that is needed to show.
	 * 
	 * @param request
	 * @param response
	 * @return SmartCard
	 */
	public String showSmartCardConfigured(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject json = new JSONObject();
			json.putOpt("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			json.put("domainList", ADSDomainHandler.getAllDomainDetails());
			request.setAttribute("RESPONSE_JSON", json);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return "SmartCard";
	}

	/**
	 * It takes the String request that contains the details of the configured
	 * certificate details that is needed to show.
	 * 
	 * @param request
	 * @param response
	 * @return SmartCardRows
	 */

	public String showSmartCardConfiguredRows(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject json = new JSONObject();
			json.putOpt("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("statusMessage", request.getSession().getAttribute(ADD_CA_MESSAGE) != null ? request.getSession().getAttribute(ADD_CA_MESSAGE) : "");
			json.put("isAddCASuccess", Boolean.TRUE.equals(request.getSession().getAttribute(IS_ADD_CA_SUCCESS)));
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			request.setAttribute("RESPONSE_JSON", json);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return "SmartCardRows";
	}

	/**
	 * @param request
	 * @param response
	 * @return SmartCardRows
	 * @throws Exception It takes the String request that contains the details of
	 *                   the smartcard details that is needed to delete. If it is
	 *                   deleted, the delete_smartcard_success message is put into
	 *                   the response JSON.
	 */
	public String deleteSmartCardDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject json = new JSONObject();
		// When uniqueId is missing nothing is deleted and RESPONSE_JSON is left unset.
		String uniqueId = request.getParameter("uniqueId");
		if (uniqueId != null) {
			SmartCardHandler.deleteSmartCardDetails(new Long(uniqueId));
			// Removing the last configuration also turns the feature off and sets client auth to
			// "false", so login no longer asks for a certificate that has no configuration.
			if (SmartCardHandler.isSmartCardDetailsEmpty()) {
				SmartCardHandler.enableDisableSmarCard(false);
				SmartCardHandler.updateClientAuth("false");
			}
			json.putOpt("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("statusMessage", rb.getString("ads.admin.logon_settings.smartcard_settings.delete_smartcard_success"));
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			request.setAttribute("RESPONSE_JSON", json);
		}
		return "SmartCardRows";
	}

	/**
	 * @param request
	 * @param response
	 * @return SmartCardRows
	 * @throws Exception It takes the String request that contains the smartcard
	 *                   status that is needed to be set.
	 */

	public String updateSmartCardStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject json = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);

		String smartCardStatus = request.getParameter("smartCardStatus");
		// Boolean.parseBoolean yields true only for "true" in any letter case; a missing or other
		// value disables the feature.
		SmartCardHandler.enableDisableSmarCard(Boolean.parseBoolean(smartCardStatus));
		// The reply reflects the state read back after the change, not the requested value.
		if (SmartCardHandler.isSmartCardEnabled()) {
			json.put("smartCardStatus", true);
			json.put("statusMessage", rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_enabled_smartcard"));
		} else {
			json.put("smartCardStatus", false);
			json.put("statusMessage", rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_disabled_smartcard"));
		}
		json.putOpt("configuredSmartCardList", SmartCardHandler.getSmartCardList());
		request.setAttribute("RESPONSE_JSON", json);
		return "SmartCardRows";
	}

	/**
	 * The method call the get smart card configurations in onpremise build
	 * <p>
	 * To get the SMARTCARD configurations
	 * </p>
	 * 
	 * @param request
	 * @param response
	 * @return String(Returns null while the response is send as HttpRequest)
	 */
	public String getSmartCardConfig(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject smartCardDetails = new JSONObject();
			boolean isSmartCardEnabled = SmartCardHandler.isSmartCardEnabled();
			smartCardDetails.put("IS_ENABLED", isSmartCardEnabled);
			smartCardDetails.put("IS_SSL_ENABLED", SSLHandler.isSSLEnabled());
			smartCardDetails.put("IS_CLUSTERING_ENABLED", ClusterUtil.isClusteringEnabled());
			// A pending restart is reported only while the feature is enabled; when disabled the
			// flag is always false.
			smartCardDetails.put("SMARTCARD_NEEDS_RESTART",
					isSmartCardEnabled && SmartCardHandler.getIsRestartRequired());
			JSONObject smartCardList = new JSONObject();
			// A "forwardTo" attribute means another handler called this one internally. The
			// details are then left in the SMART_CARD_DETAILS attribute instead of being written
			// to the response.
			if (request.getAttribute("forwardTo") != null) {
                smartCardList.put("ROW_COUNT",-1);
            }
			smartCardDetails.put("SMARTCARD_LIST", SmartCardHandler.getSmartCardDetails(new JSONObject()));
			smartCardDetails.put("SMARTCARD_LIST_COUNT", SmartCardHandler.getSmartCardList().size());
			smartCardDetails.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
			JSONArray domainList = new JSONArray();
			JSONArray domainDetails = ADSDomainHandler.getAllDomainDetails();
			// Every domain starts with IS_ENABLED false. The domain's DOMAIN_NAME value becomes
			// its ID, matching the keys used for LINKED_DOMAINS.
			for (int i = 0; i < domainDetails.length(); i++) {
				JSONObject domDetails = domainDetails.getJSONObject(i);
				JSONObject details = new JSONObject();
				details.put("IS_ENABLED", false);
				details.put("ID", domDetails.optString("DOMAIN_NAME", null));
				details.put("DOMAIN_DNS_NAME", domDetails.optString("DOMAIN_DNS_NAME", null));
				// The display name falls back to the DNS name when no display name is set; for
				// example, a domain with only DOMAIN_DNS_NAME "corp.local" is shown as
				// "corp.local".
				String displayName = domDetails.optString("DOMAIN_DISPLAY_NAME",
						domDetails.optString("DOMAIN_DNS_NAME", null));
				details.put("DISPLAY_NAME", displayName);
				domainList.put(details);
			}
			smartCardDetails.put("DOMAIN_LIST", domainList);
			smartCardDetails.put("DEFAULT_MAPPING_ATTIBIUTES_IN_CERTIFICATE", "SAN.OtherName");
			smartCardDetails.put("DEFAULT_MAPPING_ATTIBIUTES_IN_AD", "userPrincipalName");
			smartCardDetails.put("MAPPING_ATTIBIUTES_IN_CERTIFICATE", SmartCardHandler.getCertificateMappingAttributes());
			smartCardDetails.put("MAPPING_ATTIBIUTES_IN_AD", SmartCardHandler.getADMappingAttributes());
			smartCardDetails.put("IS_PARENT_PRODUCT", CommonUtil.isParentProduct());
			JSONObject dateFormat = PersonalizeUtil.getDateTimeFormat(request);
			SmartCardHandler.getIntegratedProductsSmartCardConfig(smartCardDetails, dateFormat);
			if (request.getAttribute("forwardTo") != null) {
                request.setAttribute("SMART_CARD_DETAILS",smartCardDetails);
                return null;
            }
			CommonUtil.setResponseText(response, smartCardDetails.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * The method call the get smart card configurations table in onpremise build
	 * <p>
	 * To get the SMARTCARD configurations details
	 * </p>
	 * 
	 * @param request
	 * @param response
	 * @return String(Returns null while the response is send as HttpRequest)
	 */
	public String getSmartCardTableConfig(HttpServletRequest request, HttpServletResponse response) {
		JSONObject smartCardDetails = new JSONObject();
		try {
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			// If PRODUCT_ID is omitted the request is for this product. Any other id goes to
			// getSmartCardTableData for that integrated product.
			Long productId = requestDetails.has("PRODUCT_ID") ? requestDetails.getLong("PRODUCT_ID") : null;
			Long prodId = null;
			if (productId != null) {
				prodId = productId;
			} else {
				prodId = CommonUtil.getProductId();
			}
            JSONObject dateFormat = PersonalizeUtil.getDateTimeFormat(request);
			if (CommonUtil.getProductId().equals(prodId)) {
				JSONArray smartcardList = null;
				// Dates are formatted only in the parent product, and only when the user has a
				// date-time format; otherwise raw details are returned.
				if (CommonUtil.isParentProduct()) {
					smartcardList = dateFormat != null ? SmartCardHandler.formatSmartCardList(
							SmartCardHandler.getSmartCardDetails(requestDetails), dateFormat)
							: SmartCardHandler.getSmartCardDetails(requestDetails);
				} else {
					smartcardList = SmartCardHandler.getSmartCardDetails(requestDetails);
				}
				smartCardDetails.put("SMARTCARD_LIST", smartcardList);
				smartCardDetails.put("SMARTCARD_LIST_COUNT", SmartCardHandler.getSmartCardList().size());
				// IS_RUNNING is always true on this branch; for other products the flag, if any,
				// comes from getSmartCardTableData.
				smartCardDetails.put("IS_RUNNING", true);
			} else {
				smartCardDetails = SmartCardHandler.getSmartCardTableData(prodId, requestDetails);
                if(smartCardDetails.has("SMARTCARD_LIST") && smartCardDetails.getJSONArray("SMARTCARD_LIST").length() > 0) {
                    JSONArray smartcardList = dateFormat != null
                                    ? SmartCardHandler.formatSmartCardList(smartCardDetails.getJSONArray("SMARTCARD_LIST"), dateFormat)
                                                    : new JSONArray();
                }
			}
	        CommonUtil.setResponseText(response, smartCardDetails.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * The method call the add smart card configuration in onpremise build
	 * <p>
	 * To add the SMARTCARD configuration
	 * </p>
	 * 
	 * @param request
	 * @param response
	 * @return String(Returns null while the response is send as HttpRequest)
	 */
	public String addSmartCardConfig(HttpServletRequest request, HttpServletResponse response) {
		// Same as addSmartCardConfiguration, but reads the file from the "CERTIFICATE_PATH" field.
		try {
			JSONObject certFileJson = null;
			JSONObject requestParams = null;
			List requestItem = null;
			requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
			certFileJson = new JSONObject();
			if (requestParams.has("REQUEST_ITEMS")) {
				certFileJson = FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"),
						"CERTIFICATE_PATH");
			} else {
				certFileJson = FileUtil.getFileFromRequest(request, "CERTIFICATE_PATH");
			}
			return addSmartCardConfig(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), certFileJson);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The method call the add smart card configuration in onpremise build
	 * <p>
	 * To add the SMARTCARD configuration
	 * </p>
	 * 
	 * @param request
	 * @param response
	 * @param requestParams, certFileJson
	 * @return String(Returns null while the response is send as HttpRequest)
	 * @throws JSONException
	 */
	public String addSmartCardConfig(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams,
			JSONObject certFileJson) throws JSONException {
		JSONObject result = new JSONObject();
		File certFile = null;
		String certFileName = null;
		String licenseFileMD5Sum = null;
		byte[] licenseFileContents = null;
		ArrayList<String> productList = null;
		List requestItem = null;
		boolean isServletMultipartRequest = false;
		try {
			JSONObject smartCardConfig = new JSONObject();
			// The certificate can come inline as Base64 in CERTIFICATE_FILE, or as an uploaded
			// file. In both cases raw bytes, a name and an MD5 sum are gathered for
			// applyCertificates.
			if (requestParams.has("CERTIFICATE_FILE")) {
				licenseFileContents = Base64.decodeBase64(requestParams.optString("CERTIFICATE_FILE").getBytes());
				certFileName = requestParams.optString("CERTIFICATE_NAME", null);
				licenseFileMD5Sum = CipherUtil.getMD5Sum(new ByteArrayInputStream(licenseFileContents));
			} else {
				certFile = (File) certFileJson.opt("FILE");
				certFileName = certFileJson.optString("FILE_NAME");
				// With no uploaded file, the certificate is taken from request attributes that an
				// internal caller set. A null file from that source too makes readAllBytes throw,
				// which the catch below reports as failure.
				if (certFile == null) {
					certFile = (File) request.getAttribute("CERTIFICATE_FILE");
					certFileName = (String) request.getAttribute("CERTIFICATE_NAME");
					licenseFileMD5Sum = CipherUtil.getMD5Sum(certFile);
				}
				licenseFileContents = Files.readAllBytes(certFile.toPath());
				// Recomputed for both file sources, so the sum always matches the bytes just read.
				licenseFileMD5Sum = CipherUtil.getMD5Sum(certFile);
			}
			boolean isValidfileExtension = com.calvodex.ads.fw.common.util.FileUtil.validateFileExtension(
					certFileName, "CERTIFICATE_PATH", "certificate", 1000L, new String[] { "crt", "cer" });
			// When the name is rejected, result stays empty and the caller receives "{}".
			if (isValidfileExtension) {
				String config = requestParams.optString("SMARTCARD_CONFIG", null);
				smartCardConfig = new JSONObject(config);
				// A missing or blank product list means this product only. Otherwise the comma
				// list is split as given, for example "101,102" gives ["101","102"]. The key is
				// then removed from the config passed to applyCertificates.
				if (!smartCardConfig.has("SMARTCARD_PRODUCT_LIST")
						|| smartCardConfig.optString("SMARTCARD_PRODUCT_LIST").trim().isEmpty()) {
					productList = new ArrayList<String>();
					productList.add(String.valueOf(CommonUtil.getProductId()));
				} else {
					productList = new ArrayList<String>(
							Arrays.asList(smartCardConfig.optString("SMARTCARD_PRODUCT_LIST").split(",")));
					smartCardConfig.remove("SMARTCARD_PRODUCT_LIST");
				}
				result = SmartCardHandler.applyCertificates(productList, licenseFileContents, licenseFileMD5Sum,
						certFileName, smartCardConfig);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			// Keeps any eSTATUS the handler had already set, and adds the generic failure key only
			// when none exists.
			if (!result.has("eSTATUS")) {
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
			}
		}
		JSONObject smartCardStatus = null;
			smartCardStatus = result;
		if (request.getAttribute("forwardTo") != null) {
		  	ArrayList<String> keys = new ArrayList<String>(Arrays.asList(JSONUtil.getJSONKeys(result)));
		  	// When forwarded, the result is unwrapped to this product's entry if it is keyed by
		  	// the product display name; otherwise the whole result is passed on.
		  	if(keys.contains(CommonUtil.getProductDisplayName())){
		  		smartCardStatus = result.getJSONObject(CommonUtil.getProductDisplayName());
		  	}
            request.setAttribute("SMART_CARD_DETAILS",smartCardStatus);
            return null;
        }
		CommonUtil.setResponseText(response, smartCardStatus.toString());
		return null;
	}

	/**
	 * The method call the update smart card configuration in onpremise build
	 * <p>
	 * To update the SMARTCARD configuration
	 * </p>
	 * 
	 * @param request
	 * @param response
	 * @return String(Returns null while the response is send as HttpRequest)
	 * @throws JSONException 
	 */
	public String updateSmartCardConfig(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject result = new JSONObject();
		try {
			JSONObject resquestDetails = JSONUtil.convertRequestToJSON(request);
			JSONObject smartCardDetails = new JSONObject(resquestDetails.getString("UDPATE_SMARTCARD_CONFIG"));
			
			// An existing configuration clashing with this one blocks the update. The handler's
			// eSTATUS value, listing the clashing domains, is passed back as duplicateDomains.
			JSONObject returnStatus = SmartCardHandler.isConfigAlreadyPresent(smartCardDetails);
			if (returnStatus.has("eSTATUS")) {
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.duplicate_entry");
				result.put("duplicateDomains", returnStatus.getString("eSTATUS"));
			} else {

				String smartCardId = smartCardDetails.optString("SMARTCARD_ID");
				String cretMappingAttr = smartCardDetails.optString("CRETIFICATE_MAPPING_ATTRIBUTE", null);
				String adMappingAttr = smartCardDetails.optString("AD_MAPPING_ATTRIBUTE", null);
				String ocspServerName = smartCardDetails.optString("OCSP_SERVER_NAME", null);
				// Unlike the form path, a missing port becomes null instead of aborting.
				Integer ocspServerPort = smartCardDetails.has("OCSP_SERVER_PORT") ? smartCardDetails.optInt("OCSP_SERVER_PORT") : null;
				// IS_ENABLED and LINKED_DOMAINS are required here; if either is missing, the catch
				// reports the update as failed.
				Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
				JSONObject linkedDomains = smartCardDetails.getJSONObject("LINKED_DOMAINS");
				Long productString = smartCardDetails.has("PRODUCT_ID") ? smartCardDetails.getLong("PRODUCT_ID") : null;
				Long prodId = null;
				if (productString != null) {
					prodId = productString;
				} else {
					prodId = CommonUtil.getProductId();
				}
				if (CommonUtil.getProductId().equals(prodId)) {
					if (SmartCardHandler.updateSmartCardDetails(smartCardId, cretMappingAttr, adMappingAttr, ocspServerName, ocspServerPort, isEnabled, linkedDomains)) {
						result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.update_smartcard_success");
						// A tracking entry is written only after a successful update, on both the
						// local and the integrated-product branch.
						SmartCardHandler.addMETrackEntry(prodId, "UPDATE");
					} else {
						result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed");
					}
				} else {
					// For another product the handler's result replaces the local one completely,
					// so its sSTATUS or eSTATUS keys are returned as they are.
					result = SmartCardHandler.updateIntegratedProductSmartcard(prodId, smartCardDetails);
					if(result.has("sSTATUS")) {
						SmartCardHandler.addMETrackEntry(prodId, "UPDATE");
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed");
		}
		if (request.getAttribute("forwardTo") != null) {
            request.setAttribute("SMART_CARD_DETAILS",result);
            return null;
        }
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/**
	 * The method call the delete smart card configuration in onpremise build
	 * <p>
	 * To delete the SMARTCARD configuration
	 * </p>
	 * 
	 * @param request
	 * @param response
	 * @return String(Returns null while the response is send as HttpRequest)
	 * @throws Exception 
	 */
	public String deleteSmartCardConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		try {
			JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
			// SMARTCARD_ID must be numeric; otherwise the request fails with the delete-failed
			// key.
			Long smartCardId = smartCardDetails.getLong("SMARTCARD_ID");
			Long productString = smartCardDetails.has("PRODUCT_ID") ? smartCardDetails.getLong("PRODUCT_ID") : null;
			Long prodId = null;
			if (productString != null) {
				prodId = productString;
			} else {
				prodId = CommonUtil.getProductId();
			}
			if (CommonUtil.getProductId().equals(prodId)) {
				SmartCardHandler.deleteSmartCardDetails(smartCardId);
				result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.delete_smartcard_success");
				result.put("SMARTCARD_ID", smartCardId);
				SmartCardHandler.addMETrackEntry(prodId, "DELETE");
				// When the last configuration is deleted the feature is switched off. Unlike
				// deleteSmartCardDetails, client auth is not changed here.
				if(SmartCardHandler.getSmartCardList().size() == 0) {
					SmartCardHandler.enableDisableSmarCard(false);
				}
			} else {
				result = SmartCardHandler.deleteIntegratedProductSmartcard(prodId, smartCardId);
				if(result.has("sSTATUS")) {
					SmartCardHandler.addMETrackEntry(prodId, "DELETE");
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.delete_smartcard_failed");
		}
		if (request.getAttribute("forwardTo") != null) {
            request.setAttribute("SMART_CARD_DETAILS",result);
            return null;
        }
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/**
	 * The method call the enable disable smart card configuration in onpremise
	 * build
	 * <p>
	 * To enable disable the SMARTCARD configuration
	 * </p>
	 * 
	 * @param request
	 * @param response
	 * @return String(Returns null while the response is send as HttpRequest)
	 */
	public String enableDisableSmartCardConfig(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
			Long smartCardId = smartCardDetails.getLong("SMARTCARD_ID");
			Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
			Long productString = smartCardDetails.has("PRODUCT_ID") ? smartCardDetails.getLong("PRODUCT_ID") : null;
			Long prodId = null;
			if (productString != null) {
				prodId = productString;
			} else {
				prodId = CommonUtil.getProductId();
			}
			if (CommonUtil.getProductId().equals(prodId)) {
				// The aggregate state is read before and after, so the global switch is flipped
				// only when the set of enabled configurations goes from none to some, or from some
				// to none. For example, enabling one of three disabled configurations turns the
				// feature on, while disabling one of two enabled ones leaves it alone.
				Boolean isSmartCardConfigEnabledOld = SmartCardHandler.isAnySmartCardConfigEnabled();
				if (SmartCardHandler.enableDisableSmartCardConfig(smartCardId, isEnabled)) {
					Boolean isSmartCardConfigEnabledNew = SmartCardHandler.isAnySmartCardConfigEnabled();
					if (isEnabled) {
						result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_success");
					} else {
						result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.disable_success");
					}
					if (isSmartCardConfigEnabledOld != isSmartCardConfigEnabledNew) {
						SmartCardHandler.enableDisableSmarCard(isEnabled);
						// The restart flag is added only when the global switch changed.
						result.put("SMARTCARD_NEEDS_RESTART", SmartCardHandler.getIsRestartRequired());
					}
					result.put("SMARTCARD_ID", smartCardId);
					result.put("IS_ENABLED", isEnabled);
				} else {
					result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
				}
			} else {
				// For another product the handler's result is returned as it is.
				result = SmartCardHandler.enableDisableIntegratedProductSmartCard(prodId, smartCardId, isEnabled);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		// This method ignores "forwardTo" and always writes the response. After an exception the
		// body is whatever result held, often "{}".
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/**
	 * The method call the enable disable smart card in onpremise build
	 * <p>
	 * To enable disable the SMARTCARD
	 * </p>
	 * 
	 * @param request
	 * @param response
	 * @return String(Returns null while the response is send as HttpRequest)
	 * @throws JSONException 
	 */
	public String enableDisableSmartCard(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject result = new JSONObject();
		try {
			JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
			Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
			Long productString = smartCardDetails.has("PRODUCT_ID") ? smartCardDetails.getLong("PRODUCT_ID") : null;
			Long prodId = null;
			if (productString != null) {
				prodId = productString;
			} else {
				prodId = CommonUtil.getProductId();
			}
			if (CommonUtil.getProductId().equals(prodId)) {
				if (SmartCardHandler.enableDisableSmarCard(isEnabled)) {
					// A restart is reported as needed only when enabling.
					result.put("SMARTCARD_NEEDS_RESTART", isEnabled && SmartCardHandler.getIsRestartRequired());
					result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_success");
					result.put("IS_ENABLED", isEnabled);
					// Turning the feature off also disables every individual configuration, so
					// enabling it again later does not bring back the old per-configuration
					// states.
					if (!isEnabled) {
						SmartCardHandler.enableDisableSmartCardConfig(false);
					}
				} else {
					result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
				}
			} else {
				// Other products are handled entirely by the integrated-product handler, which
				// receives the whole request JSON.
				result = SmartCardHandler.enableIntegratedProductSmartCard(prodId, smartCardDetails);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
		}
		if (request.getAttribute("forwardTo") != null) {
            request.setAttribute("SMART_CARD_DETAILS",result);
            return null;
        }
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

}
