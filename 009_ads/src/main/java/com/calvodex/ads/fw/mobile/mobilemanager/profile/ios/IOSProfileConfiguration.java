/*
 * Runs a stepwise wizard that sets up the push-notification certificate used for iOS device
 * management, tracking progress as a label from "step0" to "step5" stored with
 * IOSProfileConfigHandler.putSteptoDB and read back with getStepfromDB. Each public method fills
 * the caller's JSONObject with sSTATUS, wSTATUS or eSTATUS messages. Every wizard method except
 * getMDMConfigDetails and registerOrganization rewrites CURRENT_STEP_MDM from storage in its
 * finally block, so the client sees the persisted step even after an error. configureAPNs matches
 * the stored step against the files in MDMConstants.MDM_CERTS_DIR and chains into generateCSR and
 * autoSignCSR. generateApns, renewAPNs, resetProgress and changeToStep finish, restart or rewind
 * the flow by uploading, moving or deleting those files.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMConstants;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.ssl.CertificateUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * Holds no instance state: all methods are static and share only the logger and the step value
 * kept through IOSProfileConfigHandler.
 */
public class IOSProfileConfiguration {
	private static Logger out = Logger.getLogger(IOSProfileConfiguration.class.getName());
	
	/**
	 * Gathers the settings the configuration page shows. Any exception is logged and swallowed, so
	 * callers get whatever was put before the failure rather than a thrown error.
	 */
	public static JSONObject getMDMConfigDetails(HttpServletRequest request) throws Exception{
		JSONObject responseObj = new JSONObject();
		try{
			boolean isMDMConfigured  = IOSProfileConfigHandler.isMPMConfigured();
			boolean isExternalMDMServer  = IOSProfileConfigHandler.isExternalMDMServerConfigured();
			String organizationToken = IOSProfileConfigHandler.getOrganizationToken();
			// Null and "" both count as not registered; any other stored token marks the
			// organization as registered externally.
			boolean isExternalRegistered = organizationToken != null ? !organizationToken.equals("") : false;
			JSONObject externalMDMDetails = new JSONObject();
			// Uses the stored server config when an external server is configured on a configured
			// setup, or whenever a token exists. Otherwise it falls back to this server's own
			// access URL properties.
			if ((isMDMConfigured && isExternalMDMServer) || isExternalRegistered) {
				externalMDMDetails.put("CONFIG_DETAILS", IOSProfileConfigHandler.getMDMServerConfig());
			} else {
				JSONObject accessUrlProps = DeviceHandler.getMDMDSInstance().getAccessUrlProps();
				// Admin name and mail domain are blanked in the local-server case, so the page
				// starts with empty fields for them.
				accessUrlProps.put("ADMIN_NAME", "").put("MAIL_DOMAIN", "");
				String contextPath = accessUrlProps.optString("CONTEXT");
				// Appends the context path to the server name, adding a slash only when one is
				// missing. For example, SERVER_NAME "host:8443" with CONTEXT "/ads" or "ads" both
				// give "host:8443/ads".
				if(contextPath != null && !contextPath.equals("")) {
					String serverName = accessUrlProps.optString("SERVER_NAME", null);
					serverName = contextPath.startsWith("/")  ? serverName+contextPath:serverName+"/"+contextPath;
					accessUrlProps.put("SERVER_NAME", serverName);
				}
				externalMDMDetails.put("CONFIG_DETAILS", accessUrlProps);
			}
			externalMDMDetails.put("IS_EXTERNAL_REGISTERED",isExternalRegistered);
			externalMDMDetails.put("IS_EXTERNAL_MDM", IOSProfileConfigHandler.isExternalMDMServerConfigured());
			externalMDMDetails.put("USAGE_DETAILS", DeviceHandler.getExternalMDMUsageCount());
			responseObj.put("EXTERNAL_MDM_DETAILS", externalMDMDetails);
			
			responseObj.put("IS_MDM_CONFIGURED",isMDMConfigured);
			responseObj.put("IS_APNS_RENEWAL",IOSProfileConfigHandler.isAPNsRenewal());
			responseObj.put("IS_SECURE_CONN", request.isSecure());
			responseObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
			// User and domain lists are added only when the LOAD_USERS parameter is present,
			// whatever its value.
			if(request.getParameter("LOAD_USERS") !=null){
				Hashtable<String, Object> searchProps = DeviceHandler.getSearchParams(request);
				JSONObject returnResult = DeviceHandler.getAllUserDetails(searchProps, request);		
				Credential cred = AuthUtil.getUserCredential();
				// With no logged-in credential, login id 1 is used to look up domain details.
				Long loginId = cred!=null?cred.getLoginId():1L;
				responseObj.put("USER_DETAILS",returnResult);
				responseObj.put("DOMAIN_DETAILS",DeviceHandler.getDomainDetails(loginId)); 
			}
		}catch(Exception e){
			out.log(java.util.logging.Level.WARNING,"Exception in getMDMConfigDetails :"+e.toString());
			out.log(java.util.logging.Level.WARNING,Arrays.toString(e.getStackTrace()));
		}
		return responseObj;
	}
	
