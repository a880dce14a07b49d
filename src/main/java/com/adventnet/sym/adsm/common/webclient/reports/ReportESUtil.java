/*
 * Builds report result pages for permission and security-risk reports, mostly from Elasticsearch
 * indices found through a report generation id, with some columns filled from relational tables.
 * Request parameters (column list, search text, rvc filters, summary filters, sort, paging and
 * scroll state) become ESQueryBuilder trees, usually ANDed with PERMISSION_TYPE and GENERATION_ID
 * terms, which are counted first and then fetched one page at a time. Fetched hits are turned into
 * display values keyed by attribute id and grouped under a primary column id, giving a map of
 * primary id to row arrays plus an ordered list of primary ids. Paging state travels in and out as
 * scrollProps (search-after) or afterKeyProps (aggregation after-key) JSON, which callers must
 * pass back for the next page. Most methods catch every exception, print it and return an empty or
 * partial result instead of throwing.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.SummaryViewHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReport;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.riskassessment.SecurityRiskIndicatorListener;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and two static fields, so no instance state is shared; the ordering
 * that matters is between outputs and inputs, such as scrollProps, guidVsTableKey,
 * multipleValuesSids and uniqueIdList produced by one method and read by the next.
 */
public class ReportESUtil {

  private static Logger logger = Logger.getLogger("ReportLogger");
  
	/**
	 * Default key column for the SQL paths in getSecurityReportGroupResultRows, getACERowsCount,
	 * the SQL getPrimaryColumValues and getSubReportQuery; report 6052 uses SEARCH_ID instead in
	 * the last three.
	 */
	public static String TABLE_KEY = "OBJECT_GUID";
	/**
	 * Field names whose stored values are permission resource-bundle keys; values in these fields
	 * are translated through ReportsUtil.getPermissionStr or getUICustomizedValues instead of the
	 * generic per-attribute formatting.
	 */
	public static String[] I18N_COLS_FOR_PERMISSION = {"ACE_TYPE","APPLIES_TO","INHERITED_ACE","PERMISSION"};
	
