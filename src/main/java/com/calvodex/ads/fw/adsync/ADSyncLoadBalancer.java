/*
 * Chooses which directory-sync objects (rows of ADSADSyncObjects) must run for a set of report
 * types and attributes, then starts the sync threads for each requested domain. The view-column
 * attributes are split into three maps of object id to priority id: parallel ("NON_RANGED"),
 * serial ("ASYNC") and "RANGED". The remaining attributes form one total-column map, and any id
 * already in a view map is removed from it. The requested ids are registered with
 * ADSyncStatusUpdater before ADSyncSequenceThreadHandler starts each domain, and a later
 * view-column change can be pushed to the registered object and to cluster nodes. Custom
 * attributes are stored by adding them to an existing custom sync object for a report type, or by
 * creating a new one, and they are removed the same way.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-request state: every sync request passes its lists in as arguments, so one shared
 * instance serves all callers.
 */
public class ADSyncLoadBalancer {
    private static Logger logger = Logger.getLogger(ADSyncLoadBalancer.class.getName());
    /**
     * Named logger that records, for each sync request, the attribute lists and the id maps chosen
     * for them.
     */
    protected static Logger adSyncLogger = Logger.getLogger("ADSyncLogger"); 
	/**
	 * Created lazily by getInstance and shared by all callers afterwards.
	 */
	private static ADSyncLoadBalancer instance = null;

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * building an instance.
     */
    public static ADSyncLoadBalancer getInstance(){
		if(instance == null){
			synchronized(ADSyncLoadBalancer.class){
				if(instance == null){
					instance = new ADSyncLoadBalancer();
				}
			}
		}
		return instance;
    }
    
    /**
     * Private so that instances come only from getInstance.
     */
    private ADSyncLoadBalancer(){
        
    }
    
    /**
     * Convenience overload that runs an incremental sync (isFullSync false) without domain-based
     * object filtering.
     */
    public ADSyncStatusObject synchronizeData(ArrayList<String> viewAttrList, ArrayList<String> totalAttrList,ArrayList<Properties> domainListProp,ArrayList<String> reportTypes, Long loginId,Boolean isMultiDC, Hashtable otherPropertiesHash,Integer dataSyncId,Long regID) throws Exception{
        return synchronizeData(viewAttrList,  totalAttrList,domainListProp, reportTypes, loginId,isMultiDC, otherPropertiesHash,dataSyncId,regID,Boolean.FALSE);
    }
    
    /**
     * Convenience overload that turns domain-based object filtering off.
     */
    public ADSyncStatusObject synchronizeData(ArrayList<String> viewAttrList, ArrayList<String> totalAttrList,ArrayList<Properties> domainListProp,ArrayList<String> reportTypes, Long loginId,Boolean isMultiDC, Hashtable otherPropertiesHash,Integer dataSyncId,Long regID,Boolean isFullSync) throws Exception{
        return synchronizeData(viewAttrList,  totalAttrList,domainListProp, reportTypes, loginId,isMultiDC, otherPropertiesHash,dataSyncId,regID,isFullSync,false);
    }
    
    /**
     * Returns the status object registered for regID; the domain threads are started after that
     * object exists. Every map used here goes from sync object id to priority id. With isMultiDC
     * set, only the parallel view ids are handed to the threads, along with each domain's
     * controller list. Otherwise every map goes to every domain unchanged.
     */
    public ADSyncStatusObject synchronizeData(ArrayList<String> viewAttrList, ArrayList<String> totalAttrList,ArrayList<Properties> domainListProp,ArrayList<String> reportTypes, Long loginId,Boolean isMultiDC, Hashtable otherPropertiesHash,Integer dataSyncId,Long regID,Boolean isFullSync,boolean domainBasedObjectSync) throws Exception{
        HashMap<String,HashMap<Long,Long>> viewSyncIDList = getViewColumnSyncList(reportTypes,viewAttrList,isMultiDC,domainListProp,domainBasedObjectSync);
        HashMap<Long,Long> totalSyncIDList = getTotalColumnSyncList(reportTypes,totalAttrList,isMultiDC,domainListProp,domainBasedObjectSync);     
        // A total-column object that is already synced as a parallel or ranged view column is
        // dropped from the total map, so no object is scheduled twice.
        removeOverLappingIds(viewSyncIDList.get("NON_RANGED"),viewSyncIDList.get("RANGED"),totalSyncIDList);
        // Removes the serial view ids from the total map as well; the ranged ids were already
        // removed by the call above, so passing them again changes nothing.
        removeOverLappingIds(viewSyncIDList.get("ASYNC"),viewSyncIDList.get("RANGED"),totalSyncIDList);
        adSyncLogger.info("RegId :: "+regID+"MultiDC Sync :: "+isMultiDC);
        adSyncLogger.info("View AttrList :: "+viewAttrList+" viewSyncIDList: "+viewSyncIDList.toString());
        adSyncLogger.info("Total AttrList :: "+totalAttrList+"TotalSyncIDList: "+totalSyncIDList.toString());
        // The earlier sync records of every selected id are deleted for the requested domains
        // before registration, so the new run starts with no history for them.
        if(isFullSync){
            deletePreviousSyncDetails(viewSyncIDList,totalSyncIDList,domainListProp);
        }
        // Computed from the report types alone, whatever the attributes are, and passed unchanged
        // to every domain's threads.
        ArrayList<Long> rangedAttrList = getRangedAttrObjectIds(reportTypes);
        // Registration receives the maps built with the domain list, including mandatory parent
        // objects, not the multi-DC list rebuilt below.
        ADSyncStatusObject statusObj = ADSyncStatusUpdater.getInstance().addToRegister(regID, domainListProp, viewSyncIDList.get("NON_RANGED"),viewSyncIDList.get("ASYNC") , viewSyncIDList.get("RANGED"), totalSyncIDList, isMultiDC,reportTypes);
        if(isMultiDC){
            // Passing a null domain list here drops the domain DNS filter and adds no mandatory
            // parents, and domain-based filtering is forced off.
            viewSyncIDList = getViewColumnSyncList(reportTypes,viewAttrList,Boolean.TRUE,null, false); // the viewSyncIDList list should be modified to only include multiDC attr list 
            for(Properties domainProp :domainListProp){
                String domainName = (String)domainProp.get("DOMAIN_NAME");
                // The controller list is taken from the domain's properties and passed to the
                // thread handler; the non-multi-DC branch passes null in its place.
                ArrayList<String> dcList = (ArrayList<String>)domainProp.get("DOMAIN_CONTROLLER_LIST");
                // In multi-DC mode the serial and ranged maps are null and the total map is empty,
                // so only the parallel view objects run.
                ADSyncSequenceThreadHandler.getInstance().initiateSyncThreads(domainProp, viewSyncIDList.get("NON_RANGED"), null, null, new HashMap<Long, Long>(), rangedAttrList, reportTypes, loginId, regID, dcList, otherPropertiesHash,dataSyncId);
            }
        } else{
            for(Properties domainProp :domainListProp){
                // Every domain receives the same map instances.
                ADSyncSequenceThreadHandler.getInstance().initiateSyncThreads(domainProp, viewSyncIDList.get("NON_RANGED"),viewSyncIDList.get("ASYNC"),viewSyncIDList.get("RANGED") , totalSyncIDList, rangedAttrList, reportTypes, loginId, regID, null, otherPropertiesHash,dataSyncId);
            }
        }
        return statusObj;
    }
    
