/*
 * Serves the automation policy screens as JSON: it lists, creates, edits, copies, deletes and
 * shares policies, and builds blank task and task-set templates for the editor. Each handler reads
 * the request locale's resource bundle and the login id stored in the session under
 * ADMP_SESSION_LOGIN_ID. It checks the general role through ClientAuthorizationUtil against
 * AUTOMATION_POLICY_ACTION_ID and, where one policy is involved,
 * AutomationClientUtil.isAutomationPolicyAuthorized. The work is then handed to AutomationPolicy,
 * AutomationClientUtil or AutomationUtil. Most handlers catch exceptions, print the stack trace
 * and still write a JSON body. Writes go through CommonUtil.getPersistence(): a new DataObject is
 * added on create or copy, and a fetched one is updated on edit.
 */
package com.adventnet.sym.adsm.common.webclient.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.automation.AdmpTask;
import com.adventnet.sym.adsm.common.server.automation.AdmpTaskSet;
import com.adventnet.sym.adsm.common.server.automation.AutomationPolicy;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handlers take only the request and response and keep all their working data in locals, so the
 * only fields are the logger and the shared instance.
 */
public class AutomationPolicyAction extends DispatchAction
{
    /**
     * Used only for FINE-level messages after a delete and before a policy update.
     */
    private Logger logger = Logger.getLogger(AutomationPolicyAction.class.getName());

    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed object, not a partly initialised one.
     */
    private static volatile AutomationPolicyAction instance;

    /**
     * Creates the shared instance lazily. The outer null check skips the lock once the instance
     * exists. The inner check, made under the class lock, stops two racing threads from each
     * building one.
     */
    public static AutomationPolicyAction getInstance()
    {
        if(instance==null)
        {
            synchronized(AutomationPolicyAction.class)
            {
                if(instance==null)
                {
                    instance = new AutomationPolicyAction();
                }
            }
        }
        return instance;
    }

