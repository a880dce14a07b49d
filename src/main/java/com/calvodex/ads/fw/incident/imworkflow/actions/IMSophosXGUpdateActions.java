/*
 * Edits an existing rule on a firewall through its XML API at /webconsole/APIController so that
 * traffic between a given source and destination gets the requested action. execute resolves
 * credentials, reads the named rule's current source and destination networks with
 * getFirewallDetails, and creates an IPHost object for each side that is not "Any" with
 * addAddressToIPHostGroup. It then resubmits the rule with the old networks plus the new host
 * names through updateFirewallAccessRule. Each request is an XML document sent as the single
 * "reqxml" field of a multipart POST, and each reply is parsed as XML. Each step's outcome goes to
 * the execution audit, and the final result is stored under "status" as "true" or "false";
 * checkPrerequisites runs apart from this and only decides whether a credential notice is shown.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IMSophosXGUpdateActions extends IMBlockAction {
	@Override
	public JSONObject checkPrerequisites(JSONObject blockJson) {
		// Stays empty when no inputDetails entry has ATTRIB_NAME "firewallType" (matched ignoring
		// case); if several entries match, the last one wins.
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
			// A malformed inputDetails array is only logged; the credential check still runs with
			// whatever firewallType was found before the error.
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		// A true result means the user must be told about credentials, so a notice object is
		// built; false leads to the null return below.
		boolean notificationNeeded = IMUtil.checkCredentials(firewallType);
		if (notificationNeeded) {
			// prerequisiteObject is an inherited field replaced on every call; if the bundle
			// lookup throws, the object is returned with whatever keys were set before the
			// failure.
			prerequisiteObject = new JSONObject();
			try {
				rb = I18N.getInstance().getBundle();
				prerequisiteObject.put("prerequisiteText", rb.getString("ads.incident_workflow.restApiPrerequisiteText"));
				prerequisiteObject.put("helpUrl", rb.getString("ads.incident_workflow.sophosXG_help_url"));
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			return prerequisiteObject;
		}
		// Null tells the caller that no prerequisite notice is needed.
		return null;
	}

    /**
     * Reads the reply to a Set request and reports whether the object tagged address_object
     * ("IPHost" or "FirewallRule" from the callers) was accepted. Success needs HTTP 200, a Login
     * element reading "Authentication Successful" ignoring case, and a Status child of the first
     * address_object element whose code attribute is "200". The success audit key is built from
     * the lower-cased tag, e.g. "IPHost" gives "ads.incident_workflow.iphost_added_status".
     */
    private boolean handleResponseCode(HttpURLConnection connection , String address_object, String objectName)
            throws IOException, ParserConfigurationException, SAXException {
        // The caller has already written the request body, so this call waits for and returns the
        // device's reply status.
        Integer responseCode = connection.getResponseCode();

        if (responseCode == 200) { // Response OK
            // Reply lines are joined with their line breaks removed before the text is parsed as
            // XML.
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String output;
            String totalOutput = "";
            while ((output = br.readLine()) != null) {
                totalOutput += output;
            }
            logger.log(Level.INFO,"Response received => "+totalOutput);

            DocumentBuilder builder = CommonUtil.getSecurityDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(totalOutput)));
            Element element = doc.getDocumentElement();

            // Only the first Login element anywhere in the reply is consulted.
            Element loginElement = (Element) element.getElementsByTagName("Login").item(0);

            if (loginElement == null) {
                // If <Login> section is missing, assume failure
                addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.failed") + "." + rb.handleGetObject("ads.incident_workflow.response", new String[]{element.getTextContent().trim()}));
                return false;
            }

            // Any Login text other than the success phrase, compared ignoring case, is treated as
            // an authentication failure.
            String authResponse = loginElement.getTextContent().trim();
            if (authResponse.equalsIgnoreCase("Authentication Successful")) {
                // Only the first element with the requested tag is checked, so a reply covering
                // several objects is judged by its first one.
                Element ipHost = (Element) element.getElementsByTagName(address_object).item(0);
                Element status = (Element) ipHost.getElementsByTagName("Status").item(0);
                String statusCode = status.getAttribute("code");
                String statusText =  ipHost.getElementsByTagName("Status").item(0).getTextContent().trim();

                if (statusCode.equalsIgnoreCase("200")) {
                    addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow."+address_object.toLowerCase()+"_added_status", new String[]{objectName, statusText}));
                    return true;
                } else {
                    addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.object_add_failed", new String[]{statusCode, statusText, objectName}));
                    return false;
                }
            }
             else {
                // The device's own Login text is audited as the failure reason.
                addExecutionAudit(3, authResponse);
                return false;
            }
        }
        else {
            // For non-200 replies only the first line of the error stream is read; a line that is
            // not a JSON object is audited as it is.
            if (connection.getErrorStream() != null) {
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

                String jsonObject = errorReader.readLine();
                if (jsonObject != null) {
                    try {
                        addExecutionAudit(3, new JSONObject(jsonObject).toString());
                    } catch (JSONException e) {
                        addExecutionAudit(3, jsonObject);
                    }
                }
            }
            // The status code and message are always audited in this branch, after any line read
            // from the error stream.
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {connection.getResponseCode()+" "+connection.getResponseMessage()}) + ". " + rb.getString("ads.incident_workflow.check_the_details"));
            return false;
        }
    }
