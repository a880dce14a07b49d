/*
 * Sends directory-management actions to an integrated product's REST API for workflow blocks and
 * turns each reply into an audit entry. A static initializer loads the block category id, the REST
 * token credential and the resource bundle once, and updateIntegrationDetails can later swap the
 * credential. A block first calls getUserDomainNames to resolve user and domain, then execute.
 * execute calls getAPIResponse to build the URL, send the token and reduce the reply to a code and
 * message. It then calls handleResponse, which maps that code to execution status 2 (success) or 3
 * (failure) with a localized text from getAuditMessage. checkPrerequisites reads the cached
 * integration flag through isProductIntegrated so a block can say what is missing before it runs.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions.admp;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.IMWorkflowRESTTokenCredentials;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.incident.imworkflow.IMCacheManager;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMADMPUtil {

    static public Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Shared by every message lookup in this class; it is assigned last in the static block, so it
     * stays null if any earlier step there throws.
     */
    public static ADSResourceBundle rb;
    /**
     * Id of the cached block category for these actions, used as the key for reading and updating
     * the integration flag.
     */
    private static Long blockCategory;

    static {
        // Each step needs the cache and credential services when the class loads; a failure is
        // only logged and leaves the fields after it unset.
        try {
            blockCategory = IMCacheManager.getInstance().getBlockCategoryId("ads.incident_workflow.admp");
            // The credential id is looked up by the integration's display name, then loaded from
            // the credential store and cast to the REST token type.
            Long authCredentialId = IMUtil.getAuthCredentialId("CalvoDex ADManager Plus");
            credential = (IMWorkflowRESTTokenCredentials) CredentialHandler.getCredential(authCredentialId);
            rb = I18N.getInstance().getBundle();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Having no initializer, this field keeps the value the static block above assigned to it;
     * only updateIntegrationDetails replaces it.
     */
    private static IMWorkflowRESTTokenCredentials credential;

    /**
     * Reads IS_INTEGRATED from the INTEGRATION_DETAILS object of the cached category; the cast
     * expects the stored value to be a Boolean.
     */
    public static Boolean isProductIntegrated() {
        return (Boolean) IMCacheManager.getInstance().getBlockCategory(blockCategory).getJSONObject("INTEGRATION_DETAILS").get("IS_INTEGRATED");
    }

    /**
     * Method to check prerequisites to use an action
     *
     * @return prerequisiteObject Prerequisite details which include prerequisite text and help URL
     */
    public static JSONObject checkPrerequisites() {
        // Null means the product is integrated and nothing is needed; a non-null object carries
        // the text and help link to show the user.
        JSONObject prerequisiteObject = null;

        if (!isProductIntegrated()) {
            try {
                prerequisiteObject = new JSONObject();
                prerequisiteObject.put("prerequisiteText", rb.getString("ads.incident_workflow.restApiPrerequisiteText"));
                prerequisiteObject.put("helpUrl", rb.getString("ads.incident_workflow.admp_help_url"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return prerequisiteObject;
    }


    /**
     * method execute api with given action and parameter
     *
     * @param action            api that binded with integrated product
     * @param params            input passing to api
     * @param blockStatus       block execution status
     * @return                  message after api execute
     */
    static List<HashMap<String, Object>> execute(String action, Properties params, Properties blockStatus) {
        // Holds exactly one entry on return: either the mapped reply or, if anything throws, a
        // single failure record.
        List<HashMap<String, Object>> auditMessageList = new LinkedList<>();
        HashMap<String, Object> response = null;
        try {
            // The request is sent only when a non-empty token is configured.
            if (credential.getAuthToken() != null && !credential.getAuthToken().isEmpty()) {
                try {
                    response = getAPIResponse(action, params);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    // Falls back to toString so the audit text never shows a bare null when the
                    // exception has no message.
                    String message = ex.getMessage();
                    if (message == null) {
                        message = ex.toString();
                    }
                    response.put("responseCode", "00000500");
                    response.put("responseMessage", rb.getString("ads.incident_workflow.failed") + " " + message);
                }
            }

            auditMessageList.add(handleResponse(response,blockStatus,action,params));
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e.toString(), e);
            auditMessageList.add(new HashMap<String, Object>() {{
                put("execution_status", 3);
                put("message", getAuditMessage(action, 3, params));
            }});
        }
        return auditMessageList;
    }

    /**
     * Maps the reply code from getAPIResponse to an audit entry with status 2 or 3. Only the
     * success case and the default case write blockStatus; each named error code logs a reason and
     * leaves blockStatus as the caller set it. Every failure message is the generic failed text
     * from getAuditMessage followed by a localized reason.
     */
    private static HashMap<String, Object> handleResponse(HashMap response,Properties blockStatus,String action,Properties params){
        HashMap<String, Object> auditMessage = new HashMap();
        switch ((String) response.get("responseCode")) {
            case "00000200":
                blockStatus.put("status", "true");
                auditMessage.put("execution_status", 2);
                auditMessage.put("message", getAuditMessage(action, 2, params));
                break;
            case "00001139":
                logger.log(Level.INFO, "Tight integration not enabled in Active Directory Plus");
                auditMessage.put("execution_status", 3);
                auditMessage.put("message", getAuditMessage(action, 3, params) + " " + rb.getString("REASON") + ": " + rb.getString("ads.incident_workflow.admp_soar_workflow_not_enabled_in_admp"));
                break;
            case "00001153":
                logger.log(Level.INFO, "RESTAPI access for ELA is not allowed in Active Directory Plus Limited edition");
                auditMessage.put("execution_status", 3);
                auditMessage.put("message", getAuditMessage(action, 3, params) + " " + rb.getString("REASON") + ": " + rb.getString("ads.incident_workflow.admp_cannot_perform_action_in_ADMP_limited_edition"));
                break;
            case "00001138":
                logger.log(Level.INFO, "Integration not enabled in Active Directory Plus");
                auditMessage.put("execution_status", 3);
                auditMessage.put("message", getAuditMessage(action, 3, params) + " " + rb.getString("REASON") + ": " + rb.getString("ads.incident_workflow.admp_not_integrated"));
                break;
            case "00001115":
                logger.log(Level.INFO, "Token invalid. Try again with new access token");
                auditMessage.put("execution_status", 3);
                auditMessage.put("message", getAuditMessage(action, 3, params) + " " + rb.getString("REASON") + ": " + rb.getString("ads.incident_workflow.admp_auth_token.invalid"));
                break;
            case "00001114":
                logger.log(Level.INFO, "Token Expired. Try again with new access token");
                auditMessage.put("execution_status", 3);
                auditMessage.put("message", getAuditMessage(action, 3, params) + " " + rb.getString("REASON") + ": " + rb.getString("ads.incident_workflow.admp_auth_token.expired"));
                break;
            // These three codes share one reason: the product could not be reached with the
            // configured host, port or protocol.
            case "00000524":
            case "00000006":
            case "00000002":
                logger.log(Level.INFO, "Could n't reach ADManager Plus. Check Port, protocol, host in wf credentials");
                auditMessage.put("execution_status", 3);
                auditMessage.put("message", getAuditMessage(action, 3, params) + " " + rb.getString("REASON") + ": " + rb.getString("ads.incident_workflow.admp_unreachable"));
                break;
            case "00000010":
                logger.log(Level.INFO, "Provided domain not found in ADMP");
                auditMessage.put("execution_status", 3);
                auditMessage.put("message", getAuditMessage(action, 3, params) + " " + rb.getString("REASON") + ": " + rb.getString("ads.incident_workflow.admp_domain_not_found"));
                break;
            case "00000005":
                logger.log(Level.INFO, "Provided domain is accessible");
                auditMessage.put("execution_status", 3);
                auditMessage.put("message", getAuditMessage(action, 3, params) + " " + rb.getString("REASON") + ": " + rb.getString("ads.incident_workflow.admp_no_domain_access"));
                break;
            case "00001118":
                logger.log(Level.INFO, "Requested action cannot be performed by this AuthToken");
                auditMessage.put("execution_status", 3);
                auditMessage.put("message", getAuditMessage(action, 3, params) + " " + rb.getString("REASON") + ": " + rb.getString("ads.incident_workflow.admp_no_scope_for_authtoken"));
                break;
            // Catches every code without its own case. That includes 00000500 from a non-200 reply
            // and "3" from a statusMessage reply. The response message is looked up as a bundle
            // key, which fits the default key set in getAPIResponse.
            default:
                blockStatus.put("status", "false");
                auditMessage.put("execution_status", 3);
                auditMessage.put("message", getAuditMessage(action, 3, params) + " " + rb.getString("REASON") + ": " + rb.getString(response.get("responseMessage").toString()));
                break;
        }
        return auditMessage;
    }

    /**
     * method that passing input to the Active Directory Plus and get response from it
     *
     * @param action            accuated action value
     * @param params            inputs that passing to Active Directory Plus
     * @return                  Get response for the passes the input
     */
    private static HashMap getAPIResponse(String action, Properties params) {
        // Starts as a generic failure, so a reply not recognised below, such as a non-200 status,
        // is reported as 00000500 with a bundle key as its message.
        HashMap response = new HashMap();
        response.put("responseCode", "00000500");
        response.put("responseMessage","ela.report.HTTP_Internal_Server_Error");

        HttpURLConnection connection = null;
        try {
            // The credential supplies the connection settings; the API's own path is added to them
            // as API_URL before the base URL is built.
            JSONObject apiSettings = credential.credentialObject(false);
            // The action name is resolved to an API id under the integrated product's id, and that
            // id gives the HTTP method and path.
            Long apiId = RestAPIUtil.getAPIId(apiSettings.getLong("PRODUCT_ID"), action);
            JSONObject apiDetails = RestAPIUtil.getAPIDetails(apiId);

            String httpMethod = RestAPIUtil.getAPIRequestMethod(apiDetails);
            apiSettings.put("API_URL", apiDetails.getString("API_URL"));

            StringBuilder url = CommonUtil.constructURL(apiSettings);
            url.append("?PRODUCT_NAME=");
            url.append(StrUtil.encodeURIComponent(CommonUtil.getProductName(), true));

            // Parameter values are appended as given, without encoding here; callers encode the
            // names they pass. Properties enumerates keys in no set order, so domainName may come
            // before inputFormat in the query.
            Enumeration e = params.keys();
            String key;
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                url.append("&" + key + "=" + params.get(key));
            }

            connection = ADSURLConnection.openADSURLConnection(url.toString(), 75000, httpMethod);
            connection.setDoOutput(true);
            // The stored token is sent as the whole Authorization header value.
            connection.setRequestProperty("Authorization", credential.getAuthToken());

            Integer responseCode = IMUtil.getAPIResponseCode(connection);
            // Only an HTTP 200 body is parsed; any other status keeps the initial failure code and
            // message.
            if (responseCode == 200) {
                String responseText = IMUtil.inputStreamToStr(connection.getInputStream());
                // A JSON object reply changes the result only when it has ERROR_CODE, and the
                // whole body becomes the message; an object without ERROR_CODE stays 00000500.
                if(responseText.trim().startsWith("{")){
                    JSONObject responseJson = new JSONObject(responseText);
                    if(responseJson.has("ERROR_CODE")){
                        response.put("responseCode", responseJson.getString("ERROR_CODE"));
                        response.put("responseMessage", responseText);
                    }
                }else{
                    // Any other body is parsed as an array, and only its first element is
                    // inspected.
                    JSONArray responseJsonArr = new JSONArray(responseText);
                    JSONObject inputFormats = (JSONObject) responseJsonArr.get(0);
                    // status "1" or "SUCCESS" counts as success; for example
                    // [{"status":"SUCCESS"}] gives code 00000200 with the body as message.
                    if (inputFormats.has("status") && (inputFormats.getString("status").equals("1") || inputFormats.getString("status").equals("SUCCESS"))) {
                        response.put("responseCode", "00000200");
                        response.put("responseMessage", responseText);
                    } else if (inputFormats.has("statusMessage")) {
                        // Code "3" matches no case in handleResponse, so this statusMessage goes
                        // through the default branch there.
                        response.put("responseCode", String.valueOf(3));
                        response.put("responseMessage", inputFormats.getString("statusMessage"));
                    }
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RESTAPI failed with error ", ex);
            // The exception text becomes both code and message, so handleResponse treats it
            // through its default branch unless it equals one of the listed codes.
            response.put("responseCode", ex.getMessage());
            response.put("responseMessage", ex.getMessage());
        }
        return response;
    }

    /**
     * Updates the cached integration flag first and only then swaps the credential, so a failed
     * cache update keeps the old credential in use.
     */
    public static void updateIntegrationDetails(Boolean isIntegrated, IMWorkflowRESTTokenCredentials newCred) {
        try {
            IMCacheManager.getInstance().updateCategoryIntegration(blockCategory, isIntegrated);
            credential = newCred;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "getting product details failed", ex);
        }
    }


    /**
     * method for spliting domain name and user name
     *
     * @param inputUserName            name as user input
     * @param inputDomainName          domain name as user input
     * @param inputDestinationDevice   destination device as user input
     * @return                         Returns domain name and user name to proceed
     */
    public static String[] getUserDomainNames(String inputUserName, String inputDomainName, String inputDestinationDevice) {
        // Index 0 holds the user name and index 1 the domain; either one is null when it could not
        // be resolved.
        String[] userDomainName = new String[2];
        String domainName = new String();
        String userName = inputUserName;
        try {
            // A qualified name is split into domain and user; for example "CORP/jdoe" or
            // "CORP\jdoe" gives user jdoe and domain CORP.
            if (userName.contains("/")) {
                String[] components = userName.split("/");
                userName = components[1];
                domainName = components[0];
            } else if (userName.contains("\\")) {
                // The regex \\\\ matches a single literal backslash.
                String[] components = userName.split("\\\\");
                userName = components[1];
                domainName = components[0];
            }

            // Empty input and the unexpanded placeholders %USERNAME% and %HOSTNAME% count as no
            // user.
            if (userName == null || userName.length() == 0 || userName.equals("%USERNAME%")||userName.equals("%HOSTNAME%")) {
                userName = null;
            }

            // The domain comes from the first usable source in this order: the qualified name,
            // then inputDomainName, then DOMAIN_NAME of the Windows credential for the destination
            // device. Empty values and %DOMAIN% are skipped.
            if (domainName == null || domainName.length() == 0 || domainName.equals("%DOMAIN%")) {
                domainName = inputDomainName;
                if (domainName == null || domainName.length() == 0 || domainName.equals("%DOMAIN%")) {
                    if (inputDestinationDevice!=null) {
                        String destinationDevice = inputDestinationDevice;
                        Properties credentialDetails = new Properties();
                        credentialDetails.setProperty("credentialType", "windows");
                        credentialDetails.setProperty("destinationDevice", destinationDevice);
                        Properties credentials = IMUtil.getCredentials(credentialDetails, false);
                        if (credentials.get("DOMAIN_NAME") != null && credentials.get("DOMAIN_NAME").toString().length() > 0) {
                            domainName = (String) credentials.get("DOMAIN_NAME");
                        }
                        else {
                            domainName = null;
                        }
                    }else {
                        domainName = null;
                    }
                }
            }
        }
        catch(Exception ex) {
            logger.log(Level.INFO, "Couldn't get username or domain name", ex);
        }
        userDomainName[0] = userName;
        userDomainName[1] = domainName;
        return userDomainName;
    }

    /**
     * method for getting message based on the action executed
     *
     * @param action            action that called
     * @param status            2 for success, any other value for failed
     * @param params            input parameters that used to create message
     * @return                  audit or activity message
     */
    static String getAuditMessage(String action, int status, Properties params) {
        // Builds text such as "<successfully> <executed> <label> <for>
        // [{'sAMAccountName':'jdoe'}], <DOMAINNAME>: CORP" from bundle strings. The lower-cased
        // action selects the label key, so DELETE_USER becomes ads.incident_workflow.delete_user.
        StringBuilder message = new StringBuilder();
        String singleSpace = " ";
        if (status == 2) {
            message.append(rb.getString("ads.incident_workflow.successfully"));
            message.append(singleSpace);
            message.append(rb.getString("ads.incident_workflow.executed"));
            message.append(singleSpace);
        } else {
            message.append(rb.getString("ads.incident_workflow.failed"));
            message.append(singleSpace);
            message.append(rb.getString("ads.incident_workflow.to"));
            message.append(singleSpace);
        }
        // For group changes the label names the group. addGroup takes priority, then
        // isRemoveFromAllGroup gives 'All', and otherwise removeGroup is used. The whole label,
        // group name included, is lower-cased.
        if (action.equals("ADD_REMOVE_GROUPS")) {
            if (params.containsKey("addGroup")) {
                action = rb.getString("ads.incident_workflow." + "ADD_USER_TO_GROUP".toLowerCase()) + " : '" + params.get("addGroup") + "'";
            } else if (Boolean.parseBoolean(params.getProperty("isRemoveFromAllGroup"))) {
                action = rb.getString("ads.incident_workflow." + "REMOVE_USER_FROM_GROUP".toLowerCase()) + " : 'All'";
            } else {
                action = rb.getString("ads.incident_workflow." + "REMOVE_USER_FROM_GROUP".toLowerCase()) + " : '" + params.get("removeGroup") + "'";
            }
            message.append(action.toLowerCase());
        } else {
            message.append(rb.getString("ads.incident_workflow." + action.toLowerCase()));
        }
        message.append(singleSpace);
        message.append(rb.getString("ads.incident_workflow.for"));
        message.append(singleSpace);
        message.append((String) params.get("inputFormat"));
        message.append(",");
        message.append(singleSpace);
        message.append(rb.getString("DOMAINNAME"));
        message.append(":");
        message.append(singleSpace);
        message.append((String) params.get("domainName"));
        return message.toString();
    }
}
