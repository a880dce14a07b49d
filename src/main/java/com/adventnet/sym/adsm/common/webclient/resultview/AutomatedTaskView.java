/*
 * Builds the rows of an automation list view for one login. initDataSource picks the login's
 * column layout, turns the output filters and the login's ownership and sharing into one criteria,
 * and runs a joined query rooted at ADSMAutomation. It then renders each automation once into a
 * map from column id to cell value and runs a second count query with the same criteria. The
 * results live in instance fields, so getTableData, getTotalResultCount, getColumnList and
 * getDetails return only the constructor's empty values until initDataSource has run. Some cells
 * come from a transformer class named in the column configuration; the rest are formatted here
 * from resource bundle keys.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.calvodex.ads.fw.common.db.DBUtil.andCriteria;

/**
 * Keeps the results of one initDataSource call in its fields, and a later call replaces them. Both
 * DataSource and TableDataSource are served by the same getters.
 */
public class AutomatedTaskView implements DataSource, TableDataSource {

    /**
     * Rows for the view, in query order. Each row is a HashMap from the Integer column id to a
     * cell value, which is a String or, for the ACTION column of rvId 101, a HashMap. When a page
     * is requested it holds a sublist of the rendered rows.
     */
    private List tableData;
    /**
     * Header column maps from ColumnConfiguration. Each map is read for COLUMN_ID, COLUMN_NAME and
     * TRANSFORMER_CLASS while the rows are rendered.
     */
    private ArrayList totalColumnList;
    /**
     * Number of automations that match the full criteria, taken from the count query. It is not
     * the number of rows on the current page.
     */
    private Long totalResultCount;
    private Hashtable multipleValueSids;
    /**
     * View-level flags written by setDetails and returned by getDetails. Inside initDataSource a
     * local variable with the same name hides this field.
     */
    private Hashtable details;
    /**
     * Gets its two entries each time getUniqueColIdentityMap is called.
     */
    private HashMap uniqueColumnIdentityMap;
    /**
     * Filter id of the last request, set in initDataSource.
     */
    private int uniqueId;

    /**
     * Starts every collection empty and the count at zero, so getters called before initDataSource
     * return empty values rather than null. uniqueId stays 0.
     */
    public AutomatedTaskView() {
        tableData = new ArrayList();
        totalColumnList = new ArrayList();
        totalResultCount = 0L;
        multipleValueSids = new Hashtable();
        details = new Hashtable();
        uniqueColumnIdentityMap = new HashMap();
    }

    /**
     * Returns the same table as getMulitpleValuesSids.
     */
    public Hashtable getMultipleValueSids() {
        return multipleValueSids;
    }

    @Override
    public ArrayList getColumnList() {
        return totalColumnList;
    }

    public Hashtable getDetails() {
        return details;
    }

    @Override
    public Hashtable getMulitpleValuesSids() {
        return multipleValueSids;
    }

    @Override
    public List getTableData() {
        return tableData;
    }

    @Override
    public Long getTotalResultCount() {
        return totalResultCount;
    }