  /**
   * Returns true only when an index pattern is recorded for the generation and at least one
   * document in it carries that GENERATION_ID; a missing pattern, a zero count or any exception
   * gives false.
   */
  public static boolean isResultAvailableForGenerationId(Long generationId){
    try {
      String indexPattern = ReportHandler.getResultAvailableForGenerationId(generationId);
      if(indexPattern == null){
        return false;
      }
      ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexPattern);
      ESQueryBuilder queryBuilder = new ESQueryBuilder("GENERATION_ID",generationId, Integer.valueOf(0));
      esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
      Long count = esSearchRetriever.getResultCount();
      // The Long count is unboxed by this comparison; a null count throws NullPointerException,
      // which the catch below turns into false.
      if(count <= 0){
        return false;
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Looks up the view type and the two primary columns for a report view on one object tab. The
   * result holds viewType, primaryUniqueColumn (the key rows are grouped by) and
   * primaryValueColumn (the label shown and sorted for each group), each column being the
   * index-field attribute props for the attribute id stored in ADSMReportGroupViewConfig. When no
   * config row matches, or on error, an empty JSONObject comes back, so callers that call
   * getJSONObject on its keys get a JSONException.
   */
  public static JSONObject getPrimaryViewColumn(Integer reportId,Long viewId,Integer objectId){

    JSONObject primColJSON = new JSONObject();
    try{

      SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReprtRsltViewTypes"));
      // The join on REPORT_VIEW_ID lets the OBJECT_ID condition on the config table narrow which
      // view-type row is returned as well.
      Join join = new Join(Table.getTable("ADSMReprtRsltViewTypes"),Table.getTable("ADSMReportGroupViewConfig"),new String[]{"REPORT_VIEW_ID"},new String[]{"REPORT_VIEW_ID"},2);

      Criteria crit = new Criteria(Column.getColumn("ADSMReprtRsltViewTypes","REPORT_VIEW_ID"),viewId,0);
      crit = crit.and(new Criteria(Column.getColumn("ADSMReprtRsltViewTypes","REPORT_ID"),reportId,0));
      crit = crit.and(new Criteria(Column.getColumn("ADSMReportGroupViewConfig","OBJECT_ID"),objectId,0));

      sq.addJoin(join);
      // Selecting every column over the join puts rows of both tables into the DataObject, so
      // getFirstRow can read each table separately below.
      sq.addSelectColumn(Column.getColumn(null,"*"));
      sq.setCriteria(crit);

      DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
      // Only the first row of each table is read; if several config rows match, the rest are
      // ignored.
      if(!dataObj.isEmpty()){
        Row row = dataObj.getFirstRow("ADSMReprtRsltViewTypes");
        primColJSON.put("viewType",(String)row.get("VIEW_TYPE"));

        row = dataObj.getFirstRow("ADSMReportGroupViewConfig");
        // PRIMARY_COLUMN and PRIM_VALUE_COLUMN hold attribute ids as strings; resolving them to
        // full props lets callers read FIELD_NAME, ATTRIB_ID, TABLE_NAME and ATTRIB_COLUMN_NAME
        // from the result.
        String attribId = (String)row.get("PRIMARY_COLUMN");
        JSONObject primUniqueColJSON = ReportAttributeHandler.getIndexFieldAttributePropsJSON(attribId);
        attribId = (String)row.get("PRIM_VALUE_COLUMN");
        JSONObject primValColJSON = ReportAttributeHandler.getIndexFieldAttributePropsJSON(attribId);

        primColJSON.put("primaryUniqueColumn",primUniqueColJSON);
        primColJSON.put("primaryValueColumn",primValColJSON);
      }
    }catch (Exception e) {
      e.printStackTrace();
    }
    return primColJSON;
  }

  /**
   * Turns the per-column search text in reqParams into one query tree. searchText maps
   * ATTRIB_COLUMN_NAME to text, searchCriteriaType maps the same names to a criteria flag, and
   * matchingCriteria chooses how columns are joined. Only columns whose RELATIONAL_TYPE is not 1
   * and whose text is non-empty contribute. Returns null when nothing contributes, so callers must
   * null-check before combining the result with other builders.
   */
  public static ESQueryBuilder getColumnSearchQueryBuilders(JSONArray totalColumnList,JSONObject reqParams)
  {
    ESQueryBuilder resultantQueryBuilder = null;
    try {
      JSONObject searchTextJson = (reqParams.has("searchText"))?reqParams.getJSONObject("searchText"):null;
      JSONObject searchCriteriaType = (reqParams.has("searchCriteriaType"))?reqParams.getJSONObject("searchCriteriaType"):new JSONObject();
      // Any value other than AND, compared without case, is treated as OR when columns are
      // combined below.
      String matchingCriteria = (reqParams.has("matchingCriteria"))?reqParams.getString("matchingCriteria"):"AND";
      if(searchTextJson!=null && searchTextJson.length()>0)
      {
        for(int i=0;i<totalColumnList.length();i++)
        {
          JSONObject attributeProperties = (JSONObject) totalColumnList.get(i);
          Integer id = (Integer)attributeProperties.get("ATTRIB_ID");
          String table = (String)attributeProperties.get("TABLE_NAME");
          Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
          // DATA_HANDLER_TYPE must be a Long and RELATIONAL_TYPE an Integer in the props; a wrong
          // type throws ClassCastException into the outer catch, which ends the loop and returns
          // the tree built so far.
          Integer dataHandlerType = ((Long)attributeProperties.get("DATA_HANDLER_TYPE")).intValue();
          String attribColumnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
          // Search text is looked up by ATTRIB_COLUMN_NAME, but the query itself targets
          // FIELD_NAME, the index field of the attribute.
          if(!relationalType.equals(new Integer(1)) && searchTextJson.has(attribColumnName))
          {
            String fieldName = (String)attributeProperties.get("FIELD_NAME");
            try {
              String searchText = searchTextJson.getString(attribColumnName);
              // optInt yields -1 for a missing or non-numeric entry, and both cases fall back to
              // flag 2. Example: searchCriteriaType {"NAME":5} gives 5 for NAME, while {} gives 2.
              Integer criteriaFlag = (searchCriteriaType.optInt(attribColumnName,-1)!= -1)?searchCriteriaType.getInt(attribColumnName): 2;
              if(searchText != null && !searchText.equalsIgnoreCase(""))
              {
                ESQueryBuilder queryBuilder;
                // For handler type 6 the literal texts true and false are matched exactly with
                // flag 0 whatever flag the user chose; any other text uses the chosen flag
                // unchanged.
                if(dataHandlerType == 6){
                  if(searchText.equalsIgnoreCase("true")){
                    queryBuilder = new ESQueryBuilder(fieldName, "true", Integer.valueOf(0));
                  }else if(searchText.equalsIgnoreCase("false")){
                    queryBuilder = new ESQueryBuilder(fieldName, "false", Integer.valueOf(0));
                  }else{
                    queryBuilder = new ESQueryBuilder(fieldName, searchText, criteriaFlag);
                  }
                }else if((dataHandlerType == 7 || dataHandlerType == 10)&& criteriaFlag == 2){
                  queryBuilder = new ESQueryBuilder(fieldName, searchText, Integer.valueOf(0));
                }else{
                  // All remaining values have backslash escapes removed for this field before they
                  // are matched.
                  queryBuilder = new ESQueryBuilder(fieldName, EscapeUtil.deEscapeBackslash(searchText, fieldName), criteriaFlag);
                }

                // The first contributing column starts the tree and each later one wraps it,
                // giving a left-nested chain such as ((A AND B) AND C).
                if(resultantQueryBuilder == null){
                  resultantQueryBuilder = queryBuilder;
                }else{
                  resultantQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultantQueryBuilder, queryBuilder,(matchingCriteria.equalsIgnoreCase("AND")?"AND":"OR"));
                }
              }
            } catch (org.json.JSONException ex) {
              ex.printStackTrace();
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return resultantQueryBuilder;
  }

  /**
   * Builds a multi-value DISTINGUISHED_NAME term from the trustee inputs recorded for this
   * generation and report. A null trusteeIds keeps every trustee; a non-null list keeps only
   * trustees whose INPUT_ID is in it, so an empty list yields a term with no values. Returns null
   * on error.
   */
  public static  ESQueryBuilder getReportFilterQueryBuilders(Long generationId, Integer reportId, ArrayList<Long> trusteeIds) {
  
    ESQueryBuilder queryBuilder = null;
    try{
      ArrayList trusteeList = ListenerUtil.getTrusteeDetails(generationId, reportId);
      ArrayList<String> trustees = new ArrayList<String>();

      for(int i = 0 ; i < trusteeList.size(); i++){
        Hashtable inputValues = (Hashtable)trusteeList.get(i);
        Long inputId = (Long)inputValues.get("INPUT_ID");
        String dn = (String)inputValues.get("DISTINGUISHED_NAME");
        // Example: trustees with INPUT_ID 4 and 7 and trusteeIds [7] keep only the DN of input 7;
        // with trusteeIds null both DNs are kept.
        if(trusteeIds != null && trusteeIds.contains(inputId)){
          trustees.add(dn);
        }else if(trusteeIds == null){
          trustees.add(dn);
        }
      }
      String[] list = trustees.toArray(new String[trustees.size()]);
      queryBuilder = new ESQueryBuilder("DISTINGUISHED_NAME", list,Integer.valueOf(8));
    }catch(Exception e){
      e.printStackTrace();
    }
    return queryBuilder;
  }
  
  /**
   * Reads trustee ids from rvcFilter.trusteeList and picks the filter field by report id. Reports
   * 803, 952, 953 and 302 map the ids to result-table values of OBJECT_GUID (PATH for 803) and
   * filter on those; 954 and 958 filter by trustee DN; all others filter INPUT_ID directly.
   * Returns null when rvcFilter has no trusteeList or on error; a missing rvcFilter throws inside
   * and also gives null.
   */
  public static  ESQueryBuilder getReportFilterQueryBuilders(Integer reportId,JSONObject reqParams){
    
    ESQueryBuilder queryBuilder = null;
    try{
      JSONObject rvcFilters = reqParams.getJSONObject("rvcFilter");
      if (rvcFilters.has("trusteeList")) {
        JSONArray trusteeList = rvcFilters.getJSONArray("trusteeList");
        ArrayList<Long> trusteeIds = new ArrayList<Long>();
          for(int i=0; i<trusteeList.length();i++){
            JSONObject trustee = trusteeList.getJSONObject(i);
            // Only the keys of each entry are used as input ids; their values are ignored.
            // Example: [{"12":"x"},{"15":"y"}] gives ids [12, 15]. A non-numeric key throws
            // NumberFormatException and the method returns null.
            Iterator it = trustee.keys();
            while(it.hasNext()){
              String key = (String)it.next();
              Long inputId = Long.valueOf(key);
              trusteeIds.add(inputId);
            }
          }
          Row reportRow = ReportHandler.getReportDetailsRow(reportId);
          String uniqueCol = "OBJECT_GUID";
          if (reportId == 803) {
            uniqueCol = "PATH";
          }
          if(reportId == 803 || reportId == 952 || reportId == 953 || reportId == 302)
          {
            ArrayList<String> resultList = ReportResultUtil.getResultantList((String)reportRow.get("RESULT_TABLE_NAME"),uniqueCol, trusteeIds);
            String[] results = resultList.toArray(new String[resultList.size()]);
            queryBuilder = new ESQueryBuilder(uniqueCol, results,Integer.valueOf(8));
          }else if(reportId == 954 || reportId == 958) {
            // reqParams must hold a Long under generationId, as getReportGroupResultRows puts it
            // there before calling; otherwise the cast fails and null is returned.
            queryBuilder = getReportFilterQueryBuilders((Long)reqParams.get("generationId"), reportId, trusteeIds);
          }else{
            Long[] trustees = trusteeIds.toArray(new Long[trusteeIds.size()]);
            queryBuilder = new ESQueryBuilder("INPUT_ID", trustees,Integer.valueOf(8));
          }
        
      } 
    }catch(Exception e){
      e.printStackTrace();
    }
    return queryBuilder;
  }

  /**
   * Counts index documents of one PERMISSION_TYPE, narrowed to one generation unless generationId
   * is 0, and ANDed with the optional extra query. Returns 0 on error; a null generationId throws
   * at the equals call and also gives 0.
   */
  public static Long getGroupResultCount(String[] indices, Long generationId, String permissionType,ESQueryBuilder queryBuilder){

    Long count = 0L;
    try{
      ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices);
      ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0));
      // A 0 generation id skips the GENERATION_ID term; getReportGroupResultRows passes 0 for
      // reports 954 and 958, whose single per-domain index is searched without it.
      if(!generationId.equals(0L)){
        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("GENERATION_ID",generationId,Integer.valueOf(0)),"AND");
      }
      if(queryBuilder != null){
        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
      }
      esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
      count = esSearchRetriever.getResultCount();
      logger.log(Level.FINE, "Count of result list from index for generationId "+generationId +" of type "+permissionType + " : "+count);

    }catch(Exception e){
      e.printStackTrace();
    }

    return count;
  }

  /**
   * Copies index field values into result keyed by attribute id as a string, formatting the i-th
   * attribute with the i-th entry of uIValueCases, so that list must be built from the same
   * attribute list in the same order. Attributes that carry ATTRIB_LDAP_NAME and have
   * RELATIONAL_TYPE 1 are skipped; every other attribute gets a value, or "-" when it has no
   * FIELD_NAME or the hit lacks the field. An error on one attribute is printed and the loop moves
   * on.
   */
  public static void fillResult(Map resultMap,JSONObject result,JSONArray attributeList,AdventNetResourceBundle rb,Long loginId,ArrayList<Integer> uIValueCases){

    if(attributeList != null){
      for(int i=0;i < attributeList.length();i++){
        try{
          JSONObject attributeProperties = (JSONObject) attributeList.get(i);
          Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
          // Skips only attributes that both have an LDAP name and are relational; their values are
          // not taken from the hit.
          if(!attributeProperties.has("ATTRIB_LDAP_NAME") || relationalType != 1){
            String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
            String fieldName = null;
            if(attributeProperties.has("FIELD_NAME"))
              fieldName = (String)attributeProperties.get("FIELD_NAME");
            Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
            if(fieldName != null && resultMap.get(fieldName) != null){
              Object obj = resultMap.get(fieldName);
              // Permission-type fields are translated with ReportsUtil.getPermissionStr and the
              // bundle instead of the per-attribute UI case.
              if(Arrays.asList(I18N_COLS_FOR_PERMISSION).contains(fieldName)){
                String permissionStr = ReportsUtil.getPermissionStr(obj, rb);
                result.put(Integer.toString(attributeId), permissionStr);

              }else{
                result.put(Integer.toString(attributeId),ListenerUtil.getUICustomizedValues(obj, uIValueCases.get(i), loginId, rb));
              }

            }else{
              // The "-" placeholder keeps every listed column present in the row even when the
              // document lacks the field.
              result.put(Integer.toString(attributeId), "-");
            }
          }
        }catch(Exception e){
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Translates a comma-separated list of resource-bundle keys into a display string joined by ",
   * ". Items starting with either permission prefix may carry one argument after ":", which
   * MessageFormat places into the message; other items are looked up as plain keys. If anything
   * fails, such as a missing key or a non-String obj, the whole result falls back to
   * obj.toString(). Example: "ads.common.permissions.read:Docs, ads.common.permissions.write"
   * gives the read message with {0} set to Docs, then ", ", then the write message.
   */
  public static String getUICustomizedValues(String fieldName, Object obj, AdventNetResourceBundle rb)
  {
    StringBuffer valBuffer = new StringBuffer();

    try{

      // Items are trimmed after splitting, so spaces around commas never reach the bundle lookup.
      String[] list = ((String)obj).split(",");
      for(int j=0;j<list.length;j++){
        String val = list[j].trim();
        if(j != 0){
          valBuffer.append(", ");
        }
        if(val.startsWith("ads.common.native.permissions") || val.startsWith("ads.common.permissions")){
          // Only the text between the first and second ":" is used as the argument; a key with
          // more colons passes just valKeyList[1].
          String[] valKeyList = val.split(":");
          if(valKeyList.length>1){
              val = MessageFormat.format(rb.getString(valKeyList[0]), valKeyList[1]);
          }else{
              val = rb.getString(valKeyList[0]);
          }
        }else {
            val = rb.getString(val);
        }
        valBuffer.append(val);
      }

    }catch(Exception e){
      e.printStackTrace();
      // The buffer is reset so a partly built string is not mixed with the raw fallback value.
      valBuffer = new StringBuffer();
      valBuffer.append(obj.toString());
    }
    return valBuffer.toString();
  }

  /**
   * Fetches one page of index hits for group view and groups them by the primary unique field.
   * Sorting is by primary value first and then the chosen sort field; paging uses startIndex and
   * numOfObjects together with the search-after state in scrollProps, and the new state is
   * returned under scrollProps. Besides the grouped rows it returns the primary id order, their
   * display values, icon classes for reports 954 and 958, and guidVsTableKey mapping each
   * OBJECT_GUID to the row keys seen for it. It also adds entries to the caller's
   * multipleValuesSids and uniqueIdList, which later lookups read.
   */
  public static JSONObject getGroupResultRows(String[] indices, Long generationId, String permissionType,ESQueryBuilder queryBuilder,
                                            JSONArray attributeList, JSONObject sortAttributeProp, boolean ascending, int startIndex, int numOfObjects,
                                            JSONObject multipleValuesSids, boolean isRelationTypeExists, String tableKey,Integer reportId,Long loginId,JSONObject primaryColumn,
                                            Boolean primaryColumnSortOrder,JSONObject scrollProps,ArrayList<Long> uniqueIdList)throws JSONException{
    
    JSONObject resultJSON = new JSONObject();
    JSONObject resultRowMap = new JSONObject();
    JSONArray primColList = new JSONArray();
    JSONObject primColIdVsValue = new JSONObject();
    JSONObject primColIdVsIcn = new JSONObject();
    Hashtable guidVsTableKey = new Hashtable();
    Integer count=0;


    try{
      // primaryColumn must come from getPrimaryViewColumn with both column entries present; if
      // not, the catch leaves every output empty.
      JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
      JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
      String primUniqueFieldName = primUniqueCol.getString("FIELD_NAME");
      String primValueFieldName = primValueCol.getString("FIELD_NAME");
      String sortFieldName = (String) sortAttributeProp.get("FIELD_NAME");

      Row reportRow = ReportHandler.getReportDetailsRow(reportId);
      String onClickText = (String) reportRow.get("ONCLICK_TEXT");
      // The report's ONCLICK_TEXT names extra attributes needed to build click links; they are
      // filled into each row the same way as the visible columns.
      JSONObject onClickTextJSON = ReportResultUtil.getOnClickTextAttribsJSON(onClickText);
      JSONArray onClickTextAttribJSON = onClickTextJSON.optJSONArray("onClickJSON");

      ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices,true);
      ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0));
      if(!generationId.equals(0L)){
        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("GENERATION_ID",generationId,Integer.valueOf(0)),"AND");
      }
      if(queryBuilder != null){
        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
      }
      esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
      esSearchRetriever.setRange(startIndex, numOfObjects);
      // Sorting by primary value first keeps the rows of one group next to each other on a page;
      // the second key orders rows within a group.
      esSearchRetriever.addSortField(primValueFieldName, primaryColumnSortOrder);
      esSearchRetriever.addSortField(sortFieldName,ascending);
      // scrollProps is both input and output: the previous page's search-after values go in, and
      // the retriever's new values replace the local reference that is put into the response.
      esSearchRetriever.setSearchAfterObjs(scrollProps);
      ArrayList<Map<String,Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
      scrollProps = esSearchRetriever.getSearchAfter();

      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
      ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
      ArrayList<Integer> onClickUIValueCases = new ArrayList<Integer>();

      // Each list of UI cases is built in the order of its own attribute list, matching the
      // index-based lookup in fillResult.
      ListenerUtil.fillUIValueCases(attributeList,reportId,uIValueCases);
      ListenerUtil.fillUIValueCases(onClickTextAttribJSON,reportId,onClickUIValueCases);
      ArrayList domainList = ListenerUtil.getDomainList(generationId);
      String selectedDomain=null;
      if(domainList.size()>0){
    	  selectedDomain = (String)domainList.get(0);
      }

      for(int i=0;i<resultList.size();i++){
        Map<String,Object> resultMap = resultList.get(i);
        JSONObject result = new JSONObject();
        String primaryColId = (String) resultMap.get(primUniqueFieldName);
        String primaryColValue = (String) resultMap.get(primValueFieldName);
        // Visible columns and click-link columns write into the same result object, so an
        // attribute present in both lists is written twice and keeps the second value.
        fillResult(resultMap, result, attributeList,rb,loginId,uIValueCases);
        fillResult(resultMap, result, onClickTextAttribJSON,rb,loginId,onClickUIValueCases);
        ReportResultUtil.fillOnClickProp(onClickTextAttribJSON, result, domainList);
        
        // The row key is copied unformatted so the client can address the row by it.
        Object keyVal = resultMap.get(tableKey);
        if(keyVal!=null){
          result.put(tableKey,keyVal);
        }
        // When relational attributes exist, keyVal must be non-null, because its string form keys
        // the empty per-row holder that getMultipleValues later fills.
        if(isRelationTypeExists){
          multipleValuesSids.put(keyVal.toString(), new JSONObject());
        }
        
        JSONArray resultRows = null;

        // An empty primary id falls back to the primary value, so objects without an id are
        // grouped by their displayed value; a null id throws and ends the page through the catch.
        if(primaryColId.equals("")){
          primaryColId = primaryColValue;
        }

        // Rows with the same primary id append to one array; the first occurrence fixes the id's
        // position in primaryColumnList and its display value.
        if(resultRowMap.has(primaryColId)){
          resultRows = resultRowMap.getJSONArray(primaryColId);
        }else{
          resultRows = new JSONArray();
          resultRowMap.put(primaryColId,resultRows);
          primColList.put(primaryColId);
          primColIdVsValue.put(primaryColId,primaryColValue);
          
          // For 954 and 958 the icon follows OBJECT_CLASS, or TRUSTEE_OBJECT_TYPE when the group
          // key is TRUSTEE_SID; a missing class becomes "" and so gets the generic icon.
          if(reportId == 954 || reportId == 958) {
            String objectClass = (String) resultMap.get("OBJECT_CLASS");
            if(primUniqueFieldName.equalsIgnoreCase("TRUSTEE_SID")){
              objectClass = (String) resultMap.get("TRUSTEE_OBJECT_TYPE");
            }
            if(objectClass==null) {
              objectClass = "";
            }
            String primaryColIcn = getIcnClass(objectClass);
            primColIdVsIcn.put(primaryColId, primaryColIcn);
          }
        }

        resultRows.put(result);
        
        // guidVsTableKey lists, per object GUID, the row keys seen on this page, so values found
        // for one object can be copied to each of its rows. Example: rows with keys 11 and 12 for
        // GUID g give g -> ["11", "12"].
        String objectGuid = (String)resultMap.get("OBJECT_GUID");
        if(objectGuid != null){
        	if(guidVsTableKey.get(objectGuid) != null){
        		ArrayList keyVals = (ArrayList)guidVsTableKey.get(objectGuid);
        		keyVals.add(keyVal.toString());
        		guidVsTableKey.put(objectGuid, keyVals);
        	}else{
        		ArrayList keyVals = new ArrayList();
        		keyVals.add(keyVal.toString());
        		guidVsTableKey.put(objectGuid, keyVals);
        	}
          // uniqueIdList collects the distinct cached unique ids of the page's objects; the later
          // SQL and linked-attribute lookups are restricted to these ids.
          Long uvhId = ObjectUVHCache.getInstance().getUniqueId(objectGuid);
          if(uvhId != null && !uniqueIdList.contains(uvhId)){
            uniqueIdList.add(uvhId);
          }
        }

      }

    }catch (Exception e) {
      e.printStackTrace();
    }
    // The response keys are written after the catch, so a failure in the middle of a page still
    // returns the rows built before it.
    resultJSON.put("resultRowMap",resultRowMap);
    resultJSON.put("primaryColumnList",primColList);
    resultJSON.put("primaryColumnValues",primColIdVsValue);
    resultJSON.put("primColIdVsIcn",primColIdVsIcn);
    resultJSON.put("count",count);
    // guidVsTableKey is a Hashtable placed into the JSON; getReportGroupResultRows converts it
    // back with FcJSONUtility.JSONObjectToHash.
    resultJSON.put("guidVsTableKey",guidVsTableKey);
    resultJSON.put("scrollProps", scrollProps);

    return resultJSON;
  }
  
  /**
   * Fills multi-valued relational columns for the rows of one page from their SQL tables. For each
   * attribute with non-zero RELATIONAL_TYPE whose table is not a memberOf table, not
   * ADSMGroupMembers and not yet done, it selects all rows of that table for the page's GUIDs
   * (plus the optional criteria) and copies each value into multipleValuesSids[rowKey][attribId]
   * for every row key of that GUID. Each holder keeps valuesList with all values, valuesStr with
   * the first five joined by "; ", isMoreLinkExists, and the source TABLE_NAME, COLUMN_NAME and
   * OBJECT_GUID. multipleValuesSids must already hold an object per row key.
   */
  public static void getMultipleValues(JSONArray attributeList,JSONObject multipleValuesSids,String tableKey,Criteria criteria,Hashtable guidVsTablekey){
	  try{
		    ArrayList checkList = new ArrayList();
		    for(int i=0;i< attributeList.length();i++){
		        JSONObject attributeProp = attributeList.getJSONObject(i);
		        Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
		        // Attributes with RELATIONAL_TYPE 0 are skipped; every other type is queried here.
		        if(!relationalType.equals(new Integer(0))){
		            String tableName = attributeProp.getString("TABLE_NAME");
		            String columnName = attributeProp.getString("ATTRIB_COLUMN_NAME");
		            Integer attributeId = (Integer) attributeProp.get("ATTRIB_ID");

		            // checkList makes each table queried once; all attributes of that table are
		            // handled together through tableValues.
		            if(!checkList.contains(tableName) && !LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName) && !tableName.equalsIgnoreCase("ADSMGroupMembers")){

		              ArrayList tableValues = ReportResultUtil.getTableAttributes(attributeList, tableName);
		              
		              SelectQuery sq = new SelectQueryImpl(new Table(tableName));

		              // The GUID keys of guidVsTablekey become the value list of the SQL criteria;
		              // the same array is rebuilt for every table.
		              Object[] guids = new Object[guidVsTablekey.size()];
		              int j=0;
		              Enumeration e = guidVsTablekey.keys();
		              while (e.hasMoreElements()) {    
		                  guids[j] = e.nextElement(); 
		                  j++;
		              }              
		              
		              Criteria crit = null;
		              if(criteria == null) {
		                crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"),guids,8);
		              }else {
		                crit = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"),guids,8));
		              }
		              sq.setCriteria(crit);
		              sq.addSelectColumn(Column.getColumn(tableName,"*"));

		              DataObject dataObj = CommonUtil.getPersistence().get(sq);
		              if(!dataObj.isEmpty()){

		                Iterator it = dataObj.getRows(tableName);
		                while(it.hasNext()){
		                  Row r = (Row)it.next();
		                  String s = (String)r.get("OBJECT_GUID");
		                  // A GUID maps to several row keys when the page holds several rows of
		                  // one object, and each of those rows receives the same values.
		                  ArrayList uniqueKeyVals = (ArrayList)guidVsTablekey.get(s);
		                  for(int l=0;l<uniqueKeyVals.size();l++){
		                	  // A row key without a holder in multipleValuesSids throws
		                	  // JSONException, which ends the whole method through the outer
		                	  // catch.
		                	  JSONObject attributeIds = multipleValuesSids.getJSONObject(String.valueOf(uniqueKeyVals.get(l)));
		                      for(int k=0;k<tableValues.size();k++){
		                        Properties props = (Properties)tableValues.get(k);
		                        String attribIdStr = Integer.toString((Integer) props.get("ATTRIB_ID"));
		                        JSONObject values = new JSONObject();
		                        values.put("isMoreLinkExists", false);
		                        values.put("valuesList", new JSONArray());
		                        values.put("valuesStr", "");
		                        // A holder already made by an earlier row or table is reused, so
		                        // values accumulate across all SQL rows of the same GUID.
		                        if(attributeIds.has(attribIdStr))
		                        	values = attributeIds.getJSONObject(attribIdStr);

		                        String value = (String)r.get((String)props.get("COLUMN_NAME"));
		                        // Null or empty cell values are skipped and leave the holder for
		                        // that attribute unset.
		                        if(value != null && !value.equalsIgnoreCase("")){
		                        	
		                          // Values of attribute 2031 are put into canonical DN form with
		                          // StrUtil.getCanonicalFormDN before display.
		                          if(attribIdStr.equalsIgnoreCase("2031")){
		                             value = StrUtil.getCanonicalFormDN(value);
		                           }
		                          
		                          JSONArray valuesList = values.getJSONArray("valuesList");
		                          // Example: values a to f arrive in order; valuesStr becomes "a;
		                          // b; c; d; e", isMoreLinkExists turns true when f arrives, and
		                          // valuesList holds all six.
		                          if(valuesList.length()<5){
		                            String valuesStr = values.getString("valuesStr");
		                            if(valuesStr.equalsIgnoreCase("")){
		                              valuesStr =  value;
		                            }else{
		                              valuesStr =  valuesStr +"; "+value;
		                            }
		                            values.put("valuesStr", valuesStr);
		                          }else{
		                            values.put("isMoreLinkExists", true);
		                          }
		                          valuesList.put(value);
		                          values.put("valuesList",valuesList);
		                          values.put("TABLE_NAME",tableName);
		                          values.put("COLUMN_NAME",columnName);
		                          values.put("OBJECT_GUID",s);
		                          attributeIds.put(attribIdStr,values);
		                      }
		                    }
		                  }
		                }
		              }
		              checkList.add(tableName);
		            }
		        }
		    }
		} catch (Exception e) {
		  e.printStackTrace();
		}
  }

  /**
   * SQL counterpart of the map-based fillResult: it fills only attributes without FIELD_NAME,
   * reading them by ATTRIB_COLUMN_NAME from the current DataSet row. Unlike the map version it
   * writes nothing, not even "-", for a null value. uIValueCases is indexed by the attribute's
   * position in attributeList, so it must be built from the same list.
   */
  public static void fillResult(DataSet dataSet,JSONObject result,JSONArray attributeList,AdventNetResourceBundle rb,Long loginId,ArrayList<Integer> uIValueCases){

    if(attributeList != null){
      for(int i=0;i < attributeList.length();i++){
        try{
          JSONObject attributeProperties = (JSONObject) attributeList.get(i);
          if(!attributeProperties.has("FIELD_NAME")){
            Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
            if(!attributeProperties.has("ATTRIB_LDAP_NAME") || relationalType != 1){
              String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
              Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");

              if(dataSet.getValue(columnName) != null){
                Object obj = dataSet.getValue(columnName);
                result.put(Integer.toString(attributeId), ListenerUtil.getUICustomizedValues(obj,uIValueCases.get(i), loginId, rb));
              }
            }
          }
        }catch(Exception e){
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Adds SQL-only column values to rows already grouped in resultMap. It builds one query over the
   * report's base table joined to the table of every non-relational attribute that lacks
   * FIELD_NAME, restricted to the given key ids, then merges each returned object's values into
   * every row stored under that object's GUID. Only rows grouped under a key equal to the object
   * GUID are updated; all other rows stay as they were.
   */
  private static void getOtherAttribValues(Integer reportId,Long loginId,JSONArray attributeList,String tableKey,String RESULT_TABLE_KEY,Criteria crit, ArrayList<Long> uniqueIdList, JSONObject resultMap){
    Connection connection = null;
    DataSet dataSet = null;
    try{

      Row reportRow = ReportHandler.getReportDetailsRow(reportId);
      String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
      ArrayList columnList = new ArrayList();
      ArrayList tableNames = new ArrayList();
      tableNames.add(baseTableName);
      for(int i=0;i< attributeList.length();i++){
        JSONObject attributeProp = (JSONObject) attributeList.get(i);
        String tableName = (String) attributeProp.get("TABLE_NAME");
        String ldapName  = (String) attributeProp.get("ATTRIB_LDAP_NAME");
        Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
        Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
        String columnName = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
        if(!relationalType.equals(new Integer(1)) && !attributeProp.has("FIELD_NAME")){
          Column column = Column.getColumn(tableName, columnName);
          // When the admin preference IS_GUID_LOWER_CASE_IN_UI is set, OBJECT_GUID is selected as
          // LOWER(OBJECT_GUID) aliased back to OBJECT_GUID, so reads by that name get the
          // lower-case form.
          if(columnName.equalsIgnoreCase("OBJECT_GUID") && ((Boolean)ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(CommonUtil.ADMIN_LOGIN_ID, "reports").getOrDefault("IS_GUID_LOWER_CASE_IN_UI",false))){
            Column lowerCaseGuidCol = Column.createFunction("LOWER", new Object[]{column});
            lowerCaseGuidCol.setDataType("CHAR");
            lowerCaseGuidCol.setColumnAlias("OBJECT_GUID");
            column = lowerCaseGuidCol;
          }
          columnList.add(column);
          if(!tableNames.contains(tableName)){
            tableNames.add(tableName);
          }
        }
      }

      SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
      for(int i=0;i< tableNames.size();i++){
        String tableName = (String) tableNames.get(i);
        if(!tableName.equalsIgnoreCase(baseTableName)){
          // Every other table is joined to the base table on tableKey; the base table itself is
          // skipped because the query starts from it.
          sq.addJoin(new Join(Table.getTable(baseTableName),Table.getTable(tableName),new String[] {tableKey},new String[] {tableKey},1));
        }
      }
      // The key and OBJECT_GUID columns are added when absent, because the loop below reads
      // OBJECT_GUID from each row to find its group.
      Column keyColumn = Column.getColumn(baseTableName,tableKey);
      if(!columnList.contains(keyColumn)){
        columnList.add(keyColumn);
      }
      Column keyColumn1 = Column.getColumn(baseTableName,"OBJECT_GUID");
      if(!columnList.contains(keyColumn1)){
        columnList.add(keyColumn1);
      }
      
      sq.addSelectColumns(columnList);
      // The key ids come from getGroupResultRows; the caller shown checks that the list is not
      // empty before calling.
      Criteria criteria = new Criteria(Column.getColumn(baseTableName, tableKey),uniqueIdList.toArray(),8);
      // A caller-supplied criteria is ANDed with the key filter.
      if(crit != null){
        crit = crit.and(criteria);
      }else{
        crit = criteria;
      }
      sq.setCriteria(crit);
      
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
      ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
      ListenerUtil.fillUIValueCases(attributeList,reportId,uIValueCases);
      
      RelationalAPI relationalAPI = RelationalAPI.getInstance();
      // The connection and DataSet are closed in finally through DBUtil, also when the query
      // fails.
      connection = relationalAPI.getConnection();
      dataSet = relationalAPI.executeQuery(sq,connection);
      
      while(dataSet.next()){
        String guid = (String)dataSet.getValue("OBJECT_GUID");
        JSONObject result = new JSONObject();
        fillResult(dataSet,result,attributeList,rb,loginId,uIValueCases);
        // A returned GUID that has no group in resultMap is ignored.
        if(resultMap.has(guid)){
          JSONArray resultRows = resultMap.getJSONArray(guid);
          for(int i = 0; i < resultRows.length(); i++){
            JSONObject resultTable = resultRows.getJSONObject(i);
            // An empty result adds no keys to the row.
            for(String key : result.keySet()){
              resultTable.put(key, result.get(key));
            }
          }
        }
      }
      
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
  }

  /**
   * Main entry for grouped permission reports read from the index. It resolves the tab's object
   * class, loads the view's primary columns, scans the requested columns for linked member,
   * memberOf and directReports attributes and for relational columns, builds the combined query
   * (column search AND rvc or trustee filter AND summary-filter script), finds the indices,
   * counts, chooses the sort attribute, fetches a page through getGroupResultRows, and for reports
   * 957 and 953 adds relational or SQL values. The response holds uniqueColumn and, once indices
   * are resolved, count; the row data keys are added only for a positive count.
   */
  public static JSONObject getReportGroupResultRows(Long loginId, Integer reportId, Long generationId, JSONObject reqParams, HttpServletRequest request){
    
    JSONObject resultTable = new JSONObject();
    try{
      
      String objectClass = null;
      Integer objectId = (Integer)reqParams.get("tabId");
      // tabId selects the directory object class, which is then matched as the PERMISSION_TYPE
      // value in the index; NTFS is matched as folder.
      if(objectId!=null) {
        ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
        objectClass = objClass.getObjectClass();
      }
      if(objectClass.equalsIgnoreCase("NTFS")){
          objectClass = "folder";
      }
      Long viewId = Long.parseLong(reqParams.get("viewId").toString());
      JSONObject primaryColumn = getPrimaryViewColumn(reportId,viewId,objectId);
      JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
      JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
      JSONArray primColArray =  new JSONArray();
      primColArray.put(primUniqueCol);
      primColArray.put(primValueCol);
      JSONArray attributeList = reqParams.getJSONArray("columns");
      JSONArray objAttrList = new JSONArray();
      JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");

      boolean isRelationTypeExists = false;
      // Linked attributes are grouped by LDAP name; the lists are handed to LinkedAttributesUtil
      // only for report 957.
      Hashtable<String,ArrayList<JSONObject>> linkedAttributes = new Hashtable<String, ArrayList<JSONObject>>();
      for(int i=0;i< attributeList.length();i++){
        JSONObject attributeProp = (JSONObject) attributeList.get(i);
        String tableName = (String) attributeProp.get("TABLE_NAME");
        String ldapName  = (String) attributeProp.get("ATTRIB_LDAP_NAME");
        Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
        
        if("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName)) {
          ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
          if(attribList == null) {
            attribList = new ArrayList<JSONObject>();
            linkedAttributes.put(ldapName, attribList);
          }
          attribList.add(attributeProp);
        }
        if(relationalType.equals(new Integer(1))){
          isRelationTypeExists = true;
        }
      }
      
      ESQueryBuilder queryBuilder = null;			

      ESQueryBuilder colSearchQueryBuilder = getColumnSearchQueryBuilders(attributeList, reqParams);
      if(colSearchQueryBuilder != null){
        queryBuilder = colSearchQueryBuilder;
      }
      ESQueryBuilder reportFilterQueryBuilder = null;
      // A non-empty rvcFilter takes precedence, and the generation id is put into reqParams
      // because the trustee branch reads it from there. Without one, reports 954 and 958 still
      // filter to every trustee recorded for the generation.
      if(reqParams.has("rvcFilter") && reqParams.getJSONObject("rvcFilter").length()!=0){
        reqParams.put("generationId", generationId);
        reportFilterQueryBuilder = getReportFilterQueryBuilders(reportId,reqParams);
      }else if(reportId == 954 || reportId == 958){ 
        reportFilterQueryBuilder = getReportFilterQueryBuilders(generationId,reportId,(ArrayList)null);
      }
      
      if(reportFilterQueryBuilder!=null){
        if(queryBuilder != null){
          queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, reportFilterQueryBuilder, "AND");
        }else {
          queryBuilder = reportFilterQueryBuilder;
        }
      }
      
      // A summary filter with a positive FILTER_ID adds a LOGICAL_AND_EQUAL script query over the
      // document's CRITERIA_FLAG field, with the field name and the filter's criteria flag id
      // passed as script params.
      if(reqParams.has("summaryFilter")){
        JSONObject summaryFilter = reqParams.getJSONObject("summaryFilter");
        Long filterId = null;
        Long filterCriId = null;
        if(summaryFilter.has("FILTER_ID")){
          filterId = summaryFilter.getLong("FILTER_ID");
        }
        if(summaryFilter.has("FILTER_CRITERIA_ID")){
          filterCriId = summaryFilter.getLong("FILTER_CRITERIA_ID");
        }
        if(filterId != null && filterId > 0L){
          Long criteriaFlagId = SummaryViewHandler.getFilterCriteriaFlagId(filterCriId);
          Map<String, Object> params = new HashMap<>();
          params.put("FIELD_NAME", "CRITERIA_FLAG");
          params.put("FILTER_VALUE", criteriaFlagId);
          ArrayList args = new ArrayList();
          args.add("doc[params.FIELD_NAME].value");
          args.add("params.FILTER_VALUE");
          args.add("params.FILTER_VALUE");
          ESQueryBuilder filterQueryBuilder = new ESQueryBuilder("LOGICAL_AND_EQUAL", args, params);
          if(queryBuilder != null){
            queryBuilder= ESQueryBuilder.getESQueryBuilder(queryBuilder, filterQueryBuilder, "AND");
          }else{
            queryBuilder = filterQueryBuilder;
          }
        }
      }
      
      // Rows in this path are keyed by UNIQUE_ID, and the client reads that name from
      // uniqueColumn.
      String RESULT_TABLE_KEY = "UNIQUE_ID";
      resultTable.put("uniqueColumn", RESULT_TABLE_KEY);
      // No index pattern for the generation means no results: count 0 is returned without
      // querying.
      String indexPattern = ReportHandler.getResultAvailableForGenerationId(generationId);
      if(indexPattern == null){
        resultTable.put("count",0L);
        return resultTable;
      }
      String[] indices = new String[0];
      // Most reports search every existing index matching the pattern; 954 and 958 use the single
      // index named pattern + "_" + first domain, and reset the generation id to 0 so no
      // GENERATION_ID term is added. If that index does not exist, indices stays an empty array.
      if(reportId != 954 && reportId != 958){
        HashSet<String> indicesList = ESUtil.getExistingIndices(indexPattern);
        if(indicesList == null || indicesList.isEmpty()){
          resultTable.put("count",0L);
          return resultTable;
        }
        
        indices = indicesList.toArray(new String[indicesList.size()]);
      }else{
        ArrayList domainList = ListenerUtil.getDomainList(generationId);
        String domainName=null;
        if(domainList.size()>0){
        	domainName = (String)domainList.get(0);
        }
        String indexName = indexPattern +"_"+domainName;
        if(ESHandler.isIndexExists(new String[]{indexName})){
          indices = new String[]{indexName};
        }
        generationId = 0L ;
      }
      
      Long count = 0L;
      count = getGroupResultCount(indices, generationId, objectClass, queryBuilder);
      resultTable.put("count",count);

      // For an empty result nothing more is fetched, and only uniqueColumn and count go back.
      if(count == null || count == 0){

      }else{
        
        // The primary unique column is excluded when a default sort attribute is picked.
        ArrayList<Integer> excludeAttribForSort = new ArrayList<Integer>();
        excludeAttribForSort.add(primUniqueCol.getInt("ATTRIB_ID"));
        
        // A sortAttribId of -1, or an id not in the column list, falls back to the report default;
        // a sort attribute with no FIELD_NAME has no index field to sort on, so a copy of the
        // primary value column is used. The chosen id is written back into reqParams for the
        // caller.
        Integer sortAttributeId = reqParams.optInt("sortAttribId",-1);
        if(sortAttributeId.equals(new Integer(-1))){

          sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList,excludeAttribForSort);

        }
        JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);

        if(sortAttributeProp == null){
          sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList,excludeAttribForSort);
          sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
        }
        if(!sortAttributeProp.has("FIELD_NAME")){
          sortAttributeProp = new JSONObject(primValueCol.toString());
        }
        reqParams.put("sortAttribId",sortAttributeId);
        JSONObject multipleValuesSids = new JSONObject();
        JSONObject linkedValues = new JSONObject();
        JSONArray members = new JSONArray();
        ArrayList<Long> uniqueIdList = new ArrayList<Long>();
        
        JSONObject result = new JSONObject();
        JSONObject scrollProps = new JSONObject();
        
        // Client scroll state is reused when sent, and the total count is stored into it before
        // the search.
        if(reqParams.has("scrollProps")){
          scrollProps = reqParams.getJSONObject("scrollProps");
        }
        scrollProps.put("count", count.intValue());
        
        // startIndex and range must be Integers in pageNavigateData, and sortingOrder and
        // primaryColumnSortOrder booleans in reqParams; otherwise the cast or getBoolean throws
        // and the response carries only uniqueColumn and count.
        result = getGroupResultRows(indices, generationId, objectClass, queryBuilder, attributeList,sortAttributeProp, reqParams.getBoolean("sortingOrder"), (Integer)pageNavigateData.get("startIndex"), (Integer)pageNavigateData.get("range"), multipleValuesSids, isRelationTypeExists, RESULT_TABLE_KEY, reportId,loginId,primaryColumn,reqParams.getBoolean("primaryColumnSortOrder"),scrollProps,uniqueIdList);

        JSONObject resultRowMap = (result.has("resultRowMap"))?result.getJSONObject("resultRowMap"):new JSONObject();
        // The Hashtable stored by getGroupResultRows is read back through a JSON-to-Hashtable
        // conversion.
        Hashtable guidVsTableKey = (result.has("guidVsTableKey"))?FcJSONUtility.JSONObjectToHash(result.getJSONObject("guidVsTableKey")):new Hashtable();
        
        // Report 957 fills multi-valued relational columns and then the linked member, memberOf
        // and directReports values for the page's GUIDs; both write into multipleValuesSids.
        if(reportId == 957 && !guidVsTableKey.isEmpty()){
          getMultipleValues(attributeList,multipleValuesSids,RESULT_TABLE_KEY,null,guidVsTableKey);
          if(!linkedAttributes.isEmpty()) {
            LinkedAttributesUtil.getValuesForNTFSReport(loginId, guidVsTableKey, linkedAttributes, multipleValuesSids, uniqueIdList, true);
          }
        }
        
        // Report 953 merges SQL-only columns into the grouped rows, using the page's cached unique
        // ids as keys.
        if(reportId == 953 && !uniqueIdList.isEmpty()){
          getOtherAttribValues(reportId, loginId, attributeList, "UNIQUE_ID", RESULT_TABLE_KEY, null, uniqueIdList,resultRowMap);
        }

        resultTable.put("resultRows",resultRowMap);
        resultTable.put("primaryColumnList",(result.has("primaryColumnList"))?result.getJSONArray("primaryColumnList"):new JSONArray());
        resultTable.put("primaryColumnValues",(result.has("primaryColumnValues"))?result.getJSONObject("primaryColumnValues"):new JSONObject());
        if(result.has("primColIdVsIcn") && !result.getJSONObject("primColIdVsIcn").isEmpty()) {
        	resultTable.put("primColIdVsIcn", result.getJSONObject("primColIdVsIcn"));
        }
        resultTable.put("multipleValuesSids",multipleValuesSids);
        resultTable.put("scrollProps", (result.has("scrollProps"))?result.getJSONObject("scrollProps"):new JSONObject());
        // getGroupResultRows does not produce afterKeyProps, so an empty object is returned under
        // that key here.
        resultTable.put("afterKeyProps", (result.has("afterKeyProps"))?result.getJSONObject("afterKeyProps"):new JSONObject());
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return resultTable;
  }

  /**
   * Builds the security report page from SQL first and then, in group view, from the index.
   * Non-permission columns are read through the SQL getResultRows with column search and rvc
   * filter criteria; PERMISSION and OWNER columns are kept aside and, unless the view is
   * table_view, filled by updatePermissionDetails from security documents for the page's primary
   * ids. The count comes from SQL, so paging is by start index: a start beyond the count is moved
   * to the start of the last page. scrollProps and afterKeyProps are returned empty.
   */
  public static JSONObject getSecurityReportGroupResultRows(Long loginId, Integer reportId, Long generationId, JSONObject reqParams, HttpServletRequest request){
    
    JSONObject resultTable = new JSONObject();
    try{


      String objectClass = null;
      Integer objectId = (Integer)reqParams.get("tabId");
      if(objectId!=null) {
        ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
        objectClass = objClass.getObjectClass();
      }

      boolean isTableView = false;
      Long viewId = Long.parseLong(reqParams.get("viewId").toString());
      JSONObject primaryColumn = getPrimaryViewColumn(reportId,viewId,objectId);
      String viewType = (String) primaryColumn.get("viewType");
      if(viewType.equalsIgnoreCase("table_view")){
        isTableView = true;
      }
      Row reportRow = ReportHandler.getReportDetailsRow(reportId);
      String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
      String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
      String className = (String)reportRow.get("CLASS_NAME");
      // Class.forName checks that the report's class can be loaded; a missing class ends the
      // method through the catch with an empty result.
      Class.forName(className.trim());
      AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
      JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");
      JSONArray attributeList = reqParams.getJSONArray("columns");
      JSONArray objAttrList = new JSONArray();
      JSONArray permissionAttrList = new JSONArray();
      ArrayList columnList = new ArrayList();
      ArrayList tableNames = new ArrayList();
      tableNames.add(baseTableName);
      boolean isRelationTypeExists = false;
      for(int i=0;i< attributeList.length();i++){
        JSONObject attributeProp = (JSONObject) attributeList.get(i);
        String tableName = (String) attributeProp.get("TABLE_NAME");
        String ldapName  = (String) attributeProp.get("ATTRIB_LDAP_NAME");
        Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
        if(relationalType.equals(new Integer(1))){
          isRelationTypeExists = true;
        }
        String columnName = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
        Column column = Column.getColumn(tableName, columnName);
        // PERMISSION and OWNER are split off by LDAP name; every other attribute becomes a SQL
        // column whose table is joined.
        if(ldapName.equalsIgnoreCase("PERMISSION") ||ldapName.equalsIgnoreCase("OWNER")){
          permissionAttrList.put(attributeProp);
        }else{
          objAttrList.put(attributeProp);
          columnList.add(column);
          if(!tableNames.contains(tableName)){
            tableNames.add(tableName);
          }
        }
      }
      
      // In table view the request's columns are narrowed to the SQL columns, so later readers of
      // reqParams see no permission columns.
      if(isTableView){
        reqParams.put("columns", objAttrList);
      }
      Criteria crit = null;

      Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(objAttrList, reqParams, tableNames,reportId);
      if(columnSearchCriteria != null){
        crit = columnSearchCriteria;
      }
      Criteria rvcFilterCriteria = null;
      if(reqParams.has("rvcFilter") && reqParams.getJSONObject("rvcFilter").length()!=0){
        // The listener builds the rvc criteria, which is ANDed with the column search when both
        // exist or used alone when there is no column search.
        rvcFilterCriteria = listener.getReportResultFilterCriteria(null, reqParams,tableNames);
        System.out.println(rvcFilterCriteria);
        if(crit != null){
          if(rvcFilterCriteria != null){
            crit = crit.and(rvcFilterCriteria);
          }
        }else{
          crit = rvcFilterCriteria;
        }

      }
      

      String uniqueColumn = TABLE_KEY;
      String RESULT_TABLE_KEY = TABLE_KEY;
      String indexPattern = ReportHandler.getResultAvailableForGenerationId(generationId);
      if(indexPattern == null){
        resultTable.put("count",0L);
        return resultTable;
      }

      // The count runs as a SQL count query built from the combined criteria, the generation id
      // and the result table, keyed by OBJECT_GUID.
      SelectQuery sq = ReportResultUtil.getCountSQ(crit, generationId, resultTableName,tableNames, RESULT_TABLE_KEY,false,"","Default");
      Integer count = DBUtil.getCount(sq);

      JSONArray linkedValues = new JSONArray();
      JSONObject multipleValuesSids = new JSONObject();

      if(count == null || count == 0){

      }else{

        Integer startIndex = (Integer) pageNavigateData.get("startIndex");
        Integer numOfObjs  = (Integer) pageNavigateData.get("range");

        // Example: count 45, range 20 and startIndex 61 give (45 / 20) * 20 + 1 = 41, the first
        // row of the last page; the corrected value is written back into pageNavigateData.
        if(startIndex>count){
          startIndex = (count /numOfObjs) * numOfObjs + 1;
          pageNavigateData.put("startIndex",startIndex);
        }
        
        // The base table is removed so getResultRows joins only the other tables to it.
        tableNames.remove(baseTableName);
        Integer sortAttributeId = reqParams.optInt("sortAttribId",-1);
        if(sortAttributeId.equals(new Integer(-1))){
          sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, objAttrList);
        }
        JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, objAttrList);

        if(sortAttributeProp == null){
          sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, objAttrList);
          sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, objAttrList);
        }
        reqParams.put("sortAttribId",sortAttributeId);

        JSONObject result = new JSONObject();

          // The two criteria are passed separately: column search filters the main query, and the
          // rvc criteria filters the distinct-key subquery on the result table.
          result = getResultRows(generationId, baseTableName,resultTableName,tableNames, columnList, objAttrList, rvcFilterCriteria,columnSearchCriteria,sortAttributeProp, reqParams.getBoolean("sortingOrder"), startIndex, numOfObjs, multipleValuesSids, isRelationTypeExists, RESULT_TABLE_KEY, reportId,loginId,uniqueColumn,primaryColumn);
        
        JSONObject resultRowMap = (result.has("resultRowMap"))?result.getJSONObject("resultRowMap"):new JSONObject();
        JSONArray primColIdList = (result.has("primaryColumnList"))?result.getJSONArray("primaryColumnList"):new JSONArray();
        // In group view the permission rows replace the SQL rows, each index hit being merged onto
        // the first SQL row of its primary id.
        if(!isTableView) {
          resultTable.put("resultRows",updatePermissionDetails(reportId, loginId,generationId, indexPattern, resultRowMap, permissionAttrList,primaryColumn,primColIdList) );
        }else {
          resultTable.put("resultRows", resultRowMap);
        }
        resultTable.put("primaryColumnList",primColIdList);
        resultTable.put("primaryColumnValues",(result.has("primaryColumnValues"))?result.getJSONObject("primaryColumnValues"):new JSONObject());
        if(result.has("primColIdVsIcn") && !result.getJSONObject("primColIdVsIcn").isEmpty()) {
        	resultTable.put("primColIdVsIcn", result.getJSONObject("primColIdVsIcn"));
        }
        resultTable.put("multipleValuesSids",multipleValuesSids);
        
      }
      resultTable.put("count",count);
      resultTable.put("scrollProps", new JSONObject());
      resultTable.put("afterKeyProps", new JSONObject());
    }catch(Exception e){
      e.printStackTrace();
    }
    return resultTable;
  }
  
