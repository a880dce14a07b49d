package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcNamingFormat;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutUpdateHandler implements FcLayoutConstants, FcLayoutRhsConstants {

	/**
	 * Each entry in the list is a Properties holding ATTRIB_COLUMN_NAME and FORMAT_ID; only fields
	 * that resolve to a naming format field get the format set, and every change goes out in one
	 * update at the end.
	 */
	public static void setDefaultNamingFormatSettings(ArrayList defaultValuesList, Long loginId, Long layoutId, AdventNetResourceBundle rb) throws Exception {
		FcLayout fcLayout = new FcLayout(layoutId, rb);
		FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
		fcFormDataContainer.init(fcLayout);
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		for(int index = 0; index < defaultValuesList.size(); index++){
			Properties defaultValueProp = (Properties)defaultValuesList.get(index);
			String attribColumnName = defaultValueProp.getProperty("ATTRIB_COLUMN_NAME");
			Long formatId = Long.valueOf(defaultValueProp.getProperty("FORMAT_ID"));
			// Fields are always looked up in the user creation category, whatever layout id is
			// passed in.
			Long fieldId = getFieldIdFromAttribColumnName(attribColumnName, FcExecuteActionConstants.userCreationTemplateCategoryId);
			if(fieldId != null) {
				FcLayoutField field = fcFormDataContainer.get(fieldId);
				if(field.isNamingFormatField()) {
					IComponent component = field.getIComponent();
					FcNamingFormat fcNamingFormat = (FcNamingFormat)component;
					// The format id is set both on the in-memory component and on the stored
					// layout data row below.
					fcNamingFormat.setFormatId(formatId);
					String layoutDatatableName = FcDefaultLayout.getInstance().getLayoutDataTableName(field.getComponentId());
					Criteria crit = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID") ,field.getLayoutFieldId()  , 0);
					// The stored rows are merged into the shared data object first so that getRow
					// can find and change them before the single update.
					dataObj.merge(CommonUtil.getPersistence().get(layoutDatatableName, crit));
					Row r = dataObj.getRow(layoutDatatableName, crit);
					r.set("FORMAT_ID", formatId);
					dataObj.updateRow(r);
				}
			}
		}
		CommonUtil.getPersistence().update(dataObj);
	}

	/**
	 * Returns the field id mapped to the attribute column name in the given template category, or
	 * null when nothing matches or the query throws.
	 */
	public static Long getFieldIdFromAttribColumnName(String attribColumnName, Long templateCategoryId) {
		Long fieldId = null;
		Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), attribColumnName,0);
		criteria = criteria.or(new Criteria(Column.getColumn("ADSMExtendedAttributeDetails", "ATTRIB_COLUMN_NAME"), attribColumnName,0));
		// The template category and app conditions are ANDed onto the two-column name match, so
		// the name may come from either attribute table but the field must belong to this
		// category.
		criteria = criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"), templateCategoryId,0));
		criteria = criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","IAMAPP_ID"), ACTIVE_DIRECTORY_APPID,0));

		SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		// The template-category table is joined on FIELD_ID and both attribute tables on
		// ATTRIB_ID, with different join types, so a field can match through either attribute
		// table.
		query.addJoin(new Join("FcFieldToAttributes", "FcTemplateCategoryToFields",new String[] {"FIELD_ID"}, new String[] { "FIELD_ID" }, 2));
		query.addJoin(new Join("FcFieldToAttributes", "ADSMAttributeDetails",new String[] {"ATTRIB_ID"}, new String[] { "ATTRIB_ID" }, 1));
		query.addJoin(new Join("FcFieldToAttributes", "ADSMExtendedAttributeDetails",new String[] {"ATTRIB_ID"}, new String[] { "ATTRIB_ID" }, 1));

		query.setCriteria(criteria);
		try{
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// A field counts as found only when the result holds rows and at least one of the
			// attribute detail tables came back with them.
			if((!dataObject.isEmpty()) && (dataObject.containsTable("ADSMExtendedAttributeDetails") || dataObject.containsTable("ADSMAttributeDetails"))) {
				// When several fields match, the first row decides the returned id.
				Row r = dataObject.getFirstRow("FcFieldToAttributes");
				fieldId = (Long)r.get("FIELD_ID");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return fieldId;
	}
	
	
	/**
	 * This method will insert a row into FcBulkObjectCreationDetails.
	 * 
	 * @return the generated object creation id
	 */
	public static Long getNewObjectCreationId() {
		// Default returned when creating the row fails, so callers get 1 rather than null.
		Long objectCreationId = 1L;
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row objectCreationIdRow = new Row("FcBulkObjectCreationDetails");
			dataObj.addRow(objectCreationIdRow);
			// Generated values are filled in before the add, so OBJECT_CREATION_ID can be read
			// from the row; if any step throws, the method still returns 1.
			DataAccess.fillGeneratedValues(dataObj);
			objectCreationId = (Long)objectCreationIdRow.get("OBJECT_CREATION_ID");
			CommonUtil.getPersistence().add(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectCreationId;
	}
	
/**
 * Writes the status and message for one object, then writes each JSON entry into the table and
 * column named by its columnId; any exception stops the remaining entries and is only printed.
 */
public static void updateBulkMgmtStatus(Long objectIndexId,String creationStatus,String creationMessage, JSONArray jsonArr) {
		
		try {
			// Update a row in FcBulkObjectIndexDetails table with the attribute creation status and creation message
			Criteria updateCriteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), objectIndexId, 0);
			DataObject updateDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", updateCriteria);
			Row objectDetailsRow = updateDO.getRow("FcBulkObjectIndexDetails");
			objectDetailsRow.set("CREATION_STATUS", creationStatus);
			objectDetailsRow.set("CREATION_MESSAGE", creationMessage);
			updateDO.updateRow(objectDetailsRow);
			CommonUtil.getPersistence().update(updateDO);
			
				
			for(int i = 0; i<jsonArr.length(); i++){
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					int columnId = jsonObj.getInt("columnId");
					String value = jsonObj.getString("value");
					
					if(value!=null){
					Criteria crit = new Criteria(Column.getColumn("ColumnDefinition", "COLUMN_ID"),columnId, 0);
				
					DataObject dataObj = CommonUtil.getPersistence().get("ColumnDefinition", crit);
					Row columnDetailsRow = dataObj.getRow("ColumnDefinition");
					String columnName = (String)columnDetailsRow.get("COLUMN_NAME");
					String tableName = (String)columnDetailsRow.get("TABLE_NAME");
					
					Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexId,0);
					// Only the result-data row of the object is updated, not rows of other index
					// types.
					criteria  = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId,0));
					DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
					Row toBeUpdatedRow = dataObject.getRow(tableName);
							
					toBeUpdatedRow.set(columnName, value);
					dataObject.updateRow(toBeUpdatedRow);
					CommonUtil.getPersistence().update(dataObject);
				
					}
			}
				
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

