package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the three cached metadata lists as instance state, so every lookup goes through an
 * instance obtained from getInstance or kept by a caller.
 */
public class AddUserHandler {
  /**
   * Shared instance. getInstance fills it lazily, and updateHandler replaces it with a freshly
   * loaded one.
   */
  private static AddUserHandler handler = null;

  /**
   * Builds the instance on first use. Construction runs three database queries, so the first
   * caller pays for loading the attribute metadata.
   */
  public static AddUserHandler getInstance(){
    if(handler == null){
      synchronized(AddUserHandler.class){
        handler = new AddUserHandler();
      }
    }
    return handler;
  }

  /**
   * Cached rows of ADSMAttributeDetails from getAttributeDetailsFromDB, ordered by ATTRIB_ID. Each
   * Hashtable holds only the non-null columns named in UserMgmtUtil.attributeProp.
   * getAttributeTableMap and getAttributeList hand out these Hashtables themselves, while the
   * getAttributeDetailsFromMap family returns clones.
   */
  protected ArrayList<Hashtable> attributeDetailsMap = null;
  /**
   * Cached attribute rows filtered against ATTRIB_ID 17001 and 18000. getAttributePropertiesList
   * falls back to this list when the main cache has no match.
   */
  protected ArrayList<Hashtable>  waadAttributeDetailsMap = null;
  /**
   * Cached attribute rows filtered against ATTRIB_ID 18001 and 18025. Only
   * getWAADGroupAttributeDetailsFromMap reads it.
   */
  protected ArrayList<Hashtable>  waddGroupAttributeDetailsMap = null;

	/**
	 * Loads all three caches in a fixed order. Each loader catches its own exceptions and yields
	 * an empty list, so construction itself does not fail on a database error; the affected
	 * lookups simply find nothing.
	 */
	protected AddUserHandler(){
    attributeDetailsMap = getAttributeDetailsFromDB();
    waadAttributeDetailsMap = getWaadAttributeDetailsFromDB();
    waddGroupAttributeDetailsMap = getWaddGroupAttributeDetailsFromDB();
  }

  private static Logger out = Logger.getLogger("ADMangLogger");
  /**
   * Staging table with one row per object, keyed by USER_INDEX and grouped by USER_CREATION_ID.
   * Most readers and writers here start from it.
   */
  public static String USER_ATTRIBUTE_TABLE = "ADSMAUNamingAttributes";
  public static String ATTRIB_TABLE = "ADSMAttributeDetails";
  private static String USER_CREATION_TABLE = "ADSMAUUserCreation";
  protected static String USER_CREATION_ID= "USER_CREATION_ID";
  /**
   * Column names used in the Fc bulk tables. The object key column there is OBJECT_INDEX_ID, which
   * plays the role that USER_INDEX plays in the staging table.
   */
  private String OBJECT_CREATION_ID = "OBJECT_CREATION_ID";
  private String USER_INDEX_ID = "OBJECT_INDEX_ID";
  /**
   * Column that tells a per-object row (value 1) from a template row (value 2) in the Fc bulk
   * tables.
   */
  private String USER_VALUES_TYPE = "OBJECT_INDEX_TYPE";
  public static String USER_CUSTOM_ATTRIB_TABLE = "ADSMAUCustomAttributes";
  public static String FC_USER_ATTRIBUTE_TABLE = "FcBulkUserSingleVals";
  public static String FC_BULK_MANAGER_TABLE = "FcBulkUserManagerVals";
  public static String FC_BULK_CUSTOM_ATTRB_TABLE = "FcBulkUserCustomAttrVals";
  public static String FC_BULK_OBJECT_TABLE = "FcBulkObjectIndexDetails";
  public static String USER_DETAILS_TABLE = "ADSMUSerGeneralDetails";
  public static String GROUP_DETAILS_TABLE = "ADSMGroupGeneralDetails";
  public static String COMPUTER_DETAILS_TABLE = "ADSMComputerGeneralDetails";
  public static String CONTACT_DETAILS_TABLE = "ADSMContactGeneralDetails";
  public static String TEMPLATE_DETAILS_TABLE = "FcTemplateCategoryToFields";
  public static String FIELD_DETAILS_TABLE = "FcFieldToAttributes";
  /**
   * ATTRIB_ID bound applied, together with a details-table filter, when mandatory fields are
   * resolved for the user creation category.
   */
  public static Long USER_ATTRIBUTES_MAX_LIMIT = 2000L;
  /**
   * OBJECT_INDEX_TYPE markers. Type 1 rows carry the values read from the CSV for one object, and
   * type 2 rows carry template values. The Integer twins are the ones used in the criteria and in
   * getMultiValues.
   */
  public static Long USER_VALUES = 1L;
  public static Integer USER_VALUES_INT = 1;
  public static Long TEMPLATE_VALUES = 2L;
  public static Integer TEMPLATE_VALUES_INT = 2;
  
