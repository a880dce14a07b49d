/*
 * Unlocks directory user accounts for a batch of mobile requests and returns one JSON result per
 * input. Each input entry goes through commit and unlockUser, which work out the user's identity,
 * check delegated-OU authorization and the API limit, write audit records, unlock the account and
 * record the status. commitMobileRequest shares lists of audit ids, audit object ids and OU names
 * with each per-user call. After the loop, if any unlock succeeded, it starts orchestration,
 * notification and custom-action triggers. fillResultFormat instead marks every input as access
 * denied without touching the directory.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile commit listener for unlock-user requests; the report id set in the constructor tags the
 * audit entries and post-commit triggers.
 */
public class MUnlockCommitListener extends MobileCommitListener{


public MUnlockCommitListener(HttpServletRequest request) throws Exception{
    super(request);
    this.reportId = ReportsUtil.UNLOCK_USER_USER_MGMT_REPORT_ID.intValue();
}   

/**
 * Checks whether the caller's domain-to-action map grants the users-unlock action for this domain.
 * Any exception, including a missing auth attribute, is printed and leaves the result false.
 */
public boolean checkAuthorization() {
    boolean isAuthorized=false;
    try{
        ADMPAuthObject authObject = (ADMPAuthObject) this.request.getAttribute("ADMP_AUTH_OBJECT");
        Hashtable domainVsIds=authObject.getDomainActionMap();
        isAuthorized=ClientUtil.checkAuthorization(domainVsIds, this.domainName, (MgmtActionIdConstants.USERS_UNLOCK_ACTIONID).longValue());          
    }catch(Exception e){
        e.printStackTrace();
    }
    return isAuthorized;
    
}

public void commitMobileRequest() {
    try {
    // These collections are filled by unlockUser across the whole batch. Audit ids are added once
    // auditing starts, but audit object ids only after a successful unlock. So an entry that fails
    // in MgmtUtil.unlock adds an audit id and no object id.
    ArrayList<Long> auditIdList = new ArrayList<Long>();
    ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
    ArrayList<String> objectOUList = new ArrayList<String>();
    // Insertion-ordered GUID-to-OU map, filled only for successful entries, and passed to the
    // orchestration trigger.
    LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
    
    JSONObject jsonObj ;
    JSONObject singleResultFormat;
    int size = this.inputFormat.length();

    
        for(int i=0;i<size;i++){
            jsonObj = this.inputFormat.getJSONObject(i);
            singleResultFormat = commit(jsonObj,auditIdList,auditObjectIdList, objectOUList);
            String status = singleResultFormat.optString("status");
            // Only a status of "1" counts as success. Results with status "0" still go to the
            // output but are left out of the GUID-to-OU map.
            if(!status.isEmpty() && status.equals("1")) {
            String objectGUID = singleResultFormat.optString("objectGUID");
            String ouName = singleResultFormat.optString("ouName");
            guidOUName.put(objectGUID, ouName);
            }
            this.outputFormat.put(singleResultFormat); 
            
        }
        // Triggers run only when at least one unlock succeeded. For example, with three inputs
        // where only the second succeeds, they run once with a one-element object id list.
        if(!auditObjectIdList.isEmpty()){
            // The user object id is passed to the orchestration, notification and custom-action
            // triggers.
            Integer userObjectId = 1;
            Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
            
            sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+this.reportId+ " :: 1006");
            OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, auditObjectIdList, guidOUName, userObjectId, new Hashtable(), this.loginId,this.reportId, this.domainName, this.rb);
            orchestrationTrigger.start();           
            triggerNotification(auditIdList, auditObjectIdList, userObjectId, null, this.reportId, viewId, objectOUList);
            triggerCustomAction( auditObjectIdList, userObjectId, null, this.reportId, objectOUList);
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
}

@Override
public JSONObject commit(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList) {
    
    JSONObject SingelResultJsonFormat = new JSONObject();
    // The JSONObject created above is discarded; the result is whatever unlockUser builds.
    SingelResultJsonFormat = unlockUser(jsonObj,auditIdList,auditObjectIdList, objectOUList);
    return SingelResultJsonFormat;      
}

/**
 * Processes one input entry and returns its result object with status "1" or "0". The three early
 * returns (lookup error, OU denied, API limit) happen before any audit record is made. Every later
 * path, success or failure, reaches the shared block that stores the audit status and token audit.
 */
public JSONObject unlockUser(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList) {
    StringBuffer message = new StringBuffer();

    boolean errorOccurred = false;
    JSONObject singleResultJsonFormat = new JSONObject();
    Hashtable audit_info = new Hashtable();
    DataObject auditDataObj = null;
    String sAMAccountName ;
    String userPrincipalName ;
    String sid ;
    String guid ;
    String dn ;
    try{
        // All five identity keys must be present to skip the lookup. If any one is missing, every
        // value comes from getUserDetails instead.
        if(jsonObj.has("sAMAccountName") && jsonObj.has("userPrincipalName") && jsonObj.has("objectSID") && jsonObj.has("objectGUID") && jsonObj.has("distinguishedName")){        
            sAMAccountName= jsonObj.getString("sAMAccountName");
            userPrincipalName= jsonObj.getString("userPrincipalName");
            sid= jsonObj.getString("objectSID");
            guid= jsonObj.getString("objectGUID");
            dn= jsonObj.getString("distinguishedName");
        }else{ //sAMAccountName,userPrincipalName,objectGUID,objectSID,distinguishedName
            Properties userProperties = getUserDetails(jsonObj);
            // A lookup that reports ERROR ends processing with its message as the status message,
            // and no audit row is written.
            if(userProperties.get("ERROR")!=null){
                singleResultJsonFormat.put("status","0");
                singleResultJsonFormat.put("statusMessage",userProperties.get("ERROR"));
                System.out.println("Finished executing unlockUser in MUnlockCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
                return singleResultJsonFormat;
            }else{
                sAMAccountName= (String) userProperties.get("SAM_ACCOUNT_NAME");
                userPrincipalName= (String) userProperties.get("LOGON_NAME");
                sid = (String) userProperties.get("SID_STRING");
                guid = (String) userProperties.get("OBJECT_GUID");
                dn = (String) userProperties.get("DISTINGUISHED_NAME");
            }
        }
        singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
        ADMPAuthObject authObject = (ADMPAuthObject) this.request.getAttribute("ADMP_AUTH_OBJECT");
        // Authorization here is per object: the user's distinguished name must fall inside the OUs
        // delegated to the caller for the unlock action, after exclusions.
        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, MgmtActionIdConstants.USERS_UNLOCK_ACTIONID, authObject);
        boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
        if(!isAuthorized){
            singleResultJsonFormat.put("status","0");
            singleResultJsonFormat.put("statusMessage",this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
            System.out.println("Finished executing unlockUser in MUnlockCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
            return singleResultJsonFormat;
        }
        singleResultJsonFormat.put("objectGUID", guid);
        singleResultJsonFormat.put("objectSID", sid);
        singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
        singleResultJsonFormat.put("distinguishedName", dn); 
                
        String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
        // OU names are collected once each across the batch, even when several users share an OU.
        if(!objectOUList.contains(ouName)) {
            objectOUList.add(ouName);
        }
        singleResultJsonFormat.put("ouName", ouName); 
        
        // The API-limit check comes after authorization, so a denied user never hits this check.
        if(hasAPILimitExceeded(APIRequestsCountHandler.UNLOCK_USER_API_ID)) {
            singleResultJsonFormat.put("status","0");
            singleResultJsonFormat.put("statusMessage",this.rb.getString("admp.api.mgmt.api_limit_exceeded"));
            System.out.println("Finished executing unlockUser in MUnlockCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
            return singleResultJsonFormat;
        }
        
        String hostId = this.request.getRemoteHost();
        // Falls back to "Mobile" when the request has no remote host.
        hostId = (hostId==null) ? "Mobile" : hostId;
        auditDataObj = CommonUtil.getPersistence().constructDataObject();
        String moduleUsed = getModule();
        
        // Mask the auth token before it goes into the audit trail
        String authTokenUsed = null;
        if(authToken != null) {
            // Keeps characters 0 to 3 and 31 to 35 of the token. This needs a token of at least 36
            // characters; a shorter one throws, which the generic catch reports as an error.
            authTokenUsed = authToken.substring(0,4) + "******************" + authToken.substring(31,36);
        }
        
        Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, authTokenUsed, ReportsUtil.UNLOCK_USER_USER_MGMT_REPORT_ID, auditDataObj, this.rb,moduleUsed);
        // The audit id is recorded before the unlock is tried, so failed unlocks still appear in
        // auditIdList.
        auditIdList.add(audit_id);
        Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,null,null,sAMAccountName,guid,this.domainName,auditDataObj,this.objectType,true);
        audit_info.put("object_id", object_id);
        
        ArrayList<Properties> setAttributeList = new ArrayList<Properties>();
        // Describes the change for the technician audit as lockoutTime set to 0, a single Long
        // value.
        Properties p= new Properties();
        p.put("DATA_HANDLER_TYPE", new Long(10));
        p.put("ATTRIB_VALUE_COUNT", new Long(1));
        p.put("ATTRIB_LDAP_NAME", "lockoutTime");
        p.put("ATTRIB_VALUE",new Long(0));
        setAttributeList.add(p);
        
        // The message buffer is still empty at this point, so the audit entry is written with an
        // empty message.
        TechAuditAPI.getInstance().auditUserModification(this.loginId, this.rb.getString("admp.mgmt.user_mgmt.unlock_users.mgmtname.unlock_users"), sAMAccountName, this.domainName, setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, this.rb);
        
        
        Boolean isSingleModify = Boolean.FALSE;
        // Performs the actual unlock with isSingleModify false and the shared audit_info and
        // auditDataObj, which are completed further below.
        MgmtUtil.unlock(this.domainName,sid,dn,sAMAccountName,"",request, audit_info, auditDataObj, isSingleModify);         
        
        singleResultJsonFormat.put("status", "1");
        singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.mgmt.common.statmsg.successfully_modified"));   
        // The success text is also stored as error_msg in audit_info below, because that field
        // carries whatever the final message is.
        message = new StringBuffer(this.rb.getString("admp.mgmt.common.statmsg.successfully_modified"));         
        // Added only after MgmtUtil.unlock returns without throwing, so this list counts
        // successful unlocks only.
        auditObjectIdList.add(object_id);
    }catch(LocalizedException le){
        errorOccurred = true;
        le.printStackTrace();
        // A LocalizedException's message is resolved through the resource bundle, while other
        // exceptions use their plain message.
        message = new StringBuffer(this.rb.getString("admp.workflow.commitrequest.statmsg.error")+le.getMessage(this.rb));    
    }catch(Exception e){
        errorOccurred = true;
        e.printStackTrace();
        message = new StringBuffer(this.rb.getString("admp.workflow.commitrequest.statmsg.error")+e.getMessage());    
    }
    try{
        // Overwrites any status already set, so a failure after status "1" was written still
        // reports "0".
        if(errorOccurred) {
            singleResultJsonFormat.put("status", "0");
            singleResultJsonFormat.put("statusMessage", message);
        }
    
        audit_info.put("error_msg", message.toString());    
        HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, this.rb);
        // Persists the audit data object filled by the earlier audit calls together with the
        // status set just above.
        CommonUtil.getPersistence().update(auditDataObj);                   
        AuthTokenUtil.fillAuthtokenAuditDetails(authToken,this.rb.getString("admp.auth_token.text.scope_modify_user"),this.getModule(), message.toString(),this.request.getRemoteHost(),this.domainName);
        
        // The status check matches the literal "1" stored on success, so API counts and feature
        // counts go up only for successful unlocks when the license restricts this API.
        if (isAPIRestrictedByLicense(APIRequestsCountHandler.UNLOCK_USER_API_ID) && (singleResultJsonFormat.get("status") == "1")) {
            APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.UNLOCK_USER_API_ID, 1);
            ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.unlock_users_api", METrackerConstantsUtil.OBJECTS_COUNT, 1L, this.loginId, false, false);
        }
    }catch (JSONException e) {
        e.printStackTrace();
    } catch (DataAccessException e) {
        e.printStackTrace();
    }

