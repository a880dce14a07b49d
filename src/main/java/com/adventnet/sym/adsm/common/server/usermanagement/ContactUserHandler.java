/*
 * Reads contact records from ADSMContactGeneralDetails and the report tables joined to it, to
 * serve contact lists, counts, notification properties and GUID lookups. A single shared instance
 * is created through getInstance and rebuilt by updateHandler. Its constructor loads the contact
 * attribute details from the attribute table into the inherited attributeDetailsMap. The static
 * list and count methods build a Criteria from the domain, the IS_DELETED column, optional search
 * text and organizational-unit filters. They then run a SelectQuery through the persistence layer
 * or through RelationalAPI, where the DataSet and connection are closed in a finally block. Most
 * methods print exceptions and return an empty, null or partial result instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/**
 * This is the Contact Handler.
 * Contains methods to fetch contact attribute details, contact lists and contact counts
 */

public class ContactUserHandler extends AddUserHandler 
{
/**
 * Shared instance. It is null until the first getInstance call, and updateHandler replaces it with
 * a freshly constructed one.
 */
private static ContactUserHandler handler = null;

    public static ContactUserHandler getInstance()
    {
        // The first call builds the instance under the class lock. Later calls return the stored
        // object without locking.
        if(handler == null)
        {
            synchronized(ContactUserHandler.class)
            {
                handler = new ContactUserHandler();
            }
        }
        return handler;
    }
    
    /**
     * Private, so instances come only from getInstance and updateHandler. Each construction
     * queries the database once to fill the inherited attributeDetailsMap.
     */
    private ContactUserHandler()
    {
        attributeDetailsMap = getAttributeDetailsFromDB();
    }