/**
 * Looks up the rule by name with an exact-match filter and reads its networks from the first
 * FirewallRule in the response. Returns a map whose "false" key marks failure, with a short reason
 * as its only element; exceptions are caught and reported the same way.
 */
private Map<String, String[]> getFirewallDetails(String protocol, String port, String firewallDevice, String name, String password, String firewallRuleName, boolean isEncoded) {
    HttpURLConnection connection = null;
    Map<String, String[]> networkArrays = new HashMap<>();
    try {
        String url = protocol + "://" + firewallDevice + ":" + port + "/webconsole/APIController";

        StringBuilder requestBody = new StringBuilder();
        requestBody.append("<Request>");
        // The "=" criteria asks for an exact name match; the rule name is not URI-encoded, unlike
        // the other inputs from execute.
        requestBody.append("<Get><FirewallRule><Filter><key name=\"Name\" criteria=\"=\">").append(firewallRuleName).append("</key></Filter></FirewallRule></Get>");
        requestBody.append("<Login><Username>").append(name).append("</Username>");
        // isEncoded selects the Password element carrying passwordform="encrypt" in place of the
        // plain one.
        if(isEncoded){
            requestBody.append("<Password passwordform=\"encrypt\">").append(password).append("</Password>");
        }else {
            requestBody.append("<Password>").append(password).append("</Password>");
        }
        requestBody.append("</Login></Request>");

        // Only the logged copy is masked: each Password element, attributes included, becomes
        // <Password>****</Password>, and the lazy match stops at the first closing tag.
        String safeRequestBody = requestBody.toString().replaceAll("(?i)<Password[^>]*>.*?</Password>", "<Password>****</Password>");
        logger.log(Level.INFO, "Getting Firewall Details. URL: " + url + " | Request Body: " + safeRequestBody);

        connection = ADSURLConnection.openADSURLConnection(url, 75000, "POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---Boundary");
        connection.setDoOutput(true);

        // This must equal the boundary in the Content-Type header; the body opens with "--" plus
        // the boundary and closes with "--" plus the boundary plus "--".
        String boundary = "---Boundary";
        String formData = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"reqxml\"\r\n\r\n"
                + requestBody
                + "\r\n--" + boundary + "--";

        // Write form-data body
        try (OutputStream os = connection.getOutputStream()) {
            // The stream is closed by try-with-resources before the response code is requested.
            os.write(formData.getBytes("UTF-8"));
        }

        Integer responseCode = connection.getResponseCode();

        if (responseCode == 200) { // Response OK
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                StringBuilder totalOutput = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    totalOutput.append(output);
                }
                logger.log(Level.INFO, "Response received => " + totalOutput);

                DocumentBuilder builder = CommonUtil.getSecurityDocumentBuilder();
                Document doc = builder.parse(new InputSource(new StringReader(totalOutput.toString())));
                Element element = doc.getDocumentElement();

                Element loginElement = (Element) element.getElementsByTagName("Login").item(0);

                if (loginElement == null) {
                    // If <Login> section is missing, assume failure
                    addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.failed")+ "." + rb.handleGetObject("ads.incident_workflow.response", new String[]{element.getTextContent().trim()}));
                    // Callers test only for the "false" key; the reason strings are not read by
                    // execute.
                    networkArrays.put("false", new String[]{"Login failed"});
                    return networkArrays;
                }

                String authResponse = loginElement.getTextContent().trim();
                if (authResponse.equalsIgnoreCase("Authentication Successful")) {

                    // Only the first FirewallRule in the reply is read, which matches the single
                    // rule the exact-name filter should return.
                    Element firewallRule = (Element) element.getElementsByTagName("FirewallRule").item(0);
                    String statusText = firewallRule.getElementsByTagName("Status").item(0).getTextContent().trim();
                    // The device reports an unmatched filter through this Status text, compared
                    // ignoring case.
                    if (statusText.equalsIgnoreCase("No. of records Zero.")) {
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.rule_not_found")+ " "+ firewallRuleName);
                        networkArrays.put("false", new String[]{"No rule Found"});
                        return networkArrays;
                    }

                    addExecutionAudit(2, rb.getString("ads.incident_workflow.rule_found")+ " "+ firewallRuleName);

                    // Extract source and destination networks if available
                    Element sourceNetworkElement = (Element) firewallRule.getElementsByTagName("SourceNetworks").item(0);
                    Element destinationNetworkElement = (Element) firewallRule.getElementsByTagName("DestinationNetworks").item(0);

                    networkArrays.put("sourceNetworkArray", extractNetworks(sourceNetworkElement));
                    networkArrays.put("destinationNetworkArray", extractNetworks(destinationNetworkElement));

                    return networkArrays;

                } else {
                    addExecutionAudit(3, authResponse);
                    networkArrays.put("false", new String[]{"Authentication failed"});
                    return networkArrays;
                }
            }
        } else {
            // When an error stream exists, its first line is audited and the status-code audit
            // below is skipped, unlike in handleResponseCode.
            if (connection.getErrorStream() != null) {
                try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
                    String jsonObject = errorReader.readLine();
                    if (jsonObject != null) {
                        try {
                            addExecutionAudit(3, new JSONObject(jsonObject).toString());
                        } catch (JSONException e) {
                            addExecutionAudit(3, jsonObject);
                        }
                    }
                    networkArrays.put("false", new String[]{"Error Response"});
                }
                return networkArrays;
            }
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[] {connection.getResponseCode() + " " + connection.getResponseMessage()})+ ". " + rb.getString("ads.incident_workflow.check_the_details"));
            networkArrays.put("false", new String[]{"Error Response"});
            return networkArrays;
        }
    } catch (Exception e) {
        // Any exception raised while building, sending or parsing ends here, and its message is
        // both audited and returned as the failure reason.
        String errorMessage = "Error occurred: " + e.getMessage();
        addExecutionAudit(3, errorMessage);
        networkArrays.put("false", new String[]{errorMessage});
        return networkArrays;
    }
}

    /**
     * Returns {"Any"} when the element is absent, otherwise the trimmed text of each Network
     * descendant in document order; an element with no Network children gives an empty array.
     */
    private String[] extractNetworks(Element networkElement) {
        if (networkElement == null) {
            return new String[]{"Any"};
        }

        NodeList networkList = networkElement.getElementsByTagName("Network");
        String[] networkArray = new String[networkList.getLength()];

        for (int i = 0; i < networkList.getLength(); i++) {
            networkArray[i] = networkList.item(i).getTextContent().trim();
        }

        return networkArray;
    }

    /**
     * True if any entry equals "Any" ignoring case; an empty array gives false.
     */
    private boolean containsAny(String[] array) {
        for (String value : array) {
            if (value.equalsIgnoreCase("Any")) {
                return true;
            }
        }
        return false;
    }

