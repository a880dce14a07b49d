package com.adventnet.sym.adsm.common.server.reports.customreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that build filter criteria, management actions and menu lists for custom reports.
 */
public class CustomReportUtil
{

    private static Logger reportLogger = Logger.getLogger(CustomReportUtil.class.getName());

    private static final Long[] USER_OBJECT_MENUS = {29L, 16L, 18L, 19L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 30L};
    private static final Long[] GROUP_OBJECT_MENUS = {14L, 34L, 35L, 15L, 30L};
    private static final Long[] COMPUTER_OBJECT_MENUS = {8L, 17L, 20L, 21L, 9L, 10L, 30L};
    private static final Long[] CONTACT_OBJECT_MENUS = {36L, 30L};

    public static final Integer CUSTOM_REPORT_ID_RANGE_START = 20001;
    public static final Integer CUSTOM_REPORT_ID_RANGE_END = 30000;

    /**
     * Builds criteria from only those report filters on this object whose column is in
     * multiDCAttribIds.
     */
    public static Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId, Integer reportId, Integer objectId, AdventNetResourceBundle rb){

        // Identify Multi - DC attribs for the column preference Ids corresponding to the objectID
        // Add as Criteria.
        Hashtable reportDetails = getReportDetails(reportId);
        Hashtable filterDetails = (Hashtable) reportDetails.get("filterDetails");

        // A report with no filters for this object returns the incoming criteria unchanged, which
        // may be null.
        if(filterDetails.get(objectId)==null){
            return crit;
        }
        ArrayList filters = (ArrayList) filterDetails.get(objectId);

        ArrayList<Integer> processingLevels = new ArrayList<>();
        ArrayList<String> processMatchCriteria = new ArrayList<>();
        ArrayList<Criteria> criteriaList = new ArrayList<>();

        for(int index =0; index < filters.size(); index++){

            Hashtable filter = (Hashtable) filters.get(index);
            Long filterId = (Long) filter.get("filterId");

            Integer columnId = (Integer) filter.get("columnId");

            // If Not a Multi DC attrib continue.
            if(!multiDCAttribIds.contains(columnId)){
                continue;
            }

            Integer matchCriteria = (Integer) filter.get("matchCriteria");
            String processCriteria = (String) filter.get("processCriteria");
            Integer processingOrder = (Integer) filter.get("processingOrder");
            Integer processingLevel = (Integer) filter.get("processingLevel");
            // A missing processing level is treated as level 1.
            if(processingLevel == null){
                processingLevel = 1;
            }
            Integer filterLevel = (Integer) filter.get("filterLevel");

            ArrayList<AdmpInput> inputList = ColumnFilterHandler.getCfInputList(filterId, "ADSMCRFilterInputDetails", "ADSMCRFilterMultipleInputs", "FILTER_DETAILS_ID", "FILTER_SINGLE_INPUT_ID", rb);
            ColumnFilter columnFilter = new ColumnFilter(filterId, columnId, matchCriteria, processingOrder, processingLevel, processCriteria, inputList, filterLevel);

            ArrayList tableNames = new ArrayList();
            criteriaList.add(columnFilter.getCriteria(tableNames, null, 1L, rb));

            processingLevels.add(columnFilter.getProcessingLevel());
            processMatchCriteria.add(columnFilter.getProcessMatchCriteria());
        }

        // The processing levels and match criteria lists are index-aligned with criteriaList. All
        // three are appended together so the combined expression pairs each criteria with its own
        // level and operator.
        String criteriaString = CriteriaBuilderUtil.getCriteriaString(processingLevels, processMatchCriteria);

        Criteria result = CriteriaBuilderUtil.evaluateCriteriaFilters(criteriaString, criteriaList);

        // When a base criteria is given, the filter result is ANDed onto it. Otherwise the result
        // is returned alone.
        if(crit != null){
            return crit.and(result);
        }else {
            return result;
        }

    }

    /**
     * Rebuilds the saved filters of a report as JSON, with the search string as every input value.
     * Exceptions are printed and a partial array is returned.
     */
    public static JSONArray formColumnFiltersBasedOnSearchString(Integer reportId, Long loginId, String searchString, JSONArray objectIds, JSONArray domains, AdventNetResourceBundle rb){

        JSONArray filterDetails = new JSONArray();

        try{

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRObjectMapping"),new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRFilterDetails"),new String[]{"CR_OBJECT_MAPPING_ID"},new String[]{"CR_OBJECT_MAPPING_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSMCRFilterDetails"),Table.getTable("ADSMCRFilterInputDetails"),new String[]{"FILTER_DETAILS_ID"},new String[]{"FILTER_DETAILS_ID"}, 1));
            query.setCriteria(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"),reportId,0));

            ArrayList list = new ArrayList();
            // Sorting by object and then by filter id keeps each object's filters in a stable
            // order, and that order defines i below.
            list.add(new SortColumn(Column.getColumn("ADSMCRObjectMapping", "OBJECT_ID"),true));
            list.add(new SortColumn(Column.getColumn("ADSMCRFilterDetails", "FILTER_DETAILS_ID"),true));
            query.addSortColumns(list);

            DataObject dataObj = CommonUtil.getPersistence().get(query);

            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMCRObjectMapping");

                while(it.hasNext()){

                    Row objectRow = (Row) it.next();
                    Long objectMappingId = (Long) objectRow.get("CR_OBJECT_MAPPING_ID");
                    Integer objectId = (Integer) objectRow.get("OBJECT_ID");

                    JSONArray filters = new JSONArray();

                    // Objects not in the requested list still appear in the output, with an empty
                    // filter list, so every mapped object is represented.
                    if(!FcJSONUtility.isAvailable(objectIds, objectId)){
                        JSONObject filterProp = new JSONObject();
                        filterProp.put("objectId", objectId);
                        filterProp.put("filters", filters);
                        filterDetails.put(filterProp);
                        continue;
                    }

                    Iterator filterIterator = dataObj.getRows("ADSMCRFilterDetails", new Criteria(Column.getColumn("ADSMCRFilterDetails", "CR_OBJECT_MAPPING_ID"), objectMappingId, 0));

                    // i is the 1-based position of the filter within its object. The first filter
                    // gets no process criteria, since there is nothing before it to combine with.
                    // Later filters take theirs from the stored row.
                    Integer i = 1;

                    while(filterIterator.hasNext()){

                        Row filterRow = (Row) filterIterator.next();

                        JSONObject filter = new JSONObject();

                        Long filterId = (Long) filterRow.get("FILTER_DETAILS_ID");
                        Integer columnId = (Integer) filterRow.get("COLUMN_ID");
                    	Integer matchCriteria = (Integer) filterRow.get("MATCH_CRITERIA_ID");
                        String processCriteria = "";
                        if(i != 1){
                            processCriteria = (String) filterRow.get("PROCESS_MATCH_CRITERIA");
                        }
                        Integer processingOrder = i;
                        Integer processingLevel = (Integer) filterRow.get("PROCESSING_LEVEL");
                        if(processingLevel == null){
                            processingLevel = 1;
                        }
                        Integer filterLevel = (Integer) filterRow.get("FILTER_LEVEL");

                        ArrayList<AdmpInput> inputList = ColumnFilterHandler.getCfInputList(filterId, "ADSMCRFilterInputDetails", "ADSMCRFilterMultipleInputs", "FILTER_DETAILS_ID", "FILTER_SINGLE_INPUT_ID", rb);

                        // Every input of every filter is replaced with the search string, so one
                        // typed value is matched against all configured filter columns.
                        for(int index =0; index < inputList.size(); index++){
                            AdmpInput admpInput = inputList.get(index);
                            admpInput.setValue(searchString);

                        }

                        ColumnFilter columnFilter = new ColumnFilter(filterId, columnId, matchCriteria, processingOrder, processingLevel, processCriteria, inputList, filterLevel);
                        filter = columnFilter.serializeToJsonObject();

                        // Component details are always resolved against the first domain only. An
                        // empty domains array throws, and the exception is caught below, so the
                        // result holds only the objects built so far.
                        filter.put("componentVals",AutomationUtil.getComponentDetails(filter,(String) domains.get(0),loginId,rb));

                        filters.put(filter);
                        i++;

                    }
                    JSONObject filterProp = new JSONObject();
                    filterProp.put("objectId", objectId);
                    filterProp.put("filters", filters);
                    filterDetails.put(filterProp);
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return filterDetails;
    }

    /**
     * Lists every management menu mapped to an object, for selection. Null-valued optional click
     * and data provider fields are left out of the JSON.
     */
    public static JSONArray getMgmtActions(Integer objectId, AdventNetResourceBundle rb, ArrayList selectedMenuActionsList) {
        JSONArray menuActionArray = new JSONArray();
        try {
            String baseTableName = "ADSMMenu";
            String joinTableName = "ADSMCRMgmtActions";
            Table baseTable = Table.getTable(baseTableName);
            Table joinTable = Table.getTable(joinTableName);
            SelectQuery selectQuery = new SelectQueryImpl(baseTable);
            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "*"));
            Join join = new Join(baseTable, joinTable, new String[]{"MENU_ID"}, new String[]{"MENU_ID"}, 1);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn(joinTableName, "OBJECT_ID"), objectId, 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            if (dataObj != null && !dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMMenu");
                while(it.hasNext())
                {
                    Row r = (Row) it.next();

                    JSONObject hash = new JSONObject();
                    Long menuId = (Long) r.get("MENU_ID");
                    hash.put("MENU_ID", menuId);
                    hash.put("MENU_NAME",  rb.getString(r.get("MENU_NAME").toString()));
                    hash.put("ONCLICK_TEXT", r.get("ONCLICK_TEXT"));
                    String icnClassName = r.get("CLASS_NAME").toString();
                    // The spacing class depends on the icon. Three icons get their own margins and
                    // every other icon gets the default.
                    String helperClass = " admp-mr-3 admp-w-24";
                    if(icnClassName.equals("icn-table-delete"))
                        helperClass = " admp-mr-9 admp-mt-m2";
                    else if(icnClassName.equals("icn-gry-disable"))
                        helperClass = " admp-mr-9";
                    else if(icnClassName.equals("icn-more-actions"))
                        helperClass = " admp-mr-9 admp-mt-m1";
                    hash.put("CLASS_NAME", icnClassName);
                    hash.put("HELPER_CLASS", helperClass);
                    hash.put("ACTION_ID", r.get("ACTION_ID"));
                    hash.put("REPORT_ID", r.get("REPORT_ID"));
                    // IS_CHECKED is always present. It is true only when this menu id is in the
                    // selected list, and a null list leaves every menu unchecked.
                    hash.put("IS_CHECKED", false);
                    if(selectedMenuActionsList != null && selectedMenuActionsList.contains(menuId) ){
                        hash.put("IS_CHECKED", true);
                    }
                    if (r.get("ONCLICK_ACTION") != null) {
                        hash.put("ONCLICK_ACTION", r.get("ONCLICK_ACTION"));
                    }
                    hash.put("DEFAULT_COMPONENT_ID", r.get("DEFAULT_COMPONENT_ID"));
                    hash.put("IS_DOMAIN_SPECIFIC_FIELD", r.get("IS_DOMAIN_SPECIFIC_FIELD"));
                    if (r.get("DOMAIN_SPECIFIC_DP_CLASS") != null) {
                        hash.put("DOMAIN_SPECIFIC_DP_CLASS", r.get("DOMAIN_SPECIFIC_DP_CLASS"));
                    }
                    menuActionArray.put(hash);

                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return menuActionArray;
    }


    /**
     * Loads the menus, action mappings and object mappings for a report, sorted by menu id. On
     * failure it returns null, which callers then read rows from.
     */
    public static DataObject getSelectedMgmtMenuActions(Integer reportId){
        DataObject dataObj =  null;
        try{
            String baseTableName = "ADSMMenu";
            String joinTableName = "ADSMCRMgmtActionMapping";
            String joinTableNameOne = "ADSMCRObjectMapping";
            Table baseTable = Table.getTable(baseTableName);
            Table joinTable = Table.getTable(joinTableName);
            Table joinTableOne = Table.getTable(joinTableNameOne);
            SelectQuery selectQuery = new SelectQueryImpl(baseTable);
            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "*"));
            selectQuery.addSelectColumn(Column.getColumn(joinTableName, "*"));
            selectQuery.addSelectColumn(Column.getColumn(joinTableNameOne, "*"));
            Join join = new Join(baseTable, joinTable, new String[]{"MENU_ID"}, new String[]{"MENU_ID"}, 2);
            selectQuery.addJoin(join);
            join = new Join(joinTable, joinTableOne, new String[]{"CR_OBJECT_MAPPING_ID"}, new String[]{"CR_OBJECT_MAPPING_ID"}, 2);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("ADSMCRObjectMapping", "REPORT_ID"), reportId, 0);
            selectQuery.setCriteria(criteria);
            SortColumn sortColumn = new SortColumn(joinTableName, "MENU_ID", true);
            selectQuery.addSortColumn(sortColumn);
            dataObj = CommonUtil.getPersistence().get(selectQuery);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    public static Properties getSelectedMenuActionsBasedOnObjectId(Long loginId, DataObject dataObj, AdventNetResourceBundle rb, ArrayList selectedMenuList, List actionIds){
        Properties menuActionProp = new Properties();
        try{
            // Rows are limited to the menus chosen for this report. A chosen menu is then kept
            // only if its action is in actionIds, except menu 30, which passes whatever its action
            // id.
            Iterator itr = dataObj.getRows("ADSMMenu", new Criteria(Column.getColumn("ADSMMenu", "MENU_ID"), selectedMenuList.toArray(), 8));
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long actionId= (Long) row.get("ACTION_ID");
                Long menuId= (Long) row.get("MENU_ID");
                // Menu 30 is exempt here because getReportToMgmtActions has already dropped it
                // from the selection when no report actions were found.
                if(!actionIds.contains(actionId) && !menuId.equals(30L)){
                    continue;
                }
                JSONObject hash = new JSONObject();
                hash.put("MENU_ID", menuId);
                hash.put("MENU_NAME",  rb.getString(row.get("MENU_NAME").toString()));
                hash.put("ONCLICK_TEXT", row.get("ONCLICK_TEXT"));
                hash.put("CLASS_NAME", row.get("CLASS_NAME"));
                hash.put("ACTION_ID", actionId);
                hash.put("REPORT_ID", row.get("REPORT_ID"));
                if (row.get("ONCLICK_ACTION") != null) {
                    hash.put("ONCLICK_ACTION", row.get("ONCLICK_ACTION"));
                }
                hash.put("DEFAULT_COMPONENT_ID", row.get("DEFAULT_COMPONENT_ID"));
                hash.put("IS_DOMAIN_SPECIFIC_FIELD", row.get("IS_DOMAIN_SPECIFIC_FIELD"));
                if (row.get("DOMAIN_SPECIFIC_DP_CLASS") != null) {
                    hash.put("DOMAIN_SPECIFIC_DP_CLASS", row.get("DOMAIN_SPECIFIC_DP_CLASS"));
                }
                menuActionProp.put(menuId, hash);
            }
            // Menu 29 carries three extra flags read from HelpdeskUtil for each login. Login 1
            // skips those checks and gets all three set to true. If both the generate and type
            // options are refused, the menu is removed entirely, because a user who may neither
            // generate nor type a password has no way to use it.
            if(menuActionProp.containsKey(29L)){
                boolean isUserMustChangePwd=true, isGeneratePwd=true, isTypePassword=true;
                if(!loginId.equals(1L)){
                    isUserMustChangePwd=HelpdeskUtil.isAuthorizedAction(loginId, 1201L);
                    isGeneratePwd=HelpdeskUtil.isAuthorizedAction(loginId, 1273L);
                    isTypePassword=HelpdeskUtil.isAuthorizedAction(loginId, 1274L);
                }
                if(!isGeneratePwd && !isTypePassword){
                    menuActionProp.remove(29L);
                }else{
                    JSONObject prop = (JSONObject) menuActionProp.get(29L);
                    prop.put("IS_USER_MUST_CHANGE_PWD", isUserMustChangePwd);
                    prop.put("IS_GENERATE_PWD", isGeneratePwd);
                    prop.put("IS_TYPE_PWD", isTypePassword);
                    menuActionProp.put(29L, prop);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return menuActionProp;
    }


    /**
     * Builds the menus and report actions shown for one tab of a custom report, from the rows
     * returned by getSelectedMgmtMenuActions. Any failure is printed and leaves a partially filled
     * object.
     */
    public static JSONObject getReportToMgmtActions(Integer reportId, Long loginId, Integer tabId, Long[] actionIds, HttpServletRequest request, AdventNetResourceBundle rb, DataObject dataObj, JSONObject defaultMgmtActions){

        JSONObject mgmtAction = new JSONObject();

        try{
            Long categoryId = null;
                Long[] objectMenus = null;
                // Tab 1 maps to the user menus, 2 to group, 3 to computer, and any other value to
                // contact. The arrays fix both which menus may appear and the order they are shown
                // in.
                if(tabId.equals(1)){
                    objectMenus = USER_OBJECT_MENUS;
                }else if(tabId.equals(2)){
                    objectMenus = GROUP_OBJECT_MENUS;
                }else if(tabId.equals(3)){
                    objectMenus = COMPUTER_OBJECT_MENUS;
                }else{
                    objectMenus = CONTACT_OBJECT_MENUS;
                }
                // The tab id is used as the object id when reading the chosen menus.
                ArrayList selectedMenuList = getSelectedMenuList(tabId, dataObj);

                // The report-actions entry (menu 30) is kept only when its category has at least
                // one report action for the given action ids. Otherwise it is removed from the
                // selection before menus are built.
                if(selectedMenuList.contains(30L)){

                    // The tab id is also used as the object id here.
                    categoryId = getCatagoryIdFromObjectId(tabId);
                    JSONArray reportActions = CategoryHandler.getReportActionsAsJSONArray(categoryId, actionIds);
                    mgmtAction.put("reportActions", reportActions);
                    if(reportActions.length() == 0){
                        selectedMenuList.remove(30L);
                    }
                }

                Properties menusProp = getSelectedMenuActionsBasedOnObjectId(loginId, dataObj, rb, selectedMenuList, Arrays.asList(actionIds));
                ArrayList defaultMenus = new ArrayList();
                if(isADSearch(reportId)){
                    // The defaults are keyed by the tab id as a string, for example "1" for the
                    // user tab.
                    defaultMenus = (ArrayList) defaultMgmtActions.getJSONArray(String.valueOf(tabId)).toList();
                }
                JSONArray mgmtActionMenus = new JSONArray();
                for(int i=0; i<objectMenus.length; i++){
                    Long menuId = objectMenus[i];
                    // The output follows the fixed order of objectMenus, not the order the rows
                    // were stored in. For an AD search report, a menu must also appear in the
                    // default list for this tab. Those defaults come back from toList() as Integer
                    // values, so the menu id is compared through intValue(); a Long would never
                    // match.
                    if(menusProp.containsKey(menuId) && (!isADSearch(reportId) || (defaultMenus.contains(menuId.intValue())))){
                        mgmtActionMenus.put(menusProp.get(menuId));
                    }
                }

                mgmtAction.put("menus", mgmtActionMenus);
                mgmtAction.put("workFlowMenus", new JSONArray());

        }catch(Exception e){
            e.printStackTrace();
        }
        return mgmtAction;

    }


    /**
     * Collects the menu ids chosen for one object across all its mappings. Duplicates are kept,
     * and on error the ids gathered so far are returned.
     */
    public static ArrayList getSelectedMenuList(Integer objectId, DataObject dataObj){

        ArrayList selectedMenuList = new ArrayList();

        try{
            Iterator itr = dataObj.getRows("ADSMCRObjectMapping", new Criteria(Column.getColumn("ADSMCRObjectMapping", "OBJECT_ID"), objectId, 0));
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long crObjectMappingId= (Long) row.get("CR_OBJECT_MAPPING_ID");

                Iterator menuItr = dataObj.getRows("ADSMCRMgmtActionMapping", new Criteria(Column.getColumn("ADSMCRMgmtActionMapping", "CR_OBJECT_MAPPING_ID"), crObjectMappingId, 0));
                while (menuItr.hasNext()) {
                    row = (Row) menuItr.next();
                    selectedMenuList.add((Long) row.get("MENU_ID"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return selectedMenuList;
    }

    /**
     * Any object id other than 1 to 4, including a repeat of 1, falls back to 1003.
     */
    public static Long getCatagoryIdFromObjectId(Integer objectId){
        switch(objectId){
            case 1:
                return 1003L;

            case 2:
                return 1016L;

            case 3:
                return 1040L;

            case 4:
                return 1013L;

            default:
                return 1003L;

        }
    }

    /**
     * Returns true when another custom report already uses the given name. Any error, including a
     * missing reportName, yields false.
     */
    public static boolean checkCustomReportAvailable(JSONObject reportData, boolean isUpdate){

        boolean isAvailable = false;

        try{

            String reportName = reportData.get("reportName").toString();

            Criteria criteria = new Criteria(Column.getColumn("ADSMReports", "REPORT_NAME"), reportName, 0);
            // Only names inside the custom report id range, 20001 to 30000, are considered, so a
            // name clash with a report outside that range is not counted.
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), CUSTOM_REPORT_ID_RANGE_START, 4));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), CUSTOM_REPORT_ID_RANGE_END, 7));

            // On update, the report's own row is excluded so that keeping its current name is not
            // reported as a clash. reportId may arrive as a string or a number, which is why it is
            // parsed from String.valueOf.
            if(isUpdate){
                Integer reportId = Integer.parseInt(String.valueOf(reportData.get("reportId")));

                criteria = criteria.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 1));
            }

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports", criteria);

            if(!dataObj.isEmpty()){
                isAvailable = true;
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return isAvailable;

    }

    public static String getReportInputValue(Long reportMappingID){
        String val =  null;
        try {
            Criteria crit= new Criteria(Column.getColumn("ADSMCRReportInputVals", "REPORT_MAPPING_ID"), reportMappingID, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputVals", crit);
            // If no row exists, getFirstRow fails and the catch logs a warning and returns null,
            // so callers must treat null as "use defaults".
            val = (String) dataObj.getFirstRow("ADSMCRReportInputVals").get("VALUE");
        } catch (Exception e) {
                reportLogger.log(Level.WARNING,"Input value is not available for reportMappingID: "+reportMappingID+" . Using default Values.");
        }
        return val;
    }
}
