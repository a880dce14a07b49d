package com.adventnet.sym.adsm.common.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.stream.Collectors;
import org.json.JSONObject;

public class ReportAttributeHandler {

    // Cache of attribute lists keyed by table name, report id and object class
    private Hashtable tableNameAttributesMap = null; 

    // Object class -> (category id -> list of attribute properties)
    private static Hashtable adExplorerObjectClassVsAttrib = null;

    /**
     * This methods returns the list of attributes details like attribute name, data type, etc for the
     * given object class and LDAP attribute names
     */
    public ArrayList getAttributes(String tableName, String objectClass ,ArrayList<String> objectAttrib, Integer reportId) {
        ArrayList attributeList = new ArrayList();
        try {
            String key = null;
            // The cache is consulted and filled only when a report id is given; without one, key
            // stays null and every call queries the database.
            if (reportId != null) {
                key = tableName + "-" + reportId;
                if (objectClass != null) {
                    // The object class is lower-cased before it becomes part of the key, so "User"
                    // and "user" share one cache entry. The lower-cased value is also what reaches
                    // getObjectClassCriteria below.
                    objectClass = objectClass.toLowerCase();
                    // The object class is appended with no separator. For example, table "T",
                    // report 5 and class "user" give the key "T-5user".
                    key = key + objectClass;
                }
                attributeList = (ArrayList) tableNameAttributesMap.get(key);
            }
            // An empty cached list counts as a miss, so a key that once produced no rows is
            // queried again on every call.
            if (attributeList == null || attributeList.size() == 0) {
                attributeList = new ArrayList();
                Table table = Table.getTable("ADSMAttributeDetails");
                SelectQuery selectQuery = new SelectQueryImpl(table);
                Column.getColumn("ADSMAttributeDetails", "TABLE_NAME");
                Criteria objCrit = getObjectClassCriteria(objectClass);

             String[] viewAttributeArray = StrUtil.getStringArray(objectAttrib);
            // The LDAP-name filter is always applied, either on top of the object class criteria
            // or alone when there is none.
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
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "SYNC_IN_MULTI_DC"));
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
                selectQuery.setCriteria(objCrit);
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    // The column order passed here decides which properties each list entry
                    // carries. The list stays empty when no rows match.
                    attributeList = CommonUtil.getList(dataObject, new String[]{"ATTRIB_DISP_NAME", "TABLE_NAME", "ATTRIB_COLUMN_NAME", "DATA_HANDLER_TYPE","RELATIONAL_TYPE","ATTRIB_LDAP_NAME","ATTRIB_DATA_TYPE","ATTRIB_ID","SYNC_IN_MULTI_DC"}, "ADSMAttributeDetails");
                }
                // The result is stored even when it is empty; the size check above still forces a
                // reload on the next call.
                if (key != null) {
                    tableNameAttributesMap.put(key, attributeList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attributeList;
    }

    public static JSONObject getIndexFieldAttributePropsJSON(String attribId) {
        JSONObject attributeProps = new JSONObject();
        try {
            // The cached persistence is read here, so the values reflect the cache rather than a
            // fresh query.
            Criteria crit = new Criteria(new Column("ADSMAttributeDetails", "ATTRIB_ID"),attribId,0);
            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",crit);
            if (!dataObj.isEmpty()) {
                // Only the first matching row is used; any further rows with the same id are
                // ignored.
                Row row = dataObj.getFirstRow("ADSMAttributeDetails");
                attributeProps.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                attributeProps.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                attributeProps.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                attributeProps.put("TABLE_NAME",(String)row.get("TABLE_NAME"));
                attributeProps.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                attributeProps.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                attributeProps.put("SHOW_SEARCH",(String)row.get("SHOW_SEARCH"));
                attributeProps.put("IS_SORT",(Object)row.get("IS_SORT"));
                // FIELD_ID and FIELD_NAME are added only when the attribute is mapped to a field
                // and that field exists. Otherwise the JSON carries the base properties alone.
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

    public HashMap getTotalAttributesIds(){
        HashMap totalAttributesIds = new HashMap();
        try {
            SelectQuery query=new SelectQueryImpl(Table.getTable("ADSMTotalReports"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
            Iterator it = dataObj.getRows("ADSMTotalReports");
            while(it.hasNext()){
                Row row = (Row)it.next();
                // The map is used as a set of attribute ids; every value is Boolean.TRUE.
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

            // The lower bound is the object class start range unless a custom attribute start
            // range is set, which then takes precedence.
            int gThan = objClass.getStartRange();
            if (objClass.getCustomAttribStartRange() != null) {
                gThan = objClass.getCustomAttribStartRange();
            }

            int lThan = objClass.getEndRange();
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), Integer.valueOf(gThan), 4);
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), Integer.valueOf(lThan), 6));
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            // Only attributes with an entry in ADSMCustomIds are meant to be returned, through
            // this join on ATTRIB_ID.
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
                // Each row becomes its own Hashtable. Hashtable rejects null values, so a null
                // column in any row throws and ends the loop; rows added before that are still
                // returned.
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



	public ArrayList removeUnauthorizedColumnProps(Integer reportId, Long loginId, ArrayList<Properties> columnList) {
		// The caller's list is returned unchanged when the LAPS setting is enabled for this login.
		// Otherwise a new filtered list is returned and the input is left untouched.
		ArrayList modList = columnList;
		if ((!HelpdeskUtil.isSettingsEnabledForHDT(loginId, "LAPS_SETTINGS"))) {
			// The LAPS password and expiration columns are dropped for logins without the setting.
			// Every entry must carry ATTRIB_ID, or the equals call throws.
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
           // The map is static, so it is loaded once and shared by all instances. Later database
           // changes are not seen until it is reset.
           if(adExplorerObjectClassVsAttrib == null) {
               initializeAdExplorerAttribs();
           }
           // A null or empty object class returns the empty table. An object class that was not
           // loaded returns null.
           if((objectClass != null && !objectClass.isEmpty())){
               // The lookup is case sensitive and matches the OBJECT_CLASS value exactly as stored
               // in the database.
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
            // The field is assigned before loading starts. If loading fails partway, the partial
            // map stays in place and is not reloaded.
            adExplorerObjectClassVsAttrib = new Hashtable();
            DataObject adExplorerAttribDO = ReportAttributeHandler.getADExplorerAttributesObject();
            // getADExplorerAttributesObject returns null on failure. The resulting exception is
            // caught below and leaves the map empty.
            if (!adExplorerAttribDO.isEmpty()) {
                Iterator it = adExplorerAttribDO.getRows("ADMPADExplorerObjectsViewData");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    ArrayList attributePropsList = new ArrayList();
                    Integer categoryId = (Integer) row.get("CATEGORY_ID");
                    String objectClass = (String) row.get("OBJECT_CLASS");
                    // The rows are filtered within the already fetched DataObject, so there is one
                    // database query for all categories. The PRIORITY ordering from that query
                    // decides the order in each list.
                    Iterator attribIterator = adExplorerAttribDO.getRows("ADSMAttributeMappings", new Criteria(Column.getColumn("ADSMAttributeMappings", "CATEGORY_ID"), categoryId, 0));
                    while (attribIterator.hasNext()) {
                        Row attribRow = (Row) attribIterator.next();
                        Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
                        Properties attributeProp = new Properties();
                        attributeProp.put("ATTRIB_ID", attribId);
                        // Each mapped attribute is expected to have a details row; a missing one
                        // makes the get calls below throw and stops the whole load.
                        Row attribDetailsRow = adExplorerAttribDO.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0));
                        attributeProp.put("ATTRIB_COLUMN_NAME", (String) attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
                        attributeProp.put("ATTRIB_DISP_NAME", (String) attribDetailsRow.get("ATTRIB_DISP_NAME"));
                        attributeProp.put("TABLE_NAME", (String) attribDetailsRow.get("TABLE_NAME"));
                        attributeProp.put("ATTRIB_LDAP_NAME", (String) attribDetailsRow.get("ATTRIB_LDAP_NAME"));
                        attributeProp.put("RELATIONAL_TYPE", (Integer) attribDetailsRow.get("RELATIONAL_TYPE"));
                        // SHOW_SEARCH is stored as a Boolean here, while
                        // getIndexFieldAttributePropsJSON keeps the raw string.
                        attributeProp.put("SHOW_SEARCH", Boolean.parseBoolean((String) attribDetailsRow.get("SHOW_SEARCH")));
                        attributeProp.put("IS_SORT", attribDetailsRow.get("IS_SORT"));
                        // Properties rejects null values, so optional text columns default to "".
                        // The other values put into the table must be non-null for the same
                        // reason.
                        attributeProp.put("TRANSFORMER_CLASS", attribDetailsRow.get("TRANSFORMER_CLASS")!=null ? attribDetailsRow.get("TRANSFORMER_CLASS") : "");
                        attributeProp.put("DATA_HANDLER_TYPE", attribDetailsRow.get("DATA_HANDLER_TYPE"));
                        attributeProp.put("TRIM_SIZE", attribDetailsRow.get("TRIM_SIZE"));
                        attributeProp.put("HELP_TEXT", attribDetailsRow.get("HELP_TEXT")!=null ? attribDetailsRow.get("HELP_TEXT") : "");
                        // Field details are attached only for these two object classes, compared
                        // without regard to case.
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
                    // Several categories can share one object class, so their lists are merged
                    // into one table keyed by category id.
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

    public ArrayList<String> getLdapNameList (Hashtable attributeHash)
    {
        ArrayList<String> attributeList = new ArrayList<String>();

        // Hashtable key order is not defined, so LDAP names from different categories come out in
        // no fixed order. Within a category they keep their list order. Duplicates are kept.
        Enumeration e = attributeHash.keys();
        while (e.hasMoreElements())
        {
            Integer key = (Integer)e.nextElement();
            ArrayList list = (ArrayList)attributeHash.get(key);
            for(int i = 0; i < list.size(); i++)
            {
                Properties prop = (Properties)list.get(i);
                // Every entry must have ATTRIB_LDAP_NAME, or toString throws.
                String ldapName = prop.get("ATTRIB_LDAP_NAME").toString();
                attributeList.add(ldapName);
            }
        }
        return attributeList;
    }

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
            // Only categories of the ADExplorer module are loaded.
            Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeCategories", "MODULE_NAME"), "ADExplorer", 0);
            query.setCriteria(criteria);

            ArrayList list = new ArrayList();
            // The sort on PRIORITY gives the order of the attributes inside each category list
            // built from this object.
            list.add(new SortColumn(Column.getColumn("ADSMAttributeMappings", "PRIORITY"), true));
            query.addSortColumns(list);
            dataObj = CommonUtil.getPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

	/**
	 * The listed ids are removed in place through the iterator, which avoids a
	 * ConcurrentModificationException. Every entry must carry an Integer ATTRIB_ID.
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

	public static void skipO365AttribLists(ArrayList skippedAttrList, ArrayList attributeLists) {
		Iterator<Properties> iter = attributeLists.iterator();
		while(iter.hasNext()) {
			Properties attribProp = iter.next();
			Integer attribId = (Integer) attribProp.get("ATTRIB_ID");
			// contains uses equals, so skippedAttrList must hold Integer ids to match.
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
    		// The set drops duplicate ids and makes each id appear at most once.
    		HashSet<Integer> attribIds=new HashSet<Integer>(attribIdList);
    		if(viewOf.equalsIgnoreCase("memberOf")){
    			// For memberOf, 2012 is added only when none of these four ids is already present.
    			// 2069 and 2070 are always added.
    			if(!(attribIds.contains(2012) || attribIds.contains(1021) || attribIds.contains(3014) || attribIds.contains(10011))) {
    				attribIds.add(2012);
    			}
    			attribIds.addAll(Arrays.asList(new Integer[]{2069, 2070}));			
    		}else if(viewOf.equalsIgnoreCase("member")) {
    			attribIds.addAll(Arrays.asList(new Integer[]{2011, 2071, 2081, 2067, 2068}));
    		}
    		// Only ids that the caller did not already have are fetched. Their order follows the
    		// HashSet, not the order of the insertions above.
    		newAttribIdList=(ArrayList<Integer>)attribIds
    				.stream()
    				.filter(attribute->!attribIdList.contains(attribute))
    				.collect(Collectors.toList());
    		// The new properties are appended in place to the caller's list. On failure the list
    		// is left with whatever was added before the exception.
    		attributeList.addAll(ReportAttributeHandler.getInstance().getAttributeProps(newAttribIdList));
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }


}