/**
 * Sends Set operation="update" for the named rule with fixed settings: IPv4, enabled, top
 * position, network policy type and logging off. A side is written as the existing entries
 * followed by the new host name, e.g. existing {"LAN_A"} and sourceDeviceName
 * "ME_Alert_Source_12345" give <Network>LAN_A</Network><Network>ME_Alert_Source_12345</Network>.
 */
private boolean updateFirewallAccessRule(String protocol,String port, String firewallDevice, String sourceDeviceName, String destinationDeviceName, String userName, String password,boolean isEncrypted, String firewallRuleName, String action, String[] sourceNetworkArray, String[] destinationNetworkArray) {
    StringBuilder requestBody = new StringBuilder();
    requestBody.append("<Request>");
    requestBody.append("<Set operation=\"update\">");
    requestBody.append("<FirewallRule>");
    requestBody.append("<Name>").append(firewallRuleName).append("</Name>");
    requestBody.append("<IPFamily>IPv4</IPFamily><Status>Enable</Status><Position>Top</Position>");
    requestBody.append("<PolicyType>Network</PolicyType>");
    // action is the caller's "permit" input, placed unchanged as the Action text.
    requestBody.append("<NetworkPolicy><Action>").append(action).append("</Action>");
    requestBody.append("<LogTraffic>Disable</LogTraffic><SkipLocalDestined>Disable</SkipLocalDestined>");

    // Add existing source networks to the request body
    if (!sourceDeviceName.equalsIgnoreCase("any")) {
        requestBody.append("<SourceNetworks>");
        for (String sourceDevice : sourceNetworkArray) {
            requestBody.append("<Network>").append(sourceDevice).append("</Network>");
        }
        // Add new source network to the request body
        requestBody.append("<Network>").append(sourceDeviceName).append("</Network>");
        requestBody.append("</SourceNetworks>");
    }
    // Add existing destination networks to the request body
    if (!destinationDeviceName.equalsIgnoreCase("any")) {
        requestBody.append("<DestinationNetworks>");
        for (String destinationDevice : destinationNetworkArray) {
            requestBody.append("<Network>").append(destinationDevice).append("</Network>");
        }
        requestBody.append("<Network>").append(destinationDeviceName).append("</Network>");
        requestBody.append("</DestinationNetworks>");
    }
    requestBody.append("</NetworkPolicy></FirewallRule></Set>");
    requestBody.append("<Login><Username>").append(userName).append("</Username>");
    if(isEncrypted){
        requestBody.append("<Password passwordform=\"encrypt\">").append(password).append("</Password>");
    }else{
        requestBody.append("<Password>").append(password).append("</Password>");
    }
    requestBody.append("</Login></Request>");
    String url =protocol + "://" + firewallDevice + ":" + port + "/webconsole/APIController";

    String safeRequestBody = requestBody.toString().replaceAll("(?i)<Password[^>]*>.*?</Password>", "<Password>****</Password>");
    logger.log(Level.INFO, "Updating Firewall Access Rule. URL: " + url + " | Request Body: " + safeRequestBody);

    HttpURLConnection connection = null;
    try {
        // Open connection
        connection = ADSURLConnection.openADSURLConnection(url, 75000, "POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---Boundary");
        connection.setDoOutput(true);

        // Build multipart/form-data body
        String boundary = "---Boundary";
        String formData = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"reqxml\"\r\n\r\n"
                + requestBody
                + "\r\n--" + boundary + "--";

        // Write form-data body
        try (OutputStream os = connection.getOutputStream()) {
            os.write(formData.getBytes("UTF-8"));
        }

        // Handle response
        return handleResponseCode(connection,"FirewallRule",firewallRuleName);

    } catch (Exception ex) {
        logger.log(Level.SEVERE,"Error while updating firewall rule", ex);
        // Falls back to toString when the exception has no message.
        String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            addExecutionAudit(3, rb.getString(message));
        return false;
        }
    }

    /**
     * Creates an IPHost object of host type IP named addressObjectName that holds deviceIp as an
     * IPv4 address; the reply is judged by handleResponseCode under the "IPHost" tag.
     */
    private boolean addAddressToIPHostGroup(String protocol,String port, String firewallDevice, String deviceIp, String userName, String password,boolean isEncoded, String addressObjectName) {
        StringBuilder requestBody = new StringBuilder();
        requestBody.append("<Request>");
        requestBody.append("<Set>");
        requestBody.append("<IPHost>");
        requestBody.append("<Name>").append(addressObjectName).append("</Name>");
        requestBody.append("<IPFamily>IPv4</IPFamily>");
        requestBody.append("<HostType>IP</HostType>");
        requestBody.append("<IPAddress>").append(deviceIp).append("</IPAddress>");
        requestBody.append("</IPHost></Set>");
        requestBody.append("<Login><Username>").append(userName).append("</Username>");
        if(isEncoded){
            requestBody.append("<Password passwordform=\"encrypt\">").append(password).append("</Password>");
        }else{
            requestBody.append("<Password>").append(password).append("</Password>");
        }
        requestBody.append("</Login></Request>");
        String url = protocol + "://" + firewallDevice + ":" + port + "/webconsole/APIController";

        String safeRequestBody = requestBody.toString().replaceAll("(?i)<Password[^>]*>.*?</Password>", "<Password>****</Password>");
        logger.log(Level.INFO, "Adding Address to IP Host Group. URL: " + url + " | Request Body: " + safeRequestBody);

        HttpURLConnection connection = null;
        try {
            // Open connection
            connection = ADSURLConnection.openADSURLConnection(url, 75000, "POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---Boundary");
            connection.setDoOutput(true);

            // Build multipart/form-data body
            String boundary = "---Boundary";
            String formData = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"reqxml\"\r\n\r\n"
                    + requestBody
                    + "\r\n--" + boundary + "--";

            // Write form-data body
            try (OutputStream os = connection.getOutputStream()) {
                os.write(formData.getBytes("UTF-8"));
            }

            // Handle response
            return handleResponseCode(connection,"IPHost",addressObjectName);

        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Error while adding address to IP host group", ex);
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            addExecutionAudit(3, rb.getString(message));
            return false;
        }
    }


	@Override
	protected void execute(HashMap inputs, Properties status) {

		// Inputs other than the rule name are URI-encoded before they are placed in the URL and the XML body.
		String firewallDevice = StrUtil.encodeURIComponent((String) inputs.get("deviceIP"));
		String sourceDevice = StrUtil.encodeURIComponent((String) inputs.get("sourceIP"));
		String destinatonDevice = StrUtil.encodeURIComponent((String) inputs.get("destinationIP"));
		String protocol = StrUtil.encodeURIComponent((String) inputs.get("protocol"));
		String Port = StrUtil.encodeURIComponent((String) inputs.get("port"));
		String permit = StrUtil.encodeURIComponent((String) inputs.get("permit"));
		// Boolean.valueOf yields true only for the text "true" in any case; anything else gives
		// false.
		Boolean isEncrypted = Boolean.valueOf(StrUtil.encodeURIComponent((String) inputs.get("isPWEncrypted")));
		// firewallType and ruleName are used as given, without URI encoding.
		String firewallType = (String) inputs.get("firewallType");
		String firewallRuleName = (String) inputs.get("ruleName");
		// Credentials are looked up by the firewall address and the firewall type.
		Properties credentialDetails = new Properties();
		credentialDetails.setProperty("destinationDevice", firewallDevice);
		credentialDetails.setProperty("credentialType", firewallType);
		Properties credentials = null;
		try {
			credentials = IMUtil.getCredentials(credentialDetails, false);
		} catch (Exception e) {
			// Without credentials nothing is sent to the device; the step fails at once.
			status.put("status", "false");
			addExecutionAudit(3, rb.getString("ads.incident_workflow.failed_to_obtain_creds")+ " " +e.getMessage());
			return;
		}

		String userName = credentials.getProperty("USERNAME", "");
		String password = credentials.getProperty("PASSWORD", "");
		// Empty credentials are only audited; execution goes on and the requests carry empty
		// values.
		if (userName.equalsIgnoreCase("") || password.equalsIgnoreCase("")) {
			addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
			addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
		} else {
			// isCommonCred is read as a Boolean object from the Properties map, so it is tested
			// for null before unboxing.
			if (credentials.get("isCommonCred") != null && (Boolean) credentials.get("isCommonCred") && !userName.equalsIgnoreCase("")) {
				addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
			}
		}

		Map<String, String[]> networkArrays = getFirewallDetails(protocol,Port,firewallDevice,userName,password,firewallRuleName,isEncrypted);
		// Any failure in reading the rule has already been audited by getFirewallDetails, so only
		// the status is set here.
		if (networkArrays.containsKey("false")) {
			status.put("status", "false");
			return;
		}

		String[] sourceNetworkArray = networkArrays.get("sourceNetworkArray");
		String[] destinationNetworkArray = networkArrays.get("destinationNetworkArray");

		// When both sides of the rule already contain Any, no host can be added to narrow it, so
		// the step fails.
		if(containsAny(sourceNetworkArray) && containsAny(destinationNetworkArray)) {
			addExecutionAudit(3,"Firewall could not be upated, Please check the existing source and destination networks.");
			status.put("status", "false");
			return;
		}
		// A side whose rule networks include Any is treated as Any: no host object is created for
		// it and its networks are left out of the update.
		if(containsAny(sourceNetworkArray)) {
			sourceDevice = "Any";
		}
		if(containsAny(destinationNetworkArray)) {
			destinatonDevice = "Any";
		}
		// This also catches a caller giving "any" for both addresses, e.g. source "any" and
		// destination "any" with rule networks {"LAN"}.
		if(sourceDevice.equalsIgnoreCase("any") && destinatonDevice.equalsIgnoreCase("any")){
			addExecutionAudit(3,rb.getString("ads.incident_workflow.source_dest_empty"));
			logger.log(Level.INFO,"Source and Destination Hosts details not available");
			status.put("status", "false");
			return;
		}
		// A name left as "any" tells updateFirewallAccessRule to omit that side's networks.
		String sourceDeviceName = "any";
		String destDeviceName = "any";

		// Both host objects share one millisecond suffix, e.g. "12345" gives
		// "ME_Alert_Source_12345" and "ME_Alert_Destination_12345".
		String addedTime = String.valueOf(System.currentTimeMillis());
		if(!sourceDevice.equalsIgnoreCase("any")){
			sourceDeviceName = "ME_Alert_Source_"+addedTime;
			// A failed source object stops the step before the destination object or the rule
			// update is attempted; any object already created stays on the device.
			if(!addAddressToIPHostGroup(protocol,Port,firewallDevice,sourceDevice,userName,password,isEncrypted,sourceDeviceName)) {
				status.put("status", "false");
				return;
			}
		}
		if(!destinatonDevice.equalsIgnoreCase("any")){
			destDeviceName = "ME_Alert_Destination_"+addedTime;
			if(!addAddressToIPHostGroup(protocol,Port,firewallDevice,destinatonDevice,userName,password,isEncrypted,destDeviceName)) {
				status.put("status", "false");
				return;
			}
		}
		// The rule is updated only after every needed host object was created, because its network
		// lists refer to those object names.
		if (updateFirewallAccessRule(protocol,Port,firewallDevice,sourceDeviceName,destDeviceName,userName,password,isEncrypted,firewallRuleName,permit,sourceNetworkArray,destinationNetworkArray)) {
			status.put("status", "true");
		} else {
			status.put("status", "false");
		}
	}
}
