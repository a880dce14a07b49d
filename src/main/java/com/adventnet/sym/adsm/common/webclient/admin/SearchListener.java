/*
 * Runs a directory search for user and contact objects and pages the results into a web view.
 * start reads the search parameters from the request, registers a report generation and launches
 * an Action thread. For each enabled object class, that thread builds an LDAP filter and pulls
 * matching objects from every configured domain and OU through ADHandler, handing each object back
 * to addRow. controlUI holds the response writer on the request thread until completedAction sets
 * isCompleted. setReportRows then pages either the stored result table (getCountSQ, getRows) or,
 * for showAll, the directory base tables directly (getAllObjectCount, getAllRows), with column
 * filters from getColumnSearchCriteria. The methods share instance state: search profile 1,
 * searchBy, generationId, domainName and the completion flags, so init must run before start, and
 * start before setReportRows.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.DynaActionForm;

/**
 * Fields such as isCompleted, queue, generationId, resultRegID, rb and errorMessage are not
 * declared here; they come from AbstractListener or its ancestors.
 */
public class SearchListener extends AbstractListener
{
	/**
	 * Match mode from the searchType request parameter: null or contains, startsWith or endsWith;
	 * any other value leaves the escaped text as an exact value in getSearchCriteria.
	 */
	private String searchType = null;
	/**
	 * Raw text from the request; getSearchCriteria escapes it before it enters the LDAP filter.
	 */
	private String searchString = null;
	/**
	 * Object class rows of profile 1, each read for OBJECT_CLASS and RESULT_MODULE; filled by
	 * init, which getResultTableName and Action therefore require first.
	 */
	private ArrayList objectClasses = null;
	/**
	 * Tokens of the searchBy parameter split on ;;; such as ALL_FIELDS or <class>_<attribute id>;
	 * getSearchCriteria tests membership in this list.
	 */
	private ArrayList searchBy = new ArrayList();
	/**
	 * Unsplit searchBy text, tested with contains in Action, so any token beginning with "user_"
	 * enables the user class.
	 */
	private String searchByStr = null;
	/**
	 * Profile details keyed by object class name (addRow looks them up with the lowercased class)
	 * plus the ALL_OBJECT_ATTRIBUTES table used by getAttributeList.
	 */
	private Hashtable searchProfile = new Hashtable();
	/**
	 * Milliseconds timestamp taken when setReportRows counts a showAll request.
	 */
	public long showAllTime;

	/**
	 * Indexed by the bean's inputFilter: 0 selects user, 1 contact; any other index throws.
	 */
	public final String[]       classes            =             {"user", "contact"};
	
	public SearchListener()
	{
		// The same report id is read by Action through getReportDetails(10001) and used by the
		// private addRow for ReportAttributeHandler lookups.
		reportId = Integer.valueOf(10001);
	}
	
	public void init(HttpServletRequest request)
	{
		HttpSession session = request.getSession();
		Locale locale = request.getLocale();
		// Stored in the inherited rb, which Action and controlUI later use to localize error text.
		rb = ResourceBundleMgr.getInstance().getBundle(locale);
		if(queue==null)
	        session.setAttribute("searchQueue", queue);
		
		// Every profile lookup in this class uses profile id 1, so init, setReportRows and Action
		// all read the same profile.
		Long profileId = Long.valueOf(1);
		searchProfile = SearchProfileHandler.getInstance().getSearchProfileDetails(profileId);
		objectClasses = SearchProfileHandler.getInstance().getObjectClassValues(profileId);
		
	}

	public void start(HttpServletRequest request) 
	{
		try 
		{
			// Starts only when the previous run has finished; otherwise the call returns and the
			// running search continues untouched.
			if(!isCompleted)
				return;
			isCompleted = false;
			// continueAction keeps controlUI polling while the thread works.
			continueAction = true;

			HttpSession session = request.getSession();
			// Falls back to login id 1 when the session carries no login.
			if(session.getAttribute("ADMP_SESSION_LOGIN_ID")!=null)
				loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			else
				loginId=Long.valueOf(1);
                    
			// Each run gets a new generation id; setReportRows and getCountSQ use it to find the
			// table registered for this run.
			generationId = ReportHandler.addReportGenerationDetails(reportId,"",loginId);
			String searchAttribs = request.getParameter("searchBy");
			if(searchAttribs == null)
				searchAttribs = "ALL_FIELDS";

			searchByStr = searchAttribs;
			// Example: "user_12;;;contact_7" becomes [user_12, contact_7]; a missing parameter
			// becomes [ALL_FIELDS].
			searchBy = new ArrayList(Arrays.asList(searchAttribs.split(";;;")));
			
			searchType = request.getParameter("searchType");
			searchString = request.getParameter("searchString");

			String securitySettingsEnabled = ADSMPersUtil.getSyMParameter("DEFAULT_SYSTEM_SECURITY_SETTING_ENABLED");
			Boolean empSearchEnabled = SearchProfileHandler.getInstance().isSearchProfileEnabled(Long.valueOf(1));
			// The search runs unless the system security setting equals "false" in any case and
			// profile 1 is disabled; then completedAction marks the run done with no data, and
			// setReportRows applies the same test to show a count of 0.
			if(!securitySettingsEnabled.equalsIgnoreCase("false") || empSearchEnabled)
			{
				Action action = new Action(loginId, this);
				action.start();
			}
			else
			{
				completedAction();
			}
		} 
		catch (Exception e) 
		{
				// Resets the flag so a failed launch does not block the next start.
				isCompleted = true;
				e.printStackTrace();	
	        }
   }
	
