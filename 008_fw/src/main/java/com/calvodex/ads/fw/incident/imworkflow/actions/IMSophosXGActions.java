package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <class_description> This class contains the implementation to add a firewall
 * access rule in a SophosXG firewall using its Firewall API <br>
 * <br>
 */
public class IMSophosXGActions extends IMBlockAction {

	/**
	 * Returns the prerequisite text and help link only when IMUtil.checkCredentials reports that a
	 * notice is needed for the firewallType found in inputDetails, and null otherwise. If
	 * inputDetails is missing or malformed, the JSON error is only logged and the check still runs
	 * with an empty firewallType.
	 */
	@Override
	public JSONObject checkPrerequisites(JSONObject blockJson) {
		boolean notificationNeeded;
		String firewallType = "";
		try {
			JSONArray inputDetails = blockJson.getJSONArray("inputDetails");
			for (int i = 0; i < inputDetails.length(); i++) {
				JSONObject attributeDetails = inputDetails.getJSONObject(i);
				if (attributeDetails != null) {
					String attribName = attributeDetails.optString("ATTRIB_NAME", "");
					// Attribute names match in any case. If firewallType appears more than once,
					// the last VALUE wins.
					if (attribName.equalsIgnoreCase("firewallType")) {
						firewallType = (attributeDetails.optString("VALUE", ""));
					}
				}
			}
		} catch (JSONException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		notificationNeeded = IMUtil.checkCredentials(firewallType);
		if (notificationNeeded) {
			// A new object is built on each call. If the bundle lookup fails, the object is still
			// returned, possibly partial or empty, rather than null.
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
		return null;
	}

	/**
	 * This method is used to check the response code obtained from executing the HTTP request and accordingly the execution audit status is added to the incident
	 * 
	 * @param connection
	 *            - HTTP connection
	 * @param address_object
	 *            - The address object which requires to be added to the firewall
	 * @param objectName
	 *            - Unique name of the object which requires to be added to the firewall
	 * @return boolean status : True if the HTTP request executed successfully, False otherwise
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private boolean handleResponseCode(HttpURLConnection connection, String address_object, String objectName) throws IOException, ParserConfigurationException, SAXException {
		// Only an HTTP 200 reply is parsed. Its body is joined into one string with the line
		// breaks dropped, then parsed as XML.
		Integer responseCode = connection.getResponseCode();
		if (responseCode == 200) {
			BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
			String output;
			String totalOutput = "";
			while ((output = br.readLine()) != null) {
				totalOutput = totalOutput + output;
			}
			logger.log(Level.INFO, "Response received => " + totalOutput);

			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(totalOutput)));
			Element element = doc.getDocumentElement();
			// A reply without a Login element counts as a failure, and the full document text is
			// audited as the reason.
			Element loginElement = ((Element) element.getElementsByTagName("Login").item(0));
			if (loginElement == null) {
				addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.failed") + "." + rb.handleGetObject("ads.incident_workflow.response", new String[]{element.getTextContent().trim()}));
				return false;
			}
			String authResponse = loginElement.getTextContent().trim();
			// The login text must equal "Authentication Successful", ignoring case. Any other text
			// is audited verbatim as the failure.
			if (authResponse.equalsIgnoreCase("Authentication Successful")) {
				// address_object is both the tag looked up in the reply and part of the resource
				// key. For example, "FirewallRule" gives the key
				// "ads.incident_workflow.firewallrule_added_status".
				Element ipHost = (Element) element.getElementsByTagName(address_object).item(0);
				Element status = (Element) ipHost.getElementsByTagName("Status").item(0);
				String statusCode = status.getAttribute("code");
				String statusText = ipHost.getElementsByTagName("Status").item(0).getTextContent().trim();
				// The code attribute of the object's Status element decides success, so an HTTP
				// 200 reply can still report a failed add.
				if (statusCode.equalsIgnoreCase("200")) {
					addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow." + address_object.toLowerCase() + "_added_status", new String[]{objectName, statusText}));
					return true;
				} else {
					addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.object_add_failed", new String[]{statusCode, statusText, objectName}));
					return false;
				}
			} else {
				addExecutionAudit(Integer.valueOf(3), authResponse);
				return false;
			}
		}

		else {
			// Only the first line of the error stream is read, and it must parse as JSON. A
			// JSONException propagates to the caller's catch.
			if (connection.getErrorStream() != null) {
				BufferedReader br1 = new BufferedReader(new InputStreamReader((connection.getErrorStream())));
				String jsonObject = br1.readLine();
				JSONObject jsonObject1 = new JSONObject(jsonObject);
				addExecutionAudit(Integer.valueOf(3), jsonObject1.toString());
			}

			// The HTTP code and message are always audited for a non-200 reply, after any error
			// body.
			addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.error_code", new String[]{connection.getResponseCode() + " " + connection.getResponseMessage()}) + ". " + rb.getString("ads.incident_workflow.check_the_details"));
		}
		return false;
	}

	/**
	 * This method is used to add a firewall access rule in the SophosXG firewall using its firewall API
	 * 
	 * @param protocol
	 *            - Protocol using which to connect to the firewall
	 * @param port
	 *            - Port number using which to connect to the firewall
	 * @param firewallDevice
	 *            - IP/Host name of the firewall device
	 * @param sourceDeviceName
	 *            - Source host name the object name of the source IP host should be used here
	 * @param destinationDeviceName
	 *            - Destination host name the object name of the destination IP host should be used here
	 * @param userName
	 *            - Username of the firewall device
	 * @param password
	 *            - Password of the firewall device
	 * @param isEncrypted
	 *            - True if the password is encrypted, False otherwise
	 * @param firewallRuleName
	 *            - Unique name for the firewall access rule
	 * @param action
	 *            - Action to be taken while adding the access rule like Accept or Reject
	 * @return boolean status : True if the rule was added successfully, false if the rule creation failed in the firewall
	 */
	private boolean addFirewallAccessRule(String protocol, String port, String firewallDevice, String sourceDeviceName, String destinationDeviceName, String userName, String password, boolean isEncrypted, String firewallRuleName, String action) {

		// The whole request, credentials included, travels in the reqxml query parameter of a
		// POST. The rule is created enabled, at the top position, for IPv4.
		StringBuilder addAccessRulesUrl = new StringBuilder(protocol + "://" + firewallDevice + ":" + port + "/webconsole/APIController?reqxml=<Request>");

		addAccessRulesUrl.append("<Set><FirewallRule><Name>" + firewallRuleName + "</Name><IPFamily>IPv4</IPFamily><Status>Enable</Status><Position>Top</Position>");
		addAccessRulesUrl.append("<PolicyType>Network</PolicyType><NetworkPolicy><Action>" + action + "</Action><LogTraffic>Disable</LogTraffic><SkipLocalDestined>Disable</SkipLocalDestined>");
		// A side given as "any", in any case, omits its network element from the rule.
		if (!sourceDeviceName.equalsIgnoreCase("any")) {
			addAccessRulesUrl.append("<SourceNetworks><Network>" + sourceDeviceName + "</Network></SourceNetworks>");
		}
		if (!destinationDeviceName.equalsIgnoreCase("any")) {
			addAccessRulesUrl.append("<DestinationNetworks><Network>" + destinationDeviceName + "</Network></DestinationNetworks>");
		}
		addAccessRulesUrl.append("</NetworkPolicy></FirewallRule></Set>");

		// Username and password are XML-escaped first and then URL-encoded, so they hold up both
		// inside the XML and inside the query string.
		addAccessRulesUrl.append("<Login><Username>" + StrUtil.encodeURIComponent(EscapeUtil.escSplCharsAsXML(userName)) + "</Username>");
		// This is logged before the password is appended, with "*" in its place, so the password
		// does not reach the log.
		logger.log(Level.INFO, "Adding Firewall Address. Url Formed => " + addAccessRulesUrl + "<Password>*</Password></Login></Request>");
		if (isEncrypted) {

			// %20 and %22 decode to a space and a double quote, giving <Password
			// passwordform="encrypt">.
			addAccessRulesUrl.append("<Password%20passwordform=%22encrypt%22>" + StrUtil.encodeURIComponent(EscapeUtil.escSplCharsAsXML(password)) + "</Password></Login></Request>");

		} else {
			addAccessRulesUrl.append("<Password>" + StrUtil.encodeURIComponent(EscapeUtil.escSplCharsAsXML(password)) + "</Password></Login></Request>");

		}

		HttpURLConnection connection = null;

		try {
			connection = ADSURLConnection.openADSURLConnection(addAccessRulesUrl.toString(), Integer.valueOf(75000), "POST");
			connection.setDoOutput(true);
			// "FirewallRule" is the tag that handleResponseCode reads the Status from.
			return handleResponseCode(connection, "FirewallRule", firewallRuleName);

		} catch (Exception ex) {
			logger.log(Level.INFO, "", ex);
			String message = ex.getMessage();
			if (message == null) {
				message = ex.toString();
			}
			// The exception message itself is used as the resource key.
			addExecutionAudit(Integer.valueOf(3), rb.getString(message));
			return false;
		}
	}

	/**
	 * This method is used to add an address object to the SophosXG firewall using its firewall API
	 * 
	 * @param protocol
	 *            - Protocol using which to connect to the firewall
	 * @param port
	 *            - Port number using which to connect to the firewall
	 * @param firewallDevice
	 *            - IP/Host name of the firewall device
	 * @param deviceIp
	 *            - Source or destination IP address which is to be added in the firewall
	 * @param userName
	 *            - Username of the firewall device
	 * @param password
	 *            - Password of the firewall device
	 * @param isEncoded
	 *            - True if the password is encrypted, False otherwise
	 * @param addressObjectName
	 *            - Unique name for the address object which is to be added in the firewall
	 * @return boolean status : True if the address object was added successfully, false if the rule creation failed in the firewall
	 */
	private boolean addAddressToIPHostGroup(String protocol, String port, String firewallDevice, String deviceIp, String userName, String password, boolean isEncoded, String addressObjectName) {
		// Creates an IPv4 host object named addressObjectName for a single address. The access
		// rule later refers to it by that name.
		StringBuilder addAddressUrl = new StringBuilder(protocol + "://" + firewallDevice + ":" + port + "/webconsole/APIController?reqxml=<Request>");

		addAddressUrl.append("<Set><IPHost><Name>" + addressObjectName + "</Name>");
		addAddressUrl.append("<IPFamily>IPv4</IPFamily><HostType>IP</HostType>");
		addAddressUrl.append("<IPAddress>" + deviceIp + "</IPAddress></IPHost></Set>");

		addAddressUrl.append("<Login><Username>" + StrUtil.encodeURIComponent(EscapeUtil.escSplCharsAsXML(userName)) + "</Username>");

		logger.log(Level.INFO, "Adding address object. URL Formed=> " + addAddressUrl + "<Password>*</Password></Login></Request>");

		if (isEncoded) {
			addAddressUrl.append("<Password%20passwordform=%22encrypt%22>" + StrUtil.encodeURIComponent(EscapeUtil.escSplCharsAsXML(password)) + "</Password></Login></Request>");
		} else {
			addAddressUrl.append("<Password>" + StrUtil.encodeURIComponent(EscapeUtil.escSplCharsAsXML(password)) + "</Password></Login></Request>");
		}

		HttpURLConnection connection = null;

		try {
			connection = ADSURLConnection.openADSURLConnection(addAddressUrl.toString(), Integer.valueOf(75000), "POST");
			connection.setDoOutput(true);
			// "IPHost" is the tag that handleResponseCode reads the Status from.
			return handleResponseCode(connection, "IPHost", addressObjectName);

		} catch (Exception ex) {
			logger.log(Level.INFO, "", ex);
			String message = ex.getMessage();
			if (message == null) {
				message = ex.toString();
			}
			addExecutionAudit(Integer.valueOf(3), rb.getString(message));
			return false;
		}
	}

	/**
	 * This method is used to parse the inputs obtained while executing the SophosXG block and obtain the credentials to connect to the SophosXG firewall accordingly
	 * 
	 */
	@Override
	protected void execute(HashMap inputs, Properties status) {
		// Every input is URL-encoded up front because it ends up in the request URL. "any" has no
		// reserved characters, so the later "any" checks still match.
		String firewallDevice = StrUtil.encodeURIComponent((String) inputs.get("deviceIP"));
		String sourceDevice = StrUtil.encodeURIComponent((String) inputs.get("sourceIP"));
		String destinatonDevice = StrUtil.encodeURIComponent((String) inputs.get("destinationIP"));
		String protocol = StrUtil.encodeURIComponent((String) inputs.get("protocol"));
		String Port = StrUtil.encodeURIComponent((String) inputs.get("port"));
		String permit = StrUtil.encodeURIComponent((String) inputs.get("permit"));
		// Only the text "true", in any case, marks the password as encrypted. Any other value
		// sends it as plain.
		Boolean isEncrypted = Boolean.valueOf(StrUtil.encodeURIComponent((String) inputs.get("isPWEncrypted")));
		String firewallType = StrUtil.encodeURIComponent((String) inputs.get("firewallType"));
		Properties credentialDetails = new Properties();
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
		String password = credentials.getProperty("PASSWORD", "");
		// Missing credentials are not fatal. The request is still sent, and the firewall's Login
		// reply decides the outcome.
		if (userName.equalsIgnoreCase("") || password.equalsIgnoreCase("")) {
			addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_common_cred"));
			addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
		} else if ((credentials.get("isCommonCred") != null) && ((boolean) credentials.get("isCommonCred") == true) && !userName.equalsIgnoreCase("")) {
			addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.executing_with_common_cred"));
		}
		// At least one side must be a concrete address. With both sides "any", nothing is created
		// on the firewall.
		if (sourceDevice.equalsIgnoreCase("any") && destinatonDevice.equalsIgnoreCase("any")) {
			addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.source_dest_empty"));
			logger.log(Level.INFO, "Source and Destination Hosts details not available");
			status.put("status", "false");
			return;
		}
		String sourceDeviceName = "any";
		String destDeviceName = "any";
		// One timestamp is shared by both host objects and the rule, so the names from one run
		// match. For example, 1700000000000 gives ME_Alert_Source_1700000000000 and
		// ME_Alert_Access_Rule_1700000000000.
		String addedTime = String.valueOf(System.currentTimeMillis());
		if (!sourceDevice.equalsIgnoreCase("any")) {
			sourceDeviceName = "ME_Alert_Source" + "_" + addedTime;
			// Host objects must exist before the rule refers to them. If an add fails, the rule is
			// not attempted, and any host object already created stays on the firewall.
			if (!addAddressToIPHostGroup(protocol, Port, firewallDevice, sourceDevice, userName, password, isEncrypted, sourceDeviceName)) {
				status.put("status", "false");
				return;
			}
		}
		if (!destinatonDevice.equalsIgnoreCase("any")) {
			destDeviceName = "ME_Alert_Destination" + "_" + addedTime;
			if (!addAddressToIPHostGroup(protocol, Port, firewallDevice, destinatonDevice, userName, password, isEncrypted, destDeviceName)) {
				status.put("status", "false");
				return;
			}
		}
		String firewallRuleName = "ME_Alert_Access_Rule" + "_" + addedTime;
		// permit is passed through unchanged as the rule's Action.
		if (addFirewallAccessRule(protocol, Port, firewallDevice, sourceDeviceName, destDeviceName, userName, password, isEncrypted, firewallRuleName, permit)) {
			status.put("status", "true");
		} else {
			status.put("status", "false");
		}
	}
}
