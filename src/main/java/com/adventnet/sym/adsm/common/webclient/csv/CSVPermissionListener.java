/*
 * Imports bulk NTFS folder permission changes from CSV rows and reports each folder's result to a
 * browser page, to audit records and to syslog. The constructor reads three checkbox flags from
 * the request and drops any flag the user is not authorized for. It then saves those flags and
 * prepares a status updater and a column list. run passes each CSV row to modifyObject.
 * modifyObject calls getPermissionDetails, which persists the folder and permission rows, returns
 * ACE lists and refills the static folder map. modifyObject then applies the ACEs folder by folder
 * through ADHandler, writes progress through updateUI and finishes with postNativeTask. Because
 * userIndex and folderVsIdMap are static, modifyObject must set the index before
 * getPermissionDetails reads it and before it walks the map.
 */
package com.adventnet.sym.adsm.common.webclient.csv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.cvc.FileServerDataUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerTaskManager;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.MgmtTask;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class CSVPermissionListener extends CSVUserListener implements NativeListener, MgmtTask
{
    /**
     * Shared by every instance of this class. modifyObject sets it from the current CSV row,
     * getPermissionDetails reads it to select that row's SID records, and addRow stamps it onto
     * each status line.
     */
    private static Long  userIndex = 0L;
    /**
     * Set by stopTask; run checks it before each CSV row and skips the remaining rows once it is
     * true.
     */
    private boolean interruptTask = false;
    private Long generationId = 0L;
    /**
     * Maps a folder path to the INPUT_ID of its CVCFolderSelectionData row. getPermissionDetails
     * replaces the whole map on each call, and modifyObject then walks it, so each walk sees only
     * the current CSV row's folders.
     */
    private static HashMap folderVsIdMap = new HashMap();
    /**
     * Created by reflection in the constructor. postNativeTask, stopTask and the error-message
     * builder report progress and task errors through it.
     */
    private StatusUpdater statusUpdater=null;
    /**
     * Holds the CVConfigurationData row and the checkbox rows written by saveCheckboxData. Its
     * CVC_DATA_ID links the folder, permission and access-mask rows saved later.
     */
    private DataObject dataObj =null;
    /**
     * Access masks the logged-in user may grant on folders, taken from the session's auth object.
     */
    private ArrayList authorizedMaskList = new ArrayList();
    /**
     * Header columns of the "PermissionMgmt" view, passed to ADHandler for each folder.
     */
    private ArrayList columnList = new ArrayList();
    /**
     * Owning listener: updateUI writes through its writer, run reads its stop flag, and run sets
     * its isCompleted flag when done.
     */
    private CSVUserListener modifyUserListener = null;
    private Long requestId;
    /**
     * Built in run from dataObj and passed to every ADHandler call. run resets its RemoveExisting
     * entry to false after the first processed row.
     */
    Properties inputProp = null;
    /**
     * Queued syslog entries that formatAndSendSysLogProps sends at the end of modifyObject.
     */
    private ArrayList<HashMap> sysLogPropList = new ArrayList<HashMap>();

    /**
     * Only the superclass is set up here. None of the report, request or status fields that run
     * and modifyObject use are filled by this constructor.
     */
    public CSVPermissionListener(Long loginId, Long[] computerIDs, Hashtable domainVsIds, ArrayList userCreationGroupList) {
        super(loginId, computerIDs, domainVsIds, userCreationGroupList);
    }

    /**
     * Copies the report and session context, reads the three checkbox flags from the request and
     * checks each one against authorization. It then stores the flags and gets the data id, status
     * updater and column list ready for run.
     */
    public CSVPermissionListener(CSVUserListener modifyUserListener, Long loginId, String domainName, Long userCreationID, Integer reportId, String sessionId,Long requestId, AdventNetResourceBundle rb,Long generationId, ArrayList userDetailsList, ArrayList resultAttributeList,boolean isLicenseExceeded, HttpServletRequest request, PrintWriter out) {
        super(loginId);
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

        this.modifyUserListener = modifyUserListener;
        this.generationId=generationId;
        this.reportId=reportId;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.domainName = domainName;
        this.userCreationID = userCreationID;
        this.userDetailsList = userDetailsList;
        this.resultAttributeList = resultAttributeList;
        this.out = out;
        this.rb = rb;
        // Each flag changes only when its parameter is present. Boolean.valueOf turns any text
        // other than "true" (case ignored) into false.
        if (request.getParameter("IsInherited") != null) {
            this.IsInherited =  Boolean.valueOf(request.getParameter("IsInherited"));
        }
        if (request.getParameter("RemoveExisting") != null) {
            this.RemoveExisting =  Boolean.valueOf(request.getParameter("RemoveExisting"));
        }
        if (request.getParameter("ApplyInherit") != null) {
            this.ApplyInherit = Boolean.valueOf(request.getParameter("ApplyInherit"));
        }
        // May be null when the request has no such parameter.
        this.validSelectedValues = request.getParameterValues("validSelectedValues");

        this.authorizedMaskList = FileServerMgmtUtil.getAuthorizedAccessMasks(authObject, "folder");
        // Resets the run state so a fresh listener starts as not stopped, not completed and
        // without an error.
        stop = false;
        isCompleted=false;
        errorMessage = "";
        try
        {
            // A flag the user asked for but is not authorized for is quietly set back to false
            // rather than failing the request. Each of the three flags has its own authorization
            // id.
            if(this.IsInherited && !ClientAuthorizationUtil.isAuthorized(request,this.domainName,Long.valueOf(1916L))){
                this.IsInherited = false;
            }
            if(this.RemoveExisting && !ClientAuthorizationUtil.isAuthorized(request,this.domainName,Long.valueOf(1917L))){
                this.RemoveExisting = false;
            }
            if(this.ApplyInherit && !ClientAuthorizationUtil.isAuthorized(request,this.domainName,Long.valueOf(1918L))){
                this.ApplyInherit = false;
            }
            // Runs after the authorization checks, so the stored checkbox values are the ones that
            // will actually be applied.
            DataObject dataObj = saveCheckboxData();
            // The id given to the configuration row when it was saved. Every later row for this
            // import is keyed by it.
            Long cvcDataId = (Long)dataObj.getFirstRow("CVConfigurationData").get("CVC_DATA_ID");
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId);
            Row reportRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            // Links the session, report and generation to this data id.
            CVCUtil.saveDataModelId(sessionId, loginId, reportId, cvcDataId, generationId);

            this.dataObj = dataObj;
            // The status updater class is loaded by name, so that class must have a public
            // no-argument constructor.
            statusUpdater = (StatusUpdater)Class.forName("com.adventnet.sym.adsm.common.webclient.fileserver.FileServerMgmtStatusUpdator".trim()).newInstance();
            // Binds the updater to the report's result-view data and to this import's data id.
            statusUpdater.init(rvcDataObject, cvcDataId);
            Long cvId = ColumnConfiguration.getCVId("PermissionMgmt", DelegationUtil.ADMIN_LOGIN_ID);
            columnList =  ColumnConfiguration.getHeaderColumnList(cvId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public AddUserHandler returnHandler() {
        FileServerMgmtHandler handler = FileServerMgmtHandler.getInstance();
        return handler;
    }
    /**
     * Returns two parallel arrays in which the key at index i names the message at index i. Most
     * messages are localized; the query string and help path are literal.
     */
    protected String[][] getMessages() {
        String[] messageKeys = {  "heading",
                                  "query.string",
                                  "message.body",
                                  "message.match.criteria",
                                  "message.error_occured",
                                  "error.no.object",
                                  "link.sample"
                               };
        String[] messages = {  rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_permission"),
                               "(&(objectClass=Computer)(objectCategory=computer)",
                               rb.getString("client.csv.CSVPermissionListener.you_can_modify_ntfs_by_importing_data_from_csv_files"),
                               rb.getString("client.csv.CSVPermissionListener.match_criteria_for_permission"),
                               rb.getString("client.csv.CSVPermissionListener.show_the_error_occured_entries_only"),
                               rb.getString("client.csv.CSVPermissionListener.please_select_the_rows"),
                               "help/csv-import-management/active-directory-modify-computers-csv.html"
                            };
        String[][] mess = {messageKeys, messages};
        return mess;
    }
    /**
     * Refreshes only the domain's Computer objects.
     */
    protected void performADSync()  {
       DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Computer"},false);
    }
    /**
     * Stamps the static userIndex onto the status properties, so the line is tied to the CSV row
     * that modifyObject is working on. It then records the creation status before pushing the line
     * to the page.
     */
    public void addRow(Properties prop) {
        prop.put("USER_INDEX", userIndex);
        AddUserHandler.getInstance().updateCreationStatus(rb,prop);
        updateUI(prop);
    }

    /**
     * Builds a script call for the page. The line is buffered in updateList while the writer is
     * missing, has errored, or the task has finished. Otherwise any buffered lines are flushed
     * first, the line itself is written only for the first 25 updates, and the running count is
     * always written. For example, the 30th update writes only updateCount(30).
     */
    protected void updateUI (Properties prop) {
        Long userIndex = (Long)prop.get("USER_INDEX");
        // Counted before the 25-line check, so each call counts, whether it is buffered or
        // written.
        updatedCount++;
        PrintWriter o = modifyUserListener.out;
        String message = "<script> updateUI('"+userIndex.toString()+"','"+escapeJsString(prop.getProperty("CREATION_MESSAGE"))+"','"+escapeJsString(prop.getProperty("CREATION_STATUS"))+"')</script>";
        if((modifyUserListener.out == null || modifyUserListener.out.checkError() || isCompleted()))  {
            updateList.add(message);
        }
        else {
            updateOutList();
            if(updatedCount <= 25) {
                modifyUserListener.out.write(message);
            }
            modifyUserListener.out.write("<script>updateCount("+updatedCount+")</script>");
            modifyUserListener.out.flush();
        }
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return String.valueOf(value);
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Angle brackets and ampersands become unicode escapes, so a message containing
                // </script> cannot end the surrounding script element.
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '&': sb.append("\\u0026"); break;
                // JavaScript treats these two characters as line terminators, so they are escaped
                // just like newline and carriage return.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Writes at most the first 25 buffered lines and then clears the whole buffer, so any lines
     * beyond 25 are discarded.
     */
    protected void updateOutList() {
        if(updateList.size()>0) {
            mgmtLog.log(Level.INFO,"Modify CSV Update Count : "+updateList.size());
            for(int i=0; i < updateList.size() && i < 25; i++) {
                modifyUserListener.out.write((String)updateList.get(i));
                modifyUserListener.out.flush();
            }
            updateList.clear();
        }
    }
    public boolean isExcludeChildOU() {
        return false;
    }
    public void setIsExcludeChildOU(Boolean isExcludeChildOU){

    }
    public void setNativeError(String domainName,Hashtable errorHash){

    }
    public void setNativeError(String domainName,String dCName,Hashtable errorHash){

    }
    //post file server management task
    public void postNativeTask(String outFileName) {
        try
        {
            // Column order in which the result table is dumped to the output file.
            String columnOrder = "REPORT_GENERATION_ID,FOLDER_NAME,FOLDER_PATH,CVC_FOLDER_ID,CVC_PERMISSION_ID,ERROR_CODE";
            FileServerMgmtHandler.dumpModifyResultTable("ADSMFolderModificationResult",outFileName,columnOrder);
            //Report Generation Completed
            Integer status=FileServerMgmtUtil.TASK_NOT_LICENSED;
            if(LicenseMgr.getInstance().isModuleLicensed("FileServer")){
                statusUpdater.setProgressTask(StatusUpdater.TASKCODE.TASK_COMPLETED.getValue());
                statusUpdater.setIsCompleted(true);
                if(statusUpdater.getTaskErrors(null).isEmpty()){
                    status=FileServerMgmtUtil.TASK_SUCCESS;
                }
                else{
                    status=FileServerMgmtUtil.TASK_COMPLETED_ERROR;
                }
            }
            // The status is recorded against this generation even when the module is unlicensed.
            ReportHandler.updateReportGenerationDetails(generationId,status,"",loginId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Placed outside the try block, so the task mappings are removed even when dumping or the
        // status update throws.
        FileServerTaskManager.getInstance().removeMappings(generationId);

    }

    /**
     * Saves one CVConfigurationData row and three CVCCheckBoxData rows, one per flag. The
     * CVC_DATA_ID is read from the new row before saving and shared by all three checkbox rows,
     * which links them to it. The method returns the data object even when saving fails, and
     * returns null if constructing the data object itself threw.
     */
    private DataObject saveCheckboxData() {
        DataObject dataObj = null;
        try {

            dataObj = CommonUtil.getPersistence().constructDataObject();

            Row cvcDataRow = new Row("CVConfigurationData");
            dataObj.addRow(cvcDataRow);
            Object cvcDataId = cvcDataRow.get("CVC_DATA_ID");

            Row checkBoxRow = new Row("CVCCheckBoxData");
            checkBoxRow.set("CVC_DATA_ID", cvcDataId);
            checkBoxRow.set("FIELD_NAME", "IsInherited");
            checkBoxRow.set("IS_SELECTED", Boolean.valueOf(IsInherited));
            dataObj.addRow(checkBoxRow);

            checkBoxRow = new Row("CVCCheckBoxData");
            checkBoxRow.set("CVC_DATA_ID", cvcDataId);
            checkBoxRow.set("FIELD_NAME", "RemoveExisting");
            checkBoxRow.set("IS_SELECTED", Boolean.valueOf(RemoveExisting));
            dataObj.addRow(checkBoxRow);

            checkBoxRow = new Row("CVCCheckBoxData");
            checkBoxRow.set("CVC_DATA_ID", cvcDataId);
            checkBoxRow.set("FIELD_NAME", "ApplyInherit");
            checkBoxRow.set("IS_SELECTED", Boolean.valueOf(ApplyInherit));
            dataObj.addRow(checkBoxRow);

            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }
    protected void modifyObject(String defaultNamingContext, Hashtable hashtable, Hashtable customAttributesList, boolean isLicenseExceeded,Hashtable audit_info, DataObject auditDataObj) throws Exception{
        // Must be set before getPermissionDetails, which selects this row's SID records by this
        // static value.
        this.userIndex = (Long) hashtable.get("USER_INDEX");
        ArrayList<Hashtable> valuesList = (ArrayList<Hashtable>) hashtable.get("USER_VALUES");
        String outputFileName = "";
        // The millisecond timestamp gives each call its own output file under the result_data
        // folder, which run creates beforehand.
        outputFileName= System.getProperty("server.home")+File.separator+"temp"+File.separator+"result_data"+File.separator+ "ADSMFolderModificationResult_" + System.currentTimeMillis();
        Properties prop = new Properties();
        NativeError error;
        boolean isSendNotification = false;
        // When the license is exceeded, no folder is touched and only a warning line and an audit
        // entry are written.
        if(!isLicenseExceeded) {
            try {
                String CREATION_STATUS = "SUCCESS";
                if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                    error = null;
                    // Must run before the loop below, because it rebuilds folderVsIdMap with this
                    // row's folders.
                    ArrayList permissionDetails = getPermissionDetails(this.dataObj,"add", valuesList);
                    Iterator hmIterator = folderVsIdMap.entrySet().iterator();
                    while (hmIterator.hasNext()) {
                        Map.Entry mapElement = (Map.Entry)hmIterator.next();
                        String folderPath = (String)mapElement.getKey();

                        Properties folderProp = new Properties();
                        String folderName = "";
                        // The folder name is the last path segment, and only when the path splits
                        // into more than one part; otherwise it stays empty.
                        ArrayList<String> folderPathSplitted = FileServerMgmtUtil.getSplittedFolderPath(folderPath);
                        if(folderPathSplitted.size() > 1)
                            folderName = folderPathSplitted.get(folderPathSplitted.size()-1);
                        statusUpdater.setTaskObject(folderName);
                        folderProp.put("FOLDER_PATH", folderPath);
                        folderProp.put("FOLDER_TYPE", "FOLDER");
                        // For shares, the remote local path is added only when it can be resolved.
                        if(FileServerMgmtUtil.getFolderType(folderPath).equalsIgnoreCase("SHARE")) {
                            String shareRemoteLocalPath = FileServerMgmtUtil.getRemoteLocalPath(folderPath, domainName, loginId);
                            if(shareRemoteLocalPath!=null){
                                folderProp.put("LOCAL_PATH", shareRemoteLocalPath);
                            }
                        }
                        folderProp.put("FOLDER_NAME", folderName);
                        folderProp.put("CVC_FOLDER_ID", String.valueOf(mapElement.getValue()) );
                        System.out.println("permissionDetails: "+permissionDetails);
                        String message = null;
                        //when cannot find SID for account
                        if (permissionDetails.isEmpty()) {
                            // An empty list means no SID record was found for this row, so
                            // ADHandler is skipped and error stays null.
                            message = rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully");
                        }
                        else {
                            // The query generator's unique id and field delimiter are passed
                            // through to ADHandler.
                            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                            String uniqueID = queryGen.getUniqueId();
                            String delimiter = queryGen.getFieldDelimiter();
                            // call AD server base class
                            error = ADHandler.modifyBulkFolderPermissions(HDTDomainHandler.getConfiguredValues(domainName, loginId), generationId.toString(), permissionDetails, folderProp, this.inputProp, 0, outputFileName,columnList,this,uniqueID, delimiter);
                        }
                        // Each folder gets its own audit detail and audit object entry, under the
                        // module's file-server action name.
                        Long audit_id = -1L;
                        audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.file_server_mgmt"), requestId);
                        Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,(Long)mapElement.getValue(),null,folderPath,domainName,"fsm",Boolean.valueOf(false),auditDataObj);
                        audit_info.put("object_id", object_id);
                        audit_info.put("objectName",folderPath);
                        // A null error, from the empty-permissions case or from ADHandler, yields
                        // a SEVERE line and records a task error.
                        prop = getBulkPermissionErrorMessage(error);
                        String sysLogMessage = "";
                        // When set, the warning from the empty-permissions case replaces the
                        // computed status text in both the audit entry and the syslog entry.
                        if (message != null) {
                            audit_info.put("error_msg",message);
                            sysLogMessage = message;
                        } else {
                            audit_info.put("error_msg",prop.getProperty("CREATION_MESSAGE"));
                            sysLogMessage = prop.getProperty("CREATION_MESSAGE");
                        }
                        audit_info.put("send_notification", isSendNotification);
                        HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
                        // Queued here and sent after the loop by formatAndSendSysLogProps.
                        addSysLogProps(this.domainName,folderPath,(Long)(Long)mapElement.getValue(),this.reportId,sysLogMessage);
                        // Writes one page line for each folder.
                        addRow(prop);
                    }

                }
            } catch (LocalizedException le) {
                // Only the updater records this error. prop keeps the last folder's status, or
                // stays empty if no folder finished, and the empty case is handled by the check
                // below.
                statusUpdater.setTaskError(le.getErrorMsgList());
            } catch (Exception e) {
                e.printStackTrace();
                prop.setProperty("CREATION_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                prop.setProperty("CREATION_STATUS", "SEVERE");
                prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");

                audit_info.put("error_msg",prop.getProperty("CREATION_MESSAGE"));
                audit_info.put("send_notification", isSendNotification);
                HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
            }
            prop.put("USER_INDEX", userIndex);
            // The check is true when no folder was processed, for example when folderVsIdMap is
            // empty. The row is then reported as SEVERE with a "no changes" message.
            if(prop.getProperty("CREATION_MESSAGE") == null)
            {
                prop.setProperty("CREATION_STATUS", "SEVERE");
                prop.setProperty("CREATION_MESSAGE",
                                   rb.getString("admp.mgmt.csv_import.common.statmsg.no_changes_done_on_attribute"));
                prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                audit_info.put("error_msg",prop.getProperty("CREATION_MESSAGE"));
                audit_info.put("send_notification", isSendNotification);
                HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
            }

            // Runs once per CSV row, each with its own output file, and also runs after an
            // exception in the loop.
            postNativeTask(outputFileName);
        }
        else {

            prop.setProperty("CREATION_STATUS", "WARNING");
            // Editions that are neither free nor trial get the "not licensed" text; free and trial
            // editions get the object-limit text.
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isTrailEdition())
                prop.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVPermissionListener.this_module_is_not_licensed"));
            else
                prop.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVPermissionListener.could_not_update_more_than_100_objects_license_level_exceeded"));
            prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
            prop.put("USER_INDEX", userIndex);
            addRow(prop);

            audit_info.put("error_msg",prop.getProperty("CREATION_MESSAGE"));
            audit_info.put("send_notification", isSendNotification);
            HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
        }
        // Runs on both the licensed and the license-exceeded branch.
        formatAndSendSysLogProps(this.sysLogPropList);
        mgmtLog.log(Level.INFO,"After permission Updation");
    }


    /**
     * Reads the CSV attribute entries, which may each hold one string or an ArrayList. It then
     * loads the SID records saved for the static userIndex, saves one folder selection row per
     * folder and rebuilds folderVsIdMap. For each non-empty SID it saves a permission row with its
     * access-mask rows. It returns a list of Properties, each holding TRUSTEE (a SID) and
     * PERMISSION (a list of ACE properties). The list is empty when no SID is found or when
     * anything throws.
     */
    public static ArrayList getPermissionDetails(DataObject cvcDataDO, String action, ArrayList<Hashtable> valuesList) {
        ArrayList aceList = new ArrayList();
        Properties trusteeAceMap = new Properties();
        try {
            ArrayList<String> trusteeList = new ArrayList();
            ArrayList<String> trusteeSidList = new ArrayList();
            ArrayList permissionMaskList = new ArrayList();
            ArrayList<String> FolderList = new ArrayList();
            // Both default to 0 when the row has no APPLIES_TO or TYPE entry.
            long inheritTypeFlag=0L;
            long aceType=0L;
            DataObject dataObject = null;
            Long cvcDataId = (Long)cvcDataDO.getFirstRow("CVConfigurationData").get("CVC_DATA_ID");
            for(int i=0;i<valuesList.size();i++){
                Hashtable prop = valuesList.get(i);
                String attribColumnName = (String)prop.get("ATTRIB_COLUMN_NAME");
                // An ArrayList value replaces the list; a single string is appended to it.
                if(attribColumnName.equalsIgnoreCase("BULK_SAM_ACCOUNT_NAME")||attribColumnName.equalsIgnoreCase("BULK_DISTINGUISHED_NAME")){
                    Object nameObject= prop.get("ATTRIB_VALUE");
                    if(nameObject instanceof ArrayList){
                        trusteeList = (ArrayList<String>)prop.get("ATTRIB_VALUE");
                    }else{
                        trusteeList.add((String)prop.get("ATTRIB_VALUE"));
                    }
                }
                else if(attribColumnName.equalsIgnoreCase("BULK_FOLDER_PATH")){
                    Object folderObject = prop.get("ATTRIB_VALUE");
                    if(folderObject instanceof ArrayList){
                        FolderList=(ArrayList<String>)prop.get("ATTRIB_VALUE");
                    }else{
                        FolderList.add((String)prop.get("ATTRIB_VALUE"));
                    }
                }
                else if(attribColumnName.equalsIgnoreCase("BULK_PERMISSION")){
                    Object permissionObject = prop.get("ATTRIB_VALUE");
                    if(permissionObject instanceof ArrayList){
                        permissionMaskList=(ArrayList)prop.get("ATTRIB_VALUE");
                    }else{
                        permissionMaskList.add((String)prop.get("ATTRIB_VALUE"));
                    }
                    // Converts the permission names to mask values each time a BULK_PERMISSION
                    // entry is seen.
                    permissionMaskList = FileServerMgmtUtil.getLongValueForPermission(permissionMaskList);
                }
                else if(attribColumnName.equalsIgnoreCase("APPLIES_TO")){
                    String appliesTo = (String)prop.get("ATTRIB_VALUE");
                    inheritTypeFlag = FileServerMgmtUtil.getLongValueForInheritType(appliesTo);
                }
                else if(attribColumnName.equalsIgnoreCase("TYPE")){
                    String type = (String)prop.get("ATTRIB_VALUE");
                    // "allow" (case ignored) gives 0; any other text gives 1.
                    aceType =type.equalsIgnoreCase("allow")?0:1;
                }
            }//for
            int aceId = 0;
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUObjectSID"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            // Selects the SID records saved for the current CSV row, keyed by the static
            // userIndex.
            Criteria c = new Criteria(Column.getColumn("ADSMAUObjectSID","USER_INDEX"),userIndex,0);
            query.setCriteria(c);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            String sid;
            // Account names are rebuilt from the SID records, so index i in trusteeList matches
            // index i in trusteeSidList. The names read from the CSV above are replaced.
            trusteeList = new ArrayList();
            Iterator iterator = dataObj.getRows("ADSMAUObjectSID");
            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                sid = (String)row.get("BULK_OBJECT_SID");
                trusteeSidList.add(sid);
                trusteeList.add((String)row.get("BULK_OBJECT_NAME"));
            }
            DataObject folderDataObject = CommonUtil.getPersistence().constructDataObject();
            String folderName = "";
            for(String folder :FolderList){
                folderName = "";
                ArrayList<String> folderPathSplitted = FileServerMgmtUtil.getSplittedFolderPath(folder);
                if(folderPathSplitted.size() > 1)
                    folderName = folderPathSplitted.get(folderPathSplitted.size()-1);

                Row folderSelectionRow = new Row("CVCFolderSelectionData");
                folderSelectionRow.set("CVC_DATA_ID", cvcDataId);
                folderSelectionRow.set("FOLDER_TYPE", "folder");
                folderSelectionRow.set("FOLDER_PATH", folder);
                folderSelectionRow.set("FOLDER_NAME", folderName);
                folderDataObject.addRow(folderSelectionRow);
            }
            // Saving assigns each folder row its INPUT_ID, which the loop below copies into the
            // map.
            CommonUtil.getPersistence().add(folderDataObject);
            Iterator it = folderDataObject.getRows("CVCFolderSelectionData");
            // A fresh map, so folders from earlier rows do not carry over.
            folderVsIdMap = new HashMap();
            while (it.hasNext()) {
                Row row = (Row)it.next();
                folderVsIdMap.put(row.get("FOLDER_PATH"), row.get("INPUT_ID"));
            }
            for (int i = 0; i< trusteeSidList.size(); i++) {
                String trustee = trusteeSidList.get(i);
                // Null or empty SIDs are skipped, so they produce no permission rows and no ACEs.
                if (trustee != null && !trustee.isEmpty()) {
                    // A fresh data object for each trustee, so the duplicate lookup below searches
                    // only this trustee's rows.
                    dataObject = CommonUtil.getPersistence().constructDataObject();
                    Row columnRow = new Row("CVCPermissionData");
                    columnRow.set("CVC_DATA_ID", cvcDataId);
                    columnRow.set("ACCOUNT_GUID", trustee);
                    columnRow.set("ACCOUNT_NAME", trusteeList.get(i));
                    columnRow.set("ACCOUNT_TYPE", "user");
                    columnRow.set("INHERIT_TYPE_FLAG", Long.valueOf(inheritTypeFlag));
                    columnRow.set("ACE_TYPE", Long.valueOf(aceType));

                    Criteria duplicateRowCri = new Criteria(Column.getColumn("CVCPermissionData", "CVC_DATA_ID"), cvcDataId, 0);
                    duplicateRowCri = duplicateRowCri.and(new Criteria(Column.getColumn("CVCPermissionData", "ACCOUNT_GUID"), trustee, 0));
                    duplicateRowCri = duplicateRowCri.and(new Criteria(Column.getColumn("CVCPermissionData", "ACCOUNT_TYPE"), "user", 0));
                    duplicateRowCri = duplicateRowCri.and(new Criteria(Column.getColumn("CVCPermissionData", "INHERIT_TYPE_FLAG"), Long.valueOf(inheritTypeFlag), 0));
                    duplicateRowCri = duplicateRowCri.and(new Criteria(Column.getColumn("CVCPermissionData", "ACE_TYPE"), Long.valueOf(aceType), 0));
                    if (dataObject.getRow("CVCPermissionData", duplicateRowCri) != null) {
                        columnRow = dataObject.getRow("CVCPermissionData", duplicateRowCri);
                    }
                    else {
                        dataObject.addRow(columnRow);
                    }
                    ArrayList<Long> simplifiedPermVals = new ArrayList<Long>();
                    // The mask list is simplified for the inherit type before access-mask rows are
                    // built.
                    simplifiedPermVals = FileServerMgmtUtil.updatePermissionVals(permissionMaskList,inheritTypeFlag,"folder");
                    ArrayList permissionlist = new ArrayList();
                    for (Long mask : simplifiedPermVals) {
                        Row permRow = new Row("CVCAccessMaskData");
                        permRow.set("ACCESS_MASK", mask);
                        // Links each mask row to the INPUT_ID of the permission row it belongs to.
                        permRow.set("PERM_DATA_ID", columnRow.get("INPUT_ID"));
                        dataObject.addRow(permRow);
                    }
                    // Saving assigns each mask row the UNIQUE_ID that becomes its
                    // CVC_PERMISSION_ID.
                    CommonUtil.getPersistence().add(dataObject);
                    Iterator itr = dataObject.getRows("CVCAccessMaskData");

                    while(itr.hasNext()) {
                        Row row = (Row)itr.next();
                        Properties aceprop = new Properties();
                        // aceId keeps counting across trustees, so ACE ids are unique in the
                        // returned list. For example, two trustees with two masks each get 0,1 and
                        // 2,3.
                        aceprop.put("ACE_ID",aceId++);
                        aceprop.put("operation","add");
                        aceprop.put("ACCESS_MASK",row.get("ACCESS_MASK"));
                        aceprop.put("ACE_TYPE",aceType);
                        aceprop.put("CVC_PERMISSION_ID",String.valueOf(row.get("UNIQUE_ID")));
                        aceprop.put("INHERIT_TYPE_FLAG", inheritTypeFlag);
                        permissionlist.add(aceprop);
                        // Keyed by SID. If the same SID appears twice, the later trustee's list
                        // replaces the earlier one.
                        trusteeAceMap.put(trustee,permissionlist);
                    }
                }
            }
            // Properties is hash-based, so the returned order follows the hash order of the SIDs,
            // not their order in the CSV.
            Enumeration keys = trusteeAceMap.propertyNames();
            String trustee;
            while(keys.hasMoreElements()) {
                Properties prop = new Properties();
                trustee = (String)keys.nextElement();
                prop.put("TRUSTEE", trustee);
                prop.put("PERMISSION", trusteeAceMap.get(trustee));
                aceList.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aceList;
    }
    /**
     * Turns a NativeError into page status properties. A null input is SEVERE. The first error
     * whose severity is SEVERE is returned at once. Otherwise all other messages are joined with
     * no separator into a WARNING, and with no messages the result is SUCCESS. For example, two
     * warnings "x" and "y" give "xy" or "yx", depending on the Hashtable's order.
     */
    private Properties getBulkPermissionErrorMessage(NativeError errHdlr)
    {
        Properties statusProps = new Properties();
        StringBuilder messageBuilder = new StringBuilder();
        String message = null,errorSeverity=null;
        if(errHdlr==null){
            statusProps.setProperty("CREATION_STATUS", "SEVERE");
            statusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully"));
            statusUpdater.setTaskError(rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully"));
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        }
        // A null error table counts as no errors and leads to SUCCESS.
        Hashtable errors = errHdlr.getErrors();
        if(errors !=null)
        {
            Enumeration e =  errors.keys();
            while(e.hasMoreElements())
            {
                String key = (String)e.nextElement();
                message = errHdlr.getErrorMessage(key,rb);

                errorSeverity =  errHdlr.getSeverityLevel(key);
                if(errorSeverity !=null && errorSeverity.equals("SEVERE")){
                    statusProps.setProperty("CREATION_STATUS", errorSeverity);
                    statusProps.setProperty("CREATION_MESSAGE", message);
                    statusUpdater.setTaskError(errHdlr.getErrorMessage(key,rb));
                    statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                    return statusProps;
                }
                else{
                    // Messages from non-severe errors are concatenated with no separator.
                    messageBuilder.append(message);
                }
            }
        }
        if(messageBuilder.length()>0){
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("CREATION_MESSAGE", messageBuilder.toString());
            // Records a general task error on the updater rather than the joined warning text.
            statusUpdater.setTaskError(rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully"));
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");

        }
        else{
            statusProps.setProperty("CREATION_STATUS", "SUCCESS");
            statusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.task_completed"));
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        }
        return statusProps;
    }

    /**
     * Returns the updater created by the constructor.
     */
    public StatusUpdater getTaskStatus() {
        return statusUpdater;
    }
    /**
     * Marks the progress as interrupted and sets the flag that run checks before each row. The row
     * already running is not cut short.
     */
    public void stopTask() {
        statusUpdater.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
        interruptTask = true;
        stop();
    }
    /**
     * Picks a module name from the workflow request mode and opens one audit record. It then
     * processes each CSV row through modifyObject, stopping early on a stop or interrupt.
     * Afterwards it handles stored passwords, saves the audit data and triggers notifications and
     * custom actions for any objects flagged for notification. Exceptions are only printed.
     */
    public void run() {
        try {
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            String moduleName = "";
            boolean isSSP_API_request = false;
            if(requestId != null){
                Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
                // Modes 0 to 3 each map to a localized module name, and any other mode leaves it
                // empty. Mode 2 also makes the audit record carry the request id.
                if (requestMode.longValue() == 2)  {
                    moduleName = rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
                    isSSP_API_request = true;
                } else if(requestMode.longValue() == 3) {
                    moduleName = rb.getString("admp.workflow.listrequest.request_mode.rest_api_request");
                } else if(requestMode.longValue() == 1) {
                    moduleName = rb.getString("admp.auto.automation.heading.automation");
                } else if(requestMode.longValue() == 0) {
                    moduleName = rb.getString("admp.home.feature.heading.workflow");
                }
            }
            Long audit_id = -1L;
            if(isSSP_API_request)
                audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,reportId,auditDataObj,rb,moduleName,requestId);
            else
                audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,reportId,auditDataObj,rb,moduleName);
            // The license check uses the "userMgmt" key, and its result is passed to each row.
            boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("userMgmt");
            Properties p = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            String defaultNamingContext = p.getProperty("DEFAULT_NAMING_CONTEXT");

            Hashtable customAttributesList = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);

            Hashtable resultList=new Hashtable();
            ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
            ArrayList<String> objectOUList = new ArrayList<String>();
            // Must be built before the loop, since every ADHandler call reads it.
            this.inputProp=FileServerDataUtil.getInputProp(this.dataObj);
            // Creates the folder that modifyObject writes its output files into.
            FileManager.createDirectoryIfNotPresent(System.getProperty("server.home")+File.separator+"temp"+File.separator+"result_data");
            for(Hashtable hashtable : userDetailsList) {
                // Read before each row, so a stop from the owning listener or from stopTask skips
                // the remaining rows.
                boolean stop = modifyUserListener.stop;
                if(!stop && !interruptTask)
                {
                    Hashtable audit_info = new Hashtable();
                    audit_info.put("audit_id",audit_id);
                    modifyObject(defaultNamingContext, hashtable, customAttributesList, isLicenseExceeded,audit_info, auditDataObj);
                    String errorMsg = audit_info.get("error_msg") != null ? audit_info.get("error_msg").toString().toLowerCase() : "";
                    boolean sendNotification = audit_info.get("send_notification") != null ? ((Boolean)audit_info.get("send_notification")).booleanValue() : false;
                    if(sendNotification)
                        auditObjectIdList.add((Long)audit_info.get("object_id"));

                    Hashtable<String,String> managerAndPwd = new Hashtable<String,String>();
                    managerAndPwd.put("password", audit_info.get("password") != null ? (String)audit_info.get("password") : "");
                    managerAndPwd.put("manager", audit_info.get("manager") != null ? (String)audit_info.get("manager") : "");
                    // objectName holds the last folder handled for the row, so each row adds one
                    // entry keyed by that path.
                    resultList.put(audit_info.get("objectName"), managerAndPwd);

                    String ouName = (String)audit_info.get("OUName");
                    if(!objectOUList.contains(ouName))
                        objectOUList.add(ouName);
                    // RemoveExisting is applied only to the first processed row; later rows add
                    // permissions without removing the existing ones.
                    if((Boolean)inputProp.get("RemoveExisting")){
                        inputProp.put("RemoveExisting",false);
                    }
                }
            }
            // When passwords are not to be saved, the layout is copied into a temp table (only if
            // the CSV had passwords) before the stored passwords are cleared.
            boolean savePassword = PasswordUtil.getSavePasswordValue();
            if(!savePassword){
                if(csvHasPwd){
                    String tempTableName = AddUserHandler.getInstance().createBulkUserLayoutTempTable(userCreationID);
                    AddUserHandler.getInstance().copyIntoBulkUserLayoutTempTable(userCreationID, null, tempTableName);
                }
                AddUserHandler.getInstance().clearPwdForBUM(userCreationID);
            }

            // Once this is set, updateUI buffers any further lines instead of writing them.
            modifyUserListener.isCompleted = true;
            // The audit data gathered for all rows is saved in one update at the end.
            CommonUtil.getPersistence().update(auditDataObj);
            if(auditObjectIdList.size()>0){
                triggerNotification(auditDataObj,auditObjectIdList,1,resultList,loginId,this.reportId,this.domainName,this.rb,modifyUserListener.resultAttributeList,objectOUList,null);
                triggerCustomAction(auditObjectIdList,1,loginId,this.reportId,this.domainName,this.rb,objectOUList);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one syslog entry for a folder. Each call starts a new list before adding the entry.
     */
    public void addSysLogProps(String domainName, String folderPath, Long cvcFolderId, Integer reportId, String message){
        try{
            this.sysLogPropList = new ArrayList<HashMap>();
            HashMap sysLogProp = new HashMap();
            sysLogProp.put("domainName",domainName);
            sysLogProp.put("folderPath",folderPath);
            sysLogProp.put("cvcFolderId",cvcFolderId);
            sysLogProp.put("reportId",reportId);
            sysLogProp.put("message",message);

            sysLogPropList.add(sysLogProp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * For each queued entry, fetches the folder's modification results and turns them into JSON.
     * The permission result, found by its localized label and a Hashtable value, becomes a nested
     * object keyed by localized error text, and every other result becomes a string. Each folder
     * is then forwarded to syslog. For example, two entries under one error code give "[ acct1,
     * Read, Allow ], [ acct2, Write, Deny ]", with the applies-to value placed before the type
     * when present.
     */
    public void formatAndSendSysLogProps(ArrayList<HashMap> sysProps){
        try{
            for(int i=0;i<sysProps.size();i++){
                JSONObject permForFolders = new JSONObject();
                HashMap hm = sysProps.get(i);
                String domainName = (String)hm.get("domainName");
                String folderPath = (String)hm.get("folderPath");
                Long cvcFolderId = (Long)hm.get("cvcFolderId");
                Integer reportId = (Integer)hm.get("reportId");
                String message = (String)hm.get("message");

                HashMap modificationResult = FileServerMgmtUtil.getModificationResults(cvcFolderId,rb,Boolean.TRUE);
                for(Object key : modificationResult.keySet()){
                    String propName = key.toString();
                    Object propValue = modificationResult.get(key);

                    if(propName.equalsIgnoreCase(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission")) && propValue instanceof Hashtable) {
                        JSONObject permJson = new JSONObject();
                        Hashtable<Long,ArrayList<Properties>> permission = (Hashtable)propValue;
                        for(Long errorCode : permission.keySet()){
                            String permDetail = "";
                            // Each error code becomes a localized text key in the nested object.
                            String errorString = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
                            for(Properties permProp : permission.get(errorCode)){
                                if(!permDetail.equals(""))
                                    permDetail +=  ", ";

                                // Escaped for the audit format and then de-escaped, so the syslog
                                // text holds the plain account name.
                                String account = CommonUtil.htmlEscapeForAuditReport((String) permProp.get("ACCOUNT_NAME"));
                                account = CommonUtil.htmlDeEscape(account);
                                String permissionStr = (String)permProp.get("PERMISSION");
                                String appliesTo = (String)permProp.get("APPLIES_TO");
                                String aceType = (String)permProp.get("ACE_TYPE");
                                permDetail += "[ "+account+", "+permissionStr+", ";
                                if(appliesTo != null)
                                    permDetail += appliesTo+", ";
                                permDetail += aceType +" ]";
                            }
                            permJson.put(errorString, permDetail);
                        }
                        permForFolders.put(propName,permJson);
                    } else{
                        // Every non-permission value is stored as a string.
                        permForFolders.put(propName, propValue.toString());
                    }
                }
                forwardSysLog(domainName,folderPath,cvcFolderId,reportId,message,permForFolders);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds a JSON message with localized keys: the CSV import action, the report's task name,
     * the folder, the domain, the permission details and the status. It then sends the message
     * through the log forwarder. Failures are only printed.
     */
    private void forwardSysLog(String domainName, String folderPath, Long cvcFolderId, Integer reportId, String message, JSONObject permissionDetails){
        try{
            JSONObject syslogMessage = new JSONObject();
            DataObject reportObj = CategoryHandler.getReportDetails(reportId);
            // The task name comes from the action linked to the report's ADSMReports row.
            Long reportActId = (Long)reportObj.getRow("ADSMReports").get("ACTION_ID");
            Properties actionDetails = HDTAuditUtil.getActionDetails(reportActId);
            String actionName = rb.getString((String)actionDetails.get("ACTION_NAME"));
            syslogMessage.put("ACTION",rb.getString("admp.mgmt.comp_mgmt.mgmtname.csv_import"));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"),actionName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"),folderPath);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"),domainName);
            syslogMessage.put(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.permissions_for_folders"),permissionDetails);

            // The troubleshooting link text is removed from the status so the syslog message
            // carries only the result text.
            if(message.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))){
                message = message.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"),"");
            }

            syslogMessage.put(rb.getString("admp.common.text.status"),message);
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