	public Long getLoginId()
	{
		return loginId;
	}
	/**
	 * Linear scan ignoring case; when several rows match, the last one wins, and null is returned
	 * when none match.
	 */
	public String getResultTableName(String objClass)
	{
	    String resultTable = null;
	    for(int j = 0;j < objectClasses.size();j++)
	    {
		Row row = (Row)objectClasses.get(j);
		String objectClass = (String)row.get("OBJECT_CLASS");
		if(objectClass.equalsIgnoreCase(objClass))
		{
		    resultTable = (String)row.get("RESULT_MODULE");
		}
	    }
	    return resultTable;
	}
	public void setReportRows(HttpServletRequest request)
	{
		Locale locale = request.getLocale();
		ResourceBundleMgr.getInstance().getBundle(locale);  
		// Reloaded on each call, so profile changes show up in paging without a new search.
		searchProfile = SearchProfileHandler.getInstance().getSearchProfileDetails(Long.valueOf(1));
		
		Integer count = null;
		DynaActionForm bean = (DynaActionForm)request.getSession().getAttribute("ADSearchBean");
		String action =(String) bean.get("action");
		// A Stop action is shown as the stored list view and saved back to the bean that way.
		if(action.equalsIgnoreCase("Stop"))
		{
			action = "showList";
			bean.set("action","showList");
		}
		   
		String objClass = classes[(int)bean.get("inputFilter")]; 
		String resultTable = getResultTableName(objClass);
		String baseTableName = DirectoryObjectAPI.getInstance().getObjectClass(objClass).getBaseTable();
	    // When the report uses a per-generation table, rows come from the table registered for
	    // this run's generationId instead of the profile's RESULT_MODULE.
	    if(ReportHandler.useTableName(resultTable))
	    	resultTable = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
	    
		ArrayList<String> tableNames = new ArrayList<>();
		ArrayList attributelist = getAttributeList(objClass);
		// A changed input filter restarts paging at index 1, page 1.
		if(request.getParameter("changeInput")!=null)
		{
			bean.set("FROM_INDEX",1l);
			bean.set("PAGE_NUMBER","1");
		}
		Criteria criteria = null;
		// Besides the criteria, this fills tableNames with each display column's table, which both
		// the count and the row queries join.
		Criteria columnSearchCriteria = getColumnSearchCriteria(request,attributelist,tableNames);
		String securitySettingsEnabled = ADSMPersUtil.getSyMParameter("DEFAULT_SYSTEM_SECURITY_SETTING_ENABLED");
		Boolean empSearchEnabled = SearchProfileHandler.getInstance().isSearchProfileEnabled(Long.valueOf(1));
		// Disabled search gives 0; showAll counts the directory base tables directly; otherwise
		// the result table is counted with the column criteria.
		if(securitySettingsEnabled.equalsIgnoreCase("false") && !empSearchEnabled)
			count = 0;
		else if(action.equalsIgnoreCase("showAll"))
		{
			count = getAllObjectCount(attributelist, objClass, tableNames, columnSearchCriteria);
			showAllTime = System.currentTimeMillis();
		}
		else 
		{
			criteria = columnSearchCriteria;
			SelectQuery cSq = getCountSQ(columnSearchCriteria, generationId, resultTable, baseTableName, tableNames, "UNIQUE_ID", null, Boolean.FALSE);
			count = DBUtil.getCount(cSq);
		}
		// The error from the last Action run is shown once and then cleared.
		if(errorMessage != null)
            request.setAttribute("errorMsg", errorMessage);
        errorMessage = null;
		if(count==null)
			count = 0;
		
			if(count!=0)
			{
				// Defaults to 25 rows per page unless ClientUtil picks another size from RANGE,
				// isNavigate and loginId.
				Integer range = 25;
				String rangeStr = request.getParameter("RANGE");
				String isNavigate = request.getParameter("isNavigate");
				Long startIndex = (Long)bean.get("FROM_INDEX");
				String ascending = (String)bean.get("ascending");
				int sortIndex = 0;
				String sortIndexStr = request.getParameter("sortIndex");
				try
				{
					if(sortIndexStr != null)
					   sortIndex = Integer.parseInt(sortIndexStr);
	             
	                range = ClientUtil.getDefaultRange(rangeStr,isNavigate,"EmployeeSearch",loginId);
				}
				catch(Exception e)
				{
					// A bad sortIndex falls back to the first column; if the failure happens
					// before getDefaultRange, range stays 25.
					sortIndex = 0;
					e.printStackTrace();
				}
                  
				ArrayList list = null;
				// The license may lower the page size; the displayed total is capped the same way
				// further down.
				range = LicenseMgr.getInstance().getLicenseRestrictionCount(range);
				if(action.equalsIgnoreCase("showAll"))
	                   list = getAllRows(attributelist,objClass,sortIndex,Boolean.valueOf(ascending).booleanValue(),startIndex,range.intValue(),tableNames,columnSearchCriteria,false);
	            else
	            	list = getRows(attributelist,objClass,sortIndex,Boolean.valueOf(ascending).booleanValue(),startIndex,range.intValue(),tableNames,resultTable,columnSearchCriteria,Boolean.valueOf(false));
	               request.setAttribute("result",list);
	               request.setAttribute("sortIndex",sortIndex);
	               request.setAttribute("RANGE",range);
	               // Ascending order shows the down-arrow image, anything else the up arrow.
	               if(ascending.equals("true"))
	                   request.setAttribute("sortImage","images/sortdown.gif");
	               else
	                   request.setAttribute("sortImage","images/sortup.gif");
	               count = LicenseMgr.getInstance().getLicenseRestrictionCount(count);
	               request.setAttribute("recordsCount",count);
		}
		else
		{
			request.setAttribute("result",new ArrayList());
		}
	}
	/**
	 * Reads one page straight from the directory base tables rather than the stored result: one
	 * query per domain of profile 1, limited to that domain's DOMAIN_NAME and IS_DELETED value 1
	 * (both with comparator 0), to its OUs and to the column filters. One domain is paged and
	 * sorted through its SelectQuery; several are joined by QueryGenerator into a union paged and
	 * sorted on the NAME alias. Each row becomes a Hashtable from attribute id to UI value; on
	 * error the rows read so far are returned.
	 */
	public ArrayList getAllRows(ArrayList attributeList,String objClass,int sortIndex,boolean ascending,Long startIndex,int range,ArrayList<String> tableNames,Criteria columnSearchCriteria,Boolean isExport)
   	{

		   ArrayList resultList = new ArrayList();
		   Connection connection = null;
		   Statement stmt=null;
		   ResultSet rs=null;
		   RelationalAPI relationalAPI=null;
		   String sortTableName = null;
		   String sortColumn = null;
		   ArrayList queryList = new ArrayList();
		   try
		   {
			   ObjectClass objectClass = SearchProfileHandler.getInstance().getObjectClass(objClass);
			   String baseTableName = objectClass.getBaseTable();
			   Integer noOfColumns = attributeList.size();
			   Hashtable domainVsOus = SearchProfileHandler.getInstance().getSearchDomainsAndOus(Long.valueOf(1));
			   Hashtable excludeChildOUHash = SearchProfileHandler.getInstance().getSearchDomainVsExcludeChildOu(Long.valueOf(1));
			   for (Enumeration e = domainVsOus.keys(); e.hasMoreElements();) 
			   {
					String domainName = (String) e.nextElement();
					Hashtable ous = (Hashtable) domainVsOus.get(domainName);
					Enumeration e1 = ous.keys();
					// Only the first key of each domain's table is used, as the default naming
					// context; its value is the OU list.
					String defaultNamingContext = (String) e1.nextElement();
					ArrayList oulist = (ArrayList) ous.get(defaultNamingContext);
					Boolean isExcludeChildOU = false;
					if((excludeChildOUHash != null) && (excludeChildOUHash.containsKey(domainName)))
					{
						isExcludeChildOU = (Boolean)excludeChildOUHash.get(domainName);
					}
					ArrayList ouList = new ArrayList(oulist);
					// With child OUs included, the list is reduced through getParentOUs and
					// matched by DN suffix on escaped DNs; with them excluded, each listed OU is
					// matched exactly.
					if(!isExcludeChildOU)
					{
						ouList = DirectoryObjectUtil.getParentOUs(oulist);
					}
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
					for(int j=0;j<noOfColumns;j++)
					{
						Properties attributeProp = (Properties)attributeList.get(j);
						String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
						String tableName = attributeProp.getProperty("TABLE_NAME");
						Column selectColumn = null;
						// The sort column is aliased NAME so the single query and the union can
						// both order on one name; the reader below reads it back under NAME.
						if(j == sortIndex)
						{
							sortColumn = columnName;
							sortTableName = tableName;
							selectColumn = Column.getColumn(tableName, columnName,"NAME");
						}
						else
							selectColumn = Column.getColumn(tableName, columnName);
						
						selectQuery.addSelectColumn(selectColumn);
						// The UNIQUE_ID of the first attribute's table is selected right after the
						// first column.
						if( j == 0)
						{
							Column selectColumn1 = Column.getColumn(tableName,"UNIQUE_ID");
							selectQuery.addSelectColumn(selectColumn1);
						}
					}
					for(int k=0;k<tableNames.size();k++)
					{
						// The base table is the FROM table, so only the other tables are joined,
						// on UNIQUE_ID with join type 1.
						if(!tableNames.get(k).equalsIgnoreCase(baseTableName))
							selectQuery.addJoin(new Join(baseTableName, tableNames.get(k), new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_ID"}, 1));
					}
					
					Criteria criteria = new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"),domainName,0);
					criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"),Integer.valueOf(1),0));
					if(ouList != null && !ouList.isEmpty())
					{
						ArrayList excapedOUList = EscapeUtil.getEscapedOUDNList(ouList);
						Criteria oUCriteria = null;
						if(isExcludeChildOU)
						{
						    oUCriteria = (OUUtil.getOUCriteriaWithEquals(baseTableName, ouList));
						}
						else
						{
						    oUCriteria = (OUUtil.getOUCriteriaWithEndsWITH(baseTableName, excapedOUList));
						}
						criteria = criteria.and(oUCriteria);
					}
					if(columnSearchCriteria!=null)
						criteria = criteria.and(columnSearchCriteria);
					selectQuery.setCriteria(criteria);  
					queryList.add(selectQuery);
				}
			   
				String queryString = "";
				if(queryList.size()==1)
				{
					SelectQuery query = (SelectQuery)queryList.get(0);
					// A range of 0 or less leaves the query unpaged.
					if(range>0)
						query.setRange(new Range((int)startIndex.longValue(), range));

					// sortTableName and sortColumn come from the column loop where j equals
					// sortIndex.
					SortColumn querySortColumn = new SortColumn(Column.getColumn(sortTableName, sortColumn), ascending);
					query.addSortColumn(querySortColumn);
			   		queryString = RelationalAPI.getInstance().getSelectSQL(query);
				}
				else
				{
					QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
					ArrayList unionQueryList = new ArrayList();
					for(int q=0;q<queryList.size();q++)
					{
						unionQueryList.add(RelationalAPI.getInstance().getSelectSQL((SelectQuery)queryList.get(q)));
					}

					// The generator receives startIndex, range, the NAME alias, the order and each
					// domain's SQL, and returns one paged union statement.
					queryString = queryGen.getUnionQuery(Integer.parseInt(startIndex.toString()), range, "NAME",ascending,unionQueryList);
				}
				relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				// The SQL string runs on a plain JDBC Statement, so values are read by column
				// label.
				stmt = connection.createStatement();
				rs = stmt.executeQuery(queryString); 
			   
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(CommonUtil.ADMIN_LOGIN_ID);
				while(rs.next())
				{
					Hashtable resultHash = new Hashtable();
					for (int i=0; attributeList != null && i < attributeList.size(); i++)
					{
						try
						{
							Properties attributeProperties = (Properties) attributeList.get(i);
							String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
							Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
							// The sort column was aliased NAME, so its value is read under that
							// label.
							if (columnName.equalsIgnoreCase(sortColumn))
								columnName = "NAME";
							// A null value leaves that attribute id out of the row's Hashtable.
							if (rs.getObject(columnName) != null)
							{
								Object obj = rs.getObject(columnName);
								// Unless exporting, attribute ids 1150 and 1033 pass through
								// ExportUtil.fieldCustomization with the admin login's bundle
								// before the UI conversion.
								if (!isExport && (attributeId.equals(1150) || attributeId.equals(1033)))
								{
									obj = ExportUtil.fieldCustomization(attributeId, obj.toString(), rb, CommonUtil.ADMIN_LOGIN_ID,false);
								}
								resultHash.put(attributeId,ListenerUtil.getUICustomizedValues(attributeId, obj));
							}
						}
						catch(Exception e)
						{
							// A failure on one attribute only drops that cell; the row is still
							// added.
							e.printStackTrace();
						}
					}
					resultList.add(resultHash);
				}
			   
		   }
		   catch (Exception e)
		   {
				e.printStackTrace();
		   }
		   finally
		   {
				// Statement and connection are closed first, then the ResultSet.
				DBUtil.closeStmtAndConnection(stmt, connection);
				try
				{
				if(rs!=null)
					rs.close();
				}
				catch(Exception e)
				{e.printStackTrace();}
		   }
		   return resultList;
   }

   /**
    * Builds a COUNT(DISTINCT tableKey) query over the result table. When useTableName is true and
    * a table is registered for generationId, that table replaces resultTableName and the key
    * becomes UNIQUE_ID. The base table, if given, is joined with join type 2; every other listed
    * table is joined with join type 1 to the base table, or to the result table when baseTableName
    * is null. Returns null if building the query throws.
    */
   public static SelectQuery getCountSQ(Criteria c,Long generationId, String resultTableName,String baseTableName,ArrayList tableNames,String tableKey,ReportFilterConfig reportFilterConfig,Boolean isTempTableResult)
   {
	   SelectQuery sq = null;
	   try
	   {
			if(ReportHandler.useTableName(resultTableName))
			{
				String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
				if(tempTableName != null)
				{
					isTempTableResult = true;
					resultTableName = tempTableName;
					tableKey = "UNIQUE_ID";
				}
			}
			  Column col = new Column(resultTableName,tableKey);
		      sq = new SelectQueryImpl(new Table(resultTableName));
			  
			  col=col.distinct();
			  sq.addSelectColumn(col.count());
			  String mainTableName = resultTableName;
			  if(baseTableName!=null)
			  {
				  Join join = new Join(Table.getTable(resultTableName), Table.getTable(baseTableName),new String[]{tableKey},new String[]{tableKey},2);
				  sq.addJoin(join);
				  mainTableName = baseTableName;
			  }
			  for (int i=0;i<tableNames.size();i++)
			  {
				  String tableName = (String)tableNames.get(i);
				  if((baseTableName==null) || !(tableName.equalsIgnoreCase(baseTableName)))
				  {
					  Join join = new Join(Table.getTable(mainTableName), Table.getTable(tableName),new String[]{tableKey},new String[]{tableKey},1);
					  sq.addJoin(join);
				  }
			  }
			  if(c!=null)
				  sq.setCriteria(c);
	   }
	   catch(Exception e)
	   {
		   e.printStackTrace();
	   }
	   return sq;
   }
   
   /**
    * Counts showAll matches under the same per-domain limits as getAllRows, summing
    * COUNT(UNIQUE_ID) over one query per domain; for example, two domains with 40 and 15 matches
    * give 55. Returns null on any exception, which setReportRows turns into 0.
    */
   private Integer getAllObjectCount(ArrayList attributeList,String objClass, ArrayList<String> tableNames,Criteria columnSearchCriteria)
   {
	   Integer count = null;
	   attributeList.size();
	   ArrayList queryList = new ArrayList();
	   try
	   {
		   ObjectClass objectClass = SearchProfileHandler.getInstance().getObjectClass(objClass);
		   String baseTableName = objectClass.getBaseTable();
		   
		   Hashtable domainVsOus = SearchProfileHandler.getInstance().getSearchDomainsAndOus(Long.valueOf(1));
		   Hashtable excludeChildOUHash = SearchProfileHandler.getInstance().getSearchDomainVsExcludeChildOu(Long.valueOf(1));
		   for (Enumeration e = domainVsOus.keys(); e.hasMoreElements();) 
		   {
				String domainName = (String) e.nextElement();
				Hashtable ous = (Hashtable) domainVsOus.get(domainName);
				Enumeration e1 = ous.keys();
				String defaultNamingContext = (String) e1.nextElement();
				ArrayList oulist = (ArrayList) ous.get(defaultNamingContext);
				Boolean isExcludeChildOU = false;
				if((excludeChildOUHash != null) && (excludeChildOUHash.containsKey(domainName)))
				{
					isExcludeChildOU = (Boolean)excludeChildOUHash.get(domainName);
				}
				ArrayList ouList = new ArrayList(oulist);
				if(!isExcludeChildOU)
				{
					ouList = DirectoryObjectUtil.getParentOUs(oulist);
				}
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
				selectQuery.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID").count());
				for(int k=0;k<tableNames.size();k++)
				{
					if(!tableNames.get(k).equalsIgnoreCase(baseTableName))
						selectQuery.addJoin(new Join(baseTableName, tableNames.get(k), new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_ID"}, 1));
				}
				
				Criteria criteria = new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"),domainName,0);
				criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"),Integer.valueOf(1),0));
				if(ouList != null && !ouList.isEmpty())
				{
					ArrayList excapedOUList = EscapeUtil.getEscapedOUDNList(ouList);
					Criteria oUCriteria = null;
					if(isExcludeChildOU)
					{
					    oUCriteria = (OUUtil.getOUCriteriaWithEquals(baseTableName, ouList));
					}
					else
					{
					    oUCriteria = (OUUtil.getOUCriteriaWithEndsWITH(baseTableName, excapedOUList));
					}
					criteria = criteria.and(oUCriteria);
				}
				if(columnSearchCriteria!=null)
					criteria = criteria.and(columnSearchCriteria);
				selectQuery.setCriteria(criteria);  
				queryList.add(selectQuery);
		   }
		   int q;
		   Integer resultCount=0; 
		   for(q=0;q<queryList.size();q++)
		   {
			   resultCount = resultCount + DBUtil.getCount((SelectQuery)queryList.get(q));
		   }
		   count = resultCount;
		   
	   }
	   catch (Exception e)
	   {
			e.printStackTrace();
	   }
	   return count;
    }

   /**
    * Turns per-column filters into an AND of criteria. It appends each attribute's table to
    * tableNames without duplicates, whether or not that column has a filter. When the search
    * parameter is present, filters come from the request parameters search<id> and are saved back
    * to the bean; otherwise they are parsed from the bean's saved colSearchString, so filters
    * persist across paging. Returns null when no column has a value, or on error.
    */
   public Criteria getColumnSearchCriteria(HttpServletRequest request,ArrayList attributeList,ArrayList<String> tableNames)
   {
	   Criteria crit = null;
	   try
	   {
		   DynaActionForm bean = (DynaActionForm)request.getSession().getAttribute("ADSearchBean");
		   String colSearchString = (String)bean.get("colSearchString");
		   boolean search = false;
	       // A new search rebuilds the saved string from scratch; for example, search12=ann and
	       // search40=x give "search12=ann&search40=x".
	       if((request.getParameter("search")!=null))
	       {
			   colSearchString="";
			   search = true;
	       }
	       for(int i=0;i<attributeList.size();i++)
	       {
			   Properties p = (Properties)attributeList.get(i);
			   Integer id = (Integer)p.get("ATTRIB_ID");
			   String tableName = p.getProperty("TABLE_NAME");
			   String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
			   Long dataHandlerType = (Long)p.get("DATA_HANDLER_TYPE");
			   String val = null;
			   if(search)
			   {
				   if(request.getParameter("search"+id.toString())!=null)
				   {
					   val = request.getParameter("search"+id);
					   if(!colSearchString.equalsIgnoreCase(""))
							colSearchString = colSearchString+"&";
					   colSearchString = colSearchString + "search"+id+"="+val;
				   }
			   }
			   else
			   {
				   val = ReportResultUtil.getSearchString(colSearchString,id);
			   }
				if(val!=null && !val.equalsIgnoreCase(""))
				{
					 boolean hasWildCard = false;
		    		 // Backslashes are doubled first, then each * becomes \*, so a typed * is
		    		 // escaped before matching.
		    		 val = val.replace("\\","\\\\");
		    		 val = val.replace("*","\\*");
		    		 // Looks for a * not preceded by a backslash; only when one is found is the
		    		 // value used without added wildcards.
		    		 for(int index = val.indexOf("*"); index != -1;index = val.indexOf("*", index+1))
		    		 {
		    			 if(index == 0 || (val.charAt(index-1) != '\\'))
		    			 {
		    				 hasWildCard = true;
		    				 break;
		    			 }
		    		 }
		    		 // data handler type 6 marks boolean attributes
		    		 if(dataHandlerType != null && dataHandlerType.equals(6L))
		    		 {
		    			 // Boolean columns accept only true or false, in any case, with comparator
		    			 // 0; any other text adds no criterion for that column.
		    			 if(val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))
		    			 {
			    			 if(crit == null)
			    				 crit = new Criteria(new Column(tableName,columnName),val,0);
			    			 else
			    				 crit = crit.and(new Criteria(new Column(tableName,columnName),val,0));
		    			 }
		    		}
		    		 else
		    		 {
		    			 // Example: "ann" becomes "*ann*" and is matched with comparator 2.
		    			 if(!hasWildCard)
		    				 val = "*"+val+"*";
		    			 if(crit == null)
		    				 crit = new Criteria(new Column(tableName,columnName),val,2);
		    			 else
		    				 crit = crit.and(new Criteria(new Column(tableName,columnName),val,2));
		    		 }
				}
				if(!tableNames.contains(tableName))
					tableNames.add(tableName);
		   }
		   // A new search resets paging to the first page along with saving the filters.
		   if(search)
		   {
			   bean.set("colSearchString",colSearchString);
			   bean.set("FROM_INDEX",1l);
			   bean.set("PAGE_NUMBER","1");
		   }
	   }
	   catch (Exception e)
	   {
			e.printStackTrace();
	   }

	   return crit;
   }
   
   /**
    * Receives one directory object during a search. The last objectClass value, lowercased, names
    * its class in searchProfile; objects without objectClass or a GUID are logged and skipped. The
    * GUID maps to a unique id through ObjectUVHCache, the first 100 ids are kept in guidList, and
    * the id is posted to the result processor registered in Action. Being synchronized, concurrent
    * callers update totalCount and guidList one at a time.
    */
   public synchronized void addRow(Properties prop)
   {
	   try 
	   {
		   ArrayList objectClass = (ArrayList)prop.get("objectClass");
		   if(objectClass == null)
			   objectClass = (ArrayList)prop.get("ObjectClass");
		   if(objectClass == null)
		   {
			   System.out.println("No Object Class "+prop);
			   return;
		   }
		   // Example: [top, person, organizationalPerson, User] gives "user".
		   String objClass = ((String)objectClass.get(objectClass.size()-1)).toLowerCase();
		   String guid = getGuid(prop);
		   if(guid == null)
		   {
			   reportLogger.log(Level.INFO,"SID is NULL for the Properties : "+prop);
			   return;
		   }
		   // Uses the inherited objClass id and the domainName set by Action's domain loop, not
		   // the local class name.
		   String uniqueId = ObjectUVHCache.getUniqueIdForGuid(guid,this.objClass.getId(),domainName);
		   Properties objDet = (Properties)searchProfile.get(objClass);
		   if(updatedCount < 100)
			   guidList.add(uniqueId);
		   // The UI is rebuilt from the DB while updatedCount is below 25 or has reached
		   // uiUpdateCount, unless isUIRowpdated is set; otherwise only counts are updated.
		   if(!isUIRowpdated && (updatedCount<25 || updatedCount>=uiUpdateCount))
		   {
			   viewAttributeList = (ArrayList)objDet.get("SEL_DIS_IDS");
			   updateUIfromDB();
		   }
		   else
		   {
			   updateUICount(new Properties(),null,guid);
		   }
		   totalCount++;
		   ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, uniqueId.toString());
	   }
	   catch (Exception e) 
	   {
		   e.printStackTrace();
	   }
   }
	
/**
 * Holds the response writer on the calling thread until the search completes or continueAction
 * turns false, switching client buttons on once at the start. Only a completed run with an
 * error-free writer gets the buttons switched off and the final list written and flushed; the
 * writer reference is dropped before returning.
 */
public void controlUI(PrintWriter writer)
{
	// Returns at once when no search is running.
	if(isCompleted)
		return;
    out = writer;
    boolean actionSet = false;
    while(!isCompleted && continueAction)
    {
    	try
    	{
    		if(continueAction)
    		{
    			if(!actionSet)
    			{
    				setClientButtons(true);
    				actionSet = true;
    			}
    		}
            Thread.sleep(sleepMillis);
            // After the first 700 ms wait, the loop polls every 200 ms.
            if(sleepMillis == 700l)
            	sleepMillis = 200l;
        }
    	catch (Exception e)
    	{
        	e.printStackTrace();
        	out.write("<b> "+rb.getString("admp.home.employee_search.message_error_occured")+" : "+e.getMessage()+" </b>");
        }
    }
    if(out != null && 
    		   !out.checkError() && isCompleted)
    {       
    	setClientButtons(false);
    	updateOutList();
    	if(out!=null)
    		out.flush();
    }
    out = null;
}
      
 /**
  * Resolves the class's selected display ids (SEL_DIS_IDS) to their attribute property sets from
  * ALL_OBJECT_ATTRIBUTES, keeping display order; ids with no matching set are dropped. Example:
  * ids [5, 3] give the properties of 5, then those of 3. The class must be present in
  * searchProfile, or the lookups before the try throw.
  */
 public ArrayList getAttributeList(String objClassName)
 {
	 Properties objDet = (Properties) searchProfile.get(objClassName);
	 ArrayList selDisCols = (ArrayList) objDet.get("SEL_DIS_IDS");
	 ArrayList allCols = (ArrayList) ((Hashtable)searchProfile.get("ALL_OBJECT_ATTRIBUTES")).get(objClassName);
	 ArrayList displayColumns = new ArrayList();
	 try
	 {
		 for(int j=0;j<selDisCols.size();j++)
		 {
			 Integer attId = (Integer)selDisCols.get(j);
			 for(int z=0;z<allCols.size();z++)
			 {
				 Properties prop = (Properties)allCols.get(z);
				 Integer attrId = (Integer)prop.get("ATTRIB_ID");
				 if(attrId.equals(attId))
				 {
					 displayColumns.add(prop);
					 break;
				 }
			 }
		 }
	 }
	 catch(Exception e)
	 {
		 e.printStackTrace();
	 }
	 return displayColumns;
 }

 public void updateQueue()
 {
	 // Blocks the caller, checking every 100 ms, until the queue reports completion; does nothing
	 // when updateDetails is false.
	 if(updateDetails)
	 {
	 	 while(!queue.isCompleted())
		 {
			 try
			 {
			    Thread.sleep(100);
			 }
		     catch(Exception e)
		     {
		    	 e.printStackTrace();
		     }
		 }
	 }
 }
 
 public void shutDownQueue()
 {

 }
 
 /**
  * When updateDetails is set, it waits for the queue, ends it if both registrations exist, updates
  * ObjectUVHCache for the current domainName and records the generation with status 1 and the RDH_
  * result id. isCompleted is set last in every case, which ends controlUI's loop and lets start
  * run again.
  */
 public void completedAction()
 {
	 if(updateDetails)
	 {
		 reportLogger.log(Level.INFO,"Receiving Completed Action");
		 updateQueue();
		 if(queueRegID != null && resultRegID != null)
			 endQueue();
		 ObjectUVHCache.getInstance().updateDB(domainName);
		 reportLogger.log(Level.INFO,"Updating Completed Action");
		 ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId,"RDH_"+resultRegID);  
	 }
	 isCompleted = true;
 }
 
 private void postNativeData()
 {
	 ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID, true,true);
 }
 
