/*
 * Creates a traffic rule on a firewall through its XML API controller, and reports what the device
 * answers to the workflow audit trail. execute reads and URI-encodes the block inputs and looks up
 * credentials. It then registers the source and destination addresses as named IPHost objects with
 * addAddressToIPHostGroup, and finally adds a rule that refers to them with addFirewallAccessRule.
 * Both senders post a multipart form with one reqxml field to the same endpoint and pass the
 * connection to handleResponseCode, which parses the XML reply and records success or failure.
 * checkPrerequisites stands apart: it returns help text when IMUtil.checkCredentials reports that
 * notification is needed.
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
 * Workflow block action whose execute fills the status property "status" with "true" or "false"
 * and records each step with addExecutionAudit.
 */
public class IMSophosXGActions extends IMBlockAction
{
    /**
     *
     * @param  blockJson Incident block details
     * @return prerequisiteObject List of Prerequisites for the IncidentBlock.
     */
    @Override
    public JSONObject checkPrerequisites(JSONObject blockJson)
    {
        // Stays empty when no inputDetails entry is named firewallType; if several match,
        // case-insensitively, the last one wins.
        String firewallType = "";
        try
        {
            // getJSONArray throws when the key is missing, so a block without inputDetails is
            // logged and checked with an empty firewallType.
            JSONArray inputDetails=blockJson.getJSONArray("inputDetails");
            for(int i=0;i<inputDetails.length();i++)
            {
                JSONObject attributeDetails=inputDetails.getJSONObject(i);
                if(attributeDetails!=null)
                {
                    String attribName=attributeDetails.optString("ATTRIB_NAME","");
                    if(attribName.equalsIgnoreCase("firewallType"))
                    {
                        firewallType=attributeDetails.optString("VALUE","");
                    }
                }
            }
        }
        catch(JSONException e)
        {
            logger.log(Level.SEVERE,e.getMessage(), e);
        }
        // A true result yields a JSON object with prerequisiteText and helpUrl, and false yields
        // null, which callers read as no prerequisite.
        boolean notificationNeeded = IMUtil.checkCredentials(firewallType);
        if(notificationNeeded)
        {
            prerequisiteObject = new JSONObject();
            try
            {
                // Loads the bundle into rb, which the other methods also use for audit text; if a
                // lookup fails, the partly filled object is still returned.
                rb=I18N.getInstance().getBundle();
                prerequisiteObject.put("prerequisiteText",rb.getString("ads.incident_workflow.restApiPrerequisiteText"));
                prerequisiteObject.put("helpUrl",rb.getString("ads.incident_workflow.sophosXG_help_url"));
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,e.getMessage(), e);
            }
            return prerequisiteObject;
        }
        else{
            return null;
        }
    }

    private boolean handleResponseCode(HttpURLConnection connection,String address_object, String objectName) throws IOException, ParserConfigurationException, SAXException {
        // Reading the response code sends the request that the callers wrote, so everything after
        // this line acts on the device's reply.
        Integer responseCode  = connection.getResponseCode();
        if(responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String output;
            // readLine drops line breaks, so a multi-line XML reply is joined into one string
            // before parsing.
            String totalOutput = "";
            while ((output = br.readLine()) != null) {
                totalOutput += output;
            }
            logger.log(Level.INFO, "Response received => " + totalOutput);
            DocumentBuilder builder = CommonUtil.getSecurityDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(totalOutput)));
            Element element = doc.getDocumentElement();
            // A reply without a Login element is treated as a failure, and the whole document text
            // is audited as the response.
            Element loginElement = (Element) element.getElementsByTagName("Login").item(0);
            if(loginElement == null)
            {
                addExecutionAudit(3,rb.handleGetObject("ads.incident_workflow.failed")+"."+rb.handleGetObject("ads.incident_workflow.response",new String[]{element.getTextContent().trim()}));
                return false;
            }
            String authResponse = loginElement.getTextContent().trim();
            if (authResponse.equalsIgnoreCase("Authentication Successful")) {
                // address_object is the element the caller created ("IPHost" or "FirewallRule"),
                // and only its first Status child is read. If the reply lacks that element, the
                // resulting exception reaches the caller's catch block.
                Element ipHost = (Element) element.getElementsByTagName(address_object).item(0);
                Element status = (Element) ipHost.getElementsByTagName("Status").item(0);
                String statusCode = status.getAttribute("code");
                String statusText = ipHost.getElementsByTagName("Status").item(0).getTextContent().trim();
                if (statusCode.equalsIgnoreCase("200")) {
                    // The bundle key is built from the lowercased element name: "FirewallRule"
                    // gives ads.incident_workflow.firewallrule_added_status, filled with the
                    // object name and status text.
                    addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow."+address_object.toLowerCase()+"_added_status", new String[]{objectName, statusText}));
                    return true;
                } else {
                    addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.object_add_failed", new String[]{statusCode, statusText, objectName}));
                    return false;
                }
            } else {
                addExecutionAudit(3, authResponse);
                return false;
            }
        }else
        {
            // For a non-200 HTTP code, the first error-body line, if any, is audited before the
            // generic error-code message that is always added.
            if(connection.getErrorStream()!=null)
            {
                BufferedReader br1 = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                // Only the first line of the error body is read; a line that is not a JSON object
                // is audited as it is.
                String jsonObject=br1.readLine();
                if(jsonObject!=null)
                {
                    try
                    {
                        addExecutionAudit(3,new JSONObject(jsonObject).toString());
                    }
                    catch(JSONException e)
                    {
                        addExecutionAudit(3,jsonObject);
                    }
                }
            }
            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[]{connection.getResponseCode()+" "+connection.getResponseMessage()})+". "+rb.getString("ads.incident_workflow.check_the_details"));
            return false;
        }
    }

    // Escapes XML special characters so credential values cannot alter the request document
    private static String escapeXml(String value) {
        // A null value stays null, and StringBuilder.append then writes the text "null" into the
        // request.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so that the entities produced by the later replacements
        // are not escaped again; for example, "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Builds a Set request for an enabled IPv4 network rule placed at the top of the rule list,
     * with logging disabled. The caller's action text goes into the Action element, and login
     * credentials follow in the same request.
     */
    private boolean addFirewallAccessRule(String protocol, String port, String firewallDevice, String sourceDeviceName, String destinationDeviceName, String userName, String password, boolean isEncrypted, String firewallRuleName, String action) {
        StringBuilder requestBody = new StringBuilder();
        requestBody.append("<Request>");
        requestBody.append("<Set><FirewallRule><Name>").append(firewallRuleName).append("</Name><IPFamily>IPv4</IPFamily><Status>Enable</Status><Position>Top</Position>");
        requestBody.append("<PolicyType>Network</PolicyType><NetworkPolicy><Action>").append(action).append("</Action><LogTraffic>Disable</LogTraffic><SkipLocalDestined>Disable</SkipLocalDestined>");
        // A side given as "any", in any letter case, gets no Networks element at all, so the rule
        // is not restricted on that side.
        if(!sourceDeviceName.equalsIgnoreCase("any")) {
            requestBody.append("<SourceNetworks><Network>").append(sourceDeviceName).append("</Network></SourceNetworks>");
        }
        if(!destinationDeviceName.equalsIgnoreCase("any")) {
            requestBody.append("<DestinationNetworks><Network>").append(destinationDeviceName).append("</Network></DestinationNetworks>");
        }
        requestBody.append("</NetworkPolicy></FirewallRule></Set>");
        requestBody.append("<Login><Username>").append(escapeXml(userName)).append("</Username>");
        // When the password is already encrypted, the passwordform attribute is set to "encrypt";
        // otherwise a plain Password element is sent.
        if(isEncrypted) {
            requestBody.append("<Password passwordform=\"encrypt\">").append(escapeXml(password)).append("</Password>");
        } else {
            requestBody.append("<Password>").append(escapeXml(password)).append("</Password>");
        }
        requestBody.append("</Login></Request>");
        HttpURLConnection connection = null;
        try {
            String url =protocol+"://"+firewallDevice+":"+port+"/webconsole/APIController";
            connection = ADSURLConnection.openADSURLConnection(url,Integer.valueOf(75000), "POST");
            // The header's boundary must match the one used in formData. Each part starts with
            // "--" plus the boundary, and the closing delimiter adds a trailing "--".
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---Boundary");
            connection.setDoOutput(true);
            String boundary = "---Boundary";
            String formData = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"reqxml\"\r\n\r\n" + requestBody + "\r\n--" + boundary + "--";
            // Closing the stream finishes the body before handleResponseCode reads the reply.
            try (OutputStream os = connection.getOutputStream()) {
                os.write(formData.getBytes("UTF-8"));
            }

            // Every Password element, with any attributes, is replaced by a masked copy before
            // logging. The lazy match stops at the first closing tag, so the username stays
            // visible. Logging happens after the body is sent.
            String safeRequestBody = requestBody.toString().replaceAll("(?i)<Password[^>]*>.*?</Password>", "<Password>****</Password>");
            logger.log(Level.INFO, "Adding Firewall Rule. URL: " + url + " | Request Body: " + safeRequestBody);

            return handleResponseCode(connection,"FirewallRule", firewallRuleName);

        } catch (Exception ex ) {
            logger.log(Level.INFO, "Exception while adding firewall rule", ex);
            // The message, or toString when the exception has none, is looked up as a bundle key
            // and audited at level 3, the level this class uses for failures.
            String message=ex.getMessage()==null?ex.toString():ex.getMessage();
            addExecutionAudit(3,rb.getString(message));
            return false;
        }
    }

    /**
     * Sends a Set request for one IPHost of type IP with a single IPv4 address under the given
     * name. Unlike the rule sender, it logs the masked body before connecting.
     */
    private boolean addAddressToIPHostGroup(String protocol,String port, String firewallDevice,String deviceIp, String userName, String password, boolean isEncoded, String addressObjectName) {
        StringBuilder requestBody = new StringBuilder();

        requestBody.append("<Request>");
        requestBody.append("<Set>");
        requestBody.append("<IPHost>");
        requestBody.append("<Name>").append(addressObjectName).append("</Name>");
        requestBody.append("<IPFamily>IPv4</IPFamily>");
        requestBody.append("<HostType>IP</HostType>");
        requestBody.append("<IPAddress>").append(deviceIp).append("</IPAddress>");
        requestBody.append("</IPHost></Set>");
        requestBody.append("<Login><Username>").append(escapeXml(userName)).append("</Username>");
        if(isEncoded) {
            requestBody.append("<Password passwordform=\"encrypt\">").append(escapeXml(password)).append("</Password>");
        } else {
            requestBody.append("<Password>").append(escapeXml(password)).append("</Password>");
        }
        requestBody.append("</Login></Request>");

        String url = protocol + "://" + firewallDevice + ":" + port + "/webconsole/APIController";
        // Uses the same masking pattern as the rule request, so any password form is hidden in the
        // log line.
        String safeRequestBody = requestBody.toString().replaceAll("(?i)<Password[^>]*>.*?</Password>", "<Password>****</Password>");
        logger.log(Level.INFO, "Adding Address to IP Host Group. URL: " + url + " | Request Body: " + safeRequestBody);

        HttpURLConnection connection = null;
        try {
            connection = ADSURLConnection.openADSURLConnection(url, Integer.valueOf(75000), "POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---Boundary");
            connection.setDoOutput(true);
            String boundary = "---Boundary";
            String formData = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"reqxml\"\r\n\r\n" + requestBody + "\r\n--" + boundary + "--";
            try (OutputStream os = connection.getOutputStream()) {
                os.write(formData.getBytes("UTF-8"));
            }

            // "IPHost" tells handleResponseCode which reply element carries the Status for this
            // object.
            return handleResponseCode(connection,"IPHost",addressObjectName);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while adding address to IP host group", ex);
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            addExecutionAudit(3,rb.getString(message));
            return false;
        }
    }


    /**
     *
     * @param inputs Input details for the IncidentBlock.
     * @param status Execution status of the Block.
     */
    @Override
    protected void execute(HashMap inputs, Properties status)
    {
        // Every device-facing input except firewallType is URI-component-encoded before it is
        // placed in URLs and XML.
        String firewallDevice=StrUtil.encodeURIComponent((String)inputs.get("deviceIP"));
        String sourceDevice=StrUtil.encodeURIComponent((String) inputs.get("sourceIP"));
        String destinatonDevice=StrUtil.encodeURIComponent((String) inputs.get("destinationIP"));
        String protocol=StrUtil.encodeURIComponent((String) inputs.get("protocol"));
        String Port=StrUtil.encodeURIComponent((String) inputs.get("port"));
        String permit=StrUtil.encodeURIComponent((String) inputs.get("permit"));
        // Boolean.valueOf gives true only for the text "true", ignoring case; any other text means
        // the password is sent without the encrypt attribute.
        Boolean isEncrypted=Boolean.valueOf(StrUtil.encodeURIComponent((String) inputs.get("isPWEncrypted")));
        String firewallType=(String) inputs.get("firewallType");

        //Getting credentials for the firewall
        Properties credentialDetails=new Properties();
        credentialDetails.setProperty("destinationDevice",firewallDevice);
        credentialDetails.setProperty("credentialType",firewallType);
        Properties credentials = null;
        try
        {
            // Any failure to fetch credentials ends the block with status "false" and an audit
            // entry that carries the exception message.
            credentials = IMUtil.getCredentials(credentialDetails, false);
        }
        catch (Exception e)
        {
            status.put("status", "false");
            addExecutionAudit(3,rb.getString("ads.incident_workflow.failed_to_obtain_creds") +" "+ e.getMessage());
            return;
        }

        String userName = credentials.getProperty("USERNAME", "");
        String password = credentials.getProperty("PASSWORD", "");

        // Missing credentials do not stop execution: a failure and a warning are audited, and the
        // requests go out with empty values.
        if(userName.equalsIgnoreCase("") || password.equalsIgnoreCase("")) {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
            addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
        } else {
            if(credentials.get("isCommonCred") != null && (Boolean) credentials.get("isCommonCred") && !userName.equalsIgnoreCase("")) {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
            }
        }

        //if both source and destination hosts have any
        if(sourceDevice.equalsIgnoreCase("any") && destinatonDevice.equalsIgnoreCase("any"))
        {
            // The check happens before any device call, so a block with both sides set to "any"
            // creates nothing on the firewall.
            addExecutionAudit(3,rb.getString("ads.incident_workflow.source_dest_empty"));
            logger.log(Level.INFO,"Source and Destination Hosts details not available");
            status.put("status","false");
            return;
        }
        String sourceDeviceName="any";
        String destDeviceName="any";
        // One timestamp is shared by every name created in this run: with addedTime 123, the names
        // are ME_Alert_Source_123, ME_Alert_Destination_123 and ME_Alert_Access_Rule_123.
        String addedTime=String.valueOf(System.currentTimeMillis());
        if(!sourceDevice.equalsIgnoreCase("any"))
        {
            sourceDeviceName="ME_Alert_Source_"+addedTime;
            // The source host is created before the destination host. A failure returns at once,
            // and no object already created on the device is removed.
            if(!addAddressToIPHostGroup(protocol,Port,firewallDevice,sourceDevice,userName,password,isEncrypted,sourceDeviceName))
            {
                status.put("status","false");
                return;
            }
        }
        if(!destinatonDevice.equalsIgnoreCase("any"))
        {
            destDeviceName="ME_Alert_Destination_"+addedTime;
            // The destination object is created only after the source step has succeeded or been
            // skipped for "any".
            if(!addAddressToIPHostGroup(protocol,Port,firewallDevice,destinatonDevice,userName,password,isEncrypted,destDeviceName))
            {
                status.put("status","false");
                return;
            }
        }
        //add firewall rule
        String firewallRuleName="ME_Alert_Access_Rule_"+addedTime;
        // permit becomes the rule's Action, and a side still set to "any" is passed through so
        // that side is left open.
        if(addFirewallAccessRule(protocol,Port,firewallDevice,sourceDeviceName,destDeviceName,userName,password,isEncrypted,firewallRuleName,permit))
        {
            // "true" is set only when the rule itself was created, after any needed host objects.
            status.put("status","true");
        }
        else
        {
            status.put("status","false");
        }

    }
}