  /**
   * SQL version of the page fetch. It selects the chosen columns from the base table joined on
   * tableKey to each table in tableNames and to a derived table of distinct result-table keys that
   * match the generation id and the rvc criteria; the column search filters the main query and a
   * startIndex of -1 disables paging. Rows are grouped by the primary unique column the same way
   * as getGroupResultRows, with icons for reports 302 and 303 taken from OBJECT_CLASS.
   */
  public static JSONObject getResultRows(Long generationId, String baseTableName,String resultTableName, ArrayList tableNames,ArrayList columnList, JSONArray attributeList,Criteria reportFilterCriteria,
          Criteria columnSearchCriteria, JSONObject sortAttributeProp, boolean ascending, int startIndex, int numOfObjects,
          JSONObject multipleValuesSids, boolean isRelationTypeExists, String tableKey, Integer reportId,Long loginId,String uniqueColumn,JSONObject primaryColumn){
        
        JSONObject resultJSON = new JSONObject();
        JSONObject resultRowMap = new JSONObject();
        JSONArray primColList = new JSONArray();
        JSONObject primColIdVsValue = new JSONObject();
        JSONObject primColIdVsIcn = new JSONObject();
        
        Connection connection = null;
        DataSet dataSet = null;

        try{
          JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
          JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
          String primUniqueColName = primUniqueCol.getString("ATTRIB_COLUMN_NAME");
          String primValueColName = primValueCol.getString("ATTRIB_COLUMN_NAME");
          Table baseTable = Table.getTable(baseTableName);
          SelectQuery query = new SelectQueryImpl(baseTable);
          Row reportRow = ReportHandler.getReportDetailsRow(reportId);

          for(int i = 0;i < tableNames.size();i++){

            String table = (String)tableNames.get(i);
            Join join = new Join(baseTable,Table.getTable(table),new String[]{tableKey},new String[]{tableKey}, 1);
            query.addJoin(join);
          }
          // The key and both primary columns are added to the caller's columnList when absent; the
          // list is changed in place, so the caller's list grows too.
          Column keyColumn = Column.getColumn(baseTableName,uniqueColumn);
          if(!columnList.contains(keyColumn)){
            columnList.add(keyColumn);
          }
          Column keyColumn2 = Column.getColumn(baseTableName,tableKey);
          if(!columnList.contains(keyColumn2)){
            columnList.add(keyColumn2);
          }
          Column primaryCol = Column.getColumn(baseTableName,primValueColName);
          if(!columnList.contains(primaryCol)){
            columnList.add(primaryCol);
          }
          primaryCol = Column.getColumn(baseTableName,primUniqueColName);
          if(!columnList.contains(primaryCol)){
            columnList.add(primaryCol);
          }
          
          // OBJECT_CLASS is selected only because the icon lookup for reports 302 and 303 below
          // reads it.
          if(reportId==302 || reportId==303) {
            Column objClassCol = Column.getColumn(baseTableName,"OBJECT_CLASS");
            if(!columnList.contains(objClassCol)){
              columnList.add(objClassCol);
            }
          }
          
          {
            // keyColumn2 is reused for the GUID column, which is selected only if the base table
            // defines it, lower-cased under the same preference as getOtherAttribValues.
            keyColumn2 = null;
            TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(baseTableName);
            if(baseTableDef.getColumnNames().contains("OBJECT_GUID")){
              keyColumn2 = Column.getColumn(baseTableName,"OBJECT_GUID");
	            if((Boolean)ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(CommonUtil.ADMIN_LOGIN_ID, "reports").getOrDefault("IS_GUID_LOWER_CASE_IN_UI",false)){
	            	Column lowerCaseGuidCol = Column.createFunction("LOWER", new Object[]{keyColumn2});
	                lowerCaseGuidCol.setDataType("CHAR");
	                lowerCaseGuidCol.setColumnAlias("OBJECT_GUID");
	                if(!columnList.contains(lowerCaseGuidCol)){
	                  columnList.add(lowerCaseGuidCol);
	                }
	            }else if(!columnList.contains(keyColumn2)){
	              columnList.add(keyColumn2);
	            }
            }
          }
        
          query.addSelectColumns(columnList);
          
          Criteria crit = null;
          if(columnSearchCriteria != null){
            crit = columnSearchCriteria;
          }
          query.setCriteria(crit);

          Criteria resultTableCriteria=null;
          if(generationId!=null){
              resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId,0);
          }
          SelectQuery subInnerQuery = null;
          subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
          subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey).distinct());
          
          // Generation and rvc criteria are combined for the subquery; with no generation id the
          // rvc criteria alone apply, and with neither the subquery has no criteria.
          if(resultTableCriteria == null && reportFilterCriteria != null){
            resultTableCriteria = reportFilterCriteria;
          }else if(reportFilterCriteria != null){
            resultTableCriteria = resultTableCriteria.and(reportFilterCriteria);
          }
          
          if(resultTableCriteria != null){
            subInnerQuery.setCriteria(resultTableCriteria);
          }

          if(startIndex != -1){
            query.setRange(new Range(startIndex, numOfObjects));
          }

          // A sort on any column other than tableKey gets tableKey ascending as a second key, so
          // rows with equal sort values keep one order across pages.
          if(sortAttributeProp != null && sortAttributeProp.getString("TABLE_NAME") != null){
            SortColumn sortcolumn = new SortColumn(Column.getColumn(sortAttributeProp.getString("TABLE_NAME"), sortAttributeProp.getString("ATTRIB_COLUMN_NAME")), ascending);
            query.addSortColumn(sortcolumn);
            if(!tableKey.equalsIgnoreCase(sortAttributeProp.getString("ATTRIB_COLUMN_NAME"))) {
              SortColumn sortcolumn2 = new SortColumn(new Column(baseTableName, tableKey), true);
              query.addSortColumn(sortcolumn2);
            }
          }

          DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
          query.addJoin(new Join(Table.getTable(baseTableName),derivedTable,new String[]{tableKey},new String[]{tableKey},2));
                    
          RelationalAPI relationalAPI = RelationalAPI.getInstance();
          connection = relationalAPI.getConnection();
          dataSet = relationalAPI.executeQuery(query,connection);
          AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
          
          ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
          ListenerUtil.fillUIValueCases(attributeList,reportId,uIValueCases);
          
          while(dataSet.next()){
            JSONObject result = new JSONObject();
            String primaryColId = (String) dataSet.getValue(primUniqueColName);
            String primaryColValue = (String) dataSet.getValue(primValueColName);
            ReportResultUtil.fillResult(dataSet, result, attributeList,rb, loginId,uIValueCases,"DEFAULT",Boolean.TRUE);
            Object keyVal = dataSet.getValue(tableKey);
            if(keyVal!=null){
            result.put(tableKey,keyVal);
            }
            if(isRelationTypeExists){
              multipleValuesSids.put(keyVal.toString(), new JSONObject());
            }
            JSONArray resultRows = null;
            // Same empty-id fallback and grouping as in getGroupResultRows.
            if(primaryColId.equals("")){
              primaryColId = primaryColValue;
            }

            if(resultRowMap.has(primaryColId)){
              resultRows = resultRowMap.getJSONArray(primaryColId);
            }else{
              resultRows = new JSONArray();
              resultRowMap.put(primaryColId,resultRows);
              primColList.put(primaryColId);
              primColIdVsValue.put(primaryColId,primaryColValue);
              if(reportId==302 || reportId==303) {
                String objectClass = (String) dataSet.getValue("OBJECT_CLASS");
                String primaryColIcn = getIcnClass(objectClass);
                primColIdVsIcn.put(primaryColId, primaryColIcn);
              }
            }
            resultRows.put(result);
          }
          resultJSON.put("resultRowMap",resultRowMap);
          resultJSON.put("primaryColumnList",primColList);
          resultJSON.put("primaryColumnValues",primColIdVsValue);
          resultJSON.put("primColIdVsIcn",primColIdVsIcn);
        }catch(Exception e){
          e.printStackTrace();
        }finally
        {
          DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultJSON;      
  }
  
  /**
   * Fetches security permission documents for the primary ids on the current page and turns each
   * into a row: the first SQL row for that id is copied as a base, then permission and click-link
   * columns from the hit are written on top. Hits whose id is not in objDetailsRowMap are dropped.
   * Returns a new map of primary id to rows, or an empty object when no index matches the pattern
   * or on error. For report 302 the saved include/exclude filters of the generation narrow the
   * hits.
   */
  public static JSONObject updatePermissionDetails(Integer reportId, Long loginId,Long generationId, String indexPattern, JSONObject objDetailsRowMap, JSONArray attributeList,JSONObject primaryColumn,JSONArray primColIdList)
  {
    JSONObject resultRowMap=new JSONObject();
    try{
      Row reportRow = ReportHandler.getReportDetailsRow(reportId);
      String onClickText = (String) reportRow.get("ONCLICK_TEXT");
      JSONObject onClickTextJSON = ReportResultUtil.getOnClickTextAttribsJSON(onClickText);
      JSONArray onClickTextAttribJSON = onClickTextJSON.optJSONArray("onClickJSON");
      JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
      JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
      String primUniqueFieldName = primUniqueCol.getString("FIELD_NAME");
      String primValueFieldName = primValueCol.getString("FIELD_NAME");
      HashSet<String> indicesList = ESUtil.getExistingIndices(indexPattern);
      if(indicesList == null || indicesList.isEmpty()){
        return new JSONObject();
      }
      
      String[] indices = indicesList.toArray(new String[indicesList.size()]);
      ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices,true);
      ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("PERMISSION_TYPE", "security", Integer.valueOf(0));
      // Matching the primary unique field against the page's id list limits the search to the
      // groups being shown.
      resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder(primUniqueFieldName, FcJSONUtility.getStringArray(primColIdList),Integer.valueOf(8)),"AND");
      if(reportId == 302){
        ESQueryBuilder excludeFiltersQueryBuilder = getExcludeFiltersQueryBuilder(reportId, loginId, generationId);
        if(excludeFiltersQueryBuilder != null){
          resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,excludeFiltersQueryBuilder,"AND");
        }
      }
      esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
      ArrayList<Map<String,Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
      ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
      ArrayList<Integer> onClickUIValueCases = new ArrayList<Integer>();
      ListenerUtil.fillUIValueCases(attributeList,reportId,uIValueCases);
      ListenerUtil.fillUIValueCases(onClickTextAttribJSON,reportId,onClickUIValueCases);
      ArrayList domainList = ListenerUtil.getDomainList(generationId);
      for(int i=0;i<resultList.size();i++){
        Map<String,Object> resultMap = resultList.get(i);
        String primaryColId = (String) resultMap.get(primUniqueFieldName);
        String primaryColValue = (String) resultMap.get(primValueFieldName);
        JSONObject result = new JSONObject();
        if(objDetailsRowMap.has(primaryColId)){
          JSONArray objDetails = objDetailsRowMap.getJSONArray(primaryColId);
          // The base row is copied through its JSON text, so several hits for one id each get
          // their own row object instead of sharing one.
          result = new JSONObject(objDetails.get(0).toString());
          fillResult(resultMap, result, attributeList,rb,loginId,uIValueCases);
          fillResult(resultMap, result, onClickTextAttribJSON,rb,loginId,onClickUIValueCases);
          ReportResultUtil.fillOnClickProp(onClickTextAttribJSON, result, domainList);
          JSONArray resultRows = null;
          // The empty-id fallback runs after the objDetailsRowMap lookup, so that lookup uses the
          // raw id.
          if(primaryColId.equals("")){
            primaryColId = primaryColValue;
          }

          if(resultRowMap.has(primaryColId)){
            resultRows = resultRowMap.getJSONArray(primaryColId);
          }else{
            resultRows = new JSONArray();
            resultRowMap.put(primaryColId,resultRows);
          }
          resultRows.put(result);
        }
      }
    }catch (Exception e) {
      e.printStackTrace();
    }
    return resultRowMap;
  }
  
  /**
   * Reads the includeExcludeFilter input saved for this generation, lets ReportInputUtil fill the
   * exclude properties, and turns them into index terms. InheritedPermissions keeps only ACEs
   * whose INHERITED_ACE equals the inherited_false key; UnSelectedPermissions adds a
   * TRUSTEE_OBJECT_GUID term over the final guidList built from the selected trustees; both are
   * ANDed when present. Returns null when nothing is saved, no exclusion applies, or on error.
   */
  public static ESQueryBuilder getExcludeFiltersQueryBuilder(Integer reportId, Long loginId, Long generationId){

    ESQueryBuilder queryBuilder = null;

    try{
      String inputTable ="ADSMReportOtherInputDetails";
      Criteria crit = new Criteria(Column.getColumn(inputTable,"INPUT_PROPERTY_NAME"),"includeExcludeFilter",0);
      crit = crit.and(new Criteria(Column.getColumn(inputTable,"REPORT_GENERATION_ID"),generationId,0));
      DataObject dataObj = CommonUtil.getPersistence().get(inputTable,crit);


      if(!dataObj.isEmpty()){
        Row r = dataObj.getFirstRow(inputTable);
        JSONObject filters = new JSONObject((String)r.get("INPUT_PROPERTY_VALUE"));
        Properties excludeFilters = new Properties();
        ReportInputUtil.getRefineResultFilterProps(reportId, filters, new Properties(), excludeFilters, "0", "0", "0", "",loginId);
        if(excludeFilters.get("InheritedPermissions") != null){
          queryBuilder = new ESQueryBuilder("INHERITED_ACE", "ads.common.native.permissions.inherited_false", Integer.valueOf(0));
        }
        if(excludeFilters.get("UnSelectedPermissions") != null){

          ArrayList guidList = new ArrayList();
          ArrayList trusteeList = ListenerUtil.getTrusteeDetails(generationId, reportId);

          for(int i=0; i<trusteeList.size(); i++){

            Hashtable inputValues = (Hashtable)trusteeList.get(i);
            String dn = (String)inputValues.get("DISTINGUISHED_NAME");
            // Each trustee DN is resolved to its cached unique id and GUID; a GUID already in the
            // list is not expanded again.
            Long uvhId = ObjectUVHCache.getInstance().getUniqueIdForDN(dn, ObjectUVHCache.getInstance().getObjectIdForDN(dn)); 
            String guid = ObjectUVHCache.getInstance().getGuid(uvhId);
            
            if(!guidList.contains(guid)){
              guidList.add(guid);
              Hashtable<String,ArrayList<ArrayList<String>>> guidVsAccessHierarchyMap = new Hashtable<String,ArrayList<ArrayList<String>>> ();
              // The hierarchy map is created per trustee and not read afterwards; guidList is
              // passed in as well, and its final content is what the trustee term uses.
              LinkedAttributesUtil.getAccessHierarchyValues(uvhId, guidVsAccessHierarchyMap, guidList);
            }
          }
          ESQueryBuilder trusteeQueryBuilder = new ESQueryBuilder("TRUSTEE_OBJECT_GUID", guidList.toArray(),Integer.valueOf(8));
          if(queryBuilder != null){
            queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, trusteeQueryBuilder, "AND");
          }else{
            queryBuilder = trusteeQueryBuilder;
          }
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return queryBuilder;
  }
  
  /**
   * Counts documents of one generation and permission type, ANDed with the optional query and with
   * the LOGICAL_AND_EQUAL script on CRITERIA_FLAG for filterFlagId, built like the summary filter
   * in getReportGroupResultRows. Unlike getGroupResultCount the GENERATION_ID term is always
   * added, even for 0. Returns 0 on error.
   */
  public static Long getFilterCriteriaCount(String[] indices, Long generationId, String permissionType,ESQueryBuilder queryBuilder, Long filterFlagId){

    Long count = 0L;
    try{
      Map<String, Object> params = new HashMap<>();
      params.put("FIELD_NAME","CRITERIA_FLAG");
      params.put("FILTER_VALUE", filterFlagId);
      ArrayList args = new ArrayList();
      args.add("doc[params.FIELD_NAME].value");
      args.add("params.FILTER_VALUE");
      args.add("params.FILTER_VALUE");
      ESQueryBuilder filterQueryBuilder = new ESQueryBuilder("LOGICAL_AND_EQUAL", args, params);

      ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices);
      ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID", generationId,Integer.valueOf(0));
      resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0)),"AND");
      if(queryBuilder != null){
        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
      }
      resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, filterQueryBuilder, "AND");

      esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
      count = esSearchRetriever.getResultCount();
    }catch(Exception e){
      e.printStackTrace();
    }
    return count;
  }
  
  /**
   * Adds a COUNT to every filter of every tab in the report's summary-filter list and returns that
   * list. For each tab the tab id is written into reqParam, NTFS is counted as folder and any
   * other class as share, and a non-empty rvc filter narrows the counts. Errors give an empty
   * array; a null index set throws on toArray and also yields the empty array.
   */
  public static JSONArray getSummaryDashBoardDetails(JSONObject reqParam, AdventNetResourceBundle rb){
    try{

      Integer reportId = reqParam.getInt("reportId");
      Long generationId = reqParam.getLong("generationId");
      String indexPattern = ReportHandler.getResultAvailableForGenerationId(generationId);
      HashSet<String> indicesList = ESUtil.getExistingIndices(indexPattern);
      String[] indices = indicesList.toArray(new String[indicesList.size()]);

      JSONArray filtersArray = SummaryViewHandler.getSummaryFilters(reportId,rb);
    for(int i=0; i<filtersArray.length(); i++){
      JSONObject tabVsFilter = filtersArray.getJSONObject(i);
      Integer tabId = tabVsFilter.getInt("TAB_ID");
      // tabId is overwritten in the caller's reqParam on each pass, so the last tab's id remains
      // after return.
      reqParam.put("tabId", tabId);
      ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(tabId);
      String objectClass = objClass.getObjectClass();
      
      if(objectClass.equalsIgnoreCase("NTFS")){
          objectClass = "folder";
      }else{
          objectClass ="share";
      }

      ESQueryBuilder queryBuilder = null;
      if(reqParam.has("rvcFilter") && reqParam.getJSONObject("rvcFilter").length()!=0){
        ESQueryBuilder reportFilterQueryBuilder = getReportFilterQueryBuilders(reportId,reqParam);
        if(reportFilterQueryBuilder!=null){
          queryBuilder = reportFilterQueryBuilder;
        }
      }
      
      JSONArray filterObjs = tabVsFilter.getJSONArray("FILTER");
          for(int j=0; j<filterObjs.length() ; j++){
            JSONObject filterObj = filterObjs.getJSONObject(j);
            // Each filter's criteria id is mapped to its flag value through SummaryViewHandler and
            // counted with its own count query.
            Long filterId = Long.valueOf(filterObj.getLong("FILTER_ID"));
            Long filterCriId = filterObj.getLong("FILTER_CRITERIA_ID");
            Long filterCriterFlagValue = SummaryViewHandler.getFilterCriteriaFlagId(filterCriId);
            filterObj.put("COUNT", getFilterCriteriaCount(indices, generationId, objectClass, queryBuilder, filterCriterFlagValue));
          }
        }
      
    logger.log(Level.FINE, "Filter count of Permissions : "+filtersArray.toString());
    return filtersArray;

    }catch(Exception e){
      e.printStackTrace();
    }
    return new JSONArray();
  }
  
  /**
   * Reads searchText, searchCriteriaType and matchingCriteria from reqParams with the same
   * defaults as the JSONArray overload (null, empty object, AND) and delegates to the
   * Properties-based builder with no column renames.
   */
  public static ESQueryBuilder getColumnSearchQueryBuilders(ArrayList totalColumnList,JSONObject reqParams)
  {
    ESQueryBuilder resultantQueryBuilder = null;
    try {
      JSONObject searchTextJson = (reqParams.has("searchText"))?reqParams.getJSONObject("searchText"):null;
              JSONObject searchCriteriaType = (reqParams.has("searchCriteriaType"))?reqParams.getJSONObject("searchCriteriaType"):new JSONObject();
              String matchingCriteria = (reqParams.has("matchingCriteria"))?reqParams.getString("matchingCriteria"):"AND";
      
        resultantQueryBuilder = getColumnSearchQueryBuilders(totalColumnList, searchTextJson, searchCriteriaType, matchingCriteria, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return resultantQueryBuilder;
  }
  
  /**
   * Properties-list counterpart of the JSONArray builder, with the same per-type rules for flags
   * and values. colRelplaceProp renames a column before its search text is looked up: with
   * INPUT_DN mapped to PATH, an attribute whose column is INPUT_DN reads searchText.PATH. A null
   * or empty searchTextJson returns null.
   */
  public static ESQueryBuilder getColumnSearchQueryBuilders(ArrayList totalColumnList,JSONObject searchTextJson,JSONObject searchCriteriaType, String matchingCriteria, Properties colRelplaceProp)
  {
    ESQueryBuilder resultantQueryBuilder = null;
    try {
        
        if(searchTextJson!=null && searchTextJson.length()>0)
        {
          for(int i=0;i<totalColumnList.size();i++)
          {
            Properties attributeProperties = (Properties) totalColumnList.get(i);
            Integer id = (Integer)attributeProperties.get("ATTRIB_ID");
            String table = (String)attributeProperties.get("TABLE_NAME");
            Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
            String attribColumnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
            // DATA_HANDLER_TYPE must be a Long here; a missing value throws NullPointerException
            // and the outer catch returns the tree built so far.
            Integer dataHandlerType = ((Long)attributeProperties.get("DATA_HANDLER_TYPE")).intValue();
            if(colRelplaceProp!=null && colRelplaceProp.containsKey(attribColumnName)){
              attribColumnName = colRelplaceProp.get(attribColumnName).toString();
            }
            if(!relationalType.equals(new Integer(1)) && searchTextJson.has(attribColumnName))
            {
              String fieldName = (String)attributeProperties.get("FIELD_NAME");
              try {
                String searchText = searchTextJson.getString(attribColumnName);
                // Flag defaulting and the per-type branches below follow the JSONArray overload
                // exactly.
                Integer criteriaFlag = (searchCriteriaType.optInt(attribColumnName,-1)!= -1)?searchCriteriaType.getInt(attribColumnName): 2;
                if(searchText != null && !searchText.equalsIgnoreCase(""))
                {
                  ESQueryBuilder queryBuilder;
                  if(dataHandlerType == 6){
                    if(searchText.equalsIgnoreCase("true")){
                      queryBuilder = new ESQueryBuilder(fieldName, "true", Integer.valueOf(0));
                    }else if(searchText.equalsIgnoreCase("false")){
                      queryBuilder = new ESQueryBuilder(fieldName, "false", Integer.valueOf(0));
                    }else{
                      queryBuilder = new ESQueryBuilder(fieldName, searchText, criteriaFlag);
                    }
                  }else if((dataHandlerType == 7 || dataHandlerType == 10)&& criteriaFlag == 2){
                    queryBuilder = new ESQueryBuilder(fieldName, searchText, Integer.valueOf(0));
                  }else{
                    queryBuilder = new ESQueryBuilder(fieldName, EscapeUtil.deEscapeBackslash(searchText, fieldName), criteriaFlag);
                  }
                  
                  if(resultantQueryBuilder == null){
                    resultantQueryBuilder = queryBuilder;
                  }else{
                    resultantQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultantQueryBuilder, queryBuilder,(matchingCriteria.equalsIgnoreCase("AND")?"AND":"OR"));
                  }
                }
              } catch (org.json.JSONException ex) {
                ex.printStackTrace();
              }
            }
          }
        }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return resultantQueryBuilder;
  }
  
/**
 * Hashtable variant used by getACERows: keys are Integer attribute ids rather than strings,
 * relational attributes and the NTFS_PERMISSION column are skipped, and missing fields are left
 * out instead of shown as "-". Values are formatted by ListenerUtil.getUICustomizedValues from the
 * attribute id alone.
 */
public static void fillResult(Map resultMap,Hashtable result,ArrayList attributeList){

// The null check sits in the loop condition, so a null attributeList ends the loop at once.
for(int i=0;attributeList != null && i < attributeList.size();i++){
  try{
    Properties attributeProperties = (Properties) attributeList.get(i);
    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
    
      if(!relationalType.equals(new Integer(1))){

        String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
        String fieldName = attributeProperties.getProperty("FIELD_NAME");
      if(!columnName.equalsIgnoreCase("NTFS_PERMISSION")){
        Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
        if(resultMap.get(fieldName) != null){
          Object obj = resultMap.get(fieldName);
          result.put(attributeId,ListenerUtil.getUICustomizedValues(attributeId,obj));
        }
      }  
    }
  }catch(Exception e){
    e.printStackTrace();
  }
}
}

/**
 * Counts report rows in SQL for one generation, filtered by the column search over the report's
 * tables. Tables of attributes that are not relational and not PERMISSION or OWNER are joined;
 * report 6052 counts by SEARCH_ID and SEARCH_RESULT_ID, every other report by TABLE_KEY. Returns 0
 * on error.
 */
public static Integer getACERowsCount(Integer reportId,Long generationId,String permissionType,ArrayList attributeList,JSONObject reqParams){
  Integer count = 0;
  try{
    Row reportRow = ReportHandler.getReportDetailsRow(reportId);
    String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
    String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
    ArrayList tableNames = new ArrayList();
    tableNames.add(baseTableName);
    boolean isRelationTypeExists = false;
    for(int i=0;i< attributeList.size();i++){
      Properties attributeProp = (Properties) attributeList.get(i);
      String tableName = (String) attributeProp.get("TABLE_NAME");
      String ldapName  = (String) attributeProp.get("ATTRIB_LDAP_NAME");
      Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
      if(!relationalType.equals(new Integer(1)) && !ldapName.equalsIgnoreCase("PERMISSION") && !ldapName.equalsIgnoreCase("OWNER") && !tableNames.contains(tableName)){

          tableNames.add(tableName);
        }
      }

    Criteria crit = null;
    crit = ReportResultUtil.getColumnSearchCriteria(attributeList, reqParams, tableNames);
    SelectQuery sq = null;
    if(reportId.equals(6052)){
      sq = ReportResultUtil.getCountSQ(crit,generationId,resultTableName,tableNames,"SEARCH_ID","SEARCH_RESULT_ID",baseTableName,new Hashtable());
    }else{
      sq = ReportResultUtil.getCountSQ(crit,generationId,resultTableName,tableNames,TABLE_KEY,false,"","Default");
    }
    count = DBUtil.getCount(sq);
  }catch(Exception e){
    e.printStackTrace();
  }
  return count;
}

/**
 * Lists the primary id and value of every matching object in SQL, ordered by primary value,
 * appending ids to primaryColumnList and id-to-value pairs to primaryColValues. The query joins
 * the report's attribute tables on the table key (SEARCH_ID for report 6052), applies the column
 * search, and keeps only keys present in a distinct-key subquery on the result table. No paging is
 * applied, so every matching object is listed.
 */
public static void getPrimaryColumValues(Integer reportId,Long generationId,Long inputId,ArrayList attributeList,JSONObject reqParams,JSONObject primaryColumn,boolean primaryColumnSortOrder,ArrayList primaryColumnList,Hashtable primaryColValues)
{
  Connection connection = null;
  DataSet dataSet = null;

  try{
    JSONObject primUniqueColJSON = primaryColumn.getJSONObject("primaryUniqueColumn");
                        JSONObject primValueColJSON = primaryColumn.getJSONObject("primaryValueColumn");
    Row reportRow = ReportHandler.getReportDetailsRow(reportId);
    String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
    String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
    ArrayList tableNames = new ArrayList();
    tableNames.add(baseTableName);
    boolean isRelationTypeExists = false;
    ArrayList columnList = new ArrayList();
    for(int i=0;i< attributeList.size();i++){
      Properties attributeProp = (Properties) attributeList.get(i);
      String tableName = (String) attributeProp.get("TABLE_NAME");
      String ldapName  = (String) attributeProp.get("ATTRIB_LDAP_NAME");
      Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
      if(relationalType.equals(new Integer(1))){
        isRelationTypeExists = true;
      }
      String columnName = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
      Column column = Column.getColumn(tableName, columnName);
      if(!ldapName.equalsIgnoreCase("PERMISSION") && !ldapName.equalsIgnoreCase("OWNER")){

        columnList.add(column);
        if(!tableNames.contains(tableName)){
          tableNames.add(tableName);
        }
      }
    }
    Column primUniqueCol = Column.getColumn(primUniqueColJSON.getString("TABLE_NAME"), primUniqueColJSON.getString("ATTRIB_COLUMN_NAME"));
    Column primValueCol = Column.getColumn(primValueColJSON.getString("TABLE_NAME"), primValueColJSON.getString("ATTRIB_COLUMN_NAME"));
    if(!columnList.contains(primUniqueCol)){
      columnList.add(primUniqueCol);
    }
    if(!columnList.contains(primValueCol)){
      columnList.add(primValueCol);
    }
    
    Criteria crit = null;
    crit = ReportResultUtil.getColumnSearchCriteria(attributeList, reqParams, tableNames);


    String tableKey = TABLE_KEY;
    if(reportId.equals(6052)){
        tableKey = "SEARCH_ID";
    }
    Table baseTable = Table.getTable(baseTableName);
    SelectQuery query = new SelectQueryImpl(baseTable);
    query.addSelectColumns(columnList);
    tableNames.remove(baseTableName);
    for(int i = 0;i < tableNames.size();i++){

      String table = (String)tableNames.get(i);
      Join join = new Join(baseTable,Table.getTable(table),new String[]{tableKey},new String[]{tableKey}, 1);
      query.addJoin(join);

    }
    query.setCriteria(crit);
    Criteria resultTableCriteria=null;
    if(generationId!=null){
      resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId,0);
    }
    SortColumn sortcolumn = new SortColumn(primValueCol, primaryColumnSortOrder);
    query.addSortColumn(sortcolumn);
    SelectQuery subInnerQuery = null;
    subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
    subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey).distinct());

    if(resultTableCriteria != null){
    subInnerQuery.setCriteria(resultTableCriteria);
    }
    // With a non-zero inputId the subquery's criteria is set to the INPUT_ID match in place of the
    // generation match set just above.
    if(!inputId.equals(0L)){
      subInnerQuery.setCriteria(new Criteria(Column.getColumn(resultTableName, "INPUT_ID"), inputId, 0));
    }

    DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
    query.addJoin(new Join(Table.getTable(baseTableName),derivedTable,new String[]{tableKey},new String[]{tableKey},2));

    RelationalAPI relationalAPI = RelationalAPI.getInstance();
    connection = relationalAPI.getConnection();
    dataSet = relationalAPI.executeQuery(query,connection);
    while(dataSet.next()){
      JSONObject result = new JSONObject();
      String primaryColId = (String) dataSet.getValue(primUniqueColJSON.getString("ATTRIB_COLUMN_NAME"));
      String primaryColValue = (String) dataSet.getValue(primValueColJSON.getString("ATTRIB_COLUMN_NAME"));
      primaryColumnList.add(primaryColId);
      // A Hashtable rejects null keys and values, so a null id or value throws and stops the
      // listing with the entries added so far.
      primaryColValues.put(primaryColId, primaryColValue);
    }
  }catch(Exception e){
      e.printStackTrace();
  }finally
  {
    DBUtil.closeDataSetAndConnection(dataSet, connection);
  }
}

