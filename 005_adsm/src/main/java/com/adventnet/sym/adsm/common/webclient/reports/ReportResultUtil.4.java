package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportResultUtil
{
    static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Sets only "recordsCount", plus "errorMsg" when the count is null or zero. The other
     * attributes are left to setReportRows. Under OU-based delegation, an OU report counts only
     * OUs the session's delegation allows.
     */
    public static void getSearchResultRowsCount(HttpServletRequest request,ReportBean bean,Long generationId, ArrayList attributelist) {
        AbstractListener listener = bean.getListener();
        HttpSession session=request.getSession();
		ADMPAuthObject authObject=null;
		HashMap ouAndExcludeMap=null;
        Criteria columnSearchCriteria = null;
		Integer reportId =(Integer)bean.get("reportId");
		String[] domains=null;
		ArrayList tableNames = new ArrayList();
        // The delegation filter applies only when the listener's base table is ADSMOUDetails. The
        // bean's "domains" must then hold at least one DN, because the domain is taken from the
        // first entry.
        if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && listener.baseTableName.equalsIgnoreCase("ADSMOUDetails"))
		{
			domains = (String[]) bean.get("domains");
			Long actionId = ClientUtil.getActionId(reportId);
			String domainName = DomainUtil.getDomainNamefromDN(domains[0]);
			authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,actionId,authObject);
			columnSearchCriteria = OUUtil.getOUCriteriaForExludedOus(listener.baseTableName,ouAndExcludeMap,actionId);
            // The base table is added so the count query can join it, since the OU criteria refer
            // to its columns.
            tableNames.add(listener.baseTableName);
		}
		
        SelectQuery  sq =  getCountSQ(columnSearchCriteria, generationId, listener.getResultTableName(), tableNames, listener.tableKey);
        Integer count = DBUtil.getCount(sq);
        if (count == null || count.intValue() == 0) {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            // A listener error message is shown once and then cleared, so it does not carry over
            // to the next request on the same listener.
            if (listener.errorMessage != null) {
                request.setAttribute("errorMsg", listener.errorMessage);
                listener.errorMessage = null;
            }
            else {
                request.setAttribute("errorMsg",rb.getString("client.admin.SearchListener.no_reports_available"));
            }
        }
        // A null count is logged and set as "recordsCount" as it is.
        reportLogger.log(Level.INFO,"REPORT COUNT : "+count);
        request.setAttribute("recordsCount", count);
    }


    public static JSONArray getOutputFiltersList(Integer reportId, Long generationId,int fromIndex) {
    	ArrayList<Hashtable<String, ArrayList<Hashtable<String,Object>>>> cvcInputList = ReportResultInputUtil.getCVCSelectedInputList(reportId, generationId, Integer.valueOf(fromIndex), null);
    	return getOutputFiltersList(cvcInputList);
    }
    /**
     * Builds the output-filter list from whichever input list is found. If several entries carry
     * one of the four keys, the last one wins. If none does, the result is an empty array.
     */
    public static JSONArray getOutputFiltersList(ArrayList<Hashtable<String, ArrayList<Hashtable<String,Object>>>> cvcInputList) {
    	JSONArray opFiltersList = new JSONArray();
		JSONObject jsonObj = null;
    	try {
	    	ArrayList<Hashtable<String,Object>> list = new ArrayList<Hashtable<String,Object>>();
			for (Hashtable<String, ArrayList<Hashtable<String,Object>>> hash: cvcInputList) {
				if (hash.containsKey("trusteesList")) {
	    			list = (ArrayList<Hashtable<String,Object>>) hash.get("trusteesList");
	    			continue;
				}
				if (hash.containsKey("operatingSystem")) {
	    			list = (ArrayList<Hashtable<String,Object>>)hash.get("operatingSystem");
	    			continue;
	    		}
				if (hash.containsKey("pathList")) {
	    			list = (ArrayList<Hashtable<String,Object>>)hash.get("pathList");
	    			continue;
	    		}
				if (hash.containsKey("selectedGPOs")) {
					list = (ArrayList<Hashtable<String,Object>>)hash.get("selectedGPOs");
	    			continue;
	    		}
	    	}
	    	// Only objectName is HTML-escaped; inputId and objectGUID are copied as they are.
	    	for (Hashtable<String,Object> details : list) {
	    		jsonObj = new JSONObject();
				jsonObj.put("inputId",details.get("inputId"));
				jsonObj.put("objectName",ClientUtil.htmlEscape((String)details.get("objectName")));
				jsonObj.put("objectGUID",(String)details.get("objectGUID"));
				
				opFiltersList.put(jsonObj);
		    }
    	} catch (Exception exception) {
			exception.printStackTrace();
    	}
    	
    	return opFiltersList;
    }
    
    /**
     * Counts the result rows under the combined column-search and delegation criteria. For the
     * showList actions it also loads one page of rows. The same criteria are passed to getRows so
     * the page matches the count.
     */
    public static void setReportRows(HttpServletRequest request,ReportBean bean,Long generationId, ArrayList attributelist,String action,Hashtable requestProperties) {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        HttpSession session=request.getSession();
        Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        AbstractListener listener = bean.getListener();
		Integer reportId =(Integer)bean.get("reportId");
        ArrayList tableNames = new ArrayList();
        request.getParameterValues("inputs");
        request.getParameter("inputChange");
        Criteria crit = null,reportFiltercriteria = null;
        Criteria columnSearchCriteria = getColumnSearchCriteria(request, bean,attributelist,tableNames);
        String inputSource =(String)bean.get("inputSource");
       	// inputSource must be non-null here. Results whose input came from another report skip the
       	// OU delegation filter.
       	if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && listener.baseTableName.equalsIgnoreCase("ADSMOUDetails") && !inputSource.equalsIgnoreCase("reports"))
		{
			String[] domains = (String[]) bean.get("domains");
			Long actionId = ClientUtil.getActionId(reportId);
			String domainName = DomainUtil.getDomainNamefromDN(domains[0]);
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,actionId,authObject);
			Criteria ouCriteria = null;
			ouCriteria = OUUtil.getOUCriteriaForExludedOus(listener.baseTableName,ouAndExcludeMap,actionId);
			if(ouCriteria != null)
			{
				if(columnSearchCriteria == null)
				{
					columnSearchCriteria = ouCriteria;
				}
				else
				{
					columnSearchCriteria = columnSearchCriteria.and(ouCriteria);
				}
			}
			// The check avoids adding the base table twice when the column search already required
			// it.
			if(!tableNames.contains(listener.baseTableName))
			{
				tableNames.add(listener.baseTableName);
			}
		}

        if (columnSearchCriteria != null) {
            crit = columnSearchCriteria;
        }

        SelectQuery sq = getCountSQ(crit, generationId, listener.getResultTableName(),tableNames, listener.tableKey);
        // Group reports are narrowed to the groups in OUs the login may see. This does not apply
        // to the admin login or to report 4013.
        if(listener.baseTableName.equalsIgnoreCase("ADSMGroupGeneralDetails"))
        {
             Criteria grpCrit = null;
            if( !loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && ( listener.reportId == null || !listener.reportId.equals(4013) ))
            {
                ArrayList ouListForAction = null;
                // A delegated OU list is looked up only when the report has an action id.
                // Otherwise getOUCriteria receives a null list.
                if(listener.reportId != null)  {
                    Long actionId = ClientUtil.getActionId(listener.reportId);
                    if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != null )
                    {
                        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                        ouListForAction = HelpdeskUtil.getDelegatedOUListForAction(listener.domainName,actionId, authObject);
                    }
                }
                grpCrit =  HelpdeskUtil.getOUCriteria(loginId,listener.domainName,"ADSMGroupGeneralDetails","DISTINGUISHED_NAME",ouListForAction,new HashMap(),true);
            }
            if(grpCrit != null){
                // The join on OBJECT_GUID makes the base-table columns in grpCrit usable in the
                // count query. This assumes getCountSQ left a non-null criteria on sq to AND with.
                sq.addJoin(new Join(listener.getResultTableName(),listener.getBaseTableName(),new String[] {"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2));
                sq.setCriteria(sq.getCriteria().and(grpCrit));
                // The group filter is also folded into columnSearchCriteria so the rows fetched
                // below match the count.
                if(columnSearchCriteria == null){
                    columnSearchCriteria = grpCrit;
                } else{
                    columnSearchCriteria = columnSearchCriteria.and(grpCrit);
                }
            }
        }
        Integer count = DBUtil.getCount(sq);
        
        reportLogger.log(Level.INFO,"REPORT COUNT is  : "+count +" for the generation id : "+ generationId);

        if (count != null && count.intValue() != 0) {
            // An updatedCount of -1 records that results were found. When a later request returns
            // none, the "no reports available" message is then suppressed.
            if (listener.updatedCount == 0){
                listener.updatedCount = -1;
            }
            Integer range = (Integer) bean.get("RANGE");
            Long startIndex = (Long) requestProperties.get("FROM_INDEX");
            Integer attributeId = (Integer) requestProperties.get("attributeId");
            // A missing sort attribute, or -1, means the report's default sort attribute.
            if(attributeId ==null || attributeId.equals(new Integer(-1)))
            {
                attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
            }
            String ascending = (String) requestProperties.get("ascending");
            // Rows are loaded only for these two actions. Other actions get just the count, the
            // sort order and the error list.
            if(action.equalsIgnoreCase("showList") || action.equalsIgnoreCase("showListPermissions"))
            {
                Properties attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);
                // An attribute id not present in attributelist also falls back to the default sort
                // attribute.
                if(attributeProp==null)
                {
                    attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
                    attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);
                }
                Hashtable multipleValuesSids = new Hashtable();
                ArrayList<String> uniqueIdList = new ArrayList<String>();
            ArrayList list = getRows(listener,generationId, listener.getResultTableName(), attributelist,attributeProp, new Boolean(ascending).booleanValue(),startIndex.intValue(),range.intValue(),multipleValuesSids,reportFiltercriteria,columnSearchCriteria,listener.tableKey, new ArrayList<String>());

            ReportHandler.getMultipleValues(attributelist,multipleValuesSids,listener.tableKey,null);


            // management related rows
            String baseTable =null;

            Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<String,ArrayList<JSONObject>>();

            // baseTable is the TABLE_NAME of the first attribute in the list. Member, memberOf and
            // directReports attributes are grouped by LDAP name for the management lookup.
            for (int i=0;i<attributelist.size();i++) {
                Properties atttributeProp = (Properties) attributelist.get(i);
                String tableName = (String) atttributeProp.get("TABLE_NAME");
                String ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME");

                if ("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName)) {
                   ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<JSONObject>();
                        linkedAttributes.put(ldapName, attribList);
                    }
                    attribList.add(FcJSONUtility.propertyToJSONObject(atttributeProp));
                }
                if (baseTable == null) {
                    baseTable = tableName;
                }
            }

           JSONObject resultMap =  new JSONObject();
           for (int i=0;i<list.size();i++) {
               Hashtable hTable = (Hashtable) list.get(i);
               // Every row must carry a non-null OBJECT_GUID. Rows that map to the same unique id
               // overwrite each other in resultMap, but each one is still added to uniqueIdList.
               Object guid = hTable.get("OBJECT_GUID");
               String uniqueId = ObjectUVHCache.getUniqueIdStr(baseTable, guid.toString());
               uniqueIdList.add(uniqueId);
               resultMap.put(uniqueId, hTable);
           }                
            
           replaceLinkedValuesForMgmt(loginId,resultMap,linkedAttributes,multipleValuesSids,uniqueIdList,"UNIQUE_ID");



            getCustomizedMultipleValues(multipleValuesSids);            
            request.setAttribute("multipleValuesSids",multipleValuesSids);
            request.setAttribute("result",list);
            request.setAttribute("tableKey",listener.tableKey);
            }
            request.setAttribute("sortAscending",ascending);
            request.setAttribute("recordsCount",count);
            request.setAttribute("errorList",listener.errorList);
        } else {
            if (listener.errorMessage != null) {
                request.setAttribute("errorMsg", listener.errorMessage);
                listener.errorMessage = null;
            }
            else if (listener.updatedCount != -1) {
                    request.setAttribute("errorMsg",rb.getString("client.admin.SearchListener.no_reports_available"));
            }
        }


    }
    
    /**
     * Request-parameter variant. The report-filter criteria are ANDed into the count criteria. An
     * "intersect" request is counted by the listener instead of by getCountSQ.
     */
    public static void setReportRows(HttpServletRequest request,ReportBean bean,Long generationId, ArrayList attributelist, ReportReqParams reqParams) {
        AbstractListener listener = bean.getListener();
		Integer reportId =(Integer)bean.get("reportId");
        
        AdventNetResourceBundle rb = reqParams.getRb();

        ArrayList tableNames = new ArrayList();    
        request.getParameterValues("inputs");
        request.getParameter("inputChange");
        String isIntersect = request.getParameter("intersect");
        Criteria crit = null,reportFiltercriteria = null;
        Criteria columnSearchCriteria = getColumnSearchCriteria(attributelist, reqParams, tableNames);
        // The listener may add its own filter to the column search and add tables to tableNames,
        // so this must run before the count query is built.
        columnSearchCriteria = listener.getReportFilterCriteria(columnSearchCriteria, reqParams, tableNames);
        reportFiltercriteria = listener.getReportResultFilterCriteria(reqParams, crit);

			
        if (columnSearchCriteria != null) {
            crit = columnSearchCriteria;
        }
        if (reportFiltercriteria != null) {
            // Example: a column search on name plus a report filter on status gives count criteria
            // of name AND status. getRows receives the two separately.
            crit = crit != null ? crit.and(reportFiltercriteria) : reportFiltercriteria;
        }
        SelectQuery sq=null;
        Integer count=0;
        if (isIntersect != null && isIntersect.equalsIgnoreCase("true")) {
        	count = listener.getIntersectCountSQ(columnSearchCriteria, listener, generationId, tableNames, reqParams);
		} else {
			sq = getCountSQ(crit, generationId, listener.getResultTableName(),tableNames, listener.tableKey);
			count = DBUtil.getCount(sq);
		}
        
        // "recordsCount" is set before the zero check, so even an empty result reports its count.
        request.setAttribute("recordsCount", count);
        reportLogger.log(Level.INFO,"REPORT COUNT is  : "+count +" for the generation id : "+ generationId);

        if (count != null && count.intValue() != 0) {
            if (listener.updatedCount == 0){
                listener.updatedCount = -1;
            }
            Integer attributeId = reqParams.getSortAttribId();
            if(attributeId ==null || attributeId.equals(new Integer(-1)))
            {
                attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
            }
            Properties attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);
            if(attributeProp==null)
            {
                attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
                attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);
            }
            Hashtable multipleValuesSids = new Hashtable();
            
            ArrayList list = getRows(listener,generationId, listener.getResultTableName(), attributelist,attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(),reqParams.getFromIndex(),reqParams.getRange(),multipleValuesSids,reportFiltercriteria,columnSearchCriteria,listener.tableKey, new ArrayList<String>(), reqParams,isIntersect,false);
            
            // The multi-value lookup is narrowed by the listener's own criteria for this request.
            Criteria criteria = listener.getMultiValueCrit(request, listener.getResultTableName(), bean, reqParams);
            ReportHandler.getMultipleValues(attributelist,multipleValuesSids,listener.tableKey,criteria,Integer.valueOf(reqParams.getReportId()));
            getCustomizedMultipleValues(multipleValuesSids);
            request.setAttribute("multipleValuesSids",multipleValuesSids);
            request.setAttribute("result",list);
            request.setAttribute("tableKey",listener.tableKey);
            request.setAttribute("errorList",listener.errorList);
        } else {
            if (listener.errorMessage != null) {
                request.setAttribute("errorMsg", listener.errorMessage);
                listener.errorMessage = null;
            }
            else if (listener.updatedCount != -1) {
                    request.setAttribute("errorMsg",rb.getString("client.admin.SearchListener.no_reports_available"));
            }
        }
    }

    
    
	/**
	 * Default intersect count: the distinct tableKey values of the result table that also appear
	 * in the intersect subquery.
	 */
	private static SelectQuery getIntersectCountSQ(Long generationId,String resultTableName, String tableKey, JSONArray rvcFiltersArray){
		return getIntersectCountSQ(generationId, resultTableName, tableKey, rvcFiltersArray, Boolean.FALSE, "default");
	}
	/**
	 * For "member" and "memberof", the result table is joined to ADSMLinkedAttrMemberDetails on
	 * the front link or back link id. Rows are grouped by linked UNIQUE_ID. The outer query then
	 * counts the groups. Example: three members of group A and two of group B give two groups, so
	 * the count is 2.
	 */
	private static SelectQuery getIntersectCountSQ(Long generationId,String resultTableName, String tableKey, JSONArray rvcFiltersArray, boolean isTempTableResult, String viewOf){
		SelectQuery sq = null;
		try {
			Table resultTable = new Table(resultTableName,"ResultTable");
			sq = new SelectQueryImpl(resultTable);
			if(viewOf.equalsIgnoreCase("member")){
				sq.addJoin(new Join(resultTable, Table.getTable("ADSMLinkedAttrMemberDetails"), new String[]{tableKey}, new String[]{"FRONTLINK_OBJECT_ID"}, 1));
			}else if(viewOf.equalsIgnoreCase("memberof")){
				sq.addJoin(new Join(resultTable, Table.getTable("ADSMLinkedAttrMemberDetails"), new String[]{tableKey}, new String[]{"BACKLINK_OBJECT_ID"}, 1));
			}
			Column column = Column.getColumn("ResultTable",tableKey,"UNIQ_ID");
			Column countColumn = new Column();
			if(viewOf.equalsIgnoreCase("default")){
				countColumn = column.distinct().count();
			}else{
				sq.addGroupByColumn(new Column("ADSMLinkedAttrMemberDetails", "UNIQUE_ID"));
				countColumn = column.count();
				// The alias lets the outer query refer to the per-group count column by the name
				// UNIQ_ID.
				countColumn.setColumnAlias("UNIQ_ID");
			}
			sq.addSelectColumn(countColumn);
			SelectQuery subInnerQuery = getIntersectSubquery(rvcFiltersArray,resultTableName,generationId,tableKey,isTempTableResult);
			DerivedTable derivedTable = new DerivedTable("SubInnerQuerytable", subInnerQuery);
			// Join type 2 limits the counted rows to keys returned by the intersect subquery.
			sq.addJoin(new Join(resultTable,derivedTable,new String[]{tableKey},new String[]{tableKey},2));
			if(viewOf.equalsIgnoreCase("default")){
				return sq;
			}
			
			DerivedTable derivedTable1= new DerivedTable("derivedTable",sq);
			SelectQuery query = new SelectQueryImpl(derivedTable1);
			query.addSelectColumn(Column.getColumn(derivedTable1.getTableName(), "UNIQ_ID").count());
			return query;
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return sq;
	
	}


    /**
     * Shortest form: no report filter config, temp-table flag false, empty member flag.
     */
    public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey){		
        return getCountSQ(c, generationId, resultTableName, tableNames, tableKey, null,Boolean.FALSE,"");		
    }


		public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,String isMemberOfOrMembers, HashMap memberBasedCriteriaMap){		
		return getCountSQ(c, generationId, resultTableName, tableNames, tableKey, null,Boolean.FALSE,isMemberOfOrMembers, memberBasedCriteriaMap);		
	}

		public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,Boolean isTempTableResult,String isMemberOfOrMembers, String viewOf){		

		return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, null,isTempTableResult,"",null, viewOf);

	}
		
		public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,Boolean isTempTableResult,String isMemberOfOrMembers,HashMap memberBasedCriteriaMap, String viewOf){		

		return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, null,isTempTableResult,isMemberOfOrMembers, memberBasedCriteriaMap,viewOf);

		}

		/**
		 * Forwards with a null report filter config.
		 */
		public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,Boolean isTempTableResult,String isMemberOfOrMembers){
       return getCountSQ(c, generationId, resultTableName, tableNames, tableKey, null,isTempTableResult,isMemberOfOrMembers);
    }

    /**
     * Forwards with the temp-table flag set to false.
     */
    public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,ReportFilterConfig reportFilterConfig){
        return getCountSQ(c, generationId, resultTableName, tableNames, tableKey, reportFilterConfig,Boolean.FALSE);
    }    

    public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,ReportFilterConfig reportFilterConfig,Boolean isTempTableResult) {
    	return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, reportFilterConfig,Boolean.FALSE);
    }

    /**
     * Passes the "default" view, which counts distinct keys with no member join.
     */
    public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,String baseTableName,ArrayList tableNames, String tableKey,ReportFilterConfig reportFilterConfig,Boolean isTempTableResult) {
	return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, reportFilterConfig,Boolean.FALSE,"", null, "default");
    }

    public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,ReportFilterConfig reportFilterConfig,Boolean isTempTableResult,String isMemberOfOrMembers){
       return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, reportFilterConfig,Boolean.FALSE,isMemberOfOrMembers, null, "default");
    }    
}
