/*
 * Applies a requested folder-permission change, one folder at a time, for a single report
 * generation, and records the outcome. run() checks the FileServer license and then, for each
 * folder in cvcData, works out the server type and domain, adds an audit object and calls
 * setFolderPermission. setFolderPermission starts a native ADHandler call with this object as the
 * listener, and that call sends each result row back through addRow. addRow stores the row's
 * ERROR_CODE in the shared errorCode field, which setFolderPermission turns into a localized
 * message. After the loop, postNativeTask loads the result file, saves the final status and
 * removes the task from FileServerTaskManager; the per-folder entries held in sysLogPropList are
 * then sent to the log forwarder as JSON.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.cvc.FileServerDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.MgmtTask;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Runs as a pool task from FileServerTaskManager, and is also the NativeListener for every
 * ADHandler call it starts.
 */
public class FileServerMgmtTask implements MgmtTask, NativeListener {
    /**
     * Set true only in postNativeTask, after the result table dump succeeds.
     */
    private boolean isCompleted = false;
    /**
     * Set by stopTask. run checks it before each folder, and postNativeTask checks it to choose
     * the interrupted status and to skip the completed progress code.
     */
    private boolean interruptTask = false;
    /**
     * Used both as the prefix of the output file name and as the table that dumpModifyResultTable
     * loads that file into.
     */
    private String tableName = "ADSMFolderModificationResult";
    private StatusUpdater statusUpdater = null;
    private Long generationId;
    private String action;
    private Long loginId;
    private DataObject cvcData;
    private ArrayList columnList = null;
    private String hostId = null;
    private Integer reportId = 0;
    AdventNetResourceBundle rb = null;
    /**
     * Holds the last ERROR_CODE that addRow received; null means no row has arrived since it was
     * last cleared.
     */
    private Long errorCode = null;
    /**
     * Set by any exception other than LocalizedException, in run or in setFolderPermission. It
     * makes postNativeTask report TASK_COMPLETED_ERROR.
     */
    private boolean isTaskFailed = false;
    private ADMPAuthObject authObject = null;
    /**
     * When true, addRow, the LocalizedException handler and the status logic in postNativeTask
     * skip statusUpdater. A licensed workflow run is then always reported as TASK_SUCCESS.
     */
    private Boolean isWorkFlowMode = false;
    /**
     * Gets one entry per folder from run through addSysLogProps. The entries are read only after
     * postNativeTask has loaded the result file.
     */
    ArrayList<HashMap> sysLogPropList = new ArrayList<HashMap> ();

    private String moduleName = null;
    
    /**
     * Passed unchanged to fillAuditDetails when the audit record is created.
     */
    private Long requestId = 0L;
    /**
     * When non-zero, it replaces each folder's CVC_FOLDER_ID as the id of the audit object.
     */
    private Long wfCvcUniqueId = 0L;

    /**
     * Constructor for an interactive run. statusUpdater receives progress, per-row results and
     * errors, and columnList chooses which row columns reach the UI.
     */
    public FileServerMgmtTask(StatusUpdater status, Long generationId, Long loginID, DataObject cvcDataDO, String action, ArrayList columnList, Integer reportId, String hostId, AdventNetResourceBundle rb,ADMPAuthObject authObject) {
        this.statusUpdater = status;
        this.generationId = generationId;
        this.loginId = loginID;
        this.cvcData = cvcDataDO;
        this.action = action;
        this.columnList = columnList;
        this.reportId = reportId;
        this.hostId = hostId;
        this.rb = rb;
        this.authObject = authObject;
    }
    
    /**
     * Workflow constructor. It leaves statusUpdater, cvcData, action, columnList, authObject and
     * hostId null; action can be supplied later through setAction.
     */
    public FileServerMgmtTask(Long generationId, Long loginId, boolean isWorkFlowMode, AdventNetResourceBundle rb){
        this.generationId = generationId;
        this.loginId = loginId;
        this.isWorkFlowMode = isWorkFlowMode;
        this.rb = rb;
    }