    /**
     * Writes the policy list that AutomationClientUtil.getAutomationPolicies builds from the JSON
     * in the params parameter, scoped by the session's ADMPAuthObject. On denial or any failure
     * the exception is only printed and nothing is written, so the client receives a response with
     * no body.
     */
    public void getAutomationPolicies(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

            // A denial is raised as an exception carrying the localized access-denied text, which
            // the catch below only prints.
            if(!ClientAuthorizationUtil.isAuthorized(request,AutomationConstants.AUTOMATION_POLICY_ACTION_ID))
            {
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }

            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

            // params must be a JSON object string; a missing or malformed value throws here,
            // before the content type is set or anything is written.
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();

            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            writer.write(AutomationClientUtil.getAutomationPolicies(reqParams,rb,authObject).toString());
            writer.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }        
    }

    /**
     * Deletes one policy only when both the role check and the per-policy check (both flags false)
     * pass, then replies with status and message. Status starts as success and is overwritten with
     * error on denial or failure.
     */
    public void deletePolicy(HttpServletRequest request,HttpServletResponse response)  throws Exception {
        JSONObject responseObj = new JSONObject();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // The id is parsed outside the try, so a missing or non-numeric automationPolicyId
        // propagates out of the method with no JSON written.
        Long automationPolicyId = Long.valueOf(request.getParameter("automationPolicyId"));
        responseObj.put("status", "success");
        String statusMessage = rb.getString("admp.auto.auto_policy.stat_msg.succssfully_deleted_policy");
        try {
            // && short-circuits, so the per-policy lookup runs only for users who hold the
            // automation policy role.
            if (ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.AUTOMATION_POLICY_ACTION_ID) && AutomationClientUtil.isAutomationPolicyAuthorized(automationPolicyId, loginId,false, false)) {
                AutomationClientUtil.deletePolicy(automationPolicyId);
                logger.log(Level.FINE, "Succssfully deleted the policy  " + automationPolicyId + " by the hdt " + loginId);
            } else {
                statusMessage = rb.getString("admp.mgmt.common.statmsg.access_denied");
                responseObj.put("status", "error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The reply then carries the exception's own text; if getMessage() is null,
            // JSONObject.put with a null value leaves the message key out.
            statusMessage = e.getMessage();
            responseObj.put("status", "error");
        }
        responseObj.put("message", statusMessage);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
        writer.close();
    }
    
    /**
     * Builds everything the policy editor needs in one JSON. That is the policy itself (loaded by
     * id for action edit, otherwise a new one with the localized default name), the domains the
     * user may use, a per-domain o365Disabled flag, the sub-categories, and their request types
     * keyed by sub-category id. Authorization failures set isAuthorized to false and throw into
     * the catch. The reply then holds only that flag, plus actionId when the role check passed.
     */
    public void createOrEditMgmtPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId =  (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        JSONObject responseObj = new JSONObject();
        String action = request.getParameter("action");
        AutomationPolicy automationPolicy = null;
        try
        {  
          if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.AUTOMATION_POLICY_ACTION_ID))
            {
                responseObj.put("isAuthorized",false);
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }
            responseObj.put("actionId", AutomationConstants.AUTOMATION_POLICY_ACTION_ID);
            responseObj.put("isAuthorized",true);

            // Any action other than edit, compared case-insensitively, creates a new policy. A
            // missing action parameter throws here, and the reply keeps only actionId and
            // isAuthorized true.
            if(action.equalsIgnoreCase("edit"))
            {
                Long mgmtPolicyId = Long.valueOf(request.getParameter("mgmtPolicyId"));
                // Editing calls the per-policy check with both flags true, whereas delete and
                // share pass false for both.
                if(!AutomationClientUtil.isAutomationPolicyAuthorized(mgmtPolicyId, loginId,true, true))
                {
                    responseObj.put("isAuthorized",false);
                    throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
                }
                // Loads the stored policy by id, with the bundle used for its localized texts.
                automationPolicy = new AutomationPolicy(mgmtPolicyId,rb);
            }
            else
            {
                automationPolicy = new AutomationPolicy();
                automationPolicy.setPolicyName(rb.getString("admp.auto.auto_policy.create_policy.text.default_policy_name"));
            }


            JSONObject autoPolicy = automationPolicy.serializeToJsonObject();
            responseObj.put("autoPolicy", autoPolicy);
            // Only domains the user is authorized for under this action id are offered for
            // selection.
            responseObj.put("domainList",HDTDomainHandler.getAuthorizedDomainArrayForUser(request,AutomationConstants.AUTOMATION_POLICY_ACTION_ID.longValue()));
         
            
            // Each domain configured for the login gets an entry whose o365Disabled is true unless
            // FcIamAppsConfiguration reports FcLayoutConstants.OFFICE_365_APPID configured for
            // that domain. For example, domains a and b with the app set up only on a give
            // {a:{o365Disabled:false}, b:{o365Disabled:true}}.
            ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
            JSONObject domainVsCloudAppsDetails = new JSONObject();
            for (int i = 0; i < configuredDomainList.size(); i++) {
                String domainName = configuredDomainList.get(i);
                JSONObject cloudAppsDetails = new JSONObject();
                boolean o365Disabled = true;
                if (FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName)) {
                    o365Disabled = false;
                }
                cloudAppsDetails.put("o365Disabled", o365Disabled);
                domainVsCloudAppsDetails.put(domainName, cloudAppsDetails);
            }
            responseObj.put("domainVsCloudAppsDetails", domainVsCloudAppsDetails);
            
            //Getting subCategory details
            ArrayList<HashMap> subCategoryList = AutomationClientUtil.getAutomationSubCategoryDetails();
            responseObj.put("subCategoryList", FcJSONUtility.listToJSONArray(subCategoryList));
            
            
            JSONObject subCatVsReqTypes = new JSONObject();
            //Fetching request types for each subCategory
            ArrayList requestTypeList = null;
            // The null check in the loop condition makes a null sub-category list yield an empty
            // subCatVsReqTypes instead of an exception.
            for(int i=0; subCategoryList!=null && i<subCategoryList.size(); i++){
                HashMap hash = subCategoryList.get(i);
                
                String subCategoryName = (String)hash.get("SUB_CATEGORY_NAME");
                // SUB_CATEGORY must be stored as an Integer in each map. Its decimal string
                // becomes the JSON key, so id 3 is keyed "3".
                Integer subCategoryId = (Integer)hash.get("SUB_CATEGORY");
                
                requestTypeList = AutomationClientUtil.getRequestTypes(subCategoryId, rb);
                subCatVsReqTypes.put(Integer.toString(subCategoryId), FcJSONUtility.listToJSONArray(requestTypeList));
            }
            responseObj.put("subCatVsReqTypes", subCatVsReqTypes);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();             
        writer.print(responseObj.toString());
        writer.close();
    }

    /**
     * Rebuilds a policy from the submitted automationPolicyJson through updateDomainSpecific with
     * the bundle and login id, and returns its serialized form. Because autoPolicy starts as an
     * empty object, any failure replies with {}.
     */
    public void resetPolicyTasks(HttpServletRequest request,HttpServletResponse response) throws Exception {
        AutomationPolicy automationPolicy =null;
        JSONObject autoPolicy = new JSONObject();
        try
        {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();
            Long loginId =  (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            String automationPolicyJSONString = request.getParameter("automationPolicyJson");
            JSONObject mgmtPolicyJson = new JSONObject(automationPolicyJSONString);
            

            automationPolicy = new AutomationPolicy();
            // The policy starts empty, so its content comes only from what updateDomainSpecific
            // derives from the submitted JSON.
            automationPolicy.updateDomainSpecific(mgmtPolicyJson,rb,loginId);            
            autoPolicy = automationPolicy.serializeToJsonObject();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(autoPolicy.toString());
        writer.close();
        
    }

    /**
     * Reports whether any task in the policy's instant or time-based task sets has one of the two
     * listed action ids, and returns on the first match.
     */
    private static boolean containsO365Tasks(AutomationPolicy automationPolicy) {
        List<Long> O365_GROUP_MGMT_ACTION_IDS = Arrays.asList(86L, 87L); //O365 group management action ids
        
        ArrayList<AdmpTaskSet> allTasksInAutomationPolicy = automationPolicy.getInstantTaskList();
        // The time-based sets are appended to the list returned by getInstantTaskList, so one loop
        // covers both kinds.
        allTasksInAutomationPolicy.addAll(automationPolicy.getTimeBasedTaskList());
        for (AdmpTaskSet taskSet: allTasksInAutomationPolicy) {
            ArrayList<AdmpTask> taskList = taskSet.getAdmpTaskList();     
            for (AdmpTask task : taskList) {
                // List.contains matches by equals against Long values, so it succeeds only when
                // getTaskId yields a Long equal to 86 or 87.
                if (O365_GROUP_MGMT_ACTION_IDS.contains(task.getTaskId())) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Loads the policy by mgmtPolicyId and replies with isTaskAvailable's result for
     * WorkFlowUtil.OBJECT_ACTION_IDS, or with a status/message error object when the role check
     * fails. The write sits inside the try, so an exception while loading leaves the response
     * without a body.
     */
    public void checkTaskDetailsInPolicy(HttpServletRequest request,HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // Parsed before the try, so a missing or non-numeric id propagates out of the method.
        Long mgmtPolicyId = Long.valueOf(request.getParameter("mgmtPolicyId"));
        JSONObject jsonObj = new JSONObject();
        try {
            if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.AUTOMATION_POLICY_ACTION_ID)) {
                jsonObj.put("status", "error");
                jsonObj.put("message", rb.getString("admp.mgmt.common.statmsg.access_denied"));
            } else {
                AutomationPolicy automationPolicy = new AutomationPolicy(mgmtPolicyId, rb);
                jsonObj = automationPolicy.isTaskAvailable(WorkFlowUtil.OBJECT_ACTION_IDS);
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
            writer.close();    
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

        
    /**
     * Returns the users and groups the policy is shared with, filtered by searchParams. It does so
     * only when both the role check and the per-policy check (both flags true) pass; otherwise, or
     * when a parameter fails to parse, the body is {}.
     */
    public void getPolicySharedTo(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject json = new JSONObject();
        Locale locale = request.getLocale();
        try
        {
            
            Long loginId =  (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");

            Long autoPolicyId = Long.parseLong(request.getParameter("automationPolicyId"));
            JSONObject searchParams =  new JSONObject(request.getParameter("searchParams"));
            if(ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.AUTOMATION_POLICY_ACTION_ID) && AutomationClientUtil.isAutomationPolicyAuthorized(autoPolicyId, loginId,true, true))
            {
                json = AutomationPolicy.getSharedAutomationPolicyTechniciansWithName(autoPolicyId,searchParams);
            }
        }
        catch(Exception e)
        {   
            e.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(json.toString());
        writer.close();
        
    }

    /**
     * Shares a policy with new users and groups, or with everyone, and replies with a localized
     * statusMessage and a level of success, warning or error. Ids already in the current share
     * list are not shared again. Their names are collected instead and appended to the message as
     * a warning.
     */
    public void sharePolicy(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Locale locale = request.getLocale();
        Long loginId =  (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
         AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        
        JSONObject responseObj = new JSONObject();
        String statusMessage = "";
        String level = "success";
        String params = request.getParameter("shareAutomationPolicyJson");
        // Parsed outside the try, so malformed shareAutomationPolicyJson propagates out of the
        // method with no reply written.
        JSONObject json = new JSONObject(params);
        try
        {
            JSONArray userTechniciansJson = json.getJSONArray("userTechnicianList");
            JSONArray groupTechnicainsJson = json.getJSONArray("groupTechnicianList");
            String permission = json.getString("permission");
            // The id is read as an int from the JSON and boxed as a Long for the calls below.
            Long autoPolicyId = new Long(json.getInt("autoPolicyId")); 
            Boolean shareWithAll = json.getBoolean("shareWithAll");

            // Both flags are false here, as in deletePolicy; on denial nothing is shared and the
            // level is warning.
            if(!AutomationClientUtil.isAutomationPolicyAuthorized(autoPolicyId, loginId,false, false))
            {
                 statusMessage = rb.getString("admp.mgmt.common.statmsg.access_denied"); 
                 level = "warning";
            }
            else
            {
                // The current share list is fetched without search filters and split by type into
                // user and group maps of id to fullName. Entries of any other type are ignored.
                JSONObject oldData = AutomationPolicy.getSharedAutomationPolicyTechniciansWithName(autoPolicyId, null);
                HashMap<Long,String> existingHDTs = new HashMap<Long,String>();
                HashMap<Long,String> existingDelegatedGroups = new HashMap<Long,String>();
                ArrayList<String> existingHDTNames = new ArrayList<String>();

                JSONArray hdtArray = oldData.getJSONArray("shareWithDetails");
                for(int i=0;i<hdtArray.length();i++)
                {
                    JSONObject hdtObj = hdtArray.getJSONObject(i);
                    if(hdtObj.getString("type").equalsIgnoreCase("User"))
                    {
                        existingHDTs.put(hdtObj.getLong("value"),hdtObj.getString("fullName"));
                    }
                    else if(hdtObj.getString("type").equalsIgnoreCase("Group"))
                    {
                        existingDelegatedGroups.put(hdtObj.getLong("value"),hdtObj.getString("fullName"));
                    }
                }
                

                ArrayList<Long> userTechnicianList  = new ArrayList<Long>(); 
                ArrayList<Long> groupTechnicianList  = new ArrayList<Long>(); 

                // When shareWithAll is false, each requested id is either queued for sharing or,
                // if already shared, has its stored name collected for the warning. When it is
                // true, the requested lists are ignored and the single user id -1 is shared. That
                // is the same id updateAutomationPolicyPermission reports as "for all" when
                // removed.
                if (!shareWithAll)
                {
                    for(int i=0;i<userTechniciansJson.length();i++)
                    {
                        Long techId = userTechniciansJson.getLong(i);
                        if(existingHDTs.get(techId)==null)
                        {
                            userTechnicianList.add(techId);
                        }
                        else
                        {
                            // The stored fullName is passed through rb.getString, so it is treated
                            // as a resource key when building the warning.
                            existingHDTNames.add(rb.getString(existingHDTs.get(techId)));
                        }
                    }
                
                    for(int i=0;i<groupTechnicainsJson.length();i++)
                    {
                        Long techId = groupTechnicainsJson.getLong(i);
                        if(existingDelegatedGroups.get(techId)==null)
                        {
                            groupTechnicianList.add(groupTechnicainsJson.getLong(i));
                        }
                        else
                        {
                            existingHDTNames.add(rb.getString(existingDelegatedGroups.get(techId)));
                        }
                    }
                } else {
                    userTechnicianList.add(-1L);
                }
   
                // Sharing is skipped when nothing new remains, for example when every requested id
                // was already shared. statusMessage then stays empty and only the warning below
                // fills it.
                if(!userTechnicianList.isEmpty() || !groupTechnicianList.isEmpty())
                {
                    AutomationPolicy.shareAutomationPolicy(autoPolicyId,userTechnicianList,groupTechnicianList,loginId,permission);
                }

                if(userTechnicianList.size()>0 || groupTechnicianList.size()>0)
                {
                    if (shareWithAll) {
                        statusMessage = rb.getString("admp.automation.automation_policy.share_policy.successfully_shared_with_all_technicians");
                    } else {
                        // The count is of new entries only. For example, two new users and one new
                        // group format the template with 3.
                        statusMessage = MessageFormat.format(rb.getString("admp.automation.automation_policy.share_policy.statmsg.successfully_shared_with_technicians"),(userTechnicianList.size()+groupTechnicianList.size()));
                    }
                }

                // The branch is chosen by the number of names. One name uses the single template,
                // and exactly two use the two-name template. Three or more show the first two
                // joined by ", " plus the count of the rest, so five names give "A, B" and 3. Each
                // text is appended to any success message.
                if(!existingHDTNames.isEmpty())
                {
                    // Show alert to user that the policy is already shared with the list of technicians and cannot be updated here
                    if(existingHDTNames.size()==1)
                    {
                        statusMessage = statusMessage + MessageFormat.format(rb.getString("admp.automation.automation_policy.share_policy.existing_perm_error_msg_single"),existingHDTNames.get(0));
                    }
                    else if(existingHDTNames.size()<=2)
                    {
                        statusMessage = statusMessage + MessageFormat.format(rb.getString("admp.automation.automation_policy.share_policy.existing_perm_error_msg"),existingHDTNames.get(0),existingHDTNames.get(1));
                    }
                    else
                    {
                        statusMessage = statusMessage + MessageFormat.format(rb.getString("admp.automation.automation_policy.share_policy.existing_perm_error_msg_more"),existingHDTNames.get(0)+", "+existingHDTNames.get(1),(existingHDTNames.size()-2));
                    }
                    level = "warning";
                }
            }


        }
        catch(Exception e)
        {
            // Any failure, including a missing key in the share JSON, replaces whatever message
            // was built with the generic sharing error.
            statusMessage = rb.getString("admp.automation.automation_policy.share_policy.error_occured.error_while_sharing");
            level = "error";
            
            e.printStackTrace();
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("statusMessage",statusMessage);
        jsonObj.put("level",level);
       
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();            
        writer.print(jsonObj.toString());
        
    }

    /**
     * Applies one permission change for a single technician or group (techType) on a policy. All
     * checks and the change itself are handed to AutomationPolicy.updateAutomationPolicyPermission
     * with the login id. The reply carries statusMessage and level, using the shared-scheduler
     * message keys.
     */
    public void updateAutomationPolicyPermission(HttpServletRequest request,HttpServletResponse response)
    {
        HttpSession session = request.getSession();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        String statusMessage = "";
        String level = "success";
        PrintWriter writer = null;
        try
        {
            // The writer is taken before parsing, so the reply at the end can be written even when
            // a later step throws.
            writer = response.getWriter();
            Long autoPolicyId = Long.parseLong(request.getParameter("autoPolicyId"));
            Long techId = Long.parseLong(request.getParameter("techId"));
            Long techType = Long.parseLong(request.getParameter("techType"));
            String permission = request.getParameter("permission");
            String action = request.getParameter("action");
            
            AutomationPolicy.updateAutomationPolicyPermission(loginId,autoPolicyId,techId,permission,action,techType);

            // The message is chosen only after the update returned. remove gets the removal text,
            // and any other action gets the generic "permission updated" text.
            if(action.equalsIgnoreCase("remove"))
            {
               statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.remove_permission_updated");

               // -1l is a Long, so equals compares values with the boxed techId; -1 selects the
               // "removed for all" variant.
               if(techId.equals(-1l))
               {
                    statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.remove_permission_updated_for_all");   
               }
            }
            else
            {
                statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.permission_updated");
            }
        }
        catch(Exception e)
        {
            statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.error_occured.error_while_sharing");
            level = "error";
            
            e.printStackTrace();
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("statusMessage",statusMessage);
        jsonObj.put("level",level);
       
        response.setContentType("application/json");          
        writer.print(jsonObj.toString());
    }

    /**
     * Creates a policy (action save) or updates one (any other action) from automationPolicyJson,
     * replying with status and message. A new name is rejected when checkForDuplicatePolicy finds
     * it. An update first deletes the policy's tasks, then rewrites the fetched policy row through
     * addMgmtPolicyRow with true. A create adds a fresh DataObject built with false.
     */
    public void savePolicy(HttpServletRequest request,HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        Long loginId =  (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);      
        JSONObject responseObj = new JSONObject();
        String statusMessage = rb.getString("admp.auto.auto_policy.create_policy.text.policy_successfully_created");
        String status = "success";
        Long policyId = 0l;
        boolean duplicate = false;
        try
        {
            String automationPolicyJSONString = request.getParameter("automationPolicyJson");
            JSONObject mgmtPolicyJson = new JSONObject(automationPolicyJSONString);

            // getString throws when domainName is absent; the catch then returns that exception's
            // text as the message.
            String domainName = mgmtPolicyJson.getString("domainName");

        
            // A non-empty domainName is checked against the user's rights in that domain; an empty
            // one falls back to the general role check.
            if(domainName!=null && !domainName.isEmpty() ? !ClientAuthorizationUtil.isAuthorized(request,domainName,AutomationConstants.AUTOMATION_POLICY_ACTION_ID) : !ClientAuthorizationUtil.isAuthorized(request,AutomationConstants.AUTOMATION_POLICY_ACTION_ID) )
            {
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }

            AutomationPolicy policy = new AutomationPolicy();
            policy.setLoginId(loginId);
            policy.init(mgmtPolicyJson);

            String action = request.getParameter("action");

            if(action.equalsIgnoreCase("save"))
            {                
                duplicate = AutomationClientUtil.checkForDuplicatePolicy(policy.getPolicyName(), rb);
               
                if(!duplicate)
                {
                    // One DataObject collects every row addMgmtPolicyRow builds, and a single add
                    // persists them together.
                    DataObject dataObject = CommonUtil.getPersistence().constructDataObject(); 
                    policy.addMgmtPolicyRow(dataObject,false,loginId);
                    CommonUtil.getPersistence().add(dataObject);
                }
                else
                {
                    statusMessage = rb.getString("admp.auto.auto_policy.create_policy.text.error_occured_creating_check_policy_with_same_name");
                    status = "error";
                }
            }
            else
            {
                // The id comes from the submitted JSON through init, so it is verified with the
                // per-policy check before anything is changed.
                policyId = policy.getAutoPolicyId();
                //Checking for the automation policy permission
                if(!AutomationClientUtil.isAutomationPolicyAuthorized(policyId, loginId,true, true) )
                {
                    statusMessage = rb.getString("admp.auto.auto_policy.create_policy.text.cannot_edit_this_automation_policy");
                    status = "error";
                }
                else
                {
                    // A submitted name counts as unchanged if it equals the stored name or its
                    // localized text, since the stored value may be a resource key. For example,
                    // stored key k localizing to "Default" with "Default" submitted skips
                    // checkForDuplicatePolicy; only a different name runs it.
                    String currentPolicyName = AutomationClientUtil.getPolicyName(policyId);
                    statusMessage = rb.getString("admp.auto.auto_policy.create_policy.text.policy_successfully_upated");

                    //Two different policies should not have the same name

                    if(currentPolicyName.equals(policy.getPolicyName()))
                    {
                        duplicate = false;
                    }
                    else if(policy.getPolicyName().equals(rb.getString(currentPolicyName)))
                    {
                        duplicate = false;
                    }
                    else
                    {
                         duplicate = AutomationClientUtil.checkForDuplicatePolicy(policy.getPolicyName(), rb);
                    }

                    logger.log(Level.FINE, "Going to update the existing scheduler "+policyId + " :L "+duplicate);

                    if(!duplicate)
                    {
                        //Deleting the existing policy tasks and re-inserting them
                        AutomationClientUtil.deletePolicyTasks(policyId);
                        // Fetches the existing ADSMAutomationPolicy data for this id into
                        // updateDO, which addMgmtPolicyRow then fills with its update flag true
                        // before the persistence update.
                        Criteria updateCriteria = new Criteria(new Column("ADSMAutomationPolicy","AUTO_POLICY_ID"),policyId,0);
                        DataObject updateDO = CommonUtil.getPersistence().get("ADSMAutomationPolicy", updateCriteria);
                        policy.addMgmtPolicyRow(updateDO,true,loginId);
                        CommonUtil.getPersistence().update(updateDO);
                    }
                    else
                    {
                        statusMessage = rb.getString("admp.auto.auto_policy.create_policy.text.error_occured_creating_check_policy_with_same_name");
                        status = "error";
                    }
                }
            }

            
        } 
        catch(Exception e)
        {
            e.printStackTrace();
            // Covers the access-denied exception thrown above, so the reply shows that localized
            // text with status error.
            statusMessage = e.getMessage();
            status = "error";
        }
        responseObj.put("message", statusMessage);
        responseObj.put("status", status);
        
      
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();             
        writer.print(responseObj.toString());
        writer.close();
    }


   
    /**
    * this function is used to add new task
    */
    public void addNewAdmpTask(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        
        JSONObject responseObj = new JSONObject();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        try
        {
            if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.AUTOMATION_POLICY_ACTION_ID))
            {
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }
            // Both ids default to 1 when their parameter is absent. A present but non-numeric
            // value throws, and the reply carries the exception message with status error.
            Long admpTaskSetId = 1l ;
            if ( request.getParameter("admpTaskSetId") != null)
            {
                admpTaskSetId = Long.parseLong(request.getParameter("admpTaskSetId"));
            }
            Long adTaskDetailsId = 1l ;
            if ( request.getParameter("adTaskDetailsId") != null)
            {
                adTaskDetailsId = Long.parseLong(request.getParameter("adTaskDetailsId"));
            }
            AdmpTask admpTask = new AdmpTask();
            admpTask.setTaskSetId(admpTaskSetId);
            admpTask.setAdTaskDetailsId(adTaskDetailsId);
            // The reply is replaced by the task's own JSON, so a successful response has no status
            // or message keys.
            responseObj = admpTask.serializeToJsonObject();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            responseObj.put("message", e.getMessage());
            responseObj.put("status", "error");
        }
        
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();             
        writer.print(responseObj.toString());
        writer.close();
    }

     /**
    * this function is used to add new Admp Task Set 
    */
    public void addNewAdmpTaskSet(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseObj = new JSONObject();
        try
        {
            if ( !ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.AUTOMATION_POLICY_ACTION_ID))
            {
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }
            Long admpTaskSetId = 1l ;
            if ( request.getParameter("admpTaskSetId") != null)
            {
                admpTaskSetId = Long.parseLong(request.getParameter("admpTaskSetId"));
            }
            Long adTaskDetailsId = 1l ;
            if ( request.getParameter("adTaskDetailsId") != null)
            {
                adTaskDetailsId = Long.parseLong(request.getParameter("adTaskDetailsId"));
            }
            // The default name formats the localized task-set template with the set id.
            // MessageFormat renders a Long with the JVM default locale's grouping, so id 1200 may
            // appear as "1,200". A taskSetName parameter overrides this name.
            String taskSetName = MessageFormat.format(rb.getString("admp.auto.auto_policy.create_policy.text.task_set_name"),admpTaskSetId);
            if ( request.getParameter("taskSetName") != null)
            {
                taskSetName = request.getParameter("taskSetName");
            }
            
            AdmpTaskSet admpTaskSet = new AdmpTaskSet();
            admpTaskSet.setAdmpTaskSetId(admpTaskSetId);
            admpTaskSet.setTaskSetName(taskSetName);
            AdmpTask admpTask = new AdmpTask();
            admpTask.setAdTaskDetailsId(adTaskDetailsId);
            admpTask.setTaskSetId(admpTaskSetId);
            // The new set holds one blank task carrying the same set id, so the editor receives a
            // set with a first task row.
            admpTaskSet.getAdmpTaskList().add(admpTask);

            responseObj = admpTaskSet.serializeToJsonObject();

        }
        catch(Exception e)
        {
            e.printStackTrace();
            responseObj.put("message", e.getMessage());
            responseObj.put("status", "error");
        }
        
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();             
        writer.print(responseObj.toString());
        writer.close();
    }

    /**
    * this function will return the Component Details
    */
    public void getTaskSetFieldComponent(HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        String fieldDetailsStr = request.getParameter("fieldDetailsStr");
        String domainName = request.getParameter("domainName");
        
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        JSONObject responseObj = new JSONObject();        
        try
        {
            // A missing or malformed fieldDetailsStr throws here and the reply is {}. An empty
            // object skips the lookup and also replies {}.
            JSONObject fieldDetailsJsonObj = new JSONObject(fieldDetailsStr);            
            if(fieldDetailsJsonObj.length()>0)
            {
                HttpSession session = request.getSession();
                Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                
                // The component details depend on the domain and login, so the same field JSON can
                // yield different components per domain.
                responseObj = AutomationUtil.getComponentDetails(fieldDetailsJsonObj,domainName, loginId, rb);
            }
            
            
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();             
        writer.print(responseObj.toString());
        writer.close();
        
    }

    /**
     * Copies an existing policy under newPolicyName. It loads the source, checks per-policy rights
     * with flags true and false, sets the id to 0 and the new name, and adds the result as new
     * rows if the name is unused. Status starts as error and becomes success only after the add.
     * Every other path sets its own message, and the finally block always writes the reply.
     */
    public void copyPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObj = new JSONObject();
        Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String status = "error";
        String message = rb.getString("admp.auto.auto_policy.create_policy.text.policy_successfully_created");
          try {
        if (ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.AUTOMATION_POLICY_ACTION_ID)) {  
            Long automationPolicyId = Long.valueOf(request.getParameter("automationPolicyId"));
            // The new name is trimmed, so surrounding spaces do not reach the duplicate check. A
            // missing parameter throws and yields the copy-failure message.
            String newPolicyName = request.getParameter("newPolicyName").trim();
            AutomationPolicy automationPolicy = new AutomationPolicy(automationPolicyId, rb);
            if (!AutomationClientUtil.isAutomationPolicyAuthorized(automationPolicyId, loginId, true, false)) {
                message = rb.getString("admp.mgmt.common.statmsg.access_denied");
            } else if (automationPolicy.getAutoPolicyId() == null) {
                message = rb.getString("admp.auto.auto_policy.create_policy.text.failure_copy_no_automation_policy");
            } else {
                    // The id is set to 0 and the name replaced before the duplicate check, so the
                    // check tests the new name and the rows are built as a new policy rather than
                    // for the source id.
                    automationPolicy.setAutoPolicyId(0L);
                    automationPolicy.setPolicyName(newPolicyName);
                    boolean duplicate = AutomationClientUtil.checkForDuplicatePolicy(automationPolicy.getPolicyName(), rb);
                    if (duplicate) {
                        message = rb.getString("admp.auto.auto_policy.create_policy.text.error_occured_creating_check_policy_with_same_name");
                    } else {
                        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                        automationPolicy.addMgmtPolicyRow(dataObject, false, loginId);
                        CommonUtil.getPersistence().add(dataObject);
                        status = "success";
                    }
                }
            
        } else {
            responseObj.put("isAuthorized",false);
            message = rb.getString("admp.mgmt.common.statmsg.access_denied");
        }
          } catch(Exception e) {
              message = rb.getString("admp.auto.auto_policy.create_policy.text.failure_copy_automation_policy");
              e.printStackTrace();
          }finally{
              responseObj.put("status", status);
              responseObj.put("message", message);
              ClientUtil.writeJSONResponse(response, responseObj);
          }
    }


}
