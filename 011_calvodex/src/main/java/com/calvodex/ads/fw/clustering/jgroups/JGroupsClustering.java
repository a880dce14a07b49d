/*
 * Runs this node's JGroups cluster membership and messaging as one shared instance. startCluster
 * builds a JChannel from the clustering params, including bind address, port, TCPPING peers, added
 * AUTH, encryption, supervisor, central executor and lock protocols. It then attaches a
 * MessageDispatcher and connects to the named cluster, in that order, because connect and every
 * send check the state the earlier steps leave. The send methods serialise a map with
 * SerializationUtil and route it by Address or by logical name resolved against the current view.
 * Reply-returning variants unpack the RESPONSE_DATA entry. The channel, dispatcher, execution and
 * lock services are instance state shared by every caller of getInstance.
 */
package com.calvodex.ads.fw.clustering.jgroups;

import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.ads.fw.clustering.ClusterException;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.impl.ClusteringInterface;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.CustomAuthToken;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.JGEncrypt;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;
import org.jgroups.blocks.executor.ExecutionRunner;
import org.jgroups.blocks.executor.ExecutionService;
import org.jgroups.blocks.locking.LockService;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.protocols.AUTH;
import org.jgroups.protocols.CENTRAL_EXECUTOR;
import org.jgroups.protocols.CENTRAL_LOCK;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.TP;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.rules.SUPERVISOR;
import org.jgroups.stack.IpAddress;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.jgroups.util.Util;

public class JGroupsClustering implements ClusteringInterface{
  
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Single shared instance, created on the first getInstance call and returned to every later
     * caller.
     */
    private static JGroupsClustering jGroupsClustering = null;
    /**
     * Null until createChannel runs; createChannel also sets it back to null after closing an old
     * channel, so a fresh one is built.
     */
    private JChannel jChannel = null;
    private MessageDispatcher msgDispatcher = null;
    /**
     * Evaluated once at class load and used only when the CLUSTER_NAME cluster param is absent.
     */
    private static final String DEFAULT_CLUSTER_NAME = "ADSCluster_"+CommonUtil.getProductTagName();  
    private ExecutionService executionService = null;
    private ExecutionRunner executionRunner = null;
    private MembershipListener membershipListener = null;
    private LockService lockService = null;
    /**
     * A server.xml bind address equal to this all-interfaces value is not used as the external
     * address.
     */
    private static final String WILDCARD_IP = "0.0.0.0";

	private JGroupsClustering(){}
    
    public static JGroupsClustering getInstance() {
        if (jGroupsClustering == null) {
            jGroupsClustering = new JGroupsClustering();
        }
        return jGroupsClustering;
    }

    /**
     * Looks the primary node's logical name up in the current view; null when the channel is not
     * connected or that node is not a member.
     */
    public Address getPrimaryNodeAddress(){
        return getInstance().getAddress(ClusterUtil.getPrimaryNodeName());
    }

