/*
 * Counts the distinct OBJECT_GUID values in a result table for one filter, by filling a template
 * map and running it under a named query key. getFilterCriteriaCount reads the filter's query
 * mapping and joins the table of each output column whose RELATIONAL_TYPE is not 1 to the result
 * table on OBJECT_GUID. It then either hands an intersect template to TableViewQueryHandler or
 * narrows the plain count with getSummaryFlagCriteria, whose INPUT_ID list comes from the keys of
 * the request's outputFilter objects. getFilterCriteriaFlagId separately reads a filter's
 * CRITERIA_FLAG through cached persistence.
 */
package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.util.SelectQueryStringUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle Summary view related queries
 * 
 */
public class SummaryViewQueryHandler
{

    /**
     * Return the Count of the given Filter based on the Criteria Value
     * 
     * @param filterId
     *            Filter Id
     * @param rvReqParam
     *            JSONobject that contains RV Request Params
     * @param resultTableName
     *            Name of the Result Table
     * @param filterFlagId
     *            Criteria for which we need to determine the count
     * @return Count of the given filter
     */

    public static Long getFilterCriteriaCount(final Integer filterId, final JSONObject rvReqParam, final String resultTableName, final Long filterFlagId)
    {
        // Stays 0 whenever any step throws, since the catch only prints the exception and the
        // method still returns count.
        Long count = 0L;
        HashMap countQueryTemplate = new HashMap<String, Object>();
        String tableJoinKey = "OBJECT_GUID";
        String queryKey = RVCConstants.SUMMARY_VIEW_COUNT_QUERY_KEY;
        DataSet dataSet = null;
        Connection connection = null;

        try
        {
            final DataObject sqldataObject = CommonUtil.getPersistence().get("ADSMRVToQueryMapping", new Criteria(Column.getColumn("ADSMRVToQueryMapping", "FILTER_ID"), filterId, 0));
            final Row queryIdRow = sqldataObject.getRow("ADSMRVToQueryMapping");
            // The IS_INTERSECT flag of the filter's mapping row chooses between the intersect
            // template and the plain join count below.
            final boolean isIntersectQuery = (Boolean) queryIdRow.get("IS_INTERSECT");

            ArrayList totalColumnList = RVColumnUtil.getColumnList(Long.valueOf(rvReqParam.getLong("loginId")), filterId.intValue()); //GET the Output column list corresponding to the given filter ID
            ArrayList<String> tableNamesList = new ArrayList<String>();
            ArrayList joinTableList = new ArrayList();
            String baseTableName = "";
            // Only the first object id decides the base table; an empty list makes get(0) throw,
            // so the method returns 0.
            final ArrayList objectIds = RVUtil.getObjectIdsList(filterId);
            // base table of the object class of the first object id
            baseTableName = DirectoryObjectAPI.getInstance().getObjectClass((Integer) objectIds.get(0)).getBaseTable();

            for (int index = 0; index < totalColumnList.size(); index++)
            {
                HashMap columnMap = (HashMap) totalColumnList.get(index);
                Integer relationalType = (Integer) columnMap.get("RELATIONAL_TYPE"); //No I18N
                if (!relationalType.equals(1))
                {
                    String tableName = (String) columnMap.get("TABLE_NAME"); //No I18N
                    // Each table is joined once, even when several output columns come from it.
                    if (!tableNamesList.contains(tableName))
                    {
                        tableNamesList.add(tableName);
                        // The base table gets join type 2 and every other table type 1; both kinds
                        // join the result table and that table on OBJECT_GUID.
                        if (tableName.equalsIgnoreCase(baseTableName))
                        {
                            // default keyword is OBJECT_GUID
                            Join join = new Join(Table.getTable(resultTableName), Table.getTable(tableName), new String[] { tableJoinKey }, new String[] { tableJoinKey }, 2);
                            joinTableList.add(join);
                        }
                        else
                        {
                            Join join = new Join(Table.getTable(resultTableName), Table.getTable(tableName), new String[] { tableJoinKey }, new String[] { tableJoinKey }, 1);
                            joinTableList.add(join);
                        }
                    }
                }
            }

            // Putting the base table at index 0 matters to the intersect branch, which counts over
            // tableNamesList.get(0); for example [USER_EXT, USER_BASE] becomes [USER_BASE,
            // USER_EXT].
            if (tableNamesList.contains(baseTableName))
            {
                tableNamesList.remove(baseTableName);
                tableNamesList.add(0, baseTableName); // First JOIN Table is the Core Object Table
            }

            // These three keys are shared by both branches; the keys set inside each branch
            // differ.
            countQueryTemplate.put("RESULT_TABLE", resultTableName);
            countQueryTemplate.put("generation_id", rvReqParam.getLong("generationId"));
            countQueryTemplate.put("FILTER_CRITERIA_VALUE", filterFlagId);

            if (isIntersectQuery)
            {
                // Intersect queries: count over the first table of the intersect output
                baseTableName = tableNamesList.get(0);
                Column countColumn = Column.getColumn(baseTableName, tableJoinKey).distinct(); 															
                // The intersect template receives COLUMNS as a string, while the plain branch
                // stores the Column object itself.
                countQueryTemplate.put("COLUMNS", countColumn.count().toString());
                countQueryTemplate.put("TABLES", baseTableName);
                countQueryTemplate.put("BASE_TABLE", baseTableName);
                countQueryTemplate.put("TABLE_KEY", tableJoinKey); // default key for JOIN
                queryKey = "Tab_Intersect_Query";
                // The map returned here replaces the template, so later keys must be read from it
                // rather than from the original map.
                countQueryTemplate = TableViewQueryHandler.alterIntersectQueryTemplate(countQueryTemplate, rvReqParam, resultTableName);
            }
            else
            {
                Column countColumn = Column.getColumn(resultTableName, tableJoinKey).distinct(); 															
                countQueryTemplate.put("COLUMNS", countColumn.count());
                countQueryTemplate.put("TABLES", joinTableList);

                // When the request has no output filters this is null, no AND_CRITERIA is set, and
                // the count is not limited by INPUT_ID.
                Criteria crit = SummaryViewQueryHandler.getSummaryFlagCriteria(resultTableName, rvReqParam,  filterFlagId);
                if(crit != null){
                	countQueryTemplate.put("AND_CRITERIA", crit);
                }
            }
            // Templates are filled for queryKey first, because the execution below runs the same
            // key with the same map.
            SelectQueryStringUtil.replaceAllTemplatesForKey(queryKey, countQueryTemplate);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQueryWithKey(queryKey, countQueryTemplate, connection);

            // Only the first column of the last row is kept as the count.
            while (dataSet.next())
            {
                Object val = dataSet.getValue(1);
                count = Long.valueOf(val.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally{
        	// Runs after both success and failure so the data set and connection are released;
        	// either may still be null if the failure came before the query ran.
        	DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }

    /**
     * Returns the CRITERIA_FLAG of the ADSMFilterDetails row whose FILTER_ID equals
     * filterCriteriaId, or 0 when no row exists or the lookup throws; rvcDataObject is not read.
     */
    public static long getFilterCriteriaFlagId(DataObject rvcDataObject, Long filterCriteriaId)
    {

        long criteriaFlag = 0;
        try
        {
            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMFilterDetails", new Criteria(Column.getColumn("ADSMFilterDetails", "FILTER_ID"), filterCriteriaId, 0));
            Row row = dataObj.getRow("ADSMFilterDetails");
            if (row != null)
            {
                criteriaFlag = (Long) row.get("CRITERIA_FLAG");
            }

        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        return criteriaFlag;

    }

    public static Criteria getSummaryFlagCriteria(String resultTableName, JSONObject rvReqParams, Long filterFlagId){

        Criteria andCriteria = null;
        ArrayList filtersList = setOutputFiltersList(rvReqParams);
        if(!filtersList.isEmpty()){
        	if(andCriteria == null){
        		// Builds one INPUT_ID criterion over every collected filter key, using comparator
        		// 8.
        		andCriteria = new Criteria(Column.getColumn(resultTableName, "INPUT_ID"), filtersList.toArray(), 8);
        	}else{
        		andCriteria = andCriteria.and(new Criteria(Column.getColumn(resultTableName, "INPUT_ID"), filtersList.toArray(), 8));
        	}
        }
        return andCriteria;
    }

    /**
     * Collects every key of every object in the request's outputFilter array, keeping duplicates;
     * for example [{"3":a},{"5":b,"7":c}] gives 3, 5 and 7. A missing or malformed array is
     * printed, and the keys gathered up to that point are returned.
     */
    public static ArrayList setOutputFiltersList(final JSONObject jsonObject)
    {
        final ArrayList outPutFilterList = new ArrayList();

        try
        {
            final JSONArray outputFilters = jsonObject.getJSONArray("outputFilter"); //Array of output filters selected
            for (int index = 0; index < outputFilters.length(); index++)
            {
                JSONObject json = (JSONObject) outputFilters.get(index);
                Iterator iter = json.keys();
                while (iter.hasNext())
                {
                    outPutFilterList.add((String) iter.next());
                }
            }
        }
        catch (JSONException jsEx)
        {
            jsEx.printStackTrace();
        }
        return outPutFilterList;
    }

}