/**
 * Counts documents of one permission type in the generation's index pattern, ANDed with the
 * optional query. The security type gets no GENERATION_ID term; other types are matched to the
 * generation. Returns 0 on error.
 */
public static Integer getACERowsCount(Long generationId,String permissionType,ESQueryBuilder queryBuilder){
  Integer count = 0;
  try{
    String indexPattern = ReportHandler.getResultAvailableForGenerationId(generationId);

    ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexPattern,true);
    ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0));
    if(!permissionType.equalsIgnoreCase("security")){
      resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("GENERATION_ID",generationId,Integer.valueOf(0)),"AND");
    }
    if(queryBuilder != null){
      resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
    }
    esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
    count = esSearchRetriever.getResultCount().intValue();

  }catch(Exception e){
    e.printStackTrace();
  }

  return count;
}

/**
 * Fetches one page of hits as Hashtable rows for a listener-driven report. Each row gets attribute
 * values by Integer id, click-link fields, the table key and the listener's click text; for report
 * 957 rows also carry OBJECT_GUID, and member values are then looked up into multipleValuesSids.
 * Returns null when an error occurs before the list is created.
 */
public static ArrayList getACERows(AbstractListener listener,Long generationId, String permissionType,ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects,Hashtable multipleValuesSids,ESQueryBuilder queryBuilder, String tableKey,JSONObject scrollProps){

  ArrayList list = null;

  try{
    boolean relationalTypePresent = false;

    for(int i=0;i< attributeList.size();i++){
      Properties attributeProperties = (Properties) attributeList.get(i);
      Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
      String ldapName = (String) attributeProperties.get("ATTRIB_LDAP_NAME");

      // A relational member attribute is remembered for the multi-value lookup; any other
      // attribute with no TABLE_NAME or a relational type is reset to RELATIONAL_TYPE 0.
      if(relationalType.equals(new Integer(1)) && ldapName.equalsIgnoreCase("member")){
        relationalTypePresent = true;
      }else{
        String table = attributeProperties.getProperty("TABLE_NAME");
      // This changes the caller's Properties in place, so fillResult then treats these attributes
      // as plain fields.
      if(table == null || relationalType.equals(new Integer(1))){
          attributeProperties.put("RELATIONAL_TYPE",new Integer(0));
        }
    }
    }
    
    ArrayList onClickTextAttributeList = ReportResultUtil.getOnClickTextAttributes(listener.onClickText);
    String indexPattern = ReportHandler.getResultAvailableForGenerationId(generationId);

    ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexPattern,true);
    ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID",generationId,Integer.valueOf(0));
    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0)),"AND");
    if(queryBuilder != null){
      resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
    }
    esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
    // A sort field is added only when the sort attribute has an index field.
    if(attributeProp != null && attributeProp.getProperty("FIELD_NAME") != null)
    esSearchRetriever.addSortField(attributeProp.getProperty("FIELD_NAME"), ascending);
    esSearchRetriever.setRange(startIndex, numOfObjects);
    esSearchRetriever.setSearchAfterObjs(scrollProps);
    ArrayList<Map<String,Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
    scrollProps = esSearchRetriever.getSearchAfter();
    list = new ArrayList();
    for(int i=0;i<resultList.size();i++){
      Map<String,Object> resultMap = resultList.get(i);
      Hashtable resultTable = new Hashtable();
      fillResult(resultMap, resultTable, attributeList);
      fillResult(resultMap, resultTable, onClickTextAttributeList);
      if(resultMap.get(tableKey)!=null){
        resultTable.put(tableKey ,resultMap.get(tableKey));
      }
      if(listener.reportId.intValue() == 957){
          Object objGuid = resultMap.get("OBJECT_GUID");
          resultTable.put("OBJECT_GUID",objGuid);
          if(relationalTypePresent){
            // Holders are keyed by the GUID object so ReportHandler.getMultipleValues can fill
            // member values per object.
            multipleValuesSids.put(objGuid, new Hashtable());
        }
      }
      ReportResultUtil.fillOnClickText(listener.onClickText, resultTable);
      list.add(resultTable);
    }

  }catch(Exception e){
    e.printStackTrace();
  }
  // This runs after the catch, so member values are looked up even when the fetch failed;
  // multipleValuesSids is still updated in that case.
  if(listener.reportId.intValue() == 957){
      ArrayList attribList = new ArrayList();
          for(int i=0;i<attributeList.size();i++){
      Properties attributeProperties = (Properties) attributeList.get(i);
      String ldap = (String) attributeProperties.get("ATTRIB_LDAP_NAME");
        if(ldap.equalsIgnoreCase("member")){
            attribList.add(attributeProperties);
        }
    }
          ReportHandler.getMultipleValues(attribList, multipleValuesSids, "OBJECT_GUID",null);
          ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
  }
  return list;
}

  /**
   * Single-input version of the reqParams overload: the same report-id branches apply to one
   * inputId, except that other reports use an exact INPUT_ID match instead of a value list.
   */
  public static ESQueryBuilder getReportFilterQueryBuilders(Long generationId, Integer reportId, Long inputId){

    ESQueryBuilder queryBuilder = null;
    try{
      ArrayList<Long> trusteeIds = new ArrayList<Long>();
      trusteeIds.add(inputId);
      Row reportRow = ReportHandler.getReportDetailsRow(reportId);
      String uniqueCol = "OBJECT_GUID";
      if (reportId == 803) {
        uniqueCol = "PATH";
      }
      
      if(reportId == 803 || reportId == 952 || reportId == 953 || reportId == 302) {
        ArrayList<String> resultList = ReportResultUtil.getResultantList((String)reportRow.get("RESULT_TABLE_NAME"),uniqueCol, trusteeIds);
        String[] results = resultList.toArray(new String[resultList.size()]);
        queryBuilder = new ESQueryBuilder(uniqueCol,results,Integer.valueOf(8));
      }else if(reportId == 954 || reportId == 958){
        queryBuilder = getReportFilterQueryBuilders(generationId, reportId, trusteeIds);
      }else{
          queryBuilder = new ESQueryBuilder("INPUT_ID", inputId,Integer.valueOf(0));
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return queryBuilder;
  }
  
/**
 * Prepares, without running it, a grouped search over the primary value and primary unique fields
 * (one field when both are the same), filtered by permission type, generation (except for
 * security), the input's report filter and the optional query, and sorted ascending by primary
 * value. The retriever-based getPrimaryColumValues reads its buckets. Exceptions reach the caller.
 */
public static ESSearchRetriever getPrimaryColumRetriever(Integer reportId,String indexPattern,Long generationId,String permissionType,Long inputId,ESQueryBuilder queryBuilder,JSONObject primaryColumn,boolean primaryColumnSortOrder)throws Exception{
  String primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn").getString("FIELD_NAME");
  String primValueCol = primaryColumn.getJSONObject("primaryValueColumn").getString("FIELD_NAME");
  List<String> groupByCols = new ArrayList<String>();
  groupByCols.add(primValueCol);
  if(!primUniqueCol.equalsIgnoreCase(primValueCol)) {
    groupByCols.add(primUniqueCol);
  }
  ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexPattern);
  ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0));
  if(!permissionType.equalsIgnoreCase("security")){
    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("GENERATION_ID",generationId,Integer.valueOf(0)),"AND");
  }
  ESQueryBuilder reportFilterQueryBuilder = getReportFilterQueryBuilders(generationId, reportId, inputId);
  if(reportFilterQueryBuilder != null){
    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, reportFilterQueryBuilder, "AND");
  }
  if(queryBuilder != null){
    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
  }
  esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
  esSearchRetriever.addSortField(primValueCol, true);
  esSearchRetriever.setGroupByColumns(groupByCols);
  esSearchRetriever.setGroupBySelectColumns(groupByCols);
  return esSearchRetriever;
  
}

