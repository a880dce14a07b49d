/*
 * Blocks traffic between a source and a destination host on a FortiGate firewall through its REST
 * API during an incident workflow run. execute reads the inputs and fetches the API key. For each
 * host that is not "any", it creates a named address object when a lookup by that name finds none.
 * It then looks for a matching deny policy, and only when none is found does it create a policy
 * and move it ahead of the first policy listed for the same interface pair. Every request carries
 * the key as a Bearer token, and results are reported through addExecutionAudit (2 on progress, 3
 * on failure) and a "status" property. Texts come from the shared rb bundle field, which
 * checkPrerequisites assigns.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMWorkflowConstants;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the prerequisiteObject, rb and logger fields and addExecutionAudit from IMBlockAction; rb
 * must hold a bundle before any audit message is built.
 */
public class IMFortigateActions extends IMBlockAction {

    /**
     * Finds the firewallType input attribute and asks IMUtil.checkCredentials whether a REST API
     * prerequisite notice is needed. Returns that notice, or null when none is needed.
     */
    @Override
    public JSONObject checkPrerequisites(JSONObject blockJson) {
        // Stays "" when no attribute matches or the array can't be read, and that empty value is
        // still passed to the credential check.
        String firewallType = "";
        try {
            JSONArray inputDetails = blockJson.getJSONArray("inputDetails");
            for (int i = 0; i < inputDetails.length(); i++) {
                JSONObject attributeDetails = inputDetails.getJSONObject(i);
                if (attributeDetails != null) {
                    String attribName = attributeDetails.optString("ATTRIB_NAME", "");
                    // The attribute name is matched ignoring case. If several entries match, the
                    // last one wins because the loop keeps overwriting the value.
                    if (attribName.equalsIgnoreCase("firewallType")) {
                        firewallType = attributeDetails.optString("VALUE", "");
                    }
    
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        // A true result makes this method return a notice object. A false result returns null.
        boolean notificationNeeded = IMUtil.checkCredentials(firewallType);
        if (notificationNeeded) {
            // A fresh object is stored in the inherited field on each call. If a bundle lookup
            // throws, the object is returned with whatever keys were added before the failure.
            prerequisiteObject = new JSONObject();
            try {
                rb = I18N.getInstance().getBundle();
                prerequisiteObject.put("prerequisiteText", rb.getString("ads.incident_workflow.restApiPrerequisiteText"));
                prerequisiteObject.put("helpUrl", rb.getString("ads.incident_workflow.fortigate_help_url"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            return prerequisiteObject;
        }
        return null;
    }

    /**
     * Turns the response to a create or move request into audit messages and returns true only for
     * status 200. A 200 body that lacks path, name or vdom throws JSONException, which each
     * caller's catch block reports as a failure.
     */
    private boolean handleResponseCode(HttpURLConnection connection, String objectName, String objectType) throws IOException {
        Integer responseCode = connection.getResponseCode();
        if (responseCode == 200) {
            // readLine drops line breaks, so the body is joined into one string before JSON
            // parsing. That is enough for a single JSON document.
            BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
            String output;
            String totalOutput = "";
            while ((output = br.readLine()) != null) {
                totalOutput += output;
            }
            logger.log(Level.INFO, "Response received => " + totalOutput);
            JSONObject jsonResponse = new JSONObject(totalOutput);
            // The audit key comes from objectType: spaces become underscores and the text is
            // lowercased. For example, "Firewall Rule Precedence" with action "move" gives
            // "ads.incident_workflow.firewall_rule_precedence".
            if (jsonResponse.optString("action").equals("move")) {
                addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow." + objectType.replace(' ', '_').toLowerCase(), new String[] {
                    jsonResponse.getString("path"), jsonResponse.getString("name"), jsonResponse.getString("vdom"), objectName
                }));
                return true;
            }
            // Any other 200 response uses the "_added_to_path" key. For example, "address object"
            // gives "ads.incident_workflow.address_object_added_to_path", filled with path, name,
            // vdom and objectName.
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow." + objectType.replace(' ', '_').toLowerCase() + "_added_to_path", new String[] {
                jsonResponse.getString("path"), jsonResponse.getString("name"), jsonResponse.getString("vdom"), objectName
            }));
            return true;
        } else if (responseCode == 500) {
            if (connection.getErrorStream() != null) {
                BufferedReader br1 = new BufferedReader(new InputStreamReader((connection.getErrorStream())));
                String output;
                String totalOutput = "";
                while ((output = br1.readLine()) != null) {
                    totalOutput += output;
                }
                JSONObject jsonResponse = new JSONObject(totalOutput);
                String cli_error = jsonResponse.optString("cli_error");
                logger.log(Level.INFO, "Error Response received => " + totalOutput);
                // optString gives "" rather than null for a missing field, so this audit runs
                // whenever a 500 body was parsed. A cli_error containing "Return code" ends the
                // method without the generic message below.
                if (cli_error != null) {
                    addExecutionAudit(3, cli_error);
                    if(cli_error.contains("Return code")) {
                        return false;
                    }
                }
            }
            // Added after any cli_error that lacks "Return code", and also when there is no error
            // stream at all.
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {
                connection.getResponseCode() + " " + connection.getResponseMessage()
            }) + ". " + rb.getString("ads.incident_workflow.check_the_details"));
            return false;
        } else if (responseCode == 403) {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {
                connection.getResponseCode() + " " + connection.getResponseMessage()
            }) + ". " + rb.getString("ads.incident_workflow.user_permission_not_enough"));
            return false;
        } else if (responseCode == 401) {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {
                connection.getResponseCode() + " " + connection.getResponseMessage()
            }) + ". " + rb.getString("ads.incident_workflow.report.Authorization_failed") + ":" + rb.getString("ads.incident_workflow.statuscode.displaytext.invalidcredentials"));
            return false;
        } else if (responseCode == 429) {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {
                connection.getResponseCode() + " " + connection.getResponseMessage()
            }) + ". " + rb.getString("ads.incident_workflow.too_many_requests_disable_rule"));
            return false;
        } else {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {
                connection.getResponseCode() + " " + connection.getResponseMessage()
            }));
            return false;
        }
    }

    /**
     * Wraps one value as a one-element array of an object. For example, ("name", "port1") gives
     * [{"name":"port1"}], the list shape the policy request body uses for each of its list fields.
     */
    private JSONArray putJSONObjectValueIntoJSONArray(String jsonObjKey, String value) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(jsonObjKey, value);
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Creates an address object named namePrefix for a host or subnet by POSTing to the firewall
     * address table. Returns handleResponseCode's verdict, or false after an audit on any
     * exception.
     */
    private boolean addAddressToMemberGroup(String protocol, String port, String firewallDevice, String restAPIKey,
            String ipAddress, String namePrefix) {

        HttpURLConnection connection = null;

        // vdom=root is fixed in the URL, so the object is always created in the root VDOM.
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

            // Closing the stream in try-with-resources finishes the request body before
            // handleResponseCode asks for the response code.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            return handleResponseCode(connection, namePrefix, "address object");
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            String message = ex.getMessage();
            if (message == null)
                message = ex.toString();
            addExecutionAudit(3, rb.getString(message));
            return false;
        }
    }

    /**
     * Creates a firewall policy named firewallRuleName between the given interfaces and address
     * names, covering service ALL. Returns handleResponseCode's verdict, or false after an audit
     * on any exception.
     */
    public boolean addFirewallRule(String protocol, String port, String firewallDevice, String restAPIKey,
            String sourceName, String destinationName, String firewallRuleName, String srcInterface, String destInterface, String permit) {

        HttpURLConnection connection = null;

        String addAddressUrl = protocol + "://" + firewallDevice + ":" + port + "/api/v2/cmdb/firewall/policy?with_meta=1&datasource=1&vdom=root";

        logger.log(Level.INFO, "Adding Firewall Address. Url Formed => " + addAddressUrl);

        try {
            connection = ADSURLConnection.openADSURLConnection(addAddressUrl, 75000, "POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + restAPIKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("name", firewallRuleName);
            // Each list field holds exactly one entry. For example, srcaddr becomes
            // [{"name":"ME_Alert_Source_10_1_2_3_32"}], or [{"name":"all"}] when the source is
            // "any".
            requestBody.put("srcintf", putJSONObjectValueIntoJSONArray("name", srcInterface));
            requestBody.put("dstintf", putJSONObjectValueIntoJSONArray("name", destInterface));
            requestBody.put("srcaddr", putJSONObjectValueIntoJSONArray("name", sourceName));
            requestBody.put("dstaddr", putJSONObjectValueIntoJSONArray("name", destinationName));
            requestBody.put("service", putJSONObjectValueIntoJSONArray("name", "ALL"));
            JSONObject qOriginKey = new JSONObject();
            // The schedule is given as an object with q_origin_key "always" rather than as a plain
            // string.
            qOriginKey.put("q_origin_key", "always");
            requestBody.put("schedule", qOriginKey);
            // The permit input is passed through unchanged as the logtraffic value, and NAT is
            // enabled on the new policy.
            requestBody.put("logtraffic", permit);
            requestBody.put("nat", "enable");

            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            logger.log(Level.INFO, requestBody.toString());

            // On a 200 that is not a move, the success audit uses the key
            // "ads.incident_workflow.firewall_rule_added_to_path".
            return handleResponseCode(connection, firewallRuleName, "Firewall Rule");
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            String message = ex.getMessage();
            if (message == null)
                message = ex.toString();
            addExecutionAudit(3, rb.getString(message));
            return false;
        }
    }

    /**
     * Runs the block action in a fixed order: credentials, input checks, source address,
     * destination address, policy lookup, policy creation, then the move to the top. Any failure
     * that returns early sets status to "false". The only cases that set "true" are a completed
     * move or a matching deny policy that already exists.
     */
    @Override
    protected void execute(HashMap inputs, Properties status) {
        // Device, protocol and port are URI-encoded because they are joined straight into request
        // URLs. The other values are encoded where they are joined into filter query strings.
        String firewallDevice = StrUtil.encodeURIComponent((String) inputs.get("deviceIP"));
        String sourceDevice = (String) inputs.get("sourceIP");
        String destinatonDevice = (String) inputs.get("destinationIP");
        String srcInterface = (String) inputs.get("sourceInterface");
        String destInterface = (String) inputs.get("destinationInterface");
        String permit = (String) inputs.get("permit");
        String protocol = StrUtil.encodeURIComponent((String) inputs.get("protocol"));
        String httpsPort = StrUtil.encodeURIComponent((String) inputs.get("port"));
        String firewallType = (String) inputs.get("firewallType");
        String userName = "";
        String restAPIKey = "";
        String sourceDeviceName = "";
        String destDeviceName = "";

        // Credentials are looked up by the encoded device address and the firewall type.
        Properties credentialDetails = new Properties();
        credentialDetails.setProperty("destinationDevice", firewallDevice);
        credentialDetails.setProperty("credentialType", firewallType);

        logger.log(Level.INFO, "Fortigate RESTAPI Webhook triggered");

        Properties credentials = null;
        try {
            // On any exception the run stops with status "false", and the exception message is
            // added to the audit.
            credentials = IMUtil.getCredentials(credentialDetails, false);
        } catch (Exception e) {
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.failed_to_obtain_creds") + " " + e.getMessage());
            return;
        }
        userName = credentials.getProperty("USERNAME", "");
        restAPIKey = credentials.getProperty("PASSWORD", "");
        // A missing username or key only adds warnings here and the run goes on. For example,
        // username "admin" with an empty key passes this point and is then stopped by the key
        // check below.
        if (userName.equalsIgnoreCase("") || restAPIKey.equalsIgnoreCase("")) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
            addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
        } else if (credentials.get("isCommonCred") != null && (boolean) credentials.get("isCommonCred") && !userName.equalsIgnoreCase("")) {
            addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
        }
        // Only an empty key is fatal. A key without a username proceeds, because requests use the
        // key alone.
        if (restAPIKey.isEmpty()) {
            status.put("status", "false");
            //set remark regarding authorization failed
            addExecutionAudit(3, rb.getString("ads.incident_workflow.report.Authorization_failed") + ":" + rb.getString("ads.incident_workflow.statuscode.displaytext.invalidcredentials"));
            return;
        }
        // Wall-clock milliseconds make each run's rule name distinct, for example
        // ME_Alert_Block_Rule_ followed by the current millisecond count.
        String addedTime = String.valueOf(System.currentTimeMillis());
        // At least one side must be a concrete host. "any" on both sides stops the run before any
        // request is made.
        if (sourceDevice.equalsIgnoreCase("any") && destinatonDevice.equalsIgnoreCase("any")) {
            logger.log(Level.INFO, "Source and Destination Hosts details not available");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.source_dest_empty"));
            status.put("status", "false");
            return;
        }
        // "-" marks an interface that is not known. The policy and its lookups filter on both
        // interfaces, so either one missing stops the run.
        if (srcInterface.equalsIgnoreCase("-") || destInterface.equalsIgnoreCase("-")) {
            logger.log(Level.INFO, "Source and/or Destination Interface details not available");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.source_dest_interface_empty"));
            status.put("status", "false");
            return;
        }
        if (!sourceDevice.equalsIgnoreCase("any")) {
            if (!sourceDevice.contains("/")) {
                sourceDevice = sourceDevice + "/32";
            }
            sourceDeviceName = "ME_Alert_Source_" + sourceDevice;
            sourceDeviceName = sourceDeviceName.replace(".", "_").replace("/", "_");

            try {
                // isAddressAlreadyExists returns true only when the lookup succeeded and found
                // nothing by that name, and only then is the object created. An existing object,
                // or a failed lookup, skips creation and reuses the name. Only a failed creation
                // stops the run.
                boolean isAddressExists = isAddressAlreadyExists(protocol, httpsPort, firewallDevice,
                    restAPIKey, sourceDeviceName);
                if (isAddressExists && !addAddressToMemberGroup(protocol, httpsPort, firewallDevice, restAPIKey,
                    sourceDevice, sourceDeviceName)) {
                    status.put("status", "false");
                    return;
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Failed to check if source address already exists", e);
            }
        } else {
            // "any" is expressed as the address name all in the policy and its lookups, so no
            // object is created for that side.
            sourceDeviceName = "all";
        }
        if (!destinatonDevice.equalsIgnoreCase("any")) {
            if (!destinatonDevice.contains("/")) {
                destinatonDevice = destinatonDevice + "/32";
            }
            destDeviceName = "ME_Alert_Destination_" + destinatonDevice;
            destDeviceName = destDeviceName.replace(".", "_").replace("/", "_");
            try {
                boolean isAddressExists = isAddressAlreadyExists(protocol, httpsPort, firewallDevice,
                    restAPIKey, destDeviceName);
                if (isAddressExists && !addAddressToMemberGroup(protocol, httpsPort, firewallDevice, restAPIKey,
                    destinatonDevice, destDeviceName)) {
                    status.put("status", "false");
                    return;
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Failed to check if destination address already exists", e);
            }
        } else {
            destDeviceName = "all";
        }
        try {
            // The same name is used for the duplicate lookup, the creation, the policy ID lookup
            // and the move.
            String firewallRuleName = "ME_Alert_Block_Rule_" + addedTime;
            Map isPolicyExists = isPolicyAlreadyExists(protocol, httpsPort, firewallDevice, restAPIKey, sourceDeviceName,
                    destDeviceName, srcInterface, destInterface, firewallRuleName);
            // The lookup map holds at most one entry, keyed by HTTP status. An empty map means the
            // lookup threw, and it becomes -1 here.
            Integer responseCode = !isPolicyExists.isEmpty() ? (Integer) isPolicyExists.keySet().iterator().next() : -1;
            // isSuccess is true only when the lookup succeeded and no deny policy matched the
            // interfaces and addresses, which means a new rule is needed.
            Boolean isSuccess =!isPolicyExists.isEmpty() && responseCode != -1 ? (Boolean) isPolicyExists.get(responseCode) : false;
            // Status is "true" only when both the creation and the move to the top succeed. Each
            // failing step has already audited its own reason.
            if (isSuccess) {
                if (addFirewallRule(protocol, httpsPort, firewallDevice, restAPIKey, sourceDeviceName,
                    destDeviceName, firewallRuleName, srcInterface, destInterface, permit)) {

                    if (elevateHighestPrecedence(protocol, httpsPort, firewallDevice, restAPIKey, firewallRuleName,
                            srcInterface, destInterface)) {
                        status.put("status", "true");
                        addExecutionAudit(2, rb.getString("ads.incident_workflow.executed")
                                + rb.getString("ads.incident_workflow.access_rule_added"));
                    } else {
                        status.put("status", "false");
                    }
                    
                } else {
                    status.put("status", "false");
                }
            } else if(responseCode.equals(IMWorkflowConstants.FirewallResponseStatusConstants.FortigateResponseCodeConstants.STATUS_SUCCESS) && !isSuccess){
                    status.put("status", "true");
            }
            }catch (IOException e) {
                logger.log(Level.SEVERE, "Failed to check if policy already exists", e);
            }
    }

    /**
     * Searches for deny policies that match both interfaces and both address names. Returns the
     * handler's single-entry map, where a true value means none was found. The map is empty if the
     * request threw.
     */
    public Map isPolicyAlreadyExists(String protocol, String httpsPort, String firewallDevice, String restAPIKey,
            String sourceDeviceName, String destDeviceName, String srcInterface, String destInterface, String firewallRuleName) throws IOException {

        HttpURLConnection connection = null;

        // Each filter value is URI-encoded here because interface and address names are joined
        // into the query string unencoded. action==deny limits matches to blocking policies.
        String addAddressUrl = protocol + "://" + firewallDevice + ":" + httpsPort + "/api/v2/cmdb/firewall/policy?filter=srcintf==" + StrUtil.encodeURIComponent(srcInterface) + "&filter=dstintf=="
                + StrUtil.encodeURIComponent(destInterface) + "&filter=srcaddr==" + StrUtil.encodeURIComponent(sourceDeviceName) + "&filter=dstaddr==" + StrUtil.encodeURIComponent(destDeviceName) + "&filter=action==deny";

        logger.log(Level.INFO, "Checking if firewall policy already exists " + addAddressUrl);

        // Stays empty when the request throws, which execute reads as status -1.
        Map policyMap = Collections.emptyMap(); 

        try {
            connection = ADSURLConnection.openADSURLConnection(addAddressUrl, 75000, "GET");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + restAPIKey);
            policyMap = handleResponseCodeForDuplicateEntries(connection, firewallRuleName, "Firewall Policy");
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            String message = ex.getMessage();
            if (message == null)
                message = ex.toString();
            addExecutionAudit(3, rb.getString(message));
        }
        return policyMap;
    }

    /**
     * Looks up an address object by exact name. Returns true only when the lookup succeeded and
     * found no result. An existing object, an error status or an exception all give false.
     */
    public boolean isAddressAlreadyExists(String protocol, String httpsPort, String firewallDevice, String restAPIKey,
            String address) throws IOException {

        HttpURLConnection connection = null;

        // The address name is encoded where it joins the filter, for example
        // name==ME_Alert_Source_10_1_2_3_32.
        String addAddressUrl = protocol + "://" + firewallDevice + ":" + httpsPort + "/api/v2/cmdb/firewall/address?filter=name==" + StrUtil.encodeURIComponent(address);


        logger.log(Level.INFO, "Checking if address already exists " + addAddressUrl);

        try {
            connection = ADSURLConnection.openADSURLConnection(addAddressUrl, 75000, "GET");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + restAPIKey);
            Map addressMap = handleResponseCodeForDuplicateEntries(connection, address, "address");
            // The map's single key is the status code. It is read back only to fetch the flag
            // stored under it.
            Integer responseCode = !addressMap.isEmpty() ? (Integer) addressMap.keySet().iterator().next() : 0;
            boolean addressStatus = !addressMap.isEmpty() ? (Boolean) addressMap.get(responseCode) : false;
            return addressStatus;

        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            String message = ex.getMessage();
            if (message == null)
                message = ex.toString();
            addExecutionAudit(3, rb.getString(message));
            return false;
        }

    }

    /**
     * Reports lookup responses the way handleResponseCode reports create responses. Every branch
     * returns a one-entry map from status code to a flag that is true only when the lookup
     * succeeded and its results array was empty or missing.
     */
    private Map handleResponseCodeForDuplicateEntries(HttpURLConnection connection, String objectName, String objectType) throws IOException {
        Integer responseCode = connection.getResponseCode();
        if (responseCode.equals(IMWorkflowConstants.FirewallResponseStatusConstants.FortigateResponseCodeConstants.STATUS_SUCCESS)) {
            BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
            String output;
            String totalOutput = "";
            while ((output = br.readLine()) != null) {
                totalOutput += output;
            }
            logger.log(Level.INFO, "Response received => " + totalOutput);
            JSONObject jsonResponse = new JSONObject(totalOutput);
            // The response's name field, compared with "address" and "policy", chooses the
            // "already exists" wording. Any other name still returns false, but without an audit.
            String name = jsonResponse.optString("name");
            JSONArray results = jsonResponse.optJSONArray("results");

            // Any result at all counts as a duplicate. The entries themselves are not inspected.
            if (results != null && results.length() > 0) {
                if(name.equalsIgnoreCase("address")) {
                    addExecutionAudit(2, objectName + " " + objectType + " " + rb.getString("ads.incident_workflow.already_exists"));
                    return Collections.singletonMap(responseCode, false);
                }else if(name.equalsIgnoreCase("policy")) {
                    addExecutionAudit(2, objectType + " " + rb.getString("ads.incident_workflow.policy_already_exists"));
                    return Collections.singletonMap(responseCode, false);
                }else{
                    return Collections.singletonMap(responseCode, false);
                }
            } else {
                return Collections.singletonMap(responseCode, true);
            }

        } else if (responseCode.equals(IMWorkflowConstants.FirewallResponseStatusConstants.FortigateResponseCodeConstants.STATUS_INVALID_DETAILS)) {
            if (connection.getErrorStream() != null) {
                BufferedReader br1 = new BufferedReader(new InputStreamReader((connection.getErrorStream())));
                String output;
                String totalOutput = "";
                while ((output = br1.readLine()) != null) {
                    totalOutput += output;
                }
                JSONObject jsonResponse = new JSONObject(totalOutput);
                String cli_error = jsonResponse.optString("cli_error");
                logger.log(Level.INFO, "Error Response received => " + totalOutput);
                if (cli_error != null) {
                    addExecutionAudit(3, cli_error);
                    if(cli_error.contains("Return code")) {
                        return Collections.singletonMap(responseCode, false);
                    }
                }
            }
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {
                connection.getResponseCode() + " " + connection.getResponseMessage()
            }) + ". " + rb.getString("ads.incident_workflow.check_the_details"));
            return Collections.singletonMap(responseCode, false);
        } else if (responseCode.equals(IMWorkflowConstants.FirewallResponseStatusConstants.FortigateResponseCodeConstants.STATUS_PERMISSION_DENIED)) {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {
                connection.getResponseCode() + " " + connection.getResponseMessage()
            }) + ". " + rb.getString("ads.incident_workflow.user_permission_not_enough"));
            return Collections.singletonMap(responseCode, false);
        } else if (responseCode.equals(IMWorkflowConstants.FirewallResponseStatusConstants.FortigateResponseCodeConstants.STATUS_AUTHORIZATION_FAILED)) {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {
                connection.getResponseCode() + " " + connection.getResponseMessage()
            }) + ". " + rb.getString("ads.incident_workflow.report.Authorization_failed") + ":" + rb.getString("ads.incident_workflow.statuscode.displaytext.invalidcredentials"));
            return Collections.singletonMap(responseCode, false);
        } else if (responseCode.equals(IMWorkflowConstants.FirewallResponseStatusConstants.FortigateResponseCodeConstants.STATUS_MANY_REQUESTS_FAILURE)) {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {
                connection.getResponseCode() + " " + connection.getResponseMessage()
            }) + ". " + rb.getString("ads.incident_workflow.too_many_requests_disable_rule"));
            return Collections.singletonMap(responseCode, false);
        } else {
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {
                connection.getResponseCode() + " " + connection.getResponseMessage()
            }));
            return Collections.singletonMap(responseCode, false);
        }
    }

    /**
     * Lists the policy IDs that have the given source and destination interfaces, with
     * format=policyid trimming each entry to its ID. Returns an empty array on a non-OK status or
     * any exception. elevateHighestPrecedence reads an empty array as failure.
     */
    private JSONArray getPolicyIDs(String protocol, String httpsport, String firewallDevice, String restAPIKey, String srcInterface, String destInterface) {
        try {
            HttpURLConnection connection = null;
            String apiUrl = protocol + "://" + firewallDevice + ":" + httpsport + "/api/v2/cmdb/firewall/policy/?filter=srcintf==" + StrUtil.encodeURIComponent(srcInterface) + "&filter=dstintf==" + StrUtil.encodeURIComponent(destInterface) + "&format=policyid";
            connection = ADSURLConnection.openADSURLConnection(apiUrl, 75000, "GET");
            connection.setRequestProperty("Authorization", "Bearer " + restAPIKey);
            connection.setRequestProperty("Content-Type", "application/json");
            int responseCode = connection.getResponseCode();
            // Only HTTP 200 is parsed. Any other status is logged and falls through to the empty
            // array.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                JSONObject jsonResponse = new JSONObject(response.toString());
                return jsonResponse.getJSONArray("results");
            } else {
                logger.log(Level.INFO, "Failed to fetch policies. Response code: " + responseCode);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting all policies" + e.getMessage());
        }
        return new JSONArray();
    }

    /**
     * Finds the ID of the policy with this exact name on the given interfaces, taking the first
     * match. Returns 0 on a non-OK status or any exception.
     */
    private int getFirewallRulePolicyId(String firewallruleName, String protocol, String httpsPort, String firewallDevice, String restAPIKey, String srcInterface, String destInterface) {
        try {
            HttpURLConnection connection = null;
            String apiUrl = protocol + "://" + firewallDevice + ":" + httpsPort + "/api/v2/cmdb/firewall/policy/?filter=srcintf==" + StrUtil.encodeURIComponent(srcInterface) + "&filter=dstintf==" + StrUtil.encodeURIComponent(destInterface) + "&filter=name==" + StrUtil.encodeURIComponent(firewallruleName) + "&format=policyid";
            connection = ADSURLConnection.openADSURLConnection(apiUrl, 75000, "GET");
            connection.setRequestProperty("Authorization", "Bearer " + restAPIKey);
            connection.setRequestProperty("Content-Type", "application/json");
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                JSONObject jsonResponse = new JSONObject(response.toString());
                // With no results, optJSONObject(0) gives null, and the resulting
                // NullPointerException is caught, so the method returns 0. A missing policyid
                // field also gives 0 through optInt.
                return jsonResponse.getJSONArray("results").optJSONObject(0).optInt("policyid");
            } else {
                logger.log(Level.INFO, "Failed to get FirewallRule PolicyId. Response code: " + responseCode);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting FireWallrule PolicyId" + e.getMessage());
        }
        return 0;
    }

    /**
     * Moves the named rule ahead of the first policy listed for its interface pair and returns
     * whether that succeeded. The list is fetched after the rule was created, so it normally
     * contains the rule itself.
     */
    private boolean elevateHighestPrecedence(String protocol, String httpsPort, String firewallDevice, String restAPIKey,
            String firewallRuleName, String srcInterface, String destInterface) {
        try {
            JSONArray policiesConfigured = getPolicyIDs(protocol, httpsPort, firewallDevice, restAPIKey, srcInterface, destInterface);
            if (!policiesConfigured.isEmpty()) {
                int currentRulePolicyID = getFirewallRulePolicyId(firewallRuleName, protocol, httpsPort,
                        firewallDevice, restAPIKey, srcInterface, destInterface);
                // The first entry of the filtered list is the position the rule is moved before.
                int firstPolicyID = policiesConfigured.optJSONObject(0).optInt("policyid");
                // If the new rule is already that first entry, no move request is sent and the
                // rule counts as placed.
                if (currentRulePolicyID == firstPolicyID) {
                    addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.firewall_rule_already_at_top", new String[] {
                        firewallRuleName
                    }));
                    return true;
                }
                // For example, rule ID 42 and first ID 7 give
                // .../firewall/policy/42?action=move&before=7, sent as a PUT with no body.
                String apiUrl = protocol + "://" + firewallDevice + ":" + httpsPort + "/api/v2/cmdb/firewall/policy/" + currentRulePolicyID + "?action=move&before=" + firstPolicyID;
                HttpURLConnection connection = ADSURLConnection.openADSURLConnection(apiUrl, 75000, "PUT");
                connection.setRequestProperty("Authorization", "Bearer " + restAPIKey);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // On 200 with action "move", the audit uses the key
                // "ads.incident_workflow.firewall_rule_precedence". An error status returns false
                // straight from the handler, without the message below.
                return handleResponseCode(connection, firewallRuleName, "Firewall Rule Precedence");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while moving the rule to the top " + e.getMessage());
        }
        // Reached when the policy list is empty or any step threw, including a JSONException from
        // parsing the move response.
        addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.unable_to_move_firewall_rule", new String[] {
            firewallRuleName
        }));
        return false;
    }

}
