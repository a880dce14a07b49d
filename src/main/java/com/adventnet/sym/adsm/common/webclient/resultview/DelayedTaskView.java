/*
 * Builds a paged table of delayed tasks for a result view. initDataSource reads the user's column
 * configuration and queries DelayedTasks joined with task type and status details, filtered by
 * login, status filter and search terms. It turns each distinct task into a map from column id to
 * display string. Rows go to tableData, the header columns to totalColumnList and the filtered
 * count to totalResultCount, which callers read through the getters after initDataSource.
 * Object-properties cells are gathered per task id in multipleValueSids, and getObjectProperties,
 * run last, fills them during export and renders them in place through the column's transformer.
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
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.webclient.layout.o365.O365MgmtUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class DelayedTaskView implements DataSource, TableDataSource
{
    /**
     * Holds row maps, each keyed by the DELAYED_TASK_ID string and by column ids; after
     * initDataSource it is either one page slice or every row.
     */
    private List tableData = new ArrayList();
    private ArrayList totalColumnList = new ArrayList();
    /**
     * Count of distinct task ids matching the criteria, which can exceed the number of rows in
     * tableData when paging is applied.
     */
    private Long totalResultCount = 0L;
    /**
     * Keyed by task id string; each value is a Hashtable from column id to a StringBuilder while
     * properties are collected, replaced by the rendered String afterwards.
     */
    private Hashtable multipleValueSids = new Hashtable();
    /**
     * View flags copied by setDetails from the menu configuration, plus fixed keys such as
     * UNIQUE_COLUMN_NAME.
     */
    private Hashtable details = new Hashtable();
    private HashMap uniqueColumnIdentityMap = new HashMap();
    /**
     * Compared with 246 and 247 in initDataSource to choose status criteria; any other value adds
     * no status filter.
     */
    private int uniqueId; // Status filter id
    /**
     * Header COLUMN_ID under which the collected object-properties text is stored inside each
     * task's Hashtable.
     */
    private static final Integer OBJECT_PROPERTIES_COLUMN_ID = 1009;
    /**
     * Header COLUMN_ID of the result message column, which gets a help link appended outside
     * export.
     */
    private static final Integer RESULT_MESSAGE_COLUMN_ID = 1012;

    public Hashtable getMultipleValueSids()
    {
        return multipleValueSids;
    }

    public ArrayList getColumnList()
    {
        return totalColumnList;
    }

    /**
     * returns the view details
     * @return Hashtable
     */
    public Hashtable getDetails()
    {
        return details;
    }

    /**
     * Returns the same map as getMultipleValueSids.
     */
    public Hashtable getMulitpleValuesSids()
    {
        return multipleValueSids;
    }

    public List getTableData()
    {
        return tableData;
    }

    public Long getTotalResultCount()
    {
        return totalResultCount;
    }

    /**
     * Gets the map used to set the column name that has to be kept unique
     * 
     * @return uniqueColIdentityMap
     */

    public HashMap getUniqueColIdentityMap()
    {
        // Both entries are put again on each call; because the keys repeat, the map holds these
        // two entries unless a caller adds more.
        uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
        uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
        return uniqueColumnIdentityMap;
    }

    public int getUniqueId()
    {
        return uniqueId;
    }

    public void setTotalColumnList(ArrayList columnList)
    {
        // Keeps the given list itself, so later changes made through either reference are shared.
        totalColumnList = columnList;
    }

    /**
     * This method is used to set the required parameters for executing the
     * query
     * 
     * @param AdventNetResourceBundle
     *            resoruce bundle for localization
     * @param RVRequestParams
     *            contains the parameter information required to get the data
     *            for display
     * @param DataObject
     *            containing all the details for a corresponding ID
     * @param boolean for export options
     */
    public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject, boolean isForExport, boolean isForScheduler)
    {
        DataSet ds = null;
        Connection conn = null;
        try
        {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            Long loginId = reqParams.getLoginId();
            ArrayList headerColumnList = new ArrayList();

            // Looks up the user's custom view for the module tied to the result view id, falling
            // back to the module default when the user has none.
            Long cvId = ColumnConfiguration.getCVId(RVUtil.getCustomViewModuleName(reqParams.getRvId()), loginId);
            if (cvId == null)
            {
                cvId = ColumnConfiguration.getDefaultCvId(RVUtil.getCustomViewModuleName(reqParams.getRvId()));
            }
            logger.log(Level.FINE, "CV ID for the rvid " + reqParams.getRvId() + " is " + cvId);
            // Runs before any query; an exception from it lands in the catch below, so no rows,
            // count or column list are set.
            setDetails(dataObject, reqParams);
            // Each header map carries COLUMN_ID, COLUMN_NAME, TABLE_NAME and TRANSFORMER_CLASS;
            // the row loop below changes these maps (IS_SORT, and ACTION removal for export), and
            // the list becomes totalColumnList.
            headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
            setUniqueId(reqParams.getFilterId());
            // To form Sub criteria needs to be passed
            String tableName = "DelayedTasks";
            Criteria criteria = null;
            Criteria cLogin = null;

            // The admin login gets a LOGIN_ID criterion against null with comparator 1, while any
            // other login only matches rows whose LOGIN_ID equals its own id.
            if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) == 0)
            {
                cLogin = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), null, 1);
            }
            else
            {
                cLogin = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
            }
            if (criteria != null)
            {
                criteria = criteria.and(cLogin);
            }
            else
            {
                criteria = cLogin;
            }

            //Select Query Table formation
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            // Selects every column of the joined tables, so ds.getValue by bare column name reads
            // fields from DelayedTasks, DelayedTaskType and DelayedTaskStatusDetails alike.
            sq.addSelectColumn(Column.getColumn(null,"*"));

            //Table join details
            sq.addJoin(new Join(Table.getTable(tableName), Table.getTable("DelayedTaskType"), 
                    new String[]
            { "TASK_TYPE_ID" }, new String[]
            { "TASK_TYPE_ID" }, 1));

            // This join, together with the type join above, can return several rows for one task
            // when it has several status rows; the row loop keeps only the first per task id.
            sq.addJoin(new Join(Table.getTable(tableName), Table.getTable("DelayedTaskStatusDetails"), new String[]
            { "DELAYED_TASK_ID" }, new String[]
            { "DELAYED_TASK_ID" }, 2));
            Criteria uniqueIdCri = null;
            // Filter 246 keeps status codes 4 or 2 and filter 247 keeps 0 or 3; the chosen pair is
            // ANDed onto the login criterion.
            if(uniqueId == 246)
            {
                uniqueIdCri = new Criteria(Column.getColumn("DelayedTaskStatusDetails","STATUS"),4, 0);
                uniqueIdCri = uniqueIdCri.or(new Criteria(Column.getColumn("DelayedTaskStatusDetails","STATUS"),2, 0));
            }
            else if(uniqueId == 247)
            {
                uniqueIdCri = new Criteria(Column.getColumn("DelayedTaskStatusDetails","STATUS"),0, 0);
                uniqueIdCri = uniqueIdCri.or(new Criteria(Column.getColumn("DelayedTaskStatusDetails","STATUS"),3, 0));
            }
            if(uniqueIdCri!= null){
                //Criteria formation
                criteria = criteria.and(uniqueIdCri);
            }
            // Adding search criteria
            JSONObject searchJsonObj = reqParams.getSearchStringJson();
            String matchCriteria = reqParams.getMatchCriteria();
            Criteria searchCri = null;
            if (searchJsonObj != null)
            {

                Iterator searchIterator = searchJsonObj.keys();
                while (searchIterator.hasNext())
                {

                    String key = (String) searchIterator.next();
                    String value = searchJsonObj.getString(key);
                    Criteria relCri = null;

                    // TASK_NAME is searched on the type table, STATUS_DISPLAY and RESULT_MESSAGE
                    // on the status table, and any other key on DelayedTasks.
                    String currTableName = tableName;
                    if(key.equalsIgnoreCase("TASK_NAME")){
                        currTableName = "DelayedTaskType";
                    }else if(key.equalsIgnoreCase("STATUS_DISPLAY") || key.equalsIgnoreCase("RESULT_MESSAGE")){
                        currTableName = "DelayedTaskStatusDetails";
                    }
                    relCri = new Criteria(Column.getColumn(currTableName, key), value, 12);
                    // The first term seeds searchCri and later terms are joined with OR or AND per
                    // matchCriteria; for any other matchCriteria value the later terms are
                    // dropped, so only the first key filters.
                    if (searchCri == null)
                    {
                        searchCri = relCri;
                        continue;
                    }
                    if (matchCriteria.equalsIgnoreCase("OR"))
                    {
                        searchCri = searchCri.or(relCri);
                    }
                    else if (matchCriteria.equalsIgnoreCase("AND"))
                    {
                        searchCri = searchCri.and(relCri);
                    }
                }
            }
            //Adding search criteria
            if (searchCri != null)
            {
                criteria = criteria.and(searchCri);
            }

            //Query set with criteria
            sq.setCriteria(criteria);

            // Check for sort column
            if (reqParams.getSortAttribId().intValue() != 0)
            {
                for (int index = 0; index < headerColumnList.size(); index++)
                {
                    HashMap details = (HashMap) headerColumnList.get(index);
                    Integer columnId = (Integer) details.get("COLUMN_ID");
                    if (columnId.equals(reqParams.getSortAttribId()))
                    {
                        // Gets the table name and columns name to sort based on
                        // attrib id
                        String tblNameFinal = (String) details.get("TABLE_NAME");
                        String displayName = (String) details.get("COLUMN_NAME");
                        sq.addSortColumn(new SortColumn(tblNameFinal, displayName, reqParams.isSortOrder()));
                        break;
                    }
                }
            }
            else{
                // Without a requested sort, rows are ordered on CREATION_TIME with order flag
                // false.
                sq.addSortColumn(new SortColumn(tableName, "CREATION_TIME", false));
            }

            // Query Output
            ds = relAPI.executeQuery(sq, conn);
            HashMap tblRowContents = null;
            // Task ids already turned into rows; any later result row for the same task is
            // skipped, so the status shown is the one from the first row the query returns.
            ArrayList listIdsAddedSoFar = new ArrayList();
            ArrayList tableRowsList = new ArrayList();

            while(ds.next()) {
                tblRowContents = new HashMap();
                HashMap hashValues = null;

                Long delayesTaskId = (Long)ds.getValue("DELAYED_TASK_ID");
                // This map is built before the duplicate check; for a skipped duplicate it is
                // simply discarded.
                tblRowContents.put("DELAYED_TASK_ID", delayesTaskId.toString());

                if(listIdsAddedSoFar.contains(delayesTaskId)){
                    continue;
                }

                listIdsAddedSoFar.add(delayesTaskId);

                // Each header column fills one cell keyed by its COLUMN_ID, and the IS_SORT flag
                // set on the shared header map is what the view later reads.
                for(int index=0;index < headerColumnList.size(); index++) {
                    hashValues = new HashMap();
                    HashMap hash = (HashMap)headerColumnList.get(index);
                    Integer columnId = (Integer)hash.get("COLUMN_ID");
                    String columnName = (String)hash.get("COLUMN_NAME");
                    String transformerClass = (String) hash.get("TRANSFORMER_CLASS");
                    // For export the ACTION column is removed from the shared header list, and
                    // index-- keeps the next column from being skipped; after the first row the
                    // column is gone, so later rows never reach this branch.
                    if(columnName.equalsIgnoreCase("ACTION")){
                        if(isForExport){
                            headerColumnList.remove(index--);
                        }else{
                            hash.put("IS_SORT", false);

                            Long scheduleId = (Long)ds.getValue("SCHEDULE_ID");
                            SchedulerRunNowObject runNowObject = SchedulerRunNowObject.getInstanceForDelayedTask();
                            // Run-now status is looked up for this login and schedule, then handed
                            // with the schedule id and cv id to the ACTION transformer.
                            String schedulerStatus = runNowObject.getSchedulerStatus(loginId, scheduleId);
                            hashValues.put("schedulerId",scheduleId);
                            hashValues.put("runNowStatus",schedulerStatus);
                            hashValues.put("cvId",cvId);

                            // The transformer class is loaded by name for each cell; a missing or
                            // bad class name throws and ends the whole load in the catch below.
                            Transformers uiTransformer = (Transformers) Class.forName(transformerClass.trim()).newInstance();
                            Object columnObject = uiTransformer.renderCell(rb, columnName, scheduleId, hash, hashValues, isForExport);
                            // The transformer's output is used as a resource bundle key, so the
                            // cell holds the localized text, not the raw rendered value.
                            tblRowContents.put(columnId,rb.getString(columnObject.toString()));
                        }
                    }else if(columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("NEXT_EXECUTION_TIME") ||
                            columnName.equalsIgnoreCase("EXECUTED_ON") 
                    ){
                        hash.put("IS_SORT", false);
                        // Date columns are formatted for the login's settings; a null value shows
                        // "-".
                        if (ds.getValue(columnName) != null)
                        {
                            String finnalStr = DateTimeUtil.formatDate((Long) ds.getValue(columnName), loginId);
                            tblRowContents.put(columnId, finnalStr);
                        }
                        else
                        {
                            tblRowContents.put(columnId, "-");
                        }
                    }
                    else if (columnName.equalsIgnoreCase("OBJECT_PROPERTIES"))
                    {
                        // Registers an empty Hashtable for this task and leaves the cell out of
                        // tblRowContents; getObjectProperties fills and renders it after all rows
                        // are read.
                        hash.put("IS_SORT", false);
                        multipleValueSids.put(delayesTaskId.toString(), new Hashtable());

                    }
                    else if (columnName.equalsIgnoreCase("STATUS_DISPLAY"))
                    {
                        hash.put("IS_SORT", true);
                        // The status transformer gets the status text, numeric code, schedule id,
                        // export flag and cv id through hashValues, and its output is stored
                        // unlocalized.
                        Integer statusCode = (Integer) ds.getValue("STATUS");
                        String statusValue = (String) ds.getValue("STATUS_DISPLAY");
                        hashValues.put("Status", statusValue);
                        hashValues.put("intStatus", statusCode);

                        Long scheduleId = (Long)ds.getValue("SCHEDULE_ID");
                        hashValues.put("schedulerId",scheduleId);
                        hashValues.put("isForExport",isForExport);
                        hashValues.put("cvId",cvId);

                        Transformers uiTransformer = (Transformers) Class.forName(transformerClass.trim()).newInstance();
                        Object columnObject = uiTransformer.renderCell(rb, columnName, scheduleId, hash, hashValues, isForExport);
                        tblRowContents.put(columnId, columnObject.toString());
                    }
                    else
                    {
                        hash.put("IS_SORT", true);
                        // Remaining columns treat the stored value as a resource bundle key; null
                        // shows "-".
                        if (ds.getValue(columnName) != null)
                        {
                            Object columnValue = ds.getValue(columnName);
                            // Outside export, a result message whose text lacks
                            // "successfully_modified" (any case) gets its localized text, a line
                            // break and a learn-more help link; the cast assumes the column holds
                            // a String.
                            if((!isForExport) && RESULT_MESSAGE_COLUMN_ID.equals(columnId) && ((String)columnValue).toLowerCase().indexOf("successfully_modified")==-1)
                            {
                                tblRowContents.put(columnId, rb.getString((String)columnValue) + "<br>" +
                                        "<a class=\"greenlinktxt\" href=\"/help/misc/troubleshooting_tips.html#Office_365_Management\" target=\"_help\">" +
                                        rb.getString("admp.common.text.learn_more") + "</a>");
                            }
                            else
                            {
                                tblRowContents.put(columnId, rb.getString(columnValue.toString()));
                            }
                        }
                        else
                        {
                            tblRowContents.put(columnId, "-");
                        }
                    }
                }

                tableRowsList.add(tblRowContents);
            }

            // Stored after the loop so the export removal of ACTION is reflected in the columns
            // returned.
            setTotalColumnList(headerColumnList);
            // check for fromIndex so that the page starts inside the list
            if ((tableRowsList.size() >= reqParams.getFromIndex()) && !isForExport)
            {
                // The slice converts the 1-based, inclusive fromIndex into subList's 0-based
                // start; toIndex serves as the exclusive end, capped at the list size. For example,
                // fromIndex 1 and toIndex 25 yield rows 0 to 24. Export always receives every row.
                tableData = tableRowsList.subList(reqParams.getFromIndex() - 1, Math.min(tableRowsList.size(), reqParams.getToIndex()));
            }
            else
            {
                // Reached for export or when fromIndex lies past the row count; for example 20
                // rows with fromIndex 26 returns all 20 rows.
                tableData = tableRowsList;
            }
            /** To get total number of delayed task entries for the request **/

            sq = new SelectQueryImpl(Table.getTable(tableName));
            // The count query repeats the joins and criteria of the data query, so the total
            // matches the filtered rows. It counts distinct task ids, so a task with several
            // status rows is counted once, as in the rows shown.
            sq.addSelectColumn(Column.getColumn(tableName, "DELAYED_TASK_ID").distinct().count());

            //Join Details
            sq.addJoin(new Join(Table.getTable(tableName), Table.getTable("DelayedTaskType"), 
                    new String[]
            { "TASK_TYPE_ID" }, new String[]
            { "TASK_TYPE_ID" }, 1));

            sq.addJoin(new Join(Table.getTable(tableName), Table.getTable("DelayedTaskStatusDetails"), new String[]
            { "DELAYED_TASK_ID" }, new String[]
            { "DELAYED_TASK_ID" }, 2));

            sq.setCriteria(criteria);

            // The count is an Integer widened to a long for totalResultCount.
            Integer totalCount = DBUtil.getCount(sq);
            setTotalResultCount((long) totalCount.intValue());
            // Runs last because it needs multipleValueSids filled by the row loop and the final
            // column list.
            getObjectProperties(rb, totalColumnList, "DELAYED_TASK_ID", isForExport, isForScheduler);
        }
        catch (Exception e)
        {
            // Any failure is only printed; fields keep whatever was set before it and the caller
            // gets no signal.
            e.printStackTrace();
        }
        finally
        {
            // Closes the data set and connection whether the load succeeded or failed.
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
    }

    /**
     * Fills and renders the object-properties cells gathered in multipleValueSids. For export it
     * reads DelayedTaskInputDetails for all gathered task ids in one query, builds "attribute :
     * [values]; " text per task and appends it under OBJECT_PROPERTIES_COLUMN_ID. Then, in all
     * cases, each task's OBJECT_PROPERTIES column value (null when nothing was gathered) goes
     * through that column's transformer, and the rendered string replaces it. tableKey names the
     * input-details column matched against the task ids.
     */
    @SuppressWarnings("unchecked")
    private void getObjectProperties(AdventNetResourceBundle rb, ArrayList totalColumnList, String tableKey, boolean isExport, boolean isForScheduler)
    {
        try
        {
            if (isExport)
            {
                ArrayList<String> attribName = new ArrayList<String>();
                //get multiple value attribute and join with multi table to get the name for sid
                SelectQuery sq = new SelectQueryImpl(Table.getTable("DelayedTaskInputDetails"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                int j = 0;
                // The task id strings that are keys of multipleValueSids become an array matched
                // with comparator 8 on the tableKey column.
                Object[] guids = new Object[multipleValueSids.size()];
                Enumeration e = multipleValueSids.keys();
                while(e.hasMoreElements())
                {
                    guids[j++] = e.nextElement();
                }
                Criteria crit = new Criteria(Column.getColumn("DelayedTaskInputDetails", tableKey), guids, 8);

                sq.addJoin(new Join(Table.getTable("DelayedTaskInputDetails"), Table.getTable("DelayedTasks"), new String[] { "DELAYED_TASK_ID" }, new String[] { "DELAYED_TASK_ID" },
                        1));
                sq.setCriteria(crit);
                // Loaded once; per-task input rows and the task row are then picked from this
                // DataObject in memory.
                DataObject dataObj = CommonUtil.getPersistence().get(sq);
                for (int i = 0; i < guids.length; i++)
                {
                    StringBuilder obj_properties = new StringBuilder();
                    Iterator singleInputDetailsRow = dataObj.getRows("DelayedTaskInputDetails", new Criteria(Column.getColumn("DelayedTaskInputDetails", "DELAYED_TASK_ID"), guids[i], 0));
                    // get tasktypeid
                    Long taskTypeId = O365MgmtUtil.modifyExchOnlineMailboxTaskTypeId;

                    Row r = dataObj.getRow("DelayedTasks", new Criteria(Column.getColumn("DelayedTasks", "DELAYED_TASK_ID"), guids[i], 0));
                    if (r != null)
                    {
                        taskTypeId = (Long) r.get("TASK_TYPE_ID");
                    }
                    // end tasktypeid
                    while (singleInputDetailsRow.hasNext())
                    {
                        Row singleRow = (Row) singleInputDetailsRow.next();
                        String curAttrib = (String) singleRow.get("ATTRIB_NAME");
                        if (!attribName.contains(curAttrib))
                        {
                            attribName.add(curAttrib);
                        }
                        ArrayList<String> val = new ArrayList<String>();

                        // check for multivalue attribute
                        Boolean isMulti = (Boolean) singleRow.get("IS_MULTIPLE_VALUE");
                        // A single value is read directly; for the room mailbox task type a
                        // leading "S:", "B:" or "I:" is cut off, so attribute X with value "S:10"
                        // appends "X : [10]; ".
                        if (!isMulti)
                        {
                            String tempValue = (String) singleRow.get("VALUE");
                            if (taskTypeId.equals(O365MgmtUtil.modifyExchOnlineRoomMailboxTaskTypeId) && (tempValue.startsWith("S:") || tempValue.startsWith("B:") || tempValue.startsWith("I:")))
                            {
                                tempValue = tempValue.substring(2);
                            }
                            val.add(tempValue);
                            obj_properties.append(curAttrib + " : " + val + "; ");
                            continue;
                        }
                        // A multi value loads DelayedTaskMultiInputDetails, keeps rows whose
                        // TASK_INPUT_ID matches, and maps the gathered values through
                        // getDisplayNameForAudit; with no matching rows val stays empty and "X :
                        // []; " is appended.
                        Long taskInputId = (Long) singleRow.get("TASK_INPUT_ID");
                        sq = new SelectQueryImpl(Table.getTable("DelayedTaskMultiInputDetails"));
                        sq.addSelectColumn(Column.getColumn(null, "*"));
                        DataObject dObj = CommonUtil.getPersistence().get(sq);

                        Iterator multiInputDetailsRow = dObj.getRows("DelayedTaskMultiInputDetails", new Criteria(Column.getColumn("DelayedTaskMultiInputDetails", "TASK_INPUT_ID"), taskInputId, 0));
                        ArrayList ids = new ArrayList();
                        while (multiInputDetailsRow.hasNext())
                        {
                            Row multiRow = (Row) multiInputDetailsRow.next();
                            ids.add((String) multiRow.get("VALUE"));
                            val = O365MgmtHandler.getDisplayNameForAudit(ids);
                        }
                        obj_properties.append(curAttrib + " : " + val + "; ");
                    }

                    // Every key came from the row loop, which put a Hashtable for it, so
                    // attributeIds exists; the StringBuilder is created on first use and appended
                    // to after that.
                    Hashtable attributeIds = (Hashtable) multipleValueSids.get(guids[i]);
                    StringBuilder values = (StringBuilder) attributeIds.get(OBJECT_PROPERTIES_COLUMN_ID);
                    if (values == null)
                    {
                        values = new StringBuilder();
                        attributeIds.put(OBJECT_PROPERTIES_COLUMN_ID, values);
                    }
                    values.append(obj_properties);
                }// outer for guids
            }

            // The render phase runs for both export and display.
            HashMap hashValues = null;
            Enumeration e = multipleValueSids.keys();
            while (e.hasMoreElements())
            {
                hashValues = new HashMap();
                String tktId = (String) e.nextElement();
                hashValues.put("DELAYED_TASK_ID",tktId);
                Hashtable attributeIds = (Hashtable) multipleValueSids.get(tktId);
                if (attributeIds != null)
                {
                    for (int index = 0; index < totalColumnList.size(); index++)
                    {

                        HashMap attributeProperties = (HashMap) totalColumnList.get(index);
                        String columnName = (String) attributeProperties.get("COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("COLUMN_ID");
                        String transformerClass = (String) attributeProperties.get("TRANSFORMER_CLASS");
                        if (columnName.equalsIgnoreCase("OBJECT_PROPERTIES"))
                        {
                            //Multiple Value Sids
                            StringBuilder mulitpleValueList = (StringBuilder) attributeIds.get(attributeId);
                            Transformers uiTransformer = (Transformers) Class.forName(transformerClass.trim()).newInstance();
                            Object columnObject = uiTransformer.renderCell(rb, columnName, mulitpleValueList, attributeProperties, hashValues, isExport);
                            // The column's value changes type from StringBuilder to the rendered
                            // String, which is what callers read from multipleValueSids
                            // afterwards.
                            attributeIds.put(attributeId, columnObject.toString()); // put back the rendered value
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // A failure is only printed, so tasks after the failing one can keep unrendered or
            // empty values.
            e.printStackTrace();
        }
    }

    /**
     * Sets the total number of results to be displayed
     * 
     * @param totalResultCount
     */
    public void setTotalResultCount(Long totalResultCount)
    {
        this.totalResultCount = totalResultCount;
    }

    /**
     * This method is used to set the view details from the menu configuration
     * 
     * @param DataObject
     *            containing all the details for a corresponding ID
     * @param RVRequestParams
     *            containing the parameters required to render a
     *            particular view
     */
    private void setDetails(DataObject dataObject, RVReqParams reqParams) throws Exception
    {

        // Finds the mapping row for the request's filter id in the given DataObject; when none
        // exists rvMenuRow is null and the get call below throws to initDataSource.
        Row rvMenuRow = dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE, RVCConstants.FILTER_ID), reqParams.getFilterId(),
                0));

        DataObject dataObj = (DataObject)CommonUtil.getPersistence().get(RVCConstants.RVMENUDETAILS_TABLE,
                new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE, RVCConstants.RV_MENU_ID),
                        (Integer) rvMenuRow.get(RVCConstants.RV_MENU_ID),
                        0));

        // Display flags are copied only when menu details were found; the action column, join key
        // and unique column name are fixed values.
        if (dataObj != null)
        {
            Row row = dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
            details.put("SHOW_IMAGE", (Boolean) row.get("SHOW_OBJECT_IMAGE"));
            details.put("SHOW_SEARCH", (Boolean) row.get("SHOW_SEARCH"));
            details.put("SELECTABLE", (Integer) row.get("IS_SELECTABLE"));
            details.put("IS_ACTION_COLUMN", true);
            details.put("JOIN_TABLE_KEY", "DELAYED_TASK_ID");
            details.put("COLUMN_CUSTOM_ENABLE", (Boolean) row.get("COLUMN_CUSTOM_ENABLE"));
            details.put("UNIQUE_COLUMN_NAME", "DELAYED_TASK_ID");
        }

        // Set in every case, even when no menu details were found.
        details.put("RELATIONALTYPE", false);
    }

    /**
     * sets the filter id used to select the status filter
     * @param uniqueId
     */
    public void setUniqueId(int uniqueId)
    {
        this.uniqueId = uniqueId;
    }

}
