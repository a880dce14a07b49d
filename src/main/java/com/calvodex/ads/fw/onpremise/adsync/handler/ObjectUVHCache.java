/*
 * Keeps in-memory maps from directory object GUIDs and distinguished names to the numeric
 * UNIQUE_ID values stored in the database, so sync code can reuse an object's existing id or mint
 * a new one. One shared instance is built by getInstance, and its constructor runs init. init
 * reads six per-class detail tables, the object-class lookup, primary-group links and further base
 * tables, batch by batch through QueryOptimizer. Lookups and updates pick the per-class map
 * through iDVsobjectClass, which turns an object type id into a class string; any class other than
 * user, group, computer, contact or organizationalUnit uses the other-object maps. GUID writes are
 * serialized on synchronize and DN writes on DNSynchronize.
 */
package com.calvodex.ads.fw.onpremise.adsync.handler;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryOptimizer;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilAdapter;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectUVHCache
{
    private static final Logger LOGGER = Logger.getLogger(ObjectUVHCache.class.getName());
    /**
     * Shared instance; null until the first getInstance call, and replaced wholesale by
     * reInitObjectCache.
     */
    private static ObjectUVHCache handler = null;

    /**
     * Monitor for the GUID maps: held while init runs in the constructor, by getNewUniqueId across
     * its check-and-create, and by addGuidToHash.
     */
    private final Object synchronize;
    protected DBUtilAdapter dbAdapter = null;
    /**
     * Separate monitor for DN map writes in addDnToHash and removeDN, so DN updates do not wait on
     * GUID id generation.
     */
    private final Object DNSynchronize;
    private HashMap<String, Long> userGuidVsUVH;
    private HashMap<String, Long> groupGuidVsUVH;
    private HashMap<String, Long> computerGuidVsUVH;
    private HashMap<String, Long> contactGuidVsUVH;
    /**
     * Object type id to object class string, filled by getADSObjects; every type-id method
     * switches on this value, so an id absent here gives null and the String switch throws
     * NullPointerException.
     */
    public Hashtable<Integer, String> iDVsobjectClass = new Hashtable<Integer, String>();
    private HashMap<String, Long> ouGuidVsUVH;
    private HashMap<String, Long> otherObjGuidVsUVH;
    private HashMap<String, Long> userDNVsUVH;
    private HashMap<String, Long> groupDNVsUVH;
    private HashMap<String, Long> computerDNVsUVH;
    private HashMap<String, Long> contactDNVsUVH;
    private HashMap<String, Long> ouDNVsUVH;
    private HashMap<String, Long> otherObjDNVsUVH;
    /**
     * Object UNIQUE_ID to its primary group's UNIQUE_ID, one group per object; a later put for the
     * same object replaces the earlier group.
     */
    private HashMap<Long, Long> objectUVHVsPrimaryGroupUVH;

    /**
     * Creates the instance lazily, checking handler again inside the class lock so only one thread
     * builds it; if the constructor throws, handler stays null and the next call retries the full
     * load.
     */
    public static ObjectUVHCache getInstance() throws SQLException
    {
        if (ObjectUVHCache.handler == null)
        {
            synchronized (ObjectUVHCache.class)
            {
                if (ObjectUVHCache.handler == null)
                {
                    ObjectUVHCache.handler = new ObjectUVHCache();
                }
            }
        }
        return ObjectUVHCache.handler;
    }

    /**
     * Builds a fresh instance, re-reading every table, and swaps it in without locking; callers
     * that kept the old instance or its maps keep reading the old data.
     */
    public static void reInitObjectCache() throws SQLException
    {
        ObjectUVHCache.handler = new ObjectUVHCache();
    }

    /**
     * Maps and monitors are created before init runs, because init writes into them.
     */
    private ObjectUVHCache() throws SQLException
    {
        this.userGuidVsUVH = new HashMap<>();
        this.groupGuidVsUVH = new HashMap<>();
        this.computerGuidVsUVH = new HashMap<>();
        this.contactGuidVsUVH = new HashMap<>();
        this.ouGuidVsUVH = new HashMap<>();
        this.otherObjGuidVsUVH = new HashMap<>();
        this.userDNVsUVH = new HashMap<>();
        this.groupDNVsUVH = new HashMap<>();
        this.computerDNVsUVH = new HashMap<>();
        this.contactDNVsUVH = new HashMap<>();
        this.ouDNVsUVH = new HashMap<>();
        this.otherObjDNVsUVH = new HashMap<>();
        this.objectUVHVsPrimaryGroupUVH = new HashMap<>();
        this.synchronize = new Object();
        this.DNSynchronize = new Object();

        // If the adapter cannot be obtained the error is only logged and dbAdapter stays null; the
        // maps still load, but getNewUniqueId relies on dbAdapter to mint ids for GUIDs not yet
        // cached.
        try
        {
            this.dbAdapter = (DBUtilAdapter) ObjectFactory.getInstance().getInstance("DBUTIL_IMPL_CLASS");
        }
        catch (final Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }

        synchronized (this.synchronize)
        {
            this.init();
        }
    }

    /**
     * Fills all maps. Order matters: the six per-class tables are loaded first, so
     * getADDetailsFromNonAdsTable adds further rows only to the other-object maps. Any failure is
     * logged and rethrown as an SQLException.
     */
    public void init() throws SQLException
    {
        // init never clears the maps, so calling it again on a live instance merges fresh rows
        // over existing entries rather than dropping stale ones.
        try
        {
            this.getADObjectDetails("ADSADUserGeneralDetails", this.userGuidVsUVH, this.userDNVsUVH);
            this.getADObjectDetails("ADSADComputerGeneralDetails", this.computerGuidVsUVH, this.computerDNVsUVH);
            this.getADObjectDetails("ADSADGroupGeneralDetails", this.groupGuidVsUVH, this.groupDNVsUVH);
            this.getADObjectDetails("ADSADContactGeneralDetails", this.contactGuidVsUVH, this.contactDNVsUVH);
            this.getADObjectDetails("ADSADOUGeneralDetails", this.ouGuidVsUVH, this.ouDNVsUVH);
            this.getADObjectDetails("ADSADOtherObjectGeneralDetails", this.otherObjGuidVsUVH, this.otherObjDNVsUVH);
            // Only getADObjectDetails and getADDetailsFromNonAdsTable can make init fail;
            // getADSObjects and getObjectUVHvsPrimaryGroupUVHfromDB log their own errors and may
            // leave their maps partly filled.
            this.getADSObjects();
            this.getObjectUVHvsPrimaryGroupUVHfromDB();
            this.getADDetailsFromNonAdsTable();
        }
        catch (final Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
            throw new SQLException(e);
        }
    }

    /**
     * Loads GUID and DN ids from each base table that ADSADObjects names beyond the six per-class
     * tables, all into the other-object maps. A base table without a UNIQUE_ID column is skipped;
     * DISTINGUISHED_NAME is read only when the table defines it. Any exception is rethrown
     * unchanged for init to wrap.
     */
    private void getADDetailsFromNonAdsTable() throws Exception
    {
        try
        {
            final Table table = Table.getTable("ADSADObjects");
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn("ADSADObjects", "*"));
            // object types whose base table is not one of the tables already loaded in init()
            final Criteria c = new Criteria(Column.getColumn("ADSADObjects", "BASE_TABLE_NAME"),
                    new String[] { "ADSADUserGeneralDetails", "ADSADComputerGeneralDetails", "ADSADOUGeneralDetails", "ADSADGroupGeneralDetails", "ADSADContactGeneralDetails", "ADSADOtherObjectGeneralDetails" }, 9);
            selectQuery.setCriteria(c);
            final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            final Iterator iterator = dataObject.getRows("ADSADObjects");
            while (iterator.hasNext())
            {
                final Row row = (Row) iterator.next();
                // BASE_TABLE_NAME must be non-null, as toString on a null value throws and aborts
                // the whole load.
                final String baseTable = row.get("BASE_TABLE_NAME").toString();
                final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTable));
                query.addSelectColumn(Column.getColumn(baseTable, "OBJECT_GUID"));
                TableDefinition tb = MetaDataUtil.getTableDefinitionByName(baseTable);
                // The table's metadata decides which columns are selected: without UNIQUE_ID there
                // is no id to cache, so the table is skipped.
                if (!tb.hasColumn("UNIQUE_ID"))
                {
                    continue;
                }
                query.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID"));
                if (tb.hasColumn("DISTINGUISHED_NAME"))
                {
                    query.addSelectColumn(Column.getColumn(baseTable, "DISTINGUISHED_NAME"));
                }
                // Each Criteria from queryOptimizer, built on this table's UNIQUE_ID column,
                // replaces the query's criteria, and the rows it selects are merged into the maps;
                // the same query object is reused for every batch.
                final QueryOptimizer queryOptimizer = new QueryOptimizer(baseTable, null, Arrays.asList("UNIQUE_ID"), (Criteria) null, DBHandler.getPersistence(), QueryOptimizer.READ_LIMIT, true);
                while (queryOptimizer.hasNext())
                {
                    final Criteria rangeCrit = queryOptimizer.next();
                    query.setCriteria(rangeCrit);
                    final DataObject tableObject = CommonUtil.getPersistence().get(query);
                    final Iterator tableRows = tableObject.getRows(baseTable);
                    while (tableRows.hasNext())
                    {
						final Row tableRow = (Row) tableRows.next();
						final Long uniqueId = Long.valueOf(tableRow.get("UNIQUE_ID").toString());
                        final String objectGuid = tableRow.get("OBJECT_GUID").toString();
                        // The column check repeats per row because the same loop serves tables
                        // with and without a DN column; null DNs are never stored.
                        if (tb.hasColumn("DISTINGUISHED_NAME"))
                        {
                            final String distinguishName = (String) tableRow.get("DISTINGUISHED_NAME");
                            if (distinguishName != null)
                            {
                                this.otherObjDNVsUVH.put(distinguishName, uniqueId);
                            }
                        }
                        // Rows from several base tables share otherObjGuidVsUVH, so a GUID met
                        // twice keeps the UNIQUE_ID of the last row read.
                        this.otherObjGuidVsUVH.put(objectGuid, uniqueId);
                    }
                }
            }
        }
        catch (final Exception e)
        {
            throw e;
        }
    }

    /**
     * Fills iDVsobjectClass from ADSADObjects rows chosen by the OBJECT_CLASS criteria. Errors are
     * logged, not thrown; Hashtable rejects null keys and values, so a row with a null OBJECT_ID
     * or OBJECT_CLASS throws inside the loop and the remaining rows are not loaded.
     */
    private void getADSObjects()
    {
        try
        {
            final DataObject obj = CommonUtil.getPersistence().get("ADSADObjects",
                    new Criteria(Column.getColumn("ADSADObjects", "OBJECT_CLASS"), (Object) "", 1));
            final Iterator iterator = obj.getRows("ADSADObjects");
            while (iterator.hasNext())
            {
                final Row row = (Row) iterator.next();
                final String objectClass = (String) row.get("OBJECT_CLASS");
                final Integer objectId = (Integer) row.get("OBJECT_ID");
                this.iDVsobjectClass.put(objectId, objectClass);
            }
        }
        catch (final Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
    }

    /**
     * Builds objectUVHVsPrimaryGroupUVH from linked-attribute rows that match primarGroupCrit:
     * BACKLINK_OBJECT_ID is the object and FRONTLINK_OBJECT_ID its primary group. Errors are
     * logged, and the map keeps whatever batches were read before the failure.
     */
    private void getObjectUVHvsPrimaryGroupUVHfromDB()
    {
        try
        {
            final Table table = Table.getTable("ADSADLinkedAttrMemberDetails");
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn("ADSADLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSADLinkedAttrMemberDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSADLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID"));
            final Criteria primarGroupCrit = new Criteria(Column.getColumn("ADSADLinkedAttrMemberDetails", "IS_PRIMARY_GROUP_LINK"), (Object) 1, 0);
            final QueryOptimizer queryOptimizer = new QueryOptimizer("ADSADLinkedAttrMemberDetails", null, Arrays.asList("UNIQUE_ID"), primarGroupCrit, DBHandler.getPersistence(), QueryOptimizer.READ_LIMIT, true);
            while (queryOptimizer.hasNext())
            {
                Criteria criteria = queryOptimizer.next();
                // Adding primarGroupCrit with and() keeps the primary-group filter on every batch,
                // since setCriteria replaces whatever criteria the query had.
                criteria = criteria.and(primarGroupCrit);
                selectQuery.setCriteria(criteria);
                final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                final Iterator it = dataObject.getRows("ADSADLinkedAttrMemberDetails");
                while (it.hasNext())
                {
                    final Row row = (Row) it.next();
                    final Long primaryGroupUVHId = Long.valueOf(row.get("FRONTLINK_OBJECT_ID").toString());
                    final Long objectUVHId = Long.valueOf(row.get("BACKLINK_OBJECT_ID").toString());
                    // An object with several primary-group rows keeps only the group from the last
                    // row read.
                    this.objectUVHVsPrimaryGroupUVH.put(objectUVHId, primaryGroupUVHId);
                }
            }
        }
        catch (final Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
    }

    /**
     * Reads OBJECT_GUID, UNIQUE_ID and DISTINGUISHED_NAME from one detail table batch by batch
     * into the two given maps. GUID and UNIQUE_ID must be non-null and UNIQUE_ID numeric, or
     * toString or Long.valueOf throws and the exception reaches init. Example: a row with GUID G,
     * id 7 and a null DN adds G to 7 in guidVsUVH and nothing to dnVsUVH.
     */
    private void getADObjectDetails(final String tableName, final HashMap<String, Long> guidVsUVH, final HashMap<String, Long> dnVsUVH) throws Exception
    {
        final Table table = Table.getTable(tableName);
        final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(table);
        selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));

        final QueryOptimizer queryOptimizer = new QueryOptimizer(tableName, null, Arrays.asList("UNIQUE_ID"), (Criteria) null, DBHandler.getPersistence(), QueryOptimizer.READ_LIMIT, true);
        while (queryOptimizer.hasNext())
        {
            final Criteria criteria = queryOptimizer.next();
            selectQuery.setCriteria(criteria);
            final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            final Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext())
            {
                final Row row = (Row) iterator.next();
                final Long uniqueId = Long.valueOf(row.get("UNIQUE_ID").toString());
                final String objectGuid = row.get("OBJECT_GUID").toString();
                final String distinguishName = (String) row.get("DISTINGUISHED_NAME");
                guidVsUVH.put(objectGuid, uniqueId);
                if (distinguishName != null)
                {
                    dnVsUVH.put(distinguishName, uniqueId);
                }
            }
        }
    }

    /**
     * These getters return the cache's own map objects, not copies, so a caller's change is seen
     * by every later lookup and is made without either monitor.
     */
    public HashMap<Long, Long> getObjectUVHVsPrimaryGroupUVH()
    {
        return this.objectUVHVsPrimaryGroupUVH;
    }

    public HashMap<String, Long> getUserGuidVsUVH()
    {
        return this.userGuidVsUVH;
    }

    public HashMap<String, Long> getGroupGuidVsUVH()
    {
        return this.groupGuidVsUVH;
    }

    public HashMap<String, Long> getComputerGuidVsUVH()
    {
        return this.computerGuidVsUVH;
    }

    public HashMap<String, Long> getContactGuidVsUVH()
    {
        return this.contactGuidVsUVH;
    }

    public HashMap<String, Long> getOUGuidVsUVH()
    {
        return this.ouGuidVsUVH;
    }

    public HashMap<String, Long> getOtherObjGuidVsUVH()
    {
        return this.otherObjGuidVsUVH;
    }

    public HashMap<String, Long> getUserDNVsUVH()
    {
        return this.userDNVsUVH;
    }

    public HashMap<String, Long> getGroupDNVsUVH()
    {
        return this.groupDNVsUVH;
    }

    public HashMap<String, Long> getComputerDNVsUVH()
    {
        return this.computerDNVsUVH;
    }

    public HashMap<String, Long> getContactDNVsUVH()
    {
        return this.contactDNVsUVH;
    }

    public HashMap<String, Long> getOuDNVsUVH()
    {
        return this.ouDNVsUVH;
    }

    public HashMap<String, Long> getOtherObjDNVsUVH()
    {
        return this.otherObjDNVsUVH;
    }

    /**
     * Picks the GUID map by the type id's class string: an id mapped to "organizationalUnit" gives
     * ouGuidVsUVH, and any class outside the five named cases gives otherObjGuidVsUVH. An unknown
     * id makes obj null and the switch throws NullPointerException.
     */
    public HashMap<String, Long> getGuidVsUVH(final Integer objectTypeId)
    {
        final String obj = iDVsobjectClass.get(objectTypeId);
        switch (obj)
        {
            case "user":
            {
                return this.userGuidVsUVH;
            }
            case "group":
            {
                return this.groupGuidVsUVH;
            }
            case "computer":
            {
                return this.computerGuidVsUVH;
            }
            case "contact":
            {
                return this.contactGuidVsUVH;
            }
            case "organizationalUnit":
            {
                return this.ouGuidVsUVH;
            }
            default:
            {
                return this.otherObjGuidVsUVH;
            }
        }
    }

    /**
     * Returns the cached UNIQUE_ID for guid as a string, or mints one through dbAdapter for the
     * table's UNIQUE_ID column and caches it. Lookup and insert happen under one hold of
     * synchronize, so concurrent calls for the same GUID get the same id; addGuidToHash re-enters
     * that monitor, which Java allows. DN maps are not touched here.
     */
    public String getNewUniqueId(final String guid, final Integer objectTypeID, final String table) throws Exception
    {
        String uniqueId;
        synchronized (this.synchronize)
        {
            final HashMap<String, Long> guidVsUVH = this.getGuidVsUVH(objectTypeID);
            final Long currentUniqueId = guidVsUVH.get(guid);
            if (currentUniqueId == null)
            {
                uniqueId = this.dbAdapter.generateUniqueId(table, "UNIQUE_ID").toString();
                this.addGuidToHash(uniqueId, guid, objectTypeID);
            }
            else
            {
                uniqueId = currentUniqueId.toString();
            }
        }
        return uniqueId;
    }

    /**
     * Stores guid to uniqueId in the map for the type's class; uniqueId must be a decimal number
     * string, since Long.valueOf parses it. The class is looked up before the lock is taken.
     */
    private void addGuidToHash(final String uniqueId, final String guid, final Integer objectTypeId)
    {
        final String obj = iDVsobjectClass.get(objectTypeId);
        synchronized (this.synchronize)
        {
            switch (obj)
            {
                case "user":
                {
                    this.userGuidVsUVH.put(guid, Long.valueOf(uniqueId));
                    break;
                }
                case "group":
                {
                    this.groupGuidVsUVH.put(guid, Long.valueOf(uniqueId));
                    break;
                }
                case "computer":
                {
                    this.computerGuidVsUVH.put(guid, Long.valueOf(uniqueId));
                    break;
                }
                case "contact":
                {
                    this.contactGuidVsUVH.put(guid, Long.valueOf(uniqueId));
                    break;
                }
                case "organizationalUnit":
                {
                    this.ouGuidVsUVH.put(guid, Long.valueOf(uniqueId));
                    break;
                }
                default:
                {
                    this.otherObjGuidVsUVH.put(guid, Long.valueOf(uniqueId));
                    break;
                }
            }
        }
    }

    /**
     * Stores dn to uvhId in the type's DN map under DNSynchronize; an existing entry for the same
     * DN is overwritten, and other DNs already mapped to uvhId stay.
     */
    public void addDnToHash(final String dn, final Long uvhId, final Integer objectTypeId)
    {
        final String obj = iDVsobjectClass.get(objectTypeId);
        synchronized (this.DNSynchronize)
        {
            switch (obj)
            {
                case "user":
                {
                    this.userDNVsUVH.put(dn, uvhId);
                    break;
                }
                case "group":
                {
                    this.groupDNVsUVH.put(dn, uvhId);
                    break;
                }
                case "computer":
                {
                    this.computerDNVsUVH.put(dn, uvhId);
                    break;
                }
                case "contact":
                {
                    this.contactDNVsUVH.put(dn, uvhId);
                    break;
                }
                case "organizationalUnit":
                {
                    this.ouDNVsUVH.put(dn, uvhId);
                    break;
                }
                default:
                {
                    this.otherObjDNVsUVH.put(dn, uvhId);
                    break;
                }
            }
        }
    }

    /**
     * Records or replaces one object's primary group; unlike the GUID and DN writers it takes no
     * lock.
     */
    public void setObjectUVHVsPrimaryGroupUVH(final Long objectUVHId, final Long primaryGroupUVHId)
    {
        this.objectUVHVsPrimaryGroupUVH.put(objectUVHId, primaryGroupUVHId);
    }

    /**
     * Searches the GUID maps in a fixed order (user, group, computer, contact, OU, other) and
     * returns the first hit, or null if guid is in none; each hit reads its map twice.
     */
    public Long getUniqueId(final String guid)
    {
        if (this.userGuidVsUVH.get(guid) != null)
        {
            return this.userGuidVsUVH.get(guid);
        }
        if (this.groupGuidVsUVH.get(guid) != null)
        {
            return this.groupGuidVsUVH.get(guid);
        }
        if (this.computerGuidVsUVH.get(guid) != null)
        {
            return this.computerGuidVsUVH.get(guid);
        }
        if (this.contactGuidVsUVH.get(guid) != null)
        {
            return this.contactGuidVsUVH.get(guid);
        }
        if (this.ouGuidVsUVH.get(guid) != null)
        {
            return this.ouGuidVsUVH.get(guid);
        }
        if (this.otherObjGuidVsUVH.get(guid) != null)
        {
            return this.otherObjGuidVsUVH.get(guid);
        }
        return null;
    }

    /**
     * Looks only in the map for the type's class, so a GUID cached under another class returns
     * null here.
     */
    public Long getUniqueId(final String guid, final Integer objectTypeId)
    {
        final String obj = iDVsobjectClass.get(objectTypeId);
        switch (obj)
        {
            case "user":
            {
                return this.userGuidVsUVH.get(guid);
            }
            case "group":
            {
                return this.groupGuidVsUVH.get(guid);
            }
            case "computer":
            {
                return this.computerGuidVsUVH.get(guid);
            }
            case "contact":
            {
                return this.contactGuidVsUVH.get(guid);
            }
            case "organizationalUnit":
            {
                return this.ouGuidVsUVH.get(guid);
            }
            default:
            {
                return this.otherObjGuidVsUVH.get(guid);
            }
        }
    }

    /**
     * Same dispatch as getUniqueId with a type id, but over the DN maps; null when the DN is not
     * cached.
     */
    public Long getUniqueIdForDN(final String dn, final Integer objectTypeId)
    {
        final String obj = iDVsobjectClass.get(objectTypeId);
        switch (obj)
        {
            case "user":
            {
                return this.userDNVsUVH.get(dn);
            }
            case "group":
            {
                return this.groupDNVsUVH.get(dn);
            }
            case "computer":
            {
                return this.computerDNVsUVH.get(dn);
            }
            case "contact":
            {
                return this.contactDNVsUVH.get(dn);
            }
            case "organizationalUnit":
            {
                return this.ouDNVsUVH.get(dn);
            }
            default:
            {
                return this.otherObjDNVsUVH.get(dn);
            }
        }
    }

    /**
     * Removes a DN entry whose value is uvh from the type's DN map and reports whether one was
     * removed. Removing through values() deletes a single matching entry, so if two DNs map to the
     * same id, one call leaves the other in place.
     */
    public Boolean removeDN(final Integer objectTypeId, final Long uvh)
    {
        synchronized (this.DNSynchronize)
        {
            final String obj = iDVsobjectClass.get(objectTypeId);
            Boolean b;
            switch (obj)
            {
                case "user":
                {
                    return this.userDNVsUVH.values().remove(uvh);
                }
                case "group":
                {
                    return this.groupDNVsUVH.values().remove(uvh);
                }
                case "computer":
                {
                    return this.computerDNVsUVH.values().remove(uvh);
                }
                case "contact":
                {
                    return this.contactDNVsUVH.values().remove(uvh);
                }
                case "organizationalUnit":
                {
                    return this.ouDNVsUVH.values().remove(uvh);
                }
                default:
                {
                    b = this.otherObjDNVsUVH.values().remove(uvh);
                    break;
                }
            }
            return b;
        }
    }

    /**
     * True if any DN in the type's map maps to uvh; containsValue scans the whole map, so the cost
     * grows with its size, and no lock is taken.
     */
    public Boolean hasDN(final Integer objectTypeId, final Long uvh)
    {
        final String obj = iDVsobjectClass.get(objectTypeId);
        switch (obj)
        {
            case "user":
            {
                return this.userDNVsUVH.containsValue(uvh);
            }
            case "group":
            {
                return this.groupDNVsUVH.containsValue(uvh);
            }
            case "computer":
            {
                return this.computerDNVsUVH.containsValue(uvh);
            }
            case "contact":
            {
                return this.contactDNVsUVH.containsValue(uvh);
            }
            case "organizationalUnit":
            {
                return this.ouDNVsUVH.containsValue(uvh);
            }
            default:
            {
                return this.otherObjDNVsUVH.containsValue(uvh);
            }
        }
    }
}
