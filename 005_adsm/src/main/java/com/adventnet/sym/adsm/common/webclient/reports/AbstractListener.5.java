package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DBQueue;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractListener implements NativeListener, ReportTask, RiskReportInterface {

    public static AdventNetResourceBundle rb = null;
    protected static Logger reportLogger = Logger.getLogger("ReportLogger");
    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    String className = AbstractListener.class.getName();
    protected Integer reportId = null;
    protected Long generationId = null;
    protected Long loginId = 1L;
    protected PrintWriter out = null;
    protected boolean isCompleted = true;
    protected boolean continueAction = true;
    protected StatusUpdater statusController = null;
    protected DBQueue queue = null;
    protected Long queueRegID = null;
    protected Long resultRegID = null;
    protected String baseTableName = null;
    public String domainName = null;
    protected String noOfObjectsMessage = "admp.reports.common.stat_msg.no_of_objects";
    protected boolean updateResult = true;
    protected String tableKey = "OBJECT_GUID";
    protected int[] mgmtIds = {1004, 1144, 1143, 1023, 1006, 1145, 1149};
    protected Long mgmtGenerationId = null;
    protected String mgmtResultTableName = null;
    protected HashMap<String, HashMap> guidVsPolicyStatusMap = new HashMap<>();
    protected ArrayList tableNames;
    public ADMPAuthObject authObject = null;

    /**
     * Worker thread that applies a management action to each selected row, records an audit entry
     * for every object, and streams per-object messages to the client. When finished it triggers
     * orchestration, notifications and custom actions for the objects that succeeded.
     */
    protected class ModifyAction extends Thread {

        private ArrayList list = null;
        ReportBean bean = null;
        private ArrayList attributeList = null;
        private ArrayList messageList = null;
        private int modifyCount = 0;
        private ADMPAuthObject authObject = null;
        private String hostId = "";
        private int[] mgmtIds = null;
        private Integer objectId = null;
        private Integer reportIdForNotification = null;

        public ModifyAction(String hostId, ADMPAuthObject authObject, ReportBean b, ArrayList list, ArrayList attrib, int[] mgmtIds) {
            this.bean = b;
            this.list = list;
            this.messageList = new ArrayList();
            this.attributeList = attrib;
            this.modifyCount = 0;
            this.hostId = hostId;
            this.authObject = authObject;
            this.mgmtIds = mgmtIds;
        }

        /**
         * Flushes messages that were queued while out was null, in their original order, ahead of
         * any new message.
         */
        private void updatePreviousList() {
            if (this.messageList.size() > 0) {
                for (int i = 0; i < this.messageList.size(); i++) {
                    out.write((String) messageList.get(i));
                    out.flush();
                }
                messageList.clear();
            }
        }

        /**
         * Every call counts as one processed object, whether it succeeded or failed. The guid and
         * the message are JavaScript-encoded before being embedded in the script string.
         */
        private void updateMessage(String guid, String message) {
            modifyCount++;
            String s = "<script>if(this.load) updateMessage('" + ADMPEncoder.encodeForJavaScript(guid) + "','" + ADMPEncoder.encodeForJavaScript(message) + "')</script>";
            String s1 = "<script>if(this.load) updateCount('" + modifyCount + "')</script>";
            reportLogger.log(Level.INFO, "To Be updated Message.. " + s + " and the count : " + s1);
            if (out != null) {
                updatePreviousList();
                out.write(s);
                out.flush();
                out.write(s1);
                out.flush();
            } else {
                this.messageList.add(s);
                this.messageList.add(s1);
            }
            ReportHandler.updateSIDMessage(mgmtResultTableName, mgmtGenerationId, guid, message);
        }

        public void run() {
            Long menuId = (Long) this.bean.get("menuId");
            AdmpInput admpInput = (AdmpInput) this.bean.get("mgmtActionInput");
            Hashtable tableProps = new Hashtable();
            tableProps.put("baseTableName", baseTableName);
            tableProps.put("resultTableName", mgmtResultTableName);
            tableProps.put("generationId", mgmtGenerationId);
            tableProps.put("resultHandling", "addOrUpdate");
            List actionIdList = null;
            try {
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, (Integer) this.bean.get("mgmtReportId"), auditDataObj, rb);
                DataObject obj = ReportHandler.getReportDetails((Integer) this.bean.get("mgmtReportId"));
                Row r = obj.getFirstRow("ADSMReports");
                String className = (String) r.get("CLASS_NAME");
                Class classToInvoke = Class.forName(className.trim());
                ModifyUserListener listener = (ModifyUserListener) classToInvoke.newInstance();
                // While updateResult is false the enclosing listener treats result updates as
                // paused. It is set back to true only on the normal exit path, so an exception
                // leaves it false.
                updateResult = false;
                Hashtable resultList = new Hashtable();
                ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                ArrayList<String> objectOUList = new ArrayList<String>();
                LinkedHashMap<String,String> guidOUName = new LinkedHashMap();
                // The loop stops early when continueAction is cleared, so only the rows processed
                // up to that point are audited and notified.
                for (int i = 0; (i < list.size() && continueAction); i++) {
                    statusController.setProgressTask(7);
                    Hashtable result = (Hashtable) list.get(i);
                    // mgmtIds[2] is the key of the domain-name value in each result row, and
                    // mgmtIds[0] is the key of the DN value.
                    reportLogger.log(Level.INFO, "domain id : " + mgmtIds[2] + " : domain name : " + result.get(mgmtIds[2]));
                    domainName = (String) result.get(mgmtIds[2]);
                    tableProps.put("domainName", domainName);
                    Properties customData = null;
                    Hashtable audit_info = new Hashtable();
                    String objectName = listener.getObjectName(result);
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectName, domainName, auditDataObj);
                    audit_info.put("object_id", object_id);
                    // The registration is repeated for every row because tableProps now carries
                    // the current row's domainName.
                    queue.registerForUpdation(baseTableName, generationId, tableProps);
                    reportLogger.log(Level.INFO, "The result Values is : " + result);
                    String guid = (String) result.get("OBJECT_GUID");
                    String dnValue = (String) result.get(mgmtIds[0]);
                    String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
                    if (!objectOUList.contains(ouName)) {
                        objectOUList.add(ouName);
                    }
                    String message = ReportMgmtHandler.mgmtAction(menuId, (ADMPAuthObject) this.authObject, result, attributeList, domainName, loginId, bean.getListener(), mgmtIds, audit_info, auditDataObj, rb, admpInput, guidVsPolicyStatusMap, customData);

                    StringBuilder auditMessage = new StringBuilder();
                    auditMessage.append(message);
                    Map<String, String> policyStatusMap = guidVsPolicyStatusMap.get(guid);
                    if (policyStatusMap != null) {
                        auditMessage.append(policyStatusMap.get("auditMessage"));
                    }
                    updateMessage(guid, message);
                    // Success is detected by a case-insensitive substring match against the
                    // localized "successfully updated" text. Only matching objects feed
                    // orchestration and notifications.
                    if (message.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successfully_updated").toLowerCase())) {
                        auditObjectIdList.add(object_id);
                        guidOUName.put(guid,ouName);
                    }
                    audit_info.put("error_msg", auditMessage.toString());

                    // The first row that supplies a notification object id or report id fixes that
                    // value for the whole run. When the first row supplies none, 1 is used.
                    if (objectId == null) {
                        objectId = (audit_info.get("objectIdForNotification") != null) ? ((Integer) audit_info.get("objectIdForNotification")) : 1; // defaults to 1 when no notification object id is given
                    }
                    if (reportIdForNotification == null) {
                        reportIdForNotification = (audit_info.get("reportIdForNotification") != null) ? ((Integer) audit_info.get("reportIdForNotification")) : 1; // defaults to 1 when no notification report id is given
                    }
                    // A later row that supplies actionIdList replaces the list from earlier rows.
                    if (audit_info.containsKey("actionIdList")) {
                        actionIdList = (List) audit_info.get("actionIdList");
                    }
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                }
                // The audit data is persisted only after the loop has finished, so an exception
                // while processing any row means no audit rows are written.
                completedAction();
                updateResult = true;
                this.messageList.clear();
                CommonUtil.getPersistence().update(auditDataObj);

                // Downstream triggers run only when at least one object was updated successfully.
                if (auditObjectIdList.size() > 0) {
                    sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + reportId + " :: 1014 ::" + reportId);
                    OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditDataObj, auditObjectIdList,guidOUName, objectId, resultList, loginId, reportId, domainName, rb);
                    orchestrationTrigger.start();
                    MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                    // The notification overload is chosen according to whether any row reported an
                    // actionIdList.
                    if (actionIdList != null) {
                        notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, resultList, loginId, reportIdForNotification, actionIdList, domainName, rb, null, null, objectOUList,null);
                    } else {
                        notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, resultList, loginId, reportIdForNotification, domainName, rb, null, objectOUList);
                    }
                    /*Trigger Custom Actions*/
                    CustomActionTrigger customActionTrigger = new CustomActionTrigger(auditObjectIdList, objectId, null, loginId, reportIdForNotification, domainName, rb, objectOUList);
                    customActionTrigger.start();
                }

            } catch (Exception ex) {                
                ex.printStackTrace();
            }
        }
    }
    /**
     * Background cleanup of temporary result tables for risk-assessment generations. It drops each
     * table and then clears its TABLENAME in ADSMObjectGenerationDetails.
     */
    public class CleanUpResultTempTable extends Thread {
         public void run(){
             try {
                 String tableName = "ADSMObjectGenerationDetails";
                 String colName = "TABLENAME";
                // The criteria select rows with a non-null TABLENAME that matches the "RDH_"
                // pattern and whose generation type is risk assessment.
                Criteria criteria = new Criteria(Column.getColumn(tableName, colName), null, 1);
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, colName), "RDH_", 10));
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_TYPE"), ReportHandler.RISK_ASSESSMENT_GENERATION, 1));
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                query.addSelectColumn(Column.getColumn(tableName, "*"));
                // Sorting by CREATION_TIME descending means that, when more rows match than the
                // range allows, the newest entries are the ones cleaned.
                query.addSortColumn(new SortColumn(tableName,"CREATION_TIME", Boolean.FALSE));
                query.setCriteria(criteria);
                query.setRange(new Range(1000, 0));
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                // The whole table is loaded so that each cleared row can be written back in a
                // single update at the end.
                DataObject updateDataObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
                Iterator itr = dataObj.getRows(tableName);
                while(itr.hasNext()) {
                    Row r = (Row)itr.next();
                    // A failed drop is only logged. TABLENAME is cleared regardless, so the entry
                    // is never retried.
                    try {
                        QueueUtil.dropTempTable((String)r.get(colName));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    r.set("TABLENAME", null);
                    updateDataObj.updateRow(r);
                }
                CommonUtil.getPersistence().update(updateDataObj);
            } catch(Exception e) {
                e.printStackTrace();
            }
    }

}
/**
 * Starts an asynchronous management action over the rows of the management result table. Only one
 * action runs at a time: when isCompleted is false the call returns without doing anything, after
 * the domain/OU lookup has already been done and stored in params.
 */
