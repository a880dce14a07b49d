/*
 * Serves report column and attribute metadata from the ADSMAttributeDetails table, joined with
 * per-report tables: ADSMTotalReports for the columns a report offers, ADSMViewReports for the
 * columns saved per login in PRIORITY_ID order, ADSMModifiedColumns, the scheduler column tables
 * and the search-field mapping tables. One lazily created instance holds in-memory caches keyed by
 * strings built from table name, report ID, lower-cased object class, login ID or schedule ID, and
 * each reset method must rebuild the exact key to evict an entry. Object-class filtering turns an
 * ObjectClass's start and end range into ATTRIB_ID conditions, and view lookups fall back to the
 * rows stored under login 1. It also saves column choices, allocates new attribute IDs within
 * per-table ranges, and resolves multi-valued column values.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import java.util.Arrays;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import java.util.logging.Level;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import java.util.HashMap;
import com.adventnet.ds.query.Range;
import java.sql.SQLException;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.HashSet;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import java.util.Map;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import java.util.stream.Collectors;
import java.util.Enumeration;

public class ReportAttributeHandler 
{
	/**
	 * Shared logger; in this class it only records the attributes that removeAttribsWithoutColDef
	 * drops or leaves unchecked.
	 */
	protected static Logger reportLogger= Logger.getLogger("ReportLogger");
	/**
	 * The single instance returned by getInstance. Every cache below is an instance field, so all
	 * callers share one set of caches through it.
	 */
	private static ReportAttributeHandler handler=null;
	/**
	 * Cache for getTableNames. The key is the report ID, then the lower-cased object class if one
	 * is given, then the login ID; report 12, class "User", login 1 gives "12user1".
	 * resetTableNames rebuilds the same key to evict one entry, and resetAttributes replaces the
	 * whole map.
	 */
	private Hashtable reportTableNameMap = null;
	/**
	 * Cache for getIndexFieldAttributes, keyed "indexPattern-reportId" plus the lower-cased object
	 * class. No method in this class evicts or replaces it, and resetAttributes leaves it alone.
	 */
	private Hashtable indexFieldAttributesMap = null;
	/**
	 * Cache shared by several attribute-list loaders, so its keys come in several shapes: the bare
	 * table name, the table name plus objType, "table-reportId" plus the lower-cased class, and
	 * "table-reportId-scheduleColumnId". A reset method must rebuild the exact shape of the key to
	 * remove an entry.
	 */
	private Hashtable tableNameAttributesMap = null;
	/**
	 * Cache for getViewAttributes, keyed by the report ID plus the lower-cased object class.
	 * saveColumns removes only the key made of the bare report ID.
	 */
	private Hashtable reportIdVsViewAttributesMap = null; 
	/**
	 * List of domain Properties filled by loadDomainList. It is read, loaded and cleared while
	 * holding syncObj in getOUName and resetValues, and it is loaded under the same lock in
	 * getDomainListCache.
	 */
	private ArrayList domainList = null;	
	/**
	 * TABLE_NAME values read once by getWriterTables. Once the list is assigned it is never
	 * reloaded, even if the load failed and left it empty.
	 */
	private ArrayList writerTables = null;
	/**
	 * Lock object that guards domainList and the replacement of the caches in resetAttributes.
	 */
	private Object syncObj = null;
	private String[] filterIds = 
		{"11122","11123","11124","11131","11133","11134","11135","11141","11143","11144"};
	/**
	 * Counter handed out by getRandomNumber. The constructor seeds it with the current time in
	 * milliseconds.
	 */
	private Long randomNumber = 0l;

	/**
	 * Built lazily by initializeAdExplorerAttribs. It maps each object class name to a Hashtable
	 * that maps a category ID to the list of attribute Properties of that category.
	 */
	private static Hashtable adExplorerObjectClassVsAttrib = null;
	/**
	 * Holds the OBJECT_ID of the "userReport" and "groupReport" rows of ADSADSyncObjects.
	 * getAttributes(String, String) fills it on first use for the custom-details tables, and the
	 * values stay for the life of the class.
	 */
	private static Hashtable<String,Long> reportVsObjectId = new Hashtable<String,Long>();	
	

	/**
	 * Private, so instances come only from getInstance. Every per-report cache starts empty and
	 * the counter is seeded from the clock.
	 */
	private ReportAttributeHandler()
	{
		this.reportTableNameMap = new Hashtable();
		this.indexFieldAttributesMap = new Hashtable();
		this.tableNameAttributesMap = new Hashtable();
		this.reportIdVsViewAttributesMap = new Hashtable();
		this.syncObj = new Object();
		this.randomNumber = System.currentTimeMillis();
	}
	
	/**
	 * Returns the current counter value and then advances it by one. The method is synchronized,
	 * so concurrent callers never get the same value. With a seed of 5000, the first two calls
	 * return 5000 and 5001.
	 */
	public synchronized Long getRandomNumber()
	{
		Long retVal = this.randomNumber;
		this.randomNumber = this.randomNumber + 1l;
		return retVal;
	}
	
	/** 
	 * For a given domain and object distinguished name retuns only its container name.
	 * @param String domainName, String distinguishedName
	 * @return - OU Name 
	 */
	public String getOUName(String domainName, String distinguishedName)
	{
		// The lower-cased copy is used only for the containment test against the naming context.
		// The substring and RDN parsing below work on the original string, so the returned names
		// keep their case.
		String dn  = distinguishedName.toLowerCase();
		StringBuilder sb = new StringBuilder();
		// The domain list is read under syncObj, so resetValues cannot set it to null between the
		// load check and the loop.
		synchronized(syncObj)
		{
			if(domainList == null)
			{
				loadDomainList();
			}
			for(int i=0; i<domainList.size(); i++)
			{
				Properties domainProp = (Properties) domainList.get(i);
				// Every domain whose DOMAIN_NAME matches case-insensitively is processed. If that
				// domain's naming context does not occur in the DN, the method returns an empty
				// string at once.
				if( ((String) domainProp.get("DOMAIN_NAME")).equalsIgnoreCase(domainName) )
				{	
					ArrayList ouList = (ArrayList) domainProp.get("ouList");
					String defaultNamingContext = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
					// This is a case-insensitive containment test, so a match at any position
					// passes, not only a match at the end of the DN.
					if(dn.indexOf(defaultNamingContext.toLowerCase()) < 0)
					{
						return "";
					}
					try
					{
						// When the DN equals the naming context there is no container part, and
						// the builder stays empty.
						if(!defaultNamingContext.equalsIgnoreCase(distinguishedName))
						{
							// Removes the naming context and the comma before it; this assumes the
							// context ends the DN. For "CN=Ann,OU=Sales,OU=East,DC=corp,DC=com"
							// with the context "DC=corp,DC=com", the result is
							// "CN=Ann,OU=Sales,OU=East".
							String ouDNString = distinguishedName.substring(0, distinguishedName.length() - defaultNamingContext.length() - 1);
							LdapName name = new LdapName(ouDNString);
							// LdapName indexes its RDNs from right to left. Index 0 is therefore
							// the outermost container, and the last index is the object's own RDN.
							List rdns = name.getRdns();
							// Stops one before the end so the object's own name is left out. In
							// the example the RDNs are [OU=East, OU=Sales, CN=Ann], and the loop
							// builds "East/Sales", outermost first, joined by slashes.
							for(int i1=0; i1<rdns.size()-1; i1++)
							{
								Rdn rdn = (Rdn) rdns.get(i1);
								if(sb.length() != 0)
								{
									sb.append("/");
								}
								sb.append(rdn.getValue());							
							}
						}

					}
					catch(Exception e)
					{
						// A malformed DN is printed, and whatever path was built before the
						// failure is returned.
						e.printStackTrace();
					}
				}
			}
		}
		return sb.toString();
	}
	
	/** 
	 * For a given domain and object distinguished name, returns its location with domain dns name
	 * @param String domainName, String distinguishedName
	 * @return - Location of the Object
	 */
	public String getLocation(String domainName, String distinguishedName)
	{
		String domainDNSName = DomainHandler.getDomainDNSName(domainName);
		// The domain's DNS name comes first, and the container path is appended only when it is
		// not empty. With "corp.com" and the path "East/Sales" the result is
		// "corp.com/East/Sales". An object directly under the naming context gets just "corp.com".
		StringBuilder location = new StringBuilder(domainDNSName);
		String ouname = getOUName(domainName, distinguishedName);
		if(ouname != null && !ouname.equals(""))
		{
			location.append("/");
			location.append(ouname);
		}
		return location.toString();
	}
	
	/**
	 * Double-checked creation. The unlocked null test avoids the class lock once the instance
	 * exists. The second test, inside the lock, stops two threads that both saw null from building
	 * two instances.
	 */
	public static ReportAttributeHandler getInstance()
	{
		if(handler==null)
		{
			synchronized(ReportAttributeHandler.class)
			{
				if(handler==null)
				{
					handler=new ReportAttributeHandler();
				}
			}
		}
		return handler;
	}
		
	/**
	 * <code>resetTableNames</code> method to reload all the table names
	 * @param reportId 
	 * @param loginId
	 * @param objectClass
	 * @return Nothing
	 */
	public void resetTableNames(Integer reportId,Long loginId,String objectClass)
	{
		// Must build the key exactly as getTableNames does: report ID, then the lower-cased class,
		// then the login ID with the admin login in place of null. Otherwise the cached list is
		// not found and stays in the cache.
		String key = reportId.toString();
		if (objectClass != null)
		{
			objectClass = objectClass.toLowerCase();
			key += objectClass;

		}
		if (loginId == null)
		{
			loginId = CommonUtil.ADMIN_LOGIN_ID;
		}
		key += loginId.toString();
		this.reportTableNameMap.remove(key);
	}
	
	/**
	 * Overloads that pass null for the class and login. getTableNames then uses the admin login
	 * and applies no class range.
	 */
	public ArrayList getTableNames(Integer reportId) {
		return getTableNames(reportId, null);
	}
	
	public ArrayList getTableNames(Integer reportId, String objectClass) {
		return getTableNames(reportId, (Long)null, objectClass);
	}
    
	/**
	 * <code>getTableNames</code> method to get table Names for report
	 * @param report Id
	 * @return List of Tables from DB
	 */
    public ArrayList getTableNames(Integer reportId,Long loginId,String objectClass) {
		// The key parts are joined in the same order as in resetTableNames, so that method can
		// evict this entry.
		String key = reportId.toString();
		if (objectClass != null)
		{
			objectClass = objectClass.toLowerCase();
			key += objectClass;
		}
		if (loginId == null)
		{
			// A null login is treated as the admin login. As a result, (12, null, null) and (12,
			// ADMIN_LOGIN_ID, null) share one cache entry.
			loginId = CommonUtil.ADMIN_LOGIN_ID;
		}
		key += loginId.toString();
		ArrayList reportTableList = (ArrayList)this.reportTableNameMap.get(key);
		if (reportTableList == null) {
			reportTableList = new ArrayList();
			try {	
	        	// Reads only distinct TABLE_NAME values of the attributes linked to this report in
	        	// ADSMTotalReports, so each backing table appears once in the list.
	        	SelectQuery query = new SelectQueryImpl(
	        			Table.getTable("ADSMAttributeDetails"));   	
	        	query.addSelectColumn(Column.getColumn(
	        			"ADSMAttributeDetails", "TABLE_NAME").distinct());	
 	
	        	//build associations
	        	query.addJoin(new Join("ADSMAttributeDetails" , "ADSMTotalReports",
						new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"},2));
	        	
	        	//build criteria
	        	Criteria crit =new Criteria(
	    			Column.getColumn("ADSMTotalReports", "REPORT_ID"),
	    			reportId,0);

	        	// Both the report and the login must match, because total columns are stored per
	        	// login.
	        	crit = crit.and(new Criteria(
		    			Column.getColumn("ADSMTotalReports", "LOGIN_ID"),
		    			loginId,0));
	        	
	        	// With an object class, a code 14 condition on ATTRIB_ID is added, with the
	        	// class's start and end range as its two values. Only tables holding attributes of
	        	// that class remain.
	        	if (objectClass != null) {
					ObjectClass objClass = SearchProfileHandler.getInstance().getObjectClass(objectClass);
					Integer startRange = objClass.getStartRange();
					Integer endRange = objClass.getEndRange();

		        	crit = crit.and(new Criteria(
		        			Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),
		        			new Integer[]{startRange,endRange}, 14));
	        	}
	        	query.setCriteria(crit);
	        	System.out.println("Criteria: "+crit);
	        	System.out.println("Query: "+query);
	        	Connection connection=null;
	        	Statement stmt = null;
	        	DataSet dataSet=null;
	   			
	        	try
	        	{
	        	    RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
	        	    stmt = connection.createStatement();
					// The rows are read through the connection taken here. The finally block
					// returns it whether or not the loop completes.
					dataSet = relationalAPI.executeQuery(query,connection);
					while(dataSet.next()) {
						String tableName = (String)dataSet.getValue(1);
						reportTableList.add(tableName);
					}				
	        	}
	        	catch(Exception e)
	        	{
				e.printStackTrace();		       
				// The exception is rethrown so the outer handler skips the caching step. The next
				// call will query again.
				throw e;
	        	}
	    		finally
				{
	    		    DBUtil.closeDataSetAndConnection(dataSet,connection);
				}
	    		// The report's BASE_TABLE_NAME is moved to the front so callers can treat element
	    		// 0 as the base table. For [ADSMUserAccountDetails, ADSMUserGeneralDetails] with
	    		// base ADSMUserGeneralDetails, index 1 is removed and inserted at 0. An index of
	    		// 0, or -1 when the base table is absent, leaves the order unchanged.
	    		Row reportRow = ReportHandler.getReportDetailsRow(reportId); 
	    		String baseTableName = (String)reportRow.get("BASE_TABLE_NAME");
	    		int baseTableIndex = reportTableList.indexOf(baseTableName);
	    		if (baseTableIndex > 0) {
		    		reportTableList.remove(baseTableIndex);
		    		reportTableList.add(0,baseTableName);
		    	}
				// The list is cached only after the load and the reordering succeed. On failure
				// the caller still receives whatever rows were read.
				reportTableNameMap.put(key, reportTableList);		
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	    return reportTableList;
    }
    
    
    /**
	 * <code>getWriterTables</code> method to get writer tables from table FillType details 
	 * @param Nothing
	 * @return List of writer tables from DB
	 */
    public ArrayList getWriterTables() {
		// Loads only on the first call. The list is assigned before the query runs, so a failing
		// query leaves an empty list that later calls return without retrying.
		if(writerTables == null) {
			writerTables = new ArrayList();
        	SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTableFillTypeDetails"));   	
        	query.addSelectColumn(Column.getColumn("ADSMTableFillTypeDetails", "TABLE_NAME"));	
        	// Keeps the tables whose DB_INSERT_TYPE is compared with code 0 against 1.
        	Criteria crit =new Criteria(
        			Column.getColumn("ADSMTableFillTypeDetails", "DB_INSERT_TYPE"),
        			Integer.valueOf(1),0);
		   	query.setCriteria(crit);
	    	Connection connection=null;
   			DataSet dataSet=null;
        	try
        	{
        	    RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query,connection);
        	    while(dataSet.next()) {
					writerTables.add(dataSet.getValue(1));
		       }
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();       
        	}
    		finally
			{
    		    DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		}
        return writerTables;
    }
     
	/**
	 * Uses ADSMAttributeDetails as the table that the range conditions refer to.
	 */
	public Criteria getObjectClassCriteria(String objectClass) {
		return getObjectClassCriteria(objectClass, null);
	}
	
	/**
	 * Builds ATTRIB_ID conditions from an object class's ID range on the given table, which
	 * defaults to ADSMAttributeDetails. A null objectClass gives null, and callers test for null
	 * before combining it. Any exception while resolving the class is printed and also gives null,
	 * so the caller applies no class filter.
	 */
	public Criteria getObjectClassCriteria(String objectClass, String tableName) {
		Criteria crit = null;
		try {
			if(tableName==null){
				tableName = "ADSMAttributeDetails";
			}
			if (objectClass != null) {
				ObjectClass objClass = SearchProfileHandler.getInstance().getObjectClass(objectClass);
				Integer startRange = objClass.getStartRange();
				Integer endRange = objClass.getEndRange();
			
		    	// The start range is compared with code 4 and the end range with code 6.
		    	// getCriteria and getCustomAttribForReport build the same pair.
		    	crit = new Criteria(
		    			Column.getColumn(tableName, "ATTRIB_ID"),
		    			startRange,4);
		    	crit = crit.and(new Criteria(
		    			Column.getColumn(tableName, "ATTRIB_ID"),
		    			endRange,6));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Same range pair as getObjectClassCriteria, but always on ADSMViewReports. It is used where
	 * the view rows themselves must be limited to one class before attribute details are looked
	 * up.
	 */
	public Criteria getObjectClassColumnCriteria(String objectClass) {
		Criteria crit = null;
		try {
			if (objectClass != null) {
				ObjectClass objClass = SearchProfileHandler.getInstance().getObjectClass(objectClass);
				Integer startRange = objClass.getStartRange();
				Integer endRange = objClass.getEndRange();
			
		    	crit = new Criteria(
		    			new Column("ADSMViewReports", "ATTRIB_ID"),
		    			startRange,4);
		    	crit = crit.and(new Criteria(
		    			new Column("ADSMViewReports", "ATTRIB_ID"),
		    			endRange,6));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Delegates with no objType, so the cache key is the bare table name.
	 */
	public ArrayList getAttributes(String tableName) 
	{
		return getAttributes(tableName, (String)null);
	}

	/**
	 * Returns the attribute Properties of one backing table, each with the eight columns named
	 * below. Results are cached under the table name, or the table name plus objType. The whole
	 * attribute table is read through cached persistence, and the rows are then filtered in
	 * memory.
	 */
	public ArrayList getAttributes(String tableName, String objType) 
	{
		ArrayList attributeList=null;
		try
		{
			if(objType==null)
			{
				attributeList = (ArrayList)this.tableNameAttributesMap.get(tableName);
			}
			else
			{
				attributeList = (ArrayList)this.tableNameAttributesMap.get(tableName+objType);
			}			
			if(attributeList == null)
			{
				attributeList=new ArrayList();
				// These names serve both as the selected columns and as the Properties keys copied
				// from each row.
				String attributes[] = {"TABLE_NAME","ATTRIB_DISP_NAME","ATTRIB_COLUMN_NAME","DATA_HANDLER_TYPE","RELATIONAL_TYPE",
						"ATTRIB_LDAP_NAME","ATTRIB_DATA_TYPE", "ATTRIB_ID"};
				Table table=Table.getTable("ADSMAttributeDetails");
				SelectQuery selectQuery=new SelectQueryImpl(table);
				for(int i=0;i<attributes.length;i++)
				{
				    selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails",attributes[i]));	  
				}
				// The query has no criteria, so the whole attribute table is fetched. The table
				// filter is applied later, in getRows.
				DataObject dataObject= CommonUtil.getCachedPersistence().get(selectQuery);
				Column column=Column.getColumn("ADSMAttributeDetails","TABLE_NAME");
				Criteria criteria=new Criteria(column,tableName,0);
				// Custom-details tables are narrowed to the LDAP names configured for sync under
				// the user or the group report object.
				if(tableName.equalsIgnoreCase("ADSMUserCustomDetails") || tableName.equalsIgnoreCase("ADSMGroupCustomDetails"))
				{
					// Both object IDs are loaded together the first time either is missing. If
					// ADSADSyncObjects has no such rows, the map stays empty and the lookup is
					// repeated on the next call.
					if(reportVsObjectId.get("userReport") == null || reportVsObjectId.get("groupReport") == null )
					{
						Criteria customAttrCriteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"),new String[]{"userReport","groupReport"},8);
						DataObject customDO = CommonUtil.getPersistence().get("ADSADSyncObjects",customAttrCriteria);
						if(!customDO.isEmpty())
						{
							Iterator ite = customDO.getRows("ADSADSyncObjects");
							while(ite.hasNext())
 							{
 								Row row = (Row)ite.next();
								reportVsObjectId.put((String)row.get("OBJECT_TYPE"), (Long)row.get("OBJECT_ID"));
 							}
						}
					}
					// Collects the LDAP names synced for that object. An empty result becomes an
					// empty array in the code 8 condition below.
					ArrayList syncCustAttrs = new ArrayList();
					Table tab = Table.getTable("ADSADSyncObjAttributes");
					SelectQuery selQuery = new SelectQueryImpl(tab);
					Criteria crit = null;					
					if(tableName.equalsIgnoreCase("ADSMUserCustomDetails"))
					{
						crit = new Criteria(Column.getColumn("ADSADSyncObjAttributes","OBJECT_ID"),reportVsObjectId.get("userReport"),0);
					}
					else
					{
						crit = new Criteria(Column.getColumn("ADSADSyncObjAttributes","OBJECT_ID"),reportVsObjectId.get("groupReport"),0);
					}
					selQuery.addSelectColumn(Column.getColumn("ADSADSyncObjAttributes","ATTRIB_LDAP_NAME"));
					selQuery.addSelectColumn(Column.getColumn("ADSADSyncObjAttributes","OBJECT_ID"));
					selQuery.setCriteria(crit);				
					DataObject dataObj = CommonUtil.getCachedPersistence().get(selQuery);				
					Iterator it = dataObj.getRows("ADSADSyncObjAttributes");
					while(it.hasNext())
					{
						Row row = (Row) it.next();
						syncCustAttrs.add(row.get("ATTRIB_LDAP_NAME"));
					}					
				    criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"),syncCustAttrs.toArray(new String[syncCustAttrs.size()]),8));
				}
				// For the general-details tables, the rows are cut to fixed attribute ID lists;
				// users and groups have a separate list per objType. For the user and group
				// tables, an objType other than null or the matching report name adds no ID
				// condition.
				if(tableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
				{
					if(objType == null)
					{
					    criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),
								new Integer[] {1004,1006,1008,1009,1010,1020,
											   1040,1142,1143,1144,1145,
											   1202,1041,2060,1059,1251},	8));
					}
					else if(objType.equals("userReport"))
					{
					    criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),
								new Integer[] {1004,1006,1007,1010,1020,
											   1065,1142,1143,1144,1145,
											   1202,1167,1168,1005,1034,1001,
											   1002,1009,1052,1050,1053,1054,1055,1059,
											   1060,1063,1064,1066,2060,1251},8));
					}
				}
				else if(tableName.equalsIgnoreCase("ADSMGroupGeneralDetails"))
				{
				    if(objType == null)
				    {
				        criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),
								new Integer[] {2001,2003,2005,2006,2008,
													2020,2021,2022,2023,2024,2047,2049,2039,2025,2061,2065}, 8));
				    }
				    else if(objType.equals("groupReport"))
				    {
				        criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),
								new Integer[] {2001,2003,2005,
										2006,2008,2020,2021,2022,2023,
										2024,2047,2049,2039,2004,2025,2061,2065}, 8));
				    }
				}
				else if(tableName.equalsIgnoreCase("ADSMComputerGeneralDetails"))
				{
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),
							new Integer[] {3001,3002,3015,3016,3017,3018,3020,3032,
					       3036,2063,3040,3004},8));
				}
				else if(tableName.equalsIgnoreCase("ADSMContactGeneralDetails"))
				{
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),
							new Integer[] {10004,10006,10007,10008,10010,10013,10014,10047,
					       10048,10050,10055,2062,10072},8));
				}
				else if(tableName.equalsIgnoreCase("ADSMOUDetails"))
				{
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),
							new Integer[] {8001,8002,8003,8005,8006,
									   8007,8009,8020,8021},8));
				}
				else if(tableName.equalsIgnoreCase("ADSMGPODetails"))
				{
				    criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),
				            new Integer[]{6021, 6022, 6023, 6024, 
				    		6025, 6027, 6028, 6029, 
				    		6030, 6031, 6032, 6033},8));
				}
				else if(tableName.equalsIgnoreCase("ADSMUserAccountDetails"))
				{
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),
							new Integer[] {1145, 1031, 1056},8));
				}
				//Load All the Attributes for a table.
				Iterator it = dataObject.getRows("ADSMAttributeDetails",criteria);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Properties p = new Properties();
					for(int i=0;i<attributes.length;i++){
						// Properties, being a Hashtable, rejects null values, so a null column in
						// any row throws here. The outer handler prints the exception and returns
						// the rows copied so far, which are not cached.
						p.put(attributes[i],r.get(attributes[i]));
					}
					attributeList.add(p);
				}
				// The cache key must match the one read at the start of the method.
				if (objType != null) {
					this.tableNameAttributesMap.put(tableName+objType, attributeList);
				} else {
					this.tableNameAttributesMap.put(tableName, attributeList);
				}
			}			
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
		return attributeList;
	}

	/**
	 * Delegates with no object class, so the key is just "table-reportId".
	 */
	public ArrayList getAttributes(String tableName, Integer reportId) 
	{
		return getAttributes(tableName,reportId,null);
	}


	/**
	 * Loads the attributes of one table that are linked to a report in ADSMTotalReports, ordered
	 * by PRIORITY and optionally limited to an object class range. The list passes through
	 * removeAttribsWithoutColDef and is then cached under "table-reportId" plus the lower-cased
	 * class. resetTableAttriburesMap evicts that key.
	 */
	public ArrayList getAttributes(String tableName,Integer reportId, String objectClass) {
    	ArrayList attributeList = new ArrayList();
		try {
			// Same key shape as the four-argument getAttributes, so the two methods read and fill
			// each other's entries. For example, "ADSMUserGeneralDetails-12" plus "user" gives
			// "ADSMUserGeneralDetails-12user".
			String key = tableName+"-"+reportId;
			if(objectClass != null) {
				objectClass = objectClass.toLowerCase();
				key = key+objectClass;
			}
			
			attributeList = (ArrayList)tableNameAttributesMap.get(key);
			if(attributeList==null) {
			    attributeList = new ArrayList();
        
				Table table = Table.getTable("ADSMAttributeDetails");
				SelectQuery selectQuery = new SelectQueryImpl(table);
        
				// Setting criteria
				Column column = Column.getColumn("ADSMAttributeDetails","TABLE_NAME");
				Criteria criteria = new Criteria(column, tableName, 0);
				// There is no LOGIN_ID condition, so attributes linked to the report under any
				// login qualify.
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMTotalReports","REPORT_ID"), reportId, 0));

				Criteria objCrit = getObjectClassCriteria(objectClass);
				if(objCrit != null) {
					criteria = criteria.and(objCrit);	
				}
				selectQuery.setCriteria(criteria);
				
				// Sortcolumn
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMTotalReports","PRIORITY"),true));
        
				// Joining
				selectQuery.addJoin(new Join(table,Table.getTable("ADSMTotalReports"),new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2));
        				
				// Setting columns
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"));        
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DATA_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));        
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
        
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
								
				if(!dataObject.isEmpty()) {
					// Rows are converted only when some exist. An empty result is cached as an
					// empty list.
					attributeList = CommonUtil.getList(dataObject, new String[]{"ATTRIB_DISP_NAME", "TABLE_NAME", "ATTRIB_COLUMN_NAME", "DATA_HANDLER_TYPE", "RELATIONAL_TYPE", "ATTRIB_LDAP_NAME", "ATTRIB_DATA_TYPE", "ATTRIB_ID"}, "ADSMAttributeDetails");        
				}
				
				// Attributes whose column is missing from the table metadata are dropped before
				// caching, so the cache never holds them.
				removeAttribsWithoutColDef(attributeList);
				tableNameAttributesMap.put(key,attributeList);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return attributeList;
	}

	/**
	 * Passes no listener, so includeMandatoryColumns adds only the four default names.
	 */
	public ArrayList getScheduleAttributes(String tableName,Integer reportId, ReportFilterConfig reportFilterConfig) {
		return getScheduleAttributes(tableName, reportId, reportFilterConfig, null);
	}

	/**
	 * Chooses the columns of one table for a scheduled report. A plain schedule (automation ID 0
	 * and a mapping ID other than -1) reads the scheduler column tables; otherwise the filter
	 * config's total attribute list is used. In both cases the mandatory columns are appended and
	 * columns missing from the table metadata are removed.
	 */
	public ArrayList getScheduleAttributes(String tableName,Integer reportId, ReportFilterConfig reportFilterConfig, ReportTask listener) {
    	ArrayList attributeList = new ArrayList();
		try {			
			Long scheduleColumnId = reportFilterConfig.getSchedulerValuesMapping();
			Long automationId = reportFilterConfig.getAutomationId();
			// Keys copied from each attribute row. includeMandatoryColumns receives the same
			// array, so every Properties in the list has the same shape.
			String[] propArray = { "ATTRIB_DISP_NAME" ,"TABLE_NAME" ,"ATTRIB_COLUMN_NAME" ,"DATA_HANDLER_TYPE" ,"RELATIONAL_TYPE" ,"ATTRIB_LDAP_NAME" ,"ATTRIB_DATA_TYPE" ,"ATTRIB_ID" };
			// ATTRIB_IDs already placed in the result. This list keeps each attribute once across
			// both scheduler tables and the mandatory additions.
			ArrayList attribIdList = new ArrayList();
			if( automationId.equals( 0l ) && ! scheduleColumnId.equals( -1l ) ){
				// criteria and sort column names differ per scheduler table
				String [] schedulerTables = new String[]{"ADSMScheduleReportColumns","ScheduleReportCFRowDetails"};
				String [] critColumn = new String[]{"REPORT_COLUMNS_ID","SCHEDULER_VALUES_MAPPING"};
				String [] sortColumn = new String[]{"PRIORITY_ID","PROCESSING_ORDER"};
    			// Cached per table, report and scheduler mapping. resetScheduleTableAttriburesMap
    			// rebuilds this key.
    			String key = tableName+"-"+reportId+"-"+scheduleColumnId;
    			attributeList = (ArrayList)tableNameAttributesMap.get(key);
    			if(attributeList==null){
    				attributeList = new ArrayList();
    				for(int i=0;i<schedulerTables.length;i++){
    					String schedulerTableName = schedulerTables[i];
    					Table table = Table.getTable("ADSMAttributeDetails");
    					SelectQuery selectQuery = new SelectQueryImpl(table);
    					// Setting criteria
    					Column column = Column.getColumn("ADSMAttributeDetails","TABLE_NAME");
    					Criteria criteria = new Criteria(column, tableName, 0);
    					criteria = criteria.and(new Criteria(Column.getColumn(schedulerTableName,critColumn[i]), scheduleColumnId , 0));

    					selectQuery.setCriteria(criteria);

    					// Sortcolumn
    					selectQuery.addSortColumn(new SortColumn(Column.getColumn(schedulerTableName,sortColumn[i]),true));

    					// Joining
    					selectQuery.addJoin(new Join(table,Table.getTable(schedulerTableName),new String[]{"ATTRIB_ID"},new String[]{"COLUMN_ID"},2));

    					// Setting columns
    					selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","*"));

    					DataObject dataObject = CommonUtil.getCachedPersistence().get(selectQuery);
    					if(!dataObject.isEmpty()) {
    						Iterator it = dataObject.getRows("ADSMAttributeDetails");  
    						while( it.hasNext() ){				
    							Row r = ( Row )it.next();
    							if( ! attribIdList.contains( r.get( "ATTRIB_ID" ) ) ){					
    								Properties p = new Properties();
    								for(int j=0;j<propArray.length;j++ ) {
    									String s = propArray[j];					
    									// The null check is needed because Properties rejects null
    									// values; a missing column just leaves its key out.
    									if( r.get( s ) != null ) {
    										p.put( s , r.get( s ) ); 	
    									}
    								}
    								attributeList.add(p);	
    								attribIdList.add( r.get( "ATTRIB_ID" ) );
    							}
    						}
    					}
    				}
    				// The list is cached before the mandatory columns are added. That same object
    				// then gains those columns and loses any columns without metadata, so the
    				// cached entry changes too.
    				tableNameAttributesMap.put(key,attributeList);
    			}
    			else{
    				// On a cache hit the ID list is rebuilt from the cached Properties, so
    				// includeMandatoryColumns does not add an attribute twice.
    				for(int i=0;i<attributeList.size();i++){
    					attribIdList.add(((Properties)attributeList.get(i)).get("ATTRIB_ID"));
    				}
    			}

			}
			else{
	            
	            // Automated or unmapped schedules take, in order, the entries of the config's
	            // total list whose TABLE_NAME matches. These are the config's own Properties
	            // objects, not copies.
	            ArrayList totalAttributeList = reportFilterConfig.getTotalAttributeList();
	            
	            for(int i=0;i<totalAttributeList.size();i++) {
	                Properties attrProp = (Properties)totalAttributeList.get(i);
	                String attrTableName = (String)attrProp.get("TABLE_NAME");
	                if(attrTableName.equalsIgnoreCase(tableName)) {
	                    attribIdList.add(attrProp.get("ATTRIB_ID"));
	                	attributeList.add(attrProp);
	                }
	            }
			}
			// Runs in both branches after the list is complete, so the mandatory columns always
			// come last.
			includeMandatoryColumns(tableName, attribIdList, attributeList, propArray, listener);
			removeAttribsWithoutColDef(attributeList);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return attributeList;
	}

	/**
	 * Appends the table's attributes whose LDAP name is one of the mandatory names. An attribute
	 * is skipped if its ID is already in attribIdList or its Properties equal an existing entry.
	 * Each added ID is recorded in attribIdList.
	 */
	private void includeMandatoryColumns(String tableName,
			ArrayList attribIdList, ArrayList attributeList, String[] propArray, ReportTask listener) {
		try{
			// A mutable list, so a listener can add more names before the query is built.
			ArrayList mandatoryAttributes = new ArrayList(Arrays.asList(new String [] {"objectSID", "objectGUID", "objectClass","distinguishedName"}));
			
			// The listener edits the list in place, and its additions become part of the LDAP-name
			// condition below.
			if(listener != null)
				listener.includeMandatoryAttributes( (mandatoryAttributes));
			
			Table table = Table.getTable("ADSMAttributeDetails");
			SelectQuery selectQuery = new SelectQueryImpl(table);
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","*"));
			Column column = Column.getColumn("ADSMAttributeDetails","TABLE_NAME");
			Criteria criteria = new Criteria(column, tableName, 0);
			// The table and LDAP-name conditions go into the query itself, unlike
			// getAttributes(String, String), which filters in memory.
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"), mandatoryAttributes.toArray() , 8));

			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getCachedPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ADSMAttributeDetails");  
				while( it.hasNext() ){				
					Row r = ( Row )it.next();
					if( ! attribIdList.contains( r.get( "ATTRIB_ID" ) ) ){					
						Properties p = new Properties();
						for(int j=0;j<propArray.length;j++ ) {
							String s = propArray[j];					
							if( r.get( s ) != null ) {
								p.put( s , r.get( s ) ); 	
							}
						}
						// Properties equality compares every key and value, so this second check
						// only catches an entry with exactly the same copied columns.
						if( ! attributeList.contains( p )){
							attributeList.add(p);	
							attribIdList.add( r.get( "ATTRIB_ID" ) );
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates with no object class, so the cache key is "indexPattern-reportId".
	 */
	public ArrayList getIndexFieldAttributes(String indexPattern,Integer reportId) {
		return getIndexFieldAttributes(indexPattern, reportId, null);
	}

	/**
	 * Returns the report's attributes that map to a search field of the given index pattern,
	 * ordered by the report's PRIORITY. Each Properties carries the attribute columns plus
	 * FIELD_ID and FIELD_NAME. The result is cached under "indexPattern-reportId" plus the
	 * lower-cased class.
	 */
	public ArrayList getIndexFieldAttributes(String indexPattern,Integer reportId, String objectClass) {
		ArrayList attributeList = new ArrayList();
		try {
			String key = indexPattern+"-"+reportId;
			if(objectClass != null) {
				objectClass = objectClass.toLowerCase();
				key = key+objectClass;
			}
			attributeList = (ArrayList)indexFieldAttributesMap.get(key);
			if(attributeList==null) {
				attributeList = new ArrayList();
				Table table = Table.getTable("ADSMAttributeDetails");
        
				SelectQuery selectQuery = new SelectQueryImpl(table);
				// Three joins link the attributes to report totals, field mappings and field
				// details. The index-pattern condition on the last table leaves only attributes
				// with a field in that pattern.
				selectQuery.addJoin(new Join(table,Table.getTable("ADSMTotalReports"),new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2));
				selectQuery.addJoin(new Join(table,Table.getTable("ESFieldToAttributes"),new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2));
				selectQuery.addJoin(new Join(Table.getTable("ESFieldToAttributes"),Table.getTable("ESFieldDetails"),new String[]{"FIELD_ID"},new String[]{"FIELD_ID"},2));
        
				Criteria criteria = new Criteria(Column.getColumn("ADSMTotalReports","REPORT_ID"), reportId, 0);
				Criteria objCrit = getObjectClassCriteria(objectClass);
				if(objCrit != null) {
					criteria = criteria.and(objCrit);	
				}
				
				criteria = criteria.and(new Criteria(Column.getColumn("ESFieldDetails","INDEX_PATTERN"),indexPattern,0));
				selectQuery.setCriteria(criteria);
				
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMTotalReports","PRIORITY"),true));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DATA_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ESFieldToAttributes", "FIELD_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ESFieldToAttributes", "ATTRIB_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ESFieldDetails", "FIELD_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ESFieldDetails", "FIELD_ID"));
				
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if(!dataObject.isEmpty()) {
					String[] columns = {"ATTRIB_DISP_NAME", "TABLE_NAME", "ATTRIB_COLUMN_NAME", "DATA_HANDLER_TYPE", "RELATIONAL_TYPE", "ATTRIB_LDAP_NAME", "ATTRIB_DATA_TYPE", "ATTRIB_ID"};        
					// Rows are walked per attribute. The mapping row and the field row are then
					// found in the same DataObject by ID.
					Iterator it = dataObject.getRows("ADSMAttributeDetails");  
					Integer attribId = null;
					while ( it.hasNext() ) {
						Row r = (Row)it.next();        
						Properties p = new Properties();
						for( int i = 0;i < columns.length ;i++ ) {
							String s = columns[i];
							if( r.get( s ) != null ) {
								p.put( s , r.get( s ) );	
							}
							if( s.equalsIgnoreCase( "ATTRIB_ID" ) && ( r.get( s ) != null ) ){
								attribId = (Integer)r.get(s);							
							}
						}
						if(attribId != null){
							// Only the first mapping row is used, so an attribute mapped to
							// several fields reports one of them.
							Iterator fieldToAttrsIt = dataObject.getRows("ESFieldToAttributes",new Criteria(Column.getColumn("ESFieldToAttributes", "ATTRIB_ID"), (attribId), 0));
							if(fieldToAttrsIt.hasNext()){
								Row fieldToAttrsRow = (Row)fieldToAttrsIt.next();
								Long fieldId = (Long)fieldToAttrsRow.get("FIELD_ID");
								Iterator fieldIt = dataObject.getRows("ESFieldDetails",new Criteria(Column.getColumn("ESFieldDetails", "FIELD_ID"), (fieldId), 0));
								if(fieldIt.hasNext()){
									Row fieldRow = (Row)fieldIt.next();
									p.put("FIELD_ID", fieldId);
									p.put("FIELD_NAME",fieldRow.get("FIELD_NAME"));
								}
							}
						}
						attributeList.add( p );
						
					}
				}
				// Cached whether or not rows were found. A failure anywhere above jumps to the
				// handler and skips this step.
				indexFieldAttributesMap.put(key,attributeList);
			}
		}
		catch ( Exception exp ) {
			exp.printStackTrace();
		}
		return attributeList;
	}

	/**
	 * Removes, in place, each entry whose ATTRIB_COLUMN_NAME is not defined in its table's
	 * metadata. Entries for NTFS_PERMISSION, ADSMGroupMembers and the member-of tables are kept
	 * without a lookup. The first table with no definition ends the scan.
	 */
	public void removeAttribsWithoutColDef(ArrayList attributeList) {
		try {
			for(int i=0;i<attributeList.size();i++) {
				Hashtable hash = (Hashtable)attributeList.get(i);
				String columnName = (String)hash.get("ATTRIB_COLUMN_NAME");
				String tableName = (String)hash.get("TABLE_NAME");
				if( columnName.equalsIgnoreCase("NTFS_PERMISSION")|| ( "ADSMGroupMembers".equalsIgnoreCase(tableName) ) || ( LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName) ) ) 
					continue;
				Integer attributeId = (Integer)hash.get("ATTRIB_ID");
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
				// An undefined table stops the whole scan and leaves this entry and all later ones
				// unchecked.
				if(tableDef == null) {
					reportLogger.log(Level.INFO, tableName+"table is not defined so returning  attributeList without any change");
					return;
				}
				ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
				if(colDef == null) {
					reportLogger.log(Level.INFO, columnName+"is not defined in "+tableName+" so that attribute is being removed from the attributeList");
					// Stepping i back makes up for the shift after a removal. For [a, b, c] with b
					// undefined at i = 1, removal gives [a, c]; i becomes 0 and the loop increment
					// brings it to 1, so c is checked next.
					attributeList.remove(i);
					i--;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Evicts entries written by getAttributes(String, Integer, String) and by the four-argument
	 * getAttributes. The class is lower-cased the same way, so "User" and "user" reach the same
	 * key.
	 */
	public void resetTableAttriburesMap(String tableName,Integer reportId, String objectClass) {
		try {
			String key = tableName+"-"+reportId;
			if(objectClass != null) {
				objectClass = objectClass.toLowerCase();
				key = key+objectClass;
			}
			tableNameAttributesMap.remove(key);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Evicts the entry written by the scheduler branch of getScheduleAttributes; the key must be
	 * "table-reportId-scheduleColumnId".
	 */
	public void resetScheduleTableAttriburesMap(String tableName,Integer reportId,Long scheduleColumnId) {
		try {
			String key = tableName+"-"+reportId+"-"+scheduleColumnId;
			tableNameAttributesMap.remove(key);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates with no object class, so the cache key is the bare report ID.
	 */
	public ArrayList getViewAttributes(Integer reportId) {
		return getViewAttributes(reportId, null);
	}

	/**
	 * Delegates with no object class, so only the report and login conditions apply.
	 */
	public ArrayList getViewAttributesList(Integer reportId,Long loginId) {
		return getViewAttributesList(reportId, (String)null, loginId);
	}

	/**
	 * Returns the ATTRIB_IDs of a report's view for a login, or the login 1 view when the login
	 * has none. All view rows are fetched through cached persistence and filtered in memory.
	 */
	public ArrayList getViewAttributesList(Integer reportId, String objectClass, Long loginId) {
		ArrayList ret = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
			sq.addSortColumn(sortcolumn);
			sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
			
			// The query has no criteria. The report, class and login filters are applied to the
			// fetched rows below.
			DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
			
			Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
			Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
			if(objectClass != null) {
				crit = crit.and(getObjectClassCriteria(objectClass, "ADSMViewReports"));
			}

			Iterator viewIterator = viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
			// An empty result for the login, even one caused by the class filter, switches to the
			// rows under login 1 with the same report and class conditions.
			if(!viewIterator.hasNext()) {
				// Fall back to the view stored for login id 1 when none exists for the given login
				loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
				viewIterator = viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
			}
			while(viewIterator.hasNext()) {
				Row viewRow = (Row)viewIterator.next();
				ret.add(viewRow.get("ATTRIB_ID"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Delegates with no class, and the next overload supplies login 1.
	 */
	public ArrayList getTotalAttributesList(Integer reportId) {
		return getTotalAttributesList(reportId, null);
	}

	public ArrayList getTotalAttributesList(Integer reportId, String objClassName) {
		return getTotalAttributesList(reportId, Long.valueOf(1L), objClassName);
	}

	/**
	 * Lists the ATTRIB_IDs linked to a report in ADSMTotalReports. A null loginId drops the login
	 * condition, so rows of every login count; the two-argument overload passes login 1 instead. A
	 * class name adds its start and end range.
	 */
	public ArrayList getTotalAttributesList(Integer reportId,Long loginId, String objClassName) {
		ArrayList ret = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMTotalReports"));
			sq.addSelectColumn(Column.getColumn("ADSMTotalReports", "REPORT_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMTotalReports", "LOGIN_ID"));
			
			DataObject totalDO = CommonUtil.getCachedPersistence().get(sq);
			
			Criteria crit = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, 0);
			if(loginId != null) {
				crit = crit.and(new Criteria(Column.getColumn("ADSMTotalReports", "LOGIN_ID"), loginId, 0));			
			}
			if(objClassName != null) {
				ObjectClass objClass = SearchProfileHandler.getInstance().getObjectClass(objClassName);
				Integer startRange = objClass.getStartRange();
				Integer endRange = objClass.getEndRange();
				// This and-overload takes the column, value and comparison code directly. It
				// builds the same start-range condition as getObjectClassCriteria.
				crit = crit.and(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"),startRange,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"),endRange,6));
			}
			
			Iterator totIterator = totalDO.getRows("ADSMTotalReports",crit);
			while(totIterator.hasNext()) {
				Row totRow = (Row)totIterator.next();
				ret.add(totRow.get("ATTRIB_ID"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

    /**
     * Returns the ATTRIB_COLUMN_NAME values of the report's view columns, sorted by PRIORITY_ID
     * and cached per report and lower-cased class. The join has no login condition, so view rows
     * of every login contribute.
     */
    public ArrayList getViewAttributes(Integer reportId, String objectClass) {
        String key = reportId.toString();
        if (objectClass != null) {
            objectClass = objectClass.toLowerCase();
            key = key + objectClass;
        }
        ArrayList viewList = (ArrayList) reportIdVsViewAttributesMap.get(key);
        if (viewList == null) {
            viewList = new ArrayList();
            Connection connection = null;
            DataSet dataSet = null;
            try {
                Table baseTable = Table.getTable("ADSMAttributeDetails");
                Table joinTable = Table.getTable("ADSMViewReports");

                SelectQueryImpl sq = new SelectQueryImpl(baseTable);
                sq.addJoin(new Join(baseTable, joinTable, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
                Criteria criteria = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);

                Criteria objCrit = getObjectClassCriteria(objectClass);
                if (objCrit != null) {
                    criteria = criteria.and(objCrit);
                }
                sq.setCriteria(criteria);

                Column column = new Column("ADSMAttributeDetails", "ATTRIB_ID");
                sq.addSelectColumn(column);
                Column column1 = new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME");
                sq.addSelectColumn(column1);
                boolean isAscending = true;
                SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), isAscending);
                sq.addSortColumn(sortcolumn);
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(sq, connection);
                while (dataSet.next()) {
                    // Index 2 is ATTRIB_COLUMN_NAME, the second select column; ATTRIB_ID is only
                    // fetched, not returned.
                    viewList.add(dataSet.getValue(2));
                }
                // Stored only after the loop completes. A failed query leaves nothing cached, so
                // the next call tries again.
                reportIdVsViewAttributesMap.put(key, viewList);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }
        return viewList;
    }

    /**
     * The overloads below fill in defaults: login 1, no class, no explicit column list, and viewOf
     * "default". The spelling "default" or "Default" makes no difference because viewOf is
     * compared ignoring case.
     */
    public ArrayList getViewColumn(Integer reportId) {
        return getViewColumn(reportId, Long.valueOf(1L));
    }

    public ArrayList getViewColumn(Integer reportId, Long loginId) {
        return getViewColumn(reportId, null, loginId);
    }

    public ArrayList getViewColumn(Integer reportId, Long loginId, ArrayList columnList) {
        return getViewColumn(reportId, null, loginId, columnList, "default");
    }

    public ArrayList getViewColumn(Integer reportId, String objectClass) {
        return getViewColumn(reportId, objectClass, Long.valueOf(1L));
    }

    public ArrayList getViewColumn(Integer reportId, String objectClass, Long loginId) {
        return getViewColumn(reportId, objectClass, loginId, (ArrayList) null, "Default");
    }

    public ArrayList getViewColumn(Integer reportId, String objectClass, Long loginId, ArrayList columnList) {
        return getViewColumn(reportId, objectClass, loginId, columnList, "default");
    }

    /**
     * Builds one Properties per view column. The IDs come from the caller's columnList when one is
     * given, or else from the report's view for the login, falling back to login 1. Member and
     * member-of views get extra IDs, the object class range filters each attribute, and LAPS
     * columns are removed last when the login lacks that setting.
     */
    public ArrayList getViewColumn(Integer reportId, String objectClass, Long loginId, ArrayList columnList, String viewOf) {
        ArrayList viewList = new ArrayList();
        Iterator viewIterator;
        try {
            // The whole attribute table is read once from cached persistence, and each ID is then
            // looked up in memory.
            DataObject attributeDO = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails", (Criteria) null);
            ArrayList attribList = new ArrayList();
            if (columnList == null || columnList.isEmpty()) {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
                SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
                sq.addSortColumn(sortcolumn);
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
                DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
                Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
                Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
                // The class range is applied to the view rows here and again to the attribute rows
                // below.
                Criteria objViewCrit = getObjectClassCriteria(objectClass, "ADSMViewReports");
                if (objViewCrit != null) {
                    crit = crit.and(objViewCrit);
                }
                viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
                if (!viewIterator.hasNext()) {
                    loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                    viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
                }
                while (viewIterator.hasNext()) {
                    Row viewRow = (Row) viewIterator.next();
                    attribList.add(viewRow.get("ATTRIB_ID"));
                }
            } else {
                // Cloned so the IDs appended for member views do not change the caller's list.
                attribList = (ArrayList) columnList.clone();
            }

            // For a member view, 2011 is added only when missing, while 2071, 2081, 2067 and 2068
            // are always appended. These four can therefore appear twice if the view already holds
            // them.
            if (viewOf.equalsIgnoreCase("member")) {
                if (!attribList.contains(Integer.valueOf(2011))) {
                    attribList.add(Integer.valueOf(2011));
                }
                attribList.add(Integer.valueOf(2071));
                attribList.add(Integer.valueOf(2081));
                attribList.add(Integer.valueOf(2067));
                attribList.add(Integer.valueOf(2068));
            } else if (viewOf.equalsIgnoreCase("memberof")) {
                // For a member-of view, 2012 is added only when none of 2012, 1021, 3014 or 10011
                // is present. 2069 and 2070 are always appended.
                if (!(attribList.contains(Integer.valueOf(2012)) || attribList.contains(Integer.valueOf(1021)) || attribList.contains(Integer.valueOf(3014)) || attribList.contains(Integer.valueOf(10011)))) {
                    attribList.add(Integer.valueOf(2012));
                }
                attribList.add(Integer.valueOf(2069));
                attribList.add(Integer.valueOf(2070));
            }

            Criteria objCrit = getObjectClassCriteria(objectClass);
            for (int i = 0; i < attribList.size(); i++) {
                Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribList.get(i), 0);
                if (objCrit != null) {
                    attributeCrit = attributeCrit.and(objCrit);
                }
                // IDs with no row, or outside the class range, are skipped without notice.
                Row attrRow = attributeDO.getRow("ADSMAttributeDetails", attributeCrit);
                if (attrRow != null) {
                    Properties prop = new Properties();
                    prop.put("ATTRIB_ID", attrRow.get("ATTRIB_ID"));
                    prop.put("ATTRIB_DISP_NAME", attrRow.get("ATTRIB_DISP_NAME"));
                    prop.put("ATTRIB_LDAP_NAME", attrRow.get("ATTRIB_LDAP_NAME"));
                    prop.put("RELATIONAL_TYPE", attrRow.get("RELATIONAL_TYPE"));
                    prop.put("DATA_HANDLER_TYPE", attrRow.get("DATA_HANDLER_TYPE"));
                    prop.put("TABLE_NAME", attrRow.get("TABLE_NAME"));
                    prop.put("ATTRIB_COLUMN_NAME", attrRow.get("ATTRIB_COLUMN_NAME"));
                    prop.put("SHOW_SEARCH", attrRow.get("SHOW_SEARCH"));
                    prop.put("IS_SORT", attrRow.get("IS_SORT"));
                    prop.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
                    prop.put("TRIM_SIZE", attrRow.get("TRIM_SIZE"));
                    // HELP_TEXT and IAMAPP_ID get the defaults "" and 1 because Properties rejects
                    // null values. The key set matches getTotalColumn's, which getEditColumn
                    // relies on when it compares Properties.
                    prop.put("HELP_TEXT", (attrRow.get("HELP_TEXT") != null) ? attrRow.get("HELP_TEXT") : "");
                    prop.put("IAMAPP_ID", (attrRow.get("IAMAPP_ID") != null) ? attrRow.get("IAMAPP_ID") : Integer.valueOf(1));
                    viewList.add(prop);
                }
            }
            // Returns a new filtered list when LAPS settings are off for the login, and otherwise
            // the same list.
            viewList = getInstance().removeUnauthorizedColumnProps(reportId, loginId, viewList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewList;
    }

    /**
     * Delegates with no column list, so the IDs come from the saved view.
     */
    public ArrayList getViewIndexFieldColumns(Integer reportId, String objectClass, Long loginId) {
        return getViewIndexFieldColumns(reportId, objectClass, loginId, (ArrayList) null);
    }

    /**
     * Like getViewColumn, except that the class range is applied only to view rows and there are
     * no member additions or LAPS filtering. Each column whose attribute maps to a search field
     * also carries FIELD_ID and FIELD_NAME.
     */
    public ArrayList getViewIndexFieldColumns(Integer reportId, String objectClass, Long loginId, ArrayList columnList) {
        ArrayList viewList = new ArrayList();
        Iterator viewIterator;
        try {
            // The attribute, field and field-mapping tables are each read whole from cached
            // persistence and then searched in memory for each attribute.
            DataObject attributeDO = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails", (Criteria) null);
            DataObject fieldDO = CommonUtil.getCachedPersistence().get("ESFieldDetails", (Criteria) null);
            DataObject fieldToAttributeDO = CommonUtil.getCachedPersistence().get("ESFieldToAttributes", (Criteria) null);
            ArrayList attribList = new ArrayList();
            if (columnList == null || columnList.isEmpty()) {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
                SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
                sq.addSortColumn(sortcolumn);
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
                DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
                Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
                Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
                Criteria objCrit = getObjectClassColumnCriteria(objectClass);
                if (objCrit != null) {
                    crit = crit.and(objCrit);
                }
                viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
                if (!viewIterator.hasNext()) {
                    loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                    viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
                }
                while (viewIterator.hasNext()) {
                    Row viewRow = (Row) viewIterator.next();
                    attribList.add(viewRow.get("ATTRIB_ID"));
                }
            } else {
                attribList = (ArrayList) columnList.clone();
            }

            for (int i = 0; i < attribList.size(); i++) {
                Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribList.get(i), 0);
                Row attrRow = attributeDO.getRow("ADSMAttributeDetails", attributeCrit);
                if (attrRow != null) {
                    Properties prop = new Properties();
                    prop.put("ATTRIB_ID", attrRow.get("ATTRIB_ID"));
                    prop.put("ATTRIB_DISP_NAME", attrRow.get("ATTRIB_DISP_NAME"));
                    prop.put("ATTRIB_LDAP_NAME", attrRow.get("ATTRIB_LDAP_NAME"));
                    prop.put("RELATIONAL_TYPE", attrRow.get("RELATIONAL_TYPE"));
                    prop.put("DATA_HANDLER_TYPE", attrRow.get("DATA_HANDLER_TYPE"));
                    prop.put("TABLE_NAME", attrRow.get("TABLE_NAME"));
                    prop.put("ATTRIB_COLUMN_NAME", attrRow.get("ATTRIB_COLUMN_NAME"));
                    prop.put("SHOW_SEARCH", attrRow.get("SHOW_SEARCH"));
                    prop.put("IS_SORT", attrRow.get("IS_SORT"));
                    prop.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
                    prop.put("TRIM_SIZE", attrRow.get("TRIM_SIZE"));
                    prop.put("HELP_TEXT", (attrRow.get("HELP_TEXT") != null) ? attrRow.get("HELP_TEXT") : "");
                    prop.put("IAMAPP_ID", (attrRow.get("IAMAPP_ID") != null) ? attrRow.get("IAMAPP_ID") : Integer.valueOf(1));

                    // Only the first mapping of the attribute is used.
                    Iterator fieldToAttrsIt = fieldToAttributeDO.getRows("ESFieldToAttributes", new Criteria(Column.getColumn("ESFieldToAttributes", "ATTRIB_ID"), (Integer) attrRow.get("ATTRIB_ID"), 0));
                    if (fieldToAttrsIt.hasNext()) {
                        Row fieldToAttrsRow = (Row) fieldToAttrsIt.next();
                        Long fieldId = (Long) fieldToAttrsRow.get("FIELD_ID");
                        Iterator fieldIt = fieldDO.getRows("ESFieldDetails", new Criteria(Column.getColumn("ESFieldDetails", "FIELD_ID"), fieldId, 0));
                        if (fieldIt.hasNext()) {
                            Row fieldRow = (Row) fieldIt.next();
                            prop.put("FIELD_ID", fieldRow.get("FIELD_ID"));
                            prop.put("FIELD_NAME", fieldRow.get("FIELD_NAME"));
                        }
                    }
                    viewList.add(prop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewList;
    }

    /**
     * Delegates with no object ID, so no class range applies.
     */
    public ArrayList getReportPreviewColumns(Integer reportId, Long loginId) {
        return getReportPreviewColumns(reportId, loginId, null);
    }

    /**
     * Returns one HashMap per preview column of the report's view, using the login 1 fallback. A
     * non-null objectId limits the view rows to that class's range with a code 14 condition.
     */
    public ArrayList getReportPreviewColumns(Integer reportId, Long loginId, Integer objectId) {
        reportId.toString();
        ArrayList viewList = new ArrayList();
        Iterator viewIterator;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
            SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
            sq.addSortColumn(sortcolumn);
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
            DataObject attributeDO = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails", (Criteria) null);
            DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
            Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
            Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
            if (objectId != null) {
                ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
                crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"), new Integer[]{objClass.getStartRange(), objClass.getEndRange()}, 14));
            }
            viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
            if (!viewIterator.hasNext()) {
                loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
            }
            ArrayList attribList = new ArrayList();
            while (viewIterator.hasNext()) {
                Row viewRow = (Row) viewIterator.next();
                attribList.add(viewRow.get("ATTRIB_ID"));
            }

            for (int i = 0; i < attribList.size(); i++) {
                Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribList.get(i), 0);
                // Each added condition uses code 1: one against RELATIONAL_TYPE 1, and one each
                // against the column names LOGON_HOURS, PHOTO_FILE, THUMBNAIL_LOGO, JPEG_PHOTO and
                // PHOTO_ATTR. An attribute row that fails any of them produces no preview column.
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"), Integer.valueOf(1), 1));
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "LOGON_HOURS", 1));
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "PHOTO_FILE", 1));
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "THUMBNAIL_LOGO", 1));
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "JPEG_PHOTO", 1));
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "PHOTO_ATTR", 1));
                Row attrRow = attributeDO.getRow("ADSMAttributeDetails", attributeCrit);
                if (attrRow != null) {
                    // HashMap accepts null values, so COLUMN_VISIBLE_SIZE can be stored as null.
                    // The two unique-column flags are always false.
                    HashMap details = new HashMap();
                    details.put("COLUMN_ID", attrRow.get("ATTRIB_ID"));
                    details.put("COLUMN_NAME", attrRow.get("ATTRIB_COLUMN_NAME"));
                    details.put("DISPLAY_NAME", attrRow.get("ATTRIB_DISP_NAME"));
                    details.put("TABLE_NAME", attrRow.get("TABLE_NAME"));
                    details.put("IS_SORT", attrRow.get("IS_SORT"));
                    details.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
                    details.put("COLUMN_VISIBLE_SIZE", null);
                    details.put("RELATIONAL_TYPE", attrRow.get("RELATIONAL_TYPE"));
                    details.put("IS_UNIQUE_VALUE_COLUMN", false);
                    details.put("IS_UNIQUE_DISPLAY_COLUMN", false);
                    viewList.add(details);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewList;
    }

    /**
     * Returns the report's view rows with their attribute rows in one DataObject, read directly
     * rather than through cached persistence. If the login has no view rows, the query runs again
     * for login 1. An exception before the first read gives null.
     */
    public DataObject getViewColumnDO(Integer reportId, Long loginId) {
        DataObject viewDO = null;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
            SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
            sq.addSortColumn(sortcolumn);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            // The join code 1 ties each view row to its attribute row by ATTRIB_ID.
            sq.addJoin(new Join("ADSMViewReports", "ADSMAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 1));
            Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
            Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
            sq.setCriteria(crit.and(loginCrit));
            viewDO = CommonUtil.getPersistence().get(sq);
            // The check runs on the fetched DataObject, so a second query is made only when the
            // first returns no view rows.
            Iterator viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
            if (!viewIterator.hasNext()) {
                crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
                loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                sq.setCriteria(crit.and(loginCrit));
                viewDO = CommonUtil.getPersistence().get(sq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewDO;
    }

    /**
     * objectId 0 means getTotalColumn applies no class range.
     */
    public ArrayList getEditColumn(Integer reportId, ArrayList viewList) {
        return getEditColumn(reportId, Integer.valueOf(0), viewList);
    }

    public ArrayList getEditColumn(Integer reportId, Integer objectId, ArrayList viewList) {
        return getEditColumn(reportId, Long.valueOf(1L), objectId, viewList);
    }

    /**
     * Returns the report's total columns that are missing from viewList. The comparison uses
     * Properties equality, so entries in viewList must carry exactly the keys and values that
     * getTotalColumn builds, as getViewColumn's entries do.
     */
    public ArrayList getEditColumn(Integer reportId, Long loginId, Integer objectId, ArrayList viewList) {
        ArrayList totalList = getTotalColumn(reportId, loginId, objectId);
        ArrayList nonVisibleList = new ArrayList();
        for (int i = 0; i < totalList.size(); i++) {
            Properties prop = (Properties) totalList.get(i);
            if (!viewList.contains(prop)) {
                nonVisibleList.add(prop);
            }
        }
        return nonVisibleList;
    }

    public ArrayList getTotalColumn(Integer reportId) {
        // A start index of -1 means no paging range is set.
        return getTotalColumn(reportId, null, -1, -1);
    }

	public ArrayList getTotalColumn( Integer reportId, Integer objectId )
	{
		// Supplies login 1 through the seven-argument overload. Only the three-argument form that
		// takes a loginId forwards the caller's login.
		return getTotalColumn( reportId,null, -1, -1, objectId, false, Boolean.valueOf(false)  );
	}

	public ArrayList getTotalColumn( Integer reportId,Long loginId, Integer objectId )
	{
		return getTotalColumn( reportId,loginId,null, -1, -1, objectId, false,  Boolean.valueOf(false) );
	}

	public ArrayList getTotalColumn( Integer reportId, Integer objectId,Boolean includeAll )
	{
		return getTotalColumn( reportId,null, -1, -1, objectId, false, includeAll  );
	}

	public ArrayList getTotalColumn( Integer reportId,String searchPattern, int startIndex,int numOfObjects )
	{
		return getTotalColumn( reportId,searchPattern, startIndex, numOfObjects, Integer.valueOf( 0 ), false, Boolean.valueOf( false ) );
	}

	public ArrayList getTotalColumn( Integer reportId,String searchPattern, int startIndex,int numOfObjects,boolean excludeMultiValueColumns )
	{
		// Passes null instead of the pattern, so no display-name condition is applied.
		return getTotalColumn( reportId,null, startIndex, numOfObjects, Integer.valueOf( 0 ), excludeMultiValueColumns, Boolean.valueOf( false ) );
	}

	public ArrayList getTotalColumn( Integer reportId,String searchPattern, int startIndex,int numOfObjects, Integer objectId, boolean excludeMultiValueColumns, Boolean includeAll )
	{
		return getTotalColumn( reportId,Long.valueOf(1L),searchPattern, startIndex, numOfObjects, objectId, excludeMultiValueColumns, includeAll );
	}

	/**
	 * Returns the report's ADSMTotalReports attributes sorted by display name, each as Properties
	 * with thirteen keys. Conditions are added for viewable rows unless includeAll, the class
	 * range when objectId is not 0, the pattern with code 2, code 1 against RELATIONAL_TYPE 1 when
	 * excludeMultiValueColumns, and the login when given.
	 */
	public ArrayList getTotalColumn( Integer reportId,Long loginId, String searchPattern, int startIndex,int numOfObjects, Integer objectId, boolean excludeMultiValueColumns, Boolean includeAll )
	{
		ArrayList totalList = null;
		Connection connection = null;
		DataSet dataSet = null;
		totalList = new ArrayList();
		try {
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMTotalReports");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
			selectQuery.addJoin
				(new Join
				(baseTable,joinTable,new String [] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"},2));
			Criteria criteria = new Criteria
				(Column.getColumn
				 ("ADSMTotalReports","REPORT_ID"),reportId,0);
			// IS_VIEWABLE is stored as the string "true".
			if(!includeAll)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMTotalReports","IS_VIEWABLE"),"true",0));
			}
			// objectId 0 means no class filter. Any other ID has its class range resolved through
			// DirectoryObjectAPI.
			if (objectId.intValue() != 0) 
			{
				ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"),objClass.getStartRange(),4));
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"),objClass.getEndRange(),6));
			}
			if (searchPattern != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"), searchPattern, 2));
			}
			if (excludeMultiValueColumns) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"), Integer.valueOf(1), 1));
			}
			if(loginId!=null){
				criteria = criteria.and( new Criteria ( Column.getColumn ("ADSMTotalReports", "LOGIN_ID"),loginId, 0));
			}
			selectQuery.setCriteria(criteria);
			Column column = new Column("ADSMAttributeDetails","ATTRIB_ID");
			boolean isAscending = true;
			SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"),isAscending);
			selectQuery.addSelectColumn(column);
			column = new Column("ADSMAttributeDetails","ATTRIB_DISP_NAME");
			selectQuery.addSelectColumn(column);
			selectQuery.addSelectColumn
				(new Column("ADSMAttributeDetails",
							"ATTRIB_LDAP_NAME"));
			selectQuery.addSelectColumn
				(new Column("ADSMAttributeDetails",
							"RELATIONAL_TYPE"));
			selectQuery.addSelectColumn
				(new Column("ADSMAttributeDetails",
							"DATA_HANDLER_TYPE"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","TABLE_NAME"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","SHOW_SEARCH"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","IS_SORT"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","TRANSFORMER_CLASS"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","TRIM_SIZE"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","HELP_TEXT"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","IAMAPP_ID"));
			selectQuery.addSortColumn(sortColumn);
			if(startIndex!=-1)
				selectQuery.setRange(new Range(startIndex,numOfObjects));
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				Properties reportprop = new Properties();
				// Values are read by position, so this order must follow the select columns above,
				// from 1 for ATTRIB_ID to 13 for IAMAPP_ID.
				reportprop.put("ATTRIB_ID",dataSet.getValue(1));
				reportprop.put ("ATTRIB_DISP_NAME", dataSet.getValue(2));
				reportprop.put ("ATTRIB_LDAP_NAME", dataSet.getValue(3));
				reportprop.put ("RELATIONAL_TYPE", dataSet.getValue(4));
				reportprop.put ("DATA_HANDLER_TYPE", dataSet.getValue(5));
				reportprop.put ("TABLE_NAME", dataSet.getValue(6));
				reportprop.put ("ATTRIB_COLUMN_NAME", dataSet.getValue(7));
				reportprop.put ("SHOW_SEARCH", dataSet.getValue(8));
				reportprop.put ("IS_SORT", dataSet.getValue(9));
				reportprop.put ("TRANSFORMER_CLASS", dataSet.getValue(10));
				reportprop.put ("TRIM_SIZE", dataSet.getValue(11));
				// The defaults "" and 1 match those in getViewColumn, so Properties from both
				// methods can compare equal.
				reportprop.put ("HELP_TEXT", (dataSet.getValue(12)==null ? "" : dataSet.getValue(12) ));
				reportprop.put ("IAMAPP_ID", (dataSet.getValue(13)==null ? Integer.valueOf(1) : dataSet.getValue(13) ));
				totalList.add(reportprop);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return totalList;
	}

	/**
	 * Replaces a login's total columns for a report. All ADSMTotalReports rows for the report and
	 * login are deleted, then one row is added per ID, without a priority. Failures are only
	 * printed.
	 */
	public void deleteAndInsertTotalColumns(Integer reportId,Long loginId,ArrayList attribIds)
	{
		try {
			Criteria crit = new Criteria ( Column.getColumn ("ADSMTotalReports", "REPORT_ID"),reportId, 0);
			crit = crit.and( new Criteria ( Column.getColumn ("ADSMTotalReports", "LOGIN_ID"),loginId, 0));

			CommonUtil.getPersistence().delete(crit);
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			for(int i=0; i<attribIds.size(); i++) {
				Integer attribId = (Integer) attribIds.get(i);
				Row row = new Row("ADSMTotalReports");
				row.set("REPORT_ID",reportId);
				row.set("LOGIN_ID",loginId);
				row.set("ATTRIB_ID",attribId);
				dataObj.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObj);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces a login's view columns for one object class. Only rows whose ATTRIB_ID is in the
	 * class range are deleted, so other classes' columns of the same report remain. New rows get
	 * PRIORITY_ID 1, 2, 3 and so on in list order; for [1004, 1006] they get 1 and 2.
	 */
	public void deleteAndInsertViewColumns(Integer reportId,Long loginId,Integer objectId,ArrayList attribIds)
	{
		try {
			ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
			Criteria crit = new Criteria ( Column.getColumn ("ADSMViewReports", "REPORT_ID"),reportId, 0);
			crit = crit.and( new Criteria ( Column.getColumn ("ADSMViewReports", "LOGIN_ID"),loginId, 0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"),new Integer[]{objClass.getStartRange(),objClass.getEndRange()},14));
			CommonUtil.getPersistence().delete(crit);
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			int index=1;
			for(int i=0; i<attribIds.size(); i++) {
				Integer attribId = (Integer) attribIds.get(i);
				Row row = new Row("ADSMViewReports");
				row.set("REPORT_ID",reportId);
				row.set("LOGIN_ID",loginId);
				row.set("ATTRIB_ID",attribId);
				row.set("PRIORITY_ID",Integer.valueOf(index++));
				dataObj.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObj);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save the Column Properties
	 */
	public boolean saveColumns( Integer reportId,ArrayList list ) {
		// The saveColumns overloads fill in defaults: login 1, objectId 0, and no exclusion of
		// permission attributes.
		return saveColumns(reportId,list, Long.valueOf(1L));
	}

	/**
	 * Save the Column Properties
	 */
	public boolean saveColumns( Integer reportId,ArrayList list, Long loginId ) {
		return saveColumns(reportId,list, loginId, Integer.valueOf(0));
	}

	/**
	 * Save the Column Properties
	 */
	public boolean saveColumns( Integer reportId,ArrayList list, Long loginId, Integer objectId ) {
		return saveColumns(reportId,list, loginId, objectId, Boolean.FALSE);
	}

	/**
	 * Save the Column Properties
	 */
	public boolean saveColumns( Integer reportId,ArrayList list, Long loginId, Integer objectId, Boolean excludePermAttrs ) {
		// Replaces a login's saved view for a report with the Properties in list, each supplying
		// ATTRIB_ID and PRIORITY_ID. Rows in scope are deleted, new rows are added, and the cached
		// view attributes for the bare report key are cleared. Any exception makes the method
		// return false.
		boolean success = true;
		try {
			Criteria crit = new Criteria ( Column.getColumn ("ADSMViewReports", "REPORT_ID"),reportId, 0);
			crit = crit.and ( new Criteria ( Column.getColumn ("ADSMViewReports", "LOGIN_ID"),loginId, 0));
			// objectId 0 deletes the login's rows for the whole report; any other ID limits the
			// delete to that class's range.
			if (objectId.intValue() != 0) {
				ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
				crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"),objClass.getStartRange(),4));
				crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"),objClass.getEndRange(),6));
			}
			// With excludePermAttrs, a code 9 condition on the report's permission and owner
			// attribute IDs is added to the delete.
			if (excludePermAttrs) {
				List<Integer> attribIds = getPermissionAttrs(reportId);
				crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"),attribIds.toArray(),9));
			}

			CommonUtil.getPersistence().delete(crit);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < list.size(); i++) {
				Properties p = (Properties) list.get(i);
				// The cast requires ATTRIB_ID to be an Integer; anything else throws, and the
				// method returns false.
				int attribId = ((Integer) p.get("ATTRIB_ID"));
				if (attribId != 1047) // attribute 1047 is never saved
				{
					Row r = new Row("ADSMViewReports");
					r.set("LOGIN_ID", loginId);
					r.set("REPORT_ID", reportId);
					r.set("ATTRIB_ID", Integer.valueOf(attribId));
					// PRIORITY_ID is copied as given, so the caller decides the column order.
					r.set("PRIORITY_ID",p.get("PRIORITY_ID"));
					dataObject.addRow(r);
				}
			}
			CommonUtil.getPersistence().add(dataObject);
			// Only the key without an object-class suffix is removed. Entries cached with a class
			// stay until resetAttributes.
			reportIdVsViewAttributesMap.remove(reportId.toString());
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns the IDs of the report's attributes whose LDAP name is "permission" or "owner". The
	 * report condition is combined with the OR of the two names, so both names are tested only
	 * within this report.
	 */
	private List<Integer> getPermissionAttrs(Integer reportId) {
		List<Integer> attribIds = new ArrayList<>();
		try {
			String attrTable = "ADSMAttributeDetails";
			String totalAttrTable = "ADSMTotalReports";
			SelectQuery query = new SelectQueryImpl(Table.getTable(attrTable));
			query.addJoin(new Join(Table.getTable(attrTable),Table.getTable(totalAttrTable),new String [] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"},2));
			query.addSelectColumn(Column.getColumn(attrTable,"ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn(totalAttrTable,"ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn(totalAttrTable,"REPORT_ID"));

			Criteria crit = new Criteria ( Column.getColumn (totalAttrTable, "REPORT_ID"),reportId, 0);
			Criteria excludeAttribCrit = new Criteria(Column.getColumn(attrTable,"ATTRIB_LDAP_NAME"),"permission",0);
			excludeAttribCrit = excludeAttribCrit.or(new Criteria(Column.getColumn(attrTable,"ATTRIB_LDAP_NAME"),"owner",0));
			crit=crit.and(excludeAttribCrit);
			query.setCriteria(crit);

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows(attrTable);
				while(it.hasNext()) {
					Row r = (Row)it.next();
					attribIds.add((Integer) r.get("ATTRIB_ID"));
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return attribIds;
	}

	/**
	 * Get the Modified Column Properties
	 */
	public ArrayList getModifiedColumns( Integer reportId ) {
		// Delegates with no extra condition.
		return getModifiedColumns(reportId,(Criteria) null);
	}

	/**
	 * Get the Modified Column Properties
	 */
	public ArrayList getModifiedColumns( Integer reportId, Criteria crit ) {

		// The default columns copied into each Properties.
		String[] columns = {"ATTRIB_ID","ATTRIB_DISP_NAME","ATTRIB_LDAP_NAME","RELATIONAL_TYPE","TABLE_NAME","ATTRIB_COLUMN_NAME"};
		return getModifiedColumns( reportId, columns, crit );
	}

	/**
	 * Get the Modified Column Properties
	 */
	public ArrayList getModifiedColumns( Integer reportId,String[] columns, Criteria crit ) {
		// Reads the report's ADSMModifiedColumns attributes in PRIORITY_ID order, optionally
		// narrowed by crit. The requested attribute columns are copied into one Properties per
		// row, read by column name.
		ArrayList modifiedList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Table baseTable = Table.getTable ("ADSMAttributeDetails");
			Table joinTable = Table.getTable ("ADSMModifiedColumns");
			SelectQueryImpl sq = new SelectQueryImpl (baseTable);
			sq.addJoin (new Join (baseTable, joinTable, new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"}, 2));
			Criteria criteria = new Criteria (Column.getColumn ("ADSMModifiedColumns", "REPORT_ID"), reportId, 0);
			if( crit !=  null ){
				criteria = criteria.and(crit);
			}
			sq.setCriteria (criteria);
			boolean isAscending = true;
			SortColumn sortcolumn = new SortColumn(Column.getColumn ("ADSMModifiedColumns", "PRIORITY_ID"), isAscending);
			sq.addSortColumn (sortcolumn);
			for( String c : columns ){
				Column column = Column.getColumn ("ADSMAttributeDetails", c );
				sq.addSelectColumn (column);
			}

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				Properties prop = new Properties();
				for( String c : columns ){
					// Values are looked up by name, so columns must name selected
					// ADSMAttributeDetails columns. A null value would make Properties throw.
					prop.put(c , dataSet.getValue(c) );
				}
				modifiedList.add(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection );
		}
		return modifiedList;
	}

	/**
	 * Same query with a fixed column set, returned as JSON objects. Each ATTRIB_ID is also
	 * appended to the caller's attributeIds, in the same order as the returned objects.
	 */
	public JSONArray getModifiedColumns( Integer reportId, JSONArray attributeIds) {
		JSONArray modifiedList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Table baseTable = Table.getTable ("ADSMAttributeDetails");
			Table joinTable = Table.getTable ("ADSMModifiedColumns");
			SelectQueryImpl sq = new SelectQueryImpl (baseTable);
			sq.addJoin (new Join (baseTable, joinTable, new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"}, 2));
			Criteria criteria = new Criteria (Column.getColumn ("ADSMModifiedColumns", "REPORT_ID"), reportId, 0);
			sq.setCriteria (criteria);
			boolean isAscending = true;
			SortColumn sortcolumn = new SortColumn(Column.getColumn ("ADSMModifiedColumns", "PRIORITY_ID"), isAscending);
			sq.addSortColumn (sortcolumn);
			Column column = new Column("ADSMAttributeDetails","ATTRIB_ID");
			sq.addSelectColumn (column);
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","RELATIONAL_TYPE"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","TABLE_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","IS_SORT"));

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				JSONObject json = new JSONObject();
				// Read by position, matching the select order: ATTRIB_ID first and IS_SORT
				// seventh.
				json.put("ATTRIB_ID" , dataSet.getValue(1));
				json.put("ATTRIB_DISP_NAME" , dataSet.getValue(2));
				json.put("ATTRIB_LDAP_NAME" , dataSet.getValue(3));
				json.put("RELATIONAL_TYPE" , dataSet.getValue(4));
				json.put("TABLE_NAME" , dataSet.getValue(5));
				json.put("ATTRIB_COLUMN_NAME" , dataSet.getValue(6));
				json.put("IS_SORT" , dataSet.getValue(7));
				modifiedList.put(json);
				attributeIds.put( dataSet.getValue(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (dataSet != null) dataSet.close(); } catch (SQLException ex) {}
			try { if (connection != null) connection.close(); } catch (SQLException ex) {}
		}
		return modifiedList;
	}

	/**
	 * Replaces the stored rows of one object. Rows whose OBJECT_GUID equals sid are deleted and
	 * saved, then one row is added per entry in list and saved. An entry without "cn" produces a
	 * row holding only OBJECT_GUID.
	 */
	public void setValues(String tableName,String domainName, ArrayList list,String sid)
	{
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),sid,0);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName,criteria);
			// The delete is saved before the new rows are built, so the second update only
			// inserts.
			dataObj.deleteRows(tableName,criteria);
			CommonUtil.getPersistence().update(dataObj);
			for(int i=0;i< list.size();i++)
			{
				Properties prop = (Properties) list.get(i);
				Row r = new Row (tableName);
				r.set("OBJECT_GUID",sid);
				String cn = (String) prop.get("cn");
				if(cn!=null)
				{
					r.set("DISPLAY_MEMBERS",cn);
					String dn = prop.getProperty("distinguishedName");
					String groupMembrGuid = prop.getProperty("objectGUID");
					r.set("GROUP_MEMBER_OBJECTGUID", groupMembrGuid);
					// The location starts with the domain's DNS name. For example, cn "Ann" with
					// location "corp.com/East" gives MEMBERS "Ann[corp.com/East]". "[ Users ]" is
					// used only when the location is empty.
					String ouName = ReportAttributeHandler.getInstance().getLocation(domainName, dn);
					if(ouName!=null && !ouName.equals(""))
					{
							if(cn!=null)
								r.set("MEMBERS",cn+"["+ouName+"]");
							else
								r.set("MEMBERS","-");
					}
					else
						r.set("MEMBERS",cn+"[ Users ]");
				}
				dataObj.addRow(r);
			}
			CommonUtil.getPersistence().update(dataObj);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Counts rows whose colName equals sid. Returns 0 when the query fails or returns no row.
     */
    public Integer getCount(String tableName,String sid,String colName){
        Connection connection=null;
        Table table=Table.getTable(tableName);
        int rowCount=0;
        DataSet dataSet=null;
        try{
            SelectQueryImpl sq=new SelectQueryImpl(table);
            Criteria crit=new Criteria(Column.getColumn(tableName,colName),sid,0);
            // The counted column is not tied to a table; the query's base table supplies the rows.
            Column col=Column.getColumn(null,"*").count();
            sq.addSelectColumn(col);
            sq.setCriteria(crit);
            RelationalAPI relAPI=RelationalAPI.getInstance();
            connection=relAPI.getConnection();
            dataSet=relAPI.executeQuery(sq,connection);
            while(dataSet.next()){
                rowCount=(Integer)dataSet.getValue(1);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return rowCount;
    }

    /**
     * Returns the values of a multi-valued column for one object, optionally filtered by a pattern
     * and sorted. Only O365UserProxyAddressesMapping and the listed column names are served;
     * anything else gets an empty list. Member-of tables and the group DISPLAY_MEMBERS column use
     * linked-attribute queries; any other table reads columnName where colName equals sid.
     */
    public ArrayList getMultipleValues(String tableName,String sid,String columnName,boolean ascending,String searchPattern,String domainName,String colName){
        Connection connection=null;        
        ArrayList list=new ArrayList();
        ArrayList groupObjectGuidList = new ArrayList();
        DataSet dataSet=null;
        String VALUE = "VALUE";
        HashSet<String> allowedColumnNames = new HashSet<String>(Arrays.asList("members", "member_of", "protocol_settings", "reject_messages_from", "accept_messages_from", "send_on_behalf", "contacts_group_guid", "display_members"));
        // The column name is lower-cased before the lookup, so the check ignores case.
        if(!(tableName.equalsIgnoreCase("O365UserProxyAddressesMapping") || allowedColumnNames.contains(columnName.toLowerCase()))){
            return list;
        }
        try{
            connection=RelationalAPI.getInstance().getConnection();
            // The object's unique ID is looked up in the user, group, contact and computer caches
            // in that order, and the first non-null result is used.
            Long uniqueId=ObjectUVHCache.getInstance().getUserUVH(sid);
            if(uniqueId==null){
                uniqueId=ObjectUVHCache.getInstance().getGroupUVH(sid);
            }
            if(uniqueId==null){
                uniqueId=ObjectUVHCache.getInstance().getContactUVH(sid);
            }
            if(uniqueId==null){
                uniqueId=ObjectUVHCache.getInstance().getComputerUVH(sid);
            }
            // Member-of tables read the object's back-links and join them to group details.
            // MEMBER_OF returns group names, MEMBEROF_LOCATION returns distinguished names, and
            // anything else returns group GUIDs, always under the alias VALUE.
            if(tableName.endsWith("MemberOf")){
                String dbColName = "OBJECT_GUID";
                if(columnName.equalsIgnoreCase("MEMBER_OF")) {
                        dbColName = "GROUP_NAME";
                } else if(columnName.equalsIgnoreCase("MEMBEROF_LOCATION")) {
                        dbColName = "DISTINGUISHED_NAME";
                }
                Column column=Column.getColumn("ADSMGroupGeneralDetails",dbColName);
                SelectQuery sq = LinkedAttributesUtil.getBackLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",LinkedAttributesUtil.ALL_TYPES);
                sq.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMGroupGeneralDetails", new String[] { "FRONTLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                Criteria crit = null;
                if(!searchPattern.equalsIgnoreCase("")){
                    // An empty pattern adds no name filter.
                    crit=new Criteria(column,searchPattern,2, false);
                }
                Criteria sqCrit = sq.getCriteria();
                if(crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                sq.setCriteria(sqCrit);
                sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",dbColName,VALUE));
                // The group GUID is selected along with the value so the reading loop can drop
                // repeated groups.
                sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"));
                sq.addSortColumn(new SortColumn("ADSMGroupGeneralDetails",dbColName,ascending));
                dataSet=RelationalAPI.getInstance().executeQuery(sq,connection);
            }else if(tableName.equalsIgnoreCase("ADSMGroupMembers") && columnName.equalsIgnoreCase("DISPLAY_MEMBERS")){
                
                // Group members are gathered by four forward-link queries, one per member type
                // (user DN, group name, computer name, contact full name). Each is aliased VALUE,
                // and the four are merged by a union.
                String DN = "DISTINGUISHED_NAME";
                SelectQuery userSQ = LinkedAttributesUtil.getForwardLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",new Integer[] { LinkedAttributesUtil.USER_TYPE_ID });
                userSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMUserGeneralDetails", new String[] { "BACKLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                // The pattern gets a "CN=" prefix, so "ann" becomes "CN=ann"; an empty pattern
                // becomes "CN=*". The same prefixed pattern is applied to all four name columns.
                if(!searchPattern.equalsIgnoreCase("")){
                    searchPattern="CN="+searchPattern;
                }
                else{
                    searchPattern="CN=*";
                }
                Criteria crit=new Criteria(Column.getColumn("ADSMUserGeneralDetails",DN),searchPattern,2, false);
                Criteria sqCrit = userSQ.getCriteria();
                if(crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                userSQ.setCriteria(sqCrit);
                userSQ.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails",DN,VALUE));
                
                DN = "GROUP_NAME";
                SelectQuery groupSQ = LinkedAttributesUtil.getForwardLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",new Integer[] { LinkedAttributesUtil.GROUP_TYPE_ID });
                groupSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMGroupGeneralDetails", new String[] { "BACKLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                crit=new Criteria(Column.getColumn("ADSMGroupGeneralDetails",DN),searchPattern,2, false);
                sqCrit = groupSQ.getCriteria();
                if(crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                groupSQ.setCriteria(sqCrit);
                groupSQ.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",DN,VALUE));
                
                DN = "COMPUTER_NAME";
                SelectQuery computerSQ = LinkedAttributesUtil.getForwardLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",new Integer[] { LinkedAttributesUtil.COMPUTER_TYPE_ID });
                computerSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMComputerGeneralDetails", new String[] { "BACKLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                crit=new Criteria(Column.getColumn("ADSMComputerGeneralDetails",DN),searchPattern,2, false);
                sqCrit = computerSQ.getCriteria();
                if(crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                computerSQ.setCriteria(sqCrit);
                computerSQ.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails",DN,VALUE));
                
                DN = "FULL_NAME";
                SelectQuery contactSQ = LinkedAttributesUtil.getForwardLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",new Integer[] { LinkedAttributesUtil.CONTACT_TYPE_ID });
                contactSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMContactGeneralDetails", new String[] { "BACKLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                crit=new Criteria(Column.getColumn("ADSMContactGeneralDetails",DN),searchPattern,2, false);
                sqCrit = contactSQ.getCriteria();
                if(crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                contactSQ.setCriteria(sqCrit);
                contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails",DN,VALUE));
                
                ArrayList queryList = new ArrayList();
                queryList.add(RelationalAPI.getInstance().getSelectSQL(userSQ));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(groupSQ));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(computerSQ));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(contactSQ));
                
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                // The query generator joins the four SQL strings with VALUE as the shared column
                // name.
                String queryString = queryGen.getUnionQuery(0, 0, VALUE, true,queryList);
                dataSet=RelationalAPI.getInstance().executeQuery(queryString,connection);
            }else{
                Table baseTable=Table.getTable(tableName);
                SelectQueryImpl sq=new SelectQueryImpl(baseTable);
                Column column=Column.getColumn(tableName,columnName);
                Criteria crit=new Criteria(Column.getColumn(tableName,colName),sid,0);
                sq.addSelectColumn(column);
                if(!searchPattern.equalsIgnoreCase("")){
                    crit=crit.and(column,searchPattern,2, false);
                }
                SortColumn sortColumn=new SortColumn(tableName,columnName,ascending);
                sq.addSortColumn(sortColumn);
                sq.setCriteria(crit);
                RelationalAPI relAPI=RelationalAPI.getInstance();
                System.out.println("Query is1 : " + relAPI.getSelectSQL(sq));
                dataSet=relAPI.executeQuery(sq,connection);
            }
            while(dataSet.next()){
                // Group-member values are converted by getCanonicalFormDN. A null first column
                // adds "-".
                if(tableName.equalsIgnoreCase("ADSMGroupMembers") && columnName.equalsIgnoreCase("DISPLAY_MEMBERS")){
                    if(dataSet.getValue(1) != null){
                        list.add(StrUtil.getCanonicalFormDN((String)dataSet.getValue(VALUE)));
                    }
                    else {
                        list.add("-");
                    }
                } else if (tableName.endsWith("MemberOf")) {
                    String groupObjectGuid = (String) dataSet.getValue("OBJECT_GUID");
                    String memberOfValue = (String) dataSet.getValue(VALUE);
                    if (memberOfValue != null && groupObjectGuid != null) {
                        // Only the first row for each group GUID is kept. A row missing either the
                        // value or the GUID adds "-".
                        if (!groupObjectGuidList.contains(groupObjectGuid)) {
                            list.add(memberOfValue);
                            groupObjectGuidList.add(groupObjectGuid);
                        }
                    } else {
                        list.add("-");
                    }
                } else if((tableName.equalsIgnoreCase("ADSMUserExchPublicDelegates") && columnName.equalsIgnoreCase("SEND_ON_BEHALF")) || (tableName.equalsIgnoreCase("ADSMUserExchAuth") && columnName.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) || (tableName.equalsIgnoreCase("ADSMUserExchUnAuth") && columnName.equalsIgnoreCase("REJECT_MESSAGES_FROM"))){
                    if(dataSet.getValue(1) != null){
                        list.add(StrUtil.getNameFromDN((String)dataSet.getValue(1)));
                    }
                    else {
                        list.add("-");
                    }
                }else{
                    if(dataSet.getValue(1) != null){
                    list.add((String)dataSet.getValue(1));
                    } else {
                        list.add("-");
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            // The finally block still closes the data set and the connection after this return.
            return list;
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return list;
    }

    /**
     * Drops the domain list under syncObj. The next getOUName or getDomainListCache call reloads
     * it.
     */
    public void resetValues(){
        synchronized(syncObj){
        domainList=null;
        }
    }

    /**
     * Must be called while holding syncObj. The inner null check means several waiting callers
     * load the list only once. The list is the "domainList" entry of HDTDomainHandler's result for
     * login 1, whose elements getOUName reads as Properties.
     */
    private void loadDomainList(){
        try{
            if(domainList == null){
           Hashtable domains= HDTDomainHandler.getDomainsAndOUs(1L);
           domainList=(ArrayList)domains.get("domainList");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The unlocked null check skips the lock once the list is loaded, and loadDomainList repeats
     * the check under the lock.
     */
    public ArrayList getDomainListCache(){
        if(domainList==null){
        synchronized(syncObj){
            loadDomainList();
        }
        }
        return domainList;
    }

     /**
      * Replaces three caches with new empty maps under syncObj. indexFieldAttributesMap,
      * writerTables, domainList and the AD Explorer map keep their contents.
      */
     public void resetAttributes(){
        synchronized(syncObj){
            reportTableNameMap=new Hashtable();
            this.reportIdVsViewAttributesMap = new Hashtable();
            tableNameAttributesMap=new Hashtable();
        }
    }

    /**
     * Finds one attribute by LDAP name within an ID window. ATTRIB_ID is compared with endIndex by
     * code 7 and with startIndex by code 4, across the whole cached attribute table. Returns an
     * empty Properties when nothing matches.
     */
    public Hashtable getAttributeID(String ldapName,Integer startIndex,Integer endIndex){
        Hashtable attributeProps=new Properties();
        try{
            Column col=Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME");
            Criteria crit=new Criteria(col,ldapName,0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails" , "ATTRIB_ID"), endIndex, 7));
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails" , "ATTRIB_ID"), startIndex, 4));
            // For distinguishedName the column must also be DISTINGUISHED_NAME, which selects one
            // of the attributes that share this LDAP name.
            if(ldapName.equalsIgnoreCase("distinguishedName")){
                crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails" , "ATTRIB_COLUMN_NAME"), "DISTINGUISHED_NAME", 0));
            }
            DataObject dataObj=CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria)null);
            if(!dataObj.isEmpty()){
                // getRow returns a single row, so if several qualify only one is used.
                Row row=dataObj.getRow("ADSMAttributeDetails",crit);
                if(row!=null){
                    attributeProps.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                    attributeProps.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                    attributeProps.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                    attributeProps.put("TABLE_NAME",(String)row.get("TABLE_NAME"));
                    attributeProps.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                    attributeProps.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attributeProps;
    }

    /**
     * Loads one attribute by ID directly from persistence and copies eight columns from the first
     * row. An unknown ID gives an empty Properties.
     */
    public Hashtable getAttributeProps(String attribId){
        Hashtable attributeProps=new Properties();
        try{
            Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME");
            Criteria crit=new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attribId,0);
            DataObject dataObj=CommonUtil.getPersistence().get("ADSMAttributeDetails",crit);
            if(!dataObj.isEmpty()){
                Row row=dataObj.getFirstRow("ADSMAttributeDetails");
                attributeProps.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                attributeProps.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                attributeProps.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                attributeProps.put("TABLE_NAME",(String)row.get("TABLE_NAME"));
                attributeProps.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                attributeProps.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                attributeProps.put("SHOW_SEARCH", (String)row.get("SHOW_SEARCH"));
                attributeProps.put("IS_SORT", row.get("IS_SORT"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attributeProps;
    }

    /* This method returns the attribute properties of the set of attribute ID's passed */
    public ArrayList<Properties> getAttributeProps(ArrayList<Integer> attribIdList){
        ArrayList<Properties> attributePropsList = new ArrayList<Properties>();
        try{
            Integer[] attribIdArr = attribIdList.toArray(new Integer[attribIdList.size()]);
            Criteria crit=new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attribIdArr,8);
            DataObject dataObj=CommonUtil.getPersistence().get("ADSMAttributeDetails",crit);
            if(!dataObj.isEmpty()){
                Iterator iterator = dataObj.getRows("ADSMAttributeDetails");
                while(iterator.hasNext()){
                    Properties attributeProps = new Properties();
                    Row row = (Row)iterator.next();
                    attributeProps.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                    attributeProps.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                    attributeProps.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                    attributeProps.put("TABLE_NAME",(String)row.get("TABLE_NAME"));
                    attributeProps.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                    attributeProps.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                    attributeProps.put("SHOW_SEARCH", (String)row.get("SHOW_SEARCH"));
                    attributeProps.put("IS_SORT", row.get("IS_SORT"));
                    attributeProps.put("TRANSFORMER_CLASS", row.get("TRANSFORMER_CLASS"));
                    attributeProps.put("TRIM_SIZE", row.get("TRIM_SIZE"));
                    attributeProps.put("HELP_TEXT", row.get("HELP_TEXT")!=null ? row.get("HELP_TEXT"):"");
                    attributePropsList.add(attributeProps);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attributePropsList;
    }

    /**
     * Looks up each ID, in input order, in the cached attribute table, and adds FIELD_ID and
     * FIELD_NAME when the attribute maps to a search field. IDs with no row add nothing.
     */
    public ArrayList<Properties> getIndexFieldProps(ArrayList<Integer> attribIdList){
        ArrayList<Properties> attributePropsList = new ArrayList<Properties>();
        try{
            DataObject fieldDO = CommonUtil.getCachedPersistence().get("ESFieldDetails",(Criteria)null);
            DataObject fieldToAttributeDO = CommonUtil.getCachedPersistence().get("ESFieldToAttributes",(Criteria)null);
            DataObject dataObj=CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria)null);
            for (int i = 0; i < attribIdList.size(); i++) {
                Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attribIdList.get(i),0);
                Iterator iterator = dataObj.getRows("ADSMAttributeDetails",crit);
                while(iterator.hasNext()){
                    Properties attributeProps = new Properties();
                    Row row = (Row)iterator.next();
                    attributeProps.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                    attributeProps.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                    attributeProps.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                    attributeProps.put("TABLE_NAME",(String)row.get("TABLE_NAME"));
                    attributeProps.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                    attributeProps.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                    attributeProps.put("SHOW_SEARCH", (String)row.get("SHOW_SEARCH"));
                    attributeProps.put("IS_SORT", row.get("IS_SORT"));
                    Iterator fieldToAttrsIt = fieldToAttributeDO.getRows("ESFieldToAttributes",new Criteria(Column.getColumn("ESFieldToAttributes","ATTRIB_ID"),(Integer)row.get("ATTRIB_ID"),0));
                    if(fieldToAttrsIt.hasNext()){
                        Row fieldToAttrsRow = (Row)fieldToAttrsIt.next();
                        Long fieldId = (Long)fieldToAttrsRow.get("FIELD_ID");
                        Iterator fieldIt = fieldDO.getRows("ESFieldDetails",new Criteria(Column.getColumn("ESFieldDetails","FIELD_ID"),fieldId,0));
                        if(fieldIt.hasNext()){
                            Row fieldRow = (Row)fieldIt.next();
                            attributeProps.put("FIELD_ID", fieldId);
                            attributeProps.put("FIELD_NAME", fieldRow.get("FIELD_NAME"));
                        }
                    }
                    attributePropsList.add(attributeProps);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attributePropsList;
    }

	/**
	 * Like the String form, but it also copies DATA_HANDLER_TYPE and TRANSFORMER_CLASS. Rows are
	 * iterated, so if several match, the last row's values remain.
	 */
	public Properties getAttributeProps(Integer attribId) {

		Properties attributeProps = new Properties();

		try {

			Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);

			if (!dataObj.isEmpty()) {

				Iterator iterator = dataObj.getRows("ADSMAttributeDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					attributeProps.put("ATTRIB_ID", (Integer) row.get("ATTRIB_ID"));
					attributeProps.put("ATTRIB_COLUMN_NAME", (String) row.get("ATTRIB_COLUMN_NAME"));
					attributeProps.put("ATTRIB_DISP_NAME", (String) row.get("ATTRIB_DISP_NAME"));
					attributeProps.put("TABLE_NAME", (String) row.get("TABLE_NAME"));
					attributeProps.put("ATTRIB_LDAP_NAME", (String) row.get("ATTRIB_LDAP_NAME"));
					attributeProps.put("RELATIONAL_TYPE", (Integer) row.get("RELATIONAL_TYPE"));
					attributeProps.put("SHOW_SEARCH", (String) row.get("SHOW_SEARCH"));
					attributeProps.put("DATA_HANDLER_TYPE", (row.get("DATA_HANDLER_TYPE")));
					attributeProps.put("TRANSFORMER_CLASS", (String) row.get("TRANSFORMER_CLASS"));
					attributeProps.put("IS_SORT", (row.get("IS_SORT")));

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return attributeProps;
	}

	/**
	 * Static counterpart for callers without an instance. DATA_HANDLER_TYPE is put twice, and the
	 * later put, without a cast, leaves the value in place.
	 */
	public static Properties getAttributeProp(Integer attribId) {

		Properties attributeProps = new Properties();

		try {

			Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);

			if (!dataObj.isEmpty()) {

				Iterator iterator = dataObj.getRows("ADSMAttributeDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					attributeProps.put("ATTRIB_ID", (Integer) row.get("ATTRIB_ID"));
					attributeProps.put("ATTRIB_COLUMN_NAME", (String) row.get("ATTRIB_COLUMN_NAME"));
					attributeProps.put("ATTRIB_DISP_NAME", (String) row.get("ATTRIB_DISP_NAME"));
					attributeProps.put("TABLE_NAME", (String) row.get("TABLE_NAME"));
					attributeProps.put("ATTRIB_LDAP_NAME", (String) row.get("ATTRIB_LDAP_NAME"));
					attributeProps.put("RELATIONAL_TYPE", (Integer) row.get("RELATIONAL_TYPE"));
					attributeProps.put("DATA_HANDLER_TYPE", (Long) (row.get("DATA_HANDLER_TYPE")));
					attributeProps.put("SHOW_SEARCH", (String) row.get("SHOW_SEARCH"));
					attributeProps.put("TRANSFORMER_CLASS", (String) row.get("TRANSFORMER_CLASS"));
					attributeProps.put("IS_SORT", (row.get("IS_SORT")));
					attributeProps.put("DATA_HANDLER_TYPE", (row.get("DATA_HANDLER_TYPE")));

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return attributeProps;
	}

	/**
	 * Returns INPUT_TABLE_NAME from the report's mapping rows whose IS_MULTI_INPUT is compared
	 * with code 0 against 1. With several rows the last one read wins; with none the result is
	 * null.
	 */
	public String getInputTableName(Integer reportId) {
		String inputTableName = null;
		try {

			Table table = Table.getTable("ADSMInputMappingDetails");
			SelectQuery selectQuery = new SelectQueryImpl(table);

			Column reportIDCol = Column.getColumn("ADSMInputMappingDetails", "REPORT_ID");
			Column tableNameCol = Column.getColumn("ADSMInputMappingDetails", "INPUT_TABLE_NAME");

			selectQuery.addSelectColumn(reportIDCol);
			selectQuery.addSelectColumn(tableNameCol);
			selectQuery.addSelectColumn(Column.getColumn("ADSMInputMappingDetails", "KEY_VALUE"));

			Criteria criteria = new Criteria(reportIDCol, reportId, 0);
			criteria = criteria
					.and(new Criteria(Column.getColumn("ADSMInputMappingDetails", "IS_MULTI_INPUT"), 1, 0));
			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			Iterator iterator = dataObject.getRows("ADSMInputMappingDetails");

			while (iterator.hasNext()) {
				Row element = (Row) iterator.next();

				inputTableName = (String) element.get("INPUT_TABLE_NAME");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputTableName;
	}

	/**
	 * Appends to totalList, creating it when null, the report's attributes with RELATIONAL_TYPE 1
	 * that pass code 1 conditions on the PERMISSION column name and the "member" LDAP name, sorted
	 * by display name. Each entry has seven keys, and RELATIONAL_TYPE is always written as 0.
	 */
	public ArrayList getExportColumns(ArrayList totalList, Integer reportId) {

		Connection connection = null;
		DataSet dataSet = null;
		if (totalList == null) {
			totalList = new ArrayList();
		}

		try {

			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMTotalReports");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);

			selectQuery.addJoin(new Join(baseTable, joinTable, new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" },
					2));

			Criteria criteria = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, 0);
			criteria = criteria
					.and(new Criteria(new Column("ADSMAttributeDetails", "RELATIONAL_TYPE"), 1, 0));
			criteria = criteria.and(
					new Criteria(new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "PERMISSION", 1));
			criteria = criteria
					.and(new Criteria(new Column("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), "member", 1));
			selectQuery.setCriteria(criteria);

			Column column = new Column("ADSMAttributeDetails", "ATTRIB_ID");
			boolean isAscending = true;
			SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"),
					isAscending);

			selectQuery.addSelectColumn(column);

			column = new Column("ADSMAttributeDetails", "ATTRIB_DISP_NAME");

			selectQuery.addSelectColumn(column);

			selectQuery.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			selectQuery.addSelectColumn(new Column("ADSMAttributeDetails", "TABLE_NAME"));
			selectQuery.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
			selectQuery.addSelectColumn(new Column("ADSMAttributeDetails", "SHOW_SEARCH"));

			selectQuery.addSortColumn(sortColumn);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				Properties reportprop = new Properties();
				reportprop.put("ATTRIB_ID", dataSet.getValue(1));
				reportprop.put("ATTRIB_DISP_NAME", dataSet.getValue(2));
				reportprop.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));
				reportprop.put("RELATIONAL_TYPE", 0);
				reportprop.put("TABLE_NAME", dataSet.getValue(4));
				reportprop.put("ATTRIB_COLUMN_NAME", dataSet.getValue(5));
				reportprop.put("SHOW_SEARCH", dataSet.getValue(6));

				// Properties equality needs identical key sets. An entry from getTotalColumn, with
				// thirteen keys, never counts as a duplicate here; only an entry built the same
				// way, for example by an earlier call, does.
				if (!totalList.contains(reportprop)) {
					totalList.add(reportprop);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return totalList;
	}

	/**
	 * Maps dataType to DATA_HANDLER_TYPE, then either inserts a new attribute with the next free
	 * ID in the table's range or updates the row for hashMap's ATTRIB_ID, writing every entry of
	 * hashMap into the row. Returns the ID used. The method is synchronized, so two new attributes
	 * created through this instance cannot read the same maximum.
	 */
	public synchronized Integer updateAttributeDetails(Map hashMap, String tableName, String dataType, Boolean isNewAttrib)
			throws Exception {
		Integer attribId = (Integer) hashMap.get("ATTRIB_ID");

		String[] dataHandler = { "CHAR", "INTEGER", "BIGINT", "BOOLEAN", "DATETIME", "MULTIVALUE", "UTCTIME" };

		// Paired with dataHandler by index: "DATETIME" at index 4 maps to 10 and "UTCTIME" at
		// index 6 to 9. An unlisted type leaves 0.
		Long[] dataValue = { 3L, 7L, 10L, 6L, 10L, 3L, 9L };

		Long dataHandlerType = 0L;

		for (int i = 0; i < dataHandler.length; i++) {

			if (dataType.equals(dataHandler[i])) {
				dataHandlerType = dataValue[i];
			}
		}

		hashMap.put("DATA_HANDLER_TYPE", dataHandlerType);

		if (isNewAttrib) {

			Integer lastAllocAttribId = getLastAllocatedAttribId("ADSMAttributeDetails", tableName);

			// Increment with last allocated attribute id
			// newAttribute will be added to hashMap
			attribId = lastAllocAttribId + 1;
			// The new ID is written back into hashMap so setAll stores it and the caller sees it.
			// For example, a maximum of 1520 in the range gives 1521.
			hashMap.put("ATTRIB_ID", attribId);
			// Inserting attribute in ADSMAttributeDetails table
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSMAttributeDetails");
			row.setAll(hashMap);
			dataObj.addRow(row);
			CommonUtil.getPersistence().add(dataObj);
		}

		else {
			// getting row for already available attribute id
			Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", criteria);
			Row r = dObj.getFirstRow("ADSMAttributeDetails");

			// Updating the Attribute details
			r.setAll(hashMap);
			// The existing row is overwritten with every key in hashMap, including the
			// DATA_HANDLER_TYPE computed above.
			dObj.updateRow(r);
			CommonUtil.getPersistence().update(dObj);
		}
		return attribId;
	}

	/**
	 * Returns the largest ATTRIB_ID in the table's window, or the window's lower bound when the
	 * window is empty, so the caller's +1 falls inside it. Returns 0 if the query fails.
	 */
	private Integer getLastAllocatedAttribId(String attributeTable, String tableName) {
		
		String[]  tables  = { "ADSMUserCustomDetails", "ADSMGroupCustomDetails", "ADSMComputerGeneralDetails",
				"ADSMComputerCustomDetails", "ADSMPasswordCustomDetails", "ADSMExchangeCustomDetails",
				"ADSMPolicyCustomDetails", "ADSMUserGeneralDetails", "ADSMContactGeneralDetails",
				"ADSMGroupGeneralDetails", "ADSMContactCustomDetails", "ADSMOUCustomDetails", "ADSMOUDetails" };
		
		int attribId = 0;
		int gThan = 0, lThan = 0;
		Connection connection = null;
		DataSet dataSet = null;
		Criteria crit = null;
		for (int i = 0; i < tables.length; i++) {
			if (tableName.equals(tables[i])) {
				// The default window depends on the table's position: index i gives 1500+1000i to
				// 2000+1000i. ADSMPasswordCustomDetails, at index 4, searches 5500 to 6000, and
				// ADSMPolicyCustomDetails, at index 6, searches 7500 to 8000.
				gThan = 1500 + (i * 1000);
				lThan = 2000 + (i * 1000);

				// Object classes with their own attribute id range
				String objectClass = null;

				if (tableName.equals("ADSMUserGeneralDetails") || tableName.equals("ADSMUserCustomDetails")) {
					objectClass = "user";
				} else if (tableName.equals("ADSMGroupGeneralDetails") || tableName.equals("ADSMGroupCustomDetails")) {
					objectClass = "group";
				} else if (tableName.equals("ADSMComputerGeneralDetails") || tableName.equals("ADSMComputerCustomDetails")) {
					objectClass = "computer";
				} else if (tableName.equals("ADSMOUDetails") || tableName.equals("ADSMOUCustomDetails")) {
					objectClass = "organizationalUnit";
				} else if (tableName.equals("ADSMContactGeneralDetails") || tableName.equals("ADSMContactCustomDetails")) {
					objectClass = "contact";
				} else if (tableName.equals("ADSMExchangeCustomDetails")) {
					objectClass = "MailRecipients";
				}

				// Tables tied to an object class replace the window with the class's
				// custom-attribute start and its end range.
				if (objectClass != null) {
					ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);

					gThan = objClass.getCustomAttribStartRange();
					lThan = objClass.getEndRange();
				}

				crit = getCriteria(gThan, lThan, attributeTable);
				break;
			}
		}

		/* MailBox management */
		String[] mailboxManagementTables = { "ADSMSharedMailbox", "ADSMRoomMailbox", "ADSMEquipmentMailbox",
				"ADSMLinkedMailbox" };
		// The mailbox tables all use the sharedMailbox class range, so they draw IDs from one
		// pool.
		if (Arrays.asList(mailboxManagementTables).contains(tableName)) {
			ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass("sharedMailbox");

			gThan = objClass.getCustomAttribStartRange();
			lThan = objClass.getEndRange();

			crit = getCriteria(gThan, lThan, attributeTable);
		}

		try {

			Table table = Table.getTable(attributeTable);
			SelectQueryImpl sq = new SelectQueryImpl(table);
			// Takes the MAX of ATTRIB_ID within the window. A table in neither list leaves crit
			// null, so the maximum covers the whole attribute table.
			Column col = Column.getColumn(attributeTable, "ATTRIB_ID").maximum();
			sq.addSelectColumn(col);
			sq.setCriteria(crit);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				if (dataSet.getValue(1) != null) {
					attribId = (Integer) dataSet.getValue(1);
				} else {
					// An empty window returns gThan, so the first new ID is gThan + 1.
					attribId = gThan;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return attribId;
	}

	/**
	 * Builds the same start and end pair, with codes 4 and 6, as getObjectClassCriteria.
	 */
	private Criteria getCriteria(int gThan, int lThan, String attributeTable) {
		Criteria crit = new Criteria(Column.getColumn(attributeTable, "ATTRIB_ID"), gThan, 4);
		Criteria criter = crit
				.and(new Criteria(Column.getColumn(attributeTable, "ATTRIB_ID"), lThan, 6));
		return criter;
	}

	/**
	 * Looks up an attribute by column and table name directly from persistence and copies six
	 * columns from the first row. No match gives an empty Properties.
	 */
	public Hashtable getAttributeID(String colName, String tableName) {

		Hashtable attributeProps = new Properties();
		try {

			Column col = Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME");
			Criteria crit = new Criteria(col, colName, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), tableName, 0));

			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);

			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("ADSMAttributeDetails");
				attributeProps.put("ATTRIB_ID", (Integer) row.get("ATTRIB_ID"));
				attributeProps.put("ATTRIB_COLUMN_NAME", (String) row.get("ATTRIB_COLUMN_NAME"));
				attributeProps.put("ATTRIB_DISP_NAME", (String) row.get("ATTRIB_DISP_NAME"));
				attributeProps.put("TABLE_NAME", (String) row.get("TABLE_NAME"));
				attributeProps.put("ATTRIB_LDAP_NAME", (String) row.get("ATTRIB_LDAP_NAME"));
				attributeProps.put("RELATIONAL_TYPE", (Integer) row.get("RELATIONAL_TYPE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return attributeProps;
	}

	/**
	 * Delegates with listAll false, so only rows marked viewable are returned.
	 */
	public JSONArray getTotalColumnJSON(Integer reportId) {
		return this.getTotalColumnJSON(reportId, Boolean.FALSE);
	}

	/**
	 * Same join as getTotalColumn, but without class, login or paging conditions and sorted by
	 * LDAP name; the result is JSON objects with seven keys. listAll drops the IS_VIEWABLE "true"
	 * condition.
	 */
	public JSONArray getTotalColumnJSON(Integer reportId, boolean listAll) {

		JSONArray totalList = new JSONArray();

		Connection connection = null;
		DataSet dataSet = null;

		try {

			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMTotalReports");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);

			selectQuery.addJoin(
					new Join(baseTable, joinTable, new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));

			Criteria criteria = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, 0);
			if (!listAll) {
				criteria = criteria
						.and(new Criteria(Column.getColumn("ADSMTotalReports", "IS_VIEWABLE"), "true", 0));
			}
			selectQuery.setCriteria(criteria);

			Column column = Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME");
			boolean isAscending = true;
			SortColumn sortColumn = new SortColumn(column, isAscending);

			selectQuery.addSortColumn(sortColumn);

			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				JSONObject attrib = new JSONObject();
				// Read by position, in select order.
				attrib.put("ATTRIB_ID", dataSet.getValue(1));
				attrib.put("ATTRIB_DISP_NAME", dataSet.getValue(2));
				attrib.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));
				attrib.put("RELATIONAL_TYPE", dataSet.getValue(4));
				attrib.put("DATA_HANDLER_TYPE", dataSet.getValue(5));
				attrib.put("TABLE_NAME", dataSet.getValue(6));
				attrib.put("ATTRIB_COLUMN_NAME", dataSet.getValue(7));
				totalList.put(attrib);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
			} catch (SQLException e) {

			}
			try {
				if (connection != null) {
					connection.close();
				}

			} catch (SQLException e) {

			}
		}

		return totalList;
	}

	/**
	 * The JSON overloads below default to no class, a fresh attributeIds array and viewOf
	 * "default".
	 */
	public JSONArray getViewColumn(Integer reportId, Long loginId, AdventNetResourceBundle rb) {
		return this.getViewColumn(reportId, null, loginId, rb, new JSONArray());
	}

	public JSONArray getViewColumn(Integer reportId, Long loginId, AdventNetResourceBundle rb, JSONArray attributeIds) {
		return this.getViewColumn(reportId, null, loginId, rb, attributeIds);
	}

	public JSONArray getViewColumn(Integer reportId, String objectClass, Long loginId, AdventNetResourceBundle rb) {
		return this.getViewColumn(reportId, objectClass, loginId, rb, new JSONArray());
	}

	public JSONArray getViewColumn(Integer reportId, String objectClass, Long loginId, AdventNetResourceBundle rb, JSONArray attributeIds) {

		return this.getViewColumn(reportId, objectClass, loginId, rb, attributeIds, "default");
	}

	// Function to get column details of the specified report.
    public JSONArray getViewColumn (final Integer reportId, String objectClass, Long loginId, final AdventNetResourceBundle rb, JSONArray attributeIds, String viewOf) {

        final JSONArray viewList = new JSONArray();
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
            final SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
            sq.addSortColumn(sortcolumn);
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
            DataObject attributeDO=CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria)null);
            DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
            Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
            Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
            // There is no class condition on the view rows here; the class range is applied to
            // each attribute below.
            Iterator viewIterator=viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
            if(!viewIterator.hasNext()){//In case if loginId specified not present then fetch default view for that report
            	loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                viewIterator = viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
            }
           
            List<Integer> attribList = new ArrayList<Integer>();
            while(viewIterator.hasNext()){
            	Row viewRow=(Row)viewIterator.next();
            	int attribId =(Integer) viewRow.get("ATTRIB_ID");
            	if(attribId == 1047){//Attribute 1047 is left out of this view
            		continue;
            	}
                attribList.add(attribId);
            }
            
            //Add attributes specific to this report
            if(viewOf.equalsIgnoreCase("member")){
            	//VIEW members of tab
            	if(!attribList.contains(2011)){
            		attribList.add(2011);
            	}
            	// 2071, 2081, 2067 and 2068 are always appended, as in the Properties-based
            	// getViewColumn, so they may repeat.
            	attribList.add(2071);
            	attribList.add(2081);
            	attribList.add(2067);
            	attribList.add(2068);
            }
            else if(viewOf.equalsIgnoreCase("memberof")){
            	//View memberOf tab
            	if(!attribList.contains(2012) && !attribList.contains(1021) && !attribList.contains(3014) && !attribList.contains(10011)){
            		// 2012 is added only when none of 2012, 1021, 3014 or 10011 is already in the
            		// list.
            		attribList.add(2012);
            	}
            	attribList.add(2069);
            	attribList.add(2070);
            }
            
            // When LAPS settings are off for this login, the two LAPS attribute IDs are taken out
            // of the ID list before any details are built.
            if(!HelpdeskUtil.isSettingsEnabledForHDT(loginId, "LAPS_SETTINGS")) {
            	attribList.remove(ReportAttributesUtil.LAPS_PWD_ATTR_ID);
        		attribList.remove(ReportAttributesUtil.LAPS_EXPIRATION_ATTR_ID);
            }
            
            // Computed once and combined with each ID's condition, so attributes outside the class
            // range are skipped.
            Criteria objCrit = getObjectClassCriteria(objectClass);  
            
            for (int i = 0; i < attribList.size(); i++) {

            	/* Loop through each attribute, selected for the specified
            	 * viewId and populate the JSONArray of viewList in the below
            	 * format,
            	 * 
            	 *  JSONArray contains an JSONObject for each attribute.
            	 *  This object holds all the attribute details
            	 *  
            	 * viewList : [
            	 * { attribute detail1},
            	 * { attribute detail2},
            	 * ...
            	 * ]
            	 * 
            	 * */
            		
            	Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), (Integer)attribList.get(i), 0);
            	if(objCrit != null){
            		attributeCrit = attributeCrit.and(objCrit);
            	}
            	Row attrRow=attributeDO.getRow("ADSMAttributeDetails", attributeCrit);
            	if(attrRow != null){//Skip the attribute if it is not present in the current attribute table
	            	 JSONObject attributeColumn = new JSONObject();
	                 Integer attribId = (Integer)attrRow.get("ATTRIB_ID");
	                 
	            	 attributeColumn.put("ATTRIB_ID",attrRow.get("ATTRIB_ID"));
	            	 // ATTRIB_DISP_NAME holds a resource key, which is resolved through rb.
	            	 attributeColumn.put("ATTRIB_DISP_NAME", rb.getString((String)attrRow.get("ATTRIB_DISP_NAME")));
	            	 attributeColumn.put("ATTRIB_LDAP_NAME",attrRow.get("ATTRIB_LDAP_NAME"));
	            	 attributeColumn.put("RELATIONAL_TYPE",attrRow.get("RELATIONAL_TYPE"));	
	            	 attributeColumn.put("DATA_HANDLER_TYPE",attrRow.get("DATA_HANDLER_TYPE"));
	            	 attributeColumn.put("TABLE_NAME",attrRow.get("TABLE_NAME"));	
	            	 attributeColumn.put("ATTRIB_COLUMN_NAME",attrRow.get("ATTRIB_COLUMN_NAME"));
	            	 // SHOW_SEARCH is stored as text and sent as a boolean; any value other than
	            	 // "true", in any case, becomes false.
	            	 attributeColumn.put("SHOW_SEARCH",Boolean.parseBoolean((String)attrRow.get("SHOW_SEARCH")));	
	            	 attributeColumn.put("IS_SORT",attrRow.get("IS_SORT"));
					 attributeColumn.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
	                 
					// searchOptions holds resource keys. Each becomes an option whose label is the
					// resolved text and whose value is the key itself.
					String[] searchOptions = null; 
	            	if((attribId.equals(1034)) | (attribId.equals(3021)) | (attribId.equals(7507))){ //Boolean value
	            		searchOptions =  new String[]{"admp.reports.user.customized_column_values.Enabled",
	            										"admp.reports.user.customized_column_values.Disabled"};
	            	}
	            	else if((attribId.equals(7508)))
	            	{ 
	            		searchOptions =  new String[]{"admp.mgmt.gpo_mgmt_enforced",
	            										"admp.mgmt.gpo_mgmt_not_enforced"};
	            	}
	            	else if((attribId.equals(7511)) | (attribId.equals(7509)))
	            	{//Yes or No values
	            		searchOptions =  new String[]{"ads.common.text.translation.yes",
														"ads.common.text.translation.no"};
	            	}
	            	else if((attribId.equals(7506)) ) 
	            	{ 
	            		searchOptions =  new String[]{"admp.mgmt.gpo_mgmt.fully_enabled",
	            										"admp.mgmt.gpo_mgmt.computer_settings_only_enabled",
	            										"admp.mgmt.gpo_mgmt.user_settings_only_enabled",
	            										"admp.mgmt.gpo_mgmt.fully_disabled"};
	            	}
	            	else if((attribId.equals(6048)))
	            	{ 
	            		searchOptions =  new String[]{"admp.native.reports.ntfs_reports.permissions.accesstype_allow",
	            										"admp.native.reports.ntfs_reports.permissions.accesstype_deny"};
	            	}
	            	else if((attribId.equals(6047)))
	            	{
	            		searchOptions =  new String[]{"admp.native.reports.security_reports.permissions.accessperm_read",
	            				"admp.deleg.hdt_deleg.cre_role.action_name.apply_gpo", 
	            				"admp.mgmt.gpo_mgmt.edit_settings_modify",
	            				"admp.mgmt.gpo_mgmt.edit_settings", 
	            				"admp.deleg.hdt_deleg.cre_role.action_name.custom_per"};
	            	}
	            	else if((attribId.equals(6055)))
	            	{
	            		searchOptions =  new String[]{"admp.admin.custom_settgs.ldap_attrbs.attribvalue_user",
	            				"admp.admin.custom_settgs.ldap_attrbs.attribvalue_groups", "admp.reports.gpo_delegation_report.well_known_Principal"};
	            	}
					else if((attribId.equals(ReportConstants.M365_IS_LICENSED_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_BLOCK_CREDENTIAL_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_HIDE_FROM_ADDR_LIST_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_TEAMS_LICENSE_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_YAMMER_LICENSE_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_SKYPE_LICENSE_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_SHARE_POINT_LICENSE_ATTRIB_ID))		
							|| (attribId.equals(ReportConstants.M365_ONE_DRIVE_LICENSE_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_EXCHANGE_LICENSE_ATTRIB_ID))){
						searchOptions =  new String[]{"admp.mgmt.fc_layout_common.text_true",
														"admp.mgmt.fc_layout_common.text_false"};
	            	}
					else if((attribId.equals(ReportConstants.M365_USER_TYPE_ATTRIB_ID))){
            			// These two strings are passed to rb.getString in the same way as the
            			// resource keys above.
            			searchOptions =  new String[]{"Member","Guest"};
					}
					else if((attribId.equals(ReportConstants.M365_RECIPIENT_TYPE_ATTRIB_ID))){
						// Recipient types come from the cache. A null list leaves the column
						// without options.
						ArrayList<String> recipientList = O365InfoCache.getInstance().getO365UserRecipientTypesList();
						if (recipientList != null) {
						    searchOptions = recipientList.toArray(new String[0]);
						}
					}
					else if(attribId.equals(1255)) {//Search values for User Account Status
						// Attribute 1255 builds its option list here, with the same leading
						// empty-value entry. searchOptions stays null, so the generic block below
						// is skipped.
						JSONArray searchValues = new JSONArray();
			            
			            JSONObject opt = new JSONObject();
			            opt.put("label", rb.getString("admp.common.text.select_option"));//Select Option
			            opt.put("value", "");
			            searchValues.put(opt);

			            JSONObject opt1 = new JSONObject();
			            opt1.put("label", rb.getString("report.user.account_status.locked"));
			            opt1.put("value", "report.user.account_status.locked");
			            searchValues.put(opt1);

			            JSONObject opt2 = new JSONObject();
			            opt2.put("label", rb.getString("admp.reports.user.customized_column_values.Not_Locked"));
			            opt2.put("value", "admp.reports.user.customized_column_values.Not_Locked");
			            searchValues.put(opt2);

			            attributeColumn.put("SEARCH_VALUES", searchValues);
	            	}
	            	// Every option list starts with a "Select Option" entry whose value is empty.
	            	if(searchOptions != null){//Add search option values to attributeColumn JSONObject.		 		 
						JSONArray searchValues = new JSONArray();
						
						JSONObject selectOption = new JSONObject();
						selectOption.put("label", rb.getString("admp.common.text.select_option"));//Select Option
						selectOption.put("value", "");
						searchValues.put(selectOption);
						
		           		for(String option :searchOptions){
		           			JSONObject opt = new JSONObject();
		           			opt.put("label", rb.getString(option));
		           			// An option equal to the select-option key also gets an empty value.
		           			if(option.equalsIgnoreCase("admp.common.text.select_option")){
		           				opt.put("value", "");//Dont want if user select 'Select Option' then it should be unselected when shows in page
		           			}
		           			else{
		           				opt.put("value", option);
		           			}
		           			searchValues.put(opt);
               		 	}
		           		attributeColumn.put("SEARCH_VALUES", searchValues);
                }
	                 
            		viewList.put(attributeColumn);
            		 
            		attributeIds.put(attrRow.get("ATTRIB_ID"));//Add the attribid to attributeIds which is used in query construction
	            }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return viewList;
    }

    // Function to get indexField column details of the specified report.
    public JSONArray getViewIndexFieldColumns (Integer reportId, String objectClass, Long loginId, final AdventNetResourceBundle rb, final JSONArray attributeIds) {

    	final JSONArray viewList = new JSONArray();
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
            final SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
            	sq.addSortColumn(sortcolumn);
            	sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
            	sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
            	sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
            	sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
            	
            DataObject attributeDO=CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria)null);
            DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
            DataObject fieldDO=CommonUtil.getCachedPersistence().get("ESFieldDetails",(Criteria)null);
            DataObject fieldToAttributeDO=CommonUtil.getCachedPersistence().get("ESFieldToAttributes",(Criteria)null);
            Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
            Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
            Criteria objCrit = getObjectClassColumnCriteria(objectClass);
            if(objCrit!=null){
            	crit = crit.and(objCrit);
            }
            Iterator viewIterator=viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
            if(!viewIterator.hasNext()){//In case if loginId specified not present then fetch default view for that report
            	loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                viewIterator = viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
            }
           
            ArrayList attribList = new ArrayList();
            while(viewIterator.hasNext()){
            	Row viewRow=(Row)viewIterator.next();
                attribList.add(viewRow.get("ATTRIB_ID"));
            }

            for (int i = 0; i < attribList.size(); i++) {

            	/* Loop through each attribute, selected for the specified
            	 * viewId and populate the JSONArray of viewList in the below
            	 * format,
            	 * 
            	 *  JSONArray contains an JSONObject for each attribute.
            	 *  This object holds all the attribute details
            	 *  
            	 * viewList : [
            	 * { attribute detail1},
            	 * { attribute detail2},
            	 * ...
            	 * ]
            	 * 
            	 * */
            		
            	Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribList.get(i), 0);
            	Row attrRow=attributeDO.getRow("ADSMAttributeDetails", attributeCrit);
            	if(attrRow != null){//Skip the attribute if it is not present in the current attribute table
	            	 JSONObject attributeColumn = new JSONObject();
	                 Integer attribId = (Integer)attrRow.get("ATTRIB_ID");
	                 
	            	 attributeColumn.put("ATTRIB_ID",attrRow.get("ATTRIB_ID"));
	            	 attributeColumn.put("ATTRIB_DISP_NAME", rb.getString((String)attrRow.get("ATTRIB_DISP_NAME")));
	            	 attributeColumn.put("ATTRIB_LDAP_NAME",attrRow.get("ATTRIB_LDAP_NAME"));
	            	 attributeColumn.put("RELATIONAL_TYPE",attrRow.get("RELATIONAL_TYPE"));	
	            	 attributeColumn.put("DATA_HANDLER_TYPE",attrRow.get("DATA_HANDLER_TYPE"));
	            	 attributeColumn.put("TABLE_NAME",attrRow.get("TABLE_NAME"));	
	            	 attributeColumn.put("ATTRIB_COLUMN_NAME",attrRow.get("ATTRIB_COLUMN_NAME"));
	            	 attributeColumn.put("SHOW_SEARCH",Boolean.parseBoolean((String)attrRow.get("SHOW_SEARCH")));	
	            	 attributeColumn.put("IS_SORT",attrRow.get("IS_SORT"));
	            	 attributeColumn.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
	                 
	            	String[] searchOptions = null; 
	            	if((attribId.equals(1034)) | (attribId.equals(3021)) | (attribId.equals(7507))){ //Boolean value
	            		searchOptions =  new String[]{"admp.reports.user.customized_column_values.Enabled",
	            										"admp.reports.user.customized_column_values.Disabled"};
	            	}
	            	else if((attribId.equals(7508)))
	            	{ 
	            		searchOptions =  new String[]{"admp.mgmt.gpo_mgmt_enforced",
	            										"admp.mgmt.gpo_mgmt_not_enforced"};
	            	}
	            	else if((attribId.equals(7511)) | (attribId.equals(7509)))
	            	{//Yes or No values
	            		searchOptions =  new String[]{"ads.common.text.translation.yes",
														"ads.common.text.translation.no"};
	            	}
	            	else if((attribId.equals(7506)) ) 
	            	{ 
	            		searchOptions =  new String[]{"admp.mgmt.gpo_mgmt.fully_enabled",
	            										"admp.mgmt.gpo_mgmt.computer_settings_only_enabled",
	            										"admp.mgmt.gpo_mgmt.user_settings_only_enabled",
	            										"admp.mgmt.gpo_mgmt.fully_disabled"};
	            	}
	            	else if((attribId.equals(6048)))
	            	{ 
	            		searchOptions =  new String[]{"admp.native.reports.ntfs_reports.permissions.accesstype_allow",
	            										"admp.native.reports.ntfs_reports.permissions.accesstype_deny"};
	            	}
	            	else if((attribId.equals(6047)))
	            	{
	            		searchOptions =  new String[]{"admp.native.reports.security_reports.permissions.accessperm_read",
	            				"admp.deleg.hdt_deleg.cre_role.action_name.apply_gpo", 
	            				"admp.mgmt.gpo_mgmt.edit_settings_modify",
	            				"admp.mgmt.gpo_mgmt.edit_settings", 
	            				"admp.deleg.hdt_deleg.cre_role.action_name.custom_per"};
	            	}
	            	else if((attribId.equals(6055)))
	            	{
	            		searchOptions =  new String[]{"admp.admin.custom_settgs.ldap_attrbs.attribvalue_user",
	            				"admp.admin.custom_settgs.ldap_attrbs.attribvalue_groups", "admp.reports.gpo_delegation_report.well_known_Principal"};
	            	}
	            	
	            	if(searchOptions != null){//Add search option values to attributeColumn JSONObject.		 		 
						JSONArray searchValues = new JSONArray();
						
						JSONObject selectOption = new JSONObject();
						selectOption.put("label", rb.getString("admp.common.text.select_option"));//Select Option
						selectOption.put("value", "");
						searchValues.put(selectOption);
						
		           		for(String option :searchOptions){
		           			JSONObject opt = new JSONObject();
		           			opt.put("label", rb.getString(option));
		           			if(option.equalsIgnoreCase("admp.common.text.select_option")){
		           				opt.put("value", "");//Dont want if user select 'Select Option' then it should be unselected when shows in page
		           			}
		           			else{
		           				opt.put("value", option);
		           			}
		           			searchValues.put(opt);
               		 	}
		           		attributeColumn.put("SEARCH_VALUES", searchValues);
                	}
	                 
            		// Adds FIELD_ID and FIELD_NAME from the attribute's first mapping when its
            		// field row exists.
            		Iterator fieldToAttrsIt=fieldToAttributeDO.getRows("ESFieldToAttributes",new Criteria(Column.getColumn("ESFieldToAttributes","ATTRIB_ID"),attribId,0));
            		if(fieldToAttrsIt.hasNext()){
            			Row fieldToAttrsRow=(Row)fieldToAttrsIt.next();
            			Long fieldId=(Long)fieldToAttrsRow.get("FIELD_ID");
            			Iterator fieldIt=fieldDO.getRows("ESFieldDetails",new Criteria(Column.getColumn("ESFieldDetails","FIELD_ID"),fieldId,0));
            			if(fieldIt.hasNext()){
                			Row fieldRow=(Row)fieldIt.next();
                			attributeColumn.put("FIELD_ID",fieldId);
                			attributeColumn.put("FIELD_NAME",fieldRow.get("FIELD_NAME"));
                		}
                	}

            		viewList.put(attributeColumn);
            		 
            		attributeIds.put(attrRow.get("ATTRIB_ID"));//Add the attribid to attributeIds which is used in query construction
	            }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return viewList;
    }

    /**
     * Reads one attribute by ID through cached persistence and copies eight columns into JSON. An
     * unknown ID gives an empty object.
     */
    public static JSONObject getAttributePropsJSON(
			String attribId) {
		JSONObject  attributeProps = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn(
					"ADSMAttributeDetails", "ATTRIB_ID"), attribId,
					0);
			
			DataObject dataObj = (DataObject)CommonUtil.getCachedPersistence().get(
					"ADSMAttributeDetails", crit);
			
			if (!dataObj.isEmpty()) {
			
				Row row = dataObj.getFirstRow("ADSMAttributeDetails");
				attributeProps.put("ATTRIB_ID", (Integer) row.get("ATTRIB_ID"));
				attributeProps.put("ATTRIB_COLUMN_NAME",
						(String) row.get("ATTRIB_COLUMN_NAME"));
				attributeProps.put("ATTRIB_DISP_NAME",
						(String) row.get("ATTRIB_DISP_NAME"));
				attributeProps.put("TABLE_NAME", (String) row.get("TABLE_NAME"));
				attributeProps.put("ATTRIB_LDAP_NAME",
						(String) row.get("ATTRIB_LDAP_NAME"));
				attributeProps.put("RELATIONAL_TYPE",
						(Integer) row.get("RELATIONAL_TYPE"));
				attributeProps.put("SHOW_SEARCH",
						(String) row.get("SHOW_SEARCH"));
				attributeProps.put("IS_SORT",row.get("IS_SORT"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributeProps;
	}

    /**
     * This methods returns the list of attributes details like attribute name, data type, etc for the
     * given object class and LDAP attribute names
     */
    public ArrayList getAttributes(String tableName, String objectClass ,ArrayList<String> objectAttrib, Integer reportId) {
        ArrayList attributeList = new ArrayList();
        try {
            String key = null;
            if (reportId != null) {
                key = tableName + "-" + reportId;
                if (objectClass != null) {
                    objectClass = objectClass.toLowerCase();
                    key = key + objectClass;
                }
                attributeList = (ArrayList) tableNameAttributesMap.get(key);
            }
            // An empty cached list counts as a miss and is loaded again.
            if (attributeList == null || attributeList.size() == 0) {
                attributeList = new ArrayList();
                Table table = Table.getTable("ADSMAttributeDetails");
                SelectQuery selectQuery = new SelectQueryImpl(table);
                Column.getColumn("ADSMAttributeDetails", "TABLE_NAME");
                Criteria objCrit = getObjectClassCriteria(objectClass);

             // The LDAP names become a code 8 condition. When there is a class range, it comes
             // first in the combined condition.
             String[] viewAttributeArray = StrUtil.getStringArray(objectAttrib);
            if (objCrit != null) {
                objCrit = objCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), viewAttributeArray, 8));
            } else {
                objCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), viewAttributeArray, 8);
            }
               
             
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DATA_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));
				// SYNC_IN_MULTI_DC is selected and copied in addition to the columns the other
				// loaders read.
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "SYNC_IN_MULTI_DC"));
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
                selectQuery.setCriteria(objCrit);
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    attributeList = CommonUtil.getList(dataObject, new String[]{"ATTRIB_DISP_NAME", "TABLE_NAME", "ATTRIB_COLUMN_NAME", "DATA_HANDLER_TYPE","RELATIONAL_TYPE","ATTRIB_LDAP_NAME","ATTRIB_DATA_TYPE","ATTRIB_ID","SYNC_IN_MULTI_DC"}, "ADSMAttributeDetails");
                }
                if (key != null) {
                    // Uses the same key as getAttributes(String, Integer, String), so an entry
                    // written here may be returned there, and the reverse.
                    tableNameAttributesMap.put(key, attributeList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attributeList;
    }

    /**
     * JSON counterpart of getIndexFieldProps for one ID. It copies eight attribute columns, then
     * adds FIELD_ID and FIELD_NAME from the first mapping row and its field row.
     */
    public static JSONObject getIndexFieldAttributePropsJSON(String attribId) {
        JSONObject attributeProps = new JSONObject();
        try {
            Criteria crit = new Criteria(new Column("ADSMAttributeDetails", "ATTRIB_ID"),attribId,0);
            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",crit);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSMAttributeDetails");
                attributeProps.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                attributeProps.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                attributeProps.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                attributeProps.put("TABLE_NAME",(String)row.get("TABLE_NAME"));
                attributeProps.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                attributeProps.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                attributeProps.put("SHOW_SEARCH",(String)row.get("SHOW_SEARCH"));
                attributeProps.put("IS_SORT",(Object)row.get("IS_SORT"));
                Criteria fieldToAttrCrit = new Criteria(Column.getColumn("ESFieldToAttributes", "ATTRIB_ID"), attribId, 0);
                DataObject fieldToAttributeDO = CommonUtil.getCachedPersistence().get("ESFieldToAttributes", fieldToAttrCrit);
                if (!fieldToAttributeDO.isEmpty()) {
                    Row fieldToAttrsRow = fieldToAttributeDO.getFirstRow("ESFieldToAttributes");
                    Long fieldId = (Long) fieldToAttrsRow.get("FIELD_ID");
                    Criteria fieldCrit = new Criteria(Column.getColumn("ESFieldDetails", "FIELD_ID"), fieldId, 0);
                    DataObject fieldDO = CommonUtil.getCachedPersistence().get("ESFieldDetails", fieldCrit);
                    if (!fieldDO.isEmpty()) {
                        Row fieldRow = fieldDO.getFirstRow("ESFieldDetails");
                        attributeProps.put("FIELD_ID", (Long) fieldRow.get("FIELD_ID"));
                        attributeProps.put("FIELD_NAME", (String) fieldRow.get("FIELD_NAME"));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return attributeProps;
    }

    /**
     * Returns every ATTRIB_ID in ADSMTotalReports, across all reports and logins, mapped to TRUE
     * for quick membership tests.
     */
    public HashMap getTotalAttributesIds(){
        HashMap totalAttributesIds = new HashMap();
        try {
            SelectQuery query=new SelectQueryImpl(Table.getTable("ADSMTotalReports"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
            Iterator it = dataObj.getRows("ADSMTotalReports");
            while(it.hasNext()){
                Row row = (Row)it.next();
                totalAttributesIds.put((Integer)row.get("ATTRIB_ID"),Boolean.TRUE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalAttributesIds;
    }

    /***
     *  Method to get all the Custom Attribute Details for the given object class.
     */
    public static ArrayList getCustomAttribForReport(ObjectClass objClass){
        ArrayList attribDetails = new ArrayList();
        try {

            int gThan = objClass.getStartRange();
            // With a start of 1000, a custom start of 1500 and an end of 2000, the search covers
            // 1500 to 2000.
            if (objClass.getCustomAttribStartRange() != null) {
                gThan = objClass.getCustomAttribStartRange();
            }

            int lThan = objClass.getEndRange();
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), Integer.valueOf(gThan), 4);
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), Integer.valueOf(lThan), 6));
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            query.addJoin(new Join("ADSMAttributeDetails", "ADSMCustomIds", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","DATA_HANDLER_TYPE"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TRANSFORMER_CLASS"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            
            Iterator ite = dataObj.getRows("ADSMAttributeDetails");
            while (ite.hasNext()) {
                Hashtable customAttribDetails = new Hashtable();
                Row r = (Row)ite.next();
                customAttribDetails.put("ATTRIB_ID", r.get("ATTRIB_ID"));
                customAttribDetails.put("ATTRIB_COLUMN_NAME", r.get("ATTRIB_COLUMN_NAME"));
                customAttribDetails.put("ATTRIB_DISP_NAME", r.get("ATTRIB_DISP_NAME"));
                customAttribDetails.put("ATTRIB_LDAP_NAME", r.get("ATTRIB_LDAP_NAME"));
                customAttribDetails.put("DATA_HANDLER_TYPE", r.get("DATA_HANDLER_TYPE"));
                customAttribDetails.put("TRANSFORMER_CLASS", r.get("TRANSFORMER_CLASS"));
                customAttribDetails.put("TABLE_NAME", r.get("TABLE_NAME"));
                attribDetails.add(customAttribDetails);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return attribDetails;
    }

	/**
	 * When LAPS settings are off for the login, returns a new list without the two LAPS attribute
	 * IDs. Otherwise the same list object is returned.
	 */
	public ArrayList removeUnauthorizedColumnProps(Integer reportId, Long loginId, ArrayList<Properties> columnList) {
		ArrayList modList = columnList;
		if ((!HelpdeskUtil.isSettingsEnabledForHDT(loginId, "LAPS_SETTINGS"))) {
			modList = (ArrayList)columnList.stream()
					.filter(prop-> !prop.get("ATTRIB_ID").equals(ReportAttributesUtil.LAPS_PWD_ATTR_ID) && !prop.get("ATTRIB_ID").equals(ReportAttributesUtil.LAPS_EXPIRATION_ATTR_ID))
					.collect(Collectors.toList());
		}

		
		return modList;
	}

     // Method to return the AD Explorer view attributes, by category id, for the passed objectClass
    public Hashtable getADExplorerViewAttributes(String objectClass){
        Hashtable attribHash = new Hashtable();
        try{
           if(adExplorerObjectClassVsAttrib == null) {
               initializeAdExplorerAttribs();
           }
           if((objectClass != null && !objectClass.isEmpty())){
               attribHash = (Hashtable)adExplorerObjectClassVsAttrib.get(objectClass);
           }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attribHash;
    }

    // Populates the ADExplorer attributes of every object class once from the db
    private void initializeAdExplorerAttribs() {
        try {
            adExplorerObjectClassVsAttrib = new Hashtable();
            // One DataObject holds the categories, mappings, view data, attribute details and
            // field tables; the code below slices rows out of it by table.
            DataObject adExplorerAttribDO = ReportAttributeHandler.getADExplorerAttributesObject();
            if (!adExplorerAttribDO.isEmpty()) {
                // Each view-data row pairs an object class with a category. Categories of the same
                // class are merged into one inner table keyed by CATEGORY_ID.
                Iterator it = adExplorerAttribDO.getRows("ADMPADExplorerObjectsViewData");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    ArrayList attributePropsList = new ArrayList();
                    Integer categoryId = (Integer) row.get("CATEGORY_ID");
                    String objectClass = (String) row.get("OBJECT_CLASS");
                    // The mapping rows of this category supply the attribute IDs, whose details
                    // come from the same DataObject.
                    Iterator attribIterator = adExplorerAttribDO.getRows("ADSMAttributeMappings", new Criteria(Column.getColumn("ADSMAttributeMappings", "CATEGORY_ID"), categoryId, 0));
                    while (attribIterator.hasNext()) {
                        Row attribRow = (Row) attribIterator.next();
                        Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
                        Properties attributeProp = new Properties();
                        attributeProp.put("ATTRIB_ID", attribId);
                        Row attribDetailsRow = adExplorerAttribDO.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0));
                        attributeProp.put("ATTRIB_COLUMN_NAME", (String) attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
                        attributeProp.put("ATTRIB_DISP_NAME", (String) attribDetailsRow.get("ATTRIB_DISP_NAME"));
                        attributeProp.put("TABLE_NAME", (String) attribDetailsRow.get("TABLE_NAME"));
                        attributeProp.put("ATTRIB_LDAP_NAME", (String) attribDetailsRow.get("ATTRIB_LDAP_NAME"));
                        attributeProp.put("RELATIONAL_TYPE", (Integer) attribDetailsRow.get("RELATIONAL_TYPE"));
                        // SHOW_SEARCH is stored as a Boolean. TRANSFORMER_CLASS and HELP_TEXT
                        // default to "" because Properties rejects null values.
                        attributeProp.put("SHOW_SEARCH", Boolean.parseBoolean((String) attribDetailsRow.get("SHOW_SEARCH")));
                        attributeProp.put("IS_SORT", attribDetailsRow.get("IS_SORT"));
                        attributeProp.put("TRANSFORMER_CLASS", attribDetailsRow.get("TRANSFORMER_CLASS")!=null ? attribDetailsRow.get("TRANSFORMER_CLASS") : "");
                        attributeProp.put("DATA_HANDLER_TYPE", attribDetailsRow.get("DATA_HANDLER_TYPE"));
                        attributeProp.put("TRIM_SIZE", attribDetailsRow.get("TRIM_SIZE"));
                        attributeProp.put("HELP_TEXT", attribDetailsRow.get("HELP_TEXT")!=null ? attribDetailsRow.get("HELP_TEXT") : "");
                        // Search-field details are added only for these two object classes.
                        if (objectClass.equalsIgnoreCase("fileServerPermission") || objectClass.equalsIgnoreCase("securityacls")) {
                            Iterator fieldToAttrsIt = adExplorerAttribDO.getRows("ESFieldToAttributes", new Criteria(Column.getColumn("ESFieldToAttributes", "ATTRIB_ID"), attribId, 0));
                            if (fieldToAttrsIt.hasNext()) {
                                Row fieldToAttrsRow = (Row) fieldToAttrsIt.next();
                                Long fieldId = (Long) fieldToAttrsRow.get("FIELD_ID");
                                Iterator fieldIt = adExplorerAttribDO.getRows("ESFieldDetails", new Criteria(Column.getColumn("ESFieldDetails", "FIELD_ID"), fieldId, 0));
                                if (fieldIt.hasNext()) {
                                    Row fieldRow = (Row) fieldIt.next();
                                    attributeProp.put("FIELD_ID", fieldRow.get("FIELD_ID"));
                                    attributeProp.put("FIELD_NAME", fieldRow.get("FIELD_NAME"));
                                }
                            }
                        }
                        attributePropsList.add(attributeProp);
                    }
                    Hashtable attribHash = new Hashtable();
                    // A class seen earlier reuses its inner table, so its categories accumulate in
                    // one place.
                    if (adExplorerObjectClassVsAttrib.containsKey(objectClass)) {
                        attribHash = (Hashtable) adExplorerObjectClassVsAttrib.get(objectClass);
                    }
                    attribHash.put(categoryId, attributePropsList);
                    adExplorerObjectClassVsAttrib.put(objectClass, attribHash);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens the category lists of an AD Explorer map into LDAP names. Categories follow
     * Hashtable key enumeration, whose order is unspecified, while entries within a category keep
     * their list order.
     */
    public ArrayList<String> getLdapNameList (Hashtable attributeHash)
    {
        ArrayList<String> attributeList = new ArrayList<String>();

        Enumeration e = attributeHash.keys();
        while (e.hasMoreElements())
        {
            Integer key = (Integer)e.nextElement();
            ArrayList list = (ArrayList)attributeHash.get(key);
            for(int i = 0; i < list.size(); i++)
            {
                Properties prop = (Properties)list.get(i);
                String ldapName = prop.get("ATTRIB_LDAP_NAME").toString();
                attributeList.add(ldapName);
            }
        }
        return attributeList;
    }

    /**
     * One query starting from ADSMAttributeCategories with MODULE_NAME "ADExplorer", joined with
     * code 1 to mappings, view data, attribute details, field mappings and field details, and
     * sorted by mapping PRIORITY. Returns null if the query throws.
     */
    public static DataObject getADExplorerAttributesObject () {
        DataObject dataObj = null;
        try {
            Table baseTable = Table.getTable("ADSMAttributeCategories");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(baseTable,Table.getTable("ADSMAttributeMappings"),new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
            query.addJoin(new Join(baseTable,Table.getTable("ADMPADExplorerObjectsViewData"),new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSMAttributeMappings"),Table.getTable("ADSMAttributeDetails"),new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSMAttributeMappings"), Table.getTable("ESFieldToAttributes"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ESFieldToAttributes"), Table.getTable("ESFieldDetails"), new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeCategories", "MODULE_NAME"), "ADExplorer", 0);
            query.setCriteria(criteria);

            ArrayList list = new ArrayList();
            list.add(new SortColumn(Column.getColumn("ADSMAttributeMappings", "PRIORITY"), true));
            query.addSortColumns(list);
            dataObj = CommonUtil.getPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

	/**
	 * Removes five fixed IDs in place. Removing through the iterator keeps the iteration valid
	 * while entries are dropped.
	 */
	public static void skipFSMAttribLists(ArrayList attributeLists) {
		Iterator<Properties> iter = attributeLists.iterator();
		while(iter.hasNext()) {
			Properties attribProp = iter.next();
			Integer attribId = (Integer) attribProp.get("ATTRIB_ID");
			if(attribId.intValue() == 71003 || attribId.intValue() == 71005 || 
					attribId.intValue() == 75207 || attribId.intValue() == 75302 || attribId.intValue() == 75303) {
				iter.remove();
			}
		}
	}

	/**
	 * Removes the entries whose ATTRIB_ID is in skippedAttrList. contains uses equals, so that
	 * list must hold Integer values to match.
	 */
	public static void skipO365AttribLists(ArrayList skippedAttrList, ArrayList attributeLists) {
		Iterator<Properties> iter = attributeLists.iterator();
		while(iter.hasNext()) {
			Properties attribProp = iter.next();
			Integer attribId = (Integer) attribProp.get("ATTRIB_ID");
			if(skippedAttrList.contains(attribId)) {
				iter.remove();
			}
		}
	}

    /**
     * API to add the additional attributes needed for the passed view attribute to the attributeList
     * @param viewOf
     * @param attributeList
     */
    public static void addAdditionalAttributes(String viewOf,ArrayList attributeList) {
    	try {
    		ArrayList<Integer>attribIdList=new ArrayList<Integer>();
    		ArrayList<Integer>newAttribIdList=new ArrayList<Integer>();
    		for(int i=0;i<attributeList.size();i++) {
    			Properties attributeProperties=(Properties)attributeList.get(i);
    			attribIdList.add((Integer)attributeProperties.get("ATTRIB_ID"));
    		}
    		HashSet<Integer> attribIds=new HashSet<Integer>(attribIdList);
    		if(viewOf.equalsIgnoreCase("memberOf")){
    			// Same rule as getViewColumn: 2012 is added only when none of 2012, 1021, 3014 or
    			// 10011 is present.
    			if(!(attribIds.contains(2012) || attribIds.contains(1021) || attribIds.contains(3014) || attribIds.contains(10011))) {
    				attribIds.add(2012);
    			}
    			attribIds.addAll(Arrays.asList(new Integer[]{2069, 2070}));			
    		}else if(viewOf.equalsIgnoreCase("member")) {
    			attribIds.addAll(Arrays.asList(new Integer[]{2011, 2071, 2081, 2067, 2068}));
    		}
    		// Keeps only the IDs that were not in the list; their order follows the HashSet, not a
    		// fixed sequence.
    		newAttribIdList=(ArrayList<Integer>)attribIds
    				.stream()
    				.filter(attribute->!attribIdList.contains(attribute))
    				.collect(Collectors.toList());
    		attributeList.addAll(ReportAttributeHandler.getInstance().getAttributeProps(newAttribIdList));
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
}