    @Override
    /**
     * This method returns the attribute details of a contact from DB
     * @return ArrayList of Contact Attribute Details 
     */
    public ArrayList<Hashtable> getAttributeDetailsFromDB()
    { 
        // Each entry holds only those UserMgmtUtil.attributeProp values that are non-null in the
        // row, so callers must treat a missing key as null. Rows arrive sorted by ATTRIB_ID
        // ascending. If a failure happens during iteration, the entries built so far are returned.
        ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
        try
        {
            // Bounds ATTRIB_ID with two comparisons against 10000 and 11000 and adds a condition
            // on AU_TABLE_NAME against null. All three are joined with AND, using the comparator
            // codes of the query library.
            Criteria cri1 = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), 10000, 4);
            cri1 = cri1.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), 11000, 7));
            cri1 = cri1.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"), null, 1)); 
            SelectQuery query = new SelectQueryImpl(Table.getTable(ATTRIB_TABLE));
            query.setCriteria(cri1);
            // Selects every column, so any property name listed in attributeProp can be read from
            // the row.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn(ATTRIB_TABLE, "ATTRIB_ID", true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows(ATTRIB_TABLE);
            while(iterator.hasNext())
            {
                Hashtable attributesdetailsTable = new Hashtable();
                Row row = (Row)iterator.next();
                for(String prop: UserMgmtUtil.attributeProp)
                {
                    Object object = row.get(prop);
                    // Null values are skipped because Hashtable.put throws NullPointerException on
                    // a null value.
                    if(object != null)
                    {
                        attributesdetailsTable.put(prop, object);
                    }
                }
                arrayList.add(attributesdetailsTable);
            }                        
        }
        catch(Exception ex)
        {            
        	ex.printStackTrace();
        }
        return arrayList;
    }
    
    
    /**
     * Returns one HashMap per contact, built from getContactListDO with child OUs included. A
     * non-empty ouAndExcludeMap takes precedence over ouList there. A startIndex of -1 turns off
     * paging.
     */
    public static ArrayList getContactList(String domainName, String searchPattern, int startIndex, int  numOfObjects, ArrayList ouList, HashMap ouAndExcludeMap)
    {
    	ArrayList<HashMap> contactList = new ArrayList<HashMap>();
    
		// EMAIL_ADDRESS is selected by getContactListDO but is not copied into these maps.
		String[] resultColumns = {"UNIQUE_ID","DISPLAY_NAME","FULL_NAME","OU_NAME","OBJECT_GUID","DISTINGUISHED_NAME"};
		try{
		  String tableName = "ADSMContactGeneralDetails";
		  DataObject dataObj = getContactListDO(domainName, searchPattern, startIndex, numOfObjects, ouList, false, ouAndExcludeMap);
		  // If the query failed, getContactListDO returns null and this isEmpty call throws. The
		  // catch below then leaves the list empty.
		  if (!dataObj.isEmpty()){
		  contactList = CommonUtil.getList(dataObj,resultColumns,tableName);
		  }
		}
		catch(Exception e){
		 e.printStackTrace();	
		}
		return contactList;
    }
	
	/**
	 * This method is used to fetch the contacts list from SQL Query.
	 * 
	 * @param domainName
	 * @param searchPattern
	 * @param startIndex
	 * @param numOfObjects
	 * @return DataObject - Contacts 
	 **/
	public static DataObject getContactListDO(String domainName, String searchPattern, int startIndex, int  numOfObjects, ArrayList ouList)
	{
	    // Convenience overload: child OUs are included and no exclusion map is used.
	    return getContactListDO(domainName, searchPattern, startIndex, numOfObjects, ouList, false, null);
	}
	
    /**
     * Builds criteria in this order: domain equality, the IS_DELETED condition, the optional
     * search, then one OU criterion. Rows are sorted by FULL_NAME ascending. isExcludeChildOu is
     * unboxed, so it must be non-null whenever a non-empty ouList is used without an exclusion
     * map. Returns null if anything throws.
     */
    public static DataObject getContactListDO(String domainName, String searchPattern, int startIndex, int  numOfObjects, ArrayList ouList, Boolean isExcludeChildOu, HashMap ouAndExcludeMap)
	{
        String[] searchColumns = {"DISPLAY_NAME", "FULL_NAME"};
        String[] resultColumns = {"UNIQUE_ID","DISPLAY_NAME","FULL_NAME","OU_NAME","OBJECT_GUID","DISTINGUISHED_NAME","EMAIL_ADDRESS"};
		String sortColumn = "FULL_NAME";
        DataObject dataObj = null;
		try 
		{	
		  String tableName = "ADSMContactGeneralDetails";
		  Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
		  criteria = criteria.and(new Criteria(Column.getColumn(tableName,"IS_DELETED"), 1, 0));
		  // Example: the pattern "smi" is tested against DISPLAY_NAME and against FULL_NAME, and
		  // the two tests are ORed. A match in either column keeps the row, and the result is then
		  // ANDed with the domain clause.
		  if(searchPattern != null && !searchPattern.isEmpty())
		  {
		      Criteria searchCrit = null;
		      for(int i=0;i<searchColumns.length;i++)
		      {
		    	  if(i == 0){
		    	      searchCrit = new Criteria(Column.getColumn(tableName,searchColumns[i]),searchPattern, 2, false);
		    	  }
		    	  else{
		    	      searchCrit =searchCrit.or(new Criteria(Column.getColumn(tableName,searchColumns[i]),searchPattern, 2, false));
		    	  }
		      }
		     criteria = criteria.and(searchCrit);
		  }
		  Criteria ouCrit = null;
		  // The exclusion map wins over ouList. With ouList, isExcludeChildOu chooses exact OU
		  // matching (getOUCriteriaWithEquals) over suffix matching (getOUCriteriaWithEndsWITH).
		  if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty())
		  {
                ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMContactGeneralDetails", ouAndExcludeMap);
		  }
		  else if(ouList != null && !ouList.isEmpty())
		  {
              if(isExcludeChildOu)
              {
                  ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMContactGeneralDetails",ouList);
              }
              else
              {
                  ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMContactGeneralDetails",ouList);
              }
		  }
		  if(criteria == null)
		  {
			  criteria = ouCrit;
		  }
		  else
		  {
			  if(ouCrit != null)
			  {
		        criteria = criteria.and(ouCrit);
			  }
		  }
		  SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		  if(criteria != null)
		  {
			  query.setCriteria(criteria);
		  }
		  query.addSortColumn(new SortColumn(tableName,sortColumn,true));
		  // A startIndex of -1 returns every matching row. Any other value limits the result to a
		  // Range of numOfObjects rows starting at startIndex.
		  if(startIndex != -1)
		  {
	          query.setRange(new Range(startIndex,numOfObjects));
		  }
		  for(int i =0; i< resultColumns.length;i++)
		  {
			  // Only these seven columns are selected, so callers may read no other column from
			  // the returned DataObject.
			  query.addSelectColumn(Column.getColumn(tableName,resultColumns[i]));
		  }
		  // Any exception leaves dataObj null, so callers must check for null.
		  dataObj = CommonUtil.getPersistence().get(query);
		}
		catch(Exception e)
		{
		   e.printStackTrace();
		}
		return dataObj;
	}
    
	
	
	/**
	 * This method is used to get the count of contacts present in AdventNet ADSM DB.
	 * 
	 * @param domainName
	 * @param searchPattern
	 * @param ouList
	 * @param isExcludeChildOu
	 * @return Integer - Number of Contacts
	 */
	public static Integer getContactCount(String domainName, String searchPattern, ArrayList ouList,Boolean isExcludeChildOu, HashMap ouAndExcludeMap)
    {
        // Starts at 0, so a failed query or a null count returns 0 rather than null.
        Integer count = 0;
        String[] searchColumns = {"DISPLAY_NAME", "FULL_NAME"};
        try 
        {   
          String tableName = "ADSMContactGeneralDetails";
          // The domain, IS_DELETED and search parts match getContactListDO, so counts line up with
          // the pages that method returns for the same arguments.
          Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
          criteria = criteria.and(new Criteria(Column.getColumn(tableName,"IS_DELETED"), 1, 0));
          if(searchPattern != null && !searchPattern.isEmpty())
          {
              Criteria searchCrit = null;
              for(int i=0;i<searchColumns.length;i++)
              {
                  if(i == 0){
                      searchCrit = new Criteria(Column.getColumn(tableName,searchColumns[i]),searchPattern, 2, false);
                  }
                  else{
                      searchCrit =searchCrit.or(new Criteria(Column.getColumn(tableName,searchColumns[i]),searchPattern, 2, false));
                  }
              }
             criteria = criteria.and(searchCrit);
          }
          Criteria ouCrit = null;
          if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty())
          {
              ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMContactGeneralDetails", ouAndExcludeMap);
          }
          if(ouList != null && !ouList.isEmpty())
          {
              // isExcludeChildOu is unboxed here and must be non-null when ouList has entries.
              if(isExcludeChildOu)
              {
                  ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMContactGeneralDetails",ouList);
              }
              else
              {
                  ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMContactGeneralDetails",ouList);
              }
          }
          if(criteria == null)
          {
              criteria = ouCrit;
          }
          else
          {
              if(ouCrit != null)
              {
                  criteria = criteria.and(ouCrit);
              }
          }
          SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
          if(criteria != null)
          {
              query.setCriteria(criteria);
          }
          // Counts all rows that match the criteria with COUNT(*). DBUtil.getCount supplies the
          // value.
          Column countColumn = Column.getColumn(null, "*");
          query.addSelectColumn(countColumn.count());         
          Integer tempCount = DBUtil.getCount(query);
          if(tempCount != null)
          {
        	  count = tempCount;
          }
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
        return count;
    }
    
    public static ArrayList getSUMContactList(ArrayList selectedDomainList, String searchPattern, int startIndex, int  numOfObjects, ArrayList ouList, String sortColumn, String sortOrder,Boolean isWorkFlow,long loginId, HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly)
    {
        // Overload that passes a null resource bundle.
        return getSUMContactList(selectedDomainList, searchPattern, startIndex, numOfObjects, ouList, sortColumn, sortOrder, isWorkFlow, loginId, ouAndExcludeMap, isUnAuthButReadOnly, null);
    }
    public static ArrayList getSUMContactList(ArrayList selectedDomainList, String searchPattern, int startIndex, int  numOfObjects, ArrayList ouList, String sortColumn, String sortOrder,Boolean isWorkFlow,long loginId, HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly, AdventNetResourceBundle rb)
    {
        // Overload with skipDomainCriteria false, so domain and OU filters apply.
        return getSUMContactList(selectedDomainList, searchPattern, startIndex, numOfObjects, ouList, sortColumn, sortOrder, isWorkFlow, loginId, ouAndExcludeMap, isUnAuthButReadOnly, rb, false);
    }
    /**
     * Builds a report-driven contact list. The base table and columns come from report 3011 and
     * this login's view columns. Each extra table is joined on UNIQUE_ID, and one domain-plus-OU
     * clause per selected domain is ORed. ouList is indexed in parallel with selectedDomainList,
     * so ouList.get(k) must hold the OU list of domain k. Each result row becomes a Properties.
     */
    public static ArrayList getSUMContactList(ArrayList selectedDomainList, String searchPattern, int startIndex, int  numOfObjects, ArrayList ouList, String sortColumn, String sortOrder,Boolean isWorkFlow,long loginId, HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly, AdventNetResourceBundle rb, Boolean skipDomainCriteria)
    {
    	ArrayList userList = new ArrayList();
    	String baseTableName = null;
    	String sortTable = null;
    	Connection connection = null;
        DataSet dataSet = null;
    	try
    	{
    		ArrayList tableNames = new ArrayList();
    		ArrayList selectColumnList = new ArrayList();
    		ArrayList objectList = new ArrayList();
    		objectList.add(1);
    		// The base table comes from the report row. If it is null, the first view column's
    		// table is used instead.
    		Row reportRow = ReportHandler.getReportDetailsRow(Integer.parseInt("3011"));
    		baseTableName = (String)reportRow.get("BASE_TABLE_NAME");

    		ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.parseInt("3011"), loginId);

			Criteria searchCrit = null;
			Criteria finalCriteria = null;
    		// For each view column: add it to the select list, resolve the requested sort column,
    		// and record each distinct table other than the base table so it can be joined.
    		for(int i =0; i< attributeList.size(); i++)
    		{
    			Properties attributeProperties = (Properties) attributeList.get(i);
    			String table = attributeProperties.getProperty("TABLE_NAME");
    	    	Column column = Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
    	    	selectColumnList.add(column);
    	    	if (baseTableName == null)
        		{
        			baseTableName = table;
        		}
    	    	
    	    	// The requested sortColumn is matched case-insensitively and then replaced by the
    	    	// stored spelling, with sortTable set to that column's table.
    	    	if (sortColumn != null && sortColumn.equalsIgnoreCase(attributeProperties.getProperty("ATTRIB_COLUMN_NAME")))
    	    	{	
    	    		sortTable = table;
    	    		sortColumn = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
    	    	}
    	    	// Only the first iteration can get here with a null sortColumn. Example: a null
    	    	// sortColumn with view columns FULL_NAME then EMAIL_ADDRESS gives a sort on
    	    	// FULL_NAME.
    	    	if(sortColumn == null)
    	    	{
    	    		sortTable = table;
    	    		sortColumn = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
    	    	}
    	    	if (!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName))
    	    	{
    	    		tableNames.add(table);
    	    	}
    		}
    		// UNIQUE_ID exists in every joined table as the join key, so the sort is pinned to the
    		// base table.
    		if (sortColumn.equalsIgnoreCase("UNIQUE_ID"))
    		{
    			sortTable = baseTableName;	
    		}
    		//skipDomainCriteria skips the per-domain and OU criteria
    		if (!skipDomainCriteria) {
    		// Each domain adds DOMAIN_NAME = domain ANDed with its OU criterion, and the domain
    		// clauses are ORed. Example: domains A and B give (A and OU_A) or (B and OU_B).
    		for(int k = 0; k < selectedDomainList.size(); k++)
			{
    			String domainName = (String)selectedDomainList.get(k);
    			Criteria criteria = new Criteria(Column.getColumn("ADSMContactGeneralDetails", "DOMAIN_NAME"), domainName, 0);
				Criteria ouCrit = null;
				if(ouList != null && !ouList.isEmpty())
				{
					// Workflow requests use the exclude-child setting of each domain from
					// WFRequesterUtil. Otherwise a non-empty exclusion map is used. Otherwise
					// suffix matching on the domain's OU list applies, unless isUnAuthButReadOnly
					// is set, in which case no OU filter is added.
					if(isWorkFlow)
					{
						Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
						if(isExcludeChildOu)
						{
							ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMContactGeneralDetails", (ArrayList)ouList.get(k));
						}
						else
						{
							ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMContactGeneralDetails", (ArrayList)ouList.get(k));
						}
					}
					else if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty())
					{
						ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMContactGeneralDetails", ouAndExcludeMap, null, false);
					}
					else if(!isUnAuthButReadOnly){
						ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMContactGeneralDetails", (ArrayList)ouList.get(k));
					}
					 if(ouCrit != null)
				     {
				        criteria = criteria.and(ouCrit);
				     }
				}
				 if(finalCriteria != null)
			     {
					 finalCriteria = finalCriteria.or(criteria);
			     }
			     else
			     {
			    	 finalCriteria = criteria;
			     }
			}
    		}
			// The IS_DELETED condition is ANDed last. With skipDomainCriteria, or an empty domain
			// list, it is the only filter apart from the search.
			if(finalCriteria != null)
		    {
				finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("ADSMContactGeneralDetails", "IS_DELETED"), 1, 0));
		    }
        	else
        	{
        		finalCriteria = new Criteria(Column.getColumn("ADSMContactGeneralDetails", "IS_DELETED"), 1, 0);
        	}
			if(searchPattern != null && !searchPattern.isEmpty())
    		{
    			// The search criterion is produced by SingleObjectModificationUtil from the
    			// current criteria, the pattern, report 3011 and the login.
    			finalCriteria = SingleObjectModificationUtil.getSearchCriteria(finalCriteria, searchPattern, Integer.parseInt("3011"), loginId);    			    			    	    			
    		}
    		Table baseTable = Table.getTable(baseTableName);
    		SelectQuery query = new SelectQueryImpl(baseTable);
    		query.setCriteria(finalCriteria);
    		for(int i=0; i<tableNames.size();i++)
    		{
    			String table = (String)tableNames.get(i);
    			// Each non-base table is joined to the base table on UNIQUE_ID with the join type
    			// code 1.
    			Join join = new Join(baseTable, Table.getTable(table), new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_ID"}, 1);
    			query.addJoin(join);
    		}
    		
    		//To append OBJECT_GUID in Select Column
    		Column keyColumn = Column.getColumn(baseTableName, "OBJECT_GUID");
			// OBJECT_GUID and DOMAIN_NAME of the base table are appended only when the view lacks
			// them. Their positions in selectColumnList, plus one, are the DataSet indexes read
			// below.
			if(!selectColumnList.contains(keyColumn))
			{
				selectColumnList.add(keyColumn);
			}
			//To append DOMAIN_NAME in Select Column
    		Column DomainNameColumn = Column.getColumn(baseTableName, "DOMAIN_NAME");
			if(!selectColumnList.contains(DomainNameColumn))
			{
				selectColumnList.add(DomainNameColumn);
			}
	    	query.addSelectColumns(selectColumnList);
	    	
	    	boolean ascending = true;
	    	// Only the exact string "descending" reverses the order. Any other value, including
	    	// null, sorts ascending.
	    	if(sortOrder != null && sortOrder.equals("descending"))
	    		ascending = false;
	    	
	    	if(sortColumn != null)
	    		query.addSortColumn(new SortColumn(sortTable, sortColumn, ascending));
	    	
	    	if(startIndex != -1)
	  	      query.setRange(new Range(startIndex,numOfObjects));

	    	
	    	// The connection and DataSet are kept in locals so the finally block can close both,
	    	// even when the query throws.
	    	RelationalAPI relationalAPI = RelationalAPI.getInstance();
	        connection = relationalAPI.getConnection();
	        dataSet = relationalAPI.executeQuery(query, connection);
	    	
    		userList = new ArrayList();
    		while (dataSet.next())
    		{
    		   Properties resultTable = new Properties();
               // fillResult fills the report columns of the row into resultTable. GUID and domain
               // are then added under fixed keys.
               SingleObjectModificationUtil.fillResult(dataSet, resultTable, attributeList, rb, loginId);
   						
				Object guid = dataSet.getValue(selectColumnList.indexOf(keyColumn)+1);
				if(guid != null)
					resultTable.put("OBJECT_GUID", guid);
					// Despite the indentation, this read runs for every row, not only when guid is
					// non-null.
					Object domainName = dataSet.getValue(selectColumnList.indexOf(DomainNameColumn)+1);
					if(domainName != null)
					resultTable.put("DOMAIN_NAME", domainName);
				
				userList.add(resultTable);
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
        finally
        {
        	DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    	return userList;
    }
	
	
	public static Integer getSUMContactCount(ArrayList selectedDomainList, String searchPattern, ArrayList ouList,Boolean isWorkFlow, long loginId, HashMap ouAndExcludeMap)
    {
		// Overload with isUnAuthButReadOnly false, so OU suffix filtering applies when no other OU
		// rule does.
		return getSUMContactCount(selectedDomainList, searchPattern, ouList, isWorkFlow, loginId, ouAndExcludeMap, false);
    }
	public static Integer getSUMContactCount(ArrayList selectedDomainList, String searchPattern, ArrayList ouList,Boolean isWorkFlow, long loginId, HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly)
    {
		// Overload with skipDomainCriteria false.
		return getSUMContactCount(selectedDomainList, searchPattern, ouList, isWorkFlow, loginId, ouAndExcludeMap, isUnAuthButReadOnly, false);
	}
	/**
	 * Counts the rows matched by the same report-driven filter as getSUMContactList, without
	 * selecting view columns or sorting. The raw count is then passed through
	 * LicenseMgr.getLicenseRestrictionCount, and the method returns that method's result.
	 */
	public static Integer getSUMContactCount(ArrayList selectedDomainList, String searchPattern, ArrayList ouList,Boolean isWorkFlow, long loginId, HashMap ouAndExcludeMap, boolean isUnAuthButReadOnly, Boolean skipDomainCriteria)
	    {		
		ArrayList userList = new ArrayList();
    	String baseTableName = null;
    	Connection connection = null;
        DataSet dataSet = null;
        int totalUsersCount = 0;
    	try
    	{
    		ArrayList tableNames = new ArrayList();
    		ArrayList objectList = new ArrayList();
    		objectList.add(1);
    		ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.parseInt("3011"), loginId);
			
			Criteria finalCriteria = null;
    		for(int i =0; i< attributeList.size(); i++)
    		{
    			Properties attributeProperties = (Properties) attributeList.get(i);
    			String table = attributeProperties.getProperty("TABLE_NAME");
    	    	
    	    	if (baseTableName == null)
        		{
        			baseTableName = table;
        		}
    	    	
    	    	
    	    	if (!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName))
    	    	{
    	    		tableNames.add(table);
    	    	}
    		}
			// With no view columns, the base table falls back to ADSMContactGeneralDetails.
			if(attributeList.size() == 0 && baseTableName == null)
			{
				baseTableName = "ADSMContactGeneralDetails";
			}
			// When only ADSMContactCustomDetails is in use, ADSMContactGeneralDetails is joined so
			// that the DOMAIN_NAME and IS_DELETED conditions, which name that table, can resolve.
			if(tableNames.size() == 0 && baseTableName != null)
			{
				if(baseTableName.equalsIgnoreCase("ADSMContactCustomDetails")){
					tableNames.add("ADSMContactGeneralDetails");
				}
			}
//skipDomainCriteria skips the per-domain and OU criteria
    		if (!skipDomainCriteria) {
    		for(int k = 0; k < selectedDomainList.size(); k++)
			{
    			String domainName = (String)selectedDomainList.get(k);
    			Criteria criteria = new Criteria(Column.getColumn("ADSMContactGeneralDetails", "DOMAIN_NAME"), domainName, 0);
				if(ouList != null && !ouList.isEmpty())
				{
					Criteria ouCrit = null;
					if(isWorkFlow)
					{
						Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
						if(isExcludeChildOu)
						{
							ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMContactGeneralDetails", (ArrayList)ouList.get(k));
						}
						else
						{
							ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMContactGeneralDetails", (ArrayList)ouList.get(k));
						}
					}
					else if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty())
					{
						ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMContactGeneralDetails", ouAndExcludeMap);
					}
					else if(!isUnAuthButReadOnly){
						ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMContactGeneralDetails", (ArrayList)ouList.get(k));
					}
					if(ouCrit != null)
					{
						criteria = criteria.and(ouCrit);
					}
				}
				if(finalCriteria != null)
			    {
					finalCriteria = finalCriteria.or(criteria);
			    }
			    else
			    {
			    	finalCriteria = criteria;
			    }
			}
    	}
			if(finalCriteria != null)
		    {
				finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("ADSMContactGeneralDetails", "IS_DELETED"), 1, 0));
		    }
        	else
        	{
        		finalCriteria = new Criteria(Column.getColumn("ADSMContactGeneralDetails", "IS_DELETED"), 1, 0);
        	}
			if(searchPattern != null && !searchPattern.isEmpty())
    		{
    			finalCriteria = SingleObjectModificationUtil.getSearchCriteria(finalCriteria, searchPattern, Integer.parseInt("3011"), loginId);    			    			    	    			
    		}
    		Table baseTable = Table.getTable(baseTableName);
    		SelectQuery query = new SelectQueryImpl(baseTable);
    		query.setCriteria(finalCriteria);
    		for(int i=0; i<tableNames.size();i++)
    		{
    			String table = (String)tableNames.get(i);
    			Join join = new Join(baseTable, Table.getTable(table), new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_ID"}, 1);
    			query.addJoin(join);
    		}
    		
			// Counts the UNIQUE_ID values of the base table. The aggregate comes back as a single
			// row.
			Column countColumn = Column.getColumn(baseTableName, "UNIQUE_ID").count();
			query.addSelectColumn(countColumn);
			
	    	RelationalAPI relationalAPI = RelationalAPI.getInstance();
	        connection = relationalAPI.getConnection();
	        dataSet = relationalAPI.executeQuery(query, connection);
	    	
    		userList = new ArrayList();
    		while (dataSet.next())
    		{
    			// The count is read from the first column and cast to Integer.
    			totalUsersCount = (Integer) dataSet.getValue(1);
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
        finally
        {
        	DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // Also runs after a failure, so a failed query reaches the license check as a count of 0.
        LicenseMgr.getInstance();
		int licenseCount = LicenseMgr.getLicenseRestrictionCount(totalUsersCount);
		totalUsersCount = licenseCount;
    	return totalUsersCount;
    }
    
    /**
     * Built-in contact attributes lie in the range from startRange (inclusive) to
     * customAttribStartRange (exclusive) of the contact object class. Any id outside that range
     * counts as custom. Example: with 100 and 200, id 150 gives false, while 200 and 50 give true.
     * A null attribId throws on unboxing.
     */
    @Override
    public boolean isCustomAttribute(Integer attribId)
	{
		ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass("contact");
		if(attribId>= objClass.getStartRange() && attribId < objClass.getCustomAttribStartRange()){
			return false;
		}
		return true;
	}

    
    /**
     * Returns true only for a custom attribute whose first ADSMCustomFields row, found by LDAP
     * name, has DATA_TYPE MULTIVALUE. In addition, MGMT_ACTIONS must contain contactCreation when
     * operation is "creation", or contactModification when it is "modification". Every other case,
     * and any exception, gives false.
     */
    @Override
    public boolean isCustomMultiValueAttribute(Integer attribId, String ldapName, String operation)
    {
    	if(isCustomAttribute(attribId))
    	{
    		try{
    			Criteria fieldCrit = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), ldapName, 0);
    			DataObject customObj = CommonUtil.getPersistence().get("ADSMCustomFields",fieldCrit);
    			if(customObj.isEmpty())
    				return false;
    			Row rowTemp = customObj.getFirstRow("ADSMCustomFields");
    			String data_type = (String)rowTemp.get("DATA_TYPE");
    			String mgmt_actions = (String)rowTemp.get("MGMT_ACTIONS");
    			if(!data_type.equalsIgnoreCase("MULTIVALUE"))
					return false;
    			if(operation.equalsIgnoreCase("creation") && mgmt_actions.contains("contactCreation"))
					return true;
    			if(operation.equalsIgnoreCase("modification") && mgmt_actions.contains("contactModification"))
					return true;

    		}
    		catch(Exception e){
    			e.printStackTrace();
    			return false;
    		}
    	}
		return false;
	}
    
	/**
	 * Replaces the shared instance, so attribute details are reloaded from the database. Code
	 * still holding the previous instance keeps its old data.
	 */
	@Override
	public void updateHandler() 
	{
		synchronized (ContactUserHandler.class)
		{
			handler = new ContactUserHandler();
		}
	}
	
	/**
	 * Get the UserProperties and append password
	 * @param it  - object GUIDs of the contacts
	 * @param password - Password
	 * @param isExecution - not used
	 * @param wfNotificationTypeId - notification type deciding whether mail or mobile is filled
	 * @return userprops - HashMap
	 */
	public static HashMap getContactDetails(Iterator it, String password, boolean isExecution, Integer wfNotificationTypeId)
	{
		
		HashMap userProperties = new HashMap();
		JSONObject domainVsAttributeList = new JSONObject();
		JSONObject domainNameVsObjectGuids = new JSONObject();
		JSONObject objectGuidVsAttributeValues = new JSONObject();
			
			try
			{ 
				// Drains the iterator into an array so that one query can match OBJECT_GUID
				// against all the given GUIDs.
				ArrayList<String> list = new ArrayList<String>();
				while (it.hasNext())
				{
					list.add((String) it.next());
				}
				String[] objectGuid = list.toArray(new String[list.size()]);
				Criteria crit = new Criteria(Column.getColumn("ADSMContactGeneralDetails","OBJECT_GUID"),objectGuid,8);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMContactGeneralDetails", crit);
				Iterator iterator = dataObj.getRows("ADSMContactGeneralDetails");
				ArrayList guids = new ArrayList();
				// The first pass groups GUIDs by domain and loads each domain's mail-or-mobile
				// attribute list once. With a null wfNotificationTypeId this pass is skipped, and
				// empty maps are passed on.
				while (iterator.hasNext() && wfNotificationTypeId!= null)
				{
					Row r = (Row) iterator.next();
					String objectGuidStr = (String)r.get("OBJECT_GUID");
					String domainName = (String) r.get("DOMAIN_NAME");
					if(!domainVsAttributeList.has(domainName))
					{
						domainVsAttributeList.putOpt(domainName, NotificationTemplateHandler.getMailOrMobileAttributeList(domainName, wfNotificationTypeId));
					}
					// Appends to the list already stored for the domain, or starts a new one.
					// putOpt then stores it under the domain name.
					if(domainNameVsObjectGuids.has(domainName))
					{
						guids = (ArrayList) domainNameVsObjectGuids.get(domainName);		
						guids.add(objectGuidStr);
					}
					else
					{
						guids = new ArrayList();
						guids.add(objectGuidStr);
					}
					domainNameVsObjectGuids.putOpt(domainName, guids);			
				}
				// Resolves the selected attribute value for each GUID as the admin login.
				objectGuidVsAttributeValues = NotificationTemplateHandler.getMailMobileAttributeValuesObj(CommonUtil.ADMIN_LOGIN_ID, domainVsAttributeList, domainNameVsObjectGuids, "Contact", wfNotificationTypeId);
				// The second pass over the same rows builds one property map per GUID. A GUID seen
				// twice reuses its map, and the last row's values win.
				iterator = dataObj.getRows("ADSMContactGeneralDetails");
				while (iterator.hasNext())
				{
					String contactName = "";
					String mail = "";
					String mobile = "";
					String manager = "";
					Row r = (Row) iterator.next();
					String objectGuidStr = (String)r.get("OBJECT_GUID");
					HashMap prop = null;
					if (!userProperties.containsKey(objectGuidStr)) 
					{
						userProperties.put(objectGuidStr, new HashMap());
					}
					prop = (HashMap) userProperties.get(objectGuidStr);
							
					if (r.get("FULL_NAME") != null)  
					{
								contactName = (String) r.get("FULL_NAME");
					}
					if (r.get("MANAGER") != null)  
					{
						manager = (String) r.get("MANAGER");
					}
							
					// The resolved value goes into mail for the mail type and into mobile for the
					// SMS type. In every other case both stay empty strings.
					if (objectGuidVsAttributeValues.has(objectGuidStr) && (objectGuidVsAttributeValues.get(objectGuidStr) != null) && wfNotificationTypeId == NotificationConstants.MAIL_TYPE_ID) 
					{
						mail = (String) objectGuidVsAttributeValues.get(objectGuidStr);
					}
						
					if (objectGuidVsAttributeValues.has(objectGuidStr) && (objectGuidVsAttributeValues.get(objectGuidStr) != null) && wfNotificationTypeId == NotificationConstants.SMS_TYPE_ID) 
					{
						mobile = (String) objectGuidVsAttributeValues.get(objectGuidStr);
					}
							
					// Every contact's map gets the same password, plus name, mail, mobile and
					// manager, each an empty string when the source value is absent.
					prop.put("admp.common.attrib_disp_name.password", password);
					prop.put("jsp.login.user_name", contactName);
					prop.put("mail", mail);
					prop.put("mobile", mobile);
					prop.put("admp.workflow.notification.macros.Manager", manager);
						
				}
					
		
				
			}
			catch (Exception e)
			{
			e.printStackTrace();
			}
			return userProperties;
	}	
		
	/**
	 * Describes the contact table to ReportsUtil.getObjectGUID. The LDAP names name and
	 * distinguishedName pair with FULL_NAME and DISTINGUISHED_NAME, and the GUID returned is
	 * whatever that lookup finds for the domain.
	 */
	public static String getContactGUID(Properties ldapvsvalueprops, String domainName, Boolean nativeCheckNeeded)
	{
		HashMap objectProperties = new HashMap();
		objectProperties.put("keyLdapNames", new String[]{"name", "distinguishedName"});
		objectProperties.put("keyColumnNames", new String[]{"FULL_NAME","DISTINGUISHED_NAME"});
		objectProperties.put("tableName", "ADSMContactGeneralDetails");
		objectProperties.put("objectType", "Contact");
		return ReportsUtil.getObjectGUID(ldapvsvalueprops, domainName, nativeCheckNeeded, objectProperties);
	}
}
