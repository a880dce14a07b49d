/*
 * Serves the admin requests for SAML single sign-on through one lazily created shared instance:
 * reading the current identity-provider settings, saving or replacing them (with an optional logo
 * for custom providers), switching SAML off, and handing out the service-provider metadata and
 * X.509 certificates. getSAMLSettings combines handler data with the indexed domain list from
 * domainListForAttributes. The multipart saveSAMLConfig parses the request and passes the form
 * fields and logo file to the four-argument overload. The product parameters SAML_IMPL_CLASS and
 * SAML_CUSTOM_URL decide which server URL the settings view and the metadata download use. The
 * JSON-returning methods write their result straight to the response and return null.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPUtil;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSSAMLAPI {
	/**
	 * All failures in this class are logged at SEVERE on this shared logger, with the exception
	 * attached.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * The field is volatile so that a thread reading it without the lock never sees a reference to
	 * an object that is only partly constructed.
	 */
	private static volatile ADSSAMLAPI instance = null;

	/**
	 * Uses double-checked locking. The second null check inside the lock makes sure that two
	 * threads which both pass the first check still build only one instance.
	 */
	public static ADSSAMLAPI getInstance() {
		if (instance == null) {
			synchronized (ADSSAMLAPI.class) {

				if (instance == null) {
					instance = new ADSSAMLAPI();
				}
			}
		}
		return instance;
	}

	private ADSSAMLAPI() {
	}

	/**
	 * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
	 * the check. With dir "/srv/logos", "a.png" gives true, "../a.png" resolves to "/srv/a.png"
	 * and gives false, and "." resolves to the base itself and also gives false. Path.startsWith
	 * compares whole name elements, so "/srv/logos2/a.png" is not counted as inside "/srv/logos".
	 */
	private static boolean isWithinDirectory(String dir, String fileName) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}
	/**
	 * this utility API lists the domains already added in the application, indexed by position.
	 * 
	 * @param loginId
	 * @return JSONArray
	 * @throws Exception
	 */
	public JSONArray domainListForAttributes(Long loginId) throws Exception {
			
		// SERVER_VALUE is the position of the domain in the returned list, not a stored id. Three
		// domains give 0, 1 and 2, and an empty list gives an empty array. getSAMLSettings puts
		// this index into IDP_MAPPING_ATTRIBUTE_DOMAIN_ID, so the index depends on the order
		// getAllDomainDetails returns.
		JSONArray domainNameList = new JSONArray();
		JSONArray domainList = ADSDomainHandler.getAllDomainDetails(loginId);
		
		JSONObject responseObj = null;
		for(int i = 0; i < domainList.length(); i++){
			responseObj = new JSONObject();
			JSONObject temp = domainList.getJSONObject(i);
			responseObj.put("SERVER_VALUE", i);
			responseObj.put("CLIENT_VALUE", temp.get("DOMAIN_NAME"));
			domainNameList.put(responseObj);
			}
		
		return domainNameList;
	}
	/**
	 * 
	 * This API to get details of the configured saml IDP .
	 * 
	 * @param request
	 * @param response
	 * @return String
	 * @throws Exception
	 */
	
	public String getSAMLSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		// The bundle turns each provider's CLIENT_VALUE key into its display text, which is the
		// form the stored IDP_PROVIDER_NAME is compared against.
		ADSResourceBundle rb = I18N.getInstance().getBundle();

		JSONObject responseObj=new JSONObject();
		boolean isSAMLEnabled=SAMLIDPAuthHandler.isSAMLEnabled();
		responseObj.put("isSAMLEnabled", isSAMLEnabled);
		JSONArray samlProviderList=SAMLIDPAuthHandler.getSAMLIdpAuthenticators();
		responseObj.put("SAMLIDPDetails", samlProviderList);
		JSONArray mappingAttributeDetails = SAMLIDPAuthHandler.mappingAttribueList();
		responseObj.put("mappingAttributeDetails",mappingAttributeDetails);
		
		// The login id comes from the session and limits which domains are listed for the mapping
		// dropdown.
		Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
		JSONArray domainDetails = domainListForAttributes(loginId);
		responseObj.put("domainDetails",domainDetails);
		
		String samlLoginPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
		String samlLogoutPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGOUT_URL");
		JSONObject samlConfigurations = SAMLIDPAuthHandler.getSAMLConfigurations("LOGIN_AUTH");
		String urlConfigId = "";
		JSONObject samlSSOProps = new JSONObject();
		samlConfigurations.keys();
		if (samlConfigurations!=null && samlConfigurations.length()>0){
			// When several configurations are returned, each one overwrites samlSSOProps, so only
			// the last key the iterator yields is shown.
			Iterator it=samlConfigurations.keys();
			while(it.hasNext()){
				samlSSOProps=samlConfigurations.getJSONObject(it.next().toString());
			}
		}
		if(samlSSOProps!=null && samlSSOProps.length()>0){
			urlConfigId=samlSSOProps.optString("URL_CONFIG_ID",null);
			String providerName=samlSSOProps.optString("IDP_PROVIDER_NAME",null);
			Boolean isNormalConfigured=Boolean.FALSE;
			// If the stored provider name matches no known provider's translated name, it is
			// treated as a custom provider. The same name is then copied into customissuerurl so
			// the form can show it in the custom-issuer field.
			for(int i=0;samlProviderList!=null && i<samlProviderList.length();i++){
				JSONObject currProvider=(JSONObject)samlProviderList.get(i);
				if(providerName.equals(rb.getString(currProvider.optString("CLIENT_VALUE", null)))){
					isNormalConfigured=Boolean.TRUE;
				}
			}
			if(!isNormalConfigured){
				samlSSOProps.put("IDP_PROVIDER_NAME", providerName);
				samlSSOProps.put("customissuerurl", providerName);
			}
			// The mapping attribute is found by name and its SERVER_VALUE becomes
			// IDP_MAPPING_ATTRIBUTE_ID. The domain index starts at 0 and is replaced by the loop
			// below when a domain name matches.
			if(samlSSOProps.optString("MAP_PARAM_NAME") != null && !samlSSOProps.optString("MAP_PARAM_NAME").equals("")) {
				String currentMappingAttribute = samlSSOProps.getString("MAP_PARAM_NAME");
				for(int i=0;mappingAttributeDetails != null && i<mappingAttributeDetails.length();i++){
					JSONObject currMappingAttributeObj = (JSONObject)mappingAttributeDetails.get(i);
					if(currentMappingAttribute.equals(currMappingAttributeObj.getString("CLIENT_VALUE"))) {
						samlSSOProps.put("IDP_MAPPING_ATTRIBUTE_ID",currMappingAttributeObj.get("SERVER_VALUE"));
					}
				}
				samlSSOProps.put("IDP_MAPPING_ATTRIBUTE_DOMAIN_ID",0);
			}

			// optString returns "" for a missing key, so the comparison below needs no null check
			// and simply finds no match.
			String currentMappingAttributeDomainName = samlSSOProps.optString("MAP_PARAM_DOMAIN_NAME");
			
			for(int i=0; domainDetails != null && i < domainDetails.length(); i++){
				JSONObject currMappingAttributeDomainObj = (JSONObject)domainDetails.get(i);
				
				if(currentMappingAttributeDomainName.equals(currMappingAttributeDomainObj.getString("CLIENT_VALUE"))) {
					samlSSOProps.put("IDP_MAPPING_ATTRIBUTE_DOMAIN_ID",currMappingAttributeDomainObj.get("SERVER_VALUE"));
				}
			}
		} else{
			// With no saved configuration, every form field gets an empty string, false or zero
			// id, so the client always receives the same set of keys.
			samlSSOProps.put("AUTH_CONFIG_ID", 0);
			samlSSOProps.put("ISSUER_URL", "");
			samlSSOProps.put("LOGIN_URL", "");
			samlSSOProps.put("IDP_PROVIDER_NAME", "");
			samlSSOProps.put("LOGOUT_URL", "");
			samlSSOProps.put("PUBLIC_KEY", "");
			samlSSOProps.put("IDP_AUTHENTICATOR_ID", 0);
			samlSSOProps.put("customissuerurl", "");
			samlSSOProps.put("SAML_LOGOUT_REQ_SIGNED", false);
			samlSSOProps.put("SAML_LOGOUT_RES_SIGNED", false);
			samlSSOProps.put("MAP_PARAM_NAME","");
			samlSSOProps.put("MAP_PARAM_DOMAIN_NAME","");
		}
		
			
		// A new identifier is made only for the URLs shown here. saveSAMLConfig stores the
		// URL_CONFIG_ID it receives in LOGONPARAMS and generates yet another only when that value
		// is empty.
		if(urlConfigId.equals("")){
			urlConfigId= ProductUniqueSeqGenerator.generateUniqueIdentifier();
		}
		samlSSOProps.put("URL_CONFIG_ID",urlConfigId);
		samlSSOProps.put("FORCE_SAML_LOGIN",SAMLIDPAuthHandler.isForceSAMLLogin());
		responseObj.put("SAMLSSOProps", samlSSOProps);
		String accessURL="";
		String logoutURL="";
		request.getServerPort();
		request.isSecure();
		String serverURL= null;
		// The base server URL comes from the configured SAML implementation class when one is set,
		// and otherwise from the product data provider.
		if(CommonUtil.getProductParamValue("SAML_IMPL_CLASS")!=null){
			SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
			serverURL=samlAuthClass.getProductAccessUrl();
		}else{
			serverURL=ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl();
		}
		if(CommonUtil.getProductParamValue("SAML_CUSTOM_URL") != null) { // A configured custom server url overrides the product access url
			JSONObject customUrlProps =  SAMLIDPAuthHandler.getCustomServerUrl();
			serverURL=customUrlProps.optString("serverURL",null);
			// These hold only the path plus identifier, without a host, so they can be joined to
			// the custom server URL.
			customUrlProps.put("urlConfig", samlLoginPath+"/"+urlConfigId);
			customUrlProps.put("logoutUrlConfig", samlLogoutPath+"/"+urlConfigId);
			responseObj.put("customUrlProps",customUrlProps);
		}
		accessURL=serverURL + samlLoginPath+"/"+urlConfigId;
		logoutURL=serverURL + samlLogoutPath + "/" +urlConfigId;
		
		responseObj.put("accessURL",accessURL);
		responseObj.put("logoutURL",logoutURL);
		
		responseObj.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
		CommonUtil.setResponseText(response,responseObj.toString());
		return null;
	}
	/**
	 * 
	 * This API to save/update the IDP details for SAML.
	 * 
	 * @param request
	 * @param response
	 */
	
	public void saveSAMLConfig(HttpServletRequest request, HttpServletResponse response){
		try{
			// When the parsed request carries REQUEST_ITEMS, the "logoimage" file is taken from
			// those multipart items. Otherwise it is read from the request directly.
			JSONObject requestParams=ServletRequestHandler.getMultipartRequestParamters(request);
			JSONObject fileJson;
			if(requestParams.has("REQUEST_ITEMS")){
				fileJson=FileUtil.getFileFromMultipartRequest((List)requestParams.get("REQUEST_ITEMS"),"logoimage");
			}else{
				fileJson=FileUtil.getFileFromRequest(request,"logoimage");
			}
			// If parsing throws, the exception is only logged and this method writes no response
			// body. Errors after this point are handled and reported by the overload itself.
			saveSAMLConfig(request,response,requestParams.getJSONObject("REQUEST_PARAMS"),fileJson);
		}catch(Exception e){
			out.log(Level.SEVERE, ":: Exception in saveSAMLConfig :: " + e.getMessage(), e);
		}
	}
	
	public String saveSAMLConfig(HttpServletRequest request, HttpServletResponse response,JSONObject requestParams,JSONObject fileJson) throws Exception {
		I18N.getInstance().getBundle();
		JSONObject result = new JSONObject();
		JSONObject samlConfigDetails = new JSONObject();
		String message = "";
		String messageType = "";
		boolean isCustom=Boolean.FALSE;
		try {
			// LOGONPARAMS carries every form field as one JSON string. Each field that is absent
			// falls back to "" or "false".
			String logonParams = requestParams.optString("LOGONPARAMS",null);
			JSONObject jsonParam = new JSONObject(logonParams);

			String providerName = (jsonParam.has("IDP_PROVIDER_NAME")) ? (String) jsonParam.get("IDP_PROVIDER_NAME") : "";
			String issuerURL = (jsonParam.has("ISSUER_URL")) ? (String) jsonParam.get("ISSUER_URL"):"";
			String loginURL = (jsonParam.has("LOGIN_URL")) ? (String) jsonParam.get("LOGIN_URL") : "";
			String logoutURL = (jsonParam.has("LOGOUT_URL")) ? (String) jsonParam.get("LOGOUT_URL") : "";
			// The value is turned into a string first, so both the boolean true and the text
			// "true" in any letter case count as true, and anything else counts as false.
			boolean signLogoutReq = (jsonParam.has("SAML_LOGOUT_REQ_SIGNED") && Boolean.valueOf(String.valueOf(jsonParam.get("SAML_LOGOUT_REQ_SIGNED"))));
			boolean signLogoutResp = (jsonParam.has("SAML_LOGOUT_RES_SIGNED") && Boolean.valueOf(String.valueOf(jsonParam.get("SAML_LOGOUT_RES_SIGNED"))));
			String forceSAMLLogin=(jsonParam.has("FORCE_SAML_LOGIN"))?String.valueOf(jsonParam.get("FORCE_SAML_LOGIN")):"false";
			String publicKey = (jsonParam.has("PUBLIC_KEY")) ? (String) jsonParam.get("PUBLIC_KEY") : "";
			String customissurl=(jsonParam.has("customissuerurl"))?(String) jsonParam.get("customissuerurl") : "";
			// String.valueOf accepts a numeric id. An empty id or "0" means a new configuration,
			// and in that case AUTH_CONFIG_ID is left out below.
			String samlConfigId=(jsonParam.has("AUTH_CONFIG_ID"))?String.valueOf(jsonParam.get("AUTH_CONFIG_ID")):"";
			String idpAuthenticatorId=(jsonParam.has("IDP_AUTHENTICATOR_ID"))?String.valueOf(jsonParam.get("IDP_AUTHENTICATOR_ID")):"";
			String urlConfigId=(jsonParam.has("URL_CONFIG_ID"))?(String) jsonParam.get("URL_CONFIG_ID") : "";
			String assertionType = (jsonParam.has("isAssertionSignForced"))?(String) jsonParam.get("isAssertionSignForced"):"false";
			String customServerUrl= (jsonParam.has("customServerUrl"))?(String) jsonParam.get("customServerUrl"):"";
			
			boolean isCustomIDP= (jsonParam.has("isCustomIDP")&& jsonParam.getBoolean("isCustomIDP"));
			String mappingAttributeName=(jsonParam.has("MAP_PARAM_NAME"))?(String) jsonParam.get("MAP_PARAM_NAME"):"";
			String mappingAttributeDomainName=(jsonParam.has("MAP_PARAM_DOMAIN_NAME"))?(String) jsonParam.get("MAP_PARAM_DOMAIN_NAME"):"";
			
			
			
		// Because && binds tighter than ||, the provider is custom when the custom option is
		// chosen together with a non-empty custom issuer, or when isCustomIDP is true. In that
		// case the custom issuer text is stored as the provider name, and getSAMLSettings later
		// matches no known provider for it.
		if(providerName.equals("ads.saml.config.form.idp.custom_saml")&&!customissurl.equals("") || isCustomIDP){
			providerName=customissurl;
			isCustom=Boolean.TRUE;
		}
		
			samlConfigDetails.put("ISSUER_URL", issuerURL);
			samlConfigDetails.put("LOGIN_URL", loginURL);
			samlConfigDetails.put("LOGOUT_URL", logoutURL);
			samlConfigDetails.put("PUBLIC_KEY", publicKey);
			samlConfigDetails.put("SAML_LOGOUT_REQ_SIGNED", signLogoutReq);
			samlConfigDetails.put("SAML_LOGOUT_RES_SIGNED", signLogoutResp);
			// The configured implementation class is stored as the auth class when present.
			// Otherwise the built-in class name is used.
			if(CommonUtil.getProductParamValue("SAML_IMPL_CLASS")!=null)
			{
				samlConfigDetails.put("SAML_AUTH_CLASS", CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
			}else{
				samlConfigDetails.put("SAML_AUTH_CLASS", "com.calvodex.ads.fw.sso.ADSSAMLImpl");
			}
			samlConfigDetails.put("IS_SAML_LOGOUT_DISABLED", false);
			samlConfigDetails.put("AUTH_MODE_NAME","LOGIN_AUTH");
			samlConfigDetails.put("IDP_PROVIDER_NAME", providerName);
			samlConfigDetails.put("IDP_AUTHENTICATOR_ID", idpAuthenticatorId);
			samlConfigDetails.put("IS_ASSERTION_SIGNED_FORCED", assertionType);
			samlConfigDetails.put("MAP_PARAM_NAME", mappingAttributeName);
			samlConfigDetails.put("MAP_PARAM_DOMAIN_NAME", mappingAttributeDomainName);
			if(!samlConfigId.equals("") && !samlConfigId.equals("0")){
				samlConfigDetails.put("AUTH_CONFIG_ID", samlConfigId);
				}
			if(urlConfigId.equals("")){
				samlConfigDetails.put("URL_CONFIG_ID", ProductUniqueSeqGenerator.generateUniqueIdentifier());
			}else{
				samlConfigDetails.put("URL_CONFIG_ID", urlConfigId);
			}
			boolean isSAMLConfigured=true;
			// A logo is handled only for custom providers. Built-in providers never get
			// IDP_PROVIDER_LOGO_PATH from this method.
			if(isCustom){
				String idpLogoName=null;
				String idpLogoPath=null;
				if(fileJson!=null){
					idpLogoName=(fileJson.has("FILE_NAME")) ? (String) fileJson.get("FILE_NAME") : null;
				}
				// With no configured location, the path is "webapps" plus the docbase parameter,
				// which defaults to the separator followed by "ads". A configured location has its
				// forward slashes turned into the platform separator.
				String path=CommonUtil.getProductParamValue("SAML_LOGO_LOCATION");
				if(path==null){
					path=("webapps"+CommonUtil.getProductParamValue("PRODUCT_DEFAULT_DOCBASE_VALUE",File.separator+"ads"));
				}else{
					path=path.replace("/", File.separator);
				}
				String dir = System.getProperty("server.home") + File.separator + path + File.separator +"images/saml_logos/";
				boolean isValidfileExtension=com.calvodex.ads.fw.common.util.FileUtil.validateImageFileExtension(idpLogoName,5000L);
				// The logo is stored only if it has a non-empty name, passes the extension check
				// and resolves inside dir. Otherwise it is skipped without an error and the rest
				// of the save goes on.
				if((idpLogoName!=null && !idpLogoName.equals("")) && isValidfileExtension && isWithinDirectory(dir, idpLogoName)){
					try {
						idpLogoPath = FileUtil.storeFile((File) fileJson.opt("FILE"), idpLogoName, dir);
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
					// The relative path is recorded even when storeFile threw, because that
					// exception is caught and printed above.
					samlConfigDetails.put("IDP_PROVIDER_LOGO_PATH","images/saml_logos/"+idpLogoName);
				}
				
				
			}
				// The product flags, SAML status and tracking are updated only when the handler
				// reports success, and they are skipped if any earlier step throws.
				isSAMLConfigured= SAMLIDPAuthHandler.saveSAMLIDPSettings(samlConfigDetails);
			if (isSAMLConfigured && message.equals("")) {
				message = "ads.common.text.saml_saved_success";
				messageType = "success";
				
				// These product parameters are keyed by the current product id. FORCE_SAML_LOGIN
				// is stored as the text sent by the form, or "false" when it was not sent.
				CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "isSSOEnabled", String.valueOf(true));
				CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "FORCE_SAML_LOGIN", forceSAMLLogin); 
				if(!customServerUrl.equals("")) { // Saving custom server url into product properties with respect to product id
					CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "SAML_CUSTOM_URL", customServerUrl);
				}
				SAMLIDPAuthHandler.setSAMLStatus(true);
				
				// The tracking entry records the provider name; disableSSO records null instead.
				SAMLIDPAuthHandler.addMETrackEntry(providerName);
			} else {
				message = "Unable to save SAML configuration";
				messageType = "failed";
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, ":: Exception in saveSAMLConfig :: " + e.getMessage(), e);
			// When ADSErrorHandler maps the exception message to an object with STATUS_MESSAGE,
			// that text is returned. Otherwise the raw exception message is used.
			message = ADSErrorHandler.getErrorObject(e.getMessage()).has("STATUS_MESSAGE")?ADSErrorHandler.getErrorObject(e.getMessage()).optString("STATUS_MESSAGE", null):e.getMessage();
			messageType = "failed";
		}

		// A message and message type are always written back. On success the message is a resource
		// key, and on a handler failure it is plain text.
		result.put("samlMessage", message);
		result.put("samlMessageType", messageType);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * 
	 * This API to disable SSO.
	 * 
	 * @param request
	 * @param response
	 * @return String
	 * @throws JSONException
	 */
	
	public String disableSSO(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		String status = "failed";
		String messageType = "success";
		// The content type is set before any body is written.
		response.setContentType("text/html");
		JSONObject result=new JSONObject();
		try {
			// Only the SAML status and tracking are changed here. This method does not alter the
			// stored IdP configuration or the isSSOEnabled product parameter.
			SAMLIDPAuthHandler.setSAMLStatus(false);
			SAMLIDPAuthHandler.addMETrackEntry(null);
			
			status = "ads.common.text.success_update";
			messageType = "success";
		} catch (Exception e) {
			out.log(Level.SEVERE, ":: Exception in disableSSO :: " + e.getMessage(), e);
			status = e.getMessage();
			messageType = "failed";
		}
		result.put("samlMessage", status);
		result.put("samlMessageType", messageType);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * This API to get SAML service provider metadata as xml.
	 * 
	 * @param request
	 * @param response
	 * @return String
	 */
	public String downloadSPMetadata(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Both values come from query parameters. Only an empty accessURL makes the code below
			// derive one.
			String uniqueId=request.getParameter("uniqueId");
			String accessURL=request.getParameter("accessURL");
			request.isSecure();
			request.getServerPort();
			if(StrUtil.isEmpty(accessURL)){
				// Order of preference: custom server URL, then the implementation class, then the
				// product data provider called with true. This gives the custom URL the same
				// precedence it has in getSAMLSettings.
				if(CommonUtil.getProductParamValue("SAML_CUSTOM_URL") != null) { // A configured custom server url takes precedence
					JSONObject customUrlProps =  SAMLIDPAuthHandler.getCustomServerUrl();
					accessURL=customUrlProps.optString("serverURL",null);
				} else  if(CommonUtil.getProductParamValue("SAML_IMPL_CLASS")!=null){
					SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
					accessURL=samlAuthClass.getProductAccessUrl();
				}else{

					accessURL=ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl(true);
				}
			}
			// The handler writes the metadata to the response. Any failure is only logged, so the
			// caller may receive an empty body.
			SAMLIDPAuthHandler.downloadSPMetadata(uniqueId,accessURL,response);
		} catch (Exception e) {
			out.log(Level.SEVERE, ":: Exception in downloadSPMetadata :: " + e.getMessage(), e);
		}

		return null;
	}
	/**
	 * This API for download sp X509 certificate.
	 * 
	 * @param request
	 * @param response
	 * @return String
	 */
	public String downloadSPX509Cert(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Without a shaMethod parameter, "SHA256" is used.
			String shaMethod=(request.getParameter("shaMethod")!=null)?request.getParameter("shaMethod"):"SHA256";
			SAMLIDPAuthHandler.downloadSPX509Cert(shaMethod,response);
		} catch (Exception e) {
			out.log(Level.SEVERE, ":: Exception in downloadSPX509Cert :: " + e.getMessage(), e);
		}

		return null;
	}
	
	/**
	 * This API for regenerate X509 certificate.
	 * 
	 * @param request
	 * @param response
	 * @return void
	 */
	public void regenerateSPX509Cert(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject statusJSON = new JSONObject();
		try {
			// CERT_TYPE defaults to SIGNING and is compared case-insensitively. Any other value
			// regenerates nothing, and an empty JSON object is returned.
			String certType = (!StrUtil.isEmpty(request.getParameter("CERT_TYPE")))?request.getParameter("CERT_TYPE"):"SIGNING";
			if("SIGNING".equalsIgnoreCase(certType)) {
				SAMLIDPUtil.generateNewCertificate();
				JSONObject signingCertDetails = new JSONObject();
				// getDefaultCertificateDetails fills the object passed to it, which is then
				// reported under the matching key.
				SAMLIDPUtil.getDefaultCertificateDetails(signingCertDetails,"SIGNING");
				statusJSON.put("SIGNING_CERTIFICATE",signingCertDetails);
			}
			else if("ENCRYPTION".equalsIgnoreCase(certType)) {
				SAMLIDPUtil.generateNewSPEncCertificate();
				JSONObject encryptionCertDetails = new JSONObject();
				SAMLIDPUtil.getDefaultCertificateDetails(encryptionCertDetails,"ENCRYPTION");
				statusJSON.put("ENCRYPTION_CERTIFICATE",encryptionCertDetails);
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, ":: Exception in regenerateSPX509Cert :: " + e.getMessage(), e);
		}
		
		// This runs even after a caught failure, so the client then gets an empty or partial
		// object rather than an error.
		CommonUtil.setResponseJSON(response,statusJSON.toString());
	
	}


}
