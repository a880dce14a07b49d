/*
 * Creates Office 365 users from directory users, either from a selection or from a CSV upload.
 * performMgmtAction reads the request input: usage location, a given or policy-generated password,
 * domains, and licenses with their disabled service plans. It stores these and the audit entries
 * in instance fields, registers a status updater under a new generation id, and starts a create
 * action. modifyUser then reads that shared state for each user, so performMgmtAction must run
 * first on the same instance. updateStatus maps a user's outcome into result-view columns.
 */
package com.adventnet.sym.adsm.common.webclient.waad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.waad.IWAADBulkMgmtListener;
import com.adventnet.sym.adsm.common.server.waad.WAADBulkMgmtController;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365BulkCreateUserMgmtListener extends O365AbstractListener implements IWAADBulkMgmtListener {
    
    /**
     * Set by performMgmtAction. Until then, modifyUser returns the access-denied key for every
     * user.
     */
    boolean isAuthorised = false;
    /**
     * "-" stays in place when the input has no usageLocation.
     */
    String usageLocation = "-";
    String country = "-";
    /**
     * Either taken from the input or generated from the password policy. It is handed to the
     * create actions.
     */
    String newPassword ="";
    /**
     * One entry per license, holding "AccountSku" and "DisabledPlans". performMgmtAction appends
     * to this list and does not reset it. modifyUser passes it to ADHandler and counts its SKUs as
     * consumed.
     */
    ArrayList<Properties> licenseDetails = new ArrayList<>();
    /**
     * Attribute name and value pairs that modifyUser passes to every audit call it makes.
     */
    ArrayList auditPropList = new ArrayList();
    String o365SelectedDomain ="";
    String adDomain ="";
    
    @Override
    public JSONObject performMgmtAction(String tenantId,Integer reportId,Object selectedUsers, Object inputJsonObject,HttpServletRequest request,Long loginId,AdventNetResourceBundle rb){
        
        JSONObject rvcJsonObject = new JSONObject();
        try{
            JSONArray selectedUsersList = (JSONArray) selectedUsers;
            JSONObject inputJsonObj = (JSONObject) inputJsonObject;
            // Loads the result-view configuration for the create-user result. Its CLASS_NAME
            // column names the StatusUpdater implementation, which is instantiated below.
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), RVCConstants.O365_CRT_USER_RESULT_RVC_ID, 0);
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
            long generationId = WAADBulkMgmtUtil.getNewGenerationId(reportId, loginId);

            // The name is trimmed before loading. newInstance needs a public no-argument
            // constructor, and any failure aborts the whole method.
            StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();

            // Registered under the generation id before either action starts, so status reports
            // for this run have a target.
            WAADBulkMgmtController.getInstance().addStatusUpdator(generationId, statusUpdater);

            isAuthorised=isAuthorized(tenantId,request);

            // country is read only together with usageLocation. If usageLocation is present
            // without country, getString throws and an empty JSON object is returned.
            if(inputJsonObj.has("usageLocation")){
            
                usageLocation = inputJsonObj.getString("usageLocation");
                country=inputJsonObj.getString("country");
            }
            JSONArray authOUList = new JSONArray();
            if(inputJsonObj.has("authOUList")){
                authOUList = (JSONArray) inputJsonObj.get("authOUList");
            }
            // Without a supplied password, one is generated from the current password policy.
            if(inputJsonObj.has("password")){
                
                newPassword=inputJsonObj.getString("password");
            }
            else{
                PasswordPolicy pwdPolicy = new PasswordPolicy();
                pwdPolicy.setPolicyDetails();
                newPassword = PasswordGenerator.generatePassword(pwdPolicy, rb);
            }
            
             if(inputJsonObj.has("o365SelectedDomain")){
                
                  o365SelectedDomain=inputJsonObj.getString("o365SelectedDomain");
            }
             // adDomain and Licenses are required. A missing key throws, and the method returns
             // the still-empty rvcJsonObject.
             adDomain=inputJsonObj.getString("adDomain");
            
             JSONArray licArray =inputJsonObj.getJSONArray("Licenses");
            
            // Builds the audit text of license display names, separated by ", ".
            StringBuilder sb =new StringBuilder();
            for(int i = 0; i<licArray.length(); i++){
                if(sb.length() > 0){
                    sb.append(", ");
                }
                JSONObject licJson = licArray.getJSONObject(i);
                Properties curLicense = new Properties();
                curLicense.put("AccountSku",licJson.getString("ACCOUNT_SKU_ID"));
                sb.append(rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(licJson.getString("ACCOUNT_SKU_ID"))));

                JSONArray spArray =licJson.getJSONArray("ServicePlans");
                String disabledPlans = new String();
                ArrayList<String> selectedPlans = new ArrayList<String>();
                // Splits plans: disabled ones go into a comma-separated list of service names, and
                // enabled ones into a list of display names.
                for(int j = 0; j<spArray.length(); j++){
                    JSONObject spJson = spArray.getJSONObject(j);
                    if(spJson.getBoolean("IS_DISABLED")){
                        if(disabledPlans.length() == 0){
                            disabledPlans= spJson.getString("SERVICE_NAME");
                        }
                        else{
                            disabledPlans = disabledPlans + ("," + spJson.getString("SERVICE_NAME"));
                        }
                    }
                    else{
                        selectedPlans.add(rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(spJson.getString("SERVICE_NAME"))));
                    }
                }

                // The enabled-plan list is appended only when some plan is disabled, in ArrayList
                // form with no separator. For example, license E3 with plan A disabled and B, C
                // enabled adds "E3[B, C]", while E3 with nothing disabled adds just "E3".
                if(disabledPlans != null && disabledPlans.length() != 0){
                    sb.append(selectedPlans);
                }

                // For the AzureAD module, the disabled service names are replaced by plan ids from
                // the cached license properties, so "A,B" becomes "idA,idB". A name absent from
                // the map contributes the text null.
                if(O365InfoCache.getInstance().getInstalledModule().equalsIgnoreCase("AzureAD") && disabledPlans != null && disabledPlans.length() != 0){
                    // Azure AD expects plan ids rather than service names
                    String [] planList = disabledPlans.split(",");
                    Properties licenseProp = (Properties) O365InfoCache.getInstance().getO365LicenseStatusProps(licJson.getString("ACCOUNT_SKU_ID"),tenantId);
                    HashMap serviceNameVsPlanId = (HashMap)licenseProp.get("serviceNameVsPlanId");
                    disabledPlans = "";
                    for(int j = 0; j< planList.length; j++){
                        String serviceName = planList[j];
                        if(disabledPlans.length() > 0){
                            disabledPlans +=  ",";
                        }
                        disabledPlans += (String) serviceNameVsPlanId.get(serviceName);
                    }
                }
                // Empty when no plan of this license is disabled.
                curLicense.put("DisabledPlans",disabledPlans);
                licenseDetails.add(curLicense);
            }
            
            Properties licProp = new Properties();
            licProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.reports.o365.Licenses"));
            licProp.put("ATTRIB_VALUE", sb.toString());
            auditPropList.add(licProp);
            
            // The parameter must parse as an integer, or the method ends with an empty result.
            // Values below 2 take the CreateAction branch, and 2 or more take the CSV branch.
            Integer selectedObjectsView = Integer.parseInt(request.getParameter("selectedObjectsView"));
            // Stores context on inherited fields that modifyUser reads later, together with
            // tenantPwd and attributeList.
            this.loginId = loginId;
            this.tenantId = tenantId;
            this.rb = rb;
            this.objectClass = "o365user";
            this.baseTableName = "O365Users";
            this.tableKey = "OBJECT_ID";
            // Fills the inherited attributeList that ADHandler receives in modifyUser.
            initAttributeList(reportId);
            
                // The audit entries record the action, usage location, domain and a masked
                // password; the real password is never stored in them.
                Properties auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt"));
                auditProp.put("ATTRIB_VALUE",rb.getString("admp.mgmt.user_mgmt.cre_single_user.button_create_user"));
                auditPropList.add(auditProp);
                
                auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.usage_location"));
                auditProp.put("ATTRIB_VALUE", country);
                auditPropList.add(auditProp);
                
                auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.password"));
                auditProp.put("ATTRIB_VALUE", "********");
                auditPropList.add(auditProp);
                
                auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.o365.o365_domain"));
                auditProp.put("ATTRIB_VALUE", o365SelectedDomain);
                auditPropList.add(auditProp);
                
            
            Long userCreationID = null;
            JSONArray headerJsonArray = null;
            
            if(selectedObjectsView < 2){
                
                CreateAction action = new CreateAction(generationId,selectedUsersList,true,request.getRemoteHost(),newPassword,usageLocation,o365SelectedDomain, adDomain);
                action.start();
            
            } else {
                
                // The CSV branch also needs the userCreationID and headerJsonArray parameters.
                // Both are echoed back in customParams below.
                userCreationID = Long.parseLong(request.getParameter("userCreationID"));
                headerJsonArray = new JSONArray(request.getParameter("headerJsonArray"));
                CreateCSVAction action = new CreateCSVAction(generationId,selectedUsersList,headerJsonArray,true,userCreationID,request.getRemoteHost(),newPassword,usageLocation,o365SelectedDomain, adDomain, authOUList);
                action.start();
                
            }
            
            // The response carries the generation id and a running flag, so the result view can be
            // tied to this run.
            rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(0, RVCConstants.O365_CRT_USER_RESULT_RVC_ID, null, rvcDataObject, rb, 1L);
            rvcJsonObject.put("isReportRunning", true);
            rvcJsonObject.put("generationId", generationId);
            JSONObject json = new JSONObject();
            if(selectedObjectsView < 2){
                json.put("isCsvMgmt",false);
            } else {
                
                json.put("isCsvMgmt",true);
                json.put("userCreationID",userCreationID);
                json.put("headerJsonArray",headerJsonArray);
                json.put("userIndexes",selectedUsersList);
                
            }
            // customParams is stored as a JSON string and not as a nested object.
            rvcJsonObject.put("customParams",json.toString());
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
        
        return rvcJsonObject;
    }
    
     /**
      * Handles one user and returns either ADHandler's result or a resource key. The result counts
      * as a success only when it parses as JSON. Then the license consumption is updated and a
      * success audit entry is written. Otherwise the audit records the result as the status.
      */
     @Override
     public String modifyUser(String uniqueValue, String uniqueValueNativeParamName, Hashtable audit_info,
            DataObject auditDataObj, Object userDetail){
        // The fallback key returned when creation throws before a result is set.
        String result="admp.mgmt.gpo_mgmt_some_err_occ";
         try{
            
             String objName = CommonUtil.objNameFromDataObj(auditDataObj);
             // An empty object name from the audit data falls back to uniqueValue.
             objName = objName.equals("") ? uniqueValue : objName;
             try {
                if(isAuthorised){
                    result=ADHandler.createO365UserFromADUser(tenantId, tenantPwd, userDetail,licenseDetails, attributeList , this);
                    // Parsing the result is the success test. A non-JSON result throws, which
                    // skips the license update and the success audit and leads to the general
                    // audit below.
                    try{
                        
                        // if an exception occurs then it is not created so just send result.
                        JSONObject test = new JSONObject(result);
                        
                        ArrayList addedLicenseList = new ArrayList();
                        for(int i=0; i<licenseDetails.size(); i++){
                        addedLicenseList.add(licenseDetails.get(i).get("AccountSku"));
                        }
                        // Each license's AccountSku is counted as one more consumed license for
                        // the tenant.
                        O365InfoCache.getInstance().updateLicenseConsumptionData(addedLicenseList, "add", tenantId);
                        TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.mgmt.office365.mgmtname.create_user"), objName, adDomain, auditPropList, new ArrayList(), new ArrayList(), rb.getString("admp.workflow.success.status.msg.create_m365_account_for_existing_ad_user"), (Long)audit_info.get("object_id"), auditDataObj, rb);
                        return result;
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                else{
                    result="client.reports.ReportMgmtHandler.access_denied";
                }
             
             } catch (Exception e) {
                e.printStackTrace();
             }
             
            // Reached on access denied, on a failed creation, or on a non-JSON result. The result
            // key is recorded as the status.
            TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.mgmt.office365.mgmtname.create_user"), objName, adDomain, auditPropList, new ArrayList(), new ArrayList(), result, (Long)audit_info.get("object_id"), auditDataObj, rb);
            return result;
         }catch(Exception e){
            e.printStackTrace();
            return result;
         }
        
     }
     
    /**
     * On SUCCESS the row shows USER_PRINCIPAL_NAME and DISPLAY_NAME; otherwise it shows LOGON_NAME
     * and "-". A missing STATUS property throws a NullPointerException.
     */
    @Override
    public Properties updateStatus(Properties userProp,String statusMessage){
        
        Properties resProp = new Properties();
        if(userProp.getProperty("STATUS").equalsIgnoreCase("SUCCESS")){
            
            resProp.put(302,userProp.getProperty("SAM_ACCOUNT_NAME"));
            resProp.put(701,userProp.getProperty("USER_PRINCIPAL_NAME"));
            resProp.put(703,userProp.getProperty("DISPLAY_NAME"));
            resProp.put(708,statusMessage);
            
        } else {
        
            resProp.put(302,userProp.getProperty("SAM_ACCOUNT_NAME"));
            resProp.put(701,userProp.getProperty("LOGON_NAME"));
            resProp.put(703,"-");
            resProp.put(708,statusMessage);
        
        }
        
        return resProp;
        
    }

	public boolean isReturnData(){
		return false;
	}
	/**
	 * No-op; the domain comes from the adDomain input in performMgmtAction instead.
	 */
	@Override
	public void	setDomainName(String domainName){}
	
    /**
     * Checks the request against the fixed action id and the configured domain names.
     */
    private boolean isAuthorized(String tenantId,HttpServletRequest request) {
    	
    	Long actionId = 41013L;
    	ArrayList<String> configuredDomainList = DomainUtil.getConfiguredDomainNamesList();
    	return ClientAuthorizationUtil.isAuthorizedForIamAppAction(request, configuredDomainList, actionId);
    }
    
}
