/*
 * Turns NativeError state and lists of per-object error tables into localized status text for
 * group operations. getBulkGroupErrorMessage checks for an error on the domain, then the object,
 * then the container, and returns at once if that error is SEVERE. Otherwise it collects messages
 * from every group into Properties under the CREATION_* keys. handleModifyGroupError builds the
 * summary for adding objects to groups or removing them: it counts some error codes instead of
 * listing them, then chooses a leading or trailing sentence from that count and the fail and total
 * counts. setPrimaryGroupStatusMessage lists errors the same way for a primary-group change.
 */
package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class GroupErrorHandler {
    
    /**
     * The domain, object and container checks are chained with else-if, so only the first of them
     * that has a message is read. For example, a non-severe domain message means object and
     * container errors are never looked at. Severity must equal "SEVERE" exactly to stop early.
     */
    public static Properties getBulkGroupErrorMessage(String domainName, ArrayList groupList, NativeError errHdlr,String objectName, String containerName, AdventNetResourceBundle rb){
        Properties statusProps = new Properties();
        StringBuilder messageBuilder =new StringBuilder();
        String message = null;

        String errorSeverity = null;
        if(errHdlr.getErrorMessage(domainName, rb) != null){
            message = errHdlr.getErrorMessage(domainName, rb);
            errorSeverity =errHdlr.getSeverityLevel(domainName);

            if(errorSeverity != null && errorSeverity.equals("SEVERE")){ // No I18N 
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE",message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif"); //No I18N
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold"); //No I18N
                return statusProps;
            }
            else {
                messageBuilder.append(message);
            }
        }
        else if(errHdlr.getErrorMessage(objectName, rb)!= null){
            message = errHdlr.getErrorMessage(objectName, rb);
            errorSeverity=errHdlr.getSeverityLevel(objectName);

            if(errorSeverity != null && errorSeverity.equals("SEVERE")){ // No I18n
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE",message);
                statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif"); // No I18N
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold"); // No I18N
                return statusProps;
            }
            else {
                messageBuilder.append(message);
            }
        }
        else if(errHdlr.getErrorMessage(containerName, rb)!= null){
            message = errHdlr.getErrorMessage(containerName, rb);
            errorSeverity=errHdlr.getSeverityLevel(containerName);

            if(errorSeverity != null && errorSeverity.equals("SEVERE")){ // No I18n
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE",message);
                statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif"); // No I18N
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold"); // No I18N
                return statusProps;
            }
            else {
                messageBuilder.append(message);
            }
        }
        // Group messages are appended back to back with no separator, whatever their severity.
        for(Object object : groupList) {
            if(errHdlr.getErrorMessage(object, rb) != null) {
                messageBuilder.append(errHdlr.getErrorMessage(object, rb));
            }
        }
        // Any collected text, including a single non-severe domain message, yields WARNING status,
        // with that text appended to the localized successfully-created sentence.
        if (messageBuilder.length() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.warning.successfully_created_group") + messageBuilder.toString());
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            return statusProps;
        }
        // The SUCCESS result sets no CREATION_IMAGE property, unlike the SEVERE and WARNING
        // results.
        statusProps.setProperty("CREATION_STATUS", "SUCCESS");
        statusProps.setProperty("CREATION_MESSAGE", "admp.mgmt.grp_mgmt.cre_single_grp.text.successfully_created_group");
        statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        return statusProps;

    }
    /**
     * Passes an empty unauthorized-groups list, so an empty error list always yields the plain
     * success sentence rather than the partial-success one.
     */
    public static String handleModifyGroupError(ArrayList<Hashtable> modifyGroupErrorMsgList,int totalCount,AdventNetResourceBundle rb,ArrayList removeGroupList,String primaryGroup,String operation,int failCount) {
        return handleModifyGroupError(modifyGroupErrorMsgList, totalCount, rb, removeGroupList, primaryGroup, operation, failCount,new ArrayList());
    }
    /**
     * counter counts rows whose code is 80071392, plus rows with 80072035 when operation is
     * "remove". Other nonzero codes are listed as localized ERROR_MESSAGE, native message,
     * error-code label and code. All of the count-based sentences below are built only when there
     * is at least one error row.
     */
    public static String handleModifyGroupError(ArrayList<Hashtable> modifyGroupErrorMsgList,int totalCount,AdventNetResourceBundle rb,ArrayList removeGroupList,String primaryGroup,String operation,int failCount,ArrayList unAuthorizedGroups)
    {
        StringBuilder statusMessage = new StringBuilder();
        ArrayList<String> messageList = new ArrayList<String>();
        int counter =0;
        
        // Any operation other than "add" is treated as remove here. The result is a single
        // sentence followed by a space.
        if(modifyGroupErrorMsgList == null ||modifyGroupErrorMsgList.isEmpty()) {
            if(operation.equals("add")){
                if(unAuthorizedGroups.size() >0) {
                    statusMessage.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_partial_success") + " ");
                }
                else {
                    statusMessage.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_success") + " ");
                }
                
            }
            else {
                if(unAuthorizedGroups.size() >0) {
                    statusMessage.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success")+" "); //No I18N

                }
                else {
                    statusMessage.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_success")+" "); //No I18N

                }
               
                
            }
            
        } 
        else {
            for(Hashtable hashtable : modifyGroupErrorMsgList) {
                String message = (String) hashtable.get("NATIVE_ERROR_MESSAGE");
                // Only the first row with a given native message is listed; later rows with the
                // same message go to the else branch, which only counts them.
                if( !messageList.contains(message) ){
                    messageList.add(message);
                    if(hashtable.get("ERROR_CODE") != null && !hashtable.get("ERROR_CODE").equals("0")) { // NO I18N
                        String errorCode = (String)hashtable.get("ERROR_CODE"); // NO I18N 
                        if(errorCode.equals("80071392")){ // NO I18N
                            counter++;
                        }
                        else {
                            // A row whose native message is exactly "Already a member" is neither
                            // listed nor counted under its own code here.
                            if(message.equals("Already a member")){
                                
                            }
                            else {
                            statusMessage.append(rb.getString((String)hashtable.get("ERROR_MESSAGE")));//No I18N
                            statusMessage.append(" - ");//No I18N
                            statusMessage.append(message);
                            statusMessage.append(" - ");//No I18N
                            statusMessage.append(rb.getString("admp.common.native.error_text.error_code")); //No I18N
                            statusMessage.append(" : "); //No I18N
                            statusMessage.append((String)hashtable.get("ERROR_CODE"));//No I18N 
                            statusMessage.append(". ");
                            }
                        }
                        // Because 80072035 is checked after the 80071392 branch, a counted remove
                        // error is also listed above. If the primary group is among the groups
                        // being removed, a primary-group sentence is put at the front: the failed
                        // form when every object failed, otherwise the partial form.
                        if(errorCode.equals("80072035")){
                            if(operation.equals("remove")){
                                counter++;
                                if(removeGroupList.contains(primaryGroup)){
                                    if(failCount == totalCount) {
                                        statusMessage.insert(0,rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.remove_failed_cannot_remove_primary_group"));
                                    }
                                    else {
                                        statusMessage.insert(0,rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.remove_partial_successful_cannot_remove_primary_group"));
                                    }
                                }
                            }
                        }
                    }
                }
                else{
                  // Repeats are still counted by the same code rules. For example, three rows with
                  // code 80071392 and an identical message give counter 3 but only one pass
                  // through the listing branch.
                  if(hashtable.get("ERROR_CODE") != null && !hashtable.get("ERROR_CODE").equals("0")) { // NO I18N
                      String errorCode = (String)hashtable.get("ERROR_CODE"); // NO I18N 
                        if(errorCode.equals("80071392") || (errorCode.equals("80072035") && operation.equals("remove"))){
                            counter++;
                        }
                }
            }
        }
        // The add summary formats the count into its message as {0}=counter and {1}=totalCount,
        // for example 2 and 5. With counter 0, the failed sentence is prepended when failCount
        // equals totalCount or is 0; otherwise the partial-success sentence is prepended.
        if(operation.equals("add")){
            if(counter>0){
                if(failCount == totalCount) {
                    statusMessage.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.addtogroup_failed_object_already_exists"),counter,totalCount));
                } 
                else {
                        statusMessage.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.addtogroup_partial_successful_object_already_exists"),counter,totalCount));
                    }
                statusMessage.append(" ");
                }
            else if (failCount == totalCount || failCount == 0) {
                statusMessage.insert(0,rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_failed")+ " ");
                
                
            }
             else {
                statusMessage.insert(0,rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.addtogroup_partial_successful")+ " "); // NO I18N
            }
        }   
        else if(operation.equals("remove")){
            // With no counted rows, a remove is reported as failed only when every object failed;
            // otherwise a partial not-a-member sentence leads. With counted rows, the count and
            // total are formatted into a trailing sentence.
            if(counter==0) {
                if(failCount == totalCount) {
                    statusMessage.insert(0,rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_failed")+ " ");
                }
                else{
                    statusMessage.insert(0,rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.remove_partial_successful_object_not_belong_to_specified_group")+ " ");
                }
            }
            else{

                if(failCount == totalCount) {
                    statusMessage.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.removetogroup_failed_object_already_exists"),counter,totalCount));
                }
                else {
                    statusMessage.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.removetogroup_partial_successful_object_already_exists"),counter,totalCount));
                }
                statusMessage.append(" ");
            }  
        }
        }
        return statusMessage.toString();
    }
    /**
     * With no error rows, this returns successMsg followed by ". ". Otherwise the builder is
     * restarted and every row with a nonzero code is listed, repeats included, unlike in
     * handleModifyGroupError. Code 80071392 becomes a fixed sentence, and any other code gets the
     * full detail line.
     */
    public static String setPrimaryGroupStatusMessage(ArrayList<Hashtable> modifyGroupErrorMsgList,String successMsg,AdventNetResourceBundle rb) {
        StringBuilder statusMessage = new StringBuilder(successMsg+". ");
        ArrayList<String> messageList = new ArrayList<String>();
        int counter =0;
    
        if(modifyGroupErrorMsgList == null ||modifyGroupErrorMsgList.isEmpty()) {
        
            
        } 
        else {
            statusMessage = new StringBuilder();
            for(Hashtable hashtable : modifyGroupErrorMsgList) {
                String message = (String) hashtable.get("NATIVE_ERROR_MESSAGE");
                
                    // Rows with a null or "0" ERROR_CODE add nothing.
                    if(hashtable.get("ERROR_CODE") != null && !hashtable.get("ERROR_CODE").equals("0")) { // NO I18N
                        String errorCode = (String)hashtable.get("ERROR_CODE"); // NO I18N 
                        if(errorCode.equals("80071392")){ // NO I18N
                            statusMessage.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.primary_group_object_already_exits"));
                        }
                         else {    
                            statusMessage.append(rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.error_in_primary_group") +" ");                            
                            statusMessage.append(rb.getString((String)hashtable.get("ERROR_MESSAGE")));//No I18N
                            statusMessage.append(" - ");//No I18N
                            statusMessage.append(message);
                            statusMessage.append(" - ");//No I18N
                            statusMessage.append(rb.getString("admp.common.native.error_text.error_code")); //No I18N
                            statusMessage.append(" : "); //No I18N
                            statusMessage.append((String)hashtable.get("ERROR_CODE"));//No I18N 
                            statusMessage.append(". ");
                          }
                    }
            }
            // An empty successMsg leaves only the error text. For example, "Updated" produces
            // "Updated. " in front of the errors.
            if(!successMsg.equals(""))
            statusMessage.insert(0,successMsg+". ");
        }
        return statusMessage.toString();
    }    
}
