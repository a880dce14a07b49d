/*
 * Collects NTFS folder and share permission entries for a report run and serves them back for
 * display and export. During generation, each object's property set goes through addRow. It
 * applies the license limit, splits attribute values into per-table rows queued under the
 * generation id, and pushes a quoted summary row to the status display. completedAction then
 * drains the queue or flushes the search indexer and marks the run finished, which also ends
 * executeTask's polling loop. For export, per-tab view settings are first stored in
 * tabSelectionDetails, from the request or from scheduler defaults. Those settings then drive
 * Elasticsearch queries that group ACE rows by a primary column into size-limited batches.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.FiltersUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractNTFSReportsListener extends com.adventnet.sym.adsm.common.webclient.reports.AbstractListener {

    /**
     * Per-tab view settings keyed by tab id string ("14" or "15", matching OBJECT_ID in
     * getSubreportDetails). fillTabSelectionDetails or fillDefaultTabSelectionDetails must fill it
     * before the export and ACE row methods read it, or their lookups return null.
     */
    protected Hashtable tabSelectionDetails = new Hashtable();
    protected String indexName;
    /**
     * Indexer that completedAction flushes and destroys for group-by view reports; nothing in this
     * class assigns it, so it must be set before completion.
     */
    protected ESIndexer esIndexer = null;
    /**
     * Per-subreport limit on summed ACE counts for one export batch; a batch is cut once any
     * subreport's running total is strictly greater than this.
     */
    private Integer MAX_ROWS_PER_EXPORT_QUERY = 10000;
    /**
     * Paging state for standard-mode getACERows; it is reset when startIndex is 1 and reused by
     * later pages of the same export.
     */
    private JSONObject aceRowsScrollProps = new JSONObject();
    /**
     * Static, so every listener instance shares the flag; exportReport overwrites it on each call
     * from the login's export file password.
     */
    private static boolean isPasswordPresent = false;

    /**
     * Sets the inherited indexPattern that the ReportESUtil retrievers and counters in this class
     * receive as their index name.
     */
    @Override
    public void setESIndexPattern() {
        this.indexPattern = "ntfspermissions";
    }

    public void addRow(Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Properties uiValues) {
        // Same as the full overload with no string-row map, so writer tables receive a null map.
        addRow(prop,guid,tableRowMap,relationalTableRowMap,uiValues,null);
    }

    public void addRow(Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Properties uiValues,Hashtable stringRowMap) {
        try {
            ArrayList values = null;
            ArrayList tableNames = new ArrayList();
            // For security-ACE sync reports only the base table is filled; other reports take
            // every table registered for the report id.
            if(Arrays.asList(ReportsUtil.SECURITYACES_SYNC_REPORTS).contains(reportId)) {
                tableNames.add(baseTableName);
            } else {
                tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
            }
            // Moves the base table to the front so its rows are built first, e.g. [A, Base, C]
            // becomes [Base, A, C]; an index of 0 or -1 (absent) leaves the list unchanged.
            int baseTableIndex = tableNames.indexOf(baseTableName);
            if(baseTableIndex > 0) {
                tableNames.remove(baseTableIndex);
                tableNames.add(0, baseTableName);
            }
            ArrayList writerTableList = ReportAttributeHandler.getInstance().getWriterTables();
            //Table Details Rows collection
            for ( int i=0; i < tableNames.size(); i++){
                String tableName = (String)tableNames.get(i);
                ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId);
                // Writer tables are filled as string rows through DBWriterUtil, and only while the
                // guid is not yet in guidList. addRow(Properties) adds the guid after this call,
                // so a repeated guid gets no second set of string rows. Other tables go through
                // createRows.
                if(writerTableList != null && writerTableList.contains(tableName)) {
                    if(!guidList.contains(guid)) {
                        DBWriterUtil.createStringRows(tableName, attributeList, stringRowMap, prop, uiValues, this, tableKey, guid);
                    }
                } else {
                    createRows(tableName, attributeList, tableRowMap, relationalTableRowMap, prop, uiValues, tableKey, guid);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the rows for one table from one object's attribute values and records each viewed
     * attribute's display text in uiValues. Single-valued attributes share one row r, while
     * multi-valued (RELATIONAL_TYPE 1) attributes spread their values over a list of rows, one per
     * value position. Every row is stamped with the guid under tempTableKey.
     */
    public void createRows(String tableName, ArrayList attributeList, Hashtable tableRowMap, Hashtable relationalTableRowMap, Properties prop, Properties uiValues, String tableKey, String guid) throws Exception {
        ArrayList rowList = new ArrayList();
        ArrayList values = null;
        ArrayList multipleTableRowList = new ArrayList();
        Integer relationalType = null;
        Row r= null;
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        for(int j=0; j < attributeList.size(); j++) {
            Properties p = (Properties) attributeList.get(j);
            String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
            String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
            // NTFS_PERMISSION columns are never written by this method.
            if(columnName.equalsIgnoreCase("NTFS_PERMISSION")) {
                continue;
            }
            Integer attributeId = (Integer) p.get("ATTRIB_ID");
            relationalType = (Integer) p.get("RELATIONAL_TYPE");
            // When a restricted attribute list is set, attributes outside it are skipped entirely
            // and add nothing to the rows or the UI values.
            if(toBeExecutedAttributeList != null && !toBeExecutedAttributeList.contains(ldapName)){ 
                continue;
            }
            values = (ArrayList) prop.get(ldapName);
            // The value list used below comes from getDBCustomizedValues for this column and LDAP
            // name.
            values = getDBCustomizedValues(columnName, ldapName, prop);
            // Custom-detail tables pass their values through getCustomFieldValues using the column
            // definition and resource bundle.
            if(tableName.endsWith("CustomDetails")) {
                ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
                values = getCustomFieldValues(values, colDef, rb);
            }
            StringBuffer buf = new StringBuffer();
            // Multi-valued attribute: value k goes into the k-th row of multipleTableRowList,
            // created on first use. Rows are therefore shared across attributes, e.g. X=[a,b] and
            // Y=[c] give rows {X=a,Y=c} and {X=b}. The UI text joins values with commas, giving
            // "a,b".
            if(relationalType.equals(new Integer(1))) {
                if(values != null && !values.isEmpty()) {
                    //rows creation
                    for(int k=0; k < values.size(); k++) {
                        String value = (String) values.get(k);
                        Row r1 = null;
                        if(multipleTableRowList.size() > k) {
                            r1 = (Row) multipleTableRowList.get(k);
                        } else {
                            r1 = new Row(tableName);
                            multipleTableRowList.add(k, r1);
                        }
                        r1.set(columnName, value);
                        r1.set(tempTableKey, guid);
                        buf.append(value);
                        if(k != values.size() - 1) {
                            buf.append(",");
                        }
                    }
                } else {
                    // With no values, a multi-valued attribute writes "-" into the single shared
                    // row r rather than creating per-value rows.
                    if(r == null) {
                        r = new Row(tableName);
                    }
                    r.set(columnName, "-");
                    buf.append("-");
                }
            } else {
                //rows creation
                if(values != null && !values.isEmpty()) {
                    // Single-valued attribute: only the first value is stored, even if the list
                    // holds more.
                    if(r == null) {
                        r = new Row(tableName);
                    }
                    r.set(columnName, values.get(0));
                    buf.append(values.get(0));
                } else {
                    if(r == null) {
                        r = new Row(tableName);
                    }
                    r.set(columnName, "-");
                    buf.append("-");
                }
            }
            // Only attributes in the user's view list contribute display text; the text is "-"
            // when there were no values.
            if(viewAttributeList.contains(attributeId)) {
                uiValues.put(attributeId, buf.toString());
            }
        }
        // The shared row is added ahead of the per-value rows, and it gets the guid here because
        // single-valued columns never set it.
        if( r!= null) {
            r.set(tempTableKey, guid);
            rowList.add(r);
        }
        if(multipleTableRowList.size() > 0){
            rowList.addAll(multipleTableRowList);
        }

        // The table is routed by the RELATIONAL_TYPE of the last attribute read in the loop. Type
        // 0 stores the row list in tableRowMap without a size check. Any other type stores it in
        // relationalTableRowMap only when at least one row was built.
        if(relationalType.equals(new Integer(0))) {
            tableRowMap.put( tableName, rowList);
        } else if(rowList.size() > 0) {
            relationalTableRowMap.put( tableName, rowList);
        }

    }

    /**
     * Entry point for each enumerated object. It needs noOfObjects and reportId to be set;
     * otherwise the run is stopped.
     */
    public void addRow(Properties prop) {
        if( (noOfObjects != null && reportId != null) ) {
            // License Check should be done for total No of Objects to be Fetched
            if(!noOfObjects.equalsIgnoreCase("unlimited")){  
                // Check whether the enumerated Objects Exceed the License Limit
                try {
                    int licensedCount = Integer.parseInt(noOfObjects);
                    // The limit applies to reports with id below 100, or to any report when the
                    // licensed count is exactly 100. With noOfObjects "50" and reportId 951,
                    // totalCount 60 passes; with "100", the 100th counted object stops the run.
                    // updateQueue is called before stopping so rows already queued are finished.
                    if((reportId < 100 && totalCount  >= licensedCount) || (totalCount >= licensedCount && licensedCount == 100)) {
                        updateQueue();
                        continueAction = false;
                        System.out.println("Number Of Objects exceeded beyond the License Limit");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                String guid = getGuid(prop);
                // Objects without a guid are logged and dropped before totalCount is increased, so
                // they do not count toward the license.
                if( guid == null ) {
                    reportLogger.log(Level.INFO, "SID is NULL for the Properties : "+prop);
                    return;
                }
                totalCount++;

                // The view attribute list is reloaded for each object until updateUICount has run
                // once.
                if(updatedCount < 1) {
                    viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(reportId, loginId);
                }
                Hashtable tableRowMap = new Hashtable();
                Hashtable relationalTableRowMap = new Hashtable();
                Properties uiValues = new Properties();
                Hashtable stringRowMap = new Hashtable();
                addRow(prop,guid,tableRowMap,relationalTableRowMap,uiValues,stringRowMap);
                // Rows are handed to the shared queue under this generation; guidList is updated
                // afterwards, which is what the writer-table check in the other addRow relies on.
                queue.add(generationId,guid,tableRowMap,relationalTableRowMap, baseTableName, stringRowMap);
                if(!guidList.contains(guid)) {
                    guidList.add(guid);
                }
                //UI row information
                StringBuffer b = new StringBuffer();
                // Builds a JavaScript-style array of quoted cells in view-list order. For view
                // list [5,7] with only 5 filled, the result is "['v','-']", where v is the value
                // after ListenerUtil.getDynamicUpdateValues. Blank or whitespace-only values also
                // become "-".
                b.append("[");
                for(int i=0; i < viewAttributeList.size(); i++) {
                    Integer attributeId = (Integer) viewAttributeList.get(i);
                    b.append("'");
                    String s = (String) uiValues.get(attributeId);
                    if(s != null && !s.trim().equalsIgnoreCase("")) {
                        s = ListenerUtil.getDynamicUpdateValues(attributeId, s); 
                        b.append(s);
                    } else {
                        b.append("-");
                    }
                    b.append("'");
                    if(i != (viewAttributeList.size() - 1)) {
                        b.append(",");
                    }
                }
                b.append("]");
                updateUI(uiValues,null, guid, b.toString() );
                // Lets the queue decide whether accumulated rows should be processed now for this
                // generation.
                queue.checkForNextUpdate(generationId);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        } else {
            continueAction = false;
            System.out.println("Number Of Objects exceeded beyond the License Limit");
        }
    }

    /**
     * Blocks the caller, checking every 100 ms, until the queue reports this generation complete;
     * an interrupt is printed and the wait continues.
     */
    public void updateQueue() {
        while(!queue.isCompleted(generationId) ){
            try{
                Thread.sleep(100);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty hook called by completedAction after the queue drains; subclasses can override it.
     */
    public void updatetables() {
    }

    /**
     * Returns the criteria filter ids as strings, in the order given by the comments.
     */
    protected ArrayList getCriteriaFilters() {
        ArrayList criteriaFilter = new ArrayList();
        //Full Control
        criteriaFilter.add("17");
        //Modify
        criteriaFilter.add("18");
        //Full Control on All Files
        criteriaFilter.add("19");
        //EveryOne Permissions With Full Control
        criteriaFilter.add("20");
        //Permissions of Selected Accounts
        criteriaFilter.add("21");
        //Permissions of Selected Group Members
        criteriaFilter.add("22");
        return criteriaFilter;
    }
    
    /**
     * Turns one ACE's numeric access mask into per-permission markers stored back in prop. It
     * expects list-valued accessMaskVal, permission (a Properties holding appliesTo and aceType)
     * and permissionType entries, reading element 0 of each. A missing entry throws.
     */
    protected void fillAccessMaskProps(Properties prop) {
        String permission = "";
        ArrayList accessMaskValArr = (ArrayList) prop.get("accessMaskVal");
        String accessMakValStr = (String) accessMaskValArr.get(0);
        Long accessMaskVal = new Long(accessMakValStr);
        ArrayList permissionArr = (ArrayList) prop.get("permission");
        Properties permProperties = (Properties) permissionArr.get(0);
        ArrayList appliesToArr = (ArrayList) permProperties.get("appliesTo");
        String appliesTo = (String) appliesToArr.get(0);
        ArrayList aceTypeArr = (ArrayList) permProperties.get("aceType");
        String aceType = (String) aceTypeArr.get(0);
        ArrayList permissionTypeArr = (ArrayList) prop.get("permissionType");
        String permissionType = ((String) permissionTypeArr.get(0)).toLowerCase();
        ArrayList maskArrayAllow = new ArrayList();
        maskArrayAllow.add("1");
        ArrayList maskArrayDeny = new ArrayList();
        maskArrayDeny.add("0");
        ArrayList maskArrayNotSet = new ArrayList();
        maskArrayNotSet.add("-");
        // Allow ACEs mark columns with "1"; any other ACE type marks them with "0".
        ArrayList maskArr = aceType.equalsIgnoreCase("admp.native.reports.ntfs_reports.permissions.accesstype_allow")?maskArrayAllow:maskArrayDeny;
        //Initialize all the Basic Permissions to "-"
        prop.put("accessMask_2032127",maskArrayNotSet);
        prop.put("accessMask_1245631",maskArrayNotSet);
        prop.put("accessMask_1179817",maskArrayNotSet);
        prop.put("accessMask_1179785",maskArrayNotSet);
        prop.put("accessMask_1048854",maskArrayNotSet);
        prop.put("accessMask_131241",maskArrayNotSet);
        prop.put("accessMask_Special",maskArrayNotSet);
        boolean advMasksExists = false;
        // Candidate masks; an entry is kept only when every one of its bits is set in the ACE
        // mask.
        Long[] maskVals = {2032127L, 32L, 1L, 128L, 8L, 2L, 4L, 256L, 16L, 64L, 65536L, 131072L, 262144L, 524288L, 1245631L ,1179817L, 1179785L, 1048854L, 131241L};
        ArrayList<Long> accessMaskVals = new ArrayList<Long>();
        // Branch 1 covers ACEs that apply to the folder, subfolders and files, and also every
        // share permission. It resolves the masks with inherit type 3, marks basic and special
        // columns, and builds a readable permission string.
        if(appliesTo.equalsIgnoreCase("admp.native.reports.ntfs_reports.permissions.appliesto_this_folder_subfolders_and_files") || permissionType.equals("share")) {
            // Bit test, e.g. an ACE mask of 3 keeps 1 and 2 (3&1=1, 3&2=2) but not 32 (3&32=0). A
            // composite mask is kept only if all of its bits are present.
            for(int i=0;i<maskVals.length;i++) {
                if((accessMaskVal & maskVals[i]) == maskVals[i]) {
                    accessMaskVals.add(maskVals[i]);
                }
            }
            // FileServerMgmtUtil resolves the kept masks for the inherit type. The basic list is
            // then taken from the basic-on-select expansion minus advanced masks, and the advanced
            // list from the resolved masks minus basic ones.
            ArrayList<Long> resultantMasks = FileServerMgmtUtil.updatePermissionVals(accessMaskVals, 3L, permissionType);
            ArrayList<Properties> permProps = FileServerMgmtUtil.getPropListFromPermVals(resultantMasks, permissionType, rb);
            ArrayList<Long> basicOnSelectMasks = FileServerMgmtUtil.fillWithBasicOnSelectVals(resultantMasks, permissionType);
            ArrayList<Long> basicMasks = FileServerMgmtUtil.removeAdvancedMasks(basicOnSelectMasks, permissionType);
            ArrayList<Long> advMasks = FileServerMgmtUtil.removeBasicMasks(resultantMasks, permissionType);
            for(Long maskVal : basicMasks) {
                prop.put("accessMask_"+maskVal,maskArr);
            }
            if(advMasks.size() > 0) {
                advMasksExists = true;
            }
            if(advMasksExists) {
                prop.put("accessMask_Special",maskArr);
            }
            // Joins each resolved permission's ACCESS_MASK_STRING with ", "; permissionStr is
            // added to the permission properties only when non-empty.
            for(Properties permProp : permProps) {
                if(permission.equals("")) {
                    permission += (String)permProp.get("ACCESS_MASK_STRING");
                } else {
                    permission += ", " + (String)permProp.get("ACCESS_MASK_STRING");
                }
            }
            if(!permission.equals("")) {
                ArrayList permStr = new ArrayList();
                permStr.add(permission);
                permProperties.put("permissionStr", permStr);
            }
        } else if(appliesTo.equalsIgnoreCase("admp.native.reports.ntfs_reports.permissions.appliesto_this_folder_and_subfolders") && !(accessMaskVal.equals(2032127L))) {
            Long inheritTypeId = FileServerMgmtUtil.getInheritTypeId(appliesTo,permissionType);
            for(int i=0;i<maskVals.length;i++) {
                if((accessMaskVal & maskVals[i]) == maskVals[i]) {
                    accessMaskVals.add(maskVals[i]);
                }
            }
            ArrayList<Long> resultantMasks = FileServerMgmtUtil.updatePermissionVals(accessMaskVals, inheritTypeId, permissionType);
            ArrayList<Long> basicOnSelectMasks = FileServerMgmtUtil.fillWithBasicOnSelectVals(resultantMasks,permissionType);
            ArrayList<Long> basicMasks = FileServerMgmtUtil.removeAdvancedMasks(basicOnSelectMasks,permissionType);
            ArrayList<Long> advMasks = FileServerMgmtUtil.removeBasicMasks(resultantMasks,permissionType);
            // Only the 131241 column can be marked here. An allow ACE needs 1179817, 131241 and
            // 1179785 all among the basic masks, while a deny ACE needs only 131241.
            if(aceType.equalsIgnoreCase("admp.native.reports.ntfs_reports.permissions.accesstype_allow") && basicMasks.contains(1179817L) && basicMasks.contains(131241L) && basicMasks.contains(1179785L)) {
                prop.put("accessMask_131241",maskArr);
            } else if(!aceType.equalsIgnoreCase("admp.native.reports.ntfs_reports.permissions.accesstype_allow") && basicMasks.contains(131241L)) {
                prop.put("accessMask_131241",maskArr);
            }
            // More than three basic masks, or any advanced mask, marks the Special column.
            if(basicMasks.size() > 3 || advMasks.size() > 0) {
                advMasksExists=true;
            }
            if(advMasksExists) {
                prop.put("accessMask_Special",maskArr);
            }
        } else {
            if(accessMaskVal.equals(2032127L)) {
                prop.put("accessMask_2032127",maskArr);
                prop.put("accessMask_1245631",maskArr);
                prop.put("accessMask_1179817",maskArr);
                prop.put("accessMask_1179785",maskArr);
                prop.put("accessMask_1048854",maskArr);
                prop.put("accessMask_131241",maskArr);
            }
            advMasksExists = true;
            if(advMasksExists) {
                prop.put("accessMask_Special",maskArr);
            }
        }
    }

    /**
     * Stores the flag computed from the "criterias" list as a one-element list, matching the
     * list-valued layout of the other properties.
     */
    protected void fillCriteriaFlag(Properties prop) {
        Long criteriaFlag = FiltersUtil.getCriteriaFlag((ArrayList)prop.get("criterias"));
        ArrayList criteriaFlagArray = new ArrayList();
        criteriaFlagArray.add(criteriaFlag);
        prop.put("criteriaFlag", criteriaFlagArray);
    }

    public void getRefineResultFilterProps(JSONObject filters, Properties showOnlyFilter, Properties excludeFilter,String  EVERYONE_WITH_FULCONTROL_FILTER,String PERMOF_SELECTED_ACCONTS_FILTER,String PERMOF_SELECTED_GROUPS_MEMBERS_FILTER,String domainName, Long loginId) {
        // Delegates to ReportInputUtil with this listener's reportId added.
        ReportInputUtil.getRefineResultFilterProps(reportId, filters,  showOnlyFilter,  excludeFilter, EVERYONE_WITH_FULCONTROL_FILTER, PERMOF_SELECTED_ACCONTS_FILTER, PERMOF_SELECTED_GROUPS_MEMBERS_FILTER, domainName, loginId);
    }
    public void completedAction() {
        completedAction(true);
    }
    /**
     * Finishes a run. With handleQueue false, the indexer and queue are left alone and only the
     * status and counters are updated.
     */
    public void completedAction(Boolean handleQueue){
        reportLogger.log(Level.INFO,"Receiving Completed Action");
        if(handleQueue){
            // Group-by view reports write to the search index: it is flushed, given 5 seconds,
            // then destroyed. Failures are printed and completion is still recorded.
            if(Arrays.asList(ReportsUtil.GROUPBY_VIEW_SUPPORTED_REPORTIDS).contains(reportId)) {
                try {
                    esIndexer.flush();
                    Thread.sleep(5000);
                    esIndexer.destroy();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Other reports wait for the queue to finish, run the updatetables hook, and then
                // deregister the generation; deregistering first would drop pending rows.
                updateQueue();
                updatetables();
                queue.deRegister(generationId);
            }
        }
        reportLogger.log(Level.INFO,"Updating Completed Action");
        // Marks the generation record with status 1. Setting isCompleted afterwards releases
        // executeTask's wait loop.
        ReportHandler.updateReportGenerationDetails( generationId, 1, desc, loginId);
        isCompleted = true;
        if(statusController!=null) {
            statusController.setIsCompleted(isCompleted );
        }
        // Counters are reset so the license check and view-list reload start fresh on the next run
        // with this instance.
        totalCount = 0;
        updatedCount = 0;
        reportLogger.log(Level.INFO,"Manual report generation completed for the reportID : "+reportId+" and generationId : "+generationId);
    }

    public void executeTask( ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig){
        executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }

    /**
     * Scheduled run: takes the login from the filter config, creates the generation record, and
     * starts a ReportThread. It then blocks until completedAction sets isCompleted.
     */
    public void executeTask( ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
        try{
            reportLogger.log(Level.INFO,"Execute Task Started ");
            loginId = reportFilterConfig.getLoginId();
            isCompleted = false;
            String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
            getDescription(new Object[]{schedulerDomains});
            generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
            // Builds the exclusion table from the excluded OU settings; the three-argument
            // overload passes null for both.
            Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, null);
            ReportThread action = new ReportThread(rb,loginId,containerList,getAttributeList(reportFilterConfig),this, excludeContainerHash);
            action.start();
            // Polls every 200 ms. If nothing ever calls completedAction, this call does not
            // return.
            while(!isCompleted){
                try{
                    Thread.sleep(200);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            ReportHandler.updateReportGenerationDetails( generationId, 1, desc, loginId);
            reportLogger.log(Level.INFO,"Execute Task Completed ");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called per displayed row. The increment also ends addRow's per-object reload of the view
     * attribute list once the first row is shown.
     */
    public void updateUICount(Properties uiValues, String objectClass, String guid) {
        if(statusController!=null) {
            statusController.updateStatus(uiValues, objectClass, guid );
        }
        updatedCount++;
    }

    /**
     * ANDs an INPUT_ID IN (...) condition onto crit, built from the request's result filters;
     * without filters crit is returned unchanged.
     */
    public Criteria getReportResultFilterCriteria(ReportReqParams reqParams, Criteria crit) {
        JSONArray rvcFiltersArray = reqParams.getRvcFilters();
        try {
            String columnName = "INPUT_ID";
            if(rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                // Each filter object adds one entry, its key; if an object has several keys the
                // last one iterated wins. For [{"12":"x"},{"15":"y"}] the values are {"12","15"}.
                // An empty object leaves a null slot.
                for (int index = 0; index < rvcFiltersArray.length(); index++) {
                    JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext()) {
                        String inputId = (String) iterator.next();
                        inputFiltervalues[index] = inputId;
                    }
                }
                // A null crit is replaced rather than combined.
                if (crit == null) {
                    crit = new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, QueryConstants.IN);
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, QueryConstants.IN));
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return crit;
    }

    /**
     * Background thread that calls the listener's addPermissions about once a second until
     * shutDown is called.
     */
    public class UpdateAction extends Thread {

        private AbstractNTFSReportsListener listener;
        private boolean shutDown=false;
        public UpdateAction(AbstractNTFSReportsListener li) {
            listener = li;
            super.setName("AbstractNTFSReportsActionThread");
        }
        public void run() {
            try {
                // The flag is checked only between iterations, so after shutDown one more
                // sleep-and-process cycle may run.
                while (!shutDown) {
                    checkAndProcess();
                }
                System.out.println("UpdateAction stops");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void checkAndProcess() {
            waitForUpdate(1000);
            process();
        }
        
        public void waitForUpdate(long  t) {
            try {
                Thread.sleep(t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Requests a stop; it does not interrupt a sleep already in progress.
         */
        public void shutDown() {
            shutDown=true;
        }

        public void process() {
            try {
                listener.addPermissions();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interactive run: takes the login from the session and the containers from the request's
     * containerDetails attribute, then starts a ReportThread and returns without waiting.
     */
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession(); 
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"); 
            checkAttributeList(attributeList);
            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList) containerDetails.get("domains");
            String reportDomains = getReportDomains(domains);
            getDescription(new Object[]{reportDomains});
            ReportThread action = new ReportThread(rb,loginId,containerList,attributeList,this, excludeContainerHash);
            action.start();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void exportReport(Row reportDetails, String reportType, Map inputParams, HttpServletRequest request, HttpServletResponse response, AbstractListener listener) {
        try {
            Boolean isSendMail = false;
            JSONObject reqParamsJSON = new JSONObject();
            // A non-empty sendmail parameter switches to mail mode and must be a JSON object; its
            // contents go into inputParams as a map.
            if(request.getParameter("sendmail") != null && request.getParameter("sendmail").length() > 0){
                isSendMail = request.getParameter("sendmail").length() > 0 ? true : false;
                reqParamsJSON = new JSONObject(request.getParameter("sendmail"));
            }
            // A non-empty export password for the login sets the shared isPasswordPresent flag and
            // is passed to the response header and mail setup.
            String password = PasswordUtil.getExportFilePassword(loginId);
            isPasswordPresent =  password != null && !password.isEmpty();
            if(isSendMail) {
                String reportName = (String)reportDetails.get("REPORT_NAME");
                inputParams.put("reportName",reportName);
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                inputParams.put("REPORT_ID", reportId);
                inputParams.put("sendmail", isSendMail);
                inputParams.put("sendMailParamsJSON", reqParamsJSON.toMap());
                ArrayList domainList = ListenerUtil.getDomainList(generationId);
                String domainStr = "";
                // Joins the generation's domains with commas, e.g. ["a","b"] gives "a,b".
                for(int i=0; i< domainList.size(); i++) {
                    if(i == 0) {
                        domainStr = (String)domainList.get(i);
                    } else {
                        domainStr += "," + (String)domainList.get(i);
                    }
                }
                inputParams.put("loginId",loginId);
                inputParams.put("DOMAIN_NAME",domainStr);
                inputParams.put("rb", rb);
                ExportDataSource eds = new ExportDataSource(inputParams, null);
                eds.setResponseHeader(response, password, reportType, (String)inputParams.get("fileName"), inputParams);
            }
            // Tab settings must be stored before the group-view export runs, because that export
            // reads them through tabSelectionDetails.
            fillTabSelectionDetails(request, inputParams);
            HashMap inputHash = ListenerUtil.getInputValues(generationId, reportId, request);
            ArrayList inputList = (ArrayList) inputHash.get("trusteesList");
            // Any report type containing "pdf", in any case, takes the PDF exporter.
            if(reportType.toLowerCase().indexOf("pdf") != -1) {
                ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
            } else {
                ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
            }
            ReportExportUtil.setMailParams(inputParams, isSendMail, password, null);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns two fixed subreports: "1" for NTFS folders (OBJECT_ID 14) and "2" for shares
     * (OBJECT_ID 15). OBJECT_ID is the tab id used as the key into tabSelectionDetails.
     */
    public ArrayList getSubreportDetails() {
        //SubReportId, Name, FileName, Heading, DetailsTable
        ArrayList propList = new ArrayList();
        Properties prop;
        prop = new Properties();
        prop.put("SUBREPORT_ID", "1");
        prop.put("NAME", "NTFS");
        prop.put("FILE_NAME", "SubReportDesign.xml");
        prop.put("HEADING", "admp.subreports.heading.ntfs_permissions");
        prop.put("OBJECT_ID", 14);
        prop.put("OBJECT_CLASS", "folder");
        prop.put("DETAILS_TABLE", "ADSMFolderPermissionDetails");
        propList.add(prop);
        prop = new Properties();
        prop.put("SUBREPORT_ID", "2");
        prop.put("NAME", "SHARE");
        prop.put("FILE_NAME", "SubReportDesign.xml");
        prop.put("HEADING", "admp.subreports.heading.share_permissions");
        prop.put("OBJECT_ID", 15);
        prop.put("OBJECT_CLASS", "share");
        prop.put("DETAILS_TABLE", "ADSMNTSSharePermDetails");
        propList.add(prop);
        return propList;
    }

    /**
     * Parses the per-tab view state (search, sort, view id) and the trustee output filter, storing
     * one Properties per tab in tabSelectionDetails.
     */
    public void fillTabSelectionDetails(HttpServletRequest request, Map inputParams) {
        try{
            JSONObject params = new JSONObject();
            JSONObject resultFilters = new JSONObject();
            // Without a "params" request parameter, the settings are taken out of inputParams.
            // Removing them means a second call with the same map finds none and fails inside the
            // try.
            if( (request.getParameter("params") == null) && inputParams != null) {
                params = (JSONObject) inputParams.remove("params");
                resultFilters = (JSONObject) inputParams.remove("resultFilters");
            } else {
                params = new JSONObject(request.getParameter("params"));
                resultFilters = new JSONObject(request.getParameter("resultFilters"));
            }
            Iterator it = params.keys();
            while(it.hasNext()) {
                String key = (String) it.next();
                // Skips the isPrintPreview flag, which sits among the tab entries.
                if(key.equalsIgnoreCase("isPrintPreview")){
                    continue;
                }
                JSONObject tabDetails = params.getJSONObject(key);
                String tabId = tabDetails.get("tabId").toString();
                String viewId = tabDetails.get("viewId").toString();
                JSONObject searchText = tabDetails.getJSONObject("searchText");
                JSONObject searchCriteriaType = tabDetails.getJSONObject("searchCriteriaType");
                String matchingCriteria = tabDetails.getString("matchingCriteria");
                Integer sortAttribId = tabDetails.getInt("sortAttribId");
                Boolean sortingOrder = tabDetails.getBoolean("sortingOrder");
                Boolean primaryColumnSortOrder = tabDetails.getBoolean("primaryColumnSortOrder");
                String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(Integer.valueOf(Integer.parseInt(tabId))).getObjectClass();
                Properties prop = new Properties();
                prop.put("viewId", viewId);
                prop.put("searchText", searchText );
                prop.put("searchCriteriaType", searchCriteriaType);
                prop.put("matchingCriteria", matchingCriteria);
                prop.put("sortAttribId", sortAttribId);
                prop.put("sortingOrder", sortingOrder);
                prop.put("objectClass", objectClass);
                prop.put("primaryColumnSortOrder", primaryColumnSortOrder);
                // Merges the trustee filters into one input-id-to-name object, where a later
                // duplicate id overwrites an earlier one. The result is stored only when
                // non-empty, so an empty list means no filtering.
                if(resultFilters.has("rvcFilter")) {
                    JSONObject rvcFilter = resultFilters.getJSONObject("rvcFilter");
                    if(rvcFilter.has("trusteeList")) {
                        JSONArray outputFiltersList = rvcFilter.getJSONArray("trusteeList");
                        JSONObject outputFilter = new JSONObject();
                        for(int i=0; i < outputFiltersList.length(); i++) {
                            JSONObject trustee = outputFiltersList.getJSONObject(i);
                            Iterator trusteeIt = trustee.keys();
                            while(trusteeIt.hasNext()) {
                                String inputId = (String) trusteeIt.next();
                                String inputName = trustee.getString(inputId);
                                outputFilter.put(inputId, inputName);
                            }
                        }
                        // The same merged filter is attached to every tab processed in this loop.
                        if(outputFilter.length() > 0) {
                            prop.put("outputFiltersList", outputFilter);
                        }
                    }
                }
                tabSelectionDetails.put(tabId, prop);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Scheduler defaults: tabs 14 and 15 get the same view, empty search, AND matching and the
     * configured sort.
     */
    public void fillDefaultTabSelectionDetails(ReportFilterConfig rfConfig){
        try{
            Properties sortColProps = rfConfig.getSortColumnProp();
            String tabId = "14";
            String viewId = "1";
            // Report 951 uses view "11" instead of "1".
            if(reportId == 951) {
                viewId = "11";
            }
            JSONObject searchText = new JSONObject();
            JSONObject searchCriteriaType = new JSONObject();
            String matchingCriteria = "AND";
            Integer sortAttribId = (Integer)sortColProps.get("columnID");
            // Only a sortBy of exactly "asc" gives ascending; anything else, including null, gives
            // descending.
            Boolean sortingOrder = "asc".equals((String)sortColProps.get("sortBy")) ? true : false;
            Boolean primaryColumnSortOrder = true;
            String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(Integer.valueOf(Integer.parseInt(tabId))).getObjectClass();
            Properties prop = new Properties();
            prop.put("viewId", viewId);
            prop.put("searchText", searchText );
            prop.put("searchCriteriaType", searchCriteriaType);
            prop.put("matchingCriteria", matchingCriteria);
            prop.put("sortAttribId", sortAttribId);
            prop.put("sortingOrder", sortingOrder);
            prop.put("objectClass", objectClass);
            prop.put("primaryColumnSortOrder", primaryColumnSortOrder);
            // Only tab 14 carries the filter config, so the config-based column filter is applied
            // to folder queries and not to share queries.
            prop.put("ReportFilterConfig", rfConfig);
            tabSelectionDetails.put(tabId, prop);

            // The search objects are shared by both tabs rather than copied.
            tabId = "15";
            objectClass = DirectoryObjectAPI.getInstance().getObjectClass(Integer.valueOf(Integer.parseInt(tabId))).getObjectClass();
            prop = new Properties();
            prop.put("viewId", viewId);
            prop.put("searchText", searchText );
            prop.put("searchCriteriaType", searchCriteriaType);
            prop.put("matchingCriteria", matchingCriteria);
            prop.put("sortAttribId", sortAttribId);
            prop.put("sortingOrder", sortingOrder);
            prop.put("objectClass", objectClass);
            prop.put("primaryColumnSortOrder", primaryColumnSortOrder);
            tabSelectionDetails.put(tabId, prop);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList getSubReportAttributes(String subReportId) {
        return getSubReportAttributes(subReportId, false);
    }

    /**
     * Looks up the subreport by id and returns its column list. An unknown id gives an empty list.
     * A subreport without stored tab settings throws on the null tab properties.
     */
    public ArrayList getSubReportAttributes(String subReportId, Boolean isSchedule) {
        ArrayList<Properties> subRepProps = getSubreportDetails();
        for(Properties subRepProp : subRepProps ) {
            if(subReportId.equals((String)subRepProp.get("SUBREPORT_ID"))) {
                String name = (String) subRepProp.get("NAME");
                // Scheduled share exports use the share view attributes directly and skip the tab
                // settings.
                if(name.equals("SHARE") && isSchedule) {
                    return ReportAttributeHandler.getInstance().getIndexFieldProps(ReportAttributeHandler.getInstance().getViewAttributesList(reportId, "share", loginId));
                }
                String tabIdStr = String.valueOf(subRepProp.get("OBJECT_ID"));
                Properties tabProp = (Properties)tabSelectionDetails.get(tabIdStr);
                String viewIdStr = (String)tabProp.get("viewId");
                String objectClass = (String)tabProp.get("objectClass");
                // Report 953 asks for view columns without an object class.
                if(reportId == 953) {
                    objectClass = null;
                }
                return ReportAttributeHandler.getInstance().getViewIndexFieldColumns(reportId, objectClass, loginId);
            }
        }
        // No subreport matched the id.
        return new ArrayList();
    }

    /**
     * Builds export data for one input (trustee) as a list of groups. Each group holds up to five
     * batches, and each batch holds rows whose ACE data is fetched later through the query
     * descriptors made by fillSubReportSelectQuery. The first loop gathers primary column values
     * and per-value ACE counts; the second cuts them into batches. Errors are printed and whatever
     * groups were complete are returned.
     */
    @Override
    public ArrayList getGroupRowsExportData(Hashtable inputValues, ArrayList subRepAttributeList, Boolean isSchedule, ArrayList<Properties> subReportDetails) {
        ArrayList resultGroupList = new ArrayList();
        ArrayList resultList = new ArrayList();
        try{
            String inputName = (String) inputValues.get("INPUT_NAME");
            Long inputId = (Long) inputValues.get("INPUT_ID");
            String inputIdStr = String.valueOf(inputValues.get("INPUT_ID"));
            String baseTableName = null;
            String resultTableName = null;
            ArrayList<String> primaryColumnList = new ArrayList();
            Hashtable primaryColValues = new Hashtable();
            Hashtable subReportVsPrimColACEsCount = new Hashtable();
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
            ArrayList<String> colSearchExcluded = new ArrayList();
            for(Properties subReportProp : subReportDetails) {
                String subReportId = (String) subReportProp.get("SUBREPORT_ID");
                String detailsTable = (String) subReportProp.get("DETAILS_TABLE");
                Integer tabId = (Integer) subReportProp.get("OBJECT_ID");
                String name = (String)subReportProp.get("NAME");
                Properties tabProp = (Properties)tabSelectionDetails.get(tabId.toString());
                // With a trustee filter on the tab, a subreport is skipped for inputs not in the
                // filter, so its counts never enter the batching.
                Boolean applyOutputFilter = tabProp.containsKey("outputFiltersList") ? true : false;
                JSONObject outputFiltersList = applyOutputFilter ? (JSONObject)tabProp.get("outputFiltersList") : new JSONObject();
                if(applyOutputFilter && !outputFiltersList.has(inputIdStr)){
                    continue;
                }
                ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(tabId);
                baseTableName = objectClass.getBaseTable();
                String permissionType = objectClass.getObjectClass();
                // The "ntfs" object class is queried under the "folder" permission type.
                if(permissionType.equalsIgnoreCase("ntfs")) {
                    permissionType = "folder";
                }
                Long viewId = new Long((String)tabProp.get("viewId"));
                JSONObject primaryColumn = ReportESUtil.getPrimaryViewColumn(reportId, viewId, tabId);
                JSONObject primaryUniqueColumn = primaryColumn.getJSONObject("primaryUniqueColumn");
                JSONObject primaryValueColumn = primaryColumn.getJSONObject("primaryValueColumn");
                ArrayList attributeList = getSubReportAttributes(subReportId);
                if(isSchedule) {
                    attributeList = name.equals("NTFS") ? subRepAttributeList : ReportAttributeHandler.getInstance().getIndexFieldProps(ReportAttributeHandler.getInstance().getViewAttributesList(reportId, "share", loginId));
                }
                boolean isRelationTypeExists = false;
                for(int i=0; i < attributeList.size(); i++) {
                    Properties attributeProp = (Properties) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
                    if(relationalType.equals(new Integer(1))) {
                        isRelationTypeExists = true;
                    }
                }
                Boolean primaryColumnSortOrder = (Boolean)tabProp.get("primaryColumnSortOrder");
                JSONObject reqParams = new JSONObject();
                reqParams.put("searchText", tabProp.get("searchText"));
                reqParams.put("searchCriteriaType", tabProp.get("searchCriteriaType"));
                reqParams.put("matchingCriteria",tabProp.get("matchingCriteria"));
                Hashtable primColVsACEsCount = new Hashtable();
                // Column search from the tab settings; in scheduled mode the config filter is
                // ANDed in, or used alone when there is no search.
                ESQueryBuilder queryBuilder = ReportESUtil.getColumnSearchQueryBuilders(attributeList, reqParams);
                if(isSchedule && tabProp.containsKey("ReportFilterConfig")) {
                    ReportFilterConfig rfConfig = (ReportFilterConfig)tabProp.get("ReportFilterConfig");
                    ESQueryBuilder filterQueryBuilder = rfConfig.getColFilterQueryBuilder(domainName, 1L, rb);
                    if(queryBuilder != null) {
                        if(filterQueryBuilder != null) {
                            queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, filterQueryBuilder, "AND");
                        }
                    } else {
                        queryBuilder = filterQueryBuilder;
                    }
                }
                // Fills the shared primary value list and value map across all subreports, plus
                // this subreport's per-value ACE counts.
                ESSearchRetriever esSearchRetriever = ReportESUtil.getPrimaryColumRetriever(reportId, indexPattern, generationId, permissionType, inputId, queryBuilder, primaryColumn, primaryColumnSortOrder);
                ReportESUtil.getPrimaryColumValues(esSearchRetriever, primaryColumn, primaryColumnList, primaryColValues, primColVsACEsCount);
                subReportVsPrimColACEsCount.put(subReportId, primColVsACEsCount);
            }
            ArrayList<String> tempList = new ArrayList();
            Hashtable subReportVsTotalCount = new Hashtable();
            int groupListSize = 0;
            // A batch is cut at the last value, at 1000 values, or when any subreport's summed ACE
            // count goes over MAX_ROWS_PER_EXPORT_QUERY. Totals restart after every batch.
            for (int i = 0 ; i < primaryColumnList.size() ;  i++ ) {
                tempList.add(primaryColumnList.get(i));
                fillSubReportTotalRowsCount(subReportVsTotalCount, subReportVsPrimColACEsCount, primaryColumnList.get(i));
                Boolean isMaxRowCountReached = isMaxRowCountReached(subReportVsTotalCount);
                if((i == primaryColumnList.size() - 1) ||  isMaxRowCountReached || (tempList.size() >= 1000)) {
                    // The value that pushed a batch over the limit is taken out and i is stepped
                    // back, so it starts the next batch. With counts 6000 then 5000 the sum is
                    // 11000, so [a,b] becomes [a] and b is reprocessed. A single value over the
                    // limit still forms its own batch.
                    if(isMaxRowCountReached && (tempList.size() > 1)) {
                        tempList.remove(primaryColumnList.get(i--));
                    }
                    ArrayList rowDataList = fillSubReportSelectQuery(tempList, primaryColValues, inputId, subRepAttributeList, isSchedule, reportRow, colSearchExcluded, subReportDetails);
                    resultList.addAll(rowDataList);
                    tempList = new ArrayList();
                    subReportVsTotalCount = new Hashtable();
                    // Every fifth batch closes a group, and the last value closes the final group;
                    // when that value was pushed back, the group closes on the revisit.
                    if(++groupListSize == 5 ||  i == primaryColumnList.size() - 1) {
                       resultGroupList.add(resultList);
                       resultList = new ArrayList();
                       groupListSize = 0;
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return resultGroupList;
    }

    /**
     * Adds each subreport's ACE count for one primary value to its running total, e.g. a total of
     * 400 plus a count of 250 gives 650. Subreports without that value are left as they are.
     */
    private void fillSubReportTotalRowsCount(Hashtable subReportVsTotalCount, Hashtable subReportVsPrimColACEsCount, String primaryColumn) {
        Set<String> keys = subReportVsPrimColACEsCount.keySet();
        Iterator<String> itr = keys.iterator();
        while(itr.hasNext()) {
            String subReportId = itr.next();
            Hashtable primColVsCount = (Hashtable) subReportVsPrimColACEsCount.get(subReportId);
            if(primColVsCount.containsKey(primaryColumn)) {
                Integer count = (Integer) primColVsCount.get(primaryColumn);
                if(subReportVsTotalCount.containsKey(subReportId)) {
                    count += ((Integer) subReportVsTotalCount.get(subReportId));
                }
                subReportVsTotalCount.put(subReportId, count);
            }
        }
    }

    /**
     * True when any subreport's running total is strictly above the limit; exactly 10000 does not
     * count.
     */
    private Boolean isMaxRowCountReached(Hashtable subReportVsTotalCount) {
        Set<String> keys = subReportVsTotalCount.keySet();
        Iterator<String> itr = keys.iterator();
        while(itr.hasNext()) {
            String subReportId = itr.next();
            Integer count = (Integer) subReportVsTotalCount.get(subReportId);
            if(count > MAX_ROWS_PER_EXPORT_QUERY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one query descriptor per subreport, restricted to the batch's primary values, and
     * then emits one row per value. Each row is the display value followed by, for each subreport,
     * a table holding that descriptor and the value, so the ACE rows can be fetched per value
     * later.
     */
    private ArrayList fillSubReportSelectQuery(ArrayList<String> uniqueColList, Hashtable primaryColValues, Long inputId, ArrayList subRepAttributeList, Boolean isSchedule, Row reportRow, ArrayList colSearchExcluded, ArrayList<Properties> subReportDetails) {
        ArrayList rowDataList = new ArrayList();
        try {
            Boolean isRelationTypeExists = false;
            ArrayList<Hashtable> subReportQueries = new ArrayList();
            for(Properties subReportProp : subReportDetails) {
                ArrayList attributeList = new ArrayList();
                Integer objectId = (Integer)subReportProp.get("OBJECT_ID");
                String subReportId = (String) subReportProp.get("SUBREPORT_ID");
                String detailsTable = (String) subReportProp.get("DETAILS_TABLE");
                String permissionType = (String) subReportProp.get("OBJECT_CLASS");
                String name = (String)subReportProp.get("NAME");
                Properties tabProp = (Properties) tabSelectionDetails.get(objectId.toString());
                Long viewId = new Long((String)tabProp.get("viewId"));
                JSONObject primaryColumn = ReportESUtil.getPrimaryViewColumn(reportId, viewId, objectId);
                String primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn").getString("FIELD_NAME");
                String primValueCol = primaryColumn.getJSONObject("primaryValueColumn").getString("FIELD_NAME");
                ArrayList primColArray = new ArrayList();
                primColArray.add(primUniqueCol);
                primColArray.add(primValueCol);
                attributeList = getSubReportAttributes(subReportId);
                if(isSchedule) {
                    attributeList = name.equals("NTFS") ? subRepAttributeList : ReportAttributeHandler.getInstance().getIndexFieldProps(ReportAttributeHandler.getInstance().getViewAttributesList(reportId, "share", loginId));
                }
                for(int i=0; i < attributeList.size(); i++) {
                    Properties attributeProp = (Properties) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
                    if(relationalType.equals(new Integer(1))) {
                        isRelationTypeExists = true;
                    }
                }
                JSONObject reqParams = new JSONObject();
                reqParams.put("searchText", tabProp.get("searchText"));
                reqParams.put("searchCriteriaType", tabProp.get("searchCriteriaType"));
                reqParams.put("matchingCriteria",tabProp.get("matchingCriteria"));
                ESQueryBuilder columnSearchQueryBuilder = null;
                // Subreport ids listed in colSearchExcluded get no column search, only the
                // scheduled filter when present.
                if(!colSearchExcluded.contains(subReportId)) {
                    columnSearchQueryBuilder = ReportESUtil.getColumnSearchQueryBuilders(attributeList, reqParams);
                }
                if(isSchedule && tabProp.containsKey("ReportFilterConfig")) {
                    ReportFilterConfig rfConfig = (ReportFilterConfig)tabProp.get("ReportFilterConfig");
                    ESQueryBuilder filterQueryBuilder = rfConfig.getColFilterQueryBuilder(domainName, 1L, rb);
                    if(columnSearchQueryBuilder != null) {
                        if(filterQueryBuilder != null) {
                            columnSearchQueryBuilder = ESQueryBuilder.getESQueryBuilder(columnSearchQueryBuilder, filterQueryBuilder, "AND");
                        }
                    } else {
                        columnSearchQueryBuilder = filterQueryBuilder;
                    }
                }
                Integer sortAttributeId = (Integer) tabProp.get("sortAttribId");
                ArrayList<Integer> excludeAttribForSort = new ArrayList();
                excludeAttribForSort.add(primaryColumn.getJSONObject("primaryUniqueColumn").getInt("ATTRIB_ID"));
                // A sort id of -1, or one not found in the attribute list, falls back to the
                // default sort attribute, excluding the primary unique column.
                if( sortAttributeId.equals(new Integer(-1))) {
                    sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList, excludeAttribForSort);
                }
                Properties sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                if(sortAttributeProp == null) {
                    sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList, excludeAttribForSort);
                    sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                }
                // Sort direction comes from the tab's sortingOrder; the permission type here is
                // OBJECT_CLASS from the subreport details.
                ESSearchRetriever esRetriever = ReportESUtil.getSubReportESRetriever(reportId, indexPattern, generationId, permissionType, inputId, primUniqueCol, uniqueColList, columnSearchQueryBuilder, (String)sortAttributeProp.get("FIELD_NAME"), (Boolean)tabProp.get("sortingOrder"));
                Hashtable subreportData = new Hashtable();
                subreportData.put("name", name);
                subreportData.put("attr", attributeList);
                subreportData.put("esRetriever", esRetriever);
                subreportData.put("rowIdColumn", "UNIQUE_ID");
                subreportData.put("primColColumn", primUniqueCol);
                subreportData.put("primValColumn", primValueCol);
                subreportData.put("reportId", reportId);
                subReportQueries.add(subreportData);
            }
            // Unique values with no stored display value get null as their first cell.
            for(String uniqueCol : uniqueColList) {
                String uniqueVal = (String) primaryColValues.get(uniqueCol);
                ArrayList rowData = new ArrayList();
                rowData.add(uniqueVal);
                for(int i=0; i < subReportQueries.size(); i++) {
                    Hashtable subReportData = subReportQueries.get(i);
                    Hashtable subReportProps = new Hashtable();
                    subReportProps.put("QueryProps", subReportData);
                    subReportProps.put("UniqueColumn", uniqueCol);
                    rowData.add(subReportProps);
                }
                rowDataList.add(rowData);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return rowDataList;
    }

    /**
     * Reads a query whose columns are primary value, display value and ACE count, in that order.
     * The first display value seen for a primary value is kept, while the count is overwritten by
     * the last row seen.
     */
    private void getPrimaryColumValues(SelectQuery sq, ArrayList primaryColumns, Hashtable primaryColumnValues, Hashtable primColVsACESCount) {
        Connection connection = null;
        DataSet dataSet = null;
        Integer ret = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq,connection);
            while (dataSet.next()) {
                String primCol = (String) dataSet.getValue(1);
                String primColVal = (String) dataSet.getValue(2);
                if(!primaryColumns.contains(primCol)) {
                    primaryColumns.add(primCol);
                    primaryColumnValues.put(primCol, primColVal);
                }
                // The third column must be an Integer or the cast fails.
                primColVsACESCount.put(primCol,(Integer) dataSet.getValue(3));
            }
        } catch(QueryConstructionException qe) {
            ret = 0;
        } catch(Exception ex) {
           ex.printStackTrace();
        } finally {
            // The dataset is closed before the connection, and close failures are ignored so the
            // connection is still released.
            try {
                if( dataSet != null ) {
                    dataSet.close();
                }
            } catch (SQLException ignoredSQLException) {
            }
            try {
                if( connection != null ) {
                    connection.close();
                }
            } catch (SQLException ignoredSQLException) {
            }
        }
    }
    
    /**
     * A single pseudo-attribute with id 70000 for the unique value column, built as Properties and
     * used as a Hashtable.
     */
    public ArrayList getExportAttributesList() {
        Hashtable attributeProps = new Properties();
        attributeProps.put("ATTRIB_ID", 70000);
        attributeProps.put("ATTRIB_DISP_NAME","Unique Value");
        attributeProps.put("ATTRIB_LDAP_NAME", "uniqueValue");
        ArrayList attributeList = new ArrayList();
        attributeList.add(attributeProps);
        return attributeList;
    }
    
    /**
     * No schedule share attributes are defined here.
     */
    public Integer[] getScheduleShareAttributes() {
        return new Integer[0];
    }

    public ArrayList getACERows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, String subReportId) {
        return getACERows(attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit, subReportId, null);
    }

    /**
     * Has two modes. With inputId set (standard export), it returns one page of ACE rows for that
     * input, sorted by the tab's settings. With inputId null, it returns a one-element list
     * holding the matching ACE count, or an empty list when there is none. Without stored tab
     * settings, or with an unknown subreport id, it returns an empty list.
     */
    public ArrayList getACERows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, String subReportId, Long inputId) {
        try {
            // Tab settings must be stored first by one of the fill methods.
            if(!tabSelectionDetails.isEmpty()) { 
                ArrayList<Properties> subReportDetails = getSubreportDetails();
                Properties subReportProp = null;
                for(Properties subRepProp : subReportDetails) {
                    String id = (String) subRepProp.get("SUBREPORT_ID");
                    if(subReportId.equals(id)){
                        subReportProp = subRepProp;
                        break;
                    }
                }
                if(subReportProp == null) {
                    return new ArrayList();
                }
                Integer tabId = (Integer)subReportProp.get("OBJECT_ID");
                String objectClass = (String) subReportProp.get("OBJECT_CLASS");
                Properties tabProp = (Properties)tabSelectionDetails.get(tabId.toString());
                JSONObject reqParams = new JSONObject();
                reqParams.put("searchText", tabProp.get("searchText"));
                reqParams.put("searchCriteriaType", tabProp.get("searchCriteriaType"));
                reqParams.put("matchingCriteria",tabProp.get("matchingCriteria"));
                ESQueryBuilder queryBuilder = ReportESUtil.getColumnSearchQueryBuilders(attributeList, reqParams);
                // A stored filter config is ANDed with the column search here regardless of
                // schedule mode.
                if(tabProp.containsKey("ReportFilterConfig")) {
                    ReportFilterConfig rfConfig = (ReportFilterConfig)tabProp.get("ReportFilterConfig");
                    ESQueryBuilder filterQueryBuilder = rfConfig.getColFilterQueryBuilder(domainName, 1L, rb);
                    if(queryBuilder != null) {
                        if(filterQueryBuilder != null) {
                            queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, filterQueryBuilder, "AND");
                        }
                    } else {
                        queryBuilder = filterQueryBuilder;
                    }
                }
                boolean isStdModeExport = false;
                // Standard export replaces the passed sort attribute and direction with the tab's,
                // defaulting when the sort id is null or -1. It also restricts rows to the given
                // INPUT_ID.
                if(inputId != null) {
                    isStdModeExport = true;
                    Integer attributeId = (Integer) tabProp.get("sortAttribId");
                    if(attributeId == null || attributeId.equals(new Integer(-1))) {
                        attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList);
                    }
                    attributeProp = ListenerUtil.getAttributeProp(attributeId, attributeList);
                    ascending = (Boolean) tabProp.get("sortingOrder");
                    ESQueryBuilder resultFilterQueryBuilder = null;
                    resultFilterQueryBuilder = new ESQueryBuilder("INPUT_ID", inputId, 0);
                    if(queryBuilder != null) {
                        if(resultFilterQueryBuilder != null) {
                            queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, resultFilterQueryBuilder, "AND");
                        }
                    } else {
                        queryBuilder = resultFilterQueryBuilder;
                    }
                }
                // Reports 954 and 958 also apply the report-specific filter for this generation.
                if(reportId == 954 || reportId == 958) {
                    ESQueryBuilder resultFilterQueryBuilder = ReportESUtil.getReportFilterQueryBuilders(generationId, reportId, (ArrayList)null);
                    if(queryBuilder != null) {
                        if(resultFilterQueryBuilder != null) {
                            queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, resultFilterQueryBuilder, "AND");
                        }
                    } else {
                        queryBuilder = resultFilterQueryBuilder;
                    }
                }
                if(isStdModeExport) {
                    Integer count = 0;
                    // The total is computed only for page 1 and cached, so pages must be requested
                    // from startIndex 1 within the same export. For example, with a count of 250,
                    // startIndex 201 still fetches, while 251 returns an empty list.
                    if(startIndex == 1) {
                        aceRowsScrollProps = new JSONObject();
                        count = ReportESUtil.getACERowsCount(generationId, objectClass, queryBuilder);
                        aceRowsScrollProps.put("count", count);
                    } else {
                        count = (Integer) aceRowsScrollProps.get("count");
                    }
                    if(startIndex > count) {
                        return new ArrayList();
                    }
                    return ReportESUtil.getACERows(this, generationId, objectClass, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, queryBuilder, tableKey, aceRowsScrollProps);
                } else {
                    // If the filters match nothing, the unfiltered count is used instead, so a
                    // non-empty generation never reports zero here.
                    Integer count = ReportESUtil.getACERowsCount(generationId, objectClass, queryBuilder);
                    if(count == 0 && queryBuilder != null) {
                        count = ReportESUtil.getACERowsCount(generationId, objectClass, (ESQueryBuilder)null);
                    }
                    ArrayList rowList = new ArrayList();
                    if(count > 0) {
                        rowList.add(count);
                    }
                    return rowList;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList();
    }

    /**
     * Wraps a single domain for the list overload.
     */
    public void triggerSync(String domainName){
        ArrayList domains = new ArrayList();
        domains.add(domainName);

        triggerSync(domains);
    }

    /**
     * Stores the returned sync status so waitForSyncCompletion and the status controller can
     * follow it.
     */
    public void triggerSync(ArrayList domains){
        //Sync the security ACE attributes of the given domains and wait for completion
        syncStatusObject = ADSyncUtil.runSyncAndWaitForCompletion(domains,"SECURITY_ACES_REPORTS",StrUtil.getList(ADSyncConstants.SECURITY_ACES_SYNC_ATTR),Boolean.FALSE,Boolean.FALSE, true  ,generationId);
        if((statusController!=null) && (syncStatusObject!=null)) {
            statusController.setSyncStatusObject(syncStatusObject);
        }
    }

    /**
     * Polls every 100 ms until the view sync completes, until continueSyncAction turns false, or
     * returns at once when no sync status exists. Each poll marks the status controller as
     * waiting.
     */
    public void waitForSyncCompletion(){
        while(continueSyncAction && (syncStatusObject != null)) {
            if(!syncStatusObject.isViewSyncCompleted){
                if(statusController!=null) {
                    statusController.setWaitingForSync();
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
    }    
}