/**
 * Runs the grouped search and reads each bucket's COLUMN_VALUES and COUNT: new primary ids are
 * appended with their value, and each bucket sets the ACE count for its id, so a repeated id keeps
 * the last bucket's count. Errors are printed and leave the collections with what was read.
 */
public static void getPrimaryColumValues(ESSearchRetriever esSearchRetriever,JSONObject primaryColumn,ArrayList primaryColumns,Hashtable primaryColumnValues,Hashtable primColVsACESCount){
  try{
    String primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn").getString("FIELD_NAME");
        String primValueCol = primaryColumn.getJSONObject("primaryValueColumn").getString("FIELD_NAME");
    ArrayList<Map<String,Object>> resultList = esSearchRetriever.searchAndRetrieveGroupByResult();
    Map<String,Object> bucket = new HashMap();
    for(int i=0;i<resultList.size();i++){
      bucket =  resultList.get(i);
      Map<String,Object> primaryColValues = (Map)bucket.get("COLUMN_VALUES");
      Long aceCount = (Long)bucket.get("COUNT");
      String primCol = (String) primaryColValues.get(primUniqueCol);
      String primColVal = (String) primaryColValues.get(primValueCol);
      if(!primaryColumns.contains(primCol)){
        primaryColumns.add(primCol);
        primaryColumnValues.put(primCol, primColVal);
      }
      primColVsACESCount.put(primCol, aceCount.intValue());
    }
  }catch(Exception e){
    e.printStackTrace();
  }
}

