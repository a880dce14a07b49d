/*
 * Servlet handlers for SSL certificate administration: generating a CSR and serving it for
 * download, creating a self-signed certificate, uploading a CA-issued certificate as a ZIP, raw
 * content or certificate files, applying a certificate by SAN names, listing tool settings and
 * restarting a product. Each handler reads request parameters and hands the key, certificate and
 * file work to SSLGenerationTool, SSLCertificationTool and SSLHandler. Most handlers write a JSON
 * reply with CommonUtil.setResponseText and return null, using sSTATUS for success and eSTATUS for
 * failure. When a load balancer or reverse proxy is set up, the self-signed and upload paths first
 * check the node's cluster role and may pick a free HTTPS port across nodes. After a local success
 * they can push the keystore to the other nodes. downloadCSR depends on generateCSR having stored
 * the file name in the same session.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.util.encoders.DecoderException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSLAPI {

	private static Logger					out						= Logger.getLogger("ADSLogger");
	/**
	 * Static ThreadLocal holders: each request thread sees only its own value, and a pooled thread
	 * keeps a value until it is replaced or removed.
	 */
	static ThreadLocal<String>				generatedP12File		= new ThreadLocal<>();
	static ThreadLocal<String>				generatedP12FilePassword	= new ThreadLocal<>();
	static ThreadLocal<String>				primaryCertCN			= new ThreadLocal<>();
	static ThreadLocal<JSONArray>			sanNames				= new ThreadLocal<>();
	/**
	 * One static value shared by all threads, not per request; both apply paths store the current
	 * request's server port here just before SSLHandler's applyCertificate runs.
	 */
	public static int						portNo;
	private static volatile SSLAPI			instance				= null;

	/**
	 * Double-checked locking: the volatile field makes a fully built instance visible to other
	 * threads, and the second null check inside the lock stops two threads that both saw null from
	 * each creating one.
	 */
	public static SSLAPI getInstance() {

		if (instance == null) {
			synchronized (SSLAPI.class) {
				if (instance == null) {
					instance = new SSLAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the CSR from the request's settings, then records its file name in the session so a
	 * later downloadCSR call in the same session can find it.
	 */
	public String generateCSR(HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject status = new JSONObject();
		try {
			new SSLGenerationTool().createCSR(getSSLSettings(request));
			// The file name is the common name with each '*' turned into '_', e.g. "*.example.com"
			// becomes "_.example.com.csr". A missing COMMON_NAME makes replace throw, which ends
			// in the failure branch even though createCSR has already run.
			request.getSession().setAttribute("CSR_FILE_NAME", request.getParameter("COMMON_NAME").replace("*", "_") + ".csr");
			status.put("sSTATUS", "ads.admin.ssl_tool.csr_generation_success");
		} catch (Exception e) {
			out.log(Level.INFO, " ", e); //No I18N
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			// The failure message is resolved through the caller's resource bundle, while the
			// success status carries the bundle key itself.
			status.put("eSTATUS", rb.getString("ads.admin.ssl_tool.csr_generation_failed")); //No I18N
		}
		CommonUtil.setResponseText(response, status.toString());
		return null;
	}

	/**
	 * Maps form parameter names to the keys the generation tool reads, filling defaults where a
	 * parameter is absent. With org.json, putting a null value removes the key, so other missing
	 * parameters are simply left out. Any exception is logged and the partly filled object is
	 * still returned.
	 */
	private static JSONObject getSSLSettings(HttpServletRequest request) {

		JSONObject sslSettings = new JSONObject();
		try {
			String cn = request.getParameter("COMMON_NAME");
			sslSettings.put("COMMON_NAME", cn); //No I18N
			sslSettings.put("OU", request.getParameter("ORGANIZATION_UNIT")); //No I18N
			sslSettings.put("ORGANIZATION", request.getParameter("ORGANIZATION")); //No I18N
			sslSettings.put("LOCALITY", request.getParameter("CITY"));//No I18N
			sslSettings.put("STATE", request.getParameter("STATE")); //No I18N
			sslSettings.put("COUNTRY_CODE", request.getParameter("COUNTRY_CODE")); //No I18N
			sslSettings.put("PASSWORD", request.getParameter("PASSWORD")); //No I18N
			String pkl = request.getParameter("PUBLIC_KEY_LENGTH");
			// A supplied length is stored as the request's string, while the default is the
			// integer 2048, so readers must accept either type; the same holds for VALIDITY with
			// its default of 90.
			sslSettings.put("KEY_LENGTH", pkl != null ? pkl : 2048); //No I18N
			String sanNames = request.getParameter("SAN_NAMES");
			sslSettings.put("SAN_NAMES", (sanNames != null && !Objects.equals(sanNames, "")) ? sanNames : cn); /*Set CN if SAN names are not provided or empty.*/
			String alg = request.getParameter("SIGN_ALG");
			sslSettings.put("SIGN_ALG", (alg != null) ? alg : "RSA"); //No I18N
			String validity = request.getParameter("VALIDITY");
			sslSettings.put("VALIDITY", (validity != null) ? validity : 90); //No I18N
		} catch (Exception e) {
			out.log(Level.INFO, " ", e); //No I18N
		}
		return sslSettings;
	}

	/**
	 * Creates and applies a self-signed certificate, then reports per-product results along with
	 * the HTTPS port now set in server.xml.
	 */
	public String applySelfSignedCertificate(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONArray statusArr = new JSONArray();
		JSONObject responseJSON = new JSONObject();
		try {
			ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
			// Cluster handling applies only when a cluster adapter exists, either the
			// FAILOVER_LB_RP feature or a reverse proxy is on, and cluster connection settings
			// updates are enabled; the null check comes first so the adapter is never called when
			// absent.
			boolean isLBConfigured = clusterAdapter != null && (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") || clusterAdapter.isReverseProxyEnabled()) && clusterAdapter.isClusterConnSettingsUpdateEnabled();
			boolean copyToOtherNodes = Boolean.parseBoolean(request.getParameter("copyToOtherNodes"));
			if (isLBConfigured) {
				SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
				boolean isSSLEnabledAlready = sslImpl.isSSLEnabled();
				boolean isClusteringEnabled = clusterAdapter.isClusteringEnabled();

				// Refuses the request when clustering is on and either this is a secondary node
				// without SSL yet, or the request came through the load balancer.
				if (isClusteringEnabled && ((!clusterAdapter.isPrimaryNode() && !isSSLEnabledAlready) || clusterAdapter.isRequestFromLoadBalancer(request))) {
					responseJSON.put("eSTATUS", rb.getString("ads.cluster.client.protocol_alert"));
					CommonUtil.setResponseText(response, responseJSON.toString());
					return null;
				} else if (isClusteringEnabled && copyToOtherNodes && !isSSLEnabledAlready && clusterAdapter.isFailoverClusteringType()) { //HTTPS port should be same in the other nodes
					// Copying to other nodes needs every node up; the first node whose STATUS is
					// INACTIVE ends the request with a server-down message.
					List<Map<String, Object>> allNodes = clusterAdapter.getAllNodeDetails();
					for (Map<String, Object> allNode : allNodes) {
						if (allNode.get("STATUS").equals("INACTIVE")) {
							responseJSON.put("eSTATUS", rb.getString("ads.cluster.server.server_down_message"));
							CommonUtil.setResponseText(response, responseJSON.toString());
							return null;
						}
					}
					int currentHTTPPort = Integer.parseInt(new XMLHandler("server.xml").getConnectionSettings("name", "WebServer", "port") /* No I18N */);
					// The first candidate is 363 above the HTTP port read from server.xml, e.g.
					// HTTP port 8080 gives 8443 as the first HTTPS port tried.
					int httpsPort = currentHTTPPort + 363;
					// Each port reported as taken on some node is logged and then the port is
					// incremented, so with 8443 taken the next try is 8444; the loop stops at the
					// first port whose check has no eSTATUS.
					while (clusterAdapter.checkPortInNodes(httpsPort).has("eSTATUS")) {
						out.log(Level.INFO, "Checking Free port : " + (httpsPort++));
					}
					// A JVM-wide system property, so it is visible to every thread after this
					// point.
					System.setProperty("SSL_PORT", String.valueOf(httpsPort));
				}

			}

			// Uses the same parameter mapping as CSR generation, so the defaults from
			// getSSLSettings apply here too.
			new SSLGenerationTool().applySelfSignedCertificate(getSSLSettings(request));
			JSONObject requestParams = ServletRequestHandler.getRequestParameters(request);
			portNo = request.getServerPort();
			new SSLHandler().applyCertificate(requestParams, statusArr);

			String currentProductId = CommonUtil.getProductId().toString();
			boolean isSuccessForCurrentProduct = false;

			// Only the first entry whose PRODUCT_ID matches the current product, compared without
			// case, decides success; it counts as success only if it carries sSTATUS.
			for (int i = 0; i < statusArr.length(); i++) {
				JSONObject statusObj = statusArr.getJSONObject(i);
				if (statusObj.optString("PRODUCT_ID").equalsIgnoreCase(currentProductId)) {
					isSuccessForCurrentProduct = statusObj.optString("sSTATUS", null) != null;
					break;
				}
			}

			// The keystore is pushed to other nodes only after a local success, and only when
			// cluster handling is active and the caller asked for copying.
			if (isSuccessForCurrentProduct && isLBConfigured && copyToOtherNodes) {
				JSONObject resp = clusterAdapter.copyAndApplyKeyStoreInOtherNodes();
				if (resp.has("eSTATUS")) {
					// A failed copy turns the current product's entry from success to failure,
					// carrying the cluster error text in eSTATUS.
					for (int i = 0; i < statusArr.length(); i++) {
						JSONObject statusObj = statusArr.getJSONObject(i);
						if (statusObj.optString("PRODUCT_ID").equalsIgnoreCase(currentProductId)) {
							statusObj.remove("sSTATUS");
							statusObj.put("eSTATUS", resp.optString("eSTATUS"));
							break;
						}
					}
				}
			}

			responseJSON.put("CERT_APPLY_STATUS", statusArr);
			// The reported port is read back from server.xml after applying, so it reflects the
			// HTTPS connector as it now stands.
			String sslPort = new XMLHandler("server.xml").getConnectionSettings().optString("HTTPS");
			responseJSON.put("SSL_PORT", sslPort);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e); //No I18N
			responseJSON.put("eSTATUS", rb.getString("ads.admin.ssl_tool.apply_selfsigned_certificate_falied")); //No I18N
		}
		CommonUtil.setResponseText(response, responseJSON.toString());
		return null;
	}

	/**
	 * Streams the CSR named in the session as an attachment; with no session name, or a name that
	 * resolves outside the certificate directory, nothing is written and no count is recorded.
	 */
	public String downloadCSR(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String filename = (String) request.getSession().getAttribute("CSR_FILE_NAME");
		File certDir = new File(SSLConstants.SERVER_HOME + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR);
		if (filename != null && isInsideDirectory(certDir, new File(certDir, filename))) {
			response.setContentType("text/html"); //No I18N
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\""); //No I18N
			PrintWriter out = response.getWriter();
			try (FileInputStream fileInputStream = new FileInputStream(new File(certDir, filename))) {
				int i;
				// Each byte read is written as one char through the response writer until read
				// returns -1 at end of file.
				while ((i = fileInputStream.read()) != -1) {
					out.write(i);
				}
			}
			out.close();
			SSLHandler.addMETrackEntry("CSR_DOWNLOAD_COUNT");
		}
		return null;
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
	 * E.g. base "/srv/certs" with name "../conf/a" resolves to "/srv/conf/a", which lacks the
	 * prefix "/srv/certs/". Adding the separator also keeps a sibling such as "/srv/certs2/x" out.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {

		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Parses a multipart upload and collects the files for the chosen upload type. Files come from
	 * the parsed REQUEST_ITEMS when present, otherwise straight from the request. Other types,
	 * such as CERT_CONTENT, add no files. Any exception is only printed, and null is returned
	 * without writing a response.
	 */
	public String addNewCertificate(HttpServletRequest request, HttpServletResponse response) {
		try {
			List requestItem=null;
			JSONObject requestParams =null;
			JSONObject uploadedFiles = new JSONObject();
			requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
			String type = requestParams.getJSONObject("REQUEST_PARAMS").optString("UPLOAD_TYPE");
			JSONObject uploadedFile;
			switch (type) {
				case "ZIP":
					uploadedFile=requestParams.has("REQUEST_ITEMS")? FileUtil.getFileFromMultipartRequest((List)requestParams.get("REQUEST_ITEMS"),"ZIP"):FileUtil.getFileFromRequest(request, "ZIP");
					uploadedFiles.put("ZIP", uploadedFile);
					break;
				case "CERT_FILE":
					JSONArray ca=requestParams.has("REQUEST_ITEMS")? FileUtil.getFilesFromMultipartRequest((List)requestParams.get("REQUEST_ITEMS"),"CA_FILES"):FileUtil.getFilesFromRequest(request, "CA_FILES");
					JSONObject certFile=requestParams.has("REQUEST_ITEMS")? FileUtil.getFileFromMultipartRequest((List)requestParams.get("REQUEST_ITEMS"),"CERT_FILE"):FileUtil.getFileFromRequest(request, "CERT_FILE");
					uploadedFiles.put("CA_FILES",ca);
					uploadedFiles.put("CERT_FILE",certFile);
					break;
			}
			return addNewCertificate(request, response,requestParams.getJSONObject("REQUEST_PARAMS"),uploadedFiles);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Installs an uploaded certificate of the given type, applies it, and reports per-product
	 * status and the HTTPS port. Error codes carried as exception messages are turned into user
	 * text by SSLErrorHandler in the catch blocks.
	 */
	public String addNewCertificate(HttpServletRequest request, HttpServletResponse response,JSONObject requestParams,JSONObject uploadedFiles) throws IOException, JSONException {

		JSONArray statusArr = new JSONArray();
		JSONObject responseJSON = new JSONObject();
		FileOutputStream fOut = null;
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
			boolean isLBConfigured = clusterAdapter != null && (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") || clusterAdapter.isReverseProxyEnabled()) && clusterAdapter.isClusterConnSettingsUpdateEnabled();
			boolean copyToOtherNodes = Boolean.parseBoolean(request.getParameter("copyToOtherNodes"));
			if (isLBConfigured) {
				SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
				boolean isSSLEnabledAlready = sslImpl.isSSLEnabled();
				boolean isClusteringEnabled = clusterAdapter.isClusteringEnabled();

				if (isClusteringEnabled && ((!clusterAdapter.isPrimaryNode() && !isSSLEnabledAlready) || clusterAdapter.isRequestFromLoadBalancer(request))) {
					responseJSON.put("eSTATUS", rb.getString("ads.cluster.client.protocol_alert"));
					CommonUtil.setResponseText(response, responseJSON.toString());
					return null;
				} else if (isClusteringEnabled && copyToOtherNodes && !isSSLEnabledAlready && clusterAdapter.isFailoverClusteringType()) { //HTTPS port should be same in the other nodes
					List<Map<String, Object>> allNodes = clusterAdapter.getAllNodeDetails();
					for (Map<String, Object> allNode : allNodes) {
						if (allNode.get("STATUS").equals("INACTIVE")) {
							responseJSON.put("eSTATUS", rb.getString("ads.cluster.server.server_down_message"));
							CommonUtil.setResponseText(response, responseJSON.toString());
							return null;
						}
					}
					int currentHTTPPort = Integer.parseInt(new XMLHandler("server.xml").getConnectionSettings("name", "WebServer", "port") /* No I18N */);
					int httpsPort = currentHTTPPort + 363;
					while (clusterAdapter.checkPortInNodes(httpsPort).has("eSTATUS")) {
						out.log(Level.INFO, "Checking Free port : " + (httpsPort++));
					}
					System.setProperty("SSL_PORT", String.valueOf(httpsPort));
				}

			}
			// With no UPLOAD_TYPE the value is null, and switching on null throws
			// NullPointerException, which reaches the general catch; an unknown type reaches
			// default instead.
			String type = requestParams.optString("UPLOAD_TYPE", null); /*ZIP/CERT_FILE/CERT_CONTENT - Based on Certificate Upload Option*/
			// Runs before any branch writes files into the certificate directory.
			SSLCertificationTool.initCertDirectory();
			switch (type) {
				case "ZIP": {
					JSONObject uploadedFile=uploadedFiles.getJSONObject("ZIP");
					File zipFile = (File) uploadedFile.get("FILE"); //Get certificate zip content here.
					String fileName = uploadedFile.optString("FILE_NAME", null);
					boolean isValidfileExtension = com.calvodex.ads.fw.common.util.FileUtil.validateZipFileExtension(fileName,1048576L);
					if(isValidfileExtension){
						// The upload is copied into the certificate directory under its own name
						// before HandleZIPUpload reads it; if write throws, the finally block
						// below still closes the stream.
						fOut = new FileOutputStream(new File(SSLConstants.SERVER_HOME + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR + File.separator + fileName));
						fOut.write(Files.readAllBytes(zipFile.toPath()));
						fOut.close();
						SSLCertificationTool.HandleZIPUpload(new File(SSLConstants.SERVER_HOME + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR + File.separator + fileName), requestParams.optString("ZIP_PASSWORD", null));
					}else{
						// The message is an error code, looked up by the general catch through
						// getErrorObject(e.getMessage()).
						throw new Exception("00006022");
					}
					break;
				}

				case "CERT_CONTENT":
					// The certificate text is read from the raw request parameter, while the pass
					// phrase comes from the passed-in parameters.
					SSLCertificationTool.handleRawCertData(request.getParameter("CERT_CONTENT"), requestParams.optString("KEY_PASS_PHRASE", null));
					break;

				case "CERT_FILE": {
					boolean validfileExtensionFlag=true;
					JSONArray ca=uploadedFiles.getJSONArray("CA_FILES");
					JSONObject certFile=uploadedFiles.getJSONObject("CERT_FILE");
					File[] caFiles = new File[ca.length()];

					// Every CA file name is checked, stopping at the first invalid one; an empty
					// CA list leaves the flag true, so only the main certificate is then checked.
					for(int i = 0; i < ca.length(); i++){
						JSONObject fileObj = ca.getJSONObject(i);
						File file = (File) fileObj.get("FILE");
						caFiles[i] = file;
						String fileName= fileObj.getString("FILE_NAME");
						validfileExtensionFlag= com.calvodex.ads.fw.common.util.FileUtil.validateFileExtension(fileName,"CA_FILES","caCertificate",5000L,new String[]{"cer","crt","p7b","der"});
						if(!validfileExtensionFlag){
							break;
						}
					}
					if(validfileExtensionFlag) {
						String fileName = certFile.optString("FILE_NAME", null);
						// The name must also match the pattern, which allows up to 255 letters,
						// digits and the characters . - _ space ( ) @.
						boolean isValidfileExtension = com.calvodex.ads.fw.common.util.FileUtil.validateFileExtension(fileName, "CERT_FILE", "certificate", 5000L, SSLConstants.ALLOWED_CERTIFICATE_TYPES,null,"^[a-zA-Z0-9.\\-_ ()@]{0,255}$");
						if (isValidfileExtension) {
							File cert = new File(SSLConstants.SERVER_HOME + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR + File.separator + fileName);
							FileUtils.copyFile((File) certFile.get("FILE"), cert);
							// The copy in the certificate directory is deleted whether or not
							// handleCertFile succeeds, so a failed parse leaves no file behind.
							try {
								SSLCertificationTool.handleCertFile(cert, caFiles, FilenameUtils.getExtension(fileName).toLowerCase(), requestParams.optString("CERT_PASSWORD", null));
							} finally {
								FileUtils.deleteQuietly(cert);
							}
						}else{
							throw new Exception("00006022");
						}
					}else{
						throw new Exception("00006022");
					}
					break;
				}
				default:
					throw new IllegalArgumentException();
			}

			// The status and keystore-copy steps below match those in applySelfSignedCertificate.
			portNo = request.getServerPort();
			new SSLHandler().applyCertificate(requestParams, statusArr);
			String currentProductId = CommonUtil.getProductId().toString();
			boolean isSuccessForCurrentProduct = false;

			for (int i = 0; i < statusArr.length(); i++) {
				JSONObject statusObj = statusArr.getJSONObject(i);
				if (statusObj.optString("PRODUCT_ID").equalsIgnoreCase(currentProductId)) {
					isSuccessForCurrentProduct = statusObj.optString("sSTATUS", null) != null;
					break;
				}
			}

			if (isSuccessForCurrentProduct && isLBConfigured && copyToOtherNodes) {
				JSONObject resp = clusterAdapter.copyAndApplyKeyStoreInOtherNodes();
				if (resp.has("eSTATUS")) {
					for (int i = 0; i < statusArr.length(); i++) {
						JSONObject statusObj = statusArr.getJSONObject(i);
						if (statusObj.optString("PRODUCT_ID").equalsIgnoreCase(currentProductId)) {
							statusObj.remove("sSTATUS");
							statusObj.put("eSTATUS", resp.optString("eSTATUS"));
							break;
						}
					}
				}
			}
			responseJSON.put("CERT_APPLY_STATUS", statusArr);
			String sslPort = new XMLHandler("server.xml").getConnectionSettings().optString("HTTPS");
			responseJSON.put("SSL_PORT", sslPort);
			// Records a count per upload type, e.g. "ZIP_UPLOAD_COUNT" or
			// "CERT_FILE_UPLOAD_COUNT", and only after everything above succeeded.
			SSLHandler.addMETrackEntry(type + "_UPLOAD_COUNT");
		} catch (CertificateException | PEMException | DecoderException e) {
			out.log(Level.INFO, " ", e); //No I18N
			responseJSON.put("eSTATUS", SSLErrorHandler.getErrorObject("00006006").optString("STATUS_MESSAGE", null)); //No I18N
		}
		catch(IllegalArgumentException e){
			out.log(Level.INFO, " ", e); //No I18N
			responseJSON.put("eSTATUS", SSLErrorHandler.getErrorObject("00006019").optString("STATUS_MESSAGE", null)); //No I18N
		}
		catch (FileNotFoundException e) {
			out.log(Level.INFO, " ", e); //No I18N
			responseJSON.put("eSTATUS", SSLErrorHandler.getErrorObject("00006030").optString("STATUS_MESSAGE", null)); //No I18N
		}
		catch (Exception e) {
			out.log(Level.INFO, " ", e); //No I18N
			// For the coded exceptions thrown above, the message is the error code itself.
			responseJSON.put("eSTATUS", SSLErrorHandler.getErrorObject(e.getMessage()).optString("STATUS_MESSAGE", null)); //No I18N
		}
		finally{
			try {
				if(fOut!=null) {
					fOut.close();
				}
			}catch (Exception e){
				out.log(Level.INFO, " ", e); //No I18N
			}
		}
		CommonUtil.setResponseText(response, responseJSON.toString());
		return null;
	}

	/**
	 * Applies a certificate to the SAN names and primary common name sent Base64-encoded.
	 * SAN_NAMES must decode to JSON array text, e.g. the Base64 of ["a","b"]. If decoding or
	 * applying throws, the reply keeps only an eSTATUS.
	 */
	public String applyCertificate(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {

		JSONObject status = new JSONObject();
		portNo = request.getServerPort();
		try {
			JSONArray sanNames = new JSONArray(new String(Base64.decodeBase64(request.getParameter("SAN_NAMES"))));
			String primaryCertCN = new String(Base64.decodeBase64(request.getParameter("PRIMARY_CN")));
			status = SSLHandler.applyCertificate(request, primaryCertCN, sanNames);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e); //No I18N
			status.put("eSTATUS", SSLErrorHandler.getErrorObject(e.getMessage()).optString("STATUS_MESSAGE", null)); //No I18N
		}
		CommonUtil.setResponseText(response, status.toString());
		return null;
	}

	/**
	 * Wraps SSLHandler's settings under a "products" key.
	 */
	public String getSSLToolSettings(HttpServletRequest request, HttpServletResponse response)throws JSONException, IOException {

		JSONObject settings = new JSONObject();
		settings.put("products", SSLHandler.getSSLToolSettings(request)); //No I18N
		CommonUtil.setResponseText(response, settings.toString());
		return null;
	}
	
	/**
	 * A missing or non-numeric PRODUCT_ID makes Long.valueOf throw out of the method. A missing
	 * FROM_PARENT_PRODUCT reads as false, since Boolean.valueOf(null) returns false.
	 */
	public String restartProduct(HttpServletRequest request, HttpServletResponse response)throws Exception {

		Long productId = Long.valueOf(request.getParameter("PRODUCT_ID"));
		boolean isRequestFromParentProduct = Boolean.valueOf(request.getParameter("FROM_PARENT_PRODUCT"));
		CommonUtil.setResponseText(response, SSLHandler.restartProduct(productId, isRequestFromParentProduct).toString());
		return null;
	}
}
