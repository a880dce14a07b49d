/*
 * Adds an access rule to a firewall through its HTTPS REST interface as one block of an incident
 * workflow. checkPrerequisites stores the firewallType input in a field and passes it to
 * IMUtil.checkCredentials. When that check asks for a notice, it returns localized prerequisite
 * text and a help link; otherwise it returns null. execute looks up stored credentials for the
 * device and builds the rules URL from the interface and direction. It then posts a JSON rule with
 * Basic authentication and maps the HTTP status to the shared status property and audit rows.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

public class IMCiscoActions extends IMBlockAction {

     /**
      * Set by checkPrerequisites from the last input whose ATTRIB_NAME matches firewallType
      * ignoring case; it stays as it was when none matches, and that value still goes to the
      * credential check.
      */
     String firewallType="";
     
     @Override
     public JSONObject checkPrerequisites(JSONObject blockJson)
     {
        try
        {
            // A missing inputDetails array throws JSONException, which is only logged, so the
            // credential check below still runs.
            JSONArray inputDetails = blockJson.getJSONArray("inputDetails");
            for(int i=0; i<inputDetails.length(); i++)
            {
                JSONObject attributeDetails = inputDetails.getJSONObject(i);
                if (attributeDetails != null)
                {
                    String attribName = attributeDetails.optString("ATTRIB_NAME","");
                    if (attribName.equalsIgnoreCase("firewallType"))
                    {
                        firewallType = attributeDetails.optString("VALUE","");
                    }
                }
            }
        }
        catch(JSONException e)
        {
            logger.log(Level.SEVERE,e.getMessage(),e);                
        }
        // A true result means the user must be told about credentials; the returned object then
        // carries the text and help link, and null means no prerequisite is shown.
        boolean notificationNeeded = IMUtil.checkCredentials(firewallType);
        if(notificationNeeded)
        {
            prerequisiteObject = new JSONObject();
            try
            {
                // The bundle is loaded here because rb is otherwise set only by executeBlock,
                // which this method does not call; if a key is missing, the object is returned
                // with whatever was put before the failure.
                rb = I18N.getInstance().getBundle();
                prerequisiteObject.put("prerequisiteText",rb.getString("ads.incident_workflow.ciscoPrerequisiteText"));
                prerequisiteObject.put("helpUrl",rb.getString("ads.incident_workflow.cisco_help_url"));
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,e.getMessage(),e);        
            }
            return prerequisiteObject;
        }
        else
        {
            return null;
        }
    }
    
    @Override
    protected void execute(HashMap inputs, Properties status) {
         HttpURLConnection conn=null;
         try {
             
            // Each input passes through StrUtil.encodeURIComponent before it is placed in the URL
            // or the JSON body, so the comparisons with "-" below are made on the encoded values.
            String firewallDevice       = StrUtil.encodeURIComponent((String) inputs.get("deviceIP"));
            String sourceDevice         = StrUtil.encodeURIComponent((String) inputs.get("sourceIP"));
            String destinatonDevice     = StrUtil.encodeURIComponent((String) inputs.get("destinationIP"));
            String service              = StrUtil.encodeURIComponent((String) inputs.get("service"));
            String interfaceUsed        = StrUtil.encodeURIComponent((String) inputs.get("interface"));
            // permit is true only when the encoded text equals true ignoring case; anything else,
            // including a null or empty value, gives false.
            boolean permit              = Boolean.valueOf(StrUtil.encodeURIComponent((String) inputs.get("permit")));
            String accessRule           = StrUtil.encodeURIComponent((String) inputs.get("accessRule"));
            String httpsPort            = StrUtil.encodeURIComponent((String) inputs.get("httpsPort"));
            String hostOs               = StrUtil.encodeURIComponent((String) inputs.get("firewallType"));
            
            Properties credentialDetails = new Properties();
            credentialDetails.setProperty("destinationDevice",firewallDevice);
            credentialDetails.setProperty("credentialType",hostOs);
            // Credentials are looked up for the device with the firewallType input as the
            // credential type; a missing USERNAME or PASSWORD defaults to an empty string.
            Properties credentials = IMUtil.getCredentials(credentialDetails, false);
            String username="", password="";
            username = (String)credentials.getProperty("USERNAME", "");
            password = (String)credentials.getProperty("PASSWORD", "");      
            
            // Missing credentials do not stop the block: two audits are written, and the request
            // is still sent with an empty user or password in the Basic header.
            if( username.isEmpty() || password.isEmpty() )
            {
                addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                addExecutionAudit(2, rb.getString("ads.incident_workflow.could_not_get_cred_try_anyway"));
            }
            else if(credentials.get("isCommonCred")!=null &&(boolean)credentials.get("isCommonCred")&& !username.equalsIgnoreCase(""))
            {
                addExecutionAudit(2, rb.getString("ads.incident_workflow.executing_with_common_cred"));
            }
            
            String url="";
            if(interfaceUsed.equalsIgnoreCase("-"))
            {
                url = "https://" + firewallDevice + ":"+ httpsPort+"/api/access/global/rules";
            }
            else
            {
                url = "https://" + firewallDevice + ":"+ httpsPort+"/api/access/"+ (accessRule.equalsIgnoreCase("inbound")?"in/":"out/") +interfaceUsed+"/rules";
            }
            
            // Opens a POST connection through the product's connection helper with a 75000
            // timeout.
            conn = ADSURLConnection.openADSURLConnection(url, 75000, "POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept","application/json");
            // Basic authentication header: user:password encoded with Base64, using the platform
            // default charset of getBytes.
            String authString = username + ":" + password;
            Base64.Encoder base64Encoder = Base64.getEncoder();      
            String authStringEnc = base64Encoder.encodeToString(authString.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + authStringEnc);
            JSONObject requestBody = new JSONObject();

            // Each address is sent as a kind/value pair: "-" gives AnyIPAddress, a value
            // containing a slash or backslash gives IPv4Network, and anything else gives
            // IPv4Address.
            if(sourceDevice.equalsIgnoreCase("-")){
                requestBody.put("sourceAddress", getRESTApiObject("AnyIPAddress", sourceDevice));
            }
            else if(sourceDevice.contains("/")||sourceDevice.contains("\\"))
                requestBody.put("sourceAddress", getRESTApiObject("IPv4Network", sourceDevice));
            else
                requestBody.put("sourceAddress", getRESTApiObject("IPv4Address", sourceDevice));
            
            // For the destination, any is also accepted and turned into "-", so AnyIPAddress
            // carries the same value as it does for the source.
            if(destinatonDevice.equalsIgnoreCase("any")||destinatonDevice.equalsIgnoreCase("-"))
            {
                destinatonDevice = "-";
                requestBody.put("destinationAddress", getRESTApiObject("AnyIPAddress", destinatonDevice));
            }
            else if(destinatonDevice.contains("/")||destinatonDevice.contains("\\"))
                requestBody.put("destinationAddress", getRESTApiObject("IPv4Network", destinatonDevice));
            else
                requestBody.put("destinationAddress", getRESTApiObject("IPv4Address", destinatonDevice));
            
            // The same service value fills both the source and the destination service.
            requestBody.put("sourceService", getRESTApiObject("NetworkProtocol",service));
            requestBody.put("destinationService", getRESTApiObject("NetworkProtocol",service));
            requestBody.put("permit",permit);
            requestBody.put("active",true);
            // The rule is sent active, with position 1 and the permit flag read above.
            requestBody.put("position",1);
            
            // The body is written as UTF-8 and the stream is closed before getResponseCode, which
            // completes the request and reads the status.
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            // A 400 is read from the error stream; the first entry of its messages array decides
            // between success and failure.
            if (conn.getResponseCode() == 400) {
                if(conn.getErrorStream() != null)
                {
                    BufferedReader br1 = new BufferedReader(new InputStreamReader(
                    (conn.getErrorStream())));
                    // Only the first line is read and parsed as JSON; a parse failure or a missing
                    // messages array lands in the outer catch.
                    String jsonObject = br1.readLine();
                    JSONObject jsonObject1 =  new JSONObject(jsonObject);
                    JSONObject messages = ((JSONArray)jsonObject1.get("messages")).getJSONObject(0);
                    //here 400 with "code":"duplicate" denotes, policy is duplicate.
                    if (messages.optString("code","No Code").equalsIgnoreCase("duplicate")) {
                        // A duplicate rule counts as success, so an identical rule that already
                        // exists leaves status true.
                        status.put("status", "true");
                        addExecutionAudit(2,rb.getString("ads.incident_workflow.access_rule_already_present"));
                        return;
                    }
                    status.put("status", "false");
                    // The audit carries the level, code and details from the first message, with
                    // placeholders when any of them is absent.
                    addExecutionAudit(3,rb.getString("ads.incident_workflow.failed")+" : Level->"+messages.optString("level","No Level")+" code: "+messages.optString("code","No Code")+ " detials: "+messages.optString("details","No details"));
                    return;
                }
                // A 400 without an error stream has no details, so a generic failure is audited.
                status.put("status", "false");
                addExecutionAudit(3,rb.getString("ListRemote.Failed"));//bad request
                return;
            }
            else if (conn.getResponseCode() == 503) {status.put("status", "false"); addExecutionAudit(3, rb.getString("ads.incident_workflow.rest_api_agent_not_installed")); return; }
            else if (conn.getResponseCode() == 401) {status.put("status", "false"); addExecutionAudit(3, rb.getString("ela.report.Authentication_Failure")); return; }
            else if(conn.getResponseCode() == 500) {status.put("status", "false"); addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.error_code",new String[]{conn.getResponseCode() +" "+ conn.getResponseMessage()})+". "+rb.getString("ads.incident_workflow.check_the_details")); return; }
            else if (( conn.getResponseCode() != 200) && ( conn.getResponseCode() != 201) && ( conn.getResponseCode() != 202)) {
                // Any other code outside 200, 201 and 202 is thrown and turned into a failure
                // audit by the catch below.
                throw new RuntimeException("Failed : HTTP error code : "
                        + conn.getResponseCode() +" "+conn.getResponseMessage() );
            } else  {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            (conn.getInputStream())));

                    String output;
                    String totalOutput="";

                    // All response lines are joined without separators and placed in the success
                    // audit.
                    while ((output = br.readLine()) != null) {
                       totalOutput+=output;
                    }
                    status.put("status", "true");
                    addExecutionAudit(2,rb.getString("ads.incident_workflow.executed")+" "+totalOutput+" "+rb.getString("ads.incident_workflow.access_rule_added"));
               }


       } catch (Exception e) {
            // Any failure, including JSON, I/O or the thrown status error, sets status false and
            // adds two audits.
            status.put("status", "false");
            addExecutionAudit(3,rb.getString("ads.incident_workflow.failed")+" "+e.getMessage());
            addExecutionAudit(3,rb.getString("ads.incident_workflow.check_the_details"));
       } finally {
          // The connection is released on every path, including the early returns.
          if (conn != null) {
             conn.disconnect();
          }
         }
     }
    
    private static JSONObject getRESTApiObject(String key, String value) throws JSONException{
        return new JSONObject("{\"kind\":\""+key+"\",\"value\":\""+value+"\"}");
    }
}