    @Override
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
    }

    @Override
    public void addRow(Properties prop) {
        

        // The native handler calls this once per result row. ERROR_CODE must be a numeric string;
        // if it is missing, Long.valueOf throws NumberFormatException.
        errorCode = Long.valueOf((String) prop.get("ERROR_CODE"));
        if (!isWorkFlowMode) {
        	// Reduces the raw row to the columns in columnList before the row is shown as a status
        	// line.
        	Properties uiProp = FileServerMgmtUtil.getUIProp(prop, columnList);
        	statusUpdater.updateStatus(uiProp, "", "");
        }
    }

    @Override
    public boolean isCompleted() {
        // Reads interruptTask, not the isCompleted field: it returns true until stopTask is called
        // and false after that.
        return !interruptTask;
    }

    @Override
    public boolean isExcludeChildOU() {
        return false;
    }

    @Override
    public boolean isReturnData() {
        return false;
    }

    @Override
    public boolean isDuplicateResultRow(Properties prop) {
        return false;
    }

    @Override
    public void setNativeError(String domainName, Hashtable errorHash) {
    }

    @Override
    public void setNativeError(String domainName, String dCName, Hashtable errorHash) {
    }

    public StatusUpdater getTaskStatus() {
        return statusUpdater;
    }

    @Override
    public void run() {
        String outputFileName = "";
        // Without the license, every folder step is skipped. postNativeTask still runs, so the
        // generation is stored as TASK_NOT_LICENSED and its mapping is removed.
        if (LicenseMgr.getInstance().isModuleLicensed("FileServer")) {
            FileManager.createDirectoryIfNotPresent(System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data");
            // The name is tableName, an underscore and the current epoch milliseconds, inside
            // server.home/temp/result_data. The native calls write rows to this file, and
            // postNativeTask reads it back.
            outputFileName = System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data" + File.separator + tableName + "_" + System.currentTimeMillis();
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // uniqueID and delimiter are read once and passed unchanged to every native call in
            // this run.
            String uniqueID = queryGen.getUniqueId();
            String delimiter = queryGen.getFieldDelimiter();
            int folderLevel = FileServerDataUtil.getFolderLevel(cvcData);
            Properties inputProp = FileServerDataUtil.getInputProp(cvcData);

            // These two lookups sit outside the try, so an exception here leaves run before
            // postNativeTask and the syslog step are reached.
            ArrayList<Properties> folderPropList = FileServerDataUtil.getFolderPropList(cvcData);
            DataObject unAuthResult = FileServerDataUtil.getUnAuthorizedPermissionsDO(cvcData, authObject, generationId, reportId);
            DataObject auditDataObj;
            try {
                auditDataObj = CommonUtil.getPersistence().constructDataObject();
                // One audit record for the whole run; each folder later adds an object under
                // audit_id.
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, moduleName, requestId);
                // Caches getFileServerType per server, so folders on the same server cost one
                // lookup.
                HashMap<String, String> serverTypeCache = new HashMap<String, String>();
                // interruptTask is checked only before each folder, so stopTask lets the native
                // call already in progress finish.
                for (int i = 0; !interruptTask && i < folderPropList.size(); i++) {
                    Properties folderProp = folderPropList.get(i);
                    statusUpdater.setTaskObject(folderProp.get("FOLDER_NAME"));
                    statusUpdater.setProgressTask(StatusUpdater.TASKCODE.MODIFY_PERM.getValue());
                    // Recomputed for every folder from the same cvcData and action, so every
                    // folder receives the same permission list.
                    ArrayList permissionDetails = FileServerDataUtil.getPermissionDetails(cvcData, action);
                    Long cvcFolderId = Long.valueOf((String) folderProp.get("CVC_FOLDER_ID"));
                    String folderPath = (String) folderProp.get("FOLDER_PATH");
                    String serverName = FileServerMgmtUtil.getServerForFolder(folderPath);
                    if (!serverTypeCache.containsKey(serverName)) {
                        serverTypeCache.put(serverName, FileServerMgmtUtil.getFileServerType(serverName));
                    }
                    String serverType = serverTypeCache.get(serverName);
                    // A folder marked NTFS_OR_DFS "dfs" is treated as dfs for this folder only;
                    // the cached type for its server does not change.
                    if (folderProp.containsKey("NTFS_OR_DFS") && "dfs".equalsIgnoreCase(folderProp.getProperty("NTFS_OR_DFS"))) {
                        serverType = "dfs";
                    }
                    FileServerMgmtUtil.updateFSMTypeCount(serverType, loginId);
                    String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
                    Long object_id = 0L;
                    if (wfCvcUniqueId.equals(0L)) {
                        object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, cvcFolderId, null, folderPath, domainName, "fsm", isWorkFlowMode, auditDataObj);
                    } else {
                        object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, wfCvcUniqueId, null, folderPath, domainName, "fsm", isWorkFlowMode, auditDataObj);
                    }
                    Hashtable audit_info = new Hashtable();
                    audit_info.put("object_id", object_id);
                    // The returned localized message is both the audit object's error text and the
                    // syslog status for this folder.
                    String message = setFolderPermission(folderProp, permissionDetails, inputProp, folderLevel, outputFileName, uniqueID, delimiter, false);
                    audit_info.put("error_msg", message);
                    
                    this.addSysLogProps(domainName, folderPath, cvcFolderId, reportId, message);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                }            
                // The audit rows and the unauthorized-permission result are saved only after the
                // loop ends. An exception inside the loop skips both saves and marks the task
                // failed.
                CommonUtil.getPersistence().update(auditDataObj);
                CommonUtil.getPersistence().add(unAuthResult);
            } catch (Exception ex) {
                isTaskFailed = true;
                ex.printStackTrace();
            }
        }
        // Runs whether the module is licensed or not and whether the loop succeeded or not, so the
        // generation always gets a final status.
        postNativeTask(outputFileName);
        formatAndSendSysLogProps(sysLogPropList);
    }
    
    
    /**
     * Saves only the keys that formatAndSendSysLogProps reads back. Its own exceptions are printed
     * and ignored.
     */
    public void addSysLogProps(String domainName, String folderPath, Long cvcFolderId, Integer reportId, String message){
        try{
            HashMap sysLogProp = new HashMap();
            sysLogProp.put("domainName", domainName);
            sysLogProp.put("folderPath", folderPath);
            sysLogProp.put("cvcFolderId", cvcFolderId);
            sysLogProp.put("reportId", reportId);
            sysLogProp.put("message", message);
            sysLogPropList.add(sysLogProp);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * For each entry, reloads the folder's modification results with getModificationResults and
     * converts them to JSON, then forwards the JSON. An exception stops the entries that are still
     * left.
     */
    public void formatAndSendSysLogProps(ArrayList<HashMap> sysProps){
        try{
            for(int i=0 ; i < sysProps.size(); i++){
                org.json.JSONObject permForFolders = new org.json.JSONObject();
                HashMap hm = sysProps.get(i);
                String domainName = (String) hm.get("domainName");
                String folderPath = (String) hm.get("folderPath");
                Long cvcFolderId = (Long) hm.get("cvcFolderId");
                Integer reportId = (Integer) hm.get("reportId");
                String message = (String) hm.get("message");
                HashMap modificationResult = FileServerMgmtUtil.getModificationResults(cvcFolderId, rb, true);
                for(Object key : modificationResult.keySet()){
                    String propName = key.toString();
                    Object propValue = modificationResult.get(key);
                    // Only the localized permission property holding a Hashtable keyed by error
                    // code gets nested JSON. Every other property is stored as its toString value.
                    if((propName.equalsIgnoreCase(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission"))) && (propValue instanceof Hashtable)){
                        org.json.JSONObject permJson = new org.json.JSONObject();
                        Hashtable<Long, ArrayList<Properties>> permission = (Hashtable<Long, ArrayList<Properties>>) propValue;
                        for (Long errorCode : permission.keySet()) {
                            String permDetail = "";
                            // The nested key is the localized error text. JSONObject.put replaces
                            // an existing key, so two codes with the same text keep only the last
                            // list.
                            String errorString = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
                            for (Properties permProp : permission.get(errorCode)) {
                                // ACEs are joined with ", ". For example, two ACEs give "[ a, p,
                                // t, Allow ], [ b, p, t, Deny ]".
                                if (!permDetail.equals("")) {
                                    permDetail += ", ";
                                }
                                String account = CommonUtil.htmlEscapeForAuditReport((String) permProp.get("ACCOUNT_NAME"));
                                account = CommonUtil.htmlDeEscape(account);
                                String permissionStr = (String) permProp.get("PERMISSION");
                                String appliesTo = (String) permProp.get("APPLIES_TO");
                                String aceType = (String) permProp.get("ACE_TYPE");
                                permDetail += "[ " + account + ", " + permissionStr + ", ";
                                // When APPLIES_TO is null it is left out, giving "[ account,
                                // permission, aceType ]".
                                if (appliesTo != null) {
                                    permDetail += appliesTo + ", ";
                                }
                                permDetail += aceType + " ]";
                            }
                            permJson.put(errorString, permDetail);
                        }
                        permForFolders.put(propName, permJson);
                        continue;
                    }
                    permForFolders.put(propName, propValue.toString());
                }
                forwardSysLog(domainName, folderPath, cvcFolderId, reportId, message, permForFolders);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
     /**
      * Builds one JSON syslog message for a folder. Most keys come from the resource bundle, so
      * the key names follow the locale of rb.
      */
     private void forwardSysLog(String domainName, String folderPath, Long cvcFolderId, Integer reportId, String message, org.json.JSONObject permissionDetails) {
        try {
            org.json.JSONObject syslogMessage = new org.json.JSONObject();
            DataObject reportObj = CategoryHandler.getReportDetails(reportId);
            // The report's ACTION_ID gives the task name through getActionDetails and the bundle.
            Long reportActId = (Long) reportObj.getRow("ADSMReports").get("ACTION_ID");
            Properties actionDetails = HDTAuditUtil.getActionDetails(reportActId);
            String actionName = rb.getString((String) actionDetails.get("ACTION_NAME"));
            syslogMessage.put("ACTION", rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt"));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), actionName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), folderPath);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);
            syslogMessage.put(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.permissions_for_folders"), permissionDetails);
            // Removes the troubleshooting link text, so only the plain status reaches the log.
            if(message.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))){
                message = message.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
            }
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId, rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            // An empty string is sent when the technician has no FULL_NAME, so the key is always
            // present.
            if(hdtName != null){
                syslogMessage.put("TechnicianName", hdtName);
            }
            else{
                syslogMessage.put("TechnicianName", "");
            }
            syslogMessage.put(rb.getString("admp.common.text.status"), message);
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the localized status for one folder. errorCode comes from the last addRow call made
     * during the native call. errorCode is cleared at the start of each call, so a folder that
     * reports no row has no code.
     */
    public String setFolderPermission(Properties folderProp, ArrayList permissionDetails, Properties inputProp, int folderLevel, String outputFileName, String uniqueID, String delimiter, Boolean isWorkFlow) {

        String message = "";
        
        /* Initialize as false. Modified in the catch block of LocalizedException */
        boolean isExceptionOccured = false;
        // Cleared first, so a code left from the previous folder cannot become this folder's
        // message.
        errorCode = null;

        try {
            String folderPath = (String) folderProp.get("FOLDER_PATH");
            String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
            String permType = (String) folderProp.get("FOLDER_TYPE");
            String NTFSorDFS = (String) folderProp.get("NTFS_OR_DFS");
            // A folder that is not itself a share, whose path resolves to a share and is not DFS,
            // gets its remote local path stored as LOCAL_PATH in the caller's folderProp. A
            // missing FOLDER_TYPE or NTFS_OR_DFS throws NullPointerException here, which the
            // generic catch records as a task failure.
            if (!permType.equalsIgnoreCase("SHARE") && FileServerMgmtUtil.getFolderType(folderPath).equalsIgnoreCase("SHARE") && !NTFSorDFS.equals("dfs")) {
                String shareRemoteLocalPath = FileServerMgmtUtil.getRemoteLocalPath(folderPath, domainName, loginId);
                if (shareRemoteLocalPath != null) {
                    folderProp.put("LOCAL_PATH", shareRemoteLocalPath);
                }
            }
            // With no permissions to apply, nothing is called and a warning is returned.
            if (permissionDetails.isEmpty()) {
                message = rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully");
            } else {
                // For DFS folders, "modify" or "add" (case ignored) goes to modifyDFSPermissions
                // and any other action goes to removeDFSPermissions. Non-DFS folders use
                // modifyFolderPermissions for every action.
                if (NTFSorDFS.equals("dfs")) {
                    if (action.equalsIgnoreCase("modify") || action.equalsIgnoreCase("add")) {
                            ADHandler.modifyDFSPermissions(SmbjUtil.getModifiedDomainDetails(domainName, loginId), generationId.toString(), permissionDetails, folderProp, inputProp, folderLevel, outputFileName, columnList, this, uniqueID, delimiter);
                    } else {
                            ADHandler.removeDFSPermissions(SmbjUtil.getModifiedDomainDetails(domainName, loginId), generationId.toString(), permissionDetails, folderProp, inputProp, folderLevel, outputFileName, columnList, this, uniqueID, delimiter);
                    }
                } else {
                    ADHandler.modifyFolderPermissions(SmbjUtil.getModifiedDomainDetails(domainName, loginId), generationId.toString(), permissionDetails, folderProp, inputProp, folderLevel, outputFileName, columnList, this, uniqueID, delimiter);
                }
            }
        } catch (LocalizedException le) {
            /* Status message is generated by LocalizedException */
            if (!isWorkFlowMode) {
            	// The exception's error list is given to statusUpdater, where it later shows up in
            	// getTaskErrors keyed by object name.
            	statusUpdater.setTaskError(le.getErrorMsgList());
            }
            isExceptionOccured = true;
        } catch (Exception e) {
            // message keeps its value: empty, or the warning when there were no permissions.
            isTaskFailed = true;
            e.printStackTrace();
        }
        
        // With no row there is no code, so message stays empty or stays the warning. With a code,
        // the localized error replaces message.
        if (errorCode != null) {
            message = FileServerMgmtErrorHandler.getErrorMessage(rb, errorCode);
            
            /* Check for linked errors */
            if (isExceptionOccured && !isWorkFlowMode) {
                // After a LocalizedException, this looks in the recorded task errors for this
                // folder's name. In its list, the error-code marker is followed two positions
                // later by a numeric code. For example, for [marker, x, "5"] it appends the
                // message for code 5 and returns at once. The bound size - 2 keeps i + 2 inside
                // the list. A non-numeric entry throws NumberFormatException out of this method.
                Hashtable objectsVsError = statusUpdater.getTaskErrors(rb);
                String folderName = folderProp.getProperty("FOLDER_NAME");
                
                if (objectsVsError.containsKey(folderName)) {
                    ArrayList<String> errorDetails = (ArrayList<String>) objectsVsError.get(folderName);
                    for (int i = 0; i < errorDetails.size() - 2; i++) {
                        if (errorDetails.get(i).equals("admp.common.native.error_text.error_code")) {
                            Long errorcode = Long.parseLong(errorDetails.get(i + 2));
                            String errorMessage = FileServerMgmtErrorHandler.getErrorMessage(rb, errorcode);
                            message += " " + errorMessage;
                            return message;
                        }
                    }
                }
            }
        }
        return message;
    }

    /**
     * Loads the native result file into the result table in the fixed column order, then works out
     * the generation status.
     */
    public void postNativeTask(String outFileName) {
        Integer status;
        try {
            String columnOrder = "REPORT_GENERATION_ID,FOLDER_NAME,FOLDER_PATH,CVC_FOLDER_ID,CVC_PERMISSION_ID,ERROR_CODE";
            FileServerMgmtHandler.dumpModifyResultTable(tableName, outFileName, columnOrder);
            isCompleted = true;
            // Stays TASK_NOT_LICENSED when the module is not licensed.
            status = FileServerMgmtUtil.TASK_NOT_LICENSED;
            if (LicenseMgr.getInstance().isModuleLicensed("FileServer")) {
                if (!isWorkFlowMode) {
                    if (!interruptTask) {
                        this.statusUpdater.setProgressTask(StatusUpdater.TASKCODE.TASK_COMPLETED.getValue());
                    }
                    this.statusUpdater.setIsCompleted(true);
                    // TASK_SUCCESS needs no recorded task errors and no failure flag; otherwise
                    // TASK_COMPLETED_ERROR. Interruption then overrides both.
                    if (this.statusUpdater.getTaskErrors(null).isEmpty() && !isTaskFailed) {
                        status = FileServerMgmtUtil.TASK_SUCCESS;
                    } else {
                        status = FileServerMgmtUtil.TASK_COMPLETED_ERROR;
                    }
                    if (interruptTask) {
                        status = FileServerMgmtUtil.TASK_INTERUPTED;
                    }
                } else {
                    status = FileServerMgmtUtil.TASK_SUCCESS;
                }
            }
            // An exception earlier in the try skips this status update. The mapping below is
            // removed anyway.
            ReportHandler.updateReportGenerationDetails(generationId, status, "", loginId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the generation is always unmapped and no longer counted by
        // FileServerTaskManager.
        FileServerTaskManager.getInstance().removeMappings(generationId);
    }

    /**
     * Needs statusUpdater to be set. It only marks the task and sets the flag that the folder loop
     * checks.
     */
    public void stopTask() {
        this.statusUpdater.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
        interruptTask = true;
    }
    
    public void setIsWorkFlowMode(Boolean isWorkFlowMode) {
        this.isWorkFlowMode = isWorkFlowMode;
    }

    @Override
    public void setDomainName(String domainName) {
    }

    public void setAction(String action) {
        this.action = action;
    }
    
    public void setmoduleName(String ModuleName){
        this.moduleName = ModuleName;
    }
    
    public void setRequestId (Long requestId){
        this.requestId = requestId;
    }

    public void setWfCvcUniqueId(Long uniqueId) {
        this.wfCvcUniqueId = uniqueId;
    }
    
    public Long SetPermissions(String domainName, ArrayList aceList, Properties shareDetails) {
    	// Overwrites the reportId this task was given.
    	reportId = 8010;
        try {
        	// addRow stores the code from rows that the native setPermissions call sends back
        	// through this listener.
        	ADHandler.setPermissions(SmbjUtil.getModifiedDomainDetails(domainName, loginId), aceList, shareDetails, 0, new Properties(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the last ERROR_CODE stored through addRow, or -4 when errorCode is still null
        // after the call.
        if(errorCode == null) {
        	errorCode = -4L;
        }
        return errorCode;
    }

}
