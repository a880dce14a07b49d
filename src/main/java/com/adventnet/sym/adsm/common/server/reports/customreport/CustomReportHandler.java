/*
 * Stores, edits, reads back and lists custom report definitions, along with their report
 * sub-categories, their sharing with technicians and the AD search defaults, all through static
 * methods over persistence tables. A create or an update stages the report row, its action row and
 * every child row from addCustomReportInputs into one DataObject, then writes it with a single add
 * or update; getReportDetails rebuilds the editor JSON from the same tables. Report and
 * sub-category create, update and delete, and the search-default update, hold the
 * CustomReportHandler.class lock, because new ids come from current maxima and old rows are
 * replaced. Listing methods build option trees for the editor, the scheduler and automation, and
 * getSharedReportsCriteria narrows them to the reports a login may see. Most methods catch their
 * own exceptions and fall back to an error status, an empty result or nothing.
 */
package com.adventnet.sym.adsm.common.server.reports.customreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static. The only static data read at runtime is CUSTOMREPORT_REPORT_IDS_LIST;
 * beyond that, methods coordinate through the database tables and through the monitor of
 * CustomReportHandler.class, which the write paths synchronize on.
 */
public class CustomReportHandler {

    private static volatile CustomReportHandler instance = null;

    private static Logger reportLogger = Logger.getLogger(CustomReportHandler.class.getName());
    /**
     * Built-in report ids allowed as sources in getReportJSONList; order is irrelevant since only
     * contains() is used.
     */
    private static final Integer[] CUSTOMREPORT_REPORT_IDS = new Integer[] {701, 27, 28, 4, 34, 30, 29, 2, 17, 204, 217, 203, 208, 209, 202, 601, 705, 706, 702, 703, 12, 13, 31, 32, 6, 7, 37, 25, 26, 111, 113, 902, 904, 905, 211, 207, 503, 506, 428, 423, 405, 106, 101, 102, 205, 414, 415, 410, 411, 504, 505, 426, 427, 404, 413, 430, 425, 429, 403, 424, 420, 421, 214, 41, 103, 16, 107, 39, 42, 212, 21, 112, 903, 20, 5};
    /**
     * Built once from CUSTOMREPORT_REPORT_IDS when the class loads. getReportJSONList calls
     * contains() with an Integer taken from getInt, so matching is by numeric value. A built-in
     * report whose id is not listed here is removed from the lists that method returns.
     */
    public static final ArrayList<Integer> CUSTOMREPORT_REPORT_IDS_LIST = new ArrayList<Integer>(Arrays.asList(CUSTOMREPORT_REPORT_IDS));
    
