/*
 * Lists, counts and describes computer objects for user-management screens, and caches computer
 * attribute metadata for the shared AddUserHandler logic. A lazily created singleton loads the
 * attribute rows once in its constructor; getAttributeDetailsFromMap and the custom-attribute
 * checks then work from that cache or from ADSMCustomFields, and updateHandler swaps in a fresh
 * instance to reload it. The static listing and counting methods build a Criteria from the
 * selected domains, OU patterns, an IS_DELETED filter and an optional search pattern. They run it
 * either through the persistence layer or as a raw query over a pooled connection. Paged list and
 * count methods use the same filter logic so totals match the pages shown.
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
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class ComputerUserHandler extends AddUserHandler {
	/**
	 * Shared instance; getInstance creates it on first use, and updateHandler replaces it.
	 */
	private static ComputerUserHandler handler = null;
	/**
	 * Returns the cached handler, building it on the first call; building it reads the attribute
	 * table, so the first call does a database query.
	 */
	public static ComputerUserHandler getInstance(){
		if(handler == null ){
			synchronized (ComputerUserHandler.class) {
				handler = new ComputerUserHandler();
			}
		}
		return handler;
	}
	/**
	 * Private so instances come only from getInstance or updateHandler; fills the inherited
	 * attributeDetailsMap that getAttributeDetailsFromMap scans.
	 */
	private ComputerUserHandler(){
		this.attributeDetailsMap = getAttributeDetailsFromDB();
	}
	@Override
	public ArrayList<Hashtable> getAttributeDetailsFromDB() {
		ArrayList<Hashtable> arrayList = new ArrayList<>();
		try{
			// computer attributes: 3000 <= ATTRIB_ID < 4000 with a non-null AU_TABLE_NAME
			Criteria cri = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), 3000, 4);
			// Each and() wraps the criteria built so far, so all three conditions must hold for a
			// row to be returned.
			cri = cri.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), 4000, 7));
			cri = cri.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"), null, 1));
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(ATTRIB_TABLE));
			sQuery.addSelectColumn(Column.getColumn(null, "*"));
			sQuery.setCriteria(cri);
			// Ascending ATTRIB_ID order fixes the list order, and so fixes which entry
			// getAttributeDetailsFromMap finds first when several rows match.
			sQuery.addSortColumn(new SortColumn(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), true));
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			Iterator itr = dObj.getRows(ATTRIB_TABLE);
			Hashtable attributesdetailsTable = null ;
			while(itr.hasNext()){
				attributesdetailsTable = new Hashtable();
				Row row =(Row) itr.next();
				// Only the keys named in UserMgmtUtil.attributeProp are copied, and null values
				// are skipped because Hashtable rejects null values.
				for(String str : UserMgmtUtil.attributeProp){
					Object value = row.get(str);
					if(value != null )
						attributesdetailsTable.put(str, value);
				}
				arrayList.add(attributesdetailsTable);
			}		
			
		}catch (Exception e) {
			// On failure the rows read so far, possibly none, are still returned, so the handler
			// is built with a partial or empty cache rather than failing.
			e.printStackTrace();
		}
		return arrayList;
	}
	
	@Override
	public Hashtable getAttributeDetailsFromMap(String column, Object value) {
		// A null value throws here; a cached entry lacking the column yields null from get, and
		// equalsIgnoreCase(null) is false, so that entry is skipped.
		String val = value.toString();
		for (Hashtable table : attributeDetailsMap) {
			if(val.equalsIgnoreCase((String)table.get(column) ) ) {
				// Returns a shallow clone of the first case-insensitive match, so callers can add
				// or remove keys without changing the cached entry.
				return (Hashtable) table.clone();
			}
		}
		// No match gives an empty table rather than null, so callers can call get on the result
		// without a null check.
		return new Hashtable() ; 
	}
	@Override
	public boolean isCustomAttribute(Integer attrId) {
		ObjectClass oc=DirectoryObjectAPI.getInstance().getObjectClass("computer");
		// Only ids in [start range, custom start range) of the "computer" object class are
		// standard. For example, with ranges 3000 and 3500, id 3200 is standard, while 3600 and
		// also 2900 count as custom.
		if(attrId>=oc.getStartRange() && attrId < oc.getCustomAttribStartRange()) {
			return false;
		}
		return true;
	}
	@Override
	public boolean isCustomMultiValueAttribute(Integer attrId, String ldapColumn, String operation){
		if(isCustomAttribute(attrId)){
			try{
				Criteria fieldCrit = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), ldapColumn, 0);
				// Looks up the custom field by its LDAP name and reads only the first matching
				// row.
				DataObject customObj = CommonUtil.getPersistence().get("ADSMCustomFields", fieldCrit);
				if(customObj.isEmpty()) return false;
				Row rowTemp = customObj.getFirstRow("ADSMCustomFields");
				String data_type = (String) rowTemp.get("DATA_TYPE");
				String mgmt_actions = (String)rowTemp.get("MGMT_ACTIONS");
				if (!data_type.equalsIgnoreCase("MULTIVALUE")){
					return false;
				}
				// Multi-valued custom fields qualify only when MGMT_ACTIONS lists the matching
				// action. "creation" needs computerCreation and "modification" needs
				// computerModification; any other operation gives false.
				if (operation.equalsIgnoreCase("creation") && mgmt_actions.contains("computerCreation")) {
					return true;
				} else if (operation.equalsIgnoreCase("modification") && mgmt_actions.contains("computerModification")) {
					return true;
				} else {
					return false;
				}
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}else{
			return false;
		}
	}
	@Override
	public void updateHandler() {
		synchronized (ComputerUserHandler.class) {
			handler = new ComputerUserHandler();
		}
	}
	
	/**
	 * Turns getComputerListDO's result into a list with the four listed columns per computer,
	 * keyed by column name. It returns an empty list when nothing matches or the query fails.
	 */
	public static ArrayList getComputerList(String domainName, String searchString, int startIndex, int numOfObjects,  ArrayList ouList){

	    	ArrayList compList =new ArrayList();
	    	String cols[] = new String[] {
    	    	"COMPUTER_NAME",
    	    	"OU_NAME",
    	    	"OBJECT_GUID",  
    	    	"DISTINGUISHED_NAME"};
	    	
	    	try {

		    	String tablename = "ADSMComputerGeneralDetails";
		    	
		    	DataObject dO = getComputerListDO(domainName,searchString, startIndex, numOfObjects, ouList);
		    	
		    	if(dO!= null && !dO.isEmpty())
		    		compList = CommonUtil.getList(dO, cols, tablename);
		    	
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	return compList;
	    } 
	
	 /**
	  * Convenience overload that always applies the per-domain criteria.
	  */
	 public static ArrayList getComputersList(ArrayList selectedDomainList,String searchPattern, int startIndex, int numOfObjects, 
	    		ArrayList ouList , String sortColumn, String sortOrder, Boolean isWorkFlow, Long loginId, HashMap ouAndExcludeMap, AdventNetResourceBundle rb){
	    	return getComputersList(selectedDomainList, searchPattern, startIndex, numOfObjects, ouList,
    			 sortColumn, sortOrder, isWorkFlow, loginId, ouAndExcludeMap, rb, false);
	    }
	 
	 /**
	  * Builds one paged, sorted page of computers with the view columns the login has chosen for
	  * report 3000. Each entry is a Properties filled by SingleObjectModificationUtil.fillResult,
	  * plus OBJECT_GUID and DOMAIN_NAME. It returns an empty list on any failure.
	  */
	 public static ArrayList getComputersList(ArrayList selectedDomainList,String searchPattern, int startIndex, int numOfObjects, 
	    		ArrayList ouList , String sortColumn, String sortOrder, Boolean isWorkFlow, Long loginId, HashMap ouAndExcludeMap, AdventNetResourceBundle rb, Boolean skipDomainCriteria){
	    	//ouList would be an arrayList of OUlist. Each ouList would be ArrayList of OU patterns to be considered
	    	ArrayList groupList = new ArrayList ();
			String baseTableName = null;
			String sortTable = null;
			Connection con = null;
			DataSet dS = null;
	    	try{
	    	ArrayList tables = new ArrayList();
			ArrayList selCols = new ArrayList();
			
			ArrayList objectCategoryList = new ArrayList();
			objectCategoryList.add(3);
			Row reportRow = ReportHandler.getReportDetailsRow(Integer.parseInt("3000"));
			// The base table comes from the report row here; the first view column's table is used
			// only if the report gives none.
			baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
			
			ArrayList attribList = ReportAttributeHandler.getInstance().getViewColumn(Integer.parseInt("3000"), loginId);
			
			Criteria grpCriteria =null;
			Criteria searchCrit =null;
			
			for(int i=0;i<attribList.size();i++){
				Properties pProperties = (Properties)attribList.get(i);
				String tableName = pProperties.getProperty("TABLE_NAME");
				Column c = Column.getColumn(tableName, pProperties.getProperty("ATTRIB_COLUMN_NAME"));
				selCols.add(c);
				
					if(baseTableName==null){
						baseTableName = tableName;
					}
					// A requested sort column is matched case-insensitively against the view
					// columns, taking that column's table and stored spelling. When none is given,
					// the first view column becomes the sort key.
					if(sortColumn!=null && sortColumn.equalsIgnoreCase(pProperties.getProperty("ATTRIB_COLUMN_NAME"))){
						sortTable = tableName;
						sortColumn = pProperties.getProperty("ATTRIB_COLUMN_NAME");
					}
					if(sortColumn == null ){
						sortTable = tableName;
						sortColumn = pProperties.getProperty("ATTRIB_COLUMN_NAME");
					}
					// Every other table behind a view column is collected once so it can be joined
					// to the base table below.
					if(!tables.contains(tableName) && !tableName.equalsIgnoreCase(baseTableName)){
						tables.add(tableName);
					}	
				
			}
			// UNIQUE_ID is sorted on the base table. If there are no view columns and no sort
			// column was passed, sortColumn is still null here, the exception is caught, and an
			// empty list is returned.
			if(sortColumn.equalsIgnoreCase("UNIQUE_ID")){
				sortTable = baseTableName;
			}
			
			if(!skipDomainCriteria){
				for ( int iCount=0;iCount<selectedDomainList.size(); iCount++ ) {
					
					String domainName = (String) selectedDomainList.get(iCount);
					
					Criteria dcriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0);
					
					Criteria ouCriteria = null;
					// ouList is read by the same index as selectedDomainList, so entry i must hold
					// the OU patterns for domain i whenever OU filtering applies.
					if(ouList != null && !ouList.isEmpty()){
												
						if (isWorkFlow) {
							// For workflow requests the per-domain exclude-child setting picks
							// between getOUCriteriaWithEquals and getOUCriteriaWithEndsWITH for
							// that domain's OU list.
							Boolean excludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
							if(excludeChildOu) {
								ouCriteria = OUUtil.getOUCriteriaWithEquals("ADSMComputerGeneralDetails", (ArrayList) ouList.get(iCount));
							} else {
								ouCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", (ArrayList) ouList.get(iCount));
							}
						} else if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
							
							// The excluded-OU map is not indexed by domain, so every domain gets
							// the same OU criteria built from it.
							ouCriteria = OUUtil.getOUCriteriaForExludedOus("ADSMComputerGeneralDetails", ouAndExcludeMap, null, false);
							
						} else{
							ouCriteria =  OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", (ArrayList) ouList.get(iCount));
						}
						
						if(ouCriteria != null)
							dcriteria = dcriteria.and(ouCriteria);
					}
					
					// Each domain's condition is ORed in, so a computer matches if it meets the
					// condition for any one selected domain.
					if(grpCriteria!= null){
						grpCriteria = grpCriteria.or(dcriteria);
					}else{
						grpCriteria= dcriteria;
					}
				}
			}
			
			if(grpCriteria != null){
				// The IS_DELETED condition is ANDed onto the whole domain disjunction, and it
				// becomes the only filter when domain criteria are skipped or no domains are
				// given.
				grpCriteria = grpCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), 1, 0)) ;
			}else{
				grpCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), 1, 0) ;
			}
			
			if(searchPattern != null && searchPattern != ""){
				grpCriteria = SingleObjectModificationUtil.getSearchCriteria(grpCriteria, searchPattern, Integer.parseInt("3000"), loginId);
			}
			
			Table dTable = Table.getTable(baseTableName);
			SelectQueryImpl query = new SelectQueryImpl(dTable);
			query.setCriteria(grpCriteria);
			
			for(int i=0;i<tables.size();i++){
				String tableName = (String)tables.get(i);
				// Extra tables are joined to the base table on UNIQUE_ID, so every table holding a
				// view column must carry that key.
				Join join = new Join(dTable, Table.getTable(tableName), new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_ID"},1);
				query.addJoin(join);
			}
			
			Column keyColumn= Column.getColumn(baseTableName, 
					"OBJECT_GUID");
			// OBJECT_GUID and DOMAIN_NAME from the base table are added if the view lacks them, so
			// every result row can carry them.
			if(!selCols.contains(keyColumn)){
				selCols.add(keyColumn);
			}
			Column DomainNameColumn= Column.getColumn(baseTableName, 
					"DOMAIN_NAME");
			if(!selCols.contains(DomainNameColumn)){
				selCols.add(DomainNameColumn);
			}
			query.addSelectColumns(selCols);
				
				boolean sorder = true;
				// Only the exact string "descending" reverses the order; null or any other value
				// sorts ascending.
				if(sortOrder != null && sortOrder.equals("descending")){ 
					sorder = false;
				}
				if(sortColumn!=null)
					query.addSortColumn(new SortColumn(sortTable,sortColumn,sorder));
					// A startIndex of -1 turns off paging and returns all matching rows.
					if(startIndex != -1)
			            query.setRange(new Range(startIndex,numOfObjects));
			
				RelationalAPI relapi= RelationalAPI.getInstance();
				con =relapi.getConnection();
				dS=relapi.executeQuery(query,con);
			//ds to arraylist
				groupList = new ArrayList();
				while(dS.next()){
					Properties p1 =new Properties();
					SingleObjectModificationUtil.fillResult(dS, p1, attribList, rb, loginId);
					Object guid = dS.getValue("OBJECT_GUID");
					if(guid != null )	p1.put("OBJECT_GUID",guid);
					// DataSet positions start at 1, so the list index of the domain column is
					// shifted by one to read its value.
					Object domainName = dS.getValue(selCols.indexOf(DomainNameColumn)+1);
					if(domainName != null )	p1.put("DOMAIN_NAME",domainName);
					groupList.add(p1);
					
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Runs on success and failure alike, so the connection borrowed above is always
				// handed back.
				DBUtil.closeDataSetAndConnection(dS, con);
			}
			return groupList;
			 
	    }
		
		
		/**
		 * Convenience overload that always applies the per-domain criteria.
		 */
		public static Integer getSUMComputerCount(ArrayList selectedDomainList ,String searchPattern, ArrayList ouList, Boolean isWorkFlow, long loginId, HashMap ouAndExcludeMap){
			return getSUMComputerCount(selectedDomainList, searchPattern, ouList, isWorkFlow, loginId, ouAndExcludeMap, false);
		}
		/**
		 * Counts computers with the same domain, OU, IS_DELETED and search filters as
		 * getComputersList, so a total can be shown alongside its pages. It returns 0 on failure.
		 */
		public static Integer getSUMComputerCount(ArrayList selectedDomainList ,String searchPattern, ArrayList ouList, Boolean isWorkFlow, long loginId, HashMap ouAndExcludeMap, Boolean skipDomainCriteria){
			ArrayList groupList = new ArrayList ();
			String baseTableName = null;
			Connection con = null;
			DataSet dS = null;
			int count = 0;
	    	try{
	    	ArrayList tables = new ArrayList();
			
			ArrayList objectCategoryList = new ArrayList();
			objectCategoryList.add(3);
			
			ArrayList attribList = ReportAttributeHandler.getInstance().getViewColumn(Integer.parseInt("3000"), loginId);
			
			Criteria grpCriteria =null;
			
			for(int i=0;i<attribList.size();i++){
				Properties pProperties = (Properties)attribList.get(i);
				String tableName = pProperties.getProperty("TABLE_NAME");
				
				// Unlike getComputersList, the base table here is the first view column's table,
				// defaulting to ADSMComputerGeneralDetails when the view has no columns.
				if(baseTableName==null){
					baseTableName = tableName;
				}
				
				if(!tables.contains(tableName) && !tableName.equalsIgnoreCase(baseTableName)){
					tables.add(tableName);
				}	
				
			}
			
			if(attribList.size() == 0 && baseTableName == null) {
				baseTableName = "ADSMComputerGeneralDetails";
			}
			// The filters all refer to ADSMComputerGeneralDetails, so when the base table is
			// ADSMComputerCustomDetails alone, the general table is joined in to make those
			// columns available.
			if(tables.size()== 0 && baseTableName != null && baseTableName.equalsIgnoreCase("ADSMComputerCustomDetails")) {
				tables.add("ADSMComputerGeneralDetails");
			}
			
			if(!skipDomainCriteria){
				for ( int iCount=0;iCount<selectedDomainList.size(); iCount++ ) {
					String domainName = (String) selectedDomainList.get(iCount);
					
					Criteria dcriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0);
					
					if (ouList != null && !ouList.isEmpty()){
						Criteria ouCriteria = null;
						
						if (isWorkFlow) {
							Boolean excludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
							if(excludeChildOu) {
								ouCriteria = OUUtil.getOUCriteriaWithEquals("ADSMComputerGeneralDetails", (ArrayList) ouList.get(iCount));
							} else {
								ouCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", (ArrayList) ouList.get(iCount));
							}
						} else if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
						
						// Uses the two-argument form of getOUCriteriaForExludedOus, while
						// getComputersList uses the four-argument form.
						ouCriteria = OUUtil.getOUCriteriaForExludedOus("ADSMComputerGeneralDetails", ouAndExcludeMap);
						
						} else{
							ouCriteria =  OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", (ArrayList) ouList.get(iCount));
						}
						
						if(ouCriteria != null)
							dcriteria = dcriteria.and(ouCriteria);
					}
					
					if(grpCriteria!= null){
						grpCriteria = grpCriteria.or(dcriteria);
					}else{
						grpCriteria= dcriteria;
					}			
				}
			}
			
			if(grpCriteria != null){
				grpCriteria = grpCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), 1, 0)) ;
			}else{
				grpCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), 1, 0) ;
			}
			
			if(searchPattern != null && searchPattern != ""){
				grpCriteria = SingleObjectModificationUtil.getSearchCriteria(grpCriteria, searchPattern, Integer.parseInt("3000"), loginId);
			}
			
			Table dTable = Table.getTable(baseTableName);
			SelectQueryImpl query = new SelectQueryImpl(dTable);
			query.setCriteria(grpCriteria);
			
			for(int i=0;i<tables.size();i++){
				String tableName = (String)tables.get(i);
				Join join = new Join(dTable, Table.getTable(tableName), new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_ID"},1);
				query.addJoin(join);
			}
			
			// Counts base-table UNIQUE_ID values in place of selecting columns, so the query
			// yields a single count row.
			query.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID").count());
			
			RelationalAPI relapi= RelationalAPI.getInstance();
			con =relapi.getConnection();
			dS=relapi.executeQuery(query,con);
			
			groupList = new ArrayList();
			// The aggregate gives one row; the loop keeps the last value read, and count stays 0
			// if no row comes back.
			while(dS.next()){
				count = (Integer)dS.getValue(1);
			}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				DBUtil.closeDataSetAndConnection(dS, con);
			}
			return count;
		}
	 
	    /**
	     * Fetches one page of a single domain's computers as a DataObject, sorted ascending by
	     * COMPUTER_NAME, with only the four listed columns. It returns null when the query fails.
	     */
	    public static DataObject getComputerListDO(String domainName, String searchString, int startIndex, int numOfObjects, ArrayList ouList){
	    	String attributes[] = new String[]{ "COMPUTER_NAME" };
	    	String cols[] = new String[] {
    	    	"COMPUTER_NAME",
    	    	"OU_NAME",
    	    	"OBJECT_GUID",  
    	    	"DISTINGUISHED_NAME"};
	    	
	    	String sortColumn 	= "COMPUTER_NAME";
	    	DataObject dO = null;
	    	try {

		    	String tablename = "ADSMComputerGeneralDetails";
		    	
		    	Criteria criteria = new Criteria(Column.getColumn(tablename, "DOMAIN_NAME"),domainName ,0);
				criteria = criteria.and(new Criteria(Column.getColumn(tablename, "IS_DELETED"), 1,0));
		    	if(searchString != null && searchString != ""){
		    		Criteria searchCr=null;
		    		// Builds an OR of one search condition per entry in attributes; with only
		    		// COMPUTER_NAME listed, the search checks that column alone.
		    		for(int i=0; i < attributes.length; i++) {
		    			if(i==0)
		    				searchCr = new Criteria(Column.getColumn(tablename, attributes[i]), searchString, 2, false);
		    			else
		    				searchCr = searchCr.or(new Criteria(Column.getColumn(tablename, attributes[i]), searchString, 2, false));
		    		}
		    		criteria = criteria.and(searchCr);
		    	}
		    	
		    	if(ouList != null && !ouList.isEmpty()){
		    		Criteria ouCrit = null;
		    		// Here ouList is a flat list of OU patterns passed straight through, not the
		    		// list of per-domain lists that getComputersList expects.
		    		ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", ouList);
		    		
		    		if(criteria == null)
		    			criteria = ouCrit;
		    		else
		    			criteria =criteria.and(ouCrit);
		    		
		    	}
		    	
		    	SelectQuery query = new SelectQueryImpl(Table.getTable(tablename));
		    	
		    	if(criteria!=null)
		    		query.setCriteria(criteria);
		    		
		    		query.addSortColumn(new SortColumn(tablename,sortColumn,true));
		    		// As in getComputersList, -1 disables paging.
		    		if(startIndex != -1)
		    			query.setRange(new Range(startIndex,numOfObjects));
		    		
		    		
			    	for(int i=0;i<cols.length;i++){
			    		query.addSelectColumn(Column.getColumn(tablename, cols[i]));
			    	}	    	
			    	
		    		dO = CommonUtil.getPersistence().get(query);
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	return dO ;
	    }     
	    
	    /**
	     * Counts one domain's computers with the same domain, IS_DELETED, search and OU filters as
	     * getComputerListDO, so the count matches its pages.
	     */
	    public static Integer getComputerCount(String domainName, String searchString, ArrayList ouList){
	    	Integer count=  0;
	    	String attributes[] = new String[]{ "COMPUTER_NAME" };
  	
	    	try {

		    	String tablename = "ADSMComputerGeneralDetails";
		    	
		    	Criteria criteria = new Criteria(Column.getColumn(tablename, "DOMAIN_NAME"),domainName ,0);
				criteria = criteria.and(new Criteria(Column.getColumn(tablename, "IS_DELETED"), 1,0));
		    	if(searchString != null && searchString != ""){
		    		Criteria searchCr=null;
		    		for(int i=0; i < attributes.length; i++) {
		    			if(i==0)
		    				searchCr = new Criteria(Column.getColumn(tablename, attributes[i]), searchString, 2, false);
		    			else
		    				searchCr = searchCr.or(new Criteria(Column.getColumn(tablename, attributes[i]), searchString, 2, false));
		    		}
		    		criteria = criteria.and(searchCr);
		    	}
		    	
		    	if(ouList != null && !ouList.isEmpty()){
		    		Criteria ouCrit = null;
		    		ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", ouList);
		    		
		    		if(criteria == null)
		    			criteria = ouCrit;
		    		else
		    			criteria =criteria.and(ouCrit);
		    		
		    	}
		    	
		    	SelectQuery query = new SelectQueryImpl(Table.getTable(tablename));
		    	
		    	if(criteria!=null)
		    		query.setCriteria(criteria);
		    	// A count over "*" counts matching rows; ADSMComputerGeneralDetails is the only
		    	// table, so no join can change the total.
		    	Column c = Column.getColumn(null, "*");
		    	c = c.count();
		    	query.addSelectColumn(c);
		    	
		    		
		    	Integer tempCount = DBUtil.getCount(query);
		    	// A null count or a failure leaves the result at 0 rather than returning null.
		    	if(tempCount != null) count = tempCount; 
		    		
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	return count;
	    }
}
