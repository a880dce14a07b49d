/*
 * Registers a syslog forwarder profile built from a remote server's reply, and moves forwarder
 * settings from a JSON file into a properties file. addSyslogForwardConfigurations first calls
 * getLogForwardingDetails. That method tests the host and port, POSTs the request parameters with
 * Base64-encoded credentials in an Authorization header, and returns the reply's "response"
 * object. addSyslogLogForwarderProfile then adds the forwarder fields and PARAMS to that object
 * and passes it to LogForwardHandler. updateToProps flattens every forwarder in the JSON file into
 * prefixed properties, writes them out and deletes the JSON file.
 */
package com.calvodex.ads.fw.logforward;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogForwardUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Both paths are built from the server.home system property when the class loads; if it is
	 * unset, each path begins with "null".
	 */
	private static String propFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "logforwarding.properties";
	private static String jsonFileName = System.getProperty("server.home") + File.separator +"conf" + File.separator + "log-forwarding.json";

	/**
	 * Method to save the Syslog-Forward configuration
	 * 
	 * @param requestObj :
	 *            request JSON object
	 * @throws Exception
	 */
	public static void addSyslogForwardConfigurations(JSONObject requestObj) throws Exception {
		JSONObject serverDetails = LogForwardUtil.getLogForwardingDetails(requestObj);
		LogForwardUtil.addSyslogLogForwarderProfile(serverDetails, requestObj);
	}
	
	public static void addSyslogLogForwarderProfile(JSONObject serverDetails, JSONObject requestObj) throws Exception {
		String tagName = requestObj.optString("TAGNAME");
		if (serverDetails != null) {
			// The forwarder name is the tag plus "Forward", e.g. TAGNAME "Syslog" gives
			// "SyslogForward". The lookup below uses the same name, so saving that tag again finds
			// the stored config.
			serverDetails.put("FORWARDER_NAME", tagName + "Forward");
			serverDetails.put("FORWARDER_CLASS", requestObj.optString("FORWARDER_CLASS"));
			serverDetails.put("TYPE", tagName);
			serverDetails.put("IS_DEFAULT", false);
			serverDetails.put("IS_ENABLED", true);
			serverDetails.put("SAVE_AS_FILE", requestObj.optBoolean("SAVE_AS_FILE"));
			JSONObject params = new JSONObject();
			// getString throws a JSONException if the fetched details lack "protocol", as with the
			// empty object returned when the connection test fails.
			params.put("protocol", serverDetails.getString("protocol"));
			// CATEGORIES must hold JSON object text; when it is missing, optString gives "" and
			// the JSONObject constructor throws.
			params.put("CATEGORIES", new JSONObject(requestObj.optString("CATEGORIES")));
			params.put("PRODUCT_NAME", requestObj.optString("PRODUCT_NAME"));
			params.put("severity", requestObj.optString("severity"));
			params.put("version", "");
			params.put("keyValueSeparator", ":");
			params.put("keyPrefix", " ");
			params.put("valueSuffix", " ");
			serverDetails.put("PARAMS", params);

			HashMap configMap = LogForwardHandler.getInstance().getLogForwarderConfig(tagName+"Forward");
			if (configMap != null) {
				// The handler's map holds CONFIG_ID as a String, so it is parsed to a Long and the
				// saved profile carries the id of the existing config with that name.
				serverDetails.put("CONFIG_ID", Long.parseLong((String) configMap.get("CONFIG_ID")));
			}
			LogForwardHandler.getInstance().setLogForwarderProfile(serverDetails);
		} else {
			logger.log(Level.SEVERE, "LogForwardUtil.addSyslogLogForwarderProfile", "Error during log-forwarding settings fetch from "+tagName);
		}
	}

	/**
	 * Method to read Syslog server configuration
	 * 
	 * @param request :
	 *            request JSON object
	 * @return JSON object of logserver configuration
	 * @throws Exception
	 */
	public static JSONObject getLogForwardingDetails(JSONObject request) throws Exception {
		String username = request.optString("USERNAME");
		String password = request.optString("PASSWORD");
		JSONObject requestParams = request.optJSONObject("REQUEST_PARAMS");

		StringBuilder params = new StringBuilder();
		byte[] paramBytes;
		// Credentials are encoded only when both are non-empty; otherwise they go into the header
		// as given.
		if (!username.isEmpty() && !password.isEmpty()) {
			paramBytes = username.getBytes();
			username = Base64.encodeBase64URLSafeString(paramBytes);
			paramBytes = password.getBytes();
			password = Base64.encodeBase64URLSafeString(paramBytes);
		}

		if (requestParams != null) {
			JSONArray keys = requestParams.names();
			for (int i = 0; i < keys.length(); i++) {
				String paramKey = keys.getString(i);
				// Each REQUEST_PARAMS entry is appended unescaped with a leading "&", e.g. {"a":1}
				// becomes "&a=1".
				params.append("&" + paramKey + "=" + requestParams.get(paramKey));
			}
		}

		String url = CommonUtil.constructURL(request).toString();

		// The header value has the form username=<encoded>&password=<encoded>.
		String authorizationParams = "username=" + username + "&password=" + password;

		Properties requestHeaders = new Properties();
		requestHeaders.setProperty("Authorization", authorizationParams);

		JSONObject testConnectionJSON = new JSONObject();
		testConnectionJSON.put("PROTOCOL", request.optString("PROTOCOL").toLowerCase());
		testConnectionJSON.put("HOST", request.optString("HOST"));
		testConnectionJSON.put("PORT", request.optString("PORT"));
		JSONObject serverDetails = new JSONObject();
		// If the connection test fails, no request is sent and an empty object is returned.
		if (JumpToHandler.testConnection(testConnectionJSON, false)) {
			String responseText = RestAPIUtil.getConnectionResult(url, params.toString(), requestHeaders, RestAPI.HTTPMethod.POST.toString());
			JSONObject responseJSON = new JSONObject(responseText);
			// Only a reply holding both ERROR_CODE and STATUS_MESSAGE counts as an error, and its
			// message becomes the exception text.
			if (responseJSON.has("ERROR_CODE") && responseJSON.has("STATUS_MESSAGE")) {
				throw new Exception(responseJSON.optString("STATUS_MESSAGE"));
			} else {
				serverDetails = responseJSON.optJSONObject("response");
			}
		}
		return serverDetails;
	}

	public static void updateToProps() throws Exception {
		
		JSONObject configMap = new JSONObject();
		File jsonFile = new File(jsonFileName);
		if (jsonFile.exists()) {
			BufferedReader br = new BufferedReader(new FileReader(jsonFile));
			// Only the first line is read, so the whole map of forwarder configs must be on one
			// line, each key mapping to one config object.
			String forwarderInstanceRow = br.readLine();
			if (forwarderInstanceRow!=null && !forwarderInstanceRow.equals("{}")) {
				configMap = new JSONObject(forwarderInstanceRow);
				br.close();
			}
			// If the first line is empty or "{}", configMap stays empty and no forwarder is
			// migrated.
			Iterator<String> it = configMap.keys();
			String forwarderName;
			Properties props = new Properties();
			JSONObject config;
			File confFile = new File(propFileName);
			// An existing file is loaded first, so forwarders already there are kept and the new
			// ones are appended to them.
			if(!confFile.exists()){
				confFile.createNewFile();
			}else{
				InputStream in = new FileInputStream(confFile);
				props.load(in);
				in.close();
			}
			while (it.hasNext()) {
				config = configMap.getJSONObject(it.next());
				forwarderName = config.optString("FORWARDER_NAME");
				if(props.get("FORWARDERS")!=null && !props.get("FORWARDERS").equals("")){
					// FORWARDERS is a comma-separated list, e.g. "A" plus forwarder "B" gives
					// "A,B".
					props.put("FORWARDERS", props.get("FORWARDERS")+","+forwarderName);
				}else{
					props.put("FORWARDERS", forwarderName);
				}
				updateToProps(config, forwarderName, props);
			}
			FileOutputStream propFile = null;
			try{
				// Opening the stream without append truncates the file, so store rewrites every
				// property, including those loaded earlier.
				propFile = new FileOutputStream(confFile);
				propFile.write("".getBytes());
				props.store(propFile, null);
				propFile.close();
				// The JSON file is deleted only after store succeeds; if writing throws, the catch
				// logs and the file stays for a later run.
				if(jsonFile.exists()){
					jsonFile.delete();
				}
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception while updating to properties file");
			}finally{
				try{
					propFile.close();
				}catch(Exception e){
					logger.log(Level.SEVERE,"Exception while closing output stream");
				}
			}
		}
	}
	
	/**
	 * Recurses into PARAMS and CATEGORIES under the same prefix, e.g. PARAMS.protocol becomes
	 * "SyslogForward_protocol". Other values are stored as optString text, so nested objects
	 * become their JSON text.
	 */
	private static void updateToProps(JSONObject config, String forwarderName, Properties props) throws Exception{
		String key;
		Iterator<?> it = config.keys();
		
		while(it.hasNext()){
			key = (String)it.next();
			if(key.equals("PARAMS") || key.equals("CATEGORIES")){
				JSONObject paramObj = config.optJSONObject(key);
				updateToProps(paramObj, forwarderName, props);
			}else{
			props.put(forwarderName+"_"+key, config.optString(key));
			}
		}
	}
}
