/*
 * Loads the fields of one template category together with their attribute rows and extended
 * attribute details, caches them, and uses that cache to fill the attribute lists of layout fields
 * sent from the client. It also copies field values into those attributes and builds property maps
 * keyed by LDAP attribute name, either from the form data or from values read back from AD.
 * templateCategoryId must be set before initDataObjForFieldsToAttributes runs, and that init must
 * run before getAttributeDetails or updateFieldsAttributes, which read fieldsToAttribDataObj and
 * the two hashtables it fills. A later init rebuilds the data object and both tables as a whole.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class FcADMgmtHandler extends FcMgmtHandler{
	
//	Stores restricted field UUIds list of subtabs
	public JSONObject subTabRestrictedFieldsObj = new JSONObject();
	/*
	 * Hashtable which has all  the attribute Rows of a field.
	 */
	Hashtable<Long,ArrayList<Row>> fieldIdToAttribRows = null;
	/**
	 * Maps an ATTRIB_ID (Integer) to a non-empty ATTRIB_LDAP_NAME from
	 * ADSMExtendedAttributeDetails; updateFieldsAttributes uses it to override the LDAP name from
	 * the attribute row.
	 */
	Hashtable attribIdToExtendedAttributes = null;
	
	/**
	 * One query joins the category's fields to their attributes and extended details; everything
	 * else in the class reads its result instead of the database.
	 */
	@Override
	public void initDataObjForFieldsToAttributes() {
		try
		{
            Criteria criteria = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateCategoryToFields"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("FcTemplateCategoryToFields", "FcFieldToAttributes",new String[]{"FIELD_ID"},new String[]{"FIELD_ID"}, 1));
            query.addJoin(new Join("FcFieldToAttributes", FcMgmtHandler.ATTRIB_TABLE,new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"}, 1));
            query.addJoin(new Join(FcMgmtHandler.ATTRIB_TABLE, "ADSMExtendedAttributeDetails",new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"}, 1));
            query.addSortColumn(new SortColumn(Column.getColumn("FcFieldToAttributes", "ATTRIB_ID"), true));
            query.setCriteria(criteria);
            fieldsToAttribDataObj = CommonUtil.getPersistence().get(query);
            
            // fills in the hashtable which maps the fieldId to all its associated attributes.
			fieldIdToAttribRows = new Hashtable<Long, ArrayList<Row>>();
			Iterator itr = fieldsToAttribDataObj.getRows("FcFieldToAttributes");
            while (itr.hasNext()) 
            {
            	Row r = (Row) itr.next();
            	Long fieldId = (Long) r.get("FIELD_ID");
            	Integer i = (Integer) r.get("ATTRIB_ID");
				// The attribute row is looked up inside the fetched data object, so no extra query
				// runs per field.
				Row rr = fieldsToAttribDataObj.getRow(FcMgmtHandler.ATTRIB_TABLE, new Criteria(Column.getColumn(FcMgmtHandler.ATTRIB_TABLE, "ATTRIB_ID"), i, 0));
				// Groups attribute rows per field: a field linked to attributes 3 and 7 ends up
				// with a list holding both rows.
				ArrayList<Row> rowList = fieldIdToAttribRows.get(fieldId);
				if(rowList == null)
				{
					rowList = new ArrayList<>();
					fieldIdToAttribRows.put(fieldId, rowList);
				}
				rowList.add(rr);	
            }
            
            attribIdToExtendedAttributes = new Hashtable<>();
            itr = fieldsToAttribDataObj.getRows("ADSMExtendedAttributeDetails");
            while (itr.hasNext()) 
            {
            	Row extendedAttributesRow = (Row)itr.next();
				String ldapName  = (String) extendedAttributesRow.get("ATTRIB_LDAP_NAME");
				Integer attribId = (Integer) extendedAttributesRow.get("ATTRIB_ID");
        		// Null or empty LDAP names are not stored, so for those attributes
        		// updateFieldsAttributes keeps the name from the attribute row.
        		if(ldapName != null && !ldapName.equals(""))
        		{
					attribIdToExtendedAttributes.put(attribId, ldapName);
        		}
            }
            
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/*
	 * Method to get the Attributes details from attribute table.
	 */
	@Override
	public FcAttributes getAttributeDetails(String columnName, String value)
	{
		FcAttributes fcAttributes = null;
		try
		{
			if(CommonUtil.isUserPhoto(value))
				value = "userPhoto";
			String tableName = FcMgmtHandler.ATTRIB_TABLE;
			if(columnName.equalsIgnoreCase("ATTRIB_LDAP_NAME") && value.equalsIgnoreCase("userAccountControl"))
			{
				tableName = "ADSMExtendedAttributeDetails";
			}
			Row row = fieldsToAttribDataObj.getRow(FcMgmtHandler.ATTRIB_TABLE, new Criteria(Column.getColumn(tableName, columnName), value, 0));
			if(row != null)
			{
				fcAttributes = new FcAttributes();
				fcAttributes.init(row);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return fcAttributes;
	}
	
	@Override
	public void updateFieldsAttributes(FcFormDataContainer fromClientData) 
	{
		// The plain form reads live table names, with no archive suffix.
		updateFieldsAttributes(fromClientData, false, null);
	}
	
	@Override
	public void updateFieldsAttributes(FcFormDataContainer fromClientData, boolean fetchArchiveData, Long archiveTime) 
	{
		Enumeration<FcLayoutField> e = fromClientData.elements();
		while (e.hasMoreElements()) 
		{
			FcLayoutField field = e.nextElement();
			updateFieldsAttributes(field, fetchArchiveData, archiveTime);
		}
	}
	
	@Override
	public void updateFieldsAttributes(FcLayoutField field) 
	{
		updateFieldsAttributes(field, false, null);
	}
	
	/**
	 * On a cache miss the whole cache is reloaded once, which covers fields linked after the last
	 * init; if the field is still unknown, its attribute list is left as it was.
	 */
	@Override
	public void updateFieldsAttributes(FcLayoutField field, boolean fetchArchiveData, Long archiveTime) 
	{
		try 
		{
			Long fieldId = field.getFieldId();
			// component 16 is the additional custom attribute
			if(field.getComponentId().intValue() == 16)
			{
				FcAdditionalCustomAttribute additionalCustomAttr = (FcAdditionalCustomAttribute) field.getIComponent();
				fieldId = additionalCustomAttr.getExactFieldId();
			}
			ArrayList<FcAttributes> fcAttributesList = new ArrayList<>();
			ArrayList<Row> rowList = fieldIdToAttribRows.get(fieldId);
			if(rowList == null)
			{
				initDataObjForFieldsToAttributes();
				rowList = fieldIdToAttribRows.get(fieldId);
			}
			if(rowList != null)
			{
				for(Row rr : rowList)
				{
					FcAttributes fcAttributes = new FcAttributes();
					fcAttributes.init(rr);
					
					// Keys here are the same Integer ATTRIB_ID values stored during init, so the
					// lookup hits when the extended row had a non-empty name.
					String ldapName = (String) attribIdToExtendedAttributes.get(rr.get("ATTRIB_ID"));
					if(ldapName != null && !ldapName.equals(""))
					{
						fcAttributes.setAttribLdapName(ldapName);
					}
	
					if(fetchArchiveData)
					{
//						If the archive is being fetched, then the table names end with _${archiveTime}.
						String tableName = fcAttributes.getBulkLayoutTableName();
						if(tableName != null && !tableName.equals("")) {
							fcAttributes.setBulkLayoutTableName(tableName+"_"+archiveTime);
						}
					}
					
					fcAttributesList.add(fcAttributes);
				}
				field.setFcAttributeList(fcAttributesList);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives the same result as updateFieldsAttributes but filters the cached data object for every
	 * field and attribute instead of using the hashtables. A null LDAP name in an extended row is
	 * set as an empty string.
	 */
	public void updateFieldsAttributes1(FcFormDataContainer fromClientData) 
	{
		try 
		{
			Enumeration<FcLayoutField> e = fromClientData.elements();
			while (e.hasMoreElements()) 
			{
				FcLayoutField field = e.nextElement();
				Long fieldId = field.getFieldId();
				// component 16 is the additional custom attribute
				if(field.getComponentId().intValue() == 16)
				{
					FcAdditionalCustomAttribute additionalCustomAttr = (FcAdditionalCustomAttribute) field.getIComponent();
					fieldId = additionalCustomAttr.getExactFieldId();
				}
				ArrayList<FcAttributes> fcAttributesList = new ArrayList<>();
				Iterator itr = fieldsToAttribDataObj.getRows("FcFieldToAttributes",new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldId, 0));
				while (itr.hasNext()) 
				{
					FcAttributes fcAttributes = new FcAttributes();
					Row r = (Row) itr.next();
					Integer i = (Integer) r.get("ATTRIB_ID");
					Row rr = fieldsToAttribDataObj.getRow(FcMgmtHandler.ATTRIB_TABLE, new Criteria(Column.getColumn(FcMgmtHandler.ATTRIB_TABLE, "ATTRIB_ID"), i, 0));
					fcAttributes.init(rr);
					Row extendedAttributesRow = fieldsToAttribDataObj.getRow("ADSMExtendedAttributeDetails",new Criteria(Column.getColumn(FcMgmtHandler.ATTRIB_TABLE, "ATTRIB_ID"), i, 0));
					if(extendedAttributesRow != null)
					{
						String ldapName = (extendedAttributesRow.get("ATTRIB_LDAP_NAME") == null ? "" : (String) extendedAttributesRow.get("ATTRIB_LDAP_NAME"));
						fcAttributes.setAttribLdapName(ldapName);
					}
					fcAttributesList.add(fcAttributes);
				}
				field.setFcAttributeList(fcAttributesList);
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData) {
		updateFieldValuesToAttributes(fromClientData, null);
	}
	
	/**
	 * Whether the category is a modification category is worked out once per call and passed to
	 * every field. With ConfigProps given, a field whose attributes all have null values is
	 * removed from the container; an empty attribute list leaves the flag true, so such a field is
	 * removed as well.
	 */
	@Override
	public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData, Properties ConfigProps) {
		try 
		{
			Enumeration<FcLayoutField> e = fromClientData.elements();
			boolean isModification = false;
			isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
			while (e.hasMoreElements()) 
			{
				FcLayoutField field = e.nextElement();
				field.setAttributesToSentToAD(isModification, ConfigProps);
				if(ConfigProps != null) {
					boolean isAllAttributesEmpty = true;
					for(FcAttributes fcAttribute : field.getFcAttributeList())
					{
						isAllAttributesEmpty = isAllAttributesEmpty && fcAttribute.getAttribValue() == null;
					}
					if(isAllAttributesEmpty) {
						fromClientData.remove(field);
					}
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Each attribute contributes its LDAP name as the key; only Integer, Long, String and Boolean
	 * values are kept as text, and any other or null value is stored as an empty string. When two
	 * attributes share an LDAP name, the later one wins.
	 */
	@Override
	public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) 
	{
		Properties ldapVsValue = new Properties();
		try
		{
			Enumeration<FcLayoutField> e = fromClientData.elements();
			while (e.hasMoreElements()) 
			{
				FcLayoutField field = e.nextElement();
				ArrayList<FcAttributes> fcAttributesListt = field.getFcAttributeList();
				if(fcAttributesListt != null && fcAttributesListt.size() != 0)
				{
					for(FcAttributes fcAttribute : fcAttributesListt)
					{
						Object obj = fcAttribute.getAttribValue();
						String attribValue = "";
						if(obj != null && (obj instanceof Integer || obj instanceof Long || obj instanceof String || obj instanceof Boolean))
						{
							attribValue = fcAttribute.getAttribValue().toString();
						}
						ldapVsValue.setProperty(fcAttribute.getAttribLdapName(), attribValue);
					}
				}
			}
			// Runs after every field has been added, on the finished map.
			FcLayoutUtil.fillMappedIAMAttributes(ldapVsValue);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return ldapVsValue;
	}
	
	
	/**
	 * Copies AD values into the ldapVsValue passed in and returns that same object. Scalar values
	 * are stored as text; any other value is treated as an ArrayList and only its first element is
	 * kept, so description holding first and second becomes description=first. A list whose first
	 * element is Properties is skipped, as is the memberOfScope key.
	 */
	@Override
	public Properties getLdapVsValuesFromAD(Properties singleValue, Properties ldapVsValue) 
	{
		try
		{
			if(singleValue != null)
			{
				Set keys = singleValue.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext()) 
				{
					String key = (String)it.next();
					if(key.equalsIgnoreCase("memberOfScope"))
					{
						continue;
					}
					Object obj = singleValue.get(key);
					if(obj instanceof Integer || obj instanceof Long || obj instanceof String || obj instanceof Boolean)
					{
						// Integer, Long and Boolean values are stored in their string form.
						String valueList = obj.toString();
						if(valueList != null)
						{
							ldapVsValue.setProperty(key, valueList);
						}
					}
					else
					{
						ArrayList valueList1 = (ArrayList) singleValue.get(key);
						if(valueList1 != null)
						{
							Object obj1 = valueList1.get(0);
							if(obj1 instanceof Properties)
							{
								continue;
							}
							ldapVsValue.setProperty(key, (String)valueList1.get(0));
						}
					}
				}
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		return ldapVsValue;
	}
	
	/**
	 * The cached attribute data keeps the category used at the last
	 * initDataObjForFieldsToAttributes call until that method runs again.
	 */
	public void setTemplateCategoryId(Long bumTemplateCategoryId) 
	{
		templateCategoryId = bumTemplateCategoryId;
	}

}
