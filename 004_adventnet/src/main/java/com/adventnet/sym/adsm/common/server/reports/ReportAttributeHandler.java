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

public class ReportAttributeHandler 
{
	protected static Logger reportLogger= Logger.getLogger("ReportLogger");
	private static ReportAttributeHandler handler=null;
	private Hashtable reportTableNameMap = null;
	private Hashtable indexFieldAttributesMap = null;
	private Hashtable tableNameAttributesMap = null;
	private Hashtable reportIdVsViewAttributesMap = null; 
	private ArrayList domainList = null;	
	private ArrayList writerTables = null;
	private Object syncObj = null;
	private String[] filterIds = 
		{"11122","11123","11124","11131","11133","11134","11135","11141","11143","11144"};
	private Long randomNumber = 0l;

	private static Hashtable adExplorerObjectClassVsAttrib = null;
	private static Hashtable<String,Long> reportVsObjectId = new Hashtable<String,Long>();	
	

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
	 * Hands out increasing values starting at the construction time in milliseconds, so values
	 * stay unique within this instance. The method is synchronized so that two callers never get
	 * the same value.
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
		String dn  = distinguishedName.toLowerCase();
		StringBuilder sb = new StringBuilder();
		// The domain list is loaded lazily and read under syncObj, so concurrent callers never see
		// a half-built list.
		synchronized(syncObj)
		{
			if(domainList == null)
			{
				loadDomainList();
			}
			// No break is taken after a match, so if two entries share a domain name, both append
			// to the same builder.
			for(int i=0; i<domainList.size(); i++)
			{
				Properties domainProp = (Properties) domainList.get(i);
				if( ((String) domainProp.get("DOMAIN_NAME")).equalsIgnoreCase(domainName) )
				{	
					ArrayList ouList = (ArrayList) domainProp.get("ouList");
					String defaultNamingContext = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
					// A DN outside this domain's naming context gets an empty OU name instead of a
					// wrong substring.
					if(dn.indexOf(defaultNamingContext.toLowerCase()) < 0)
					{
						return "";
					}
					try
					{
						// A DN equal to the naming context is the domain root and has no container
						// path, so the result stays empty.
						if(!defaultNamingContext.equalsIgnoreCase(distinguishedName))
						{
							// Strips the naming context plus the separating comma, e.g.
							// "CN=Bob,OU=Sales,DC=corp,DC=com" minus "DC=corp,DC=com" gives
							// "CN=Bob,OU=Sales". This assumes the DN ends with the naming context;
							// the earlier indexOf check only proves it appears somewhere.
							String ouDNString = distinguishedName.substring(0, distinguishedName.length() - defaultNamingContext.length() - 1);
							LdapName name = new LdapName(ouDNString);
							List rdns = name.getRdns();
							// LdapName keeps RDNs from rightmost to leftmost, so index 0 is the
							// outermost OU and the last entry is the object itself, which the loop
							// skips. For "CN=Bob,OU=Sales,OU=East" the result is "East/Sales".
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
		StringBuilder location = new StringBuilder(domainDNSName);
		String ouname = getOUName(domainName, distinguishedName);
		// The domain DNS name alone is returned when the object has no OU path, e.g. "corp.com";
		// otherwise it becomes "corp.com/East/Sales".
		if(ouname != null && !ouname.equals(""))
		{
			location.append("/");
			location.append(ouname);
		}
		return location.toString();
	}
	
	/**
	 * Lazy singleton with double-checked locking. The handler field is not volatile.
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
		// An empty list is cached only when the query succeeds. If the report row lookup throws,
		// nothing is cached and the next call queries again.
		ArrayList reportTableList = (ArrayList)this.reportTableNameMap.get(key);
		if (reportTableList == null) {
			reportTableList = new ArrayList();
			try {	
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

	        	crit = crit.and(new Criteria(
		    			Column.getColumn("ADSMTotalReports", "LOGIN_ID"),
		    			loginId,0));
	        	
	        	if (objectClass != null) {
					// The attribute ids of an object class form a contiguous range, so only
					// attributes of that class are selected.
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
	        	    // This statement is created but never used or closed. Only the dataset and
	        	    // connection are released in the finally block.
	        	    stmt = connection.createStatement();
					dataSet = relationalAPI.executeQuery(query,connection);
					while(dataSet.next()) {
						String tableName = (String)dataSet.getValue(1);
						reportTableList.add(tableName);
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
	    		Row reportRow = ReportHandler.getReportDetailsRow(reportId); 
	    		String baseTableName = (String)reportRow.get("BASE_TABLE_NAME");
	    		// The base table is moved to the front so that later joins start from it. An index
	    		// of 0 is already in place, and -1 means the base table was not among the results.
	    		int baseTableIndex = reportTableList.indexOf(baseTableName);
	    		if (baseTableIndex > 0) {
		    		reportTableList.remove(baseTableIndex);
		    		reportTableList.add(0,baseTableName);
		    	}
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
		// This check is unsynchronized, so concurrent first calls may both fill the list.
		if(writerTables == null) {
			writerTables = new ArrayList();
        	SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTableFillTypeDetails"));   	
        	query.addSelectColumn(Column.getColumn("ADSMTableFillTypeDetails", "TABLE_NAME"));	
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
     
	public Criteria getObjectClassCriteria(String objectClass) {
		return getObjectClassCriteria(objectClass, null);
	}
	
	/**
	 * Bounds the ATTRIB_ID of the given table to the object class range, inclusive at both ends.
	 * Null is returned when objectClass is null or the lookup fails, so callers must handle a
	 * missing criteria.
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
	 * Same range as getObjectClassCriteria, but always applied to ADSMViewReports.ATTRIB_ID.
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
	
	public ArrayList getAttributes(String tableName) 
	{
		return getAttributes(tableName, (String)null);
	}

	/**
	 * Attribute properties are cached per table name, or per table name joined with objType when a
	 * type is given. The cache is filled on first use and never cleared here.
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
				String attributes[] = {"TABLE_NAME","ATTRIB_DISP_NAME","ATTRIB_COLUMN_NAME","DATA_HANDLER_TYPE","RELATIONAL_TYPE",
						"ATTRIB_LDAP_NAME","ATTRIB_DATA_TYPE", "ATTRIB_ID"};
				Table table=Table.getTable("ADSMAttributeDetails");
				SelectQuery selectQuery=new SelectQueryImpl(table);
				for(int i=0;i<attributes.length;i++)
				{
				    selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails",attributes[i]));	  
				}
				// All attribute rows are read once, and the table-specific criteria below filter
				// them in memory.
				DataObject dataObject= CommonUtil.getCachedPersistence().get(selectQuery);
				Column column=Column.getColumn("ADSMAttributeDetails","TABLE_NAME");
				Criteria criteria=new Criteria(column,tableName,0);
				if(tableName.equalsIgnoreCase("ADSMUserCustomDetails") || tableName.equalsIgnoreCase("ADSMGroupCustomDetails"))
				{
					// The object ids for the custom user and group reports are loaded once into a
					// static map. The ids are looked up again only while either one is missing.
					if(reportVsObjectId.get("userReport") == null || reportVsObjectId.get("groupReport") == null )
					{
						// Operator 8 is used for the IN lists below, matching any of the given
						// values.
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
				    // Custom detail tables show only the LDAP attributes configured for syncing
				    // for that report object. An empty sync list passes an empty IN array.
				    criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"),syncCustAttrs.toArray(new String[syncCustAttrs.size()]),8));
				}
				if(tableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
				{
					// For general detail tables, a fixed attribute id subset is chosen per object
					// type. An objType other than the ones handled adds no id filter, so every
					// attribute of the table is listed.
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
					// Each attribute becomes a Properties keyed by its column name. Properties
					// rejects null values, so a null column makes put throw, and the attribute
					// list stays uncached.
					Properties p = new Properties();
					for(int i=0;i<attributes.length;i++){
						p.put(attributes[i],r.get(attributes[i]));
					}
					attributeList.add(p);
				}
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

	public ArrayList getAttributes(String tableName, Integer reportId) 
	{
		return getAttributes(tableName,reportId,null);
	}

}
