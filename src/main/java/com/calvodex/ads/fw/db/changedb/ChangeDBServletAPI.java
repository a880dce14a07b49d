/*
 * Handles database-change requests over HTTP. Each method reads request parameters, a JSON params
 * value or a multipart upload, calls the matching ChangeDBHandler operation and writes its result
 * back through CommonUtil as text or JSON. changeDB, checkBCP, writeBCP, preValidate, postValidate
 * and the request-only configurePreCheck catch their own failures, and the first five reply with
 * the text exception. getMSSQLSettings, getDBSettings, testConnection, configureDB and the
 * four-argument configurePreCheck let exceptions reach the caller. Callers share one lazily built
 * instance, and all requests share the static bundle rb.
 */
package com.calvodex.ads.fw.db.changedb;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeDBServletAPI {
	private static Logger out = Logger.getLogger(ChangeDBServletAPI.class.getName());
	private static volatile ChangeDBServletAPI instance = null;
	static List<String> classpathList = null;

	static String productHome = null;
	/**
	 * Replaced with the current I18N bundle whenever a request marks itself isEmber=true, so it
	 * holds whichever bundle was loaded last.
	 */
	static ADSResourceBundle rb = null;
	static Properties defaultDataBaseParams = new Properties();

	private ChangeDBServletAPI() {
	}

	public static ChangeDBServletAPI getInstance() {
		if (instance == null) {
			synchronized (ChangeDBServletAPI.class) {
				if (instance == null) {
					instance = new ChangeDBServletAPI();
				}
			}
		}
		return instance;
	}

	public String changeDB(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = null;
			// Without a params parameter, null is passed on to changeDataBase.
			if(request.getParameter("params") != null) {
				params = new JSONObject(request.getParameter("params"));
			}
			ChangeDBHandler.changeDataBase(params);
		} catch (Exception e) {
			// A failure writes exception as the body but still returns success and leaves the
			// RESPONSE attribute unset.
			CommonUtil.setResponseText(response, "exception");
			out.log(Level.SEVERE, e.getMessage(), e);
			return "success";
		}
		CommonUtil.setResponseText(response, "Success");
		request.setAttribute("RESPONSE", "success");
		return "success";
	}

	public String checkBCP(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			String result = ChangeDBHandler.checkBCPFiles();
			CommonUtil.setResponseText(response, result);
			request.setAttribute("RESPONSE", result);

		} catch (Exception e) {
			CommonUtil.setResponseText(response, "exception");
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return "success";
	}

	public String writeBCP(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			String bcpExe = request.getParameter("bcpexe");
			String bcpRll = request.getParameter("bcprll");
			// The two request values go to writeBinaryFile unchanged, as bcp.exe and bcp.rll with
			// bin as the third argument; if the first write throws, the second is never tried.
			ChangeDBHandler.writeBinaryFile("bcp.exe", bcpExe, "bin");
			ChangeDBHandler.writeBinaryFile("bcp.rll", bcpRll, "bin");
		} catch (Exception e) {
			CommonUtil.setResponseText(response, "exception");
			out.log(Level.SEVERE, e.getMessage(), e);
			return "success";
		}
		CommonUtil.setResponseText(response, "Success");
		request.setAttribute("RESPONSE", "success");
		return "success";
	}

	public String preValidate(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			JSONObject output = ChangeDBHandler.preValidate();
			// The same JSON text is both written to the response and stored as the RESPONSE
			// attribute.
			CommonUtil.setResponseJSON(response, output.toString());
			request.setAttribute("RESPONSE", output.toString());

		} catch (Exception e) {
			CommonUtil.setResponseText(response, "exception");
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return "success";
	}

	public String postValidate(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			JSONObject output = ChangeDBHandler.postValidate();
			CommonUtil.setResponseJSON(response, output.toString());
			request.setAttribute("RESPONSE", output.toString());

		} catch (Exception e) {
			CommonUtil.setResponseText(response, "exception");
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return "success";
	}

	public String getMSSQLSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String host = request.getParameter("HOST_NAME");
		JSONObject output = ChangeDBHandler.getServerInstances(host);
		// PRODUCTS must be a JSON array of objects carrying IS_ENABLED and ID; a missing or
		// malformed value throws out of the method.
		JSONArray data = new JSONArray(request.getParameter("PRODUCTS"));
		JSONArray id = new JSONArray();
		// Collects the ids of enabled products only, so
		// [{"ID":3,"IS_ENABLED":true},{"ID":5,"IS_ENABLED":false}] gives [3].
		for (int ii = 0; ii < data.length(); ii++) {
			JSONObject product = data.getJSONObject(ii);
			if (product.getBoolean("IS_ENABLED")) {
				id.put(product.getLong("ID"));
			}
		}
		// The BCP check result is added to the same object getServerInstances returned for the
		// host, and both go out as one JSON reply.
		output.put("BCP", ChangeDBHandler.checkBCP(id));
		CommonUtil.setResponseJSON(response, output.toString());
		return null;
	}

	public String getDBSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject dbSettings = ChangeDBHandler.getDBSettings();
		CommonUtil.setResponseText(response, dbSettings.toString());
		return null;
	}

	public String testConnection(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String host = request.getParameter("HOST");
		String serverType = request.getParameter("SERVER");
		String port = request.getParameter("PORT");
		// parseBoolean yields false for a missing value or for anything other than true in any
		// case.
		boolean isWinAuthType = Boolean.parseBoolean(request.getParameter("AUTHENTICATION"));
		String user = request.getParameter("USERNAME");
		String pwd = request.getParameter("PASSWORD");
		String instance = request.getParameter("INSTANCE");
		String domainName = request.getParameter("DOMAIN");
		String isEmber = request.getParameter("isEmber");
		// The bundle is reloaded and handed to ChangeDBServer only for isEmber requests; other
		// requests keep whatever rb already holds.
		if(isEmber != null && isEmber.equalsIgnoreCase("true")) {
			rb = I18N.getInstance().getBundle();
			ChangeDBServer.setADSResourceBundle(rb);	
		}
		JSONObject output = ChangeDBHandler.testConnection(host, serverType, port, isWinAuthType, user, pwd, instance, domainName);
		CommonUtil.setResponseText(response, output.toString());
		return null;
	}
	
	public void configurePreCheck(HttpServletRequest request, HttpServletResponse response) {
		try {
			List requestItem = null;
			JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
			JSONObject uploadedFiles = new JSONObject();								
			// When the multipart parse yields REQUEST_ITEMS, the files come from that item list;
			// otherwise they are read from the request directly.
			JSONObject bcp = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List)requestParams.get("REQUEST_ITEMS"), "BCP_EXE") :  FileUtil.getFileFromRequest(request, "BCP_EXE");		
			JSONObject rll = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List)requestParams.get("REQUEST_ITEMS"), "BCP_RLL") :  FileUtil.getFileFromRequest(request, "BCP_RLL");
			uploadedFiles.put("BCP_EXE",bcp);
			uploadedFiles.put("BCP_RLL",rll);
			// REQUEST_PARAMS must be in the parsed body; if it is missing, the exception is
			// printed and nothing is written to the response.
			configurePreCheck(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), uploadedFiles);
		}catch (Exception e) {
			e.printStackTrace();
		}
	} 		
		
	/**
	 * Builds the settings object for ChangeDBHandler.configurePreCheck from the request fields and
	 * the uploaded BCP files, then writes the handler's result as text. Any exception while
	 * collecting settings is swallowed, so the pre-check still runs with the keys put before the
	 * failure; only the handler call can throw to the caller.
	 */
	public String configurePreCheck(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject uploadedFiles) throws Exception {
		JSONObject settings = new JSONObject();
		String userName = "", domainName = "", password = "";
		try {
			if(requestParams.optString("isEmber", null) != null && requestParams.getString("isEmber").equalsIgnoreCase("true")) {
				rb = I18N.getInstance().getBundle();
				settings.put("isEmber", requestParams.getString("isEmber"));
			}
			// A null default means a missing HOST, SERVER or INSTANCE gives null rather than the
			// empty string optString returns for the other keys.
			settings.put("HOST", requestParams.optString("HOST", null));
			settings.put("SERVER", requestParams.optString("SERVER", null));
			settings.put("PORT", requestParams.optString("PORT"));
			settings.put("AUTHENTICATION_TYPE", requestParams.optString("AUTHENTICATION"));
			settings.put("IS_MIGRATION_ENABLED", requestParams.optString("MIGRATE"));
			settings.put("PRODUCT_DETAILS", requestParams.optString("PRODUCTS"));
			String authenticationMode = requestParams.optString("AUTHENTICATION_MODE");
			
			if (requestParams.has("USERNAME")) {
				userName = requestParams.getString("USERNAME");

				// Split the domain name and username for MS SQL Windows Authentication type
				if (authenticationMode.equals("windows") && requestParams.optString("SERVER").equals("mssql")) {
					// Windows mode on MSSQL sets AUTHENTICATION_TYPE to true, replacing the
					// AUTHENTICATION value put above.
					settings.put("AUTHENTICATION_TYPE", "true");
					// The regex matches one backslash, so DOMAIN\admin gives domain DOMAIN and
					// user admin.
					String[] credentials = userName.split("\\\\");
					userName = credentials[1];
					domainName = credentials[0];
				}
			}
			if (requestParams.has("PASSWORD")) {
				password = requestParams.getString("PASSWORD");
			}
			// The password is put as an empty string when the request has none.
			settings.put("PASSWORD", password);

			settings.put("SERVER_INSTANCES", requestParams.optString("INSTANCE", null));
			settings.put("USERNAME", userName);
			settings.put("DOMAIN", domainName);

			JSONObject bcp = uploadedFiles.getJSONObject("BCP_EXE");
			JSONObject rll = uploadedFiles.getJSONObject("BCP_RLL");
		
			// An upload entry is forwarded only when it carries a FILE key, so absent uploads
			// leave BCP_EXE and BCP_RLL unset in the settings.
			if(bcp.has("FILE")) {
				settings.put("BCP_EXE", bcp);
			}
			if(rll.has("FILE")) {
				settings.put("BCP_RLL", rll);
			}
			
		}catch(Exception e) {
		}
		// Run the pre-check with the collected settings
		JSONObject output = ChangeDBHandler.configurePreCheck(settings);
		CommonUtil.setResponseText(response, output.toString());
		return null;
	}
	
	
	public String configureDB(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String host = request.getParameter("HOST");
		String serverType = request.getParameter("SERVER");
		String port = request.getParameter("PORT");
		boolean isWinAuthType = Boolean.parseBoolean(request.getParameter("AUTHENTICATION"));
		String user = request.getParameter("USERNAME");
		String password = request.getParameter("PASSWORD");
		String instance = request.getParameter("INSTANCE");
		String domainName = request.getParameter("DOMAIN");
		// Like AUTHENTICATION, RESTART_REQUIRED counts as true only when its value is true in any
		// case.
		boolean restartRequired = Boolean.parseBoolean(request.getParameter("RESTART_REQUIRED"));
		// PRODUCTS must parse as a JSON array; otherwise the method throws before any
		// configuration starts.
		JSONArray products = new JSONArray(request.getParameter("PRODUCTS"));
		// Do the DB configuration

		JSONObject output = ChangeDBHandler.configureDB(products, serverType, host, port, instance, isWinAuthType, domainName, user, password, false, restartRequired);
		CommonUtil.setResponseText(response, output.toString());
		return null;
	}
	
}
