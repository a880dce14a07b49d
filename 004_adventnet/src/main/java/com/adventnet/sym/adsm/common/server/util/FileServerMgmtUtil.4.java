package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileServerMgmtUtil {

    public static String getAceTypeString(Long aceTypeVal) {

        return aceTypeVal.longValue() == 0L
                ? "admp.mgmt.fileserver.perm_mgmt.permission_type.allow"
                : "admp.mgmt.fileserver.perm_mgmt.permission_type.deny";
    }

    /*
     * Returns the modification result rows of the given report generation id.
     *
     * @param generationId, Long.
     *
     * @return DataObject with the modification result of this report
     * generation id, or null on failure.
     */
    public static DataObject getFolderModificationResult(Long generationId) {

        try {
            String baseTableName = FileServerMgmtHandler
                    .getModifyFolderResultTableName(null);

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));

            query.addSelectColumn(Column.getColumn(null, "*"));

            Criteria c = new Criteria(Column.getColumn(baseTableName, "REPORT_GENERATION_ID"), generationId, 0);
            query.setCriteria(c);
            return CommonUtil.getCachedPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * returns the modification Display data of the folder undergone batch
     * processing .
     *
     * @param folderId ,Long folder input id.
     */
    public static HashMap getModificationResults(Long folderId, AdventNetResourceBundle rb, Boolean isAuditReport) {
        return getModificationResults(folderId, rb, isAuditReport, false, null);
    }

    /**
     * Builds display data for one folder's batch modification. When fetchArchiveData is true every
     * table name gets "_" + archiveTime appended, so archiveTime 1700 reads ADSM result table and
     * "CVCAccessMaskData_1700" and so on. Any failure is printed and whatever was collected so far
     * is returned, so callers may get a partial or empty map, never null.
     */
    public static HashMap getModificationResults(Long folderId, AdventNetResourceBundle rb, Boolean isAuditReport, boolean fetchArchiveData, Long archiveTime) {
        HashMap props = new HashMap();
        String accessMaskTable = null;
        String checkBoxTable = null;
        String configTable = null;
        String folderLevelTable = null;
        String folderSelTable = null;
        String permissionTable = null;
        String baseTableName = null;
        // A connection is opened only on the archive path, to probe for the folder level table,
        // and the finally block closes it there.
        Connection connection = null;
        try {
            baseTableName = FileServerMgmtHandler.getModifyFolderResultTableName(null);
            if (fetchArchiveData) {
                baseTableName = baseTableName + "_" + archiveTime;
            }

            accessMaskTable = fetchArchiveData ? "CVCAccessMaskData_" + archiveTime : "CVCAccessMaskData";
            permissionTable = fetchArchiveData ? "CVCPermissionData_" + archiveTime : "CVCPermissionData";
            folderSelTable = fetchArchiveData ? "CVCFolderSelectionData_" + archiveTime : "CVCFolderSelectionData";
            configTable = fetchArchiveData ? "CVConfigurationData_" + archiveTime : "CVConfigurationData";
            checkBoxTable = fetchArchiveData ? "CVCCheckBoxData_" + archiveTime : "CVCCheckBoxData";
            folderLevelTable = fetchArchiveData ? "CVCFolderLevelData_" + archiveTime : "CVCFolderLevelData";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));

            // The join chain runs result -> access mask -> permission data, and result -> folder
            // selection -> configuration -> check box and folder level, so one query pulls
            // everything the display needs for this folder.
            Join join1 = new Join(baseTableName, accessMaskTable, new String[]{"CVC_PERMISSION_ID"}, new String[]{"UNIQUE_ID"},
                    1);
            Join join2 = new Join(accessMaskTable, permissionTable, new String[]{"PERM_DATA_ID"}, new String[]{"INPUT_ID"},
                    1);
            Join join3 = new Join(baseTableName, folderSelTable, new String[]{"CVC_FOLDER_ID"}, new String[]{"INPUT_ID"},
                    1);
            Join join4 = new Join(folderSelTable, configTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"},
                    1);
            Join join5 = new Join(configTable, checkBoxTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"},
                    1);
            Join join6 = new Join(configTable, folderLevelTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"},
                    1);

            // Joins must be added in dependency order; join2 refers to the access mask table,
            // which only join1 brings in, and join4 to join6 need the folder selection and
            // configuration tables first.
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addJoin(join4);
            query.addJoin(join5);

            // Archived data may lack the folder level table
            if (fetchArchiveData) {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                // Without this check the join to a folder level table missing from an archive
                // would make the whole query fail and the method would return an empty map.
                if (RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(connection, null, folderLevelTable)) {
                    query.addJoin(join6);
                }
            } else {
                query.addJoin(join6);
            }

            // Select query conditions for folderId
            Criteria c2FolderCVC = new Criteria(Column.getColumn(baseTableName, "CVC_FOLDER_ID"), folderId, 0);
            query.setCriteria(c2FolderCVC);
            query.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dObj = CommonUtil.getPersistence().get(query);

            Properties permProp = null;

            /*
             * Hashtable collects the array list of Properties for each ERROR Code
             *
             */
            Hashtable<Long, ArrayList<Properties>> permHash = new Hashtable<Long, ArrayList<Properties>>();

            Iterator it1 = dObj.getRows(baseTableName);
            // Folder details are read only when at least one result row exists; getRow on the
            // folder selection table is taken as the folder for every result row, since all rows
            // share the same CVC_FOLDER_ID.
            if (it1.hasNext()) {
                Row folderDetailsRow = dObj.getRow(folderSelTable);
                String permObjectType = (String) folderDetailsRow.get("FOLDER_TYPE");

                if (!isAuditReport) {
                    props.put("folderName", (String) folderDetailsRow.get("FOLDER_NAME"));
                }

                ArrayList accessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType);
                ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType, Boolean.TRUE);
                ArrayList inheritTypes = FileServerMgmtHandler.getInheritTypeList(permObjectType);

                // The same folder criteria are applied again in memory so only result rows of this
                // folder are walked.
                Iterator it2 = dObj.getRows(baseTableName, c2FolderCVC);

                while (it2.hasNext()) {

                    permProp = new Properties();
                    Row r3 = (Row) it2.next();

                    Long errorCode = (Long) r3.get("ERROR_CODE");

                    // Result rows are grouped by error code, so the report can list every
                    // permission that failed with the same error together, and successes under
                    // their own code.
                    ArrayList<Properties> permPropArray = permHash.get(errorCode) != null ? permHash.get(errorCode)
                            : new ArrayList<Properties>();

                    // Set exception message for the modify folder report
                    String errorMsg = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));

                    Long permId = (Long) r3.get("CVC_PERMISSION_ID");
                    Criteria c3 = new Criteria(Column.getColumn(accessMaskTable, "UNIQUE_ID"), permId, 0);
                    Row r4 = dObj.getRow(accessMaskTable, c3);

                    if (r4 != null) {
                        Long aceId = (Long) r4.get("PERM_DATA_ID");

                        Long permVal = (Long) r4.get("ACCESS_MASK");
                        String permStr = "";
                        // An access mask of -1 stands for removal of all permissions and has its
                        // own label rather than a lookup.
                        if (permVal.equals(-1L)) {
                            permStr = rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission");
                        } else {
                            permStr = getPermissionFromVal(accessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
                            // An empty string from the basic mask list means no match, so the
                            // advanced list is tried next; if both miss, the empty key is passed
                            // to the bundle.
                            if (permStr.equals("")) {
                                permStr = getPermissionFromVal(advancedAccessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
                            }
                        }

                        Criteria c4 = new Criteria(Column.getColumn(permissionTable, "INPUT_ID"), aceId, 0);
                        Row r5 = dObj.getRow(permissionTable, c4);

                        // A row is added to its error group only when both the access mask row and
                        // its permission row are found; result rows missing either are dropped
                        // from the report without notice.
                        if (r5 != null) {
                            String account = (String) r5.get("ACCOUNT_NAME");
                            Long aceTypeVal = (Long) r5.get("ACE_TYPE");
                            String aceType = rb.getString(getAceTypeString(aceTypeVal));

                            permProp.put("ACCOUNT_NAME", account);
                            permProp.put("PERMISSION", rb.getString(permStr));
                            permProp.put("ACE_TYPE", aceType);
                            permProp.put("ERROR_MESSAGE", errorMsg);
                            Long appliesToVal = (Long) r5.get("INHERIT_TYPE_FLAG");
                            // The applies-to label is set only when an inherit flag exists and
                            // maps to a non-empty text.
                            if (appliesToVal != null) {
                                String appliesTo = rb
                                        .getString(getPermissionFromVal(inheritTypes, appliesToVal, "INHERIT_TYPE_FLAG", "APPLIES_TO_STRING"));
                                if (!appliesTo.isEmpty()) {
                                    permProp.put("APPLIES_TO", appliesTo);
                                }
                            }
                            permPropArray.add(permProp);
                            permHash.put(errorCode, permPropArray);
                        }
                    }
                }
            }
            if (!permHash.isEmpty()) {
                // The whole error-code table is stored under a localised key, so callers must look
                // it up with the same bundle.
                props.put(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission"), permHash);
            }

            Iterator it3 = dObj.getRows(checkBoxTable);
            while (it3.hasNext()) {
                Row r = (Row) it3.next();
                String fieldName = (String) r.get("FIELD_NAME");
                // Each check box is stored under its localised label; an unknown field name is
                // used as the bundle key as it stands.
                props.put(rb.getString(getCheckBoxComponentName(fieldName)), r.get("IS_SELECTED"));
            }

            Iterator folderLvlItr = dObj.getRows(folderLevelTable);
            while (folderLvlItr.hasNext()) {
                Row r = (Row) folderLvlItr.next();
                Long folderLvl = (Long) r.get("FOLDER_LEVEL");

                // Every folder level row writes the same key, so when several exist only the last
                // one is kept.
                props.put(rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.scan_level"), getFolderLvlMessage(folderLvl, rb));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return props;
    }

    /**
     * Builds display data for one workflow request's folder permission edit, in insertion order
     * since a LinkedHashMap is used. Errors are printed and the map collected so far is returned.
     */
    public static HashMap getWFModificationResults(Long uniqueId, AdventNetResourceBundle rb) {

        HashMap props = new LinkedHashMap();
        try {

            String permObjectType = null;
            String maskTableName = null;
            String folderTableName = null;
            String permTableName = null;
            folderTableName = "CVCFolderSelectionData";
            permTableName = "CVCPermissionData";
            maskTableName = "CVCAccessMaskData";

            // Checking workflow table
            Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), uniqueId, 12);
            DataObject cvcDO = WorkFlowUtil.getCVCWorkFlowObjectsDO(cvcCri);

            Row r = cvcDO.getFirstRow("WFCVCDataSummary");

            if (r != null) {
                String cvcDataJSONStr = (String) r.get("CVC_DATA_SUMMARY");
                String actionResult  = (String)r.get("ACTION_RESULT");
                String actionValue=(String)r.get("ACTION_VALUE");

                // Taking CVC data summary object from JSON
                JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);

                // Setting folder details
                Long folderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID") : null;

                // Setting permission details
                Long permId = cvcDataJSON.has("CVC_PERMISSION_INPUT_ID") ? cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID") : null;

                // Getting Access Mask Input ID
                JSONArray cvcMaskIdArray = cvcDataJSON.has("CVC_ACCESS_MASK_INPUT_ID") ? cvcDataJSON.getJSONArray("CVC_ACCESS_MASK_INPUT_ID")
                        : new JSONArray();

                // ArrayList for filtering
                ArrayList<Long> maskInputIdList = new ArrayList<Long>();
                // The listed mask input ids narrow the access mask rows below; with an empty list
                // every mask row of the permission is taken.
                for (int i = 0; i < cvcMaskIdArray.length(); i++) {
                    Long maskId = cvcMaskIdArray.getLong(i);
                    maskInputIdList.add(maskId);
                }

                Criteria folderCri = new Criteria(Column.getColumn(folderTableName, "INPUT_ID"), folderId, 0);
                Row folderRow = cvcDO.getRow(folderTableName, folderCri);
                // "folder" is the default object type used for permission lookups when no folder
                // row is found.
                permObjectType="folder";
                if (folderRow != null) {
                    String folderPath = (String) folderRow.get("FOLDER_PATH");
                    props.put(rb.getString("admp.reports.common.column_value.type_folder"), folderPath);

                    permObjectType = (String) folderRow.get("FOLDER_TYPE");
                }

                Criteria permCri = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, 0);
                Row permRow = cvcDO.getRow(permTableName, permCri);
                if (permRow != null) {
                    String account = (String) permRow.get("ACCOUNT_NAME");
                    props.put(rb.getString("admp.mgmt.fc_layout_common.text_user"), account);
                }

                ArrayList<Long> maskIdList = new ArrayList<Long>();
                FileServerMgmtHandler.getAccessMaskList(permObjectType);
                FileServerMgmtHandler.getAccessMaskList(permObjectType, Boolean.TRUE);
                String permission = "";
                Criteria maskCri = new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), permId, 0);
                if (!maskInputIdList.isEmpty()) {
                    maskCri = maskCri.and(new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"),
                            StrUtil.getLongArray(maskInputIdList), 8));
                }
                Iterator maskIt = cvcDO.getRows(maskTableName, maskCri);
                while (maskIt.hasNext()) {
                    Row maskRow = (Row) maskIt.next();
                    Long mask = (Long) maskRow.get("ACCESS_MASK");
                    String permStr = rb.getString(getPermissionString(mask, permObjectType));
                    // Labels are joined with ", ", so masks A and B give "A, B"; the order follows
                    // the rows as returned.
                    permission = permission + (permission.equals("") ? permStr : (", " + permStr));

                    Long uniqueMaskId = (Long) maskRow.get("UNIQUE_ID");
                    // The unique ids collected here limit the result lookup below to the masks
                    // shown in this request.
                    maskIdList.add(uniqueMaskId);
                }
                props.put(rb.getString("admp.common.attrib_disp_name.permissions"), permission);

                // Setting Action Details
                Row actionRow = cvcDO.getFirstRow("WFRequestRowEditActions");
                if (actionRow != null) {
                    String actionName = java.text.MessageFormat.format(rb.getString((String) actionRow.get("REQUEST_ROW_TEXT")), actionValue);
                    Long editActionId = (Long) actionRow.get("ACTION_ID");
                    props.put(rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"), actionName);

                    if (editActionId.equals(WorkFlowUtil.ASSIGN_PERMISSION_TO_FOLDER)
                            || editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)
                            || editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                        // Table Query for result
                        Long generationId = (Long) cvcDO.getFirstValue("RequestCVCResultGenerationMap", "REPORT_GENERATION_ID");
                        DataObject resultDO = FileServerMgmtUtil.getFolderModificationResult(generationId);

                        Criteria resultCri = new Criteria(Column.getColumn("ADSMFolderModificationResult", "CVC_FOLDER_ID"), folderId,
                                0);
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "CVC_PERMISSION_ID"),
                                StrUtil.getLongArray(maskIdList), 8));
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "REPORT_GENERATION_ID"),
                                generationId, 0));
                        // Criteria type 1 on ERROR_CODE against 0 picks out the failed rows only,
                        // so resultIt being non-empty means at least one permission was not
                        // applied.
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "ERROR_CODE"), 0L,
                                1));
                        Iterator resultIt = resultDO.getRows("ADSMFolderModificationResult", resultCri);

                        String resultString = "";

                       // For add-to-group-and-assign the group membership outcome comes first; a
                       // non-null actionResult is taken as an error text and appended after the
                       // failure message.
                       if ( editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP))
                       {

                        if(actionResult!=null)
                        {
                             String errorMessage=java.text.MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                             resultString=errorMessage+" "+ actionResult+" ";
                        }
                        else
                        resultString = resultString + java.text.MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.user_successfully_added_to_the_group"), actionValue)+" ";

                        }

                        Hashtable<Long, ArrayList<Long>> errorVsPerms = new Hashtable<Long, ArrayList<Long>>();

                        // Any failed row replaces the success text of the later branches, so a
                        // partly failed assign reports only the warning and the per-error lists.
                        if (resultIt.hasNext()) {
                            String message = "";
                            resultString = resultString
                                    + rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully")
                                    + " ";
                            while (resultIt.hasNext()) {
                                Row resultRow = (Row) resultIt.next();

                                Long result = (Long) resultRow.get("ERROR_CODE");
                                Long accessMaskInputId = (Long) resultRow.get("CVC_PERMISSION_ID");

                                // Access mask data object
                                Row accessMaskRow = cvcDO.getRow(maskTableName, new Criteria(Column.getColumn(maskTableName, "UNIQUE_ID"),
                                        accessMaskInputId, 0));
                                // Mask values are kept once per error code, so the same right
                                // failing twice is listed once.
                                Long permVal = (Long) accessMaskRow.get("ACCESS_MASK");

                                ArrayList<Long> permArray = errorVsPerms.get(result) != null ? errorVsPerms.get(result) : new ArrayList<Long>();
                                if (!permArray.contains(permVal)) {
                                    permArray.add(permVal);
                                }
                                errorVsPerms.put(result, permArray);
                            }

                        } else if (editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                            resultString = resultString
                                    + (rb.getString("admp.workflow.view_request.fsm.permissions_removed_successfully")) + " ";
                        }

                        else if (editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                            resultString = resultString+ java.text.MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully_to_the_group"), actionValue)+" ";
                        }

                        else {
                            resultString = resultString
                                    + (rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully")) + " ";
                        }


                        // Each error code adds "message : [perm1, perm2]"; Hashtable key order is
                        // not fixed, so the order of these groups can vary between calls.
                        for (Long errorCode : errorVsPerms.keySet()) {
                            ArrayList<Long> permArray = errorVsPerms.get(errorCode);
                            ArrayList<String> permStrList = new ArrayList<String>();
                            for (Long permVal : permArray) {
                                permStrList.add(rb.getString(getPermissionString(permVal, permObjectType)));
                            }
                            resultString = resultString + (rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode)))
                                    + " : " + permStrList.toString() + " ";
                        }

                         props.put(rb.getString("admp.workflow.workflow_result.edit_action_result"), resultString);
                    } else if (editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_HAVING_SAME_PERMISSION)) {
                        // For add-to-group-with-same-permission a non-null actionResult is treated
                        // as the failure reason and appended to the error text.
                        if (actionResult != null) {
                            String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                            props.put(rb.getString("admp.workflow.workflow_result.edit_action_result"), errorMessage + " " + actionResult);
                        } else {
                            props.put(rb.getString("admp.workflow.workflow_result.edit_action_result"),
                                    MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.added_user_to_group"), actionValue));
                        }
                    } else if (editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP)) {
                        if (actionResult != null) {
                            String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_removing_user_from_group"), actionValue);
                            props.put(rb.getString("admp.workflow.workflow_result.edit_action_result"), errorMessage + " " + actionResult);
                        } else {
                            props.put(rb.getString("admp.workflow.workflow_result.edit_action_result"),
                                    MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.removed_permission_by_removing_user_from_group"), actionValue));
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Maps a stored check box field name, ignoring case, to its bundle key; unknown names are
     * returned unchanged and then used as the key.
     */
    private static String getCheckBoxComponentName(String fieldName) {
        if (fieldName.equalsIgnoreCase("IsInherited")) {
            return "admp.mgmt.fileserver.perm_mgmt.modify_perm.inherit_permission";
        } else if (fieldName.equalsIgnoreCase("RemoveExisting")) {
            return "admp.mgmt.fileserver.perm_mgmt.modify_perm.overwrite_permission";
        } else if (fieldName.equalsIgnoreCase("ApplyInherit")) {
            return "admp.mgmt.fileserver.perm_mgmt.modify_perm.inherit_to_subfolders_and_remove_existing";
        }
        return fieldName;
    }

}
