package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileServerMgmtUtil {

    public static Hashtable getWFModificationResultForAuditExport (Hashtable<Long,Long> objectIdVsUniqueIdHash,AdventNetResourceBundle rb) {
        Hashtable detailsHash = new Hashtable();
        try {
            ArrayList<Long> uniqueIdList = new ArrayList<Long>();
            for (Long objectId : objectIdVsUniqueIdHash.keySet()) {
                Long uniqueId = objectIdVsUniqueIdHash.get(objectId);
                uniqueIdList.add(uniqueId);
            }
            if (uniqueIdList.size() < 1) {
                return detailsHash;
            }
            Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), StrUtil.getLongArray(uniqueIdList),8);
            DataObject cvcDO = WorkFlowUtil.getCVCWorkFlowObjectsDO(cvcCri);

            for (Long objectId : objectIdVsUniqueIdHash.keySet()) {
                Long uniqueId = objectIdVsUniqueIdHash.get(objectId);
                cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary","UNIQUE_ID"), uniqueId, 0);

                Row r = cvcDO.getRow("WFCVCDataSummary", cvcCri);
                if (r != null) {
                    String cvcDataJSONStr = (String)r.get("CVC_DATA_SUMMARY");
                    String actionResult = (String) r.get("ACTION_RESULT");
                    String actionValue = (String)r.get("ACTION_VALUE");
                    Long actionId = (Long)r.get("ACTION_ID");
                    JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
                    Long folderId = (cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID") : null);
                    Long permId = (cvcDataJSON.has("CVC_PERMISSION_INPUT_ID") ? cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID") : null);
                    JSONArray cvcMaskIdArray = (cvcDataJSON.has("CVC_ACCESS_MASK_INPUT_ID") ? cvcDataJSON.getJSONArray("CVC_ACCESS_MASK_INPUT_ID") : new JSONArray());
                    ArrayList<Long> maskInputIdList = new ArrayList<Long>();
                    for (int i=0;i<cvcMaskIdArray.length();i++) {
                        Long maskId = cvcMaskIdArray.getLong(i);
                        maskInputIdList.add(maskId);
                    }
                    Criteria folderCri = new Criteria(Column.getColumn("CVCFolderSelectionData","INPUT_ID"), folderId, 0);
                    Row folderRow = cvcDO.getRow("CVCFolderSelectionData", folderCri);
                    String permObjectType = "folder";
                    if (folderRow != null) {
                        String folderPath = (String)folderRow.get("FOLDER_PATH");

                        Hashtable props = new Hashtable();
                        props.put("AttrName", rb.getString("admp.reports.common.column_value.type_folder"));
                        props.put("AttrValue", folderPath);

                        ArrayList detailsList = (detailsHash.get(objectId) != null ? (ArrayList)detailsHash.get(objectId) : new ArrayList());
                        detailsList.add(props);
                        detailsHash.put(objectId, detailsList);
                        permObjectType = (String)folderRow.get("FOLDER_TYPE");
                    }
                    Criteria permCri = new Criteria(Column.getColumn("CVCPermissionData","INPUT_ID"), permId, 0);
                    Row permRow = cvcDO.getRow("CVCPermissionData",permCri);
                    if (permRow != null) {
                        String account = (String)permRow.get("ACCOUNT_NAME");

                        Hashtable props = new Hashtable();
                        props.put("AttrName", rb.getString("admp.mgmt.fc_layout_common.text_user"));
                        props.put("AttrValue", account);

                        ArrayList detailsList = (detailsHash.get(objectId) != null ? (ArrayList)detailsHash.get(objectId) : new ArrayList());
                        detailsList.add(props);
                        detailsHash.put(objectId, detailsList);
                    }

                    Criteria maskCri;
                    Iterator maskIt;
                    ArrayList<Long> maskIdList = new ArrayList<Long>();
                    FileServerMgmtHandler.getAccessMaskList(permObjectType);
                    FileServerMgmtHandler.getAccessMaskList(permObjectType,true);

                    String permission = "";
                    maskCri = new Criteria(Column.getColumn("CVCAccessMaskData","PERM_DATA_ID"), permId, 0);
                    if (!maskInputIdList.isEmpty()) {
                        maskCri = maskCri.and(new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"), StrUtil.getLongArray(maskInputIdList), 8));
                    }

                    maskIt = cvcDO.getRows("CVCAccessMaskData", maskCri);
                    while (maskIt.hasNext()) {
                        Row maskRow = (Row)maskIt.next();
                        Long mask = (Long)maskRow.get("ACCESS_MASK");
                        String permStr = rb.getString(FileServerMgmtUtil.getPermissionString(mask, permObjectType));
                        permission += (permission.equals("") ? permStr : ", " + permStr);
                        Long uniqueMaskId = (Long)maskRow.get("UNIQUE_ID");
                        maskIdList.add(uniqueMaskId);
                    }

                    if (!permission.equals("")) {
                        Hashtable props = new Hashtable();
                        props.put("AttrName", rb.getString("admp.common.attrib_disp_name.permissions"));
                        props.put("AttrValue", permission);

                        ArrayList detailsList = (detailsHash.get(objectId) != null ? (ArrayList)detailsHash.get(objectId) : new ArrayList());
                        detailsList.add(props);
                        detailsHash.put(objectId, detailsList);
                    }

                    Row r1 = cvcDO.getRow("WFRequestRowEditActions", new Criteria(Column.getColumn("WFRequestRowEditActions","ACTION_ID"), actionId,0));
                    if (r1 != null) {
                        String actionName = MessageFormat.format(rb.getString((String)r1.get("REQUEST_ROW_TEXT")),actionValue);

                        Long editActionId = (Long)r1.get("ACTION_ID");

                        Hashtable props = new Hashtable();
                        props.put("AttrName", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
                        props.put("AttrValue", actionName);

                        ArrayList detailsList = (detailsHash.get(objectId) != null ? (ArrayList)detailsHash.get(objectId) : new ArrayList());
                        detailsList.add(props);

                        Hashtable props1 = new Hashtable();
                        if (editActionId.equals(WorkFlowUtil.ASSIGN_PERMISSION_TO_FOLDER) || editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP) || editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                            Long generationId = (Long)cvcDO.getFirstValue("RequestCVCResultGenerationMap","REPORT_GENERATION_ID");
                            DataObject resultDO = getFolderModificationResult(generationId);
                            Criteria resultCri = new Criteria(Column.getColumn("ADSMFolderModificationResult","CVC_FOLDER_ID"), folderId, 0);
                            resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult","CVC_PERMISSION_ID"), StrUtil.getLongArray(maskIdList), 8));
                            resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult","REPORT_GENERATION_ID"), generationId, 0));
                            resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult","ERROR_CODE"),0L,1));
                            Iterator it = resultDO.getRows("ADSMFolderModificationResult", resultCri);
                            String resultString = "";
                            if (editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                                if (actionResult != null) {
                                    String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                                    resultString = errorMessage + " " + actionResult + " ";
                                }
                                else {
                                    resultString = resultString + MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.user_successfully_added_to_the_group"), actionValue) + " ";
                                }
                            }
                            Hashtable<Long,ArrayList<Long>> errorVsPerms = new Hashtable<Long, ArrayList<Long>>();
                            if (it.hasNext()) {
                                String message = "";
                                resultString = resultString + rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully") + " ";
                                while (it.hasNext()) {
                                    Row resultRow = (Row)it.next();
                                    Long result = (Long)resultRow.get("ERROR_CODE");
                                    Long accessMaskInputId = (Long)resultRow.get("CVC_PERMISSION_ID");
                                    Row accessMaskRow = cvcDO.getRow("CVCAccessMaskData",new Criteria(Column.getColumn("CVCAccessMaskData","UNIQUE_ID"),accessMaskInputId,0));
                                    Long permVal = (Long)accessMaskRow.get("ACCESS_MASK");

                                    ArrayList<Long> permArray = (errorVsPerms.get(result) != null ? errorVsPerms.get(result) : new ArrayList<Long>());
                                    if (!permArray.contains(permVal)) {
                                        permArray.add(permVal);
                                    }
                                    errorVsPerms.put(result, permArray);
                                }
                            }
                            else if (editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                                resultString = resultString + rb.getString("admp.workflow.view_request.fsm.permissions_removed_successfully") + " ";
                            }
                            else if (editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                                resultString = resultString + MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully_to_the_group"), actionValue) + " ";
                            }
                            else {
                                resultString = resultString + rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully") + " ";
                            }
                            for (Long errorCode : errorVsPerms.keySet()) {
                                ArrayList<Long> permArray = errorVsPerms.get(errorCode);
                                ArrayList<String> permStrList = new ArrayList<String>();
                                for (Long permVal : permArray) {
                                    permStrList.add(rb.getString(getPermissionString(permVal, permObjectType)));
                                }
                                resultString = resultString + rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode)) + " : " + permStrList.toString() + " ";
                            }
                            props1.put("AttrName", rb.getString("admp.workflow.workflow_result.edit_action_result"));
                            props1.put("AttrValue", resultString);
                        }
                        else if (editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_HAVING_SAME_PERMISSION)) {
                            if (actionResult != null) {
                                String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                                props1.put("AttrName", rb.getString("admp.workflow.workflow_result.edit_action_result"));
                                props1.put("AttrValue", errorMessage + " " + actionResult);
                            }
                            else {
                                props1.put("AttrName", rb.getString("admp.workflow.workflow_result.edit_action_result"));
                                props1.put("AttrValue", MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.added_user_to_group"), actionValue));
                            }
                        }
                        else if (editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP)) {
                            if (actionResult != null) {
                                String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_removing_user_from_group"), actionValue);
                                props1.put("AttrName", rb.getString("admp.workflow.workflow_result.edit_action_result"));
                                props1.put("AttrValue", errorMessage + " " + actionResult);
                            }
                            else {
                                props1.put("AttrName", rb.getString("admp.workflow.workflow_result.edit_action_result"));
                                props1.put("AttrValue", MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.removed_permission_by_removing_user_from_group"), actionValue));
                            }
                        }
                        detailsList.add(props1);
                        detailsHash.put(objectId, detailsList);
                    }
                }
                else {
                    detailsHash.put(objectId, new ArrayList());
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return detailsHash;
    }

    public static boolean isValidServerPathForWorkflow(String path,Long loginId, boolean isSelfRequest, ADMPAuthObject authObject) {
        return isValidServerPath(path,loginId,authObject, Boolean.TRUE, Boolean.TRUE, isSelfRequest,null);
    }

    public static boolean isValidServerPath(String path,Long loginId,ADMPAuthObject authObject,Boolean isForManagement,Boolean isWorkFlowMode, HashMap ouAndExcludeMap) {
        return isValidServerPath(path, loginId, authObject, isForManagement, isWorkFlowMode, Boolean.FALSE, ouAndExcludeMap);
    }

    private static boolean isValidServerPath(String path,Long loginId,ADMPAuthObject authObject,Boolean isForManagement,Boolean isWorkFlowMode, boolean isSelfRequest, HashMap ouAndExcludeMap) {
        try {
            String dnsName = null;
            String computer = path.substring(path.indexOf("\\\\") + 2);
            if(computer.indexOf("\\") != -1) {
                computer = computer.substring(0,computer.indexOf("\\"));
            }

            if(computer.contains(".")){
                dnsName = computer;
                computer = computer.substring(0, computer.indexOf("."));
            }
            if (! loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && isForManagement) {
                Hashtable fileServerListHash = null;
                if (isWorkFlowMode) {
                    if (isSelfRequest) {
                        fileServerListHash = HelpdeskUtil.getFileServersList(Long.valueOf(-2L),"ReqPolicyAllFileServerMap","ReqPolicyFileServerMap","POLICY_ID","Requesterpolicy");
                    }
                    else {
                        fileServerListHash = HelpdeskUtil.getFileServersList(loginId,"ADMPRequesterAllfileserverMap","ADMPRequestersFileServerMap","LOGIN_ID","Requester");
                    }
                }
                else {
                    fileServerListHash = HelpdeskUtil.getFileServersList(loginId,"ADMPUserAllfileserverMap","ADMPUsersFileServerMap","LOGIN_ID");
                }
                Boolean isAllSelected = (Boolean) fileServerListHash.get("isAllSelected");
                if (isAllSelected) {
                    String objectGuid = FileServerMgmtHandler.getObjectGuidForFileServer(computer,dnsName);
                    if (objectGuid != null) {
                        return true;
                    }
                    return false;
                }
                else {
                    Boolean isValidFileServer = false;
                    ArrayList<Properties> fileServerList = (ArrayList<Properties>) fileServerListHash.get("fileServerList");
                    for (Properties fsProp : fileServerList) {
                        String fsName = (String) fsProp.get("NAME");
                        String fsDNSName = (String) fsProp.get("DNS_NAME");
                        if (computer.equalsIgnoreCase(fsName) || (dnsName != null && dnsName.equalsIgnoreCase(fsDNSName))) {
                            isValidFileServer = true;
                            break;
                        }
                    }
                    return isValidFileServer;
                }
            }

            if (loginId == CommonUtil.ADMIN_LOGIN_ID || !ComputerMgmtHandler.isComputer(computer, dnsName)) {
                return true;
            }
            ArrayList configuredDomains = authObject.getDomainNameList();
            Hashtable domainOUsMap = authObject.getDomainOUsMap();
            Hashtable<String, String> domainVsDefaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext();
            ArrayList authOUList = null;
            for (int j = 0; j < configuredDomains.size(); j++) {
                String domainName = (String) configuredDomains.get(j);
                authOUList = (ArrayList) domainOUsMap.get(domainName);
                Criteria ouCrit = null;
                if (!authOUList.isEmpty()) {
                    for(int i=0;i<authOUList.size();i++) {
                        String ouDN = (String) authOUList.get(i);
                        boolean isExcludeChildOu = false;
                        if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty() && ouAndExcludeMap.get(ouDN) != null) {
                            isExcludeChildOu = (Boolean)((ouAndExcludeMap.get(ouDN)));
                        }
                        Criteria crite;
                        if(isExcludeChildOu) {
                            crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"), ouDN, 0);
                        }
                        else {
                            crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), EscapeUtil.getEscapedOuDN(ouDN), 11);
                        }
                        if (ouCrit == null) {
                            ouCrit = crite;
                        }
                        else {
                            ouCrit = ouCrit.or(crite);
                        }
                    }
                }
                Criteria crit = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "COMPUTER_NAME"), computer, 0);
                if (dnsName != null) {
                    crit = crit.or(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DNS_NAME"), dnsName, 0));
                }
                crit = crit.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0));
                if (ouCrit != null) {
                    crit = crit.and(ouCrit);
                }
                String defaultNamingContext = domainVsDefaultNamingContext.get(domainName);
                DataObject dataObj = ComputerMgmtHandler.getComputerListDO(defaultNamingContext, -1, 0, crit);
                if (!dataObj.isEmpty()) {
                    return true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
             return false;
        }
    return false;
    }
}
