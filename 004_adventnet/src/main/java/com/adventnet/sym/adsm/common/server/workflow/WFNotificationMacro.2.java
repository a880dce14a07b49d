package com.adventnet.sym.adsm.common.server.workflow;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

// Builds the user property maps used by workflow notification macros, for each request action and
// for modifications, folder permissions and contacts.
public class WFNotificationMacro implements NotificationMacro {

    Long requestId;
    private Integer objectId;
    HashMap actionDetails=new HashMap();
    boolean isUserModification=false;
    Integer wfNotificationTypeId=null;
    private String domainName;
    /**
     * Picks the properties builder by the action of the monitored task and returns the resulting
     * map. The map is empty when the details carry no REQ_MONITOR_TASK_ID, when no branch matches,
     * or when any step throws, since exceptions are only printed.
     */
    public HashMap getEachUserDetails(HashMap actionDetails, AdventNetResourceBundle rb, HashMap requestDetails, Hashtable ids,HashSet<String> customLdapNames) {
        HashMap userProps = new HashMap();
        try {
            Integer wfStatus_ID = (Integer) requestDetails.get("WFStatus");

            if (actionDetails.get("REQ_MONITOR_TASK_ID") != null) {
                Long reqMonitorTaskId = (Long) actionDetails.get("REQ_MONITOR_TASK_ID");
            Criteria crit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReqMonitorTask", crit);
            Row row = dataObj.getFirstRow("ADSMReqMonitorTask");
            Long reqActionId = (Long) row.get("REQUEST_ACTION");
            // Creation actions, plus user modification and CSV template modification, all go
            // through the layout template path below. Every other action is handled by the else-if
            // chain further down.
            if (reqActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 ||reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 ||reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)==0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                if(reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
                {
                    // This is an instance field and is only ever set to true here, so the flag
                    // carries over to later calls on the same instance.
                    isUserModification=true;
                }
                HashMap objectDetails = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
                // The default of 1 never takes effect. When TEMPLATE_CATEGORY_ID is absent from
                // the field actionDetails, the whole block is skipped and userProps stays empty.
                Long templateCategoryId = 1L;
                Long userCreationId = (Long)objectDetails.get("USER_CREATION_ID");
                // This reads the field this.actionDetails, not the actionDetails parameter, so the
                // field must be populated before this method is called.
                if (this.actionDetails.get("TEMPLATE_CATEGORY_ID") != null) {
                 templateCategoryId = (Long) this.actionDetails.get("TEMPLATE_CATEGORY_ID");
                 ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(userCreationId);

                 // Mail and mobile are always requested, so the recipient keys exist even when no
                 // custom notify attribute is configured.
                 customLdapNames.add("mail");
                 customLdapNames.add("mobile");

                 // This local shadows the domainName field. It stays empty when no bulk creation
                 // row exists for the creation id.
                 String domainName="";
                 Criteria crit1 = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), userCreationId, 0);
                 DataObject userDO = CommonUtil.getPersistence().get("FcBulkObjectCreationDetails", crit1);
                if (!userDO.isEmpty()) {
                     Row row1 = userDO.getFirstRow("FcBulkObjectCreationDetails");
                     domainName = (String) row1.get("DOMAIN_NAME");
                    }
                 Integer notificationTypeId = wfNotificationTypeId;
                 // These are the attributes configured to hold the recipient address or number for
                 // this domain and notification type. They are fetched too, so their values can
                 // replace mail or mobile.
                 ArrayList notifyAttributeList = NotificationTemplateHandler.getMailOrMobileAttributeList(domainName, notificationTypeId);
                 customLdapNames.addAll(notifyAttributeList);
                 // Stays -1 when the category falls outside 1 to 8. Categories 1 and 2 give 4, 3
                 // and 4 give 3, 5 and 6 give 1, and 7 and 8 give 2.
                 Integer objectId = -1;
                 // Map the template category to its object type id
                 if (templateCategoryId != null) {
                     if (templateCategoryId.equals(1L) || templateCategoryId.equals(2L)) {
                         objectId = 4;
                    }
                     if (templateCategoryId.equals(4L) || templateCategoryId.equals(3L)) {
                         objectId = 3;
                    }
                     if (templateCategoryId.equals(5L) || templateCategoryId.equals(6L)) {
                        objectId = 1;
                    }
                     if (templateCategoryId.equals(7L) || templateCategoryId.equals(8L)) {
                        objectId = 2;
                    }
                }
                 userProps = (HashMap) FcLayoutViewHandler.fillSingleObjProps(objectIndexIds, customLdapNames, templateCategoryId, null, null, null, objectId);


                 // For each user, notify attributes are tried in list order. An attribute whose
                 // expanded value is empty or "-" is skipped and the next one is tried. The first
                 // usable value overrides mail or mobile. The inner loop stops at the first
                 // attribute the user lacks, so attributes after it are never looked at.
                 for (Object userPropKey : userProps.keySet()) {
                     HashMap userProp = (HashMap) userProps.get((String) userPropKey);
                    for (Object obj : notifyAttributeList) {
                         String attrib = (String) obj;
                        if (userProp.containsKey(attrib)) {
                             // Removing the attribute keeps the raw configured value out of the
                             // user's macro map. The value is expanded against the remaining
                             // properties before it is used.
                             String recipientValue = (String) userProp.remove(attrib);
                             // The expansion uses the user's own properties, so a configured value
                             // that refers to other attributes resolves per user.
                             recipientValue = StrUtil.replaceMacros(userProp, recipientValue, rb);
                            if (recipientValue.isEmpty() || recipientValue.equals("-")) {
                                 continue;
                            }
                             // Only mail and SMS types write a recipient. For any other type, the
                             // value is dropped, but the loop still stops here.
                             if (notificationTypeId == NotificationConstants.MAIL_TYPE_ID) {
                                 userProp.put("mail", recipientValue);
                            }
                             if (notificationTypeId == NotificationConstants.SMS_TYPE_ID) {
                                 userProp.put("mobile", recipientValue);
                            }
                            break;
                        } else if (reqActionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) {
                            // For a single user modification, custom attribute values are read
                            // from the native source when the template map lacks the attribute.
                            getCustomAttribValuesFromNative(userProp, reqActionId, reqMonitorTaskId, objectIndexIds, notifyAttributeList);
                        }
                        break;
                    }
                }
            }
            } else if (reqActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                HashMap objectDetails = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
                // Uses the domainName field, not the local set in the template branch, so the
                // field must already hold the domain.
                userProps = WorkFlowUtil.getEachUserObjectDetails((Long) objectDetails.get("USER_CREATION_ID"),this.domainName);
            } else if (reqActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {
                // A workflow status id of 4 is treated as execution when building the reset
                // password properties.
                Boolean isExecution = wfStatus_ID.intValue() == 4;
                userProps=getUserPropsForResetPassword(reqMonitorTaskId,rb,isExecution,false);
            }
             else if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId)){
                // The request id comes from the request details under the macro key. It shadows
                // the requestId field.
                Long requestId = (Long) requestDetails.get("admp.workflow.notification.macros.requestid");
                Integer subCategory = WorkFlowUtil.getSubCategoryForRequest(requestId);
                // Which modification builder runs depends on the request's sub category, not on
                // the action id. This covers both workflow and automation variants.
                if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_USER_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_USER_MODIFICATION)) {
                    userProps = getUserPropsForModification(reqMonitorTaskId, "", false, false,wfNotificationTypeId);
                } else if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_COMPUTER_MODIFICATION) || subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_GROUP_MODIFICATION) || subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_CONTACT_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_COMPUTER_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_CONTACT_MODIFICATION)||subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_GROUP_MODIFICATION)) {
                    userProps = getPropsForModification(reqMonitorTaskId, "", false, false,wfNotificationTypeId,subCategory);
                }
                else if(reqActionId.equals(5001L)){
                    userProps = getPropsForSetFolderPermissions(reqMonitorTaskId, "", false, false,wfNotificationTypeId,subCategory);
                }
               }
                else if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId)){
                 userProps=getO365UserProps(reqMonitorTaskId, false,reqActionId);
                }
               }
              } catch (Exception e) {
               e.printStackTrace();
              }
               return userProps;
    }

    /**
     * Fills mail and mobile from the user general details table only where the user's map has no
     * value or an empty one. Values already set from notify attributes are kept.
     */
    public void setUserMailIdsandMobileNos(HashMap userProps) {
        String userName="";
        String domainName="";
        try{
            Long reqMonitorTaskId = (Long)actionDetails.get("REQ_MONITOR_TASK_ID");
            HashMap objectDetails = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
            Long userCreationId = (Long)objectDetails.get("USER_CREATION_ID");
            Criteria crit1 = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), userCreationId, 0);
            DataObject userDO = CommonUtil.getPersistence().get("FcBulkObjectCreationDetails", crit1);
            if (!userDO.isEmpty()) {
                Row row1 = userDO.getFirstRow("FcBulkObjectCreationDetails");
                domainName = (String) row1.get("DOMAIN_NAME");
       }
       if(userProps != null){
        for(Object key : userProps.keySet()){
            HashMap hash = (HashMap)userProps.get((String)key);
            // userName is declared outside the loop, so a user whose map lacks the login name key
            // is looked up with the previous user's name.
            for(Object keyHash : hash.keySet()){
                if(((String)keyHash).equals("jsp.login.user_name")){
                    userName = hash.get(((String)keyHash)).toString();
                }
            }
            // Rows are matched by account name, the domain of the bulk creation record and
            // IS_DELETED equal to 1.
            Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), userName, 0);
            criteria=criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
            criteria=criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName,0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
          if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMUserGeneralDetails");
                if((String)row.get("EMAIL_ADDRESS") != null && (hash.get("mail") == null || "".equals(hash.get("mail")))){
                    hash.put("mail", (String)row.get("EMAIL_ADDRESS"));
                }
                if((String)row.get("MOBILE") != null && (hash.get("mobile") == null || "".equals(hash.get("mobile")))){
                    hash.put("mobile", (String)row.get("MOBILE"));
                }
            }
          }
       }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static HashMap getUserPropsForModification(Long reqMonitorTaskId, String password, Boolean isExecution, boolean isAdmin,Integer notificationTypeId) {
        HashMap userProps = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria);
            Iterator it = dataObject.get("ReqMonitorTaskResultDetails", "OBJECT_GUID");
            // Admin gets one combined map. Otherwise the map is keyed per object, each entry
            // holding that object's properties for the given notification type.
            if (isAdmin) {
                userProps = UserHandler.getFullNameFromObjectGuid(it, password, isExecution);
            } else {
                userProps = UserHandler.getEachFullNameFromObjectGuid(it, password, isExecution,notificationTypeId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProps;
    }
    /**
     * The result rows come from the ACC task result table and are keyed by object id. M365 tasks
     * use action id 0 for display name lookup. Group modification returns group details.
     * Everything else is treated as users with the mail type.
     */
    public static HashMap getACCResultUserProps(Long reqMonitorTaskId, boolean isAdmin, boolean isM365Task,Integer subCategory) {
        HashMap userProps = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, criteria);
            Iterator it = dataObject.get(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.OBJECT_ID);
            if (isM365Task) {
                userProps = isAdmin ? UserHandler.getDispNameFromObjectId(it,0L) : UserHandler.getEachDispNameFromObjectId(it,0L);
            } else if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_GROUP_MODIFICATION)) {
                userProps = GroupHandler.getGroupDetails(it, "", false,NotificationConstants.MAIL_TYPE_ID);
            }  else {
                userProps = isAdmin ? UserHandler.getFullNameFromObjectGuid(it, "", false) : UserHandler.getEachFullNameFromObjectGuid(it, "", false,NotificationConstants.MAIL_TYPE_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProps;
    }
    public static HashMap getO365UserProps(Long reqMonitorTaskId, boolean isAdmin,Long reqActionId) {
        HashMap userProps = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria);
            Iterator it = dataObject.get("ReqMonitorTaskResultDetails", "OBJECT_GUID");
            if (isAdmin) {
                userProps = UserHandler.getDispNameFromObjectId(it,reqActionId);
            } else {
                userProps = UserHandler.getEachDispNameFromObjectId(it,reqActionId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProps;
    }

    /**
     * A sub category that is not computer, group or contact modification returns an empty map.
     */
    public static HashMap getPropsForModification(Long reqMonitorTaskId, String password, Boolean isExecution, boolean isAdmin,Integer notificationTypeId,Integer subCategory) {
        HashMap props = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria);
            Iterator it = dataObject.get("ReqMonitorTaskResultDetails", "OBJECT_GUID");
            if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_COMPUTER_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_COMPUTER_MODIFICATION)) {
                props = ComputerHandler.getComputerDetails(it, password, isExecution,notificationTypeId);
            } else if(subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_GROUP_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_GROUP_MODIFICATION)) {
                props = GroupHandler.getGroupDetails(it, password, isExecution,notificationTypeId);
            }else if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_CONTACT_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_CONTACT_MODIFICATION)) {
                props = ContactUserHandler.getContactDetails(it, password, isExecution,notificationTypeId);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }
    
    /**
     * Collects folder paths and affected accounts for a folder permission task. The task's
     * summaries give the folder input ids, and its data ids give the permission entries.
     */
    public static HashMap getPropsForSetFolderPermissions(Long reqMonitorTaskId, String password, Boolean isExecution, boolean isAdmin,Integer notificationTypeId,Integer subcategory){
        HashMap userProps = new HashMap();
        try{
            Criteria criteria = new Criteria(Column.getColumn("WFCVCDataSummary","REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("WFCVCDataSummary",criteria);
            Iterator iterator = dataObject.getRows("WFCVCDataSummary");
            Set<Integer> cvcFolderInputIds = new HashSet<>();
            Set<Long> cvcDataIds = new HashSet<>();
            while(iterator.hasNext()){
                Row row = (Row)iterator.next();
                String summaryString = (String)row.get("CVC_DATA_SUMMARY");
                try{
                    // A summary that is not valid JSON, or has no integer CVC_FOLDER_INPUT_ID, is
                    // skipped. Its data id is then not added either, because both sets are filled
                    // only after a successful parse.
                    JSONObject jsonObject = new JSONObject(summaryString);
                    Integer cvcFolderInputId = (Integer) jsonObject.get("CVC_FOLDER_INPUT_ID");
                    cvcFolderInputIds.add(cvcFolderInputId);
                    cvcDataIds.add((Long) row.get("CVC_DATA_ID"));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            // "-" stands for no folders, so the macro still has a value when no summary parsed.
            // Otherwise the paths are joined with commas, with no space.
            String folders = "-";
            if(!cvcFolderInputIds.isEmpty() ){
                List<String> folderList = new ArrayList<>();
                criteria = new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), cvcFolderInputIds.toArray(new Integer[cvcFolderInputIds.size()]), 8);
                dataObject = CommonUtil.getPersistence().get("CVCFolderSelectionData", criteria);
                iterator = dataObject.get("CVCFolderSelectionData", "FOLDER_PATH");
                while(iterator.hasNext()){
                    folderList.add((String)iterator.next());
                }
                folders = String.join(",", folderList);
            }
            // Users are resolved by joining permission entries to the user table through the
            // account SID. With no data ids, the result is an empty map, even when folders were
            // found.
            if(!cvcDataIds.isEmpty()){
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                query.addJoin(new Join("ADSMUserGeneralDetails", "CVCPermissionData", new String[]{"SID_STRING"},
                    new String[]{"ACCOUNT_GUID"}, 1));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
                query.setCriteria(new Criteria(Column.getColumn("CVCPermissionData", "CVC_DATA_ID"),cvcDataIds.toArray(),8));
                Iterator<?> it = CommonUtil.getPersistence().get(query).get("ADSMUserGeneralDetails", "OBJECT_GUID");
                // Admin gets the folder list once in the combined map. Otherwise every per-object
                // entry gets the same folder list.
                if (isAdmin) {
                   userProps = UserHandler.getFullNameFromObjectGuid(it, password, isExecution);
                   userProps.put("admp.workflow.notification.macros.folder_list_macro",folders);
                }else{
                    userProps = UserHandler.getEachFullNameFromObjectGuid(it, password, isExecution,notificationTypeId);
                    for(Object guid : userProps.keySet()){
                        ((HashMap)userProps.get(guid)).put("admp.workflow.notification.macros.folder_list_macro",folders);
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
            return userProps;
    }
}
