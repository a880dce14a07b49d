/*
 * Struts dispatch handlers for the SSL admin tool. Each public method reads request parameters,
 * hands the work to SSLGenerationTool, SSLCertificationTool or SSLHandler, writes a JSON status
 * object to the response writer, and returns findForward(null) so that no view is forwarded.
 * generateCSR stores the CSR file name in the session under CSR_FILE_NAME, and downloadCSR reads
 * it back, so a download only works after a generation in the same session. Self-signed generation
 * and every upload path record the request's server port in portNo and then apply the certificate
 * through SSLHandler. Failures are logged and reported as an eSTATUS message rather than thrown.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.util.FileActionHandler;
import com.calvodex.ads.fw.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.util.encoders.DecoderException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains the method to generate SSL Certificate only for ADS
 *
 */
public class SSLAction extends DispatchAction {

	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Each of these holds a separate value per thread, so requests served on different threads
	 * never share these entries.
	 */
	static ThreadLocal<String> generatedP12File = new ThreadLocal<>();
	static ThreadLocal<String> generatedP12FilePassword = new ThreadLocal<>();
	static ThreadLocal<String> primaryCertCN = new ThreadLocal<>();
	static ThreadLocal<JSONArray> sanNames = new ThreadLocal<>();

	/**
	 * Being static, this holds the port of whichever request last reached a certificate-applying
	 * handler, across all threads.
	 */
	public static int portNo;
	
	public ActionForward generateCSR(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject status = new JSONObject();
		try {
			new SSLGenerationTool().createCSR(getSSLSettings(request));
			// The name is COMMON_NAME with every "*" replaced by "_", plus ".csr". For example,
			// "*.example.com" becomes "_.example.com.csr". A missing COMMON_NAME throws here, and
			// the catch below reports the failure.
			request.getSession().setAttribute("CSR_FILE_NAME", request.getParameter("COMMON_NAME").replace("*", "_") + ".csr");
			
			// On success the resource key itself is sent, while the failure branch resolves its
			// key through the request's bundle.
			status.put("sSTATUS", "ads.admin.ssl_tool.csr_generation_success");	
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
			
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		    status.put("eSTATUS", rb.getString("ads.admin.ssl_tool.csr_generation_failed"));
		}
		
		response.getWriter().write(status.toString());
		return actionmapping.findForward(null);
	}
	
