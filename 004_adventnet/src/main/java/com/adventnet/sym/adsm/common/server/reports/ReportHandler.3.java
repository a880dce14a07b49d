package com.adventnet.sym.adsm.common.server.reports;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class ReportHandler {

		/**
		 * Fills multipleValuesSids in place. Each key is an object key and each value is a
		 * Hashtable from attribute id to an ArrayList of values. For a view of a linked attribute,
		 * resultList rows are also written directly. viewOf must be non-null whenever linked
		 * attributes are present.
		 */
		public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria criteria, Integer reportId, ArrayList resultList, String viewOf)
		{
			try {
				ArrayList<String> linkedLdapAttr = new ArrayList<String>(Arrays.asList("memberOf", "member", "directReports"));
				HashMap<String, ArrayList<Properties>> linkedPropsMap = new HashMap<>();
				
				ArrayList checkList = new ArrayList();
	            // The keys of multipleValuesSids are used as the IN list for every query. Each
	            // row's key is then looked up again to find that object's attribute-id to values
	            // table. The arrays are sized from the map, so the map must not change while this
	            // method runs.
	            Object[] guids = new Object[multipleValuesSids.size()];
	            int j = 0;
				Enumeration e = multipleValuesSids.keys();
				while (e.hasMoreElements())
				{
	                guids[j] = e.nextElement();
	                j++;
				}
	            for(int i = 0; i < attributeList.size(); i++) 
	            {
	                Properties attributeProp = (Properties)attributeList.get(i);
	                Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
	                String tableName = attributeProp.getProperty("TABLE_NAME");
	                String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
	                String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
	                Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
	                if (tableName == null || (checkList.contains(tableName)))
	                {
	                	continue;
	                }
	                else if(reportId != 431 && linkedLdapAttr.contains(ldapName)) {
	                	ArrayList<Properties> ldapProps = linkedPropsMap.get(ldapName);
	                	if(ldapProps == null) {
	                		ldapProps = new ArrayList<>();
	                		linkedPropsMap.put(ldapName, ldapProps);
	                	}
	                	ldapProps.add(attributeProp);
	                	continue;
	                }
	                else if (tableName.equals("") || relationalType.equals(0))
	                {
	                    continue;
	                }
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName); 
                    // Tables without a definition, or without the key column, are marked done so
                    // that they are not looked up again for later attributes.
                    if(td == null || !td.getColumnNames().contains(tableKey)) {
                    	checkList.add(tableName);
                    	continue;
                    }
                	ArrayList tableValues = new ArrayList();
	                String tempTableKey = tableKey;
                	// RECOVERY_PASSWORDS is not read from its own table. It is taken from
                	// ADSMBitlockerGeneralDetails, keyed by COMPUTER_UNIQUE_ID, and yields a
                	// single RECOVERY_PASSWORD value under the original attribute id.
                	if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS"))
	                {
	                	Properties p = new Properties();
	                	p.put("ATTRIB_ID",attributeId);
	                	p.put("COLUMN_NAME","RECOVERY_PASSWORD");
	                	tableValues.add(p);
	                	tempTableKey = "COMPUTER_UNIQUE_ID";
	                	tableName = "ADSMBitlockerGeneralDetails";
	                }
	                else
	                {
	                	tableValues = getTableAttributes(attributeList, tableName);
	                }
	                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	                Criteria crit = null;
	                if(criteria == null)
	                {
	                    crit = new Criteria(Column.getColumn(tableName, tempTableKey), guids, 8);
	                }
	                else
	                {                    
	                    crit = criteria.and(new Criteria(Column.getColumn(tableName, tempTableKey), guids, 8));
	                }
	                if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS"))
	                {
	                	// Only recovery-password rows matching IS_DELETED = 1 under operator 0 are
	                	// kept. This is added on top of the key criteria.
	                	crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1 , 0));
	                }
	                sq.setCriteria(crit);
	                sq.addSelectColumn(Column.getColumn(tableName, "*"));
	                DataObject dataObj = CommonUtil.getPersistence().get(sq);
	                if(!dataObj.isEmpty())
	                {
	                    Iterator it = dataObj.getRows(tableName);
	                    Hashtable attributeIds = new Hashtable();
	                    while (it.hasNext())
	                    {
	                        Row r = (Row)it.next();
	                        Object s = r.get(tempTableKey);
	                        // attributeIds is the per-object table of attribute id to value list.
	                        // Values are appended, so an object with several rows collects several
	                        // values per attribute.
	                        attributeIds = (Hashtable)multipleValuesSids.get(s);
	                        Integer[] groupMembersReports = {10,110,955};
	                        // For reports 10, 110 and 955 read from ADSMUserMemberOf, a group row
	                        // is added only when its GROUP_OBJECT_GUID is not already in the list
	                        // held under attribute 1190 for the same object, so a group is not
	                        // listed twice.
	                        if(reportId!=null && Arrays.asList(groupMembersReports).contains(reportId) && tableName.equalsIgnoreCase("ADSMUserMemberOf")){
	                            // groups already listed under attribute 1190 are skipped
	                            ArrayList groupObjectGuidList = (ArrayList)attributeIds.get(1190);
	                            String groupObjectGuid = (String)r.get("GROUP_OBJECT_GUID");
	                            if(!(groupObjectGuidList != null && groupObjectGuidList.size() > 0 && groupObjectGuidList.contains(groupObjectGuid))){
		                            for(int k = 0; k < tableValues.size(); k++)
				                    {
				                        Properties props = (Properties)tableValues.get(k);
				                        ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
				                        if(values == null)
				                        {
				                            values = new ArrayList();
				                            attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
				                        }
				                        String[] displayNameAttributesArray = {"1086","1087","1088"};
				                        String attribID = props.get("ATTRIB_ID").toString();
				                        // Attributes 1086, 1087 and 1088 store a DN. Only the name
				                        // part from StrUtil.getNameFromDN is kept, and a null
				                        // column value here throws and ends the whole method
				                        // through the outer catch.
				                        if(Arrays.asList(displayNameAttributesArray).contains(attribID)){
				                            values.add(StrUtil.getNameFromDN(r.get((String)props.get("COLUMN_NAME")).toString()));
				                        }
				                        else{
				                        	values.add(r.get((String)props.get("COLUMN_NAME")));
				                        }
				                    }
	                            }
	                        }
	                        else{
		                        for(int k = 0; k < tableValues.size(); k++)
			                    {
		                            Properties props = (Properties)tableValues.get(k);
			                        ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
			                        if(values == null)
			                        {
			                            values = new ArrayList();
			                            attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
			                        }
			                        String[] displayNameAttributesArray = {"1086","1087","1088"};
			                        String attribID = props.get("ATTRIB_ID").toString();
			                        if(Arrays.asList(displayNameAttributesArray).contains(attribID)){
			                            values.add(StrUtil.getNameFromDN(r.get((String)props.get("COLUMN_NAME")).toString()));
			                        }
			                        else{
			                        	values.add(r.get((String)props.get("COLUMN_NAME")));
			                        }
			                    }
	                        }
	                    }
	                }
	                // The table is marked done after one query, because that query fills every
	                // attribute of the table through getTableAttributes. Later attributes on the
	                // same table are skipped.
	                checkList.add(tableName);
	            }
	            
	           
	            // Linked attributes are resolved only for UNIQUE_ID or OBJECT_GUID keys. Any other
	            // key leaves the grouped properties unused.
	            if(tableKey.equalsIgnoreCase("UNIQUE_ID")) {
	            	
	            	Iterator<String> itr = linkedPropsMap.keySet().iterator();
	            	
	            	//adding linked attributes props to cache
	            	while(itr.hasNext()) {
	            		String ldapName = itr.next();
	        			ArrayList<Properties> tableValues = linkedPropsMap.get(ldapName);
	        			
	                    //getting columnList from props
	        			ArrayList<String> colList = new ArrayList<>();
	        			for(Properties props : tableValues) {	                        
		                    String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
		                	colList.add(columnName);
		                }
	                    Hashtable<Long, ArrayList<Properties>> linkedAttrProp = null ;
	                    boolean usedCacheValues = Boolean.TRUE;
	                    if("member".equalsIgnoreCase(ldapName)) {
	                    		// Cached member values are bypassed when the view is of members or
	                    		// when SAM_ACCOUNT_NAME_OF_MEMBERS is requested. In every other
	                    		// case the cache is allowed.
	                    		if(viewOf.equalsIgnoreCase("member") || colList.contains("SAM_ACCOUNT_NAME_OF_MEMBERS") ){
	                    			usedCacheValues = Boolean.FALSE;
	                    		}
	                    		linkedAttrProp = LinkedAttributesUtil.getMembers(guids, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), usedCacheValues, viewOf);
	                    }
	                    else if("memberOf".equalsIgnoreCase(ldapName)) {
	                    		if(viewOf.equalsIgnoreCase("memberof")) {
	                    			usedCacheValues = Boolean.FALSE;
	                    		}
	                    		linkedAttrProp = LinkedAttributesUtil.getMemberOf(guids, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), usedCacheValues, viewOf);
	                    }
	                    else if("directReports".equalsIgnoreCase(ldapName)) {
	                		linkedAttrProp = LinkedAttributesUtil.getDirectReports(guids, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
	                    }
	                    
	                    // When the report is a view of this same linked attribute, each result row
	                    // gets a single value per attribute instead of a list. If an object has
	                    // several linked entries, the last one wins. With none, the value is "-".
	                    if(viewOf.equalsIgnoreCase(ldapName))
	                    {
	                    	for(int i = 0;i<resultList.size();i++){
	                    		Hashtable results = (Hashtable)resultList.get(i);
	                    		Long objId = Long.parseLong(results.get("VIEW_UNIQUE_ID").toString());
	                    		ArrayList<Properties> props = linkedAttrProp.get(objId);
		                    	for(Properties attrProp : tableValues)
			                    {
		                    		Integer attribId = (Integer) attrProp.get("ATTRIB_ID");
		                    		String col = attrProp.getProperty("ATTRIB_COLUMN_NAME");
		                    		String value = null;
		                    		if(!(props == null || props.isEmpty())) {
				                    	for(Properties valueProps : props) {
				                    		value = valueProps.getProperty(col);
				                    	}
		                    		}
		                    		if(value == null)
		                    		{
		                    			value = "-";
		                    		}
		                    		results.put(attribId,value);
		                    	}
	                    	}
	                    }
	                    else {
		                    //inserting values into cache
		                    if(!(linkedAttrProp == null || linkedAttrProp.isEmpty())) {
		                    	
		                    	for(Object id : guids) {
		                    		
		                    		//attribId and values list
		                    		Hashtable attributeIds = (Hashtable)multipleValuesSids.get(id);
		        	                
		                    		for(Properties attrProp : tableValues)
				                    {
				                    		Integer attribId = (Integer) attrProp.get("ATTRIB_ID");
				                    		String col = attrProp.getProperty("ATTRIB_COLUMN_NAME");
				                    		// Attributes 2070 and 2068 read the DESCRIPTION
				                    		// column, and 2069 and 2067 read OU_NAME, whatever
				                    		// column their properties name. This applies only on
				                    		// the UNIQUE_ID path.
				                    		if(attribId == 2070 || attribId == 2068){
				                    			col = "DESCRIPTION";
				                    		}
				                    		else if(attribId == 2069 || attribId == 2067){
				                    			col = "OU_NAME";
				                    		}
				                    		ArrayList values = (ArrayList) attributeIds.get(attribId);
				                    		if(values == null)
				                    		{
				                    			values = new ArrayList();
				                    			attributeIds.put(attribId, values);
				                    		}
				                    		try
				                    		{
				                    			// Linked results are keyed by Long. A key that does
				                    			// not parse as a number gets a single "-" instead of
				                    			// values.
				                    			ArrayList<Properties> props = linkedAttrProp.get(Long.valueOf(id.toString()));
				                    			if(!(props == null || props.isEmpty())) {
			                    					for(Properties valueProps : props) {
					                    				String value = valueProps.getProperty(col);
					                    				if(value == null)
							                			{
							                				value = "-";
							                			}
							                			values.add(value);
							                		}
				                    			}
				                    			else{
				                    				// An object with no linked entries still gets one
				                    				// "-" per attribute, so every requested attribute
				                    				// has at least one value.
				                    				values.add("-");
			                    				}
				                    		}
				                    		catch (NumberFormatException nfe)
				                    		{
				                    			values.add("-");
				                    		}
				                    		
				                    }
		                    	}
		                    }
	                    }
	            	}
	            	
	            }
	            else if(tableKey.equalsIgnoreCase("OBJECT_GUID")){
	            	Iterator<String> itr = linkedPropsMap.keySet().iterator();
	            	// Linked-attribute lookups on the OBJECT_GUID path take UVH ids, so each guid
	            	// is converted first. Guids missing from ObjectUVHCache become 0L, which keeps
	            	// the positions aligned with guids.
	            	Object[] uvhIds  = new Object[multipleValuesSids.size()];
	                for(int i = 0; i < (guids.length); i++)
	    			{
	    				Long uvhId = ObjectUVHCache.getInstance().getUniqueId((String)guids[i]);
	    				if(uvhId != null)
	    				{
	    					uvhIds[i] = uvhId;
	    				}
	    				else
	    				{
	    					uvhIds[i] = 0L;
	    				}
	    			}
	            	
	            	//adding linked attributes props to cache
	            	while(itr.hasNext()) {
	            		String ldapName = itr.next();
	        			ArrayList<Properties> tableValues = linkedPropsMap.get(ldapName);
	        			
	                    //getting columnList from props
	        			ArrayList<String> colList = new ArrayList<>();
	        			for(Properties props : tableValues) {	                        
		                    String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
		                	colList.add(columnName);
		                }
	                    Hashtable<Long, ArrayList<Properties>> linkedAttrProp = null ;
	                    if("member".equalsIgnoreCase(ldapName)) {
		                	// On the OBJECT_GUID path, cached values are always allowed and the
		                	// view is "default", whatever viewOf is.
		                	linkedAttrProp = LinkedAttributesUtil.getMembers(uvhIds, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue(), "default");
	                    }
	                    else if("memberOf".equalsIgnoreCase(ldapName)) {
		                	linkedAttrProp = LinkedAttributesUtil.getMemberOf(uvhIds, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue() , "default");
	                    }
	                    else if("directReports".equalsIgnoreCase(ldapName)) {
		                		linkedAttrProp = LinkedAttributesUtil.getDirectReports(uvhIds, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
	                    }
	                    //inserting values into cache
	                    if(!(linkedAttrProp == null || linkedAttrProp.isEmpty())) {
	                    	
	                    	for(Object uvhId : uvhIds) {
	                    		
	                    		//getting guid
	                    		String id = ObjectUVHCache.getInstance().getGuid(Long.valueOf(uvhId.toString()));
	                    		// The UVH id is mapped back to a guid to find the object's entry.
	                    		// Ids with no guid, including the 0L placeholders, are skipped.
	                    		if(id != null) {
	                    			//attribId and values list
	                    			Hashtable attributeIds = (Hashtable)multipleValuesSids.get(id);
	                    			for(Properties attrProp : tableValues)
				                    {
				                    		Integer attribId = (Integer) attrProp.get("ATTRIB_ID");
				                    		String col = attrProp.getProperty("ATTRIB_COLUMN_NAME");
				                    		
				                    		ArrayList values = (ArrayList) attributeIds.get(attribId);
				                    		if(values == null)
				                    		{
				                    			values = new ArrayList();
				                    			attributeIds.put(attribId, values);
				                    		}
				                    		try
				                    		{
				                    			ArrayList<Properties> props = linkedAttrProp.get(Long.valueOf(uvhId.toString()));
				                    			if(!(props == null || props.isEmpty())) {
			                    					for(Properties valueProps : props) {
					                    				String value = valueProps.getProperty(col);
					                    				if(value == null)
							                			{
							                				value = "-";
							                			}
							                			values.add(value);
							                		}
				                    			}
				                    			else{
				                    				values.add("-");
			                    				}
				                    		}
				                    		catch (NumberFormatException nfe)
				                    		{
				                    			values.add("-");
				                    		}
				                    		
				                    }
	                    			
	                    		}
	                    	}
	                    }
	            	}
	            }
			}
			catch (Exception e) {
	        	// Every failure is only printed, so callers get whatever was filled in before the
	        	// error.
	        	e.printStackTrace();
			}
	    }
	   
		
	    
	    /**
	     * Handles only relational attributes whose LDAP name is member. Rows are matched by
	     * OBJECT_GUID and stored under the tableKey value of the matching result row.
	     */
	    public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria criteria, ArrayList resultList)
	    {
	        try
	        {       
	        	//guid:tableKey 
	        	Hashtable guidVsTablekey = new Hashtable();
	            for(int i = 0;i<resultList.size();i++)
	            {
	            	// will Contain Either Object Guid and Table_Key(Unique Id or Objectguid) and Table_Key will be the Key for multipleValues
	            	Hashtable resultTable = (Hashtable)resultList.get(i);
	            	// Each result row's value at key 11115 is paired with its tableKey value, so
	            	// rows found by guid can be stored under the key used in multipleValuesSids.
	            	// Duplicate guids keep the last key.
	            	Object guid = resultTable.get(11115);
	            	Object key = resultTable.get(tableKey);
	            	guidVsTablekey.put(guid,key);
	            }
				
	            
	            ArrayList checkList = new ArrayList();
	            for(int i = 0; i < attributeList.size(); i++)
	            {
	                Properties attributeProp = (Properties)attributeList.get(i);
	                Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
	                String ldapName = (String)attributeProp.get("ATTRIB_LDAP_NAME");
				
	                if(!relationalType.equals(0) && ldapName.equalsIgnoreCase("member"))
	                {
	                    String tableName = attributeProp.getProperty("TABLE_NAME");
	                    String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
	                    Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
	                    if(!checkList.contains(tableName))
	                    { 
	                    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	                    Object[] guids = new Object[guidVsTablekey.size()];
	                    int j = 0;
	                    Enumeration e = guidVsTablekey.keys();
	                    while (e.hasMoreElements())
	                    {
	                        guids[j] = e.nextElement();
	                        j++;
	                    }
	                    Criteria crit = null;
	                    if(criteria == null)
	                    {
	                        crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guids, 8);
	                    }
	                    else
	                    {
	                        crit = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guids, 8));
	                    }

	                    sq.setCriteria(crit);
	                    sq.addSelectColumn(Column.getColumn(tableName, "*"));
	                    DataObject dataObj = CommonUtil.getPersistence().get(sq);
	                    if(!dataObj.isEmpty())
	                    {
	                        Iterator it = dataObj.getRows(tableName);
	                        while (it.hasNext()) 
	                        {
	                            Row r = (Row)it.next();
	                            Object s = r.get("OBJECT_GUID");
	                            // The attribute list for this table is fetched again for every
	                            // row. The result is the same each time.
	                            ArrayList tableValues = getTableAttributes(attributeList,tableName);
	                            Hashtable attributeIds = (Hashtable)multipleValuesSids.get(guidVsTablekey.get(s));
	                                for(int k = 0; k < tableValues.size(); k++)
	                                {
	                                    Properties props = (Properties)tableValues.get(k);
	                                    ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
	                                    if(values == null)
	                                    {
	                                        values = new ArrayList();
	                                        attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
	                                    }
	                                    values.add(r.get((String)props.get("COLUMN_NAME")));
	                                }
	                            }
	                        }
	                    checkList.add(tableName);
	                    }
	                    
	                }
	            }
	        }
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
	        }
	    }
	
	
	    
	    /**
	     * Returns one Properties per attribute stored in the given table, holding ATTRIB_ID and
	     * COLUMN_NAME. It is empty when nothing matches or when the query fails. attributeList is
	     * not read.
	     */
	    public static ArrayList getTableAttributes(ArrayList attributeList, String tableName)
	    {
	        ArrayList tableValues = new ArrayList();
	        try
	        {
	            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(ReportsUtil.ADSM_ATTRIBUTE_DETAILS));
	            sq.addSelectColumn(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_ID"));
	            sq.addSelectColumn(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_COLUMN_NAME"));
	            Criteria crit = new Criteria(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "TABLE_NAME"), tableName, 0);
	            sq.setCriteria(crit);
	            DataObject obj = CommonUtil.getPersistence().get(sq);
	            if(!obj.isEmpty())
	            {
	                Iterator it = obj.getRows(ReportsUtil.ADSM_ATTRIBUTE_DETAILS);
	                while(it.hasNext())
	                {
	                    Row r = (Row)it.next();
	                    Properties p = new Properties();
	                    p.put("ATTRIB_ID", (Integer)r.get("ATTRIB_ID"));
	                    p.put("COLUMN_NAME", (String)r.get("ATTRIB_COLUMN_NAME"));
	                    tableValues.add(p);
	                }
	            }
	        }
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
	        }
	        return tableValues;
	    }
	    
	    public static Integer getSIDReportCount(Long generationId, String resultTableName)
	    {
	        return getSIDReportCount(generationId, resultTableName, null);
	    }
	    
	    /**
	     * Counts rows of resultTableName for one generation id, narrowed further by c when it is
	     * given. It returns null if the count fails.
	     */
	    public static Integer getSIDReportCount(Long generationId, String resultTableName, Criteria c)
	    {
	        Integer ret = null;
	        SelectQuery sq = null;
	        try
	        {
	            Column countColumn = Column.getColumn(null, "*");
	            Criteria crit = new Criteria(Column.getColumn(resultTableName,"REPORT_GENERATION_ID"), generationId, 0);
	            if(c!=null){
	            	crit = crit.and(c);
	            }
	            sq = new SelectQueryImpl(Table.getTable(resultTableName));
	            sq.addSelectColumn(countColumn.count());
	            sq.setCriteria(crit);
	            ret = DBUtil.getCount(sq);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        
	        return ret;
	    }
	    
	    /**
	     * These overloads fill the missing filter config, member mode and criteria map with null,
	     * "" and null before delegating.
	     */
	    public static Integer getSIDReportCount(Long generationId, ArrayList tableNames, Criteria c, String resultTableName)
	    {
	    	return getSIDReportCount(generationId, tableNames, c, resultTableName, null, "", null);
	    }
	    
	    public static Integer getSIDReportCount(Long generationId, ArrayList tableNames, Criteria c, String resultTableName,String isMemberOfOrMembers,HashMap memberBasedCriteriaMap)
	    {
	        return getSIDReportCount(generationId, tableNames, c, resultTableName, null, isMemberOfOrMembers, memberBasedCriteriaMap);
	    }
	   
	    public static Integer getSIDReportCount(Long generationId, ArrayList tableNames, Criteria c, String resultTableName, ReportFilterConfig reportFilterConfig)
	    {
	    	return getSIDReportCount(generationId, tableNames, c, resultTableName, reportFilterConfig, null, "", null);
	    }
	    
	    public static Integer getSIDReportCount(Long generationId, ArrayList tableNames, Criteria c, String resultTableName, ReportFilterConfig reportFilterConfig, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap)
	    {
	    	return getSIDReportCount(generationId, tableNames, c, resultTableName, reportFilterConfig, null, isMemberOfOrMembers, memberBasedCriteriaMap);
	    }
}
