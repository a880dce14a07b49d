/*
 * Turns a tree of JSONCriteriaBuilder nodes into one JSON object holding a where-clause Criteria,
 * a having-clause Criteria under "groupByCriteria", or both. Each node's parameter is matched by
 * ALIAS_NAME to an entry in the column info array. That entry's IS_GROUP_CRITERIA flag picks the
 * key the node's Criteria goes under. The Criteria itself is built by ClientTableDBHandler. Child
 * nodes are processed recursively and joined onto the parent's Criteria of the same key using each
 * child's logic code.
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

public class ClientTableDBCriteriaBuilder {

    private static final Logger LOGGER = Logger.getLogger(ClientTableDBCriteriaBuilder.class.getName());
    
    /**
     * Any failure, including an unmatched field name, is logged and yields an empty JSONObject, so
     * callers get neither key rather than an exception.
     */
    public static JSONObject getQueryCriteria(JSONCriteriaBuilder cb,JSONArray columnInfoArr) {
        
        try {
            return processCriteriaBuilder(cb,columnInfoArr);
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Error while getting report criteria",e);
            return new JSONObject();
        }
    }
    
    private static JSONObject processCriteriaBuilder(JSONCriteriaBuilder cb,JSONArray columnInfoArr) throws Exception {
        
        JSONObject critObj = new JSONObject();
        
        JSONCriteriaBuilder.CriteriaParam criteriaParam = cb.getCriteriaParamObj();
        
        JSONObject columnObj = null;
        // Linear search: columnObj keeps a value only when the loop breaks on a match.
        for(int i = 0; i < columnInfoArr.length(); i++) {
            columnObj = columnInfoArr.getJSONObject(i);
            if(columnObj.optString("ALIAS_NAME").equals(criteriaParam.getCriteriaParamFieldName())) {
                break;
            }
            // Reset after each miss so that a full pass without a match leaves null for the check
            // below.
            columnObj = null;
        }
        
        if(columnObj == null) {
            throw new Exception("ColumnObj not found for param field name :: "+criteriaParam.getCriteriaParamFieldName());
        }
        
        Criteria criteria = getCriteriaObject(criteriaParam,columnInfoArr);
        
        boolean isGroupCriteria = columnObj.optBoolean("IS_GROUP_CRITERIA");
        
        if(isGroupCriteria) {                                               //If GroupCriteria, Having clause criteria else where clause criteria
            critObj.put("groupByCriteria", criteria);
        }else {
            critObj.put("whereClauseCriteria", criteria);
        }
      
        if(cb.getList() != null) {
            
            List<JSONCriteriaBuilder> list = cb.getList();
            for(JSONCriteriaBuilder criteriaBuilder :list) {
                JSONObject childCritObj = processCriteriaBuilder(criteriaBuilder,columnInfoArr);
                // The child's key is "groupByCriteria" when the child produced one, otherwise
                // "whereClauseCriteria".
                String criteriaType = childCritObj.opt("groupByCriteria") != null ? "groupByCriteria" : "whereClauseCriteria";
                Integer logic = criteriaBuilder.getLogic();
                // Logic 100 ORs and 111 ANDs. For example, with parent where A and child where B
                // under 100, the key becomes A.or(B). If the parent has nothing under that key, B
                // is stored as is.
                if(logic == 100) {
                    critObj.put(criteriaType, 
                            critObj.opt(criteriaType) == null ? 
                                    childCritObj.opt(criteriaType) :
                                        or((Criteria) critObj.get(criteriaType), (Criteria) childCritObj.opt(criteriaType)));
                }
                if(logic == 111) {
                    critObj.put(criteriaType, 
                            critObj.opt(criteriaType) == null ? 
                                    childCritObj.opt(criteriaType) :
                                        and((Criteria) critObj.get(criteriaType), (Criteria) childCritObj.opt(criteriaType)));
                }
                
            }
        }
        
        return critObj;
    }

    private static Criteria or(Criteria base, Criteria child) {
        return base.or(child);
    }

    private static Criteria and(Criteria base, Criteria child) {
        return base.and(child);
    }
    
    private static Criteria getCriteriaObject(JSONCriteriaBuilder.CriteriaParam cb,JSONArray columnInfoArr) throws Exception{
        JSONObject criteriaObj = new JSONObject();
        // The parameter value must be an Object array, and only its first element is passed on.
        criteriaObj.put("value", ((Object[]) cb.getCriteriaParamValue())[0]);
        criteriaObj.put("fieldName", cb.getCriteriaParamFieldName());
        criteriaObj.put("queryCondition", cb.getCriteriaParamQueryCondition());
        criteriaObj.put("logic", cb.getCriteriaParamLogic());
        criteriaObj.put("fieldType", cb.getCriteriaParamFieldType());
        
        return ClientTableDBHandler.getCriteriaObject(columnInfoArr, criteriaObj);
    }
}
