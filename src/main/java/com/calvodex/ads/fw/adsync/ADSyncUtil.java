/*
 * Mirrors Active Directory objects into database tables and manages which object types, base DNs,
 * search strings and attributes are configured for that sync. When the class loads, it reads the
 * mapping tables into static maps: object type to table, table to column-to-LDAP-attribute map,
 * and table to unique columns. updateRow uses those maps to insert or update one row from a bag of
 * LDAP attribute values. The thread-starting synchronizeDomain overloads give each domain its own
 * background thread and record running domains in three synchronized lists, so a domain is not
 * synced twice at once and a full sync can wait for delta syncs to finish. The remaining methods
 * read and write the ADSADSyncObjects and ADSADSyncObjAttributes configuration rows, query deleted
 * directory objects through the native handler, and cache domain ids and the report-sync cluster
 * node for each naming context.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Implementing the constants interface lets NOT_DELETED and UNKNOWN be used unqualified in
 * getLdapValue and getUnknownObjectsBaseDN.
 */
public class ADSyncUtil implements ADSyncConstants
{
	/**
	 * One shared logger; every catch block below logs at INFO, so failures show up there rather
	 * than reaching callers.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Holds the names of domains that currently have a sync thread. synchronizeDomain adds a name
	 * before starting the thread, and the thread removes it as its last step. The list is wrapped
	 * as synchronized because the worker threads remove entries while other threads read it.
	 */
	private static final List CURRENT_DOMAINS_LIST = Collections.synchronizedList(new ArrayList ());
	/**
	 * The subset of running domains doing a full sync; waitForFullSyncCompletion polls it until it
	 * is empty.
	 */
	private static final List DOMAINS_LIST_FULL_SYNC = Collections.synchronizedList(new ArrayList ());
	/**
	 * The subset of running domains doing a delta sync; a full sync polls it through
	 * waitForDeltaSyncCompletion before it begins.
	 */
	private static final List DOMAINS_LIST_DELTA_SYNC = Collections.synchronizedList(new ArrayList ());
	/**
	 * Maps object type to table name. init fills it, and getTableNameForObjectType refills it from
	 * the database when a lookup misses.
	 */
	private static  HashMap<String,String> objectTypeTableMap = new HashMap<String,String>();
	/**
	 * Maps table name to a map of column name to LDAP attribute name. Only init fills it, and
	 * updateRow treats a missing entry as a table it does not handle.
	 */
	private static  HashMap<String,HashMap> tablecolumnMap = new HashMap<String,HashMap>();
	/**
	 * Maps table name to the columns flagged IS_UNIQUE; updateRow uses them to find an existing
	 * row.
	 */
	private static  HashMap<String,ArrayList<String>> tableUniqueColumns = new HashMap<String,ArrayList<String>>();
         /**
          * Caches domain name to DOMAIN_ID for getDomainId; only clearDomainIdCache empties it.
          */
         private static  HashMap<String,Long> domainIdMap = new HashMap<String,Long>();
        /**
         * Maps base DN to cluster node name; it stays null until the first getReportSyncNodeName
         * call.
         */
        private static Map<String,String> reportSyncDomainVsNode = null;

	static
	{
		// Runs once when the class loads, so the mapping maps are populated before any static
		// method reads them.
		init();
	}

	/**
	 * Initializes the static hash maps from table metadata
	 */
	private static void init()
	{
		try
		{
			// Both mapping tables are fetched in one call with null criteria, which loads every
			// row. Column rows can then be filtered in memory for each object type.
			List<String> tables = Arrays.asList(new String[]{"ADSADSyncTables","ADSADSyncTableColumns"});
			DataObject dO = CommonUtil.getPersistence().get(tables, (Criteria) null);

			// With no mapping rows all maps stay empty, and updateRow then returns without writing
			// anything.
			if(!dO.isEmpty())
			{
				Row row;
				String objectType;
				Iterator<Row> tableRowIterator = dO.getRows("ADSADSyncTables");

				while(tableRowIterator.hasNext())
				{
					row = tableRowIterator.next();
					// If two rows share an OBJECT_TYPE, the later one overwrites the earlier one.
					objectTypeTableMap.put((String) row.get("OBJECT_TYPE"), (String) row.get("TABLE_NAME"));
				}

				for(Iterator<String> iterator = objectTypeTableMap.keySet().iterator() ; iterator.hasNext() ; )
				{
					objectType = iterator.next();
					// The criterion is on the parent table's OBJECT_TYPE but is applied to the
					// already loaded data object, so each type's column rows are selected without
					// another database query.
					Criteria crit = new Criteria(Column.getColumn("ADSADSyncTables","OBJECT_TYPE"),objectType,0);
					Iterator<Row> columnRowIterator = dO.getRows("ADSADSyncTableColumns",crit);
					HashMap<String,String> columnMap = new HashMap<String,String>();
					ArrayList<String> uniqueColumns = new ArrayList<String>();
					Row columnRow;
					String columnName;

					while(columnRowIterator.hasNext())
					{
						columnRow = columnRowIterator.next();
						columnName = (String) columnRow.get("COLUMN_NAME");
						columnMap.put(columnName,(String) columnRow.get("LDAP_NAME"));
						// IS_UNIQUE is cast to Boolean and unboxed directly.
						if((Boolean) columnRow.get("IS_UNIQUE"))
						{
							uniqueColumns.add(columnName);
						}
					}

					// Both maps are keyed by table name rather than object type, so callers of
					// updateRow must pass the resolved table name.
					tablecolumnMap.put(objectTypeTableMap.get(objectType),columnMap);
					tableUniqueColumns.put(objectTypeTableMap.get(objectType),uniqueColumns);
				}
			}
		}
		catch(Exception e)
		{
			// The exception is only logged, so the class still loads with the maps in whatever
			// state they reached.
			logger.log(Level.INFO, "Exception in ADSyncUtil:init():"+e);
		}
	}

