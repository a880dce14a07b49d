/*
 * Supports syncing linked directory attributes. It builds delimiter-joined row strings for
 * linked-attribute tables, deletion tables and object-specific tables, and hands them to the
 * rangedAttr queue as a map of table name to unique ID to row string. On first use, the LinkTypes
 * enum indexes its constants by link id, fills each one's link name and table name from
 * ADSADLinkTypeVsTableName, and then builds the cached table-to-columns map. Lookup helpers
 * resolve front-link and back-link object IDs from GUIDs or DNs through ObjectUVHCache, trying
 * object classes in a fixed order per link type. Other helpers form per-run temp table names, copy
 * a deletion table's schema under such a name, read and write single-valued list properties, and
 * delete a domain's linked-attribute rows.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.UserReportConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class RangedAttributeSyncUtil {
	private static final Logger LOGGER                            = Logger.getLogger("ADSyncLogger");
	/**
	 * Cache from table name to its list of column names. It stays null until
	 * getRangedAttributeTableColumns first runs, and every later call returns this same instance.
	 */
	private static Hashtable rangedAttributeTableColumns          = null;
	public static final String RANGED_ATTR_UPDATION_TABLE         = "ADSMLinkedAttrUpdateInfo";
	public static final String RANGED_ATTR_DELETION_TABLE         = "ADSMLinkedAttributesDeleteInfo";
	public static final String CROSS_DOMAIN_ATTR_DELETION_TABLE   = "ADSMCrossDomainAttrsDeleteInfo";
	/**
	 * Column names used for the ranged-attribute deletion table's entry in the column cache. The
	 * deletion temp tables copy their columns from table metadata, not from this array.
	 */
	public static final String []RANGED_ATTR_DELETION_TABLE_COLUMNS  = {"UNIQUE_ID", "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID"};
	/**
	 * Same as the array above, but the cross-domain table stores the back-link object's DN instead
	 * of its ID.
	 */
	public static final String []CROSS_DOMAIN_ATTR_DELETION_TABLE_COLUMNS  = {"UNIQUE_ID", "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_DN"};
	/**
	 * Kinds of link between a front-link and a back-link object. Each constant is keyed by a
	 * numeric id that is matched against FORWARD_LINK_ID values when the database rows are loaded.
	 */
	public enum LinkTypes {
		MEMBER(101), PRIMARY_GROUP(201),MANAGER(301), CROSS_DOMAIN_MEMBER(401);
		public int linkId;
		/**
		 * Filled by the static block from FORWARD_LINK_TYPE. It stays null if no row carries this
		 * constant's id or if the load fails.
		 */
		public String linkName;
		/**
		 * Filled from LINKED_ATTR_TABLE_NAME, under the same rules as linkName.
		 */
		public String linkedAttrTableName;
		/**
		 * Declared before the static block so that it is already initialized when the block fills
		 * it. Enum constructors run earlier and cannot use it.
		 */
		private static HashMap<Integer, LinkTypes> linkIdToLinkType = new HashMap<Integer, LinkTypes>();
		LinkTypes(int linkId) {
			this.linkId = linkId;
		}
		public void setLinkName(String linkName) {
			this.linkName = linkName;
		}
		public void setLinkedAttrTableName(String linkedAttrTableName) {
			this.linkedAttrTableName = linkedAttrTableName;
		}
		/**
		 * Returns null for any id that no constant carries, for example anything other than 101,
		 * 201, 301 or 401.
		 */
		public static LinkTypes getLinkType(Integer linkId) {
			return linkIdToLinkType.get(linkId);
		}
		static {
			// Runs once, when the enum is first touched. The id index must be complete before
			// loadLinkedAttrTablesInfo runs, because that method finds each row's constant through
			// getLinkType.
			for(LinkTypes linkType : LinkTypes.values()) {
				linkIdToLinkType.put(linkType.linkId, linkType);
			}
			loadLinkedAttrTablesInfo();
			// Called only to build the outer class's column cache as a side effect of enum
			// loading; the returned map is ignored.
			getRangedAttributeTableColumns();
		}
	}

	/**
	 * Per-run temp table name formed by appending an underscore and the ID; for example, tempID 42
	 * gives ADSMLinkedAttrUpdateInfo_42.
	 */
	public static String getTempTableOfRangedAttrUpdation(Long tempID) {
		return RANGED_ATTR_UPDATION_TABLE+"_"+tempID;
	}

	/**
	 * Same suffix scheme as the update table. createLinkedAttrDeletionTable recovers the ID by
	 * skipping this base name and the underscore.
	 */
	public static String getTempTableOfRangedAttrDeletion(Long tempID) {
		return RANGED_ATTR_DELETION_TABLE+"_"+tempID;
	}
	
	/**
	 * The two-argument createLinkedAttrDeletionTable can recover this suffix when it is given
	 * CROSS_DOMAIN_ATTR_DELETION_TABLE as the base name.
	 */
	public static String getTempTableOfCrossDomainAttrDeletion(Long tempID) {
		return CROSS_DOMAIN_ATTR_DELETION_TABLE+"_"+tempID;
	}
	
	/**
	 * On the first call only, maps each table of the rangedAttr object class to the column-name
	 * list that applies to it. Later calls return the same map without rebuilding it.
	 */
	public static Hashtable getRangedAttributeTableColumns () 
	{
		if(rangedAttributeTableColumns == null) 
		{
			rangedAttributeTableColumns = new Hashtable();
			// The rangedAttr class, found through its base table, supplies two lists: child tables
			// get a column list chosen by name, and sync tables all get the member list.
			ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("ADSMADUVHVsGuidMapping", "rangedAttr");
			ArrayList<String> rangedAttributeTables = objectClass.getChildTables();
			ArrayList<String> rangedAttributeMemberTable = objectClass.getSyncTables();
			// Each list is built once and the same instance is shared by every table mapped to it,
			// so changing one table's list changes it for all of them.
			ArrayList linkedAttrTableColumns = new ArrayList();
			ArrayList memberLinkedAttrTableColumns = new ArrayList();
			ArrayList objectSpecificTableColumns = new ArrayList();
			ArrayList deleteTableColumns = new ArrayList();
			ArrayList crossDomainAttrDeleteTableColumns = new ArrayList();
			for(int eachColumnIndex = 0 ; eachColumnIndex < UserReportConstants.RANGED_ATTR_TABLE_COLUMNS.length ; eachColumnIndex++) {
				linkedAttrTableColumns.add(UserReportConstants.RANGED_ATTR_TABLE_COLUMNS[eachColumnIndex]);
			}
			for(int eachColumnIndex = 0 ; eachColumnIndex < UserReportConstants.MEMBER_RANGED_ATTR_TABLE_COLUMNS.length ; eachColumnIndex++) {
				memberLinkedAttrTableColumns.add(UserReportConstants.MEMBER_RANGED_ATTR_TABLE_COLUMNS[eachColumnIndex]);
			}
			for(int eachColumnIndex = 0 ; eachColumnIndex < UserReportConstants.OBJECT_SPECIFIC_TABLE_COLUMNS.length ; eachColumnIndex++) {
				objectSpecificTableColumns.add(UserReportConstants.OBJECT_SPECIFIC_TABLE_COLUMNS[eachColumnIndex]);
			}
			for(int eachColumnIndex = 0 ; eachColumnIndex < RANGED_ATTR_DELETION_TABLE_COLUMNS.length ; eachColumnIndex++) {
				deleteTableColumns.add(RANGED_ATTR_DELETION_TABLE_COLUMNS[eachColumnIndex]);
			}
			for(int eachColumnIndex = 0 ; eachColumnIndex < CROSS_DOMAIN_ATTR_DELETION_TABLE_COLUMNS.length ; eachColumnIndex++) {
				crossDomainAttrDeleteTableColumns.add(CROSS_DOMAIN_ATTR_DELETION_TABLE_COLUMNS[eachColumnIndex]);
			}
			// Branch order matters. ADSMLinkedAttributesDeleteInfo and ADSMLinkedAttrUpdateInfo
			// both start with ADSMLinkedAttr, so their exact-name checks must come before the
			// prefix rule, or they would get the plain linked-attribute columns.
			for(int eachTableIndex = 0 ; eachTableIndex < rangedAttributeTables.size(); eachTableIndex++) 
			{
				if(rangedAttributeTables.get(eachTableIndex).equals("ADSMLinkedAttributesDeleteInfo") ) 
				{
					rangedAttributeTableColumns.put("ADSMLinkedAttributesDeleteInfo", deleteTableColumns);
				} else if(rangedAttributeTables.get(eachTableIndex).equals("ADSMCrossDomainAttrsDeleteInfo") ) 
				{
					rangedAttributeTableColumns.put("ADSMCrossDomainAttrsDeleteInfo", crossDomainAttrDeleteTableColumns);
				} else if(rangedAttributeTables.get(eachTableIndex).equals("ADSMLinkedAttrUpdateInfo") ) 
				{
					rangedAttributeTableColumns.put(rangedAttributeTables.get(eachTableIndex), memberLinkedAttrTableColumns);
				} else if(rangedAttributeTables.get(eachTableIndex).startsWith("ADSMLinkedAttr") ) 
				{
					rangedAttributeTableColumns.put(rangedAttributeTables.get(eachTableIndex), linkedAttrTableColumns);
				} else 
				{
					// Any child table not matched by exact name or by prefix gets the
					// object-specific columns.
					rangedAttributeTableColumns.put(rangedAttributeTables.get(eachTableIndex), objectSpecificTableColumns);
				}

			}
			// Sync tables are put after child tables, so a name found in both lists ends up with
			// the member columns.
			for(int eachTableIndex = 0; eachTableIndex < rangedAttributeMemberTable.size(); eachTableIndex++) {
				rangedAttributeTableColumns.put(rangedAttributeMemberTable.get(eachTableIndex), memberLinkedAttrTableColumns);
			}
		}
		return rangedAttributeTableColumns;
	}
	/**
	 * Loads the link name and linked attribute table name of each link type from
	 * ADSADLinkTypeVsTableName into the LinkTypes enum, to avoid repeated database hits.
	 */
	private static void loadLinkedAttrTablesInfo() {
		// Exceptions are printed and swallowed, so a failed load leaves link names and table names
		// null while the enum still finishes initializing.
		try {
			DataObject linkedAttrDataObj = CommonUtil.getPersistence().get("ADSADLinkTypeVsTableName", (Criteria) null);
			if(!linkedAttrDataObj.isEmpty()) {
				Iterator rows = linkedAttrDataObj.getRows("ADSADLinkTypeVsTableName");
				while(rows.hasNext()) {
					Row row = (Row) rows.next();
					// FORWARD_LINK_ID must come back as an Integer for this cast. Its value
					// selects which constant receives the row's link name and table name.
					LinkTypes currentLinkType = LinkTypes.getLinkType((Integer) row.get("FORWARD_LINK_ID"));
					currentLinkType.setLinkName((String) row.get("FORWARD_LINK_TYPE"));
					currentLinkType.setLinkedAttrTableName((String) row.get("LINKED_ATTR_TABLE_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deletes the entries of the linked attribute tables whose front link objects belong to the given domain.
	 * If only one domain is configured, the tables are cleared completely.
	 * @param domainName domain whose entries are deleted
	 */
	public static void deleteLinkedAttrTables(String domainName)
	{
		try{
			// Keeps each table name only once, because several link-type rows may name the same
			// table and it needs only one delete.
			ArrayList<String> tableNames=new ArrayList<String>();
			DataObject linkedAttrDataObj = CommonUtil.getPersistence().get("ADSADLinkTypeVsTableName", (Criteria) null);
			if(!linkedAttrDataObj.isEmpty()) {
				Iterator rows = linkedAttrDataObj.getRows("ADSADLinkTypeVsTableName");
				while(rows.hasNext()) {
					Row row = (Row) rows.next();
					String tableName=(String) row.get("LINKED_ATTR_TABLE_NAME");
					if(!tableNames.contains(tableName)){
						tableNames.add(tableName);
					}
				}
			}
			ArrayList allConfiguredDomainList = DomainInfoCache.getInstance().getconfiguredDomainList();
			// With more than one configured domain, only rows whose FRONTLINK_OBJECT_ID is among
			// the UNIQUE_ID values of ADSMADUVHVsGuidMapping rows for domainName are deleted. The
			// one subquery is reused for every table.
			if(allConfiguredDomainList.size()>1)
			{
				SelectQuery frontLinkSelectQuery = new SelectQueryImpl(Table.getTable("ADSMADUVHVsGuidMapping"));
				frontLinkSelectQuery.addSelectColumn(Column.getColumn("ADSMADUVHVsGuidMapping","UNIQUE_ID" ));
				Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMADUVHVsGuidMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
				frontLinkSelectQuery.setCriteria(deleteCriteria);
				DerivedColumn frontLinkDerivedColumn = new DerivedColumn("ADSMADUVHVsGuidMapping",frontLinkSelectQuery);
				for(int i=0;i<tableNames.size();i++){
					String tableName=tableNames.get(i);
					DeleteQuery deleteQuery=new DeleteQueryImpl(tableName);
					deleteQuery.setCriteria(new Criteria(Column.getColumn(tableName, "FRONTLINK_OBJECT_ID"), frontLinkDerivedColumn, QueryConstants.IN));
					DataAccess.delete(deleteQuery);
				}
			}
			else{
				// With one configured domain or none, each table is emptied by a delete that has
				// no criteria.
				for(int i=0;i<tableNames.size();i++){
					String tableName=tableNames.get(i);
					DeleteQuery deleteQuery=new DeleteQueryImpl(tableName);
					DataAccess.delete(deleteQuery);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Used to get the first value of one of the given properties
	 * @param properties properties from which the value is fetched
	 * @param propertyName property name
	 * @return required property value, or an empty string if absent
	 */
	public static String getSyncProperty(Properties properties, String propertyName){
		// Values are stored as an ArrayList of String, the shape addOrUpdateSyncProperty writes. A
		// missing key or an empty list gives the empty string.
		if(properties.containsKey(propertyName)){
			ArrayList<String> list = (ArrayList<String>) properties.get(propertyName);
			if(list.size() > 0){
				return list.get(0);
			}
		}
		return "";
	}


	/**
	 * Parses the first value as a decimal integer. A missing key or empty list gives null, and a
	 * non-numeric string throws NumberFormatException.
	 */
	public static Integer getSyncIntegerProperty(Properties properties, String propertyName){
		Object propObject = getSingleValue(properties, propertyName);
		if(propObject != null){
			return Integer.parseInt((String) propObject)  ;
		} 
		return null;
	}

	/**
	 * Unlike getSyncProperty, returns null rather than an empty string when the key is absent or
	 * its list is empty, and does not cast the element.
	 */
	public static Object getSingleValue(Properties properties,String propertyName){
		ArrayList value = (ArrayList)properties.get(propertyName);
		if(value != null && value.size()>0){
			return value.get(0);
		}
		return null;
	}
	/**
	 * Used to add or update a property
	 * @param properties properties to which the property is added or updated
	 * @param propertyName property name
	 * @param propertyValue value to be updated or added
	 */
	public static void addOrUpdateSyncProperty(Properties properties, String propertyName, String propertyValue){
		// Replaces any existing list with a new one-element list, so earlier values for the key
		// are dropped and the getters' list shape is kept.
		ArrayList property = new ArrayList();
		property.add(propertyValue);
		properties.put(propertyName, property);
	}
	/**
	 * Appends one value per column of the named table to sb, in the table's metadata column order.
	 * Returns the ID generated for the unique-value column, or null if no column has a generator
	 * or generation returns null. Because the metadata drives the layout, the same code serves
	 * each linked-attribute table.
	 */
	public static String formLinkedAttributeTableRow(StringBuilder sb,String linkedAttributeTableName,Long frontLinkObjectID, Long backLinkObjectID,Integer backLinkObjectTypeID,boolean isPrimaryGroupSync, String backLinkObjectDN) throws MetaDataException, DataAccessException{
		String uniqueId=null;
		long currentTime = System.currentTimeMillis();
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(linkedAttributeTableName);
		List<ColumnDefinition> columns = tableDef.getColumnList();
		for (ColumnDefinition colDef : columns) {
			String columnName = colDef.getColumnName();
			// A delimiter goes before each column once sb holds any text, so a column with no
			// matching branch below leaves an empty field between two delimiters.
			if (!("").equals(sb.toString())) {
				sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
			}
			// A column with a unique-value generator gets a fresh ID from that generator, escaped
			// and quoted. The addRowForAdditionQueue methods key the row by this same ID.
			if(colDef.getUniqueValueGeneration() != null){
				uniqueId =DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
				if(uniqueId != null ){
					sb.append(EscapeUtil.getEscapedQuotedString(uniqueId));
				} 
			}else if(columnName.equalsIgnoreCase("FRONTLINK_OBJECT_ID")){
				sb.append(frontLinkObjectID);
			}else if(columnName.equalsIgnoreCase("BACKLINK_OBJECT_ID")){
				sb.append(backLinkObjectID);
			}else if(columnName.equalsIgnoreCase("BACKLINK_OBJECT_DN")){
				// The DN is escaped and quoted because it is text; the numeric columns are
				// appended as plain numbers.
				sb.append(EscapeUtil.getEscapedQuotedString(backLinkObjectDN));
			}else if(columnName.equalsIgnoreCase("BACKLINK_OBJECT_TYPE_ID")){
				sb.append(backLinkObjectTypeID);
			} else if(columnName.equalsIgnoreCase("IS_PRIMARY_GROUP_LINK")){
				// Stored as 1 for a primary-group link and 0 otherwise.
				Integer primaryGroupLinkValue=isPrimaryGroupSync?1:0;
				sb.append(primaryGroupLinkValue);
			}

		}
		return uniqueId;
	}
	
	/**
	 * Builds a row for the cross-domain deletion table in that table's column order. Values are
	 * escaped by the database-specific query generator, and null arguments are written as that
	 * generator's null marker. Returns the generated unique ID, or null.
	 */
	public static String formCrossDomainAttrDeletionTableRow(StringBuilder sb, Long frontLinkObjectID, String backLinkDN) throws MetaDataException, DataAccessException 
	{
		String uniqueId=null;
		long currentTime = System.currentTimeMillis();
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(CROSS_DOMAIN_ATTR_DELETION_TABLE);
		List<ColumnDefinition> columns = tableDef.getColumnList();
		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		for (ColumnDefinition colDef : columns) 
		{
			String columnName = colDef.getColumnName();
			if (!("").equals(sb.toString())) {
				sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
			}
			if(colDef.getUniqueValueGeneration() != null){
				uniqueId =DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
				if(uniqueId != null ){
					sb.append(queryGen.getEscapedString(uniqueId));
				} 
			}else if(columnName.equalsIgnoreCase("FRONTLINK_OBJECT_ID")){
				if(frontLinkObjectID == null){
					sb.append(queryGen.getDBNullValue());
				}else {
					sb.append(queryGen.getEscapedString(frontLinkObjectID));
				}
			}else if(columnName.equalsIgnoreCase("BACKLINK_OBJECT_DN")){
				if(backLinkDN == null){
					sb.append(queryGen.getDBNullValue());
				}else {
					sb.append(queryGen.getEscapedString(backLinkDN));
				}
			}

		}	

		return uniqueId;
	}

	/**
	 * Same steps as formCrossDomainAttrDeletionTableRow, but for the ranged-attribute deletion
	 * table: BACKLINK_OBJECT_ID is filled instead of a DN.
	 */
	public static String formLinkedAttributeDeletionTableRow(StringBuilder sb, Long frontLinkObjectID, Long backLinkObjectID) throws MetaDataException, DataAccessException 
	{
		String uniqueId=null;
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(RANGED_ATTR_DELETION_TABLE);
		List<ColumnDefinition> columns = tableDef.getColumnList();
		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		for (ColumnDefinition colDef : columns) 
		{
			String columnName = colDef.getColumnName();
			if (!("").equals(sb.toString())) {
				sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
			}
			if(colDef.getUniqueValueGeneration() != null){
				uniqueId =DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
				if(uniqueId != null ){
					sb.append(queryGen.getEscapedString(uniqueId));
				} 
			}else if(columnName.equalsIgnoreCase("FRONTLINK_OBJECT_ID")){
				if(frontLinkObjectID == null){
					sb.append(queryGen.getDBNullValue());
				}else {
					sb.append(queryGen.getEscapedString(frontLinkObjectID));
				}
			}else if(columnName.equalsIgnoreCase("BACKLINK_OBJECT_ID")){
				if(backLinkObjectID == null){
					sb.append(queryGen.getDBNullValue());
				}else {
					sb.append(queryGen.getEscapedString(backLinkObjectID));
				}
			}

		}
		return uniqueId;
	}

	/**
	 * Creates the temp copy of the ranged-attribute deletion table; the temp name must follow
	 * getTempTableOfRangedAttrDeletion's pattern.
	 */
	public static void  createLinkedAttrDeletionTable(String deletionTempTableName) throws MetaDataException, DataAccessException, SQLException{
		createLinkedAttrDeletionTable(deletionTempTableName, RANGED_ATTR_DELETION_TABLE);
	}
	public static void  createLinkedAttrDeletionTable(String deletionTempTableName,String deletionTableName) throws MetaDataException, DataAccessException, SQLException
	{
		// Drops any table already under this name, so repeated runs with the same ID start from a
		// fresh table.
		QueueUtil.checkAndDropTempTable(deletionTempTableName);
		LOGGER.info("Entered into createLinkedAttrDeletionTable() with deletion  table name: "+deletionTempTableName);
		try {
			TableDefinition originalTableDef = MetaDataUtil.getTableDefinitionByName(deletionTableName);
			List<String> originalColumns = originalTableDef.getColumnNames();
			PrimaryKeyDefinition originalPkDef = originalTableDef.getPrimaryKey();
			List<String> originalPkColumns = originalPkDef.getColumnList();
			// Recovers the suffix by skipping the base name plus one separator character; for
			// example, ADSMLinkedAttributesDeleteInfo_42 gives 42. A temp name no longer than the
			// base name throws StringIndexOutOfBoundsException.
			String tempID = deletionTempTableName.substring(deletionTableName.length()+1);
			TableDefinition newTableDef = new TableDefinition();
			newTableDef.setTableName(deletionTempTableName);
			PrimaryKeyDefinition newPkDef = new PrimaryKeyDefinition();
			// The primary key, generators and indexes get the same suffix as the table, so their
			// names differ from the base table's objects and from other runs' temp tables.
			newPkDef.setName(originalPkDef.getName() + tempID);
			ColumnDefinition originalColDef, newColDef;
			for (int i=0; i<originalColumns.size(); i++) {
				originalColDef = originalTableDef.getColumnDefinitionByName(originalColumns.get(i));
				newColDef = new ColumnDefinition();
				// Copies each column's name, description, data type, maximum length and
				// nullability, so rows formed for the base table's layout fit the temp table.
				newColDef.setColumnName(originalColDef.getColumnName());
				newColDef.setDescription(originalColDef.getDescription());
				newColDef.setDataType(originalColDef.getDataType());
				newColDef.setMaxLength(originalColDef.getMaxLength());
				newColDef.setNullable(originalColDef.isNullable());
				// Each generated column gets its own generator, named after the original generator
				// plus the suffix, so temp-table IDs are drawn separately from the base table's.
				if (originalColDef.getUniqueValueGeneration() != null) {
					UniqueValueGeneration uvg = new UniqueValueGeneration();
					uvg.setGeneratorName(originalColDef.getUniqueValueGeneration().getGeneratorName() + tempID);
					uvg.setNameColumn(originalColDef.getColumnName());
					newColDef.setUniqueValueGeneration(uvg);
				}
				newTableDef.addColumnDefinition(newColDef);
				String columnName = originalColDef.getColumnName();
				// Key columns are chosen by membership while walking the table's columns, so the
				// new key lists them in column order rather than in the original key's order.
				if(originalPkColumns.contains(columnName)){
					newPkDef.addColumnName(columnName);
				}

			}
			newPkDef.setTableName(deletionTempTableName);
			newTableDef.setPrimaryKey(newPkDef);
			if (originalTableDef.getIndexes() != null) {
				IndexDefinition newIndexDef;
				// Only each index's name and column list are set on the new index.
				for (IndexDefinition indexDef : originalTableDef.getIndexes()) {
					newIndexDef = new IndexDefinition();
					newIndexDef.setName(indexDef.getName() + tempID);
					for (String colName : indexDef.getColumns()) {
						newIndexDef.addColumn(colName);
					}
					newTableDef.addIndex(newIndexDef);
				}
			}
			newTableDef.setModuleName("adsm");
			DataAccess.createTable("adsm", newTableDef);
		} catch (MetaDataException | DataAccessException | SQLException e) {
			throw e;
		}
		LOGGER.info("Deletion temp table has been created with name : "+deletionTempTableName);
	}

	/**
	 * Returns the front-link object's ID from ObjectUVHCache only for MEMBER with a group, and for
	 * MANAGER with a user or contact. Any other link type or object class, or a GUID the cache
	 * does not know, gives null.
	 */
	public static Long getFrontLinkObjectIDFromGUID(LinkTypes linkType, Integer frontLinkObjectType, String frontLinkObjectGUID){
		Long uvhId;
		Long frontLinkObjectID=null;
		switch(linkType){
		case MEMBER:
			if (frontLinkObjectType == DirectoryObjectAPI.getInstance().getObjectClass("group").getId()) {
				uvhId =ObjectUVHCache.getInstance().getGroupUVH(frontLinkObjectGUID);
				if(uvhId!=null) {
					frontLinkObjectID=uvhId;
				}
			}
			break;
		case MANAGER:
			if (frontLinkObjectType == DirectoryObjectAPI.getInstance().getObjectClass("user").getId()) {
				uvhId = ObjectUVHCache.getInstance().getUserUVH(frontLinkObjectGUID);
				if(uvhId!=null) {
					frontLinkObjectID=uvhId;
				}
			}else if (frontLinkObjectType == DirectoryObjectAPI.getInstance().getObjectClass("contact").getId()) {
				uvhId = ObjectUVHCache.getInstance().getContactUVH(frontLinkObjectGUID);
				if(uvhId!=null) {
					frontLinkObjectID=uvhId;
				}
			}
			break;		
		}
		return frontLinkObjectID;
	}	
	
	/**
	 * Only PRIMARY_GROUP fills the result, trying user, then computer, then contact. The first
	 * class whose cache knows the GUID supplies the ID and its class ID becomes
	 * backLinkObjectTypeID. Any other link type gets a BackLinkObject with none of these fields
	 * set.
	 */
	public static BackLinkObject getBackLinkObjectInfoFromGUID(LinkTypes linkType, String backLinkObjectGUID){
		BackLinkObject backLinkObject = new BackLinkObject();
		switch(linkType){
		case PRIMARY_GROUP:
			backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getUserUVH(backLinkObjectGUID);
			// The type ID is set only on a hit, so a miss leaves both fields null and lets the
			// next lookup run.
			backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("user").getId() : null;
			if(backLinkObject.backLinkObjectID == null) {
				backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getComputerUVH(backLinkObjectGUID);
				backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("computer").getId() : null;
			}
			if(backLinkObject.backLinkObjectID == null) {
				backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getContactUVH(backLinkObjectGUID);
				backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("contact").getId() : null;
			}
			// The GUID is stored even when no class matched, so the result still carries it when
			// the ID is null.
			backLinkObject.backLinkObjectGUID=backLinkObjectGUID;
			break;		
		}

		return backLinkObject;
	}

	/**
	 * Resolves a back-link object from its DN, trying classes in an order set by the link type:
	 * MEMBER tries user, computer, group, contact; PRIMARY_GROUP tries user, computer; every other
	 * type tries user, contact. The first hit sets the ID and type, and with no hit both stay
	 * null.
	 */
	public static BackLinkObject getBackLinkObjectInfoFromDn(LinkTypes linkType, String backLinkDn){
		BackLinkObject backLinkObject = new BackLinkObject();
		switch(linkType){
		case MEMBER:
			backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getUserUVHFromDN(backLinkDn);
			backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("user").getId() : null;
			if(backLinkObject.backLinkObjectID == null) {
				backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getComputerUVHFromDN(backLinkDn);
				backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("computer").getId() : null; 
			}
			if(backLinkObject.backLinkObjectID == null) {
				backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getGroupUVHFromDN(backLinkDn);
				backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("group").getId() : null;
			}
			if(backLinkObject.backLinkObjectID == null) {
				backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getContactUVHFromDN(backLinkDn);
				backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("contact").getId() : null;
			}
			break;
		case PRIMARY_GROUP:
			backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getUserUVHFromDN(backLinkDn);
			backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("user").getId() : null;
			if(backLinkObject.backLinkObjectID == null) {
				backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getComputerUVHFromDN(backLinkDn);
				backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("computer").getId() : null; 
			}
			break;
		default:
			backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getUserUVHFromDN(backLinkDn);
			backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("user").getId() : null;
			if(backLinkObject.backLinkObjectID == null) {
				backLinkObject.backLinkObjectID = ObjectUVHCache.getInstance().getContactUVHFromDN(backLinkDn);
				backLinkObject.backLinkObjectTypeID = (backLinkObject.backLinkObjectID != null) ? DirectoryObjectAPI.getInstance().getObjectClass("contact").getId() : null;
			}
			break;
		}
		return backLinkObject;
	}

	/**
	 * Builds one linked-attribute row and returns it as table name to unique ID to row string
	 * without queuing it. An empty map means no unique ID was generated, the row was empty, or a
	 * metadata or data-access error was caught.
	 */
	public static Hashtable addRowForAdditionQueueForUSNSyncType(String linkedAttrTableName, Long frontLinkId, Long backLinkId,
			Integer backLinkTypeId,boolean isPrimaryGroupSync, String backLinkDN){
		try {
			StringBuilder sb =  new StringBuilder();
			String uniqueId = formLinkedAttributeTableRow(sb,linkedAttrTableName, frontLinkId, backLinkId, backLinkTypeId,isPrimaryGroupSync,backLinkDN);
			String rowString = sb.toString();
			if(uniqueId != null && !rowString.isEmpty()){
				Hashtable tableRowMap = new Hashtable();
				Hashtable hash = new Hashtable();
				hash.put(uniqueId, rowString);
				tableRowMap.put(linkedAttrTableName, hash);
				return tableRowMap;
			}
		} catch (MetaDataException | DataAccessException e) {
			LOGGER.info("Exception occurred in addRowForAdditionQueueForUSNSyncType()");
			e.printStackTrace();
		}
		return new Hashtable();
	}

	/**
	 * Builds the row as the USN variant does, then passes the map to the rangedAttr queue under
	 * queueRegID. Returns false when no unique ID was generated, the row was empty, or a metadata
	 * or data-access error was caught.
	 */
	public static boolean addRowForAdditionQueue(Long queueRegID,String linkedAttrTableName, Long frontLinkId, Long backLinkId,
			Integer backLinkTypeId,boolean isPrimaryGroupSync,String backLinkDN){
		try {
			StringBuilder sb =  new StringBuilder();
			String uniqueId = formLinkedAttributeTableRow(sb,linkedAttrTableName, frontLinkId, backLinkId, backLinkTypeId,isPrimaryGroupSync,backLinkDN);
			String rowString = sb.toString();
			if(uniqueId == null || rowString.isEmpty()){
				return false;
			}
			Hashtable tableRowMap = new Hashtable();
			Hashtable hash = new Hashtable();
			hash.put(uniqueId, rowString);
			tableRowMap.put(linkedAttrTableName, hash);
			// The queue is chosen by the rangedAttr object class ID, the same class whose tables
			// getRangedAttributeTableColumns maps.
			QueueHandler.getInstance().getQueue(DirectoryObjectAPI.getInstance().getObjectClass("rangedAttr").getId()).updateData(queueRegID, tableRowMap);
			return true;
		} catch (MetaDataException | DataAccessException e) {
			LOGGER.info("Exception occured in addRowForAdditionQueue()");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Queues one object-specific row of unique ID, DN, GUID and domain name, in that order and
	 * joined by the copy delimiter, under queueRegID. Values are appended as given, without the
	 * escaping the row builders above apply.
	 */
	public static void addRowForObjectSpeicifcTable(Long queueRegID, String uniqueId, String objectGUID, String dn, Integer objectTypeID,String domainName) {
		long currentTime = System.currentTimeMillis();

		Hashtable tableRowMap = new Hashtable();
		StringBuilder sb = new StringBuilder();
		sb.append(uniqueId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+dn+QueueUtil.COPY_FILE_TO_DB_DELIMITER+objectGUID+QueueUtil.COPY_FILE_TO_DB_DELIMITER+domainName);
		Hashtable hash = new Hashtable();
		hash.put(uniqueId, sb.toString());
		String objectSpecificTableName = null;
		// objectTypeID is unboxed by the switch, so a null throws NullPointerException. IDs 1 to 5
		// select the user, group, computer, contact and OU tables, and any other ID selects the
		// other-object table.
		switch(objectTypeID){
			case 1:
				objectSpecificTableName = "ADSMUserGeneralDetails";
				break;
			case 2:
				objectSpecificTableName = "ADSMGroupGeneralDetails";
				break;
			case 3:
				objectSpecificTableName = "ADSMComputerGeneralDetails";
				break;
			case 4:
				objectSpecificTableName = "ADSMContactGeneralDetails";
				break;
			case 5:
				objectSpecificTableName = "ADSMOUDetails";
				break;
			default:
				objectSpecificTableName = "ADSMOtherObjectGeneralDetails";
				break;
		}
		if(objectSpecificTableName != null) {
			tableRowMap.put(objectSpecificTableName, hash);
			QueueHandler.getInstance().getQueue(DirectoryObjectAPI.getInstance().getObjectClass("rangedAttr").getId()).updateData(queueRegID, tableRowMap);
		}		
	}
}
