package com.adventnet.sym.adsm.common.server.reports;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caches attribute lists per table, report and object class so the database is queried only on the
 * first request for each key. A cached list is returned by reference, so changes a caller makes to
 * it also change what later callers get.
 */
public class ReportAttributeHandler{
	protected static Logger reportLogger = Logger.getLogger("ReportLogger");
	
	private Hashtable indexFieldAttributesMap = null;
	private Hashtable tableNameAttributesMap = null;
	
	public ArrayList getAttributes(String tableName,Integer reportId, String objectClass) {
    	ArrayList attributeList = new ArrayList();
		try {
			// Example: "T", 5 and "User" give the key "T-5user". The object class is lowercased so
			// its case does not split the cache, and it is appended with no separator.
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
					// The column order here matches the order of the select columns; only
					// ADSMAttributeDetails values go into each entry.
					attributeList = CommonUtil.getList(dataObject, new String[]{"ATTRIB_DISP_NAME", "TABLE_NAME", "ATTRIB_COLUMN_NAME", "DATA_HANDLER_TYPE", "RELATIONAL_TYPE", "ATTRIB_LDAP_NAME", "ATTRIB_DATA_TYPE", "ATTRIB_ID"}, "ADSMAttributeDetails");        
				}
				
				// This runs before caching, so the stored list already has entries without column
				// definitions removed.
				removeAttribsWithoutColDef(attributeList);
				tableNameAttributesMap.put(key,attributeList);
			}
		}
		catch(Exception e) {
			// On failure, the method returns whatever list it had at that point, which may be
			// empty, and nothing is cached.
			e.printStackTrace();
		}
		return attributeList;
	}
    
	
	public ArrayList getScheduleAttributes(String tableName,Integer reportId, ReportFilterConfig reportFilterConfig) {
		return getScheduleAttributes(tableName, reportId, reportFilterConfig, null);
	}
	
	public ArrayList getScheduleAttributes(String tableName,Integer reportId, ReportFilterConfig reportFilterConfig, ReportTask listener) {
    	ArrayList attributeList = new ArrayList();
		try {			
			Long scheduleColumnId = reportFilterConfig.getSchedulerValuesMapping();
			Long automationId = reportFilterConfig.getAutomationId();
			String[] propArray = { "ATTRIB_DISP_NAME" ,"TABLE_NAME" ,"ATTRIB_COLUMN_NAME" ,"DATA_HANDLER_TYPE" ,"RELATIONAL_TYPE" ,"ATTRIB_LDAP_NAME" ,"ATTRIB_DATA_TYPE" ,"ATTRIB_ID" };
			ArrayList attribIdList = new ArrayList();
			// The stored scheduler columns are used only when the automation id is 0 and the
			// mapping is not -1. In every other case the attributes come from the filter config's
			// total list.
			if( automationId.equals( 0l ) && ! scheduleColumnId.equals( -1l ) ){
				// criteria and sort column names differ per scheduler table
				String [] schedulerTables = new String[]{"ADSMScheduleReportColumns","ScheduleReportCFRowDetails"};
				String [] critColumn = new String[]{"REPORT_COLUMNS_ID","SCHEDULER_VALUES_MAPPING"};
				String [] sortColumn = new String[]{"PRIORITY_ID","PROCESSING_ORDER"};
    			// Example: tableName "T", reportId 5 and scheduleColumnId 12 give the key
    			// "T-5-12". It shares tableNameAttributesMap with the keys built in getAttributes.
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
    							// The same attribute can appear in both scheduler tables. Only its
    							// first occurrence is kept, so the first table's order wins.
    							if( ! attribIdList.contains( r.get( "ATTRIB_ID" ) ) ){					
    								Properties p = new Properties();
    								for(int j=0;j<propArray.length;j++ ) {
    									String s = propArray[j];					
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
    				tableNameAttributesMap.put(key,attributeList);
    			}
    			else{
    				// On a cache hit the id list is rebuilt from the cached entries.
    				// includeMandatoryColumns then sees which attributes are already present and
    				// does not add them again.
    				for(int i=0;i<attributeList.size();i++){
    					attribIdList.add(((Properties)attributeList.get(i)).get("ATTRIB_ID"));
    				}
    			}

			}
			else{
	            
	            ArrayList totalAttributeList = reportFilterConfig.getTotalAttributeList();
	            
	            for(int i=0;i<totalAttributeList.size();i++) {
	                Properties attrProp = (Properties)totalAttributeList.get(i);
	                String attrTableName = (String)attrProp.get("TABLE_NAME");
	                // Table names are compared ignoring case, and entries from the filter config
	                // are added as they are, without being copied.
	                if(attrTableName.equalsIgnoreCase(tableName)) {
	                    attribIdList.add(attrProp.get("ATTRIB_ID"));
	                	attributeList.add(attrProp);
	                }
	            }
			}
			// Both calls change attributeList in place. On the scheduled path that list is the
			// cached entry, so the mandatory columns and removals are stored with it. On the other
			// path they go into the Properties list taken from reportFilterConfig.
			includeMandatoryColumns(tableName, attribIdList, attributeList, propArray, listener);
			removeAttribsWithoutColDef(attributeList);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return attributeList;
	}

	private void includeMandatoryColumns(String tableName,
			ArrayList attribIdList, ArrayList attributeList, String[] propArray, ReportTask listener) {
		try{
			// These four LDAP attributes are always requested for the table. The listener can
			// change this list before the query runs.
			ArrayList mandatoryAttributes = new ArrayList(Arrays.asList(new String [] {"objectSID", "objectGUID", "objectClass","distinguishedName"}));
			
			if(listener != null)
				listener.includeMandatoryAttributes( (mandatoryAttributes));
			
			Table table = Table.getTable("ADSMAttributeDetails");
			SelectQuery selectQuery = new SelectQueryImpl(table);
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","*"));
			Column column = Column.getColumn("ADSMAttributeDetails","TABLE_NAME");
			Criteria criteria = new Criteria(column, tableName, 0);
			// Only this table's rows for the mandatory LDAP names are fetched. Ids already in
			// attribIdList are skipped.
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
						// Properties compares by content, so an entry equal in every copied column
						// to one already listed is not added twice.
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
	
	public ArrayList getIndexFieldAttributes(String indexPattern,Integer reportId) {
		return getIndexFieldAttributes(indexPattern, reportId, null);
	}
	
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
						// If ATTRIB_ID is null on this row, attribId still holds the previous
						// row's id.
						if(attribId != null){
							// Only the first ESFieldToAttributes row for the attribute is used, so
							// one field name is attached even if several fields map to it.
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
				// An empty result is cached too, so the next call for the same key does not query
				// again.
				indexFieldAttributesMap.put(key,attributeList);
			}
		}
		catch ( Exception exp ) {
			exp.printStackTrace();
		}
		return attributeList;
	}
	
	public void removeAttribsWithoutColDef(ArrayList attributeList) {
		try {
			for(int i=0;i<attributeList.size();i++) {
				Hashtable hash = (Hashtable)attributeList.get(i);
				String columnName = (String)hash.get("ATTRIB_COLUMN_NAME");
				String tableName = (String)hash.get("TABLE_NAME");
				// NTFS_PERMISSION entries, group-member entries and member-of tables are never
				// removed here, even when their column is not in the table definition.
				if( columnName.equalsIgnoreCase("NTFS_PERMISSION")|| ( "ADSMGroupMembers".equalsIgnoreCase(tableName) ) || ( LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName) ) ) 
					continue;
				Integer attributeId = (Integer)hash.get("ATTRIB_ID");
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
				if(tableDef == null) {
					reportLogger.log(Level.INFO, tableName+"table is not defined so returning  attributeList without any change");
					// This returns as soon as one table has no definition, so entries after this
					// one are left unchecked and stay in the list even if their columns are
					// missing.
					return;
				}
				ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
				if(colDef == null) {
					reportLogger.log(Level.INFO, columnName+"is not defined in "+tableName+" so that attribute is being removed from the attributeList");
					// Decrementing i after the removal makes the loop look at the element that
					// moved into this slot; without it, that element would be skipped.
					attributeList.remove(i);
					i--;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void resetTableAttriburesMap(String tableName,Integer reportId, String objectClass) {
		try {
			String key = tableName+"-"+reportId;
			if(objectClass != null) {
				objectClass = objectClass.toLowerCase();
				key = key+objectClass;
			}
			// Removes only the getAttributes entry for this key. Scheduled entries use a different
			// key and have their own reset.
			tableNameAttributesMap.remove(key);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void resetScheduleTableAttriburesMap(String tableName,Integer reportId,Long scheduleColumnId) {
		try {
			String key = tableName+"-"+reportId+"-"+scheduleColumnId;
			tableNameAttributesMap.remove(key);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList getViewAttributes(Integer reportId) {
		return getViewAttributes(reportId, null);
	}

	public ArrayList getViewAttributesList(Integer reportId,Long loginId) {
		return getViewAttributesList(reportId, (String)null, loginId);
	}
	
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
			
			// All view rows are loaded through the cached persistence and then filtered in memory
			// by report, login and object class.
			DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
			
			Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
			Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
			if(objectClass != null) {
				crit = crit.and(getObjectClassCriteria(objectClass, "ADSMViewReports"));
			}

			// Rows come back in PRIORITY_ID order, and only their attribute ids are returned.
			Iterator viewIterator = viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
			// When the given login has no saved view for this report, the view stored for login id
			// 1 is used.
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
	
	public ArrayList getTotalAttributesList(Integer reportId) {
		return getTotalAttributesList(reportId, null);
	}
	
	public ArrayList getTotalAttributesList(Integer reportId, String objClassName) {
		// Defaults to login id 1, the same id the view lookup falls back to.
		return getTotalAttributesList(reportId, Long.valueOf(1L), objClassName);
	}

	public ArrayList getTotalAttributesList(Integer reportId,Long loginId, String objClassName) {
		ArrayList ret = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMTotalReports"));
			sq.addSelectColumn(Column.getColumn("ADSMTotalReports", "REPORT_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMTotalReports", "LOGIN_ID"));
			
			// All total-report rows are loaded through the cached persistence and filtered in
			// memory. A null loginId leaves out the login filter.
			DataObject totalDO = CommonUtil.getCachedPersistence().get(sq);
			
			Criteria crit = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, 0);
			if(loginId != null) {
				crit = crit.and(new Criteria(Column.getColumn("ADSMTotalReports", "LOGIN_ID"), loginId, 0));			
			}
			if(objClassName != null) {
				ObjectClass objClass = SearchProfileHandler.getInstance().getObjectClass(objClassName);
				// getObjectClass is expected to return an entry for every name passed in. Any
				// exception here is caught below, and the list comes back empty.
				Integer startRange = objClass.getStartRange();
				Integer endRange = objClass.getEndRange();
				// Limits attributes to the ATTRIB_ID range that belongs to the named object class.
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
}