	/**
	 * Gets table name from static hash map if not available queries it
	 */
	public static String getTableNameForObjectType(String objectType)
	{
		try
		{
                    // Anything after the first underscore is dropped, for example "user_2" becomes
                    // "user", so variant types share the base type's table.
                    objectType = getDefaultObjectType(objectType);

			if(objectTypeTableMap.containsKey(objectType))
			{
				return objectTypeTableMap.get(objectType);
			}
			else
			{
				// On a cache miss, every ADSADSyncTables row is reloaded into the map (the column
				// maps are not reloaded), and the lookup is retried once. A type that is still
				// absent gives null.
				DataObject dO = CommonUtil.getPersistence().get("ADSADSyncTables",(Criteria) null);

				if(dO.isEmpty())
				{
					return null;
				}
				else
				{
					Row row;
					Iterator<Row> rowIterator = dO.getRows("ADSADSyncTables");

					while(rowIterator.hasNext())
					{
						row = rowIterator.next();
						objectTypeTableMap.put((String) row.get("OBJECT_TYPE"), (String) row.get("TABLE_NAME"));
					}

					return objectTypeTableMap.get(objectType);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in ADSyncUtil:getTableNameForObjectType():"+e);
		}

		// This is reached only when an exception was caught above.
		return null;
	}

	/**
	 * Adds or updates a row in the given table from the ldap values in ldapData, matched on the table's unique columns
	 * @param tableName
	 * @param ldapData
	 */
	public static void updateRow(String tableName, Properties ldapData)
	{
		try
		{
			// Both maps come from init. A table init never saw has no column map, and the method
			// returns without writing.
			HashMap<String,String> columnMap = tablecolumnMap.get(tableName);
			ArrayList<String> uniqueColumns = tableUniqueColumns.get(tableName);
			Criteria criteria = null;
			DataObject dO = null;
			Row row = null;
			Boolean isNewRow = true;
			Criteria crit;
			Object ldapValue;
			String ldapColumn;
                            Long domainId;

			if(columnMap == null)
			{
				return;
			}

			// Builds an AND of equality criteria over the unique columns whose LDAP attribute is
			// present in ldapData; unique columns without a value are skipped. For example, with
			// unique columns GUID and DOMAIN_NAME and data holding only the GUID attribute, the
			// match uses the GUID alone.
			for(String column : uniqueColumns)
			{
				ldapColumn = columnMap.get(column);
				
				if(ldapData.containsKey(ldapColumn))
				{
                                    // The value is the comma-joined string from getLdapValue, so a
                                    // multi-valued unique attribute is matched as one joined
                                    // string.
                                    ldapValue = getLdapValue(ldapData, ldapColumn);
                                    crit = null;
                                    
                                    // When the handler says to map by domain id, the "domainName"
                                    // attribute is matched against DOMAIN_ID, resolved through the
                                    // cached getDomainId, instead of against its mapped column.
                                    if(ldapColumn.equals("domainName") && com.calvodex.ads.fw.common.adsync.ADSyncHandler.useDomainIdForMapping())
                                    {
                                        domainId = getDomainId(String.valueOf(ldapValue));
                                        
                                        crit = new Criteria(Column.getColumn(tableName,"DOMAIN_ID"),domainId,0);
                                    }
                                    else
                                    {
                                        crit = new Criteria(Column.getColumn(tableName,column),ldapValue,0);
                                    }

                                    // The first criterion starts the chain; each later one is
                                    // ANDed onto it.
                                    criteria = (criteria == null) ? crit : criteria.and(crit);
				}
			}

			// If none of the unique values are present, criteria stays null, no lookup runs, and
			// the data is always inserted as a new row.
			if(criteria != null)
			{
				dO = CommonUtil.getPersistence().get(tableName, criteria);

				// Only the first matching row is updated; any further matches are left unchanged.
				if(!dO.isEmpty())
				{
					row = dO.getFirstRow(tableName);
					isNewRow = false;
				}
			}

			// A found row must be updated through the data object it came from, so that object is
			// reused. If the lookup ran and found nothing, its empty data object is reused for the
			// insert; a new writable object is made only when no lookup ran.
			dO = (dO == null) ? new WritableDataObject() : dO;
			row = (isNewRow) ? new Row(tableName) : row;

			for(String columnName : columnMap.keySet())
			{
				ldapColumn = columnMap.get(columnName);

				if(ldapData.containsKey(ldapColumn))
				{
					ldapValue = getLdapValue(ldapData, ldapColumn);

                                        // The same domain-id substitution as in the match step is
                                        // applied when writing, so DOMAIN_ID is set in place of
                                        // the mapped column.
                                        if(ldapColumn.equals("domainName") && com.calvodex.ads.fw.common.adsync.ADSyncHandler.useDomainIdForMapping())
                                        {
                                            domainId = getDomainId(String.valueOf(ldapValue));
                                            
                                            row.set("DOMAIN_ID",domainId);
                                        }
                                        else
                                        {
                                            // The joined string is converted to the column's
                                            // declared type through MetaDataUtil.convert. A list
                                            // such as ["a","b"] reaches this point as "a,b".
                                            row.set(columnName,MetaDataUtil.convert(((String) ldapValue),row.getColumnType(columnName)));
                                        }
				}
            }

			// addRow marks the row for insert and updateRow marks it for update; the single
			// persistence update call then writes either case.
			if(isNewRow)
			{
				dO.addRow(row);
			}
			else
			{
				dO.updateRow(row);
			}

			CommonUtil.getPersistence().update(dO);
		}
		catch(Exception e)
		{
			// Any failure, including a conversion failure, is logged, and the row is left
			// unwritten.
			logger.log(Level.INFO, "Exception in ADSyncUtil:updateRow():"+e);
		}
	}

	/**
	 * Method that returns the value of a ldap column available in ldapData, multiple values joined with commas
	 * @param ldapData
	 * @param ldapColumn
	 * @return
	 */
	private static Object getLdapValue(Properties ldapData, String ldapColumn)
	{
		try
		{
			if(!ldapData.containsKey(ldapColumn))
			{
				return null;
			}
			else
			{
				// Each attribute's values are expected to be stored as a List under the attribute
				// name.
				List<String> dataList = (List) ldapData.get(ldapColumn);

				// An attribute with no values becomes NOT_DELETED as a string for isDeleted, and
				// an empty string for every other attribute.
				if(dataList.isEmpty())
				{
					if(ldapColumn.equalsIgnoreCase("isDeleted"))
					{
						return NOT_DELETED.toString();
					}
					else
					{
						return "";
					}
				}
				else if(ldapColumn.equalsIgnoreCase("objectClass"))
				{
					// For objectClass only the last value is kept, so ["top","person","user"]
					// gives "user".
					return dataList.get(dataList.size()-1);
				}
				else
				{
					String value = null;
					for(int i=0;i<dataList.size();i++)
					{
						// Every other attribute is joined with commas in list order: ["x","y","z"]
						// builds "x", then "x,y", then "x,y,z".
						value = (value == null) ? dataList.get(i) : value+","+dataList.get(i);
					}
					return value;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in ADSyncUtil:getLdapValue():"+e);
		}

		// This is reached only when an exception was caught above.
		return null;
	}

	/**
	 * Deletes all the data in the table related to particular domain
	 * @param tableName
	 * @param domainName
	 */
	public static void clearTableDataForDomain(String tableName, String domainName)
	{
		try
		{
			// Deletes every row of the given table whose DOMAIN_NAME equals domainName; the target
			// table is taken from the criterion's column.
			Criteria criteria = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
			CommonUtil.getPersistence().delete(criteria);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in ADSyncUtil:clearTableDataForDomain():"+e);
		}
	}

	/**
	 * Updates isDeleted from one status to another for the rows of a domain
	 * @param tableName
	 * @param domainName
	 * @param fromStatus
	 * @param toStatus
	 * @param specificCriteria
	 */
	public static void updateIsDeleted(String tableName, String domainName, Integer fromStatus, Integer toStatus, Criteria specificCriteria)
	{
		try
		{
			// Only rows of this domain already at fromStatus are changed, so a row at any other
			// status keeps its value.
			Criteria criteria = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
			criteria = criteria.and(Column.getColumn(tableName,"IS_DELETED"),fromStatus,0);

			// The optional extra criterion is ANDed onto the domain and status conditions.
			if(specificCriteria != null)
			{
				criteria = criteria.and(specificCriteria);
			}

			// A single update query changes the matching rows in the database without loading them
			// into memory.
			UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
			updateQuery.setUpdateColumn("IS_DELETED",toStatus);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in ADSyncUtil.updateIsDeleted():"+e);
		}
	}

	/**
	 * Synchronizes data from all domains configured in ADSDomainConfiguration
	 */
	public static void synchronizeDomains()
	{
		synchronizeDomains(false);
	}

	/**
	 * Synchronizes data from all domains configured in ADSDomainConfiguration
	 */
	public static void synchronizeDomains(Boolean isFullSync)
	{
		synchronizeDomains(isFullSync,null);
	}

	/**
	 * Synchronizes data from all domains configured in ADSDomainConfiguration
	 */
	public static void synchronizeDomains(Boolean isFullSync, String[] objectTypes)
	{
		try
		{
			// A full sync first blocks, polling every four seconds, until no delta sync is
			// running. The method then starts the domain threads and returns without waiting for
			// them.
			if(isFullSync)
			{
				logger.log(Level.INFO,"Full Sync, check and wait for delta sync");
				waitForDeltaSyncCompletion();
			}

			// Each configured domain goes through synchronizeDomain, which starts its own thread
			// or skips the domain if a sync for it is already running.
			ArrayList<Properties> domainsList = ADSDomainHandler.getList("ADSDomainConfiguration",(Criteria) null);

			for(Properties domainProp : domainsList)
			{
				synchronizeDomain((String) domainProp.get("DOMAIN_NAME"),isFullSync,objectTypes);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in ADSyncUtil:synchronizeDomains:"+e);
		}
	}

	/**
	 * Synchronizes the domain
	 * @param domainName
	 */
	public static void synchronizeDomain(String domainName)
	{
		synchronizeDomain(domainName,false);
	}

	/**
	 * Synchronizes the domain in a separate thread, unless a sync for it is already running
	 * @param domainName
	 * @param isFullSync
	 */
	public static void synchronizeDomain(String domainName,Boolean isFullSync)
	{
		synchronizeDomain(domainName,isFullSync,null);
	}

	/**
	 * Synchronizes the domain in a separate thread, unless a sync for it is already running
	 * @param domainName
	 * @param isFullSync
	 * @param objectTypes
	 */
	public static void synchronizeDomain(String domainName,Boolean isFullSync, String[] objectTypes)
	{
		try
		{
			// These credential properties are handed to the worker thread and are changed below
			// before it starts.
			final Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);
			final String currentDomain = domainName;
			final Boolean IS_FULL_SYNC = isFullSync;
                                 final Long domainId = (Long) domainProp.get("DOMAIN_ID");
                                 // The ADSYNC_PHOTO_PATH product parameter is passed to the sync
                                 // as PHOTO_PATH only when it is set.
                                 final String photoPath = CommonUtil.getProductParamValue("ADSYNC_PHOTO_PATH");

                                 if(photoPath != null)
                                 {
                                    domainProp.put("PHOTO_PATH", photoPath);
                                 }

                                 // If the domain has at least one enabled ADSADSyncObjects row
                                 // (limited to objectTypes when given), DOMAIN_ID is passed as a
                                 // string together with PERFORM_FULL_SYNC "true". Otherwise
                                 // DOMAIN_ID is removed from the properties the handler receives.
                                 if(isSyncConfigured(domainId,objectTypes))
                                {
                                    domainProp.put("DOMAIN_ID", domainProp.get("DOMAIN_ID").toString());
                                    domainProp.put("PERFORM_FULL_SYNC", "true");
                                }
                                else
                                {
                                    domainProp.remove("DOMAIN_ID");
                                }

			// A domain that already has a running sync is skipped silently; the request is neither
			// queued nor merged.
			if(!CURRENT_DOMAINS_LIST.contains(currentDomain))
			{
				CURRENT_DOMAINS_LIST.add(currentDomain);

				// The domain is recorded in the full or delta list before the thread starts, so a
				// waiter polling those lists sees it immediately.
				if(IS_FULL_SYNC)
				{
					DOMAINS_LIST_FULL_SYNC.add(currentDomain);
				}
				else
				{
					DOMAINS_LIST_DELTA_SYNC.add(currentDomain);
				}

				new Thread()
				{
					public void run()
					{
						if(IS_FULL_SYNC)
						{
							logger.log(Level.INFO,"Starting Full Sync DomainId = "+ getDomainId(currentDomain) + " DomainName = " + StringUtil.maskExceptFirstAndLast(currentDomain));
							// A full sync calls the four-argument synchronizeData with false and
							// true, while a delta sync uses the two-argument form.
							ADSyncHandler.synchronizeData(domainProp,objectTypes,false,true);
							logger.log(Level.INFO,"Full Sync Completed for DomainId = "+ getDomainId(currentDomain) + " DomainName = " + StringUtil.maskExceptFirstAndLast(currentDomain));
							// The domain leaves the type-specific list only after synchronizeData
							// returns.
							DOMAINS_LIST_FULL_SYNC.remove(currentDomain);
						}
						else
						{
							logger.log(Level.INFO,"Starting Delta Sync DomainId = "+ getDomainId(currentDomain) + " DomainName = " + StringUtil.maskExceptFirstAndLast(currentDomain));
							ADSyncHandler.synchronizeData(domainProp,objectTypes);
							logger.log(Level.INFO,"Delta Sync Completed for DomainId = "+ getDomainId(currentDomain) + " DomainName = " + StringUtil.maskExceptFirstAndLast(currentDomain));
							DOMAINS_LIST_DELTA_SYNC.remove(currentDomain);
						}

						// The domain is removed from the running list last, so a new sync for it
						// cannot start while it is still listed as a full or delta sync.
						CURRENT_DOMAINS_LIST.remove(currentDomain);
					}
				}.start();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in ADSyncUtil:synchronizeDomain:"+e);
		}
	}

	/**
	 * Method that checks and waits for processes to complete
	 */
	public static void waitForFullSyncCompletion()
	{
		try
		{
			// Polls every 4000 ms and has no time limit. An interrupt during the sleep is caught
			// and logged, which ends the wait early.
			while(!DOMAINS_LIST_FULL_SYNC.isEmpty())
			{
				logger.log(Level.INFO,"ADSyncUtil :: Waiting for full sync to complete");
				Thread.sleep(4*1000);
			}

			logger.log(Level.INFO,"ADSyncUtil :: Full Sync Completed");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "ADSyncUtil.waitForProcessCompletion", e);
		}
	}

	/**
	 * Method that checks and waits for processes to complete
	 */
	public static void waitForDeltaSyncCompletion()
	{
		try
		{
			// Same polling as the full-sync wait; a full sync calls this before it starts, so full
			// and delta runs for all domains do not begin together.
			while(!DOMAINS_LIST_DELTA_SYNC.isEmpty())
			{
				logger.log(Level.INFO,"ADSyncUtil :: Waiting delta for sync to complete");
				Thread.sleep(4*1000);
			}

			logger.log(Level.INFO,"ADSyncUtil :: Delta Sync Completed");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "ADSyncUtil.waitForProcessCompletion", e);
		}
	}

	/**
	 * Method returns List of attributes configured for that particular object type
	 * @param objectType
	 * @return
	 */
	public static ArrayList<String> getAttributeList(String objectType)
	{
		ArrayList<String> result = new ArrayList<String>();

		try
		{
			String[] tables = {"ADSADSyncObjects","ADSADSyncObjAttributes"};
			// The criterion is on ADSADSyncObjects.OBJECT_TYPE alone, so attribute rows of every
			// object of that type, in every domain and base DN, are collected, and an attribute
			// shared by several objects appears more than once.
			Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects","OBJECT_TYPE"),objectType,0);
			DataObject dO = CommonUtil.getPersistence().get(Arrays.asList(tables), criteria);

			if(dO.containsTable("ADSADSyncObjAttributes"))
			{
				Row row;
				Iterator<Row> rows = dO.getRows("ADSADSyncObjAttributes");

				while(rows.hasNext())
				{
					row = rows.next();
					result.add((String) row.get("ATTRIB_LDAP_NAME"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in ADSyncUtil:getAttributeList:",e);
		}

		// The result is empty when nothing matches or when the query fails.
		return result;
	}

   /**
    * Synchronization of particular domain for particular object and search string, returns properties related to errors
    * @param domainName
    * @param objectType
    * @param searchString
    * @param excludeSubTreeSearch 
    */
	public static Properties synchronizeDomain(String domainName,String objectType, String searchString, boolean excludeSubTreeSearch)
    {
		// Passing null for baseDN and the attribute list makes the full overload use the domain's
		// naming context and the type's configured attributes.
		return synchronizeDomain(domainName,objectType,searchString,null,null,excludeSubTreeSearch);
    }

   /**
    * Synchronization of particular domain baseDN for particular object and search string, returns properties related to errors
    * @param domainName
    * @param objectType
    * @param searchString
    * @param baseDN
    * @return
    */
	public static Properties synchronizeDomain(String domainName,String objectType, String searchString, String baseDN, boolean excludeSubTreeSearch)
    {
		// A null attribute list is replaced by getAttributeList(objectType) in the full overload.
		return synchronizeDomain(domainName,objectType,searchString,baseDN,null,excludeSubTreeSearch);
    }

   /**
    * Synchronization of particular domain for particular object and search string and attrtibute list, returns properties related to errors
    * @param domainName
    * @param objectType
    * @param searchString
    * @param attributeList
    * @return
    */
	public static Properties synchronizeDomain(String domainName,String objectType, String searchString, ArrayList<String> attributeList, boolean excludeSubTreeSearch)
    {
		// A null baseDN is replaced by the domain's DEFAULT_NAMING_CONTEXT in the full overload.
		return synchronizeDomain(domainName,objectType,searchString,null,attributeList,excludeSubTreeSearch);
    }

   /**
    * Synchronization of particular domain baseDN for particular object and search string and attrtibute list, returns properties related to errors
    * @param domainName
    * @param objectType
    * @param searchString
    * @param baseDN
    * @return
    */
	public static Properties synchronizeDomain(String domainName,String objectType, String searchString, String baseDN, ArrayList<String> attributeList, boolean excludeSubTreeSearch)
    {
		// Unlike the thread-starting overloads, this runs in the caller's thread and returns the
		// listener's result properties.
		Properties resultProp = new Properties();

		try
		{
			Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);
			baseDN = (baseDN == null) ? (String) domainProp.get("DEFAULT_NAMING_CONTEXT") : baseDN;
			attributeList = (attributeList == null) ? getAttributeList(objectType) : attributeList;

			ArrayList objectTypes = new ArrayList();
			objectTypes.add(objectType);
			ADSyncInterface adsyncImpl = getADSyncImplObject();
			// The implementation is created through reflection from the settings table and
			// initialised for just this one object type.
			adsyncImpl.initialize(domainName,objectTypes,false);

			ADSyncListener listener = new ADSyncListener();
			// The listener is called with the chosen base DN, search string and attribute list;
			// many other arguments are passed as null or 0.
			resultProp  = listener.updateObjects(domainProp,objectType,null,null,searchString,attributeList,0L,null,null,true,adsyncImpl,baseDN,0L,excludeSubTreeSearch);
		}
		catch(ADSADException e)
		{
			// A directory exception is turned into result properties: ERR_MSG "false",
			// IS_FULL_SYNC "true" and the exception's severity, code, message and key.
			resultProp.put("ERR_MSG","false");
			resultProp.put("IS_FULL_SYNC","true");
			resultProp.put("ERROR_SEVERITY",e.getExceptionSeverity());
			resultProp.put("ERROR_CODE",e.getExceptionCode());
			resultProp.put("ERROR_MESSAGE",e.getExceptionMsg());
			resultProp.put("ERROR_KEY",e.getExceptionKey());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any other failure sets only ERR_MSG and IS_FULL_SYNC, with no error details.
			resultProp.put("ERR_MSG","false");
			resultProp.put("IS_FULL_SYNC","true");
			logger.log(Level.INFO, "Exception in ADSyncUtil:synchronizeDomain:"+e);
		}

		return resultProp;
    }

  /**
   * Save AD Sync Settings to DB
   * @param adsyncObject
   * @param attributes
   */
  public static void updateADSyncObjects(Properties adsyncObject,List<String> attributes){
        try {
            // Every key is optional. With OBJECT_ID the row is found directly; otherwise it is
            // matched on DOMAIN_ID, OBJECT_TYPE and BASE_DN together.
            Long objectId = (adsyncObject.containsKey("OBJECT_ID")) ? (Long) adsyncObject.get("OBJECT_ID") : null;
            Long domainId = (adsyncObject.containsKey("DOMAIN_ID")) ? (Long) adsyncObject.get("DOMAIN_ID") : null;
            String objectType = (adsyncObject.containsKey("OBJECT_TYPE")) ? (String) adsyncObject.get("OBJECT_TYPE") : null;
            String baseDN = (adsyncObject.containsKey("BASE_DN")) ? (String) adsyncObject.get("BASE_DN") : null;

            Criteria criteria = null;

            if (objectId != null) {
                criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), objectId, 0);
            } else {
                criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0);
                criteria = criteria.and(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectType, 0);
                criteria = criteria.and(Column.getColumn("ADSADSyncObjects", "BASE_DN"), baseDN, 0);
            }

            DataObject dO = CommonUtil.getPersistence().get("ADSADSyncObjects", criteria);
            // If no row matches, a new row is built. Only keys that are also column names are
            // copied; other keys in adsyncObject are ignored.
            Row row = dO.isEmpty() ? new Row("ADSADSyncObjects") : dO.getFirstRow("ADSADSyncObjects");
            List<String> columns = row.getColumns();

            for (String columnName : columns) {
                if (adsyncObject.containsKey(columnName)) {
                    row.set(columnName, adsyncObject.get(columnName));
                }
            }

            // An empty lookup means an insert through add; otherwise the loaded row is written
            // back through update.
            if (dO.isEmpty()) {
                dO.addRow(row);
                CommonUtil.getPersistence().add(dO);
            } else {
                dO.updateRow(row);
                CommonUtil.getPersistence().update(dO);
            }

            // OBJECT_ID is read from the row after the write, so for a new row it is whatever the
            // persistence layer has placed there.
            objectId = (Long) row.get("OBJECT_ID");

            // A null attribute list leaves the object's attribute rows untouched. A non-null list,
            // even an empty one, replaces them all.
            if (attributes != null) {
                updateObjectAttributes(objectId, attributes);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in ADSyncUtil:updateADSyncSettings:" + e);
        }
    }
    /**
     * To check whether the particular domain is already configured with an AD-sync 
     * @param domainId
     * @param objectTypes
     * @return
     */
    public static boolean isSyncConfigured(Long domainId,String[] objectTypes){
        try{
            // Returns true when the domain has at least one enabled object row.
            Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(Column.getColumn("ADSADSyncObjects", "IS_ENABLED"), true, 0);
            
            if(objectTypes != null){
              // Given types narrow the check to rows whose OBJECT_TYPE matches one of the array
              // entries, using comparator 8.
              criteria = criteria.and(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectTypes, 8);
            }

            DataObject dO = CommonUtil.getPersistence().get("ADSADSyncObjects",criteria);

            return !dO.isEmpty();
        }catch(Exception e){
            logger.log(Level.INFO,"Exception in ADSyncUtil:isSyncConfigured:" + e);
            // A query failure reads as "not configured".
            return false;
        }
    }

  /**
   * Returns All object settings
   * @param domainId
   * @param objectType
   * @param baseDN
   * @return
   */
  public static Properties getObjectSettings(Long domainId,String objectType,String baseDN){
      // Matches exactly on base DN, type and domain; the result is empty Properties when nothing
      // matches.
      Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects","BASE_DN"),baseDN,0);
      criteria = criteria.and(Column.getColumn("ADSADSyncObjects","OBJECT_TYPE"),objectType,0);
      criteria = criteria.and(Column.getColumn("ADSADSyncObjects","DOMAIN_ID"),domainId,0);

      return getObjectSettings(criteria);
  }


  /**
   * Returns Default Object Settings for object type specified
   * @param objectType
   * @return
   */
  public static Properties getDefaultObjectSettings(String objectType){
    try {

      // Template rows are those whose BASE_DN is null, and the domain is not constrained, so the
      // first such row of the type is returned.
      Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects","BASE_DN"),null,0);
      criteria = criteria.and(Column.getColumn("ADSADSyncObjects","OBJECT_TYPE"),objectType,0);

      return getObjectSettings(criteria);
    }
    catch(Exception e){
        logger.log(Level.INFO, "Exception in ADSyncUtil:getDefaultAtributes:"+e);
    }

      // This is reached only if building the criteria throws, because the private
      // getObjectSettings catches its own errors.
      return null;
  }

  /**
   * Returns the non-null settings of the first object matching the criteria
   * @param criteria
   * @return
   */
  private static Properties getObjectSettings(Criteria criteria){
     Properties result = new Properties();
     try {
      DataObject dO = CommonUtil.getPersistence().get("ADSADSyncObjects", criteria);

      // Only the first matching row is read, and an empty result gives empty Properties.
      if(dO.containsTable("ADSADSyncObjects"))
      {
        Row row = dO.getFirstRow("ADSADSyncObjects");
        List<String> columns = row.getColumns();

        for(String columnName : columns)
        {
          Object value = row.get(columnName);

          // Null columns are skipped because Properties, being a Hashtable, rejects null values;
          // callers therefore see a missing key rather than a null.
          if(value != null)
          {
            result.put(columnName,value);
          }
        }
      }
    }
    catch(Exception e)
    {
      logger.log(Level.INFO,"Exception in ADSyncUtil:getObjectSettings:"+e);
    }

    return result;
  }

	/**
	 * Returns Default Attributes for object type specified
	 * @param objectType
	 * @return
	 */
	public static List<String> getDefaultAttributes(String objectType)
	{
		List<String> result = new ArrayList<String>();

		try
		{
			String[] tables = {"ADSADSyncObjects","ADSADSyncObjAttributes"};

			// Uses the same template selection as getDefaultObjectSettings: objects of this type
			// whose BASE_DN is null.
			Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects","BASE_DN"),null,0);
			criteria = criteria.and(Column.getColumn("ADSADSyncObjects","OBJECT_TYPE"),objectType,0);

			DataObject dO = CommonUtil.getPersistence().get(Arrays.asList(tables), criteria);

			if(dO.containsTable("ADSADSyncObjAttributes"))
			{
				Row row;
				Iterator<Row> rows = dO.getRows("ADSADSyncObjAttributes");

				while(rows.hasNext())
				{
					row = rows.next();
					result.add((String) row.get("ATTRIB_LDAP_NAME"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in ADSyncUtil:getDefaultAtributes:"+e);
		}

		return result;
	}

	/**
	 * Updates object attributes for every object configured with the same object type
	 * @param objectType
	 * @param attributes
	 */
	public static void updateObjectAttributes(String objectType, List<String> attributes)
	{
		// With no domain or base DN filter, every configured object of the type in every domain
		// gets the new attribute list.
		updateObjectAttributes(null, objectType, null, attributes);
	}

	/**
	 * Updates object attributes for objects configured with the same object type, and domain id and baseDN when given
	 * @param domainId
	 * @param objectType
	 * @param baseDN
	 * @param attributes
	 */
        public static void updateObjectAttributes(String domainId, String objectType, String baseDN, List<String> attributes)
        {
            try
            {
                // domainId is a String here and is compared with DOMAIN_ID as given.
                Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects","OBJECT_TYPE"),objectType,0);

                if(domainId != null)
                {
                    criteria = criteria.and(Column.getColumn("ADSADSyncObjects","DOMAIN_ID"),domainId,0);
                }

                if(baseDN != null)
                {
                    criteria = criteria.and(Column.getColumn("ADSADSyncObjects","BASE_DN"),baseDN,0);
                }

                DataObject dO = CommonUtil.getPersistence().get("ADSADSyncObjects", criteria);
                Row row;
                Iterator<Row> rows = dO.getRows("ADSADSyncObjects");

                while(rows.hasNext())
                {
                    row = rows.next();
                    // Each matching object is handled by its own delete-then-add call, so a
                    // failure partway leaves earlier objects already changed.
                    updateObjectAttributes((Long) row.get("OBJECT_ID"), attributes);
                }
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,"Exception in ADSyncUtil:updateObjectAttributes:"+e);
            }
	}

	/**
	 * Updates object attributes for specific object
	 * @param objectId
	 * @param attributes
	 */
	public static void updateObjectAttributes(Long objectId, List<String> attributes)
	{
		try
		{
			Criteria objectIdCriteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes","OBJECT_ID"),objectId,0);
			// All existing attribute rows of the object are deleted first, so the list replaces
			// rather than extends them.
			CommonUtil.getPersistence().delete(objectIdCriteria);

			// An empty list leaves the object with no attribute rows at all.
			if(!attributes.isEmpty())
			{
				DataObject dO = new WritableDataObject();

				for(String attribName : attributes)
				{
					Row row = new Row("ADSADSyncObjAttributes");
					row.set("OBJECT_ID",objectId);
					row.set("ATTRIB_LDAP_NAME",attribName);
					dO.addRow(row);
				}

				CommonUtil.getPersistence().add(dO);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in ADSyncUtil:updateObjectAttributes:"+e);
		}
	}

	/**
	 * Updates object attributes for the specified objects
	 * @param objectId
	 * @param attributes
	 */
	public static void updateObjectAttributes(List<Long> objectId, List<String> attributes)
	{
		try
		{
			// One delete removes the attribute rows of every listed id, using comparator 8 with
			// the id array.
			Criteria objectIdCriteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes","OBJECT_ID"),objectId.toArray(),8);
			CommonUtil.getPersistence().delete(objectIdCriteria);

			DataObject dO = new WritableDataObject();

			// Builds ids × attributes rows in one data object; for example, 2 ids and 3 attributes
			// give 6 rows added in a single call.
			for(int i=0;i< objectId.size();i++)
			{
				if(!attributes.isEmpty())
				{
					for(String attribName : attributes)
					{
						Row row = new Row("ADSADSyncObjAttributes");
						row.set("OBJECT_ID",objectId.get(i));
						row.set("ATTRIB_LDAP_NAME",attribName);
						dO.addRow(row);
					}
				}
			}

			// The add runs even when no rows were built, for example when the attribute list is
			// empty.
			CommonUtil.getPersistence().add(dO);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in ADSyncUtil:updateObjectAttributes:"+e);
		}
	}

  /**
   * Updates search string for specific object
   * @param objectId
   * @param searchString
   */
  public static void updateSearchString(Long objectId,String searchString){
    // Matches the single object row by OBJECT_ID.
    updateSearchString("OBJECT_ID", objectId, searchString);
  }

    /**
   * Updates search string for objects of the given object type
   * @param objectType
   * @param searchString
   */
  public static void updateSearchString(String objectType,String searchString){
    // Matches every object row of the type, in all domains.
    updateSearchString("OBJECT_TYPE", objectType, searchString);
  }

  /**
   * Updates search string for objects matching the given column value, then enables full sync
   * @param criteriaColumn
   * @param criteriaValue
   * @param searchString
   */
  public static void updateSearchString(String criteriaColumn,Object criteriaValue,String searchString){
    try {
      // The caller picks the column to match; the value is compared for equality.
      Criteria objectIdCriteria = new Criteria(Column.getColumn("ADSADSyncObjects",criteriaColumn),criteriaValue,0);

      UpdateQuery updateQuery = new UpdateQueryImpl("ADSADSyncObjects");
      updateQuery.setUpdateColumn("SEARCH_STRING",searchString);
      updateQuery.setCriteria(objectIdCriteria);
      CommonUtil.getPersistence().update(updateQuery);

      // After the search string changes, every synchronization detail row is cleared through
      // enableFullSync.
      enableFullSync();
    }
    catch(Exception e) {
      logger.log(Level.INFO,"Exception in ADSyncUtil:updateObjectAttributes:"+e);
    }
  }

  /**
   * Enable full sync by clearing the synchronization details
   */
  public static void enableFullSync(){
    try {
      // There are no criteria, so every ADSADSynchronization row for every domain is deleted.
      CommonUtil.getPersistence().delete(new DeleteQueryImpl("ADSADSynchronization"));
    }
    catch(Exception e) {
        logger.log(Level.INFO,"Exception in ADSyncUtil:resetSync:"+e);
    }
  }

	/**
	 * Disables and Enables Sync of any configured, also disables in case of any newly added
	 * @param domainId
	 * @param objectType
	 * @param baseDNList
	 */
        public static void enableDisableSync(Long domainId,String objectType,List<String> baseDNList)
        {
            enableDisableSync(domainId, objectType, baseDNList, null, null, null);
        }

	/**
	 * Disables and Enables Sync of any configured, also disables in case of any newly added
	 * @param domainId
	 * @param objectType
	 * @param baseDNList
	 */
	public static void enableDisableSync(Long domainId,String objectType,List<String> baseDNList, String searchString)
	{
		enableDisableSync(domainId, objectType, baseDNList, searchString, null, null);
	}

	/**
	 * Disables and Enables Sync of any configured, also disables in case of any newly added
	 * @param domainId
	 * @param objectType
	 * @param baseDNList
	 */
        public static void enableDisableSync(Long domainId,String objectType,List<String> baseDNList, String searchString, List<String> attributes, Boolean excludeSubTreeSearch)
        {
            // First disables every base DN of this type in the domain (a null baseDN means no
            // BASE_DN filter), then re-enables only the listed ones. For example, with A and B
            // configured and the list [B, C], A stays disabled, B is re-enabled and C is created
            // from the template.
            disableSync(domainId, objectType, null);

            for(String baseDN : baseDNList)
            {
                enableSync(domainId, objectType, baseDN, searchString, attributes, excludeSubTreeSearch);
            }
        }

  /**
   * Enables Sync of any configured, also enables in case of any newly added
   * @param domainId
   * @param objectType
   * @param baseDN
   */
  public static void enableSync(Long domainId,String objectType,String baseDN)
  {
    enableSync(domainId, objectType, baseDN, null, null, null);
  }

	/**
	 * Enables Sync of any configured, also enables in case of any newly added
	 * @param domainId
	 * @param objectType
	 * @param baseDN
	 */
	public static void enableSync(Long domainId,String objectType,String baseDN, String searchString)
	{
		enableSync(domainId, objectType, baseDN, searchString, null, null);
	}

	/**
	 * Enables Sync of any configured, also enables in case of any newly added
	 * @param domainId
	 * @param objectType
	 * @param baseDN
	 */
	public static void enableSync(Long domainId,String objectType,String baseDN, String searchString, List<String> attributes, Boolean excludeSubTreeSearch)
	{
		try
		{
			// Looks for the exact domain, type and base DN row first, so an existing row keeps its
			// other settings.
			Properties objectSettings = getObjectSettings(domainId, objectType, baseDN);

			if((objectSettings == null) || objectSettings.isEmpty())
			{
				objectSettings = getDefaultObjectSettings(objectType);
				// OBJECT_ID is removed from the copied template so updateADSyncObjects inserts a
				// new row instead of overwriting the template.
				objectSettings.remove("OBJECT_ID");
				objectSettings.put("OBJECT_TYPE",objectType);
			}

			// Domain, base DN and both enable flags are always set, whether the row is new or
			// existing.
			objectSettings.put("DOMAIN_ID",domainId);
			objectSettings.put("BASE_DN",baseDN);
			objectSettings.put("IS_ENABLED",true);
			objectSettings.put("IS_FULL_REFRESEH_ENABLED",true);

			// A null search string keeps the existing or template value.
			if(searchString != null)
			{
				objectSettings.put("SEARCH_STRING",searchString);
			}

			// A null or empty list falls back to the template's attributes. Because that list is
			// never null, the object's attribute rows are always replaced.
			if((attributes == null) || attributes.isEmpty())
			{
				attributes = getDefaultAttributes(objectType);
			}

			// A null value keeps the existing or template setting.
			if(excludeSubTreeSearch != null)
			{
				objectSettings.put("EXCLUDE_SUBTREE_SEARCH",excludeSubTreeSearch);
			}

			updateADSyncObjects(objectSettings, attributes);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in ADSyncUtil:enableSync:"+e);
		}
	}

	/**
	 * Disables Sync of any configured object
	 * @param domainId
	 * @param objectType
	 * @param baseDN
	 */
	public static void disableSync(Long domainId,String objectType,String baseDN)
	{
		try
		{
			// Rows are not deleted; both enable flags are set to false in one update query. A null
			// baseDN covers every base DN of the type in the domain.
			Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects","OBJECT_TYPE"),objectType,0);
			criteria = criteria.and(Column.getColumn("ADSADSyncObjects","DOMAIN_ID"),domainId,0);

			if(baseDN != null)
			{
				criteria = criteria.and(Column.getColumn("ADSADSyncObjects","BASE_DN"),baseDN,0);
			}

			UpdateQuery updateQuery = new UpdateQueryImpl("ADSADSyncObjects");
			updateQuery.setUpdateColumn("IS_ENABLED",false);
			updateQuery.setUpdateColumn("IS_FULL_REFRESEH_ENABLED",false);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in ADSyncUtil:disableSync:"+e);
		}
	}

	/**
	 * Get the distinct parent DNs of unknown objects under the configured baseDN
	 * @param tableName 
	 * @param dnColumnName
	 * @param baseDN
	 * @return
	 */
	public static List<String> getUnknownObjectsBaseDN(String tableName, String dnColumnName, String baseDN)
	{
		ArrayList<String> result = new ArrayList<String>();

		try
		{
			// Selects rows whose DN column matches baseDN under comparator 12 and whose IS_DELETED
			// equals UNKNOWN.
			Criteria criteria = new Criteria(Column.getColumn(tableName,dnColumnName),baseDN,12);
			criteria = criteria.and(Column.getColumn(tableName,"IS_DELETED"),UNKNOWN,0);

			DataObject dO = CommonUtil.getPersistence().get(tableName, criteria);

			if(!dO.isEmpty())
			{
				String ou;
				String dN;
				Row row;

				Iterator<Row> rows = dO.getRows(tableName);

				while(rows.hasNext())
				{
					row = rows.next();
					dN = (String) row.get(dnColumnName);
					// The parent is everything after the first comma, so "CN=x,OU=Sales,DC=a,DC=b"
					// gives "OU=Sales,DC=a,DC=b". A DN without a comma gives indexOf -1, so the
					// whole DN is kept.
					ou = dN.substring(dN.indexOf(",")+1);

					// Duplicates are dropped while the order of first appearance is kept.
					if(!result.contains(ou))
					{
						result.add(ou);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in ADSyncUtil:getUnknownObjectsBaseDN:"+e);
		}

		return result;
	}

  /**
   * returns List of objectGUID values for objects updated removed in AD
   * @param domainName
   * @param baseDNList
   * @return
   */
  public static List<String> getDeletedObjectsGUIDs(String domainName,List<String> baseDNList){
    ArrayList<String> result = new ArrayList<String>();

    try {
    String searchColumn = "lastKnownParent";
      String searchString = "";
      ArrayList<String> attributesList = new ArrayList<String>();
      attributesList.add("objectGUID");
      // Several base DNs build an OR filter such as "(|(lastKnownParent=A)(lastKnownParent=B))". A
      // single one builds "lastKnownParent=A" without parentheses, and an empty list throws at
      // get(0), which leaves the result empty.
      if(baseDNList.size() > 1) {
        searchString = "(|";

        for(String baseDN : baseDNList) {
          searchString += "("+searchColumn+"="+baseDN+")";
        }

        searchString += ")";
      }
      else {
        searchString = searchColumn+"="+baseDNList.get(0);
      }

      Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);

      List<String> objectGUID;
      // Only objectGUID is requested, and the first value of each deleted object is collected.
      ArrayList<Properties> deletedObjects = ADSNativeHandler.GetDeletedObjectsWithOutListener(domainProp, attributesList, searchString);

      for(Properties deletedObject : deletedObjects) {
        objectGUID = (List<String>) deletedObject.get("objectGUID");
        result.add(objectGUID.get(0));
      }
    }
    catch(Exception e) {
      logger.log(Level.INFO,"Exception in ADSyncUtil:getDeletedObjectsGUIDs:"+e);
    }

    return result;
  }
  
  /**
   * Checks whether a user with the given sAMAccountName is among the deleted objects
   * @param domainName
   * @param samAccountName
   * @return
   */
  public static Boolean isUserDeleted(String domainName,String samAccountName){
  
	  try 
	  {
		  String searchColumn = "sAMAccountName";
	      String searchString = "";
	      ArrayList<String> attributesList = new ArrayList<String>();
	      attributesList.add("objectGUID");
	      // The filter takes the form sAMAccountName=<value>, and any deleted object that matches
	      // gives true.
	      searchString = searchColumn+"="+samAccountName;
	      Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);
	      ArrayList<Properties> deletedObjects = ADSNativeHandler.GetDeletedObjectsWithOutListener(domainProp, attributesList, searchString);
	      
	      if(deletedObjects != null && !deletedObjects.isEmpty()) {
	    	  return true;
	      }
	      
	      return false;
	  }
    catch(Exception e) {
      logger.log(Level.INFO,"Exception in ADSyncUtil:isDeletedObjectsGUIDs:"+e);
    }
	  
	  // A failed search reads as "not deleted".
	  return false;
  }

	/**
	 * Builds a "distinguishedName=<dn>" filter and hands it to getObjectUsingSearchString, so the
	 * search runs under the domain's default naming context and returns the first match, null when
	 * none is found, or error properties when the search fails.
	 */
	public static Properties getObjectWithDN(String domainName, String objectDN, ArrayList attributesList){
    try {
		String searchColumn = "distinguishedName";
    		String searchString = searchColumn+"="+objectDN;
      return getObjectUsingSearchString(domainName, searchString, attributesList);
    }
    catch(Exception e) {
      logger.log(Level.INFO,"Exception in ADSyncUtil:getObjectWithDN:"+e);
    }

    return null;
  }

  /**
   * Searches for an object with specific search string under the domain's default naming context
   * @param domainName
   * @param searchString
   * @param attributesList
   */
	public static Properties getObjectUsingSearchString(String domainName,String searchString, ArrayList attributesList){
    try {
		  Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);

      // The search base is always the domain's DEFAULT_NAMING_CONTEXT, and only the first result
      // is returned.
      ArrayList<Properties> usersList = ADSNativeHandler.getObjectsWithOutListener(domainProp,(String) domainProp.get("DEFAULT_NAMING_CONTEXT"),attributesList,searchString);

			if(usersList == null || usersList.isEmpty())
			{
				return null;
			}
			else
			{
				return usersList.get(0);
			}
		}
		catch(Exception e)
		{
			// On failure this returns Properties holding ERROR_MESSAGE instead of null, so callers
			// must tell "not found" (null) apart from an error.
			Properties error = new Properties();
			error.put("ERROR_MESSAGE", e.getMessage());

			logger.log(Level.INFO,"Exception in ADSyncUtil:getObjectWithDN:"+e);

			return error;
		}
    }

  /**
   * returns instance of Class configured
   * @return
   */
  private static ADSyncInterface getADSyncImplObject(){
    try {
      // The class name is read from LISTENER_IMPL_CLASS_NAME in the first ADSADSyncSettings row
      // and instantiated through its no-argument constructor on every call. The method returns
      // null on any failure.
      String implClass = JSONUtil.getTableFirstRowASJSON("ADSADSyncSettings",(Criteria) null).getString("LISTENER_IMPL_CLASS_NAME");

      return (ADSyncInterface) Class.forName(implClass).newInstance();
    }
    catch(Exception e){
        logger.log(Level.INFO, "Exception in ADSyncUtil:getADSyncImplObject:"+e);
    }

    return null;
  }

	/**
	 * Disables the search string based sync of the given object types, then enables it with the given properties
	 * @param domainId
	 * @param objectTypeVsProps
	 */
	public static void enableSyncBasedOnSearchString(Long domainId, HashMap<String,HashMap<String,Object>> objectTypeVsProps)
	{
                // Disables first, then re-enables each listed type with its own SEARCH_STRING,
                // ATTRIBUTES and EXCLUDE_SUBTREE_SEARCH entries. Missing keys give null, which the
                // five-argument enableSync treats as "use defaults".
                disableSyncBasedOnSearchString(domainId, objectTypeVsProps);

                Set<String> objectTypes = objectTypeVsProps.keySet();

                for(String objectType : objectTypes)
                {
                    HashMap<String,Object> props = objectTypeVsProps.get(objectType);

                    String searchStr = (String) props.get("SEARCH_STRING");
                    List<String> attributes = (List<String>) props.get("ATTRIBUTES");
                    Boolean excludeSubTreeSearch = (Boolean) props.get("EXCLUDE_SUBTREE_SEARCH");

                    enableSync(domainId, objectType, searchStr, attributes, excludeSubTreeSearch);
                }
	}

	/**
	 * Loads the domain's rows for the listed types that have a null BASE_DN and pass the
	 * SEARCH_STRING criterion (comparator 1 against null). It sets both enable flags to false in
	 * memory and writes them back in one batch update, so no rows are deleted.
	 */
	public static void disableSyncBasedOnSearchString(Long domainId, HashMap<String,HashMap<String,Object>> objectTypeVsProps)
	{
            try
            {

                Criteria criteria =  new Criteria(Column.getColumn("ADSADSyncObjects","OBJECT_TYPE"), objectTypeVsProps.keySet().toArray(), 8);
                criteria = criteria.and(Column.getColumn("ADSADSyncObjects","DOMAIN_ID"), domainId, 0);
		criteria = criteria.and(Column.getColumn("ADSADSyncObjects","BASE_DN"), null, 0);
		criteria = criteria.and(Column.getColumn("ADSADSyncObjects","SEARCH_STRING"), null, 1);

                DataObject dataObject = CommonUtil.getPersistence().get("ADSADSyncObjects",criteria);

                Row row;
                Iterator<Row> rowIterator = dataObject.getRows("ADSADSyncObjects");

                while(rowIterator.hasNext())
                {
                    row = rowIterator.next();

                    row.set("IS_ENABLED",false);
                    row.set("IS_FULL_REFRESEH_ENABLED",false);

                    dataObject.updateRow(row);
                }

                CommonUtil.getPersistence().update(dataObject);
            }
            catch(Exception e)
            {
                logger.log(Level.INFO, "", e);
            }
	}

        /**
         * Handles search-string objects: it matches on type, domain, the exact search string and a
         * null BASE_DN. When nothing matches, it copies the base type's template, keeps the full
         * objectType such as "user_1" on the new row, and never sets BASE_DN, so the row stays
         * base-DN-less.
         */
        public static void enableSync(Long domainId,String objectType,String searchString,List<String> attributes, Boolean excludeSubTreeSearch)
        {
            try
            {
                Criteria criteria =  new Criteria(Column.getColumn("ADSADSyncObjects","OBJECT_TYPE"), objectType, 0);
                criteria = criteria.and(Column.getColumn("ADSADSyncObjects","DOMAIN_ID"), domainId, 0);
                criteria = criteria.and(Column.getColumn("ADSADSyncObjects","SEARCH_STRING"), searchString, 0);
                criteria = criteria.and(Column.getColumn("ADSADSyncObjects","BASE_DN"), null, 0);
                
                Properties objectSettings = getObjectSettings(criteria);
                // The stripped type is used only to find the template settings and default
                // attributes; the stored OBJECT_TYPE keeps the full name.
                String defaultObjType = getDefaultObjectType(objectType);

                if(objectSettings.isEmpty())
		{
                    objectSettings = getDefaultObjectSettings(defaultObjType);
                    // OBJECT_ID is removed so the template row is copied into a new row, not
                    // updated.
                    objectSettings.remove("OBJECT_ID");
                    objectSettings.put("OBJECT_TYPE",objectType);
		}

		objectSettings.put("DOMAIN_ID",domainId);
		objectSettings.put("IS_ENABLED",true);
		objectSettings.put("IS_FULL_REFRESEH_ENABLED",true);

		if(searchString != null)
		{
                    objectSettings.put("SEARCH_STRING",searchString);
		}

		if((attributes == null) || attributes.isEmpty())
		{
                    attributes = getDefaultAttributes(defaultObjType);
		}

		if(excludeSubTreeSearch != null)
                {
                    objectSettings.put("EXCLUDE_SUBTREE_SEARCH",excludeSubTreeSearch);
		}

		updateADSyncObjects(objectSettings, attributes);  
            }
            catch(Exception e)
            {
                logger.log(Level.INFO, "", e);
            }
        }

        /**
         * Returns the text before the first underscore, for example "group_sales" gives "group"
         * and "a_b_c" gives "a". Null or an underscore-free type is returned unchanged.
         */
        private static String getDefaultObjectType(String objectType)
        {
            String obj = objectType;

            if((objectType != null) && objectType.contains("_"))
            {
                obj = objectType.split("_")[0];
            }

            return obj;
        }

  /**
   * returns List of objectGUID values for deleted objects matching any of the search strings
   * @param domainName
   * @param searchStrings
   * @return
   */
  public static List<String> getDeletedObjectsGUIDsWithSearchString(String domainName, List<String> searchStrings){
    ArrayList<String> result = new ArrayList<String>();

    try
    {
      ArrayList<String> attributesList = new ArrayList<String>();
      attributesList.add("objectGUID");

      Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);

      List<String> objectGUID;
      // Runs one deleted-objects search per filter and concatenates the GUIDs, so a GUID matched
      // by two filters appears twice. An exception stops the loop and returns the GUIDs collected
      // so far.
      for(String searchStr : searchStrings)
      {
        ArrayList<Properties> deletedObjects = ADSNativeHandler.GetDeletedObjectsWithOutListener(domainProp, attributesList, searchStr);

        for(Properties deletedObject : deletedObjects)
        {
          objectGUID = (List<String>) deletedObject.get("objectGUID");
          result.add(objectGUID.get(0));
        }
      }
    }
    catch(Exception e) {
      logger.log(Level.INFO,"Exception in ADSyncUtil:getDeletedObjectsGUIDs:"+e);
    }

    return result;
  }
  
  
	/**
	 * Updating domain name column in ADSynchronization and ADSyncAudit when domain name is changed
	 * @param domainId
	 * @param oldName
	 * @param newDomainName
	 */
	public static void updateDomainNameInADSyncTables(String domainId,String oldName,String newDomainName){
		try
		{
			// Rows are matched on the old name or on the domain id, so rows tied to the id but
			// holding any name are renamed too.
			Criteria criteria = new Criteria(Column.getColumn("ADSADSynchronization","DOMAIN_NAME"), oldName,0);
			criteria = DBUtil.orCriteria(criteria, new Criteria(Column.getColumn("ADSADSynchronization","DOMAIN_ID"), domainId,0));
			
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSADSynchronization");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("DOMAIN_NAME", newDomainName);
			CommonUtil.getPersistence().update(updateQuery);
			
			// The audit table gets the same rename through a separate update query.
			criteria = new Criteria(Column.getColumn("ADSADSyncAudit","DOMAIN_NAME"), oldName,0);
			criteria = DBUtil.orCriteria(criteria, new Criteria(Column.getColumn("ADSADSyncAudit","DOMAIN_ID"), domainId,0));
			
			updateQuery = new UpdateQueryImpl("ADSADSyncAudit");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("DOMAIN_NAME", newDomainName);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in ADSyncUtil:updateDomainNameInADSyncTables", e);
		}
	}
	
	/**
	 * The DOMAIN_ID looked up by name is cached and returned unboxed as long. A cached id stays in
	 * use until clearDomainIdCache is called.
	 */
	public static long getDomainId(String domainName)
        {
		if(domainIdMap.containsKey(domainName))
		{
			return domainIdMap.get(domainName);
		}
		else 
		{
			Long domainId = ADSDomainHandler.getDomainDetails(String.valueOf(domainName)).getLong("DOMAIN_ID");
			
			domainIdMap.put(domainName,domainId);
			
			return domainId;
		}
	}
	
	/**
	 * After this, each name's next getDomainId call queries the domain details again.
	 */
	public static void clearDomainIdCache()
	{
		domainIdMap.clear();
	}

        /**
         * Each object row of the domain has its BASE_DN rewritten by literal, case-sensitive
         * replacement, so "OU=HR,DC=old,DC=com" becomes "OU=HR,DC=new,DC=com" when the contexts
         * are "DC=old,DC=com" and "DC=new,DC=com". Then the result rows linked to the domain's
         * synchronization rows are deleted, while the synchronization rows themselves are kept.
         * Failures propagate as DataAccessException.
         */
        public static void updateBaseDN(String domainId, String oldNamingContext, String newNamingContext) throws DataAccessException
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0);

            DataObject dataObject = CommonUtil.getPersistence().get("ADSADSyncObjects",criteria);

            Row row;
            String baseDN;
            Iterator<Row> rowIterator = dataObject.getRows("ADSADSyncObjects");

            while(rowIterator.hasNext())
            {
                row = rowIterator.next();
                baseDN = (String) row.get("BASE_DN");
                // A null BASE_DN is written back as null; the row is still marked updated.
                if (baseDN!=null) {
                	baseDN = baseDN.replace(oldNamingContext, newNamingContext);
				}
                row.set("BASE_DN", baseDN);

                dataObject.updateRow(row);
            }

            CommonUtil.getPersistence().update(dataObject);

            List<String> tables = new ArrayList<String>();

            tables.add("ADSADSynchronization");
            tables.add("ADSADSyncResults");

            Criteria syncTableCriteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_ID"), domainId, 0);

            DataObject syncDO = CommonUtil.getPersistence().get(tables, syncTableCriteria);
            
            // Only the result rows are deleted from the loaded data object; the update call then
            // applies those deletions.
            syncDO.deleteRows("ADSADSyncResults", (Criteria)null);
            CommonUtil.getPersistence().update(syncDO);
        }
				
				
	/**
	 * Loads the domain's synchronization rows with their results left-joined, removes in memory
	 * only the result rows for this object type and base DN, then writes the change. Nothing is
	 * written when there are no results, and failures propagate.
	 */
	public static void deleteADSyncResult(Long domainId, String objectType,String baseDN) throws DataAccessException
	{
            Criteria domainIdCriteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_ID"),domainId,0);

            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSADSynchronization");
            tableList.add("ADSADSyncResults");

            // Every table in the list is joined as a left join, so synchronization rows without
            // results are still loaded.
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);

            DataObject dataObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, domainIdCriteria));

            if(!dataObj.isEmpty() && dataObj.containsTable("ADSADSyncResults"))
            {
                Criteria resultsDeleteCriteria = new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), objectType, 0);
                resultsDeleteCriteria = resultsDeleteCriteria.and(new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDN, 0));

                dataObj.deleteRows("ADSADSyncResults", resultsDeleteCriteria);
                CommonUtil.getPersistence().update(dataObj);
            }
        }

        /**
         * Collects only the DC components of the DN in their original order. getRdns lists the
         * rightmost RDN first, so prepending restores the order: "CN=x,OU=y,DC=corp,DC=com" visits
         * DC=com and then DC=corp, giving "DC=corp,DC=com". An unparsable DN gives an empty
         * string.
         */
        public static String getDomainDN(String distinguishedName)
        {
            String domainDN = "";
            
            try
            {
                LdapName dn = new LdapName(distinguishedName);
                
                for (Rdn rdn: dn.getRdns()) 
                {
                    if (rdn.getType().equalsIgnoreCase("DC"))
                    {
                        // An empty domainDN marks the first DC found, which is stored without a
                        // separator.
                        if (domainDN.equalsIgnoreCase(""))
                        {
                            domainDN = rdn.toString();
                        }
                        else
                        {
                            domainDN = rdn.toString() + "," + domainDN;
                        }
                    }
                }
            }
            catch (InvalidNameException ine)
            {
                logger.log(Level.INFO,"Invalid LDAP name : " + distinguishedName);
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, e.getMessage());
            }
            
            return domainDN;
        }
        
        /*Gives AD Sync details which has been synchronized already*/
        
    public static HashMap getSynchronizationDetails()
    {
	// Builds a map of domain name to a list of maps, each holding OBJECT_ID, FULL_REFRESHED_TIME
	// and DATA_SYNC_ID from one synchronization row.
	HashMap syncDetails = new HashMap();
	try
        {
            String tableName = "ADSADSynchronization";
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            // Sorted on FULL_REFRESHED_TIME with the flag false, so each domain's list keeps the
            // order the query returns.
            SortColumn sortColumn = new SortColumn(tableName,"FULL_REFRESHED_TIME",false);
            sq.addSortColumn(sortColumn);

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if(dataObj != null && !dataObj.isEmpty())
            {
                Iterator itr = dataObj.getRows(tableName);
                while(itr.hasNext())
                {
                    Row r = (Row) itr.next();
                    ArrayList list = new ArrayList();
                    String domainName = (String) r.get("DOMAIN_NAME");
                    // The list is stored in the map before it is filled; later rows for the same
                    // domain fetch the same list and append to it. For example, two rows for one
                    // domain give one list of two maps.
                    if(syncDetails.get(domainName) != null)
                    {
                        list = (ArrayList) syncDetails.get(domainName);
                    }
                    else
                    {
                        syncDetails.put(domainName, list);
                    }
                    HashMap h = new HashMap();
                    h.put("OBJECT_ID", (Long) r.get("OBJECT_ID"));
                    h.put("FULL_REFRESHED_TIME", (Long) r.get("FULL_REFRESHED_TIME"));
                    h.put("DATA_SYNC_ID", (Integer) r.get("DATA_SYNC_ID"));

                    list.add(h);
                }
            }
        }
	catch(Exception e)
	{
            // Errors are printed, and whatever was grouped so far is returned.
            e.printStackTrace();
	}

        return syncDetails;
    }
    
    public static HashMap getSyncSettings(ArrayList<Integer> dataSyncId)
    {
	// Maps each DATA_SYNC_ID to its full-refresh interval in milliseconds, converted by
	// ADSyncHandler.getTimeIntervalInMillis using the row's unit of time.
	HashMap h = new HashMap();
	try		
	{
            String tableName = "ADSADSyncSettings";
            String columnName = "DATA_SYNC_ID";
            // Comparator 8 with the id array selects the settings rows for the given ids.
            Criteria dataSyncIdCriteria = new Criteria(Column.getColumn(tableName,columnName),dataSyncId.toArray(),8);
            DataObject obj = CommonUtil.getPersistence().get(tableName, dataSyncIdCriteria);
            Iterator itr =  obj.getRows(tableName);
            while(itr.hasNext())
            {
                Row r = (Row) itr.next();
                Integer datasyncId = (Integer) r.get(columnName);
                Long fullSyncInterval = (Long) r.get("FULL_REFRESH_INTERVAL");
                // An interval of 0 is replaced by 30 in the row's own unit before conversion.
                if(fullSyncInterval == 0)
                {
                    fullSyncInterval = 30L;
                }
                fullSyncInterval = ADSyncHandler.getTimeIntervalInMillis(fullSyncInterval,(String) r.get("FULL_REFRESH_UNIT_OF_TIME"));
                h.put(datasyncId, fullSyncInterval);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
					
	return h;
    }
	
    public static HashMap getSyncObjectDetails()
    {
        HashMap syncObjectDetails = new HashMap();

        try
        {
            // Reads every object row sorted on PRIORITY_ID with the flag true, through the cached
            // persistence, then runs two more queries for each object.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            query.addSelectColumn(Column.getColumn("ADSADSyncObjects", "*"));
            SortColumn sortColumn = new SortColumn("ADSADSyncObjects","PRIORITY_ID",true);
            query.addSortColumn(sortColumn);

            DataObject obj = CommonUtil.getCachedPersistence().get(query);

            if(!obj.isEmpty())
            {
                Row r;
                Iterator it = obj.getRows("ADSADSyncObjects");
                while(it.hasNext())
                {
                    r = (Row) it.next();

                    Long objectId = (Long) r.get("OBJECT_ID");
                    Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes","OBJECT_ID"),objectId,0);
                    // obj is reassigned to the attribute query, but the outer iterator was taken
                    // from the first data object, so the loop still walks the original object
                    // rows.
                    obj = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);
                    ArrayList objectAttrib = new ArrayList();
                    ArrayList reportTypes = new ArrayList();

                    if(!obj.isEmpty())
                    {
                        Row r1;
                        Iterator it1 = obj.getRows("ADSADSyncObjAttributes");
                        while(it1.hasNext())
                        {
                            r1 = (Row) it1.next();
                            objectAttrib.add((String) r1.get("ATTRIB_LDAP_NAME"));
                        }
                    }

                    // Report types come from ADSADSyncObjVsReportTypes for the same OBJECT_ID.
                    criteria = new Criteria(Column.getColumn("ADSADSyncObjVsReportTypes","OBJECT_ID"),objectId,0);
                    obj = CommonUtil.getPersistence().get("ADSADSyncObjVsReportTypes", criteria);

                    if(!obj.isEmpty())
                    {
                        Row r1;
                        Iterator it1 = obj.getRows("ADSADSyncObjVsReportTypes");
                        while(it1.hasNext())
                        {
                            r1 = (Row) it1.next();
                            reportTypes.add((String) r1.get("REPORT_TYPE"));
                        }
                    }

                    // The result maps OBJECT_ID to ATTRIB_LIST and REPORT_TYPE lists. A HashMap
                    // does not keep insertion order, so the PRIORITY_ID sort does not carry into
                    // the returned map.
                    HashMap m = new HashMap();
                    m.put("ATTRIB_LIST", objectAttrib);
                    m.put("REPORT_TYPE", reportTypes);
                    syncObjectDetails.put(objectId, m);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return syncObjectDetails;
    }

    public static Boolean isReportSyncNode(String baseDN)
    {
        Boolean isSyncNode = Boolean.FALSE;
        String synNodeName = getReportSyncNodeName(baseDN);

        // True only when the node assigned to this base DN has the current node's name.
        if(synNodeName.equals(ADSObjectBuilder.getClusterAdapter().getCurrNodeName()))
        {
            isSyncNode = Boolean.TRUE;
        }

        return isSyncNode;
    }

     public static String getReportSyncNodeName(String baseDN)
     {
        // The cache is created on first use.
        if(reportSyncDomainVsNode == null)
        {
            reportSyncDomainVsNode = new HashMap<String, String>();
        }

        // On a miss, the node of every configured domain is reloaded into the cache, not just the
        // requested DN.
        if(!reportSyncDomainVsNode.containsKey(baseDN))
        {
            String primaryNode = ADSObjectBuilder.getClusterAdapter().getPrimaryNodeName();

            try
            {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
                // Each domain configuration is joined to its report-sync node row and on to the
                // cluster node details, with join types 1 and 2.
                query.addJoin(new Join("ADSDomainConfiguration","ADSReportSyncDomainVsNode",new String[]{"DOMAIN_ID"},new String[]{"DOMAIN_ID"},1));
                query.addJoin(new Join("ADSReportSyncDomainVsNode","ADSClusterNodeDetails",new String[]{"NODE_ID"},new String[]{"NODE_ID"},2));
                query.addSelectColumn(Column.getColumn(null, "*"));

                DataObject dataObj = CommonUtil.getPersistence().get(query);

                if(!dataObj.isEmpty())
                {
                    Iterator<?> rows = dataObj.getRows("ADSDomainConfiguration");

                    while(rows.hasNext())
                    {
                        Row row = (Row) rows.next();
                        String domainDN = (String) row.get("DEFAULT_NAMING_CONTEXT");
                        // A domain with no related node row is assigned the primary node.
                        String syncNode = primaryNode;
                        Row nodeRow = dataObj.getRow("ADSClusterNodeDetails", row);

                        if(nodeRow != null)
                        {
                            syncNode = (String) nodeRow.get("NODE_NAME");
                        }
                        // Entries are keyed by each domain's DEFAULT_NAMING_CONTEXT, so only a
                        // naming-context DN finds its configured node.
                        reportSyncDomainVsNode.put(domainDN, syncNode);
                    }
                }
            }
            catch (DataAccessException exp)
            {
                exp.printStackTrace();
            }

            // Any other base DN, or any DN after a failed query, is cached with the primary node,
            // so later calls for it skip the query.
            if(!reportSyncDomainVsNode.containsKey(baseDN))
            {
                reportSyncDomainVsNode.put(baseDN, primaryNode);
            }
        }

        return reportSyncDomainVsNode.get(baseDN);
    }

// Deletes the AD-Sync results of the base DN whose cookie or USN domain controller is not in dcList.

     public static void deleteSyncDetails(String baseDN, ArrayList dcList)
     {
         try
         {
            // One delete on ADSADSyncResults: BASE_DN must match, and either the COOKIE_DC_NAME
            // condition or the USN_DC_NAME condition must hold, because the two are joined with
            // or.
            Criteria baseDNCriteria =  new Criteria(Column.getColumn("ADSADSyncResults","BASE_DN"),baseDN, 0, false);
            Criteria cookieCriteria = new Criteria(Column.getColumn("ADSADSyncResults","COOKIE_DC_NAME"), dcList.toArray(), 9, false);
            Criteria dcNameCriteria = cookieCriteria.or(new Criteria(Column.getColumn("ADSADSyncResults","USN_DC_NAME"),dcList.toArray(), 9, false));
            Criteria c = baseDNCriteria.and(dcNameCriteria);
            CommonUtil.getPersistence().delete(c);
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
     }
     
     public static void deletePreviousSyncDetails(String domainName,Long objectID)
     {
        try
        {
            // Both values must be non-null; otherwise nothing is deleted.
            if(domainName != null && objectID != null)
            {
                // Removes the synchronization rows that match both this object id and this domain
                // name.
                Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectID,0);
                c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0));
                com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().delete(c);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