    /**
     * Creates a custom report: a menu action under the chosen sub-category, the report row and all
     * its inputs. Returns a JSON object with status_message and, on success, reportId. Errors
     * never propagate; they become a localized status message.
     */
    public static JSONObject addCustomReportDetails(Long loginId, JSONObject reportData, AdventNetResourceBundle rb, JSONObject rfConfigData) {
        // Returned in every case. After an exception, status_message holds the localized creation
        // error instead of Success.
        JSONObject resultParams = new JSONObject();
        String status="Success";
        try {
            resultParams.put("status_message", status);
            
            synchronized (CustomReportHandler.class) {
                // A new, empty DataObject collects the action row, the report row and the staged
                // child rows. Nothing reaches the database until the add() that follows a
                // successful addCustomReportInputs.
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                // String.valueOf before parseLong accepts the id whether the JSON holds it as a
                // number or as a numeric string, for example 20003 or "20003". A missing key makes
                // get throw, and the outer catch then returns the localized creation error.
                Long subCategoryId = Long.parseLong(String.valueOf(reportData.get("subCategoryId")));
                // The next action id and report id are derived from the current maxima, so this
                // block and the insert below must stay inside the class lock; two concurrent
                // creates outside it could pick the same ids.
                Long actionId = CustomReportUtil.getMaxCustomReportActionId(false)+1;
                // getSubCategoryActionId maps the chosen sub-category to an action id. That id
                // becomes the PARENT_ID of the new action row, which places the report's action
                // beneath the sub-category's action in the action tree.
                Long parentId = CustomReportUtil.getSubCategoryActionId(subCategoryId);
                Row r = new Row("ADMPActionDetails");
                r.set("ACTION_ID", actionId);
                // The cast requires reportName to be a JSON string. Any other value type throws
                // ClassCastException, which the outer catch turns into the creation error. The
                // same name is written to the ADSMReports row below.
                r.set("ACTION_NAME", (String) reportData.get("reportName"));
                r.set("PARENT_ID", parentId);
                // PRIORITY is the action id narrowed to int. A newer action, which has a larger
                // id, therefore sorts after older ones under the same parent.
                r.set("PRIORITY", actionId.intValue());
                dataObj.addRow(r);
                // Custom report ids start above 20000 so they never collide with built-in report
                // ids. Example: with no custom report yet the max is below 20000 and the first id
                // becomes 20001; with a max of 20005 the next is 20006.
                Integer reportId=CustomReportUtil.getMaxCustomReportId().intValue()+1;
                if(reportId < 20000)
                    reportId = 20001;
                // The report URL embeds the new id, e.g. reportId 20001 gives a URL ending in
                // "?reportId=20001".
                String url = "/Report.do?selectedTab=reports&methodToCall=report&init=true#/reports/customreport?reportId="+Integer.toString(reportId);
                r= new Row("ADSMReports");
                // REPORT_ID and URL_REPORT_ID carry the same new id that is embedded in the URL
                // string, so all three values agree for every custom report created here.
                r.set("REPORT_ID", reportId);
                r.set("URL_REPORT_ID", reportId);
                r.set("SUB_CATEGORY_ID", subCategoryId);
                r.set("REPORT_NAME", (String) reportData.get("reportName"));
                // description must be present. get throws on a missing key, and a JSON null fails
                // the String cast; in either case the create returns the error message and nothing
                // is written.
                r.set("DESCRIPTION", (String) reportData.get("description"));
                // PRIORITY reuses the report id, so custom reports sort in creation order.
                r.set("PRIORITY",reportId);
                // ACTION_ID links this report row to the action row staged above.
                // deleteCustomReportDetails later follows this link to remove the action together
                // with the report.
                r.set("ACTION_ID",actionId);
                r.set("URL", url);
                // Every custom report shares the same report file, listener class and result
                // table; only the stored child rows distinguish one custom report from another.
                r.set("REPORT_FILE_NAME","showAllUsersReport.xml");
                r.set("CLASS_NAME", "com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportListener");
                r.set("TILE_NAME", "");
                r.set("BASE_TABLE_NAME", "");
                r.set("RESULT_TABLE_NAME", "ADSMCustomReportResult");
                dataObj.addRow(r);
                
                // Child rows are staged into the same DataObject, so the action row, the report
                // row and all inputs are persisted in one add() call or not at all.
                status = addCustomReportInputs(loginId, dataObj, reportData, reportId, false, rb, rfConfigData);
                // addCustomReportInputs returns either Success or a localized error text. Any
                // other value skips add(), so the staged action and report rows are discarded, and
                // the error text becomes the status put below.
                if (status.equalsIgnoreCase("Success")) {
                    CommonUtil.getPersistence().add(dataObj);
                    // The new id is placed in the result only after add() has returned. A caller
                    // that finds reportId in the result can therefore rely on the report row
                    // having been written.
                    resultParams.put("reportId", reportId);
                    // The audit row is written only after a successful add, and in its own
                    // persistence call.
                    updateAuditDetails(reportId, loginId, false);
                }
            }
            // status_message is first set to "Success" and then overwritten here with whatever
            // addCustomReportInputs returned; reportId is present in the result only on success.
            resultParams.put("status_message", status);
        } catch (Exception e) {
            e.printStackTrace();
            try{
                // Only failures outside addCustomReportInputs reach this catch, such as a bad
                // subCategoryId, a non-string reportName or a failing add(). Failures inside that
                // method arrive as its returned message instead and do not pass through here.
                resultParams.put("status_message",rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_creating_custom_report"));
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resultParams;
    }    
    
     /**
      * Rewrites an existing custom report in place: renames its action, moves it to the given
      * sub-category and replaces all child rows. An unknown reportId leaves the data untouched and
      * still returns "Success".
      */
     public static String updateCustomReportDetails(Long loginId, JSONObject reportData, AdventNetResourceBundle rb, JSONObject rfConfigData){
        String status = "Success";
        try{
            synchronized (CustomReportHandler.class) {
            // The id is read inside the lock. A missing or non-numeric reportId throws, and the
            // method returns the localized update error without touching any row.
            Integer reportId = Integer.parseInt(String.valueOf(reportData.get("reportId")));
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
            // Selecting every column of both joined tables loads the full report row and the full
            // action row. Both rows are modified below and written back in the same update() call.
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The inner join means a report whose action row is missing is treated like an unknown
            // report and nothing is updated.
            query.addJoin(new Join(Table.getTable("ADSMReports"), Table.getTable("ADMPActionDetails"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            // The same DataObject later receives the child rows staged by addCustomReportInputs.
            // The renamed action, the edited report row and the new children therefore go out in
            // one update() call.
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                // Only the first action row is renamed and moved; the join follows the report's
                // single ACTION_ID.
                Row r = dataObj.getFirstRow("ADMPActionDetails");
                Long subCategoryId = Long.parseLong(String.valueOf(reportData.get("subCategoryId")));
                // The parent is looked up again from the requested sub-category. Moving a report
                // to another sub-category therefore also moves its action under that
                // sub-category's action.
                Long parentId = CustomReportUtil.getSubCategoryActionId(subCategoryId);
                r.set("ACTION_NAME", (String) reportData.get("reportName"));
                r.set("PARENT_ID", parentId);
                // updateRow only records the change in the DataObject. Nothing is written until
                // update() runs below, and only if the inputs were staged successfully.
                dataObj.updateRow(r);
                
                r = dataObj.getFirstRow("ADSMReports");
                // Only the sub-category, name and description change. REPORT_ID, URL, ACTION_ID
                // and PRIORITY keep the values set when the report was created.
                r.set("SUB_CATEGORY_ID", subCategoryId);
                r.set("REPORT_NAME", (String) reportData.get("reportName"));
                r.set("DESCRIPTION", (String) reportData.get("description"));
                dataObj.updateRow(r);
                
                // With isUpdate true, addCustomReportInputs does three extra things: it deletes
                // the old child rows once the new ones are staged, it stores an LDAP processing
                // level of -1 as 1, and it removes view-column rows for dropped columns.
                status = addCustomReportInputs(loginId, dataObj, reportData, reportId, true, rb, rfConfigData);
                if (status.equalsIgnoreCase("Success")) {
                    CommonUtil.getPersistence().update(dataObj);
                    // Runs only after the update has succeeded. It sets the modified fields of the
                    // existing audit row and leaves the created fields alone.
                    updateAuditDetails(reportId, loginId, true);
                    // Generation details for the report are cleared after a successful update,
                    // since they describe the previous definition.
                    CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                }
            }
            }
        }catch(Exception e){
            e.printStackTrace();
            // Any exception inside the lock replaces the status with the localized update error,
            // including one from update() or from the generation-details delete.
            status = rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_updating_custom_report");
        }
        return status;     
     }
    
    /**
     * Stages all child rows of a custom report (domains, OUs, LDAP criteria, object types, LDAP
     * and DB filters, columns, menu actions and report-filter configs) into dataObj without
     * persisting it; the caller persists only when "Success" is returned. Any exception is turned
     * into the localized "error updating" message, even when this is called from a create.
     */
    public static String addCustomReportInputs(Long loginId, DataObject dataObj, JSONObject reportData, Integer reportId, boolean isUpdate, AdventNetResourceBundle rb, JSONObject rfConfigData){
        // Stays Success unless an exception occurs. Both callers compare it to Success to decide
        // whether to persist the staged rows.
        String status = "Success";
        try{
            Row r = null;
            // All four domain keys must exist, because getJSONObject and getJSONArray throw on a
            // missing key. The catch below turns that into the error status, so an incomplete
            // domain block aborts the whole save.
            JSONObject domainData = reportData.getJSONObject("domains");
            JSONArray domains = domainData.getJSONArray("selectedDomains");
            JSONObject domainVsOUList = domainData.getJSONObject("domainVsOUList");
            JSONObject domainVsExcludeOUList = domainData.getJSONObject("domainVsExcludeOUList");
            JSONObject domainVsExcludeChildOU = domainData.getJSONObject("domainVsExcludeChildOU");
            // Each selected domain produces one mapping row plus one row per included OU and per
            // excluded OU; an empty selectedDomains array stores no domain scope at all.
            for (int i = 0; i < domains.length(); i++) {
                // A new mapping row for each domain. r is reused for every table in this method,
                // so its value is meaningful only right after it is assigned.
                r = new Row("ADSMCRDomainMapping");
                
                String domainName = domains.getString(i);
                String domainDNName = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
                // The per-domain maps in the request are keyed by the domain's default naming
                // context, not by the domain name, so the name is translated through
                // DomainInfoCache first. A domain missing from the cache, or a map without that
                // key, throws and the whole call reports failure.
                boolean isExcludeChildOU= (boolean) domainVsExcludeChildOU.get(domainDNName);
                JSONArray ouList = domainVsOUList.getJSONArray(domainDNName);
                JSONArray excludeOuList = domainVsExcludeOUList.getJSONArray(domainDNName);
                
                r.set("REPORT_ID", reportId);
                r.set("DOMAIN_NAME", domainName);
                // The cast before this line requires a JSON boolean in domainVsExcludeChildOU. A
                // string such as "true" fails the cast and aborts the save with the error status.
                r.set("IS_EXCLUDE_CHILD_OU", isExcludeChildOU);
                dataObj.addRow(r);
                
                // fillGeneratedValues is called right after addRow so the generated
                // CR_DOMAIN_MAPPING_ID is on the row before the OU and exclude-OU child rows below
                // refer to it. Moving this call after the inner loops would give those rows a null
                // parent id.
                DataAccess.fillGeneratedValues(dataObj);
                Long crDomainId = (Long) r.get("CR_DOMAIN_MAPPING_ID");
                
                // Only ouDN is stored for each included OU. Any display path or name sent by the
                // editor is dropped, and getReportDetails rebuilds both from the directory when
                // the report is opened again.
                for (int j = 0; j < ouList.length(); j++) {
                    JSONObject ouProp = ouList.getJSONObject(j);
                    Row ouRow = new Row("ADSMCROUMapping");
                    ouRow.set("CR_DOMAIN_MAPPING_ID", crDomainId);
                    ouRow.set("OU_NAME", ouProp.getString("ouDN"));
                    dataObj.addRow(ouRow);
                }
                
                // Excluded OUs are stored the same way as included ones, but in
                // ADSMCRExcludeOUMapping, under the same generated CR_DOMAIN_MAPPING_ID.
                for (int j = 0; j < excludeOuList.length(); j++) {
                    JSONObject ouProp = excludeOuList.getJSONObject(j);
                    Row ouRow = new Row("ADSMCRExcludeOUMapping");
                    ouRow.set("CR_DOMAIN_MAPPING_ID", crDomainId);
                    ouRow.set("OU_NAME", ouProp.getString("ouDN"));
                    dataObj.addRow(ouRow);
                }
            }
            // ldapQueries maps an object id to an LDAP search string. The key is required, but an
            // empty object stores no criteria rows.
            JSONObject ldapQueries = reportData.getJSONObject("ldapQueries");
            // Object ids arrive as JSON keys, so they are strings here and are parsed to Integer
            // before storing; a non-numeric key throws and fails the whole save.
            Iterator objectIds = ldapQueries.keys();
            // JSONObject keeps no key order, so criteria rows are staged in no particular order.
            // getReportDetails rebuilds the map by object id and does not depend on that order.
            while (objectIds.hasNext()) {
                String objectId = (String) objectIds.next();
                r= new Row("ADSMCRCriteria");
                r.set("REPORT_ID", reportId);
                r.set("OBJECT_ID", Integer.parseInt(objectId));
                // getString requires each query value to be a string; the value is stored as
                // received.
                r.set("SEARCH_STRING", ldapQueries.getString(objectId));
                dataObj.addRow(r);
            }
            // Each entry is an object type id. getInt also accepts a numeric string such as "2".
            // The key is required even when the list is empty.
            JSONArray selectObejctTypes = reportData.getJSONArray("selectObjectTypes");
            // Collects the column ids stored for all selected object types together. On update it
            // becomes the NOT_IN list that decides which ADSMViewReports rows survive.
            ArrayList selectedColums = new ArrayList();
            for (int i = 0;i < selectObejctTypes.length();i++) {
                Integer objectId = selectObejctTypes.getInt(i);
                r= new Row("ADSMCRObjectMapping");
                r.set("REPORT_ID", reportId);
                r.set("OBJECT_ID", objectId);
                dataObj.addRow(r);

                // Same pattern as the domain rows: the generated CR_OBJECT_MAPPING_ID must be
                // filled in before any filter, column, menu-action or report-mapping row below
                // points at it.
                DataAccess.fillGeneratedValues(dataObj);
                Long crObjectId = (Long) r.get("CR_OBJECT_MAPPING_ID");
                
                // The filter, column, menu-action and report-config arrays are re-read and scanned
                // in full for every selected object type; only entries whose objectId matches the
                // current type are written, so entries for types that are not selected are
                // dropped.
                JSONArray ldapFilterDetails  = reportData.getJSONArray("ldapFilterDetails");
                for (int k = 0; k < ldapFilterDetails.length(); k++) {
                    JSONObject filterProp = ldapFilterDetails.getJSONObject(k);
                    // getInt throws when an entry has no objectId, and that aborts the whole save,
                    // even for entries that would not have matched the current type.
                    Integer filterObjId = filterProp.getInt("objectId");
                    if (objectId.equals(filterObjId)) {
                        JSONArray filters = filterProp.getJSONArray("filters");
                        for (int j = 0; j < filters.length(); j++) {
                            JSONObject filter = filters.getJSONObject(j);
                            r= new Row("ADSMCRFilterDetails");
                            Integer attribId = filter.getInt("attribId");
                            // An attribId of 0 is skipped. getColumnFilterInputs offers an "All"
                            // choice with value 0, so a filter left on that choice produces no
                            // row.
                            if (!attribId.equals(0)) {
                                r.set("CR_OBJECT_MAPPING_ID", crObjectId);
                                r.set("COLUMN_ID", attribId);
                                // matchCriteriaId, processingLevel and processMatchCriteria are
                                // all required for each filter with a non-zero attribId. A missing
                                // key throws, and the save fails.
                                r.set("MATCH_CRITERIA_ID", filter.getInt("matchCriteriaId"));
                                // PROCESSING_ORDER is the 1-based position within this object's
                                // filter list as sent, so reordering filters in the request
                                // changes the stored order.
                                r.set("PROCESSING_ORDER", j+1);
                                Integer processingLevel = filter.getInt("processingLevel");
                                // On update a processingLevel of -1 is stored as 1. A null level
                                // is also replaced by 1 on both create and update.
                                if(isUpdate && processingLevel == -1 || processingLevel == null) {
                                    processingLevel = 1;
                                }
                                r.set("PROCESSING_LEVEL", processingLevel);
                                // The combining operator is stored for every filter, including the
                                // first in the list. getReportDetails later returns the first
                                // filter's operator as empty.
                                r.set("PROCESS_MATCH_CRITERIA", filter.getString("processMatchCriteria"));
                                dataObj.addRow(r);

                                // FILTER_DETAILS_ID is needed by the input rows added just after,
                                // so it is generated per filter rather than once at the end.
                                DataAccess.fillGeneratedValues(dataObj);
                                Long filterId = (Long) r.get("FILTER_DETAILS_ID");
                                
                                // The table and key names given to addRow below are the same four
                                // that getReportDetails passes to
                                // ColumnFilterHandler.getCfInputList. Inputs written here are
                                // therefore read back by that call.
                                ArrayList<AdmpInput> admpInputList = CustomReportUtil.getFilterInputList(filter);
                                for (int index = 0;index < admpInputList.size();index++){
                                    AdmpInput admpInput = admpInputList.get(index);
                                    Row admpInputRow = new Row("ADSMCRFilterInputDetails");
                                    admpInputRow.set("FILTER_DETAILS_ID", filterId);
                                    admpInput.addRow(admpInputRow, dataObj, "ADSMCRFilterMultipleInputs", "FILTER_SINGLE_INPUT_ID");
                                }
                            }
                        }
                    }
                }
                
                // DB filters use the same ADSMCRFilterDetails table as LDAP filters; they differ
                // in FILTER_TYPE and in the extra FILTER_LEVEL. A missing dbFilterDetails key
                // fails the save even when no DB filter is wanted.
                JSONArray dbFilterDetails  = reportData.getJSONArray("dbFilterDetails");
                for (int k = 0; k < dbFilterDetails.length(); k++) {
                    JSONObject filterProp = dbFilterDetails.getJSONObject(k);
                    Integer filterObjId = filterProp.getInt("objectId");
                    if (objectId.equals(filterObjId)) {
                        JSONArray filters = filterProp.getJSONArray("filters");
                        for (int j = 0; j < filters.length(); j++) {
                            JSONObject filter = filters.getJSONObject(j);
                            r= new Row("ADSMCRFilterDetails");
                            Integer attribId = filter.getInt("attribId");
                            if (!attribId.equals(0)) {
                                r.set("CR_OBJECT_MAPPING_ID", crObjectId);
                                r.set("COLUMN_ID", attribId);
                                r.set("MATCH_CRITERIA_ID", filter.getInt("matchCriteriaId"));
                                r.set("PROCESSING_ORDER", j+1);
                                Integer processingLevel = filter.getInt("processingLevel");
                                // DB filters only replace a null level; unlike the LDAP branch, a
                                // -1 level is stored as sent.
                                if(processingLevel == null) {
                                    processingLevel = 1;
                                }
                                r.set("PROCESSING_LEVEL", processingLevel);
                                r.set("PROCESS_MATCH_CRITERIA", filter.getString("processMatchCriteria"));
                                // FILTER_TYPE is set to "DB" only here; LDAP filter rows leave it
                                // unset. getReportDetails reads this column back to split filters
                                // into the LDAP and DB lists.
                                r.set("FILTER_TYPE", "DB");
                                // filterLevel is required for DB filters only. LDAP filter rows
                                // leave FILTER_LEVEL unset, and getReportDetails passes whatever
                                // it reads, possibly null, into ColumnFilter.
                                r.set("FILTER_LEVEL", filter.getInt("filterLevel"));
                                dataObj.addRow(r);

                                DataAccess.fillGeneratedValues(dataObj);
                                Long filterId = (Long) r.get("FILTER_DETAILS_ID");
                                
                                // The inputs are staged the same way as in the LDAP branch, under
                                // the generated id of this DB filter row.
                                ArrayList<AdmpInput> admpInputList = CustomReportUtil.getFilterInputList(filter);
                                for (int index = 0;index < admpInputList.size();index++){
                                    AdmpInput admpInput = admpInputList.get(index);
                                    Row admpInputRow = new Row("ADSMCRFilterInputDetails");
                                    admpInputRow.set("FILTER_DETAILS_ID", filterId);
                                    admpInput.addRow(admpInputRow, dataObj, "ADSMCRFilterMultipleInputs", "FILTER_SINGLE_INPUT_ID");
                                }
                            }
                        }
                    }
                }

                // Each entry lists attribute ids for one object type. Entries whose objectId is
                // not among the selected types never match below and store nothing.
                JSONArray selectedCols = reportData.getJSONArray("selectedCols");
                for (int k = 0; k < selectedCols.length(); k++) {
                    JSONObject colProp = selectedCols.getJSONObject(k);
                    Integer colsObjId = colProp.getInt("objectId");
                    
                    if (objectId.equals(colsObjId)) {
                        JSONArray cols = colProp.getJSONArray("cols");
                        for (int j = 0; j < cols.length(); j++) {
                            // Example: cols [1001, 1047, 1003] stores two mapping rows, for 1001
                            // and 1003, and both ids go into selectedColums.
                            int colId = cols.getInt(j);
                            // Attribute 1047 is never stored as a selected column, even when the
                            // client sends it, and it is also kept out of selectedColums, so its
                            // view-column rows fall under the NOT_IN delete on update.
                            if (colId != 1047) {
                                r= new Row("ADSMCRColumnMapping");
                                r.set("CR_OBJECT_MAPPING_ID", crObjectId);
                                r.set("ATTRIB_ID", colId);
                                dataObj.addRow(r);
                                selectedColums.add(colId);
                            }
                        }
                    }
                }

                // menuActionsLists is required even when no action is chosen. Only entries flagged
                // IS_CHECKED produce ADSMCRMgmtActionMapping rows.
                JSONArray menuActionsLists = reportData.getJSONArray("menuActionsLists");
                for (int index = 0; index < menuActionsLists.length(); index++) {
                    JSONObject actionProp = menuActionsLists.getJSONObject(index);
                    Integer actionMenuObjectId = actionProp.getInt("objectId");
                    if(objectId.equals(actionMenuObjectId)) {
                        JSONArray menuActions = actionProp.getJSONArray("actions");
                        for(int j = 0; j < menuActions.length(); j++) {
                            JSONObject jsonObj = menuActions.getJSONObject(j);
                            // getBoolean also accepts the strings "true" and "false". It throws
                            // for other values or a missing IS_CHECKED, and that fails the save.
                            if(jsonObj.getBoolean("IS_CHECKED")) {
                                r= new Row("ADSMCRMgmtActionMapping");
                                r.set("CR_OBJECT_MAPPING_ID", crObjectId);
                                // MENU_ID is stored as received, without conversion;
                                // getReportDetails later reads it back as a Long.
                                r.set("MENU_ID",jsonObj.get("MENU_ID"));
                                dataObj.addRow(r);
                            }
                        }
                    }
                }
                
                // Read from the separate rfConfigData argument, not from reportData. A null
                // argument or a missing reportDataList key throws and fails the save.
                JSONArray reportDataList = rfConfigData.getJSONArray("reportDataList");
                for (int j = 0; j < reportDataList.length(); j++) {
                    JSONObject rfConfigProp = reportDataList.getJSONObject(j);
                    Integer rfObjectId = rfConfigProp.getInt("objectId");
                    if (objectId.equals(rfObjectId)) {
                        String rfConfigStr = rfConfigProp.getJSONObject("rfConfig").toString();
                        ReportFilterConfig rfConfig=null;
                        // An empty rfConfig object, serialised as "{}", means no report filter was
                        // configured; a default ReportFilterConfig is used, and a mapping row is
                        // still written for it.
                        if(rfConfigStr != null && !rfConfigStr.equals("{}")) {
                            rfConfig = new ReportFilterConfig(rfConfigStr);
                            // init is called only for a parsed config. The default-constructor
                            // path below skips it.
                            rfConfig.init();
                        } else {
                            rfConfig = new ReportFilterConfig();
                        }
                        
                        r = new Row("ADSMCRReportMapping");
                        // REPORT_ID here is the id held by the filter config, not this custom
                        // report's own id. getReportDetails passes it back to initForCustomReport
                        // together with the generated mapping id.
                        r.set("REPORT_ID", rfConfig.getReportId());
                        r.set("CR_OBJECT_MAPPING_ID", crObjectId);
                        dataObj.addRow(r);
                        // REPORT_MAPPING_ID must be generated before the input-value rows that
                        // reference it are added.
                        DataAccess.fillGeneratedValues(dataObj);
                        Long reportMappingId = (Long) r.get("REPORT_MAPPING_ID");
          
                        // Each input becomes one ADSMCRReportInputVals row holding its name, value
                        // and multiple flag, linked to the mapping row staged above.
                        ArrayList<AdmpInput> inputList = rfConfig.getInputList();
                        for (AdmpInput admpInput : inputList) {
                            r = new Row("ADSMCRReportInputVals");
                            r.set("REPORT_MAPPING_ID", reportMappingId);
                            r.set("PROPERTY", admpInput.getName());
                            r.set("VALUE", admpInput.getValue());
                            // The same flag decides, just below, whether option rows are written
                            // for this input.
                            r.set("IS_MULTIPLE", admpInput.getIsMultiple());
                            dataObj.addRow(r);
                            // INPUT_ID is generated per input so its multi-value rows can
                            // reference it.
                            DataAccess.fillGeneratedValues(dataObj);
                            Long inputID = (Long) r.get("INPUT_ID");
                            if (admpInput.getIsMultiple()) {
                                ArrayList<FcOption> multipleInputList = admpInput.getMultipleInput();
                                // Each option keeps both its label and its value, stored as
                                // CLIENT_VALUE and SERVER_VALUE under the input's generated
                                // INPUT_ID.
                                for (FcOption fcOption: multipleInputList) {
                                    r = new Row("ADSMCRReportInputMultiVals");
                                    r.set("INPUT_ID",inputID);
                                    r.set("CLIENT_VALUE",fcOption.getLabel());
                                    r.set("SERVER_VALUE",fcOption.getValue());
                                    dataObj.addRow(r);
                                    DataAccess.fillGeneratedValues(dataObj);
                                }
                            }
                        }
                    }
                }
            }
            // The old child rows are deleted by report id only after every new row has been staged
            // in dataObj, so a failure while building the new rows leaves the stored definition
            // untouched. The caller then persists the staged rows with update().
            if (isUpdate) {
                // These deletes run at once through getPersistenceNT, independently of dataObj.
                // They therefore take effect before the caller writes the staged rows with
                // update().
                CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("ADSMCRDomainMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("ADSMCRCriteria", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                // Rows are removed from the three tables keyed by REPORT_ID. The edited action and
                // report rows are not touched here, because they are in dataObj waiting for the
                // caller's update.
                CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("ADSMCRObjectMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                Criteria viewColumnsCrit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                // On update, view-column rows for this report are kept only for attributes still
                // selected in the new column list; rows for attributes the user dropped are
                // removed, so saved view layouts survive an edit as long as their column is still
                // chosen.
                viewColumnsCrit = viewColumnsCrit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"), selectedColums.toArray(), QueryConstants.NOT_IN));
                // Example: if the new columns are 1001 and 1003, this report's view rows for
                // attribute 1002 are deleted, while rows for 1001 and 1003 stay. This delete uses
                // getPersistence rather than getPersistenceNT.
                CommonUtil.getPersistence().delete(viewColumnsCrit);
            }
        }catch(Exception e){
            e.printStackTrace();
            // The message names an update even when this method runs for a new report.
            // addCustomReportDetails returns it unchanged as status_message.
            status = rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_updating_custom_report");
        }
        return status;
    }
     
    /**
     * Deletes a custom report by id. The returned value is a resource-bundle key, not a translated
     * message, unlike the other methods here.
     */
    public static String deleteCustomReportDetails(Integer reportId) {
        // Starts as the success key and switches to the error key only on an exception. An unknown
        // report id therefore still returns the success key.
        String status = "admp.reports.custom_reports.custom_report_mgmt_status.success_deleted_custom_report";
        try{
            synchronized (CustomReportHandler.class) {

            // Only the ADSMReports row is fetched, to read its ACTION_ID before anything is
            // deleted.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"),
                            reportId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSMReports");
                // Read as a Long, the type addCustomReportDetails wrote into this column.
                Long actionId = (Long) r.get("ACTION_ID");
                
                // The report's action row is removed first, looked up through the report's
                // ACTION_ID; the report row itself is deleted by id afterwards, even when it was
                // not found.
                Criteria c = new Criteria(Column.getColumn("ADMPActionDetails","ACTION_ID"), actionId, QueryConstants.EQUAL);
                CommonUtil.getPersistenceNT().delete(c);                
            }
            // Runs inside the lock whether or not the report existed, so deleting the same id
            // twice reports success both times.
            CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // This is a key, not translated text; the caller has to resolve it through its own
            // resource bundle.
            status = "admp.reports.custom_reports.custom_report_mgmt_status.error_occured_deleting_custom_report";
        }
        return status;
    }
    
    /**
     * Writes audit data for a custom report. On create both created and modified fields get the
     * same login and current time; on update only the modified fields change, and nothing happens
     * when no audit row exists.
     */
    public static void updateAuditDetails(Integer reportId, Long loginId, boolean isUpdate) {
        try{
            if(isUpdate){
                Criteria c=new Criteria(Column
                        .getColumn("ADSMCRAudit", "REPORT_ID"),
                        reportId, QueryConstants.EQUAL);
                // Only the first audit row for the report is updated. Without one, an update
                // records no modification time and raises no error.
                DataObject dataObj = CommonUtil.getPersistence().get(
                        "ADSMCRAudit", c);
                if (!dataObj.isEmpty()) {
                    Row r = dataObj.getFirstRow("ADSMCRAudit");
                    r.set("MODIFIED_BY", loginId);
                    // Milliseconds since the epoch, the same unit the create branch writes.
                    r.set("MODIFIED_TIME", System.currentTimeMillis());
                    dataObj.updateRow(r);
                    CommonUtil.getPersistence().update(dataObj);
                }
            }else{
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                Row r = new Row("ADSMCRAudit");
                r.set("REPORT_ID",reportId);
                r.set("CREATED_BY",loginId);
                // CREATED_TIME and MODIFIED_TIME come from two separate clock reads and can differ
                // by a millisecond.
                r.set("CREATED_TIME",System.currentTimeMillis());
                r.set("MODIFIED_BY",loginId);
                r.set("MODIFIED_TIME",System.currentTimeMillis());
                dataObj.addRow(r);
                CommonUtil.getPersistence().add(dataObj);
            }
        }
        catch (Exception e) {
            // Audit errors are only printed. The create or update that called this still returns
            // Success when the audit row was not written.
            e.printStackTrace();
        }
    }
    
    /**
     * Creates a custom report sub-category under parent 200, with its own menu action under parent
     * 32001 and a permission row for role 1. A name already used under parent 200 returns the
     * "already exists" message; an exception returns an empty object with no status_message.
     */
    public static JSONObject addSubCategory(String subCategory, AdventNetResourceBundle rb){
        JSONObject resultParams = new JSONObject();
        try{
            synchronized (CustomReportHandler.class) {
            // The name check covers parent 200 only, so a name used by a sub-category under
            // another parent does not block creation. updateSubCategory, by contrast, also checks
            // every parent through isDuplicate.
            Criteria c=new Criteria(Column.getColumn("ADSMSubCategory", "PARENT_ID"),(long)200, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_NAME"), subCategory, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMSubCategory", c);
            if(dataObject.isEmpty()){
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
 
                // The flag passed here selects the sub-category action range in
                // getMaxCustomReportActionId, as opposed to the report action range used when
                // creating a report.
                Long actionId = CustomReportUtil.getMaxCustomReportActionId(true)+1;
                // The sub-category's own action row sits under parent action 32001.
                // removeSubCategory later deletes it through the ACTION_ID stored in the
                // sub-category row.
                Row r = new Row("ADMPActionDetails");
                r.set("ACTION_ID",actionId);
                r.set("ACTION_NAME", subCategory);
                r.set("PARENT_ID",(long)32001);
                r.set("PRIORITY",actionId.intValue());
                dataObj.addRow(r);
                
                // At creation, role 1 receives permission for the new action. No permission row is
                // written here for any other role.
                r = new Row("ADMPRolePermissions");
                r.set("ADMP_ROLE_ID", (long)1);
                r.set("ACTION_ID", actionId);
                dataObj.addRow(r);
                
                // The id is the current maximum plus one, which is why this runs inside the class
                // lock. For example, a maximum of 20004 gives 20005.
                Long subCategoryId = CustomReportUtil.getMaxCustomReportSubCategoryId()+1;
                // Custom sub-category ids start above 20000 like report ids; e.g. the first one
                // becomes 20001.
                if(subCategoryId < 20000)
                    subCategoryId = (long) 20001;
                
                Row row = new Row("ADSMSubCategory");
                row.set("SUB_CATEGORY_ID", subCategoryId);
                row.set("SUB_CATEGORY_NAME",subCategory);
                row.set("ICON_NAME","security_small.gif");
                row.set("BIG_ICON_NAME","security_reports.gif");
                row.set("DESCRIPTION","Custom Report Category");
                // PRIORITY reuses the new id, so custom sub-categories sort in the order they were
                // created.
                row.set("PRIORITY",subCategoryId);
                row.set("PARENT_ID",(long)200);
                // ISCHILD is stored as the string "true", not as a boolean.
                row.set("ISCHILD","true");
                row.set("ACTION_ID",actionId);
                dataObj.addRow(row);
                
                // One add() writes the action row, the role permission row and the sub-category
                // row together.
                CommonUtil.getPersistence().add(dataObj);
                // Both keys are set only after the add has succeeded. A failure leaves the result
                // object empty.
                resultParams.put("subCategoryId", subCategoryId);
                resultParams.put("status_message", "Success");
                // The sub-category cache is reloaded so the new category is visible without a
                // restart.
                CategoryHandler.initSubCategories("report");
            }else{
                resultParams.put("status_message", rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.subcategory_already_exists"));
            }
            }
        }catch(Exception ex){
            // The result stays empty after an exception, and that includes a failure in
            // rb.getString for the duplicate message.
            ex.printStackTrace();
        }
        return resultParams;
    }
    
    /**
     * Renames a sub-category and its action. The status starts as the error message and becomes
     * "Success" only after the update is stored; a sub-category id that is not found keeps the
     * error message.
     */
    public static String updateSubCategory(Long subCategoryId, String newSubCategoryName, AdventNetResourceBundle rb) {
        // The initial value also serves as the result for an unknown id and for any exception.
        String status = rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_updating_subcategory");
        
        try {
            // isDuplicate checks the name across all sub-categories except this one, while the
            // query below checks only parent 200; both must pass before the rename.
            if(isDuplicate(subCategoryId, newSubCategoryName)) {
                status = rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.subcategory_already_exists");
            } else {
                synchronized (CustomReportHandler.class) {

                    // A second name check, limited to parent 200. It runs inside the lock after
                    // isDuplicate has passed outside it.
                    Criteria c=new Criteria(Column.getColumn("ADSMSubCategory", "PARENT_ID"),(long)200, QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_NAME"), newSubCategoryName, QueryConstants.EQUAL));
                    DataObject dataObj = CommonUtil.getPersistence().get("ADSMSubCategory", c);

                    if(dataObj.isEmpty()) {
                        Table baseTable = Table.getTable("ADSMSubCategory");
                        SelectQuery query = new SelectQueryImpl(baseTable);
                        // Selecting every column of both tables lets the sub-category row and its
                        // action row both be edited and written back with one update().
                        query.addSelectColumn(Column.getColumn(null, "*"));
                        // A left join so a sub-category without an action row can still be
                        // renamed; the null check below covers that case.
                        query.addJoin(new Join(baseTable, Table.getTable("ADMPActionDetails"), new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, Join.LEFT_JOIN));
                        query.setCriteria(new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));

                        // For an unknown sub-category id the DataObject is empty, and the status
                        // stays at the initial error message.
                        DataObject dataObject = CommonUtil.getPersistence().get(query);
                        if(!dataObject.isEmpty()) {
                            Row row = dataObject.getFirstRow("ADMPActionDetails");

                            if(row != null) {
                                row.set("ACTION_NAME", newSubCategoryName);
                                dataObject.updateRow(row);
                            }

                            // The sub-category row is renamed in the same DataObject as the action
                            // row, so the single update() below writes both.
                            Row r = dataObject.getFirstRow("ADSMSubCategory");
                            r.set("SUB_CATEGORY_NAME", newSubCategoryName);
                            dataObject.updateRow(r);
                            CommonUtil.getPersistence().update(dataObject);
                            status = "Success";
                        }
                    } else {
                        status = rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.subcategory_already_exists");
                    }
                }
            }
        } catch(Exception e) {
            // After an exception the status keeps its last value, normally the initial error
            // message.
            e.printStackTrace();
        }
        
        return status;
    }
    
    /**
     * Removes a sub-category only when no report still points at it; otherwise returns the
     * "reports exist" message. Its action row is removed only if it sits under parent 32001.
     */
    public static String removeSubCategory(Long subCategoryId, AdventNetResourceBundle rb){
        // Stays the error text only if an exception is thrown; both normal branches overwrite it.
        String status=rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_deleting_subcategory");
        
        try{
            synchronized (CustomReportHandler.class) {
            // Any report row with this SUB_CATEGORY_ID blocks the delete, whatever the report's
            // other columns hold.
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "SUB_CATEGORY_ID"),
                    subCategoryId, QueryConstants.EQUAL));
            
            if(dataObj.isEmpty()){
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMSubCategory", new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"),
                    subCategoryId, QueryConstants.EQUAL));
                if(!dataObject.isEmpty()){
                    Row r = dataObject.getFirstRow("ADSMSubCategory");
                    // The sub-category's ACTION_ID, used to locate the action row to delete.
                    Long actionId = (Long) r.get("ACTION_ID");
                    
                    Criteria c = new Criteria(Column.getColumn("ADMPActionDetails","PARENT_ID"),(long)32001, QueryConstants.EQUAL);
                                c= c.and(new Criteria(Column.getColumn("ADMPActionDetails","ACTION_ID"), actionId, QueryConstants.EQUAL));
                    // The action is deleted through getPersistence, while the sub-category row
                    // below goes through getPersistenceNT.
                    CommonUtil.getPersistence().delete(c);
                }
                
                // Runs even when no sub-category row was found, so an unknown id still returns
                // Success as long as no report points at it.
                CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
                status="Success";
            }else{
                status=rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.reports_exists_under_subcategory");
            }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return status;
    }

    /**
     * True when another sub-category, with a different id, already has this name, regardless of
     * parent.
     */
    private static boolean isDuplicate(long subCategoryId,String subCategoryName) throws Exception {
        // The NOT_EQUAL on the id lets a sub-category keep its own name. Renaming "Audit" to
        // "Audit" finds no other row, so it is not a duplicate.
        String subCategoryTable = "ADSMSubCategory";
        // A null subCategoryId from updateSubCategory fails when unboxed at the call, inside that
        // caller's try, so the rename returns its initial error message.
        Criteria crit = new Criteria(Column.getColumn(subCategoryTable, "SUB_CATEGORY_ID"), Long.valueOf(subCategoryId), QueryConstants.NOT_EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get(subCategoryTable, crit.and(Column.getColumn(subCategoryTable, "SUB_CATEGORY_NAME"),subCategoryName, QueryConstants.EQUAL));
        return !dataObj.isEmpty();
    }
    
    /**
     * Lists custom report sub-categories, those under parent 200, with localized names;
     * sub-category 201 is always left out.
     */
    public static JSONArray getSubCategoryList(AdventNetResourceBundle rb) {
        JSONArray categoryList = new JSONArray();
        try {
            // Custom report sub-categories are the ones with PARENT_ID 200, the same parent that
            // addSubCategory writes.
            Long parentId = 200L;
            Criteria c = new Criteria(Column.getColumn("ADSMSubCategory", "PARENT_ID"),parentId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMSubCategory", c);
            if(!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMSubCategory");
                while(it.hasNext()) {
                    JSONObject categoryProp = new JSONObject();
                    Row row = (Row) it.next();
                    // Comparing with 201 unboxes the Long, so the test is on the numeric value.
                    Long subCategoryId = (Long) row.get("SUB_CATEGORY_ID");
                    // Sub-category 201 is skipped here and in the schedule and automation lists
                    // below.
                    if(subCategoryId == 201) {
                        continue;
                    }
                    categoryProp.put("subCategoryId", subCategoryId);
                    // The stored name is passed through rb.getString, the same as built-in names.
                    // Each entry carries the id and the resulting text.
                    categoryProp.put("subCategoryName", rb.getString((String) row.get("SUB_CATEGORY_NAME")));
                    categoryList.put(categoryProp);
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categoryList;
    }
   
    /**
     * Returns the id, name, localized display name, object class and LDAP criteria for each of
     * object types 1 to 4 that has a row in ADMPObjects, in the order the rows are returned. After
     * an exception the method returns whatever entries were built so far.
     */
    public static JSONArray getAvailableObjects(AdventNetResourceBundle rb) {
        JSONArray objectList = new JSONArray();
        try {
            // Only object types 1 to 4 are offered for custom reports; the same fixed set is used
            // for search defaults below.
            Integer[] objectIds = {1,2,3,4};
            // IN matches any of the four ids; an id with no row simply produces no entry.
            Criteria c = new Criteria(Column.getColumn("ADMPObjects", "OBJECT_ID"),objectIds, QueryConstants.IN);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPObjects", c);
            if(!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADMPObjects");
                while(it.hasNext()) {
                    JSONObject objectProp = new JSONObject();
                    Row row = (Row) it.next();
                    objectProp.put("objectId", (Integer)row.get("OBJECT_ID"));
                    objectProp.put("objectName", (String) row.get("OBJECT_NAME"));
                    objectProp.put("objectDispName", rb.getString((String) row.get("OBJECT_DISP_NAME")));
                    objectProp.put("objectClass", (String) row.get("OBJECT_CLASS"));
                    objectProp.put("ldapCriteria", (String) row.get("LDAP_CRITERIA"));
                    objectList.put(objectProp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectList;
    }

    /**
     * Convenience overload with no default filters and a fresh list to collect the "All" choice
     * into.
     */
    public static JSONObject getColumnFilterInputs(Integer objectId,AdventNetResourceBundle rb){
        // The caller never sees the fresh list, so the All entry added to it is discarded.
        return getColumnFilterInputs(objectId,null,new ArrayList(),rb);
    }

    /**
     * Builds the LDAP filter choices for one object type: attribute groups with their attributes,
     * the input component per attribute, and the match criteria per attribute. filterList is
     * filled as a side effect with the "All" entry and, for attributes in defaultFilters, the
     * attribute entry.
     */
    public static JSONObject getColumnFilterInputs(Integer objectId,ArrayList defaultFilters,ArrayList filterList,AdventNetResourceBundle rb){
        // Empty when no attribute qualifies or on an exception; otherwise it holds the three lists
        // set at the end.
        JSONObject filterInputParams = new JSONObject();
        try{
            Table baseTable = Table.getTable("AdsmAttributeGroups");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The joins run from groups to their attributes, and from each attribute to its filter
            // mapping, input component, match criteria, details and criterion names. They are all
            // inner joins, so an attribute lacking any of these is not offered.
            query.addJoin(new Join(baseTable, Table.getTable("AdsmAttribToAttribGroupMapping"), new String[] {"ATTRIB_GROUP_ID"}, new String[] {"ATTRIB_GROUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("AdsmAttribToAttribGroupMapping"), Table.getTable("ADSMCRAttribFilterMapping"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRAttribFilterMapping"), Table.getTable("AdsmAttribToComponentMapping"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRAttribFilterMapping"), Table.getTable("AdsmAttribToCFMatchCriteria"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRAttribFilterMapping"), Table.getTable("ADSMAttributeDetails"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("AdsmAttribToCFMatchCriteria"), Table.getTable("ADMPMgmtRulesMatchCriterias"), new String[] {"MATCH_CRITERIA_ID"}, new String[] {"MATCH_CRITERIA_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("AdsmAttribToComponentMapping"), Table.getTable("FcComponents"), new String[] {"DEFAULT_COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.INNER_JOIN));
            // Only LDAP filter attributes are selected here. getDBColumnFilterInputs builds the DB
            // counterpart with FILTER_TYPE DB.
            Criteria crit = new Criteria(Column.getColumn("ADSMCRAttribFilterMapping", "FILTER_TYPE"), "LDAP", QueryConstants.EQUAL);

            // Match criterion 2 is excluded for the listed attributes only; every other criterion
            // of those attributes, and criterion 2 for all other attributes, stays available.
            Criteria removeContainConditionForMemberOf = new Criteria(Column.getColumn("AdsmAttribToCFMatchCriteria", "MATCH_CRITERIA_ID"), 2, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AdsmAttribToCFMatchCriteria", "ATTRIB_ID"), new Integer[]{1021, 2011, 2012, 3014, 10011}, QueryConstants.IN)).negate();
            crit = crit.and(removeContainConditionForMemberOf);

            // The object type condition is ANDed with the filter type and the criterion-2
            // exclusion, so all three must hold.
            query.setCriteria(crit.and(new Criteria(Column.getColumn("ADSMCRAttribFilterMapping", "OBJECT_ID"), objectId, QueryConstants.EQUAL)));
            ArrayList list = new ArrayList();
            // Sorting by group, attribute and criterion keeps the nested JSON in a stable order
            // between calls.
            list.add(new SortColumn(Column.getColumn("AdsmAttributeGroups", "ATTRIB_GROUP_ID"), true));
            list.add(new SortColumn(Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_ID"), true));
            list.add(new SortColumn(Column.getColumn("AdsmAttribToCFMatchCriteria", "MATCH_CRITERIA_ID"), true));
            query.addSortColumns(list);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            // With no matching rows the result has none of the three keys, and filterList receives
            // nothing, not even the All entry.
            if (!dataObj.isEmpty()) {
                JSONArray attribGroupMapList = new JSONArray();
                JSONArray attribVsComponentList = new JSONArray();
                JSONArray attribVsMatchCriteriaList = new JSONArray();

                JSONObject allAttrib = new JSONObject();
                // The "All" entry uses value 0, which addCustomReportInputs skips when saving
                // filters.
                allAttrib.put("value", 0);
                allAttrib.put("label", rb.getString("admp.search.search_attribute.all"));
                allAttrib.put("ATTRIB_COLUMN_NAME", "All");
                // The All entry goes into filterList ahead of any default attribute added in the
                // loop below.
                filterList.add(allAttrib);
                
                // Groups come back sorted by ATTRIB_GROUP_ID, so attribGroupMapList follows that
                // order.
                Iterator it = dataObj.getRows("AdsmAttributeGroups");
                while(it.hasNext()) {
                    Row attribGroupRow = (Row) it.next();
                    Long attribGroupId = (Long) attribGroupRow.get("ATTRIB_GROUP_ID");
                    JSONObject attribGroupMap = new JSONObject();
                    attribGroupMap.put("ATTRIB_GROUP_ID", attribGroupId);
                    attribGroupMap.put("label", rb.getString((String) attribGroupRow.get("ATTRIB_GROUP_NAME")));
                    JSONArray attribMapList = new JSONArray();
                    attribGroupMap.put("optionList", attribMapList);
                    Criteria c = new Criteria(Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_GROUP_ID"),attribGroupId, QueryConstants.EQUAL);
                    // The attributes of this group are picked from the already loaded DataObject
                    // by group id, without another query.
                    Iterator attribListIterator = dataObj.getRows("AdsmAttribToAttribGroupMapping", c);
                    while(attribListIterator.hasNext()) {
                        Row attribRow = (Row) attribListIterator.next();
                        Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
                        JSONObject attribMap = new JSONObject();
                        attribMap.put("ATTRIB_ID", attribId);
                        // IS_DOMAIN_SPECIFIC_ATTRIB comes from the group mapping row;
                        // IS_DOMAIN_SPECIFIC_FIELD below comes from the component mapping row.
                        attribMap.put("IS_DOMAIN_SPECIFIC_ATTRIB", (Boolean)attribRow.get("IS_DOMAIN_SPECIFIC_ATTRIB"));

                        // All joins above are inner joins, so every attribute reaching this loop
                        // has a details row, a component row and at least one match criterion in
                        // the same DataObject.
                        Row attribDetailsRow = dataObj.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));                        
                        attribMap.put("ATTRIB_COLUMN_NAME", attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
                        
                        // value and label let the entry serve directly as a select option. value
                        // is the attribute id that addCustomReportInputs later receives as
                        // attribId.
                        attribMap.put("value", attribId);
                        attribMap.put("label", rb.getString((String) attribDetailsRow.get("ATTRIB_DISP_NAME")));
                        attribMapList.put(attribMap);
                        
                        JSONObject attribCompMap = new JSONObject();
                        attribCompMap.put("ATTRIB_ID", attribId);
                        Row attribComponentRow = dataObj.getRow("AdsmAttribToComponentMapping", new Criteria(Column.getColumn("AdsmAttribToComponentMapping", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));
                        Long attribCompId = (Long)attribComponentRow.get("DEFAULT_COMPONENT_ID");
                        attribCompMap.put("DEFAULT_COMPONENT_ID", attribCompId);
                        attribCompMap.put("IS_DOMAIN_SPECIFIC_FIELD", attribComponentRow.get("IS_DOMAIN_SPECIFIC_FIELD"));
                        // A missing data-provider class becomes an empty string rather than null,
                        // so the key is present for every attribute.
                        String domainSpecificDPClass = attribComponentRow.get("DOMAIN_SPECIFIC_DP_CLASS") != null ? (String) attribComponentRow.get("DOMAIN_SPECIFIC_DP_CLASS") : "";
                        attribCompMap.put("DOMAIN_SPECIFIC_DP_CLASS", domainSpecificDPClass);
                        // The component row supplies COMPONENT_TYPE for the attribute's default
                        // component.
                        Row componentRow = dataObj.getRow("FcComponents", new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"), attribCompId, QueryConstants.EQUAL));
                        attribCompMap.put("COMPONENT_TYPE", (String) componentRow.get("COMPONENT_TYPE"));
                        attribVsComponentList.put(attribCompMap);
                        
                        JSONObject attribCritMap = new JSONObject();
                        attribCritMap.put("ATTRIB_ID", attribId);
                        // Holds every criterion of this attribute in the loaded data. These rows
                        // have already passed the criterion-2 rule and are sorted by
                        // MATCH_CRITERIA_ID.
                        Iterator critIterator = dataObj.getRows("AdsmAttribToCFMatchCriteria", new Criteria(Column.getColumn("AdsmAttribToCFMatchCriteria", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));
                        JSONArray matchingCriteriaList = new JSONArray();
                        
                        while(critIterator.hasNext()) {
                            Row critRow = (Row) critIterator.next();
                            // The criterion's name row. Because the joins are inner joins, it is
                            // in the DataObject for every criterion listed.
                            Row row = dataObj.getRow("ADMPMgmtRulesMatchCriterias", new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"), (Integer) critRow.get("MATCH_CRITERIA_ID"), QueryConstants.EQUAL));                        
                            JSONObject matchingCriteriaMap = new JSONObject();
                            matchingCriteriaMap.put("value", row.get("MATCH_CRITERIA_ID"));
                            String matchCriteriaName = (String) row.get("MATCH_CRITERIA_NAME");
                            // Criterion names containing "_N_" are rewritten to "_no_of_" before
                            // lookup, e.g. "x_N_y" becomes "x_no_of_y", so the resource key
                            // differs from the stored name.
                            if(matchCriteriaName.contains("_N_")) {
                                matchCriteriaName = matchCriteriaName.replaceAll("_N_", "_no_of_");
                            }
                            // An attribute is added to filterList once for each matching criterion
                            // row with id 2, so it is added at most once per attribute as long as
                            // criterion 2 appears once.
                            if(defaultFilters != null && defaultFilters.contains(attribId) && ((Integer)row.get("MATCH_CRITERIA_ID")) == 2) {
                                filterList.add(attribMap);
                            }
                            // The possibly rewritten name is used as the resource key for the
                            // label.
                            matchingCriteriaMap.put("label", rb.getString(matchCriteriaName));
                            matchingCriteriaList.put(matchingCriteriaMap);
                        }
                        
                        attribCritMap.put("matchingCriteriaList", matchingCriteriaList);
                        attribVsMatchCriteriaList.put(attribCritMap);
                    }
                    // A group is appended only after its attributes, so each group object is
                    // complete when it is added.
                    attribGroupMapList.put(attribGroupMap);
                }
                // The three arrays are linked only by ATTRIB_ID. The first holds the grouped
                // options, the second each attribute's input component, the third each attribute's
                // match criteria.
                filterInputParams.put("attribGroupMapList", attribGroupMapList);
                filterInputParams.put("attribVsComponentList", attribVsComponentList);
                filterInputParams.put("attribVsMatchCriteriaList", attribVsMatchCriteriaList);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return filterInputParams;
    }
    
    /**
     * Builds the DB filter choices for one object type, with the same output shape as
     * getColumnFilterInputs but using the DB-level match criteria table.
     */
    public static JSONObject getDBColumnFilterInputs(Integer objectId,Integer reportId, Long loginId, AdventNetResourceBundle rb){
        JSONObject filterInputParams = new JSONObject();
        try{
            Table baseTable = Table.getTable("AdsmAttributeGroups");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(baseTable, Table.getTable("AdsmAttribToAttribGroupMapping"), new String[] {"ATTRIB_GROUP_ID"}, new String[] {"ATTRIB_GROUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("AdsmAttribToAttribGroupMapping"), Table.getTable("ADSMCRAttribFilterMapping"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRAttribFilterMapping"), Table.getTable("AdsmAttribToComponentMapping"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            // DB filters take their criteria from ADSMAttribToDBLevelCFMatchCriteria instead of
            // AdsmAttribToCFMatchCriteria, and have no criterion-2 exclusion.
            query.addJoin(new Join(Table.getTable("ADSMCRAttribFilterMapping"), Table.getTable("ADSMAttribToDBLevelCFMatchCriteria"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRAttribFilterMapping"), Table.getTable("ADSMAttributeDetails"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMAttribToDBLevelCFMatchCriteria"), Table.getTable("ADMPMgmtRulesMatchCriterias"), new String[] {"MATCH_CRITERIA_ID"}, new String[] {"MATCH_CRITERIA_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("AdsmAttribToComponentMapping"), Table.getTable("FcComponents"), new String[] {"DEFAULT_COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("ADSMCRAttribFilterMapping", "FILTER_TYPE"), "DB", QueryConstants.EQUAL);
            query.setCriteria(crit.and(new Criteria(Column.getColumn("ADSMCRAttribFilterMapping", "OBJECT_ID"), objectId, QueryConstants.EQUAL)));
            ArrayList list = new ArrayList();
            list.add(new SortColumn(Column.getColumn("AdsmAttributeGroups", "ATTRIB_GROUP_ID"), true));
            list.add(new SortColumn(Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_ID"), true));
            list.add(new SortColumn(Column.getColumn("ADSMAttribToDBLevelCFMatchCriteria", "MATCH_CRITERIA_ID"), true));
            query.addSortColumns(list);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                JSONArray attribGroupMapList = new JSONArray();
                JSONArray attribVsComponentList = new JSONArray();
                JSONArray attribVsMatchCriteriaList = new JSONArray();
                
                // Filled only for built-in reports. For custom reports it stays empty and is never
                // consulted.
                ArrayList availColumnAttribList =new ArrayList();
                // For built-in reports, ids below 20000, only attributes that are total columns of
                // that report are offered; custom reports get every DB-filter attribute.
                if(reportId < 20000) {
                    // Each Properties in the returned list must carry an Integer ATTRIB_ID. A null
                    // reportId throws on the comparison just above, and the method returns the
                    // empty result.
                    ArrayList totalList = ReportAttributeHandler.getInstance().getTotalColumn(reportId,1L,objectId);
                    for(int i=0; i<totalList.size(); i++) {
                        Properties prop = (Properties)totalList.get(i);
                        availColumnAttribList.add((Integer) prop.get("ATTRIB_ID"));
                    }
                }
                Iterator it = dataObj.getRows("AdsmAttributeGroups");
                while(it.hasNext()) {
                    Row attribGroupRow = (Row) it.next();
                    Long attribGroupId = (Long) attribGroupRow.get("ATTRIB_GROUP_ID");
                    JSONObject attribGroupMap = new JSONObject();
                    attribGroupMap.put("ATTRIB_GROUP_ID", attribGroupId);
                    attribGroupMap.put("label", rb.getString((String) attribGroupRow.get("ATTRIB_GROUP_NAME")));
                    JSONArray attribMapList = new JSONArray();
                    attribGroupMap.put("optionList", attribMapList);
                    Criteria c = new Criteria(Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_GROUP_ID"),attribGroupId, QueryConstants.EQUAL);
                    Iterator attribListIterator = dataObj.getRows("AdsmAttribToAttribGroupMapping", c);
                    while(attribListIterator.hasNext()) {
                        Row attribRow = (Row) attribListIterator.next();
                        Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
                        // Example: for report 4, an attribute absent from the getTotalColumn list
                        // is skipped; for report 20001 every DB-filter attribute is kept. A group
                        // whose attributes are all skipped still appears, with an empty
                        // optionList.
                        if(reportId < 20000 && !availColumnAttribList.contains(attribId) ) {
                            continue;
                        }
                        JSONObject attribMap = new JSONObject();
                        attribMap.put("ATTRIB_ID", attribId);
                        attribMap.put("IS_DOMAIN_SPECIFIC_ATTRIB", (Boolean)attribRow.get("IS_DOMAIN_SPECIFIC_ATTRIB"));

                        Row attribDetailsRow = dataObj.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));                        
                        attribMap.put("ATTRIB_COLUMN_NAME", attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
                        
                        attribMap.put("value", attribId);
                        attribMap.put("label", rb.getString((String) attribDetailsRow.get("ATTRIB_DISP_NAME")));
                        attribMapList.put(attribMap);
                        
                        JSONObject attribCompMap = new JSONObject();
                        attribCompMap.put("ATTRIB_ID", attribId);
                        Row attribComponentRow = dataObj.getRow("AdsmAttribToComponentMapping", new Criteria(Column.getColumn("AdsmAttribToComponentMapping", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));
                        Long attribCompId = (Long)attribComponentRow.get("DEFAULT_COMPONENT_ID");
                        attribCompMap.put("DEFAULT_COMPONENT_ID", attribCompId);
                        attribCompMap.put("IS_DOMAIN_SPECIFIC_FIELD", attribComponentRow.get("IS_DOMAIN_SPECIFIC_FIELD"));
                        String domainSpecificDPClass = attribComponentRow.get("DOMAIN_SPECIFIC_DP_CLASS") != null ? (String) attribComponentRow.get("DOMAIN_SPECIFIC_DP_CLASS") : "";
                        attribCompMap.put("DOMAIN_SPECIFIC_DP_CLASS", domainSpecificDPClass);
                        Row componentRow = dataObj.getRow("FcComponents", new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"), attribCompId, QueryConstants.EQUAL));
                        attribCompMap.put("COMPONENT_TYPE", (String) componentRow.get("COMPONENT_TYPE"));
                        attribVsComponentList.put(attribCompMap);
                        
                        JSONObject attribCritMap = new JSONObject();
                        attribCritMap.put("ATTRIB_ID", attribId);
                        Iterator critIterator = dataObj.getRows("ADSMAttribToDBLevelCFMatchCriteria", new Criteria(Column.getColumn("ADSMAttribToDBLevelCFMatchCriteria", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));
                        JSONArray matchingCriteriaList = new JSONArray();
                        
                        while(critIterator.hasNext()) {
                            Row critRow = (Row) critIterator.next();
                            Row row = dataObj.getRow("ADMPMgmtRulesMatchCriterias", new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"), (Integer) critRow.get("MATCH_CRITERIA_ID"), QueryConstants.EQUAL));                        
                            JSONObject matchingCriteriaMap = new JSONObject();
                            matchingCriteriaMap.put("value", row.get("MATCH_CRITERIA_ID"));
                            String matchCriteriaName = (String) row.get("MATCH_CRITERIA_NAME");
                            if(matchCriteriaName.contains("_N_")) {
                                matchCriteriaName = matchCriteriaName.replaceAll("_N_", "_no_of_");
                            }
                            // Criterion 51 is never offered as a DB filter choice. The name
                            // rewrite above runs before this check, so its order does not matter
                            // here.
                            if(((Integer)row.get("MATCH_CRITERIA_ID")) == 51) {
                                continue;
                            }
                            matchingCriteriaMap.put("label", rb.getString(matchCriteriaName));
                            matchingCriteriaList.put(matchingCriteriaMap);
                        }
                        
                        attribCritMap.put("matchingCriteriaList", matchingCriteriaList);
                        attribVsMatchCriteriaList.put(attribCritMap);
                    }
                    attribGroupMapList.put(attribGroupMap);
                }
                filterInputParams.put("attribGroupMapList", attribGroupMapList);
                filterInputParams.put("attribVsComponentList", attribVsComponentList);
                filterInputParams.put("attribVsMatchCriteriaList", attribVsMatchCriteriaList);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return filterInputParams;
    }
    
    /**
     * Lists the report columns for one object type, grouped by attribute category, in category and
     * then mapping priority order.
     */
    public static JSONObject getAvailableColumns(Integer objectId, AdventNetResourceBundle rb) {
        // Empty when no category matches the object type or when an exception occurs.
        JSONObject columnDetails = new JSONObject();
        
        try {
            // Report columns come from the Reports-module attribute categories, joined to their
            // mappings and attribute details. Because the joins are inner joins, categories
            // without mappings drop out.
            Table baseTable = Table.getTable("ADSMAttributeCategories");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(baseTable, Table.getTable("ADSMAttributeMappings"), new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMAttributeMappings"), Table.getTable("ADSMAttributeDetails"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            
            Criteria criteria=new Criteria(Column.getColumn("ADSMAttributeCategories", "MODULE_NAME"),"Reports",QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(Column.getColumn("ADSMAttributeCategories", "OBJECT_ID"),objectId,QueryConstants.EQUAL));
            query.setCriteria(criteria);
            ArrayList list = new ArrayList();
            // Sorting by category priority, then by mapping priority within a category, orders
            // both the groups and their attributes.
            list.add(new SortColumn(Column.getColumn("ADSMAttributeCategories", "PRIORITY"), true));
            list.add(new SortColumn(Column.getColumn("ADSMAttributeMappings", "PRIORITY"), true));
            query.addSortColumns(list);
            DataObject dataObj = CommonUtil.getPersistence().get(query);

            if(!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMAttributeCategories");
                JSONArray attribGroupMapList = new JSONArray();
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    Integer categoryId = (Integer) row.get("CATEGORY_ID");
                    JSONObject attribGroupMap = new JSONObject();
                    attribGroupMap.put("CATEGORY_ID", categoryId);
                    attribGroupMap.put("CATEGORY_NAME", rb.getString((String) row.get("CATEGORY_NAME")));
                    JSONArray attribMapList = new JSONArray();
                    // The attributes of one category are picked from the loaded rows without a
                    // further query.
                    Iterator attribIterator = dataObj.getRows("ADSMAttributeMappings", new Criteria(Column.getColumn("ADSMAttributeMappings", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
                    while(attribIterator.hasNext()) {
                        Row attribRow = (Row) attribIterator.next();
                        Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
                        JSONObject attribMap = new JSONObject();
                        attribMap.put("ATTRIB_ID", attribId);
                        Row attribDetailsRow = dataObj.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));
                        attribMap.put("ATTRIB_COLUMN_NAME", attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
                        // Display names are resolved through rb, while ATTRIB_COLUMN_NAME is
                        // returned as stored.
                        attribMap.put("ATTRIB_DISP_NAME", rb.getString((String) attribDetailsRow.get("ATTRIB_DISP_NAME")));
                        attribMapList.put(attribMap);
                    }
                    attribGroupMap.put("attribMapList", attribMapList);
                    attribGroupMapList.put(attribGroupMap);
                }
                columnDetails.put("attribGroupMapList", attribGroupMapList);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return columnDetails;
    }
    
    /**
     * Returns the attribute ids marked mandatory for the UI of report 602 and the given object
     * type; the same list applies to every custom report.
     */
    public static JSONArray getMandatoryAttribs(Integer objectId, AdventNetResourceBundle rb) {
        JSONArray attribIds = new JSONArray();
        try{
            Criteria crit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "REPORT_ID"), 602, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "UI", QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPReportsMandatoryAttributes", crit);
            Iterator it = dataObj.getRows("ADMPReportsMandatoryAttributes");
            while(it.hasNext()) {
                Row r = (Row) it.next();
                // Values are added as stored, without a cast.
                attribIds.put(r.get("ATTRIB_ID"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attribIds;
    }
    
    /**
     * Loads a stored custom report back into the JSON shape the editor sends to
     * addCustomReportInputs, limited to the domains the login may see. An unknown report returns
     * an empty object.
     */
    public static JSONObject getReportDetails(HttpServletRequest request, Integer reportId, Long loginId, AdventNetResourceBundle rb){
        JSONObject reportDetails = new JSONObject();
        try{
            // request.getSession() creates a session when none exists. The auth object read from a
            // new session is null and is passed on to getDomainListForUser as null.
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSubCategory"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSMSubCategory"), Table.getTable("ADSMReports"), new String[] {"SUB_CATEGORY_ID"}, new String[] {"SUB_CATEGORY_ID"}, Join.INNER_JOIN));
            // Left joins keep the report even when it has no domains, criteria or objects; the
            // inner join on sub-category drops a report whose sub-category is missing.
            query.addJoin(new Join(Table.getTable("ADSMReports"), Table.getTable("ADSMCRDomainMapping"), new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMReports"), Table.getTable("ADSMCRCriteria"), new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMReports"), Table.getTable("ADSMCRObjectMapping"), new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMCROUMapping"), new String[] {"CR_DOMAIN_MAPPING_ID"}, new String[] {"CR_DOMAIN_MAPPING_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMCRExcludeOUMapping"), new String[] {"CR_DOMAIN_MAPPING_ID"}, new String[] {"CR_DOMAIN_MAPPING_ID"}, Join.LEFT_JOIN));
            
            // Filters, columns, menu actions and report mappings all hang off the object mapping,
            // so one query loads the whole definition. The loops below pick rows out of the
            // DataObject by foreign key instead of querying again.
            query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"), Table.getTable("ADSMCRFilterDetails"), new String[] {"CR_OBJECT_MAPPING_ID"}, new String[] {"CR_OBJECT_MAPPING_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRFilterDetails"), Table.getTable("ADSMCRFilterInputDetails"), new String[] {"FILTER_DETAILS_ID"}, new String[] {"FILTER_DETAILS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"), Table.getTable("ADSMCRColumnMapping"), new String[] {"CR_OBJECT_MAPPING_ID"}, new String[] {"CR_OBJECT_MAPPING_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"), Table.getTable("ADSMCRMgmtActionMapping"), new String[] {"CR_OBJECT_MAPPING_ID"}, new String[] {"CR_OBJECT_MAPPING_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"), Table.getTable("ADSMCRReportMapping"), new String[] {"CR_OBJECT_MAPPING_ID"}, new String[] {"CR_OBJECT_MAPPING_ID"}, Join.LEFT_JOIN));
            // The criteria name only the report, so every joined row belongs to it.
            query.setCriteria(new Criteria(Column.getColumn("ADSMReports","REPORT_ID"),reportId,QueryConstants.EQUAL));
            ArrayList list = new ArrayList();
            // Sorting by filter id returns filters in insertion order, which rebuilds the
            // processing order used by the counters below.
            list.add(new SortColumn(Column.getColumn("ADSMCRObjectMapping", "OBJECT_ID"), true));
            list.add(new SortColumn(Column.getColumn("ADSMCRFilterDetails", "FILTER_DETAILS_ID"), true)); 
            query.addSortColumns(list); 
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                // Every joined row carries the same report and sub-category, so the first row of
                // each is enough.
                Row r = dataObj.getFirstRow("ADSMSubCategory");
                reportDetails.put("subCategoryId", (Long)r.get("SUB_CATEGORY_ID"));
                r = dataObj.getFirstRow("ADSMReports");
                // The name and description pass through rb.getString before being returned.
                reportDetails.put("reportName", rb.getString((String)r.get("REPORT_NAME")));
                reportDetails.put("description", rb.getString((String)r.get("DESCRIPTION")));
                
                // The domains this login may use for the report's action. Stored domains outside
                // this list are left out of the result.
                ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, (Long) r.get("ACTION_ID"), authObject);                
                Iterator it = dataObj.getRows("ADSMCRDomainMapping");
                JSONArray domains = new JSONArray();
                JSONObject domainVsOUList = new JSONObject();
                JSONObject domainVsExcludeOUList = new JSONObject();
                JSONObject domainVsExcludeChildOU = new JSONObject();
                while(it.hasNext()){
                    Row domainRow = (Row) it.next();
                    Long crDomainId = (Long)domainRow.get("CR_DOMAIN_MAPPING_ID");
                    String domainName = (String)domainRow.get("DOMAIN_NAME");
                    // Set by one of the two branches below; the third branch skips the entry
                    // entirely.
                    String domainDNName = "";
                    // A stored "ALL DOMAINS" entry is expanded into every domain delegated to this
                    // login, each with empty OU lists and the stored exclude-child flag.
                    if(domainName.equalsIgnoreCase("ALL DOMAINS")){
                        for(int i=0;i< domainList.size();i++){
                            Properties domainProp = (Properties) domainList.get(i);
                            domainName = domainProp.getProperty("DOMAIN_NAME");
                            domainDNName = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
                            domains.put(domainName);
                            domainVsOUList.put(domainDNName,new JSONArray());
                            domainVsExcludeOUList.put(domainDNName,new JSONArray());
                            domainVsExcludeChildOU.put(domainDNName, (Boolean)domainRow.get("IS_EXCLUDE_CHILD_OU"));
                        }
                    }else if(CustomReportUtil.isDomainDelegated(domainList, domainName)){
                        domainDNName = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);                            
                        domains.put(domainName);
                        domainVsExcludeChildOU.put(domainDNName, (Boolean)domainRow.get("IS_EXCLUDE_CHILD_OU"));
                    } else {
                        continue;
                    }
                    
                    // After the "ALL DOMAINS" expansion, domainName and domainDNName hold the last
                    // domain of the list, so the OU lookups and puts below apply to that domain.
                    ArrayList validOUs = OUUtil.getOUList(domainName, null);    
                    JSONArray ouList = new JSONArray();
                    Iterator ouItr = dataObj.getRows("ADSMCROUMapping", new Criteria(Column.getColumn("ADSMCROUMapping","CR_DOMAIN_MAPPING_ID"), crDomainId, QueryConstants.EQUAL));
                    while (ouItr.hasNext()) {
                        Row ouRow = (Row) ouItr.next();
                        String ouDN = (String)ouRow.get("OU_NAME");
                        JSONObject ouProp = new JSONObject();
                        // An OU entry equal to the domain's naming context stands for the whole
                        // domain and is shown with the domain name as both path and name.
                        if(ouDN.equalsIgnoreCase(domainDNName)){//Domain as OU
                            ouProp.put("ouDN", ouDN);
                            ouProp.put("ouPath", domainName );
                            ouProp.put("ouName", domainName);
                            ouList.put(ouProp);
                        }else{
                            // Included OUs that no longer exist in the domain are dropped
                            // silently; excluded OUs below are not checked this way.
                            if(validOUs.contains(ouDN)){
                                // The DN is kept only if it is in the domain's current OU list
                                // from OUUtil.getOUList. It is resolved to a display path and
                                // name, which the save path did not store.
                                Properties prop = OUUtil.getOULocationProp(domainName, ouDN,domainDNName);
                                ouProp.put("ouDN", ouDN);
                                ouProp.put("ouPath", prop.getProperty("OU_PATH"));
                                ouProp.put("ouName", prop.getProperty("OU_NAME"));
                                ouList.put(ouProp);
                            }
                        }
                    }
                    // Keyed by naming context, like the maps the save path reads.
                    domainVsOUList.put(domainDNName,ouList);                    
                    
                    JSONArray excludeOuList = new JSONArray();
                    ouItr = dataObj.getRows("ADSMCRExcludeOUMapping", new Criteria(Column.getColumn("ADSMCRExcludeOUMapping","CR_DOMAIN_MAPPING_ID"), crDomainId, QueryConstants.EQUAL));
                    while (ouItr.hasNext()) {
                        Row ouRow = (Row) ouItr.next();
                        String ouDN = (String)ouRow.get("OU_NAME");
                        JSONObject ouProp = new JSONObject();
                        if(ouDN.equalsIgnoreCase(domainDNName)){//Domain as OU
                            ouProp.put("ouDN", ouDN);
                            ouProp.put("ouPath", domainName );
                            ouProp.put("ouName", domainName);
                        }else{
                            // Each excluded OU is resolved to a path and name the same way as
                            // included OUs.
                            Properties prop = OUUtil.getOULocationProp(domainName, ouDN,domainDNName);
                            ouProp.put("ouDN", ouDN);
                            ouProp.put("ouPath", prop.getProperty("OU_PATH"));
                            ouProp.put("ouName", prop.getProperty("OU_NAME"));
                        }
                        excludeOuList.put(ouProp);
                    }
                    domainVsExcludeOUList.put(domainDNName, excludeOuList);
                }
                // The domain block is returned under domainData, while addCustomReportInputs reads
                // the same structure from a domains key.
                JSONObject domainData = new JSONObject();
                domainData.put("selectedDomains",domains);
                domainData.put("domainVsExcludeChildOU",domainVsExcludeChildOU);
                domainData.put("domainVsOUList",domainVsOUList);
                domainData.put("domainVsExcludeOUList",domainVsExcludeOUList);
                reportDetails.put("domainData",domainData);
                
                r = dataObj.getFirstRow("ADSMCRCriteria");
                it = dataObj.getRows("ADSMCRCriteria");
                JSONObject ldapQueries = new JSONObject();
                while(it.hasNext()) {
                    Row ldapRow = (Row)it.next();
                    Integer objectId = (Integer)ldapRow.get("OBJECT_ID");
                    String searchString = (String)ldapRow.get("SEARCH_STRING");
                    // Keys are object ids as strings, the form addCustomReportInputs parses back
                    // with Integer.parseInt.
                    ldapQueries.put(Integer.toString(objectId), searchString);
                }
                reportDetails.put("ldapQueries", ldapQueries);
                
                JSONArray objects = new JSONArray();
                JSONArray ldapFilterDetails = new JSONArray();
                JSONArray dbFilterDetails = new JSONArray();
                JSONArray selectedCols = new JSONArray();
                JSONArray mgmtActions = new JSONArray();
                JSONArray reportDataList = new JSONArray();
                // Object mappings come back sorted by OBJECT_ID, so selectObjectTypes and every
                // per-type list follow ascending type order.
                it = dataObj.getRows("ADSMCRObjectMapping");
                while(it.hasNext()) {
                    Row objectRow = (Row) it.next();
                    Long objectMappingId = (Long) objectRow.get("CR_OBJECT_MAPPING_ID");
                    Integer objectId = (Integer) objectRow.get("OBJECT_ID");
                    objects.put(objectId);
                    
                    JSONArray ldapFilters = new JSONArray();
                    JSONArray dbFilters = new JSONArray();
                    // Sorted by FILTER_DETAILS_ID through the query, so filters appear in the
                    // order they were stored.
                    Iterator filterIterator = dataObj.getRows("ADSMCRFilterDetails", new Criteria(Column.getColumn("ADSMCRFilterDetails", "CR_OBJECT_MAPPING_ID"), objectMappingId, QueryConstants.EQUAL));
                    // i and j count LDAP and DB filters separately, both starting at 1, so each
                    // list gets its own 1-based processing order.
                    Integer i = 1, j = 1;
                    while(filterIterator.hasNext()) {
                        Row filterRow = (Row) filterIterator.next();
                        JSONObject filter = new JSONObject();
                        Long filterId = (Long) filterRow.get("FILTER_DETAILS_ID");
                        Integer columnId = (Integer) filterRow.get("COLUMN_ID");
                        Integer matchCriteria = (Integer) filterRow.get("MATCH_CRITERIA_ID");
                        String processCriteria = "";
                        String filterType = (String) filterRow.get("FILTER_TYPE");
                        // The stored combining operator is returned only from the second filter of
                        // each type on; the first filter of a list always gets an empty operator.
                        if((i != 1 && filterType.equalsIgnoreCase("LDAP")) || (j!=1 && filterType.equalsIgnoreCase("DB"))) {
                            processCriteria = (String) filterRow.get("PROCESS_MATCH_CRITERIA");
                        }
                        
                        // The stored PROCESSING_ORDER is not read. For example, rows in the order
                        // LDAP, DB, LDAP get orders 1, 1 and 2.
                        Integer processingOrder = filterType.equalsIgnoreCase("LDAP") ? i : j;
                        Integer processingLevel = (Integer) filterRow.get("PROCESSING_LEVEL");
                        // A null level becomes 1, the same default the save path uses.
                        if(processingLevel == null) {
                            processingLevel = 1;
                        }
                        
                        // May be null for LDAP filters, whose rows are stored without
                        // FILTER_LEVEL.
                        Integer filterLevel = (Integer) filterRow.get("FILTER_LEVEL");
                        
                        // Reads the filter's inputs back from the tables addCustomReportInputs
                        // wrote them to, keyed by this filter id.
                        ArrayList<AdmpInput> inputList = ColumnFilterHandler.getCfInputList(filterId, "ADSMCRFilterInputDetails", "ADSMCRFilterMultipleInputs", "FILTER_DETAILS_ID", "FILTER_SINGLE_INPUT_ID", rb);
                        
                        ColumnFilter columnFilter = new ColumnFilter(filterId, columnId, matchCriteria, processingOrder, processingLevel, processCriteria, inputList, filterLevel);
                        // From here on, filter is the serialized ColumnFilter, and componentVals
                        // is added to it below.
                        filter = columnFilter.serializeToJsonObject();
                        
                        // Component values are resolved against the first selected domain, or the
                        // login's first delegated domain when none is selected; the latter needs
                        // at least one delegated domain.
                        if (domains == null || domains.isEmpty()) {
                            Properties domainProp = (Properties) domainList.get(0);
                            String domainName = domainProp.getProperty("DOMAIN_NAME");
                            filter.put("componentVals", AutomationUtil.getComponentDetails(filter, domainName, loginId, rb));
                        } else {
                            filter.put("componentVals", AutomationUtil.getComponentDetails(filter, (String)domains.get(0), loginId, rb));
                        }
                        
                        // The counter of the list that received the filter is advanced, so the
                        // next filter of the same type gets the next order.
                        if(filterType.equalsIgnoreCase("LDAP")) {
                            ldapFilters.put(filter);
                            i++;
                        } else {
                            JSONObject admpInput;
                            // For DB filters with components 129, 130 or 160 the component value
                            // is passed through updateCompValForDN before being returned; for 130
                            // the value lives one level deeper, under "value".
                            if(filter.getLong("componentId") == 130 || filter.getLong("componentId") == 129 || filter.getLong("componentId") == 160) {
                                if (filter.getLong("componentId") == 130) {
                                    admpInput = filter.getJSONObject("componentVals").getJSONObject("value");
                                    // Attribute 1004 on component 130 is additionally tagged with
                                    // source "refineFilter".
                                    if(filter.has("attribId") && filter.getInt("attribId") == 1004) {
                                        admpInput.put("source", "refineFilter");
                                    }
                                } else {
                                    admpInput = filter.getJSONObject("componentVals");
                                }
                                // The converted value replaces componentVals. For component 130
                                // only the inner value was taken out, so that filter's
                                // componentVals becomes the converted inner value.
                                admpInput = CustomReportUtil.updateCompValForDN(admpInput);
                                filter.put("componentVals", admpInput);
                            }

                            dbFilters.put(filter);
                            j++;

                        }
                    }
                    
                    // Every selected object type gets an LDAP entry, a DB entry and a column
                    // entry, even when its lists are empty.
                    JSONObject ldapFilterProp = new JSONObject();
                    ldapFilterProp.put("objectId", objectId);
                    ldapFilterProp.put("filters", ldapFilters);
                    ldapFilterDetails.put(ldapFilterProp);
                    
                    JSONObject dbFilterProp = new JSONObject();
                    dbFilterProp.put("objectId", objectId);
                    dbFilterProp.put("filters", dbFilters);
                    dbFilterDetails.put(dbFilterProp);
                    
                    // Column ids are returned as stored; 1047 never appears, because the save path
                    // does not store it.
                    JSONArray cols = new JSONArray();
                    Iterator colIterator = dataObj.getRows("ADSMCRColumnMapping", new Criteria(Column.getColumn("ADSMCRColumnMapping", "CR_OBJECT_MAPPING_ID"), objectMappingId, QueryConstants.EQUAL));
                    while (colIterator.hasNext()){
                        Row colRow = (Row) colIterator.next();
                        cols.put((Integer) colRow.get("ATTRIB_ID"));
                    }
                    JSONObject colProp = new JSONObject();
                    colProp.put("objectId", objectId);
                    colProp.put("cols", cols);
                    selectedCols.put(colProp);
                    
                    // The stored MENU_IDs are passed to getMgmtActions together with the object
                    // type. The result is returned under mgmtActions, whereas the save path reads
                    // menuActionsLists.
                    ArrayList selectedMenuActionsList = new ArrayList();
                    Iterator menuActionIterator = dataObj.getRows("ADSMCRMgmtActionMapping", new Criteria(Column.getColumn("ADSMCRMgmtActionMapping", "CR_OBJECT_MAPPING_ID"), objectMappingId, QueryConstants.EQUAL));
                    while (menuActionIterator.hasNext()){
                        Row menuActionRow = (Row) menuActionIterator.next();
                        selectedMenuActionsList.add((Long)menuActionRow.get("MENU_ID"));
                    }
                    
                    JSONObject menuActionProp = new JSONObject();
                    menuActionProp.put("objectId", objectId);
                    menuActionProp.put("actions",CustomReportUtil.getMgmtActions(objectId,rb,selectedMenuActionsList));
                    mgmtActions.put(menuActionProp);
                    
                    JSONObject rfConfigData = new JSONObject();
                    // With no mapping rows, the default config is serialized, matching the default
                    // used when an empty rfConfig was saved.
                    ReportFilterConfig rfConfig = new ReportFilterConfig();
                    Iterator crReportFilterIterator = dataObj.getRows("ADSMCRReportMapping", new Criteria(Column.getColumn("ADSMCRReportMapping", "CR_OBJECT_MAPPING_ID"), objectMappingId, QueryConstants.EQUAL));
                    // With several report mappings for one object, each initForCustomReport call
                    // is made on the same config object, so the last mapping processed decides
                    // what is returned.
                    while(crReportFilterIterator.hasNext()){
                        Row crReportFilterRow = (Row) crReportFilterIterator.next();
                        Long reportMappingId = (Long) crReportFilterRow.get("REPORT_MAPPING_ID");
                        Integer crReportId = (Integer) crReportFilterRow.get("REPORT_ID");
                        rfConfig.initForCustomReport(crReportId,reportMappingId,rb);
                    }
                    rfConfigData.put("objectId", objectId);
                    rfConfigData.put("rfConfig", rfConfig.serializeToJsonObject());
                    reportDataList.put(rfConfigData);
                }
                // The automation sub-category details are added to every report loaded here, as
                // subCategoryList.
                ArrayList<HashMap> subCategoryDetails = AutomationUtil.getAutomationSubCategoryDetails();
                    
                reportDetails.put("selectObjectTypes", objects);
                reportDetails.put("ldapFilterDetails", ldapFilterDetails);
                reportDetails.put("dbFilterDetails", dbFilterDetails);
                reportDetails.put("selectedCols", selectedCols);
                reportDetails.put("mgmtActions", mgmtActions);    
                reportDetails.put("subCategoryList", subCategoryDetails);
                
                reportDetails.put("reportDataList", reportDataList);
            }
        }catch(Exception e){
            // Keys are added as the data is built, so an exception partway through returns a
            // partly filled object rather than an empty one.
            e.printStackTrace();
        }
        return reportDetails;
    }
    
    /**
     * Removes the custom-report scope rows for a domain, by exact name.
     */
    public static void deleteDomainEntries(String domainName) {
        try {
            // Only rows whose DOMAIN_NAME equals the given name are removed; rows stored as ALL
            // DOMAINS remain.
            Criteria c = new Criteria(Column.getColumn("ADSMCRDomainMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistenceNT().delete(c);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Restricts a report query to reports visible to the login: shared with it directly, shared
     * with everyone (login -1), created by it, or shared with one of its groups. Login 1 and a
     * null login see everything and the query gets no extra joins.
     */
    private static Criteria getSharedReportsCriteria(Long loginId, SelectQuery query, Criteria criteria){
        // The null check comes first, so the numeric comparison never unboxes a null.
        if (loginId != null && loginId != 1) {
            ArrayList groupIds = ADMPGroupDelegationUtil.getGroupIdsForLoginId(loginId);
            // Because of the inner join on the audit table, a report without an audit row is
            // hidden from every login other than 1 and null.
            query.addJoin(new Join("ADSMReports", "ADSMCRAudit", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.INNER_JOIN));
            // A left join, so a report with no share rows can still match through CREATED_BY.
            query.addJoin(new Join("ADSMReports", "ADSMCRVsLoginIdMapping", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.LEFT_JOIN));
            // Example: login 7 sees a report shared with login 7, one shared with -1, and one it
            // created even if that report is shared with nobody.
            Criteria shareCriteria = (new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping","LOGIN_ID"),loginId,QueryConstants.EQUAL))
                    .or(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping","LOGIN_ID"),-1L,QueryConstants.EQUAL))
                    .or(new Criteria(Column.getColumn("ADSMCRAudit","CREATED_BY"),loginId,QueryConstants.EQUAL));
            if (!groupIds.isEmpty()) {
                // Group ids sit in the LOGIN_ID column of the share table; TECHNICIAN_TYPE tells
                // them apart from user ids.
                Criteria groupCriteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), groupIds.toArray(), QueryConstants.IN);
                groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_GROUP, QueryConstants.EQUAL));
                // The group clause is OR-ed onto the sharing conditions only, so group-shared
                // reports must still meet the conditions the caller passed in.
                shareCriteria = shareCriteria.or(groupCriteria);
            }
            // The caller's criteria are ANDed with the sharing conditions, so both must hold.
            criteria = criteria.and(shareCriteria);
        }
        return criteria;
    }

    /**
     * Builds the custom-report tree for the scheduler, category value 4, limited to reports the
     * login may see.
     */
    public static JSONObject getSupportedReportsForSchedule(Long loginId,AdventNetResourceBundle rb){
        JSONObject repCategory = new JSONObject();
        try{
            repCategory.put("label",rb.getString("admp.reports.heading.custom_reports"));
            repCategory.put("value",4);
            JSONArray categoryList = new JSONArray();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSubCategory"));        
            // Because of the inner join, sub-categories without visible reports do not appear.
            query.addJoin(new Join("ADSMSubCategory","ADSMReports",new String[] { "SUB_CATEGORY_ID"},new String[] { "SUB_CATEGORY_ID"},Join.INNER_JOIN));
            query.addSortColumn(new SortColumn("ADSMSubCategory","PRIORITY",true));
            // Sub-categories come in priority order, and the reports in each by their priority,
            // which for custom reports is the report id.
            query.addSortColumn(new SortColumn("ADSMReports","PRIORITY",true));
            query.addSelectColumn(Column.getColumn(null,"*"));
            
            Long parentId = 200L;
            Criteria criteria = new Criteria(Column.getColumn("ADSMSubCategory", "PARENT_ID"), parentId, QueryConstants.EQUAL);
            // getSharedReportsCriteria may add joins to the query, so it receives the query as
            // well as the criteria.
            query.setCriteria(getSharedReportsCriteria(loginId, query, criteria));
        
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMSubCategory");
                while(it.hasNext()) {
                    JSONObject categoryProp = new JSONObject();
                    Row row = (Row) it.next();
                    Long subCategoryId = (Long) row.get("SUB_CATEGORY_ID");
                    if(subCategoryId == 201) {
                        continue;
                    }
                    categoryProp.put("subCategoryId", subCategoryId);
                    categoryProp.put("subCategoryName", rb.getString((String) row.get("SUB_CATEGORY_NAME")));
                    JSONArray repList = new JSONArray();
                    // The reports of this sub-category are picked from the loaded rows; they have
                    // already passed the sharing criteria.
                    Iterator it1 = dataObj.getRows("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
                    while(it1.hasNext()) {
                        Row reportRow = (Row) it1.next();
                        Integer reportId = (Integer) reportRow.get("REPORT_ID");
                        JSONObject details = new JSONObject();
                        details.put("reportName", rb.getString((String) reportRow.get("REPORT_NAME")));
                        details.put("reportId", reportId);
                        details.put("actionId", (Long) reportRow.get("ACTION_ID"));
                        repList.put(details);
                    }
                    categoryProp.put("repList", repList);
                    categoryList.put(categoryProp);
                }
                // Set only when rows were found. An empty tree has a label and a value but no
                // subCategoryList.
                repCategory.put("subCategoryList",categoryList);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return repCategory;
    }
    
    /**
     * Builds the custom-report tree for automation for one object type, with each report's
     * domains. Categories with no reports are left out. rb may be null, in which case raw names
     * are returned.
     */
    public static JSONArray getSupportedReportsForAutomation(Long loginId, Integer objectId, AdventNetResourceBundle rb) {
        JSONArray categoryList = new JSONArray();
        try {
            // Read once and shared by every report that stores ALL DOMAINS.
            JSONArray configuredDomains = new JSONArray(DomainUtil.getConfiguredDomainNamesList());
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSubCategory"));
            query.addJoin(new Join("ADSMSubCategory","ADSMReports",new String[] { "SUB_CATEGORY_ID"},new String[] { "SUB_CATEGORY_ID"},Join.INNER_JOIN));
            // The inner joins on domain and object mappings mean only reports with at least one
            // domain row and a mapping for objectId appear.
            query.addJoin(new Join("ADSMReports", "ADSMCRDomainMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSMReports", "ADSMCRObjectMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            query.addSortColumn(new SortColumn("ADSMSubCategory","PRIORITY",true));
            query.addSortColumn(new SortColumn("ADSMReports","PRIORITY",true));
            query.addSelectColumn(Column.getColumn(null,"*"));
            Long parentId = 200L;
            Criteria crit = new Criteria(Column.getColumn("ADSMSubCategory", "PARENT_ID"), parentId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMCRObjectMapping", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
            query.setCriteria(getSharedReportsCriteria(loginId, query, crit));
            
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMSubCategory");
                while(it.hasNext()) {
                    JSONObject categoryProp = new JSONObject();
                    Row row = (Row) it.next();
                    Long subCategoryId = (Long) row.get("SUB_CATEGORY_ID");
                    if(subCategoryId == 201) {
                        continue;
                    }
                    categoryProp.put("CATEGORY_ID", subCategoryId);
                    // With rb null, raw stored names are returned.
                    categoryProp.put("CATEGORY_NAME", rb != null ? rb.getString((String) row.get("SUB_CATEGORY_NAME")) : (String) row.get("SUB_CATEGORY_NAME"));
                    JSONArray repList = new JSONArray();
                    Iterator it1 = dataObj.getRows("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
                    while(it1.hasNext()) {
                        Row reportRow = (Row) it1.next();
                        Integer reportId = (Integer) reportRow.get("REPORT_ID");
                        JSONObject details = new JSONObject();
                        details.put("REPORT_NAME", rb != null ? rb.getString((String) reportRow.get("REPORT_NAME")) : (String) reportRow.get("REPORT_NAME"));
                        details.put("REPORT_ID", reportId);
                        details.put("actionId", (Long) reportRow.get("ACTION_ID"));
                        // These are fixed values for every report entry: component -1 and a field
                        // that is not domain-specific.
                        details.put("COMPONENT_ID", -1);
                        details.put("IS_DOMAIN_SPECIFIC_FIELD", false);
                        details.put("SUB_CATEGORY_ID", subCategoryId);
                        JSONArray domains = new JSONArray();
                        // The domain rows of this report, taken from the loaded data.
                        Iterator it2 = dataObj.getRows("ADSMCRDomainMapping", new Criteria(Column.getColumn("ADSMCRDomainMapping","REPORT_ID"),reportId,QueryConstants.EQUAL));
                        while(it2.hasNext()) {
                            Row domainRow = (Row) it2.next();
                            String domainName = (String) domainRow.get("DOMAIN_NAME");
                            // An "ALL DOMAINS" entry replaces the list with every configured
                            // domain. The same array object is then shared between reports, so
                            // later domain names of another report would be appended to it.
                            if (domainName.equalsIgnoreCase("ALL DOMAINS")) {
                                domains = configuredDomains;
                            } else {
                                domains.put(domainName);
                            }
                        }
                        // Example: a report with rows for a.local and b.local lists those two
                        // names, and a report with only ALL DOMAINS lists every configured domain.
                        details.put("CONFIGURED_DOMAINS", domains);
                        repList.put(details);
                    }
                    if(repList.length() > 0) {
                        categoryProp.put("CHILD_LIST", repList);
                        categoryList.put(categoryProp);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return categoryList;
    }
     
    /**
     * For each sub-category, keeps only the category whose label matches the given resource text,
     * and inside it only the reports whose ids are in CUSTOMREPORT_REPORT_IDS_LIST; groups left
     * empty are dropped.
     */
    public static JSONObject getReportJSONList(ArrayList<HashMap> subCategoryDetails,AdventNetResourceBundle rb){
        JSONObject reportJSON = new JSONObject();
        // There is no try/catch here. An exception from getCategoriesJSON, from the resource
        // lookup or from a missing key goes to the caller.
        for(HashMap data : subCategoryDetails) {
            // SUB_CATEGORY must hold an Integer, or the cast throws.
            Integer subCategoryID = (Integer) data.get("SUB_CATEGORY");
            JSONArray categories = CategoryHandler.getCategoriesJSON(subCategoryID,rb);
            JSONArray finalCategory = new JSONArray();
            for(int i=0;i<categories.length();i++) {
                JSONObject jObj = (JSONObject) categories.get(i);
                // Categories are matched by their localized label against one resource text, so
                // the match works in the language of rb.
                if (jObj.getString("label").equals(rb.getString("admp.common.text.iamapp_report_1"))) {
                    JSONArray supportedReportsChildList = jObj.getJSONArray("CHILD_LIST");
                    JSONArray updatedInnerObject = new JSONArray();
                    for(int j=0;j<supportedReportsChildList.length();j++) {
                        JSONArray innerChildList = new JSONArray();
                        // Each second-level entry's CHILD_LIST is filtered. For example, children
                        // with ids 4, 9999 and 27 keep 4 and 27, since only those are in the id
                        // list.
                        for(int k=0;k<((JSONObject) supportedReportsChildList.get(j)).getJSONArray("CHILD_LIST").length();k++) {
                            JSONObject innerReportObject = (JSONObject) ((JSONObject) supportedReportsChildList.get(j)).getJSONArray("CHILD_LIST").get(k);
                            if (CUSTOMREPORT_REPORT_IDS_LIST.contains(innerReportObject.getInt("REPORT_ID"))) {
                                innerChildList.put(innerReportObject);
                            }
                        }
                        // The original JSON object is changed in place, with its CHILD_LIST
                        // replaced by the filtered list. Entries left with no child are not added.
                        if (!innerChildList.isEmpty()) {
                            ((JSONObject) supportedReportsChildList.get(j)).put("CHILD_LIST",innerChildList);
                            updatedInnerObject.put(supportedReportsChildList.get(j));
                        }
                    }
                    jObj.put("CHILD_LIST",updatedInnerObject);
                    finalCategory.put(jObj);
                }
            }
            // Every sub-category gets a key, with an empty array when no category label matched.
            reportJSON.put(String.valueOf(subCategoryID),finalCategory);
        }
        return reportJSON;
    }
    
    /**
     * Lists report columns for one object type followed by the custom attributes in the object's
     * id range that have a custom-id row.
     */
    public static JSONArray getADSearchViewColumns(Integer objectId, AdventNetResourceBundle rb) {
        JSONArray columnDetails = new JSONArray();
        try {
            // Same query as getAvailableColumns, but the attributes are returned as one flat list
            // without category grouping.
            Table baseTable = Table.getTable("ADSMAttributeCategories");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(baseTable, Table.getTable("ADSMAttributeMappings"), new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMAttributeMappings"), Table.getTable("ADSMAttributeDetails"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            
            Criteria criteria=new Criteria(Column.getColumn("ADSMAttributeCategories", "MODULE_NAME"),"Reports",QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(Column.getColumn("ADSMAttributeCategories", "OBJECT_ID"),objectId,QueryConstants.EQUAL));
            query.setCriteria(criteria);
            ArrayList list = new ArrayList();
            list.add(new SortColumn(Column.getColumn("ADSMAttributeCategories", "PRIORITY"), true));
            list.add(new SortColumn(Column.getColumn("ADSMAttributeMappings", "PRIORITY"), true));
            query.addSortColumns(list);
            DataObject dataObj = CommonUtil.getPersistence().get(query);

            if(!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMAttributeCategories");
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    Integer categoryId = (Integer) row.get("CATEGORY_ID");
                    Iterator attribIterator = dataObj.getRows("ADSMAttributeMappings", new Criteria(Column.getColumn("ADSMAttributeMappings", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
                    while(attribIterator.hasNext()) {
                        Row attribRow = (Row) attribIterator.next();
                        Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
                        JSONObject attribMap = new JSONObject();
                        attribMap.put("ATTRIB_ID", attribId);
                        Row attribDetailsRow = dataObj.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));
                        attribMap.put("ATTRIB_COLUMN_NAME", attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
                        attribMap.put("ATTRIB_DISP_NAME", rb.getString((String) attribDetailsRow.get("ATTRIB_DISP_NAME")));
                        columnDetails.put(attribMap);
                    }
                }
            }
            // The object class supplies the attribute id ranges for this type.
            ObjectClass objClass  = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
            // The lower bound is the custom attribute start when defined, else the object's start
            // range; the upper bound is always the end range, both inclusive.
            int gThan = objClass.getStartRange();
            if(objClass.getCustomAttribStartRange()!=null) { 
                gThan = objClass.getCustomAttribStartRange();
            }
            int lThan = objClass.getEndRange();
            // Example: a start of 3000, a custom start of 3500 and an end of 3999 select ids 3500
            // to 3999. Without a custom start the range is 3000 to 3999.
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), gThan, QueryConstants.GREATER_EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), lThan, QueryConstants.LESS_EQUAL));
            query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            // Only attributes with an ADSMCustomIds row are added.
            query.addJoin(new Join("ADSMAttributeDetails", "ADSMCustomIds", new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            query.setCriteria(crit);
            // Only three columns are selected, the ones read below.
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
            dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("ADSMAttributeDetails");
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    JSONObject attribMap = new JSONObject();
                    attribMap.put("ATTRIB_ID", r.get("ATTRIB_ID"));
                    attribMap.put("ATTRIB_COLUMN_NAME", r.get("ATTRIB_COLUMN_NAME"));
                    attribMap.put("ATTRIB_DISP_NAME", rb.getString((String) r.get("ATTRIB_DISP_NAME")));
                    columnDetails.put(attribMap);
                }
                
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return columnDetails;
    }
    
    /**
     * Lists filter attributes for AD search: only attributes that support match criterion 2,
     * excluding attribute 1021.
     */
    public static JSONArray getADSearchFilterColumns(Integer objectId, AdventNetResourceBundle rb) {
        JSONArray filterDetails = new JSONArray();
        try{
            Table baseTable = Table.getTable("AdsmAttributeGroups");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Same group-to-attribute path as getColumnFilterInputs, without the component and
            // criterion-name tables.
            query.addJoin(new Join(baseTable, Table.getTable("AdsmAttribToAttribGroupMapping"), new String[] {"ATTRIB_GROUP_ID"}, new String[] {"ATTRIB_GROUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("AdsmAttribToAttribGroupMapping"), Table.getTable("ADSMCRAttribFilterMapping"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRAttribFilterMapping"), Table.getTable("ADSMAttributeDetails"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADSMCRAttribFilterMapping"), Table.getTable("AdsmAttribToCFMatchCriteria"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
            Criteria removeMemberOfFilter = new Criteria(Column.getColumn("AdsmAttribToCFMatchCriteria", "ATTRIB_ID"), 1021, QueryConstants.EQUAL).negate(); 
            // Rows must meet all three conditions: the attribute is not 1021, the criterion is 2,
            // and the object type matches.
            query.setCriteria(removeMemberOfFilter.and(new Criteria(Column.getColumn("AdsmAttribToCFMatchCriteria", "MATCH_CRITERIA_ID"), 2, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSMCRAttribFilterMapping", "OBJECT_ID"), objectId, QueryConstants.EQUAL))));
            ArrayList list = new ArrayList();
            list.add(new SortColumn(Column.getColumn("AdsmAttributeGroups", "ATTRIB_GROUP_ID"), true));
            list.add(new SortColumn(Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_ID"), true));
            query.addSortColumns(list);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                // The group structure is flattened; attributes are appended in group order and
                // then attribute order.
                Iterator it = dataObj.getRows("AdsmAttributeGroups");
                while(it.hasNext()) {
                    Row attribGroupRow = (Row) it.next();
                    Long attribGroupId = (Long) attribGroupRow.get("ATTRIB_GROUP_ID");
                    Criteria c = new Criteria(Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_GROUP_ID"),attribGroupId, QueryConstants.EQUAL);
                    Iterator attribListIterator = dataObj.getRows("AdsmAttribToAttribGroupMapping", c);
                    while(attribListIterator.hasNext()) {
                        Row attribRow = (Row) attribListIterator.next();
                        Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
                        JSONObject attribMap = new JSONObject();
                        attribMap.put("ATTRIB_ID", attribId);
                        Row attribDetailsRow = dataObj.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));
                        attribMap.put("ATTRIB_COLUMN_NAME", attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
                        attribMap.put("ATTRIB_DISP_NAME", rb.getString((String) attribDetailsRow.get("ATTRIB_DISP_NAME")));
                        filterDetails.put(attribMap);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return filterDetails;
    }
    
    /**
     * Returns default view columns, filter columns and menu actions per object type. The defaults
     * of login 1 are used when the login has none of its own or when the global setting is on.
     */
    public static JSONObject getSearchDefaultDetails(Long loginId){
        JSONObject defaultDetails = new JSONObject();
        try{
            // Boolean.parseBoolean returns false for null or for any text other than "true"
            // (ignoring case). An unset parameter therefore means per-login defaults.
            Boolean isGlobalOptionSelected = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("SET_ADSEARCH_SETTINGS_GLOBALLY"));
            
            Table baseTable = Table.getTable("ADSMSearchDefaultViewCols");
            
            SelectQuery checkUserQuery = new SelectQueryImpl(baseTable);
            checkUserQuery.addSelectColumn(Column.getColumn(null, "*"));
            checkUserQuery.setCriteria(new Criteria(Column.getColumn("ADSMSearchDefaultViewCols", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            
            // Only view-column rows decide whether the login has defaults of its own.
            DataObject checkUserDataObj = CommonUtil.getPersistence().get(checkUserQuery);
            if(checkUserDataObj.isEmpty() || isGlobalOptionSelected) {
                // Example: login 5 with no rows of its own, or any login while the global flag is
                // on, reads the defaults stored for login 1.
                loginId = 1L;
            }
            
            JSONObject defaultFilterList = new JSONObject();
            JSONObject defaultColumnList = new JSONObject();
            JSONObject defaultMgmtActionList = new JSONObject();
            Integer[] objectIds = {1,2,3,4};
            
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Inner joins mean a login's defaults are found only when it has rows in all three
            // tables; otherwise the lists stay empty and only the global flag is returned.
            query.addJoin(new Join(baseTable, Table.getTable("ADSMSearchDefaultFilterCols"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(baseTable, Table.getTable("ADSMSearchDefaultMgmtActions"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            // The login condition is on the filter table; the joins on LOGIN_ID tie the other two
            // tables to the same login.
            Criteria loginIdSelection = new Criteria(Column.getColumn("ADSMSearchDefaultFilterCols", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            query.setCriteria(loginIdSelection);
            
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            
            if(!dataObj.isEmpty()) {
                // Every object type from 1 to 4 gets a key, with empty lists when it has no rows.
                for(int i=0; i<objectIds.length; i++) {
                    ArrayList viewColumnList = new ArrayList();
                    ArrayList filterColumnList = new ArrayList();
                    ArrayList mgmtActionList = new ArrayList();
                    Integer objectId = objectIds[i];
                    Iterator it = dataObj.getRows("ADSMSearchDefaultViewCols", new Criteria(Column.getColumn("ADSMSearchDefaultViewCols", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
                    while(it.hasNext()) {
                        Row viewRow = (Row) it.next();
                        viewColumnList.add(viewRow.get("ATTRIB_ID"));
                    }
                    it = dataObj.getRows("ADSMSearchDefaultFilterCols", new Criteria(Column.getColumn("ADSMSearchDefaultFilterCols", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
                    while(it.hasNext()) {
                        Row filterRow = (Row) it.next();
                        filterColumnList.add(filterRow.get("ATTRIB_ID"));
                    }
                    it = dataObj.getRows("ADSMSearchDefaultMgmtActions", new Criteria(Column.getColumn("ADSMSearchDefaultMgmtActions", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
                    while(it.hasNext()) {
                        Row mgmtRow = (Row) it.next();
                        mgmtActionList.add(mgmtRow.get("MENU_ID"));
                    }
                    // Keys are object ids as strings, the same keys updateSearchDefaultDetails
                    // reads.
                    defaultColumnList.put(String.valueOf(objectId),viewColumnList);
                    defaultFilterList.put(String.valueOf(objectId),filterColumnList);
                    defaultMgmtActionList.put(String.valueOf(objectId),mgmtActionList);
                }
            }
            defaultDetails.put("defaultColumnList",defaultColumnList);
            defaultDetails.put("defaultfilterColumnList",defaultFilterList);
            defaultDetails.put("defaultMgmtAction",defaultMgmtActionList);
            // The global flag is returned even when no default rows were found.
            defaultDetails.put("isGlobalOptionSelected", isGlobalOptionSelected);
        }catch(Exception e){
            e.printStackTrace();
        }
        return defaultDetails;
    }
    
    /**
     * Replaces the current login's search defaults with those in searchDetails. Only login 1 may
     * change the global setting. The request must hold lists for every object type 1 to 4, or it
     * fails.
     */
    public static String updateSearchDefaultDetails(HttpServletRequest request,JSONObject searchDetails,AdventNetResourceBundle rb){
        String status = "Success";
        try{
            synchronized (CustomReportHandler.class) {
            
            // A missing session login makes the comparison below throw on unboxing, and the error
            // status is returned.
            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            if(loginId == 1) {
                // The flag is stored in its string form, which getSearchDefaultDetails parses back
                // with Boolean.parseBoolean.
                ADSMPersUtil.updateSyMParameter("SET_ADSEARCH_SETTINGS_GLOBALLY",searchDetails.get("isGlobalOptionSelected").toString());
            }
            Table baseTable = Table.getTable("ADSMSearchDefaultViewCols");
            
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Same joined query as the read path, so existing rows are found only when all three
            // tables have rows for the login.
            query.addJoin(new Join(baseTable, Table.getTable("ADSMSearchDefaultFilterCols"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(baseTable, Table.getTable("ADSMSearchDefaultMgmtActions"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            Criteria loginIdSelection = new Criteria(Column.getColumn("ADSMSearchDefaultFilterCols", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            query.setCriteria(loginIdSelection);
            
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            
            // Old rows are marked deleted in the same DataObject as the new rows, so the single
            // update() below replaces them together.
            if(!dataObj.isEmpty()) {
                dataObj.deleteRows("ADSMSearchDefaultViewCols", new Criteria(Column.getColumn("ADSMSearchDefaultViewCols", "LOGIN_ID"),loginId,QueryConstants.EQUAL));
                dataObj.deleteRows("ADSMSearchDefaultFilterCols", new Criteria(Column.getColumn("ADSMSearchDefaultFilterCols", "LOGIN_ID"),loginId,QueryConstants.EQUAL));
                dataObj.deleteRows("ADSMSearchDefaultMgmtActions", new Criteria(Column.getColumn("ADSMSearchDefaultMgmtActions", "LOGIN_ID"),loginId,QueryConstants.EQUAL));
            }
            
            // All three objects must be present, each keyed by object id as a string.
            JSONObject viewColsObj = searchDetails.getJSONObject("viewColumnList");
            JSONObject filterColsObj = searchDetails.getJSONObject("filterColumnList");
            JSONObject mgmtActionsObj = searchDetails.getJSONObject("mgmtActionList");
            
            Integer[] objectIds = {1,2,3,4};
            for(int i=0;i<objectIds.length; i++) {
                Row r;
                Integer objectId = objectIds[i];
                JSONArray viewCols = viewColsObj.getJSONArray(String.valueOf(objectId));
                for(int v=0;v<viewCols.length();v++){
                    r = new Row("ADSMSearchDefaultViewCols");
                    r.set("LOGIN_ID",loginId);
                    r.set("OBJECT_ID",objectId);
                    // getInt throws on a non-numeric id and aborts the update before update()
                    // runs, so the stored default rows are left untouched.
                    r.set("ATTRIB_ID",viewCols.getInt(v));
                    dataObj.addRow(r);
                }
                JSONArray filterCols = filterColsObj.getJSONArray(String.valueOf(objectId));
                for(int f=0;f<filterCols.length();f++){
                    r = new Row("ADSMSearchDefaultFilterCols");
                    r.set("LOGIN_ID",loginId);
                    r.set("OBJECT_ID",objectId);
                    r.set("ATTRIB_ID",filterCols.getInt(f));
                    dataObj.addRow(r);
                }
                JSONArray mgmtActions = mgmtActionsObj.getJSONArray(String.valueOf(objectId));
                for(int m=0;m<mgmtActions.length();m++){
                    r = new Row("ADSMSearchDefaultMgmtActions");
                    r.set("LOGIN_ID",loginId);
                    r.set("OBJECT_ID",objectId);
                    r.set("MENU_ID",mgmtActions.getInt(m));
                    dataObj.addRow(r);
                }
            }
            // One update() removes the rows marked for deletion and inserts the new ones.
            CommonUtil.getPersistence().update(dataObj);
            }
        }catch(Exception e){
            e.printStackTrace();
            status = rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_updating_search_defaults");
        }
        return status;
    }
    
    /**
     * Adds share rows for a report. Sharing with all writes a single row with login -1 and type -1
     * and ignores both id lists. Existing share rows are not removed first.
     */
    public static void shareCustomReport(Integer reportId, Boolean shareWithAll, ArrayList<Long> userLoginIdList, ArrayList<Long> groupLoginIdList, String permission, Long sharedByloginId) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            // A null shareWithAll throws when unboxed, and no share is written.
            if(shareWithAll) {
                Row r = new Row("ADSMCRVsLoginIdMapping");
                r.set("LOGIN_ID", -1L);
                r.set("REPORT_ID", reportId);
                r.set("SHARED_BY_LOGIN_ID", sharedByloginId);
                r.set("PERMISSION", permission);
                // -1 in both LOGIN_ID and TECHNICIAN_TYPE marks the everyone entry that
                // getSharedCRTechnicians and getSharedReportsCriteria look for.
                r.set("TECHNICIAN_TYPE", -1);
                dataObj.addRow(r);
            } else {
                for(Long loginId: userLoginIdList) {
                    Row r = new Row("ADSMCRVsLoginIdMapping");
                    r.set("LOGIN_ID", loginId);
                    r.set("REPORT_ID", reportId);
                    r.set("SHARED_BY_LOGIN_ID", sharedByloginId);
                    r.set("PERMISSION", permission);
                    // User and group shares differ only in TECHNICIAN_TYPE; group ids are written
                    // into LOGIN_ID just like user ids.
                    r.set("TECHNICIAN_TYPE", DelegationUtil.TECHNICIAN_USER);
                    dataObj.addRow(r);
                }

                for(Long loginId: groupLoginIdList) {
                    Row r = new Row("ADSMCRVsLoginIdMapping");
                    r.set("LOGIN_ID", loginId);
                    r.set("REPORT_ID", reportId);
                    r.set("SHARED_BY_LOGIN_ID", sharedByloginId);
                    r.set("PERMISSION", permission);
                    r.set("TECHNICIAN_TYPE", DelegationUtil.TECHNICIAN_GROUP);
                    dataObj.addRow(r);
                }
            }
            // One add() writes every share row of the call.
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception ex) {
            // Failures are only printed; the caller is not told.
            ex.printStackTrace();
        }
    }
    
    /**
     * "change" rewrites the permission and type of the share rows for this technician and report,
     * recording loginId as the sharer; "remove" deletes them. Any other action does nothing.
     */
    public static void updateSharedTechPermissions(Long loginId, Integer reportId, Long techId, Integer technicianType, String permission, String action) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), techId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            
            // A null action throws, and nothing changes.
            if(action.equalsIgnoreCase("change")) {
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRVsLoginIdMapping", crit);
                
                Iterator it  = dataObj.getRows("ADSMCRVsLoginIdMapping");
                while(it.hasNext()) {
                    Row r = (Row) it.next();
                    // The key columns are set to the same values they were selected by.
                    r.set("LOGIN_ID", techId);
                    r.set("REPORT_ID", reportId);
                    r.set("SHARED_BY_LOGIN_ID", loginId);
                    r.set("PERMISSION", permission);
                    r.set("TECHNICIAN_TYPE", technicianType);
                    dataObj.updateRow(r);
                }
                // All matched rows go out in one update().
                CommonUtil.getPersistence().update(dataObj);
            } else if(action.equalsIgnoreCase("remove")) {
                // Every share row of this technician id on this report is deleted.
                CommonUtil.getPersistence().delete(crit);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the login ids a report is shared with for one technician type; an error yields an
     * empty array.
     */
    public static Long[] getSharedCRTechnicianLoginIds(Integer reportId, Integer technicianType) {
        ArrayList<Long> sharedTechnicianList = new ArrayList<Long>();
        
        try {
            // Selects the share rows of one report and one technician type; with type -1 this
            // finds the everyone entry.
            Criteria crit = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), technicianType, QueryConstants.EQUAL));
            
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRVsLoginIdMapping", crit);
            
            Iterator it  = dataObj.getRows("ADSMCRVsLoginIdMapping");
            while(it.hasNext()) {
                Row row = (Row) it.next();
                sharedTechnicianList.add((Long) row.get("LOGIN_ID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An empty list yields a zero-length array, never null.
        return sharedTechnicianList.toArray(new Long[0]);
    }
    
    /**
     * With no current login, nothing is excluded from either list.
     */
    public static JSONObject getSharedCRTechnicians(Integer reportId, JSONObject searchParams) {
        return getSharedCRTechnicians(reportId, searchParams,null);
    }
    
    /**
     * Lists who a report is shared with: users and the everyone entry first, then groups.
     * currentLoginId, when given, is left out, and so are groups it belongs to unless it is a
     * direct user.
     */
    public static JSONObject getSharedCRTechnicians(Integer reportId, JSONObject searchParams,Long currentLoginId) {
        JSONObject resultObj = new JSONObject();
        JSONArray techDetailsArray = new JSONArray();
        boolean allTechExists = false;
        try {
            resultObj.put("shareWithAll", false);
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRVsLoginIdMapping"));
            query.addSelectColumn(Column.getColumn("ADSMCRVsLoginIdMapping", "REPORT_ID"));
            query.addSelectColumn(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSMCRVsLoginIdMapping", "PERMISSION"));
            query.addSelectColumn(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"));
            
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
            
            // Left joins keep share rows without a login row, which is the case for the -1
            // everyone entry.
            query.addJoin(new Join("ADSMCRVsLoginIdMapping","AaaLogin",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.LEFT_JOIN));
            query.addJoin(new Join("AaaLogin","AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN));
            
            // The first query covers user shares and the everyone entry (type -1); group shares
            // come from a second query.
            Criteria criteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), new int[]{DelegationUtil.TECHNICIAN_USER, -1}, QueryConstants.IN));
            if(currentLoginId != null) {
                // Only the current login's own user share is excluded here.
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), currentLoginId, QueryConstants.NOT_EQUAL));
            }
            if (searchParams != null) {
                String searchText = searchParams.optString("searchText", "");
                if (!searchText.equals("")) {
                    // The text is wrapped in asterisks for a contains match; for example, "ann"
                    // becomes "*ann*".
                    searchText = "*" + searchText + "*";
                    Criteria searchCriteria = new Criteria(Column.getColumn("AaaUser", "DISPLAY_NAME"), searchText, QueryConstants.LIKE);
                    criteria = criteria.and(searchCriteria);
                }

                String filterBy = searchParams.optString("filterBy", "");
                // filterBy is used as a column name only when it is one of the share table's own
                // columns.
                if (!filterBy.isEmpty() && isSharedReportColumn(filterBy.toUpperCase())) {
                    // filterVal is required once filterBy names a valid column, and it is compared
                    // as a string.
                    String filterVal = searchParams.getString("filterVal");
                    Criteria searchCriteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", filterBy.toUpperCase()), filterVal, QueryConstants.EQUAL);
                    criteria = criteria.and(searchCriteria);
                }
            }
            query.setCriteria(criteria);
            
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            
            Iterator it = dataObj.getRows("ADSMCRVsLoginIdMapping");
            while(it.hasNext()) {
                JSONObject techDetail = new JSONObject();
                Row row = (Row) it.next();
                Long loginId = (Long) row.get("LOGIN_ID");
                // Login -1 is the shared-with-everyone entry and has no login or user row, so it
                // is given fixed label keys instead.
                if(!loginId.equals(-1L)) {
                    Row loginTableRow = dataObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
                    // The user row is found through the login row's USER_ID.
                    Row userTableRow = dataObj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Long) loginTableRow.get("USER_ID"), QueryConstants.EQUAL));
                    String technicianName = (String) loginTableRow.get("NAME");
                    String domainName = (String) loginTableRow.get("DOMAINNAME");
                    Hashtable<String,String> domainFlatNameVsDomainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName();
                    // Domain flat names are mapped to the full domain name for the label where
                    // known.
                    if(domainFlatNameVsDomainName.containsKey(domainName)) {
                        domainName = domainFlatNameVsDomainName.get(domainName);
                    }
                    // Example: a flat name CORP known in the cache as corp.local, with login
                    // admin, gives the label corp.local\admin; an unknown flat name is kept as is.
                    techDetail.put("label", domainName+"\\"+technicianName);
                    techDetail.put("fullName", userTableRow.get("FULL_NAME"));
                    techDetail.put("permission", row.get("PERMISSION").toString());
                    techDetail.put("techType", row.get("TECHNICIAN_TYPE"));
                } else {
                    allTechExists = true;
                    // Resource keys are returned untranslated for the everyone entry.
                    techDetail.put("label", "admp.reports.sche_report.share_scheduler.all_technicians");
                    techDetail.put("fullName", "admp.reports.sche_report.share_scheduler.all_technicians");
                    techDetail.put("permission", row.get("PERMISSION").toString());
                    techDetail.put("techType", -1);
                    resultObj.put("shareWithAll", true);
                }
                techDetail.put("value", loginId);
                // Every entry from this first query is typed User, the everyone entry included.
                techDetail.put("type", "User");
                techDetailsArray.put(techDetail);
            }

            query = new SelectQueryImpl(Table.getTable("ADSMCRVsLoginIdMapping"));
            query.addSelectColumn(Column.getColumn("ADSMCRVsLoginIdMapping", "REPORT_ID"));
            query.addSelectColumn(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSMCRVsLoginIdMapping", "PERMISSION"));
            query.addSelectColumn(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"));
            
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
            
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "FULL_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));
            
            // Group shares store the group id in LOGIN_ID, so the share row joins the group table
            // on GROUP_ID and then the group details on OBJECT_GUID.
            query.addJoin(new Join(Table.getTable("ADSMCRVsLoginIdMapping"), Table.getTable("ADMPGroupBasedHDT"), new String[]{"LOGIN_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADSMGroupGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN));
            
            criteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_GROUP, QueryConstants.EQUAL));
            // A direct user is not excluded through groups here.
            if(currentLoginId != null && !TechnicianDataHandler.isDirectUser(currentLoginId)) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), currentLoginId, QueryConstants.NOT_EQUAL));
                query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"));
                query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"));
                // An extra inner join to the login-to-group mapping; rows where that mapping's
                // LOGIN_ID is the current login are dropped.
                query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("LoginIDvsADMPGroupMapping"), new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), currentLoginId, QueryConstants.NOT_EQUAL));
            }
            if (searchParams != null) {
                String searchText = searchParams.optString("searchText", "");
                if (!searchText.equals("")) {
                    searchText = "*" + searchText + "*";
                    // Groups are searched by group name, whereas users above are searched by
                    // display name.
                    Criteria searchCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), searchText, QueryConstants.LIKE);
                    criteria = criteria.and(searchCriteria);
                }

                String filterBy = searchParams.optString("filterBy", "");
                if (!filterBy.isEmpty() && isSharedReportColumn(filterBy.toUpperCase())) {
                    String filterVal = searchParams.getString("filterVal");
                    Criteria searchCriteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", filterBy.toUpperCase()), filterVal, QueryConstants.EQUAL);
                    criteria = criteria.and(searchCriteria);
                }
            }
            query.setCriteria(criteria);
            dataObj = CommonUtil.getPersistence().get(query);
            // One entry for each group row found by the joined query.
            it = dataObj.getRows("ADMPGroupBasedHDT");
            while(it.hasNext()) {
                JSONObject techDetail = new JSONObject();
                Row row = (Row) it.next();
                Long groupId = (Long) row.get("GROUP_ID");
                // The permission and type come from the share row with the same group id.
                Row permissionRow = dataObj.getRow("ADSMCRVsLoginIdMapping", new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping","LOGIN_ID"),groupId,QueryConstants.EQUAL));
                
                Row groupTableRow = dataObj.getRow("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), row.get("OBJECT_GUID"), QueryConstants.EQUAL));
                String technicianName = (String) groupTableRow.get("GROUP_NAME");
                String domainName = (String) groupTableRow.get("DOMAIN_NAME");
                // Group labels use the stored domain name directly, without the flat-name mapping
                // applied to users.
                techDetail.put("label", domainName+"\\"+technicianName);
                techDetail.put("fullName", groupTableRow.get("FULL_NAME"));
                techDetail.put("permission", permissionRow.get("PERMISSION"));
                techDetail.put("techType", permissionRow.get("TECHNICIAN_TYPE"));
                techDetail.put("value", groupId);
                techDetail.put("type", "Group");
                
                techDetailsArray.put(techDetail);
            }
                        
            // Search or filter parameters can hide the everyone entry from the list above, so its
            // existence is checked again without them.
            if(!allTechExists) {
                criteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"),-1L,QueryConstants.EQUAL);
                dataObj  = CommonUtil.getPersistence().get("ADSMCRVsLoginIdMapping", criteria);
                it = dataObj.getRows("ADSMCRVsLoginIdMapping");
                // Records whether an everyone entry exists at all, regardless of search text,
                // filter or current login.
                resultObj.put("shareWithAll", it.hasNext());
            }
            resultObj.put("shareWithDetails", techDetailsArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultObj;
    }
    
    /**
     * Column names accepted for filterBy, compared after upper-casing.
     */
    private static boolean isSharedReportColumn(String columnName) {
        return Arrays.asList("LOGIN_ID", "REPORT_ID", "SHARED_BY_LOGIN_ID", "PERMISSION", "TECHNICIAN_TYPE").contains(columnName);
    }
    
    public static void deleteCustomReportSharesOfUserHDT(long loginId) {
      // Removes user-type shares only; a group with the same numeric id keeps its shares.
      deleteCustomReportSharesOfHDT(loginId, DelegationUtil.TECHNICIAN_USER);
    }

    public static void deleteCustomReportSharesOfGroupHDT(long loginId) {
        // Removes group-type shares, the rows whose LOGIN_ID holds the group id.
        deleteCustomReportSharesOfHDT(loginId, DelegationUtil.TECHNICIAN_GROUP);
    }
    
    /**
     * Removes every share of a user or group technician, selected by login id and technician type.
     */
    public static void deleteCustomReportSharesOfHDT(long loginId,int technicianType) {
        try{
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            // Both the login id and the type must match, because user ids and group ids share the
            // LOGIN_ID column.
            deleteCriteria = deleteCriteria.and(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), technicianType, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(deleteCriteria);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
