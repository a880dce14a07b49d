/*
 * Builds the report that compares GPO version numbers across the domain controllers of a domain,
 * and narrows its results to GPOs whose versions disagree. Scheduled runs enter through
 * executeTask, which records a report generation, collects the chosen GPOs into scheduleList,
 * starts a ReportThread given this listener and polls isCompleted until it turns true. The
 * doAction pair looks up the domain's controllers and hands them, with the GPO selection, to
 * ADHandlerGPO. The three filter methods share one scan. Each joins stored version rows to the
 * current generation's result rows, walks them grouped by GPO GUID, and returns a criterion
 * limiting the result table to the flagged GUIDs.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Extends GPOListener. The inherited fields used here (reportId, generationId, desc, loginId,
 * isCompleted, the table names, rb and reportLogger) carry one run's state from executeTask
 * through doAction to the filter methods.
 */
public class GPOVersionCompListener extends GPOListener {

    /**
     * GPO selection shared between runs and lookups. executeTask replaces it at the start of each
     * scheduled run, and the five-argument doAction passes it on as the selectedGPOs argument.
     */
    private ArrayList scheduleList = new ArrayList();

    /**
     * Stores the localized description in desc, filled with args through MessageFormat.
     * executeTask calls it before recording the generation, because desc is written into the
     * generation details.
     */
    @Override
    public void getDescription(Object[] args) {
    reportLogger.log(Level.INFO, "getDescription");
    this.desc= MessageFormat.format (rb.getString("admp.reports.gpo_reports.version_comparison.reportdesc_version_comparison_gpos_of_the_domains"), args);
    }