	public ActionForward applySelfSignedCertificate(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse servletResponse) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONArray statusArr = new JSONArray();
		JSONObject response = new JSONObject();
		try {
			new SSLGenerationTool().applySelfSignedCertificate(getSSLSettings(request));
			
			String[] prodParam = request.getParameter("PRODUCTS") != null ? request.getParameter("PRODUCTS").split(",") : new String[]{ CommonUtil.getProductId().toString() };
			portNo = request.getServerPort();
			new SSLHandler().applyCertificate(ServletRequestHandler.getRequestParameters(request), statusArr);
			response.put("CERT_APPLY_STATUS", statusArr);
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
			response.put("eSTATUS", rb.getString("ads.admin.ssl_tool.apply_selfsigned_certificate_falied"));
		}
		servletResponse.getWriter().write(response.toString());
		return actionmapping.findForward(null);
	}
	
	/**
	 * Builds the settings object passed to SSLGenerationTool from form fields. Parameter names are
	 * renamed for the tool: ORGANIZATION_UNIT becomes OU and CITY becomes LOCALITY. If building
	 * fails, the exception is logged and the settings filled so far are returned.
	 */
	private JSONObject getSSLSettings(HttpServletRequest request) {
		JSONObject sslSettings = new JSONObject();
		
		try {
			String cn = request.getParameter("COMMON_NAME");
			sslSettings.put("COMMON_NAME", cn);
			sslSettings.put("OU", request.getParameter("ORGANIZATION_UNIT"));
			sslSettings.put("ORGANIZATION", request.getParameter("ORGANIZATION"));
			sslSettings.put("LOCALITY", request.getParameter("CITY"));					
			sslSettings.put("STATE", request.getParameter("STATE"));
			sslSettings.put("COUNTRY_CODE", request.getParameter("COUNTRY_CODE"));
			sslSettings.put("PASSWORD", request.getParameter("PASSWORD"));
			String pkl = request.getParameter("PUBLIC_KEY_LENGTH");
			// When absent, the default 2048 is stored as a number, while a supplied value is kept
			// as the request string.
			sslSettings.put("KEY_LENGTH", (pkl != null) ? pkl : 2048);
			String sanNames = request.getParameter("SAN_NAMES");
			// If SAN_NAMES is missing or "", the common name is used as the only SAN value.
			sslSettings.put("SAN_NAMES", (sanNames != null && !Objects.equals(sanNames, "")) ? sanNames : cn);
			String alg = request.getParameter("SIGN_ALG");
			sslSettings.put("SIGN_ALG", (alg != null) ? alg : "RSA");
			String validity = request.getParameter("VALIDITY");
			// An absent VALIDITY falls back to 90, again stored as a number rather than a string.
			sslSettings.put("VALIDITY", (validity != null) ? validity : 90);
		}
		catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return sslSettings;
	}
		
	public ActionForward downloadCSR(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
	
		// Without a prior generateCSR in this session the attribute is null, and the handler
		// returns without writing anything.
		String filename = (String) request.getSession().getAttribute("CSR_FILE_NAME");
		if(filename != null) {
		response.setContentType("text/html");
		response.setHeader("Content-Disposition","attachment; filename=\""+ filename +"\"");
		PrintWriter out = response.getWriter();
		int i;
		// The session name is resolved through getCertificateDirFile, so only files inside the
		// certificate directory can be sent. Bytes are copied one at a time into the character
		// writer.
		try (FileInputStream fileInputStream = new FileInputStream(getCertificateDirFile(filename))) {
			while ((i = fileInputStream.read()) != -1) {
				out.write(i);
			}
		}
		out.close();
		// The download is counted only after the whole file has been written.
		SSLHandler.addMETrackEntry("CSR_DOWNLOAD_COUNT");
		}
		return actionmapping.findForward(null);

	}

	/**
	 * Resolves a file name against SERVER_HOME plus the certificate directory. Both paths are
	 * compared in canonical form, so a name such as "../conf/x" resolves outside the directory and
	 * throws IllegalArgumentException. In addNewCertificate that exception maps to the 00006019
	 * message.
	 */
	private static File getCertificateDirFile(String fileName) throws IOException {
		File certDir = new File(SSLConstants.SERVER_HOME+File.separator+SSLHandler.DEFAULT_CERTIFICATE_DIR);
		File file = new File(certDir, fileName);
		if(!file.getCanonicalFile().toPath().startsWith(certDir.getCanonicalFile().toPath())) {
			throw new IllegalArgumentException();
		}
		return file;
	}
	
	/**
	 * This method will add a new certificate for the given products
	 */
	public ActionForward addNewCertificate(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse servletResponse) throws Exception {
		
		JSONArray statusArr = new JSONArray();
		JSONObject response = new JSONObject();
		
		FileOutputStream fOut = null;
		
		try {
			String type = request.getParameter("UPLOAD_TYPE");
			// The certificate directory is prepared before any upload is written into it.
			SSLCertificationTool.initCertDirectory();
			File cert;
			File[] caFiles;
			JSONObject certFile;
			JSONObject uploadedFile;
			String fileName;
			File zipFile;
			// A missing UPLOAD_TYPE makes this switch throw NullPointerException, which reaches
			// the generic catch. An unknown value goes to default and the IllegalArgumentException
			// catch.
			switch(type) {
				
				case "ZIP":
					uploadedFile = FileActionHandler.getFileFromRequest(request, actionform, "ZIP");
					zipFile = (File) uploadedFile.get("FILE");		
					fileName = uploadedFile.getString("FILE_NAME");
					
					File zipTarget = getCertificateDirFile(fileName);
					// The ZIP is copied into the certificate directory and closed before
					// HandleZIPUpload reads it. The finally block closes the stream again in case
					// the write failed.
					fOut = new FileOutputStream(zipTarget);			
					fOut.write(Files.readAllBytes(zipFile.toPath()));
					fOut.close();
					SSLCertificationTool.HandleZIPUpload(zipTarget, request.getParameter("ZIP_PASSWORD"));
					break;
				
				case "CERT_FILE":
					JSONArray ca = FileUtil.getFilesFromRequest(request, "CA_FILES");
					certFile = FileActionHandler.getFileFromRequest(request, actionform, "CERT_FILE");

					// One array slot is created per uploaded CA entry, filled from each entry's
					// FILE value.
					caFiles = new File[ca.length()];
					
					for(int i = 0; i < ca.length(); i++) {
						caFiles[i] = (File) ca.getJSONObject(i).get("FILE");
					}
					fileName = certFile.getString("FILE_NAME");

					cert = getCertificateDirFile(fileName);
					FileUtils.copyFile((File)certFile.get("FILE"), cert);
					try {
						// The extension is passed in lower case, so "Server.PFX" is handled as
						// "pfx". The copied file is deleted in the finally block whether handling
						// succeeds or throws.
						SSLCertificationTool.handleCertFile(cert, caFiles, FilenameUtils.getExtension(fileName).toLowerCase(), request.getParameter("CERT_PASSWORD"));
					}
					finally {
						FileUtils.deleteQuietly(cert);
					}
					break;
					
				case "CERT_CONTENT":
					SSLCertificationTool.handleRawCertData(request.getParameter("CERT_CONTENT"), request.getParameter("KEY_PASS_PHRASE"));
					break;
					
				default: throw new IllegalArgumentException();
			}		
			portNo = request.getServerPort();
			new SSLHandler().applyCertificate(ServletRequestHandler.getRequestParameters(request), statusArr);
			response.put("CERT_APPLY_STATUS", statusArr);
			
			// The tracking key is derived from the upload type, for example
			// "CERT_FILE_UPLOAD_COUNT". It is only recorded after the certificate was applied
			// without an exception.
			SSLHandler.addMETrackEntry(type+"_UPLOAD_COUNT");
		}
		catch(CertificateException | PEMException | DecoderException ce) {
			out.log(Level.INFO, " ", ce);
			response.put("eSTATUS", SSLErrorHandler.getErrorObject("00006006").getString("STATUS_MESSAGE"));
		}
		catch(IllegalArgumentException iae) {
			out.log(Level.INFO, " ", iae);
			response.put("eSTATUS", SSLErrorHandler.getErrorObject("00006019").getString("STATUS_MESSAGE"));
		}
		catch(FileNotFoundException fnf) {
			out.log(Level.INFO, " ", fnf);
			response.put("eSTATUS", SSLErrorHandler.getErrorObject("00006030").getString("STATUS_MESSAGE"));
		}
		catch(Exception e) {
			out.log(Level.INFO, " ", e);
			response.put("eSTATUS", SSLErrorHandler.getErrorObject(e.getMessage()).getString("STATUS_MESSAGE"));
		}
		finally {
			try {
				if(fOut != null)
					fOut.close();
			} catch (Exception e) {
                out.log(Level.INFO, " ", e);
			}
		}
		
		servletResponse.getWriter().write(response.toString());
		return actionmapping.findForward(null);
	}
	
	/**
	 * This will return a JSON object with the certificate apply log
	 */
	public ActionForward applyCertificate(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		portNo = request.getServerPort();
		try {
			// Both parameters arrive Base64-encoded. SAN_NAMES must decode to JSON array text, and
			// the decoded bytes are turned into strings with the platform default charset.
			JSONArray sanNames = new JSONArray(new String(Base64.decodeBase64(request.getParameter("SAN_NAMES"))));
			String primaryCertCN = new String(Base64.decodeBase64(request.getParameter("PRIMARY_CN")));
			status = SSLHandler.applyCertificate(request, primaryCertCN, sanNames);
		}
		catch(Exception e) {
			out.log(Level.INFO, " ", e);
			status.put("eSTATUS", SSLErrorHandler.getErrorObject(e.getMessage()).getString("STATUS_MESSAGE"));
		}
		response.getWriter().write(status.toString());
		return actionmapping.findForward(null);
	}
	
	/**
	 * This will return the entire information required to show up in the main view
	 */
	public ActionForward getSSLToolSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject settings = new JSONObject();
		// The client expects the product settings under the "products" key.
		settings.put("products", SSLHandler.getSSLToolSettings());
		response.getWriter().write(settings.toString());
		return actionmapping.findForward(null);
	}
	
	/**
	 * This will restart a product by it's product id
	 */
	public ActionForward restartProduct(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing or non-numeric PRODUCT_ID throws NumberFormatException out of this handler.
		// FROM_PARENT_PRODUCT is false unless it equals "true", ignoring case.
		Long productId = Long.valueOf(request.getParameter("PRODUCT_ID"));
		boolean isRequestFromParentProduct = Boolean.valueOf(request.getParameter("FROM_PARENT_PRODUCT"));
		response.getWriter().write(SSLHandler.restartProduct(productId, isRequestFromParentProduct).toString());
		return actionmapping.findForward(null);
	}
}
