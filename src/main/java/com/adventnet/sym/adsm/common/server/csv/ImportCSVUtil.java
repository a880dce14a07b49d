/*
 * Builds and checks the attribute metadata used when importing a CSV of objects, and loads the
 * custom attribute values already stored for imported users. getAttributeList reads attribute rows
 * for an object class into a list of Hashtables. doCustomAttributeValidation then looks up each
 * CSV header in that list through getAttributeDetailsFromMap and decides whether it counts as
 * custom. The two getCustomAttributes overloads group stored name/value rows into one Properties
 * per USER_INDEX, either for a list of indexes or for one creation id. Every database failure is
 * printed and swallowed, so callers get an empty or partial result instead of an exception.
 */
package com.adventnet.sym.adsm.common.server.csv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class ImportCSVUtil
{
	/**
	 * Modes for handling custom attributes, compared against the customAttributeHandling and
	 * multiValueAttributeHandling arguments below.
	 */
	public static final Integer	ALLOW	= 1;
	public static final Integer	IGNORE	= 0;
	public static final Integer	ERROR	= -1;

	private static String ATTRIB_TABLE = "ADSMAttributeDetails";
	
	public static ArrayList getAttributeList(ObjectClass objClass,Integer customAttributeHandling)
	{
		ArrayList<Hashtable> attributeList = new ArrayList<>();
		try
		{				
			Integer startRange = objClass.getStartRange();
			Integer endRange = objClass.getEndRange();
			// When custom attributes are not allowed, the top 500 IDs of the class range are cut
			// off, so with a range of 1000 to 2000 only IDs up to 1500 are read.
			if(customAttributeHandling != ALLOW)//equals IGNORE or ERROR
			{
				endRange = endRange -500;
			}
			Criteria criteria = new Criteria(Column.getColumn(ATTRIB_TABLE,"ATTRIB_ID"),endRange,6);
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), startRange, 4));
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"), null, 1));
			DataObject dataObject = CommonUtil.getCachedPersistence().get(ATTRIB_TABLE, criteria);
			Iterator iterator = dataObject.getRows(ATTRIB_TABLE);
			while(iterator.hasNext())
			{
				Hashtable attributesdetailsTable = new Hashtable();
				Row row = (Row)iterator.next();
				// Only the columns named in UserMgmtUtil.attributeProp are copied, and null values
				// are skipped, so a Hashtable may lack keys that callers read.
				for(String attributeName:UserMgmtUtil.attributeProp)
				{
					Object attributeValue = row.get(attributeName);
					if(attributeValue != null)
					{
						attributesdetailsTable.put(attributeName,attributeValue);
					}
				}
				attributeList.add(attributesdetailsTable);
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
		return attributeList;		
	}

	/**
	 * Returns true on the first element whose string form is empty; an empty vector returns false,
	 * and a null element would throw from toString.
	 */
	public static boolean hasEmptyValue(Vector vector) {
		Iterator iterate = vector.iterator();
		while(iterate.hasNext()) {
			Object element = iterate.next();
			if (element.toString().isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean doCustomAttributeValidation(ObjectClass objClass,ArrayList<Hashtable> attributeList,Vector headervector, Integer customAttributeHandling, ArrayList<String> objCustomAttribList){
		// Passes ALLOW for multi-valued attributes, so only the ID range decides whether a known
		// header is custom.
		return doCustomAttributeValidation(objClass, attributeList, headervector, customAttributeHandling, objCustomAttribList, ALLOW);
	}
	/**
	 * Returns false at the first custom header when handling is ERROR, after adding that header to
	 * objCustomAttribList; otherwise custom headers are collected (unless IGNORE) and true is
	 * returned.
	 */
	public static boolean doCustomAttributeValidation(ObjectClass objClass,ArrayList<Hashtable> attributeList,Vector headervector, Integer customAttributeHandling, ArrayList<String> objCustomAttribList, Integer multiValueAttributeHandling){
		for(int i=0;i<headervector.size();i++)
		{
			String ldap = (String)headervector.get(i);
			// A header absent from attributeList stays custom.
			boolean customAttribute = true;
			Integer attribRange = objClass.getStartRange() + 500;
			System.out.println("verifying attribute::"+ldap);
			Hashtable attributeDetails = getAttributeDetailsFromMap(attributeList, "ATTRIB_LDAP_NAME", ldap);
			if(!attributeDetails.isEmpty()){
				Integer attribId = (Integer)attributeDetails.get("ATTRIB_ID");
				Integer relationalType = (Integer)attributeDetails.get("RELATIONAL_TYPE");
				if((relationalType == 1) && (multiValueAttributeHandling != ALLOW)){
					customAttribute = false;
				}
				// With a start range of 1000, IDs below 1500 are built-in and anything from 1500
				// up counts as custom.
				if(attribId < attribRange){
					customAttribute = false;
				}
			}
			System.out.println("is custom attrib:"+customAttribute);
			if(customAttribute)
			{
				if(customAttributeHandling != IGNORE){
					objCustomAttribList.add(ldap);
				}
				if(customAttributeHandling == ERROR){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Matches the column value case-insensitively and returns the first matching entry; callers
	 * detect no match by the returned empty Hashtable, never null.
	 */
	public static Hashtable getAttributeDetailsFromMap(ArrayList<Hashtable> attributeDeailsList, String columnName, Object value){
		String valueString = value.toString();
		Iterator attributesIterate = attributeDeailsList.iterator();
		while(attributesIterate.hasNext()){
			Hashtable attributesTable = (Hashtable)attributesIterate.next();
			if(valueString.equalsIgnoreCase((String)attributesTable.get(columnName))){
				return attributesTable;
			}
		}
		return new Hashtable();
	}
	
	public static Hashtable<Long,Properties> getCustomAttributes(ArrayList<Long> userIndex)
	{
		Hashtable<Long,Properties> customAttributes = new Hashtable<>();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			// Indexes are queried in chunks of 1000 and the results appended into one DataObject,
			// so 2500 indexes give three queries of 1000, 1000 and 500.
			int chunk = 1000;
			Long userIndexArray[] = (userIndex.toArray(new Long[userIndex.size()]));
			Long chunkArray[] = null;
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUCustomAttributes"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			for (int i = 0; i < userIndexArray.length; i += chunk) 
			{
				chunkArray = Arrays.copyOfRange(userIndexArray, i, Math.min(userIndexArray.length, i + chunk));
				query.setCriteria(new Criteria(Column.getColumn("ADSMAUCustomAttributes","USER_INDEX"),chunkArray,8));
				DataObject dObj = CommonUtil.getPersistence().get(query);	
				dataObject.append(dObj);
			}
			// Grouping runs only after every chunk has loaded, so an exception during querying
			// leaves the returned table empty.
			Iterator iterator = dataObject.getRows("ADSMAUCustomAttributes");
			while(iterator.hasNext())
			{	
				Row row = (Row)iterator.next();
				Long index = (Long)row.get("USER_INDEX");
				Properties properties = customAttributes.get(index);
				if(properties == null)
				{
					properties = new Properties();
					customAttributes.put(index, properties);
				}
				// A later row with the same attribute name for a user overwrites the earlier
				// value; a null name or value throws from Properties and ends grouping early.
				properties.setProperty((String)row.get("CUSTOM_ATTRIB_NAME"), (String)row.get("CUSTOM_ATTRIB_VALUE"));
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return customAttributes;
	}

	public static Hashtable<Long,Properties> getCustomAttributes(Long userCreationId)
	{
		Hashtable<Long,Properties> customAttributes = new Hashtable<>();
		try
		{	
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUCustomAttributes"));
			query.addSelectColumn(Column.getColumn(null, "*"));	
			// One query fetches all rows for the creation id, grouped by USER_INDEX the same way
			// as the list overload.
			query.setCriteria(new Criteria(Column.getColumn("ADSMAUCustomAttributes","USER_CREATION_ID"),userCreationId,0));
			DataObject dobj = CommonUtil.getPersistence().get(query);	
			Iterator iterator = dobj.getRows("ADSMAUCustomAttributes");
			while(iterator.hasNext())
			{	
				Row row = (Row)iterator.next();
				Long index = (Long)row.get("USER_INDEX");
				Properties properties = customAttributes.get(index);
				if(properties == null)
				{
					properties = new Properties();
					customAttributes.put(index, properties);
				}
				properties.setProperty((String)row.get("CUSTOM_ATTRIB_NAME"), (String)row.get("CUSTOM_ATTRIB_VALUE"));
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return customAttributes;
	}
}
