package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants
{
    private static Logger logg = Logger.getLogger("FcLogger");
    
    // Bulk table related queries
    public static ArrayList getBulkStatusMessages (Long objectCreationId) {
    	// Rows of this creation id whose CREATION_MESSAGE is not null.
    	ArrayList list = new ArrayList();
    	try{
    		Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_MESSAGE"), null, QueryConstants.NOT_EQUAL));
    		
    		DataObject dataObject = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", criteria);
    		
    		
    		for (Iterator iter = dataObject.getRows("FcBulkObjectIndexDetails"); iter.hasNext();) {
				Row row = (Row)iter.next();
				String message = (String) row.get("CREATION_MESSAGE");
				list.add(message);
			}
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
	return list;
    }
    
    /**
     * Expects one row per OBJECT_INDEX_ID; if none matches, getRow returns null, the exception is
     * caught, and "" is returned.
     */
    public static String getValidationStatusMsg(Long objectIndexId){
    	String validationStatusMsg = "";
    	try {
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails",crit);
			Row row = dataObj.getRow("FcBulkObjectIndexDetails");
			validationStatusMsg = row.get("VALIDATION_STATUS_MESSAGE") == null ? "" : (String) row.get("VALIDATION_STATUS_MESSAGE");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return validationStatusMsg;
    }
    
      /**
       * Returns true as soon as one row in the window has a non-empty VALIDATION_STATUS_MESSAGE.
       * With startIndex -1 all rows of the creation id are checked.
       */
      public static boolean isAnyObjectHasValidationError(Long objectCreationId,int startIndex, int range){
    	try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "*"));
			if(startIndex != -1) {//For pagination
				query.setRange(new Range(startIndex, range));
				// Descending sort on the message makes rows that have messages come first, so
				// paging sees them before rows without one. How nulls sort depends on the
				// database.
				query.addSortColumn(new SortColumn(Column.getColumn("FcBulkObjectIndexDetails", "VALIDATION_STATUS_MESSAGE"), false));
			}
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get(query);
			for (Iterator it = objectIndexDetailsDO.getRows("FcBulkObjectIndexDetails"); it.hasNext();) {
				Row objectIndexRow = (Row)it.next();
				String validationStatusMsg = objectIndexRow.get("VALIDATION_STATUS_MESSAGE") == null ? "" : (String) objectIndexRow.get("VALIDATION_STATUS_MESSAGE");
				if(!validationStatusMsg.equals("")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    public static int getBulkObjectDetailsTotalCount(Long objectCreationId) {
    	int totalCount = 0;
    	try {
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"),objectCreationId,QueryConstants.EQUAL);
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails",crit);
			if (objectIndexDetailsDO.containsTable("FcBulkObjectIndexDetails")) {
				totalCount = objectIndexDetailsDO.size("FcBulkObjectIndexDetails");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return totalCount;
    }
    
    /**
     * Counts the objects of a creation id whose creation status is one of the given statuses.
     * 
     * @param objectCreationId the bulk creation id
     * @param failureCreationStatus the creation statuses counted as failures
     * @return the number of matching objects
     */
	public static int getBulkObjectDetailsFailureCount(Long objectCreationId, String[] failureCreationStatus) {
		int totalCount = 0;
		try {
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"),
					objectCreationId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column
					.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"), failureCreationStatus,
					QueryConstants.IN));
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", crit);
			if (objectIndexDetailsDO.containsTable("FcBulkObjectIndexDetails")) {
				totalCount = objectIndexDetailsDO.size("FcBulkObjectIndexDetails");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalCount;
	}
    
    /**
     * Returns empty Properties when no row exists. LAYOUT_ID is stored as a Long, -1 when null, so
     * read it with get rather than getProperty.
     */
    public static Properties getObjectCreationIdDetails(Long objectCreationId) {
    	Properties prop = new Properties();
    	try {
			Criteria cri = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("FcBulkObjectCreationDetails", cri);
			if(!dataObject.isEmpty()){
				Row r = dataObject.getFirstRow("FcBulkObjectCreationDetails");
				
				prop.put("DOMAIN_NAME", (r.get("DOMAIN_NAME") == null ? "" : (String)r.get("DOMAIN_NAME")));
				prop.put("CONTAINER_NAME", (r.get("CONTAINER_NAME") == null ? "" : (String)r.get("CONTAINER_NAME")));
				prop.put("LAYOUT_ID", (r.get("LAYOUT_ID") == null ? -1L : (Long)r.get("LAYOUT_ID")));
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
    	return prop;
    }
    
    public static ArrayList<Long> getObjectIndexIds(Long objectCreationId){
    	ArrayList<Long> objectIndexIds = new ArrayList<Long>();
    	try {
			Criteria objectCrit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", objectCrit);
			if(!obj.isEmpty()){
				for (Iterator it = obj.getRows("FcBulkObjectIndexDetails"); it.hasNext();) {
					Row objectRow = (Row)it.next();
					objectIndexIds.add((Long) objectRow.get("OBJECT_INDEX_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return objectIndexIds;
    }
    
	/**
	 * An empty id list gives an IN criterion with no values; any error yields an empty list. Order
	 * follows the rows returned, not the input ids.
	 */
	public static List<String> getObjectIndexGUIDs(List<Long> objectIndexIds) {
		List<String> objectIndexGUIDs = new ArrayList<String>();
		try {
			Criteria objectCrit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),
					objectIndexIds.toArray(), QueryConstants.IN);
			DataObject obj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", objectCrit);
			if (!obj.isEmpty()) {
				for (Iterator it = obj.getRows("FcBulkObjectIndexDetails"); it.hasNext();) {
					Row objectRow = (Row) it.next();
					objectIndexGUIDs.add((String) objectRow.get("OBJECT_GUID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectIndexGUIDs;
	}


	/**
	 * Returns null, not an empty map, when objectIndexIds is empty or when an exception occurs
	 * before line 188; callers must null-check. Maps each OBJECT_INDEX_ID to a map of its
	 * SAM_ACCOUNT_NAME and PASSWORD.
	 */
	public static HashMap getObjectIndexDetails(ArrayList<Long> objectIndexIds) {
		HashMap detailsMap = null;
		try {
			if(objectIndexIds.size()>0){
				detailsMap = new HashMap();
				Long[] ids = objectIndexIds.toArray(new Long[objectIndexIds.size()]);
				Criteria crit = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), ids, QueryConstants.IN);
				crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), Integer.valueOf(FcExecuteActionConstants.resultDataId), QueryConstants.EQUAL));
				DataObject dObj = CommonUtil.getPersistence().get("FcBulkUserSingleVals", crit);
				for (Iterator it = dObj.getRows("FcBulkUserSingleVals"); it.hasNext();) {
					Row row = (Row)it.next();
					String samname = (String) row.get("SAM_ACCOUNT_NAME");
					String pwd = (String) row.get("PASSWORD");
					Long objId = (Long) row.get("OBJECT_INDEX_ID");
					HashMap temp = new HashMap();
					temp.put("SAM_ACCOUNT_NAME", samname);
					temp.put("PASSWORD", pwd);
					detailsMap.put(objId, temp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detailsMap;
	}
	

/**
 * Returns null when objectIndexIds is empty. Keys are SAM_ACCOUNT_NAME values, so two rows with
 * the same name keep only the password of the last row read, and a null name becomes the null key.
 */
public static HashMap getSamVsPwdDetails(ArrayList<Long> objectIndexIds) {
	HashMap detailsMap = null;
	try {
		if(objectIndexIds.size()>0){
			detailsMap = new HashMap();
			Long[] ids = objectIndexIds.toArray(new Long[objectIndexIds.size()]);
			Criteria crit = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), ids, QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), Integer.valueOf(FcExecuteActionConstants.resultDataId), QueryConstants.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get("FcBulkUserSingleVals", crit);
			for (Iterator it = dObj.getRows("FcBulkUserSingleVals"); it.hasNext();) {
				Row row = (Row)it.next();
				String samname = (String) row.get("SAM_ACCOUNT_NAME");
				String pwd = (String) row.get("PASSWORD");
				detailsMap.put(samname, pwd);
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return detailsMap;
}

	/**
	 * Builds per-object attribute values keyed by the object index id as a string. When
	 * userProperties is given, values go into it and the returned map stays empty; otherwise they
	 * go into the returned map. The caller's ldapNames set is modified in place.
	 */
	public static Map fillSingleObjProps(ArrayList<Long> userIndexList, HashSet<String> ldapNames, Long templateCategoryId,
			JSONObject userProperties, Integer attribStartRange, Integer attribEndRange, Integer objectId) {
		Map layoutProps = new HashMap();
		try{
//			attribStartRange and attribEndRange restrict the attributes by ATTRIB_ID
			if(!ldapNames.contains("sAMAccountName")) {
				ldapNames.add("sAMAccountName");
			}
			// The objectId != -1 test is implied by objectId == 4. Unboxing throws
			// NullPointerException if objectId is null, which is caught below and yields an empty
			// or partial result.
			if(objectId != -1 && objectId == 4) {
				ldapNames.add("name");
			}
        	ArrayList attributeList = getAttributeDetailsForBulkTables(ldapNames, attribStartRange, attribEndRange, false);
        	Integer userIndexType = 2;
        	// Keys of the returned table are "<index>_<type>", e.g. index 15 with type 2 gives
        	// "15_2"; line 248 must build the same form.
        	Hashtable finalDO = FcLayoutViewHandler.getObjectDetailsFromDB(userIndexList.toArray(new Long[userIndexList.size()]),userIndexType,templateCategoryId);
        	for (Long userIndex : userIndexList) {
        		// resultDO is null if the table has no entry for this index; the next getRows call
        		// then throws and the outer catch ends processing for all remaining users.
        		DataObject resultDO = (DataObject) finalDO.get(userIndex+"_"+userIndexType);
    			for(int i = 0; i < attributeList.size(); i++){
        			Properties props = (Properties) attributeList.get(i);
        			String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
        			String ldapName = props.getProperty("ATTRIB_LDAP_NAME");
        			String mulTable = props.getProperty("BULK_LAYOUT_TABLE_NAME");
        			Integer relType = (Integer) props.get("RELATIONAL_TYPE");
        			String ldapValue = "-";
        			
        			// Manager values in the single-value table are skipped here, so the manager DN
        			// branch at line 291 only sees manager values from other tables.
        			if( (mulTable.equalsIgnoreCase("FcBulkUserSingleVals")) && (ldapName.equalsIgnoreCase("manager")) ){
        				continue;
        			}
        			if(resultDO.getRows(mulTable) != null){
        				try{
	        				// Only RELATIONAL_TYPE 1 reads multiple values; any other type,
	        				// including null, takes the single-value path. A null relType throws
	        				// here and the attribute is skipped by the inner catch.
	        				if(relType.equals(new Integer(1))){ //RelType 1 - Multiple Values
	    						String dbValue = FcLayoutViewHandler.getMultipleValues(resultDO, mulTable, columnName, "OBJECT_INDEX_ID", userIndex);
	    						if(dbValue != null){
	    							ldapValue = dbValue;
	    						}
	    					} else { // Otherwise - Single Values
	    						// If no row matches, row is null and the following get throws; the
	    						// inner catch logs it as a missing column and the attribute is
	    						// skipped for this user.
	    						Row row = resultDO.getRow(mulTable, new Criteria(Column.getColumn(mulTable,"OBJECT_INDEX_ID"),userIndex,QueryConstants.EQUAL));
	    						String dbValue = (String) row.get(columnName);
	    						if(dbValue != null){
//	    							Unselected country values are shown as "-"
	    							if((ldapName.equalsIgnoreCase("countryCode") || ldapName.equalsIgnoreCase("c") || ldapName.equalsIgnoreCase("co")) 
	    									&& (dbValue.equalsIgnoreCase("-1") || dbValue.equalsIgnoreCase("**") || dbValue.equalsIgnoreCase("admp.mgmt.user_mgmt.cre_single_user.text.sel_cntry"))) {
	    								dbValue = "-";
	    							}
	    							ldapValue = dbValue;
	    						}
	        				}
	        				// When userProperties already holds this user's map, it must be a
	        				// HashMap or the cast fails and the attribute is skipped.
	        				if(userProperties != null) { //Values are filled into userProperties when it is given
		        				if(userProperties.isNull((userIndex.toString())))
		        		        	userProperties.put(userIndex.toString(), new HashMap());
		        				HashMap mgmtProps = (HashMap) userProperties.get(userIndex.toString());
		        				// An existing non-null value other than "-" is never overwritten,
		        				// so a value filled earlier wins over this table's value.
		        				if(!mgmtProps.containsKey(ldapName) || mgmtProps.get(ldapName) == null || ((String)mgmtProps.get(ldapName)).equalsIgnoreCase("-")) // Keeping existing values
		        					mgmtProps.put(ldapName, ldapValue);
	        				} else { //Otherwise values are filled into layoutProps
		        				if(layoutProps.get(userIndex.toString()) == null) {
		        					layoutProps.put(userIndex.toString(), new HashMap());
		        				}
		        				HashMap mgmtProps = (HashMap) layoutProps.get(userIndex.toString());
		        				mgmtProps.put(ldapName, ldapValue);
		        				if(ldapName.equalsIgnoreCase("manager")) { //extracting the name from the manager DN
		        					String manager = (String) mgmtProps.get("manager");
		        					// manager cannot be null here because ldapValue defaults to
		        					// "-" and is only replaced by non-null values.
		        					if(!manager.equalsIgnoreCase("-") && !manager.equalsIgnoreCase("")) 
		        						mgmtProps.put(ldapName, StrUtil.getNameFromDN(manager));
		        				}
		        				// ldapNames always has "sAMAccountName" added, and the
		        				// equalsIgnoreCase match also covers that spelling.
		        				if(ldapName.equalsIgnoreCase("samAccountName")) {
		        					mgmtProps.put("jsp.login.user_name", ldapValue);
		        				} else if(ldapName.equalsIgnoreCase("password")) {
		        					mgmtProps.put("admp.common.attrib_disp_name.password", ldapValue);
		        				} else if(ldapName.equalsIgnoreCase("name") && objectId != -1 && objectId == 4) { 
		        					mgmtProps.put("jsp.login.user_name", ldapValue);
		        				}
	        				}
        				} catch(Exception ex){
//        					The column may be missing from the bulk table
        					logg.log(Level.INFO,"Skipping Column "+ columnName +" which is not in the "+mulTable+" table");
        				}
        			}
        		}
    			
    			// Custom attribute values of the user; repeated names are joined with ", "
    			String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
    			
    			// Runs for every user even if attributeList is empty. If custAttrTableName has no
    			// rows in resultDO, getRows may return null and the iteration throws into the
    			// outer catch.
    			for (Iterator ite = resultDO.getRows(custAttrTableName); ite.hasNext();) {
    				Row row = (Row)ite.next();
    				if (row != null) {
    					String customLdapName = (String) row.get("CUSTOM_ATTRIB_NAME");
    					String customLdapValue = (String) row.get("CUSTOM_ATTRIB_VALUE");
    					customLdapValue = customLdapValue == null ? "": customLdapValue;
    					// The null check is always true after line 319; empty values are never
    					// stored, so a custom attribute with only empty values stays absent.
    					if (customLdapValue != null && !customLdapValue.isEmpty()) {
    						if (userProperties != null) {
        						if(userProperties.isNull(userIndex.toString())) userProperties.put(userIndex.toString(), new HashMap());
        						HashMap mgmtProps = (HashMap) userProperties.get(userIndex.toString());
        						String prevValue = (String)mgmtProps.get(customLdapName);
        						// Repeated CUSTOM_ATTRIB_NAME rows accumulate, e.g. "a" then "b"
        						// gives "a, b". A value already present in userProperties from an
        						// earlier call is also prefixed.
        						if(prevValue != null) {
        							customLdapValue = prevValue+", "+customLdapValue;
        						}
        						mgmtProps.put(customLdapName, customLdapValue);
        					} else {
        						if(layoutProps.get(userIndex.toString()) == null) layoutProps.put(userIndex.toString(), new HashMap());
        						HashMap mgmtProps = (HashMap) layoutProps.get(userIndex.toString());
        						String prevValue = (String)mgmtProps.get(customLdapName);
        						if(prevValue != null) {
        							customLdapValue = prevValue+", "+customLdapValue;
        						}
        						mgmtProps.put(customLdapName, customLdapValue);
        					}
    					}
    				} 
    			}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return layoutProps;
	}
	
	/**
	 * Returns one Properties per attribute in ATTRIB_ID ascending order; an empty list on no match
	 * or on error. When includeCustomAttribute is true, BULK_LAYOUT_TABLE_NAME is left out of each
	 * entry, so callers reading it must pass false.
	 */
	public static ArrayList getAttributeDetailsForBulkTables(HashSet<String> ldapNames, Integer attribStartRange, Integer attribEndRange, Boolean includeCustomAttribute) {
		ArrayList attributeList = new ArrayList();
		DataObject dataObj = null;
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("ADSMAttributeDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
			sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), true));
			Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapNames.toArray(new String[ldapNames.size()]), QueryConstants.IN);
//			restrict to attributes whose ATTRIB_ID lies within the given range
			if(attribStartRange != null && attribEndRange != null) {
				// The range applies only when both bounds are given and is inclusive, e.g. 10 and
				// 20 keeps ATTRIB_IDs 10 through 20.
				criteria = criteria.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribEndRange, QueryConstants.LESS_EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribStartRange, QueryConstants.GREATER_EQUAL));
			}
//			without custom attributes, skip attributes with no bulk table or in the custom attribute table
			if(includeCustomAttribute == false) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"), null, QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"), "", QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"), "FcBulkUserCustomAttrVals", QueryConstants.NOT_EQUAL));
			}
			sq.setCriteria(criteria);
			dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				for(Iterator ite = dataObj.getRows("ADSMAttributeDetails"); ite.hasNext();) {
					Row row = (Row) ite.next();
					Properties prop = new Properties();
					// Properties is a Hashtable, so put throws NullPointerException on a null
					// value; a null column in any row aborts the loop and returns only the entries
					// built so far.
					prop.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
					prop.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
					prop.put("ATTRIB_COLUMN_NAME", (String) row.get("ATTRIB_COLUMN_NAME"));
					if(includeCustomAttribute == false) {
						prop.put("BULK_LAYOUT_TABLE_NAME", (String) row.get("BULK_LAYOUT_TABLE_NAME"));
					}
					prop.put("RELATIONAL_TYPE", (Integer) row.get("RELATIONAL_TYPE"));
					attributeList.add(prop);
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return attributeList;
	}
}