    @Override
    public void createChannel(List<String> membersHostName,String bindAddress, String currentNodeName) throws Exception{
        
        // Re-creation path: an open channel is closed first, and once closed its dispatcher,
        // runner and execution service fields are cleared too, since they were built on the old
        // channel.
        if(jChannel != null){
            if(jChannel.isOpen()){
                logger.log(Level.FINE,"JChannel is open, closing it");
                jChannel.close();
            }
            if(jChannel.isClosed()){
                jChannel = null;
                msgDispatcher = null;
                executionRunner = null;
                executionService = null;
            }
        }

        String bindAddr = getPreferredAddr(bindAddress);
        logger.log(Level.INFO, "bind Address for external Communication bindAddress {0} binding address {1}", new Object[]{bindAddress, bindAddr});
        // JGroups reads this system property as the address advertised to other members, which can
        // differ from the transport bind address set below.
        System.setProperty("jgroups.external_addr", bindAddr);
        
        try {
        	// Publishes the resolved address under a per-node key; a resolution failure is only
        	// logged, so channel creation carries on.
        	ClusterHandler.setClusterParam("BIND_ADDR_"+ClusterUtil.getCurrNodeName(), InetAddress.getByName(bindAddr).getHostAddress());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
    	
    	if(jChannel == null){
    		// The stack comes from the configured XML, tcp.xml by default. The code below looks up
    		// MERGE3, GMS and TCPPING and inserts next to TP, GMS and NAKACK2, so the file must
    		// define them.
    		jChannel = new JChannel(ClusterHandler.getClusterParam("CLUSTER_PROPS_XML", "tcp.xml"));
    	}

    	//Binding the transport to the configured anylocal addr
		jChannel.getProtocolStack().getTransport().setBindAddress(Inet4Address.getByName(ClusterHandler.getClusterParam("ANYLOCAL_ADDR")));
        AUTH auth = new AUTH();
        auth.setAuthToken(new CustomAuthToken());

        // A custom protocol needs an ID before it can sit in a stack; 0 means none is registered
        // yet, so a repeated createChannel call does not register 513 a second time.
        if(ClassConfigurator.getProtocolId(JGEncrypt.class) == 0){
            ClassConfigurator.addProtocol((short) 513, JGEncrypt.class);
        }

        JGEncrypt symEncrypt = new JGEncrypt();
        symEncrypt.setLevel(Level.SEVERE.getName());
        CENTRAL_EXECUTOR centralExecutor = new CENTRAL_EXECUTOR();
        
        // MERGE3 intervals of 5000 to 8000 ms and a GMS join timeout of 6000 ms override whatever
        // the XML sets.
        MERGE3  merge3 = jChannel.getProtocolStack().findProtocol(MERGE3.class);
		merge3.setMinInterval(5000);
		merge3.setMaxInterval(8000);
		
		GMS gms = jChannel.getProtocolStack().findProtocol(GMS.class);
		gms.setJoinTimeout(6000);

		CENTRAL_LOCK central_lock = new CENTRAL_LOCK();
		// Lock state is copied to two backup members so it survives the lock coordinator leaving.
		central_lock.setNumberOfBackups(2);
        SUPERVISOR supervisor = new SUPERVISOR();
        
        // Scans upward from 7800 for a free local port, checking 7800 to 7806. With 7800 and 7801
        // busy, i=2 finds 7802 free and stops. If 7806 is still busy at i=6, clusterport becomes
        // 7807 and a ClusterException is thrown.
        int clusterport = 7800;
        int clusterrange = 5;
        for(int i=0;i<=clusterrange+1;i++){
        	if(PersistenceUtil.isPortFree(clusterport)){
        		break;
        	}
        	else{
        		clusterport++;
        		if(i==(clusterrange+1)){
        			throw new ClusterException("ads.cluster.clustering.cannot_start_cluster");
        		}
        	}
        }

        // An explicit CLUSTER_PORT replaces the scanned port without checking that it is free.
        String port = StartupUtil.getProductDetails("CLUSTER_PORT");
        if(port != null ){
        	clusterport=Integer.parseInt(port);
        }
        jChannel.getProtocolStack().getTransport().setBindPort(clusterport);
        // TCPPING initial hosts are replaced only when member hosts were given; otherwise the
        // XML's list stays in effect.
        if(membersHostName != null && !membersHostName.isEmpty()){
	        TCPPING tcpping = jChannel.getProtocolStack().findProtocol(TCPPING.class);
	        LinkedHashSet<PhysicalAddress> addressLinkedHashSet = new LinkedHashSet<>();
	        // Peers are assumed to listen on 7800 unless CLUSTER_PORT is set, in which case they
	        // get that same configured port.
	        int channelPort = 7800;
	        if(port != null){
	            channelPort = clusterport;
	        }
	        logger.log(Level.INFO, "JChannel is open with port: "+channelPort);
	        // CLUSTER_PORT_RANGE widens only the peer port list built below; the local scan above
	        // already used the default range of 5.
	        String portRange = StartupUtil.getProductDetails("CLUSTER_PORT_RANGE");
	        if(portRange!=null){
	        	clusterrange=Integer.parseInt(portRange);
	        }
	        for(String hostName : membersHostName){
		        //it should not add same bind address or while adding nodes we are adding serverxml bindaddr
		        if(!bindAddress.equals(hostName) && !bindAddr.equals(hostName)){
			        try{
			        	int tempPort = channelPort;
			        	// When the peer shares this host and the base port is taken, the peer's
			        	// ports start from the locally scanned port instead.
			        	if(CommonUtil.isSameHost(hostName) && !PersistenceUtil.isPortFree(channelPort)){//Node running on same host, so use the free port found above
			        		tempPort = clusterport;
			        		logger.log(Level.INFO, "Port {0} is already in use, using {1} instead for JChannel", new Object[]{channelPort, clusterport});
			        	}
						InetAddress inetAddresses[] = Inet4Address.getAllByName(hostName);
						// Each resolved IP gets range+1 consecutive ports, so range 5 from base
						// 7800 adds 7800 to 7805. The LinkedHashSet drops duplicates across hosts
						// and keeps insertion order.
						for(int j=0;j<=clusterrange;j++){
							for (int aIndex = 0; (inetAddresses != null && aIndex < inetAddresses.length); aIndex++) {
								addressLinkedHashSet.add(new IpAddress(inetAddresses[aIndex], tempPort+j));
								logger.log(Level.INFO, "Added IP to address {0} port {1}", new Object[]{inetAddresses[aIndex], (tempPort+j)});
							}
						}
		            } catch(UnknownHostException unknownHostExc){
		            	// An unresolvable host is skipped, so one bad entry does not stop the rest
		            	// from being added.
		            	logger.log(Level.INFO, "Ignoring this unknown host - {0} {1}", new Object[]{hostName, unknownHostExc.getMessage()});
		            } catch(Exception e) {
	                	logger.log(Level.INFO, "", e.getMessage());
		            }
		        }
	        }
	        logger.log(Level.INFO, "Cluster initial host addresses: {0}", addressLinkedHashSet);
	        tcpping.setInitialHosts(new ArrayList<>(addressLinkedHashSet));      
        }

        // ProtocolStack position 1 means above and 2 means below. SUPERVISOR goes above TP, AUTH
        // below GMS and encryption below NAKACK2; the central executor and then the central lock
        // go on top.
        jChannel.getProtocolStack().insertProtocol(supervisor, 1, TP.class);
        jChannel.getProtocolStack().insertProtocol(auth, 2, GMS.class);
        jChannel.getProtocolStack().insertProtocol(symEncrypt,2, NAKACK2.class);
        jChannel.getProtocolStack().insertProtocolAtTop(centralExecutor);
        jChannel.getProtocolStack().insertProtocolAtTop(central_lock);
        // getAddress returns the first view member whose logical name matches, so this name needs
        // to be unique per node.
        jChannel.setName(currentNodeName);

        // The inserted protocols are initialised here, before startCluster calls connect.
        auth.init();
        symEncrypt.init();
        centralExecutor.init();
        central_lock.init();
        supervisor.init();
        // SUPERVISOR runs NodeStatusUpdater every 30000 ms.
        supervisor.installRule(30000,new NodeStatusUpdater());
        // Both services work on this channel through the CENTRAL_EXECUTOR and CENTRAL_LOCK
        // protocols inserted above.
        executionService = new ExecutionService(jChannel);
        lockService = new LockService(jChannel);
    }
    
    /**
     * Chooses the address other members should reach. A literal IP is returned as given. Otherwise
     * a non-empty, non-wildcard server.xml bind address is used. Failing that, the name is
     * resolved: if it yields an any-local, loopback or link-local address, all its addresses are
     * ranked site-local first, then other routable ones, then link-local. So a name resolving
     * first to loopback, with a site-local address among the rest, yields the site-local one. Any
     * exception is logged, and retAddr is returned, null unless already set.
     */
    private String getPreferredAddr(String bindAddress) throws ClusterException {
		ArrayList<InetAddress> linkLocal = new ArrayList<>();
		ArrayList<InetAddress> siteLocal = new ArrayList<>();
		ArrayList<InetAddress> otherAddr = new ArrayList<>();
		String retAddr = null;
		try {
			if(ConnectionUtil.isValidIP(bindAddress)) {
				return bindAddress;
			}
			String serverBindIP = new XMLHandler("server.xml").getBindAddress();
			if(serverBindIP != null && !serverBindIP.isEmpty() && !serverBindIP.equals(WILDCARD_IP)){
				return serverBindIP;
			}
			InetAddress addr = Inet4Address.getByName(bindAddress);
			if(addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
				InetAddress addresses[] = InetAddress.getAllByName(bindAddress);
				for(InetAddress address : addresses) {
					if(address.isLinkLocalAddress()) {
						linkLocal.add(address);
					}
					else if(address.isSiteLocalAddress()) {
						siteLocal.add(address);
					}
					else if(!address.isAnyLocalAddress() && !address.isLoopbackAddress()) {
						otherAddr.add(address);
					}
				}
				if(siteLocal.size() > 0) {
					retAddr = siteLocal.get(0).getHostAddress();
				}
				else if(otherAddr.size() > 0) {
					retAddr = otherAddr.get(0).getHostAddress();
				}
				else if(linkLocal.size() > 0) {
					retAddr = linkLocal.get(0).getHostAddress();
				}
				else {
					 throw new ClusterException("ads.cluster.clustering.cannot_start_cluster");
				}
			}
			else {
				// A first resolved address that is already routable keeps the name exactly as
				// passed, not its resolved IP.
				retAddr = bindAddress;
			}
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in getPreferredAddr()", e);
		}
		return retAddr;
	}
    /**
     * Requires createChannel first; the connected and connecting checks make repeated calls
     * no-ops.
     */
    public void connect() throws Exception {
        if(jChannel == null){
            throw new IllegalStateException("Channel is not created");
        }else if (!jChannel.isConnected() && !jChannel.isConnecting()) {
            jChannel.connect(getClusterName());
            // Own messages are discarded so casts to all members are not delivered back to this
            // node's handler.
            jChannel.setDiscardOwnMessages(true);
        }
    }

    
    @Override
    public void startCluster(List<String> memberHostNames,String bindAddress, String nodeName) throws Exception{
        // The dispatcher is attached before connect so its handlers are in place for the first
        // view and early requests; every send's precheck needs both.
        createChannel(memberHostNames,bindAddress,nodeName);
        createAndRegisterMsgDispacther();
        connect();
    }

    /**
     * Must follow createChannel, otherwise it throws IllegalStateException; each call replaces the
     * existing dispatcher and listener.
     */
    public void createAndRegisterMsgDispacther(){
        if(this.jChannel != null){
        	membershipListener = new DefaultMembershipListener();
            msgDispatcher = new MessageDispatcher(jChannel, null, membershipListener, new BaseRequestHandler());
        }else{
            throw new IllegalStateException("channel is not created ");
        }
    }

    /**
     * Returns MessageDispatcher object
     * @return MessageDispatcher
     */
    public MessageDispatcher getMsgDispatcher(){
        return msgDispatcher;
    }
    
    @Override
    public void castMessageToAllNodes(String operation, Object data) throws Exception{
        HashMap<String,Object> map = ClusterUtil.constructData(operation,data);
        sendMessageAsync(map, (List)null);
    }


    /**
     * Send message to all the specified nodes in destAddresses along with timeout for response
     * @param data message data
     * @param destAddresses list of Addresses of the nodes to which message should be sent
     * @param timeout timeout value for response
     * @return RspList
     * @throws Exception Exception
     */
    @Override
    public RspList<Object> sendMessage(HashMap<String,Object> data, List<Address> destAddresses, long timeout) throws Exception{
        clusterPreCheck();
        ByteArrayOutputStream baos = SerializationUtil.serialize(data);
        Message message = new Message();
        message.setBuffer(baos.toByteArray());
        timeout = timeout < 0? 30000:timeout;
        RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
        return (RspList<Object>)msgDispatcher.castMessage(destAddresses, message, requestOptions);
    }

    /**
     * Send message to a particular node specified in the destination address along with timeout for response
     * @param data message data
     * @param address destination address of a particular node
     * @param timeout timeout value to wait for a response
     * @return response Message
     * @throws Exception Exception
     */
    @Override
    public Message sendMessage(HashMap<String,Object> data, Address address, long timeout) throws Exception{
        clusterPreCheck();
        ByteArrayOutputStream baos = SerializationUtil.serialize(data);
        // Anycast with GET_ALL waits for this single destination's reply, which is returned as a
        // Message.
        Message message = new Message(address, baos.toByteArray());
        timeout = timeout < 0? 30000:timeout;
        RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
        requestOptions.setAnycasting(true);
        requestOptions.setMode(ResponseMode.GET_ALL);
        return msgDispatcher.sendMessage(message, requestOptions);

    }

    /**
     * Send message to all the specified nodes in nodeNames
     * @param data message data
     * @param nodeNames names of the nodes to which message should be sent
     * @return RspList
     * @throws Exception Exception
     */
    @Override
    public RspList<Object> sendMessage(HashMap<String,Object> data, List<String> nodeNames) throws Exception{
        clusterPreCheck();
        // Names map to addresses through the current view, with a fixed 30000 ms timeout. A null
        // nodeNames yields a null list, so the cast goes to all members.
        List<Address> destAddresses = getAddresses(nodeNames);
        ByteArrayOutputStream baos = SerializationUtil.serialize(data);
        Message message = new Message();
        message.setBuffer(baos.toByteArray());
        long timeout = 30000;
        RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
        return (RspList<Object>) msgDispatcher.castMessage(destAddresses, message, requestOptions);
    }

    @Override
    public Message sendMessage(HashMap<String,Object> data, String nodeName) throws Exception{
        clusterPreCheck();
        // The destination comes from the view lookup by name; the reply is awaited for up to 30000
        // ms.
        Address address = getAddress(nodeName);
        ByteArrayOutputStream baos = SerializationUtil.serialize(data);
        Message message = new Message();
        message.setBuffer(baos.toByteArray());
        message.setDest(address);
        long timeout = 30000;
        RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
        return (Message) msgDispatcher.sendMessage(message, requestOptions);
    }


    /**
     * Send message to all nodes in destAddresses, without expecting any response.
     * @param data message data
     * @param destAddresses list of Addresses of the nodes to which message should be sent
     * @throws Exception Exception
     */
     @Override
    public void sendMessageAsync(HashMap<String,Object> data, List<Address> destAddresses) throws Exception{
        clusterPreCheck();
        ByteArrayOutputStream baos = SerializationUtil.serialize(data);
        Message message = new Message();
        message.setBuffer(baos.toByteArray());
        // Anycast with GET_NONE returns once the message is sent, and no replies are collected.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.setAnycasting(true);
        requestOptions.setMode(ResponseMode.GET_NONE);
        msgDispatcher.castMessage(destAddresses, message, requestOptions);

    }

    @Override
    public Object sendMessage(String nodeName, String operation, Object data) throws Exception{
        clusterPreCheck();
        HashMap<String,Object> map = ClusterUtil.constructData(operation,data);
        Message retMsg = sendMessage(map, nodeName);
        // The reply buffer is deserialised into a map, and only its RESPONSE_DATA entry is
        // returned.
        Map<String,Object> result = (Map<String,Object>) SerializationUtil.deserailize(retMsg.getBuffer());
        return result.get("RESPONSE_DATA");
    }

    @Override
    public Map<String,Object> sendMessage(ArrayList<String> nodeNameList, String operation, Object data) throws Exception{
        clusterPreCheck();
        // Each sender's string form maps to its RESPONSE_DATA value, or to the exception held in
        // the Rsp when that node failed.
        Map<String,Object> result = new HashMap<>();
        HashMap<String,Object> map = ClusterUtil.constructData(operation,data);
        RspList<Object> rsps = sendMessage(map, nodeNameList);
        Iterator<Rsp<Object>> resultIter = rsps.iterator();
		while(resultIter.hasNext()) {			
			Rsp<Object> response = resultIter.next();
			String nodeName = response.getSender().toString();
			if(!response.hasException()) {
				Message retMsg;
				retMsg = (Message) response.getValue();
				Map<String,Object> message = (Map<String,Object>) SerializationUtil.deserailize(retMsg.getBuffer());
				Object msg = message.get("RESPONSE_DATA");
				result.put(nodeName,msg);
			}
			else {
				result.put(nodeName,response.getException());
			}
		}
        return result;
    }

    /**
     * Keeps list order, and a name missing from the view adds null at its position. Returns null
     * when disconnected or when nodeNames is null.
     */
    private List<Address> getAddresses(List<String> nodeNames){
        if(jChannel.isConnected() && nodeNames != null){
            List<Address> addresses = new ArrayList<>();
        	for(int i=0;i<nodeNames.size();i++){
        		addresses.add(getAddress(nodeNames.get(i)));
        	}
            return addresses;
        }else{
            return null;
        }
    }

    @Override
    public Address getAddress(String logicalName){
        if(jChannel != null && jChannel.isConnected()){
            List<Address> addresses = jChannel.getView().getMembers();
            for(Address address : addresses){
                if(logicalName.equals(jChannel.getName(address))){
                    return address;
                }
            }
        }
        return null;
    }

    @Override
    public String getName(Address address){
        if(jChannel != null && jChannel.isConnected()){
            return jChannel.getName(address);
        }
        return null;
    }

    /**
     * The first call starts one ExecutionRunner on a single-thread pool, so this node runs tasks
     * handed out through CENTRAL_EXECUTOR. createChannel clears the runner, so a re-created
     * channel gets a new one.
     */
    public ExecutionService getExecutionService() {
        if(executionRunner == null){
            executionRunner = new ExecutionRunner(jChannel);
            ExecutorService threadPool = Executors.newFixedThreadPool(1);
            threadPool.submit(executionRunner);
        }
        return executionService;
    }

    @Override
    public Address getAddress() {
        // Needs only a channel that is not closed, not a connected one; otherwise it throws.
        if (jChannel != null && !jChannel.isClosed()) {
            return jChannel.getAddress();
        } else {
            throw new IllegalStateException("Channel is either null or closed");
        }
    }

	@Override
	public int getTransportBindPort() {
        if (jChannel != null && !jChannel.isClosed()) {
            // Returns the port set on the transport, which is the scanned or CLUSTER_PORT value
            // from createChannel.
            return jChannel.getProtocolStack().getTransport().getBindPort();
        } else {
            throw new IllegalStateException("Channel is either null or closed");
        }
	}
    @Override
    public boolean isActive(){
        if (jChannel != null && jChannel.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Precondition for every send: a connected channel and a created dispatcher, each failure with
     * its own message.
     */
    private void clusterPreCheck(){
        if(jChannel != null && jChannel.isConnected()){
            if(msgDispatcher == null){
                throw new IllegalStateException("Message dispatcher not created");
            }
        }else{
            throw new IllegalStateException("JChannel not created or started");
        }
    }

    @Override
    public void stop(){
        // Closes the dispatcher before the channel. The fields keep their references, and
        // createChannel clears them when it finds the channel closed.
        Util.close(msgDispatcher,jChannel);
    }

    @Override
    public LockService getLockService() {
        return lockService;
    }

    public void lock(String lockName) throws InterruptedException {
        if(lockService != null){
            // Waits up to 60 seconds for the cluster-wide named lock; nothing happens when
            // createChannel has not run.
            lockService.getLock(lockName).tryLock(60L, TimeUnit.SECONDS);
        }
    }

    public void unlock(String lockName){
        if(lockService != null){
            // Releases the same named lock; a no-op without a lock service.
            lockService.getLock(lockName).unlock();
        }
    }

    public String getClusterName(){
        // The CLUSTER_NAME param if set, else DEFAULT_CLUSTER_NAME; only nodes connecting with the
        // same name join one cluster.
        return ClusterHandler.getClusterParam("CLUSTER_NAME",DEFAULT_CLUSTER_NAME);
    }
    
	@Override
	public List<Address> getAddrOfNodes(List<String> nodeList) {
		List<Address> addrOfnodesWithDB = new ArrayList<>();
		// Reads the view through the dispatcher's channel, so createAndRegisterMsgDispacther must
		// have run. The result follows view order, not nodeList order.
		List<Address> addresses = getInstance().getMsgDispatcher().getChannel().getView().getMembers();
			for(int i=0;i<addresses.size();i++){
				Address address =addresses.get(i);
				String name = getInstance().getMsgDispatcher().getChannel().getName(address);
				if(nodeList.contains(name)){
					addrOfnodesWithDB.add(address);
				}
			}
		return addrOfnodesWithDB;
	}

	@Override
	public List<String> getNodeNames(List<Address> addresses) {
		// One name per address in the same order; entries are null when the channel is not
		// connected.
		List<String> nodeNames = new ArrayList<>();
		for (int i = 0; i < addresses.size(); i++) {
			nodeNames.add(getName(addresses.get(i)));
		}
		return nodeNames;
	}
	
	public View getCurrentView(){
		// Null when not connected, so callers must check before reading members.
		if(jChannel != null && jChannel.isConnected()){
			return jChannel.getView();
		}else{
			return null;
		}
	}

}
