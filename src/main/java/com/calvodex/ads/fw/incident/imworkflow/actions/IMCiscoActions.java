/*
 * Action block that adds an access rule to a firewall through its HTTPS REST API.
 * checkPrerequisites scans the block's inputDetails for a firewallType value. When
 * IMUtil.checkCredentials returns true for it, checkPrerequisites returns localized prerequisite
 * text and a help link. execute looks up credentials for the device and builds the rules endpoint
 * from the interface and direction. It then posts a JSON rule with Basic authentication and maps
 * the HTTP response code to a status value and audit rows.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

public class IMCiscoActions extends IMBlockAction
{

	/**
	 * Set as a side effect of checkPrerequisites and kept on the instance. A later call whose
	 * inputs lack firewallType reuses the last value found.
	 */
	String firewallType = "";

	@Override
	public JSONObject checkPrerequisites(JSONObject blockJson)
	{
		try
		{
			JSONArray inputDetails = blockJson.getJSONArray("inputDetails");

			for(int i = 0; i < inputDetails.length(); i++)
			{

				JSONObject attributeDetails = inputDetails.getJSONObject(i);

				if(attributeDetails != null)
				{
					String attribName = attributeDetails.optString("ATTRIB_NAME", "");
					// The match ignores case, and if several entries match, the last one wins.
					if(attribName.equalsIgnoreCase("firewallType"))
					{
						firewallType = attributeDetails.optString("VALUE", "");
					}

				}
			}

		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		boolean notificationNeeded = IMUtil.checkCredentials(firewallType);
		if(notificationNeeded)
		{

			prerequisiteObject = new JSONObject();
			try
			{
				// Uses the bundle that getBundle returns with no argument, not a creator-specific
				// one, and replaces the shared static rb.
				rb = I18N.getInstance().getBundle();
				prerequisiteObject.put("prerequisiteText", rb.getString("ads.incident_workflow.ciscoPrerequisiteText"));
				prerequisiteObject.put("helpUrl", rb.getString("ads.incident_workflow.cisco_help_url"));

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return prerequisiteObject;
		}
		// null tells the caller that no prerequisite note is needed.
		return null;
	}

	/* Adds an access rule to the firewall through its REST API */
	@Override
	protected void execute(HashMap inputs, Properties status)
	{
		HttpURLConnection conn = null;
		try
		{
			ADSURLConnection.trustAllCertificates();

			String firewallDevice = (String) inputs.get("deviceIP");
			String sourceDevice = (String) inputs.get("sourceIP");
			String destinatonDevice = (String) inputs.get("destinationIP");
			String service = (String) inputs.get("service");
			String interfaceUsed = (String) inputs.get("interface");
			boolean permit = Boolean.valueOf((String) inputs.get("permit"));
			String accessRule = (String) inputs.get("accessRule");
			String httpsPort = (String) inputs.get("httpsPort");
			String hostOs = (String) inputs.get("firewallType");

			Properties credentialDetails = new Properties();
			credentialDetails.setProperty("destinationDevice", firewallDevice);
			credentialDetails.setProperty("credentialType", hostOs);
			// Credentials are looked up by the firewall device and the firewallType input.
			Properties credentials = IMUtil.getCredentials(credentialDetails, false);
			String username = credentials.getProperty("USERNAME", "");
			String password = credentials.getProperty("PASSWORD", "");
			// Missing credentials are audited, but the request is still sent with whatever
			// username and password came back, which may be empty.
			if(username.isEmpty() || password.isEmpty())
			{
				addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
				addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
			}
			else if(credentials.get("isCommonCred") != null && (boolean) credentials.get("isCommonCred") == true && !username.equalsIgnoreCase(""))
			{
				addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));

			}
			String url = "";
			if(interfaceUsed.equalsIgnoreCase("-"))
			{
				url = "https://" + firewallDevice + ":" + httpsPort + "/api/access/global/rules";
			}
			else
			{
				url = "https://" + firewallDevice + ":" + httpsPort + "/api/access/" + (accessRule.equalsIgnoreCase("inbound") ? "in/" : "out/") + interfaceUsed + "/rules";
			}
			conn = ADSURLConnection.openADSURLConnection(url, 75000, "POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoOutput(true);
			conn.setRequestProperty("Accept", "application/json");

			String authString = username + ":" + password;
			// The header value is Base64 of username:password, with bytes taken in the platform
			// default charset.
			String authStringEnc = Base64.getEncoder().encodeToString(authString.getBytes());
			conn.setRequestProperty("Authorization", "Basic " + authStringEnc);

			JSONObject requestBody = new JSONObject();

			if(sourceDevice.equalsIgnoreCase("-"))
			{
				requestBody.put("sourceAddress", getRESTApiObject("AnyIPAddress", sourceDevice));
			}
			else
			{
				if(sourceDevice.contains("/") || sourceDevice.contains("\\"))
				{
					requestBody.put("sourceAddress", getRESTApiObject("IPv4Network", sourceDevice));
				}
				else
				{
					requestBody.put("sourceAddress", getRESTApiObject("IPv4Address", sourceDevice));
				}

			}

			if(destinatonDevice.equalsIgnoreCase("-"))
			{
				requestBody.put("destinationAddress", getRESTApiObject("AnyIPAddress", destinatonDevice));
			}
			else
			{
				if(destinatonDevice.contains("/") || destinatonDevice.contains("\\"))
				{
					requestBody.put("destinationAddress", getRESTApiObject("IPv4Network", destinatonDevice));
				}
				else
				{
					requestBody.put("destinationAddress", getRESTApiObject("IPv4Address", destinatonDevice));
				}
			}

			// The same service value fills both the source and the destination service.
			requestBody.put("sourceService", getRESTApiObject("NetworkProtocol", service));
			requestBody.put("destinationService", getRESTApiObject("NetworkProtocol", service));
			requestBody.put("permit", permit);
			requestBody.put("active", true);
			requestBody.put("position", 1);

			try (OutputStream os = conn.getOutputStream())
			{
				byte[] input = requestBody.toString().getBytes("utf-8");
				os.write(input, 0, input.length);
			}

			// On HTTP 400, only the first line of the error body is parsed as JSON, and the first
			// entry of its messages array decides the outcome. A code of duplicate counts as
			// success because the rule already exists. Any other code fails, and its level, code
			// and details go into the audit text.
			if(conn.getResponseCode() == 400)
			{
				if(conn.getErrorStream() != null)
				{
					BufferedReader br1 = new BufferedReader(new InputStreamReader((conn.getErrorStream())));
					String jsonObject = br1.readLine();
					JSONObject jsonObject1 = new JSONObject(jsonObject);
					JSONObject messages = ((JSONArray) jsonObject1.get("messages")).getJSONObject(0);
					if(messages.optString("code", "No Code").equalsIgnoreCase("duplicate"))
					{
						status.put("status", "true");
						addExecutionAudit(2, rb.getString("ads.incident_workflow.access_rule_already_present"));
						return;
					}
					else
					{
						status.put("status", "false");
						addExecutionAudit(3, rb.getString("ads.incident_workflow.failed") + " : Level->" + messages.optString("level", "No Level") + " code: " + messages.optString("code", "No Code") + " detials: " + messages.optString("details", "No details"));
						return;
					}
				}
				else
				{
					status.put("status", "false");
					addExecutionAudit(3, rb.getString("ListRemote.Failed"));
					return;
				}
			}
			else if(conn.getResponseCode() == 503)
			{
				status.put("status", "false");
				addExecutionAudit(3, rb.getString("ads.incident_workflow.rest_api_agent_not_installed"));
				return;
			}
			else if(conn.getResponseCode() == 401)
			{
				status.put("status", "false");
				addExecutionAudit(3, rb.getString("ela.report.Authentication_Failure"));
				return;
			}
			else if(conn.getResponseCode() == 500)
			{
				status.put("status", "false");
				addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[]
				{
					conn.getResponseCode() + " " + conn.getResponseMessage()
				}) + ". " + rb.getString("ads.incident_workflow.check_the_details"));
				return;
			}
			else if(conn.getResponseCode() != 200 && conn.getResponseCode() != 201 && conn.getResponseCode() != 202)
			{
				throw new RuntimeException("Failed : HTTP error code : " + conn.getResponseCode() + " " + conn.getResponseMessage());
			}

			// Success-body lines are joined without separators, and the result is embedded in the
			// success audit.
			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

			String output;
			String totalOutput = "";
			while((output = br.readLine()) != null)
			{
				totalOutput += output;
			}
			status.put("status", "true");

			addExecutionAudit(2, rb.getString("ads.incident_workflow.executed") + " " + totalOutput + " " + rb.getString("ads.incident_workflow.access_rule_added"));

		}
		catch(Exception e)
		{
			// Any exception, including a malformed 400 body or an unhandled status code, sets
			// status to false and writes two failure audits.
			status.put("status", "false");
			addExecutionAudit(3, rb.getString("ads.incident_workflow.failed") + " " + e.getMessage());

			addExecutionAudit(3, rb.getString("ads.incident_workflow.check_the_details"));
		}
		finally
		{
			// The connection is disconnected on every exit path, including the early returns.
			if(conn != null)
			{
				conn.disconnect();
			}
		}
	}

	/**
	 * Builds the kind/value pair used for addresses and services. A null value becomes the string
	 * "null" through String.valueOf.
	 */
	private static JSONObject getRESTApiObject(String key, String value) throws JSONException
	{
		JSONObject restApiObject = new JSONObject();
		restApiObject.put("kind", key);
		restApiObject.put("value", String.valueOf(value));
		return restApiObject;
	}
}
