/*
 * Reads directory group records from the ADSMGroupGeneralDetails table, and rows of
 * ADSMMailBoxObjects whose OBJECT_CLASS is msExchDynamicDistributionList, for listings, counts,
 * lookups, workflow requests and authorisation checks. Many methods build a Criteria from the
 * domain, IS_DELETED = 1, a name pattern, a GROUPTYPE filter from getCriteria and an OU
 * restriction chosen from the login, the OU_BASED_DELEGATION setting or workflow mode. They then
 * run one SelectQuery through the persistence layer or RelationalAPI. Long overload chains fill in
 * defaults and end in a few worker methods. Large DN lists are queried in chunks, or above
 * MAX_IN_QUERY_COUNT through a temporary table loaded from a file. Results come back as
 * DataObjects, counts, lists, or Hashtables of Properties keyed by a lower-cased column value.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.SingleObjectModificationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * Has only static members and keeps no state between calls, so its methods can be called in any
 * order; each query either gets its own connection from RelationalAPI and closes it, or goes
 * through the shared persistence object.
 */
public class GroupHandler {

	/**
	 * GROUPTYPE column values that getCriteria tests by equality; a group whose stored value is
	 * none of these seven never matches a type or scope filter.
	 */
	public static final Long globalSecurity = -2147483646L;
	public static final Long globalDsitribution = 2L;
	public static final Long domainLocalSecurity = -2147483644L;
	public static final Long builtInDomainLocalSecurity = -2147483643L;
	public static final Long domainLocalDsitribution = 4L;
	public static final Long universalSecurity = -2147483640L;
	public static final Long universalDsitribution = 8L;
	/**
	 * Above this many DNs the chunked reader first tries the temp-table loader; the separate 1000
	 * threshold used in getGroupsPropFromDN and getGroupsProperties decides whether the chunked
	 * reader is used at all.
	 */
	private static final int MAX_IN_QUERY_COUNT=10000;
	
	/**
	 * Shortest count entry: no extra criteria, not a workflow request, no OU exclusion map, child
	 * OUs included and built-in domain-local groups kept.
	 */
	public static int getGroupsCount(String defaultNamingContext, String searchPattern,
			String groupType, String groupScope, Long loginId, ArrayList ouList, String updateList, String field) {
      return getGroupsCount(defaultNamingContext, searchPattern, groupType, groupScope, loginId, ouList, updateList, field, null);
    }
	
	/**
	 * Adds an extra criteria that is ANDed onto the count filter; a null c adds nothing.
	 */
	public static int getGroupsCount(String defaultNamingContext, String searchPattern,
			String groupType, String groupScope, Long loginId, ArrayList ouList, String updateList, String field, Criteria c) {
      return getGroupsCount(defaultNamingContext, searchPattern, groupType, groupScope, loginId, ouList, updateList, field, c, false);
    }
	
	/**
	 * Adds the workflow-request switch, still with no exclusion map and child OUs included.
	 */
	public static int getGroupsCount(String defaultNamingContext, String searchPattern,
			String groupType, String groupScope, Long loginId, ArrayList ouList, String updateList, String field, Criteria c, boolean isWfRequestCreation) {
			return getGroupsCount(defaultNamingContext, searchPattern,
					groupType, groupScope, loginId, ouList, updateList, field, c, isWfRequestCreation, null, false);
    }
	
	/**
	 * Adds the OU exclusion map and child-OU exclusion; built-in domain-local groups stay in the
	 * count.
	 */
	public static int getGroupsCount(String defaultNamingContext, String searchPattern,
			String groupType, String groupScope, Long loginId, ArrayList ouList, String updateList, String field, Criteria c, boolean isWfRequestCreation, HashMap ouAndExcludeMap, boolean isExcludeChildOu) {
             return getGroupsCount(defaultNamingContext, searchPattern,
    				groupType, groupScope, loginId, ouList, updateList, field, c, isWfRequestCreation, ouAndExcludeMap, isExcludeChildOu, false);
	}
	
