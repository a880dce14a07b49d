/*
 * Builds syslog log-forwarder profiles and moves forwarder settings from a JSON file into a
 * properties file, both kept in the conf folder under the server.home directory. For a new
 * forwarder, getLogForwardingDetails checks that the target host and port answer. It then POSTs
 * the request's parameters to a URL built from the request and takes protocol, host and port from
 * the reply's response object. For an update, those three values come from the forwarder's saved
 * config instead. addSyslogLogForwarderProfile then adds name, type, flags and a PARAMS object and
 * hands the profile to LogForwardHandler, while updateToProps flattens each forwarder entry of the
 * JSON file into prefixed property keys, stores them and deletes the JSON file.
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

public class LogForwardUtil 
{
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Properties file written by updateToProps; if server.home is unset, string concatenation
     * makes the path start with the text null.
     */
    private static String propFileName = System.getProperty("server.home") + File.separator+"conf"+ File.separator +"logforwarding.properties";
    /**
     * JSON source read by updateToProps; only its first line is parsed, so the whole object must
     * sit on one line.
     */
    private static String jsonFileName = System.getProperty("server.home") + File.separator+"conf"+ File.separator +"log-forwarding.json";

    /**
     * IS_UPDATE (default false) decides where protocol, host and port come from. Example: TAGNAME
     * "Audit" with IS_UPDATE true reads the saved config of forwarder "AuditForward"; otherwise
     * the remote lookup is used. The profile step needs a protocol key in the result, else
     * getString throws.
     */
    public static void addSyslogForwardConfigurations(JSONObject requestObj) throws Exception {
        JSONObject serverDetails = new JSONObject();

        if(requestObj.optBoolean("IS_UPDATE",false)) {
            String forwarderName = requestObj.optString("TAGNAME") + "Forward";
            HashMap configMap = LogForwardHandler.getInstance().getLogForwarderConfig(forwarderName);
            serverDetails.put("protocol",configMap.get("protocol"));
            serverDetails.put("PORT",configMap.get("PORT"));
            serverDetails.put("HOST",configMap.get("HOST"));
        }
        else {
            serverDetails = getLogForwardingDetails(requestObj);
        }
        addSyslogLogForwarderProfile(serverDetails, requestObj);
    }

    /**
     * Turns server details into a full forwarder profile named <TAGNAME>Forward and saves it. Null
     * details only log a SEVERE message and save nothing.
     */
    public static void addSyslogLogForwarderProfile(JSONObject serverDetails, JSONObject requestObj) throws Exception {
        String tagName = requestObj.optString("TAGNAME");
        if(serverDetails != null) {
            serverDetails.put("FORWARDER_NAME",tagName + "Forward");
            serverDetails.put("FORWARDER_CLASS",requestObj.optString("FORWARDER_CLASS"));
            serverDetails.put("TYPE",tagName);
            serverDetails.put("IS_DEFAULT",false);
            serverDetails.put("IS_ENABLED",true);
            serverDetails.put("SAVE_AS_FILE",requestObj.optBoolean("SAVE_AS_FILE"));
            JSONObject params = new JSONObject();
            params.put("protocol",serverDetails.getString("protocol"));
            // CATEGORIES must be JSON object text; when it is missing, optString gives an empty
            // string, which the JSONObject constructor rejects with an exception.
            params.put("CATEGORIES",new JSONObject(requestObj.optString("CATEGORIES")));
            params.put("PRODUCT_NAME",requestObj.optString("PRODUCT_NAME"));
            params.put("severity", requestObj.optString("severity"));
            // Fixed formatting values: an empty version, ":" between key and value, a space before
            // each key and a space after each value.
            params.put("version","");
            params.put("keyValueSeparator", ":");
            params.put("keyPrefix", " ");
            params.put("valueSuffix", " ");
            serverDetails.put("PARAMS",params);

            // A saved config with the same forwarder name turns this into an update: its CONFIG_ID
            // string is parsed to a long and added, so the saved profile carries the existing id.
            HashMap configMap = LogForwardHandler.getInstance().getLogForwarderConfig(tagName + "Forward");
            if(configMap != null) {
                serverDetails.put("CONFIG_ID", Long.parseLong((String)configMap.get("CONFIG_ID")));
            }
            LogForwardHandler.getInstance().setLogForwarderProfile(serverDetails);
        }
        else {
            logger.log(Level.SEVERE, "LogForwardUtil.addSyslogLogForwarderProfile","Error during log-forwarding settings fetch from " + tagName);
        }
    }

    /**
     * Asks a remote server for the forwarder's connection details. When both credentials are
     * non-empty, each is Base64 URL-safe encoded; if either is empty, both are sent as given.
     * REQUEST_PARAMS entries become a body of &key=value pairs, e.g. {a:1,b:x} gives "&a=1&b=x" in
     * the order names() returns.
     */
    public static JSONObject getLogForwardingDetails(JSONObject request) throws Exception {
        String username = request.optString("USERNAME");
        String password = request.optString("PASSWORD");
        JSONObject requestParams = request.optJSONObject("REQUEST_PARAMS");
        StringBuilder params = new StringBuilder();
        if(!username.isEmpty() && !password.isEmpty()) {
            // getBytes uses the platform default charset, so non-ASCII credentials encode
            // according to that charset.
            byte[] paramBytes = username.getBytes();
            username = Base64.encodeBase64URLSafeString(paramBytes);
            paramBytes = password.getBytes();
            password = Base64.encodeBase64URLSafeString(paramBytes);
        }
        if(requestParams != null) {
            JSONArray keys = requestParams.names();
            for(int i=0;i<keys.length();i++)
            {
                String paramKey = keys.getString(i);
                params.append("&" + paramKey + "=" + requestParams.get(paramKey));
            }
        }
        String url = CommonUtil.constructURL(request).toString();
        // Credentials travel as a header value of the form username=<u>&password=<p> under the
        // Authorization name.
        String authorizationParams = "username="+username + "&password="+ password;

        Properties requestHeaders = new Properties();
        requestHeaders.setProperty("Authorization", authorizationParams);

        JSONObject testConnectionJSON = new JSONObject();
        // Protocol is lowercased for the connection test; a missing PROTOCOL becomes an empty
        // string.
        testConnectionJSON.put("PROTOCOL", request.optString("PROTOCOL").toLowerCase());
        testConnectionJSON.put("HOST", request.optString("HOST"));
        testConnectionJSON.put("PORT", request.optString("PORT"));
        JSONObject serverDetails = new JSONObject();
        // The POST is sent only if the host and port accept a test connection; otherwise an empty
        // object is returned.
        if(JumpToHandler.testConnection(testConnectionJSON, false)) {
            String responseText =  RestAPIUtil.getConnectionResult(url,params.toString(),requestHeaders,RestAPI.HTTPMethod.POST.toString());
            JSONObject responseJSON = new JSONObject(responseText);
            // A reply carrying both ERROR_CODE and STATUS_MESSAGE becomes an exception with that
            // message. Otherwise the nested response object is returned, or null if the reply has
            // none.
            if(responseJSON.has("ERROR_CODE") && responseJSON.has("STATUS_MESSAGE")) {
                throw new Exception(responseJSON.optString("STATUS_MESSAGE"));
            }
            serverDetails = responseJSON.optJSONObject("response");
        }
        return serverDetails;
    }

    /**
     * Moves forwarder settings from the JSON file into the properties file. A missing JSON file
     * means nothing is done, and any failure is logged and not rethrown.
     */
    public static void updateToProps() {
        try {
            JSONObject configMap = null;
            File jsonFile = new File(jsonFileName);
            if(jsonFile.exists()) {

                BufferedReader  br = new BufferedReader(new FileReader(jsonFile));
                String forwarderInstanceRow = br.readLine();
                br.close();

                // A missing or "{}" first line means there is nothing to move, so the JSON file is
                // just deleted.
                if(forwarderInstanceRow != null && !(forwarderInstanceRow.equals("{}"))) {
                    // Rewrites every occurrence of the logforward.impl SyslogForwarder class name
                    // to the onpremise.logging one before parsing, so saved profiles name that
                    // class.
                    if(forwarderInstanceRow.contains("com.calvodex.ads.fw.logforward.impl.SyslogForwarder")) {
                        forwarderInstanceRow = forwarderInstanceRow.replace("com.calvodex.ads.fw.logforward.impl.SyslogForwarder", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder");
                    }
                    configMap = new JSONObject(forwarderInstanceRow);
                    Iterator<String> it = configMap.keys();
                    Properties props = new Properties();
                    File confFile = new File(propFileName);
                    // A missing properties file is created empty; an existing one is loaded first,
                    // so forwarders it already lists are kept and new ones are appended.
                    if(!confFile.exists())
                    {
                        confFile.createNewFile();
                    }
                    else
                    {
                        InputStream in = new FileInputStream(confFile);
                        props.load(in);
                        in.close();
                    }
                    while(it.hasNext()) {
                        JSONObject config = configMap.getJSONObject(it.next());
                        String forwarderName = config.optString("FORWARDER_NAME");

                        // FORWARDERS is a comma list. Example: an existing "A" followed by
                        // forwarders B then C yields "A,B,C"; a name already listed is appended
                        // again.
                        if(props.get("FORWARDERS") == null || props.get("FORWARDERS").equals(""))
                        {
                            props.put("FORWARDERS", forwarderName);
                        }
                        else
                        {
                            props.put("FORWARDERS", props.get("FORWARDERS") + "," + forwarderName);
                        }
                        updateToProps(config, forwarderName, props);

                    }
                    FileOutputStream propFile = null;
                    try
                    {
                        propFile = new FileOutputStream(confFile);
                        propFile.write("".getBytes());
                        props.store(propFile,null);
                        propFile.close();
                        // The JSON file is deleted only after store succeeds, so a failed write
                        // leaves it in place for a later run.
                        if(jsonFile.exists())
                        {
                            jsonFile.delete();
                        }
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception while updating to properties file");
                    }
                    finally{
                        try{
                            propFile.close();
                        }
                        catch(Exception e){
                            logger.log(Level.SEVERE, "Exception while closing output stream");
                        }
                    }

                }
                else {
                    jsonFile.delete();
                }
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while updating log-forwarding JSON file configuration to properties file configuration: ",e);
        }
    }

    /**
     * Flattens one forwarder's config into props as <forwarderName>_<key> with string values.
     * PARAMS and CATEGORIES objects are recursed into, so their inner keys lose the nesting:
     * forwarder X with PARAMS {protocol:udp} yields X_protocol=udp. A key that appears at two
     * levels keeps whichever value is written last.
     */
    private static void updateToProps(JSONObject config, String forwarderName, Properties props) throws Exception {
        Iterator<?> it = config.keys();
        while(it.hasNext()) {
            String key = (String) it.next();
            if(key.equals("PARAMS") || key.equals("CATEGORIES")) {
                JSONObject paramObj = config.optJSONObject(key);
                updateToProps(paramObj,forwarderName,props);
            }
            else {
                props.put(forwarderName + "_"+key, config.optString(key));
            }
        }   
    }
}