    /**
     * Deletes ADSADSynchronization rows whose OBJECT_ID is any selected id and whose DOMAIN_NAME
     * is one of the requested domains. An id found in more than one map simply appears twice
     * inside the IN list. Errors are printed and swallowed, so the sync continues even when the
     * delete fails.
     */
    private void deletePreviousSyncDetails(HashMap<String, HashMap<Long, Long>> viewSyncIDList, HashMap<Long, Long> totalSyncIDList, ArrayList<Properties> domainListProp) {
        ArrayList<Long> syncList = new ArrayList();
        // All three keys are present, because getViewColumnSyncList puts every bucket into its
        // result, empty buckets included.
        HashMap<Long,Long> nonRangedList = viewSyncIDList.get("NON_RANGED");
        HashMap<Long,Long> rangedList = viewSyncIDList.get("RANGED");
        HashMap<Long,Long> asyncList = viewSyncIDList.get("ASYNC");
        
        for(Long key : totalSyncIDList.keySet()){
            syncList.add(key);
        }
        
        for(Long key : nonRangedList.keySet()){
            syncList.add(key);
        }
        
        for(Long key : rangedList.keySet()){
            syncList.add(key);
        }
        
        for(Long key : asyncList.keySet()){
            syncList.add(key);
        }
        
        ArrayList<String> domainNameList = new ArrayList();
        
        try {
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), StrUtil.getLongArray(syncList),QueryConstants.IN);
            Criteria crit = null;
            // Builds DOMAIN_NAME = d1 OR DOMAIN_NAME = d2 … with one clause per requested domain.
            for(Properties domainProp: domainListProp){
                String domainName = (String)domainProp.get("DOMAIN_NAME");
                if(crit==null){
                    crit = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
                }else{
                    crit = crit.or(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"),domainName, QueryConstants.EQUAL));
                }
            }
            // The delete runs only when at least one domain clause exists. Without that clause the
            // criteria would match the selected ids in every domain.
            if(crit!=null){
                c = c.and(crit);
                CommonUtil.getPersistence().delete(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes from the third map every key found in the first two maps; the third map is changed
     * in place and the first two are left alone. Example: first {5=2}, second {9=4}, third {5=2,
     * 7=3, 9=4} leaves the third as {7=3}. Callers pass either the parallel or the serial view map
     * as the first argument.
     */
    private void removeOverLappingIds(HashMap<Long, Long> nonRangedViewSyncIDList,HashMap<Long, Long> rangedAttrSyncIDList,HashMap<Long, Long> totalSyncIDList) {
        Iterator iterator = nonRangedViewSyncIDList.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry eachEntry =(Map.Entry) iterator.next();
            totalSyncIDList.remove(eachEntry.getKey());
        }
        iterator = rangedAttrSyncIDList.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry eachEntry = (Map.Entry) iterator.next();
            totalSyncIDList.remove(eachEntry.getKey());
        }
    }

    /**
     * Returns true when domainDN equals, ignoring case, the ROOT_DOMAIN_NAMING_CONTEXT of any
     * domain in the list, and false for an empty list. The callers pass a non-null domainDN.
     */
    public  boolean  isDomainBasedSyncObject(String domainDN , ArrayList<Properties> domainListProp){
        for(int i=0;i<domainListProp.size();i++){
            if(domainDN.equalsIgnoreCase(domainListProp.get(i).getProperty("ROOT_DOMAIN_NAMING_CONTEXT"))){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    
    	/**
    	 * Builds the total-column map: one entry per sync object that has a matched attribute row
    	 * and passes the domain filter, with the object's PRIORITY_ID as value. When a domain list
    	 * is given, the mandatory parents of the included objects are added with priority 1 if
    	 * they are missing. An exception during the walk returns the entries gathered so far.
    	 */
    	public HashMap<Long,Long> getTotalColumnSyncList(ArrayList<String> reportTypes,ArrayList<String> attributeList, Boolean isMultiDC,ArrayList<Properties> domainListProp, boolean domainBasedObjectSync){
        HashMap<Long,Long> list = new HashMap<Long,Long>();
	ArrayList<Long> manadatoryList = new ArrayList();
	String domainDNSName = null;
	if(domainListProp != null){
		// Only the first domain's DNS name narrows the query, so a non-null list must hold at
		// least one entry.
		Properties domainProp = domainListProp.get(0);
		domainDNSName = (String)domainProp.get("DOMAIN_DNS_NAME");
	}
        DataObject dataObject = getAttributesDataObjectFromList(reportTypes,attributeList,isMultiDC,domainDNSName);
        // The query helper returns null for an empty attribute list, for empty report types or on
        // a query error; each case yields an empty map.
        if(dataObject==null){
            return list;
        }
        try{
            String parentTable = "ADSADSyncObjects";
            String childTable = "ADSADSyncObjAttributes";
            String objectID  =  "OBJECT_ID";
            String priorityID =  "PRIORITY_ID"; 
            String baseDN = "BASE_DN";
            // The query returns one attribute row per matched attribute, so an object can come up
            // several times; the containsKey test keeps only its first occurrence.
            for (Iterator it = dataObject.getRows(childTable); it.hasNext();) {
                Row r = (Row) it.next();
                Long objectId = (Long) r.get(objectID);
		// Fetches the object's own row, which holds its BASE_DN and PRIORITY_ID.
		Row tempRow = dataObject.getRow(parentTable, new Criteria(Column.getColumn(parentTable, objectID), objectId, QueryConstants.EQUAL));
                String distinguishedName = (String)tempRow.get(baseDN);
		String domainDN = null;
                if(distinguishedName != null)
                    domainDN = ADSyncUtil.getDomainDN(distinguishedName);

                // && binds tighter than ||, so an object is kept when domain filtering is off,
                // when it has no BASE_DN, or when its domain DN matches a requested domain.
                // Example: filtering on, BASE_DN in an unrequested domain gives false || false ||
                // false, so the object is skipped.
                if((!(list.containsKey(objectId))) && (domainBasedObjectSync && domainDN != null && isDomainBasedSyncObject(domainDN,domainListProp) || !domainBasedObjectSync || domainDN == null)){
                    Long priorityId = (Long) tempRow.get(priorityID);
                    // Mandatory parents are collected only for objects that pass the filter here,
                    // unlike in getViewColumnSyncList.
                    getManadatorySyncId(objectId,manadatoryList);
                    list.put(objectId, priorityId);
                }
            }
		// Without a domain list (multi-DC rebuild, status updates) no mandatory parent is added.
		if(domainListProp != null){
		    for(int i =0;i< manadatoryList.size();i++){
			Long objId = manadatoryList.get(i);
			if(!list.containsKey(objId)){
			    //have to fix this priority value
			    list.put(objId ,1L);
			}
		    }
		}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }     
    
    
    
    /**
     * Returns, without duplicates and in row order, the ids of sync objects linked to any given
     * report type whose OBJECT_TYPE ends with "rangedAttr". On a query failure it returns what was
     * collected before the failure.
     */
    private ArrayList<Long>  getRangedAttrObjectIds(ArrayList<String> reportTypes) {
        //Logic to determine the ranged attr objects
        ArrayList<Long> rangedAttrObjectsList = new ArrayList<Long>();
        String parentTable = "ADSADSyncObjects";
        String childTable = "ADSADSyncObjVsReportTypes";
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(parentTable));
            selectQuery.addSelectColumn(Column.getColumn(parentTable, "OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(childTable, "OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(parentTable, "OBJECT_TYPE"));
            selectQuery.addJoin(new Join(Table.getTable(parentTable),Table.getTable(childTable), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"},Join.INNER_JOIN));
            // The IN criterion matches an object linked to any one of the report types.
            selectQuery.setCriteria(new Criteria(Column.getColumn(childTable,"REPORT_TYPE"),reportTypes.toArray(), QueryConstants.IN));
            DataObject dataObject = CommonUtil.getCachedPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows(parentTable);
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    String objectType = (String) row.get("OBJECT_TYPE");
                    Long objectID = (Long)row.get("OBJECT_ID");
                    // A suffix match on the type name marks an object as ranged; the contains test
                    // keeps each id once.
                    if(objectType.endsWith("rangedAttr")&&!rangedAttrObjectsList.contains(objectID)){
                        rangedAttrObjectsList.add(objectID);
                    }
                }
            }
        } catch (DataAccessException e){
            e.printStackTrace();
        }
        return rangedAttrObjectsList;
    }
    
    /**
     * Returns true once any attribute starts with one of the four prefixes, and false for an empty
     * list. Because the test is a prefix match, "memberOf" also counts: ["displayName",
     * "memberOf"] gives true.
     */
    private boolean hasRangedAttributes(ArrayList<String> attributeList){
        boolean hasRangedAttr = Boolean.FALSE;
        for(String attribute : attributeList){
            if(attribute.startsWith("member") || attribute.startsWith("manager") || attribute.startsWith("primaryGroupID") || attribute.startsWith("nestedMember")){
                hasRangedAttr = Boolean.TRUE;
                break;
            }
        }
        return hasRangedAttr;
    }
    
    /**
     * Sorts the matched sync objects into three maps of id to priority. A ranged object goes to
     * "RANGED", and only when the requested attributes include a ranged one. Any other object goes
     * to "NON_RANGED" when parallel sync is allowed for it, and to "ASYNC" otherwise. All three
     * keys are always returned, empty or not, and an exception during the walk leaves the entries
     * gathered so far.
     */
    public HashMap<String,HashMap<Long,Long>> getViewColumnSyncList(ArrayList<String> reportTypes,ArrayList<String> attributeList, Boolean isMultiDC,ArrayList<Properties> domainListProp,boolean domainBasedObjectSync) {
        HashMap<String,HashMap<Long,Long>> viewSyncMap = new HashMap<String, HashMap<Long, Long>>();
        HashMap<Long,Long> nonRangedList = new HashMap<>();
        HashMap<Long,Long> aSyncList = new HashMap<>();
        HashMap<Long,Long> rangedList = new HashMap<>();
	String domainDNSName = null;
	if(domainListProp != null){
		Properties domainProp = domainListProp.get(0);
		domainDNSName = (String)domainProp.get("DOMAIN_DNS_NAME");
	}
        // May be null (empty input or query error); the walk below is then skipped, and only
        // mandatory parents can still be added.
        DataObject dataObject = getAttributesDataObjectFromList(reportTypes,attributeList,isMultiDC,domainDNSName);
        // Decides once for the whole request whether ranged objects may be selected at all.
        boolean hasRangedAttributes = hasRangedAttributes(attributeList);
        ArrayList<Long> rangedAttrObjectIds =  getRangedAttrObjectIds(reportTypes);
        String parentTable = "ADSADSyncObjects";
        String childTable = "ADSADSyncObjAttributes";
        String objectID  =  "OBJECT_ID";
        String priorityID = "PRIORITY_ID"; 
        String baseDN = "BASE_DN";
	ArrayList<Long> manadatoryList = new ArrayList();
        if(dataObject!=null){
            try{
                for (Iterator it = dataObject.getRows(childTable); it.hasNext();) {
                    Row r = (Row) it.next();
                    Long objectId = (Long) r.get(objectID);
		    Row tempRow = dataObject.getRow(parentTable, new Criteria(Column.getColumn(parentTable, objectID), objectId, QueryConstants.EQUAL));
                    String distinguishedName = (String)tempRow.get(baseDN);
		    String domainDN = null;
                    if(distinguishedName != null)
                        domainDN = ADSyncUtil.getDomainDN(distinguishedName);
		    	// Mandatory parents are collected for every matched row, including rows the domain
		    	// filter then rejects.
		    	getManadatorySyncId(objectId,manadatoryList);
                    // A ranged object is never placed in the parallel or serial map. When no
                    // ranged attribute was requested it is left out entirely.
                    if(rangedAttrObjectIds.contains(objectId)){
                        if(!rangedList.containsKey(objectId)){
                            // Same domain rule as in getTotalColumnSyncList, plus the
                            // ranged-attribute gate.
                            if(hasRangedAttributes && (domainBasedObjectSync && domainDN != null && isDomainBasedSyncObject(domainDN,domainListProp) || !domainBasedObjectSync  || domainDN == null)){
                                Long priorityId = (Long) tempRow.get(priorityID);
                                rangedList.put(objectId, priorityId);
                            }
                        }
                    }else if((!(nonRangedList.containsKey(objectId))) && (domainBasedObjectSync && domainDN != null && isDomainBasedSyncObject(domainDN,domainListProp) || !domainBasedObjectSync || domainDN == null)){
                        Long priorityId = (Long) tempRow.get(priorityID);
                        // Both branches use the same filter; only the object's parallel flag
                        // chooses the map. A DataAccessException thrown here ends the whole walk
                        // through the outer catch.
                        if(doParallelSync(objectId)){
                            nonRangedList.put(objectId, priorityId);
                        } else {
                            aSyncList.put(objectId, priorityId);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	// Mandatory parents are added only when a domain list was given, with priority 1. They go to
	// the ranged map if the id is ranged and to the parallel map otherwise, never to the serial
	// map.
	if(domainListProp != null){
	    for(int i =0;i< manadatoryList.size();i++){
		Long objId = manadatoryList.get(i);
		// A parent already present in any of the three maps keeps its existing bucket and
		// priority.
		if(!(aSyncList.containsKey(objId) || nonRangedList.containsKey(objId) || rangedList.containsKey(objId))){
		    if(rangedAttrObjectIds.contains(objId)){
			rangedList.put(objId ,1L);
		    } else {
			nonRangedList.put(objId ,1L);
		    }
		}
	    }
	}
        viewSyncMap.put("ASYNC", aSyncList);
        viewSyncMap.put("NON_RANGED", nonRangedList);
        viewSyncMap.put("RANGED", rangedList);
        return viewSyncMap;
    }
    
    /**
     * Appends to manadatoryList, without duplicates, each MANADATORY_PARENT_SYNC id recorded for
     * objectId in ADSADSyncObjVsManadatorySync. The list is shared across calls and filled in
     * place. A query error is printed and adds nothing for this object.
     */
    private void getManadatorySyncId(Long objectId,ArrayList<Long> manadatoryList){
	String baseTable = "ADSADSyncObjVsManadatorySync";
	Criteria c = new Criteria(Column.getColumn(baseTable,"OBJECT_ID"),objectId,QueryConstants.EQUAL);
	SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
	sq.setCriteria(c);
	// Selects every column; only MANADATORY_PARENT_SYNC is read below.
	sq.addSelectColumn(new Column(baseTable, "*"));
	try{
	    DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
	    for (Iterator it = dataObj.getRows(baseTable); it.hasNext();) {
                Row r = (Row) it.next();
                Long prtSyncId = (Long) r.get("MANADATORY_PARENT_SYNC");
		if(!(manadatoryList.contains(prtSyncId))){
		    manadatoryList.add(prtSyncId);
		}
	    }
	}catch(DataAccessException e){
	    e.printStackTrace();
	}
    }

    /**
     * Returns TRUE when objectId has no ADSADSyncObjects row, and otherwise returns the row's
     * IS_PARALLEL_SYNC_ALLOWED flag.
     */
    public Boolean doParallelSync(Long objectId) throws DataAccessException{
	Criteria c = new Criteria(Column.getColumn("ADSADSyncObjects","OBJECT_ID"),objectId,QueryConstants.EQUAL);
	// The whole table is read through the cached persistence with no criteria; the id criterion
	// built above is applied in memory on the next line.
	DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSADSyncObjects",(Criteria)null);
        Row row = dataObj.getRow("ADSADSyncObjects", c);
	if(row == null)
	    return Boolean.TRUE;
	else{
	    Boolean isPallallelFullSyncAllowed = (Boolean)row.get("IS_PARALLEL_SYNC_ALLOWED");
	    if(isPallallelFullSyncAllowed){
		return Boolean.TRUE;
	    } else {
		return Boolean.FALSE;
	    }
	}
    }
    
    /**
     * Returns TRUE when no ADSADSynchronization row exists for this domain and object. Any error
     * gives FALSE.
     */
    private Boolean isFullSync(String domainName,Long objectId){
        try{
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
            c =  c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"),objectId,QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);
            if(dataObj.isEmpty()){
                return Boolean.TRUE;
            }else{
                return Boolean.FALSE;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }
    
    /**
     * Queries objects that are linked to at least one report type, have at least one requested
     * attribute and match the multi-DC flag. When the domain DNS name resolves, objects must also
     * belong to that domain or have no domain. It returns null for a null or empty attribute list,
     * for empty report types, or when any step throws.
     */
    private DataObject getAttributesDataObjectFromList(ArrayList<String> reportTypes,ArrayList<String> attributeList,Boolean isMultiDC,String domainDNSName){
        SelectQuery sq;
        Criteria crit = null;
        DataObject dataObject = null;
        try {
            if(attributeList==null || attributeList.size()==0 || reportTypes.size()==0){
                return null;
            }
            // Works on a copy, so the caller's attribute list keeps objectGUID and
            // distinguishedName.
            ArrayList<String> AttrList = (ArrayList<String>)attributeList.clone();
            // removeAll with a singleton removes every occurrence, so neither name can select
            // objects through the IN clause.
            AttrList.removeAll(Collections.singleton("objectGUID"));
            AttrList.removeAll(Collections.singleton("distinguishedName"));
            String[] attributeArray  = StrUtil.getStringArray(AttrList);
            String baseTable =  "ADSADSyncObjects";
            String childTable1 = "ADSADSyncObjVsReportTypes";
            String childTable = "ADSADSyncObjAttributes";
            String objectID  =  "OBJECT_ID";
            String objectType = "REPORT_TYPE";
            String attrLdapName = "ATTRIB_LDAP_NAME";
            String priorityId = "PRIORITY_ID";
            String baseDN = "BASE_DN";
            
            sq = new SelectQueryImpl(new Table(baseTable));
            crit = null;
            // Produces REPORT_TYPE = t1 OR REPORT_TYPE = t2 …; crit is non-null afterwards because
            // reportTypes was checked to be non-empty.
            for(String objType:reportTypes){
                if(crit==null){
                    crit =  new Criteria(new Column(childTable1,objectType),objType, QueryConstants.EQUAL);
                } else {
                    crit = crit.or(new Criteria(new Column(childTable1,objectType),objType, QueryConstants.EQUAL));
                }
            }
            // The OR group is the receiver of and(), so it stays grouped before the attribute and
            // multi-DC conditions are joined to it.
            crit = crit.and(new Criteria(new Column(childTable,attrLdapName),attributeArray, QueryConstants.IN));
            crit = crit.and(new Criteria(new Column(baseTable,"IS_MULTI_DC_SYNC"),isMultiDC,QueryConstants.EQUAL));
	    // With no DNS name, objects of every domain remain eligible.
	    if(domainDNSName != null){
            	DataObject domainDO = DBUtil.getDataObject("ADSDomainConfiguration", "DOMAIN_DNS_NAME",domainDNSName,QueryConstants.EQUAL);        	
	        // An unknown DNS name also adds no domain condition.
	        if(!domainDO.isEmpty()){
	        	Row domainRow = domainDO.getFirstRow("ADSDomainConfiguration");
	            	Long domainId = (Long)domainRow.get("DOMAIN_ID");
	            	Criteria crit1 = new Criteria(new Column(baseTable,"DOMAIN_ID"),domainId,QueryConstants.EQUAL);
	            	// Objects with a null DOMAIN_ID stay eligible for every domain.
	            	crit1 = crit1.or(new Criteria(new Column(baseTable,"DOMAIN_ID"),null,QueryConstants.EQUAL));
	            	crit = crit.and(crit1);
	        }
	    }
            // Rows are ordered on PRIORITY_ID with the flag true, the opposite of the false flag
            // used in getLastCustomSyncIdCount.
            SortColumn sort = new SortColumn(Column.getColumn(baseTable, priorityId), true);
            Join join = new Join(new Table(baseTable),new Table(childTable), new String[]{objectID}, new String[]{objectID},Join.INNER_JOIN);
            Join join1 = new Join(new Table(baseTable),new Table(childTable1), new String[]{objectID}, new String[]{objectID},Join.INNER_JOIN);
            // Both joins are inner joins, so an object needs both a report-type row and an
            // attribute row to be returned.
            sq.addJoin(join1);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSortColumn(sort);
            sq.addSelectColumn(new Column(baseTable,objectID));
            sq.addSelectColumn(new Column(baseTable,priorityId));
            sq.addSelectColumn(new Column(baseTable,baseDN));
            sq.addSelectColumn(new Column(childTable,objectID));
            sq.addSelectColumn(new Column(childTable,attrLdapName));            
            dataObject = CommonUtil.getCachedPersistence().get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }
 
    public void getNonSupportedAttrList() {
    }

    /**
     * Hands the status object to ADMultiDCSyncHandler.updateFinalUSNValue; a DataAccessException
     * is printed and not rethrown.
     */
    public void updateMultiDCStatus(ADSyncStatusObject syncObj) {
        try{
            ADMultiDCSyncHandler.updateFinalUSNValue(syncObj);
        }catch(DataAccessException e){
            e.printStackTrace();
        }
    }
    
    /**
     * If a status object is registered for regId, the view-column list is rebuilt with no multi-DC
     * flag, no domain filter and no mandatory parents, and only its parallel map is applied. The
     * broadcast to other nodes depends only on the feature flag, not on whether a local object
     * exists.
     */
    public void updateCurrentStatus(Long regId, ArrayList<String> viewAttrList,ArrayList<String> reportTypes){
        ADSyncStatusObject synObj = ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId);
        if(synObj != null){
            HashMap<String,HashMap<Long, Long>> viewSyncIDList = getViewColumnSyncList(reportTypes, viewAttrList,Boolean.FALSE,null, false);
            adSyncLogger.info("calling updateViewColumnID() with viewSyncIDList as: "+viewSyncIDList+" for regId :: "+regId);
            synObj.updateViewColumnID(viewSyncIDList.get("NON_RANGED"));
        }
        if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")){
            updateCurrentStatusInNodes(regId,viewAttrList,reportTypes);
        }
    }
    
    /**
     * Sends the request to the nodes registered for regId; nothing is sent when there are none.
     * Send errors are printed and swallowed.
     */
    private void updateCurrentStatusInNodes(Long regId, ArrayList<String> viewAttrList,ArrayList<String> reportTypes){
        ArrayList<String> nodesList = ADSyncStatusUpdater.getInstance().getNodeList(regId);
        if(nodesList != null && !nodesList.isEmpty()){
            try {
                logger.log(Level.FINE, "update sync currentStatys status object in nodes : "+nodesList.toString());
                HashMap params = new HashMap();
                params.put("REG_ID", regId);
                params.put("VIEW_ATTR_LIST", viewAttrList);
                params.put("REPORT_TYPES", reportTypes);
                // The keys REG_ID, VIEW_ATTR_LIST and REPORT_TYPES are the ones
                // updateCurrentStatusFromNode reads back on the receiving node.
                ADSObjectBuilder.getClusterAdapter().sendMessage(nodesList, "REPORT_SYNC_STATUS_OBJ_UPDATE_VIEW_COLUMN", params);
            } catch(Exception exp) {
                exp.printStackTrace();
            }
        }
    }
    
    /**
     * Receiving side of updateCurrentStatusInNodes. It rebuilds the parallel view map exactly as
     * updateCurrentStatus does and applies it through ADSyncStatusUpdater, but only when that node
     * holds a status object for the id.
     */
    public void updateCurrentStatusFromNode(HashMap syncParamsMap){
        Long regId = (Long)syncParamsMap.get("REG_ID");
        ArrayList<String> viewAttrList = (ArrayList<String>) syncParamsMap.get("VIEW_ATTR_LIST");
        ArrayList<String> reportTypes = (ArrayList<String>) syncParamsMap.get("REPORT_TYPES");
        if(ADSyncStatusUpdater.getInstance().isSyncStatusObjectExists(regId)){
            HashMap<String, HashMap<Long, Long>> viewSyncIDList = getViewColumnSyncList(reportTypes, viewAttrList,Boolean.FALSE,null, false);
            adSyncLogger.info("calling updateViewColumnID() with viewSyncIDList as: "+viewSyncIDList+" for regId : "+regId);
            ADSyncStatusUpdater.getInstance().updateSyncObjViewColumnID(regId, viewSyncIDList.get("NON_RANGED"));
        }
    }
    
    /**
     * Overload with no search string and no object type name.
     */
    public void addNewCustomAttrToSync(String objType,String ldapName ){
        addNewCustomAttrToSync(objType,ldapName,null);
    }
    
    /**
     * Overload with no object type name.
     */
    public void addNewCustomAttrToSync(String objType,String ldapName,String searchString){
        addNewCustomAttrToSync(objType ,ldapName,searchString,null);
    }
    
    /**
     * Does nothing if ldapName is already an attribute of any custom object for objType. Otherwise
     * the attribute is appended to the custom object chosen by getLastCustomSyncIdCount, or a new
     * custom object is created when that object has no rows or more than ten. Errors are printed
     * and swallowed.
     */
    public void addNewCustomAttrToSync(String objType,String ldapName,String searchString,String objectTypeName){
        try{
            ArrayList customAttrList = getCustomAttrSyncList(objType);
            if(!customAttrList.contains(ldapName)){
                Properties prop = getLastCustomSyncIdCount(objType);
                Long objectId  = (Long)prop.get("firstAvailableObjectId");
                Integer count = (Integer)prop.get("count");
                // Example: the chosen object has 4 attribute rows, so the name is added to it;
                // with 11 rows, or with no custom object at all (count 0), a new object is
                // created. The count includes the objectGUID and isDeleted rows added at creation.
                if(count == 0 || count > 10){
                    addNewSyncCustomObject(objType, ldapName, searchString, objectTypeName);
                } else {
                    addNewSyncObjCustomAttributes(objType, ldapName, objectId);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Overload with no search string and no object type name.
     */
    private void addNewSyncCustomObject(String objType, String ldapName) throws DataAccessException{
        addNewSyncCustomObject(objType,ldapName,null);
    }
    
    /**
     * Overload with no object type name.
     */
    private void addNewSyncCustomObject(String objType, String ldapName, String searchString) throws DataAccessException{
        addNewSyncCustomObject(objType,ldapName,searchString,null);
    }
    
    /**
     * Creates a disabled custom sync object whose priority is one above the highest priority among
     * non-multi-DC objects. It gets three attribute rows (the new name, objectGUID and isDeleted)
     * and one report-type row. The search string is copied from an existing object of objType
     * unless one is given.
     */
    private void addNewSyncCustomObject(String objType, String ldapName, String searchString, String objectTypeName) throws DataAccessException{
        Row r;
        Properties prop = getSyncObjectInfo(objType);
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        
        if(objectTypeName == null){
            // Example: base type T and highest priority 12 give T_CUSTOM_13; a given name N gives
            // N13.
            objectTypeName = (String)prop.get("OBJECT_TYPE")+"_CUSTOM_"+((Long)prop.get("higheshPriorityId")+1);
        } else {
            objectTypeName = objectTypeName +((Long)prop.get("higheshPriorityId")+1);
        }
        
        r = new Row("ADSADSyncObjects");
        r.set("OBJECT_TYPE", objectTypeName);
        if(searchString == null){
            r.set("SEARCH_STRING", (String)prop.get("SEARCH_STRING"));
        }else{
            r.set("SEARCH_STRING", searchString);
        }
        r.set("IS_FULL_REFRESEH_ENABLED", Boolean.TRUE);
        r.set("IS_CUSTOM_SYNC", Boolean.TRUE);
        r.set("IS_ENABLED", Boolean.FALSE);
        r.set("PRIORITY_ID", (Long)prop.get("higheshPriorityId")+1);
        dObj.addRow(r);
        // Fills in the generated OBJECT_ID before the insert, because the child rows below need
        // that id.
        DataAccess.fillGeneratedValues(dObj);
        Long  objectId = (Long)r.get("OBJECT_ID");
        Row attrRow = new Row("ADSADSyncObjAttributes");
        attrRow.set("OBJECT_ID", objectId);
        attrRow.set("ATTRIB_LDAP_NAME", ldapName);
        dObj.addRow(attrRow);
        attrRow = new Row("ADSADSyncObjAttributes");
        attrRow.set("OBJECT_ID", objectId);
        attrRow.set("ATTRIB_LDAP_NAME", "objectGUID");
        dObj.addRow(attrRow);
        attrRow = new Row("ADSADSyncObjAttributes");
        attrRow.set("OBJECT_ID", objectId);
        attrRow.set("ATTRIB_LDAP_NAME", "isDeleted");
        dObj.addRow(attrRow);
        Row reportTypeRow = new Row("ADSADSyncObjVsReportTypes");
        reportTypeRow.set("OBJECT_ID", objectId);
        reportTypeRow.set("REPORT_TYPE", objType);
        dObj.addRow(reportTypeRow);
        // All six rows are handed to the persistence layer in a single add call.
        CommonUtil.getPersistence().add(dObj);
    }
    
    /**
     * Adds one attribute row to an existing custom object. It then deletes that object's
     * ADSADSynchronization rows for every domain, and isFullSync reports TRUE for an object with
     * no such row.
     */
    private void addNewSyncObjCustomAttributes(String objType, String ldapName, Long objectId){
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSADSyncObjAttributes");
            r.set("OBJECT_ID",objectId);
            r.set("ATTRIB_LDAP_NAME",ldapName);
            dataObj.addRow(r);
            CommonUtil.getPersistence().update(dataObj);
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"),objectId,QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(c);
        } catch (DataAccessException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns higheshPriorityId (the largest PRIORITY_ID among non-multi-DC objects that have a
     * report type, or 0 if there are none) and the SEARCH_STRING and OBJECT_TYPE of an object
     * linked to objType. An error leaves whatever keys were set before it.
     */
    public Properties getSyncObjectInfo(String objType){
        Properties prop = new Properties();
        try {
            String baseTable =  "ADSADSyncObjects";
            String childTable = "ADSADSyncObjVsReportTypes";
            String objectType = "REPORT_TYPE";
            String priorityId = "PRIORITY_ID";
            String objectID  =  "OBJECT_ID";
            String attrLdapName = "ATTRIB_LDAP_NAME";
            String isMultiDCSync = "IS_MULTI_DC_SYNC";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
            Join join = new Join(new Table(baseTable), new Table(childTable), new String[]{objectID}, new String[]{objectID},Join.INNER_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(new Column(baseTable, "*"));
            sq.addSelectColumn(new Column(childTable, "*"));
            // The flag is compared with the string "false", not a Boolean.
            Criteria sqCrit = new Criteria(new Column(baseTable,isMultiDCSync), "false", QueryConstants.EQUAL);
            sq.setCriteria(sqCrit);
            DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            Iterator it = dataObj.getRows(baseTable);
            Long higheshPriorityId =  0L;
            while(it.hasNext()){
                Row r = (Row) it.next();
                Long prtyId = (Long) r.get(priorityId);
                // Running maximum: priorities 3, 12, 7 give 12.
                if(higheshPriorityId < prtyId){
                    higheshPriorityId = prtyId;
                }
            }
            prop.put("higheshPriorityId", higheshPriorityId);
            Criteria crit = new  Criteria(new Column(childTable,objectType), objType, QueryConstants.EQUAL);
            Row firstRow = dataObj.getRow(baseTable, crit);
            prop.put("SEARCH_STRING", firstRow.get("SEARCH_STRING"));
            prop.put("OBJECT_TYPE", firstRow.get("OBJECT_TYPE"));
        } catch (Exception e){
            e.printStackTrace();
        }
        return prop;
    }
    
    /**
     * Finds a custom object for objType that holds ldapName and returns its OBJECT_TYPE and
     * OBJECT_ID from the first matching row. When there is no match, or on error, it returns an
     * empty Properties, which removeCustomAttrFromSync treats as "not found".
     */
    public Properties getSyncObjectInfo(String objType,String ldapName){
        Properties prop = new Properties();
        try {
            String baseTable =  "ADSADSyncObjects";
            String childTable1 = "ADSADSyncObjVsReportTypes";
            String childTable = "ADSADSyncObjAttributes";
            String objectType = "REPORT_TYPE";
            String objectID  =  "OBJECT_ID";
            String attrLdapName = "ATTRIB_LDAP_NAME";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
            Criteria crit = new Criteria(Column.getColumn(baseTable,"IS_CUSTOM_SYNC"), Boolean.TRUE,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(childTable1,objectType), objType,QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(childTable,attrLdapName), ldapName,QueryConstants.EQUAL));
            Join join = new Join(new Table(baseTable), new Table(childTable), new String[]{objectID}, new String[]{objectID},Join.INNER_JOIN);
            Join join1 = new Join(new Table(baseTable), new Table(childTable1), new String[]{objectID}, new String[]{objectID},Join.INNER_JOIN);
            sq.addJoin(join1);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(baseTable, "*"));
            DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            if(dataObj!=null && !dataObj.isEmpty()){
                Row row = dataObj.getFirstRow(baseTable);
                prop.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
                prop.put("OBJECT_ID", row.get("OBJECT_ID"));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return prop;
    }
    
    /**
     * Lists the attribute names of all custom objects for objType, duplicates included. Each
     * object's objectGUID and isDeleted rows are listed too. An error returns the names collected
     * before it.
     */
    public ArrayList<String> getCustomAttrSyncList(String objType){
        ArrayList<String> list = new ArrayList<String>();
        try {
            String baseTable =  "ADSADSyncObjects";
            String childTable = "ADSADSyncObjAttributes";
            String childTable1 = "ADSADSyncObjVsReportTypes";
            String objectID  =  "OBJECT_ID";
            String objectType = "REPORT_TYPE";
            String attrLdapName = "ATTRIB_LDAP_NAME";
            String priorityId = "PRIORITY_ID";
            SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
            Criteria crit = new Criteria(new Column(baseTable,"IS_CUSTOM_SYNC"),Boolean.TRUE,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column(childTable1,objectType),objType, QueryConstants.EQUAL));
            SortColumn sort = new SortColumn(Column.getColumn(baseTable, priorityId), true);
            Join join = new Join(new Table(baseTable),new Table(childTable), new String[]{objectID}, new String[]{objectID},Join.INNER_JOIN);
            Join join1 = new Join(new Table(baseTable),new Table(childTable1), new String[]{objectID}, new String[]{objectID},Join.INNER_JOIN);
            sq.addJoin(join1);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSortColumn(sort);
            sq.addSelectColumn(new Column(baseTable,objectID));
            sq.addSelectColumn(new Column(baseTable,priorityId));
            sq.addSelectColumn(new Column(childTable,objectID));
            sq.addSelectColumn(new Column(childTable,attrLdapName));
            sq.addSelectColumn(new Column(childTable1,objectID));
            sq.addSelectColumn(new Column(childTable1,objectType));
            DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            for (Iterator it = dataObj.getRows(childTable); it.hasNext();) {
                Row r = (Row) it.next();
                Long objectId = (Long) r.get(objectID);
                String ldapName = (String) r.get(attrLdapName);
                list.add(ldapName);
            } 
        }catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    
    /**
     * Takes the OBJECT_ID of the first attribute row returned for objType's custom objects, sorted
     * with the flag false, and counts that object's attribute rows. Example: rows for ids 15, 15,
     * 15, 9 give firstAvailableObjectId 15 and count 3. No custom object gives 0 and 0.
     */
    public Properties getLastCustomSyncIdCount(String objType){
        Properties prop = new Properties();
        try {
            Long objectId;
            Integer count = 0;
            String baseTable =  "ADSADSyncObjects";
            String childTable = "ADSADSyncObjAttributes";
            String childTable1 = "ADSADSyncObjVsReportTypes";
            String objectID  =  "OBJECT_ID";
            String objectType = "REPORT_TYPE";
            String priorityId = "PRIORITY_ID";
            String attrLdapName = "ATTRIB_LDAP_NAME";
            SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
            Criteria crit = new Criteria(new Column(baseTable,"IS_CUSTOM_SYNC"),Boolean.TRUE,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column(childTable1,objectType),objType, QueryConstants.EQUAL));
            SortColumn sort = new SortColumn(Column.getColumn(baseTable, priorityId), false);
            Join join = new Join(new Table(baseTable),new Table(childTable), new String[]{objectID}, new String[]{objectID},Join.INNER_JOIN);
            Join join1 = new Join(new Table(baseTable),new Table(childTable1), new String[]{objectID}, new String[]{objectID},Join.INNER_JOIN);
            sq.addJoin(join1);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSortColumn(sort);
            sq.addSelectColumn(new Column(baseTable,objectID));
            sq.addSelectColumn(new Column(baseTable,priorityId));
            sq.addSelectColumn(new Column(childTable,objectID));
            sq.addSelectColumn(new Column(childTable,attrLdapName));
            DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            Iterator it = dataObj.getRows(childTable);
            Long firstAvailableObjectId = 0L;
            while(it.hasNext()){
                Row r = (Row) it.next();
                objectId = (Long) r.get(objectID);
                // Zero stands for "not yet set", so this relies on generated object ids never
                // being 0.
                if(firstAvailableObjectId == 0){
                    firstAvailableObjectId = objectId;
                }
                if(objectId.equals(firstAvailableObjectId)){
                    count++;
                }
            } 
            prop.put("firstAvailableObjectId", firstAvailableObjectId);
            prop.put("count", count);
        } catch (Exception e){
            e.printStackTrace();
        }
        return prop;
    }
    
    /**
     * Deletes the attribute row for ldapName from the custom object of objType that holds it. If
     * exactly one attribute row remains afterwards, the object row and its ADSADSynchronization
     * rows are deleted too. Example: 2 rows remaining keeps the object, 1 removes it. Nothing
     * happens when no custom object holds the name, and errors are printed and swallowed.
     */
    public void removeCustomAttrFromSync(String objType, String ldapName){
        try{
            Properties attrProp = getSyncObjectInfo(objType, ldapName);
            if(!attrProp.isEmpty()){
                String objectID  =  "OBJECT_ID";
                String baseTable =  "ADSADSyncObjects";
                String childTable = "ADSADSyncObjAttributes";
                String attrLdapName = "ATTRIB_LDAP_NAME";
                int count;
                // Properties stores Object values, so the id goes through its string form to
                // become a Long.
                Long objectId  = Long.valueOf(attrProp.get(objectID).toString());
                Criteria deleteCrit = new Criteria(Column.getColumn(childTable,objectID),objectId,QueryConstants.EQUAL);
                deleteCrit = deleteCrit.and(new Criteria(Column.getColumn(childTable,attrLdapName),ldapName,QueryConstants.EQUAL));
                CommonUtil.getPersistence().delete(deleteCrit);
                // Counted after the delete, so the deleted row is not included.
                count = getAttrCount(objectId);
                if(count == 1){
                    deleteCrit = new Criteria(Column.getColumn(baseTable,objectID),objectId,QueryConstants.EQUAL);
                    CommonUtil.getPersistence().delete(deleteCrit);
                    deleteCrit = new Criteria(Column.getColumn("ADSADSynchronization", objectID),objectId,QueryConstants.EQUAL);
                    CommonUtil.getPersistence().delete(deleteCrit);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Counts the attribute rows of objectId through getPersistence, while the lookups above use
     * getCachedPersistence. It returns 0 when there are no rows, when the result is null or on
     * error.
     */
    public int getAttrCount(Long  objectId){
        int count = 0;
        try {
            DataObject dataObj = null;
            String tableName = "ADSADSyncObjAttributes";
            String objectID =  "OBJECT_ID";
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName,objectID),objectId,QueryConstants.EQUAL);
            sq.setCriteria(crit);
            sq.addSelectColumn(new Column(tableName, "*"));
            dataObj = CommonUtil.getPersistence().get(sq);
            if(dataObj != null){
                count = dataObj.size(tableName);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return count;
    }
}
