package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that build one page of report results and fill onClick text whose placeholders
 * are written as {id,table,column[,field]}.
 */
public class ReportResultUtil  {

    /**
     * Static and reassigned by every getReportResultRows call, so the value is shared by all
     * callers until the next call changes it.
     */
    public static String TABLE_KEY = "OBJECT_GUID";

    /**
     * Parses each {id,table,column[,field]} placeholder into an attribute object, and takes the
     * action name from the text before the first "(". For example, "show({12,T,C})" gives action
     * "show" and one entry with ATTRIB_ID 12.
     */
    public static JSONObject getOnClickTextAttribsJSON(String onClickText){
        JSONObject hash = new JSONObject();
        JSONArray list = new JSONArray(); 
        try
        {
            // Null or empty text returns an empty object with no onClickJSON key.
            if(onClickText == null || onClickText.equalsIgnoreCase(""))
            {
                return hash;
            }
            int from = 0;
            int index = -1;
            // A placeholder with fewer than three comma-separated parts, or without a closing
            // brace, throws inside this loop. The catch then returns the object with no keys.
            while((index = onClickText.indexOf("{",from)) != -1)
            {
                // from is left on the closing brace, which is safe because the next search looks
                // for "{".
                from = onClickText.indexOf("}", index);
                String ids = onClickText.substring(index+1, from);
                StringTokenizer token = new StringTokenizer(ids,",");
                JSONObject j = new JSONObject();
                j.put("ATTRIB_ID",new Integer(token.nextToken()));
                j.put("TABLE_NAME",token.nextToken());
                j.put("ATTRIB_COLUMN_NAME",token.nextToken());
                if(token.hasMoreTokens()){
                    j.put("FIELD_NAME",token.nextToken());
                }
                // Entries parsed from onClick text are always given relational type 0.
                j.put("RELATIONAL_TYPE",new Integer(0));
                list.put(j);
            }
            hash.put("onClickJSON",list);
            // Text without "(" throws here, after onClickJSON was stored, so the object keeps
            // onClickJSON but has no action.
            String action = onClickText.substring(0,onClickText.indexOf("(",0));
            hash.put("action", action);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        return hash;
      }

    /**
     * Appends the generation id as one more quoted argument, just before the last character of the
     * filled text. For example, "show('a')" with id 42 becomes "show('a','42')".
     */
    public static void fillOnClickText(String onClickText,JSONObject result,Long generationId){
        try
        {
            fillOnClickText(onClickText,result);
            // If the text was null or empty, ONCLICK_TEXT was never set and this throws. The catch
            // leaves result unchanged.
            String onClkText = (String) result.getString("ONCLICK_TEXT");
            onClkText =  new StringBuilder(onClkText).insert(onClkText.length()-1,",\'"+generationId+"\'").toString();;
            result.put("ONCLICK_TEXT", onClkText);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each placeholder with the script-escaped value that result holds under the
     * placeholder's first part, and keeps all text between placeholders.
     */
    public static void fillOnClickText(String onClickText,JSONObject result)
    {
        try 
        {
            if(onClickText == null || onClickText.equalsIgnoreCase(""))
            {
                return;
            }
            String s = "";
            int from = 0;
            int index = -1;
            while((index = onClickText.indexOf("{",from)) != -1)
            {
                s += onClickText.substring(from, index);
                from = onClickText.indexOf("}", index);
                String ids = onClickText.substring(index+1, from);
                // Only the part before the first comma is used as the key. A placeholder with no
                // comma throws.
                String id = ids.substring(0,ids.indexOf(","));
                // The value must be a String present in result. Otherwise the exception is caught
                // and ONCLICK_TEXT is not written.
                String tmp = (String)result.get(id);
                s += ClientUtil.scriptEscape(tmp);
                // Moves past the closing brace so the brace is not copied into the output.
                from++;
            }
            s += onClickText.substring(from);
            result.put("ONCLICK_TEXT", s);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same substitution as fillOnClickText and writes the same ONCLICK_TEXT key.
     */
    public static void fillOnClickParams(String onClickText,JSONObject result)
    {
        try 
        {
            if(onClickText == null || onClickText.equalsIgnoreCase(""))
            {
                return;
            }
            String s = "";
            int from = 0;
            int index = -1;
            while((index = onClickText.indexOf("{",from)) != -1)
            {
                s += onClickText.substring(from, index);
                from = onClickText.indexOf("}", index);
                String ids = onClickText.substring(index+1, from);
                String id = ids.substring(0,ids.indexOf(","));
                String tmp = (String)result.get(id);
                s += ClientUtil.scriptEscape(tmp);
                from++;
            }
            s += onClickText.substring(from);
            result.put("ONCLICK_TEXT", s);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds one page of rows plus the total count. On any exception the stack trace is printed
     * and the object is returned holding only the keys set so far. resultRows and
     * multipleValuesSids are added only at the end.
     */
    public static JSONObject getReportResultRows(Long loginId, Integer reportId, Long generationId, JSONObject reqParams, HttpServletRequest request)
    {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            JSONObject resultTable = new JSONObject();
            try
            {
                // The view defaults to "Default", and every later check compares it
                // case-insensitively with "default".
                String viewOf = "Default";
                if(request.getParameter("params")!=null){
                	JSONObject params = new JSONObject(request.getParameter("params"));
                	if(params.has("viewOf")&&params.get("viewOf")!=null)
                	viewOf = (String) params.get("viewOf");
                }
                JSONObject dbFilterDetails = null;
                if(reqParams.has("dbFilterDetails") && reqParams.get("dbFilterDetails") != null)
            	{
            		dbFilterDetails = new JSONObject(reqParams.getString("dbFilterDetails"));
            	}
                JSONArray resultRows = new JSONArray();
                JSONObject multipleValuesSids = new JSONObject();
                Row reportRow = ReportHandler.getReportDetailsRow(reportId);
                String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
                String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
                Boolean isTempTableResult = Boolean.FALSE;
                String className = (String) reportRow.get("CLASS_NAME");
                // The report class must expose a static getReportFilterCriteria, because it is
                // later invoked with a null target.
                Class classToInvoke = Class.forName(className.trim());
                AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
                JSONArray attributeList = reqParams.getJSONArray("columns");
                // The listener may replace the base table used for joins.
                HashMap modifiedData = listener.updateAttributeList(generationId, reportId, request, attributeList);
                if (modifiedData != null && modifiedData.containsKey("baseTableName")) {
                    baseTableName = (String) modifiedData.get("baseTableName");
                }
                JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");
                ArrayList columnList = new ArrayList();
                Boolean intersect = false;
                if(request.getParameter("intersect") != null && request.getParameter("intersect").equalsIgnoreCase("true"))
                	intersect = true;
              
                // For generation-specific results, the key column depends on whether the resolved
                // table name starts with RDH_.
                if(ReportHandler.useTableName(resultTableName))
                {
                    resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
                    isTempTableResult = Boolean.TRUE;
                    if(resultTableName.startsWith("RDH_"))
                    {
                        TABLE_KEY = "UNIQUE_ID";
                    }
                }
                else
                {
                    TABLE_KEY = "OBJECT_GUID";
                }
                boolean isRelationTypeExists = false;
                ArrayList tableNames = new ArrayList();
                tableNames.add(baseTableName);
                Hashtable<String,ArrayList<JSONObject>> linkedAttributes = new Hashtable<String,ArrayList<JSONObject>>();
                ArrayList<Column> managerColumns = new ArrayList<>();
                Boolean isLockoutStatusPresent = false;
                for (int i = 0; i < attributeList.length() ; i++)
                {
                    JSONObject attributeProp = (JSONObject) attributeList.get(i);
                    String tableName = (String) attributeProp.get("TABLE_NAME");
                    String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
                    Integer relationalType = (Integer)  attributeProp.get("RELATIONAL_TYPE");
                    Integer attributeId = (Integer) attributeProp.get("ATTRIB_ID");
                    // The manager email column is collected separately from columnList and passed
                    // to getResultRows.
                    if(ldapName != null && "manager_email".equalsIgnoreCase(ldapName)) {
                    	managerColumns.add(Column.getColumn("ManagerTable", "EMAIL_ADDRESS", "MANAGER_EMAIL"));
                    }
                    // Linked attributes are grouped by LDAP name for replaceLinkedValues, and they
                    // still go through the column checks below.
                    if("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName) || (attributeId >= 2067 && attributeId <= 2070))
                    {
                        ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
                        if(attribList == null)
                        {
                            attribList = new ArrayList<JSONObject>();
                            linkedAttributes.put(ldapName,attribList);
                        }
                        attribList.add(attributeProp);
                    }

                    if(relationalType.equals(new Integer(1)))
                    {
                        isRelationTypeExists =  true;
                    }
                    else if(attributeId == 1255) 
                    {
                            // The lockout columns are added after the loop by UserHandler rather
                            // than as a plain column.
                            isLockoutStatusPresent = true;
                    }
                    else if(!((String) attributeProp.get("ATTRIB_COLUMN_NAME")).equalsIgnoreCase("NTFS_PERMISSION") && !tableName.equals(""))//This condition is for NTFS permissions
                    {
                        // Only attributes that are not relational, not lockout status, not
                        // NTFS_PERMISSION and have a table name are selected directly.
                        String columnName = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                        Column column = Column.getColumn(tableName, columnName);

				        // The preference is read for the admin login, not for the caller. The
				        // LOWER function keeps the OBJECT_GUID alias so the result key does not
				        // change.
				        if (columnName.equalsIgnoreCase("OBJECT_GUID") && (Boolean)ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(CommonUtil.ADMIN_LOGIN_ID, "reports").getOrDefault("IS_GUID_LOWER_CASE_IN_UI",false)) 
				        {
                            Column lowerCaseGuidCol = Column.createFunction("LOWER", new Object[] {column});
                            lowerCaseGuidCol.setDataType("CHAR");
                            lowerCaseGuidCol.setColumnAlias("OBJECT_GUID");
                            column = lowerCaseGuidCol;
                        }

                        if(!columnList.contains(column))
                        {
                          columnList.add(column);
                        }
                        if(!tableNames.contains(tableName))
                        {
                            tableNames.add(tableName);
                                }
                    }
                }
                // This must run after the loop, because it adds to the columns and tables already
                // collected.
                if(isLockoutStatusPresent) UserHandler.fillLockoutStatusDependentColumns(columnList, tableNames,baseTableName);
                Criteria crit = null;
                // reqParams carries the generation id into getColumnSearchCriteria and the
                // listener filter calls that receive it.
                reqParams.put("generationId", generationId);
                Criteria columnSearchCriteria = getColumnSearchCriteria(attributeList, reqParams, tableNames, reportId);
                if(Arrays.asList("adsmoudetails","linkedobjecttogpos").contains(listener.baseTableName.toLowerCase()))
                {
		             Long actionId = (Long) reportRow.get("ACTION_ID");
		             HttpSession session = request.getSession();
		             ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		             ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request,actionId);
					 /*OU ALONG WITH ITS SUBTREE should be excluded*/
					 HashMap ouAndExcludeMap = new HashMap();
					 // A null map adds nothing for that domain. An empty map is widened to the
					 // domain's default naming context with false.
					 for(Object domainName : domainList)
					 {
					     HashMap ouMap = HelpdeskUtil.getDelegatedEscapedOUAndExcludeMapForAction((String) domainName, actionId, authObject);
					     if(ouMap!=null)
					     {
						     if(ouMap.isEmpty())
						     {
						     	ouMap.put(DomainUtil.getDefaultNamingContext((String) domainName),false);
						     }
					         ouAndExcludeMap.putAll(ouMap);
					     }
					 }
					 Criteria ouCriteria = OUUtil.getOUCriteriaForExludedOus(listener.baseTableName,ouAndExcludeMap);
					 if(ouCriteria != null)
					 {
						 columnSearchCriteria = columnSearchCriteria==null?ouCriteria:columnSearchCriteria.and(ouCriteria);
					 }
					 if(!tableNames.contains(listener.baseTableName))
					 {
					     tableNames.add(listener.baseTableName);
					 }   
                 }
				 boolean isInputAvailableForLinkedGPOs = false;
                 Criteria rvcFilterCriteria = null;
                 if(reqParams.has("reportResultFilter") && reqParams.getJSONObject("reportResultFilter").length() != 0)
                 {
                     // Invoked reflectively; it receives the current criteria and returns the
                     // combined criteria.
                     Method getReportFilterCriteria = classToInvoke.getMethod("getReportFilterCriteria", new Class[]{Criteria.class, JSONObject.class, ArrayList.class});
                     columnSearchCriteria = (Criteria) getReportFilterCriteria.invoke(null, new Object[]{columnSearchCriteria, reqParams, tableNames});
                 }
                 if(listener != null) {
                     columnSearchCriteria = listener.getMultiDCReportFilterCriteria(columnSearchCriteria, generationId);
                 }

                 if(listener.baseTableName.equalsIgnoreCase("LinkedObjectToGPOs"))
                 {
                    Criteria c = new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_DELETED"),Integer.valueOf(1),0);
                    columnSearchCriteria = columnSearchCriteria == null ? c :columnSearchCriteria.and(c);
                 }

               // Column search feeds crit only in the default view. Other views apply it to the
               // count query further below.
               if (columnSearchCriteria != null && viewOf.equalsIgnoreCase("default"))
                	 crit = columnSearchCriteria;

				//RVC FILTER   
				if(reqParams.has("rvcFilter") && reqParams.getJSONObject("rvcFilter").length() != 0)
                {
					// Without intersect, the RVC filter is ANDed into crit. With intersect it is
					// applied through getRvcFiltersArray instead.
					rvcFilterCriteria = listener.getReportResultFilterCriteria(null, reqParams, tableNames);
					if(!intersect)
					{
						if(crit!=null)
						{
							if(rvcFilterCriteria != null)
							crit = crit.and(rvcFilterCriteria);
						}
						else
						{
							crit = rvcFilterCriteria;
						}
					}
                }
				
				String isMemberOfOrMembers="";
				// If dbFilterDetails is present it must contain a "filters" array, or this throws.
				JSONArray dbFilters = (dbFilterDetails == null) ? null : dbFilterDetails.getJSONArray("filters");
				Criteria dbFilterCriteria = null;
				HashMap memberBasedCriteriaMap = new HashMap();
                if(dbFilters != null && !dbFilters.isEmpty())
                {
				
						HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames,rb);
						dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
						isMemberOfOrMembers = (String) dbCriteriaMap.get("isMemberOfOrMembers");
						if(crit!=null)
						{
							if(dbFilterCriteria != null)
							crit = crit.and(dbFilterCriteria);
						}
						else
						{
							crit = dbFilterCriteria;
						}
					memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
					memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
                }
                if(reportId.equals(522) ) // for ADSM Linked GPOs
                {
                    isInputAvailableForLinkedGPOs = isInputAvailable(generationId);
                    if(!isInputAvailableForLinkedGPOs) // if nothing is given as input then show all GPOs which are linked to some other SOM/container
                    {
                        Criteria nonEmptyLinkCrit = new Criteria(Column.getColumn("ADSMGPOLinks", "GPO_LINK_OBJECT"),"-",1);
                        crit = crit == null ? nonEmptyLinkCrit : crit.and(nonEmptyLinkCrit);
                    }
                }
				
                String RESULT_TABLE_KEY = TABLE_KEY;
                String uniqueColumn = TABLE_KEY;
                // These report ids set the key column name used by the count query, the row fetch
                // and the multiple-value lookup.
                if(reportId.intValue() == 440 || reportId.intValue() == 442) {
                    RESULT_TABLE_KEY = "UNIQUE_ID";
                    uniqueColumn = "UNIQUE_ID";
                } else if((reportId.intValue() >= 55 && reportId.intValue() <= 57) || (reportId.intValue() >= 44 && reportId.intValue() <= 50) || reportId.intValue() == 53) {
                    RESULT_TABLE_KEY = "OBJECT_ID";
                    uniqueColumn = "OBJECT_ID";
                } else if(reportId.intValue() ==  801 || reportId.intValue() ==  951 || reportId.intValue() ==  803 ) {
                     RESULT_TABLE_KEY = "SHARE_ID";
                     uniqueColumn = "SHARE_ID";
                } else if(reportId .intValue() == 957 || reportId.intValue() == 804 || reportId.intValue() == 954 || reportId.intValue() == 958) {
                     RESULT_TABLE_KEY = "ACLS_ID";
                     uniqueColumn = "ACLS_ID";
                }else if(reportId.intValue() == 6052) {
                    RESULT_TABLE_KEY = "SEARCH_ID";
                    uniqueColumn = "SEARCH_ID";
                    uniqueColumn = "SEARCH_RESULT_ID";
                }else if(reportId.intValue() == AllGPOLinksReportListener.REPORT_ID || reportId.intValue() == 529) {
                		RESULT_TABLE_KEY = "COMBINED_GUID";
                		uniqueColumn = "COMBINED_GUID";
                }
                resultTable.put("uniqueColumn",uniqueColumn);

                SelectQuery sq = null;
                JSONArray rvcFiltersArray = new JSONArray();
                // Branch order matters: intersect takes precedence over the report-specific,
                // replication and temp-table count queries.
                if(intersect)
                {
                	rvcFiltersArray = listener.getRvcFiltersArray(reqParams);
                	sq = getIntersectCountSQ(generationId,resultTableName,RESULT_TABLE_KEY,rvcFiltersArray,isTempTableResult,viewOf);
                }
                else if(reportId.intValue() == 6052) {
                    sq = getCountSQ(crit,generationId,resultTableName,tableNames,RESULT_TABLE_KEY,uniqueColumn,baseTableName,new Hashtable());
                } 
                else if(ReplicationUtil.isReplicationReport(reportId)) {
                   sq = getCountSQ(crit,generationId,resultTableName,tableNames,RESULT_TABLE_KEY);
                 } else if(isTempTableResult) { //is AdvancedDQueryReport
                    // The generation is already fixed by the table name resolved from it, so null
                    // is passed in its place.
                    sq = getCountSQ(crit,null,resultTableName,tableNames,RESULT_TABLE_KEY,Boolean.TRUE,isMemberOfOrMembers, memberBasedCriteriaMap,viewOf);
                } else  { 
                    sq = getCountSQ(crit,generationId,resultTableName,tableNames,RESULT_TABLE_KEY,Boolean.FALSE,"",viewOf);
                }
				//outside the default view and without intersection, count only the objects matching the column search
                if(!viewOf.equalsIgnoreCase("default") && !intersect && columnSearchCriteria != null)
                {                	
                	// setCriteria replaces whatever criteria the count query was built with.
                	sq.setCriteria(columnSearchCriteria);
                }
                if(reportId.equals(522) && !isInputAvailableForLinkedGPOs) //for linked GPOs
                {
                    // Joins the links table for report 522 when the non-empty link condition was
                    // added to crit above.
                    sq.addJoin(new Join(Table.getTable("ADSMGPODetails"),Table.getTable("ADSMGPOLinks"), new String[]{RESULT_TABLE_KEY}, new String[]{"OBJECT_GUID"},1));
                }
                Integer count = DBUtil.getCount(sq);
                resultTable.put("count", count);
                if(count==0 && (reportId==520 && loginId.equals(CommonUtil.ADMIN_LOGIN_ID))){
                	resultTable.put("noDataText", rb.getString("admp.deleg.hdt_deleg.hdt_reports.no_data_available"));
                }
                if(count != null && count.intValue() != 0)
                {
                    /*startIndex starts from 1*/
                    Integer startIndex =  (Integer) pageNavigateData.get("startIndex");
                    Integer numOfObjs =  (Integer) pageNavigateData.get("range");
                    if(startIndex.intValue() > count.intValue() ) // when startIndex > count then the last available page is selected
                    {
                        // Jumps to the last page; startIndex is 1-based. For example, count 45 and
                        // range 20 give 41. A range of 0 throws here.
                        startIndex =  (count/numOfObjs) * numOfObjs + 1;
                        pageNavigateData.put("startIndex", startIndex);
                    }
                    // The base table is passed to getResultRows on its own, so it is removed from
                    // the join list.
                    tableNames.remove(baseTableName);
                    Integer sortAttributeId = reqParams.optInt("sortAttribId",-1);
                    // -1 means no sort attribute was requested.
                    if(sortAttributeId.equals(new Integer(-1)))
                    {
                        sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList);
                    }
                    JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                    // This also falls back to the default when the requested sort attribute is not
                    // among the shown columns.
                    if(sortAttributeProp == null) {//if the attribute is not present in the attribute list
                        sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList);
                        sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                    }
                    ArrayList<String> uniqueIdList =  new ArrayList<String>(); //need to find unique to fetch all multiple values of this unique at a time
                    JSONObject resultMap =  new JSONObject();
                    if(isTempTableResult)
                    {
                        resultMap =  getResultRows(null, baseTableName, resultTableName, tableNames, columnList, attributeList, rvcFilterCriteria, columnSearchCriteria,dbFilterCriteria, sortAttributeProp,reqParams.getBoolean("sortingOrder"), startIndex.intValue(), numOfObjs.intValue(), multipleValuesSids,isRelationTypeExists,RESULT_TABLE_KEY,reportId,loginId,rvcFiltersArray,uniqueColumn,uniqueIdList,isTempTableResult.booleanValue(),isMemberOfOrMembers, memberBasedCriteriaMap,viewOf, managerColumns);
                        // Temp-table results look up multiple values by the result key, while
                        // other results use uniqueColumn.
                        getMultipleValues(attributeList,multipleValuesSids, RESULT_TABLE_KEY, (Criteria) null);
                    }
                    else {
                        resultMap =  getResultRows(generationId, baseTableName, resultTableName, tableNames, columnList, attributeList, rvcFilterCriteria, columnSearchCriteria, dbFilterCriteria,sortAttributeProp,reqParams.getBoolean("sortingOrder"), startIndex.intValue(), numOfObjs.intValue(), multipleValuesSids,isRelationTypeExists,RESULT_TABLE_KEY,reportId,loginId,rvcFiltersArray,uniqueColumn,uniqueIdList,isTempTableResult.booleanValue(),isMemberOfOrMembers, memberBasedCriteriaMap,viewOf, managerColumns);
                        getMultipleValues(attributeList,multipleValuesSids, uniqueColumn, (Criteria) null);
                    }
                    resultRows = replaceLinkedValues(loginId,resultMap,linkedAttributes,multipleValuesSids,uniqueIdList,RESULT_TABLE_KEY,viewOf);
                    listener.fillObjectType(resultRows);
                    resultTable.put("sortAttributeId",sortAttributeId);
                    resultTable.put("sortingOrder",reqParams.getBoolean("sortingOrder"));
                }
                resultTable.put("resultRows", resultRows);
                resultTable.put("multipleValuesSids", multipleValuesSids);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return resultTable;
    }
}