	/**
	 * Returns the number of live groups in one domain that pass every filter, or 0 when the query
	 * yields nothing or any step throws. Example: pattern "sales*", groupType "security", no
	 * scope, no workflow gives DOMAIN_NAME = domain AND IS_DELETED = 1 AND GROUP_NAME tested
	 * against "sales*" AND GROUPTYPE equal to one of the four security constants, then the login's
	 * OU criteria is ANDed on.
	 */
	public static int getGroupsCount(String defaultNamingContext, String searchPattern,
			String groupType, String groupScope, Long loginId, ArrayList ouList, String updateList, String field, Criteria c, boolean isWfRequestCreation, HashMap ouAndExcludeMap, boolean isExcludeChildOu, boolean isExcludeBuiltInLocalGroups) {
		Connection connection = null;
		Integer ret = null;
		String domainName = null;
		DataSet dataSet = null;
		try{
			// Report 109's last run is looked up for login 1; when none is recorded, init runs
			// that report's task for this domain first so the group table has rows before
			// counting.
			Integer reportId  = 109;
			Long ret1  = ReportHandler.getRecentlyGeneratedReports(reportId, Long.valueOf(1)); 
			
			// When no domain name is mapped to the naming context, the context string itself is
			// used, so the DOMAIN_NAME filter always has a value.
			domainName = DomainUtil.getDomainName(defaultNamingContext);
			if(domainName==null) {
				domainName=defaultNamingContext;
			}
			
			if(ret1 == null){
				init(domainName, defaultNamingContext, reportId);
			}

			// Only the string "true", in any case, triggers a refresh, and a null pattern is
			// replaced by "*" for it; the 0 from updateGroups is replaced by the query's count
			// whenever the query returns a row.
			if (updateList != null && updateList.equalsIgnoreCase("true")){
			  if(searchPattern == null) {
			    searchPattern = "*" ;
			  }
			  ret = updateGroups(defaultNamingContext, searchPattern, updateList, ouList, loginId);
			}

			String tableName = "ADSMGroupGeneralDetails";
			Column column=Column.getColumn(tableName,"GROUP_NAME"); 

			Criteria criteria =new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);

			// Only rows whose IS_DELETED equals 1 are counted, matching the filter used by the
			// listing methods in getGroupsProps.
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"IS_DELETED"),Integer.valueOf(1),0));

			if(searchPattern != null){
				criteria = criteria.and(new Criteria( column, searchPattern, 2, false));
			}
			
			// getCriteria returns null for unknown text, for both values null and for scope
			// "Global" alone; then no GROUPTYPE restriction is added.
			Criteria grpTypeCriteria = getCriteria(groupType, groupScope, isExcludeBuiltInLocalGroups);

			if(grpTypeCriteria != null) {
			    criteria = criteria.and(grpTypeCriteria);
			}	
			Criteria ouCrit =null;
			// Outside workflow request creation the login's delegated OUs restrict the count, and
			// with OU-based delegation on the supplied ouList and exclusion map are passed too;
			// during request creation only a non-empty ouList restricts, honouring
			// isExcludeChildOu.
			if(!isWfRequestCreation) {
				
				if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
					String grouptableName = "ADSMGroupGeneralDetails";
					String columnName = "DISTINGUISHED_NAME";
					ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName, grouptableName, columnName,ouList, ouAndExcludeMap);		
				}else{
				
					ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName);
				}
			}
			else {
				if(ouList!=null && !ouList.isEmpty()) {
					ouCrit = OUUtil.getOUCriteria("ADSMGroupGeneralDetails", ouList, isExcludeChildOu);
				}			
			}
			if(ouCrit != null) {
				criteria = criteria.and(ouCrit);
	    } 

	    // The caller's criteria is ANDed last, after the OU restriction.
	    if(c!=null){
			criteria = criteria.and(c);
	    }

	    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName)); 

		if(criteria != null) {
	    	sq.setCriteria(criteria);
	    }

		// COUNT over a null-table "*" column yields a single row; the loop below keeps the value
		// of the last row read.
		Column countColumn = Column.getColumn(null,"*");
	    sq.addSelectColumn(countColumn.count());

	    RelationalAPI relationalAPI = RelationalAPI.getInstance();
	    connection = relationalAPI.getConnection();
	    dataSet = relationalAPI.executeQuery(sq, connection);
	    
	    while(dataSet.next()){
	    	// The count is the single value in column 1.
	    	ret =  (Integer)dataSet.getValue(1);
	    }
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
	        DBUtil.closeDataSetAndConnection(dataSet, connection);
	    }
		// A null count becomes 0, so a failed query and a domain with no matching groups look the
		// same to callers.
		return ret != null ? ret : 0;
	}
	
	/**
	 * Keeps the per-domain filter by passing skipDomainCriteria as false.
	 */
	public static Integer getSUMGroupCount(ArrayList selectedDomainList, String searchPattern,ArrayList ouList,Long loginId, boolean isWorkFlowMode, HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly){
		return getSUMGroupCount(selectedDomainList, searchPattern,ouList,loginId, isWorkFlowMode, ouAndExcludeMap, isUnAuthButReadOnly, false);
	}
	/**
	 * Counts live groups over several domains for report 4002's view. The view columns pick the
	 * base table and the joined tables, the per-domain criteria are ORed, IS_DELETED and the
	 * search criteria are added, and the base table's UNIQUE_ID is counted. Returns 0 when
	 * anything throws.
	 */
	public static Integer getSUMGroupCount(ArrayList selectedDomainList, String searchPattern,ArrayList ouList,Long loginId, boolean isWorkFlowMode, HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly, Boolean skipDomainCriteria) {
		ArrayList groupList = new ArrayList();
		String baseTableName = null;
		Connection connection = null;
  		DataSet dataSet = null;
  		int count =0;
  		try {
  			ArrayList tableNames = new ArrayList();
  				ArrayList objectList = new ArrayList();
  				objectList.add(Integer.valueOf(2));
  			
  			// The view columns configured for report 4002 and this login decide which tables take
  			// part in the query.
  			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(Integer.parseInt(String.valueOf("4002"))),loginId);
  			Criteria finalCriteria = null;
  			for(int i=0;i<attributeList.size();i++) {
  			    Properties attributeProperties = (Properties)attributeList.get(i);
  			    String table = attributeProperties.getProperty("TABLE_NAME");
  			    // The first attribute's table becomes the base table; each other distinct table is
  			    // collected once for a join.
  			    if(baseTableName == null)
  			        baseTableName = table;
  			        if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName))
  				         tableNames.add(table);
  			}
  			// With no view columns the group table is the base, and the check below then does not
  			// add it again as a join.
  			if(attributeList.size() ==0 && baseTableName == null) {
  				baseTableName = "ADSMGroupGeneralDetails";
  			}
  			// When the base is some other table the group table is joined as well, because the
  			// domain, IS_DELETED and OU criteria all name ADSMGroupGeneralDetails columns.
  			if(baseTableName != null && (!baseTableName.equalsIgnoreCase("ADSMGroupGeneralDetails") && !tableNames.contains("ADSMGroupGeneralDetails"))) {
  				tableNames.add("ADSMGroupGeneralDetails");
  			}
  			// With skipDomainCriteria true no per-domain or OU filter is built, and only
  			// IS_DELETED and the search pattern restrict the count.
  			if(!skipDomainCriteria) {
  				// Each domain contributes DOMAIN_NAME = domain AND its OU rule. In workflow mode
  				// ouList is read in step with selectedDomainList, entry k being domain k's OU
  				// list; outside workflow mode isUnAuthButReadOnly skips the delegated-OU
  				// restriction entirely.
  				for(int k=0;k<selectedDomainList.size();k++) {
  				String domainName = (String) selectedDomainList.get(k);
  				Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"), domainName, 0);
  				if(!isWorkFlowMode) {
  					if(!isUnAuthButReadOnly) {
  						Criteria hdtCrit = null;
  						if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
  							String grouptableName = "ADSMGroupGeneralDetails";
  							String columnName = "DISTINGUISHED_NAME";
  							hdtCrit = HelpdeskUtil.getOUCriteria(loginId, domainName, grouptableName, columnName,ouList, ouAndExcludeMap);		
  						}else{
  							hdtCrit = HelpdeskUtil.getOUCriteria(loginId, domainName);
  						}
  					
  						if(hdtCrit != null) {
  							criteria = criteria.and(hdtCrit);
  						}
  					}
  				}
  				else {
  					if(ouList!=null && !ouList.isEmpty()) {
  						criteria = SingleObjectModificationUtil.getOUSearchCriteria(criteria, (ArrayList) ouList.get(k), "ADSMGroupGeneralDetails"); 
  					}
  				}
  			   // Domains are ORed, so a group needs to satisfy only its own domain's branch: (d1
  			   // AND ou1) OR (d2 AND ou2).
  			   if(finalCriteria != null)
  				   finalCriteria = finalCriteria.or(criteria);
  			   else
  				   finalCriteria = criteria;				
  				}
  			}
  			// IS_DELETED is ANDed onto the whole OR, so it applies to every domain branch; with no
  			// domains it is the only filter.
  			if(finalCriteria != null) {
  			    finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","IS_DELETED"), Integer.valueOf(1), 0));
  			}
  			else {
  				finalCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","IS_DELETED"), Integer.valueOf(1), 0);
  			}
  			// SingleObjectModificationUtil receives the current filter and the pattern for report
  			// 4002 and returns the criteria the query uses.
  			if(searchPattern!=null && searchPattern!="") {
  			    finalCriteria = SingleObjectModificationUtil.getSearchCriteria(finalCriteria,searchPattern,Integer.valueOf(Integer.parseInt(String.valueOf("4002"))),loginId);
  			}
  			Table baseTable = Table.getTable(baseTableName);
  			SelectQuery query = new SelectQueryImpl(baseTable);
  			query.setCriteria(finalCriteria);
  			
  			for(int i=0;i<tableNames.size();i++) {
  			    String table = (String)tableNames.get(i);
  			    // Each extra table joins the base table on UNIQUE_ID with join type 1.
  			    Join join = new Join(baseTable, Table.getTable(table),new String[]{"UNIQUE_ID"},new String[]{"UNIQUE_ID"},1);
  			    query.addJoin(join);
  			}
  		    // Counting the base table's UNIQUE_ID yields one row holding the total, read from
  		    // column 1 below.
  		    Column countColumn = Column.getColumn(baseTableName,"UNIQUE_ID").count();
  		    query.addSelectColumn(countColumn);
  			RelationalAPI relationalAPI = RelationalAPI.getInstance();
  			connection = relationalAPI.getConnection();

  			dataSet = relationalAPI.executeQuery(query, connection);
  			groupList = new ArrayList();

  			while (dataSet.next()) {	    
      	 	    count = ((Integer)dataSet.getValue(1)).intValue();
  			}
  		}
  		catch (Exception e) {
  		    e.printStackTrace();
  		}
  		finally {
  			DBUtil.closeDataSetAndConnection(dataSet, connection);
  		}
  		return count;		
  	}
	
	/**
	 * Any objectType other than "computer" in any case, including "user", returns the properties
	 * for the group looked up by getDomainUsersGroupProps; objectType must not be null.
	 */
	public static Properties getDefaultGroupProps(String objectType,String domainName, Long loginId) {
		if(objectType.equalsIgnoreCase("computer")) {
			return getDomainComputersGroupProps(domainName, loginId);
		} else {
			return getDomainUsersGroupProps(domainName, loginId);
		}
	}

	/**
	 * Default column set; the other overload lets callers choose which columns end up in the
	 * returned Properties.
	 */
	public static Properties getDomainComputersGroupProps(String domainName, Long loginId){

		String[] columns = new String[] { 
				"DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUP_TYPE", "GROUP_SCOPE", "OU_NAME", "GROUP_NAME" };
		return getDomainComputersGroupProps(domainName, loginId, columns);
	}
	
	/**
	 * Looks up the group whose SID_STRING is tested against the "-515" literal with comparator 11,
	 * within the login's domain-scope view. hashKey "KEY" names no column, so every matching row
	 * is stored under "KEY" and the last one read wins; null when nothing matches.
	 */
	public static Properties getDomainComputersGroupProps(String domainName, Long loginId, String[] columns){

		String tableName = "ADSMGroupGeneralDetails";
		Criteria criteria = new Criteria(Column.getColumn(tableName,"SID_STRING"),"-515",11,false);
		Hashtable groupProps = getGroupsProperties(domainName,loginId, criteria,"KEY","domain",columns);
		
		return (Properties)groupProps.get("KEY");	
	}

	public static Properties getDomainUsersGroupProps(String domainName, Long loginId){

		String[] columns = new String[] { 
				"DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUP_TYPE", "GROUP_SCOPE", "OU_NAME", "GROUP_NAME" };
		return getDomainUsersGroupProps(domainName, loginId, columns);
	}

	/**
	 * Same lookup as getDomainComputersGroupProps but with the "-513" literal; the result is null
	 * when no row matches.
	 */
	public static Properties getDomainUsersGroupProps(String domainName, Long loginId, String[] columns){

		String tableName = "ADSMGroupGeneralDetails";
		Criteria criteria = new Criteria(Column.getColumn(tableName,"SID_STRING"),"-513",11,false);
		Hashtable groupProps = getGroupsProperties(domainName,loginId, criteria,"KEY","domain",columns);

		return (Properties)groupProps.get("KEY");	
	}	
	
	/**
	 * Returns "" when no group has this DN or the lookup fails, the stored GROUP_NAME otherwise; a
	 * null name in the table also comes back as "".
	 */
	public static String getDisplayNameFromDN(String domainName, Long loginId, String groupDN){
		String displayName = "";
		Properties groupProperty = getGroupPropFromDN(domainName, loginId, groupDN);
		if ( groupProperty != null){		
			displayName = groupProperty.getProperty("GROUP_NAME");
		}
		return displayName;
	}
	
	/**
	 * Uses forest scope, so a group in any domain the login may see in the forest qualifies. The
	 * result map is keyed by the lower-cased DN, which is why groupDN is lower-cased for the
	 * lookup; groupDN must not be null.
	 */
	public static Properties getGroupPropFromDN(String domainName, Long loginId, String groupDN){

		String tableName = "ADSMGroupGeneralDetails";
		Criteria criteria = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),groupDN,0);
		Hashtable groupProps = getGroupsProperties(domainName,loginId, criteria,"DISTINGUISHED_NAME");
		
		return (Properties)groupProps.get(groupDN.toLowerCase());
	}
	
	/**
	 * Action id 0 and no auth object mean getOUCriteria never loads an action-specific delegation
	 * map.
	 */
	public static Hashtable getGroupsPropFromDN(String domainName, Long loginId, ArrayList groupDNList, String scope){
          return getGroupsPropFromDN(domainName, loginId, groupDNList, Long.valueOf(0), null, scope);
	}
	
	/**
	 * Lists of more than 1000 DNs skip the single criteria and are handed to getGroupsProperties,
	 * which splits them into chunks or, above MAX_IN_QUERY_COUNT, tries a temp table. Up to 1000
	 * DNs go in one comparator-8 criteria. groupDNList must not be null, and GROUPTYPE is selected
	 * here in addition to the default columns.
	 */
	public static Hashtable getGroupsPropFromDN(String domainName, Long loginId, ArrayList groupDNList, Long actionId, ADMPAuthObject authObject, String scope){

		String tableName = "ADSMGroupGeneralDetails";
		String hashKey = "DISTINGUISHED_NAME";
		String[] columns = new String[] { 
				"DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUP_TYPE", "GROUP_SCOPE", "OU_NAME", "GROUP_NAME", "GROUPTYPE" };
		
		if(groupDNList !=null && groupDNList.size() > 1000) {
		  return getGroupsProperties(domainName, loginId, null, hashKey, scope, columns, groupDNList, actionId, authObject);
		}
		
		Criteria criteria = new Criteria(Column.getColumn(tableName,hashKey),groupDNList.toArray(),8, false);

		return getGroupsProperties(domainName, loginId, criteria, hashKey, scope, columns, null, actionId, authObject);
	}

	/**
	 * Workflow mode and child-OU exclusion are passed as false.
	 */
	public static Hashtable getGroupsPropFromDN(String domainName, Long loginId, ArrayList groupDNList, String scope, String[] columns){

	  return getGroupsPropFromDN(domainName, loginId, groupDNList, scope, columns, Boolean.valueOf(false), Boolean.valueOf(false));
	}
	
	/**
	 * Goes through getGroupProps, which splits groupDNList into queries of 200 DNs and keys the
	 * rows by lower-cased DN.
	 */
	public static Hashtable getGroupsPropFromDN(String domainName, Long loginId, ArrayList groupDNList, String scope, String[] columns, Boolean isWorkFlowMode, Boolean isExcludeChildOu) {
		
		return getGroupProps(domainName, loginId, "DISTINGUISHED_NAME", scope, columns, groupDNList, isWorkFlowMode, isExcludeChildOu);
	}
	
	/**
	 * No login-based filtering is added here beyond the supplied ouCrit; DOMAIN_NAME is restricted
	 * only when scope is "domain" in any case, and any other scope searches every domain.
	 * groupDNList and scope must not be null.
	 */
	public static Hashtable getGroupsPropFromDN(String domainName, Long loginId, ArrayList groupDNList, Criteria ouCrit, String scope){

		String tableName = "ADSMGroupGeneralDetails";
		Criteria criteria = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),groupDNList.toArray(),8, false);
		if (scope.equalsIgnoreCase("domain")){
		   criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
		   
		}
		if(ouCrit != null) {
		    criteria = criteria.and(ouCrit);
		}

		String[] columns = new String[] { 
				"DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUP_TYPE", "GROUP_SCOPE", "OU_NAME", "GROUP_NAME" };

				return getGroupsProperties(criteria,"DISTINGUISHED_NAME",columns);
	}
	
	/**
	 * Defaults to forest scope.
	 */
	private static Hashtable getGroupsProperties(String domainName, Long loginId, Criteria crit, String hashKey) {
		return getGroupsProperties(domainName, loginId, crit, hashKey, "forest");
	}

	/**
	 * Selects the eight default columns.
	 */
	private static Hashtable getGroupsProperties(String domainName, Long loginId, Criteria crit, String hashKey, String scope) {
		String[] columns = new String[] { 
				"DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUP_TYPE", "GROUP_SCOPE", "OU_NAME", "GROUP_NAME" };
				return getGroupsProperties(domainName, loginId, crit, hashKey, scope, columns);
	}

	/**
	 * No DN list, action 0 and no auth object.
	 */
	private static Hashtable getGroupsProperties(String domainName, Long loginId, Criteria crit, String hashKey, String scope, String[] columns) {
				return getGroupsProperties(domainName, loginId, crit, hashKey, scope, columns, null, Long.valueOf(0), null);
	}

	/**
	 * Workflow mode and child-OU exclusion default to false.
	 */
	public static Hashtable getGroupsProperties(String domainName, Long loginId, Criteria crit, String hashKey, String scope, String[] columns,ArrayList groupDNList, Long actionId, ADMPAuthObject authObject){
          return getGroupsProperties(domainName, loginId, crit, hashKey, scope, columns, groupDNList, actionId, authObject, false, false);
	}
	
	/**
	 * Combines the login's domain and OU criteria with crit and returns Properties keyed by the
	 * lower-cased value of the hashKey column. A null loginId leaves crit as the only filter.
	 * Exceptions are printed and the rows read so far, usually none, are returned.
	 */
	public static Hashtable getGroupsProperties(String domainName, Long loginId, Criteria crit, String hashKey, String scope, String[] columns,ArrayList groupDNList, Long actionId, ADMPAuthObject authObject, boolean isWorkFlowMode, boolean isExcludeChildOU){
		Hashtable props = new Hashtable();
		try {
			String tableName = "ADSMGroupGeneralDetails";
			Criteria criteria = null;
			
			if(loginId!=null){
				// getOUCriteria gives domain or forest membership plus delegated OUs for the
				// login, or null when it cannot build one.
				criteria = getOUCriteria(domainName, loginId, scope, tableName,isWorkFlowMode, isExcludeChildOU,null,actionId,authObject);
			}
			
		
			// From 1000 DNs up the chunked reader is used and crit is not passed on; the DN list
			// itself selects the rows and only the OU criteria narrows them.
			if(groupDNList!=null && groupDNList.size() >= 1000){
			  props = getGroupsProperties(criteria, hashKey, columns, groupDNList);
			}
			else{
				// The login criteria and crit are ANDed when the login criteria exists; otherwise
				// crit alone is used, and with neither the query runs without criteria.
				if(criteria !=null){
					criteria = criteria.and(crit);
				}
				else if(crit!=null){
				  criteria = crit;	
				}
				props = getGroupsProperties(criteria, hashKey, columns);
		  }

		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return props;	
	}
	
	/**
	 * Runs one query and turns each row into Properties holding every requested column, "" for
	 * nulls, and an extra RID entry taken from SID_STRING after its last hyphen; for
	 * "S-1-5-21-100-200-300-1105" the RID is "1105". hashKey "RID" keys the row by that RID. A
	 * hashKey that names no column files every row under "KEY", keeping the last; duplicate key
	 * values also overwrite.
	 */
	private static Hashtable getGroupsProperties(Criteria criteria, String hashKey, String[] columns){
		Hashtable props = new Hashtable();
		try{
		    String tableName = "ADSMGroupGeneralDetails";
		    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		    sq.setCriteria(criteria);

		    if(columns != null){
		    	// UNIQUE_ID is always selected, added only when the requested columns lack it, so
		    	// it is never selected twice.
		    	boolean containsUID = Boolean.FALSE;
			    for(String column : columns){
			    	if(column.equalsIgnoreCase("UNIQUE_ID")){
			    		containsUID = Boolean.TRUE;
			    	}
			    	sq.addSelectColumn(Column.getColumn(tableName, column));
			    }
			    
			    if(!containsUID){
			    	sq.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));//we need UID to get Nested groups
			    }
		    }
		    else{
		    	sq.addSelectColumn(Column.getColumn(tableName, "*"));
		    }

		    // The whole result is loaded into one DataObject, and getRows walks its rows for the
		    // group table.
		    DataObject dataObj = CommonUtil.getPersistence().get(sq);

		    if(!dataObj.isEmpty()){

		    	Iterator it = dataObj.getRows(tableName);

		    	while(it.hasNext()) {

		    		Row row = (Row)it.next();		    	
		    		Object keyValue = null;
		    		Properties prop = new Properties();

		    		for (String column : columns){
		    			
		    			if((row).get(column) != null){
		    				prop.put(column,(row).get(column));
			    		}
		    			else{
		    				System.out.println("NULL value for column : "+column+" in Group Properties table");
		    				prop.put(column,"");
		    			}

		    			if(column.equalsIgnoreCase("SID_STRING")) {
		    				String sidString = (String) row.get(column);
		    				String rid = sidString.substring(sidString.lastIndexOf("-")+1,sidString.length());
		    				prop.put("RID",rid);
		    				if(hashKey.equalsIgnoreCase("RID")) keyValue = rid;
		    			}

		    			if(hashKey.equalsIgnoreCase(column)){
		    				keyValue = (row).get(column);
		    			}
		    		}

		    		// Keys are lower-cased, so every lookup on this map must lower-case its key
		    		// too, as getGroupPropFromDN does.
		    		if(keyValue != null){
		    			props.put(keyValue.toString().toLowerCase(),prop);
		    		}
		    		else{
		    			props.put("KEY",prop);
		    		}
		    	}
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Reads groups for a DN list. Above MAX_IN_QUERY_COUNT it first tries the temp-table loader
	 * and falls back here on any failure; otherwise, and after a fallback, the DNs are split into
	 * comparator-8 criteria of 1000, each ANDed with the login criteria, and the results are
	 * appended into one DataObject. Example: 2500 DNs run three queries of 1000, 1000 and 500.
	 */
	private static Hashtable getGroupsProperties(Criteria criteria, String hashKey, String[] columns, ArrayList groupDNList){
		Hashtable props = new Hashtable();
		try{
			// An exception from the temp-table path is not rethrown; only a message is printed and
			// the chunked queries below produce the result.
			if(groupDNList!=null && !groupDNList.isEmpty() && groupDNList.size() > MAX_IN_QUERY_COUNT) {
				try {
			     return getGroupPropsByTempTable(criteria, hashKey, columns, groupDNList); 
			     
				}catch(Exception ex) {
					System.out.println("getting groups properties using IN query");
				}
			}
		    String tableName = "ADSMGroupGeneralDetails";
		    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		    // This criteria is replaced for each chunk below; with a null or empty DN list no
		    // query runs and an empty table is returned.
		    sq.setCriteria(criteria);

		    if(columns != null){
		    	boolean containsUID = Boolean.FALSE;
			    for(String column : columns){
			    	if(column.equalsIgnoreCase("UNIQUE_ID")){
			    		containsUID = Boolean.TRUE;
			    	}
			    	sq.addSelectColumn(Column.getColumn(tableName, column));
			    }
			    
			    if(!containsUID){
			    	sq.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));//we need UID to get Nested groups
			    }
		    }
		    else{
		    	sq.addSelectColumn(Column.getColumn(tableName, "*"));
		    }

		    DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		    
		    if(groupDNList!=null && !groupDNList.isEmpty()) {
		    	final int chunk = 1000;
		    	String[] groupDNListArray =(String[])((String[])groupDNList.toArray(new String[groupDNList.size()]));
		    	DataObject dObj =null;
		    	String[] chunkArray=null;
		    	
		    	 // Math.min trims the last chunk; the same SelectQuery is reused with a fresh
		    	 // criteria on each pass.
		    	 for(int i = 0 ; i < groupDNListArray.length ; i += chunk) {
		               chunkArray = Arrays.copyOfRange(groupDNListArray, i, Math.min(groupDNListArray.length, i + chunk));
		               Criteria crit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"),chunkArray,8, false);
		               if (criteria != null) {
		               crit = criteria.and(crit);
		               }
		               sq.setCriteria(crit);
		               dObj = CommonUtil.getPersistence().get(sq);
		               // append accumulates rows from every chunk into the one DataObject read
		               // below.
		               dataObj.append(dObj);
		        }
		    }
		    if(!dataObj.isEmpty()){

		    	Iterator it = dataObj.getRows(tableName);

		    	while(it.hasNext()) {

		    		Row row = (Row)it.next();		    	
		    		Object keyValue = null;
		    		Properties prop = new Properties();

		    		for (String column : columns){
		    			
		    			if((row).get(column) != null){
		    				prop.put(column,(row).get(column));
			    		}
		    			else{
		    				System.out.println("NULL value for column : "+column+" in Group Properties table");
		    				prop.put(column,"");
		    			}

		    			if(column.equalsIgnoreCase("SID_STRING")) {
		    				String sidString = (String) row.get(column);
		    				// The RID is stored but never used as the key here, so hashKey "RID"
		    				// files every row under "KEY".
		    				prop.put("RID",sidString.substring(sidString.lastIndexOf("-")+1,sidString.length()));
		    			}

		    			// Rows are keyed by the lower-cased hashKey value exactly as in the
		    			// single-query reader.
		    			if(hashKey.equalsIgnoreCase(column)){
		    				keyValue = (row).get(column);
		    			}
		    		}

		    		if(keyValue != null){
		    			props.put(keyValue.toString().toLowerCase(),prop);
		    		}
		    		else{
		    			props.put("KEY",prop);
		    		}
		    	}
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
		return props;
	}
	
	//loads the DNs into a temp table and reads the group details back from it. 
    public static Hashtable getGroupPropsByTempTable(
                Criteria criteria, String hashKey, String[] columns, ArrayList groupDNList) 
                throws Exception {
    	 // Loads every DN into a temporary copy of the group table through a delimited file and
    	 // the generator's bulk-load query, fills the other columns from ADSMGroupGeneralDetails
    	 // by matching on DN, then reads the temp table with the criteria rewritten to its
    	 // columns. Exceptions are printed and rethrown, and the temp table and file are removed
    	 // in finally either way.
    	 Hashtable groupsDetails=new Hashtable();
         String tempTableName ="";
         File tempFile=null;
         FileOutputStream fStream =null;
         try{
             QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
             DataObject groupDetails = CommonUtil.getPersistence().constructDataObject();
             //Create a temp Table
             Long time = System.currentTimeMillis();
             List<String> columnsList=Arrays.asList(columns);
             // The criteria is rewritten to name columns of "ADSMGroupGeneralDetails_" plus the
             // same timestamp that is given to createTempTableWithNullCols on the next line.
             criteria = updateCriteria(criteria, "ADSMGroupGeneralDetails_" + time, columnsList);
             tempTableName = QueueUtil.createTempTableWithNullCols("ADSMGroupGeneralDetails", time, columnsList);
             //Get a temp File
             String dirName = System.getProperty("server.home") + File.separator + "temp" + File.separator ;
             // The load column order is a TEMP_ID column suffixed with the timestamp, followed by
             // the requested columns in order, matching the fields written on each line.
             StringBuilder sb=new StringBuilder();
         	sb.append("TEMP_ID"+time.toString());
         	for(int i=0;i<columnsList.size();i++) {
         		sb.append(",");
         		sb.append(columnsList.get(i));
         	}
         	 String columnOrder=sb.toString();
             //creating the temp file and populating into temp table
             fStream = new FileOutputStream(dirName +""+ tempTableName + ".txt", false);
             OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream, QueueUtil.getFileEncoding());
             PrintWriter writer = new PrintWriter(oStreamWriter, false);
             	// Each line holds the escaped row index as the id, then the escaped DN in the
             	// DISTINGUISHED_NAME slot and the database null marker in every other slot, joined
             	// by the generator's field delimiter. Example with columns [DISTINGUISHED_NAME,
             	// GROUP_NAME] and delimiter d: escaped(0) d escaped(dn) d null-marker.
             	for(int i=0; i < groupDNList.size(); i++){
                     String dN = ((String)groupDNList.get(i));
                     String rowString = qGen.getEscapedString(Integer.valueOf(i));
                     for(int j=0;j<columnsList.size();j++) {
                    	 if(columnsList.get(j).equalsIgnoreCase("DISTINGUISHED_NAME")) {
                    		 rowString+= (qGen.getFieldDelimiter() + qGen.getEscapedString(dN));
                         }else {
                        	 rowString+= (qGen.getFieldDelimiter() + qGen.getDBNullValue());
                         }
                     }
                     writer.println(rowString);
                }
                // Closing the writer flushes the file before the database loads it.
                writer.close();
                tempFile = new File(dirName +""+ tempTableName + ".txt");
                dirName = tempFile.getCanonicalPath();
                // Backslashes in the canonical path are turned into forward slashes for the load
                // query, which is given "\r\n" as line terminator and a double quote as enclosure.
                dirName = dirName.replace('\\', '/');
                qGen.loadDataQuery(tempTableName, columnOrder,dirName, qGen.getFieldDelimiter(), "\r\n", "\"", null);
                
		    //filling the temp table from the group table and reading the group information back. 
               
               updateGroupDetails(tempTableName, "DISTINGUISHED_NAME", columnsList);
               // Reads the filled temp table with the rewritten criteria; groupDOtoHashTable then
               // keys the rows by the lower-cased hashKey column.
               groupDetails = CommonUtil.getPersistence().get(tempTableName, criteria);

               groupsDetails=groupDOtoHashTable(groupDetails,tempTableName,hashKey,columns);
                }
                catch(Exception e){
                    e.printStackTrace();
                    throw e;
                }
                finally{
                    // tempTableName starts as "", so the drop is skipped when the table was never
                    // created; otherwise the table is dropped and the file deleted.
                    if(tempTableName != null && !tempTableName.isEmpty()){
					QueueUtil.dropTempTable(tempTableName);
				    tempFile.delete();
                }
				    // On success the stream was already closed through the writer; closing it
				    // again covers the failure paths.
				    if(fStream != null){
                    fStream.close();
                }
           }
         return groupsDetails;
  }
	
	//rewrites the criteria to use the columns of the given temp table. 
    public static Criteria updateCriteria(Criteria criteria, String tempTableName,List<String> columnList)
                throws Exception {
         // Walks the criteria tree recursively. A leaf, one with no left criteria, is rebuilt with
         // the same value and comparator on tempTableName's column of the same name; a compound
         // node rebuilds both sides and rejoins them with AND when its operator is " AND " in any
         // case, and with OR otherwise. Example: DOMAIN_NAME = d AND OU_DN_NAME = o becomes the
         // same tree on the temp table. A null criteria returns null.
         Criteria crit = null;
         try {
             if(criteria != null) {
                   Criteria leftCriteria = criteria.getLeftCriteria();
                   if (leftCriteria == null) {
                         Column col = criteria.getColumn();
                         int comparator = criteria.getComparator();
                         String colName = col.getColumnName();
                         Object value = criteria.getValue();
                         
                         
                         // Leaf columns not yet in columnList are added to it, since the caller
                         // uses the list to build the temp table.
                         if(!columnList.contains(colName)) {
                        	 columnList.add(colName);
                             }
                         
                         Column newCol = new Column(tempTableName, colName);
                         crit = new Criteria(newCol, value, comparator);
                   }
                   else {
                	   String operator = criteria.getOperator();
                	   leftCriteria = updateCriteria(leftCriteria, tempTableName, columnList);
                         Criteria rightCriteria = criteria.getRightCriteria();
                         if(rightCriteria != null) {
                        	 rightCriteria = updateCriteria(rightCriteria, tempTableName, columnList);
                         }
                         if(" AND ".equalsIgnoreCase(operator)) {
                               crit = leftCriteria.and(rightCriteria);
                         }
                         else {
                               crit = leftCriteria.or(rightCriteria);
                         }
                   }
             }
             return crit;
         }catch(Exception e) {
              throw e;
         }
     }
	//used to update the temp table. 
	public static boolean updateGroupDetails(String tableName, String columnName,List<String> columnList) throws Exception {
		// Builds one update through the query generator that copies the listed columns from
		// ADSMGroupGeneralDetails into the same-named columns of tableName, pairing rows where
		// ADSMGroupGeneralDetails.DISTINGUISHED_NAME equals tableName.columnName, and runs it on a
		// fresh connection. Any failure, a null query included, propagates; the statement and
		// connection are closed either way.
		Connection conn= null;
		Statement stat = null;
		try {
			String[] columns=(String[])(columnList.toArray(new String[columnList.size()]));
			QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// The match condition is raw SQL text, with columnName naming the temp table's DN
			// column.
			String cri = "ADSMGroupGeneralDetails.DISTINGUISHED_NAME=" + tableName + "." + columnName;
			
			String updateQuery = qGen.updateTempTable(tableName, "ADSMGroupGeneralDetails", Arrays.asList(columns), Arrays.asList(columns), cri , null);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			stat = conn.createStatement();
			
			if(updateQuery == null) {
				throw new Exception("The update query from Query Generator is null");
			}
			
			stat.executeUpdate(updateQuery);
						
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtil.closeStmtAndConnection(stat, conn);
		}
		// Every normal return gives false, so callers learn of a failure only through the
		// exception.
		return false;
	}

	/**
	 * No extra criteria and not workflow mode.
	 */
	public static DataObject getGroups(String defaultNamingContext,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Long loginId, ArrayList ouList) {

		return getGroups(defaultNamingContext,searchPattern,
				groupType, groupScope, startIndex,
				numOfObjects, null, loginId, ouList, false);
        
	}
	
	/**
	 * Adds no extra columns beyond the standard set.
	 */
	public static DataObject getGroups(String defaultNamingContext,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWorkFlowMode) {

		return getGroups(defaultNamingContext,searchPattern,
				groupType, groupScope, startIndex,
				numOfObjects, c, loginId, ouList, isWorkFlowMode, null);
    }
	
	/**
	 * Keeps child OUs.
	 */
	public static DataObject getGroups(String defaultNamingContext,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWorkFlowMode, String[] additionalColumns) {
            
			return getGroups(defaultNamingContext,searchPattern,
					groupType, groupScope, startIndex,
					numOfObjects, c, loginId, ouList, isWorkFlowMode, additionalColumns, false);
	}
	
	/**
	 * An empty exclusion map, no sort column so GROUP_NAME is used, and ascending order.
	 */
	public static DataObject getGroups(String defaultNamingContext,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWorkFlowMode, String[] additionalColumns, boolean isExcludeChildOu) {
            
			return getGroups(defaultNamingContext,searchPattern,
					groupType, groupScope, startIndex,
					numOfObjects, c, loginId, ouList, isWorkFlowMode, additionalColumns, new HashMap(), isExcludeChildOu, null, true);
	}
	
	/**
	 * Built-in domain-local groups are kept.
	 */
	public static DataObject getGroups(String defaultNamingContext,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWorkFlowMode, String[] additionalColumns, HashMap ouAndExcludeMap, boolean isExcludeChildOu, String sortColumn, boolean isAscDesc ){
            
			return getGroups(defaultNamingContext,searchPattern,
					groupType, groupScope, startIndex,
					numOfObjects, c, loginId, ouList, isWorkFlowMode, additionalColumns, ouAndExcludeMap, isExcludeChildOu, sortColumn, isAscDesc, false);
	}
	
        /**
         * No totalColumns, so the standard column set leads the selection.
         */
        public static DataObject getGroups(String defaultNamingContext,String searchPattern,
                        String groupType, String groupScope, int startIndex,
                        int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWorkFlowMode, String[] additionalColumns, HashMap ouAndExcludeMap, boolean isExcludeChildOu, String sortColumn, boolean isAscDesc, boolean isExcludeBuiltInLocalGroups){
        	return getGroups(defaultNamingContext,searchPattern,
        			groupType, groupScope, startIndex,
        			numOfObjects, c, loginId, ouList, isWorkFlowMode, null, additionalColumns, ouAndExcludeMap, isExcludeChildOu, sortColumn, isAscDesc, isExcludeBuiltInLocalGroups);
	}
	
	/**
	 * Makes sure report 109 has run for the admin login, running it now for this domain when it
	 * has not, then hands all filtering to getGroupsProps; domainName comes straight from
	 * DomainUtil.
	 */
	public static DataObject getGroups(String defaultNamingContext,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWorkFlowMode, String[] totalColumns, String[] additionalColumns, HashMap ouAndExcludeMap, boolean isExcludeChildOu, String sortColumn, boolean isAscDesc, boolean isExcludeBuiltInLocalGroups) {

		Integer reportId = 109;
		Long ret = ReportHandler.getRecentlyGeneratedReports(reportId, com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID);

		String domainName = DomainUtil.getDomainName(defaultNamingContext);

		if(ret == null){
			init(domainName, defaultNamingContext, reportId);
		}
		return getGroupsProps(domainName, searchPattern, groupType,
				groupScope, startIndex, numOfObjects, c, loginId, ouList, isWorkFlowMode, totalColumns, additionalColumns, ouAndExcludeMap, isExcludeChildOu, sortColumn, isAscDesc, isExcludeBuiltInLocalGroups);
	}
	
	/**
	 * No OU list.
	 */
	public static DataObject getGroupsProps(String domainName,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId){
		return getGroupsProps(domainName, searchPattern,
				groupType, groupScope, startIndex,
				numOfObjects, c, loginId, null);
	}
	
	/**
	 * Not a workflow request.
	 */
	public static DataObject getGroupsProps(String domainName,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList) {
		return getGroupsProps(domainName, searchPattern,
				groupType, groupScope, startIndex,
				numOfObjects, c, loginId, ouList, false);
	}
	
	/**
	 * No additional columns.
	 */
	public static DataObject getGroupsProps(String domainName,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWfRequestCreation){
		return getGroupsProps(domainName, searchPattern,
				groupType, groupScope, startIndex,
				numOfObjects, c, loginId, ouList, isWfRequestCreation, null);
	}
	
	/**
	 * Child OUs included.
	 */
	public static DataObject getGroupsProps(String domainName,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWfRequestCreation, String[] additionalColumns) {
		return getGroupsProps(domainName, searchPattern,
				groupType, groupScope, startIndex,
				numOfObjects, c, loginId, ouList, isWfRequestCreation, additionalColumns, false);
	}

	/**
	 * Empty exclusion map, default GROUP_NAME sort, ascending.
	 */
	public static DataObject getGroupsProps(String domainName,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWfRequestCreation, String[] additionalColumns, boolean isExcludeChildOu) {
		return getGroupsProps(domainName, searchPattern,
				groupType, groupScope, startIndex,
				numOfObjects, c, loginId, ouList, isWfRequestCreation, additionalColumns, new HashMap(),isExcludeChildOu, null, true); 
	}
	
	/**
	 * Built-in domain-local groups kept.
	 */
	public static DataObject getGroupsProps(String domainName,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWfRequestCreation, String[] additionalColumns, HashMap ouAndExcludeMap, boolean isExcludeChildOu, String sortColumn, boolean isAscDesc) {
		return getGroupsProps(domainName, searchPattern,
				groupType, groupScope, startIndex,
				numOfObjects, c, loginId, ouList, isWfRequestCreation, additionalColumns, ouAndExcludeMap,isExcludeChildOu, sortColumn, isAscDesc, false); 
	}
	
	/**
	 * No totalColumns.
	 */
	public static DataObject getGroupsProps(String domainName,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWfRequestCreation, String[] additionalColumns, HashMap ouAndExcludeMap, boolean isExcludeChildOu, String sortColumn, boolean isAscDesc, boolean isExcludeBuiltInLocalGroups){
		return getGroupsProps(domainName, searchPattern,
				groupType, groupScope, startIndex,
				numOfObjects, c, loginId, ouList, isWfRequestCreation, null, additionalColumns, ouAndExcludeMap,isExcludeChildOu, sortColumn, isAscDesc, isExcludeBuiltInLocalGroups); 
	}
	
	/**
	 * Builds the same filter as getGroupsCount: domain, IS_DELETED = 1, name pattern, extra
	 * criteria, GROUPTYPE filter and the OU restriction chosen by workflow-request mode and the
	 * delegation setting. The page itself is then fetched by the worker overload below with the
	 * requested sort and range.
	 */
	public static DataObject getGroupsProps(String domainName,String searchPattern,
			String groupType, String groupScope, int startIndex,
			int numOfObjects, Criteria c, Long loginId, ArrayList ouList, boolean isWfRequestCreation, String[] totalColumns, String[] additionalColumns, HashMap ouAndExcludeMap, boolean isExcludeChildOu, String sortColumn, boolean isAscDesc, boolean isExcludeBuiltInLocalGroups){
            String tableName = "ADSMGroupGeneralDetails";
            Criteria criteria = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);

            criteria = criteria.and(new Criteria(Column.getColumn(tableName,"IS_DELETED"),Integer.valueOf(1),0));

            if(searchPattern != null){
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "GROUP_NAME"), searchPattern, 2, false));
            }

            if(c!=null){
                criteria = criteria.and(c);
            }

            Criteria grpTypeCriteria = getCriteria(groupType,groupScope, isExcludeBuiltInLocalGroups);

            if(grpTypeCriteria != null){
                criteria = criteria.and(grpTypeCriteria);
            }
            System.out.println("old criteria::"+criteria);
            Criteria ouCrit =null;
            // Outside workflow request creation the login's delegated OUs apply; during request
            // creation only an explicit non-empty ouList does, honouring isExcludeChildOu.
            if(!isWfRequestCreation) {
            	if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
        			String grouptableName = "ADSMGroupGeneralDetails";
    				String columnName = "DISTINGUISHED_NAME";
    				ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName, grouptableName, columnName,ouList, ouAndExcludeMap);		
            	}else{
    		
            		ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName);
            	}
            }else {
            	if(ouList!=null && !ouList.isEmpty()) {
            		ouCrit = OUUtil.getOUCriteria("ADSMGroupGeneralDetails", ouList, isExcludeChildOu);
            	}
            }
            if(ouCrit != null) {
            	criteria = criteria.and(ouCrit);   
            }            
            
            return getGroupsProps(domainName, loginId, criteria, startIndex, numOfObjects, totalColumns,additionalColumns, sortColumn, isAscDesc);
	}
	
	public static DataObject getGroupsProps(String domainName, Long loginId, Criteria criteria, int startIndex, int numOfObjects){
		return getGroupsProps(domainName, loginId, criteria, startIndex, numOfObjects, null);
	}
	
	public static DataObject getGroupsProps(String domainName, Long loginId, Criteria criteria, int startIndex, int numOfObjects, String[] additionalColumns){
		return getGroupsProps(domainName, loginId, criteria, startIndex, numOfObjects, additionalColumns, null, true);
	}
	
	public static DataObject getGroupsProps(String domainName, Long loginId, Criteria criteria, int startIndex, int numOfObjects, String[] additionalColumns, String sortColumn, boolean isAscDesc){
		return getGroupsProps(domainName, loginId, criteria, startIndex, numOfObjects, null, additionalColumns, sortColumn, isAscDesc);
	}

	/**
	 * Fetches a sorted, optionally paged slice of the group table; returns null when the query
	 * throws. Sorting defaults to GROUP_NAME ascending, and startIndex -1 returns every row.
	 * totalColumns are selected first, followed by those of the twelve standard columns not
	 * already listed; additionalColumns are added unless they are standard columns.
	 */
	public static DataObject getGroupsProps(String domainName, Long loginId, Criteria criteria, int startIndex, int numOfObjects, String[] totalColumns, String[] additionalColumns, String sortColumn, boolean isAscDesc){
          DataObject dataObj = null;
          try {
              String tableName = "ADSMGroupGeneralDetails";
              SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
              sq.setCriteria(criteria);
              if(sortColumn != null && !sortColumn.isEmpty()){        
          	   sq.addSortColumn(new SortColumn(tableName, sortColumn, isAscDesc));
              }else{
          	   sq.addSortColumn(new SortColumn(tableName, "GROUP_NAME", true));
              }
              // Range asks for numOfObjects rows starting at startIndex, so paging needs both
              // values from the caller.
              if(startIndex != -1){
  	    	  sq.setRange(new Range(startIndex,numOfObjects));
              }

              String[] columns = new String[]{ 
        	      "UNIQUE_ID", "OBJECT_GUID", "SAM_ACCOUNT_NAME", "DISTINGUISHED_NAME", "SID_STRING", 
		      "GROUP_TYPE", "GROUP_SCOPE", "OU_NAME", "GROUP_NAME", "GROUPTYPE", "DESCRIPTION", "EMAIL_ADDRESS" };

              if(totalColumns!=null) {
                  for(String column : totalColumns){
                      sq.addSelectColumn(Column.getColumn(tableName, column));
                  }
                  List totalCols= Arrays.asList(totalColumns);
                  for(String column:columns){
                      if(!totalCols.contains(column)) {
                          sq.addSelectColumn(Column.getColumn(tableName, column));
                      }
                  }
              }
              else {
                  for(String column : columns){
                      sq.addSelectColumn(Column.getColumn(tableName, column));
                  }
              }

              // additionalColumns are checked only against the standard list, not against
              // totalColumns.
              if(additionalColumns != null){
                  for(String col : additionalColumns){
                      if(!Arrays.asList(columns).contains(col)){
                          sq.addSelectColumn(Column.getColumn(tableName, col));
                      }
                  }
              }
              dataObj = CommonUtil.getPersistence().get(sq);
              
          }
          catch(Exception e) {
              e.printStackTrace();
          }
          return dataObj;
	}
	
	/**
	 * Loads report reportId's definition, instantiates the ReportTask named by its CLASS_NAME by
	 * reflection and runs it for the single naming context with a default ReportFilterConfig. The
	 * class needs a public no-argument constructor for newInstance; every failure is printed and
	 * otherwise ignored.
	 */
	public static void init(String domainName, String defaultNamingContext, Integer reportId) {
		try{
			DataObject obj = ReportHandler.getReportDetails(reportId);
			Row r = obj.getFirstRow("ADSMReports");
			String className = (String) r.get("CLASS_NAME");
			java.lang.Class classToInvoke = java.lang.Class.forName(className.trim());
			ReportTask listener = (ReportTask) classToInvoke.newInstance();
			// The task is initialised with the report row before it is executed.
			listener.init(r);

			ArrayList containerList = new ArrayList();
			containerList.add(defaultNamingContext);
			// The task receives the naming context both as its only container and as the key
			// mapping to domainName.
			Hashtable dnDomainNameMap = new Hashtable();
			dnDomainNameMap.put(defaultNamingContext, domainName);
			listener.executeTask(containerList, dnDomainNameMap, new ReportFilterConfig());
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Turns each group GUID into its cached unique id, fetches user-type members with
	 * DISTINGUISHED_NAME and NAME through LinkedAttributesUtil, and returns two parallel lists
	 * under DISTINGUISHED_NAME and FULL_NAME, index i of both describing the same member. Groups
	 * with no member entry add nothing; errors leave an empty Hashtable.
	 */
	public static Hashtable getChildObjects(String childObjectClass, ArrayList groupList, String defaultNamingContext, Long loginId) {
		ArrayList objsDNList = new ArrayList();
		ArrayList fullNameList = new ArrayList();
		Hashtable objectsList = new Hashtable();
		try {
			
			String domainName = DomainUtil.getDomainName(defaultNamingContext);
			ArrayList<Long> uniqueIdList = new ArrayList<Long>();
			
			for(Object groupGUID:groupList) {
				String guid = (String)groupGUID;
				uniqueIdList.add(ObjectUVHCache.getInstance().getGroupUVH(guid));	
			}
			
			Hashtable<Long, ArrayList<Properties>> props = LinkedAttributesUtil.getMembers(uniqueIdList, loginId, domainName, new String[]{"DISTINGUISHED_NAME","NAME"}, new Integer[]{LinkedAttributesUtil.USER_TYPE_ID}, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
			// Iterating uniqueIdList keeps the output in the order of groupList; a member of two
			// listed groups appears once per group.
			for(Long uniqueId : uniqueIdList){
				ArrayList<Properties> memberList = props.get(uniqueId);
				if(memberList!=null) {
					for(Properties memberProps : memberList){
						objsDNList.add(memberProps.get("DISTINGUISHED_NAME"));
						// The member's NAME is stored in the FULL_NAME list.
						fullNameList.add(memberProps.get("NAME"));
					}
				}
			}
			objectsList.put("DISTINGUISHED_NAME", objsDNList);
			objectsList.put("FULL_NAME", fullNameList);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectsList;
	}
	
	/**
	 * Single-DN variant: finds the group's unique id from its DN, passes an empty domain name and
	 * asks for FULL_NAME directly. A group with no member entry throws inside the loop, which is
	 * caught before the lists are stored, so an empty Hashtable comes back.
	 */
	public static Hashtable getChildObjects(String childObjectClass, String distinguishedName, Long loginId) {
		Hashtable objectsList = new Hashtable();
		ArrayList<Long> uniqueIdList = new ArrayList<Long>();
		try {
			ArrayList objsDNList = new ArrayList();
			ArrayList fullNameList = new ArrayList();
			Long uvhId = ObjectUVHCache.getInstance().getGroupUVHFromDN(distinguishedName);
			uniqueIdList.add(uvhId);
            Hashtable<Long, ArrayList<Properties>> props = LinkedAttributesUtil.getMembers(uniqueIdList, loginId, "", new String[]{"DISTINGUISHED_NAME","FULL_NAME"}, new Integer[]{LinkedAttributesUtil.USER_TYPE_ID}, Boolean.FALSE.booleanValue(), Boolean.FALSE.booleanValue());
            for(Long uniqueId : uniqueIdList){
				ArrayList<Properties> memberList = props.get(uniqueId);
				for(Properties memberProps : memberList){
					objsDNList.add(memberProps.get("DISTINGUISHED_NAME"));
					fullNameList.add(memberProps.get("FULL_NAME"));
				}
			}
            objectsList.put("DISTINGUISHED_NAME", objsDNList);
			objectsList.put("FULL_NAME", fullNameList);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectsList;
	}

	/**
	 * Looks up live groups by SID in comparator-8 criteria of 500 and returns Properties keyed by
	 * the exact DN, not lower-cased, holding six fields. An empty list returns an empty table
	 * without querying, and a null list ends empty through the caught exception. Example: 1200
	 * SIDs run 500, 500 and 200.
	 */
	public static Hashtable<String,Properties> getGroupPropsFromSid(ArrayList sidList){

		Hashtable<String,Properties> groupProps = new Hashtable<String,Properties>();

		try {
			if(!sidList.isEmpty()){
			String tableName = "ADSMGroupGeneralDetails";
			SelectQuery sq = new SelectQueryImpl(new Table(tableName));
			String[] columns = new String[]{ 
					"UNIQUE_ID", "OBJECT_GUID", "DOMAIN_NAME", "DISTINGUISHED_NAME", "SID_STRING", 
					"GROUPTYPE", "GROUP_NAME" };
			
			for(String col : columns){
				sq.addSelectColumn(Column.getColumn(tableName, col));
			}

			String[] sidListArray = StrUtil.getStringArray(sidList);

			int chunk = 500 ;
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject() ;
			
			for(int i = 0 ; i < sidListArray.length ; i += chunk) {
				String[] chunkArray = Arrays.copyOfRange(sidListArray,i,Math.min(sidListArray.length,i+chunk));
				
				Criteria crit = new Criteria(Column.getColumn(tableName, "SID_STRING"), chunkArray, 8);
				crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1),0));

				// The same SelectQuery is reused with a new criteria per chunk, each chunk also
				// requiring IS_DELETED = 1.
				sq.setCriteria(crit);
				DataObject dataObject = CommonUtil.getPersistence().get(sq);
				dataObj.append(dataObject) ;
			}
			if(!dataObj.isEmpty()){
				Iterator iterator = dataObj.getRows(tableName);
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					Properties prop = new Properties();

					prop.put("DOMAIN_NAME",(String)row.get("DOMAIN_NAME"));
					prop.put("DISTINGUISHED_NAME",(String)row.get("DISTINGUISHED_NAME"));
					prop.put("GROUP_NAME",(String)row.get("GROUP_NAME"));
					prop.put("SID_STRING",(String)row.get("SID_STRING"));
					prop.put("OBJECT_GUID",(String)row.get("OBJECT_GUID"));
					// String.valueOf turns a null GROUPTYPE into the text "null" instead of
					// failing.
					prop.put("GROUPTYPE",String.valueOf(row.get("GROUPTYPE")));
					groupProps.put((String)row.get("DISTINGUISHED_NAME"),prop);
				}
			}
		}} catch(Exception e) {
			e.printStackTrace();
		}

		return groupProps;
	}
	
	/**
	 * Matches SID and domain exactly without an IS_DELETED filter; the first row wins when several
	 * match, and null comes back when none does or on error.
	 */
	public static String getDN(String sid, String domainName){
		String dn = null;
		try{
			String tableName = "ADSMGroupGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName,"SID_STRING"),sid,0);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(tableName);
				dn = (String)r.get("DISTINGUISHED_NAME");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return dn;
	}
	
	/**
	 * Sends all SIDs in one comparator-8 criteria with no domain or IS_DELETED filter; a null list
	 * returns an empty list without querying, and errors return the DNs gathered so far.
	 */
	public static ArrayList getDNList(String domainName, ArrayList groupSidList){
		ArrayList groupDNList = new ArrayList();
		if(groupSidList != null){
			try{
				String tableName = "ADSMGroupGeneralDetails";
				Criteria criteria = new Criteria(Column.getColumn(tableName,"SID_STRING"),StrUtil.getStringArray(groupSidList),8);
				DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
				if(!dataObject.isEmpty()){
					Iterator iterator = dataObject.getRows(tableName);
					while(iterator.hasNext()){
						Row row = (Row) iterator.next();
						groupDNList.add((String)row.get("DISTINGUISHED_NAME"));
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return groupDNList;
	}

	/**
	 * Same lookup as getDN, returning GROUP_NAME instead of the DN.
	 */
	public static String getDisplayName(String sid, String domainName){
		String name = null;
		try{
			String tableName = "ADSMGroupGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName,"SID_STRING"),sid,0);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(tableName);
				name = (String)r.get("GROUP_NAME");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Exact DN match across every domain; the first row's OBJECT_GUID wins, and null comes back
	 * when nothing matches or on error.
	 */
	public static String getGUID(String distinguishedName){
		String guid = null;
		try{
			String tableName = "ADSMGroupGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),distinguishedName,0);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(tableName);
				guid = (String)r.get("OBJECT_GUID");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return guid;
	}

	
    /**
   * getOrderedGUIDOUName method
   * @param distinguishedNames
   * @return LinkedHashMap that contains a orderedHashmap that contains (key) OBJECT_GUID 
   * (value) OU Name
   */

	public static LinkedHashMap<String,String> getOrderedGUIDOUName(List<String> distinguishedNames){

		// Returns GUID to OU_DN_NAME pairs in the order of the input DNs, skipping DNs not found,
		// or null when nothing matched or the query failed.
		final String OU_NAME = "ouName";
		final String GUID = "guid";
		LinkedHashMap<String,String> guidsOUName = new LinkedHashMap<String,String>();

    String[] dnNamesArray = distinguishedNames.toArray(new String[0]);

    // Keyed by the DN exactly as stored, so a requested DN is mapped only when it equals that
    // string.
    Map<String,JSONObject> distinguishedNameGUIDMap = new HashMap<String,JSONObject>();
    
		try{
			String tableName = "ADSMGroupGeneralDetails";
			Criteria criteria = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),dnNamesArray,8);
      DataObject obj = CommonUtil.getPersistence().get(tableName, criteria);
			if(obj.isEmpty()){
				// guidsOUName is still empty at this point, so this always returns null.
				return guidsOUName.size()>0 ? guidsOUName : null;
			}

      Iterator<Row> rows = obj.getRows(tableName);

      while(rows.hasNext()){  
				Row row = rows.next();
				String guid = (String)row.get("OBJECT_GUID");
        String dnName = (String)row.get("DISTINGUISHED_NAME");
				String ouName = (String)row.get("OU_DN_NAME");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(GUID,guid);
        jsonObject.put(OU_NAME,ouName);
        distinguishedNameGUIDMap.put(dnName,jsonObject);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

    // Iterating the input list rather than the rows gives the LinkedHashMap the caller's order; a
    // GUID reached twice keeps its first position with the later OU value.
    for(String distinguishedName:distinguishedNames){

      if(distinguishedNameGUIDMap.containsKey(distinguishedName)){
        JSONObject guidOUName = distinguishedNameGUIDMap.get(distinguishedName);
        String guid = guidOUName.getString(GUID);
        String ouName = guidOUName.getString(OU_NAME);
        guidsOUName.put(guid,ouName);
      }
    }

		return guidsOUName.size()>0 ? guidsOUName : null;
  }

	/**
	 * Returns GROUPTYPE as text, "null" when the stored value is null, and null when no row
	 * matches or on error.
	 */
	public static String getGroupType(String distinguishedName){
		String groupType = null;
		try{
			String tableName = "ADSMGroupGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),distinguishedName,0);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(tableName);
				groupType = String.valueOf((Integer)r.get("GROUPTYPE"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return groupType;
	}
	
	/**
	 * Appends to groupList, and returns that same list, one Properties for the domain's group
	 * whose SID_STRING passes comparator 11 with the "-513" literal. Keys are distinguishedName,
	 * name, objectSID, groupScope, groupType1 and a derived groupType. Nothing is added when no
	 * row matches.
	 */
	public static ArrayList addDomainUserGroup(ArrayList groupList, String defaultNamingContext){
		String domainName = DomainUtil.getDomainName(defaultNamingContext);
		try{
			String tableName = "ADSMGroupGeneralDetails";
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SID_STRING"),"-513",11);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			if(!dataObject.isEmpty())
			{
				Row r = dataObject.getFirstRow(tableName);
				Properties properties = new Properties();
				properties.setProperty("distinguishedName", (String)r.get("DISTINGUISHED_NAME"));
				properties.setProperty("name", (String)r.get("GROUP_NAME"));
				properties.setProperty("objectSID", (String)r.get("SID_STRING"));
				String groupType =(String) r.get("GROUP_TYPE");
				String groupScope =(String) r.get("GROUP_SCOPE");
				properties.setProperty("groupScope",groupScope);
				properties.setProperty("groupType1",groupType);

				// groupType is "2" for Security with Global or Universal scope, in plain or
				// resource-key form, and "4" otherwise. Example: Security with Domain Local gives
				// "4"; Distribution with Global also gives "4".
				if((groupType.equalsIgnoreCase("Security") || groupType.equalsIgnoreCase("admp.reports.group_reports.group_scopes.security")) && (groupScope.equalsIgnoreCase("Global") || groupScope.equalsIgnoreCase("Universal") || groupScope.equalsIgnoreCase("admp.reports.group_reports.group_scopes.global") || groupScope.equalsIgnoreCase("admp.reports.group_reports.group_scopes.universal"))) {
					properties.setProperty("groupType", "2");
				}
				else {
					properties.setProperty("groupType", "4");
				}
				groupList.add(properties);
			}
		}
		catch(DataAccessException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return groupList;
	}
	
	/**
	 * Refreshes the domain's group data through DomainHandler and returns 0 whatever the outcome;
	 * a failure is printed.
	 */
	public static Integer updateGroups(String defaultNamingContext, String searchPattern, String updateRequest, ArrayList ouList, Long loginId){
		
		String[] objectClass = new String[]{"group"};
		String domainName = DomainUtil.getDomainName(defaultNamingContext);

		Integer groupsCount = 0;
		
		try {		 
		  DomainHandler.updateDomainDatas(domainName, loginId, new String[] {"Group"});
		} catch (Exception e) {
		  e.printStackTrace();
		}
		
		return groupsCount;
	}
	
	public static void deleteGroup(String domainName, Long loginId, String dn) {
		
	}
	
	/**
	 * Lists rows of ADSMMailBoxObjects in the domain whose OBJECT_CLASS is
	 * msExchDynamicDistributionList, sorted by NAME and optionally paged, selecting GUID, DN,
	 * FOLDER, EMAIL_ADDRESS and NAME. Returns null when the query throws.
	 */
	public static DataObject getQueryBasedDLs(String defaultNamingContext,
			String searchPattern, int startIndex, int numOfObjects, Criteria c, Long loginId, ArrayList ouList, HashMap ouAndExcludeMap) {
		DataObject dataObj = null;
		try {
			String tableName = "ADSMMailBoxObjects";
			String domainName = DomainUtil.getDomainName(defaultNamingContext);
			Column column=Column.getColumn(tableName,"NAME"); 
			Criteria criteria =new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_CLASS"),"msExchDynamicDistributionList",0));
			if(searchPattern!=null) {
				criteria = criteria.and(new Criteria( column, searchPattern,2,false));
			}
			if(c!=null) {
				criteria = criteria.and(c);  
			}
			Criteria ouCrit = null;
			// A non-empty exclusion map takes precedence; only without one does ouList build the
			// OU restriction.
			if(ouAndExcludeMap!=null && !ouAndExcludeMap.isEmpty()) {
				ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName, ouAndExcludeMap);
			} else if(ouList!=null && !ouList.isEmpty()) {
				for(int i=0;i<ouList.size();i++) {
					String ouDN = (String)ouList.get(i);
					// Each listed OU contributes one comparator-11 test on DISTINGUISHED_NAME, and
					// the tests are ORed, so a row passing any one of them qualifies.
					Criteria crite=new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"),ouDN,11);
					if(ouCrit==null) {
						ouCrit=crite;
					}else {
						ouCrit=ouCrit.or(crite);
					}
				}
			}
			if(ouCrit!=null) {
				criteria = criteria.and(ouCrit); 
			}	
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));			
		    if(criteria != null){
		    	sq.setCriteria(criteria);
		    }
		    sq.addSortColumn(new SortColumn(tableName,"NAME", true));
			if(startIndex != -1){
				sq.setRange(new Range(startIndex,numOfObjects));
			}
		    sq.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
		    sq.addSelectColumn(Column.getColumn(tableName,"DISTINGUISHED_NAME"));
		    sq.addSelectColumn(Column.getColumn(tableName,"FOLDER"));
		    sq.addSelectColumn(Column.getColumn(tableName,"EMAIL_ADDRESS"));
		    sq.addSelectColumn(column);   
		    dataObj = CommonUtil.getPersistence().get(sq);		
		  }catch(Exception e) {
		    	e.printStackTrace();
		  }       
		return dataObj;
	}

	/**
	 * Count companion of getQueryBasedDLs using the same filter; updateList "true" in any case
	 * first refreshes the mailbox objects. Returns 0 on error or when no row is read.
	 */
	public static int getQueryBasedDLsCount(String defaultNamingContext,
			String searchPattern, Criteria c, Long loginId, String updateList, ArrayList ouList, HashMap ouAndExcludeMap) {
		Connection connection = null;
        Integer ret = null;
        DataSet dataSet = null;
        try {
        	String tableName = "ADSMMailBoxObjects";
        	String domainName = DomainUtil.getDomainName(defaultNamingContext);
        	if (updateList != null && updateList.equalsIgnoreCase("true")){
       		  ExchangeHandler.addMailBoxObjects(domainName, loginId, true, true);
        	 }
        	Column column=Column.getColumn(tableName,"NAME"); 
        	Criteria criteria =new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
        	criteria = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_CLASS"),"msExchDynamicDistributionList",0));
        	if(searchPattern!=null) {
				criteria = criteria.and(new Criteria( column, searchPattern, 2, false));
            }
			 if(c!=null) {
				 criteria = criteria.and(c);
			 }
			 Criteria ouCrit = null;
			 if(ouAndExcludeMap!=null && !ouAndExcludeMap.isEmpty()) {
					ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName, ouAndExcludeMap);
             }else if(ouList!=null && !ouList.isEmpty()) {
            	 for(int i=0;i<ouList.size();i++) {
            		 String ouDN = (String)ouList.get(i);
            		 Criteria crite=new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"),ouDN,11);
            		 if(ouCrit==null) {
            			 ouCrit=crite;
            		 }else {
            			 ouCrit=ouCrit.or(crite);
            		 }
                 } 
             }
			 if(ouCrit!=null) {
			       criteria = criteria.and(ouCrit);
			 }
	   		 SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName)); 
	   		 if(criteria != null) {
    	  		  sq.setCriteria(criteria);
             }
		     Column countColumn = Column.getColumn(null,"*");
			 sq.addSelectColumn(countColumn.count());
             RelationalAPI relationalAPI = RelationalAPI.getInstance();
             connection = relationalAPI.getConnection();
             dataSet = relationalAPI.executeQuery(sq, connection);	   
	        while(dataSet.next())
	        	ret =  (Integer)dataSet.getValue(1);
        } 
        catch(Exception e) {
    		   e.printStackTrace();
        } 
        finally {
    	    DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return ret != null ? ret : 0;
	}
	
	/**
	 * Prefixes "-" to the RID and tests SID_STRING with comparator 11 within the domain; for RID
	 * "1105" the test value is "-1105". The first row is converted with the same groupType rule as
	 * addDomainUserGroup but under the keys Distinguished_Name and Display_Name; empty Properties
	 * when no row matches.
	 */
	public static Properties getGroupDetailsFromRID(String primaryGroupRID, String domainName) {
		Properties properties = new Properties();
		String groupRID = "-"+primaryGroupRID;
		try {
			String tableName = "ADSMGroupGeneralDetails";
			Criteria criteria =new Criteria(Column.getColumn(tableName,"SID_STRING"),groupRID,11);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0));
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
			query.addSelectColumn(Column.getColumn(tableName, "GROUP_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "GROUP_TYPE"));
			query.addSelectColumn(Column.getColumn(tableName, "GROUP_SCOPE"));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Row r = dataObject.getFirstRow(tableName);
				properties.setProperty("Distinguished_Name", (String)r.get("DISTINGUISHED_NAME"));
				properties.setProperty("Display_Name", (String)r.get("GROUP_NAME"));
				properties.setProperty("objectSID", (String)r.get("SID_STRING"));
				String groupType =(String) r.get("GROUP_TYPE");
				String groupScope =(String) r.get("GROUP_SCOPE");
				properties.setProperty("groupScope",groupScope);
				properties.setProperty("groupType1",groupType);
				if((groupType.equalsIgnoreCase("Security") || groupType.equalsIgnoreCase("admp.reports.group_reports.group_scopes.security")) && (groupScope.equalsIgnoreCase("Global") || groupScope.equalsIgnoreCase("Universal") || groupScope.equalsIgnoreCase("admp.reports.group_reports.group_scopes.global") || groupScope.equalsIgnoreCase("admp.reports.group_reports.group_scopes.universal"))) {
					properties.setProperty("groupType", "2");
				}
				else {
					properties.setProperty("groupType", "4");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return properties;
	}
	
	/**
	 * Keeps the per-domain filter by passing skipDomainCriteria as false.
	 */
	public static ArrayList getSUMGroupsList(ArrayList selectedDomainList, String searchPattern, int startIndex, int numOfObjects, Long loginId, ArrayList ouList, String sortColumn, String sortOrder, boolean isWorkFlowMode, HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly, AdventNetResourceBundle rb){
		return getSUMGroupsList(selectedDomainList, searchPattern, startIndex, numOfObjects, loginId, ouList, sortColumn, sortOrder, isWorkFlowMode, ouAndExcludeMap, isUnAuthButReadOnly, rb, false);
	}
	/**
	 * Lists live groups over several domains for report 4002's view. The base table comes from the
	 * report row, or the first view column's table when that is null. Every view column plus the
	 * base table's OBJECT_GUID and DOMAIN_NAME is selected, other tables are joined on UNIQUE_ID,
	 * and rows are sorted, paged and converted by SingleObjectModificationUtil.fillResult. Returns
	 * an empty list on error.
	 */
	public static ArrayList getSUMGroupsList(ArrayList selectedDomainList, String searchPattern, int startIndex, int numOfObjects, Long loginId, ArrayList ouList, String sortColumn, String sortOrder, boolean isWorkFlowMode, HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly, AdventNetResourceBundle rb, Boolean skipDomainCriteria) {
	  
		ArrayList groupList = new ArrayList();
		String baseTableName = null;
		String sortTable = null;
		Connection connection = null;
  		DataSet dataSet = null;
  		try {
  			ArrayList tableNames = new ArrayList();
  			ArrayList selectColumnList=new ArrayList();
  				ArrayList objectList = new ArrayList();
  				objectList.add(Integer.valueOf(2));
  			
  			Row reportRow = ReportHandler.getReportDetailsRow(Integer.parseInt(String.valueOf("4002")));
  			baseTableName = (String)reportRow.get("BASE_TABLE_NAME");
  			
  			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(Integer.parseInt(String.valueOf("4002"))),loginId);
  			Criteria searchCrit = null;
  			Criteria finalCriteria = null;
  			for(int i=0;i<attributeList.size();i++) {
  			    Properties attributeProperties = (Properties)attributeList.get(i);
  			
  				String table = attributeProperties.getProperty("TABLE_NAME");
  			    Column column = Column.getColumn(table,attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
  			    selectColumnList.add(column);
  			    if(baseTableName == null)
  			        baseTableName = table;
  			    // A sortColumn equal to a view column in any case takes that column's table and
  			    // stored spelling; a null sortColumn falls to the first view column.
  			    if(sortColumn != null && sortColumn.equalsIgnoreCase(attributeProperties.getProperty("ATTRIB_COLUMN_NAME"))) 
  				{
  				 	 sortTable = table;
    				 sortColumn = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
  				}
   			    if(sortColumn == null) 
  				{
  				 	 sortTable = table;
    				 sortColumn = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
  				}
   			    if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) 
   			      tableNames.add(table);
  		   }
   	 	 
  		   // Sorting by UNIQUE_ID always uses the base table, whichever table the view listed it
  		   // under.
  		   if(sortColumn.equalsIgnoreCase("UNIQUE_ID")) {
			sortTable = baseTableName;
  		   }
   	 	if(!skipDomainCriteria) {
  			for(int k=0;k<selectedDomainList.size();k++) {
  				String domainName = (String) selectedDomainList.get(k);
  				Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"), domainName, 0);
  				Criteria ouCrit = null;
  				// Outside workflow mode each domain gets its delegated OU rule unless
  				// isUnAuthButReadOnly is set. In workflow mode only a non-empty ouList applies,
  				// with ouList.get(k) being domain k's OU list, through getOUCriteriaWithEquals
  				// when the requester excludes child OUs and getOUCriteriaWithEndsWITH otherwise.
  				if(!isWorkFlowMode || (ouList!=null && !ouList.isEmpty())) {
  						if(isWorkFlowMode) {
  							Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
							if(isExcludeChildOu) {
								ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMGroupGeneralDetails", (ArrayList) ouList.get(k));
							}else {
								ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMGroupGeneralDetails", (ArrayList) ouList.get(k));
							}
  					}
  					else {
  						if(!isUnAuthButReadOnly) {
  							if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
  								String grouptableName = "ADSMGroupGeneralDetails";
  								String columnName = "DISTINGUISHED_NAME";
  								ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName, grouptableName, columnName,ouList, ouAndExcludeMap, false);	
							}else{
  							   ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName);
							}
    				
  						}
  					}
  					if(ouCrit != null) {
  						criteria = criteria.and(ouCrit);
  					}
  				}
   			   // Domains are ORed, each branch carrying its own OU rule.
   			   if(finalCriteria != null) {
   				   finalCriteria = finalCriteria.or(criteria);
   			   }
   			   else {
   				   finalCriteria = criteria;
   			   }
  			}
        	}

  			// IS_DELETED = 1 is ANDed onto the whole OR, or stands alone when no domain criteria
  			// were built.
  			if(finalCriteria != null) {
  			    finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","IS_DELETED"), Integer.valueOf(1), 0));
  			}
  			else {
  				finalCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","IS_DELETED"), Integer.valueOf(1), 0);
  			}
  			if(searchPattern!=null && searchPattern!="") {
  			    finalCriteria = SingleObjectModificationUtil.getSearchCriteria(finalCriteria,searchPattern,Integer.valueOf(Integer.parseInt(String.valueOf("4002"))),loginId);
  			}
  			Table baseTable = Table.getTable(baseTableName);
  			SelectQuery query = new SelectQueryImpl(baseTable);
  			query.setCriteria(finalCriteria);
  			
  			for(int i=0;i<tableNames.size();i++) {
  			    String table = (String)tableNames.get(i);
  			    Join join = new Join(baseTable, Table.getTable(table),new String[]{"UNIQUE_ID"},new String[]{"UNIQUE_ID"},1);
  			    query.addJoin(join);
  			}

  			// OBJECT_GUID and DOMAIN_NAME of the base table are added when absent so each result
  			// can carry them, even when the view omits them.
  			Column keyColumn = Column.getColumn(baseTableName, "OBJECT_GUID");
  			if(!selectColumnList.contains(keyColumn)){
  				selectColumnList.add(keyColumn);
  			}
  			Column DomainNameColumn = Column.getColumn(baseTableName, "DOMAIN_NAME");
  			if(!selectColumnList.contains(DomainNameColumn)){
  				selectColumnList.add(DomainNameColumn);
  			}
  			query.addSelectColumns(selectColumnList);
  			boolean ascending = true;
  			// Only the exact string "descending" sorts descending; any other value, null included,
  			// sorts ascending.
  			if(sortOrder != null && sortOrder.equals("descending")) {
  				ascending = false;
  			}
  			if(sortColumn != null)
   			  query.addSortColumn(new SortColumn(sortTable, sortColumn, ascending));
  			if(startIndex != -1)
  			  query.setRange(new Range(startIndex,numOfObjects));

  			RelationalAPI relationalAPI = RelationalAPI.getInstance();
  			connection = relationalAPI.getConnection();
        System.out.println("Requester dmain "+RelationalAPI.getInstance().getSelectSQL(query));
  			dataSet = relationalAPI.executeQuery(query, connection);
  			groupList = new ArrayList();
  			while (dataSet.next()) {	    
      	 	    Properties resultTable = new Properties();
      	 	    
      	 	    //Fill the group list with the reportAttributes from the current row	      	 		   
      	 	    SingleObjectModificationUtil.fillResult(dataSet, resultTable, attributeList, rb, loginId);

      	 	    // Result columns are 1-based, so a column's position is its list index plus one;
      	 	    // with [A, B, OBJECT_GUID, DOMAIN_NAME] the GUID is read from column 3.
      	 	    Object guid = dataSet.getValue(selectColumnList.indexOf(keyColumn) + 1);
  				
  				if(guid!=null){
  					resultTable.put("OBJECT_GUID",guid);
  				}
  				Object domainName = dataSet.getValue(selectColumnList.indexOf(DomainNameColumn) + 1);
  				if(domainName!=null){
  					resultTable.put("DOMAIN_NAME",domainName);
  				}
      	 		groupList.add(resultTable);
  			}
        	} 
        	catch (Exception e) {
  		    e.printStackTrace();
  		} 
        	finally {
  			DBUtil.closeDataSetAndConnection(dataSet, connection);
  		}
  		return groupList;
	}
	
	/**
	 * Built-in domain-local groups are kept.
	 */
	public static Criteria getCriteria(String groupType, String groupScope) {
          return getCriteria(groupType, groupScope, false);
	}
	
	/**
	 * Maps type and scope text, compared case-insensitively, to an OR of GROUPTYPE equalities, or
	 * null for no restriction. Unrecognised text, or both values null, returns null.
	 * isExcludeBuiltInLocalGroups matters only for scope "universal" alone and type "security"
	 * alone, where it drops the built-in domain-local value.
	 */
	public static Criteria getCriteria(String groupType, String groupScope, boolean isExcludeBuiltInLocalGroups) {
        
    	  String tableName = "ADSMGroupGeneralDetails";

        Criteria criteria = null;
        Criteria crit = null;

        // With both given: universal gives only its own value for the type, while Global or
        // "Domain Local" gives its own value OR the universal value of the same type. Example:
        // "Global" with "security" gives globalSecurity OR universalSecurity. "DomainLocal"
        // without a space matches nothing here.
        if(groupScope != null && groupType != null){

            if(groupScope.equalsIgnoreCase("universal") && groupType.equalsIgnoreCase("security")){
                crit = new Criteria(Column.getColumn(tableName,"GROUPTYPE"), universalSecurity, 0);
                criteria = crit;
            }

            if(groupScope.equalsIgnoreCase("universal") && groupType.equalsIgnoreCase("distribution")){
                crit = new Criteria(Column.getColumn(tableName,"GROUPTYPE"), universalDsitribution, 0);
                criteria = crit;
            }

            if(groupScope.equalsIgnoreCase("Global") && groupType.equalsIgnoreCase("security")){
        	  crit = new Criteria(Column.getColumn(tableName,"GROUPTYPE"), globalSecurity, 0);
        	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), universalSecurity, 0));
        	  criteria = crit;
            }

            if(groupScope.equalsIgnoreCase("Global") && groupType.equalsIgnoreCase("distribution")){
        	  crit = new Criteria(Column.getColumn(tableName,"GROUPTYPE"), globalDsitribution, 0); 
        	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), universalDsitribution, 0));  
        	  criteria = crit;
            }

            if(groupScope.equalsIgnoreCase("Domain Local") && groupType.equalsIgnoreCase("security")){
        	  crit = new Criteria(Column.getColumn(tableName,"GROUPTYPE"), domainLocalSecurity, 0);  
        	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), universalSecurity, 0));  
        	  criteria = crit;  
            }

            if(groupScope.equalsIgnoreCase("Domain Local") && groupType.equalsIgnoreCase("distribution")){
        	  crit = new Criteria(Column.getColumn(tableName,"GROUPTYPE"), domainLocalDsitribution, 0);
        	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), universalDsitribution, 0));  
        	  criteria = crit;
            }
        }
        else if(groupScope !=null){

            if(groupScope.equalsIgnoreCase("universal")){

          	  crit = new Criteria(Column.getColumn(tableName,"GROUPTYPE"), domainLocalSecurity, 0);
          	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), domainLocalDsitribution, 0));  
               if(!isExcludeBuiltInLocalGroups) { 
                    crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), builtInDomainLocalSecurity, 0));
               }
          	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), universalSecurity, 0));
          	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), universalDsitribution, 0));
          	  criteria = crit;
            }

            if(groupScope.equalsIgnoreCase("Global")){
                  criteria = null;
            }	

            if(groupScope.equalsIgnoreCase("Domain Local")|| groupScope.equalsIgnoreCase("DomainLocal")) {
          	  crit = new Criteria(Column.getColumn(tableName,"GROUPTYPE"), domainLocalSecurity, 0);
          	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), domainLocalDsitribution, 0));
          	  criteria = crit;
            }			
        }
        else if(groupType !=null){

            if(groupType.equalsIgnoreCase("security")){
          	  crit = new Criteria(Column.getColumn(tableName,"GROUPTYPE"), universalSecurity, 0);
          	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), globalSecurity, 0));
          	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), domainLocalSecurity, 0));
               if(!isExcludeBuiltInLocalGroups) { 
                    crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), builtInDomainLocalSecurity, 0));
               }
          	  criteria = crit;
            }

            if(groupType.equalsIgnoreCase("distribution")){

          	  crit = new Criteria(Column.getColumn(tableName,"GROUPTYPE"), universalDsitribution, 0);
          	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), globalDsitribution, 0));
          	  crit = crit.or(new Criteria(Column.getColumn(tableName,"GROUPTYPE"), domainLocalDsitribution, 0));
          	  criteria = crit;
            }
        }
        return criteria;
	}
	
	/**
	 * Selects the given columns, deduplicated through a HashSet so select order need not follow
	 * the array, plus UNIQUE_ID, for rows whose colName value is in list. Values are queried 200
	 * at a time, each chunk ANDed with cri, and non-empty results merged. An empty list returns an
	 * empty DataObject without querying; on error the rows merged so far, or null, are returned.
	 * Example: 450 DNs run 200, 200 and 50.
	 */
	public static DataObject getGroupDO(ArrayList list, String tableName, String colName, Criteria cri, String[] columns) {
	    int loopLimit = 200;
	    
	    DataObject dObj = null;
	    try {
	      SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	      Set<String> set = new HashSet<String>(Arrays.asList(columns));
	      for(String column : set) {
	        sq.addSelectColumn(Column.getColumn(tableName, column));
	      }
	      if(!set.contains("UNIQUE_ID")) {
	        sq.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
	      }
	      dObj = CommonUtil.getPersistence().constructDataObject();
	      ArrayList subList = null;
	      //splitting the list into equal parts of 200
        for (int i = 0; i < list.size(); i += loopLimit) {
          subList = new ArrayList(list.subList(i, Math.min(list.size(), i + loopLimit)));
          Criteria c = new Criteria(Column.getColumn(tableName, colName), subList.toArray(), 8);
          if(cri!=null) {
            c = c.and(cri);
          }
        sq.setCriteria(c);
        DataObject d = CommonUtil.getPersistence().get(sq);
        if(d!=null && !d.isEmpty()) {
          dObj.merge(d);
        }
        }
	    }
	    catch(Exception e) {
	      e.printStackTrace();
	    }
	    return dObj;
	  }
	
	/**
	 * Calls the full overload with workflow mode and child-OU exclusion false and no exclusion
	 * map.
	 */
	public static Hashtable getGroupProps(String domainName, Long loginId, String hashKey, String scope, String[] columns, ArrayList groupList, Boolean isWorkFlowMode, Boolean isExcludeChildOu ){
		return getGroupProps(domainName, loginId, hashKey, scope, columns, groupList, false, false, null);
	}
	
	/**
	 * Restricts a chunked DN lookup with getOUCriteria's domain or forest rule and returns
	 * Properties keyed by the lower-cased hashKey value; with a null loginId no restriction is
	 * added.
	 */
	public static Hashtable getGroupProps(String domainName, Long loginId, String hashKey, String scope, String[] columns, ArrayList groupList, Boolean isWorkFlowMode, Boolean isExcludeChildOu, HashMap ouAndExcludeMap ) {
	  Hashtable props = new Hashtable();
	  try {
	    String tableName = "ADSMGroupGeneralDetails";
	    Criteria criteria = getOUCriteria(domainName, loginId, scope, tableName,isWorkFlowMode, isExcludeChildOu,ouAndExcludeMap);
	    DataObject dataObj = getGroupDO(groupList, tableName, "DISTINGUISHED_NAME", criteria, columns);
	    props = groupDOtoHashTable(dataObj, tableName, hashKey, columns);
	  }
	  catch(Exception e) {
	    e.printStackTrace();
	  }
	  return props;
	}
	
	/**
	 * Converts rows the same way as the private readers: each requested column, "" for nulls, a
	 * RID entry after SID_STRING's last hyphen, the key lower-cased, and "KEY" when hashKey names
	 * no column. tableName lets it read both the group table and a temp table; null or empty input
	 * gives an empty table.
	 */
	public static Hashtable groupDOtoHashTable(DataObject dataObj, String tableName, String hashKey, String[] columns) {
	  Hashtable props = new Hashtable();
	  try {  //getting distinct key and value inmultiple dataobject
	    if(dataObj != null && !dataObj.isEmpty()){
	      Iterator it = dataObj.getRows(tableName);
	      while(it.hasNext()) {
	        Row row = (Row)it.next();		    	
	        Object keyValue = null;
	        Properties prop = new Properties();
	        for (String column : columns){
	          if((row).get(column) != null){
	            prop.put(column,(row).get(column));
	          }
	          else{
	            System.out.println("NULL value for column : "+column+" in Group Properties table");
	            prop.put(column,"");
	          }
	          if(column.equalsIgnoreCase("SID_STRING")) {
	            String sidString = (String) row.get(column);
	            prop.put("RID", sidString.substring(sidString.lastIndexOf("-")+1,sidString.length()));
	          }
	          if(hashKey.equalsIgnoreCase(column)) {
	            keyValue = (row).get(column);
	          }
	        }
	        if(keyValue != null) {
	          props.put(keyValue.toString().toLowerCase(),prop);
	        }
	        else{
	          props.put("KEY", prop);
	        }
	      }
	    }
	  }
	  catch(Exception e) {
	      e.printStackTrace();
	  }
	  return props;
	}
	
	public static Criteria getOUCriteria(String domainName, Long loginId, String scope, String tableName) {
          // Workflow mode and child-OU exclusion default to false.
          return getOUCriteria(domainName, loginId, scope, tableName, false, false);
	}
	
	public static Criteria getOUCriteria(String domainName, Long loginId, String scope, String tableName, Boolean isWorkFlowMode, Boolean isExcludeChildOu) {
         // Continues with workflow mode and child-OU exclusion false and no exclusion map.
         return getOUCriteria(domainName, loginId, scope, tableName, false, false, null);
	}
	
	public static Criteria getOUCriteria(String domainName, Long loginId, String scope, String tableName, Boolean isWorkFlowMode, Boolean isExcludeChildOu, HashMap ouAndExcludeMap) {
         // Action id 0 and no auth object, so no action-specific delegation map is loaded.
         return getOUCriteria(domainName, loginId, scope, tableName, isWorkFlowMode, isExcludeChildOu, ouAndExcludeMap,Long.valueOf(0), null);
	}
	
	/**
	 * Builds the rows a login may see. Forest or cross-forest scope: DOMAIN_NAME among the domains
	 * DomainUtil authorises, AND an OR over those domains of (DOMAIN_NAME = domain AND that
	 * domain's OU rule). Domain scope: DOMAIN_NAME = domain AND its OU rule. The admin login gets
	 * no OU rule; other logins use getWFOUCriteria on OU_DN_NAME in workflow mode, else
	 * HelpdeskUtil's delegated OUs.
	 */
	public static Criteria getOUCriteria(String domainName, Long loginId, String scope, String tableName, Boolean isWorkFlowMode, Boolean isExcludeChildOu, HashMap ouAndExcludeMap,Long actionId,ADMPAuthObject authObject) {

		Criteria criteria = null;
		String columnName = "DISTINGUISHED_NAME";
		
		try{
			// A null loginId returns null, which getGroupDO treats as no OU or domain restriction
			// and getUnAuthorisedGroups as no group authorised.
			if(loginId!=null){
				// A null scope with a non-null loginId throws here and is caught, so it also
				// yields null.
				if(scope.equalsIgnoreCase("forest") || scope.equalsIgnoreCase("cross-forest")){

					String rootDomainName = (String) DomainUtil.getDomainProperties(domainName).get("ROOT_DOMAIN_NAMING_CONTEXT");
					ArrayList<String> authorisedDomains = DomainUtil.getDomainListByScope(scope, domainName, loginId,actionId,authObject,null,isWorkFlowMode);

					criteria  = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),authorisedDomains.toArray(),8);

					Criteria ouCrit;
					Criteria domainCrit;
					Criteria tempCriteria = null;
					for(String forestDomain:authorisedDomains){
						ouCrit = null;
						domainCrit = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),forestDomain,0);
						if(!loginId.equals(com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID)){
							if(isWorkFlowMode){
								ouCrit = getWFOUCriteria(forestDomain, loginId, isExcludeChildOu, tableName, "OU_DN_NAME");
							}
							else {
							// With OU-based delegation on and a non-zero action id, the map is
							// replaced for each domain by that action's delegation, overriding any
							// map the caller passed.
							if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId!=0){
								ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(forestDomain, actionId, authObject);
								}
							if(ouAndExcludeMap != null){
								ouCrit = HelpdeskUtil.getOUCriteria(loginId, forestDomain, tableName, columnName, new ArrayList(ouAndExcludeMap.keySet()), ouAndExcludeMap);	
							}else{
								ouCrit = HelpdeskUtil.getOUCriteria(loginId, forestDomain,tableName);
							}
						  }
						}

						// A domain with no OU rule is matched by domain alone, so every authorised
						// domain keeps its branch in the OR.
						if(ouCrit == null){
							ouCrit = domainCrit;
						}
						else
							ouCrit = domainCrit.and(ouCrit);

						if(tempCriteria!=null){
							tempCriteria = tempCriteria.or(ouCrit);
						}
						else{
							tempCriteria = ouCrit;
						}
					}
					// Result shape: DOMAIN_NAME in (d1, d2) AND ((DOMAIN_NAME = d1 AND ou1) OR
					// DOMAIN_NAME = d2).
					criteria = criteria.and(tempCriteria);
				}
				else if(scope.equalsIgnoreCase("domain")){
					criteria  = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
					if(!loginId.equals(com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID)){
						Criteria ouCrit;

						if(isWorkFlowMode){
							ouCrit = getWFOUCriteria(domainName, loginId, isExcludeChildOu, tableName, "OU_DN_NAME");
						}
						else {
							
							if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId!=0){
								ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
								}
							if(ouAndExcludeMap != null){
								ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName, tableName, columnName, new ArrayList(ouAndExcludeMap.keySet()), ouAndExcludeMap);	
							}else{
								ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName,tableName);
							}

						}
						if(ouCrit != null){
							criteria = criteria.and(ouCrit);
						}				
					}
				}
				else{
					// Any scope other than forest, cross-forest or domain throws. The exception is
					// caught below, so the caller gets null (see the null loginId note above).
					throw new Exception("Trying to access group data with Invalid Scope");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return criteria;
	}
	
	/**
	 * ORs one test per OU returned for the requester: equality on columnName, and unless
	 * isExcludeChildOu also a comparator-11 test with the same OU DN. Example, OUs A and B with
	 * child OUs included: (col = A OR col c11 A) OR (col = B OR col c11 B). Returns null when the
	 * list is empty or on error.
	 */
	public static Criteria getWFOUCriteria(String domainName, Long loginId, Boolean isExcludeChildOu, String tableName, String columnName) {
          Criteria ouCrit = null;
          try{
              ArrayList wfOUList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);
              Iterator itr = wfOUList.iterator();
                  while(itr.hasNext()) {
                      String ouDN = (String) itr.next();
		               Criteria crit = new Criteria(Column.getColumn(tableName, columnName), ouDN, 0);
		               if(!isExcludeChildOu){
		                   crit = crit.or(Column.getColumn(tableName, columnName), ouDN,11);
		               }
		               if(ouCrit == null) {
		                   ouCrit = crit;
		               }
		               else {
		                   ouCrit = ouCrit.or(crit);
                    }
		          }	
		}
		catch(Exception e) {
		    e.printStackTrace();
		}
		return ouCrit;
        }
	
	/**
	 * No exclusion map, so the domain-scope login criteria decides.
	 */
	public static boolean isGroupAuthorised(Long loginId, String distinguishedName, Long templateCategoryId) {
		return isGroupAuthorised(loginId, distinguishedName, templateCategoryId, null);
                }

	/**
	 * True when the DN is found among rows the login may see in the DN's own domain: with an
	 * exclusion map through HelpdeskUtil's delegated OU criteria, otherwise through getOUCriteria
	 * with domain scope. columns[1] is DISTINGUISHED_NAME, the lookup column. Any error gives
	 * false.
	 */
	public static boolean isGroupAuthorised(Long loginId, String distinguishedName, Long templateCategoryId, HashMap ouAndExcludeMap) {
	  boolean isAuth = false;

				try{
					String domainName = DomainUtil.getDomainNamefromDN(distinguishedName);
					ArrayList dnList = new ArrayList();
					dnList.add(distinguishedName);
					
				    String[] columns = new String[]{ 
				    		"OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUP_TYPE", "GROUP_SCOPE", "OU_NAME", "GROUP_NAME", "GROUPTYPE", "DOMAIN_NAME" };
				    String tableName = "ADSMGroupGeneralDetails";
				    Criteria c = null;
					if(ouAndExcludeMap != null){
						String columnName = "DISTINGUISHED_NAME";
						c = HelpdeskUtil.getOUCriteria(loginId, domainName, tableName, columnName, new ArrayList(ouAndExcludeMap.keySet()), ouAndExcludeMap);	
					}else{
							c = getOUCriteria(domainName, loginId, "domain", tableName);	
					}
				    
				    DataObject groupDO = getGroupDO(dnList, tableName, columns[1], c, columns);
					if(!groupDO.isEmpty()){
						isAuth = true; 
					}
				}catch(Exception e){
					e.printStackTrace();
				}
		  return isAuth;
	}

	public static ArrayList getUnAuthorisedGroups(String domainName, Long loginId, ArrayList dnList, String scope) {
          // Workflow mode and child-OU exclusion default to false.
          return getUnAuthorisedGroups(domainName, loginId, dnList, scope, false, false);
	}
	
	public static ArrayList getUnAuthorisedGroups(String domainName, Long loginId, ArrayList dnList, String scope, Boolean isWorkFlowMode, Boolean isExcludeChildOu) {
          // Continues with both flags false and no exclusion map.
          return getUnAuthorisedGroups(domainName, loginId, dnList, scope, false, false, null);
	}
	
	/**
	 * Returns the DNs of dnList that exist in the group table but fall outside the login's
	 * criteria, found by negating that criteria. DNs missing from the table are not reported,
	 * except when the criteria is null and the whole list is returned. Errors return the DNs
	 * collected so far.
	 */
	public static ArrayList getUnAuthorisedGroups(String domainName, Long loginId, ArrayList dnList, String scope, Boolean isWorkFlowMode, Boolean isExcludeChildOu, HashMap ouAndExcludeMap) {
		ArrayList<String> unAuthGroupList = new ArrayList<String>();
		try {
			String tableName = "ADSMGroupGeneralDetails";
			String[] columns = new String[]{ 
					"DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUP_TYPE", "GROUP_SCOPE", "OU_NAME", "GROUP_NAME" };
			Criteria ouCrit = getOUCriteria(domainName, loginId, scope, tableName,isWorkFlowMode, isExcludeChildOu,ouAndExcludeMap);
			// Negating the OU criteria selects the listed DNs that fall outside the login's
			// authorised scope. A null criteria from getOUCriteria (no login, an unknown scope or
			// an error) authorises none of the listed DNs.
			if(ouCrit == null){
				return new ArrayList<String>(dnList);
			}
			ouCrit = ouCrit.negate();		
			DataObject unAuthDO = getGroupDO(dnList, tableName, "DISTINGUISHED_NAME", ouCrit, columns);
      if(unAuthDO!=null){
          Iterator rowItr = unAuthDO.getRows(tableName);
          while(rowItr.hasNext()) {
              Row r=(Row) rowItr.next();
              unAuthGroupList.add((String)r.get("DISTINGUISHED_NAME"));
          }
      }
		}catch (Exception e) {
			e.printStackTrace();
		}
		return unAuthGroupList;
	} 
	
	/**
	 * uniqueColumnName chooses the lookup column; the first matching row's DESCRIPTION is
	 * returned, or null when none matches or on error.
	 */
	public static String getDescription(String uniqueColumnName, String uniqueColumnValue){
		String description=null;
		try {
			String tableName = "ADSMGroupGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName,uniqueColumnName),uniqueColumnValue,0);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(tableName);
				description= (String)r.get("DESCRIPTION");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return description;
	}

	/**
	 * Exact match on one column within the domain, with deleted rows kept only when includeDeleted
	 * is true. Returns six fields of the first row, or empty Properties when no row matches or on
	 * error.
	 */
	public static Properties getGroupProperties(String columnName, String value, String domainName, boolean includeDeleted){
		Properties prop = new Properties();
		try {
			String tableName = "ADSMGroupGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName,columnName),value,0);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));

			if(!includeDeleted){
				crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1),0));
			}

			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(tableName);

				prop.put("OBJECT_GUID",(String)r.get("OBJECT_GUID"));
				prop.put("SAM_ACCOUNT_NAME",(String)r.get("SAM_ACCOUNT_NAME"));
				prop.put("GROUP_NAME",(String)r.get("GROUP_NAME"));
				prop.put("DISTINGUISHED_NAME",(String)r.get("DISTINGUISHED_NAME"));
				prop.put("OU_DN_NAME",(String)r.get("OU_DN_NAME"));
				prop.put("SID_STRING",(String)r.get("SID_STRING"));
			}
			}
		catch(Exception e) {
			e.printStackTrace();
		}
			return prop;
	}
	
	/**
	 * Builds notification data keyed by OBJECT_GUID: each group gets a map with the password,
	 * group name, manager, and the mail or mobile value chosen by wfNotificationTypeId. A first
	 * pass groups GUIDs by domain and caches each domain's attribute list, one call then fetches
	 * values for all domains, and a second pass fills the maps.
	 */
	public static HashMap getGroupDetails(Iterator it, String password, boolean isExecution, Integer wfNotificationTypeId){
		HashMap userProperties =new HashMap();	
		JSONObject domainVsAttributeList = new JSONObject(); 
      JSONObject domainNameVsObjectGuids = new JSONObject();
      JSONObject objectGuidVsAttributeValues = new JSONObject();
		try{
			 ArrayList<String> list=new ArrayList<String>();
	            while(it.hasNext())
	            {
	              list.add((String) it.next());         
	            }
	        String objectGuid[]=list.toArray(new String[list.size()]); 
	        Criteria crit=new Criteria(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"),objectGuid,8);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", crit);
	        Iterator iterator = dataObj.getRows("ADSMGroupGeneralDetails");
	        ArrayList guids=new ArrayList();
	        // A null wfNotificationTypeId skips the first pass entirely, so no domain is collected
	        // before the attribute values are fetched.
	        while(iterator.hasNext() && wfNotificationTypeId != null){
	            Row r = (Row) iterator.next();
	            String objectGuidStr= (String)r.get("OBJECT_GUID");
				String domainName=(String)r.get("DOMAIN_NAME");
		
	            // Each domain's attribute list is fetched once and reused for its other groups.
	            if(!domainVsAttributeList.has(domainName)){
	              domainVsAttributeList.putOpt(domainName,NotificationTemplateHandler.getMailOrMobileAttributeList(domainName,wfNotificationTypeId));
	            }
				if(domainNameVsObjectGuids.has(domainName)){
	              // The list already stored for the domain is extended in place; a new domain
	              // starts a fresh list, and both are put back under the domain.
	              guids = (ArrayList) domainNameVsObjectGuids.get(domainName);
	              guids.add(objectGuidStr);
	            }
	            else{
	              guids = new ArrayList();
	              guids.add(objectGuidStr);
	            }
	            domainNameVsObjectGuids.putOpt(domainName, guids);
	           }
	           objectGuidVsAttributeValues= NotificationTemplateHandler.getMailMobileAttributeValuesObj(com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID,domainVsAttributeList,domainNameVsObjectGuids,"Group",wfNotificationTypeId);
	           iterator = dataObj.getRows("ADSMGroupGeneralDetails");
	         while(iterator.hasNext())
	         {
	           String groupName="";
	           String mail="";
	           String mobile="";
	           String manager = "";
	            Row r = (Row) iterator.next();
	            String objectGuidStr= (String)r.get("OBJECT_GUID");
	              HashMap prop = null;
	              // Repeated GUIDs share one map, so a later row overwrites the earlier row's
	              // values.
	              if(!userProperties.containsKey(objectGuidStr)){
	                  userProperties.put(objectGuidStr,new HashMap());
	                }
	              prop = (HashMap) userProperties.get(objectGuidStr);
	             
	              if((r).get("GROUP_NAME")!=null){
	            	  groupName  = (String)(r).get("GROUP_NAME");
		            }
          			if((r).get("MANAGER")!=null){
					    manager = (String)(r).get("MANAGER");		            
					}
	              // Only one of mail and mobile is filled, depending on which constant the type id
	              // equals; the other stays "".
	              if(objectGuidVsAttributeValues.has(objectGuidStr) && objectGuidVsAttributeValues.get(objectGuidStr)!= null && wfNotificationTypeId == NotificationConstants.MAIL_TYPE_ID){
	            	  mail = (String)(objectGuidVsAttributeValues.get(objectGuidStr));
		            }
	              if(objectGuidVsAttributeValues.has(objectGuidStr) && objectGuidVsAttributeValues.get(objectGuidStr)!= null && wfNotificationTypeId == NotificationConstants.SMS_TYPE_ID){
	            	  mobile = (String)(objectGuidVsAttributeValues.get(objectGuidStr));
		            }
					// Every group's map carries the same password value, passed in by the caller.
					prop.put("admp.common.attrib_disp_name.password",password);
					prop.put("jsp.login.user_name",groupName);
					prop.put("mail",mail);
				    prop.put("mobile",mobile);
					prop.put("admp.workflow.notification.macros.Manager",manager);
				}
			}catch (Exception ex) {
		  ex.printStackTrace();
		}
		return userProperties;
	}
	
	/**
	 * Delegates to ReportsUtil.getObjectGUID with the LDAP attributes sAMAccountName, name and
	 * distinguishedName paired in order with the columns SAM_ACCOUNT_NAME, GROUP_NAME and
	 * DISTINGUISHED_NAME of the group table.
	 */
	public static String getGroupGUID(Properties ldapvsvalueprops, String domainName,Boolean nativeCheckNeeded ) 
	{
		HashMap objectProperties = new HashMap();
	     objectProperties.put("keyLdapNames",new String[]{"sAMAccountName","name","distinguishedName"});
	     objectProperties.put("keyColumnNames",new String[]{"SAM_ACCOUNT_NAME","GROUP_NAME","DISTINGUISHED_NAME"});
	     objectProperties.put("tableName","ADSMGroupGeneralDetails");
	     objectProperties.put("objectType","Group");
		return ReportsUtil.getObjectGUID(ldapvsvalueprops, domainName, nativeCheckNeeded,objectProperties);
		
	}
	
	 /**
	  * Returns the OBJECT_GUID of rows in generalDetailsTable linked to any of the given groups in
	  * domainName: the row's UNIQUE_ID joins ADSMLinkedAttrMemberDetails.BACKLINK_OBJECT_ID, whose
	  * FRONTLINK_OBJECT_ID joins the group table. ouCriteria, when given, is ANDed and must name
	  * tables in this query. Errors return the GUIDs read so far.
	  */
	 public static ArrayList<String> getGroupMembersGUID(ArrayList<String> groupGuids,String domainName,String generalDetailsTable, Criteria ouCriteria){
		ArrayList<String> membersGUID = new ArrayList<>();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(generalDetailsTable));
			selectQuery.addSelectColumn(Column.getColumn(generalDetailsTable, "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(generalDetailsTable, "OBJECT_GUID"));

			Join attributeGeneraJoin = new Join(generalDetailsTable, "ADSMLinkedAttrMemberDetails", new String[] {"UNIQUE_ID"}, new String[] {"BACKLINK_OBJECT_ID"}, 2);
			selectQuery.addJoin(attributeGeneraJoin);

			// The GROUP_TABLE alias keeps the group side distinct when generalDetailsTable is
			// ADSMGroupGeneralDetails itself, and the criteria below names that alias.
			Join groupGeneralJoin = new Join(Table.getTable("ADSMLinkedAttrMemberDetails"), Table.getTable("ADSMGroupGeneralDetails","GROUP_TABLE"), new String[]{"FRONTLINK_OBJECT_ID"}, new String[] {"UNIQUE_ID"}, 2);
			selectQuery.addJoin(groupGeneralJoin);

			Criteria criteria = new Criteria(Column.getColumn("GROUP_TABLE" , "OBJECT_GUID"), groupGuids.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("GROUP_TABLE","DOMAIN_NAME"), domainName, 0));

			if(ouCriteria!=null){
				criteria= criteria.and(ouCriteria);
			}

			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows(generalDetailsTable);
			while (iterator.hasNext()) {
				Row row = iterator.next();
				membersGUID.add((String)row.get("OBJECT_GUID"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return membersGUID;
	}
	
	/**
	 * Returns one map per group in the domain whose name is in groupNames, holding GROUP_NAME plus
	 * each selectColumns value with "-" for nulls. Names go in one comparator-8 criteria;
	 * UNIQUE_ID is selected but not copied into the maps.
	 */
	public static List<Map<String,String>> getGroupPropsFromGroupName(ArrayList<String> groupNames,String domainName,String[] selectColumns){
		List<Map<String,String>> groupProps = new ArrayList<>();
		try{
		  SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
		  selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
		  for(String columnName:selectColumns){
			 selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", columnName));	
		  }
		  Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0);
		  criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), groupNames.toArray(), 8));
		  selectQuery.setCriteria(criteria);
		  DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		  Iterator<Row> iterator = dataObject.getRows("ADSMGroupGeneralDetails");
		  while(iterator.hasNext()){
			Map<String,String> props = new HashMap<>();
			Row row = iterator.next();
			props.put("GROUP_NAME", row.getString("GROUP_NAME"));
			for(String column:selectColumns){
				if(row.getString(column)!=null){
					props.put(column, row.getString(column));
				}
				else{
					props.put(column, "-");
				}
			}
			groupProps.add(props);
		  }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return groupProps;
	}
}
