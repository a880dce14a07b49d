/*
 * Builds and resolves rows that record links between directory objects, such as group membership,
 * primary group, manager and cross-domain membership. The nested LinkTypes enum maps numeric link
 * ids to link types and, when the enum is first used, loads each type's name and linked-attribute
 * table from ADSADLinkTypeVsLinkTableName. Sync properties are kept in a Properties object as
 * lists whose first element is the value, and the property helpers read and write that shape. The
 * form*Row methods fill a caller-supplied Row from table metadata, taking a fresh sequence value
 * from generateUVHValue for each generated column. The GUID and DN lookups turn directory
 * identifiers into numeric ids held in ObjectUVHCache, and addRowForAdditionQueue uses them to
 * queue a finished row in a DataObject.
 */
package com.calvodex.ads.fw.onpremise.adsync.dbhandler;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.adsync.handler.ObjectUVHCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stateless helper: every member is static, and the only shared state is the link-type data held
 * by the LinkTypes constants.
 */
public class RangedAttributeSyncUtil 
{
	private static final Logger LOGGER = Logger.getLogger(RangedAttributeSyncUtil.class.getName());

	/**
	 * Table whose column metadata formLinkedAttributeDeletionTableRow uses to fill a deletion row.
	 */
	public static final String RANGED_ATTR_DELETION_TABLE = "ADSADLinkedAttributesDeleteInfo";
	/**
	 * Table whose column metadata formCrossDomainAttrDeletionTableRow uses to fill a cross-domain
	 * deletion row.
	 */
	public static final String CROSS_DOMAIN_ATTR_DELETION_TABLE = "ADSADCrossDomainAttrsDeleteInfo";
	
	/**
	 * Each constant has a fixed id (101, 201, 301, 401). linkName and linkedAttrTableName stay
	 * null until loadLinkedAttrTablesInfo fills them, and they remain null for any type that has
	 * no database row or whose load failed.
	 */
	public static enum LinkTypes
	{
		MEMBER(101), 
		PRIMARY_GROUP(201), 
		MANAGER(301), 
		CROSS_DOMAIN_MEMBER(401); 	
		
		public int linkId;
		public String linkName;
		public String linkedAttrTableName;
		
		/**
		 * Filled in the static block below before loadLinkedAttrTablesInfo runs, because that
		 * loader finds each constant through getLinkType.
		 */
		private static HashMap<Integer, LinkTypes> linkIdToLinkType = new HashMap<Integer, RangedAttributeSyncUtil.LinkTypes>();
		/**
		 * Runs after all constants are built, so values() is complete and every id is present in
		 * the map.
		 */
		static
		{
			for (LinkTypes linkType : values())
			{
				linkIdToLinkType.put(linkType.linkId, linkType);
			}
			loadLinkedAttrTablesInfo();
		}
		
		private LinkTypes(int linkId)
		{
			this.linkId = linkId;
		}
		
		public void setLinkName (String linkName)
		{
			this.linkName = linkName;
		}
		
		public void setLinkedAttrTableName (String linkedAttrTableName)
		{
			this.linkedAttrTableName = linkedAttrTableName;
		}
		
		/**
		 * Returns null for an id that matches no constant, for example 999.
		 */
		public static LinkTypes getLinkType(Integer linkId) {
		    return linkIdToLinkType.get(linkId);
		}

	};

