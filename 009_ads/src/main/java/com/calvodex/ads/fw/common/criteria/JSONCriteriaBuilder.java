/*
 * Turns a nested JSON criteria description into a tree of JSONCriteriaBuilder nodes.
 * fetchCriteriaBuilder reads the "isArr" flag to choose between two shapes. A leaf object becomes
 * one node holding a CriteriaParam. An array is parsed child by child, recursively: the first
 * non-null result becomes the root, and each later one is attached to the root's list with its own
 * logic value. Condition codes are mapped to QueryConstants operators by getQueryCompareOperator
 * before being stored, so CriteriaParam holds the query operator, not the JSON code.
 */
package com.calvodex.ads.fw.common.criteria;

import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crit Format {@link JSONCriteriaBuilder#fetchCriteriaBuilder(JSONObject)}
 */
public class JSONCriteriaBuilder
{

  /**
   * Parses criteria into a JSONCriteriaBuilder. Returns null when "isArr" is missing.
   * <pre>
   * {
   *  "isArr": false, => Whether it is a criteria array.
   * 	Filter eg : { adminCount Starts with 1 }
   * 	"key": "ADAdministrator.ADAdministrator.ADAdministrator.adminCount",
   * 	"value": "1",
   *  "condi": 3, => Condition as per JSONCriteriaConstants
   *  "type": 102 => Field type, 102 when absent.
   * }
   * or
   * {
   *  "isArr" : true,
   *    List Eg : { userName("SYSTEM"), domainName("Any la") };
   * 	"crit" : [
   * 		{
   * 			"isArr": false,
   * 			"logic": 111,
   * 			"key": "ADAdministrator.ADAdministrator.ADAdministrator.userName",
   * 			"value": "SYSTEM",
   * 			"condi": 1,
   * 			"type": 102
   * 		},
   * 		{
   * 			"isArr": false,
   * 			"logic": 111,
   * 			"key": "ADAdministrator.ADAdministrator.ADAdministrator.domainName",
   * 			"value": "Any la",
   * 			"condi": 1,
   * 			"type": 102
   * 		}
   * 	]
   * }
   * </pre>
   */
  public static JSONCriteriaBuilder fetchCriteriaBuilder(JSONObject criteria) throws JSONException
  {
    // Without the flag the object is not treated as a criterion; inside an array such a child is
    // dropped by the null checks below.
    if(!criteria.has(JSONCriteriaConstants.IS_ARRAY))
    {
      return null;
    }
    boolean isArr = criteria.getBoolean(JSONCriteriaConstants.IS_ARRAY);
    if(isArr)
    {
      // Stays null until some child yields a builder, so an empty array, or one holding only
      // flag-less children, returns null.
      JSONCriteriaBuilder criteriaBuilder = null;
      JSONArray critArr = criteria.getJSONArray(JSONCriteriaConstants.CRITERIA);
      for(int i=0; i < critArr.length();i++)
      {
        JSONObject childObj = critArr.getJSONObject(i);
        // Read for every child, so a missing "logic" throws JSONException even on the first child,
        // whose logic is never used because it becomes the root.
        int logic = childObj.getInt(JSONCriteriaConstants.LOGIC);
        JSONCriteriaBuilder builder = fetchCriteriaBuilder(childObj);
        if(criteriaBuilder==null)
        {
          criteriaBuilder = builder;
        }
        else if(builder!=null)
        {
          // Later children hang off the root's list rather than nesting in each other; e.g.
          // children A, B, C give root A with list [B, C], each tagged with its own logic.
          criteriaBuilder.addAsGroup(logic,builder);
        }
      }
      return criteriaBuilder;
    }
    else
    {
      String field = criteria.getString(JSONCriteriaConstants.KEY);
      int condition = criteria.getInt(JSONCriteriaConstants.CONDITION);
      // optInt falls back to 102 when "type" is absent or not a number.
      Integer fieldType = criteria.optInt(JSONCriteriaConstants.TYPE,102);
      Object value = criteria.get(JSONCriteriaConstants.VALUE);
      // The single value is passed as one varargs element, so CriteriaParam.value becomes a
      // one-element array holding it, even when the value is a JSONArray.
      return new JSONCriteriaBuilder(getQueryCompareOperator(condition),field,fieldType,value);
    }
  }

  /**
   * Key names read by fetchCriteriaBuilder, plus the numeric logic and condition codes that appear
   * in the JSON.
   */
  public interface JSONCriteriaConstants
  {
    String LOGIC="logic";
    String IS_ARRAY="isArr";
    String CRITERIA="crit";
    String KEY="key";
    String VALUE="value";
    String CONDITION="condi";
    String TYPE="type";

    /**
     * Logic
     */
    int AND=111,OR=100;

    /**
     * CONDITIONS
     */
    int EQUALS=1,
    	NOT_EQUALS=2,
    	STARTS=3,
    	CONTAINS=4,
    	BETWEEN=5,
    	NOT_CONTAINS=9,
    	NOT_BETWEEN=10,
    	LESS_THAN=11,
		GREATOR_THAN=12,
		ENDS=15,
    	GREATER_EQUALS=17;

  }



  /**
   * Object to contain the attributes for single criteria.
   */
  public static class CriteriaParam
  {
    /**
     * To contain logic for a criteria.
     */
    private Integer logic;
    /**
     * Filled from the constructors' varargs array; its getter hands it out typed as Object.
     */
    private Object value[];
    private String fieldName;
    private Integer fieldType;
    private Integer queryCondition;

    public Integer getCriteriaParamLogic(){return this.logic;}
    public Object getCriteriaParamValue(){return this.value;}
    public String getCriteriaParamFieldName(){return this.fieldName;}
    public Integer getCriteriaParamFieldType(){return this.fieldType;}
    public Integer getCriteriaParamQueryCondition(){return this.queryCondition;}

  }

  /**
   * Child nodes attached by addAsGroup; null until the first such call, so callers of getList must
   * handle null on leaf nodes.
   */
  private List<JSONCriteriaBuilder> list;
  /**
   * Set only on builders passed to addAsGroup and never cleared.
   */
  private boolean isChild;
  /**
   * Logic tying this node to its parent's list, written by addAsGroup; separate from crit.logic,
   * which only the five-argument constructor can set.
   */
  private Integer logic;
  private CriteriaParam crit;

  /**
   * Leaves the criterion's logic null.
   */
  public JSONCriteriaBuilder(Integer queryCondition,String fieldName,Integer fieldType,Object... values)
  {this(null, queryCondition, fieldName, fieldType, values);}

  public JSONCriteriaBuilder(Integer logic,Integer queryCondition,String fieldName,Integer fieldType,Object... values)
  {
    processCriteria(logic, queryCondition, fieldName, fieldType, values);
  }

  /**
   * Each added builder is marked as a child and has its logic overwritten, so adding the same
   * builder twice lists it twice and keeps only the last logic.
   */
  public void addAsGroup(Integer logic, JSONCriteriaBuilder... criteriaBuilders)
  {
    processCriteria(true, logic, criteriaBuilders);
  }

  /**
   * Replaces any earlier CriteriaParam; a null logic leaves crit.logic null rather than defaulting
   * it.
   */
  private void processCriteria(Integer logic,Integer queryCondition, String fieldName, Integer fieldType, Object values)
  {
    this.crit = new CriteriaParam();
    crit.fieldName = fieldName;
    crit.fieldType = fieldType;
    // The cast holds because the public constructors hand over their varargs array.
    crit.value = (Object[]) values;
    crit.queryCondition = queryCondition;
    if(logic!=null)
      this.crit.logic = logic;
  }

  private void processCriteria(boolean isChild, Integer logic, JSONCriteriaBuilder... criteriaBuilders)
  {
    if(this.list==null)
      this.list = new ArrayList<JSONCriteriaBuilder>();
    for(JSONCriteriaBuilder criteriaBuilder:criteriaBuilders)
      {
        if(isChild)
          criteriaBuilder.isChild = true;
	criteriaBuilder.logic = logic;
        this.list.add(criteriaBuilder);
      }
  }

  public CriteriaParam getCriteriaParamObj(){return this.crit;}

  public List<JSONCriteriaBuilder> getList(){return this.list;}

  public boolean getIsChild(){return this.isChild;}

  public Integer getLogic(){return this.logic;}

  /**
   * Maps a JSONCriteriaConstants condition code to its QueryConstants operator, e.g. 3 (STARTS)
   * gives QueryConstants.STARTS_WITH.
   */
  public static int getQueryCompareOperator(int condition)
  {
    switch(condition)
    {
      case JSONCriteriaConstants.ENDS : {
        return QueryConstants.ENDS_WITH;
      }
      case JSONCriteriaConstants.EQUALS : {
        return QueryConstants.EQUAL;
      }
      case JSONCriteriaConstants.NOT_EQUALS : {
        return QueryConstants.NOT_EQUAL;
      }
      case JSONCriteriaConstants.STARTS : {
        return QueryConstants.STARTS_WITH;
      }
      case JSONCriteriaConstants.CONTAINS : {
        return QueryConstants.CONTAINS;
      }
      case JSONCriteriaConstants.BETWEEN : {
        return QueryConstants.BETWEEN;
      }
      case JSONCriteriaConstants.NOT_BETWEEN : {
        return QueryConstants.NOT_BETWEEN;
      }
      case JSONCriteriaConstants.GREATOR_THAN : {
        return QueryConstants.GREATER_THAN;
      }
      case JSONCriteriaConstants.LESS_THAN : {
        return QueryConstants.LESS_THAN;
      }
      case JSONCriteriaConstants.NOT_CONTAINS : {
        return QueryConstants.NOT_CONTAINS;
      }
      case JSONCriteriaConstants.GREATER_EQUALS : {
        return QueryConstants.GREATER_EQUAL;
      }
      // Unlisted codes, such as 6, yield 0, and fetchCriteriaBuilder stores that as the query
      // condition without complaint.
      default : {
        return 0;
      }
    }
  }
}
