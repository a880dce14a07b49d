/*
 * Applies manager changes to directory users on behalf of a mobile or API client, one result
 * object per input row. commitMobileRequest walks the inputFormat array and passes each row that
 * has a "manager" key to commit. commit resolves the user, checks delegation, the manager and the
 * API limit, writes the change, and then records audit rows. The two lists it fills are shared
 * back to commitMobileRequest, and so is the OU of each successful user. Orchestration,
 * notifications and custom actions then fire once for the whole batch. checkAuthorization sets the
 * actionId that commit later uses to look up delegated OUs, so it has to run first.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MModifyManagerCommitListener extends MobileCommitListener {
    
    //Constant Key of StatusMessage
    String unableMsgKey = "usermanagement.messages.unable_modify_user";
    /**
     * The unable key prefixes the exception text when modifyUser fails, the error key covers an
     * empty attribute list, and the success key labels the technician audit entry.
     */
    String errorMsgKey = "admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error";
    String successMsgKey = "admp.mgmt.user_mgmt.mgmtname.address_org_attribs";

    public MModifyManagerCommitListener(HttpServletRequest request) throws Exception{
        super(request);
    }

    /**
     * Returns false both when the login lacks the modify-manager action for domainName and when
     * any exception occurs, such as a missing auth object on the request.
     */
    public boolean checkAuthorization() {
        boolean isAuthorized = false;
        try {
            ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable domainVsIds = authObject.getDomainActionMap();
            Long actionId = MgmtActionIdConstants.USERS_MODIFY_MANAGER_ACTIONID;
            // Stored on the instance because commit reads actionId to fetch the delegated OU and
            // exclude map for this same action.
            this.setActionId(actionId);
            isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, actionId.longValue());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return isAuthorized;
    }
    
    public void commitMobileRequest() {
        // Every audit row and trigger made in this request is tagged with the address/organization
        // report id.
        reportId=ReportsUtil.MODIFY_ADDRESS_ORGANIZATION_REPORT_ID.intValue();
        try{
            // Audit ids from every processed row go here, while audit object ids are added only
            // for successful rows, so the later triggers run only if at least one modification
            // succeeded.
            ArrayList<Long> auditIdList = new ArrayList<>();
            ArrayList<Long> auditObjectIdList = new ArrayList<>();
            ArrayList<String> objectOUList = new ArrayList<>();
            LinkedHashMap<String,String> guidOUName = new LinkedHashMap<>();
            for(int i=0;i<inputFormat.length();i++){
                JSONObject jsonObj = inputFormat.getJSONObject(i);
                // Rows without a "manager" key are skipped entirely and add no entry to
                // outputFormat, so the output can be shorter than the input.
                if(jsonObj.has("manager")) {
                    JSONObject singleResultFormat = commit(jsonObj, auditIdList, auditObjectIdList, objectOUList);
                    String status = singleResultFormat.optString("status");
                    // Only successful rows feed the GUID to OU map that orchestration uses. Rows
                    // that fail still get their result appended below.
                    if(!status.isEmpty() && status.equals("1")) {
                        String objectGUID = singleResultFormat.optString("objectGUID");
                        String ouName = singleResultFormat.optString("ouName");
                        guidOUName.put(objectGUID, ouName);
                    }
                    outputFormat.put(singleResultFormat);
                }
            }
            if(!auditObjectIdList.isEmpty()) {
                // A fixed object type of 1 is passed to orchestration, notification and
                // custom-action triggers alike.
                Integer userObjectId = 1;
                Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
                sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: "+reportId+" :: 1028");
                // Orchestration is started as a separate thread-like object before notifications
                // and custom actions are triggered, using the batch lists collected above.
                OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, auditObjectIdList,guidOUName,userObjectId,new Hashtable(), loginId, reportId, domainName, rb);
                orchestrationTrigger.start();
                
                triggerNotification(auditIdList, auditObjectIdList, userObjectId, null,reportId,viewId,objectOUList);
                triggerCustomAction(auditObjectIdList, userObjectId, null,reportId,objectOUList);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Processes one input row and always returns a result object, filled with status "0" or "1"
     * and a message. It has side effects on the three caller lists: the audit id is appended once
     * auditing begins, the object id only on success, and the OU once per distinct OU. Any
     * unexpected exception is printed, and whatever has been put into the result so far is
     * returned.
     */
    public JSONObject commit(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList){
        JSONObject singleResultJsonFormat = new JSONObject();
        DataObject auditDataObj=null;
        Hashtable audit_info=new Hashtable();
        try{
            String sAMAccountName;
            String userPrincipalName;
            String sid;
            String guid;
            String dn;
            {
                // getUserDetails signals failure through an ERROR property, and its value becomes
                // the status message directly.
                Properties userProperties = getUserDetails(jsonObj);
                if(userProperties.get("ERROR") != null) {
                    singleResultJsonFormat.put("status","0");
                    singleResultJsonFormat.put("statusMessage",userProperties.get("ERROR"));
                    System.out.println("Finished executingt modify departmen in MModifyManagerCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                    return singleResultJsonFormat;
                }
                sAMAccountName = (String)userProperties.get("SAM_ACCOUNT_NAME");
                userPrincipalName = (String)userProperties.get("LOGON_NAME");
                sid = (String)userProperties.get("SID_STRING");
                guid = (String)userProperties.get("OBJECT_GUID");
                dn = (String)userProperties.get("DISTINGUISHED_NAME");
            }
            
            // Every key of the row becomes a header and its value a cell in a single-row table,
            // which is the shape convertNameToDN expects. Each value is cast to String.
            Vector headerVector = new Vector();
            Vector valuesVector = new Vector();
            ArrayList<Vector> list = new ArrayList<>();
            Iterator itr = jsonObj.keys();
            while(itr.hasNext()) {
                String header = (String)itr.next();
                String value = (String)jsonObj.get(header);
                headerVector.add(header);
                valuesVector.add(value);
            }
            list.add(valuesVector);
            JSONObject statusObject = FcLayoutAuth.convertNameToDN(list,headerVector,domainName,loginId,true);
            // A null or empty status means the names could not be resolved, so the row is rejected
            // with the DN-or-sAMAccountName hint.
            if((statusObject == null) || (statusObject.length() == 0)) {
                singleResultJsonFormat.put("status","0");
                StringBuilder msg = new StringBuilder();
                msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"),new Object[]{}));        
                singleResultJsonFormat.put("statusMessage",msg);
                return singleResultJsonFormat;
            }
            // An ERROR_KEY is a resource-bundle key, and ERROR_KEY_PARAMS supplies its
            // MessageFormat arguments.
            if(statusObject.has("ERROR_KEY")) {
                singleResultJsonFormat.put("status","0");
                StringBuilder msg = new StringBuilder();
                Object[] params = (Object[])(Object[])statusObject.get("ERROR_KEY_PARAMS");
                msg.append(MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")),params));        
                singleResultJsonFormat.put("statusMessage",msg);
                return singleResultJsonFormat;
            }
            singleResultJsonFormat.put("sAMAccountName",sAMAccountName);
            ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
            // The target user's DN must fall inside the OUs delegated for this action and must not
            // be excluded.
            boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
            if(!isAuthorized) {
                singleResultJsonFormat.put("status","0");
                singleResultJsonFormat.put("statusMessage",rb.getString("admp.mgmt.common.statmsg.access_denied"));
                System.out.println("Finished executing modify departmen in MModifyManagerCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                return singleResultJsonFormat;
            }
            singleResultJsonFormat.put("userPrincipalName",userPrincipalName);
            singleResultJsonFormat.put("objectSID",sid);
            singleResultJsonFormat.put("objectGUID",guid);
            
            int managerIndex = FcLayoutAuth.getLdapNameIndex(headerVector, "manager");
            String managerDN = list.get(0).get(managerIndex).toString();
            // The manager value is checked against the same delegated OU map, so a technician
            // cannot assign a manager outside their scope.
            isAuthorized = HelpdeskUtil.isAuthorizedObject(managerDN, ouAndExcludeMapForAction);
            if(!isAuthorized) {
                singleResultJsonFormat.put("status","0");
                singleResultJsonFormat.put("statusMessage",rb.getString("admp.mgmt.common.statmsg.access_denied"));
                System.out.println("Finished executing modify manager in MModifyManagerCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                return singleResultJsonFormat;
            }
            
            Long apiId = APIRequestsCountHandler.MODIFY_MANAGER_API_ID;
            // The limit is checked before any audit data object is built, so a rejected row leaves
            // no audit rows.
            if (hasAPILimitExceeded(apiId)) {
                singleResultJsonFormat.put("status","0");
                singleResultJsonFormat.put("statusMessage",rb.getString("admp.api.mgmt.api_limit_exceeded"));
                System.out.println("Finished executing modify manager in MModifyModifyCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                return singleResultJsonFormat;
            }
        
            Hashtable result = new Hashtable();
            result.put("OBJECT_GUID", guid); //object guid inserted in result hashtable
            // The result table keeps the braced GUID, and the local copy drops the braces. For
            // example, "{1a-2b}" becomes "1a-2b".
            guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));
            StringBuffer message = new StringBuffer();
            //========================================Audit===================================================//
            String hostId= request.getRemoteHost();
            // A request with no remote host is audited with host "Mobile".
            hostId = hostId == null?"Mobile":hostId;
                        
            auditDataObj = CommonUtil.getPersistence().constructDataObject();
            String moduleUsed = getModule();
            String authTokenUsed = null;
            if(authToken!=null){
                // The token is masked as its first 4 characters, 18 asterisks and characters 31 to
                // 35. For a 36-character token that keeps 9 real characters, and the token must be
                // at least 36 characters long.
                authTokenUsed = authToken.substring(0,4)+"******************"+authToken.substring(31,36);
            }
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed,reportId,auditDataObj,rb,moduleUsed);
            
            // The audit id is recorded whether or not the modification below succeeds.
            auditIdList.add(audit_id);
            Long object_id=HDTAuditUtil.fillAuditObjDetails(audit_id,null,null,sAMAccountName, domainName, auditDataObj,true);
            audit_info.put("object_id",object_id);
            //========================================Audit===================================================//
            ArrayList setAttributeList=new ArrayList();
            ArrayList modifyAttributeList= new ArrayList();
            ArrayList winNTProviderList=new ArrayList();
            Properties managerAttribute = new Properties();
            // The manager is described as a single-valued attribute replacement on the LDAP
            // "manager" attribute, using the value from the converted row.
            managerAttribute.put("DATA_HANDLER_TYPE", new Long(1));
            managerAttribute.put("ATTRIB_VALUE_COUNT", new Long(1));
            managerAttribute.put("ATTRIB_LDAP_NAME", "manager");
            managerAttribute.put("ATTRIB_VALUE", list.get(0).get(managerIndex).toString());
            modifyAttributeList.add(managerAttribute);
            HashMap policyStatusMap=new HashMap();
            if((modifyAttributeList.size()==0)&&(setAttributeList.size()==0))
            {
                singleResultJsonFormat.put("status","0");
                singleResultJsonFormat.put("statusMessage",rb.getString(errorMsgKey));
            }
            else{
                try{                
                    // A failure here is turned into status "0", with the localized exception text
                    // after the unable message, and the audit steps below still run with that
                    // message.
                    ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,userPrincipalName,modifyAttributeList,setAttributeList, winNTProviderList,getAttributeList(),null);
                    singleResultJsonFormat.put("status","1");
                    message.append(rb.getString("client.contacts.AddressAttributeListener.successfully_modified"));
                    // The object id is added only on success, and this is what lets
                    // commitMobileRequest decide whether to fire triggers.
                    auditObjectIdList.add(object_id);
                    singleResultJsonFormat.put("statusMessage",message);
                }
                catch(LocalizedException le)
                {
                    singleResultJsonFormat.put("status","0");
                    singleResultJsonFormat.put("statusMessage",rb.getString(unableMsgKey)+le.getMessage(rb));
                }
                catch(Exception e)
                {
                    singleResultJsonFormat.put("status","0");
                    singleResultJsonFormat.put("statusMessage",rb.getString(unableMsgKey)+e.getMessage());
                }
            }
            if(policyStatusMap.size()>0)
            {
                CommonUtil.getAttributeModified(policyStatusMap,modifyAttributeList,rb);
            }
            
            // The technician audit receives the final status message, so it has to run after the
            // modify attempt has set it.
            TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString(successMsgKey), sAMAccountName, domainName, setAttributeList, modifyAttributeList, new ArrayList(), singleResultJsonFormat.get("statusMessage").toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
            
            audit_info.put("error_msg", singleResultJsonFormat.get("statusMessage").toString());
            // The object status is filled from the same message before the single update call
            // writes the whole audit data object.
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
            
            CommonUtil.getPersistence().update(auditDataObj);
            //========================================================================================
            AuthTokenUtil.fillAuthtokenAuditDetails(authToken,rb.getString("admp.auth_token.text.scope_modify_user"),this.getModule(),message.toString(),request.getRemoteHost(),this.domainName);
            
            // Each distinct OU is added once to the shared list used by the notification and
            // custom-action triggers. The OU is also returned so that successful rows can be
            // mapped by GUID.
            String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
            if(!objectOUList.contains(ouName)) {
                objectOUList.add(ouName);
            }
            singleResultJsonFormat.put("ouName",ouName);
            
            // Usage counters for license-restricted APIs are incremented by one only when this
            // row's status is "1".
            if(isAPIRestrictedByLicense(apiId) && singleResultJsonFormat.get("status") == "1") {
                APIRequestsCountHandler.getInstance().updateCount(apiId,1);
                ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.modify_manager_api",METrackerConstantsUtil.OBJECTS_COUNT,1L,loginId,false,false);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        System.out.println("Finished executing modifyManager in MModifyManagerCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
        return singleResultJsonFormat;
    }
    /**
     * Builds an access-denied result for every input row, including rows without a manager. Each
     * result echoes whichever of the four identifiers the row carried and sets status "0".
     */
    public void fillResultFormat(){
        JSONObject singleResultJsonFormat = new JSONObject();
        try{
            int size = inputFormat.length();
            for(int i=0;i<size;i++){
                JSONObject jsonObj = inputFormat.getJSONObject(i);
                // A fresh object per row keeps earlier results from being overwritten, since
                // outputFormat holds references to them.
                singleResultJsonFormat = new JSONObject();
                if(jsonObj.has("sAMAccountName"))
                    singleResultJsonFormat.put("sAMAccountName",jsonObj.getString("sAMAccountName"));
                if(jsonObj.has("userPrincipalName"))
                    singleResultJsonFormat.put("userPrincipalName",jsonObj.getString("userPrincipalName"));
                if(jsonObj.has("distinguishedName"))
                    singleResultJsonFormat.put("distinguishedName",jsonObj.getString("distinguishedName"));
                if(jsonObj.has("objectGUID"))
                    singleResultJsonFormat.put("objectGUID",jsonObj.getString("objectGUID"));
                singleResultJsonFormat.put("status","0");
                singleResultJsonFormat.put("statusMessage",rb.getString("admp.mgmt.common.statmsg.access_denied"));
                outputFormat.put(singleResultJsonFormat);
            }    
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }
}