/**
 * Builds, without running it, the SQL for object rows of given primary ids: non-PERMISSION/OWNER
 * columns plus both primary columns, from the base table joined to their tables on the table key
 * (SEARCH_ID for 6052), filtered to uniqueColList and the column search, and sorted by the given
 * attribute. On an error the query built up to that point, or null, is returned.
 */
public static SelectQuery getSubReportQuery(Row reportRow,JSONObject primaryColumn,ArrayList<String> uniqueColList,ArrayList attributeList,JSONObject reqParams,Properties sortAttributeProp, Boolean sortingOrder){
  SelectQuery query = null;
try{
  JSONObject primUniqueColJSON = primaryColumn.getJSONObject("primaryUniqueColumn");
                        JSONObject primValueColJSON = primaryColumn.getJSONObject("primaryValueColumn");
  int reportId = ((Integer)reportRow.get("REPORT_ID")).intValue();
  String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
  String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
  ArrayList tableNames = new ArrayList();
  tableNames.add(baseTableName);
  boolean isRelationTypeExists = false;
  ArrayList columnList = new ArrayList();
  for(int i=0;i< attributeList.size();i++){
    Properties attributeProp = (Properties) attributeList.get(i);
    String tableName = (String) attributeProp.get("TABLE_NAME");
    String ldapName  = (String) attributeProp.get("ATTRIB_LDAP_NAME");
    Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
    if(relationalType.equals(new Integer(1))){
      isRelationTypeExists = true;
    }
    String columnName = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
    Column column = Column.getColumn(tableName, columnName);
    if(!ldapName.equalsIgnoreCase("PERMISSION") && !ldapName.equalsIgnoreCase("OWNER")){

      columnList.add(column);
      if(!tableNames.contains(tableName)){
        tableNames.add(tableName);
      }
    }
  }
  
  Column primUniqueCol = Column.getColumn(primUniqueColJSON.getString("TABLE_NAME"), primUniqueColJSON.getString("ATTRIB_COLUMN_NAME"));
  Column primValueCol = Column.getColumn(primValueColJSON.getString("TABLE_NAME"), primValueColJSON.getString("ATTRIB_COLUMN_NAME"));
  if(!columnList.contains(primUniqueCol)){
    columnList.add(primUniqueCol);
  }
  if(!columnList.contains(primValueCol)){
    columnList.add(primValueCol);
  }
  // uniqueColList becomes a value list matched against the primary unique column, so only the
  // given primary ids are returned.
  Criteria crit = new Criteria(Column.getColumn(baseTableName, primUniqueColJSON.getString("ATTRIB_COLUMN_NAME")), uniqueColList.toArray(),8);
  Criteria colSearchCrit = ReportResultUtil.getColumnSearchCriteria(attributeList, reqParams, tableNames);
  
  if(colSearchCrit != null){
    crit = crit.and(colSearchCrit);
  }
  
  String tableKey = TABLE_KEY;
  
  if(reportId == 6052){
    tableKey = "SEARCH_ID";
  }
    Table baseTable = Table.getTable(baseTableName);
    query = new SelectQueryImpl(baseTable);
    query.addSelectColumns(columnList);
    tableNames.remove(baseTableName);
    for(int i = 0;i < tableNames.size();i++){
      String table = (String)tableNames.get(i);
      Join join = new Join(baseTable,Table.getTable(table),new String[]{tableKey},new String[]{tableKey}, 1);
      query.addJoin(join);
    }
    query.setCriteria(crit);
    SortColumn sortcolumn = new SortColumn(Column.getColumn((String) sortAttributeProp.get("TABLE_NAME"),
                              (String) sortAttributeProp.get("ATTRIB_COLUMN_NAME")), sortingOrder);
                      query.addSortColumn(sortcolumn);

}catch(Exception e){
  e.printStackTrace();
}
return query;

}

/**
 * Prepares a search for documents of one permission type whose primary unique field is among
 * uniqueColList, ANDed with the optional exclude filters such as those from
 * getExcludeFiltersQueryBuilder, and sorted by primary value. No range is set; the caller runs it.
 */
public static ESSearchRetriever getPermissionDetails(String indexPattern,String permissionType,JSONObject primaryColumn,ArrayList<String> uniqueColList,boolean sortOrder,ESQueryBuilder excludeFiltersQueryBuilder)throws Exception{

  JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
                      JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
                       String primUniqueFieldName = primUniqueCol.getString("FIELD_NAME");
                      String primValueFieldName = primValueCol.getString("FIELD_NAME");
                      ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexPattern);
                      ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0));
                      String[] uniqueCols = new String[uniqueColList.size()];
                      uniqueColList.toArray(uniqueCols);
                      resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder(primUniqueFieldName, uniqueCols,Integer.valueOf(8)),"AND");
                      if(excludeFiltersQueryBuilder != null){
                        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,excludeFiltersQueryBuilder,"AND");
                      }
                      esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
                      esSearchRetriever.addSortField(primValueFieldName, sortOrder);
                  
                      return esSearchRetriever;
}

/**
 * Prepares a search with the same filters as getPrimaryColumRetriever plus a match on
 * primUniqueCol, sorted by sortFieldName. An empty uniqueColList throws IndexOutOfBoundsException
 * at get(0), which reaches the caller.
 */
public static ESSearchRetriever getSubReportESRetriever(Integer reportId,String indexPattern,Long generationId,String permissionType,Long inputId,String primUniqueCol,ArrayList uniqueColList,ESQueryBuilder queryBuilder,String sortFieldName,boolean sortOrder)throws Exception{
  ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexPattern);
  ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0));
  if(!permissionType.equalsIgnoreCase("security")){
    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("GENERATION_ID",generationId,Integer.valueOf(0)),"AND");
  }
  ESQueryBuilder reportFilterQueryBuilder = getReportFilterQueryBuilders(generationId, reportId, inputId);
  if(reportFilterQueryBuilder != null){
    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, reportFilterQueryBuilder, "AND");
  }
  if(queryBuilder != null){
    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
  }
  // Several ids use a value-list term; exactly one id uses an exact match.
  if(uniqueColList.size()>1) {
    String[] uniqueCols = new String[uniqueColList.size()];
    uniqueColList.toArray(uniqueCols);
    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder(primUniqueCol, uniqueCols,Integer.valueOf(8)),"AND");
  }else {
    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder(primUniqueCol, (String)uniqueColList.get(0),Integer.valueOf(0)),"AND");
  }
  esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
  esSearchRetriever.addSortField(sortFieldName, sortOrder);
  return esSearchRetriever;
}

/**
 * Counts documents of one permission type whose keyColumn value is in guidList, ANDed with the
 * generation (unless it is 0) and the optional query. Returns 0 on error.
 */
public static Long getResultCount(String[] indices, Long generationId, String permissionType,ESQueryBuilder queryBuilder,ArrayList guidList,String keyColumn){

  Long count = 0L;
  try{
    ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices);
    ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0));
    if(!generationId.equals(0L)){
      resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("GENERATION_ID",generationId,Integer.valueOf(0)),"AND");
    }
    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder(keyColumn, guidList.toArray(),Integer.valueOf(8)),"AND");
    if(queryBuilder != null){
      resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
    }
    esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
    count = esSearchRetriever.getResultCount();

  }catch(Exception e){
    e.printStackTrace();
  }

  return count;
}

/**
 * Builds the folder-permission list for one object GUID from the ntfspermissions indices. The
 * GUID, the hierarchy GUIDs from LinkedAttributesUtil and the domain's Everyone GUID form the
 * OBJECT_GUID filter; the column search applies with INPUT_DN searched as PATH; the requested or
 * latest generation is used. The result Properties hold totalCount and generatedTime, plus list,
 * keyVsHierarchyValue and scrollProps when there are hits. Export mode ignores paging: startIndex
 * stays -1 and range 0.
 */
public static Properties getFolderReportResult(String guid,String domainName, Long loginId, AdventNetResourceBundle rb,JSONObject tablePropObj,boolean isExport){
  Properties resultProp = new Properties();
  try{
    int startIndex = -1;
    int range =0;
    Boolean ascending= true;
    String sortColumnName = "INPUT_DN";
    JSONObject searchObj = new JSONObject();
    JSONObject scrollProps = new JSONObject();
    JSONObject pageNavigation =new JSONObject();
    Long generationId=-1L;
    String permissionType = "folder";
    HashSet<String> indicesList = ESUtil.getExistingIndices("ntfspermissions");
    // With no matching index, only an empty list is returned.
    if(indicesList == null || indicesList.isEmpty()){
      pageNavigation.put("totalCount", 0);
      resultProp.put("list", new ArrayList());
      return resultProp;
    }
    if(tablePropObj.has("generationId")){
    // A client-supplied generationId is read as an Integer and widened to long; otherwise the
    // latest generation of the folder-permission report for the domain is used.
    generationId = (long)(Integer)tablePropObj.get("generationId");
    }else {
    generationId = ReportHandler.getRecentlyGeneratedId(ReportsUtil.PERMISSION_FOR_FOLDER_REPORT_ID,loginId,domainName,ReportHandler.ADEXPLORER_OBJECT_GENERATION,1L);
    }
    // A null or -1 generation returns only an empty list.
    if(generationId == null || generationId == -1){
        resultProp.put("list", new ArrayList());
    return resultProp;
      }
    // A PATH sort keeps the default INPUT_DN column.
    if(tablePropObj.has("columnName") && !tablePropObj.get("columnName").toString().equals("PATH")){
    sortColumnName = tablePropObj.get("columnName").toString();
    }
    if(tablePropObj.has("ascending")){
      ascending = (Boolean)tablePropObj.get("ascending");
      }
    if(tablePropObj.has("searchProp")){
      searchObj = (JSONObject)tablePropObj.get("searchProp");
    }
    if(tablePropObj.has("pageNavigateData") && !isExport){
      pageNavigation = (JSONObject)tablePropObj.get("pageNavigateData");
      startIndex = Integer.valueOf(pageNavigation.getInt("startIndex"));
      range =  Integer.valueOf(pageNavigation.getInt("range"));
    }
    String[] indices = indicesList.toArray(new String[indicesList.size()]);
    
    // Column props are collected from every key of the view attribute table, and
    // skipFSMAttribLists is then applied to the combined list.
    Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("fileServerPermission");
    ArrayList colList = new ArrayList();
    Enumeration e = hash.keys();
    while(e.hasMoreElements()){
      Integer key = (Integer)e.nextElement();
      colList.addAll((ArrayList)hash.get(key));
    }
    ReportAttributeHandler.skipFSMAttribLists(colList);
    Properties sortAttributeProp = ReportAttributesUtil.getAttributeProp(sortColumnName, colList);
    String sortFieldName = (String) sortAttributeProp.get("FIELD_NAME");
    Properties colReplaceProp = new Properties();
    colReplaceProp.put("INPUT_DN", "PATH");
    Long uvhId = ObjectUVHCache.getInstance().getUniqueId(guid);
    ArrayList guidList = new ArrayList();
    guidList.add(guid);
    Hashtable<String,ArrayList<ArrayList<String>>> guidVsAccessHierarchyMap = new Hashtable<String,ArrayList<ArrayList<String>>> ();
    LinkedAttributesUtil.getAccessHierarchyValues(uvhId, guidVsAccessHierarchyMap, guidList);
    // The well-known Everyone SID S-1-1-0 is added, with a bundle label as its single-level
    // hierarchy, so permissions granted to everyone also show.
    String everyOneGuid = SidTableUtil.getGUIDFromSID("S-1-1-0",domainName);
    if(everyOneGuid != null) {
      guidList.add(everyOneGuid);
      ArrayList innerlist = new ArrayList();
      innerlist.add(rb.getString("admp.workflow.assigningrule.everyone"));
      ArrayList list = new ArrayList();
      list.add(innerlist);
      guidVsAccessHierarchyMap.put(everyOneGuid, list);
    }
    ESQueryBuilder colSearchQueryBuilder = getColumnSearchQueryBuilders(colList, searchObj, new JSONObject(), "AND",colReplaceProp);
      // The count uses the same OBJECT_GUID list and column search as the page query below, so
      // totalCount matches the rows that can be paged.
      Long count = getResultCount(indices, generationId, permissionType, colSearchQueryBuilder,guidList,"OBJECT_GUID");
        resultProp.put("totalCount",count);
      // generatedTime is the generation's CREATION_TIME, taken as milliseconds and formatted in
      // the user's date format.
      Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
        Long time =(Long) row.get("CREATION_TIME");
        resultProp.put("generatedTime", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));
       if(count == null || count == 0){

       }else{ 
          ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices,true);
        ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID",generationId,Integer.valueOf(0));
        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("OBJECT_GUID", guidList.toArray(),Integer.valueOf(8)),"AND");
        if(colSearchQueryBuilder != null){
          resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, colSearchQueryBuilder, "AND");
        }
        // Client scroll state is reused when sent, and the total count is stored into it before
        // the search.
        if(tablePropObj.has("scrollProps")){
          scrollProps = (JSONObject) tablePropObj.get("scrollProps");
        }
        scrollProps.put("count", count.intValue());
        esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
        esSearchRetriever.setRange(startIndex, range);
        esSearchRetriever.addSortField(sortFieldName, ascending);
        esSearchRetriever.setSearchAfterObjs(scrollProps);
        ArrayList<Map<String,Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
        scrollProps =  esSearchRetriever.getSearchAfter();
        resultProp.put("list",resultList);
            resultProp.put("keyVsHierarchyValue", guidVsAccessHierarchyMap);
        resultProp.put("scrollProps",scrollProps);
       }
    }catch(Exception e){
      e.printStackTrace();
    }
  return resultProp;
}

/**
 * Security-ACL counterpart of getFolderReportResult. It reads the domain's securityacls index,
 * filters TRUSTEE_OBJECT_GUID by the object's GUID, its hierarchy GUIDs and Everyone, and adds no
 * GENERATION_ID term, so ACEs from every generation in the index count; the generation id is used
 * only for generatedTime. Permission fields in each hit are translated in place through
 * getUICustomizedValues. Export mode skips both paging and search-after state.
 */
