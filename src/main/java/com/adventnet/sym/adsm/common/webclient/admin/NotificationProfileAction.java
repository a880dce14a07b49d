/*
 * Serves the notification profile admin screen as a Struts DispatchAction whose handlers each
 * answer with JSON. listProfiles sends column metadata, paging defaults and a server settings
 * alert, and stores the configured column list in the viewColumnList instance field.
 * listProfileRows later hands that stored list to NotificationProfileHandler to fetch the rows, so
 * it depends on listProfiles having run first on the same instance. editProfile gathers one
 * profile plus the lookup lists its form needs, and saveProfile, enableDisableProfile and
 * deleteProfile delegate changes to the handler and turn its status codes into localized messages.
 * Every handler first checks the notification profile permission, and most catch any exception and
 * only print its stack trace.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SMSServerUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationProfileAction extends DispatchAction{

  /**
   * Column list for the NotificationProfile view, written by listProfiles and read by
   * listProfileRows. It is null until listProfiles has run on this instance, and it is shared by
   * every request this instance handles.
   */
  ArrayList viewColumnList = null;
    private static Logger logger= Logger.getLogger(NotificationProfileAction.class.getName());

   /**
    * Lazily created shared instance. Being volatile, it is seen fully constructed by threads that
    * skip the lock.
    */
   private static volatile NotificationProfileAction instance = null;
   /**
    * Double-checked locking: the second null test inside the lock makes sure that two threads
    * racing on the first call still create only one instance.
    */
   public static NotificationProfileAction getInstance() {
        if (instance == null) {
            synchronized (NotificationProfileAction.class) {
                if (instance == null) {
                    instance = new NotificationProfileAction();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the list page skeleton: column definitions, empty result placeholders, paging
     * defaults, default sort and the server settings alert. The rows themselves come from
     * listProfileRows.
     */
    public void listProfiles(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject responseObj = new JSONObject();
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final HttpSession session = request.getSession();
            // The session's login id picks the per-user default page range further down.
            final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // An unauthorized caller gets only isAuthorized false, but that body is still written
            // out by the shared code after the if/else.
            if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){  
              responseObj.put("isAuthorized", false);
           }else{
         
                // Defaults to false and flips to true only when the caller also holds the
                // notification template permission.
                responseObj.put("isAuthorizedForNotificationTemplate", false);
              if(ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID)){
                responseObj.put("isAuthorizedForNotificationTemplate", true);
              }
                responseObj.put("isAuthorized", true);
           // Empty placeholders, so the first response has the expected shape before any rows are
           // loaded.
           responseObj.put("resultList", new JSONArray());
            responseObj.put("multiValueList", new JSONObject());
           //get the Column
            final Long cvId= ColumnConfiguration.getDefaultCvId("NotificationProfile");
      
            // Kept in the instance field because listProfileRows reuses this list rather than
            // looking it up again.
            viewColumnList=ColumnConfiguration.getViewColumnList(cvId); //calling method to get the column names
            JSONArray cols = new JSONArray();
            // A fixed actions column always comes first at 10% width, ahead of the configured
            // columns.
            JSONObject col = new JSONObject();
            col.put("columnName", "actions");
            col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
            col.put("colWidth", "10%");
            cols.put(col);        
            
            // Each configured column arrives as a HashMap whose DISPLAY_NAME is a resource key,
            // translated here through rb.
            for(int i=0;i<viewColumnList.size();i++){
                final HashMap columnProp= (HashMap)viewColumnList.get(i);
                col = new JSONObject();
                final String columnName = (String) columnProp.get("COLUMN_NAME");
                col.put("columnName", columnName);
                col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                col.put("IS_SORT", (Boolean)columnProp.get("IS_SORT"));               
                 // Widths depend on the column. For example, actions 10% plus one plain column 20%
                 // plus templates 30% plus rules 40% comes to 100% for a four-column view.
                 if(columnName.equalsIgnoreCase("ASSOCIATED_TEMPLATES")) {
                    col.put("isMoreLink", true);
                    col.put("linkResultView", "listView");
                    col.put("colWidth", "30%");
                } 
                 else if(columnName.equalsIgnoreCase("ASSOCIATED_RULES")) {
                    col.put("colWidth", "40%");
                    col.put("isMoreLink", true);
                    col.put("linkResultView", "tableView");
                    JSONArray tableCols = new JSONArray();
                    JSONObject tableCol = new JSONObject();
                    // Sub-columns in display order: processing order, match operator, field name,
                    // criteria and selected values.
                    tableCol.put("columnName", "PROCESSING_ORDER");
                    tableCol.put("columnDispName", rb.getString("admp.reports.common.export.Serial_no"));
                    tableCol.put("colWidth", "20");
                    tableCols.put(tableCol);
                    
                    tableCol = new JSONObject();
                    tableCol.put("columnName", "PROCESS_MATCH_CRITERIA");
                    tableCol.put("columnDispName", rb.getString("admp.orchestration.template.list.operator"));
                    tableCol.put("colWidth", "20");
                    tableCols.put(tableCol);
                    
                    tableCol = new JSONObject();
                    tableCol.put("columnName", "FIELD_NAME");
                    tableCol.put("columnDispName", rb.getString("admp.mgmt.bulk_creation.common.text.name"));
                    tableCol.put("colWidth", "20");
                    tableCols.put(tableCol);
                    
                    tableCol = new JSONObject();
                    tableCol.put("columnName", "MATCH_CRITERIA");
                    tableCol.put("columnDispName", rb.getString("admp.workflow.assigningrule.list_rules.rule_criteria"));
                    tableCol.put("colWidth", "20");
                    tableCols.put(tableCol);
                    
                    tableCol = new JSONObject();
                    tableCol.put("columnName", "ACTIONS");
                    tableCol.put("columnDispName", rb.getString("admp.orchestration.template.list.selected_values"));
                    tableCol.put("colWidth", "70");
                    tableCols.put(tableCol);
                    
                    col.put("tableCols", tableCols);
                } else {
                // Any column that is neither templates nor rules gets 20%.
                col.put("colWidth", "20%");
                }
                cols.put(col);
            }             
           responseObj.put("cols", cols);
           JSONObject jsonObj = new JSONObject();
           // Paging starts on the first page with toIndex equal to the user's default range. With
           // a range of 25 the view shows rows 1 to 25, and totalCount stays 0 until rows are
           // fetched.
           final ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("NotificationProfile");
           Integer range = NavigateRangeUtil.getDefaultRange("NotificationProfile", loginId);
           jsonObj.put("startIndex", 1);
           jsonObj.put("toIndex", range);
           jsonObj.put("rangeList", new JSONArray(rangeList));
           jsonObj.put("range", range);
           jsonObj.put("isMiniNav", false);
           jsonObj.put("totalCount", 0);
           jsonObj.put("isNavigate", false);
           responseObj.put("pageNavigateData", jsonObj);
           // The initial sort is on profile name, with sortingOrder true.
           responseObj.put("sortCol", "NOTIFICATION_PROFILE_NAME");
           responseObj.put("sortingOrder", true);
           responseObj.put("serverSettingsAlert", getServerSettingsAlert(request, rb));
          
           }
           // Reached by both the authorized and unauthorized branches, so the caller always
           // receives a JSON body unless an exception occurs first.
           response.setContentType("application/json");   
           final PrintWriter writer = response.getWriter();
           writer.print(responseObj.toString());
           writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
    
    /**
     * Decides whether to warn that mail or SMS delivery is not set up. Mail counts as configured
     * when MAIL_SERVER is a non-empty string, and SMS counts when the SMS settings contain a
     * non-null API_SETTINGS entry.
     */
    public JSONObject getServerSettingsAlert(HttpServletRequest request, AdventNetResourceBundle rb) throws Exception{         
      boolean isMailServerConfigured = false;
      boolean isSMSServerConfigured = false;
      Properties prop = MailServerUtil.getMailProps();
      String mailserver = "";
      // Guards against missing mail properties, so mailserver stays empty and mail is treated as
      // unconfigured.
      if(prop != null && ((String)prop.get("MAIL_SERVER") != null)) {
          mailserver = (String)prop.get("MAIL_SERVER");
      }
      JSONObject smsSettings = SMSServerUtil.getSMSSettings();

      if(mailserver != null && !mailserver.equals("")) {
          isMailServerConfigured= true;
      }
      // isNull is true both for a missing key and for a JSON null value, and either one means SMS
      // is unconfigured.
      if(smsSettings != null && !smsSettings.isNull("API_SETTINGS")) {
          isSMSServerConfigured= true;
      }
      JSONObject serverSettingsAlert = new JSONObject();
      String serverSettingsAlertMsg = "";
      // The link target defaults to mail. It switches to sms only when mail is set up and SMS is
      // not, and when neither is set up it stays mail.
      String actionArg = "mail";
      serverSettingsAlert.put("status", "warning");
      // Four cases. With both configured the alert is hidden and the message is empty. For
      // example, mail set up but SMS missing gives the SMS message, show true and actionArg sms.
      if (isMailServerConfigured && isSMSServerConfigured) {
          serverSettingsAlertMsg = "";
          serverSettingsAlert.put("show",false);
      }
      else if (!isMailServerConfigured && isSMSServerConfigured) {
          serverSettingsAlertMsg = rb.getString("admp.admin.gen_settgs.server.text.configure_mail_server_settings");
          serverSettingsAlert.put("show",true);
      }
      else if (!isSMSServerConfigured && isMailServerConfigured) {
          serverSettingsAlertMsg = rb.getString("admp.admin.server_settings.configure_sms_server_settings");
          serverSettingsAlert.put("show",true);
          actionArg = "sms";
      }
      else{
          serverSettingsAlertMsg = rb.getString("admp.admin.server_settings.configure_server_settings");
          serverSettingsAlert.put("show",true);
      }
      // The "here" link and its callback are added only for users allowed to open server settings,
      // and only when there is a message to extend.
      boolean isServerSettingsDelegated = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SERVER_ACTION_ID);
      if(isServerSettingsDelegated && !serverSettingsAlertMsg.equalsIgnoreCase("")){
        serverSettingsAlertMsg = serverSettingsAlertMsg + " " + rb.getString("admp.admin.server_settings.configuration.ember_link");
        serverSettingsAlert.put("actionText", rb.getString("admp.common.text.here"));
        serverSettingsAlert.put("actionArg", actionArg);
        serverSettingsAlert.put("callbackAction", "showServerSettings");
      }
      serverSettingsAlert.put("message", serverSettingsAlertMsg);
      
      return serverSettingsAlert;
    }
        
    /**
     * Returns one page of profile rows. The request parameters and the column list stored by
     * listProfiles are passed to NotificationProfileHandler.getProfileList, which builds the whole
     * response.
     */
    public void listProfileRows(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
             if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
              }
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final HttpSession session = request.getSession();
            final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");            
            // params must be JSON object text. A parse error lands in the catch below and nothing
            // is written.
            final JSONObject reqParams = new JSONObject(request.getParameter("params"));
            // viewColumnList is the field set by listProfiles, so it is null here if listProfiles
            // has not run on this instance.
            final JSONObject responseObj = NotificationProfileHandler.getProfileList(reqParams, viewColumnList, loginId, rb);
             response.setContentType("application/json");
              final PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
          } catch (Exception e) {
            e.printStackTrace();        
        }
    }

    /**
     * Switches a profile on or off and reports one of four localized outcomes chosen by the
     * handler's status code.
     */
    public void enableDisableProfile(final HttpServletRequest request, HttpServletResponse response) throws Exception{
        logger.log(Level.INFO, "Enable/disable profile");
         final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
         // statusMessage stays null for any status code not matched below. org.json drops a key
         // that is put with a null value, so the message is then absent from the reply.
         String statusMessage = null;  
         Integer statusCode = 0;  
        try{
            if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }
            // A missing or non-numeric profileId throws NumberFormatException, which is caught
            // below with no response written.
            final Long profileId = Long.parseLong(request.getParameter("profileId"));
            // Boolean(String) is true only for "true", ignoring case. Any other value, including a
            // missing parameter, disables the profile.
            final Boolean isEnabled = new Boolean(request.getParameter("isEnabled"));
            statusCode = NotificationProfileHandler.enableDisableProfile(profileId,isEnabled);
            // The handler's code says both which operation ran and whether it worked. For example,
            // DISABLE_PROFILE_FAILURE selects the disable failure text.
            if(statusCode.equals(NotificationConstants.ENABLE_PROFILE_SUCCESS)){
                    statusMessage = rb.getString("admp.admin.notification_profile.enable_profile.success");
            } else if(statusCode.equals(NotificationConstants.DISABLE_PROFILE_SUCCESS)){
                statusMessage = rb.getString("admp.admin.notification_profile.disable_profile.success");
            } else if(statusCode.equals(NotificationConstants.ENABLE_PROFILE_FAILURE)){
                statusMessage = rb.getString("admp.admin.notification_profile.enable_profile.failure");
            } else if(statusCode.equals(NotificationConstants.DISABLE_PROFILE_FAILURE)){
                statusMessage = rb.getString("admp.admin.notification_profile.disable_profile.failure");
            }

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("statusCode", statusCode);
            jsonObj.put("statusMessage", statusMessage);
            response.setContentType("application/json");   
            final PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
            writer.close();
        }catch(Exception e){
            e.printStackTrace(); 
        }
    }
    
    /**
     * Deletes the profile named by the profileId parameter and returns the handler's status code.
     */
    public void deleteProfile(final HttpServletRequest request, HttpServletResponse response) throws Exception{
        logger.log(Level.INFO, "Going to delete profile");
         final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
         String statusMessage = null;  
         Integer statusCode = 0;  
        try{
            if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }
            final String profileId = request.getParameter("profileId");  
            if(profileId!=null){
              // new Long(String) throws on non-numeric text, which is caught below with no reply
              // sent.
              statusCode= NotificationProfileHandler.deleteProfile(new Long(profileId),rb);
            }
            // Only status 0 gets a message. Any other code is returned with statusMessage null,
            // which org.json leaves out of the object.
            if(statusCode.equals(0)){
               statusMessage = rb.getString("admp.admin.notification_profile.delete_profile.success");
           }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("statusCode", statusCode);
            jsonObj.put("statusMessage", statusMessage);
            response.setContentType("application/json");
            final PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
            writer.close();

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Supplies everything the profile editor needs: the profile itself, or a blank one when
     * creating, plus match criteria, condition fields, delegated domains and technicians, the
     * permitted domain list, the server alert and the object filter options.
     */
    public void editProfile(final HttpServletRequest request, HttpServletResponse response) {
      JSONObject responseObj = new JSONObject();
        try {
            final HttpSession session = request.getSession();
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The stored auth object is passed on when listing the domains this user may manage
            // for notification profiles.
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){  
              responseObj.put("isAuthorized", false);
           }
            else {
                responseObj.put("isAuthorized", true);
                final JSONObject profileDetails;
                final String profileId = request.getParameter("profileId"); 
                // A missing or empty profileId means a new profile. It gets an empty object whose
                // associatedRules is an empty MgmtRuleGroup serialized to JSON, so the editor
                // always finds that key.
                if(profileId!=null && !profileId.equals("")){
                logger.log(Level.INFO, "Editing profile Started ");
                profileDetails = NotificationProfileHandler.getProfileDetails(Long.valueOf(profileId),rb);   
                // Logs the full profile details at INFO level.
                logger.log(Level.INFO, "profile details : "+profileDetails.toString());
                }  
                else{
                    profileDetails = new JSONObject();
                    MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup();
                    profileDetails.put("associatedRules", mgmtRuleGroup.serializeToJsonObject());
                }
                 responseObj.put("profileDetails", profileDetails);
                // The two names select the field-to-criteria mapping and the criteria set that
                // apply to notification conditions.
                JSONObject supportedMatchCriteriaArray = MgmtRuleHandler.getSupportedMatchCriteriaDetails("NotifyConditionFieldVsCrit",
                        "ADMPMgmtRulesMatchCriterias", rb);
		responseObj.put("supportedMatchCriteriaArray", supportedMatchCriteriaArray);
                
                final JSONArray fieldsArray = MgmtRuleHandler.getReportConditionFields("NotificationConditionFields", rb);
		responseObj.put("fieldsArray", fieldsArray);
                
                final ArrayList<String> delegatedDomains = HDTDomainHandler.getDomainNamesList(loginId);
                responseObj.put("delegatedDomains", FcJSONUtility.getJSONArray(delegatedDomains));

                final JSONArray delegatedTechnicians = HelpdeskUtil.getPermittedTechnicians(loginId,rb,null);
                responseObj.put("delegatedTechnicians", delegatedTechnicians);
                
                // Domains are filtered by the notification profile permission, unlike
                // delegatedDomains above, which is looked up from the login id alone.
                ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID,authObject);
                responseObj.put("domainList",DomainUtil.getDomainJsonArray(delegatedDomainList));
                
                responseObj.put("serverSettingsAlert", getServerSettingsAlert(request, rb));
                responseObj.put("filterValues", getObjectFilterValues());
            }
            response.setContentType("application/json");   
            final PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close(); 
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
     /**
      * Fixed filter options: value "1" for users and "2" for groups. The labels are left as
      * resource keys and are not translated through rb here.
      */
     private JSONArray getObjectFilterValues() throws JSONException {
         JSONArray filterValues = new JSONArray();
         JSONObject filterValue = new JSONObject();
         filterValue.put("value", "1");
         filterValue.put("label", "admp.common.text.users");
         filterValues.put(filterValue);  
         
         filterValue = new JSONObject();

         filterValue.put("value", "2");
         filterValue.put("label", "admp.common.text.groups");
         filterValues.put(filterValue);  
         
         return filterValues;
     }
    
    /**
     * Creates or updates a profile from the params JSON after checking that no other profile
     * already uses the requested name.
     */
    public void saveProfile(final HttpServletRequest request, HttpServletResponse response){
        try{
            if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }
            String params = request.getParameter("params");
             logger.log(Level.INFO, "Profile creation params: "+params);
            Long sessionLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request); 
            Integer statusCode = 0;
            String statusMessage ="";
            logger.log(Level.INFO, " check profile Name Called");
            final JSONObject json = new JSONObject(params);
            // Both profileName and profileId must be present as JSON strings. json.get throws on a
            // missing key and the casts fail on other types, and either failure ends in the catch
            // with no reply.
            final String profileName= (String) json.get("profileName");
            final Long currentProfileId = Long.valueOf((String) json.get("profileId"));
            // A result of 0 is treated as "no profile has this name".
            final Long profileId = NotificationProfileHandler.getProfileId(profileName);
             // A clash exists only when the name belongs to a different profile. For example,
             // re-saving profile 5 under its own name finds 5 and goes on, while a new profile (id
             // 0) using a name held by profile 7 is rejected as a duplicate.
             if (!profileId.equals(0L) && !profileId.equals(currentProfileId)) {  
                 statusCode = NotificationConstants.DUPLICATE_TEMPLATE_NAME;
                 statusMessage = rb.getString("admp.admin.notification_profile.duplicate_profile_name");
              }else{
              // Saving goes through the handler, and its code picks the message. Create and edit
              // results share this call, and the codes tell them apart.
              statusCode= NotificationProfileHandler.addProfileDetails(json,sessionLoginId,rb);
                if (statusCode.equals(NotificationConstants.EDIT_TEMPLATE_FAILURE)) {
                statusMessage = rb.getString("admp.admin.notification_profile.editprofile_failure");
                } else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_FAILURE)){
                statusMessage = rb.getString("admp.admin.notification_profile.createprofile_failure");
                } else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_PARTIAL_SUCCESS)){
                statusMessage = rb.getString("admp.admin.notification_profile.editprofile_partially_updated");
                } else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_SUCCESS)){
                statusMessage = rb.getString("admp.admin.notification_profile.editprofile_success");
                } else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_SUCCESS)){
                statusMessage = rb.getString("admp.admin.notification_profile.createprofile_success");
                }
                logger.log(Level.INFO, "Profile creation : "+statusMessage);
              }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("statusCode", statusCode);
            jsonObj.put("statusMessage", statusMessage);
            response.setContentType("application/json");   
            final PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
            writer.close();
        }catch(Exception e){
            e.printStackTrace();         
        } 
    }    
}
