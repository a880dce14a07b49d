/*
 * Resolves Windows account SIDs to cached details: domain, trustee name, display name, object type
 * and GUID. Callers go through the public get. A hit returns the cached Properties. A miss queues
 * the request with the inner SIDCache thread and returns null. Every 500 ms that thread passes any
 * queued batch to update. Each SID is matched to a domain, classified through that domain's SID
 * table and named from the user, computer or group detail table. Whatever is still unresolved
 * falls back to a live lookup through ADHandler. All results land in the shared sidDetails map,
 * which only the synchronized get and put touch.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SIDCacheManager
{
    private static SIDCacheManager sidCache = null;
    /**
     * Resolved entries, keyed by the SID itself, or by SID plus domain name when the SID is
     * shorter than 20 characters.
     */
    private HashMap<String,Properties> sidDetails = new HashMap<String, Properties>();
    private SIDCache cache = new SIDCache();
    /**
     * Both stay null if domainSIDs has no entry for the local domain. equalsIgnoreCase(null) is
     * then false, so no domain is treated as local and every domain suffix is stripped in get.
     */
    private String localDomainSID;
    private String localDomain;
    /**
     * Domain Properties carrying DOMAIN_NAME and DOMAIN_SID, read by key in getLocalDomainSID and
     * walked in full by getImmediately.
     */
    private Hashtable domainSIDs;
    /**
     * Static, so the setup in initializeDomainSids runs once per class load, even though that
     * method is public and can be called again.
     */
    private static boolean isInitialized=false;
    private static Logger logger = Logger.getLogger(SIDCacheManager.class.getName());
    
    /**
     * The second null check, made under the class lock, keeps two racing first callers from both
     * running the constructor.
     */
    public static SIDCacheManager getInstance()
    {
        if(sidCache == null)
        {
            synchronized(SIDCacheManager.class)
            {
                if(sidCache == null)
                {
                    sidCache = new SIDCacheManager();
                }
            }
        }
        return sidCache;
    }
    /**
     * The worker thread starts before domainSIDs is loaded. Nothing can be queued until
     * getInstance returns this object, so the thread never sees an empty table.
     */
    private SIDCacheManager()
    {
        cache.start();
        initializeDomainSids();
    }
    
    /**
     * Only the first call fetches the table. Later calls keep the reference obtained then.
     */
    public void initializeDomainSids()
    {
        if(!isInitialized)
        {
            domainSIDs=DomainInfoCache.getInstance().getDomainSidCache();    	
            getLocalDomainSID();
            isInitialized = true;
        }
    }
    
    /**
     * Short SIDs are looked up under SID plus domain, because the same short SID can occur in
     * several domains. For example, "S-1-5-32-544" with domain "corp.local" reads the key
     * "S-1-5-32-544corp.local", and the plain-SID lookup above is discarded.
     */
    private synchronized Properties get(String domain, String objId) throws Exception
    {
        
        Properties prop = sidDetails.get(objId);
        if(objId.length()<20)
        {
            // This assumes one SID for one domain.
            prop = sidDetails.get(objId + domain);
        }
        return prop;
    } 
    
    /**
     * A miss queues a request with the worker thread and returns null, so callers only see a
     * result on a later call after the batch is processed. A cached entry must already hold a
     * non-empty objectGUID list.
     */
    public Properties get(String domain, Long loginID, String objId,String lookupServer) throws Exception
    {
        Properties prop = get(domain,objId);
        if(prop == null)
        {
            Properties sidProp= new Properties();
            sidProp.put("domain", domain);
            sidProp.put("loginId",loginID);
            sidProp.put("sid", objId);
            // For a non-local domain, a lookup server named with the domain as suffix is cut to
            // its host part. For example, "dc1.child.corp.com" (length 18) with domain
            // "child.corp.com" (14) keeps 18 − 15 = 3 characters, giving "dc1".
            if(!domain.equalsIgnoreCase(localDomain) && lookupServer.toLowerCase().endsWith("." + domain.toLowerCase()))
            {
        	lookupServer = lookupServer.substring(0, (lookupServer.length() - (domain.length() + 1)));
            }
            sidProp.put("lookupServer",lookupServer);           
            // Queued under the bare SID, so repeated misses for the same SID before the next batch
            // replace one entry instead of adding more.
            cache.add(objId, sidProp);
        }
        else
        {
            ArrayList guidList = (ArrayList) prop.get("objectGUID");
            String guid = (String) guidList.get(0);
            String objectType = getObjectType(prop);
            
            // A cached entry whose GUID came back empty gets a fresh lookup in the SID table on
            // each hit, except for unknown objects. The list is replaced only when a GUID is
            // found.
            if(guid.isEmpty() && !objectType.equalsIgnoreCase("Unknown object")){
                guid = getGuid(prop,domain, objId);
                if(!guid.isEmpty()){
                    ArrayList updatedGuidList = new ArrayList();
                    updatedGuidList.add(guid);
                    prop.put("objectGUID", updatedGuidList);
                    put(objId, domain, prop);
                }
            }
        }        
        
        // Entries still carrying isDisNameUpdated are waiting for fillDisplayName. They are
        // reported as missing without being queued again.
        return prop!=null && prop.containsKey("isDisNameUpdated")?null:prop;
    }
      
    /**
     * Uses the same key rule as the private get, so a put is always visible to a later get for the
     * same SID and domain.
     */
    private synchronized void put(String sid, String domainName, Properties prop)
    {
        try
        {           
            if(sid.length()<20)
            {
                // This assumes one SID for one domain.
                sidDetails.put(sid+domainName, prop);
            }
            else
            {
                sidDetails.put(sid, prop);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Empty batches are skipped. Any exception from a batch is printed here, so it does not reach
     * the worker thread's run loop.
     */
    public void update(Map unknownSids)
    {
        try
        {
            if(unknownSids.size()!=0)
            {
                getImmediately(unknownSids);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Consumes ukSids, whose values must each be keyed by their own "sid". Each domain pass
     * removes the SIDs it claims. Whatever no domain claims, plus every unclassified or unmatched
     * SID, ends up in others for a live lookup. The map is emptied at the end.
     */
    public void getImmediately(Map ukSids) throws Exception
    {
        
        ArrayList users = new ArrayList();
        ArrayList groups = new ArrayList();
        ArrayList computers = new ArrayList();        
        Map usersMap = new HashMap();
        Map groupsMap = new HashMap();
        Map computersMap = new HashMap();
        Map others = new HashMap();
        // One pass per known domain. sids and sDomainSid collect this domain's candidates for
        // table classification, and objSids collects its natively resolved entries.
        Iterator it = domainSIDs.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            Map sDomainSid = new HashMap();
            ArrayList sids = new ArrayList();
            Properties domainProp=(Properties)( entry.getValue());
            String domainSID=(String)domainProp.get("DOMAIN_SID");
            String domainName=(String)domainProp.get("DOMAIN_NAME");
            String domainName_sids = CommonUtil.getSIDTableName(domainName);
            Iterator it1 = ukSids.entrySet().iterator();
            Map objSids = new HashMap(); 
            while(it1.hasNext())
            {
                Map.Entry ent = (Map.Entry)it1.next();
                Properties objProp=(Properties)( ent.getValue());
                String objSID = (String)objProp.get("sid");
                String domain = (String)objProp.get("domain");
                // SIDs that are already cached are dropped from the batch. SIDs of other domains
                // stay in ukSids for later passes.
                if(get(domain,objSID)== null)
                {
                    if(domain != null && domain.equalsIgnoreCase(domainName))
                    {   
                        //Account Domain is local domain
                        if(domainSID.equalsIgnoreCase(localDomainSID))
                        {
                            Long loginId = (Long)objProp.get("loginId");
                            String lookupServer = (String)objProp.get("lookupServer");
                            // In the local domain, only short SIDs or SIDs containing the local
                            // domain SID are resolved here. Others remain in ukSids and reach the
                            // native step through others.
                            if((objSID.length() < 20) || (objSID.contains(localDomainSID)))
                            {
                                // Looks the SID up in the native domain.
                                Properties prop;
                                try {
                                    prop = ADHandler.lookupSID(domain,loginId,objSID,lookupServer.toLowerCase());
                                } catch (Exception e) {
                                    // A failed lookup drops the SID from the batch without caching
                                    // it, so a later get queues it again.
                                    logger.log(Level.SEVERE,"Exception occured while getting native data for sid : "+objSID+". The account might have been deleted or dose not exist", e);
                                    it1.remove();
                                    continue;
                                }
                                ArrayList guid = new ArrayList();
                                guid.add(getGuid(prop,domain, objSID));
                                prop.put("objectGUID",guid); 
                                String objectType = getObjectType(prop);
                                // An unknown object falls back to the same table classification
                                // used for non-local domains.
                                if(objectType.equalsIgnoreCase("Unknown object")) {
                                    sids.add(objSID);
                                    sDomainSid.put(objSID, ukSids.get(objSID)); 
                                }
                                else {
                                    objSids.put(objSID, ukSids.get(objSID)); 
                                    // The flag hides the entry from the public get until
                                    // fillDisplayName has replaced its display name and removed
                                    // the flag.
                                    prop.put("isDisNameUpdated", false);
                                	put(objSID,domain,prop);
                                }
                                it1.remove();
                            }
                        }
                        else
                        {
                            // Take the SID if it belongs to this domain or is a well-known SID (shorter than 20 characters).
                            if(objSID.contains(domainSID) || objSID.length()<20)
                            {
                                sids.add(objSID);
                                sDomainSid.put(objSID, ukSids.get(objSID)); 
                                it1.remove();
                            }
                        }
                    }
                }
                else
                {
                    it1.remove();
                }
            }
            
            
            // Runs once per domain pass, with only this pass's natively resolved entries.
            fillDisplayName(objSids);
            
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(domainName_sids);
            // When the domain has no SID table, every candidate stays in sDomainSid and is sent to
            // others.
            if(tableDef != null)
            {
                SelectQuery selectQuery = new SelectQueryImpl(new Table(domainName_sids));           
                selectQuery.addSelectColumn(Column.getColumn(domainName_sids, "SID_STRING"));
                selectQuery.addSelectColumn(Column.getColumn(domainName_sids, "TYPE_STRING"));
                
                // The array is sized from sDomainSid, which is filled together with sids and so
                // has the same count.
                Criteria c = new Criteria(Column.getColumn(domainName_sids, "SID_STRING"), sids.toArray(new String[sDomainSid.size()]), 8);
                selectQuery.setCriteria(c);
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                               
               
                Iterator itr = dataObject.getRows(domainName_sids);
                
                while(itr.hasNext())
                {
                    Row r = (Row) itr.next();
                    String type = (String) r.get("TYPE_STRING");
                    String sid = (String) r.get("SID_STRING");
                    // Rows with any other TYPE_STRING are left in sDomainSid and so go to the live
                    // lookup.
                    if(type.equals("user"))
                    {
                        users.add(sid);
                        usersMap.put(sid,sDomainSid.remove(sid));
                    }
                    else if(type.equals("computer"))
                    {
                        computers.add(sid);
                        computersMap.put(sid,sDomainSid.remove(sid));
                    }
                    else if(type.equals("group"))
                    {
                        groups.add(sid);
                        groupsMap.put(sid,sDomainSid.remove(sid));
                    }                    
                }
            }
            others.putAll(sDomainSid);
        }
        // SIDs that no domain pass claimed or removed.
        others.putAll(ukSids);
        
        // The table lookups add their misses to others, so they must run before the live step
        // below.
        if(users.size()!=0)
        {
            lookupSIDInTable("ADSMUserGeneralDetails",users,usersMap,"user", "COMMON_NAME",others);
        }
        if(computers.size()!=0)
        {
            lookupSIDInTable("ADSMComputerGeneralDetails",computers,computersMap,"computer", "COMPUTER_NAME",others);
        }
        if(groups.size()!=0)
        {
            lookupSIDInTable("ADSMGroupGeneralDetails",groups,groupsMap,"group", "GROUP_NAME",others);
        }            
        if(others.size() != 0)
        {
            /**
             * Fetch records from native domain when no record is found in the tables.
             */
            lookupSidInNative(others);
        }
        ukSids.clear();
        
    }
   
    /**
     * Groups the entries by domain and classifies them through each domain's SID table. It then
     * overwrites only their displayName from the detail tables, using isAppendValue=true. Finally
     * it removes each entry's isDisNameUpdated flag so the public get returns it.
     */
    private void fillDisplayName(Map objSids) 
    {
        try 
        {
            ArrayList users = new ArrayList();
            ArrayList groups = new ArrayList();
            ArrayList computers = new ArrayList();
            Map usersMap = new HashMap();
            Map groupsMap = new HashMap();
            Map computersMap = new HashMap();
            
            HashMap domainSidMap = new HashMap();

            Iterator it = objSids.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                Properties sidProp = (Properties)entry.getValue();
                String domainName = (String)(sidProp.get("domain"));
                String objSID = (String)sidProp.get("sid");
                ArrayList sids = new ArrayList();
                
                // Builds domain → list of SIDs. An existing list is extended in place, and a new
                // one holds the first SID.
                if (domainSidMap.containsKey(domainName)){
                    sids = (ArrayList) domainSidMap.get(domainName);
                    sids.add(objSID);
                }else{
                    sids.add(objSID);
                }
                domainSidMap.put(domainName, sids);
            }
            
            Iterator mapItr = domainSidMap.keySet().iterator();
            while(mapItr.hasNext())
            {
                String domainName = (String) mapItr.next();
                ArrayList sids = (ArrayList)domainSidMap.get(domainName);
                String domainName_sids = CommonUtil.getSIDTableName(domainName);
                SelectQuery selectQuery = new SelectQueryImpl(new Table(domainName_sids));           
                selectQuery.addSelectColumn(Column.getColumn(domainName_sids, "SID_STRING"));
                selectQuery.addSelectColumn(Column.getColumn(domainName_sids, "TYPE_STRING"));
                                    
                Criteria c = new Criteria(Column.getColumn(domainName_sids, "SID_STRING"), sids.toArray(), 8);
                selectQuery.setCriteria(c);
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                               
               
                Iterator itr = dataObject.getRows(domainName_sids);
                
                while(itr.hasNext())
                {
                    Row r = (Row) itr.next();
                    String type = (String) r.get("TYPE_STRING");
                    String sid = (String) r.get("SID_STRING");
                    if(type.equals("user"))
                    {
                        users.add(sid);
                        usersMap.put(sid,objSids.get(sid));
                    }
                    else if(type.equals("computer"))
                    {
                        computers.add(sid);
                        computersMap.put(sid,objSids.get(sid));
                    }
                    else if(type.equals("group"))
                    {
                        groups.add(sid);
                        groupsMap.put(sid,objSids.get(sid));
                    }                    
                }
             
            
                if(users.size()!=0)
                {
                    // An empty map is passed as others, so SIDs missing from the detail tables are
                    // not sent to the live lookup from here.
                    lookupSIDInTable("ADSMUserGeneralDetails",users,usersMap,"user","COMMON_NAME",new HashMap(),true);
                }
                if(computers.size()!=0)
                {
                    lookupSIDInTable("ADSMComputerGeneralDetails",computers,computersMap,"computer", "COMPUTER_NAME",new HashMap(),true);
                }
                if(groups.size()!=0)
                {
                    lookupSIDInTable("ADSMGroupGeneralDetails",groups,groupsMap,"group", "GROUP_NAME",new HashMap(),true);
                }
                // Clears the flag for this domain's SIDs whether or not a display name was found.
                for (Object sid : sids) 
                {
                    Properties tempProp = get(domainName,sid.toString());
                    if(tempProp.containsKey("isDisNameUpdated")) tempProp.remove("isDisNameUpdated");                    
                }
                
            }
            
        } 
        catch (Exception ex) 
        {
           // On failure the flag is cleared for every entry, so none of them stays hidden from the
           // public get.
           ex.printStackTrace();
           for (Object value : objSids.values())
           {
               Properties sidProp = (Properties)value;
               try {
                   Properties tempProp = get((String)sidProp.get("domain"), (String)sidProp.get("sid"));
                   if(tempProp != null) tempProp.remove("isDisNameUpdated");
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
        }
    }
    
    
    /**
     * Each SID is looked up on its own. A failure is logged and that SID is skipped, which leaves
     * it uncached so a later get queues it again.
     */
    private void lookupSidInNative(Map sids)
    {
        Iterator it=sids.entrySet().iterator();
        // Declared outside the try, so the failure log can name the SID being processed.
        String sid = null;
        while(it.hasNext())
        {
            try {
                Map.Entry entry = (Map.Entry)it.next();
                Properties sidProp = (Properties)entry.getValue();
                String domainName = (String)(sidProp.get("domain"));
                Long loginId = (Long)sidProp.get("loginId");
                sid = (String)sidProp.get("sid");
                String lookupServer = (String)sidProp.get("lookupServer");

                Properties prop = ADHandler.lookupSID(domainName,loginId,sid,lookupServer);
                ArrayList guid = new ArrayList();
                guid.add(getGuid(prop,domainName, sid));
                prop.put("objectGUID",guid);
                put(sid,domainName,prop);
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"Exception occured while getting native data for sid : "+sid+". The account might have been deleted or dose not exist");
                if(e.getMessage()!=null)
                {
                    logger.log(Level.SEVERE,e.getMessage());
                }
            }
        }
    }
    
    /**
     * Stores full new entries rather than only updating display names.
     */
    private void lookupSIDInTable(String tableName, ArrayList objSIDs,Map sidProps,String objType,String  objName,Map others)
    {
        lookupSIDInTable(tableName, objSIDs, sidProps, objType, objName, others,false);
    }

    /**
     * Builds cache entries from detail-table rows. Each value is a one-element list. Every matched
     * SID is removed from sidProps, and unmatched ones are added to others. If the query throws,
     * the exception is printed and nothing is added to others.
     */
    private void lookupSIDInTable(String tableName, ArrayList objSIDs,Map sidProps,String objType,String  objName,Map others,boolean isAppendValue)
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, objName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"));            
            // Only the user table is read for DISPLAY_NAME.
            if(tableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {selectQuery.addSelectColumn(Column.getColumn(tableName, "DISPLAY_NAME"));}

            Criteria c = new Criteria(Column.getColumn(tableName, "SID_STRING"), objSIDs.toArray(new String[objSIDs.size()]), 8);
            selectQuery.setCriteria(c);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            Iterator it = dataObject.getRows(tableName);
            // No rows at all means every requested SID goes to others.
            if(!it.hasNext())
            {
                others.putAll(sidProps);
            }
            while(it.hasNext())
            {
                Properties prop = new Properties();
                Row r = (Row) it.next();
                List domain = new ArrayList();
                String domainName = (String) r.get("DOMAIN_NAME");
                domain.add(domainName);
                prop.put("domain", domain);

                List trustee = new ArrayList();

                String san = (String) r.get("SAM_ACCOUNT_NAME");
                // A null or empty SAM_ACCOUNT_NAME falls back to the table's name column, such as
                // COMPUTER_NAME or GROUP_NAME.
                if(san == null || san.length() == 0){
                    san = (String) r.get(objName);
                }
                trustee.add(san);
                prop.put("trustee", trustee);

                List dispNameList = new ArrayList();                
                String displayName = "";
                if(tableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {
                    displayName = (String) r.get("DISPLAY_NAME");  
                }else{
                    displayName = (String) r.get(objName);
                }
                dispNameList.add(displayName);
                prop.put("displayName", dispNameList);

                List obj = new ArrayList();
                obj.add(objType);
                prop.put("objectType", obj);

                List guid = new ArrayList();
                guid.add((String) r.get("OBJECT_GUID"));
                prop.put("objectGUID", guid);
                String sidStr = (String)r.get("SID_STRING");
                // The key uses the row's own DOMAIN_NAME. In append mode, an existing entry only
                // has its displayName replaced and keeps its other native values. Without an
                // existing entry, the new one is stored.
                Properties existingValue = get(domainName,sidStr);
                if(isAppendValue && existingValue != null){
                    if(existingValue != null){
                        existingValue.put("displayName", dispNameList);  
                    }
                    put(sidStr,domainName,existingValue);
                }else{
                    put(sidStr,domainName,prop);
                }                 
                // Removing the matched SID leaves only misses in sidProps for the step below.
                sidProps.remove(sidStr);
            }
            if(sidProps.size()>0)
            {
                others.putAll(sidProps);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns "" when there is no SID table, no matching row, or any error. Callers treat "" as
     * "GUID not known yet".
     */
    private String getGuid(Properties prop,String domainName, String sid){
        String objectGUID = "";
        try{
            if(prop.get("domain") != null){
                ArrayList resultantDomainList = (ArrayList)prop.get("domain");
                String resultantDomain = (String) resultantDomainList.get(0);
                // The lookup's domain may be a flat name, such as "CORP", which is mapped to the
                // full domain name, such as "corp.local". The SID table name is built from that
                // full name.
                if(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(resultantDomain)!=null){
                    domainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(resultantDomain); //To get the domain name and use it while querying to table
                }
            }
            String sidTable = CommonUtil.getSIDTableName(domainName);
            if(sidTable != null && !sidTable.equalsIgnoreCase("")){
                Criteria c = new Criteria(Column.getColumn(sidTable, "SID_STRING"), sid, 0);
                DataObject dataObject = CommonUtil.getPersistence().get(sidTable, c);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(sidTable);
                    objectGUID = (String) r.get("OBJECT_GUID");                            
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return objectGUID;
    }  
    
    /**
     * Returns "" when objectType is missing or its list is empty.
     */
    private String getObjectType(Properties prop){
        String objectType = "";
        if(prop.get("objectType") != null){
            ArrayList objectTypeList = (ArrayList)prop.get("objectType");
            if(!objectTypeList.isEmpty()){
                objectType = (String) objectTypeList.get(0);
            }
        }
        return objectType;
    }
    
    /**
     * Any exception is printed and leaves localDomain and localDomainSID unset.
     */
    private void getLocalDomainSID(){
        String domainSID="";
        try 
        {
            String domain = ADHandler.getLocalDomain();
            Properties domainProp=(Properties)domainSIDs.get(domain);
            
            if(domainProp!=null){
                this.localDomain=(String)domainProp.get("DOMAIN_NAME");
                this.localDomainSID=(String)domainProp.get("DOMAIN_SID");
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
    }
    public boolean isInitialized()
    {
        return isInitialized;

    }
    
    /**
     * Worker thread that collects cache misses and hands them to the outer manager in batches.
     */
    public class SIDCache extends Thread
    {        
        Map unknownSids = null;
        /**
         * Lets process skip the lock when nothing was queued since the last batch.
         */
        Integer unknownSidsCount;
        
        public SIDCache()
        {
            unknownSids = new HashMap();
            unknownSidsCount = 0;
            super.setName("SIDCacheManagerThread");
        }
        
        /**
         * Locks on this thread object, not on the manager, so queuing does not wait on the
         * manager's get or put.
         */
        public void add(String sid,Properties sidProp)
        {
            synchronized (this)
            {
                unknownSids.put(sid,sidProp);
                unknownSidsCount++;
            }
        }
        /**
         * Polls twice a second for as long as the process runs. An exception that reaches here
         * ends the loop and the thread.
         */
        public void run()
        {
            try
            {
                while(Boolean.TRUE)
                {
                    Thread.sleep(500);
                    process();                   
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        public void process()
        {
            Map ukSids = new HashMap();
            // The count is read without the lock. A SID added just after the read is picked up on
            // the next poll.
            if(unknownSidsCount != 0)
            {
                synchronized(this)
                {
                    ukSids.putAll(unknownSids);
                    // The map is swapped under the lock, and update runs outside it, so callers
                    // can keep queuing during slow lookups.
                    unknownSids = new HashMap();
                    unknownSidsCount = 0;
                }
                SIDCacheManager.this.update(ukSids);
            }
        }
        
    }
}