public void mgmtAction(HttpServletRequest request, Hashtable params) {
        HttpSession session = request.getSession();
        this.loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String hostId = request.getRemoteHost();
        try {
            Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
            Hashtable dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");
            params.put("dnDomainNameMap", dnDomainNameMap);
            // The isCompleted guard is an unsynchronized check-then-set, so two requests arriving
            // together can both pass it.
            if (!isCompleted) {
                return;
            }
            // These flags are set before the worker thread starts, so the progress and stop state
            // reflect this run from the outset. continueAction is reset to true so that a stop
            // request from an earlier run does not end this one.
            isCompleted = false;
            continueAction = true;
            this.statusController.setIsCompleted(false);
            Integer mgmtReportId = (Integer) params.get("mgmtReportId");
            DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
            Row r = obj.getFirstRow("ADSMReports");
            this.mgmtResultTableName = (String) r.get("RESULT_TABLE_NAME");

            ArrayList list = null;
            Properties p = new Properties();
            p.put("TABLE_NAME", mgmtResultTableName);
            p.put("ATTRIB_COLUMN_NAME", "OBJECT_GUID");
            ArrayList attributeList = getModifiedColumns(mgmtReportId);

            // Throws NumberFormatException when menuId is missing or not numeric. That exception
            // is caught below, after isCompleted has already been set to false.
            Long menuId = Long.parseLong(request.getParameter("menuId"));
            ArrayList objectIds = getObjIdList();
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(mgmtResultTableName);
            // For menu ids below 22, SID_STRING from the base table is added to the attributes
            // read for each row, using mgmtIds[1] as the attribute id.
            if (menuId < 22) {
                Properties sidProps = new Properties();
                sidProps.put("ATTRIB_ID", this.mgmtIds[1]);
                sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
                sidProps.put("TABLE_NAME", baseTableName);
                sidProps.put("RELATIONAL_TYPE", new Integer(0));
                attributeList.add(sidProps);
            }
            Criteria crit = null;
            Criteria resultTableCriteria = null;
            Criteria columnSearchCriteria = null;
            Hashtable multipleValuesSids = new Hashtable();
            ArrayList tableName = new ArrayList();
            tableName = (ArrayList) params.get("tableNames");
            String isMemberOfOrMembers = "";
            JSONObject dbFilterDetails = null;
            if(params.get("dbFilterDetails") != null) {
                dbFilterDetails = (JSONObject)params.get("dbFilterDetails");
            }
            // The filters array is read only when dbFilterDetails was supplied; otherwise no
            // DB-level filter is applied.
            JSONArray dbFilters = dbFilterDetails == null ? null : (JSONArray)dbFilterDetails.getJSONArray("filters");
            Criteria dbFilterCriteria = null;
            HashMap memberBasedCriteriaMap = new HashMap();
            if(dbFilters != null && !dbFilters.isEmpty()) {
                //Get Db level filter criteria
                HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableName, rb);
                dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                isMemberOfOrMembers = (String) dbCriteriaMap.get("isMemberOfOrMembers");
                // crit is always null at this point, so this branch simply takes dbFilterCriteria
                // as the count criteria.
                if(crit != null) {
                    if(dbFilterCriteria != null) {
                        crit = crit.and(dbFilterCriteria);
                    }
                } else {
                    crit = dbFilterCriteria;
                }
                memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
                memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
            }
            // Passing -1, -1 as the range fetches every matching row, not one page, so the whole
            // selection is handed to the worker thread in memory.
            list = ReportResultUtil.getRows(this, mgmtGenerationId, mgmtResultTableName, attributeList, p, true, -1, -1, multipleValuesSids, resultTableCriteria, columnSearchCriteria, dbFilterCriteria, tableName, tableKey, new ArrayList<String>(), null, "", false, false,null, isMemberOfOrMembers, memberBasedCriteriaMap, "default");
            ArrayList tableNames = new ArrayList();
            ReportHandler.getSIDReportCount(mgmtGenerationId, tableNames, crit, mgmtResultTableName);

            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // The work runs on a separate thread so that the request can return while progress is
            // streamed through out.
            NewModifyAction action = new NewModifyAction(hostId, authObject, params, list, getReportAttributeList(), this.mgmtIds, mgmtReportId);
            action.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCountDisplayMessage() {
        return noOfObjectsMessage;
    }

    public Long searchGroup(HttpServletRequest request, String domainName, String searchString, Long loginId) {
        return 0L;
    }

    public void manageGroup(Long loginId, String hostId, ADMPAuthObject authObj, String[] objectGuids,
            String[] domainNamingContext, FcExecuteFormBean object, String moduleName, String authTokenUsed) {}
}
