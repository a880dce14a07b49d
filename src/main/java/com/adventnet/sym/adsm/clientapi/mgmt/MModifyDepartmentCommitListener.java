/*
 * Changes the department attribute of directory users for a mobile client request and builds one
 * JSON result per input entry in outputFormat. commitMobileRequest passes each entry that carries
 * a department to commit, which finds the user, checks delegated scope and the API limit, then
 * applies the change through ADHandlerForMgmt.modifyUser and writes an audit record. Audit ids,
 * audited object ids, OU names and GUID-to-OU pairs collect in lists shared across those calls,
 * and they drive orchestration, notifications and custom actions once the loop ends.
 * checkAuthorization sets the action id that commit later reads, so it has to run first.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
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
 * Request state comes from MobileCommitListener, including request, domainName, inputFormat,
 * outputFormat, rb, loginId, reportId and authToken.
 */
public class MModifyDepartmentCommitListener  extends MobileCommitListener {

	/**
	 * Resource bundle keys for messages that are looked up through rb when a result or an audit
	 * entry is written.
	 */
	String unableMsgKey = "usermanagement.messages.unable_modify_user";
	String errorMsgKey = "admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error";
	String successMsgKey ="admp.mgmt.user_mgmt.mgmtname.address_org_attribs";
	public MModifyDepartmentCommitListener(HttpServletRequest request) throws Exception {
		super(request);
	}
	
