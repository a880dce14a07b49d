/*
 * Broadcasts a named operation with a data map to the other cluster nodes. For each node that did
 * not reply "success", it stores a row in the ADMPClusterCache table holding the operation and its
 * serialized data. The domain-cache helpers build their map from a domain name, and for add and
 * update also from DomainHandler details, then send it on a "CLUSTER_POSTBOX" background task. The
 * object-hash helpers instead pass a "FUNCTION" key through ADMPClusterCacheProcessor. castMessage
 * writes the operation name into the caller's map under "OPERATION", so a map passed in is
 * changed.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.thread.ThreadHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jgroups.Message;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.json.JSONObject;

public class ClusterWideChangeHandler extends com.calvodex.ads.fw.clustering.ClusterWideChangeHandler{
	/**
	 * Static lock shared by every castMessage call, so only one sendMessage from this class runs
	 * at a time and each can hold it for up to the 20000 timeout.
	 */
	private static Object syncObj=new Object();

	public static void castMessageAsync(String operation, HashMap<String, Object> data){
		castMessageAsync(operation, data, true);
	}
	/**
	 * The cast runs later on a pooled task, so the caller gets no result and never sees a failure;
	 * retryOnNodeReJoin false skips the reply check and the queuing.
	 */
	public static void castMessageAsync(String operation, HashMap<String, Object> data, Boolean retryOnNodeReJoin){
		ThreadHandler.executeTask(() -> {
			castMessage(operation, data, retryOnNodeReJoin);
		}, "CLUSTER_POSTBOX");
	}
	public static void castMessage(String operation, HashMap<String, Object> data){
		castMessage(operation, data, true);
	}
	/**
	 * A null map becomes an empty one so "OPERATION" can be added. With retry on, the method
	 * starts from all node names minus this node and strikes out each node that replied "success";
	 * the rest are queued. For example, with nodes A, B and C run on A, where B answers "success"
	 * and C times out, only C gets a row. Every exception is caught and printed.
	 */
	public static void castMessage(String operation, HashMap<String, Object> data, Boolean retryOnNodeReJoin){
		try {
			if(data == null) {
				data=new HashMap<>();
			}
			System.out.println("Casting Message for "+operation);		//NO I18N//
			data.put("OPERATION", operation);
			RspList<Object> rsps = null;
			synchronized(syncObj){
				rsps = ClusterUtil.getClusterInstance().sendMessage(data, (List) null, 20000);			
			}

			if(retryOnNodeReJoin){
				// Nodes that did not acknowledge the message get it queued for later replay
				Iterator<Rsp<Object>> resultIter =rsps.iterator();
				List<String> nodeList=ClusterUtil.getAllNodeNames();
				nodeList.remove(ClusterUtil.getCurrNodeName());
				while(resultIter.hasNext()){
					Rsp<Object> response=resultIter.next();
					// A reply with an exception or no value, or one that is not "success", leaves
					// its sender on the list, so that node gets the operation queued.
					if(!response.hasException() && response.getValue()!=null){
						// The sender's string form is matched against the names from
						// getAllNodeNames, so a node is only struck out when both use the same
						// format.
						String nodeName=response.getSender().toString();
						Message retMsg=(Message)response.getValue();
						Map<String,Object> result=SerializationUtil.deserailize(retMsg.getBuffer());
						String msg=result.get("RESPONSE_DATA").toString();
						// The contains check ignores replies from senders not on the list, such as
						// this node, which was removed above.
						if(msg.equals("success") && nodeList.contains(nodeName)){
							nodeList.remove(nodeName);
						}
					}
				}
				// Called even when every node succeeded; the list is then empty and no rows are
				// built.
				addOperationToDownNodes(nodeList,operation,data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one row per node name, each with the current time and a fresh serialization of the
	 * same map, then saves them all in one add call. Failures propagate to the caller.
	 */
	public static void addOperationToDownNodes(List<String> nodeList, String operation, HashMap<String, Object> data) throws Exception{
		DataObject dataObject=CommonUtil.getPersistence().constructDataObject();
		Iterator<String> nodeItr=nodeList.iterator();
		while(nodeItr.hasNext()){
			String nodeName=nodeItr.next();
			Row row=new Row("ADMPClusterCache");
			row.set("NODE_NAME", nodeName);
			row.set("OPERATION", operation);
			row.set("ADDED_TIME", System.currentTimeMillis());
			if(data!=null){
				ByteArrayOutputStream stream=SerializationUtil.serialize(data);
				row.set("DATA",stream.toByteArray());
			}
			dataObject.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObject);
	}




	/**
	 * Domain details are read before anything is sent, so a failed lookup means no message goes
	 * out and the error is only printed.
	 */
	public static void addNewDomainCacheOnNodes(String domainName){
		try {
			System.out.println("Adding domain in nodes");
			HashMap<String, Object> data=new HashMap<String, Object>();
			JSONObject domainDetails=DomainHandler.getDomainDetails(domainName);
			data.put("DOMAIN_NAME", domainName);
			data.put("DOMAIN_FLAT_NAME", domainDetails.get("DOMAIN_FLAT_NAME"));
			data.put("DOMAIN_SID", domainDetails.get("DOMAIN_SID"));
			castMessageAsync("ADMP_ADD_DOMAIN_CACHE", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the names passed in and does no DomainHandler lookup.
	 */
	public static void removeDomainCacheOnNodes(String domainName,String domainFlatName,String defaultNamingContext){
		try {
			System.out.println("Removing domain in nodes");
			HashMap<String, Object> data=new HashMap<String, Object>();
			data.put("DOMAIN_NAME", domainName);
			data.put("DOMAIN_FLAT_NAME", domainFlatName);
			data.put("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
			castMessageAsync("ADMP_DELETE_DOMAIN_CACHE", data);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateDomainCacheOnNodes(String domainName){
		try {
			System.out.println("Updating domain in nodes");
			JSONObject domainDetails=DomainHandler.getDomainDetails(domainName);
			HashMap<String, Object> data=new HashMap<String, Object>();
			data.put("DOMAIN_NAME", domainName);
			data.put("DOMAIN_FLAT_NAME", domainDetails.get("DOMAIN_FLAT_NAME"));
			data.put("DOMAIN_SID", domainDetails.get("DOMAIN_SID"));
			castMessageAsync("ADMP_UPDATE_DOMAIN_CACHE", data);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * This method and the two below all send "ADMP_UPDATE_OBJECT_UVH_CACHE" through
	 * ADMPClusterCacheProcessor instead of this class's castMessage, with the "FUNCTION" value
	 * telling the receiver which hash to change.
	 */
	public static void addUniqueID(String uniqueId, String guid, Integer objectTypeId){
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("FUNCTION", "addGuidToHash");
			data.put("UNIQUE_ID", uniqueId);
			data.put("GUID", guid);
			data.put("OBJECT_TYPE_ID", objectTypeId);
			ADMPClusterCacheProcessor.getInstance().castMessage("ADMP_UPDATE_OBJECT_UVH_CACHE", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addDnToHash(String dn, Long uvhId, Integer objectTypeId){
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("FUNCTION", "addDnToHash");
			data.put("UVH_ID", uvhId);
			data.put("DN", dn);
			data.put("OBJECT_TYPE_ID", objectTypeId);
			ADMPClusterCacheProcessor.getInstance().castMessage("ADMP_UPDATE_OBJECT_UVH_CACHE", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setObjectUVHVsPrimaryGroupUVH(Long objectUVHId, Long primaryGroupUVHId){
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("FUNCTION", "setObjectUVHVsPrimaryGroupUVH");
			data.put("UVH_ID", objectUVHId);
			data.put("PRIMARY_GROUP_UVH_ID", primaryGroupUVHId);
			ADMPClusterCacheProcessor.getInstance().castMessage("ADMP_UPDATE_OBJECT_UVH_CACHE", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