  /**
   * Creates one batch row and returns its generated USER_CREATION_ID, which the add*, get* and
   * delete* methods then take as the batch key. Returns null if building or adding the row throws.
   */
  public Long addNewUserList(String sessionID, String domainName, String containerName, Long templateId, Long loginId){
    Long userCreationID = null;
    
    try{
      // A null template id is stored as 0, so TEMPLATE_ID, the iteration flag and the naming
      // formats are all looked up for template 0.
      if(templateId==null){
       templateId = 0L;
      }
      String detailsTableName = USER_CREATION_TABLE;
      String detailsTableColName = USER_CREATION_ID;
      DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
      
      Hashtable hashtable = new Hashtable();
      // SESSION_ID is put into the map only when present, because Hashtable rejects null values;
      // the other values put here must be non-null for the same reason.
      if(sessionID != null){
        hashtable.put("SESSION_ID", sessionID);
      }
      hashtable.put("DOMAIN_NAME", domainName);
      hashtable.put("CONTAINER_NAME", containerName);
      hashtable.put("TEMPLATE_ID", templateId);
      // Stores the template's iteration setting on the batch so isIterationEnabled can read it
      // later without the template.
      hashtable.put( "ITERATE_NAMES" , UserTemplateUtil.isIterationEnabled( templateId ) );
      hashtable.put("CREATION_TIME",new Long(System.currentTimeMillis()));
      hashtable.put("LOGIN_ID",loginId);
      // CommonUtil.getRowObject maps the Hashtable onto a Row of the batch table, using the column
      // list in UserMgmtUtil.userListProps.
      Row row = CommonUtil.getRowObject(hashtable,UserMgmtUtil.userListProps,detailsTableName);
      // Each naming-format key returned for the template is written as a column of the same name,
      // so every key must match a column of ADSMAUUserCreation.
      Hashtable<String, Long> userformats=UserTemplateHandler.getTemplateNamingFormats(templateId);
      Enumeration<String> enumeration=userformats.keys();
      while (enumeration.hasMoreElements())
      {
       String key = enumeration.nextElement();
       row.set(key, userformats.get(key));
      }
      dataObject.addRow(row);
      CommonUtil.getPersistence().add(dataObject);
      // The id is read from the row after the add, once the persistence layer has filled in the
      // generated key.
      userCreationID = (Long)row.get(detailsTableColName);
    }
    catch(Exception e){
      out.log(Level.SEVERE, e.getMessage());
    }
    return userCreationID;
  }
  /**
   * Records a password and creation message for one CSV object in ADSMAUNamingAttributes and
   * returns its USER_INDEX. The object is found by the batch id plus the value of the attribute
   * whose LDAP name equals keyLdapName. If no row matches, a new row is inserted. Returns 0 when
   * an exception is caught.
   */
  public Long updateCSVUserDetails(Hashtable userDetails, String keyLdapName, Long userCreationId, String password, String message){
      Long uniqueValueHolder = 0L;
    try {
          // Apart from OBJECT_GUID, every key in userDetails must be an Integer attribute id. The
          // array has one slot less than the map to account for the OBJECT_GUID entry removed
          // next.
          int[] attributesidArray = new int[userDetails.size()-1];
          int j = 0;
          Enumeration enumeration = userDetails.keys();
		  userDetails.remove("OBJECT_GUID");
          while(enumeration.hasMoreElements()){
                  attributesidArray[j] = ((Integer)enumeration.nextElement()).intValue();
                  j++;
          }
          // Resolves the numeric ids through the main metadata cache; ids missing from the cache
          // are dropped silently.
          ArrayList<Hashtable> attributeTableMap = getAttributeTableMap(attributesidArray);
          Criteria crit = null;
          String keyColumnName = null;
          String keyValue = null;
          // Looks for the attribute whose LDAP name equals keyLdapName, exactly and
          // case-sensitively. On a match it records the column and value and builds an equality
          // criterion. If several attributes match, the last one wins; if none matches, crit stays
          // null.
          for(Hashtable hashtable : attributeTableMap){
              String columnName = (String)hashtable.get("ATTRIB_COLUMN_NAME");
              Integer attribValueId = (Integer)hashtable.get("ATTRIB_ID");
              String attribLdapName = (String)hashtable.get("ATTRIB_LDAP_NAME");
              if(attribLdapName.equals(keyLdapName)){
                  String value = (String)userDetails.get(attribValueId);
                  Column col = Column.getColumn("ADSMAUNamingAttributes", columnName);
                  keyColumnName = columnName;
                  keyValue = value;
                  crit = new Criteria(col, value, 0);
              }
          }
          Column column = Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID");
          System.out.println("updateCSVUserDetails userCreationId : "+userCreationId);
          Criteria userCreationIdCrit = new Criteria(column, userCreationId, 0);
          // The key criterion is narrowed to this batch. Without a key match, the lookup falls
          // back to the batch id alone and therefore takes the first row of the batch.
          if(crit != null){
              crit = crit.and(userCreationIdCrit);
          }
          else {
              crit = userCreationIdCrit;
          }
          DataObject dataObject = CommonUtil.getPersistence().get("ADSMAUNamingAttributes", crit);
	      // A null or empty message is stored as "-", so the column never holds an empty message
	      // from this path.
	      if(message == null || message.equalsIgnoreCase("")) {
	          message = "-";
	      }
          // Only the first matching row is changed, even if the key value repeats within the
          // batch.
          if(!dataObject.isEmpty()){
              Row row = dataObject.getFirstRow("ADSMAUNamingAttributes");
			  row.set("PASSWORD", password);
              row.set("CREATION_MESSAGE", message);
              uniqueValueHolder = (Long)row.get("USER_INDEX");
              dataObject.updateRow(row);
              CommonUtil.getPersistence().update(dataObject);
          } else {
              // The inserted row carries the key column and value, so a later call with the same
              // key finds this row instead of inserting another one.
              Row row = new Row("ADSMAUNamingAttributes");
              row.set("USER_CREATION_ID", userCreationId);
              row.set("PASSWORD", password);
              row.set("CREATION_MESSAGE", message);
              row.set(keyColumnName, keyValue);
              dataObject.addRow(row);
              CommonUtil.getPersistence().add(dataObject);
              // USER_INDEX is read after the add, when the generated key has been assigned.
              uniqueValueHolder = (Long)row.get("USER_INDEX");
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      return uniqueValueHolder;
      
  }   
  
  /**
   * Loads every staged row matching the caller's criteria, clears PASSWORD on each, and writes
   * them back in one update. Errors are printed and swallowed.
   */
  public void updatePwdForCSVModification(Criteria updateCriteria) {
		try{
			DataObject updateDO = CommonUtil.getPersistence().get("ADSMAUNamingAttributes",updateCriteria); 
			Iterator it = updateDO.getRows("ADSMAUNamingAttributes");
			while(it.hasNext()) {
				Row r = (Row)it.next();
				r.set("PASSWORD", null);
				updateDO.updateRow(r);
			}
			CommonUtil.getPersistence().update(updateDO);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
  }
  
  /**
   * Clears PASSWORD for a whole batch with a single UpdateQuery, so no rows are loaded into
   * memory. Errors are printed and swallowed.
   */
  public static void clearPwdForBUM(Long creationId) {
	try{
		UpdateQuery query = new UpdateQueryImpl("ADSMAUNamingAttributes");
		Criteria updateCriteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), creationId, 0); 
		query.setCriteria(updateCriteria);
		query.setUpdateColumn("PASSWORD", null);
		CommonUtil.getPersistence().update(query);			
	} catch(Exception e) {
		e.printStackTrace();
	}
  }  
  
  /**
   * Clears PASSWORD in ADSMUserGeneralDetails for the rows whose OBJECT_GUID is matched by a
   * criterion built from the whole GUID array, in a single update statement.
   */
  public static void clearPwdFormDB(ArrayList<String> guIdList) {
	try {
				UpdateQuery query = new UpdateQueryImpl("ADSMUserGeneralDetails");
				query.setCriteria(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), guIdList.toArray(),
												 8));
				query.setUpdateColumn("PASSWORD",null);
		        CommonUtil.getPersistence().update(query);		
	} catch(Exception ex) {
		ex.printStackTrace();
	}
  }
  
  /**
   * Creates the per-batch password table ADSMUserBUMDetails_<creationId> and returns its name, or
   * an empty string when the id is null, not positive, or creation throws. For example, id 42
   * gives ADSMUserBUMDetails_42. The table has USER_INDEX (BIGINT, non-null, unique, primary key)
   * and PASSWORD (SCHAR up to 100, nullable).
   */
  public static String createBulkUserLayoutTempTable(Long creationId) {
	String createdTable = "";
	try {
				if(creationId != null && creationId > 0L){
					 String tableName = "ADSMUserBUMDetails_"+String.valueOf(creationId);
					 TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
					  // An existing table of the same name is dropped first, so each call starts
					  // with an empty table and leftovers from an earlier run for the same batch
					  // are not kept.
					  if(td != null){
    					  CommonUtil.getPersistence().dropTable(tableName);            
    			      }                           
					  TableDefinition tableDef = new TableDefinition(false);
		              tableDef.setTableName(tableName);
					  ColumnDefinition colDef = new ColumnDefinition();
					  // The column definition built on the previous line is discarded and replaced
					  // here before the USER_INDEX column is described.
					  colDef = new ColumnDefinition();
                      colDef.setTableName( tableName );
                      colDef.setColumnName( "USER_INDEX" );
                      colDef.setDataType( "BIGINT" );
                      colDef.setNullable( false );
                      colDef.setUnique( true );
                      tableDef.addColumnDefinition( colDef );
					  colDef = new ColumnDefinition();
					  colDef.setTableName( tableName );
					  colDef.setColumnName( "PASSWORD" );
					  colDef.setDataType( "SCHAR" );
					  colDef.setMaxLength( 100 );
					  colDef.setNullable( true );
					  tableDef.addColumnDefinition( colDef );
		              PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
		              pkDef.setName( tableName+"_PK" );
		              pkDef.setTableName( tableName );
		              pkDef.addColumnName( "USER_INDEX" );
		              tableDef.setPrimaryKey( pkDef );
					  // The table is registered under the "adsm" module, and getUserDetailsList
					  // later finds it by name through MetaDataUtil.
					  CommonUtil.getPersistence().createTable("adsm",tableDef);
					  out.log(Level.INFO, "Successfully created the temptable : "+tableName);
					  createdTable = tableName;
				}
	} catch(Exception ex) {
		ex.printStackTrace();
	}
	return createdTable;
  } 
    
    /**
     * Copies USER_INDEX and PASSWORD from the batch's staged rows into the password table made by
     * createBulkUserLayoutTempTable, so the table must exist first; otherwise the method only
     * logs. All copied rows go in through a single add, and an index already in the table would
     * collide on the USER_INDEX primary key.
     */
    public static void copyIntoBulkUserLayoutTempTable(Long userCreationID, ArrayList<Long> userIndexIds, String tableName) {
        try {
			if(userCreationID != null && userCreationID > 0L){
				 TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				 if(td != null){
					 DataObject updateObject = CommonUtil.getPersistence().constructDataObject();
					 Criteria crit = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_CREATION_ID"), userCreationID, 0);
                                        // A null or empty index list copies the whole batch;
                                        // otherwise only the listed USER_INDEX values are copied.
                                        if(userIndexIds != null && userIndexIds.size() > 0){
                                                Long [] ids = userIndexIds.toArray(new Long[userIndexIds.size()]);
                                                crit = crit.and(new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX"), ids, 8));
                                        }
                                        DataObject dataObj = CommonUtil.getPersistence().get(USER_ATTRIBUTE_TABLE, crit);
                                        Iterator it = dataObj.getRows(USER_ATTRIBUTE_TABLE);
					 while(it.hasNext()) {
						Row r = (Row)it.next();
						String pwd = (String)r.get("PASSWORD");
						Long userIdxId = (Long)r.get("USER_INDEX");
						Row row = new Row(tableName);
						row.set("USER_INDEX", userIdxId);
						row.set("PASSWORD", pwd);
						updateObject.addRow(row);
					 }
					 CommonUtil.getPersistence().add(updateObject);
				 } else	{
					 out.log(Level.INFO, "TempTable not exists : "+tableName);
				 }
			}
		 } catch(Exception e) {
			e.printStackTrace();
		 }
    }
    
    /**
     * Reads every row of the named password table into a map from USER_INDEX to PASSWORD. An empty
     * table or any exception gives an empty map, never null.
     */
    public static HashMap getFromBulkUserLayoutTempTable(String tableName) {
		HashMap<Long, String> pwdMap = new HashMap<Long, String>();
        try {
			// Passing a null criterion reads the whole table, which holds only one batch by
			// construction.
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
			if(!dataObj.isEmpty()) {
				Iterator itr = dataObj.getRows(tableName);
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					Long userIdxId = (Long)row.get("USER_INDEX");
					String pwd = (String)row.get("PASSWORD");					
					pwdMap.put(userIdxId, pwd);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		 }
		return pwdMap;
    }
	 
	 
    /**
     * Stores one object and returns its generated USER_INDEX. The column names in attributeList
     * are resolved through the main cache, and only attributes whose AU_TABLE_NAME is the staging
     * table go on the main row. Multi-valued rows are added in the same DataObject, and custom
     * attributes are saved afterwards with the resolved index.
     */
    public Long addUserDetails(Long userCreationID, Hashtable userDetails, ArrayList<Hashtable> attributeList, ArrayList<Properties> customAttribsList){
        UniqueValueHolder uniqueValueHolder = null;
	try {
			    String detailsTableColName = USER_CREATION_ID;
                String[] attributesArray = new String[attributeList.size()];
                for(int j = 0; j < attributeList.size(); j++){
                        attributesArray[j] = (String)((String)(attributeList.get(j)).get("ATTRIB_COLUMN_NAME"));
                }
                ArrayList<Hashtable> attributeTableMap = getAttributeTableMap(attributesArray);
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                Row row = new Row(USER_ATTRIBUTE_TABLE);
                row.set(detailsTableColName, userCreationID);
                // A fresh row returns a UniqueValueHolder for USER_INDEX instead of a number.
                // Setting that holder on the child rows lets the single add below link them to the
                // key that is generated at insert time.
                uniqueValueHolder = (UniqueValueHolder)row.get("USER_INDEX");
		
                for(Hashtable hashtable : attributeTableMap){
                        String tableName = (String)hashtable.get("AU_TABLE_NAME");
                        if(tableName.equalsIgnoreCase(USER_ATTRIBUTE_TABLE)){
                                String attribName = (String)hashtable.get("ATTRIB_COLUMN_NAME");
                                Object attribValue = userDetails.get(attribName);
                                // Values are stored as strings, and null values leave the column
                                // unset instead of writing null.
                                if(attribValue != null){
                                        row.set(attribName, attribValue.toString());
                                }
                        }
                }
                dataObject.addRow(row);
                // Two list shapes are used. PROTOCOL_SETTINGS and EMAIL_PROXY_ADDRESSES hold plain
                // strings, which are de-duplicated in first-seen order. Every other multi-valued
                // attribute holds Properties, whose Distinguished_Name is stored without
                // de-duplication.
                for(int i = 0; i < UserMgmtUtil.multiValuAttribs.length; i++){
                        ArrayList list = (ArrayList)userDetails.get(UserMgmtUtil.multiValuAttribs[i]);
                        if(!UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("PROTOCOL_SETTINGS") && !UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")){
                            if(list!=null && !list.isEmpty()){
                                for(Object object: list){
                                        Properties properties = (Properties)object;
                                        Row row2 = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                                        row2.set(detailsTableColName, userCreationID);
                                        row2.set("USER_INDEX", uniqueValueHolder);
                                        row2.set(UserMgmtUtil.multiValuAttribs[i], properties.getProperty("Distinguished_Name"));
                                        dataObject.addRow(row2);
                                }
                            }
                        }
                        else{
                            if(list!=null && !list.isEmpty()){
                                ArrayList newList = new ArrayList();
                                for(Object object: list){
                                    if(!newList.contains(object)){
                                        newList.add(object);
                                    }
                                }
                                for(Object object: newList){
                                        String string = (String)object;
                                        Row row2 = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                                        row2.set(detailsTableColName, userCreationID);
                                        row2.set("USER_INDEX", uniqueValueHolder);
                                        row2.set(UserMgmtUtil.multiValuAttribs[i], string);
                                        dataObject.addRow(row2);
                                }
                            }

                        }
                }
                // The main row, the multi-valued rows and their generated key go in through one
                // add, so the holder's value is set before saveCustomAttributes reads it.
                CommonUtil.getPersistence().add(dataObject);
				saveCustomAttributes(userCreationID, (Long)uniqueValueHolder.getValue(), customAttribsList);
        }
        catch(Exception e){
                out.log(Level.SEVERE, e.getMessage());
				e.printStackTrace();
        }
        return (Long)(uniqueValueHolder.getValue());
    }

    /**
     * Convenience form for the non-O365 path, with no request and no domain.
     */
    public void addUserDetailsList(Long userCreationID, ArrayList<Hashtable> userDetailsList, ArrayList<Hashtable> attributeList, ArrayList customAttributesList) throws Exception{
        addUserDetailsList(userCreationID, userDetailsList, attributeList, customAttributesList, false, null, null);
    }

    /**
     * Stores a list of objects for one batch in a single DataObject and a single add. For each
     * object it builds a staging row, applying value conversions for a few columns, and moves
     * custom attributes into that object's entry of customAttributesList. It then writes
     * de-duplicated multi-valued rows and one custom-attribute row per value.
     * customAttributesList, when not empty, must be aligned by position with userDetailsList.
     */
    public void addUserDetailsList(Long userCreationID, ArrayList<Hashtable> userDetailsList, ArrayList<Hashtable> attributeList, ArrayList customAttributesList, boolean isO365Mgmt, HttpServletRequest request, String domainName) throws Exception {
    	DataObject dataObject = null;
    	try{
            String detailsTableColName = USER_CREATION_ID;
            for(int index=0; index < userDetailsList.size(); index++){
                Hashtable userDetails = userDetailsList.get(index);
                boolean isRemote = false;
                boolean isLocal = false;
                UniqueValueHolder uniqueValueHolder = null;
                ArrayList<Hashtable> attributeTableMap = attributeList;
                // The DataObject is created once and then collects the rows of every object, so
                // all objects are written together at the end.
                if(dataObject==null){
                    dataObject = CommonUtil.getPersistence().constructDataObject();
                }
                Row row = new Row(USER_ATTRIBUTE_TABLE);
                row.set(detailsTableColName, userCreationID);
                uniqueValueHolder = (UniqueValueHolder)row.get("USER_INDEX");

                // attributeList is used as given, without passing through getAttributeTableMap.
                // Each entry therefore needs AU_TABLE_NAME, ATTRIB_COLUMN_NAME and ATTRIB_ID, and
                // may carry TABLE_NAME.
                for(Hashtable hashtable : attributeTableMap){
                        String tableName = (String)hashtable.get("AU_TABLE_NAME");
                        if(tableName.equalsIgnoreCase(USER_ATTRIBUTE_TABLE)){
                                String attribName = (String)hashtable.get("ATTRIB_COLUMN_NAME");
                                Object attribValue = userDetails.get(attribName);
                                // The presence of ARCHIVE_DATABASE in the attribute list sets
                                // isLocal even when its value is null. An empty value is stored as
                                // "0".
                                if(attribName.equals("ARCHIVE_DATABASE")){
                                    isLocal = true;
                                    if(attribValue != null && attribValue.toString().equals("")){
                                        attribValue = "0";
                                    }
                                }
                                // A non-empty ARCHIVE_DOMAIN sets isRemote. When both flags are
                                // set, ARCHIVE_DATABASE is blanked after the loop. For example,
                                // ARCHIVE_DATABASE "" and ARCHIVE_DOMAIN "x" end with
                                // ARCHIVE_DATABASE "" rather than "0".
                                if(attribName.equals("ARCHIVE_DOMAIN") && attribValue != null && !(attribValue.toString().equals(""))){
                                    isRemote = true;
                                }
                                // A PREVENT_DELETION value other than true or false (in any case)
                                // skips the attribute entirely, so the column stays unset for that
                                // object.
                                if(attribName.equals("PREVENT_DELETION") && attribValue != null && !(attribValue.toString().equalsIgnoreCase("true")) && !(attribValue.toString().equalsIgnoreCase("false"))) {
                                    continue;
                                }
		                        // TS_DC_PRINTERS and TS_DC_DRIVES accept TRUE or FALSE in any case
		                        // and store them as "1" or "0". Any other value is stored
		                        // unchanged.
		                        if(attribValue != null && (attribName.equals("TS_DC_PRINTERS") || attribName.equals("TS_DC_DRIVES"))){
                                    if(attribValue.toString().equalsIgnoreCase("TRUE")){
                                        attribValue = "1";
                                    }else if(attribValue.toString().equalsIgnoreCase("FALSE")){
                                        attribValue = "0";
                                    }
                                }
                        // Outside O365, each attribute is classified as standard or custom. Rows
                        // whose TABLE_NAME is the computer or group details table are checked
                        // against that object class, and all others against "user". Standard
                        // values go on the row, and custom ones are redirected.
                        if(!isO365Mgmt) {
                            boolean isCustomAttr = false;
                            String generalDetailsTableName = (String) hashtable.get("TABLE_NAME");
                            if (generalDetailsTableName != null && generalDetailsTableName.equals(COMPUTER_DETAILS_TABLE)) {
                                isCustomAttr = isCustomAttribute((Integer) hashtable.get("ATTRIB_ID"), "computer");
                            } else if (generalDetailsTableName != null && generalDetailsTableName.equals(GROUP_DETAILS_TABLE)) {
                                isCustomAttr = isCustomAttribute((Integer) hashtable.get("ATTRIB_ID"), "group");
                            } else {
                                isCustomAttr = isCustomAttribute((Integer) hashtable.get("ATTRIB_ID"));
                            }
                            if(attribValue != null && !isCustomAttr) {
                                row.set(attribName, attribValue.toString());
                            } else if(attribValue != null && isCustomAttr) {
                                Hashtable customAttrDetails = new Hashtable();
                                customAttrDetails.put("CUSTOM_ATTRIB_NAME", attribName);
                                customAttrDetails.put("CUSTOM_ATTRIB_VALUE", attribValue);
                                if(customAttributesList != null && !customAttributesList.isEmpty()) {
                                    // The custom value is appended to the caller's list for this
                                    // object. The custom-attribute loop further down then writes
                                    // it, so the two steps must stay in this order. If
                                    // customAttributesList is null or empty, the custom value is
                                    // dropped.
                                    ArrayList customArrList = (ArrayList) customAttributesList.get(index);
                                    customArrList.add(customAttrDetails);
                                    customAttributesList.set(index, customArrList);
                                }
                            }
                        }else{
                                if(attribValue != null) {
                                    row.set(attribName, attribValue.toString());
                                }
                        }
                       }
                }
                // Runs after all attributes are seen, so it overrides any "0" written for an empty
                // ARCHIVE_DATABASE.
                if(isLocal && isRemote){
                    row.set("ARCHIVE_DATABASE","");
                }
                dataObject.addRow(row);
                // Every multi-valued list here is treated as strings. Each value is checked
                // against the values already kept, then stripped of leading and trailing double
                // quotes. EMAIL_PROXY_ADDRESSES values also lose every backslash.
                for(int i = 0; i < UserMgmtUtil.multiValuAttribs.length; i++){
			        ArrayList list = (ArrayList)userDetails.get(UserMgmtUtil.multiValuAttribs[i]);
                    if(list!=null && !list.isEmpty()){
                        ArrayList<String> newList = new ArrayList<String>();
                        for(Object object: list){
                            String string = (String)object;
                            if (!newList.contains(string)) {
                                // The pattern removes quote runs only at the ends. For example,
                                // "\"\"a\"b\"" becomes a"b and a bare \"\" becomes empty.
                                string = string.replaceAll("(^\"+)|(\"+$)", "");
				                if(UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")){
                                    string = string.replace("\\","");
                                    newList.add(string);
                                 }else {newList.add(string);}
                            }
                        }
                        for(String string: newList){
                            Row row2 = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                            row2.set(detailsTableColName, userCreationID);
                            row2.set("USER_INDEX", uniqueValueHolder);
                            row2.set(UserMgmtUtil.multiValuAttribs[i], string);
                            dataObject.addRow(row2);
                        }
                    }
                }
		// An ArrayList value becomes one custom row per element, with removeMemberOf values
		// quote-trimmed. Any other entry becomes a single row that copies each property in
		// UserMgmtUtil.customAttributeProps.
		if(customAttributesList != null && !customAttributesList.isEmpty()) {
		    ArrayList arrayList = (ArrayList) customAttributesList.get(index);
		    for(Object object: arrayList){
			  Hashtable ht = (Hashtable) object;
			  if(ht.get("CUSTOM_ATTRIB_VALUE") instanceof ArrayList) {
			    String ldapName = (String)ht.get("CUSTOM_ATTRIB_NAME");
			    ArrayList<String> valueList = (ArrayList<String>)ht.get("CUSTOM_ATTRIB_VALUE");
			    ArrayList<String> newList = new ArrayList<String>();
			      if("removeMemberOf".equalsIgnoreCase(ldapName)) {
				    for(String value: valueList){
					value = value.replaceAll("(^\"+)|(\"+$)", "");
					newList.add(value);
				    }
			      } else {
			            newList = valueList;
			      }
			    for(String value: newList){
					Row row2 = new Row(USER_CUSTOM_ATTRIB_TABLE);
					row2.set("USER_CREATION_ID", userCreationID);
					row2.set("USER_INDEX", uniqueValueHolder);
					row2.set("CUSTOM_ATTRIB_VALUE", value);
					// CUSTOM_ATTRIB_VALUE was already set to this element, so it is skipped here
					// to keep the whole list from overwriting it.
					for(String string : UserMgmtUtil.customAttributeProps){
							if(!string.equalsIgnoreCase("CUSTOM_ATTRIB_VALUE")){
								row2.set(string, ht.get(string));
							}
					}
					dataObject.addRow(row2);
				}
			  }	
			  else {
					Row row2 = new Row(USER_CUSTOM_ATTRIB_TABLE);
					row2.set("USER_CREATION_ID", userCreationID);
					row2.set("USER_INDEX", uniqueValueHolder);
					for(String string : UserMgmtUtil.customAttributeProps){
						row2.set(string, ht.get(string));
					}
					dataObject.addRow(row2);
				}
		    }
		}
           }
            // A single add writes the rows of every object in the list.
            CommonUtil.getPersistence().add(dataObject);
        }
	catch (DataAccessException sE) {
            sE.printStackTrace();
            throw new DataAccessException(sE.getMessage());
        }
        catch(Exception e){
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Stores objects without the conversions and custom-attribute routing of addUserDetailsList,
     * and writes them in chunks of at most 500 objects with one add per chunk. Multi-valued values
     * are handled like addUserDetailsList. customAttributesList entries are lists of Properties
     * aligned by position with userDetailsList.
     */
    public void addObjectsDetailList(Long userCreationID, ArrayList<Hashtable> userDetailsList, ArrayList<Hashtable> attributeList, ArrayList customAttributesList) throws Exception {
        DataObject dataObject = null;
        try {
            String detailsTableColName = USER_CREATION_ID;
            int startIndex = 0;
            int toIndex = 0;
            // Persist the objects in batches of 500
            while(toIndex < userDetailsList.size()) {
                if(toIndex != 0) {
                    startIndex = toIndex + 1;
                }
                if(userDetailsList.size() - toIndex > 500) {
                    toIndex += 500;
                } else {
                    toIndex = userDetailsList.size();
                }
                if(startIndex != 0) {
                    startIndex -= 1;
                }
                List<Hashtable> userDetailsListSplit = userDetailsList.subList(startIndex, toIndex);
                // index keeps the absolute position in the full list, so the right
                // customAttributesList entry is used inside any chunk.
                int index = startIndex;
                for(Hashtable userDetails : userDetailsListSplit){
                    UniqueValueHolder uniqueValueHolder = null;
                    if(dataObject==null){
                        dataObject = CommonUtil.getPersistence().constructDataObject();
                    }
                    Row row = new Row(USER_ATTRIBUTE_TABLE);
                    row.set(detailsTableColName, userCreationID);
                    uniqueValueHolder = (UniqueValueHolder)row.get("USER_INDEX");

                    for(Hashtable hashtable : attributeList){
                            String tableName = (String)hashtable.get("AU_TABLE_NAME");
                            if(tableName.equalsIgnoreCase(USER_ATTRIBUTE_TABLE)){
                                    String attribName = (String)hashtable.get("ATTRIB_COLUMN_NAME");
                                    Object attribValue = userDetails.get(attribName);
                                    if(attribValue != null){
                                                    row.set(attribName, attribValue.toString());
                                    }
                            }
                    }
                    dataObject.addRow(row);
                    for(int i = 0; i < UserMgmtUtil.multiValuAttribs.length; i++){
                            ArrayList list = (ArrayList)userDetails.get(UserMgmtUtil.multiValuAttribs[i]);
                            if(list!=null && !list.isEmpty()){
                                ArrayList<String> newList = new ArrayList<String>();
                                for(Object object: list){
                                    String string = (String)object;
                                    if (!newList.contains(string)) {
                                        string = string.replaceAll("(^\"+)|(\"+$)", "");
                                        if(UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")){
                                            string = string.replace("\\","");
                                            newList.add(string);
                                         }else {newList.add(string);}
                                    }
                                }
                                for(String string: newList){
                                        Row row2 = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                                        row2.set(detailsTableColName, userCreationID);
                                        row2.set("USER_INDEX", uniqueValueHolder);
                                        row2.set(UserMgmtUtil.multiValuAttribs[i], string);
                                        dataObject.addRow(row2);
                                }
                            }
                    }
                    if(customAttributesList != null && !customAttributesList.isEmpty()) {
                        ArrayList arrayList = (ArrayList) customAttributesList.get(index);
                        for(Object object: arrayList){
                            Properties properties = (Properties) object;
                            Row row2 = new Row(USER_CUSTOM_ATTRIB_TABLE);
                            row2.set("USER_CREATION_ID", userCreationID);
                            row2.set("USER_INDEX", uniqueValueHolder);
                            for(String string : UserMgmtUtil.customAttributeProps){
                                    row2.set(string, properties.getProperty(string));
                            }
                            dataObject.addRow(row2);
                        }
                    }
                    index++;
                }
                // Each chunk is added and the DataObject is reset. An exception in a later chunk
                // therefore leaves the earlier chunks stored.
                if(dataObject != null) {
                    CommonUtil.getPersistence().add(dataObject);
                    dataObject = null;
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Creates one otherwise empty staging row per entry of customAttributesList and attaches that
     * entry's Properties as custom-attribute rows. It uses the same 500-object chunking, where
     * exactly 500 entries make a single chunk.
     */
    public void addObjectsDetailList(Long userCreationID, ArrayList customAttributesList) throws Exception {
            DataObject dataObject = null;
            try {
                int startIndex = 0;
                int toIndex = 0;
                // Persist the objects in batches of 500
                while(toIndex < customAttributesList.size()) {
                    if(toIndex != 0) {
                        startIndex = toIndex + 1;
                    }
                    if(customAttributesList.size() - toIndex > 500) {
                        toIndex += 500;
                    } else {
                        toIndex = customAttributesList.size();
                    }
                    if(startIndex != 0) {
                        startIndex -= 1;
                    }
                    List<ArrayList> userDetailsListSplit = customAttributesList.subList(startIndex, toIndex);
                    for(ArrayList userDetails : userDetailsListSplit){
                        UniqueValueHolder uniqueValueHolder = null;
                        if(dataObject==null){
                            dataObject = CommonUtil.getPersistence().constructDataObject();
                        }
                        Row row = new Row(USER_ATTRIBUTE_TABLE);
                        row.set(USER_CREATION_ID, userCreationID);
                        uniqueValueHolder = (UniqueValueHolder)row.get("USER_INDEX");
                        // The staging row exists only to generate USER_INDEX, which is shared with
                        // the custom rows through the holder.
                        dataObject.addRow(row);

                        for(Object object: userDetails){
                            Properties properties = (Properties) object;
                            Row row2 = new Row(USER_CUSTOM_ATTRIB_TABLE);
                            row2.set("USER_CREATION_ID", userCreationID);
                            row2.set("USER_INDEX", uniqueValueHolder);
                            for(String string : UserMgmtUtil.customAttributeProps){
                                row2.set(string, properties.getProperty(string));
                            }
                            dataObject.addRow(row2);
                        }
                    }
                    if(dataObject != null) {
                        CommonUtil.getPersistence().add(dataObject);
                        dataObject = null;
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
                throw new Exception(e.getMessage());
            }
    }

    /**
     * Copies an existing staged object into batch userCreationID and returns the new USER_INDEX.
     * The single-valued and multi-valued values are read with getSimpleUserDetails and
     * re-inserted. The custom-attribute rows are copied directly, pointed at the new index and
     * batch.
     */
    public Long copyUserDetails(Long userCreationID, Long userIndex, ArrayList<Hashtable> attributeList){
        Hashtable<String, Object> userDetails = getSimpleUserDetails(userIndex, attributeList);
        UniqueValueHolder uniqueValueHolder = null;
        try {
                String detailsTableColName = USER_CREATION_ID;
                String[] attributesArray = new String[attributeList.size()];
                for(int j = 0; j < attributeList.size(); j++){
                        attributesArray[j] = (String)((String)(attributeList.get(j)).get("ATTRIB_COLUMN_NAME"));
                }
                ArrayList<Hashtable> attributeTableMap = getAttributeTableMap(attributesArray);
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                Row row = new Row(USER_ATTRIBUTE_TABLE);
                row.set(detailsTableColName, userCreationID);
                uniqueValueHolder = (UniqueValueHolder)row.get("USER_INDEX");

                for(Hashtable hashtable : attributeTableMap){
                        String tableName = (String)hashtable.get("AU_TABLE_NAME");
                        if(tableName.equalsIgnoreCase(USER_ATTRIBUTE_TABLE)){
                                String attribName = (String)hashtable.get("ATTRIB_COLUMN_NAME");
                                Object attribValue = userDetails.get(attribName);
                                if(attribValue != null){
                                                row.set(attribName, attribValue.toString());
                                }
                        }
                }
                dataObject.addRow(row);
                for(int i = 0; i < UserMgmtUtil.multiValuAttribs.length; i++){
                    ArrayList list = (ArrayList)userDetails.get(UserMgmtUtil.multiValuAttribs[i]);
                    // Values come back as plain strings from getMultiValues, so every multi-valued
                    // attribute is stored as a string after exact-match de-duplication.
                    if(list!=null && !list.isEmpty()){
                        ArrayList newList = new ArrayList();
                        for(Object object: list){
                                    if(!newList.contains(object)){
                                        newList.add(object);
                                    }
                        }
                        for(Object object: newList){
                            String string = (String)object;
                            Row row2 = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                            row2.set(detailsTableColName, userCreationID);
                            row2.set("USER_INDEX", uniqueValueHolder);
                            row2.set(UserMgmtUtil.multiValuAttribs[i], string);
                            dataObject.addRow(row2);
                        }
                    }
                }
                //To copy Additional attribute details for user
                Criteria addlAttribCriteria = new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE, "USER_INDEX"),userIndex,0);
                DataObject addlAttribDataObject = CommonUtil.getPersistence().get(USER_CUSTOM_ATTRIB_TABLE,addlAttribCriteria);
                Iterator iterator = addlAttribDataObject.getRows(USER_CUSTOM_ATTRIB_TABLE);
                while(iterator.hasNext()){
                    Row addlAttribRow = (Row) iterator.next();
                    Row toBeAddedaddlAttribRow = new Row(USER_CUSTOM_ATTRIB_TABLE);
                    // Every non-null column of the source custom row is copied, except
                    // CUSTOM_ATTRIB_ID, which is left for the new row to get its own value.
                    // USER_INDEX and USER_CREATION_ID are replaced with the target's values.
                    List<String> mvlist = addlAttribRow.getColumns();
                    for(String string2 :mvlist)
                    {
                        if(string2.equalsIgnoreCase("USER_INDEX"))
                        toBeAddedaddlAttribRow.set(string2, uniqueValueHolder);
                        else if(string2.equalsIgnoreCase("USER_CREATION_ID"))
                        toBeAddedaddlAttribRow.set(string2, userCreationID);
                        else if(!string2.equalsIgnoreCase("CUSTOM_ATTRIB_ID") && addlAttribRow.get(string2) != null){
                            toBeAddedaddlAttribRow.set(string2, addlAttribRow.get(string2));
                        }
                    }
                    dataObject.addRow(toBeAddedaddlAttribRow);
                }
                
                // The new staging row, its multi-valued rows and the copied custom rows are
                // written in a single add.
                CommonUtil.getPersistence().add(dataObject);
        }
        catch(Exception e){
                e.printStackTrace();
        }
        return (Long)(uniqueValueHolder.getValue());
    }

    /**
     * Deletes the staging row identified by USER_INDEX through a key-only Row. Errors are printed
     * and swallowed.
     */
    public void deleteUserDetails(Long userIndex){
        try {
            Row row = new Row(USER_ATTRIBUTE_TABLE);
            row.set("USER_INDEX", userIndex);
            CommonUtil.getPersistence().delete(row);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Linear, case-insensitive search of the given list on ATTRIB_COLUMN_NAME. Returns the
     * matching Hashtable itself rather than a copy, or null when nothing matches.
     */
    public Hashtable getAttributeDetails(String attributeName, ArrayList<Hashtable> attributeList){
        for(Hashtable hashtable : attributeList){
            if(attributeName.equalsIgnoreCase((String)hashtable.get("ATTRIB_COLUMN_NAME"))){
                return hashtable;
            }
        }
        return null;
    }

    /**
     * Loads the main metadata cache. ATTRIB_ID is filtered against 2000 and AU_TABLE_NAME against
     * null, and the rows are sorted by ATTRIB_ID. Each Hashtable holds the non-null attributeProp
     * columns. Any exception yields the rows gathered so far.
     */
    public ArrayList<Hashtable> getAttributeDetailsFromDB(){
		ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
		try{
			Criteria criteria = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),Integer.valueOf(2000),7);
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"),null,1));
			SelectQuery query = new SelectQueryImpl(Table.getTable(ATTRIB_TABLE));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows(ATTRIB_TABLE);
			while(iterator.hasNext()){
			    Hashtable attributesdetailsTable = new Hashtable();
				Row row = (Row) iterator.next();
				for(String string: UserMgmtUtil.attributeProp){
				    Object object = row.get(string);
				    if(object != null){
						attributesdetailsTable.put(string, object);
				    }
				}
				arrayList.add(attributesdetailsTable);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return arrayList;
    }

  /**
   * Same as getAttributeDetailsFromDB but filters ATTRIB_ID against 17001 and 18000 for the WAAD
   * cache.
   */
  public ArrayList<Hashtable> getWaadAttributeDetailsFromDB(){
		ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
		try{
			Criteria criteria = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),Integer.valueOf(17001),4);
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),Integer.valueOf(18000),6));
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"),null,1));
			SelectQuery query = new SelectQueryImpl(Table.getTable(ATTRIB_TABLE));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows(ATTRIB_TABLE);
			while(iterator.hasNext()){
			    Hashtable attributesdetailsTable = new Hashtable();
				Row row = (Row) iterator.next();
				for(String string: UserMgmtUtil.attributeProp){
				    Object object = row.get(string);
				    if(object != null){
						attributesdetailsTable.put(string, object);
				    }
				}
				arrayList.add(attributesdetailsTable);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return arrayList;
    }

  /**
   * Loads the group cache, filtering ATTRIB_ID against 18001 and 18025. It uses a plain table get
   * with no sort column, so the list order is whatever the store returns.
   */
  public ArrayList<Hashtable> getWaddGroupAttributeDetailsFromDB(){
		ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
		try{
			Criteria criteria = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),Integer.valueOf(18001),4);
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),Integer.valueOf(18025),6));
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"),null,1));
			DataObject dataObject = CommonUtil.getPersistence().get(ATTRIB_TABLE,criteria);
			Iterator iterator = dataObject.getRows(ATTRIB_TABLE);
			while(iterator.hasNext()){
			    Hashtable attributesdetailsTable = new Hashtable();
				Row row = (Row) iterator.next();
				for(String string: UserMgmtUtil.attributeProp){
				    Object object = row.get(string);
				    if(object != null){
						attributesdetailsTable.put(string, object);
				    }
				}
				arrayList.add(attributesdetailsTable);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return arrayList;
    }

    /**
     * Returns the cached list itself, so changes by a caller are seen by every other user of this
     * instance.
     */
    public ArrayList<Hashtable> getAttributeList(){
        return attributeDetailsMap;
    }

    public Hashtable getAttributeDetails(String columnName, Object value){
        return getAttributeDetailsFromMap(columnName, value);
    }

    /**
     * Returns a clone of the first cached entry whose columnName value equals value.toString()
     * ignoring case, or an empty Hashtable. The clone lets callers add keys such as ATTRIB_VALUE
     * without touching the cache. A null value throws NullPointerException.
     */
    public Hashtable getAttributeDetailsFromMap(String columnName, Object value){
        String string = value.toString();
        for(Hashtable hashtable: attributeDetailsMap){
            if(string.equalsIgnoreCase((String)hashtable.get(columnName))){
                return (Hashtable)hashtable.clone();
            }
        }
        return new Hashtable();
    }
	
	
  /**
   * Same lookup against the WAAD cache.
   */
  public Hashtable getWAADAttributeDetails(String columnName, Object value){
        return getWAADAttributeDetailsFromMap(columnName, value);
    }
	
	/**
	 * Case-insensitive match on the given column. Returns a clone on a hit, or an empty Hashtable.
	 */
	public Hashtable getWAADAttributeDetailsFromMap(String columnName, Object value){
        String string = value.toString();
        for(Hashtable hashtable: waadAttributeDetailsMap){
            if(string.equalsIgnoreCase((String)hashtable.get(columnName))){
                return (Hashtable)hashtable.clone();
            }
        }
        return new Hashtable();
    }
  /**
   * Same lookup against the group cache, which no other lookup here consults.
   */
  public Hashtable getWAADGroupAttributeDetailsFromMap(String columnName, Object value){
    String string = value.toString();
    for(Hashtable hashtable: waddGroupAttributeDetailsMap){
        if(string.equalsIgnoreCase((String)hashtable.get(columnName))){
            return (Hashtable)hashtable.clone();
        }
    }
    return new Hashtable();
}
    /**
     * Builds the metadata list for the given ids in input order. Unknown ids are skipped and
     * repeated ids appear twice. The entries are the cached Hashtables, not copies.
     */
    public ArrayList<Hashtable> getAttributeTableMap(int[] attributes){
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();
        for(Integer id: attributes){
			getAttributePropertiesList(list, id);
        }
        return list;
    }

    /**
     * Appends the first cached entry whose ATTRIB_ID equals id, then stops. Only the main cache is
     * searched.
     */
    public void getAttributePropertiesList(ArrayList<Hashtable> list, Integer id){
	    for(Hashtable hashtable: attributeDetailsMap){
        	if(id.equals((Integer)hashtable.get("ATTRIB_ID"))){
	    		list.add(hashtable);
				return;
			}
	    }
    }

    /**
     * Resolves by ATTRIB_COLUMN_NAME.
     */
    public ArrayList<Hashtable> getAttributeTableMap(String[] attributes){
		return getAttributeTableMap( attributes , false );
	}

    /**
     * Resolves each name in input order. Names found in neither the main nor the WAAD cache are
     * left out, so the result can be shorter than the input.
     */
    public ArrayList<Hashtable> getAttributeTableMap(String[] attributes , Boolean isLdapName ){
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();
        for(String string: attributes){
			getAttributePropertiesList(list, string, isLdapName);
        }
        return list;
    }

    /**
     * Matches on ATTRIB_LDAP_NAME when isLdapName is true, otherwise on ATTRIB_COLUMN_NAME,
     * ignoring case. It tries the main cache first and falls back to the WAAD cache only when the
     * main cache has no match. A null isLdapName throws on unboxing.
     */
    public void getAttributePropertiesList(ArrayList<Hashtable> list, String string, Boolean isLdapName){
		String checkColumnName = "ATTRIB_COLUMN_NAME";
		if(isLdapName){
			checkColumnName = "ATTRIB_LDAP_NAME";
		}
	    for(Hashtable hashtable: attributeDetailsMap){
			if(string.equalsIgnoreCase((String)hashtable.get(checkColumnName))){
				list.add(hashtable);
				return;
			}
	    }
	    getWaadAttributePropertiesList(list,string,isLdapName);
    }
	
	  public void getWaadAttributePropertiesList(ArrayList<Hashtable> list, String string, Boolean isLdapName){
		String checkColumnName = "ATTRIB_COLUMN_NAME";
		if(isLdapName){
			checkColumnName = "ATTRIB_LDAP_NAME";
		}
        for(Hashtable hashtable: waadAttributeDetailsMap){
			if(string.equalsIgnoreCase((String)hashtable.get(checkColumnName))){
				list.add(hashtable);
				return;
			}
	    }
    }

    /**
     * Reads CONTAINER_NAME of one batch. On any exception the initial empty string is returned.
     */
    public String getContainer(Long userCreationId){
	    String container = "";
	    try{
	        String tableName = USER_CREATION_TABLE;
	        String detailsTableColName = USER_CREATION_ID;
	        Table table = Table.getTable(tableName);
		    SelectQuery query = new SelectQueryImpl(table);
		    Column userCreationIdColumn = Column.getColumn(tableName, detailsTableColName);
		    Criteria criteria = new Criteria(userCreationIdColumn, userCreationId, 0);
		    query.setCriteria(criteria);
		    query.addSelectColumn(userCreationIdColumn);
		    query.addSelectColumn(Column.getColumn(tableName,"CONTAINER_NAME"));
		    DataObject dataObject = CommonUtil.getPersistence().get(query);
			Row row = dataObject.getRow(tableName);
			container = (String)row.get("CONTAINER_NAME");
	    }
	    catch(Exception e){
            e.printStackTrace();
	    }
	    return container;
    }

    /**
     * Returns the selected columns of every staged row in the batch, converted by
     * CommonUtil.getList. An empty list is returned when the batch has no rows or the query fails.
     */
    public ArrayList getCreationStatus(Long userCreationId, String[] attribs){
		ArrayList list = new ArrayList();
		try{
			String detailsTableColName = USER_CREATION_ID;
			Table table = Table.getTable(USER_ATTRIBUTE_TABLE);
			SelectQuery selectQuery = new SelectQueryImpl(table);
			Column column = Column.getColumn(USER_ATTRIBUTE_TABLE, detailsTableColName);
			Criteria criteria = new Criteria(column, userCreationId, 0);
			selectQuery.setCriteria(criteria);

			for(String string : attribs){
			    selectQuery.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, string));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
	    		list = CommonUtil.getList(dataObject, attribs, USER_ATTRIBUTE_TABLE);
	        }
		}
		catch(Exception e){
	                e.printStackTrace();
		}
		return list;
    }

    /**
     * Builds, for each staged object, a map with USER_INDEX and USER_VALUES. USER_VALUES holds one
     * clone of each attributeList entry, filled with ATTRIB_VALUE. Each multi-valued table is read
     * once for the whole batch, and getMultiValues then filters those rows in memory per object.
     */
    public ArrayList getCreationStatus(Long userCreationId, ArrayList<Hashtable> attributeList){
		ArrayList list = new ArrayList();
		try{
	    	String detailsTableColName = USER_CREATION_ID;
			Table table = Table.getTable(USER_ATTRIBUTE_TABLE);
			SelectQuery selectQuery = new SelectQueryImpl(table);

			selectQuery.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "*"));

			Criteria criteria = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, detailsTableColName), userCreationId, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// The dataObjects array is indexed in parallel with
			// UserMgmtUtil.multiValuAttribsTables, which is the layout getMultiValues relies on.
			DataObject[] dataObjects = new DataObject[UserMgmtUtil.multiValuAttribsTables.length];
			for(int i = 0; i < UserMgmtUtil.multiValuAttribsTables.length; i++){
				Table baseTable1 = Table.getTable(UserMgmtUtil.multiValuAttribsTables[i]);
				SelectQuery query1 = new SelectQueryImpl(baseTable1);
				query1.addSelectColumn(Column.getColumn(UserMgmtUtil.multiValuAttribsTables[i],"*"));
				Column creationID1 = Column.getColumn(UserMgmtUtil.multiValuAttribsTables[i], detailsTableColName);
				Criteria criteria1 = new Criteria(creationID1, userCreationId, 0);
				query1.setCriteria(criteria1);
				dataObjects[i] = CommonUtil.getPersistence().get(query1);
			}
			Iterator iterator = dataObject.getRows(USER_ATTRIBUTE_TABLE);
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Hashtable hashtable = new Hashtable();
				Long userIndex = (Long)row.get("USER_INDEX");
				hashtable.put("USER_INDEX", userIndex);//add userIndex value to the hash table
				ArrayList<Hashtable> detailsList = new ArrayList<Hashtable>();
				for(Hashtable hashtable2 : attributeList){
				    Hashtable hashtable3 = (Hashtable)hashtable2.clone();
				    Integer relationalType = (Integer)hashtable2.get("RELATIONAL_TYPE");
				    // RELATIONAL_TYPE 1 marks a multi-valued attribute. An empty result is shown
				    // as "-" with ATTRIB_VALUE_COUNT 0. Otherwise the list and its size are
				    // stored.
				    if(relationalType.equals(1)){
						ArrayList<String> arrayList = getMultiValues(dataObjects, userIndex, (String)hashtable2.get("ATTRIB_COLUMN_NAME"),null);
					    hashtable3.put("ATTRIB_VALUE", arrayList.isEmpty() ? "-" : arrayList);
					    hashtable3.put("ATTRIB_VALUE_COUNT", (long)arrayList.size());
				    }
				    else{
						Object value = row.get((String)hashtable2.get("ATTRIB_COLUMN_NAME"));
						// A null column leaves ATTRIB_VALUE absent from the clone rather than
						// null.
						if(value != null){
						    hashtable3.put("ATTRIB_VALUE", value);
						}
					}
			        detailsList.add(hashtable3);
				}
				hashtable.put("USER_VALUES", detailsList);
				list.add(hashtable);
			}
			}
		catch(Exception e){
            		e.printStackTrace();
		}
		return list;
    }

    /**
     * Uses the default status columns in UserMgmtUtil.statusProp.
     */
    public ArrayList getCreationStatus(Long userCreationId){
		return getCreationStatus(userCreationId, UserMgmtUtil.statusProp);
    }

    /**
     * Collects the values of one attribute for one object from preloaded DataObjects. With
     * objectIndexType set, it uses the bulk table arrays, the OBJECT_INDEX_ID key and an
     * OBJECT_INDEX_TYPE filter. Without it, it uses the staging tables and USER_INDEX. Exceptions
     * are logged at INFO and the values gathered so far are returned.
     */
    public ArrayList<String> getMultiValues(DataObject[] dataObjects, Long userIndex, String attribName, Integer objectIndexType ){
		ArrayList<String> list = new ArrayList<String>();
		int index = 0;
		String userIndexId ="";
		String[] multiValuesArray ;
		String[] multiValuesTableArray ;
		if(objectIndexType != null) {
		        userIndexId = USER_INDEX_ID;
				multiValuesArray =  UserMgmtUtil.multiValueAttribsForBulk;
				multiValuesTableArray = UserMgmtUtil.multiValueAttribsTablesForBulk;
		} else {
		        userIndexId = "USER_INDEX";
				multiValuesArray =  UserMgmtUtil.multiValuAttribs;
				multiValuesTableArray = UserMgmtUtil.multiValuAttribsTables;
		}
		// Finds the table slot by case-insensitive name, keeping the last match. When nothing
		// matches, index stays 0 and the first table is filtered.
		for(int i =0; i< multiValuesArray.length; i++ ){
			String string = multiValuesArray[i];
			if(string.equalsIgnoreCase(attribName)){
				index = i;
			}
		}
		try{
		    String tableName = multiValuesTableArray[index];

			Criteria criteria = new Criteria(Column.getColumn(tableName, userIndexId), userIndex, 0);
			if(objectIndexType != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, USER_VALUES_TYPE), objectIndexType,0));
			}
			DataObject dataObject = dataObjects[index];
			// Filters the already loaded rows in memory, so no query runs in this step.
			Iterator iterator = dataObject.getRows(tableName, criteria);
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				String string = (String)row.get(attribName);
				list.add(string);
			}
		}
		catch(Exception e){
	          out.log(Level.INFO, e.getMessage());
		}
		// This check is exact and case-sensitive against the staging list. A name not in that
		// list, including any bulk-only name, also gets its values from ADSMAUCustomAttributes
		// through a live query.
		if(!Arrays.asList(UserMgmtUtil.multiValuAttribs).contains(attribName)){
			try {
				  Criteria criteria = new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE,"USER_INDEX"),userIndex,0);
				  criteria = criteria.and(new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE,"CUSTOM_ATTRIB_NAME"),attribName,0));
				  DataObject dataObj = CommonUtil.getPersistence().get(USER_CUSTOM_ATTRIB_TABLE,criteria);
				  Iterator iterator = dataObj.getRows(USER_CUSTOM_ATTRIB_TABLE, criteria);
				  while(iterator.hasNext()){
						Row row = (Row) iterator.next();
						String string = (String) row.get("CUSTOM_ATTRIB_VALUE");
						list.add(string);
				  }
			  } catch(Exception e){
				  out.log(Level.INFO, e.getMessage());
			  }
		}
		return list;
    }

    /**
     * Single-object form that runs its own query on the matching multi-valued table and returns
     * that column's values. It finds the table with the same last-match, default-0 rule.
     */
    public ArrayList<String> getMultiValues(Long userIndex, String attribName){
		ArrayList<String> list = new ArrayList<String>();
		int index = 0;
		for(int i =0; i< UserMgmtUtil.multiValuAttribs.length; i++ ){
			String string = UserMgmtUtil.multiValuAttribs[i];
			if(string.equalsIgnoreCase(attribName)){
				index = i;
			}
		}
		try{
		    String tableName = UserMgmtUtil.multiValuAttribsTables[index];
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);

			query.setCriteria(new Criteria(Column.getColumn(tableName,"USER_INDEX"), userIndex, 0));
			query.addSelectColumn(Column.getColumn(tableName,"USER_INDEX"));
			query.addSelectColumn(Column.getColumn(tableName,attribName));
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if(!dataObject.isEmpty()){
			    // DataObject.get(table, column) iterates the column's values directly, so each
			    // element is cast to String.
			    Iterator iterator = dataObject.get(tableName, attribName);
		        while (iterator.hasNext()){
		            String element = (String) iterator.next();
		            list.add(element);
		        }
			}
		}
		catch(Exception e){
	          out.log(Level.INFO, e.getMessage());
		}
		return list;
    }

    /**
     * Returns a flat map from column name to value for one staged object. The values come from a
     * raw DataSet on a connection of its own, and each multi-valued attribute costs one extra
     * query through getMultiValues. An empty attributeList returns an empty map without querying.
     */
    public Hashtable<String, Object> getSimpleUserDetails(Long userIndex, ArrayList<Hashtable> attributeList){
        Hashtable<String, Object> userDetails = new Hashtable<String, Object>();
        Connection connection = null;
        DataSet dataSet = null;
        try{
			if(!attributeList.isEmpty()){
				SelectQuery selectQuery = null;
				Table table = Table.getTable(USER_ATTRIBUTE_TABLE);
				selectQuery = new SelectQueryImpl(table);
				Column userIndexColumn = Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX");
				selectQuery.addSelectColumn(userIndexColumn);
				Criteria criteria = new Criteria(userIndexColumn, userIndex,0);
				selectQuery.setCriteria(criteria);

				selectQuery.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "*"));
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(selectQuery, connection);
                while(dataSet.next()){
                    for(Hashtable hashtable2 : attributeList){
						Integer relationalType = (Integer)hashtable2.get("RELATIONAL_TYPE");
						String columnName = (String)hashtable2.get("ATTRIB_COLUMN_NAME");
						// RELATIONAL_TYPE 1 stores the list from getMultiValues. Other columns are
						// stored only when not null, because Hashtable rejects null values.
						if(relationalType.equals(1)){
							userDetails.put(columnName, getMultiValues(userIndex, columnName));
						}
						else{
							Object value = dataSet.getValue(columnName);
							if(value != null){
							    userDetails.put(columnName, value);
							}
						}
				    }
				}
			}
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "DB Exception : "+e.getMessage());
            e.printStackTrace();
            // Returning from the catch block still runs the finally block, so the DataSet and
            // connection are closed on both paths.
            return userDetails;
        }
	finally {
			DBUtil.closeDataSetAndConnection( dataSet , connection );
		}
        return userDetails;

    }

    /**
     * Batch form of getSimpleUserDetails. Each map holds USER_INDEX plus the attribute values.
     * Multi-valued attributes are queried once per object per attribute, so the cost grows with
     * batch size times attribute count.
     */
    public ArrayList<Hashtable> getSimpleUserDetailsList(Long userCreationID, ArrayList<Hashtable> attributeList){
            ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
            Connection connection = null;
            DataSet dataSet = null;

            try{
            	String detailsTableColName = USER_CREATION_ID;
            	if(!attributeList.isEmpty()){
            		SelectQuery selectQuery = null;
            		Table table = Table.getTable(USER_ATTRIBUTE_TABLE);
            		selectQuery = new SelectQueryImpl(table);
            		Column creationID = Column.getColumn(USER_ATTRIBUTE_TABLE, detailsTableColName);
            		selectQuery.addSelectColumn(creationID);

            		Criteria criteria = new Criteria(creationID,userCreationID,0);
            		selectQuery.setCriteria(criteria);
            		Column userIndexColumn = Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX");
            		selectQuery.addSelectColumn(userIndexColumn);

            		selectQuery.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "*"));
            		RelationalAPI relationalAPI = RelationalAPI.getInstance();
            		connection = relationalAPI.getConnection();
            		dataSet = relationalAPI.executeQuery(selectQuery, connection);


            		while(dataSet.next()){
            			Hashtable hashtable = new Hashtable();
            			Long userIndex = (Long)dataSet.getValue("USER_INDEX");
            			hashtable.put("USER_INDEX", userIndex);
            			for(Hashtable hashtable2 : attributeList){

            			    Integer relationalType = (Integer)hashtable2.get("RELATIONAL_TYPE");
            			    String columnName = (String)hashtable2.get("ATTRIB_COLUMN_NAME");
            			    if(relationalType.equals(1)){
            			    	hashtable.put(columnName, getMultiValues(userIndex, columnName));
            			    }
            			    else{
            			    	Object value = dataSet.getValue(columnName);
            			    	if(value != null){
            			    		hashtable.put(columnName, value);
            			    	}
            			    }
            			}
            			userDetailsList.add(hashtable);
            		}
            	}
            }
            catch (Exception e) {
			out.log(Level.SEVERE, "DB Exception : "+e.getMessage());
            e.printStackTrace();
            return userDetailsList;
			}
            finally {
			DBUtil.closeDataSetAndConnection( dataSet , connection );
		}
            return userDetailsList;
    }


    /**
     * Returns USER_INDEX and a USER_VALUES list of cloned metadata entries with ATTRIB_VALUE for
     * one staged object, read over a raw connection that is closed in finally. Multi-valued
     * attributes are fetched through per-attribute queries.
     */
    public Hashtable getUserDetails(Long userIndex, ArrayList<Hashtable> attributeList){
            Hashtable userdetails = new Hashtable();
			Connection connection = null;
            DataSet dataSet = null;
            try{
				if(!attributeList.isEmpty()){
					SelectQuery selectQuery = null;
					Table table = Table.getTable(USER_ATTRIBUTE_TABLE);
					selectQuery = new SelectQueryImpl(table);
					Column userIndexColumn = Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX");
					selectQuery.addSelectColumn(userIndexColumn);
					Criteria criteria = new Criteria(userIndexColumn,userIndex,0);
					selectQuery.setCriteria(criteria);
					selectQuery.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "*"));
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(selectQuery, connection);
					while(dataSet.next()){
						userdetails.put("USER_INDEX", dataSet.getValue("USER_INDEX"));
						ArrayList<Hashtable> detailsList = new ArrayList<Hashtable>();
						for(Hashtable hashtable2 : attributeList){
							Hashtable hashtable3 = (Hashtable)hashtable2.clone();
							Integer relationalType = (Integer)hashtable2.get("RELATIONAL_TYPE");
							if(relationalType.equals(1)){
								hashtable3.put("ATTRIB_VALUE", getMultiValues(userIndex, (String)hashtable2.get("ATTRIB_COLUMN_NAME")));
							}
							else{
							      String columnName = (String)hashtable2.get("ATTRIB_COLUMN_NAME");
							      // HOME_DIRECTORY is read as a String. Every other column keeps
							      // the type the DataSet returns.
							      if(columnName.equals("HOME_DIRECTORY")){
								String value = (String)dataSet.getValue(columnName);
								if(value != null){
								  hashtable3.put("ATTRIB_VALUE", value);
								}
							      } else {
								Object value = dataSet.getValue(columnName);
								if(value != null){
								     hashtable3.put("ATTRIB_VALUE", value);
								}
							      }
							}
							detailsList.add(hashtable3);
						}
						userdetails.put("USER_VALUES", detailsList);
					}
				}
		    }
			catch (Exception e) {
				out.log(Level.SEVERE, "DB Exception : "+e.getMessage());
				e.printStackTrace();
				return userdetails;
			}
	    finally {
			DBUtil.closeDataSetAndConnection( dataSet , connection );
		}
            return userdetails;
    }

   /**
    * Same shape as getCreationStatus(Long, ArrayList). It differs in skipping attributes that are
    * custom for every object class, which are not added to USER_VALUES at all. Entries without
    * ATTRIB_ID are never skipped.
    */
   public ArrayList<Hashtable> getUserDetailsList(Long userCreationID, ArrayList<Hashtable> attributeList){
            ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
            try{
                    String detailsTableColName = USER_CREATION_ID;
                    if(!attributeList.isEmpty()){
                                Column creationID = Column.getColumn(USER_ATTRIBUTE_TABLE, detailsTableColName);
                                Criteria criteria = new Criteria(creationID,userCreationID,0);
                                DataObject dataObject = CommonUtil.getPersistence().get(USER_ATTRIBUTE_TABLE, criteria);
                                DataObject[] dataObjects = new DataObject[UserMgmtUtil.multiValuAttribsTables.length];
                                for(int i = 0; i < UserMgmtUtil.multiValuAttribsTables.length; i++){
                                        Column column = Column.getColumn(UserMgmtUtil.multiValuAttribsTables[i], detailsTableColName);
                                        Criteria criteria2 = new Criteria(column, userCreationID, 0);
                                        dataObjects[i] = CommonUtil.getPersistence().get(UserMgmtUtil.multiValuAttribsTables[i], criteria2);
                                }

                                Iterator iterator = dataObject.getRows(USER_ATTRIBUTE_TABLE);
                                while(iterator.hasNext()){
                                    Row row = (Row) iterator.next();
                                    Hashtable hashtable = new Hashtable();
                                    Long userIndex = (Long)row.get("USER_INDEX");
                                    hashtable.put("USER_INDEX", userIndex);//add UserIndex value to the hash table
                                    ArrayList<Hashtable> detailsList = new ArrayList<Hashtable>();
                                    for(Hashtable hashtable2 : attributeList){
                                                   Hashtable hashtable3 = (Hashtable)hashtable2.clone();
                                                   Integer relationalType = (Integer)hashtable2.get("RELATIONAL_TYPE");
						   Integer attribId = hashtable2.containsKey("ATTRIB_ID") ? (Integer)hashtable2.get("ATTRIB_ID") : null ;
						   if(attribId != null && isCustomAttributeAllObj(attribId)) {continue;}
                                                   if(relationalType.equals(1)){
                                                                ArrayList<String> arrayList = null;
                                                                arrayList = getMultiValues(dataObjects, userIndex, (String)hashtable2.get("ATTRIB_COLUMN_NAME"),null);
                                                                hashtable3.put("ATTRIB_VALUE", arrayList.isEmpty() ? "-" : arrayList);
                                                                hashtable3.put("ATTRIB_VALUE_COUNT", (long)arrayList.size());
                                                   }
                                                   else{
                                                                Object value = row.get((String)hashtable2.get("ATTRIB_COLUMN_NAME"));
                                                                if(value != null){
                                                                   hashtable3.put("ATTRIB_VALUE", value);
                                                                }
                                                   }
                                                detailsList.add(hashtable3);
                                    }
                                    hashtable.put("USER_VALUES", detailsList);
                                    userDetailsList.add(hashtable);
                                }
                    }
            }
                catch (Exception e) {
                out.log(Level.SEVERE, "DB Exception : "+e.getMessage());
                e.printStackTrace();
            }
            return userDetailsList;
    }

 /**
  * Builds the same USER_INDEX and USER_VALUES shape from the Fc bulk tables instead of the staging
  * tables. Per-object (type 1) rows supply the columns that the CSV filled, template (type 2) rows
  * supply the rest, and manager, DN, GUID and status values come from their own tables. Objects
  * are visited in the order of their type 1 rows.
  */
 public ArrayList<Hashtable> getUserDetailsListWithCSV(Long userCreationID, ArrayList<Hashtable> attributeList){
        ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
        try{
            Boolean flag = false;
                            if(!attributeList.isEmpty()){
                                    Hashtable hash;
                                    ArrayList keys = new ArrayList();
                                    ArrayList<String> csvAttribs;
                                    Iterator userIter;
                                    Iterator templateIter;
                                    Iterator mainIterator;
                                    Row userRow;
                                    Row managerRow;
                                    String dn;
                                    String objGuid;
                                    Iterator dnNameObjGUIDIterator;
                                    SelectQueryImpl sq;
                                    Join join;
                                    Criteria crit;
                                    DataObject dataObject;
                                    List columnList;
                                    DataObject[] dataObjects;
                                    // keys starts as every requested column name. Columns that the
                                    // CSV supplies are removed from it later, so keys ends up
                                    // meaning the values still owed by other sources.
                                    for(int i =0;i<attributeList.size();i++)
                                    {
                                        hash = attributeList.get(i);
                                        keys.add(hash.get("ATTRIB_COLUMN_NAME"));
                                    }
                                    sq = new SelectQueryImpl(Table.getTable(FC_BULK_OBJECT_TABLE));
                                    join = new Join(Table.getTable(FC_BULK_OBJECT_TABLE),Table.getTable(FC_USER_ATTRIBUTE_TABLE),new String[] { USER_INDEX_ID },new String[] { USER_INDEX_ID }, 2);
                                    sq.addJoin(join);
                                    join = new Join(Table.getTable(FC_BULK_OBJECT_TABLE),Table.getTable(FC_BULK_MANAGER_TABLE),new String[] { USER_INDEX_ID },new String[] { USER_INDEX_ID }, 2);
                                    sq.addJoin(join);
                                    // The custom-attribute table is joined only when
                                    // DISTINGUISHED_NAME or OBJECT_GUID is requested, since only
                                    // those two read from it below.
                                    if(keys.contains("DISTINGUISHED_NAME") || keys.contains("OBJECT_GUID"))
                                    {
                                        join = new Join(Table.getTable(FC_BULK_OBJECT_TABLE),Table.getTable(FC_BULK_CUSTOM_ATTRB_TABLE),new String[] { USER_INDEX_ID },new String[] { USER_INDEX_ID }, 2);
                                        sq.addJoin(join);
                                        sq.addSelectColumn(Column.getColumn(FC_BULK_CUSTOM_ATTRB_TABLE,"*"));
                                    }
                                    sq.addSelectColumn(Column.getColumn(FC_USER_ATTRIBUTE_TABLE, "*"));
                                    sq.addSelectColumn(Column.getColumn(FC_BULK_OBJECT_TABLE, "*"));
                                    sq.addSelectColumn(Column.getColumn(FC_BULK_MANAGER_TABLE, "*"));
                                    sq.setCriteria(new Criteria(Column.getColumn(FC_BULK_OBJECT_TABLE,OBJECT_CREATION_ID),userCreationID,0));
                                    dataObject = CommonUtil.getPersistence().get(sq);
                                    dataObjects = new DataObject[UserMgmtUtil.multiValueAttribsTablesForBulk.length];
                                 // One joined query per bulk multi-valued table, stored in
                                 // parallel with multiValueAttribsTablesForBulk for
                                 // getMultiValues.
                                 for(int i = 0; i < UserMgmtUtil.multiValueAttribsTablesForBulk.length; i++){
                                        sq = new SelectQueryImpl(Table.getTable(FC_BULK_OBJECT_TABLE));
                                        join = new Join(Table.getTable(FC_BULK_OBJECT_TABLE), Table.getTable(UserMgmtUtil.multiValueAttribsTablesForBulk[i]),new String[]{USER_INDEX_ID},new String[]{USER_INDEX_ID},2);
                                        sq.addJoin(join);
                                        sq.addSelectColumn(Column.getColumn(UserMgmtUtil.multiValueAttribsTablesForBulk[i], "*"));
                                        sq.setCriteria(new Criteria(Column.getColumn(FC_BULK_OBJECT_TABLE,OBJECT_CREATION_ID),userCreationID,0));
                                        dataObjects[i] = CommonUtil.getPersistence().get(sq);
                                 }
                                 // A blank Row is used only to get the full column list of
                                 // FcBulkUserSingleVals.
                                 userRow = new Row(FC_USER_ATTRIBUTE_TABLE);
                                 columnList = userRow.getColumns();
                                 csvAttribs= new ArrayList();
                                 crit = new Criteria(Column.getColumn(FC_USER_ATTRIBUTE_TABLE,USER_VALUES_TYPE),USER_VALUES_INT,0);
                                 userIter = dataObject.getRows(FC_USER_ATTRIBUTE_TABLE,crit);
                                 crit = new Criteria(Column.getColumn(FC_USER_ATTRIBUTE_TABLE,USER_VALUES_TYPE),TEMPLATE_VALUES_INT,0);
                                 templateIter = dataObject.getRows(FC_USER_ATTRIBUTE_TABLE,crit);
                                 mainIterator = dataObject.getRows(FC_BULK_OBJECT_TABLE);
                                 managerRow = new Row(FC_BULK_MANAGER_TABLE);
                                 dn = "";
                                 objGuid = "";
                                  // The template and object iterators are advanced one step per
                                  // type 1 row. Rows are therefore paired by position in the three
                                  // sequences, not by matching OBJECT_INDEX_ID.
                                  while(userIter.hasNext()){
                                    userRow = (Row) userIter.next();
                                    Row templateRow = null;
                                    if(templateIter.hasNext())
                                    {
                                    templateRow =  (Row) templateIter.next();
                                    }
                                    Row mainRow = null;
                                    if(mainIterator.hasNext())
                                    {
                                    mainRow = (Row)mainIterator.next();
                                    }
                                    // Runs once, on the first object. Its non-null columns, other
                                    // than UNIQUE_ID, OBJECT_INDEX_ID and OBJECT_INDEX_TYPE,
                                    // become csvAttribs and are dropped from keys. For example, if
                                    // the first row fills only FIRST_NAME and LAST_NAME, those two
                                    // come from type 1 rows for every object and all other columns
                                    // come from template rows.
                                    if(!flag){
                                        for(int j=0;j<columnList.size();j++)
                                        {
                                            if(userRow.get((String) columnList.get(j)) != null && !(columnList.get(j).equals("UNIQUE_ID")) && !(columnList.get(j).equals(USER_INDEX_ID)) && !(columnList.get(j).equals(USER_VALUES_TYPE)))
                                            {
                                                if(keys.contains((String)columnList.get(j))){
                                                    keys.remove(columnList.get(j));
                                                }
                                                csvAttribs.add((String) columnList.get(j));
                                            }
                                        }
                                        flag = true;
                                    }
                                    Hashtable hashtable = new Hashtable();
                                    Long userIndex = (Long) userRow.get(USER_INDEX_ID);
                                    hashtable.put("USER_INDEX", userIndex);//add UserIndex value to the hash table
                                    // The manager row is looked up per object among the type 1
                                    // manager rows. A missing row is replaced by a blank one, so
                                    // the later read yields null.
                                    if(keys.contains("MANAGER")){
                                        crit = new Criteria(Column.getColumn(FC_BULK_MANAGER_TABLE,USER_VALUES_TYPE),USER_VALUES_INT,0).and(new Criteria(Column.getColumn(FC_BULK_MANAGER_TABLE,USER_INDEX_ID),userIndex,0));
                                        managerRow = dataObject.getRow(FC_BULK_MANAGER_TABLE,crit);
                                        if(managerRow == null)
                                        {
                                        managerRow = new Row(FC_BULK_MANAGER_TABLE);
                                        }
                                    }
                                    // Both values are reset for each object. A custom row named
                                    // distinguishedName (any case) sets the DN, and a row with any
                                    // other name sets the GUID, so the last such row wins.
                                    if(keys.contains("DISTINGUISHED_NAME") || keys.contains("OBJECT_GUID")){
                                        dn = "";
                                        objGuid = "";
                                        crit = new Criteria(Column.getColumn(FC_BULK_CUSTOM_ATTRB_TABLE,USER_VALUES_TYPE),USER_VALUES_INT,0).and(new Criteria(Column.getColumn(FC_BULK_CUSTOM_ATTRB_TABLE,USER_INDEX_ID),userIndex,0));
                                        dnNameObjGUIDIterator = dataObject.getRows(FC_BULK_CUSTOM_ATTRB_TABLE,crit);
                                        while(dnNameObjGUIDIterator.hasNext())
                                        {
                                            Row r = (Row)dnNameObjGUIDIterator.next();
                                            if("distinguishedName".equalsIgnoreCase((String) r.get("CUSTOM_ATTRIB_NAME")))
                                            {
                                            dn = (String) r.get("CUSTOM_ATTRIB_VALUE");
                                            }
                                            else
                                            {
                                            objGuid = (String) r.get("CUSTOM_ATTRIB_VALUE");
                                            }
                                        }
                                    }
                                    ArrayList<Hashtable> detailsList = new ArrayList<Hashtable>();
                                        for(Hashtable eachAttribute : attributeList){
                                            Hashtable valueEachAttribute = (Hashtable)eachAttribute.clone();
                                            Integer relationalType = (Integer)eachAttribute.get("RELATIONAL_TYPE");
                                            Integer attribId = (Integer)eachAttribute.get("ATTRIB_ID");
                                            String currentColumnName = (eachAttribute.get("ATTRIB_COLUMN_NAME")).toString();
                                            // Creation status and message always come from the
                                            // FcBulkObjectIndexDetails row paired with this
                                            // object. They are added before the custom-attribute
                                            // check, so they are never skipped.
                                            if(currentColumnName.equalsIgnoreCase("CREATION_STATUS") || currentColumnName.equalsIgnoreCase("CREATION_MESSAGE")) {
                                                    Object value = mainRow.get(currentColumnName);
                                                    if(value != null){
                                                            valueEachAttribute.put("ATTRIB_VALUE", value);
                                                    }
                                                                detailsList.add(valueEachAttribute);
                                                    continue;
                                            }
                                            if(isCustomAttributeAllObj(attribId)) {continue;}
                                            // Multi-valued attributes read type 1 rows when the
                                            // CSV supplied the column, and type 2 template rows
                                            // otherwise.
                                            if(relationalType.equals(1)){

                                            ArrayList<String> arrayList = null;
                                            if(csvAttribs.contains(currentColumnName)){
                                                arrayList = getMultiValues(dataObjects, userIndex, currentColumnName,USER_VALUES_INT);
                                            }
                                            else{
                                                arrayList = getMultiValues(dataObjects, userIndex, currentColumnName,TEMPLATE_VALUES_INT);
                                            }
                                            valueEachAttribute.put("ATTRIB_VALUE", arrayList);
                                            valueEachAttribute.put("ATTRIB_VALUE_COUNT", (long)arrayList.size());
                                        }
                                        else{
                                                        // Source precedence for a value is: the CSV row if
                                                        // the column is a CSV column, then the manager row,
                                                        // then the DN or GUID, then the template row.
                                                        Object value = null;
                                                        if(csvAttribs.contains(currentColumnName))
                                                        {
                                                            if(userRow.getColumns().contains(currentColumnName)){
                                                            value = userRow.get(currentColumnName);
                                                            }
                                                        }
                                                        else if(currentColumnName.equals("MANAGER") && managerRow.getColumns().contains(currentColumnName)){
                                                            value = managerRow.get(currentColumnName);
                                                        }
                                                        else if(currentColumnName.equals("DISTINGUISHED_NAME"))
                                                        {
                                                        value = dn;
                                                        }
                                                        else if(currentColumnName.equals("OBJECT_GUID"))
                                                        {
                                                        value = objGuid;
                                                        }
                                                        else if(templateRow.getColumns().contains(currentColumnName)){
                                                            value = templateRow.get(currentColumnName);
                                                        }
                                                        if(value != null){
                                                        // An ACCOUNT_EXPIRY_DATE holding "&" keeps only the
                                                        // part before it when there are at least two parts.
                                                        // For example, "A&B" becomes "A", but "A&" stays
                                                        // "A&" because split drops the trailing empty part.
                                                        if(currentColumnName.equals("ACCOUNT_EXPIRY_DATE") && value.toString().contains("&")){
                                                        String[] expiryValues = value.toString().split("&");
                                                        if(expiryValues.length>1)
                                                        {
                                                        value = expiryValues[0];
                                                        }
                                                        }
                                                        valueEachAttribute.put("ATTRIB_VALUE", value);
                                                        }
                                        }
                                                    detailsList.add(valueEachAttribute);
                                    }
                                        hashtable.put("USER_VALUES", detailsList);
                                        userDetailsList.add(hashtable);
                                      }
                            }
            }
                catch (Exception e) {
                out.log(Level.SEVERE, "DB Exception : "+e.getMessage());
                e.printStackTrace();
            }
            return userDetailsList;
    }

   	/**
   	 * Paged form with no explicit sort, a non-O365 view and a non-export listing.
   	 */
   	public ArrayList<Hashtable> getUserDetailsList(Long userCreationID, ArrayList<Hashtable> attributeList, int startIndex, int numOfObjects, Criteria c, Integer reportId){
		return getUserDetailsList(userCreationID, attributeList, startIndex, numOfObjects, null, c, false, reportId);
   }

   	/**
   	 * Paged form with a caller-chosen sort.
   	 */
   	public ArrayList<Hashtable> getUserDetailsList(Long userCreationID, ArrayList<Hashtable> attributeList, int startIndex, int numOfObjects, SortColumn sortColumn, Criteria c, Integer reportId){
		    return getUserDetailsList(userCreationID, attributeList, startIndex, numOfObjects, sortColumn, c, false, reportId);
    }

	/**
	 * Adds the O365 switch and keeps isForExport false.
	 */
	public ArrayList<Hashtable> getUserDetailsList(Long userCreationID, ArrayList<Hashtable> attributeList,  int startIndex, int numOfObjects, SortColumn sortColumn, Criteria c, boolean isO365Mgmt, Integer reportId) {
	    return getUserDetailsList(userCreationID, attributeList, startIndex, numOfObjects, sortColumn, c, isO365Mgmt, false, reportId);
    }

    /**
     * Paged listing of staged objects in the USER_INDEX and USER_VALUES shape. The extra criterion
     * c narrows both the staging rows and, through its value and comparator only, the multi-valued
     * rows. Passwords come from the per-batch password table when it exists. startIndex -1 means
     * no paging.
     */
    public ArrayList<Hashtable> getUserDetailsList(Long userCreationID, ArrayList<Hashtable> attributeList, int startIndex, int numOfObjects, SortColumn sortColumn, Criteria c, boolean isO365Mgmt, boolean isForExport, Integer reportId){
        ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
        String detailsTableColName = USER_CREATION_ID;
        // For the bulk permission modification report, outside export, the validation-status
        // attribute is appended to the caller's own list. A list reused across calls therefore
        // gains one more entry each time.
        if(!isForExport && ReportsUtil.BULK_PERMISSION_MODIFICATION_REPORT_ID.equals(reportId)){
        	Hashtable validationDetailsHash = FileServerMgmtHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", "validationStatusMessage");
    		attributeList.add(validationDetailsHash);
		}
       try{
			if(!attributeList.isEmpty()){
				HashMap pwdMap = null;
				// When the per-batch password table exists, its passwords replace the PASSWORD
				// column in the listing below.
				String tempTable = "ADSMUserBUMDetails_"+String.valueOf(userCreationID);
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tempTable);
				if(td != null){
					pwdMap = getFromBulkUserLayoutTempTable(tempTable);
				}
				Table baseTable = Table.getTable(USER_ATTRIBUTE_TABLE);
				SelectQuery query = new SelectQueryImpl(baseTable);
				query.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "*"));
				if(startIndex != -1){
					query.setRange(new Range(startIndex, numOfObjects));
				}
				if(sortColumn != null){
					query.addSortColumn(sortColumn);
				}
				else{
					// Without a caller sort, rows are ordered by USER_INDEX so paging is stable
					// between calls.
					query.addSortColumn(new SortColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX"),true));
				}
				Column creationID = Column.getColumn(USER_ATTRIBUTE_TABLE, detailsTableColName);
				Criteria criteria = new Criteria(creationID, userCreationID, 0);
				if(c!= null){
					criteria = criteria.and(c);
				}
				query.setCriteria(criteria);
				DataObject dataObject = CommonUtil.getPersistence().get(query);

				DataObject[] dataObjects = new DataObject[UserMgmtUtil.multiValuAttribsTables.length];
				DataObject customValuesDO = null;
				for(int i = 0 ; i < UserMgmtUtil.multiValuAttribsTables.length; i++){
					Table baseTable1 = Table.getTable(UserMgmtUtil.multiValuAttribsTables[i]);
					SelectQuery query1 = new SelectQueryImpl(baseTable1);
					query1.addSelectColumn(Column.getColumn(UserMgmtUtil.multiValuAttribsTables[i],"*"));
					Column creationID1 = Column.getColumn(UserMgmtUtil.multiValuAttribsTables[i], detailsTableColName);
					Criteria criteria1 = new Criteria(creationID1, userCreationID, 0);
					// Only c's value and comparator are carried over, applied to each multi-valued
					// table's USER_INDEX column. This matches the staging rows only when c itself
					// is a criterion on USER_INDEX.
					if(c != null){
						Criteria cc = new Criteria(Column.getColumn(UserMgmtUtil.multiValuAttribsTables[i],"USER_INDEX"),c.getValue(),c.getComparator());
						criteria1 = criteria1.and(cc);
					}
					query1.setCriteria(criteria1);
					dataObjects[i] = CommonUtil.getPersistence().get(query1);
				}


				Iterator iterator = dataObject.getRows(USER_ATTRIBUTE_TABLE);
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Hashtable hashtable = new Hashtable();
					Long userIndex = (Long)row.get("USER_INDEX");
					hashtable.put("USER_INDEX", userIndex);//add userIndex value to the hash table
					ArrayList<Hashtable> detailsList = new ArrayList<Hashtable>();
					for(Hashtable hashtable2 : attributeList){
						Hashtable hashtable3 = (Hashtable)hashtable2.clone();
						Integer relationalType = (Integer)hashtable2.get("RELATIONAL_TYPE");
						String columnName = (String)hashtable2.get("ATTRIB_COLUMN_NAME");
						// REMOVE_MEMBER_OF values come from custom rows named removememberof. The
						// batch's custom rows are loaded once on first need and then filtered in
						// memory per object, and empty values are dropped.
						if(columnName.equalsIgnoreCase("REMOVE_MEMBER_OF")) {
						  Criteria cri = new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE,"USER_CREATION_ID"),userCreationID,0);
						  if(customValuesDO == null) {
							 customValuesDO = CommonUtil.getPersistence().get(USER_CUSTOM_ATTRIB_TABLE,cri);
						  }
						  cri = cri.and(new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE,"CUSTOM_ATTRIB_NAME"),"removememberof",0));
						  cri = cri.and(new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE,"USER_INDEX"),userIndex,0));
						  Iterator it = customValuesDO.getRows(USER_CUSTOM_ATTRIB_TABLE,cri);
						  ArrayList valuesList = new ArrayList();
						  while(it.hasNext()) {
							Row r = (Row)it.next();
							String value = (String)r.get("CUSTOM_ATTRIB_VALUE");
							if(value != null && !(value.equals(""))) {
							  valuesList.add(value); 
							}
						  }
						  hashtable3.put("ATTRIB_VALUE", valuesList);
						  hashtable3.put("ATTRIB_VALUE_COUNT", new Long(valuesList.size()));							
						} 
						else if(relationalType.equals(1)){
							ArrayList<String> arrayList = getMultiValues(dataObjects, userIndex, (String)hashtable2.get("ATTRIB_COLUMN_NAME"),null);
							String ldapName = (String)hashtable3.get("ATTRIB_LDAP_NAME");
							// A memberOf attribute whose only value is "-" is left out of
							// USER_VALUES entirely instead of being shown.
							if(ldapName.equalsIgnoreCase("memberof") && arrayList.size() == 1 && arrayList.get(0).equalsIgnoreCase("-")){continue;}
							hashtable3.put("ATTRIB_VALUE", arrayList);
							hashtable3.put("ATTRIB_VALUE_COUNT", new Long(arrayList.size()));
						}
						else if(columnName.equalsIgnoreCase("TYPE") || columnName.equalsIgnoreCase("APPLIES_TO") || columnName.equalsIgnoreCase("VALIDATION_STATUS_MESSAGE")){
							columnName = (String)hashtable2.get("ATTRIB_COLUMN_NAME");
							columnName = columnName.toUpperCase();

							Object value = null;
							value = row.get(columnName);
							if(value != null){
							hashtable3.put("ATTRIB_VALUE", value);
							}
						}
						else{
							// Standard attributes outside O365 read the row column, except
							// PASSWORD, which comes from the password table map when that table
							// exists.
							if(hashtable2.containsKey("ATTRIB_ID") && !isCustomAttributeAllObj((Integer)hashtable2.get("ATTRIB_ID")) && !isO365Mgmt) {
								String colName = (String)hashtable2.get("ATTRIB_COLUMN_NAME");
                                Object value = null;
								if(colName.equalsIgnoreCase("PASSWORD") && (td != null) && (pwdMap != null)) {
									value = pwdMap.get(userIndex);
								} else {
									value = row.get(colName);
							    }
								if(value != null){
									hashtable3.put("ATTRIB_VALUE", value);
								}
							} else if(hashtable2.containsKey("ATTRIB_ID") && isCustomAttributeAllObj((Integer)hashtable2.get("ATTRIB_ID")) && !isO365Mgmt){
							    String attrName = (String)hashtable2.get("ATTRIB_COLUMN_NAME");
							    Criteria cri = new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE,"USER_CREATION_ID"),userCreationID,0);
							    if(customValuesDO == null) {
									customValuesDO = CommonUtil.getPersistence().get(USER_CUSTOM_ATTRIB_TABLE,cri);
								}
								cri = cri.and(new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE,"CUSTOM_ATTRIB_NAME"),attrName,0));
								cri = cri.and(new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE,"USER_INDEX"),userIndex,0));
								Row r = customValuesDO.getRow(USER_CUSTOM_ATTRIB_TABLE,cri);
								if(customValuesDO != null && !(customValuesDO.isEmpty()) && r != null){
									Object value = r.get("CUSTOM_ATTRIB_VALUE");
									if(value != null){
										hashtable3.put("ATTRIB_VALUE", value);
									}
								}
							} else {
								String colName = (String)hashtable2.get("ATTRIB_COLUMN_NAME");
                                Object value = null;
								if(colName.equalsIgnoreCase("PASSWORD") && (td != null)  && (pwdMap != null)) {									
									value = pwdMap.get(userIndex);  
								} else {
									value = row.get(colName);
								}
								if(value != null){
									hashtable3.put("ATTRIB_VALUE", value);
								}
							}
						}
						detailsList.add(hashtable3);
					}
					hashtable.put("USER_VALUES", detailsList);
					userDetailsList.add(hashtable);
				}
			}

		}

	catch (Exception e) {
				out.log(Level.SEVERE, "DB Exception : "+e.getMessage());
                e.printStackTrace();
		}
        return userDetailsList;
    }

    /**
     * Counts every staged object in the batch.
     */
    public Integer getCount(Long userCreationID){
		return getCount(userCreationID, null);
    }

    /**
     * Counts the batch's staged rows, narrowed by c when given, through DBUtil.getCount. Returns
     * null rather than 0 when the query fails.
     */
    public Integer getCount(Long userCreationID, Criteria c){
		Integer ret = null;
		try {
			String detailsTableColName = USER_CREATION_ID;
			Column countColumn = Column.getColumn(null, "*");
			Criteria crit = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, detailsTableColName), userCreationID, 0);
			if(c != null){
				crit = crit.and(c);
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(USER_ATTRIBUTE_TABLE));
			sq.addSelectColumn(countColumn.count());
			sq.setCriteria(crit);
			ret = DBUtil.getCount(sq);
		}
		catch (Exception e) {
              e.printStackTrace();
        }
        return ret;
    }

    /**
     * Overwrites CONTAINER_NAME of the batch row with a single update. Errors are printed and
     * swallowed.
     */
    public void setContainer(Long userCreationId, String container){
	        try{
		        String tableName = USER_CREATION_TABLE;
		        String detailsTableColName = USER_CREATION_ID;
		        UpdateQuery query = new UpdateQueryImpl(tableName);
		        Criteria criteria = new Criteria(Column.getColumn(tableName, detailsTableColName), userCreationId, 0);
		        query.setCriteria(criteria);
		        query.setUpdateColumn("CONTAINER_NAME", container);
		        CommonUtil.getPersistence().update(query);
	        }
	        catch(Exception e){
	            e.printStackTrace();
	        }
    }

    /**
     * Writes the outcome for one object identified by USER_INDEX in prop. CREATION_STATUS and
     * CREATION_MESSAGE are always set, even to null. ACCOUNT_EXPIRY_DATE and PASSWORD are changed
     * only when present.
     */
    public void updateCreationStatus(AdventNetResourceBundle rb,Properties prop)
   {
   try{
              Long userIndex = (Long)prop.get("USER_INDEX");
              String creationStatus = prop.getProperty("CREATION_STATUS");
              String creationMessage = prop.getProperty("CREATION_MESSAGE");
              String accountExpiryDate = prop.getProperty("ACCOUNT_EXPIRY_DATE");
	      String password = (String)prop.get("PASSWORD");
              Column column = Column.getColumn(USER_ATTRIBUTE_TABLE,"USER_INDEX");
              UpdateQuery updateQuery = new UpdateQueryImpl(USER_ATTRIBUTE_TABLE);
              Criteria criteria = new Criteria(column, userIndex,0);
              updateQuery.setCriteria(criteria);
              updateQuery.setUpdateColumn("CREATION_STATUS", creationStatus);
              updateQuery.setUpdateColumn("CREATION_MESSAGE", creationMessage);
              if(accountExpiryDate != null){
                   updateQuery.setUpdateColumn("ACCOUNT_EXPIRY_DATE", accountExpiryDate);
	      }

	      if(password != null){
		      updateQuery.setUpdateColumn("PASSWORD", password);
	      }
	      CommonUtil.getPersistence().update(updateQuery);
   }
   catch(Exception e){
     e.printStackTrace();
   }
}

	/**
	 * Counts rows with CREATION_STATUS "SUCCESS" across the whole staging table, with no batch
	 * filter, by loading their USER_INDEX values.
	 */
	public int createdUsersCount(){
	    int count = 0;
		try{
		    Table table = Table.getTable(USER_ATTRIBUTE_TABLE);
			SelectQuery selectQuery = new SelectQueryImpl(table);
			Column column = Column.getColumn(USER_ATTRIBUTE_TABLE,"CREATION_STATUS");
			Criteria criteria = new Criteria(column,"SUCCESS",0,true);
			selectQuery.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE,"USER_INDEX"));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
	             count = dataObject.size(USER_ATTRIBUTE_TABLE);
	        }
		}
		catch(Exception e){
	         e.printStackTrace();
		}
		return count;
	}

    /**
     * Rewrites one staged object. Single-valued columns are updated in place. Each multi-valued
     * table's rows for this index are deleted and re-inserted from userDetails, and the custom
     * attributes are replaced through updateCustomAttributes.
     */
    public void updateUserDetails(Long userCreationID, Hashtable userDetails, ArrayList<Hashtable> attributeList, ArrayList<Properties> customAttribsList, Long userIndex){
    	try{
            String detailsTableColName = USER_CREATION_ID;
            String[] attributesArray = new String[attributeList.size()];
            for(int j = 0; j < attributeList.size(); j++){
                attributesArray[j] = (String)((String)(attributeList.get(j)).get("ATTRIB_COLUMN_NAME"));
            }
            ArrayList<Hashtable> attributeTableMap = getAttributeTableMap(attributesArray);
            Criteria updateCriteria = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX"),userIndex,0);
            DataObject updateDO = CommonUtil.getPersistence().get(USER_ATTRIBUTE_TABLE,updateCriteria);
            // The row must already exist, since the update writes to the row found by USER_INDEX.
            Row updateRow = updateDO.getRow(USER_ATTRIBUTE_TABLE);
			for(Hashtable hashtable : attributeTableMap){
					String tableName = (String)hashtable.get("AU_TABLE_NAME");
					if(tableName.equalsIgnoreCase(USER_ATTRIBUTE_TABLE)){
							String attribName = (String)hashtable.get("ATTRIB_COLUMN_NAME");
							Object attribValue = userDetails.get(attribName);
							if(attribValue != null){
									updateRow.set(attribName, attribValue.toString());
							}
					}
			}
			updateDO.updateRow(updateRow);
            CommonUtil.getPersistence().update(updateDO);
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for(int i = 0; i < UserMgmtUtil.multiValuAttribs.length; i++){
            	Criteria criteria = new Criteria(Column.getColumn(UserMgmtUtil.multiValuAttribsTables[i], "USER_INDEX"),userIndex,0);
            	// The rows are deleted before the list is re-added, so the values are replaced
            	// rather than appended. A table with no list in userDetails ends empty for this
            	// object.
            	CommonUtil.getPersistence().delete(criteria);
                ArrayList list = (ArrayList)userDetails.get(UserMgmtUtil.multiValuAttribs[i]);
               // Same two shapes as addUserDetails. PROTOCOL_SETTINGS and EMAIL_PROXY_ADDRESSES
               // are de-duplicated strings, and the others are Properties carrying
               // Distinguished_Name.
               if(!UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("PROTOCOL_SETTINGS") && !UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")){
                    if(list!=null && !list.isEmpty()){
                        for(Object object:list){
                            Properties properties = (Properties)object;
                            Row row = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                            row.set(detailsTableColName, userCreationID);
                            row.set("USER_INDEX", userIndex);
                            row.set(UserMgmtUtil.multiValuAttribs[i], properties.getProperty("Distinguished_Name"));
                            dataObject.addRow(row);
                        }
                    }
               }
               else{
                    if(list!=null && !list.isEmpty()){
                        ArrayList newList = new ArrayList();
                        for(Object object: list){
                            if(!newList.contains(object)){
                                newList.add(object);
                            }
                        }
                        for(Object object: newList){
                            String string = (String)object;
                            Row row2 = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                            row2.set(detailsTableColName, userCreationID);
                            row2.set("USER_INDEX", userIndex);
                            row2.set(UserMgmtUtil.multiValuAttribs[i], string);
                            dataObject.addRow(row2);
                        }
                    }

               }
            }
    	    CommonUtil.getPersistence().add(dataObject);
			updateCustomAttributes(userCreationID, userIndex, customAttribsList);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Rewrites many objects of one batch. Each list entry holds USER_INDEX and a USER_VALUES
     * Hashtable. The staging rows are updated in memory and saved in one update, then every
     * multi-valued row of the batch is deleted and re-inserted from the list.
     */
    public void updateUserDetailsList(Long userCreationID, ArrayList<Hashtable> userDetailsList, ArrayList<Hashtable> attributeList){
    	try {
            String detailsTableColName = USER_CREATION_ID;
            String[] attributesArray = new String[attributeList.size()];
            for(int j = 0; j < attributeList.size(); j++){
                attributesArray[j] = (String)((String)(attributeList.get(j)).get("ATTRIB_COLUMN_NAME"));
            }
            ArrayList<Hashtable> attributeTableMap = getAttributeTableMap(attributesArray);

            Criteria criteria = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, detailsTableColName), userCreationID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(USER_ATTRIBUTE_TABLE, criteria);
            for(Hashtable userDetails : userDetailsList){
            	Long userIndex = (Long)userDetails.get("USER_INDEX");
            	Hashtable detailsTable = (Hashtable)userDetails.get("USER_VALUES");
            	// Each object's row is taken from the batch rows loaded above, so USER_INDEX must
            	// belong to this batch.
            	Row row = dataObject.getRow(USER_ATTRIBUTE_TABLE,new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX"), userIndex, 0));
            	for(Hashtable hashtable : attributeTableMap){
                    String tableName = (String)hashtable.get("AU_TABLE_NAME");
                    if(tableName.equalsIgnoreCase(USER_ATTRIBUTE_TABLE)){
                            String attribName = (String)hashtable.get("ATTRIB_COLUMN_NAME");
                                    Object attribValue = detailsTable.get(attribName);
                                    if(attribValue != null){
                                            row.set(attribName, attribValue.toString());
                                    }
                    }
	        	}
				dataObject.updateRow(row);

            }
    	    CommonUtil.getPersistence().update(dataObject);
    	    DataObject dataObject2 = CommonUtil.getPersistence().constructDataObject();

    	    // The delete covers the whole batch, so objects missing from userDetailsList lose all
    	    // their multi-valued rows.
    	    for(String string : UserMgmtUtil.multiValuAttribsTables){
    	    	Criteria deleteCriteria = new Criteria(Column.getColumn(string, detailsTableColName),userCreationID,0);
    	    	CommonUtil.getPersistence().delete(deleteCriteria);
    	    }
            for(Hashtable userDetails : userDetailsList){
            	Long userIndex = (Long)userDetails.get("USER_INDEX");
                Hashtable detailsTable = (Hashtable)userDetails.get("USER_VALUES");
                for(int i = 0; i < UserMgmtUtil.multiValuAttribs.length; i++){
                    ArrayList list = (ArrayList)detailsTable.get(UserMgmtUtil.multiValuAttribs[i]);
                    // Here MEMBER_OF lists hold Properties and every other list holds strings,
                    // which differs from the shapes expected by updateUserDetails.
                    if(!UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("MEMBER_OF")){
                        if(list!=null && !list.isEmpty()){
                            for(Object object:list){
                                String string = (String)object;
                                Row row = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                                row.set(detailsTableColName, userCreationID);
                                row.set("USER_INDEX", userIndex);
                                row.set(UserMgmtUtil.multiValuAttribs[i], string);
                                dataObject2.addRow(row);
                            }
                        }
                    }
                    else{
                        if(list!=null && !list.isEmpty()){
                            for(Object object: list){
                                Properties properties = (Properties)object;
                                Row row = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                                row.set(detailsTableColName, userCreationID);
                                row.set("USER_INDEX", userIndex);
                                row.set(UserMgmtUtil.multiValuAttribs[i], properties.getProperty("Distinguished_Name"));
                                dataObject2.addRow(row);
                            }
                        }
                    }
                }
            }
            CommonUtil.getPersistence().add(dataObject2);
    	}
    	catch(Exception e){
            e.printStackTrace();
    	}
    }

    /**
     * Removes the staging, custom and multi-valued rows of the batch. The batch row in
     * ADSMAUUserCreation is kept.
     */
    public void deleteUserDetailsList(Long userCreationID){
        try {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_CREATION_ID"), userCreationID, 0));
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE, "USER_CREATION_ID"), userCreationID, 0));
            for(int i=0;i<UserMgmtUtil.multiValuAttribs.length;i++){
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(UserMgmtUtil.multiValuAttribsTables[i], "USER_CREATION_ID"), userCreationID, 0));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reads LOGIN_ID of the batch. Returns 0 when the read throws, and null when the column is
     * null.
     */
    public Long getLoginId(Long userCreationId)
    {
    Long loginId = 0L;
    try
    {
    String tableName = USER_CREATION_TABLE;
          String detailsTableColName = USER_CREATION_ID;
          Criteria criteria = new Criteria(Column.getColumn(tableName,detailsTableColName),userCreationId,0);
          DataObject dataObject = CommonUtil.getPersistence().get(tableName,criteria);
          Row row = dataObject.getRow(tableName);
          loginId = (Long)row.get("LOGIN_ID");
    }
    catch(Exception e)
    {
    e.printStackTrace();
    }
    return loginId;
    }
    
        
    /**
     * Reads the ITERATE_NAMES flag stored by addNewUserList. Returns false when the read throws.
     */
    public boolean isIterationEnabled( Long userCreationId )
    {
      boolean iterate = false;
      try
      {
        String tableName = USER_CREATION_TABLE;
        String detailsTableColName = USER_CREATION_ID;
        Criteria criteria = new Criteria( Column.getColumn( tableName , detailsTableColName ) , userCreationId , 0 );
        DataObject dataObject = CommonUtil.getPersistence().get( tableName , criteria );
        Row row = dataObject.getRow( tableName );
        iterate = (Boolean)row.get( "ITERATE_NAMES" );
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
      return iterate;
    }
    
    /**
     * Resolves an object's template in two steps: USER_INDEX gives the batch id, and the batch row
     * gives TEMPLATE_ID. Returns 0 when either row is missing or a read fails.
     */
    public static Long getTemplateId(Long userIndex) {
        long templateId = 0L;
        Criteria criteria = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE,"USER_INDEX"),userIndex,0);
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(USER_ATTRIBUTE_TABLE,criteria);
            if(!dataObject.isEmpty()) {
                Long creationId = 0L;
                Row row = null;
                row = dataObject.getFirstRow(USER_ATTRIBUTE_TABLE);
                creationId = (Long)row.get("USER_CREATION_ID");

                Criteria crit = new Criteria(Column.getColumn(USER_CREATION_TABLE,"USER_CREATION_ID"),creationId, 0);
                DataObject dataObj = CommonUtil.getPersistence().get(USER_CREATION_TABLE,crit);

                if(!dataObj.isEmpty()) {
                    Row r = dataObj.getFirstRow(USER_CREATION_TABLE);
                    templateId = (Long)r.get("TEMPLATE_ID");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return templateId;
    }

	/**
	 * Inserts one custom-attribute row per Properties entry, copying each key of
	 * customAttributeProps. Missing properties become null columns. All rows go in through a
	 * single add, and errors are printed and swallowed.
	 */
	public static void saveCustomAttributes(Long userCreationID, Long userIndex, ArrayList<Properties> customAttribsList){
        try{
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for(Properties properties : customAttribsList){
                Row row = new Row(USER_CUSTOM_ATTRIB_TABLE);
                row.set("USER_CREATION_ID", userCreationID);
                row.set("USER_INDEX", userIndex);
                for(String string : UserMgmtUtil.customAttributeProps){
				    row.set(string, properties.getProperty(string));
				}
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Replaces an object's custom attributes: deletes all of its rows, then saves the new list.
	 * saveCustomAttributes handles its own errors, so a failed save leaves the object with no
	 * custom rows.
	 */
	public static void updateCustomAttributes(Long userCreationID, Long userIndex, ArrayList<Properties> customAttribsList){
		try{
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE, "USER_INDEX"), userIndex, 0));
			saveCustomAttributes(userCreationID, userIndex, customAttribsList);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Returns each custom row of one object as Properties holding the customAttributeProps keys. A
     * null column would reach setProperty, which throws, so the list gathered so far is returned.
     */
    public ArrayList<Properties> getCustomAttributes(Long userIndex){
		ArrayList<Properties> arrayList = new ArrayList<Properties>();
		try{
			DataObject dataObject = CommonUtil.getPersistence().get(USER_CUSTOM_ATTRIB_TABLE, new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE, "USER_INDEX"), userIndex, 0));
			Iterator iterator = dataObject.getRows(USER_CUSTOM_ATTRIB_TABLE);
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				Properties properties = new Properties();
				for(String string : UserMgmtUtil.customAttributeProps){
					properties.setProperty(string, (String)row.get(string));
				}
				arrayList.add(properties);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return arrayList;
    }

	//Returns a Hashtable keyed by UserIndex; each value maps custom attribute names to their list of values
	public Hashtable getCustomAttributesList(Long userCreationId){
		// Worked example: rows (5,a,x), (5,a,"") and (6,b,y) give {5={a=[x]}, 6={b=[y]}}. An empty
		// value keeps the name key but adds nothing to its list.
		Hashtable customList = new Hashtable();
		try {
				Table table = Table.getTable(USER_CUSTOM_ATTRIB_TABLE);
				SelectQuery query = new SelectQueryImpl(table);
				Criteria criteria = new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE, "USER_CREATION_ID"), userCreationId, 0);
				query.setCriteria(criteria);
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.addSortColumn(new SortColumn(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE, "USER_INDEX"),true));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				Iterator it = dataObject.getRows(USER_CUSTOM_ATTRIB_TABLE);
				while(it.hasNext()){
					Row r = (Row)it.next();
					Long userIndex = (Long)r.get("USER_INDEX");
					String name = (String)r.get("CUSTOM_ATTRIB_NAME");
					String value = (String)r.get("CUSTOM_ATTRIB_VALUE");
                    Hashtable nameVsValues = (Hashtable) customList.get(userIndex);
                    if(nameVsValues == null){
                        nameVsValues = new Hashtable();
					}
                    ArrayList values = (ArrayList)nameVsValues.get(name);
                    if(values == null){
                        values = new ArrayList();
					}
					if(!value.equals("")) {
						values.add(value);
					}
                    nameVsValues.put(name, values);
                    customList.put(userIndex, nameVsValues);
				}
		}
		catch(Exception e){
	            e.printStackTrace();
		}
		return customList;
	}

    /**
     * Deletes the batch's custom rows named templateName, leaving the other custom attributes
     * alone.
     */
    public void removeTemplateIds(Long userCreationId){
        try{
            Criteria crit = new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE, "USER_CREATION_ID"), userCreationId, 0);
            crit = crit.and(new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE, "CUSTOM_ATTRIB_NAME"), "templateName", 0));
            CommonUtil.getPersistence().delete(crit);
        }
        catch (Exception e) {
            e.printStackTrace();
                }
    }
	
	/**
	 * Builds flat value maps for the objects of a bulk batch. It first finds the mandatory
	 * template fields of the category, then takes CSV-filled columns from each object's type 1 row
	 * and the remaining mandatory fields from the type 2 template row in the same position.
	 */
	public ArrayList<Hashtable> getUserDetailsListAfterCreateUser(Long userCreationID,Long templateCategoryId){
		ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
		out.log(Level.INFO,"user creation id is \t"+userCreationID);
        String detailsTableName = USER_DETAILS_TABLE;
		int flag = 0;
		try{
			// Category 7 selects the group details table, 3 the computer table and 1 the contact
			// table. Any other category keeps the user table.
			if(templateCategoryId.compareTo(7L)==0){
			  detailsTableName = GROUP_DETAILS_TABLE;
            }
			else if(templateCategoryId.compareTo(3L)==0){
			  detailsTableName = COMPUTER_DETAILS_TABLE;
            }
			else if(templateCategoryId.compareTo(1L)==0){
			  detailsTableName = CONTACT_DETAILS_TABLE;
            }
			SelectQuery sq = new SelectQueryImpl(Table.getTable(TEMPLATE_DETAILS_TABLE));
			Boolean ismand = true;
			Criteria criteria = new Criteria(Column.getColumn(TEMPLATE_DETAILS_TABLE,"TEMPLATE_CATEGORY_ID"),templateCategoryId,0);
			criteria = criteria.and(Column.getColumn(TEMPLATE_DETAILS_TABLE,"IS_MANDATORY"),ismand,2);
			// Only category 5 adds the ATTRIB_ID bound and the details-table filter to the
			// mandatory-field query.
			if(templateCategoryId.compareTo(5L)==0)
			{
			criteria = criteria.and(Column.getColumn(ATTRIB_TABLE,"ATTRIB_ID"),USER_ATTRIBUTES_MAX_LIMIT,7);
			criteria = criteria.and(Column.getColumn(ATTRIB_TABLE,"TABLE_NAME"),detailsTableName,2);
			}
			Join join = new Join(Table.getTable(TEMPLATE_DETAILS_TABLE),Table.getTable(FIELD_DETAILS_TABLE),new String[]{"FIELD_ID"},new String[]{"FIELD_ID"},2);
			sq.setCriteria(criteria);
			sq.addJoin(join);
			join = new Join(Table.getTable(FIELD_DETAILS_TABLE),Table.getTable(ATTRIB_TABLE),new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn(ATTRIB_TABLE, "*"));
			DataObject dObject = CommonUtil.getPersistence().get(sq);
			Row attribRow = new Row(ATTRIB_TABLE);
			Iterator i = dObject.getRows(ATTRIB_TABLE);
			ArrayList<String> keys = new ArrayList<String>();
			while(i.hasNext())
			{
				attribRow = (Row)i.next();
				keys.add((String)attribRow.get("ATTRIB_COLUMN_NAME"));
			}
			Row userRow = new Row(FC_USER_ATTRIBUTE_TABLE);
			List columnList = userRow.getColumns();
			ArrayList<String>csvAttribs= new ArrayList();
			sq = new SelectQueryImpl(Table.getTable(FC_BULK_OBJECT_TABLE));
			criteria = new Criteria(Column.getColumn(FC_BULK_OBJECT_TABLE,OBJECT_CREATION_ID),userCreationID,0);
			join = new Join(Table.getTable(FC_BULK_OBJECT_TABLE),Table.getTable(FC_USER_ATTRIBUTE_TABLE),new String[] { USER_INDEX_ID }, new String[] { USER_INDEX_ID }, 2);
			sq.setCriteria(criteria);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn(FC_USER_ATTRIBUTE_TABLE, "*"));
			dObject = CommonUtil.getPersistence().get(sq);
			criteria = new Criteria(Column.getColumn(FC_USER_ATTRIBUTE_TABLE,USER_VALUES_TYPE),USER_VALUES_INT,0);
			Iterator userIter = dObject.getRows(FC_USER_ATTRIBUTE_TABLE,criteria);
			criteria = new Criteria(Column.getColumn(FC_USER_ATTRIBUTE_TABLE,USER_VALUES_TYPE),TEMPLATE_VALUES_INT,0);
			Iterator templateIter = dObject.getRows(FC_USER_ATTRIBUTE_TABLE,criteria);
			while(userIter.hasNext())
			{
			    Object value = new Object();
				userRow = (Row) userIter.next();
 			    Hashtable hashtable3 = new Hashtable();
				// csvAttribs is fixed from the first object's non-null columns, excluding
				// UNIQUE_ID, OBJECT_INDEX_ID and OBJECT_INDEX_TYPE, and those columns are removed
				// from keys so later objects skip them on the template side.
				if(flag==0)
                {
					    for(int j=0;j<columnList.size();j++)
                          {
                              if(userRow.get((String) columnList.get(j)) != null && !(columnList.get(j).equals("UNIQUE_ID")) && !(columnList.get(j).equals(USER_INDEX_ID)) && !(columnList.get(j).equals(USER_VALUES_TYPE))){
                                  if(keys.contains((String)columnList.get(j))){
                                      keys.remove(columnList.get(j));
                                  }
                                      csvAttribs.add((String) columnList.get(j));
                               }
                         }
                        flag = 1;
                }
					    for(Object key: csvAttribs){
                            value = userRow.get((String)key);
                            if(value != null){
                                   hashtable3.put(key, value);
                            }
                        }
					    // One template row is consumed per object, so objects and template rows
					    // are paired by position.
					    userRow =  (Row) templateIter.next();
						for(Object key: keys){
						value = userRow.get((String)key);
						if(value != null){
						hashtable3.put(key, value);
                        }
						}
			    userDetailsList.add(hashtable3);
			}
        }

        catch(Exception e){
            out.log(Level.SEVERE, "DB Exception : "+e.getMessage());
			e.printStackTrace();
        }
      return userDetailsList;

    }
	
	/**
	 * Fills OBJECT_GUID for bulk objects that lack one. For each type 1 row whose
	 * FcBulkObjectIndexDetails row has a null or empty GUID, it builds the same value map as
	 * getUserDetailsListAfterCreateUser and asks the CSV import listener for the GUID. All changed
	 * rows are saved in one update at the end.
	 */
	public void updateUserDetailsListAfterCreateUser(Long userCreationID ,Long templateCategoryId,Long loginId,Integer subCategory,String defaultNamingContext)
	{
	String detailsTableName = USER_DETAILS_TABLE;
	int flag = 0;
	try
	{
    // The category ids are taken from FcExecuteActionConstants, so this mapping follows those
    // constants.
    if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0)
    {
    detailsTableName = GROUP_DETAILS_TABLE;
    }
    else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0)
    {
    detailsTableName = COMPUTER_DETAILS_TABLE;
    }
    else if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0)
    {
    detailsTableName = CONTACT_DETAILS_TABLE;
    }
    SelectQuery sq = new SelectQueryImpl(Table.getTable(TEMPLATE_DETAILS_TABLE));
    Boolean isMandatory = true;
    Criteria criteria = new Criteria(Column.getColumn(TEMPLATE_DETAILS_TABLE,"TEMPLATE_CATEGORY_ID"),templateCategoryId,0);
    criteria = criteria.and(Column.getColumn(TEMPLATE_DETAILS_TABLE,"IS_MANDATORY"),isMandatory,0);
    if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0)
    {
    criteria = criteria.and(Column.getColumn(ATTRIB_TABLE,"ATTRIB_ID"),USER_ATTRIBUTES_MAX_LIMIT,7);
    criteria = criteria.and(Column.getColumn(ATTRIB_TABLE,"TABLE_NAME"),detailsTableName,2);
    }
    Join join = new Join(Table.getTable(TEMPLATE_DETAILS_TABLE),Table.getTable(FIELD_DETAILS_TABLE),new String[]{"FIELD_ID"},new String[]{"FIELD_ID"},2);
    sq.setCriteria(criteria);
    sq.addJoin(join);
    join = new Join(Table.getTable(FIELD_DETAILS_TABLE),Table.getTable(ATTRIB_TABLE),new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2);
    sq.addJoin(join);
    sq.addSelectColumn(Column.getColumn(ATTRIB_TABLE, "ATTRIB_COLUMN_NAME"));
    DataObject dObject = CommonUtil.getPersistence().get(sq);
    Row attribRow = new Row(ATTRIB_TABLE);
    Iterator i = dObject.getRows(ATTRIB_TABLE);
    ArrayList<String> keys = new ArrayList();
    while(i.hasNext())
    {
     attribRow = (Row) i.next();
     keys.add((String)attribRow.get("ATTRIB_COLUMN_NAME"));
    }
    Row userRow = new Row(FC_USER_ATTRIBUTE_TABLE);
    List columnList = userRow.getColumns();
    ArrayList<String> csvAttribs= new ArrayList();
    sq = new SelectQueryImpl(Table.getTable(FC_BULK_OBJECT_TABLE));
    criteria = new Criteria(Column.getColumn(FC_BULK_OBJECT_TABLE,OBJECT_CREATION_ID),userCreationID,0);
    join = new Join(Table.getTable(FC_BULK_OBJECT_TABLE),Table.getTable(FC_USER_ATTRIBUTE_TABLE),new String[] { USER_INDEX_ID }, new String[] { USER_INDEX_ID }, 2);
    sq.setCriteria(criteria);
    sq.addJoin(join);
    sq.addSelectColumn(Column.getColumn(FC_USER_ATTRIBUTE_TABLE, "*"));
    dObject = CommonUtil.getPersistence().get(sq);
    criteria = new Criteria(Column.getColumn(FC_USER_ATTRIBUTE_TABLE,USER_VALUES_TYPE),USER_VALUES_INT,0);
    Iterator userIter = dObject.getRows(FC_USER_ATTRIBUTE_TABLE,criteria);
    criteria = new Criteria(Column.getColumn(FC_USER_ATTRIBUTE_TABLE,USER_VALUES_TYPE),TEMPLATE_VALUES_INT,0);
    Iterator templateIter = dObject.getRows(FC_USER_ATTRIBUTE_TABLE,criteria);
    ReportTask listener =  RequestExecutionFlow.getCSVImportListener(loginId, subCategory, defaultNamingContext);
    // The whole FcBulkObjectIndexDetails table is loaded with no criterion and then searched in
    // memory by OBJECT_INDEX_ID for each object.
    DataObject dataObject = CommonUtil.getPersistence().get(FC_BULK_OBJECT_TABLE,(Criteria)null);
    while(userIter.hasNext())
    {
    ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
     Object value = new Object();
     userRow = (Row) userIter.next();
     Hashtable userDetailsHash = new Hashtable();
	   Criteria objectIndexCriteria = new Criteria(Column.getColumn(FC_BULK_OBJECT_TABLE,"OBJECT_INDEX_ID"),userRow.get("OBJECT_INDEX_ID"),0);
      Iterator objectIndexIterator = dataObject.getRows(FC_BULK_OBJECT_TABLE,objectIndexCriteria);
      if(objectIndexIterator.hasNext())
      {
       Row fcBulkObjectIndexDetailsRow = (Row)objectIndexIterator.next();
       if(fcBulkObjectIndexDetailsRow.get("OBJECT_GUID") == null || ((String)fcBulkObjectIndexDetailsRow.get("OBJECT_GUID")).equals("")){
         // csvAttribs is fixed on the first object that needs a GUID, not on the first object
         // overall. Removing a name that keys lacks leaves keys unchanged.
         if(flag==0)
         {
         for(int j=0;j<columnList.size();j++)
         {
         if(userRow.get((String) columnList.get(j)) != null && !(columnList.get(j).equals("UNIQUE_ID")) && !(columnList.get(j).equals(USER_INDEX_ID)) && !(columnList.get(j).equals(USER_VALUES_TYPE)))
         {
         keys.remove(columnList.get(j));
         csvAttribs.add((String) columnList.get(j));
         }
         }
         flag = 1;
         }
         for(Object key: csvAttribs)
         {
         value = userRow.get((String)key);
         if(value != null)
         userDetailsHash.put(key, value);
         }
         userRow =  (Row) templateIter.next();
         for(Object key: keys)
         {
         value = userRow.get((String)key);
         if(value != null)
         userDetailsHash.put(key, value);
         }
         userDetailsList.add(userDetailsHash);
         ArrayList guidList = new ArrayList();
         // The listener receives a one-object list, and the first returned GUID is written. An
         // empty result stores null.
         guidList = listener.getGUIDListFromCsv(null,userDetailsList, true, null, null, null,new Hashtable());
         Object guid = null;
         if(!guidList.isEmpty())
         {
         guid = guidList.get(0);
         }
         fcBulkObjectIndexDetailsRow.set("OBJECT_GUID",guid);
         dataObject.updateRow(fcBulkObjectIndexDetailsRow);
       }
       else if(templateIter.hasNext())
       {
       templateIter.next();
       }
       }
    }
      CommonUtil.getPersistence().update(dataObject);
    }
	catch(Exception e)
	{
	out.log(Level.SEVERE, "DB Exception : "+e.getMessage());
	e.printStackTrace();
	}
	}
	
    /**
     * True only when the id counts as custom for all five object classes. The first class that
     * sees it as standard returns false immediately.
     */
    public boolean isCustomAttributeAllObj(Integer attribId) {
        String[] objClassArr = {"user", "group", "computer", "contact", "organizationalUnit"};
        for(int i=0;i<objClassArr.length;i++) {
            if(!isCustomAttribute(attribId,objClassArr[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean isCustomAttribute(Integer attribId) {
       return isCustomAttribute(attribId, "user");
    }

    /**
     * An id is standard when it is at least the class's start range and below its custom-attribute
     * start, and custom otherwise. For example, with start 1 and custom start 1000, id 500 gives
     * false, while 1000 and 0 give true.
     */
    public boolean isCustomAttribute(Integer attribId, String objClassStr){
        ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objClassStr);
        if(attribId.intValue() >= objClass.getStartRange().intValue() && attribId.intValue() < objClass.getCustomAttribStartRange().intValue()){
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * True only for an id that is custom for the user class, whose ADSMCustomFields row (looked up
     * by LDAP_NAME) has DATA_TYPE MULTIVALUE and whose MGMT_ACTIONS contains userCreation for
     * "creation" or userModification for "modification". The contains test is a substring match.
     * Any other operation, a missing row or an exception gives false.
     */
    public boolean isCustomMultiValueAttribute(Integer attribId, String ldapName, String operation) {
        if(isCustomAttribute(attribId)) {
            try {
                Criteria fieldCrit = new Criteria( Column.getColumn( "ADSMCustomFields" , "LDAP_NAME" ) , ldapName , 0 );
                DataObject customObj = CommonUtil.getPersistence().get( "ADSMCustomFields" , fieldCrit );
				if(customObj.isEmpty()){
					return false;
				}
                Row rowTemp = customObj.getFirstRow( "ADSMCustomFields" );
                String data_type = (String)rowTemp.get( "DATA_TYPE" );
                String mgmt_actions = (String)rowTemp.get( "MGMT_ACTIONS" );

				if(!data_type.equalsIgnoreCase("MULTIVALUE")) {
                    return false;
			    } else if(operation.equalsIgnoreCase("creation") && mgmt_actions.contains("userCreation")) {
                    return true;
                } else if(operation.equalsIgnoreCase("modification") && mgmt_actions.contains("userModification")) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Replaces the shared instance with a new one, reloading all three caches from the database.
     * Callers that kept the old instance keep the old caches.
     */
    public void updateHandler()
    {
    	synchronized (AddUserHandler.class) {
		    handler = new AddUserHandler();
        }
    	
    }	
	/**
	 * Fetches the batch rows whose CREATION_STATUS passes comparator-1 tests against "SUCCESS",
	 * null and "". The batch counts as all succeeded when no row comes back. An exception also
	 * returns true.
	 */
	public boolean isAllObjectsSucceeded(Long objectCreationId){
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_CREATION_ID"),objectCreationId,0);
			Criteria c = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "CREATION_STATUS"), "SUCCESS", 1);
			c = c.and(new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "CREATION_STATUS"), null, 1));
			c = c.and(new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "CREATION_STATUS"), "", 1));
			criteria = criteria.and(c);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAUNamingAttributes",criteria);
			return dataObject.isEmpty();
		}
		catch(Exception e){
			e.printStackTrace();
			return true;
		}
	}
  /**
   * Checks whether any object of the uploaded CSV file has a validation error.
   * @param userCreationId
   * @param startIndex
   * @param range
   * @return boolean
   * */	
	public static boolean isAnyObjectHasValidationError(Long userCreationId, int startIndex, int range){
  	    try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
			Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_CREATION_ID"),userCreationId,0);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "VALIDATION_STATUS_MESSAGE"));

			// With a range, rows are sorted on VALIDATION_STATUS_MESSAGE before paging. startIndex
			// -1 scans the whole batch.
			if(startIndex != -1) {
				query.setRange(new Range(startIndex, range));
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMAUNamingAttributes", "VALIDATION_STATUS_MESSAGE"), false));
			}
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get(query);
			Iterator it = objectIndexDetailsDO.getRows("ADSMAUNamingAttributes");
			while(it.hasNext()){
				Row objectIndexRow = (Row)it.next();
				// A null message counts as empty. The first non-empty message returns true, and an
				// exception returns false.
				String validationStatusMsg = objectIndexRow.get("VALIDATION_STATUS_MESSAGE") == null ? "" : (String)objectIndexRow.get("VALIDATION_STATUS_MESSAGE");
				if (!validationStatusMsg.equals("")) {
					return true;
				}
			}
			return false;
  	    } catch(Exception e){
		    e.printStackTrace();
			return false;
		}
	}
}
