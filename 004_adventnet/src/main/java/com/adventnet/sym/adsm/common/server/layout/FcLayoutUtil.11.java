package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutUtil  implements FcLayoutRhsConstants, FcLayoutConstants
{
	private static HashMap<Long,Properties> templateCategoryIDVsDetails = new HashMap<Long,Properties>();
	private static HashMap<Long,Properties> templateCategoryIDVsActionDetails = new HashMap<Long,Properties>();
	private static HashMap<Long,String> templateGroupCategoryIDVsName  =  new HashMap<Long,String>();
	
	/**
	 * Maps a template category id to its object type (USER, CONTACT, COMPUTER or GROUP).
	 * @param templateCategoryId
	 */
	public static String getObjectTypeFromTemplateCategoryId(Long templateCategoryId){
		// Ids outside 1 to 8 give null.
		String objectType = null;
		if(templateCategoryId.longValue() == 5L || templateCategoryId.longValue() == 6L){
			objectType = "USER";
		}else if((templateCategoryId.longValue() == 1L || templateCategoryId.longValue() == 2L)){
			objectType = "CONTACT";
		}
		else if((templateCategoryId.longValue() == 3L || templateCategoryId.longValue() == 4L)){
			objectType = "COMPUTER";
		}else if((templateCategoryId.longValue() == 7L || templateCategoryId.longValue() == 8L)){
			objectType = "GROUP";
		}
		return objectType;
	}
	
	/**
	 * Copies the values of attributes mapped in the webhook macros table to their WAAD attribute names
	 * @param ldapVsValueProps
	 */
	public static void fillMappedIAMAttributes(Properties ldapVsValueProps) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMWebhookMacros"));
            Join joinSelectQuery = new Join("ADSMWebhookMacros", "ADSMAttributeDetails", new String[]{"ATTR_ID"}, new String[]{"ATTRIB_ID"}, 1);
            selectQuery.addJoin(joinSelectQuery);
            // Empty and null WAAD names are excluded, so no value is ever put under an empty or
            // null key.
            Criteria attr=new Criteria(Column.getColumn("ADSMAttributeDetails","WAAD_ATTRIB_NAME"),"",1);
            attr=attr.and(new Criteria(Column.getColumn("ADSMAttributeDetails","WAAD_ATTRIB_NAME"),null,1));
            selectQuery.setCriteria(attr);
	        selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","WAAD_ATTRIB_NAME"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(selectQuery);
			Iterator iter = dataObject.getRows("ADSMAttributeDetails");
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				String ldapName = (String)row.get("ATTRIB_LDAP_NAME");
				String waadName = (String) row.get("WAAD_ATTRIB_NAME");
				// Attributes with no value under their LDAP name are skipped, not copied as null.
				if(ldapVsValueProps.containsKey(ldapName))
					ldapVsValueProps.put(waadName, ldapVsValueProps.get(ldapName));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the four-argument form with no object index id, so the layout is found only through
	 * layoutId.
	 */
	public static String getColumnValueForTemplate(String columnName,String resTableName,Long layoutId){
		return getColumnValueForTemplate(columnName, resTableName, layoutId, null);
	}
	

	/**
	 * Reads one column of a result table for a layout and returns "" when nothing matches or the
	 * query fails. A non-null layoutId wins over objectIndexID. When layoutId is null, the layout
	 * is taken from FcBulkObjectIndexDetails for that object index.
	 */
	public static String getColumnValueForTemplate(String columnName,String resTableName,Long layoutId, Long objectIndexID){
		String resValue="";
		try{
			// With no way to find a layout, the query is skipped and "" is returned.
			if(layoutId == null && objectIndexID == null){
				return resValue;
			}
			// The table is aliased with its own name, so the column lookups below can name it by
			// resTableName.
			SelectQuery sq=new SelectQueryImpl(Table.getTable(resTableName, resTableName));
			
			// The join chain runs from the result table through field, field group, sub tab, sub
			// tab group and tab. LAYOUT_ID sits only on FcLayoutTab, so every link is needed
			// before the layout criteria can apply.
			Column colLayoutFieldId = Column.getColumn(resTableName, "LAYOUT_FIELD_ID","RESULT_LAYOUT_FIELD_ID");
			Column colFcLayoutFieldId = Column.getColumn("FcLayoutFields", "LAYOUT_FIELD_ID","FC_LAYOUT_FIELD_ID");
			Criteria critLayoutField = new Criteria(colLayoutFieldId,colFcLayoutFieldId,0);
			Join joinLayoutField = new Join(Table.getTable(resTableName,resTableName),Table.getTable("FcLayoutFields","FcLayoutFields"),critLayoutField,2);
			sq.addJoin(joinLayoutField);
			
			Column colflfFieldGroupId =  Column.getColumn("FcLayoutFields", "FIELD_GROUP_ID","FLF_FIELD_GROUP_ID");
			Column colflfgFieldGroupId =  Column.getColumn("FcLayoutFieldGroups", "FIELD_GROUP_ID","FLFG_FIELD_GROUP_ID");
			Criteria critFcLayoutFieldGroups = new Criteria(colflfFieldGroupId,colflfgFieldGroupId,0);
			Join joinFcLayoutFieldGroups = new Join(Table.getTable("FcLayoutFields","FcLayoutFields"),Table.getTable("FcLayoutFieldGroups","FcLayoutFieldGroups"),critFcLayoutFieldGroups,  2);
			sq.addJoin(joinFcLayoutFieldGroups);
			
			Column colflfgSubTabId =  Column.getColumn("FcLayoutFieldGroups", "SUB_TAB_ID","FLFG_SUB_TAB_ID");
			Column colflstSubTabId =  Column.getColumn("FcLayoutSubTab", "SUB_TAB_ID","FLST_SUB_TAB_ID");
			Criteria critFcLayoutSubTab = new Criteria(colflfgSubTabId,colflstSubTabId,0);
			Join joinFcLayoutSubTab = new Join(Table.getTable("FcLayoutFieldGroups","FcLayoutFieldGroups"),Table.getTable("FcLayoutSubTab","FcLayoutSubTab"),critFcLayoutSubTab,  2);
			sq.addJoin(joinFcLayoutSubTab);
			
			Column colflstSubTabGroupId =  Column.getColumn("FcLayoutSubTab", "SUB_TAB_GROUP_ID","FLST_SUB_TAB_GROUP_ID");
			Column colflstgSubTabGroupId =  Column.getColumn("FcLayoutSubTabGroup", "SUB_TAB_GROUP_ID","FLSTG_SUB_TAB_GROUP_ID");
			Criteria critFcLayoutSubTabGroup = new Criteria(colflstSubTabGroupId,colflstgSubTabGroupId,0);
			Join joinFcLayoutSubTabGroup = new Join(Table.getTable("FcLayoutSubTab","FcLayoutSubTab"),Table.getTable("FcLayoutSubTabGroup","FcLayoutSubTabGroup"),critFcLayoutSubTabGroup,  2);
			sq.addJoin(joinFcLayoutSubTabGroup);
			
			Column colflstgTabId =  Column.getColumn("FcLayoutSubTabGroup", "TAB_ID","FLSTG_TAB_ID");
			Column colfltTabId =  Column.getColumn("FcLayoutTab", "TAB_ID","FLT_TAB_ID");
			Criteria critFcLayoutTab = new Criteria(colflstgTabId,colfltTabId,0);
			Join joinFcLayoutTab = new Join(Table.getTable("FcLayoutSubTabGroup","FcLayoutSubTabGroup"),Table.getTable("FcLayoutTab","FcLayoutTab"),critFcLayoutTab,  2);
			sq.addJoin(joinFcLayoutTab);
			
			Column colRes=Column.getColumn(resTableName, columnName);
			sq.addSelectColumn(colRes);
			
			// Layout ID Criteria Starts here
			Column colfltLayoutId =  Column.getColumn("FcLayoutTab", "LAYOUT_ID");
    		Criteria critFinal = null;
			// if layoutId  is NOT NULL, consider it
			if (layoutId != null) {
				critFinal = new Criteria(colfltLayoutId, layoutId, 0);
			} else {
				// ELSE consider layoutId from FcBulkObjectIndexDetails for the given objectIndexID.
				Column indexDetailsCol = Column.getColumn("FcBulkObjectIndexDetails", "LAYOUT_ID");
				Criteria indexDetailCrit = new Criteria(colfltLayoutId, indexDetailsCol,
						0);
				Join joinIndexDetails = new Join(Table.getTable("FcLayoutTab", "FcLayoutTab"),
						Table.getTable("FcBulkObjectIndexDetails", "FcBulkObjectIndexDetails"),
						indexDetailCrit,
						2);
				sq.addJoin(joinIndexDetails);
				Column objectIndexCol = Column.getColumn("FcBulkObjectIndexDetails",
						"OBJECT_INDEX_ID");
				critFinal = new Criteria(objectIndexCol, objectIndexID, 0);
			}
			sq.setCriteria(critFinal);
			// Layout ID Criteria Ends here
			Column uniqueCol=Column.getColumn(resTableName, "UNIQUE_ID");
			sq.addSelectColumn(uniqueCol);
			
			DataObject resDO=CommonUtil.getPersistence().get(sq);
			// Only the first row is read, so if several fields in the layout match, any one of
			// them may be returned. The value may also be null if the column is null in that row.
			if(!resDO.isEmpty()){
				Row r=resDO.getFirstRow(resTableName);
				resValue=(String)r.get(columnName);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return resValue;
	}
	
	/**
	 * Removes censored attributes from customList in place and returns the LDAP names removed. The
	 * rules come from the ADSMTempParams row named SENISITIVE_ATTRIBUTE_DATA, read as JSON. An
	 * attribute is kept if its name is not in "customAttributeList#". It is also kept if
	 * "<name>_Value" exists and the value is not among the listed values. Otherwise it is removed.
	 * For example, with the list ["title"] and no "title_Value" key, every title entry is removed.
	 */
	public static ArrayList<String> removeSensitiveAttributes(ArrayList customList)
    {
        ArrayList<String> removedList = new ArrayList<String>();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTempParams"));
            query.addSelectColumn(Column.getColumn("ADSMTempParams", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMTempParams", "PARAM_NAME"), (Object) "SENISITIVE_ATTRIBUTE_DATA", 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("ADSMTempParams");
            JSONObject censoredAttributes = new JSONObject();
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                String jsonValue = (String) row.get("PARAM_VALUE");
                // If several rows match, only the last one's JSON is used.
                censoredAttributes = new JSONObject(jsonValue);
            }
            // With no rule row, nothing is removed and customList is left as it is.
            if (censoredAttributes.isEmpty())
            {
                return removedList;
            }
            JSONArray list = (JSONArray) censoredAttributes.get("customAttributeList#");
            HashSet<String> censoredSet = new HashSet<String>();
            for (int i = 0; i < list.length(); i++)
            {
            	String element = list.getString(i);
                censoredSet.add(element);
            }
            iterator = customList.iterator();
            while (iterator.hasNext())
            {
                Hashtable attributes = (Hashtable) iterator.next();
                String attribLdapName = (String) attributes.get("ATTRIB_LDAP_NAME");
                String attribValue = null;
                boolean valVoilated = false;
                boolean valPresent = false;
                boolean tobeRemoved = false;
                if (!censoredSet.contains(attribLdapName))
                {
                    continue;
                }
                // Long values are turned into strings so they can be compared with the string
                // entries of the censored value list.
                if (attributes.get("ATTRIB_VALUE") instanceof Long)
                {
                    Long longVal = (Long) attributes.get("ATTRIB_VALUE");
                    attribValue = longVal.toString();
                }
                else
                {
                    attribValue = (String) attributes.get("ATTRIB_VALUE");
                }
                if (censoredAttributes.keySet().contains(attribLdapName + "_Value"))
                {
                    valPresent = true;
                    String valType = (String) censoredAttributes.get(attribLdapName + "_Type");
                    // Only the "list" type is evaluated. For any other type, valVoilated stays
                    // false, so an attribute that has a _Value entry is kept.
                    if (valType.equalsIgnoreCase("list"))
                    {
                        JSONArray censoredValues = (JSONArray) censoredAttributes.get(attribLdapName + "_Value");
                        HashSet<String> hashSet = new HashSet<String>();
                        for (int i = 0; i < censoredValues.length(); i++)
                        {
                            hashSet.add(censoredValues.getString(i));
                        }
                        if (hashSet.contains(attribValue))
                        {
                            valVoilated = true;
                        }
                    }
                }
                if (valPresent && valVoilated)
                {
                    tobeRemoved = true;
                }
                else if (!valPresent)
                {
                    tobeRemoved = true;
                }
                if (tobeRemoved)
                {
                    // The removal goes through the iterator, so customList can shrink during the
                    // loop without a ConcurrentModificationException.
                    iterator.remove();
                    removedList.add(attribLdapName);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return removedList;
    }

	/**
	 * Returns the MODIFY_ID of every attribute mapped to the fields of the given template category.
	 * @param templateCategoryId
	 */
	public static ArrayList getActionIdFromTemplateCategoryId(Long templateCategoryId){
		// One entry per matching row, so MODIFY_ID values can repeat and may include null.
		ArrayList actionIds = new ArrayList();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("FcTemplateCategoryToFields"));
     		sq.addSelectColumn(Column.getColumn("FcTemplateCategoryToFields", "*"));
     		sq.addSelectColumn(Column.getColumn("FcFieldToAttributes", "*"));
     		sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "*"));
     		sq.addJoin(new Join(Table.getTable("FcTemplateCategoryToFields"), Table.getTable("FcFieldToAttributes"), new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"},2));
     		sq.addJoin(new Join(Table.getTable("FcFieldToAttributes"), Table.getTable("ADSMAttributeDetails"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"},2));
     		Criteria crit = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
		    sq.setCriteria(crit);
			DataObject attribObj = CommonUtil.getPersistence().get(sq);
			Iterator it = attribObj.getRows("ADSMAttributeDetails");
          	while(it.hasNext()){
          		Row row = (Row) it.next();
          		actionIds.add(row.get("MODIFY_ID"));
          	}
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionIds;
	}
	
	/**
	 * Loaded once per id and kept in a static map for the life of the class. Later changes to
	 * FcTemplateCategory are not seen here. If no row is found, an empty Properties is cached and
	 * returned. After a DataAccessException nothing is cached, so the result is null and the next
	 * call tries again.
	 */
	public static Properties getTemplateCategoryDetails(Long templateCategoryID){
		if(templateCategoryIDVsDetails.get(templateCategoryID) == null){
			addTemplateCategoryDetails(templateCategoryID);
		}
		return templateCategoryIDVsDetails.get(templateCategoryID);
	}

	private static void addTemplateCategoryDetails(Long templateCategoryID) {
		Properties prop = new Properties();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			Criteria cri = new Criteria(Column.getColumn("FcTemplateCategory","TEMPLATE_CATEGORY_ID"), templateCategoryID, 0);
			// The whole table is read from the cached persistence, and the row for this id is then
			// picked out in memory with cri.
			DataObject dataObject = CommonUtil.getCachedPersistence().get("FcTemplateCategory",(Criteria)null);
			if(!dataObject.isEmpty()){
				 Row r=dataObject.getRow("FcTemplateCategory",cri);
				 // The stored name is used as a resource bundle key, so the cached value is the
				 // text resolved in the bundle's locale when first loaded.
				 prop.put("TEMPLATE_CATEGORY_NAME", rb.getString((String)r.get("TEMPLATE_CATEGORY_NAME")));
				 prop.put("LISTENER_CLASS_NAME", (String)r.get("LISTENER_CLASS_NAME"));
				 prop.put("BULK_LISTENER_CLASS_NAME", (String)r.get("BULK_LISTENER_CLASS_NAME"));
				 prop.put("MGMT_HANDLER_CLASS_NAME", (String)r.get("MGMT_HANDLER_CLASS_NAME"));
				 prop.put("IS_MODIFICATION", (Boolean)r.get("IS_MODIFICATION"));
				 prop.put("IS_RULE_AVAILABLE", (Boolean)r.get("IS_RULE_AVAILABLE"));
				 prop.put("IS_RULE_LOADING_FIRST", (Boolean)r.get("IS_RULE_LOADING_FIRST"));
				 prop.put("IS_COPY_AVAILABLE", (Boolean)r.get("IS_COPY_AVAILABLE"));
				 prop.put("IS_TEMPLATE_AVAILABLE", (Boolean)r.get("IS_TEMPLATE_AVAILABLE"));
				 prop.put("IS_DOMAIN_SPECIFIC", (Boolean)r.get("IS_DOMAIN_SPECIFIC"));
				 prop.put("IS_BULK_MODIFICATION", (Boolean)r.get("IS_BULK_MODIFICATION"));
			}
			templateCategoryIDVsDetails.put(templateCategoryID,prop);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cached the same way as the category details: an empty Properties when no row exists, and
	 * null (retried on the next call) after a DataAccessException.
	 */
	public static Properties getTemplateActionDetails(Long templateCategoryID){
		if(templateCategoryIDVsActionDetails.get(templateCategoryID) == null){
			addTemplateActionDetails(templateCategoryID);
		}
		return templateCategoryIDVsActionDetails.get(templateCategoryID);
	}

	private static void addTemplateActionDetails(Long templateCategoryID) {
		Properties prop = new Properties();
		try {
			Criteria cri = new Criteria(Column.getColumn("FcTemplateCRUDActionDetails","TEMPLATE_CATEGORY_ID"), templateCategoryID, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("FcTemplateCRUDActionDetails",cri);
			if(!dataObject.isEmpty()){
				 // Only the first row is used if a category has several CRUD action rows.
				 Row r=dataObject.getFirstRow("FcTemplateCRUDActionDetails");
				 prop.put("CREATE_TEMPLATE_ACTION_ID", (Long)r.get("CREATE_TEMPLATE_ACTION_ID"));
				 prop.put("MODIFY_TEMPLATE_ACTION_ID", (Long)r.get("MODIFY_TEMPLATE_ACTION_ID"));
				 prop.put("DELETE_TEMPLATE_ACTION_ID", (Long)r.get("DELETE_TEMPLATE_ACTION_ID"));
				 prop.put("EXECUTION_PAGE_ACTION_ID", (Long)r.get("EXECUTION_PAGE_ACTION_ID"));
				 prop.put("BULK_MGMT_ACTION_ID", (Long)r.get("BULK_MGMT_ACTION_ID"));
				 prop.put("VIEW_TEMPLATE_ACTION_ID", (Long)r.get("VIEW_TEMPLATE_ACTION_ID"));
			}
			templateCategoryIDVsActionDetails.put(templateCategoryID,prop);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The name is cached once per id. Callers that rename or delete a group category must call
	 * updateGroupCategoryName or removeGroupCategoryName, or this keeps returning the old name. If
	 * the lookup throws, nothing is cached and null is returned.
	 */
	public static String getGroupCategoryName(Long groupCategoryID){
		try {
			if (!templateGroupCategoryIDVsName.containsKey(groupCategoryID)) {
				Criteria cri = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_ID"), groupCategoryID, 0);
				DataObject dataObject = CommonUtil.getCachedPersistence().get("FcTemplateGroupCategory", cri);
				Row r = dataObject.getRow("FcTemplateGroupCategory");
				String groupCategoryName = (String)r.get("TEMPLATE_GROUP_CATEGORY_NAME");
				templateGroupCategoryIDVsName.put(groupCategoryID, groupCategoryName);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return templateGroupCategoryIDVsName.get(groupCategoryID);
	}
	
	public static void removeGroupCategoryName(Long groupCategoryID){
		templateGroupCategoryIDVsName.remove(groupCategoryID);
	}
	
	public static void updateGroupCategoryName(Long groupCategoryID , String groupCategoryName){
		templateGroupCategoryIDVsName.put(groupCategoryID, groupCategoryName);
	}

}
