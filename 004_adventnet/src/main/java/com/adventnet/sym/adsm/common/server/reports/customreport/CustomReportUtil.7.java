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
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomReportUtil {
    /**
     * Looks up the action id stored for a report. Returns null when no row matches or when any
     * exception is raised, so callers must handle null.
     */
    public static Long getActionId(Integer reportId){
        Long actionId=null;
        try {
                String tableName="ADSMReports";
                Column col=new Column(tableName,"REPORT_ID");
                Criteria crit=new Criteria(col,reportId,0);
                DataObject dob = CommonUtil.getPersistence().get(tableName,crit);
                if(!dob.isEmpty()){
                    Row r=dob.getFirstRow(tableName);
                    actionId=(Long)r.get("ACTION_ID");
                }
            }
        catch(Exception e) {
                e.printStackTrace();
        }
        return actionId;
    }

    public static JSONObject getReportDetailsUpdatedTabList(Integer reportId, Long loginId,JSONArray tabList,ArrayList domainsList, AdventNetResourceBundle rb) throws Exception {
            // Passing a null request makes the domain list come from domainsList (domain names)
            // instead of from the session user's delegation.
            return getReportDetailsUpdatedTabList(null, reportId, loginId, tabList, domainsList, rb);
    }

     /**
      * Builds the report's saved settings (domains, LDAP queries, LDAP and DB filters, quick
      * filter) and attaches them to the matching entries of tabList. On any exception the partly
      * filled or empty result is returned rather than thrown.
      */
     public static JSONObject getReportDetailsUpdatedTabList(HttpServletRequest request,Integer reportId, Long loginId,JSONArray tabList,ArrayList domainsList, AdventNetResourceBundle rb) throws Exception {
        JSONObject reportDetails=new JSONObject();
        JSONArray updatedTabList=new JSONArray();
        try{
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRDomainMapping"),new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRCriteria"),new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRObjectMapping"),new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"),Table.getTable("ADSMCROUMapping"),new String[]{"CR_DOMAIN_MAPPING_ID"},new String[]{"CR_DOMAIN_MAPPING_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"),Table.getTable("ADSMCRExcludeOUMapping"),new String[]{"CR_DOMAIN_MAPPING_ID"},new String[]{"CR_DOMAIN_MAPPING_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRFilterDetails"),new String[]{"CR_OBJECT_MAPPING_ID"},new String[]{"CR_OBJECT_MAPPING_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRFilterDetails"),Table.getTable("ADMPMgmtRulesMatchCriterias"),new String[]{"MATCH_CRITERIA_ID"},new String[]{"MATCH_CRITERIA_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRFilterDetails"),Table.getTable("ADSMAttributeDetails"),new String[]{"COLUMN_ID"},new String[]{"ATTRIB_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRReportMapping"),new String[]{"CR_OBJECT_MAPPING_ID"},new String[]{"CR_OBJECT_MAPPING_ID"},1));
                query.setCriteria(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0));
                ArrayList list =new ArrayList();
                // Rows are ordered by object and then by filter id. The per-type processing order
                // given to filters below follows this order, so changing the sort changes how the
                // filters combine.
                list.add(new SortColumn(Column.getColumn("ADSMCRObjectMapping","OBJECT_ID"),true));
                list.add(new SortColumn(Column.getColumn("ADSMCRFilterDetails","FILTER_DETAILS_ID"),true));
                query.addSortColumns(list);
                DataObject dataObj=CommonUtil.getPersistence().get(query);
                if(!dataObj.isEmpty()){
                    JSONArray objectList=new JSONArray();
                    JSONObject ldapQueries=new JSONObject();
                    JSONArray ldapFilterDetails=new JSONArray();
                    JSONArray dbFilterDetails=new JSONArray();
                    HashMap matchCriteriaMap=new HashMap();
                    HashMap attribIdToNameMap=new HashMap();
                    HashMap advancedFilterMap=new HashMap();
                    ArrayList domainList=new ArrayList();
                    // With a request, the domains are those the logged-in user may act on for this
                    // report's action. Without one, each name in domainsList is resolved to its
                    // domain details.
                    if(request != null) {
                        HttpSession session = request.getSession();
                        ADMPAuthObject authObject=(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
                        domainList=HDTDomainHandler.getDomainListForUser(loginId,getActionId(reportId),authObject);
                    } else {
                        for(int i=0;i<domainsList.size();i++) {
                            domainList.add(DomainUtil.getDomainDetails((String)domainsList.get(i)));
                        }
                    }
                    if(!dataObj.isEmpty()){
                        JSONArray domains=new JSONArray();
                        Iterator it=dataObj.getRows("ADSMCRDomainMapping");
                        while(it.hasNext()){
                            Row domainRow=(Row)it.next();
                            String domainName=(String)domainRow.get("DOMAIN_NAME");
                            // An "ALL DOMAINS" mapping expands to every domain available to the
                            // caller. A named domain is kept only if it appears in that list.
                            if(domainName.equalsIgnoreCase("ALL DOMAINS")){
                                for(int i=0;i<domainList.size();i++){
                                    Properties domainProp=(Properties)domainList.get(i);
                                    domainName=domainProp.getProperty("DOMAIN_NAME");
                                    domains.put(domainName);
                                }
                            }
                            else{
                                if(CustomReportUtil.isDomainDelegated(domainList,domainName))
                                    domains.put(domainName);
                            }
                        }
                        it=dataObj.getRows("ADSMCRCriteria");
                        while(it.hasNext())
                        {
                            Row ldapRow=(Row)it.next();
                            Integer objectId=(Integer)ldapRow.get("OBJECT_ID");
                            String searchString=(String)ldapRow.get("SEARCH_STRING");
                            // Keyed by the object id as a string, because the tab lookup below
                            // compares ids as strings.
                            ldapQueries.put(Integer.toString(objectId), searchString);
                        }
                        it = dataObj.getRows("ADMPMgmtRulesMatchCriterias");
                        while(it.hasNext()){
                            Row matchRow=(Row)it.next();
                            Integer matchCriteriaId=(Integer)matchRow.get("MATCH_CRITERIA_ID");
                            String matchCriteriaName=(String)matchRow.get("MATCH_CRITERIA_NAME");
                            matchCriteriaMap.put(matchCriteriaId, matchCriteriaName);
                        }
                        it=dataObj.getRows("ADSMAttributeDetails");
                        while(it.hasNext()){
                            Row attribRow=(Row)it.next();
                            Integer attribId=(Integer)attribRow.get("ATTRIB_ID");
                            String attribName=(String)attribRow.get("ATTRIB_DISP_NAME");
                            attribIdToNameMap.put(attribId,attribName);
                        }
                        it=dataObj.getRows("ADSMCRObjectMapping");
                        while(it.hasNext()){
                            Row objectRow=(Row)it.next();
                            Long objectMappingId=(Long)objectRow.get("CR_OBJECT_MAPPING_ID");
                            Integer objectId=(Integer)objectRow.get("OBJECT_ID");
                            objectList.put(objectId);
                            JSONArray ldapFilters=new JSONArray();
                            JSONArray dbFilters=new JSONArray();
                            Iterator filterIterator=dataObj.getRows("ADSMCRFilterDetails",new Criteria(Column.getColumn("ADSMCRFilterDetails","CR_OBJECT_MAPPING_ID"),objectMappingId,0));
                            // i and j count LDAP and DB filters separately. Each filter's
                            // processing order is its position within its own type, starting at 1.
                            Integer i=1,j=1;
                            // Filters are built only when at least one domain resolved, because
                            // component details below are fetched against the first domain in the
                            // list.
                            while(filterIterator.hasNext() && domains.length()>0){
                                Row filterRow=(Row)filterIterator.next();
                                JSONObject filter=new JSONObject();
                                Long filterId=(Long)filterRow.get("FILTER_DETAILS_ID");
                                Integer columnId=(Integer)filterRow.get("COLUMN_ID");
                                Integer matchCriteria=(Integer)filterRow.get("MATCH_CRITERIA_ID");
                                String processCriteria="";
                                String filterType=(String)filterRow.get("FILTER_TYPE");
                                // the first filter of each type has no preceding match criteria
                                if((i!=1 && filterType.equalsIgnoreCase("LDAP")) || (j!=1 && filterType.equalsIgnoreCase("DB")))
                                    processCriteria=(String)filterRow.get("PROCESS_MATCH_CRITERIA");
                                Integer processingOrder;
                                if(filterType.equalsIgnoreCase("LDAP"))
                                {
                                    processingOrder=i;
                                }
                                else
                                {
                                    processingOrder=j;
                                }
                                Integer processingLevel=(Integer)filterRow.get("PROCESSING_LEVEL");
                                // A missing level or -1 is treated as level 1.
                                if(processingLevel==null || processingLevel==-1)
                                    processingLevel=1;
                                Integer filterLevel=(Integer)filterRow.get("FILTER_LEVEL");
                                ArrayList<AdmpInput> inputList=ColumnFilterHandler.getCfInputList(filterId, "ADSMCRFilterInputDetails","ADSMCRFilterMultipleInputs","FILTER_DETAILS_ID","FILTER_SINGLE_INPUT_ID", rb);
                                ColumnFilter columnFilter=new ColumnFilter(filterId,columnId,matchCriteria,processingOrder,processingLevel,processCriteria,inputList,filterLevel);
                                filter=columnFilter.serializeToJsonObject();
                                filter.put("componentVals", AutomationUtil.getComponentDetails(filter, (String)domains.get(0), loginId, rb));
                                if(filterType.equalsIgnoreCase("LDAP"))
                                {
                                    ldapFilters.put(filter);
                                    i++;
                                }
                                else
                                {
                                    // For DB filters on column 1004, componentVals is replaced by
                                    // the inner "value" object of the fetched component details.
                                    if(columnId.intValue() == 1004){
                                        JSONObject admpInput = ((JSONObject)filter.getJSONObject("componentVals")).getJSONObject("value");
                                        filter.put("componentVals", admpInput);
                                    }
                                    dbFilters.put(filter);
                                    j++;
                                }
                            }
                            JSONObject ldapFilterProp=new JSONObject();
                            ldapFilterProp.put("objectId", objectId);
                            ldapFilterProp.put("filters", ldapFilters);
                            ldapFilterDetails.put(ldapFilterProp);
                            JSONObject dbFilterProp=new JSONObject();
                            dbFilterProp.put("objectId", objectId);
                            dbFilterProp.put("filters", dbFilters);
                            dbFilterDetails.put(dbFilterProp);
                            ReportFilterConfig rfConfig=new ReportFilterConfig();
                            // Every report mapping of the object writes to the same key, so when
                            // there are several, the last row read wins.
                            Iterator crReportFilterIterator = dataObj.getRows("ADSMCRReportMapping",new Criteria(Column.getColumn("ADSMCRReportMapping","CR_OBJECT_MAPPING_ID"),objectMappingId,0));
                            while(crReportFilterIterator.hasNext()){
                                Row crReportFilterRow=(Row)crReportFilterIterator.next();
                                Long reportMappingId=(Long)crReportFilterRow.get("REPORT_MAPPING_ID");
                                Integer crReportId = (Integer)crReportFilterRow.get("REPORT_ID");
                                rfConfig.initForCustomReport(crReportId,reportMappingId,rb);
                                JSONObject reportInput=rfConfig.serializeToJsonObject();
                                String detailedReportName=CustomReportUtil.getDetailedReportInfo(reportInput, rb);
                                advancedFilterMap.put(objectId.toString(), detailedReportName);
                            }
                        }
                    }
                    // dbFilterDetails is always put. updatedTabList is put only after the tab loop
                    // finishes.
                    reportDetails.put("dbFilterDetails",dbFilterDetails);
                    String reportName="";
                    String ldapFilter="";
                    String dbFilter="";
                    // Only tabs whose TAB_ID equals a configured object id are updated and added.
                    // Other tabs are left out of updatedTabList.
                    for(int i=0;i<objectList.length();i++){
                        String obj=objectList.get(i).toString();
                        for(int j=0;j<tabList.length();j++){
                            JSONObject tab=tabList.getJSONObject(j);
                            if(obj.equalsIgnoreCase(tab.get("TAB_ID").toString())){
                                // Null when the object has no stored search string.
                                tab.put("ldapQuery",(Object)ldapQueries.get(obj));
                                reportName=(String)advancedFilterMap.get(obj);
                                if(reportName==null)
                                    reportName="";
                                // "-" stands in for an empty quick filter, ldap filter or refine
                                // result, so the UI never shows an empty cell.
                                tab.put("quickFilter",reportName.equalsIgnoreCase("")?"-":rb.getString(reportName));
                                ldapFilter="";
                                // The filter detail entries are looked up by the tab's position j,
                                // not by the object's position i.
                                ldapFilter=CustomReportUtil.getFilterQuery(ldapFilterDetails.getJSONObject(j).getJSONArray("filters"), matchCriteriaMap, attribIdToNameMap,"LDAP", rb);
                                tab.put("ldapFilter",ldapFilter.equalsIgnoreCase("")?"-":ldapFilter);
                                dbFilter="";
                                dbFilter=CustomReportUtil.getFilterQuery(dbFilterDetails.getJSONObject(j).getJSONArray("filters"), matchCriteriaMap, attribIdToNameMap,"DB", rb);
                                tab.put("refineResult",dbFilter.equalsIgnoreCase("")?"-":dbFilter);
                                updatedTabList.put(tab);
                            }
                        }
                    }
                    reportDetails.put("updatedTabList",updatedTabList);
                }

            }catch(Exception e){
                e.printStackTrace();
        }
        return reportDetails;
    }

    /**
     * Turns the DB filters into one combined Criteria. The returned map always holds
     * "isMemberOfOrMembers" ("", "memberOf" or "members"), "dbFilterCriteria",
     * "isMembersBasedListPresent" and "memberbasedCritList".
     */
    public static HashMap getDBlevelFilterCriteria(JSONArray dbFilters,ArrayList tableNames, AdventNetResourceBundle rb) throws Exception{

            Criteria dbFilterCriteria=null;
            HashMap dbCriteriaMap=new HashMap();
            ArrayList memberbasedCritList = new ArrayList();
            dbCriteriaMap.put("isMemberOfOrMembers","");
            dbCriteriaMap.put("dbFilterCriteria", null);
            dbCriteriaMap.put("isMembersBasedListPresent", false);
            ArrayList<Integer> processingLevels = new ArrayList<Integer>();
            ArrayList<String> processMatchCriteria = new ArrayList<String>();
            ArrayList<Criteria> criteriaList = new ArrayList<Criteria>();
            for(int i=0;i<dbFilters.length();i++){

                    JSONObject filter=dbFilters.getJSONObject(i);
                    Integer columnId=filter.getInt("attribId");

                    // Entries with attribId 0 are skipped entirely. They add no processing level,
                    // match criteria or list slot, so positions in the three lists stay aligned.
                    if(!columnId.equals(0))
                    {
                            // When several filters set the flag, the later filter's value
                            // overwrites the earlier one.
                            if(columnId.intValue() == 1021 || columnId.intValue() == 2012 || columnId.intValue() == 3014 || columnId.intValue() == 10011)//memberOf based
                              dbCriteriaMap.put("isMemberOfOrMembers","memberOf");
                            if(columnId.intValue() == 2011)
                              dbCriteriaMap.put("isMemberOfOrMembers","members");
                            Integer matchCriteria =filter.getInt("matchCriteriaId");
                            Integer processingOrder=filter.getInt("processingOrder");
                            String processCriteria=filter.getString("processMatchCriteria");
                            Integer processingLevel=filter.getInt("processingLevel");
                            Integer filterLevel=filter.optInt("filterLevel",0);
                            // The id is synthetic: the filter's position plus one, so the first
                            // filter gets 1.
                            Long filterId = (long)i+1;
                            ArrayList<AdmpInput> inputList=getFilterInputList(filter);

                            ColumnFilter columnFilter=new ColumnFilter(filterId,columnId,matchCriteria,processingOrder,processingLevel,processCriteria,inputList,filterLevel);
                            processingLevels.add(processingLevel);
                            processMatchCriteria.add(processCriteria);
                            Criteria criteria = null;
                            // Components 130 and 129 need a domain name. 130 gets it from the SID
                            // in the first input, and 129 gets it from the DN in the first input.
                            // All other components build their criteria with no domain.
                            if( filter.getLong("componentId")!=130L && filter.getLong("componentId")!=129L ) {
                                criteria = columnFilter.getCriteria(tableNames, null, 1L, rb);
                            } else {
                                String domainName;
                                if(filter.getLong("componentId")== 130L){
                                    String sid = inputList.get(0).getValue();
                                    domainName = DomainInfoCache.getInstance().getDomainNameForSid(sid);
                                } else {
                                    String dn = inputList.get(0).getValue();
                                    domainName = DomainUtil.getDomainNamefromDN(dn) ;
                                }
                                criteria = columnFilter.getCriteria(tableNames,domainName, 1L, rb);
                            }
                            // Criteria on memberOf/members aliases are collected separately. A
                            // null is still added to criteriaList in their place, so its positions
                            // keep matching processingLevels and processMatchCriteria.
                            if(criteria.getColumn() != null && (criteria.getColumn().getTableAlias().startsWith("memberOf")|| criteria.getColumn().getTableAlias().startsWith("members") )) {
                                memberbasedCritList.add(criteria);
                                criteria = null;
                                dbCriteriaMap.put("isMembersBasedListPresent", true);
                            }
                            criteriaList.add(criteria);
                    }
            }
            // The criteria string is built from the levels and match criteria in the same order as
            // criteriaList, and the evaluator pairs them up by position.
            String criteriaString = CriteriaBuilderUtil.getCriteriaString(processingLevels,processMatchCriteria);
            dbFilterCriteria=CriteriaBuilderUtil.evaluateCriteriaFilters(criteriaString,criteriaList);
            dbCriteriaMap.put("dbFilterCriteria", dbFilterCriteria);
            dbCriteriaMap.put("memberbasedCritList", memberbasedCritList);
            return dbCriteriaMap;
    }

    /**
     * Builds the readable text of a filter set from the display names of its attributes and match
     * criteria, joined according to each filter's processing level and match criteria. An empty
     * array gives an empty criteria list.
     */
    public static String getFilterQuery(JSONArray filters, HashMap matchCriteriaMap, HashMap attribIdToNameMap, String filterType, AdventNetResourceBundle rb) throws Exception{
            String searchString="";
            ArrayList<String> criteriaString = new ArrayList<String>();
            ArrayList<Integer> processingLevels = new ArrayList<Integer>();
            ArrayList<String> processMatchingCriteria = new ArrayList<String>();
            for(int i=0;i<filters.length();i++){
                    JSONObject filter=filters.getJSONObject(i);
                    // Both lookups use the attribute id and match criteria id keys that were
                    // filled from the query rows.
                    String tempName=(String)attribIdToNameMap.get(filter.getInt("attribId"));
                    String attributeName=rb.getString(tempName);
                    String tempCriteriaName=(String)matchCriteriaMap.get(filter.getInt("matchCriteriaId"));
                    String matchCriteriaName=rb.getString(tempCriteriaName);
                    Integer processingLevel=filter.getInt("processingLevel");
                    String processMatchCriteria=filter.getString("processMatchCriteria");
                    processingLevels.add(processingLevel);
                    processMatchingCriteria.add(processMatchCriteria);
                    JSONArray inputList=filter.getJSONArray("fieldValues");
                    String value="";
                    // For these attribute ids a multiple input shows only its first value.
                    List<Integer> multiInputIds= Arrays.asList(1023, 3022, 1004, 1021, 2011, 1068);
                    // For other attributes the multiple values are joined with " - ". For example,
                    // values a, b and c give "a - b - c".
                    if(inputList.getJSONObject(0).getBoolean("isMultiple")){
                        JSONArray multipleInput=inputList.getJSONObject(0).getJSONArray("multipleInput");
                        String tempVal=""; //for these attributes only the first value is used
                        for(int j=0;j<multipleInput.length();j++){
                            if(j == 0) {
                                tempVal = multipleInput.getJSONObject(j).getString("value");
                                if (multiInputIds.contains(filter.getInt("attribId"))) {
                                    break;
                                }
                            } else {
                                tempVal += " - "+multipleInput.getJSONObject(j).getString("value");
                            }
                        }
                        value=tempVal;
                    }
                    else if(((Integer)filter.get("attribId")!=1004)&&((Integer)filter.get("attribId")!=1021)&&((Integer)filter.get("attribId")!=2012)&&((Integer)filter.get("attribId")!=3014)&&((Integer)filter.get("attribId")!=10011)&&((Integer)filter.get("attribId")!=2011)){
                        value=(String)inputList.getJSONObject(0).get("value");
                    }
                    else {
                        value=(String)inputList.getJSONObject(0).get("name");
                    }
                    String queryString="";
                    // A filter with no value is shown as just the attribute and match criteria in
                    // parentheses, for example "(Name is empty)".
                    if(value.equalsIgnoreCase(""))
                        queryString="("+attributeName+" "+matchCriteriaName+")";
                    else
                        queryString=getModifiedQueryString(tempName, tempCriteriaName, value, rb);
                    criteriaString.add(queryString);
            }
            // With a single criterion the outer parentheses are stripped, so "(Name is empty)"
            // becomes "Name is empty". This assumes the string starts and ends with a parenthesis.
            if(criteriaString.size() == 1) {
             String queryString = (String) criteriaString.remove(0);
             queryString = queryString.substring(1, queryString.length()-1);
             criteriaString.add(queryString);
            }

            String ldapTypeCriteriaString=CriteriaBuilderUtil.getCriteriaString(processingLevels,processMatchingCriteria);
            // Operator symbols in the combined string are replaced before each placeholder hash is
            // filled, in order, with the criteria strings.
            String processmatchCriteriaString = CriteriaBuilderUtil.replaceOperatorSymbols(ldapTypeCriteriaString,true);
            searchString = CriteriaBuilderUtil.replaceHashesWithCriteriaStrings(processmatchCriteriaString, criteriaString);
            return searchString;
    }

   
}
