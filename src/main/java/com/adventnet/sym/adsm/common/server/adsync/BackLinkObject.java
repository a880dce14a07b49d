package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves one DN to the linked object's GUID and type ID. The fields stay null when the lookup
 * finds nothing, is skipped or fails.
 */
class BackLinkObject {

	private static final Logger LOGGER = Logger.getLogger(BackLinkObject.class.getName());
	
	String backLinkObjectGUID = null;
	Long backLinkObjectID = null;
	Integer backLinkObjectTypeID = null;
		
	/**
	 * Failures are logged and swallowed, so callers must check the fields for null rather than
	 * expect an exception.
	 */
	public void setGUIDAndTypeFromDn(String domainName, String dn) {
		long startTime =System.currentTimeMillis();
		LOGGER.fine("Entered into GetGUIDFromDN with dn:" + dn);
		try {
			Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
			ArrayList<String> attributesList = new ArrayList<String>();
			attributesList.add("objectGUID");
			attributesList.add("objectClass");
			// sAMAccountType is read only to skip the account type tested below.
			attributesList.add("sAMAccountType");
			// Only the first returned entry is used; with no entries the fields stay null.
			ArrayList<Properties> propList = ADSNativeHandler.getObjectsWithOutListener(domainProperties, dn, attributesList, "(objectClass=*)");
			 
			if (propList.size() > 0) {
				Properties resultProp = propList.get(0);
				if (resultProp.containsKey("sAMAccountType"))
				{
					// Attribute values come back as ArrayList<String>. Any other type throws
					// ClassCastException, which the catch below logs.
					ArrayList<String> sAMAccountTypeList = (ArrayList<String>) resultProp
							.get("sAMAccountType");
					if (sAMAccountTypeList.size() > 0) {
						String sAMAccountType = sAMAccountTypeList.get(0);
						// A match here returns before any field is set, so GUID and type ID both
						// stay null for this DN.
						if (sAMAccountType.equalsIgnoreCase("805306370"))// Objects of this sAMAccountType are not used as back link objects
							return;
					}
				}
				// The GUID is set before the type lookup, so if a later step throws, the GUID can
				// be set while the type ID stays null.
				backLinkObjectGUID = RangedAttributeSyncUtil.getSyncProperty(resultProp, "objectGUID");
				String resultObjectType = "other";
				// The cached list is only the argument of retainAll below, so the shared cache is
				// not changed.
				ArrayList<String> adsObjects =getAllObjects();
				if(resultProp.containsKey("objectClass"))
				{
						ArrayList<String> objClassList = (ArrayList<String>) resultProp
								.get("objectClass");
						// Keeps only classes known in ADSADObjects. The last match is taken, since
						// objectClass usually lists the class chain from most general to most
						// specific. This mutates the list held in resultProp.
						objClassList.retainAll(adsObjects);
						if (!objClassList.isEmpty())
							resultObjectType = objClassList.get(objClassList.size() - 1);
					}
				// When no known class matched, "other" is looked up. The ID is null unless
				// ADSADObjects has an "other" row.
				backLinkObjectTypeID = (Integer) getObjId().get(resultObjectType); 
				LOGGER.fine("Received the GUID as:" + backLinkObjectGUID + " with object type as:" + resultObjectType);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
		LOGGER.fine("time taken in setGUIDAndTypeFromDn():" + (System.currentTimeMillis() - startTime));
	}
	
	/**
	 * Map of object class to ID, cached under ADS_OBJECTS_CACHE. An empty cached map counts as a
	 * miss and is reloaded from the table.
	 */
	public static Hashtable getObjId() throws DataAccessException
	{
		// Two callers that miss at the same time each load the table, and each put stores an equal
		// map.
		Hashtable objtypeVSid = (Hashtable)CacheHandler.get("ADS_OBJECTS_CACHE");
		if(objtypeVSid  == null ||  objtypeVSid.isEmpty())
		{
			objtypeVSid = new Hashtable();
			// A null criteria reads every row of ADSADObjects.
			DataObject obj = CommonUtil.getPersistence().get("ADSADObjects", (Criteria) null);
			for(Iterator iterator = obj.getRows("ADSADObjects"); iterator.hasNext();)
			{
				Row row = (Row)iterator.next();
				String objectClass = (String)row.get("OBJECT_CLASS");
				Integer objectId = (Integer)row.get("OBJECT_ID");
				// Hashtable rejects null keys and values, so a row with a null OBJECT_CLASS or
				// OBJECT_ID throws NullPointerException and nothing is cached.
				objtypeVSid.put(objectClass,objectId);
			}	  
			CacheHandler.put("ADS_OBJECTS_CACHE",objtypeVSid);
		}
		return objtypeVSid;
	}
	
	/**
	 * List of all known object classes, cached under ADS_OBJECTS_LIST with the same
	 * empty-means-reload rule. Callers share the cached list, so they must not modify it.
	 */
	public static ArrayList<String> getAllObjects() throws DataAccessException
	{
		// This list is cached apart from ADS_OBJECTS_CACHE, so the two can be reloaded at
		// different times.
		ArrayList<String> objtype = (ArrayList<String>)CacheHandler.get("ADS_OBJECTS_LIST");
		if(objtype  == null ||  objtype.isEmpty())
		{
			objtype = new ArrayList<String>();
			DataObject obj = CommonUtil.getPersistence().get("ADSADObjects", (Criteria) null);
			for(Iterator iterator = obj.getRows("ADSADObjects"); iterator.hasNext();)
			{
				Row row = (Row)iterator.next();
				String objectClass = (String)row.get("OBJECT_CLASS");
				// Classes are kept in table row order; duplicates and nulls are kept too.
				objtype.add(objectClass);
			}	  
			CacheHandler.put("ADS_OBJECTS_LIST",objtype);
		}
		return objtype;
	}
}
