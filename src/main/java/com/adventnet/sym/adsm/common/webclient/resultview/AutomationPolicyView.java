/*
 * Builds the rows of a result table that lists automation policies, filtered by the caller's
 * domains and the request's output filters, sorted and cut down to the requested page.
 * initDataSource does all the work in one pass. It loads the view's display flags into details and
 * the header columns into totalColumnList, then queries the policies together with their mappings
 * and task sets. It renders one map per policy, keyed by column id, and stores the requested page
 * in tableData and a separately queried count in totalResultCount. The getters only hand back
 * these fields, so they are meaningful only after initDataSource has run; an exception there is
 * printed, and fields not yet set keep their old values.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AdmpTaskSet;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

import static com.calvodex.ads.fw.common.db.DBUtil.andCriteria;

/**
 * Each instance serves one view request: the fields start empty, initDataSource fills them, and
 * the getters return the field objects themselves rather than copies.
 */
public class AutomationPolicyView implements DataSource, TableDataSource {

    /**
     * Holds only the requested page of rendered rows, each a map from column id to cell value.
     */
    private List tableData = new ArrayList();
    private ArrayList totalColumnList = new ArrayList();
    /**
     * Count of all policies that match the criteria, independent of paging.
     */
    private Long totalResultCount = 0l;
    /**
     * Stays empty in this class; getMultipleValueSids and getMulitpleValuesSids both return it.
     */
    private Hashtable multipleValueSids = new Hashtable();
    /**
     * Display flags for the table renderer, filled by setDetails.
     */
    private Hashtable details = new Hashtable();
    private HashMap uniqueColumnIdentityMap = new HashMap();
    /**
     * Set to the request's filter id.
     */
    private int uniqueId;

    public Hashtable getMultipleValueSids() {
        return multipleValueSids;
    }

    public ArrayList getColumnList() {
        return totalColumnList;
    }

    public Hashtable getDetails() {
        return details;
    }

    public Hashtable getMulitpleValuesSids() {
        return multipleValueSids;
    }

    public List getTableData() {
        return tableData;
    }

    public Long getTotalResultCount() {
        return totalResultCount;
    }