public static void updateValidationStatusMsg(Long objectIndexId, String validationStatusMsg)
{
	try {
		Criteria updateCriteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), objectIndexId, 0);
		DataObject updateDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", updateCriteria);
		Row objectDetailsRow = updateDO.getRow("FcBulkObjectIndexDetails");
		objectDetailsRow.set("VALIDATION_STATUS_MESSAGE", validationStatusMsg);
		updateDO.updateRow(objectDetailsRow);
		CommonUtil.getPersistence().update(updateDO);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

public static void updatePwdInUserMgmtAction(Long objectIndexId, String password)
{
	try {
		ArrayList<Long> objectIndexIds = new ArrayList<>();
		objectIndexIds.add(objectIndexId);
		updatePwdInUserMgmtAction(objectIndexIds, password);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Sets the same password on every FcBulkUserSingleVals row whose OBJECT_INDEX_ID is in the list,
 * in one update query; an empty list issues no query.
 */
public static void updatePwdInUserMgmtAction(ArrayList<Long> objectIndexIds, String password)
{
	try {
		if(objectIndexIds.size() > 0) {
			Long[] ids = objectIndexIds.toArray(new Long[objectIndexIds.size()]);
			UpdateQuery query = new UpdateQueryImpl("FcBulkUserSingleVals");
			// Comparator 8 is used with an array of ids so one criterion covers all of them.
			Criteria updateCriteria = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), ids, 8);
			query.setCriteria(updateCriteria);
			query.setUpdateColumn("PASSWORD", password);
			CommonUtil.getPersistence().update(query);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}


/**
 * This method will update the Custom field result data entry in the respective single value table
 * if the field is a single value field.
 * @param objectIndexId - The object index id of the row to be updated.
 * @param templateCategoryId - The template category id of the field.
 * @param columnName - The name of the Result Data column in which the data has to be updated.
 * @param value  - The result data value that is to be inserted into the column.
 */
public static void updateBulkMgmtFieldEntry(Long objectIndexId,Long templateCategoryId, String columnName, String value) 
{
	updateBulkMgmtFieldEntry(objectIndexId, templateCategoryId, columnName, value, null);
}
/**
 * The table is picked from the column name: OU_NAME goes to the container table,
 * CUSTOM_ATTRIB_VALUE to the custom attribute table, and anything else to the single value table
 * of the category.
 */
public static void updateBulkMgmtFieldEntry(Long objectIndexId,Long templateCategoryId, String columnName, String value, String customAttribLdapName)
{
		try 
		{
			String tableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
			if(columnName.equalsIgnoreCase("OU_NAME")) {
				tableName = "FcBulkUserSelectContainerVals";
			}
			else if(columnName.equalsIgnoreCase("CUSTOM_ATTRIB_VALUE")) {
				tableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
			}
			Criteria updateCriteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
			updateCriteria  = updateCriteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId,0));
			// With a custom attribute name the row is narrowed to that attribute, since the custom
			// attribute table holds one row per attribute for the same object.
			if(customAttribLdapName != null) {
				updateCriteria  = updateCriteria.and(new Criteria(Column.getColumn(tableName,"CUSTOM_ATTRIB_NAME"), customAttribLdapName,0));
			}
			DataObject updateDO = CommonUtil.getPersistence().get(tableName, updateCriteria);
			Row objectDetailsRow = updateDO.getRow(tableName);
			objectDetailsRow.set(columnName, value);
			updateDO.updateRow(objectDetailsRow);
			CommonUtil.getPersistence().update(updateDO);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
}
/**
 * Bulk form of the single-field update; every result-data row found for the listed objects gets
 * the same value in one update, and CUSTOM_ATTRIB_VALUE is not redirected here.
 */
public static void updateBulkMgmtFieldEntries(ArrayList<Long> objectIndexIds,Long templateCategoryId, String columnName, String value)
{
try
{
	String tableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
	if(columnName.equalsIgnoreCase("OU_NAME")) {
		tableName = "FcBulkUserSelectContainerVals";
	}
	Criteria updateCriteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexIds.toArray(),8);
	updateCriteria  = updateCriteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId,0));
	DataObject updateDO = CommonUtil.getPersistence().get(tableName, updateCriteria);
	Iterator it = updateDO.getRows(tableName);
	while(it.hasNext()) {
		Row objectDetailsRow = (Row)it.next();
		objectDetailsRow.set(columnName, value);
		updateDO.updateRow(objectDetailsRow);
	}
	CommonUtil.getPersistence().update(updateDO);
	
} catch (Exception e) {
	e.printStackTrace();
}
}


