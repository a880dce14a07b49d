/*
 * Blocks traffic on a FortiGate firewall through its REST API as a workflow step. execute fetches
 * the stored API key and creates a firewall address object for each side that is not "any". It
 * then creates a policy that refers to those objects by name. Each REST call goes through
 * handleResponseCode, which turns the HTTP outcome into audit entries and a boolean.
 * checkPrerequisites stands apart and reports whether credentials still need setting up for the
 * chosen firewall type.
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

public class IMFortigateActions extends IMBlockAction {

    /**
     * Scans the block's inputDetails for the firewallType entry, matched without regard to case,
     * with the last match winning. It then asks IMUtil.checkCredentials whether a notice is
     * needed: if so it returns the prerequisite text and help URL, otherwise null.
     */
    @Override
    public JSONObject checkPrerequisites(JSONObject blockJson) {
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
        boolean notificationNeeded = IMUtil.checkCredentials(firewallType);
        if (notificationNeeded) {
            prerequisiteObject = new JSONObject();
            try {
                // rb is reloaded from I18N before use, and the returned object is also kept in the
                // inherited prerequisiteObject field.
                rb = I18N.getInstance().getBundle();
                prerequisiteObject.put("prerequisiteText",
                        rb.getString("ads.incident_workflow.restApiPrerequisiteText"));
                prerequisiteObject.put("helpUrl", rb.getString("ads.incident_workflow.fortigate_help_url"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            return prerequisiteObject;
        }
        return null;
    }


    /**
     * Reads the response of a FortiGate REST call and records the outcome in the execution audit.
     *
     * @return true if the object was created successfully
     * @throws IOException
     */
    private boolean handleResponseCode(HttpURLConnection connection, String objectName, String objectType) throws IOException {
        // Each status code gets its own audit text, and only 200 returns true. Any exception while
        // reading or parsing a body propagates to the caller's catch.
        Integer responseCode = connection.getResponseCode();
        if (responseCode == 200) {
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String output;
            String totalOutput = "";
            while ((output = br.readLine()) != null) {
                totalOutput += output;
            }
            logger.log(Level.INFO, "Response received => " + totalOutput);
            JSONObject jsonResponse = new JSONObject(totalOutput);
            // The message key comes from objectType: "address object" gives
            // ads.incident_workflow.address_object_added_to_path and "Firewall Rule" gives
            // ads.incident_workflow.firewall_rule_added_to_path. The response must carry path,
            // name and vdom, or getString throws.
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow." + objectType.replace(' ', '_').toLowerCase() + "_added_to_path", new String[]{jsonResponse.getString("path"), jsonResponse.getString("name"), jsonResponse.getString("vdom"), objectName}));
            return true;

        } else if (responseCode == 500) {
            // With a 500 the device may explain itself in cli_error. That text is audited, and
            // when it contains "Return code" it stands alone, without the generic error-code entry
            // added below.
            if (connection.getErrorStream() != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String output;
                String totalOutput = "";
                while ((output = br.readLine()) != null) {
                    totalOutput += output;
                }
                JSONObject jsonResponse = new JSONObject(totalOutput);
                String cli_error = jsonResponse.getString("cli_error");
                logger.log(Level.INFO, "Error Response received => " + totalOutput);
                if (cli_error != null) {
                    addExecutionAudit(3, cli_error);
                    if (cli_error.contains("Return code")) {
                        return false;
                    }
                }
            }
            // Any other 500, including one with no error stream, ends with the generic error-code
            // entry plus a hint to check the details.
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[]{connection.getResponseCode() + " " + connection.getResponseMessage()}) + ". "
                    + rb.getString("ads.incident_workflow.check_the_details"));
            return false;
        } else if (responseCode == 403) {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[]{(connection.getResponseCode() + " " + connection.getResponseMessage())}) + ". "
                    + rb.getString("ads.incident_workflow.user_permission_not_enough"));
            return false;
        } else if (responseCode == 401) {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[]{(connection.getResponseCode() + " " + connection.getResponseMessage())}) + ". "
                    + rb.getString("ads.incident_workflow.report.Authorization_failed") + ":" + rb.getString("ads.incident_workflow.statuscode.displaytext.invalidcredentials"));
            return false;
        } else if (responseCode == 429) {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[]{(connection.getResponseCode() + " " + connection.getResponseMessage())}) + ". "
                    + rb.getString("ads.incident_workflow.too_many_requests_disable_rule"));
            return false;
        } else {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[]{(connection.getResponseCode() + " " + connection.getResponseMessage())}));
            return false;
        }
    }

    /**
     * Creating a JSON Object with key and value and putting the JSON object in to a JSONArray.
     */
    private JSONArray putJSONObjectValueIntoJSONArray(String jsonObjKey, String value) {
        // Wraps one value as a single-element list of objects, so ("name", "port1") gives
        // [{"name":"port1"}]. This is the shape the policy body uses for interfaces, addresses and
        // service.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(jsonObjKey, value);
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Creates a firewall address object with the given name for the given IP address or subnet.
     */
    private boolean addAddressToMemberGroup(String protocol, String port, String firewallDevice, String restAPIKey, String ipAddress,
                                            String namePrefix) {

        HttpURLConnection connection = null;

        // Address objects are created in the root vdom of the device.
        String addAddressUrl = protocol + "://" + firewallDevice + ":" + port + "/api/v2/cmdb/firewall/address?datasource=1&vdom=root";
        logger.log(Level.INFO, "Adding address object. URL Formed=> " + addAddressUrl);

        try {
            connection = ADSURLConnection.openADSURLConnection(addAddressUrl, 75000, "POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + restAPIKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("name", namePrefix);
            if (!ipAddress.contains("/")) {
                requestBody.put("subnet", ipAddress + "/32");
            } else {
                requestBody.put("subnet", ipAddress);
            }
            requestBody.put("color", "0");
            logger.log(Level.INFO, requestBody.toString());

            // The body must be fully written and the stream closed before handleResponseCode asks
            // for the response code, which completes the request.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            // The object name is passed on as the fourth audit argument, after the path, name and
            // vdom that the device returns.
            return handleResponseCode(connection, namePrefix, "address object");

        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            String message = ex.getMessage();
            if (message == null) {
                message = ex.toString();
            }
            addExecutionAudit(3, rb.getString(message));
            return false;
        }
    }

    /**
     * ADD the firewall access rule and associate it with the above created address objects
     */
    public boolean addFirewallRule(String protocol, String port, String firewallDevice, String restAPIKey, String sourceName,
                                   String destinationName, String firewallRuleName, String srcInterface, String destInterface,
                                   String permit) {
        HttpURLConnection connection = null;

        String addAddressUrl = protocol + "://" + firewallDevice + ":" + port + "/api/v2/cmdb/firewall/policy?with_meta=1&datasource=1&vdom=root";
        logger.log(Level.INFO, "Adding Firewall Address. Url Formed => " + addAddressUrl);

        try {
            connection = ADSURLConnection.openADSURLConnection(addAddressUrl, 75000, "POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + restAPIKey);

            JSONObject requestBody = new JSONObject();
            requestBody.put("name", firewallRuleName);
            // Addresses are referenced by name, so the address objects made in execute, or the
            // name "all", must already exist on the device when this is posted.
            requestBody.put("srcintf", putJSONObjectValueIntoJSONArray("name", srcInterface));
            requestBody.put("dstintf", putJSONObjectValueIntoJSONArray("name", destInterface));
            requestBody.put("srcaddr", putJSONObjectValueIntoJSONArray("name", sourceName));
            requestBody.put("dstaddr", putJSONObjectValueIntoJSONArray("name", destinationName));
            // The rule covers every service under the always schedule; the permit input is passed
            // through as the logtraffic setting, and NAT is enabled.
            requestBody.put("service", putJSONObjectValueIntoJSONArray("name", "ALL"));
            JSONObject qOriginKey = new JSONObject();
            qOriginKey.put("q_origin_key", "always");
            requestBody.put("schedule", qOriginKey);
            requestBody.put("logtraffic", permit);
            requestBody.put("nat", "enable");

            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            logger.log(Level.INFO, requestBody.toString());

            return handleResponseCode(connection, firewallRuleName, "Firewall Rule");

        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            String message = ex.getMessage();
            if (message == null) {
                message = ex.toString();
            }
            addExecutionAudit(3, rb.getString(message));
            return false;
        }
    }

    /**
     * Every failure sets status to false and returns at once, so no later REST call is made after
     * a failed step.
     */
    @Override
    protected void execute(HashMap inputs, Properties status) {
        // Values sent in the JSON request bodies (addresses, interfaces, permit) are used as given.
        // The others are URI-encoded, so the device, port and protocol go into the URL in encoded
        // form.
        String firewallDevice = StrUtil.encodeURIComponent((String) inputs.get("deviceIP"));

        String sourceDevice = (String) inputs.get("sourceIP");
        String destinatonDevice = (String) inputs.get("destinationIP");
        String srcInterface = (String) inputs.get("sourceInterface");
        String destInterface = (String) inputs.get("destinationInterface");
        String permit = (String) inputs.get("permit");

        String protocol = StrUtil.encodeURIComponent((String) inputs.get("protocol"));
        String httpsPort = StrUtil.encodeURIComponent((String) inputs.get("port"));
        String firewallType = StrUtil.encodeURIComponent((String) inputs.get("firewallType"));

        Properties credentialDetails = new Properties();
        credentialDetails.setProperty("destinationDevice", firewallDevice);
        credentialDetails.setProperty("credentialType", firewallType);
        logger.log(Level.INFO, "Fortigate RESTAPI Webhook triggered");

        Properties credentials = null;
        try {
            // Any exception while fetching credentials ends the step before any request is made,
            // and its message is added to the audit.
            credentials = IMUtil.getCredentials(credentialDetails, false);
        } catch (Exception e) {
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.failed_to_obtain_creds") + " " + e.getMessage());
            return;
        }
        String userName = credentials.getProperty("USERNAME", "");
        String restAPIKey = credentials.getProperty("PASSWORD", "");
        // A missing user name or key is only noted here. A missing key still stops the step below,
        // but an empty user name alone lets it continue, since only the key is sent as the bearer
        // token.
        if (userName.equalsIgnoreCase("") || (restAPIKey.equalsIgnoreCase(""))) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
            addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
        } else if (credentials.get("isCommonCred") != null && (Boolean) credentials.get("isCommonCred") && !userName.equalsIgnoreCase("")) {
            addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
        }
        if(restAPIKey.isEmpty()){
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.report.Authorization_failed") + ":" + rb.getString("ads.incident_workflow.statuscode.displaytext.invalidcredentials"));
            return;
        }
        String sourceDeviceName = "";
        String destDeviceName = "";
        // One timestamp names every object made in this run, so with a value of 123 they are
        // ME_Alert_Source_123, ME_Alert_Destination_123 and ME_Alert_Block_Rule_123.
        String addedTime = String.valueOf(System.currentTimeMillis());

        // The checks run in this order: both sides "any" fails, then a "-" interface on either
        // side fails. No address object is created until both pass, and every comparison ignores
        // case.
        if (sourceDevice.equalsIgnoreCase("any") && destinatonDevice.equalsIgnoreCase("any")) {
            logger.log(Level.INFO, "Source and Destination Hosts details not available");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.source_dest_empty"));
            status.put("status", "false");
            return;
        } else if (srcInterface.equalsIgnoreCase("-") || destInterface.equalsIgnoreCase("-")) {
            logger.log(Level.INFO, "Source and/or Destination Interface details not available");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.source_dest_interface_empty"));
            status.put("status", "false");
            return;
        } else if (sourceDevice.equalsIgnoreCase("any")) {
            // "any" maps to the address name "all", so no object is created for that side.
            sourceDeviceName = "all";
        } else {
            sourceDeviceName = "ME_Alert_Source_" + addedTime;
            if (!addAddressToMemberGroup(protocol, httpsPort, firewallDevice, restAPIKey, sourceDevice, sourceDeviceName)) {
                status.put("status", "false");
                return;
            }
        }
        // The destination is handled only after the source object was created, because a failed
        // source returns above.
        if (destinatonDevice.equalsIgnoreCase("any")) {
            destDeviceName = "all";
        } else {
            destDeviceName = "ME_Alert_Destination_" + addedTime;
            if (!addAddressToMemberGroup(protocol, httpsPort, firewallDevice, restAPIKey, destinatonDevice, destDeviceName)) {
                status.put("status", "false");
                return;
            }
        }
        String firewallRuleName = "ME_Alert_Block_Rule_" + addedTime;
        boolean isSuccess = addFirewallRule(protocol, httpsPort, firewallDevice, restAPIKey, sourceDeviceName, destDeviceName, firewallRuleName, srcInterface, destInterface, permit);
        // On success the executed and rule-added messages are joined into one audit entry. A
        // failed rule already has its reason audited by handleResponseCode or the catch in
        // addFirewallRule.
        if (isSuccess) {
            status.put("status", "true");
            addExecutionAudit(2, rb.getString("ads.incident_workflow.executed") + rb.getString("ads.incident_workflow.access_rule_added"));
        } else {
            status.put("status", "false");
        }
    }

}
