/*
 * Declares the cluster layer other code uses, built on JGroups types: mapping node names to and
 * from Address values, creating and starting a channel from a node list, sending synchronous,
 * asynchronous or broadcast messages, exposing a LockService, and queuing messages that
 * processStartUpMessageQueue later handles.
 */
package com.calvodex.ads.fw.clustering.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.blocks.locking.LockService;
import org.jgroups.util.RspList;

public interface ClusteringInterface 
{
	public boolean isActive();
	
	public List<Address> getAddrOfNodes(List<String> nodeNameList);
	
	public Address getAddress(String nodeName);
	
	public List<String> getNodeNames(List<Address> addrArr);
	
	public int getTransportBindPort();
	
	/**
	 * createChannel and startCluster take the same arguments: the names of all cluster nodes, this
	 * node's name and the primary node's name.
	 */
	public void createChannel(List<String> clusterNodeList,String nodeName,String primaryNodeName)throws Exception;
	
	public void startCluster(List<String> clusterNodeList,String nodeName,String primaryNodeName)throws Exception;
	
	public void stop();
	
	/**
	 * Overloads that take a list return an RspList with one response per destination, while
	 * single-destination forms return a Message. Only the Address-based forms take a timeout.
	 */
	public RspList<Object> sendMessage(HashMap<String, Object> message,List<Address> dest,long timeout) throws Exception;
	public Message sendMessage(HashMap<String, Object> message,Address dest,long timeout) throws Exception;
	
	public RspList<Object> sendMessage(HashMap<String, Object> message,List<String> dest) throws Exception;
	public Message sendMessage(HashMap<String, Object> message,String dest) throws Exception;
	
	public void sendMessageAsync(HashMap<String, Object> message,List<Address> dest) throws Exception;
	public Object sendMessage(String command, String dest, Object message)  throws Exception;	
	public Map<String, Object> sendMessage(ArrayList<String> clusterNodeNames,String command,Object message) throws Exception;
	public void castMessageToAllNodes(String command, Object message)throws Exception;
	
	public LockService getLockService();
	
	public String getName(Address node);
	
	public Address getAddress();
	
	public boolean addMessageToStartUpQueue(List<String> dest,String command,Object message) throws Exception;
	public boolean addMessageToStartUpQueue(List<String> dest,HashMap<String, Object> message) throws Exception;
	public void processStartUpMessageQueue();

}