 /**
  * Background thread that runs one search over every enabled object class and domain, feeding
  * objects to listener; its own loginId field is the one passed to ADHandler.
  */
 public class Action extends Thread
 {
	 private NativeListener listener = null;
	 private Long loginId = null;
	 
	 public Action(Long loginId, NativeListener li) 
     {
        this.loginId = loginId;
        this.listener = li;
     }
	 public void run()
	 {
		 // Clears the previous run's error so setReportRows reports only this run's.
		 errorMessage = null;
		 Hashtable tableProps = new Hashtable();
		 tableProps.put("generationId",generationId);
		 Hashtable domainVsOus = SearchProfileHandler.getInstance().getSearchDomainsAndOus(new Long(1));
		 Hashtable excludeChildOUHash = SearchProfileHandler.getInstance().getSearchDomainVsExcludeChildOu(new Long(1));
		 ArrayList attributeList = new ArrayList();
		 ArrayList generatioIdList;
		 // Report 10001's RESULT_TABLE_NAME sets the result table and useTempTable; if reading it
		 // fails, the earlier values of these fields are kept.
		 DataObject obj = ReportHandler.getReportDetails(10001);
		 try 
		 {
		   Row r2 = obj.getFirstRow("ADSMReports");
		   resultTableName = (String)r2.get("RESULT_TABLE_NAME");
		   useTempTable = ReportHandler.useTableName(resultTableName);
		 } catch (DataAccessException e2) 
		 {
			e2.printStackTrace();
		 }
		 // The registration id is shared with addRow and completedAction.
		 resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
		 for(int j = 0;j < objectClasses.size();j++)
		 {
			 Row row = (Row)objectClasses.get(j);
			 String objectClassName = (String)row.get("OBJECT_CLASS");
			 Properties objDet = (Properties)searchProfile.get(objectClassName);
			 String isObjEn = (String)objDet.get("IS_OBJECT_ENABLED");
			 ObjectClass objClass1 = SearchProfileHandler.getInstance().getObjectClass(objectClassName);
			 baseTableName = objClass1.getBaseTable();
			 generatioIdList = new ArrayList();
			 generatioIdList.add(generationId);
			 ArrayList objectIds = getObjIdList();
             // A queue registration is made for each profile class, including classes skipped
             // below; queueRegID keeps the last one.
             queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
             
			 // A class is searched when searchBy holds ALL_FIELDS or a token starting with
			 // "<class>_", and its IS_OBJECT_ENABLED is "1".
			 if((searchByStr.contains("ALL_FIELDS") || (searchByStr.contains(objectClassName+"_"))) && isObjEn.equals("1"))
			 {
				 ArrayList searchCris = (ArrayList)objDet.get("SEL_SEA_CRIS_DET");
				 ArrayList displayCols = (ArrayList)objDet.get("SEL_DIS_COLS_DET");
				 attributeList = getSearchAttributes(displayCols);
				 ArrayList domains = new ArrayList();
				 for (Enumeration e = domainVsOus.keys(); e.hasMoreElements();) 
				 {
					 String domainName = (String) e.nextElement();
					 domains.add(domainName);
				  }
        		 // initiateSync gets all profile domains and returns the attribute list that is
        		 // then requested; objectClass is added back because addRow needs it.
        		 attributeList = initiateSync(domains,attributeList,false);
        		 if(!attributeList.contains("objectClass"))
        			 attributeList.add("objectClass");
        		 String searchQuery = getSearchCriteria(searchCris,objectClassName,(String)objDet.get("OBJECT_LDAP_CRITERIA"));

        		 for (Enumeration e = domainVsOus.keys(); e.hasMoreElements();) 
        		 {
        		   	 // Writes the outer domainName field, which addRow reads during the fetch and
        		   	 // completedAction reads after the last domain.
        		   	 domainName = (String) e.nextElement();
        		   	 Boolean isExcludeChildOU = false;
        		   	 if((excludeChildOUHash != null) && (excludeChildOUHash.containsKey(domainName)))
        		   	 {
        		   		isExcludeChildOU = (Boolean)excludeChildOUHash.get(domainName);
        		   	 }
					 Hashtable ous = (Hashtable) domainVsOus.get(domainName);
					 Enumeration e1 = ous.keys();
					 String defaultNamingContext = (String) e1.nextElement();
					 ArrayList oulist = (ArrayList) ous.get(defaultNamingContext);
					 ArrayList ouList = new ArrayList(oulist);
					 if(!isExcludeChildOU)
					 {
						ouList = DirectoryObjectUtil.getParentOUs(oulist);
					 }
					 tableProps.put("domainName",domainName);
					 listener.setIsExcludeChildOU(isExcludeChildOU);
					 // Each OU DN is searched separately; with no OUs the default naming context
					 // is searched instead.
					 if(ouList != null && ouList.size() != 0)
					 {
						for(int i =0 ; i < ouList.size() ;i++)
						{
							try
							{
							   String dn = (String) ouList.get(i);
							   reportLogger.log(Level.INFO,"Getting the Domain Data's from the domain "+domainName);
							   ADHandler.getObjects(domainName, loginId,dn,attributeList, searchQuery, listener); 
							   
						   }
						   catch(LocalizedException le)
						   {
							  // A localized error is stored through setErrorMessage, while other
							  // exceptions store their raw message; either way the loop goes on to
							  // the next OU.
							  le.printStackTrace();
							  ((SearchListener)listener).setErrorMessage(le.getMessage(rb));
							  System.out.println("LocalizedException: - "+((SearchListener)listener).errorMessage);
						   }
						   catch(Exception ex)
						   {
							  errorMessage = ex.getMessage();
							 ex.printStackTrace();
						   }
						 }
					 }
					 else
					 {
						 reportLogger.log(Level.INFO,"Getting the Domain Data's from the domain "+domainName);
						 try
						 {
							ADHandler.getObjects(domainName, loginId,defaultNamingContext,attributeList, searchQuery, listener);
            		     }
            			 catch(LocalizedException le)
     					 {
     						  le.printStackTrace();
     						  ((SearchListener)listener).setErrorMessage(le.getMessage(rb));
     						  System.out.println("LocalizedException: - "+((SearchListener)listener).errorMessage);
     					 }
     					 catch(Exception ex)
     					 {
     						 errorMessage = ex.getMessage();
     						 ex.printStackTrace();
     				 	  }
					 }
					 // After each domain, waits for the queue to finish and then signals sync
					 // completion.
					 updateQueue();
					 syncCompleted();
				 }
			   }
			}
		    reportLogger.log(Level.INFO,"Completed the Reports Count : "+totalCount);
		    // Counters are reset before completedAction so the next run starts from zero.
		    totalCount = 0;
			updatedCount = 0;
		    completedAction();
	  }
 }
 