public static Properties getSecurityACLsReportResult(String guid,String domainName, Long loginId, AdventNetResourceBundle rb,JSONObject tablePropObj,boolean isExport){
  Properties resultProp = new Properties();
  try{
    int startIndex = -1;
    int range =0;
    Boolean ascending= true;
    String sortColumnName = "NAME";
    JSONObject searchObj = new JSONObject();
    JSONObject pageNavigation =new JSONObject();
    JSONObject scrollProps = new JSONObject();
    Long generationId=-1L;
    String permissionType = "security";
    String indexName = ESUtil.getIndexName("securityacls",domainName);
    boolean isIndexExists = ESHandler.isIndexExists(new String[]{indexName});
    // Without the domain's index, only an empty list is returned.
    if(!isIndexExists){
      pageNavigation.put("totalCount", 0);
      resultProp.put("list", new ArrayList());
      return resultProp;
    }
    if(tablePropObj.has("generationId")){
    generationId = (long)(Integer)tablePropObj.get("generationId");
    }else {
    generationId = ReportHandler.getRecentlyGeneratedId(ReportsUtil.AD_OBJECTS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID,loginId,domainName,ReportHandler.ADEXPLORER_OBJECT_GENERATION,1L);
    }
    if(generationId == null || generationId == -1){
        resultProp.put("list", new ArrayList());
    return resultProp;
      }
    
    if(tablePropObj.has("columnName")){
    sortColumnName = tablePropObj.get("columnName").toString();
    }
    if(tablePropObj.has("ascending")){
      ascending = (Boolean)tablePropObj.get("ascending");
      }
    if(tablePropObj.has("searchProp")){
      searchObj = (JSONObject)tablePropObj.get("searchProp");
    }
    if(tablePropObj.has("pageNavigateData") && !isExport){
      pageNavigation = (JSONObject)tablePropObj.get("pageNavigateData");
      startIndex = Integer.valueOf(pageNavigation.getInt("startIndex"));
      range =  Integer.valueOf(pageNavigation.getInt("range"));
    }
    String[] indices = {indexName};
    
    Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("securityacls");
    System.out.println("colList :: "+hash);
    ArrayList colList = new ArrayList();
    Enumeration e = hash.keys();
    while(e.hasMoreElements()){
      Integer key = (Integer)e.nextElement();
      colList.addAll((ArrayList)hash.get(key));
    }
    ReportAttributeHandler.skipFSMAttribLists(colList);
    Properties sortAttributeProp = ReportAttributesUtil.getAttributeProp(sortColumnName, colList);
    String sortFieldName = (String) sortAttributeProp.get("FIELD_NAME");
    Long uvhId = ObjectUVHCache.getInstance().getUniqueId(guid);

    ArrayList guidList = new ArrayList();
    guidList.add(guid);
    Hashtable<String,ArrayList<ArrayList<String>>> guidVsAccessHierarchyMap = new Hashtable<String,ArrayList<ArrayList<String>>> ();
    LinkedAttributesUtil.getAccessHierarchyValues(uvhId, guidVsAccessHierarchyMap, guidList);
    String everyOneGuid = SidTableUtil.getGUIDFromSID("S-1-1-0",domainName);
    if(everyOneGuid != null) {
      guidList.add(everyOneGuid);
      ArrayList innerlist = new ArrayList();
      innerlist.add(rb.getString("admp.workflow.assigningrule.everyone"));
      ArrayList list = new ArrayList();
      list.add(innerlist);
      guidVsAccessHierarchyMap.put(everyOneGuid, list);
    }
    ESQueryBuilder colSearchQueryBuilder = getColumnSearchQueryBuilders(colList, searchObj, new JSONObject(), "AND",null);
      // Generation 0 disables the GENERATION_ID term in the count.
      Long count = getResultCount(indices, 0L, permissionType, colSearchQueryBuilder,guidList,"TRUSTEE_OBJECT_GUID");
      resultProp.put("totalCount",count);
       if(count == null || count == 0){

       }else{ 
          ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices,true);
        ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0));
        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("TRUSTEE_OBJECT_GUID", guidList.toArray(),Integer.valueOf(8)),"AND");
        if(colSearchQueryBuilder != null){
          resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, colSearchQueryBuilder, "AND");
        }
        esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
        esSearchRetriever.setRange(startIndex, range);
        esSearchRetriever.addSortField(sortFieldName, ascending);
        // Search-after state is read and written only outside export, where the full result is
        // fetched in one call.
        if(!isExport) {
          if(tablePropObj.has("scrollProps")){
            scrollProps = (JSONObject) tablePropObj.get("scrollProps");
          }
          scrollProps.put("count", count.intValue());
          esSearchRetriever.setSearchAfterObjs(scrollProps);
        }
        ArrayList<Map<String,Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
        if(!isExport) {
          scrollProps =  esSearchRetriever.getSearchAfter();
        }
        for(int i=0;i<resultList.size();i++){
          Map<String,Object > result = resultList.get(i);
          // Translated values replace the raw keys in the same hit maps that are returned under
          // list.
          for(String fieldName :result.keySet()){
                      if(Arrays.asList(I18N_COLS_FOR_PERMISSION).contains(fieldName)){
                          result.put(fieldName, getUICustomizedValues(fieldName,result.get(fieldName), rb));
                      }
                  }
        }
        resultProp.put("list",resultList);
        resultProp.put("keyVsHierarchyValue", guidVsAccessHierarchyMap);
       }
       // generatedTime and scrollProps are set even when there are no hits.
       Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
       Long time =(Long) row.get("CREATION_TIME");
       resultProp.put("generatedTime", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));
       resultProp.put("scrollProps",scrollProps);
    }catch(Exception e){
      e.printStackTrace();
    }
    
  return resultProp;
}

/**
 * Loads SQL-only attribute values for a list of index hits. Each hit's primaryColName value is
 * treated as a GUID and mapped to its cached unique id, and one query over the report's base table
 * and attribute tables returns the columns for those ids. The result maps each row's OBJECT_GUID
 * to a map of column name to value; hits without a cached id are skipped.
 */
