/*
 * Splits directory attributes into a multi-DC group and a non-multi-DC group, and shapes each for
 * reporting: LDAP name lists, per-table column lists and per-row property tables. Most methods
 * read ADSMAttributeDetails rows for a set of attribute ids and use isSupportedAttribute as the
 * single test for which group a row joins. The multi-DC paths first widen the id set through
 * addDependencyAttributes, which changes the caller's list in place. Other helpers then group the
 * returned property tables by TABLE_NAME, or pull GUIDs, domains and column orders from them. The
 * class keeps no state besides its logger.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiDCUtil {

  /**
   * Uses the shared "ReportLogger" logger, so the FINE dumps of computed lists appear with other
   * report logs.
   */
  private static Logger logger=Logger.getLogger("ReportLogger");
  
  public static ArrayList getNonMultiDCAttributes(DataObject cvcDataDO) {
    return getNonMultiDCAttributes(cvcDataDO, null);
  }
  
  
  /**
   * When cvcDataDO is null, the attribute ids come from reportDetails instead. Names are
   * deduplicated because several ids can share one LDAP name. Any exception is printed and the
   * list built so far is returned. Unlike the multi-DC variant, no dependency ids are added here.
   */
  public static ArrayList getNonMultiDCAttributes(DataObject cvcDataDO, Hashtable reportDetails) {
    ArrayList attributes = new ArrayList();
    try {
      ArrayList attributeIds = new ArrayList();
      
      if (cvcDataDO != null) {
        attributeIds = ReportAttributesUtil.getAttributeIds(cvcDataDO, null);
      } else {
        attributeIds = ReportAttributesUtil.getAttributeIds(reportDetails, null);
      }
      
      // Loads the ADSMAttributeDetails rows for the collected ids, one query for all of them.
      DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
      Iterator attributeIt = attributeDO.getRows("ADSMAttributeDetails");
      
      while (attributeIt.hasNext()) {
        Row r = (Row)attributeIt.next();
        String ldapName = (String)r.get("ATTRIB_LDAP_NAME");
        String columnName = (String)r.get("ATTRIB_COLUMN_NAME");
        if (!attributes.contains(ldapName) && !isSupportedAttribute(ldapName, columnName)) {
          attributes.add(ldapName);
        }
      }
      
      // pwdLastSet pulls in msDS-ResultantPSO, so a list holding only pwdLastSet ends as
      // [pwdLastSet, msDS-ResultantPSO].
      if (attributes.contains("pwdLastSet") && !attributes.contains("msDS-ResultantPSO")) {
        attributes.add("msDS-ResultantPSO");
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    logger.log(Level.FINE, "Non MultiDC Attributes list : "+attributes);
    return attributes;
  }
  
  /**
   * Works like getNonMultiDCAttributes but keeps the rows that pass isSupportedAttribute. The id
   * list is first widened by addDependencyAttributes.
   */
  public static ArrayList getMultiDCAttributes(DataObject cvcDataDO) {
    ArrayList attributes = new ArrayList();
    try {
      ArrayList attributeIds = ReportAttributesUtil.getAttributeIds(cvcDataDO, null);
      addDependencyAttributes(attributeIds);
      
      DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
      Iterator attributeIt = attributeDO.getRows("ADSMAttributeDetails");
      
      while (attributeIt.hasNext()) {
        Row r = (Row)attributeIt.next();
        String ldapName = (String)r.get("ATTRIB_LDAP_NAME");
        String columnName = (String)r.get("ATTRIB_COLUMN_NAME");
        if (!attributes.contains(ldapName) && isSupportedAttribute(ldapName, columnName)) {
          attributes.add(ldapName);
        }
      }
      
      // lastLogon and lastLogonTimestamp are always returned as a pair; whichever is present adds
      // the other. These two checks are mutually exclusive, so at most one name is added.
      if (attributes.contains("lastLogon") && !attributes.contains("lastLogonTimestamp")) {
        attributes.add("lastLogonTimestamp");
      }
      
      if (attributes.contains("lastLogonTimestamp") && !attributes.contains("lastLogon")) {
        attributes.add("lastLogon");
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    logger.log(Level.FINE, "MultiDC Attributes list : "+attributes);
    return attributes;
  }
  
  /**
   * Returns true when the LDAP name matches one of seven names (case-insensitive), or when the
   * column is DOMAIN_CONTROLLER_NAME. For example, ("mail", "DOMAIN_CONTROLLER_NAME") gives true,
   * and ("mail", null) gives false. ldapName must not be null, because equalsIgnoreCase is called
   * on it.
   */
  public static boolean isSupportedAttribute(String ldapName, String columnName) {
    if (!ldapName.equalsIgnoreCase("lastLogon") && !ldapName.equalsIgnoreCase("logonCount") && !ldapName.equalsIgnoreCase("badPwdCount") && !ldapName.equalsIgnoreCase("badPwdTime") && !ldapName.equalsIgnoreCase("lastLogonTimestamp") && (!ldapName.equalsIgnoreCase("badPasswordTime") && !ldapName.equalsIgnoreCase("bitlockerstatus"))) {
      if (columnName != null && columnName.equalsIgnoreCase("DOMAIN_CONTROLLER_NAME")) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  
  /**
   * Collects the attribute ids of each object id in cvcDO into a map keyed by object id, then
   * hands them to the list-based overload. Failures are printed and yield an empty list.
   */
  public static ArrayList getMultiDCAttributeProps(DataObject cvcDO) {
    ArrayList multidcAttributes = new ArrayList();
    try {
      Hashtable attribDetails=new Hashtable();
      ArrayList objectIds=CVCDataUtil.getObjectIds(cvcDO);
      for(int i=0;i<objectIds.size();i++){
        ArrayList attributeIds = ReportAttributesUtil.getAttributeIds(cvcDO, (Integer) objectIds.get(i)); 
        attribDetails.put((Integer) objectIds.get(i),attributeIds);             
      }
      multidcAttributes=MultiDCUtil.getMultiDCAttributeProps(objectIds, attribDetails);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return multidcAttributes;
  }

  /**
   * reportDetails must hold an "objectIds" list. multiDCAttribsInFilters needs an entry for every
   * one of those ids; a missing entry throws, and the catch then returns an empty list.
   * Filter-only attribute ids are appended so their columns are fetched too.
   */
  public static ArrayList getMultiDCAttributeProps(Hashtable reportDetails,Hashtable multiDCAttribsInFilters) {
    ArrayList multidcAttributes = new ArrayList();
    try {
      Hashtable attribDetails=new Hashtable();
      ArrayList objectIds = (ArrayList)reportDetails.get("objectIds");
      for (int i = 0; i < objectIds.size(); i++) {
        Integer objectId = (Integer)objectIds.get(i);
        ArrayList attributeIds = ReportAttributesUtil.getAttributeIds(reportDetails, objectId);
        ArrayList multiDCAttribs = (ArrayList)multiDCAttribsInFilters.get(objectId);
        if (multiDCAttribs.size() > 0) {
          attributeIds.addAll(multiDCAttribs);
        }
        attribDetails.put(objectId, attributeIds);
      }
      multidcAttributes = getMultiDCAttributeProps(objectIds, attribDetails);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return multidcAttributes;

  }
   
  
  
  /**
   * Returns one property table per multi-DC row, across all objects in one flat list. The id lists
   * inside attribDetails are widened in place by addDependencyAttributes.
   */
  public static ArrayList getMultiDCAttributeProps(ArrayList objectIds, Hashtable attribDetails) {
    ArrayList multidcAttributes = new ArrayList();
    try {
      for (int i = 0; i < objectIds.size(); i++) {
        ArrayList attributeIds = (ArrayList)attribDetails.get((Integer)objectIds.get(i));
        
        addDependencyAttributes(attributeIds);
        
        DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
        Iterator attributeIt = attributeDO.getRows("ADSMAttributeDetails");
        // sidProp and objClassprop are reset for each object, so they only carry rows from the
        // current object's query.
        Hashtable sidProp=null,objClassprop=null;
        ArrayList uniqueAttributes=new ArrayList();
        while (attributeIt.hasNext()) {
          boolean flag=false;
          Row r = (Row)attributeIt.next();
          String ldapName = (String)r.get("ATTRIB_LDAP_NAME");
          String columnName = (String)r.get("ATTRIB_COLUMN_NAME");
          if(ldapName.equalsIgnoreCase("objectSid"))
            sidProp=getProps(r);
          if(ldapName.equalsIgnoreCase("objectClass"))
            objClassprop=getProps(r);
          
          if (isSupportedAttribute(ldapName, columnName)) {
            multidcAttributes.add(getProps(r));
          }
        
          
        
        }
        // These size checks count the whole accumulated list, not just this object's rows.
        // objectSid is appended once any multi-DC prop exists. objectClass needs two entries,
        // which the appended objectSid may supply. These rows come from getProps, so they hold the
        // full row data.
        if(multidcAttributes.size()>0&&sidProp!=null)
          multidcAttributes.add(sidProp);
        if(multidcAttributes.size()>1&&objClassprop!=null)
          multidcAttributes.add(objClassprop);   
      }            
    } catch (Exception e) {
      e.printStackTrace();
    }
    logger.log(Level.FINE, "MultiDC Attributes Props : "+multidcAttributes);
    return multidcAttributes;
  }

  /**
   * Each group of three ids depends on its own members. If one id of a group is present, the rest
   * are added. For example, [1029, 5] becomes [1029, 5, 1192, 1153], and [5] stays unchanged.
   */
  private static void addDependencyAttributes(ArrayList attributeIds) {
    Integer[] userIds = new Integer[] {
      1029, 1192, 1153
      };
    Integer[] computerIds = new Integer[] {
      3019, 3033, 3023
      };
    
    checkDependency(attributeIds, userIds);
    checkDependency(attributeIds, computerIds);
    
  }

  /**
   * Adds the whole group only if at least one member is already in the list.
   */
  private static void checkDependency(ArrayList attributeIds, Integer[] ids) {
    if (contains(attributeIds, ids)) {
      checkAndAdd(attributeIds, ids);
    }
  }


  /**
   * Returns true as soon as any id in ids is present.
   */
  private static boolean contains(ArrayList attributeIds, Integer[] ids) {
    for (int i = 0; i < ids.length; i++) {
      if (attributeIds.contains(ids[i])) {
        return true;
      }
    }
    return false;
  }



  /**
   * Appends each id that is still missing, keeping its order within the group and adding no
   * duplicates.
   */
  private static void checkAndAdd(ArrayList attributeIds, Integer[] ids) {
    for (int i = 0; i < ids.length; i++) {
      if (!attributeIds.contains(ids[i])) {
        attributeIds.add(ids[i]);
      }
    }
  }
  
  public static Hashtable getNonMultiDCTableColumns(DataObject cvcDataDO) {
    ArrayList attributeIds = ReportAttributesUtil.getAttributeIds(cvcDataDO, null);
    return getNonMultiDCTableColumns(attributeIds);
  }
  
  public static Hashtable getNonMultiDCTableColumns(Hashtable reportDetails) {
    ArrayList attributeIds = ReportAttributesUtil.getAttributeIds(reportDetails, null);
    return getNonMultiDCTableColumns(attributeIds);
  }
  
  
  /**
   * Builds a map of table name to the columns needed for non-multi-DC data, using two passes over
   * rows sorted by ascending ATTRIB_ID. Columns therefore follow id order. Failures are printed
   * and whatever was built is returned.
   */
  public static Hashtable getNonMultiDCTableColumns(ArrayList attributeIds) {
    Hashtable hash = new Hashtable();
    try {
      SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
      sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","*"));
      sq.setCriteria(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
      SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), true);
      sq.addSortColumn(sortcolumn);
      DataObject attributeDO = CommonUtil.getPersistence().get(sq);
      Iterator attributeIt = attributeDO.getRows("ADSMAttributeDetails");
      
      while (attributeIt.hasNext()) {
        Row r = (Row)attributeIt.next();
        String tableName = (String)r.get("TABLE_NAME");
        String columnName = (String)r.get("ATTRIB_COLUMN_NAME");
        String ldapName      = (String)r.get("ATTRIB_LDAP_NAME");
        Integer relationalType = (Integer)r.get("RELATIONAL_TYPE");
        
        // The first pass skips rows with an empty table name, multi-DC rows, sync attributes and
        // RELATIONAL_TYPE 1 rows. Each remaining column is added once per table.
        if (tableName.isEmpty() || isSupportedAttribute(ldapName, columnName) || ADSyncUtil.isSyncAttribute(ldapName) || relationalType.equals(1)) {
          continue;
        }
        
        ArrayList columns = (ArrayList)hash.get(tableName);
        if (columns == null) {
          columns = new ArrayList();
          hash.put(tableName, columns);
        }
        if(!columns.contains(columnName))
        columns.add(columnName);
      }
      
      // The second pass needs a fresh iterator because the first one is spent. It sees every row
      // again, including the ones skipped above.
      attributeIt = attributeDO.getRows("ADSMAttributeDetails");
      
      while (attributeIt.hasNext()) {
        Row r = (Row)attributeIt.next();
        String tableName = (String)r.get("TABLE_NAME");
        Integer relationalType = (Integer)r.get("RELATIONAL_TYPE");
        if (tableName.isEmpty() || ADSyncUtil.isSyncTable(tableName)) {
          continue;
        }
        // Table metadata supplies the primary key and the full column list. Sync tables and empty
        // table names are skipped before this lookup.
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
        List<String> primaryColumns = primaryKeyDef.getColumnList();
        List<ColumnDefinition> columnDefs = tableDef.getColumnList();
        
        ArrayList columns = (ArrayList)hash.get(tableName);
        
        // A RELATIONAL_TYPE 1 table that has no entry yet gets all of its defined columns. A table
        // already in the map gets only its missing primary key columns. A table with no entry and
        // another type is left out. For example, if a type-1 row follows a normal row of the same
        // table, only the key columns are added.
        if (relationalType.equals(1) && columns == null) {
          columns = new ArrayList();
          for (ColumnDefinition coldefn : columnDefs) {
            String columnName = coldefn.getColumnName();
            columns.add(columnName);
          }
          hash.put(tableName, columns);
        } else {
          for (int i = 0; i < primaryColumns.size(); i++) {
            if ((columns != null) && !columns.contains(primaryColumns.get(i))) {
              columns.add(primaryColumns.get(i));
            }
          }
        }
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    logger.log(Level.FINE, "Non MultiDC Cols : "+hash);
    return hash;
  }

  /**
   * Keeps the property tables that fail isSupportedAttribute and whose LDAP name is not
   * bitlockerstatus. The input must hold Hashtables with non-null ATTRIB_LDAP_NAME values.
   */
  public static ArrayList getNonMultiDCAttribs(ArrayList attributes) {
    ArrayList attribIds = new ArrayList();
    try {
      for (int i = 0; i < attributes.size(); i++) {
        Hashtable h = (Hashtable)attributes.get(i);
        String ldapName = (String)h.get("ATTRIB_LDAP_NAME");
        String colName = (String)h.get("ATTRIB_COLUMN_NAME");
        if (!isSupportedAttribute(ldapName, colName) && !ldapName.equalsIgnoreCase("bitlockerstatus")) {
          attribIds.add(h);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return attribIds;
  }
  
  
  /**
   * Keeps only objectClass, bitlockerstatus, objectGUID and objectSID entries, matched
   * case-insensitively, in input order.
   */
  public static ArrayList getNonMultiDCAttribsbitlocker(ArrayList attributes) {
    ArrayList attribIds = new ArrayList();
    try {
      for (int i = 0; i < attributes.size(); i++) {
        Hashtable h = (Hashtable)attributes.get(i);
        String ldapName = (String)h.get("ATTRIB_LDAP_NAME");
        String colName = (String)h.get("ATTRIB_COLUMN_NAME");
        if(ldapName.equalsIgnoreCase("objectClass")||ldapName.equalsIgnoreCase("bitlockerstatus")||ldapName.equalsIgnoreCase("objectGUID")||ldapName.equalsIgnoreCase("objectSID"))
        attribIds.add(h);
         
      }
     
  
    } catch (Exception e) {
      e.printStackTrace();
    }
    return attribIds;
  }
 
  
  /**
   * Groups column names by TABLE_NAME without adding key columns or removing duplicates.
   */
  public static Hashtable getMultiDCTableBitlockerColumn(ArrayList attributeList){
    Hashtable hash = new Hashtable();
    for (int i = 0; i < attributeList.size(); i++) {
      Hashtable attributeProp = (Hashtable)attributeList.get(i);
      String tableName = (String)attributeProp.get("TABLE_NAME");
      ArrayList columns = (ArrayList)hash.get(tableName);
      if (columns == null) {
        columns = new ArrayList();
        hash.put(tableName, columns);
      }
      columns.add(attributeProp.get("ATTRIB_COLUMN_NAME"));
    }
    return hash;
  }

  /**
   * Deduplicates the ATTRIB_ID values from the given property tables, adds dependency ids, then
   * re-reads the rows from the database. objectSid and objectClass are appended with the same size
   * rules as getMultiDCAttributeProps.
   */
  public static ArrayList getMultiDCAttribs(ArrayList attributes) {
    ArrayList attribs = new ArrayList();
    try {
      ArrayList attribIDs = new ArrayList();
      for (int i = 0; i < attributes.size(); i++) {
        Hashtable h = (Hashtable)attributes.get(i);
        Integer attribID = (Integer)h.get("ATTRIB_ID");
        if(!attribIDs.contains(attribID))
        attribIDs.add(attribID);
      }

      addDependencyAttributes(attribIDs);
      
      DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribIDs.toArray(), 8));
      Iterator attributeIt = attributeDO.getRows("ADSMAttributeDetails");
      Hashtable sidProp=null,objClassprop=null;
      while (attributeIt.hasNext()) {
        Row r = (Row)attributeIt.next();
        String ldapName = (String)r.get("ATTRIB_LDAP_NAME");
        String columnName = (String)r.get("ATTRIB_COLUMN_NAME");
        if(ldapName.equalsIgnoreCase("objectSid"))
          sidProp=getProps(r);
        
        if(ldapName.equalsIgnoreCase("objectClass"))
          objClassprop=getProps(r);
        
        if (isSupportedAttribute(ldapName, columnName)) {
          attribs.add(getProps(r));
        }

      }
      if(attribs.size()>0&&sidProp!=null)
        attribs.add(sidProp);
    
      
      if(attribs.size()>1&&objClassprop!=null)
      attribs.add(objClassprop);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return attribs;
  }

 

  /**
   * Gathers the attributes of every table linked to the report, then filters them through
   * getMultiDCAttribs.
   */
  public static ArrayList getMultiDCAttributes(Integer reportId) {
    ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
    ArrayList attributeList = new ArrayList();
    for (int i = 0; i < tableNames.size(); i++) {
      String tableName = (String)tableNames.get(i);
      attributeList.addAll(ReportAttributeHandler.getInstance().getAttributes(tableName, reportId));
    }
    return getMultiDCAttribs(attributeList);
  }
    
    /**
     * Returns a fixed name list that does not depend on any stored data. The three extra names are
     * added only for an exact, case-sensitive match of ADSMUserGeneralDetails.
     */
    public static ArrayList getMultiDCAttributes(String baseTableName) {
      ArrayList<String> multiDCAttrList= new ArrayList<String > ();
      
        multiDCAttrList.add("unique_id");
        multiDCAttrList.add("lastLogon");
        multiDCAttrList.add("lastLogonTimestamp");
      if (baseTableName.equals("ADSMUserGeneralDetails")) {
        multiDCAttrList.add("badPasswordTime");
        multiDCAttrList.add("logonCount");
        multiDCAttrList.add("badPwdCount");
      }
      return multiDCAttrList;
    }


  
  /**
   * Row indexes are 1-based, so value i belongs to column name i-1. Null values are skipped
   * because Properties, like Hashtable, rejects null values.
   */
  public static Hashtable getProps(Row r)
  {

    Properties hash = new Properties();
    ArrayList cols = (ArrayList) r.getColumns();
    for(int i=1;i<=cols.size();i++)
    {
      if(r.get(i)!=null)
        hash.put(cols.get(i-1),r.get(i));
    }
    return hash;
  }
  
  /**
   * Groups distinguished names by the domain mapped to each one. Null entries are skipped. A DN
   * with no mapped domain is logged at INFO and left out of the result.
   */
  public static Hashtable getDomainContainers(ArrayList containerList, Hashtable dnDomainNameMap) {
    Hashtable hash = new Hashtable();
    for(int i=0;i<containerList.size();i++){
      if(containerList.get(i)!=null)
      {
        String dn = (String)containerList.get(i);
      String domain = (String)dnDomainNameMap.get(dn);
        if(domain!=null){
        ArrayList containers = (ArrayList)hash.get(domain);
        if(containers == null){
          containers = new ArrayList();
          hash.put(domain, containers);
        }
        containers.add(dn);
        }else {
          logger.log(Level.INFO, "Container does not exist / moved manually : "+dn);
        }
      }
    }
    return hash;
  }
  
  /**
   * Expects Properties entries. getProperty returns null for non-String values, so such a name
   * would enter the list as null. objectClass is always appended if it is absent.
   */
  public static ArrayList getNativeAttributes(ArrayList attributes) {
    ArrayList list = new ArrayList();
    try {
      for (int i = 0; i < attributes.size(); i++) {
        Properties attributeProp = (Properties)attributes.get(i);
          String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
            list.add(ldapName);
      }
    if(!list.contains("objectClass"))
      list.add("objectClass");
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }
  
  /**
   * Each table's list starts with UNIQUE_ID and OBJECT_GUID, followed by the attribute columns in
   * input order. For example, two attributes of table T give [UNIQUE_ID, OBJECT_GUID, colA, colB].
   * No deduplication is done.
   */
  public static Hashtable getMultiDCTableColumns(ArrayList attributeList) {
    Hashtable hash = new Hashtable();
    for (int i = 0; i < attributeList.size(); i++) {
      Properties attributeProp = (Properties)attributeList.get(i);
      String tableName = attributeProp.getProperty("TABLE_NAME");
      String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
      ArrayList columns = (ArrayList)hash.get(tableName);
      if (columns == null) {
        columns = new ArrayList();
        columns.add("UNIQUE_ID");
        columns.add("OBJECT_GUID");
        hash.put(tableName, columns);
      }
      columns.add(columnName);
    }
    System.out.println("mdc tab cols::" + hash);
    return hash;
  }
  
  
  
  
  /**
   * Tries the objectGUID key first and falls back to objectGuid. It returns the first value of
   * that list, or null when neither key exists.
   */
  public static String getGuid(Properties prop){
    ArrayList guids = (ArrayList)prop.get("objectGUID");
    if(guids==null){
      guids = (ArrayList)prop.get("objectGuid");
    }
    
    if(guids==null) {
      return null;
    }
    String guid = (String)guids.get(0);
    return guid;
  }
  
  
  
  
  
  
  /**
   * Groups the whole property tables, not just column names, under their TABLE_NAME.
   */
  public static Hashtable getMultiDCTableAttribProps(ArrayList attributeList) {
    Hashtable hash = new Hashtable();
    for (int i = 0; i < attributeList.size(); i++) {
      Properties attributeProp = (Properties)attributeList.get(i);
      String tableName = attributeProp.getProperty("TABLE_NAME");
      ArrayList columns = (ArrayList)hash.get(tableName);
      if (columns == null) {
        columns = new ArrayList();
        hash.put(tableName, columns);
      }
      columns.add(attributeProp);
    }
    return hash;
  }

  
  /**
   * Joins the entries with commas and no spaces. For example, [A, B, C] gives "A,B,C", and an
   * empty list gives "".
   */
  public static String getColumnOrder(ArrayList columnOrder) {
    StringBuilder sb = new StringBuilder();
    try{
      for (int i = 0; i < columnOrder.size(); i++) {
        if (i != 0)
          sb.append(",");
        sb.append(columnOrder.get(i));
      }
    }catch(Exception e)
    {
    e.printStackTrace();
  }
    return sb.toString();
  }

  /**
   * Passes a null column, so only the LDAP name test of isSupportedAttribute applies.
   */
  public static ArrayList getNonMultiDCAttributes(ArrayList list) {
    ArrayList ret = new ArrayList();
    for (int i = 0; i < list.size(); i++) {
      String ldap = (String)list.get(i);
      if (!isSupportedAttribute(ldap, null)) {
        ret.add(ldap);
      }
    }
    return ret;
  }
  
  /**
   * Uses case-sensitive matching over five names, unlike the case-insensitive, seven-name test in
   * isSupportedAttribute.
   */
  public static boolean hasMultiDCAttribute(ArrayList<String> attribList) {
    if (attribList.contains("lastLogon") || attribList.contains("lastLogonTimestamp") || attribList.contains("badPasswordTime") || attribList.contains("logonCount") || attribList.contains("badPwdCount")) {
      return true;
    }
    return false;
  }
  
  /**
   * ArrayList.remove drops only the first occurrence of each name, so duplicates stay.
   */
  public static void removeMultiDCAttributes(ArrayList<String> attribList) {
    attribList.remove("lastLogon");
    attribList.remove("lastLogonTimestamp");
    attribList.remove("badPasswordTime");
    attribList.remove("badPwdCount");
    attribList.remove("logonCount");
  }
}