    /**
     * Writes the same two fixed keys on every call, so repeated calls leave a two-entry map.
     * COLUMN_ID maps to COLUMN_ID and COLUMN_NAME maps to DISPLAY_NAME.
     */
    public HashMap getUniqueColIdentityMap() {
        uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
        uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
        return uniqueColumnIdentityMap;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * Stores the given list reference itself as the header column list.
     */
    public void setTotalColumnList(final ArrayList columnList) {
        this.totalColumnList = columnList;
    }

    /**
     * Fills the fields of this view in a fixed order: header columns, view flags, criteria, main
     * query with rendering and paging, then the total count. rb translates every resource key that
     * is shown. isForExport and isForScheduler are not read here.
     */
    @Override
    public void initDataSource(final AdventNetResourceBundle rb, final RVReqParams reqParams, final DataObject dataObject, final boolean isForExport, final boolean isForScheduler) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // The connection is opened here and closed in the finally block together with the data
            // set, including when an exception ends the method early.
            connection = relationalAPI.getConnection();

            final Long loginId = reqParams.getLoginId();
            ArrayList<HashMap> headerColumnList = new ArrayList<HashMap>();
            // The login's own custom view for the module is used when there is one. When the
            // lookup returns null, the module's default custom view is used instead.
            Long cvId = ColumnConfiguration.getCVId(RVUtil.getCustomViewModuleName(reqParams.getRvId()) , loginId);
         	if (cvId == null) {
         		cvId = ColumnConfiguration.getDefaultCvId(RVUtil.getCustomViewModuleName(reqParams.getRvId()));
         	}
         	
            logger.log(Level.FINE,"CV ID for the rvid "+ reqParams.getRvId() +" is "+ cvId);
            // Runs before any query. If it throws, the outer catch ends the method, and the rows
            // and count keep their earlier values.
            setDetails(dataObject,reqParams);
            headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
            setTotalColumnList(headerColumnList);
            // This local hides the field of the same name. In the row loop it holds the current
            // header column map, so the flags written by setDetails are not changed below.
            HashMap details = null;
            setUniqueId(reqParams.getFilterId());
            final String baseTableName = "ADSMAutomation";
            Criteria criteria = null;
            // Each element is a JSONObject that may carry a Domains, ObjectCategory or Share key.
            final ArrayList outputFilters = reqParams.getOutputFilters();
            // Each recognised key is ANDed onto the criteria built so far, so every selected
            // filter takes effect together.
            for (int index = 0; index < outputFilters.size(); ++index) {
                final JSONObject json = (JSONObject) outputFilters.get(index);
                if (json.has("Domains")) {
                    criteria = andCriteria(criteria, new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), json.getString("Domains"), 0));
                }
                if (json.has("ObjectCategory")) {
                    criteria = andCriteria(criteria, new Criteria(Column.getColumn(baseTableName, "OBJECT_TYPE"), json.getString("ObjectCategory"), 0));
                }
                if (json.has("Share")) {
                    // Share values are compared without regard to case. A Share value that matches
                    // none of the three texts adds no criteria.
                    if (json.getString("Share").equalsIgnoreCase("Created By me")) {
                        criteria = andCriteria(criteria, new Criteria(Column.getColumn(baseTableName, "CREATED_BY"), loginId, 0));
                    }
                    else if (json.getString("Share").equalsIgnoreCase("Shared By me")) {
                        // The shared schedule ids become a Long array and are matched against
                        // SCHEDULE_ID. An empty list gives an empty array.
                        final ArrayList sharedByMeSheduleList = SchedulerUtil.getSharedByMeScheduleList(loginId);
                        Long[] sharedByMeSheduleArray = new Long[sharedByMeSheduleList.size()];
                        sharedByMeSheduleArray = (Long[]) sharedByMeSheduleList.toArray(sharedByMeSheduleArray);
                        criteria = andCriteria(criteria, new Criteria(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"), (Object) sharedByMeSheduleArray, 8));
                    }
                    else if (json.getString("Share").equalsIgnoreCase("Shared For me")) {
                        final ArrayList sharedForMeSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
                        Long[] sharedForMeSheduleArray = new Long[sharedForMeSheduleList.size()];
                        sharedForMeSheduleArray = (Long[]) sharedForMeSheduleList.toArray(sharedForMeSheduleArray);
                        criteria = andCriteria(criteria, new Criteria(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"), (Object) sharedForMeSheduleArray, 8));
                    }
                }
            }
            // Visibility rule. The admin login gets a CREATED_BY criteria compared with null
            // rather than with a login id. Any other login sees automations it created, or whose
            // schedule appears in its shared schedule list.
            Criteria loginIdCriteria = null;
            if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) == 0) {
                loginIdCriteria = new Criteria(Column.getColumn("ADSMAutomation", "CREATED_BY"), (Object) null, 1);
            }
            else {
                loginIdCriteria = new Criteria(Column.getColumn("ADSMAutomation", "CREATED_BY"), loginId, 0);
                final ArrayList sharedSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
                Long[] sharedSheduleArray = new Long[sharedSheduleList.size()];
                sharedSheduleArray = (Long[]) sharedSheduleList.toArray(sharedSheduleArray);
                loginIdCriteria = loginIdCriteria.or(new Criteria(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"), (Object) sharedSheduleArray, 8));
            }
            // The visibility criteria is always ANDed with the filters, so output filters can
            // narrow the result but never widen what this login may see.
            if (criteria != null) {
                criteria = criteria.and(loginIdCriteria);
            }
            else {
                criteria = loginIdCriteria;
            }
            // Selects every column across the joins, which attach request actions, workflow
            // actions, policies, reports, the scheduled task and the DB input config to each
            // automation. An automation with several actions or policies therefore comes back as
            // several rows.
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addSelectColumn(Column.getColumn(null, "*"));            
            query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMAutomationRequestActions"), new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 1));
            query.addJoin(new Join(Table.getTable("ADSMAutomationRequestActions"), Table.getTable("ADSMWorkFlowActions"), new String[] { "REQUEST_ACTION" }, new String[] { "WF_ACTION_ID" }, 1));
            query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMAutomationPolicyMapping"), new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 1));
            query.addJoin(new Join(Table.getTable("ADSMAutomationPolicyMapping"), Table.getTable("ADSMAutomationPolicy"), new String[] { "AUTO_POLICY_ID" }, new String[] { "AUTO_POLICY_ID" }, 1));
            query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMScheduleReportsMapping"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            query.addJoin(new Join(Table.getTable("ADSMScheduleReportsMapping"), Table.getTable("ADSMReports"), new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, 1));
            query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("Scheduled_Task"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("TPIntegrationScheduleMapping"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            query.addJoin(new Join(Table.getTable("TPIntegrationScheduleMapping"), Table.getTable("DBInputConfig"), new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, 1));   
            query.setCriteria(criteria);
            // A non-zero sort attribute id is resolved to a column name and sorted in the
            // requested order. Otherwise the rows are sorted on MODIFIED_TIME.
            if (reqParams.getSortAttribId() != 0) {
                final String sortColumnName = ColumnConfiguration.getColumnName(reqParams.getSortAttribId());
                query.addSortColumn(new SortColumn(baseTableName, sortColumnName, reqParams.isSortOrder()));
            }
            else {
                query.addSortColumn(new SortColumn(baseTableName, "MODIFIED_TIME", false));
            }
            // Owner names are fetched with the same criteria before the main query and keyed by
            // schedule id. They are read back only when a CREATED_BY cell is rendered.
            final Hashtable schedulerIdVsOwnersMap = SchedulerUtil.getSchedulerOwners(baseTableName, "CREATED_BY", criteria);
            dataSet = relationalAPI.executeQuery(query, connection);
            HashMap rowData = null;
            // Maps each OBJECT_TYPE value to a table holding CATEGORY and SUB_CATEGORY_NAME, used
            // for the OBJECT_TYPE cells.
            final Hashtable subCategoryMappingDetails = AutomationUtil.getAutomationCategoryVsSubCategory();
            // Automation ids already rendered, used by the duplicate check below. contains scans
            // the list, so the check costs more as the number of rows grows.
            ArrayList automationIdList = new ArrayList();
            ArrayList tableRowsList = new ArrayList();
            while (dataSet.next()) {
                rowData = new HashMap();
                HashMap inputValues = null;
                final Long automationId = (Long) dataSet.getValue("AUTOMATION_ID");
                // the joins can return one row per action/policy; keep only the first row of each automation
                if (!automationIdList.contains(automationId)) {
                    automationIdList.add(automationId);
                    // Renders one cell for each header column, in header order, and stores it
                    // under that column's id.
                    for (int index = 0; index < headerColumnList.size(); ++index) {
                        inputValues = new HashMap();
                        details = headerColumnList.get(index);
                        final Integer columnId = (Integer) details.get("COLUMN_ID");
                        final String columnName = (String) details.get("COLUMN_NAME");
                        String transformerClassName = (String) details.get("TRANSFORMER_CLASS");
                        Long requestAction = (Long) dataSet.getValue("REQUEST_ACTION");
                        // Unboxed by the if below, so a null value raises an exception that the
                        // outer catch handles, which ends the whole method. The flag also decides
                        // how the REQUEST_ACTION cell is rendered.
                        Boolean isPolicyAction = (Boolean) dataSet.getValue("IS_POLICYBASED_AUTOMATION");
                        if (isPolicyAction) {
                            requestAction = (Long) dataSet.getValue("AUTO_POLICY_ID");
                        }
                        // The ACTION cell is drawn by the configured transformer. modifyScheduler
                        // is "true" only for the admin login or the automation's creator.
                        if (columnName.equalsIgnoreCase("ACTION")) {
                            final Long schedulerId = (Long) dataSet.getValue("SCHEDULE_ID");
                            inputValues.put("SchedulerName", dataSet.getValue("AUTOMATION_NAME"));
                            final Integer Status_int = (Integer) dataSet.getValue("ADMIN_STATUS");
                            final Long createdBy = (Long) dataSet.getValue("CREATED_BY");
                            String modifyScheduler = "false";
                            if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(createdBy)) {
                                modifyScheduler = "true";
                            }
                            inputValues.put("schedulerOwner", createdBy);
                            inputValues.put("modifyScheduler", modifyScheduler);
                            String Status = "DEACTIVATED";
                            // An ADMIN_STATUS of 3 gives ACTIVE, and any other value gives
                            // DEACTIVATED. The comparison unboxes the Integer.
                            if (Status_int == 3) {
                                Status = "ACTIVE";
                            }
                            inputValues.put("Status", Status);
                            inputValues.put("cvId", cvId);
                            inputValues.put("automationId", automationId);
                            inputValues.put("rvId", reqParams.getRvId());
                            inputValues.put("CREATED_BY", createdBy);
                            // The transformer class is loaded by name and instantiated again for
                            // every ACTION cell. renderCell is given the schedule id as the cell
                            // value.
                            final Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
                            final Object columnValue = uiTransformer.renderCell(rb, columnName, (Object) schedulerId, details, inputValues, false);
                            final int rvId = reqParams.getRvId();
                            // For rvId 101 the cell is a map holding the rendered text with the
                            // automation id, schedule id, rvId and automation name. For any other
                            // view the cell is the rendered text alone.
                            if (rvId == 101) {
                                final HashMap map = new HashMap();
                                map.put("value", columnValue.toString());
                                map.put("automationId", automationId);
                                map.put("schedulerId", schedulerId);
                                map.put("rvId", rvId);
                                map.put("schedulerName", dataSet.getValue("AUTOMATION_NAME"));
                                rowData.put(columnId, map);
                            }
                            else {
                                rowData.put(columnId, columnValue.toString());
                            }
                        }
                        else if (columnName.equalsIgnoreCase("DESCRIPTION")) {
                            // The stored description is a resource key. It is translated first and
                            // then HTML-escaped.
                            rowData.put(columnId, ClientUtil.htmlEscape(rb.getString((String) dataSet.getValue(columnName))));
                        }
                        else if(columnName.equalsIgnoreCase("REQUEST_ACTION")) {
                            // A non-policy row with a workflow action name shows that name
                            // translated. Any policy-based row takes the else branch even when a
                            // workflow action name is present, and shows the escaped, translated
                            // policy name inside the policy_name message.
                            if(!isPolicyAction && dataSet.getValue("WF_ACTION_NAME") !=null) {
                                rowData.put(columnId, rb.getString((String) dataSet.getValue("WF_ACTION_NAME")));
                            } 
                            else {
                                rowData.put(columnId, MessageFormat.format(rb.getString("admp.auto.automation.view_auto.text.policy_name"), ClientUtil.htmlEscape(rb.getString((String) dataSet.getValue("AUTO_POLICY_NAME")))) );
                            }
                        }
                        else if (columnName.equalsIgnoreCase("OBJECT_TYPE")) {
                            // The sub-category mapping is looked up by the row's OBJECT_TYPE
                            // value. The cell is the category image followed by the translated
                            // sub-category name.
                            final Hashtable mappingDetails = (Hashtable) subCategoryMappingDetails.get(dataSet.getValue("OBJECT_TYPE"));
                            final String columnValue = ClientUtil.getObjectImage((Integer) mappingDetails.get("CATEGORY")) + rb.getString((String) mappingDetails.get("SUB_CATEGORY_NAME"));
                            rowData.put(columnId, columnValue);
                        }
                        else if (columnName.equalsIgnoreCase("MODIFIED_TIME")) {
                            // The time is formatted for this login. A null MODIFIED_TIME shows
                            // "-".
                            if (dataSet.getValue("MODIFIED_TIME") != null) {                                 
                                final String columnValue = DateTimeUtil.formatDate((Long) dataSet.getValue("MODIFIED_TIME"),loginId);
                                rowData.put(columnId, columnValue);
                            }
                            else {
                                rowData.put(columnId, "-");
                            }
                        }
                        else if (columnName.equalsIgnoreCase("CRITERIA")) {
                            // Builds the CRITERIA cell from a report name and a source name. The
                            // source name is chosen in order: a non-empty CSV_LOCATION, else the
                            // name of a non-zero CONFIG_ID looked up by config type, else the
                            // joined row's CONFIG_NAME.
                            String reportName = "";
                            String secondConfig = "";
                            String resultValue = "";
                            String dataSource = (String) dataSet.getValue("CONFIG_TYPE");
                            if (dataSet.getValue("CSV_LOCATION") != null && !((String) dataSet.getValue("CSV_LOCATION")).equals("")) {
                                secondConfig = (String) dataSet.getValue("CSV_LOCATION");
                            } else if(dataSet.getValue("CONFIG_ID") != null && (Integer) dataSet.getValue("CONFIG_ID") != 0) {
                                int configId = (Integer) dataSet.getValue("CONFIG_ID");
                                // When CONFIG_TYPE is null or "csv", secondConfig stays empty even
                                // though a config id is set.
                                if (dataSource != null && !(dataSource.equalsIgnoreCase("csv"))) {
                                    // map the configured source type to the table that holds its configuration
                                    if (dataSource.equalsIgnoreCase("workday") && !ADMPExternalDSCache
                                            .isCustomApplication(dataSource)){
                                        dataSource = "WorkdayInputConfig";
                                    } else if (dataSource.equalsIgnoreCase("DB")) {
                                        dataSource = "DBInputConfig";                              
                                    } else if((dataSource.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache
                                                        .isCustomApplication(dataSource))) {
                                        dataSource = "ZPeopleInputConfig";
                                    } else if((dataSource.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache
                                                        .isCustomApplication(dataSource))) {
                                        dataSource = "UltiproInputConfig";
                                    } else if((dataSource.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache
                                                        .isCustomApplication(dataSource))) {
                                        dataSource = "BambooHRInputConfig";
                                    } else if((dataSource.equalsIgnoreCase("integratedCSV") && !ADMPExternalDSCache
                                                        .isCustomApplication(dataSource))) {
                                        dataSource = "ADSMExternalAppConfigurations";
                                    } 
                                    
                                    // If CONFIG_TYPE matched no branch above, including a matched
                                    // name for which isCustomApplication returns true, the raw
                                    // CONFIG_TYPE value is used as the table name. For example,
                                    // "DB" is read from DBInputConfig. The first row's CONFIG_NAME
                                    // becomes the source name.
                                    final Criteria crit = new Criteria(Column.getColumn(dataSource, "CONFIG_ID"), (Object) configId, 0);
                                    final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(dataSource, crit);
                                    if (obj != null) {
                                        secondConfig = (String) obj.getFirstRow(dataSource).get("CONFIG_NAME");
                                    } 
                                }
                            }
                            else {
                                if (dataSet.getValue("CONFIG_NAME") != null && !((String) dataSet.getValue("CONFIG_NAME")).equals("")) {
                                    secondConfig = (String) dataSet.getValue("CONFIG_NAME");                                    
                                }
                            }
                            // The report name is a resource key and is translated only when
                            // present.
                            if(dataSet.getValue("REPORT_NAME") !=null) {
                                reportName = rb.getString((String)dataSet.getValue("REPORT_NAME"));
                            }                            
                            // With only a source name, the cell is that name, and with only a
                            // report name it is the report name. With both, they are joined by the
                            // criteria_value message. When both are empty the cell is an empty
                            // string, not "-".
                            if(reportName.isEmpty()) {
                                resultValue = secondConfig;
                            }
                            else if (secondConfig.isEmpty()) {
                                resultValue = reportName;
                            }
                            else {
                                resultValue = MessageFormat.format(rb.getString("admp.auto.automation.text.automation_criteria_value"),reportName ,secondConfig );
                            }
                            rowData.put(columnId, resultValue);
                        } else if (columnName.equalsIgnoreCase("AUTOMATIC_EXECUTION_ENABLED")) {
                            // The Boolean is unboxed. true gives the complete-automation text and
                            // false gives the workflow-controlled text.
                            if ((Boolean) dataSet.getValue(columnName)) {                                
                                rowData.put(columnId, rb.getString("admp.auto.automation.text.complete_automation"));
                            } else {                                
                                rowData.put(columnId, rb.getString("admp.auto.automation.text.workflow_controlled_automation"));
                            }
                        } else if(columnName.equalsIgnoreCase("TIME_SUMMARY")) { 
                            if (dataSet.getValue(columnName) != null) {
                                String time = (String) dataSet.getValue(columnName);
                                // the summary is stored as JSON: message key -> localizable format arguments
                                try{
                                    JSONObject timeObj = new JSONObject(time);
                                    // Each key is a message key whose array supplies the format
                                    // arguments. For {"k":["x","y"]} the result is the message for
                                    // k formatted with the translations of x and y. time is
                                    // replaced on every key, so with several keys only the last
                                    // one iterated is kept.
                                    Iterator keys = timeObj.keys();
                                    while(keys.hasNext()) {
                                        String key = (String) keys.next();
                                        JSONArray array = (JSONArray) timeObj.get(key);
                                        Object[] value = new Object[array.length()];
                                        for(int i = 0; i< array.length(); i++) {
                                            Object object = array.get(i);
                                            String str = new String();
                                            // An object element is turned into its translated
                                            // keys, each followed by a space and its translated
                                            // value, all concatenated.
                                            if(object instanceof JSONObject) {
                                                JSONObject jsonObj = new JSONObject(array.get(i).toString());
                                                Iterator jsonObjKeys = jsonObj.keys();
                                                while(jsonObjKeys.hasNext()) {
                                                    String jsonObjKey = (String) jsonObjKeys.next();
                                                    str = str + rb.getString(jsonObjKey);
                                                    str = str+" "+rb.getString(jsonObj.get(jsonObjKey).toString());
                                                }                                                
                                            }
                                            else if(object instanceof JSONArray) {
                                                // A nested array element is translated item by item
                                                // and rendered by Arrays.toString, for example "[a,
                                                // b]".
                                                JSONArray jsonArray = new JSONArray(array.get(i).toString());
                                                String[] strArray = new String[jsonArray.length()];
                                                for(int j = 0; j< jsonArray.length(); j++) {
                                                    strArray[j] = rb.getString(jsonArray.get(j).toString()); 
                                                }
                                                str = Arrays.toString(strArray);
                                            } 
                                            else {
                                                str = rb.getString(array.get(i).toString());
                                            }
                                            value[i] = str;
                                        }
                                        time = MessageFormat.format(rb.getString(key), value);                                        
                                    }
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                rowData.put(columnId,time);
                            }
                            else {
                                rowData.put(columnId, "-");
                            }
                        }    
                        else if (columnName.equalsIgnoreCase("RUN_NOW")) {
                            // Works like the ACTION cell but adds the run-now status of this
                            // schedule for this login. The cell is always the rendered text.
                            final Long schedulerId = (Long) dataSet.getValue("SCHEDULE_ID");
                            inputValues.put("SchedulerName", dataSet.getValue("AUTOMATION_NAME"));
                            final Integer Status_int = (Integer) dataSet.getValue("ADMIN_STATUS");
                            String Status = "DEACTIVATED";
                            final Long createdBy = (Long) dataSet.getValue("CREATED_BY");
                            final SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstance();
                            final String runNowStatus = runNowObj.getSchedulerStatus(loginId, schedulerId);
                            if (Status_int == 3) {
                                Status = "ACTIVE";
                            }
                            inputValues.put("Status", Status);
                            inputValues.put("schedulerId", schedulerId);
                            inputValues.put("runNowStatus", runNowStatus);
                            inputValues.put("cvId", cvId);
                            inputValues.put("automationId", automationId);
                            inputValues.put("rvId", reqParams.getRvId());
                            inputValues.put("CREATED_BY", createdBy);
                            final Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
                            final Object columnValue = uiTransformer.renderCell(rb, columnName, (Object) schedulerId, details, inputValues, false);
                            rowData.put(columnId, columnValue.toString());
                        }
                        else if (columnName.equalsIgnoreCase("CREATED_BY")) {
                            final Long schedulerId = (Long) dataSet.getValue("SCHEDULE_ID");
                            // Shows the owner fetched earlier for this schedule id. A schedule
                            // missing from that table gives a null cell value.
                            rowData.put(columnId, schedulerIdVsOwnersMap.get(schedulerId));
                        }
                        else if (columnName.equalsIgnoreCase("AUTOMATION_NAME")) {
                            final Long schedulerId = (Long) dataSet.getValue("SCHEDULE_ID");
                            final Long createdBy = (Long) dataSet.getValue("CREATED_BY");
                            String modifyScheduler = "false";
                            String style = "cursor:not-allowed";
                            if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(createdBy)) {
                                modifyScheduler = "true";
                                style = "cursor:pointer";
                            }
                            // name is a resource key. The three listed built-in scheduler keys get
                            // an extra empty table cell. In both layouts the escaped key is
                            // written into the div.
                            final String name = (String) dataSet.getValue(columnName);
                            final String schName = ClientUtil.htmlEscape(ClientUtil.scriptEscape(rb.getString(name)));
                            final StringBuilder sb = new StringBuilder();                            
                            if (name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler") || name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler") || name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports")) {
                                sb.append("<table width=\"100%\" height=\"25px\"><tr>");
                                sb.append("<td width=\"90%\"><div class=\"blacktxt\">" + ClientUtil.htmlEscape(name) + "</div></td>");
                                sb.append("<td></td></tr></table>");
                            }
                            else {
                                sb.append("<table  width=\"100%\" height=\"25px\"><tr>");                           
                                sb.append("<td width=\"90%\"><div class=\"blacktxt\">" + ClientUtil.htmlEscape(name) + "</div></td>");                                           
                                sb.append("</tr></table>");                             
                            }
                            rowData.put(columnId, sb.toString());
                        }
                        else if (dataSet.getValue(columnName) != null) {
                            rowData.put(columnId, (String) dataSet.getValue(columnName));
                        }
                        else {
                            rowData.put(columnId, "-");
                        }
                    }
                    // Exactly one row is added per automation id, in the order of the first result
                    // row for that id.
                    tableRowsList.add(rowData);
                }
            }
            // Paging applies only when the from index is positive and no larger than the row
            // count. A from index of 0, or a from index of 50 with only 30 rows, returns every
            // rendered row. The sublist is a view backed by the full row list.
            if (reqParams.getFromIndex() > 0 && tableRowsList.size() >= reqParams.getFromIndex()) {
                // Rows are cut to the requested page here, after de-duplication, so paging counts
                // automations and not joined rows. The from index is 1-based and the to index is
                // inclusive: from 11 and to 20 give sublist(10, 20), which is ten rows. When fewer
                // rows exist than the to index, the rows from the from index to the end are returned.
                this.tableData = tableRowsList.subList(reqParams.getFromIndex() - 1, Math.min(tableRowsList.size(), reqParams.getToIndex()));
            }
            else {
                this.tableData = tableRowsList;
            }            
            // The count runs on the base table alone with the same criteria, so joined duplicates
            // do not inflate it. The count is narrowed to int before it is stored as a long.
            query = new SelectQueryImpl(Table.getTable(baseTableName));            
            query.addSelectColumn(Column.getColumn(baseTableName, "AUTOMATION_ID").count());
            query.setCriteria(criteria);            
            setTotalResultCount((long) DBUtil.getCount(query).intValue());
        }
        catch (Exception ex) {
            // An exception here stops processing. Fields set before the failure keep their new
            // values, and the others keep their old ones.
            ex.printStackTrace();
        }
        finally {
            // The data set, the connection or both may still be null when the failure came before
            // they were created.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Called by initDataSource with the result of the count query.
     */
    public void setTotalResultCount(final Long totalResultCount) {
        this.totalResultCount = totalResultCount;
    }

    /**
     * Finds the menu mapping row for the request's filter id in the given DataObject, then loads
     * that menu's details row from persistence. It copies the display flags into the details
     * field.
     */
    private void setDetails(final DataObject dataObject,final RVReqParams reqParams) throws Exception {

		Row viewConfigToMenuRow = dataObject.getRow(
				RVCConstants.RVTOMENUMAPPING_TABLE, new Criteria(Column
						.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE,
								RVCConstants.FILTER_ID), reqParams.getFilterId(),
						0));
        DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(RVCConstants.RVMENUDETAILS_TABLE,
        		new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE, RVCConstants.RV_MENU_ID),
        				(Integer) viewConfigToMenuRow.get(RVCConstants.RV_MENU_ID), 0));
    	
        if (dataObj != null) {
            final Row viewToObjectTypeMapping = dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
            details.put("SHOW_IMAGE", (Boolean) viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE"));
            details.put("SHOW_SEARCH", (Boolean) viewToObjectTypeMapping.get("SHOW_SEARCH"));
            // Stored as a primitive int, unlike the Boolean flags around it.
            details.put("SELECTABLE", ((Integer) viewToObjectTypeMapping.get("IS_SELECTABLE")).intValue());
            details.put("IS_ACTION_COLUMN", true);
            details.put("COLUMN_CUSTOM_ENABLE", (Boolean) viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE"));
            details.put("POPUP_TYPE_ID", AutomationConstants.MGMT_AUTOMATION_POPUP_TYPE_ID);
        }
        // Written whether or not the menu details were found.
        details.put("RELATIONALTYPE", false);
    }

    /**
     * Called by initDataSource with the request's filter id.
     */
    public void setUniqueId(final int uniqueId) {
        this.uniqueId = uniqueId;
    }
}
