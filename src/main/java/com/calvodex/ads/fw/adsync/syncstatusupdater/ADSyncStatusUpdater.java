/*
 * Keeps a single process-wide registry of sync status objects keyed by registration id, plus a
 * per-domain pool of object ids being synced. addToRegister builds the local status object. When
 * the FAILOVER_LB_RP feature is configured, it also groups domains by the cluster node that syncs
 * them and sends each node a create message; a node registered through addToRegisterForNode
 * records its owner node. updateStatus records results, drops the entry once the whole sync
 * completes, and forwards to a recorded owner node. On the owner, updateStatusObjectFromNodes
 * polls each node on a background task, merges the returned status lists, and gives up on a node
 * after repeated empty replies by marking its domains failed.
 */
package com.calvodex.ads.fw.adsync.syncstatusupdater;

import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.onpremise.util.ThreadUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSyncStatusUpdater {
	
	private static Logger logger = Logger.getLogger(ADSyncStatusUpdater.class.getName());
	private static Logger adSyncLogger = Logger.getLogger( "ADSyncLogger");
	
	/**
	 * Maps a domain name to the object ids added by addToPool; all pool methods read and change it
	 * only while holding syncPoolObject.
	 */
	public Hashtable<String, ArrayList<Long>> domainVsSyncObjectIds                 = null; //No i18n
	/**
	 * Filled by addToRegister and addToRegisterForNode; an entry is removed by deRegister once its
	 * total sync completes.
	 */
	public Hashtable <Long, ADSyncStatusObject> regIDVSStatusObjectHash             = null; //No i18n
	/**
	 * Filled only by addToRegister under the feature; holds just the nodes whose create message
	 * returned TRUE, and these are the nodes polled later.
	 */
	private HashMap <Long, ArrayList<String>> regIDVSNodeListHash                   = null; //No i18n
	/**
	 * Filled only by addToRegisterForNode; an entry here is what makes updateStatus forward
	 * updates to that owner node.
	 */
	private HashMap <Long, String> regIDVSOwnerNodeHash                             = null; //No i18n
	/**
	 * Per regId, keys are node names mapping to Properties with ERROR_COUNT and DOMAIN_PROP_LIST,
	 * plus the IS_STAUS_UPDATING flag key; the polling task reads and sets the flag while locked
	 * on this map.
	 */
	private HashMap <Long, HashMap<String, Object>> regIDVSNodePropsHash            = null; //No i18n
	
	private static ADSyncStatusUpdater instance                                     = null;
	/**
	 * Lock for the pool methods; it is assigned in the constructor, which runs only from
	 * getInstance.
	 */
	private static Object syncPoolObject;

	private ADSyncStatusUpdater()
	{
		regIDVSStatusObjectHash                        = new Hashtable<Long, ADSyncStatusObject>();
		domainVsSyncObjectIds 				           = new Hashtable<String, ArrayList<Long>>();
		regIDVSNodeListHash                            = new HashMap <Long, ArrayList<String>>();
		regIDVSOwnerNodeHash                           = new HashMap <Long, String>();
		regIDVSNodePropsHash                           = new HashMap <Long, HashMap<String, Object>>();
		syncPoolObject = new Object();
	}
	
	/**
	 * Removes only the status object; the node list, node props and owner entries for the regId
	 * are kept.
	 */
	private void deRegister(Long regId)
	{
		regIDVSStatusObjectHash.remove(regId);
	}
	
	/**
	 * The second null check inside the class lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static ADSyncStatusUpdater getInstance()
	{
		if(instance == null)
		{
			synchronized (ADSyncStatusUpdater.class) {
				if(instance == null)
				{
					instance = new ADSyncStatusUpdater();
				}
			}
		}
		return instance;
	}

	/**
	 * A list is created the first time a domain is seen. Adding the same id twice stores it twice,
	 * and removeFromPool takes out one copy per call.
	 */
	public void addToPool(String domainName, Long objectId)
	{
		synchronized(syncPoolObject){
			ArrayList<Long> objectIds = domainVsSyncObjectIds.get(domainName);
			if(objectIds == null)
			{
				objectIds = new ArrayList<Long>();
				domainVsSyncObjectIds.put(domainName, objectIds);
			}

			objectIds.add(objectId);
		}
	}

	/**
	 * True when any id in objIds is in the domain's pool. For example, pool [5, 7] and query [3,
	 * 7] give true. An unknown domain or an empty objIds gives false.
	 */
	public boolean isObjectIdInPool(String domainName,ArrayList<Long> objIds)
	{
		boolean isExists = false;
		synchronized(syncPoolObject){
			ArrayList<Long> objectIds = domainVsSyncObjectIds.get(domainName);
			if(objectIds == null)
			{
				isExists = false;
			}
			else{
				for(int i=0;i<objIds.size();i++){
					if(objectIds.contains(objIds.get(i)))
						isExists = true;
				}

			}

		}
		return isExists;
	}

	public void removeFromPool(String domainName, Long objectId)
	{
		synchronized(syncPoolObject){
			ArrayList<Long> objectIds = domainVsSyncObjectIds.get(domainName);
			if(objectIds != null)
			{				
				// objectId is a Long, so this calls remove(Object), which drops the first equal
				// id, not the element at an index; an emptied list stays in the map.
				objectIds.remove(objectId);
			}
		}
	}
	
	/**
	 * Replaces any status object already held for the same regId. Node-side status objects are set
	 * up only under the FAILOVER_LB_RP feature.
	 */
	public ADSyncStatusObject addToRegister(Long regId, ArrayList<Properties> domainListProp,HashMap<Long,Long> nonRangedViewSyncIDList,HashMap<Long,Long> asyncIDList,HashMap<Long,Long> rangedAttrSyncIDList,HashMap<Long,Long> totalSyncIdList,Boolean isMultiDc,ArrayList<String> reportTypes)
	{
		ADSyncStatusObject obj =  new ADSyncStatusObject(regId,domainListProp,nonRangedViewSyncIDList,asyncIDList,rangedAttrSyncIDList,totalSyncIdList,isMultiDc,reportTypes);

		regIDVSStatusObjectHash.put(regId,obj);
		
		HashMap<String, Object> nodeVsProps = new HashMap<String, Object>();
				
		if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP"))
		{
			logger.log(Level.FINE,"Setting to create sync objects in nodes");		
			HashMap<String, ArrayList<Properties>> nodeVsSyncDomain = new HashMap<String, ArrayList<Properties>>();
			for(Properties domainProp : domainListProp)
			{
				String baseDN = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
				// Domains for which isReportSyncNode is true are left out of the grouping, so no
				// node is asked to create a status object for them.
				if(!ADSyncUtil.isReportSyncNode(baseDN))
				{
					String nodeName = ADSyncUtil.getReportSyncNodeName(baseDN);
					ArrayList<Properties> domainPropForNode = nodeVsSyncDomain.get(nodeName);
					if(domainPropForNode == null)
					{
						domainPropForNode = new ArrayList<Properties>();
					}
					domainPropForNode.add(domainProp);
					nodeVsSyncDomain.put(nodeName,domainPropForNode);
				}
			}
					
			Iterator<Map.Entry<String, ArrayList<Properties>>> hmIterator = nodeVsSyncDomain.entrySet().iterator();
			
			ArrayList<String> nodeNames = new ArrayList<String>();
			
			while (hmIterator.hasNext()) 
			{    
				Map.Entry<String, ArrayList<Properties>> mapElement = hmIterator.next();    
				String nodeName = mapElement.getKey();
				ArrayList<Properties> domainPropForNode = mapElement.getValue();
				
		      	// A node that fails to answer TRUE gets no node list entry or props entry, so it
		      	// is never polled for this regId.
		      	Boolean status = createSyncStatusObjectInNode(regId, nodeName, domainPropForNode,nonRangedViewSyncIDList, asyncIDList, rangedAttrSyncIDList, totalSyncIdList,isMultiDc, reportTypes);
				if(status)
				{					
					nodeNames.add(nodeName);
					
					Properties prop = new Properties();
					prop.put("ERROR_COUNT", 0);
					prop.put("DOMAIN_PROP_LIST", domainPropForNode);
					nodeVsProps.put(nodeName, prop);
				}
				
				// The flag is stored inside the loop. When no domain maps to a node, the map has
				// no flag key; readers treat that as not updating, since Boolean.TRUE.equals(null)
				// is false.
				nodeVsProps.put("IS_STAUS_UPDATING",Boolean.FALSE);
		   	}
			
			regIDVSNodeListHash.put(regId, nodeNames);
			regIDVSNodePropsHash.put(regId, nodeVsProps);
			adSyncLogger.info("Status updated initiated in nodes : "+nodeNames.toString());
		}
		
		return obj;

	}
	
	/**
	 * Packs the arguments under the same keys that addToRegisterForNode reads, adds this node's
	 * name as OWNER_NODE, and sends them as REPORT_SYNC_STATUS_OBJ_CREATE.
	 */
	private Boolean createSyncStatusObjectInNode(Long regId,String nodeName, ArrayList<Properties> domainPropForNode,HashMap<Long,Long> nonRangedViewSyncIDList,HashMap<Long,Long> asyncIDList,HashMap<Long,Long> rangedAttrSyncIDList,HashMap<Long,Long> totalSyncIdList,Boolean isMultiDC,ArrayList<String> reportTypes)
	{
		Boolean status = Boolean.FALSE;
		try
		{
			adSyncLogger.info("Creating status object");
			logger.log(Level.FINE,"Create sync status object in node : "+nodeName);
			
			HashMap params = new HashMap();
			params.put("REG_ID",regId);
			params.put("DOMAIN_PROPS",domainPropForNode);
			params.put("VIEW_SYNC_NON_RANGED",nonRangedViewSyncIDList);
			params.put("VIEW_SYNC_ASYNC", asyncIDList);
			params.put("VIEW_SYNC_RANGED", rangedAttrSyncIDList);
			params.put("TOTAL_SYNC", totalSyncIdList);
			params.put("IS_MULTI_DC", isMultiDC);
			params.put("REPORT_TYPES", reportTypes);			
			params.put("OWNER_NODE", ADSObjectBuilder.getClusterAdapter().getCurrNodeName());
			status = Boolean.TRUE.equals(ADSObjectBuilder.getClusterAdapter().sendMessage(nodeName, "REPORT_SYNC_STATUS_OBJ_CREATE", params));
			adSyncLogger.info("status in crating regId : "+regId +" status"+status);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();;
		}
		
		// status stays FALSE when sendMessage throws, and is FALSE when the reply is null or not TRUE.
		if(!status)
		{
			logger.log(Level.SEVERE,"Failed to create sync status object in node"+nodeName);
		}
		
		return status;
	}

	/**
	 * Passes a null result, so a message is stored only when status is 2.
	 */
	public void updateStatus(Long regId, Long syncId, String name, Integer status)
	{
		updateStatus(regId, syncId, name, status, null);
	}
	
	public void updateStatus(Long regId, Long syncId, String name, Integer status,Properties resultprop)
	{
		ADSyncStatusObject obj = regIDVSStatusObjectHash.get(regId);
				
		if(obj == null)
		{
			logger.log(Level.SEVERE,"ADSyncStatusObject for regId "+regId+" is missing in hash regIDVSStatusObjectHash");
			return;
		}
		
		if(resultprop != null)
		{
			String statusMessage;
			String errMsg = (String)resultprop.get("ERR_MSG");
			// A result whose ERR_MSG is "true" is stored as SUCCESS; any other value stores the
			// ERROR_MESSAGE text instead.
			if(errMsg.equals("true"))
			{
				statusMessage = "SUCCESS";
			}
			else
			{
			   statusMessage = (String) resultprop.get("ERROR_MESSAGE");
			}
			
			obj.setSyncIdVSSyncStatusMsg(syncId,statusMessage);
		}
		else if(status==2)
		{
			obj.setSyncIdVSSyncStatusMsg(syncId,"ads.common.text.alert_unexpected_error");
		}
				
		// The object is updated before the completion check, so the update that finishes the sync
		// is also the one that deregisters it.
		obj.updateStatus(syncId, name, status);
		
		if(obj.isTotalSyncCompleted)
		{
			// After this, later updates for the regId log SEVERE and return early.
			deRegister(regId);
		}
				
		// Forwarding still runs after deRegister, so the owner node also receives the final
		// update.
		if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP"))
		{
			String ownerNodeName =  regIDVSOwnerNodeHash.get(regId);
			
			if(ownerNodeName != null)
			{
				updateStatusToOwnerNode(ownerNodeName,regId, syncId, name, status);
			}
			
		}
	}
	
	/**
	 * Skips a node that is not active and ignores the reply; exceptions are printed and not
	 * rethrown, so the local update already made stands.
	 */
	private void updateStatusToOwnerNode(String ownerNodeName, Long regId, Long syncId, String name, Integer status)
	{
		try
		{
			
			logger.log(Level.FINE,"update sync status object in node : "+ownerNodeName);
			
			if(!ADSObjectBuilder.getClusterAdapter().isNodeActive(ownerNodeName))
			{
				logger.log(Level.SEVERE,"update sync status object in node - "+ownerNodeName+" failed. Node is not connected!!!");
				return;
			}
			
			JSONObject params = new JSONObject();
			
			params.put("REG_ID", regId);
			params.put("SYNC_ID", syncId);
			params.put("NAME", name);
			params.put("STATUS", status);
			
			ADSObjectBuilder.getClusterAdapter().sendMessage(ownerNodeName, "REPORT_SYNC_STATUS_OBJ_UPDATE", params);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();;
		}
		
	}
	
	/**
	 * Requires regId to still be registered, since the lookup result is used without a null check.
	 */
	public void addDCStatus(Long regId, String type, String dcName, Long usnValue, String invocationId, Long startsTime) {
		ADSyncStatusObject obj = regIDVSStatusObjectHash.get(regId);
		obj.addDCStatus(type, dcName, usnValue, invocationId,startsTime);
	}

	@Deprecated
	public ADSyncStatusObject getSyncStatusObject(Long regId) {
		return regIDVSStatusObjectHash.get(regId);
	}
	
	/**
	 * Like addDCStatus, this uses the looked-up object without a null check, so regId must still
	 * be registered.
	 */
	public Hashtable getDCStatusHash(Long regId, Long syncId, String name) {
		ADSyncStatusObject obj = regIDVSStatusObjectHash.get(regId);
		return obj.getDCStatusHash(syncId, name);
	}
	
	/**
	 * Builds a status object from the parameters sent by createSyncStatusObjectInNode and records
	 * the sender as owner. It adds no node list entry, so this node never polls others for the
	 * regId.
	 */
	public void addToRegisterForNode(HashMap<?, ?> syncParams)
	{
		Long regId = (Long)syncParams.get("REG_ID");
		String ownerNode = (String)syncParams.get("OWNER_NODE");
		ArrayList<Properties> domainListProp = (ArrayList<Properties>)syncParams.get("DOMAIN_PROPS");
		HashMap<Long,Long> nonRangedViewSyncIDList = (HashMap<Long,Long>)syncParams.get("VIEW_SYNC_NON_RANGED");
		HashMap<Long,Long> asyncIDList = (HashMap<Long,Long>)syncParams.get("VIEW_SYNC_ASYNC");
		HashMap<Long,Long> rangedAttrSyncIDList = (HashMap<Long,Long>)syncParams.get("VIEW_SYNC_RANGED");
		HashMap<Long,Long> totalSyncIdList = (HashMap<Long,Long>)syncParams.get("TOTAL_SYNC");
		Boolean isMultiDc = (Boolean)syncParams.get("IS_MULTI_DC");
		ArrayList<String> reportTypes = (ArrayList<String>)syncParams.get("REPORT_TYPES");
		
		ADSyncStatusObject obj =  new ADSyncStatusObject(regId,domainListProp,nonRangedViewSyncIDList,asyncIDList,rangedAttrSyncIDList,totalSyncIdList,isMultiDc,reportTypes);
		
		regIDVSStatusObjectHash.put(regId,obj);
		regIDVSOwnerNodeHash.put(regId, ownerNode);
	}	

	/**
	 * Null unless addToRegister ran for this regId with the feature configured.
	 */
	public ArrayList<String> getNodeList(Long regId)
	{
		return regIDVSNodeListHash.get(regId);
	}
	
	/**
	 * The checks here take no lock and only skip work early; the background task checks the flag
	 * again under the lock. This method needs a node props entry for regId, which only
	 * addToRegister creates under the feature.
	 */
	public void updateStatusObjectFromNodes(Long regId)
	{
		ADSyncStatusObject obj = regIDVSStatusObjectHash.get(regId);
		
		if(obj == null)
		{
			return;
		}
			
		HashMap<String,Object> nodeProps = regIDVSNodePropsHash.get(regId);
		if(Boolean.TRUE.equals((Boolean)nodeProps.get("IS_STAUS_UPDATING")))		
		{
			return;
		}
		
		final Long regIdFinal = regId;
		
		ThreadUtil.executeTask(new Runnable() {
			
			@Override
			public void run() 
			{
				updateStatusObjectFromNodesThread(regIdFinal);
			}
		});
	}

	/**
	 * Checking and setting the flag inside one synchronized block lets only one thread pass for a
	 * given regId until the flag is cleared.
	 */
	private static void updateStatusObjectFromNodesThread(Long regId)
	{
		ADSyncStatusUpdater thisObj = ADSyncStatusUpdater.getInstance();
		HashMap<String,Object> nodeProps = thisObj.regIDVSNodePropsHash.get(regId);
		
		try
		{
			synchronized (thisObj.regIDVSNodePropsHash) {
				
				if(Boolean.TRUE.equals((Boolean)nodeProps.get("IS_STAUS_UPDATING")))
				{
					return;
				}
				
				nodeProps.put("IS_STAUS_UPDATING",Boolean.TRUE);				
			}
			
			adSyncLogger.info("Reg ID : "+regId + " Updating status object from nodes!!");
			// Nodes are visited in the order they were added; a node already given up on is
			// skipped without a message.
			Iterator<String> itr = thisObj.regIDVSNodeListHash.get(regId).iterator();
			
			while(itr.hasNext())
			{
				String node = itr.next();

				if(thisObj.nodeErrorLimitExceeded(regId, node))
				{
					continue;
				}
												
				HashMap data = thisObj.getStatusUpdaterStatusFromNode(regId, node);
				thisObj.updateStatusUpdater(regId, node, data);
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		finally
		{
			// Runs after the loop or after an exception, so a later call to
			// updateStatusObjectFromNodes can poll again.
			synchronized (thisObj.regIDVSNodePropsHash) {
				
				if(nodeProps != null)
				{
					nodeProps.put("IS_STAUS_UPDATING",Boolean.FALSE);
				}
			}
		}
	}
	
	/**
	 * ERROR_COUNT goes up by one for each null reply and returns to 0 on any reply. For example,
	 * after six null replies in a row the count is 6. The next pass then stops the node's domains,
	 * stores -1, and skips it from then on.
	 */
	private boolean nodeErrorLimitExceeded(Long regId,String node)
	{
		HashMap<String,Object> nodePropsHash = regIDVSNodePropsHash.get(regId);
		Properties nodeProps = (Properties)nodePropsHash.get(node);
		Integer errorCount = (Integer)nodeProps.get("ERROR_COUNT");
		
		// a negative count marks a node that has already been given up on
		if(errorCount<0)
		{
			return true;
		}
		
		if(errorCount>5)
		{
			ArrayList<Properties> domainPropForNode= (ArrayList<Properties>)nodeProps.get("DOMAIN_PROP_LIST");		
			stopSyncAndUpdateError(regId, domainPropForNode);
			// Storing -1 makes stopSyncAndUpdateError run only once per node.
			nodeProps.put("ERROR_COUNT", -1);
			return true;
		}
		
		return false;
	}

	private void updateStatusUpdater(Long regId, String node,HashMap data)
	{
		ADSyncStatusObject obj = regIDVSStatusObjectHash.get(regId);
		
		if(obj == null)
		{
			return;
		}
			
		HashMap<String,Object> nodePropsHash = regIDVSNodePropsHash.get(regId);
		Properties nodeProps = (Properties)nodePropsHash.get(node);
		
		if(data == null)
		{
			Integer errorCount = (Integer)nodeProps.get("ERROR_COUNT");
			adSyncLogger.info("Data recieved from node : "+node+ " for reg Id : "+regId+" is NULL !!! error Count : "+errorCount);
			// Pre-increment stores the old count plus one; the log line above shows the value
			// before the increment.
			nodeProps.put("ERROR_COUNT", ++errorCount);
			return;
		}
		
		// Reset before STATUS_LIST is checked, so a reply without that list still counts as a
		// reply.
		nodeProps.put("ERROR_COUNT", 0);
		
		adSyncLogger.info("Data recieved from node : "+node+ " for reg Id : "+regId+" is "+data.toString());
		
		Hashtable syncIdVSDomainStatusList = (Hashtable)data.get("STATUS_LIST");
		
		if(syncIdVSDomainStatusList == null)
		{
			logger.log(Level.SEVERE,"StatusList from node is NULL !! Should Not happen..");
			return;
		}
			
		Iterator<Long> itr = syncIdVSDomainStatusList.keySet().iterator();
		
		while(itr.hasNext())
		{
			Long syncID = itr.next();
			
			// Each list entry is one Hashtable of status for this sync id, and each is merged into
			// the local status object in turn.
			ArrayList list = (ArrayList) syncIdVSDomainStatusList.get(syncID);
			
			for(int i = 0; i < list.size();i++)
			{
				Hashtable hashtable = (Hashtable) list.get(i);
				
				obj.updateStatus(syncID, hashtable);
			}
		}
	}
	
	/**
	 * For a multi-DC sync, each domain controller in the node's domains is marked failed;
	 * otherwise each domain name is.
	 */
	private void stopSyncAndUpdateError(Long regId, ArrayList<Properties> domainPropForNode)
	{
		ADSyncStatusObject obj = regIDVSStatusObjectHash.get(regId);
		
		for(int i=0; i<domainPropForNode.size(); i++)
		{
			Properties domainProps = domainPropForNode.get(i);
					
			if(obj.isMultiDC)
			{
				ArrayList<String> dcList = (ArrayList<String>)domainProps.get("DOMAIN_CONTROLLER_LIST");
				Iterator<String> iterator = dcList.iterator();
				
				while(iterator.hasNext())
				{
					String dc = iterator.next();
					obj.updateFailedStatus(dc);
				}
			}
			else
			{	
				String domainName = domainProps.getProperty("DOMAIN_NAME");
				obj.updateFailedStatus(domainName);
			}
		}	
	}
	
	private HashMap getStatusUpdaterStatusFromNode(Long regId,String node)
	{
		try
		{
			logger.log(Level.FINE,"Sending message to "+node+" to get status Updated Status ");		
			
			// A null reply makes the toString call below throw; the catch then returns null, which
			// also counts as an error for the node.
			HashMap statusMap = (HashMap)ADSObjectBuilder.getClusterAdapter().sendMessage(node, "REPORT_SYNC_STATUS_OBJ_STATUS", regId);

			logger.log(Level.FINE,"Received status update : "+statusMap.toString());
			
			return statusMap;
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception Occurs while in ADSyncStatusUpdater getStatusUpdaterStatusFromNode");
			e.printStackTrace();
		}		
		
		return null;
		
	}
	
	/**
	 * Returns the local object's DC status hash, or null with a log entry when regId is not
	 * registered.
	 */
	public HashMap getStatusUpdateStatusForNode(Long regId)
	{
		ADSyncStatusObject obj = regIDVSStatusObjectHash.get(regId);
		
		if(obj == null)
		{
			logger.log(Level.SEVERE,"ADSyncStatusObject not found for reg ID : "+ regId );
			adSyncLogger.info("ADSyncStatusObject not found for reg ID : "+ regId );
			return null;
		}			
		
		return obj.getDCStatusHash();				
	}
	
	public boolean isSyncStatusObjectExists(Long regId)
	{
		return regIDVSStatusObjectHash.containsKey(regId);
	}
	
	/**
	 * Does nothing when regId is not registered.
	 */
	public void updateSyncObjViewColumnID(Long regId,HashMap<Long,Long> viewSyncIDList)
	{
		ADSyncStatusObject obj = regIDVSStatusObjectHash.get(regId);
		
		if(obj != null)
		{
			obj.updateViewColumnID(viewSyncIDList);	
		}
		
	}	
	
}