    /**
     * Without an explicit selection, falls back to whatever scheduleList holds. That is the GPOs
     * gathered by the latest executeTask, or an empty list if none has run on this instance.
     */
    @Override
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
     doAction(domainName, loginId, distinguishedName, attributeList, listener, this.scheduleList);

    }

    @Override
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, ArrayList selectedGPOs) throws Exception {
        // Appends to the caller's list, so the comparison also fetches each GPO's SYSVOL path and
        // version number. The list is changed in place, not copied.
        attributeList.add("gPCFileSysPath");
        attributeList.add("versionNumber");
        ArrayList domainControllers = new ArrayList();
        reportLogger.log(Level.INFO, "GPOSS : attributeList :" + attributeList);

       // ADSMDCConfiguration maps domain controllers to domains. Only the id and name columns are
       // selected, though only the name is used below.
       Table table = Table.getTable("ADSMDCConfiguration");
       SelectQuery sq = new SelectQueryImpl(table);
       sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_ID"));

       sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"));

       // Restricts the rows to controllers of the requested domain. If no rows match,
       // domainControllers stays empty and is still passed on.
       Criteria c2 = new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), domainName, 0);

       sq.setCriteria(c2);
       DataObject domainControllersDataObj = CommonUtil.getPersistence(new boolean[0]).get(sq);

       // Collects the controller names in the order the DataObject returns them.
       Iterator iter = domainControllersDataObj.getRows("ADSMDCConfiguration");
       while (iter.hasNext())
       {
         Row curRow = (Row)iter.next();
         String curdc = (String)curRow.get("DOMAIN_CONTROLLER_NAME");
         domainControllers.add(curdc);
       }
       reportLogger.log(Level.INFO, "GPOSS : domaincontrolers :" + domainControllers);
       

        // Hands the attributes, controller names and GPO selection to ADHandlerGPO, which reports
        // results through the given listener.
        ADHandlerGPO.getGPOVersionComp(domainName, loginId, attributeList, domainControllers, selectedGPOs,listener);
    }

    @Override
    public Hashtable getQueueProps()
    {

        // A Hashtable rejects null values, so baseTableName, resultTableName and generationId must
        // be set before this is called, or put throws.
        Hashtable tableProps=new Hashtable();
        tableProps.put("baseTableName", baseTableName);
        tableProps.put("resultTableName", resultTableName);
        tableProps.put("generationId", generationId);
        tableProps.put("resultHandling", "addDomaincontrollervalues");
        tableProps.put("tableKey", "OBJECT_GUID");
        return tableProps;

    }
    @Override
    public Criteria getReportResultFilterCriteria(Criteria crit,JSONObject reqParams, ArrayList tableNames){
        Connection connection = null;
        DataSet versioncomparision = null;
        try{
            // getJSONObject and getBoolean throw if the key is absent. The outer catch then leaves
            // crit unchanged.
            JSONObject rvcFiltersArray=reqParams.getJSONObject("rvcFilter");

            if(rvcFiltersArray.getBoolean("showInconsistentGpos")){

                Integer reportId = this.reportId;
                Long generationId = this.generationId;
                String tableKey = "OBJECT_GUID";
                String baseTableName = "ADSMGPOVersions";
                String resultTableName = "ADSMGPOVersionReportResult";
                Table baseTable = Table.getTable(baseTableName);
                // The base table is the FROM table of the query. It is removed from the caller's
                // list so that the join loop below does not join it to itself, and it is added
                // back once the criterion is built.
                tableNames.remove(baseTableName);
                SelectQuery query = new SelectQueryImpl(baseTable);
                ArrayList columnList = new ArrayList();
                // DISPLAY_NAME comes from ADSMGPODetails, so that table must be among tableNames
                // for the join loop to bring it in. The sort below also uses this column.
                columnList.add(new Column("ADSMGPODetails", "DISPLAY_NAME"));
                columnList.add(new Column(baseTableName, tableKey));
                columnList.add(new Column(baseTableName, "DOMAIN_CONTROLLER_NAME"));
                columnList.add(new Column(baseTableName,"COMPUTER_VERSION_AD"));
                columnList.add(new Column(baseTableName,"COMPUTER_VERSION_SYSVOL"));
                columnList.add(new Column(baseTableName,"USER_VERSION_AD"));
                columnList.add(new Column(baseTableName,"USER_VERSION_SYSVOL"));
                // Each remaining table is joined to the base table on OBJECT_GUID alone.
                for(int i=0;i<tableNames.size();i++){
                    String table = (String) tableNames.get(i);
                    Join join = new Join(baseTable, new Table(table), new String[] {tableKey}, new String[] {tableKey}, 1);
                    query.addJoin(join);
                }
                // Makes sure the GUID column is selected. The scan locates the GUID by this
                // column's position in columnList.
                Column keyColumn = Column.getColumn(baseTableName,"OBJECT_GUID");
                if(!columnList.contains(keyColumn))
                {
                    columnList.add(keyColumn);
                }
                query.addSelectColumns(columnList);

                SelectQuery subInnerQuery = null;
                // This subquery selects the current generation's result rows, so only version rows
                // belonging to this report run survive the join below. Its select columns are
                // added only for report 520.
                subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
                if(reportId.intValue() == 520)
                {
                    subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey));
                    subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, "DOMAIN_CONTROLLER_NAME"));
                    
                }
                Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
                subInnerQuery.setCriteria(resultTableCriteria);
                // Sorting by display name, then GUID, keeps each GPO's rows next to each other.
                // The scan depends on this, because it resets its baseline only when the GUID
                // changes.
                SortColumn sortcolumn = new SortColumn(new Column("ADSMGPODetails", "DISPLAY_NAME"), true);
                query.addSortColumn(sortcolumn);
                sortcolumn = new SortColumn(resultTableName, tableKey, true);
                query.addSortColumn(sortcolumn);
                DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
                String key2 = "DOMAIN_CONTROLLER_NAME";
                // Joining on both GUID and controller name pairs each stored version row with the
                // generation's result for the same GPO on the same controller.
                query.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[] {tableKey, key2}, new String[] {tableKey, key2}, 2));
                RelationalAPI relationalAPI=RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(query);
                // Fixed order for the scan: both computer versions come before both user versions.
                // Each pair keeps its own baseline.
                String[] versionAttributes = { "COMPUTER_VERSION_AD", "COMPUTER_VERSION_SYSVOL", "USER_VERSION_AD", "USER_VERSION_SYSVOL" };

                // The DataSet and connection opened here are closed in the finally block, even if
                // the scan throws.
                versioncomparision = relationalAPI.executeQuery(query,connection);
                ArrayList inconsistantgpos = new ArrayList();
                // Scan state. temp is the GUID of the current group, computer and user are its
                // first-seen version values, and tempgpo is the last GUID flagged.
                String temp = "";
                String user = "";
                String computer = "";
                String tempgpo = "";

                // Flag a GPO once its AD/SYSVOL versions differ across domain controllers or are -1
                while(versioncomparision.next()){
                    // Reads the GUID by position. The list index is shifted by one to match the
                    // DataSet's column numbering, since the GUID column has no fixed index.
                    Object guids = versioncomparision.getValue(columnList.indexOf(keyColumn)+1);
                    if( guids != null ){
                        // A new GUID starts a new group, so both baselines are cleared and the
                        // next values seen become the reference.
                        if(!temp.equals(guids)){
                            temp = guids.toString();
                        user = "";
                        computer = "";
                        }else{
                            // A GPO already flagged in this group is skipped for its remaining
                            // rows, so it is listed once as long as its rows arrive consecutively.
                            if(tempgpo.equals(guids)){
                            continue;
                        }
                      }
                    }

                    // Baselines carry across rows of the same GUID, so each controller's values
                    // are compared with the first value seen on an earlier controller. Example:
                    // DC1 has computer AD 5 and SYSVOL 5, so the baseline is 5 and both match. DC2
                    // has AD 5 and SYSVOL 6, and the 6 flags the GPO.
                    for(int i=0;i<versionAttributes.length;++i){
                        try{
                            String columnName = versionAttributes[i];
                            // A null version column is skipped entirely. It neither sets nor
                            // breaks a baseline.
                            if(versioncomparision.getValue(columnName) != null){
                                Object obj = versioncomparision.getValue(columnName);
                                if (obj != null) {
                                    if (columnName.equals("COMPUTER_VERSION_AD") || columnName.equals("COMPUTER_VERSION_SYSVOL"))
                                    {
                                        // The first non-null computer value of the group becomes
                                        // the baseline, whether it comes from AD or SYSVOL.
                                        if (computer.equals(""))
                                        {
                                            computer = obj.toString();
                                        }
                                        else
                                        {
                                            String tempcomputer = obj.toString();
                                            // A match moves on to the next attribute only when the
                                            // baseline is not -1. Example: AD -1 and SYSVOL -1 are
                                            // equal, yet the baseline is -1, so the GPO is
                                            // flagged. A later -1 against a baseline of 5 fails
                                            // the equality test and is flagged too.
                                            if ((computer.equals(tempcomputer)) && (!computer.equals("-1")))
                                            {
                                                continue;
                                            }
                                            // Records the GUID and marks it in tempgpo. The break
                                            // leaves the attribute loop, so one row adds a GUID at
                                            // most once.
                                            inconsistantgpos.add(guids.toString());
                                            tempgpo = guids.toString();

                                            break;
                                        }
                                    }
                                    else if ((columnName.equals("USER_VERSION_AD")) || (columnName.equals("USER_VERSION_SYSVOL")))
                                    {
                                        // User versions follow the same rules as computer
                                        // versions, using their own baseline.
                                        if (user.equals(""))
                                        {
                                            user = obj.toString();
                                        }
                                        else
                                        {
                                            String tempuser = obj.toString();
                                            if ((user.equals(tempuser))&& (!user.equals("-1"))) {
                                                continue;
                                            }
                                            inconsistantgpos.add(guids.toString());
                                            tempgpo = guids.toString();

                                            break;
                                        }
                                    }
                                }
                            }
                        }catch(Exception e){
                            // A failure on one attribute is printed and the scan goes on to the
                            // next attribute of the same row.
                            e.printStackTrace();
                        }
                    }
                }    
                        // The GUID array feeds a criterion with comparator 8 on the result table's
                        // key. Otherwise, a criterion comparing the key with null takes the place
                        // of crit, so the filter is still replaced even when nothing is flagged.
                        if (!inconsistantgpos.isEmpty()) {
                            String[] inconsistantgposArray = new String[inconsistantgpos.size()];
                            inconsistantgpos.toArray(inconsistantgposArray);
                            crit = new Criteria(Column.getColumn(resultTableName, tableKey), inconsistantgposArray, 8);
                        } else {
                            crit = new Criteria(Column.getColumn(resultTableName, tableKey), null, 0);
                        }
                        // Restores the base table removed earlier. It goes to the end of the
                        // caller's list, not back to its old position.
                        tableNames.add(baseTableName);
                    }
            }catch(Exception e){
                e.printStackTrace();
            }
            finally{
                        // Both values are still null when the filter is off or the query was never
                        // run, and they are passed in that state.
                        DBUtil.closeDataSetAndConnection(versioncomparision, connection);
             }
         return crit;
    }


    @Override
    public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig, ArrayList tableNames){

            Connection connection = null;
            String name = "";
            String value = "";
            DataSet versioncomparision = null;
            try{
            ArrayList<AdmpInput> confi= reportFilterConfig.getInputList();
                // Stops at the first input named showInconsistentGpos. If there is none, name and
                // value end up as the last input's, and if the list is null or empty they stay
                // empty. The check below re-tests the name for that reason.
                for(int i =0;confi != null && i<confi.size();++i){
                AdmpInput inputp = confi.get(i);
                name = inputp.getName();
                value = inputp.getValue();
                if(name.equals("showInconsistentGpos")){
                    break;
                }
            }
             // Applies only when the input exists and its value is exactly the string true.
             if(name.equals("showInconsistentGpos") && value.equals("true")){

                    Integer reportId = this.reportId;
                    Long generationId = this.generationId;
                    String tableKey = "OBJECT_GUID";
                    String baseTableName = "ADSMGPOVersions";
                    String resultTableName = "ADSMGPOVersionReportResult";
                    Table baseTable = Table.getTable(baseTableName);
                    tableNames.remove(baseTableName);
                    SelectQuery query = new SelectQueryImpl(baseTable);
                    ArrayList columnList = new ArrayList();
                    // No ADSMGPODetails column is selected here, so tableNames does not need that
                    // table for this query.
                    columnList.add(new Column(baseTableName, tableKey));
                    columnList.add(new Column(baseTableName, "DOMAIN_CONTROLLER_NAME"));
                    columnList.add(new Column(baseTableName,"COMPUTER_VERSION_AD"));
                    columnList.add(new Column(baseTableName,"COMPUTER_VERSION_SYSVOL"));
                    columnList.add(new Column(baseTableName,"USER_VERSION_AD"));
                    columnList.add(new Column(baseTableName,"USER_VERSION_SYSVOL"));
                    for(int i=0;i<tableNames.size();i++){
                        String table = (String) tableNames.get(i);
                        Join join = new Join(baseTable, new Table(table), new String[] {tableKey}, new String[] {tableKey}, 1);
                        query.addJoin(join);
                    }
                    Column keyColumn = Column.getColumn(baseTableName,"OBJECT_GUID");
                    if(!columnList.contains(keyColumn))
                    {
                        columnList.add(keyColumn);
                    }
                    query.addSelectColumns(columnList);

                    SelectQuery subInnerQuery = null;
                    subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
                    if(reportId.intValue() == 520)
                    {
                        subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey));
                        subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, "DOMAIN_CONTROLLER_NAME"));
                    }
                    Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
                    subInnerQuery.setCriteria(resultTableCriteria);
                    // With GUID as the only sort key, each GPO's rows come together, as the scan's
                    // baseline reset requires.
                    SortColumn sortcolumn = new SortColumn(resultTableName, tableKey, true);
                    query.addSortColumn(sortcolumn);
                    DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
                    String key2 = "DOMAIN_CONTROLLER_NAME";
                    // As in the request variant, the join keeps only version rows that match this
                    // generation's results on both GUID and controller.
                    query.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[] {tableKey, key2}, new String[] {tableKey, key2}, 2));
                    RelationalAPI relationalAPI=RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(query);
                    String[] versionAttributes = { "COMPUTER_VERSION_AD", "COMPUTER_VERSION_SYSVOL", "USER_VERSION_AD", "USER_VERSION_SYSVOL" };

                    versioncomparision = relationalAPI.executeQuery(query,connection);
                    ArrayList inconsistantgpos = new ArrayList();
                    String temp = "";
                    String user = "";
                    String computer = "";
                    String tempgpo = "";

                    // Flag a GPO once its AD/SYSVOL versions differ across domain controllers or are -1
                    while(versioncomparision.next()){
                        // Same scan as the request variant. The GUID sits first in columnList
                        // here, so this reads DataSet column one.
                        Object guids = versioncomparision.getValue(columnList.indexOf(keyColumn)+1);
                        if( guids != null ){
                            if(!temp.equals(guids)){
                                temp = guids.toString();
                                user = "";
                                computer = "";
                            }else{
                                if(tempgpo.equals(guids)){
                                    continue;
                                }
                            }
                        }

                        for(int i=0;i<versionAttributes.length;++i){
                            try{
                                String columnName = versionAttributes[i];
                                if(versioncomparision.getValue(columnName) != null){
                                    Object obj = versioncomparision.getValue(columnName);
                                    if (obj != null) {
                                        if (columnName.equals("COMPUTER_VERSION_AD") || columnName.equals("COMPUTER_VERSION_SYSVOL"))
                                        {
                                            if (computer.equals(""))
                                            {
                                                computer = obj.toString();
                                            }
                                            else
                                            {
                                                String tempcomputer = obj.toString();
                                                if ((computer.equals(tempcomputer)) && (!computer.equals("-1")))
                                                {
                                                    continue;
                                                }
                                                // A differing or -1 version flags the GUID. tempgpo
                                                // then makes the remaining rows of this GUID be
                                                // skipped.
                                                inconsistantgpos.add(guids.toString());
                                                tempgpo = guids.toString();

                                                break;
                                            }
                                        }
                                        else if ((columnName.equals("USER_VERSION_AD")) || (columnName.equals("USER_VERSION_SYSVOL")))
                                        {
                                            if (user.equals(""))
                                            {
                                                user = obj.toString();
                                            }
                                            else
                                            {
                                                String tempuser = obj.toString();
                                                if ((user.equals(tempuser))&& (!user.equals("-1"))) {
                                                    continue;
                                                }
                                                inconsistantgpos.add(guids.toString());
                                                tempgpo = guids.toString();

                                                break;
                                            }
                                        }
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                        if (!inconsistantgpos.isEmpty()) {
                            String[] inconsistantgposArray = new String[inconsistantgpos.size()];
                            inconsistantgpos.toArray(inconsistantgposArray);
                            // The flagged GUIDs form the returned criterion. With none, a
                            // key-equals-null criterion is returned, just as in the request
                            // variant.
                            crit = new Criteria(Column.getColumn(resultTableName, tableKey), inconsistantgposArray, 8);
                        } else {
                            crit = new Criteria(Column.getColumn(resultTableName, tableKey), null, 0);
                        }
                        tableNames.add(baseTableName);
                    }
                }catch(Exception e){
                    // On any failure the stack trace is printed and the crit passed in is returned
                    // unchanged.
                    e.printStackTrace();
                }
                finally{
                         DBUtil.closeDataSetAndConnection(versioncomparision, connection);
                 }
             return crit;
        }
    
    @Override
    public Criteria getReportResultFilterCriteria(ReportReqParams reqParams, Criteria crit)
    {
        Connection connection = null;
        DataSet versioncomparision = null;
        try
        {
            // This list is local, so removing and re-adding the base table does not affect any
            // caller's list. It only controls which tables the join loop brings in.
            ArrayList tableNames = new ArrayList();
            tableNames.add("ADSMGPOVersions");
            tableNames.add("ADSMGPODetails");
            // If getAdditionalParams lacks showInconsistentGpos, getBoolean throws, and the catch
            // returns crit unchanged.
            JSONObject rvcFilters = reqParams.getAdditionalParams();
            if (rvcFilters.getBoolean("showInconsistentGpos"))
            {
                Integer reportId = this.reportId;
                Long generationId = this.generationId;
                String tableKey = "OBJECT_GUID";
                String baseTableName = "ADSMGPOVersions";
                String resultTableName = "ADSMGPOVersionReportResult";
                Table baseTable = Table.getTable(baseTableName);
                // After removal only ADSMGPODetails remains, so the join loop adds exactly one
                // join, and that join supplies DISPLAY_NAME.
                tableNames.remove(baseTableName);
                SelectQuery query = new SelectQueryImpl(baseTable);
                ArrayList columnList = new ArrayList();
                columnList.add(new Column("ADSMGPODetails", "DISPLAY_NAME"));
                columnList.add(new Column(baseTableName, tableKey));
                columnList.add(new Column(baseTableName, "DOMAIN_CONTROLLER_NAME"));
                columnList.add(new Column(baseTableName, "COMPUTER_VERSION_AD"));
                columnList.add(new Column(baseTableName, "COMPUTER_VERSION_SYSVOL"));
                columnList.add(new Column(baseTableName, "USER_VERSION_AD"));
                columnList.add(new Column(baseTableName, "USER_VERSION_SYSVOL"));

                for (int i = 0; i < tableNames.size(); i++)
                {
                    String table = (String)tableNames.get(i);
                    Join join = new Join(baseTable, new Table(table), new String[] { tableKey }, new String[] { tableKey }, 1);
                    query.addJoin(join);
                }

                Column keyColumn = Column.getColumn(baseTableName, "OBJECT_GUID");
                if (!columnList.contains(keyColumn))
                {
                    columnList.add(keyColumn);
                }

                query.addSelectColumns(columnList);

                SelectQuery subInnerQuery = null;
                subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
                if (reportId.intValue() == 520)
                {
                    subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey));
                    subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, "DOMAIN_CONTROLLER_NAME"));
                }

                Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
                subInnerQuery.setCriteria(resultTableCriteria);
                // Display name, then GUID, keeps each GPO's rows together for the scan below.
                SortColumn sortcolumn = new SortColumn(new Column("ADSMGPODetails", "DISPLAY_NAME"), true);
                query.addSortColumn(sortcolumn);
                sortcolumn = new SortColumn(resultTableName, tableKey, true);
                query.addSortColumn(sortcolumn);
                DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
                String key2 = "DOMAIN_CONTROLLER_NAME";
                query.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[] { tableKey, key2 }, new String[] { tableKey, key2 }, 2));
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(query);
                String[] versionAttributes = { "COMPUTER_VERSION_AD", "COMPUTER_VERSION_SYSVOL", "USER_VERSION_AD", "USER_VERSION_SYSVOL" };
                versioncomparision = relationalAPI.executeQuery(query, connection);
                ArrayList inconsistantgpos = new ArrayList();
                String temp = "";
                String user = "";
                String computer = "";
                String tempgpo = "";
                // Flag a GPO once its AD/SYSVOL versions differ across domain controllers or are -1
                while (versioncomparision.next())
                {
                    // DISPLAY_NAME takes position zero in columnList, so the GUID is read from
                    // DataSet column two.
                    Object guids = versioncomparision.getValue(columnList.indexOf(keyColumn) + 1);
                    if (guids != null)
                    {
                        if (!temp.equals(guids))
                        {
                            temp = guids.toString();
                            user = "";
                            computer = "";
                        }
                        else if (tempgpo.equals(guids))
                         continue;
                    }

                    for (int i = 0; i < versionAttributes.length; i++)
                    {
                        try
                        {
                            String columnName = versionAttributes[i];
                            if (versioncomparision.getValue(columnName) != null)
                            {
                                Object obj = versioncomparision.getValue(columnName);
                                if (obj != null)
                                {
                                    if ((columnName.equals("COMPUTER_VERSION_AD")) || (columnName.equals("COMPUTER_VERSION_SYSVOL")))
                                    {
                                        // The first non-null computer value sets the baseline.
                                        // Later values must equal it, and it must not be -1, for
                                        // the scan to continue.
                                        if (computer.equals("")) {  computer = obj.toString();
                                            }
                                         else {
                                            String tempcomputer = obj.toString();
                                            if ((computer.equals(tempcomputer)) && (!computer.equals("-1"))) {                     continue;
                                            }
                                            // Flags the GPO and stops checking this row's
                                            // remaining attributes.
                                            inconsistantgpos.add(guids.toString());
                                            tempgpo = guids.toString();
                                            break;
                                        }
                                    }
                                    else if ((columnName.equals("USER_VERSION_AD")) || (columnName.equals("USER_VERSION_SYSVOL")))
                                    {
                                        if (user.equals("")) {   user = obj.toString();
                                            } else {

                                            String tempuser = obj.toString();
                                            if ((user.equals(tempuser)) && (!user.equals("-1"))) {
                                                continue;
                                            }
                                            inconsistantgpos.add(guids.toString());
                                            tempgpo = guids.toString();

                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!inconsistantgpos.isEmpty())
                {
                    String[] inconsistantgposArray = new String[inconsistantgpos.size()];
                    inconsistantgpos.toArray(inconsistantgposArray);
                    // Flagged GUIDs limit the result table's key. With none, the key-equals-null
                    // criterion is used instead.
                    crit = new Criteria(Column.getColumn(resultTableName, tableKey), inconsistantgposArray, 8);
                }
                else {
                    crit = new Criteria(Column.getColumn(resultTableName, tableKey), null, 0);
                }
                tableNames.add(baseTableName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(versioncomparision, connection);
        }
        return crit;
    }


@Override
public void fillInputDetails(String inputTable, JSONObject params, String key , HttpServletRequest request) {
        try {
            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            // Only the keys of this object are used, as the selected ids. Their values are
            // ignored, and the order follows the JSONObject's key iteration.
            JSONObject selectedObjects = params.getJSONObject(key);
            ArrayList valuesList=new ArrayList();
            Iterator<String> idIter = selectedObjects.keys();

            while (idIter.hasNext()) {
                String id = idIter.next();

                // One row per selected id, holding the property name, the id as its value and the
                // current generation id.
                Hashtable inputs = new Hashtable();

                inputs.put("INPUT_PROPERTY_NAME", key);
                inputs.put("INPUT_PROPERTY_VALUE", id);
                inputs.put("REPORT_GENERATION_ID", this.generationId);
                // ListenerUtil.fillValues receives the table, report id and generation id along
                // with the row. The same Hashtable is then added to the list.
                ListenerUtil.fillValues(inputTable, this.reportId, inputs, this.generationId);
                valuesList.add(inputs);
            }
            // Exposes the collected rows to the request under the same key they were read from.
            request.setAttribute(key, valuesList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

@Override
public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig){
        executeTask(containerList, dnDomainNameMap, null, null,reportFilterConfig);
    }

    @Override
public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,Hashtable excludedOUList,Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
        try {
            // A fresh list keeps a previous run's GPO selection from carrying into this one, since
            // doAction reads this field.
            this.scheduleList=new ArrayList();
            reportLogger.log(Level.INFO, "Execute Task Started ");
            this.loginId=reportFilterConfig.getLoginId();
            // Must be reset before the report thread starts, because the wait loop below ends only
            // when this flag becomes true.
            this.isCompleted = false;

            String schedulerDomains=getSchedulerDomains(containerList, dnDomainNameMap);

            // Fills desc from the scheduler's domains first, so the generation record and the
            // final update carry the description.
            getDescription(new Object[] {schedulerDomains});
            // The new generation id is copied into every input row below, and the filter queries
            // later match result rows by it.
            this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, this.desc, loginId,reportFilterConfig.getGenerationType());
            
            ArrayList inputList = new ArrayList();
            Long scheduleId = reportFilterConfig.getScheduleId();
            String inputTableName="ADSMSchedulerMultiValues";
            // Looks up the stored scheduler inputs for this report and schedule, so each selected
            // value can reuse its saved mapping id.
            DataObject dataObject=ListenerUtil.getInputIdForSchedulerReportResult(this.reportId, scheduleId, inputTableName);
            // One-based counter over all inputs, including ones that are not multiple. It is the
            // fallback INPUT_ID when no saved mapping exists.
            Long i=0L;
            String dnNames="";
            for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                i++;

            // Only multi-valued inputs contribute GPOs. Within one, the last option labelled
            // INPUT_PROPERTIES wins. If there is none, dnNames keeps the previous input's value,
            // or an empty string for the first.
            if (admpInput.getIsMultiple()) {
                for (FcOption fcOption : admpInput.getMultipleInput()) {
                     if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                         dnNames = fcOption.getValue();
                          }
                    }
                    // Each contributed value also goes into scheduleList. doAction later passes
                    // that list to the version comparison as the GPO selection.
                    this.scheduleList.add(dnNames);
                    Hashtable inputs = new Hashtable();
                    inputs.put("INPUT_PROPERTY_NAME", "selectedGPOs");
                    inputs.put("INPUT_PROPERTY_VALUE", dnNames);
                    inputs.put("REPORT_GENERATION_ID", this.generationId);
                    // Finds the stored scheduler row whose INPUT_PROPERTIES equals this value. A
                    // match supplies its UNIQUE_VALUE_MAPPING as INPUT_ID. Example: the third
                    // input with no stored row gets INPUT_ID 3.
                    Row row=dataObject.getRow(inputTableName, new Criteria(Column.getColumn(inputTableName,"INPUT_PROPERTIES"), dnNames, 0));
                    if(row==null){
                        inputs.put("INPUT_ID", i);
                    }else{
                         inputs.put("INPUT_ID", row.get("UNIQUE_VALUE_MAPPING") );
                    }
                    inputList.add(inputs);
                }
            }
            Map reportInputParams = new HashMap();
            reportInputParams.put("selectedGPOs", inputList);
            
            // Builds the exclusion map from the container list and the two exclusion tables. These
            // are null when called through the three-argument overload.
            Hashtable excludeContainerHash=constructExcludeContainerHash(containerList,domainVsExcludeChildOU,excludedOUList,null);
           
            // The thread runs the report over the containers with the attributes from the filter
            // config, and is given this listener and the exclusion map.
            ReportThread action = new ReportThread(rb, this.loginId, containerList, getAttributeList(reportFilterConfig), this,excludeContainerHash);
            action.start();
            // Polls every 200 ms. Only isCompleted ends the wait, so this call blocks until it is
            // set true. An interrupted sleep is printed and polling continues.
            while(!this.isCompleted){
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Marks the generation with status 1 and the same description once the report thread's
            // work has been signalled complete.
            ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc, loginId);
            reportLogger.log(Level.INFO, "Execute Task Completed ");
        } catch (Exception e) {
            // Any failure is printed and swallowed. In that case the generation is not updated
            // here.
            e.printStackTrace();
        }
    }
}