/**
 * This method will replace the multivalued field result data entries in the given table
 * if the field is a multi value field.
 * @param objectIndexId - The object index id of the rows to be replaced.
 * @param tableName - The table name corresponding to the template category id of the multivalued field.
 * @param columnName - The name of the Result Data column in which the data has to be updated.
 * @param list  - The result data values that are to be inserted into the column.
 * @param ldapAttribName - ldapName value of the attribute for which the values are to be updated, used for the custom attribute table.
 */
public static void updateBulkMgmtMultiValueFieldEntry(Long objectIndexId, String tableName, String columnName, ArrayList list, String ldapAttribName)
{
	try
	{
		Criteria updateCriteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
		updateCriteria  = updateCriteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId,0));
		if(ldapAttribName != null) {
			updateCriteria  = updateCriteria.and(new Criteria(Column.getColumn(tableName,"CUSTOM_ATTRIB_NAME"), ldapAttribName,0));
		}
		// Existing rows for this object, result-data type and (when given) custom attribute are
		// deleted before the new list is added, so the call replaces the stored values instead of
		// appending; an empty list leaves no rows for that key.
		CommonUtil.getPersistence().delete(updateCriteria);
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		for(int i=0; i < list.size(); i++){
			Row row=new Row(tableName);
			String value = (String)list.get(i);
			row.set("OBJECT_INDEX_ID", objectIndexId);
			row.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.resultDataId);
			row.set(columnName,value );
			// Only the custom attribute table carries CUSTOM_ATTRIB_NAME, so it is set just there,
			// with the same name used in the delete criteria above.
			if(tableName.equalsIgnoreCase(AddUserHandler.FC_BULK_CUSTOM_ATTRB_TABLE)) {
				row.set("CUSTOM_ATTRIB_NAME", ldapAttribName );
			}
			dataObj.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObj);
	}catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * This method will update the FcBulkObjectCreationDetails table with the object creation 
 * details such as Layout id, DomainName, Container Name and the container GUID.
 * @param objectCreationId
 * @param domainName
 * @param containerName
 * @param layoutId
 */