public static HashMap<String,HashMap<String,Object>> getOtherAttribValues(Integer reportId,ArrayList<Map<String,Object>> esResultList,String primaryColName,ArrayList attributeList){
  HashMap<String, HashMap<String, Object>> result = new  HashMap<String, HashMap<String,Object>>();
  Connection connection = null;
  DataSet dataSet = null;
  try{
    String tableKey = "UNIQUE_ID";
    ArrayList<Long> uniqueIdList = new ArrayList<Long>();
    for(int j = 0; j<esResultList.size(); j++){
      Map<String,Object> resultMap = esResultList.get(j);
      // A hit lacking primaryColName throws NullPointerException here, and the method returns an
      // empty map.
      String guid = resultMap.get(primaryColName).toString();
      Long uvhId = ObjectUVHCache.getInstance().getUniqueId(guid);
      if(uvhId != null){
        uniqueIdList.add(uvhId);
      }
    }
    
    Row reportRow = ReportHandler.getReportDetailsRow(reportId);
    String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
    ArrayList columnList = new ArrayList();
    ArrayList tableNames = new ArrayList();
    tableNames.add(baseTableName);
    for(int i=0;i< attributeList.size();i++){
      Properties attributeProp = (Properties) attributeList.get(i);
      String tableName = (String) attributeProp.get("TABLE_NAME");
      String ldapName  = (String) attributeProp.get("ATTRIB_LDAP_NAME");
      Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
      Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
      String columnName = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
      if(!relationalType.equals(new Integer(1)) && attributeProp.get("FIELD_NAME") == null){
        Column column = Column.getColumn(tableName, columnName);
        if(columnName.equalsIgnoreCase("OBJECT_GUID") && ((Boolean)ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(CommonUtil.ADMIN_LOGIN_ID, "Reports").getOrDefault("IS_GUID_LOWER_CASE_IN_UI",false))){
          Column lowerCaseGuidCol = Column.createFunction("LOWER", new Object[]{column});
          lowerCaseGuidCol.setDataType("CHAR");
          lowerCaseGuidCol.setColumnAlias("OBJECT_GUID");
          column = lowerCaseGuidCol;
        }
        columnList.add(column);
        if(!tableNames.contains(tableName)){
          tableNames.add(tableName);
        }
      }
    }

    SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
    for(int i=0;i< tableNames.size();i++){
      String tableName = (String) tableNames.get(i);
      if(!tableName.equalsIgnoreCase(baseTableName)){
        sq.addJoin(new Join(Table.getTable(baseTableName),Table.getTable(tableName),new String[] {tableKey},new String[] {tableKey},1));
      }
    }
    Column keyColumn = Column.getColumn(baseTableName,tableKey);
    if(!columnList.contains(keyColumn)){
      columnList.add(keyColumn);
    }
    Column keyColumn1 = Column.getColumn(baseTableName,"OBJECT_GUID");
    if(!columnList.contains(keyColumn1)){
      columnList.add(keyColumn1);
    }
    
    sq.addSelectColumns(columnList);
    Criteria criteria = new Criteria(Column.getColumn(baseTableName, tableKey),uniqueIdList.toArray(),8);
    sq.setCriteria(criteria);
    
    RelationalAPI relationalAPI = RelationalAPI.getInstance();
    connection = relationalAPI.getConnection();
    dataSet = relationalAPI.executeQuery(sq,connection);
    
    while(dataSet.next()){
      String guid = (String)dataSet.getValue("OBJECT_GUID");
      HashMap<String, Object> resultData = new HashMap<String, Object>();
      for(int i=0;i< attributeList.size();i++){
        Properties attributeProp = (Properties) attributeList.get(i);
        Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
        String columnName = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
        if(!relationalType.equals(new Integer(1)) && attributeProp.get("FIELD_NAME") == null){
              // Values are keyed by column name here, not by attribute id as in the JSON paths.
              resultData.put(columnName, dataSet.getValue(columnName));
        }
      }
      result.put(guid, resultData);
    }

  }catch(Exception e){
    e.printStackTrace();
  }finally{
    DBUtil.closeDataSetAndConnection(dataSet, connection);
  }
  return result;
}

  /**
   * Builds a security-risk report page from the index. The risk listener supplies the base query
   * and the column list adjusted for the view, and the column search is ANDed on. In table view
   * the count is the number of distinct primary ids, otherwise the number of hits. When riskId is
   * given and the per-id count differs from riskyObjects, the stored risk result is recalculated
   * and saved, and riskyObjects and riskPercentage are returned. A page is then fetched through
   * the index-based getResultRows with both scroll and after-key state.
   */
  public static JSONObject getSecurityRiskReportGroupResultRows(Long loginId, Integer reportId, Long generationId,
                                                                JSONObject reqParams, HttpServletRequest request){
        
      JSONObject resultTable = new JSONObject();
      try{


          String objectClass = null;
          Integer objectId = (Integer)reqParams.get("tabId");
          if(objectId!=null) {
            ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
            objectClass = objClass.getObjectClass();
          }

          boolean isTableView = false;
          Long viewId = Long.parseLong(reqParams.get("viewId").toString());
          JSONObject primaryColumn = getPrimaryViewColumn(reportId,viewId,objectId);
                JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
                JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
                JSONArray primColArray =  new JSONArray();
                primColArray.put(primUniqueCol);
                primColArray.put(primValueCol);
          String viewType = (String) primaryColumn.get("viewType");
          if(viewType.equalsIgnoreCase("table_view")){
            isTableView = true;
          }
          String RESULT_TABLE_KEY = "UNIQUE_ID";
          resultTable.put("uniqueColumn",RESULT_TABLE_KEY);
          JSONArray attributeList = reqParams.getJSONArray("columns");
          JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");
        boolean isRelationTypeExists = false;

        String domainName = "";
        // Only the first domain of the generation is handed to the listener.
        ArrayList domainList = ListenerUtil.getDomainList(generationId);
        if(domainList.size()>0){
          domainName = (String)domainList.get(0);
        }
        
        for(int i=0;i< attributeList.length();i++){
          JSONObject attributeProp = (JSONObject) attributeList.get(i);
          Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
          if(relationalType.equals(new Integer(1))){
            isRelationTypeExists = true;
          }
        }
        String indexPattern = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
           
              Integer count = 0;
            
              SecurityRiskIndicatorListener listener = ReportClientUtil.getSecurityRiskReportListener(reportId, loginId);
              JSONArray updatedAttrList = listener.getUpdatedAttrList(attributeList, isTableView);
              reqParams.put("columns",updatedAttrList);
              listener.setDomainName(domainName);
              HttpSession session = request.getSession();
	      // getSession() creates a session when none exists, in which case the listener gets a
	      // null auth object.
	      ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
	      listener.authObject = authObject;

              ESQueryBuilder queryBuilder = listener.getRiskReportQueryBuilder(reportId,indexPattern,false);
              ESQueryBuilder colSearchQueryBuilder = getColumnSearchQueryBuilders(attributeList, reqParams);
              if(colSearchQueryBuilder != null){
                // The listener may return a builder with no inner query; then the column search is
                // used alone instead of being combined.
                if(queryBuilder.getQueryBuilder() != null) {
                    queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colSearchQueryBuilder, "AND");
                }else {
                  queryBuilder = colSearchQueryBuilder;
                }
              }
              String[] indices = {indexPattern};
              ESHandler.isIndexExists(new String[]{indexPattern});
              // A missing index returns count 0 before any count query runs.
              if(!ESHandler.isIndexExists(new String[]{indexPattern})){
                resultTable.put("count",0L);
                return resultTable;
              }
          
              // The per-id count is taken first because the risk update below compares it with
              // riskyObjects.
              count = getTableViewResultCount(indices, queryBuilder,primUniqueCol);

              if(reqParams.has("riskId")) {
                  Integer riskId = (Integer) reqParams.get("riskId");
                  Integer riskyObjects = (Integer) reqParams.get("riskyObjects");
                  Integer totalObjects = (Integer) reqParams.get("totalObjects");
                  if(!count.equals(riskyObjects)){
                    RiskReport riskReport = RiskReportUtil.getRiskReport(riskId.longValue(), domainName, loginId);
                    riskReport.setTotalObjects(totalObjects.longValue());
                    riskReport.setRiskyObjects(count.longValue());
                    riskReport.setGenerationId(generationId);
                    riskReport.setPercentage(RiskReportUtil.calculatePercentageAndRiskLevel(riskReport));
                    RiskReportUtil.updateRiskResults(riskReport, new HashSet<>(Arrays.asList(loginId)));
                    resultTable.put("riskyObjects", count);
                    Float riskPercentage = riskReport.getPercentage();
                    // Percentages strictly between 0 and 1 are shown as "< 1"; others are rounded
                    // to whole numbers, so 37.6 becomes "38".
                    if(riskPercentage > 0 && riskPercentage < 1){
                        resultTable.put("riskPercentage", "< 1");
                    }else{
                        resultTable.put("riskPercentage",String.format("%.0f", riskPercentage));
                    }
                  }

              }
              // For group view the returned count is replaced by the plain hit count after the
              // risk update, which used the per-id count.
              if(!isTableView){
                  count = getGroupViewResultCount(indices, queryBuilder);
              }
              resultTable.put("count",count);

              if(count == null || count == 0){

              }else{

                  ArrayList<Integer> excludeAttribForSort = new ArrayList<Integer>();
                  excludeAttribForSort.add(primUniqueCol.getInt("ATTRIB_ID"));
        
                  Integer sortAttributeId = reqParams.optInt("sortAttribId",-1);
                  if(sortAttributeId.equals(new Integer(-1))){

                      sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList,excludeAttribForSort);

                  }
                  JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);

                  if(sortAttributeProp == null){
                      sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList,excludeAttribForSort);
                      sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                  }
        
                  // A null sort prop is allowed here; getResultRows then sorts by primary value.
                  if(sortAttributeProp != null && !sortAttributeProp.has("FIELD_NAME")){
                      sortAttributeProp = new JSONObject(primValueCol.toString());
                  }
                  reqParams.put("sortAttribId",sortAttributeId);
                  JSONObject multipleValuesSids = new JSONObject();
                  JSONObject result = new JSONObject();
                  JSONObject scrollProps = new JSONObject();
                  JSONObject afterKeyProps = new JSONObject();

                  if(reqParams.has("scrollProps")){
                      scrollProps = reqParams.getJSONObject("scrollProps");
                  }
                  if(reqParams.has("afterKeyProps")){
                    afterKeyProps = reqParams.getJSONObject("afterKeyProps");
                  }
                  scrollProps.put("count", count.intValue());
                  // updatedAttrList, the listener's column list, drives the page fetch and
                  // formatting.
                  result = getResultRows(indices,isTableView,generationId, objectClass, queryBuilder, updatedAttrList,sortAttributeProp, reqParams.getBoolean("sortingOrder"), (Integer)pageNavigateData.get("startIndex"), (Integer)pageNavigateData.get("range"), multipleValuesSids, isRelationTypeExists, RESULT_TABLE_KEY, reportId,loginId,primaryColumn,reqParams.getBoolean("primaryColumnSortOrder"),scrollProps,afterKeyProps);

                  JSONObject resultRowMap = (result.has("resultRowMap"))?result.getJSONObject("resultRowMap"):new JSONObject();

                  resultTable.put("resultRows",resultRowMap);
                  resultTable.put("primaryColumnList",(result.has("primaryColumnList"))?result.getJSONArray("primaryColumnList"):new JSONArray());
                  resultTable.put("primaryColumnValues",(result.has("primaryColumnValues"))?result.getJSONObject("primaryColumnValues"):new JSONObject());
                  resultTable.put("multipleValuesSids",multipleValuesSids);
                  if(result.has("primColIdVsIcn") && !result.getJSONObject("primColIdVsIcn").isEmpty()) {
                    resultTable.put("primColIdVsIcn", result.getJSONObject("primColIdVsIcn"));
                  }
                  resultTable.put("scrollProps", (result.has("scrollProps"))?result.getJSONObject("scrollProps"):new JSONObject());
                  resultTable.put("afterKeyProps", (result.has("afterKeyProps"))?result.getJSONObject("afterKeyProps"):new JSONObject());
              }
      } catch(Exception e){
          e.printStackTrace();
      }
          return resultTable;
      }


    /**
     * Fetches one page for the risk report from a prepared query. Table view groups hits through
     * an aggregation on the primary unique field (plus a trustee or SECURITY_PRINCIPAL sort field)
     * with after-key paging, selecting only visible, click-link and icon fields, and keeps one row
     * per primary id. Other views fetch plain hits with search-after paging and group them like
     * getGroupResultRows. Icons come from OBJECT_CLASS for
     * RiskAssessmentConstants.BROKEN_INHERITANCE_RISK_REPORT_ID and from TRUSTEE_OBJECT_TYPE for
     * other reports.
     */
    public static JSONObject getResultRows(String[] indices, Boolean isTableView, Long generationId, String permissionType,ESQueryBuilder queryBuilder,
                                         JSONArray attributeList, JSONObject sortAttributeProp, boolean ascending, int startIndex, int numOfObjects,
                                         JSONObject multipleValuesSids, boolean isRelationTypeExists, String tableKey,Integer reportId,Long loginId,JSONObject primaryColumn,
                                         Boolean primaryColumnSortOrder,JSONObject scrollProps,JSONObject afterKeyProps)throws JSONException{

        JSONObject resultJSON = new JSONObject();
        JSONObject resultRowMap = new JSONObject();
        JSONArray primColList = new JSONArray();
        JSONObject primColIdVsValue = new JSONObject();
        JSONObject primColIdVsIcn = new JSONObject();
        Integer count=0;


        try{
            JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
            JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
            String primUniqueFieldName = primUniqueCol.getString("FIELD_NAME");
            String primValueFieldName = primValueCol.getString("FIELD_NAME");
            String sortFieldName = "";
            if(sortAttributeProp != null){
              sortFieldName = (String) sortAttributeProp.get("FIELD_NAME");
            }
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            String onClickText = (String) reportRow.get("ONCLICK_TEXT");
            JSONObject onClickTextJSON = ReportResultUtil.getOnClickTextAttribsJSON(onClickText);
            JSONArray onClickTextAttribJSON = onClickTextJSON.optJSONArray("onClickJSON");

            ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices,true);
            esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
            esSearchRetriever.setRange(startIndex, numOfObjects);
            // An explicit sort field wins; without one, hits sort by primary value in
            // primaryColumnSortOrder.
            if(!sortFieldName.equalsIgnoreCase("")) {
              esSearchRetriever.addSortField(sortFieldName,ascending);
            }else {
              esSearchRetriever.addSortField(primValueFieldName, primaryColumnSortOrder);
            }

          List<String> groupByCols = new ArrayList<String>();
          List<String> groupBySelectColumns = new ArrayList<String>();
          
          // Grouping starts with the primary unique field, and the select list also gains every
          // non-relational index field so each bucket carries what fillResult reads.
          groupByCols.add(primUniqueFieldName);
          groupBySelectColumns.addAll(groupByCols);
          
          for(int i=0;i< attributeList.length();i++){
            JSONObject attributeProperties = (JSONObject) attributeList.get(i);
            Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
            if(!attributeProperties.has("ATTRIB_LDAP_NAME") || relationalType != 1){
                String fieldName = null;
                if(attributeProperties.has("FIELD_NAME")){
                  fieldName = (String)attributeProperties.get("FIELD_NAME");
                  if(!groupBySelectColumns.contains(fieldName)){
                    groupBySelectColumns.add(fieldName);
                  }
            	}
            }
          }

          // The icon source field is selected too, so the icon lookup below finds it in grouped
          // buckets.
          String primaryColIcon = (reportId.equals(RiskAssessmentConstants.BROKEN_INHERITANCE_RISK_REPORT_ID))?"OBJECT_CLASS":"TRUSTEE_OBJECT_TYPE";
          if(!groupBySelectColumns.contains(primaryColIcon)){
            groupBySelectColumns.add(primaryColIcon);
          }
          fillOnclickParamsAttributes(onClickTextAttribJSON,groupBySelectColumns);
          ArrayList<Map<String,Object>> resultList = null;
          if(isTableView){
            // In table view a sort on a trustee field or SECURITY_PRINCIPAL adds that field as a
            // second grouping key; other sort fields leave the grouping unchanged.
            if(sortFieldName.toLowerCase().startsWith("trustee") || sortFieldName.equalsIgnoreCase("SECURITY_PRINCIPAL")){
              if(!groupByCols.contains(sortFieldName)) {
                groupByCols.add(sortFieldName);
              }
            }
            // The previous page's after-key state goes in, and the new state is returned under
            // afterKeyProps.
            esSearchRetriever.setAggAfterKeyProps(startIndex, numOfObjects, afterKeyProps);
            esSearchRetriever.setGroupByColumns(groupByCols);
            esSearchRetriever.setGroupBySelectColumns(groupBySelectColumns);
            resultList = esSearchRetriever.searchAndRetrieveGroupByResult();
            afterKeyProps = esSearchRetriever.getAggAfterKeyProps();
          }else{
            esSearchRetriever.setSearchAfterObjs(scrollProps);
            resultList = esSearchRetriever.searchAndRetrieveAsList();
            scrollProps =  esSearchRetriever.getSearchAfter();
          }

          AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
          ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
          ArrayList<Integer> onClickUIValueCases = new ArrayList<Integer>();

          ListenerUtil.fillUIValueCases(attributeList,reportId,uIValueCases);
          ListenerUtil.fillUIValueCases(onClickTextAttribJSON,reportId,onClickUIValueCases);
          ArrayList domainList = ListenerUtil.getDomainList(generationId);

          for(int i=0;i<resultList.size();i++) {
            Map<String, Object> resultMap;
            if(isTableView){
              Map<String,Object> resultMapWithCount = resultList.get(i);
              // Grouped results wrap field values under COLUMN_VALUES, while plain hits are the
              // field map itself.
              resultMap = (Map<String, Object>) resultMapWithCount.get("COLUMN_VALUES");
            }else {
              resultMap = resultList.get(i);
            }
            JSONObject result = new JSONObject();
            String primaryColId = (String) resultMap.get(primUniqueFieldName);
            String primaryColValue = (String) resultMap.get(primValueFieldName);
            fillResult(resultMap, result, attributeList, rb, loginId, uIValueCases);
            fillResult(resultMap, result, onClickTextAttribJSON, rb, loginId, onClickUIValueCases);
            ReportResultUtil.fillOnClickProp(onClickTextAttribJSON, result, domainList);

            Object keyVal = resultMap.get(tableKey);
            if (keyVal != null) {
              result.put(tableKey, keyVal);
            }
            if (isRelationTypeExists) {
              multipleValuesSids.put(keyVal.toString(), new JSONObject());
            }
            JSONArray resultRows = null;

            if (primaryColId.equals("")) {
              primaryColId = primaryColValue;
            }

            if (resultRowMap.has(primaryColId)) {
              // In table view a later bucket with an already seen primary id, which occurs when a
              // second grouping key is added, is skipped so each id keeps one row; other views
              // append it.
              if(isTableView){
                continue;
              }
              resultRows = resultRowMap.getJSONArray(primaryColId);
            } else {
              resultRows = new JSONArray();
              resultRowMap.put(primaryColId, resultRows);
              primColList.put(primaryColId);
              primColIdVsValue.put(primaryColId, primaryColValue);
              String objectClass = "";
              if(reportId.equals(RiskAssessmentConstants.BROKEN_INHERITANCE_RISK_REPORT_ID)){
                objectClass = (String) resultMap.get("OBJECT_CLASS");
              }else {
                objectClass = (String) resultMap.get("TRUSTEE_OBJECT_TYPE");
              }
              String primaryColIcn = getIcnClass(objectClass);
              primColIdVsIcn.put(primaryColId, primaryColIcn);
            }
            resultRows.put(result);
          }
        }catch (Exception e) {
            e.printStackTrace();
        }
        resultJSON.put("resultRowMap",resultRowMap);
        resultJSON.put("primaryColumnList",primColList);
        resultJSON.put("primColIdVsIcn",primColIdVsIcn);
        resultJSON.put("primaryColumnValues",primColIdVsValue);
        resultJSON.put("count",count);
        resultJSON.put("scrollProps", scrollProps);
        resultJSON.put("afterKeyProps", afterKeyProps);
        return resultJSON;
    }

  /**
   * Counts plain hits for the prepared query; errors give 0.
   */
  public static Integer getGroupViewResultCount(String[] indices, ESQueryBuilder queryBuilder){

      Long count = 0L;
      try{
        ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices,true);
        esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
        count = esSearchRetriever.getResultCount();
      }catch(Exception e){
          e.printStackTrace();
      }
      return count.intValue();
  }

  /**
   * Counts distinct values of the primary unique field by grouping on it, which matches the
   * one-row-per-id table view. Errors give 0.
   */
  public static Integer getTableViewResultCount(String[] indices, ESQueryBuilder queryBuilder, JSONObject primUniqueCol){

      Long count = 0L;
      try{
        String primUniqueFieldName = primUniqueCol.getString("FIELD_NAME");

        ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices,true);
        esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
        ArrayList groupByCols = new ArrayList();
        groupByCols.add(primUniqueFieldName);
        esSearchRetriever.setGroupByColumns(groupByCols);
        esSearchRetriever.setGroupBySelectColumns(groupByCols);
        count = esSearchRetriever.getGroupByResultCount();
      }catch(Exception e){
        e.printStackTrace();
      }
      return count.intValue();
  }
  
  /**
   * Lists primary ids and values for a risk report from the index: the listener's risk query plus
   * the column search is ANDed with ACE_TYPE equal to the allow key and with the permission type,
   * grouped by the primary unique and value fields, and the ids and values are appended to the
   * caller's collections. The listener gets the first domain of the generation and the given auth
   * object before building its query.
   */
  public static void getPrimaryColumValues(Integer reportId,Long generationId, Long loginId, ArrayList attributeList,
                                          JSONObject reqParams, JSONObject primaryColumn, boolean primaryColumnSortOrder,
                                          ArrayList primaryColumnList, Hashtable primaryColValues, String permissionType, ADMPAuthObject authObject){
    try{
      JSONObject primUniqueColJSON = primaryColumn.getJSONObject("primaryUniqueColumn");
      JSONObject primValueColJSON = primaryColumn.getJSONObject("primaryValueColumn");
      String primUniqueFieldName = primUniqueColJSON.getString("FIELD_NAME");
      String primValueFieldName = primValueColJSON.getString("FIELD_NAME");

      String domainName = "";
      ArrayList domainList = ListenerUtil.getDomainList(generationId);
      if(domainList.size()>0){
        domainName = (String)domainList.get(0);
      }
      String indexNane = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
      String[] indices = {indexNane};

      SecurityRiskIndicatorListener listener = ReportClientUtil.getSecurityRiskReportListener(reportId, loginId);
      listener.setDomainName(domainName);
      listener.authObject = authObject;
      ESQueryBuilder queryBuilder = listener.getRiskReportQueryBuilder(reportId,indexNane,false);

      ESQueryBuilder colSearchQueryBuilder = getColumnSearchQueryBuilders(attributeList, reqParams);
      if(colSearchQueryBuilder != null){
        if(queryBuilder.getQueryBuilder() != null) {
          queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colSearchQueryBuilder, "AND");
        }else {
          queryBuilder = colSearchQueryBuilder;
        }
      }

      ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices,true);
      ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("ACE_TYPE", "ads.common.native.permissions.accesstype_allow",Integer.valueOf(0));
      resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("PERMISSION_TYPE", permissionType,Integer.valueOf(0)),"AND");
      if(queryBuilder.getQueryBuilder() != null){
        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,queryBuilder,"AND");
      }
      esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
      esSearchRetriever.addSortField(primValueFieldName, primaryColumnSortOrder);
      List<String> groupByCols = new ArrayList<String>();
      List<String> groupBySelectColumns = new ArrayList<String>();
      groupByCols.add(primUniqueFieldName);
      groupByCols.add(primValueFieldName);

      groupBySelectColumns.addAll(groupByCols);

      for(int i=0;i< attributeList.size();i++){
        Properties attributeProperties = (Properties) attributeList.get(i);
        Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
        if(!attributeProperties.containsKey("ATTRIB_LDAP_NAME") || relationalType != 1){
          String fieldName = null;
          if(attributeProperties.containsKey("FIELD_NAME")){
            fieldName = (String)attributeProperties.get("FIELD_NAME");
            if(!groupBySelectColumns.contains(fieldName)){
              groupBySelectColumns.add(fieldName);
            }
          }
        }
      }

      esSearchRetriever.setGroupByColumns(groupByCols);
      esSearchRetriever.setGroupBySelectColumns(groupBySelectColumns);
      // The after-key window is given -1 and -1 with an empty after-key, unlike the paged table
      // view.
      esSearchRetriever.setAggAfterKeyProps(-1,-1,new JSONObject());
      ArrayList<Map<String, Object>> resultList = esSearchRetriever.searchAndRetrieveGroupByResult();

      for(int i=0;i<resultList.size();i++){
        Map<String,Object> resultMapWithCount = resultList.get(i);
        Map<String,Object> resultMap = (Map<String, Object>) resultMapWithCount.get("COLUMN_VALUES");
        String primaryColId = (String) resultMap.get(primUniqueColJSON.getString("ATTRIB_COLUMN_NAME"));
        String primaryColValue = (String) resultMap.get(primValueColJSON.getString("ATTRIB_COLUMN_NAME"));

        // A repeated id is appended again here, unlike the retriever-based variant, which checks
        // contains first.
        primaryColumnList.add(primaryColId);
        primaryColValues.put(primaryColId, primaryColValue);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Prepares a risk-report search limited to the given primary ids, sorted by primary value and
   * then by the sort attribute. The listener query is built with an empty index name, while
   * indexPattern decides where the retriever searches. Exceptions reach the caller.
   */
  public static ESSearchRetriever getPermissionDetails(Long loginId,Integer reportId,Long generationId,String indexPattern,String permissionType,JSONObject primaryColumn,ArrayList<String> uniqueColList,boolean primaryColumnSortOrder,Properties sortAttributeProp,Boolean sortingOrder,ADMPAuthObject authObject)throws Exception{
    JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
    JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
    String primUniqueFieldName = primUniqueCol.getString("FIELD_NAME");
    String primValueFieldName = primValueCol.getString("FIELD_NAME");
    String sortFieldName = (String) sortAttributeProp.get("FIELD_NAME");

    String domainName = "";
    ArrayList domainList = ListenerUtil.getDomainList(generationId);
    if(domainList.size()>0){
      domainName = (String)domainList.get(0);
    }
    String indexName ="";

    SecurityRiskIndicatorListener listener = ReportClientUtil.getSecurityRiskReportListener(reportId, loginId);
    listener.setDomainName(domainName);
    listener.authObject = authObject;
    ESQueryBuilder queryBuilder = listener.getRiskReportQueryBuilder(reportId,indexName,false);
    queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder,new ESQueryBuilder(primUniqueFieldName, uniqueColList.toArray(),Integer.valueOf(8)),"AND");

    ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexPattern);
    String[] uniqueCols = new String[uniqueColList.size()];
    uniqueColList.toArray(uniqueCols);
    esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
    esSearchRetriever.addSortField(primValueFieldName, primaryColumnSortOrder);
    esSearchRetriever.addSortField(sortFieldName, sortingOrder);

    return esSearchRetriever;
  }
  
  /**
   * Maps a directory object class to an icon class name, comparing without case; any other class,
   * including the empty string, gets icn-adobject. A null class throws NullPointerException, which
   * is why getGroupResultRows turns a null class into "" before calling.
   */
  public static String getIcnClass(String objectClass) {
    
    String IcnClass = "" ;
    if(objectClass.equalsIgnoreCase("USER")) {
      IcnClass = "icn-user";
    }else if(objectClass.equalsIgnoreCase("computer")){
      IcnClass = "icn-computer";
    }else if(objectClass.equalsIgnoreCase("GROUP")){
      IcnClass = "icn-users";
    }else if(objectClass.equalsIgnoreCase("CONTACT")){
      IcnClass = "icn-contact";
    }else if(objectClass.equalsIgnoreCase("organizationalUnit")){
      IcnClass = "icn-ou";
    }else if(objectClass.equalsIgnoreCase("container") || objectClass.equalsIgnoreCase("builtinDomain")){
      IcnClass = "icn-folder1";
    }else if(objectClass.equalsIgnoreCase("domainDNS")){
      IcnClass = "icn-domain1";
    }else if(objectClass.equalsIgnoreCase("foreignSecurityPrincipal")){
      IcnClass = "icn-foreignsecurityprincipal";
    }else if(objectClass.equalsIgnoreCase("groupPolicyContainer") || objectClass.equalsIgnoreCase("domainPolicy")){
      IcnClass = "icn-grouppolicycontainer";
    }else if(objectClass.equalsIgnoreCase("msDS-ManagedServiceAccount") || objectClass.equalsIgnoreCase("msDS-GroupManagedServiceAccount")){
      IcnClass = "icn-serviceaccount";
    }else if(objectClass.equalsIgnoreCase("Unknown object")){
      IcnClass = "icn-unknown-object";
    }else{
      IcnClass = "icn-adobject";
    }
    return IcnClass;
  }

  /**
   * Adds each click-link attribute's FIELD_NAME to the select list once, so grouped buckets carry
   * the fields that fillOnClickProp reads; each entry must have FIELD_NAME or getString throws.
   */
  public static void fillOnclickParamsAttributes(JSONArray onClickTextAttribJSON,List<String> groupBySelectColumns){

    for(int i=0;i< onClickTextAttribJSON.length();i++){
      JSONObject attributeProperties = (JSONObject) onClickTextAttribJSON.get(i);
      String fieldName = attributeProperties.getString("FIELD_NAME");
      if(!groupBySelectColumns.contains(fieldName)){
        groupBySelectColumns.add(fieldName);
      }
    }
  }

  /**
   * Returns the ACEs stored for one distinguished name in the domain's securityacls index as a
   * JSON array of objects with SEARCH_ACLS_ID (the UNIQUE_ID), ACE_TYPE, SECURITY_PRINCIPAL,
   * PERMISSION and APPLIES_TO, with permission fields translated through the bundle. The only
   * searchable column is attribute 75005 mapped to SECURITY_PRINCIPAL. A missing index or an error
   * gives an empty array.
   */
  public static JSONArray getSearchAclsJSON(String distinguishedName, String domainName, String sortCol, String ascending, JSONObject searchTextJSON, JSONObject searchCriteriaType, AdventNetResourceBundle rb){

      JSONArray acls = new JSONArray();
      try{

          String[] cols = {"UNIQUE_ID","ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO"};

          ArrayList searchColPropList = new ArrayList();
          Properties searchColProp = ReportAttributeHandler.getInstance().getAttributeProps(Integer.valueOf(75005));
          searchColProp.put("FIELD_NAME", "SECURITY_PRINCIPAL");
          searchColPropList.add(searchColProp);

          String permissionType = "security";
          String indexName = ESUtil.getIndexName("securityacls",domainName);
          boolean isIndexExists = ESHandler.isIndexExists(new String[]{indexName});
          if(!isIndexExists){
            return acls;
          }
          String[] indices = {indexName};
          // searchTextJSON is also passed as the criteria-type map, so a search text that parses
          // as a number is taken as the criteria flag too; other text gets the default flag 2.
          ESQueryBuilder colSearchQueryBuilder = getColumnSearchQueryBuilders(searchColPropList, searchTextJSON, searchTextJSON, "AND",null);
          ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices,true);
          ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("PERMISSION_TYPE",permissionType,Integer.valueOf(0));
          resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder,new ESQueryBuilder("DISTINGUISHED_NAME", distinguishedName,Integer.valueOf(0)),"AND");
          if(colSearchQueryBuilder != null){
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, colSearchQueryBuilder, "AND");
      }
      esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
      // ascending arrives as a string; anything other than "true", ignoring case, sorts
      // descending.
      esSearchRetriever.addSortField(sortCol, Boolean.parseBoolean(ascending));
      ArrayList<Map<String,Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
      for(int i=0; i<resultList.size(); i++){
          Map<String,Object > result = resultList.get(i);
          JSONObject acl = new JSONObject();
          // Only the five listed fields are copied; a field absent from the hit is put as null,
          // which org.json treats as removing the key, so that field is just missing from the
          // object.
          for(String fieldName :cols){
            if(Arrays.asList(I18N_COLS_FOR_PERMISSION).contains(fieldName)){
              acl.put(fieldName, getUICustomizedValues(fieldName,result.get(fieldName), rb));
            }else if(fieldName.equalsIgnoreCase("UNIQUE_ID")){
              acl.put("SEARCH_ACLS_ID", result.get(fieldName));
            }else{
              acl.put(fieldName, result.get(fieldName));
            }
          }
          acls.put(acl);
      }
    }catch(Exception e){
        e.printStackTrace();
    }

      return acls;
  }

}
