/*
 * Turns a tree of JSONCriteriaBuilder nodes into a JSON object holding up to two Criteria,
 * "whereClauseCriteria" and "groupByCriteria". Each node's field is matched in columnInfoArr by
 * ALIAS_NAME, and that column's IS_GROUP_CRITERIA flag chooses the key. The Criteria itself is
 * built by ClientTableDBHandler. Child nodes are processed recursively and merged into the parent
 * by their logic code. getQueryCriteria catches any failure and returns an empty object, so one
 * bad node drops the whole tree's criteria.
 */
package com.calvodex.ads.fw.common.table;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.criteria.JSONCriteriaBuilder;
import com.calvodex.ads.fw.common.table.handler.ClientTableDBHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientTableDBCriteriaBuilder
{
    private static final Logger LOGGER = Logger.getLogger(ClientTableDBCriteriaBuilder.class.getName());

    public static JSONObject getQueryCriteria(JSONCriteriaBuilder cb, JSONArray columnInfoArr)
    {
        try
        {
            JSONObject criteria = processCriteriaBuilder(cb, columnInfoArr);
            return criteria;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Error while getting report criteria",e);
            return new JSONObject();
        }
    }

    private static JSONObject processCriteriaBuilder(JSONCriteriaBuilder cb, JSONArray columnInfoArr)
            throws Exception
    {
        JSONObject critObj = new JSONObject();
        JSONCriteriaBuilder.CriteriaParam criteriaParam = cb.getCriteriaParamObj();
        JSONObject columnObj = null;
        // Linear search by alias; columnObj is reset after each miss, so it is null after the loop
        // only when no column matched.
        for(int i = 0; i < columnInfoArr.length(); i++)
        {
            columnObj = columnInfoArr.getJSONObject(i);
            if(columnObj.optString("ALIAS_NAME").equals(criteriaParam.getCriteriaParamFieldName()))
            {
                break;
            }
            columnObj = null;
        }

        if(columnObj == null)
        {
            throw new Exception("ColumnObj not found for param field name :: " + criteriaParam.getCriteriaParamFieldName());
        }
        Criteria criteria = getCriteriaObject(criteriaParam, columnInfoArr);
        // optBoolean defaults to false, so a column without the flag filters in the where clause.
        boolean isGroupCriteria = columnObj.optBoolean("IS_GROUP_CRITERIA");
        if(isGroupCriteria)
        {
            critObj.put("groupByCriteria", criteria);
        }
        else
        {
            critObj.put("whereClauseCriteria", criteria);
        }
        // Children are handled depth-first, so each child's result already includes its own
        // descendants before it is merged here. Example: root A (where), child B with logic 100
        // (where) and child C with logic 111 (group) give where = A OR B and group = C, since the
        // group key was empty before C.
        if(cb.getList() != null){
            List<JSONCriteriaBuilder> list = cb.getList();
            for (JSONCriteriaBuilder criteriaBuilder : list) {
                JSONObject childCritObj = processCriteriaBuilder(criteriaBuilder, columnInfoArr);
                // A child result may hold either key or both; each key it filled is merged into
                // the matching side.
                // Logic values other than 100 and 111 are skipped, so that child's criteria is
                // dropped; a null logic throws on intValue.
                Integer logic = criteriaBuilder.getLogic();
                for (String criteriaType : new String[]{"groupByCriteria", "whereClauseCriteria"}) {
                    if(childCritObj.opt(criteriaType)==null){
                        continue;
                    }
                    // 100: OR logic
                    if(logic.intValue() == 100){
                        critObj.put(criteriaType, critObj.opt(criteriaType)==null ? childCritObj.opt(criteriaType) : or((Criteria)critObj.get(criteriaType), (Criteria)childCritObj.opt(criteriaType)));
                    }
                    // 111: AND logic
                    if(logic.intValue() == 111){
                        critObj.put(criteriaType, critObj.opt(criteriaType)==null ? childCritObj.opt(criteriaType) : and((Criteria)critObj.get(criteriaType), (Criteria)childCritObj.opt(criteriaType)));
                    }
                }
            }
        }
        return critObj;
    }

    private static Criteria or(Criteria base, Criteria child)
    {
        return base.or(child);
    }

    private static Criteria and(Criteria base, Criteria child)
    {
        return base.and(child);
    }

    private static Criteria getCriteriaObject(JSONCriteriaBuilder.CriteriaParam cb, JSONArray columnInfoArr) throws Exception
    {
        JSONObject criteriaObj = new JSONObject();
        // Only the first element of the value array is used; a value that is not an Object[]
        // throws ClassCastException.
        criteriaObj.put("value", ((Object[]) cb.getCriteriaParamValue())[0]);
        criteriaObj.put("fieldName",  cb.getCriteriaParamFieldName());
        criteriaObj.put("queryCondition",  cb.getCriteriaParamQueryCondition());
        criteriaObj.put("logic",  cb.getCriteriaParamLogic());
        criteriaObj.put("fieldType",  cb.getCriteriaParamFieldType());
        return ClientTableDBHandler.getCriteriaObject(columnInfoArr, criteriaObj);
    }
}
