package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowUtil {
    public static final Long    SET_FOLDER_PERMISSION_ACTION_ID       = 5003L;
    public static final Long    ADD_FOLDER_PERMISSION_ACTION_ID       = 5001L;
    public static final Long    REMOVE_FOLDER_PERMISSION_ACTION_ID    = 5002L;
    
    public static final Long    ASSIGN_PERMISSION_TO_FOLDER                             = 1L;
    public static final Long    ADD_TO_GROUP_HAVING_SAME_PERMISSION                     = 2L;
    public static final Long    ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP                 = 3L;
    public static final Long    REMOVE_PERMISSION_FROM_FOLDER                           = 6L;
    public static final Long    REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP      = 7L;
    
    public static long getFailedCVCFolderPermissionTaskCount(Long cvcDataId) {
        long count = 0;
        try {
            
            // Counts result rows joined to this CVC data id whose error code is neither 0 nor -1.
            // Returns 0 when the query throws, so 0 can also mean the count failed.
            Criteria cvcCri = new Criteria(Column.getColumn("CVCFolderSelectionData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
            // Failed results are those with an error code other than 0 and -1
            Criteria failedCrit = new Criteria(Column.getColumn("ADSMFolderModificationResult", "ERROR_CODE"), new Long[]{0L, -1L}, QueryConstants.NOT_IN);
            cvcCri = cvcCri.and(failedCrit);
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("CVCFolderSelectionData"));
            Join join1 = new Join("CVCFolderSelectionData", "ADSMFolderModificationResult", new String[] { "INPUT_ID" }, new String[] { "CVC_FOLDER_ID" }, Join.INNER_JOIN);
            query.addJoin(join1);
            
            Column countColumn = Column.getColumn("ADSMFolderModificationResult", "ERROR_CODE");
            query.addSelectColumn(countColumn.count());
            
            query.setCriteria(cvcCri);
            count = DBUtil.getCount(query);
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return count;
    }
    
    /**
     * Returns display properties for the given summary ids that are flagged IS_REMOVED. An empty
     * id list or any exception gives an empty list.
     */
    public static ArrayList<Properties> getRemovedCVCPropList(ArrayList uniqueIdList, Integer subCategoryId, AdventNetResourceBundle rb){
        try {
            if(uniqueIdList.size() > 0) {
                Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), StrUtil.getLongArray(uniqueIdList), QueryConstants.IN);
                cvcCri = cvcCri.and(new Criteria(Column.getColumn("WFCVCDataSummary", "IS_REMOVED"), true, QueryConstants.EQUAL));
                DataObject cvcDO = getCVCWorkFlowObjectsDO(cvcCri);
                return fillCVCPropList(cvcDO, subCategoryId, rb, null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return new ArrayList();
    }
    
    /**
     * Same as getRemovedCVCPropList, but with no IS_REMOVED filter, so both removed and active
     * rows are returned.
     */
    public static ArrayList<Properties> getEditActionModifiedCVCPropList(ArrayList uniqueIdList, Integer subCategoryId, AdventNetResourceBundle rb){
        try {
            if(uniqueIdList.size() > 0) {
                Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), StrUtil.getLongArray(uniqueIdList), QueryConstants.IN);
                DataObject cvcDO = getCVCWorkFlowObjectsDO(cvcCri);
                return fillCVCPropList(cvcDO, subCategoryId, rb, null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return new ArrayList();
    }
    
    /**
     * Builds one Properties per WFCVCDataSummary row, optionally narrowed by c. A row is kept only
     * when its CVC_DATA_SUMMARY JSON holds both CVC_FOLDER_INPUT_ID and CVC_PERMISSION_INPUT_ID;
     * other rows are dropped silently. A row with no matching edit action for this sub-category is
     * still kept, just without the action keys.
     */
    private static ArrayList<Properties> fillCVCPropList(DataObject cvcDO, Integer subCategoryId, AdventNetResourceBundle rb, Criteria c) throws Exception {
        ArrayList<Properties> resultProps = new ArrayList();
        Iterator it = (c != null) ? cvcDO.getRows("WFCVCDataSummary", c) : cvcDO.getRows("WFCVCDataSummary");
        while(it.hasNext()) {
            Row summaryRow = (Row)it.next();
            Properties props = new Properties();
            Long rowId = (Long)summaryRow.get("UNIQUE_ID");
            Boolean isExecuted = (Boolean)summaryRow.get("IS_EXECUTED");
            String actionResult = (String)summaryRow.get("ACTION_RESULT");
            Long editActionId = (Long)summaryRow.get("ACTION_ID");
            String actionValue = (String)summaryRow.get("ACTION_VALUE");
            Boolean hasMultipleEditActions = (Boolean)summaryRow.get("HAS_MULTIPLE_EDIT_ACTIONS");
            Criteria cAction = new Criteria(Column.getColumn("WFRequestRowEditActions", "ACTION_ID"), editActionId, QueryConstants.EQUAL);
            cAction = cAction.and(new Criteria(Column.getColumn("WFRequestRowEditActions", "SUB_CATEGORY"), subCategoryId, QueryConstants.EQUAL));
            Row editActionRow = cvcDO.getRow("WFRequestRowEditActions", cAction);
            if(editActionRow != null) {
                
                // The bundle text for REQUEST_ROW_TEXT is a MessageFormat pattern, and actionValue
                // fills its first placeholder.
                String actionName = MessageFormat.format(rb.getString((String) editActionRow.get("REQUEST_ROW_TEXT")), actionValue);
                String tableName = (String) editActionRow.get("REQUEST_TABLE_NAME");
                String columnName = (String) editActionRow.get("REQUEST_OBJECT_COLUMN");
                
                props.put("WF_EDIT_ACTION_ID", editActionId);
                props.put("WF_EDIT_ACTION_NAME", actionName);
                props.put("ROW_ID", rowId);
                props.put("REQUEST_TABLE_NAME", tableName);
                props.put("REQUEST_OBJECT_COLUMN", columnName);
                
                props.put("SUB_CATEGORY", subCategoryId);
                props.put("HAS_MULTIPLE_EDIT_ACTIONS", hasMultipleEditActions);
            }
            
            String cvcDataJSONStr = (String)summaryRow.get("CVC_DATA_SUMMARY");
            // Throws if CVC_DATA_SUMMARY is null or is not valid JSON. This ends the whole list,
            // and the public callers then return an empty list.
            JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
            Long folderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID") : null;
            Long permId = cvcDataJSON.has("CVC_PERMISSION_INPUT_ID") ? cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID") : null;
            JSONArray cvcMaskIdArray = cvcDataJSON.has("CVC_ACCESS_MASK_INPUT_ID") ? cvcDataJSON.getJSONArray("CVC_ACCESS_MASK_INPUT_ID") : new JSONArray();
            ArrayList<Long> maskIdList = new ArrayList();
            for(int i=0; i<cvcMaskIdArray.length(); i++) {
                Long maskId = cvcMaskIdArray.getLong(i);
                maskIdList.add(maskId);
            }
            if(folderId != null && permId != null) {
                fillFSMCVCProps(folderId, permId, maskIdList, isExecuted, editActionId, actionValue, actionResult, props, cvcDO, rb);
                resultProps.add(props);
            }
        }
        return resultProps;
    }
    
    /**
     * Fills folder, account, mask and result message into props. It adds nothing when the folder
     * row or permission row is absent from cvcDO, so callers may get a Properties holding only
     * edit-action keys.
     */
    private static void fillFSMCVCProps(Long folderId, Long permId, ArrayList<Long> maskInputIdList, Boolean isExecuted, Long editActionId, String actionValue, String actionResult, Properties props, DataObject cvcDO, AdventNetResourceBundle rb) throws Exception {
        Criteria folderC = new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), folderId, QueryConstants.EQUAL);
        Criteria permC = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, QueryConstants.EQUAL);
        Row folderRow = cvcDO.getRow("CVCFolderSelectionData", folderC);
        if (folderRow != null) {
            String folderPath = (String) folderRow.get("FOLDER_PATH");
            String permObjectType = (String) folderRow.get("FOLDER_TYPE");
            Row permRow = cvcDO.getRow("CVCPermissionData", permC);
            if(permRow != null) {
                String accountName = (String)permRow.get("ACCOUNT_NAME");
                // A null domain becomes an empty string, so ACCOUNT_DOMAIN is always put.
                // Properties rejects null values.
                String domainName = (permRow.get("DOMAIN_NAME") != null) ? (String)permRow.get("DOMAIN_NAME") : "";
                Criteria maskCri = new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), permId, QueryConstants.EQUAL);
                // With no mask ids in the JSON, every mask row of this permission is used.
                if(!maskInputIdList.isEmpty()) {
                    maskCri = maskCri.and(new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"), StrUtil.getLongArray(maskInputIdList), QueryConstants.IN));
                }
                Iterator maskIt = cvcDO.getRows("CVCAccessMaskData", maskCri);
                ArrayList<Long> maskList = new ArrayList();
                ArrayList<Long> maskIdList = new ArrayList();
                while(maskIt.hasNext()) {
                    Row maskRow = (Row)maskIt.next();
                    Long maskVal = (Long)maskRow.get("ACCESS_MASK");
                    Long maskId = (Long)maskRow.get("UNIQUE_ID");
                    maskList.add(maskVal);
                    maskIdList.add(maskId);
                }
                ArrayList<Properties> permProps = FileServerMgmtUtil.getPropListFromPermVals(maskList, permObjectType, rb);
                // Joins the mask strings with commas, giving for example "Read,Write" with no
                // comma at the end.
                String maskStr = "";
                for (int i=0; i<permProps.size(); i++) {
                    Properties permProp = permProps.get(i);
                    maskStr += (String)permProp.get("ACCESS_MASK_STRING");
                    if(i<permProps.size()-1)maskStr += ",";
                }
                props.put("FOLDER_PATH", folderPath);
                props.put("ACCOUNT_NAME", accountName);
                props.put("ACCOUNT_DOMAIN", domainName);
                props.put("ACCESS_MASK", maskStr);
                
                props.put("IS_EXECUTED", isExecuted);
                // Unboxing isExecuted throws if IS_EXECUTED is null.
                if(isExecuted) {
                    // Only these three actions check per-permission rows in
                    // ADSMFolderModificationResult. The two group-only actions further down report
                    // from actionResult alone.
                    if(editActionId.equals(WorkFlowUtil.ASSIGN_PERMISSION_TO_FOLDER) || editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP) || editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                        // Takes the first generation id in cvcDO, so every folder in one call is
                        // matched against the same report generation.
                        Long generationId = (Long) cvcDO.getFirstValue("RequestCVCResultGenerationMap", "REPORT_GENERATION_ID");
                        DataObject resultDO = FileServerMgmtUtil.getFolderModificationResult(generationId);

                        Criteria resultCri = new Criteria(Column.getColumn("ADSMFolderModificationResult", "CVC_FOLDER_ID"), folderId, QueryConstants.EQUAL);
                        // maskIdList holds the ids actually read from CVCAccessMaskData above, not
                        // the JSON input ids, so the results match exactly the masks shown in
                        // ACCESS_MASK.
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "CVC_PERMISSION_ID"), StrUtil.getLongArray(maskIdList), QueryConstants.IN));
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
                        // Any non-zero code counts as a problem here, which also includes -1.
                        // getFailedCVCFolderPermissionTaskCount counts -1 as not failed.
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "ERROR_CODE"), 0L, QueryConstants.NOT_EQUAL));
                        Iterator resultIt = resultDO.getRows("ADSMFolderModificationResult", resultCri);
                        String resultString = "";
                        // For group assignment, the group-join outcome is written first, and the
                        // permission outcome is appended after it.
                        if(editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                            if(actionResult != null) {
                                String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                                resultString = errorMessage + " " + actionResult + " ";
                            } else {
                                resultString += MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.user_successfully_added_to_the_group"), actionValue) + " ";
                            }
                        }
                        // Groups the failed permission values by error code so each code is
                        // written once. For example, codes 5,5,7 on masks A,B,A give 5:[A,B] and
                        // 7:[A]. Hashtable key order is not defined, so the order of these groups
                        // in the message can vary.
                        Hashtable<Long,ArrayList<Long>> errorVsPerms = new Hashtable();
                        // When any failure row exists, the success message is skipped and a
                        // per-error breakdown is appended below.
                        if(resultIt.hasNext()){
                            resultString += rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully") + " ";
                            while(resultIt.hasNext()) {
                                Row resultRow = (Row)resultIt.next();
                                Long result = (Long)resultRow.get("ERROR_CODE");
                                Long accessMaskInputId = (Long)resultRow.get("CVC_PERMISSION_ID");
                                // Looks up the mask value by the result's CVC_PERMISSION_ID. This
                                // assumes the row is present in cvcDO, because a missing row would
                                // throw on the next line.
                                Row accessMaskRow = cvcDO.getRow("CVCAccessMaskData", new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"), accessMaskInputId, QueryConstants.EQUAL));
                                Long permVal = (Long)accessMaskRow.get("ACCESS_MASK");
                                // A value is added only once per error code, so a mask that fails
                                // several times under the same code is listed a single time.
                                ArrayList<Long> permArray = errorVsPerms.get(result) != null ? errorVsPerms.get(result) : new ArrayList();
                                if(!permArray.contains(permVal)) permArray.add(permVal);
                                errorVsPerms.put(result, permArray);
                            }
                        } else {
                            if(editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                                resultString += rb.getString("admp.workflow.view_request.fsm.permissions_removed_successfully") + " ";
                            }
                            else if(editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                                resultString += MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully_to_the_group"), actionValue) + " ";
                            }
                            else {
                                resultString += rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully") + " ";
                            }
                        }
                        for(Long errorCode : errorVsPerms.keySet()) {
                            ArrayList<Long> permArray = errorVsPerms.get(errorCode);
                            ArrayList<String> permStrList = new ArrayList();
                            for(Long permVal : permArray) {
                                permStrList.add(rb.getString(FileServerMgmtUtil.getPermissionString(permVal, permObjectType)));
                            }
                            resultString += rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode))+" : "+permStrList.toString() + " ";
                        }
                        props.put("MESSAGE", resultString);
                    } else if(editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_HAVING_SAME_PERMISSION)) {
                        if(actionResult != null) {
                            String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                            props.put("MESSAGE", errorMessage + " " + actionResult);
                        } else {
                            props.put(rb.getString("MESSAGE"), MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.added_user_to_group"), actionValue));
                        }
                    } else if(editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP)) {
                        if(actionResult != null) {
                            String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_removing_user_from_group"), actionValue);
                            props.put("MESSAGE", errorMessage + " " + actionResult);
                        } else {
                            props.put(rb.getString("MESSAGE"), MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.removed_permission_by_removing_user_from_group"), actionValue));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reads the category/report flag from cached persistence. It returns false when the row is
     * missing or on any error.
     */
    public static Boolean isCVCRequest(Integer subCategory, Integer reportId) {
        try {
            Row row = CommonUtil.getCachedPersistence().get("ADSMWorkFlowCategoryReports", ((new Criteria(Column.getColumn("ADSMWorkFlowCategoryReports", "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL)).and(Column.getColumn("ADSMWorkFlowCategoryReports", "REPORT_ID"), reportId, QueryConstants.EQUAL))).getRow("ADSMWorkFlowCategoryReports");
            if (row != null) {
                return ((Boolean) row.get("IS_CVC_REQUEST")).booleanValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * True only for the add, remove and set folder-permission action ids. Throws on a null id.
     */
    public static Boolean isCVCRequest(Long requestActionId) {
        if (requestActionId.compareTo(ADD_FOLDER_PERMISSION_ACTION_ID) != 0 && requestActionId.compareTo(REMOVE_FOLDER_PERMISSION_ACTION_ID) != 0 && requestActionId.compareTo(SET_FOLDER_PERMISSION_ACTION_ID) != 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Follows the same lookup and false fallback as isCVCRequest, but reads
     * HAS_ADDITIONAL_EXE_ACTIONS.
     */
    public static Boolean hasAdditionalExeActions(Integer subCategory, Integer reportId) {
        try {
            Row row = CommonUtil.getCachedPersistence().get("ADSMWorkFlowCategoryReports", ((new Criteria(Column.getColumn("ADSMWorkFlowCategoryReports", "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL)).and(Column.getColumn("ADSMWorkFlowCategoryReports", "REPORT_ID"), reportId, QueryConstants.EQUAL))).getRow("ADSMWorkFlowCategoryReports");
            if (row != null) {
                return ((Boolean) row.get("HAS_ADDITIONAL_EXE_ACTIONS")).booleanValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private static ArrayList<Hashtable> getResultRowEditActionsForSubCategory(Integer subCategory, Boolean onlySelectableInUI) {
        Criteria c = new Criteria(Column.getColumn("WFRequestRowEditActions", "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL);
        // Unboxing onlySelectableInUI throws if it is null.
        if(onlySelectableInUI) c = c.and(new Criteria(Column.getColumn("WFRequestRowEditActions","IS_SELECTABLE_IN_UI"), true, QueryConstants.EQUAL));
        return getResultRowEditActions(c);
    }
    
    /**
     * Loads every edit action, sorted by ACTION_ID ascending, and then filters in memory by c. The
     * result list follows that sort order. Errors are printed, and whatever was collected so far
     * is returned.
     */
    public static ArrayList<Hashtable> getResultRowEditActions(Criteria c) {
        ArrayList<Hashtable> editActions = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRequestRowEditActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn( (Column.getColumn("WFRequestRowEditActions", "ACTION_ID") ), true));
            DataObject dObj = CommonUtil.getCachedPersistence().get(query);
            Iterator it = dObj.getRows("WFRequestRowEditActions", c);
            while (it.hasNext()) {
                Hashtable actionHash = new Hashtable();
                Row r1 = (Row) it.next();
                Long actionId = (Long)r1.get("ACTION_ID");
                String actionName = (String)r1.get("WF_EDIT_ACTION_NAME");
                String inputType = (String)r1.get("INPUT_TYPE");
                String dispText = (String)r1.get("DISPLAY_TEXT");
                String helpText = (String)r1.get("HELP_TEXT");
                String reqTableName = (String)r1.get("REQUEST_TABLE_NAME");
                String reqObjectColumn = (String)r1.get("REQUEST_OBJECT_COLUMN");
                String reqRowText = (String)r1.get("REQUEST_ROW_TEXT");
                Long revertActionId = (Long)r1.get("REVERT_ACTION_ID");
                
                Boolean isSelected = false;
                String actionValue = "";
                String actionValueId = "";
                
                actionHash.put("ACTION_ID", actionId);
                actionHash.put("ACTION_NAME", actionName);
                actionHash.put("DISPLAY_TEXT", dispText);
                actionHash.put("ACTION_VALUE", actionValue);
                actionHash.put("ACTION_VALUE_ID", actionValueId);
                actionHash.put("INPUT_TYPE", inputType);
                actionHash.put("IS_SELECTED", isSelected);
                actionHash.put("REQUEST_TABLE_NAME", reqTableName);
                actionHash.put("REQUEST_OBJECT_COLUMN", reqObjectColumn);
                actionHash.put("REQUEST_ROW_TEXT", reqRowText);
                
                // HELP_TEXT and REVERT_ACTION_ID are put only when present, because Hashtable
                // rejects null values.
                if(helpText != null && !helpText.equals("")){
                    actionHash.put("HELP_TEXT", helpText);
                }
                if(revertActionId != null && !revertActionId.equals("")){
                    actionHash.put("REVERT_ACTION_ID", revertActionId);
                }
                editActions.add(actionHash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return editActions;
    }
    
    public static Long getRevertEditActionId(Long actionId, Integer subCategoryId) {
        Criteria c = new Criteria(Column.getColumn("WFRequestRowEditActions", "ACTION_ID"), actionId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("WFRequestRowEditActions", "SUB_CATEGORY"), subCategoryId, QueryConstants.EQUAL));
        ArrayList<Hashtable> editActions = getResultRowEditActions(c);
        // Throws IndexOutOfBoundsException when no edit action matches this id and sub-category.
        // Returns null when the matching action has no revert action.
        Hashtable editAction = editActions.get(0);
        return (Long)editAction.get("REVERT_ACTION_ID");
    }
    
    /**
     * Returns 0 when the action is unknown or the lookup fails, so callers cannot tell those cases
     * apart from a stored 0.
     */
    public static Integer getSubCategoryForAction(Long actionId) {
        try {
            DataObject dO = getWorkFlowActionsDO();
            Criteria  c   = new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), actionId, QueryConstants.EQUAL);
            Row r = dO.getRow("ADSMWorkFlowActions",c);
            if(r!=null)
                return (Integer)r.get("SUB_CATEGORY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    
    /**
     * Same lookup as getSubCategoryForAction, reading CATEGORY instead, with the same 0 fallback.
     */
    public static Integer getCategoryForAction(Long actionId) {
        try {
            DataObject dO = getWorkFlowActionsDO();
            Criteria  c   = new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), actionId, QueryConstants.EQUAL);
            Row r = dO.getRow("ADSMWorkFlowActions",c);
            if(r!=null)
                return (Integer)r.get("CATEGORY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
