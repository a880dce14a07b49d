/*
 * Handles the servlet requests that manage smart-card certificate logon: uploading a CA
 * certificate with its attribute mapping, and listing, updating, deleting and switching
 * configurations on or off. Storage and trust-store work is handed to SmartCardHandler. One lazily
 * created instance serves every request and holds no per-request fields, so state moves only
 * through the HTTP session (the add outcome later read by showSmartCardConfiguredRows), request
 * attributes (RESPONSE_JSON, SMART_CARD_DETAILS, forwardTo) and the response body. Several
 * mutating methods compare the requested or linked domains with ADSDomainHandler's allowed list
 * for the logged-in user, then refuse or narrow the change. Methods reading PRODUCT_ID act locally
 * when it matches CommonUtil.getProductId() and otherwise call the handler's integrated-product
 * variants.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.cert.X509Certificate;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless request dispatcher; every method takes the request and response and returns either a
 * view name or null when it has written the response itself or forwarded data through a request
 * attribute.
 */
public class SmartCardAPI {
    private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * volatile lets the unsynchronized first check in getInstance see a fully constructed object
	 * once another thread has published it.
	 */
	private static volatile SmartCardAPI instance = null;
	/**
	 * Used by every method to record caught exceptions at INFO level together with the trust-store
	 * import progress.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Session key for the Boolean outcome of addSmartCardConfiguration;
	 * showSmartCardConfiguredRows reads it back on the next request.
	 */
	static final String IS_ADD_CA_SUCCESS = "isAddCASuccess";
	/**
	 * Session key for the localized status text paired with IS_ADD_CA_SUCCESS.
	 */
	static final String ADD_CA_MESSAGE = "addCAMessage";

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two racing threads from each creating an object.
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

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private SmartCardAPI() {
    }

