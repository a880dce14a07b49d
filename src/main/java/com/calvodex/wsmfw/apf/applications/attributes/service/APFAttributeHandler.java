package com.calvodex.wsmfw.apf.applications.attributes.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationHandler;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeInterface;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeList;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributesGenericProps;
import com.calvodex.wsmfw.apf.applications.attributes.APFCustomAttributes;
import com.calvodex.wsmfw.apf.applications.attributes.APFNamingFormats;
import com.calvodex.wsmfw.apf.applications.attributes.APFRestAttributeList;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFRestAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.attributes.model.DataTypeModel;
import com.calvodex.wsmfw.apf.applications.attributes.model.NamingFormats;
import com.calvodex.wsmfw.apf.applications.entity.user.APFTempRestAttributesProps;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFEntityHandler;
import com.calvodex.wsmfw.apf.util.APFSortObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFAttributeHandler {
	
	private static final Logger LOGGER = Logger.getLogger(APFAttributeHandler.class.getName());
	/**
	 * Attribute names read from the directory's user entity in getDirectoryUserAttributes; an
	 * IN-list filter, so names not present are simply skipped.
	 */
	private static final String[] UD_ATTRIBUTE_LIST = { "FIRST_NAME", "LAST_NAME", "PRIMARY_EMAIL", "DISPLAY_NAME",
			"MOBILE", "COUNTRY", "EMPLOYEE_ID", "TITLE", "DEPARTMENT", "GROUP", "ZUID", "LANGUAGE" };
	
	/**
	 * This method used to get the List of attributes based on the entity id
	 * @param appEntityId Application Entity id based on te entity
	 * @return the list of app entity attributes
	 */
	public static APFAttributeList getApplicationEntityAttributes(Long appEntityId){
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		return attrManager.getAttributes(null,appEntityId,null);
	}

	/**
	 * This method used to get the list of attributes based on the application id.
	 * @param appId - APP_ID of the attributes which are going to fetch.
	 * @return the list of app attributes
	 */
	public static HashMap<Long, APFAttribute> getAttributesByAppId(Long appId) throws Exception {
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		return attrManager.fetchAttributes(appId,null,null);
	}
	/**
	 * This method used to get the list of attributes based on application entity id
	 * @param appEntityId the ID of the entity
	 * @return the list of app entity attributes 
	 */
	public static HashMap<Long, APFAttribute> getAttributesByAppEntityId(Long appEntityId) throws Exception {
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		return attrManager.fetchAttributes(null,appEntityId,null);
	}
	
	/**
	 * This method used to get the List of attributes based on the application entity Id
	 * @param appEntityId - application entity id of the entity.
	 * @return the List of app entity attributes.
	 */
	public static List<APFAttribute> getAttributesByAppEntityIdAsList(Long appEntityId) throws Exception {
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		// Copies the values into a list; their order follows the map returned by fetchAttributes.
		return new ArrayList<>(attrManager.fetchAttributes(null,appEntityId,null).values());
	}
	
	/**
	 * This method used to get the list of attributes based on the specified attribute id
	 * @param attributeIds List of Attribute ID values of the Attribute need to get.
	 * @return the List of app attributes.
	 */
	public static HashMap<Long, APFAttribute> getAttributesById(List<Long> attributeIds) throws Exception {
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		Map<String, List<Object>> attrCrit = new HashMap<>();
		// Copied into a new list because the criteria map takes List<Object>; the same copy is
		// made in the other name and id lookups.
		attrCrit.put("ATTRIBUTE_ID", new ArrayList<>(attributeIds));
		return attrManager.fetchAttributes(attrCrit);
	}
	
	/**
	 * This method used to get the List of attributes based on the specified attribute id
	 * @param attributeIds List of Attribute ID values of the Attribute need to get.
	 * @return the List of app attributes.
	 */
	public static List<APFAttribute> getAttributesByIdAsList(List<Long> attributeIds) throws Exception {
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		Map<String, List<Object>> attrCrit = new HashMap<>();
		attrCrit.put("ATTRIBUTE_ID", new ArrayList<>(attributeIds));
		return new ArrayList<>(attrManager.fetchAttributes(attrCrit).values());
	}
	
	/**
	 * Returns the single attribute of the given type for the entity; the common-column type is
	 * refused because it is not looked up by type.
	 */
	public static APFAttribute getAttributeByType(Long appEntityId, AttributeType attributeType) throws Exception{
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		if (attributeType.equals(AttributeType.COMMON_COLUMN)) {
			throw new APFException("Common attributes should not be fetched by ATTRIBUTE TYPE");
		}
		
		Map<String, List<Object>> attrCrit = new HashMap<>();
		attrCrit.put("APP_ENTITY_ID", Collections.singletonList(appEntityId));
		attrCrit.put("ATTRIBUTE_TYPE", Collections.singletonList(attributeType.getAttributeTypeNumber()));
		List<APFAttribute> attribute = new ArrayList<>(attrManager.fetchAttributes(attrCrit).values());
		
		// An empty result is not caught here, so get(0) below throws IndexOutOfBoundsException
		// when no attribute of the type exists.
		if (attribute.size() > 1) {
			throw new APFException("More Than one attributes configured for attribute type:"+attributeType.getAttributeTypeNumber());
		}else{
			return attribute.get(0);
		}
	}
	
	public static HashMap<Long, APFAttribute> getAttributesByName(List<String> attributeNames) throws Exception {
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		Map<String, List<Object>> attrCrit = new HashMap<>();
		attrCrit.put("ATTRIBUTE_NAME", new ArrayList<>(attributeNames));
		return attrManager.fetchAttributes(attrCrit);
	}
	
	/**
	 * Unlike getAttributeByType, this allows any number of matches and any type, including
	 * COMMON_COLUMN.
	 */
	public static Map<Long, APFAttribute> getAttributesByType(Long appEntityId, AttributeType attributeType) throws Exception{
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		Map<String, List<Object>> attrCrit = new HashMap<>();
		attrCrit.put("APP_ENTITY_ID", Collections.singletonList(appEntityId));
		attrCrit.put("ATTRIBUTE_TYPE", Collections.singletonList(attributeType.getAttributeTypeNumber()));
		return attrManager.fetchAttributes(attrCrit);
	}
	/**
	 *  This method used to get the list of Built-in attributes based on the application id
	 * @param appId - APP_ID of the attributes which are going to fetch.
	 * @return the list of built-in attributes.
	 */
	public static HashMap<Long, APFAttribute> getBuiltInAttributesByAppId(Long appId) throws Exception {
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		return attrManager.fetchAttributes(appId,null,false);
	}
	/**
	 * This method used to get the list of Built-in Attributes based on application entity id
	 * @param appEntityId the ID of the entity
	 * @return the list of built-in attributes.
	 */
	public static HashMap<Long, APFAttribute> getBuiltInAttributesByAppEntityId(Long appEntityId) throws Exception {
		APFAttributeInterface builtinAttrManager = new APFAttributesGenericProps();
		return builtinAttrManager.fetchAttributes(null,appEntityId,false);
	}
	/**
	 *  This method used to get the list of Custom Attributes based on the application id
	 * @param appId - APP_ID of the attributes which are going to fetch.
	 * @return the list of custom attributes
	 */
	public static HashMap<Long, APFAttribute> getCustomAttributesByAppId(Long appId) throws Exception {
		APFAttributeInterface attrManager =new APFAttributesGenericProps();
		return attrManager.fetchAttributes(appId,null,true);
	}
	/**
	 *  This method used to get the list of Custom Attributes based on the entity id
	 * @param appEntityId the ID of the entity
	 * @return the list of custom attributes	
	 */
	public static HashMap<Long, APFAttribute> getCustomAttributesByAppEntityId(Long appEntityId) throws Exception {

		APFAttributeInterface customAttrManager =new APFAttributesGenericProps();
		return customAttrManager.fetchAttributes(null,appEntityId,true);
	}
	
	/**
	 * This method used to get the list of Naming Formats for specified application.
	 * @param appId Application id to get the naming formats
	 * @return the list of naming formats
	 */
	public static HashMap<Long, NamingFormats> getNamingFormatsByAppId(Long appId) throws Exception {
		APFNamingFormats namingFormatManager = new APFNamingFormats();
		// Unboxes appId, so a null id throws NullPointerException.
		return namingFormatManager.fetchNamingFormats(appId.longValue());
	}

	/**
	 * This method used to get the list of Naming Formats based on the reference entity id.
	 * @param appEntityId the ID of the entity
	 * @return  the list of naming formats.
	 */
	public static HashMap<Long,NamingFormats> getNamingFormatsByAppEntityId(Long appEntityId) throws Exception {
		APFNamingFormats namingFormatManager = new APFNamingFormats();
		return namingFormatManager.fetchNamingFormats(null,appEntityId);
	}
	
	/**
	 * This method used to create Custom Attributes
	 * @param newCustomAttribute the JSONObject to hold the new created attributes
	 */
	public static void createCustomAttribute(JSONObject newCustomAttribute) throws Exception {
		APFAttributeInterface customAttrManager = new APFCustomAttributes();
		customAttrManager.createAttribute(newCustomAttribute);
	}

	/**
	 * This method used to create Naming Formats
	 * @param newNamingFormat the JSONObject to hold the new created naming format.
	 */
	public static void createNamingFormat(JSONObject newNamingFormat) throws Exception {
		APFAttributeInterface namingFormatManager = new APFNamingFormats();
        namingFormatManager.createAttribute(newNamingFormat);
	}

	/**
	 * This will return all the naming formats
	 * @return List of NamingFormat
	 */
	public static List<NamingFormats> getAllNamingFormatsAsList() throws Exception {
		APFNamingFormats namingFormatsManager = new APFNamingFormats();
		Map<Long, NamingFormats> namingFormatsMap = namingFormatsManager.fetchNamingFormats(new ArrayList<>());
		// Gives null rather than an empty list when no naming formats exist, so callers must check
		// for null.
		return !namingFormatsMap.isEmpty() ? new ArrayList<>(namingFormatsMap.values()) : null;
	}

	
	/**
	 * This method used to get the mapping attributes properties based on the specified filters
	 * @param appConfigId - the configuration id of the app
	 * @param appEntityId - application entity id based on the entity
	 * @param udAttributePropName - the attribute property name
	 * @param linkedDirAttrPropName - attribute property name of the platform
	 * @return the list of mapping attribute properties
	 */
	public static Map<String, JSONObject> getMappingAttributesProps(Long appConfigId,Long appEntityId,String udAttributePropName,String linkedDirAttrPropName,int direction) throws Exception {
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		return attrManager.getMappingAttributesProps(appConfigId, appEntityId, udAttributePropName,
				linkedDirAttrPropName,direction);
	}
	/**
	 * Method to get linking attributes
	 * @param appConfigId - configuration id of the app.
	 * @param appEntityId - app entity id of the entity.
	 * @return linking attributes
	 */
	public static AccountLinking getLinkingAttributes(Long appConfigId, Long appEntityId) throws Exception {
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		return attrManager.getLinkingAttributes(appConfigId, appEntityId);
	}

	/**
	 * Method to get mapping attributes based on the direction.
	 * @param appConfigId - configuration id of the app.
	 * @param appEntityId - app entity id of the entity.
	 * @param direction - Direction of the mapping
	 * @return mapping attributes
	 */
	public static List<AttribMapping> getMappingAttributes(
			Long appConfigId,
			Long appEntityId,
			int direction) throws Exception {
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		return attrManager.getMappingAttributes(appConfigId,appEntityId, direction);
	}

	/**
	 * Method to get the mapping attributes based on the directions.
	 * @param entityType - Type of the entity.
	 * @param direction - Direction of the mapping
	 * @return the mapping attributes.
	 */
	public static List<AttribMapping> getMappingAttributes(ApplicationConstants.APFEntityType entityType,
														   int direction) throws Exception {
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		return attrManager.getMappingAttributes(entityType,direction);
	}

	/**
	 * Method to get linking and mapping attributes
	 * @param appConfigId - configuration id of the app.
	 * @param appEntityId - app entity id of the entity.
	 * @return linking and mapping attributes
	 */
	public static Map<String, List<APFAttribute>> getLinkingAndMappingAttributes(Long appConfigId, Long appEntityId, int direction) throws Exception {
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		return attrManager.getLinkingAndMappingAttributes(appConfigId, appEntityId, direction);
	}
	
	
	/**
	 * Get the Mapping Attributes
	 * @param appConfigIDs  - app Config IDs
	 * @param udAttribIDs  - ud attributes IDs
	 * @param direction  - direction of Mapping
	 * @return the mapped ud attribute ids for each app config id
	 */
	public static Map<Long, List<Long>> getMappingUdAttributesIds(List appConfigIDs, List<Long> udAttribIDs, int direction) throws Exception {
			APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
			return attrManager.getMappingUdAttributesIds(appConfigIDs,udAttribIDs,direction);
	}

	/**
	 * This method used to get the available attribute data types
	 * @return data type details
	 */
	public static HashMap<Long, DataTypeModel> getAttributeDataTypes() throws Exception {
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		return attrManager.getAttributeDataTypes();
	}
	
	/**
	 * This method used to delete the specified list of all configured attributes 
	 * @param attributeIds attributeIds to be deleted
	 */
	public static String deleteAttributes(List<Long> attributeIds){
		APFAttributeInterface attributeManager= new APFAttributesGenericProps();
		return attributeManager.deleteAttributes(attributeIds);
	}
	
	/**
	 * This method used to delete the naming formats based on provided naming format id
	 * @param namingFormatIds list of naming formats that need to delete
	 */
	public static String deleteNamingFormats(List<Long> namingFormatIds){
		APFNamingFormats namingFormatManager= new APFNamingFormats();
		return namingFormatManager.deleteNamingFormats(namingFormatIds);
	}
	/**
	 * This method used to return the Attribute iterator of the given list of the attributes
	 * @param attribIds List of attribute ids
	 * @return Iterator<Row>
	 */
	public static Iterator<Row> getAttributeRow(Object[] attribIds) {
		Iterator<Row> attributeRows = null;
		try {
			Criteria attriCrit = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"),
					attribIds, 8);
			DataObject attriDO = CommonUtil.getPersistence().get("APFAttributes", attriCrit);
			attributeRows = attriDO.getRows("APFAttributes");

		} catch (Exception e) {
			// On failure null is returned instead of an empty iterator, so callers must check for
			// null.
			LOGGER.log(Level.SEVERE, "Error occurred while getting the attributes :: " + e.getMessage(), e);
		}
		return attributeRows;
	}
	
	/**
	 * This method used to return Attribute ID's based on the specified entity id.
	 * @param appEntityId the ID of the entity
	 * @return the List of attribute id's
	 */
	public static List<Long> getAttributesIDbyAppEntityID(Long appEntityId) throws Exception {
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		Map<String, List<Object>> attrCrit = new HashMap<>();
		attrCrit.put("APP_ENTITY_ID", Collections.singletonList(appEntityId));
		return attrManager.getAttributeDetails("ATTRIBUTE_ID", attrCrit);
		
	}

	/**
	 * This method used to return the user attribute value based on the given input.
	 * @param aaaUserId primary key in AaaUser table
	 * @param appConfigId id of the related configuration
	 * @return the corresponding attribute value
	 */
	public static Object getAttributeValue(Long aaaUserId, Long appConfigId, Long appEntityId, String tableName, String tableColumn, boolean isMappedAttrib)
	{
		Object attrValue = null;
		Connection connection = null;
		DataSet dataSet = null;
		try 
		{
			// Two statements share this line: the user criterion, then the query rooted at
			// AaaUser.
			Criteria valueCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), aaaUserId, 0);			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			
			if(isMappedAttrib){
				query.setCriteria(valueCrit);
				
			}else{
				
				HashMap<String, Object> appTables = APFEntityHandler.getApplicationTables(APFCommonUtil.getAppID(appConfigId), APFApplicationHandler.getEntity(appEntityId, "ENTITY_NAME"));
				String appBaseTable = (String) appTables.get("APP_BASE_TABLE");
				
				// Restricting to appConfigId keeps links from other configurations out of the
				// join, so that only this configuration's discovered user is read.
				valueCrit = valueCrit.and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, 0));
				query.setCriteria(valueCrit);
				query.addJoin(new Join( "AaaUser","APFDiscUserVsAAAUser", new String[]{"USER_ID"}, new String[]{"AAA_USER_ID"}, 2));
				query.addJoin(new Join( "APFDiscUserVsAAAUser",appBaseTable, new String[]{"DISCOVERED_USER_ID"}, new String[]{"UNIQUE_ID"}, 2));
				// The base table is already joined, so joining it a second time on UNIQUE_ID is
				// skipped; the comparison ignores case.
				if(!appBaseTable.equalsIgnoreCase(tableName)){
					query.addJoin(new Join(appBaseTable, tableName, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 2));
				}
			}
			
			query.addSelectColumn(Column.getColumn(tableName, tableColumn));
			RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			// If several rows match, the last one read wins; no rows leaves the value null.
			while (dataSet.next())
			{
				attrValue = dataSet.getValue(tableColumn);
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so callers cannot tell a failure from a missing
			// value: both give null.
			LOGGER.log(Level.SEVERE, "Error occurred while getting attribute value :: " + e.getMessage(), e);
		} finally {
			// Closes the dataset and connection on every path, including failures.
			DBUtil.safeClose(null, dataSet, null, null,connection);
		}
		return attrValue;
	}
	
	
	/**
	 * This method used to get the universal attributes configured by the user, and get the values for them from the source table of attribute.
	 * @param userId the user id
	 * @param attributeNameList list of user attribute names
	 * @return the user attribute values as JSON
	 */
	public static JSONObject getUserAttributeValues(Long userId, Object[] attributeNameList) {
		JSONObject userAttributeValues = new JSONObject();
		try {

			Persistence persistence = CommonUtil.getPersistence();

			Criteria userCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId,
					0);
			DataObject userDataDO = persistence.get("AaaUser", userCriteria);
			if (userDataDO.containsTable("AaaUser")) {
				JSONObject userObject = com.calvodex.ads.fw.common.util.JSONUtil.rowToJSON(userDataDO.getRow("AaaUser"));
				for (Object key : attributeNameList) {
					userAttributeValues.put(key.toString(), userObject.opt(key.toString()));
				}
				// STATUS is always added, even when it was not requested; get throws if the row
				// lacks it, and the catch then returns whatever entries were filled so far.
				userAttributeValues.put("STATUS", userObject.get("STATUS"));
			}

		} catch (Exception e) {
			// On failure, or when the user does not exist, the result is an empty object or a
			// partial one rather than null.
			LOGGER.log(Level.SEVERE, "Exception Occurred while getting user details from the given attribute id :: "
					+ e.getMessage(), e);
		}
		return userAttributeValues;
	}
	
	/**
	 * This method used to return the APFAttributeDTO object based on the specified columns
	 * @param aaaUserId the Id of the user in the aaa table
	 * @param udTableColumns - table column names
	 * @param mapTableAttributeCols - a hash-map holds the column name and its attribute DTO
	 * @param apfAttributes the list to hold the attrDTO objects
	 */
	public static void getUDAttributeValues(Long aaaUserId, ArrayList<String> udTableColumns, HashMap<String, APFAttributeDTO> mapTableAttributeCols,
			List<APFAttributeDTO> apfAttributes) {
		try {
			Criteria userUdCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), aaaUserId, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			query.setCriteria(userUdCrit);
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			for (int i = 0; i < udTableColumns.size(); i++) {
				query.addSelectColumn(Column.getColumn("AaaUser", udTableColumns.get(i)));
			}
			DataObject userDO = CommonUtil.getPersistence().get(query);
			// If the user does not exist, getRow gives null and the loop below fails; the
			// exception is logged, and apfAttributes may be left partly filled.
			Row userRow = userDO.getRow("AaaUser");
			Iterator<String> columnNames = mapTableAttributeCols.keySet().iterator();
			while (columnNames.hasNext()) {
				String columnName = columnNames.next();
				APFAttributeDTO apfAttributeDTO = mapTableAttributeCols.get(columnName);
				apfAttributeDTO.setAttributeValue(userRow.get(columnName));
				apfAttributes.add(apfAttributeDTO);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting universal attribute value :: " + e.getMessage(), e);
		}
	}

	/**
	 * Method to get get AppVsEntity ID using the APP ID and the Entity Name
	 * @param appId the APP_ID for the application
	 * @param entityName the entity name for the application
	 * @return the APP_ENTITY_ID
	 */
	public static Long getAppVsEntityId(Long appId, String entityName) throws Exception {
		Criteria entityCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, 0);
		SelectQuery appEntityQuery = DBUtil.getJoinQuery("APFAppVsEntity", "APFEntity", "ENTITY_ID", "ENTITY_ID", 2, 
				entityCrit.and(new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, 0)));
		appEntityQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));

		DataObject appEntityDO = CommonUtil.getPersistence().get(appEntityQuery);
		Row appEntityRow = appEntityDO.getRow("APFAppVsEntity");

		return (Long) appEntityRow.get("APP_ENTITY_ID");
	}

	/**
	 * Method to get get evaluated Attribute ID for a directory based on the attribute name
	 * @param appId the APP_ID for the application
	 * @param attrName the attribute name
	 */
	public static Long getAttributeID(Long appId, String attrName) {
		try {
			// Attribute lookup is always scoped to the application's "user" entity.
			Long appEntityId = getAppVsEntityId(appId, "user");
			Criteria attrCrit = new Criteria(Column.getColumn("APFAttributes", "APP_ENTITY_ID"), appEntityId, 0);
			attrCrit = attrCrit.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"), attrName, 0));
			return (Long) DBUtil.getColumnValue("APFAttributes", "ATTRIBUTE_ID", attrCrit);
		} catch (Exception e) {
			// Returns null both when the name is unknown and on any failure.
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return null;
	}

	/**
	 * Method to get the ZohoDirectory APP_ID
	 */
	public static Long getDirectoryID() {
		try {
			Criteria dirIdCrit = new Criteria(Column.getColumn("APFApplications", "APP_NAME"),
											  ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(), 0);
			return (Long) DBUtil.getColumnValue("APFApplications", "APP_ID", dirIdCrit);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return null;
	}

	/**
	 * This method used to return the set of user attributes of zoho directory.
	 * @return JSONObject having attribute id and display name.
	 */
	public static JSONObject getDirectoryUserAttributes() {
		JSONObject appAttributesList = null;
		try {
			appAttributesList = new JSONObject();
			// If the directory application is missing, getDirectoryID returns null and this lookup
			// fails, which leads to the null return in the catch below.
			Long appEntityId = getAppVsEntityId(getDirectoryID(), "user");
			Criteria appAttributesCrit = new Criteria(Column.getColumn("APFAttributes", "APP_ENTITY_ID"), appEntityId, 0);
			appAttributesCrit = appAttributesCrit.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"),
																   UD_ATTRIBUTE_LIST, 8));

			Iterator<Row> rows = DBUtil.getRows("APFAttributes", appAttributesCrit);
			while (rows.hasNext()) {
				Row row = rows.next();
				appAttributesList.put(row.get("ATTRIBUTE_ID")
										  .toString(), row.get("DISPLAY_NAME"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			// Failure gives null, whereas no matching rows give an empty object.
			return null;
		}
		return appAttributesList;
	}


	public static JSONObject getAttributeProps(Long attributeID){
		// Returns the first matching APFAttributes row as JSON, or null when the id is unknown or
		// the read fails.
		try {
			Criteria attributesCriteria= new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"),
					attributeID, 0);
			DataObject attributesDO = CommonUtil.getPersistence().get("APFAttributes", attributesCriteria);
			if(!attributesDO.containsTable("APFAttributes")){
				return null;
			}
			return com.calvodex.ads.fw.common.util.JSONUtil.getTableFirstRowAsJSON(attributesDO, "APFAttributes");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting the attribute properties :: " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Returns the REST attributes of an entity, always excluding password-type attributes through
	 * the not-equal criterion (comparator 1) built below.
	 */
	public static APFRestAttributeList getRestAttributes(Long appEntityId, String[] attributeNames, Boolean getAllAttributes) {
		// Exclude Password Column Attribute
		Criteria criteria = new Criteria(
				Column.getColumn("APFAttributes", "ATTRIBUTE_TYPE"),
				AttributeType.PASSWORD_COLUMN.getAttributeTypeNumber(),
				1);

		// With no names given and getAllAttributes false, only attributes flagged IS_GET_DEFAULT
		// are returned; getAllAttributes is unboxed here, so passing null throws
		// NullPointerException, and when names are given it is never read.
		if((attributeNames == null || attributeNames.length <= 0) && !getAllAttributes) {
			criteria = criteria.and(new Criteria(
				new Column("APFRestAttributes", "IS_GET_DEFAULT"),
				Boolean.TRUE,
				0
			));
		}
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		APFRestAttributeList attributeList = attrManager.getRestAttributeList(appEntityId, attributeNames, criteria);
		// A count mismatch means some requested name did not resolve, for example three names in
		// and two attributes out; duplicate names in the request also cause a mismatch, because
		// the resolved list cannot hold the same attribute twice.
		if(attributeNames != null && attributeList.getSize() != attributeNames.length) {
			// One of the requested attribute names is invalid as the resolved rest attributes differ in count from the input attributes
			if(attributeNames.length == 1) {
				//  given attribute name is invalid
				throw new ADSException(APFError.INVALID_ATTRIBUTE, "apf.error_msg.attribute.invalid_select_attribute_error_msg");
			} else {
				// atleast one of the given attribute names is invalid
				throw new ADSException(APFError.INVALID_ATTRIBUTE, "apf.error_msg.attribute.invalid_select_attributes_error_msg");
			}
		}
		return attributeList;
	}
	
	/**
	 * Returns only attributes flagged IS_MODIFIABLE; throws when none match, or when any requested
	 * name is missing or not modifiable.
	 */
	public static APFRestAttributeList getModifiableRestAttributes(Long appEntityId, String[] attributeNames) {
		Criteria criteria = new Criteria(
				new Column("APFRestAttributes", "IS_MODIFIABLE"),
				Boolean.TRUE,
				0
			);

		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		APFRestAttributeList attributeListToUpdate = attrManager.getRestAttributeList(appEntityId, attributeNames, criteria);
		if(attributeListToUpdate.isEmpty()) {
			// If there is no modifiable attributes for given attribute names or in database
			throw new ADSException(APFError.NO_ATTRIBUTES_FOUND, "apf.error_msg.attribute.no_attribute_found_error_msg");
		}
		// Checked after the emptiness test, so an all-invalid request reports NO_ATTRIBUTES_FOUND
		// rather than INVALID_ATTRIBUTE.
		if(attributeNames != null && attributeListToUpdate.getSize() != attributeNames.length) {
			// At least one of the given attribute names is not found as modifiable rest attributes.
			throw new ADSException(APFError.INVALID_ATTRIBUTE, "apf.error_msg.attribute.invalid_attr_found_error_msg");
		}
		return attributeListToUpdate;
	}
	
	/**
	 * Returns only attributes flagged IS_CREATABLE; the same two error rules apply as for
	 * modifiable attributes.
	 */
	public static APFRestAttributeList getCreatableRestAttributes(Long appEntityId, String[] attributeNames) {
		Criteria criteria = new Criteria(
				new Column("APFRestAttributes", "IS_CREATABLE"),
				Boolean.TRUE,
				0
			);

		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		APFRestAttributeList attributeListToCreate = attrManager.getRestAttributeList(appEntityId, attributeNames, criteria);
		if(attributeListToCreate.isEmpty()) {
			// If there is no creatable attributes for given attribute names or in database
			throw new ADSException(APFError.NO_ATTRIBUTES_FOUND, "apf.error_msg.attribute.no_attribute_found_error_msg");
		}
		// Same count rule as for modifiable attributes: every requested name must resolve to a
		// creatable attribute.
		if(attributeNames != null && attributeListToCreate.getSize() != attributeNames.length) {
			// At least one of the given attribute names is not found as creatable rest attributes.
			throw new ADSException(APFError.INVALID_ATTRIBUTE, "apf.error_msg.attribute.invalid_attr_found_error_msg");
		}
		return attributeListToCreate;
	}
	
	/**
	 * Resolves the sort fields to REST attributes and rejects the request as soon as any of them
	 * is not sortable.
	 */
	public static List<APFSortObject<APFRestAttribute>> getSortRestAttributes(Long appEntityId, ADSSortObjectList sortObjects) {
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		List<APFSortObject<APFRestAttribute>> sortAttributes = attrManager.getSortRestAttributes(appEntityId, sortObjects);

		sortAttributes.forEach((sortAttribute) -> {
			APFRestAttribute attribute = sortAttribute.getObject();
			String attributeRestName = attribute.getRestAttributeDisplayName();
			// The lookup goes by REST display name; a name with no entry in
			// APFTempRestAttributesProps would fail here with a NullPointerException, not an
			// ADSException.
			if(!APFTempRestAttributesProps.get(attributeRestName).isSortable()) {
				throw new ADSException(APFError.INVALID_ATTRIBUTE, I18NUtil.getMessage("apf.error_msg.attribute.unsupported_sort_attribute_error_msg",new String[]{attributeRestName}));
			}
		});

		return sortAttributes;
	}
}