	/**
	 * Works out and stores the current wizard step from the HTTPS state, the certificate chain and
	 * which certificate files exist, running any step that can be done now. The first block
	 * advances the setup. The second block always recomputes the step to report, so a caller can
	 * invoke this repeatedly to resume.
	 */
	public static void configureAPNs(HttpServletRequest request,JSONObject responseObj) throws Exception{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try{
			File csrFile = new File(MDMConstants.MDM_CERTS_DIR, "identity.csr");
			File keyFile = new File(MDMConstants.MDM_CERTS_DIR, "identity.key");
			File caFile = new File(MDMConstants.MDM_CERTS_DIR, "certnew.cer");
			File plistFile = new File(MDMConstants.MDM_CERTS_DIR, "VendorSignedCSR.plist");
			File pemFile = new File(MDMConstants.MDM_CERTS_DIR, "MDM_ Sample Vendor_Certificate.pem");
			boolean isSecureConn = request.isSecure();
			boolean caCertStatus = true;
			String currentDbStep = IOSProfileConfigHandler.getStepfromDB();
			// On a cluster node that may not update files, it stops before touching anything. The
			// message comes from the default bundle rather than the request's locale.
			if(!ClusterUtil.isFileUpdateAllowed()){
				responseObj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
				responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
				return;
			}
			// Setup is advanced only over HTTPS with a certificate chain longer than one. A chain
			// of one or less is reported later as a self-signed certificate error.
			if (isSecureConn && CertificateUtil.getCertificateChainLength() > 1) {
				if (!caFile.exists() || currentDbStep.equals("step0")) {
					int certChainLength = CertificateUtil.getCertificateChainLength("https://" + request.getServerName() + ":" + String.valueOf(request.getLocalPort()));
					// If the live chain is still too short, the server needs a restart: the step
					// stays step0 and a warning is returned.
					if (certChainLength <= 1) {
						out.log(java.util.logging.Level.INFO, "Product restart needed");
						IOSProfileConfigHandler.putSteptoDB("step0");
						responseObj.put("wSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.server_restart"));
						responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
						return;
					} else {
						JSONObject caStatus = IOSProfileConfigHandler.writeCACertificate();
						// A failure writing the CA certificate returns at once. The finally block
						// still reports the stored step.
						if(caStatus.has("eSTATUS")) {
							responseObj.put("eSTATUS", caStatus.optString("eSTATUS", null));
							return;
						}
						// Setting the local step to step1 makes the CSR block below run in this
						// same call.
						currentDbStep = "step1";
						IOSProfileConfigHandler.putSteptoDB(currentDbStep);
					}
				}
				// A wildcard common name cannot be used for the CSR. The wizard stops at step1 and
				// returns the subject so the user can supply a concrete name. generateCSR then
				// reads the form fields, because no CERT_PROPS attribute is set on that later
				// request.
				if (!csrFile.exists() || currentDbStep.equals("step1")) {
					JSONObject sslSettings = CertificateUtil.getCertificateSubject();
					String hostName =  (String)sslSettings.get("CN");
					if(hostName != null && hostName.contains("*")){
						IOSProfileConfigHandler.putSteptoDB("step1");
						responseObj.put("CERT_PROPS", sslSettings);
						responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
						responseObj.put("wSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.wildcard.tool_tip"));
						return;
					}
					// Passing the subject as a request attribute makes generateCSR use it instead
					// of the request parameters.
					request.setAttribute("CERT_PROPS", sslSettings);
					generateCSR(request,responseObj);
				}
			}
			// Without HTTPS the step is forced back to step0. The user gets a restart warning if
			// verifyServerXML returns true, and a no-SSL error otherwise.
			if (!isSecureConn) {
				IOSProfileConfigHandler.putSteptoDB("step0");
				if (IOSProfileConfigHandler.verifyServerXML()) {
					responseObj.put("wSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.restart_server"));
				} else {
					responseObj.put("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.no_ssl"));
				}
			} else {
				if (CertificateUtil.getCertificateChainLength() <= 1) {
					IOSProfileConfigHandler.putSteptoDB("step0");
					responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
					responseObj.put("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.self_signed_cert_error"));
				} else {
					// With no CA certificate file, the wizard stays at step0 so the next call
					// writes it.
					if (!caFile.exists()) {
						IOSProfileConfigHandler.putSteptoDB("step0");
						responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
					} else {
						boolean dbUniqueId = IOSProfileConfigHandler.checkDBForUniqueID();
						String step = new String();
						// The step is re-read because the first block may have changed it.
						currentDbStep = IOSProfileConfigHandler.getStepfromDB();

						// These two checks are complementary, so step always ends up step1 or
						// step2 here. It is step1 when the CSR, key or database unique id is
						// missing, and step2 when all are present.
						if (caFile.exists() && (!csrFile.exists() || !keyFile.exists() || !dbUniqueId )) {
							step = "step1";
						    responseObj.put("CERT_PROPS", CertificateUtil.getCertificateSubject());
						} else if (caFile.exists() && csrFile.exists() && keyFile.exists() && dbUniqueId) {
							step = "step2";
							
						}

						// A stored step3 means automatic signing failed before. Signing is
						// retried, mail properties are returned for the manual route, and the step
						// is taken from whatever autoSignCSR stored.
						if (currentDbStep.equals("step3")) {
							autoSignCSR(request,responseObj);							
							IOSProfileConfigHandler.setMailProps(responseObj);
							step = IOSProfileConfigHandler.getStepfromDB();
						} else if (plistFile.exists() || currentDbStep.equals("step4")) {
							step = "step4";
						}
						// During renewal, the existing push certificate details are shown while
						// the wizard is between step2 and step4.
						if (IOSProfileConfigHandler.isAPNsRenewal() && Arrays.asList("step2", "step3", "step4").contains(currentDbStep)) {
							responseObj.put("APNS_PROPS", IOSProfileConfigHandler.getAPNSInfo(request));
						}
						// Reaches step5 only when the signed .pem file exists and step5 is stored.
						// If no push details are stored yet, they are read from the certificate
						// with "-" as the email, saved, and then read back for the response.
						if (pemFile.exists() && currentDbStep.equals("step5")) {
							step = "step5";
							JSONObject apnsInfo = IOSProfileConfigHandler.getAPNSInfo(request);
							if(apnsInfo.length() == 0) {
								Hashtable apnsDetails  = IOSProfileConfigHandler.readAPNsCertInfo(CertificateUtil.readX509Certificate(pemFile));
								apnsDetails.put("AppleEmail", "-");
								IOSProfileConfigHandler.addAPNsInfo(apnsDetails);
							}
							apnsInfo = IOSProfileConfigHandler.getAPNSInfo(request);
							responseObj.put("APNS_PROPS", apnsInfo);
						}
						// A stored step0 with files that already indicate step2, step4 or step5
						// causes the CSR to be regenerated, and the step is taken from storage
						// afterwards.
						if (isSecureConn && (step.equals("step2") || step.equals("step4") || step.equals("step5"))  && currentDbStep.equals("step0")) {
							request.setAttribute("CERT_PROPS", CertificateUtil.getCertificateSubject());
							generateCSR(request,responseObj);
							step = IOSProfileConfigHandler.getStepfromDB();
						}
						// Persists the derived step, which may move the stored value forward or
						// backward to match the files on disk.
						IOSProfileConfigHandler.putSteptoDB(step);
					}
				}
			}	
		}catch(Exception e){
			out.log(java.util.logging.Level.WARNING,"Exception in configureAPNs :"+e.toString());
			out.log(java.util.logging.Level.WARNING,Arrays.toString(e.getStackTrace()));	
			// Any failure is reported as a generic error. The step is still refreshed in the
			// finally block.
			responseObj.put("eSTATUS", rb.getString("ads.common.text.unexpected_error"));
		} finally{
			responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
		}
	}

	/**
	 * Registers the organization with an external server, or updates it if a token is already
	 * stored. The handler answers with an "error" or "success" key whose value is a resource
	 * bundle key. A missing or malformed ORGANIZATION_DETAILS parameter makes the JSON parse
	 * throw, which is caught and reported as the generic error.
	 */
	public static void registerOrganization(HttpServletRequest request,JSONObject responseObj) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject mdmServerConfig = null;
		try {
			JSONObject orgDetails = new JSONObject(request.getParameter("ORGANIZATION_DETAILS"));
			String organizationToken = IOSProfileConfigHandler.getOrganizationToken();
			JSONObject status = null;
			if(organizationToken != null && !organizationToken.equals("")) {
				orgDetails.put("ORGANIZATION_TOKEN",organizationToken);
				status = IOSProfileConfigHandler.updateOrganization(orgDetails);
			}else{
				status = IOSProfileConfigHandler.registerOrganization(orgDetails);
			}
			String statusMessage = null;
			String statusType = null;
			if (status.has("error")) {
				statusType = "eSTATUS";
				statusMessage = rb.getString((String) status.get("error"));
			} else if (status.has("success")) {
				// Only a successful registration or update switches the configuration type to the
				// external one.
				IOSProfileConfigHandler.setConfigurationType(MDMConstants.MPM_CONFIGURATION_TYPE.EXTERNAL_MPM);
				statusType = "sSTATUS";
				statusMessage = rb.getString((String) status.get("success"));
			}
			// If the handler returns neither key, no status is written.
			if (statusMessage != null && statusType != null) {
				responseObj.put(statusType, statusMessage);
			}
		} catch (Exception e) {
			responseObj.put("eSTATUS",rb.getString("ads.configuration.mdm.pushmanager_settings.unexpected.error"));
			out.log(java.util.logging.Level.WARNING,"Exception in registerOrganization :"+e.toString());
			out.log(java.util.logging.Level.WARNING,Arrays.toString(e.getStackTrace()));
		}
	}
	
	/**
	 * Creates the CSR for the push certificate and then tries to have it signed automatically.
	 * step1 is stored first, so a failure anywhere below leaves the wizard at step1.
	 */
	public static void generateCSR(HttpServletRequest request,JSONObject responseObj) throws Exception{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try{
			out.log(java.util.logging.Level.INFO, "Creating CSR for APNs certificate");
			IOSProfileConfigHandler.putSteptoDB("step1");
			JSONObject sslSettings = (JSONObject) request.getAttribute("CERT_PROPS");
            // Without a subject passed in by configureAPNs, each subject field is decoded from a
            // form parameter.
            if(sslSettings == null){
            	sslSettings = new JSONObject();
            	sslSettings.put("CN", StrUtil.decodeURIComponent(request.getParameter("COMMON_NAME")));
            	sslSettings.put("OU", StrUtil.decodeURIComponent(request.getParameter("OU")));
            	sslSettings.put("O", StrUtil.decodeURIComponent(request.getParameter("ORGANIZATION")));
            	sslSettings.put("L", StrUtil.decodeURIComponent(request.getParameter("CITY")));
            	sslSettings.put("ST", StrUtil.decodeURIComponent(request.getParameter("STATE")));
            	sslSettings.put("C", StrUtil.decodeURIComponent(request.getParameter("COUNTRY_CODE")));	
            }
			JSONObject jStatus = IOSProfileConfigHandler.createCSR(sslSettings);
			Iterator<?> it = jStatus.keys();
			// A key named "error" ends the loop with that message. Any other key is treated as
			// success: it stores step2, records this host and port as the server settings, and on
			// success signs the CSR and returns.
			while (it.hasNext()) {
				String key = (String) it.next();
				if (key.equals("error")) {
					responseObj.put("eSTATUS", rb.getString(jStatus.optString(key, null)));
					return;
				} else {
					IOSProfileConfigHandler.putSteptoDB("step2");
					responseObj.put("sSTATUS", rb.getString(jStatus.optString(key, null)));
					// The protocol string is the lower-cased text of a bundle entry, passed with
					// the CSR's common name and this request's local port.
					boolean serverStatus = IOSProfileConfigHandler.addServerSettings(sslSettings.optString("CN",null), Integer.toString(request.getLocalPort()), rb.getString("adssp.admin.general.connection.https").toLowerCase());
					if (serverStatus) {
						autoSignCSR(request,responseObj);
						return;
					} else {
						// If saving the server settings fails, the error is set but the step stays
						// step2 and the loop goes on to any remaining keys.
						responseObj.put("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.csr_generation.error"));
					}
				}
			}
		}catch(Exception e){
			out.log(java.util.logging.Level.WARNING,"Exception in generateCSR :"+e.toString());
			out.log(java.util.logging.Level.WARNING,Arrays.toString(e.getStackTrace()));	
			responseObj.put("eSTATUS",rb.getString("ads.configuration.mdm.pushmanager_settings.csr_generation.error"));			
		} finally{
			responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
		}
	}

	/**
	 * Converts identity.csr to DER and submits it for automatic signing. step4 is stored on
	 * success. On error step3 is stored and mail properties are returned so the CSR can be sent by
	 * mail instead.
	 */
	public static void autoSignCSR(HttpServletRequest request,JSONObject responseObj) throws Exception{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try{	
			if(!ClusterUtil.isFileUpdateAllowed()){
				responseObj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
				responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
				return;
			}
			out.log(java.util.logging.Level.INFO, "Auto Signing of CSR by MDM server");
			// These paths are joined by plain concatenation, so they point inside the certificate
			// directory only when MDMConstants.MDM_CERTS_DIR ends with a separator.
			IOSProfileConfigHandler.convertToDer(MDMConstants.MDM_CERTS_DIR + "identity.csr", MDMConstants.MDM_CERTS_DIR + "customer.der");
			File derFile = new File(MDMConstants.MDM_CERTS_DIR, "customer.der");
			// If the conversion produced no DER file, no status message is set; only the step is
			// reported.
			if (derFile.exists()) {
				byte[] csrBytes = IOSProfileConfigHandler.readFile(MDMConstants.MDM_CERTS_DIR + "customer.der");
				// every DER byte is encrypted on its own; results are joined with commas
				StringBuffer csr_bytes = new StringBuffer();
				// Byte.toString gives signed decimals. For example, bytes 48 and -126 become
				// encrypt("48") + "," + encrypt("-126").
				for (int i = 0; i < csrBytes.length; i++) {
					csr_bytes.append(AuthUtil.encryptString(Byte.toString(csrBytes[i])));
					if (i != csrBytes.length - 1) {
						csr_bytes.append(",");
					}
				}
				// The whole DER is also sent as one value: Base64-encoded, then encrypted, then
				// URL-encoded.
				String csr = URLEncoder.encode(AuthUtil.encryptString(Base64.encodeBase64String(csrBytes)));
				JSONObject csrParams = new JSONObject().put("CSR_BYTES", csr_bytes).put("CSR_CONTENT",csr);
				JSONObject jStatus = IOSProfileConfigHandler.autoSignCSR(csrParams);
				Iterator it = jStatus.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					if (key.equals("error")) {
						// On a signing error step3 is stored, which makes configureAPNs retry
						// signing on its next call.
						IOSProfileConfigHandler.putSteptoDB("step3");
						IOSProfileConfigHandler.setMailProps(responseObj);
						responseObj.put("eSTATUS", rb.getString(jStatus.optString(key, null)));						
						return;
					} else {
						IOSProfileConfigHandler.putSteptoDB("step4");
						if (IOSProfileConfigHandler.isAPNsRenewal()) {
							responseObj.put("APNS_PROPS", IOSProfileConfigHandler.getAPNSInfo(request));
						}
						responseObj.put("sSTATUS", rb.getString(jStatus.optString(key, null)));
					}
				}
			}
		}catch(Exception e){
			out.log(java.util.logging.Level.WARNING,"Exception in autoSignCSR :"+e.toString());
			out.log(java.util.logging.Level.WARNING,Arrays.toString(e.getStackTrace()));	
			responseObj.put("eSTATUS", rb.getString("ads.common.text.unexpected_error"));
		}finally{
			responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
		}
	}
	
	/**
	 * Mails identity.csr as a file attachment to the address the handler supplies. FROM_ID is
	 * split on commas: the first entry is the sender, and every entry is copied. For example,
	 * "a,b" gives sender a with a and b on CC. A missing FROM_ID fails the split, and the raw
	 * exception message is returned unlocalized.
	 */
	public static void sendCSRMail(HttpServletRequest request,JSONObject responseObj) throws Exception{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject mailProps = new JSONObject();
		try{
			String toMailId = IOSProfileConfigHandler.getToMailID();
			String fromMailId = request.getParameter("FROM_ID");
			String [] fromMailIds = fromMailId.split(",");			
			out.log(java.util.logging.Level.INFO, "Mail will be sent to "+toMailId);
			mailProps.put("TO_ADDRESSES", toMailId);
			mailProps.put("CC_ADDRESS", fromMailIds);			
			mailProps.put("SUBJECT", "Encode the CSR for MDM");
			mailProps.put("MESSAGE", "Kindly encode the attached CSR and send us the plist file.");
			mailProps.put("ATTACHMENT_TYPE", "FILE");
			mailProps.put("DIRECTORY_PATH", MDMConstants.MDM_CERTS_DIR);
			mailProps.put("FILE_NAME", "identity.csr");
			mailProps.put("FROM_MAIL_ID", fromMailIds[0]);			
			MailAction.sendMail(mailProps,rb);
			responseObj.put("sSTATUS",rb.getString("ads.configuration.server_settings.mail_settings.sent_success"));
			// Only a successful send moves the wizard to step4, where the signed certificate can
			// be uploaded.
			IOSProfileConfigHandler.putSteptoDB("step4");
			if (IOSProfileConfigHandler.isAPNsRenewal()) {
				responseObj.put("APNS_PROPS", IOSProfileConfigHandler.getAPNSInfo(request));
			}
		}
		catch(Exception e){
			out.log(java.util.logging.Level.WARNING,"Exception in sendMail :"+e.toString());
			out.log(java.util.logging.Level.WARNING,Arrays.toString(e.getStackTrace()));		
			responseObj.put("eSTATUS", e.getMessage());
		} finally{
			responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
		}
	}	
	
	/**
	 * Uploads the signed push certificate and builds the push credentials from it and
	 * identity.key. This finishes the wizard at step5. It is accepted only at step4, and only when
	 * setup is not yet complete on the built-in server or a renewal is under way. Anything else
	 * throws, which is reported as an upload error.
	 */
	public static void generateApns(HttpServletRequest request,JSONObject responseObj) throws Exception{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try{
			String currentDbStep = IOSProfileConfigHandler.getStepfromDB();
			if(!ClusterUtil.isFileUpdateAllowed()){
				responseObj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
				responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
				return;
			}
			boolean isApnsRenew = IOSProfileConfigHandler.isAPNsRenewal();
			if("step4".equals(currentDbStep) && (!IOSProfileConfigHandler.isMPMConfigured() || !IOSProfileConfigHandler.isInBuiltMDMServer() || isApnsRenew) ){
				File caFile = new File(MDMConstants.MDM_CERTS_DIR, "certnew.cer");
				if(caFile.exists()){
					out.log(java.util.logging.Level.INFO,"APNs Push Certificate (.pem file) is uploading");
					// The upload is saved under the fixed .pem name from the "apnsCertFile" part
					// of the request, replacing any earlier upload.
					if(IOSProfileConfigHandler.uploadFile("MDM_ Sample Vendor_Certificate.pem", request,"apnsCertFile")){										
						// The private key match is skipped during renewal. Otherwise a mismatched
						// certificate is deleted so it cannot be picked up by configureAPNs.
						if(isApnsRenew || IOSProfileConfigHandler.verifyCertificatePrivatekeyMatch(MDMConstants.MDM_CERTS_DIR+"identity.key", MDMConstants.MDM_CERTS_DIR+"MDM_ Sample Vendor_Certificate.pem")){
							String appleEmailID = request.getParameter("APPLE_EMAIL");
							JSONObject jStatus = IOSProfileConfigHandler.createApns(appleEmailID,MDMConstants.MDM_CERTS_DIR+"identity.key",MDMConstants.MDM_CERTS_DIR+"MDM_ Sample Vendor_Certificate.pem");
							Iterator<?> it = jStatus.keys();
							while (it.hasNext()) {
								String key = (String) it.next();
								// On a creation error the uploaded .pem is removed and the step
								// stays step4, so the user can upload again.
								if(key.equals("error")){
									FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR+"MDM_ Sample Vendor_Certificate.pem");
									responseObj.put("eSTATUS",rb.getString(jStatus.optString(key, null)));
									if (isApnsRenew) {
										responseObj.put("APNS_PROPS", IOSProfileConfigHandler.getAPNSInfo(request));
									}
									return;
								}
								else{
									responseObj.put("sSTATUS",rb.getString(jStatus.optString(key, null)));
									IOSProfileConfigHandler.putSteptoDB("step5");
									// Success ends renewal mode. For a first setup it instead
									// clears any external server data and marks the configuration
									// as built-in.
									if (isApnsRenew) {
										IOSProfileConfigHandler.setAPNsRenewal(false);
									} else{
										if (IOSProfileConfigHandler.isExternalMDMServerConfigured()) {
											IOSProfileConfigHandler.resetExternalMDMData();
										}
										IOSProfileConfigHandler.setConfigurationType(MDMConstants.MPM_CONFIGURATION_TYPE.IN_BUILT_MPM);
									}
									responseObj.put("APNS_PROPS", IOSProfileConfigHandler.getAPNSInfo(request));
								}
							}
						}
						else{
							FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR+"MDM_ Sample Vendor_Certificate.pem");
							responseObj.put("eSTATUS",rb.getString("ads.configuration.mdm.pushmanager_settings.file_upload.no_certificate_match_private_key"));
							// The step has not changed here, so this value matches what the
							// finally block writes again.
							responseObj.put("CURRENT_STEP_MDM", currentDbStep);
						}
					}
					else{
						responseObj.put("eSTATUS",rb.getString("ads.configuration.mdm.pushmanager_settings.file_upload.error_message"));
						responseObj.put("CURRENT_STEP_MDM", currentDbStep);
						if(isApnsRenew){
							responseObj.put("APNS_PROPS",IOSProfileConfigHandler.getAPNSInfo(request));
						}
					}
				}
				else{
					// A missing CA certificate means the HTTPS part of the wizard was never
					// completed.
					responseObj.put("eSTATUS",rb.getString("ads.configuration.mdm.pushmanager_settings.no_https"));		
				}
			}
			else{
				throw new RuntimeException("ads.configuration.mdm.pushmanager_settings.file_upload.error_message");
			}
		}catch(Exception ex){
			out.log(java.util.logging.Level.WARNING,"Exception in generateApns :"+ex.toString());
			out.log(java.util.logging.Level.WARNING,Arrays.toString(ex.getStackTrace()));		
			responseObj.put("eSTATUS",rb.getString("ads.configuration.mdm.pushmanager_settings.file_upload.error_message"));
		}finally{
			responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
		}
	}

	/**
	 * Starts renewal of the push certificate on a completed built-in setup; a renewal already in
	 * progress fails the precheck. The old certificate, p12 and plist are moved into a folder
	 * named from the current milliseconds plus "_renew". The CSR and key are kept, and the
	 * existing CSR is signed again from step2.
	 */
	public static void renewAPNs(HttpServletRequest request,JSONObject responseObj) throws Exception {
		try{
			if (!IOSProfileConfigHandler.isMPMConfigured() || !IOSProfileConfigHandler.isInBuiltMDMServer() || IOSProfileConfigHandler.isAPNsRenewal()){
				throw new RuntimeException("APNS Certificate renewal precheck failed");
			}
			out.log(java.util.logging.Level.INFO,"MDM APNS Certificate renew process initiated");
			// The renewal flag is set before the files move. generateApns and changeToStep change
			// their behaviour while it is set.
			IOSProfileConfigHandler.setAPNsRenewal(true);
			Long currentTime = System.currentTimeMillis();
			File backupDir = new File(MDMConstants.MDM_CERTS_DIR+currentTime+"_renew");
			if(!backupDir.isDirectory()) {
				backupDir.mkdirs();
			}
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"PushCert.p12", backupDir + File.separator + "PushCert.p12");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"MDM_ Sample Vendor_Certificate.pem", backupDir + File.separator +"MDM_ Sample Vendor_Certificate.pem");
			File plistFile = new File(MDMConstants.MDM_CERTS_DIR, "VendorSignedCSR.plist");
			if (plistFile.exists()) {
				FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"VendorSignedCSR.plist", backupDir + File.separator +"VendorSignedCSR.plist");	
			}
			// step2 is stored before signing, so a signing error moves it on to step3 and a
			// success moves it to step4.
			IOSProfileConfigHandler.putSteptoDB("step2");
			autoSignCSR(request,responseObj);
		}catch(Exception e){
			out.log(java.util.logging.Level.WARNING,"Exception in renewAPNs :"+e.toString());
			out.log(java.util.logging.Level.WARNING,Arrays.toString(e.getStackTrace()));
			responseObj.put("eSTATUS",I18N.getInstance().getBundle(request).getString("ads.common.text.unexpected_error"));
		}finally{
			responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
		}
	}
	
	/**
	 * Jumps the wizard to the requested step after clearing the files that step must recreate.
	 * Going to step1 outside renewal removes the CSR, key and plist and returns the current
	 * certificate subject. Going to step2 removes the DER and plist so the CSR is signed again.
	 */
	public static void changeToStep(HttpServletRequest request,JSONObject responseObj) throws Exception{
		String toStep = request.getParameter("TO_STEP");
		try{
			out.log(java.util.logging.Level.INFO, "Requested change to step "+toStep);
			if("step1".equals(toStep) && !IOSProfileConfigHandler.isAPNsRenewal()){
				FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR+"identity.csr");
				FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR+"identity.key");
				FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR+"VendorSignedCSR.plist");
				responseObj.put("CERT_PROPS",CertificateUtil.getCertificateSubject());
			}else if("step2".equals(toStep)){
				FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR+"customer.der");
				FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR+"VendorSignedCSR.plist");
			}
		}catch(Exception e){
			out.log(java.util.logging.Level.WARNING,"Exception in changeToStep :"+e.toString());
			out.log(java.util.logging.Level.WARNING,Arrays.toString(e.getStackTrace()));
			responseObj.put("eSTATUS",I18N.getInstance().getBundle(request).getString("ads.common.text.unexpected_error"));
		}finally{
			// The requested value is stored as given, even if cleanup failed or it names a step
			// with no cleanup here.
			IOSProfileConfigHandler.putSteptoDB(toStep);
			responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
		}
	}
	
	/**
	 * Allowed only on a built-in setup that reached step5. It moves all nine certificate and
	 * enrollment files into a folder named from the current milliseconds plus "_reset", clears the
	 * stored push configuration, and runs configureAPNs from step0 to start over.
	 */
	public static void resetProgress(HttpServletRequest request,JSONObject responseObj) throws Exception{
		try{
			if(!IOSProfileConfigHandler.isMPMConfigured() || !IOSProfileConfigHandler.isInBuiltMDMServer() || !"step5".equals(IOSProfileConfigHandler.getStepfromDB())){//No I18N
				throw new RuntimeException("APNS Certificate Reset precheck failed");
			}
			out.log(java.util.logging.Level.INFO, "MDM APNs configuration reset operation");
			Long currentTime = System.currentTimeMillis();
			File backupDir = new File(MDMConstants.MDM_CERTS_DIR+currentTime+"_reset");
			if(!backupDir.isDirectory()) {
				backupDir.mkdirs();
			}
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"certnew.cer", backupDir + File.separator + "certnew.cer");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"identity.csr", backupDir + File.separator + "identity.csr");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"identity.key", backupDir + File.separator +"identity.key");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"VendorSignedCSR.plist", backupDir + File.separator +"VendorSignedCSR.plist");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"customer.der", backupDir + File.separator +"customer.der");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"MDM_ Sample Vendor_Certificate.pem", backupDir + File.separator +"MDM_ Sample Vendor_Certificate.pem");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"PushCert.p12", backupDir + File.separator +"PushCert.p12");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"Enroll.mobileconfig", backupDir + File.separator +"Enroll.mobileconfig");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR+"EnrollUser.mobileconfig", backupDir + File.separator +"EnrollUser.mobileconfig");
			IOSProfileConfigHandler.putSteptoDB("step0");
			IOSProfileConfigHandler.resetApnsConfiguration();
			// With the CA certificate moved away and step0 stored, configureAPNs writes a fresh CA
			// certificate and CSR when HTTPS and a certificate chain are in place.
			configureAPNs(request,responseObj);
		}catch(Exception e){
			out.log(java.util.logging.Level.WARNING,"Exception in resetProgress :"+e.toString());
			out.log(java.util.logging.Level.WARNING,Arrays.toString(e.getStackTrace()));
			responseObj.put("eSTATUS",I18N.getInstance().getBundle(request).getString("ads.common.text.unexpected_error"));
		}finally{
			responseObj.put("CURRENT_STEP_MDM", IOSProfileConfigHandler.getStepfromDB());
		}
	}

}