 /**
  * Builds database rows for one directory object. For each report table of the class, with the
  * base table first, it reads the displayed attributes' values, converts CustomDetails and BOOLEAN
  * columns, and records one display string per attribute id in uiValues. Each table's rows, with
  * tableKey set to guid, go into tableRowMap when the last attribute's RELATIONAL_TYPE is 0 and
  * into relationalTableRowMap otherwise.
  */
 private void addRow(Properties prop,String guid, Hashtable tableRowMap,Hashtable relationalTableRowMap,Hashtable uiValues,String objectClass) 
 {
     try
     {
		 ArrayList values = null;
		 ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId,objectClass);
		 ObjectClass objClass = SearchProfileHandler.getInstance().getObjectClass(objectClass);
		 String baseTableName = objClass.getBaseTable();
		 // Moves the base table to index 0 so it is processed first.
		 int baseTableIndex = tableNames.indexOf(baseTableName);
		 if(baseTableIndex > 0)
		 {
			 tableNames.remove(baseTableIndex);
			 tableNames.add(0,baseTableName);
		 }
		 Properties objDet = (Properties)searchProfile.get(objectClass);
		 ArrayList viewAttributeList = (ArrayList) objDet.get("SEL_DIS_IDS");
		 String sid = null;
		 ArrayList sidList = (ArrayList)prop.get("objectSID");
		 // Only the first objectSID value is kept, for SID_STRING on the base-table row.
		 if(sidList != null && sidList.size() != 0)
		 {
				 sid = (String)sidList.get(0);
		 }
		 for(int i=0;i<tableNames.size();i++)
		 {
			 String tableName = (String)tableNames.get(i);
			 ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId, objectClass);
			 ArrayList rowList = new ArrayList();
			 Row r = null;
			 Integer relationalType = null;
			 ArrayList multipleTableRowList = new ArrayList();
			 for(int j = 0; j < attributeList.size(); j++)
			 {
				 Properties p = (Properties)attributeList.get(j);
				 String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
				 String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
				 Integer attributeId = (Integer)p.get("ATTRIB_ID");
				 relationalType = (Integer)p.get("RELATIONAL_TYPE");
				 if(viewAttributeList.contains(attributeId))
				 {
					 values = (ArrayList)prop.get(ldapName);
					 values = getDBCustomizedValues(columnName,ldapName,prop);
					 TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
					 ColumnDefinition colDef = (ColumnDefinition)tableDef.getColumnDefinitionByName(columnName);
					 if(tableName.endsWith("CustomDetails"))
						 values = getCustomFieldValues(values,colDef,rb);
	                 if(colDef.getDataType().equals("BOOLEAN"))
	                	 values = getBooleanFieldValues(values,rb);
					 StringBuffer buf = new StringBuffer();
					 // RELATIONAL_TYPE 1 is multi-valued: value k goes into the k-th row of this
					 // table, shared across the table's attributes. Example: values [a, b] fill
					 // rows 0 and 1 and give the UI string "-a,b".
					 if(relationalType.equals(Integer.valueOf(1)))
					 {
						 buf.append("-");
						 if(values != null && !values.isEmpty())
						 {
							 for(int k = 0; k < values.size(); k++)
							 {
								 String value = (String)values.get(k);
								 Row r1 = null;
								 if(multipleTableRowList.size() > k)
									 r1 = (Row)multipleTableRowList.get(k);
								 else
								 {
									 r1 = new Row(tableName);
									 multipleTableRowList.add(k,r1);
								 }
								 r1.set(columnName,value);
								 r1.set(tableKey,guid);
								 buf.append(value);
								 if(k!=values.size()-1)
									 buf.append(",");		
							 }
						 }
						 else
						 {
							 // No values yields a single row holding "-".
							 if(r==null)	
								 r = new Row(tableName);
							 r.set(columnName,"-");							 
						 }
					 }
					 else
					 {
						 // Other types keep only the first value, or "-" when there are none.
						 if(values != null && !values.isEmpty())
						 {
						    if(r==null)	
							 r = new Row(tableName);
							r.set(columnName,values.get(0));
							buf.append(values.get(0));
						 }
						 else
						 {
							 if(r==null)	
								 r = new Row(tableName);
							 r.set(columnName,"-");
							 buf.append("-");
						 }
					 }
					 uiValues.put(attributeId,buf.toString());
				 }
			 }
			 if((baseTableName.equals(tableName)) && sid != null)
				r.set("SID_STRING",sid);
			if(r!=null)
			{
				r.set(tableKey,guid);
				rowList.add(r);
			}			    
			if(multipleTableRowList.size() > 0)
				rowList.addAll(multipleTableRowList);
			// relationalType here is the value from the table's last attribute.
			if(relationalType.equals(Integer.valueOf(0)))
				tableRowMap.put(tableName, rowList);
			else
				relationalTableRowMap.put(tableName,rowList);
		}
 	 }
     catch(Exception e)
     {
    	 e.printStackTrace();
     }
 }
	
 
 /**
  * Builds the LDAP filter (&<class criteria>(|<attribute criteria>)) and substitutes the escaped,
  * wildcarded search text into it. With ALL_FIELDS every attribute criterion is ORed; otherwise
  * only the first attribute whose "<class>_<id>" token is in searchBy is used.
  */
 private String getSearchCriteria(ArrayList searchCris,String obj, String objLDAPCri)
 {
	 StringBuffer buf = new StringBuffer();
	 buf.append("(&"+objLDAPCri+"(|");
	 Boolean sByAllFields = searchBy.contains("ALL_FIELDS");
		   for(int i=0;i<searchCris.size();i++)
		   {
			 Properties p = (Properties)searchCris.get(i);
			 int attId = ((Integer)p.get("ATTRIB_ID")).intValue();
			 String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
			   String ldapCriteria = (String)p.get("LDAP_CRITERIA");
			   if(sByAllFields || searchBy.contains(obj+"_"+attId))
			   {
				   buf.append(ldapCriteria);
				   // Without ALL_FIELDS the loop stops at the first match, so at most one
				   // attribute criterion is used.
				   if(!sByAllFields)
					   break;
			   }
		   }
	    buf.append("))");
		String s = buf.toString();
		String searchQuery = searchString;
		// escape LDAP filter special characters in the user's search text
		StringBuilder sb = new StringBuilder();
        for (int i=0; i < searchQuery.length(); i++)
		{
			char curChar = searchQuery.charAt(i);

			// Each special character becomes a backslash followed by its two-digit hex code.
			switch (curChar)
			{
				case '(' : 
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;

				case '*':
					sb.append("\\2a");
					break;

				case '\\':
					sb.append("\\5c");
					break;

				default:
					sb.append(curChar);
					break;
			}
		}
		   searchQuery = sb.toString();
		   // null or contains wraps both sides, startsWith adds a trailing *, endsWith a leading
		   // one, and any other type keeps the exact value. Example: "a(b" with contains becomes
		   // "*a\28b*".
		   if(searchType == null || searchType.equals("contains"))
			   searchQuery = "*" + searchQuery + "*";
		   else if(searchType.equals("startsWith"))
			   searchQuery = searchQuery + "*";
		   else if(searchType.equals("endsWith"))
			   searchQuery = "*" + searchQuery;
		   // Every "%searchString%" placeholder in the joined per-attribute criteria is replaced
		   // with the escaped text in a single pass, so placeholder text inside the search text
		   // is not replaced again.
		   if(s.contains("%searchString%"))
		   {
			 s = s.replace("%searchString%",searchQuery);
		   }
		   reportLogger.log(Level.INFO,"searchQuery :: "+s);
	    return s;
 }
 

	/**
	 * Reads one page from the stored result table. It selects each display column plus the first
	 * column's table UNIQUE_ID and sorts on the column at sortIndex. The base table is joined with
	 * join type 2 and the other filter tables with join type 1, all on UNIQUE_ID, and the column
	 * criteria apply. A startIndex of -1 skips the Range, so every matching row is returned.
	 * ReportResultUtil.fillResult turns each row into a Hashtable; on error the rows read so far
	 * are returned.
	 */
	public ArrayList getRows(ArrayList attributeList,String className, int sortIndex, boolean ascending, Long startIndex, int numOfObjects,ArrayList<String> tableNames,String resultTable,Criteria criteria,Boolean isExport)
	{
		ArrayList resultList = new ArrayList();
		Connection connection = null;
		RelationalAPI relationalAPI;
		DataSet dataSet = null;
		try
		{
			int noOfColumns = attributeList.size();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(resultTable));
			String baseTableName = DirectoryObjectAPI.getInstance().getObjectClass(className).getBaseTable();
			for(int i=0;i<noOfColumns;i++)
			{
				Properties attributeProp = (Properties)attributeList.get(i);
				String columnName = (String) attributeProp.getProperty("ATTRIB_COLUMN_NAME");
				String tableName = (String) attributeProp.getProperty("TABLE_NAME");
				
				Column selectColumn = Column.getColumn(tableName, columnName);
				selectQuery.addSelectColumn(selectColumn);
				if(i == sortIndex)
				{
					SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName, columnName),ascending);
					selectQuery.addSortColumn(sortcolumn);
				}	
				if( i == 0 )
				{
					Column selectColumn1 = Column.getColumn(tableName,"UNIQUE_ID");
					selectQuery.addSelectColumn(selectColumn1);
				}
			}
			selectQuery.addJoin(new Join(resultTable, baseTableName, new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_ID"}, 2));
			for(int i=0;i<tableNames.size();i++)
			{
				if(!baseTableName.equalsIgnoreCase((String)tableNames.get(i)))
					selectQuery.addJoin(new Join(resultTable, (String) tableNames.get(i), new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_ID"}, 1));
			}
			
			selectQuery.setCriteria(criteria);
			if(startIndex.longValue() != -1l)
				selectQuery.setRange(new Range((int)startIndex.longValue(), numOfObjects));

			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
	
			while(dataSet.next())
			{
				Hashtable resultRow = new Hashtable();		
				ReportResultUtil.fillResult(dataSet, resultRow, attributeList,"default",isExport);
				resultList.add(resultRow);
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return resultList;
	}

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		
	}

	/**
	 * Left empty: Action calls ADHandler.getObjects itself.
	 */
	@Override
	protected void doAction(String domainName, Long loginId,
			String distinguishedName, ArrayList attributeList,
			NativeListener listener) throws Exception {
		
	}
	
	/**
	 * Collects the distinct LDAP names of the display columns and adds objectGUID,
	 * distinguishedName, objectSID and objectClass when missing; addRow reads objectClass and
	 * objectSID. sAMAccountName is then placed first, and is added even when no display column
	 * uses it. Example: [cn, sAMAccountName] becomes [sAMAccountName, cn, objectGUID,
	 * distinguishedName, objectSID, objectClass].
	 */
	public ArrayList getSearchAttributes(ArrayList displayCols)
	{
		ArrayList attributeList = new ArrayList();
		for(int j =0; j < displayCols.size();j++)
		{
			Properties p = (Properties)displayCols.get(j);
			 if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME")))
			    attributeList.add(p.get("ATTRIB_LDAP_NAME"));
		}
		if(!attributeList.contains("objectGUID"))
			 attributeList.add("objectGUID");
	     if(!attributeList.contains("distinguishedName"))
		     attributeList.add("distinguishedName");
		 if(!attributeList.contains("objectSID"))
		     attributeList.add("objectSID");
		 if(!attributeList.contains("objectClass"))
			 attributeList.add("objectClass"); 
		 attributeList.remove("sAMAccountName");
		 attributeList.add(0,"sAMAccountName"); 
         return attributeList;
	 }
	
	/**
	 * Sets the domain that addRow and completedAction read.
	 */
	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}
	
}
