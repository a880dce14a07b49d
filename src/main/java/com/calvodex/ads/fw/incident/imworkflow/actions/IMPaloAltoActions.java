/*
 * Adds a security rule to a firewall device through its XML API over HTTP or HTTPS, then commits
 * the configuration. execute resolves credentials into a Basic authorization header, creates
 * address objects for the source and destination unless they are "any", sets the rule that refers
 * to them, and commits. Each step runs only if the previous one succeeded, and the first failure
 * sets status false and stops. Every request goes through handleResponseCode, which parses the
 * device's XML reply and writes the audit for that step. checkPrerequisites is separate: it
 * returns setup guidance text when the credential check for the configured firewall type calls for
 * it.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.adventnet.iam.security.SecurityUtil;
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

import java.util.Base64;

public class IMPaloAltoActions extends IMBlockAction
{

    @Override
    public JSONObject checkPrerequisites(JSONObject blockJson)
    {
        String firewallType = "";

        try
        {
            JSONArray inputDetails = blockJson.getJSONArray("inputDetails"); //NO I18N

            // Scans every input detail; the attribute named firewallType, matched ignoring case,
            // supplies the type, and if it appears more than once the last one wins. A JSON error
            // stops the scan and leaves the type as found so far, or empty if not yet found, and
            // the credential check still runs.
            for (int i = 0; i < inputDetails.length(); i++)
            {
                JSONObject attributeDetails = null;
                String attribName = "";

                attributeDetails = inputDetails.getJSONObject(i);
                
                if (attributeDetails == null)
                {
                    continue;
                }

                attribName = attributeDetails.optString("ATTRIB_NAME", ""); //NO I18N

                if (attribName.equalsIgnoreCase("firewallType")) //NO I18N
                {
                    firewallType = attributeDetails.optString("VALUE", ""); //NO I18N
                }

            }

        }
        catch (JSONException e)
        {
            logger.log(Level.SEVERE,e.getMessage(), e); //NO I18N
        }

        // When IMUtil.checkCredentials returns true for this type, a prerequisite object with the
        // localized text and help link is returned; otherwise the method returns null.
        boolean notificationNeeded = IMUtil.checkCredentials(firewallType);

        if (notificationNeeded)
        {
            prerequisiteObject = new JSONObject();
            try
            {
                // Reloads the inherited bundle before reading the two texts; if this fails, the
                // error is logged and the object is returned with whatever entries were put before
                // the failure.
                rb = I18N.getInstance().getBundle();
                prerequisiteObject.put("prerequisiteText",        //NO I18N
                        rb.getString("ads.incident_workflow.restApiPrerequisiteText"));

                prerequisiteObject.put("helpUrl", rb.getString("ads.incident_workflow.paloAlto_help_url")); //NO I18N

            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE,e.getMessage(), e);
            }

            return prerequisiteObject;
        }

        return null;

    }
    
    /**
     * Turns one API response into an audit entry and a success flag. A 200 reply is read whole and
     * parsed as XML, and the outcome comes from the code attribute of the first response element,
     * not from the HTTP status: codes 19 and 20 mean success, while 403, 400, 14 to 16 and
     * anything else map to different failure audits. For any other HTTP status, the error body is
     * audited when present and the status is not 406, followed by the status code and message. A
     * null objectName selects the commit success message instead of the object-added one.
     */
    private  boolean handleResponseCode(HttpURLConnection connection,String objectName,String address_object) throws IOException, ParserConfigurationException, SAXException{
    	Integer responseCode = connection.getResponseCode();
    	
        if( responseCode.intValue() == 200){
        	BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        	String totalOutput = "";
        	String output;
            // Lines are joined without their line breaks before parsing.
            while ((output = br.readLine()) != null)
            {
                totalOutput = totalOutput + output;
            }
            logger.log(Level.INFO,"Response received => "+totalOutput); //NO I18N
            DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(totalOutput)));
            // A reply without a response element leaves element null, so the next call throws
            // NullPointerException; every caller catches it and audits the message.
            Element element = (Element) doc.getElementsByTagName("response").item(0);
            String status = element.getAttribute("status");
            // getAttribute returns an empty string when the attribute is missing, which falls
            // through to the unknown_error branch together with the element's text.
            String code = element.getAttribute("code");
            // codes 19 and 20 are treated as success
            if (code.equalsIgnoreCase("19") || code.equalsIgnoreCase("20"))
            {
            	// On success the msg element's text goes into the audit; address_object and
            	// objectName name the item in the object-added message.
            	String message = element.getElementsByTagName("msg").item(0).getTextContent();
                if(objectName!=null){
                    addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.object_added_successfull",new String[]{address_object,objectName,status,message}));
                }
                else{
                    addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.commit_message",new String[]{status,message}));
                }
                return true;
            }
            else if (code.equalsIgnoreCase("403"))
            {
                addExecutionAudit(3, rb.getString("ads.incident_workflow.report.Authorization_failed")+":"+rb.getString("ads.incident_workflow.statuscode.displaytext.invalidcredentials"));
                return false;
            }
            else if (code.equalsIgnoreCase("400"))
            {
            	addExecutionAudit(3, rb.getString("ads.incident_workflow.report.HTTP_Bad_Request"));
            } 
            else if(code.equalsIgnoreCase("14") || code.equalsIgnoreCase("15") || code.equalsIgnoreCase("16")) //NO I18N
            {
            	addExecutionAudit(3, rb.getString("ads.incident_workflow.user_permission_not_enough"));
            }
            else
            {
                addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.unknown_error", new String[]{code,element.getTextContent()}));
            }
            return false;
        }
        else if (connection.getErrorStream() != null && !(responseCode.intValue() == 406)){
        	BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
        	String jsonObject = br.readLine();
        	if (jsonObject != null) {
        		try {
        			JSONObject jsonObject1 = new JSONObject(jsonObject);
        			addExecutionAudit(3, jsonObject1.toString());
        		} catch (JSONException e) {
        			addExecutionAudit(3, jsonObject);
        		}
        	}
        }  
        // Reached for every non-200 reply, after any error body audit, so a failed request leaves
        // at least this entry naming the HTTP status and message.
        addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code", new String[]{(connection.getResponseCode() + " " + connection.getResponseMessage())})  +". "+  rb.getString("ads.incident_workflow.check_the_details"));
        return false;
    }
    
    
    
    /**
     * Sends the commit command as a POST with the same Basic header as the other requests; it
     * passes a null objectName, so a success is audited with the commit message.
     */
    private boolean commitFirewallChanges(String protocol,String port,String firewallDevice,String authStringEnc){
    	String addAddressUrl =  protocol+"://"+firewallDevice + ":" + port+"/api/?type=commit&cmd=<commit></commit>";
        HttpURLConnection connection = null;
        logger.log(Level.INFO,"Commiting Firewall Changes. Url Formed => "+addAddressUrl); //NO I18N
        try
        {
            connection = ADSURLConnection.openADSURLConnection(addAddressUrl, Integer.valueOf(75000), "POST"); //NO I18N
            connection.setDoOutput(true);
            connection.setRequestProperty ("Authorization", "Basic " + authStringEnc); //NO I18N
            return handleResponseCode(connection, null, "Commit Action");
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "", ex); //NO I18N
            String message = ex.getMessage();

            if (message == null)
            {
                message = ex.toString();
            }
            // Connection and parse failures end here; the exception message, or its toString form
            // when the message is null, is used as the bundle key for the audit, and the method
            // returns false.
            addExecutionAudit(3,rb.getString(message));
        }
        return false;
    }
    
    /**
     * Sets a whole security rule entry named accessRuleName: source and destination members are
     * the address object names or "any", service and application are fixed to any, and action,
     * zones and rule type come from the caller. The rule XML goes into the element query parameter
     * as built; the variable values inside it were URL-encoded by execute.
     */
    private boolean addFirewallAddress(String protocol,String port,String firewallAddress,String authStringEnc,
    		String srcDeviceName,String destDeviceName,String accessRuleName,String permit,String srcZone,String destZone,String type){
        
        // The vsys entry in this path has no name predicate, unlike the address object path, which
        // targets vsys1.
        String xPath  = "/config/devices/entry/vsys/entry/rulebase/security/rules/entry[@name='" + accessRuleName + "']";
        
        String element =    "<source><member>" + srcDeviceName + "</member></source>"
                            + "<destination><member>" + destDeviceName + "</member></destination>"
                            + "<action>" + permit + "</action>"
                            + "<from><member>" + srcZone + "</member></from>"
                            + "<to><member>" + destZone + "</member></to>"
                            + "<service><member>any</member></service>"
                            + "<application><member>any</member></application>"
                            + "<rule-type>" + type + "</rule-type>";
        
        String addAddressUrl =  protocol+"://"+firewallAddress + ":" + port+"/api/?type=config&action=set&xpath=" + xPath + "&element="+ element;
        HttpURLConnection connection = null;
        logger.log(Level.INFO,"Adding Firewall Address. Url Formed => "+addAddressUrl); //NO I18N
        try
        {
            connection = ADSURLConnection.openADSURLConnection(addAddressUrl, Integer.valueOf(75000), "POST"); //NO I18N
            connection.setDoOutput(true);
            connection.setRequestProperty ("Authorization", "Basic " + authStringEnc); //NO I18N
            return handleResponseCode(connection, accessRuleName, "Firewall Access Rule");
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "", ex); //NO I18N
            String message = ex.getMessage();

            if (message == null)
            {
                message = ex.toString();
            }
            addExecutionAudit(3,rb.getString(message));
        }
        return false;
    }
    /**
     * Sets an address object named objectName in vsys1 whose ip-netmask is the given address, so
     * the rule can refer to the host by that name.
     */
    private boolean addSourceToMemberObject(String protocol,String port,String firewallAddress,String ipAddress,String objectName,String authStringEnc){
    	String xPath  = "/config/devices/entry/vsys/entry[@name='vsys1']/address/entry[@name='" + objectName + "']";
        String ipNetmaskXML = "<ip-netmask>" + ipAddress + "</ip-netmask>";
        
        String addAddressUrl =  protocol+"://"+firewallAddress + ":" + port+"/api?type=config&action=set&xpath=" + xPath + "&element="+ ipNetmaskXML;
        logger.log(Level.INFO,"Adding address object. URL Formed=> "+addAddressUrl); //NO I18N
        HttpURLConnection connection = null;
        try
        {
            connection = ADSURLConnection.openADSURLConnection(addAddressUrl, Integer.valueOf(75000), "POST"); //NO I18N
            connection.setDoOutput(true);
            connection.setRequestProperty ("Authorization", "Basic " + authStringEnc); //NO I18N
            return handleResponseCode(connection, objectName, "address object"); 
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "", ex); //NO I18N
            String message = ex.getMessage();

            if (message == null)
            {
                message = ex.toString();
            }
            addExecutionAudit(3,rb.getString(message));
        }
        return false;
    }
    

    @Override
    protected void execute(HashMap inputs, Properties status)
    {
        // Each value is passed through StrUtil.encodeURIComponent because it is embedded in
        // request URLs, so the checks below compare the encoded text; protocol and port are used
        // as given.
        String firewallDevice = StrUtil.encodeURIComponent((String) inputs.get("deviceIP"));
        String sourceDevice = StrUtil.encodeURIComponent((String) inputs.get("sourceIP"));
        String destinatonDevice = StrUtil.encodeURIComponent((String) inputs.get("destinationIP"));
        String srcZone = StrUtil.encodeURIComponent((String) inputs.get("sourceZone"));
        String destZone = StrUtil.encodeURIComponent((String) inputs.get("destZone"));
        String permit = StrUtil.encodeURIComponent((String) inputs.get("permit"));
        String type = StrUtil.encodeURIComponent((String) inputs.get("type"));
        String firewallType = StrUtil.encodeURIComponent((String) inputs.get("firewallType")); //NO I18N
        logger.log(Level.INFO,"PaloAlto RESTAPI Webhook triggered"); //NO I18N
        // Stops only when both hosts are "-"; a single "-" goes on and is sent as an address
        // value.
        if(sourceDevice.equalsIgnoreCase("-") && destinatonDevice.equalsIgnoreCase("-")){ //NO I18N
        	addExecutionAudit(3, rb.getString("ads.incident_workflow.source_dest_empty"));
        	logger.log(Level.INFO,"Source and Destination Hosts details not available"); //NO I18N
        	status.put("status", "false"); //NO I18N
        	return;
        }
        
        
        String protocol = (String) inputs.get("protocol");
        String Port = (String) inputs.get("port");
        
        Properties credentialDetails = new Properties();
        credentialDetails.setProperty("destinationDevice", firewallDevice); //NO I18N
        credentialDetails.setProperty("credentialType", firewallType); //NO I18N
        
        Properties credentials = null;
        try
        {
            // Credentials are looked up by device address and firewall type; any exception ends
            // the action with status false and the exception message in the audit.
            credentials = IMUtil.getCredentials(credentialDetails, false);
        }
        catch (Exception e)
        {
            status.put("status", "false"); //NO I18N
            addExecutionAudit(3, rb.getString("ads.incident_workflow.failed_to_obtain_creds")+" "+ e.getMessage());
            return;
        }
        
        String userName = credentials.getProperty("USERNAME", "");
        String password = credentials.getProperty("PASSWORD", "");

        // Missing credentials do not stop the action: two audits note it, and the requests go on
        // with an empty user name or password in the header.
        if (userName.equalsIgnoreCase("")  || password.equalsIgnoreCase(""))
        {
            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
            addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
        }
        else
        {
            // Adds an audit when the credentials carry a true isCommonCred flag.
            if (credentials.get("isCommonCred") != null && (Boolean) credentials.get("isCommonCred") && !userName.equalsIgnoreCase(""))
            {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
            }
        }

        String authString = userName + ":" + password; //NO I18N
        // Basic authentication sends the base64 form of "user:password"; getBytes uses the
        // platform default charset.
        String authStringEnc = Base64.getEncoder().encodeToString(authString.getBytes());
        String sourceDeviceName = "any";  //NO I18N
        String destDeviceName = "any";  //NO I18N
        // One millisecond timestamp is the suffix for both address objects and the rule, so for a
        // timestamp T one run creates ME_Alert_Source_T, ME_Alert_Destination_T and
        // MEAccessRule_T.
        String addedTime = String.valueOf(System.currentTimeMillis());
       
        
        // A host given as "any" is used directly as the rule member, and no address object is
        // created for it.
        if(!sourceDevice.equalsIgnoreCase("any")){
        sourceDeviceName = "ME_Alert_Source_" + addedTime; //NO I18N
        // The empty if body lets a successful call fall through; a failure, already audited inside
        // the call, sets status false and returns before the rule is set.
        if(addSourceToMemberObject(protocol, Port, firewallDevice, sourceDevice, sourceDeviceName, authStringEnc));
        else{
            status.put("status", "false");
            return;
        }
            
        }
        
        if(!destinatonDevice.equalsIgnoreCase("any")){
        destDeviceName = "ME_Alert_Destination_" + addedTime; //NO I18N
        // If this fails, the source object created above is left on the device, since nothing here
        // removes it.
        if(addSourceToMemberObject(protocol, Port, firewallDevice, destinatonDevice, destDeviceName, authStringEnc));
        else{
            status.put("status", "false");
            return;
        }
        }
        
        String accessRuleName = "MEAccessRule_" + addedTime; //NO I18N
        // The rule is set only after both objects exist, and the commit runs only after the rule
        // is set, so status true and the executed audit come only from a successful commit.
        if(addFirewallAddress(protocol, Port, firewallDevice, authStringEnc, sourceDeviceName,
        		destDeviceName, accessRuleName, permit, srcZone, destZone, type)){
            // If the commit fails, status is set to false; the details are audited inside the call.
            if(commitFirewallChanges(protocol, Port, firewallDevice, authStringEnc)){
            	status.put("status", "true"); //NO I18N
            	addExecutionAudit(2, rb.getString("ads.incident_workflow.executed")+rb.getString("ads.incident_workflow.access_rule_added"));
            }
            else{
                status.put("status", "false");
            }
        }
        else{
            status.put("status", "false");
        }
        
    }

}