	/**
	 * Looks up the domain-to-action map on the request's auth object, records the
	 * modify-department action id through setActionId and asks ClientUtil whether that action is
	 * granted in domainName. Any exception, for example a missing ADMP_AUTH_OBJECT attribute, is
	 * printed and leaves the result false, so a failure denies access.
	 */
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		try {
			ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsIds = authObject.getDomainActionMap();
			Long actionId = MgmtActionIdConstants.USERS_MODIFY_DEPT_ACTIONID;
			setActionId(actionId);
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, actionId.longValue());				
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return isAuthorized;
	}
	
	public void commitMobileRequest() {
		reportId = ReportsUtil.MODIFY_ADDRESS_ORGANIZATION_REPORT_ID;
		try {
			ArrayList<Long> auditIdList = new ArrayList();
			ArrayList<Long> auditObjectIdList = new ArrayList();
			ArrayList<String> objectOUList = new ArrayList();
			LinkedHashMap<String,String> guidOUName = new LinkedHashMap();
			// Entries without a department key are skipped outright and get no entry in
			// outputFormat.
			for (int i = 0; i < inputFormat.length(); i++) {
                JSONObject jsonObj = inputFormat.getJSONObject(i);
                if(jsonObj.has("department"))
                {
                  JSONObject singleResultFormat = this.commit(jsonObj,auditIdList,auditObjectIdList,objectOUList);
                  String status = singleResultFormat.optString("status");
                  // Only successful entries enter guidOUName, but failed entries are still added
                  // to the output.
                  if(!status.isEmpty() && status.equals("1"))
                  {
                	  String objectGUID = singleResultFormat.optString("objectGUID");
                	  String ouName =singleResultFormat.optString("ouName");
                	  guidOUName.put(objectGUID, ouName);
                  }
                  outputFormat.put(singleResultFormat);
                }
			}
			// commit adds an object id only after modifyUser succeeds, so follow-up automation
			// runs only when at least one change was applied.
			if(!auditObjectIdList.isEmpty())
			{	
				Integer userObjectId =1;		
				Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
				sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+reportId +" :: 1027");
				com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger orchestrationTrigger = new com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger(auditIdList, auditObjectIdList, guidOUName, userObjectId, new Hashtable(), loginId, reportId, domainName, rb); 
	    		orchestrationTrigger.start(); 			
				triggerNotification(auditIdList,auditObjectIdList,userObjectId,null,reportId, viewId,objectOUList);
				triggerCustomAction(auditObjectIdList,userObjectId,null,reportId,objectOUList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 				
	}
	
	/**
	 * Returns a result carrying status "1" or "0" and a statusMessage, and appends to the caller's
	 * lists as it goes. The early returns for a lookup error, an out-of-scope DN or an exceeded
	 * API limit come before any audit record is made, so those entries add nothing to the lists.
	 */
	public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList) {
		
		JSONObject singleResultJsonFormat = new JSONObject();
		
		DataObject auditDataObj=null;
		Hashtable audit_info = new Hashtable();
		try{                     
            String department ="";    
            String sAMAccountName;
            String userPrincipalName;
            String sid;
            String guid;
            String dn;
            //use existing details
            if(jsonObj.has("sAMAccountName") && jsonObj.has("userPrincipalName")&& jsonObj.has("objectSID") && jsonObj.has("objectGUID")&&  jsonObj.has("distinguishedName"))
            {
            	// All five identity keys must be present to use the supplied values. If any one is
            	// missing, the user is looked up again through getUserDetails.
            	sAMAccountName = jsonObj.getString("sAMAccountName");
            	userPrincipalName = jsonObj.getString("userPrincipalName");
            	sid = jsonObj.getString("objectSID");
            	guid = jsonObj.getString("objectGUID");
            	dn = jsonObj.getString("distinguishedName"); 
            }
            else
            {                                                   
            Properties userProperties = getUserDetails(jsonObj);                                                                                                              
            // A non-null ERROR property marks a failed lookup, and its text becomes the status
            // message.
            if(userProperties.get("ERROR")!=null)
            {            	
                singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage",userProperties.get("ERROR"));
                System.out.println( "Finished executingt modify departmen in MModifyDepartmentCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
                return singleResultJsonFormat;
            }
            sAMAccountName = (String)(userProperties.get("SAM_ACCOUNT_NAME"));
            userPrincipalName =(String)(userProperties.get("LOGON_NAME"));
            sid =(String)(userProperties.get("SID_STRING"));
            guid =(String)(userProperties.get("OBJECT_GUID"));
            dn = (String)(userProperties.get("DISTINGUISHED_NAME")); 
            }
            
            // Always true when called from commitMobileRequest. Otherwise department stays "" and
            // that empty value is written.
            if(jsonObj.has("department"))
            {
            	department = jsonObj.getString("department");
            }		                          
            
            singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
            ADMPAuthObject authObject = (ADMPAuthObject)this.request.getAttribute("ADMP_AUTH_OBJECT");
    		HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, this.actionId, authObject);
    		// The DN is checked against the delegated OUs and exclusions for this.actionId, which
    		// checkAuthorization set.
    		boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
    		if (!isAuthorized) {
    			singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage",this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
                System.out.println("Finished executing modify department in MModifyDepartmentCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
                return singleResultJsonFormat;
    	    }		                                
            
            singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
            singleResultJsonFormat.put("objectSID", sid);
            singleResultJsonFormat.put("objectGUID", guid);   
            
            Long apiId = APIRequestsCountHandler.MODIFY_DEPARTMENT_API_ID;
            // The limit is checked only after authorization. The counter itself is raised further
            // down, and only for a successful change.
            if (hasAPILimitExceeded(apiId)){
               singleResultJsonFormat.put("status", "0");
               singleResultJsonFormat.put("statusMessage",rb.getString("admp.api.mgmt.api_limit_exceeded")); 
               System.out.println( "Finished executing modify department in MModifyDepartmentCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
               return singleResultJsonFormat;
            }   
            
            Hashtable result = new Hashtable();
            result.put("OBJECT_GUID", guid);
            // Keeps the text between the first '{' and the first '}', so "{ab-12}" becomes
            // "ab-12". A value without braces makes substring throw, and the outer catch then
            // returns the partial result with no status. The output already holds the braced form.
            guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));
            
      
            StringBuffer message = new StringBuffer();
            
            String hostId = request.getRemoteHost();
            // The audit host falls back to "Mobile" when no remote host is known.
            hostId = hostId==null ? "Mobile" : hostId;
            auditDataObj = CommonUtil.getPersistence().constructDataObject(); 
            String moduleUsed = this.getModule();
            String authTokenUsed =null;
            if(authToken!=null)
			{   
            	// Masks the token for auditing by keeping characters 0–3 and 31–35 around 18
            	// asterisks, so a 36-character token becomes 27 characters. The token must be at
            	// least 36 characters long.
            	authTokenUsed = authToken.substring(0, 4) +"******************"+ authToken.substring(31, 36);
			}
            // The audit id is recorded before the change is tried, so auditIdList counts attempts
            // while auditObjectIdList counts successes.
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,authTokenUsed,reportId,auditDataObj,rb,moduleUsed); 
            auditIdList.add(audit_id);
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,null,null,sAMAccountName,domainName,auditDataObj,Boolean.valueOf(true));       
            audit_info.put("object_id",object_id); 
            ArrayList setAttributeList = new ArrayList();
            ArrayList modifyAttributeList = new ArrayList();
            ArrayList winNTProviderList =new ArrayList();
            
            // A single-valued modification of the LDAP attribute "department" that carries the
            // requested value.
            Properties p1 = new Properties();
            p1.put("DATA_HANDLER_TYPE", new Long(3));
            p1.put("ATTRIB_VALUE_COUNT",new Long(1));
            p1.put("ATTRIB_LDAP_NAME","department");
            p1.put("ATTRIB_VALUE",department); 
            modifyAttributeList.add(p1);
            
            HashMap policyStatusMap = new HashMap(); 
            
            if(modifyAttributeList.size()== 0 && setAttributeList.size()==0)
            {
                singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage",rb.getString(errorMsgKey));
            }                                              
            else
            {
                try     
                {                        
                        // The result becomes status "1", and the object id is recorded, only if
                        // this call returns without throwing.
                        ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, userPrincipalName, modifyAttributeList,setAttributeList, winNTProviderList, getAttributeList(), null);                    
                        singleResultJsonFormat.put("status", "1");                    
                        message.append(rb.getString("client.contacts.AddressAttributeListener.successfully_modified"));
                        auditObjectIdList.add(object_id);
                        singleResultJsonFormat.put("statusMessage",message);
                }
                catch(LocalizedException le)
                {                    
                        singleResultJsonFormat.put("status", "0");
                        singleResultJsonFormat.put("statusMessage",rb.getString(unableMsgKey)+ le.getMessage(rb));                        
                }
                catch(Exception e)
                {                    
                        singleResultJsonFormat.put("status", "0");
                        singleResultJsonFormat.put("statusMessage",rb.getString(unableMsgKey)+e.getMessage());                                                                
                }	                                
            }
            if(policyStatusMap.size() > 0)
            {
                    CommonUtil.getAttributeModified(policyStatusMap, modifyAttributeList,rb);
            }
            // The modification is audited on both success and failure, with the final status
            // message as the result text.
            TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString(successMsgKey),sAMAccountName,domainName,setAttributeList,modifyAttributeList,new ArrayList(),singleResultJsonFormat.get("statusMessage").toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);   
            audit_info.put("error_msg",singleResultJsonFormat.get("statusMessage").toString());
            HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
            // Persists the data object built up by fillAuditDetails, fillAuditObjDetails and
            // fillAuditObjectStatus in one update.
            CommonUtil.getPersistence().update(auditDataObj);
