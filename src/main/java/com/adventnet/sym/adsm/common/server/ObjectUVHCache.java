/*
 * Keeps in-memory maps from directory object GUIDs and distinguished names to numeric unique IDs,
 * one map per object kind, loaded from the detail tables when the singleton is first built. The
 * reverse maps (ID to GUID, ID to DN) are held through soft references and rebuilt from the
 * forward maps whenever the collector has cleared them. When a GUID has no ID yet, a new one is
 * made from the mapping table's unique-value generator, cached, and queued as a row for
 * ADSMADUVHVsGuidMapping; updateDB later hands the queued rows to QueueHandler for posting. In a
 * cluster, a node that is not master for the domain asks the master for new IDs and for the
 * posting, and local changes are sent through ClusterWideChangeHandler; changes from other nodes
 * arrive through updateCacheFromMaster. GUID-side writes run under syncObj, DN-side writes under
 * syncDN, and requests to the master under syncMNode.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterWideChangeHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ObjectUVHCache {
    private static Logger logger = Logger.getLogger("ADSyncLogger");
    /**
     * Columns registered with the queue for the mapping table; addDBRowValue builds each queued
     * row in this same order: unique ID, GUID, object type ID, domain name.
     */
    private final String[] OBJECT_TABLE_COLUMNS = {"UNIQUE_ID", "OBJECT_GUID", "OBJECT_TYPE_ID", "DOMAIN_NAME"};
    
    /**
     * Declared volatile so that the double-checked creation in getInstance never hands another
     * thread a reference to a partly built instance.
     */
    private static volatile ObjectUVHCache handler = null;
    /**
     * Held while adding GUID entries, while rebuilding uvhVsGuidSR, and while creating a new ID,
     * so that two threads cannot make two IDs for the same GUID on one node.
     */
    private Object syncObj = null;
    /**
     * Held while DN maps are changed and while uvhVsDNSR is rebuilt; the DN getters read without
     * it.
     */
    private Object syncDN = null;
    /**
     * Serializes the recheck-then-ask-master sequence on a non-master node, so concurrent misses
     * for one GUID send a single request after the first one fills the cache.
     */
    private Object syncMNode = null;
    /**
     * Queue handle returned by registerForUpdate at the end of init; addDBRowValue and updateDB
     * both pass it back to QueueHandler.
     */
    private Long objectTableQueueID = null;
    /**
     * Object class ID of the mapping table; addDBRowValue uses it to pick the queue that receives
     * new rows.
     */
    private Integer objectTableObjId = null;
    /**
     * GUID maps per kind; the methods keyed by type ID use 1 user, 2 group, 3 computer, 4 contact,
     * 5 OU, and any other value the "other" map. A GUID repeated in the source table keeps the
     * last row's ID.
     */
    private HashMap<String,Long> userGuidVsUVH = null;
    private HashMap<String,Long> groupGuidVsUVH = null;
    private HashMap<String,Long> computerGuidVsUVH = null;
    private HashMap<String,Long> contactGuidVsUVH = null;
    private HashMap<String,Long> ouGuidVsUVH = null;
    private HashMap<String,Long> otherObjGuidVsUVH = null;
    /**
     * Filled from ADSMAttributeSchemaDetails in init; it has no DN counterpart and is not part of
     * the reverse GUID map or the search in getUniqueId(String).
     */
    private HashMap<String,Long> attributeSchemaGuidVsUVH = null;
    
    /**
     * DN maps per kind, filled from the same rows as the GUID maps; addDnToHash keeps them current
     * when an object's DN changes.
     */
    private HashMap<String,Long> userDNVsUVH = null;
    private HashMap<String,Long> groupDNVsUVH = null;
    private HashMap<String,Long> computerDNVsUVH = null;
    private HashMap<String,Long> contactDNVsUVH = null;
    private HashMap<String,Long> ouDNVsUVH = null;
    private HashMap<String,Long> otherObjDNVsUVH = null;
    
    /**
     * Object ID to primary group ID, loaded from primary-group link rows and updated through
     * setObjectUVHVsPrimaryGroupUVH; it is read and written without a lock.
     */
    private HashMap<Long,Long> objectUVHVsPrimaryGroupUVH = null;
    /**
     * Reverse maps behind soft references, so the collector may clear them under memory pressure;
     * getGuid and getDN rebuild a cleared map from the forward maps, while addGUID and addDN skip
     * it because that rebuild will include the new entry.
     */
    private SoftReference<HashMap<Long,String>> uvhVsGuidSR = null;
    private SoftReference<HashMap<Long,String>> uvhVsDNSR = null;
    
    /**
     * The first caller pays for the whole database load and queue registration done by the
     * constructor; later callers only read the volatile field. If the constructor throws, handler
     * stays null and the next call tries again.
     */
    public static ObjectUVHCache getInstance() {
        if(handler == null) {
            synchronized (ObjectUVHCache.class) {
                if (handler == null) {
                    handler = new ObjectUVHCache();
                }
            }
        }
        return handler;
    }
    
    /**
     * The maps and lock objects must exist before init fills them, and initSR must run after init,
     * because the reverse maps are built from whatever the forward maps hold at that moment; run
     * earlier, they would stay empty until the collector cleared them.
     */
    private ObjectUVHCache() {
        logger.log(Level.INFO,"Creating new ObjectUVHCache !!");
        userGuidVsUVH = new HashMap<String,Long>();
        groupGuidVsUVH = new HashMap<String,Long>();
        computerGuidVsUVH = new HashMap<String,Long>();
        contactGuidVsUVH = new HashMap<String,Long>();
        ouGuidVsUVH = new HashMap<String,Long>();
        otherObjGuidVsUVH = new HashMap<String,Long>();
        attributeSchemaGuidVsUVH = new HashMap<String,Long>();
        
        userDNVsUVH = new HashMap<String,Long>();
        groupDNVsUVH = new HashMap<String,Long>();
        computerDNVsUVH = new HashMap<String,Long>();
        contactDNVsUVH = new HashMap<String,Long>();
        ouDNVsUVH = new HashMap<String,Long>();
        otherObjDNVsUVH = new HashMap<String,Long>();
        
        objectUVHVsPrimaryGroupUVH = new HashMap<Long,Long>();
        syncObj = new Object();
        syncDN = new Object();
        syncMNode = new Object();
        init();
        initSR();
    }
    
    /**
     * Builds both reverse maps, each under the lock for its own side, so a concurrent add on that
     * side cannot run during the copy.
     */
    private void initSR(){
        logger.log(Level.FINE,"initating all soft references in ObjectUVHCache !!");
        synchronized (syncDN) {
        	uvhVsDNSR = new SoftReference<HashMap<Long,String>>(getUVHVsDNMap());
        }
        synchronized (syncObj) {
        	uvhVsGuidSR = new SoftReference<HashMap<Long,String>>(getUVHVsGuidMap());
        }
        
    }
    
    /**
     * Called from getGuid when the soft reference is missing or cleared; it replaces the reference
     * with a fresh inversion of the six GUID maps.
     */
    private void reInitGUIDSR(){
        logger.log(Level.FINE,"initating guid soft references in ObjectUVHCache !!");
        synchronized (syncObj) {
        	uvhVsGuidSR = new SoftReference<HashMap<Long,String>>(getUVHVsGuidMap());
        }
    }
    
    /**
     * Called from getDN when the soft reference is missing or cleared; it replaces the reference
     * with a fresh inversion of the six DN maps.
     */
    private void reInitDNSR(){
        logger.log(Level.FINE,"initating dn soft references in ObjectUVHCache !!");
        synchronized (syncDN) {
        	uvhVsDNSR = new SoftReference<HashMap<Long,String>>(getUVHVsDNMap());
        }
        
    }
    
    /**
     * Runs eight independent queries, each in its own try block: a failure prints the stack trace,
     * leaves that map empty or partly filled, and moves on to the next table. The shared
     * connection and dataSet variables are closed in each finally before the next query reuses
     * them. Queue registration at the end is outside any try, so an exception there leaves the
     * constructor.
     */
    private void init() {
        logger.log(Level.FINE,"init in ObjectUVHCache !!");
        Long startTime = System.currentTimeMillis();
        Connection connection = null;
        DataSet dataSet = null;
        
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // Each row adds one entry to both the GUID map and the DN map of this kind, both
            // pointing at the same ID.
            while (dataSet.next()) {
                Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                String distinguishName = (String) dataSet.getValue("DISTINGUISHED_NAME");
                userGuidVsUVH.put(objectGuid, uniqueId);
                userDNVsUVH.put(distinguishName,uniqueId);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMComputerGeneralDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                String distinguishName = (String) dataSet.getValue("DISTINGUISHED_NAME");
                computerGuidVsUVH.put(objectGuid, uniqueId);
                computerDNVsUVH.put(distinguishName,uniqueId);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        try {
            Table table = Table.getTable("ADSMGroupGeneralDetails");
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                String distinguishName = (String) dataSet.getValue("DISTINGUISHED_NAME");
                groupGuidVsUVH.put(objectGuid, uniqueId);
                groupDNVsUVH.put(distinguishName,uniqueId);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        
        try {
            Table table = Table.getTable("ADSMContactGeneralDetails");
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "DISTINGUISHED_NAME"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                String distinguishName = (String) dataSet.getValue("DISTINGUISHED_NAME");
                contactGuidVsUVH.put(objectGuid, uniqueId);
                contactDNVsUVH.put(distinguishName,uniqueId);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        
        try {
            Table table = Table.getTable("ADSMOUDetails");
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                String distinguishName = (String) dataSet.getValue("DISTINGUISHED_NAME");
                ouGuidVsUVH.put(objectGuid, uniqueId);
                ouDNVsUVH.put(distinguishName,uniqueId);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        
        try {
            Table table = Table.getTable("ADSMOtherObjectGeneralDetails");
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn("ADSMOtherObjectGeneralDetails", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMOtherObjectGeneralDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMOtherObjectGeneralDetails", "DISTINGUISHED_NAME"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                String distinguishName = (String) dataSet.getValue("DISTINGUISHED_NAME");
                otherObjGuidVsUVH.put(objectGuid, uniqueId);
                otherObjDNVsUVH.put(distinguishName,uniqueId);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        
        try {
            Table table = Table.getTable("ADSMLinkedAttrMemberDetails");
            SelectQuery selectQuery = new SelectQueryImpl(table);
			// Reads link rows filtered on IS_PRIMARY_GROUP_LINK; each one maps the backlink object
			// ID to the frontlink object ID, read here as object to primary group.
			selectQuery.addSelectColumn(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "IS_PRIMARY_GROUP_LINK"), 1, 0));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Long primaryGroupUVHId = (Long) dataSet.getValue("FRONTLINK_OBJECT_ID");
                Long objectUVHId = (Long) dataSet.getValue("BACKLINK_OBJECT_ID");
                objectUVHVsPrimaryGroupUVH.put(objectUVHId, primaryGroupUVHId);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        
        // Attribute schema rows have no DN, so only the GUID map is filled here.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeSchemaDetails"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeSchemaDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeSchemaDetails", "UNIQUE_ID"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                attributeSchemaGuidVsUVH.put(objectGuid, uniqueId);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        Long endTime = System.currentTimeMillis();
        logger.log(Level.FINE,"Initializing ObjectUVHCache caches took " + (endTime - startTime) + " ms");
        
        logger.log(Level.FINE,"Registering queue in ObjectUVHCache !!");
        // The object class for the mapping table must be looked up before registerForUpdate,
        // because getObjectTableIds sends this ID in the registration.
        objectTableObjId = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("ADSMADUVHVsGuidMapping", "objectDetails").getId();
        objectTableQueueID = QueueHandler.getInstance().registerForUpdate(getObjectTableIds(), getObjectTableColumns());
        logger.log(Level.FINE,"Finished registering queue in ObjectUVHCache !!");
    }
    
    /**
     * Single-element list holding the mapping table's object class ID, in the form
     * registerForUpdate takes.
     */
    private ArrayList<Integer> getObjectTableIds() {
        ArrayList<Integer> objectIds = new ArrayList<Integer>();
        objectIds.add(objectTableObjId);
		return objectIds;
	}
    
    /**
     * Maps the mapping table name to the four columns in OBJECT_TABLE_COLUMNS, copied in their
     * order into a new list on each call.
     */
    private Hashtable<String, ArrayList<String>> getObjectTableColumns() {
		Hashtable<String, ArrayList<String>> hash = new Hashtable<String, ArrayList<String>>();
		ArrayList<String> columns = new ArrayList<String>();
		for (int j = 0; j < OBJECT_TABLE_COLUMNS.length; j++) {
			columns.add(OBJECT_TABLE_COLUMNS[j]);
		}
		hash.put("ADSMADUVHVsGuidMapping", columns);
		return hash;
	}
    
    /**
     * Each lookup is a plain HashMap get without a lock; it returns null for an unknown or null
     * GUID and does not create IDs.
     */
    public Long getUserUVH(String guid) {
        return userGuidVsUVH.get(guid);
    }
    
    public Long getComputerUVH(String guid) {
        return computerGuidVsUVH.get(guid);
    }
    
    public Long getGroupUVH(String guid) {
        return groupGuidVsUVH.get(guid);
    }
    
    public Long getContactUVH(String guid) {
        return contactGuidVsUVH.get(guid);
    }
    
    public Long getOUUVH(String guid) {
        return ouGuidVsUVH.get(guid);
    }
    
    public Long getOtherObjUVH(String guid) {
        return otherObjGuidVsUVH.get(guid);
    }
    
    /**
     * The DN lookups work the same way: an exact string match on the stored DN, with null when the
     * DN was never loaded or added.
     */
    public Long getUserUVHFromDN(String dn) {
        return userDNVsUVH.get(dn);
    }
    
    public Long getComputerUVHFromDN(String dn) {
        return computerDNVsUVH.get(dn);
    }
    
    public Long getGroupUVHFromDN(String dn) {
        return groupDNVsUVH.get(dn);
    }
    
    public Long getContactUVHFromDN(String dn) {
        return contactDNVsUVH.get(dn);
    }
    
    public Long getOUUVHFromDN(String dn) {
        return ouDNVsUVH.get(dn);
    }
    
    public Long getOtherObjUVHFromDN(String dn) {
        return otherObjDNVsUVH.get(dn);
    }
    
    /**
     * Returns null when no primary-group link is known for the object ID.
     */
    public Long getPrimaryGroupUVH(Long objUVH) {
        return objectUVHVsPrimaryGroupUVH.get(objUVH);
    }
    
    /**
     * Adds a null check and string form to getUniqueId(String, String): for example, a cached ID
     * 1042 comes back as "1042", and a miss is logged and returns null.
     */
    public static String getUniqueIdStr(String baseTableName,String guid) {
        Long uniqueId = getUniqueId(baseTableName , guid);
        if(uniqueId == null) {
            logger.log(Level.INFO,"UniqueID String is null for guid " + guid + " !!");
            return null;
        }
        return uniqueId.toString();
    }
    
    /**
     * Picks the GUID map from the detail table name; any other name falls out of the switch, is
     * logged, and returns null. A null table name throws NullPointerException from the string
     * switch.
     */
    public static Long getUniqueId(String baseTableName,String guid) {
        ObjectUVHCache obj = getInstance();
        switch(baseTableName) {
            case "ADSMUserGeneralDetails":
            return obj.getUserUVH(guid); 
            
            case "ADSMComputerGeneralDetails":
            return obj.getComputerUVH(guid); 
            
            case "ADSMGroupGeneralDetails":
            return obj.getGroupUVH(guid); 
            
            case "ADSMContactGeneralDetails":
            return obj.getContactUVH(guid); 
            
            case "ADSMOUDetails":
            return obj.getOUUVH(guid); 
            
            case "ADSMOtherObjectGeneralDetails":
            return obj.getOtherObjUVH(guid); 
        }
        logger.log(Level.INFO,"UniqueID is null for guid " + guid + " !!");
        return null;
    }
    
    /**
     * Picks the map from the type ID; any value other than 1 to 5, such as 0 or 9, uses the
     * other-objects map. A null type ID throws NullPointerException when it is unboxed for the
     * switch.
     */
    public static Long getUniqueId(Integer objectTypeId,String guid) {
        ObjectUVHCache obj = getInstance();
        switch(objectTypeId) {
            case 1 : return obj.getUserUVH(guid);
            case 2 : return obj.getGroupUVH(guid);
            case 3 : return obj.getComputerUVH(guid);
            case 4 : return obj.getContactUVH(guid);
            case 5 : return obj.getOUUVH(guid);
            default : return obj.getOtherObjUVH(guid);
        }
    }
    
    /**
     * Cached IDs return at once; a miss falls through to getNewUniqueIdForGuid, which may contact
     * the master node or create and queue a new ID. For example, type 2 with an unknown GUID ends
     * there, not in a null result.
     */
    public static String getUniqueIdForGuid(String guid , Integer objectTypeID, String domainName) throws Exception {
        Long uniqueId = getUniqueId(objectTypeID, guid);
        if(uniqueId != null) {
            return uniqueId.toString();
        }
        return getInstance().getNewUniqueIdForGuid(guid, objectTypeID, domainName);
    }
    
    /**
     * Chooses one of two routes: a non-master cluster node gets the ID from the master, and every
     * other node creates it locally.
     */
    private String getNewUniqueIdForGuid(String guid, Integer objectTypeID, String domainName) throws Exception {
        logger.log(Level.FINE,"Generetaing new unique ID. for guid : " + guid);
        String uniqueId = null;
        
        // The master check uses the domain's default naming context, so a node can be master for
        // some domains and not for others.
        if(ClusterUtil.isClusteringEnabled() && !ClusterUtil.isMasterNode(DomainUtil.getDefaultNamingContext(domainName))) {
            try {
                
                // The cache is checked again under syncMNode because another thread may have
                // received an ID for this GUID while this one waited.
                synchronized (syncMNode) {
                    Long uvh = getUniqueId(objectTypeID, guid);
                    if(uvh != null) {
                        return uvh.toString();
                    }
                    return getNewUniqueIdFromMaster(guid, objectTypeID, domainName);
                }
            }
            catch(Exception exp) {
                // Any failure on the master route, including the remote call, falls back to
                // reading the persisted mapping row; if that finds nothing, the original exception
                // is rethrown to the caller.
                logger.log(Level.INFO,"ObjectUVHCache -- Unable to get guid from master node, trying in DB for guid : " + guid);
                uniqueId = getUniqueIDFromDB(guid);
                if(uniqueId == null) {
                    logger.log(Level.SEVERE,"ObjectUVHCache -- Unable to get guid from master node, nor DB : " + guid);
                    throw exp;
                }
                // The ID read from the table is cached only on this node through addGuidToHash,
                // not through the cluster-wide variant.
                synchronized (syncObj) {
                    addGuidToHash(uniqueId , guid , objectTypeID);
                }
                return uniqueId;
            }
        }
        
        // Checking again under syncObj makes sure a GUID that another thread just created is
        // returned rather than given a second ID.
        synchronized (syncObj) {
            Long currentUniqueId = getUniqueId(objectTypeID, guid);
            if(currentUniqueId != null) {
                return currentUniqueId.toString();
            }
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName("ADSMADUVHVsGuidMapping");
            List<ColumnDefinition> columns = tableDef.getColumnList();
            // Only the first column that has a unique-value generator is used; the break stops
            // after one ID is made, and that ID is cached and sent to the cluster before the lock
            // is released.
            for (ColumnDefinition colDef : columns) {
				if (colDef.getUniqueValueGeneration() != null) {
					uniqueId = DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
                    addGuidToHashCluster(uniqueId, guid, objectTypeID);
                    break;
				}
			}
        }
        // The row is queued after syncObj is released; it reaches the table only when updateDB
        // later posts the queue, so until then the ID exists only in the caches.
        addDBRowValue(uniqueId, guid , objectTypeID,domainName);
        return uniqueId;
    }
    
    /**
     * Looks up the mapping row by exact GUID match and returns its UNIQUE_ID as a string from the
     * first row; no row, or any exception (printed), gives null.
     */
    private String getUniqueIDFromDB(String guid) {
        String uniqueID = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMADUVHVsGuidMapping"));
            query.addSelectColumn(Column.getColumn("ADSMADUVHVsGuidMapping", "UNIQUE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMADUVHVsGuidMapping", "OBJECT_GUID"),guid ,0));
            DataObject dO = CommonUtil.getPersistence().get(query);
            if(dO != null) {
                Row row = dO.getRow("ADSMADUVHVsGuidMapping");
                if(row != null) {
                    uniqueID = row.get("UNIQUE_ID").toString();
                    logger.log(Level.INFO,"uniqueId " +uniqueID+ " populated from table for guid " +guid);
                }
            }
        }catch(Exception exp) {
            exp.printStackTrace();
        }
        return uniqueID;
    }
    
    /**
     * Builds one delimited row, keyed by the unique ID, under the mapping table name. For example,
     * ID 42, GUID g, type 1 and domain d become "42", "g", "1" and "d" joined by
     * QueueUtil.COPY_FILE_TO_DB_DELIMITER, in the column order of OBJECT_TABLE_COLUMNS.
     */
    private void addDBRowValue(String uniqueId,String guid,Integer objectTypeID,String domainName) {
        Hashtable<String, Hashtable<String, String>> tableRowMap = new Hashtable<String, Hashtable<String, String>>();
        
        StringBuilder sb = new StringBuilder();
        sb.append(uniqueId + QueueUtil.COPY_FILE_TO_DB_DELIMITER);
        sb.append(guid + QueueUtil.COPY_FILE_TO_DB_DELIMITER);
        sb.append(objectTypeID + QueueUtil.COPY_FILE_TO_DB_DELIMITER);
        sb.append(domainName);
        
        Hashtable<String, String> hash = new Hashtable<String, String>();
        hash.put(uniqueId, sb.toString());
        tableRowMap.put("ADSMADUVHVsGuidMapping", hash);
        
        QueueHandler.getInstance().getQueue(objectTableObjId).updateData(objectTableQueueID, tableRowMap);
    }
    
    /**
     * On an active cluster node that is not master for the domain, the master is asked to post;
     * otherwise the local queue is posted. Exceptions are printed and not passed to the caller.
     */
    public void updateDB(String domainName) {
        try {
            if(ClusterUtil.isClusteringEnabledAndActive() && !ClusterUtil.isMasterNode(DomainUtil.getDefaultNamingContext(domainName))) {
                updateDBInMaster();
                return;
            }
            updateDB();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
    
    /**
     * Posts the local queue with no cluster check and lets exceptions propagate to the caller.
     */
    public void updateDBFromMaster() throws Exception {
        updateDB();
    }
    
    /**
     * Posts whatever rows addDBRowValue has queued under objectTableQueueID.
     */
    private void updateDB() throws Exception {
        QueueHandler.getInstance().postNativeData(objectTableQueueID);
    }
    
    /**
     * The DN version of the table-name lookup; an unknown table name returns null without logging.
     */
    public static Long getUniqueIdFromDn(String baseTableName,String dn) {
        ObjectUVHCache obj = getInstance();
        switch(baseTableName) {
            case "ADSMUserGeneralDetails":
            return obj.getUserUVHFromDN(dn); 
            
            case "ADSMComputerGeneralDetails":
            return obj.getComputerUVHFromDN(dn); 
            
            case "ADSMGroupGeneralDetails":
            return obj.getGroupUVHFromDN(dn); 
            
            case "ADSMContactGeneralDetails":
            return obj.getContactUVHFromDN(dn); 
            
            case "ADSMOUDetails":
            return obj.getOUUVHFromDN(dn); 
            
            case "ADSMOtherObjectGeneralDetails":
            return obj.getOtherObjUVHFromDN(dn); 
        }
        return null;
    }
    
    /**
     * The DN version of the type-ID lookup; type IDs outside 1 to 5 search the other-objects DN
     * map.
     */
    public static Long getUniqueIdForDN(String dn,Integer objectTypeId) {
        ObjectUVHCache obj = getInstance();
        switch(objectTypeId) {
            case 1 : return obj.getUserUVHFromDN(dn);
            case 2 : return obj.getGroupUVHFromDN(dn);
            case 3 : return obj.getComputerUVHFromDN(dn);
            case 4 : return obj.getContactUVHFromDN(dn);
            case 5 : return obj.getOUUVHFromDN(dn);
            default: return obj.getOtherObjUVHFromDN(dn);
        }
    }
    
    /**
     * The caller holds syncObj; when clustering is enabled the new ID is sent to the other nodes
     * before it is cached locally.
     */
    private void addGuidToHashCluster(String uniqueId,String guid,Integer objectTypeId) {
        if(ClusterUtil.isClusteringEnabled()) {
            ClusterWideChangeHandler.addUniqueID(uniqueId, guid, objectTypeId);
        }
        addGuidToHash(uniqueId, guid, objectTypeId);
    }
    
    /**
     * The string ID is parsed with Long.valueOf, so a non-numeric string throws
     * NumberFormatException before any map changes. The GUID goes into the map chosen by type and
     * into the live reverse map, if there is one; an entry for the same GUID in another kind's map
     * stays as it is.
     */
    private void addGuidToHash(String uniqueIdStr,String guid,Integer objectTypeId) {
        logger.log(Level.FINE,"Adding  GUID : " +guid+ " for UVHID" +uniqueIdStr+ " in GuidVsUVH");
        Long uniqueId = Long.valueOf(uniqueIdStr);
        switch(objectTypeId) {
            case 1: userGuidVsUVH.put(guid, uniqueId);
            break;
            case 2: groupGuidVsUVH.put(guid, uniqueId);
            break;
            case 3: computerGuidVsUVH.put(guid, uniqueId);
            break;
            case 4: contactGuidVsUVH.put(guid, uniqueId);
            break;
            case 5: ouGuidVsUVH.put(guid, uniqueId);
            break;
            default : otherObjGuidVsUVH.put(guid, uniqueId);
        }
        addGUID(uniqueId,guid);
    }
    
    /**
     * removeOldDN returns false when the ID already has this exact DN, and then nothing is sent or
     * written. For example, if ID 42 maps to "CN=a" and the new DN is "CN=b", the "CN=a" key is
     * removed, the change is sent to the cluster if it is active, and "CN=b" is mapped to 42 in
     * both directions.
     */
    public void addDnToHash(String dn,Long uvhId,Integer objectTypeId) {
        Boolean removed = removeOldDN(objectTypeId, uvhId, dn);
        if(!removed) {
            return;
        }
        if(ClusterUtil.isClusteringEnabledAndActive()) {
            ClusterWideChangeHandler.addDnToHash(dn,uvhId,objectTypeId);
        }
        addNewDN(objectTypeId , dn , uvhId);
    }
    
    /**
     * Applies a DN change received from another node without sending it on; it has no unchanged-DN
     * short cut, so an unchanged DN is simply stored again.
     */
    public void addDnToHashFromCluster(String dn,Long uvhId,Integer objectTypeId) {
        removeOldDN(objectTypeId, uvhId, dn);
        addNewDN(objectTypeId,dn,uvhId);
    }
    
    /**
     * The forward put and the reverse-map update happen together under syncDN, so a rebuild of
     * uvhVsDNSR on that lock sees both or neither.
     */
    private void addNewDN(Integer objectTypeId,String dn,Long uvhId) {
        logger.log(Level.FINE,"Adding  DN : " +dn+ " for UVHID" +uvhId.toString()+ " in DNVsUVH");
        synchronized (syncDN) {
            switch(objectTypeId) {
            case 1: userDNVsUVH.put(dn, uvhId);
                break;
            case 2: groupDNVsUVH.put(dn, uvhId);
                break;
            case 3: computerDNVsUVH.put(dn, uvhId);
                break;
            case 4: contactDNVsUVH.put(dn, uvhId);
                break;
            case 5: ouDNVsUVH.put(dn, uvhId);
                break;
            default : otherObjDNVsUVH.put(dn, uvhId);
        }
        addDN(uvhId,dn);
        }
    }
    
    /**
     * The old DN comes from the reverse map, which getDN may rebuild, and is removed only from the
     * map of the given type, so the type must match the kind it was stored under. An ID with no
     * known DN returns true without removing anything.
     */
    private Boolean removeOldDN(Integer objectTypeId,Long uvhId,String newDN) {
        String oldDN = getDN(uvhId);
        if(oldDN == null) { 
            return true;
        }
        if(oldDN.equals(newDN)) {
            return false;
        }
        logger.log(Level.FINE,"Removing  DN : " +oldDN+ " for UVHID" +uvhId.toString()+ " in DNVsUVH");
        synchronized (syncDN) {
            switch(objectTypeId) {
            case 1: userDNVsUVH.remove(oldDN);
                break;
            case 2: groupDNVsUVH.remove(oldDN);
                break;
            case 3: computerDNVsUVH.remove(oldDN);
                break;
            case 4: contactDNVsUVH.remove(oldDN);
                break;
            case 5: ouDNVsUVH.remove(oldDN); 
                break;
            default : otherObjDNVsUVH.remove(oldDN);
        }
        }
        return true;
    }
    
    /**
     * Does nothing when the stored group already equals the new one; otherwise it sends the change
     * to an active cluster and then stores it. A null new value is stored as null, because the
     * equality test with null fails.
     */
    public void setObjectUVHVsPrimaryGroupUVH(Long objectUVHId,Long primaryGroupUVHId) {
        Long primaryGroup = getPrimaryGroupUVH(objectUVHId);
        if(primaryGroup != null && primaryGroup.equals(primaryGroupUVHId)) {
            return;
        }
        if(ClusterUtil.isClusteringEnabledAndActive()) {
            ClusterWideChangeHandler.setObjectUVHVsPrimaryGroupUVH(objectUVHId, primaryGroupUVHId);
        }
        putObjectUVHVsPrimaryGroupUVH(objectUVHId,primaryGroupUVHId);
    }
    
    
    /**
     * Stores a change received from another node without comparing or sending it again.
     */
    public void setObjectUVHVsPrimaryGroupUVHFromCluster(Long objectUVHId,Long primaryGroupUVHId) {
        putObjectUVHVsPrimaryGroupUVH(objectUVHId,primaryGroupUVHId);
    }
    
    private void putObjectUVHVsPrimaryGroupUVH(Long objectUVHId,Long primaryGroupUVHId) {
        objectUVHVsPrimaryGroupUVH.put(objectUVHId, primaryGroupUVHId);
    }
    
    /**
     * Searches the kinds in the order user, group, computer, contact, OU, other, and the first hit
     * wins; attribute schema GUIDs are not searched.
     */
    public Long getUniqueId(String guid) {
        Long uniqueID = getUserUVH(guid);
        if(uniqueID != null) {
            return uniqueID;
        }
        uniqueID = getGroupUVH(guid);
        if(uniqueID != null) {
            return uniqueID;
        }
        uniqueID = getComputerUVH(guid);
        if(uniqueID != null) {
            return uniqueID;
        }
        uniqueID = getContactUVH(guid);
        if(uniqueID != null) {
            return uniqueID;
        }
        uniqueID = getOUUVH(guid);
        if(uniqueID != null) {
            return uniqueID;
        }
        uniqueID =  getOtherObjUVH(guid);
        return uniqueID;
    }
    
    /**
     * Returns null for an unknown ID. When the map has been cleared, it rebuilds it from the six
     * GUID maps, where an ID present in two maps keeps the GUID from the map read later.
     */
    public String getGuid(Long uniqueId) {
        if(uvhVsGuidSR == null || uvhVsGuidSR.get() == null) {
            reInitGUIDSR();
        }
        return uvhVsGuidSR.get().get(uniqueId);
    }
    
    /**
     * When the reverse map is cleared there is nothing to update; the next getGuid rebuild reads
     * the forward entry that addGuidToHash has just stored.
     */
    private void addGUID(Long uniqueId,String guid) {
        if(uvhVsGuidSR == null || uvhVsGuidSR.get() == null) {
            return;
        }
        logger.log(Level.FINE,"Adding  GUID : " +guid+ " for UVHID" +uniqueId.toString()+ " in uvhVsDNSR");
        uvhVsGuidSR.get().put(uniqueId, guid);
    }
    
    /**
     * Returns null for an ID with no DN; removeOldDN relies on that null to treat the first DN for
     * an ID as new.
     */
    public String getDN(Long uniqueId) {
        if(uvhVsDNSR == null || uvhVsDNSR.get() == null) {
            reInitDNSR();
        }
        return uvhVsDNSR.get().get(uniqueId);
    }
    
    /**
     * Skips a cleared map in the same way as addGUID, because the next getDN rebuild reads the
     * forward DN maps.
     */
    private void addDN(Long uniqueId,String dn) {
        if(uvhVsDNSR == null || uvhVsDNSR.get() == null) {
            return;
        }
        logger.log(Level.FINE,"Adding  DN : " +dn+ " for UVHID" +uniqueId.toString()+ " in uvhVsDNSR");
        uvhVsDNSR.get().put(uniqueId, dn);
    }
    
    /**
     * Inverts the six DN maps in the order user, group, computer, contact, OU, other, so for an ID
     * present in two maps the later one wins. If two DNs in one map share an ID, the one visited
     * last in HashMap order is kept. An exception leaves a partly built map, which is still
     * returned.
     */
    private HashMap<Long,String> getUVHVsDNMap() {
        HashMap<Long,String> uvhVsDNMap = new HashMap<Long,String>();
        try{
            for(Map.Entry<String,Long> eachEntry : userDNVsUVH.entrySet()) {
                uvhVsDNMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
            for(Map.Entry<String,Long> eachEntry : groupDNVsUVH.entrySet()) {
                uvhVsDNMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
            for(Map.Entry<String,Long> eachEntry : computerDNVsUVH.entrySet()) {
                uvhVsDNMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
            for(Map.Entry<String,Long> eachEntry : contactDNVsUVH.entrySet()) {
                uvhVsDNMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
            for(Map.Entry<String,Long> eachEntry : ouDNVsUVH.entrySet()) {
                uvhVsDNMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
            for(Map.Entry<String,Long> eachEntry : otherObjDNVsUVH.entrySet()) {
                uvhVsDNMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return uvhVsDNMap;
    }
    
    /**
     * Same inversion for the six GUID maps; attribute schema GUIDs are left out, so getGuid
     * returns null for them.
     */
    private HashMap<Long,String> getUVHVsGuidMap() {
        HashMap<Long,String> uvhVsGuidMap = new HashMap<Long,String>();
        try{
            for(Map.Entry<String,Long> eachEntry : userGuidVsUVH.entrySet()) {
                uvhVsGuidMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
            for(Map.Entry<String,Long> eachEntry : groupGuidVsUVH.entrySet()) {
                uvhVsGuidMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
            for(Map.Entry<String,Long> eachEntry : computerGuidVsUVH.entrySet()) {
                uvhVsGuidMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
            for(Map.Entry<String,Long> eachEntry : contactGuidVsUVH.entrySet()) {
                uvhVsGuidMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
            for(Map.Entry<String,Long> eachEntry : ouGuidVsUVH.entrySet()) {
                uvhVsGuidMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
            for(Map.Entry<String,Long> eachEntry : otherObjGuidVsUVH.entrySet()) {
                uvhVsGuidMap.put(eachEntry.getValue(),eachEntry.getKey());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return uvhVsGuidMap;
    }
    
    /**
     * Sends the GUID, type ID and domain to the master as an ADMP_GET_NEW_UNIQUEID message and
     * casts the reply to String. A failed send or a reply of another type throws, which the caller
     * handles by falling back to the table.
     */
    private String getNewUniqueIdFromMaster(String guid , Integer objectTypeID , String domainName) throws Exception{
        logger.log(Level.FINE,"Not master Node, requesting master Node for guid : " +guid+ " in domain " + domainName);
        String masterNode = ClusterUtil.getMasterNodeName();
        JSONObject data = new JSONObject();
        data.put("GUID", guid);
        data.put("OBJECT_TYPE_ID", objectTypeID);
        data.put("DOMAIN_NAME", domainName);
        String uniqueId = (String) ClusterUtil.getClusterInstance().
                sendMessage(masterNode, "ADMP_GET_NEW_UNIQUEID", data);
        logger.log(Level.FINE,"Master Node respoded for guid : " +guid+ " , unique ID : " + uniqueId);
        return uniqueId;
    }
    
    /**
     * Applies a cache change from another node, chosen by the FUNCTION entry; names other than the
     * three cases are ignored, and a null FUNCTION throws from the string switch. The casts expect
     * UNIQUE_ID and GUID as String, OBJECT_TYPE_ID as Integer, and UVH_ID and PRIMARY_GROUP_UVH_ID
     * as Long.
     */
    public static void updateCacheFromMaster(Map<String,Object> data) {
        ObjectUVHCache thisObj = getInstance();
        String function = (String) data.get("FUNCTION");
        logger.log(Level.FINE,"Update Cache Request came for function : " +function);
        String uniqueId;
        String guid;
        switch(function) {
            case "addGuidToHash" :
                uniqueId = (String) data.get("UNIQUE_ID");
                guid = (String) data.get("GUID");
                Integer objectTypeId = (Integer) data.get("OBJECT_TYPE_ID");
                // This calls addGuidToHash under syncObj, like the local insert paths.
                synchronized (thisObj.syncObj) {
                    thisObj.addGuidToHash(uniqueId, guid, objectTypeId);
                }
            break;
            
            case "addDnToHash" :
                // This case takes no lock itself; addNewDN and the removal step take syncDN for
                // their own map changes.
                Long uvhID = (Long) data.get("UVH_ID");
                String dn = (String) data.get("DN");
                Integer objectTypeId1 = (Integer) data.get("OBJECT_TYPE_ID");
                thisObj.addDnToHashFromCluster(dn, uvhID, objectTypeId1);
            break;
            
            case "setObjectUVHVsPrimaryGroupUVH" :
                Long objectUVHId = (Long) data.get("UVH_ID");
                Long primaryGroupUVHId = (Long) data.get("PRIMARY_GROUP_UVH_ID");
                thisObj.setObjectUVHVsPrimaryGroupUVHFromCluster(objectUVHId, primaryGroupUVHId);
            break;
        }
    }
    
    /**
     * Sends ADMP_UPDATE_OBJECT_CACHE_IN_DB to the master with no payload; exceptions pass to
     * updateDB(String), which prints them.
     */
    private void updateDBInMaster() throws Exception {
        logger.log(Level.FINE,"post Data in DB through master");
        String masterNode = ClusterUtil.getMasterNodeName();
        ClusterUtil.getClusterInstance().
                sendMessage(masterNode, "ADMP_UPDATE_OBJECT_CACHE_IN_DB", null);
        logger.log(Level.FINE,"post Data in DB through master completed");
    }
    
    /**
     * Checks the DN maps in the order user, group, computer, contact, OU and returns the class ID
     * of the first match; the other-objects map is not checked, so those DNs and unknown ones both
     * return -1.
     */
    public Integer getObjectIdForDN(String dn){
        if(userDNVsUVH.get(dn) != null) {
            return ADSyncConstants.USER_CLASS_ID;
        }
        if(groupDNVsUVH.get(dn) != null) {
            return ADSyncConstants.GROUP_CLASS_ID;
        }
        if(computerDNVsUVH.get(dn) != null) {
            return ADSyncConstants.COMPUTER_CLASS_ID;
        }
        if(contactDNVsUVH.get(dn) != null) {
            return ADSyncConstants.CONTACT_CLASS_ID;
        }
        if(ouDNVsUVH.get(dn) != null) {
            return ADSyncConstants.OU_CLASS_ID;
        }
        return -1;
    }
}