    System.out.println("Finished executing unlockUser in MUnlockCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
    return singleResultJsonFormat;
}

@Override
public void fillResultFormat() {
    try{
        JSONObject jsonObj ;
        int size = this.inputFormat.length();
        for(int i=0;i<size;i++){
            JSONObject singleResultJsonFormat = new JSONObject();
            jsonObj = this.inputFormat.getJSONObject(i);
            if(jsonObj.has("sAMAccountName")){
                singleResultJsonFormat.put("sAMAccountName", jsonObj.getString("sAMAccountName")); 
            }
            if(jsonObj.has("userPrincipalName")){
                singleResultJsonFormat.put("userPrincipalName", jsonObj.getString("userPrincipalName"));
            }
            if(jsonObj.has("distinguishedName")){
                singleResultJsonFormat.put("distinguishedName", jsonObj.getString("distinguishedName"));
            }
            if(jsonObj.has("objectGUID")){
                singleResultJsonFormat.put("objectGUID", jsonObj.getString("objectGUID"));
            }
            // Status is always "0" here; no lookup, audit or unlock takes place.
            singleResultJsonFormat.put("status", "0");
            singleResultJsonFormat.put("statusMessage",this.rb.getString("admp.mgmt.common.statmsg.access_denied")); 
            this.outputFormat.put(singleResultJsonFormat);      
        }
        
        
    }catch (JSONException e) {
        
        // A malformed input stops the loop, so only results for the earlier entries stay in the
        // output.
        e.printStackTrace();
    }
    
}
}