    /**
     * Unpacks a multipart upload and delegates to the four-argument overload; the certificate
     * comes from the "cretFileUpload" field.
     */
    public String addSmartCardConfiguration(HttpServletRequest request, HttpServletResponse response) {
        try {
            List requestItem = null;
            JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
            JSONObject certFileJson = new JSONObject();
            // When the parser has already consumed the body into REQUEST_ITEMS the file is taken
            // from those items, otherwise it is read from the request directly.
            if (requestParams.has("REQUEST_ITEMS")) {
                certFileJson = FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "cretFileUpload");
            } else {
                certFileJson = FileUtil.getFileFromRequest(request, "cretFileUpload");
            }
    		// A missing REQUEST_PARAMS object makes getJSONObject throw; that lands in the catch
    		// below, so the method returns null.
    		return addSmartCardConfiguration(request, response, requestParams.getJSONObject("REQUEST_PARAMS"),certFileJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return null;
    }
    // Imports the uploaded CA certificate into the trusted store and saves its mapping configuration
    public String addSmartCardConfiguration(HttpServletRequest request, HttpServletResponse response,JSONObject requestParams,JSONObject certFileJson) throws Exception {

		// Outcome is reported only through ADD_CA_MESSAGE and IS_ADD_CA_SUCCESS in the session;
		// the return value is null on every path.
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);

		// Without SSL the message is stored but IS_ADD_CA_SUCCESS is left as a previous call set
		// it.
		if( !SSLHandler.isSSLEnabled()){
			request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.alert_enable_ssl_port"));
			return null;
		}
		try {
			File certFile = (File)certFileJson.opt("FILE");
			String certFileName = certFileJson.optString("FILE_NAME");
			// Only .crt and .cer names pass; a rejected name returns null without writing any
			// session message.
			boolean isValidfileExtension = com.calvodex.ads.fw.common.util.FileUtil.validateFileExtension(certFileName, "CERTIFICATE_PATH", "certificate", 1000L, new String[]{"crt", "cer"});

			if(isValidfileExtension){
				InputStream licenseFileContents = new FileInputStream(certFile);
				// If smartCardParams is absent, the JSONObject constructor throws and the outer
				// catch records failed_to_add_smartcard.
				String smartCardParams = requestParams.optString("smartCardParams", null);
				JSONObject jsonObj = new JSONObject(smartCardParams);
				X509Certificate x509Cert = null;
				try {
					// Parsing the stream as X.509 confirms the upload really is a certificate
					// before anything is stored; a parse failure stores the import_failed message.
					x509Cert = X509Certificate.getInstance(licenseFileContents);
				} catch (Exception e) {
					request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed"));
					request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
					logger.log(Level.INFO, "", e);
					return null;
				}
				// Compares notAfter with now, for example a certificate that expired yesterday is
				// refused with the expired message and nothing is imported.
				Date expiredOn = x509Cert.getNotAfter();
				java.util.Date currentDate = new Date();
				if(expiredOn.before(currentDate)){
					request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired"));
					request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
					return null;
				}

				// Both mapping attributes must be present; if either is missing, nothing is stored
				// and no session message is set.
				if(jsonObj.has("CRETIFICATE_MAPPING_ATTRIBUTE") && jsonObj.has("AD_MAPPING_ATTRIBUTE")){

					// Each key of LINKED_DOMAINS must be in the user's allowed list; one unknown
					// domain aborts the whole add before the trust store is touched.
					ArrayList<String> allowedDomainsList = ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId());

					JSONObject linkedDomainIds = new JSONObject();
					// A missing or non-object LINKED_DOMAINS throws here and is reported as
					// failed_to_add_smartcard by the outer catch.
					JSONObject linkedDomains = (JSONObject)jsonObj.get("LINKED_DOMAINS");
					Iterator it = linkedDomains.keys();
					while (it.hasNext()) {
						String domainName = (String) it.next();
						if (!allowedDomainsList.contains(domainName)) {
							request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.integration_settings.sync_now.api_not_authorized"));
							request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
							return null;
						}else {
							linkedDomainIds.put(domainName, domainName);
						}
					}
					// Rewritten as a name-to-name map holding only the checked keys.
					jsonObj.put("LINKED_DOMAINS", linkedDomainIds);

					// The same millisecond timestamp becomes the trust-store alias and is also
					// saved with the details, which links the stored certificate to its
					// configuration row.
					Long randomAliasName  = System.currentTimeMillis();
					logger.log(Level.INFO, "Add Certificate To Trusted Store is called");
					// The file is re-read into memory because licenseFileContents was already
					// consumed by the certificate parser.
					String result = SmartCardHandler.addCertificateToTrustedStore(certFileName, new ByteArrayInputStream(Files.readAllBytes(certFile.toPath())), randomAliasName);
					logger.log(Level.INFO, "Certificate To Trusted Store is result"+result);
					// An empty or null alias result from the trust-store import counts as failure,
					// and then no configuration row is written.
					if(result != "" && result!=null){
						SmartCardHandler.addSmartCardDetails(x509Cert, jsonObj, certFileName, randomAliasName);
						request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_added_smartcard"));
						request.getSession().setAttribute(IS_ADD_CA_SUCCESS, true);
					} else {
						request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard"));
						request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
					}
					// Runs after either branch, so the feature switch is turned on even when the
					// import result was empty.
					if(!SmartCardHandler.isSmartCardEnabled()){
						SmartCardHandler.enableDisableSmarCard(true);
					}
				}
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "", e);
			request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard"));
			request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
			}
		return null;
    }

    /**
     * Legacy update that reads a JSON string from the "params" parameter and returns the
     * SmartCardRows view with RESPONSE_JSON.
     */
    public String updateSmartCardConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    ADSResourceBundle rb = I18N.getInstance().getBundle(request);
	    JSONObject json = new JSONObject();
		String message = "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed";
		try {
			String smartCardParams = request.getParameter("params");
			JSONObject jsonObj = new JSONObject(smartCardParams);
			String smartCardId = jsonObj.optString("SMARTCARD_ID", null);
			String cretMappingAttr = jsonObj.optString("CRETIFICATE_MAPPING_ATTRIBUTE", null);
			String adMappingAttr = jsonObj.optString("AD_MAPPING_ATTRIBUTE", null);
			String ocspServerName = jsonObj.optString("OCSP_SERVER_NAME", null);
			// getInt requires OCSP_SERVER_PORT; a missing or non-numeric port throws into the
			// catch.
			Integer ocspServerPort =  jsonObj.getInt("OCSP_SERVER_PORT");
			// IS_ENABLED is three-state: absent becomes null rather than false.
			Boolean isEnabled = jsonObj.has("IS_ENABLED") ? jsonObj.getBoolean("IS_ENABLED"):null;
			JSONObject linkedDomains = new JSONObject();

			ArrayList<String> linkedDomainsList = SmartCardHandler.getAllLinkedDomains(jsonObj.optLong("SMARTCARD_ID"));
			ArrayList<String> allowedDomainsList = ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId());
			JSONArray validSelectedDomainList = jsonObj.optJSONArray("LINKED_DOMAINS");

			// Keeps only the already linked domains this user may not manage, so the user's
			// selection cannot remove them. Example: linked {A,B}, allowed {A,C}, selected [C]
			// gives {B,C}.
			linkedDomainsList.removeAll(allowedDomainsList);
			boolean isValidConfiguration = true;

				// A missing LINKED_DOMAINS array makes optJSONArray return null and length()
				// throw. A selected domain outside the allowed list stops the loop and blocks the
				// update.
				for (int i = 0; i < validSelectedDomainList.length(); i++) {
					if (!allowedDomainsList.contains(validSelectedDomainList.optString(i))) {
						message = "ads.admin.integration_settings.sync_now.api_not_authorized";
						isValidConfiguration = false;
						break;
						}
					else {

						linkedDomainsList.add(validSelectedDomainList.getString(i));
					}
				}

			if(isValidConfiguration) {
				// Duplicates from the list merge here because each domain becomes a key of the
				// JSON object.
				for (String linkedDomain : linkedDomainsList) {
					linkedDomains.put(linkedDomain, linkedDomain);
				}

				JSONObject linkedDomainIds = new JSONObject();
				Iterator it = linkedDomains.keys();
				while (it.hasNext()) {
					String domainName = (String) it.next();
					// Each name is looked up through ADSDomainHandler and the DOMAIN_NAME from its
					// details is stored in jsonObj.
					String domainId = ADSDomainHandler.getDomainDetails(domainName).optString("DOMAIN_NAME", null);
					linkedDomainIds.put(domainId, domainId);
				}
				jsonObj.put("LINKED_DOMAINS", linkedDomainIds);

				// The handler returns a boolean, which only chooses between the success and failed
				// message keys.
				if (SmartCardHandler.updateSmartCardDetails(smartCardId, cretMappingAttr, adMappingAttr, ocspServerName, ocspServerPort, isEnabled, linkedDomains)) {
					message = "ads.admin.logon_settings.smartcard_settings.update_smartcard_success";
				} else {
					message = "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed";
				}
			}
			// Current status and list are always returned, even when the update was refused for an
			// unauthorized domain.
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			json.putOpt("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("statusMessage",rb.getString(message));
			request.setAttribute("RESPONSE_JSON",json);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			json.put("statusMessage", rb.getString(message));
		}
		return "SmartCardRows";
    }

    /**
     * Writes one configuration's details as plain response text; a missing or non-numeric uniqueId
     * yields "{}".
     */
    public String getSmartCardConfiguration(HttpServletRequest request, HttpServletResponse response) {
	    JSONObject json = new JSONObject();
		try{
			String uniqueId = request.getParameter("uniqueId");
			if(uniqueId != null) {
				json = SmartCardHandler.getSmartCardDetails(new Long(uniqueId));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
        CommonUtil.setResponseText(response,json.toString());
        return null;
    }

    /**
     * Supplies the full SmartCard page: list, global status and the domains offered for linking.
     */
    public String showSmartCardConfigured(HttpServletRequest request, HttpServletResponse response) {
		try{
		    JSONObject json = new JSONObject();
			json.putOpt("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			json.put("domainList", SmartCardHandler.getDomainList());
			request.setAttribute("RESPONSE_JSON",json);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
        return "SmartCard";
    }

    /**
     * Renders the rows after an upload, turning the session outcome into JSON; a missing message
     * becomes "" and a missing or non-Boolean flag becomes false.
     */
    public String showSmartCardConfiguredRows(HttpServletRequest request, HttpServletResponse response) {
		try{
		    JSONObject json = new JSONObject();
			json.putOpt("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("statusMessage", request.getSession().getAttribute(ADD_CA_MESSAGE) != null ? request.getSession().getAttribute(ADD_CA_MESSAGE) : "");
			json.put("isAddCASuccess", Boolean.TRUE.equals(request.getSession().getAttribute(IS_ADD_CA_SUCCESS)));
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			request.setAttribute("RESPONSE_JSON",json);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
        return "SmartCardRows";
    }

    /**
     * Deletes one configuration, then returns the refreshed rows in RESPONSE_JSON.
     */
    public String deleteSmartCardDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject json = new JSONObject();
		String uniqueId = request.getParameter("uniqueId");
		if(uniqueId != null) {
		    // A non-numeric uniqueId throws NumberFormatException out of this method, as nothing
		    // here catches it.
		    Long smartCardId = new Long(uniqueId);
		    ArrayList<String> allowedDomainsList = ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId());
		    // If the user may manage every linked domain the whole row is removed; otherwise only
		    // links to the user's allowed domains are dropped. Example: linked {A,B}, allowed {A}
		    // gives the partial delete.
		    if (new HashSet<>(allowedDomainsList).containsAll(SmartCardHandler.getAllLinkedDomains(smartCardId))) {
		        SmartCardHandler.deleteSmartCardDetails(smartCardId);
		    } else {
		        SmartCardHandler.deleteSmartCardDetails(smartCardId, allowedDomainsList);
		    }
			// When no configuration remains, the feature is switched off and client auth is set to
			// "false" so logon stops asking for a certificate.
			if(SmartCardHandler.isSmartCardDetailsEmpty()){
				SmartCardHandler.enableDisableSmarCard(false);
				SmartCardHandler.updateClientAuth("false");
			}
			json.putOpt("configuredSmartCardList", SmartCardHandler.getSmartCardList());
		    json.put("statusMessage",rb.getString("ads.admin.logon_settings.smartcard_settings.delete_smartcard_success"));
		    json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
		    request.setAttribute("RESPONSE_JSON", json);
		}
		return "SmartCardRows";
    }

    /**
     * Sets the global switch from the smartCardStatus parameter and reports the state read back
     * afterwards.
     */
    public String updateSmartCardStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String smartCardStatus = request.getParameter("smartCardStatus");
        // parseBoolean gives false for null or any text other than "true" (any case), so a missing
        // parameter disables the feature.
        SmartCardHandler.enableDisableSmarCard(Boolean.parseBoolean(smartCardStatus));
		// The message follows the stored state, not the request, so a switch that did not change
		// is reported as its real state.
		if(SmartCardHandler.isSmartCardEnabled()){
			json.put("smartCardStatus", Boolean.TRUE);
			json.put("statusMessage",rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_enabled_smartcard"));
		}else{
			json.put("smartCardStatus", Boolean.FALSE);
			json.put("statusMessage",rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_disabled_smartcard"));
		}
		json.putOpt("configuredSmartCardList", SmartCardHandler.getSmartCardList());
        request.setAttribute("RESPONSE_JSON",json);
    	return "SmartCardRows";
    }

    /**
     * Builds the full settings model: switch state, SSL and clustering flags, configured list,
     * mapping attribute choices and integrated-product data.
     */
    public String getSmartCardConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
			JSONObject smartCardDetails = new JSONObject();
			boolean isSmartCardEnabled = SmartCardHandler.isSmartCardEnabled();
			smartCardDetails.put("IS_ENABLED",isSmartCardEnabled);
			smartCardDetails.put("IS_SSL_ENABLED",SSLHandler.isSSLEnabled());
			// The same clustering test that makes addSmartCardConfig and enableDisableSmartCard
			// refuse; the UI receives it as a flag.
			smartCardDetails.put("IS_CLUSTERING_ENABLED",FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") || (ADSObjectBuilder.getClusterAdapter() != null && ADSObjectBuilder.getClusterAdapter().isReverseProxyEnabled()));
			// A restart is reported as needed only while the feature is enabled.
			smartCardDetails.put("SMARTCARD_NEEDS_RESTART", isSmartCardEnabled && SmartCardHandler.getIsRestartRequired());

			JSONObject smartCardList = new JSONObject();
			if (request.getAttribute("forwardTo") != null) {
                smartCardList.put("ROW_COUNT", -1);
			}

			// An empty JSON object is passed as the filter for the configured list.
			JSONArray configuredSmartCardList = SmartCardHandler.getSmartCardDetails(new JSONObject());
			smartCardDetails.put("SMARTCARD_LIST", configuredSmartCardList);
			smartCardDetails.put("SMARTCARD_LIST_COUNT", configuredSmartCardList.length());

			smartCardDetails.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
			smartCardDetails.put("DOMAIN_LIST", SmartCardHandler.getDomainList());
			smartCardDetails.put("DEFAULT_MAPPING_ATTIBIUTES_IN_CERTIFICATE","SAN.OtherName");
			smartCardDetails.put("DEFAULT_MAPPING_ATTIBIUTES_IN_AD","userPrincipalName");
			smartCardDetails.put("MAPPING_ATTIBIUTES_IN_CERTIFICATE",SmartCardHandler.getCertificateMappingAttributes());
			smartCardDetails.put("MAPPING_ATTIBIUTES_IN_AD",SmartCardHandler.getADMappingAttributes());
			smartCardDetails.put("IS_PARENT_PRODUCT",CommonUtil.isParentProduct());
			JSONObject dateFormat = PersonalizeUtil.getDateTimeFormat(request);

			// Given the assembled details and the user's date format for integrated-product
			// configurations.
			SmartCardHandler.getIntegratedProductsSmartCardConfig(smartCardDetails ,dateFormat);

			// A forwarded call receives the model as SMART_CARD_DETAILS; a direct call gets it as
			// the JSON response.
			if (request.getAttribute("forwardTo") != null) {
			request.setAttribute("SMART_CARD_DETAILS", smartCardDetails);
			return null;
		}
			CommonUtil.setResponseJSON(response, smartCardDetails.toString());
		}catch (Exception e){
			logger.log(Level.INFO, "", e);

		}
        return null;
    }

    /**
     * Returns the paged table for one product, defaulting PRODUCT_ID to the current product.
     */
    public String getSmartCardTableConfig(HttpServletRequest request, HttpServletResponse response) {
		JSONObject smartCardDetails = new JSONObject();
		try {
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			Long productId = null;
			Long prodId = null;
			productId = requestDetails.has("PRODUCT_ID") ? requestDetails.getLong("PRODUCT_ID") : null;
			if (productId != null) {
				prodId = productId;
			} else {
				prodId = CommonUtil.getProductId();
			}

			JSONObject dateFormat = PersonalizeUtil.getDateTimeFormat(request);

			// For the current product the list is filtered by the request fields and, on a parent
			// product with a date format, formatted; other products are queried through the
			// handler.
			if (CommonUtil.getProductId().equals(prodId)) {
				JSONArray smartCardList = SmartCardHandler.getSmartCardDetails(requestDetails);
				if (CommonUtil.isParentProduct() && (dateFormat != null)) {
					SmartCardHandler.formatSmartCardList(smartCardList, dateFormat);
				}
				smartCardDetails.put("SMARTCARD_LIST", smartCardList);
				smartCardDetails.put("SMARTCARD_LIST_COUNT", smartCardList.length());
				smartCardDetails.put("IS_RUNNING", true);

			} else {
				smartCardDetails = SmartCardHandler.getSmartCardTableData(prodId, requestDetails);
			}


			JSONArray array = null;
			if (smartCardDetails.has("SMARTCARD_LIST")) {
				if ((smartCardDetails.getJSONArray("SMARTCARD_LIST").length()) > 0) {
					if (dateFormat != null) {
					array = SmartCardHandler.formatSmartCardList(smartCardDetails.getJSONArray("SMARTCARD_LIST"), dateFormat);
					} else {
						array = new JSONArray();
					}
				}
			}
			// Written as the JSON response on every path that reaches here; an exception leaves
			// the response unwritten.
			CommonUtil.setResponseJSON(response, smartCardDetails.toString());

		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
	}


    /**
     * Multipart entry for the newer add flow; the certificate field is "CERTIFICATE_PATH", and the
     * rest mirrors the older entry point.
     */
    public String addSmartCardConfig(HttpServletRequest request, HttpServletResponse response) {
		try {

			JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
			JSONObject certFileJson;

			if (requestParams.has("REQUEST_ITEMS")) {
				certFileJson = FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "CERTIFICATE_PATH");
			} else {
				certFileJson = FileUtil.getFileFromRequest(request, "CERTIFICATE_PATH");
				}
			return addSmartCardConfig(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), certFileJson);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Adds a CA certificate to one or more products and reports sSTATUS/eSTATUS keys instead of
	 * session attributes.
	 */
	public String addSmartCardConfig(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject certFileJson) throws JSONException {
	    JSONObject result = new JSONObject();
		File certFile = null;
		String certFileName = null;
		String licenseFileSHA2Sum = null;
		byte[] licenseFileContents = null;
		ArrayList<String> productList = null;
		try {
			// Refused under failover, load balancing or reverse proxy; the thrown exception
			// becomes failed_to_add_smartcard in the catch.
			if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") || (ADSObjectBuilder.getClusterAdapter() != null && ADSObjectBuilder.getClusterAdapter().isReverseProxyEnabled())) {
				throw new Exception("Clustering enabled");
			}

			JSONObject smartCardConfig = new JSONObject();

			// A Base64 CERTIFICATE_FILE parameter takes priority over an uploaded file; in both
			// cases the bytes and their SHA-2 sum are passed on.
			if(requestParams.has("CERTIFICATE_FILE")){
				licenseFileContents = Base64.decodeBase64(requestParams.optString("CERTIFICATE_FILE").getBytes());
				certFileName = requestParams.optString("CERTIFICATE_NAME", null);
				licenseFileSHA2Sum = CipherUtil.getSHA2Sum(new ByteArrayInputStream(licenseFileContents));
			}else {
				certFile = (File)certFileJson.opt("FILE");
				certFileName = certFileJson.optString("FILE_NAME");
				// A forwarding caller can put the file and its name in request attributes instead
				// of the multipart body.
				if(certFile==null) {
					certFile = (File) request.getAttribute("CERTIFICATE_FILE");
					certFileName = (String) request.getAttribute("CERTIFICATE_NAME");
				}
				licenseFileContents = Files.readAllBytes(certFile.toPath());
				licenseFileSHA2Sum = CipherUtil.getSHA2Sum(certFile, true);
			}

			boolean isValidfileExtension = com.calvodex.ads.fw.common.util.FileUtil.validateFileExtension(certFileName, "CERTIFICATE_PATH", "certificate", 1000L, new String[]{"crt", "cer"});
			boolean isValidDomainsPresent = true;
			if (isValidfileExtension) {
				String config = requestParams.optString("SMARTCARD_CONFIG", null);
				smartCardConfig = new JSONObject(config);
				// SMARTCARD_PRODUCT_LIST is a comma-separated id list, for example "1,2" gives
				// ["1","2"]. Blank or absent means only the current product. The key is removed
				// before the config is stored.
				if (smartCardConfig.has("SMARTCARD_PRODUCT_LIST") && (!smartCardConfig.optString("SMARTCARD_PRODUCT_LIST").trim().isEmpty())) {
					productList = new ArrayList<>(Arrays.asList(smartCardConfig.optString("SMARTCARD_PRODUCT_LIST").split(",")));
					smartCardConfig.remove("SMARTCARD_PRODUCT_LIST");
				} else {
					productList = new ArrayList<>();
					productList.add(String.valueOf(CommonUtil.getProductId()));
				}
				if (smartCardConfig.has("LINKED_DOMAINS")) {
					ArrayList<String> allowedDomainsList = ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId());
					Object obj = smartCardConfig.get("LINKED_DOMAINS");
					// When LINKED_DOMAINS is an array, it is converted to a name-to-name object;
					// the first unauthorized name sets the eSTATUS key and skips
					// applyCertificates.
					if (obj instanceof JSONArray) {
						JSONArray linkedDomainArray = (JSONArray) obj;
						JSONObject linkedDomainIds = new JSONObject();
						Iterator it = linkedDomainArray.iterator();
						while (it.hasNext()) {
							String domainName = (String) it.next();
							if (!allowedDomainsList.contains(domainName)) {
								isValidDomainsPresent = false;
								result.put("eSTATUS", "ads.admin.integration_settings.sync_now.api_not_authorized");
								break;
							} else {
								linkedDomainIds.put(domainName, domainName);
							}
						}
						smartCardConfig.put("LINKED_DOMAINS", linkedDomainIds);
					}
				}

				// An invalid file extension skips this block too, leaving result as an empty
				// object.
				if (isValidDomainsPresent) {
					result = SmartCardHandler.applyCertificates(productList, licenseFileContents, licenseFileSHA2Sum, certFileName, smartCardConfig);
				}
			}

			} catch (Exception e) {
				logger.log(Level.INFO, "", e);
				// Keeps a more specific error already set, such as the unauthorized-domain key,
				// instead of overwriting it.
				if (!result.has("eSTATUS")) {
					result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
				}
			}

		JSONObject smartCardStatus = null;
		smartCardStatus = result;
		// When forwarded and the result holds an entry keyed by this product's display name, only
		// that entry is handed on as SMART_CARD_DETAILS.
		if (request.getAttribute("forwardTo") != null){
			ArrayList<String> keys = new ArrayList<>(Arrays.asList(JSONUtil.getJSONKeys(result)));
			if(keys.contains(CommonUtil.getProductDisplayName()))
				smartCardStatus = result.getJSONObject(CommonUtil.getProductDisplayName());
			request.setAttribute("SMART_CARD_DETAILS", smartCardStatus);
			return null;
		}
		CommonUtil.setResponseText(response,smartCardStatus.toString());
		return null;
	}

	/**
	 * Updates one configuration from the UDPATE_SMARTCARD_CONFIG JSON (key spelled as the client
	 * sends it), locally or on an integrated product.
	 */
	public String updateSmartCardConfig(HttpServletRequest request, HttpServletResponse response) throws JSONException {
	    JSONObject result = new JSONObject();
		String message = "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed";
		try {
			JSONObject resquestDetails = JSONUtil.convertRequestToJSON(request);
			JSONObject smartCardDetails = new JSONObject(resquestDetails.getString("UDPATE_SMARTCARD_CONFIG"));
			Long smartCardId = smartCardDetails.optLong("SMARTCARD_ID");
			ArrayList<String> allLinkedDomains = SmartCardHandler.getAllLinkedDomains(smartCardId);
			ArrayList<String> allowedDomainsList = ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId());
			// Leaves only the linked domains outside the user's scope; they are merged back below
			// so the update cannot drop them.
			allLinkedDomains.removeAll(allowedDomainsList);

			if (smartCardDetails.has("LINKED_DOMAINS")) {
				Object obj = smartCardDetails.get("LINKED_DOMAINS");
				JSONObject linkedDomainIds = new JSONObject();
				Iterator domainsItr = null;
				// LINKED_DOMAINS may arrive as an array of names or as an object keyed by name;
				// both are read as names.
				if (obj instanceof JSONArray) {
					JSONArray linkedDomainArray = (JSONArray) obj;
					domainsItr = linkedDomainArray.iterator();
				} else if (obj instanceof JSONObject) {
					JSONObject linkedDomainsObj = (JSONObject) obj;
					domainsItr = linkedDomainsObj.keys();
				}
				while ((domainsItr != null) && domainsItr.hasNext()) {
					String domainName = (String) domainsItr.next();
					if (!allowedDomainsList.contains(domainName)) {
						message = "ads.admin.integration_settings.sync_now.api_not_authorized";
						// Throwing here skips every write; the catch turns message into the
						// eSTATUS value.
						throw new Exception("ads.admin.integration_settings.sync_now.api_not_authorized");
					} else {
						linkedDomainIds.put(domainName, domainName);
					}
				}

				// Example: linked {A,B}, allowed {A}, submitted [A] gives {A,B}; submitted []
				// gives {B}.
				for (String linkedDomain : allLinkedDomains) {
					if (linkedDomainIds.opt(linkedDomain) == null) {
						linkedDomainIds.put(linkedDomain, linkedDomain);
					}
				}
				smartCardDetails.put("LINKED_DOMAINS", linkedDomainIds);
			}

			// A duplicate check runs before any write; its eSTATUS text is relayed as
			// duplicateDomains under a generic duplicate_entry key.
			JSONObject returnStatus = SmartCardHandler.isConfigAlreadyPresent(smartCardDetails);
			if (returnStatus.has("eSTATUS")) {
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.duplicate_entry");
				result.put("duplicateDomains", returnStatus.getString("eSTATUS"));
			} else {
				String cretMappingAttr = smartCardDetails.optString("CRETIFICATE_MAPPING_ATTRIBUTE", null);
				String adMappingAttr = smartCardDetails.optString("AD_MAPPING_ATTRIBUTE", null);
				String ocspServerName = smartCardDetails.optString("OCSP_SERVER_NAME", null);
				Integer ocspServerPort = smartCardDetails.has("OCSP_SERVER_PORT") ? smartCardDetails.optInt("OCSP_SERVER_PORT") : null;
				// IS_ENABLED is required; getBoolean throws without it.
				Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
				// Without LINKED_DOMAINS in the request this throws, and the catch reports
				// update_smartcard_failed.
				JSONObject linkedDomains = smartCardDetails.getJSONObject("LINKED_DOMAINS");

				Long productString = null;
				Long prodId = null;
				productString = smartCardDetails.has("PRODUCT_ID") ? smartCardDetails.getLong("PRODUCT_ID") : null;

				if (productString != null) {
					prodId = productString;
				} else {
					prodId = CommonUtil.getProductId();
				}

				// Here the local-or-remote choice uses PRODUCT_NAME against the display name,
				// while prodId only selects the remote product.
				if (CommonUtil.getProductDisplayName().equals(smartCardDetails.opt("PRODUCT_NAME"))) {
					if (SmartCardHandler.updateSmartCardDetails(String.valueOf(smartCardId), cretMappingAttr, adMappingAttr, ocspServerName, ocspServerPort, isEnabled, linkedDomains)) {
						result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.update_smartcard_success");
						// Each successful update is recorded by addMETrackEntry, both locally and
						// for an integrated product.
						SmartCardHandler.addMETrackEntry(CommonUtil.getProductId(), "UPDATE");
					} else {
						result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed");
					}
				} else {
					result = SmartCardHandler.updateIntegratedProductSmartcard(prodId, smartCardDetails);
					if (result.has("sSTATUS")) {
						SmartCardHandler.addMETrackEntry(prodId, "UPDATE");
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			result.put("eSTATUS", message);
		}
		if(request.getAttribute("forwardTo")!=null){
			request.setAttribute("SMART_CARD_DETAILS", result);
			return null;
		}
		CommonUtil.setResponseText(response,result.toString());
	return null;
	}

	 /**
	  * Deletes one configuration by SMARTCARD_ID (required; getLong throws without it) for the
	  * current or an integrated product.
	  */
	 public String deleteSmartCardConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		try {
			JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
			Long smartCardId = smartCardDetails.getLong("SMARTCARD_ID");
			Long productString = null;
			Long prodId = null;
			productString = smartCardDetails.has("PRODUCT_ID") ? smartCardDetails.getLong("PRODUCT_ID") : null;

			ArrayList<String> linkedDomainList = SmartCardHandler.getAllLinkedDomains(smartCardId);
			ArrayList<String> allowedDomainsList = ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId());
			HashSet<String> allowedDomainsListSet = new HashSet<>(allowedDomainsList);

			// True when every linked domain is within the user's scope; then the full row is
			// deleted rather than only the user's links.
			boolean isDeleteAll = allowedDomainsListSet.containsAll(linkedDomainList);

			if (productString != null) {
				prodId = productString;
			} else {
				prodId = CommonUtil.getProductId();
			}
			if (CommonUtil.getProductId().equals(prodId)) {
				if (isDeleteAll) {
					SmartCardHandler.deleteSmartCardDetails(smartCardId);
				} else {
					SmartCardHandler.deleteSmartCardDetails(smartCardId, allowedDomainsList);
				}
				result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.delete_smartcard_success");
				result.put("SMARTCARD_ID",smartCardId);
				SmartCardHandler.addMETrackEntry(prodId, "DELETE");
				// Deleting the last configuration also turns the global switch off.
				if (SmartCardHandler.getTotalSmartCardCount() == 0L) {
					SmartCardHandler.enableDisableSmarCard(Boolean.FALSE);
				}
			} else {
				// The integrated product's result replaces the local JSON, so its sSTATUS or
				// eSTATUS is returned as given.
				result = SmartCardHandler.deleteIntegratedProductSmartcard(prodId, smartCardId);
				if (result.has("sSTATUS")) {
					SmartCardHandler.addMETrackEntry(prodId, "DELETE");
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.delete_smartcard_failed");
		}
		if(request.getAttribute("forwardTo")!=null){
			request.setAttribute("SMART_CARD_DETAILS", result);
			return null;
		}
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}

	/**
	 * Switches one configuration on or off; always writes the response directly, even when
	 * forwardTo is set.
	 */
	public String enableDisableSmartCardConfig(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
			Long smartCardId = smartCardDetails.getLong("SMARTCARD_ID");
			Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
			HashSet<String> allowedDomainList = new HashSet<>(ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId()));
			ArrayList<String> linkedDomainList = SmartCardHandler.getAllLinkedDomains(smartCardId);

			// Refused when any linked domain is outside the user's scope, because the change would
			// affect domains they cannot manage.
			if(!allowedDomainList.containsAll(linkedDomainList)){
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.multiple_domain_match.enable_disable_failed");
				CommonUtil.setResponseText(response,result.toString());
				return null;
			}

			Long productString = null;
			Long prodId = null;
			productString = smartCardDetails.has("PRODUCT_ID") ? smartCardDetails.getLong("PRODUCT_ID") : null;
			if(productString !=null ){
				prodId = productString;
			} else {
				prodId = CommonUtil.getProductId();
			}
			if (CommonUtil.getProductId().equals(prodId)) {
				// The any-enabled state is sampled before and after the change so the global
				// switch moves only on a transition. Example: disabling the only enabled
				// configuration goes true to false and turns the feature off.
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
						// Reported only on a transition, since only then can the global switch
						// have changed.
						result.put("SMARTCARD_NEEDS_RESTART",SmartCardHandler.getIsRestartRequired());
					}
					result.put("SMARTCARD_ID", smartCardId);
					result.put("IS_ENABLED", isEnabled);
				} else {
					result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
				}
			}else {
				result = SmartCardHandler.enableDisableIntegratedProductSmartCard(prodId, smartCardId, isEnabled);
			}
		}catch (Exception e){
			logger.log(Level.INFO, "", e);
		}
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}

	/**
	 * Turns the whole feature on or off for the current or an integrated product, refusing under
	 * clustering like addSmartCardConfig.
	 */
	public String enableDisableSmartCard(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject result = new JSONObject();
		try {
			if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") || (ADSObjectBuilder.getClusterAdapter() != null && ADSObjectBuilder.getClusterAdapter().isReverseProxyEnabled())) {
				throw new Exception("Clustering enabled");
			}
			JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);

			Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");

			Long productString = null;
			Long prodId = null;
			productString = smartCardDetails.has("PRODUCT_ID") ? smartCardDetails.getLong("PRODUCT_ID") : null;
			if (productString != null) {
				prodId = productString;
			} else {
				prodId = CommonUtil.getProductId();
			}

			if (CommonUtil.getProductId().equals(prodId)) {
				if (SmartCardHandler.enableDisableSmarCard(isEnabled)) {
					// A restart is flagged only when enabling and the handler reports one is
					// required.
					result.put("SMARTCARD_NEEDS_RESTART", (isEnabled && SmartCardHandler.getIsRestartRequired()));
					result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_success");
					result.put("IS_ENABLED", isEnabled);
					// Disabling the feature also calls the single-argument
					// enableDisableSmartCardConfig with false.
					if (!isEnabled) {
						SmartCardHandler.enableDisableSmartCardConfig(false);
					}
				} else {
					result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
				}
			} else {
				result = SmartCardHandler.enableIntegratedProductSmartCard(prodId, smartCardDetails);
			}
		}catch (Exception e){
			logger.log(Level.INFO, "", e);
			result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
		}
		// Forwarded callers read the result from SMART_CARD_DETAILS; direct callers get it as
		// response text.
		if (request.getAttribute("forwardTo") != null){
			request.setAttribute("SMART_CARD_DETAILS", result);
			return null;
		}
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
}
