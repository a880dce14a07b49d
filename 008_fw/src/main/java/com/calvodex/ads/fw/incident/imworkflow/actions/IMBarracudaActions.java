/*
 * Adds one access rule to a firewall through its REST API and records each outcome as an execution
 * audit entry. execute reads and URL-encodes the workflow inputs, looks up credentials for the
 * device, rejects rules whose source or destination side is entirely "any", then calls
 * addFirewallAddress. addFirewallAddress builds the JSON rule body from the small builder helpers,
 * POSTs it, and hands the connection to handleResponseCode, whose boolean result becomes "true" or
 * "false" under the "status" key. checkPrerequisites is a separate entry point that may return a
 * prerequisite notice for the chosen firewall type. The inherited rb, logger and
 * prerequisiteObject fields are shared across these methods.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.util.StrUtil;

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
 * Represents IM Barracuda actions.
 * This class extends IMBlockAction.
 */
public class IMBarracudaActions extends IMBlockAction {

    /**
     * Scans inputDetails for entries whose ATTRIB_NAME equals firewallType, ignoring case; if
     * several match, the last VALUE wins, and if none do, the type stays "". When
     * IMUtil.checkCredentials returns true for that type, it returns a new object with
     * prerequisiteText and helpUrl taken from the resource bundle, also kept in the inherited
     * prerequisiteObject field. Otherwise it returns null.
     */
    @Override
    public JSONObject checkPrerequisites(JSONObject blockJson) {
        String str_firewallType = "";
        try {
            JSONArray inputDetails = blockJson.getJSONArray("inputDetails");
            for (int i = 0; i < inputDetails.length(); i++) {
                JSONObject attributeDetails = inputDetails.getJSONObject(i);
                if (attributeDetails != null) {
                    String attribName = attributeDetails.optString("ATTRIB_NAME","");
                    if (attribName.equalsIgnoreCase("firewallType")) {
                        str_firewallType = attributeDetails.optString("VALUE","");
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error is only logged, and the credential check still runs with whatever type
            // was found before the error.
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        boolean notificationNeeded = IMUtil.checkCredentials(str_firewallType);
        if(notificationNeeded){
            prerequisiteObject = new JSONObject();
            try {
                // rb is loaded into the inherited field here. If a key lookup fails, the error is
                // logged and the partly filled object is still returned.
                rb = I18N.getInstance().getBundle();
                prerequisiteObject.put("prerequisiteText", rb.getString("ads.incident_workflow.restApiPrerequisiteText"));
                prerequisiteObject.put("helpUrl", rb.getString("ads.incident_workflow.barracuda_help_url"));
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            return prerequisiteObject;
        }
        return null;
    }

    /**
     * Helper method to create a JSONObject with a key-value pair.
     *
     * @param key     The key for the JSON object.
     * @param value   The value for the JSON object.
     * @return The created JSONObject.
     */
    private JSONObject addJSONObject(String key, Object value) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(key, value);
        return jsonObject;
    }

    /**
     * Helper method to create a JSONObject with services information.
     *
     * @param serviceList The list of services to include.
     * @return The created JSONObject.
     */
    private JSONObject addServices(String serviceList) {
        // Produces {"explicit":{"entries":[{"references":serviceList}]}}; for example, "Any" gives
        // {"explicit":{"entries":[{"references":"Any"}]}}.
        JSONObject serviceJSONObject = new JSONObject();
        JSONObject references = addJSONObject("references", serviceList);
        JSONArray entriesArray = new JSONArray();
        entriesArray.put(references);
        JSONObject entriesObject = addJSONObject("entries", entriesArray);
        serviceJSONObject.put("explicit", entriesObject);
        return serviceJSONObject;
    }

    /**
     * Helper method to create a JSONObject with address and interface information.
     *
     * @param Interface The network interface.
     * @param ip        The IP address.
     * @return The created JSONObject.
     */
    private JSONObject addAddressAndInterface(String Interface, String ip) {
        JSONObject explicitJSONObject = new JSONObject();
        JSONObject includedJSONObject = new JSONObject();
        JSONArray includedJSONArray = new JSONArray();
        JSONObject entryJSONObject = new JSONObject();
        JSONObject entryObject = new JSONObject();
        if (!Interface.equalsIgnoreCase("any")) {
            entryObject.put("interface", Interface);
        }
        if (!ip.equalsIgnoreCase("any")) {
            entryObject.put("ip", ip);
        }
        entryJSONObject.put("entry", entryObject);
        includedJSONArray.put(entryJSONObject);
        includedJSONObject.put("included", includedJSONArray);
        includedJSONObject.put("type", "generic");
        explicitJSONObject.put("explicit", includedJSONObject);
        return explicitJSONObject;
    }

    /**
     * Handles the HTTP response based on the response code received.
     *
     * @param connection    The HttpURLConnection instance.
     * @param accessRuleName The name of the access rule.
     * @param accessRuleType The type of the access rule.
     * @return {@code true} if the response code indicates success, {@code false} otherwise.
     * @throws IOException If an I/O error occurs while handling the response.
     */
    private boolean handleResponseCode(HttpURLConnection connection, String accessRuleName, String accessRuleType) throws IOException {
        // Only 200 and 204 return true. Success messages are audited with level 2 and every
        // failure with level 3, and 409, 500 and 401 each get their own wording.
        Integer responseCode = connection.getResponseCode();
        if (responseCode == 200) {
            BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
            String output;
            String totalOutput = "";
            while ((output = br.readLine()) != null) {
                totalOutput += output;
            }
            logger.log(Level.INFO, "Response received => " + totalOutput);
            // The 200 body must parse as a JSON object; a JSONException here propagates to the
            // catch in addFirewallAddress, which audits it and returns false.
            JSONObject jsonResponse = new JSONObject(totalOutput);
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow." + accessRuleType + "_access_rule_added", new String[] { accessRuleName }) + rb.handleGetObject("ads.incident_workflow.response_code", new String[] { jsonResponse.optString("code", "") }) + " " + rb.handleGetObject("ads.incident_workflow.response_message", new String[] { jsonResponse.optString("message", "") }));
            return true;
        }
        else if (responseCode == 204) {
            logger.log(Level.INFO, "204 Response received => Empty Response");
            addExecutionAudit(2,rb.handleGetObject("ads.incident_workflow." + accessRuleType + "_access_rule_added", new String[] { accessRuleName }));
            return true;
        }
        else if (responseCode == 409) {
            logger.log(Level.INFO, "409 Duplicate Rule Name. Cannot add rule: " + accessRuleName);
            addExecutionAudit(3,rb.handleGetObject("ads.incident_workflow.access_rule_already_present") + accessRuleName);
            return false;
        }
        else if (responseCode == 500) {
            // If the 500 reply carries no error stream, nothing is audited and false is still
            // returned.
            if (connection.getErrorStream() != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader((connection.getErrorStream())));
                String output;
                String totalOutput = "";
                while ((output = br.readLine()) != null) {
                    totalOutput += output;
                }
                JSONObject jsonObject = new JSONObject(totalOutput);
                // get("code") throws when the error body has no code field, and that exception is
                // also caught by addFirewallAddress.
                addExecutionAudit(3,rb.handleGetObject("ads.incident_workflow.unknown_error", new String[] { jsonObject.get("code").toString(), jsonObject.optString("message", "") }));
            }
            return false;
        }
        else if (responseCode == 401) {
            addExecutionAudit(3,rb.handleGetObject("ads.incident_workflow.error_code", new String[] { connection.getResponseCode() + " " + connection.getResponseMessage() }) + ". " + rb.getString("ela.report.Authorization_failed") + ":" + rb.getString("ela.statuscode.displaytext.invalidcredentials"));
            return false;
        }
        else {
            addExecutionAudit(3,rb.handleGetObject("ads.incident_workflow.error_code", new String[] { connection.getResponseCode() + " " + connection.getResponseMessage() }));
            return false;
        }
    }

    /**
     * Adds a firewall address, configuring access rules and network interfaces.
     *
     * This method adds a firewall address, configuring access rules and network interfaces based on the provided parameters.
     * It establishes a connection with the firewall, sends the necessary configuration data via REST API, and processes the response.
     *
     * @param protocol          The protocol to be used (e.g., http).
     * @param https_port        The HTTPS port of the firewall.
     * @param firewallIP        The IP address of the firewall.
     * @param sourceIP          The source IP address.
     * @param sourceInterface   The source network interface.
     * @param destinationIP     The destination IP address.
     * @param destinationInterface The destination network interface.
     * @param accessRuleName    The name of the access rule.
     * @param permit            The permission for the access rule (e.g., allow, deny).
     * @param accessRuleType    The type of the access rule (e.g., inbound, outbound).
     * @param restAccessToken   The REST access token for authentication.
     * @return True if the firewall address is successfully added and configured, false otherwise.
     */
    private boolean addFirewallAddress(String protocol, String https_port, String firewallIP, String sourceIP, String sourceInterface, String destinationIP, String destinationInterface, String accessRuleName, String permit, String accessRuleType, String restAccessToken) {
        StringBuilder addAddressUrl = new StringBuilder();
        addAddressUrl.append(protocol + "://" + firewallIP + ":" + https_port);
        if (accessRuleType.equalsIgnoreCase("inbound")) {
            addAddressUrl.append("/rest/config/v1/box/firewall/rules?emergencyOverride=true&envelope=false");
        }
        else {
            addAddressUrl.append("/rest/config/v1/box/firewall/rules/lists/Outbound?emergencyOverride=true&envelope=false");
        }
        HttpURLConnection connection = null;
        logger.log(Level.INFO, "Adding " + accessRuleType + "Firewall Address. Url Formed => " + addAddressUrl);
        try {
            connection = ADSURLConnection.openADSURLConnection(addAddressUrl.toString(), 75000, "POST");
            connection.setDoOutput(true);
            // The token comes from the credential's PASSWORD property and may be "" when no
            // credential was found, because execute still proceeds in that case.
            connection.setRequestProperty("X-API-Token", restAccessToken);
            connection.setRequestProperty("Content-Type", "application/json");

            // Body fields: name, action.type set to permit, deactivated false, source and
            // destination entries, dynamic false, ipVersion IPv4, placement at the top, and
            // service Any.
            JSONObject requestBody = new JSONObject();

            JSONObject actionType = addJSONObject("type", permit);

            requestBody.put("name", accessRuleName);
            requestBody.put("action", actionType);
            requestBody.put("deactivated", false);
            JSONObject sourceEntryObject = addAddressAndInterface(sourceInterface, sourceIP);
            requestBody.put("source", sourceEntryObject);
            JSONObject destEntryObject = addAddressAndInterface(destinationInterface, destinationIP);
            requestBody.put("destination", destEntryObject);
            requestBody.put("dynamic", false);
            requestBody.put("ipVersion", "IPv4");
            JSONObject position = addJSONObject("placement", "top");
            requestBody.put("position", position);
            JSONObject serviceObject = addServices("Any");
            requestBody.put("service", serviceObject);

            logger.log(Level.INFO, "URL Formed: " + addAddressUrl + "=> Request Body: " + requestBody.toString());
            // The body is written as UTF-8 and the stream is closed by try-with-resources before
            // handleResponseCode reads the status code.
            try(OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            return handleResponseCode(connection, accessRuleName, accessRuleType);
        }
        catch (Exception ex) {
            // On any exception, the message (or toString() when the message is null) is used as
            // the key passed to rb.getString for the failure audit.
            logger.log(Level.INFO, "", ex);
            String message = ex.getMessage();
            if (message == null) {
                message = ex.toString();
            }
            addExecutionAudit(3,rb.getString(message));
            return false;
        }
    }

    /**
     * Fills status with "true" only when the rule was accepted with 200 or 204. Credential lookup
     * failure, rejected "any" combinations and every other response set "false". The early returns
     * skip the request entirely.
     */
    @Override
    protected void execute(HashMap inputs, Properties status) {
        // Every input is URL-encoded before use, and the encoded values go into both the URL and
        // the JSON body; the "any" comparisons below are made on these encoded strings.
        String firewallIP = StrUtil.encodeURIComponent((String) inputs.get("deviceIP"));
        String sourceIP = StrUtil.encodeURIComponent((String) inputs.get("sourceIP"));
        String destinationIP = StrUtil.encodeURIComponent((String) inputs.get("destinationIP"));
        String sourceInterface = StrUtil.encodeURIComponent((String) inputs.get("sourceInterface"));
        String destinationInterface = StrUtil.encodeURIComponent((String) inputs.get("destinationInterface"));
        String permit = StrUtil.encodeURIComponent((String) inputs.get("permit"));
        String protocol = StrUtil.encodeURIComponent((String) inputs.get("protocol"));
        String https_port = StrUtil.encodeURIComponent((String) inputs.get("port"));
        String firewallType = StrUtil.encodeURIComponent((String) inputs.get("firewallType"));
        String accessRuleType = StrUtil.encodeURIComponent((String) inputs.get("type"));
        Properties credentialDetails = new Properties();
        credentialDetails.setProperty("destinationDevice", firewallIP);
        credentialDetails.setProperty("credentialType", firewallType);
        Properties credentials = null;
        try {
            // Credentials are looked up by device IP and firewall type. A thrown error sets status
            // to "false" and ends execution before any request is made.
            credentials = IMUtil.getCredentials(credentialDetails, false);
        }
        catch (Exception e) {
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.failed_to_obtain_creds") + " " + e.getMessage());
            return;
        }
        String userName = credentials.getProperty("USERNAME", "");
        String restAccessToken = credentials.getProperty("PASSWORD", "");
        // A missing username or token is only audited as a warning, and the request is still sent.
        // Otherwise, a true isCommonCred flag is noted in the audit.
        if (userName.equalsIgnoreCase("") || restAccessToken.equalsIgnoreCase("")) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
            addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
        }
        else if (credentials.get("isCommonCred") != null && (Boolean) credentials.get("isCommonCred") && !userName.equalsIgnoreCase("")) {
            addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
        }
        // The checks run in order and stop at the first match. Both IPs "any" fails, as does a
        // whole side that is "any". For example, source IP "any" with interface "eth0" and a real
        // destination IP passes, and the source entry then carries only the interface.
        if (sourceIP.equalsIgnoreCase("any") && destinationIP.equalsIgnoreCase("any")) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.source_dest_empty"));
            logger.log(Level.INFO, "Source and Destination Hosts details not available");
            status.put("status", "false");
            return;
        }
        else if (sourceIP.equalsIgnoreCase("any") && sourceInterface.equalsIgnoreCase("any")) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.source_src_interface_empty"));
            logger.log(Level.INFO, "Source IP and Source Interface details not available");
            status.put("status", "false");
            return;
        }
        else if (destinationIP.equalsIgnoreCase("any") && destinationInterface.equalsIgnoreCase("any")) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.destination_dest_interface_empty"));
            logger.log(Level.INFO, "Destination IP and Destination Interface details not available");
            status.put("status", "false");
            return;
        }
        // The rule name is MEAccessRule followed by the current epoch milliseconds, so names
        // differ only between calls made in different milliseconds.
        String addedTime = String.valueOf(System.currentTimeMillis());
        String accessRuleName = "MEAccessRule" + addedTime;
        if (addFirewallAddress(protocol, https_port, firewallIP, sourceIP, sourceInterface, destinationIP, destinationInterface, accessRuleName, permit, accessRuleType, restAccessToken)) {
            status.put("status", "true");
            addExecutionAudit(2, rb.getString("ads.incident_workflow.executed") + " " + rb.getString("ads.incident_workflow.access_rule_added"));
        }
        else {
            status.put("status", "false");
        }
    }
}
