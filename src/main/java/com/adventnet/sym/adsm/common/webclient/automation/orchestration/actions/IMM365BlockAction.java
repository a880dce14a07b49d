/*
 * Base for Microsoft 365 orchestration actions. initialize runs the shared init, strips the braces
 * from objectGUID, and stops early when actionProps carries M365_ERR. Otherwise it copies tenant,
 * module and user values from actionProps into fields and audit properties. getParsedErrorMessage
 * merges per-task command results into one status text and sets executionStatus to 2 for each task
 * it treats as successful. IMM365AutoReply calls initialize at the start of execute.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.webclient.waad.O365BulkLicenseMgmtListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IMM365BlockAction extends ADMPIMBlockAction {
    protected String o365UserObjectId = "";
    protected String tenantId = "";
    protected String tenantPass = "";
    protected String moduleName = "";
    protected HashMap sourceAnchorValueMap = null;
    
    public abstract void execute(HashMap input, Properties status);

    protected void initialize(HashMap input, Properties status) throws Exception {
        init(input, status, this.getClass().getName());
        // Keeps only the text between the braces, so "{1234-ab}" becomes "1234-ab". A GUID without
        // braces makes substring throw.
        objectGUID = objectGUID.substring(objectGUID.indexOf("{") + 1, objectGUID.indexOf("}"));

        // The M365_ERR value is a resource key. Throwing here leaves tenantId and the other fields
        // below unchanged.
        if (actionProps.get("M365_ERR") != null) {
            throw new LocalizedException(rb.getString((String)(actionProps.get("M365_ERR"))));
        }
        tenantId = (String)actionProps.get("tenantId");
        tenantPass = (String)actionProps.get("tenantPass");
        moduleName = (String)actionProps.get("moduleName");
        sourceAnchorValueMap = (HashMap)actionProps.get("sourceAnchorValueMap");
        o365UserObjectId = (String)actionProps.get("o365UserObjectId");
        // The account name and M365 object id are always written to the audit properties, even if
        // the action fails later.
        blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
        blockAuditProps.put("admp.reports.o365.object_id", o365UserObjectId);
    }

    /**
     * Returns the messages of all entries iterated, joined in iteration order. A task that
     * succeeds also sets executionStatus to 2.
     */
    protected String getParsedErrorMessage(HashMap<String, HashMap<String, String>> o365ErrorMap, ArrayList existingLicenseList, Properties commandsResult) throws Exception {
        String errorString = "";
        StringBuilder parsedMessages = new StringBuilder();
        // Each task key maps to resource keys: key for its label, successMsg, and an optional
        // customErrorMsg.
        for(Map.Entry<String, HashMap<String, String>> task: o365ErrorMap.entrySet()) {            
            try{
                String taskErrorKey = task.getKey();
                HashMap<String, String> value = task.getValue();
                // A task fails when commandsResult is empty, has ERROR, or has non-empty text for
                // the task. The revoke-license task and a groups removal whose text contains
                // request_badrequest are still treated as successes. A task missing from a
                // non-empty commandsResult throws here and contributes nothing.
                if(commandsResult.isEmpty() || commandsResult.containsKey("ERROR") || 
                (!((String)commandsResult.get(taskErrorKey)).equalsIgnoreCase("") && 
                    !taskErrorKey.equals("revoke_O365_user_license") && 
                    !(taskErrorKey.equals("remove_from_all_o365_groups") && ((String)commandsResult.get(taskErrorKey)).toLowerCase().contains("request_badrequest")))){                    
                    // The task's own text is used first, and the ERROR text only when the task has
                    // none.
                    String errorMessage = commandsResult.get(taskErrorKey) != null ? (String)commandsResult.get(taskErrorKey) : (String)commandsResult.get("ERROR");
                    // The text is lower-cased before the contains test, so a customErrorMsg with
                    // capitals never matches.
                    if(value.get("customErrorMsg") != null && errorMessage.toLowerCase().contains(value.get("customErrorMsg"))) {
                        errorString = rb.getString(value.get("customErrorMsg"));
                    } else {
                        errorString = rb.getString(errorMessage);
                    }
                    // Failure lines read newline, localized task label, colon, then the quoted
                    // message.
                    errorString = "\n" + rb.getString(value.get("key")) + ": " + "\"" + errorString + "\"";
                }else{
                    errorString = rb.getString(value.get("successMsg"));
                    // Success sets the shared executionStatus to 2 even if other tasks in the map
                    // failed.
                    executionStatus=2;
                    if(taskErrorKey.equalsIgnoreCase("revoke_O365_user_license")) {
                        try {
                            // The revoke result is JSON. A missing errorString key throws before
                            // it is assigned, which leaves the success message in place.
                            JSONObject jsonMessage = new JSONObject((String)commandsResult.get(taskErrorKey));
                            errorString = jsonMessage.getString("errorString");
                            String result = jsonMessage.getString("result");
                            if(errorString != null && errorString.length() > 0){
                                O365BulkLicenseMgmtListener listener = new O365BulkLicenseMgmtListener();
                                errorString = listener.getResultString(errorString);
                                errorString = "\n" + rb.getString("admp.admin.custom_settgs.del_policy.o365_error") + ":" + rb.getString(errorString);
                            } else if(result != null && result.length() > 0){
                                // Licence usage is reduced by existingLicenseList only when
                                // errorString is empty and result is not.
                                O365InfoCache.getInstance().updateLicenseConsumptionData(existingLicenseList, "remove", tenantId);
                                errorString = "\n" + rb.getString("admp.admin.custom_settgs.dis_policy.revoke_o365_license_success");
                                sIMFLogger.log(Level.INFO,"Removed all licenses associated with the Office365 user account :: "+result);
                            }   
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A newline is added only between non-empty pieces that don't already start with
                // one. So "Done" followed by "\nGroups: ..." gets no extra break.
                if (parsedMessages.length() > 0 && errorString.length() > 0 && !errorString.startsWith("\n")) {
                    parsedMessages.append("\n");
                }
                parsedMessages.append(errorString);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return parsedMessages.toString();
    }

}