    /**
     * The two fixed entries are put again on every call, so repeated calls overwrite the same keys
     * rather than adding new ones.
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
     * Initialize the Data Source.
     *
     * @param rb - to the particular locale for the text.
     * @param reqParams - Parameters required to draw the view.
     * @param rvcDataObject - This dataset is having all details about the RVC.
     * @param isForExport - used to specify export option.
     * @param isForScheduler - used to specify scheduler option.
     */
    public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject rvcDataObject, boolean isForExport, boolean isForScheduler) {
        try {
            Long loginId = reqParams.getLoginId();
            ArrayList<HashMap> headerColumnList = new ArrayList<HashMap>();
            // The custom view id decides which header columns are rendered, and in what order, for
            // each policy row.
            Long cvId = RVUtil.getCustomViewId(reqParams.getRvId());
            logger.log(Level.FINE, "CV ID for the rvid " + reqParams.getRvId() + " is " + cvId);
            setDetails(rvcDataObject, reqParams);
            headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
            setTotalColumnList(headerColumnList);
            setUniqueId(reqParams.getFilterId());
            String baseTableName = "ADSMAutomationPolicy";
            Criteria criteria = null;
            Criteria criteria1 = null;
            // Each element is cast to JSONObject below; a filter may carry a Domains key, an
            // ObjectCategory key, both or neither.
            ArrayList outputFilters = reqParams.getOutputFilters();
            
            // Non-admin logins only see policies of their own domains or policies without a domain
            if(loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
                ArrayList<String> domainList = HDTDomainHandler.getDomainNamesList(loginId);
                String[] domains = domainList.toArray(new String[domainList.size()]);
                criteria1 = new Criteria(new Column(baseTableName, "DOMAIN_NAME"),domains, QueryConstants.IN);
                criteria1 = criteria1.or(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), null, QueryConstants.EQUAL));
            }
            
            // When several filters are present, each match is ANDed onto the criteria built so
            // far. A Domains filter also keeps policies whose domain is null.
            for(int index = 0; index < outputFilters.size(); index++) {
                JSONObject json = (JSONObject) outputFilters.get(index);
                if(json.has("Domains")){
                    Criteria domainCriteria = new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), json.getString("Domains"), QueryConstants.EQUAL);
                    domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), null, QueryConstants.EQUAL));
                    criteria = andCriteria(criteria, domainCriteria);
                }
                if(json.has("ObjectCategory")) {
                    // ObjectCategory is matched exactly against OBJECT_TYPE, with no allowance for
                    // a null value.
                    Criteria objectTypeCriteria = new Criteria(Column.getColumn(baseTableName, "OBJECT_TYPE"), json.getString("ObjectCategory"), QueryConstants.EQUAL);
                    criteria = andCriteria(criteria, objectTypeCriteria);
                }
            }
            
            // Joins the filter criteria with the login restriction. For example, a non-admin with
            // domains A and B who filters on Domains A ends with (DOMAIN_NAME = A or null) and
            // (DOMAIN_NAME in A, B or null); an admin with no filters ends with null, so every
            // policy is queried.
            if(criteria != null) {
                if(criteria1 != null) {
                    criteria = criteria.and(criteria1);
                }
            } else {
                criteria = criteria1;
            }
            
            // The AutomationPolicy personality loads policy rows into one DataObject together with
            // the mapping and task set rows that the column cases below look up in memory.
            SelectQuery query = QueryConstructor.getForPersonality("AutomationPolicy", criteria);
            // A sort attribute id of 0 means no sort was chosen, so the newest policies come first
            // by CREATION_TIME descending; otherwise the configured column is sorted in the
            // requested order.
            if (reqParams.getSortAttribId() != 0) {
                String sortColumnName = ColumnConfiguration.getColumnName(reqParams.getSortAttribId());
                query.addSortColumn(new SortColumn(baseTableName, sortColumnName, reqParams.isSortOrder()));

            }else{
                query.addSortColumn(new SortColumn(baseTableName, "CREATION_TIME",false));
            }
            // A final ascending sort on the task set id is added in every case, after the policy
            // sort.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMTaskSet", "ADTASK_SET_ID"),true));
            DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
            
            HashMap rowData = null;
  
            // Maps each OBJECT_TYPE value to a table holding its CATEGORY and SUB_CATEGORY_NAME,
            // used by the OBJECT_TYPE column.
            Hashtable subCategoryMappingDetails = AutomationUtil.getAutomationCategoryVsSubCategory();
            
            ArrayList tableRowsList = new ArrayList();
            HashMap inputValues = null;
            // Every matching policy is rendered here; paging happens afterwards on the full list.
            Iterator it = dataObject.getRows("ADSMAutomationPolicy");

            while (it.hasNext()) {
                Row policyRow = (Row) it.next();
                Long autoPolicyId = (Long) policyRow.get("AUTO_POLICY_ID");
                // Stays -1 when the policy has no mapping row, and that is the value the ACTION
                // transformer then receives.
                Long automationId = Long.valueOf(-1);
                rowData = new HashMap();
                // Cells follow header column order, each stored under its integer COLUMN_ID;
                // column names are compared without regard to case.
                for (int index = 0; index < headerColumnList.size(); index++) {
                    inputValues = new HashMap();
                    HashMap details = headerColumnList.get(index);
                    Integer columnId = (Integer) details.get("COLUMN_ID");
                    String columnName = (String) details.get("COLUMN_NAME");
                    String transformerClassName = (String) details.get("TRANSFORMER_CLASS");

                    if (columnName.equalsIgnoreCase("ACTION")) {

                        // Takes one mapping row for this policy from the loaded DataObject, with
                        // no further database query.
                        Criteria crit = new Criteria(Column.getColumn("ADSMAutomationPolicyMapping", "AUTO_POLICY_ID"), (Object) autoPolicyId, QueryConstants.EQUAL);
                        Row policyMappingRow = dataObject.getRow("ADSMAutomationPolicyMapping", crit);

                        if (policyMappingRow != null) {
                            automationId = (Long) policyMappingRow.get("AUTOMATION_ID");
                        }
                        inputValues.put("automationId", automationId);
                        inputValues.put("cvId", cvId);
                        inputValues.put("rvId", reqParams.getRvId());
                        // The class named in the column's TRANSFORMER_CLASS is trimmed and created
                        // by reflection for each policy row; it needs a public no-argument
                        // constructor and must implement Transformers.
                        Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
                        Object columnValue = uiTransformer.renderCell(rb, columnName, autoPolicyId, details, inputValues, false);
                        // renderCell gets the policy id, the column details and the automationId,
                        // cvId and rvId inputs; its result is stored as a string.
                        rowData.put(columnId, columnValue.toString());

                    } else if (columnName.equalsIgnoreCase("OBJECT_TYPE")) {
                        // The lookup key is the policy's raw OBJECT_TYPE; the cell is the category
                        // image markup followed by the localized sub-category name.
                        Hashtable mappingDetails = (Hashtable) subCategoryMappingDetails.get((Object) (policyRow.get("OBJECT_TYPE")));
                        String columnValue = ClientUtil.getObjectImage((Integer) mappingDetails.get("CATEGORY")) + rb.getString((String) mappingDetails.get("SUB_CATEGORY_NAME"));
                        rowData.put(columnId, columnValue);
                    }else if(columnName.equalsIgnoreCase("InstantTask")){
                        // Instant task sets are those with IS_TIMEBASED_TASKSET false; unlike the
                        // other cells, this one stores a list of AdmpTaskSet objects, which is
                        // empty when the policy has none.
                        Criteria taskSetDetailsCriteria = new Criteria(Column.getColumn("ADSMTaskSet", "AUTO_POLICY_ID"), (Object)autoPolicyId, QueryConstants.EQUAL);
                        taskSetDetailsCriteria = taskSetDetailsCriteria.and(Column.getColumn("ADSMTaskSet","IS_TIMEBASED_TASKSET"), (Object)false, QueryConstants.EQUAL);   
                        Iterator taskSetIterator = dataObject.getRows("ADSMTaskSet", taskSetDetailsCriteria);
                        ArrayList<AdmpTaskSet> admpTaskSetList = new ArrayList<AdmpTaskSet>();
                        
                        while(taskSetIterator.hasNext()){
                            Row taskSetRow = (Row) taskSetIterator.next();
                            AdmpTaskSet admpTaskSet = new AdmpTaskSet();
                            admpTaskSet.initForInstant(taskSetRow, dataObject, rb);
                            admpTaskSetList.add(admpTaskSet);
                        }
                        rowData.put(columnId, admpTaskSetList);
                        
                    }else if(columnName.equalsIgnoreCase("TimeBasedTask")){
                        // Same as the instant case, but it selects time-based task sets and builds
                        // them with initForTimeBased.
                        Criteria taskSetDetailsCriteria = new Criteria(Column.getColumn("ADSMTaskSet","AUTO_POLICY_ID"), (Object)autoPolicyId, QueryConstants.EQUAL);
                        taskSetDetailsCriteria = taskSetDetailsCriteria.and(Column.getColumn("ADSMTaskSet","IS_TIMEBASED_TASKSET"), (Object)true, QueryConstants.EQUAL);   
                        Iterator taskSetIterator = dataObject.getRows("ADSMTaskSet", taskSetDetailsCriteria);
                        ArrayList<AdmpTaskSet> admpTaskSetList = new ArrayList<>();
                        
                        while(taskSetIterator.hasNext()){
                            Row taskSetRow = (Row) taskSetIterator.next();
                            AdmpTaskSet admpTaskSet = new AdmpTaskSet();
                            admpTaskSet.initForTimeBased(taskSetRow, dataObject, rb);
                            admpTaskSetList.add(admpTaskSet);
                        }
                        rowData.put(columnId, admpTaskSetList);
                    }else if(columnName.equalsIgnoreCase("DOMAIN_NAME")){
                        // A null domain is shown as the localized all-domains text, matching the
                        // null-domain rows that the criteria let through.
                        if(policyRow.get(columnName) != null){
                            rowData.put(columnId,(String)policyRow.get(columnName));
                        }else{
                            rowData.put(columnId,rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
                        }
                    }else if(columnName.equalsIgnoreCase("AUTO_POLICY_NAME")){
                        // The name is passed through the resource bundle, HTML-escaped and wrapped
                        // in a link that calls AutomationPolicyHandler.editPolicy with the policy
                        // id and the view id.
                        String columnVaule = "<a href=\"javascript:AutomationPolicyHandler.editPolicy('"+autoPolicyId+"','"+reqParams.getRvId()+"')\" class=\"greenlinktxt\">" + ClientUtil.htmlEscape(rb.getString((String)policyRow.get(columnName))) + "</a>";
                        rowData.put(columnId, columnVaule);
                    } else {
                        // Any other column reads the policy field of the same name, localizes it
                        // through the bundle and HTML-escapes it, so that field must hold a
                        // String.
                        rowData.put(columnId, ClientUtil.htmlEscape(rb.getString((String) policyRow.get(columnName))));
                    }
                }
                tableRowsList.add(rowData);
            }
            // fromIndex and toIndex are 1-based and inclusive. With 30 rows and a request for 1 to
            // 25, subList(0, 25) keeps rows 1 to 25; with 10 rows the else branch gives subList(0,
            // 10); a request starting at 26 with 10 rows clamps to subList(10, 10), an empty page.
            if (tableRowsList.size() >= reqParams.getToIndex()) {
                tableData = tableRowsList.subList(reqParams.getFromIndex() - 1, reqParams.getToIndex());
            } else {
                int fromIndex = Math.min(Math.max(reqParams.getFromIndex() - 1, 0), tableRowsList.size());
                tableData = tableRowsList.subList(fromIndex, tableRowsList.size());
            }

            // The total comes from a separate count on the policy table with the same criteria, so
            // it covers all pages rather than the size of tableData.
            query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addSelectColumn(Column.getColumn(baseTableName, "AUTO_POLICY_ID").count());
            query.setCriteria(criteria);
            // The count is narrowed to int before it is stored as a Long.
            setTotalResultCount((long)DBUtil.getCount(query).intValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * initialize details hashTable
     *
     * @param dataObject
     * @param reqParams
     * @throws Exception
     */
    private void setDetails(DataObject dataObject, RVReqParams reqParams) throws Exception {
        // Finds the menu mapping row for the request's filter id in the view's DataObject, then
        // loads that menu's details from persistence; the mapping row has to be present.
        Row viewConfigToMenuRow = dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE, RVCConstants.FILTER_ID), reqParams.getFilterId(), QueryConstants.EQUAL));
        DataObject dataObj = CommonUtil.getPersistence().get(RVCConstants.RVMENUDETAILS_TABLE, new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE, RVCConstants.RV_MENU_ID), viewConfigToMenuRow.get(RVCConstants.RV_MENU_ID), QueryConstants.EQUAL));
        // When menu details are loaded, SHOW_IMAGE, SHOW_SEARCH, SELECTABLE and
        // COLUMN_CUSTOM_ENABLE are copied from the menu row and IS_ACTION_COLUMN is set true;
        // RELATIONALTYPE is set false in every case.
        if (dataObj != null) {
            Row viewToObjectTypeMapping = dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
            this.details.put("SHOW_IMAGE", (Boolean) viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE"));
            this.details.put("SHOW_SEARCH", (Boolean) viewToObjectTypeMapping.get("SHOW_SEARCH"));
            this.details.put("SELECTABLE", ((Integer) viewToObjectTypeMapping.get("IS_SELECTABLE")).intValue());
            this.details.put("IS_ACTION_COLUMN", true);
            this.details.put("COLUMN_CUSTOM_ENABLE", (Boolean) viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE"));
        }
        this.details.put("RELATIONALTYPE", false);//No I18N
    }

    /**
     * This method used to set totalResultCount
     *
     * @param totalResultCount to set totalResultCount
     */
    public void setTotalResultCount(Long totalResultCount) {
        this.totalResultCount = totalResultCount;
    }

    /**
     * set the unique identity Column Id
     *
     * @param uniqueId
     */
    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * set the totalColumnList
     *
     * @param columnList
     */
    public void setTotalColumnList(ArrayList columnList) {
        // Stores the given list itself, so the header column maps are shared with the caller.
        this.totalColumnList = columnList;
    }
}
