/*
 * Reads attribute metadata from the RMPAttributeDetails table through the cached persistence and
 * converts between per-object-type attribute indexes and a global mask index, where each object
 * type owns a block of 2048 indexes. Lookups select the whole table and then pick the matching row
 * in memory with a Criteria. Failures are logged and come back as null or -1. Name lookups take a
 * DataObject built by the join method, so one joined result can be reused across many calls.
 */
package com.calvodex.rmp.db.dbhelper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.onpremise.ad.ADAttributes;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RmpAttributeUtil {
	
	static String rmpAttributes = "RMPAttributeDetails";
	static String adAttributes= "ADSIAMADAttributes";
	private static Logger out = Logger.getLogger("General");
	/**
	 * Only these columns are copied into the Properties results, each as its string form. A null
	 * value in any of them throws, ends in the catch and yields null.
	 */
	private static String[] tableColumns ={"ATTR_ID","HAS_SPECIALCASE_ON_BACKUP","HAS_SPECIALCASE_ON_RECOVERY","BACKUP_DATATYPE","ATTRIB_MASK_INDEX","TO_SYNC"} ;
		
	
	public static Properties getAttributeProperties(Integer attrId) {
		try {
			Properties attributeProperties = new Properties();
			Criteria criteria = new Criteria(Column.getColumn(rmpAttributes ,"ATTR_ID"), attrId,QueryConstants.EQUAL);
			Column col = Column.getColumn(rmpAttributes,"*");
			// The criteria is not added to the query, so the whole table is fetched and the
			// criteria is applied by getRows.
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(rmpAttributes));
			sQuery.addSelectColumn(col);
			DataObject dataObj = CommonUtil.getCachedPersistence().get(sQuery);
			// An empty table and a missing id both return null, but only the empty-table case is
			// logged.
			if (dataObj.isEmpty()) {
				out.log(Level.INFO, "the selectedAttribute:"+attrId+" is not present in the table");
				return null;
			} else {
				Iterator iterator = dataObj.getRows(rmpAttributes, criteria);
				if (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					for (String column : tableColumns) {
						attributeProperties.setProperty(column, row.get(column).toString());
					}
					return attributeProperties;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, " ",e);
		}
		return null;
	}
	
	public static Properties getAttributeByMask(Integer mask) {
		try {
			Properties attributeProperties = new Properties();
			Criteria criteria = new Criteria(Column.getColumn(rmpAttributes ,"ATTRIB_MASK_INDEX"), mask,QueryConstants.EQUAL);
			Column col = Column.getColumn(rmpAttributes,"*");
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(rmpAttributes));
			sQuery.addSelectColumn(col);
			DataObject dataObj = CommonUtil.getCachedPersistence().get(sQuery);
			if (dataObj.isEmpty()) {
				out.log(Level.INFO, "the selectedAttribute mask:"+mask+" is not present in the table");
				return null;
			} else {
				// Filters by mask index, so with several rows sharing a mask only the first one is
				// used.
				Iterator iterator = dataObj.getRows(rmpAttributes, criteria);
				if (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					for (String column : tableColumns) {
						attributeProperties.setProperty(column, row.get(column).toString());
					}
					return attributeProperties;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, " ",e);
		}
		return null;
	}
	
	public static Integer getAttributeIdFromMask(Integer mask){
		try{
		Criteria criteria = new Criteria(Column.getColumn(rmpAttributes ,"ATTRIB_MASK_INDEX"), mask,QueryConstants.EQUAL);
		Column col = Column.getColumn(rmpAttributes,"*");
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable(rmpAttributes));
		sQuery.addSelectColumn(col);
		DataObject dataObj = CommonUtil.getCachedPersistence().get(sQuery);
		if (dataObj.isEmpty()) {
			out.log(Level.INFO, "the selectedAttribute mask:"+mask+" is not present in the table");
			return -1;
		} 
		// When no row matches, getRow gives no row and the following get throws, so the catch
		// returns -1 just as an empty table does.
		Row row = dataObj.getRow(rmpAttributes,criteria);
		return Integer.parseInt(row.get("ATTR_ID").toString());
		} catch (Exception e) {
			out.log(Level.SEVERE, mask.toString(),e);e.printStackTrace();
		}
		return -1;
	}
	 public static String getAttributeNameFromMask(Integer mask){
		 try{
		 ADAttributes adUtil = new ADAttributes();
		 JSONObject adProp = null;
		// A mask that is not found becomes the id -1 and is still passed to getAttributeDetails.
		adProp = adUtil.getAttributeDetails(Long.valueOf(getAttributeIdFromMask(mask)));
		return adProp.get("ATTRIB_NAME").toString();
		}catch(Exception e){
			out.log(Level.SEVERE, mask.toString(),e);e.printStackTrace();
		}
		return null;
	}
	
	// Each object type owns a block of 2048 attribute mask indexes
	public static int getAttributeMaskFromObjectType(int objectId,int attrMask) {
		// Example: object 3 with attribute index 5 gives 2*2048+5 = 4101. Object 1 maps indexes
		// unchanged.
		return ((objectId -1) * 2048) + attrMask;
	}
	
	public static long getAttributeUniqueIdFromAttributeId(String objType, String attrId) {
		try {
			// objType is a single-bit flag; its bit position plus one is the object id
			int objectId = (int)(Math.log(Double.parseDouble(objType))/Math.log(2)+1);
			int attrMask = getAttributeMaskFromObjectType(objectId, Integer.parseInt(attrId));
			// A mask with no row returns -1 here, not the fallback below.
			return Long.valueOf(getAttributeIdFromMask(attrMask));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, such as unparsable input, and then returns the raw
		// attribute id.
		return Long.parseLong(attrId);
	}
	
	public static long getAttributeUniqueIdFromAttributeName( DataObject attrDO,long objType, String attrName) {
		
		try{							
					long attrId = -1;
					Criteria criteria = new Criteria(Column.getColumn(adAttributes ,"OBJECT_TYPE"), Long.valueOf(objType),QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn(adAttributes ,"ATTRIB_NAME"), attrName,QueryConstants.EQUAL));
					// Reads rows of the RMPAttributeDetails table while filtering on
					// ADSIAMADAttributes columns, so attrDO must hold the joined rows built by
					// getAttributeUniqueIdFromAttributeNameDO.
					Row row = attrDO.getRow(rmpAttributes ,criteria);
					if (row != null) {
						// Returns the global mask index, not ATTR_ID. Callers convert it with
						// getAttrIdFromAttrmask.
						attrId = Long.parseLong(row.get("ATTRIB_MASK_INDEX").toString());
					} else {
						out.log(Level.INFO, "the selectedAttribute: objectType:"+ objType+", attributeName: "+attrName+" is not present in the table");
					}
				return attrId;
		} catch (Exception e) {
			out.log(Level.SEVERE, " ",e);
		}
		return -1;
	}
	
	public static DataObject getAttributeUniqueIdFromAttributeNameDO(){
		
		DataObject doObj=null;
		
		try{	
			
				SelectQuery	sQuery = new SelectQueryImpl(Table.getTable(rmpAttributes));
				// An inner join keeps only attributes present in both tables, matching ATTR_ID to
				// ATTRIB_ID.
				Join join = new Join(rmpAttributes, adAttributes, new String[]{"ATTR_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN);	
				 Column col = Column.getColumn(rmpAttributes,"*");		    	    	 	
				 sQuery.addSelectColumn(col);		
					
					sQuery.addJoin(join);
					sQuery.addSelectColumn(Column.getColumn(adAttributes,"*"));
					// Stays null if the query throws, so callers must handle a null DataObject.
					doObj = CommonUtil.getCachedPersistence().get(sQuery);
						
				
		
		
	}
	catch(Exception excep){
		out.log(Level.SEVERE, " ",excep);
	}
		return doObj;
}
	
public static long getAttributeIdFromAttrName(DataObject attrDO,long objType,String attrName){

	long attrmask = getAttributeUniqueIdFromAttributeName(attrDO,objType,attrName);
	// Here objType is used directly as the object number, not as the single-bit flag that
	// getAttributeUniqueIdFromAttributeId decodes.
	return getAttrIdFromAttrmask(objType,attrmask);	
}

public static long getAttrIdFromAttrmask(long objType,long attrmask){
	// Reverses getAttributeMaskFromObjectType. Example: objType 3 and mask 4101 give 5. A
	// not-found mask of -1 with objType 3 gives -4097.
	return (attrmask -( (objType -1) * 2048 ));	
}
}
