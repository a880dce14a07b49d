package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

// Static helpers that build workflow creation and modification requests and read and validate CSV imports.
public class FcExecuteFormFlow implements FcLayoutRhsConstants
{
    /**
     * Builds and submits one workflow request for user creation, then starts rule processing for
     * it. Any failure, including a missing "priority", "subject" or "description" key in
     * wfCreateRequestJson, is caught and printed, and the method returns -1 instead of throwing.
     * Callers must check for -1.
     */
    public static Long createUserCreationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb, boolean isBulk, ArrayList<Hashtable> inputList)
    {
        Long requestId = -1L;
        try {
            final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            // Bulk and single creation are submitted under different request action ids.
            // Everything else about the request is built the same way.
            if(isBulk) {
                actionToPerform.put("RequestAction", 22L);
            } else {
                actionToPerform.put("RequestAction", 21L);
            }
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            if (inputList != null) {
                // Each entry must hold String "name" and "value" and a non-null Boolean
                // "isMultiple". A missing flag throws on unboxing, so no request is created and -1
                // is returned. A null inputList just adds no inputs.
                for(int i = 0; i < inputList.size(); i++){
                    Hashtable<String,Object> input = inputList.get(i);
                    String name = (String) input.get("name");
                    String value = (String) input.get("value");
                    Boolean isMultiple = (Boolean) input.get("isMultiple");
                    final AdmpInput admpInput = new AdmpInput(name, value, isMultiple.booleanValue());
                    multipleInputs.add(admpInput);
                }
            }
            // The template category input always goes last, after the caller's inputs, and is
            // never marked multiple.
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);
            
            // Without a "mode" key the request is manual. A non-zero automationId later overrides
            // this with robo mode.
            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode"):AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            Long automationId=null;
            // An automationId of 0 is treated the same as no automationId, so the request is
            // created without a scheduled robo.
            if(wfCreateRequestJson.has("automationId") && wfCreateRequestJson.getLong("automationId")!=0){
                automationId = wfCreateRequestJson.getLong("automationId");
                ScheduledRequest robo = new ScheduledRequest(automationId, false);
                robo.setUserCreationId(objectCreationId);
                robo.setRb(rb);
                // Policy-based automations use their management policy id both as the robo's
                // request action and as its policy. Other automations keep what the
                // ScheduledRequest constructor set.
                if(AutomationUtil.isPolicyBasedAutomation(automationId)){
                    robo.setPolicyBasedAutomation(AutomationUtil.isPolicyBasedAutomation(automationId));
                    Long mgmtPolicyId=AutomationUtil.getMgmtPolicyId(automationId);
                    robo.setRequestAction(mgmtPolicyId);
                    robo.setMgmtPolicy(mgmtPolicyId);
                }
                wfRequest.setRequestMode(AutomationConstants.REQUEST_ROBO_MODE);
                wfRequest.setRobo(robo);
                // The report sub category defaults to 5. It is replaced only when the automation
                // has a stored object type other than 0, and getObjectType also returns 0 when no
                // row is found or the lookup fails.
                Integer reportSubCategory = 5;
                Integer automationObjectType = getObjectType(automationId);
                if (automationObjectType != 0) {
                	reportSubCategory = automationObjectType;
                }
                requestId = wfRequest.createRequest(loginId, automationId,wfCreateRequestJson.getString("subject"),wfCreateRequestJson.getString("description"), 1,reportSubCategory);
            }else {
                requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 1, 5);
            }
            // Rule processing starts only after createRequest has returned an id. If createRequest
            // throws, control jumps to the catch and no rules run.
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    /**
     * Returns OBJECT_TYPE from the first ADSMAutomation row matching the id. It returns 0 when
     * there is no such row or the lookup throws, and callers treat 0 as "use the default".
     */
    public static Integer getObjectType(Long automationId){
        Integer reportSubCategory = 0;
        DataObject dataObj = null;
        try {
            dataObj = CommonUtil.getPersistence().get("ADSMAutomation", new 
                    Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0));
            if(!dataObj.isEmpty()){
                Iterator it = dataObj.getRows("ADSMAutomation");
                Row r =(Row) it.next();
                reportSubCategory = (Integer)(Integer)r.get("OBJECT_TYPE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportSubCategory;
    }

    /**
     * Group creation differs from user creation only in its fixed action id, the lack of caller
     * inputs, and the two trailing category numbers passed to createRequest. It returns -1 on any
     * failure.
     */
    public static Long createGroupCreationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb) 
    {
        Long requestId = -1L;
        try {

            final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            actionToPerform.put("RequestAction", 43L);
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);
            
            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode"):AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 2, 6); 
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    /**
     * Modification uses the action id from "wfActionId" unless that key is absent or -1, in which
     * case it uses 24. Failures return -1.
     */
    public static Long createUserModificationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb, ArrayList<Hashtable> inputList) 
    {
        Long requestId = -1L;
        try {
            Long wfActionId = 24L;
            if(wfCreateRequestJson.has("wfActionId") && wfCreateRequestJson.getLong("wfActionId") != -1 ) {
                wfActionId = wfCreateRequestJson.getLong("wfActionId");
            }
            final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            actionToPerform.put("RequestAction", wfActionId);
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            if (inputList != null){
                for(int i = 0; i<inputList.size(); i++){
                    Hashtable<String,Object> input = inputList.get(i);
                    String name = (String) input.get("name");
                    String value = (String) input.get("value");
                    Boolean isMultiple = (Boolean) input.get("isMultiple");
                    final AdmpInput admpInput = new AdmpInput(name, value, isMultiple.booleanValue());
                    multipleInputs.add(admpInput);
                }
            }
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);
            
            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode"):AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 1, 5); 
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }
  
    /**
     * Contact creation request. It has the same shape and the same -1 on failure as group
     * creation, with its own action id and category numbers.
     */
    public static Long createContactCreationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb)
    {
        Long requestId = -1L;
        try {

            final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            actionToPerform.put("RequestAction", 52L);
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);

            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode"):AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 4, 7); 
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    /**
     * Computer creation request. It takes its action id from WorkFlowUtil and returns -1 on
     * failure.
     */
    public static Long createComputerCreationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb) 
    {
        Long requestId = -1L;
        try {

        	final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            actionToPerform.put("RequestAction", WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID);
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);
            
            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode"):AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 3, 3); 
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    /**
     * Group modification request. It takes optional caller inputs, with the same entry rules as
     * user creation, ahead of the template category.
     */
    public static Long createGroupModificationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb, ArrayList<Hashtable> inputList) 
    {
        Long requestId = -1L;
        try {

            final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            actionToPerform.put("RequestAction", 46L);
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            if (inputList != null){
                for(int i = 0; i < inputList.size(); i++){
                    Hashtable<String,Object> input = inputList.get(i);
                    String name = (String) input.get("name");
                    String value = (String) input.get("value");
                    Boolean isMultiple = (Boolean) input.get("isMultiple");
                    final AdmpInput admpInput = new AdmpInput(name, value, isMultiple.booleanValue());
                    multipleInputs.add(admpInput);
                }
            }
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);
            
            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode") : AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 2, 2); 
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    public static ADMPAuthObject getAuthObject(HttpServletRequest request){
        return ClientUtil.getAuthObject(request);
    }

    /**
     * Reads the first uploaded CSV file into request attributes: "csvHeaders" for the header row,
     * "csvList" for the data rows and "propList" for the header analysis. On any failure it sets
     * "errorMessage" on the request and throws an Exception carrying only the message.
     */
    public static void csvImport(HttpServletRequest request,AdventNetResourceBundle rb) throws Exception
    {
        try {
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.parseRequest(request);
            FileInputStream fileInputStream = null;
            UploadedFileItem uploadedFileItem = null;
            if(request.getAttribute("MULTIPART_FORM_REQUEST")!=null){
                ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
                // Only the first uploaded file is read. An empty list throws
                // IndexOutOfBoundsException, which the outer catch reports as the header-format
                // message.
                uploadedFileItem = filesList.get(0);
                File file = uploadedFileItem.getUploadedFile();
                fileInputStream = new FileInputStream(file);
            }
            InputStream stream = fileInputStream;
            CSVReader csvReader = new CSVReader(stream,"UTF-8",rb);
            Vector headerVector = new Vector();
            int headerSize = 0;
            ArrayList<Vector> list = new ArrayList<Vector>();
            try
            {
                headerVector = csvReader.getAllFieldsInLine();
                headerSize = headerVector.size();

            }
            catch (Exception headerVectorException)
            {
                // An EOFException here means the file has no lines. The header then stays empty,
                // and validateCSVHeader rejects it because no column can be chosen as the key.
                if (!(headerVectorException instanceof EOFException))
                {
                    headerVectorException.printStackTrace();
                    csvReader.close();
                    throw new Exception (headerVectorException.getMessage());
                }
                else
                {
                    csvReader.close();
                }
            }
            Properties prop = validateCSVHeader(headerVector,rb);
            String header = (String)prop.get("header");
            // A header found only through the distinguished-name fallback comes back with header
            // "false". The import rejects it even though a key column was chosen.
            if(header.equalsIgnoreCase("false")){
                throw new Exception(rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
            }
            request.setAttribute("csvHeaders",headerVector);
            while (true)
            {
                try
                {
                    Vector valuesVector = csvReader.getAllFieldsInLine();
                    // Every data row must have exactly as many fields as the header. One
                    // mismatched row aborts the whole import rather than being skipped.
                    if (valuesVector.size() == headerSize)
                    {
                        list.add(valuesVector);
                        continue;
                    }
                    //i.e. number of header value and number of values given are different.
                    csvReader.close();
                    throw new Exception (rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"));
                }
                catch (EOFException eofexception)
                {
                    csvReader.close();
                    break;
                }
            }
            // A header with no data rows is rejected.
            if(list.isEmpty()){
                throw new Exception(rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows"));
            }
            request.setAttribute("csvList",list);
            request.setAttribute("propList",prop);
        }catch(IndexOutOfBoundsException e){
            e.printStackTrace();
            request.setAttribute("errorMessage", rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
            throw new Exception(rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
        }catch(Exception e){
            e.printStackTrace();
            request.setAttribute("errorMessage", e.getMessage());
            throw new Exception (e.getMessage());
        }
    }
    /**
     * Scans the header row for known attribute names, matched case-insensitively. It records
     * "keyPos", "keyLdapName", "dnPos", "cnPos", "attributeList" and "header" in the returned
     * Properties, and throws when no key column can be found.
     */
    private static  Properties validateCSVHeader(Vector headerVector,AdventNetResourceBundle rb) throws Exception
    {
        Properties prop = new Properties();

        boolean header = false;
        boolean keyHeader = false;
        String[] keyLdapNames = {
                "samAccountName",
                "userPrincipalName",
                "distinguishedName", "DN",
                "cn",
                "name", "givenName",
                "sn", "displayName",
                "canonicalName",
                "profilePath","scriptPath"};
        String keyLdapName = null;
        Vector attributeList = new Vector();

        for (int j = 0; j < headerVector.size(); j++)
        {
            String s = (String) headerVector.get(j);

            for (int i = 0; i < keyLdapNames.length; i++) {
                String s1 = keyLdapNames[i];

                if(s1.equalsIgnoreCase(s))
                {
                    header = true;
                    // Only the first six array entries count as key attributes, so reordering
                    // keyLdapNames changes which columns can be keys. The others only mark the
                    // header as recognised.
                    if(i <= 5) //samAccountName, userPrincipalName, distinguishedName, DN, cn or name
                    {
                        if(keyLdapName == null)
                        {
                            // keyPos is an index into attributeList, not a header column. With
                            // header "mail, cn, samAccountName" it is 0 for "cn", while cnPos is
                            // 1. Only the first key name found sets it.
                            prop.put("keyPos", new Integer(attributeList.size()));
                            keyLdapName = s;
                        }
                        keyHeader = true;
                        attributeList.add(s);
                    }
                }

            }
            // dnPos and cnPos are header column indexes, and a later matching column overwrites an
            // earlier one.
            if(s.equalsIgnoreCase("DN") || s.equalsIgnoreCase("distinguishedName"))
            {
                prop.put("dnPos",j);
            }
            else if(s.equalsIgnoreCase("cn") || s.equalsIgnoreCase("name"))
            {
                prop.put("cnPos",j);
            }
        }
        // With no known name, the first column whose lowercased text does not start with "cn=" or
        // "dc=" becomes a distinguished-name key. For the header "CN=x, DC=y, foo" that gives
        // keyPos and dnPos 2. If every column starts that way, or the header is empty, an
        // exception is thrown.
        if(!header)
        {
            int dnPos = -1;
            for(int i = 0; i < headerVector.size();i++)
            {
                String s = headerVector.get(i).toString().toLowerCase();
                if(s.indexOf("cn=") == 0 || s.indexOf("dc=") == 0)
                {
                    continue;
                }
                prop.put("keyPos", i);
                dnPos = i;
                keyLdapName = "distinguishedName";
                prop.put("dnPos",i);
                break;
            }
            if(dnPos == -1)
            {
                throw new Exception(rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
            }
        }
        else
        {
            // Recognised names that are not keys, such as only "sn" and "displayName", are
            // rejected.
            if (!keyHeader)
                throw new Exception(rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
            prop.put("attributeList", attributeList);
        }
        prop.put("keyLdapName", keyLdapName);
        // header is stored as the string "true" or "false", which csvImport compares
        // case-insensitively.
        prop.put("header", String.valueOf(header));
        return prop;
    }

    /**
     * Passes false and 0L/null for the role action and authObject in place of its own crossDomain,
     * roleActionId and authObject values.
     */
    public static void validateAndFillList(Properties prop, String[] validSelected, String keyLdapName, Long loginId, String domainName, String groupType, String groupScope, boolean crossDomain, boolean isWorkflowMode, Long roleActionId, ADMPAuthObject authObject){
        validateAndFillList(prop,validSelected,keyLdapName,loginId,domainName,groupType,groupScope,crossDomain,false, isWorkflowMode, 0L, null);
    }
    
}