public static void updateObjectCreationIdDetails(Long objectCreationId, String domainName, String containerName, Long layoutId){
	try {
		Criteria updateCriteria = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
		DataObject updateDO = CommonUtil.getPersistence().get("FcBulkObjectCreationDetails", updateCriteria);
		Row objectDetailsRow = updateDO.getRow("FcBulkObjectCreationDetails");
		objectDetailsRow.set("DOMAIN_NAME", domainName);
		objectDetailsRow.set("CONTAINER_NAME", containerName);
		// The container GUID is looked up only for a non-empty container name; otherwise
		// CONTAINER_GUID is left as it was.
		if((containerName != null) && (containerName.length()>0)){
			String containerGUID = OUUtil.getOUGUIDFromDN(containerName, domainName);
			objectDetailsRow.set("CONTAINER_GUID", containerGUID);
		}
		objectDetailsRow.set("LAYOUT_ID", layoutId);
		updateDO.updateRow(objectDetailsRow);
		CommonUtil.getPersistence().update(updateDO);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Adds rows to the caller's data object without saving them; the caller persists them. The match
 * criteria ids allowed for the field depend on its data type.
 */
public static void addCustomFieldToModificationRules(Long templateCategoryId, Long fieldId, DataObject dataObj, String dataType){
	try {
		Integer critId[] ;
		Integer dateCritId[] = {1,10,11,12,13};
		Integer strCritId[] = {1,2,3,4,5,
				6,7,8,9};
		Integer otherCritId[] = {1}; // For Boolean type
		Integer multiValCritId[] = {2}; 
		Integer bigIntCritId[] = {1,2,3,4,5,
				7,8,9,10,11,12,13}; 
		
		// DATETIME and UTCTIME share one set, MULTIVALUE and BOOLEAN get a single id each, BIGINT
		// and INTEGER share a set, and any other type falls back to the string set.
		if(dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("UTCTIME")){
			critId = dateCritId;
		}else if(dataType.equalsIgnoreCase("MULTIVALUE")){
			critId = multiValCritId;
		}else if(dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INTEGER")){
			critId = bigIntCritId;
		}else if(dataType.equalsIgnoreCase("BOOLEAN"))
		{
			critId = otherCritId;
		}	else{
			critId = strCritId;
		}
		
		// Result mapping rows are added only for these five template categories.
		if( (templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId) || (templateCategoryId == FcExecuteActionConstants.contactModificationTemplateCategoryId)
				|| (templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId) || (templateCategoryId == FcExecuteActionConstants.groupModificationTemplateCategoryId)
				|| (templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId) ){
			Row row = new Row("FcFieldsInRuleResultMapping");
			row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
			row.set("FIELD_ID", fieldId);
			row.set("PREFIX_TEXT","admp.mgmt.fc_layout.common_text.set");
			row.set("SUFFIX_TEXT","admp.mgmt.fc_layout.common_text.to");
			dataObj.addRow(row);
		}
		
		// Condition mapping and one match criteria row per id in the chosen set are added only for
		// user creation, user modification and computer creation; for a string field that is nine
		// criteria rows.
		if( (templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId) || (templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId) || (templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId) ){
			Row row = new Row("FcFieldsInRuleConditionMapping");
			row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
			row.set("FIELD_ID", fieldId);
			dataObj.addRow(row);
			for(Integer id: critId){
				Row r = new Row("FcFieldsInRuleMatchCriterias");
				r.set("FIELD_ID", fieldId);
				r.set("MATCH_CRITERIA_ID", id);
				dataObj.addRow(r);
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}


}