//Log entry
            AuthTokenUtil.fillAuthtokenAuditDetails(authToken, rb.getString("admp.auth_token.text.scope_modify_user"),getModule(), message.toString(), request.getRemoteHost(), domainName);
            // Each OU name goes into objectOUList once, however many users from that OU are
            // changed.
            String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
            if ( !objectOUList.contains(ouName) ){
            	objectOUList.add(ouName);
            }
            singleResultJsonFormat.put("ouName",ouName);
            // License-limited APIs have their request count and feature usage raised by one per
            // successful change.
            if(isAPIRestrictedByLicense(apiId) && singleResultJsonFormat.get("status")=="1"){
               APIRequestsCountHandler.getInstance().updateCount(apiId,1);
               ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.modify_department_api",METrackerConstantsUtil.OBJECTS_COUNT,1L,loginId,false,false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        System.out.println( "Finished executing ModifyDepartment in MModifyDepartmentCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
        return singleResultJsonFormat;                   
	}
	
	/**
	 * Answers every input entry, including those without a department, with status "0" and an
	 * access-denied message, copying whichever identifiers the entry supplies.
	 */
	public void fillResultFormat() {
		JSONObject singleResultJsonFormat = new JSONObject();
		try {
			int size = inputFormat.length();
			for (int i = 0; i < size; i++) {
                JSONObject jsonObj = inputFormat.getJSONObject(i);      
                // A fresh object for each entry keeps the results in outputFormat from sharing
                // state.
                singleResultJsonFormat = new JSONObject();
                if(jsonObj.has("sAMAccountName"))
                	singleResultJsonFormat.put("sAMAccountName", jsonObj.getString("sAMAccountName"));
                if(jsonObj.has("userPrincipalName"))
                	singleResultJsonFormat.put("userPrincipalName", jsonObj.getString("userPrincipalName"));
                if(jsonObj.has("distinguishedName"))
		        	singleResultJsonFormat.put("distinguishedName", jsonObj.getString("distinguishedName"));
                if(jsonObj.has("objectGUID"))
                	singleResultJsonFormat.put("objectGUID", jsonObj.getString("objectGUID"));                      
                
                singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage",rb.getString("admp.mgmt.common.statmsg.access_denied"));                 
                outputFormat.put(singleResultJsonFormat);            
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
