/*
 * Adds one inbound or outbound access rule to a Barracuda firewall by POSTing JSON to its REST
 * configuration API, authenticating with a token from the stored credentials. execute validates
 * the addresses and interfaces, names the rule after the current time, and calls
 * addFirewallAddress. That method builds the URL and body with the small JSON helpers, then passes
 * the connection to handleResponseCode, which turns the HTTP status into audit entries and a
 * boolean. checkPrerequisites stands apart: it tells the caller whether a REST setup notice is
 * needed for the chosen firewall type.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds access rules to a Barracuda firewall through its REST API.
 *
 */
public class IMBarracudaActions extends IMBlockAction {
    
     /**
     * Method that returns the prerequisites of the action.
     *
     * @param blockJson JSONObject containing the details of the action block.
     * @return prerequisiteObject
     */
    @Override
    public JSONObject checkPrerequisites(JSONObject blockJson) {
        // firewallType stays empty when no inputDetails entry has ATTRIB_NAME firewallType, and
        // the last match wins if there are several. After a JSON error, whatever value was found
        // is still checked.
        String firewallType = "";
        try {
            JSONArray inputDetails = blockJson.getJSONArray("inputDetails");
            for (int i = 0; i < inputDetails.length(); i++) {
                JSONObject attributeDetails = inputDetails.getJSONObject(i);
                if (attributeDetails != null) {
                    String attribName = attributeDetails.optString("ATTRIB_NAME", "");
                    if (attribName.equalsIgnoreCase("firewallType")) {
                        firewallType = attributeDetails.optString("VALUE", "");
                    }
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        // A true result from IMUtil.checkCredentials means a notice is needed, so an object with
        // prerequisiteText and helpUrl is returned; false returns null.
        boolean notificationNeeded = IMUtil.checkCredentials(firewallType);
        if (notificationNeeded) {
            // prerequisiteObject and rb are inherited fields, so this call replaces both on the
            // instance, reloading rb from the I18N bundle.
            prerequisiteObject = new JSONObject();
            try {
                rb = com.calvodex.ads.fw.common.i18n.I18N.getInstance().getBundle();
                prerequisiteObject.put("prerequisiteText", rb.getString("ads.incident_workflow.restApiPrerequisiteText"));
                prerequisiteObject.put("helpUrl", rb.getString("ads.incident_workflow.barracuda_help_url"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            return prerequisiteObject;
        } else {
            return null;
        }
    }

    /** Returns a JSON Object with key and value mapping
     *
     * @param key - key value
     * @param value - object to be mapped to the "key"
     * @return the JSON Object holding the mapping
     */
    private JSONObject addJSONObject(String key, Object value) {
        // Example: addJSONObject("placement", "top") gives {"placement":"top"}.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(key,value);
        return jsonObject;
    }

    /** Returns the services JSON Object for the given service list (Barracuda defined service ex. 'Any')
     * 
     * @param serviceList - Barracuda defined service list
     * @return the services JSON Object
     */
    private JSONObject addServices(String serviceList) {
        // Example: addServices("Any") builds {"explicit":{"entries":[{"references":"Any"}]}}, one
        // reference inside an entries array under explicit.
        JSONObject serviceJSONObject = new JSONObject();
        JSONObject references = addJSONObject("references",serviceList);        
        JSONArray entriesArray = new JSONArray();
        entriesArray.put(references);
        JSONObject entriesObject = addJSONObject("entries",entriesArray);
        serviceJSONObject.put("explicit",entriesObject);
        return serviceJSONObject;
    }

    /** Returns the Source/Destination JSON Object for the given interface and ip address
     * 
     * @param interfaceName - Name of the interface (Barracuda defined)
     * @param ip - IP address
     * @return the Source/Destination JSON Object
     */
    private JSONObject addAddressAndInterface(String interfaceName, String ip) {
        JSONObject explicitJSONObject = new JSONObject();
        JSONObject includedJSONObject = new JSONObject();
        JSONArray includedJSONArray = new JSONArray();
        JSONObject entryJSONObject = new JSONObject();
        JSONObject entryObject = new JSONObject();
        if (!interfaceName.equalsIgnoreCase("any")) {
            entryObject.put("interface", interfaceName);
        }
        if(!ip.equalsIgnoreCase("any")) {
             entryObject.put("ip", ip);
        }
        entryJSONObject.put("entry", entryObject);
        includedJSONArray.put(entryJSONObject);
        includedJSONObject.put("included",includedJSONArray);
        includedJSONObject.put("type","generic");
        explicitJSONObject.put("explicit",includedJSONObject);
        return explicitJSONObject;
    }
    
    /** Checks the response message and logs to action log
     * 
     * @param connection - HttpURLConnection instance
     * @param accessRuleName - Name of the access rule
     * @param accessRuleType - Type of the access rule (inbound/outbound)
     * @return true if the access rule was added
     * @throws IOException 
     */
    private boolean handleResponseCode(HttpURLConnection connection, String accessRuleName, String accessRuleType) throws IOException {
        // Only 200 and 204 return true; every other status falls through to the final return
        // false.
        Integer responseCode = connection.getResponseCode();
        if (responseCode == 200) {
            // A 200 body is read line by line and joined without separators, and it must parse as
            // a JSON object. Its code and message fields are appended to the success audit.
            BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
            String output;
            String totalOutput = "";
            while ((output = br.readLine()) != null) {
                totalOutput += output;
            }
            logger.log(Level.INFO, "Response received => " + totalOutput);
            JSONObject jsonResponse = new JSONObject(totalOutput);
            // The audit key is built from the rule type, e.g. type inbound reads
            // ads.incident_workflow.inbound_access_rule_added.
            addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow." + accessRuleType + "_access_rule_added", new String[]{accessRuleName}) + rb.handleGetObject("ads.incident_workflow.response_code", new String[]{jsonResponse.optString("code", "")}) + " " + rb.handleGetObject("ads.incident_workflow.response_message", new String[]{jsonResponse.optString("message", "")}));
            return true;
        } else if (responseCode == 204) {
            logger.log(Level.INFO, "204 Response received => Empty Response");
            addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow." + accessRuleType + "_access_rule_added", new String[]{accessRuleName}));
            return true;
        } else if (responseCode == 409) {
            // A 409 is audited as an access rule already present under this name.
            logger.log(Level.INFO, "409 Duplicate Rule Name. Cannot add rule: " + accessRuleName);
            addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.access_rule_already_present") + accessRuleName);
            return false;
        } else if (responseCode == 500) {
            // For a 500, the error body's code and message are audited; when the connection has no
            // error stream, nothing is audited for this status.
            if (connection.getErrorStream() != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader((connection.getErrorStream())));
                String output;
                String totalOutput = "";
                while ((output = br.readLine()) != null) {
                    totalOutput += output;
                }
                JSONObject jsonObject = new JSONObject(totalOutput);
                addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.unknown_error", new String[]{jsonObject.get("code").toString(), jsonObject.optString("message", "")}));
            }
        } else if (responseCode == 401) {
            // A 401 appends authorization-failed and invalid-credentials texts after the status
            // code and message.
            addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.error_code", new String[]{connection.getResponseCode() + " " + connection.getResponseMessage()}) + ". " + rb.getString("ela.report.Authorization_failed") + ":" + rb.getString("ela.statuscode.displaytext.invalidcredentials"));
        } else {
            addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.error_code", new String[]{connection.getResponseCode() + " " + connection.getResponseMessage()}));
        }
        return false;
    }
    
    /** Method to add the firewall access rule
     * 
     * @return true if the access rule was added
     */
    private boolean addFirewallAddress(String protocol, String httpsPort, String firewallDevice, String sourceDevice, String srcInterface, String destinatonDevice, String destInterface, String accessRuleName, String permit, String accessRuleType, String restAccessToken) {
        StringBuilder addAddressUrl = new StringBuilder();
        addAddressUrl.append(protocol + "://" + firewallDevice + ":" + httpsPort);
        if(accessRuleType.equalsIgnoreCase("inbound")) {
            addAddressUrl.append("/rest/config/v1/box/firewall/rules?emergencyOverride=true&envelope=false");
        }
        else {
            addAddressUrl.append("/rest/config/v1/box/firewall/rules/lists/Outbound?emergencyOverride=true&envelope=false");
        }
        HttpURLConnection connection = null;
        logger.log(Level.INFO, "Adding " + accessRuleType + "Firewall Address. Url Formed => " + addAddressUrl);
        try {
            // The connection opens as a POST; the credential token travels in the X-API-Token
            // header and the body is declared as JSON.
            connection = com.calvodex.ads.fw.common.ssl.ADSURLConnection.openADSURLConnection(addAddressUrl.toString(), 75000, "POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("X-API-Token", restAccessToken);
            connection.setRequestProperty("Content-Type", "application/json");
            // The rule is active, IPv4, non-dynamic, placed at the top, and covers the service
            // Any; its action type is the permit input.
            JSONObject requestBody = new JSONObject();
            JSONObject actionType = addJSONObject("type", permit);
            requestBody.put("name", accessRuleName);
            requestBody.put("action", actionType);
            requestBody.put("deactivated", false);
            JSONObject sourceEntryObject = addAddressAndInterface(srcInterface,sourceDevice);
            requestBody.put("source",sourceEntryObject);
            JSONObject destEntryObject = addAddressAndInterface(destInterface,destinatonDevice);
            requestBody.put("destination",destEntryObject);
            requestBody.put("dynamic", false);
            requestBody.put("ipVersion", "IPv4");
            JSONObject position = addJSONObject("placement", "top");
            requestBody.put("position",position);
            JSONObject serviceObject = addServices("Any");
            requestBody.put("service",serviceObject);
            logger.log(Level.INFO, "URL Formed: " + addAddressUrl + "=> Request Body: " + requestBody.toString());
            // The body is written as UTF-8, and the stream is closed before handleResponseCode
            // reads the status.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            return handleResponseCode(connection, accessRuleName, accessRuleType);
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            // An exception with no message falls back to its toString. That text is then used as a
            // resource bundle key in the audit, and the method returns false.
            String message = ex.getMessage();
            if (message == null) {
                message = ex.toString();
            }
            addExecutionAudit(Integer.valueOf(3), rb.getString(message));
        }
        return false;
    }

    @Override
    protected void execute(HashMap inputs, Properties status) {
        // Every value except the two addresses and firewallType is URI-encoded; the addresses go
        // into the JSON body as given, so a subnet keeps its slash.
        String firewallDevice = com.calvodex.ads.fw.util.StrUtil.encodeURIComponent((String)inputs.get("deviceIP"));
        String sourceDevice = (String)inputs.get("sourceIP");
        String destinatonDevice = (String)inputs.get("destinationIP");
        String srcInterface = com.calvodex.ads.fw.util.StrUtil.encodeURIComponent((String)inputs.get("sourceInterface"));
        String destInterface = com.calvodex.ads.fw.util.StrUtil.encodeURIComponent((String)inputs.get("destinationInterface"));
        String permit = com.calvodex.ads.fw.util.StrUtil.encodeURIComponent((String)inputs.get("permit"));
        String protocol = com.calvodex.ads.fw.util.StrUtil.encodeURIComponent((String)inputs.get("protocol"));
        String httpsPort = com.calvodex.ads.fw.util.StrUtil.encodeURIComponent((String)inputs.get("port"));
        String firewallType = (String)inputs.get("firewallType");
        String accessRuleType = com.calvodex.ads.fw.util.StrUtil.encodeURIComponent((String) inputs.get("type"));
        Properties credentialDetails = new Properties();
        // The encoded deviceIP and the raw firewallType select the credentials; a lookup exception
        // stops the action with status false.
        credentialDetails.setProperty("destinationDevice", firewallDevice);
        credentialDetails.setProperty("credentialType", firewallType);
        Properties credentials = null;
        try {
            credentials = IMUtil.getCredentials(credentialDetails, false);
        } catch (Exception e) {
            status.put("status", "false");
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.failed_to_obtain_creds") + " " + e.getMessage());
            return;
        }
        String userName = credentials.getProperty("USERNAME", "");
        // PASSWORD holds the REST access token, while USERNAME is only checked for presence.
        String restAccessToken = credentials.getProperty("PASSWORD", "");
        // A missing username or token is audited, but the rule is still attempted, with an empty
        // token if none was found.
        if (!userName.equalsIgnoreCase("") && !restAccessToken.equalsIgnoreCase("")) {
            // The common-credential notice is added only when isCommonCred is present and true.
            if (credentials.get("isCommonCred") != null && (boolean) credentials.get("isCommonCred") && !userName.equalsIgnoreCase("")) {
                addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.executing_with_common_cred"));
            }
        } else {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_common_cred"));
            addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
        }
        // "any" marks an unrestricted side. These three checks reject a rule when both addresses
        // are any, or when one side has neither an address nor an interface.
        if (sourceDevice.equalsIgnoreCase("any") && destinatonDevice.equalsIgnoreCase("any")) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.source_dest_empty"));
            logger.log(Level.INFO, "Source and Destination Hosts details not available");
            status.put("status", "false");
            return;
        }
        if (sourceDevice.equalsIgnoreCase("any") && srcInterface.equalsIgnoreCase("any")) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.source_src_interface_empty"));
            logger.log(Level.INFO, "Source IP and Source Interface details not available");
            status.put("status", "false");
            return;
        }
        if (destinatonDevice.equalsIgnoreCase("any") && destInterface.equalsIgnoreCase("any")) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.destination_dest_interface_empty"));
            logger.log(Level.INFO, "Destination IP and Destination Interface details not available");
            status.put("status", "false");
            return;
        }
        String addedTime = String.valueOf(System.currentTimeMillis());
        // The rule name is MEAccessRule followed by the current time in milliseconds, so two runs
        // in the same millisecond produce the same name.
        String accessRuleName = "MEAccessRule" + addedTime;
        // status becomes true only when addFirewallAddress reports success; on failure, its own
        // audits already describe the cause.
        if (addFirewallAddress(protocol, httpsPort, firewallDevice, sourceDevice, srcInterface, destinatonDevice, destInterface, accessRuleName, permit, accessRuleType, restAccessToken)) {
            status.put("status", "true");
            addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.executed") + " " + rb.getString("ads.incident_workflow.access_rule_added"));
        } else {
            status.put("status", "false");
        }
    }
}
