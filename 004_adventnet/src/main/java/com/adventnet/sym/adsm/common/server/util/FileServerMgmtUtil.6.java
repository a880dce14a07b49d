package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class FileServerMgmtUtil {

    /*
     * Builds the audit export details of folder modification results, keyed by object id.
     * Each value is a list of attribute name/value tables: the permissions grouped by error code,
     * the selected check box options and the folder scan level. When fetchArchiveData is set,
     * the tables suffixed with the archive time are read instead.
     */
    public static Hashtable getModificationResultForAuditExport(Hashtable<Long, Long> objectIdVsFolderIdHash, AdventNetResourceBundle rb, boolean fetchArchiveData, Long archiveTime) {
        Hashtable detailsHash = new Hashtable();
        try {

            String baseTableName = FileServerMgmtHandler.getModifyFolderResultTableName(null);
            if (fetchArchiveData) {
                baseTableName = baseTableName + "_" + archiveTime;
            }
            String accessMaskTable = (fetchArchiveData) ? "CVCAccessMaskData_" + archiveTime : "CVCAccessMaskData";
            String permissionTable = (fetchArchiveData) ? "CVCPermissionData_" + archiveTime : "CVCPermissionData";
            String folderSelTable = (fetchArchiveData) ? "CVCFolderSelectionData_" + archiveTime : "CVCFolderSelectionData";
            String configTable = (fetchArchiveData) ? "CVConfigurationData_" + archiveTime : "CVConfigurationData";
            String checkBoxTable = (fetchArchiveData) ? "CVCCheckBoxData_" + archiveTime : "CVCCheckBoxData";
            String folderLevelTable = (fetchArchiveData) ? "CVCFolderLevelData_" + archiveTime : "CVCFolderLevelData";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            Join join1 = new Join(baseTableName, accessMaskTable, new String[]{"CVC_PERMISSION_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN);
            Join join2 = new Join(accessMaskTable, permissionTable, new String[]{"PERM_DATA_ID"}, new String[]{"INPUT_ID"}, Join.LEFT_JOIN);
            Join join3 = new Join(baseTableName, folderSelTable, new String[]{"CVC_FOLDER_ID"}, new String[]{"INPUT_ID"}, Join.LEFT_JOIN);
            Join join4 = new Join(folderSelTable, configTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN);
            Join join5 = new Join(configTable, checkBoxTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN);
            Join join6 = new Join(configTable, folderLevelTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN);

            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addJoin(join4);
            query.addJoin(join5);
            query.addJoin(join6);

            ArrayList<Long> folderIdList = new ArrayList<Long>();
            for (Long objectId : objectIdVsFolderIdHash.keySet()) {
                Long folderId = objectIdVsFolderIdHash.get(objectId);
                folderIdList.add(folderId);
            }
            // A map with no entries returns an empty result before any query is built, so an empty
            // IN list is never sent.
            if (folderIdList.size() < 1) {
                return detailsHash;
            }

            Criteria c2FolderCVC = new Criteria(Column.getColumn(baseTableName, "CVC_FOLDER_ID"), StrUtil.getLongArray(folderIdList), QueryConstants.IN);

            query.setCriteria(c2FolderCVC);
            // Every joined table's columns are needed in one DataObject, because the loop below
            // reads rows from all of them in memory without further queries.
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(query);

            for (Long objectId : objectIdVsFolderIdHash.keySet()) {
                Hashtable<Long, ArrayList<Properties>> permHash = new Hashtable<Long, ArrayList<Properties>>();
                Long folderId = objectIdVsFolderIdHash.get(objectId);
                Criteria folderCri = new Criteria(Column.getColumn(folderSelTable, "INPUT_ID"), folderId, QueryConstants.EQUAL);
                Row folderDetailsRow = dObj.getRow(folderSelTable, folderCri);
                Long cvcDataId = null;
                if (folderDetailsRow != null) {
                    String permObjectType = (String) folderDetailsRow.get("FOLDER_TYPE");
                    cvcDataId = (Long) folderDetailsRow.get("CVC_DATA_ID");
                    ArrayList accessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType);
                    ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType, true);
                    ArrayList inheritTypes = FileServerMgmtHandler.getInheritTypeList(permObjectType);

                    // The criteria variable is reused to select all modification result rows for
                    // this folder. There can be several rows, one per permission change.
                    folderCri = new Criteria(Column.getColumn(baseTableName, "CVC_FOLDER_ID"), folderId, QueryConstants.EQUAL);
                    for (Iterator<Row> it2 = dObj.getRows(baseTableName, folderCri); it2.hasNext();) {
                        Properties permProp = new Properties();
                        Row r3 = it2.next();
                        Long errorCode = (Long) r3.get("ERROR_CODE");

                        // The permission list is fetched or created per error code, but it is
                        // stored back only when a permission row matches. An error code whose rows
                        // all lack access mask or permission data never gets an entry.
                        ArrayList<Properties> permPropArray = (permHash.get(errorCode) != null) ? permHash.get(errorCode) : new ArrayList<Properties>();

                        String errorMsg = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));

                        Long permId = (Long) r3.get("CVC_PERMISSION_ID");

                        Criteria c3 = new Criteria(Column.getColumn(accessMaskTable, "UNIQUE_ID"), permId, QueryConstants.EQUAL);

                        Row r4 = dObj.getRow(accessMaskTable, c3);

                        if (r4 != null) {
                            Long aceId = (Long) r4.get("PERM_DATA_ID");
                            Long permVal = (Long) r4.get("ACCESS_MASK");
                            String permStr = "";

                            // An access mask of -1 is shown as "all permissions" and is not looked
                            // up in the access mask lists.
                            if (permVal.equals(-1L)) {
                                permStr = rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission");
                            } else {

                                permStr = getPermissionFromVal(accessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
                                // An empty string from the basic access mask list means no match,
                                // so the advanced list for the same folder type is tried next.
                                if (permStr.equals("")) {
                                    permStr = getPermissionFromVal(advancedAccessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
                                }
                            }
                            Criteria c4 = new Criteria(Column.getColumn(permissionTable, "INPUT_ID"), aceId, QueryConstants.EQUAL);
                            Row r5 = dObj.getRow(permissionTable, c4);
                            if (r5 != null) {
                                String account = (String) r5.get("ACCOUNT_NAME");
                                Long aceTypeVal = (Long) r5.get("ACE_TYPE");
                                String aceType = rb.getString(getAceTypeString(aceTypeVal));

                                permProp.put("ACCOUNT_NAME", account);
                                // permStr is itself a resource key here, so it is resolved a
                                // second time through the bundle. In the -1 case it is already
                                // resolved text.
                                permProp.put("PERMISSION", rb.getString(permStr));
                                permProp.put("ACE_TYPE", aceType);
                                permProp.put("ERROR_MESSAGE", errorMsg);

                                Long appliesToVal = (Long) r5.get("INHERIT_TYPE_FLAG");
                                // The applies-to part is optional. When the inherit flag is null,
                                // the entry and its segment in the joined text are left out.
                                if (appliesToVal != null) {
                                    String appliesTo = rb.getString(getPermissionFromVal(inheritTypes, appliesToVal, "INHERIT_TYPE_FLAG", "APPLIES_TO_STRING"));
                                    permProp.put("APPLIES_TO", appliesTo);
                                }
                                permPropArray.add(permProp);
                                permHash.put(errorCode, permPropArray);
                            }
                        }
                    }

                    // Each error code yields one attribute. Its value is the concatenation of "[
                    // account, permission, applies-to, ace type ]" segments, one for each
                    // permission that failed with that code.
                    if (!permHash.isEmpty()) {

                        for (Long errorCode : permHash.keySet()) {
                            String result = "";
                            Hashtable props = new Hashtable();
                            String errorString = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
                            for (Properties permProp : permHash.get(errorCode)) {
                                String account = (String) permProp.get("ACCOUNT_NAME");
                                String permissionStr = (String) permProp.get("PERMISSION");
                                String appliesTo = (String) permProp.get("APPLIES_TO");
                                String aceType = (String) permProp.get("ACE_TYPE");

                                // Example with two entries under one code: " [ u1, Read, Allow ]
                                // [ u2, Full, This folder, Deny ] ". The applies-to part appears
                                // only when it was set.
                                result = result + " [ " + account + ", " + permissionStr + ", ";
                                if (appliesTo != null) {
                                    result = result + appliesTo + ", ";
                                }
                                result = result + aceType + " ] ";

                            }

                            props.put("AttrName", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission") + " : " + errorString);
                            props.put("AttrValue", result);
                            // Permission, check box and scan level attributes all append to the
                            // same list for the object, so their order in the export follows the
                            // order of these blocks.
                            ArrayList detailsList = (detailsHash.get(objectId) != null) ? (ArrayList) detailsHash.get(objectId) : new ArrayList();
                            detailsList.add(props);
                            detailsHash.put(objectId, detailsList);
                        }

                    }

                    // A folder selection row whose CVC_DATA_ID is null gets only permission
                    // attributes, with no check box or scan level details.
                    if (cvcDataId != null) {
                        Criteria checkBoxCri = new Criteria(Column.getColumn(checkBoxTable, "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
                        for (Iterator<Row> it3 = dObj.getRows(checkBoxTable, checkBoxCri); it3.hasNext();) {
                            Row r = it3.next();
                            String fieldName = (String) r.get("FIELD_NAME");
                            Hashtable props = new Hashtable();
                            props.put("AttrName", rb.getString(getCheckBoxComponentName(fieldName)));
                            props.put("AttrValue", r.get("IS_SELECTED"));
                            ArrayList detailsList = (detailsHash.get(objectId) != null) ? (ArrayList) detailsHash.get(objectId) : new ArrayList();
                            detailsList.add(props);
                            detailsHash.put(objectId, detailsList);
                        }

                        Criteria folderLvlCriteria = new Criteria(Column.getColumn(folderLevelTable, "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
                        for (Iterator folderLvlItr = dObj.getRows(folderLevelTable, folderLvlCriteria); folderLvlItr.hasNext();) {
                            Row r = (Row) folderLvlItr.next();
                            Long folderLvl = (Long) r.get("FOLDER_LEVEL");
                            Hashtable props = new Hashtable();
                            props.put("AttrName", rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.scan_level"));
                            props.put("AttrValue", getFolderLvlMessage(folderLvl, rb));
                            ArrayList detailsList = (detailsHash.get(objectId) != null) ? (ArrayList) detailsHash.get(objectId) : new ArrayList();
                            detailsList.add(props);
                            detailsHash.put(objectId, detailsList);
                        }
                    }
                } else {
                    detailsHash.put(objectId, new ArrayList());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return detailsHash;
    }

}