	// Fills each link type's name and linked attribute table from the database
	private static void loadLinkedAttrTablesInfo ()
	{
		try
		{
			// A null criteria reads every row of the mapping table.
			DataObject linkedAttrDataObj = CommonUtil.getPersistence().get("ADSADLinkTypeVsLinkTableName" , (Criteria) null);
			if(!linkedAttrDataObj.isEmpty())
			{
				Iterator<Row> rows = linkedAttrDataObj.getRows("ADSADLinkTypeVsLinkTableName");
				while(rows.hasNext())
				{
					final Row row = rows.next();
					// A FORWARD_LINK_ID that matches no constant gives null here, and the
					// exception raised on the next line ends the loop through the catch below, so
					// any rows after it are not applied.
					final LinkTypes currentLinkType = LinkTypes.getLinkType((Integer)row.get("FORWARD_LINK_ID"));
					currentLinkType.setLinkName((String) row.get("FORWARD_LINK_TYPE"));
					currentLinkType.setLinkedAttrTableName((String) row.get("LINKED_ATTR_TABLE_NAME"));
				}
			}
		}
		catch(Exception e)
		{
			// Failures are only logged, so class initialisation still completes and affected link
			// types keep null names and table names.
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
	}

	/**
	 * Returns the first element of the list stored under the name, or "" when the key is absent or
	 * its list is empty. The stored value must be an ArrayList.
	 */
	public static String getSyncProperty(Properties properties,	String propertyName) 
	{
		if (properties.containsKey(propertyName)) 
		{
			ArrayList<String> list = (ArrayList) properties.get(propertyName);
			if (list.size() > 0) 
			{
				return (String) list.get(0);
			}
		}
		return "";
	}
	
	/**
	 * Only adds the row to dataObject. Nothing is written until the caller persists that object.
	 */
	public static void addRowForObjectSpeicifcTable(DataObject dataObject,
			Long uniqueId, String objectGUID, String dn, String baseTable, Long domainID)
					throws DataAccessException {

		Row row = new Row(baseTable);
		row.set("UNIQUE_ID", uniqueId);
		row.set("OBJECT_GUID", objectGUID);
		row.set("DOMAIN_ID", domainID);
		row.set("DISTINGUISHED_NAME", dn);

		dataObject.addRow(row);
	}
	
	/**
	 * Parses the first stored value as a decimal int: ["42"] gives 42. Returns null when the key
	 * is absent or its list is empty. A non-numeric string makes parseInt throw
	 * NumberFormatException.
	 */
	public static Integer getSyncIntegerProperty(Properties properties, String propertyName)
	{
		Object propObject = getSingleValue(properties, propertyName); 
		if (propObject != null) 
		{
			return Integer.parseInt((String)propObject);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Does not check containsKey first. A missing key and an empty list both give null.
	 */
	public static Object getSingleValue(Properties properties, String propertyName)
	{
		ArrayList value = (ArrayList)properties.get(propertyName);
		if(value != null && value.size() > 0) 
		{
			return value.get(0);
		}
		else 
		{
			return null;
		}
	}
	
	/**
	 * Replaces any existing list with a single-element list, so after repeated calls only the last
	 * value remains.
	 */
	public static void addOrUpdateSyncProperty(Properties properties, String propertyName, String propertyValue)
	{
		ArrayList property = new ArrayList();
		property.add(propertyValue);
		properties.put(propertyName, property);
	}
	
	/**
	 * Walks the column list of linkedAttributeTableName and sets each known column by a
	 * case-insensitive name match. The row may belong to another table, as in
	 * addRowForAdditionQueue, but that table must have the same column names. Returns the
	 * generated id as a string, or null when no column has a generator.
	 */
	public static String formLinkedAttributeTableRow (Row row, String linkedAttributeTableName, Long frontLinkObjectID, Long backLinkObjectID, 
			Integer backLinkObjectTypeID, boolean isPrimaryGroupSync, String backLinkObjectDN) throws MetaDataException, DataAccessException
	{
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(linkedAttributeTableName);
		List<ColumnDefinition> columns = tableDef.getColumnList();
		String uniqueId = null;
		for(ColumnDefinition colDef : columns) 
		{
			String columnName = colDef.getColumnName();
			// A generated column gets a new sequence value and is not matched against the named
			// columns below.
			if (colDef.getUniqueValueGeneration() != null) 
			{
				uniqueId = generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
				if(uniqueId != null)
				{
					row.set(columnName, Long.valueOf(uniqueId));
				}
				continue;
			}
			if (columnName.equalsIgnoreCase("FRONTLINK_OBJECT_ID")) 
			{	
				row.set(columnName, frontLinkObjectID);
				continue;
			}
			if (columnName.equalsIgnoreCase("BACKLINK_OBJECT_ID")) 
			{	
				row.set(columnName, backLinkObjectID);
				continue;
			}
			if (columnName.equalsIgnoreCase("BACKLINK_OBJECT_DN")) 
			{	
				row.set(columnName, backLinkObjectDN);
				continue;
			}
			if (columnName.equalsIgnoreCase("BACKLINK_OBJECT_TYPE_ID")) 
			{	
				row.set(columnName, backLinkObjectTypeID);
				continue;
			}
			if (columnName.equalsIgnoreCase("IS_PRIMARY_GROUP_LINK"))
			{
				// The flag is stored as the Integer 1 or 0.
				Integer primaryGroupLinkValue = isPrimaryGroupSync ? 1 : 0;
				row.set(columnName, primaryGroupLinkValue);
			}
		}
		return uniqueId;
	}
	
	/**
	 * Same column-filling pattern as the linked-attribute row, but the BACKLINK_OBJECT_ID column
	 * receives the back link's DN string rather than a numeric id.
	 */
	public static String formCrossDomainAttrDeletionTableRow (Row row, Long frontLinkObjectID, String backLinkDN) throws MetaDataException, DataAccessException
	{
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(CROSS_DOMAIN_ATTR_DELETION_TABLE);
		List<ColumnDefinition> columns = tableDef.getColumnList();
		String uniqueId = null;
		for(ColumnDefinition colDef : columns) 
		{
			String columnName = colDef.getColumnName();
			if (colDef.getUniqueValueGeneration() != null) 
			{
				uniqueId = generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
				if(uniqueId != null)
				{
					row.set(columnName, Long.valueOf(uniqueId));
				}
				continue;
			}
			if (columnName.equalsIgnoreCase("FRONTLINK_OBJECT_ID")) 
			{	
				row.set(columnName, frontLinkObjectID);
				continue;
			}
			if (columnName.equalsIgnoreCase("BACKLINK_OBJECT_ID")) 
			{	
				row.set(columnName, backLinkDN);	
			}
		}
		return uniqueId;
	}
	
	/**
	 * Fills a row using the metadata of RANGED_ATTR_DELETION_TABLE. It returns the generated id,
	 * or null when that table has no generated column.
	 */
	public static String formLinkedAttributeDeletionTableRow (Row row, Long frontLinkObjectID, Long backLinkObjectID, Integer backLinkObjectTypeId) throws MetaDataException, DataAccessException
	{
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(RANGED_ATTR_DELETION_TABLE);
		List<ColumnDefinition> columns = tableDef.getColumnList();
		String uniqueId = null;
		for(ColumnDefinition colDef : columns) 
		{
			String columnName = colDef.getColumnName();
			if (colDef.getUniqueValueGeneration() != null) 
			{
				uniqueId = generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
				if(uniqueId != null)
				{
					row.set(columnName, Long.valueOf(uniqueId));
				}
				continue;
			}
			if (columnName.equalsIgnoreCase("FRONTLINK_OBJECT_ID")) 
			{	
				row.set(columnName, frontLinkObjectID);
				continue;
			}
			if (columnName.equalsIgnoreCase("BACKLINK_OBJECT_ID")) 
			{	
				row.set(columnName, backLinkObjectID);
				continue;
			}
			if (columnName.equalsIgnoreCase("BACKLINK_OBJECT_TYPE_ID")) 
			{	
				row.set(columnName, backLinkObjectTypeId);	
			}
		}
		return uniqueId;
	}
	
	// Returns the next sequence value, initialising the table's generators if needed
	public static String generateUVHValue (String generatorName, TableDefinition tabDefn) throws DataAccessException 
	{
		// A generator not yet registered is initialised from the table definition and looked up
		// again. Any failure during initialisation is rethrown as DataAccessException.
		SequenceGenerator gen = SequenceGeneratorRepository.get(generatorName);
		if (gen == null) 
		{
			try
			{
				SequenceGeneratorRepository.initGeneratorValues(tabDefn);
				gen = SequenceGeneratorRepository.get(generatorName);
			}
			catch(Exception e)
			{
				throw new DataAccessException("Initializing the SequenceGenerator failed with exception ",e);
			}
		}
		return gen.nextValue().toString();
	}

	/**
	 * objectClass maps class names to type ids. Only MEMBER with a group type and MANAGER with a
	 * user or contact type consult the cache. PRIMARY_GROUP, CROSS_DOMAIN_MEMBER and type
	 * mismatches return null. Example: MANAGER with the type equal to objectClass.get("contact")
	 * looks up the GUID in the contact cache.
	 */
	public static Long getFrontLinkObjectIDFromGUID (final LinkTypes linkType, final Integer frontLinkObjectType,  final String frontLinkObjectGUID, final Hashtable objectClass) throws SQLException
	{	
		Long frontLinkObjectID = null;
		switch(linkType)
		{
			case MEMBER :
				if (frontLinkObjectType.equals(objectClass.get("group")))
				{
					final Long uvhId = (Long) ObjectUVHCache.getInstance().getGroupGuidVsUVH().get(frontLinkObjectGUID);
					if (uvhId != null)
					{
						frontLinkObjectID = uvhId;
					}
				}
				break;
				
			case MANAGER:
				if (frontLinkObjectType.equals(objectClass.get("user")))
				{
					final Long uvhId = (Long) ObjectUVHCache.getInstance().getUserGuidVsUVH().get(frontLinkObjectGUID);
					if (uvhId != null)
					{
						frontLinkObjectID = uvhId;
					}
				}
				else if (frontLinkObjectType.equals(objectClass.get("contact")))
				{
					final Long uvhId = (Long) ObjectUVHCache.getInstance().getContactGuidVsUVH().get(frontLinkObjectGUID);
					if (uvhId != null)
					{
						frontLinkObjectID = uvhId;
					}
				}
				break;

			case PRIMARY_GROUP:
				break;

			default :
				break;
		}
		return frontLinkObjectID;
	}

	/**
	 * Only PRIMARY_GROUP performs lookups, trying the user, computer and contact GUID caches in
	 * turn. Any other link type returns a BackLinkObject whose id and type fields are left unset.
	 */
	public static BackLinkObject getBackLinkObjectInfoFromGUID(final LinkTypes linkType,  final String backLinkObjectGUID, final Hashtable objectClass) throws SQLException
	{
		final BackLinkObject backLinkObject = new BackLinkObject();	

		if (linkType == LinkTypes.PRIMARY_GROUP)
		{
			backLinkObject.backLinkObjectID =(Long) ObjectUVHCache.getInstance().getUserGuidVsUVH().get(backLinkObjectGUID);
			// The type id is set only when the id was found, so each fallback step below
			// overwrites both fields together.
			backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("user") : null;
			if(backLinkObject.backLinkObjectID == null)
			{
				backLinkObject.backLinkObjectID =(Long) ObjectUVHCache.getInstance().getComputerGuidVsUVH().get(backLinkObjectGUID);
				
				backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("computer") : null;
			}
			if (backLinkObject.backLinkObjectID == null)
			{
				backLinkObject.backLinkObjectID =(Long) ObjectUVHCache.getInstance().getContactGuidVsUVH().get(backLinkObjectGUID);
				backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("contact") : null;
			}	
		}
		return backLinkObject;
	}

	/**
	 * The first cache that holds the DN wins. MEMBER tries user, computer, group, contact,
	 * organizationalUnit and then other. PRIMARY_GROUP tries user and then computer. MANAGER and
	 * CROSS_DOMAIN_MEMBER try user and then contact. Example: a DN found only in the group cache,
	 * with link type MEMBER, gives the group's id and objectClass.get("group").
	 */
	public static BackLinkObject getBackLinkObjectInfoFromDn(final LinkTypes linkType,  final String backLinkDn, final Hashtable objectClass) throws SQLException
	{
		final BackLinkObject backLinkObject = new BackLinkObject();
		switch (linkType)
		{
			case MEMBER:
				backLinkObject.backLinkObjectID = (Long) ObjectUVHCache.getInstance().getUserDNVsUVH().get(backLinkDn);
				backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("user") : null;
				
				if(backLinkObject.backLinkObjectID == null)
				{
					backLinkObject.backLinkObjectID = (Long) ObjectUVHCache.getInstance().getComputerDNVsUVH().get(backLinkDn);
					backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID !=null ? (Integer) objectClass.get("computer") : null;
				}
				
				if (backLinkObject.backLinkObjectID == null)
				{
					backLinkObject.backLinkObjectID = (Long) ObjectUVHCache.getInstance().getGroupDNVsUVH().get(backLinkDn);
					backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("group") : null;
				}
				if (backLinkObject.backLinkObjectID == null)
				{
					backLinkObject.backLinkObjectID = (Long) ObjectUVHCache.getInstance().getContactDNVsUVH().get(backLinkDn);
					backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("contact") : null;
				}
				if (backLinkObject.backLinkObjectID == null)
				{
					backLinkObject.backLinkObjectID = (Long) ObjectUVHCache.getInstance().getOuDNVsUVH().get(backLinkDn);
					backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("organizationalUnit") : null;
				}
				if (backLinkObject.backLinkObjectID == null)
				{
					backLinkObject.backLinkObjectID = (Long) ObjectUVHCache.getInstance().getOtherObjDNVsUVH().get(backLinkDn);
					backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("other") : null;
				}
				break;
				
			case PRIMARY_GROUP:
				backLinkObject.backLinkObjectID = (Long) ObjectUVHCache.getInstance().getUserDNVsUVH().get(backLinkDn);
				backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("user") : null;
				
				if(backLinkObject.backLinkObjectID == null)
				{
					backLinkObject.backLinkObjectID = (Long) ObjectUVHCache.getInstance().getComputerDNVsUVH().get(backLinkDn);
					backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID !=null ? (Integer) objectClass.get("computer") : null;
				}
				break;
				
			// Covers MANAGER and CROSS_DOMAIN_MEMBER, since MEMBER and PRIMARY_GROUP have their
			// own cases.
			default:
				backLinkObject.backLinkObjectID = (Long) ObjectUVHCache.getInstance().getUserDNVsUVH().get(backLinkDn);
				backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("user") : null;
				
				if (backLinkObject.backLinkObjectID == null)
				{
					backLinkObject.backLinkObjectID = (Long) ObjectUVHCache.getInstance().getContactDNVsUVH().get(backLinkDn);
					backLinkObject.backLinkObjectTypeID = backLinkObject.backLinkObjectID != null ? (Integer) objectClass.get("contact") : null;
				}
				break;
		}			
		return backLinkObject;
	}
	
	/**
	 * The Row is created for the temporary table, but its columns are filled from the metadata of
	 * linkedAttrTableName. Returns true only after the row is added to addtionRow. Returns false,
	 * adding nothing, when no id was generated or when a metadata or data-access error occurs,
	 * which is logged. Nothing is persisted here.
	 */
	public static boolean addRowForAdditionQueue(final DataObject addtionRow, final String linkedAttrTableName, final String linkedAttrTempTable, 
			final Long frontLinkId, final Long backLinkId, final Integer backLinkTypeId, final boolean isPrimaryGroupSync, final String backLinkDN)
	{
		try
		{
			Row row = new Row(linkedAttrTempTable);
			final String uniqueId = RangedAttributeSyncUtil.formLinkedAttributeTableRow(row, linkedAttrTableName, frontLinkId, backLinkId, backLinkTypeId, isPrimaryGroupSync, backLinkDN);
			// A null id means the linked table has no generated column, so the row is not queued.
			if(uniqueId == null)
			{
				return false;
			}
			addtionRow.addRow(row);
			return true;
		}
		catch(MetaDataException | DataAccessException e)
		{
			LOGGER.info("Exception occured in addRowForAdditionQueue()");
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
			return false;
		}
	}
}
