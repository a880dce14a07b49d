package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdministrativeGroup;
import com.adventnet.sym.adsm.common.server.layout.component.FcLcsServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcLyncServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxStore;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxStoreWithPerm;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.util.ArrayList;
import java.util.Iterator;

public class FcLayoutUpdateHandler implements FcLayoutConstants,FcLayoutRhsConstants{
       
    /* This method is implemented to get the list of IAMApp Ids */ 
    public static ArrayList<Integer> getSupportedIamAppsList(Long templateCategoryId) {
        ArrayList<Integer> supportedIamAppsList = new ArrayList();
        //Getting IAM App Id Values
        try {
            Criteria crit = new Criteria(Column.getColumn("FcTemplateCategoryToIAMApps", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("FcTemplateCategoryToIAMApps", crit);
            Iterator it = dataObject.getRows("FcTemplateCategoryToIAMApps");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                // The value is cast to Integer, so a column holding another numeric type would
                // throw here and end the loop through the catch.
                supportedIamAppsList.add((Integer)r.get("IAMAPP_ID"));
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return supportedIamAppsList;
    }

    //Sets default values for the mandatory fields of the given component.
    public static void setDefaultValuesForMandatoryFields(final IComponent iComponent, final AdventNetResourceBundle rb) {

        if (iComponent instanceof FcMailBoxServer) {
            final FcMailBoxServer componentObj = (FcMailBoxServer) iComponent;

            // DN placeholders are "0" while names are empty strings; both forms are kept as they
            // are when a default is set.
            componentObj.setServerDN("0");
            componentObj.setServerName("");
        } else if (iComponent instanceof FcAdministrativeGroup){
            final FcAdministrativeGroup componentObj = (FcAdministrativeGroup) iComponent;
            final ArrayList<FcOption> fcOptionList = new ArrayList();

            // The option list is replaced by one preselected entry with an empty value and a
            // localized "choose admin group" label, so any earlier options are discarded.
            fcOptionList.add(0, new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.choose_admin_group"), true));
            componentObj.setFcOptionList(fcOptionList);

        } else if (iComponent instanceof FcMailBoxStoreWithPerm) {
            final FcMailBoxStoreWithPerm componentObj = (FcMailBoxStoreWithPerm) iComponent;
            final ArrayList<FcOption> fcOptionList = new ArrayList();

            componentObj.setStoreName("");
            componentObj.setStoreDN("0");
        } else if (iComponent instanceof FcMailBoxStore) {
            final FcMailBoxStore componentObj = (FcMailBoxStore) iComponent;

            componentObj.setStoreName("");
            componentObj.setStoreDN("0");
        }else if (iComponent instanceof FcLcsServer) {
            final FcLcsServer componentObj = (FcLcsServer) iComponent;

            componentObj.setLabel("");
            componentObj.setValue("");
        }else if (iComponent instanceof FcLyncServer) {
            final FcLyncServer componentObj = (FcLyncServer) iComponent;

            componentObj.setLabel("");
            componentObj.setValue("");
        }
    }

    /**
     * Adds default permission rows to the data object for profile path and home folder components,
     * keyed to the field's LAYOUT_FIELD_ID. The forward location name is compared without regard
     * to case. FcTsHomeFolderWithPerm passes both checks and receives two rows: an NTFS-style row
     * (IS_SHARE_PERMISSION false) and a share row (true). Other components get nothing. Exceptions
     * are printed and swallowed, so a failure may leave the first row added without the second.
     */
    public static void setDefaultPermissionVals(final Row fcFieldRow, final DataObject dataObj, final Long crossCopyTemplateComponentId, final AdventNetResourceBundle rb) {
        final String dpClassName = FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);

        try {
            if (dpClassName.equalsIgnoreCase("FcProfilePathWithPerm") || dpClassName.equalsIgnoreCase("FcTsProfilePathWithPerm") || dpClassName.equalsIgnoreCase("FcTsHomeFolderWithPerm")) {
                Row r = new Row("FcPermissionVals");
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                r.set("ACE_TYPE", 0L);
                r.set("ACE_TYPE_STRING", rb.getString("admp.common.permission.text_allow"));
                // "%userName%" is kept as a literal placeholder in both the name fields rather
                // than resolved here.
                r.set("DISTINGUISHED_NAME", "%userName%");
                r.set("OBJECT_NAME", "%userName%");
                r.set("ACCESS_MASK", 2032127L);
                r.set("ACCESS_MASK_STRING", rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control"));
                r.set("INHERIT_TYPE_FLAG", 3L);
                r.set("APPLIES_TO_STRING", rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_folder_subfolders_and_files"));
                r.set("IS_SHARE_PERMISSION", false);
                dataObj.addRow(r);
            }
            if (dpClassName.equalsIgnoreCase("FcTsHomeFolderWithPerm")) {
                Row r = new Row("FcPermissionVals");
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                r.set("ACE_TYPE", 0L);
                r.set("ACE_TYPE_STRING", rb.getString("admp.common.permission.text_allow"));
                r.set("DISTINGUISHED_NAME", "%userName%");
                r.set("OBJECT_NAME", "%userName%");
                // The share row uses a different ACCESS_MASK and INHERIT_TYPE_FLAG 0 from the
                // folder row above, yet reuses the same "full control" and "this folder,
                // subfolders and files" display strings.
                r.set("ACCESS_MASK", 268435456L);
                r.set("ACCESS_MASK_STRING", rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control"));
                r.set("INHERIT_TYPE_FLAG", 0L);
                r.set("APPLIES_TO_STRING", rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_folder_subfolders_and_files"));
                r.set("IS_SHARE_PERMISSION", true);
                dataObj.addRow(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the chain layout -> monitor task inputs -> tasks -> task sets -> monitors ->
     * requests -> request details, and returns the subjects of open requests joined by ", ". Each
     * stage runs only if the previous lookup returned rows, and a stage with no rows ends the walk
     * and yields whatever has been gathered, which is an empty string. Any exception is printed
     * and swallowed, so callers never see a failure, only an empty or partial list.
     */
    public static String getWFList(String layoutId) {
        ArrayList<String> taskIdList = new ArrayList<>();
        ArrayList<String> taskSetIdList = new ArrayList<>();
        ArrayList<String> reqMonitorIdList = new ArrayList<>();
        ArrayList<String> requestIdList = new ArrayList<>();
        String workFlowListString = "";
        try {
            String variableName = "templateName";
            // Only task inputs whose variable is named "templateName" and whose value equals the
            // layout id link a task to this layout.
            Criteria varValCriteria = new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard","VARIABLE_NAME"), variableName, 0);
            varValCriteria = varValCriteria.and(new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard","VALUE"), layoutId, 0));
            
            DataObject taskInputDO = CommonUtil.getPersistence().get("ReqMonitorTaskInputToADSMBoard", varValCriteria);
            if(!taskInputDO.isEmpty()) {
                Iterator layoutToTaskIterator =  taskInputDO.getRows("ReqMonitorTaskInputToADSMBoard");
                String taskIdValue = new String();
                while (layoutToTaskIterator.hasNext()) {
                    Row taskIdRow = (Row) layoutToTaskIterator.next();
                    // Rows with a null id are skipped so that the next IN criteria never carries
                    // an empty value. Duplicate ids are kept, and the IN match makes them
                    // harmless.
                    taskIdValue = taskIdRow.get("REQ_MONITOR_TASK_ID")!=null ? taskIdRow.get("REQ_MONITOR_TASK_ID").toString() :"";
                    if(!taskIdValue.isEmpty()) {
                        taskIdList.add(taskIdValue);
                    }
                }
                Criteria taskCriteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), StrUtil.getStringArray(taskIdList), 8);
                DataObject reqMonitorTaskDO = CommonUtil.getPersistence().get("ADSMReqMonitorTask", taskCriteria);
                if(!reqMonitorTaskDO.isEmpty()) {
                    Iterator taskToTaskSetIterator =  reqMonitorTaskDO.getRows("ADSMReqMonitorTask");
                    String taskSetValue = new String();
                    while(taskToTaskSetIterator.hasNext()) {
                        Row taskSetRow = (Row) taskToTaskSetIterator.next();
                        taskSetValue = taskSetRow.get("REQ_MONITOR_TASKSET_ID") != null ? taskSetRow.get("REQ_MONITOR_TASKSET_ID").toString() : "";
                        if(!taskSetValue.isEmpty()) {
                            taskSetIdList.add(taskSetValue);
                        }
                    }
                    Criteria taskSetCriteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), StrUtil.getStringArray(taskSetIdList), 8);
                    DataObject reqMonitorTaskSetDO = CommonUtil.getPersistence().get("ADSMReqMonitorTaskSet", taskSetCriteria);
                    if(!reqMonitorTaskSetDO.isEmpty()) {
                        Iterator taskSetToMonitorIterator =  reqMonitorTaskSetDO.getRows("ADSMReqMonitorTaskSet");
                        String reqMonitorIdValue = new String();
                        while(taskSetToMonitorIterator.hasNext()) {
                            Row reqMonitorRow = (Row) taskSetToMonitorIterator.next();
                            reqMonitorIdValue = reqMonitorRow.get("REQ_MONITOR_ID") != null ? reqMonitorRow.get("REQ_MONITOR_ID").toString() : "";
                            if(!reqMonitorIdValue.isEmpty()) {
                                reqMonitorIdList.add(reqMonitorIdValue);
                            }
                        }
                        Criteria reqMonitorCriteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), StrUtil.getStringArray(reqMonitorIdList), 8);
                        DataObject requestToReqMonitorDO = CommonUtil.getPersistence().get("ADSMRequestsToReqMonitorMap", reqMonitorCriteria);
                        if(!requestToReqMonitorDO.isEmpty()) {
                            Iterator requesToReqMonitorIterator =  requestToReqMonitorDO.getRows("ADSMRequestsToReqMonitorMap");
                            String reqestIdValue = new String();
                            while(requesToReqMonitorIterator.hasNext()) {
                                Row requestIdRow = (Row) requesToReqMonitorIterator.next();
                                reqestIdValue = requestIdRow.get("REQUEST_ID") != null ? requestIdRow.get("REQUEST_ID").toString() : "";
                                if(!reqestIdValue.isEmpty()) {
                                    requestIdList.add(reqestIdValue);
                                }
                            }
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
                            query.addSelectColumn(Column.getColumn(null, "*"));
                            // The join pulls in ADSMRequestDetails because SUBJECT is read from
                            // that table, and the request id filter below is applied on its
                            // REQUEST_ID column.
                            query.addJoin(new Join("ADSMRequests", "ADSMRequestDetails", new String[]{
                                "REQUEST_ID"
                            }, new String[]{
                               "REQUEST_ID"
                            }, 2));
                            // Requests whose STATUS is closed or cancelled are excluded, so only
                            // workflows still pending for this layout are named.
                            Criteria requestCriteria = new Criteria(Column.getColumn("ADSMRequests", "STATUS"), new int[]{WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED,WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED} , 9);
                            requestCriteria = requestCriteria.and(new Criteria(Column.getColumn("ADSMRequestDetails", "REQUEST_ID"), StrUtil.getStringArray(requestIdList), 8));
                            query.setCriteria(requestCriteria);
                            DataObject requestDetailsDO = CommonUtil.getPersistence().get(query);
                            if(!requestDetailsDO.isEmpty()) {
                                Iterator taskToSubjectIterator =  requestDetailsDO.getRows("ADSMRequestDetails");
                                String subjectValue = new String();
                                while(taskToSubjectIterator.hasNext()) {
                                    Row subjectRow = (Row) taskToSubjectIterator.next();
                                    subjectValue = subjectRow.get("SUBJECT") != null ? subjectRow.get("SUBJECT").toString() : "";
                                    if(!subjectValue.isEmpty()) {
                                        workFlowListString = workFlowListString + subjectValue + ", ";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        // Every accepted subject is followed by ", ", so any non-empty result ends in that
        // two-character separator and this strips it; e.g. "A, B, " (6 chars) becomes "A, B". An
        // empty string is returned unchanged, including when an exception was caught mid-walk, in
        // which case subjects gathered so far are still returned.
        if(workFlowListString.length() > 2) {
           workFlowListString = workFlowListString.substring(0,workFlowListString.length()-2);
        }
        return workFlowListString;
    }

    /**
     * Follows layout -> automation action inputs -> automation actions -> automations and returns
     * automation names joined by ", ". The walk stops at the first empty lookup, and any exception
     * is printed and swallowed, leaving an empty or partial string.
     */
    public static String getAutomationList(String layoutId) {
        ArrayList<String> actionDetailsList = new ArrayList<>();
        ArrayList<String> automationIdList = new ArrayList<>();
        String automationListString = "";
        try {
            // Here the input variable is named "template", unlike the "templateName" used for
            // workflow task inputs.
            String variableName = "template";
            Criteria varValCriteria = new Criteria(Column.getColumn("AutoReqActionInputDetails","VARIABLE_NAME"), variableName, 0);
            varValCriteria = varValCriteria.and(new Criteria(Column.getColumn("AutoReqActionInputDetails","VALUE"), layoutId, 0));
            DataObject actionInputsDO = CommonUtil.getPersistence().get("AutoReqActionInputDetails", varValCriteria);
            if(!actionInputsDO.isEmpty()) {
                Iterator layoutToDetailsIterator =  actionInputsDO.getRows("AutoReqActionInputDetails");
                String detailsIdValue = new String();
                while (layoutToDetailsIterator.hasNext()) {
                    Row actionDetailsRow = (Row) layoutToDetailsIterator.next();
                    detailsIdValue = actionDetailsRow.get("AUTO_REQACTION_DETAILS_ID")!=null ? actionDetailsRow.get("AUTO_REQACTION_DETAILS_ID").toString() : "";
                    if(!detailsIdValue.isEmpty()) {
                        actionDetailsList.add(detailsIdValue);
                    }
                }
                Criteria detailsCriteria = new Criteria(Column.getColumn("ADSMAutomationRequestActions", "AUTO_REQACTION_DETAILS_ID"), StrUtil.getStringArray(actionDetailsList), 8);
                DataObject requestActionsDO = CommonUtil.getPersistence().get("ADSMAutomationRequestActions", detailsCriteria);
                if(!requestActionsDO.isEmpty()) {
                    Iterator detailToAutomationIterator =  requestActionsDO.getRows("ADSMAutomationRequestActions");
                    String automationIdValue = new String();
                    while(detailToAutomationIterator.hasNext()) {
                        Row automationIdRow = (Row) detailToAutomationIterator.next();
                        automationIdValue = automationIdRow.get("AUTOMATION_ID") != null ? automationIdRow.get("AUTOMATION_ID").toString() : "";
                        if(!automationIdValue.isEmpty()) {
                            automationIdList.add(automationIdValue);
                        }
                    }
                    Criteria automationCriteria = new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), StrUtil.getStringArray(automationIdList), 8);
                    DataObject automationDO = CommonUtil.getPersistence().get("ADSMAutomation", automationCriteria);
                    if(!automationDO.isEmpty()) {
                        Iterator automationToNameIterator =  automationDO.getRows("ADSMAutomation");
                        String autoNameValue = new String();
                        while(automationToNameIterator.hasNext()) {
                            Row subjectRow = (Row) automationToNameIterator.next();
                            autoNameValue = subjectRow.get("AUTOMATION_NAME") != null ? subjectRow.get("AUTOMATION_NAME").toString() : "";
                            if(!autoNameValue.isEmpty()) {
                                automationListString = automationListString + autoNameValue + ", ";
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Each accepted name is followed by ", ", so this drops the trailing separator; e.g. "X, "
        // (3 chars) becomes "X". If nothing matched or the lookup failed early, the empty string
        // is returned as is.
        if(automationListString.length() > 2) {
            automationListString = automationListString.substring(0,automationListString.length()-2);
        }
        return automationListString;
    }
    /**
     * Follows layout -> task inputs -> task set details -> task sets -> automation policies and
     * returns policy names joined by ", ". The walk stops at the first empty lookup, and
     * exceptions are printed and swallowed.
     */
    public static String getAutomationPolicyList(String layoutId) {
        ArrayList<String> taskDetailsList = new ArrayList<>();
        ArrayList<String> policyList = new ArrayList<>();
        ArrayList<String> taskSetList = new ArrayList<>();
        String automationPolicyListString = "";
        try {
            String variableName = "template";
            Criteria varValCriteria = new Criteria(Column.getColumn("ADSMTaskInputDetails","VARIABLE_NAME"), variableName, 0);
            varValCriteria = varValCriteria.and(new Criteria(Column.getColumn("ADSMTaskInputDetails","VALUE"), layoutId, 0));
            DataObject taskInputsDO = CommonUtil.getPersistence().get("ADSMTaskInputDetails", varValCriteria);
            if(!taskInputsDO.isEmpty()) {
                Iterator layoutTotaskIterator =  taskInputsDO.getRows("ADSMTaskInputDetails");
                String detailsIdValue = new String();
                while (layoutTotaskIterator.hasNext()) {
                    Row taskDetailsRow = (Row) layoutTotaskIterator.next();
                    detailsIdValue = taskDetailsRow.get("ADTASK_DETAILS_ID")!=null ? taskDetailsRow.get("ADTASK_DETAILS_ID").toString() : "";
                    if(!detailsIdValue.isEmpty()) {
                        taskDetailsList.add(detailsIdValue);
                    }
                }
                Criteria taskDetailsCriteria = new Criteria(Column.getColumn("ADSMTaskSetDetails", "ADTASK_DETAILS_ID"), StrUtil.getStringArray(taskDetailsList), 8);
                DataObject taskSetDetailDO = CommonUtil.getPersistence().get("ADSMTaskSetDetails", taskDetailsCriteria);
                if(!taskSetDetailDO.isEmpty()) {
                    Iterator taskToTaskSetIterator =  taskSetDetailDO.getRows("ADSMTaskSetDetails");
                    String taskSetValue = new String();
                    while(taskToTaskSetIterator.hasNext()) {
                        Row taskSetRow = (Row) taskToTaskSetIterator.next();
                        taskSetValue = taskSetRow.get("ADTASK_SET_ID") != null ? taskSetRow.get("ADTASK_SET_ID").toString() : "";
                        if(!taskSetValue.isEmpty()) {
                            taskSetList.add(taskSetValue);
                        }
                    }
                    Criteria taskCriteria = new Criteria(Column.getColumn("ADSMTaskSet", "ADTASK_SET_ID"), StrUtil.getStringArray(taskSetList), 8);
                    DataObject taskSetDO = CommonUtil.getPersistence().get("ADSMTaskSet", taskCriteria);
                    if(!taskSetDO.isEmpty()) {
                        Iterator taskToPolicyIdIterator =  taskSetDO.getRows("ADSMTaskSet");
                        String policyIdValue = new String();
                        while(taskToPolicyIdIterator.hasNext()) {
                            Row autoPolicyRow = (Row) taskToPolicyIdIterator.next();
                            policyIdValue = autoPolicyRow.get("AUTO_POLICY_ID") != null ? autoPolicyRow.get("AUTO_POLICY_ID").toString() : "";
                            if(!policyIdValue.isEmpty()) {
                                policyList.add(policyIdValue);
                            }
                        }
                        Criteria policyCriteria = new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), StrUtil.getStringArray(policyList), 8);
                        DataObject automationPolicyDO = CommonUtil.getPersistence().get("ADSMAutomationPolicy", policyCriteria);
                        if(!automationPolicyDO.isEmpty()) {
                            Iterator policyIdToNameIterator =  automationPolicyDO.getRows("ADSMAutomationPolicy");
                            String autoPolicyNameValue = new String();
                            while(policyIdToNameIterator.hasNext()) {
                                Row policyNameRow = (Row) policyIdToNameIterator.next();
                                autoPolicyNameValue = policyNameRow.get("AUTO_POLICY_NAME") != null ? policyNameRow.get("AUTO_POLICY_NAME").toString() : "";
                                if(!autoPolicyNameValue.isEmpty()) {
                                    automationPolicyListString = automationPolicyListString + autoPolicyNameValue + ", ";
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Each accepted policy name is followed by ", ", so this trims the last two characters;
        // e.g. "P1, P2, " becomes "P1, P2". An empty result stays empty.
        if(automationPolicyListString.length() > 2) {
            automationPolicyListString = automationPolicyListString.substring(0,automationPolicyListString.length()-2);
        }
        return automationPolicyListString;
    }
}
