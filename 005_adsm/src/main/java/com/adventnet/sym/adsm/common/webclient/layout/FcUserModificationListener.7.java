package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the status shown after a single user is modified, and applies the Microsoft 365 side of
 * the change; the fields below are the keys under which NativeError records per-object failures.
 */
public class FcUserModificationListener extends FcADMgmtListener
{
    String samAccountName = "";
    String distinguishedName = "";
    String searchString = "";
    ArrayList groupList = null;
    String isO365ExchangeUser ="false";

    /**
     * Errors are checked in a fixed order: domain, then DN, then search string, then
     * sAMAccountName, then each group. A domain or DN error returns at once as a full error,
     * hiding every later entry.
     */
    public Properties getSingleUserErrorMessage(NativeError statusObject){

        String statusMessage =rb.getString("admp.reports.common.status_msg.successfully_updated");
        String errStatusMessage =rb.getString("admp.mgmt.common.statmsg.updated_with_errors");
        Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
        String errorSeverity = null;
        // Any message recorded against the domain name means the whole operation failed, so no
        // success text or background-task message is added.
        if(statusObject.getErrorMessage(domainName,rb) != null){
            errorList = statusObject.getErrorList(domainName);
            errorSeverity = statusObject.getSeverityLevel(domainName);
            if(errorSeverity != null){
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE",errorList);
            statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");

            return statusProps;

        }
        // The DN check follows the domain check, so a domain failure always wins even when the DN
        // also has errors.
        if(statusObject.getErrorMessage(distinguishedName,rb) != null){
            errorList = statusObject.getErrorList(distinguishedName);
            errorSeverity = statusObject.getSeverityLevel(distinguishedName);
            if(errorSeverity != null){
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE",errorList);
            statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");

            return statusProps;

        }

        // For the search string, only a SEVERE level stops the method; any other level is kept in
        // messageList and turns the final result into a warning instead of a success.
        if(statusObject.getErrorMessage(searchString,rb)!=null){
            errorList = statusObject.getErrorList(searchString);
            errorSeverity = statusObject.getSeverityLevel(searchString);
            if(errorSeverity!= null && errorSeverity.equals("SEVERE")){
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
                statusProps.put("CREATION_MESSAGE",errorList);
                statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            else{
                // Entries are copied one by one so the later group loop can append more to the
                // same list.
                if(!errorList.isEmpty()){
                    for(Hashtable hashtable: errorList){
                        messageList.add(hashtable);
                    }
                }
            }

        }
        // When the search string and sAMAccountName are equal, their errors sit under the same
        // key, and checking again would add each entry to messageList twice.
        if(!searchString.equals(samAccountName)){
            if(statusObject.getErrorMessage(samAccountName,rb)!=null){
                errorList = statusObject.getErrorList(samAccountName);
                errorSeverity = statusObject.getSeverityLevel(samAccountName);
                if(errorSeverity!= null && errorSeverity.equals("SEVERE")){
                    statusProps.setProperty("CREATION_STATUS",errorSeverity);
                    statusProps.put("CREATION_MESSAGE",errorList);
                    statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                    statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                    return statusProps;
                }
                else{
                    if(!errorList.isEmpty()){
                        for(Hashtable hashtable: errorList){
                            messageList.add(hashtable);
                        }
                    }
                }

            }

        }
        // Group errors never end the method early; each is shown as a warning. groupList has to be
        // set before this is called, since the loop walks it directly.
        for(Object object: groupList){
            if(statusObject.getErrorMessage(object,rb)!=null){
                errorList = statusObject.getErrorList(object);
                if(!errorList.isEmpty()){
                    for(Hashtable hashtable: errorList){
                        // The group's display name is appended to the native message, so "Access
                        // denied" for CN=Sales,OU=G,DC=x becomes "Access denied [Sales]". The
                        // Hashtable inside the NativeError is changed in place, so a second call
                        // appends the name again.
                        if(hashtable.get("NATIVE_ERROR_MESSAGE") != null){
                            String nativeError = (String)hashtable.get("NATIVE_ERROR_MESSAGE");
                            String groupDisplayName = StrUtil.getNameFromDN(object.toString());
                            nativeError = nativeError + " [" + groupDisplayName + "]";
                            hashtable.put("NATIVE_ERROR_MESSAGE", nativeError);
                        }
                        messageList.add(hashtable);
                    }
                }
            }
        }
         // The background-task text is set on both the warning and the success result, but never
         // on an early error return.
         String delayedTaskMsg = getSuccessMsgString();
         statusProps.setProperty("BG_TASK_MSG",delayedTaskMsg);
        // Any collected non-severe entry gives a WARNING with the alert icon. The green style is
        // kept because the update itself went through.
        if(messageList.size() > 0 ){
            statusProps.setProperty("CREATION_STATUS","WARNING");
            statusProps.setProperty("STATUS_MESSAGE",errStatusMessage);
            statusProps.put("CREATION_MESSAGE",messageList);
            statusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
            return statusProps;
        }
        else{
            statusProps.setProperty("CREATION_STATUS","SUCCESS");
            statusProps.setProperty("STATUS_MESSAGE",statusMessage);
            statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
            return statusProps;
        }

    }
// For Office 365
public String executeO365NativeProps(Properties props,String o365TenantId,String userObjectID,AdventNetResourceBundle rb){
        Hashtable resultData = new Hashtable();
        String errorMessage = "";
    try {
        if (props.get("o365Object") != null) {
            // execute API command for O365 attribute
            mgmtLog.log(Level.INFO, "Started modifying O365 attribute for the user "+ userObjectID);
            String result = O365RestAPIExecutor.updateM365User(o365TenantId, userObjectID, (JSONObject) props.get("o365Object"));
            if(result != null && result.length()>0) {
                try {
                    JSONObject response = new JSONObject(result);
                    // The response's MESSAGE is used as a resource-bundle key, not shown as is, so
                    // the service has to return a key that exists in rb.
                    if((boolean) response.get("IS_ERROR")) {
                        String attrib = rb.getString("admp.mgmt.o365.error.action_m365_attribute");
                        String error =rb.getString((String) response.get("MESSAGE"));
                        errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            mgmtLog.log(Level.INFO, "Completed modifying O365 attribute for the user "+ userObjectID);
        }

        // The password-change toggle goes through the same update call as the attribute change but
        // as a separate request, so either can fail alone.
        if (props.get("passwordStatus") != null) {
            mgmtLog.log(Level.INFO, "Started modifying O365 forceChangePasswordNextSignIn attribute for the user "+ userObjectID);
            // execute API command for toggle i.e User must change password at next sign in
            String result = O365RestAPIExecutor.updateM365User(o365TenantId, userObjectID, (JSONObject) props.get("passwordStatus"));
            if(result != null && result.length()>0) {
                try {
                    JSONObject response = new JSONObject(result);
                    if((boolean) response.get("IS_ERROR")) {
                        String attrib = rb.getString("admp.mgmt.o365.error.action_m365_attribute");
                        String error =rb.getString((String) response.get("MESSAGE"));
                        errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            mgmtLog.log(Level.INFO, "Completed modifying O365 forceChangePasswordNextSignIn attribute for the user "+ userObjectID);
        }

        if (props.get("o365GroupObject") != null) {
            mgmtLog.log(Level.INFO, "Started modifying O365 groups for the user "+ userObjectID);
            JSONObject object = (JSONObject)props.get("o365GroupObject");
            // Both addGroup and removeGroup have to be present as arrays; a missing one throws,
            // and the outer catch then skips the rest of the steps.
            JSONArray addGroupArray = (JSONArray)object.get("addGroup");
            JSONArray removeGroupArray = (JSONArray)object.get("removeGroup");
            ArrayList<String>addGroupList = new ArrayList<String>();
            ArrayList<String>removeGroupList = new ArrayList<String>();
            for(int i=0;i<addGroupArray.length();i++){
                addGroupList.add((String)addGroupArray.get(i));
            }
            for(int i=0;i<removeGroupArray.length();i++){
                removeGroupList.add((String)removeGroupArray.get(i));
            }

            // add user to O365 groups
            String response = O365RestAPIExecutor.addUserToO365SecurityGroups(o365TenantId, userObjectID, addGroupList, rb);
            if(response != null && !response.isEmpty()){
                String attrib = rb.getString("admp.mgmt.o365.error.action_m365_attribute");
                errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, response);
            }
            // remove user from O365 groups
            response = O365RestAPIExecutor.removeUserToO365SecurityGroups(o365TenantId, userObjectID, removeGroupList, rb);
            if(response != null && !response.isEmpty()){
                String attrib = rb.getString("admp.mgmt.o365.error.action_m365_attribute");
                errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, response);
            }
            mgmtLog.log(Level.INFO, "Completed modifying O365 groups for the user "+ userObjectID);
        }

        if (props.get("licenseList") != null) {
            mgmtLog.log(Level.INFO, "Started modifying O365license for the user "+ userObjectID);
            // add O365 license
            String message = O365RestAPIExecutor.addM365License(userObjectID,o365TenantId,(ArrayList)props.get("licenseList"),distinguishedName,domainName);
            // Success is shown by the exact key o365.mgmt.common.success. Any other value is
            // treated as a resource key for the error text.
            if(!message.equals("o365.mgmt.common.success")){
                String attrib = rb.getString("admp.mgmt.o365.error.action_m365_license");
                String error =rb.getString(message);
                errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
            }
            mgmtLog.log(Level.INFO, "Completed modifying O365 license for the user "+ userObjectID);
        }
        if (props.get("o365RoleObject") != null) {
            mgmtLog.log(Level.INFO, "Started modifying O365 Roles for the user "+ userObjectID);
            // add/remove user to O365 roles
                JSONObject object = (JSONObject)props.get("o365RoleObject");
                JSONArray addRoleArray = (JSONArray)object.get("addRole");
                JSONArray removeRoleArray =(JSONArray)object.get("removeRole");
                ArrayList<String>addRoleList = new ArrayList<String>();
                ArrayList<String>removeRoleList = new ArrayList<String>();
                for(int i=0;i<addRoleArray.length();i++){
                    addRoleList.add((String)addRoleArray.get(i));
                }
                for(int i=0;i<removeRoleArray.length();i++){
                    removeRoleList.add((String)removeRoleArray.get(i));
                }
                // The error from adding roles is kept but only reported when removing roles also
                // fails. In that case both texts are joined with nothing between them.
                resultData = O365RestAPIExecutor.addRoleMember(userObjectID,o365TenantId,addRoleList);
                String error ="";
                if((boolean)resultData.get("IS_ERROR")){
                    error =rb.getString((String)resultData.get("ERROR_MESSAGE"));
                }
                resultData = O365RestAPIExecutor.removeRoleMember(userObjectID,o365TenantId,removeRoleList);
                if((boolean)resultData.get("IS_ERROR")){
                    String attrib = rb.getString("admp.mgmt.o365.error.action_m365_roles");
                    error += rb.getString((String)resultData.get("ERROR_MESSAGE"));
                    errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                }
            mgmtLog.log(Level.INFO, "Completed modifying O365 Roles for the user "+ userObjectID);
            }
           if(props.get("mfaStatus")!=null){
            String message ="";
            String mfaStatus =(String)props.get("mfaStatus");
               mgmtLog.log(Level.INFO, "Started modifying O365 mfa for the user "+ userObjectID);
               // Only "true" or "false" (any case) call the MFA update. Any other value leaves
               // message empty, so it differs from the success text and an empty MFA error is
               // added.
               if(mfaStatus.equalsIgnoreCase("true")) {
                   message = O365RestAPIExecutor.updatePerUserMFAState(o365TenantId, userObjectID, Boolean.TRUE, rb);
               }
               else if(mfaStatus.equalsIgnoreCase("false")){
                   message = O365RestAPIExecutor.updatePerUserMFAState(o365TenantId, userObjectID, Boolean.FALSE, rb);
               }

               // Here the result is compared to the localized success text, not to the bare key,
               // so the update call has to return text already looked up in rb.
               if(!message.equals(rb.getString("o365.mgmt.common.success"))){
                   String attrib = rb.getString("admp.mgmt.o365.error.action_m365_mfa");
                   errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, message);
               }
               mgmtLog.log(Level.INFO, "Completed modifying O365 mfa for the user "+ userObjectID);
           }

        if (props.get("exchangeGroupScript") != null) {
            mgmtLog.log(Level.INFO, "Started modifying O365 exchange groups for the user "+ userObjectID);
            //Exchange Online - add groups
            resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand((String) props.get("exchangeGroupScript") , o365TenantId, new String[]{}, null);
            if ((boolean) resultData.get("IS_ERROR")) {
                String attrib = rb.getString("admp.mgmt.o365.error.action_exchange_online_groups");
                String error = rb.getString((String) resultData.get("ERROR_MESSAGE"));
                errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
            }

        }
        // Every mailbox script needs an Exchange Online mailbox. The Get-Mailbox lookup is made
        // only when the isO365ExchangeUser field is not already "true", which saves a remote call.
        if((props.get("protocolScript")!=null)||(props.get("setUserScript")!=null)||(props.get("archiveScript")!=null)||(props.get("setMailboxScript")!=null)
        || (props.get("o365ProxyAddressScript") != null )){
            String checkMailboxScript = "Get-Mailbox -Identity \""+userObjectID+"\";";
            Hashtable mbData;
            String isO365MailboxEnabled = isO365ExchangeUser;
            if(!isO365MailboxEnabled.equals("true")) {
                //Exchange Online - mailbox info
                mbData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(checkMailboxScript, o365TenantId, new String[]{"UserPrincipalName"}, null);
                if ((boolean)mbData.get("IS_ERROR")) {
                    String attrib = rb.getString("admp.mgmt.o365.error.action_exchange_online");
                    String error = rb.getString((String) mbData.get("ERROR_MESSAGE"));
                    errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                    mgmtLog.log(Level.INFO, "Error getting Exchange onine mailbox details for user: " + userObjectID + " Error: " + mbData.get("ERROR_MESSAGE"));
                }else {
                    Properties resultProps = (Properties) mbData.get("RESULT_DATA");
                    if (resultProps.containsKey("UserPrincipalName")) {
                        isO365MailboxEnabled = "true";
                    }
                }
            }
                if(isO365MailboxEnabled.equals("true")) {
                    mgmtLog.log(Level.INFO, "Started modifying O365 Exchange online props for the user "+ userObjectID);
                    if ((props.get("setMailboxScript") != null) || (props.get("o365ProxyAddressScript") != null)) {
                        // setMailboxScript and the proxy-address script are joined and sent as one
                        // command. Each part has to end in its own separator, because the scripts
                        // are put together with nothing between them.
                        String exchScript ="";
                        if(props.get("setMailboxScript") != null) {
                            exchScript += props.get("setMailboxScript");
                        }
                        if(props.get("o365ProxyAddressScript") != null){
                            exchScript += props.get("o365ProxyAddressScript");
                        }
                        resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(exchScript, o365TenantId, new String[]{}, null);
                        //check error
                        if((boolean)resultData.get("IS_ERROR")){
                            String attrib = rb.getString("admp.mgmt.o365.error.action_exchange_online");
                            String error =rb.getString((String)resultData.get("ERROR_MESSAGE"));
                            errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                        }
                    }
                    // The archive, user, and protocol scripts each run as separate commands, so
                    // one failing does not stop the others.
                    if(props.get("archiveScript")!=null){
                        resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand((String)props.get("archiveScript"),o365TenantId,new String[]{},null);
                        //check error
                        if((boolean)resultData.get("IS_ERROR")){
                            String attrib = rb.getString("admp.mgmt.o365.error.action_mailbox_archive");
                            String error =rb.getString((String)resultData.get("ERROR_MESSAGE"));
                            if(!error.toLowerCase().contains("already has an archive")|| !error.toLowerCase().contains("multiple archives per recipient")) {
                                errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                            }
                        }
                    }
                    if(props.get("setUserScript")!=null){
                        resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand((String)props.get("setUserScript"),o365TenantId,new String[]{},null);
                        //check error
                        if((boolean)resultData.get("IS_ERROR")){
                            String  attrib = rb.getString("admp.mgmt.o365.error.action_remote_powershell");
                            String error =rb.getString((String)resultData.get("ERROR_MESSAGE"));
                            errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                        }
                    }
                    if(props.get("protocolScript")!=null){
                        resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand((String)props.get("protocolScript"),o365TenantId,new String[]{},null);
                        //check error
                        if((boolean)resultData.get("IS_ERROR")){
                            String attrib = rb.getString("admp.mgmt.o365.error.action_exchange_protocol");
                            String error =rb.getString((String)resultData.get("ERROR_MESSAGE"));
                            errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                        }
                    }
                    mgmtLog.log(Level.INFO, "Completed modifying O365 Exchange online props for the user "+ userObjectID);
                }
        }

        if(props.get("o365UserPhoto") != null){
            mgmtLog.log(Level.INFO, "Started modifying O365 thumbnailPhoto attribute for the user "+userObjectID);
            // update or remove the O365 user photo
            JSONObject o365UserPhoto = (JSONObject) (props.get("o365UserPhoto"));
            // An empty photo object does nothing and does not write the completion log. Removal
            // takes priority over a new image path when both are given.
            if (!o365UserPhoto.isEmpty()) {
                String errorMsg = "";
                if (o365UserPhoto.has("isRemovePhoto") && (boolean) o365UserPhoto.get("isRemovePhoto")) {
                    errorMsg = O365RestAPIExecutor.deleteM365UserPhoto(o365TenantId, userObjectID);
                } else if (o365UserPhoto.has("imageFilePath")) {
                    errorMsg = O365RestAPIExecutor.updateM365UserPhoto(o365TenantId, userObjectID, (String) o365UserPhoto.get("imageFilePath"));
                }
                // The photo calls return an empty string on success. Any text is put into the
                // photo message template.
                if(!errorMsg.isEmpty()){
                    errorMessage +=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exchange_photo"), errorMsg);
                }
                mgmtLog.log(Level.INFO, "Completed modifying O365 thumbnailPhoto for the user "+ userObjectID);
            }
        }
    }catch(Exception ex){
        ex.printStackTrace();
    }
    mgmtLog.log(Level.INFO,"Modify M365 user error message: "+errorMessage);
    return errorMessage;
}
}
